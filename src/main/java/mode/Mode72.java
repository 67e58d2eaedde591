package mode;

import chip.DataChip;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;

public class Mode72 extends BoardController {
    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 20;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "DDFG";
        DataStore.version = 72;
        super.register2();
    }
}
