/*
 * Routes system and third-party broadcasts into the app's main, Bluetooth and sound modules.
 * registerActions registers one Receiver for a fixed set of actions and seeds the screen state.
 * onReceive handles the radio and A2DP-profile actions directly, then maps every other action
 * through ACTION_CODES to an integer and dispatches on it. The static helpers change shared static
 * state in DataMain, DataBt and AppFlags and send app-id commands through DataMain.sCmd, some
 * after a delay on the HandlerRemove handler. The package on top at radio entry is kept in an
 * instance field until the radio exit action arrives.
 */
package app;

import bsp.EventBsp;
import bsp.support.AudioAdapterFactory;
import module.bt.DataBt;
import app.misc.AppFlags;
import app.misc.AppListeners;
import monitor.MonitorTop;
import module.main.CmdMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.HandlerSound;
import util.ComparableSparseIntArray;
import util.JumpPage;
import util.HandlerHelper;
import util.HandlerRemove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import base.Configure;

public class Receiver extends BroadcastReceiver {
    /**
     * Maps action strings to dispatch codes. The -1 default here and in the get call in onReceive
     * sends unknown actions to the default branch. Two action pairs share codes 5 and 6, so both
     * senders reach the same acquire and release path.
     */
    public static final ComparableSparseIntArray<String> ACTION_CODES = new ComparableSparseIntArray<>(-1);
    /**
     * Last status reported by the code-11 action; only a change of this value sends an app-id
     * command.
     */
    public static int audioState = 0;

    static {
        ACTION_CODES.put("android.intent.action.BOOT_COMPLETED", 2);
        ACTION_CODES.put("android.intent.action.MEDIA_MOUNTED", 0);
        ACTION_CODES.put("android.intent.action.MEDIA_UNMOUNTED", 1);
        ACTION_CODES.put("android.intent.action.SCREEN_ON", 3);
        ACTION_CODES.put("android.intent.action.SCREEN_OFF", 103);
        ACTION_CODES.put("com.carnet.vt.a2dp.start", 5);
        ACTION_CODES.put("com.carnet.vt.a2dp.stop", 6);
        ACTION_CODES.put("com.eryanet.a2dp.acquire", 5);
        ACTION_CODES.put("com.eryanet.a2dp.release", 6);
        ACTION_CODES.put("com.fyt.systemui.remove", 7);
        ACTION_CODES.put("com.autonavi.action.TELE_NAVIGATION", 8);
        ACTION_CODES.put("com.android.SYSOBD", 9);
        ACTION_CODES.put("com.android.ecar.send", 10);
        ACTION_CODES.put("com.glsx.navi.voip", 11);
    }

    public String radioSource = "";

