/*
 * Joins the listed player packages to the head unit's source handling. When one of them broadcasts
 * state "enter", the receiver switches to app id 4. If the DataApp.sAppDvdPrefix package is not
 * installed, register also has statusChecker tell the MCU whether app 4 is active with ACC on. In
 * that case keys 87 and 88 are also forwarded to the player as IR key broadcasts while app 4 is
 * active. getInstance creates the shared instance lazily.
 */
package plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.App;

import app.DataApp;

import base.event.KeyEvent;

import base.event.KeyEventManager;

import module.main.EventMain;

import module.main.DataMain;

import util.JumpPage;

import java.util.ArrayList;

import dev.ToolkitDev;

public class DabDev extends BroadcastReceiver {
    /**
     * Filled by the static block and read by isDabPackage and isDabInstalled; register's intent
     * filter lists only the first two names.
     */
    public static ArrayList<String> packageNames = new ArrayList<>();
    public static DabDev instance;
    /**
     * Key codes sent in the "keyCode" extra: key 88 sends previousCode (45) and key 87 sends
     * nextCode (46).
     */
    public int previousCode = 45;
    public int nextCode = 46;

    // Notifies the MCU whenever the DAB source becomes active or inactive
    public final Runnable statusChecker = new Runnable() {
        // Starts at -1, so the first run always writes one of the two MCU values.
        public int lastCode = -1;

        @Override
        public void run() {
            int i;
            // State is 1 only when app id 4 is current and sAccOn is 1, and 0 otherwise.
            if (DataMain.sAppId == 4 && DataMain.sAccOn == 1) {
                i = 1;
            } else {
                i = 0;
            }
            // Writes to the MCU only when the state changes, so the ACC and app-id events firing
            // together do not repeat a write.
            if (this.lastCode != i) {
                this.lastCode = i;
                if (i == 1) {
                    ToolkitDev.writeMcu(1, 0, 212);
                } else {
                    ToolkitDev.writeMcu(1, 0, 211);
                }
            }
        }
    };
    // Forwards next/previous keys to the DAB app as IR key codes
    public final KeyEvent keyListener = new KeyEvent() {
        @Override
        public boolean onClick(int i) {
            // Returns false and sends nothing unless app 4 is current, so the key is reported as
            // not handled.
            if (DataMain.sAppId != 4) {
                return false;
            }
            boolean handled;
            Intent intent = new Intent("com.microntek.irkeyDown");
            // Any key other than 87 or 88 leaves handled false, so no broadcast is sent.
            if (i != 87) {
                if (i != 88) {
                    handled = false;
                } else {
                    intent.putExtra("keyCode", DabDev.this.previousCode);
                    handled = true;
                }
            } else {
                intent.putExtra("keyCode", DabDev.this.nextCode);
                handled = true;
            }
            if (handled) {
                App.getInstance().sendBroadcast(intent);
            }
            return handled;
        }

        @Override
        public boolean onLongClick(int first, int second) {
            return false;
        }
    };
    public boolean registered = false;

    static {
        packageNames.add("com.ex.dabplayer.pad");
        packageNames.add("com.ex.yhxdabw8.pad");
        packageNames.add("com.ex.dabplayer");
        packageNames.add("com.zoulou.dab");
    }

    public static DabDev getInstance() {
        if (instance == null) {
            instance = new DabDev();
        }
        return instance;
    }

    public static boolean isDabPackage(String packageName) {
        return packageNames.contains(packageName);
    }

    public static boolean isDabInstalled() {
        boolean installed = false;
        // Stops at the first installed package; with an empty list the result stays false.
        for (String packageName : packageNames) {
            installed = JumpPage.isInstalled(App.getInstance(), packageName);
            if (installed) {
                break;
            }
        }
        return installed;
    }

    public void register(Context context) {
        // The package names are used as the broadcast actions themselves.
        IntentFilter intentFilter = new IntentFilter("com.ex.dabplayer.pad");
        intentFilter.addAction("com.ex.yhxdabw8.pad");
        context.registerReceiver(this, intentFilter);
        this.registered = true;
        // The MCU status and key forwarding are wired up only when the DataApp.sAppDvdPrefix
        // package is absent.
        if (!JumpPage.isInstalled(App.getInstance(), DataApp.sAppDvdPrefix)) {
            EventMain.NE_ACC_ON.addNotify(this.statusChecker, 0);
            EventMain.NE_APP_ID.addNotify(this.statusChecker, 1);
            KeyEventManager.getInstance().addKeyEvent(87, this.keyListener);
            KeyEventManager.getInstance().addKeyEvent(88, this.keyListener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent becomes " ", which matches neither action.
        String action = intent == null ? " " : intent.getAction();
        if ("com.ex.dabplayer.pad".equals(action) || "com.ex.yhxdabw8.pad".equals(action)) {
            Bundle extras = intent.getExtras();
            // Only state "enter" switches the source; null extras or any other state are ignored,
            // and nothing here switches away from app 4.
            if (extras != null && "enter".equals(extras.getString("state"))) {
                DataMain.sCmd.appId(4);
            }
        }
    }
}
