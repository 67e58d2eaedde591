package app.control2;

import com.valdetra.jni.ControlNative;

import app.cache.store.SharedBus;
import app.core.AppConfig;
import app.core.SharedHelper;
import app.device.DeviceState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.tuner.TempState;
import app.tuner.TvSignals;
import util.ToolkitBacklight;
import util.HandlerHelper;
import util.HandlerRemove;
import util.ToolkitPlatform;

public class VehicleController implements ModeHandler{
    /**
     * Static, so it survives stop and start. start resets sentValue, and that alone forces the
     * first send.
     */
    public static int lastMode = -1;
    /**
     * Option 1 is restored only if this task turned it off, which is marked by pendingFlag 1.
     */
    public Runnable modeSwitchTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.enableFlag) {
                if (DataState.state4 == 0 && DataState.navMode == 1) {
                    MainControl.pendingFlag = 1;
                    MainControl.setOption(0);
                } else if (DataState.state4 == 1 && MainControl.pendingFlag == 1) {
                    MainControl.setOption(1);
                    MainControl.pendingFlag = 0;
                }
            }
        }
    };
    public Runnable screenOffTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.mcuOn == 0) {
                ToolkitPlatform.sendMirrorToVehicle();
            }
        }
    };
    public Runnable sourceCheckTask = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.topAppMode != 0) {
                ToolkitPlatform.requestVehicleData();
            }
        }
    };
    public Runnable inputSourceTask = new Runnable() {
        @Override
        public void run() {
            ToolkitPlatform.sendVideoChannel(TempState.pendingChannel);
        }
    };
    public int pendingMode = 1;
    public int sentValue = -1;
    /**
     * Does nothing until readTask completes the handshake and sets pendingMode to 0. It is
     * synchronized because several queues and readTask all call it.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public synchronized void run() {
            boolean modeChanged = false;

            if (pendingMode != 0) {
                return;
            }

            int newMode;
            // navMode overrides everything and selects mode 1. Mode 0 is used when the index is 0,
            // the MCU is off, or a fixed mode is set.
            if (DataState.navMode != 0) {
                newMode = 1;
            } else if (DataState.modeIndex == 0 || DataState.mcuOn == 0 || DataState.fixedMode != 0) {
                newMode = 0;
            } else {
                newMode = DataState.modeIndex;
            }

            // 检查模式是否变化
            if (lastMode != newMode) {
                lastMode = newMode;
                modeChanged = true;
            }

            // 防越界处理
            if (newMode >= 0 && newMode < 11) {
                int modeValue = DataState.modeTable[newMode];
                // A send is also made when the mode changed but maps to the same value.
                if (sentValue != modeValue || modeChanged) {
                    sentValue = modeValue;

                    int currentApp = DataState.currentAppId;
                    // Mode 1 with app 9 or 10 is delayed 500 ms without cancelling earlier posts.
                    // sendTask reads sentValue when it runs, so a delayed send uses the latest
                    // value.
                    if (newMode == 1 && (currentApp == 9 || currentApp == 10)) {
                        HandlerHelper.post(HandlerRemove.getInstance(), sendTask, 500);
                    } else {
                        HandlerHelper.postCancelable(HandlerRemove.getInstance(), sendTask);
                        HandlerHelper.post(HandlerRemove.getInstance(), sendTask, 0);
                    }
                }

                // 针对特定型号的额外处理
                if (ModelConfig.getModelId() == 6) {
                    if (newMode == 6) {
                        DataState.appHandler.setState(5);
                    } else if (newMode == 5) {
                        int level = DeviceState.level;
                        if (level == 2 || level == 3) {
                            DataState.appHandler.setState(14);
                        }
                    }
                }
            }
        }
    };
    public final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            ToolkitPlatform.scheduleVideoSwitch(sentValue);
        }
    };
    public Runnable readTask = new Runnable() {
        @Override
        public void run() {
            byte[] data = ToolkitPlatform.readVehicleData();
            // Needs at least 3 bytes. Until byte 1 is 0, this task stays posted and modeTask stays
            // gated.
            if (data != null && data.length >= 3) {
                if (data[1] == 0) {
                    CameraModeHelper.removeFromSecondary(this);
                    // A two-byte reply is written before the gate opens and modeTask runs at once.
                    byte[] response = new byte[]{1, 4};
                    ControlNative.getInstance().fyt_vehicle_write(response, 2);
                    pendingMode = 0;
                    modeTask.run();
                }
            }
        }
    };
    @Override
    public void stop() {
        SharedHelper.sharedHelper.removeRunnable(sourceCheckTask);
        TvSignals.signalA.removeRunnable(inputSourceTask);
        ChannelTable.queueF.removeRunnable(modeTask);
        ChannelTable.queueC.removeRunnable(modeTask);
        ChannelTable.queueK.removeRunnable(modeTask);
        ChannelTable.queueJ.removeRunnable(modeTask);
        ChannelTable.queueC.removeRunnable(screenOffTask);
        SharedBus.bus.removeRunnable(screenOffTask);
        CameraModeHelper.removeFromSecondary(readTask);
        ChannelTable.queueH.removeRunnable(modeSwitchTask);
    }

    @Override
    public void start() {
        SharedHelper.sharedHelper.addRunnable(sourceCheckTask,1);
        TvSignals.signalA.addRunnable(inputSourceTask,1);
        // The gate is closed and sentValue cleared before modeTask is registered. Queued runs then
        // wait for the handshake, and the first send is not suppressed.
        this.pendingMode = 1;
        this.sentValue = -1;
        ChannelTable.queueF.addRunnable(modeTask,0);
        ChannelTable.queueC.addRunnable(modeTask,0);
        ChannelTable.queueK.addRunnable(modeTask,0);
        ChannelTable.queueJ.addRunnable(modeTask,0);
        ChannelTable.queueC.addRunnable(screenOffTask,0);
        SharedBus.bus.addRunnable(screenOffTask,0);
        CameraModeHelper.postToSecondary(readTask);
        // A non-zero update flag selects defaultMode 1 and is cleared, so it is handled once.
        if (ControlNative.getInstance().fyt_update_get() != 0) {
            AppConfig.defaultMode = 1;
            ControlNative.getInstance().fyt_update_clear();
        }
        ChannelTable.queueH.addRunnable(modeSwitchTask,0);
        ChannelTable.queueA.addRunnable(new Runnable() {
            @Override
            public void run() {
                if (ModelConfig.getModelId() == 7) {
                    ToolkitBacklight.applyBrightnessLevel();
                }
            }
        },0);
    }
}
