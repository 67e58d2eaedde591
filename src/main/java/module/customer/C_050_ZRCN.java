/*
 * Registers the ZRCN board with its name and store flag, then calls the base in(). config3188
 * picks the platform-6 path (video port entry 3, 8288 sound tables, DVD device on /dev/ttyS0) or
 * the spectrogram and I2C path.
 */
package module.customer;

import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import chip.DataChip;

public class C_050_ZRCN extends CustomerBase {
    @Override
    protected void config3188() {
        // Model 6 is set up on the /dev/ttyS0 serial device; all other models go through the I2C
        // port path instead.
        if(DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            // Every platform id other than 6 runs these two steps, and no port map entry changes
            // on this path.
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "ZRCN";
        // Set before super.register2() runs.
        DataStore.sCustomerStoreFlag = 80;
        super.in();
    }
}
