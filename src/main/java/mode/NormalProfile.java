package mode;

import app.amp.AmpController;
import chip.HandlerChip;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import store.DataStore;
import util.ToolkitPlatform;

/**
 * Default board profile. Amp setup and level adjustment depend on fastModeFlag and the model id.
 */
public class NormalProfile extends BoardController {

    public int fastModeFlag = 0;

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.start("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Amp setup runs only when fastModeFlag is non-zero. It starts at 0.
            if (fastModeFlag != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }
            // Only model 7 adjusts mixer levels on this path.
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }
    }

    @Override
    public void onStartupReady() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformId() == 24) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 28;
            DataMain.VIDEO_ID_MAP_PORT[5] = 4;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "NOR";
        DataStore.version = 103;
        DataMain.fastBoot = true;
        super.register2();
        // Runs after super.register2(), so portrait screens end with both limits at 50.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
