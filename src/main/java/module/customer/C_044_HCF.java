/*
 * Sets up the board profile that registers as "HCF" with store flag 68 before the base in() runs.
 * Chip start runs the spectrogram plus I2C setup unless the platform id is 6, which takes the
 * CmdSound8288 path on /dev/ttyS0.
 */
package module.customer;

import chip.DataChip;
import store.DataStore;
import module.main.DataMain;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "HCF".
 */
public class C_044_HCF extends CustomerBase {

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() != 6) {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        } else {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "HCF";
        DataStore.sCustomerStoreFlag = 68;
        super.in();
    }

}
