/*
 * Registers the JC board with its name and store flag before base registration. config3188 handles
 * platform 6 first and returns early, so the spectrogram and I2C setup run only for other
 * platforms.
 */
package module.customer;

import chip.DataChip;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;

public class C_047_JC extends CustomerBase {
    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            // Without this return, platform 6 would also open the spectrogram device and select
            // the I2C port.
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "JC";
        DataStore.sCustomerStoreFlag = 71;
        super.in();
    }
}
