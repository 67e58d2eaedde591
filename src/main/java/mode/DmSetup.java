package mode;

import app.audio.SoundState;
import app.cache.store.BaseTables;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;

public class DmSetup extends BoardController {

    @Override
    public void onChipStart() {
        if (DataChip.getModelId() == 6) {
            DataMain.stateCodes[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        } else {
            DataDev.eventBus.a("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // The mixer levels are adjusted only for model 7, on the non-6 path.
            if (DataChip.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }
    }

    @Override
    public void onStartupReady() {
        HandlerChip.applyInputModeOthers();
        // Group 1 sets statusFlag and returns, so the group 2 state code is skipped.
        if (DataChip.getModelGroup() == 1) {
            SoundState.statusFlag = 1;
            return;
        }
        if (DataChip.getModelGroup() == 2) {
            DataMain.stateCodes[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "DM";
        BaseTables.version = 86;
        super.register2();
    }
}
