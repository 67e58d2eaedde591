package mode;

import app.amp.AmpController;
import app.bluetooth.BtState;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;
import app.settings.DataState;
import app.cache.store.BaseTables;
import util.ToolkitPlatform;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;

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
        if (ModelConfig.getModelId() == 6) {
            DataState.pinModes[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        } else {
            DataDev.eventBus.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (extraFlag != 0) {
                ToolkitDev.setupAmpDevice("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }
            if (ModelConfig.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }

        if (ToolkitPlatform.isPortraitScreen()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        // Equivalent to testing group == 2 alone.
        if (ModelConfig.getModelGroup() != 1 && ModelConfig.getModelGroup() == 2) {
            DataState.pinModes[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "JRJ";
        BaseTables.version = 132;
        super.register2();
        // Set after super.register2(), so 50 replaces anything that call assigns.
        if (ToolkitPlatform.isPortraitScreen()) {
            DataState.levelA = 50;
            DataState.levelB = 50;
        }
    }
}
