/*
 * Converts in both directions between CAN-bus frames and the rest of the app. parseFrame decodes
 * incoming frames, chosen by their first byte, into CanbusFactory parameters, key events, radar
 * levels, door bits, steering angle and a display name. onSwitchCommand, cmd, setAirState and the
 * Runnable fields build outgoing frames for ToolkitDev.writeMcu. Most outgoing choices branch on
 * CanBusState.lockState, which onInit also reads once to fill in settings. onInit subscribes the
 * Runnables to radio, media, phone and ACC-on notifications, and onRelease must remove each of
 * them again; air values are kept in static fields and persisted to stateCache so retryTask can
 * replay them.
 */
package app.canbus;

import module.bt.EventBt;

import module.bt.DataBt;

import com.valdetra.ipc.IModuleCallback;

import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;

import app.canbus2.ControlHub;
import app.ToolkitApp;
import app.ObjApp;
import ui.DebugView;
import module.radio.EventRadio;
import util.log.LogType;
import util.SharedPreferencesHelper;

/**
 * Extends BaseModule. The overridden hooks (onInit, onRelease, onSwitchCommand, register,
 * parseFrame, get, cmd) are the entry points, and the remaining methods are helpers that those
 * hooks or the scheduled Runnables call. The settings object that onInit fills is inherited, since
 * it is not declared in this class.
 */
public class AirControl2 extends BaseModule {
    /**
     * Queued with CanbusFactory.addToQueueJ in onInit rather than posted. It writes one fixed
     * frame whose last value, 1 to 4, depends on lockState.
     */
    public Runnable airSyncTask;
    /**
     * Phone state seen on the previous phoneStateTask run, starting at 0. It is compared with
     * DataBt.sPhoneState both to detect a change and to pick transition-specific states.
     */
    public int lastPhoneState;
    /**
     * Phone number last sent. It is never null: it starts as "" and a null number is stored as "",
     * so the equals call in phoneStateTask always has a receiver.
     */
    public String lastText;
    /**
     * Unsigned key code from the most recent type 33 frame, in the range 0 to 255.
     */
    public int codeByte;
    public int[][] codeTable;
    public boolean pendingSend;
    /**
     * Runs on NE_PHONE_NUMBER and NE_PHONE_STATE and sends a text frame when the number or the
     * phone state has changed since its last run.
     */
    public Runnable phoneStateTask;
    /**
     * Countdown for retryTask. It starts at 0 and is set to 5 by retryStopTask, and again when
     * retryTask runs out.
     */
    public int retryCount;
    /**
     * Notified on NE_ACC_ON. It is the only place in this class that posts retryTask, and it arms
     * the countdown each time.
     */
    public Runnable retryStopTask;
    /**
     * Each run decrements retryCount and, while the result stays positive, writes the ACC state
     * plus a lockState-specific frame.
     */
    public Runnable retryTask;
    /**
     * Constants 1 to 5 used both as array positions (frame slots, ints[] slots, data offsets) and
     * as plain values such as parameter numbers, stateCache keys and the length value 5 in
     * setAirState. Changing one of them changes all of those uses together.
     */
    public final int stepOne;
    public final int stepTwo;
    public final int stepThree;
    public final int stepFive;
    public final int stepFour;
    /**
     * These are static, so the last air values written by setAirState are shared by every instance
     * of this class.
     */
    public static int defrostState;
    public static int levelA;
    public static int levelB;
    public static int levelC;
    public static int levelD;
    /**
     * Becomes true once a type 125 sub-type 8 steering frame arrives. After that, type 48 steering
     * frames are ignored, and nothing in this class sets it back to false.
     */
    public boolean sentExtra;
    /**
     * Holds the five air values under keys 1 to 5; setAirState writes them and retryTask reads
     * them back. Its tick is added in onInit and removed in onRelease.
     */
    public SharedPreferencesHelper stateCache;
    /**
     * Index into codeTable of the last matched key, or 255 when none is pending. A frame with
     * action 0 reads it and then resets it to 255.
     */
    public int lastIndex = 255;
    /**
     * Asks ControlHub.CommandPackets to send channel info. It is posted once on init and rerun on
     * radio frequency, app, track and play-time notifications.
     */
    public Runnable updateTask;

