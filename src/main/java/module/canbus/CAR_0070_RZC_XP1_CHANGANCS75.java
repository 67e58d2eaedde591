/*
 * Connects one vehicle's bus traffic and the head unit in both directions. parseFrame switches on
 * the first frame byte and feeds sendParam, the HandlerMain radar and temperature setters, key
 * states through cmdTableA or cmdTableB, and camera actions. onSwitchCommand and cmd turn UI codes
 * into ToolkitDev.writeMcu calls, often as press-then-release pairs. Mode values live in static
 * fields kept in a SharedPreferencesHelper through clamping setters, and several countdown fields
 * are shared between the frame parser and Runnables that count them down. onInit has to run first,
 * because it subscribes the acc tick, the heading runnable and the guidance receiver that
 * onRelease later removes.
 */
package module.canbus;

import app.canbus.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.CanbusState;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.HandlerHelper;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.EventUtil;

import util.log.LogType;

/**
 * Vehicle module that turns incoming bus frames into parameter updates and key events, turns UI
 * values into MCU frames, and forwards navigation guidance broadcasts to the MCU. Much of its
 * behaviour branches on CanbusState.lastSource. Several switches repeat similar source lists, so a
 * source added to one list is not covered by the others.
 */
public class CAR_0070_RZC_XP1_CHANGANCS75 extends BaseModule {
    /**
     * Countdown for showTask. Type 60 frames set it to 5, and showTask lowers it by one per run.
     * showTask acts only on a run that finds it already at 0.
     */
    public int pendingTimer = 0;
    /**
     * Starts false and is only ever set to true, by a type 125 event 8 frame. Type 41 frames read
     * it for sources outside their own list.
     */
    public boolean lampOverride = false;

