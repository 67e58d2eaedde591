/*
 * Customer profile that sets the name "NOR" on entry and "PCBA" in config9853, and adds
 * CPU-temperature fan control and backlight handling. in() sets globals before the base entry and
 * then subscribes ledTask to module-id notifications; out() unsubscribes it. config3188 registers
 * a poster callback that forces brightness 110 or reapplies the stored level, then configures the
 * chip path by platform id. config9853 and configSofia each start a tick task that reports the CPU
 * temperature and switches the fan. fanLevel, read and written through the static accessors, holds
 * the last truncated temperature reading.
 */
package module.customer;

import module.sound.DataSound;

import com.valdetra.jni.ToolsJni;

import bsp.DataBsp;
import chip.HandlerChip;
import chip.DataChip;
import module.dvd.DataDvd;
import module.sound.AudioDevice;
import module.sound.C32107;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import store.DataStore;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.ToolkitPlatform;

/**
 * Board mode whose name changes by stage: register2 sets "NOR", then onSoundChipReady sets "PCBA".
 * Any code reading ModeState.modeName sees whichever stage ran last.
 */
public class C_009_PCBA extends CustomerBase {
   /**
    * Starts at 0, so the first reading that is not 0 counts as a change and triggers a fan
    * decision.
    */
   public int fanLevel = 0;
   /**
    * Writes DataSound.SB_SRC_DEF only while DataSound.sModuleId is 1; in any other mode it does
    * nothing. register2 posts it once, and unregisterListeners removes it.
    */
   public Runnable ledTask = new Runnable() {
      @Override
      public void run() {
         if (DataSound.sModuleId == 1) {
            // Slot 3 is written here and again further down, so 8 is the value that remains.
            DataSound.SB_SRC_DEF[3] = 6;
            DataSound.SB_SRC_DEF[5] = 4;
            DataSound.SB_SRC_DEF[0] = 7;
            // Only slot 0 also gets a new maximum, 15, which sits above its new default of 7.
            DataSound.SB_SRC_MAX[0] = 15;
            DataSound.SB_SRC_DEF[8] = 0;
            DataSound.SB_SRC_DEF[3] = 8;
            DataSound.SB_SRC_DEF[4] = 0;
            DataSound.SB_SRC_DEF[7] = 5;
            DataSound.SB_SRC_DEF[6] = 9;
            DataSound.SB_SRC_DEF[2] = 10;
            DataSound.SB_SRC_DEF[1] = 0;
         }
      }
   };

   /**
    * Static accessors over fanLevel, used by the tick task through C_009_PCBA.this. setFanLevel
    * returns the level it stored.
    */
   public static int getFanLevel(C_009_PCBA mode) {
      return mode.fanLevel;
   }

   public static int setFanLevel(C_009_PCBA mode, int level) {
      mode.fanLevel = level;
      return level;
   }

   @Override
   public void out() {
      super.out();
      // Removes the pending ledTask from timerA so it cannot rewrite the EQ table after the
      // listeners are gone.
      EventSound.NE_MODULE_ID.removeNotify(this.ledTask);
   }

   @Override
   void setAudioChannel(AudioDevice device) {
      super.setAudioChannel(device);
      if (device instanceof C32107) {
         // Only C32107 gets the pending EQ entry; other devices keep the routing set by the
         // base class.
         device.setPendingEq(138, 9);
      }
   }

   @Override
   public void bootReady() {
      super.bootReady();
   }

