/*
 * Turns numbered commands into outgoing MCU frames, and decodes incoming frames into key presses,
 * radar distances, a temperature value and numbered parameters. cmd maps each mode to a frame sent
 * through ToolkitDev.writeMcu, mostly via sendOption, sendSetting or updateFlags. parseFrame
 * dispatches on the type byte at off + 1 and hands decoded fields to CanbusKeys, HandlerMain,
 * TypeTemperture or CanbusFactory.sendParam. The static flag and value fields are shared by every
 * instance and are resent together on each flags frame, while lastCommand and matchIndex carry a
 * key press over to the frame that releases it. onInit subscribes resetTask to the NE_ACC_ON event
 * so that each such event schedules tickTask, and onRelease undoes both.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;

import module.canbus.analysis.TypeRzcData;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;

/**
 * Instance fields hold only the key lookup state and the tick count; the whole payload of the
 * flags frame lives in static fields.
 */
public class CanbusControl6 extends BaseModule {

    /**
     * Four flags packed by updateFlags into the header byte of the flags frame. They must stay 0
     * or 1, because updateFlags shifts them without masking, so a 2 in flagD would land in bit 5,
     * which is flagC's bit.
     */
    public static int flagA;
    public static int flagB;
    public static int flagC;
    public static int flagD;

    /**
     * Six payload values of the flags frame, set one at a time by cmd modes 51 to 56 and 60 to 65.
     * Each is cast to a byte when sent, so only its low 8 bits go out: 300 is sent as 44.
     */
    public static int valueA;
    public static int valueB;
    public static int valueC;
    public static int valueD;
    public static int valueE;
    public static int valueF;

    /**
     * Header byte last built by updateFlags, static like the flags it packs.
     */
    public static int packedFlags;

    /**
     * Unsigned code of the latest key frame (type 2), including the release code 0.
     */
    public int lastCommand = 0;
    /**
     * Table row of the latest press that matched; a release frame sends the key of this row. It
     * starts at 0, so a release before any match sends row 0's key, 5.
     */
    public int matchIndex;

    // pairs of {received key code, key sent on}
    public int[][] commandTable = {
            {2, 5}, {3, 34}, {4, 35}, {7, 29}, {8, 6}, {16, 12}, {17, 2}, {18, 4}, {19, 3},
            {20, 7}, {21, 8}, {22, 12}, {23, 34}, {24, 35}, {33, 2}, {34, 11}, {35, 18}, {41, 12},
            {48, 18}, {49, 26}, {50, 1}, {51, 24}, {52, 55}, {54, 54}, {56, 34}, {57, 35}, {64, 32},
            {65, 33}, {66, 20}, {67, 19}, {68, 40}, {69, 41}, {70, 42}, {71, 43}, {72, 44}, {73, 45},
            {80, 21}, {81, 1}, {82, 38}, {83, 58}, {84, 25}, {85, 11}, {86, 3}, {87, 4}, {88, 34},
            {89, 35}, {128, 25}, {42, 55}, {43, 0}, {44, 54}, {45, 18}, {46, 10}, {47, 62}
    };

    /**
     * Runs left before tickTask cancels itself; both tasks set it back to 5.
     */
    public byte countdown = 5;

    @Override
    public void onInit() {
        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[]{"com.valdetra.canbus"};
        cfg.startMode = 1;
        cfg.priority = 0;
        cfg.enabled = 1;
        cfg.autoStart = 0;
        cfg.keepAlive = 0;

        // removeNotify in onRelease passes this same field, so the Runnable registered here must
        // be the one kept in resetTask.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);
    }

    /**
     * Starts the tick task and restarts the count at 5. It is registered with the event bus in
     * onInit and unregistered in onRelease.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // getTickTask returns this instance's tickTask, so the schedule call here and the
            // cancel calls in tickTask and onRelease all refer to one Runnable.
            CanbusKeys.schedule(getTickTask(CanbusControl6.this));
            countdown = 5;
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The count is decremented before the test. The first four runs send the frame, and
            // only while accOn is 1. The fifth run instead takes the task off with
            // CanbusKeys.cancel and resets the count to 5.
            if (--countdown <= 0) {
                CanbusKeys.cancel(getTickTask(CanbusControl6.this));
                countdown = 5;
                return;
            }
            if (DataMain.sAccOn == 1) {
                // Nothing is sent while DataMain.sAccOn is not 1, but that run still uses up one
                // step of the count.
                ToolkitDev.writeMcu(227, 10, 197, 7, 7, 7, 7, 7, 0, 51, 1);
            }
        }
    };

    /**
     * Used from inside the anonymous Runnables, where this refers to the Runnable itself and not
     * to the module.
     */
    public static Runnable getTickTask(CanbusControl6 captured) {
        return captured.tickTask;
    }

