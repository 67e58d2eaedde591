/*
 * Configures the JLH customer profile. in() sets spectrumOn, the MCU-on-touch default, the name
 * and store flag 55 before super.in(). config3188 picks the chip setup by platform id, and both of
 * its branches map video port 5 to 22.
 */
package module.customer;

import bsp.DataBsp;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.CmdSound8288;
import store.DataStore;

/**
 * JLH board mode. It sets the spectrum and status flags before the base registration.
 */
public class C_037_JLH extends CustomerBase {
    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            DataMain.VIDEO_ID_MAP_PORT[5] = 22;
            // Only the model 6 branch writes the entry 14 tables.
            CmdSound8288.APP_ID_MAP_STATE[14] = 5;
            CmdSound8288.APP_ID_MAP_VIDEO[14] = 2;
            // Returning here keeps platform id 6 away from the spectrogram node and the I2C port
            // below.
            return;
        }

        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        // modeTable[5] ends up 22 on both branches.
        DataMain.VIDEO_ID_MAP_PORT[5] = 22;
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "JLH";
        DataStore.sCustomerStoreFlag = 55;
        // Set before super.register2 so the base registration sees these flags.
        DataMain.spectrumOn = true;
        DataBsp.sMcuOnByTouchDef = 1;
        super.in();
    }
}
