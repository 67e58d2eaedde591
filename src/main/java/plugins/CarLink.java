/*
 * Tracks which apps are playing media and whether a phone-link session is active, and decides for
 * a fixed set of key codes whether to hand them to the link app. The constructor registers three
 * listeners only when a link app is installed. Package exits reset the sys.carlink.type property,
 * audio state notifications fill mActiveMedia and mCarlinkActive, and key presses run through
 * mKeyListener. The key listener calls isLinkIdle, which recomputes mCarlinkActive, so media
 * tracking and key handling share that flag and the map. The sys.carlink.type property is read
 * fresh on every call and selects among types 0 to 3.
 */
package plugins;

import android.os.Handler;
import android.util.Log;

import app.App;

import app.DataApp;
import app.ToolkitApp;

import base.event.KeyEvent;
import base.event.KeyEventManager;

import bsp.EventBsp;

import chip.DataChip;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.EventSound;
import module.sound.ModuleSound;

import util.INotify;
import util.ITopListener;
import util.JumpPage;
import util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  管理Carlink/HiCar的媒体状态与按键转发
 */
public class CarLink implements ITopListener, Runnable {
    /**
     * Created lazily by getInstance(); nothing here guards against creating it from more than one
     * thread.
     */
    public static CarLink sInstance;
    public Handler mHandler = null;
    public boolean mStarted = false;
    public boolean mIsTop = false;
    /**
     * Keys are source names with any ':' suffix removed. A stored value is always "play", because
     * every other state removes the key. updateCarplayMedia also adds or removes the
     * CarplayService entry on platform 8.
     */
    public HashMap<String, String> mActiveMedia = new HashMap<>();
    /**
     * True when the map holds the CarplayService or carlink entry. isLinkIdle overwrites it on
     * every call, and outside platform 8 it does so from the top app instead of the map.
     */
    public boolean mCarlinkActive = false;
    /**
     * Only written by setSharedVoiceKey and only read by isEnabled.
     */
    public boolean mEnabled = false;
    /**
     * Only written by setVoiceActionWithLink in this class.
     */
    public boolean mVoiceActionWithLink = false;
    /**
     * With the default 2, a key 5 during a CarPlay call in state 2 is sent as key 6. With 1, media
     * keys 588/575 and 587/574 turn into call keys.
     */
    public int mCallActionType = 2;

    // 互联应用退出时重置 sys.carlink.type
    public INotify mPackageListener = new INotify() {
        @Override
        public void onNotify(Object o) {
            // A non-String payload throws ClassCastException, which the catch below swallows.
            if (o == null) {
                return;
            }
            try {
                String packageName = (String) o;
                if (Utils.equals(packageName, "com.valdetra.carlink")) {
                    int type = Utils.getPropForInt("sys.carlink.type", 0);
                    // Each app clears only the types it owns. A carlink exit clears types 1 and 2,
                    // and a hicar exit clears type 3, so type 3 survives a carlink exit.
                    if (type > 0 && (type == 1 || type == 2)) {
                        Utils.writeSystemProperties("sys.carlink.type", "0");
                    }
                } else if (Utils.equals(packageName, "com.valdetra.hicar")) {
                    int type = Utils.getPropForInt("sys.carlink.type", 0);
                    if (type > 0 && type == 3) {
                        Utils.writeSystemProperties("sys.carlink.type", "0");
                    }
                }
            } catch (Exception e) {}
        }
    };