    @Override
    public void onRelease() {
        // Undoes onInit and stops a tick task that may still be running.
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusKeys.cancel(tickTask);
    }

    /**
     * Sends a 5-value settings frame with command byte -118; only the low 8 bits of key and value
     * are sent. cmd modes 30 to 43 go through it.
     */
    public final void sendSetting(int key, int value) {
        ToolkitDev.writeMcu(227, 5, -118, (byte) key, (byte) value);
    }

    /**
     * Same layout as sendSetting but with command byte -128; cmd modes 9 to 27 go through it.
     */
    public final void sendOption(int key, int value) {
        ToolkitDev.writeMcu(227, 5, -128, (byte) key, (byte) value);
    }

    /**
     * Sends the header byte and all six values together, padded with five zeros to 15 values in
     * all, matching the second argument.
     */
    public final void sendFlags() {
        ToolkitDev.writeMcu(
                227, 15, -119, (byte) packedFlags,
                (byte) valueA, (byte) valueB, (byte) valueC,
                (byte) valueD, (byte) valueE, (byte) valueF,
                0, 0, 0, 0, 0
        );
    }

    // the four flags go into bits 7..4 of the header byte
    public final void updateFlags() {
        // Example: flagB = 1 and flagD = 1 give 64 | 16 = 80; flagA = 1 and flagD = 1 give 128 |
        // 16 = 144, which is sent as the byte -112.
        packedFlags = 0
                | (flagA << 7)
                | (flagB << 6)
                | (flagC << 5)
                | (flagD << 4);
        // Each update resends the whole frame, so the values that did not change go out as they
        // were last stored.
        sendFlags();
    }

    @Override
    public void cmd(int mode, int[] intValues, float[] floatValues, String[] stringValues) {
        // Every handled mode first requires a non-null, non-empty intValues and reads only
        // intValues[0]; any other mode, or missing input, sends nothing. Where a case turns a
        // nonzero value into 1, it writes that 1 back into the caller's array.
        switch (mode) {
            // Nonzero becomes 1 before sending, so an input of 7 goes out as option 3 with value
            // 1.
            case 9:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(3, intValues[0]);
                }
                break;

            // Modes 10, 11, 12 and 14 pass the value through unchanged apart from byte truncation.
            case 10:
                if (intValues != null && intValues.length > 0) {
                    sendOption(4, intValues[0]);
                }
                break;

            case 11:
                if (intValues != null && intValues.length > 0) {
                    sendOption(5, intValues[0]);
                }
                break;

            case 12:
                if (intValues != null && intValues.length > 0) {
                    sendOption(7, intValues[0]);
                }
                break;

            case 14:
                if (intValues != null && intValues.length > 0) {
                    sendOption(8, intValues[0]);
                }
                break;

            case 17:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(12, intValues[0]);
                }
                break;

