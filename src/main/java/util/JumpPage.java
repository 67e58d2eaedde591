/*
 * Launches apps, services and broadcasts, and answers which package is in front. Every start goes
 * through the application context from App.getInstance(), which is why activity starts add the
 * task flags from addNewTaskFlags. Top checks flow from getRunningTasksByDisplay into top and
 * topApp, which skip the CarInfo entry and fall back to MonitorTop when display 0 has no tasks;
 * isAppTop and isAppTopByPrefix build on topApp, and the launchers test them before starting by
 * action or by package. AppByAppId maps numeric app ids onto those launchers, and the toggles
 * return to lastApp or the task below. State is read from static fields of DataMain, DataBt,
 * DataDvd, DataTv and DataChip, plus launchMode and keyHandler, which start at 0 and null.
 */
package util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import app.App;
import app.DataApp;

import module.bt.DataBt;
import store.HandlerStore;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import plugins.CarLink;
import dev.EventReceiver;
import chip.DataChip;
import app.ToolkitApp;
import app.ObjApp;
import module.dvd.DataDvd;
import base.event.KeyEventNotify;
import base.event.KeyEventManager;
import monitor.MonitorTop;
import module.main.DataMain;
import module.main.HandlerMain;
import module.tv.DataTv;

import plugins.ZLink;

import qin.reflex.ReflexField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Static helpers that start apps, services and broadcasts from the application context and report
 * which package is on top of display 0. Launch methods return 0 when nothing started, 1 when the
 * target was already on top, and 2 when a start was issued.
 */
