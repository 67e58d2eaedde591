/*
 * Keeps the selected video mode in step with shared vehicle state once a native vehicle-data
 * handshake completes. start() registers the tasks on event notifiers, resets the gate fields and
 * posts readTask to the secondary handler. modeTask does nothing until readTask opens the
 * pendingMode gate. After that, it maps the chosen mode through VIDEO_ID_MAP_PORT and posts
 * sendTask, which sends whatever sentValue holds when it runs. pendingMode, sentValue and the
 * static lastMode are the shared state. stop() unregisters the tasks.
 */
package app.control2;

import chip.DataChip;
import chip.HandlerChip;

import com.valdetra.jni.ControlNative;

import app.cache.store.SharedBus;
import app.DataApp;
import core.ModeEvents;
import app.device.DeviceState;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.tv.DataTv;
import module.tv.EventTv;
import util.ToolkitBacklight;
import util.HandlerHelper;
import util.HandlerRemove;
import util.ToolkitPlatform;

public class VehicleController implements ModeHandler{
    /**
     * Last mode computed by modeTask; static, so it is shared by every instance and start() does
     * not reset it.
     */
    public static int lastMode = -1;
    /**
     * Runs on sleep/wakeup events: a backcar state active when sleep is entered is cleared and
     * flagged, then restored once on the next wakeup.
     */
    public Runnable modeSwitchTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.enableFlag) {
                if (DataMain.sSleepWakeup == 0 && DataMain.sHostBackcar == 1) {
                    HandlerMain.pendingFlag = 1;
                    HandlerMain.backcar(0);
                } else if (DataMain.sSleepWakeup == 1 && HandlerMain.pendingFlag == 1) {
                    HandlerMain.backcar(1);
                    HandlerMain.pendingFlag = 0;
                }
            }
        }
    };
    /**
     * Sends the mirror request only while sMcuOn is 0.
     */
    public Runnable screenOffTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sMcuOn == 0) {
                ToolkitPlatform.sendMirrorToVehicle();
            }
        }
    };
    /**
     * Requests vehicle data on a mode change, but only once sBootAnimOver is nonzero.
     */
    public Runnable sourceCheckTask = new Runnable() {
        @Override
        public void run() {
            if (DataApp.sBootAnimOver != 0) {
                ToolkitPlatform.requestVehicleData();
            }
        }
    };
    public Runnable inputSourceTask = new Runnable() {
        @Override
        public void run() {
            ToolkitPlatform.sendVideoChannel(DataTv.sFormat);
        }
    };
    /**
     * Gate for modeTask: any nonzero value makes it return at once; start() sets 1 and readTask
     * sets 0.
     */
    public int pendingMode = 1;
    /**
     * Port value last scheduled; start() sets -1, so any mapped value other than -1 counts as new.
     */
    public int sentValue = -1;
    public Runnable modeTask = new Runnable() {
        @Override
        public synchronized void run() {
            boolean modeChanged = false;

            if (pendingMode != 0) {
                return;
            }

            int newMode;
            // Backcar overrides everything with mode 1; no video, MCU off or standby gives 0;
            // otherwise the video id is used. Example: backcar 0, sVideoId 3, sMcuOn 1, sStandby 0
            // gives 3.
            if (DataMain.sHostBackcar != 0) {
                newMode = 1;
            } else if (DataMain.sVideoId == 0 || DataMain.sMcuOn == 0 || DataMain.sStandby != 0) {
                newMode = 0;
            } else {
                newMode = DataMain.sVideoId;
            }

            // 检查模式是否变化
            if (lastMode != newMode) {
                lastMode = newMode;
                modeChanged = true;
            }

            // 防越界处理
            if (newMode >= 0 && newMode < 11) {
                // Modes outside 0..10 skip both sending and the platform-specific step, though
                // lastMode is still updated.
                int modeValue = DataMain.VIDEO_ID_MAP_PORT[newMode];
                // A mode change resends even when two modes map to the same port value.
                if (sentValue != modeValue || modeChanged) {
                    sentValue = modeValue;

                    int currentApp = DataMain.sAppId;
                    // For mode 1 while app 9 or 10 is current, the send is delayed 500 ms without
                    // cancelling earlier posts; otherwise any queued send is cancelled and a new
                    // one is posted at once.
                    if (newMode == 1 && (currentApp == 9 || currentApp == 10)) {
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), sendTask, 500);
                    } else {
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), sendTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), sendTask, 0);
                    }
                }

                // 针对特定型号的额外处理
                if (DataChip.getPlatformId() == 6) {
                    if (newMode == 6) {
                        DataMain.sCmd.appId(5);
                    } else if (newMode == 5) {
                        int level = DeviceState.level;
                        if (level == 2 || level == 3) {
                            DataMain.sCmd.appId(14);
                        }
                    }
                }
            }
        }
    };
    /**
     * Reads sentValue when it runs, so a delayed post sends the latest value.
     */
    public final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            ToolkitPlatform.scheduleVideoSwitch(sentValue);
        }
    };
    /**
     * Acts only on a reply of at least 3 bytes whose second byte is 0; anything else is ignored.
     */
    public Runnable readTask = new Runnable() {
        @Override
        public void run() {
            byte[] data = ToolkitPlatform.readVehicleData();
            if (data != null && data.length >= 3) {
                if (data[1] == 0) {
                    HandlerChip.removeFromSecondary(this);
                    byte[] response = new byte[]{1, 4};
                    ControlNative.getInstance().fyt_vehicle_write(response, 2);
                    // Must come before modeTask.run(), or the gate check returns immediately.
                    pendingMode = 0;
                    modeTask.run();
                }
            }
        }
    };
    @Override
    public void stop() {
        ModeEvents.changed.removeNotify(sourceCheckTask);
        EventTv.NE_FORMAT.removeNotify(inputSourceTask);
        EventMain.NE_BACKCAR.removeNotify(modeTask);
        EventMain.NE_MCU_ON.removeNotify(modeTask);
        EventMain.NE_MCU_STANDBY.removeNotify(modeTask);
        EventMain.NE_VIDEO_PORT_REQUEST.removeNotify(modeTask);
        EventMain.NE_MCU_ON.removeNotify(screenOffTask);
        SharedBus.bus.removeNotify(screenOffTask);
        HandlerChip.removeFromSecondary(readTask);
        EventMain.NE_SLEEP_WAKEUP.removeNotify(modeSwitchTask);
    }

    @Override
    public void start() {
        ModeEvents.changed.addNotify(sourceCheckTask,1);
        EventTv.NE_FORMAT.addNotify(inputSourceTask,1);
        // Closing the gate before modeTask is registered means events arriving before the
        // handshake are ignored.
        this.pendingMode = 1;
        this.sentValue = -1;
        EventMain.NE_BACKCAR.addNotify(modeTask,0);
        EventMain.NE_MCU_ON.addNotify(modeTask,0);
        EventMain.NE_MCU_STANDBY.addNotify(modeTask,0);
        EventMain.NE_VIDEO_PORT_REQUEST.addNotify(modeTask,0);
        EventMain.NE_MCU_ON.addNotify(screenOffTask,0);
        SharedBus.bus.addNotify(screenOffTask,0);
        HandlerChip.postToSecondary(readTask);
        // A nonzero update flag sets defaultMode once and is then cleared, so it is handled a
        // single time.
        if (ControlNative.getInstance().fyt_update_get() != 0) {
            DataApp.defaultMode = 1;
            ControlNative.getInstance().fyt_update_clear();
        }
        EventMain.NE_SLEEP_WAKEUP.addNotify(modeSwitchTask,0);
        EventMain.NE_APP_ID.addNotify(new Runnable() {
            @Override
            public void run() {
                if (DataChip.getPlatformId() == 7) {
                    ToolkitBacklight.applyBrightnessLevel();
                }
            }
        },0);
    }
}
