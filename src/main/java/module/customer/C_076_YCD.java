/*
 * Customer profile with the common config3188 split. Platform id 6 configures the 8288 path on
 * /dev/ttyS0. Other ids open the spectrum device and select I2C, set up the amp when uartEnabled
 * is non-zero and run the 3702 channel map for id 7. Portrait screens then get
 * DataBt.jumpBtPageEnable on every platform. in() sets the name and store flag 118 before the
 * superclass in(), and the portrait brightness override comes after it.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.bt.DataBt;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;
import chip.DataChip;

public class C_076_YCD extends CustomerBase {
    /**
     * Starts at 0, so the amplifier setup runs only when this is set to a non-zero value.
     */
    public int uartEnabled=0;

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
            // The amplifier uses /dev/ttyS0 at 115200 baud and is never set up on model 6, whose
            // branch already uses that port.
            if (this.uartEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }

            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }

        }

        // Applies to every model, after whichever branch was taken.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }

    }

    @Override
    public void in() {
        DataCustomer.sCustomerName="NOR";
        // Both static fields are written before super.in(), so the superclass runs with them
        // already set.
        DataStore.sCustomerStoreFlag=118;
        super.in();
        // Backlight values are forced to 50 only on portrait screens, after the base registration.
        if(ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin=50;
            DataMain.sBrightNightMin=50;
        }
    }
}
