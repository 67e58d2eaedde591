package mode;

import chip.HandlerChip;
import chip.DataChip;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import app.cache.store.BaseTables;

public class Mode34 extends BoardController {
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            if (EqState.activeMode == 1) {
                int[] iArr = EqState.startTable;
                iArr[0] = 10;
                iArr[5] = 4;
                iArr[3] = 4;
            }
        }
    };

    @Override
    public void unregisterListeners() {
        EqChannels.timerA.removeCallback(this.eqTask);
        super.unregisterListeners();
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
        if (ModeState.boardVariant == 2) {
            ToolkitDev.setupSphe8202Device("/dev/ttyS0");
            DataMain.slotValues[3] = 6;
            MixerControl.levels[4] = 3;
        }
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
        ModeState.modeName = "KBT";
        BaseTables.version = 34;
        super.register2();
        EqChannels.timerA.addCallback(this.eqTask, 0);
    }
}
