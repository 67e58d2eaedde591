/*
 * Tells the MCU which app channel is selected and keeps it informed through handler tasks on
 * KeepAliveHandler. start posts pollTask, which sends a frame and re-posts itself every 1000 ms,
 * and registers syncTask with the phone state notifier; stop reverses both. switchApp, which
 * syncTask can also call, picks the final app id under lock, checks the power and gate conditions,
 * and sends the mapped code through sendAppState. sendAppState arms retryTask, which may resend
 * the last code after syncDelay. Shared state lives in the static DataState, BtState and EqState
 * fields that these tasks read and write.
 */
package app.settings;

import android.os.SystemProperties;
import android.util.Log;

import app.amp.AmpState;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.core.SystemController;
import app.core.SystemServices;
import app.sound.EqState;
import app.sound.SoundManager;
import app.util.HandlerTask;
import app.util.KeepAliveHandler;
import app.util.ListenerSet;
import app.util.SystemUtil;
import protocol.SerialDeviceSetup;

public class AppSwitchController implements ChangeEvents {

    /**
     * Indexed by app id, 0 to 19, to get the byte sent to the MCU; for example, app id 9 sends
     * 0x28.
     */
    public static final int[] appCodeMap = new int[20];

    static {
        // Fills every slot with 0x1b first, so indices 0, 18 and 19, which initCodeMap does not
        // set, keep that fallback code.
        for (int i = 0; i < 20; i++) {
            appCodeMap[i] = 0x1b;
        }
        initCodeMap();
    }

