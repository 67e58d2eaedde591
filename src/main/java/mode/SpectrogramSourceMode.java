package mode;

import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import app.settings.DataState;
import app.cache.store.BaseTables;
import app.control2.ModelConfig;

/**
 * Mode "ZTFR", version 87. Model 6 uses the serial Sphe8288 path, and every other model opens the
 * spectrogram device and selects the I2C port.
 */
public class SpectrogramSourceMode extends BoardController {
    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            DataState.pinModes[3] = 6;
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
        ModeState.modeName = "ZTFR";
        BaseTables.version = 87;
        super.register2();
    }
}
