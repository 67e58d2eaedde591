/*
 * Decodes frames from the vehicle bus into key events, numbered params, radar levels, outside
 * temperature, wheel angle and version text, and turns app commands from cmd into
 * ToolkitDev.writeMcu writes. onInit picks settings by CanBusState.lockState and registers event
 * listeners and queued tasks, plus a navigation broadcast receiver in some lock states. onRelease
 * removes all of these. The receiver stores route fields and calls sendRouteStatus at once, then
 * again after a delay through updateTask. parseFrame keeps state across frames in lastCommand,
 * routeIndex, gearLevel and cameraSuppressed, and cmd reads gearLevel back for camera modes 13 and
 * 14.
 */
package module.canbus;

import app.canbus.*;

import app.ObjApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.sound.EventSound;
import util.HandlerHelper;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.log.LogType;

/**
 * Canbus module that turns incoming frames into key events and params and forwards app commands to
 * the MCU. It also relays navigation broadcasts as route status. Most of its behaviour is chosen
 * by CanBusState.lockState.
 */
public class CAR_0255_RZC_XP1_FengShenAX7 extends BaseModule {
    /**
     * Preferences keyed by this class's simple name. Only key 1 is used: applyMode stores the mode
     * there, and onInit reads it back in lock state 5.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 0x20);
    /**
     * Each row is {incoming key code, key event code}, and the first match wins. modeMapB differs
     * in the rows for 0x09 and 0x0a and adds 0x36 to 0x38.
     */
    public int[][] modeMapA = {{0x01, 0x07}, {0x02, 0x08}, {0x06, 0x0c}, {0x07, 0x02}, {0x09, 0x12}, {0x0a, 0x1a}, {0x20, 0x40}, {0x21, 0x15}, {0x22, 0x27}, {0x23, 0x03}, {0x24, 0x04}, {0x2b, 0x07}, {0x2c, 0x08}, {0x2d, 0x19}, {0x2f, 0x26}, {0x30, 0x37}, {0x32, 0x01}, {0x33, 0x36}, {0x34, 0x06}, {0x35, 0x05}, {0x39, 0x19}, {0x81, 0x07}, {0x82, 0x08}, {0x86, 0x0c}, {0x87, 0x02}, {0x88, 0x05}, {0x8b, 0x03}, {0x8c, 0x04}, {0x8d, 0x0d}};
    /**
     * Several codes share one key event. For example, 0x32, 0x36 and 0x37 all give 0x01. A release
     * therefore uses the row stored in routeIndex and never searches backwards from an event.
     */
    public int[][] modeMapB = {{0x01, 0x07}, {0x02, 0x08}, {0x06, 0x0c}, {0x07, 0x02}, {0x09, 0x19}, {0x0a, 0x12}, {0x20, 0x40}, {0x21, 0x15}, {0x22, 0x27}, {0x23, 0x03}, {0x24, 0x04}, {0x2b, 0x07}, {0x2c, 0x08}, {0x2d, 0x19}, {0x2f, 0x26}, {0x30, 0x37}, {0x32, 0x01}, {0x33, 0x36}, {0x34, 0x06}, {0x35, 0x05}, {0x36, 0x01}, {0x37, 0x01}, {0x38, 0x05}, {0x39, 0x19}, {0x81, 0x07}, {0x82, 0x08}, {0x86, 0x0c}, {0x87, 0x02}, {0x88, 0x05}, {0x8b, 0x03}, {0x8c, 0x04}, {0x8d, 0x0d}};
    /**
     * Indexed by iconCode from 1 to 20 to get the icon byte for sendRouteStatus. Index 0 is never
     * used.
     */
    public static int[] modeTable = {0, 0, 2, 3, 4, 5, 8, 9, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0};
    public int lastMode;
    /**
     * Non-null only after onInit has run in lock state 16, 17, 20, 21, 31 or 32. onRelease
     * unregisters it and sets it back to null.
     */
    public NavReceiver navReceiver;
    /**
     * Holds the code of the last key frame after masking. Frame 32 stores it with bit 7 set, and
     * frame 33 stores it as received.
     */
    public int lastCommand;
    /**
     * Starts at 255, so a release frame that arrives before any press sends nothing.
     */
    public int routeIndex = 255;
    /**
     * Written only by frame 55 while lastSource is 0xf00ff or 0x1100ff. Until then it is 0, which
     * makes camera mode 14 send and mode 13 stay silent.
     */
    public int gearLevel;
    /**
     * Starts false and only frame 125 subtype 8 sets it. Once it is true, frame 106 no longer
     * reaches updateWheelAngle.
     */
    public boolean cameraSuppressed = false;
    public final int sourceType = 0x01;
    public String navText = "";
    public String guideText = "";
    /**
     * The last ROUTE_REMAIN_DIS received. Each 10001 broadcast is compared with it to decide
     * whether progress is recomputed and whether the status counts as changed.
     */
    public int routeRemainDis = 0;
    /**
     * Stored without counting as a change, and sent by sendRouteStatus as three bytes.
     */
    public int segRemainDis = 0;
    /**
     * Used only to detect a change in a broadcast. sendRouteStatus does not send it.
     */
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int routeProgress = 0;
    /**
     * The ICON value from the last 10001 broadcast that changed it. sendRouteStatus uses it as an
     * index into modeTable, and 0 means nothing is sent.
     */
    public int iconCode = 0;
    /**
     * Both flags are always set together from KEY_TYPE 10019 broadcasts. EXTRA_STATE 8 or 10 gives
     * 1, and 2, 9, 11, 12 or 39 gives 0. Any other state leaves them as they were.
     */
    public int guideFlagA;
    public int guideFlagB;

    /**
     * Added in onInit to the radio frequency, radio band, play time, play track and app id events,
     * but only when the bus is enabled.
     */
    public Runnable notifyTask;
    /**
     * Runs on volume and mute source events. It is registered under the same enabled condition as
     * notifyTask.
     */
    public Runnable refreshTask;
    /**
     * Writes the local date and time in one six-byte frame. It is queued only in lock state 24.
     */
    public Runnable clockTask;
    /**
     * One instance for the whole life of the handler, so removing it and posting it again leaves
     * at most one delayed resend pending.
     */
    public final Runnable updateTask;
    /**
     * Queued on every onInit whatever the lock state. It sends the byte that matches that lock
     * state.
     */
    public Runnable modeTask;

