package mode;

import app.cache.store.BaseTables;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;

public class LyuSetup extends BoardController {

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
    public void register2() {
        ModeState.modeName = "LYU";
        BaseTables.version = 85;
        super.register2();
        // These pin flags are set after super.register2, so these values stand once it returns.
        DataState.pinFlags[3] = -1;
        DataState.pinFlags[4] = -1;
        DataState.pinFlags[8] = -1;
        DataState.pinFlags[5] = -1;
        DataState.pinFlags[6] = -1;
        DataState.pinFlags[12] = -1;
        DataState.pinFlags[13] = -1;
    }
}
