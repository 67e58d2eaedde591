/*
 * Adds the STL customer behaviour (store flag 256) on top of C_001_FYT. in() and out() attach and
 * detach shared Runnables on main-state and receiver events: one mirrors standby and ACC state
 * into clipboard text, and two turn previous/next events into irkeyDown broadcasts. config9853
 * always binds key 589 to the audio player. Only when an AVA package is installed does it also
 * register the Turkey_Va receiver, a clipboard handler for key event 7, and the radio
 * frequency/RDS broadcasts.
 */
package module.customer;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.App;
import base.event.KeyEvent;
import base.event.KeyEventNotify;
import base.event.KeyEventManager;
import module.radio.EventRadio;
import module.radio.DataRadio;
import dev.EventReceiver;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerVa;
import store.DataStore;
import util.JumpPage;

public class Mode256 extends C_001_FYT {
    public final Runnable nextKeyTask = new Runnable() {
        @Override
        public void run() {
            // The broadcast goes out only while DataMain.sAppId is 10; for any other app id the
            // task does nothing.
            if (DataMain.sAppId == 10) {
                Intent intent = new Intent("com.microntek.irkeyDown");
                intent.putExtra("keyCode", 45);
                App.getInstance().sendBroadcast(intent);
            }
        }
    };
    public final Runnable prevKeyTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 10) {
                Intent intent = new Intent("com.microntek.irkeyDown");
                intent.putExtra("keyCode", 46);
                App.getInstance().sendBroadcast(intent);
            }
        }
    };
    // Reports the standby state to other apps through the clipboard
    public final Runnable standbyTask = new Runnable() {
        @Override
        public void run() {
            // Two cases write text and anything else writes nothing. For example, sStandby 0 with
            // sAccOn 1 gives "xyz:star", and sStandby 0 with sAccOn 0 gives "xyz:stop". sStandby 2
            // with sAccOn 1 matches neither branch and leaves the clipboard unchanged.
            if (DataMain.sStandby == 0 && DataMain.sAccOn == 1) {
                ClipboardManager clipboardManager = Mode256.this.clipboard;
                ClipData newPlainText = ClipData.newPlainText("standby", "xyz:star");
                clipboardManager.setPrimaryClip(newPlainText);
            } else if (DataMain.sStandby == 1 || DataMain.sAccOn == 0) {
                ClipboardManager clipboardManager2 = Mode256.this.clipboard;
                ClipData newPlainText2 = ClipData.newPlainText("standby", "xyz:stop");
                clipboardManager2.setPrimaryClip(newPlainText2);
            }
        }
    };
    /**
     * The tasks above read this field through Mode256.this only when they run, so declaring it
     * after them is fine: it is set during construction, before any task can fire.
     */
    public ClipboardManager clipboard = ((ClipboardManager) App.getInstance().getSystemService("clipboard"));
    public Runnable avaTask = new Runnable() {
        @Override
        public void run() {
            // The static radio values are read at each run, so every frequency or RDS change sends
            // a full snapshot of the frequency, RDS text and PS text together.
            Intent intent = new Intent("com.valdetra.send_ava");
            intent.putExtra("data", DataRadio.sFreq);
            intent.putExtra("rds", DataRadio.sRdsText);
            intent.putExtra("ps", DataRadio.sPsText);
            App.getInstance().sendBroadcast(intent);
        }
    };
    public TurkeyReceiver turkeyReceiver;

    @Override
    public void out() {
        // These removals must mirror in(): the same task objects on the same events. In in(),
        // nextKeyTask is attached to NE_PREV and prevKeyTask to NE_NEXT, and this pairing is kept
        // here.
        EventMain.NE_MCU_STANDBY.removeNotify(this.standbyTask);
        EventMain.NE_ACC_ON.removeNotify(this.standbyTask);
        EventReceiver.NE_PREV.removeNotify(this.nextKeyTask);
        EventReceiver.NE_NEXT.removeNotify(this.prevKeyTask);
        // The radio removals use the same install check as config9853, so they only undo what that
        // method added.
        if (isAvaInstalled()) {
            EventRadio.NE_RADIO_FREQ.removeNotify(this.avaTask);
            EventRadio.NE_RADIO_RDS.removeNotify(this.avaTask);
        }
        // The parent is torn down last, the reverse of in(), which sets the parent up first.
        super.out();
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "STL";
        DataStore.sCustomerStoreFlag = 256;
        DataMain.initDone = true;
    }

    public boolean isAvaInstalled() {
        // Returns true if either of the two AVA packages is installed.
        return JumpPage.isInstalled(App.getInstance().getApplicationContext(), "com.ava.car") || JumpPage.isInstalled(App.getInstance().getApplicationContext(), "com.ava.acessbilityapplication");
    }

    public class TurkeyReceiver extends BroadcastReceiver {
        public TurkeyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valdetra.Turkey_Va".equals(intent.getAction())) {
                // ints must be present and have at least one element, because ints[0] is read with
                // no check. The float and string arrays are passed on unchecked.
                int[] ints = intent.getIntArrayExtra("ints");
                float[] floats = intent.getFloatArrayExtra("flts");
                String[] strings = intent.getStringArrayExtra("strs");
                int page = intent.getIntExtra("data1", 0);
                intent.getStringExtra("str0");
                // A first value of 120 treats data1 as a page index from 0 to 5; for example,
                // data1 3 opens the BT video page. Any other index is ignored. Every other first
                // value sends all three arrays to HandlerVa.vaCmd.
                if (ints[0] == 120) {
                    switch (page) {
                        case 0:
                            JumpPage.refreshLastApp();
                            return;
                        case 1:
                            JumpPage.launchCurrentApp();
                            return;
                        case 2:
                            JumpPage.btPageDialByWork();
                            return;
                        case 3:
                            JumpPage.launchBtVideo();
                            return;
                        case 4:
                            JumpPage.audioPlayer();
                            return;
                        case 5:
                            JumpPage.videoPlayer();
                            return;
                        default:
                            return;
                    }
                } else {
                    HandlerVa.vaCmd(ints, floats, strings);
                }
            }
        }
    }

    public final void registerTurkeyReceiver() {
        // The receiver is kept in a field and registered on the application object, not on an
        // activity context.
        this.turkeyReceiver = new TurkeyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valdetra.Turkey_Va");
        App.getInstance().registerReceiver(this.turkeyReceiver, intentFilter);
    }

    @Override
    protected void config9853() {
        super.config9853();
        if (isAvaInstalled()) {
            registerTurkeyReceiver();
            // The handler reports key event 7 as handled whether or not setting the clipboard
            // throws.
            KeyEventNotify.getInstance().setKeyEvent(7, new KeyEventNotify.IEvent() {
                @Override
                public boolean handle() {
                    try {
                        ClipboardManager clipboardManager = Mode256.this.clipboard;
                        ClipData newPlainText = ClipData.newPlainText("standby", "xyz:swc");
                        clipboardManager.setPrimaryClip(newPlainText);
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                }
            });
            EventRadio.NE_RADIO_FREQ.addNotify(this.avaTask, 0);
            EventRadio.NE_RADIO_RDS.addNotify(this.avaTask, 0);
        }
        // Unlike the AVA hooks, key 589 is bound for every install. A click opens the audio
        // player, and a long click returns false, so it stays unhandled.
        KeyEventManager.getInstance().addKeyEvent(589, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                JumpPage.audioPlayer();
                return true;
            }

            @Override
            public boolean onLongClick(int keyCode, int duration) {
                return false;
            }
        });
    }

    @Override
    public void in() {
        super.in();
        // The standby task listens to both standby and ACC changes, so the clipboard text follows
        // whichever of them changes.
        EventMain.NE_MCU_STANDBY.addNotify(this.standbyTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.standbyTask, 1);
        EventReceiver.NE_PREV.addNotify(this.nextKeyTask, 0);
        EventReceiver.NE_NEXT.addNotify(this.prevKeyTask, 0);
    }
}
