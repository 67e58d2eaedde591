/*
 * Holds three stateless-looking but counting runnables meant to be invoked repeatedly, each
 * keeping its count between calls.
 */
package app.monitor;

import android.app.ActivityManager;

import java.util.List;

import module.customer.DataCustomer;

import app.HandlerApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import util.JumpPage;
import util.ToolkitBacklight;
import util.GpsListener;
import util.IEventHandler;
import util.ToolkitPlatform;

public class TaskHolder {
    /**
     * Each call advances the screensaver and, with no backcar and a timeout of at least 30,
     * decrements screenCountdown. Example: countdown 1 becomes 0 and fires the blank action.
     * lampMode 0 blacks the screen, or black-standbys it for customer 92, and lampMode 1 enters
     * standby. When brightness must not be adjusted, the countdown reloads to the timeout. At 0 it
     * stays idle until a touch rearms it.
     */
    public static final Runnable autoScreenTask = new Runnable() {
        @Override
        public void run() {
            ModuleMain.getInstance().screenSaverTick();
            int timeout = DataMain.sAutoBlackScreen;
            if (DataMain.sHostBackcar == 0 && timeout >= 30) {
                int countdown = DataMain.screenCountdown;
                if (countdown > 0) {
                    int countdown2 = countdown - 1;
                    DataMain.screenCountdown = countdown2;
                    if (countdown2 <= 0) {
                        IEventHandler taskCallback = DataMain.taskCallback;
                        // A callback that returns true consumes the event and leaves the countdown
                        // at 0.
                        if (taskCallback != null && taskCallback.onHandle(0, null, null, null, null)) {
                            return;
                        }
                        if (ToolkitBacklight.shouldAdjustBrightness()) {
                            int mode = DataMain.lampMode;
                            if (mode == 0) {
                                if (DataCustomer.sCustomerId == 92) {
                                    HandlerMain.sblackstanbyCmd(1);
                                } else {
                                    HandlerMain.blackScreenCmd(1);
                                }
                            } else if (mode == 1) {
                                HandlerMain.standbyCmd(1);
                            }
                        } else {
                            DataMain.screenCountdown = timeout;
                        }
                    }
                }
            }
        }
    };
    /**
     * Does work only on every third call (counter 1, 2 skip; 3 resets and scans).
     */
    public static final Runnable carPackageTask = new Runnable() {
        public int counter = 0;

        @Override
        public void run() {
            int i = this.counter + 1;
            this.counter = i;
            if (i > 2) {
                this.counter = 0;
                List<ActivityManager.RunningTaskInfo> taskList = JumpPage.getRunningTasksByDisplay(100, 0);
                if (taskList != null) {
                    for (int j = 0; j < taskList.size(); j++) {
                        if (ToolkitApp.isNaviApp(taskList.get(j).topActivity.getPackageName())) {
                            HandlerApp.isNaviRunning(1);
                            return;
                        }
                    }
                }
                // Also reached when the task list is null or holds no navigation package.
                HandlerApp.isNaviRunning(0);
            }
        }
    };
    /**
     * Counts calls without a location fix. Any fix restores 300, and 300 consecutive calls without
     * one reset GPS and restart the count.
     */
    public static final Runnable pipTimeoutTask = new Runnable() {
        public int ticks = 300;

        @Override
        public void run() {
            this.ticks--;
            if (GpsListener.getInstance().mIsLocation) {
                this.ticks = 300;
            }
            if (this.ticks == 0) {
                ToolkitPlatform.resetGps(1);
                this.ticks = 300;
            }
        }
    };
}
