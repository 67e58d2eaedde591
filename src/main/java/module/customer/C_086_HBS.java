/*
 * Customer profile for HBS that adds gesture keys, a rotate sound and audio tuning to the common
 * chip setup. config9853 loads a sound into a SoundPool for the rotate effect and registers the
 * gesture key map and observer. It then chooses a volume table and custom EQ bands by the
 * persist.sys.syu.audio property. The volume table is set before super.config9853() and the EQs
 * after it. keyListener reacts to the mapped key codes by showing and refreshing the secondary
 * callback window. bootReady starts a foreground service. in() sets the throttle fields, name and
 * store flag before super.in().
 */
package module.customer;

import android.media.SoundPool;
import android.os.SystemProperties;
import android.util.SparseIntArray;

import app.App;

import com.valdetra.ms.R;

import chip.DataChip;
import app.ObjApp;
import module.bt.DataBt;
import module.gesture.GestureModule;
import module.main.DataMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.sound.HandlerSound;
import chip.HandlerChip;
import module.amp.HandlerAmp;
import util.JumpPage;
import util.INotify;
import util.ToolkitPlatform;
import store.DataStore;
import dev.DataDev;
import dev.ToolkitDev;

import module.sound.AudioDevice;
import module.sound.C32107;
import module.sound.DataSound;

/**
 * Board mode whose chip setup depends on the model id. Model 6 takes a serial path. Every other
 * model opens the spectrum device and selects the I2C port.
 */
public class C_086_HBS extends CustomerBase {
  /**
   * Read only by config3188 to gate the ttyS0 amp setup. Nothing in this class assigns it.
   */
  public int serialEnabled = 0;
  /**
   * Created in config9853 and read later by the rotate effect. Until config9853 runs it stays
   * null.
   */
  public SoundPool soundPool = null;
  /**
   * Holds the id returned by load(), and -1 until config9853 runs.
   */
  public int soundId = -1;

  @Override
  public void out() {
    // Adds nothing to the base teardown.
    super.out();
  }

  @Override
  public void bootReady() {
    super.bootReady();
    // Runs after the base boot handling and starts a service named by action and package.
    JumpPage.serviceByActionAndPkg("com.fvision.camera.service.ForegroundService", "com.fvision.camera");
  }

