/*
 * Turns Bluetooth command calls into numbered signal, value and text requests on DataBt.PROXY, and
 * keeps Wi-Fi and Bluetooth-music muting in step with car, phone and Bluetooth state. cmdIn
 * registers an adapter-state receiver, a remote-service listener, event notifications, a per-tick
 * countdown and a network receiver, and cmdOut undoes most of that. Wi-Fi broadcasts and top-app
 * changes reach updateState when the static mode is 0, or refreshState when it is 1. Either method
 * may disable Wi-Fi and drive muting through DataMain flags and HandlerSound.fixVol. Much shared
 * state lives in static fields of DataBt and DataMain, which several tasks here read and write.
 */
package module.bluetooth;

import app.App;
import module.bt.DataBt;
import module.bt.EventBt;
import module.bt.HandlerBt;
import module.bt.ICmdBt;
import module.bt.ModuleBt;
import store.HandlerStore;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteToolkit;
import svc.bridge.PsServiceManager;
import svc.bridge.ServiceCallback;
import module.sound.HandlerSound;
import module.main.EventMain;
import module.main.DataMain;
import util.JumpPage;
import util.ITopListener;
import util.SharedPreferencesHelper;
import util.HandlerRemove;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.concurrent.ConcurrentHashMap;

public class CmdBtSG9832 extends BroadcastReceiver implements ICmdBt
{
    /**
     * Stores settings under this class's name; slot 0 holds the Bluetooth power value that
     * btPowerOn writes and that cmdIn and stateSyncTask read back.
     */
    public SharedPreferencesHelper prefCache;
    public ServiceCallback serviceCallback;
    /**
     * Guards the adapter-state registration, so a repeated cmdIn does not register this receiver
     * twice and cmdOut unregisters it only when it is registered.
     */
    public boolean registered;
    public Runnable connectionCheckTask;
    public Runnable stateSyncTask;
    /**
     * Runs on every NE_PHONE_STATE notification and stops a running hang or reject countdown.
     */
    public final Runnable cancelDelayTask;
    public Runnable delayTask;
    /**
     * Starts at -1, and sendValueTask sends it under id 14, the same id hfp uses.
     */
    public int pendingValue;
    public Runnable muteOffTask;
    public Runnable sendValueTask;
    /**
     * Set when this class has called ToolkitApp.disableWifi, and cleared once cancelWifiRestore
     * has been called.
     */
    public boolean wifiDisabled;
    /**
     * True while the Bluetooth music stream is muted and waiting for btReady; updateState clears
     * it and unmutes.
     */
    public boolean restartPending;
    /**
     * btReady, carReady and wifiReady hold the last state accepted by updateState, and updateState
     * compares new input against them.
     */
    public boolean btReady;
    public boolean carReady;
    public boolean wifiReady;
    /**
     * Created only once by registerReceivers, and unregistered and nulled in cmdOut so that the
     * next cmdIn registers a new one.
     */
    private BroadcastReceiver networkReceiver;
    /**
     * Number of ticks that hang and rejectRing load into delayCounter before delayTask sends
     * link(1).
     */
    private static final int DELAY_DURATION = 10;
    /**
     * Static switch; when false, cmdIn installs neither the countdown tick nor the network
     * receiver, and both state methods and the listener return at once.
     */
    public static boolean                 enabled    = true;
    public int                            delayCounter;
    // Counts the refresh countdown down and refreshes once it reaches zero.
    public static final Runnable          countdownRunnable = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // Values of zero or below are left untouched, so the counter only moves after a
            // listener or updateState has armed it.
            int countdown = DataMain.sMuteBtMusicTickByWifi;
            if (countdown > 0)
            {
                // fixVol runs only on the tick that brings the counter to zero: armed with 3, the
                // counter goes 3→2→1→0 and fixVol runs on the third tick. When armed with 65535 it
                // holds for that many ticks unless a later event resets it.
                if ((DataMain.sMuteBtMusicTickByWifi = countdown - 1) == 0)
                {
                    HandlerSound.fixVol();
                }
            }
        }
    };
    /**
     * 0 routes state changes to updateState and 1 routes them to refreshState; any other value
     * makes both of them return without acting.
     */
    public static int                     mode       = 1;
    public int lastWifiState;
    /**
     * Refreshed only inside refreshState, so the network listener in mode 1 sees the phone state
     * from the previous refresh.
     */
    public int lastPhoneState;
    public Integer savedA;
    public Integer savedB;

    /**
     * Handles the Wi-Fi state and network state broadcasts registered in registerReceivers; the
     * connectivity action is in the same filter, but no branch here handles it.
     */
    public class mNetworkChangeListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
            {
                if (!enabled)
                    return;

                // A missing extra defaults to DISABLING, so it is handled like a real disable: the
                // mute countdown is armed and fixVol runs.
                int wifiState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLING);

                boolean wifiAlive;
                switch (wifiState)
                {
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiAlive = true;
                        break;

                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiAlive = true;
                        // Arms a three-tick countdown and applies volume now; countdownRunnable
                        // calls fixVol again when the countdown reaches zero.
                        DataMain.sMuteBtMusicTickByWifi = 3;
                        HandlerSound.fixVol();
                        break;

                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiAlive = false;
                        DataMain.sMuteBtMusicTickByWifi = 3;
                        HandlerSound.fixVol();
                        break;

                    default:
                        wifiAlive = false;
                        break;
                }

                // In mode 0 the computed wifiAlive is passed on, but updateState reads the Wi-Fi
                // state itself, so only the Bluetooth and car flags come from here.
                if (mode == 0)
                    forwardState(CmdBtSG9832.this, isBtReady(CmdBtSG9832.this), isCarReady(CmdBtSG9832.this), wifiAlive);
                else if (mode == 1)
                    refreshState();
            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
            {
                if (!enabled)
                    return;

                Parcelable p = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Broadcasts without network info are dropped before any mode handling.
                if (p == null)
                    return;

                NetworkInfo info = (NetworkInfo) p;

                if (mode == 0)
                {
                    // Mode 0 adjusts muting from network changes only while the car flag is set.
                    if (isCarReady(CmdBtSG9832.this))
                    {
                        if (info.getState() == NetworkInfo.State.CONNECTING ||
                                info.getState() == NetworkInfo.State.DISCONNECTING)
                        {
                            // Holds the mute for the whole connect or disconnect phase; the next
                            // network event in any other state resets the counter to 3, which ends
                            // the mute three ticks later.
                            DataMain.sMuteBtMusicTickByWifi = 65535;
                        } else {
                            DataMain.sMuteBtMusicTickByWifi = 3;
                        }
                        HandlerSound.fixVol();
                    }
                }
                else if (mode == 1)
                {
                    // Phone states 0 and 6 skip the muting; every other state applies the same
                    // hold or short countdown as mode 0.
                    if (lastPhoneState != 0 && lastPhoneState != 6)
                    {
                        if (info.getState() == NetworkInfo.State.CONNECTING ||
                                info.getState() == NetworkInfo.State.DISCONNECTING)
                        {
                            DataMain.sMuteBtMusicTickByWifi = 65535;
                        } else {
                            DataMain.sMuteBtMusicTickByWifi = 3;
                        }
                        HandlerSound.fixVol();
                    }
                    // Runs after the mute update and captures a fresh lastPhoneState for the next
                    // broadcast.
                    refreshState();
                }
            }
        }
    }

    /**
     * Bridges the remote service into ModuleBt: it installs the remote module on connect,
     * registers for updates, and forwards each update.
     */
    public class ModuleCallback extends IModuleCallback.Stub implements ServiceCallback
    {
        /**
         * Each id in this list is registered on connect and unregistered on disconnect, so both
         * loops must keep using this same list.
         */
        public int[] maskIds = new int[]{0, 1, 2, 5, 6, 7, 8, 9, 13, 14, 15, 16, 18, 19, 22, 24, 26, 28, 29, 31};

        @Override
        public void update(int id, int[] ints, float[] floats, String[] strings)
        {
            // Passes every update on unchanged; ModuleBt handles the decoding.
            ModuleBt.getInstance().postUpdate(id, ints, floats, strings);
        }

        @Override
        public void onConnected(IRemoteToolkit remote)
        {
            try
            {
                // Takes the remote module at index 2. On RemoteException it returns before sending
                // the power value or registering any ids.
                DataBt.PROXY.setRemote(remote.getRemoteModule(2));
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                return;
            }
            // Pushes the current local power value, so the remote matches it after every connect.
            DataBt.PROXY.sendValue(30, DataBt.sPowerOn);

            for (int i = 0; i < this.maskIds.length; i++)
            {
                DataBt.PROXY.register(this, this.maskIds[i], 1);
            }
        }

        @Override
        public void onDisconnected()
        {
            // With no service left, the remote is cleared; otherwise the callbacks are unregistered.
            if (PsServiceManager.getInstance().getService() == null)
            {
                DataBt.PROXY.setRemote(null);
                return;
            }

            for (int i = 0; i < this.maskIds.length; i++)
            {
                DataBt.PROXY.unregister(this, this.maskIds[i]);
            }
        }
    }

    public CmdBtSG9832()
    {
        // The settings name is taken from the runtime class name.
        this.prefCache = new SharedPreferencesHelper(getClass().getName(), 1);
        this.serviceCallback = new ModuleCallback();
        this.registered = false;
        this.connectionCheckTask = new Runnable()
        {
            // Remembers that this task paused playback, so it only resumes playback that it paused
            // itself.
            boolean wasActive;

            @Override
            public void run()
            {
                // Once currentState is 3 after a pause done by this task, playback resumes unless
                // the net.easyconn package is installed and JumpPage.isNavTop() is false.
                if (DataMain.currentState == 3)
                {
                    if (wasActive)
                    {
                        wasActive = false;
                        if (!JumpPage.isInstalled(App.getInstance(), "net.easyconn") || JumpPage.isNavTop())
                            btavPlay();
                    }
                }
                else if (DataMain.targetState == 3)
                {
                    // While moving toward state 3, playback is paused only if sBtAvPlayState is 1,
                    // and wasActive records that.
                    if (DataBt.sBtAvPlayState == 1)
                    {
                        wasActive = true;
                        btavPause();
                    }
                }
                // In mode 0 the car flag comes from currentState. With extendedStateCheck, states
                // 2 and 3 both count as ready; without it, only 3 counts. For example,
                // currentState 2 gives true with the check and false without it.
                if (mode == 0)
                    if (DataMain.extendedStateCheck)
                    {
                        if (DataMain.currentState != 3 && DataMain.currentState != 2)
                            forwardState(CmdBtSG9832.this, isBtReady(CmdBtSG9832.this), false, isWifiReady(CmdBtSG9832.this));
                        else
                            forwardState(CmdBtSG9832.this, isBtReady(CmdBtSG9832.this), true, isWifiReady(CmdBtSG9832.this));
                    }
                    else
                    {
                        forwardState(CmdBtSG9832.this, isBtReady(CmdBtSG9832.this), DataMain.currentState == 3, isWifiReady(CmdBtSG9832.this));
                    }
            }
        };
        this.stateSyncTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Acts only when the stored power value in slot 0 is non-zero. It sends 1 when
                // both primaryEnabled and secondaryEnabled are set, and 0 otherwise, without
                // changing the stored value or DataBt.sPowerOn.
                if (getPrefCache(CmdBtSG9832.this).get(0, DataBt.sPowerOnDef) != 0)
                {
                    if (DataMain.primaryEnabled && DataMain.secondaryEnabled)
                    {
                        DataBt.PROXY.sendValue(30, 1);
                        return;
                    }
                    DataBt.PROXY.sendValue(30, 0);
                }
            }
        };
        this.cancelDelayTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Only a running countdown is stopped; removing delayTask from the tick and
                // zeroing the counter lets the next hang or reject start a new one.
                if (getDelayCounter(CmdBtSG9832.this) > 0)
                {
                    HandlerBt.removeSecondTick(getDelayTask(CmdBtSG9832.this));
                    setDelayCounter(CmdBtSG9832.this, 0);
                }
            }
        };
        this.delayTask = new Runnable()
        {
            @Override
            public synchronized void run()
            {
                // If sPhoneWork drops to 0 while counting, the countdown ends without any link
                // command.
                if (DataBt.sPhoneWork == 0)
                {
                    CmdBtSG9832.setDelayCounter(CmdBtSG9832.this,0);
                    HandlerBt.removeSecondTick(this);
                    return;
                }

                // Holds the value from before the decrement. After hang loads 10, the counter goes
                // 10→9→…→0; on the tick where it reaches 0, oldState is 1, so link(1) is sent and
                // link(0) follows 3000 ms later.
                var oldState = delayCounter;
                CmdBtSG9832.decrementDelayCounter(CmdBtSG9832.this);
                if (getDelayCounter(CmdBtSG9832.this) <= 0)
                {
                    HandlerBt.removeSecondTick(this);
                    DataBt.sCmd.link(1);

                    // If the counter was already zero or below when this tick ran, link(1) is sent
                    // without the delayed link(0).
                    if (oldState > 0)
                        HandlerRemove.getInstance().postDelayed(() -> DataBt.sCmd.link(0), 3000);
                }
            }
        };
        this.pendingValue = -1;
        this.muteOffTask = new Runnable()
        {
            @Override
            public void run()
            {
                HandlerBt.muteHandle(1, false);
            }
        };
        this.sendValueTask = new Runnable()
        {
            @Override
            public void run()
            {
                DataBt.PROXY.sendValue(14, CmdBtSG9832.this.pendingValue);
            }
        };
        this.wifiDisabled = false;
        this.restartPending = false;
        this.lastWifiState = 0;
    }

    public static boolean isBtReady(CmdBtSG9832 self)
    {
        return self.btReady;
    }

    public static boolean isCarReady(CmdBtSG9832 self)
    {
        return self.carReady;
    }

    public static boolean isWifiReady(CmdBtSG9832 self)
    {
        return self.wifiReady;
    }

    public static void forwardState(CmdBtSG9832 self, boolean btReady, boolean carReady, boolean wifiReady)
    {
        self.updateState(btReady, carReady, wifiReady);
    }

    public static SharedPreferencesHelper getPrefCache(CmdBtSG9832 self)
    {
        return self.prefCache;
    }

    public static int getDelayCounter(CmdBtSG9832 self)
    {
        return self.delayCounter;
    }

    /**
     * Returns the value it stored, so the call can be used as an expression.
     */
    public static int setDelayCounter(CmdBtSG9832 self, int value)
    {
        self.delayCounter = value;
        return value;
    }

    public static int decrementDelayCounter(CmdBtSG9832 self)
    {
        // Post-decrement: returns the value from before subtraction, and the callers ignore it.
        return self.delayCounter--;
    }

    public static Runnable getDelayTask(CmdBtSG9832 self)
    {
        return self.delayTask;
    }

    public static int getLastPhoneState(CmdBtSG9832 self)
    {
        return self.lastPhoneState;
    }

    @Override
    public void btCurTalkHang()
    {
    }

    @Override
    public void btavPlayPause()
    {
        DataBt.PROXY.sendSignal(2);
    }

    @Override
    public void delPairRecords()
    {
        DataBt.PROXY.sendSignal(41);
    }

    @Override
    public void muteMic()
    {
    }

    @Override
    public void initIc()
    {
    }

    @Override
    public void reset()
    {
        DataBt.PROXY.sendSignal(17);
    }

    @Override
    public void btavStop()
    {
        DataBt.PROXY.sendSignal(4);
    }

    @Override
    public void connectDevice(String mac)
    {
        // The MAC string is sent as given under text id 24.
        DataBt.PROXY.sendText(24, mac);
    }

    @Override
    public void updateDevice(String pin)
    {
    }

    @Override
    public void redial()
    {
        DataBt.PROXY.sendSignal(8);
    }

    @Override
    public void consolidatedCall()
    {
    }

    @Override
    public void micLevel(String m)
    {
        // "0" and "1" write the persist property only when it differs, then apply the level. "2"
        // toggles: sMicLevel 0 recurses with "1", and any other level recurses with "0". Any other
        // string has no effect.
        if ("0".equals(m))
        {
            if (ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0) != 0)
                ToolkitApp.setSystemProperty("persist.audio.mic.senstivity", "0");

            HandlerBt.micLevel(0);
        }
        else if ("1".equals(m))
        {
            if (ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0) != 1)
                ToolkitApp.setSystemProperty("persist.audio.mic.senstivity", "1");

            HandlerBt.micLevel(1);
        }
        else if ("2".equals(m))
        {
            if (DataBt.sMicLevel == 0)
                micLevel("1");
            else
                micLevel("0");
        }
    }

    @Override
    public void btavPause()
    {
        DataBt.PROXY.sendSignal(3);
    }

    @Override
    public void queryHang()
    {
    }

    @Override
    public void stopDownloadBook()
    {
    }

    @Override
    public void cmdIn()
    {
        // Starts the settings tick that cmdOut stops with removeTick.
        this.prefCache.addTick();
        if (!this.registered)
        {
            App.getInstance().registerReceiver(this, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
            this.registered = true;
        }
        // btPowerOn sends only when the stored value differs from DataBt.sPowerOn; onConnected
        // sends the value to the remote anyway.
        btPowerOn(this.prefCache.get(0, DataBt.sPowerOnDef));
        // Reports 1 under id 31 only when the adapter is already on; in the off case no value is
        // sent here, and later changes come through onReceive.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            HandlerBt.update(31, 1);
        }
        PsServiceManager.getInstance().addListener(this.serviceCallback);
        PsServiceManager.getInstance().connect(App.getInstance());
        // connectionCheckTask and cancelDelayTask are added with argument 1, and stateSyncTask
        // below with argument 0.
        EventMain.modeChannel.addNotify(this.connectionCheckTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(this.cancelDelayTask, 1);
        try
        {
            PackageInfo info = ObjApp.getPackageManager().getPackageInfo("com.android.bluetooth", 0);
            // Reports the version as name and code joined by a dash, for example name "8.0" and
            // code 26 give "8.0-26". If the package is missing, only a stack trace is printed.
            HandlerBt.btVer(info.versionName + "-" + info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Loads stored entry 382, using the current property as the default, and passes it as a
        // string; only "0", "1" and "2" change anything in micLevel.
        micLevel(HandlerStore.armLoad(382, ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0)) + "");
        EventMain.primaryChannel.addNotify(this.stateSyncTask, 0);
        EventMain.secondaryChannel.addNotify(this.stateSyncTask, 0);
        // The countdown tick and network receiver exist only while enabled, and cmdOut removes the
        // tick under the same check.
        if (enabled)
        {
            HandlerBt.addSecondTick(countdownRunnable);
            registerReceivers();
        }
    }

    @Override
    public void btHold()
    {
    }

    @Override
    public void cmdOut()
    {
        if (this.registered)
        {
            App.getInstance().unregisterReceiver(this);
            this.registered = false;
        }
        PsServiceManager.getInstance().removeListener(this.serviceCallback);
        EventMain.modeChannel.removeNotify(this.connectionCheckTask);
        EventMain.primaryChannel.removeNotify(this.stateSyncTask);
        EventMain.secondaryChannel.removeNotify(this.stateSyncTask);
        this.prefCache.removeTick();
        // Clearing the field lets the next registerReceivers register a fresh listener.
        if (this.networkReceiver != null)
        {
            App.getInstance().unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }
        if (enabled)
        {
            HandlerBt.removeSecondTick(countdownRunnable);
        }
    }

    @Override
    public void queryRing()
    {
    }

    @Override
    public void voiceSwitch(int v)
    {
    }

    @Override
    public void clear(int direction)
    {
        // 0 removes the last character, for example "123" becomes "12", and leaves a null or empty
        // number alone; 1 clears the number; other values do nothing.
        switch (direction)
        {
            case 0:
                var number = DataBt.sPhoneNumber;
                if (number != null && number.length() > 0)
                    HandlerBt.btPhoneNumber(number.substring(0, number.length() - 1));
                break;

            case 1:
                HandlerBt.btPhoneNumber("");
                break;

            default:
                ;
        }
    }

    @Override
    public void hang()
    {
        // After the signal, a countdown starts only if sPhoneWork is non-zero and none is running,
        // so a second hang during the countdown neither restarts it nor adds delayTask twice.
        DataBt.PROXY.sendSignal(10);

        if (DataBt.sPhoneWork != 0 && delayCounter <= 0)
        {
            delayCounter = DELAY_DURATION;
            HandlerBt.addSecondTick(delayTask);
        }
    }

    @Override
    public void rejectRing()
    {
        // Uses the same countdown rule as hang.
        DataBt.PROXY.sendSignal(11);

        if (DataBt.sPhoneWork != 0 && delayCounter <= 0)
        {
            delayCounter = DELAY_DURATION;
            HandlerBt.addSecondTick(delayTask);
        }
    }

    @Override
    public void queryPair()
    {
        DataBt.PROXY.sendSignal(5);
    }

    @Override
    public void test(String phoneNumber)
    {
        DataBt.PROXY.sendText(21, phoneNumber);
    }

    @Override
    public void key(int code)
    {
        // 0 answers or dials depending on sPhoneState. 1 rejects in state 4 and hangs up
        // otherwise. 2–11 append digits 0–9, for example code 7 gives '5', and 12–14 append '+',
        // '*' and '#'.
        switch (code)
        {
            case 0:
                // In state 2 an empty or null number triggers redial, and otherwise the stored
                // number is sent as text 7; in state 4 the call is picked up.
                if (DataBt.sPhoneState == 2)
                    if (DataBt.sPhoneNumber == null || DataBt.sPhoneNumber.isEmpty())
                        redial();
                    else
                        DataBt.PROXY.sendText(7, DataBt.sPhoneNumber);
                else if (DataBt.sPhoneState == 4)
                    pickup();
                break;

            case 1:
                if (DataBt.sPhoneState == 4)
                    rejectRing();
                else
                    hang();
                break;

            case 2:
                appendDigit('0');
                break;

            case 3:
                appendDigit('1');
                break;

            case 4:
                appendDigit('2');
                break;

            case 5:
                appendDigit('3');
                break;

            case 6:
                appendDigit('4');
                break;

            case 7:
                appendDigit('5');
                break;

            case 8:
                appendDigit('6');
                break;

            case 9:
                appendDigit('7');
                break;

            case 10:
                appendDigit('8');
                break;

            case 11:
                appendDigit('9');
                break;

            case 12:
                appendDigit('+');
                break;

            case 13:
                appendDigit('*');
                break;

            case 14:
                appendDigit('#');
                break;

            default:
                ;
        }
    }

    @Override
    public void btavPlay()
    {
        DataBt.PROXY.sendSignal(27);
    }

    // The Wi-Fi flag is taken from the current Wi-Fi state; the wifiReady argument is not used.
    public final void updateState(boolean btReady, boolean carReady, boolean wifiReady) {
        // Acts only in mode 0.
        if (!enabled || mode != 0)
            return;

        // This read, not the argument, is what is stored in wifiReady.
        int wifiState = ObjApp.getWifiManager().getWifiState();
        lastWifiState = wifiState;

        boolean wifiEnabled = (wifiState == WifiManager.WIFI_STATE_ENABLED)
                || (wifiState == WifiManager.WIFI_STATE_ENABLING);

        // Returns when nothing changed, so the disable and mute steps below run only on a change
        // of the three flags.
        if (this.btReady == btReady && this.carReady == carReady && this.wifiReady == wifiEnabled)
            return;

        this.btReady   = btReady;
        this.carReady  = carReady;
        this.wifiReady = wifiEnabled;

        // With all three set, Wi-Fi is turned off. With car and Wi-Fi but no Bluetooth, the music
        // stream is muted and marked pending. When Bluetooth drops after this class disabled
        // Wi-Fi, the stream is muted and the Wi-Fi restore is cancelled.
        if (btReady && carReady && wifiEnabled)
        {
            ToolkitApp.disableWifi();
            wifiDisabled = true;
        }
        else if (carReady && wifiEnabled)
        {
            if (!restartPending) {
                restartPending = true;
                DataMain.sMuteBtMusicStream = true;
                HandlerSound.fixVol();
            }
        }
        else if (!btReady && wifiDisabled)
        {
            if (!restartPending) {
                restartPending = true;
                DataMain.sMuteBtMusicStream = true;
                HandlerSound.fixVol();
            }

            ToolkitApp.cancelWifiRestore();
            wifiDisabled = false;
        }

        // Any pending mute ends once Bluetooth is ready. For example, car and Wi-Fi on without
        // Bluetooth mutes the stream; when Bluetooth then comes up, Wi-Fi is disabled and the
        // stream is unmuted, with a three-tick countdown for a final fixVol.
        if (this.btReady && restartPending) {
            restartPending = false;
            DataMain.sMuteBtMusicTickByWifi = 3;
            DataMain.sMuteBtMusicStream = false;
            HandlerSound.fixVol();
        }
    }

    public void refreshState()
    {
        // Acts only in mode 1; it keys on phone state rather than on the car or Bluetooth flags.
        if (!enabled || mode != 1)
            return;

        var wm = ObjApp.getWifiManager();
        lastWifiState = wm.getWifiState();
        lastPhoneState = DataBt.sPhoneState;

        boolean wifiOn = (lastWifiState == WifiManager.WIFI_STATE_ENABLED)
                || (lastWifiState == WifiManager.WIFI_STATE_ENABLING);

        // Phone states other than 0 and 6 disable Wi-Fi while it is on or turning on. Only state 0
        // cancels the restore, so state 6 with Wi-Fi disabled changes nothing.
        if (lastPhoneState != 0 && lastPhoneState != 6 && wifiOn) {
            ToolkitApp.disableWifi();
            wifiDisabled = true;
        } else if (lastPhoneState == 0 && wifiDisabled) {
            ToolkitApp.cancelWifiRestore();
            wifiDisabled = false;
        }
    }

    @Override
    public void delPairRecord(String mac)
    {
        DataBt.PROXY.sendText(40, mac);
    }

    @Override
    public void btavPrev()
    {
        DataBt.PROXY.sendSignal(0);
    }

    @Override
    public void downloadBook()
    {
        DataBt.PROXY.sendSignal(26);
    }

    @Override
    public void pickup()
    {
        DataBt.PROXY.sendSignal(9);
    }

    @Override
    public void dial(String id)
    {
        HandlerBt.btPhoneNumber(id);
        DataBt.PROXY.sendText(7, id);
    }


    @Override
    public void btavNext()
    {
        DataBt.PROXY.sendSignal(1);
    }

    @Override
    public void discover(int state)
    {
        DataBt.PROXY.sendValue(20, state);
    }

    @Override
    public void connectObd(String name)
    {
        DataBt.PROXY.sendText(25, name);
    }

    @Override
    public void link(int mode) {
        DataBt.PROXY.sendValue(13, mode);
    }

    public final void appendDigit(char digit)
    {
        if (DataBt.sPhoneNumber == null)
            DataBt.sPhoneNumber = "";

        // A number that has reached exactly 1024 characters is cleared before the append, so the
        // new digit starts a fresh number of length 1.
        if (DataBt.sPhoneNumber.length() == 1024)
            DataBt.sPhoneNumber = "";

        DataBt.sPhoneNumber = DataBt.sPhoneNumber + digit;
        HandlerBt.update(8, DataBt.sPhoneNumber);

        // In phone state 5 each digit except '+' is also sent on its own as text 29.
        if (DataBt.sPhoneState == 5 && digit != '+')
            DataBt.PROXY.sendText(29, digit + "");

        EventBt.NE_PHONE_NUMBER.onNotify();
    }

    @Override
    public void localName(String info)
    {
        DataBt.PROXY.sendText(19, info);
    }

    @Override
    public void btAvLinkCut(int mute)
    {
        DataBt.PROXY.sendValue(31, mute);
    }

    @Override
    public void hfp(int gain)
    {
        DataBt.PROXY.sendValue(14, gain);
    }

    @Override
    public void btPowerOn(int role)
    {
        // Values outside 0–2 are ignored, and 2 toggles: a current value of 0 becomes 1, and any
        // other becomes 0. For example, with sPowerOn at 1, role 2 becomes 0, which differs, so it
        // is stored and sent.
        if (role == 0 || role == 1 || role == 2) {
            if (role == 2)
                role = DataBt.sPowerOn == 0 ? 1 : 0;

            // Only a real change is stored, persisted through putDelay in slot 0, and sent under
            // id 30.
            if (DataBt.sPowerOn != role) {
                DataBt.sPowerOn = role;
                prefCache.putDelay(0, role);

                DataBt.PROXY.sendValue(30, DataBt.sPowerOn);
            }
        }
    }

    @Override
    public void terminal(String name)
    {
    }

    @Override
    public void queryDial()
    {
    }

    @Override
    public void pinCode(String query)
    {
        DataBt.PROXY.sendText(18, query);
    }

    @Override
    public void enableMessage()
    {
    }

    @Override
    public void btHoldHang()
    {
    }

    @Override
    public void micVol(String text)
    {
    }

    @Override
    public void requestMessage(String info)
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // STATE_ON reports 1 under id 31, and every other state, including the turning-on and
        // turning-off steps, reports 0.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON)
                HandlerBt.update(31, 1);
            else
                HandlerBt.update(31, 0);
        }
    }

    public final void registerReceivers()
    {
        if (!enabled)
            return;

        // The filter adds CONNECTIVITY_ACTION, but the listener acts only on the two Wi-Fi
        // actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (this.networkReceiver == null)
        {
            this.networkReceiver = new mNetworkChangeListener();
            App.getInstance().registerReceiver(this.networkReceiver, filter);
        }

        // In mode 0, top-app changes for these two package keys set the Bluetooth flag in
        // updateState; put replaces any earlier listener under the same key, so repeated calls do
        // not pile up entries.
        if (mode == 0)
        {
            ConcurrentHashMap<String, ITopListener> map = DataApp.TOP_LISTENERS_1;

            map.put("com.valdetra.bt", new ITopListener()
            {
                @Override
                public void topChanged(boolean flag)
                {
                    if (flag)
                        forwardState(CmdBtSG9832.this, true, isCarReady(CmdBtSG9832.this), isWifiReady(CmdBtSG9832.this));
                    else
                        forwardState(CmdBtSG9832.this, false, isCarReady(CmdBtSG9832.this), isWifiReady(CmdBtSG9832.this));
                }
            });

            map.put("net.easyconn", new ITopListener()
            {
                @Override
                public void topChanged(boolean flag)
                {
                    if (flag)
                        forwardState(CmdBtSG9832.this, true, isCarReady(CmdBtSG9832.this), isWifiReady(CmdBtSG9832.this));
                    else
                        forwardState(CmdBtSG9832.this, false, isCarReady(CmdBtSG9832.this), isWifiReady(CmdBtSG9832.this));
                }
            });
        }
    }

}
