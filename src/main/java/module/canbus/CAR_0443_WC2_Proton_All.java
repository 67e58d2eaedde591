/*
 * Bridges a car's CAN bus adapter and the head unit in both directions. parseFrame decodes each
 * incoming frame by its type byte into key events, parameter updates, radar values and page
 * changes. onSwitchCommand and cmd turn UI requests into outgoing MCU frames. onInit uses
 * DataCanbus.sCanbusId to choose which Runnable fields to register on system notifications, and
 * onRelease removes every one of them; those Runnables build the status, text, clock and volume
 * frames. Instance fields such as CanKey, lastIndex, status and ecoState carry state from one
 * frame to the next, so the press and release logic depends on frames being parsed in the order
 * they arrive.
 */
package module.canbus;

import chip.DataChip;

import module.dvd.DataDvd;

import module.radio.DataRadio;

import module.canbus.analysis.Type1Xp1Data;

import module.radio.EventRadio;

import module.sound.HandlerSound;

import module.sound.EventSound;

import module.sound.DataSound;

import module.bt.DataBt;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import app.canbus2.ControlHub;

import app.canbus.BaseModule;
import app.canbus.CanbusUtil;

import util.ModuleCallbackList;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import base.event.KeyEventManager;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import chip.Chip;

import util.log.LogType;
import util.JumpPage;
import util.Utils;

/**
 * Every outgoing frame starts with 227. Incoming frames carry their type at offset+1.
 */
public class CAR_0443_WC2_Proton_All extends BaseModule {
    /**
     * This is static, so every instance shares it and it outlives onRelease. The same holds for
     * lastTempByte.
     */
    public static int sideSwitch = 0;
    /**
     * Holds byte 4 of the last 0x90 frame that was passed to HandlerSound.volSrc. Because it
     * starts at 0, a first frame whose byte is 0 is never forwarded.
     */
    public static int lastTempByte = 0;
    
    /**
     * 255 means no frame has been seen yet.
     */
    public int CanKey = 255;
    /**
     * Holds the code byte of the latest type-33 frame, masked to 0–255. It is overwritten on every
     * such frame, whether it presses or releases.
     */
    public int CanKey2 = 255;
    /**
     * 255 marks that no key is waiting to go up. Both indexes start at 255, so the first release
     * frame before any press sends nothing.
     */
    public int TemCanKey2 = 255;
    /**
     * Only a matched table row ever replaces this index, and mode 0 has no row. A release frame,
     * which carries mode 0, therefore still sees the row stored by the last press.
     */
    public int lastIndex = 255;
    
