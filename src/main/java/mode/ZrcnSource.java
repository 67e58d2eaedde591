package mode;

import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import chip.DataChip;

public class ZrcnSource extends BoardController {
    @Override
    public void onChipStart() {
        // Model 6 is set up on the /dev/ttyS0 serial device; all other models go through the I2C
        // port path instead.
        if(DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.post("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "ZRCN";
        // Set before super.register2() runs.
        DataStore.version = 80;
        super.register2();
    }
}
