/*
 * Switches the head unit to app id 3 when the com.wedrive.android package broadcasts WENET_SHOW,
 * and sends app id -1 on WENET_HIDE. register and unregister add and remove the receiver, and
 * getInstance creates the shared instance lazily.
 */
package plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import module.main.DataMain;

public class Wenet extends BroadcastReceiver {
    public static Wenet instance;
    public final String showAction = "com.wedrive.android.action.WENET_SHOW";
    public final String hideAction = "com.wedrive.android.action.WENET_HIDE";
    public boolean registered = false;

    public Wenet() {
    }

    public static Wenet getInstance() {
        if (instance == null) {
            instance = new Wenet();
        }
        return instance;
    }

    public void unregister(Context context) {
        // The receiver is removed only if register has run; the flag is left set after removal.
        if (this.registered) {
            context.unregisterReceiver(this);
        }
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter("com.wedrive.android.action.WENET_SHOW");
        intentFilter.addAction("com.wedrive.android.action.WENET_HIDE");
        context.registerReceiver(this, intentFilter);
        this.registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent becomes " ", which matches neither action, so nothing is sent.
        String action = intent == null ? " " : intent.getAction();
        if ("com.wedrive.android.action.WENET_SHOW".equals(action)) {
            DataMain.sCmd.appId(3);
        } else if ("com.wedrive.android.action.WENET_HIDE".equals(action)) {
            DataMain.sCmd.appId(-1);
        }
    }
}
