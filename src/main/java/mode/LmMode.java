package mode;

import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;

public class LmMode extends BoardController {

    @Override
    public void register2() {
        // Set before super.register2() so the base registration sees this board's values.
        ModeState.modeName = "LM" ;
        DataStore.version = 82 ;
        super.register2();
    }

    @Override
    public void onChipStart() {
        int chipCode = DataChip.getPlatformId();
        // Same chip split as the other boards, but models other than 6 set up no TPMS device.
        if (chipCode == 6) {

            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA() ;
            EqTables.loadLookupC() ;

            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.post("/dev/snd/sound_spectrogram") ;
            ToolkitDev.selectI2cPort();
        }
    }

}
