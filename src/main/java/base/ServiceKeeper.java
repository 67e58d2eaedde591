/*
 * Keeps a binding to another app's service alive. keepService creates or removes one keeper per
 * package in the static keepers map and sets needKeep. setNeedKeep either schedules rebindTask or
 * unbinds. rebindTask retries every 1.5 s while needed and no binder is held. onServiceConnected
 * stores the binder, links to its death and re-registers the keeper. binderDied and
 * onServiceDisconnected restart the retry loop, so all retries run on the HandlerRemove handler.
 */
package base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import module.main.DataMain;
import util.JumpPage;
import util.HandlerRemove;
import util.Utils;

import java.util.HashMap;

public class ServiceKeeper implements ServiceConnection, IBinder.DeathRecipient {
    /**
     * Keyed by package only; a second request for the same package with another action keeps the
     * first keeper and its action.
     */
    public static HashMap<String, ServiceKeeper> keepers = new HashMap<>();
    public String packageName = "";
    public String action = "";
    public IBinder binder = null;
    public boolean bound = false;
    public boolean needKeep = false;


    public ServiceKeeper(String pkg, String action) {
        packageName = pkg;
        this.action = action;
        Log.e("Keeper", "ServiceKeeper pkg: " + pkg + " action: " + action);

    }

    /**
     * Returns whether the package is kept after the call. Empty package or action, or an
     * uninstalled package, returns false without touching the map. Turning the same package on
     * twice creates one keeper and returns true both times.
     */
    public static boolean keepService(boolean on, String pkg, String action) {
        if (!Utils.isEmptyStr(pkg)
                && !Utils.isEmptyStr(action) &&
                JumpPage.isInstalled(App.getInstance(), pkg)) {
            ServiceKeeper keeper = null;
            if (on && !keepers.containsKey(pkg)) {
                keeper = new ServiceKeeper(pkg, action);
                keepers.put(pkg, keeper);
            } else if (!on && keepers.containsKey(pkg)) {
                keeper = keepers.remove(pkg);
            }
            if (keeper != null) {
                keeper.setNeedKeep(on);
            }
            return keepers.containsKey(pkg);
        }
        return false;
    }

    public final void bindService2() {
        Log.e("Keeper", "ServiceKeeper pkg: " + packageName + " action: " + action + "  START BIND");
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        App.getInstance().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void binderDied() {
        Log.e("Keeper", "ServiceKeeper pkg: " + packageName + " action: " + action + "  binderDied needKeep : " + needKeep);
        if (binder != null) {
            // Unlinks before dropping the reference so this keeper isn't notified again for a dead
            // binder.
            binder.unlinkToDeath(this, 0);
        }
        binder = null;
        bound = false;
        // A kept service retries after one second. Otherwise the keeper removes itself from the
        // map.
        if (needKeep) {
            HandlerRemove.getInstance().removeCallbacks(rebindTask);
            HandlerRemove.getInstance().postDelayed(rebindTask, 1000);
        } else {
            keepers.remove(packageName);
        }
    }

    public void setNeedKeep(boolean on) {
        needKeep = on;
        // Switching on while unbound starts the retry loop after 1.5 s; switching off while bound
        // unbinds and clears the link state.
        if (on && !bound) {
            HandlerRemove.getInstance().postDelayed(rebindTask, 1500);
        } else if (!on && bound) {
            unbindService2();
            if (binder != null) {
                binder.unlinkToDeath(this, 0);
            }
            binder = null;
            bound = false;
        }
    }

    public final void unbindService2() {
        App.getInstance().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        // A null binder leaves bound false and skips the death link.
        bound = binder != null;
        if (bound) {
            try {
                binder.linkToDeath(this, 0);
                // Restores this keeper's map entry if it was removed, for example by binderDied,
                // or replaced by another instance.
                if (!keepers.containsKey(packageName)
                        || !keepers.get(packageName).equals(this)) {
                    keepers.put(packageName, this);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Log.e("Keeper", "ServiceKeeper pkg: " + packageName + " action: " + action + "  START isBound : " + bound);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Removing first keeps a single copy of the task queued.
        HandlerRemove.getInstance().removeCallbacks(rebindTask);
        HandlerRemove.getInstance().postDelayed(rebindTask, 1500);
    }

    /**
     * Reschedules itself every 1.5 s while needKeep is set and binder is null. Each run first
     * clears queued copies, then binds only while DataMain.sAccOn is 1. The loop ends once
     * onServiceConnected stores a binder or needKeep is cleared.
     */
    public final Runnable rebindTask = new Runnable() {
        @Override
        public void run() {
            HandlerRemove.getInstance().removeCallbacks(rebindTask);
            if (needKeep && binder == null) {
                if (DataMain.sAccOn == 1) {
                    bindService2();
                }
                HandlerRemove.getInstance().postDelayed(rebindTask, 1500);
            }
        }
    };

}
