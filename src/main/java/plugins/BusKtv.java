/*
 * Lets another installed app open, retune and close the radio, either by broadcast or by gaining
 * the top state. On open it remembers the active app id, switches to app id 1 and tunes DataRadio;
 * on close it switches back to the remembered id. The broadcast path (start, then onReceive) and
 * the topChanged path share the static radioOpen flag and savedSource, so each path sees the radio
 * state the other set. start must run before any broadcast is delivered.
 */
package plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.App;

import app.DataApp;

import module.radio.DataRadio;

import module.main.DataMain;

import module.sound.ModuleSound;

import util.JumpPage;

import util.ITopListener;

public class BusKtv extends BroadcastReceiver implements ITopListener {
    /**
     * Created eagerly when the class loads, so the constructor's package checks run once at that
     * point.
     */
    public static BusKtv instance = new BusKtv();
    /**
     * Static and shared by both paths: an open request is ignored while it is true, and a
     * frequency request is ignored while it is false.
     */
    public static boolean radioOpen;
    public final String openAction = "com.action.ACTION_OPEN_RADIO";
    public final String closeAction = "com.action.ACTION_ClOSE_RADIO";
    public final String setFrequencyAction = "com.action.ACTION_SET_RADIO_FREQUENCE";
    public boolean registered = false;
    public boolean active = false;
    /**
     * App id that was active before the radio opened; it goes back to 0 after every close.
     */
    public int savedSource = 0;

    public BusKtv() {
        if (JumpPage.isInstalled(App.getInstance(), "com.nwd.radio.my")) {
            ModuleSound.getInstance().setupIgnoreApp("com.nwd.radio.my");
        }
        // Only this package is put in DataApp.stateMap, so its top-state changes arrive at
        // topChanged; both packages are added to ModuleSound's ignore list only when they are
        // installed.
        if (JumpPage.isInstalled(App.getInstance(), "com.aske.carktv.xz")) {
            ModuleSound.getInstance().setupIgnoreApp("com.aske.carktv.xz");
            DataApp.stateMap.put("com.aske.carktv.xz", this);
        }
    }

    public static BusKtv getInstance() {
        return instance;
    }

    @Override
    public void topChanged(boolean enabled) {
        // Only a real change acts, so repeated calls with the same value do nothing.
        if (this.active != enabled) {
            if (this.active) {
                // Return to the source that was active before the radio was opened
                if (DataMain.sAppId == 1 && DataMain.sAppIdPre == this.savedSource) {
                    DataMain.sCmd.appId(this.savedSource);
                }
                radioOpen = false;
                this.savedSource = 0;
            } else {
                this.savedSource = DataMain.sAppId;
                radioOpen = true;
                DataMain.sCmd.appId(1);
                // The top path tunes with the fixed arguments 1 and 8700 instead of reading an
                // intent extra.
                DataRadio.sCmd.freq(1, 8700);
            }
            this.active = enabled;
        }
    }

    public void start(Context context) {
        // Makes start idempotent, so the receiver is registered at most once.
        if (this.registered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(this.openAction);
        intentFilter.addAction(this.setFrequencyAction);
        intentFilter.addAction(this.closeAction);
        context.registerReceiver(this, intentFilter);
        this.registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int frequency;
        String action = intent.getAction();
        if (this.openAction.equals(action)) {
            if (radioOpen) {
                return;
            }
            this.savedSource = DataMain.sAppId;
            radioOpen = true;
            DataMain.sCmd.appId(1);
            frequency = intent.getIntExtra("extra_radio_frequence", -1);
            // A missing extra gives -1, so an open request without a frequency switches the source
            // but does not tune.
            if (frequency <= 0) {
                return;
            }
        } else if (this.setFrequencyAction.equals(action)) {
            // A frequency change is only applied while the radio is open.
            if (!radioOpen) {
                return;
            }
            frequency = intent.getIntExtra("extra_radio_frequence", -1);
            if (frequency <= 0) {
                return;
            }
        } else {
            if (!this.closeAction.equals(action)) {
                return;
            }
            if (DataMain.sAppId == 1 && DataMain.sAppIdPre == this.savedSource) {
                DataMain.sCmd.appId(this.savedSource);
            }
            radioOpen = false;
            this.savedSource = 0;
            return;
        }
        // Reached only from the open or set-frequency branch, and only with a frequency greater
        // than 0.
        DataRadio.sCmd.freq(1, frequency);
    }
}
