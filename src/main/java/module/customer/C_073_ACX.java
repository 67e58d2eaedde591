/*
 * Customer profile with the common config3188 split. Platform id 6 gets the 8288 path on
 * /dev/ttyS0. Other ids get the spectrum device, I2C, the amp when serialEnabled is non-zero, and
 * the 3702 channel map for id 7. DataBt.jumpBtPageEnable is then set on portrait screens for every
 * id. in() sets the name and store flag 115 before the superclass and the portrait brightness
 * minimums of 50 after it.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import chip.DataChip;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;

public class C_073_ACX extends CustomerBase {
    /**
     * Zero by default, which skips the amp setup. Any non-zero value enables it on the non-6
     * branch of config3188.
     */
    public int serialEnabled = 0;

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
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "ACX";
        DataStore.sCustomerStoreFlag = 115;
        super.in();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