    /**
     * Static, so the value is shared by every instance of this class. setLightMode keeps it at 0
     * or 1. Type 60 and 103 frames need it nonzero, and the lamp bit of type 125 event 1 needs
     * exactly 1.
     */
    public static int lightMode;
    /**
     * Static and kept at 0 or 1 by setHideMode. Type 48 frames drive the camera only when it is 1.
     * setHideMode saves it to preference slot 2, the same slot setSubMode uses, so whichever
     * setter runs last decides the saved value.
     */
    public static int hideMode;
    /**
     * Static. Sent as the first payload byte of the -123 command frame, and saved in preference
     * slot 2 by setSubMode and onRelease.
     */
    public static int subMode = 0;
    /**
     * Static and saved in preference slot 3. The plain frame sends it as a whole byte, while the
     * flagged frame sends only its bit 0, in bit 7.
     */
    public static int subModeB = 0;
    /**
     * Preference store named after the runtime class's simple name. Slot 1 holds lightMode, slot 2
     * is written by both setSubMode and setHideMode, and slot 3 holds subModeB. onInit calls
     * addTick and onRelease calls removeTick.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Stays null for sources that get no guidance setup in onInit. onRelease unregisters it only
     * when it is non-null, and then clears it.
     */
    public NaviReceiver receiver;
    /**
     * Countdown for hideTask. It starts at 6, and type 125 event 1 sets it to 20 before posting
     * the task.
     */
    public int hideCountdown = 6;
    public String roadName = "";
    /**
     * routeAllDis and routeRemainDis are the two distances that sendNaviInfo packs into its frame.
     * Both are copied from the guidance broadcast as ints, and only their low 24 bits leave the
     * module.
     */
    public int routeAllDis = 0;
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int navFlag = 0;
    public int navActive = 0;
    public int routeProgress = 0;
    /**
     * Index into iconDelays. Values outside 1..20 make sendNaviInfo send nothing, so the initial 0
     * keeps the frame off until a broadcast supplies an icon.
     */
    public int iconId = 0;
    /**
     * Rows are {received command, key code}. The command column is searched linearly and the first
     * match wins. Row 0 maps command 0 to -1, and command 0 never updates savedIndex, so it works
     * only as a release.
     */
    public int[][] cmdTableA = new int[][]{{0, -1}, {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 12}, {6, 2}, {7, 18}, {8, 26}, {9, 24}, {10, 25}, {17, 7}, {18, 8}, {19, 5}, {20, 54}, {33, 7}, {34, 8}, {35, 29}, {36, 30}, {37, 31}, {38, 3}, {39, 4}, {40, 55}, {41, 1}, {42, 25}, {43, 64}, {44, 58}, {45, 18}, {46, 54}, {47, 38}, {48, 9}, {49, 29}};
    /**
     * Same layout as cmdTableA. Used only for the sources listed in the type 32 branch of
     * parseFrame.
     */
    public int[][] cmdTableB = new int[][]{{0, -1}, {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 12}, {6, 2}, {7, 18}, {8, 26}, {9, 13}};
    /**
     * Indexed by iconId. sendNaviInfo reads only indices 1..20, so entry 0 is never sent.
     */
    public static int[] iconDelays = new int[]{9, 9, 13, 8, 12, 7, 11, 8, 6, 9, 14, 2, 4, 1, 5, 15, 3, 2, 4, 8, 9};
    /**
     * 255 lies outside the sector codes computeDirSector returns, so the first computed sector
     * always differs from it.
     */
    public int prevDir = 255;
    /**
     * Sector code from computeDirSector, written by dirRunnable on each heading notification. It
     * stays 255 until the first notification arrives.
     */
    public int dirCode = 255;
    /**
     * Set by cmd value 1 when ints[0] is 2, for the listed sources. Any int is stored, but
     * sendSubModesFlagged sends only its bit 0, as bit 6 of the second byte.
     */
    public int auxValue;
    public String spareText = "";
    public final int codeA = 2;
    public final int codeB = 3;
    public final int codeC = 1;
    public final int codeD = 2;
    /**
     * Command byte of the most recent type 32 frame. It is stored before the lookup even when no
     * table row matches, and both table scans compare rows against this field.
     */
    public int lastCmd = 0;
    /**
     * Index into the active command table of the key last pressed. 255 means no key is held.
     */
    public int savedIndex = 255;
    /**
     * Runs on the event bus signal that onInit subscribes. It schedules the tick runnable and
     * gives it a count of five runs.
     */
    public Runnable startTickTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(CAR_0070_RZC_XP1_CHANGANCS75.this.lcmTickRunnable);
            // Restarting the count at 5 here means a new acc-on signal restarts the sequence even
            // if an earlier one had not reached 0.
            CAR_0070_RZC_XP1_CHANGANCS75.this.countdownK = 5;
        }
    };
    /**
     * Shares countdownK with startTickTask and onRelease. A run with a positive count sends frames
     * and returns without calling the scheduler. Only the run that reaches 0 calls
     * CanbusKeys.post.
     */
    public Runnable lcmTickRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the runs that leave 4, 3, 2 and 1 send the frames. The run that
            // reaches 0 sends nothing; it hands the runnable to postRunnableNow and restores the
            // count to 5.
            int count = countdownK - 1;
            countdownK = count;
            if (count > 0) {
                // Sent before the acc check, so the MCU receives the acc state even when it is
                // off.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Command -15 (0xF1 as a byte) with value 1 goes out only while acc is on,
                    // once on each sending run.
                    ToolkitDev.writeMcu(227, -15, 1, 1);
                    // Light and hide modes are reloaded from preferences. Each setter clamps its
                    // value to 0..1.
                    setLightMode(prefs.get(1, 0));
                    setHideMode(prefs.get(2, 0));
                    // Parameter 98 reads slot 2 with a default of 1. setHideMode just above read
                    // the same slot with a default of 0, so an empty slot gives hide mode 0 but
                    // parameter 98 of 1.
                    CanbusBridge.sendParam(98, prefs.get(2, 1));
                    // Parameter 99 reads slot 3, also with a default of 1.
                    CanbusBridge.sendParam(99, prefs.get(3, 1));
                    // Each source sends its own value. Several sources share 4, and unlisted
                    // sources send nothing extra.
                    switch (CanBusState.lastSource) {
                        case 393286:
                            ToolkitDev.writeMcu(227, -30, 1, 0);
                            return;
                        case 458822:
                            ToolkitDev.writeMcu(227, -30, 1, 1);
                            return;
                        case 524358:
                            ToolkitDev.writeMcu(227, -30, 1, 2);
                            return;
                        case 589894:
                            ToolkitDev.writeMcu(227, -30, 1, 3);
                            return;
                        case 655430:
                        case 1245254:
                        case 1310790:
                        case 1835078:
                            ToolkitDev.writeMcu(227, -30, 1, 4);
                            return;
                        case 983110:
                            ToolkitDev.writeMcu(227, -30, 1, 128);
                            return;
                        case 1048646:
                            ToolkitDev.writeMcu(227, -30, 1, 129);
                            return;
                        case 1114182:
                            ToolkitDev.writeMcu(227, -30, 1, 130);
                            return;
                        case 1179718:
                            ToolkitDev.writeMcu(227, -30, 1, 5);
                            return;
                        default:
                            return;
                    }
                }
                // With acc off, only the acc-state frame is sent on this run.
                return;
            }
            // Reached when the decremented count is 0 or less. countdownK starts at 0, so a run
            // before startTickTask has set it computes -1, lands here, and resets the count to 5.
            CanbusKeys.post(CAR_0070_RZC_XP1_CHANGANCS75.this.lcmTickRunnable);
            countdownK = 5;
        }
    };
    /**
     * Runs left for lcmTickRunnable. startTickTask sets it to 5. The runnable decrements it on
     * each run, then sets it back to 5 after the final one.
     */
    public int countdownK = 0;

    /**
     * Handles UI switch commands as a {code, value} pair. Commands shorter than two elements, or
     * null, are ignored. The codes handled here match settings.airCommandCodes in onInit.
     */
    @Override
    public void onSwitchCommand(int[] param) {
        if (param != null && param.length >= 2) {
            int u0 = param[0];
            // Every accepted command is logged first, including codes that the switch below
            // ignores.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + param[0] + "      value = " + param[1]);
            // For codes 33..38 a nonzero value asks for on and zero asks for off. A pulse is sent
            // only when the slot state differs from the request: slot 0 when on is asked, slot 1
            // when off is asked. Repeating the current state sends nothing.
            switch (u0) {
                case 33:
                    // Code 33 uses key 10 to switch on and key 1 to switch off. The other toggles
                    // use the same key in both directions.
                    if (param[1] != 0) {
                        // A slot value other than 0 or 1 matches neither branch, so no pulse is
                        // sent in either direction. Slot values are read from
                        // CanbusState.slotValues at the moment the command arrives.
                        if (CanbusState.slotValues[10] == 0) {
                            sendKeyPulse(10);
                            return;
                        }
                        return;
                    } else if (CanbusState.slotValues[10] == 1) {
                        sendKeyPulse(1);
                        return;
                    } else {
                        return;
                    }
                // Codes 34 to 38 follow the same pattern with one key each. Code 34 checks slot 11
                // and pulses key 23, 35 uses slot 13 and key 21, 36 slot 65 and key 19, 37 slot 16
                // and key 20, and 38 slot 12 and key 25.
                case 34:
                    if (param[1] != 0) {
                        if (CanbusState.slotValues[11] == 0) {
                            sendKeyPulse(23);
                            return;
                        }
                        return;
                    } else if (CanbusState.slotValues[11] == 1) {
                        sendKeyPulse(23);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (param[1] != 0) {
                        if (CanbusState.slotValues[13] == 0) {
                            sendKeyPulse(21);
                            return;
                        }
                        return;
                    } else if (CanbusState.slotValues[13] == 1) {
                        sendKeyPulse(21);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (param[1] != 0) {
                        if (CanbusState.slotValues[65] == 0) {
                            sendKeyPulse(19);
                            return;
                        }
                        return;
                    } else if (CanbusState.slotValues[65] == 1) {
                        sendKeyPulse(19);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (param[1] != 0) {
                        if (CanbusState.slotValues[16] == 0) {
                            sendKeyPulse(20);
                            return;
                        }
                        return;
                    } else if (CanbusState.slotValues[16] == 1) {
                        sendKeyPulse(20);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (param[1] != 0) {
                        if (CanbusState.slotValues[12] == 0) {
                            sendKeyPulse(25);
                            return;
                        }
                        return;
                    } else if (CanbusState.slotValues[12] == 1) {
                        sendKeyPulse(25);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only -1 and -2 are acted on. Any other value is ignored.
                    if (param[1] == -1) {
                        sendKeyPulse(10);
                        return;
                    } else if (param[1] == -2) {
                        sendKeyPulse(9);
                        return;
                    } else {
                        return;
                    }
                // Java matches case labels regardless of where default sits, so codes 41 and 42
                // below are still handled.
                default:
                    return;
                // Codes 41 and 42 consult no slot. Every command sends one pulse: key 3 or 2 for
                // code 41, key 5 or 4 for code 42. Repeated values therefore repeat the pulse.
                case 41:
                    if (param[1] != 0) {
                        sendKeyPulse(3);
                        return;
                    } else {
                        sendKeyPulse(2);
                        return;
                    }
                case 42:
                    if (param[1] != 0) {
                        sendKeyPulse(5);
                        return;
                    } else {
                        sendKeyPulse(4);
                        return;
                    }
                case 67:
                    // Only sources 852038 and 1704006 act on this code.
                    int source = CanBusState.lastSource;
                    if (source != 852038 && source != 1704006) {
                        return;
                    }
                    // Values 2..5 are sent as 1..4. Any other value is ignored.
                    switch (param[1]) {
                        case 2:
                            // Command 167 is also what cmd value 1029 sends for these two sources,
                            // so touch zones and this code produce the same frames.
                            ToolkitDev.writeMcu(227, 167, 1, 1);
                            return;
                        case 3:
                            ToolkitDev.writeMcu(227, 167, 1, 2);
                            return;
                        case 4:
                            ToolkitDev.writeMcu(227, 167, 1, 3);
                            return;
                        case 5:
                            ToolkitDev.writeMcu(227, 167, 1, 4);
                            return;
                        default:
                            return;
                    }
                // Code 68 is handled for every source, unlike code 67. Value 9 sends 0 and value
                // 10 sends 1 on command -77 (0xB3 as a byte). Other values send nothing.
                case 68:
                    if (param[1] == 9) {
                        ToolkitDev.writeMcu(227, -77, 1, 0);
                        return;
                    } else if (param[1] == 10) {
                        ToolkitDev.writeMcu(227, -77, 1, 1);
                        return;
                    } else {
                        return;
                    }
            }
        }
    }

    /**
     * Sets module capabilities and per-source display options. For guidance-capable sources it
     * also starts the direction runnable and registers the guidance broadcast receiver.
     */
    @Override
    public void onInit() {
        // Set before the source switches. Sources 1376326 and 1441862 later replace it with null.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.airEnabled = 1;
        moduleConfig.doorEnabled = 1;
        moduleConfig.radarEnabled = 1;
        moduleConfig.settingsEnabled = 1;
        // These defaults hold for any source not named in the switches below.
        moduleConfig.displayMode = 0;
        moduleConfig.naviMode = 0;
        // Paired with removeTick in onRelease.
        this.prefs.addTick();
        // onRelease unsubscribes this same runnable.
        EventMain.NE_ACC_ON.addNotify(this.startTickTask, 1);
        // lastSource is read once here, so the capabilities and subscriptions below reflect the
        // source at init time.
        int source = CanBusState.lastSource;
        // This switch sets display options, and the next one separately sets up guidance. Source
        // 1835078 appears in both, so it gets displayMode 2 and naviMode 1.
        switch (source) {
            case 852038:
            case 1835078:
                this.settings.displayMode = 2;
                break;
            case 1376326:
            case 1441862:
                this.settings.packageNames = null;
                break;
            default:
                break;
        }
        switch (source) {
            // Sources 393286 through 655430 get the heading runnable and the guidance receiver but
            // keep naviMode 0.
            case 393286:
            case 458822:
            case 524358:
            case 589894:
            case 655430:
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. portraitLayout is written
                // only in portrait, and a width of exactly 1080 selects layout 1.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.portraitLayout = 0;
                    if (ObjApp.getWidth() == 1080) {
                        this.settings.portraitLayout = 1;
                    }
                }
                // onRelease removes dirRunnable whether or not it was added here.
                EventUtil.NE_GPS_ANGLE.addNotify(this.dirRunnable, 1);
                this.receiver = new NaviReceiver();
                IntentFilter filter = new IntentFilter();
                // NaviReceiver compares the action against this same string, so the two must stay
                // identical.
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(this.receiver, filter);
                break;
            // Same setup as the previous group, plus naviMode 1.
            case 1310790:
            case 1835078:
                this.settings.naviMode = 1;
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.portraitLayout = 0;
                    if (ObjApp.getWidth() == 1080) {
                        this.settings.portraitLayout = 1;
                    }
                }
                EventUtil.NE_GPS_ANGLE.addNotify(this.dirRunnable, 1);
                this.receiver = new NaviReceiver();
                IntentFilter filter2 = new IntentFilter();
                filter2.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(this.receiver, filter2);
                break;
            default:
                break;
        }
        // Must list every code handled in onSwitchCommand. Keep both in step when adding a code.
        this.settings.airCommandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 67, 68};
    }

    /**
     * Value 1003 drives the right-camera view. Value 1029 forwards touch points. Values 0..6 carry
     * settings from the UI, and other values are ignored.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // The nesting sends 1003 to the final else and 1029 to the else-if after the switch. Every
        // other value goes to the switch.
        if (what != 1003) {
            if (what != 1029) {
                switch (what) {
                    case 0:
                        if (CanbusBridge.checkLength(ints, 1)) {
                            int source = CanBusState.lastSource;
                            // The listed sources take the value as given. Other sources keep 1..3
                            // and replace anything else with 4, so 0 becomes 4.
                            if (!(source == 655430 || source == 1179718 || source == 393286 || source == 458822 || source == 524358 || source == 589894)) {
                                if (ints[0] < 1 || ints[0] > 3) {
                                    ints[0] = 4;
                                }
                                // sendSubModes sends the static fields, so subMode must already
                                // hold the new value. The embedded assignment does this because
                                // Java evaluates arguments before the call. The frame goes out
                                // before setSubMode saves and reports parameter 98.
                                sendSubModes(subMode = ints[0], subModeB);
                                setSubMode(subMode);
                                return;
                            }
                            // For the listed sources the value is saved and reported first, then
                            // sent in the flagged frame with subModeB and auxValue. Sources
                            // 1310790 and 1835078 are not in this list, so case 0 sends them the
                            // plain frame while case 1 sends them the flagged one.
                            setSubMode(subMode = ints[0]);
                            sendSubModesFlagged(subMode, subModeB, auxValue);
                            return;
                        }
                        return;
                    case 1:
                        if (CanbusBridge.checkLength(ints, 1)) {
                            int source = CanBusState.lastSource;
                            // This list is the case 0 list plus 1310790 and 1835078.
                            if (!(source == 655430 || source == 1179718 || source == 393286 || source == 458822 || source == 524358 || source == 589894 || source == 1310790 || source == 1835078)) {
                                // Only 0 or 1 is accepted here. Any other value keeps the previous
                                // subModeB, but the frame is still resent.
                                if (ints[0] == 0 || ints[0] == 1) {
                                    subModeB = ints[0];
                                }
                                // setSubModeB runs even when the value was rejected, so parameter
                                // 99 is reported again with the old value.
                                setSubModeB(subModeB);
                                sendSubModes(subMode, subModeB);
                                return;
                            }
                            // For these sources ints[0] selects the field: 1 writes subModeB from
                            // ints[1], and 2 writes auxValue. A one-element array changes nothing
                            // but still resends the frame.
                            if (ints[0] == 1 && ints.length > 1) {
                                // No range check: setSubModeB stores ints[1] as given, while the
                                // flagged frame carries only its bit 0. For example, 3 is saved as
                                // 3 but sent as 1 in bit 7.
                                setSubModeB(subModeB = ints[1]);
                            } else if (ints[0] == 2 && ints.length > 1) {
                                auxValue = ints[1];
                            }
                            sendSubModesFlagged(subMode, subModeB, auxValue);
                            return;
                        } else {
                            return;
                        }
                    case 2:
                        if (hasLength(ints, 3)) {
                            // ints[0] is the command byte and ints[1..2] are the two payload
                            // bytes.
                            ToolkitDev.writeMcu(227, ints[0], 2, ints[1], ints[2]);
                            return;
                        }
                        return;
                    case 3:
                        if (ints != null && ints.length > 0) {
                            // setLightMode clamps, so any negative value saves 0 and any value
                            // above 1 saves 1.
                            setLightMode(ints[0]);
                            return;
                        }
                        return;
                    case 4:
                        // Values 4 and 5 use the same two-byte layout as value 2, but with the
                        // command fixed at 224 and 144.
                        if (hasLength(ints, 2)) {
                            ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 5:
                        if (hasLength(ints, 2)) {
                            ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 6:
                        if (ints != null && ints.length > 0) {
                            // Clamped like setLightMode, but saved to slot 2, which subMode
                            // shares.
                            setHideMode(ints[0]);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            } else if (hasLength(ints, 3)) {
                // Sources 852038 and 1704006 map the raw touch to fixed zones. All other sources
                // scale the point and forward it.
                int source = CanBusState.lastSource;
                if (source != 852038 && source != 1704006) {
                    // Touch point scaled to an 800x480 panel
                    int touchX = ints[1] * 800 / ObjApp.getWidth();
                    int touchY = ints[2] * 480 / ObjApp.getHeight();
                    // Each coordinate goes out as a high byte then a low byte. For example, on a
                    // 1280x720 screen a touch at (640,360) becomes (400,240), sent as 0x01, 0x90,
                    // 0x00, 0xF0.
                    ToolkitDev.writeMcu(227, 227, 5, touchX >> 8 & 0xff, touchX & 0xff, touchY >> 8 & 0xff, touchY & 0xff);
                } else if (ints[0] == 0) {
                    // Only ints[0] == 0 is acted on, and the coordinates are used unscaled. Zones
                    // are tested in order and the first match wins: (100, 300) misses the top-left
                    // zone and sends 3. A touch outside every zone, such as (210, 300), sends
                    // nothing.
                    int touchX = ints[1];
                    int touchY = ints[2];
                    if (touchX < 360 && touchY < 150) {
                        ToolkitDev.writeMcu(227, 167, 1, 1);
                    } else if (touchX < 200 && touchY < 450 && touchY > 200) {
                        ToolkitDev.writeMcu(227, 167, 1, 3);
                    } else if (touchX < 450 && touchX > 220 && touchY < 450 && touchY > 200) {
                        ToolkitDev.writeMcu(227, 167, 1, 4);
                    } else if (touchX < 360 && touchY > 480) {
                        ToolkitDev.writeMcu(227, 167, 1, 2);
                    }
                }
            }
        } else {
            int source = CanBusState.lastSource;
            // Source 1835078 sends a steady level instead of a pulse: 128 in state 0, 0 otherwise.
            if (source != 1835078) {
                // All other sources act only while DataMain.sHostBackcar is 0.
                if (DataMain.sHostBackcar == 0) {
                    // Source 1835078 was handled above. The sources named here switch the
                    // right-camera app, 852038 has its own pulse, and every other source takes the
                    // default pulse.
                    switch (source) {
                        case 262214:
                        case 393286:
                        case 458822:
                        case 524358:
                        case 589894:
                        case 655430:
                        case 983110:
                        case 1048646:
                        case 1114182:
                        case 1179718:
                        case 1245254:
                        case 1310790:
                        case 1376326:
                        case 1441862:
                            // If the camera package is not on top it is enabled; otherwise it is
                            // refreshed. The final else is reached only if the top package changes
                            // between the two checks.
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusBridge.enableRightCamera();
                                return;
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusBridge.refreshRightCamera();
                                return;
                            } else {
                                return;
                            }
                        case 852038:
                            // The value followed by 0 after 200 ms forms one pulse. sleepQuietly
                            // blocks the calling thread for those 200 ms.
                            ToolkitDev.writeMcu(227, 133, 2, 4, 64);
                            ToolkitApp.threadSleep(200L);
                            ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                            return;
                        default:
                            // Both branches send the same 32-then-0 pulse, so the result does not
                            // depend on which app is on top.
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                ToolkitDev.writeMcu(227, 133, 2, 4, 32);
                                ToolkitApp.threadSleep(200L);
                                ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                                return;
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                ToolkitDev.writeMcu(227, 133, 2, 4, 32);
                                ToolkitApp.threadSleep(200L);
                                ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                                return;
                            } else {
                                return;
                            }
                    }
                }
            } else if (DataMain.sHostBackcar == 0) {
                ToolkitDev.writeMcu(227, 176, 1, 128);
            } else {
                ToolkitDev.writeMcu(227, 176, 1, 0);
            }
        }
    }

    /**
     * data[offset] is the frame type, and most payloads start at offset + 2. Each case checks its
     * own minimum byte count before reading. Bytes are masked with 255 wherever an unsigned value
     * is needed.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte must be present before data[offset] is read.
        if (!frameHas(data, offset, 1)) {
            return;
        }
        switch (data[offset]) {
            // Type -46 is 0xD2 as a signed byte. It feeds the same parameters 104..111 as type 56,
            // but in interleaved order.
            case -46:
                // Needs bytes offset through offset + 10. Byte 2 is not read.
                if (!frameHas(data, offset, 11)) {
                    return;
                }
                CanbusBridge.sendParam(104, data[offset + 3] & 255);
                CanbusBridge.sendParam(108, data[offset + 4] & 255);
                CanbusBridge.sendParam(105, data[offset + 5] & 255);
                CanbusBridge.sendParam(109, data[offset + 6] & 255);
                CanbusBridge.sendParam(106, data[offset + 7] & 255);
                CanbusBridge.sendParam(110, data[offset + 8] & 255);
                CanbusBridge.sendParam(107, data[offset + 9] & 255);
                CanbusBridge.sendParam(111, data[offset + 10] & 255);
                return;
            case -1:
                // The text runs from offset + 2 to offset + length and is decoded with the
                // platform default charset.
                if (length < 2 || !frameHas(data, offset, length)) {
                    return;
                }
                // A length of exactly 2 gives an empty name. For example, length 5 decodes the
                // three bytes at offset + 2 through offset + 4.
                CanbusBridge.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 11:
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // Byte 2 holds four 2-bit fields (bits 0-1, 2-3, 4-5 and 6-7). Each field is fed
                // to two setters.
                HandlerMain.radarLSF(CommandPackets.encodeLightMode((data[offset + 2] >> 0) & 3));
                HandlerMain.radarLSMF(CommandPackets.encodeLightMode((data[offset + 2] >> 0) & 3));
                HandlerMain.radarRSF(CommandPackets.encodeLightMode((data[offset + 2] >> 2) & 3));
                HandlerMain.radarRSMF(CommandPackets.encodeLightMode((data[offset + 2] >> 2) & 3));
                HandlerMain.radarLSB(CommandPackets.encodeLightMode((data[offset + 2] >> 4) & 3));
                HandlerMain.radarLSMB(CommandPackets.encodeLightMode((data[offset + 2] >> 4) & 3));
                HandlerMain.radarRSB(CommandPackets.encodeLightMode((data[offset + 2] >> 6) & 3));
                HandlerMain.radarRSMB(CommandPackets.encodeLightMode((data[offset + 2] >> 6) & 3));
                return;
            case 13:
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // 0 and 255 both mean no value. Otherwise the result is value * 5 + 600; for
                // example, 40 gives 800.
                if ((data[offset + 2] & 255) == 0 || (data[offset + 2] & 255) == 255) {
                    HandlerMain.tempOut(0);
                    return;
                } else {
                    HandlerMain.tempOut((data[offset + 2] & 255) * 5 + 600);
                    return;
                }
            case 15:
                if (!frameHas(data, offset, 5)) {
                    return;
                }
                // 24-bit big-endian value from bytes 2..4; for example, 01 02 03 gives 66051. The
                // masks after each shift discard sign extension.
                CanbusBridge.sendParam(152, new int[]{(data[offset + 4] & 255) | ((data[offset + 2] << 16) & 0xff0000) | ((data[offset + 3] << 8) & 0xff00)});
                return;
            case 17:
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // Byte 2 is read unsigned, so the value is 0..255.
                CanbusBridge.sendParam(153, data[offset + 2] & 255);
                return;
            case 19:
                if (!frameHas(data, offset, 4)) {
                    return;
                }
                // Low and high nibbles of bytes 2 and 3.
                CanbusBridge.sendParam(29, new int[]{(data[offset + 2] >> 0) & 15});
                CanbusBridge.sendParam(31, (data[offset + 2] >> 4) & 15);
                CanbusBridge.sendParam(30, new int[]{(data[offset + 3] >> 0) & 15});
                CanbusBridge.sendParam(32, (data[offset + 3] >> 4) & 15);
                return;
            case 22:
                if (!frameHas(data, offset, 4)) {
                    return;
                }
                // 16-bit little-endian value divided by 16. For example, 40 06 is 1600, which
                // gives 100.
                CanbusBridge.sendParam(1031, (((data[offset + 3] & 255) << 8) | (data[offset + 2] & 255)) / 16);
                return;
            case 32:
                if (!frameHas(data, offset, 4)) {
                    return;
                }
                // Key frames are dropped while CanbusState.isEnabled() is false.
                if (CanbusState.isEnabled()) {
                    // Both fields are read unsigned, so a command or value byte of 0xFF gives 255
                    // rather than -1.
                    int curCmd = data[offset + 2] & 255;
                    int curVal = data[offset + 3] & 255;
                    this.lastCmd = curCmd;
                    // The source chooses the lookup scheme. Listed sources use only cmdTableB, and
                    // every other source uses the stepped keys and cmdTableA.
                    switch (CanBusState.lastSource) {
                        case 262214:
                        case 393286:
                        case 458822:
                        case 524358:
                        case 589894:
                        case 655430:
                        case 983110:
                        case 1048646:
                        case 1114182:
                        case 1179718:
                        case 1245254:
                        case 1310790:
                        case 1376326:
                        case 1441862:
                        case 1835078: {
                            // Look up the key for the received command; remember it for the release
                            int i = 0;
                            while (i < this.cmdTableB.length) {
                                if (this.lastCmd == this.cmdTableB[i][0]) {
                                    if (this.lastCmd != 0) {
                                        this.savedIndex = i;
                                    }
                                    break;
                                }
                                i++;
                            }
                            // A curVal of 0 is a release. It releases the key stored at savedIndex
                            // and then resets savedIndex to 255. Any other value presses the key
                            // for this frame's command. An unknown command leaves i at the table
                            // length and sends nothing. Command 0 matches row 0 without touching
                            // savedIndex, so a command 0 frame releases whichever key was pressed
                            // last.
                            if (curVal == 0) {
                                // The 255 sentinel keeps a second release frame from releasing the
                                // same key twice.
                                if (this.savedIndex < this.cmdTableB.length && this.savedIndex != 255) {
                                    CanbusKeys.setKeyState(this.cmdTableB[this.savedIndex][1], 1);
                                }
                                this.savedIndex = 255;
                                return;
                            }
                            if (i < this.cmdTableB.length) {
                                CanbusKeys.setKeyState(this.cmdTableB[i][1], 0);
                            }
                            return;
                        }
                        default:
                            // Commands 33, 34, 36 and 37 also have rows in cmdTableA, but these
                            // cases catch them first, so this branch never looks them up there.
                            // They leave savedIndex as it was, so a release frame after them
                            // releases whatever table key was pressed before.
                            switch (curCmd) {
                                // Stepped keys are pressed curVal times and then released once.
                                // For example, curVal 3 gives three press states and one release.
                                // A curVal of 0 sends only the release.
                                case 33: {
                                    int idx = 0;
                                    while (idx < (curVal & 255)) {
                                        CanbusKeys.setKeyState(7, 0);
                                        idx++;
                                    }
                                    CanbusKeys.setKeyState(7, 1);
                                    return;
                                }
                                case 34: {
                                    int idx = 0;
                                    while (idx < (curVal & 255)) {
                                        CanbusKeys.setKeyState(8, 0);
                                        idx++;
                                    }
                                    CanbusKeys.setKeyState(8, 1);
                                    return;
                                }
                                case 36: {
                                    int idx = 0;
                                    while (idx < (curVal & 255)) {
                                        CanbusKeys.setKeyState(31, 0);
                                        idx++;
                                    }
                                    CanbusKeys.setKeyState(31, 1);
                                    return;
                                }
                                case 37: {
                                    int idx = 0;
                                    while (idx < (curVal & 255)) {
                                        CanbusKeys.setKeyState(30, 0);
                                        idx++;
                                    }
                                    CanbusKeys.setKeyState(30, 1);
                                    return;
                                }
                                // Any other command goes through cmdTableA, using the same press
                                // and release rule as cmdTableB.
                                default: {
                                    int row = 0;
                                    while (row < this.cmdTableA.length) {
                                        if (this.lastCmd == this.cmdTableA[row][0]) {
                                            if (this.lastCmd != 0) {
                                                this.savedIndex = row;
                                            }
                                            break;
                                        }
                                        row++;
                                    }
                                    if (curVal == 0) {
                                        if (this.savedIndex < this.cmdTableA.length && this.savedIndex != 255) {
                                            CanbusKeys.setKeyState(this.cmdTableA[this.savedIndex][1], 1);
                                        }
                                        this.savedIndex = 255;
                                        return;
                                    }
                                    // An unknown command with a nonzero value sends nothing and
                                    // leaves savedIndex unchanged, because no row matched.
                                    if (row < this.cmdTableA.length) {
                                        CanbusKeys.setKeyState(this.cmdTableA[row][1], 0);
                                        return;
                                    }
                                    return;
                                }
                            }
                    }
                } else {
                    return;
                }
            case 33: {
                if (!frameHas(data, offset, 7)) {
                    return;
                }
                // Bits 4 down to 0 of byte 2 go to parameters 13, 11, 12, 65 and 16. These numbers
                // equal the slotValues indices that onSwitchCommand checks for codes 35, 34, 38,
                // 36 and 37.
                CanbusBridge.sendParam(13, (data[offset + 2] >> 4) & 1);
                CanbusBridge.sendParam(11, (data[offset + 2] >> 3) & 1);
                CanbusBridge.sendParam(12, (data[offset + 2] >> 2) & 1);
                CanbusBridge.sendParam(65, (data[offset + 2] >> 1) & 1);
                CanbusBridge.sendParam(16, (data[offset + 2] >> 0) & 1);
                // Byte 3 is passed signed, so values above 127 arrive negative.
                CanbusBridge.sendParam(21, data[offset + 3]);
                // Byte 4 is read unsigned, and only 0..4 select a pattern.
                int mode = data[offset + 4] & 255;
                // Which bit feeds parameter 53 depends on the source. Only the listed sources also
                // get parameter 14.
                switch (CanBusState.lastSource) {
                    case 262214:
                    case 393286:
                    case 458822:
                    case 524358:
                    case 589894:
                    case 655430:
                    case 983110:
                    case 1048646:
                    case 1114182:
                    case 1179718:
                    case 1245254:
                    case 1310790:
                    case 1376326:
                    case 1441862:
                    case 1835078:
                        CanbusBridge.sendParam(53, (data[offset + 2] >> 6) & 1);
                        CanbusBridge.sendParam(14, (data[offset + 2] >> 5) & 1);
                        break;
                    default:
                        CanbusBridge.sendParam(53, (data[offset + 2] >> 5) & 1);
                        break;
                }
                int p1;
                int p2;
                int p3;
                // The mode byte selects three flags. Modes above 4 clear all three.
                switch (mode) {
                    case 0:
                        p1 = 0;
                        p2 = 1;
                        p3 = 0;
                        break;
                    case 1:
                        p1 = 0;
                        p2 = 1;
                        p3 = 1;
                        break;
                    case 2:
                        p1 = 0;
                        p2 = 0;
                        p3 = 1;
                        break;
                    case 3:
                        p1 = 1;
                        p2 = 0;
                        p3 = 0;
                        break;
                    case 4:
                        p1 = 1;
                        p2 = 0;
                        p3 = 1;
                        break;
                    default:
                        p1 = 0;
                        p2 = 0;
                        p3 = 0;
                        break;
                }
                // Mode 4, for example, sends 1, 0 and 1 to parameters 18, 19 and 20.
                CanbusBridge.sendParam(18, p1);
                CanbusBridge.sendParam(19, p2);
                CanbusBridge.sendParam(20, p3);
                // Bytes 5 and 6 are forwarded unsigned, which is why the outer check asked for 7
                // bytes.
                CanbusBridge.sendParam(27, data[offset + 5] & 255);
                CanbusBridge.sendParam(28, data[offset + 6] & 255);
                switch (CanBusState.lastSource) {
                    case 262214:
                    case 393286:
                    case 458822:
                    case 524358:
                    case 589894:
                    case 655430:
                    case 983110:
                    case 1048646:
                    case 1114182:
                    case 1179718:
                    case 1245254:
                    case 1310790:
                    case 1376326:
                    case 1441862:
                    case 1835078:
                        // A frame shorter than 10 bytes keeps everything already sent and skips
                        // only these extra fields.
                        if (!frameHas(data, offset, 10)) {
                            return;
                        }
                        // Bits 7 and 6 of byte 7 go to parameters 42 and 43.
                        CanbusBridge.sendParam(42, new int[]{(data[offset + 7] >> 7) & 1});
                        CanbusBridge.sendParam(43, (data[offset + 7] >> 6) & 1);
                        int p4;
                        int p5;
                        // Bits 4-5 of byte 7 map to (p4, p5) as follows: 0 gives (1,0), 1 gives
                        // (1,1), 2 gives (0,1) and 3 gives (0,0).
                        switch ((data[offset + 7] >> 4) & 3) {
                            case 0:
                                p4 = 1;
                                p5 = 0;
                                break;
                            case 1:
                                p4 = 1;
                                p5 = 1;
                                break;
                            case 2:
                                p4 = 0;
                                p5 = 1;
                                break;
                            default:
                                p4 = 0;
                                p5 = 0;
                                break;
                        }
                        CanbusBridge.sendParam(46, p4);
                        CanbusBridge.sendParam(47, p5);
                        // Bytes 8 and 9 rely on the 10-byte check above.
                        CanbusBridge.sendParam(44, data[offset + 8] & 255);
                        CanbusBridge.sendParam(40, data[offset + 9] & 255);
                        return;
                    default:
                        return;
                }
            }
            case 34:
                if (!frameHas(data, offset, 6)) {
                    return;
                }
                // Raw levels 0..3 map to 15, 9, 5 and 0, so a higher raw level yields a smaller
                // value.
                HandlerMain.radarFl(mapSpeedLevel(data[offset + 2] & 255));
                HandlerMain.radarFml(mapSpeedLevel(data[offset + 3] & 255));
                HandlerMain.radarFmr(mapSpeedLevel(data[offset + 4] & 255));
                HandlerMain.radarFr(mapSpeedLevel(data[offset + 5] & 255));
                return;
            case 35: {
                if (!frameHas(data, offset, 6)) {
                    return;
                }
                // The rear readings are kept as unsigned bytes so they can be compared with the
                // values stored from the last frame.
                int t1 = data[offset + 2] & 255;
                int t2 = data[offset + 3] & 255;
                int t3 = data[offset + 4] & 255;
                int t4 = data[offset + 5] & 255;
                // All four readings at zero clear the flag. For source 1835078 in state 1 the MCU
                // level is also set to 0.
                if (t1 == 0 && t2 == 0 && t3 == 0 && t4 == 0) {
                    HandlerMain.radar(0);
                    if (CanBusState.lastSource == 1835078 && DataMain.sHostBackcar == 1) {
                        ToolkitDev.writeMcu(227, 176, 1, 0);
                    }
                } else if (!(CommandPackets.RadarRl == t1 && CommandPackets.RadarRml == t2 && CommandPackets.RadarRmr == t3 && CommandPackets.RadarRr == t4)) {
                    // Reached only when at least one reading is nonzero and the four differ from
                    // the stored set, so an identical repeated frame does not trigger again. For
                    // source 1835078 in state 0, the MCU level 128 goes out first.
                    if (CanBusState.lastSource == 1835078 && DataMain.sHostBackcar == 0) {
                        ToolkitDev.writeMcu(227, 176, 1, 128);
                    }
                    // The radar flag and the six-count timer start only while sHostBackcar is 0.
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.countdown = 6;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                }
                // Stored after the comparison, all-zero frames included, so the next frame is
                // compared against this one.
                CommandPackets.RadarRl = t1;
                CommandPackets.RadarRml = t2;
                CommandPackets.RadarRmr = t3;
                CommandPackets.RadarRr = t4;
                // The mapped levels are forwarded on every frame, whether or not anything changed.
                HandlerMain.radarRl(mapSpeedLevel(data[offset + 2] & 255));
                HandlerMain.radarRml(mapSpeedLevel(data[offset + 3] & 255));
                HandlerMain.radarRmr(mapSpeedLevel(data[offset + 4] & 255));
                HandlerMain.radarRr(mapSpeedLevel(data[offset + 5] & 255));
                return;
            }
            case 41: {
                if (!frameHas(data, offset, 4)) {
                    return;
                }
                int source = CanBusState.lastSource;
                // The listed sources read the angle bytes in the order (byte 2, byte 3). All other
                // sources use the swapped order. For those other sources, frames stop being
                // applied once a type 125 event 8 frame has set lampOverride, and nothing in this
                // class clears it again.
                if (source == 262214 || source == 655430 || source == 917574 || source == 1179718 || source == 983110 || source == 1048646 || source == 1114182 || source == 393286 || source == 458822 || source == 524358 || source == 589894 || source == 1245254 || source == 1310790 || source == 1835078 || source == 1376326 || source == 1441862) {
                    CanbusBridge.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 6592);
                    return;
                } else if (!this.lampOverride) {
                    CanbusBridge.sendSteerAngleSigned16(data[offset + 3], data[offset + 2], false, 5500);
                    return;
                } else {
                    return;
                }
            }
            case 48: {
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // Bit 7 of byte 2.
                int reverseBit = (data[offset + 2] >> 7) & 1;
                // Source 1835078 forwards the bit through setArmBackCar regardless of hideMode.
                // Other sources act only with hideMode 1 and sHostBackcar 0: a set bit enables the
                // camera and a clear bit refreshes it.
                if (CanBusState.lastSource == 1835078) {
                    CanbusBridge.setArmBackCar(reverseBit == 1 ? 1 : 0);
                    return;
                } else if (hideMode == 1 && DataMain.sHostBackcar == 0) {
                    if (reverseBit != 0) {
                        CanbusBridge.enableRightCamera();
                        return;
                    } else {
                        CanbusBridge.refreshRightCamera();
                        return;
                    }
                } else {
                    return;
                }
            }
            case 49:
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // The byte is promoted with sign extension, but masking with 128 keeps only bit 7,
                // so any byte of 0x80 or above gives 1.
                if ((data[offset + 2] & 128) != 0) {
                    CanbusBridge.setArmBackCar(1);
                    return;
                }
                CanbusBridge.setArmBackCar(0);
                return;
            case 56:
                // Bytes offset through offset + 9 are read.
                if (!frameHas(data, offset, 10)) {
                    return;
                }
                // Same parameters 104..111 as type -46, read from bytes in a different order.
                CanbusBridge.sendParam(108, data[offset + 2] & 255);
                CanbusBridge.sendParam(109, data[offset + 3] & 255);
                CanbusBridge.sendParam(110, data[offset + 4] & 255);
                CanbusBridge.sendParam(111, data[offset + 5] & 255);
                CanbusBridge.sendParam(104, data[offset + 6] & 255);
                CanbusBridge.sendParam(105, data[offset + 7] & 255);
                CanbusBridge.sendParam(106, data[offset + 8] & 255);
                CanbusBridge.sendParam(107, data[offset + 9] & 255);
                return;
            case 57:
                if (!frameHas(data, offset, 6)) {
                    return;
                }
                // Only the low nibble of each byte is used.
                CanbusBridge.sendParam(112, data[offset + 2] & 15);
                CanbusBridge.sendParam(113, data[offset + 3] & 15);
                CanbusBridge.sendParam(114, data[offset + 4] & 15);
                CanbusBridge.sendParam(115, data[offset + 5] & 15);
                return;
            case 58:
                if (!frameHas(data, offset, 5)) {
                    return;
                }
                // Bit 7 of byte 2 goes to parameter 101. Further down, bits 3, 2, 1 and 0 go to
                // parameters 3, 4, 5 and 0.
                CanbusBridge.sendParam(101, (data[offset + 2] >> 7) & 1);
                // reverseFlag swaps which bits feed parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusBridge.sendParam(1, (data[offset + 2] >> 5) & 1);
                    CanbusBridge.sendParam(2, (data[offset + 2] >> 4) & 1);
                } else {
                    CanbusBridge.sendParam(1, (data[offset + 2] >> 4) & 1);
                    CanbusBridge.sendParam(2, (data[offset + 2] >> 5) & 1);
                }
                CanbusBridge.sendParam(3, (data[offset + 2] >> 3) & 1);
                CanbusBridge.sendParam(4, (data[offset + 2] >> 2) & 1);
                CanbusBridge.sendParam(5, (data[offset + 2] >> 1) & 1);
                CanbusBridge.sendParam(0, (data[offset + 2] >> 0) & 1);
                // 16-bit big-endian value from bytes 3 and 4.
                CanbusBridge.sendParam(100, ((data[offset + 3] & 255) << 8) | (data[offset + 4] & 255));
                // Type 82 item 1 also writes parameter 102, so the most recent of the two frames
                // decides its value.
                switch (CanBusState.lastSource) {
                    case 393286:
                    case 458822:
                    case 524358:
                    case 589894:
                    case 655430:
                    case 917574:
                    case 1179718:
                    case 1245254:
                    case 1310790:
                    case 1835078:
                    case 1376326:
                    case 1441862:
                        // The outer check covered only 5 bytes. Byte 5 needs its own check.
                        if (!frameHas(data, offset, 6)) {
                            return;
                        }
                        CanbusBridge.sendParam(102, (data[offset + 5] >> 7) & 1);
                        return;
                    default:
                        return;
                }
            case 60:
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // Acts only when lightMode is on, bit 6 of byte 2 is set and the state is 0.
                if (lightMode == 0 || ((data[offset + 2] >> 6) & 1) == 0 || DataMain.sHostBackcar != 0) {
                    return;
                }
                // Gives showTask five runs before it acts.
                this.pendingTimer = 5;
                // If the camera app is already on top, pendingTimer is still set to 5, but
                // showTask is not scheduled and nothing is sent.
                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusKeys.schedule(this.showTask);
                    // This 32-then-0 pair is sent back to back, without the 200 ms gap used in
                    // sendValues.
                    ToolkitDev.writeMcu(227, 133, 2, 4, 32);
                    ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                    return;
                }
                return;
            case 80:
                if (!frameHas(data, offset, 4)) {
                    return;
                }
                // 16-bit big-endian value, sent twice: once wrapped in an array and once as a
                // plain int.
                CanbusBridge.sendParam(1032, new int[]{(data[offset + 3] & 255) | ((data[offset + 2] & 255) << 8)});
                CanbusBridge.sendParam(1032, (data[offset + 3] & 255) | ((data[offset + 2] & 255) << 8));
                return;
            case 82: {
                if (!frameHas(data, offset, 4)) {
                    return;
                }
                // item is a signed byte, so negative values and values above 22 are ignored. Items
                // 10, 11, 13, 14, 15, 18, 21 and 22 pass value unchanged. All other items reduce to 0
                // or 1, and only a value of exactly 1 counts as on.
                int item = data[offset + 2];
                // value is also signed. A byte of 0xFF reads as -1, which counts as off for the
                // 0-or-1 items and is forwarded as -1 by the pass-through items.
                int value = data[offset + 3];
                switch (item) {
                    case 0:
                        CanbusBridge.sendParam(116, value == 1 ? 1 : 0);
                        return;
                    case 1:
                        CanbusBridge.sendParam(102, value == 1 ? 1 : 0);
                        return;
                    case 2:
                        CanbusBridge.sendParam(117, value == 1 ? 1 : 0);
                        return;
                    case 3:
                        CanbusBridge.sendParam(118, value == 1 ? 1 : 0);
                        return;
                    case 4:
                        CanbusBridge.sendParam(119, value == 1 ? 1 : 0);
                        return;
                    case 5:
                        CanbusBridge.sendParam(120, value == 1 ? 1 : 0);
                        return;
                    case 6:
                        CanbusBridge.sendParam(121, value == 1 ? 1 : 0);
                        return;
                    case 7:
                        CanbusBridge.sendParam(122, value == 1 ? 1 : 0);
                        return;
                    case 8:
                        CanbusBridge.sendParam(123, value == 1 ? 1 : 0);
                        return;
                    case 9:
                        CanbusBridge.sendParam(124, value == 1 ? 1 : 0);
                        return;
                    case 10:
                        CanbusBridge.sendParam(125, value);
                        return;
                    case 11:
                        CanbusBridge.sendParam(126, value);
                        return;
                    case 12:
                        CanbusBridge.sendParam(127, value == 1 ? 1 : 0);
                        return;
                    case 13:
                        CanbusBridge.sendParam(128, value);
                        return;
                    case 14:
                        CanbusBridge.sendParam(129, value);
                        return;
                    case 15:
                        CanbusBridge.sendParam(130, value);
                        return;
                    case 16:
                        CanbusBridge.sendParam(131, value == 1 ? 1 : 0);
                        return;
                    case 17:
                        CanbusBridge.sendParam(132, value == 1 ? 1 : 0);
                        return;
                    case 18:
                        CanbusBridge.sendParam(133, value);
                        return;
                    case 19:
                        CanbusBridge.sendParam(134, value == 1 ? 1 : 0);
                        return;
                    case 20:
                        CanbusBridge.sendParam(135, value == 1 ? 1 : 0);
                        return;
                    case 21:
                        CanbusBridge.sendParam(136, value);
                        return;
                    case 22:
                        CanbusBridge.sendParam(137, value);
                        return;
                    default:
                        return;
                }
            }
            case 102:
                // Requires bytes up to offset + 10.
                if (!frameHas(data, offset, 11)) {
                    return;
                }
                // Bit fields from bytes 2..10, with byte 7 not read. Parameters 117..126 are also
                // written by type 82.
                CanbusBridge.sendParam(118, new int[]{(data[offset + 2] >> 7) & 1});
                CanbusBridge.sendParam(119, (data[offset + 2] >> 6) & 1);
                CanbusBridge.sendParam(120, (data[offset + 2] >> 5) & 1);
                // A three-bit field from bits 5 to 7 of byte 3, so 0..7.
                CanbusBridge.sendParam(125, new int[]{(data[offset + 3] >> 5) & 7});
                // A two-bit field from bits 3 and 4 of byte 3.
                CanbusBridge.sendParam(126, (data[offset + 3] >> 3) & 3);
                CanbusBridge.sendParam(138, (data[offset + 3] >> 2) & 1);
                CanbusBridge.sendParam(117, new int[]{(data[offset + 4] >> 6) & 1});
                CanbusBridge.sendParam(139, (data[offset + 4] >> 5) & 1);
                CanbusBridge.sendParam(140, (data[offset + 4] >> 4) & 1);
                CanbusBridge.sendParam(122, new int[]{(data[offset + 5] >> 7) & 1});
                // A two-bit field from bits 5 and 6 of byte 5. Bit 7 went to parameter 122 just
                // above.
                CanbusBridge.sendParam(123, (data[offset + 5] >> 5) & 3);
                CanbusBridge.sendParam(124, (data[offset + 5] >> 4) & 1);
                CanbusBridge.sendParam(141, new int[]{(data[offset + 6] >> 0) & 15});
                // Parameter 142 receives the whole of byte 6, while 141 receives only its low
                // nibble.
                CanbusBridge.sendParam(142, (data[offset + 6] >> 0) & 255);
                // Bits 2 and 3 of byte 8.
                CanbusBridge.sendParam(143, new int[]{(data[offset + 8] >> 2) & 3});
                CanbusBridge.sendParam(144, (data[offset + 8] >> 1) & 1);
                CanbusBridge.sendParam(145, (data[offset + 8] >> 0) & 1);
                CanbusBridge.sendParam(146, new int[]{(data[offset + 9] >> 3) & 1});
                CanbusBridge.sendParam(147, (data[offset + 9] >> 2) & 1);
                CanbusBridge.sendParam(148, (data[offset + 9] >> 1) & 1);
                CanbusBridge.sendParam(149, (data[offset + 9] >> 0) & 1);
                CanbusBridge.sendParam(150, new int[]{(data[offset + 10] >> 1) & 1});
                CanbusBridge.sendParam(151, (data[offset + 10] >> 0) & 1);
                return;
            case 103:
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // Nothing is done while lightMode is 0.
                if (lightMode != 0) {
                    // With the 360 camera, the left/right light type system property (default 0)
                    // chooses between two light-state helpers. Both are fed bits 1 and 0 of byte
                    // 2.
                    if (CanbusBridge.isCamera360Enabled()) {
                        // Both branches make the same call, so the property value does not change
                        // what is applied.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.applyLightStates((data[offset + 2] >> 1) & 1, (data[offset + 2] >> 0) & 1, 0);
                            return;
                        }
                        CommandPackets.applyLightStates((data[offset + 2] >> 1) & 1, (data[offset + 2] >> 0) & 1, 0);
                        return;
                    }
                    // Bits 1 and 0 of byte 2.
                    int highBit = (data[offset + 2] >> 1) & 1;
                    int lowBit = (data[offset + 2] >> 0) & 1;
                    switch (CanBusState.lastSource) {
                        case 1835078:
                            // Source 1835078 sends level 128 while either bit is set in state 0,
                            // and sends 0 when both bits are clear in state 1.
                            if (highBit == 1 || lowBit == 1) {
                                if (DataMain.sHostBackcar == 0) {
                                    ToolkitDev.writeMcu(227, 176, 1, 128);
                                    return;
                                }
                                return;
                            } else if (DataMain.sHostBackcar == 1) {
                                ToolkitDev.writeMcu(227, 176, 1, 0);
                                return;
                            } else {
                                return;
                            }
                        default:
                            // Other sources act only in state 0. A set bit 1 enables the camera if
                            // it is not on top. A clear bit 1 refreshes the camera only if it is
                            // on top.
                            if (DataMain.sHostBackcar == 0) {
                                if (highBit != 0) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusBridge.enableRightCamera();
                                        return;
                                    }
                                    return;
                                } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusBridge.refreshRightCamera();
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                    }
                } else {
                    return;
                }
            case 125: {
                if (!frameHas(data, offset, 3)) {
                    return;
                }
                // Byte 2 selects the event, and each event checks its own length.
                int ev = data[offset + 2] & 255;
                if (ev == 1) {
                    // Event 1 needs byte 3 as well.
                    if (!frameHas(data, offset, 4)) {
                        return;
                    }
                    int[] values = new int[2];
                    values[0] = 11;
                    // Event 1 forwards byte 3 to the callbacks as {11, value} under what 1049.
                    values[1] = 0xff & data[offset + 3];
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, values, null, null);
                    // With the 360 camera enabled, the method ends after applying bits 3 and 4 of
                    // byte 3, so the lampBit handling below is skipped.
                    if (CanbusBridge.isCamera360Enabled()) {
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                        CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        return;
                    }
                    // Bit 3 of byte 3. With lightMode 1, a set bit gives hideTask 20 runs and
                    // pulses if the camera is not on top. A clear bit cancels hideTask.
                    int lampBit = (data[offset + 3] >> 3) & 1;
                    // With lightMode 0 the bit is ignored entirely.
                    if (lightMode == 1) {
                        if (lampBit == 1) {
                            this.hideCountdown = 20;
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusKeys.postRunnable(this.hideTask);
                                ToolkitDev.writeMcu(227, 133, 2, 4, 32);
                                ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                            }
                            return;
                        }
                        // A clear bit cancels hideTask but leaves hideCountdown where it stopped.
                        CanbusKeys.cancelRunnable(this.hideTask);
                    }
                    return;
                } else if (ev == 3) {
                    if (!frameHas(data, offset, 5)) {
                        return;
                    }
                    // 16-bit little-endian value divided by 100. For example, 10 27 is 10000,
                    // which gives 100. It reuses parameter 1031, the same one as type 22.
                    int speed = ((data[offset + 3] & 255) | ((data[offset + 4] << 8) & 65280)) / 100;
                    CanbusBridge.sendParam(1031, speed);
                    // The first element tells callbacks which event they receive: 1 here for
                    // speed, 11 for event 1.
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speed}, null, null);
                    return;
                } else if (ev == 8) {
                    if (!frameHas(data, offset, 5)) {
                        return;
                    }
                    // Sets lampOverride permanently. From here on, type 41 frames are ignored for
                    // sources outside that branch's list.
                    CanbusBridge.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                    this.lampOverride = true;
                    return;
                } else {
                    return;
                }
            }
            default:
                return;
        }
    }

    /**
     * If subMode or subModeB differ from what is saved, they are written to preference slots 2 and
     * 3. Then the tick subscription is removed.
     */
    @Override
    public void onRelease() {
        this.prefs.removeTick();
        // subMode goes to slot 2 and subModeB to slot 3, each only when the stored value differs,
        // as the setters do.
        if (this.prefs.get(2, 0) != subMode) {
            this.prefs.putDelay(2, subMode);
        }
        if (this.prefs.get(3, 0) != subModeB) {
            this.prefs.putDelay(3, subModeB);
        }
        // Stops new acc-on signals from restarting the tick.
        EventMain.NE_ACC_ON.removeNotify(this.startTickTask);
        // The tick runnable is handed to CanbusKeys.post without resetting countdownK. This is the
        // same call the runnable makes itself after its last run.
        CanbusKeys.post(this.lcmTickRunnable);
        // Removed even for sources that never subscribed it in onInit.
        EventUtil.NE_GPS_ANGLE.removeNotify(this.dirRunnable);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Sends press 1, waits 50 ms, then sends release 0. The calling thread is blocked for the
     * wait, so every pulse costs about 50 ms.
     */
    public final void sendKeyPulse(int cmd) {
        // Command -32 (0xE0 as a byte) carries two payload bytes: the key code, then 1 for press
        // or 0 for release.
        ToolkitDev.writeMcu(227, -32, 2, cmd, 1);
        ToolkitApp.threadSleep(50L);
        ToolkitDev.writeMcu(227, -32, 2, cmd, 0);
    }

    // Maps a heading in degrees to one of eight 45-degree sectors (1..8), 15 if none matches
    public final int computeDirSector(int dir) {
        // Headings wrap into 0..360. For example, -90 becomes 270 (sector 7), 370 becomes 10
        // (sector 1), and exactly 360 stays 360 and falls into sector 1.
        int d = dir;
        // Values above 360 wrap. For example, 720 becomes 0 and lands in sector 1.
        if (d > 360) {
            d %= 360;
        }
        // For negatives, a multiple of 360 such as -360 gives 360 - 0 = 360, which is also sector
        // 1.
        if (d < 0) {
            d = 360 - Math.abs(d % 360);
        }
        // Sector 1 spans 337.5 through 0 to 22.5. Integer input can never land on a .5 boundary,
        // so inclusive versus exclusive comparisons give the same result.
        if ((d > 22.5d || d < 0) && (d < 337.5d || d > 360)) {
            if (d > 22.5d && d < 67.5d) {
                return 2;
            }
            // Sectors 3, 5 and 7 use inclusive bounds and 2, 4 and 6 use exclusive ones. With
            // integer headings, 67 gives sector 2 and 68 gives sector 3.
            if (d >= 67.5d && d <= 112.5d) {
                return 3;
            }
            if (d > 112.5d && d < 157.5d) {
                return 4;
            }
            if (d >= 157.5d && d <= 202.5d) {
                return 5;
            }
            if (d > 202.5d && d < 247.5d) {
                return 6;
            }
            if (d >= 247.5d && d <= 292.5d) {
                return 7;
            }
            // After wrapping, any heading that reaches this test lies between 293 and 337, so it
            // returns 8.
            if (d <= 292.5d || d >= 337.5d) {
                return 15;
            }
            return 8;
        }
        return 1;
    }

    /**
     * Called with flag 1 after a notifying broadcast and with 0 from refreshTask. The frame uses
     * command 132 with eight payload bytes: the iconDelays entry for iconId, the remaining
     * distance, the total distance and the flag.
     */
    public final void sendNaviInfo(int flag) {
        // Only icons 1..20 are sent. Each distance goes out as three little-endian bytes, and bits
        // above 24 are dropped. For example, 123456 is sent as 0x40, 0xE2, 0x01.
        if (this.iconId > 0 && this.iconId < iconDelays.length) {
            ToolkitDev.writeMcu(227, 132, 8, iconDelays[this.iconId], this.routeRemainDis & 255, (this.routeRemainDis >> 8) & 255, (this.routeRemainDis >> 16) & 255, this.routeAllDis & 255, (this.routeAllDis >> 8) & 255, (this.routeAllDis >> 16) & 255, flag);
        }
    }

    /**
     * Answers a callback by pushing the current CanbusState.slotValues entry for what through
     * ModuleCallbackList.update.
     */
    @Override
    public void register(IModuleCallback busBuffer, int what, int ints) {
        // Only what values 0..154 index slotValues. Any other value is ignored.
        if (what >= 0 && what < 155) {
            ModuleCallbackList.update(busBuffer, what, CanbusState.slotValues[what]);
        }
    }

    /**
     * Command -123 (0x85 as a byte) with the static subMode and subModeB as payload. The byte
     * casts keep the low 8 bits, so 300 would go out as 44.
     */
    public final void sendSubModes(int subMode2, int subModeB2) {
        ToolkitDev.writeMcu(227, -123, 2, (byte) subMode, (byte) subModeB);
    }

    /**
     * The second byte carries subModeB in bit 7 and auxValue in bit 6; the other bits are zero.
     * For example, subModeB 1 with aux 1 gives 192, and subModeB 0 with aux 1 gives 64.
     */
    public final void sendSubModesFlagged(int subMode2, int subModeB2, int auxValue2) {
        // The first byte is the static subMode, and bit 7 comes from the static subModeB. Only bit
        // 0 of subModeB and of auxValue2 is used, so subModeB 2 puts 0 in bit 7.
        ToolkitDev.writeMcu(227, -123, 2, (byte) subMode, (((subModeB & 1) << 1) | (auxValue2 & 1)) << 6);
    }

    public void setSubMode(int subMode2) {
        // Written to preference slot 2 only when the value changes, and always reported as
        // parameter 98.
        subMode = subMode2;
        if (this.prefs.get(2, 0) != subMode) {
            this.prefs.putDelay(2, subMode);
        }
        CanbusBridge.sendParam(98, subMode);
    }

    public void setSubModeB(int subModeB2) {
        // Written to preference slot 3 only when the value changes, and always reported as
        // parameter 99.
        subModeB = subModeB2;
        if (this.prefs.get(3, 0) != subModeB) {
            this.prefs.putDelay(3, subModeB);
        }
        CanbusBridge.sendParam(99, subModeB);
    }

    public final void setHideMode(int hideMode2) {
        // Clamped to 0..1; for example, -3 becomes 0 and 7 becomes 1. Reported as parameter 154.
        if (hideMode2 < 0) {
            hideMode2 = 0;
        } else if (hideMode2 > 1) {
            hideMode2 = 1;
        }
        hideMode = hideMode2;
        CanbusBridge.sendParam(154, hideMode2);
        if (this.prefs.get(2, 0) != hideMode) {
            this.prefs.putDelay(2, hideMode);
        }
    }

    public final void setLightMode(int lightMode2) {
        // Clamped to 0..1, reported as parameter 103 and saved in slot 1 when changed.
        if (lightMode2 < 0) {
            lightMode2 = 0;
        } else if (lightMode2 > 1) {
            lightMode2 = 1;
        }
        lightMode = lightMode2;
        CanbusBridge.sendParam(103, lightMode2);
        if (this.prefs.get(1, 0) != lightMode) {
            this.prefs.putDelay(1, lightMode);
        }
    }

    /**
     * Answers whether count bytes starting at offset exist in data. With a 10-byte array and
     * offset 8, a count of 2 passes and 3 fails. A null array, a negative offset or a negative
     * count always fails.
     */
    private static boolean frameHas(byte[] data, int offset, int count) {
        // Comparing count to data.length - offset avoids the int overflow that offset + count
        // could hit. Bounds are measured to the end of the array, not against the frame length.
        return data != null && offset >= 0 && count >= 0 && count <= data.length - offset;
    }

    /**
     * Shared by the front readings of type 34 and the rear readings of type 35.
     */
    public final int mapSpeedLevel(int v) {
        // Unknown levels return 15, the same result as level 0.
        switch (v) {
            case 0:
                return 15;
            case 1:
                return 9;
            case 2:
                return 5;
            case 3:
                return 0;
            default:
                return 15;
        }
    }

    /**
     * Handles guidance broadcasts. Only the action registered in onInit is acted on, and only when
     * the broadcast carries extras.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Broadcasts without extras, or with another action, are dropped before any state
            // changes.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                // Any exception thrown while reading extras or sending is printed and dropped.
                // Fields updated before it keep their new values, and no send happens.
                try {
                    boolean notify = false;
                    // Under KEY_TYPE 10019, states 8 and 10 mark guidance active, and states 2,
                    // 39, 9, 11 and 12 clear it. Other states change nothing and send nothing.
                    // Bundle.getInt returns 0 for a missing key.
                    if (bundle.getInt("KEY_TYPE") == 10019) {
                        switch (bundle.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                CAR_0070_RZC_XP1_CHANGANCS75.this.navFlag = 0;
                                CAR_0070_RZC_XP1_CHANGANCS75.this.navActive = 0;
                                notify = true;
                                break;
                            case 8:
                            case 10:
                                CAR_0070_RZC_XP1_CHANGANCS75.this.navFlag = 1;
                                CAR_0070_RZC_XP1_CHANGANCS75.this.navActive = 1;
                                notify = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                CAR_0070_RZC_XP1_CHANGANCS75.this.navFlag = 0;
                                CAR_0070_RZC_XP1_CHANGANCS75.this.navActive = 0;
                                notify = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // A bundle carries one KEY_TYPE, so at most one of the two blocks acts. Type
                    // 10001 carries the route details.
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        // A null road name never replaces the stored one. Road name and segment
                        // distance do not trigger a send on their own.
                        if (!CAR_0070_RZC_XP1_CHANGANCS75.this.roadName.equals(bundle.getString("CUR_ROAD_NAME")) && bundle.getString("CUR_ROAD_NAME") != null) {
                            CAR_0070_RZC_XP1_CHANGANCS75.this.roadName = bundle.getString("CUR_ROAD_NAME");
                        }
                        if (CAR_0070_RZC_XP1_CHANGANCS75.this.segRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                            CAR_0070_RZC_XP1_CHANGANCS75.this.segRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (CAR_0070_RZC_XP1_CHANGANCS75.this.routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            CAR_0070_RZC_XP1_CHANGANCS75.this.routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Integer percent of the route already covered. For example, 10000
                            // total and 2500 remaining gives 75. A ROUTE_ALL_DIS of 0 keeps the
                            // last progress. Progress is recomputed only when the remaining
                            // distance changes.
                            if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
                                // The multiplication is done in int, so it overflows once the
                                // covered distance exceeds 21474836.
                                CAR_0070_RZC_XP1_CHANGANCS75.this.routeProgress = ((bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100) / bundle.getInt("ROUTE_ALL_DIS");
                            }
                            notify = true;
                        }
                        // routeAllDis is updated after progress was computed from the bundle, so
                        // progress never depends on the old stored total.
                        if (CAR_0070_RZC_XP1_CHANGANCS75.this.routeAllDis != bundle.getInt("ROUTE_ALL_DIS")) {
                            CAR_0070_RZC_XP1_CHANGANCS75.this.routeAllDis = bundle.getInt("ROUTE_ALL_DIS");
                            notify = true;
                        }
                        if (CAR_0070_RZC_XP1_CHANGANCS75.this.carDirection != bundle.getInt("CAR_DIRECTION")) {
                            CAR_0070_RZC_XP1_CHANGANCS75.this.carDirection = bundle.getInt("CAR_DIRECTION");
                            notify = true;
                        }
                        if (CAR_0070_RZC_XP1_CHANGANCS75.this.routeAllTime != bundle.getInt("ROUTE_ALL_TIME")) {
                            CAR_0070_RZC_XP1_CHANGANCS75.this.routeAllTime = bundle.getInt("ROUTE_ALL_TIME");
                            notify = true;
                        }
                        if (CAR_0070_RZC_XP1_CHANGANCS75.this.iconId != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            CAR_0070_RZC_XP1_CHANGANCS75.this.iconId = bundle.getInt("ICON");
                            notify = true;
                        }
                    }
                    // Any change that notifies sends the info with flag 1 and posts refreshTask
                    // again with a 20-second delay.
                    int stage = notify ? 1 : 0;
                    if (stage == 1) {
                        CAR_0070_RZC_XP1_CHANGANCS75.this.sendNaviInfo(stage);
                        // Removing before posting keeps a single pending refreshTask, so it runs
                        // 20 seconds after the last notifying broadcast. Broadcasts arriving every
                        // 5 seconds keep pushing it back.
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0070_RZC_XP1_CHANGANCS75.this.refreshTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0070_RZC_XP1_CHANGANCS75.this.refreshTask, 20000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts hideCountdown down to zero. At zero it hands itself to postRunnable and, if the
     * camera package is on top, sends the 32-then-0 pair.
     */
    public Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            // Lowers the count by one per run and stops at 0.
            if (CAR_0070_RZC_XP1_CHANGANCS75.this.hideCountdown > 0) {
                CAR_0070_RZC_XP1_CHANGANCS75.this.hideCountdown = CAR_0070_RZC_XP1_CHANGANCS75.this.hideCountdown - 1;
            }
            // Nothing here raises the count again, so once it is 0, every later run repeats this
            // block.
            if (CAR_0070_RZC_XP1_CHANGANCS75.this.hideCountdown <= 0) {
                CanbusKeys.postRunnable(CAR_0070_RZC_XP1_CHANGANCS75.this.hideTask);
                if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    ToolkitDev.writeMcu(227, 133, 2, 4, 32);
                    ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                }
            }
        }
    };
    /**
     * Decrements pendingTimer on each run while it is above zero. It acts on the run where the
     * count is already zero.
     */
    public Runnable showTask = new Runnable() {
        @Override
        public void run() {
            if (CAR_0070_RZC_XP1_CHANGANCS75.this.pendingTimer > 0) {
                CAR_0070_RZC_XP1_CHANGANCS75.this.pendingTimer = CAR_0070_RZC_XP1_CHANGANCS75.this.pendingTimer - 1;
            } else {
                if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    ToolkitDev.writeMcu(227, 133, 2, 4, 32);
                    ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                }
                // pendingTimer stays 0 after acting, so later runs repeat this block until a type
                // 60 frame sets it again.
                CanbusKeys.post(CAR_0070_RZC_XP1_CHANGANCS75.this.showTask);
            }
        }
    };
    /**
     * Runs 20 seconds after a notifying broadcast. It clears navFlag and navActive and sends the
     * info with flag 0.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CAR_0070_RZC_XP1_CHANGANCS75.this.navFlag = 0;
            CAR_0070_RZC_XP1_CHANGANCS75.this.navActive = 0;
            // Flag 0 goes in the last byte. As with flag 1, nothing is sent unless iconId is
            // 1..20.
            CAR_0070_RZC_XP1_CHANGANCS75.this.sendNaviInfo(0);
        }
    };
    /**
     * Stores the sector of DataMain.sGpsAngle in dirCode, and prevDir follows each change.
     */
    public Runnable dirRunnable = new Runnable() {
        @Override
        public void run() {
            // DataMain.sGpsAngle is read at each NE_GPS_ANGLE notification. After each run,
            // dirCode and prevDir hold the same sector.
            CAR_0070_RZC_XP1_CHANGANCS75.this.dirCode = CAR_0070_RZC_XP1_CHANGANCS75.this.computeDirSector(DataMain.sGpsAngle);
            if (CAR_0070_RZC_XP1_CHANGANCS75.this.dirCode != CAR_0070_RZC_XP1_CHANGANCS75.this.prevDir) {
                CAR_0070_RZC_XP1_CHANGANCS75.this.prevDir = CAR_0070_RZC_XP1_CHANGANCS75.this.dirCode;
            }
        }
    };
}
