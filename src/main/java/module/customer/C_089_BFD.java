/*
 * Customer profile for BFD, store flag 137, with extraFlag turned on. config3188 is the same
 * per-platform split used by HTT. configSofia is not overridden here, so the base class version
 * runs for Sofia platforms.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;
import util.ToolkitPlatform;

/**
 * BFD board mode, matching HTT except for its name, version and extraFlag.
 */
public class C_089_BFD extends CustomerBase {
    /**
     * Public and starting at 0; config3188 opens the amp only when this is nonzero at the time it
     * runs.
     */
    public int serialEnabled = 0;

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            // Platform id 6 writes 6 into entry 3 of VIDEO_ID_MAP_PORT and uses the 8288 path on
            // /dev/ttyS0.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();

            // The amp on /dev/ttyS0 at 115200 is opened only when serialEnabled is nonzero; the
            // field starts at 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);

                HandlerAmp.moduleId(1);
            }

            // Mixer levels are adjusted only for model 7.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }

        // Outside both branches, so portrait screens block BT mute on every model, model 6
        // included.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "BFD";
        DataStore.sCustomerStoreFlag = 137;
        // extraFlag is set to true before super.in(), so the base setup already sees it, and
        // nothing in this class resets it.
        DataMain.extraFlag = true;
        super.in();

        // Runs after super.register2, so the portrait value 50 overrides the base values.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
