/*
 * Decodes CAN adapter frames into key presses, parking radar distances, numbered setting
 * parameters and outside temperature, and writes four MCU command groups the other way. parseFrame
 * switches on each frame's first byte. Every case first checks its minimum size with hasBytes,
 * then reads payload bytes from offset+2 onward and passes the values to CanbusFactory,
 * HandlerMain or ControlHub. Key frames share state across calls: pendingKeyIndex keeps the
 * keyTable row of the last pressed key so that a later release frame can release it. onInit
 * registers a repeat task on the ACC-on event and onRelease removes it, so the two calls must stay
 * paired.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;

public class NissanCimaCanbus extends BaseModule {
    /**
     * Row index into keyTable of the key waiting for its release frame. 255 means none; it lies
     * past the end of the 85-row table, so the release path's bounds check also rejects it.
     */
    public int pendingKeyIndex = 255;
    /**
     * Key code of the most recent 0x20 frame, kept unsigned in the range 0 to 255.
     */
    public int lastCode = 0;
    @Override
    public void register(IModuleCallback request, int slot, int mask) {
        // Only slots 0 to 122 are served. Any other slot returns quietly instead of indexing
        // slotValues out of range.
        if (slot < 0 || slot >= 123) {
            return;
        }
        // Pushes the slot's stored value at once, so a new listener has the current state before
        // the next frame arrives.
        ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
    }

    // Maps a CAN key code to the key that is pressed
    public int[][] keyTable = {
            {0x01, 7}, {0x02, 8}, {0x03, 4}, {0x04, 3}, {0x06, 13},
            {0x07, 2}, {0x08, 18}, {0x09, 26}, {0x0A, 1}, {0x0B, 12},
            {0x0C, -1}, {0x0D, -1}, {0x0E, 3}, {0x0F, 28}, {0x10, 66},
            {0x11, 4}, {0x12, 27}, {0x13, 65}, {0x14, -1}, {0x15, 7},
            {0x16, 8}, {0x17, 0}, {0x18, 31}, {0x19, 30}, {0x1A, 29},
            {0x1B, 4}, {0x1C, 3}, {0x1D, 74}, {0x1E, 75}, {0x1F, -1},
            {0x20, 9}, {0x21, 21}, {0x22, 22}, {0x23, 53}, {0x24, 40},
            {0x25, 41}, {0x26, 42}, {0x27, 43}, {0x28, 44}, {0x29, 45},
            {0x2A, 64}, {0x2B, 6}, {0x2C, 9}, {0x2D, 18}, {0x2E, 25},
            {0x2F, 58}, {0x30, 49}, {0x31, 40}, {0x32, 41}, {0x33, 42},
            {0x34, 43}, {0x35, 44}, {0x36, 45}, {0x37, 46}, {0x38, 47},
            {0x39, 48}, {0x3A, 50}, {0x3B, 51}, {0x3C, -1}, {0x3D, 38},
            {0x3E, 38}, {0x3F, 38}, {0x40, 11}, {0x41, 56}, {0x42, 56},
            {0x43, 55}, {0x44, 34}, {0x45, 35}, {0x46, 32}, {0x47, 33},
            {0x48, 25}, {0x49, 62}, {0x4A, 1}, {0x4B, 72}, {0x4C, 71},
            {0x4D, -1}, {0x4e, 1}, {0x4f, 1}, {0x50, 1}, {0x51, 54},
            {0x52, 53}, {0x53, 34}, {0x54, 33}, {0x55, 35}, {0x56, 32}
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.modeA = 1;
        settings.modeB = 1;
        settings.modeC = 1;
        settings.modeD = 0;
        settings.modeE = 0;
        settings.modeF = 1;
        // The same repeatStartTask object is passed to removeNotify in onRelease; a different
        // instance there would leave this registration in place.
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
    }
    @Override
    public void onRelease() {
        // Undoes the onInit registration and also takes any queued repeatTask off the key handler.
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.removeTask(ControlHub.CommandPackets.repeatTask);
    }
    @Override
    public void cmd(int group, int[] intValues, float[] floatValues, String[] stringValues) {
        // Groups 0 to 3 differ only in the second writeMcu argument, and any other group is
        // ignored. Each case reads intValues[0] and intValues[1], so a shorter array throws
        // ArrayIndexOutOfBoundsException.
        switch (group) {
            case 0: ToolkitDev.writeMcu(0xE3, -59, 2, intValues[0], intValues[1]); break;
            case 1: ToolkitDev.writeMcu(0xE3, -112, 2, intValues[0], intValues[1]); break;
            case 2: ToolkitDev.writeMcu(0xE3, -55, 2, intValues[0], intValues[1]); break;
            case 3: ToolkitDev.writeMcu(0xE3, -58, 2, intValues[0], intValues[1]); break;
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Core frame parsing (offset/length based)
    // ══════════════════════════════════════════════════════════════

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // A frame needs at least its type byte. A null array, a bad offset or a zero length drops
        // the frame.
        if (!hasBytes(data, offset, length, 1)) {
            return;
        }
        // No case reads byte offset+1; payloads start at offset+2. Every case label is at most
        // 0x7F, so comparing the signed byte needs no mask.
        switch (data[offset]) {
            case 0x20:
                if (!hasBytes(data, offset, length, 4)) {
                    return;
                }
                byte arg_2 = data[offset + 2];
                byte arg_3 = data[offset + 3];
                lastCode = (arg_2 & 255);
                int s = 0;
                // Linear search for lastCode. On a match, s is the row index and pendingKeyIndex
                // takes it, even on a release frame. With no match, s ends equal to table.length,
                // which the default branch checks.
                for (;;) {
                    int[][] table = keyTable;
                    if (s >= table.length) {
                        break;
                    }
                    int code = lastCode;
                    if (code != table[s][0]) {
                        s++;
                    } else {
                        if (code != 0) {
                            pendingKeyIndex = s;
                        }
                        break;
                    }
                }
                // These codes are acted on here before the generic table mapping. Codes 0x0C,
                // 0x0D, 0x14 and 0x4D have -1 in keyTable and are handled only by these cases.
                switch (lastCode) {
                    case 0x0C: // car settings
                        // The action runs only when arg_3 is 1. A frame with 0 does nothing, so
                        // the page opens once per press.
                        if ((arg_3 & 255) == 1) {
                            openCarSet();
                        }
                        return;
                    case 0x0D:
                    case 0x14:
                        if ((arg_3 & 255) == 1) {
                            openCarInfo();
                        }
                        return;
                    case 0x4D:
                        if ((arg_3 & 255) == 1) {
                            // Each press flips the state: if DataMain.sHostBackcar is 0 it sends
                            // setArmBackCar(1), otherwise setArmBackCar(0).
                            if (DataMain.sHostBackcar == 0) {
                                CanbusFactory.setArmBackCar(1);
                            } else {
                                CanbusFactory.setArmBackCar(0);
                            }
                        } else {
                            return;
                        }
                        return;
                    case 0x18:
                        // arg_3 is a repeat count here. For 3 it sends pressKey(31, 0) three
                        // times, then pressKey(31, 1) once. For 0 only the final call runs. The
                        // mask allows up to 255 repeats.
                        for (int n = 0; n < (arg_3 & 255); n++) {
                            ControlHub.CanbusKeys.pressKey(31, 0);
                        }
                        ControlHub.CanbusKeys.pressKey(31, 1);
                        return;
                    case 0x19:
                        // Same count pattern as code 0x18, for key 30.
                        for (int n = 0; n < (arg_3 & 255); n++) {
                            ControlHub.CanbusKeys.pressKey(30, 0);
                        }
                        ControlHub.CanbusKeys.pressKey(30, 1);
                        return;
                    case 0x15:
                        // Same count pattern, for key 7. Code 0x16 below does the same for key 8.
                        for (int n = 0; n < (arg_3 & 255); n++) {
                            ControlHub.CanbusKeys.pressKey(7, 0);
                        }
                        ControlHub.CanbusKeys.pressKey(7, 1);
                        return;
                    case 0x16:
                        for (int n = 0; n < (arg_3 & 255); n++) {
                            ControlHub.CanbusKeys.pressKey(8, 0);
                        }
                        ControlHub.CanbusKeys.pressKey(8, 1);
                        return;
                    default:
                        // Example: code 0x0A with arg_3 1 finds row 8 and sends pressKey(1, 0).
                        // Code 0x0A with arg_3 0 then reads pending row 8 and sends pressKey(1,
                        // 1). Any other arg_3 value does nothing.
                        if ((arg_3 & 255) == 1) {
                            // An unknown code leaves s equal to the table length, so no key is
                            // pressed.
                            if (s < this.keyTable.length) {
                                ControlHub.CanbusKeys.pressKey(this.keyTable[s][1], 0);
                            }
                        } else if ((arg_3 & 255) == 0) {
                            int pending = this.pendingKeyIndex;
                            // If a release frame's code is not in the table, the row kept from the
                            // earlier press is released instead.
                            if (pending < this.keyTable.length && pending != 255) {
                                ControlHub.CanbusKeys.pressKey(this.keyTable[pending][1], 1);
                            }
                            // Cleared after every release frame, so a second release frame presses
                            // nothing.
                            this.pendingKeyIndex = 255;
                        }
                        return;
                }
            case 0x22:
                if (!hasBytes(data, offset, length, 6)) {
                    return;
                }
                // Payload bytes 2 to 5 carry four rear sensor readings. Each is masked unsigned,
                // run through encodeTurbo and passed to its own handler.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeTurbo(data[offset + 2] & 255));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeTurbo(data[offset + 3] & 255));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeTurbo(data[offset + 4] & 255));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeTurbo(data[offset + 5] & 255));
                return;
            case 0x23: {
                if (!hasBytes(data, offset, length, 6)) {
                    return;
                }
                int byte2 = data[offset + 2] & 255;
                int byte3 = data[offset + 3] & 255;
                int byte4 = data[offset + 4] & 255;
                int byte5 = data[offset + 5] & 255;
                // All four bytes at 0xFF send radar(0). The values are still stored below.
                if (byte2 == 255 && byte3 == 255 && byte4 == 255 && byte5 == 255) {
                    HandlerMain.radar(0);
                } else {
                    // Compares the readings with those from the previous frame, held in
                    // Type1Xp1Data. A change while DataMain.sHostBackcar is 0 sends radar(1), sets
                    // radarnum to 4 and posts CONTROL_CAR_RADAR. A repeated frame posts nothing.
                    if (!(Type1Xp1Data.RadarFl == byte2 && Type1Xp1Data.RadarFml == byte3 && Type1Xp1Data.RadarFmr == byte4 && Type1Xp1Data.RadarFr == byte5)) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 4;
                            ControlHub.CanbusKeys.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                }
                // Storing must come after the comparison. Stored first, every frame would compare
                // equal and never post the radar task.
                Type1Xp1Data.RadarFl = byte2;
                Type1Xp1Data.RadarFml = byte3;
                Type1Xp1Data.RadarFmr = byte4;
                Type1Xp1Data.RadarFr = byte5;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeTurbo(data[offset + 2] & 255));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeTurbo(data[offset + 3] & 255));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeTurbo(data[offset + 4] & 255));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeTurbo(data[offset + 5] & 255));
                return;
            }
            case 0x24:
                if (!hasBytes(data, offset, length, 4)) {
                    return;
                }
                // A nonzero reverseFlag swaps bits 6 and 7 between params 1 and 2. For byte 0x40,
                // flag 0 gives param 1 = 1 and param 2 = 0; a set flag gives 0 and 1.
                if (CanBusState.reverseFlag == 0) {
                    // The shift sign-extends the byte, but & 1 keeps only the wanted bit.
                    CanbusFactory.sendParam(1, (data[offset + 2] >> 6) & 1);
                    CanbusFactory.sendParam(2, (data[offset + 2] >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data[offset + 2] >> 7) & 1);
                    CanbusFactory.sendParam(2, (data[offset + 2] >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(4, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(5, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(0, (data[offset + 2] >> 2) & 1);
                // Bits 5 and 4 of byte 3 go to handleButtons, with 0 as the third argument.
                ControlHub.CommandPackets.handleButtons((data[offset + 3] >> 5) & 1, (data[offset + 3] >> 4) & 1, 0);
                return;
            case 0x29:
                if (!hasBytes(data, offset, length, 4)) {
                    return;
                }
                // Both bytes go in unsigned. CanbusFactory combines them together with the flag
                // and the 0x1200 argument.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2] & 255, (data[offset + 3] & 0xFF), true, 0x1200);
                return;
            case 0x30:
                if (!hasBytes(data, offset, length, 2)) {
                    return;
                }
                // The string uses the platform default charset. Because hasBytes checked 2 bytes,
                // length - 2 is never negative, and a 2-byte frame gives an empty name.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 0x27: {
                if (!hasBytes(data, offset, length, 9)) {
                    return;
                }
                // Params 49, 50, 13 and 11 take 2-bit fields (& 3); the rest take single bits.
                int flags1 = data[offset + 2] & 255;
                int flags2 = data[offset + 3] & 255;
                CanbusFactory.sendParam(10, (flags1 >> 7) & 1);
                CanbusFactory.sendParam(12, (flags1 >> 5) & 1);
                CanbusFactory.sendParam(49, (flags1 >> 3) & 3);
                CanbusFactory.sendParam(14, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(50, (flags1 >> 0) & 3);
                CanbusFactory.sendParam(18, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(19, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(20, (flags2 >> 5) & 1);
                CanbusFactory.sendParam(22, (flags2 >> 4) & 1);
                CanbusFactory.sendParam(23, (flags2 >> 3) & 1);
                CanbusFactory.sendParam(24, (flags2 >> 2) & 1);
                CanbusFactory.sendParam(13, (flags2 >> 0) & 3);
                // optionally swap the two temperature bytes
                int var_flag = SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? 1 : 0;
                int temp1 = data[offset + 4] & 255;
                int temp2 = data[offset + 5] & 255;
                if (var_flag == 1) {
                    temp1 = data[offset + 5] & 255;
                    temp2 = data[offset + 4] & 255;
                }
                // Example mapping: 0x01 gives 180 and 0x1D gives 320, in steps of 5. 0x30 to 0x33
                // give 160 to 175, just below that range. 0x00 gives -2, 0x20 gives -1, and 0xFF
                // or any other value gives -3.
                if (temp1 == 0x0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp1 == 0xFF) {
                    CanbusFactory.sendParam(27, -3);
                } else if (temp1 == 0x20) {
                    CanbusFactory.sendParam(27, -1);
                } else if (temp1 >= 0x1 && temp1 <= 0x1D) {
                    CanbusFactory.sendParam(27, (temp1 * 5) + 175);
                } else if (temp1 >= 0x30 && temp1 <= 0x33) {
                    CanbusFactory.sendParam(27, ((temp1 - 0x30) * 5) + 160);
                } else {
                    CanbusFactory.sendParam(27, -3);
                }
                // Same mapping for the second byte, sent to param 28.
                if (temp2 == 0x0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp2 == 0xFF) {
                    CanbusFactory.sendParam(28, -3);
                } else if (temp2 == 0x20) {
                    CanbusFactory.sendParam(28, -1);
                } else if (temp2 >= 0x1 && temp2 <= 0x1D) {
                    CanbusFactory.sendParam(28, (temp2 * 5) + 175);
                } else if (temp2 >= 0x30 && temp2 <= 0x33) {
                    CanbusFactory.sendParam(28, ((temp2 - 0x30) * 5) + 160);
                } else {
                    CanbusFactory.sendParam(28, -3);
                }
                // Byte 7 is not read. Byte 8 goes raw to param 21, which is why the frame needs 9
                // bytes.
                CanbusFactory.sendParam(65, ((data[offset + 6] & 255) >> 7) & 1);
                CanbusFactory.sendParam(16, ((data[offset + 6] & 255) >> 6) & 1);
                CanbusFactory.sendParam(11, ((data[offset + 6] & 255) >> 4) & 3);
                CanbusFactory.sendParam(37, ((data[offset + 6] & 255) >> 0) & 1);
                CanbusFactory.sendParam(21, data[offset + 8] & 255);
                return;
            }
            case 0x38:
                // Byte 15 is read last, so 16 bytes are required. Bytes 4 to 7 and 9 to 14 are
                // skipped.
                if (!hasBytes(data, offset, length, 16)) {
                    return;
                }
                CanbusFactory.sendParam(110, data[offset + 2] & 255);
                CanbusFactory.sendParam(111, data[offset + 3] & 255);
                CanbusFactory.sendParam(112, data[offset + 8] & 255);
                CanbusFactory.sendParam(113, ((data[offset + 15] & 255) >> 7) & 1);
                CanbusFactory.sendParam(114, ((data[offset + 15] & 255) >> 6) & 1);
                CanbusFactory.sendParam(115, ((data[offset + 15] & 255) >> 4) & 3);
                break;
            case 0x39:
                // Bytes 2 to 6 pass through unsigned; byte 7 gives bits 5 and 4.
                if (!hasBytes(data, offset, length, 8)) {
                    return;
                }
                CanbusFactory.sendParam(116, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(117, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(118, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(119, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(120, data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(121,  ((data[offset + 7] & 0xFF) >> 5) & 1);
                CanbusFactory.sendParam(122, ((data[offset + 7] & 0xFF) >> 4) & 1);
                break;
            case 0x35: {
                if (!hasBytes(data, offset, length, 13)) {
                    return;
                }
                CanbusFactory.sendParam(100, data[offset + 3] & 255);
                // Each byte is promoted with its sign, so 0x80 << 8 would be 0xFFFF8000 without
                // the & 0xFF00 mask. Bytes 0x01 and 0xF4 give 500.
                CanbusFactory.sendParam(101, ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0x00FF));
                CanbusFactory.sendParam(102, ((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0x00FF));
                // Big-endian 24-bit value from bytes 9, 10 and 11; byte 8 is the temperature
                // below.
                CanbusFactory.sendParam(103, ((data[offset + 9] << 16) & 0xFF0000) | ((data[offset + 10] << 8) & 0x00FF00) | (data[offset + 11] & 0x0000FF));
                CanbusFactory.sendParam(104, ((data[offset + 12] & 255) >> 7) & 1);
                CanbusFactory.sendParam(105, ((data[offset + 12] & 255) >> 6) & 1);
                // Temperature
                int low_high = ((data[offset + 12] & 255) >> 7) & 1;
                int temp = data[offset + 8] & 255;
                if (temp == 0x0) {
                    HandlerMain.tempOut(0);
                } else {
                    // For temp 50, flag 0 gives 600 + 500 = 1100. Flag 1 gives 600 + 900 = 1500
                    // with bit 28 (0x10000000) set. A raw 0 always sends 0.
                    HandlerMain.tempOut(low_high == 1 ? ((600 + temp * 18) | 0x10000000) : (600 + temp * 10));
                }
                break;
            }
            case 0x36:
                if (!hasBytes(data, offset, length, 7)) {
                    return;
                }
                // Each param is the data byte, plus a bit of byte 6 at bit 8 and another at bit
                // 15. With byte 2 = 0x20 and byte 6 = 0x88, bits 3 and 7 are set, giving 0x8120.
                CanbusFactory.sendParam(107, (((data[offset + 6] >> 3) & 1) << 8) | (((data[offset + 6] >> 7) & 1) << 15) | (data[offset + 2] & 0xFF));
                CanbusFactory.sendParam(106, (((data[offset + 6] >> 2) & 1) << 8) | (((data[offset + 6] >> 6) & 1) << 15) | (data[offset + 3] & 0xFF));
                CanbusFactory.sendParam(109, (((data[offset + 6] >> 1) & 1) << 8) | (((data[offset + 6] >> 5) & 1) << 15) | (data[offset + 4] & 0xFF));
                CanbusFactory.sendParam(108, (((data[offset + 6] >> 0) & 1) << 8) | (((data[offset + 6] >> 4) & 1) << 15) | (data[offset + 5] & 0xFF));
                break;
            case 0x37:
                if (!hasBytes(data, offset, length, 6)) {
                    return;
                }
                // & binds tighter than |, so the high byte is masked before combining. Bytes 0x01
                // and 0x2C give 300. Bytes 2 and 3 are not read.
                CanbusFactory.sendParam(99, (data[offset + 4] << 8) & 0xFF00 | (data[offset + 5] & 0xFF));
                break;
        }
    }

    private static boolean hasBytes(byte[] data, int offset, int length, int needed) {
        // True only when length covers needed bytes and offset + needed fits the array. So offset
        // + needed - 1 is the highest index a case may read.
        return data != null && offset >= 0 && length >= needed && offset + needed <= data.length;
    }

    public final void openCarInfo() {
        try {
            // Compares the top activity's class name with the target, so a page already on top is
            // not started again. Any exception, including a null name reaching equals, is caught
            // and printed.
            CharSequence value = CanbusFactory.getTopActivityClassName();
            if (!value.equals("com.valdetra.carinfo.rzc.andra.LzNissan05CimaCarInfo")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.andra.LzNissan05CimaCarInfo");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000), which a start from the
                // application context requires.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openCarSet() {
        try {
            // Same check-then-start flow as openCarInfo, for the settings page.
            CharSequence value = CanbusFactory.getTopActivityClassName();
            if (!value.equals("com.valdetra.carinfo.rzc.andra.LzNissan05CimaCarSet")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.andra.LzNissan05CimaCarSet");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ModuleObject get(int group, int[] intValues, float[] floatValues, String[] stringValues) {
        // No query group is supported; every call returns null.
        return null;
    }
}
