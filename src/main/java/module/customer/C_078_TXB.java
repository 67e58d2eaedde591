/*
 * Customer profile whose in() sets the name and store flag 120 before the superclass in() and
 * overrides the brightness minimums on portrait screens. Its config3188 runs the common
 * platform-id split, with mode gating the amp, followed by DataBt.jumpBtPageEnable on portrait
 * screens. configSofia calls initSofia and then adjusts tables by platform type. Type 2 sets entry
 * 3 of VIDEO_ID_MAP_PORT and entry 14 of three CmdSound8288 tables.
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

public class C_078_TXB extends CustomerBase {

    @Override
    public void in() {
        DataCustomer.sCustomerName = "TXB" ;
        DataStore.sCustomerStoreFlag = 120 ;
        super.in();

        // Applied after super.register2(), so these caps replace whatever the base set.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50 ;
            DataMain.sBrightNightMin = 50 ;
        }

    }

    /**
     * Nonzero enables the amp device on models other than 6 in onChipStart().
     */
    public int mode = 0;
    @Override
    protected void config3188() {
        // The id is read once into chipCode for the model-6 split; the model-7 test further down
        // calls getPlatformId again.
        int chipCode = DataChip.getPlatformId();
        if (chipCode == 6) {

            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008() ;
            CmdSound8288.defVolTable5008() ;

            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram") ;
            ToolkitDev.selectI2cPort();

            // The amp runs on ttyS0 at 115200 and is only switched once its device is set up.
            if (mode != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }

            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }

        // Runs for every chip code, outside the model split.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true ;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia() ;

        // Group 1 adjusts slot 5. Group 2 sets slot 14 in all three EQ tables.
        int modeType = DataChip.getPlatformType();
        if (modeType == 1) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 20 ;
            DataMain.VIDEO_ID_MAP_PORT[5] = 3 ;
        } else if (modeType == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            // These writes go straight into shared static arrays. Platform types other than 1 or 2
            // skip both branches and leave the tables as initSofia left them.
            CmdSound8288.APP_ID_MAP_STATE[14] = 2 ;
            CmdSound8288.APP_ID_MAP_CHANNEL[14] = 9 ;
            CmdSound8288.APP_ID_MAP_VIDEO[14] = 3 ;
        }
    }
}
