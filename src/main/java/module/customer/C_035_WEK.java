package module.customer;

import module.sound.DataSound;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import radio.TimeState;
import module.main.DataMain;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;

public class C_035_WEK extends CustomerBase {

  /**
   * Acts only when EqState.activeMode is 1. Slot 0 gets start 18 and stop 20, and slots 3, 5 and 6
   * get new starts.
   */
  public Runnable eqTask =
      new Runnable() {
        public void run() {
          if (DataSound.sModuleId != 1) return;
          EqState.startTable[0] = 18;
          EqState.stopTable[0] = 20;
          EqState.startTable[3] = 6;
          EqState.startTable[5] = 4;
          EqState.startTable[6] = 4;
        }
      };

  @Override
  public void out() {
    super.out();
    // Removed after the super call here, the opposite order from KydMode.
    EqChannels.timerA.removeNotify(this.eqTask);
  }

  @Override
  protected void config3188() {
    if (DataChip.getPlatformId() == 6) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      EqTables.resetBankA();
      EqTables.loadLookupC();
      ToolkitDev.setupDevDvd8288("/dev/ttyS0");
      // serialReady is set only on the model 6 path.
      DataMain.serialReady = true;
    } else {
      DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
      ToolkitDev.selectI2cPort();
    }
  }

  @Override
  protected void configSofia() {
    HandlerChip.initSofia();
    if (DataChip.getPlatformType() == 1) {
      // Group 1 writes source slot 7; group 2 writes slot 3.
      DataMain.VIDEO_ID_MAP_PORT[7] = 22;
    } else if (DataChip.getPlatformType() == 2) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
    }
  }

  @Override
  public void in() {
    DataCustomer.sCustomerName = "WK";
    DataStore.sCustomerStoreFlag = 53;
    TimeState.autoFlag = false;
    super.in();
    // Posted only after super.register2() has run.
    EqChannels.timerA.addNotify(this.eqTask, 0);
  }
}
