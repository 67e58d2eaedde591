package mode;

import chip.DataChip;
import app.cache.store.BaseTables;
import module.main.DataMain;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "HCF".
 */
public class PlainCarHost extends BoardController {

    @Override
    public void onChipStart() {
        if (DataChip.getModelId() != 6) {
            DataDev.eventBus.send("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        } else {
            DataMain.modeSettings[3] = 6;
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
