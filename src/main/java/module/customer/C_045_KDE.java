/*
 * Registers the KDE board by setting the shared customer name and store flag, and only then calls
 * super.in(). config3188 runs one of two chip setups, chosen by whether the platform id is 6.
 */
package module.customer;

import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "KDE" - generic board controller.
 */
public class C_045_KDE extends CustomerBase {

    @Override
    protected void config3188() {
        // Any platform id other than 6 takes this branch. It opens the spectrogram device and
        // selects the I2C port.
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
        DataCustomer.sCustomerName = "KDE";
        DataStore.sCustomerStoreFlag = 69;
        // Both statics are assigned before this call, so the base in() already sees this board's
        // name and flag.
        super.in();
    }

}