public class JumpPage {
    /**
     * Read by carSettings: 0 opens car settings, 1 toggles them.
     */
    public static int launchMode;
    /**
     * Consulted first by handleDefault. Returning true suppresses carUI.
     */
    public static IEventHandler keyHandler = null;
    /** Relaunches navigation when it is the current app. */
    public static final Runnable delayedCheck = new Runnable() {
        @Override
        public void run() {
            // Id 4 is the navigation entry of AppByAppId, so this only relaunches while
            // navigation is the current app.
            if (DataMain.sAppId == 4) {
                // The result of navi is discarded, so a DVD-state block (3 or 4) or navigation
                // already on top passes without any signal.
                navi();
            }
        }
    };
    /**
     * Posted by postDelayedRestart to run two seconds later; each run sets DataMain.sMcuCarUsb to
     * 1 and then fires NE_MCUCARUSB.
     */
    public static final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            DataMain.sMcuCarUsb = 1;
            // The flag is set before the notify, so any code reacting to NE_MCUCARUSB already
            // reads 1.
            EventReceiver.NE_MCUCARUSB.onNotify();
        }
    };

    /**
     * Feeds switchNaviTopBack, where a true result together with an embedded navi package means a
     * relaunch instead of toggling away.
     */
    public static boolean isPinnedStackVisible() {
        // getService and getPinnedStackVisible are reached by reflection. Any failure counts as
        // not visible.
        Object activityManager = Reflection.invokeObj("android.app.ActivityManager", null, "getService", new Class[0], new Object[0]);
        boolean isPinnedStackVisible;
        if (activityManager != null) {
            try {
                // A null reflective result makes the unboxing to boolean throw, and the catch then
                // reports false as well.
                isPinnedStackVisible = (Boolean) Reflection.invokeObj("android.app.IActivityManager", activityManager, "getPinnedStackVisible", new Class[0], new Object[0]);
            } catch (Exception e) {
                isPinnedStackVisible = false;
            }
        } else {
            isPinnedStackVisible = false;
        }
        // The embedded-window property forces true even when the reflective call failed or
        // returned false.
        return isPinnedStackVisible || Utils.getPropForBoolean("persist.launcher.embedded_window", false);
    }

    /**
     * isEmbeddedApp compares a package against this value; both properties are read again on every
     * call.
     */
    public static String getEmbeddedPackage() {
        // embedded_pkg wins. packagename is only read when embedded_pkg is empty, and "" comes
        // back when neither is set.
        String embedded = Utils.getPropForString("persist.launcher.embedded_pkg", "");
        if (embedded.isEmpty()) {
            embedded = Utils.getPropForString("persist.launcher.packagename", "");
        }
        return embedded;
    }

    /**
     * With both properties unset, isEmbeddedApp is false for every package, so
     * activityByPackageName skips an already-top package and switchNaviTopBack takes its plain
     * toggle path.
     */
    public static boolean hasPipSupport() {
        return Utils.getPropForBoolean("persist.syu.launcher.haspip", false) || Utils.getPropForBoolean("persist.launcher.embedded_window", false);
    }


    /**
     * Filtering happens after getRunningTasks(maxNum). Up to maxNum tasks come back, and fewer
     * when some live on other displays.
     */
    public static List<ActivityManager.RunningTaskInfo> getRunningTasksByDisplay(int maxNum, final int displayId) {
        // getRunningTasks lists the most recent task first, so index 0 of the filtered list is the
        // foreground task of that display.
        List<ActivityManager.RunningTaskInfo> tasks = ObjApp.getActivityManager().getRunningTasks(maxNum);
        // Each task costs one reflective field read in matchesDisplayId; the collected result is a
        // new list that is never null, though it can be empty.
        return tasks.stream().filter(info -> matchesDisplayId(displayId, info)).collect(Collectors.toList());
    }

    /**
     * Same selection as topApp, but it returns the full ComponentName. Here the CarInfo string is
     * compared with the top task's package name, and on a match the second task's component comes
     * back, or null when display 0 has only one task.
     */
    public static ComponentName top() {
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = getRunningTasksByDisplay(2, 0);
        ComponentName top = null, last = null;
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            top = runningTaskInfos.get(0).topActivity;
            if (runningTaskInfos.size() >= 2) {
                last = runningTaskInfos.get(1).topActivity;
            }
            if ("com.valdetra.carinfo.CarInfoActivity".equals(top.getPackageName())) {
                return last;
            }
            return top;
        }
        // With no tasks on display 0, MonitorTop supplies the answer.
        return MonitorTop.getInstance().getTopComponent();
    }

    /**
     * Package of the foreground task on display 0, recomputed from the task list on every call;
     * isAppTop, isAppTopByPrefix and the toggles all depend on it. Example: a top task whose
     * package equals the CarInfo string, above a com.a task, yields "com.a"; a lone com.a task
     * yields "com.a".
     */
    public static String topApp() {
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = getRunningTasksByDisplay(2, 0);
        // last starts as "", so the lone-CarInfo case returns an empty string instead of null,
        // which lets callers use startsWith and equals on the result directly.
        String top = null, last = "";
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            top = runningTaskInfos.get(0).topActivity.getPackageName();
            if (runningTaskInfos.size() == 2) {
                last = runningTaskInfos.get(1).topActivity.getPackageName();
            }
            // When the top entry equals the CarInfo activity name, the package of the task below
            // it is returned instead, or "" when there is only one task.
            if ("com.valdetra.carinfo.CarInfoActivity".equals(top)) {
                return last;
            }
            return top;
        }
        // With no tasks on display 0, MonitorTop supplies the answer.
        return MonitorTop.getInstance().getTopPackageName();
    }

    /**
     * Tracked by MonitorTop rather than the task list. The toggles skip the return step whenever
     * Utils.isEmptyStr holds for it, and they send home apps to pauseNavigation instead.
     */
    public static String lastApp() {
        return MonitorTop.getInstance().getLastPackage();
    }

    /**
     * Prefix test on sAppCarVideoPrefix; carUI starts by sActionCarVideo, while CarUICamera uses
     * this same prefix as its action name.
     */
    public static boolean isCarUiTop() {
        return isAppTopByPrefix(DataApp.sAppCarVideoPrefix);
    }

    public static boolean isCarSettingsTop() {
        return isAppTopByPrefix(DataApp.sAppCarSettingsPrefix);
    }

    public static boolean isRadioTop() {
        // With the media app installed, the radio counts only if it is the current app (id 1) and
        // the media radio package is on top.
        return hasMediaApp()
                ? (DataMain.sAppId == 1 && isAppTopByPrefix(DataApp.sAppMedia))
                : isAppTopByPrefix(DataApp.sAppRadioPrefix);
    }

    public static boolean isMusicTop() {
        return isAppTopByPrefix(DataApp.sAppAudioPlayerPrefix);
    }

    /**
     * Tests DataMain.sNaviPackage, so launchAppByName answers 1 for whichever package that field
     * holds at call time, regardless of the action it was asked to start.
     */
    public static boolean isNavTop() {
        return isAppTopByPrefix(DataMain.sNaviPackage);
    }

    public static boolean isTunerTop() {
        return isAppTopByPrefix(DataApp.sAppTvPrefix);
    }

    public static boolean isHomeTop() {
        return isAppTopByPrefix(DataApp.homePackage);
    }

    /**
     * Queried through PackageManager on every call; a disabled install counts as absent because
     * isInstalled returns ApplicationInfo.enabled. isRadioTop and btPageBtAvForce branch on it.
     */
    public static boolean hasMediaApp() {
        return isInstalled(App.getInstance(), "com.valdetra.media");
    }

    public static boolean isAmpTop() {
        if (isAppTopByPrefix("com.valdetra.amp")) {
            return true;
        }
        return false;
    }

    /**
     * Exact package match through isAppTop, unlike the prefix checks around it, so a package that
     * only starts with fileManagerPackage does not count.
     */
    public static boolean fileManagerTop() {
        return isAppTop(DataApp.fileManagerPackage);
    }

    /**
     * Also an exact match, so a launcher package with a longer suffix on top gives false.
     */
    public static boolean isLauncherTop() {
        return isAppTop(DataApp.launcherPackage);
    }

    public static boolean isEqTop() {
        return isAppTopByPrefix(DataApp.eqPackage);
    }

    public static boolean isAvTop() {
        return isAppTopByPrefix(DataApp.avPackage);
    }

    public static boolean isDvdTop() {
        return isAppTopByPrefix(DataApp.sAppDvdPrefix);
    }

    public static boolean isVideoTop() {
        return isAppTopByPrefix(DataApp.sAppVideoPlayerPrefix);
    }

    public static boolean isDvrTop() {
        return isAppTopByPrefix(DataApp.sAppDvrPrefix);
    }

    public static boolean isCarRadioTop() {
        return isAppTopByPrefix(DataApp.sAppCarRadioPrefix);
    }

    public static boolean isBtTop() {
        return isAppTopByPrefix(DataApp.sAppBtPrefix);
    }

    public static boolean isFrontCameraTop() {
        return isAppTopByPrefix(DataApp.sAppFrontCameraPrefix);
    }

    public static boolean isAuxTop() {
        return isAppTopByPrefix(DataApp.auxPackage);
    }

    /**
     * False for a null or empty name and for a package that is not installed. Otherwise returns
     * ApplicationInfo.enabled.
     */
    public static final boolean isInstalled(Context context, String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            ApplicationInfo applicationInfo = null;
            try {
                // Only NameNotFoundException is caught; any other failure, such as one from a null
                // context, propagates to the caller. Flag 0 asks for no extra metadata.
                applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (applicationInfo == null) {
                return false;
            } else {
                return applicationInfo.enabled;
            }
        }
        return false;
    }

    /**
     * Returns 2 when the start call returned and 0 when it threw.
     */
    public static int activityByIntent(Intent intent) {
        int returnCode = 0;
        try {
            addNewTaskFlags(intent);
            App.getInstance().startActivity(intent);
            returnCode = 2;
        } catch (Exception e) {
        }
        return returnCode;
    }

    public static void addNewTaskFlags(Intent intent) {
        // 270532608 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_RESET_TASK_IF_NEEDED (0x10000000 |
        // 0x00200000). NEW_TASK is required because every start here goes through the application
        // context, not an activity.
        intent.addFlags(270532608);
    }

    /**
     * The predicate of getRunningTasksByDisplay. Example: with displayId 0, a task on display 1 is
     * dropped, while a task whose field read throws is kept; with displayId 1 the latter is
     * dropped.
     */
    public static boolean matchesDisplayId(int displayId, ActivityManager.RunningTaskInfo info) {
        boolean matches = false;
        int taskDisplayId = 0;
        try {
            // displayId is read by reflection from TaskInfo. If that fails, the task counts as
            // display 0, so every task then matches display 0.
            Object o = new ReflexField<>("android.app.TaskInfo", "displayId").getFieldValue(info);
            // A null field value makes this unboxing throw too, which also leaves taskDisplayId at
            // 0.
            taskDisplayId = (Integer) o;
        } catch (Exception e) {
        }
        if (taskDisplayId == displayId) {
            matches = true;
        }
        return matches;
    }


    /**
     * pkg must not be null, since pkg.equals runs before any other check. Example: pkg "a.b"
     * counts as on top both for top package "a.b" and for "a.bc".
     */
    public static boolean isAppTopByPrefix(String pkg) {
        boolean isOnTop = false;
        // For the right camera on chip codes 11 and 12, the answer comes from the
        // persist.fyt.right.check property ("1" means on top), not from the task list.
        if (pkg.equals(DataApp.sAppRightCameraPrefix) && (DataChip.getChipId() == 11 || DataChip.getChipId() == 12)) {
            // An unset property reads as the default "0", so the camera then counts as not on top.
            if (SystemProperties.get("persist.fyt.right.check", "0").equals("1")) {
                isOnTop = true;
            } else {
                isOnTop = false;
            }
        } else {
            // This is a prefix match, so a package also counts as on top when a longer package
            // name starting with it is on top. Callers that need an exact match compare
            // topApp() with equals afterwards.
            isOnTop = topApp().startsWith(pkg);
        }
        return isOnTop;
    }

    /**
     * Starts the package's launch intent. Returns 0 for a null or blank name or when the start
     * throws. Returns 1 when the package is already on top, and 2 when the start was issued or the
     * package has no launch intent.
     */
    public static int activityByPackageName(String packageName) {
        int returnCode = 0;
        // A name made only of spaces returns 0 here; otherwise the untrimmed name is used for the
        // top test and the lookup.
        if (packageName != null && !"".equals(packageName.trim())) {
            // The embedded package is relaunched even when it is already the top package. Any
            // other package already on top returns 1 without a start.
            if (isEmbeddedApp(packageName) || !topApp().equals(packageName)) {
                Intent intent;
                int returnCode2;
                try {
                    intent = ObjApp.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent == null) {
                        return 2;
                    }
                    addNewTaskFlags(intent);
                    // Clears the package restriction for this one app. The component set by
                    // getLaunchIntentForPackage stays on the intent.
                    if ("com.papago.M11SGMY".equals(packageName)) {
                        intent.setPackage(null);
                    }
                    App.getInstance().startActivity(intent);
                    // returnCode2 is 1 only when sPhoneWork is exactly 1, and returnCode becomes 1
                    // only when weCatState is set; these two values serve only the PiP test below.
                    if (DataBt.sPhoneWork != 1) {
                        returnCode2 = 0;
                    } else {
                        returnCode2 = 1;
                    }
                    if (DataBt.weCatState) {
                        returnCode = 1;
                    }
                    // The PiP page is shown when a Bluetooth call is active or the debug flag is
                    // set. The return value is 2 either way.
                    if ((returnCode | returnCode2) != 0) {
                        btShowPip();
                    }
                    returnCode = 2;
                } catch (Exception e) {
                    // Failures in the lookup, in the start or in btShowPip, which runs inside this
                    // try, all land here and return 0, even when the activity had already started.
                    return 0;
                }
                return returnCode;
            } else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * No flags are added. Returns 0 when the package is disabled or missing, has no launch intent,
     * or the start throws.
     */
    public static int startApplicationByPkg(String packageName) {
        if (!isInstalled(App.getInstance(), packageName)) {
            return 0;
        }
        Intent launchIntent = App.getInstance().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                App.getInstance().startActivity(launchIntent);
                return 2;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Example: with sDvdEnable 0 this returns 3, with dvdOpen 0 it returns 4, and with the navi
     * package on top it returns 1 without starting anything.
     */
    public static int navi() {
        int result = launchAppByName(DataApp.navAction);
        return result;
    }

    /**
     * Runs through launchAppByName, so the DVD state checks apply when the delay expires, not when
     * it is posted.
     */
    public static void postDelayedNaviLaunch(int delayMillis) {
        // The posted runnable discards the code from launchAppByName, and no reference to it is
        // kept, so this post cannot be removed from here.
        HandlerUI.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                JumpPage.launchAppByName(DataApp.navAction);
            }
        }, delayMillis);
    }

    /**
     * Order matters: a video app already on top returns 1 even when entryEnabled is 0, which
     * blocks only new starts.
     */
    public static int videoPlayer() {
        if (isVideoTop()) {
            return 1;
        }
        if (DataMain.entryEnabled == 0) {
            return 0;
        }
        return activityByIntentName(DataApp.sActionVideoPlayer);
    }

    /**
     * Unlike videoPlayer, a call while the video app is on top goes back to the previous app.
     */
    public static int toggleVideoApp() {
        if (isVideoTop()) {
            bringFrontToBack();
            return 2;
        }
        // As in videoPlayer, entryEnabled 0 blocks only the start; the return to the previous task
        // above runs regardless.
        if (DataMain.entryEnabled == 0) {
            return 0;
        }
        return activityByIntentName(DataApp.sActionVideoPlayer);
    }

    /**
     * The audio player is found by prefix but started by sActionAudioPlayer, a separate action
     * string.
     */
    public static int audioPlayer() {
        if (isMusicTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.sActionAudioPlayer);
    }

    /**
     * The on-top test is the audio player prefix, not the media package, so the media start is
     * skipped with 1 while the audio player is in front; sAppMedia serves here as the action name.
     */
    public static int launchMediaApp() {
        if (isMusicTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.sAppMedia);
    }

    /**
     * The DVD prefix doubles as the intent action, so the DVD app has to declare an action with
     * exactly that name.
     */
    public static int dvd() {
        if (isDvdTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.sAppDvdPrefix);
    }

    public static int eq() {
        if (isEqTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.eqAction);
    }

    public static int launchAvApp() {
        if (isAvTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.avAction);
    }

    public static int aux() {
        if (isAuxTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.auxAction);
    }

    /**
     * The tuner type is checked first, so with sTvType 0 the result is 3 even while the tuner is
     * on top.
     */
    public static int tv() {
        // Returns 3, without starting anything, while DataTv.sTvType is 0.
        if (DataTv.sTvType == 0) {
            return 3;
        }
        if (isTunerTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.sAppTvPrefix);
    }

    /**
     * Returns 3 while sDvdEnable is 0 and 4 while dvdOpen is 0, checked in that order. The on-top
     * test is always navigation, whatever action is passed.
     */
    public static int launchAppByName(String actionName) {
        if (DataDvd.sDvdEnable == 0) {
            return 3;
        }
        if (DataDvd.dvdOpen == 0) {
            return 4;
        }
        // Example: with sDvdEnable 1, dvdOpen 1 and the navi package on top,
        // launchAppByName(DataApp.auxAction) returns 1 and aux is not started.
        if (isNavTop()) {
            return 1;
        }
        return activityByIntentName(actionName);
    }

    /**
     * Explicit MAIN/LAUNCHER start of one component with the same task flags as addNewTaskFlags; a
     * component that does not exist makes startActivity throw, which is logged and reported as 0.
     */
    public static final int startActivityWithComp(String packageName, String className) {
        int returnCode = 0;
        ComponentName componentName = new ComponentName(packageName, className);
        Intent mainIntent = new Intent("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        mainIntent.setComponent(componentName);
        mainIntent.addFlags(270532608);
        try {
            App.getInstance().startActivity(mainIntent);
            returnCode = 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnCode;
    }

    /**
     * The DVR prefix is passed as a full package name, so the exact top test inside
     * activityByPackageName applies and a DVR already in front returns 1.
     */
    public static int dvr() {
        return activityByPackageName(DataApp.sAppDvrPrefix);
    }

    public static int ExDvr() {
        return activityByPackageName(DataApp.sAppOutDvrPrefix);
    }

    public static int canbus() {
        return activityByPackageName("com.valdetra.canbus");
    }

    /**
     * fileManagerTop returns 1 first, using the same exact test that activityByPackageName would
     * otherwise repeat with a second task query.
     */
    public static int carUsb() {
        if (fileManagerTop()) {
            return 1;
        }
        return activityByPackageName(DataApp.fileManagerPackage);
    }

    /**
     * Defaults to 1 when the package cannot be looked up.
     */
    public static int getVerCode(String pkg) {
        int vercode = 1;
        try {
            vercode = ObjApp.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vercode;
    }

    /**
     * Starts an implicit activity by action name. Returns 0 for a null or blank action or when the
     * start throws, such as when no activity matches, and 2 otherwise.
     */
    public static int activityByIntentName(String actionName) {
        int returnCode = 0;
        if (actionName != null && !"".equals(actionName.trim())) {
            try {
                Intent intent = new Intent(actionName);
                addNewTaskFlags(intent);
                // The log line is written before the start, so it also appears for actions that
                // then fail and return 0.
                Print.jumpPage("activityByIntentName " + actionName);
                App.getInstance().startActivity(intent);
                returnCode = 2;
                return returnCode;
            } catch (Exception e) {
                return returnCode;
            }
        }
        return returnCode;
    }

    /**
     * Action 13 of AppByAppId. The handler is called with code 1 and with null arrays and a null
     * extra, so implementations must accept null payloads.
     */
    public static void handleDefault() {
        // The key handler gets the first chance. The primary UI starts only when no handler is set
        // or it returns false.
        if (keyHandler == null || !keyHandler.onHandle(1, null, null, null, null)) {
            carUI();
        }
    }

    public static void doNothing() {

    }

    public static int launchHomeApp() {
        if (isHomeTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.homeAction);
    }

    /**
     * Returns 2 whether or not the calibration service was started.
     */
    public static int cali() {
        // A missing or disabled calibration package makes serviceByActionAndPkg return without
        // starting anything, and any start failure is swallowed there.
        serviceByActionAndPkg("com.valdetra.screen.cali", "com.valdetra.calibration");
        return 2;
    }

    public static int allApps() {
        // The update 133/529 goes out before the start, so it is sent even when the action start
        // then fails and 0 is returned.
        HandlerMain.update(133, 529);
        return activityByIntentName("com.valdetra.home");
    }

    /**
     * Starts the upload service of its target package with the extra state "on", only when that
     * package is installed and enabled; a start failure is logged and ignored.
     */
    public static void notifyChinaMobileUpload() {
        if (isInstalled(App.getInstance().getApplicationContext(), "com.ilincar.data.chinamobile")) {
            Intent intent = new Intent();
            intent.setAction("com.android.upload.FYTService");
            intent.setPackage("com.ilincar.data.chinamobile");
            intent.putExtra("state", "on");
            try {
                App.getInstance().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null player package does nothing, and an empty one hands app id 10 to sCmd. Both
     * cases return 1.
     */
    public static int thirdPlayer() {

        if (DataMain.sLastTopThirdPlayer == null) {
            return 1;
        }
        if (DataMain.sLastTopThirdPlayer.isEmpty()) {
            DataMain.sCmd.appId(10);
            return 1;
        }
        // Exact top test through isThirdPlayerTop; otherwise the remembered package goes through
        // activityByPackageName and its PiP handling.
        if (isThirdPlayerTop()) {
            return 1;
        }
        return activityByPackageName(DataMain.sLastTopThirdPlayer);
    }

    /**
     * topApp().equals with a null package gives false, so a null sLastTopThirdPlayer is never on
     * top.
     */
    public static boolean isThirdPlayerTop() {

        if (isAppTop(DataMain.sLastTopThirdPlayer)) {
            return true;
        }
        return false;
    }

    /**
     * launchMode is 0 until assigned, so by default this only opens car settings and never goes
     * back.
     */
    public static void carSettings() {
        // Mode 0 only opens car settings, and mode 1 toggles them. Other values do nothing.
        switch (launchMode) {
            case 0:
                if (!isCarSettingsTop()) {
                    activityByIntentName(DataApp.sAppCarSettingsPrefix);
                }
                break;
            case 1:
                if (isCarSettingsTop()) {
                    bringFrontToBack();
                } else {
                    activityByIntentName(DataApp.sAppCarSettingsPrefix);
                }
                break;
        }
    }

    /**
     * Reached from handleDefault when no keyHandler consumes code 1; the start uses
     * sActionCarVideo, while the top test uses sAppCarVideoPrefix.
     */
    public static int carUI() {
        if (isCarUiTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.sActionCarVideo);
    }

    /**
     * The codes of both paths are dropped, so action 1 of AppByAppId reports 2 whether or not a
     * radio started.
     */
    public static void radio() {
        // The car radio path is skipped only when the canbus id is 0 and HandlerStore entry 147 reads 0.
        if (DataCanbus.sCanbusId == 0 && HandlerStore.armLoad(147, 0) == 0) {
            if (isRadioTop()) {
                return;
            }
            activityByIntentName(DataApp.sActionRadio);
        } else {
            carRadio();
        }
    }

    public static int carRadio() {
        if (isCarRadioTop()) {
            return 1;
        }
        return activityByIntentName(DataApp.sAppCarRadioPrefix);
    }

    public static void frontCamera() {
        // Without the front-video app installed, the request goes out as key 591 instead, after
        // the debounce is reset.
        if (!isInstalled(App.getInstance(), DataApp.sAppFrontCameraPrefix)) {
            KeyEventManager.getInstance().clearlastEventTime();
            KeyEventManager.getInstance().disphandleEvent(591);
            return;
        }
        // The install check and launchOrRestore both use sAppFrontCameraPrefix, once as a package
        // and once as an action name.
        launchOrRestore(DataApp.sAppFrontCameraPrefix);
    }

    public static void rearCamera() {
        // Without the alternate front-video app installed, the request goes out as key 592
        // instead, after the debounce is reset.
        if (!isInstalled(App.getInstance(), DataApp.sAppLeftCameraPrefix)) {
            KeyEventManager.getInstance().clearlastEventTime();
            KeyEventManager.getInstance().disphandleEvent(592);
            return;
        }
        // Same dual use as in frontCamera: sAppLeftCameraPrefix is checked as a package and then
        // started as an action inside launchOrRestore.
        launchOrRestore(DataApp.sAppLeftCameraPrefix);
    }

    public static void doNothingAlso() {
    }

    /**
     * A blockState other than 0 turns the call into a no-op. The first branch tests by prefix and
     * the second exactly, so a longer package that only starts with the prefix neither starts nor
     * returns.
     */
    public static void CarUICamera() {
        if (DataMain.blockState == 0) {
            if (!isAppTopByPrefix(DataApp.sAppCarVideoPrefix)) {
                // The package name is passed as an intent action, so the target has to declare an
                // action with that name.
                activityByIntentName(DataApp.sAppCarVideoPrefix);
            } else if (DataApp.sAppCarVideoPrefix.equals(topApp()) && !Utils.isEmptyStr(lastApp())) {
                // When the previous app is a home app, navigation is paused instead of launching
                // home.
                if (isHome(lastApp())) {
                    KeyEventManager.getInstance().clearlastEventTime();
                    ToolkitApp.pauseNavigation();
                    return;
                }
                startApplicationByPkg(lastApp());
            }
        }
    }

    /**
     * Toggle: starts packageName by action when it is not on top, and goes back to the last app
     * when it is exactly the top package.
     */
    public static void launchOrRestore(String packageName) {
        // Example: packageName "a.b" with "a.bc" on top fails both branches, and nothing happens;
        // with "a.b" on top and a home app as lastApp, navigation is paused.
        if (DataMain.blockState == 0 && !Utils.isEmptyStr(packageName)) {
            if (!isAppTopByPrefix(packageName)) {
                activityByIntentName(packageName);
            } else if (packageName.equals(topApp()) && !Utils.isEmptyStr(lastApp())) {
                if (isHome(lastApp())) {
                    KeyEventManager.getInstance().clearlastEventTime();
                    ToolkitApp.pauseNavigation();
                    return;
                }
                startApplicationByPkg(lastApp());
            }
        }
    }

    /**
     * Same toggle as launchOrRestore, but starts through the package's launch intent.
     */
    public static void switchAppByPkg(String packageName) {
        // Unlike launchOrRestore, the exact-top branch is entered even with an empty lastApp,
        // where it only logs.
        if (DataMain.blockState == 0 && !Utils.isEmptyStr(packageName)) {
            if (!isAppTopByPrefix(packageName)) {
                activityByPackageName(packageName);
            } else if (packageName.equals(topApp())) {
                // Each lastApp and topApp call queries again, so the logged values can differ from
                // the ones the branch tests.
                Log.e("Launcher", "last app:" + lastApp() + " topApp:" + topApp() + " pkg:" + packageName);
                if (!Utils.isEmptyStr(lastApp())) {
                    if (isHome(lastApp())) {
                        KeyEventManager.getInstance().clearlastEventTime();
                        ToolkitApp.pauseNavigation();
                    } else {
                        startApplicationByPkg(lastApp());
                    }
                }
            }
        }
    }

    /**
     * on starts the right camera only if it is not on top. off acts only when the camera is
     * exactly the top package.
     */
    public static void handleOnOff(boolean on) {
        if (DataMain.blockState == 0) {
            // Unlike rightCamera there is no chip check, and off pauses navigation instead of
            // restoring lastApp.
            if (on && !isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                activityByIntentName(DataApp.sAppRightCameraPrefix);
            } else if (!on && DataApp.sAppRightCameraPrefix.equals(topApp())) {
                KeyEventManager.getInstance().clearlastEventTime();
                ToolkitApp.pauseNavigation();
            }
        }
    }

    public static void recentTask() {
        // Sends the platform app-switch key through ToolkitApp rather than starting an activity.
        ToolkitApp.onKey(KeyEvent.KEYCODE_APP_SWITCH);
    }

    public static void rightCamera() {
        if (DataMain.blockState == 0) {
            // Chip codes 11 and 12 drive the right camera through the canbus layer instead of an
            // activity.
            if (DataChip.getChipId() != 11 && DataChip.getChipId() != 12) {
                if (!isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    activityByIntentName(DataApp.sAppRightCameraPrefix);
                } else if (DataApp.sAppRightCameraPrefix.equals(topApp()) && !Utils.isEmptyStr(lastApp())) {
                    if (isHome(lastApp())) {
                        KeyEventManager.getInstance().clearlastEventTime();
                        ToolkitApp.pauseNavigation();
                        return;
                    }
                    startApplicationByPkg(lastApp());
                }
            } else if (isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                HandlerCanbus.CloseRightCamera();
            } else {
                HandlerCanbus.OpenRightCamera();
            }
        }
    }

    public static void switchNaviTopBack() {
        // A null sNaviPackage never equals topApp, so the call then ends in relaunchCurrentApp,
        // which sends app id 0.
        String packageName = DataMain.sNaviPackage;
        // With the txz UI property set and a navi package configured, the request goes out as
        // command 133/525 and nothing is launched here.
        if (Utils.getPropForBoolean("persist.fyt.ui.txz", false) && !Utils.isEmptyStr(packageName)) {
            HandlerMain.update(133, 525);
            return;
        }
        // An embedded package in a visible pinned stack is relaunched rather than toggled away.
        if (isPinnedStackVisible() && isEmbeddedApp(packageName)) {
            relaunchCurrentApp();
        } else if (topApp().equals(packageName)) {
            bringFrontToBack();
        } else {
            relaunchCurrentApp();
        }
    }

    /**
     * Exact equality, unlike isAppTopByPrefix; a null packageName compares false.
     */
    public static boolean isAppTop(String packageName) {
        return topApp().equals(packageName);
    }

    /**
     * Return codes follow the launchers: 0 nothing started, 1 already on top, 2 started or
     * handled, 3 and 4 blocked by tuner power or DVD state.
     */
    public static int AppByAppId(int action) {
        // While a Bluetooth call is active, every action except 2 (dial) is swallowed and reported
        // as handled.
        if (DataBt.sPhoneWork != 0 && action != 2) {
            // Example: with sPhoneWork 1, AppByAppId(4) returns 2 here and navi never runs, while
            // AppByAppId(2) still reaches btPageDialByKey.
            return 2;
        }
        // Actions 1, 2, 3, 12 and 13 report 2 whatever their method did; the others pass their
        // launcher's code through.
        switch (action) {
            case 1:
                radio();
                return 2;
            case 2:
                btPageDialByKey();
                return 2;
            case 3:
                btPageBtAvForce();
                return 2;
            case 4:
                return navi();
            case 5:
                return videoPlayer();
            case 6:
                return tv();
            case 7:
                return launchMediaApp();
            case 8:
                return audioPlayer();
            case 9:
                return aux();
            case 10:
                return thirdPlayer();
            case 11:
                return carRadio();
            case 12:
                postDelayedRestart();
                return 2;
            case 13:
                handleDefault();
                return 2;
            // Unknown ids, including 0 and negatives, start nothing and return 0.
            default:
                return 0;
        }
    }

    public static void canbusUp() {
        // The start result is dropped, so callers get no sign whether the update screen opened.
        activityByIntentName("com.valdetra.canbus.update");
    }

    /**
     * startService with an implicit intent throws on Android 5.0 and later. The retry sets the
     * package explicitly, and does nothing if that package is not enabled.
     */
    public static void startServiceOrFallback(String action, String pkg) {
        try {
            App.getInstance().startService(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback adds the install check, so a disabled or missing package ends silently
            // there.
            serviceByActionAndPkg(action, pkg);
        }
    }

    public static void startAirService() {
        serviceByActionAndPkg("com.valdetra.air.AirService", "com.valdetra.air");
    }

    /**
     * Passes a null key and value, so no extra is ever attached; the install check lives in
     * startServiceWithExtra.
     */
    public static void serviceByActionAndPkg(String action, String pkg) {
        startServiceWithExtra(action, pkg, null, null);
    }

    public static void startServiceWithExtra(String action, String pkg, String key, String value) {
        Context context = App.getInstance();
        // isInstalled also requires the app to be enabled, so a disabled package is skipped
        // without any log.
        if (!isInstalled(context, pkg)) {
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(pkg);
        // The extra is attached only when both key and value are non-empty. Start failures are
        // ignored.
        if (!Utils.isEmptyStr(key) && !Utils.isEmptyStr(value)) {
            intent.putExtra(key, value);
        }
        try {
            context.startService(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * True when pkg has a service that the class name, or else the action, resolves to.
     */
    public static boolean existService(String pkg, String clz, String action) {
        // A non-null clz wins and action is ignored; the resolution uses flag 0 and only queries,
        // so the service is never started.
        Intent intent = clz != null ? new Intent().setComponent(new ComponentName(pkg, clz)) : new Intent(action).setPackage(pkg);
        List<ResolveInfo> services = ObjApp.getPackageManager().queryIntentServices(intent, 0);
        return services != null && !services.isEmpty();
    }

    /**
     * Explicit component start after the same install check; startService failures are swallowed,
     * so callers get no signal.
     */
    public static void serviceByComponent(String packageName, String className) {
        Context context = App.getInstance();
        if (!isInstalled(context, packageName)) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        try {
            context.startService(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Waits five seconds before starting the canbus service.
     */
    public static void delayedCanbusStart() {
        // Goes through startServiceOrFallback, so if the implicit start throws, the retry sets the
        // package and applies the install check.
        HandlerRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                JumpPage.startServiceOrFallback("com.android.winca.canbus", "com.winca.canbus");
            }
        }, 5000L);
    }

    /**
     * Implicit broadcast with no package and no flags, so receivers in stopped packages do not get
     * it, unlike with broadcastByIntentName.
     */
    public static void sendBroadcastAction(String action) {
        App.getInstance().sendBroadcast(new Intent(action));
    }

    public static void broadcastExtra(String action, String extra, int value) {
        // The int goes straight onto the intent, while sendCommandBroadcast wraps its int in a
        // Bundle; receivers read both the same way with getIntExtra.
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        App.getInstance().sendBroadcast(intent);
    }

    public static void startCardvrService() {
        serviceByActionAndPkg("com.ankai.cardvr.service.ProxyService", "com.ankai.cardvr");
    }

    public static void startTxzService() {
        serviceByActionAndPkg("com.txznet.adapter.BootService", "com.txznet.txz");
    }

    /**
     * Convenience overload on the application context, with the same enabled rule.
     */
    public static final boolean isInstalled(String packageName) {
        if (isInstalled(App.getInstance(), packageName)) {
            return true;
        }
        return false;
    }

    public static void startMarketPush() {
        serviceByActionAndPkg("com.valdetra.market.StartPushService", "com.valdetra.market");
    }

    public static void restartWidgetServices() {
        // Two separate starts, RestartService2 first; each does its own install check and ignores
        // failures.
        serviceByActionAndPkg("com.valdetra.widget.RestartService2", "com.valdetra.widget");
        serviceByActionAndPkg("com.valdetra.widget.RestartService", "com.valdetra.widget");
    }

    public static void restartAssistantService() {
        ComponentName cn = new ComponentName("com.ecar.assistantnew", "com.ecar.assistantnew.service.BootService");
        try {
            // One try covers both calls, so if stopService throws, the start is skipped and only
            // the stack trace is logged.
            Intent intent = new Intent();
            intent.setComponent(cn);
            // Stopping before starting makes the service go through a fresh create rather than
            // only another start call.
            App.getInstance().stopService(intent);
            App.getInstance().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void broadcastByIntentName(final String action, final String packageName) {
        // Sent only when the target package is installed and enabled; setPackage limits delivery
        // to that package.
        if (isInstalled(App.getInstance(), packageName)) {
            final Intent intent = new Intent(action);
            intent.setPackage(packageName);
            // 32 is Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the receiver gets the broadcast even
            // if its package is in the stopped state.
            intent.addFlags(32);
            App.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * The BT helpers send their cmd values on this one action through here: btShowPip 1,
     * btPageDialByKey 2, btPageDialByWork 3, launchBtVideo 4 and btPageBtAvForce 5. Each goes out
     * before that helper's own start.
     */
    public static void sendCommandBroadcast(String actionName, String key, int value) {
        Intent intent = new Intent(actionName);
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        intent.putExtras(bundle);
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * This is action 12 of AppByAppId. resetRunnable runs two seconds later.
     */
    public static void postDelayedRestart() {
        HandlerRemove.getInstance().postDelayed(resetRunnable, 2000L);
    }

    /**
     * go2AndroidInfo and settings open the same Settings.ACTION_SETTINGS screen.
     */
    public static void go2AndroidInfo() {
        activityByIntentName(Settings.ACTION_SETTINGS);
    }

    public static void timeSetting() {
        activityByIntentName(Settings.ACTION_DATE_SETTINGS);
    }

    public static void settings() {
        activityByIntentName(Settings.ACTION_SETTINGS);
    }

    public static void startFytGesture() {
        try {
            Intent intent = new Intent("com.valdetra.accessibility.servicestate");
            intent.putExtra("package_name", "com.valdetra.fytgesture");
            intent.putExtra("class_name", "com.valdetra.fytgesture.AccessibilityServiceGesture");
            // 268435456 is 0x10000000, FLAG_ACTIVITY_NEW_TASK, here on a broadcast intent;
            // setFlags replaces any flags set before rather than adding to them.
            intent.setFlags(268435456);
            intent.putExtra("enable", true);
            App.getInstance().sendBroadcast(intent);
        } catch (Exception ignored) {
        }
    }

    public static void startHaoGuObd() {
        startApplicationByPkg("com.yh.devicehelper");
    }

    public static void startCheXunWang() {
        startApplicationByPkg("com.cpsdna.mirror");
    }

    /**
     * The choice goes by DataMain.sVoicePkg.
     */
    public static void launchVoiceAssistant(String pkg) {
        if (Utils.equals(DataMain.sVoicePkg, "com.valdetra.voice")) {
            serviceByActionAndPkg("com.sql.speech.dialog_show", "com.valdetra.voice");
        } else if (Utils.equals(DataMain.sVoicePkg, "com.txznet.smartadapter")) {
            sendBroadcastAction("txz.intent.action.smartwakeup.triggerRecordButton");
        } else if (Utils.equals(DataMain.sVoicePkg, "com.google.android.googlequicksearchbox")) {
            // Example: with sVoicePkg set to the googlequicksearchbox package, VOICE_ASSIST is
            // started as an action; any unmatched value is launched through its launch intent by
            // package.
            activityByIntentName("android.intent.action.VOICE_ASSIST");
        } else {
            startApplicationByPkg(DataMain.sVoicePkg);
        }
    }

    public static void launchVoiceWakeup() {
        // Nothing starts during a call or while KeyEventNotify event 7 holds. An active Carlink
        // session forwards key 576 instead.
        if (DataBt.sPhoneWork == 1) {
            return;
        }
        if (KeyEventNotify.getInstance().handleEvent(7)) {
            return;
        }
        CarLink carlinkManager = CarLink.getInstance();
        if (carlinkManager.isEnabled() && carlinkManager.getLinkType() > 0) {
            KeyEventManager.getInstance().clearlastEventTime().disphandleEvent(576);
            return;
        }
        // Order: the configured voice package, then the com.valdetra.voice, txznet adapter and
        // smartadapter targets.
        String voicePackage = DataMain.sVoicePkg;
        // The configured package is used only if it is installed and enabled; otherwise the fixed
        // list below is tried.
        if (!Utils.isEmptyStr(voicePackage) && isInstalled(App.getInstance(), voicePackage)) {
            if (Utils.equals(voicePackage, "com.atoto.speechtotext")) {
                serviceByActionAndPkg("com.atoto.speechtotext.wakeup", "com.atoto.speechtotext");
            } else {
                launchVoiceAssistant(voicePackage);
            }
        } else if (isInstalled(App.getInstance(), "com.valdetra.voice")) {
            serviceByActionAndPkg("com.sql.speech.dialog_show", "com.valdetra.voice");
        } else if (isInstalled(App.getInstance(), "com.txznet.adapter")) {
            serviceByActionAndPkg("com.sql.speech.dialog_show", "com.txznet.adapter");
        } else if (isInstalled(App.getInstance(), "com.txznet.smartadapter")) {
            sendBroadcastAction("txz.intent.action.smartwakeup.triggerRecordButton");
        } else if (!ZLink.getInstance().isUsing() && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
            // sVoicePkg is read again; since the first branch already failed for it, it is
            // normally empty or not installed here, so the fallback apps below are tried.
            voicePackage = DataMain.sVoicePkg;
            if (Utils.isEmptyStr(voicePackage) || !isInstalled(App.getInstance(), voicePackage)) {
                if (isInstalled(App.getInstance(), "com.tnt.hongsenapi")) {
                    startApplicationByPkg("com.tnt.hongsenapi");
                    return;
                } else if (isInstalled(App.getInstance(), "com.google.android.googlequicksearchbox")) {
                    activityByIntentName("android.intent.action.VOICE_ASSIST");
                    return;
                } else {
                    return;
                }
            }
            if (Utils.equals(voicePackage, "com.atoto.speechtotext")) {
                serviceByActionAndPkg("com.atoto.speechtotext.wakeup", "com.atoto.speechtotext");
            } else {
                launchVoiceAssistant(voicePackage);
            }
        } else {
            KeyEventManager.getInstance().clearlastEventTime().disphandleEvent(576);
        }
    }

    /**
     * Same order as launchVoiceWakeup but without the CarPlay condition. When no assistant is
     * installed, nothing happens.
     */
    public static void va() {
        if (DataBt.sPhoneWork == 1) {
            return;
        }
        if (KeyEventNotify.getInstance().handleEvent(7)) {
            return;
        }
        CarLink carlinkManager = CarLink.getInstance();
        if (carlinkManager.isEnabled() && carlinkManager.getLinkType() > 0) {
            KeyEventManager.getInstance().clearlastEventTime().disphandleEvent(576);
            return;
        }
        String voicePackage = DataMain.sVoicePkg;
        if (!Utils.isEmptyStr(voicePackage) && isInstalled(App.getInstance(), voicePackage)) {
            if (Utils.equals(voicePackage, "com.atoto.speechtotext")) {
                serviceByActionAndPkg("com.atoto.speechtotext.wakeup", "com.atoto.speechtotext");
            } else {
                launchVoiceAssistant(voicePackage);
            }
        } else if (isInstalled(App.getInstance(), "com.valdetra.voice")) {
            serviceByActionAndPkg("com.sql.speech.dialog_show", "com.valdetra.voice");
        } else if (isInstalled(App.getInstance(), "com.txznet.adapter")) {
            serviceByActionAndPkg("com.sql.speech.dialog_show", "com.txznet.adapter");
        } else if (isInstalled(App.getInstance(), "com.txznet.smartadapter")) {
            sendBroadcastAction("txz.intent.action.smartwakeup.triggerRecordButton");
        } else if (isInstalled(App.getInstance(), "com.tnt.hongsenapi")) {
            startApplicationByPkg("com.tnt.hongsenapi");
        } else if (isInstalled(App.getInstance(), "com.google.android.googlequicksearchbox")) {
            activityByIntentName("android.intent.action.VOICE_ASSIST");
        }
    }

    public static void startDvrRecording() {
        // The broadcast follows the service start request at once without waiting for it, and it
        // is sent even when the DVR package is missing.
        serviceByActionAndPkg("com.valdetra.dvr.StartDvrService", "com.valdetra.dvr");
        App.getInstance().sendBroadcast(new Intent("com.valdetra.dvr.startRecording"));
    }

    public static void startVoiceService() {
        serviceByActionAndPkg("com.valdetra.voice.VoiceService", "com.valdetra.voice");
    }

    public static void btPageDialByWork() {
        // Suppressed while CarPlay is visible or Carlink is on top. The cmd broadcast goes out
        // before the service start.
        if (!ZLink.getInstance().isUsing() && !CarLink.getInstance().isUsing()) {
            android.util.Log.e("BT", "================>>>>  SHOW PAGE ");
            sendCommandBroadcast("com.valdetra.ms.bt", "cmd", 3);
            serviceByActionAndPkg("com.valdetra.bt.bywork", "com.valdetra.bt");
        }
    }

    public static void btShowPip() {
        // Called from activityByPackageName after a launch; it has the same guards as
        // btPageDialByWork, but with cmd 1 and the pip action.
        if (!ZLink.getInstance().isUsing() && !CarLink.getInstance().isUsing()) {
            android.util.Log.e("BT", "================>>>>  SHOW PIP ");
            sendCommandBroadcast("com.valdetra.ms.bt", "cmd", 1);
            serviceByActionAndPkg("com.valdetra.bt.pip", "com.valdetra.bt");
        }
    }

    public static void launchMusicWidget() {
        serviceByActionAndPkg("com.valdetra.music.Widget", "com.valdetra.music");
    }


    public static void btPageBtAvForce() {
        // cmd 5 is broadcast on every path, before the route is chosen.
        sendCommandBroadcast("com.valdetra.ms.bt", "cmd", 5);
        // Route order: the media app, then the BT activity when btAvPreferred, then the service in
        // com.valdetra.video on platform id 41, else the service in com.valdetra.bt.
        if (hasMediaApp()) {
            Intent intent = new Intent("com.valdetra.btav");
            intent.setPackage("com.valdetra.media");
            activityByIntent(intent);
        } else if (DataMain.btAvPreferred) {
            Intent intent = new Intent("com.valdetra.bt");
            intent.putExtra("launcher", "btav");
            activityByIntent(intent);
        } else if (DataChip.getPlatformId() == 41) {
            serviceByActionAndPkg("com.valdetra.bt.byav.force", "com.valdetra.video");
        } else {
            serviceByActionAndPkg("com.valdetra.bt.byav.force", "com.valdetra.bt");
        }
    }

    public static void launchBtVideo() {
        // Same platform 41 split as btPageBtAvForce, but without the media app or btAvPreferred
        // routes.
        sendCommandBroadcast("com.valdetra.ms.bt", "cmd", 4);
        if (DataChip.getPlatformId() == 41) {
            serviceByActionAndPkg("com.valdetra.bt.byav", "com.valdetra.video");
        } else {
            serviceByActionAndPkg("com.valdetra.bt.byav", "com.valdetra.bt");
        }
    }

    public static void btPageDialByKey() {
        // Nothing happens while CarPlay is visible or Carlink is on top.
        if (ZLink.getInstance().isUsing() || CarLink.getInstance().isUsing()) {
            return;
        }
        android.util.Log.e("BT", "================>>>>  btPageDialByKey ");
        sendCommandBroadcast("com.valdetra.ms.bt", "cmd", 2);
        // btAvPreferred opens the BT activity with the extra launcher=bt through activityByIntent,
        // which returns 0 silently when nothing matches; otherwise the bykey service starts.
        if (DataMain.btAvPreferred) {
            Intent intent = new Intent("com.valdetra.bt");
            intent.putExtra("launcher", "bt");
            activityByIntent(intent);
        } else {
            serviceByActionAndPkg("com.valdetra.bt.bykey", "com.valdetra.bt");
        }

    }

    public static void changeMusicPlayMode() {
        // Implicit service intent with no package; on Android 5.0 and later startService throws
        // for it, and the catch drops the error.
        Intent intent = new Intent("com.valdetra.music.MService");
        intent.putExtra("play_mode", "change");
        try {
            App.getInstance().startService(intent);
        } catch (Exception ex) {
        }
    }


    public static void refreshLastApp() {
        // Alias of relaunchCurrentApp, so it relaunches DataMain.sNaviPackage rather than reading
        // lastApp.
        relaunchCurrentApp();
    }

    public static void relaunchCurrentApp() {
        // Example: with sNaviPackage empty, app id 0 goes to sCmd at once; with it set, not
        // embedded and already on top, activityByPackageName returns 1 and nothing else happens.
        String packageName = DataMain.sNaviPackage;
        if (packageName != null && !packageName.equals("")) {
            // activityByPackageName returns 1, not 0, when the package is already on top. Only a blank
            // name or a failed start falls back to app id 0.
            if (activityByPackageName(packageName) == 0) {
                DataMain.sCmd.appId(0);
            }
        } else {
            DataMain.sCmd.appId(0);
        }
    }

    public static void bringFrontToBack() {
        // Up to six display-0 tasks are fetched, but only indices 1 and 2 are ever used.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = getRunningTasksByDisplay(6, 0);
        // Index 0 is the current task and index 1 the one to return to.
        if (runningTaskInfos != null) {
            // With fewer than two tasks there is nothing to go back to, so navigation is paused
            // instead.
            if (runningTaskInfos.size() < 2) {
                ToolkitApp.pauseNavigation();
                return;
            }
            try {
                Intent intent = new Intent();
                addNewTaskFlags(intent);
                if (isHome(runningTaskInfos.get(1).topActivity.getPackageName())) {
                    ToolkitApp.pauseNavigation();
                } else if ("com.valdetra.carinfo.CarInfoActivity".equals(runningTaskInfos.get(1).topActivity.getClassName())) {
                    if (runningTaskInfos.size() >= 3) {
                        intent.setComponent(runningTaskInfos.get(2).topActivity);
                    }
                } else {
                    intent.setComponent(runningTaskInfos.get(1).topActivity);
                }
                addNewTaskFlags(intent);
                App.getInstance().startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            ToolkitApp.pauseNavigation();
        }
    }

    public static void launchCurrentApp() {
        String packageName = DataMain.sNaviPackage;
        if (packageName != null && !packageName.equals("")) {
            try {
                // A package without a launch intent ends in the caught exception, so nothing
                // starts and there is no page fallback.
                Intent intent = ObjApp.getPackageManager().getLaunchIntentForPackage(packageName);
                // The extra is only added on portrait screens.
                if (ToolkitPlatform.isScreenPort() && DataMain.sNaviPackage.equals(packageName)) {
                    intent.putExtra("com.valdetra.fyt", "fytSecond");
                }
                addNewTaskFlags(intent);
                App.getInstance().startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            // Without a navi package, the request goes to sCmd as app id 0 instead.
            DataMain.sCmd.appId(0);
        }
    }

    /**
     * Matches every activity that resolves MAIN/HOME, so any installed home app counts, not only
     * the default one. Example: with two launchers installed, both of their package names return
     * true.
     */
    public static boolean isHome(String packageName) {
        List<String> packageList = new ArrayList<>();
        PackageManager pm = ObjApp.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        // 65536 is PackageManager.MATCH_DEFAULT_ONLY. The HOME query runs again on every call.
        for (ResolveInfo ri : pm.queryIntentActivities(intent, 65536)) {
            packageList.add(ri.activityInfo.packageName);
            // Each home package is also printed to standard output on every call.
            System.out.println(ri.activityInfo.packageName);
        }
        if (packageList.size() == 0) {
            return false;
        }
        return packageList.contains(packageName);
    }

    /**
     * True only with PiP support and pkg equal to getEmbeddedPackage().
     */
    public static boolean isEmbeddedApp(String pkg) {
        return JumpPage.hasPipSupport() && Utils.equals(pkg, JumpPage.getEmbeddedPackage());
    }


}
