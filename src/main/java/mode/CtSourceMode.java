package mode;

import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import chip.DataChip;

/**
 * Mode "CT", version 88. Model 6 uses the serial Sphe8288 path; all other models open the
 * spectrogram device and select I2C.
 */
public class CtSourceMode extends BoardController {
    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }else{
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "CT";
        DataStore.version = 88;
        super.register2();
    }
}
