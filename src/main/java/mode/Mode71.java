package mode;

import chip.DataChip;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import app.cache.store.BaseTables;

public class Mode71 extends BoardController {
    @Override
    public void onChipStart() {
        if (DataChip.getModelId() == 6) {
            DataMain.slotValues[3] = 6;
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
