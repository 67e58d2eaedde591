package mode;

import app.sound.EqTables;
import serial.AppState;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.cache.store.BaseTables;
import app.control2.ModelConfig;

public class ZrcnSource extends BoardController {
    @Override
    public void onChipStart() {
        // Model 6 is set up on the /dev/ttyS0 serial device; all other models go through the I2C
        // port path instead.
        if(ModelConfig.getModelId() == 6) {
            DataState.params[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS0");
        } else {
            AppState.eventBus.post("/dev/snd/sound_spectrogram");
            SerialDeviceSetup.selectI2cPort();
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "ZRCN";
        // Set before super.register2() runs.
        BaseTables.version = 80;
        super.register2();
    }
}
