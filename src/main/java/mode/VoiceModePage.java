package mode;

import app.audio.ButtonHandlers;
import bsp.DataBspKey;
import app.bluetooth.BtState;
import app.cache.store.BaseTables;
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
        if (DataChip.getModelId() == 6) {
            DataMain.channelLevels[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        } else {
            DataDev.eventBus.registerDevice("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // The amp on ttyS0 is set up only while serialEnabled is nonzero. That field starts at
            // 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupAmpDevice("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }
            if (DataChip.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }
        // Portrait blocks mute for every model, including model 6.
        if (ToolkitPlatform.isPortraitScreen()) {
            BtState.muteBlocked = true;
        }
    }

    public int serialEnabled = 0;

    @Override
    public void onStartupReady() {
        HandlerChip.applyInputModeOthers();
        if (DataChip.getModelGroup() == 1) {
        } else if (DataChip.getModelGroup() == 2) {
            DataMain.channelLevels[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "XWH";
        BaseTables.version = 133;
        super.register2();
        if (ToolkitPlatform.isPortraitScreen()) {
            DataMain.limitHigh = 50;
            DataMain.limitLow = 50;
        }
        // cancelAll() runs first, so handlers queued earlier are dropped before the navi and temp
        // handlers are scheduled.
        ScheduledCallbackQueue queue = DataBspKey.primaryQueue;
        queue.cancelAll();
        queue.schedule(ButtonHandlers.getNaviHandler(), -500);
        queue.schedule(ButtonHandlers.getTempHandler(), 2000);
    }
}
