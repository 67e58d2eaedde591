/*
 * Customer DZSJ: in() sets flags around the base start-up, and the chip-specific config hooks set
 * up serial devices, TPMS and plugins. The channel overrides reroute audio for bluetooth_type 2, 4
 * or 6 and adjust V2850 video. config9853 binds touch condition 272 and key 10 to the video and
 * audio players. onCfg installs a brightness handler that picks a level from one of the two static
 * tables, or goes to a black screen when the lookup gives -1.
 */
package module.customer;

import android.os.SystemProperties;

import module.amp.HandlerAmp;
import app.amp.AmpState;
import app.App;
import bsp.DataBsp;
import module.bt.DataBt;
import chip.Chip;
import com.valdetra.jni.ToolsJni;
import chip.HandlerChip;
import app.control2.ModeHandler;
import chip.DataChip;
import app.ToolkitApp;
import plugins.devs.CommandPlugin;
import plugins.devs.DZSJ_Dev;
import plugins.devs.DZSJ_WirelessSteer;
import base.ModuleLicense;
import base.event.KeyEventNotify;
import module.video.ImageDevice;
import module.video.V2850;
import module.sound.AudioDevice;
import module.sound.C32107;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;
import module.tpms.HandlerTpms;
import util.JumpPage;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.INotify;
import util.Utils;
import util.IEventHandler;
import util.ToolkitPlatform;

/**
 * DZSJ board mode. It adds CarPlay-style audio routing, input guards, a TPMS choice and a
 * volume-step key handler.
 */
public class C_063_DZSJ extends CustomerBase {
   /**
    * Steps must stay ascending, because keyCallback picks the highest step at or below the current
    * level. The getters hand out these same static arrays, so writing into a returned array
    * changes the steps for every caller.
    */
   public static int[] volumeSteps = new int[]{10, 35, 60};
   public static int[] volumeStepsAlt = new int[]{5, 30, 55};
   /**
    * Starts at 0 and nothing in this class sets it, so config3188 skips the amp setup unless
    * outside code changes it.
    */
   public int serialEnabled = 0;

   public static int[] getVolumeSteps() {
      return volumeSteps;
   }

   public static int[] getVolumeStepsAlt() {
      return volumeStepsAlt;
   }

   @Override
   void setAudioChannel(AudioDevice audioDeviceBF) {
      // The base routing is applied first, so the writes below change only channels 2 and 3.
      super.setAudioChannel(audioDeviceBF);
      
      // Only bluetooth_type 2, 4 or 6 reroutes channels; the default "0" keeps the base routing.
      String bluetoothType = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
      boolean isCarPlay = "2".equals(bluetoothType) || "4".equals(bluetoothType) || "6".equals(bluetoothType);
      if (!isCarPlay) {
         return;
      }

      // Channels 2 and 3 both go to the TV channel on C32107, or to raw value 4 on any
      // other device.
      if (audioDeviceBF instanceof C32107) {
         C32107.CHANNEL tv = C32107.CHANNEL.TV;
         audioDeviceBF.setAudioChannel(2, tv.value);
         audioDeviceBF.setAudioChannel(3, tv.value);
      } else {
         audioDeviceBF.setAudioChannel(2, 4);
         audioDeviceBF.setAudioChannel(3, 4);
      }
   }

   @Override
   void setImageChannel(ImageDevice abeVideoDriverBE) {
      // The base call runs first, so setDvdDisabled(true) is applied on top of whatever routing it
      // set for a V2850.
      super.setImageChannel(abeVideoDriverBE);
      // Only V2850 drivers get their route enabled; other drivers keep the base routing.
      if (abeVideoDriverBE instanceof V2850) {
         ((V2850) abeVideoDriverBE).setDvdDisabled(true);
      }
   }

   @Override
   public boolean commonBoardSerialCustomDev(String path, String custom) {
      // DrivingModePlugin is created only when the base refuses the device. The result is always
      // true.
      if (!super.commonBoardSerialCustomDev(path, custom)) {
         new DZSJ_Dev(21, 20);
      }

      return true;
   }

   @Override
   protected void config3188() {
      // Platform id 6 returns after the 8288 setup, so the amp and channel-map steps run only on
      // other ids.
      if (DataChip.getPlatformId() == 6) {
         DataMain.VIDEO_ID_MAP_PORT[3] = 6;
         CmdSound8288.cfgFor5008();
         CmdSound8288.defVolTable5008();
         ToolkitDev.setupDevDvd8288("/dev/ttyS0");
         return;
      }

      DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
      ToolkitDev.selectI2cPort();

      if (serialEnabled != 0) {
         ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);

         HandlerAmp.moduleId(1);
      }

