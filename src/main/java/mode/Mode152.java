package mode;

import chip.DataChip;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import radio.TimeState;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;

public class Mode152 extends BoardController {
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            if (EqState.activeMode == 1) {
                int[] iArr = EqState.startTable;
                iArr[0] = 18;
                EqState.stopTable[0] = 20;
                iArr[3] = 6;
                iArr[5] = 4;
                iArr[6] = 4;
            }
        }
    };

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        EqChannels.timerA.removeNotify(this.eqTask);
    }

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            DataMain.serialReady = true;
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
    }

    @Override
    public void onStartupReady() {
        super.onStartupReady();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "JKD";
        DataStore.version = 152;
        TimeState.radioFlag = false;
        super.register2();
        EqChannels.timerA.addNotify(this.eqTask, 0);
    }
}