   @Override
   protected void config3188() {
      // Registered on poster with run-now 1: brightness is applied at once and again on each
      // poster notify.
      EventMain.poster.addNotify(new Runnable() {
         @Override
         public void run() {
            // Screen mode 1 forces a fixed brightness of 110; every other mode reapplies the
            // stored level.
            if (DataMain.sConnectMcu == 1) {
               ToolkitBacklight.setScreenBrightness(110);
            } else {
               ToolkitBacklight.applyBrightnessLevel();
            }
         }
      }, 1);
      // Model 6 talks to its chip over /dev/ttyS0. Every other model opens the spectrogram node
      // and selects the I2C port instead.
      if (DataChip.getPlatformId() == 6) {
         DataMain.VIDEO_ID_MAP_PORT[3] = 6;
         CmdSound8288.cfgFor5008();
         CmdSound8288.defVolTable5008();
         ToolkitDev.setupDevDvd8288("/dev/ttyS0");
         // The platform-6 branch sets entry 5 to 22, where other platforms use 7, and also sets
         // entry 14 of the three 8288 maps.
         DataMain.VIDEO_ID_MAP_PORT[5] = 22;
         CmdSound8288.APP_ID_MAP_STATE[14] = 2;
         CmdSound8288.APP_ID_MAP_CHANNEL[14] = 2;
         CmdSound8288.APP_ID_MAP_VIDEO[14] = 3;
      } else {
         DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
         ToolkitDev.selectI2cPort();
         DataMain.VIDEO_ID_MAP_PORT[7] = 22;
         DataMain.VIDEO_ID_MAP_PORT[5] = 7;
         DataDvd.timeMode = 0;
      }

      // Portrait screens only: model 8 gets balance and fader 100, all others 0. Landscape keeps
      // the earlier values.
      if (ToolkitPlatform.isScreenPort()) {
         if (DataChip.getPlatformId() == 8) {
            DataMain.sBrightDayMin = 100;
            DataMain.sBrightNightMin = 100;
         } else {
            DataMain.sBrightDayMin = 0;
            DataMain.sBrightNightMin = 0;
         }
      }
   }

   // Polls the chip temperature every second tick and switches the fan on at 90 and off below 85
   public final void startFanControl() {
      // The model id is captured once, and the task removes itself when the id changes.
      // onSoundChipReady and onStartupReady both call this, and each call posts its own task with
      // its own tick counter.
      final int modelId = DataChip.getPlatformId();
      HandlerCustomer.add1STick(new Runnable() {
         public int ticks = 0;

         @Override
         public void run() {
            if (DataChip.getPlatformId() != modelId) {
               HandlerCustomer.remove1STick(this);
            } else {
               ticks++;
               // ticks goes 1, 2 and then back to 0, so the temperature is read on every second
               // run.
               if (ticks >= 2) {
                  ticks = 0;
                  float temperature = ToolkitPlatform.getCpuTemp();
                  // The reading is clamped to 0..255 before it goes to setBrightness, so 300.7
                  // gives 255 and -4 gives 0.
                  HandlerMain.cpuTempCmd(ToolkitMath.clamp((int)temperature, 0, 255));
                  // The fan command is sent only when the reading changes. Between 85 and 89
                  // neither branch fires, so the fan keeps its last state.
                  if (getFanLevel(C_009_PCBA.this) != temperature) {
                     // The stored level is an int and the reading a float, so a reading of 90.5
                     // against a stored 90 counts as a change and stores 90.
                     setFanLevel(C_009_PCBA.this, (int)temperature);
                     // A reading of 92 sends 1 to switch the fan on, and a reading of 84 sends 0
                     // to switch it off.
                     if (getFanLevel(C_009_PCBA.this) >= 90) {
                        ToolsJni.cmd_31_fan_en(1);
                     } else if (getFanLevel(C_009_PCBA.this) < 85) {
                        ToolsJni.cmd_31_fan_en(0);
                     }
                  }
               }
            }
         }
      });
   }

   @Override
   protected void config9853() {
      // Name and source mode are set before super so the base class sees them.
      DataCustomer.sCustomerName = "PCBA";
      // in() sets sourceMode to 1 and this hook sets it to 0, so the value left depends on which
      // of the two runs last.
      DataMain.sourceMode = 0;
      super.config9853();
      // Started after the base configuration, so the tick task begins only once super.config9853()
      // has returned.
      this.startFanControl();
   }

   @Override
   protected void configSofia() {
      HandlerChip.initSofia();
      this.startFanControl();
      if (DataChip.getPlatformType() == 1) {
         DataMain.VIDEO_ID_MAP_PORT[7] = 22;
         DataMain.VIDEO_ID_MAP_PORT[5] = 7;
      } else if (DataChip.getPlatformType() == 2) {
         DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      }
   }

   @Override
   public void in() {
      // These globals are set before super.register2 so the base registration uses them. ledTask
      // is posted only after that.
      DataCustomer.sCustomerName = "NOR";
      DataStore.sCustomerStoreFlag = 9;
      DataSound.sBackcarPercentDef = 16;
      DataMain.sourceMode = 1;
      DataBsp.sMcuOnByTouchDef = 1;
      super.in();
      EventSound.NE_MODULE_ID.addNotify(this.ledTask, 0);
   }
}