      if (DataChip.getPlatformId() == 7) {
         CmdSound3702.defChannelMapPx3FL();
      }
   }

   @Override
   protected void config9853() {
      ModuleLicense.getLicense().addBluetoothLicense("2", true);

      // Condition 272 launches the video app and always reports handled.
      KeyEventNotify.getInstance().setbspTouchEvent(
            272, new KeyEventNotify.IEvent() {
               @Override
               public boolean handle() {
                  JumpPage.videoPlayer();
                  return true;
               }
            });

      // persist.sys.syu.audio defaults to an empty string. An unset property therefore fails the
      // "32107" match, and no listener is installed.
      String audioChip = SystemProperties.get("persist.sys.syu.audio", "");
      String gtype = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
      // The listener is installed only when both properties match. The IO line is then set once
      // for the current app id, so it is correct before the first event. A null event is ignored;
      // a non-Integer event throws ClassCastException.
      if ((gtype.equals("2") || gtype.equals("4") || gtype.equals("6")) && "32107".equals(audioChip)) {
         INotify listener = new INotify() {
            @Override
            public void onNotify(Object obj) {
               if (obj == null) {
                  return;
               }
               ToolsJni.cmd_251_Normal_Io_Set(0, ((Integer) obj).intValue() == 6 ? 1 : 0);
            }
         };
         EventMain.NE_CHANDE_APP_ID.addNotify(listener);
         ToolsJni.cmd_251_Normal_Io_Set(0, DataMain.sAppId == 6 ? 1 : 0);
      }
      // The guards and listener are installed before super.onSoundChipReady; the devices are
      // created after it.
      super.config9853();
      ModeHandler mh = DataChip.sChip;
      // instanceof is false for a null sChip, so the plugin device step is skipped when no chip is
      // set.
      if (mh instanceof Chip) {
         // Runs only when the module is a Chip. The override above always returns true.
         commonBoardSerialCustomDev(((Chip) mh).getPlusginDevPath(), "");
      }

      // DZSJ_WirelessSteer and CommandPlugin are created after super.config9853() on every chip.
      // This differs from the device above, which depends on sChip.
      new DZSJ_WirelessSteer(23, 22);

      new CommandPlugin(19, 18);


      // Key 10 is bound last; it opens the audio player and reports the key as handled.
      KeyEventNotify.getInstance().setKeyEvent(
            10, new KeyEventNotify.IEvent() {
               @Override
               public boolean handle() {
                  JumpPage.audioPlayer();
                  return true;
               }
            });
   }

   @Override
   protected void configPX5() {
      // TPMS id 6 is set on PX5 for every platform type.
      HandlerChip.initPX5();
      DataChip.getPlatformType();
      HandlerTpms.tpmsId(6);
   }

   @Override
   protected void configSg9832() {
      HandlerChip.applyInputMode17Group();

      // The TPMS choice below is repeated in onStartupReady; keep both in step.
      SystemProperties.set("sys.fyt.voice.dzsj", "true");

      if (DataChip.getPlatformType() == 1) {
         // tmps 1 selects 38400 baud. Otherwise an enabled com.valdetra.driver selects 9600. Failing
         // both, the Sphe8202 device takes /dev/ttyS4, and levels[4] copies levels[7].
         int tmpsVal = SystemProperties.getInt("syu.persist.tmps", 0);
         if (tmpsVal == 1) {
            ToolkitDev.setupTpmsDevice("/dev/ttyS4", 38400, 11);
         } else if (JumpPage.isInstalled(App.getInstance().getApplicationContext(), "com.valdetra.driver")) {
            ToolkitDev.setupTpmsDevice("/dev/ttyS4", 9600, 11);
         } else {
            ToolkitDev.setupDevDvd8202("/dev/ttyS4");
            DataMain.VIDEO_ID_MAP_PORT[3] = 4;
            // Copies the value slot 7 holds at this moment; later changes to slot 7 are not
            // mirrored into slot 4.
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
         }
      } else {
         DataChip.getPlatformType();
      }
   }

   /**
    * 启动完成
    */
   @Override
   protected void configSofia() {
      // Type 1 repeats the TPMS choice from configSg9832 but does not set the voice property. Type
      // 2 sets TPMS id 6, and other types only run initSofia.
      HandlerChip.initSofia();

      if (DataChip.getPlatformType() == 1) {
         int tmpsVal = SystemProperties.getInt("syu.persist.tmps", 0);
         if (tmpsVal == 1) {
            ToolkitDev.setupTpmsDevice("/dev/ttyS4", 38400, 11);
         } else if (JumpPage.isInstalled(App.getInstance().getApplicationContext(), "com.valdetra.driver")) {
            ToolkitDev.setupTpmsDevice("/dev/ttyS4", 9600, 11);
         } else {
            ToolkitDev.setupDevDvd8202("/dev/ttyS4");
            DataMain.VIDEO_ID_MAP_PORT[3] = 4;
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
         }
      } else if (DataChip.getPlatformType() == 2) {
         HandlerTpms.tpmsId(6);
      }
   }

   @Override
   int getExtraBlueMicGpio() {
      // boardType 7 or feature 52 gives 2, boardType 9 gives 12, and anything else gives -1.
      if (mChipId == 7 || DataChip.isPlatform(52)) {
         return 2;
      }
      return mChipId == 9 ? 12 : -1;
   }

   @Override
   public void in() {
      DataCustomer.sCustomerName = "DZSJ";
      DataStore.sCustomerStoreFlag = 99;
      DataMain.extraFlag = true;
      DataMain.lrFlag = true;
      // Set to 1 here for every UI id and chip id.
      DataBsp.sMcuOnByTouchDef = 1;
      DataMain.eqIndex = 3;
      DataMain.trimFlag = false;
      // The flags above are set before super so the base registration uses them.
      super.in();

      // Portrait screens get both brightness minimums at 50, written after the base start-up.
      if (ToolkitPlatform.isScreenPort()) {
         DataMain.sBrightDayMin = 50;
         DataMain.sBrightNightMin = 50;
      }

      // Assigned after super.register2 so these values replace whatever the base set.
      DataBt.sKeyPhoneHandle = 1;
      DataMain.subFlag = false;
      AmpState.protocolVersion = 3;
   }

   @Override
   public void onCfg() {
      // super.onCfg() runs first, so the handler assigned below replaces whatever sEHBrightLevel
      // held when it returned.
      super.onCfg();

      // Only id -3 does any work, but every id returns true. Example, assuming indexOfFirstGreater
      // returns the index of the first step above curLevel: steps {10,35,60} with current 40 gives
      // target 1, so the level becomes 35. Current 5 gives -1, which switches source 1, waits 200
      // ms and restores defaultLevel.
      DataMain.sEHBrightLevel = new IEventHandler() {
         @Override
         public boolean onHandle(int id, int[] ints, float[] flts, String[] strs, Object caller) {
            if (id == -3) {
               int checkIdx = DataMain.sLamplet;
               int curLevel = DataMain.sBrightLevel;
               // sLamplet 0 selects volumeSteps {10, 35, 60}; any other value selects
               // volumeStepsAlt {5, 30, 55}.
               int[] levels = checkIdx == 0 ? getVolumeSteps() : getVolumeStepsAlt();

               int size = levels.length;
               // targetLevel is one less than index4Down's result. A result of 0 gives -1 and
               // takes the black-screen branch. A result below 0 or above size leaves the level
               // unchanged.
               int targetLevel = ToolkitBacklight.index4Down(levels, curLevel) - 1;
               // The shift check comes before the step logic, so shiftState 1 with the MCU on only
               // switches the source.
               if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                  HandlerMain.blackScreenCmd(0);
                  return true;
               }

               if (targetLevel > -1 && targetLevel < size) {
                  // The chosen step is clamped to 0..defaultLevel, so a step above the default
                  // cannot be set.
                  HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(levels[targetLevel], 0, DataMain.sBrightLevelMax));
                  // applyBrightnessLevel runs only after a step was set, not on the black-screen
                  // path.
                  ToolkitBacklight.applyBrightnessLevel();
               } else if (targetLevel == -1) {
                  HandlerMain.blackScreenCmd(1);
                  // The 200 ms sleep blocks the thread that called onHandle before the level is
                  // set to sBrightLevelMax.
                  ToolkitApp.threadSleep(200L);
                  HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
               }
            }

            return true;
         }
      };
   }
}
