package mode;

import app.cache.store.BaseTables;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import app.amp.AmpController;
import dev.DataDev;
import dev.ToolkitDev;

public class SerialLinkPage extends BoardController {
    /**
     * Starts at 0, and while it stays 0 the amp serial link is not opened.
     */
    public int serialEnabled = 0;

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
            if (serialEnabled != 0) {
                // The amp is switched on only after its serial device at 115200 baud has been set
                // up.
                ToolkitDev.setupAmpDevice("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }
            if (ModelConfig.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "XPH";
        BaseTables.version = 89;
        DataState.altInput = true;
        super.register2();
        if (ToolkitPlatform.isPortraitScreen()) {
            // Set after super.register2(), so in portrait these replace any limits it left.
            DataState.limitHigh = 50;
            DataState.limitLow = 50;
        }
    }
}