    /**
     * Overwrites only indices 1 to 17, so calling it again restores those entries without touching
     * the fallback slots.
     */
    public static void initCodeMap() {

        appCodeMap[1] = 0x12;
        appCodeMap[2] = 0x17;
        appCodeMap[3] = 0x19;
        appCodeMap[4] = 0x10;
        appCodeMap[5] = 0x15;
        appCodeMap[6] = 0x11;
        appCodeMap[7] = 0x18;
        appCodeMap[8] = 0x1a;
        appCodeMap[9] = 0x28;
        appCodeMap[10] = 0x29;
        appCodeMap[11] = 0x23;
        appCodeMap[12] = 0x24;
        appCodeMap[13] = 0x25;
        appCodeMap[14] = 0x27;

        appCodeMap[15] = 0x2a;
        appCodeMap[16] = 0x2b;
        appCodeMap[17] = 0x2c;
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // No frame goes out while screenMode is 1, but the task still re-posts itself below,
            // so polling resumes as soon as the mode changes.
            if (DataState.screenMode != 1) {
                SerialDeviceSetup.sendMcuData(1, 0xaa, 0x55);
                if (EqState.isPaused) {
                    // While EqState is paused, a second frame follows the 0xaa/0x55 pair: 0xf5
                    // when timeout is 0, otherwise 0xf6.
                    SerialDeviceSetup.sendMcuData(1, 0, EqState.timeout == 0 ? 0xf5 : 0xf6);
                }
            }

            // The task re-posts itself on every run, so it repeats until stop cancels it.
            KeepAliveHandler.getInstance().postDelayed(this, 1000);
        }
    };

    public Runnable syncTask = new Runnable() {
        // Kept between runs: a phoneState outside 0 to 6 matches no case and resends the previous
        // code, which is 0x07 before any match.
        public int code = 0x07;

        @Override
        public void run() {
            switch (BtState.phoneState) {
                case 0x0:
                    code = 0x00;
                    break;
                case 0x1:
                    code = 0x03;
                    break;
                case 0x2:
                    code = 0x01;
                    break;
                case 0x3:
                    code = 0x06;
                    break;
                case 0x4:
                    code = 0x04;
                    break;
                case 0x5:
                    code = 0x05;
                    break;
                case 0x6:
                    code = 0x02;
                    break;
            }

            SerialDeviceSetup.sendMcuData(1, 0x37, code);

            // An active call forces the call channel (app 2) unless it is already current;
            // switchApp would redirect to 2 during a call anyway.
            if (BtState.callActive == 1) {
                if (DataState.currentAppId != 0x02) {
                    switchApp(0x02);
                }
            }
        }
    };

    /**
     * Delay in milliseconds before each retryTask run.
     */
    public long syncDelay = 1000;

    /**
     * Held for the whole body of switchApp, so switches from different threads run one at a time;
     * the recursive call for app id -1 re-enters it on the same thread.
     */
    public final Object lock = new Object();


    /** 自动重发该状态次数 */
    public int pendingCount = 0;
    /**
     * Code awaiting confirmation, with -1 meaning none has been sent yet; it is written in
     * sendAppState and read by retryTask.
     */
    public volatile int mcuState = -1;

    public final Runnable retryTask = new Runnable() {

        @Override
        public void run() {

            // Runs only while retries remain; once pendingCount reaches 0, any later run does
            // nothing.
            if (AppSwitchController.this.pendingCount > 0) {
                AppSwitchController.this.pendingCount--;
                // The code resends only when the decrement leaves pendingCount at 0, mcuState is
                // set, and it differs from DataState.lastMcuState; only that branch re-posts the
                // task.
                KeepAliveHandler.getInstance().removeCallbacks(retryTask);
                /** 不重传 */
                if (AppSwitchController.this.pendingCount > 0 || AppSwitchController.this.mcuState == -1 || AppSwitchController.this.mcuState == DataState.lastMcuState) {
                    SoundManager.logMainVolume();
                    Log.d("Qin", "syncMcuState =======last :" + String.format("%02X ", DataState.lastMcuState) + " to sMcuState " + String.format("%02X ", mcuState));
                } else {

                    /** 重传 */
                    Log.d("Qin", "to mcu <------2-----= " + String.format("%02X ", (mcuState)));
                    // Resends the stored code with the same framing that sendAppState uses.
                    SerialDeviceSetup.sendMcuData(1, 0x00, mcuState);
                    KeepAliveHandler.getInstance().postDelayed(retryTask, syncDelay);
                }
            }
        }
    };

    @Override
    public void start() {
        // A delay of 0 starts polling right away; each run then schedules the next one itself.
        HandlerTask.post(KeepAliveHandler.getInstance(), pollTask, 0L);
        BtNotifiers.phoneStateNotifier.addCallback(syncTask, 1);
    }

    @Override
    public void stop() {
        // Paired with start: start posts pollTask and adds syncTask, and this call and the next
        // undo those two registrations.
        HandlerTask.postCancelable(KeepAliveHandler.getInstance(), pollTask);
        BtNotifiers.phoneStateNotifier.removeCallback(syncTask);
    }

    @Override
    public void switchApp(int appId) {
        Log.e("Qin", "========>>>> to Appid : " + appId);
        Log.e("Qin", "========>>>> Appid DataBt.sPhoneWork: " + BtState.callActive + " DataBt.weCatState: " + BtState.callStatus + " DataBt.phoneVoice: " + BtState.phoneVoice);

        synchronized (lock) {
            boolean showPip = SystemProperties.getBoolean("syu.bt.show.pip", false);

            /** 是否处于通话中 */
            boolean inCall = BtState.callActive == 1 || BtState.callStatus || BtState.phoneVoice == 1;
            // Computed from the requested id before the call overrides below replace it.
            boolean pendingSwitch = false;

            // Set only when no call of either kind is active, the current app is 0x0a, a different
            // app is requested, and DataState.pendingSwitch is set.
            if (!MainController.getInstance().extraCalling && !inCall && DataState.currentAppId == 0x0a && appId != DataState.currentAppId && DataState.pendingSwitch) {
                pendingSwitch = true;
            }
            // A call takes priority: any request during a call becomes app 2, and otherwise an
            // extra call becomes app 0x0f.
            if (inCall) {
                appId = 0x02;
            } else if (MainController.getInstance().extraCalling) {
                appId = 0x0f;
            }

            // Recorded before the condition check, so activeAppId changes even when the switch is
            // then refused.
            DataState.activeAppId = appId;

            // The switch is refused when mcuOn or accOn is 0, or when m3Flag is 0 while gateOpen
            // is nonzero.
            if (DataState.mcuOn == 0 || DataState.accOn == 0 || (DataState.m3Flag == 0 && DataState.gateOpen != 0)) {
                SystemServices.getLogger().log("切换通道条件不满足，返回！！！DataMain.sMcuOn = " + DataState.mcuOn + " DataMain.sAccOn = " + DataState.accOn);
                return;
            }
            SystemServices.getLogger().log("CmdMain appId = " + appId + "  last : " + DataState.bootState);

            // Leaving app 0x0a without PIP stops the stored third-party player and clears it; with
            // PIP, selecting 0x0a turns the PIP property off.
            if (!showPip && pendingSwitch) {
                SystemController.sendFastForwardKey(10);

                SystemController.forceStopApp(DataState.thirdPlayerPkg);
                DataState.pendingSwitch = false;
                if (DataState.appHandler instanceof AppSwitchController) {
                    ((AppSwitchController) DataState.appHandler).setThirdPlayer(null);
                }

            } else if (showPip && appId == 0xa) {
                SystemProperties.set("syu.bt.show.pip", "false");
            }

            // Id -1 switches back to DataState.bootState; the equality check stops the recursion
            // when bootState is itself -1.
            if (appId == -0x01) {
                if (appId == DataState.bootState) {
                    return;
                }
                switchApp(DataState.bootState);
                return;
            }

            // Valid ids are 0 to 0x13, which matches the 20 entries of appCodeMap, so sendAppState
            // cannot index out of range.
            if (appId < 0 || appId >= 0x14) {
                return;
            }

            MainControl.onAppSelected(appId);
            DataState.pendingRunnable = null;
            // Both branches send the code, wait 200 ms and notify the EQ handler; only the normal
            // branch also notifies ChannelTable.channelB.
            if (EqState.activeMode == 0x2 && AmpState.selectMode == 0x1) {
                sendAppState(appId);
                SystemController.sleepQuietly(200);
                EqState.defaultHandler.onAppSwitch(appId);
            } else {
                /** 正常切换通道 */
                Log.e("Qin", "-------------UI Change AppId to " + appId);

                sendAppState(appId);
                SystemController.sleepQuietly(200);
                EqState.defaultHandler.onAppSwitch(appId);

                // Listeners get the final app id, boxed as an Integer, after any call override;
                // for example, a request for 5 during a call notifies 2.
                ListenerSet jList = ChannelTable.channelB;
                if (jList.getCount() > 0) {
                    jList.notifyListeners(new Integer(appId));
                }
            }

        }
    }

    /**
     * Sends appCodeMap[appId] at once. For example, appId 2 sends 0x17.
     */
    public final void sendAppState(int appId) {
        final int code = appCodeMap[appId];
        SerialDeviceSetup.sendMcuData(1, 0, code);

        // Retries are armed only when suspendFlag is 0. Re-arming removes any queued retry first,
        // so only one is pending and the count restarts at 5.
        if (DataState.suspendFlag == 0) {
            synchronized (retryTask) {
                mcuState = code;
                pendingCount = 5;
                KeepAliveHandler.getInstance().removeCallbacks(retryTask);
                KeepAliveHandler.getInstance().postDelayed(retryTask, syncDelay);
            }
        }

    }

    /**
     * Only a null or empty name, or a platform app, is accepted; any other name returns without
     * changing anything.
     */
    public void setThirdPlayer(String packageName) {
        boolean valid = (packageName == null || packageName.isEmpty() || SystemController.isPlatformApp(packageName));
        if (!valid) {
            return;
        }
        // A null or empty name clears the stored player and writes an empty string to the
        // persistent property, so packageName is never null below.
        if (packageName == null || packageName.isEmpty()) {
            DataState.thirdPlayerPkg = null;
            packageName = "";
        } else if (SystemController.isPlatformApp(packageName)) {
            DataState.thirdPlayerPkg = packageName;
        }

        SystemProperties.set("persist.sys.syu.thirdplayer", packageName);

        // Any name except the one hard-coded package, compared without regard to case, resets
        // sys.carlink.type to "0"; clearing the player also resets it.
        if (!packageName.equalsIgnoreCase("com.valdetra.carlink")) {
            SystemUtil.setSystemProperty("sys.carlink.type", "0");
        }
    }

}
