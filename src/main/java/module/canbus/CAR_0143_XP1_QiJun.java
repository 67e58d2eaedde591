/*
 * Bridges a car CAN bus and the head unit. parseFrame splits incoming frames by their type byte
 * and turns them into display params, key presses, radar levels, reverse state and an SOS page,
 * while onSwitchCommand, titleTask and cmd turn settings and panel keys into MCU packets. Periodic
 * tasks push the clock, media info for a second display and the volume state.
 * CanBusState.lockState and lastSource pick packet forms and decide which frames are parsed. The
 * 0x20 handler shares commandTable, waitingFlag, keyHoldCount, lastState and clickCount with two
 * posted tasks, and onRelease must undo onInit's registrations using the same Runnable instances.
 */
package module.canbus;

import app.canbus.*;

import util.JumpPage;
import module.main.DataMain;
import module.radio.HandlerRadio;
import module.bt.DataBt;
import module.main.HandlerMain;

import dev.ToolkitDev;
import dev.EventReceiver;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.sound.EventSound;
import app.canbus2.CommandPackets;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import module.customer.DataCustomer;

/**
 * All state lives in plain public fields with no locking. parseFrame, the posted Runnables and the
 * listener callbacks all read and write the same fields directly.
 */
public class CAR_0143_XP1_QiJun extends BaseModule {

