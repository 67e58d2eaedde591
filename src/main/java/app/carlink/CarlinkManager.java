package app.carlink;

import android.os.Handler;
import android.util.Log;

import app.App;

import apps.AppHelper;
import apps.AppManager;

import call.CallManager;

import car.CarCommand;
import car.CarInfo;
import car.CarState;

import common.AppUtils;
import common.MultiMap;
import common.NotifyCallback;
import common.OnTopChangedListener;
import common.SystemUtils;

import event.AppEvents;
import event.MediaFilter;

import feature.FeatureConfig;

import key.KeyListener;
import key.KeyManager;

import media.MediaMonitor;

import ui.WindowController;

import java.util.Arrays;
import java.util.HashMap;

/**
 *  管理Carlink/HiCar的媒体状态与按键转发
 */
public class CarlinkManager implements OnTopChangedListener, Runnable {
    /**
     * Created lazily by getInstance(); nothing here guards against creating it from more than one
     * thread.
     */
    public static CarlinkManager sInstance;
    public Handler mHandler = null;
    public boolean mStarted = false;
    public boolean mIsTop = false;
    public HashMap<String, String> mActiveMedia = new HashMap<>();
    public boolean mCarlinkActive = false;
    public boolean mEnabled = false;
    /**
     * With the default 2, a key 5 during a CarPlay call in state 2 is sent as key 6. With 1, media
     * keys 588/575 and 587/574 turn into call keys.
     */
    public int mCallActionType = 2;

    // 互联应用退出时重置 sys.carlink.type
    public NotifyCallback mPackageListener = new NotifyCallback() {
        @Override
        public void onNotify(Object o) {
            // A non-String payload throws ClassCastException, which the catch below swallows.
            if (o == null) {
                return;
            }
            try {
                String packageName = (String) o;
                if (SystemUtils.isEqual(packageName, "com.valdetra.carlink")) {
                    int type = SystemUtils.getInt("sys.carlink.type", 0);
                    if (type > 0 && (type == 1 || type == 2)) {
                        SystemUtils.setProp("sys.carlink.type", "0");
                    }
                } else if (SystemUtils.isEqual(packageName, "com.valdetra.hicar")) {
                    int type = SystemUtils.getInt("sys.carlink.type", 0);
                    if (type > 0 && type == 3) {
                        SystemUtils.setProp("sys.carlink.type", "0");
                    }
                }
            } catch (Exception e) {}
        }
    };

    // 记录正在播放的媒体来源
    public NotifyCallback mMediaStateListener = new NotifyCallback() {
        @Override
        public void onNotify(Object o) {
            try {
                String[] state = (String[]) o;
                Log.e("AA", "==============>>> onNotify : " + Arrays.toString(state));
                if (SystemUtils.hasIndex(state, 1) && state[0] != null && state[1] != null) {
                    String source = state[0];
                    // A source such as "com.valdetra.carlink:xyz" is reduced to "com.valdetra.carlink"
                    // before lookup.
                    if (source.contains(":")) {
                        source = source.split(":")[0];
                    }
                    // Ignored or excluded sources return early, so neither the map nor
                    // mCarlinkActive changes.
                    if (AppHelper.isIgnored(AppManager.sAppList.find(source), source) || MediaFilter.isExcluded(source)) {
                        return;
                    }
                    if ("play".equals(state[1])) {
                        mActiveMedia.put(source, state[1]);
                    } else {
                        mActiveMedia.remove(source);
                    }
                }
                updateCarplayMedia();
                // When the map is empty, mCarlinkActive keeps its previous value.
                if (!mActiveMedia.isEmpty()) {
                    mCarlinkActive = mActiveMedia.containsKey("/system/bin/CarplayService")
                            || mActiveMedia.containsKey("com.valdetra.carlink");
                }
                Log.e("AA", "==============>>> active Media : " + mActiveMedia + " carlinkActive: " + mCarlinkActive);
            } catch (Exception e) {}
        }
    };

