package module.customer;

import module.amp.HandlerAmp;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import app.bluetooth.BtState;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Mirrors SpectrumAudioMode's chip start, startup and portrait fades, without the sound pool, EQ
 * tables or key mapping.
 */
public class C_087_BDYH extends CustomerBase {
  public int serialEnabled = 0;

  @Override
  protected void config3188() {
    if (DataChip.getPlatformId() == 6) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      EqTables.resetBankA();
      EqTables.loadLookupC();
      ToolkitDev.setupDevDvd8288("/dev/ttyS0");
    } else {
      DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
      ToolkitDev.selectI2cPort();
      if (this.serialEnabled != 0) {
        ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
        HandlerAmp.moduleId(1);
      }
      if (DataChip.getPlatformId() == 7) {
        MixerControl.adjustLevels();
      }
    }
    // Applies on both model paths.
    if (ToolkitPlatform.isScreenPort()) {
      BtState.muteBlocked = true;
    }
  }

  @Override
  protected void configSofia() {
    HandlerChip.initSofia();
    // Effectively model group 2 only.
    if (DataChip.getPlatformType() != 1 && DataChip.getPlatformType() == 2) DataMain.VIDEO_ID_MAP_PORT[3] = 6;
  }

  @Override
  public void in() {
    DataCustomer.sCustomerName = "BDYH";
    DataStore.sCustomerStoreFlag = 135;
    super.in();
    // After super, so these fades override whatever it set.
    if (ToolkitPlatform.isScreenPort()) {
      DataMain.sBrightDayMin = 50;
      DataMain.sBrightNightMin = 50;
    }
  }
}
