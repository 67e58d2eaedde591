/*
 * Configures the WK customer profile. in() clears the radio flag and sets the name and store flag
 * before super.in(), then registers eqTask on EventSound.NE_MODULE_ID; out() removes it after the
 * base teardown. eqTask rewrites a few source defaults and one source maximum for sound module 1.
 * The chip hooks choose port and device setup by platform id or platform type.
 */
package module.customer;

import module.sound.DataSound;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.radio.DataRadio;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

public class C_035_WEK extends CustomerBase {

  /**
   * Acts only when DataSound.sModuleId is 1. Slot 0 gets start 18 and stop 20, and slots 3, 5 and 6
   * get new starts.
   */
  public Runnable eqTask =
      new Runnable() {
        public void run() {
          // Any other module id leaves both arrays unchanged.
          if (DataSound.sModuleId != 1) return;
          DataSound.SB_SRC_DEF[0] = 18;
          DataSound.SB_SRC_MAX[0] = 20;
          DataSound.SB_SRC_DEF[3] = 6;
          DataSound.SB_SRC_DEF[5] = 4;
          DataSound.SB_SRC_DEF[6] = 4;
        }
      };

  @Override
  public void out() {
    super.out();
    // Removed after the super call here, the opposite order from KydMode.
    EventSound.NE_MODULE_ID.removeNotify(this.eqTask);
  }

  @Override
  protected void config3188() {
    // Platform id 6 uses the CmdSound8288 path and /dev/ttyS0. Other ids open the spectrogram node
    // and select the I2C port.
    if (DataChip.getPlatformId() == 6) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      CmdSound8288.cfgFor5008();
      CmdSound8288.defVolTable5008();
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
    // initSofia runs first. Any type other than 1 or 2 changes no port.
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
    // Written before super.in(), so the base registration already sees the cleared radio flag.
    DataRadio.radioFlag = false;
    super.in();
    // Posted only after super.register2() has run.
    EventSound.NE_MODULE_ID.addNotify(this.eqTask, 0);
  }
}
