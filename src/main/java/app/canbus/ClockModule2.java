/*
 * Connects this module to one vehicle bus: it receives frames through parseFrame, pushes clock and
 * display data back out through CommandSender, and forwards settings from other components. onInit
 * registers timeSyncTask and clockSyncTask with the shared queue and sensor listeners, and
 * onRelease removes them and cancels pollTask. parseFrame picks a branch from the byte after
 * offset. Key frames look up dTable or gTable to get a key code, and air frames turn bit fields
 * into numbered parameters. The remembered indices (dIndex, gIndex), the last time slot and the
 * retry counter are instance state shared between frames and timer runs.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.util.Arrays;

import app.App;
import app.bus.BusSender;
import app.bus.BusState;
import app.comm.CommandSender;
import app.media.MediaState;
import app.canbus.ServiceHub;
import app.state.AirControl;
import app.state.EventBus;
import app.state.SourceState;
import app.status.SensorEvents;
import app.radio2.TimeState;

public class ClockModule2 extends BaseModule {
    public int sourceValue = 0;
    /**
     * Pairs of {code received at frame byte 4, key code passed to BusSender.setKeyState}. Case 17
     * of parseFrame scans the first column in order and stops at the first match.
     */
    public int[][] dTable = {
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 13},
            {5, 18},
            {6, 26},
            {8, 3},
            {9, 4},
            {12, 2}
    };
    /**
     * Index of the dTable row last matched while its flag byte was nonzero. It is set to 255 after
     * the release is sent, so a repeated zero frame sends nothing more.
     */
    public int dIndex;
    public int statusValue = 0;
    /**
     * Same layout as dTable, but case 33 of parseFrame matches it against frame byte 2 and gIndex.
     */
    public int[][] gTable = {
            {1, 0},
            {2, 3},
            {3, 4},
            {5, 38},
            {6, 6},
            {9, 12},
            {17, 11},
            {20, 1},
            {22, 29},
            {23, 34},
            {24, 35},
            {25, 32},
            {26, 33},
            {32, 1},
            {36, 54},
            {40, 18},
            {51, 24},
            {55, 55},
            {62, 13},
            {69, 7},
            {70, 8},
            {87, 31},
            {88, 30},
            {112, 49},
            {113, 40},
            {114, 41},
            {115, 42},
            {116, 43},
            {117, 44},
            {118, 45},
            {119, 46},
            {120, 47},
            {121, 48},
            {122, 50},
            {123, 51}
    };
    public int gIndex;
    public long lastTimeSlot = -1L;
    public int last24HourFlag = -1;
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time ti = new Time(Time.getCurrentTimezone());
            ti.setToNow();
            // Dividing the epoch millis by 10000 gives a 10-second slot number, so two runs at
            // 12:00:01 and 12:00:08 share a slot and send nothing new.
            long slot = ti.toMillis(false);
            slot /= 10000;
            int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Only resend the clock when the 10-second slot or the 24-hour setting changes
            if (lastTimeSlot != slot || last24HourFlag != is24) {
                lastTimeSlot = slot;
                last24HourFlag = is24;
                // Time.year is the full year, so subtracting 2000 leaves two digits, and
                // Time.month runs from 0 to 11, so one is added to give 1 to 12.
                byte yearYY = (byte) (ti.year - 2000);
                byte month1 = (byte) (ti.month + 1);
                byte day = (byte) ti.monthDay;
                CommandSender.send(227, 10, -53, 0, (byte) ti.hour, (byte) ti.minute, 0, 0, is24, yearYY, month1, day, 0);
            }
        }
    };
    public int retryCount = 0;
    /**
     * Arms the polling cycle: posts pollTask and loads five runs. pollTask counts down from this
     * value.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            Runnable r = pollTask;
            BusSender.postTask(r);
            retryCount = 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // With the count at 5, the runs at 4, 3, 2 and 1 may send, and the run that reaches 0
            // cancels the task and reloads 5 for the next start.
            retryCount -= 1;
            if (retryCount > 0) {
                // The request goes out only while accessory power is on and the last source is one
                // of the three listed. Otherwise that run is used up without sending.
                if (SourceState.accOn == 1) {
                    switch (CanBusState.lastSource) {
                        case 2490812:
                            CommandSender.send(227, 2, 36, 3, 24);
                            return;
                        case 2556348:
                            CommandSender.send(227, 2, 36, 5, 24);
                            return;
                        case 2621884:
                            CommandSender.send(227, 2, 36, 6, 24);
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            BusSender.cancelTask(pollTask);
            retryCount = 5;
        }
    };
    public static Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            ClockModule2.sendDisplayText();
        }
    };

    /**
     * Builds a 15-byte text frame for the head display from the current source: byte 0 and 1 are
     * fixed, byte 2 is computeDisplayFlag, and bytes 3 to 14 are ASCII characters. Every byte not
     * written stays a space (32). Digits are made by adding 48 ('0').
     */
    public static void sendDisplayText() {
        int[] arr = new int[15];
        Arrays.fill(arr, 32);
        arr[0] = 13;
        arr[1] = 225;
        arr[2] = computeDisplayFlag();
        switch (SourceState.sourceId) {
            case 8:
            case 9:
            case 10:
                // Without a valid time the digit slots stay blank. Hours are shown as three digits
                // (7 becomes "007"), then minutes is split by 60 into two two-digit fields, so 125
                // becomes "02" and "05".
                if (SourceState.timeValid != 0) {
                    arr[3] = (byte) (((SourceState.hours / 100) % 10) + 48);
                    arr[4] = (byte) (((SourceState.hours / 10) % 10) + 48);
                    arr[5] = (byte) ((SourceState.hours % 10) + 48);
                    arr[6] = 32;
                    arr[7] = (byte) (((SourceState.minutes / 60) / 10) + 48);
                    arr[8] = (byte) (((SourceState.minutes / 60) % 10) + 48);
                    arr[9] = (byte) (((SourceState.minutes % 60) / 10) + 48);
                    arr[10] = (byte) (((SourceState.minutes % 60) % 10) + 48);
                    break;
                }
                break;
            case 1:
                int v = TimeState.mode;
                // Modes 65536 to 65538 use the five-digit display format, and all other modes use
                // the four-digit one in the else branch.
                if (v - 65536 == 0 || 1 == v - 65536 || 2 == v - 65536) {
                    arr[3] = 48;
                    int i = TimeState.tick & 255;
                    int k = TimeState.tick;
                    // The digit in slot 4 is tick mod 6, except that a nonzero multiple of 6 shows
                    // '6'. So tick 7 gives '1', tick 12 gives '6' and tick 0 gives '0'.
                    if (k % 6 != 0 || k == 0) {
                        arr[4] = (byte) ((i % 6) + 48);
                    } else {
                        arr[4] = 54;
                    }
                    if (arr[4] == 0) {
                        arr[4] = 54;
                    }
                    int disp = TimeState.displayValue;
                    // displayValue is shown with one decimal: 10170 becomes "101.7" and 8750
                    // becomes " 87.5". The units digit of displayValue is dropped.
                    int p = disp / 10000;
                    // A leading zero digit is shown as a blank
                    arr[6] = (byte) (p == 0 ? p + 32 : p + 48);
                    arr[7] = (byte) (((disp % 10000) / 1000) + 48);
                    arr[8] = (byte) (((disp % 1000) / 100) + 48);
                    arr[9] = 46;
                    arr[10] = (byte) (((disp % 100) / 10) + 48);
                } else {
                    arr[3] = 48;
                    int k2 = TimeState.tick;
                    if (k2 % 6 != 0 || k2 == 0) {
                        arr[4] = (byte) (((k2 & 255) % 6) + 48);
                    } else {
                        arr[4] = 54;
                    }
                    if (arr[4] == 0) {
                        arr[4] = 54;
                    }
                    int disp2 = TimeState.displayValue;
                    // Values of 1000 or more fill four slots (1530 becomes "1530"), and smaller
                    // ones fill three (531 becomes "531"). Values above 9999 would put a non-digit
                    // in slot 6.
                    if (disp2 >= 1000) {
                        arr[6] = (byte) ((disp2 / 1000) + 48);
                        arr[7] = (byte) (((disp2 % 1000) / 100) + 48);
                        arr[8] = (byte) (((disp2 % 100) / 10) + 48);
                        arr[9] = (byte) ((disp2 % 10) + 48);
                    } else {
                        arr[6] = (byte) ((disp2 / 100) + 48);
                        arr[7] = (byte) (((disp2 % 100) / 10) + 48);
                        arr[8] = (byte) ((disp2 % 10) + 48);
                    }
                }
                break;
            case 2:
                // talkTime is shown as mmss in slots 7 to 10, so 95 becomes "0135".
                arr[7] = (byte) (((MediaState.talkTime / 60) / 10) + 48);
                arr[8] = (byte) (((MediaState.talkTime / 60) % 10) + 48);
                arr[9] = (byte) (((MediaState.talkTime % 60) / 10) + 48);
                arr[10] = (byte) (((MediaState.talkTime % 60) % 10) + 48);
                break;
            case 3:
                // gain is shown as three digits with leading zeros, so 7 becomes "007".
                arr[3] = (byte) (((MediaState.gain / 100) % 10) + 48);
                arr[4] = (byte) (((MediaState.gain / 10) % 10) + 48);
                arr[5] = (byte) ((MediaState.gain % 10) + 48);
                break;
        }
        // The frame is 227 followed by the 15 body bytes, each narrowed to a signed byte. For
        // example, 225 goes out as -31 and 32 stays 32.
        int[] out = new int[16];
        out[0] = 227;
        for (int i2 = 0; i2 < 15; i2++) {
            out[i2 + 1] = (byte) arr[i2];
        }
        CommandSender.send(out);
    }

    /**
     * Maps the current source, and for source 1 also TimeState.mode, to the display flag byte.
     * Modes 65536 to 65538 give 1 to 3, modes 0 and 1 give 4 and 5, and any other mode gives 0.
     * Whatever the source, the result is 0 while accessory power is off.
     */
    public static byte computeDisplayFlag() {
        int flag;
        switch (SourceState.sourceId) {
            case 8:
            case 9:
            case 10:
                flag = 13;
                break;
            case 3:
                flag = -123;
                break;
            case 1:
                int v = TimeState.mode;
                if (v - 65536 == 0) {
                    flag = 1;
                } else if (1 == v - 65536) {
                    flag = 2;
                } else if (2 == v - 65536) {
                    flag = 3;
                } else if ((v - 0) == 0) {
                    flag = 4;
                } else if (1 == v - 0) {
                    flag = 5;
                } else {
                    flag = 0;
                }
                break;
            case 2:
                flag = 10;
                break;
            default:
                flag = 12;
                break;
        }
        if (SourceState.accOn != 0) {
            return (byte) flag;
        }
        return (byte) 0;
    }

    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;
        settings.sourceType = 1;
        settings.exclusive = 1;
        settings.fullScreen = 0;
        settings.keepAlive = 0;
        settings.visible = 0;
        settings.autoStart = 0;
        // startTask runs on this event bus notification, and the two queue registrations make both
        // sync tasks run with the shared queue. The sensor listeners also trigger clockSyncTask,
        // so the display text is rebuilt on sensor changes as well.
        EventBus.listeners.register(startTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
        CanbusFactory.addToQueueJ(clockSyncTask);
        SensorEvents.sensorListenerA.register(clockSyncTask, 1);
        SensorEvents.sensorListenerB.register(clockSyncTask, 1);
    }

    @Override
    public com.canbus.APP.CanResult queryState(int d, int[] p, float[] ps, String[] pss) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(com.canbus.APP.BusBuffer bus, int i, int j) {
        // Only ids 0 to 97 are answered, which keeps the witness array access in range. Any other
        // id is ignored.
        if (i >= 0 && i < 98) {
            ServiceHub.sendInts(bus, i, CanBusState.witness[i]);
        }
    }

    @Override
    public void sendValues(int d, int[] ia, float[] fa, String[] sa) {
        switch (d) {
            case 0:
                // Command 0 forwards the first two values, so ia must hold at least two.
                CommandSender.send(227, 2, 61, ia[0], ia[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int limit) {
        byte carryIn = buffer[offset + 1];
        switch (carryIn) {
            case -16:
                // Reads the name as the bytes after the two header bytes, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, limit - 2));
                return;
            case 17:
                byte d1 = buffer[offset + 5];
                // Byte 4 is the code looked up in dTable, and byte 5 is the flag. For example,
                // code 3 with flag 1 matches row 2 and sends key 12 with state 0. A later frame
                // with flag 0 sends key 12 with state 1 and then sets dIndex to 255.
                sourceValue = buffer[offset + 4] & 255;
                int index = 0;
                while (true) {
                    if (index < dTable.length) {
                        if (sourceValue == dTable[index][0]) {
                            if (sourceValue != 0) {
                                dIndex = index;
                            }
                            break;
                        } else {
                            index++;
                        }
                    } else {
                        break;
                    }
                }
                if ((d1 & 255) != 0) {
                    // When no row matches, index equals the table length and no key state is sent
                    // for this frame.
                    if (index < dTable.length) {
                        int[] iArr = dTable[index];
                        BusSender.setKeyState(iArr[1], 0);
                    }
                } else {
                    if (dIndex < dTable.length && dIndex != 255) {
                        BusSender.setKeyState(dTable[dIndex][1], 1);
                    }
                    dIndex = 255;
                }
                CanbusFactory.sendSteerAngleSigned16(buffer[offset + 9] & 255, buffer[offset + 8] & 255, true, 540);
                return;
            case 18:
                byte d12 = buffer[offset + 4];
                // reverseFlag swaps which of parameters 1 and 2 receives bits 7 and 6. The
                // remaining bits map the same way in both cases.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (d12 >> 7) & 1);
                    CanbusFactory.sendParam(2, (d12 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (d12 >> 7) & 1);
                    CanbusFactory.sendParam(1, (d12 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (d12 >> 5) & 1);
                CanbusFactory.sendParam(4, (d12 >> 4) & 1);
                CanbusFactory.sendParam(5, (d12 >> 3) & 1);
                CanbusFactory.sendParam(0, (d12 >> 2) & 1);
                return;
            case 33:
                // Same press and release handling as case 17, but using gTable, with the code in
                // byte 2 and the flag in byte 3.
                statusValue = buffer[offset + 2] & 255;
                byte d13 = buffer[offset + 3];
                int index2 = 0;
                while (true) {
                    if (index2 < gTable.length) {
                        if (statusValue == gTable[index2][0]) {
                            if (statusValue != 0) {
                                gIndex = index2;
                            }
                            break;
                        } else {
                            index2++;
                        }
                    } else {
                        break;
                    }
                }
                if ((d13 & 255) != 0) {
                    if (index2 < gTable.length) {
                        int[] iArr2 = gTable[index2];
                        BusSender.setKeyState(iArr2[1], 0);
                    }
                } else {
                    if (gIndex < gTable.length && gIndex != 255) {
                        int[] iArr3 = gTable[gIndex];
                        BusSender.setKeyState(iArr3[1], 1);
                    }
                    gIndex = 255;
                }
                return;
            case 49:
                byte d14 = buffer[offset + 2];
                byte d2 = buffer[offset + 3];
                byte d3 = buffer[offset + 4];
                byte b = buffer[offset + 6];
                byte d5 = buffer[offset + 7];
                byte d6 = d5;
                CanbusFactory.sendParam(37, (d14 >> 7) & 1);
                CanbusFactory.sendParam(10, (d14 >> 6) & 1);
                CanbusFactory.sendParam(13, (d14 >> 3) & 1);
                CanbusFactory.sendParam(62, (d14 >> 2) & 1);
                CanbusFactory.sendParam(11, (d2 >> 6) & 1);
                CanbusFactory.sendParam(12, (d2 >> 4) & 1);
                CanbusFactory.sendParam(16, (d3 >> 5) & 1);
                CanbusFactory.sendParam(65, (d3 >> 4) & 1);
                CanbusFactory.sendParam(29, (d3 >> 0) & 3);
                CanbusFactory.sendParam(30, (d3 >> 2) & 3);
                int a1 = 0;
                int a2 = 0;
                int a3 = 0;
                // Byte 6 sets three flags: 3 gives a2, 5 gives a2 and a3, 6 gives a3, 11 gives a1,
                // 12 gives a1 and a2, 13 gives a1 and a3, and 14 gives all three. Any other value
                // leaves all three at 0.
                switch (b) {
                    case 3:
                        a2 = 1;
                        break;
                    case 5:
                        a2 = 1;
                        a3 = 1;
                        break;
                    case 6:
                        a3 = 1;
                        break;
                    default:
                        switch (b) {
                            case 11:
                                a1 = 1;
                                break;
                            case 12:
                                a1 = 1;
                                a2 = 1;
                                break;
                            case 13:
                                a1 = 1;
                                a3 = 1;
                                break;
                            case 14:
                                a1 = 1;
                                a2 = 1;
                                a3 = 1;
                                break;
                        }
                }
                CanbusFactory.sendParam(18, a1);
                CanbusFactory.sendParam(20, a2);
                CanbusFactory.sendParam(19, a3);
                // d6 is the raw signed byte 7, so values of 128 and up arrive as negative numbers.
                CanbusFactory.sendParam(21, d6);
                int a = buffer[offset + 8] & 255;
                int b2 = buffer[offset + 9] & 255;
                // When this system property is true, the two temperature bytes are read in swapped
                // order.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    a = buffer[offset + 9] & 255;
                    b2 = buffer[offset + 8] & 255;
                }
                // 254 and 255 become the sentinels -2 and -3, and any other raw value is scaled by
                // 5, so 36 becomes 180.
                switch (a) {
                    case 254:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, a * 5);
                        break;
                }
                switch (b2) {
                    case 254:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, b2 * 5);
                        break;
                }
                int tv = buffer[offset + 13] & 255;
                // This is the same bit 7 of byte 2 that was sent as parameter 37. When it is set,
                // tv 10 becomes 690 with bit 28 set. When it is clear, tv 10 becomes 650. A zero
                // byte clears the value instead.
                int sign = (buffer[offset + 2] >> 7) & 1;
                if (tv == 0) {
                    AirControl.clearTempCode(0);
                } else {
                    if (sign == 1) {
                        tv = 0x10000000 | ((tv * 9) + 600);
                    } else {
                        tv = (tv * 5) + 600;
                    }
                    AirControl.setTempValue(tv);
                }
                return;
            case 65:
                AirControl.setFanLevel(BusState.encodeSensor(buffer[offset + 2] & 255));
                AirControl.setAirFlow(BusState.encodeSensor(buffer[offset + 3] & 255));
                AirControl.setRearLevel(BusState.encodeSensor(buffer[offset + 4] & 255));
                AirControl.setSeatLevel(BusState.encodeSensor(buffer[offset + 5] & 255));
                int a1b = buffer[offset + 6] & 255;
                int b1b = buffer[offset + 7] & 255;
                int c1b = buffer[offset + 8] & 255;
                int d1b = buffer[offset + 9] & 255;
                // Bytes 6 to 9 all at 255 reset the sync state. A change against the previous
                // frame while not busy sets the state to 1 and starts the retry task with 4 tries.
                // The stored values are updated only after this check, so each frame is compared
                // with the one before it.
                if (a1b == 255 && b1b == 255 && c1b == 255 && d1b == 255) {
                    AirControl.setSyncState(0);
                } else if ((BusState.stateA != a1b || BusState.stateB != b1b || BusState.stateC != c1b || BusState.stateD != d1b) && SourceState.busy == 0) {
                    AirControl.setSyncState(1);
                    BusState.retryCount = 4;
                    BusSender.postTask(BusState.retryTask);
                }
                BusState.stateA = a1b;
                BusState.stateB = b1b;
                BusState.stateC = c1b;
                BusState.stateD = d1b;
                AirControl.setLeftTemp(BusState.encodeSensor(buffer[offset + 6] & 255));
                AirControl.setRightTemp(BusState.encodeSensor(buffer[offset + 7] & 255));
                AirControl.setLeftSeat(BusState.encodeSensor(buffer[offset + 8] & 255));
                AirControl.setRightSeat(BusState.encodeSensor(buffer[offset + 9] & 255));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes each onInit registration and also cancels pollTask, in case a polling cycle is
        // still running.
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        CanbusFactory.removeFromQueueJ(clockSyncTask);
        SensorEvents.sensorListenerA.unregister(clockSyncTask);
        SensorEvents.sensorListenerB.unregister(clockSyncTask);
        EventBus.listeners.unregister(startTask);
        BusSender.cancelTask(pollTask);
    }
}
