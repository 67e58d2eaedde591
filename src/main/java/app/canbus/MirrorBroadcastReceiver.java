/*
 * Tracks screen-mirroring state and answers drive-mode status checks from broadcast intents. Any
 * of three mirror-in actions sets MirrorState.variant to 0 and any of three mirror-out actions
 * sets it to 1. The status check replies with an opened broadcast when MirrorState.enabled is
 * false and a closed one otherwise, and every received action is logged.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.App;

public class MirrorBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        intent.getExtras();
        if ("net.easyconn.android.mirror.in".equals(action)
                || "net.easyconn.iphone.inner.mirror.in".equals(action)
                || "net.easyconn.iphone.mirror.in".equals(action)) {
            MirrorState.variant = 0;
        } else if ("net.easyconn.android.mirror.out".equals(action)
                || "net.easyconn.iphone.inner.mirror.out".equals(action)
                || "net.easyconn.iphone.mirror.out".equals(action)) {
            MirrorState.variant = 1;
        } else if ("net.easyconn.drivemodeche.checkstatus".equals(action)) {
            if (!MirrorState.enabled) {
                // The reply goes out through the application instance rather than the receiving
                // context.
                App.getInstance().sendBroadcast(new Intent("net.easyconn.drivemode.opened"));
            } else {
                App.getInstance().sendBroadcast(new Intent("net.easyconn.drivemode.closed"));
            }
        }
        Log.d("xx5", " BroadcastReceiver = " + action);

        if (!"com.valdetra.autotest.radio_recv".equals(action)
                && !"com.valdetra.autotest.media_recv".equals(action)
                && !"com.valdetra.autotest.bt_recv".equals(action)) {
            "com.valdetra.autotest.set_recv".equals(action);
        }
    }
}
