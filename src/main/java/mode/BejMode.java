package mode;

import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqTables;
import app.core.SystemController;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.IEventHandler;
import dev.DataDev;
import dev.ToolkitDev;

public class BejMode extends BoardController {

    @Override
    public void onSoundChipChanged() {
        super.onSoundChipChanged();
        // The callback is replaced on every chip change. Only event 0xFFFFFFFD (-3 as an int) is
        // handled, and it always reports true.
        DataState.callback = new IEventHandler() {
            @Override
            public boolean onResult(int event, int[] arrayData, float[] floatData, String[] stringData, Object dataObject) {
                if (event == 0xFFFFFFFD) {
                    int[] arr = DataState.tableSelect == 0 ? DataState.tableA : DataState.tableB;
                    int k = arr.length;
                    // 使用BrightnessController.indexOfFirstGreater
                    int j = ToolkitBacklight.indexOfFirstGreater(arr, DataState.searchValue) - 1;
                    // Route mode 1 with the MCU on takes priority over the table lookup.
                    if (DataState.routeMode == 1 && DataState.mcuOn != 0) {
                        MainControl.setNaviMode(0);
                    } else if (j > -1 && j < k) {
                        // The table value is clamped to 0..maxValue before use.
                        MainControl.setNaviValue(ToolkitMath.clamp(arr[j], 0, DataState.maxValue));
                        ToolkitBacklight.applyBrightnessLevel();
                    } else if (j == -1) {
                        MainControl.setNaviMode(1);
                        SystemController.sleepQuietly(200);
                        MainControl.setNaviValue(DataState.maxValue);
                    }

                }
                return true;
            }
        };
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
    }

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
            // Models other than 6 get the same slot 7 value as group 1 in onStartupReady().
            DataState.modeValues[7] = 22 ;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "BEJ" ;
        BaseTables.version = 38 ;
        super.register2();

    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers() ;

        int modeType = ModelConfig.getModelGroup();
        if (modeType == 1) {
            DataState.modeValues[7] = 22 ;
        } else if (modeType == 2) {
            DataState.modeValues[3] = 6;
        }
    }
}