    public AirControl2() {
        this.codeByte = 0;
        this.stepOne = 1;
        this.stepTwo = 2;
        this.stepThree = 3;
        this.stepFour = 4;
        this.stepFive = 5;
        // car key code -> local key code
        this.codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{6, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 3}, new int[]{12, 4}, new int[]{13, 13}, new int[]{14, 18}, new int[]{15, 18}, new int[]{32, 25}, new int[]{33, 7}, new int[]{34, 8}, new int[]{35, 29}, new int[]{36, 31}, new int[]{37, 30}, new int[]{38, 75}, new int[]{39, 74}, new int[]{40, 54}, new int[]{41, 18}, new int[]{42, 25}, new int[]{43, 55}, new int[]{44, 9}, new int[]{45, 5}, new int[]{46, 3}, new int[]{47, 4}, new int[]{48, 1}, new int[]{49, 6}, new int[]{50, 64}};
        this.pendingSend = false;
        this.sentExtra = false;
        this.retryCount = 0;
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                ControlHub.CommandPackets.sendChannelInfo();
            }
        };
        this.retryStopTask = new Runnable() {
            @Override
            public void run() {
                ControlHub.CanbusKeys.post(AirControl2.this.retryTask);
                // The countdown is reset on every ACC-on notification, so a later ACC-on restarts
                // the full count even if an earlier countdown has not finished.
                AirControl2.this.retryCount = 5;
            }
        };
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                AirControl2 airControl2 = AirControl2.this;
                // The count is decremented before it is tested. With 5 a run writes and leaves 4;
                // with 0, when the task was never armed, the result is -1 and the run only cleans
                // up.
                int remaining = airControl2.retryCount - 1;
                airControl2.retryCount = remaining;
                if (remaining > 0) {
                    // This write happens on every positive count, whatever the ACC value. The
                    // lockState frames below follow only when DataMain.sAccOn is 1.
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    if (DataMain.sAccOn == 1) {
                        // lockState 7, 11, 12, 13 and 18 send the value 1; 14 to 17 and 19 send 2;
                        // 8 replays the cached air state; every other state adds nothing.
                        switch (CanBusState.lockState) {
                            case 7:
                            case 11:
                            case 12:
                            case 13:
                            case 18:
                                ToolkitDev.writeMcu(227, -125, 2, 34, 1);
                                return;
                            case 8:
                                // Reads stateCache keys 1 to 5 with a default of 0 and passes them
                                // through setAirState. That republishes parameters 151 to 155,
                                // refreshes the statics and writes the air frame again.
                                AirControl2.this.setAirState(AirControl2.this.stateCache.get(1, 0), AirControl2.this.stateCache.get(2, 0), AirControl2.this.stateCache.get(3, 0), AirControl2.this.stateCache.get(4, 0), AirControl2.this.stateCache.get(5, 0));
                                return;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 19:
                                ToolkitDev.writeMcu(227, -125, 2, 34, 2);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                // Count exhausted: any queued copy of this task is dropped and the count goes back
                // to 5.
                ControlHub.CanbusKeys.remove(AirControl2.this.retryTask);
                AirControl2.this.retryCount = 5;
            }
        };
        this.airSyncTask = new Runnable() {
            @Override
            public void run() {
                // lockState 7, 9 and 14 send 1; 8 and 20 send 4; 10, 11, 13, 15, 17, 18 and 19
                // send 2; 12 and 16 send 3; any other lockState sends nothing.
                switch (CanBusState.lockState) {
                    case 7:
                    case 9:
                    case 14:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 1);
                        return;
                    case 8:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 4);
                        return;
                    case 10:
                    case 11:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 2);
                        return;
                    case 12:
                    case 16:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 3);
                        return;
                    case 20:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 4);
                        return;
                    default:
                        return;
                }
            }
        };
        this.lastPhoneState = 0;
        this.phoneStateTask = new Runnable() {
            @Override
            public void run() {
                // state stays 0 when the phone state is unchanged, so a change of number alone is
                // sent with state 0.
                boolean phoneChanged = false;
                boolean send = true;
                int state = 0;
                // Only a changed phone state is mapped. The new value is saved at the end of this
                // block whether or not a state was chosen.
                if (AirControl2.this.lastPhoneState != DataBt.sPhoneState) {
                    DebugView logger = ObjApp.getMsgView();
                    logger.log(LogType.CANBUS, "phoneState  ===   " + AirControl2.this.lastPhoneState + "------ DataBt.sPhoneState =  " + DataBt.sPhoneState);
                    int last = AirControl2.this.lastPhoneState;
                    // A move from 3, 4 or 5 to 2 skips every mapping below and leaves state at 0.
                    if ((last != 5 && last != 4 && last != 3) || DataBt.sPhoneState != 2) {
                        // The transition from 3 to 5 gives 4, where a plain 5 would give 2.
                        if (last == 3 && DataBt.sPhoneState == 5) {
                            state = 4;
                        } else if (last != 4 || DataBt.sPhoneState != 5) {
                            // Direct mapping: 0 gives 128; 1, 2 and 6 give 129; 3 gives 3; 4 gives
                            // 1; 5 gives 2; any other value leaves 0. For example, a move from 0
                            // to 4 yields state 1.
                            switch (DataBt.sPhoneState) {
                                case 0:
                                    state = 128;
                                    break;
                                case 1:
                                case 2:
                                case 6:
                                    state = 129;
                                    break;
                                case 3:
                                    state = 3;
                                    break;
                                case 4:
                                    state = 1;
                                    break;
                                case 5:
                                    state = 2;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            state = 2;
                        }
                    }
                    AirControl2.this.lastPhoneState = DataBt.sPhoneState;
                    phoneChanged = true;
                }
                // A new non-null number is stored and always sent. A null number is stored as ""
                // and sent only if the state also changed. Because "" never equals null, every run
                // while the number is null takes this same path.
                if (!AirControl2.this.lastText.equals(DataBt.sPhoneNumber)) {
                    AirControl2.this.lastText = DataBt.sPhoneNumber;
                    if (AirControl2.this.lastText == null) {
                        AirControl2.this.lastText = "";
                        send = phoneChanged;
                    }
                } else {
                    // Same number as before: send only when the phone state changed.
                    send = phoneChanged;
                }
                DebugView logger2 = ObjApp.getMsgView();
                logger2.log(LogType.CANBUS, "sendCmd  ===   " + send + "------ mphoneState =  " + state);
                if (send) {
                    // sendTextFrame drops the text part for states 128 and 129, so those frames
                    // carry only the header.
                    AirControl2.this.sendTextFrame(state, AirControl2.this.lastText);
                }
            }
        };
        this.pendingSend = false;
        // Set before any notification can run phoneStateTask, which calls equals on this field.
        this.lastText = "";
        this.stateCache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    /**
     * Every registration made here has a matching removal in onRelease. stepOne is passed as the
     * second argument to each addNotify call.
     */
    @Override
    public void onInit() {
        this.stateCache.addTick();
        ControlHub.CanbusKeys.post(this.updateTask);
        EventRadio.NE_RADIO_FREQ.addNotify(this.updateTask, this.stepOne);
        EventMain.NE_APP_ID.addNotify(this.updateTask, this.stepOne);
        EventMain.NE_PLAY_TRACK.addNotify(this.updateTask, this.stepOne);
        EventMain.NE_PLAY_TIME.addNotify(this.updateTask, this.stepOne);
        EventBt.NE_PHONE_NUMBER.addNotify(this.phoneStateTask, this.stepOne);
        EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, this.stepOne);
        // Goes into CanbusFactory's J queue instead of being posted, and onRelease takes it out
        // with removeFromQueueJ.
        CanbusFactory.addToQueueJ(this.airSyncTask);
        // This subscription is what eventually posts retryTask; nothing else in this class does.
        EventMain.NE_ACC_ON.addNotify(this.retryStopTask, this.stepOne);
        // settings are written only here, so they reflect the lockState at init time. All four
        // branches set the same commandCodes list.
        switch (CanBusState.lockState) {
            case 3:
            case 6:
                // lockState 3 and 6: air on, front off, and panelEnabled left unchanged.
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.frontEnabled = 0;
                this.settings.rearEnabled = 0;
                this.settings.windowEnabled = 0;
                this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
                return;
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // lockState 7 and 9 to 20: panel and front both on.
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.panelEnabled = this.stepOne;
                this.settings.frontEnabled = this.stepOne;
                this.settings.rearEnabled = 0;
                this.settings.windowEnabled = 0;
                this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
                return;
            // lockState 8 differs from the group above only in setting panelEnabled to 0.
            case 8:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.panelEnabled = 0;
                this.settings.frontEnabled = this.stepOne;
                this.settings.rearEnabled = 0;
                this.settings.windowEnabled = 0;
                this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
                return;
            default:
                // Any other lockState: no packages, air on through stepOne, and panelEnabled left
                // unchanged.
                this.settings.packages = null;
                this.settings.airEnabled = this.stepOne;
                this.settings.frontEnabled = 0;
                this.settings.rearEnabled = 0;
                this.settings.windowEnabled = 0;
                this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
                return;
        }
    }

    /**
     * Undoes every registration from onInit. It also removes retryTask, which retryStopTask may
     * have posted.
     */
    @Override
    public void onRelease() {
        this.stateCache.removeTick();
        ControlHub.CanbusKeys.remove(this.updateTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.updateTask);
        EventMain.NE_APP_ID.removeNotify(this.updateTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.updateTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.updateTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.phoneStateTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.phoneStateTask);
        CanbusFactory.removeFromQueueJ(this.airSyncTask);
        EventMain.NE_ACC_ON.removeNotify(this.retryStopTask);
        ControlHub.CanbusKeys.remove(this.retryTask);
    }

    /**
     * Turns a switch command into MCU writes. lockState 9, 10 and 20 use key-press frames through
     * sendKeyPress; every other lockState uses direct set frames. Codes that the chosen branch
     * does not list are ignored.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        // params[0] is the command code and params[1] its value. Null or shorter arrays are ignored.
        if (params != null && params.length >= 2) {
            int code = params[0];
            DebugView logger = ObjApp.getMsgView();
            StringBuilder message = new StringBuilder().append("Air codeCmd = ").append(params[0]).append("      value = ");
            logger.log(LogType.CANBUS, message.append(params[1]).toString());
            // lockState is read again on every command, so the branch here can differ from the
            // settings chosen in onInit.
            switch (CanBusState.lockState) {
                case 9:
                case 10:
                case 20:
                    switch (code) {
                        // The on/off codes send a key only when the slot shows the opposite state:
                        // 0 for an on request; 1 for an off request, or any non-zero value for
                        // code 33. For example, code 34 with value 1 and slotValues[11] at 0 sends
                        // key 1, and value 0 with the slot at 1 sends key 1 again.
                        case 33:
                            if (params[1] != 0) {
                                if (CanBusState.slotValues[21] == 0) {
                                    sendKeyPress(0);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[21] != 0) {
                                sendKeyPress(0);
                                return;
                            } else {
                                return;
                            }
                        case 34:
                            if (params[1] != 0) {
                                if (CanBusState.slotValues[11] == 0) {
                                    sendKeyPress(1);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[11] == 1) {
                                sendKeyPress(1);
                                return;
                            } else {
                                return;
                            }
                        case 36:
                            if (params[1] != 0) {
                                if (CanBusState.slotValues[18] == 0) {
                                    sendKeyPress(6);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[18] == 1) {
                                sendKeyPress(6);
                                return;
                            } else {
                                return;
                            }
                        case 37:
                            if (params[1] != 0) {
                                if (CanBusState.slotValues[16] == 0) {
                                    sendKeyPress(23);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[16] == 1) {
                                sendKeyPress(23);
                                return;
                            } else {
                                return;
                            }
                        case 38:
                            if (params[1] != 0) {
                                if (CanBusState.slotValues[12] == 0) {
                                    sendKeyPress(21);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[12] == 1) {
                                sendKeyPress(21);
                                return;
                            } else {
                                return;
                            }
                        // A value of -1 sends key 11; any other value sends key 12.
                        case 39:
                            if (params[1] != -1) {
                                sendKeyPress(12);
                                return;
                            } else {
                                sendKeyPress(11);
                                return;
                            }
                        // A non-zero value sends key 13 and zero sends key 14. Code 42 below does
                        // the same with keys 15 and 16.
                        case 41:
                            if (params[1] != 0) {
                                sendKeyPress(13);
                                return;
                            } else {
                                sendKeyPress(14);
                                return;
                            }
                        case 42:
                            if (params[1] != 0) {
                                sendKeyPress(15);
                                return;
                            } else {
                                sendKeyPress(16);
                                return;
                            }
                        // Values under 16 send 254, values over 32 send 255, and 16 to 32 send
                        // twice the value, so 20 becomes 40. Code 56 does the same with 20 in
                        // place of 19 as the fourth value.
                        case 55:
                            if (params[1] < 16) {
                                ToolkitDev.writeMcu(227, -88, 2, 19, 254);
                                return;
                            } else if (params[1] < 16 || params[1] > 32) {
                                if (params[1] > 32) {
                                    ToolkitDev.writeMcu(227, -88, 2, 19, 255);
                                    return;
                                }
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, -88, 2, 19, params[1] * 2);
                                return;
                            }
                        case 56:
                            if (params[1] < 16) {
                                ToolkitDev.writeMcu(227, -88, 2, 20, 254);
                                return;
                            } else if (params[1] < 16 || params[1] > 32) {
                                if (params[1] > 32) {
                                    ToolkitDev.writeMcu(227, -88, 2, 20, 255);
                                    return;
                                }
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, -88, 2, 20, params[1] * 2);
                                return;
                            }
                        default:
                            return;
                    }
                default:
                    // Nested defaults: a code not matched at one level falls through to the next
                    // switch, so 41 and 42 are tried after the toggles and 68 last. Codes 35, 55,
                    // 56 and 67 reach the innermost default and send nothing.
                    switch (code) {
                        case 33:
                            // Codes 33 and 34 write 1 only when the slot reads 0 and write 0 only
                            // when it shows the opposite state, so a request that matches the
                            // current state sends nothing.
                            if (params[1] != 0) {
                                if (CanBusState.slotValues[21] == 0) {
                                    ToolkitDev.writeMcu(227, -17, 3, 125, 64, 1);
                                }
                                return;
                            } else if (CanBusState.slotValues[21] != 0) {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 64, 0);
                                return;
                            } else {
                                return;
                            }
                        case 34:
                            if (params[1] != 0) {
                                if (CanBusState.slotValues[11] == 0) {
                                    ToolkitDev.writeMcu(227, -17, 3, 125, 65, 1);
                                }
                                return;
                            } else if (CanBusState.slotValues[11] == 1) {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 65, 0);
                                return;
                            } else {
                                return;
                            }
                        // Code 36 writes the requested value without checking any slot. Code 37
                        // checks slotValues[16] only when switching off.
                        case 36:
                            if (params[1] != 0) {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 71, 1);
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 71, 0);
                                return;
                            }
                        case 37:
                            if (params[1] != 0) {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 72, 1);
                                return;
                            } else if (CanBusState.slotValues[16] == 1) {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 72, 0);
                                return;
                            } else {
                                return;
                            }
                        case 38:
                            if (params[1] != 1) {
                                if (params[1] != 0 || CanBusState.slotValues[12] != 1) {
                                    return;
                                }
                                ToolkitDev.writeMcu(227, -17, 3, 125, 66, 1);
                                return;
                            } else if (CanBusState.slotValues[12] == 0) {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 66, 0);
                                return;
                            } else {
                                return;
                            }
                        // A value of -1 writes 128; any other value writes 129.
                        case 39:
                            if (params[1] != -1) {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 68, 129);
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, -17, 3, 125, 68, 128);
                                return;
                            }
                        default:
                            // A non-zero value writes 128 as the last value and zero writes 129.
                            // The fifth value is 0 for code 41 and 1 for code 42.
                            switch (code) {
                                case 41:
                                    if (params[1] != 0) {
                                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 128);
                                        return;
                                    } else {
                                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 129);
                                        return;
                                    }
                                case 42:
                                    if (params[1] != 0) {
                                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 128);
                                        return;
                                    } else {
                                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 129);
                                        return;
                                    }
                                default:
                                    switch (code) {
                                        // Values 1 to 8 come in pairs: odd values end with 1 and
                                        // even ones with 11, and the middle value is 2 for 1-2, 0
                                        // for 3-4, 3 for 5-6 and 1 for 7-8. Values 9 and 10 use a
                                        // shorter frame ending in 0 and 1, 11 and 12 use middle
                                        // value 16, and anything else sends nothing.
                                        case 68:
                                            if (params[1] != 1) {
                                                if (params[1] != 2) {
                                                    if (params[1] != 3) {
                                                        if (params[1] != 4) {
                                                            if (params[1] != 5) {
                                                                if (params[1] != 6) {
                                                                    if (params[1] != 7) {
                                                                        if (params[1] != 8) {
                                                                            if (params[1] != 9) {
                                                                                if (params[1] != 10) {
                                                                                    if (params[1] != 11) {
                                                                                        if (params[1] == 12) {
                                                                                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 11);
                                                                                            return;
                                                                                        }
                                                                                        return;
                                                                                    }
                                                                                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 1);
                                                                                    return;
                                                                                }
                                                                                ToolkitDev.writeMcu(227, -17, 3, 125, 1, 1);
                                                                                return;
                                                                            }
                                                                            ToolkitDev.writeMcu(227, -17, 3, 125, 1, 0);
                                                                            return;
                                                                        }
                                                                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 11);
                                                                        return;
                                                                    }
                                                                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 1);
                                                                    return;
                                                                }
                                                                ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 11);
                                                                return;
                                                            }
                                                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 1);
                                                            return;
                                                        }
                                                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 11);
                                                        return;
                                                    }
                                                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 1);
                                                    return;
                                                }
                                                ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 11);
                                                return;
                                            }
                                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 1);
                                            return;
                                        default:
                                            return;
                                    }
                            }
                    }
            }
        }
    }

    /**
     * Pushes the current slot value for updateCode to the callback immediately. Codes outside 0 to
     * 155 are dropped; that upper bound still covers parameters 151 to 155, which setAirState
     * writes.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        if (updateCode >= 0 && updateCode < 156) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Publishes the five air values as parameters 151 to 155 and stores them in the statics. It
     * then persists only those that differ from stateCache (keys 1 to 5, read with default 0) and
     * finally writes one frame carrying all five with the length value 5. It is called from cmd
     * code 2 and from retryTask for lockState 8.
     */
    public final void setAirState(int valueA, int valueB, int valueC, int valueD, int defrost) {
        CanbusFactory.sendParam(151, valueA);
        CanbusFactory.sendParam(152, valueB);
        CanbusFactory.sendParam(153, valueC);
        CanbusFactory.sendParam(154, valueD);
        CanbusFactory.sendParam(155, defrost);
        levelA = valueA;
        levelB = valueB;
        levelC = valueC;
        levelD = valueD;
        defrostState = defrost;
        // Comparing first avoids a putDelay when the cached value already matches. A value of 0
        // counts as matching even if nothing was ever stored, because 0 is the read default.
        if (this.stateCache.get(this.stepOne, 0) != levelA) {
            this.stateCache.putDelay(this.stepOne, levelA);
        }
        if (this.stateCache.get(this.stepTwo, 0) != levelB) {
            this.stateCache.putDelay(this.stepTwo, levelB);
        }
        if (this.stateCache.get(this.stepThree, 0) != levelC) {
            this.stateCache.putDelay(this.stepThree, levelC);
        }
        if (this.stateCache.get(this.stepFour, 0) != levelD) {
            this.stateCache.putDelay(this.stepFour, levelD);
        }
        if (this.stateCache.get(this.stepFive, 0) != defrostState) {
            this.stateCache.putDelay(this.stepFive, defrostState);
        }
        ToolkitDev.writeMcu(227, 208, this.stepFive, valueA, valueB, valueC, valueD, defrost);
    }

    /**
     * Writes the value 1 and then 0 for the same code, with ToolkitApp.threadSleep(200L) between
     * them. The pause happens on whichever thread calls this method, which includes
     * onSwitchCommand.
     */
    public final void sendKeyPress(int code) {
        ToolkitDev.writeMcu(227, 168, this.stepTwo, code, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, 168, this.stepTwo, code, 0);
    }

    /**
     * Builds a phone text frame: eight header values followed by one value per character, and null
     * text sends nothing. For example, state 3 with text "12" gives a 10-value frame with frame[2]
     * at 7, frame[6] at 2, frame[7] at 2, and the two character codes at positions 8 and 9.
     */
    public final void sendTextFrame(int state, String text) {
        if (text == null) {
            return;
        }
        char[] charArray = text.toCharArray();
        int[] frame;
        // idle and ringing-ended states carry no text
        if (state != 129 && state != 128) {
            frame = new int[charArray.length + 8];
        } else {
            frame = new int[8];
        }
        frame[0] = -29;
        frame[this.stepOne] = -64;
        frame[this.stepTwo] = 5;
        frame[this.stepThree] = 5;
        // The byte cast turns 128 and 129 into -128 and -127. The other states this class produces
        // are below 128 and pass unchanged.
        frame[this.stepFour] = (byte) state;
        frame[5] = 18;
        // With empty text, or with state 128 or 129, positions 6 and 7 stay 0 and frame[2] keeps
        // its header value 5.
        if (charArray.length > 0) {
            frame[6] = 0;
            frame[7] = 0;
            if (state != 129 && state != 128) {
                frame[6] = this.stepTwo;
                frame[7] = charArray.length;
                // The length value grows with the text: character count plus 5.
                frame[2] = charArray.length + this.stepFive;
                for (int i2 = 0; i2 < text.length(); i2++) {
                    // Characters are copied as UTF-16 code units, one frame value each, without
                    // any byte encoding.
                    frame[i2 + 8] = charArray[i2];
                }
            }
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Frame types other than 32, 33, 38, 39, 40, 48, 82, 125 and 127 are dropped without any
     * effect.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The test is written as data.length - offset
        // rather than offset + length so a large length cannot overflow past the check.
        if (data == null || offset < 0 || length < 1 || length > data.length - offset) {
            return;
        }
        // The byte at offset selects the frame type, and payload fields are read from offset+2 onward. Each
        // type checks its own minimum length before indexing.
        switch (data[offset] & 255) {
            // Type 32 needs 7 bytes: flags at offset+2, a selector at offset+3, two nibbles at
            // offset+4 and two values at offset+5 and offset+6.
            case 32: {
                if (length < 7) {
                    return;
                }
                int[] iArr = new int[1];
                // Byte offset+2 carries seven flags. Bit 7 goes to 58, bit 6 to 11, bits 5-4 to 12 (a 0
                // to 3 value), bit 3 to 13, bit 2 to 14, bit 1 to 16 and bit 0 to 53.
                iArr[0] = (data[offset + 2] >> 7) & 1;
                CanbusFactory.sendParam(58, iArr);
                CanbusFactory.sendParam(11, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[offset + 2] >> 4) & 3);
                CanbusFactory.sendParam(13, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(14, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(16, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(53, (data[offset + 2] >> 0) & 1);
                int state18;
                int state19;
                int state20;
                // Selector values 1 to 5 choose fixed values for parameters 18, 19 and 20: 1 gives
                // 0,1,0; 2 gives 0,0,1; 3 gives 0,1,1; 4 gives 1,0,1; 5 gives 1,0,0. Any other
                // value clears all three.
                switch (data[offset + 3] & 255) {
                    case 1:
                        state18 = 0;
                        state19 = 1;
                        state20 = 0;
                        break;
                    case 2:
                        state18 = 0;
                        state19 = 0;
                        state20 = 1;
                        break;
                    case 3:
                        state18 = 0;
                        state19 = 1;
                        state20 = 1;
                        break;
                    case 4:
                        state18 = 1;
                        state19 = 0;
                        state20 = 1;
                        break;
                    case 5:
                        state18 = 1;
                        state19 = 0;
                        state20 = 0;
                        break;
                    default:
                        state18 = 0;
                        state19 = 0;
                        state20 = 0;
                        break;
                }
                CanbusFactory.sendParam(18, state18);
                CanbusFactory.sendParam(19, state19);
                CanbusFactory.sendParam(20, state20);
                int[] iArr1 = new int[1];
                // The low nibble of byte offset+4 goes to 21 and the high nibble to 29, each 0 to 15.
                iArr1[0] = data[offset + 4] & 15;
                CanbusFactory.sendParam(21, iArr1);
                CanbusFactory.sendParam(29, (data[offset + 4] >> 4) & 15);
                // Bytes offset+5 and offset+6 feed parameters 27 and 28, and setting the reversetemp
                // property swaps which byte feeds which. In both orders, 0 maps to -1, 254 to -2,
                // 255 to -3, and other values pass through unsigned.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // Example without the property: bytes 0x20 and 0xFE publish 32 as parameter 27
                    // and -2 as parameter 28.
                    switch (data[offset + 5] & 255) {
                        case 0:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        case 254:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, data[offset + 5] & 255);
                            break;
                    }
                    switch (data[offset + 6] & 255) {
                        case 0:
                            CanbusFactory.sendParam(28, -1);
                            return;
                        case 254:
                            CanbusFactory.sendParam(28, -2);
                            return;
                        case 255:
                            CanbusFactory.sendParam(28, -3);
                            return;
                        default:
                            CanbusFactory.sendParam(28, data[offset + 6] & 255);
                            return;
                    }
                } else {
                    // With the property set, the same two bytes publish -2 as parameter 27 and 32
                    // as parameter 28.
                    switch (data[offset + 6] & 255) {
                        case 0:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        case 254:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, data[offset + 6] & 255);
                            break;
                    }
                    switch (data[offset + 5] & 255) {
                        case 0:
                            CanbusFactory.sendParam(28, -1);
                            return;
                        case 254:
                            CanbusFactory.sendParam(28, -2);
                            return;
                        case 255:
                            CanbusFactory.sendParam(28, -3);
                            return;
                        default:
                            CanbusFactory.sendParam(28, data[offset + 5] & 255);
                            return;
                    }
                }
            }
            case 33:
                // Type 33 needs 4 bytes so that both the key code and the action byte exist.
                if (length < 4) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    // Byte offset+2 is the key code and byte offset+3 the action. This frame is ignored
                    // unless CanBusState is enabled.
                    byte b = data[offset + 3];
                    this.codeByte = data[offset + 2] & 255;
                    // find the table entry of the pressed key; stays at length when absent
                    int index = 0;
                    // Linear search of codeTable. No entry has code 0, so the codeByte check never
                    // blocks a match, and every match records lastIndex.
                    while (index < this.codeTable.length) {
                        if (this.codeByte != this.codeTable[index][0]) {
                            index++;
                            continue;
                        }
                        if (this.codeByte != 0) {
                            this.lastIndex = index;
                        }
                        break;
                    }
                    // Codes 14, 15, 33, 34, 36 and 37 are handled here before the table result is
                    // used, although a match has already updated lastIndex above.
                    switch (this.codeByte) {
                        case 14:
                            // Only action 1 has an effect. With DataBt.sPhoneState 3, 4 or 5 key
                            // 26 is sent, otherwise key 18, each as a call with 0 followed by a
                            // call with 1.
                            if ((b & 255) == 1) {
                                switch (DataBt.sPhoneState) {
                                    case 3:
                                    case 4:
                                    case 5:
                                        ControlHub.CanbusKeys.sendKey(26, 0);
                                        ControlHub.CanbusKeys.sendKey(26, 1);
                                        return;
                                    default:
                                        ControlHub.CanbusKeys.sendKey(18, 0);
                                        ControlHub.CanbusKeys.sendKey(18, 1);
                                        return;
                                }
                            }
                            return;
                        case 15:
                            if ((b & 255) == 1) {
                                // Like code 14, except that phone state 4 gives key 18, states 3
                                // and 5 give key 26, and any other state gives key 13.
                                switch (DataBt.sPhoneState) {
                                    case 4:
                                        ControlHub.CanbusKeys.sendKey(18, 0);
                                        ControlHub.CanbusKeys.sendKey(18, 1);
                                        return;
                                    case 3:
                                    case 5:
                                        ControlHub.CanbusKeys.sendKey(26, 0);
                                        ControlHub.CanbusKeys.sendKey(26, 1);
                                        return;
                                    default:
                                        ControlHub.CanbusKeys.sendKey(13, 0);
                                        ControlHub.CanbusKeys.sendKey(13, 1);
                                        return;
                                }
                            }
                            return;
                        case 33:
                            // The action byte is a repeat count. For 3, key 7 is sent with 0 three
                            // times and then once with 1; for 0, only the closing call with 1 is
                            // sent. Codes 34, 36 and 37 do the same with keys 8, 31 and 30.
                            for (int step = 0; step < (b & 255); step++) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                            return;
                        case 34:
                            for (int step = 0; step < (b & 255); step++) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                            return;
                        case 36:
                            for (int step = 0; step < (b & 255); step++) {
                                ControlHub.CanbusKeys.sendKey(31, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(31, 1);
                            return;
                        case 37:
                            for (int step = 0; step < (b & 255); step++) {
                                ControlHub.CanbusKeys.sendKey(30, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(30, 1);
                            return;
                        default: {
                            // Action 1 sends the mapped key with 0 when this frame's code is in
                            // codeTable. Action 0 sends the key at lastIndex with 1 and clears
                            // lastIndex. Example: code 9 with action 1 sends key 18 with 0 and
                            // sets lastIndex to 4; a later frame with code 0 and action 0 sends
                            // key 18 with 1. Any other action does nothing.
                            int action = b & 255;
                            if (action == 1) {
                                if (index < this.codeTable.length) {
                                    ControlHub.CanbusKeys.sendKey(this.codeTable[index][1], 0);
                                }
                                return;
                            }
                            if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.codeTable.length && last != 255) {
                                    ControlHub.CanbusKeys.sendKey(this.codeTable[last][1], 1);
                                }
                                this.lastIndex = 255;
                            }
                            return;
                        }
                    }
                }
                return;
            case 38:
                if (length < 6) {
                    return;
                }
                // Rear radar levels come from bytes offset+2 to offset+5 in left, left-mid, right-mid, right
                // order.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeSleepMode(data[offset + this.stepTwo] & 255));
                // Each byte passes through encodeSleepMode before it reaches its HandlerMain radar
                // setter.
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeSleepMode(data[offset + this.stepThree] & 255));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeSleepMode(data[offset + this.stepFour] & 255));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeSleepMode(data[offset + 5] & 255));
                return;
            case 39: {
                // Type 39 carries front radar levels in the same four positions as type 38.
                if (length < 6) {
                    return;
                }
                int left = data[offset + this.stepTwo] & 255;
                int leftMid = data[offset + this.stepThree] & 255;
                int rightMid = data[offset + this.stepFour] & 255;
                int right = data[offset + 5] & 255;
                // All four levels at zero call radar(0) without comparing against the stored
                // values.
                if (left == 0 && leftMid == 0 && rightMid == 0 && right == 0) {
                    HandlerMain.radar(0);
                } else {
                    int changed;
                    // The comparison uses the values stored from the previous frame, which are
                    // overwritten only after this check. Reversing that order would make every
                    // frame look unchanged.
                    if (ControlHub.CommandPackets.RadarFl == left && ControlHub.CommandPackets.RadarFml == leftMid && ControlHub.CommandPackets.RadarFmr == rightMid && ControlHub.CommandPackets.RadarFr == right) {
                        changed = 0;
                    } else {
                        changed = 1;
                    }
                    // On a change while DataMain.sHostBackcar is 0, this calls radar(1), sets
                    // radarnum to 4 and posts countdownTask. For example, a frame of 0,2,0,0 after
                    // 0,0,0,0 triggers it, while repeating 0,2,0,0 does not.
                    if (changed != 0 && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        ControlHub.CommandPackets.radarnum = 4;
                        ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
                    }
                }
                ControlHub.CommandPackets.RadarFl = left;
                ControlHub.CommandPackets.RadarFml = leftMid;
                ControlHub.CommandPackets.RadarFmr = rightMid;
                ControlHub.CommandPackets.RadarFr = right;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeSleepMode(data[offset + this.stepTwo] & 255));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeSleepMode(data[offset + this.stepThree] & 255));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeSleepMode(data[offset + this.stepFour] & 255));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeSleepMode(data[offset + 5] & 255));
                return;
            }
            // Type 40 needs 3 bytes. The byte is sign-extended into doors, but every use shifts it
            // and masks a single bit, so the sign makes no difference.
            case 40: {
                if (length < 3) {
                    return;
                }
                int doors = data[offset + this.stepTwo];
                if (CanBusState.reverseFlag == 0) {
                    // With reverseFlag 0, bit 6 goes to parameter 1 and bit 7 to parameter 2; any
                    // other reverseFlag swaps them.
                    CanbusFactory.sendParam(this.stepOne, (doors >> 6) & 1);
                    CanbusFactory.sendParam(this.stepTwo, (doors >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(this.stepOne, (doors >> 7) & 1);
                    CanbusFactory.sendParam(this.stepTwo, (doors >> 6) & 1);
                }
                // Bits 4, 5 and 3 always go to parameters 3, 4 and 5, whatever reverseFlag is.
                CanbusFactory.sendParam(this.stepThree, (doors >> 4) & 1);
                CanbusFactory.sendParam(this.stepFour, (doors >> 5) & 1);
                CanbusFactory.sendParam(this.stepFive, (doors >> 3) & 1);
                return;
            }
            case 48:
                if (length < 4) {
                    return;
                }
                // Type 48 steering uses 8600 as its last argument and is applied only until a type
                // 125 sub-type 8 frame has set sentExtra.
                if (!this.sentExtra) {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 8600);
                    return;
                }
                return;
            case 82:
                if (length < 4) {
                    return;
                }
                // Byte offset+2 picks the parameter and byte offset+3 is its value, passed as a
                // signed byte without masking. Indices 1 to 34 map to 98 to 131 (index plus 97),
                // so 20 gives 117. Indices 35 to 44 map to 141 to 150. Others are ignored,
                // including 45 to 47 and, because the selector is also a signed byte, anything of
                // 128 or more.
                switch (data[offset + 2]) {
                    case 1:
                        CanbusFactory.sendParam(98, data[offset + 3]);
                        return;
                    case 2:
                        CanbusFactory.sendParam(99, data[offset + 3]);
                        return;
                    case 3:
                        CanbusFactory.sendParam(100, data[offset + 3]);
                        return;
                    case 4:
                        CanbusFactory.sendParam(101, data[offset + 3]);
                        return;
                    case 5:
                        CanbusFactory.sendParam(102, data[offset + 3]);
                        return;
                    case 6:
                        CanbusFactory.sendParam(103, data[offset + 3]);
                        return;
                    case 7:
                        CanbusFactory.sendParam(104, data[offset + 3]);
                        return;
                    case 8:
                        CanbusFactory.sendParam(105, data[offset + 3]);
                        return;
                    case 9:
                        CanbusFactory.sendParam(106, data[offset + 3]);
                        return;
                    case 10:
                        CanbusFactory.sendParam(107, data[offset + 3]);
                        return;
                    case 11:
                        CanbusFactory.sendParam(108, data[offset + 3]);
                        return;
                    case 12:
                        CanbusFactory.sendParam(109, data[offset + 3]);
                        return;
                    case 13:
                        CanbusFactory.sendParam(110, data[offset + 3]);
                        return;
                    case 14:
                        CanbusFactory.sendParam(111, data[offset + 3]);
                        return;
                    case 15:
                        CanbusFactory.sendParam(112, data[offset + 3]);
                        return;
                    case 16:
                        CanbusFactory.sendParam(113, data[offset + 3]);
                        return;
                    case 17:
                        CanbusFactory.sendParam(114, data[offset + 3]);
                        return;
                    case 18:
                        CanbusFactory.sendParam(115, data[offset + 3]);
                        return;
                    case 19:
                        CanbusFactory.sendParam(116, data[offset + 3]);
                        return;
                    case 20:
                        CanbusFactory.sendParam(117, data[offset + 3]);
                        return;
                    case 21:
                        CanbusFactory.sendParam(118, data[offset + 3]);
                        return;
                    case 22:
                        CanbusFactory.sendParam(119, data[offset + 3]);
                        return;
                    case 23:
                        CanbusFactory.sendParam(120, data[offset + 3]);
                        return;
                    case 24:
                        CanbusFactory.sendParam(121, data[offset + 3]);
                        return;
                    case 25:
                        CanbusFactory.sendParam(122, data[offset + 3]);
                        return;
                    case 26:
                        CanbusFactory.sendParam(123, data[offset + 3]);
                        return;
                    case 27:
                        CanbusFactory.sendParam(124, data[offset + 3]);
                        return;
                    case 28:
                        CanbusFactory.sendParam(125, data[offset + 3]);
                        return;
                    case 29:
                        CanbusFactory.sendParam(126, data[offset + 3]);
                        return;
                    case 30:
                        CanbusFactory.sendParam(127, data[offset + 3]);
                        return;
                    case 31:
                        CanbusFactory.sendParam(128, data[offset + 3]);
                        return;
                    case 32:
                        CanbusFactory.sendParam(129, data[offset + 3]);
                        return;
                    case 33:
                        CanbusFactory.sendParam(130, data[offset + 3]);
                        return;
                    case 34:
                        CanbusFactory.sendParam(131, data[offset + 3]);
                        return;
                    case 35:
                        CanbusFactory.sendParam(141, data[offset + 3]);
                        return;
                    case 36:
                        CanbusFactory.sendParam(142, data[offset + 3]);
                        return;
                    case 37:
                        CanbusFactory.sendParam(143, data[offset + 3]);
                        return;
                    case 38:
                        CanbusFactory.sendParam(144, data[offset + 3]);
                        return;
                    case 39:
                        CanbusFactory.sendParam(145, data[offset + 3]);
                        return;
                    case 40:
                        CanbusFactory.sendParam(146, data[offset + 3]);
                        return;
                    case 41:
                        CanbusFactory.sendParam(147, data[offset + 3]);
                        return;
                    case 42:
                        CanbusFactory.sendParam(148, data[offset + 3]);
                        return;
                    case 43:
                        CanbusFactory.sendParam(149, data[offset + 3]);
                        return;
                    case 44:
                        CanbusFactory.sendParam(150, data[offset + 3]);
                        return;
                    // Indices 48 to 52 fill parameters 132 to 136, and 53 to 55 continue at 138,
                    // so no index here produces 137.
                    case 48:
                        CanbusFactory.sendParam(132, data[offset + 3]);
                        return;
                    case 49:
                        CanbusFactory.sendParam(133, data[offset + 3]);
                        return;
                    case 50:
                        CanbusFactory.sendParam(134, data[offset + 3]);
                        return;
                    case 51:
                        CanbusFactory.sendParam(135, data[offset + 3]);
                        return;
                    case 52:
                        CanbusFactory.sendParam(136, data[offset + 3]);
                        return;
                    case 53:
                        CanbusFactory.sendParam(138, data[offset + 3]);
                        return;
                    case 54:
                        CanbusFactory.sendParam(139, data[offset + 3]);
                        return;
                    case 55:
                        CanbusFactory.sendParam(140, data[offset + 3]);
                        return;
                    default:
                        return;
                }
            // Byte offset+2 selects the sub-type, and each sub-type checks its own length.
            case 125:
                if (length < 3) {
                    return;
                }
                // Sub-types 1, 3, 5 and 8 are handled, and each first checks that the frame is
                // long enough for the bytes it reads.
                switch (data[offset + this.stepTwo] & 255) {
                    case 1:
                        if (length < 4) {
                            return;
                        }
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) != 0) {
                            // Bits 3 and 4 of byte offset+3 go to one of two light handlers, chosen by
                            // the leftrightlighttype property.
                            ControlHub.CommandPackets.applyLightStates((data[offset + this.stepThree] >> 3) & 1, (data[offset + this.stepThree] >> 4) & 1, 0);
                            return;
                        } else {
                            // The property's default of 0 selects updateLightTimers; any non-zero
                            // value selects applyLightStates above.
                            ControlHub.CommandPackets.updateLightTimers((data[offset + this.stepThree] >> 3) & 1, (data[offset + this.stepThree] >> 4) & 1, 0);
                            return;
                        }
                    case 3: {
                        if (length < 5) {
                            return;
                        }
                        // This is a 16-bit value with the low byte at offset+3 and the high byte at
                        // offset+4, divided by 100 and truncated. For example, 0x10, 0x27 gives 10000,
                        // which becomes 100.
                        int angle = (((data[offset + 4] << 8) & 65280) | (data[offset + this.stepThree] & 255)) / 100;
                        // The result is published both as parameter 1031 and to widgetSlots under
                        // 1049, as the pair stepOne and the value.
                        CanbusFactory.sendParam(1031, angle);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{this.stepOne, angle}, null, null);
                        return;
                    }
                    case 5: {
                        if (length < 4) {
                            return;
                        }
                        // Same door bits as type 40 but from byte offset+3, with bit 2 added as
                        // parameter 0.
                        int doors = data[offset + this.stepThree] & 255;
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(this.stepTwo, (doors >> 7) & 1);
                            CanbusFactory.sendParam(this.stepOne, (doors >> 6) & 1);
                        } else {
                            CanbusFactory.sendParam(this.stepTwo, (doors >> 6) & 1);
                            CanbusFactory.sendParam(this.stepOne, (doors >> 7) & 1);
                        }
                        CanbusFactory.sendParam(this.stepFour, (doors >> 5) & 1);
                        CanbusFactory.sendParam(this.stepThree, (doors >> 4) & 1);
                        CanbusFactory.sendParam(this.stepFive, (doors >> 3) & 1);
                        // Parameter 0 is set only by this sub-type; type 40 frames never send it.
                        CanbusFactory.sendParam(0, (doors >> 2) & 1);
                        return;
                    }
                    case 8:
                        if (length < 5) {
                            return;
                        }
                        // The steering angle is passed with 540 as the last argument, in place of
                        // the 8600 used for type 48.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + this.stepThree], data[offset + this.stepFour], true, 540);
                        // From here on, type 48 steering frames are ignored.
                        this.sentExtra = true;
                        return;
                    default:
                        return;
                }
            case 127:
                if (length < 2) {
                    return;
                }
                // The name is decoded from offset+2 to the end of the frame using the platform
                // default charset. A 2-byte frame therefore yields an empty name.
                CanbusFactory.setDisplayName(new String(data, offset + this.stepTwo, length - this.stepTwo));
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // Always returns null, whatever the arguments.
        return null;
    }

    /**
     * Codes 0 and 1 write the first two ints in a frame with length value 2. Code 1 uses the same
     * frame as sendKeyPress, but without the delay and with the caller's value. Code 2 forwards
     * five ints to setAirState, and other codes do nothing. ints must hold at least two values, or
     * five for code 2.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        switch (cmdCode) {
            case 0:
                ToolkitDev.writeMcu(227, 131, this.stepTwo, ints[0], ints[this.stepOne]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 168, this.stepTwo, ints[0], ints[this.stepOne]);
                return;
            case 2:
                setAirState(ints[0], ints[this.stepOne], ints[this.stepTwo], ints[this.stepThree], ints[this.stepFour]);
                return;
            default:
                return;
        }
    }
}