    /**
     * Sets the flag, notifies the app-id listener, then checks again after one second. App id 3 is
     * only selected if the flag is still set and 3 isn't already current, so a release inside that
     * second cancels the switch without removing the posted runnable.
     */
    public static void acquireA2dp() {
        ObjApp.getMsgView().msg("easyconnBtA2dpAcquire");
        AppFlags.easyconnA2dpRequired = true;
        AppListeners.appIdListener.topChanged(true);
        HandlerRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppFlags.easyconnA2dpRequired
                        && DataMain.sAppId != 3) {
                    DataMain.sCmd.appId(3);
                }
            }
        }, 1000);
    }

    /**
     * Clears the flag first so a pending acquire runnable does nothing. If DataMain.carnetReady is
     * false, the app id and listener are left untouched.
     */
    public static void releaseA2dp() {
        ObjApp.getMsgView().msg("easyconnBtA2dpRelease");
        AppFlags.easyconnA2dpRequired = false;
        if (!DataMain.carnetReady) return;
        // When that package is on top, app id 10 is selected and, for a CmdMain command object,
        // the package is recorded as third-party player; the listener isn't notified on this path.
        if (JumpPage.isAppTop("com.tima.carnet.vt")) {
            DataMain.sCmd.appId(10);
            if (DataMain.sCmd instanceof CmdMain) {
                ((CmdMain) DataMain.sCmd).setThirdPlayer("com.tima.carnet.vt");
            }
            return;
        }
        // Only drops to -1 when app id 3 is current, so another app chosen meanwhile is kept.
        if (DataMain.sAppId == 3) {
            DataMain.sCmd.appId(-1);
        }
        AppListeners.appIdListener.topChanged(false);
    }

    /**
     * Phone state 2 sends the connected broadcast; any other value sends the opened broadcast.
     */
    public static void broadcastConnectionState() {
        if (DataBt.sPhoneState == 2) {
            App.getInstance().sendBroadcast(new Intent("net.easyconn.bt.connected"));
        } else {
            App.getInstance().sendBroadcast(new Intent("net.easyconn.bt.opened"));
        }
    }

    /**
     * Null, empty or unrecognised keys leave DataBt.jumpBtPage unchanged.
     */
    public static void handleEcarKey(String key) {
        if (TextUtils.isEmpty(key)) return;
        if ("HideCallUI".equals(key)) {
            DataBt.jumpBtPage = true;
            return;
        }
        if ("BluetoothMakeCall".equals(key)) {
            DataBt.jumpBtPage = false;
        }
    }

    /**
     * Acts on changes only. For example, 0 then 2 sends appId(16), a second 2 sends nothing, and 0
     * afterwards sends appId(-1).
     */
    public static void setAudioStatus(int status) {
        if (audioState != status) {
            audioState = status;
            if (audioState != 0) {
                DataMain.sCmd.appId(16);
            } else {
                DataMain.sCmd.appId(-1);
            }
        }
    }

    /**
     * Each call registers a new Receiver, so calling it twice would deliver every matching
     * broadcast twice.
     */
    public static void registerActions(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        filter.addAction("com.eryanet.a2dp.acquire");
        filter.addAction("com.eryanet.a2dp.release");
        filter.addAction("com.carnet.vt.a2dp.start");
        filter.addAction("com.carnet.vt.a2dp.stop");
        filter.addAction("com.fyt.systemui.remove");
        filter.addAction("com.android.SYSOBD");
        filter.addAction("com.android.ecar.send");
        filter.addAction("com.glsx.navi.voip");
        filter.addAction("com.zjinnova.zlink");
        filter.addAction("android.intent.action.RADIOTAENTER");
        filter.addAction("android.intent.action.RADIOTAEXIT");
        filter.addAction("com.autonavi.action.TELE_NAVIGATION");
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        context.registerReceiver(new Receiver(), filter);
        // Screen on/off broadcasts arrive only on change, so the current power state is pushed
        // once here so HandlerMain starts with the right value.
        HandlerMain.screenOn(ObjApp.getPowerManager().isScreenOn() ? 1 : 0);
    }

    /**
     * Null extras or a missing "pkg" extra do nothing. Otherwise the cleanup for that package runs
     * one second later on the HandlerRemove handler.
     */
    public static void handleSystemUiRemove(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String pkg = extras.getString("pkg");
            Log.e("C7729", "=======================>>>>>   systemUiRemove pkg: " + pkg);
            if (pkg != null) {
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), new FixRunnable(pkg), 1000);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("C7729", "=======================>>>>>   action: " + action);
        // Remembers which package was on top before the radio page is opened, so the exit action
        // can return to it.
        if ("android.intent.action.RADIOTAENTER".equals(action)) {
            radioSource = MonitorTop.getInstance().getTopPackageName();
            JumpPage.radio();
            return;
        }
        // If the saved package is the home package, navigation is paused and the previous app id
        // restored; any other saved package has its activity brought back.
        if ("android.intent.action.RADIOTAEXIT".equals(action)) {
            if (radioSource != null) {
                if (radioSource.equals(ToolkitApp.getHomePackage())) {
                    ToolkitApp.pauseNavigation();
                    DataMain.sCmd.appId(DataMain.sAppIdPre);
                    return;
                }
                JumpPage.activityByPackageName(radioSource);
                return;
            }
            return;
        }
        // Volume is fixed only when a Bluetooth type is configured (positive; the -1 default means
        // unset) and the profile state extra is 2, Android's connected state.
        if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
            int type = Configure.Property.BLUETOOTH_TYPE.getInt(-1);
            if (type > 0
                    && intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0) == 2) {
                HandlerSound.fixVol();
            }
            return;
        }
        // Actions absent from ACTION_CODES yield -1 and match no case.
        int code = ACTION_CODES.get(action, -1);
        switch (code) {
            case 0:
                Log.d("DBG", "ACTION_MEDIA_MOUNTED");
                break;
            case 1:
                Log.d("DBG", "ACTION_MEDIA_UNMOUNTED");
                break;
            case 2:
                break;
            case 3:
                HandlerMain.screenOn(1);
                break;
            case 5:
                acquireA2dp();
                break;
            case 6:
                releaseA2dp();
                break;
            case 7:
                handleSystemUiRemove(intent);
                break;
            case 8:
                JumpPage.refreshLastApp();
                break;
            case 9:
                SystemProperties.set("sys.obd", "ddh");
                break;
            case 10:
                handleEcarKey(intent.getStringExtra("ecarSendKey"));
                break;
            case 11:
                setAudioStatus(intent.getIntExtra("status", 0));
                break;
            case 103:
                HandlerMain.screenOn(0);
                break;
            default:
                // Code 4 announces the Bluetooth state and returns at once; code 12 switches to
                // app id 0 only when 3 or 10 is current.
                switch (code) {
                    case 4:
                        broadcastConnectionState();
                        return;
                    case 12:
                        int appId = DataMain.sAppId;
                        if (appId == 3 || appId == 10) {
                            DataMain.sCmd.appId(0);
                        }
                        break;
                }
        }
    }

    /**
     * Tells the event queue and the sound module that the package is removed, then has the audio
     * adapter set its audio status to 0 and drop its audio focus.
     */
    public static class FixRunnable implements Runnable {
        public String pkg;

        public FixRunnable(String pkg) {
            this.pkg = pkg;
        }

        @Override
        public void run() {
            EventBsp.primaryQueue.onNotify(pkg);
            EventSound.NE_PACKAGE_AUDIO.onNotify(new String[]{pkg, "remove"});
            AudioAdapterFactory.mFactory.mAdapter.androidAudioStatus(pkg, 0);
            AudioAdapterFactory.mFactory.mAdapter.audioFocus(pkg, false);
        }
    }
}