    // 记录正在播放的媒体来源
    public INotify mMediaStateListener = new INotify() {
        @Override
        public void onNotify(Object o) {
            try {
                // The payload is read as {source, state}. A payload of any other type lands in the
                // catch and leaves the map and flag as they were.
                String[] state = (String[]) o;
                Log.e("AA", "==============>>> onNotify : " + Arrays.toString(state));
                if (Utils.checkIndex(state, 1) && state[0] != null && state[1] != null) {
                    String source = state[0];
                    // A source such as "com.valdetra.carlink:xyz" is reduced to "com.valdetra.carlink"
                    // before lookup.
                    if (source.contains(":")) {
                        source = source.split(":")[0];
                    }
                    // Ignored or excluded sources return early, so neither the map nor
                    // mCarlinkActive changes.
                    if (ToolkitApp.isNaviApp(DataApp.APP_PROPERTY.get(source), source) || ModuleSound.getInstance().isIgnored(source)) {
                        return;
                    }
                    // For example {"com.x:1", "pause"} removes the "com.x" entry, and a later
                    // {"com.x", "play"} adds it back.
                    if ("play".equals(state[1])) {
                        mActiveMedia.put(source, state[1]);
                    } else {
                        mActiveMedia.remove(source);
                    }
                }
                // Also runs when the index check fails, so on platform 8 the CarplayService entry
                // is refreshed on those notifications too.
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
    public final KeyEvent mKeyListener = new KeyEvent() {
        @Override
        public boolean onClick(int keyCode) {
            // The property is read on every press, so a change to the link type takes effect on
            // the next key with no callback.
            int type = Utils.getPropForInt("sys.carlink.type", 0);
            ModuleMain.getInstance();
            if (DataMain.sAppId != 10) {}
            // Read once here and reused by every branch below, including the 5/6 remapping.
            int callState = ModuleMain.getInstance().getCpCallStateOfCarlink();
            Log.e("AA",
                    "=========>>> onClick TO Link APP keyCode : " + keyCode + " type : " + type + " appid : " + DataMain.sAppId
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
                                            if (type == 2 || type != 0 || DataBt.sPhoneState == 0) {
                                                break send;
                                            }
                                            break skip;
                                        default:
                                            break skip;
                                    }
                                }
                                // Reached for keys 85, 87, 88, 126, 127, 574, 575, 587 and 588. An
                                // idle link returns false at once, so HandlerMain is not called.
                                if (isLinkIdle()) {
                                    return false;
                                }
                                // Worked cases: with callState 1 and mCallActionType 1, key 588 is
                                // sent as 5. With callState 2 and action type 1, key 574 is sent
                                // as 6. Any other combination keeps its own code, so key 87 is
                                // sent as 87.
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
                                DataBt.sCmd.key(1);
                                keyCode = -1;
                                break send;
                            }
                            // For type 1 with no local call, key 6 is forwarded as 6 whatever the
                            // CarPlay call state is.
                            if (type == 1 && DataBt.sPhoneState == 0) {
                                if (callState == 0) {
                                    break send;
                                }
                                keyCode = 6;
                                break send;
                            }
                            // Any other nonzero type forwards the key unchanged, including type 3
                            // and type 1 during a local call. Type 0 falls through to skip.
                            if (type != 0) {
                                break send;
                            }
                        } else {
                            // Key 5 with type 2 is handled locally like key 6, using
                            // handleCall(0).
                            if (type == 2) {
                                DataBt.sCmd.key(0);
                                keyCode = -1;
                                break send;
                            }
                            // For type 1 with no local call: action type 1 sends 5 only in CarPlay
                            // call state 1 and otherwise consumes the key. Action type 2 in state
                            // 2 sends 6.
                            if (type == 1 && DataBt.sPhoneState == 0) {
                                int actionType = mCallActionType;
                                // With action type 2 and callState 0, the key is sent unchanged as
                                // 5. With action type 2 and callState 1, or any other action type,
                                // it is set to 5 and sent.
                                if (actionType != 1) {
                                    if (actionType == 2 && callState != 1) {
                                        if (callState != 2) {
                                            break send;
                                        }
                                        keyCode = 6;
                                        break send;
                                    }
                                } else if (callState != 1) {
                                    // Action type 1 outside CarPlay call state 1 marks the key as
                                    // handled. The method returns true but sends nothing.
                                    keyCode = -1;
                                    break send;
                                }
                                keyCode = 5;
                                break send;
                            }
                            // As with key 6, type 3 or type 1 during a local call forwards 5
                            // unchanged, and type 0 does not forward.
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
                // Passes the possibly remapped key code to HandlerMain under message 133.
                HandlerMain.update(133, keyCode);
            }
            // Keys marked -1 also return true, so callers get the same result as for a key that
            // was sent.
            return forward;
        }

        @Override
        public boolean onLongClick(int keyCode, int action) {
            // Long presses return false for every registered key.
            return false;
        }
    };

