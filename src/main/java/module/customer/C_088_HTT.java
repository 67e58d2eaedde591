/*
 * Customer profile for HTT, store flag 136, whose platform hooks match BDYH's. config3188 splits
 * on platform id 6, and configSofia runs initSofia and then writes entry 3 of VIDEO_ID_MAP_PORT
 * for platform type 2. in() sets identity before super.in() and sets the portrait brightness
 * minimums after it.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import chip.HandlerChip;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;
import util.ToolkitPlatform;

public class C_088_HTT extends CustomerBase {
    /**
     * Read only in config3188, where a nonzero value sets up the amp on /dev/ttyS0 with module id
     * 1.
     */
    public int serialEnabled = 0;

    @Override
    protected void config3188() {
        // Model 6 skips the amp and mixer setup that the other branch does.
        if (DataChip.getPlatformId() == 6) {
            // Platform id 6 writes 6 into entry 3 of the shared VIDEO_ID_MAP_PORT array; other ids
            // leave that entry as it was.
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
    protected void configSofia() {
        HandlerChip.initSofia();
        // Only group 2 changes anything here; group 1 and all other groups leave modeTable
        // untouched.
        if (DataChip.getPlatformType() != 1 && DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        // Both values are set before super.in() so they are in place while it runs; 136 differs
        // from BDYH's 135.
        DataCustomer.sCustomerName = "HTT";
        DataStore.sCustomerStoreFlag = 136;
        super.in();

        // Runs after super.register2, so the portrait value 50 overrides the base values.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
