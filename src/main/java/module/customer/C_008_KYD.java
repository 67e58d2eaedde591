/*
 * Customer profile "KYD" that seeds 48 default source levels with 5 and reshapes them for sound
 * module 1. It also turns previous and next key events into key-down broadcasts while app id 10 is
 * active. in() sets the globals and defaults, subscribes eqTask before the base entry and the two
 * key tasks after it. out() removes all three around the base exit. config3188 and configSofia use
 * the 8288 path for platform id 6 or type 2. Otherwise they use the 8202 device, with channel 4
 * copying channel 7.
 */
package module.customer;

import module.sound.DataSound;

import android.content.Intent;

import app.App;

import module.bt.DataBt;
import chip.HandlerChip;
import chip.DataChip;
import store.DataStore;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.EventReceiver;
import dev.ToolkitDev;

public class C_008_KYD extends CustomerBase {

  /**
   * Acts only when DataSound.sModuleId is 1. It overwrites slots 0 to 8 of the start table that
   * register2 filled with 5: slot 0 becomes 10 and the rest become 3.
   */
  public Runnable eqTask =
      new Runnable() {
        public void run() {
          // With any other module id the task returns at once, so every slot keeps its current
          // value, such as the 5 written in in().
          if (DataSound.sModuleId != 1) return;
          DataSound.SB_SRC_DEF[0] = 10;
          DataSound.SB_SRC_DEF[5] = 3;
          DataSound.SB_SRC_DEF[8] = 3;
          DataSound.SB_SRC_DEF[3] = 3;
          DataSound.SB_SRC_DEF[4] = 3;
          DataSound.SB_SRC_DEF[7] = 3;
          DataSound.SB_SRC_DEF[6] = 3;
          DataSound.SB_SRC_DEF[2] = 3;
          DataSound.SB_SRC_DEF[1] = 3;
        }
      };

  @Override
  public void out() {
    // Undoes the three posts made in register2.
    EventSound.NE_MODULE_ID.removeNotify(this.eqTask);
    // The base exit runs between the two groups of removals, in the same order that in() used to
    // add them.
    super.out();
    EventReceiver.NE_PREV.removeNotify(this.leftKeyTask);
    EventReceiver.NE_NEXT.removeNotify(this.rightKeyTask);
  }

  @Override
  protected void config3188() {
    // Model 6 takes the same path as the other board modes. Otherwise the 8202 device goes on
    // /dev/ttyS0 and mixer level 4 copies level 7.
    if (DataChip.getPlatformId() == 6) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      CmdSound8288.cfgFor5008();
      CmdSound8288.defVolTable5008();
      ToolkitDev.setupDevDvd8288("/dev/ttyS0");
    } else {
      DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
      ToolkitDev.selectI2cPort();
      DataDvd.timeFlag = 1;
      DataDvd.timeMode = 1;
      ToolkitDev.setupDevDvd8202("/dev/ttyS0");
      DataMain.VIDEO_ID_MAP_PORT[3] = 3;
      // Copies the value channel 7 holds right now, so later writes to entry 7 are not mirrored
      // into entry 4.
      CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
    }
  }

  @Override
  protected void configSg9832() {
    // Cleared before super.onFlagReady() runs.
    DataMain.touchEnabled = false;
    super.configSg9832();
  }

  @Override
  protected void configSofia() {
    HandlerChip.initSofia();
    // Group 1 repeats the non-model-6 chip setup, but on /dev/ttyS1.
    if (DataChip.getPlatformType() == 1) {
      DataMain.touchEnabled = false;
      DataDvd.timeFlag = 1;
      DataDvd.timeMode = 1;
      ToolkitDev.setupDevDvd8202("/dev/ttyS1");
      DataMain.VIDEO_ID_MAP_PORT[3] = 3;
      CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
    } else if (DataChip.getPlatformType() == 2) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
    }
  }

  /**
   * Broadcasts key 45 only while currentAppId is 10. rightKeyTask is the same with key 46.
   */
  public Runnable leftKeyTask =
      new Runnable() {
        public void run() {
          // The app id is checked when the event fires, not when the task is registered, so
          // switching apps changes the outcome at once.
          if (DataMain.sAppId == 10) {
            // The broadcast carries only the keyCode extra and names no target package, so any
            // receiver registered for the action gets it.
            Intent intent = new Intent("com.microntek.irkeyDown");
            intent.putExtra("keyCode", 45);
            App.getInstance().sendBroadcast(intent);
          }
        }
      };

  public Runnable rightKeyTask =
      new Runnable() {
        public void run() {
          if (DataMain.sAppId == 10) {
            Intent intent = new Intent("com.microntek.irkeyDown");
            intent.putExtra("keyCode", 46);
            App.getInstance().sendBroadcast(intent);
          }
        }
      };

  @Override
  public void in() {
    DataCustomer.sCustomerName = "KYD";
    DataMain.go2AppLastDelay = 2000;
    DataStore.sCustomerStoreFlag = 8;
    // startTable must hold at least 48 entries, or this loop throws.
    for (int i = 0; i < 48; i++) {
      DataSound.SB_SRC_DEF[i] = 5;
    }
    DataMain.keepAwake = true;
    DataMain.remoteEnabled = true;
    DataMain.sBrightDayMin = 86;
    DataMain.sBrightNightMin = 76;
    DataBt.sKeyDialHandle = 0;
    // The EQ task is posted before super.register2(); the key tasks are posted after it.
    EventSound.NE_MODULE_ID.addNotify(this.eqTask, 0);
    super.in();
    // Each key task is a field, so out() can remove the exact instance registered here.
    EventReceiver.NE_PREV.addNotify(this.leftKeyTask, 0);
    EventReceiver.NE_NEXT.addNotify(this.rightKeyTask, 0);
  }
}
