/*
 * Customer profile for LTU that shares the common chip setup. In config3188, platform id 6 takes
 * the serial DVD path on ttyS0. Other ids open the spectrogram device and select the I2C port,
 * with an optional amp. configSofia sets video ports 5 and 6 to 4 for platform type 1 and port 3
 * to 6 for type 2. in() publishes the name and store flag 130 before super.in() and then sets
 * portrait brightness minimums.
 */
package module.customer;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import module.bt.DataBt;
import module.amp.HandlerAmp;
import dev.DataDev;
import dev.ToolkitDev;

public class C_082_LTU extends CustomerBase {
    /**
     * An instance field read only by config3188. Nothing in this class changes it.
     */
    public int serialEnabled = 0; // 0 = off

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
            // Amp setup at 115200 on ttyS0 runs only when serialEnabled is non-zero, and it starts
            // at 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0",
                        115200, 1);
                HandlerAmp.moduleId(1);
            }
            // Platform id 7 additionally gets the Px3FL channel map.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
        // Runs after either model branch, so portrait screens always block mute.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            // Group 1 sets mode codes 5 and 6 to 4.
            DataMain.VIDEO_ID_MAP_PORT[5] = 4;
            DataMain.VIDEO_ID_MAP_PORT[6] = 4;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        // Both statics are written before super.in(), so the base setup already sees this
        // customer's identity.
        DataCustomer.sCustomerName = "LTU";
        DataStore.sCustomerStoreFlag = 130;
        super.in();
        // Set after super.register2, so these portrait levels are what remain.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
