/*
 * Turns a vehicle CAN adapter's byte stream into head-unit state, and turns head-unit requests
 * into adapter and MCU writes. Bytes passed to onReceive build up in rxBuffer. They are cut into
 * frames that start with 46 and carry a length byte and a trailing checksum, and each frame that
 * checks out goes to parseStatusFrame, which fills numbered slots through CanbusFactory and
 * reports outside temperature. parseFrame decodes a second set of command frames into slot
 * updates, key presses, steering and radar levels. Requests enter through cmd, directly or from
 * onSwitchCommand via sendKeyEvent. onInit registers event callbacks that onRelease removes.
 */
package app.canbus;
import app.canbus2.ControlHub.DisplayCommands;
import module.sound.EventSound;
import app.canbus2.CanbusState;
import module.radio.EventRadio;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import app.ObjApp;
import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import dev.EventReceiver;
import android.os.SystemProperties;

import app.canbus2.ControlHub;
import util.log.LogType;
import util.HandlerRemove;
import util.IReceiver;
import util.Print;
import util.ToolkitPlatform;

/**
 * The instance fields keep parser and key-tracking state between calls, so frames split across
 * chunks and knob deltas rely on one instance seeing the stream in order.
 */
public class CanbusController8 extends BaseModule implements IReceiver {

    /**
     * Maps a raw distance byte to a level from 0 to 10 by dividing by 25 and capping. For example
     * 130 gives 5, and 250 through 255 all give 10.
     */
    public static int toLevel(int value) {
        int level = value / 25;
        return level > 10 ? 10 : level;
    }

    /**
     * Fills the last byte with the checksum and writes the frame straight to the CAN port. The
     * checksum is the byte sum from index 1 through the last index, XORed with 255. Callers leave
     * 0 in the last slot, so that slot adds nothing. For example, bytes 1, 2, 0 after the sync
     * byte sum to 3, and 3 ^ 255 = 252. Frames of two bytes or fewer are dropped unsent.
     */
    public static void appendChecksumAndSend(byte[] frame) {
        if (frame == null || frame.length <= 2) {
            return;
        }
        int last = frame.length - 1;
        byte sum = 0;
        for (int i = 1; i <= last; i++) {
            sum += frame[i];
        }
        frame[last] = (byte) (((byte) (sum & 0xFF)) ^ 255);
        ToolkitDev.writeCanbusDirect(frame);
    }

