/*
 * Customer LYU uses the same platform-id split as the other customer classes, and adds the 3702
 * channel map for platform id 7. Once the base start-up returns, seven app-id sequence slots are
 * set to -1.
 */
package module.customer;

import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.ToolkitDev;

public class C_055_LYU extends CustomerBase {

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
    public void in() {
        DataCustomer.sCustomerName = "LYU";
        DataStore.sCustomerStoreFlag = 85;
        super.in();
        // These pin flags are set after super.register2, so these values stand once it returns.
        DataMain.APP_ID_SEQUENCE[3] = -1;
        // Slots 3, 4, 5, 6, 8, 12 and 13 are cleared. The write order has no effect because each
        // slot is written only once.
        DataMain.APP_ID_SEQUENCE[4] = -1;
        DataMain.APP_ID_SEQUENCE[8] = -1;
        DataMain.APP_ID_SEQUENCE[5] = -1;
        DataMain.APP_ID_SEQUENCE[6] = -1;
        DataMain.APP_ID_SEQUENCE[12] = -1;
        DataMain.APP_ID_SEQUENCE[13] = -1;
    }
}
