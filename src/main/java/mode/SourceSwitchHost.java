package mode;

import app.cache.store.BaseTables;
import app.control2.ModelConfig;
import app.control2.CameraModeHelper;
import app.settings.AppSwitchController;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import util.IEventHandler;
import util.JumpPage;
import app.core.AppConfig;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "BRZH" - generic board controller.
 */
public class SourceSwitchHost extends BoardController {

    public Runnable sourceSwitchTask = new Runnable() {
        @Override
        public void run() {
            int index = DataState.sourceIndex;
            if(index == 1) {
                DataState.appHandler.switchApp(5);
            }else if(index == 2){
                DataState.appHandler.switchApp(6);
            }else if (index == 7) {
                DataState.appHandler.switchApp(1);
            } else {
                DataState.appHandler.switchApp(8);
            }
        }
    };

    @Override
    public void onChipStart() {
        if (ModelConfig.getModelId() != 6) {
            DataDev.eventBus.send("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            DataState.modeSettings[7] = 22;
            AppSwitchController.appCodeMap[1] = 21;
            AppSwitchController.appCodeMap[6] = 21;
            ChannelTable.channelTimer.schedule(sourceSwitchTask, 0);
            ToolkitDev.setupTpmsDevice("/dev/ttyS0", 19200, 5);
        } else {
            DataState.modeSettings[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupSphe8288Device("/dev/ttyS0");
        }
    }

    @Override
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
        if (ModelConfig.getModelGroup() == 1) {
            ToolkitDev.setupTpmsDevice("/dev/ttyS1", 19200, 5);
        } else if (ModelConfig.getModelGroup() == 2) {
            DataState.modeSettings[3] = 6;
        }
    }

    @Override
    public void register2() {
        ModeState.modeName = "BRZH";
        BaseTables.defaultFlag = 25;
        super.register2();
        DataState.taskA = new IEventHandler() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isTopPackage(AppConfig.avPackage)) {
                    MainControl.setParam(60, 0);
                }
                return true;
            }
        };

        DataState.taskB = new IEventHandler() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isTopPackage(AppConfig.avPackage)) {
                    MainControl.setParam(60, 1);
                } else {
                    MainControl.resetMode();
                }
                return true;
            }
        };

        DataState.taskC = new IEventHandler() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isTopPackage(AppConfig.avPackage)) {
                    MainControl.setParam(60, 2);
                }else {
                    MainControl.restoreMode();
                }
                return true;
            }
        };

        DataState.taskD = new IEventHandler() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isTopPackage(AppConfig.avPackage)) {
                    MainControl.setParam(60, 3);
                }
                return true;
            }
        };

        DataState.taskE = new IEventHandler() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isTopPackage(AppConfig.avPackage)) {
                    MainControl.setParam(60, 4);
                }
                return true;
            }
        };
    }
}