    /**
     * Holds received bytes until whole frames can be parsed. onReceive clears it if a new chunk
     * would not fit.
     */
    public final byte[] rxBuffer = new byte[1024];
    /**
     * rxCount is the number of valid bytes in rxBuffer. frameStart is the scan position. frameEnd
     * is 0 unless a frame is waiting for more bytes; it then holds that frame's checksum index
     * relative to buffer index 0.
     */
    public int rxCount = 0;
    public int frameStart = 0;
    public int frameEnd = 0;
    /**
     * lastHKey is the key byte of the latest command-114 frame. lastHIndex is the row it matched
     * in stateTableH.
     */
    public int lastHKey = 0;
    public int lastHIndex;
    /**
     * Rows pair an incoming key code with the key code passed to CanbusKeys.sendKey in command
     * 114. Rows holding -1 pass -1 on unchanged.
     */
    public int[][] stateTableH = {
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 12},
            new int[]{4, -1},
            new int[]{5, 18},
            new int[]{6, 26},
            new int[]{7, -1},
            new int[]{8, 4},
            new int[]{9, 3},
            new int[]{10, 2},
            new int[]{11, 2},
            new int[]{12, 2},
            new int[]{13, 34},
            new int[]{14, 35},
            new int[]{15, 29},
            new int[]{16, -1},
            new int[]{17, 3},
            new int[]{18, 4},
            new int[]{32, 62}
    };
    /**
     * Last absolute knob positions for command 34, types 1 and 2. Each step difference from these
     * is turned into repeated key presses.
     */
    public int lastCounterI = 0;
    public int lastCounterJ = 0;
    /**
     * Track command-33 key frames. lastNMode is the previous mode byte, and lastNIndex is the
     * matched stateTableN row, or 255 once the key has been released.
     */
    public int lastNKey = 0;
    public int lastNMode = 0;
    public int lastNIndex;
    /**
     * Rows pair an incoming command-33 key code with the key code sent to CanbusKeys when the key
     * is released.
     */
    public int[][] stateTableN = {
            new int[]{1, 25},
            new int[]{6, 6},
            new int[]{9, 12},
            new int[]{16, 16},
            new int[]{32, 1},
            new int[]{36, 54},
            new int[]{43, 5},
            new int[]{48, 18},
            new int[]{51, 24},
            new int[]{52, 18},
            new int[]{53, 26},
            new int[]{57, 25},
            new int[]{59, 2},
            new int[]{66, 38},
            new int[]{75, 21},
            new int[]{95, 13}
    };
    /**
     * Runs on each ACC-on notification. Zeroing the counters makes the next knob frame count its
     * steps from 0.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            lastCounterI = 0;
            lastCounterJ = 0;
        }
    };

    /**
     * Publishes code 98 with value 1 to widgetSlots once per pending report, then clears the flag
     * so the report is not repeated.
     */
    public Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.reportPending == 1) {
                ModuleCallbackList.update(CanbusState.widgetSlots, 98, 1);
                DataMain.reportPending = 0;
            }
        }
    };

    /**
     * The two values alternate in byte 4 of every key frame sent for cmd 50. rollIndex picks which
     * one is used next.
     */
    public int[] rollCodes = {34, 204};
    public int rollIndex = 0;

    /**
     * params[0] picks a switch and params[1] gives the wanted state. Most cases send a toggle key
     * only when the current bit in slotValues differs from the wanted state, so a repeated request
     * sends nothing. Arrays shorter than two entries, and unknown ids, are ignored.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        if (params == null || params.length < 2) {
            return;
        }
        switch (params[0]) {
            case 33:
                if (params[1] != 0) {
                    // The low nibble of slot 102 counts as on when nonzero. Turning on sends 20
                    // only from 0, and turning off sends 1 only from a nonzero value.
                    if ((CanbusState.slotValues[102] & 15) == 0) {
                        sendKeyEvent(20);
                    }
                    break;
                }
                if ((CanbusState.slotValues[102] & 15) > 0) {
                    sendKeyEvent(1);
                }
                break;
            case 34:
                if (params[1] != 0) {
                    // Checks bit 1 of slot 104. For example, a value of 0b10 means already on, so
                    // turning on sends nothing and turning off sends 16.
                    if (((CanbusState.slotValues[104] >> 1) & 1) == 0) {
                        sendKeyEvent(16);
                    }
                    break;
                }
                if (((CanbusState.slotValues[104] >> 1) & 1) == 1) {
                    sendKeyEvent(16);
                }
                break;
            case 35:
                if (params[1] != 0) {
                    if ((CanbusState.slotValues[104] & 1) == 0) {
                        sendKeyEvent(2);
                    }
                    break;
                }
                if ((CanbusState.slotValues[104] & 1) == 1) {
                    sendKeyEvent(2);
                }
                break;
            case 36:
                if (params[1] != 0) {
                    if (((CanbusState.slotValues[104] >> 7) & 1) == 0) {
                        sendKeyEvent(3);
                    }
                    break;
                }
                if (((CanbusState.slotValues[104] >> 7) & 1) == 1) {
                    sendKeyEvent(3);
                }
                break;
            case 37:
                if (params[1] != 0) {
                    if (((CanbusState.slotValues[104] >> 6) & 1) == 0) {
                        sendKeyEvent(4);
                    }
                    break;
                }
                if (((CanbusState.slotValues[104] >> 6) & 1) == 1) {
                    sendKeyEvent(4);
                }
                break;
            case 38:
                // Only 0 and 1 are handled here. Any other params[1] value sends no key.
                if (params[1] == 0) {
                    if (((CanbusState.slotValues[105] >> 1) & 1) == 1) {
                        sendKeyEvent(6);
                    }
                } else if (params[1] == 1) {
                    if (((CanbusState.slotValues[105] >> 1) & 1) == 0) {
                        sendKeyEvent(6);
                    }
                }
                break;
            case 39:
                // -1 sends 20, and every other value, including 0, sends 21.
                if (params[1] == -1) {
                    sendKeyEvent(20);
                } else {
                    sendKeyEvent(21);
                }
                break;
            case 41:
                if (params[1] != 0) {
                    sendKeyEvent(9);
                } else {
                    sendKeyEvent(10);
                }
                break;
            case 42:
                if (params[1] != 0) {
                    sendKeyEvent(11);
                } else {
                    sendKeyEvent(12);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key event through cmd 50, so it goes out both as a checksummed CAN frame and as an
     * MCU command.
     */
    public final void sendKeyEvent(int event) {
        cmd(50, new int[]{event}, null, null);
    }

    /**
     * The settings chosen depend on lockState. Value 2 enables the extra option, value 1 enables
     * switch commands for ids 33 through 42, and any other value enables the fallback. Every
     * branch uses the same package name.
     */
    @Override
    public void onInit() {
        settings.extraEnabled = 0;
        settings.fallbackEnabled = 0;
        settings.firstOption = 1;
        settings.secondOption = 1;
        if (CanBusState.lockState == 2) {
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.switchEnabled = 0;
            settings.fallbackMode = 0;
            settings.extraEnabled = 1;
        } else if (CanBusState.lockState == 1) {
            settings.switchEnabled = 1;
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.fallbackMode = 0;
            settings.switchCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        } else {
            settings.switchEnabled = 0;
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.fallbackMode = 1;
            settings.fallbackEnabled = 1;
        }
        // Registered before the enabled check, so knob counters are reset on ACC-on even when the
        // display hooks below are skipped.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        // Display updates are hooked to volume, mute and radio events only when CanbusState
        // reports enabled. onRelease removes these hooks.
        if (CanbusState.isEnabled()) {
            CanbusFactory.addToQueueJ(DisplayCommands.timeTask);
            EventSound.NE_VOL_SRC.addNotify(DisplayCommands.statusTask, 0);
            EventSound.NE_MUTE_SRC.addNotify(DisplayCommands.statusTask, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(DisplayCommands.timeTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(DisplayCommands.timeTask, 1);
        }
    }

    /**
     * Commands 0 to 15 map to the same MCU action, except that 2, 3, 11 and 12 swap pairwise when
     * reverseFlag is nonzero. Command 49 writes its value without the delayed reset, and command
     * 50 also sends CAN key frames. Other codes do nothing.
     */
    @Override
    public void cmd(final int cmd, final int[] values, final float[] fValues, final String[] sValues) {
        switch (cmd) {
            case 0:
                sendCommand(0);
                break;
            case 1:
                sendCommand(1);
                break;
            case 2:
                // With reverseFlag set, 2 is sent as 11 and 3 as 12, and the reverse holds in the
                // cases for 11 and 12.
                if (CanBusState.reverseFlag == 0) {
                    sendCommand(2);
                } else {
                    sendCommand(11);
                }
                break;
            case 3:
                if (CanBusState.reverseFlag == 0) {
                    sendCommand(3);
                } else {
                    sendCommand(12);
                }
                break;
            case 4:
                sendCommand(4);
                break;
            case 5:
                sendCommand(5);
                break;
            case 6:
                sendCommand(6);
                break;
            case 7:
                sendCommand(7);
                break;
            case 8:
                sendCommand(8);
                break;
            case 9:
                sendCommand(9);
                break;
            case 10:
                sendCommand(10);
                break;
            case 11:
                if (CanBusState.reverseFlag == 0) {
                    sendCommand(11);
                } else {
                    sendCommand(2);
                }
                break;
            case 12:
                if (CanBusState.reverseFlag == 0) {
                    sendCommand(12);
                } else {
                    sendCommand(3);
                }
                break;
            case 13:
                sendCommand(13);
                break;
            case 14:
                sendCommand(14);
                break;
            case 15:
                sendCommand(15);
                break;
            // Writes the raw value directly. Unlike sendCommand, this does not schedule the
            // follow-up write of 0.
            case 49:
                ToolkitDev.writeMcu(227, 2, -45, (byte) values[0], 0);
                break;
            case 50:
                // The same frame is sent three times with the current rolling value. Each call to
                // appendChecksumAndSend gets its own new array because the checksum is written
                // into it.
                if (values != null && values.length > 0) {
                    appendChecksumAndSend(new byte[]{46, 51, 5, (byte) values[0], (byte) rollCodes[rollIndex % 2], 37, 13, -86, 0});
                    appendChecksumAndSend(new byte[]{46, 51, 5, (byte) values[0], (byte) rollCodes[rollIndex % 2], 37, 13, -86, 0});
                    appendChecksumAndSend(new byte[]{46, 51, 5, (byte) values[0], (byte) rollCodes[rollIndex % 2], 37, 13, -86, 0});
                    // Flips between 0 and 1 so that consecutive cmd 50 calls alternate between 34
                    // and 204.
                    rollIndex = (rollIndex + 1) % 2;
                }
                // Here the swap applies only when reverseFlag is exactly 1. Any other value is
                // sent unchanged.
                if (CanBusState.reverseFlag == 1) {
                    switch (values[0]) {
                        case 2:
                            sendCommand(11);
                            break;
                        case 3:
                            sendCommand(12);
                            break;
                        case 11:
                            sendCommand(2);
                            break;
                        case 12:
                            sendCommand(3);
                            break;
                        default:
                            sendCommand(values[0]);
                            break;
                    }
                } else {
                    sendCommand(values[0]);
                }
                break;
        }
    }

    /**
     * Writes the action to the MCU, then schedules delayedSendTask to write 0 after 200 ms. Each
     * action is therefore followed by a reset to 0.
     */
    public final void sendCommand(int action) {
        ToolkitDev.writeMcu(227, 2, -45, (byte) action, 0);
        HandlerRemove.getInstance().postDelayed(this.delayedSendTask, 200L);
    }

    /**
     * Writes action 0 to the MCU. sendCommand posts it 200 ms after each command.
     */
    public Runnable delayedSendTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 2, -45, 0, 0);
        }
    };

    /**
     * Dispatches on the command byte at offset + 1. Fields sit at fixed offsets from offset, and
     * len is not used to check them.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        byte cmd = data[offset + 1];
        switch (cmd) {

            // Copies door-style flag bits into slots 0 to 5. The bit positions and byte depend on
            // lock state and screen type, and slots 1 and 2 swap when reverseFlag is nonzero.
            case 18: {
                // For lock states 1, 4 and 5, or a screen-port platform, the flags come from byte
                // 4 and six slots are set. Otherwise they come from byte 5 and only four slots are
                // set.
                if (CanBusState.lockState != 1 && CanBusState.lockState != 4 && CanBusState.lockState != 5 && !ToolkitPlatform.isScreenPort()) {
                    byte flags = data[offset + 5];
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.updateValue(1, (flags >> 6) & 1);
                        CanbusFactory.updateValue(2, (flags >> 5) & 1);
                    } else {
                        CanbusFactory.updateValue(1, (flags >> 5) & 1);
                        CanbusFactory.updateValue(2, (flags >> 6) & 1);
                    }
                    CanbusFactory.updateValue(3, (flags >> 4) & 1);
                    CanbusFactory.updateValue(4, (flags >> 3) & 1);
                } else {
                    byte flags = data[offset + 4];
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.updateValue(1, (flags >> 7) & 1);
                        CanbusFactory.updateValue(2, (flags >> 6) & 1);
                    } else {
                        CanbusFactory.updateValue(1, (flags >> 6) & 1);
                        CanbusFactory.updateValue(2, (flags >> 7) & 1);
                    }
                    CanbusFactory.updateValue(3, (flags >> 5) & 1);
                    CanbusFactory.updateValue(4, (flags >> 4) & 1);
                    CanbusFactory.updateValue(5, (flags >> 3) & 1);
                    CanbusFactory.updateValue(0, (flags >> 2) & 1);
                }
                return;
            }

            // Sends a key only when a held key is released, meaning the mode changes from 1 or 2
            // to 0. For example, key 9 matches row 2, and its release sends code 12 with 0 and
            // then 1.
            case 33:
                byte keyCode = data[offset + 2];
                byte mode = data[offset + 3];
                this.lastNKey = keyCode & 255;
                int index = 0;
                // A linear search. If the code is not in the table, lastNIndex keeps its old
                // value.
                while (index < this.stateTableN.length) {
                    if (this.lastNKey == this.stateTableN[index][0]) {
                        if (this.lastNKey != 0) {
                            this.lastNIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                if (this.lastNMode != mode) {
                    // key released: send a press/release pair for the last key
                    if ((this.lastNMode == 1 || this.lastNMode == 2) && mode == 0) {
                        // 255 marks that the release for the current press has already been sent,
                        // so a second mode change to 0 sends nothing.
                        if (this.lastNIndex < this.stateTableN.length && this.lastNIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.stateTableN[this.lastNIndex][1], 0);
                            ControlHub.CanbusKeys.sendKey(this.stateTableN[this.lastNIndex][1], 1);
                        }
                        this.lastNIndex = 255;
                    }
                    this.lastNMode = mode;
                }
                return;

            // Knob frames carry an absolute position. The difference from the stored position is
            // replayed as one key-0 press per step, then one key-1 event. For example, type 1
            // going from 3 to 5 sends key 7 with 0 twice, then once with 1.
            case 34:
                byte knobType = data[offset + 2];
                byte knobValue = data[offset + 3];
                switch (knobType) {
                    case 1:
                        if (knobValue != this.lastCounterI) {
                            if (knobValue <= this.lastCounterI) {
                                if (knobValue < this.lastCounterI) {
                                    for (int step = 0; step < this.lastCounterI - knobValue; step++) {
                                        ControlHub.CanbusKeys.sendKey(8, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(8, 1);
                                }
                            } else {
                                for (int step = 0; step < knobValue - this.lastCounterI; step++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            }
                            this.lastCounterI = knobValue;
                            return;
                        }
                        return;
                    case 2:
                        if (knobValue != this.lastCounterJ) {
                            if (knobValue <= this.lastCounterJ) {
                                if (knobValue < this.lastCounterJ) {
                                    for (int step = 0; step < this.lastCounterJ - knobValue; step++) {
                                        ControlHub.CanbusKeys.sendKey(30, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(30, 1);
                                }
                            } else {
                                for (int step = 0; step < knobValue - this.lastCounterJ; step++) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(31, 1);
                            }
                            this.lastCounterJ = knobValue;
                            return;
                        }
                        return;
                    default:
                        return;
                }

            // Combines bytes 4 and 5 as a big-endian 16-bit value. For example, 0x01 and 0x2C give
            // 300 for slot 1032.
            case 50:
                CanbusFactory.updateValues(1032, new int[]{((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255)});
                break;

            // Ignored unless CanbusState is enabled. A key that is known and nonzero is sent as a
            // 0/1 pair on every such frame, not only when the key changes.
            case 114:
                if (CanbusState.isEnabled()) {
                    this.lastHKey = data[offset + 4] & 255;
                    int tableIndex = 0;
                    while (tableIndex < this.stateTableH.length) {
                        if (this.lastHKey == this.stateTableH[tableIndex][0]) {
                            if (this.lastHKey != 0) {
                                this.lastHIndex = tableIndex;
                            }
                            break;
                        }
                        tableIndex++;
                    }
                    // tableIndex equals the table length when the key was not found, which also
                    // covers a key value of 0.
                    if (this.lastHKey != 0 && tableIndex < this.stateTableH.length) {
                        ControlHub.CanbusKeys.sendKey(this.stateTableH[this.lastHIndex][1], 0);
                        ControlHub.CanbusKeys.sendKey(this.stateTableH[this.lastHIndex][1], 1);
                    }
                    // Passes the two steering bytes unsigned, together with the constant 140.
                    CanbusFactory.sendSteerAnglePair(data[offset + 6] & 255, data[offset + 7] & 255, 140);
                    // Bytes 8 to 11 are the rear sensors and 12 to 15 the front ones, each scaled
                    // to 0 to 10 by toLevel.
                    HandlerMain.radarRl(toLevel(data[offset + 8] & 255));
                    HandlerMain.radarRml(toLevel(data[offset + 9] & 255));
                    HandlerMain.radarRmr(toLevel(data[offset + 10] & 255));
                    HandlerMain.radarRr(toLevel(data[offset + 11] & 255));
                    HandlerMain.radarFl(toLevel(data[offset + 12] & 255));
                    HandlerMain.radarFml(toLevel(data[offset + 13] & 255));
                    HandlerMain.radarFmr(toLevel(data[offset + 14] & 255));
                    HandlerMain.radarFr(toLevel(data[offset + 15] & 255));
                    return;
                }
                return;

            // Single bits from bytes 2, 3 and 6 go to their slots. Bytes 4 and 5 become slots 27
            // and 28, and the low nibble of byte 6 becomes slot 21.
            case 115:
                byte firstFlags = data[offset + 2];
                CanbusFactory.updateValue(1014, (firstFlags >> 7) & 1);
                CanbusFactory.updateValue(10, (firstFlags >> 6) & 1);
                CanbusFactory.updateValue(16, (firstFlags >> 5) & 1);
                CanbusFactory.updateValue(12, (firstFlags >> 4) & 1);
                CanbusFactory.updateValue(13, (firstFlags >> 3) & 1);
                CanbusFactory.updateValue(14, (firstFlags >> 2) & 1);
                byte secondFlags = data[offset + 3];
                CanbusFactory.updateValue(53, (secondFlags >> 7) & 1);
                CanbusFactory.updateValue(11, (secondFlags >> 6) & 1);
                CanbusFactory.updateValue(65, (secondFlags >> 4) & 1);
                // When the system property is true, bytes 4 and 5 swap, so byte 5 feeds slot 27
                // and byte 4 feeds slot 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte firstValue = data[offset + 5];
                    switch (firstValue) {
                        // Special byte values map to negative codes: 0xFF gives -3, 0 gives -1 and
                        // 1 gives -2. Any other value is stored unsigned.
                        case -1:
                            CanbusFactory.updateValue(27, -3);
                            break;
                        case 0:
                            CanbusFactory.updateValue(27, -1);
                            break;
                        case 1:
                            CanbusFactory.updateValue(27, -2);
                            break;
                        default:
                            CanbusFactory.updateValue(27, firstValue & 255);
                            break;
                    }
                    byte secondValue = data[offset + 4];
                    switch (secondValue) {
                        case -1:
                            CanbusFactory.updateValue(28, -3);
                            break;
                        case 0:
                            CanbusFactory.updateValue(28, -1);
                            break;
                        case 1:
                            CanbusFactory.updateValue(28, -2);
                            break;
                        default:
                            CanbusFactory.updateValue(28, secondValue & 255);
                            break;
                    }
                } else {
                    byte firstValue = data[offset + 4];
                    switch (firstValue) {
                        case -1:
                            CanbusFactory.updateValue(27, -3);
                            break;
                        case 0:
                            CanbusFactory.updateValue(27, -1);
                            break;
                        case 1:
                            CanbusFactory.updateValue(27, -2);
                            break;
                        default:
                            CanbusFactory.updateValue(27, firstValue & 255);
                            break;
                    }
                    byte secondValue = data[offset + 5];
                    switch (secondValue) {
                        case -1:
                            CanbusFactory.updateValue(28, -3);
                            break;
                        case 0:
                            CanbusFactory.updateValue(28, -1);
                            break;
                        case 1:
                            CanbusFactory.updateValue(28, -2);
                            break;
                        default:
                            CanbusFactory.updateValue(28, secondValue & 255);
                            break;
                    }
                }
                byte modeFlags = data[offset + 6];
                CanbusFactory.updateValue(20, (modeFlags >> 6) & 1);
                CanbusFactory.updateValue(19, (modeFlags >> 5) & 1);
                CanbusFactory.updateValue(18, (modeFlags >> 4) & 1);
                // The nibble is 0 to 15 and is capped at 7. For example, 0x2C gives 12, which is
                // stored as 7.
                byte level = (byte) (modeFlags & 15);
                if (level < 0) {
                    level = 0;
                } else if (level > 7) {
                    level = 7;
                }
                CanbusFactory.updateValue(21, level);
                break;
        }

    }

    /**
     * Decodes a verified frame whose command byte sits at offset. Bytes 2 to 7 are stored raw in
     * slots 100 to 105, then decoded into slots 27, 28, 21, 18 to 20, 13, 11, 14, 65 and 12, and
     * byte 9 into an outside temperature.
     */
    public void parseStatusFrame(byte[] data, int offset, int len) {
        // Requires the command byte to be 85 and at least ten bytes from offset. Anything else is
        // skipped silently.
        if (data == null || offset < 0 || offset + 9 >= data.length || data[offset] != 85) {
            return;
        }
        byte firstValue = data[offset + 2];
        byte secondValue = data[offset + 3];
        byte modeByte = data[offset + 4];
        byte statusByte = data[offset + 5];
        byte switchBits = data[offset + 6];
        byte extraBits = data[offset + 7];
        byte rawReading = data[offset + 9];
        // The raw copies in slots 102, 104 and 105 are the ones onSwitchCommand reads to decide
        // whether a toggle is needed.
        CanbusFactory.updateValues(100, new int[]{firstValue & 255});
        CanbusFactory.updateValue(101, secondValue & 255);
        CanbusFactory.updateValue(102, modeByte & 255);
        CanbusFactory.updateValue(103, statusByte & 255);
        CanbusFactory.updateValue(104, switchBits & 255);
        CanbusFactory.updateValue(105, extraBits & 255);
        // The property swaps only the decoded slots 27 and 28. The raw slots 100 and 101 above
        // keep the frame order.
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            firstValue = data[offset + 3];
            secondValue = data[offset + 2];
        }
        // 16 maps to -2, 80 to -3 and anything below 16 to -1. Other values are stored as the byte
        // itself.
        switch (firstValue & 255) {
            case 16:
                CanbusFactory.updateValue(27, -2);
                break;
            case 80:
                CanbusFactory.updateValue(27, -3);
                break;
            default:
                if ((firstValue & 255) < 16) {
                    CanbusFactory.updateValue(27, -1);
                    break;
                } else {
                    CanbusFactory.updateValue(27, firstValue);
                    break;
                }
        }
        switch (secondValue & 255) {
            case 16:
                CanbusFactory.updateValue(28, -2);
                break;
            case 80:
                CanbusFactory.updateValue(28, -3);
                break;
            default:
                if ((secondValue & 255) < 16) {
                    CanbusFactory.updateValue(28, -1);
                    break;
                } else {
                    CanbusFactory.updateValue(28, secondValue);
                    break;
                }
        }
        // The low nibble of the mode byte goes to slot 21 as it is, with no cap, unlike command
        // 115.
        CanbusFactory.updateValue(21, modeByte & 15);
        int state18;
        int state19;
        int state20;
        // The high nibble selects a fixed pattern for slots 18, 19 and 20. For example, 4 gives 1,
        // 0, 1. 0 and any value above 7 clear all three.
        switch ((modeByte >> 4) & 15) {
            case 1:
                state18 = 0;
                state19 = 1;
                state20 = 0;
                break;
            case 2:
                state18 = 0;
                state19 = 1;
                state20 = 1;
                break;
            case 3:
                state18 = 0;
                state19 = 0;
                state20 = 1;
                break;
            case 4:
                state18 = 1;
                state19 = 0;
                state20 = 1;
                break;
            case 5:
                state18 = 1;
                state19 = 1;
                state20 = 0;
                break;
            case 6:
                state18 = 1;
                state19 = 0;
                state20 = 0;
                break;
            case 7:
                state18 = 1;
                state19 = 1;
                state20 = 1;
                break;
            default:
                state18 = 0;
                state19 = 0;
                state20 = 0;
                break;
        }
        CanbusFactory.updateValue(18, state18);
        CanbusFactory.updateValue(19, state19);
        CanbusFactory.updateValue(20, state20);
        // Bits 0, 1, 2 and 5 of byte 6 become single-bit slots. Byte 7 contributes its low two
        // bits to slot 12.
        CanbusFactory.updateValue(13, switchBits & 1);
        CanbusFactory.updateValue(11, (switchBits >> 1) & 1);
        CanbusFactory.updateValue(14, (switchBits >> 2) & 1);
        CanbusFactory.updateValue(65, (switchBits >> 5) & 1);
        CanbusFactory.updateValue(12, extraBits & 3);
        // rawReading is signed and scaled by 10. Below 400 the result is 600 + scaled, so raw 30
        // gives 900. From 400 to 1250 it is scaled + 600, so raw 50 gives 1100. Values above 1250
        // leave reading at 0.
        int scaled = rawReading * 10;
        int reading = 0;
        if (scaled < 400) {
            reading = 1000 - (400 - scaled);
        } else if (scaled >= 400 && scaled <= 1250) {
            scaled += 1000;
            reading = scaled - 400;
        }
        // Only readings above 600 are reported, so raw values of 0 or below, and raw 126 or 127,
        // send nothing.
        if (reading > 600) {
            HandlerMain.tempOut(reading);
        }
    }

    /**
     * Pushes the current value of the requested slot to the new callback right away. Codes outside
     * 0 to 105 are ignored.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        if (updateCode < 0 || updateCode >= 106) {
            return;
        }
        ModuleCallbackList.update(callback, updateCode, CanbusState.slotValues[updateCode]);
    }

    /**
     * No values are served through get, and every call returns null.
     */
    @Override
    public ModuleObject get(final int code, final int[] iData, final float[] fData, final String[] sData) {
        return null;
    }

    /**
     * Removes the notifications added in onInit, and also removes reportTask from routeKey.
     */
    @Override
    public void onRelease() {
        EventReceiver.routeKey.removeNotify(this.reportTask);
        CanbusFactory.removeFromQueueJ(DisplayCommands.timeTask);
        EventSound.NE_VOL_SRC.removeNotify(DisplayCommands.statusTask);
        EventSound.NE_MUTE_SRC.removeNotify(DisplayCommands.statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(DisplayCommands.timeTask);
        EventRadio.NE_RADIO_BAND.removeNotify(DisplayCommands.timeTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
    }

    /**
     * Every non-null chunk is logged as hex before the empty check. Frames are 46, a command byte,
     * a length byte, that many data bytes and a checksum. The checksum is the byte sum from the
     * command byte up to the byte before it, XORed with 0xFF.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (data == null || data.length <= 0) {
            return;
        }
        // If the chunk would overflow rxBuffer, all held bytes, including any half-received frame,
        // are discarded first.
        if (this.rxCount + data.length > this.rxBuffer.length) {
            this.rxCount = 0;
            this.frameStart = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(data, 0, this.rxBuffer, this.rxCount, data.length);
        this.rxCount += data.length;
        // finish a frame left incomplete by the previous chunk (it starts at index 0)
        if (this.frameEnd != 0) {
            if (this.frameEnd >= this.rxCount) {
                return;
            }
            // A pending frame was moved to index 0 during the previous compaction, so its checksum
            // covers indices 1 up to frameEnd.
            byte sum = this.rxBuffer[1];
            for (int pos = 2; pos < this.frameEnd; pos++) {
                sum += this.rxBuffer[pos];
            }
            if (((byte) (sum ^ 0xff)) == this.rxBuffer[this.frameEnd]) {
                // The length passed counts the data bytes plus the command and length bytes.
                parseStatusFrame(this.rxBuffer, 1, (this.rxBuffer[2] & 0xFF) + 2);
                this.frameStart = this.frameEnd + 1;
            } else {
                // On a checksum mismatch, scanning restarts just after the sync byte and the
                // stored length, so a later sync byte can still be found.
                this.frameStart = 2;
            }
            this.frameEnd = 0;
        }
        // Stopping two bytes early ensures the length byte at frameStart + 2 has arrived before it
        // is read.
        int scanLimit = this.rxCount - 2;
        while (this.frameStart < scanLimit) {
            if (this.rxBuffer[this.frameStart] == 46) {
                if (this.frameEnd > 512) {
                    this.frameEnd = 0;
                } else {
                    // The checksum index is the length plus 3 past the sync byte. For example, a
                    // frame at 10 with length 6 has its checksum at 19.
                    this.frameEnd = (this.rxBuffer[this.frameStart + 2] & 0xFF) + this.frameStart + 3;
                    if (this.frameEnd >= this.rxCount) {
                        // incomplete frame: keep its end relative to the frame start
                        this.frameEnd -= this.frameStart;
                        break;
                    }
                    byte sum = this.rxBuffer[this.frameStart + 1];
                    for (int pos = this.frameStart + 2; pos < this.frameEnd; pos++) {
                        sum += this.rxBuffer[pos];
                    }
                    if (((byte) (sum ^ 0xff)) == this.rxBuffer[this.frameEnd]) {
                        parseStatusFrame(this.rxBuffer, this.frameStart + 1, (this.rxBuffer[this.frameStart + 2] & 0xFF) + 2);
                        // Together with the increment at the end of the loop, this moves the scan
                        // to the byte just after the checksum.
                        this.frameStart = this.frameEnd;
                    } else {
                        this.frameStart++;
                    }
                    this.frameEnd = 0;
                }
            }
            this.frameStart++;
        }
        // Shifts unparsed bytes to the front so that a partial frame starts at index 0. This
        // matches the relative frameEnd kept for it.
        if (this.frameStart != 0) {
            this.rxCount -= this.frameStart;
            if (this.rxCount != 0) {
                byte[] buffer = this.rxBuffer;
                System.arraycopy(buffer, this.frameStart, buffer, 0, this.rxCount);
            }
            this.frameStart = 0;
        }
    }
}
