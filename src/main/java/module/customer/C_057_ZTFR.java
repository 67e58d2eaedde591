/*
 * Customer ZTFR sets its name and store flag 87 in in() before calling the base start-up, and
 * config3188 picks the device setup by platform id.
 */
package module.customer;

import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import chip.DataChip;

/**
 * Mode "ZTFR", version 87. Model 6 uses the serial Sphe8288 path, and every other model opens the
 * spectrogram device and selects the I2C port.
 */
public class C_057_ZTFR extends CustomerBase {
    @Override
    protected void config3188() {
        // Only id 6 writes video port slot 3; the else branch leaves that slot untouched.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }else{
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "ZTFR";
        DataStore.sCustomerStoreFlag = 87;
        super.in();
    }
}
