package mode;

import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import dev.DataDev;
import dev.ToolkitDev;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.cache.store.BaseTables;

public class KeqProfile extends BoardController {

    /**
     * Posted on timerA in register2 and removed in unregisterListeners. It only reads activeMode.
     */
    public Runnable volWatcher = new Runnable() {
        @Override
        public void run() {
            int mode = EqState.activeMode;
        }
    };

    @Override
    public void unregisterListeners() {
        EqChannels.timerA.removeTask(volWatcher);
        super.unregisterListeners();
    }

    @Override
    public int[] getSoundField() {
        // Returns a new array on each call.
        return new int[]{8, 8};
    }

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            DataState.levelArray[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        } else {
            DataDev.eventBus.start("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        }
    }

    @Override
    public void onSoundChipReady() {
        super.onSoundChipReady();
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        // Runs one tick later, so sourceValue is read when the task runs, not at startup. Source 1
        // sets level 1 to 27; any other value sets it to 1.
        ChannelTable.jobQueue.postTask(new Runnable() {
            @Override
            public void run() {
                if (DataState.sourceValue == 1) {
                    DataState.levelArray[1] = 27;
                } else {
                    DataState.levelArray[1] = 1;
                }
            }
        }, 1);
    }

    @Override
    public void register2() {
        ModeState.modeName = "KEQ";
        BaseTables.version = 21;
        DataState.autoStart = true;
        super.register2();
        EqChannels.timerA.postTask(volWatcher, 0);
    }
}
