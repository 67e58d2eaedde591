package mode;

import app.control2.ModelConfig;
import app.sound.EqTables;
import serial.AppState;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.cache.store.BaseTables;
import app.util.VideoSwitchController;

public class Mode72 extends BoardController {
    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            DataState.slotValues[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS0");
            return;
        }
        AppState.eventBus.open("/dev/snd/sound_spectrogram");
        SerialDeviceSetup.selectI2cPort();
        if (VideoSwitchController.isPortraitScreen()) {
            DataState.slotValues[5] = 20;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "DDFG";
        BaseTables.version = 72;
        super.register2();
    }
}