    // 决定按键是否转发给互联应用
    public final KeyListener mKeyListener = new KeyListener() {
        @Override
        public boolean onKey(int keyCode) {
            int type = SystemUtils.getInt("sys.carlink.type", 0);
            CarState.getInstance();
            if (CarInfo.appId != 10) {}
            int callState = CarState.getInstance().getCarplayCallState();
            Log.e("AA",
                    "=========>>> onClick TO Link APP keyCode : " + keyCode + " type : " + type + " appid : " + CarInfo.appId
                    + " callActionType : " + mCallActionType + " cp call state: " + callState);
            boolean forward;
            // "break send" means forward the key and "break skip" means do not. Both paths reach
            // the send step below.
            decide: {
                send: {
                    skip: {
                        if (keyCode != 5) {
                            if (keyCode != 6) {
                                // Media and call-mapped keys are forwarded only when isLinkIdle()
                                // is false. Before that, during a CarPlay call they may be
                                // remapped to 5 or 6.
                                if (keyCode != 85 && keyCode != 87 && keyCode != 88 && keyCode != 126 && keyCode != 127 && keyCode != 587 && keyCode != 588) {
                                    switch (keyCode) {
                                        case 574:
                                        case 575:
                                            break;
                                        case 576:
                                            // Key 576 bypasses the idle check. It is forwarded
                                            // whenever a link type is set or no local call is
                                            // active.
                                            if (type == 2 || type != 0 || CallManager.callState == 0) {
                                                break send;
                                            }
                                            break skip;
                                        default:
                                            break skip;
                                    }
                                }
                                if (isLinkIdle()) {
                                    return false;
                                }
                                if (callState != 1 || mCallActionType != 1 || keyCode != 588 && keyCode != 575) {
                                    if (callState != 2 || mCallActionType != 1 || keyCode != 587 && keyCode != 574) {
                                        break send;
                                    }
                                    keyCode = 6;
                                    break send;
                                }
                                keyCode = 5;
                                break send;
                            }
                            // Type 2 answers the call locally through handleCall. The key is
                            // consumed but nothing is sent.
                            if (type == 2) {
                                CallManager.handler.handleCall(1);
                                keyCode = -1;
                                break send;
                            }
                            // For type 1 with no local call, key 6 is forwarded as 6 whatever the
                            // CarPlay call state is.
                            if (type == 1 && CallManager.callState == 0) {
                                if (callState == 0) {
                                    break send;
                                }
                                keyCode = 6;
                                break send;
                            }
                            if (type != 0) {
                                break send;
                            }
                        } else {
                            // Key 5 with type 2 is handled locally like key 6, using
                            // handleCall(0).
                            if (type == 2) {
                                CallManager.handler.handleCall(0);
                                keyCode = -1;
                                break send;
                            }
                            // For type 1 with no local call: action type 1 sends 5 only in CarPlay
                            // call state 1 and otherwise consumes the key. Action type 2 in state
                            // 2 sends 6.
                            if (type == 1 && CallManager.callState == 0) {
                                int actionType = mCallActionType;
                                if (actionType != 1) {
                                    if (actionType == 2 && callState != 1) {
                                        if (callState != 2) {
                                            break send;
                                        }
                                        keyCode = 6;
                                        break send;
                                    }
                                } else if (callState != 1) {
                                    keyCode = -1;
                                    break send;
                                }
                                keyCode = 5;
                                break send;
                            }
                            if (type != 0) {
                                break send;
                            }
                        }
                    }
                    forward = false;
                    break decide;
                }
                forward = true;
            }
            // A negative keyCode marks a key already handled here, so it is consumed without a
            // command.
            if (forward && keyCode >= 0) {
                Log.e("AA", "==============>>> TO CarLink keyCode : " + keyCode);
                CarCommand.send(133, keyCode);
            }
            return forward;
        }

        @Override
        public boolean onKeyEvent(int keyCode, int action) {
            return false;
        }
    };