    /**
     * Each pair holds a mode byte and a key code. The key goes down on state 1 and up on state 0.
     * The first matching row wins.
     */
    public int[][] KeyCanKeyTable = {
        {1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, 
        {12, 2}, {13, 34}, {14, 35}, {15, 29}, {16, 6}, {24, 1}, {34, 5}, {43, 5}
    };
    
    /**
     * Each pair holds a code byte and a key code, used the same way as KeyCanKeyTable. Key codes repeat
     * across rows, but the bytes do not.
     */
    public int[][] KeyCanKeyTable2 = {
        {1, 0}, {2, 3}, {3, 4}, {4, 55}, {6, 6}, {8, 53}, {9, 12}, {10, 29}, 
        {18, 58}, {22, 29}, {23, 34}, {24, 35}, {25, 32}, {26, 33}, {27, 32}, 
        {28, 34}, {29, 35}, {30, 33}, {31, 53}, {32, 1}, {36, 54}, {40, 18}, 
        {42, 29}, {43, 5}, {44, 2}, {47, 9}, {48, 18}, {51, 24}, {52, 18}, 
        {53, 26}, {57, 25}, {59, 2}, {69, 7}, {70, 8}, {75, 21}, {84, 1}, {97, 62}
    };
    
    /**
     * Holds the last nonzero type-17 mode that has a row in KeyCanKeyTable. Every mode-0 frame
     * resets it to 0. The release path reads it to tell a mode-12 release from the others, and the
     * starting value 0xFF matches no mode.
     */
    public int activeMode = 0xFF;
    /**
     * Set on periodicTask's twentieth run and cleared on every press and release. A mode-0 frame
     * that finds it still false after a mode-12 press taps key 2.
     */
    public boolean timerExpired = false;
    /**
     * Counts periodicTask runs. It is held as a byte but never gets past 20.
     */
    public byte tickCount = 0;
    /**
     * Holds the raw state byte last seen while the mode was 12, so that a repeated state does not
     * post periodicTask again. Every mode-0 frame clears it to 0.
     */
    public int lastAuto = 0;
    /**
     * heatFlagB and seatHeatFlag hold bits 6 and 7 of byte 2 of a type-0xE8 frame, and they are
     * set only for car id 9372091. cmd event 1005, sub-values 0 and 3, reads them to choose which
     * value to send.
     */
    public int heatFlagB = 0;
    public int seatHeatFlag = 0;
    
    /**
     * Holds the last status byte of a type-0xE8 frame. Which byte is used, and whether it is
     * masked, depends on the car id. The 0x90 case also reads it and resets the ignore flag only
     * while it is 0.
     */
    public int status = 0;
    /**
     * Holds bit 2 of byte 2 of a type-17 frame, tracked only for car ids 5767612 and 524734 while
     * sHostbackcarEnable is 0. While it is 1, cycleTask sends nothing, the 0x90 case skips its
     * flag reset, and the 0xE8 status-0 path is skipped.
     */
    public int ecoState = 0;
    /**
     * Starts false, so a status 0 that arrives before any status 1 never sends key 6 and never
     * resets the property.
     */
    public boolean lescWasOnFlag = false;
    
    /**
     * Holds DataSound.sVolSrc as it was when ecoState turned 1 on the "6318" platform. It is
     * passed back to HandlerSound.volSrc when ecoState returns to 0.
     */
    public int savedTemp = 0;
    /**
     * These are the last step counts reported for each side. A change sends one key down per step
     * of difference and one key up at the end.
     */
    public int leftTempSteps = 0;
    public int rightTempSteps = 0;
    
    /**
     * Counts the runs left for countdownTask. initTask sets it to 5, and each run subtracts 1
     * before testing. Runs that leave 4, 3, 2 and 1 send frames, and the run that reaches 0
     * cancels the task.
     */
    public int countdown = 0;

    /**
     * Times a mode-12 press. parseFrame posts it on a rising state edge and it counts its own
     * runs, so a release seen before the twentieth run is treated as a short press.
     */
    public Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            tickCount = (byte) (tickCount + 1);
            // 0x14 is 20 runs. tickCount is reset here and on every press and release, so it never
            // reaches the byte limit.
            if (tickCount == 0x14) {
                // The flag is set before the task removes itself. A release that arrives
                // afterwards therefore sees a long press and sends no key 2 tap.
                timerExpired = true;
                // Only for two car ids and only while CanKey is still 12, the long-hold frame is
                // sent. stateArray[127] selects 0 for 2, 1 for 3, and 2 for anything else.
                if (CanKey == 12 && ((DataCanbus.sCanbusId == 16449979) || (DataCanbus.sCanbusId == 16515515))) {
                    if (DataCanbus.DATA[127] == 0x02) {
                        // The three frames differ only in byte 5; bytes 6 and 7 stay 255.
                        ToolkitDev.writeMcu(227, 4, 0x6f, 55, 0, 255, 255);
                    } else if (DataCanbus.DATA[127] == 0x03) {
                        ToolkitDev.writeMcu(227, 4, 0x6f, 55, 1, 255, 255);
                    } else {
                        ToolkitDev.writeMcu(227, 4, 0x6f, 55, 2, 255, 255);
                    }
                }
                // The task removes itself after the 20th run, so it fires at most once per press.
                ControlHub.CanbusKeys.removeCallback(CAR_0443_WC2_Proton_All.getPeriodicTask(CAR_0443_WC2_Proton_All.this));
                tickCount = 0;
            }
        }
    };

    /**
     * Sends a -95 frame whose last byte is DataSound.sVolDst. onInit registers it on the
     * volume-source and mute-source notifications, and only for six car ids.
     */
    public Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            // The frame is sent only while ecoState is 0. A loopIndex of 1 or a zero filtered
            // value sends 0.
            if (ecoState == 0) {
                if ((DataSound.sMuteSrc == 1) || 
                    DataSound.sVolDst == 0) {
                    // A muted source and a zero sVolDst both send 0 as the last byte. Otherwise
                    // sVolDst is passed without masking.
                    ToolkitDev.writeMcu(227, 3, -95, 0, 0, 0);
                } else {
                    ToolkitDev.writeMcu(227, 3, -95, 0, 0, DataSound.sVolDst);
                }
            }
        }
    };

    /**
     * Chooses the status display layout from the car id and sends it. Most ids register this task
     * on ACC-on, app-id, radio frequency and radio band changes, so the display is rebuilt
     * whenever any of those changes.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            switch (DataCanbus.sCanbusId) {
                case 459198:
                case 524734:
                case 1180094:
                case 1245630:
                case 5439932:
                case 5767612:
                    CAR_0443_WC2_Proton_All.sendStatusDisplay34();
                    break;
                default:
                    CAR_0443_WC2_Proton_All.sendStatusDisplay15();
                    break;
            }
        }
    };

    /**
     * Runs on every ACC-on notification, for every car id. It starts countdownTask, which then
     * sends up to four rounds of start-up frames.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Both step counters are reset so that the first temperature frame is measured from 0.
            leftTempSteps = 0;
            rightTempSteps = 0;
            ControlHub.CanbusKeys.startCountdown(countdownTask);
            countdown = 5;
        }
    };

    /**
     * Each run sends the start-up frames while ACC is on. These are a fixed 0x6f frame, a per-id
     * frame on command 36, and, for six ids, the page-top flag on command -96.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first, so the value tested is one less than before the run, and
            // a start of 5 gives four sending runs.
            countdown--;
            if (countdown > 0) {
                if (DataMain.sAccOn == 1) {
                    // This frame is sent on every sending run for every car id, before the per-id
                    // frames.
                    ToolkitDev.writeMcu(227, 4, 0x6f, 40, 0, 255, 255);
                    // Car ids not listed send no frame of this kind. Only the six ids in the
                    // second switch send the page-top flag, which is 1 when the page is on top and
                    // 0 otherwise.
                    switch (DataCanbus.sCanbusId) {
                        case 459198:
                            // Only byte 4 of this frame varies by id. For example, 459198 and
                            // 524734 both send 13, and 16449979 and 16515515 both send 4.
                            ToolkitDev.writeMcu(227, 2, 36, 13, 49);
                            break;
                        case 524734:
                            ToolkitDev.writeMcu(227, 2, 36, 13, 49);
                            break;
                        case 1180094:
                            ToolkitDev.writeMcu(227, 2, 36, 16, 49);
                            break;
                        case 1245630:
                            ToolkitDev.writeMcu(227, 2, 36, 15, 49);
                            break;
                        case 5439932:
                            ToolkitDev.writeMcu(227, 2, 36, 11, 49);
                            break;
                        case 5767612:
                            ToolkitDev.writeMcu(227, 2, 36, 11, 49);
                            break;
                        case 9306555:
                            ToolkitDev.writeMcu(227, 2, 36, 6, 49);
                            break;
                        case 9372091:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 49);
                            break;
                        case 9437627:
                            ToolkitDev.writeMcu(227, 2, 36, 3, 49);
                            break;
                        case 9503163:
                            ToolkitDev.writeMcu(227, 2, 36, 2, 49);
                            break;
                        case 9568699:
                            ToolkitDev.writeMcu(227, 2, 36, 2, 49);
                            break;
                        case 16449979:
                            ToolkitDev.writeMcu(227, 2, 36, 4, 49);
                            break;
                        case 16515515:
                            ToolkitDev.writeMcu(227, 2, 36, 4, 49);
                            break;
                        case 16581051:
                            ToolkitDev.writeMcu(227, 2, 36, 5, 49);
                            break;
                        case 16646587:
                            ToolkitDev.writeMcu(227, 2, 36, 5, 49);
                            break;
                    }

                    switch (DataCanbus.sCanbusId) {
                        case 459198:
                        case 524734:
                            // isCarUiTop is checked on every run, so the flag follows the page if
                            // it changes during the countdown.
                            if (JumpPage.isCarUiTop()) {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 0, 0);
                            }
                            break;
                        case 1180094:
                            if (JumpPage.isCarUiTop()) {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 0, 0);
                            }
                            break;
                        case 5439932:
                            if (JumpPage.isCarUiTop()) {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 0, 0);
                            }
                            break;
                        case 5767612:
                            if (JumpPage.isCarUiTop()) {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 0, 0);
                            }
                            break;
                        case 1245630:
                            if (JumpPage.isCarUiTop()) {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 3, -96, 0, 0, 0);
                            }
                            break;
                    }
                } else if (DataCanbus.sCanbusId == 9568699 && countdown <= 3 && 
                           DataMain.sHostBackcar == 1) {
                    // With ACC off, only car id 9568699 acts, and only from the second run on
                    // (countdown 3 or less) while sHostBackcar is 1. It then sends the 0xfd off
                    // frame and clears the back-car arm state.
                    ToolkitDev.writeMcu(227, 2, 253, 10, 0);
                    CanbusUtil.setArmBackCar(0);
                }
            } else {
                // The task cancels itself at 0 and resets the count to 5, so the next initTask
                // starts a full cycle.
                ControlHub.CanbusKeys.cancel(countdownTask);
                countdown = 5;
            }
        }
    };

    /**
     * Builds a 13-value clock frame from the device clock. onInit queues it with
     * CanbusUtil.addToQueueJ, and only for car id 9437627.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Time is built for the current zone, so hour, minute and date are local time. Seconds
            // are not sent; their slot and the next one are 0.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte is24 = 0;
            if (DateFormat.is24HourFormat(App.getInstance())) {
                is24 = 1;
            }
            // The year is sent as an offset from 2000. Time.month is 0-based, so January goes out
            // as 1. is24 follows the system 12/24-hour setting.
            byte yearOffset = (byte) (time.year - 2000);
            byte monthStart = (byte) (time.month + 1);
            byte monthDay = (byte) time.monthDay;
            // Time.hour is always 0–23, so is24 only reports the system setting and does not
            // change the hour sent. Example: 14:05 in 24-hour mode sends hour 14, minute 5 and
            // is24 1.
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) time.hour, 
                (byte) time.minute, 0, 0, is24, yearOffset, monthStart, monthDay, 0);
        }
    };

    /**
     * Sends DataMain.sId3Title as a text frame with code 146. onInit registers it on the title
     * notification for ten car ids.
     */
    public Runnable driverTempTask = new Runnable() {
        @Override
        public void run() {
            CAR_0443_WC2_Proton_All.sendTextWithCode(CAR_0443_WC2_Proton_All.this, (byte) 146, DataMain.sId3Title);
        }
    };

    /**
     * Works like driverTempTask, but sends sId3Album with code 148 on the album notification.
     */
    public Runnable passengerTempTask = new Runnable() {
        @Override
        public void run() {
            CAR_0443_WC2_Proton_All.sendTextWithCode(CAR_0443_WC2_Proton_All.this, (byte) 148, DataMain.sId3Album);
        }
    };

    /**
     * Works like driverTempTask, but sends sId3Artist with code 147 on the artist notification.
     * The codes in these three tasks are not in field order: 146, 148, 147.
     */
    public Runnable rearTempTask = new Runnable() {
        @Override
        public void run() {
            CAR_0443_WC2_Proton_All.sendTextWithCode(CAR_0443_WC2_Proton_All.this, (byte) 147, DataMain.sId3Artist);
        }
    };

    /**
     * Handles settings commands from the UI, where command[0] picks the action and command[1]
     * carries the value. Codes 41 and 42 pulse relays 13/14 and 15/16. Code 67 sends switch pulses
     * or 0xfd frames. Code 68 picks a 0x6f sub-command, and codes 33–39 pulse relays after
     * comparing with DataCanbus.DATA.
     */
    @Override
    public void onSwitchCommand(int[] command) {
        // A null or one-element command is ignored without logging.
        if (command != null && command.length >= 2) {
            int code = command[0];
            // The log runs before dispatch, so every accepted command is logged even when no
            // branch matches it.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + command[0] + "      value = " + command[1]);
            if (code == 41) {
                if (command[1] != 0) {
                    // Any nonzero value counts as on, so 2 or -1 picks relay 13 just as 1 does.
                    // Each pulse blocks this thread for 200 ms.
                    sendRelayPulse(13);
                } else {
                    sendRelayPulse(14);
                }
            } else if (code == 42) {
                if (command[1] != 0) {
                    sendRelayPulse(15);
                } else {
                    sendRelayPulse(16);
                }
            } else if (code == 67) {
                int value = command[1];
                // Values 0 and 1 send the same pulse 1 on other cars. The screenOn check is
                // therefore what keeps a request from flipping the screen to the wrong state.
                if (value == 0) {
                    if (DataMain.sHostBackcar == 0) {
                        if (DataCanbus.sCanbusId == 9568699) {
                            // Car id 9568699 gets an explicit 0xfd frame, with 1 here and 0 for
                            // value 1 below. Every other id gets sendSwitchPulse(1), which blocks
                            // for 100 ms.
                            ToolkitDev.writeMcu(227, 2, 253, 10, 1);
                        } else {
                            sendSwitchPulse(1);
                        }
                    }
                } else if (value == 1) {
                    if (DataMain.sHostBackcar == 1) {
                        if (DataCanbus.sCanbusId == 9568699) {
                            ToolkitDev.writeMcu(227, 2, 253, 10, 0);
                        } else {
                            sendSwitchPulse(1);
                        }
                    }
                } else if (value == 2) {
                    // Values 2–5 are passed straight through as pulse numbers, with no state
                    // check, so every request sends a pulse.
                    sendSwitchPulse(2);
                } else if (value == 3) {
                    sendSwitchPulse(3);
                } else if (value == 4) {
                    sendSwitchPulse(4);
                } else if (value == 5) {
                    sendSwitchPulse(5);
                }
            } else if (code == 68) {
                // reverseMode swaps the two sides
                if (command[1] == 1) {
                    // Values 1–4 come in pairs: odd values send 0 and even values send 1 in the
                    // data byte. With sDriverOnRight 1, values 1–2 use sub-command 17 and values
                    // 3–4 use 16; otherwise the two are swapped.
                    if (DataCanbus.sDriverOnRight == 1) {
                        ToolkitDev.writeMcu(227, 4, 111, 17, 0, 255, 255);
                    } else {
                        ToolkitDev.writeMcu(227, 4, 111, 16, 0, 255, 255);
                    }
                } else if (command[1] == 2) {
                    if (DataCanbus.sDriverOnRight == 1) {
                        ToolkitDev.writeMcu(227, 4, 111, 17, 1, 255, 255);
                    } else {
                        ToolkitDev.writeMcu(227, 4, 111, 16, 1, 255, 255);
                    }
                } else if (command[1] == 3) {
                    if (DataCanbus.sDriverOnRight == 1) {
                        ToolkitDev.writeMcu(227, 4, 111, 16, 0, 255, 255);
                    } else {
                        ToolkitDev.writeMcu(227, 4, 111, 17, 0, 255, 255);
                    }
                } else if (command[1] == 4) {
                    if (DataCanbus.sDriverOnRight == 1) {
                        ToolkitDev.writeMcu(227, 4, 111, 16, 1, 255, 255);
                    } else {
                        ToolkitDev.writeMcu(227, 4, 111, 17, 1, 255, 255);
                    }
                } else if (command[1] == 5) {
                    // Values 5–12 ignore reverseMode. Values outside 1–12 send nothing.
                    ToolkitDev.writeMcu(227, 4, 111, 18, 0, 255, 255);
                } else if (command[1] == 6) {
                    // Each later pair shares one sub-command: 5–6 use 18, 7–8 use 19, 9–10 use 20
                    // and 11–12 use 21, again with 0 for the odd value and 1 for the even.
                    ToolkitDev.writeMcu(227, 4, 111, 18, 1, 255, 255);
                } else if (command[1] == 7) {
                    ToolkitDev.writeMcu(227, 4, 111, 19, 0, 255, 255);
                } else if (command[1] == 8) {
                    ToolkitDev.writeMcu(227, 4, 111, 19, 1, 255, 255);
                } else if (command[1] == 9) {
                    ToolkitDev.writeMcu(227, 4, 111, 20, 0, 255, 255);
                } else if (command[1] == 10) {
                    ToolkitDev.writeMcu(227, 4, 111, 20, 1, 255, 255);
                } else if (command[1] == 11) {
                    ToolkitDev.writeMcu(227, 4, 111, 21, 0, 255, 255);
                } else if (command[1] == 12) {
                    ToolkitDev.writeMcu(227, 4, 111, 21, 1, 255, 255);
                }
            } else {
                // toggle only when the requested state differs from the reported one
                switch (code) {
                    // Codes map to state index and relay as follows: 33→10/1, 34→11/2, 35→13/4,
                    // 36→15/5, 37→16/6, 38→12/7.
                    case 33:
                        if (command[1] != 0) {
                            // The relay toggles, so a pulse is sent only when the reported state
                            // is the opposite one. A state value other than 0 or 1 sends nothing
                            // either way.
                            if (DataCanbus.DATA[10] == 0) {
                                sendRelayPulse(1);
                            }
                        } else if (DataCanbus.DATA[10] == 1) {
                            sendRelayPulse(1);
                        }
                        break;
                    case 34:
                        if (command[1] != 0) {
                            if (DataCanbus.DATA[11] == 0) {
                                sendRelayPulse(2);
                            }
                        } else if (DataCanbus.DATA[11] == 1) {
                            sendRelayPulse(2);
                        }
                        break;
                    case 35:
                        if (command[1] != 0) {
                            if (DataCanbus.DATA[13] == 0) {
                                sendRelayPulse(4);
                            }
                        } else if (DataCanbus.DATA[13] == 1) {
                            sendRelayPulse(4);
                        }
                        break;
                    case 36:
                        if (command[1] != 0) {
                            if (DataCanbus.DATA[15] == 0) {
                                sendRelayPulse(5);
                            }
                        } else if (DataCanbus.DATA[15] == 1) {
                            sendRelayPulse(5);
                        }
                        break;
                    case 37:
                        if (command[1] != 0) {
                            if (DataCanbus.DATA[16] == 0) {
                                sendRelayPulse(6);
                            }
                        } else if (DataCanbus.DATA[16] == 1) {
                            sendRelayPulse(6);
                        }
                        break;
                    case 38:
                        if (command[1] != 0) {
                            if (DataCanbus.DATA[12] == 0) {
                                sendRelayPulse(7);
                            }
                        } else if (DataCanbus.DATA[12] == 1) {
                            sendRelayPulse(7);
                        }
                        break;
                    case 39:
                        // Only -1 picks relay 11. Every other value, including 0 and 1, picks 12.
                        if (command[1] == -1) {
                            sendRelayPulse(11);
                        } else {
                            sendRelayPulse(12);
                        }
                        break;
                    // Any code not matched above is ignored without a frame.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills settings and registers notifications. The choice of Runnables depends on
     * DataCanbus.sCanbusId, so that id must already be set when this runs.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.type = 1;
        settings.group = 1;
        settings.flagG = 0;
        settings.flagO = 1;
        settings.flagQ = 1;
        settings.flagI = 1;
        // flagH and flagL start at 0 here. Only the car-id switch below raises them, flagH to 2
        // and flagL to 1.
        settings.flagH = 0;
        settings.flagL = 0;
        
        // initTask is registered for every car id. The other registrations depend on the car.
        EventMain.NE_ACC_ON.addNotify(initTask, 1); 
        
        // Six ids get the full set: modeTask on four events, the three text tasks, and cycleTask
        // on volume and mute. 9306555/16581051 and 9372091/16646587 get everything except
        // cycleTask. 9503163 and 9568699 get only modeTask, 9437627 gets only clockTask, and any
        // other id keeps just initTask.
        switch (DataCanbus.sCanbusId) {
            case 459198:
                // flagL becomes 1 for exactly these six ids, which are the same six that modeTask
                // sends the 34-byte display to.
                settings.flagL = 1;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                EventSound.NE_VOL_SRC.addNotify(cycleTask, 1);
                EventSound.NE_MUTE_SRC.addNotify(cycleTask, 1);
                break;
            case 524734:
                settings.flagL = 1;
                // flagH becomes 2 for 524734, 5767612, 9372091, 16646587 and 9568699, and stays 0
                // for every other id.
                settings.flagH = 2;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                EventSound.NE_VOL_SRC.addNotify(cycleTask, 1);
                EventSound.NE_MUTE_SRC.addNotify(cycleTask, 1);
                break;
            case 1180094:
                settings.flagL = 1;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                EventSound.NE_VOL_SRC.addNotify(cycleTask, 1);
                EventSound.NE_MUTE_SRC.addNotify(cycleTask, 1);
                break;
            case 1245630:
                settings.flagL = 1;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                EventSound.NE_VOL_SRC.addNotify(cycleTask, 1);
                EventSound.NE_MUTE_SRC.addNotify(cycleTask, 1);
                break;
            case 5439932:
                settings.flagL = 1;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                EventSound.NE_VOL_SRC.addNotify(cycleTask, 1);
                EventSound.NE_MUTE_SRC.addNotify(cycleTask, 1);
                break;
            case 5767612:
                settings.flagL = 1;
                settings.flagH = 2;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                EventSound.NE_VOL_SRC.addNotify(cycleTask, 1);
                EventSound.NE_MUTE_SRC.addNotify(cycleTask, 1);
                break;
            case 9306555:
            case 16581051:
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                break;
            case 9372091:
            case 16646587:
                settings.flagH = 2;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(driverTempTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(passengerTempTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(rearTempTask, 1);
                break;
            case 9437627:
                // Only this car gets the clock frame, and it is the only case that clears flagI.
                CanbusUtil.addToQueueJ(clockTask);
                settings.flagI = 0;
                break;
            case 9503163:
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                break;
            case 9568699:
                settings.flagH = 2;
                EventMain.NE_ACC_ON.addNotify(modeTask, 1);
                EventMain.NE_APP_ID.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(modeTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(modeTask, 1);
                break;
        }
        
        // messageIds is set after the switch and is the same for every car id. It includes every
        // code that onSwitchCommand handles.
        settings.messageIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56, 70};
    }

    @Override
    public void onRelease() {
        // Every registration any branch of onInit could make is removed here, so this method does
        // not need to know which branch ran.
        EventMain.NE_ACC_ON.removeNotify(initTask);
        ControlHub.CanbusKeys.cancel(countdownTask);
        CanbusUtil.removeFromQueueJ(clockTask);
        EventMain.NE_ACC_ON.removeNotify(modeTask);
        EventMain.NE_APP_ID.removeNotify(modeTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(modeTask);
        EventRadio.NE_RADIO_BAND.removeNotify(modeTask);
        EventMain.NE_ID3_TITLE.removeNotify(driverTempTask);
        EventMain.NE_ID3_ALBUM.removeNotify(passengerTempTask);
        EventMain.NE_ID3_ARTIST.removeNotify(rearTempTask);
        EventSound.NE_VOL_SRC.removeNotify(cycleTask);
        EventSound.NE_MUTE_SRC.removeNotify(cycleTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Byte offset+1 selects the frame type, and the payload starts at offset+2. Each case
        // reads fixed positions without a length check, so the frame must reach the highest index
        // it uses, which is offset+11 for cases 49 and 50.
        byte cmdByte = data[offset + 1];
        
        switch (cmdByte) {
            // The cast is needed because cmdByte is a signed byte. A plain 0x90 (144) can never
            // equal it; the cast makes the label -112.
            case (byte) 0x90: {
                // Only the six ids that also get sendStatusDisplay34 use this frame type. For
                // every other id a 0x90 frame does nothing.
                switch (DataCanbus.sCanbusId) {
                    case 459198:
                    case 524734:
                    case 1180094:
                    case 1245630:
                    case 5439932:
                    case 5767612:
                        int currentSideSwitch = data[offset + 3] & 0xFF;
                        // The check fires on edges only: nothing happens unless the byte changed.
                        // sideSwitch is static, so its last value survives onRelease and a new
                        // instance. A new instance seeing the same value first will not act.
                        if (currentSideSwitch != sideSwitch) {
                            sideSwitch = currentSideSwitch;
                            if (sideSwitch == 1) {
                                // A switch value of 1 launches the car UI only when
                                // sAppCarVideoPrefix is not on top. A value of 0 leaves it only
                                // when it is.
                                if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                    // Before launching, a set ignore flag is cleared in both
                                    // places, the system property and param 158. This only happens
                                    // when status and ecoState are both 0.
                                    if (status == 0 && ecoState == 0 && 
                                        (SystemProperties.getBoolean("persist.lesc.video.ignore", false) || 
                                         DataCanbus.DATA[158] == 1)) {
                                        // The property is written first and param 158 second, both
                                        // set back to off. The 0xE8 branch for ids 5767612 and
                                        // 524734 is the code that sets them on.
                                        SystemProperties.set("persist.lesc.video.ignore", "false");
                                        CanbusUtil.sendParam(158, 0);
                                        // The 250 ms pause keeps the flag reset apart from the
                                        // launch that follows. It blocks the thread that is
                                        // parsing frames.
                                        ToolkitApp.threadSleep(250L);
                                    }
                                    // carUI is called whether or not the flag reset above ran.
                                    JumpPage.carUI();
                                }
                            } else if (sideSwitch == 0) {
                                // Key 6 is sent down (0) and then up (1) to leave the car UI, but
                                // only when that UI is on top.
                                if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                    ControlHub.CanbusKeys.sendKeyEvent(6, 0);
                                    ControlHub.CanbusKeys.sendKeyEvent(6, 1);
                                }
                            }
                        }
                        
                        int newTemp = data[offset + 4] & 0xFF;
                        // Only a changed byte is forwarded. lastTempByte is static, so it is
                        // shared and kept in the same way as sideSwitch.
                        if (lastTempByte != newTemp) {
                            lastTempByte = newTemp;
                            // The byte is passed to HandlerSound.volSrc unscaled, as 0–255, every
                            // time it changes.
                            HandlerSound.volSrc(newTemp);
                        }
                        break;
                }
                break;
            }
            // The cast is needed for the same reason: 0xe8 as a byte is -24.
            case (byte) 0xe8: {
                // Shifting a signed byte right copies the sign bit into the upper bits. The & 0x01
                // keeps just the one bit that was asked for, and every bit extraction in this
                // method relies on that mask.
                int pressParam1 = (data[offset + 2] >> 7) & 0x01;
                // Param 160 gets bit 7 of byte 2 for every car id, before any id-specific
                // handling.
                CanbusUtil.sendParamArray(160, new int[]{pressParam1});

                if (DataCanbus.sCanbusId == 9372091 || DataCanbus.sCanbusId == 9568699) {
                    int currentStatus = status;
                    int newStatus = data[offset + 5] & 0xFF;
                    // The branch acts only when the status byte changes, so a repeated frame does
                    // not re-toggle the camera or the screen option.
                    if (currentStatus != newStatus) {
                        status = data[offset + 5] & 0xFF;
                        // With the 360 camera on, status toggles screen option 131072. Without it,
                        // status drives the back-car arm state. Any status other than 1 counts as
                        // off.
                        if (CanbusUtil.isCamera360Enabled()) {
                            if (status == 1) {
                                ModuleMain.getInstance().turnOptions(131072, true);
                            } else {
                                ModuleMain.getInstance().turnOptions(131072, false);
                            }
                        } else {
                            if (status == 1) {
                                CanbusUtil.setArmBackCar(1);
                            } else {
                                CanbusUtil.setArmBackCar(0);
                            }
                        }
                    }

                    if (DataCanbus.sCanbusId == 9372091) {
                        // Bit 7 stored in seatHeatFlag is the same bit already sent as param 160
                        // above.
                        heatFlagB = (data[offset + 2] >> 6) & 0x01;
                        seatHeatFlag = (data[offset + 2] >> 7) & 0x01;

                        // Precedence is shift, then &, then |, so each term is ((flag << n) &
                        // mask). Bytes 7, 8, 6 and 4 each count only when they equal exactly 1,
                        // and they land on bits 3, 2, 1 and 0.
                        int flagBits = (data[offset + 7] == 1 ? 1 : 0) << 3 & 0x8
                                | (data[offset + 8] == 1 ? 1 : 0) << 2 & 0x4
                                | (data[offset + 6] == 1 ? 1 : 0) << 1 & 0x2
                                | (data[offset + 4] == 1 ? 1 : 0) << 0 & 0x1;
                        // The flag nibble moves to bits 8–11. Byte 2 supplies bits 4–7 and byte 3
                        // supplies bits 0–3, so the three sources never overlap.
                        int bodyNum = (flagBits << 8) & 0xf00;
                        bodyNum |= data[offset + 2] & 0xf0;
                        // Example: byte 7 is 1, bytes 8, 6 and 4 are 0, byte 2 is 0xC0 and byte 3
                        // is 0x05. Then flagBits is 8, bodyNum is 0x800 | 0xC0 = 0x8C0, and step
                        // is 0x8C5, which is 2245.
                        int step = data[offset + 3] & 0xf | bodyNum;

                        // The packed value is sent as a one-element array on param 1013.
                        CanbusUtil.sendParamArray(1013, new int[]{step});
                    }
                } else if (DataCanbus.sCanbusId == 5767612 || DataCanbus.sCanbusId == 524734) {
                    // Ids 5767612 and 524734 read the same byte 5 as status. They drive the car-UI
                    // page and its ignore flag instead of the camera option.
                    int currentStatus = status;
                    int newStatus = data[offset + 5] & 0xFF;
                    if (currentStatus != newStatus) {
                        status = data[offset + 5] & 0xFF;
                        // status has already been stored above, so a change that arrives while
                        // sHostbackcarEnable is not 0 is used up with no action. The next frame carrying
                        // the same value then does nothing either.
                        if (DataMain.sHostbackcarEnable == 0) {
                            if (status == 1) {
                                // The ignore flag is set only when the page is not already on top.
                                // lescWasOnFlag records that this path set it, so that only this
                                // path clears it later.
                                if (!JumpPage.isCarUiTop()) {
                                    // Param 158 and the property are both set before the 200 ms
                                    // pause and the launch. The status-0 path below clears them in
                                    // the same pair.
                                    CanbusUtil.sendParam(158, 1);
                                    SystemProperties.set("persist.lesc.video.ignore", "true");
                                    ToolkitApp.threadSleep(200L);
                                    lescWasOnFlag = true;
                                    JumpPage.carUI();
                                }
                                // radar(0) is called for every status-1 change, whether or not the
                                // page was launched.
                                HandlerMain.radar(0);
                            } else if (status == 0) {
                                // Turning off is skipped while ecoState is 1, and lescWasOnFlag is
                                // then left as it was.
                                if (ecoState == 0) {
                                    // This pause runs before the flag check, so every status-0
                                    // change with ecoState 0 blocks the parsing thread for at
                                    // least 100 ms.
                                    ToolkitApp.threadSleep(100L);

                                    // The flag and the property are reset only if this code set
                                    // them earlier and the page is still on top. Key 6 is sent
                                    // down and up before the reset, with a 350 ms pause.
                                    if (lescWasOnFlag) {
                                        if (JumpPage.isCarUiTop()) {
                                            ControlHub.CanbusKeys.sendKeyEvent(6, 0);
                                            ControlHub.CanbusKeys.sendKeyEvent(6, 1);
                                            ToolkitApp.threadSleep(350L);
                                            SystemProperties.set("persist.lesc.video.ignore", "false");
                                            CanbusUtil.sendParam(158, 0);
                                        }
                                    }
                                    // The flag is cleared even when the page was no longer on top,
                                    // so a later status 0 will not try to leave the page again.
                                    lescWasOnFlag = false;
                                }
                            }
                        }
                    }
                } else {
                    // For all remaining ids this branch acts only with the 360 camera enabled, and
                    // it reads byte 7 instead of byte 5.
                    if (CanbusUtil.isCamera360Enabled()) {
                        int currentStatus = status;
                        // This byte is not masked, so values of 0x80 and above are negative. Only
                        // 1 is treated as on; every other value dispatches 614.
                        int newStatus = data[offset + 7];
                        if (currentStatus != newStatus) {
                            status = data[offset + 7];
                            if (status == 1) {
                                KeyEventManager.getInstance().disphandleEvent(591);
                            } else {
                                KeyEventManager.getInstance().disphandleEvent(614);
                            }
                        }
                    }
                }
                break;
            }
            case (byte) 0xf0: {
                // The String constructor uses the platform default charset. length counts from
                // offset, so the two header bytes are subtracted. A length below 2 gives a
                // negative count and throws.
                String seq = new String(data, offset + 2, length - 2);
                // Example: a frame with length 6 hands the 4 bytes from offset+2 to offset+5 to
                // the decoder and sets the result as the display name.
                CanbusUtil.setDisplayName(seq);
                break;
            }
            case 24: {
                // Bit 7 of byte 3 becomes bit 3, bit 6 becomes bit 4, and the low bit of sourceBit
                // becomes bit 6. Example: byte 3 = 0xC0 with sourceBit 1 gives 0x08 | 0x10 | 0x40
                // = 0x58.
                int buttons = (data[offset + 3] >> 7 & 1) << 3 & 0x8
                        | (data[offset + 3] >> 6 & 1) << 4 & 0x10
                        | DataMain.sLamplet << 6 & 0x40;
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, buttons}, null, null);
                // handleButtons receives bits 7, 6 and 3 of byte 3 as separate 0/1 values. Bit 3
                // is not part of the packed value sent above.
                ControlHub.CommandPackets.handleButtons((data[offset + 3] >> 7) & 1, (data[offset + 3] >> 6) & 1, (data[offset + 3] >> 3) & 1);
                break;
            }
            case 0x1a: {
                // Bits 7 and 6 of byte 4 are sent on indexes 12 and 9 of update code 1049, in that
                // order.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{12, (data[offset + 4] >> 7) & 1}, null, null);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{9, (data[offset + 4] >> 6) & 1}, null, null);
                byte stateByte = data[offset + 7];
                // State bytes 1–4 map to 4, 2, 3 and 1. Any other value dispatches nothing for
                // index 4.
                if (stateByte == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 4}, null, null);
                } else if (stateByte == 2) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 2}, null, null);
                } else if (stateByte == 3) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 3}, null, null);
                } else if (stateByte == 4) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 1}, null, null);
                }
                break;
            }
            case 0x41: {
                // The rear values come from bytes 2–5. The outer pair goes through encodeAngle and
                // the middle pair through encodeBrightness, the same split used for the front
                // bytes 6–9 below.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeAngle(data[offset + 2] & 0xff));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeBrightness(data[offset + 3] & 0xff));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeBrightness(data[offset + 4] & 0xff));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeAngle(data[offset + 5] & 0xff));
                // Bytes 6–9 are read twice: masked here for the change check, and read again below
                // when they are sent.
                int tVal = data[offset + 6] & 0xff;
                int hVal = data[offset + 7] & 0xff;
                int buVal = data[offset + 8] & 0xff;
                int sVal = data[offset + 9] & 0xff;
                // All four bytes at 0xFF set display state 0. Otherwise any change from the last
                // stored four values sets state 1, but only while screenOn is 0.
                if ((tVal == 255) && (hVal == 255) && (buVal == 255) && (sVal == 255)) {
                    HandlerMain.radar(0);
                } else {
                    // The comparison is against the static front fields of Type1Xp1Data, which
                    // still hold the values from the previous type-0x41 frame.
                    if ((Type1Xp1Data.RadarFl != tVal) || (Type1Xp1Data.RadarFml != hVal) || (Type1Xp1Data.RadarFmr != buVal) || (Type1Xp1Data.RadarFr != sVal)) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                        }
                    }
                }
                // The values are stored after the comparison above. Storing them first would hide
                // every change. The all-0xFF set is stored too, so the next real frame counts as a
                // change.
                Type1Xp1Data.RadarFl = tVal;
                Type1Xp1Data.RadarFml = hVal;
                Type1Xp1Data.RadarFmr = buVal;
                Type1Xp1Data.RadarFr = sVal;
                // The front values are sent even in the all-0xFF case, so the four front handlers
                // also receive 255 after radar(0).
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeAngle(data[offset + 6] & 0xff));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeBrightness(data[offset + 7] & 0xff));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeBrightness(data[offset + 8] & 0xff));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeAngle(data[offset + 9] & 0xff));
                break;
            }
            case 17: {
                // temp and state are signed bytes. CanKey masks temp, while state is masked only
                // inside the table branches below.
                int temp = data[offset + 4];
                int state = data[offset + 5];
                
                // CanKey is overwritten on every type-17 frame. This is why periodicTask's check
                // for 12 tells whether the latest frame still carries mode 12.
                CanKey = temp & 255;
                // When CanKey has no entry, i ends equal to KeyCanKeyTable.length. The key lookups below
                // check that bound and skip the send. Mode 0 has no entry, so lastIndex and
                // activeMode are never set from it.
                int i = 0;
                // Modes 5 and 12 have rows too, so they also update lastIndex and activeMode even
                // though their keys are sent outside the table below.
                while (i < KeyCanKeyTable.length) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            lastIndex = i;
                            activeMode = CanKey;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
                
                if ((DataCanbus.sCanbusId == 5767612) || (DataCanbus.sCanbusId == 524734)) {
                    if ((DataMain.sHostbackcarEnable == 0) && 
                        (ecoState != ((data[offset + 2] >> 2) & 0x1))) {
                        // ecoState changes only on an edge of bit 2 of byte 2, so the branches
                        // below run once per change and not once per frame.
                        ecoState = ((data[offset + 2] >> 2) & 0x1);
                        if (ecoState == 1) {
                            // On the named platform, eco on saves channelCount and applies a
                            // computed level, and eco off restores the saved value. On any other
                            // platform the reversing flag is set or cleared instead.
                            if ("6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                float level = 0;
                                if (DataSound.sBackcarMute == 0) {
                                    // level stays 0 unless volumeMode is 0. The int cast below
                                    // truncates the result.
                                    level = DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5F;
                                }
                                // sVolSrc is saved before volSrc overwrites it. Example: sVolSrc
                                // 20, sBackcarPercent 50 and sBackcarPercentMax 100 give 10 + 0.5
                                // = 10.5, which is sent as 10.
                                savedTemp = DataSound.sVolSrc;
                                HandlerSound.volSrc((int)level);
                            } else if (!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                ((Chip) DataChip.sChip).applayReversingFlag(2, true);
                            }
                        } else if (ecoState == 0) {
                            // The two platform tests cover both outcomes, so exactly one action
                            // runs. On "6318" the value saved when eco turned on is restored.
                            if (!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                ((Chip) DataChip.sChip).applayReversingFlag(2, false);
                            } else if ("6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                HandlerSound.volSrc(savedTemp);
                            }
                        }
                    }
                }
                
                if (CanKey != 0) {
                    // Mode 12 is not sent through the table. A rising state edge to 1 starts
                    // periodicTask, which counts ticks to tell a short hold from a long one.
                    if (CanKey == 0xc) {
                        // lastAuto compares the raw signed byte, so only a change triggers and a
                        // repeated state 1 does not restart the timer.
                        if (lastAuto != state) {
                            lastAuto = state;
                            if (state == 1) {
                                timerExpired = false;
                                tickCount = 0;
                                // post hands periodicTask to CanbusKeys. A state 0 while the mode
                                // is still 12 only updates lastAuto; the release itself is handled
                                // when mode 0 arrives.
                                ControlHub.CanbusKeys.post(periodicTask);
                            }
                        }
                    } else if (CanKey == 0x5) {
                        // Mode 5 taps a key on every frame, press or release, because state is not
                        // checked. Car id 9437627 taps key 12 unless sPhoneState is 4; otherwise
                        // it taps key 18, the key every other id gets.
                        if (DataCanbus.sCanbusId == 9437627) {
                            if (DataBt.sPhoneState != 4) {
                                ControlHub.CanbusKeys.sendKeyEvent(12, 0);
                                ControlHub.CanbusKeys.sendKeyEvent(12, 1);
                            } else {
                                ControlHub.CanbusKeys.sendKeyEvent(18, 0);
                                ControlHub.CanbusKeys.sendKeyEvent(18, 1);
                            }
                        } else {
                            ControlHub.CanbusKeys.sendKeyEvent(18, 0);
                            ControlHub.CanbusKeys.sendKeyEvent(18, 1);
                        }
                    } else {
                        // State 1 sends the table key down for this mode. State 0 sends the key up
                        // for the last mode that went down. Other states do nothing.
                        state &= 255;
                        if (state == 1) {
                            if (i < KeyCanKeyTable.length) {
                                ControlHub.CanbusKeys.sendKeyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else if (state == 0) {
                            // 255 marks that no key is waiting to go up, so each down gets at most
                            // one matching up.
                            if ((lastIndex < KeyCanKeyTable.length) && (lastIndex != 255)) {
                                ControlHub.CanbusKeys.sendKeyEvent(KeyCanKeyTable[lastIndex][1], 1);
                            }
                            lastIndex = 255;
                        }
                    }
                } else {
                    // Releasing after mode 12 does not go through the table. If the tick count had
                    // not reached its limit, key 2 is tapped instead, as a short press.
                    if (activeMode != 12) {
                        state &= 255;
                        if (state == 0) {
                            if (lastIndex < KeyCanKeyTable.length && lastIndex != 255) {
                                ControlHub.CanbusKeys.sendKeyEvent(KeyCanKeyTable[lastIndex][1], 1);
                            }
                            lastIndex = 255;
                        }
                    } else if (!timerExpired) {
                        // A mode-12 release before the twentieth tick taps key 2, which is also
                        // the key in the table row for mode 12.
                        ControlHub.CanbusKeys.sendKeyEvent(2, 0);
                        ControlHub.CanbusKeys.sendKeyEvent(2, 1);
                    }
                    // The timer and its state are cleared on every mode-0 frame, so a later
                    // mode-12 press starts counting from zero.
                    ControlHub.CanbusKeys.removeCallback(periodicTask);
                    timerExpired = false;
                    tickCount = 0;
                    lastAuto = 0;
                    activeMode = 0;
                }
                
                int steerVal = data[offset + 9] & 0xFF;
                int steerFlag = data[offset + 8] & 0xFF;
                // Byte 9 is passed first and byte 8 second, with true and 540 as fixed arguments.
                CanbusUtil.sendSteerAngleSigned16(steerVal, steerFlag, true, 540);
                
                // Bit 3 of byte 2 is dispatched as index 3.
                int steerAngle = data[offset + 2] >> 3 & 1;
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{3, steerAngle}, null, null);
                break;
            }
            case 18: {
                byte keyVal = data[offset + 4];
                int driveStatus = 0;
                int parkStatus = 0;
                // reverseMode swaps which of bits 7 and 6 feeds params 1 and 2. Bits 5 down to 2
                // are not affected.
                if (DataCanbus.sDriverOnRight == 0) {
                    driveStatus = (keyVal >> 7) & 0x01;
                    parkStatus = (keyVal >> 6) & 0x01;
                } else {
                    driveStatus = (keyVal >> 6) & 0x01;
                    parkStatus = (keyVal >> 7) & 0x01;
                }
                // Params 1–5 and 0 each get one bit, taken from bit 7 or 6 down to bit 2. Bits 0
                // and 1 of byte 4 are not sent.
                CanbusUtil.sendParam(1, driveStatus);
                CanbusUtil.sendParam(2, parkStatus);
                
                int neutralVal = (keyVal >> 5) & 0x01;
                CanbusUtil.sendParam(3, neutralVal);
                
                int reverseVal = (keyVal >> 4) & 0x01;
                CanbusUtil.sendParam(4, reverseVal);
                
                int fifthBit = (keyVal >> 3) & 0x01;
                CanbusUtil.sendParam(5, fifthBit);
                
                int sixthBit = (keyVal >> 2) & 0x01;
                CanbusUtil.sendParam(0, sixthBit);
                break;
            }
            case 33: {
                // Type-33 frames use their own table and their own release index, separate from
                // type 17, so a release on one path never releases a key pressed on the other.
                CanKey2 = data[offset + 2] & 0xFF;
                // This local status shadows the field of the same name. Fan-speed frames therefore
                // never touch the camera status kept in the field, and renaming either one would
                // change that.
                int status = data[offset + 3] & 0xFF;
                int j = 0;
                while (j < KeyCanKeyTable2.length) {
                    if (CanKey2 == KeyCanKeyTable2[j][0]) {
                        if (CanKey2 != 0) {
                            TemCanKey2 = j;
                        }
                        break;
                    }
                    j++;
                }
                
                if (status == 1) {
                    if (j < KeyCanKeyTable2.length) {
                        // Example: code 23 with status 1 finds row 10 and sends key 34 down. A
                        // later status-0 frame carrying code 23, or a code with no row, sends key
                        // 34 up through TemCanKey2.
                        ControlHub.CanbusKeys.sendKeyEvent(KeyCanKeyTable2[j][1], 0);
                    }
                } else if (status == 0) {
                    if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
                        ControlHub.CanbusKeys.sendKeyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                    }
                    TemCanKey2 = 255;
                }
                break;
            }
            case 34: {
                // Byte 2 picks the side: 1 moves leftTempSteps and 2–5 move rightTempSteps. Byte 3
                // is the new step count for that side.
                byte driverTemp = data[offset + 2];
                byte passengerTemp = data[offset + 3];
                
                switch (driverTemp) {
                    case 1:
                        if (passengerTemp != leftTempSteps) {
                            if (passengerTemp > leftTempSteps) {
                                // Example: going from 3 to 5 sends key 7 down twice and then up
                                // once. Steps are signed bytes, and values outside 1–5 in byte 2
                                // are ignored.
                                for (int i = 0; i < (passengerTemp - leftTempSteps); i++) {
                                    ControlHub.CanbusKeys.sendKeyEvent(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKeyEvent(7, 1);
                            } else if (passengerTemp < leftTempSteps) {
                                for (int i = 0; i < (leftTempSteps - passengerTemp); i++) {
                                    // Example: going from 5 to 2 sends key 8 down three times and
                                    // then up once.
                                    ControlHub.CanbusKeys.sendKeyEvent(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKeyEvent(8, 1);
                            }
                            // The new count is stored only after the keys are sent. Storing it
                            // first would make the difference 0 and send nothing.
                            leftTempSteps = passengerTemp;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (passengerTemp != rightTempSteps) {
                            if (passengerTemp > rightTempSteps) {
                                for (int i = 0; i < (passengerTemp - rightTempSteps); i++) {
                                    ControlHub.CanbusKeys.sendKeyEvent(31, 0);
                                }
                                // The second side uses key 31 to step up and key 30 to step down,
                                // where the first side uses 7 and 8.
                                ControlHub.CanbusKeys.sendKeyEvent(31, 1);
                            } else if (passengerTemp < rightTempSteps) {
                                for (int i = 0; i < (rightTempSteps - passengerTemp); i++) {
                                    ControlHub.CanbusKeys.sendKeyEvent(30, 0);
                                }
                                ControlHub.CanbusKeys.sendKeyEvent(30, 1);
                            }
                            rightTempSteps = passengerTemp;
                        }
                        break;
                }
                break;
            }
            case 49: {
                byte val1 = data[offset + 2];
                byte val2 = data[offset + 3];
                byte val3 = data[offset + 4];
                byte val4 = data[offset + 6];
                byte val5 = data[offset + 7];
                
                // Byte 2 gives bits 6–3 to params 10, 53, 38 and 13. Byte 3 gives bits 7–1 to
                // params 58, 11, 52, 12, 54, 14 and 76. Bit 0 of byte 3 is not sent.
                int acVal = (val1 >> 6) & 0x01;
                CanbusUtil.sendParam(10, acVal);
                
                int airSwitchVal = (val1 >> 5) & 0x01;
                CanbusUtil.sendParam(53, airSwitchVal);
                
                int driverHeatVal = (val1 >> 4) & 0x01;
                CanbusUtil.sendParam(38, driverHeatVal);
                
                int passengerHeatVal = (val1 >> 3) & 0x01;
                CanbusUtil.sendParam(13, passengerHeatVal);
                
                int steering = (val2 >> 7) & 0x01;
                CanbusUtil.sendParam(58, steering);
                
                int bodyLeft = (val2 >> 6) & 0x01;
                CanbusUtil.sendParam(11, bodyLeft);
                
                int bodyForward = (val2 >> 5) & 0x01;
                CanbusUtil.sendParam(52, bodyForward);
                
                int bodyRight = (val2 >> 4) & 0x01;
                CanbusUtil.sendParam(12, bodyRight);
                
                int footVal = (val2 >> 3) & 0x01;
                CanbusUtil.sendParam(54, footVal);
                
                int faceVal = (val2 >> 2) & 0x01;
                CanbusUtil.sendParam(14, faceVal);
                
                int mixedVal = (val2 >> 1) & 0x01;
                CanbusUtil.sendParam(76, mixedVal);
                
                // In byte 4, bit 4 goes to param 15 and bit 5 to param 16, the reverse of their
                // bit order.
                int inner = (val3 >> 4) & 0x01;
                CanbusUtil.sendParam(15, inner);
                
                int outer = (val3 >> 5) & 0x01;
                CanbusUtil.sendParam(16, outer);
                
                int driverFan = (val3 >> 6) & 0x01;
                // Param 29 is bit 6 shifted to bit 4, ORed with bits 0–1. Param 30 is bit 7
                // shifted to bit 4, ORed with bits 2–3. Example: 0xC6 gives 0x12 (18) and 0x11
                // (17).
                CanbusUtil.sendParam(29, (driverFan << 4) | (val3 & 0x03));
                
                int passengerFan = (val3 >> 7) & 0x01;
                // Shift binds tighter than &, so val3 >> 2 & 0x03 is (val3 >> 2) & 0x03, which is
                // bits 2–3.
                CanbusUtil.sendParam(30, (passengerFan << 4) | (val3 >> 2 & 0x03));
                
                int defroster = 0;
                int defog = 0;
                int airDistribution = 0;
                // Only 3, 5, 6, 11 and 12 set any of the three flags. Every other value reports
                // all three as 0.
                switch (val4) {
                    case 3:
                        airDistribution = 1;
                        break;
                    case 5:
                        defog = 1;
                        airDistribution = 1;
                        break;
                    case 6:
                        defog = 1;
                        break;
                    case 11:
                        defroster = 1;
                        break;
                    case 12:
                        defroster = 1;
                        airDistribution = 1;
                        break;
                }
                // Example: byte 6 equal to 5 sends 0, 1 and 1 to params 18, 19 and 20.
                CanbusUtil.sendParam(18, defroster);
                CanbusUtil.sendParam(19, defog);
                CanbusUtil.sendParam(20, airDistribution);
                
                // Byte 7 is sent whole to param 21, as 0–255.
                int cycleVal = val5 & 0xFF;
                CanbusUtil.sendParam(21, cycleVal);
                
                // 254 and 255 are reported as -2 and -3
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // With persist.fyt.reversetemp true, byte 8 goes to param 28 and byte 9 to
                    // param 27. Otherwise byte 8 goes to 27 and byte 9 to 28. Values other than
                    // 254 and 255 are sent as 0–255.
                    if ((data[offset + 8] & 0xFF) == 254) {
                        CanbusUtil.sendParam(28, -2);
                    } else if ((data[offset + 8] & 0xFF) == 255) {
                        CanbusUtil.sendParam(28, -3);
                    } else {
                        CanbusUtil.sendParam(28, data[offset + 8] & 0xFF);
                    }
                    
                    if ((data[offset + 9] & 0xFF) == 254) {
                        CanbusUtil.sendParam(27, -2);
                    } else if ((data[offset + 9] & 0xFF) == 255) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, data[offset + 9] & 0xFF);
                    }
                } else {
                    if ((data[offset + 8] & 0xFF) == 254) {
                        CanbusUtil.sendParam(27, -2);
                    } else if ((data[offset + 8] & 0xFF) == 255) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, data[offset + 8] & 0xFF);
                    }
                    
                    if ((data[offset + 9] & 0xFF) == 254) {
                        CanbusUtil.sendParam(28, -2);
                    } else if ((data[offset + 9] & 0xFF) == 255) {
                        CanbusUtil.sendParam(28, -3);
                    } else {
                        CanbusUtil.sendParam(28, data[offset + 9] & 0xFF);
                    }
                }
                
                int frameCount = data[offset + 11] & 0xFF;
                // Byte 11 is sent whole to param 44, as 0–255.
                CanbusUtil.sendParam(44, frameCount);
                break;
            }
            case 50: {
                int hiA = data[offset + 4] & 0xff;
                int loA = data[offset + 5] & 0xff;
                int hiB = data[offset + 6] & 0xff;
                int loB = data[offset + 7] & 0xff;
                // Each pair is a big-endian 16-bit value. Example: 0x01 and 0x2C give 300.
                CanbusUtil.sendParam(1032, hiA << 8 | loA);
                CanbusUtil.sendParam(1031, hiB << 8 | loB);
                // Bytes 8 and 9 are sent to params 98 and 99 unchanged, as 0–255.
                CanbusUtil.sendParam(98, data[offset + 8] & 0xff);
                CanbusUtil.sendParam(99, data[offset + 9] & 0xff);
                // The mask is needed because the high byte is signed. 0x80 would shift to -32768
                // without it; with it the result is 0x8000.
                int combined = (data[offset + 10] << 8) & 0xff00 | data[offset + 11] & 0xff;
                // Example: bytes 0x80 and 0x01 give 0x8001, which is 32769. The same value is sent
                // as param 120 and on index 5 of update code 1049.
                CanbusUtil.sendParamArray(120, new int[]{combined});
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, combined}, null, null);
                break;
            }
            case 97: {
                // The six car ids excluded here get only the four fields in the else branch.
                if (DataCanbus.sCanbusId != 5439932 && DataCanbus.sCanbusId != 5767612 && 
                    DataCanbus.sCanbusId != 459198 && DataCanbus.sCanbusId != 524734 && 
                    DataCanbus.sCanbusId != 1180094 && DataCanbus.sCanbusId != 1245630) {
                    // Example: byte 2 equal to 0xB4 sends 1 to param 100, 0 to 121, 3 to 118 and 1
                    // to 101. The 2-bit fields sit at bits 5–4 and 3–2, and bits 1–0 are not sent.
                    int voice = (data[offset + 2] >> 7) & 0x01;
                    // The first field of each byte goes out through sendParamArray as a
                    // one-element array, and the rest through sendParam.
                    CanbusUtil.sendParamArray(100, new int[]{voice});
                    
                    int acrReq = (data[offset + 2] >> 6) & 0x01;
                    CanbusUtil.sendParam(121, acrReq);
                    
                    int powerMode = (data[offset + 2] >> 4) & 0x03;
                    CanbusUtil.sendParam(118, powerMode);
                    
                    int audioMode = (data[offset + 2] >> 2) & 0x03;
                    CanbusUtil.sendParam(101, audioMode);
                    
                    // Byte 3 is eight single bits: bit 7 goes to param 102 and bits 6–0 go to
                    // params 103–109 in order.
                    int mute = (data[offset + 3] >> 7) & 0x01;
                    CanbusUtil.sendParamArray(102, new int[]{mute});
                    
                    int ecoMode = (data[offset + 3] >> 6) & 0x01;
                    CanbusUtil.sendParam(103, ecoMode);
                    
                    int reqPower = (data[offset + 3] >> 5) & 0x01;
                    CanbusUtil.sendParam(104, reqPower);
                    
                    int reverse = (data[offset + 3] >> 4) & 0x01;
                    CanbusUtil.sendParam(105, reverse);
                    
                    int pressure = (data[offset + 3] >> 3) & 0x01;
                    CanbusUtil.sendParam(106, pressure);
                    
                    int tempDiff = (data[offset + 3] >> 2) & 0x01;
                    CanbusUtil.sendParam(107, tempDiff);
                    
                    int dispTemp = (data[offset + 3] >> 1) & 0x01;
                    CanbusUtil.sendParam(108, dispTemp);
                    
                    int altitude = (data[offset + 3] >> 0) & 0x01;
                    CanbusUtil.sendParam(109, altitude);
                    
                    // Byte 4 mixes single bits with a 2-bit field at bits 3–2, which is sent as
                    // param 113 in the range 0–3.
                    int transTemp = (data[offset + 4] >> 7) & 0x01;
                    CanbusUtil.sendParamArray(119, new int[]{transTemp});
                    
                    int transMax = (data[offset + 4] >> 6) & 0x01;
                    CanbusUtil.sendParam(110, transMax);
                    
                    int overSpeed = (data[offset + 4] >> 5) & 0x01;
                    CanbusUtil.sendParam(111, overSpeed);
                    
                    int engTemp = (data[offset + 4] >> 4) & 0x01;
                    CanbusUtil.sendParam(112, engTemp);
                    
                    int mileage = (data[offset + 4] >> 2) & 0x03;
                    CanbusUtil.sendParam(113, mileage);
                    
                    int outsideTemp = (data[offset + 4] >> 1) & 0x01;
                    CanbusUtil.sendParam(114, outsideTemp);
                    
                    int displayTemp = (data[offset + 4] >> 0) & 0x01;
                    CanbusUtil.sendParam(115, displayTemp);
                    
                    // Bits 7–2 of byte 5 are sent one by one. Bit 1 is not sent alone; it is the
                    // high half of the field sent as param 127.
                    int accSwitch = (data[offset + 5] >> 7) & 0x01;
                    CanbusUtil.sendParamArray(116, new int[]{accSwitch});
                    
                    int dcState = (data[offset + 5] >> 6) & 0x01;
                    CanbusUtil.sendParam(117, dcState);
                    
                    int drivingRange = (data[offset + 5] >> 5) & 0x01;
                    CanbusUtil.sendParam(123, drivingRange);
                    
                    int menuState = (data[offset + 5] >> 4) & 0x01;
                    CanbusUtil.sendParam(124, menuState);
                    
                    int awdMode = (data[offset + 5] >> 3) & 0x01;
                    CanbusUtil.sendParam(125, awdMode);
                    
                    int powerVal = (data[offset + 5] >> 2) & 0x01;
                    CanbusUtil.sendParam(126, powerVal);
                    
                    int nextData = (data[offset + 5] >> 0) & 0x03;
                    // The 2-bit field is shifted up by one, so param 127 is always in the range
                    // 1–4.
                    CanbusUtil.sendParam(127, nextData + 1);
                    
                    // Byte 6 holds a 3-bit field at bits 7–5 (0–7), a 2-bit field at bits 4–3, and
                    // then three single bits.
                    int dailyMileage = (data[offset + 6] >> 5) & 0x07;
                    CanbusUtil.sendParamArray(122, new int[]{dailyMileage});
                    
                    int gpsVal = (data[offset + 6] >> 3) & 0x03;
                    CanbusUtil.sendParam(128, gpsVal);
                    
                    int flag129 = (data[offset + 6] >> 2) & 0x01;
                    CanbusUtil.sendParam(129, flag129);
                    
                    int flag130 = (data[offset + 6] >> 1) & 0x01;
                    CanbusUtil.sendParam(130, flag130);
                    
                    int flag131 = (data[offset + 6] >> 0) & 0x01;
                    CanbusUtil.sendParam(131, flag131);
                    
                    // In byte 7, bits 7–4 are single flags and the low nibble goes whole to param
                    // 139, in the range 0–15.
                    int flag132 = (data[offset + 7] >> 7) & 0x01;
                    CanbusUtil.sendParamArray(132, new int[]{flag132});
                    
                    int flag133 = (data[offset + 7] >> 6) & 0x01;
                    CanbusUtil.sendParam(133, flag133);
                    
                    int flag134 = (data[offset + 7] >> 5) & 0x01;
                    CanbusUtil.sendParam(134, flag134);
                    
                    int flag140 = (data[offset + 7] >> 4) & 0x01;
                    CanbusUtil.sendParam(140, flag140);
                    
                    int level139 = (data[offset + 7] >> 0) & 0x0F;
                    CanbusUtil.sendParam(139, level139);
                    
                    // Byte 8 has bits 7, 6 and 5, then a 2-bit field at bits 4–3 and a 3-bit field
                    // at bits 2–0.
                    int flag135 = (data[offset + 8] >> 7) & 0x01;
                    CanbusUtil.sendParamArray(135, new int[]{flag135});
                    
                    int flag136 = (data[offset + 8] >> 6) & 0x01;
                    CanbusUtil.sendParam(136, flag136);
                    
                    int flag137 = (data[offset + 8] >> 5) & 0x01;
                    CanbusUtil.sendParam(137, flag137);
                    
                    int level138 = (data[offset + 8] >> 3) & 0x03;
                    CanbusUtil.sendParam(138, level138);
                    
                    int level155 = (data[offset + 8] >> 0) & 0x07;
                    CanbusUtil.sendParam(155, level155);
                    
                    // Byte 9 sends all eight bits. Bits 3–0 go to params 151–154, not continuing
                    // from 144.
                    int flag141 = (data[offset + 9] >> 7) & 0x01;
                    CanbusUtil.sendParamArray(141, new int[]{flag141});
                    
                    int flag142 = (data[offset + 9] >> 6) & 0x01;
                    CanbusUtil.sendParam(142, flag142);
                    
                    int flag143 = (data[offset + 9] >> 5) & 0x01;
                    CanbusUtil.sendParam(143, flag143);
                    
                    int flag144 = (data[offset + 9] >> 4) & 0x01;
                    CanbusUtil.sendParam(144, flag144);
                    
                    int flag151 = (data[offset + 9] >> 3) & 0x01;
                    CanbusUtil.sendParam(151, flag151);
                    
                    int flag152 = (data[offset + 9] >> 2) & 0x01;
                    CanbusUtil.sendParam(152, flag152);
                    
                    int flag153 = (data[offset + 9] >> 1) & 0x01;
                    CanbusUtil.sendParam(153, flag153);
                    
                    int flag154 = (data[offset + 9] >> 0) & 0x01;
                    CanbusUtil.sendParam(154, flag154);
                } else {
                    // For the six excluded ids, bits 2–0 of byte 2 go to params 161, 156 and 157,
                    // and byte 3 goes whole to param 159.
                    int flag161 = (data[offset + 2] >> 2) & 0x01;
                    CanbusUtil.sendParamArray(161, new int[]{flag161});
                    
                    int flag156 = (data[offset + 2] >> 1) & 0x01;
                    CanbusUtil.sendParam(156, flag156);
                    
                    int backlight = (data[offset + 2] >> 0) & 0x01;
                    CanbusUtil.sendParam(157, backlight);
                    
                    int iface = data[offset + 3] & 0xFF;
                    CanbusUtil.sendParam(159, iface);
                }
                break;
            }
            case 98: {
                // Sent for every car id. Byte 2 bits 7–5 go to params 145–147. Byte 3 gives bit 7
                // to param 148 and two 2-bit fields, at bits 6–5 and 4–3, to params 149 and 150.
                int flag145 = (data[offset + 2] >> 7) & 0x01;
                CanbusUtil.sendParamArray(145, new int[]{flag145});
                
                int flag146 = (data[offset + 2] >> 6) & 0x01;
                CanbusUtil.sendParam(146, flag146);
                
                int flag147 = (data[offset + 2] >> 5) & 0x01;
                CanbusUtil.sendParam(147, flag147);
                
                int flag148 = (data[offset + 3] >> 7) & 0x01;
                CanbusUtil.sendParamArray(148, new int[]{flag148});
                
                int level149 = (data[offset + 3] >> 5) & 0x03;
                CanbusUtil.sendParam(149, level149);
                
                int level150 = (data[offset + 3] >> 3) & 0x03;
                CanbusUtil.sendParam(150, level150);
                break;
            }
        }
    }

    /**
     * Handles UI requests by event type. Events 0–5 copy intData into fixed MCU frames, event 6
     * forwards to callbacks, and 1003, 1005 and 1029 hold car-specific logic. Any other event type
     * does nothing, and floatData and stringData are not read.
     */
    @Override
    public void cmd(int eventType, int[] intData, float[] floatData, String[] stringData) {
        switch (eventType) {
            case 0:
                // Events 0–6 read intData without a length check. Callers must supply every index
                // used.
                ToolkitDev.writeMcu(227, 2, 0x3d, intData[0], intData[1]);
                break;
            case 1:
                // Event 1 needs four ints, all placed into a 0x6f frame. onSwitchCommand code 68
                // and countdownTask build the same frame type with 255 padding.
                ToolkitDev.writeMcu(227, 4, 0x6f, intData[0], intData[1], intData[2], intData[3]);
                break;
            case 2:
                // Only intData[0] is read; it follows the fixed bytes 5 and 1.
                ToolkitDev.writeMcu(227, 3, 0x6a, 5, 1, intData[0]);
                break;
            case 3: {
                ObjApp.getMsgView().log(LogType.CANBUS, "CarDisNormalScreen  222 =   ints[0] = " + intData[0]);
                // This is the same -96 frame that countdownTask sends, with intData[0] in the slot
                // where countdownTask puts the page-top flag.
                ToolkitDev.writeMcu(227, 3, -96, 0, intData[0], 0);
                break;
            }
            case 4:
                // Five values follow command 44, and the rest of the payload is zero-padded.
                ToolkitDev.writeMcu(227, 25, 44,
                        intData[0],
                        intData[1],
                        intData[2],
                        intData[3],
                        intData[4],
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 5:
                // Sends the 0xfd frame that sendSwitchPulse uses, but as a single frame with no
                // pause, so the caller chooses both data bytes.
                ToolkitDev.writeMcu(227, 2, 0xfd, intData[0], intData[1]);
                break;
            case 6:
                // Event 6 is forwarded only when panelFlag is 1.
                if (DataCanbus.sAirWindowEnable == 1) {
                    // The int form of update is used here, with code 1001 instead of the 1049 used
                    // by parseFrame.
                    ModuleCallbackList.update(DataCanbus.MCLS, 1001, intData[0]);
                }
                break;
            case 1003:
                // On this car the screen is set explicitly from screenOn, and the back-car arm
                // state is set to match. Every other car gets the toggling pulse 1.
                if (DataCanbus.sCanbusId == 9568699) {
                    // The value sent is the opposite of sHostBackcar: 0 sends 1 and arms back-car,
                    // and 1 sends 0 and disarms it.
                    if (DataMain.sHostBackcar == 0) {
                        ToolkitDev.writeMcu(227, 2, 0xfd, 10, 1);
                        CanbusUtil.setArmBackCar(1);
                    } else {
                        ToolkitDev.writeMcu(227, 2, 0xfd, 10, 0);
                        CanbusUtil.setArmBackCar(0);
                    }
                } else {
                    CAR_0443_WC2_Proton_All.this.sendSwitchPulse(1);
                }
                break;
            case 1005:
                if (hasLength(intData, 1)) {
                    // Sub-values map to pulses as 1→6, 2→7, 4→4, 5→5, 6→2 and 7→3. Sub-values 0
                    // and 3 send explicit 0xfd frames 8 and 9 instead. Values above 7 or below 0
                    // do nothing.
                    switch (intData[0]) {
                        case 0:
                            // The frame requests the opposite of the reported flag: 0 when
                            // heatFlagB is 1, and 1 otherwise. Case 3 does the same with
                            // seatHeatFlag.
                            if (heatFlagB == 1) {
                                ToolkitDev.writeMcu(227, 2, 0xfd, 8, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 2, 0xfd, 8, 1);
                            }
                            break;
                        case 1:
                            CAR_0443_WC2_Proton_All.this.sendSwitchPulse(6);
                            break;
                        case 2:
                            CAR_0443_WC2_Proton_All.this.sendSwitchPulse(7);
                            break;
                        case 3:
                            if (seatHeatFlag == 1) {
                                ToolkitDev.writeMcu(227, 2, 0xfd, 9, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 2, 0xfd, 9, 1);
                            }
                            break;
                        case 4:
                            CAR_0443_WC2_Proton_All.this.sendSwitchPulse(4);
                            break;
                        case 5:
                            CAR_0443_WC2_Proton_All.this.sendSwitchPulse(5);
                            break;
                        case 6:
                            CAR_0443_WC2_Proton_All.this.sendSwitchPulse(2);
                            break;
                        case 7:
                            CAR_0443_WC2_Proton_All.this.sendSwitchPulse(3);
                            break;
                    }
                }
                break;
            case 1029:
                // Integer division truncates, so the scaled coordinates can only round down.
                if (hasLength(intData, 3)) {
                    // scale touch coordinates to 1280x720
                    int tVal = (1280 * intData[1]) / ObjApp.getWidth();
                    // Example: on a 1920×1080 screen, a touch at 960,540 becomes 640,360. A width
                    // or height of 0 would throw ArithmeticException.
                    int hVal = (720 * intData[2]) / ObjApp.getHeight();
                    // The flag is inverted on the wire: event 0 sends 1 and event 1 sends 0.
                    // Coordinates go high byte first. Other values of intData[0] send nothing.
                    if (intData[0] == 0) {
                        // Example: tVal 640 is sent as the two bytes 0x02 and 0x80.
                        ToolkitDev.writeMcu(227, 6, 0x2c,
                                1,
                                (tVal >> 8) & 0xff,
                                (tVal >> 0) & 0xff,
                                (hVal >> 8) & 0xff,
                                (hVal >> 0) & 0xff,
                                0);
                    } else if (intData[0] == 1) {
                        ToolkitDev.writeMcu(227, 6, 0x2c,
                                0,
                                (tVal >> 8) & 0xff,
                                (tVal >> 0) & 0xff,
                                (hVal >> 8) & 0xff,
                                (hVal >> 0) & 0xff,
                                0);
                    }
                }
                break;
        }
    }

    /**
     * The command is sent with 1, then with 0 after 200 ms. The caller's thread is blocked for the
     * whole pause, which includes frame parsing when it is called from handleAirCommand.
     */
    public final void sendRelayPulse(int value) {
        // Both frames use command 0x3d, the same command that cmd event 0 sends with caller-chosen
        // bytes.
        ToolkitDev.writeMcu(227, 2, 0x3d, value, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, 2, 0x3d, value, 0);
    }

    /**
     * A static wrapper that takes the instance explicitly, so the anonymous Runnables can reach
     * sendTextFrame through CAR_0443_WC2_Proton_All.this.
     */
    public static void sendTextWithCode(CAR_0443_WC2_Proton_All instance, byte code, String str) {
        instance.sendTextFrame(code, str);
    }

    public final void sendTextFrame(byte code, String str) {
        // A null string sends a frame whose text slots are all zero.
        if (str == null) str = "";
        // The header takes 3 ints and 15 characters take 2 ints each, which is 33. The last two
        // ints and every unused character slot stay 0.
        int[] frame = new int[35];
        frame[0] = 227;
        frame[1] = 0x20;
        frame[2] = code;
        
        // up to 15 characters, two bytes each, low byte first
        int len = str.length() < 15 ? str.length() : 15;
        for (int i = 0; i < len; i++) {
            // Indexing is by char. Only bits 0–15 of the code point are sent, low byte first.
            // Example: "Hi" fills slots 3–6 with 0x48, 0, 0x69, 0.
            int cp = str.codePointAt(i);
            frame[(i * 2) + 3 + 1] = (cp >> 8) & 0xff;
            frame[(i * 2) + 3] = (cp >> 0) & 0xff;
        }
        ToolkitDev.writeMcu(frame);
    }

    @Override
    public ModuleObject get(int key, int[] ext, float[] arg, String[] str) {
        // This method always returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int value) {
        // stateArray must hold at least 162 entries. Out-of-range keys get no reply.
        if (updateCode >= 0 && updateCode < 162) {
            // Replies at once with the current DATA value for the code, so a new callback gets the
            // stored state without waiting for a frame.
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    /**
     * periodicTask uses this to refer to itself from inside its anonymous class when removing its
     * own callback.
     */
    public static Runnable getPeriodicTask(CAR_0443_WC2_Proton_All instance) {
        return instance.periodicTask;
    }

    /**
     * Maps DataMain.sAppId, plus DataRadio.sBand for app id 1, to the mode byte that both status
     * frames carry, at contents[2] in the 15-byte frame and contents[3] in the 34-byte one.
     */
    public static int getAirModeCode() {
        int v = 2;
        switch (DataMain.sAppId) {
            // Case order matters here. Mode 0x10000 gives 1, 0x10001 breaks with the starting
            // value 2, 0x10002 gives 3, 0 gives 4 and 1 gives 5. Any other mode drops into the
            // default below and gives 0.
            case 0x1: {
                int mode = DataRadio.sBand;
                // Example: sBand 65538 gives mode - 65536 = 2, so v is 3.
                if (mode - 65536 == 0) {
                    v = 1;
                    break;
                }
                if (1 == mode - 65536) {
                    break;
                }
                if (2 == mode - 65536) {
                    v = 3;
                    break;
                }
                if (mode + 0 == 0) {
                    v = 4;
                    break;
                }
                if (1 == mode - 0) {
                    v = 5;
                    break;
                }
            }
            // any other mode falls through to 0
            default:
                // default appears before later cases in the source, but matching is by value, so
                // it catches only app ids that have no case of their own.
                v = 0;
                break;
            case 0x2:
                v = 0xa;
                break;
            case 0x3:
                v = 0x85;
                break;
            case 0x4:
                if (DataDvd.sDeviceType == 1) {
                    v = 0x6;
                    break;
                }
            // Case 0x4 falls into this case when alarmFlag is not 1, so that app id reports 0xd as
            // well. Adding a break to case 0x4 would change its result to 2.
            case 0x8:
            case 0xa:
                v = 0xd;
                break;
            case 0x5:
            // App ids 5 and 13 share 0xc. App ids 8 and 10 share 0xd, which app id 4 also reaches
            // by falling through.
            case 0xd:
                v = 0xc;
                break;
            case 0x6:
                v = 0x8;
                break;
            case 0x7:
                v = 0xb;
                break;
            case 0xc:
                // App id 12 gives 0xfe. App ids 0, 9, 11 and anything above 13 reach default and
                // give 0.
                v = 0xfe;
                break;
        }
        int res = v;
        // A screenOn of 1 overrides every app id, so the code is then always 0x10.
        if (DataMain.sHostBackcar == 1) {
            res = 0x10;
        }
        return res;
    }

    /**
     * The 34-byte variant is used for the six car ids in modeTask, and this one for all others.
     */
    public static void sendStatusDisplay15() {
        int i;
        // The buffer is pre-filled with 0x20, so unused positions, including the gap at index 5,
        // go out as ASCII spaces.
        int[] contents = new int[15];
        for (i = 0; i < contents.length; i++) {
            contents[i] = 0x20;
        }
        // contents[0] is 0xd here and 0x20 in the 34-byte frame. contents[1] is 145 in both.
        contents[0] = 0xd;
        contents[1] = 145;
        contents[2] = getAirModeCode();
        // Only app id 1 fills digits. Every other app leaves positions 3–14 as spaces and sends
        // just the mode code.
        int value = 0;
        switch (DataMain.sAppId) {
            case 0x1:
                value = DataRadio.sBand;
                // Band values 65536–65538 take the five-digit path with a decimal point. Every
                // other band takes the four-digit path.
                if (((value - 65536) == 0) || (0x1 == (value - 65536)) || (0x2 == (value - 65536))) {
                    // sChannel is masked to 0–255 only on this path.
                    value = 0xff & DataRadio.sChannel;
                    // Digits are sent as ASCII. Hours 9 gives 0x30 and 0x39, and hours must be
                    // 0–99 to stay two digits.
                    contents[3] = (0x30 + (value / 10));
                    contents[4] = (0x30 + (value % 10));
                    value = DataRadio.sFreq;
                    // Example: reading 12345 gives '1' '2' '3' '.' '4', which is 123.4. The last
                    // digit and anything above five digits are dropped.
                    contents[6] = (0x30 + ((value % 100000) / 0x2710));
                    contents[7] = (0x30 + ((value % 10000) / 0x3e8));
                    contents[8] = (0x30 + ((value % 1000) / 100));
                    contents[9] = 0x2e;
                    contents[10] = (0x30 + ((value % 100) / 10));
                } else {
                    value = DataRadio.sChannel;
                    // sChannel is not masked here. Example: channel 12 gives '1' and '2', while a
                    // channel above 99 gives a first byte past '9'.
                    contents[3] = (0x30 + (value / 10));
                    contents[4] = (0x30 + (value % 10));
                    value = DataRadio.sFreq;
                    // Example: reading 1234 gives '1' '2' '3' '4'. Digits above the fourth are
                    // dropped.
                    contents[6] = (0x30 + ((value % 10000) / 0x3e8));
                    contents[7] = (0x30 + ((value % 1000) / 100));
                    contents[8] = (0x30 + ((value % 100) / 10));
                    contents[9] = (0x30 + (value % 10));
                }
                break;
            default:
                break;
        }
        // frame has one slot more than contents, for the leading 227.
        int[] frame = new int[contents.length + 1];
        frame[0] = 227;
        for (i = 0; i < contents.length; i++) {
            // The byte cast makes values above 127 negative in the int frame; 145, for example,
            // becomes -111.
            frame[i + 1] = ((byte) contents[i]);
        }
        ToolkitDev.writeMcu(frame);
    }

    public static void sendStatusDisplay34() {
        int i;
        // 34 content slots plus the leading 227 make a 35-int frame, the same size as
        // sendTextFrame's.
        int[] contents = new int[34];
        for (i = 0; i < contents.length; i++) {
            contents[i] = 0x20;
        }
        // contents[0] is set to 0x20 explicitly, which is the same value as the fill.
        contents[0] = 0x20;
        contents[1] = 145;
        // Bit 7 comes from the low bit of accOn alone. This layout is the 15-byte one shifted up
        // by one position.
        contents[2] = (128 & (DataMain.sAccOn << 7));
        contents[3] = getAirModeCode();
        int value = 0;
        // The digit arithmetic matches the 15-byte frame, one slot later. There is no default
        // branch, so other apps leave spaces.
        switch (DataMain.sAppId) {
            case 0x1:
                value = DataRadio.sBand;
                if (((value - 65536) == 0) || (0x1 == (value - 65536)) || (0x2 == (value - 65536))) {
                    value = 0xff & DataRadio.sChannel;
                    contents[4] = (0x30 + (value / 10));
                    contents[5] = (0x30 + (value % 10));
                    value = DataRadio.sFreq;
                    contents[7] = (0x30 + ((value % 100000) / 0x2710));
                    contents[8] = (0x30 + ((value % 10000) / 0x3e8));
                    contents[9] = (0x30 + ((value % 1000) / 100));
                    contents[10] = 0x2e;
                    contents[11] = (0x30 + ((value % 100) / 10));
                } else {
                    value = DataRadio.sChannel;
                    contents[4] = (0x30 + (value / 10));
                    contents[5] = (0x30 + (value % 10));
                    value = DataRadio.sFreq;
                    contents[7] = (0x30 + ((value % 10000) / 0x3e8));
                    contents[8] = (0x30 + ((value % 1000) / 100));
                    contents[9] = (0x30 + ((value % 100) / 10));
                    contents[10] = (0x30 + (value % 10));
                }
                break;
        }
        int[] frame = new int[contents.length + 1];
        frame[0] = 227;
        for (i = 0; i < contents.length; i++) {
            // The same byte cast as in the 15-byte frame applies, so 145 goes out as -111 and a
            // contents[2] of 128 goes out as -128.
            frame[i + 1] = ((byte) contents[i]);
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * This works like sendRelayPulse, but on command 0xfd with a 100 ms pause.
     */
    public final void sendSwitchPulse(int value) {
        // Called from onSwitchCommand code 67 and cmd events 1003 and 1005. Each call blocks the
        // calling thread for 100 ms between the two frames.
        ToolkitDev.writeMcu(227, 2, 0xfd, value, 1);
        ToolkitApp.threadSleep(100L);
        ToolkitDev.writeMcu(227, 2, 0xfd, value, 0);
    }
}