    public CarLink() {
        // Listeners and key registrations exist only if one of the link apps is installed.
        // Otherwise the instance stays inert.
        if (JumpPage.isInstalled(App.getInstance(), "com.valdetra.carlink") || JumpPage.isInstalled(App.getInstance(), "com.valdetra.hicar")) {
            EventBsp.primaryQueue.addNotify(mPackageListener);
            ConcurrentHashMap<String, ITopListener> topListeners = DataApp.TOP_LISTENERS_1;
            // Registering this object under both package names routes top changes from either app
            // to topChanged.
            topListeners.put("com.valdetra.carlink", this);
            topListeners.put("com.valdetra.hicar", this);
            EventSound.NE_PACKAGE_AUDIO.addNotify(mMediaStateListener);
            // The registered codes are the ones mKeyListener has branches for.
            KeyEventManager.getInstance().addKeyEvent(87, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(88, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(126, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(127, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(85, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(5, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(6, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(576, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(588, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(587, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(574, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(575, mKeyListener);
            KeyEventManager.getInstance().addKeyEvent(588, mKeyListener);
        }
    }

    /**
     * The first call runs the constructor, which does all listener and key registration.
     */
    public static CarLink getInstance() {
        if (sInstance == null) {
            sInstance = new CarLink();
        }
        return sInstance;
    }

    @Override
    public void topChanged(boolean isTop) {
        // mIsTop is read by isUsing.
        this.mIsTop = isTop;
        Log.e("Usb", "==============>>> topChanged isTop : " + isTop);
        // Both linked packages report through this listener, so either one reaching the top
        // triggers this.
        if (isTop) {
            // Reaching the top kills another package and writes to the MCU. Losing the top only
            // clears mIsTop.
            ToolkitApp.killApp("net.easyconn");
            ToolkitDev.writeMcu(1, 0, 90);
        }
    }

    /**
     * On platform 8 the system property alone decides whether the CarplayService entry is present
     * in the map.
     */
    public final void updateCarplayMedia() {
        // Outside platform 8 this method changes nothing.
        if (DataChip.isPlatform(8)) {
            if (Utils.getPropForBoolean("sys.carlink.7731_cp_media", false)) {
                mActiveMedia.put("/system/bin/CarplayService", "play");
            } else {
                mActiveMedia.remove("/system/bin/CarplayService");
            }
        }
    }

    public int getLinkType() {
        // Reads the same property as the key listener and gives 0 when it is unset.
        return Utils.getPropForInt("sys.carlink.type", 0);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    // 没有互联媒体、CarPlay通话或HiCar在前台时返回true
    public final boolean isLinkIdle() {
        ModuleMain carState = ModuleMain.getInstance();
        boolean isPlatform = DataChip.isPlatform(8);
        if (isPlatform) {
            updateCarplayMedia();
            if (!mActiveMedia.isEmpty()) {
                mCarlinkActive = mActiveMedia.containsKey("/system/bin/CarplayService") || mActiveMedia.containsKey("com.valdetra.carlink");
            }
        } else {
            int appId = DataMain.sAppId;
            // Outside platform 8 the flag is rebuilt from scratch, so the value the media listener
            // set is overwritten. For example, app id 15 with the carlink app on top gives true.
            mCarlinkActive = (appId == 10 || appId == 15) && Utils.equals(JumpPage.topApp(), "com.valdetra.carlink");
        }
        // HiCar counts as busy only under app id 10, and only while the named device package is on
        // top.
        boolean hicarOnTop = DataMain.sAppId == 10 && Utils.equals(JumpPage.topApp(), "com.huawei.dmsdpdevice");
        int type = Utils.getPropForInt("sys.carlink.type", 0);
        int callState = carState.getCpCallStateOfCarlink();
        Log.e("AA", "=========>>> type : " + type + " callStateOfCp : " + callState + " carlinkActive : " + mCarlinkActive);
        // Any CarPlay call state above 0 counts as busy.
        return !(mCarlinkActive || callState > 0 || hicarOnTop);
    }

    /**
     * Needs both a nonzero link type and the top flag from topChanged.
     */
    public boolean isUsing() {
        return getLinkType() > 0 && mIsTop;
    }

    public boolean isVoiceAvailable() {
        // Unlike isUsing, this ignores whether a link app is on top.
        return getLinkType() > 0;
    }

    public void setSharedVoiceKey(boolean enabled) {
        this.mEnabled = enabled;
    }

    public void setVoiceActionWithLink(boolean withLink) {
        this.mVoiceActionWithLink = withLink;
    }

    @Override
    public void run() {}
}
