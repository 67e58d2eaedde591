/*
 * Links the head unit to the net.easyconn package through broadcasts in both directions. register
 * hooks app-id and reverse-gear events, a package notification queue and fifteen incoming actions,
 * then asks the package for its status after one second. Incoming actions update the linkedIn,
 * inForeground and btConnected flags. setBtConnected turns audio acquire and release into switches
 * to app id 3 and back to -1. The class also forwards call requests to the Bluetooth dialer,
 * reports Bluetooth state back, and sends reverse-gear start and stop.
 */
package plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.App;

import bsp.EventBsp;

import module.bt.DataBt;

import module.main.EventMain;

import module.main.DataMain;

import module.sound.ModuleSound;

import util.JumpPage;

import util.HandlerHelper;

import util.INotify;

import util.Utils;

public class EasyConn extends BroadcastReceiver {
    public static EasyConn instance;
    /**
     * Changed only through setPaused; resumeIphone acts only while it is false.
     */
    public boolean paused = false;
    /**
     * Tracks whether the linked app holds audio; setBtConnected keeps it in step with app id 3.
     */
    public boolean btConnected = false;
    public boolean linkedIn = false;
    public boolean registered = false;
    public boolean inForeground = false;
    public Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on app-id changes: if the source has left 3 while the app is in the background,
            // the flag is cleared directly, skipping setBtConnected so that no app-id command is
            // sent.
            if (DataMain.sAppId != 3 && EasyConn.this.btConnected && !EasyConn.this.inForeground) {
                EasyConn.this.btConnected = false;
            }
        }
    };
    public Runnable backupTask = new Runnable() {
        @Override
        public void run() {
            // Any non-zero sHostBackcar sends start; 0 sends stop.
            if (DataMain.sHostBackcar != 0) {
                EasyConn.this.sendAction("net.easyconn.BACKING_UP_START");
            } else {
                EasyConn.this.sendAction("net.easyconn.BACKING_UP_STOP");
            }
        }
    };
    public INotify packageListener = new INotify() {
        @Override
        public void onNotify(Object obj) {
            if (obj == null) {
                return;
            }
            try {
                // The assignment clears linkedIn and passes its value, false, to setBtConnected. A
                // non-String object throws a cast exception, which is swallowed.
                if (Utils.equals((String) obj, "net.easyconn")) {
                    EasyConn.this.setBtConnected(EasyConn.this.linkedIn = false);
                }
            } catch (Exception e) {
            }
        }
    };

    public static EasyConn getInstance() {
        if (instance == null) {
            instance = new EasyConn();
        }
        return instance;
    }

    /**
     * Only phoneNum is used; the name extras are read and discarded. The call is dialed only if
     * DataBt.sCmd exists and the number is not empty.
     */
    public final void handlePhoneCall(Intent intent) {
        String phoneNumber = intent.getStringExtra("phoneNum");
        intent.getStringExtra("phoneName");
        intent.getStringExtra("bluetoothName");
        if (DataBt.sCmd != null && !Utils.isEmptyStr(phoneNumber)) {
            DataBt.sCmd.dial(phoneNumber);
        }
    }

    public void register(Context context) {
        EventMain.NE_APP_ID.addNotify(this.reconnectTask, 1);
        EventMain.NE_BACKCAR.addNotify(this.backupTask, 1);
        EventBsp.primaryQueue.addNotify(this.packageListener);
        IntentFilter intentFilter = new IntentFilter("net.easyconn.app.open");
        intentFilter.addAction("net.easyconn.app.quit");
        intentFilter.addAction("net.easyconn.link.in");
        intentFilter.addAction("net.easyconn.link.out");
        intentFilter.addAction("net.easyconn.app.resume");
        intentFilter.addAction("net.easyconn.app.pause");
        intentFilter.addAction("net.easyconn.bt.checkstatus");
        intentFilter.addAction("net.easyconn.a2dp.acquire");
        intentFilter.addAction("net.easyconn.a2dp.release");
        intentFilter.addAction("net.easyconn.mirror.in");
        intentFilter.addAction("net.easyconn.mirror.out");
        intentFilter.addAction("net.easyconn.iphone.resume");
        intentFilter.addAction("net.easyconn.iphone.pause");
        intentFilter.addAction("net.easyconn.bluetooth.call");
        intentFilter.addAction("net.easyconn.bt.setting");
        context.registerReceiver(this, intentFilter);
        this.registered = true;
        ModuleSound.getInstance().setupIgnoreApp("net.easyconn");
        // The one-second delay gives the receiver time to register before the linked app is asked
        // to report its connect and link state.
        HandlerHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyConn.this.sendAction("net.easyconn.connect.checkstatus");
                EasyConn.this.sendAction("net.easyconn.link.checkstatus");
            }
        }, 1000L);
    }

    public final void sendAction(String action) {
        Log.e("EasyConn-", " send action : " + action);
        Intent intent = new Intent(action);
        // The package is set so that only net.easyconn receives the broadcast.
        intent.setPackage("net.easyconn");
        App app = App.getInstance();
        app.sendBroadcast(intent);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void setBtConnected(boolean connected) {
        // No-op when unchanged, so repeated acquire or release broadcasts do not send the command
        // again.
        if (this.btConnected == connected) {
            return;
        }
        this.btConnected = connected;
        // Example: acquire while app id 5 is current sets the flag and sends appId(3); release
        // while 3 is current sends appId(-1); release while another source is current only clears
        // the flag.
        if (connected && DataMain.sAppId != 3) {
            DataMain.sCmd.appId(3);
        } else if (!connected && DataMain.sAppId == 3) {
            DataMain.sCmd.appId(-1);
        }
    }

    public final void reportBtStatus() {
        // Phone state 2 is reported as connected; every other value is reported as opened.
        if (DataBt.sPhoneState == 2) {
            sendAction("net.easyconn.bt.connected");
        } else {
            sendAction("net.easyconn.bt.opened");
        }
    }

    public final void resumeIphone() {
        // Switches to app id 10 only if the app is not paused, the link is up, audio is not held
        // and 10 is not already current.
        if (!this.paused && this.linkedIn && !this.btConnected && DataMain.sAppId != 10) {
            DataMain.sCmd.appId(10);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("EasyConn-", "action: " + action + " intent: " + intent);
        // The open, mirror and iphone.pause actions are registered but fall to the default branch
        // and do nothing.
        switch (action) {
            case "net.easyconn.app.pause":
                // inForeground is read by reconnectTask to decide whether to clear btConnected
                // after a source change.
                this.inForeground = false;
                return;
            case "net.easyconn.bt.checkstatus":
                reportBtStatus();
                return;
            case "net.easyconn.a2dp.release":
                setBtConnected(false);
                return;
            case "net.easyconn.a2dp.acquire":
                setBtConnected(true);
                return;
            case "net.easyconn.app.quit":
            case "net.easyconn.link.out":
                // Quitting and losing the link both clear linkedIn and release the audio source.
                this.linkedIn = false;
                setBtConnected(false);
                return;
            case "net.easyconn.app.resume":
                this.inForeground = true;
                if (DataBt.sBtAvPlayState == 1 && this.btConnected) {
                    setBtConnected(true);
                    return;
                }
                return;
            case "net.easyconn.link.in":
                this.linkedIn = true;
                return;
            case "net.easyconn.bluetooth.call":
                handlePhoneCall(intent);
                return;
            case "net.easyconn.bt.setting":
                // Opens the pairing-devices activity in the com.valdetra.bt package.
                Intent pairIntent = new Intent("com.valdetra.bt.act.ActBtPairDevices");
                pairIntent.setPackage("com.valdetra.bt");
                JumpPage.activityByIntent(pairIntent);
                return;
            case "net.easyconn.iphone.resume":
                resumeIphone();
                return;
            default:
                return;
        }
    }
}
