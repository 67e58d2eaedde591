package mode;

import app.audio.SoundState;
import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;

public class DmSetup extends BoardController {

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
            // The mixer levels are adjusted only for model 7, on the non-6 path.
            if (ModelConfig.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        // Group 1 sets statusFlag and returns, so the group 2 state code is skipped.
        if (ModelConfig.getModelGroup() == 1) {
            SoundState.statusFlag = 1;
            return;
        }
        if (ModelConfig.getModelGroup() == 2) {
            DataState.stateCodes[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "DM";
        BaseTables.version = 86;
        super.register2();
    }
}
