/*
 * Customer XPH: config3188 splits on platform id. On platforms other than 6 it can open the amp
 * serial link and applies the platform 7 channel map. in() sets altInput before the base start-up
 * and raises both brightness minimums in portrait after it.
 */
package module.customer;

import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import module.amp.HandlerAmp;
import dev.DataDev;
import dev.ToolkitDev;

public class C_059_XPH extends CustomerBase {
    /**
     * Starts at 0, and while it stays 0 the amp serial link is not opened.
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
            if (serialEnabled != 0) {
                // The amp is switched on only after its serial device at 115200 baud has been set
                // up.
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            // This check does not depend on serialEnabled, so platform 7 gets the channel map
            // whether or not the amp link was opened.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "XPH";
        DataStore.sCustomerStoreFlag = 89;
        // Assigned before super.in(), so the base start-up already sees altInput as true.
        DataMain.altInput = true;
        super.in();
        if (ToolkitPlatform.isScreenPort()) {
            // Set after super.register2(), so in portrait these replace any limits it left.
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
