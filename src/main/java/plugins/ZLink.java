/*
 * Bridges this head unit and an external phone-projection app installed under the package named in
 * the code, by talking to it with broadcasts both ways. Incoming status and command strings arrive
 * in onReceive and are posted to a private handler thread, where they are looked up in one shared
 * table of actions. Those actions update shared flags (connected, main page shown, in call, OTG
 * switched) and drive a hardware hub switch through native IO calls. Call and end-call keys are
 * taken over only while the app is both connected and shown; this is re-checked after a short
 * debounce.
 */
package plugins;

import app.App;
import chip.HandlerChip;
import app.DataApp;
import ui.DebugView;
import app.ToolkitApp;
import util.log.FileUtils;
import base.event.KeyEventManager;
import module.bt.DataBt;
import module.main.EventMain;
import module.main.DataMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;
import util.JumpPage;
import util.ITopListener;
import util.INotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.valdetra.jni.ToolsJni;

import java.util.HashMap;

import module.customer.Customer_105;
import module.customer.DataCustomer;

import util.log.LogType;

/**
 * A single instance is reached through getInstance; all command actions run on the handler thread,
 * so its flags are mostly written from that thread.
 */
public class ZLink extends BroadcastReceiver implements ITopListener{

    public static  ZLink instance;
    public boolean callEntered = false;
    public boolean mainPageShown = false;
    public boolean isCalling = false;
    public boolean carplayConnected = false;
    public boolean receiverRegistered = false;
    public boolean otgSwitched = false;
    public boolean isIphone= false;
    public boolean hubLocked = false;
    /**
     * Hold the most recent broadcast's extras; phoneMode changes only on CONNECTED or DISCONNECT
     * statuses.
     */
    public String status, command,phoneMode;
    /**
     * Status and command strings share this table, so a string has the same effect whichever extra
     * carries it.
     */
    public HashMap<String, Runnable> commandActions = new HashMap<>();

    // Sends ACTION_EXIT when the state drops from 1 to 0
    public final Runnable exitWatcher = new Runnable() {
        // Starts at -1 so the first run only records the MCU state and sends nothing; for example
        // 1 then 0 sends the exit command once, while 0 then 0 sends nothing.
        private int lastState = -1;
        @Override
        public void run() {
            int currentState = DataMain.sMcuOn;
            int previousState = lastState;
            if (currentState != previousState) {
                lastState = currentState;
                if (previousState == 1 && currentState == 0) {
                    ZLink.this.sendCommand("ACTION_EXIT");
                }
            }
        }
    };

    /**
     * Answers only the call and end-call keys and returns true for them, so other keys stay with
     * their default handling.
     */
    public final base.event.KeyEvent  callListener = new base.event.KeyEvent() {
        @Override
        public boolean onClick(int keyCode) {
            boolean handled = false;
            int action = -1;
            if(keyCode == KeyEvent.KEYCODE_CALL) {
                handled = true;
                // For other phones the key goes to the Bluetooth module as 0 (answer) or 1 (hang
                // up); for iPhone it becomes special-function code 5 or 6, sent by broadcast.
                if(!isIphone){
                    DataBt.sCmd.key(0);
                }else {
                    action = 5;
                }
            } else if(keyCode == KeyEvent.KEYCODE_ENDCALL) {
                handled = true;
                if(!isIphone){
                    DataBt.sCmd.key(1);
                }else {
                    action = 6;
                }
            }
            if (action > 0) sendKeyEvent(action);
            return handled;
        }
        @Override
        public boolean onLongClick(int combo, int keyCode) {
            return false;
        }
    };

    public final Runnable hubOffTask = new Runnable() {
        @Override public void run() {
            setHubEnable(false);
        }
    };

    /**
     * Fired by the OTG channel notifier; when OTG is not connected it queues hubOffTask on the
     * handler thread rather than switching the hub inline.
     */
    public final Runnable otgCheckTask = new Runnable() {
        @Override public void run() {
            if (DataMain.otgConnected != 1 && handler != null)  handler.post(hubOffTask);
        }
    };

    public Looper looper;
    public Handler handler;
    public static ZLink getInstance() {
        if (instance == null) {
            instance = new ZLink();
        }
        return instance;
    }

