package module.customer;

import module.sound.DataSound;

import android.content.Intent;

import app.App;

import app.bluetooth.BtState;
import chip.HandlerChip;
import chip.DataChip;
import store.DataStore;
import dvd.TimeState;
import module.main.DataMain;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.EventReceiver;
import dev.ToolkitDev;

public class C_008_KYD extends CustomerBase {

  /**
   * Acts only when EqState.activeMode is 1. It overwrites slots 0 to 8 of the start table that
   * register2 filled with 5: slot 0 becomes 10 and the rest become 3.
   */
  public Runnable eqTask =
      new Runnable() {
        public void run() {
          if (DataSound.sModuleId != 1) return;
          EqState.startTable[0] = 10;
          EqState.startTable[5] = 3;
          EqState.startTable[8] = 3;
          EqState.startTable[3] = 3;
          EqState.startTable[4] = 3;
          EqState.startTable[7] = 3;
          EqState.startTable[6] = 3;
          EqState.startTable[2] = 3;
          EqState.startTable[1] = 3;
        }
      };

  @Override
  public void out() {
    // Undoes the three posts made in register2.
    EqChannels.timerA.removeNotify(this.eqTask);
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
      EqTables.resetBankA();
      EqTables.loadLookupC();
      ToolkitDev.setupDevDvd8288("/dev/ttyS0");
    } else {
      DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
      ToolkitDev.selectI2cPort();
      TimeState.dstFlag = 1;
      TimeState.ntpFlag = 1;
      ToolkitDev.setupDevDvd8202("/dev/ttyS0");
      DataMain.VIDEO_ID_MAP_PORT[3] = 3;
      MixerControl.levels[4] = MixerControl.levels[7];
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
      TimeState.dstFlag = 1;
      TimeState.ntpFlag = 1;
      ToolkitDev.setupDevDvd8202("/dev/ttyS1");
      DataMain.VIDEO_ID_MAP_PORT[3] = 3;
      MixerControl.levels[4] = MixerControl.levels[7];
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
          if (DataMain.sAppId == 10) {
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
      EqState.startTable[i] = 5;
    }
    DataMain.keepAwake = true;
    DataMain.remoteEnabled = true;
    DataMain.sBrightDayMin = 86;
    DataMain.sBrightNightMin = 76;
    BtState.defaultGain = 0;
    // The EQ task is posted before super.register2(); the key tasks are posted after it.
    EqChannels.timerA.addNotify(this.eqTask, 0);
    super.in();
    EventReceiver.NE_PREV.addNotify(this.leftKeyTask, 0);
    EventReceiver.NE_NEXT.addNotify(this.rightKeyTask, 0);
  }
}
