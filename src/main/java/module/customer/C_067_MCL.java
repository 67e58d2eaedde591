/*
 * Customer profile with the common platform-id split in config3188, where fastModeFlag gates the
 * amp. Its configSofia calls initSofia and, for platform id 24, writes entry 5 of
 * VIDEO_ID_MAP_PORT. in() sets the customer name, store flag 103 and DataMain.fastBoot before the
 * superclass in(), then sets both brightness minimums to 50 on portrait screens.
 */
package module.customer;

import module.amp.HandlerAmp;
import chip.HandlerChip;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;
import util.ToolkitPlatform;

/**
 * Default board profile. Amp setup and level adjustment depend on fastModeFlag and the model id.
 */
public class C_067_MCL extends CustomerBase {

    /**
     * Any non-zero value enables the amp setup in config3188 on platforms other than 6.
     */
    public int fastModeFlag = 0;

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
            // Amp setup runs only when fastModeFlag is non-zero. It starts at 0.
            if (fastModeFlag != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            // Only model 7 adjusts mixer levels on this path.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformId() == 24) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 28;
            DataMain.VIDEO_ID_MAP_PORT[5] = 4;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "NOR";
        DataStore.sCustomerStoreFlag = 103;
        // fastBoot is set before super.in(), so it is already true while the superclass runs.
        DataMain.fastBoot = true;
        super.in();
        // Runs after super.register2(), so portrait screens end with both limits at 50.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
