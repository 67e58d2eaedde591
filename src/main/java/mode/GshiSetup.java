package mode;

import app.amp.AmpController;
import app.bluetooth.BtState;
import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

public class GshiSetup extends BoardController {
    public int serialEnabled = 0; // 0 = off

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            DataState.stateCodes[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        } else {
            DataDev.eventBus.a("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Amp setup at 115200 on ttyS0 runs only when serialEnabled is non-zero, and it starts
            // at 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupAmpDevice("/dev/ttyS0",
                        115200, 1);
                AmpController.switchAmp(1);
            }
            if (ModelConfig.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }
        // Runs after either model branch, so portrait screens block mute on every model.
        if (ToolkitPlatform.isPortraitScreen()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        // Group 1 returns early and skips the group 2 state code.
        if (ModelConfig.getModelGroup() == 1) {
            return;
        }
        if (ModelConfig.getModelGroup() == 2) {
            DataState.stateCodes[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "GSHI";
        BaseTables.version = 128;
        super.register2();
        // Set after super.register2, so these portrait levels are what remain when it returns.
        if (ToolkitPlatform.isPortraitScreen()) {
            DataState.levelA = 50;
            DataState.levelB = 50;
        }
    }
}
