package mode;

import chip.HandlerChip;
import chip.DataChip;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import app.cache.store.BaseTables;

public class Mode32 extends BoardController {
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            if (EqState.activeMode == 3) {
                int[] iArr = EqState.startTable;
                iArr[0] = 9;
                iArr[5] = 7;
                iArr[6] = 8;
            }
        }
    };

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        EqChannels.timerA.removeCallback(this.eqTask);
    }

    @Override
    public void onChipStart() {
        if (DataChip.getModelId() == 6) {
            DataMain.slotValues[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
            return;
        }
        DataDev.eventBus.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        DataMain.slotValues[7] = 22;
    }

    @Override
    public void onStartupReady() {
        HandlerChip.applyInputModeOthers();
        if (DataChip.getModelGroup() == 1) {
            DataMain.slotValues[7] = 22;
        } else if (DataChip.getModelGroup() == 2) {
            DataMain.slotValues[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "GMI";
        BaseTables.version = 32;
        DataMain.limitA = 80;
        DataMain.limitB = 40;
        super.register2();
        EqChannels.timerA.addCallback(this.eqTask, 0);
        if (DataChip.getAppId() == 4) {
            EqState.noiseFloor = 15;
        }
    }
}