    public ZLink() {
        // If the app is not installed, the handler stays null and no actions are registered, so
        // runCommand, runStatus and scheduleEventUpdate then do nothing.
        if(!JumpPage.isInstalled(App.getInstance(),"com.zjinnova.zlink")){
            return;
        }
        // One background thread runs every action and the blocking hub sequence, so their sleeps
        // never hold the caller's thread.
        if (looper == null) {
            HandlerThread handlerThread = new HandlerThread("ZLink-handle");
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
        registerCommands();
        EventMain.otgChannel.addNotify(otgCheckTask,1);
        EventMain.NE_MCU_ON.addNotify(exitWatcher,1);

    }

    public void registerCommands() {
        // MAIN AUDIO
        commandActions.put("MAIN_AUDIO_START", new Runnable() { public void run() {
            if(!isCalling)EventSound.NE_PACKAGE_AUDIO.onNotify(new String[]{"com.zjinnova.zlink", "play"});
        }});
        // Stopping is sent even during a call, while starting is held back by isCalling.
        commandActions.put("MAIN_AUDIO_STOP", new Runnable() { public void run() {
            EventSound.NE_PACKAGE_AUDIO.onNotify(new String[]{"com.zjinnova.zlink", "stop"});

        }});
        // OTG & HUB
        commandActions.put("SWITCHOTG", new Runnable() { public void run() {
            // Only the first switch after a SWITCHHUB changes anything, and the hub is raised only
            // while the main page is visible.
            if (!otgSwitched) {
                otgSwitched = true;
                if (mainPageShown){
                    setHubEnable(true);
                }
            }
        }});

        commandActions.put("SWITCHHUB", new Runnable() { public void run() {
            if (otgSwitched) {
                otgSwitched = false;
                setHubEnable(false);
            }
        }});

        // اتصال البرنامج
        commandActions.put("CONNECTED", new Runnable() { public void run() {
            carplayConnected = true;
            if(isIphone && DataBt.sModuleId ==1){
                DataBt.sCmd.setCarplayActive(1);
            }
            if ("carplay_wired".equals(phoneMode) || "carplay_wireless".equals(phoneMode)) {
            } else if ("auto_wired".equals(phoneMode)) {
            }
            // Selects application id 10 unless it is already current, then re-checks whether the
            // call keys should be taken over.
            if(DataMain.sAppId!=10) {
                DataMain.sCmd.appId(10);
            }
            scheduleEventUpdate();
        }});

        commandActions.put("DISCONNECT", new Runnable() { public void run() {
            carplayConnected = false;
            // The active flag is cleared on the Bluetooth module only for an iPhone on module 1
            // with both MCU and ACC on.
            if (isIphone && DataBt.sModuleId ==1
                    && DataMain.sMcuOn == 1
                    && DataMain.sAccOn == 1) {
                DataBt.sCmd.setCarplayActive(0);
            }
            scheduleEventUpdate();
        }});

        commandActions.put("ENTER", new Runnable() { public void run() {
            callEntered = true;
        }});
        commandActions.put("EXIT", new Runnable() { public void run() {
            if (callEntered) {
                callEntered = false;
            }
            if (mainPageShown) {
                mainPageShown = false;
                setHubEnable(otgSwitched);
            }
        }});
        commandActions.put("MAIN_PAGE_SHOW", new Runnable() { public void run() {
            DebugView.get().log(LogType.ZLINK, "HANDLE ==>> MAIN_PAGE_SHOW");
            // In reverse mode visibility comes from topChanged instead, so these page events are
            // ignored there.
            if (HandlerChip.isReverseCarplay()) return;
            if (!mainPageShown) {
                mainPageShown = true;
                // When isMediaSourceActive is true the hub is left as it is and only the
                // visibility flag changes.
                if(!isMediaSourceActive()) setHubEnable(otgSwitched);
            }
            scheduleEventUpdate();
        }});
        commandActions.put("MAIN_PAGE_HIDDEN", new Runnable() { public void run() {
            DebugView.get().log(LogType.ZLINK, "HANDLE ==>> MAIN_PAGE_HIDDEN");
            if (HandlerChip.isReverseCarplay()) return;
            if (mainPageShown) {
                mainPageShown = false;
                if(!isMediaSourceActive()) setHubEnable(otgSwitched);
            }
            scheduleEventUpdate();
        }});
        commandActions.put("PHONE_CALL_ON", new Runnable() { public void run() {
            isCalling = true;
            // A muted source is unmuted when a call starts so the call can be heard.
            if(DataSound.sMuteSrc ==1) HandlerSound.muteSrc(0);
            if (HandlerChip.isReverseCarplay()) {
                    FileUtils.writeValueToFile("/dev/zsender-fifo", "phone call on");
                }
            }});
        commandActions.put("PHONE_CALL_OFF", new Runnable() { public void run() {
            isCalling = false;
            if (HandlerChip.isReverseCarplay()) {
                FileUtils.writeValueToFile("/dev/zsender-fifo", "phone call off");
            }}});

        commandActions.put("REQ_OS_BT_STATUS", new Runnable() {    @Override
        public  void run() {
            Intent intent = new Intent("com.zjinnova.zlink");
            // A phone state of 0 is reported as disconnected; any other value is reported as
            // connected.
            if (DataBt.sPhoneState == 0) {
                intent.putExtra("command", "BT_DISCONNECTED");
            }else {
                intent.putExtra("command", "BT_CONNECTED");
            }
            App.getInstance().sendBroadcast(intent);
        }});
    }

    /**
     * Removing before posting merges a burst of events into one refresh, run 100 ms after the last
     * one.
     */
    public void scheduleEventUpdate() {
        if(handler !=null) {
            handler.removeCallbacks(eventRefresher);
            handler.postDelayed(eventRefresher, 100);
        }
    }
    public final Runnable eventRefresher = new Runnable() {
        private boolean lastCallEvent = false;
        public void run() {
            // Re-reads isUsing; when true, callListener is bound to both keys, otherwise null is
            // passed for them.
            if (lastCallEvent != isUsing()) {
                lastCallEvent = isUsing();
            }
            DebugView.get().log(LogType.ZLINK,"ZLINK CALL EVENT CHANGED seted:"+lastCallEvent+ "   event: "+ (lastCallEvent? callListener:null));
            KeyEventManager.getInstance().addKeyEvent(KeyEvent.KEYCODE_ENDCALL,lastCallEvent? callListener:null);
            KeyEventManager.getInstance().addKeyEvent(KeyEvent.KEYCODE_CALL,lastCallEvent? callListener:null);
        }
    };


    @Override
    public void topChanged(boolean isTop) {
        // Only in reverse mode does the top state stand in for the main-page flag.
        if (HandlerChip.isReverseCarplay()){
            mainPageShown = isTop;
            scheduleEventUpdate();
       }
    }

    /**
     * Also records this receiver in DataApp.stateMap under the app's package so other code can
     * find it.
     */
    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter("com.zjinnova.zlink"));
        DataApp.stateMap.put("com.zjinnova.zlink", this);
        receiverRegistered = true;
    }

    public void unregister(Context context) {
        if (receiverRegistered) context.unregisterReceiver(this);
    }
    /**
     * Unknown strings are dropped silently; known ones are queued again on the handler, so each
     * takes two handler hops after onReceive.
     */
    public void runCommand(String cmd) {
        if (commandActions.containsKey(cmd)) {
            Runnable r = commandActions.get(cmd);
            if (r != null && handler != null) handler.post(r);
        }
    }
    public void runStatus(String cmd) {
        if (commandActions.containsKey(cmd)) {
            Runnable r = commandActions.get(cmd);
            if (r != null && handler != null) handler.post(r);
        }
    }

    /**
     * A request to enable is forced to disable when OTG is not connected; nothing happens if the
     * lock is set, in reverse mode, or if IO 1 already matches.
     */
    public void setHubEnable(boolean enable) {
        if (hubLocked) return;
        if (HandlerChip.isReverseCarplay()) return;
        if (DataMain.otgConnected != 1 &&enable) {// otg غير متصل
            enable = false;
        }
        boolean hubState = (ToolsJni.cmd_252_Normal_Io_Get(1) == 1);
        DebugView.get().log(LogType.ZLINK," Set HUB ENABLE to state: "+hubState+" otg: "+enable);
        if (hubState == enable) return;
        DebugView.get().log(LogType.ZLINK," Set HUB ENABLE to state == "+enable);
        // The order matters: IO 4 is raised, 500 ms pass, IO 1 is set, 100 ms pass, then IO 4 is
        // lowered, so one change blocks the thread for about 600 ms.
        ToolsJni.cmd_251_Normal_Io_Set(4, 1);
        ToolkitApp.threadSleep(500);
        ToolsJni.cmd_251_Normal_Io_Set(1, enable ? 1 : 0);
        ToolkitApp.threadSleep(100);
        ToolsJni.cmd_251_Normal_Io_Set(4, 0);
    }

    public  boolean isMediaSourceActive() {
        // True only when the chip check and the customer type both hold.
        return (HandlerChip.beforeChip(9)&&(DataCustomer.sCustomer instanceof Customer_105) );
    }

    /**
     * Both connection and visibility are needed; for example, connected with the page hidden gives
     * false and frees the call keys.
     */
    public boolean isUsing() {
        return carplayConnected && mainPageShown;
    }

    public void sendCommand(String command) {
        Intent intent = new Intent("com.zjinnova.zlink");
        // Addressed to the app's package with the flag that also reaches stopped packages, so a
        // command is delivered even if the app is not running.
        intent.setPackage("com.zjinnova.zlink");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("command",command);
        Log.e("zlink", "============>>> sendCommand command: "+command);
        App.getInstance().sendBroadcast(intent);
    }

    public void sendKeyEvent(int keyCode) {
        Intent intent = new Intent("com.zjinnova.zlink");
        intent.putExtra("command","REQ_SPEC_FUNC_CMD");
        // The code is 5 or 6 from callListener, carried under REQ_SPEC_FUNC_CMD.
        intent.putExtra("specFuncCode", keyCode);
        intent.setPackage("com.zjinnova.zlink");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.e("zlink", "============>>> sendKeyEvent keyCode: "+keyCode);
        DebugView.get().log(LogType.ZLINK,"HANDLE ==>> CALL EVENT CODE : "+keyCode);
        App.getInstance().sendBroadcast(intent);
    }

    public  INotify serverKillListener = new INotify() {
        @Override
        public void onNotify(Object data) {
            // A non-String argument throws on the cast and is ignored by the catch.
            if (data == null) return;
            try {
                String packageName = (String) data;
                if ("com.zjinnova.zlink".equals(packageName)) {
                    DebugView.get().log(LogType.ZLINK,"ZLINK IS KILLED Main Server Set HUB ENABLE 0");
                    // When the app's process is reported killed, the hub is turned off on the
                    // handler thread and the call, entry and page flags are reset;
                    // carplayConnected is left as it is.
                    if(handler!= null)handler.post(hubOffTask);
                    if(callEntered) callEntered =false;
                    if(mainPageShown) mainPageShown =false;
                    isCalling = false;
                }
            } catch (Exception ignored) {}
       }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        status = intent.getStringExtra("status");
        command = intent.getStringExtra("command");
        // Final copies are captured because the status and command fields are overwritten by the
        // next broadcast before the posted task runs.
        final String receivedStatus = status;
        final String receivedCommand = command;
        if("DISCONNECT".equals(status) || "CONNECTED".equals(status)) {
            phoneMode = intent.getStringExtra("phoneMode");
            // iPhone is inferred from either of the two wired or wireless phoneMode values; any
            // other value, including null, gives false.
            isIphone = "carplay_wired".equals(phoneMode) || "carplay_wireless".equals(phoneMode);
        }
        Log.e("zlink","------------  onReceive : status = "+ status + " command = "+ command+" phoneMode: "+phoneMode +" isIphone: "+isIphone );
        DebugView.get().log(LogType.ZLINK,"ZLINK status:"+status+" command:"+command+" phoneMode:"+phoneMode);
        // The status is handled before the command because both are posted in this order to the
        // same single-threaded handler.
        if (status != null && !status.isEmpty())
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ZLink.this.runStatus(receivedStatus);
                        }
                    }
            );

        if (command != null && !command.isEmpty())
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ZLink.this.runCommand(receivedCommand);
                        }
                    }
            );
    }


}
