/*
 * Configures the BRZH profile. On non-6 platforms, config3188 maps extra video and MCU state
 * slots, starts TPMS on /dev/ttyS0 and subscribes sourceSwitchTask to EventMain.channelTimer,
 * which turns DataMain.sourceIndex into an app id command. in() runs the superclass entry first,
 * then installs five key handlers in DataMain.taskA to taskE. Each handler acts on the AV app only
 * when it is on top.
 */
package module.customer;

import store.DataStore;
import chip.DataChip;
import chip.HandlerChip;
import module.main.CmdMain;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.IEventHandler;
import util.JumpPage;
import app.DataApp;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "BRZH" - generic board controller.
 */
public class C_019_BYZH extends CustomerBase {

    public Runnable sourceSwitchTask = new Runnable() {
        @Override
        public void run() {
            // Maps sourceIndex 1 to app 5, 2 to 6 and 7 to 1. Any other index, including 0, falls
            // through to app 8.
            int index = DataMain.sourceIndex;
            if(index == 1) {
                DataMain.sCmd.appId(5);
            }else if(index == 2){
                DataMain.sCmd.appId(6);
            }else if (index == 7) {
                DataMain.sCmd.appId(1);
            } else {
                DataMain.sCmd.appId(8);
            }
        }
    };

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() != 6) {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            CmdMain.APP_ID_MAP_MCU_STATE[1] = 21;
            CmdMain.APP_ID_MAP_MCU_STATE[6] = 21;
            // Registered only in this branch, so platform 6 never runs sourceSwitchTask.
            EventMain.channelTimer.addNotify(sourceSwitchTask, 0);
            ToolkitDev.setupTpmsDevice("/dev/ttyS0", 19200, 5);
        } else {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            // Platform type 1 uses /dev/ttyS1 with the same 19200 and 5 arguments as the
            // config3188 link.
            ToolkitDev.setupTpmsDevice("/dev/ttyS1", 19200, 5);
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "BRZH";
        DataStore.sCustomerStoreFlag = 25;
        super.in();
        // Assigned after super.in(), so these five handlers are the values left in the fields once
        // entry finishes. Each returns true whether or not it acted.
        DataMain.taskA = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isAppTop(DataApp.avPackage)) {
                    // Each handler passes its own second argument to HandlerMain.update(60, n):
                    // taskA 0, taskB 1, taskC 2, taskD 3, taskE 4.
                    HandlerMain.update(60, 0);
                }
                return true;
            }
        };

        // Unlike taskA, when the AV app is not on top this falls back to HandlerMain.mcuKeyUp();
        // taskC does the same with mcuKeyDown.
        DataMain.taskB = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isAppTop(DataApp.avPackage)) {
                    HandlerMain.update(60, 1);
                } else {
                    HandlerMain.mcuKeyUp();
                }
                return true;
            }
        };

        DataMain.taskC = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isAppTop(DataApp.avPackage)) {
                    HandlerMain.update(60, 2);
                }else {
                    HandlerMain.mcuKeyDown();
                }
                return true;
            }
        };

        DataMain.taskD = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isAppTop(DataApp.avPackage)) {
                    HandlerMain.update(60, 3);
                }
                return true;
            }
        };

        DataMain.taskE = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                if (JumpPage.isAppTop(DataApp.avPackage)) {
                    HandlerMain.update(60, 4);
                }
                return true;
            }
        };
    }
}
