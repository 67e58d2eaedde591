/*
 * Customer profile that sets the name BDYH and store flag 135, then adjusts platform setup. On
 * platform id 6, config3188 configures the 8288 sound path and a DVD device on /dev/ttyS0. Other
 * ids open the spectrum device and the I2C port, set up an amp only when serialEnabled is nonzero,
 * and add a channel map on id 7.
 */
package module.customer;

import module.amp.HandlerAmp;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import module.bt.DataBt;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Mirrors SpectrumAudioMode's chip start, startup and portrait fades, without the sound pool, EQ
 * tables or key mapping.
 */
public class C_087_BDYH extends CustomerBase {
  /**
   * Public and initially 0, so the amp branch of config3188 is skipped unless something assigns it
   * before that method runs.
   */
  public int serialEnabled = 0;

  @Override
  protected void config3188() {
    if (DataChip.getPlatformId() == 6) {
      DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      CmdSound8288.cfgFor5008();
      CmdSound8288.defVolTable5008();
      ToolkitDev.setupDevDvd8288("/dev/ttyS0");
    } else {
      DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
      ToolkitDev.selectI2cPort();
      if (this.serialEnabled != 0) {
        ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
        HandlerAmp.moduleId(1);
      }
      if (DataChip.getPlatformId() == 7) {
        CmdSound3702.defChannelMapPx3FL();
      }
    }
    // Applies on both model paths.
    if (ToolkitPlatform.isScreenPort()) {
      DataBt.jumpBtPageEnable = true;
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
    // The name and store flag are set before super.in(), so both are already in place while it
    // runs.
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
