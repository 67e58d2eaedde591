/*
 * Customer DM: config3188 follows the shared platform-id split and adds the platform 7 channel
 * map. configSofia adds a step chosen by platform type after HandlerChip.initSofia(). in() only
 * sets the name and store flag before the base start-up.
 */
package module.customer;

import bsp.DataBsp;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.ToolkitDev;

public class C_056_DM extends CustomerBase {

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
            // The mixer levels are adjusted only for model 7, on the non-6 path.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Group 1 sets statusFlag and returns, so the group 2 state code is skipped.
        if (DataChip.getPlatformType() == 1) {
            DataBsp.sMcuOnByTouchDef = 1;
            return;
        }
        // Reached only for types other than 1. Type 2 sets video port slot 3 to 6, and every other
        // type stops after initSofia with nothing else changed.
        if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "DM";
        DataStore.sCustomerStoreFlag = 86;
        super.in();
    }
}
