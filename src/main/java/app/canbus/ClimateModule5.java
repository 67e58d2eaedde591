/*
 * Turns incoming bus frames into key events, climate levels and parameters, and sends status
 * frames back to the MCU that are built from source, media, time and volume state. parseFrame
 * switches on the second frame byte. Key frames look up codeMap and pair each release with the row
 * remembered at the press, through savedIndex or lastIndex. The 0x22 frames turn a change in a
 * reported value into a burst of repeated key events, measured against lastLevel or lastCount.
 * onInit hooks three Runnables onto a queue and event sources only while CanBusState is enabled.
 * startTask sends one AC status frame and arms countdown; countdownTask counts it down and then
 * calls refresh, which sends the flags header and then a source-specific frame.
 */
package app.canbus;

import alarmstate.MediaState;
import appcontext.AirControl;
import appcontext.AppEvents;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import app.canbus2.DisplayController;
import cansensors.SensorEvents;
import cansensors.TimeState;
import canstate.SpeedListeners;
import canstate.VolumeState;
import messagesender.CommandSender;

public class ClimateModule5 extends BaseModule {

    /**
     * Row of codeMap matched by the last 0x11 key frame; a release sends the key code from this
     * row and then sets it to 255, meaning no pending press.
     */
    public int savedIndex;
    /**
     * Last 0x21 key byte read as unsigned with bit 7 set, so it lands in the 128 to 255 range.
     */
    public int valueCode;
    /**
     * Row of codeMap for 0x21 frames; starts at 255 so a release with no earlier press sends
     * nothing.
     */
    public int lastIndex;
    /**
     * Last 0x11 key byte read as unsigned, 0 to 255.
     */
    public int mode;
    // bus key code -> key event code
    public int[][] codeMap;
    /**
     * Ticks left before countdownTask calls refresh; startTask sets it to 4 and it never goes
     * below 0.
     */
    public int countdown;
    /**
     * Last value seen in 0x22 frames with button 2; resetTask sets it to 0, so the next frame is
     * measured from 0.
     */
    public int lastLevel;
    /**
     * Last value seen in 0x22 frames with button 1; also set to 0 by resetTask.
     */
    public int lastCount;
    public Runnable countdownTask;
    public Runnable startTask;
    public Runnable resetTask;

    public ClimateModule5() {
        this.countdown = 0;
        this.lastIndex = 255;
        // Each row is {bus code, key code}. The lookup scans the rows in order and stops at the
        // first match, and -1 entries are still passed to sendKeyEvent. Rows 129 and 145 are the
        // ones 0x21 frames reach, because those frames set bit 7 on the code.
        this.codeMap = new int[][]{
                {1, 7},
                {2, 8},
                {3, 12},
                {4, -1},
                {5, 18},
                {6, 26},
                {7, -1},
                {8, 4},
                {9, 3},
                {10, 5},
                {11, 2},
                {15, 29},
                {16, 6},
                {17, 4},
                {18, 3},
                {19, 1},
                {20, -1},
                {64, 18},
                {129, 0},
                {145, 11}
        };
        this.lastCount = 0;
        this.lastLevel = 0;
        // Example: after startTask sets countdown to 4, four runs take it to 3, 2, 1 and 0, and
        // the fourth run calls refresh. Every later run finds countdown at 0 and calls refresh
        // again until startTask arms it once more.
        this.countdownTask = new Runnable() {
            public void run() {
                if (ClimateModule5.this.countdown > 0) {
                    ClimateModule5.this.countdown--;
                }
                if (ClimateModule5.this.countdown == 0) {
                    ClimateModule5.refresh();
                }
            }
        };
        // Arms the countdown before sending, so the refresh that follows comes four countdownTask
        // runs after this AC status frame.
        this.startTask = new Runnable() {
            public void run() {
                ClimateModule5.this.countdown = 4;
                ClimateModule5.sendAcStatus();
            }
        };
        this.resetTask = new Runnable() {
            public void run() {
                ClimateModule5.this.lastCount = 0;
                ClimateModule5.this.lastLevel = 0;
            }
        };
    }

    public static int getFlag() {
        // Gives the bit ORed into byte 2 of the AC and header frames: 128 when powerMode is 1,
        // otherwise 0.
        return SourceState.powerMode == 1 ? 128 : 0;
    }

