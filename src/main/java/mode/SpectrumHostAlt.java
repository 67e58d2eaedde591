package mode;

import app.canbus.CanBusState;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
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
        EqChannels.timerA.removeNotify(spectrumTaskAlt);
    }

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() != 6) {
            DataDev.SPECTRUM.send("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.VIDEO_ID_MAP_PORT[7] = 2;
                MixerControl.levels[6] = 2;
            } else {
                DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            }
        } else {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            app.sound.EqTables.resetBankA();
            app.sound.EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }
    }



    @Override
    public void onSoundChipReady() {
        DataMain.soundMode = 0;
        super.onSoundChipReady();
    }

    @Override
    public void onStartupReady() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "ZAT";
        DataStore.defaultFlag = 24;
        DataMain.soundMode = 1;
        DataMain.altMode = 1;
        super.register2();
        EqChannels.timerA.addNotify(spectrumTaskAlt, 0);
    }

}
