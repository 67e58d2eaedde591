package mode;

import app.control2.ModelConfig;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import app.settings.DataState;
import app.cache.store.BaseTables;

public class Mode71 extends BoardController {
    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            DataState.slotValues[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
            return;
        }
        DataDev.eventBus.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
    }

    @Override
    public void register2() {
        ModeState.modeName = "JC";
        BaseTables.version = 71;
        super.register2();
    }
}
