/*
 * Connects one vehicle panel's bus frames to the rest of the application in both directions.
 * parseFrame switches on the first payload byte and turns bit fields into numbered parameters
 * through CanbusFactory.sendParam, radar values into HandlerMain calls, and key frames into
 * CanbusKeys states. onSwitchCommand and cmd go the other way, turning UI requests into MCU writes
 * through ToolkitDev.writeMcu. onInit registers the Runnable fields on event and timer sources and
 * onRelease removes the same set, so the two lists must change together. A level kept in mSph slot
 * 1 is sent to the MCU again by tickTask after the ACC-on event fires.
 */
package app.canbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ToolkitApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.sound.EqChannels;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;
import module.canbus.HandlerCanbus;
import module.radio.EventRadio;
import app.ObjApp;

/**
 * CAN bus climate panel handler.
 */
public class ClimateController11 extends BaseModule {
    /**
     * Static, so every instance shares it: the last level passed to applyLevel, compared there
     * with the stored value to decide whether to save.
     */
    public static int throttleShort;
    /**
     * Priority passed with every addNotify call in onInit.
     */
    public final int priority = 1;
    /**
     * Key code read from byte 2 of the most recent type-32 frame.
     */
    public int CanKey = 0;
    // pairs of {panel key code, key id}
    public int[][] KeyCanKeyTable = { new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 13}, new int[]{12, 0}, new int[]{13, 27}, new int[]{14, 28}};
    /**
     * Row of KeyCanKeyTable from the last type-32 frame whose code matched, or 255 when none is
     * pending. A tid 0 frame reports this row even if its own code matches nothing.
     */
    public int matchIndex = 255;
    /**
     * Set by each 0xAB frame. While it is true, frames 34 and 35 are ignored, so the radar values
     * taken from 0xAB are not overwritten until stopTask clears it.
     */
    public boolean busy = false;
    /**
     * Runs left for tickTask. Both stopTask and tickTask's last run reset it to 5.
     */
    public int countdown = 0;
    /**
     * Preferences stored under the class's simple name. Slot 1 holds the level written by
     * applyLevel.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Runs on each NE_ACC_ON notification (registered in onInit) and starts a new tick sequence.
     */
    public Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            // With countdown at 5 and tickTask decrementing before it tests, successive runs write
            // to the MCU at counts 4, 3, 2 and 1, and the fifth run cancels the task.
            CanbusKeys.scheduleTask(tickTask);
            countdown = 5;
            busy = false;
        }
    };
    /**
     * Repeated task that sends the ACC state to the MCU and, while ACC is on, sends the saved
     * level again.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                // The ACC state goes out on every run that has counts left, whether it is on or
                // off.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Sends the level again only while sAccOn is 1. If nothing has been stored,
                    // get returns the default 0, and 0 is what gets sent.
                    applyLevel(mSph.get(1, 0));
                    return;
                }
                return;
            }
            // Reached when the count hits 0: stops the repeats and leaves countdown ready for the
            // next sequence.
            CanbusKeys.cancelTask(tickTask);
            countdown = 5;
        }
    };
    /**
     * Sends a time frame whenever radio frequency or band, track, play time or active app changes
     * (see onInit).
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendTimeFrame();
        }
    };
    /**
     * Sends the capped level on every timerD and timerE notification.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendCappedLevelB();
        }
    };
    /**
     * Sends the local minute and hour, plus a flag that is 1 when the system uses 24-hour format.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Built with the current timezone so that hour and minute are local time, not UTC.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            ToolkitDev.writeMcu(227, 201, 3, time.minute, time.hour, is24Hour ? 1 : 0);
        }
    };

    /**
     * Gives no data through this query path: every call returns null.
     */
    @Override
    public ModuleObject get(int type2, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void onSwitchCommand(int[] codes) {
        // Both entries are read below, so any shorter array is dropped.
        if (codes == null || codes.length < 2) {
            return;
        }
        int code = codes[0];
        ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + codes[0] + "      value = " + codes[1]);
        // Codes listed in keyCodes that have no case here (37, 38, 41, 42, 68) send nothing.
        switch (code) {
            case 33:
                if (codes[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendLevel(0, 128);
                        break;
                    }
                } else if (CanBusState.slotValues[10] == 1) {
                    sendLevel(0, 128);
                    break;
                }
                break;
            case 34:
                if (codes[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendLevel(0, 2);
                        break;
                    }
                } else if (CanBusState.slotValues[11] == 1) {
                    sendLevel(0, 2);
                    break;
                }
                break;
            case 35:
                if (codes[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendLevel(0, 32);
                        break;
                    }
                } else if (CanBusState.slotValues[13] == 1) {
                    sendLevel(0, 32);
                    break;
                }
                break;
            case 36:
                if (codes[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendLevel(2, 160);
                        break;
                    }
                } else if (CanBusState.slotValues[65] == 1) {
                    sendLevel(2, 160);
                    break;
                }
                break;
            // Steps slot 21 by one in the direction given by codes[1] and clamps the result to
            // 1..7. Example: slot 3 stepped up gives 4, which is sent as 4<<4 = 64. Slot 7 stepped
            // up stays 7 and is sent as 112.
            case 39:
                if (codes[1] != 0) {
                    int value = CanBusState.slotValues[21] + 1;
                    if (value > 7) {
                        value = 7;
                    }
                    // The value travels in the high nibble of byte 1. Masking with 240 keeps only
                    // those bits.
                    sendLevel(1, (value << 4) & 240);
                    break;
                } else {
                    int value2 = CanBusState.slotValues[21] - 1;
                    if (value2 < 1) {
                        value2 = 1;
                    }
                    sendLevel(1, (value2 << 4) & 240);
                    break;
                }
        }
    }

    /**
     * Sets the module settings, then hooks each Runnable to its source. onRelease must undo every
     * registration made here.
     */
    @Override
    public void onInit() {
        this.mSph.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.initialState = 0;
        this.settings.defaultVisible = 1;
        this.settings.allowBackground = 1;
        this.settings.keepAlive = 1;
        this.settings.hideOnStart = 0;
        this.settings.singleInstance = 0;
        EventMain.NE_ACC_ON.addNotify(this.stopTask, this.priority);
        // The clock task is queued rather than tied to an event, so it is removed with
        // removeFromQueueJ in onRelease.
        CanbusFactory.addToQueueJ(this.clockTask);
        EqChannels.timerD.addNotify(this.statusTask, this.priority);
        EqChannels.timerE.addNotify(this.statusTask, this.priority);
        EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, this.priority);
        EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, this.priority);
        EventMain.NE_PLAY_TRACK.addNotify(this.refreshTask, this.priority);
        EventMain.NE_PLAY_TIME.addNotify(this.refreshTask, this.priority);
        EventMain.NE_APP_ID.addNotify(this.refreshTask, this.priority);
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
    }

    @Override
    public void cmd(int pos, int[] values, float[] floats, String[] strings) {
        switch (pos) {
            case 0:
                if (values != null && values.length > 5) {
                    // -57 has the same low eight bits as 199, the command id sendLevel writes.
                    ToolkitDev.writeMcu(227, -57, 6, values[0], values[1], values[2], values[3], values[4], values[5]);
                    return;
                }
                return;
            case 1:
                if (values[0] == 153) {
                    // applyLevel writes the same -56/153 MCU frame the else branch would, and adds
                    // the parameter update and the saved value.
                    applyLevel(values[1]);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -56, 2, values[0], values[1]);
                    return;
                }
            case 2:
                ToolkitDev.writeMcu(227, -112, 1, values[0]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, -53, 2, values[0], values[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int payloadOffset, int totalLength) {
        switch (Byte.toUnsignedInt(buffer[payloadOffset])) {
            case 0xAB:
                // Marks that 0xAB frames are arriving, which makes the 34 and 35 cases return
                // early.
                busy = true;
                // Four 2-bit front values share one byte: A is bits 0–1, B bits 2–3, D bits 4–5
                // and C bits 6–7. Example: 0x64 gives A=0, B=1, D=2, C=1.
                int swingFront = Byte.toUnsignedInt(buffer[payloadOffset + 6]);
                int levelA2 = (swingFront >> 0) & 3;
                int levelB2 = (swingFront >> 2) & 3;
                int levelC2 = (swingFront >> 6) & 3;
                int levelD2 = (swingFront >> 4) & 3;
                // All zero hides the radar. Otherwise, if any front value differs from the stored
                // one and sHostBackcar is 0, the radar is shown, radarnum is set to 4 and
                // countdownTask is scheduled.
                if (levelA2 == 0 && levelB2 == 0 && levelC2 == 0 && levelD2 == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != levelA2 || CommandPackets.RadarFml != levelB2 || CommandPackets.RadarFmr != levelC2 || CommandPackets.RadarFr != levelD2) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                }
                // Stored only after the comparison, so the next frame is checked against this one.
                // The type-35 case shares these same fields.
                CommandPackets.RadarFl = levelA2;
                CommandPackets.RadarFml = levelB2;
                CommandPackets.RadarFmr = levelC2;
                CommandPackets.RadarFr = levelD2;
                // Each 2-bit value goes through encodeSwing before display.
                HandlerMain.radarFl(CommandPackets.encodeSwing(levelA2));
                HandlerMain.radarFml(CommandPackets.encodeSwing(levelB2));
                HandlerMain.radarFmr(CommandPackets.encodeSwing(levelC2));
                HandlerMain.radarFr(CommandPackets.encodeSwing(levelD2));
                // The rear byte uses the same bit layout as the front one. Rear values are neither
                // stored nor compared, so they never change radar visibility.
                int swingRear = Byte.toUnsignedInt(buffer[payloadOffset + 7]);
                HandlerMain.radarRl(CommandPackets.encodeSwing((swingRear >> 0) & 3));
                HandlerMain.radarRml(CommandPackets.encodeSwing((swingRear >> 2) & 3));
                HandlerMain.radarRmr(CommandPackets.encodeSwing((swingRear >> 6) & 3));
                HandlerMain.radarRr(CommandPackets.encodeSwing((swingRear >> 4) & 3));
                return;
            case 32:
                // Byte 2 holds the key code and byte 3 the tid that selects the action below.
                int keyMode = Byte.toUnsignedInt(buffer[payloadOffset + 2]);
                int tid = Byte.toUnsignedInt(buffer[payloadOffset + 3]);
                this.CanKey = keyMode;
                int index = 0;
                // Finds the table row whose key code equals CanKey. When no row matches, index ends
                // equal to KeyCanKeyTable.length, and the checks below skip the key update.
                while (index < this.KeyCanKeyTable.length) {
                    if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                        index++;
                        continue;
                    }
                    if (this.CanKey != 0) {
                        this.matchIndex = index;
                    }
                    break;
                }
                // tid 1 sets the matched key id to 0. tid 0 sets the remembered row's key id to 1
                // and clears the memory. Example: code 3 with tid 1 finds row 2 and calls
                // setKeyState(4, 0). A later tid 0 frame with an unmatched code calls
                // setKeyState(4, 1), then resets matchIndex to 255. Other tid values only update
                // matchIndex.
                if (tid == 1) {
                    if (index < this.KeyCanKeyTable.length) {
                        CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 0);
                    }
                    return;
                }
                if (tid == 0) {
                    if (this.matchIndex < this.KeyCanKeyTable.length && this.matchIndex != 255) {
                        CanbusKeys.setKeyState(this.KeyCanKeyTable[this.matchIndex][1], 1);
                    }
                    this.matchIndex = 255;
                }
                return;
            case 34:
                // Skipped while 0xAB frames own the radar values.
                if (busy) {
                    return;
                }
                // Bytes 2–5 are one full rear value each, passed through encodeDirection.
                HandlerMain.radarRl(CommandPackets.encodeDirection(Byte.toUnsignedInt(buffer[payloadOffset + 2])));
                HandlerMain.radarRml(CommandPackets.encodeDirection(Byte.toUnsignedInt(buffer[payloadOffset + 3])));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(Byte.toUnsignedInt(buffer[payloadOffset + 4])));
                HandlerMain.radarRr(CommandPackets.encodeDirection(Byte.toUnsignedInt(buffer[payloadOffset + 5])));
                return;
            case 35:
                if (busy) {
                    return;
                }
                // Front values here are whole bytes rather than 2-bit fields. The show/hide rule
                // and the stored fields are the same as in the 0xAB case, but display goes through
                // encodeDirection.
                int levelA3 = Byte.toUnsignedInt(buffer[payloadOffset + 2]);
                int levelB3 = Byte.toUnsignedInt(buffer[payloadOffset + 3]);
                int levelC3 = Byte.toUnsignedInt(buffer[payloadOffset + 4]);
                int levelD3 = Byte.toUnsignedInt(buffer[payloadOffset + 5]);
                if (levelA3 == 0 && levelB3 == 0 && levelC3 == 0 && levelD3 == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != levelA3 || CommandPackets.RadarFml != levelB3 || CommandPackets.RadarFmr != levelC3 || CommandPackets.RadarFr != levelD3) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                }
                CommandPackets.RadarFl = levelA3;
                CommandPackets.RadarFml = levelB3;
                CommandPackets.RadarFmr = levelC3;
                CommandPackets.RadarFr = levelD3;
                HandlerMain.radarFl(CommandPackets.encodeDirection(levelA3));
                HandlerMain.radarFml(CommandPackets.encodeDirection(levelB3));
                HandlerMain.radarFmr(CommandPackets.encodeDirection(levelC3));
                HandlerMain.radarFr(CommandPackets.encodeDirection(levelD3));
                return;
            case 36:
                // Flag bits 7 down to 0 go to parameters 10, 11, 12, 52, 13, 62, 16 and 63 in that
                // order.
                int flags = Byte.toUnsignedInt(buffer[payloadOffset + 2]);
                int airMode = Byte.toUnsignedInt(buffer[payloadOffset + 3]);
                int fanLevel = Byte.toUnsignedInt(buffer[payloadOffset + 4]);
                CanbusFactory.sendParam(10, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 5) & 1);
                CanbusFactory.sendParam(52, (flags >> 4) & 1);
                CanbusFactory.sendParam(13, (flags >> 3) & 1);
                CanbusFactory.sendParam(62, (flags >> 2) & 1);
                CanbusFactory.sendParam(16, (flags >> 1) & 1);
                CanbusFactory.sendParam(63, flags & 1);
                // airMode sets three overlapping parameters: 18 for modes 4–5, 19 for modes 1–2,
                // and 20 for modes 2–4. Example: mode 2 gives 18=0, 19=1, 20=1, while mode 0 or 6
                // and above gives all three 0.
                CanbusFactory.sendParam(18, (airMode == 4 || airMode == 5) ? 1 : 0);
                CanbusFactory.sendParam(19, (airMode == 1 || airMode == 2) ? 1 : 0);
                CanbusFactory.sendParam(20, (airMode == 2 || airMode == 3 || airMode == 4) ? 1 : 0);
                CanbusFactory.sendParam(21, fanLevel);
                int temp1 = Byte.toUnsignedInt(buffer[payloadOffset + 5]);
                int temp2 = Byte.toUnsignedInt(buffer[payloadOffset + 6]);
                // When this system property is true, the two temperature bytes are swapped before
                // they are mapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = Byte.toUnsignedInt(buffer[payloadOffset + 6]);
                    temp2 = Byte.toUnsignedInt(buffer[payloadOffset + 5]);
                }
                // Raw 0 is sent as -2 and raw 255 as -3. Every other byte is passed through
                // unchanged.
                if (temp1 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp1 == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, temp1);
                }
                if (temp2 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp2 == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, temp2);
                }
                // Byte 7's high nibble goes to 29 (through the array form) and its low nibble to
                // 30. Bit 0 of byte 8 goes to 80.
                CanbusFactory.sendParams(29, new int[]{(Byte.toUnsignedInt(buffer[payloadOffset + 7]) >> 4) & 15});
                CanbusFactory.sendParam(30, (Byte.toUnsignedInt(buffer[payloadOffset + 7]) >> 0) & 15);
                CanbusFactory.sendParam(80, (Byte.toUnsignedInt(buffer[payloadOffset + 8]) >> 0) & 1);
                return;
            case 40:
                int doors = Byte.toUnsignedInt(buffer[payloadOffset + 2]);
                // Bits 6 and 7 go to parameters 1 and 2, in swapped order when reverseFlag is
                // nonzero. Bits 5, 4 and 3 always go to 4, 3 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                int buttons = Byte.toUnsignedInt(buffer[payloadOffset + 3]);
                // Bits 1 and 0 of byte 3 are passed as the first two arguments.
                CommandPackets.handleButtons((buttons >> 1) & 1, (buttons >> 0) & 1, 0);
                return;
            case 41:
                // Reads a big-endian 16-bit value with byte 2 high. The masks stop sign extension
                // of the signed bytes. Example: 0x80,0x10 gives 32784, which takes the first
                // branch; 0x12,0x34 gives 4660, which takes the second. Both calls receive the raw
                // bytes with the low byte first.
                int word = ((buffer[payloadOffset + 2] << 8) & 0xff00) | (buffer[payloadOffset + 3] & 0xff);
                if (word >= 32768) {
                    HandlerCanbus.HandguijNew5(buffer[payloadOffset + 3], buffer[payloadOffset + 2], 32768, false, 12818);
                } else {
                    HandlerCanbus.HandguijNew2(buffer[payloadOffset + 3], buffer[payloadOffset + 2], 1, 11931);
                }
                return;
            case 54:
                // Byte 2 is the low byte and byte 3 the high byte. Bit 7 of byte 3 is a sign, and
                // the other 15 bits are the magnitude. The result is 1000 minus the magnitude when
                // the sign is set and 1000 plus it otherwise. Example: 0x32,0x80 gives 950, and
                // 0x32,0x00 gives 1050.
                int offsetValue = ((buffer[payloadOffset + 3] << 8) & 0x7f00) | (buffer[payloadOffset + 2] & 0xff);
                HandlerMain.tempOut((buffer[payloadOffset + 3] & 0x80) != 0 ? 1000 - offsetValue : offsetValue + 1000);
                return;
            case 56:
                // Bytes 2–5 go to 102–105 and bytes 6–9 to 98–101, so byte order and parameter
                // order differ.
                CanbusFactory.sendParam(102, Byte.toUnsignedInt(buffer[payloadOffset + 2]));
                CanbusFactory.sendParam(103, Byte.toUnsignedInt(buffer[payloadOffset + 3]));
                CanbusFactory.sendParam(104, Byte.toUnsignedInt(buffer[payloadOffset + 4]));
                CanbusFactory.sendParam(105, Byte.toUnsignedInt(buffer[payloadOffset + 5]));
                CanbusFactory.sendParam(98, Byte.toUnsignedInt(buffer[payloadOffset + 6]));
                CanbusFactory.sendParam(99, Byte.toUnsignedInt(buffer[payloadOffset + 7]));
                CanbusFactory.sendParam(100, Byte.toUnsignedInt(buffer[payloadOffset + 8]));
                CanbusFactory.sendParam(101, Byte.toUnsignedInt(buffer[payloadOffset + 9]));
                return;
            case 57:
                int first = Byte.toUnsignedInt(buffer[payloadOffset + 2]);
                int second = Byte.toUnsignedInt(buffer[payloadOffset + 3]);
                // Bits 7 down to 2 of each byte are used. Bits 1 and 0 of both bytes are dropped.
                CanbusFactory.sendParam(106, (first >> 7) & 1);
                CanbusFactory.sendParam(107, (first >> 6) & 1);
                CanbusFactory.sendParam(108, (first >> 5) & 1);
                CanbusFactory.sendParam(109, (first >> 4) & 1);
                CanbusFactory.sendParam(110, (first >> 3) & 1);
                CanbusFactory.sendParam(111, (first >> 2) & 1);
                CanbusFactory.sendParam(112, (second >> 7) & 1);
                CanbusFactory.sendParam(113, (second >> 6) & 1);
                CanbusFactory.sendParam(114, (second >> 5) & 1);
                CanbusFactory.sendParam(115, (second >> 4) & 1);
                CanbusFactory.sendParam(116, (second >> 3) & 1);
                CanbusFactory.sendParam(117, (second >> 2) & 1);
                return;
            case 65:
                // Bytes 2–7 go to 118–123 unchanged, and the flag bits of bytes 8–10 fill 124–133.
                // Parameter 125 is skipped here because applyLevel writes it.
                CanbusFactory.sendParam(118, Byte.toUnsignedInt(buffer[payloadOffset + 2]));
                CanbusFactory.sendParam(119, Byte.toUnsignedInt(buffer[payloadOffset + 3]));
                CanbusFactory.sendParam(120, Byte.toUnsignedInt(buffer[payloadOffset + 4]));
                CanbusFactory.sendParam(121, Byte.toUnsignedInt(buffer[payloadOffset + 5]));
                CanbusFactory.sendParam(122, Byte.toUnsignedInt(buffer[payloadOffset + 6]));
                CanbusFactory.sendParam(123, Byte.toUnsignedInt(buffer[payloadOffset + 7]));
                CanbusFactory.sendParams(124, new int[]{(Byte.toUnsignedInt(buffer[payloadOffset + 8]) >> 7) & 1});
                CanbusFactory.sendParam(126, (Byte.toUnsignedInt(buffer[payloadOffset + 8]) >> 5) & 1);
                CanbusFactory.sendParam(127, (Byte.toUnsignedInt(buffer[payloadOffset + 8]) >> 4) & 1);
                CanbusFactory.sendParams(128, new int[]{(Byte.toUnsignedInt(buffer[payloadOffset + 9]) >> 7) & 1});
                CanbusFactory.sendParam(129, (Byte.toUnsignedInt(buffer[payloadOffset + 9]) >> 6) & 1);
                CanbusFactory.sendParam(130, (Byte.toUnsignedInt(buffer[payloadOffset + 9]) >> 5) & 1);
                CanbusFactory.sendParam(131, (Byte.toUnsignedInt(buffer[payloadOffset + 9]) >> 4) & 1);
                CanbusFactory.sendParams(132, new int[]{(Byte.toUnsignedInt(buffer[payloadOffset + 10]) >> 7) & 1});
                CanbusFactory.sendParam(133, (Byte.toUnsignedInt(buffer[payloadOffset + 10]) >> 6) & 1);
                return;
            case 66:
                CanbusFactory.sendParam(134, Byte.toUnsignedInt(buffer[payloadOffset + 2]));
                CanbusFactory.sendParam(135, Byte.toUnsignedInt(buffer[payloadOffset + 3]));
                CanbusFactory.sendParam(136, Byte.toUnsignedInt(buffer[payloadOffset + 4]));
                // Bits 7 to 3 go to 137–141, bits 2–1 form one value from 0 to 3 for 142, and bit
                // 0 goes to 143.
                int settingsBits = Byte.toUnsignedInt(buffer[payloadOffset + 5]);
                CanbusFactory.sendParams(137, new int[]{(settingsBits >> 7) & 1});
                CanbusFactory.sendParam(138, (settingsBits >> 6) & 1);
                CanbusFactory.sendParam(139, (settingsBits >> 5) & 1);
                CanbusFactory.sendParam(140, (settingsBits >> 4) & 1);
                CanbusFactory.sendParam(141, (settingsBits >> 3) & 1);
                CanbusFactory.sendParam(142, (settingsBits >> 1) & 3);
                CanbusFactory.sendParam(143, (settingsBits >> 0) & 1);
                CanbusFactory.sendParam(144, Byte.toUnsignedInt(buffer[payloadOffset + 6]));
                CanbusFactory.sendParams(145, new int[]{(Byte.toUnsignedInt(buffer[payloadOffset + 7]) >> 4) & 15});
                CanbusFactory.sendParam(146, (Byte.toUnsignedInt(buffer[payloadOffset + 7]) >> 3) & 1);
                CanbusFactory.sendParam(147, (Byte.toUnsignedInt(buffer[payloadOffset + 7]) >> 2) & 1);
                CanbusFactory.sendParams(148, new int[]{(Byte.toUnsignedInt(buffer[payloadOffset + 8]) >> 7) & 1});
                CanbusFactory.sendParam(149, (Byte.toUnsignedInt(buffer[payloadOffset + 8]) >> 6) & 1);
                return;
            case 125:
                // Handled only when byte 2 equals 1. Bits 3 and 4 of byte 3 go to
                // applyLightStates, and the whole byte is pushed to widgetSlots with update code
                // 1049, tagged 11.
                if (Byte.toUnsignedInt(buffer[payloadOffset + 2]) == 1) {
                    int lights = Byte.toUnsignedInt(buffer[payloadOffset + 3]);
                    CommandPackets.applyLightStates((lights >> 3) & 1, (lights >> 4) & 1, 0);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, lights}, null, null);
                }
                return;
            case 127:
                // Decodes totalLength-2 bytes from payloadOffset+2 with the platform default
                // charset.
                String name = new String(buffer, payloadOffset + 2, totalLength - 2);
                CanbusFactory.setDisplayName(name);
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.stopTask);
        CanbusKeys.cancelTask(this.tickTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EqChannels.timerD.removeNotify(this.statusTask);
        EqChannels.timerE.removeNotify(this.statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.refreshTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.refreshTask);
        EventMain.NE_APP_ID.removeNotify(this.refreshTask);
    }

    /**
     * Sends a pulse: the first frame has arg at position id (0–5) of six bytes, and after 100 ms
     * an all-zero frame follows. The calling thread is blocked for that time. Example:
     * sendLevel(1, 64) writes 0,64,0,0,0,0 and then six zeros. Any other id sends only the zero
     * frame.
     */
    public final void sendLevel(int id, int arg) {
        switch (id) {
            case 0:
                ToolkitDev.writeMcu(227, 199, 6, arg, 0, 0, 0, 0, 0);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 199, 6, 0, arg, 0, 0, 0, 0);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 199, 6, 0, 0, arg, 0, 0, 0);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 199, 6, 0, 0, 0, arg, 0, 0);
                break;
            case 4:
                ToolkitDev.writeMcu(227, 199, 6, 0, 0, 0, 0, arg, 0);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 199, 6, 0, 0, 0, 0, 0, arg);
                break;
        }
        ToolkitApp.threadSleep(100L);
        ToolkitDev.writeMcu(227, 199, 6, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Publishes the level as parameter 125, sends it to the MCU tagged 153, and records it in
     * throttleShort. It is saved with putDelay only when it differs from the stored value, which
     * avoids repeated writes for the same level.
     */
    public final void applyLevel(int index) {
        CanbusFactory.sendParam(125, index);
        ToolkitDev.writeMcu(227, -56, 2, 153, index);
        throttleShort = index;
        int v = this.mSph.get(1, 0);
        if (v != throttleShort) {
            this.mSph.putDelay(1, throttleShort);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slots 0..149 are reported, and any other updateCode is ignored.
        if (updateCode >= 0 && updateCode < 150) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}
