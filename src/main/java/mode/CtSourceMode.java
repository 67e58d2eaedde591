package mode;

import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import app.cache.store.BaseTables;
import chip.DataChip;

/**
 * Mode "CT", version 88. Model 6 uses the serial Sphe8288 path; all other models open the
 * spectrogram device and select I2C.
 */
public class CtSourceMode extends BoardController {
    @Override
    public void onChipStart() {
        if (DataChip.getModelId() == 6) {
            DataMain.pinModes[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        }else{
            DataDev.eventBus.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "CT";
        BaseTables.version = 88;
        super.register2();
    }
}
