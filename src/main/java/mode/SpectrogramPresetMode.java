package mode;

import app.amp.AmpController;
import app.bluetooth.BtState;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;
import chip.HandlerChip;
import chip.DataChip;

/**
 * Mode "JRJ". Same chip start as PromptSourceMode, without the state watcher.
 */
public class SpectrogramPresetMode extends BoardController {
    /**
     * Starts at 0, so the amp setup in onChipStart stays off until this is set nonzero.
     */
    public int extraFlag;

    public SpectrogramPresetMode() {
        extraFlag = 0;
    }

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (extraFlag != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }

        if (ToolkitPlatform.isScreenPort()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    public void onStartupReady() {
        HandlerChip.initSofia();
        // Equivalent to testing group == 2 alone.
        if (DataChip.getPlatformType() != 1 && DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "JRJ";
        DataStore.version = 132;
        super.register2();
        // Set after super.register2(), so 50 replaces anything that call assigns.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