    /**
     * Picks the mode byte from sourceId. For source 1 it depends on TimeState.modeValue (65537
     * gives 2) and for source 4 on MediaState.mode (3 gives 13). Unlisted values give 0.
     */
    public static int getModeCode() {
        int m;
        switch (SourceState.sourceId) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                m = 5;
                break;
            case 1:
                switch (TimeState.modeValue) {
                    case 65536:
                        m = 1;
                        break;
                    case 65537:
                        m = 2;
                        break;
                    case 65538:
                        m = 3;
                        break;
                    case 0:
                        m = 4;
                        break;
                    case 1:
                        m = 5;
                        break;
                    default:
                        m = 0;
                        break;
                }
                break;
            case 2:
                m = 10;
                break;
            case 4:
                switch (MediaState.mode) {
                    case 1:
                        m = 7;
                        break;
                    case 2:
                        m = 14;
                        break;
                    case 3:
                        m = 13;
                        break;
                    default:
                        m = 2;
                        break;
                }
                break;
            default:
                m = 0;
                break;
        }
        // A subMode of 1 overrides every source, so source 2 with subMode 1 yields 5 rather than
        // 10.
        return SourceState.subMode == 1 ? 5 : m;
    }

    /**
     * Sends the header frame first; only sources 1 and 4 get a second frame, and any other source
     * gets the header alone.
     */
    public static void refresh() {
        refreshFlagsHeader();
        switch (SourceState.sourceId) {
            case 1:
                sendStatus();
                return;
            case 4:
                sendTime();
                return;
            default:
                return;
        }
    }

    @Override
    public CanResult queryState(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void onInit() {
        // Runs countdownTask from the queue and from both sensor event sources, so any of them can
        // advance the countdown; both speed sources restart it through startTask.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.countdownTask);
            SpeedListeners.lowSpeed.register(this.startTask, 1);
            SpeedListeners.highSpeed.register(this.startTask, 1);
            SensorEvents.frontEvents.register(this.countdownTask, 1);
            SensorEvents.rearEvents.register(this.countdownTask, 1);
            AppEvents.dispatcher.register(this.resetTask, 1);
        }
    }

    @Override
    public void onRelease() {
        // Removes exactly the registrations made by onInit, under the same enabled check.
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(this.countdownTask);
            SpeedListeners.lowSpeed.unregister(this.startTask);
            SpeedListeners.highSpeed.unregister(this.startTask);
            SensorEvents.frontEvents.unregister(this.countdownTask);
            SensorEvents.rearEvents.unregister(this.countdownTask);
            AppEvents.dispatcher.unregister(this.resetTask);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer outBuffer, int id, int newMask) {
    }

    @Override
    public void parseFrame(byte[] buffer, int startByte, int frameLen) {
        // The type byte is compared as a signed byte, which is why 0xF0 and 0x83 need byte casts
        // to match.
        switch (buffer[startByte + 1]) {
            case 0x11:
                if (CanBusState.isEnabled()) {
                    byte keyCode = buffer[startByte + 4];
                    byte keyState = buffer[startByte + 5];
                    this.mode = keyCode & 0xFF;
                    // look up the key; idx ends at codeMap.length when not found
                    int idx = 0;
                    while (idx < this.codeMap.length) {
                        if (this.mode != this.codeMap[idx][0]) {
                            idx++;
                            continue;
                        }
                        if (this.mode != 0) {
                            this.savedIndex = idx;
                        }
                        break;
                    }
                    // A nonzero state byte is a press and sends the mapped code with 0. A zero
                    // byte is a release and sends the savedIndex row's code with 1. Example: key 5
                    // pressed sends (18, 0); key 5 released then sends (18, 1) and savedIndex
                    // becomes 255.
                    if ((keyState & 0xFF) != 0) {
                        if (idx < this.codeMap.length) {
                            BusSender.sendKeyEvent(this.codeMap[idx][1], 0);
                        }
                    } else {
                        if (this.savedIndex < this.codeMap.length && this.savedIndex != 255) {
                            BusSender.sendKeyEvent(this.codeMap[this.savedIndex][1], 1);
                        }
                        this.savedIndex = 255;
                    }
                    // Bytes 9 and 8 are passed in that order. This runs for every enabled 0x11
                    // frame, whether or not the key matched a row.
                    CanbusFactory.sendSteerAngle(buffer[startByte + 9], buffer[startByte + 8], true, 540);
                    return;
                }
                return;
            case 0x31:
                if (CanBusState.isEnabled()) {
                    DisplayController.updateValue(buffer[startByte + 13] & 0xFF);
                }
                return;
            case 0x41:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 through 9 each pass through mapLevel before being stored, one byte
                    // per setter in this order.
                    AirControl.setFanLevel(DisplayController.mapLevel(buffer[startByte + 2] & 0xFF));
                    AirControl.setAirFlow(DisplayController.mapLevel(buffer[startByte + 3] & 0xFF));
                    AirControl.setRearLevel(DisplayController.mapLevel(buffer[startByte + 4] & 0xFF));
                    AirControl.setWheelLevel(DisplayController.mapLevel(buffer[startByte + 5] & 0xFF));
                    AirControl.setZone1Level(DisplayController.mapLevel(buffer[startByte + 6] & 0xFF));
                    AirControl.setZone2Level(DisplayController.mapLevel(buffer[startByte + 7] & 0xFF));
                    AirControl.setZone3Level(DisplayController.mapLevel(buffer[startByte + 8] & 0xFF));
                    AirControl.setZone4Level(DisplayController.mapLevel(buffer[startByte + 9] & 0xFF));
                }
                return;
            case 0x22:
                if (CanBusState.isEnabled()) {
                    // Both bytes stay signed, so a raw value above 127 compares as negative
                    // against the stored level.
                    byte btn = buffer[startByte + 2];
                    byte val = buffer[startByte + 3];
                    if (btn == 2) {
                        // A rise sends key 31 with 0 once per step and then one (31, 1); a fall
                        // does the same with key 30. Example: lastLevel 3 and val 5 send (31, 0)
                        // twice, then (31, 1), and store 5. An equal value sends nothing.
                        if (val != this.lastLevel) {
                            if (val > this.lastLevel) {
                                for (int i = 0; i < val - this.lastLevel; i++) {
                                    BusSender.sendKeyEvent(31, 0);
                                }
                                BusSender.sendKeyEvent(31, 1);
                            } else if (val < this.lastLevel) {
                                for (int i2 = 0; i2 < this.lastLevel - val; i2++) {
                                    BusSender.sendKeyEvent(30, 0);
                                }
                                BusSender.sendKeyEvent(30, 1);
                            }
                            this.lastLevel = val;
                            return;
                        }
                        return;
                    } else if (btn == 1 && val != this.lastCount) {
                        if (val > this.lastCount) {
                            for (int i3 = 0; i3 < val - this.lastCount; i3++) {
                                BusSender.sendKeyEvent(7, 0);
                            }
                            BusSender.sendKeyEvent(7, 1);
                        } else if (val < this.lastCount) {
                            for (int i4 = 0; i4 < this.lastCount - val; i4++) {
                                BusSender.sendKeyEvent(8, 0);
                            }
                            BusSender.sendKeyEvent(8, 1);
                        }
                        this.lastCount = val;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 0x21:
                if (CanBusState.isEnabled()) {
                    // Only lastIndex is recorded here. A release uses that lastIndex.
                    this.valueCode = (buffer[startByte + 2] & 255) | 128;
                    int idx = 0;
                    while (idx < this.codeMap.length) {
                        if (this.valueCode != this.codeMap[idx][0]) {
                            idx++;
                            continue;
                        }
                        if (this.valueCode != 0) {
                            this.lastIndex = idx;
                        }
                        break;
                    }
                    // A nonzero byte 3 is a press. Example: byte 2 of 0x11 gives valueCode 145,
                    // which matches row 19, and a press sends (11, 0). A code with no row, such as
                    // 0x40 giving 192, sends nothing and leaves lastIndex as it was.
                    if ((buffer[startByte + 3] & 255) != 0) {
                        if (idx < this.codeMap.length) {
                            BusSender.sendKeyEvent(this.codeMap[idx][1], 0);
                            return;
                        }
                        return;
                    }
                    if (this.lastIndex < this.codeMap.length && this.lastIndex != 255) {
                        BusSender.sendKeyEvent(this.codeMap[this.lastIndex][1], 1);
                    }
                    this.lastIndex = 255;
                    return;
                } else {
                    return;
                }
            case (byte) 0xF0:
                // Uses the rest of the frame after its first two bytes as the name, decoded with
                // the platform default charset; this runs even when CanBusState is disabled.
                CanbusFactory.setDisplayName(new String(buffer, startByte + 2, frameLen - 2));
                return;
            case (byte) 0x83:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Only bit 0 of byte 2 matters; it sets parameter 1015 to 1 or 0.
                if ((buffer[startByte + 2] & 255 & 1) == 1) {
                    CanbusFactory.sendParam(1015, 1);
                    return;
                } else {
                    CanbusFactory.sendParam(1015, 0);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Builds a five-entry payload and prefixes it with 227 before handing it to sendMcuData. Byte
     * 2 carries the power flag ORed with 32.
     */
    public static void sendAcStatus() {
        int i = 0;
        int[] dat = new int[5];
        int length = dat.length;
        for (int i2 = 0; i2 < length; i2++) {
            dat[i2] = 32;
        }
        dat[0] = (byte) 3;
        dat[1] = 161;
        dat[2] = (byte) (getFlag() | 32);
        dat[3] = (byte) getModeCode();
        // Volume is capped at 30, so 42 is sent as 30.
        dat[4] = VolumeState.filteredValue;
        if (dat[4] > 30) {
            dat[4] = 30;
        }
        // Each entry is narrowed to a signed byte as it is copied, so 161 is stored as -95 while
        // the leading 227 stays as written.
        int[] dat2 = new int[(dat.length + 1)];
        dat2[0] = 227;
        int length2 = dat.length;
        while (i < length2) {
            dat2[i + 1] = (byte) dat[i];
            i++;
        }
        CommandSender.sendMcuData(dat2);
    }

    /**
     * Builds the same frame as sendAcStatus, but byte 2 carries 64 instead of 32 alongside the
     * power flag.
     */
    public static void refreshFlagsHeader() {
        int i = 0;
        int[] dat = new int[5];
        int length = dat.length;
        for (int i2 = 0; i2 < length; i2++) {
            dat[i2] = 32;
        }
        dat[0] = (byte) 3;
        dat[1] = 161;
        dat[2] = (byte) (getFlag() | 64);
        dat[3] = (byte) getModeCode();
        dat[4] = VolumeState.filteredValue;
        if (dat[4] > 30) {
            dat[4] = 30;
        }
        int[] dat2 = new int[(dat.length + 1)];
        dat2[0] = 227;
        int length2 = dat.length;
        while (i < length2) {
            dat2[i + 1] = (byte) dat[i];
            i++;
        }
        CommandSender.sendMcuData(dat2);
    }

    public static void sendTime() {
        int i = 0;
        int[] data = new int[13];
        int length = data.length;
        for (int i2 = 0; i2 < length; i2++) {
            data[i2] = 32;
        }
        // The first entry equals the count of entries after the first two: 11 of 13 here, 3 of 5
        // in the AC frames and 6 of 8 in sendStatus.
        data[0] = 11;
        data[1] = 164;
        data[2] = 15;
        if (MediaState.playing != 0) {
            data[3] = 64;
        } else {
            data[3] = 0;
        }
        data[4] = 64;
        data[5] = SourceState.brightness & 255;
        data[6] = 0;
        // totalMinutes is split into hours and minutes, so 135 is sent as 2 and 15.
        data[7] = SourceState.totalMinutes / 60;
        data[8] = SourceState.totalMinutes % 60;
        data[9] = 32;
        data[10] = 32;
        data[11] = SourceState.brightness & 255;
        data[12] = 0;
        int[] dat2 = new int[14];
        dat2[0] = 227;
        int length2 = data.length;
        while (i < length2) {
            dat2[i + 1] = (byte) data[i];
            i++;
        }
        CommandSender.sendMcuData(dat2);
    }

    public static void sendStatus() {
        int i = 0;
        int[] data = new int[8];
        int length = data.length;
        for (int i2 = 0; i2 < length; i2++) {
            data[i2] = 32;
        }
        data[0] = 6;
        data[1] = 162;
        // modeValue 65536 gives 1, 65537 or 65538 give 2, and any other value gives 4.
        switch (TimeState.modeValue) {
            case 65536:
                data[2] = 1;
                break;
            case 65537:
            case 65538:
                data[2] = 2;
                break;
            default:
                data[2] = 4;
                break;
        }
        // value16 is sent low byte first, so 0x1234 becomes 0x34 and then 0x12.
        data[3] = (byte) (TimeState.value16 & 255);
        data[4] = (byte) ((TimeState.value16 >> 8) & 255);
        // The counter's low byte is reduced mod 6, except that nonzero multiples of 6 send 6, so
        // the result lies in 0 to 6. Example: 13 gives 1, 12 gives 6 and 0 gives 0.
        if ((TimeState.counter & 255) % 6 != 0 || (TimeState.counter & 255) == 0) {
            data[5] = (TimeState.counter & 255) % 6;
        } else {
            data[5] = 6;
        }
        data[6] = 0;
        data[7] = 0;
        int[] dat2 = new int[9];
        dat2[0] = 227;
        int length2 = data.length;
        while (i < length2) {
            dat2[i + 1] = (byte) data[i];
            i++;
        }
        CommandSender.sendMcuData(dat2);
    }
}