    public CarlinkManager() {
        // Listeners and key registrations exist only if one of the link apps is installed.
        // Otherwise the instance stays inert.
        if (AppUtils.isAppInstalled(App.getInstance(), "com.valdetra.carlink") || AppUtils.isAppInstalled(App.getInstance(), "com.valdetra.hicar")) {
            AppEvents.appExit.add(mPackageListener);
            MultiMap<String, OnTopChangedListener> topListeners = AppManager.sTopListeners;
            topListeners.put("com.valdetra.carlink", this);
            topListeners.put("com.valdetra.hicar", this);
            MediaMonitor.stateNotifier.add(mMediaStateListener);
            KeyManager.getInstance().register(87, mKeyListener);
            KeyManager.getInstance().register(88, mKeyListener);
            KeyManager.getInstance().register(126, mKeyListener);
            KeyManager.getInstance().register(127, mKeyListener);
            KeyManager.getInstance().register(85, mKeyListener);
            KeyManager.getInstance().register(5, mKeyListener);
            KeyManager.getInstance().register(6, mKeyListener);
            KeyManager.getInstance().register(576, mKeyListener);
            KeyManager.getInstance().register(588, mKeyListener);
            KeyManager.getInstance().register(587, mKeyListener);
            KeyManager.getInstance().register(574, mKeyListener);
            KeyManager.getInstance().register(575, mKeyListener);
            KeyManager.getInstance().register(588, mKeyListener);
        }
    }

    public static CarlinkManager getInstance() {
        if (sInstance == null) {
            sInstance = new CarlinkManager();
        }
        return sInstance;
    }

    @Override
    public void onTopChanged(boolean isTop) {
        this.mIsTop = isTop;
        Log.e("Usb", "==============>>> topChanged isTop : " + isTop);
        // Both linked packages report through this listener, so either one reaching the top
        // triggers this.
        if (isTop) {
            AppHelper.closeApp("net.easyconn");
            WindowController.setMode(1, 0, 90);
        }
    }

    /**
     * On platform 8 the system property alone decides whether the CarplayService entry is present
     * in the map.
     */
    public final void updateCarplayMedia() {
        if (FeatureConfig.isPlatform(8)) {
            if (SystemUtils.getBoolean("sys.carlink.7731_cp_media", false)) {
                mActiveMedia.put("/system/bin/CarplayService", "play");
            } else {
                mActiveMedia.remove("/system/bin/CarplayService");
            }
        }
    }

    public int getCarlinkType() {
        return SystemUtils.getInt("sys.carlink.type", 0);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    // 没有互联媒体、CarPlay通话或HiCar在前台时返回true
    public final boolean isLinkIdle() {
        CarState carState = CarState.getInstance();
        boolean isPlatform = FeatureConfig.isPlatform(8);
        if (isPlatform) {
            updateCarplayMedia();
            if (!mActiveMedia.isEmpty()) {
                mCarlinkActive = mActiveMedia.containsKey("/system/bin/CarplayService") || mActiveMedia.containsKey("com.valdetra.carlink");
            }
        } else {
            int appId = CarInfo.appId;
            mCarlinkActive = (appId == 10 || appId == 15) && SystemUtils.isEqual(carState.getTopPackage(), "com.valdetra.carlink");
        }
        boolean hicarOnTop = CarInfo.appId == 10 && SystemUtils.isEqual(carState.getTopPackage(), "com.huawei.dmsdpdevice");
        int type = SystemUtils.getInt("sys.carlink.type", 0);
        int callState = carState.getCarplayCallState();
        Log.e("AA", "=========>>> type : " + type + " callStateOfCp : " + callState + " carlinkActive : " + mCarlinkActive);
        // Any CarPlay call state above 0 counts as busy.
        return !(mCarlinkActive || callState > 0 || hicarOnTop);
    }

    /**
     * Needs both a nonzero link type and the top flag from onTopChanged.
     */
    public boolean isCarlinkOnTop() {
        return getCarlinkType() > 0 && mIsTop;
    }

    public boolean isCarlinkConnected() {
        return getCarlinkType() > 0;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    @Override
    public void run() {}
}
