/*
 * Customer profile for GSHI that shares the common chip setup. In config3188, platform id 6
 * configures the 5008 sound tables and a serial DVD device on ttyS0. Other ids open the
 * spectrogram device, select the I2C port and may set up an amp. configSofia changes only video
 * port 3, and only for platform type 2. in() publishes the name and store flag 128 before
 * super.in() and then applies portrait brightness minimums.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

public class C_080_GSHI extends CustomerBase {
    /**
     * An instance field read only by config3188. Nothing shown here changes it.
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
        // Runs after either model branch, so portrait screens block mute on every model.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Group 1 returns early and skips the group 2 state code.
        if (DataChip.getPlatformType() == 1) {
            return;
        }
        if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        // These statics are set before super.in(), so the base setup runs with this customer's
        // name and flag.
        DataCustomer.sCustomerName = "GSHI";
        DataStore.sCustomerStoreFlag = 128;
        super.in();
        // Set after super.register2, so these portrait levels are what remain when it returns.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
