/*
 * Registers this board under the customer name "LM" with store flag 82, then leaves the rest of
 * registration to the base class. config3188 keeps the common split: platform 6 sets video port
 * entry 3, the 8288 sound tables and the ttyS0 DVD device; other platforms open the spectrogram
 * device and select the I2C port.
 */
package module.customer;

import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

public class C_052_LOM extends CustomerBase {

    @Override
    public void in() {
        // Set before super.register2() so the base registration sees this board's values.
        DataCustomer.sCustomerName = "LM" ;
        DataStore.sCustomerStoreFlag = 82 ;
        super.in();
    }

    @Override
    protected void config3188() {
        // Read once into a local, and the single comparison decides the branch.
        int chipCode = DataChip.getPlatformId();
        // Same chip split as the other boards, but models other than 6 set up no TPMS device.
        if (chipCode == 6) {

            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008() ;
            CmdSound8288.defVolTable5008() ;

            // Runs after both sound table calls, so the DVD device starts with the 5008 volume
            // table in place.
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram") ;
            ToolkitDev.selectI2cPort();
        }
    }

}
