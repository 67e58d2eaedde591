package mode;

import app.amp.AmpController;
import app.bluetooth.BtState;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import store.DataStore;
import util.ToolkitPlatform;

/**
 * BFD board mode, matching HTT except for its name, version and extraFlag.
 */
public class BfdMode extends BoardController {
    public int serialEnabled = 0;

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();

            // The amp on /dev/ttyS0 at 115200 is opened only when serialEnabled is nonzero; the
            // field starts at 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);

                AmpController.switchAmp(1);
            }

            // Mixer levels are adjusted only for model 7.
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }

        // Outside both branches, so portrait screens block BT mute on every model, model 6
        // included.
        if (ToolkitPlatform.isScreenPort()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "BFD";
        DataStore.version = 137;
        DataMain.extraFlag = true;
        super.register2();

        // Runs after super.register2, so the portrait value 50 overrides the base values.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
