/*
 * Customer XY: config3188 uses the shared platform-id split, with an optional amp serial link and
 * the platform 7 channel map. in() sets soundEnabled and mirrorFlag before the base start-up, and
 * afterwards raises both brightness minimums to 50 on portrait screens.
 */
package module.customer;

import module.amp.HandlerAmp;
import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Same chip start as SpectrumAudioMode, but without the portrait mute block or any sound setup.
 */
public class C_061_XY extends CustomerBase {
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
      // serialEnabled starts at 0, so amp setup is skipped unless it is set.
      if (this.serialEnabled != 0) {
        ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
        HandlerAmp.moduleId(1);
      }
      // Checked whether or not the amp link was opened, so platform 7 always gets the channel map
      // on this branch.
      if (DataChip.getPlatformId() == 7) {
        CmdSound3702.defChannelMapPx3FL();
      }
    }
  }

  @Override
  public void in() {
    DataCustomer.sCustomerName = "XY";
    DataStore.sCustomerStoreFlag = 97;
    // Set before super.register2(); the portrait fades below are set after it, so they win.
    DataMain.soundEnabled = true;
    DataMain.mirrorFlag = false;
    super.in();
    if (ToolkitPlatform.isScreenPort()) {
      DataMain.sBrightDayMin = 50;
      DataMain.sBrightNightMin = 50;
    }
  }
}
