/*
 * Bridges a car's CAN-bus climate and body data to the head unit. parseFrame reads each incoming
 * frame by its first byte and turns it into numbered parameters, key events, radar levels and
 * widget updates. cmd turns numbered UI events into clamped two-byte writes to the MCU. The
 * channel last written by sendChannelValue or sendAltValue is kept in lastChannel, so a later
 * frame of type 8 is only acted on when it names that channel. onInit queues a time sync and, when
 * the bus is enabled, an init frame and an ACC-on hook; onRelease removes all four registrations.
 */
package app.canbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.canbus.analysis.HandlerAnalysis;

/**
 * One instance holds both the key-press state and the last channel written, so frames and commands
 * handled by the same module share those values.
 */
public class ClimateModule11 extends BaseModule {
    /**
     * Row index into KeyCanKeyTable from the last press with a nonzero code that was found in the
     * table. A release frame reuses it to pick the key code, and before any match it is 0, which
     * points at the first row.
     */
    public int TemCanKey;
    /**
     * Lookup for parameter 109 in frame type 5, indexed by a byte clamped to 0 to 11. For example,
     * a byte of 3 gives 200, 0 gives 600, and 200 is clamped to 11 and gives 1000.
     */
    public final int[] valueTable = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Starts at -1, which matches no channel byte, so type 8 acknowledgements are ignored until a
     * channel or alt value has been sent.
     */
    public int lastChannel = -1;
    /**
     * Unsigned mode byte of the latest key frame, kept as the search value for the table lookup.
     */
    public int CanKey = 0;
    // Pairs of {code reported by the car, key mapping code}
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 18}, new int[]{12, 26}, new int[]{13, 6}, new int[]{23, 5}, new int[]{24, -1}};
    /**
     * Queued in onInit only when the bus is enabled, and removed again in onRelease.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendInitFrame();
        }
    };
    public int countdown = 0;
    /**
     * Registered for the ACC-on notification. It schedules the countdown task and then sets the
     * counter to 5, which is the number of runs the countdown uses.
     */
    public Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.scheduleTask(ClimateModule11.this.countdownRunnable);
            ClimateModule11.this.countdown = 5;
        }
    };
    /**
     * The counter is decremented before it is tested. Starting from 5, four runs send the MCU
     * write and the four status requests, and the fifth run reaches 0, cancels itself and restores
     * 5 for the next ACC-on.
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            ClimateModule11 module = ClimateModule11.this;
            if (--module.countdown > 0) {
                // Carries DataMain.sAccOn as the single data byte, so the MCU gets the current ACC
                // state on each counted run.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // Requests go out through sendPacket as command/value pairs: command 4 with value
                // 0, command 5 with values 1 and 2, and command 11 with value 0.
                ClimateModule11.forwardPacket(ClimateModule11.this, 4, 0);
                ClimateModule11.forwardPacket(ClimateModule11.this, 5, 1);
                ClimateModule11.forwardPacket(ClimateModule11.this, 5, 2);
                ClimateModule11.forwardPacket(ClimateModule11.this, 11, 0);
            } else {
                // Setting the counter back to 5 after cancelling lets the next ACC-on start a full
                // cycle, even though initRunnable also sets it.
                CanbusKeys.cancelTask(module.countdownRunnable);
                ClimateModule11.this.countdown = 5;
            }
        }
    };
    public Runnable syncTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the local time in the device's current time zone each time it runs, so the MCU
            // clock follows zone changes between runs.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The flag is 1 when the device is not set to 24-hour format, which is the reverse of
            // what is24HourFormat returns.
            int is12Hour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // The year is sent as an offset from 2000 in one byte, and the month gets 1 added
            // because Time.month counts from 0, so January goes out as 1. The day, hour and minute
            // are sent as they are.
            ToolkitDev.writeMcu(227, -121, 6, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, is12Hour,
                    (byte) time.hour, (byte) time.minute);
        }
    };

    /**
     * Static route to the instance's sendPacket, used by the countdown task.
     */
    public static void forwardPacket(ClimateModule11 module, int cmd, int value) {
        module.sendPacket(cmd, value);
    }

    @Override
    public void onInit() {
        // Fills in the module's settings before any queue or notification is registered.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.moduleType = 1;
        this.settings.flagOne = 1;
        this.settings.flagTwo = 0;
        this.settings.flagThree = 0;
        // The ACC-on hook and the init frame depend on the bus being enabled. The time sync is
        // queued either way.
        if (CanBusState.isEnabled()) {
            EventMain.NE_ACC_ON.addNotify(this.initRunnable, 1);
            CanbusFactory.addToQueueJ(this.refreshRunnable);
        }
        CanbusFactory.addToQueueJ(this.syncTimeRunnable);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int mask2;
        int mask3;
        int mask4;
        int mask5;
        int mask6;
        int mask7;
        int mask8;
        int m;
        switch (data[offset]) {
            case Byte.MAX_VALUE:
                // Frame type 127 carries text. Everything after the two header bytes is decoded
                // with the platform default charset and becomes the display name.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 1:
                // Key frames are ignored unless the bus is enabled. Byte 2 holds the car's key
                // code and byte 3 is nonzero for a press and zero for a release.
                if (CanBusState.isEnabled()) {
                    byte modeByte = data[offset + 2];
                    byte stateByte = data[offset + 3];
                    this.CanKey = modeByte & 255;
                    int i = 0;
                    int[][] table;
                    // This is a linear search on the first column. On a miss, i ends at
                    // table.length and TemCanKey keeps its earlier value.
                    while (true) {
                        table = this.KeyCanKeyTable;
                        if (i >= table.length) {
                            break;
                        }
                        int mode = this.CanKey;
                        if (mode != table[i][0]) {
                            i++;
                            continue;
                        }
                        // A matched code of 0 would not be saved into TemCanKey, but the search
                        // still stops on it.
                        if (mode != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                    // A press sends the mapped code with action 0, but only when a row matched.
                    // For example, code 3 stops at row 2 and sends key 4, and code 24 sends -1.
                    if ((stateByte & 255) != 0) {
                        if (i < table.length) {
                            HandlerAnalysis.keyEvent(table[i][1], 0);
                            return;
                        }
                        return;
                    } else if (i <= table.length) {
                        HandlerAnalysis.keyEvent(table[this.TemCanKey][1], 1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                // Byte 2 is split into single-bit flags from bit 7 down to bit 0, with bit 1 not
                // used. Bit 5 is tested with a mask, which gives the same 0 or 1 result as a
                // shift.
                byte val = data[offset + 2];
                int a2 = val >> 7;
                CanbusFactory.sendParam(10, a2 & 1);
                CanbusFactory.sendParam(11, (val >> 6) & 1);
                CanbusFactory.sendParam(12, (val & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, (val >> 3) & 1);
                CanbusFactory.sendParam(14, (val >> 2) & 1);
                CanbusFactory.sendParam(16, (val >> 0) & 1);
                byte val2 = data[offset + 3];
                CanbusFactory.sendParam(18, (val2 >> 7) & 1);
                CanbusFactory.sendParam(19, (val2 >> 6) & 1);
                CanbusFactory.sendParam(20, (val2 >> 5) & 1);
                // The low nibble of byte 3 is capped at 7, so 9 becomes 7 and 5 stays 5.
                int m2 = val2 & 15;
                CanbusFactory.sendParam(21, m2 <= 7 ? m2 : 7);
                // Bytes 4 and 5 are the two temperature values. When the persistent system
                // property is true they are swapped before decoding.
                int temp2 = data[offset + 4];
                int temp22 = data[offset + 5];
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp2 = data[offset + 5];
                    temp22 = data[offset + 4];
                }
                // The sentinels are compared on the signed byte value. 0 is sent as -2 and 127 as
                // -3, and any other byte goes out unsigned, so 0xFF is sent as 255.
                if (temp2 != 0) {
                    if (temp2 != Byte.MAX_VALUE) {
                        CanbusFactory.sendParam(27, temp2 & 255);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (temp22 != 0) {
                    if (temp22 != Byte.MAX_VALUE) {
                        CanbusFactory.sendParam(28, temp22 & 255);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // Only bit 7 and bit 0 of byte 6 are forwarded, as parameters 65 and 37.
                byte val3 = data[offset + 6];
                CanbusFactory.sendParam(65, (val3 >> 7) & 1);
                CanbusFactory.sendParam(37, (val3 >> 0) & 1);
                return;
            case 3:
                byte val4 = data[offset + 2];
                // A nonzero reverseFlag swaps bits 6 and 7 between parameters 1 and 2, while the
                // other four bits keep fixed targets.
                if (CanBusState.reverseFlag != 0) {
                    CanbusFactory.sendParam(1, (val4 >> 7) & 1);
                    CanbusFactory.sendParam(2, (val4 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (val4 >> 6) & 1);
                    CanbusFactory.sendParam(2, (val4 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (val4 >> 4) & 1);
                CanbusFactory.sendParam(4, (val4 >> 5) & 1);
                CanbusFactory.sendParam(5, (val4 >> 3) & 1);
                CanbusFactory.sendParam(0, (val4 >> 2) & 1);
                return;
            case 4:
                // Parameters 116 to 124, apart from 120, are taken from 1-, 2- and 4-bit fields of
                // bytes 2 to 4. For example, byte 2 = 0xB5 gives 2, 3 and 5 for parameters 116,
                // 117 and 118.
                byte val5 = data[offset + 2];
                CanbusFactory.sendParam(116, (val5 >> 6) & 3);
                CanbusFactory.sendParam(117, (val5 >> 4) & 3);
                CanbusFactory.sendParam(118, val5 & 15);
                byte val6 = data[offset + 3];
                CanbusFactory.sendParam(119, (val6 >> 7) & 1);
                CanbusFactory.sendParam(121, (val6 >> 2) & 3);
                CanbusFactory.sendParam(122, (val6 >> 0) & 3);
                byte val7 = data[offset + 4];
                CanbusFactory.sendParam(123, (val7 >> 7) & 1);
                CanbusFactory.sendParam(124, (val7 >> 4) & 3);
                return;
            case 5:
                byte val8 = data[offset + 2];
                // Byte 2 picks the layout, 1 or 2; any other value sends nothing. Both layouts end
                // with the same mode byte split into parameters 104 to 108 and the same valueTable
                // index.
                if (val8 == 1) {
                    CanbusFactory.sendParam(98, data[offset + 3] & 255);
                    // Multi-byte values are big-endian and unsigned: bytes 0x01 and 0x02 give 258.
                    // The three-byte form puts the first byte in bits 16 to 23, so 0x01, 0x00,
                    // 0x00 gives 65536.
                    CanbusFactory.sendParam(99, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                    CanbusFactory.sendParam(100, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                    CanbusFactory.sendParam(101, ((data[offset + 8] << 8) & 65280) | (data[offset + 9] & 255));
                    CanbusFactory.sendParam(102, ((data[offset + 10] << 16) & 16711680) | ((data[offset + 11] << 8) & 65280) | (data[offset + 12] & 255));
                    CanbusFactory.sendParam(103, ((data[offset + 13] << 8) & 65280) | (data[offset + 14] & 255));
                    byte val9 = data[offset + 15];
                    CanbusFactory.sendParam(104, val9 & 3);
                    CanbusFactory.sendParam(105, (val9 >> 2) & 3);
                    CanbusFactory.sendParam(106, (val9 >> 4) & 3);
                    CanbusFactory.sendParam(107, (val9 >> 6) & 1);
                    CanbusFactory.sendParam(108, (val9 >> 7) & 1);
                    // Masking with 255 makes the index 0 to 255, and anything above 11 is clamped
                    // to the last table entry.
                    int index2 = data[offset + 16] & 255;
                    if (index2 < 0) {
                        mask7 = 0;
                    } else {
                        mask7 = index2;
                        if (index2 > 11) {
                            mask7 = 11;
                        }
                    }
                    CanbusFactory.sendParam(109, valueTable[mask7]);
                    return;
                } else if (val8 == 2) {
                    // This layout carries three pairs of values, each a 24-bit value followed by a
                    // 16-bit value, in parameters 110 to 115.
                    CanbusFactory.sendParam(110, ((data[offset + 3] << 16) & 16711680) | ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                    CanbusFactory.sendParam(111, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                    CanbusFactory.sendParam(112, ((data[offset + 8] << 16) & 16711680) | ((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255));
                    CanbusFactory.sendParam(113, ((data[offset + 11] << 8) & 65280) | (data[offset + 12] & 255));
                    CanbusFactory.sendParam(114, ((data[offset + 13] << 16) & 16711680) | ((data[offset + 14] << 8) & 65280) | (data[offset + 15] & 255));
                    CanbusFactory.sendParam(115, ((data[offset + 16] << 8) & 65280) | (data[offset + 17] & 255));
                    byte val10 = data[offset + 18];
                    CanbusFactory.sendParam(104, val10 & 3);
                    CanbusFactory.sendParam(105, (val10 >> 2) & 3);
                    CanbusFactory.sendParam(106, (val10 >> 4) & 3);
                    CanbusFactory.sendParam(107, (val10 >> 6) & 1);
                    CanbusFactory.sendParam(108, (val10 >> 7) & 1);
                    int index3 = data[offset + 19] & 255;
                    if (index3 < 0) {
                        mask6 = 0;
                    } else {
                        mask6 = index3;
                        if (index3 > 11) {
                            mask6 = 11;
                        }
                    }
                    CanbusFactory.sendParam(109, valueTable[mask6]);
                    return;
                } else {
                    return;
                }
            case 6:
                // Bytes 2 and 3 go to the shared steering-angle helper together with true and
                // 4600, and the helper decodes them.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 4600);
                return;
            case 7:
            default:
                return;
            case 8:
                // Acknowledgement for an earlier channel write. A result of 2 sets widget slot 133
                // and a result of 1 sets slot 134, each to the value {1}. Other results, or a
                // channel that differs from lastChannel, change nothing.
                byte channel = data[offset + 2];
                byte result = data[offset + 3];
                if (this.lastChannel != channel) {
                    return;
                }
                if (result == 2) {
                    CanBusState.widgetSlots[133].update(133, new int[]{1}, null, null);
                    return;
                } else if (result == 1) {
                    CanBusState.widgetSlots[134].update(134, new int[]{1}, null, null);
                    return;
                } else {
                    return;
                }
            case 9:
                // Radar data is used only while the bus is enabled. Bytes 3 and 5 feed the outer
                // rear sensors, and byte 4 is sent to both middle rear sensors.
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(CommandPackets.encodeSpeedLevel(data[offset + 3] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeSpeedLevel(data[offset + 4] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeSpeedLevel(data[offset + 4] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeSpeedLevel(data[offset + 5] & 255));
                    return;
                }
                return;
            case 10:
                // Byte 6 is clamped to 0 to 4 for parameter 132. Frame type 11 writes the same
                // parameter from its own byte 6.
                int val11 = data[offset + 6] & 255;
                if (val11 < 0) {
                    mask5 = 0;
                } else {
                    mask5 = val11;
                    if (val11 > 4) {
                        mask5 = 4;
                    }
                }
                CanbusFactory.sendParam(132, mask5);
                return;
            case 11:
                // Bytes 2 to 6 are clamped one by one, to 0 to 2, to 0 to 10 three times, and to 0
                // to 4, then sent as parameters 127 to 130 and 132. For example, a byte of 15 for
                // parameter 128 is sent as 10.
                int val12 = data[offset + 2] & 255;
                if (val12 < 0) {
                    mask3 = 0;
                } else {
                    mask3 = val12;
                    if (val12 > 2) {
                        mask3 = 2;
                    }
                }
                CanbusFactory.sendParam(127, mask3);
                int val13 = data[offset + 3] & 255;
                if (val13 < 0) {
                    mask8 = 0;
                } else {
                    mask8 = val13;
                    if (val13 > 10) {
                        mask8 = 10;
                    }
                }
                CanbusFactory.sendParam(128, mask8);
                int val14 = data[offset + 4] & 255;
                if (val14 < 0) {
                    m = 0;
                } else {
                    m = val14;
                    if (val14 > 10) {
                        m = 10;
                    }
                }
                CanbusFactory.sendParam(129, m);
                int val15 = data[offset + 5] & 255;
                if (val15 < 0) {
                    mask4 = 0;
                } else {
                    mask4 = val15;
                    if (val15 > 10) {
                        mask4 = 10;
                    }
                }
                CanbusFactory.sendParam(130, mask4);
                int val16 = data[offset + 6] & 255;
                if (val16 < 0) {
                    mask2 = 0;
                } else {
                    mask2 = val16;
                    if (val16 > 4) {
                        mask2 = 4;
                    }
                }
                CanbusFactory.sendParam(132, mask2);
                return;
        }
    }

    @Override
    public void cmd(int event, int[] ibuf, float[] fbuf, String[] strFunc) {
        switch (event) {
            case 0:
                if (ibuf == null || ibuf.length <= 0) {
                    return;
                }
                // Event 0 accepts 0 to 10, so -3 is sent as 0 and 14 as 10.
                if (ibuf[0] < 0) {
                    ibuf[0] = 0;
                } else if (ibuf[0] > 10) {
                    ibuf[0] = 10;
                }
                sendChannelValue(0, ibuf[0]);
                return;
            case 1:
                if (ibuf != null && ibuf.length > 0) {
                    // On/off channels map any nonzero input to 1, so 5 is sent as 1.
                    if (ibuf[0] != 0) {
                        ibuf[0] = 1;
                    }
                    sendChannelValue(1, ibuf[0]);
                    return;
                }
                return;
            case 2:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 2) {
                        ibuf[0] = 2;
                    }
                    sendChannelValue(2, ibuf[0]);
                    return;
                }
                return;
            case 3:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 2) {
                        ibuf[0] = 2;
                    }
                    sendChannelValue(3, ibuf[0]);
                    return;
                }
                return;
            case 4:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 2) {
                        ibuf[0] = 2;
                    }
                    sendChannelValue(4, ibuf[0]);
                    return;
                }
                return;
            case 5:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 3) {
                        ibuf[0] = 3;
                    }
                    sendChannelValue(5, ibuf[0]);
                    return;
                }
                return;
            case 6:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 4) {
                        ibuf[0] = 4;
                    }
                    sendChannelValue(6, ibuf[0]);
                    return;
                }
                return;
            case 7:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 2) {
                        ibuf[0] = 2;
                    }
                    sendChannelValue(7, ibuf[0]);
                    return;
                }
                return;
            case 8:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 3) {
                        ibuf[0] = 3;
                    }
                    sendChannelValue(8, ibuf[0]);
                    return;
                }
                return;
            case 9:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] != 0) {
                        ibuf[0] = 1;
                    }
                    sendChannelValue(9, ibuf[0]);
                    return;
                }
                return;
            case 10:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] != 0) {
                        ibuf[0] = 1;
                    }
                    sendChannelValue(10, ibuf[0]);
                    return;
                }
                return;
            case 11:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 2) {
                        ibuf[0] = 2;
                    }
                    sendChannelValue(11, ibuf[0]);
                    return;
                }
                return;
            case 12:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] != 0) {
                        ibuf[0] = 1;
                    }
                    sendChannelValue(12, ibuf[0]);
                    return;
                }
                return;
            case 13:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] != 0) {
                        ibuf[0] = 1;
                    }
                    sendChannelValue(13, ibuf[0]);
                    return;
                }
                return;
            case 14:
                if (ibuf != null && ibuf.length > 0) {
                    // Events 14, 15 and 17 send 0 no matter what ibuf holds; ibuf only has to be
                    // non-empty.
                    sendChannelValue(14, 0);
                    return;
                }
                return;
            case 15:
                if (ibuf != null && ibuf.length > 0) {
                    sendChannelValue(15, 0);
                    return;
                }
                return;
            case 16:
            default:
                return;
            case 17:
                if (ibuf != null && ibuf.length > 0) {
                    sendChannelValue(17, 0);
                    return;
                }
                return;
            case 18:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] != 0) {
                        ibuf[0] = 1;
                    }
                    sendChannelValue(18, ibuf[0]);
                    return;
                }
                return;
            case 19:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] != 0) {
                        ibuf[0] = 1;
                    }
                    sendChannelValue(19, ibuf[0]);
                    return;
                }
                return;
            case 20:
            case 1005:
                if (ibuf != null && ibuf.length > 0) {
                    // Both 20 and 1005 go through the same lookup, where input 0 is sent as 2, 1
                    // as 0 and 2 as 1. Any other value sends nothing.
                    if (ibuf[0] == 0) {
                        ToolkitDev.writeMcu(227, -124, 1, 2);
                    } else if (ibuf[0] == 1) {
                        ToolkitDev.writeMcu(227, -124, 1, 0);
                    } else if (ibuf[0] == 2) {
                        ToolkitDev.writeMcu(227, -124, 1, 1);
                    }
                }
                return;
            case 21:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 4) {
                        ibuf[0] = 4;
                    }
                    // Events 21 to 25 use sendAltValue with their own index order: 21 to 5, 22 to
                    // 1, 23 to 2, 24 to 4 and 25 to 3. Each has its own clamp range.
                    sendAltValue(5, ibuf[0]);
                    return;
                }
                return;
            case 22:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 2) {
                        ibuf[0] = 2;
                    }
                    sendAltValue(1, ibuf[0]);
                    return;
                }
                return;
            case 23:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 10) {
                        ibuf[0] = 10;
                    }
                    sendAltValue(2, ibuf[0]);
                    return;
                }
                return;
            case 24:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 10) {
                        ibuf[0] = 10;
                    }
                    sendAltValue(4, ibuf[0]);
                    return;
                }
                return;
            case 25:
                if (ibuf != null && ibuf.length > 0) {
                    if (ibuf[0] < 0) {
                        ibuf[0] = 0;
                    } else if (ibuf[0] > 10) {
                        ibuf[0] = 10;
                    }
                    sendAltValue(3, ibuf[0]);
                    return;
                }
                return;
            case 100:
                // Raw packet pass-through. A single element is sent as the value of command 5, and
                // two or more elements are sent as command and value, with any extra elements
                // ignored.
                if (ibuf != null) {
                    if (ibuf.length == 1) {
                        sendPacket(5, ibuf[0]);
                    } else if (ibuf.length > 1) {
                        sendPacket(ibuf[0], ibuf[1]);
                    }
                }
                return;
            case 101:
                // Only the value 3 is forwarded, as command 5; any other input sends nothing.
                if (ibuf != null && ibuf.length > 0 && ibuf[0] == 3) {
                    sendPacket(5, 3);
                }
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes are bounded to 0 to 136 for the slotValues lookup. Codes outside that range get
        // no reply.
        if (updateCode >= 0 && updateCode < 137) {
            // Answers with the shared CanBusState slot value for the requested code, so the
            // callback gets the most recent value stored there.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int event, int[] ibuf, float[] fbuf, String[] strFunc) {
        // No query is answered here; every event yields null.
        return null;
    }

    @Override
    public void onRelease() {
        // Undoes the time-sync queueing, the ACC-on hook, the countdown task and the refresh
        // queueing. This runs whether or not the bus was enabled when onInit registered them.
        CanbusFactory.removeFromQueueJ(this.syncTimeRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.initRunnable);
        CanbusKeys.cancelTask(this.countdownRunnable);
        CanbusFactory.removeFromQueueJ(this.refreshRunnable);
    }

    public final void sendPacket(int cmd, int value) {
        // The byte casts keep only the low 8 bits, so a value of 300 goes out as 44. The three
        // send methods differ only in their second argument.
        ToolkitDev.writeMcu(227, -125, 2, (byte) cmd, (byte) value);
    }

    public final void sendChannelValue(int idx, int value) {
        // Recording the channel before writing lets a type 8 acknowledgement be matched to this
        // write.
        this.lastChannel = idx;
        ToolkitDev.writeMcu(227, -126, 2, (byte) idx, (byte) value);
    }

    public final void sendAltValue(int idx, int value) {
        // Shares lastChannel with sendChannelValue, so an acknowledgement is matched against
        // whichever of the two wrote last.
        this.lastChannel = idx;
        ToolkitDev.writeMcu(227, -123, 2, (byte) idx, (byte) value);
    }
}
