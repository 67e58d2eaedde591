/*
 * Polls the foreground task on a dedicated thread about every 500 ms, keeps the current top
 * component and the package before it, and reacts when the top changes. Each poll goes through
 * pollTopActivity. On a difference from topComponent, it calls onTopAppChanged with the outgoing
 * and incoming package before storing the new component. onTopAppChanged updates the per-package
 * listeners held in DataApp and recomputes sNaviTop before firing EventTop.NE_NAVI_TOP. It then
 * picks an app id for DataMain.sCmd according to the kind of package on top. Every poll ends by
 * sending the MCU a code for the top package, and qualifying changes schedule pipCheckTask on the
 * UI handler.
 */
package monitor;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import bsp.HandlerBsp;
import module.bt.HandlerBt;
import module.bt.DataBt;
import plugins.CarLink;
import chip.HandlerChip;
import app.DataApp;
import app.HandlerApp;
import app.ToolkitApp;
import module.main.ICmdMain;
import module.main.CmdMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.ModuleSound;
import util.JumpPage;
import util.ITopListener;
import util.ToolkitMisc;
import java.util.concurrent.ConcurrentHashMap;
import util.HandlerUI;
import util.Utils;

import plugins.DabDev;
import plugins.ZLink;

import dev.ToolkitDev;

import java.util.List;

public class MonitorTop implements Runnable {
    /**
     * Creating this instance starts the polling thread, so class initialisation alone begins
     * polling. Each further call to the public constructor starts one more polling thread.
     */
    public static final MonitorTop instance = new MonitorTop();
    /**
     * Starts as an empty component. The first poll that finds a real activity counts as a change,
     * and a first poll that finds no task does not.
     */
    public ComponentName topComponent = new ComponentName("", "");
    /**
     * Holds the package that was on top before the most recent change of package. It keeps its
     * initial value until the first such change.
     */
    public String lastPackage = "";
    /**
     * Removes its own pending posts first, so at most one check is queued. It does nothing unless
     * callActive is exactly 1. If PiP cannot be shown, it brings com.valdetra.bt forward unless the
     * right camera package is already on top.
     */
    public final Runnable pipCheckTask = new Runnable() {
        @Override
        public void run() {
            // Drops any copy of this task still queued on the UI handler, so one run serves every
            // post made before it.
            HandlerUI.getInstance().removeCallbacks(this);
            if (DataBt.sPhoneWork != 1) {
                return;
            }
            boolean canShow = HandlerBt.needShowPip();
            if (DataBt.sPhoneWork == 1 && canShow) {
                SystemProperties.set("syu.bt.show.pip", "true");
            }
            if (!canShow) {
                // When PiP cannot be shown, the bt activity is opened by intent name instead. This
                // is skipped while a package matching sAppRightCameraPrefix is on top, which
                // leaves that package in front.
                if (!JumpPage.isAppTop(DataApp.sAppRightCameraPrefix)) {
                    JumpPage.activityByIntentName("com.valdetra.bt");
                }
            } else if (canShow && SystemProperties.getBoolean("syu.bt.show.pip", false)) {
                JumpPage.btShowPip();
            }
        }
    };

    public MonitorTop() {
        // run loops forever, so each constructed instance owns a thread that never ends.
        Thread thread = new Thread(this);
        thread.setName("MonitorTopApp");
        thread.start();
    }

    public static MonitorTop getInstance() {
        return instance;
    }


