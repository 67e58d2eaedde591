package mode;

import app.amp.AmpController;
import app.bluetooth.BtState;
import app.control2.ModelConfig;
import app.sound.EqTables;
import app.sound.MixerControl;
import serial.AppState;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.cache.store.BaseTables;
import app.util.VideoSwitchController;

public class Mode115 extends BoardController {
    public int serialEnabled = 0;

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            DataState.slotValues[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS0");
        } else {
            AppState.eventBus.open("/dev/snd/sound_spectrogram");
            SerialDeviceSetup.selectI2cPort();
            if (serialEnabled != 0) {
                SerialDeviceSetup.setupAmpDevice("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }
            if (ModelConfig.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }
        if (VideoSwitchController.isPortraitScreen()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "ACX";
        BaseTables.version = 115;
        super.register2();
        if (VideoSwitchController.isPortraitScreen()) {
            DataState.levelA = 50;
            DataState.levelB = 50;
        }
    }
}
