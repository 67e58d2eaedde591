/*
 * Registers the DDFG board and configures its chip by platform id. Platform 6 returns after the
 * 8288 and ttyS0 setup. Other platforms open the spectrogram device, select the I2C port, and also
 * set video port entry 5 when ToolkitPlatform.isScreenPort() is true.
 */
package module.customer;

import chip.DataChip;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;

public class C_048_DDFG extends CustomerBase {
    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        // Only platforms other than 6 reach this check. When it is false, entry 5 keeps its
        // previous value.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 20;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "DDFG";
        DataStore.sCustomerStoreFlag = 72;
        super.in();
    }
}
