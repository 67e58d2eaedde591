package mode;

import app.cache.store.BaseTables;
import module.main.DataMain;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import chip.DataChip;

public class YicSetup extends BoardController {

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
        }
    }

    @Override
    public void register2() {
        // Name and version are set before super.register2 runs.
        ModeState.modeName = "YIC";
        BaseTables.version = 84;
        super.register2();
    }
}
