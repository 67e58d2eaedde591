package mode;

import app.audio.SoundState;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;

public class DmSetup extends BoardController {

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.a("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // The mixer levels are adjusted only for model 7, on the non-6 path.
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }
    }

    @Override
    public void onStartupReady() {
        HandlerChip.initSofia();
        // Group 1 sets statusFlag and returns, so the group 2 state code is skipped.
        if (DataChip.getPlatformType() == 1) {
            SoundState.statusFlag = 1;
            return;
        }
        if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "DM";
        DataStore.version = 86;
        super.register2();
    }
}
