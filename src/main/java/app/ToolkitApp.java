/*
 * Static helpers for the head unit's system side, sharing a few static fields between them. Media
 * commands first pass the shared rateLimiter. Sources 8 and 9 then become HandlerMain.update(37,
 * source, op), where op is 0 play, 1 play/pause, 2 pause, 3 stop, 4 previous, 5 next, 6 forward, 7
 * rewind, 8 custom key and 9 the extra stop; other sources become media key events. Wi-Fi is
 * switched off by disableWifi, which sets wifiDisabledByApp, and back on by restoreWifi or
 * cancelWifiRestore. The navigation broadcasts share lastBroadcastTime, and the package tests mask
 * the flags in DataApp.APP_PROPERTY.
 */
package app;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;


import util.JumpPage;
import util.ComparableSparseIntArray;
import util.ToolkitMisc;
import util.TickLock;
import util.HandlerNotRemove;
import util.Reflection;
import util.Utils;

import base.Configure;

import module.canbus.HandlerCanbus;

import java.util.List;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import module.main.DataMain;
import module.main.HandlerMain;

import base.event.KeyEventManager;

import bsp.EventBsp;

import module.bt.DataBt;

import chip.DataChip;

import qin.reflex.ReflexMethod;

import dev.EventReceiver;

public class ToolkitApp {

    /**
     * All the media and navigation key methods below share this one timer, so a call to any of
     * them throttles every other one for 500 ms.
     */
    public static final TickLock rateLimiter = new TickLock();

    /**
     * Set only by disableWifi and cleared only by restoreWifi and cancelWifiRestore; it is a plain
     * static with no locking.
     */
    public static boolean wifiDisabledByApp = false;

    /**
     * Keeps re-posting itself every 2 s while Wi-Fi is disabled (1) or disabling (0); it stops
     * once the state reaches enabling, enabled or unknown.
     */
    public static final Runnable wifiCheckTask = new Runnable() {
        public void run() {
            // disableWifiSleep requests Wi-Fi on each pass, so the request repeats every 2 s until
            // the state leaves disabling and disabled.
            disableWifiSleep();
            if (ObjApp.getWifiManager().getWifiState() == 1 || ObjApp.getWifiManager().getWifiState() == 0) {
                HandlerNotRemove.getInstance().postDelayed(this, 2000L);
            }
        }
    };

    public static void pauseNavigation() {
        // The key is sent only when sleepState is not 1 and either callerFlag is set or callActive
        // is 0.
        if (!(DataMain.sleepState == 1 || !(DataBt.isCallShowPip || DataBt.sPhoneWork == 0))) {
            // Reached only when DataMain.sleepState is not 1 and either DataBt.isCallShowPip is
            // true or DataBt.sPhoneWork is 0. For example, sleepState 0, isCallShowPip false and
            // sPhoneWork 2 send nothing.
            KeyEventManager.getInstance().clearlastEventTime();
            KeyEventManager.getInstance().disphandleEvent(3);
        }
    }

