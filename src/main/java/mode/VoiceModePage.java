package mode;

import bsp.BspKeyFactory;
import bsp.DataBspKey;
import app.bluetooth.BtState;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import app.amp.AmpController;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.util.ScheduledCallbackQueue;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

public class VoiceModePage extends BoardController {

    @Override
    public void onChipStart() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.registerDevice("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // The amp on ttyS0 is set up only while serialEnabled is nonzero. That field starts at
            // 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }
        // Portrait blocks mute for every model, including model 6.
        if (ToolkitPlatform.isScreenPort()) {
            BtState.muteBlocked = true;
        }
    }

    public int serialEnabled = 0;

    @Override
    public void onStartupReady() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "XWH";
        DataStore.version = 133;
        super.register2();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
        // cancelAll() runs first, so handlers queued earlier are dropped before the navi and temp
        // handlers are scheduled.
        ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_POWER;
        queue.cancelAll();
        queue.schedule(BspKeyFactory.getNaviHandler(), -500);
        queue.schedule(BspKeyFactory.getTempHandler(), 2000);
    }
}
