package mode;

import bsp.DataBspKey;
import app.audio.ButtonHandlers;
import chip.HandlerChip;
import chip.DataChip;
import app.cache.store.BaseTables;
import module.main.DataMain;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.util.ScheduledCallbackQueue;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "FFD" - generic board controller with spectrum support.
 */
public class SpectrumHost extends BoardController {

    public Runnable spectrumTask = new Runnable() {

        @Override
        public void run() {
            if (EqState.tableIndex == 1) {
                EqState.lookupA[2] = 10;
                EqState.lookupA[7] = 10;
            }
        }
    };

    @Override
    public void unregisterListeners() {
        EqChannels.timerA.remove(spectrumTask);
        super.unregisterListeners();
    }

    @Override
    public void onChipStart() {
        if (DataChip.getModelId() != 6) {
            DataDev.eventBus.send("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            DataMain.modeSettings[7] = 22;
        } else {
            DataMain.modeSettings[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        }
    }

    @Override
    public void onStartupReady() {
        HandlerChip.applyInputModeOthers();
        if (DataChip.getModelGroup() == 1) {
            DataMain.modeSettings[7] = 22;
        } else if (DataChip.getModelGroup() == 2) {
            DataMain.modeSettings[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "FFD";
        BaseTables.defaultFlag = 23;
        EqState.defaultLevel = 10;
        super.register2();
        EqChannels.timerA.schedule(spectrumTask, 0);
        ScheduledCallbackQueue emptyReceiver = DataBspKey.primaryQueue;
        emptyReceiver.cancelAll();
        emptyReceiver.schedule(ButtonHandlers.getNaviHandler(), -500);
        emptyReceiver.schedule(ButtonHandlers.getSourceSwitchHandler(), 2000);
    }
}