    /**
     * Sent on every poll, not only on change: 209 for a DAB package, 210 for targetPackage, 208
     * for anything else.
     */
    public final void reportTopPackage(String packageName) {
        // The DAB check comes first, so a DAB package reports 209 even if it also equals
        // targetPackage. From pollTopActivity, packageName is never null, because topComponent
        // only ever holds non-null components.
        if (DabDev.isDabPackage(packageName)) {
            ToolkitDev.writeMcu(1, 0, 209);
        } else if (packageName.equals(targetPackage)) {
            ToolkitDev.writeMcu(1, 0, 210);
        } else {
            ToolkitDev.writeMcu(1, 0, 208);
        }
    }
    /**
     * Holds 255 until the first top-app change, and 1 or 0 after that.
     */
    public static int sNaviTop = 255;
    /**
     * It is public, static and not final, so assigning it changes which package reports 210 from
     * the next poll on.
     */
    public static String targetPackage = "net.easyconn";
    /**
     * blocked only stops the switch of appHandler to state 10. Primary and secondary listeners and
     * the MCU messages still update during a call or in debug mode.
     */
    public static void onTopAppChanged(String oldPackage, String newPackage) {
        // Either sPhoneWork being 1 or weCatState being set is enough on its own to block the
        // switch to app id 10.
        boolean blocked = false;
        if (DataBt.sPhoneWork == 1) {
            blocked = true;
        }
        if (DataBt.weCatState) {
            blocked = true;
        }
        ConcurrentHashMap<String, ITopListener> stateMap = DataApp.stateMap;
        // The old package's listener is cleared before the new one is set. primaryState ends up
        // holding the new package's listener, or null.
        DataApp.primaryState = stateMap.get(oldPackage);
        // Both lookups may receive "" for a vanished task. pollTopActivity never passes null,
        // which matters because ConcurrentHashMap.get throws on a null key.
        if (DataApp.primaryState != null) {
            DataApp.primaryState.topChanged(false);
        }
        DataApp.primaryState = stateMap.get(newPackage);
        if (DataApp.primaryState != null) {
            DataApp.primaryState.topChanged(true);
        }
        // The secondary listener is cleared from the previously stored one, not looked up by
        // oldPackage, and is tracked only at camera mode 5 or above.
        if (HandlerChip.fromChip(5)) {
            if (DataApp.secondaryState != null) {
                DataApp.secondaryState.topChanged(false);
            }
            // TOP_LISTENERS_1 is a separate map from stateMap, so one package can have both a
            // primary and a secondary listener.
            DataApp.secondaryState = DataApp.TOP_LISTENERS_1.get(newPackage);
            if (DataApp.secondaryState != null) {
                DataApp.secondaryState.topChanged(true);
            }
        }
        // Packages missing from the cache use mode 0 in every check below.
        int nextDefaultMode = DataApp.APP_PROPERTY.get(newPackage, 0);
        // Every change sets sNaviTop, then fires NE_NAVI_TOP, then sends update 113 with the same
        // 1 or 0. Event listeners and receivers of 113 therefore see matching values.
        if (ToolkitApp.isNaviApp(nextDefaultMode, newPackage)) {
            // sNaviTop must be assigned before runAll, because the queued tasks run synchronously
            // here.
            sNaviTop = 1;
            EventTop.NE_NAVI_TOP.onNotify();
            HandlerMain.update(113, 1);
        } else {
            sNaviTop = 0;
            EventTop.NE_NAVI_TOP.onNotify();
            HandlerMain.update(113, 0);
        }
        // Only the first matching branch runs. A protected package never reaches the player,
        // dialer or background handling.
        if (ToolkitApp.isNaviApp(nextDefaultMode, newPackage)) {
            HandlerApp.isNaviRunning(1);
            ToolkitApp.setNavi2BspTemp(newPackage);
        } else if (ToolkitApp.isPlayerApp(newPackage)) {
            // Code 90 is sent in every branch except navigation. In the last branch it is sent
            // only after the embedded and ignored checks pass.
            ToolkitDev.writeMcu(1, 0, 90);
            // Leaving a tracked third-party player while a switch is pending sends the key,
            // force-stops that player and forgets it.
            if (!ToolkitMisc.strEqual(DataMain.sLastTopThirdPlayer, newPackage) && DataMain.sLastTopThirdPlayerIsMutex) {
                ToolkitApp.mediaPause(10);
                ToolkitApp.killApp(DataMain.sLastTopThirdPlayer);
                DataMain.sLastTopThirdPlayerIsMutex = false;
                ICmdMain appHandler = DataMain.sCmd;
                if (appHandler instanceof CmdMain) {
                    ((CmdMain) appHandler).setThirdPlayer(null);
                }
            }
            // These two com.valdetra packages are handled like third-party players, unlike the rest of
            // com.valdetra.
            if (newPackage.equals("com.valdetra.dvr") || newPackage.equals("com.valdetra.onlineradio")) {
                // appId(10) is skipped while blocked or when sAppId is already 10, but
                // setThirdPlayer still runs. The third-player name therefore follows the top app
                // even during a call.
                if (!blocked && DataMain.sAppId != 10) {
                    DataMain.sCmd.appId(10);
                }
                ICmdMain appHandler2 = DataMain.sCmd;
                if (appHandler2 instanceof CmdMain) {
                    ((CmdMain) appHandler2).setThirdPlayer(newPackage);
                }
                // The mutex flag is set only in these two player branches and is cleared only by
                // the switch-away step above.
                if (ToolkitApp.isMutexIgnored(nextDefaultMode)) {
                    DataMain.sLastTopThirdPlayerIsMutex = true;
                }
            } else if (!newPackage.startsWith("com.valdetra")) {
                if (!blocked && DataMain.sAppId != 10) {
                    DataMain.sCmd.appId(10);
                }
                ICmdMain appHandler3 = DataMain.sCmd;
                if (appHandler3 instanceof CmdMain) {
                    ((CmdMain) appHandler3).setThirdPlayer(newPackage);
                }
                if (ToolkitApp.isMutexIgnored(nextDefaultMode)) {
                    DataMain.sLastTopThirdPlayerIsMutex = true;
                }
            }
        } else if (DataApp.sAppBtPrefix.equals(newPackage)) {
            ToolkitDev.writeMcu(1, 0, 90);
            // The bt package maps to app id 2 and background apps map to 16, whether or not
            // blocked is set.
            DataMain.sCmd.appId(2);
        } else if (ToolkitApp.isBackgroundApp(newPackage)) {
            ToolkitDev.writeMcu(1, 0, 90);
            DataMain.sCmd.appId(16);
        } else if (!HandlerBsp.isVoiceApp(newPackage)) {
            // These early returns also skip the empty-package check and the antutu step below.
            if (JumpPage.isEmbeddedApp(newPackage)) {
                return;
            }
            Log.e("Kell", " newPackage = " + newPackage + "   ModuleSound.getInstance().isIgnored(newPackage) : " + ModuleSound.getInstance().isIgnored(newPackage));
            if (ModuleSound.getInstance().isIgnored(newPackage)) {
                return;
            }
            ToolkitDev.writeMcu(1, 0, 90);
            // A package counts as a player only with a non-zero entry in messageQueue. Unknown
            // packages count as 0.
            boolean hasMediaSession = DataSound.APP_SOUND_STATE.get(newPackage, 0) != 0;
            if (hasMediaSession && !ToolkitApp.isNoSoundDealApp(nextDefaultMode) && !newPackage.startsWith("com.valdetra") && !ToolkitApp.isNaviApp(nextDefaultMode, newPackage) && !ToolkitApp.isTipApp(nextDefaultMode)) {
                if (!blocked && DataMain.sAppId != 10) {
                    DataMain.sCmd.appId(10);
                }
                ICmdMain appHandler4 = DataMain.sCmd;
                if (appHandler4 instanceof CmdMain) {
                    ((CmdMain) appHandler4).setThirdPlayer(newPackage);
                }
            }
        }
        // An empty package means no top task was found. Nothing more is done for it.
        if (TextUtils.isEmpty(newPackage)) {
            return;
        }
        // This is a prefix match, so every change of top component to any com.antutu package calls
        // killBackgroundAppsNow again.
        if (newPackage.startsWith("com.antutu")) {
            ToolkitApp.killBackgroundAppsNow();
        }
    }

