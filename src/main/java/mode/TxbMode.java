package mode;

import app.amp.AmpController;
import app.bluetooth.BtState;
import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

public class TxbMode extends BoardController {

    @Override
    public void register2() {
        ModeState.modeName = "TXB" ;
        BaseTables.version = 120 ;
        super.register2();

        // Applied after super.register2(), so these caps replace whatever the base set.
        if (ToolkitPlatform.isPortraitScreen()) {
            DataState.limitA = 50 ;
            DataState.limitB = 50 ;
        }

    }

    /**
     * Nonzero enables the amp device on models other than 6 in onChipStart().
     */
    public int mode = 0;
    @Override
    public void onChipStart() {
        int chipCode = ModelConfig.getModelId();
        if (chipCode == 6) {

            DataState.modeValues[3] = 6;
            EqTables.resetBankA() ;
            EqTables.loadLookupC() ;

            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        } else {
            DataDev.eventBus.post("/dev/snd/sound_spectrogram") ;
            ToolkitDev.selectI2cPort();

            // The amp runs on ttyS0 at 115200 and is only switched once its device is set up.
            if (mode != 0) {
                ToolkitDev.setupAmpDevice("/dev/ttyS0", 115200, 1);
                AmpController.switchAmp(1);
            }

            if (ModelConfig.getModelId() == 7) {
                MixerControl.adjustLevels();
            }
        }

        // Runs for every chip code, outside the model split.
        if (ToolkitPlatform.isPortraitScreen()) {
            BtState.muteBlocked = true ;
        }
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers() ;

        // Group 1 adjusts slot 5. Group 2 sets slot 14 in all three EQ tables.
        int modeType = ModelConfig.getModelGroup();
        if (modeType == 1) {
            DataState.modeValues[5] = 20 ;
            DataState.modeSteps[5] = 3 ;
        } else if (modeType == 2) {
            DataState.modeValues[3] = 6;
            EqTables.primaryTable[14] = 2 ;
            EqTables.secondaryTable[14] = 9 ;
            EqTables.flagTable[14] = 3 ;
        }
    }
}
