/*
 * Configures customer YIC: config3188 sets up audio and video devices by platform id, and in()
 * records the customer name and store flag before calling the base start-up. Platform id 6 takes
 * the serial 8288 path on /dev/ttyS0. Any other id opens the spectrogram device and selects the
 * I2C port.
 */
package module.customer;

import store.DataStore;
import module.main.DataMain;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import chip.DataChip;

public class C_054_YIC extends CustomerBase {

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
        }
    }

    @Override
    public void in() {
        // Name and version are set before super.register2 runs.
        DataCustomer.sCustomerName = "YIC";
        DataStore.sCustomerStoreFlag = 84;
        super.in();
    }
}