  @Override
  protected void config3188() {
    // Model 6 sets up the 8288 device on /dev/ttyS0 and never opens the spectrum device.
    if (DataChip.getPlatformId() == 6) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      CmdSound8288.cfgFor5008();
      CmdSound8288.defVolTable5008();
      ToolkitDev.setupDevDvd8288("/dev/ttyS0");
    } else {
      DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
      ToolkitDev.selectI2cPort();
      // serialEnabled starts at 0, so the amp setup on /dev/ttyS0 at 115200 baud runs only after
      // something sets it to a nonzero value.
      if (this.serialEnabled != 0) {
        ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
        HandlerAmp.moduleId(1);
      }
      if (DataChip.getPlatformId() == 7) {
        CmdSound3702.defChannelMapPx3FL();
      }
    }
    // Checked after both model branches, so portrait screens always get muteBlocked.
    if (ToolkitPlatform.isScreenPort()) {
      DataBt.jumpBtPageEnable = true;
    }
  }

  /**
   * Ignores null. A non-Integer payload throws inside the try and is dropped silently. Only 405,
   * 404 and 91 act, the values registerKeys maps keys to.
   */
  public INotify keyListener =
      new INotify() {
        @Override
        public void onNotify(Object obj) {
          if (obj == null) return;
          try {
            // Unboxing cast. A non-Integer object throws ClassCastException, which the empty catch
            // below swallows.
            int keyCode = (Integer) obj;
            if (keyCode == 405 || keyCode == 404 || keyCode == 91) {
              // Mode 0 is set before show(), so the window opens in that mode. refresh() runs
              // whether or not it was already showing.
              ObjApp.getSecondaryCallback().onVolumeChanged(0);
              // Showing only when hidden means repeated keys do not call show() again.
              if (!ObjApp.getSecondaryCallback().isShowing()) {
                ObjApp.getSecondaryCallback().show();
              }
              ObjApp.getSecondaryCallback().refresh();
            }
          } catch (Exception e) {
          }
        }
      };

  public void registerKeys() {
    GestureModule gm = GestureModule.getInstance();
    SparseIntArray keyMap = new SparseIntArray();
    // Maps raw key 23 to 405, 24 to 404 and 30 to 91, the codes keyListener reacts to.
    keyMap.put(23, 405);
    keyMap.put(24, 404);
    keyMap.put(30, 91);
    gm.setDefFuncEnable(keyMap, false);
    // Points the gesture module at keyListener, which then receives the remapped codes 405, 404
    // and 91.
    gm.setGestureEventObserver(this.keyListener);
  }

  @Override
  protected void config7731() {
    super.config7731();
  }

  @Override
  protected void config9853() {
    // Also set to 1 in configSofia, so either chip path leaves startupMode at 1.
    DataMain.startupMode = 1;
    // Up to 5 streams, stream type 1 (system). load() is asynchronous, so a play() issued before
    // loading finishes produces no sound.
    soundPool = new SoundPool(5, 1, 5);
    // The load is started here, well before any rotate, which gives it time to finish before the
    // first play().
    soundId = soundPool.load(App.getInstance(), R.raw.cnwav, 1);
    // Replaces the shared rotateEffect on the ModuleMain singleton. The runnable reads this
    // instance's soundPool and soundId fields.
    ModuleMain.getInstance().rotateEffect =
        new Runnable() {
          public void run() {
            // The sound plays only when persist.fyt.rotatevoice is true. soundPool and soundId are
            // read when the action runs, not when it is created.
            if (!SystemProperties.getBoolean("persist.fyt.rotatevoice", false)) return;
            DataSound.sTipSoundOnLoseTick = 3;
            // The tip-sound tick and flag are set just before play(), on each rotate that passes
            // the property check.
            HandlerSound.tipSoundOn(1);
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
          }
        };
    registerKeys();
    // Same property write as in configSofia, so the gesture switch is on for both chip paths.
    SystemProperties.set("persist.gesture.switch", "1");
    // An unset property reads as "32107", so the first tuning set is the default.
    String value = SystemProperties.get("persist.sys.syu.audio", "32107");
    if ("32107".equals(value)) {
      // These statics and the volume table are set only for the 32107 value, and before the base
      // config9853 runs.
      C32107.defaultMixLevel = 23;
      C32107.volumeBoostBase = 5;
      // 37 entries: index 0 is 0, then the values fall from 180 to 64, with steps shrinking from
      // 12 down to 2.
      AudioDevice.setStaticVolumeTable(
          new int[] {
            0, 180, 168, 158, 150, 143, 137, 131, 126, 122, 118, 114, 112, 110, 108, 106, 104, 102,
            100, 98, 96, 94, 92, 90, 88, 86, 84, 82, 80, 78, 76, 74, 72, 70, 68, 66, 64
          });
    }
    // The property string read above is reused after this call, so the volume and EQ choices come
    // from a single reading.
    super.config9853();
    if ("32107".equals(value)) {
      // Each EQ array is triples of frequency, level and 14. This set has 16 bands from 30 Hz to
      // 16000 Hz, which makes 48 ints. Slots 9 and 10 are removed before being put; slot 8 is not.
      AudioDevice.getInstance()
          .putCustomEq(
              8,
              new int[] {
                30, 12, 14, 50, 13, 14, 80, 14, 14, 125, 15, 14, 200, 14, 14, 320, 13, 14, 500, 14,
                14, 800, 15, 14, 1000, 16, 14, 1250, 15, 14, 2000, 14, 14, 3000, 15, 14, 5000, 14,
                14, 8000, 13, 14, 12000, 13, 14, 16000, 12, 14
              });
      // Mode 9 is cleared before its new bands are put. Mode 8 above is put directly.
      AudioDevice.getInstance().removeCustomMode(9);
      AudioDevice.getInstance()
          .putCustomEq(
              9,
              new int[] {
                30, 7, 14, 50, 6, 14, 80, 6, 14, 125, 6, 14, 200, 9, 14, 320, 11, 14, 500, 15, 14,
                800, 16, 14, 1000, 16, 14, 1250, 16, 14, 2000, 17, 14, 3000, 15, 14, 5000, 14, 14,
                8000, 9, 14, 12000, 9, 14, 16000, 9, 14
              });
      AudioDevice.getInstance().removeCustomMode(10);
      AudioDevice.getInstance()
          .putCustomEq(
              10,
              new int[] {
                30, 20, 14, 50, 19, 14, 80, 18, 14, 125, 17, 14, 200, 15, 14, 320, 13, 14, 500,
                12, 14, 800, 12, 14, 1000, 12, 14, 1250, 12, 14, 2000, 12, 14, 3000, 12, 14, 5000,
                12, 14, 8000, 12, 14, 12000, 12, 14, 16000, 12, 14
              });
    } else if ("7602".equals(value)) {
      // The "7602" set has 14 bands starting at 50 Hz, with no 30 Hz or 320 Hz band (42 ints), and
      // removes nothing first. Any other property value leaves the custom EQs untouched.
      AudioDevice.getInstance()
          .putCustomEq(
              9,
              new int[] {
                50, 6, 14, 80, 6, 14, 125, 6, 14, 200, 9, 14, 500, 14, 14, 800, 15, 14, 1000, 15,
                14, 2000, 16, 14, 3000, 15, 14, 5000, 14, 14, 8000, 11, 14, 12000, 11, 14, 16000,
                11, 14
              });
      AudioDevice.getInstance()
          .putCustomEq(
              10,
              new int[] {
                50, 21, 14, 80, 19, 14, 125, 17, 14, 200, 14, 14, 500, 13, 14, 800, 12, 14, 1000,
                12, 14, 2000, 12, 14, 3000, 12, 14, 5000, 12, 14, 8000, 12, 14, 12000, 12, 14,
                16000, 12, 14
              });
      AudioDevice.getInstance()
          .putCustomEq(
              8,
              new int[] {
                50, 11, 14, 80, 13, 14, 125, 15, 14, 200, 16, 14, 500, 15, 14, 800, 15, 14, 1000,
                15, 14, 2000, 14, 14, 3000, 14, 14, 5000, 13, 14, 8000, 13, 14, 12000, 12, 14,
                16000, 12, 14
              });
    }
    // Set only after all EQ writes are done.
    DataMain.soundEnabled = true;
  }

  @Override
  protected void configSofia() {
    HandlerChip.initSofia();
    // Matches config9853, so startupMode is 1 whichever chip config runs.
    DataMain.startupMode = 1;
    SystemProperties.set("persist.gesture.switch", "1");
    // This reduces to model group 2 alone.
    if (DataChip.getPlatformType() != 1 && DataChip.getPlatformType() == 2) DataMain.VIDEO_ID_MAP_PORT[3] = 6;
  }

  @Override
  public void in() {
    // Written before super.register2(), so they are already in place while it runs.
    this.throttleShort = 0;
    this.throttleLong = 1;
    DataCustomer.sCustomerName = "HBS";
    DataStore.sCustomerStoreFlag = 134;
    super.in();
    // Done after super.register2(), so these fades override anything it set.
    if (ToolkitPlatform.isScreenPort()) {
      DataMain.sBrightDayMin = 50;
      DataMain.sBrightNightMin = 50;
    }
  }
}
