package mode;

import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.util.VideoSwitchController;
import app.bluetooth.BtState;
import app.amp.AmpController;
import protocol.AppState;
import protocol.SerialDeviceSetup;

/**
 * Board profile registered as "ACK".
 */
public class AckSoundProfile extends BoardController {
    /**
     * Stays 0 unless set elsewhere. While it is 0, onChipStart never opens the amplifier.
     */
    public int spectrogramEnabled = 0;

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            (DataState.sourceSlots)[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS0");
        } else {
            AppState.eventBus.post("/dev/snd/sound_spectrogram");
            SerialDeviceSetup.selectI2cPort();

            if (this.spectrogramEnabled != 0) {
                SerialDeviceSetup.setupAmpDevice("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }

            if (ModelConfig.getModelId() == 7)
                MixerControl.adjustLevels();
        }

        // Portrait screens block mute on every model, including model 6.
        if (VideoSwitchController.isPortraitScreen())
            BtState.muteBlocked = true;
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        (DataState.sourceSlots)[2] = 1;
    }

    @Override
    public void register2() {
        ModeState.modeName = "ACK";
        BaseTables.version = 105;
        DataState.flagF2 = true;

        super.register2();
        // Portrait screens get both levels at 50. This is set after super so it wins over super's
        // values.
        if (VideoSwitchController.isPortraitScreen()) {
            DataState.levelA = 50;
            DataState.levelB = 50;
        }
    }
}