    public static void killBackgroundApps() {
        // A null customer counts as asking for cleanup.
        CustomerBase boardController = DataCustomer.sCustomer;
        // Cleanup runs when no mode is active or when the current mode asks for cleanup on sleep.
        if (boardController == null || boardController.isUnrelatedCleanup()) {
            ActivityManager activityManager = ObjApp.getActivityManager();
            // Packages put here with count 1 are exempt from force stop: the resolved home app,
            // wallpaper providers and input methods.
            ComparableSparseIntArray<String> counterMap = new ComparableSparseIntArray<>(0);
            counterMap.put(getHomePackage(), 1);
            collectPackages(counterMap, getWallpaperServices());
            collectPackages(counterMap, getInputMethodServices());
            // getRunningAppProcesses can return null, which is checked before the loop.
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
                    // The map is keyed by package name, so a process whose name differs from its
                    // package name gets no exemption from it; killApp still skips protected
                    // and embedded packages.
                    if (counterMap.get(runningAppProcessInfo.processName, 0) == 0 && !JumpPage.isHome(runningAppProcessInfo.processName) && !runningAppProcessInfo.processName.startsWith("com.antutu")) {
                        killApp(runningAppProcessInfo.processName);
                    }
                }
            }
        }
    }

    public static final Runnable exitTask = new Runnable() {
        public void run() {
            // Exits only if an exit request is still pending when this task runs.
            if (DataMain.exitRequest != 0) {
                // Ends the whole process, not only the current component.
                System.exit(0);
            }
        }
    };

    public static void killApp(String packageName) {
        ActivityManager activityManager = ObjApp.getActivityManager();
        try {
            if (packageName.startsWith(":")) {
                packageName = packageName.substring(0, packageName.indexOf(":"));
            }
            // Navigation packages (by flag, by current navi package or by prefix) and the embedded
            // package are never stopped.
            if (isNaviApp(packageName) || Utils.equals(packageName, JumpPage.getEmbeddedPackage())) {
                return;
            }
            removeTasks(packageName);
            // forceStopPackage is a hidden ActivityManager method, so it is called through
            // reflection; its tasks are removed first, and afterwards it is dropped from
            // primaryQueue.
            new ReflexMethod("forceStopPackage").target(activityManager).params(packageName).call();
            // Reached only when the force stop did not throw; an exception skips this
            // notification.
            EventBsp.primaryQueue.onNotify(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void killBackgroundAppsNow() {
        // Runs on the caller's thread, the same as killBackgroundApps.
        killBackgroundApps();
    }

    public static void mediaFB(int source) {
        // The throttle is checked before the source, so a rejected call does nothing at all,
        // whatever the source.
        if (rateLimiter.unlock(500)) {
            // Sources 8 and 9 are controlled by command 37; every other source gets a key event
            // sent to the media player.
            if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 7);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_REWIND);
            }
        }
    }

    public static void mediaFF(int source) {
        if (rateLimiter.unlock(500)) {
            if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 6);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
            }
        }
    }

    public static void sendMediaKey(int keyCode) {
        // Logged at error level on every key send.
        Log.e("kuwo", "mediaKey keyCode: " + keyCode + "  DataMain.sAppId: " + DataMain.sAppId);
        // Sends a press as down (0) then up (1) with the same key code.
        sendMediaKeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        sendMediaKeyEvent(KeyEvent.ACTION_UP, keyCode);
    }

    public static void sendMediaKeyEvent(int action, int keyCode) {
        Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
        KeyEvent keyEvent = new KeyEvent(action, keyCode);
        // Only the version of the last top third-party player is consulted, whatever app is on top
        // now.
        int versionCode = JumpPage.getVerCode(DataMain.sLastTopThirdPlayer);
        // Kuwo below version 4400 gets the key as a MEDIA_BUTTON broadcast
        if (Utils.isEmptyStr(DataMain.sLastTopThirdPlayer) || !DataMain.sLastTopThirdPlayer.contains("kuwo") || versionCode >= 4400) {
            // This path is taken when no player is recorded, when its package lacks the substring
            // tested, or when its version is 4400 or more. A version of 4300 with the substring
            // gets the broadcast below instead.
            ObjApp.getAudioManager().dispatchMediaKeyEvent(keyEvent);
            return;
        }
        intent.putExtra("android.intent.extra.KEY_EVENT", keyEvent);
        // The broadcast names no target, so any receiver for MEDIA_BUTTON can take it.
        App.getInstance().sendBroadcast(intent);
    }

    public static void sendCustomKey(int source, int keyIndex) {
        if (rateLimiter.unlock(500)) {
            // Other sources pass the throttle but send nothing.
            if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 8, keyIndex);
            }
        }
    }

    public static void mediaNext(int source) {
        if (rateLimiter.unlock(500)) {
            // The next listeners are notified for every source once the throttle passes, before
            // any routing.
            EventReceiver.NE_NEXT.onNotify();
            // The gallery on top overrides the source and sends -1 in its place.
            if (Utils.equals(DataApp.sGallery, JumpPage.topApp())) {
                HandlerMain.update(37, -1, 5);
            } else if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 5);
            } else if (source == 11 || source == 13) {
                // Sources 11 and 13 go to the CAN bus handler instead of a key.
                HandlerCanbus.CanbusNext();
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
        }
    }

    public static void mediaPause(int source) {
        if (rateLimiter.unlock(500)) {
            if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 2);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        }
    }

    public static void mediaPlay(int source) {
        if (rateLimiter.unlock(500)) {
            if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 0);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            }
        }
    }

    public static void mediaPlayPause(int source) {
        if (rateLimiter.unlock(500)) {
            if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 1);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            }
        }
    }

    public static void mediaPrev(int source) {
        if (rateLimiter.unlock(500)) {
            // Same routing as mediaNext, with op 4 and the previous key.
            EventReceiver.NE_PREV.onNotify();
            if (Utils.equals(DataApp.sGallery, JumpPage.topApp())) {
                HandlerMain.update(37, -1, 4);
            } else if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 4);
            } else if (source == 11 || source == 13) {
                HandlerCanbus.CanbusPrev();
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
        }
    }

    public static void sendStopKey(int source) {
        // Stop acts only for sources 8 and 9; any other source is ignored.
        if (rateLimiter.unlock(500) && (source == 8 || source == 9)) {
            HandlerMain.update(37, source, 9);
        }
    }

    public static void mediaStop(int source) {
        if (rateLimiter.unlock(500)) {
            if (source == 8 || source == 9) {
                HandlerMain.update(37, source, 3);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
            }
        }
    }

    public static void onKey(int keyCode) {
        // Down and up are sent back to back with no delay.
        sendKeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        sendKeyEvent(KeyEvent.ACTION_UP, keyCode);
    }

    public static void keyHome() {
        onKey(KeyEvent.KEYCODE_HOME);
    }

    public static void sendKeyEvent(int action, int keyCode) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // Down time and event time are both now, so the up event from onKey carries a
        // later down time than its down event. Device id -1 marks a virtual keyboard, and 257 is
        // the keyboard input source.
        Utils.sendKeyEvent(new KeyEvent(uptimeMillis, uptimeMillis, action, keyCode, 0, 0, -1, 0, 0, 257), 2);
    }

    public static void disableWifiSleep() {
        // The property is written only when it differs, which avoids repeated writes on every
        // polling pass.
        if (!"close".equals(SystemProperties.get("persist.sys.wifi.states"))) {
            SystemProperties.set("persist.sys.wifi.states", "close");
        }
        // The unknown state 4 also leads to a request to switch Wi-Fi on.
        int wifiState = ObjApp.getWifiManager().getWifiState();
        // Wi-Fi is switched on unless it is already enabled (3) or enabling (2).
        if (wifiState != 3 && wifiState != 2) {
            ObjApp.getWifiManager().setWifiEnabled(true);
        }
    }

    public static void collectPackages(ComparableSparseIntArray<String> counterMap, List<ResolveInfo> list) {
        // A null map or null list does nothing; a package seen twice is simply put again with
        // count 1.
        if (!(counterMap == null || list == null)) {
            for (ResolveInfo resolveInfo : list) {
                // Entries from queryIntentServices carry serviceInfo, which supplies the package
                // name.
                counterMap.put(resolveInfo.serviceInfo.packageName, 1);
            }
        }
    }

    public static void rebootDevice() {
        // Does nothing before ObjApp.init, while the manager is still null.
        if (ObjApp.getPowerManager() != null) {
            Log.d("main", " ===> com.vendor.service exec reboot");
            // A null reason asks for a plain reboot.
            ObjApp.getPowerManager().reboot((String) null);
        }
    }

    public static void restoreWifi() {
        // The flag is cleared first, so a second call does nothing until disableWifi sets it
        // again.
        if (wifiDisabledByApp) {
            wifiDisabledByApp = false;
            disableWifiSleep();
            // The first poll runs 2 s later; wifiCheckTask then re-posts itself while Wi-Fi stays
            // off.
            HandlerNotRemove.getInstance().postDelayed(wifiCheckTask, 2000L);
        }
    }

    /**
     * Like restoreWifi, but it turns Wi-Fi on once without starting the polling task.
     */
    public static void cancelWifiRestore() {
        if (wifiDisabledByApp) {
            wifiDisabledByApp = false;
            disableWifiSleep();
        }
    }

    public static void removeTasks(String packageName) {
        try {
            // Looks at no more than 30 running tasks; any exception stops the scan for the tasks
            // that remain.
            for (ActivityManager.RunningTaskInfo taskInfo : ObjApp.getActivityManager().getRunningTasks(30)) {
                if (taskInfo.baseActivity.getPackageName().equals(packageName)) {
                    // removeTask takes the task id as an int, hence Integer.TYPE in the signature.
                    Reflection.invokeObj(ActivityManager.class.getName(), ObjApp.getActivityManager(), "removeTask", new Class[]{Integer.TYPE}, new Object[]{taskInfo.id});
                    ObjApp.getMsgView().msg("removeTast = " + packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendKeyEventAt(int action, int keyCode, long downTime) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // Uses the caller's down time, so a down and an up event can share one down time. Flags 72
        // mark the event as coming from the system and as a virtual hard key.
        Utils.sendKeyEvent(new KeyEvent(downTime, uptimeMillis, action, keyCode, 0, 0, -1, 0, 72, 257), 2);
    }

    public static void setNavi2BspTemp(String packageName) {
        // Written only on change, like setSystemProperty.
        if (!ToolkitMisc.strEqual(SystemProperties.get("sys.navi.packagename"), packageName)) {
            SystemProperties.set("sys.navi.packagename", packageName);
        }
    }

    public static void appEnable(String packageName, int enabled) {
        // An enabled value of 0 maps to state 2 (disabled); any other value maps to state 1
        // (enabled). Passing 0 as the flags leaves out DONT_KILL_APP, so the target app may be
        // killed; exceptions such as an unknown package are ignored.
        int state = (enabled == 0) ? 2 : 1;
        try {
            // Comparing first avoids a write, and with it a possible kill, when the state already
            // matches.
            if (state != ObjApp.getPackageManager().getApplicationEnabledSetting(packageName)) {
                ObjApp.getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
            }
        } catch (Exception unused) {
        }
    }

    public static void setSystemProperty(String key, String value) {
        if (!ToolkitMisc.strEqual(SystemProperties.get(key), value)) {
            SystemProperties.set(key, value);
        }
    }

    /**
     * Shared by autoNaviControl and sendDayNightBroadcast, so either one suppresses the other
     * for 600 ms.
     */
    public static long lastBroadcastTime = 0L;

    public static void autoNaviControl(int i) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // If the last broadcast was at 1000 ms, a call at 1500 ms is dropped and one at 1601 ms is
        // sent; a dropped call is not retried.
        if (elapsedRealtime - lastBroadcastTime > 600) {
            lastBroadcastTime = elapsedRealtime;
            Intent intent = new Intent();
            intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
            intent.putExtra("KEY_TYPE", 10027);
            intent.putExtra("EXTRA_TYPE", 1);
            // The argument is passed through unchanged as EXTRA_OPERA.
            intent.putExtra("EXTRA_OPERA", i);
            App.getInstance().sendBroadcast(intent);
        }
    }

    public static void threadSleep(long millis) {
        try {
            // An interrupt is swallowed, and as with any InterruptedException, the thread's
            // interrupted status is cleared.
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Runnable dayNightTask = new Runnable() {
        public void run() {
            // Reads DataMain.dayNightMode when the task runs, not when it was posted.
            sendDayNightBroadcast(DataMain.dayNightMode);
        }
    };

    public static void sendDayNightBroadcast(int i) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - lastBroadcastTime > 600) {
            lastBroadcastTime = elapsedRealtime;
            // Maps mode 0 to 1 and mode 1 to 2, and passes any other value through unchanged; for
            // example, dayNightMode 1 is sent as EXTRA_DAY_NIGHT_MODE 2.
            if (i == 0) {
                i = 1;
            } else if (i == 1) {
                i = 2;
            }
            Intent intent = new Intent();
            intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
            intent.putExtra("KEY_TYPE", 10048);
            intent.putExtra("EXTRA_TYPE", 1);
            intent.putExtra("EXTRA_DAY_NIGHT_MODE", i);
            App.getInstance().sendBroadcast(intent);
        }
    }

    public static WindowManager.LayoutParams createOverlayParams(int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.format = 1;
        layoutParams.type = 2014;
        layoutParams.flags = 256;
        // Adds layout-in-screen to the pass-through flags; gravity 51 is TOP|LEFT, so x = 0 and y
        // = 0 put the window at the top-left corner.
        layoutParams.flags = 56 | 256;
        layoutParams.gravity = 51;
        // Returns a new object on every call, so callers can change it without affecting others;
        // the flags end up as 56 | 256, which is 312.
        return layoutParams;
    }

    public static WindowManager.LayoutParams createAppOverlayParams(int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.format = 1;
        // The only difference from createOverlayParams is window type 2016 instead of 2014.
        layoutParams.type = 2016;
        layoutParams.flags = 256;
        layoutParams.flags = 56 | 256;
        layoutParams.gravity = 51;
        // Also a fresh object on each call, with the same flags value of 312.
        return layoutParams;
    }

    public static void disableWifi() {
        int wifiState = ObjApp.getWifiManager().getWifiState();
        // When Wi-Fi is already disabled or disabling, nothing is done unless the chip code is 4.
        if ((wifiState == 1 || wifiState == 0) && DataChip.getChipId() != 4) {
            return;
        }
        // For example, state 3 on chip 2 switches Wi-Fi off and sets the flag, while state 1 on
        // chip 2 leaves both unchanged. On chip 4 both steps run even when Wi-Fi is already off.
        ObjApp.getWifiManager().setWifiEnabled(false);
        // Records that Wi-Fi was turned off here, so that restoreWifi or cancelWifiRestore will
        // turn it back on.
        wifiDisabledByApp = true;
    }

    public static void controlAutoNaviDayLight(int i) {
        // The argument only chooses the delay (0 ms for 1, otherwise 1000 ms); the task reads
        // dayNightMode when it runs.
        long j = i == 1 ? 0L : 1000L;
        // When this property is true, the day/night task is neither removed nor posted.
        if (Utils.getPropForBoolean("persist.fyt.ui.txz", false)) {
            return;
        }
        // GD_NAVI_CONTROL counts as on when it is unset.
        if (Configure.Property.GD_NAVI_CONTROL.getBoolean(true)) {
            // Removing the callback first keeps at most one day/night task pending, so repeated
            // calls only move its run time.
            HandlerNotRemove.getInstance().removeCallbacks(dayNightTask);
            HandlerNotRemove.getInstance().postDelayed(dayNightTask, j);
        }
    }

    public static String getHomePackage() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        return ObjApp.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }

    public static List<ResolveInfo> getInputMethodServices() {
        // The returned list feeds collectPackages, which marks each service's package as exempt
        // from killBackgroundApps.
        return ObjApp.getPackageManager().queryIntentServices(new Intent("android.view.InputMethod"), PackageManager.GET_SERVICES);
    }

    public static int getSystemProperty(String key, int def) {
        try {
            // SystemProperties.getInt also returns def when the key is unset or does not parse as
            // a number.
            return SystemProperties.getInt(key, def);
        } catch (Exception unused) {
            // Any exception falls back to the given default.
            return def;
        }
    }

    public static List<ResolveInfo> getWallpaperServices() {
        return ObjApp.getPackageManager().queryIntentServices(new Intent("android.service.wallpaper.WallpaperService"), PackageManager.GET_SERVICES);
    }

    public static void sleepDevice() {
        // goToSleep is called through reflection, with the current uptime as the event time.
        new ReflexMethod("goToSleep")
                .target(ObjApp.getPowerManager())
                .params(SystemClock.uptimeMillis())
                .call();
    }

    public static boolean isAppEnable(String packageName) {
        boolean enabled = false;
        // An app that is not installed returns false without its enabled setting being read.
        if (JumpPage.isInstalled(App.getInstance(), packageName)) {
            try {
                // Requires the setting to be exactly 1 (explicitly enabled), so an app left in the
                // default state 0 counts as not enabled.
                if (1 == ObjApp.getPackageManager().getApplicationEnabledSetting(packageName)) {
                    enabled = true;
                }
            } catch (Exception unused) {
            }
        }
        return enabled;
    }

    public static boolean isUpdatedSystemApp(String packageName) {
        boolean updated = false;
        if (packageName == null) {
            return false;
        }
        // Flag bits in propertyCache, as tested below: 1, 2, 64, 128 and 256. A package with no
        // entry defaults to 0, so every check returns false for it.
        if ((DataApp.APP_PROPERTY.get(packageName) & 256) != 0) {
            updated = true;
        }
        return updated;
    }

    public static boolean isMutexIgnored(int flags) {
        // True only when IGNORE_MUTEX is off and bit 8 is set.
        return !Configure.Property.IGNORE_MUTEX.getBoolean(false) && (flags & 8) != 0;
    }

    public static boolean isNoSoundDealApp(int flags) {
        // Flags 24 pass both this test and the bit 8 test of isMutexIgnored.
        return (flags & 16) != 0;
    }

    /**
     * Tests the same bit 128 as isBackgroundApp, but on raw flags instead of the cached entry.
     */
    public static boolean isPlayerAppUnmuteIc(int flags) {
        return (flags & 128) != 0;
    }

    public static boolean isTipApp(int flags) {
        return (flags & 4) != 0;
    }

    /**
     * Takes the flags from the caller, while the overload below reads them from APP_PROPERTY.
     */
    public static boolean isNaviApp(int flags, String packageName) {
        if (packageName == null) {
            return false;
        }
        // The flag bit, the current navi package or a "cld.navi" prefix each make a package
        // protected on its own.
        return (flags & 1) != 0 || packageName.equals(DataMain.sNaviPackage) || packageName.startsWith("cld.navi");
    }

    public static boolean isNaviApp(String packageName) {
        if (packageName == null) {
            return false;
        }
        // For example, a package whose APP_PROPERTY is 65 is both navi and core.
        return (DataApp.APP_PROPERTY.get(packageName) & 1) != 0 || packageName.equals(DataMain.sNaviPackage) || packageName.startsWith("cld.navi");
    }

    public static boolean isCoreApp(String packageName) {
        if (packageName == null) {
            return false;
        }
        return (DataApp.APP_PROPERTY.get(packageName) & 64) != 0;
    }

    public static boolean isProcessRunning(String name) {
        if (name == null) {
            return false;
        } else {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ObjApp.getActivityManager().getRunningAppProcesses();
            if (runningAppProcesses != null) {
                for (int i = 0; i < runningAppProcesses.size(); i++) {
                    // An exact match, so a process named with a ':' suffix does not match its bare
                    // package name.
                    if (name.equals(runningAppProcesses.get(i).processName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public static boolean isPlayerApp(String packageName) {
        if (packageName == null) {
            return false;
        }
        return (DataApp.APP_PROPERTY.get(packageName) & 2) != 0;
    }

    public static boolean isBackgroundApp(String packageName) {
        if (packageName == null) {
            return false;
        }
        return (DataApp.APP_PROPERTY.get(packageName) & 128) != 0;
    }

    public static boolean isWifiEnabled() {
        // Only state 3 counts, so enabling (2) returns false.
        return ObjApp.getWifiManager().getWifiState() == 3;
    }

    /**
     * Written only by pauseAndResumeNavi, just before the back key pair it times.
     */
    public static long lastKeyTime;

    public static void pauseAndResumeNavi() {
        if (DataMain.sleepState != 1) {
            lastKeyTime = SystemClock.uptimeMillis();
            // Down and up share lastKeyTime as their down time, 15 ms apart; this blocks the
            // calling thread for that time and is skipped while sleepState is 1.
            sendKeyEventAt(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, lastKeyTime);
            // The 15 ms pause separates down from up; the up event's time is the later uptime,
            // while its down time stays lastKeyTime.
            threadSleep(15L);
            sendKeyEventAt(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, lastKeyTime);
        }
    }
}
