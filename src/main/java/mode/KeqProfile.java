package mode;

import chip.HandlerChip;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import store.DataStore;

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
        EqChannels.timerA.removeNotify(volWatcher);
        super.unregisterListeners();
    }

    @Override
    public int[] getSoundField() {
        // Returns a new array on each call.
        return new int[]{8, 8};
    }

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.start("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        }
    }

    @Override
    public void onSoundChipReady() {
        super.onSoundChipReady();
    }

    @Override
    public void onStartupReady() {
        HandlerChip.initSofia();
        // Runs one tick later, so phaseOn is read when the task runs, not at startup. Source 1
        // sets level 1 to 27; any other value sets it to 1.
        EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {
            @Override
            public void run() {
                if (DataMain.phaseOn == 1) {
                    DataMain.VIDEO_ID_MAP_PORT[1] = 27;
                } else {
                    DataMain.VIDEO_ID_MAP_PORT[1] = 1;
                }
            }
        }, 1);
    }

    @Override
    public void register2() {
        ModeState.modeName = "KEQ";
        DataStore.version = 21;
        DataMain.autoStart = true;
        super.register2();
        EqChannels.timerA.addNotify(volWatcher, 0);
    }
}
