package mode;

import app.control2.ModelConfig;
import app.cache.store.BaseTables;
import app.settings.DataState;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "HCF".
 */
public class PlainCarHost extends BoardController {

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() != 6) {
            DataDev.eventBus.send("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        } else {
            DataState.modeSettings[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "HCF";
        BaseTables.defaultFlag = 68;
        super.register2();
    }

}