    public final String getTopClassName() {
        // Returns "" for a null component. Within this class, topComponent is only ever assigned
        // non-null values.
        return this.topComponent == null ? "" : this.topComponent.getClassName();
    }

    /**
     * Returns "" without polling unless sBootAnimOver is 1. An empty task list or a null top activity
     * becomes an empty component, so a vanished top task is reported once as a change to "".
     */
    public final String pollTopActivity() {
        String packageName = null;
        ComponentName activity = null;
        // Until sBootAnimOver is 1, nothing is polled, no change is detected and no MCU code is
        // sent.
        if (DataApp.sBootAnimOver != 1) {
            return "";
        }
        // Only the first task of the returned list is examined.
        List<ActivityManager.RunningTaskInfo> taskList = JumpPage.getRunningTasksByDisplay(3, 0);
        if (taskList != null && !taskList.isEmpty()) {
            activity = taskList.get(0).topActivity;
            // A non-null activity with a null package is normalised to "", so packageName is never
            // null past this block.
            packageName = activity != null ? activity.getPackageName() : null;
            if (packageName == null) {
                packageName = "";
            }
        } else {
            packageName = "";
        }
        if (activity == null) {
            activity = new ComponentName("", "");
        }
        // ComponentName equality compares both package and class. Moving from one activity to
        // another inside the same package therefore calls onTopAppChanged with equal old and new
        // packages.
        if (!this.topComponent.equals(activity)) {
            // Read before topComponent is replaced, so this is the outgoing package.
            // onTopAppChanged also runs before the replacement.
            String previousPackage = getTopPackageName();
            Log.e("Kell", " top Act from: " + this.topComponent + "  to " + activity);
            onTopAppChanged(previousPackage, packageName);
            // An activity change inside the same package leaves lastPackage as it was.
            if (!Utils.equals(previousPackage, packageName)) {
                // For example, going from package A to package B stores A here. Going from A/.One
                // to A/.Two leaves the earlier value untouched.
                this.lastPackage = previousPackage;
            }
            this.topComponent = activity;
            getTopPackageName();
            // Update 138 is sent after topComponent is replaced, so it carries the incoming
            // package and class.
            HandlerMain.update(138, getTopPackageName(), getTopClassName());
            // Every qualifying change cancels and re-posts the PiP check 600 ms out. A burst of
            // changes produces a single check after the last one.
            if (DataBt.sPhoneWork != 0 && !DataApp.sActionBt.equals(packageName) && DataMain.sHostBackcar == 0 && DataBt.jumpBtPage && !DataBt.jumpBtPageEnable && !ZLink.getInstance().isUsing() && !CarLink.getInstance().isUsing()) {
                HandlerUI.getInstance().removeCallbacks(this.pipCheckTask);
                HandlerUI.getInstance().postDelayed(this.pipCheckTask, 600);
            }
        }
        // This runs on every poll, changed or not, so the MCU receives a top-package code roughly
        // every 500 ms.
        String topPackageName = getTopPackageName();
        reportTopPackage(topPackageName);
        return topPackageName;
    }

    public String getLastPackage() {
        return this.lastPackage;
    }

    public ComponentName getTopComponent() {
        return this.topComponent;
    }

    public String getTopPackageName() {
        return this.topComponent == null ? "" : this.topComponent.getPackageName();
    }

    @Override
    public void run() {
        // Polls every 500 ms on its own thread, started by the constructor when the static
        // instance is created.
        while (true) {
            pollTopActivity();
            // The sleep follows the poll, so the first poll runs as soon as the thread starts.
            // Each cycle takes 500 ms plus the time of the poll itself.
            ToolkitApp.threadSleep(500);
        }
    }
}
