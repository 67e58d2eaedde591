package mode;

import app.audio.ButtonHandlers;
import app.audio.ListenerRegistry;
import app.bluetooth.BtState;
import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.amp.AmpController;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.util.ScheduledCallbackQueue;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

public class VoiceModePage extends BoardController {

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() == 6) {
            DataState.channelLevels[3] = 6;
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
            if (ModelConfig.getModelId() == 7) {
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
        CameraModeHelper.applyInputModeOthers();
        if (ModelConfig.getModelGroup() == 1) {
        } else if (ModelConfig.getModelGroup() == 2) {
            DataState.channelLevels[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "XWH";
        BaseTables.version = 133;
        super.register2();
        if (ToolkitPlatform.isPortraitScreen()) {
            DataState.limitHigh = 50;
            DataState.limitLow = 50;
        }
        // cancelAll() runs first, so handlers queued earlier are dropped before the navi and temp
        // handlers are scheduled.
        ScheduledCallbackQueue queue = ListenerRegistry.primaryQueue;
        queue.cancelAll();
        queue.schedule(ButtonHandlers.getNaviHandler(), -500);
        queue.schedule(ButtonHandlers.getTempHandler(), 2000);
    }
}