    /**
     * This is the row index of the last frame-0x20 id found in commandTable, or 0xFF after a
     * release. The table's first column is the bus id and its second is the key sent. Lookup is a
     * linear scan and the first match wins, so the row order matters only if an id is repeated.
     */
    public int waitingFlag = 0xFF;
    /**
     * Holds the unsigned id byte of the latest 0x20 frame, 0–255, and is set before the table
     * lookup. The key switch in parseFrame branches on it, and the long-press start condition
     * checks it.
     */
    public int commandId = 0x00;
    // 命令映射表：命令ID -> 按键ID
    public int[][] commandTable = new int[][] {
            { 0x01, 0x07 }, { 0x02, 0x08 }, { 0x03, 0x04 }, { 0x04, 0x03 }, { 0x07, 0x02 },
            { 0x09, 0x12 }, { 0x0A, 0x1A }, { 0x15, 0x06 }, { 0x16, 0x1D }, { 0x87, 0x19 },
            { 0x31, 0x09 }, { 0x34, 0x01 }, { 0x36, 0x12 }, { 0x39, 0x18 }, { 0x3A, 0x36 },
            { 0x3B, 0x00 }, { 0x3C, 0x03 }, { 0x3D, 0x04 }, { 0x41, -1 }, { 0x42, -1 },
            { 0x43, -1 }, { 0x44, -1 }, { 0x45, 0x06 }, { 0x46, 0x05 }, { 0x47, 0x02 },
            { 0x48, 0x10 }, { 0xFE, -1 }
    };
    /**
     * State byte of the last 0x20 frame, compared so that the long-press timer reacts only to a
     * change. It starts at 0, so a first frame in state 0 neither cancels clearTask nor resets
     * clickCount.
     */
    public int lastState = 0x00;
    /**
     * Counter for clearTask. A 0x20 frame resets it to 0 whenever it starts or stops the
     * long-press timer. clearTask never raises it past 21, so the byte stays far from its 127
     * limit.
     */
    public byte clickCount = 0x00;
    // 长按计数超过阈值后发送一次命令并停止
    public Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            // The threshold is 0x14 (20). Each run that doesn't send adds one, so starting from 0
            // the packet goes out on the 22nd run, as long as the task is run again until
            // cancelled. The packet form depends on lockState: states 2 and 0x0B use the shorter
            // packet.
            if (clickCount > 0x14) {
                // Read once per run, so a lockState change between runs only affects the run that
                // finally sends.
                int lockState = CanBusState.lockState;
                if (lockState != 0x02 && lockState != 0x0B) {
                    ToolkitDev.writeMcu(0xE3, -58, 0x02, 0x02, 0x01);
                } else {
                    ToolkitDev.writeMcu(0xE3, -57, 0x01, 0x01);
                }
                // The task cancels itself right after sending, so one long press sends the packet
                // once. clickCount stays above the threshold until the next state-2 or state-0
                // frame resets it.
                CanCommands.BusSender.cancelTask(clearTask);
            } else {
                clickCount++;
            }
        }
    };
    /**
     * Last value seen in frame 0x95. It starts at 0, so an initial frame carrying 0 counts as no
     * change and sends nothing.
     */
    public int sosState = 0;
    /**
     * Lock for the 0x20 press path. A value of 0 means a press may be sent, and any other value
     * means keySendTask is still counting. Both keySendTask and a release frame put it back to 0.
     */
    public byte keyHoldCount = 0x00;
    /**
     * Posted after each sent press. It sends no key itself and only counts, so it works as a timed
     * lockout against repeated press frames.
     */
    public Runnable keySendTask = new Runnable() {
        @Override
        public void run() {
            // The press branch sets the count to 1 before posting, so the 5th run pushes it to 6
            // and cancels. Resetting it to 0 lets the next press frame send the key again.
            if (++keyHoldCount > 0x05) {
                // Cancelling from inside the task stops further runs, and the count reset that
                // follows unblocks the next press frame.
                CanCommands.BusSender.cancelTask(keySendTask);
                keyHoldCount = 0x00;
            }
        }
    };
    /**
     * Wraps sendSecondDisplayInfo so it can sit in the CanbusFactory queue and also listen for
     * radio frequency changes. onRelease passes this same instance to the remove calls, so it must
     * not be replaced after onInit.
     */
    public Runnable secondDisplayTask = new Runnable() {
        @Override
        public void run() {
            sendSecondDisplayInfo();
        }
    };
    /**
     * Listener for volume and mute changes that resends the volume packet. onRelease removes it by
     * this same reference.
     */
    public Runnable showCaptionRunnable = new Runnable() {
        @Override
        public void run() {
            sendModeState();
        }
    };
    /**
     * Two alternating values for the fifth byte of the 0x33 packets sent by onInit and by cmd
     * action 0, indexed with screenIndex % 2.
     */
    public int[] param_val = { 34, 204 };
    /**
     * Kept at 0 or 1, because every burst increments it and then reduces it mod 2. Consecutive
     * bursts therefore alternate param_val[0] and param_val[1]: 34, then 204, then 34 again.
     */
    public int screenIndex = 0;
    /**
     * Builds the clock packet from the system time and the 12/24-hour setting. onInit adds it to
     * the CanbusFactory queue, and onRelease removes it.
     */
    public Runnable timeDisplayTask = new Runnable() {
        @Override
        public void run() {
            // The Time uses the current default timezone, and setToNow fills hour (0–23) and
            // minute. Only the hour is adjusted below.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // 1 when the system uses 12-hour format and 0 in 24-hour format. It is read from the
            // application context on each run rather than cached.
            int is12Hour = (!DateFormat.is24HourFormat(App.getInstance())) ? 1 : 0;
            int isAfternoon;
            // Only hours above 12 are folded, so in 12-hour format 12 stays 12 with the afternoon
            // bit clear. For example, 15:30 is sent as 3, 30 with the flag byte 0xC0.
            if (is12Hour != 0 && time.hour > 12) {
                time.hour = time.hour - 12;
                isAfternoon = 1;
            } else {
                // Hours 0–12 land here, so midnight goes out as hour 0 even in 12-hour format,
                // with the afternoon bit clear.
                isAfternoon = 0;
            }
            int lockState = CanBusState.lockState;
            // In lockStates 3, 4, 5, 7 and 8, bit 6 of the flag byte is always set. The hour is
            // still converted only when the system uses 12-hour format.
            if (lockState != 3 && lockState != 4 && lockState != 5 && lockState != 7 && lockState != 8) {
                // The packet carries hour, minute and a flag byte with bit 7 for afternoon and bit
                // 6 for 12-hour format. For example, 24-hour 15:30 sends 15, 30, 0x00.
                ToolkitDev.writeMcu(0xE3, -58, 0x04, 0x01, time.hour, time.minute,
                        (byte) (isAfternoon << 7 | is12Hour << 6));
            } else {
                // The flag byte here is 0x40 or 0xC0. In 24-hour format, 15:30 still goes out as
                // 15, 30 with 0x40, because no hour fold happened.
                ToolkitDev.writeMcu(0xE3, -58, 0x04, 0x01, time.hour, time.minute,
                        (byte) (isAfternoon << 7 | 0x40));
            }
        }
    };
    /**
     * Listener on NE_MCUAIR that maps DataMain.sMcuAirKeyfunction to a command for sendCommand. A
     * value of 4, or anything outside 0–9, sends nothing.
     */
    public Runnable titleTask = new Runnable() {
        @Override
        public void run() {
            switch (DataMain.sMcuAirKeyfunction) {
            case 0:
                sendCommand(21);
                break;
            case 1:
                sendCommand(20);
                break;
            case 2:
                sendCommand(10);
                break;
            case 3:
                sendCommand(9);
                break;
            case 5:
                sendCommand(3);
                break;
            case 6:
                // Panel key 6 sends only in lockState 8. Panel key 7 picks command 6 or 5 from
                // slot 12 and sends nothing for other slot values.
                if (CanBusState.lockState == 8) {
                    sendCommand(17);
                }
                break;
            case 7: {
                // Slot 12 is also the slot that setting 38 checks in onSwitchCommand, and commands
                // 6 and 5 are the same ones that setting sends.
                int[] slots = CanBusState.slotValues;
                if (slots[12] == 0) {
                    sendCommand(6);
                    break;
                }
                if (slots[12] == 1) {
                    sendCommand(5);
                }
                break;
            }
            case 8:
                sendCommand(16);
                break;
            case 9:
                sendCommand(1);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Settings path: values[0] is a setting id and values[1] the requested value. Each case turns
     * a request into at most one sendCommand call, and sendCommand then picks the packet form by
     * lastSource.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        // Arrays shorter than two values are ignored. The ids handled here match
        // settings.settingIds in onInit.
        if (values != null && values.length >= 2) {
            switch (values[0]) {
            // For each setting, the requested value is compared with the current slot. A command
            // is sent only when they differ, and the same command is used in both directions.
            // Setting 38 uses separate commands and reacts only to exactly 0 or 1.
            case 34:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        // For setting 34, a request of 1 with slot 11 at 0 sends command 16. A
                        // request of 1 with slot 11 at 1, or at any other value such as 2, sends
                        // nothing.
                        sendCommand(16);
                    }
                } else if (CanBusState.slotValues[11] == 1) {
                    sendCommand(16);
                }
                break;
            case 35:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendCommand(2);
                    }
                } else if (CanBusState.slotValues[13] == 1) {
                    sendCommand(2);
                }
                break;
            case 36:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[15] == 0) {
                        sendCommand(3);
                    }
                } else if (CanBusState.slotValues[15] == 1) {
                    sendCommand(3);
                }
                break;
            case 37:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[38] == 0) {
                        sendCommand(4);
                    }
                } else if (CanBusState.slotValues[38] == 1) {
                    sendCommand(4);
                }
                break;
            case 38:
                // With a request of 1 and slot 12 at 0, command 6 is sent. With a request of 0 and
                // slot 12 at 1, command 5 is sent. A request of 2 sends nothing, whatever the slot
                // holds.
                if (values[1] == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendCommand(6);
                    }
                } else if (values[1] == 0 && CanBusState.slotValues[12] == 1) {
                    sendCommand(5);
                }
                break;
            case 39:
                // Only -1 sends 20; every other value sends 21.
                if (values[1] == -1) {
                    sendCommand(20);
                } else {
                    sendCommand(21);
                }
                break;
            case 41:
                // Settings 41 and 42 compare with no slot, so every call sends one of two commands
                // whatever the current state.
                if (values[1] != 0) {
                    sendCommand(9);
                } else {
                    sendCommand(10);
                }
                break;
            case 42:
                if (values[1] != 0) {
                    sendCommand(11);
                } else {
                    sendCommand(12);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onInit() {
        // Local alias for this.settings, so the assignments below change the module's own settings
        // object.
        ModuleConfig settings = this.settings;
        settings.packageNames = new String[] {
                "com.valdetra.canbus"
        };
        settings.displayFlag = 0;
        settings.audioFlag = 0;
        settings.keyFlag = 0;
        settings.panelFlag = 0x00;
        // Hex form of ids 34–39, 41 and 42, the same ids that onSwitchCommand handles; 40 is left
        // out.
        settings.settingIds = new int[] {
                0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a
        };
        // The speed and sensor listeners are registered only when enabled. The time task and
        // titleTask are always registered. onRelease removes all of them either way.
        if (CanBusState.isEnabled()) {
            // secondDisplayTask is both queued and subscribed to radio frequency changes, so it
            // runs from the queue and again on each frequency notification.
            CanbusFactory.addToQueueJ(secondDisplayTask);
            EventSound.NE_VOL_SRC.addNotify(showCaptionRunnable, 1);
            EventSound.NE_MUTE_SRC.addNotify(showCaptionRunnable, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(secondDisplayTask, 1);
        }
        CanbusFactory.addToQueueJ(timeDisplayTask);
        EventReceiver.NE_MCUAIR.addNotify(titleTask, 1);
        int lockState = CanBusState.lockState;
        // stateMode is set per lockState. States 1, 2, 3, 4 and 9 give 1, state 0x11 gives 2, and
        // states 5, 7, 8 and any unlisted state give 0. States 0x0B and 0x0C only send a 0xCA
        // packet and leave stateMode as it was.
        if (lockState == 0x01 || lockState == 0x02) {
            settings.stateMode = 1;
        } else if (lockState == 0x03 || lockState == 0x04) {
            settings.stateMode = 1;
            // The same packet is sent three times with one param_val entry. screenIndex then flips
            // between 0 and 1, so the next burst uses the other entry.
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x1B,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x1B,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x1B,
                    0xAA);
            screenIndex++;
            screenIndex = screenIndex % 2;
        } else if (lockState == 0x05) {
            // This is the same three-packet burst as states 3 and 4, but with 0x1A in the seventh
            // position. States 7 and 8 below use 0x01 and 0x02. cmd action 0 picks from the same
            // four forms by lockState.
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x1A,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x1A,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x1A,
                    0xAA);
            screenIndex++;
            screenIndex = screenIndex % 2;
            settings.stateMode = 0;
        } else if (lockState == 0x07) {
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x01,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x01,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x01,
                    0xAA);
            screenIndex++;
            screenIndex = screenIndex % 2;
            settings.stateMode = 0;
        } else if (lockState == 0x08) {
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x02,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x02,
                    0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05, 0x00, param_val[screenIndex % 2], 0x25, 0x02,
                    0xAA);
            screenIndex++;
            screenIndex = screenIndex % 2;
            settings.stateMode = 0;
        } else if (lockState == 0x09) {
            settings.stateMode = 1;
        } else if (lockState == 0x0B) {
            // States 0x0B and 0x0C send a single 0xCA packet whose last byte is 0 or 1, with no
            // burst and no screenIndex change.
            ToolkitDev.writeMcu(0xE3, 0xCA, 0x01, 0x00);
        } else if (lockState == 0x0C) {
            ToolkitDev.writeMcu(0xE3, 0xCA, 0x01, 0x01);
        } else if (lockState == 0x11) {
            settings.stateMode = 2;
        } else {
            settings.stateMode = 0;
        }
    }

    /**
     * Packet builder for numeric actions. Action 0x00 sends display packets, 0x10 a
     * customer-specific packet, 1003 a lockState-dependent packet, and 0x02 and 0x03 two-value
     * packets. floatData and strData are never read, and sendCommand reaches this method through
     * action 0.
     */
    @Override
    public void cmd(int action, int[] data, float[] floatData, String[] strData) {
        switch (action) {
        case 0x00:
            // Branch order decides the form: lockState 7, then 8, then 6 or 9, then 4, then all
            // others. Each display form is sent three times in a row with identical bytes.
            if (CanBusState.lockState == 0x07 && hasLength(data, 1)) {
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x01, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x01, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x01, 0xAA);
            } else if (CanBusState.lockState == 0x08 && hasLength(data, 1)) {
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x02, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x02, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x02, 0xAA);
            } else if ((CanBusState.lockState == 0x06 || CanBusState.lockState == 0x09) && hasLength(data, 2)) {
                // In lockStates 6 and 9, the 0xDA packet carries both values once. The pair from
                // sendCommand, for example {8, 1} then {8, 0}, therefore goes out as two separate
                // packets.
                ToolkitDev.writeMcu(0xE3, 0xDA, 0x02, data[0], data[1]);
            } else if (CanBusState.lockState == 4) {
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x1A, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x1A, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x1A, 0xAA);
            } else {
                // This fall-through form with 0x1B is also the one onInit uses for lockStates 3
                // and 4. Here data[0] takes the fourth position, where onInit sends 0.
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x1B, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x1B, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 0x05, data[0], param_val[screenIndex % 2],
                        0x25, 0x1B, 0xAA);
            }
            // screenIndex flips after every action 0, including the 0xDA branch, which doesn't use
            // it.
            screenIndex++;
            screenIndex = screenIndex % 2;
            break;
        case 0x10:
            // Only customer id 0x3E sends, copying three values into a 0x33 packet of length 3.
            // For any other customer the action does nothing.
            if (DataCustomer.sCustomerId == 0X3E) {
                ToolkitDev.writeMcu(0xE3, 0x33, 0x03, data[0], data[1], data[2]);
            }
            break;
        // In lockState 1, only data[0] values 0 and 1 send; other values send nothing. Any other
        // lockState sends the same packet whatever data[0] is.
        case 1003:
            // Null or empty data sends nothing. The 0x02, 0x02, 0x01 packet here is the same one
            // clearTask sends outside lockStates 2 and 0x0B.
            if (data != null && data.length > 0) {
                if (CanBusState.lockState == 1) {
                    if (data[0] == 0) {
                        ToolkitDev.writeMcu(0xE3, -58, 0x02, 0x02, 0x01);
                    } else if (data[0] == 1) {
                        ToolkitDev.writeMcu(0xE3, -58, 0x02, 0x02, 0x02);
                    }
                } else {
                    ToolkitDev.writeMcu(0xE3, -57, 0x01, 0x01);
                }
            }
            break;
        case 0x02:
            // Actions 2 and 3 copy data[0] and data[1] unchanged into 0x82 and 0x83 packets of
            // length 2.
            ToolkitDev.writeMcu(0xE3, 0x82, 0x02, data[0], data[1]);
            break;
        case 0x03:
            ToolkitDev.writeMcu(0xE3, 0x83, 0x02, data[0], data[1]);
            break;
        default:
            break;
        }
    }

    /**
     * The frame starts at offset within data. length is never read, so each case reads fixed
     * positions after the type byte.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte picks the frame type, and payload bytes are read from offset+2 onward.
        byte sourceByte = data[offset];
        switch (sourceByte) {
        // Frame 0x94 has four payload bytes, each masked to 0–255 before it goes out as a param.
        case (byte) 0x94: {
            byte value1 = data[offset + 2];
            byte value2 = data[offset + 3];
            byte value3 = data[offset + 4];
            byte value4 = data[offset + 5];
            // The four unsigned bytes go to params 99, 100, 98 and 101, in that order.
            CanbusFactory.sendParam(99, value1 & 0xFF);
            CanbusFactory.sendParam(100, value2 & 0xFF);
            CanbusFactory.sendParam(98, value3 & 0xFF);
            CanbusFactory.sendParam(101, value4 & 0xFF);
            break;
        }
        case (byte) 0x95: {
            // Masked so that bytes above 0x7F compare as 128–255 instead of negative values.
            int sosValue = data[offset + 2] & 0xFF;
            // This acts only when the value changes. A value of 1 opens the page and sends key 12
            // unless already muted. A value of 0 sends key 6 only if that page is on top, and
            // sends key 12 if muted. Other values are just stored.
            if (sosState != sosValue) {
                if (sosValue == 1) {
                    // The page opens and the mute key is sent only if the SOS page is not already
                    // on top. A value of 1 arriving while the page shows only updates sosState.
                    if (!CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                        openSosPage();
                        if (DataSound.sMuteSrc != 1) {
                            // Key 12 goes out as a 0-then-1 pair, the same order the 0x20 handler
                            // uses for press then release. It is skipped when DataSound.sMuteSrc
                            // is already 1.
                            CanCommands.BusSender.sendKey(12, 0);
                            CanCommands.BusSender.sendKey(12, 1);
                        }
                    }
                } else if (sosValue == 0
                        && CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                    CanCommands.BusSender.sendKey(6, 0);
                    CanCommands.BusSender.sendKey(6, 1);
                    if (DataSound.sMuteSrc == 1) {
                        CanCommands.BusSender.sendKey(12, 0);
                        CanCommands.BusSender.sendKey(12, 1);
                    }
                }
                // Stored even when nothing was sent, for example a change to 0 while the page is
                // not on top, so a later 0 frame does not retry.
                sosState = sosValue;
            }
            break;
        }
        case (byte) 0x2F:
            if (CanBusState.isEnabled()) {
                // Frame 0x2F passes its first payload byte, 0–255, to handleActionKey. Values
                // without a case there do nothing.
                handleActionKey(data[offset + 2] & 0xFF);
            }
            break;
        case (byte) 0x55:
            // Only sources in this numeric range parse frame 0x55. Payload fields start at
            // offset+2, after the type byte and one more byte.
            if (CanBusState.lastSource >= 196751 && CanBusState.lastSource <= 524431) {
                // The bytes at offset+2 and offset+3 feed params 27 and 28 below. The bytes up to
                // offset+7 are split into bit fields.
                int leftIndex = offset + 0x02;
                byte gearData = data[leftIndex];
                int rightIndex = offset + 0x03;
                byte statusData = data[rightIndex];
                byte lightData = data[offset + 0x04];
                byte brakeData = data[offset + 0x05];
                byte speedData = data[offset + 0x06];
                byte engineData = data[offset + 0x07];
                // The persist.fyt.reversetemp property swaps the two temperature bytes before they
                // are decoded.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    gearData = data[rightIndex];
                    statusData = data[leftIndex];
                }
                // For the temperature bytes, 0x10 becomes -2 and 0x50 becomes -3. Values strictly
                // between them pass through raw. Anything else sends nothing, so the previous
                // value stays in place.
                int leftValue = gearData & 0xFF;
                // For example, 0x30 is sent as 48 to param 27, while 0x0F or 0x60 sends nothing
                // for it.
                if (leftValue == 0x10) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftValue == 0x50) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftValue > 0x10 && leftValue < 0x50) {
                    CanbusFactory.sendParam(27, leftValue);
                }
                int rightValue = statusData & 0xFF;
                if (rightValue == 0x10) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightValue == 0x50) {
                    CanbusFactory.sendParam(28, -3);
                } else if (rightValue > 0x10 && rightValue < 0x50) {
                    CanbusFactory.sendParam(28, rightValue);
                }
                // Param 21 takes the low nibble of the byte at offset+4, 0–15. The extra 0xFF mask
                // changes nothing after the 0x0F mask.
                CanbusFactory.sendParam(21, (lightData & 0x0F) & 0xFF);
                int value19;
                int value20;
                int value18;
                // The high nibble selects a combination of params 19, 20 and 18. It is not a plain
                // bitmask: for example, 3 sets only 20, while 5 sets 19 and 18. Values 0 and 8–15
                // clear all three.
                switch ((lightData >> 0x04) & 0x0F) {
                case 1:
                    value19 = 1;
                    value20 = 0;
                    value18 = 0;
                    break;
                case 2:
                    value19 = 1;
                    value20 = 1;
                    value18 = 0;
                    break;
                case 3:
                    value19 = 0;
                    value20 = 1;
                    value18 = 0;
                    break;
                case 4:
                    value19 = 0;
                    value20 = 1;
                    value18 = 1;
                    break;
                case 5:
                    value19 = 1;
                    value20 = 0;
                    value18 = 1;
                    break;
                case 6:
                    value19 = 0;
                    value20 = 0;
                    value18 = 1;
                    break;
                case 7:
                    value19 = 1;
                    value20 = 1;
                    value18 = 1;
                    break;
                default:
                    value19 = 0;
                    value20 = 0;
                    value18 = 0;
                    break;
                }
                // All three params are sent on every frame, so a nibble of 0 actively clears them.
                CanbusFactory.sendParam(19, value19);
                CanbusFactory.sendParam(20, value20);
                CanbusFactory.sendParam(18, value18);

                // These are two-bit fields from bit 0 upward. Their order goes to params 29, 31,
                // 30, 32, not in ascending order.
                CanbusFactory.sendParam(29, brakeData & 0x03);
                CanbusFactory.sendParam(31, (brakeData >> 0x02) & 0x03);
                CanbusFactory.sendParam(30, (brakeData >> 0x04) & 0x03);
                // brakeData is a signed byte, but each field is masked after the shift, so bits
                // 6–7 still give 0–3.
                CanbusFactory.sendParam(32, (brakeData >> 0x06) & 0x03);

                // Bit 3 of this byte is not used.
                CanbusFactory.sendParam(13, speedData & 0x01);
                CanbusFactory.sendParam(11, (speedData >> 0x01) & 0x01);
                CanbusFactory.sendParam(14, (speedData >> 0x02) & 0x01);
                CanbusFactory.sendParam(53, (speedData >> 0x04) & 0x01);
                CanbusFactory.sendParam(65, (speedData >> 0x05) & 0x01);
                CanbusFactory.sendParam(38, (speedData >> 0x06) & 0x01);
                CanbusFactory.sendParam(15, (speedData >> 0x07) & 0x01);

                // A two-bit field comes from bits 0–1 and a single flag from bit 3. Bit 2 and bits
                // 4–7 are not read.
                CanbusFactory.sendParam(12, (engineData >> 0x00) & 0x03);
                CanbusFactory.sendParam(67, (engineData >> 0x03) & 0x01);

                if (CanBusState.isEnabled()) {
                    // The byte at offset+9 is read only on this path, and offset+8 is never read.
                    int tempValue = data[offset + 0x09] & 0xFF;
                    // 0 and 0xFF mean no reading and send 0. Otherwise the value is 600 - t*10;
                    // for example, t = 20 gives 400. The temperature property replaces the result
                    // with a fixed value.
                    if (tempValue != 0xFF && tempValue != 0x00) {
                        HandlerMain.tempOut(
                                SystemProperties.getInt("persist.fyt.temperature", 0) == 1 ? 268436056
                                        : 600 - tempValue * 10);
                    } else {
                        HandlerMain.tempOut(0);
                    }
                }
            }
            break;
        case (byte) 0x66:
            // Frame 0x66 reuses the 0x2F key path, but only when lastSource is exactly 0x014D.
            if (CanBusState.isEnabled() && CanBusState.lastSource == 0x014D) {
                handleActionKey(data[offset + 0x02] & 0xFF);
            }
            break;
        case (byte) 0x20:
            if (CanBusState.isEnabled()) {
                // Frame 0x20 carries a key id at offset+2 and its state at offset+3. Below, state
                // 1 acts as a press, 0 as a release, and 2 starts the long-press timer.
                byte idByte = data[offset + 0x02];
                byte stateByte = data[offset + 0x03];
                commandId = idByte & 0xFF;
                int index;
                // If the id is not found, index ends equal to commandTable.length, and the default
                // branch treats that as "no key".
                for (index = 0; index < commandTable.length; index++) {
                    if (commandId == commandTable[index][0]) {
                        if (commandId != 0x00) {
                            // waitingFlag changes only when the id is found. An unknown id leaves
                            // the previous row pending for the next release.
                            waitingFlag = index;
                        }
                        break;
                    }
                }
                int currentState = stateByte & 0xFF;
                // The long-press timer reacts only to state changes. State 2 starts clearTask for
                // ids 0x07, 0x09, 0x0A, 0x15 and 0x16, and state 0 stops it for any id. Repeated
                // frames with the same state do nothing here.
                if (lastState != currentState) {
                    lastState = currentState;
                    if (currentState == 2) {
                        if (commandId == 0x07 || commandId == 0x09 || commandId == 0x0A || commandId == 0x15
                                || commandId == 0x16) {
                            clickCount = 0x00;
                            // The timer runs only for those five ids. A state-2 frame for id 0x01,
                            // for example, updates lastState but posts nothing.
                            CanCommands.BusSender.postTask(clearTask);
                        }
                    } else if (currentState == 0) {
                        // Any state-0 frame cancels the timer, even for an id that never started
                        // it.
                        CanCommands.BusSender.cancelTask(clearTask);
                        clickCount = 0x00;
                    }
                }
                // Ids with their own case (0x09, 0x0A, 0x41–0x44, 0xFE) handle the state byte
                // themselves. All other ids go through the table-driven press and release below.
                switch (commandId) {
                case 0x09:
                    // Id 0x09 reacts only to state 1 and sends a full key pair at once. lockStates
                    // 0x0D–0x10 send key 0x0D, and all other states send key 0x12.
                    if (currentState == 1) {
                        switch (CanBusState.lockState) {
                        case 0x0D:
                        case 0x0E:
                        case 0x0F:
                        case 0x10:
                            CanCommands.BusSender.sendKey(0x0D, 0);
                            CanCommands.BusSender.sendKey(0x0D, 1);
                            break;
                        default:
                            CanCommands.BusSender.sendKey(0x12, 0);
                            CanCommands.BusSender.sendKey(0x12, 1);
                            break;
                        }
                    }
                    break;
                case 0x0A:
                    // Id 0x0A sends key 0x1A during phone states 3 or 5, and outside lockStates
                    // 0x0D–0x10 also during phone state 4. Otherwise it sends 0x12 in lockStates
                    // 0x0D–0x10 and 0x0D elsewhere.
                    if (currentState == 1) {
                        switch (CanBusState.lockState) {
                        case 0x0D:
                        case 0x0E:
                        case 0x0F:
                        case 0x10:
                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                CanCommands.BusSender.sendKey(0x1A, 0);
                                CanCommands.BusSender.sendKey(0x1A, 1);
                            } else {
                                CanCommands.BusSender.sendKey(0x12, 0);
                                CanCommands.BusSender.sendKey(0x12, 1);
                            }
                            break;
                        default:
                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4
                                    || DataBt.sPhoneState == 5) {
                                CanCommands.BusSender.sendKey(0x1A, 0);
                                CanCommands.BusSender.sendKey(0x1A, 1);
                            } else {
                                CanCommands.BusSender.sendKey(0x0D, 0);
                                CanCommands.BusSender.sendKey(0x0D, 1);
                            }
                            break;
                        }
                    }
                    break;
                case 0x41:
                    // The state byte counts repeats: it sends that many presses and then one
                    // release. State 0 sends only the release.
                    for (int i = 0; i < currentState; i++) {
                        CanCommands.BusSender.sendKey(0x08, 0);
                    }
                    CanCommands.BusSender.sendKey(0x08, 1);
                    break;
                case 0x42:
                    // For example, a 0x42 frame with state 3 sends key 0x07 as three 0 events and
                    // then one 1 event.
                    for (int i = 0; i < currentState; i++) {
                        CanCommands.BusSender.sendKey(0x07, 0);
                    }
                    CanCommands.BusSender.sendKey(0x07, 1);
                    break;
                case 0x43:
                    for (int i = 0; i < currentState; i++) {
                        CanCommands.BusSender.sendKey(0x1E, 0);
                    }
                    CanCommands.BusSender.sendKey(0x1E, 1);
                    break;
                case 0x44:
                    for (int i = 0; i < currentState; i++) {
                        CanCommands.BusSender.sendKey(0x1F, 0);
                    }
                    CanCommands.BusSender.sendKey(0x1F, 1);
                    break;
                // Id 0xFE toggles the black screen on a state-1 frame. sBlackScreen 0 requests 1,
                // and any other value requests 0.
                case 0xFE:
                    if (currentState == 1) {
                        if (DataMain.sBlackScreen == 0) {
                            HandlerMain.blackScreenCmd(1);
                        } else {
                            HandlerMain.blackScreenCmd(0);
                        }
                    }
                    break;
                default:
                    // These ids have no case of their own, so their key comes from column two of
                    // the matched table row. Ids 0x09, 0x0A, 0x41–0x44 and 0xFE never get here, so
                    // their table keys, including the -1 entries, are not used for a press.
                    if (currentState == 1) {
                        // 按下：只在未长按时发送一次
                        if (index < commandTable.length && keyHoldCount == 0x00) {
                            // A press is sent only while keyHoldCount is 0. Setting it to 1 and
                            // starting keySendTask blocks repeated press frames, until the task
                            // resets the count or a release arrives.
                            keyHoldCount++;
                            // The key code comes from the table's second column; for example, id
                            // 0x15 sends key 0x06.
                            CanCommands.BusSender.sendKey(commandTable[index][1], 0);
                            CanCommands.BusSender.postTask(keySendTask);
                        }
                    } else if (currentState == 0) {
                        // 松开：发送上一次按下的按键
                        if (waitingFlag < commandTable.length && waitingFlag != 0xFF) {
                            // The release uses waitingFlag, the last row a frame matched, and not
                            // the id in this frame. A release frame with an unknown id therefore
                            // still releases the previously pressed key.
                            CanCommands.BusSender.sendKey(commandTable[waitingFlag][1], 1);
                            // keySendTask is cancelled and the lock cleared, so the next press
                            // frame sends at once instead of waiting.
                            CanCommands.BusSender.cancelTask(keySendTask);
                            keyHoldCount = 0x00;
                        }
                        // 0xFF marks "no key pending". It is larger than the table length, so the
                        // bounds check above already skips it.
                        waitingFlag = 0xFF;
                    }
                    break;
                }
            }
            break;
        case (byte) 0x21: {
            int source = CanBusState.lastSource;
            // Sources other than these two only read the reverse bit, and only for three specific
            // sources. The full climate parse below runs just for the two sources listed.
            if (source != 721039 && source != 786575) {
                if (CanBusState.isEnabled()) {
                    int currentSource = CanBusState.lastSource;
                    // The reverse flag is bit 0 of the byte at offset+2. Other sources outside the
                    // two climate sources leave the reverse state untouched, and nothing happens
                    // while the module is not enabled.
                    if (currentSource == 196751 || currentSource == 262287 || currentSource == 327823) {
                        if ((data[offset + 0x02] & 0x01) == 0x01) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                }
                break;
            }
            // Bits 4, 1 and 0 of the switch byte are not used here.
            int switchData = data[offset + 0x02] & 0xFF;
            int statusData = data[offset + 0x03] & 0xFF;
            int extraData = data[offset + 0x06] & 0xFF;
            // Switch byte bits 7, 6, 5, 3 and 2 go to params 10, 11, 12, 13 and 14.
            CanbusFactory.sendParam(10, (switchData >> 0x07) & 0x01);
            CanbusFactory.sendParam(11, (switchData >> 0x06) & 0x01);
            CanbusFactory.sendParam(12, (switchData >> 0x05) & 0x01);
            CanbusFactory.sendParam(13, (switchData >> 0x03) & 0x01);
            CanbusFactory.sendParam(14, (switchData >> 0x02) & 0x01);
            CanbusFactory.sendParam(18, (statusData >> 0x07) & 0x01);
            CanbusFactory.sendParam(19, (statusData >> 0x06) & 0x01);
            CanbusFactory.sendParam(20, (statusData >> 0x05) & 0x01);
            // Param 21 takes the low nibble of the status byte, 0–15. It is the same param that
            // frame 0x55 fills from its own byte.
            CanbusFactory.sendParam(21, statusData & 0x0F);
            int leftIndex = offset + 0x04;
            int leftTemp = data[leftIndex] & 0xFF;
            int rightIndex = offset + 0x05;
            int rightTemp = data[rightIndex] & 0xFF;
            // The same temperature swap as frames 0x55 and 0x2A, applied before the sentinel
            // checks.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                leftTemp = data[rightIndex] & 0xFF;
                rightTemp = data[leftIndex] & 0xFF;
            }
            // In this frame 0 and 255 mark the limits, while frame 0x2A uses 254 and 255. These
            // sentinels are different, so the code must not be shared between the two frames.
            if (leftTemp == 0) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, leftTemp);
            }
            if (rightTemp == 0) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, rightTemp);
            }
            // Only bits 7 and 6 of the byte at offset+6 are read here. The byte at offset+7 and
            // later bytes are ignored.
            CanbusFactory.sendParam(15, (extraData >> 0x07) & 0x01);
            CanbusFactory.sendParam(16, (extraData >> 0x06) & 0x01);
            break;
        }
        case (byte) 0x22:
            // Rear sensors: four bytes, each passed through encodeSpeedLevel, go straight to the
            // display. Unlike front frame 0x23, there is no change tracking and no warning.
            HandlerMain.radarRl(CommandPackets.encodeSpeedLevel(data[offset + 2] & 0xFF));
            HandlerMain.radarRml(CommandPackets.encodeSpeedLevel(data[offset + 3] & 0xFF));
            HandlerMain.radarRmr(CommandPackets.encodeSpeedLevel(data[offset + 4] & 0xFF));
            HandlerMain.radarRr(CommandPackets.encodeSpeedLevel(data[offset + 5] & 0xFF));
            break;
        case (byte) 0x23: {
            // Front sensors sit at offset+2 to offset+5 and are read unsigned.
            int index1 = offset + 2;
            int value1 = data[index1] & 0xFF;
            int index2 = offset + 3;
            int value2 = data[index2] & 0xFF;
            int index3 = offset + 4;
            int value3 = data[index3] & 0xFF;
            int index4 = offset + 5;
            int value4 = data[index4] & 0xFF;
            // All four bytes at 0 clear the warning. Otherwise a warning, repeated 4 times, fires
            // only when some byte differs from the last frame and warningLock is 0.
            if (value1 == 0 && value2 == 0 && value3 == 0 && value4 == 0) {
                // radar(0) is called on every all-zero frame, even if the previous frame was also
                // all zero, and the change check is then skipped.
                HandlerMain.radar(0);
            } else if ((CommandPackets.RadarFl != value1 || CommandPackets.RadarFml != value2
                    || CommandPackets.RadarFmr != value3 || CommandPackets.RadarFr != value4)
                    && DataMain.sHostBackcar == 0) {
                // 状态变化时提示
                HandlerMain.radar(1);
                // radarnum is set before runTask, so countdownTask starts with the value 4. This
                // path runs only while DataMain.sHostBackcar is 0. A change that arrives while
                // that flag is set is still stored below but not announced.
                CommandPackets.radarnum = 4;
                CanCommands.BusSender.runTask(CommandPackets.countdownTask);
            }
            // The last-seen statuses are updated on every frame, so an unchanged status does not
            // raise the warning again.
            CommandPackets.RadarFl = value1;
            CommandPackets.RadarFml = value2;
            CommandPackets.RadarFmr = value3;
            CommandPackets.RadarFr = value4;
            // The display values are encoded from the same bytes after the stored statuses are
            // updated. RadarFl to RadarFr keep the raw bytes, not the encoded levels.
            HandlerMain.radarFl(CommandPackets.encodeSpeedLevel(data[index1] & 0xFF));
            HandlerMain.radarFml(CommandPackets.encodeSpeedLevel(data[index2] & 0xFF));
            HandlerMain.radarFmr(CommandPackets.encodeSpeedLevel(data[index3] & 0xFF));
            HandlerMain.radarFr(CommandPackets.encodeSpeedLevel(data[index4] & 0xFF));
            break;
        }
        case (byte) 0x28:
            // The byte is sign-extended, but each shift is masked to one bit, so bit 7 still reads
            // as 0 or 1. reverseFlag swaps which of bits 6 and 7 goes to params 1 and 2. Bits 0
            // and 1 are not used.
            int doorStatus = data[offset + 0x02];
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, (doorStatus >> 0x06) & 0x01);
                CanbusFactory.sendParam(2, (doorStatus >> 0x07) & 0x01);
            } else {
                CanbusFactory.sendParam(1, (doorStatus >> 0x07) & 0x01);
                CanbusFactory.sendParam(2, (doorStatus >> 0x06) & 0x01);
            }
            // Bits 5, 4, 3 and 2 go to params 4, 3, 5 and 0 in that order, whatever reverseFlag
            // is.
            CanbusFactory.sendParam(4, (doorStatus >> 0x05) & 0x01);
            CanbusFactory.sendParam(3, (doorStatus >> 0x04) & 0x01);
            CanbusFactory.sendParam(5, (doorStatus >> 0x03) & 0x01);
            CanbusFactory.sendParam(0, (doorStatus >> 0x02) & 0x01);
            break;
        case (byte) 0x29:
            // The byte at offset+3 is passed first and the byte at offset+2 second, both unsigned.
            // The other two arguments are fixed at false and 5400.
            CanbusFactory.sendSteerAngleMagnitude15((data[offset + 3] & 0xFF), (data[offset + 2] & 0xFF), false,
                    5400);
            break;
        case (byte) 0x2A: {
            // Reads CanBusState.lastSource. lockState plays no part in this frame.
            int lockState = CanBusState.lastSource;
            // Only these two sources parse frame 0x2A. They are the same values sendCommand
            // checks against lastSource.
            if (lockState != 393359 && lockState != 589967) {
                break;
            }
            byte engineData = data[offset + 0x02];
            byte statusData = data[offset + 0x03];
            byte modeData = data[offset + 0x06];
            // The engine byte maps bits 7, 6, 5, 4, 2, 1 and 0 to params 10, 11, 12, 13, 14, 15
            // and 38. Bit 3 is not read.
            CanbusFactory.sendParam(10, (engineData >> 0x07) & 0x01);
            CanbusFactory.sendParam(11, (engineData >> 0x06) & 0x01);
            CanbusFactory.sendParam(12, (engineData >> 0x05) & 0x01);
            CanbusFactory.sendParam(13, (engineData >> 0x04) & 0x01);
            CanbusFactory.sendParam(14, (engineData >> 0x02) & 0x01);
            CanbusFactory.sendParam(15, (engineData >> 0x01) & 0x01);
            CanbusFactory.sendParam(38, (engineData >> 0x00) & 0x01);
            // Status byte bits 7, 6, 5 and the low nibble go to params 18, 19, 20 and 21, the same
            // mapping as frame 0x21.
            CanbusFactory.sendParam(18, (statusData >> 0x07) & 0x01);
            CanbusFactory.sendParam(19, (statusData >> 0x06) & 0x01);
            CanbusFactory.sendParam(20, (statusData >> 0x05) & 0x01);
            CanbusFactory.sendParam(21, statusData & 0x0F);
            int leftIndex = offset + 0x04;
            byte leftData = data[leftIndex];
            int rightIndex = offset + 0x05;
            byte rightData = data[rightIndex];
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                leftData = data[rightIndex];
                rightData = data[leftIndex];
            }
            int leftTemp = leftData & 0xFF;
            // For example, 254 sends -2 and 255 sends -3, while a raw 0 goes out as plain 0 here.
            if (leftTemp == 254) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, leftTemp);
            }
            int rightTemp = rightData & 0xFF;
            if (rightTemp == 254) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, rightTemp);
            }
            // Two-bit fields taken from bits 4–5 and 0–1.
            CanbusFactory.sendParam(29, (modeData >> 0x04) & 0x03);
            CanbusFactory.sendParam(30, modeData & 0x03);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Unregisters everything onInit may have registered, including the four registrations made
     * only when enabled. Removal relies on the same Runnable instances.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(secondDisplayTask);
        EventSound.NE_VOL_SRC.removeNotify(showCaptionRunnable);
        EventSound.NE_MUTE_SRC.removeNotify(showCaptionRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(secondDisplayTask);
        CanbusFactory.removeFromQueueJ(timeDisplayTask);
        EventReceiver.NE_MCUAIR.removeNotify(titleTask);
    }

    public final void sendSecondDisplayInfo() {
        // A fresh array is built on every call, so any byte not set below stays 0. packet[0] and
        // packet[1] are the fixed header 0xC0, 0x08.
        int[] packet = new int[10];
        packet[0] = 0xC0;
        packet[1] = 0x08;
        // Bytes 2 and 3 are filled first from the source and device type. The switch below writes
        // only bytes 4–9.
        fillSecondDisplayBytes(packet);
        switch (DataMain.sAppId) {
        case 1: {
            // Radio source: frequency, preset and band come from DataRadio.
            int frequency = DataRadio.sFreq;
            int channel = DataRadio.sChannel & 0xFF;
            int band = DataRadio.sBand;
            // Band codes: 0x10000 gives 1, 0x10001 gives 2, 0x10002 gives 0, and 0 or 1 give 0x10.
            if (band == 0x10000) {
                packet[4] = 1;
            } else if (band == 0x10001) {
                packet[4] = 2;
            } else if (band == 0x10002) {
                packet[4] = 0;
            } else if (band == 0) {
                packet[4] = 0x10;
            } else if (band == 1) {
                packet[4] = 0x10;
            }
            // The frequency is sent low byte first. A band not listed leaves byte 4 at 0.
            packet[5] = frequency & 0xFF;
            // For example, frequency 10110 (0x277E) goes out as 0x7E, 0x27.
            packet[6] = (frequency >> 8) & 0xFF;
            // The preset is shown as 1–6. For example, channel 7 gives 1, channel 12 gives 6, and
            // channel 0 gives 0.
            int preset = channel % 6;
            if (preset == 0 && channel != 0) {
                packet[7] = 6;
            } else {
                packet[7] = preset;
            }
            packet[8] = 0;
            packet[9] = 0;
            break;
        }
        case 4:
            // Disc source: device type 1 sends single-byte track numbers and an
            // hours/minutes/seconds time. Other types send 16-bit counts, low byte first, and a
            // minutes/seconds time.
            if (DataDvd.sDeviceType == 1) {
                packet[4] = 0;
                packet[5] = DataDvd.sPlayTrack & 0xFF;
                packet[6] = DataDvd.sTotalTrack & 0xFF;
                // In mode 1 the duration is split into hours, minutes and seconds; for example,
                // 3725 gives 1, 2, 5. Other modes send minutes and seconds; for example, 125 gives
                // 2, 5.
                packet[7] = DataDvd.sPlayTime / 3600;
                packet[8] = DataDvd.sPlayTime % 3600 / 60;
                packet[9] = DataDvd.sPlayTime % 60;
            } else {
                packet[4] = DataDvd.sTotalTrack & 0xFF;
                packet[5] = (DataDvd.sTotalTrack >> 8) & 0xFF;
                packet[6] = DataDvd.sPlayTrack & 0xFF;
                packet[7] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                packet[8] = DataDvd.sPlayTime / 60;
                // Minutes are not capped at 59; for example, 7200 seconds gives 120 as the minutes
                // byte.
                packet[9] = DataDvd.sPlayTime % 60;
            }
            break;
        case 8:
        case 9:
            // Sources 8 and 9 use the DataMain track fields with the same layout as non-type-1
            // disc devices. Source 10 gets header bytes from fillSecondDisplayBytes but has no
            // case here, so its bytes 4–9 stay 0.
            packet[4] = DataMain.sTrack & 0xFF;
            packet[5] = (DataMain.sTrack >> 8) & 0xFF;
            packet[6] = DataMain.sTrackCnt & 0xFF;
            packet[7] = (DataMain.sTrackCnt >> 8) & 0xFF;
            // For example, 95 minutes is sent as 1, 35.
            packet[8] = DataMain.sPlayTime / 60;
            packet[9] = DataMain.sPlayTime % 60;
            break;
        default:
            break;
        }
        // Sources without a case leave bytes 4–9 at 0. The packet is sent with the 0xE3 prefix, 11
        // values in total.
        ToolkitDev.writeMcu(new int[] {
                0xE3, packet[0], packet[1], packet[2], packet[3], packet[4], packet[5], packet[6], packet[7],
                packet[8], packet[9]
        });
    }

    /**
     * Writes only bytes 2 and 3, and is called from sendSecondDisplayInfo with a ten-element
     * array. Sources 2 and 3 share the same pair, as do device types 2 and 3 and sources 8–10.
     */
    public final void fillSecondDisplayBytes(int[] packet) {
        if (packet != null && packet.length >= 3) {
            switch (DataMain.sAppId) {
            case 1:
                packet[2] = 1;
                packet[3] = 1;
                break;
            case 2:
                packet[2] = 11;
                packet[3] = 0;
                break;
            case 3:
                packet[2] = 11;
                packet[3] = 0;
                break;
            case 4:
                // A media mode other than 1–3 leaves bytes 2 and 3 at 0 from the new array.
                if (DataDvd.sDeviceType == 1) {
                    packet[2] = 2;
                    packet[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2) {
                    packet[2] = 8;
                    packet[3] = 0x11;
                } else if (DataDvd.sDeviceType == 3) {
                    packet[2] = 8;
                    packet[3] = 0x11;
                }
                break;
            case 5:
                packet[2] = 7;
                packet[3] = 0x30;
                break;
            case 6:
                packet[2] = 3;
                packet[3] = 0x0;
                break;
            case 7:
                packet[2] = 6;
                packet[3] = 0x12;
                break;
            case 8:
            case 9:
            case 10:
                packet[2] = 8;
                packet[3] = 0x10;
                break;
            default:
                // The default sets both bytes to 0, which a new array already holds.
                packet[2] = 0;
                packet[3] = 0;
                break;
            }
        }
    }

    /**
     * Builds the volume packet 0xE3, 196, 1, volume. It is resent on every volume or mute
     * notification through showCaptionRunnable.
     */
    public final void sendModeState() {
        int[] modeState = new int[3];
        // 音量
        modeState[0] = 196;
        modeState[1] = 1;
        // For example, unmuted volume 20 sends 20, volume 0 sends 128, and volume 40 sends 36
        // whether muted or not.
        modeState[2] = DataSound.sVolSrc;
        // The mute check runs before the clamp. A muted volume above 36 is sent as 36, not 128.
        // Volumes from 1 to 36 go out as they are.
        if (DataSound.sMuteSrc == 0x01 || DataSound.sVolSrc == 0) {
            modeState[2] = 128;
        }
        if (DataSound.sVolSrc > 36) {
            modeState[2] = 36;
        }
        // 227 is 0xE3, the prefix every other packet here starts with.
        ToolkitDev.writeMcu(new int[] {
                227, modeState[0], modeState[1], modeState[2]
        });
    }

    /**
     * 处理特定的按键动作
     */
    public final void handleActionKey(int actionType) {
        // On source 1, keys 1, 2, 3 and 9 send radio commands; on other sources they open the
        // radio. Keys 5, 6 and 10 all hang up.
        switch (actionType) {
        // On source 1, key 1 calls HandlerRadio.update(28, 30). On any other source it only opens
        // the radio page.
        case 1:
            if (DataMain.sAppId != 1) {
                JumpPage.radio();
            } else {
                HandlerRadio.update(28, 30);
            }
            break;
        case 2:
            if (DataMain.sAppId != 1) {
                JumpPage.radio();
            } else {
                HandlerRadio.update(28, 28);
            }
            break;
        case 3:
            if (DataMain.sAppId != 1) {
                JumpPage.radio();
            } else {
                HandlerRadio.update(28, 29);
            }
            break;
        case 4:
            // Keys 4, 14 and 15 hand off to HandlerMain for mode, menu and mute.
            HandlerMain.mcuKeyMode();
            break;
        case 5:
        case 6:
            DataBt.sCmd.hang();
            break;
        case 7:
            // Keys 7 and 8 open the dial page and call JumpPage.va(). Neither checks the current
            // source.
            JumpPage.btPageDialByKey();
            break;
        case 8:
            JumpPage.va();
            break;
        case 9:
            if (DataMain.sAppId != 1) {
                JumpPage.radio();
            } else {
                HandlerRadio.update(28, 27);
            }
            break;
        case 10:
            DataBt.sCmd.hang();
            break;
        case 14:
            HandlerMain.mcuKeyMenu();
            break;
        case 15:
            HandlerMain.mcuKeyVolMute();
            break;
        // This toggles between mode values 1 and 0 based on whether modeIndex is 5.
        case 17:
            if (DataBt.sPhoneState == 5) {
                // Key 17 sends key(1) only in phone state 5 and key(0) in every other state. Key
                // 18 always sends key(1).
                DataBt.sCmd.key(1);
            } else {
                DataBt.sCmd.key(0);
            }
            break;
        case 18:
            DataBt.sCmd.key(1);
            break;
        default:
            break;
        }
    }

    /**
     * 发送命令，特定车型需先映射命令类型，再发送按下和松开
     */
    public final void sendCommand(int commandType) {
        // The source decides the path. The two listed sources map the command and send a two-value
        // pair, while all other sources pass the raw number to cmd once.
        int lastSource = CanBusState.lastSource;
        if (lastSource != 393359 && lastSource != 589967) {
            // The check here is on lastSource, but sendValues chooses its packet by lockState. A
            // single-value array therefore reaches the 0x1B form in lockState 6 or 9, because that
            // branch needs two values.
            cmd(0x00, new int[] {
                    commandType
            }, null, null);
        } else {
            // 依次映射，前一步的结果参与后续判断
            if (commandType == 16) {
                // The mappings run in order and each one sees the result of the ones before it.
                // The results are: 16→8, 13→1, 4 and 5→38, 6→39, 20→6, 21→7, 9 and 12→15, 10→13,
                // 11→14. For example, 9 becomes 12 and then 15, while 20 becomes 6 but is not
                // turned into 39, because the check for 6 has already run. Moving a line changes
                // these results.
                commandType = 8;
            }
            if (commandType == 13) {
                commandType = 1;
            }
            if (commandType == 4) {
                commandType = 5;
            }
            if (commandType == 5) {
                commandType = 38;
            }
            if (commandType == 6) {
                commandType = 39;
            }
            if (commandType == 20) {
                commandType = 6;
            }
            if (commandType == 21) {
                commandType = 7;
            }
            if (commandType == 9) {
                commandType = 12;
            }
            if (commandType == 10) {
                commandType = 13;
            }
            if (commandType == 11) {
                commandType = 14;
            }
            if (commandType == 12) {
                commandType = 15;
            }
            // A press (second value 1) is sent, then a release (second value 0). The two-value
            // form only picks its own packet in lockState 6 or 9; in other states only the first
            // value is used, so the packet goes out twice.
            cmd(0x00, new int[] {
                    commandType, 0x01
            }, null, null);
            cmd(0x00, new int[] {
                    commandType, 0x00
            }, null, null);
        }
    }

    /**
     * Launches the SOS activity from the application object. The 0x95 frame handler calls it when
     * the SOS value changes to 1.
     */
    public final void openSosPage() {
        try {
            // This repeats the top-activity check so that the page is not started a second time
            // when it is already showing.
            if (!CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                // The intent names the package and activity class directly, so no intent filter is
                // needed to resolve it.
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                // Started from App.getInstance() rather than from an activity.
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            // A failed launch is printed and swallowed, so it doesn't escape frame parsing.
            e.printStackTrace();
        }
    }

    /**
     * Reports one slot value to the callback. For example, index 11 reports slotValues[11], the
     * slot setting 34 compares against. Because 102 is the exclusive bound, slotValues needs at
     * least 102 entries for every accepted index.
     */
    @Override
    public void register(IModuleCallback callback, int index, int defaultVar) {
        // 参数范围验证
        if (index >= 0 && index < 102) {
            // Indexes outside 0–101 send nothing.
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * All four arguments are ignored.
     */
    @Override
    public ModuleObject get(int type, int[] data, float[] floatData, String[] strData) {
        // Always returns null.
        return null;
    }
}
