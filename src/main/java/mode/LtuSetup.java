package mode;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import app.bluetooth.BtState;
import app.amp.AmpController;
import dev.DataDev;
import dev.ToolkitDev;

public class LtuSetup extends BoardController {
    public int serialEnabled = 0; // 0 = off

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
            // Amp setup at 115200 on ttyS0 runs only when serialEnabled is non-zero, and it starts
            // at 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0",
                        115200, 1);
                AmpController.switchAmp(1);
            }
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }
        // Runs after either model branch, so portrait screens always block mute.
        if (ToolkitPlatform.isScreenPort()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    public void onStartupReady() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            // Group 1 sets mode codes 5 and 6 to 4.
            DataMain.VIDEO_ID_MAP_PORT[5] = 4;
            DataMain.VIDEO_ID_MAP_PORT[6] = 4;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "LTU";
        DataStore.version = 130;
        super.register2();
        // Set after super.register2, so these portrait levels are what remain.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