            case 18:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(13, intValues[0]);
                }
                break;

            case 19:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(14, intValues[0]);
                }
                break;

            case 20:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(15, intValues[0]);
                }
                break;

            case 21:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(1, intValues[0]);
                }
                break;

            case 22:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(2, intValues[0]);
                }
                break;

            case 23:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(16, intValues[0]);
                }
                break;

            // The option value is shifted up by one: an input of 0 is sent as 1, and 2 as 3.
            case 24:
                if (intValues != null && intValues.length > 0) {
                    sendOption(9, intValues[0] + 1);
                }
                break;

            case 25:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(10, intValues[0]);
                }
                break;

            case 26:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(11, intValues[0]);
                }
                break;

            case 27:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendOption(6, intValues[0]);
                }
                break;

            // Only 2 maps to 0x41 and only 3 to 0x22; every other input sends 0 in the same frame
            // that mode 29 fills with the raw value.
            case 28:
                if (intValues != null && intValues.length > 0) {
                    byte payload;
                    if (intValues[0] == 2) payload = 0x41;
                    else if (intValues[0] == 3) payload = 0x22;
                    else payload = 0;
                    ToolkitDev.writeMcu(227, 6, -126, payload, 0, 0);
                }
                break;

            // Same frame as mode 28, but the raw input is sent after truncation to a byte.
            case 29:
                if (intValues != null && intValues.length > 0) {
                    ToolkitDev.writeMcu(227, 6, -126, (byte) intValues[0], 0, 0);
                }
                break;

            // Modes 30 to 38 and 43 are 0/1 switches, each sent through sendSetting under its own
            // key.
            case 30:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendSetting(2, intValues[0]);
                }
                break;

            case 31:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendSetting(3, intValues[0]);
                }
                break;

            case 32:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendSetting(1, intValues[0]);
                }
                break;

            case 36:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendSetting(7, intValues[0]);
                }
                break;

            case 37:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendSetting(6, intValues[0]);
                }
                break;

            case 38:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendSetting(8, intValues[0]);
                }
                break;

            // Modes 39 to 41 encode off as 1 and on as 2 rather than 0 and 1; any nonzero input,
            // negatives included, counts as on.
            case 39:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] == 0) sendSetting(10, 1);
                    else sendSetting(10, 2);
                }
                break;

            case 40:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] == 0) sendSetting(4, 1);
                    else sendSetting(4, 2);
                }
                break;

            case 41:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] == 0) sendSetting(5, 1);
                    else sendSetting(5, 2);
                }
                break;

            // Clamped to 0..2 before sending: -1 is sent as 0 and 5 as 2.
            case 42:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] < 0) intValues[0] = 0;
                    if (intValues[0] > 2) intValues[0] = 2;
                    sendSetting(9, intValues[0]);
                }
                break;

            case 43:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) intValues[0] = 1;
                    sendSetting(11, intValues[0]);
                }
                break;

            // Only an input of 1 changes the flags, setting C and clearing D. Any other value
            // resends the frame with whatever flags earlier modes left. Example: after mode 51, an
            // input of 1 here gives the header 64 | 32 = 96.
            case 50:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] == 1) {
                        flagC = 1;
                        flagD = 0;
                    }
                    updateFlags();
                }
                break;

            // Modes 51 to 55 each store one value and set the B and D pattern (header 80). The
            // value stays in its static field and goes out again with every later flags frame.
            case 51:
                if (intValues != null && intValues.length > 0) {
                    valueA = intValues[0];
                    flagA = 0;
                    flagB = 1;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 52:
                if (intValues != null && intValues.length > 0) {
                    valueB = intValues[0];
                    flagA = 0;
                    flagB = 1;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 53:
                if (intValues != null && intValues.length > 0) {
                    valueC = intValues[0];
                    flagA = 0;
                    flagB = 1;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 54:
                if (intValues != null && intValues.length > 0) {
                    valueD = intValues[0];
                    flagA = 0;
                    flagB = 1;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 55:
                if (intValues != null && intValues.length > 0) {
                    valueE = intValues[0];
                    flagA = 0;
                    flagB = 1;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            // Mode 56 stores valueF with the A and D pattern (header 144), the same pattern that
            // modes 60 to 65 use for valueA to valueF.
            case 56:
                if (intValues != null && intValues.length > 0) {
                    valueF = intValues[0];
                    flagA = 1;
                    flagB = 0;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 60:
                if (intValues != null && intValues.length > 0) {
                    valueA = intValues[0];
                    flagA = 1;
                    flagB = 0;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 61:
                if (intValues != null && intValues.length > 0) {
                    valueB = intValues[0];
                    flagA = 1;
                    flagB = 0;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 62:
                if (intValues != null && intValues.length > 0) {
                    valueC = intValues[0];
                    flagA = 1;
                    flagB = 0;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 63:
                if (intValues != null && intValues.length > 0) {
                    valueD = intValues[0];
                    flagA = 1;
                    flagB = 0;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 64:
                if (intValues != null && intValues.length > 0) {
                    valueE = intValues[0];
                    flagA = 1;
                    flagB = 0;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            case 65:
                if (intValues != null && intValues.length > 0) {
                    valueF = intValues[0];
                    flagA = 1;
                    flagB = 0;
                    flagC = 0;
                    flagD = 1;
                    updateFlags();
                }
                break;

            // Modes 70, 71 and 72 all send the same 4-value frame with command byte -113 and
            // differ only in the input value.
            case 70:
                if (intValues != null && intValues.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte) intValues[0]);
                }
                break;

            case 71:
                if (intValues != null && intValues.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte) intValues[0]);
                }
                break;

            case 72:
                if (intValues != null && intValues.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte) intValues[0]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        int value;
        // This check makes data[off + 1], the frame type, readable. Each case then checks its own
        // last index, len is consulted only by type 50, and types without a case fall to default
        // and are ignored.
        if (!fits(data, off, 1)) {
            return;
        }
        switch (data[off + 1]) {
            case 2:
                if (!fits(data, off, 2)) {
                    return;
                }
                // Code 32 goes to widget slot 115 with value 1 and returns before the enabled
                // check, so it is handled even while the bus state is disabled.
                if (data[off + 2] == 32) {
                    CanBusState.widgetSlots[115].update(115, new int[]{1}, null, null);
                    return;
                }
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // look the key code up in commandTable; code 0 releases the last matched key
                this.lastCommand = data[off + 2] & 255;
                // Masking with 255 makes the byte -128 read as 128, the only table code above 127.
                // The loop leaves i at the row whose received code equals lastCommand, or at
                // commandTable.length when none does. No row has code 0, so a release always ends
                // with i equal to the length.
                int i = 0;
                while (true) {
                    if (i >= this.commandTable.length) {
                        break;
                    }
                    if (this.lastCommand != this.commandTable[i][0]) {
                        i++;
                    } else if (this.lastCommand != 0) {
                        matchIndex = i;
                        break;
                    } else {
                        break;
                    }
                }
                // A release sends the key of the row matched by the previous press, with 1 as the
                // second argument. Example: press 17 finds row {17, 2} and sends key 2 with 0; the
                // following 0 sends key 2 with 1.
                if (data[off + 2] == 0) {
                    if (i > this.commandTable.length) {
                        return;
                    }
                    CanbusKeys.sendKeyCode(this.commandTable[matchIndex][1], 1);
                    return;
                }
                // An unknown nonzero code ends here with nothing sent and matchIndex unchanged.
                if (i >= this.commandTable.length) {
                    return;
                }
                CanbusKeys.sendKeyCode(this.commandTable[i][1], 0);
                return;
            case 33:
                // Reads bytes off + 2 through off + 8 as bit fields. An arithmetic shift of a
                // signed byte followed by & 1 or & 3 still yields only the selected bits.
                if (!fits(data, off, 8)) {
                    return;
                }
                value = (data[off + 2] >> 7) & 1;
                CanbusFactory.sendParam(10, value);
                CanbusFactory.sendParam(11, (data[off + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[off + 2] & 32) != 0 ? 1 : 0);
                CanbusFactory.sendParam(13, (data[off + 2] >> 3) & 1);
                CanbusFactory.sendParam(14, (data[off + 2] >> 2) & 1);
                CanbusFactory.sendParam(16, (data[off + 2] >> 0) & 1);
                CanbusFactory.sendParam(18, (data[off + 3] >> 7) & 1);
                CanbusFactory.sendParam(19, (data[off + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (data[off + 3] >> 5) & 1);
                // Param 49 is 1 when any of bits 7..5 of byte off + 3 is set, that is, when any of
                // params 18 to 20 is 1.
                CanbusFactory.sendParam(49, (data[off + 3] & 224) == 0 ? 0 : 1);
                // The low nibble is capped at 9: 0x0C gives 12, which is sent as 9.
                int value2 = data[off + 3] & 15;
                CanbusFactory.sendParam(21, value2 > 9 ? 9 : value2);
                // temp1 feeds param 27 and temp2 feeds param 28; a persistent system property,
                // false by default, swaps which byte feeds which.
                byte temp1 = data[off + 4];
                byte temp2 = data[off + 5];
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp2 = data[off + 4];
                    temp1 = data[off + 5];
                }
                // Both temperature params are sent only while bit 1 of byte off + 6 is clear. Byte
                // 0xFF (-1) is sent as -3, 0 as -2, and any other value as unsigned, so 0x30 is
                // sent as 48.
                if ((data[off + 6] & 2) == 0) {
                    if (temp1 == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (temp1 != 0) {
                        CanbusFactory.sendParam(27, temp1 & 255);
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                }
                if ((data[off + 6] & 2) == 0) {
                    if (temp2 == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (temp2 != 0) {
                        CanbusFactory.sendParam(28, temp2 & 255);
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                }
                CanbusFactory.sendParam(65, (data[off + 6] >> 7) & 1);
                CanbusFactory.sendParam(53, (data[off + 6] >> 3) & 1);
                CanbusFactory.sendParam(37, (data[off + 6] >> 0) & 1);
                CanbusFactory.sendParam(55, (data[off + 7] & 128) == 0 ? 0 : 1);
                // The top two bits of byte off + 8 are capped at 2: 0xC0 gives 3, which is sent as
                // 2.
                int value3 = (data[off + 8] >> 6) & 3;
                CanbusFactory.sendParam(52, value3 > 2 ? 2 : value3);
                return;
            case 41:
                if (!fits(data, off, 3)) {
                    return;
                }
                // Both bytes are passed unsigned, off + 2 first; combining them is left to
                // sendSteerAngleSigned16.
                CanbusFactory.sendSteerAngleSigned16(data[off + 2] & 255, data[off + 3] & 255, false, 5450);
                return;
            case 48:
                if (!fits(data, off, 7)) {
                    return;
                }
                // The middle-left and middle-right sensors on each side get the same byte: off + 3
                // at the front, off + 6 at the rear. Distances are sent only while the bus state
                // is enabled; otherwise the frame is dropped.
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[off + 5]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[off + 6]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[off + 6]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[off + 7]));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[off + 2]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[off + 3]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[off + 3]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[off + 4]));
                    return;
                }
                return;
            case 50:
                if (!fits(data, off, 5)) {
                    return;
                }
                // This layout puts the rear group first, in bytes off + 3 to off + 5, and the
                // middle pair again shares one byte.
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[off + 3]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[off + 4]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[off + 4]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[off + 5]));
                    // The second group needs both len > 8 and byte off + 8 inside data. Shorter
                    // frames update only the first four values.
                    if (len > 8 && fits(data, off, 8)) {
                        HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[off + 6]));
                        HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[off + 7]));
                        HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[off + 7]));
                        HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[off + 8]));
                        return;
                    }
                    return;
                }
                return;
            case 51:
                if (!fits(data, off, 10)) {
                    return;
                }
                // Bytes off + 8 to off + 10 form a big-endian 24-bit value, and each earlier pair
                // a 16-bit one, so 0x01 0x02 gives 258. Masking each byte with 255 keeps a high
                // byte such as 0x80 from turning the result negative.
                int value4 = 0 | ((data[off + 8] & 255) << 16) | ((data[off + 9] & 255) << 8) | (data[off + 10] & 255);
                CanbusFactory.sendParam(102, ((data[off + 2] & 255) << 8) | (data[off + 3] & 255));
                CanbusFactory.sendParam(103, ((data[off + 4] & 255) << 8) | (data[off + 5] & 255));
                CanbusFactory.sendParam(104, ((data[off + 6] & 255) << 8) | (data[off + 7] & 255));
                CanbusFactory.sendParam(98, value4);
                return;
            case 52:
                if (!fits(data, off, 7)) {
                    return;
                }
                // Three big-endian 16-bit values, each 0..65535, from the byte pairs off + 2/3,
                // 4/5 and 6/7.
                CanbusFactory.sendParam(99, ((data[off + 2] & 255) << 8) | (data[off + 3] & 255));
                CanbusFactory.sendParam(101, ((data[off + 4] & 255) << 8) | (data[off + 5] & 255));
                CanbusFactory.sendParam(105, ((data[off + 6] & 255) << 8) | (data[off + 7] & 255));
                return;
            case 53:
                if (!fits(data, off, 7)) {
                    return;
                }
                // Same pairing as type 52, with different param numbers.
                CanbusFactory.sendParam(106, ((data[off + 2] & 255) << 8) | (data[off + 3] & 255));
                CanbusFactory.sendParam(109, ((data[off + 4] & 255) << 8) | (data[off + 5] & 255));
                CanbusFactory.sendParam(108, ((data[off + 6] & 255) << 8) | (data[off + 7] & 255));
                return;
            case 54:
                if (!fits(data, off, 2)) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    // The raw signed byte is handed over; interpreting it is left to
                    // TypeTemperture.
                    TypeTemperture.temperture(data[off + 2]);
                    return;
                }
                return;
            case 56:
                if (!fits(data, off, 7)) {
                    return;
                }
                // airState is not masked with 255, but every use ends in & 1, so sign extension
                // never reaches the params.
                int airState = data[off + 2];
                // When reverseFlag is nonzero, bits 7 and 6 swap between params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (airState >> 7) & 1);
                    CanbusFactory.sendParam(2, (airState >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (airState >> 6) & 1);
                    CanbusFactory.sendParam(2, (airState >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (airState >> 5) & 1);
                CanbusFactory.sendParam(4, (airState >> 4) & 1);
                CanbusFactory.sendParam(5, (airState >> 3) & 1);
                int fan = data[off + 3] & 255;
                CanbusFactory.sendParam(133, (fan >> 7) & 1);
                CanbusFactory.sendParam(134, (fan >> 5) & 1);
                CanbusFactory.sendParam(132, (fan >> 3) & 1);
                int temp = data[off + 4] & 255;
                CanbusFactory.sendParam(110, (temp >> 7) & 1);
                // Param 118 is the two-bit field in bits 6..5, range 0..3.
                CanbusFactory.sendParam(118, (temp >> 5) & 3);
                int zone = data[off + 5] & 255;
                // zone is already unsigned, so zone >> 5 gives bits 7..5 as 0..7 without a mask;
                // wind >> 6 below likewise gives 0..3.
                CanbusFactory.sendParam(119, zone >> 5);
                CanbusFactory.sendParam(171, (zone >> 3) & 1);
                int wind = data[off + 6] & 255;
                CanbusFactory.sendParam(113, wind >> 6);
                CanbusFactory.sendParam(166, (wind >> 4) & 3);
                CanbusFactory.sendParam(135, (wind >> 1) & 3);
                CanbusFactory.sendParam(136, (wind >> 0) & 1);
                int wind2 = data[off + 7] & 255;
                CanbusFactory.sendParam(167, (wind2 >> 7) & 1);
                CanbusFactory.sendParam(168, (wind2 >> 6) & 1);
                CanbusFactory.sendParam(111, (wind2 >> 5) & 1);
                CanbusFactory.sendParam(126, (wind2 >> 4) & 1);
                // Low nibble, range 0..15.
                CanbusFactory.sendParam(137, (wind2 >> 0) & 15);
                return;
            case 58:
                if (!fits(data, off, 3)) {
                    return;
                }
                // Two unsigned bytes passed on unchanged.
                int d1 = data[off + 2] & 255;
                int d2 = data[off + 3] & 255;
                CanbusFactory.sendParam(145, d1);
                CanbusFactory.sendParam(114, d2);
                return;
            case 61:
                // Needs bytes up to off + 13. The twelve unsigned bytes go out in byte order,
                // though the param numbers they go to are not in numeric order.
                if (!fits(data, off, 13)) {
                    return;
                }
                int d1b = data[off + 2] & 255;
                int d2b = data[off + 3] & 255;
                int d3b = data[off + 4] & 255;
                int d4b = data[off + 5] & 255;
                int d5b = data[off + 6] & 255;
                int d6b = data[off + 7] & 255;
                int d7b = data[off + 8] & 255;
                int d8b = data[off + 9] & 255;
                int d9b = data[off + 10] & 255;
                int d10b = data[off + 11] & 255;
                int d11b = data[off + 12] & 255;
                int d12b = data[off + 13] & 255;
                CanbusFactory.sendParam(169, d1b);
                CanbusFactory.sendParam(170, d2b);
                CanbusFactory.sendParam(178, d3b);
                CanbusFactory.sendParam(117, d4b);
                CanbusFactory.sendParam(150, d5b);
                CanbusFactory.sendParam(149, d6b);
                CanbusFactory.sendParam(172, d7b);
                CanbusFactory.sendParam(173, d8b);
                CanbusFactory.sendParam(174, d9b);
                CanbusFactory.sendParam(175, d10b);
                CanbusFactory.sendParam(176, d11b);
                CanbusFactory.sendParam(177, d12b);
                return;
            default:
                return;
        }
    }

    /**
     * True only when data exists, off is non-negative and index off + last lies inside data.
     * Example: with length 10 and off 0, last 9 is accepted but 10 is not.
     */
    private static boolean fits(byte[] data, int off, int last) {
        return data != null && off >= 0 && off + last < data.length;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Replays the current slot value to the callback. Indices outside 0..178 are ignored.
        if (updateCode >= 0 && updateCode < 179) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // Always returns null, so queries through get yield nothing from this module.
        return null;
    }
}
