/*
 * Acts as the "main" settings module. cmd takes numbered client commands and applies them to this
 * object's fields, to Settings storage and to the MCU through SerialDeviceSetup.sym, then
 * broadcasts the result with MainControl.update. handleMsg registers a callback per code and can
 * replay the current value from these fields or from DataMain. Most setters normalize the input,
 * compare it with the stored field and only on a change store, persist and publish. onInit reloads
 * the persisted values through those same setters, and a tick-driven countdown runs the screen
 * saver.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewManager;

import app.control.A2dpManager;

import app.App;
import app.Receiver;

import app.audio.AudioFocusManager;
import app.audio.KeyMap;

import base.BaseModule;
import base.Configure;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;

import canbus.CanbusConfig;
import app.canbus.CanbusFactory;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import common.CallbackManager;
import common.CommandHelper;
import app.util.HandlerTask;
import common.InitArgs;
import common.Listeners;
import app.util.MainHandler;
import common.PackageUtil;
import app.util.RemovableHandler;
import common.SensorValues;
import common.StringListeners;
import app.util.SystemUtil;
import common.Ticker;

import core.AppConstants;
import app.core.SystemController;
import app.core.SystemServices;

import device.BaseDevice;
import device.StatusListener;

import extra.ExtraController;

import filter.ValueFilter;

import imagedevice.DeviceManager;

import ipc.ModuleCallback;
import ipc.ModuleImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.lorbetec.DeviceHolder;

import mode.BoardController;
import mode.ModeState;

import module.sound.AudioDevice;

import app.overlay.Logger;

import app.control2.AirplaneModeController;
import app.control2.CameraModeHelper;
import platform.ModuleRegistry;
import platform.PlatformModule;
import app.control2.SystemTuner;

import protocol.SerialDeviceSetup;

import reflect.ReflectMethod;

import sound.SoundDevice;
import app.sound.SoundManager;
import sound.SoundState;

import store.Settings;

import util.SunshineTimeObserver;
import util.log.LogType;

public class MainController extends BaseModule
{
    /**
     * Singleton slot filled by getInstance. The constructor does not assign it, so creating an
     * instance directly leaves it untouched.
     */
    public static MainController instance;
    public static final StringListeners sListeners = new StringListeners();
    /**
     * Paired with mPrimaryValue. handleMsg code 123 reports the two together, and only when both
     * are zero or greater.
     */
    public int mSecondaryValue;
    /**
     * Lamp on and off times. updateLampletTime builds each one from two byte parts, and handleMsg
     * code 136 reports them as an index followed by getByteAt(time, 1) and getByteAt(time, 0).
     */
    public int mLampOnTime;
    public int mLampOffTime;
    public SparseIntArray mValues = new SparseIntArray();
    public int mPrimaryValue = 0;
    /**
     * Starts at -1 so that the first 0 or 1 passed to setBlueToothA2DPPlayer always counts as a
     * change and is published under code 149.
     */
    public int mA2dpPlayer = -1;
    public int mChannelMode = 0;
    /**
     * Canbus state. SetMcuState persists it under Settings key 204, and onInit reads it back as
     * its first step, using the current value as the default.
     */
    public int mCanbusType = -1;
    /**
     * Raw value last accepted by setSystemSwitch. The initial -1 makes the first call publish,
     * even when that call passes 0.
     */
    public int mSystemSwitch = -1;
    public StringListeners mMainModuleListeners = new StringListeners();
    public String packageName = "";
    public Runnable mRotateCallback = null;
    public String mLastPackageName = "";
    /**
     * Value set by SetLight and reported under code 142. onInit restores it from key 209 and sends
     * it to the MCU in the same step through setExtraMode2.
     */
    public int mRegInfo = -1;
    /**
     * Bit mask edited with turnOptions and published under code 134. It starts with bit 65536 set,
     * and mScreenModeWatcher keeps that bit opposite to bit 131072.
     */
    public int mOptions = 65536;
    /**
     * Bit mask edited with updateObstacleFlag. Unlike mOptions, it is published under code 176 at
     * once, with no delay.
     */
    public int mObstacleFlag = 0;
    public int mSecondIndex = 0;
    public boolean mExtraOn = false;
    public boolean mCurrLightSensorFlag = false;
    public boolean mCarlinkAutoConnect = false;
    public int mLinkMode = -1;
    /**
     * Link mode and state, replaced together by cmd 182 whenever either one differs, and reported
     * as a pair under code 182.
     */
    public int mLinkState = 3;
    public String mActiveMedia = "";
    public String mNaviInfo = "NULL";
    public int mAuxFlag = 0;
    public int mExtraMic = 0;
    /**
     * Restored in onInit from key 223, falling back to the ro.build.remember_type property, and
     * changed by cmd 165.
     */
    public int VcdType = 1;
    /**
     * Written by SetRotation and published under code 171. SetMcuAccSwitch and cmd 171 compare
     * requests against it.
     */
    public int mAccSwitchMode = 0;
    /**
     * Screen-saver group. mCurrScreenSaver is the on/off switch, mScreenSaverActive says whether
     * the saver is showing, mScreenSaverRemain counts down the ticks and mScreenSaverTime is the
     * reload value. A remain of -1 never triggers, because screenSaverTick only decrements
     * positive counts.
     */
    public int mCurrScreenSaver = 0;
    public int mScreenSaverActive = 0;
    public int mScreenSaverRemain = -1;
    public int mScreenSaverTime = -1;
    public int mOemId = -1;
    /**
     * Holds the 0/1 flag written by SetMcuReverse. isReverseAntiShaking reads it, and onInit seeds
     * it from the sys.syu.reverse_anti_shaking property.
     */
    public int mFanSpeed = -1;
    public boolean mExtraSoundEnable = true;
    /**
     * Side volume. setSideVolume compares requests against it, but only setSideVolumeValue writes
     * it, and handleMsg 187 reports it as entry 0.
     */
    public int mSideVolume = 50;
    /**
     * mShutdown and mDrvMode hold the channel 1 and channel 2 values of updateVolumeChannel. They
     * are persisted under keys 1019 and 1020, and onInit loads both with a default of 50.
     */
    public int mShutdown = 0;
    public int mDrvMode = 0;
    public boolean mMcuLang = false;
    public boolean mChargePower = false;
    public boolean mVoiceEnable = false;
    public StringListeners mValueListeners = new StringListeners();
    public StringListeners mStateListeners = new StringListeners();
    public Listeners mChannelModeListeners = new Listeners();
    public Listeners serviceConnection = new Listeners();
    public Listeners mLifecycleManager = new Listeners();
    public Listeners mOptionListeners = new Listeners();
    /**
     * Guards the check-then-add and check-then-remove steps on mAppList. A CopyOnWriteArrayList
     * makes single calls thread-safe but does not make contains followed by add atomic.
     */
    public final Object mAppListLock = new Object();
    public CopyOnWriteArrayList<String> mAppList = null;
    public String mCustomPackage = "";
    /**
     * Two-element array that cmd 193 updates in place. handleMsg 193 sends this same array object,
     * so callers always see its latest contents.
     */
    public final int[] aId = {0, 0};
    /**
     * Starts at -1 so the first SetMcuAmbientSwitch call always sends its command, whichever state
     * it asks for.
     */
    public int mAmbientSwitchState = -1;
    /**
     * Posted 2000 ms after an extra call ends in cmd 159. It clears SoundManager notification
     * 8192, which that branch raised to true.
     */
    public final Runnable closePanel = new Runnable() {
        @Override
        public void run() {
            SoundManager.OnNotify(8192, false);
        }
    };
    // Asks the MCU to enter the system every second until the MCU version is known
    public Runnable mBootRequest = new Runnable() {
        @Override
        public void run() {
            // Removing itself first keeps at most one pending copy on the handler, even when
            // scheduleInitRetry reposts it. The request is always sent at least once. If the main
            // handler is null, it is sent once with no retry.
            Handler handler = MainHandler.closeVideo2();
            if (handler != null) {
                handler.removeCallbacks(this);
            }
            Log.e("boot", "===============>> request mcu enter System!!");
            SerialDeviceSetup.sym(1, 0, 0);
            if (!SystemUtil.isNullOrEmpty(DataMain.sMcuVersion)) {
                return;
            }
            if (handler != null) {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    public final Runnable mScreenModeWatcher = new Runnable() {
        // Starts at -1 so the first run applies the option bits whatever the screen mode is.
        public int lastMode = -1;

        @Override
        public void run() {
            // The two turnOptions calls keep the bits mutually exclusive. For example, mode 1 sets
            // 131072 and clears 65536, so mOptions 65536 becomes 131072, and any other mode
            // reverses that. Both calls are debounced through mSendOptions, so they leave as one
            // update.
            int previous = lastMode;
            int mode = DataMain.sScreenMode;
            if (previous != mode) {
                lastMode = mode;
                MainController.this.turnOptions(131072, mode == 1);
                MainController.this.turnOptions(65536, lastMode != 1);
            }
        }
    };
    /**
     * Filters 0/1 samples saying whether any saver blockers exist. getValue() of 0 is required by
     * isScreenSaverAllowed.
     */
    public final ValueFilter mSaverBlockFilter = new ValueFilter(0, 6);
    public final Runnable mSaverTick = new Runnable() {
        @Override
        public void run() {
            // Samples the blocker count on each tick. When the filtered value changes, the
            // countdown restarts, so the saver waits a full period after blocking starts or ends.
            MainController.this.mSaverBlockFilter.push(DataMain.sSaverBlockers > 0 ? 1 : 0);
            if (MainController.this.mSaverBlockFilter.hasChanged()) {
                MainController.this.resetScreenSaverRemain();
            }
        }
    };
    /**
     * Reads mOptions when it runs rather than when it is posted, so after a burst of turnOptions
     * calls it publishes only the final mask, then notifies the option listeners.
     */
    public final Runnable mSendOptions = new Runnable() {
        @Override
        public void run() {
            MainControl.update(134, MainController.this.mOptions);
            MainController.this.mOptionListeners.dispatch();
        }
    };

    /**
     * Seeds the app list with the two defaults and the canbus extra apps, using addApp to skip
     * empty names and duplicates. It then registers under "main" and attaches the screen-mode
     * watcher and the saver tick to shared listener lists, which keep references to this object.
     */
    public MainController()
    {
        mAppList = new CopyOnWriteArrayList<>();
        addApp(AppConstants.DEFAULT_APP_MAIN);
        addApp(AppConstants.DEFAULT_APP_EXTRA);
        String[] extraApps = CanbusConfig.extraApps;
        for (String app : extraApps) {
            addApp(app);
        }
        registerName("main");
        callbacks.setTag("Main-TRAN");
        callbacks.debug = false;
        DeviceState.stateListeners.addListener(mScreenModeWatcher, 0);
        Ticker.instance.addListener(mSaverTick, 1);
    }

    /**
     * Synchronized, so two threads making the first call together still create only one instance.
     */
    public static synchronized MainController getInstance()
    {
        if (instance == null) {
            instance = new MainController();
        }
        return instance;
    }

    /**
     * A value of 1 sends MCU code 198. Every other value, including 0 and negatives, sends 199.
     */
    public void FmCmd(int value)
    {
        if (value == 1) {
            SerialDeviceSetup.sym(1, 0, 198);
        } else {
            SerialDeviceSetup.sym(1, 0, 199);
        }
    }

    /**
     * Normalizes any value other than 1 to 0. On a change it sends 222 for on or 221 for off,
     * notifies local listeners and publishes {0, state} under code 196, the same shape handleMsg
     * 196 replays.
     */
    public void SetMcuAmbientSwitch(int value)
    {
        int state;
        if (value == 1) {
            state = 1;
        } else {
            state = 0;
        }
        Log.e("Dev", "==>> Curr" + mAmbientSwitchState + " ==>>  ambientSwitchArm" + value + " value :" + state);
        if (state != mAmbientSwitchState) {
            mAmbientSwitchState = state;
            SerialDeviceSetup.sym(1, 0, state == 1 ? 222 : 221);
            int[] values = {0, mAmbientSwitchState};
            notifyListeners(196, values);
            MainControl.update(196, values);
        }
    }

    public void SetExtraSoundEnable(boolean enable)
    {
        mExtraSoundEnable = enable;
    }

    /**
     * Only sends the request: 219 for mode 2, 220 for any other mode. mAccSwitchMode changes
     * through SetRotation, so repeating a request resends it until that happens.
     */
    public void SetMcuAccSwitch(int mode)
    {
        if (mAccSwitchMode != mode) {
            SerialDeviceSetup.sym(1, 0, mode == 2 ? 219 : 220);
        }
    }

    /**
     * Stores the flag before publishing under 189 and sending 146 or 147. The listeners notified
     * last therefore read the new state.
     */
    public void SetMcuVoiceEnable(boolean enable)
    {
        if (mVoiceEnable != enable) {
            mVoiceEnable = enable;
            MainControl.update(189, enable ? 1 : 0);
            SerialDeviceSetup.sym(1, 0, mVoiceEnable ? 146 : 147);
            notifyListeners(189, mVoiceEnable);
        }
    }

    /**
     * Stores the boot package under Settings key 1018 and publishes it under 190. getSoftVersion
     * and handleMsg 190 return this same field.
     */
    public void SetMcuBootApp(String packageName)
    {
        if (!SystemUtil.equalsNonNull(this.mCustomPackage, packageName)) {
            this.mCustomPackage = packageName;
            Settings.putString(1018, packageName);
            MainControl.updateStrings(190, this.mCustomPackage);
        }
    }

    /**
     * Accepts a package only if it differs from the current one and
     * PackageUtil.isEnablePackageAnyway approves it. The accepted name is persisted under 1016,
     * published under 185 and later launched by saveCustomApp.
     */
    public void SetCustomApp(String packageName)
    {
        if (!SystemUtil.equalsNonNull(this.mLastPackageName, packageName) && PackageUtil.isEnablePackageAnyway(packageName)) {
            this.mLastPackageName = packageName;
            Settings.putString(1016, packageName);
            MainControl.updateStrings(185, this.mLastPackageName);
        }
    }

    /**
     * The raw value is compared before it is normalized. With mFanSpeed 1, a value of 2 passes the
     * check, becomes 0 and is stored. A value of 1 when mFanSpeed is already 1 does nothing.
     */
    public void SetMcuReverse(int value)
    {
        if (value != mFanSpeed) {
            int state;
            if (value == 1) {
                state = 1;
            } else {
                state = 0;
            }
            mFanSpeed = state;
            Settings.putInt(1003, state);
            MainControl.update(180, mFanSpeed);
        }
    }

    /**
     * Clamps both fields, then picks a register pair. Type 0 uses 35/36 and any other type uses
     * 37/38. For example, type 1 with hour 25 and minute -3 sends sym(6, 37, 23) and sym(6, 38,
     * 0).
     */
    public void SetClockTime(int type, int hour, int minute)
    {
        int clampedHour = Math.max(0, Math.min(hour, 23));
        int clampedMinute = Math.max(0, Math.min(minute, 59));
        int isOnTime;
        if (type == 0) {
            isOnTime = 1;
        } else {
            isOnTime = 0;
        }
        SerialDeviceSetup.sym(6, isOnTime != 0 ? 35 : 37, clampedHour);
        SerialDeviceSetup.sym(6, isOnTime != 0 ? 36 : 38, clampedMinute);
    }

    /**
     * Only module id 0 exists. Each call wraps the current DataMain.sAppId in a new ModuleImpl,
     * and every other id returns null.
     */
    @Override
    public ModuleImpl getModule(int id, int[] ints, float[] flts, String[] strs)
    {
        if (id != 0) {
            return null;
        }
        return new ModuleImpl(DataMain.sAppId);
    }

    /**
     * Negative values are ignored. Otherwise it sends command 126 with getByteAt(value, 1) before
     * getByteAt(value, 0).
     */
    public void setExtraMode2(int value)
    {
        if (value < 0) {
            return;
        }
        SerialDeviceSetup.sym(126, 0, SystemUtil.getByteAt(value, 1), SystemUtil.getByteAt(value, 0));
    }

    /**
     * Treats any positive value as on. On a change it persists key 1004, publishes sub-index 2 of
     * code 177 and restarts the countdown, which only takes effect if the saver is now allowed.
     */
    public void SetScreenOff(int value)
    {
        int state;
        if (value > 0) {
            state = 1;
        } else {
            state = 0;
        }
        if (mCurrScreenSaver != state) {
            mCurrScreenSaver = state;
            Settings.putInt(1004, state);
            MainControl.update(177, 2, state);
            resetScreenSaverRemain();
        }
    }

    /**
     * Sets whether the saver is showing, published as sub-index 0 of code 177. screenSaverTick
     * calls it with 1 when the countdown reaches zero and with 0 when the saver becomes
     * disallowed.
     */
    public void setPlayPause(int value)
    {
        int state;
        if (value > 0) {
            state = 1;
        } else {
            state = 0;
        }
        if (mScreenSaverActive != state) {
            mScreenSaverActive = state;
            MainControl.update(177, 0, state);
            resetScreenSaverRemain();
        }
    }

    /**
     * The comparison happens before clamping, so any value below 30 stores 30. For example, with
     * the time at 60, setScreen(10) stores 30, publishes it under sub-index 1, persists key 1001
     * and reloads the countdown.
     */
    public void setScreen(int seconds)
    {
        if (mScreenSaverTime != seconds) {
            mScreenSaverTime = seconds;
            if (seconds < 30) {
                mScreenSaverTime = 30;
            }
            MainControl.update(177, 1, mScreenSaverTime);
            Settings.putInt(1001, mScreenSaverTime);
            if (mScreenSaverTime <= 0) {
                mScreenSaverRemain = -1;
            } else {
                resetScreenSaverRemain();
            }
        }
    }

    /**
     * Routes each command id to a handler after checking that the arrays it reads are long enough.
     * Null or short arrays are silently ignored, and ids without a case do nothing. Every call is
     * logged with all three arrays.
     */
    @Override
    public void cmd(int cmdId, int[] ints, float[] flts, String[] strs)
    {
        Log.e("main",
                "  cmd     cmdid =  " + cmdId + " " + Arrays.toString(ints) + " " + Arrays.toString(flts) + " "
                + Arrays.toString(strs));
        switch (cmdId) {
            case 0:
                // Switches the visible app through DataMain.sAppSwitcher. cmd 159 uses the same
                // switcher with id 15 and -1.
                if (hasIntArgs(ints, 1)) {
                    SystemServices.getLogger().log("UI\u5207\u7684\u901a\u9053 = " + ints[0]);
                    Log.e("Dev", "  cmd     App ID =  " + ints[0]);
                    DataMain.sAppSwitcher.switchTo(ints[0]);
                }
                break;
            case 1:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetSource(ints[0]);
                }
                break;
            case 2:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd2(ints[0]);
                }
                break;
            case 3:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetAudio(ints[0]);
                }
                break;
            case 4:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetMian(ints[0]);
                }
                break;
            case 5:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetRds(ints[0]);
                }
                break;
            case 6:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetTrack(ints[0]);
                }
                break;
            case 7:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetChannel(ints[0]);
                }
                break;
            case 8:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetLight(ints[0]);
                }
                break;
            case 9:
                if (hasStringArgs(strs, 1)) {
                    MainControl.SetApp(strs[0]);
                }
                break;
            case 10:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetSys(ints[0]);
                }
                break;
            case 11:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetVolume(ints[0]);
                }
                break;
            case 12:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetMute(ints[0]);
                }
                break;
            case 13:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetBas(ints[0]);
                }
                break;
            case 14:
                if (hasStringArgs(strs, 1)) {
                    MainControl.setDeviceName(strs[0]);
                }
                break;
            case 15:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetFad(ints[0]);
                }
                break;
            case 16:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetLcdFlag(ints[0]);
                }
                break;
            case 17:
                if (hasIntArgs(ints, 1)) {
                    // For canbus id 65978 this command reuses SetLcdFlag, and onCmd17 is skipped.
                    if (CanbusConfig.canbusId == 65978) {
                        MainControl.SetLcdFlag(ints[0]);
                        break;
                    }
                    MainControl.onCmd17(ints[0]);
                }
                break;
            case 18:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetReverseCamera(ints[0]);
                }
                break;
            case 19:
                if (hasIntArgs(ints, 1)) {
                    // A value of 1 first dispatches the shared tick queue, so its listeners run
                    // before SetRegId applies the value.
                    if (ints[0] == 1) {
                        DeviceState.tickQueue.dispatch();
                    }
                    MainControl.SetRegId(ints[0]);
                }
                break;
            case 20:
                if (hasIntArgs(ints, 1)) {
                    ServiceLocator.dispatch(ints, flts, strs);
                }
                break;
            case 21:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd21(ints[0]);
                }
                break;
            case 22:
                if (hasIntArgs(ints, 2)) {
                    Log.d("image", "C_VIDEO_IDints[0] = " + ints[0] + " ints[1] =" + ints[1]);
                    MainControl.onCmd22(ints[0], ints[1]);
                }
                break;
            case 23:
                // These commands pass the arrays through unchecked, so the callee receives
                // whatever arrived, including null.
                MainControl.closeVideo(ints, flts, strs);
                break;
            case 24:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetMcuAccSwitch(ints[0]);
                }
                break;
            case 25:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetMcuVoiceEnable(ints[0]);
                }
                break;
            case 26:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd26(ints[0]);
                }
                break;
            case 27:
                MainControl.onCmd27(ints, flts, strs);
                break;
            case 28:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetRotation(ints[0]);
                }
                break;
            case 29:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd29(ints[0]);
                }
                break;
            case 30:
                if (hasIntArgs(ints, 1)) {
                    MainControl.SetProcessKey(ints[0]);
                }
                break;
            case 31:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd31(ints[0]);
                }
                break;
            case 32:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd32(ints[0]);
                }
                break;
            case 33:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd33(ints[0]);
                }
                break;
            case 34:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd34(ints[0]);
                }
                break;
            case 35:
                if (hasIntArgs(ints, 2)) {
                    MainControl.onCmd35(ints[0], ints[1]);
                }
                break;
            case 36:
                {
                    DeviceManager manager = DeviceManager.getInstance();
                    // Five ints set all image parameters directly when the DeviceManager is
                    // enabled. Four ints fill the second parameter with -1 when it is enabled, and
                    // otherwise fall back to onCmd36. With five ints and a disabled manager,
                    // nothing happens.
                    if (hasIntArgs(ints, 5)) {
                        if (manager != null && manager.isEnabled()) {
                            manager.setImageParams(ints[0], ints[1], ints[2], ints[3], ints[4]);
                        }
                        break;
                    }
                    if (hasIntArgs(ints, 4)) {
                        if (manager != null && manager.isEnabled()) {
                            manager.setImageParams(ints[0], -1, ints[1], ints[2], ints[3]);
                            break;
                        }
                        MainControl.onCmd36(ints[0], ints[1], ints[2], ints[3]);
                    }
                    break;
                }
            case 37:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd37(ints[0]);
                }
                break;
            case 38:
                MainControl.onCmd38();
                break;
            case 39:
                if (hasIntArgs(ints, 2)) {
                    MainControl.onCmd39(ints[0], ints[1]);
                }
                break;
            case 40:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd40(ints[0]);
                }
                break;
            case 41:
                if (hasStringArgs(strs, 2)) {
                    MainControl.onCmd41(strs[0], strs[1]);
                }
                break;
            case 42:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd42(ints[0]);
                }
                break;
            case 43:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd43(ints[0]);
                }
                break;
            case 44:
                if (hasIntArgs(ints, 5)) {
                    MainControl.onCmd44(ints);
                }
                break;
            case 46:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd46(ints[0]);
                }
                break;
            case 47:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd47(ints[0]);
                }
                break;
            case 48:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd48(ints[0]);
                }
                break;
            case 49:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd49(ints[0]);
                }
                break;
            case 50:
                if (hasIntArgs(ints, 2)) {
                    MainControl.onCmd50(ints[0], ints[1]);
                }
                break;
            case 51:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd51(ints[0]);
                }
                break;
            case 52:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd52(ints[0]);
                }
                break;
            case 53:
                MainControl.onCmd53();
                break;
            case 54:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd54(ints[0]);
                }
                break;
            case 55:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd55(ints[0]);
                }
                break;
            case 56:
                if (hasIntArgs(ints, 3)) {
                    MainControl.onCmd56(ints[0], ints[1], ints[2]);
                }
                break;
            case 57:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd57(ints[0]);
                }
                break;
            case 58:
                MainControl.onCmd58();
                break;
            case 59:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd59(ints[0]);
                }
                break;
            case 60:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd60(ints[0]);
                }
                break;
            case 61:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd61(ints[0]);
                }
                break;
            case 62:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd62(ints[0]);
                }
                break;
            case 63:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd63(ints[0]);
                }
                break;
            case 64:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd64(ints[0]);
                }
                break;
            case 65:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd65(ints[0]);
                }
                break;
            case 66:
                if (hasIntArgs(ints, 2)) {
                    CommandHelper.handlePair(ints[0], ints[1]);
                }
                break;
            case 67:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd67(ints[0]);
                }
                break;
            case 68:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd68(ints[0]);
                }
                break;
            case 69:
                if (hasIntArgs(ints, 2)) {
                    MainControl.onCmd69(ints[0], ints[1]);
                }
                break;
            case 70:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd70(ints);
                }
                break;
            case 71:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd71(ints[0]);
                }
                break;
            case 72:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd72(ints[0]);
                }
                break;
            case 73:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd73(ints[0]);
                }
                break;
            case 74:
                // The int is required but not passed on; it only gates the call.
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd74();
                }
                break;
            case 75:
                if (hasIntArgs(ints, 1)) {
                    AirplaneModeController.setMode(ints[0]);
                }
                break;
            case 76:
                MainControl.onCmd76();
                break;
            case 77:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd77(ints[0]);
                }
                break;
            case 78:
                MainControl.onCmd78();
                break;
            case 79:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd79(ints[0]);
                }
                break;
            case 80:
                {
                    SoundDevice device = SoundState.device;
                    // Deactivates the current sound device, but only when it is an AudioDevice;
                    // other device types are left alone.
                    if (device != null && device instanceof AudioDevice) {
                        ((AudioDevice) device).setActive(false);
                    }
                    break;
                }
            case 81:
                if (hasStringArgs(strs, 1)) {
                    SystemController.killApp(strs[0]);
                }
                break;
            case 82:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd82(ints[0]);
                }
                break;
            case 83:
                // Rotation requests are ignored while DataMain.sScreenMode is 1.
                if (hasIntArgs(ints, 1) && DataMain.sScreenMode != 1) {
                    rotateScreen(ints[0]);
                }
                break;
            case 84:
                MainControl.onCmd84(ints);
                break;
            case 85:
                if (hasIntArgs(ints, 1)) {
                    // Only the low 8 bits are passed on. For example, 0x1FF arrives as 255.
                    MainControl.onCmd85(ints[0] & 0xff);
                }
                break;
            case 86:
                if (hasIntArgs(ints, 1)) {
                    MainControl.onCmd86(ints[0] & 0xff);
                }
                break;
            case 87:
                // Skips the call when the value already equals DataMain.sState121.
                if (hasIntArgs(ints, 1) && ints[0] != DataMain.sState121) {
                    MainControl.onCmd87(ints[0]);
                }
                break;
            case 88:
                if (hasStringArgs(strs, 2)) {
                    MainControl.onCmd88(strs[0], strs[1]);
                }
                break;
            case 123:
                if (hasIntArgs(ints, 2)) {
                    MainControl.onCmd123(ints[0], ints[1]);
                }
                break;
            case 124:
                // Only a package name that differs from the current main module reaches
                // SetMainModule.
                if (hasStringArgs(strs, 1) && !packageName.equals(strs[0])) {
                    SetMainModule(strs[0]);
                }
                break;
            case 125:
                if (SystemUtil.hasIndex(ints, 0)) {
                    requestChannelMode(ints[0]);
                }
                break;
            case 126:
                if (SystemUtil.hasIndex(ints, 0)) {
                    setSystemSwitch(ints[0]);
                }
                break;
            case 127:
                if (SystemUtil.hasIndex(ints, 0) && SystemUtil.hasStringIndex(strs, 0)) {
                    // 0 connects the named A2DP device and 1 disconnects it. Other values are
                    // ignored.
                    if (ints[0] == 0) {
                        A2dpManager.getInstance().connect(strs[0]);
                        break;
                    }
                    if (ints[0] == 1) {
                        A2dpManager.getInstance().disconnect(strs[0]);
                    }
                }
                break;
            case 128:
                if (SystemUtil.hasIndex(ints, 0)) {
                    // 0 clears every device, 1 adds the named device and -1 removes it. Add and
                    // remove also need a name string.
                    if (ints[0] == 0) {
                        A2dpManager.getInstance().clearDevices();
                        break;
                    }
                    if (ints[0] == -1 && SystemUtil.hasStringIndex(strs, 0)) {
                        A2dpManager.getInstance().removeDevice(strs[0]);
                        break;
                    }
                    if (ints[0] == 1 && SystemUtil.hasStringIndex(strs, 0)) {
                        A2dpManager.getInstance().addDevice(strs[0]);
                    }
                }
                break;
            case 129:
                if (SystemUtil.hasIndex(ints, 0)) {
                    A2dpManager.getInstance().setActive(ints[0]);
                }
                break;
            case 130:
                if (SystemUtil.hasIndex(ints, 0)) {
                    SetMcuState(ints[0]);
                }
                break;
            case 131:
                if (SystemUtil.hasIndex(ints, 0)) {
                    A2dpManager.getInstance().setSupported(ints[0] == 1);
                }
                break;
            case 133:
                if (SystemUtil.hasIndex(ints, 0)) {
                    ExtraController.getInstance().apply(ints[0]);
                }
                break;
            case 135:
                if (SystemUtil.hasIndex(ints, 0)) {
                    SystemServices.getLogger().logWithType(LogType.MAIN, " UI TO ------------------>>> " + ints[0]);
                    // Gives the status to the first supported device listener. Only when none
                    // exists is the value published under code 135 instead.
                    StatusListener listener = BaseDevice.findSupportedDevice();
                    if (listener != null) {
                        listener.onStatus(ints[0]);
                        break;
                    }
                    MainControl.update(cmdId, ints[0]);
                }
                break;
            case 136:
                // Needs three ints: the type, the hour and the minute.
                if (SystemUtil.hasIndex(ints, 2)) {
                    SetClockTime(ints[0], ints[1], ints[2]);
                }
                break;
            case 140:
                if (SystemUtil.hasIndex(ints, 0) && SystemUtil.hasStringIndex(strs, 0)) {
                    DeviceHolder.current.dispatchValue(ints[0], strs[0]);
                }
                break;
            case 142:
                if (SystemUtil.hasIndex(ints, 0)) {
                    setExtraMode2(ints[0]);
                }
                break;
            case 144:
                if (SystemUtil.hasIndex(ints, 0)) {
                    // Both fan commands act on the current board controller and do nothing when no
                    // mode is active.
                    BoardController board = ModeState.currentMode;
                    if (board != null) {
                        board.setAutoFan(ints[0] == 1);
                    }
                }
                break;
            case 145:
                if (SystemUtil.hasIndex(ints, 1)) {
                    BoardController board = ModeState.currentMode;
                    if (board != null) {
                        board.setFanRange(ints[0], ints[1]);
                    }
                }
                break;
            case 147:
                if (SystemUtil.hasIndex(ints, 0)) {
                    boolean enabled;
                    if (ints[0] == 1) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    // Changes DataMain.sExtraBootMode and publishes only when the 0/1 meaning
                    // differs. Any value other than 1 counts as off.
                    if (DataMain.sExtraBootMode != enabled) {
                        DataMain.sExtraBootMode = enabled;
                        MainControl.update(147, ints[0]);
                    }
                }
                break;
            case 148:
                SerialDeviceSetup.sym(1, 0, 162);
                break;
            case 149:
                if (SystemUtil.hasIndex(ints, 0)) {
                    FmCmd(ints[0]);
                }
                break;
            case 156:
                if (SystemUtil.hasIndex(ints, 0)) {
                    AudioFocusManager.setFocusMode(ints[0]);
                }
                break;
            case 157:
                if (SystemUtil.hasIndex(ints, 0)) {
                    AudioFocusManager.setFocusState(ints[0]);
                }
                break;
            case 158:
                if (SystemUtil.hasIndex(ints, 0)) {
                    AudioFocusManager.setFocusLevel(ints[0]);
                }
                break;
            case 159:
                if (SystemUtil.hasIndex(ints, 0)) {
                    boolean calling;
                    if (ints[0] == 1) {
                        calling = true;
                    } else {
                        calling = false;
                    }
                    // Acts only when the calling state flips. It notifies the service listeners,
                    // publishes under 159, hands closePanel to the worker, runs the on or off
                    // branch, and then always sends the sound state to the core.
                    if (mExtraOn != calling) {
                        Log.e("Dev", " ------- isExtraCalling : " + mExtraOn + " to new : " + calling);
                        mExtraOn = calling;
                        serviceConnection.dispatch();
                        MainControl.update(159, mExtraOn ? 1 : 0);
                        HandlerTask.postCancelableOnWorker(closePanel);
                        // Starting a call clears the LCD flag and fires the bind-error notifier.
                        // It records the reverse-camera state in BtState.mBackStatus, turns the
                        // reverse camera off if it was on, and switches to app 15.
                        if (mExtraOn) {
                            MainControl.SetLcdFlag(0);
                            BtNotifiers.bindError.dispatch();
                            BtState.mBackStatus = DataMain.sReverseCamera;
                            if (DataMain.sReverseCamera != 0) {
                                MainControl.SetReverseCamera(0);
                            }
                            DataMain.sAppSwitcher.switchTo(15);
                        } else if (DataMain.sAppId == 15) {
                            SoundManager.OnNotify(8192, true);
                            DataMain.sAppSwitcher.switchTo(-1);
                            if (BtState.mBackStatus != 0) {
                                MainControl.SetReverseCamera(1);
                            }
                            HandlerTask.postOnWorker(closePanel, 2000L);
                        }
                        SoundManager.sendMsgToCore();
                    }
                }
                break;
            case 160:
                if (SystemUtil.hasIndex(ints, 1)) {
                    setVolumePair(ints[0], ints[1]);
                }
                break;
            case 161:
                // Sets a system property only when both the key and the value are non-empty.
                if (SystemUtil.hasStringIndex(strs, 1) && !SystemUtil.isNullOrEmpty(strs[0]) && !SystemUtil.isNullOrEmpty(strs[1])) {
                    SystemUtil.setSystemProperty(strs[0], strs[1]);
                }
                break;
            case 162:
                if (SystemUtil.hasIndex(ints, 0)) {
                    PlatformModule module = ModuleRegistry.currentModule;
                    if (module != null && module instanceof SystemTuner) {
                        ((SystemTuner) module).dvrUsbListener.setListenerEnabled(ints[0] == 1);
                    }
                }
                break;
            case 163:
                // Compares the string against mNaviInfo but leaves that field alone. The string
                // goes to the board together with the Chip module's port path, and only when the
                // current module is a Chip and a board exists.
                if (SystemUtil.hasStringIndex(strs, 0) && !SystemUtil.equalsNonNull(strs[0], mNaviInfo)) {
                    PlatformModule module = ModuleRegistry.currentModule;
                    if (module != null && module instanceof Chip) {
                        BoardController board = ModeState.currentMode;
                        if (board != null) {
                            board.initCustomDevice(((Chip) ModuleRegistry.currentModule).getPortPath(), strs[0]);
                        }
                    }
                }
                break;
            case 164:
                if (SystemUtil.hasStringIndex(strs, 0)) {
                    setDeviceName(strs[0]);
                }
                break;
            case 165:
                if (SystemUtil.hasIndex(ints, 0) && ints[0] != VcdType) {
                    // Assigns VcdType inside the call's arguments. For example, input 3 with
                    // VcdType 1 publishes 3 under 165 and then persists 3 under key 223.
                    MainControl.update(cmdId, VcdType = ints[0]);
                    Settings.putInt(223, VcdType);
                }
                break;
            case 166:
                if (SystemUtil.hasIndex(ints, 0)) {
                    int enabled;
                    if (ints[0] == 1) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }
                    // Any value other than 1 means off. The flag changes, is published and is
                    // persisted under key 225 only when it differs.
                    if (enabled != (mCarlinkAutoConnect ? 1 : 0)) {
                        mCarlinkAutoConnect = enabled != 0;
                        MainControl.update(cmdId, enabled);
                        Settings.putInt(225, mCarlinkAutoConnect ? 1 : 0);
                    }
                }
                break;
            case 167:
                if (SystemUtil.hasIndex(ints, 0)) {
                    int enabled;
                    if (ints[0] == 1) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }
                    if (enabled != (mCurrLightSensorFlag ? 1 : 0)) {
                        mCurrLightSensorFlag = enabled != 0;
                        MainControl.update(cmdId, enabled);
                        Settings.putInt(224, mCurrLightSensorFlag ? 1 : 0);
                    }
                }
                break;
            case 170:
                // A new index triggers the lifecycle listeners; repeating the same index does
                // nothing.
                if (SystemUtil.hasIndex(ints, 0) && mSecondIndex != ints[0]) {
                    mSecondIndex = ints[0];
                    mLifecycleManager.dispatch();
                }
                break;
            case 171:
                // Filters out the current mode before SetMcuAccSwitch, which checks it again
                // itself.
                if (SystemUtil.hasIndex(ints, 0) && mAccSwitchMode != ints[0]) {
                    SetMcuAccSwitch(ints[0]);
                }
                break;
            case 172:
                if (SystemUtil.hasIndex(ints, 0)) {
                    setMicGain(ints[0]);
                }
                break;
            case 175:
                if (SystemUtil.hasIndex(ints, 0) && ints[0] >= 0) {
                    // Negative values are ignored. The bytes go in the order getByteAt(value, 0),
                    // then getByteAt(value, 1), which is the reverse of setExtraMode2.
                    SerialDeviceSetup.sym(127, SystemUtil.getByteAt(ints[0], 0), SystemUtil.getByteAt(ints[0], 1));
                }
                break;
            case 177:
                // The first int selects the screen-saver field: 0 for the active state, 1 for the
                // timeout and 2 for the on/off switch. Any other selector does nothing.
                if (SystemUtil.hasIndex(ints, 1)) {
                    if (ints[0] == 0) {
                        setPlayPause(ints[1]);
                        break;
                    }
                    if (ints[0] == 1) {
                        setScreen(ints[1]);
                        break;
                    }
                    if (ints[0] == 2) {
                        SetScreenOff(ints[1]);
                    }
                }
                break;
            case 178:
                if (SystemUtil.hasIndex(ints, 0)) {
                    SetUiMode(ints[0]);
                }
                break;
            case 180:
                if (SystemUtil.hasIndex(ints, 0)) {
                    SetMcuReverse(ints[0]);
                }
                break;
            case 181:
                if (SystemUtil.hasIndex(ints, 0)) {
                    MainControl.onCmd181(ints[0] == 1 ? 1 : 0);
                }
                break;
            case 182:
                // Replaces both link fields when either differs. It dispatches the link queue
                // before publishing, so those listeners already see the new pair.
                if (SystemUtil.hasIndex(ints, 1) && (mLinkMode != ints[0] || mLinkState != ints[1])) {
                    mLinkMode = ints[0];
                    mLinkState = ints[1];
                    Log.e("HDL", "=======>>>  mLinkMode: " + mLinkMode + " mLinkState: " + mLinkState);
                    DeviceState.linkQueue.dispatch();
                    MainControl.update(cmdId, mLinkMode, mLinkState);
                }
                break;
            case 185:
                if (SystemUtil.hasStringIndex(strs, 0)) {
                    SetCustomApp(strs[0]);
                }
                break;
            case 186:
                if (SystemUtil.hasStringIndex(strs, 0)) {
                    // Publishes the strings as received, then posts a Receiver.RemoveTask for the
                    // first string on the removable handler 1000 ms later.
                    MainControl.updateStrings(cmdId, strs);
                    String target = strs[0];
                    if (target != null) {
                        HandlerTask.post(RemovableHandler.getInstance(), new Receiver.RemoveTask(target), 1000L);
                    }
                }
                break;
            case 187:
                if (SystemUtil.hasIndex(ints, 1)) {
                    updateVolumeChannel(ints[0], ints[1]);
                }
                break;
            case 188:
                if (SystemUtil.hasIndex(ints, 0)) {
                    SetMcuLang(ints[0] == 1);
                }
                break;
            case 189:
                if (SystemUtil.hasIndex(ints, 0)) {
                    SetMcuVoiceEnable(ints[0] == 1);
                }
                break;
            case 191:
                if (SystemUtil.hasIndex(ints, 0)) {
                    setChargePower(ints[0] == 1);
                }
                break;
            case 192:
                if (SystemUtil.hasIndex(ints, 1)) {
                    SerialDeviceSetup.sym(18, ints[0], ints[1]);
                }
                break;
            case 193:
                // Arrays.equals also compares lengths. With aId {0,0}, input {3,4} copies and
                // dispatches, and a repeat of {3,4} is skipped. Input {3,4,5} never matches, so it
                // always dispatches, copying only its first two values.
                if (SystemUtil.hasIndex(ints, 1) && !Arrays.equals(ints, this.aId)) {
                    int[] values = this.aId;
                    values[0] = ints[0];
                    values[1] = ints[1];
                    dispatchUpdate(cmdId, values, null, null);
                }
                break;
            case 194:
                if (SystemUtil.hasIndex(ints, 0)) {
                    dispatchUpdate(cmdId, ints, null, null);
                }
                break;
            case 196:
                if (SystemUtil.hasIndex(ints, 1)) {
                    // Only type 0, the ambient switch, is handled; other types are ignored.
                    int type = ints[0];
                    int value = ints[1];
                    if (type == 0) {
                        SetMcuAmbientSwitch(value);
                    }
                }
                break;
            case 201:
                if (hasIntArgs(ints, 2)) {
                    final Logger logger = SystemServices.getLogger();
                    int enabled;
                    // Sets the logger flag named by the first int. Turning any flag on while the
                    // overlay is not attached enables debug output and schedules the overlay view
                    // to be added.
                    if (ints[1] == 1) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }
                    logger.setFlagValue(ints[0], enabled != 0);
                    if (enabled != 0 && !logger.isAttached()) {
                        logger.setDbg(true);
                        // Adds the view on the main handler. The getParent check keeps a second
                        // queued post from adding the same view twice.
                        MainHandler.closeVideo2().post(new Runnable() {
                            @Override
                            public void run() {
                                if (logger.getParent() == null) {
                                    ViewManager manager = SystemServices.getWindowManagerInstance();
                                    manager.addView(logger, logger.getWindowLayoutParams());
                                }
                            }
                        });
                    }
                    MainControl.update(201, ints[0], enabled);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only sends 148 or 149 to the MCU. mChargePower changes through updateChargePower, so
     * repeated requests resend until that happens.
     */
    public void setChargePower(boolean enable)
    {
        if (mChargePower != enable) {
            SerialDeviceSetup.sym(1, 0, enable ? 148 : 149);
        }
    }

    /**
     * Only sends 53 or 54. mMcuLang changes through updateMcuLang.
     */
    public void SetMcuLang(boolean enable)
    {
        if (mMcuLang != enable) {
            SerialDeviceSetup.sym(1, 0, enable ? 53 : 54);
        }
    }

    /**
     * Accepts modes 0 to 2 and stores, publishes and persists them under key 1002 even when the
     * app feature is off. Only when the feature is enabled is the system night mode changed and
     * the navigation check scheduled.
     */
    public void SetUiMode(int mode)
    {
        if (mode >= 0 && mode <= 2 && mOemId != mode) {
            mOemId = mode;
            MainControl.update(178, mode);
            Settings.putInt(1002, mode);
            if (App.getInstance().isFeatureEnabled()) {
                int uiMode = mOemId;
                // Automatic mode follows the current day/night state
                if (uiMode == 0) {
                    if (DataMain.sNightMode == 1) {
                        uiMode = 2;
                    } else {
                        uiMode = 1;
                    }
                }
                UiModeManager uiModeManager = (UiModeManager) App.getInstance().getSystemService("uimode");
                // API 29 and up calls setNightModeActivated by reflection. API 22 to 28 calls
                // setNightMode with UiModeManager's night-yes value 2 or night-no value 1. Older
                // versions leave the system mode alone.
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 29) {
                    new ReflectMethod("setNightModeActivated").withTarget(uiModeManager).withParams(uiMode == 2).invoke();
                } else if (sdk >= 22) {
                    uiModeManager.setNightMode(uiMode == 2 ? 2 : 1);
                }
                // Example: mode 0 with DataMain.sNightMode 1 resolves to uiMode 2, so
                // scheduleNaviCheck gets 1 after 600 ms on the worker.
                final int night = uiMode != 2 ? 0 : 1;
                HandlerTask.postOnWorker(new Runnable() {
                    @Override
                    public void run() {
                        SystemController.scheduleNaviCheck(night);
                    }
                }, 600L);
            }
        }
    }

    /**
     * Restores persisted state in order: canbus type, boot values, boot app, VcdType, carlink and
     * light flags, screen saver, UI mode, reverse flag, custom app, extra mic, channel mode and
     * the two volume channels. The countdown is reset last, after the saver fields are final.
     */
    @Override
    public void onInit(InitArgs args)
    {
        mCanbusType = Settings.readIntOrLogged(204, mCanbusType);
        // Keys 207 and 209 are only read back when Settings marks them as bootable.
        if (Settings.isBootableFlag(207)) {
            MainControl.restoreBootValue(Settings.readIntOrLogged(207, 0));
        }
        if (Settings.isBootableFlag(209)) {
            setExtraMode2(mRegInfo = Settings.readIntOrLogged(209, 0));
        }
        SetMcuBootApp(Settings.readStringOrLogged(1018, Configure.Property.CUSTOM_BOOT_APP.getString("")));
        MainControl.update(165, VcdType = Settings.readIntOrLogged(223, SystemUtil.getIntProperty("ro.build.remember_type", 1)));
        int autoConnect;
        if (Settings.readIntOrLogged(225, SystemUtil.getBooleanProperty("sys.carlink.auto_connect", false) ? 1 : 0) == 1) {
            autoConnect = 1;
        } else {
            autoConnect = 0;
        }
        mCarlinkAutoConnect = autoConnect != 0;
        MainControl.update(166, autoConnect);
        int lightSensor;
        // The light-sensor default comes from the same sys.carlink.auto_connect property as the
        // carlink flag, so both start equal when neither key is stored.
        if (Settings.readIntOrLogged(224, SystemUtil.getBooleanProperty("sys.carlink.auto_connect", false) ? 1 : 0) == 1) {
            lightSensor = 1;
        } else {
            lightSensor = 0;
        }
        mCurrLightSensorFlag = lightSensor != 0;
        MainControl.update(167, lightSensor);
        // The setters compare against the field defaults. SetScreenOff(0) against mCurrScreenSaver
        // 0 does nothing, while setScreen(60) against -1 always stores, publishes and persists 60.
        SetScreenOff(Settings.readIntOrLogged(1004, 0));
        setScreen(Settings.readIntOrLogged(1001, 60));
        SetUiMode(Settings.readIntOrLogged(1002, SystemUtil.getIntProperty("sys.syu.ui_mode", 0)));
        SetMcuReverse(Settings.readIntOrLogged(1003, SystemUtil.getIntProperty("sys.syu.reverse_anti_shaking", 0)));
        // mLastPackageName is first set to the configured default and used as the fallback. If
        // Settings holds the same name, SetCustomApp sees no change and does not publish.
        SetCustomApp(Settings.readStringOrLogged(1016, mLastPackageName = Configure.Property.CUSTOM_APP.getString(mLastPackageName)));
        // The extra-mic IO line is driven only for module 51 or camera modes 10, 11 and 13, the
        // same condition setMicGain checks.
        if (ModuleRegistry.hasModule(51) || CameraModeHelper.isModeEquals(10) || CameraModeHelper.isModeEquals(11) || CameraModeHelper.isModeEquals(13)) {
            ToolsJni.cmd_251_Normal_Io_Set(15, (mExtraMic = Settings.readIntOrLogged(229, SystemUtil.getIntProperty("sys.syu.extra_mic", 1))) > 0 ? 1 : 0);
        }
        // Channel mode 1 is requested when the 360 camera is enabled, when the camera mode is 4 or
        // 2, or in camera mode 12.
        int cameraMode4 = CameraModeHelper.getCameraMode() == 4 ? 1 : 0;
        int cameraMode2 = CameraModeHelper.getCameraMode() == 2 ? 1 : 0;
        if (!CameraModeHelper.isCamera360Enabled() && cameraMode4 == 0 && cameraMode2 == 0) {
            if (CameraModeHelper.isModeEquals(12)) {
                requestChannelMode(1);
            }
        } else {
            requestChannelMode(1);
        }
        updateVolumeChannel(1, Settings.readIntOrLogged(1019, 50));
        updateVolumeChannel(2, Settings.readIntOrLogged(1020, 50));
        resetScreenSaverRemain();
    }

    /**
     * Sends the request whenever it differs from mChannelMode. The local mode and its listeners
     * update here only when key 200 is bootable; otherwise mChannelMode stays until setChannelMode
     * is called.
     */
    public void requestChannelMode(int mode)
    {
        if (mode != mChannelMode) {
            SerialDeviceSetup.sym(12, 13, mode);
            if (Settings.isBootableFlag(200)) {
                setChannelMode(mode);
            }
        }
    }

    // Channel 0 picks the day (1) or night (2) channel from the current light state
    public void updateVolumeChannel(int channel, int value)
    {
        // Example: at night, updateVolumeChannel(0, 40) goes to channel 2. mDrvMode becomes 40,
        // {2, 40} is published under 187, key 1020 is persisted and setSideVolume(40) runs. A day
        // value changes only storage and publishing, not the side volume.
        if (channel == 0) {
            if (DataMain.sNightMode == 1) {
                updateVolumeChannel(2, value);
            } else {
                updateVolumeChannel(1, value);
            }
        } else if (channel == 1) {
            if (mShutdown != value) {
                mShutdown = value;
                MainControl.update(187, channel, value);
                Settings.putInt(1019, value);
                if (DataMain.sNightMode == 0) {
                    setSideVolume(value);
                }
            }
        } else if (channel == 2 && mDrvMode != value) {
            mDrvMode = value;
            MainControl.update(187, channel, value);
            Settings.putInt(1020, value);
            if (DataMain.sNightMode == 1) {
                setSideVolume(value);
            }
        }
    }

    /**
     * Sends sym(11, 7, value) only when the value differs from the confirmed mSideVolume, which
     * setSideVolumeValue updates.
     */
    public void setSideVolume(int value)
    {
        if (mSideVolume != value) {
            SerialDeviceSetup.sym(11, 7, value);
        }
    }

    /**
     * On a change it persists key 204 and publishes under 130. Entering state 1 also sends a
     * steer-angle frame built from 0, 0, true and 540.
     */
    public void SetMcuState(int state)
    {
        if (mCanbusType != state) {
            mCanbusType = state;
            Settings.putInt(204, state);
            MainControl.update(130, state);
            if (state == 1) {
                CanbusFactory.sendSteerAngleSigned16(0, 0, true, 540);
            }
        }
    }

    /**
     * Stops the retry loop started by scheduleInitRetry. It does nothing unless
     * DataMain.needPrompt is set.
     */
    public void cancelIntercept()
    {
        if (!DataMain.needPrompt) {
            return;
        }
        MainHandler.closeVideo2().removeCallbacks(mBootRequest);
    }

    /**
     * Null-safe length check. A null array fails even for a count of 0.
     */
    public final boolean hasStringArgs(String[] strs, int count)
    {
        return strs != null && strs.length >= count;
    }

    public void saveCustomApp()
    {
        PackageUtil.launchPackage(mLastPackageName);
    }

    /**
     * Ignores null or empty names and duplicates under the list lock. The constructor relies on
     * this when it seeds the list.
     */
    public final void addApp(String name)
    {
        synchronized (mAppListLock) {
            if (!SystemUtil.isNullOrEmpty(name) && !mAppList.contains(name)) {
                mAppList.add(name);
            }
            return;
        }
    }

    /**
     * Rejects null, empty and unchanged names. Otherwise it persists key 387, publishes under 124
     * and passes the new name to the main-module listeners.
     */
    public void SetMainModule(String packageName)
    {
        if (packageName != null && !packageName.isEmpty() && !this.packageName.equals(packageName)) {
            this.packageName = packageName;
            Settings.putString(387, packageName);
            MainControl.updateStrings(124, this.packageName);
            mMainModuleListeners.dispatch(this.packageName);
        }
    }

    /**
     * Normalizes any value other than 1 to 0 and publishes under 149 only on a change.
     */
    public void setBlueToothA2DPPlayer(int value)
    {
        int state;
        if (value == 1) {
            state = 1;
        } else {
            state = 0;
        }
        if (mA2dpPlayer != state) {
            mA2dpPlayer = state;
            MainControl.update(149, state);
        }
    }

    /**
     * Sets or clears flag bits. For example, mOptions 65536 with turnOptions(131072, true) becomes
     * 196608, and turnOptions(65536, false) then leaves 131072.
     */
    public void turnOptions(int flag, boolean enable)
    {
        int oldOptions = this.mOptions;
        if (enable) {
            this.mOptions = flag | oldOptions;
        } else {
            this.mOptions = ~flag & oldOptions;
        }
        // With a null handler the new mask is stored but not sent until a later change posts
        // mSendOptions.
        if (oldOptions != this.mOptions && handler != null) {
            Log.e("Dev", "  ==============>>>  turnOptions: " + Integer.toBinaryString(this.mOptions & ~0));
            // Coalesce quick changes into one update
            handler.removeCallbacks(mSendOptions);
            handler.postDelayed(mSendOptions, 100L);
        }
    }

    /**
     * Updates the stored mode, notifies the channel listeners and publishes under 125, only when
     * the mode changes.
     */
    public void setChannelMode(int mode)
    {
        if (mode != this.mChannelMode) {
            this.mChannelMode = mode;
            Listeners listeners = mChannelModeListeners;
            if (listeners != null) {
                listeners.dispatch();
            }
            MainControl.update(125, mode);
        }
    }

    /**
     * Stores the new mode, saves the night state through SunshineTimeObserver and publishes under
     * 171.
     */
    public void SetRotation(int mode)
    {
        if (mAccSwitchMode != mode) {
            mAccSwitchMode = mode;
            SunshineTimeObserver.getSunTime.saveNightState();
            MainControl.update(171, mAccSwitchMode);
        }
    }

    /**
     * Null callbacks are ignored. Others are removed from the registry for that code only.
     */
    @Override
    public void unregisterCallback(ModuleCallback callback, int code)
    {
        if (callback == null) {
            return;
        }
        callbacks.unregister(callback, code);
    }

    /**
     * Acts only when type is 5; types 1 to 4 and all others do nothing. A value of 1 sends 164 and
     * any other value sends 163.
     */
    public void setVolumePair(int type, int value)
    {
        if (type != 1 && type != 2 && type != 3 && type != 4 && type == 5) {
            int enabled = value != 1 ? 0 : value;
            SerialDeviceSetup.sym(1, 0, enabled == 1 ? 164 : 163);
        }
    }

    /**
     * Rebuilds one part of a lamp time. Types 35 and 37 give the first argument of combineBytes
     * and keep getByteAt(old, 0). Types 36 and 38 give the second and keep getByteAt(old, 1).
     * Index 0 means the on time and index 1 the off time, and unknown types change nothing.
     */
    public void updateLampletTime(int type, int value)
    {
        Log.e("main", String.format("lamplet type: %2X, value: %2X", Integer.valueOf(type), Integer.valueOf(value)));
        int index;
        int time;
        int changed;
        switch (type) {
            case 35:
                time = SystemUtil.combineBytes(value, SystemUtil.getByteAt(mLampOnTime, 0));
                if (time != mLampOnTime) {
                    changed = 1;
                    index = 0;
                    break;
                }
                changed = 0;
                index = 0;
                break;
            case 36:
                time = SystemUtil.combineBytes(SystemUtil.getByteAt(mLampOnTime, 1), value);
                if (time != mLampOnTime) {
                    changed = 1;
                    index = 0;
                    break;
                }
                changed = 0;
                index = 0;
                break;
            case 37:
                time = SystemUtil.combineBytes(value, SystemUtil.getByteAt(mLampOffTime, 0));
                if (time != mLampOffTime) {
                    changed = 1;
                    index = 1;
                    break;
                }
                changed = 0;
                index = 1;
                break;
            case 38:
                time = SystemUtil.combineBytes(SystemUtil.getByteAt(mLampOffTime, 1), value);
                if (time != mLampOffTime) {
                    changed = 1;
                    index = 1;
                    break;
                }
                changed = 0;
                index = 1;
                break;
            default:
                index = -1;
                time = 0;
                changed = 0;
                break;
        }
        // Publishes {index, getByteAt(time, 1), getByteAt(time, 0)} under 136, the same layout
        // handleMsg 136 sends.
        if (changed != 0) {
            if (index == 0) {
                mLampOnTime = time;
            } else {
                mLampOffTime = time;
            }
            int[] values = {index, SystemUtil.getByteAt(time, 1), SystemUtil.getByteAt(time, 0)};
            notifyListeners(136, values);
            MainControl.update(136, values);
        }
    }

    /**
     * The saver needs its switch on and a filtered blocker value of 0.
     */
    public boolean isScreenSaverAllowed()
    {
        return mCurrScreenSaver == 1 && mSaverBlockFilter.getValue() == 0;
    }

    /**
     * Same bit edit as turnOptions, but it publishes under 176 at once. A null handler still
     * suppresses the publish.
     */
    public void updateObstacleFlag(int flag, boolean enable)
    {
        int oldFlag = this.mObstacleFlag;
        if (enable) {
            this.mObstacleFlag = flag | oldFlag;
        } else {
            this.mObstacleFlag = ~flag & oldFlag;
        }
        if (oldFlag != this.mObstacleFlag && handler != null) {
            Log.e("Dev", "  ==============>>>  updateObstacleFlag: " + Integer.toBinaryString(this.mObstacleFlag & ~0));
            MainControl.update(176, this.mObstacleFlag);
        }
    }

    public void setMicGain(int value)
    {
        if ((ModuleRegistry.hasModule(51) || CameraModeHelper.isModeEquals(10) || CameraModeHelper.isModeEquals(11) || CameraModeHelper.isModeEquals(13)) && value != mExtraMic) {
            int state;
            if (value > 0) {
                state = 1;
            } else {
                state = 0;
            }
            mExtraMic = state;
            Settings.putInt(229, state);
            MainControl.update(172, mExtraMic);
            ToolsJni.cmd_251_Normal_Io_Set(15, mExtraMic <= 0 ? 0 : 1);
        }
    }

    /**
     * Normalizes to 0/1 and publishes under 169 only when the value changes.
     */
    public void setAuxFlag(int value)
    {
        int state;
        if (value != 1) {
            state = 0;
        } else {
            state = 1;
        }
        if (mAuxFlag != state) {
            mAuxFlag = state;
            MainControl.update(169, state);
        }
    }

    /**
     * Restricted camera mode forces 0. The raw value is stored and published, but the system
     * setting gets 1 only for value 1, so a value of 2 stores 2 here and 0 in SystemController.
     */
    public void setSystemSwitch(int value)
    {
        if (CameraModeHelper.isRestricted()) {
            value = 0;
        }
        if (this.mSystemSwitch != value) {
            this.mSystemSwitch = value;
            SystemController.putInt(AppConstants.SWITCH_KEY, value != 1 ? 0 : 1);
            MainControl.update(126, value);
        }
    }

    /**
     * Confirms the charge-power state requested by setChargePower, then publishes under 191 and
     * notifies local listeners.
     */
    public void updateChargePower(boolean enable)
    {
        if (mChargePower != enable) {
            mChargePower = enable;
            MainControl.update(191, enable ? 1 : 0);
            notifyListeners(191, mChargePower);
        }
    }

    public String getActiveMedia()
    {
        return mActiveMedia;
    }

    /**
     * Accepts only non-empty names that differ from mNaviInfo, persists them under key 216 and
     * publishes under 163.
     */
    public void setExtraModelName(String name)
    {
        if (!SystemUtil.equalsNonNull(name, mNaviInfo) && !SystemUtil.isNullOrEmpty(name)) {
            mNaviInfo = name;
            Settings.putString(216, name);
            MainControl.updateStrings(163, name);
        }
    }

    public int getAccSwitchMode()
    {
        return mAccSwitchMode;
    }

    /**
     * An empty name clears DataMain.bluetoothPkg, but only if it is currently set. A non-empty
     * name must not be disabled and must differ. Both paths persist key 215 and publish under 164.
     */
    public void setDeviceName(String packageName)
    {
        if (SystemUtil.isNullOrEmpty(packageName) && !SystemUtil.isNullOrEmpty(DataMain.bluetoothPkg)) {
            DataMain.bluetoothPkg = "";
            Settings.putString(215, "");
            MainControl.updateStrings(164, DataMain.bluetoothPkg);
        } else if (!SystemUtil.isNullOrEmpty(packageName) && PackageUtil.isPackageNotDisabled(App.getInstance(), packageName) && !SystemUtil.equalsNonNull(packageName, DataMain.bluetoothPkg)) {
            DataMain.bluetoothPkg = packageName;
            Settings.putString(215, packageName);
            MainControl.updateStrings(164, DataMain.bluetoothPkg);
        }
    }

    /**
     * Returns the boot package set by SetMcuBootApp.
     */
    public String getSoftVersion()
    {
        return mCustomPackage;
    }

    public int getSecondIndex()
    {
        return mSecondIndex;
    }

    public int getOptions()
    {
        return mOptions;
    }

    public int getUiMode()
    {
        return mOemId;
    }

    /**
     * Broadcasts the add or remove to every client, since it passes no callback.
     */
    public void setAppPlugState(String packageName, boolean add)
    {
        updateAppList(packageName, add, null);
    }

    /**
     * Adding publishes code 39 with 0, and removing publishes it with 1. The change goes only to
     * the given callback when one is passed, otherwise to everyone. Empty names, duplicate adds
     * and removals of absent names do nothing.
     */
    public void updateAppList(String packageName, boolean add, ModuleCallback callback)
    {
        synchronized (mAppListLock) {
            if (!SystemUtil.isNullOrEmpty(packageName)) {
                if (add && !mAppList.contains(packageName)) {
                    mAppList.add(packageName);
                    if (callback == null) {
                        MainControl.updateIntString(39, 0, packageName);
                    } else {
                        callbacks.updateIntString(callback, 39, 0, packageName);
                    }
                } else if (!add && mAppList.contains(packageName)) {
                    mAppList.remove(packageName);
                    if (callback == null) {
                        MainControl.updateIntString(39, 1, packageName);
                    } else {
                        callbacks.updateIntString(callback, 39, 1, packageName);
                    }
                }
            }
            return;
        }
    }

    /**
     * Null-safe length check, used before reading ints[0] to ints[count - 1].
     */
    public final boolean hasIntArgs(int[] ints, int count)
    {
        return ints != null && ints.length >= count;
    }

    public boolean isExtraSoundEnabled()
    {
        return mExtraSoundEnable;
    }

    public boolean isExtraCalling()
    {
        return mExtraOn;
    }

    /**
     * Ignores null callbacks. Otherwise it runs the base handling and registers the callback for
     * the code. When notifyNow is non-zero it sends that callback the current value, though a few
     * codes broadcast to all clients or trigger work instead.
     */
    @Override
    public void handleMsg(ModuleCallback callback, int code, int notifyNow)
    {
        if (callback == null) {
            return;
        }
        super.handleMsg(callback, code, notifyNow);
        this.callbacks.register(callback, code);
        if (notifyNow == 0) {
            return;
        }
        switch (code) {
            case 0:
                this.callbacks.updateInts(callback, code, DataMain.sAppId);
                break;
            case 1:
                {
                    // Negative stored values are treated as unset and not sent.
                    int state = DataMain.sState1;
                    if (state >= 0) {
                        this.callbacks.updateInts(callback, code, state);
                    }
                    break;
                }
            case 2:
                this.callbacks.updateInts(callback, code, DataMain.sReverseCamera);
                break;
            case 3:
                this.callbacks.updateInts(callback, code, DataMain.sState3);
                break;
            case 4:
            case 181:
                this.callbacks.updateInts(callback, code, DataMain.sNightMode);
                break;
            case 5:
                this.callbacks.updateInts(callback, code, DataMain.sState5);
                break;
            case 6:
                this.callbacks.updateInts(callback, code, DataMain.sState6);
                break;
            case 7:
                this.callbacks.updateInts(callback, code, DataMain.sState7);
                break;
            case 8:
                this.callbacks.updateInts(callback, code, DataMain.sState8);
                break;
            case 9:
                this.callbacks.updateInts(callback, code, DataMain.sState9);
                break;
            case 10:
                this.callbacks.updateInts(callback, code, DataMain.sState10);
                break;
            case 11:
                this.callbacks.updateInts(callback, code, DataMain.sState11);
                break;
            case 12:
                this.callbacks.updateInts(callback, code, DataMain.sScreenMode);
                break;
            case 13:
                this.callbacks.updateInts(callback, code, DataMain.sState13);
                break;
            case 14:
                this.callbacks.updateInts(callback, code, DataMain.sState14);
                break;
            case 15:
                this.callbacks.updateInts(callback, code, DataMain.sState15);
                break;
            case 16:
                this.callbacks.updateInts(callback, code, DataMain.sState16);
                break;
            case 17:
                this.callbacks.updateInts(callback, code, DataMain.sState17);
                break;
            case 18:
                this.callbacks.updateInts(callback, code, DataMain.sState18);
                break;
            case 19:
                this.callbacks.updateInts(callback, code, DataMain.sState19);
                break;
            case 20:
                this.callbacks.updateInts(callback, code, DataMain.sState20);
                break;
            case 21:
                this.callbacks.updateInts(callback, code, DataMain.sState21);
                break;
            case 22:
                this.callbacks.updateInts(callback, code, DataMain.sState22);
                break;
            case 23:
                this.callbacks.updateInts(callback, code, DataMain.sState23);
                break;
            case 24:
                this.callbacks.updateInts(callback, code, DataMain.sState24);
                break;
            case 25:
                this.callbacks.updateInts(callback, code, DataMain.sState25);
                break;
            case 26:
                this.callbacks.updateInts(callback, code, DataMain.sState26);
                break;
            case 27:
                this.callbacks.updateInts(callback, code, DataMain.sState27);
                break;
            case 28:
                this.callbacks.updateString(callback, code, DataMain.sText28);
                break;
            case 29:
                this.callbacks.updateInts(callback, code, DataMain.sState29);
                break;
            case 31:
                this.callbacks.updateInts(callback, code, DataMain.sState31);
                break;
            case 32:
                this.callbacks.updateInts(callback, code, DataMain.sState32);
                break;
            case 33:
                this.callbacks.updateInts(callback, code, DataMain.sState33);
                break;
            case 34:
                this.callbacks.updateString(callback, code, DataMain.sMcuVersion);
                break;
            case 35:
                this.callbacks.updateString(callback, code, DataMain.sText35);
                break;
            case 36:
                this.callbacks.updateInts(callback, code, DataMain.sState36);
                break;
            case 38:
                this.callbacks.updateInts(callback, code, DataMain.sState38);
                break;
            case 39:
                // Replays each app as an add event under the list lock, then asks MainControl to
                // send its own app list to the same callback.
                synchronized (mAppListLock) {
                    for (int index = 0; index < mAppList.size(); index++) {
                        this.callbacks.updateIntString(callback, code, 0, mAppList.get(index));
                    }
                }
                MainControl.sendAppList(callback);
                break;
            case 40:
                this.callbacks.updateInts(callback, code, DataMain.sState40);
                break;
            case 41:
                this.callbacks.updateInts(callback, code, DataMain.sState41);
                break;
            case 43:
                this.callbacks.updateInts(callback, code, DataMain.sState43);
                break;
            case 45:
                // Broadcasts the mute value through MainControl to every client, not only the new
                // callback.
                MainControl.update(45, 5, DataMain.sMuteValue);
                break;
            case 46:
                MainControl.sendStatusTo(callback);
                break;
            case 47:
                this.callbacks.updateInts(callback, code, DataMain.sState47);
                break;
            case 49:
                this.callbacks.updateString(callback, code, DataMain.sText49);
                break;
            case 50:
                this.callbacks.updateInts(callback, code, DataMain.sState50);
                break;
            case 51:
                this.callbacks.updateInts(callback, code, DataMain.sState51);
                break;
            case 52:
                this.callbacks.updateInts(callback, code, DataMain.sState52);
                break;
            case 53:
                this.callbacks.updateInts(callback, code, DataMain.sState53);
                break;
            case 54:
                this.callbacks.updateInts(callback, code, DataMain.sState54);
                break;
            case 55:
                this.callbacks.updateInts(callback, code, DataMain.sState55);
                break;
            case 56:
                this.callbacks.updateInts(callback, code, DataMain.sState56);
                break;
            case 57:
                // Reads the device count under MainControl.sLock. More than 2 devices reports 1,
                // otherwise 0.
                synchronized (MainControl.sLock) {
                    this.callbacks.updateInts(callback, code, DataMain.sDeviceCount <= 2 ? 0 : 1);
                    break;
                }
            case 58:
                this.callbacks.updateInts(callback, code, DataMain.sState58Part0, DataMain.sState58Part1, DataMain.sState58Part2);
                break;
            case 59:
                this.callbacks.updateInts(callback, code, DataMain.sState59Part0, DataMain.sState59Part1, DataMain.sState59Part2);
                break;
            case 62:
                this.callbacks.updateInts(callback, code, DataMain.sState62);
                break;
            case 63:
                this.callbacks.updateInts(callback, code, DataMain.sState63);
                break;
            case 64:
                // Sends the 34 key-map entries as separate index and code pairs.
                for (int index = 0; index < 34; index++) {
                    this.callbacks.updateInts(callback, 64, index, KeyMap.codes[index]);
                }
                break;
            case 65:
                this.callbacks.updateInts(callback, code, DataMain.sState65);
                break;
            case 66:
                this.callbacks.updateInts(callback, code, DataMain.sState66);
                break;
            case 67:
                this.callbacks.updateInts(callback, code, DataMain.sState67);
                break;
            case 68:
                // When the DeviceManager is enabled it answers these signal codes itself. For
                // codes 69 and 70, the stored DataMain values are sent only when it is not
                // enabled.
                if (DeviceManager.getInstance().isEnabled()) {
                    DeviceManager.getInstance().dispatchSignal(callback, code);
                }
                break;
            case 69:
                {
                    if (DeviceManager.getInstance().isEnabled()) {
                        DeviceManager.getInstance().dispatchSignal(callback, code);
                        break;
                    }
                    Log.e("image", "22 DataMain.sSignalOn = " + DataMain.sSignalOn);
                    this.callbacks.updateInts(callback, code, DataMain.sSignalOn);
                    break;
                }
            case 70:
                {
                    if (DeviceManager.getInstance().isEnabled()) {
                        DeviceManager.getInstance().dispatchSignal(callback, code);
                        break;
                    }
                    Log.e("image",
                            String.format("register ------------>>>> DataMain.sSignalNtscPal : %d",
                            Integer.valueOf(DataMain.sSignalNtscPal)));
                    this.callbacks.updateInts(callback, code, DataMain.sSignalNtscPal);
                    break;
                }
            case 71:
                this.callbacks.updateInts(callback, code, DataMain.sState71);
                break;
            case 72:
                CanbusFactory.sendExtraData();
                break;
            case 73:
                this.callbacks.updateInts(callback, code, DataMain.sState73);
                break;
            case 76:
                this.callbacks.updateInts(callback, code, DataMain.sState76);
                break;
            case 78:
                this.callbacks.updateInts(callback, code, DataMain.sState78);
                break;
            case 79:
                this.callbacks.updateInts(callback, code, 0, DataMain.sState79Part0);
                this.callbacks.updateInts(callback, code, 2, DataMain.sState79Part2);
                break;
            case 80:
                this.callbacks.updateInts(callback, code, DataMain.sState80);
                break;
            case 81:
                this.callbacks.updateInts(callback, code, DataMain.sState81);
                break;
            case 82:
                this.callbacks.updateInts(callback, code, DataMain.sState82);
                break;
            case 83:
                this.callbacks.updateInts(callback, code, DataMain.sState83);
                break;
            case 84:
                this.callbacks.updateString(callback, code, DataMain.sText84);
                break;
            case 85:
                this.callbacks.updateString(callback, code, DataMain.sText85);
                break;
            case 86:
                this.callbacks.updateInts(callback, code, DataMain.sState86);
                break;
            case 87:
                this.callbacks.updateInts(callback, code, DataMain.sState87);
                break;
            case 88:
                this.callbacks.updateInts(callback, code, DataMain.sState88);
                break;
            case 89:
                this.callbacks.updateInts(callback, code, DataMain.sState89Part0, DataMain.sState89Part1);
                break;
            case 90:
                this.callbacks.updateInts(callback, code, DataMain.sState90);
                break;
            case 91:
                this.callbacks.updateInts(callback, code, DataMain.sState91);
                break;
            case 92:
                this.callbacks.updateInts(callback, code, DataMain.sState92);
                break;
            case 93:
                this.callbacks.updateInts(callback, code, DataMain.sState93);
                break;
            case 94:
                this.callbacks.updateInts(callback, code, DataMain.sState94);
                break;
            case 95:
                this.callbacks.updateInts(callback, code, DataMain.sState95);
                break;
            case 96:
                this.callbacks.updateInts(callback, code, DataMain.sState96);
                break;
            case 97:
                this.callbacks.updateInts(callback, code, DataMain.sState97);
                break;
            case 98:
                this.callbacks.updateInts(callback, code, DataMain.sState98Part0, DataMain.sState98Part1);
                break;
            case 99:
                this.callbacks.updateInts(callback, code, DataMain.sState99);
                break;
            case 100:
                this.callbacks.updateInts(callback, code, DataMain.sState100);
                break;
            case 101:
                this.callbacks.updateInts(callback, code, DataMain.sSaverBlockers);
                break;
            case 102:
                this.callbacks.updateInts(callback, code, DataMain.sState102);
                break;
            case 105:
                this.callbacks.updateInts(callback, code, 0, DataMain.sState105Part0);
                this.callbacks.updateInts(callback, code, 1, DataMain.sState105Part1);
                this.callbacks.updateInts(callback, code, 2, DataMain.sState105Part2);
                this.callbacks.updateInts(callback, code, 3, DataMain.sState105Part3);
                this.callbacks.updateInts(callback, code, 4, DataMain.sState105Part4);
                break;
            case 107:
                this.callbacks.updateInts(callback, code, DataMain.sState107);
                break;
            case 108:
                this.callbacks.updateInts(callback, code, DataMain.sState108);
                break;
            case 109:
                this.callbacks.updateInts(callback, code, DataMain.sState109);
                break;
            case 111:
                this.callbacks.updateInts(callback, code, SoundState.eqState);
                break;
            case 112:
                this.callbacks.updateInts(callback, code, DataMain.sState112);
                break;
            case 114:
                this.callbacks.updateInts(callback, code, DataMain.sState114);
                break;
            case 115:
                this.callbacks.updateInts(callback, code, DataMain.sState115);
                break;
            case 116:
                this.callbacks.updateInts(callback, code, DataMain.sState116);
                break;
            case 117:
                this.callbacks.updateInts(callback, code, DataMain.sState117);
                break;
            case 118:
                // Triggers a full state refresh instead of replying to this callback.
                MainControl.refreshState(-1);
                break;
            case 119:
                this.callbacks.updateInts(callback, code, DataMain.sState119);
                break;
            case 120:
                this.callbacks.updateInts(callback, code, DataMain.sState120);
                break;
            case 121:
                this.callbacks.updateInts(callback, code, DataMain.sState121);
                break;
            case 122:
                this.callbacks.updateString(callback, code, DataMain.sText122);
                break;
            case 123:
                {
                    // Sent only when both values are zero or greater.
                    int primary = mPrimaryValue;
                    if (primary >= 0) {
                        int secondary = mSecondaryValue;
                        if (secondary >= 0) {
                            this.callbacks.updateInts(callback, code, primary, secondary);
                        }
                    }
                    break;
                }
            case 124:
                this.callbacks.updateString(callback, code, packageName);
                break;
            case 125:
                this.callbacks.updateInts(callback, code, mChannelMode);
                break;
            case 126:
                this.callbacks.updateInts(callback, code, this.mSystemSwitch);
                break;
            case 127:
                this.callbacks.updateString(callback, code, A2dpManager.getInstance().getDeviceId());
                break;
            case 128:
                {
                    // An empty device list is sent as a null string array, not as an empty array.
                    List<String> devices = A2dpManager.getInstance().getDevices();
                    int size = devices.size();
                    String[] names;
                    if (size > 0) {
                        names = new String[size];
                        devices.toArray(names);
                    } else {
                        names = null;
                    }
                    this.callbacks.updateData(callback, code, null, null, names);
                    break;
                }
            case 129:
                this.callbacks.updateInts(callback, code, A2dpManager.getInstance().isActive() ? 1 : 0);
                break;
            case 130:
                this.callbacks.updateInts(callback, code, mCanbusType);
                break;
            case 131:
                this.callbacks.updateInts(callback, code, A2dpManager.getInstance().isSupported() ? 1 : 0);
                break;
            case 134:
                this.callbacks.updateInts(callback, code, mOptions);
                break;
            case 136:
                this.callbacks.updateInts(callback, code, 0, SystemUtil.getByteAt(mLampOnTime, 1), SystemUtil.getByteAt(mLampOnTime, 0));
                this.callbacks.updateInts(callback, code, 1, SystemUtil.getByteAt(mLampOffTime, 1), SystemUtil.getByteAt(mLampOffTime, 0));
                break;
            case 137:
                {
                    // Reports the syu.imageic.inited property, with 0 when it is unset.
                    int inited = SystemUtil.getIntProperty("syu.imageic.inited", 0);
                    this.callbacks.updateInts(callback, code, SystemUtil.getIntProperty("syu.imageic.inited", inited));
                    break;
                }
            case 138:
                {
                    // Sends the top component's package and class, or two empty strings when there
                    // is none.
                    ComponentName name = PackageUtil.getTopComponent();
                    if (name == null) {
                        this.callbacks.updateData(callback, code, null, null, new String[]{"", ""});
                        break;
                    }
                    this.callbacks.updateData(callback, code, null, null, new String[]{name.getPackageName(), name.getClassName()});
                    break;
                }
            case 142:
                this.callbacks.updateInts(callback, code, mRegInfo);
                break;
            case 144:
                {
                    BoardController board = ModeState.currentMode;
                    if (board != null) {
                        this.callbacks.updateInts(callback, code, board.isAutoFanCtrl ? 1 : 0);
                    }
                    break;
                }
            case 145:
                {
                    BoardController board = ModeState.currentMode;
                    if (board != null) {
                        this.callbacks.updateInts(callback, code, board.fanTemperatures);
                    }
                    break;
                }
            case 149:
                this.callbacks.updateInts(callback, code, mA2dpPlayer);
                break;
            case 159:
                this.callbacks.updateInts(callback, code, mExtraOn ? 1 : 0);
                break;
            case 162:
                this.callbacks.updateInts(callback, code, ToolsJni.getUsbIndex());
                break;
            case 163:
                this.callbacks.updateString(callback, code, mNaviInfo);
                break;
            case 164:
                this.callbacks.updateString(callback, code, DataMain.bluetoothPkg);
                break;
            case 165:
                this.callbacks.updateInts(callback, code, VcdType);
                break;
            case 166:
                this.callbacks.updateInts(callback, code, mCarlinkAutoConnect ? 1 : 0);
                break;
            case 167:
                this.callbacks.updateInts(callback, code, mCurrLightSensorFlag ? 1 : 0);
                break;
            case 168:
                {
                    CallbackManager manager = this.callbacks;
                    if (manager.debug) {
                        Log.e(manager.getTag(), "update SCREEN_ON DataMain.sScreenOn:" + DataMain.sScreenOn);
                    }
                    this.callbacks.updateInts(callback, code, DataMain.sScreenOn);
                    break;
                }
            case 171:
                this.callbacks.updateInts(callback, code, mAccSwitchMode);
                break;
            case 172:
                this.callbacks.updateInts(callback, code, mExtraMic);
                break;
            case 174:
                DeviceManager.getInstance().dispatchSignal(callback, code);
                break;
            case 176:
                this.callbacks.updateInts(callback, code, mObstacleFlag);
                break;
            case 177:
                this.callbacks.updateInts(callback, code, 0, mScreenSaverActive);
                this.callbacks.updateInts(callback, code, 1, mScreenSaverTime);
                this.callbacks.updateInts(callback, code, 2, mCurrScreenSaver);
                break;
            case 178:
                this.callbacks.updateInts(callback, code, mOemId);
                break;
            case 180:
                this.callbacks.updateInts(callback, code, mFanSpeed);
                break;
            case 182:
                this.callbacks.updateInts(callback, code, mLinkMode, mLinkState);
                break;
            case 183:
                this.callbacks.updateData(callback, code, null, new float[]{SensorValues.current.getValue()}, null);
                break;
            case 185:
                this.callbacks.updateString(callback, code, mLastPackageName);
                break;
            case 187:
                this.callbacks.updateInts(callback, code, 0, mSideVolume);
                this.callbacks.updateInts(callback, code, 1, mShutdown);
                this.callbacks.updateInts(callback, code, 2, mDrvMode);
                break;
            case 188:
                this.callbacks.updateInts(callback, code, mMcuLang ? 1 : 0);
                break;
            case 189:
                this.callbacks.updateInts(callback, code, mVoiceEnable ? 1 : 0);
                break;
            case 190:
                this.callbacks.updateString(callback, code, mCustomPackage);
                break;
            case 191:
                this.callbacks.updateInts(callback, code, mChargePower ? 1 : 0);
                break;
            case 193:
                this.callbacks.updateInts(callback, code, aId);
                break;
            case 195:
                this.callbacks.updateString(callback, code, mActiveMedia);
                break;
            case 196:
                this.callbacks.updateInts(callback, code, 0, mAmbientSwitchState == 1 ? 1 : 0);
                break;
            case 199:
                this.callbacks.updateInts(callback, code, DataMain.sState199);
                break;
            case 201:
                {
                    Logger logger = SystemServices.getLogger();
                    if (logger != null) {
                        SparseArray<Boolean> flags = logger.getFlags();
                        int size = flags.size();
                        // No flags means nothing is sent. Each flag is sent as its key followed by
                        // 1 or 0.
                        if (size == 0) {
                            return;
                        }
                        for (int index = 0; index < size; index++) {
                            int key = flags.keyAt(index);
                            int value = flags.get(key).booleanValue() ? 1 : 0;
                            this.callbacks.updateInts(callback, code, key, value);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    public boolean isReverseAntiShaking()
    {
        return mFanSpeed == 1;
    }

    public boolean isMcuLang()
    {
        return mMcuLang;
    }

    /**
     * Repeated values do nothing. A new value is published under 142 and persisted under key 209
     * only when that key is bootable.
     */
    public void SetLight(int value)
    {
        if (this.mRegInfo == value) {
            return;
        }
        this.mRegInfo = value;
        MainControl.update(142, value);
        if (Settings.isBootableFlag(209)) {
            Settings.putInt(209, value);
        }
    }

    /**
     * Starts the boot request loop from scratch, removing any pending copy first. It does nothing
     * unless DataMain.needPrompt is set.
     */
    public void scheduleInitRetry()
    {
        if (!DataMain.needPrompt) {
            return;
        }
        Handler mainHandler = MainHandler.closeVideo2();
        mainHandler.removeCallbacks(mBootRequest);
        mainHandler.post(mBootRequest);
    }

    /**
     * Reloads the countdown only while the saver is allowed and not showing, and only with a
     * positive timeout. For example, a timeout of 30 sets the remaining count to 30.
     */
    public void resetScreenSaverRemain()
    {
        if (isScreenSaverAllowed() && mScreenSaverActive == 0) {
            int seconds = mScreenSaverTime;
            if (seconds > 0) {
                mScreenSaverRemain = seconds;
                Log.e("Dev", "===============>> resetScreenSaverRemain mScreenSaverRemain: " + mScreenSaverRemain);
            }
        }
    }

    // Directions 0 and 1 rotate by a quarter turn; higher values pick an absolute rotation
    public void rotateScreen(final int direction)
    {
        // With key 1017 bootable, the work runs on the handler and reads three bytes from address
        // 1060. Otherwise MCU code 201 is sent for direction 1 and 200 for any other direction.
        if (Settings.isBootableFlag(1017)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int value = direction;
                    if (value <= 1) {
                        byte[] data = ToolsJni.cmd_148_read_data(3, 1060);
                        Log.e("MCU", "rotateScreen =====>>> " + Arrays.toString(SystemUtil.toUnsigned(data)));
                        boolean valid = SystemUtil.hasByteIndex(data, 2);
                        int step = -1;
                        // A stored value starting with -86, 85 is stepped modulo 4, plus 1 for
                        // direction 0 and minus 1 for direction 1. For example, 0 with direction 1
                        // gives (0 - 1 + 4) % 4 = 3.
                        if (valid && data[0] == -86 && data[1] == 85) {
                            data[2] = (byte) (((data[2] & 0xff) + (direction != 1 ? 1 : step) + 4) % 4);
                        } else {
                            // Without a valid stored value, the start point is ro.sf.swrotation /
                            // 90. For example, 270 gives 3, and direction 0 turns that into (3 + 1
                            // + 4) % 4 = 0.
                            data = new byte[]{-86, 85,
                                    (byte) ((SystemProperties.getInt("ro.sf.swrotation", 0) / 90 % 4 + (direction != 1 ? 1 : step)
                                    + 4) % 4)};
                        }
                        Log.e("MCU", String.format("================>>> rotateScreen %d ", Byte.valueOf(data[2])));
                        ToolsJni.cmd_149_write_data(data, 1060);
                    } else {
                        // Absolute values are written as direction minus 2, so direction 5 writes
                        // 3.
                        ToolsJni.cmd_149_write_data(new byte[]{-86, 85, (byte) (value - 2)}, 1060);
                    }
                }
            });
        } else {
            SerialDeviceSetup.sym(1, 0, direction == 1 ? 201 : 200);
        }
        // The rotate callback runs right away on the caller's thread, so on the handler path it
        // may run before the new rotation is written.
        Runnable callback = this.mRotateCallback;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * When the saver is not allowed, the count drops to 0 and the saver is hidden. Otherwise,
     * while it is hidden with a positive timeout, each call lowers a positive count by one. When
     * the count reaches 0 the saver is shown. With a count of 30, the thirtieth call shows it.
     */
    public void screenSaverTick()
    {
        if (!isScreenSaverAllowed()) {
            mScreenSaverRemain = 0;
            setPlayPause(0);
        } else if (mScreenSaverActive == 0 && mScreenSaverTime > 0) {
            int remain = mScreenSaverRemain;
            if (remain > 0) {
                mScreenSaverRemain = remain - 1;
                Log.e("Dev", "===============>> screenSaverTick mScreenSaverRemain: " + mScreenSaverRemain);
                if (mScreenSaverRemain == 0) {
                    setPlayPause(1);
                }
            }
        }
    }

    /**
     * Confirms the language state that SetMcuLang requests and publishes it under 188.
     */
    public void updateMcuLang(boolean enable)
    {
        if (mMcuLang != enable) {
            mMcuLang = enable;
            MainControl.update(188, enable ? 1 : 0);
        }
    }

    /**
     * Confirms the side volume that setSideVolume requests and publishes it as entry 0 of code
     * 187.
     */
    public void setSideVolumeValue(int value)
    {
        if (mSideVolume != value) {
            mSideVolume = value;
            MainControl.update(187, 0, value);
        }
    }

    /**
     * On a change, local listeners are notified before the new media string is published under
     * 195.
     */
    public void setActiveMedia(String media)
    {
        if (!SystemUtil.equalsNonNull(mActiveMedia, media)) {
            Log.e("focus", " activeMedia: " + media);
            mActiveMedia = media;
            notifyListeners(195, media);
            MainControl.updateStrings(195, media);
        }
    }

    /**
     * Incoming notifications are ignored by this module.
     */
    @Override
    public void onNotify(int id, int[] ints, float[] flts, String[] strs) {}
}
