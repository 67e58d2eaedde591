package mode;

import app.canbus.CanBusState;
import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.MixerControl;
import app.sound.SoundManager;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "ZAT" - spectrum variant with vehicle-specific audio routing.
 */
public class SpectrumHostAlt extends BoardController {

    public Runnable spectrumTaskAlt = new Runnable() {
        @Override
        public void run() {

            if (EqState.tableIndex == 1) {
                EqState.lookupA[0] = 8;
                EqState.lookupA[2] = 10;
                if (CanBusState.lastSourceHash == 379) {
                    SoundManager.setChannelLevel(5, 0x10);
                }
            }
        }
    };
    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        EqChannels.timerA.remove(spectrumTaskAlt);
    }

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() != 6) {
            DataDev.eventBus.send("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (ToolkitPlatform.isPortraitScreen()) {
                DataState.modeSettings[7] = 2;
                MixerControl.levels[6] = 2;
            } else {
                DataState.modeSettings[7] = 22;
            }
        } else {
            DataState.modeSettings[3] = 6;
            app.sound.EqTables.resetBankA();
            app.sound.EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        }
    }



    @Override
    public void onSoundChipReady() {
        DataState.soundMode = 0;
        super.onSoundChipReady();
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        if (ModelConfig.getModelGroup() == 1) {
            DataState.modeSettings[7] = 22;
        } else if (ModelConfig.getModelGroup() == 2) {
            DataState.modeSettings[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "ZAT";
        BaseTables.defaultFlag = 24;
        DataState.soundMode = 1;
        DataState.altMode = 1;
        super.register2();
        EqChannels.timerA.schedule(spectrumTaskAlt, 0);
    }

}
