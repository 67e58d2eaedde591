package mode;

import store.DataStore;
import module.main.DataMain;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import chip.DataChip;

public class YicSetup extends BoardController {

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
        }
    }

    @Override
    public void register2() {
        // Name and version are set before super.register2 runs.
        ModeState.modeName = "YIC";
        DataStore.version = 84;
        super.register2();
    }
}
