package mode;

import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.core.SystemController;
import dev.DataDev;
import dev.ToolkitDev;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqTables;
import app.cache.store.BaseTables;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.IEventHandler;

public class SpProfile extends BoardController {

    /**
     * Per-mode thresholds. DataState.mode 0 uses tableA; any other mode uses tableB.
     */
    public static int[] tableA = new int[]{40, 90};
    public static int[] tableB = new int[]{30, 80};

    public static int[] getTableA() {
        return tableA;
    }

    public static int[] getTableB() {
        return tableB;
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
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        if (ModelConfig.getModelGroup() == 1) {
            int[] levels = DataState.levelArray;
            levels[5] = 22;
            levels[7] = 22;
        } else if (ModelConfig.getModelGroup() == 2) {
            DataState.levelArray[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "SP";
        BaseTables.version = 66;
        super.register2();
    }

    @Override
    public void onChipChanged() {
        super.onChipChanged();
        DataState.taskCallback = new IEventHandler() {
            @Override
            public boolean onResult(int what, int[] args, float[] floatArgs, String[] stringArgs, Object obj) {
                // Only event -3 is handled. Every event, handled or not, returns true.
                if (what != -3) {
                    return true;
                }

                int[] threshold;
                if (DataState.mode == 0) {
                    threshold = getTableA();
                } else {
                    threshold = getTableB();
                }

                // index is at most 0, so only threshold[0] is used here. Example: mode 0 with
                // DataState.threshold 45 is above 40, so index is 0.
                int length = threshold.length;
                // 0 when above the first threshold, otherwise -1
                int index = (DataState.threshold > threshold[0] ? 1 : 0) - 1;

                // When state is 1 and mcuOn is non-zero, audio mode 0 wins before any threshold
                // check.
                if (DataState.state == 1 && DataState.mcuOn != 0) {
                    MainControl.setAudioMode(0);
                    return true;
                }

                if (index > -1 && index < length) {
                    // The first threshold is clamped between 0 and baseVolume, then brightness is
                    // reapplied.
                    int volume = ToolkitMath.clamp(threshold[index], 0, DataState.baseVolume);
                    MainControl.setVolumeLevel(volume);
                    ToolkitBacklight.applyBrightnessLevel();
                } else if (index == -1) {
                    // At or below the threshold: switch to audio mode 1, wait 200 ms, then restore
                    // baseVolume.
                    MainControl.setAudioMode(1);
                    SystemController.sleepQuietly(200L);
                    MainControl.setVolumeLevel(DataState.baseVolume);
                }
                return true;
            }
        };
    }
}