    /**
     * Each task is created once here, so the object that onInit registers or queues is the same
     * one that onRelease removes.
     */
    public CAR_0255_RZC_XP1_FengShenAX7() {
        this.lastMode = 0xff;
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                // Resends the current route status with flag 0. It is scheduled after each
                // navigation change.
                CAR_0255_RZC_XP1_FengShenAX7.pushRouteStatus(CAR_0255_RZC_XP1_FengShenAX7.this, 0);
            }
        };
        this.modeTask = new Runnable() {
            @Override
            public void run() {
                // The value byte follows the lock state. State 0 sends 0, 9 sends 1, 10 sends 2
                // and 13 sends 3. States 14 and 15 send 4, and 16, 17, 20, 21 and 32 send 5.
                // States 25 and 27 send 8, and 26 sends 9.
                switch (CanBusState.lockState) {
                    case 5:
                        break;
                    case 10:
                        // Negative command bytes are the signed form of values above 0x7F, for
                        // example -123 is 0x85. Lock state 5 and any state not listed send
                        // nothing.
                        ToolkitDev.writeMcu(227, -123, 1, 2);
                        break;
                    case 9:
                        ToolkitDev.writeMcu(227, -123, 1, 1);
                        break;
                    case 13:
                        ToolkitDev.writeMcu(227, -123, 1, 3);
                        break;
                    case 14:
                    case 15:
                        ToolkitDev.writeMcu(227, -123, 1, 4);
                        break;
                    case 16:
                    case 17:
                    case 20:
                    case 21:
                    case 32:
                        ToolkitDev.writeMcu(227, -123, 1, 5);
                        break;
                    case 25:
                    case 27:
                        ToolkitDev.writeMcu(227, -123, 1, 8);
                        break;
                    case 26:
                        ToolkitDev.writeMcu(227, -123, 1, 9);
                        break;
                    case 0:
                        ToolkitDev.writeMcu(227, -123, 1, 0);
                        break;
                    default:
                        break;
                }
            }
        };
        this.notifyTask = new Runnable() {
            @Override
            public void run() {
                ControlHub.CommandPackets.sendTimeFrame();
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                ControlHub.CommandPackets.sendCappedLevelB();
            }
        };
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                // Time is built for the current timezone, so the fields below are local wall-clock
                // values and not UTC.
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // These casts keep the values unchanged, because hours run from 0 to 23 and
                // minutes and seconds stay below 61.
                byte hourNow = (byte) time.hour;
                byte minuteNow = (byte) time.minute;
                byte secondNow = (byte) time.second;
                // The year is sent as an offset from 2020 so that it fits one byte. Time.month is
                // 0-based, hence the + 1.
                ToolkitDev.writeMcu(227, 166, 6,
                        time.year - 2020, time.month + 1, time.monthDay, hourNow, minuteNow, secondNow);
            }
        };
        this.lastCommand = 0;
    }

    /**
     * Does three things in order: it subscribes listeners, queues modeTask, then sets the
     * per-lock-state settings. A second switch at the end can replace packageNames chosen by the
     * first.
     */
    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            // Registered only when the bus is enabled. onRelease unregisters them in every case.
            EventSound.NE_VOL_SRC.addNotify(this.refreshTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.notifyTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.notifyTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.notifyTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.notifyTask, 1);
            EventMain.NE_APP_ID.addNotify(this.notifyTask, 1);
        }
        // Registered in every lock state, whether or not the bus is enabled. onRelease removes it
        // and also cancels repeatTask.
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.modeTask);
        // Each branch fills the shared settings object. States not listed reach the default
        // branch, which leaves packageNames null and does not touch flagI.
        switch (CanBusState.lockState) {
            case 5:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                // The cache is registered before loadInt so the saved mode can be read. applyMode
                // then resends it, or 0 when nothing was saved.
                this.mSph.addTick();
                applyMode(this.mSph.get(1, 0));
                break;
            case 9:
            case 23:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 0;
                break;
            // Lock state 10 gets the same settings as 9 and 23. The second switch then replaces
            // its packageNames with an equal one-element array.
            case 10:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 0;
                break;
            // These three states are the only listed ones that clear flagG and flagH and leave
            // packageNames null. The second switch does not cover them, so null stays.
            case 13:
            case 18:
            case 19:
                this.settings.packageNames = null;
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 0;
                this.settings.flagI = 0;
                this.settings.flagH = 0;
                break;
            case 14:
            case 15:
            case 22:
            case 25:
            case 26:
            case 27:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                break;
            case 16:
            case 17:
            case 20:
            case 21:
            case 31:
            case 32:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 0;
                this.settings.flagG = 0;
                this.settings.flagI = 0;
                // Only these lock states listen for navigation broadcasts. In all other states
                // iconCode stays 0, so sendRouteStatus never sends anything.
                this.navReceiver = new NavReceiver();
                IntentFilter itFilter = new IntentFilter();
                itFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(this.navReceiver, itFilter);
                break;
            // Lock state 24 is also the only state that queues clockTask. Its settings otherwise
            // match states 9 and 23.
            case 24:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 0;
                // The clock frame is queued only for lock state 24, while onRelease removes it in
                // every state.
                CanbusFactory.addToQueueJ(this.clockTask);
                break;
            default:
                // The default branch sets flagH but not flagI. Any flag a branch leaves unassigned
                // keeps its earlier value.
                this.settings.packageNames = null;
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagH = 0;
                break;
        }
        // This switch runs after the first one and overrides packageNames for states 0, 9, 10, 11
        // and 12. States 11 and 12 received null from the default branch above.
        switch (CanBusState.lockState) {
            case 0:
            case 9:
            case 10:
            case 11:
            case 12:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches on what. Every branch checks ints before indexing, so a null or too-short array
     * is silently ignored. A what that no case lists does nothing.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 4:
                if (ints != null && ints.length > 0) {
                    // Only the first element is sent, and extra elements are ignored.
                    ToolkitDev.writeMcu(227, -121, 1, ints[0]);
                }
                break;
            case 3:
                if (ints != null && ints.length > 0) {
                    // Goes through applyMode, so the value is also cached under key 1 and echoed
                    // as param 102, besides the MCU write.
                    applyMode(ints[0]);
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    // The content of ints is ignored here. Any non-empty array gives one press and
                    // release of key 0x19.
                    ControlHub.CanbusKeys.sendKeyEvent(0x19, 0);
                    ControlHub.CanbusKeys.sendKeyEvent(0x19, 1);
                }
                break;
            case 1:
                if (ints != null && ints.length >= 6) {
                    // Exactly six values are written. If the array holds more than six, the extra
                    // ones are dropped.
                    ToolkitDev.writeMcu(227, -57, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                }
                break;
            case 0:
                if (ints != null && ints.length >= 2) {
                    // Sends the first two elements as a two-byte payload and ignores the rest.
                    ToolkitDev.writeMcu(227, -119, 2, ints[0], ints[1]);
                }
                break;
            case 1005:
                if (ints != null && ints.length > 0) {
                    // The mode is logged before any lock-state check, even when no write follows.
                    ObjApp.getMsgView().log(LogType.CANBUS, "C_CAMERA_MODE = " + ints[0]);
                    switch (CanBusState.lockState) {
                        case 17:
                        case 21:
                        case 32:
                            // In these lock states camera modes start at 1, while other states
                            // start at 0. Their 0 to 3 produce the same bytes that these states
                            // produce for 1 to 4.
                            switch (ints[0]) {
                                case 1:
                                    ToolkitDev.writeMcu(227, -120, 1, 2);
                                    return;
                                case 2:
                                    ToolkitDev.writeMcu(227, -120, 1, 5);
                                    return;
                                case 3:
                                    ToolkitDev.writeMcu(227, -120, 1, 3);
                                    return;
                                case 4:
                                    ToolkitDev.writeMcu(227, -120, 1, 4);
                                    return;
                                case 5:
                                    ToolkitDev.writeMcu(227, -120, 1, 17);
                                    return;
                                case 6:
                                    ToolkitDev.writeMcu(227, -120, 1, 18);
                                    return;
                                case 7:
                                    ToolkitDev.writeMcu(227, -120, 1, 19);
                                    return;
                                case 8:
                                    ToolkitDev.writeMcu(227, -120, 1, 20);
                                    return;
                                case 9:
                                    ToolkitDev.writeMcu(227, -120, 1, 21);
                                    return;
                                // Modes 10 and 11 break the ascending pattern of modes 5 to 9: 10
                                // sends 23 and 11 sends 22. Keep this pairing if the table is
                                // reordered.
                                case 10:
                                    ToolkitDev.writeMcu(227, -120, 1, 23);
                                    return;
                                case 11:
                                    ToolkitDev.writeMcu(227, -120, 1, 22);
                                    return;
                                case 12:
                                    ToolkitDev.writeMcu(227, -120, 1, 24);
                                    return;
                                case 13:
                                    // Modes 13 and 14 use complementary tests, so for any
                                    // gearLevel exactly one of the two sends 8.
                                    if (this.gearLevel >= 17) {
                                        ToolkitDev.writeMcu(227, -120, 1, 8);
                                        return;
                                    }
                                    return;
                                case 14:
                                    if (this.gearLevel < 17) {
                                        ToolkitDev.writeMcu(227, -120, 1, 8);
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        default:
                            // Here only modes 0 to 3 send anything. A mode of 4 or above, or a
                            // negative one, sends nothing.
                            switch (ints[0]) {
                                case 0:
                                    ToolkitDev.writeMcu(227, -120, 1, 2);
                                    return;
                                case 1:
                                    ToolkitDev.writeMcu(227, -120, 1, 5);
                                    return;
                                case 2:
                                    ToolkitDev.writeMcu(227, -120, 1, 3);
                                    return;
                                case 3:
                                    ToolkitDev.writeMcu(227, -120, 1, 4);
                                    return;
                                default:
                                    return;
                            }
                    }
                }
                // This is only reached when ints is null or empty, because every inner branch
                // returns.
                break;
            case 1003:
                if (ints != null && ints.length > 0) {
                    // ints[0] is only logged. The write below depends on the lock state and on
                    // DataMain.sHostBackcar, never on the value passed in.
                    ObjApp.getMsgView().log(LogType.CANBUS, "C_CHANGE_PANORAMA = " + ints[0]);
                    switch (CanBusState.lockState) {
                        // Lock state 10 always writes 1 to this command, with no pulse and no
                        // check of DataMain.sHostBackcar.
                        case 10:
                            ToolkitDev.writeMcu(227, -122, 1, 1);
                            return;
                        case 15:
                        case 17:
                        case 21:
                        case 27:
                        case 32:
                            // When sourceMode is 0, arm-back-car is switched on and 1 is sent.
                            // Otherwise it is switched off and 0 is sent.
                            if (DataMain.sHostBackcar == 0) {
                                CanbusFactory.setArmBackCar(1);
                                ToolkitDev.writeMcu(227, -120, 1, 1);
                                return;
                            }
                            CanbusFactory.setArmBackCar(0);
                            ToolkitDev.writeMcu(227, -120, 1, 0);
                            return;
                        default:
                            // The 1 and the 0 are sent back to back as a pulse.
                            ToolkitDev.writeMcu(227, -116, 1, 1);
                            ToolkitDev.writeMcu(227, -116, 1, 0);
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Gives NavReceiver the single updateTask instance, so it can remove a pending post and post
     * it again.
     */
    public static Runnable getUpdateTask(CAR_0255_RZC_XP1_FengShenAX7 handler) {
        return handler.updateTask;
    }

    /**
     * Static bridge that NavReceiver and updateTask use to reach sendRouteStatus.
     */
    public static void pushRouteStatus(CAR_0255_RZC_XP1_FengShenAX7 handler, int freshFlag) {
        handler.sendRouteStatus(freshFlag);
    }

    /**
     * An inner class, so it reads and writes the outer handler's route fields directly. Android
     * calls onReceive on the main thread for a receiver registered without a handler.
     */
    public class NavReceiver extends BroadcastReceiver {
        public NavReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            boolean found = false;
            // A broadcast with no extras or another action is ignored. Bundle.getInt returns 0 for
            // a missing key, so a missing KEY_TYPE matches neither handled type.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && data != null) {
                try {
                    // Only two KEY_TYPE values are handled. 10019 updates the guide flags and
                    // 10001 updates the route fields. Any other value leaves found false.
                    if (data.getInt("KEY_TYPE") == 10019) {
                        switch (data.getInt("EXTRA_STATE")) {
                            case 8:
                            case 10:
                                CAR_0255_RZC_XP1_FengShenAX7.this.guideFlagB = 1;
                                CAR_0255_RZC_XP1_FengShenAX7.this.guideFlagA = 1;
                                found = true;
                                break;
                            case 2:
                            case 9:
                            case 11:
                            case 12:
                            case 39:
                                CAR_0255_RZC_XP1_FengShenAX7.this.guideFlagB = 0;
                                CAR_0255_RZC_XP1_FengShenAX7.this.guideFlagA = 0;
                                found = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (data.getInt("KEY_TYPE") == 10001) {
                        // A change in segment distance on its own does not set found. It reaches
                        // the MCU only together with another change or through the delayed
                        // updateTask.
                        if (CAR_0255_RZC_XP1_FengShenAX7.this.segRemainDis != data.getInt("SEG_REMAIN_DIS")) {
                            CAR_0255_RZC_XP1_FengShenAX7.this.segRemainDis = data.getInt("SEG_REMAIN_DIS");
                        }
                        if (CAR_0255_RZC_XP1_FengShenAX7.this.routeRemainDis != data.getInt("ROUTE_REMAIN_DIS")) {
                            CAR_0255_RZC_XP1_FengShenAX7.this.routeRemainDis = data.getInt("ROUTE_REMAIN_DIS");
                            // Progress is the whole percent of distance covered. For example, a
                            // total of 5000 with 1250 remaining gives (3750 * 100) / 5000 = 75. It
                            // is only recomputed when the remaining distance changes. A
                            // ROUTE_ALL_DIS of 0 keeps the last progress.
                            if (data.getInt("ROUTE_ALL_DIS") != 0) {
                                // A remaining distance larger than the total gives a negative
                                // percentage. The product fits an int while the covered distance
                                // stays below about 21 million.
                                CAR_0255_RZC_XP1_FengShenAX7.this.routeProgress = ((data.getInt("ROUTE_ALL_DIS") - data.getInt("ROUTE_REMAIN_DIS")) * 100) / data.getInt("ROUTE_ALL_DIS");
                            }
                            found = true;
                        }
                        if (CAR_0255_RZC_XP1_FengShenAX7.this.carDirection != data.getInt("CAR_DIRECTION")) {
                            CAR_0255_RZC_XP1_FengShenAX7.this.carDirection = data.getInt("CAR_DIRECTION");
                            found = true;
                        }
                        if (CAR_0255_RZC_XP1_FengShenAX7.this.routeAllTime != data.getInt("ROUTE_ALL_TIME")) {
                            CAR_0255_RZC_XP1_FengShenAX7.this.routeAllTime = data.getInt("ROUTE_ALL_TIME");
                            found = true;
                        }
                        // The KEY_TYPE test can never be true inside this block, so the condition
                        // reduces to "the icon changed".
                        if (!(CAR_0255_RZC_XP1_FengShenAX7.this.iconCode == data.getInt("ICON") || data.getInt("KEY_TYPE") != 10001)) {
                            CAR_0255_RZC_XP1_FengShenAX7.this.iconCode = data.getInt("ICON");
                            found = true;
                        }
                    }
                    if (found) {
                        // The status is sent at once with flag 1, and updateTask sends it again
                        // with flag 0 after 10000 ms.
                        CAR_0255_RZC_XP1_FengShenAX7.pushRouteStatus(CAR_0255_RZC_XP1_FengShenAX7.this, 1);
                        // Removing before posting means a stream of broadcasts keeps moving the
                        // single resend back by 10000 ms, instead of stacking one resend per
                        // broadcast.
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0255_RZC_XP1_FengShenAX7.getUpdateTask(CAR_0255_RZC_XP1_FengShenAX7.this));
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0255_RZC_XP1_FengShenAX7.getUpdateTask(CAR_0255_RZC_XP1_FengShenAX7.this), 10000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        // data[start] is the frame type, and every payload starts at start + 2. No branch reads
        // data[start + 1]. Bounds are not checked, so a frame shorter than its branch expects
        // throws.
        int type = data[start] & 0xff;
        int mappedVal;
        switch (type) {
            case 32:
                if (CanBusState.isEnabled()) {
                    // The bytes are signed, so a code such as 0x85 arrives as a negative int. The
                    // masks below restore the 0 to 255 value.
                    int keyCode = data[start + 2];
                    int subCode = data[start + 3];
                    // Frame 32 key codes are forced into the 0x80 range before the lookup, so only
                    // modeMapA rows from 0x81 upward can match here. A raw code of 0x0B becomes
                    // 0x8B (139) and takes the special branch below.
                    this.lastCommand = (keyCode | 0x80) & 0xff;
                    int keyIndex = 0;
                    // A linear search where the first matching row wins. If no row matches,
                    // keyIndex ends equal to the table length, which later guards index it.
                    while (keyIndex < this.modeMapA.length) {
                        if (this.lastCommand == this.modeMapA[keyIndex][0]) {
                            if (this.lastCommand != 0) {
                                // routeIndex remembers the row of the pressed key so that the
                                // release frame (action 0) releases the same key event, whatever
                                // code it carries. 255 means no key is held. A code with no
                                // matching row leaves the previous routeIndex in place.
                                this.routeIndex = keyIndex;
                            }
                            break;
                        }
                        keyIndex++;
                    }
                    // Actions other than 1 and 0 send nothing. The search above may still have
                    // moved routeIndex to this key's row.
                    int action = subCode & 0xff;
                    // Code 0x8B sends a full press and release on action 1, because its own
                    // release frame is not used. Returning here skips the reset below, so
                    // routeIndex keeps the 0x8B row until some later release frame clears it.
                    if (this.lastCommand == 139) {
                        if (action == 1) {
                            // When DataBt.sPhoneState is 4, the press becomes key 18. In any other
                            // phone state it becomes key 3.
                            if (DataBt.sPhoneState != 4) {
                                ControlHub.CanbusKeys.sendKeyEvent(3, 0);
                                ControlHub.CanbusKeys.sendKeyEvent(3, 1);
                                return;
                            }
                            ControlHub.CanbusKeys.sendKeyEvent(18, 0);
                            ControlHub.CanbusKeys.sendKeyEvent(18, 1);
                        }
                        return;
                    }
                    if (this.lastCommand == 140) {
                        if (action == 1) {
                            int phoneState = DataBt.sPhoneState;
                            // Phone states 3, 4 and 5 turn code 0x8C into key 0x1a. Every other
                            // state sends key 0x4, again as an immediate press and release.
                            if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                ControlHub.CanbusKeys.sendKeyEvent(0x4, 0);
                                ControlHub.CanbusKeys.sendKeyEvent(0x4, 1);
                                return;
                            }
                            ControlHub.CanbusKeys.sendKeyEvent(0x1a, 0);
                            ControlHub.CanbusKeys.sendKeyEvent(0x1a, 1);
                        }
                        return;
                    }
                    if (action == 1) {
                        // When no row matched, keyIndex equals the table length, so an unknown
                        // code sends no press.
                        if (keyIndex < this.modeMapA.length) {
                            ControlHub.CanbusKeys.sendKeyEvent(this.modeMapA[keyIndex][1], 0);
                        }
                    } else if (action == 0) {
                        if (this.routeIndex < this.modeMapA.length && this.routeIndex != 255) {
                            ControlHub.CanbusKeys.sendKeyEvent(this.modeMapA[this.routeIndex][1], 1);
                        }
                        this.routeIndex = 255;
                    }
                }
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    int keyCode = data[start + 2];
                    int subCode = data[start + 3];
                    int source = CanBusState.lastSource;
                    // These sources use the alternate key table
                    int[][] keyMap = this.modeMapA;
                    // The table is chosen again on every frame from the current lastSource, and it
                    // is not saved alongside routeIndex.
                    if (source == 0xa00ff || source == 0x900ff) {
                        keyMap = this.modeMapB;
                    }
                    // Unlike frame 32, frame 33 codes are matched as received, so the rows below
                    // 0x80 apply as well.
                    this.lastCommand = keyCode & 0xff;
                    int keyIndex = 0;
                    while (keyIndex < keyMap.length) {
                        if (this.lastCommand == keyMap[keyIndex][0]) {
                            if (this.lastCommand != 0) {
                                this.routeIndex = keyIndex;
                            }
                            break;
                        }
                        keyIndex++;
                    }
                    int action = subCode & 0xff;
                    if (action == 1) {
                        if (keyIndex < keyMap.length) {
                            ControlHub.CanbusKeys.sendKeyEvent(keyMap[keyIndex][1], 0);
                        }
                    } else if (action == 0) {
                        // routeIndex is a row of whichever table was chosen for the press.
                        // Resetting it to 255 afterwards makes sure one press gives at most one
                        // release.
                        if (this.routeIndex < keyMap.length && this.routeIndex != 255) {
                            ControlHub.CanbusKeys.sendKeyEvent(keyMap[this.routeIndex][1], 1);
                        }
                        this.routeIndex = 255;
                    }
                }
                return;
            case 35: {
                byte b1 = data[start + 2];
                byte b2 = data[start + 3];
                byte b3 = data[start + 4];
                byte b4 = data[start + 5];

                // Each of these params gets one bit of b1. Bits 4, 2 and 0 are not read. Shifting
                // a negative byte extends its sign, but the & 0x01 keeps only the wanted bit.
                CanbusFactory.sendParam(10, (b1 >> 7) & 0x01);
                CanbusFactory.sendParam(11, (b1 >> 6) & 0x01);
                CanbusFactory.sendParam(12, (b1 >> 5) & 0x01);
                CanbusFactory.sendParam(13, (b1 >> 3) & 0x01);
                CanbusFactory.sendParam(16, (b1 >> 1) & 0x01);

                int fanA = 0;
                int fanB = 0;
                int fanC = 0;
                // b2 values outside 1 to 5, including 0, leave all three flags at 0. Param 65
                // mirrors fanA below.
                switch (b2) {
                    case 0x01:
                        fanB = 1;
                        break;
                    case 0x02:
                        fanB = 1;
                        fanC = 1;
                        break;
                    case 0x03:
                        fanC = 1;
                        break;
                    case 0x04:
                        fanA = 1;
                        fanC = 1;
                        break;
                    case 0x05:
                        fanA = 1;
                        break;
                }

                // For example, b2 = 4 gives params 18 = 1, 19 = 0, 20 = 1 and 65 = 1. All four
                // params are sent on every frame, so they are cleared as well as set.
                CanbusFactory.sendParam(18, fanA);
                CanbusFactory.sendParam(19, fanB);
                CanbusFactory.sendParam(20, fanC);
                CanbusFactory.sendParam(65, fanA);
                // Only the low nibble of b3 is sent. For example, 0x27 gives 7.
                CanbusFactory.sendParam(21, b3 & 0xf);

                int B4 = b4 & 0xFF;
                // 0x40 maps to -2 and 0x60 maps to -3. The range 0x41 to 0x5F maps to 165 through
                // 315 in steps of 5, for example 0x41 gives (1 * 5) + 160 = 165. Any other value
                // maps to -1.
                if (B4 == 0x40) {
                    CanbusFactory.sendParam(27, -2);
                }
                else if (B4 == 0x60) {
                    CanbusFactory.sendParam(27, -3);
                }
                else if (B4 >= 0x41 && B4 <= 0x5F) {
                    CanbusFactory.sendParam(27, (B4 - 0x40) * 5 + 0xA0);
                }
                else {
                    CanbusFactory.sendParam(27, -1);
                }
                return;
            }
            case 36:
                if (CanBusState.isEnabled()) {
                    // Each byte is masked to 0 to 255 before encodeRange, so bytes above 0x7F
                    // reach it as large positive values, not negative ones.
                    HandlerMain.radarRl(ControlHub.CommandPackets.encodeRange(data[start + 2] & 255));
                    HandlerMain.radarRml(ControlHub.CommandPackets.encodeRange(data[start + 3] & 255));
                    // Frame 36 reads only three payload bytes. The middle byte feeds both level B
                    // and level C, whereas frame 37 reads four bytes.
                    HandlerMain.radarRmr(ControlHub.CommandPackets.encodeRange(data[start + 3] & 255));
                    HandlerMain.radarRr(ControlHub.CommandPackets.encodeRange(data[start + 4] & 255));
                }
                return;
            case 37:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(ControlHub.CommandPackets.encodeRange(data[start + 2] & 255));
                    HandlerMain.radarRml(ControlHub.CommandPackets.encodeRange(data[start + 3] & 255));
                    HandlerMain.radarRmr(ControlHub.CommandPackets.encodeRange(data[start + 4] & 255));
                    HandlerMain.radarRr(ControlHub.CommandPackets.encodeRange(data[start + 5] & 255));
                }
                return;
            case 38:
                if (CanBusState.isEnabled()) {
                    int normalizedA = data[start + 2] & 255;
                    int normalizedB = data[start + 3] & 255;
                    int normalizedC = data[start + 4] & 255;
                    int normalizedD = data[start + 5] & 255;

                    // An all-zero frame clears the sync flag without checking sourceMode.
                    if (normalizedA == 0 && normalizedB == 0 && normalizedC == 0 && normalizedD == 0) {
                        HandlerMain.radar(0);
                    }
                    else {
                        if (ControlHub.CommandPackets.RadarFl != normalizedA
                                || ControlHub.CommandPackets.RadarFml != normalizedB
                                || ControlHub.CommandPackets.RadarFmr != normalizedC
                                || ControlHub.CommandPackets.RadarFr != normalizedD) {
                            // A change raises the sync flag only when sourceMode is 0. The stored
                            // levels are updated either way, so the same change is not detected
                            // again later.
                            if (DataMain.sHostBackcar == 0) {
                                HandlerMain.radar(1);
                                ControlHub.CommandPackets.radarnum = 4;
                                ControlHub.CanbusKeys.scheduleTask(ControlHub.CommandPackets.countdownTask);
                            }
                        }
                    }

                    // These fields are stored after the comparison above. If the stores moved
                    // above the comparison, every frame would compare equal and the sync flag
                    // would never be raised.
                    ControlHub.CommandPackets.RadarFl = normalizedA;
                    ControlHub.CommandPackets.RadarFml = normalizedB;
                    ControlHub.CommandPackets.RadarFmr = normalizedC;
                    ControlHub.CommandPackets.RadarFr = normalizedD;

                    // The four front levels go to the display on every frame, including all-zero
                    // ones and frames that raised no flag.
                    HandlerMain.radarFl(ControlHub.CommandPackets.encodeRange(data[start + 2] & 255));
                    HandlerMain.radarFml(ControlHub.CommandPackets.encodeRange(data[start + 3] & 255));
                    HandlerMain.radarFmr(ControlHub.CommandPackets.encodeRange(data[start + 4] & 255));
                    HandlerMain.radarFr(ControlHub.CommandPackets.encodeRange(data[start + 5] & 255));
                }
                return;
            case 39:
                // For example, a byte of 0x03 gives 103 = 1, 104 = 1 and 105 = 3. Only bits 0 and
                // 1 of this byte are read.
                CanbusFactory.sendParam(103, new int[]{data[start + 2] >> 1 & 1});
                CanbusFactory.sendParam(104, data[start + 2] >> 0 & 1);
                // Param 105 takes bits 0 and 1 together (0 to 3), overlapping the single bits sent
                // as 103 and 104.
                CanbusFactory.sendParam(105, data[start + 2] & 3);
                return;
            case 40:
                // Only this one byte is read. Bits 1 and 0 are ignored.
                int B2 = data[start + 2] & 0xFF;

                // reverseFlag swaps which of bits 7 and 6 drives param 1 and which drives param 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (B2 >> 7) & 0x01);
                    CanbusFactory.sendParam(1, (B2 >> 6) & 0x01);
                }
                else {
                    CanbusFactory.sendParam(2, (B2 >> 6) & 0x01);
                    CanbusFactory.sendParam(1, (B2 >> 7) & 0x01);
                }

                CanbusFactory.sendParam(4, (B2 >> 5) & 0x01);
                CanbusFactory.sendParam(3, (B2 >> 4) & 0x01);
                // Bit 2 feeds param 0 and bit 3 feeds param 5, so the param order does not follow
                // the bit order.
                CanbusFactory.sendParam(0, (B2 >> 2) & 0x01);
                CanbusFactory.sendParam(5, (B2 >> 3) & 0x01);

                return;

            case 41:
                // This frame must hold at least 12 bytes from start, or the reads below throw
                // before any param is sent.
                int d2 = data[start + 2] & 0xFF;
                int d3 = data[start + 3] & 0xFF;
                int d4 = data[start + 4] & 0xFF;
                int d5 = data[start + 5] & 0xFF;
                int d6 = data[start + 6] & 0xFF;
                int d7 = data[start + 7] & 0xFF;
                int d8 = data[start + 8] & 0xFF;
                int d9 = data[start + 9] & 0xFF;
                int d10 = data[start + 10] & 0xFF;
                int d11 = data[start + 11] & 0xFF;

                // The first param of each byte goes through the array form of sendParam, and the
                // rest through the int form. For example, d2 = 0xC5 gives 107 = 3, 108 to 110 = 0,
                // 111 = 1, 112 = 0 and 113 = 1.
                CanbusFactory.sendParam(107, new int[]{d2 >> 6 & 3});
                CanbusFactory.sendParam(108, d2 >> 5 & 1);
                CanbusFactory.sendParam(109, d2 >> 4 & 1);
                CanbusFactory.sendParam(110, d2 >> 3 & 1);
                CanbusFactory.sendParam(111, d2 >> 2 & 1);
                CanbusFactory.sendParam(112, d2 >> 1 & 1);
                CanbusFactory.sendParam(113, d2 >> 0 & 1);

                CanbusFactory.sendParam(114, new int[]{d3 >> 7 & 1});
                CanbusFactory.sendParam(115, d3 >> 6 & 1);
                CanbusFactory.sendParam(116, d3 >> 5 & 1);
                CanbusFactory.sendParam(117, d3 >> 4 & 1);
                CanbusFactory.sendParam(118, d3 >> 3 & 1);

                CanbusFactory.sendParam(119, new int[]{d4 >> 7 & 1});
                CanbusFactory.sendParam(120, d4 >> 6 & 1);
                CanbusFactory.sendParam(121, d4 >> 5 & 1);
                CanbusFactory.sendParam(122, d4 >> 4 & 1);
                CanbusFactory.sendParam(123, d4 >> 3 & 1);
                CanbusFactory.sendParam(124, d4 >> 2 & 1);
                CanbusFactory.sendParam(125, d4 >> 1 & 1);

                // d5 is split into two nibbles. For example, 0x3A gives 126 = 3 and 127 = 10.
                CanbusFactory.sendParam(126, new int[]{d5 >> 4 & 15});
                CanbusFactory.sendParam(127, d5 >> 0 & 15);

                // Bits 7 to 5 of d6 go to 128 (0 to 7), bit 4 goes to 129, and the low nibble goes
                // to 130.
                CanbusFactory.sendParam(128, new int[]{d6 >> 5 & 7});
                CanbusFactory.sendParam(129, d6 >> 4 & 1);
                CanbusFactory.sendParam(130, d6 >> 0 & 15);

                // Only the high nibble of d7 is read, and its low nibble is dropped.
                CanbusFactory.sendParam(131, d7 >> 4 & 15);

                CanbusFactory.sendParam(132, new int[]{d8 >> 7 & 1});
                CanbusFactory.sendParam(133, d8 >> 6 & 1);
                CanbusFactory.sendParam(134, d8 >> 5 & 1);
                // Bits 4 to 2 give 135 in the range 0 to 7. Bit 1 goes to param 146, outside the
                // numbering of the other params in this frame.
                CanbusFactory.sendParam(135, d8 >> 2 & 7);
                CanbusFactory.sendParam(146, d8 >> 1 & 1);

                CanbusFactory.sendParam(136, new int[]{d9 >> 6 & 3});
                CanbusFactory.sendParam(137, d9 >> 5 & 1);
                CanbusFactory.sendParam(138, d9 >> 4 & 1);
                CanbusFactory.sendParam(139, d9 >> 3 & 1);

                CanbusFactory.sendParam(140, new int[]{d10 >> 5 & 7});
                // d10 is split into bits 7 to 5, bits 4 to 2 and bits 1 to 0, giving ranges 0 to
                // 7, 0 to 7 and 0 to 3.
                CanbusFactory.sendParam(141, d10 >> 2 & 7);
                CanbusFactory.sendParam(142, d10 >> 0 & 3);

                CanbusFactory.sendParam(143, new int[]{d11 >> 7 & 1});
                CanbusFactory.sendParam(144, d11 >> 6 & 1);
                CanbusFactory.sendParam(145, d11 >> 5 & 1);

                return;

            case 48:
                mappedVal = data[start + 2] & 255;
                // This is a 16-bit value, low byte first. For example, 0x34 then 0x12 gives 4660.
                // Frame 104 builds param 1031 the same way.
                CanbusFactory.sendParam(1032, ((data[start + 3] & 255) * 256) + mappedVal);
                return;
            case 54:
                if (CanBusState.isEnabled()) {
                    // Bit 7 is the sign and the low 7 bits are the magnitude, in steps of 10
                    // around 1000. For example, 0x85 gives 950 and 0x05 gives 1050. The full range
                    // is 730 to 1270.
                    int offsetValue = (data[start + 2] & 128) != 0 ? 1000 - ((data[start + 2] & 127) * 10) : 1000 + ((data[start + 2] & 127) * 10);
                    // The value goes to HandlerMain.tempOut unchanged, still carrying the 1000
                    // offset.
                    HandlerMain.tempOut(offsetValue);
                }
                return;
            case 55: {
                int source = CanBusState.lastSource;
                // Frames from any other source return without touching gearLevel or arm-back-car.
                if (source == 0xf00ff || source == 0x1100ff) {
                    // gearLevel is only updated for these two sources. Camera modes 13 and 14 in
                    // sendValues compare it against 17.
                    this.gearLevel = data[start + 2] & 255;
                    mappedVal = data[start + 2] & 255;
                    // Any non-zero byte counts as engaged. For example, 0x01 and 0x20 both call
                    // setArmBackCar(1), and only 0 clears it.
                    if (mappedVal != 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    }
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
                return;
            }
            case 64:
                // This frame must hold at least 12 bytes from start. Params 147, 148, 151 and 152
                // are single unsigned bytes.
                CanbusFactory.sendParam(147, data[start + 2] & 255);
                CanbusFactory.sendParam(148, data[start + 3] & 255);
                // These values are big-endian. The mask drops the sign extension of the high byte,
                // so 0x01, 0x2C gives 300 and 0xFF, 0xFF gives 65535 rather than a negative
                // number.
                CanbusFactory.sendParam(149, ((data[start + 4] << 8) & 65280) | (data[start + 5] & 255));
                CanbusFactory.sendParam(150, ((data[start + 6] << 8) & 65280) | (data[start + 7] & 255));
                CanbusFactory.sendParam(151, data[start + 8] & 255);
                CanbusFactory.sendParam(152, data[start + 9] & 255);
                // Param 153 uses the same big-endian two-byte layout as 149 and 150, but goes
                // through the array form of sendParam.
                CanbusFactory.sendParam(153, new int[]{((data[start + 10] << 8) & 65280) | (data[start + 11] & 255)});
                return;
            case 65:
                // The bytes are not masked, so values above 0x7F reach the listeners as negative
                // ints. The frame must hold 13 bytes from start.
                ModuleCallbackList.update(CanBusState.widgetSlots, 154, new int[]{data[start + 2], data[start + 3], data[start + 4], data[start + 5], data[start + 6], data[start + 7], data[start + 8], data[start + 9], data[start + 10], data[start + 11], data[start + 12]}, null, null);
                return;
            case 104:
                mappedVal = data[start + 2] & 255;
                // This is the same low-byte-first layout as frame 48, but it feeds param 1031.
                CanbusFactory.sendParam(1031, ((data[start + 3] & 255) * 256) + mappedVal);
                return;
            case 106:
                // Skipped once angle data has arrived through frame 125
                if (!this.cameraSuppressed) {
                    // Frame 106 passes false and 5600, while subtype 8 below passes true and 540.
                    // cameraSuppressed keeps the two sources from mixing.
                    CanbusFactory.updateWheelAngle(data[start + 2], data[start + 3], false, 5600);
                }
                return;
            case 125: {
                // Only subtypes 1, 3, 8 and 10 are handled. Any other subtype is ignored.
                int subType = data[start + 2] & 255;
                if (subType == 1) {
                    // The left and right flags are bits 3 and 4 of the byte after the subtype.
                    int leftFlag = (data[start + 3] >> 3) & 1;
                    int rightFlag = (data[start + 3] >> 4) & 1;
                    // The system property is read again on every frame, so changing it takes
                    // effect without reinitialising. When it is unset, the default 0 selects
                    // updateLightTimers.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        ControlHub.CommandPackets.updateLightTimers(leftFlag, rightFlag, 0);
                    } else {
                        ControlHub.CommandPackets.applyLightStates(leftFlag, rightFlag, 0);
                    }
                } else if (subType == 3) {
                    // The value is read low byte first and divided by 100 with truncation. For
                    // example, 0x10, 0x27 gives 10000, which becomes 100, and 0x63, 0x00 gives 0.
                    // It feeds the same param, 1031, as frame 104.
                    int scaledValue = ((data[start + 3] & 255) | ((data[start + 4] << 8) & 65280)) / 100;
                    CanbusFactory.sendParam(1031, scaledValue);
                    // Besides param 1031, listeners on id 1049 get the pair {1, scaledValue}. For
                    // example, 0x10, 0x27 gives {1, 100}.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, scaledValue}, null, null);
                } else if (subType == 8) {
                    CanbusFactory.updateWheelAngle(data[start + 3], data[start + 4], true, 540);
                    // This flag is never cleared in this class. From now on frame 106 stays
                    // ignored for the life of this handler.
                    this.cameraSuppressed = true;
                } else if (subType == 10) {
                    // This fills the same param, 1032, as frame 48, with the same byte order.
                    CanbusFactory.sendParam(1032, new int[]{(data[start + 3] & 255) | ((data[start + 4] << 8) & 65280)});
                }
                return;
            }
            case 127:
                // The text runs from the third byte for len - 2 bytes and is decoded with the
                // platform default charset. A len below 2 throws.
                HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
                return;
            default:
                return;
        }
    }

    /**
     * Undoes onInit for every lock state, including registrations that onInit makes only in some
     * states, such as clockTask, the enabled-only listeners and mSph.addTick.
     */
    @Override
    public void onRelease() {
        this.mSph.removeTick();
        EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.notifyTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.notifyTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.notifyTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.notifyTask);
        EventMain.NE_APP_ID.removeNotify(this.notifyTask);
        CanbusFactory.removeFromQueueJ(this.modeTask);
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.cancelTask(ControlHub.CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered. The null check and the reset to null keep this to one call per registration.
        if (this.navReceiver != null) {
            App.getInstance().unregisterReceiver(this.navReceiver);
            this.navReceiver = null;
        }
    }

    /**
     * NavReceiver calls this with flag 1 and updateTask with flag 0. Both read iconCode and
     * segRemainDis as last stored, so a resend repeats the latest values, not those of the
     * broadcast that scheduled it.
     */
    public final void sendRouteStatus(int freshFlag) {
        // An iconCode of 0, a negative one, or one of 21 and above sends nothing. Otherwise
        // modeTable translates it, for example 8 becomes 6 and 19 becomes 7. Codes whose entry is
        // 0 send 0.
        if (this.iconCode > 0 && this.iconCode < modeTable.length) {
            // segRemainDis goes out as three bytes, high byte first. For example, 70000 = 0x011170
            // is sent as 0x01, 0x11, 0x70. Bits above 24 are dropped. The last byte is 1 for a
            // fresh broadcast and 0 from updateTask.
            ToolkitDev.writeMcu(227, 148, 5, modeTable[this.iconCode], (this.segRemainDis >> 16) & 255, (this.segRemainDis >> 8) & 255, this.segRemainDis & 255, freshFlag);
        }
    }

    /**
     * Called from cmd 3 and from onInit in lock state 5. The byte is sent to the MCU first, then
     * cached, then published as param 102.
     */
    public void applyMode(int value) {
        ToolkitDev.writeMcu(227, -117, 1, value);
        // The cache is written only when the value changes. The MCU and param 102 are updated on
        // every call, even for an unchanged value.
        if (this.mSph.get(1, 0) != value) {
            this.mSph.putDelay(1, value);
        }
        CanbusFactory.sendParam(102, value);
    }

    /**
     * Answers a new listener with the current value stored for id. The bound requires
     * CanBusState.slotValues to hold at least 155 entries. id2 is not used.
     */
    @Override
    public void register(IModuleCallback request, int id, int id2) {
        // Ids outside 0 to 154 are ignored. 154 is the highest param id that parseFrame
        // dispatches.
        if (id >= 0 && id < 155) {
            ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        // Always returns null. This module answers no state queries.
        return null;
    }
}
