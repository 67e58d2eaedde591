/*
 * Decodes CAN frames passed to parseFrame by switching on the first byte of each frame. It unpacks
 * bit fields and multi-byte values into numbered parameters through CanbusFactory.sendParam and
 * key events through BusSender.sendKey, and routes temperature, radar and steering readings
 * through HandlerMain and CanbusFactory. Outgoing data goes the other way through
 * ToolkitDev.writeMcu, from cmd and from timeSyncTask. onInit registers the ACC-on notification
 * and queues timeSyncTask; onRelease removes both and also cancels a repeat task, so the two calls
 * are meant to be paired. Key frames and radar frames keep state between calls: the last matched
 * key row, and the previous four front radar readings.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import android.os.SystemProperties;
import android.text.format.Time;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import util.ModuleCallbackList;

/**
 * Every non-final field below is instance state that parseFrame reads and writes across calls, and
 * the public key tables decide which keys the 0x21 and 0x22 frames produce.
 */
public class CanPacketParser extends BaseModule {

    /**
     * Each row pairs a received key code (column 0) with the key number passed to
     * BusSender.sendKey (column 1). Case 0x21 searches the rows in order and stops at the first
     * match. The 0x81 and 0x82 rows carry -1, but case 0x21 handles those two codes in their own
     * branches before it checks keyState.
     */
    public int[][] KeyCanKeyTable = {
            {0x01, 7}, {0x02, 8}, {0x03, 2}, {0x04, 18}, {0x05, 13}, {0x06, 5}, {0x07, 3}, {0x08, 4}, {0x10, 29}, {0x81, -1}, {0x82, -1}
    };
    /**
     * Row of the last matched code in KeyCanKeyTable. 255 means no row is pending.
     */
    public int TemCanKey = 255;
    /**
     * Last key code read from a 0x21 frame. It is taken unsigned, so it ranges from 0 to 255 and
     * can equal 0x81 or 0x82.
     */
    public int CanKey = 0;

    /**
     * Sends the current local time and then the date in two writeMcu calls. In each call the third
     * argument matches the count of values that follow it: 4 in the first call and 5 in the
     * second.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            ToolkitDev.writeMcu(0xE3, 0x9A, 4, 0x11, (byte) today.hour, (byte) today.minute, (byte) today.second);
            // Time.month is 0-based, hence the +1. The year is split into a high byte and a low
            // byte, so a year field of 0x0123 would be sent as 0x01 and 0x23.
            ToolkitDev.writeMcu(0xE3, 0x9A, 5, 0x13, (byte) (today.year >> 8 & 0xFF), today.year & 0xFF, (byte) (today.month + 1), (byte) today.monthDay);
        }
    };
    /**
     * Counterpart of CanKey for 0x22 frames.
     */
    public int CanKey2 = 0;
    /**
     * Same layout as KeyCanKeyTable, read by case 0x22.
     */
    public int[][] KeyCanKeyTable2 = {
            {0x01, 0x36}, {0x02, 0x18}, {0x03, 18}, {0x04, 1}, {0x05, 5}, {0x06, 6}, {0x07, 55}, {0x10, 29}, {0x11, 34}, {0x12, 35}, {0x13, 32}, {0x14, 33}, {0x81, -1}, {0x82, -1}
    };
    /**
     * Row of the last matched code in KeyCanKeyTable2, or 255 when no row is pending. Only case
     * 0x22 reads or writes it.
     */
    public int TemCanKey2 = 255;

    @Override
    public void onInit() {
        // onRelease removes this same object from the ACC-on event, so the reference must not
        // change between the two calls.
        EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
        // The queue holds this exact Runnable instance, which is what lets onRelease remove it
        // again.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        // These settings are assigned here and are not read anywhere in this class.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.firstFlag = 1;
        this.settings.secondFlag = 0;
        this.settings.thirdFlag = 1;
        this.settings.fourthFlag = 0;
        this.settings.fifthFlag = 0;
        this.settings.sixthFlag = 0;
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // Returns null for every getCode, so this module supplies no values through get.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 196 index slotValues. Any other code is ignored, and the callback then
        // gets no initial value.
        if (updateCode >= 0 && updateCode < 197) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void cmd(int type, int[] data, float[] unused, String[] unused2) {
        // Each type from 0 to 5 reads a fixed number of elements from data: type 0 reads 2, type 1
        // reads 3, type 2 reads 1, type 3 reads 6, type 4 reads 2 and type 5 reads 3. A shorter
        // array throws ArrayIndexOutOfBoundsException. Any other type returns without writing.
        if (type != 0) {
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type != 4) {
                            if (type == 5) {
                                ToolkitDev.writeMcu(0xE3, 0x9B, 3, data[0], data[1], data[2]);
                                return;
                            }
                            return;
                        }
                        ToolkitDev.writeMcu(0xE3, 0x9B, 2, data[0], data[1]);
                        return;
                    }
                    ToolkitDev.writeMcu(0xE3, 0x99, 6, data[0], data[1], data[2], data[3], data[4], data[5]);
                    return;
                }
                ToolkitDev.writeMcu(0xE3, 0x90, 1, data[0]);
                return;
            }
            ToolkitDev.writeMcu(0xE3, 0x9A, 3, data[0], data[1], data[2]);
            return;
        }
        ToolkitDev.writeMcu(0xE3, 0x9A, 2, data[0], data[1]);
    }

    @Override
    public void parseFrame(byte[] data, int pos, int length) {
        int[] arr;
        // A null buffer, or a pos that leaves no byte, ends parsing here. The byte at pos is the
        // command, and no case reads pos + 1. Each case checks that the buffer reaches its highest
        // index before reading. A command without a case falls out of the switch and sends
        // nothing.
        if (!hasBytes(data, pos, 1)) {
            return;
        }
        byte cmd = data[pos];
        int[] arr2;
        switch (cmd) {
            case 0x10:
                if (!hasBytes(data, pos, 4)) {
                    return;
                }
                // reverseFlag swaps which of bits 7 and 6 goes to parameter 1 and which goes to
                // parameter 2. With reverseFlag 0, bit 7 feeds parameter 1.
                if (CanBusState.reverseFlag == 0) {
                    arr2 = new int[1];
                    int index = pos + 3;
                    // Java bytes are signed, so the shift sign-extends, but the & 1 mask keeps a
                    // single bit. A byte of 0x80 shifts to -1, and -1 & 1 gives 1.
                    arr2[0] = (data[index] >> 7) & 1;
                    CanbusFactory.sendParam(1, arr2);
                    CanbusFactory.sendParam(2, ((data[index] >> 6) & 1));
                } else {
                    arr2 = new int[1];
                    int index = pos + 3;
                    arr2[0] = (data[index] >> 6) & 1;
                    CanbusFactory.sendParam(1, arr2);
                    CanbusFactory.sendParam(2, ((data[index] >> 7) & 1));
                }
                // Bits 5, 4, 3 and 2 of the same byte go to parameters 3, 4, 5 and 0; bits 1 and 0
                // are not read.
                arr2 = new int[1];
                arr2[0] = (data[pos + 3] >> 5) & 1;
                CanbusFactory.sendParam(3, arr2);
                CanbusFactory.sendParam(4, ((data[pos + 3] >> 4) & 1));
                CanbusFactory.sendParam(5, ((data[pos + 3] >> 3) & 1));
                CanbusFactory.sendParam(0, ((data[pos + 3] >> 2) & 1));
                return;
            case 0x12: {
                if (!hasBytes(data, pos, 6)) {
                    return;
                }
                arr = new int[1];
                int index = pos + 3;
                // Bits 7 and 6 of pos + 3 go to parameters 98 and 99, and pos + 4 goes to
                // parameter 100 unsigned; bits 5 to 0 of pos + 3 are not read.
                arr[0] = (data[index] >> 7) & 1;
                CanbusFactory.sendParam(98, arr);
                CanbusFactory.sendParam(99, ((data[index] >> 6) & 1));
                CanbusFactory.sendParam(100, data[pos + 4] & 0xFF);
                // Temperature: bit 7 of the raw byte marks a negative value; the scale depends on persist.fyt.temperature
                int tempRaw = data[pos + 5] & 0xFF;
                int tempVal;
                // With the property set to 1, raw 0x85 has bit 7 set and gives 1320 - 5 * 9 =
                // 1275, while raw 0x05 gives 1320 + 45 = 1365. Either result has 0x10000000 ORed
                // in before tempOut.
                if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    if ((tempRaw & 0x80) != 0) {
                        tempVal = 1320 - ((tempRaw & 0x7F) * 9);
                    } else {
                        tempVal = 1320 + (tempRaw * 9);
                    }
                    HandlerMain.tempOut(tempVal | 0x10000000);
                } else {
                    // Otherwise the step is 5 around 1000: raw 0x85 gives 975, raw 0x14 gives
                    // 1100, and no flag bit is added.
                    if ((tempRaw & 0x80) != 0) {
                        tempVal = 1000 - ((tempRaw & 0x7F) * 5);
                    } else {
                        tempVal = 1000 + (tempRaw * 5);
                    }
                    HandlerMain.tempOut(tempVal);
                }
                return;
            }
            case 0x19:
                // The case reads up to pos + 7, hence the 8-byte check. Byte pos + 2 splits into
                // bit 7, bit 6 and a low nibble from 0 to 15 for parameter 165.
                if (!hasBytes(data, pos, 8)) {
                    return;
                }
                arr2 = new int[1];
                arr2[0] = (data[pos + 2] >> 7) & 1;
                CanbusFactory.sendParam(163, arr2);
                CanbusFactory.sendParam(164, ((data[pos + 2] >> 6) & 1));
                CanbusFactory.sendParam(165, ((data[pos + 2] >> 0) & 15));
                arr2 = new int[1];
                arr2[0] = (data[pos + 3] >> 7) & 1;
                CanbusFactory.sendParam(166, arr2);
                CanbusFactory.sendParam(167, ((data[pos + 3] >> 6) & 1));
                CanbusFactory.sendParam(168, ((data[pos + 3] >> 5) & 1));
                CanbusFactory.sendParam(169, ((data[pos + 3] >> 4) & 1));
                CanbusFactory.sendParam(170, ((data[pos + 3] >> 3) & 1));
                CanbusFactory.sendParam(171, ((data[pos + 3] >> 2) & 1));
                CanbusFactory.sendParam(172, ((data[pos + 3] >> 1) & 1));
                CanbusFactory.sendParam(173, ((data[pos + 3] >> 0) & 1));
                // Only bit 0 of pos + 4 is used. Bytes pos + 5 to pos + 7 go out as whole unsigned
                // bytes.
                CanbusFactory.sendParam(174, ((data[pos + 4] >> 0) & 1));
                CanbusFactory.sendParam(175, ((data[pos + 5] >> 0) & 255));
                CanbusFactory.sendParam(176, ((data[pos + 6] >> 0) & 255));
                CanbusFactory.sendParam(177, ((data[pos + 7] >> 0) & 255));
                return;
            case 0x20: {
                if (!hasBytes(data, pos, 6)) {
                    return;
                }
                arr2 = new int[1];
                int index = pos + 2;
                arr2[0] = (data[index] >> 7) & 1;
                CanbusFactory.sendParam(10, arr2);
                CanbusFactory.sendParam(11, ((data[index] >> 6) & 1));
                // Parameter 12 is a two-bit field (bits 5 and 4, range 0 to 3). Parameter 16 is
                // sent before 13 to 15 because the sends follow bit order, not parameter order.
                CanbusFactory.sendParam(12, ((data[index] >> 4) & 3));
                CanbusFactory.sendParam(16, ((data[index] >> 3) & 1));
                CanbusFactory.sendParam(13, ((data[index] >> 2) & 1));
                CanbusFactory.sendParam(14, ((data[index] >> 1) & 1));
                CanbusFactory.sendParam(15, ((data[index] >> 0) & 1));
                arr2 = new int[1];
                index = pos + 3;
                arr2[0] = (data[index] >> 7) & 1;
                CanbusFactory.sendParam(18, arr2);
                CanbusFactory.sendParam(19, ((data[index] >> 6) & 1));
                CanbusFactory.sendParam(20, ((data[index] >> 5) & 1));
                // Parameter 21 is the low nibble, 0 to 15; bit 4 of this byte is not read.
                CanbusFactory.sendParam(21, ((data[index] & 15)));
                int leftD = data[pos + 4] & 255;
                int rightD = data[pos + 5] & 255;
                // When the property is true the two raw bytes trade places, so parameter 27 is
                // decoded from pos + 5 and parameter 28 from pos + 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int temp = leftD;
                    leftD = rightD;
                    rightD = temp;
                }
                // Each side decodes the same way. A raw 32 gives -2 and a raw 56 gives -3. Any
                // other value outside 33 to 55 gives -1. Values inside that range map as (raw -
                // 32) * 5 + 160, so raw 40 gives 200 and raw 55 gives 275.
                if (leftD == 32) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftD != 56) {
                    if (leftD <= 32 || leftD >= 56) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        CanbusFactory.sendParam(27, ((leftD - 32) * 5) + 160);
                    }
                } else {
                    CanbusFactory.sendParam(27, -3);
                }
                // The same decoding applies to the right value, which goes to parameter 28.
                if (rightD == 32) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightD != 56) {
                    if (rightD <= 32 || rightD >= 56) {
                        CanbusFactory.sendParam(28, -1);
                    } else {
                        CanbusFactory.sendParam(28, ((rightD - 32) * 5) + 160);
                    }
                } else {
                    CanbusFactory.sendParam(28, -3);
                }
                return;
            }
            case 0x21: {
                // Look up the received code in the table and forward the mapped key; 0x81/0x82 repeat a fixed key
                if (!hasBytes(data, pos, 4)) {
                    return;
                }
                int keyState = data[pos + 3] & 0xFF;
                // On a miss the lookup leaves row equal to the table length, which the keyState ==
                // 1 branch relies on. TemCanKey changes only on a hit, so a miss keeps the earlier
                // row for the next keyState 0.
                this.CanKey = data[pos + 2] & 0xFF;
                int row = 0;
                while (row < this.KeyCanKeyTable.length) {
                    if (this.CanKey == this.KeyCanKeyTable[row][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = row;
                        }
                        break;
                    }
                    row++;
                }
                // Codes 0x81 and 0x82 are checked before keyState, so for them keyState is a
                // repeat count. keyState 3 sends key 30 with 0 three times and then once with 1,
                // while keyState 0 sends only the 1.
                if (this.CanKey == 0x81) {
                    for (int n = 0; n < keyState; n++) {
                        BusSender.sendKey(30, 0);
                    }
                    BusSender.sendKey(30, 1);
                } else if (this.CanKey == 0x82) {
                    for (int n = 0; n < keyState; n++) {
                        BusSender.sendKey(31, 0);
                    }
                    BusSender.sendKey(31, 1);
                } else if (keyState == 1) {
                    if (row < this.KeyCanKeyTable.length) {
                        BusSender.sendKey(this.KeyCanKeyTable[row][1], 0);
                    }
                } else if (keyState == 0) {
                    // Sends the remembered row's key with 1, then sets TemCanKey to 255 so that a
                    // second keyState 0 sends nothing until another code matches.
                    if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        BusSender.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    }
                    this.TemCanKey = 255;
                }
                return;
            }
            case 0x22: {
                // Same as 0x21 with the second table; here 0x81/0x82 map to the opposite keys
                if (!hasBytes(data, pos, 4)) {
                    return;
                }
                int keyState = data[pos + 3] & 0xFF;
                // Uses its own CanKey2 and TemCanKey2, so a 0x21 frame and a 0x22 frame
                // never reset each other's remembered row.
                this.CanKey2 = data[pos + 2] & 0xFF;
                int row = 0;
                while (row < this.KeyCanKeyTable2.length) {
                    if (this.CanKey2 == this.KeyCanKeyTable2[row][0]) {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = row;
                        }
                        break;
                    }
                    row++;
                }
                // Here 0x81 gives key 31 and 0x82 gives key 30, the reverse of case 0x21. keyState
                // again counts repeats before the final send with 1.
                if (this.CanKey2 == 0x81) {
                    for (int n = 0; n < keyState; n++) {
                        BusSender.sendKey(31, 0);
                    }
                    BusSender.sendKey(31, 1);
                } else if (this.CanKey2 == 0x82) {
                    for (int n = 0; n < keyState; n++) {
                        BusSender.sendKey(30, 0);
                    }
                    BusSender.sendKey(30, 1);
                } else if (keyState == 1) {
                    // For example, code 0x11 finds row 8, and a press sends key 34 with 0. The
                    // later frame with keyState 0 sends key 34 with 1.
                    if (row < this.KeyCanKeyTable2.length) {
                        BusSender.sendKey(this.KeyCanKeyTable2[row][1], 0);
                    }
                } else if (keyState == 0) {
                    if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                        BusSender.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    }
                    this.TemCanKey2 = 255;
                }
                return;
            }
            case 0x24:
                if (!hasBytes(data, pos, 3)) {
                    return;
                }
                // Passes the offset of the first payload byte. handleAirFlow2H reads only that one
                // byte, so 3 bytes from pos are enough.
                handleAirFlow2H(data, pos + 2);
                return;
            case 0x28:
                if (!hasBytes(data, pos, 11)) {
                    return;
                }
                // The helper reads eight bytes starting at pos + 3, reaching pos + 10, hence the
                // 11-byte check.
                handleAirFlow63H(data, pos + 3);
                return;
            case 0x30:
                // length counts from pos. The text is built from the bytes starting at pos + 2 and
                // is decoded with the platform default charset.
                if (length < 2 || !hasBytes(data, pos, length)) {
                    return;
                }
                CanbusFactory.setDisplayName(new String(data, pos + 2, length - 2));
                return;
            case 0x40:
                if (!hasBytes(data, pos, 7)) {
                    return;
                }
                // Three bytes form a 24-bit big-endian value, so bytes 0x01, 0x02 and 0x03 give
                // 0x010203, which is 66051. Each byte is masked after its shift, so sign extension
                // from a negative byte cannot reach the upper bits.
                CanbusFactory.sendParam(101, ((data[pos + 2] << 16) & 16711680) | ((data[pos + 3] << 8) & 65280) | (data[pos + 4] & 255));
                arr2 = new int[1];
                // Parameter 102 is a 16-bit big-endian value from pos + 5 and pos + 6.
                arr2[0] = ((data[pos + 5] << 8) & 65280) | (data[pos + 6] & 255);
                CanbusFactory.sendParam(102, arr2);
                return;
            case 0x41:
                if (!hasBytes(data, pos, 6)) {
                    return;
                }
                // Bits 6, 7 and 3 of pos + 5 are passed in that order. The earlier bytes of the
                // frame are only covered by the length check.
                CanbusState.updateLightTimers((data[pos + 5] >> 6) & 1, (data[pos + 5] >> 7) & 1, (data[pos + 5] >> 3) & 1);
                return;
            case 0x46:
                if (!hasBytes(data, pos, 10)) {
                    return;
                }
                arr2 = new int[1];
                arr2[0] = (data[pos + 2] >> 7) & 1;
                CanbusFactory.sendParam(103, arr2);
                CanbusFactory.sendParam(104, ((data[pos + 2] >> 6) & 1));
                CanbusFactory.sendParam(105, ((data[pos + 2] >> 5) & 1));
                CanbusFactory.sendParam(106, ((data[pos + 2] >> 4) & 1));
                CanbusFactory.sendParam(107, ((data[pos + 2] >> 3) & 1));
                arr2 = new int[1];
                arr2[0] = (data[pos + 3] >> 7) & 1;
                CanbusFactory.sendParam(108, arr2);
                // Parameter 109 is the two-bit field in bits 5 and 4; bits 6 and 3 to 0 of pos + 3
                // are not read.
                CanbusFactory.sendParam(109, ((data[pos + 3] >> 4) & 3));
                arr2 = new int[1];
                // The high nibble of pos + 4 gives 0 to 15 for parameter 110. It is followed by a
                // two-bit field in bits 3 and 2 and two single bits.
                arr2[0] = (data[pos + 4] >> 4) & 15;
                CanbusFactory.sendParam(110, arr2);
                CanbusFactory.sendParam(111, ((data[pos + 4] >> 2) & 3));
                CanbusFactory.sendParam(112, ((data[pos + 4] >> 1) & 1));
                CanbusFactory.sendParam(178, ((data[pos + 4] >> 0) & 1));
                arr2 = new int[1];
                arr2[0] = (data[pos + 5] >> 7) & 1;
                CanbusFactory.sendParam(113, arr2);
                CanbusFactory.sendParam(114, ((data[pos + 5] >> 6) & 1));
                CanbusFactory.sendParam(115, ((data[pos + 5] >> 5) & 1));
                CanbusFactory.sendParam(116, ((data[pos + 5] >> 4) & 1));
                CanbusFactory.sendParam(117, ((data[pos + 6] >> 0) & 255));
                arr2 = new int[1];
                arr2[0] = (data[pos + 7] >> 7) & 1;
                CanbusFactory.sendParam(118, arr2);
                CanbusFactory.sendParam(119, ((data[pos + 7] >> 6) & 1));
                CanbusFactory.sendParam(120, ((data[pos + 7] >> 5) & 1));
                CanbusFactory.sendParam(121, ((data[pos + 7] >> 4) & 1));
                CanbusFactory.sendParam(122, ((data[pos + 7] >> 3) & 1));
                CanbusFactory.sendParam(123, ((data[pos + 7] >> 2) & 1));
                // Parameter 179 takes bits 1 and 0 together, giving a range of 0 to 3.
                CanbusFactory.sendParam(179, ((data[pos + 7] >> 0) & 3));
                arr2 = new int[1];
                arr2[0] = (data[pos + 8] >> 7) & 1;
                CanbusFactory.sendParam(124, arr2);
                arr2 = new int[1];
                // Parameter 125 is a 12-bit value. The low nibble of pos + 8 supplies the top four
                // bits and pos + 9 the low eight, so 0x0A and 0xBC give 0xABC, which is 2748. Bit
                // 7 of pos + 8 was already sent as parameter 124.
                arr2[0] = ((data[pos + 8] & 15) << 8) | (data[pos + 9] & 255);
                CanbusFactory.sendParam(125, arr2);
                return;
            case 0x48:
                if (!hasBytes(data, pos, 8)) {
                    return;
                }
                // Three 16-bit big-endian values come from consecutive byte pairs, pos + 2 to pos
                // + 7. For example, 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(126, ((data[pos + 2] << 8) & 65280) | (data[pos + 3] & 255));
                CanbusFactory.sendParam(127, ((data[pos + 4] << 8) & 65280) | (data[pos + 5] & 255));
                arr2 = new int[1];
                arr2[0] = ((data[pos + 6] << 8) & 65280) | (data[pos + 7] & 255);
                CanbusFactory.sendParam(128, arr2);
                return;
            case 0x49:
                if (!hasBytes(data, pos, 24)) {
                    return;
                }
                arr2 = new int[1];
                arr2[0] = (data[pos + 2] >> 7) & 1;
                CanbusFactory.sendParam(129, arr2);
                CanbusFactory.sendParam(130, ((data[pos + 2] >> 4) & 7));
                CanbusFactory.sendParam(130, ((data[pos + 2] >> 0) & 1));
                arr2 = new int[1];
                // Bytes pos + 3 and pos + 4 pack two-bit fields with the high bits first, each 0
                // to 3. Bits 1 and 0 of pos + 4 are not read.
                arr2[0] = (data[pos + 3] >> 6) & 3;
                CanbusFactory.sendParam(131, arr2);
                CanbusFactory.sendParam(132, ((data[pos + 3] >> 4) & 3));
                CanbusFactory.sendParam(133, ((data[pos + 3] >> 2) & 3));
                CanbusFactory.sendParam(134, ((data[pos + 3] >> 0) & 3));
                arr2 = new int[1];
                arr2[0] = (data[pos + 4] >> 6) & 3;
                CanbusFactory.sendParam(135, arr2);
                CanbusFactory.sendParam(136, ((data[pos + 4] >> 4) & 3));
                CanbusFactory.sendParam(137, ((data[pos + 4] >> 2) & 3));
                // Byte pos + 5 is never read. From here on the 16-bit values are little-endian,
                // low byte first, so pos + 7 = 0x34 and pos + 8 = 0x12 give 0x1234 for parameter
                // 139. Single bytes at pos + 6 and pos + 15 sit between the pairs.
                CanbusFactory.sendParam(138, (data[pos + 6] & 255));
                CanbusFactory.sendParam(139, ((data[pos + 8] << 8) & 65280) | (data[pos + 7] & 255));
                CanbusFactory.sendParam(140, ((data[pos + 10] << 8) & 65280) | (data[pos + 9] & 255));
                CanbusFactory.sendParam(141, ((data[pos + 12] << 8) & 65280) | (data[pos + 11] & 255));
                CanbusFactory.sendParam(142, ((data[pos + 14] << 8) & 65280) | (data[pos + 13] & 255));
                CanbusFactory.sendParam(143, (data[pos + 15] & 255));
                CanbusFactory.sendParam(144, ((data[pos + 17] << 8) & 65280) | (data[pos + 16] & 255));
                CanbusFactory.sendParam(145, ((data[pos + 19] << 8) & 65280) | (data[pos + 18] & 255));
                CanbusFactory.sendParam(146, ((data[pos + 21] << 8) & 65280) | (data[pos + 20] & 255));
                arr2 = new int[1];
                // The last pair reaches pos + 23, which is why the case checks for 24 bytes.
                arr2[0] = ((data[pos + 23] << 8) & 65280) | (data[pos + 22] & 255);
                CanbusFactory.sendParam(147, arr2);
                return;
            case 0x4A:
                if (!hasBytes(data, pos, 4)) {
                    return;
                }
                arr2 = new int[1];
                // This sends bit 7, a three-bit field in bits 6 to 4 and bit 0 of pos + 2,
                // followed by pos + 3 as a whole byte.
                arr2[0] = (data[pos + 2] >> 7) & 1;
                CanbusFactory.sendParam(148, arr2);
                CanbusFactory.sendParam(149, ((data[pos + 2] >> 4) & 7));
                CanbusFactory.sendParam(150, ((data[pos + 2] >> 0) & 1));
                CanbusFactory.sendParam(151, data[pos + 3] & 255);
                return;
            case 0x4B:
                if (!hasBytes(data, pos, 13)) {
                    return;
                }
                CanbusFactory.sendParam(152, (data[pos + 2] & 255));
                CanbusFactory.sendParam(153, (data[pos + 3] & 255));
                CanbusFactory.sendParam(154, (data[pos + 4] & 255));
                CanbusFactory.sendParam(155, (data[pos + 5] & 255));
                arr2 = new int[1];
                arr2[0] = (data[pos + 6] >> 7) & 1;
                CanbusFactory.sendParam(156, arr2);
                CanbusFactory.sendParam(157, ((data[pos + 6] >> 6) & 1));
                CanbusFactory.sendParam(158, ((data[pos + 6] >> 4) & 3));
                CanbusFactory.sendParam(159, (data[pos + 7] & 255));
                CanbusFactory.sendParam(160, (data[pos + 8] & 255));
                // Only bit 7 of pos + 9 is used.
                CanbusFactory.sendParam(161, ((data[pos + 9] >> 7) & 1));
                arr2 = new int[1];
                // Parameter 162 is 20 bits wide. The mask 0xF0000 keeps only the low nibble of pos
                // + 10 after the 16-bit shift, so bytes 0x1F, 0x00 and 0x01 give 0xF0001 rather
                // than 0x1F0001.
                arr2[0] = ((data[pos + 10] << 16) & 983040) | ((data[pos + 11] << 8) & 65280) | (data[pos + 12] & 255);
                CanbusFactory.sendParam(162, arr2);
                return;
            case 0x50: {
                if (!hasBytes(data, pos, 4)) {
                    return;
                }
                // Byte pos + 2 selects the layout. Subtypes 1 to 3 need only pos + 3, which the
                // 4-byte check covers. Subtype 4 reads up to pos + 7 and checks for 8 bytes on its
                // own. Other subtypes send nothing.
                int subType = data[pos + 2] & 255;
                switch (subType) {
                    case 1:
                        // Subtype 1 sends the same unsigned byte to six parameters, 180 to 185.
                        arr = new int[1];
                        arr[0] = (data[pos + 3] & 255);
                        CanbusFactory.sendParam(180, arr);
                        CanbusFactory.sendParam(181, (data[pos + 3] & 255));
                        CanbusFactory.sendParam(182, (data[pos + 3] & 255));
                        CanbusFactory.sendParam(183, (data[pos + 3] & 255));
                        CanbusFactory.sendParam(184, (data[pos + 3] & 255));
                        CanbusFactory.sendParam(185, (data[pos + 3] & 255));
                        return;
                    case 2:
                        arr = new int[1];
                        arr[0] = (data[pos + 3] & 255);
                        CanbusFactory.sendParam(186, arr);
                        CanbusFactory.sendParam(187, (data[pos + 3] & 255));
                        return;
                    case 3:
                        arr = new int[1];
                        arr[0] = (data[pos + 3] & 255);
                        CanbusFactory.sendParam(188, arr);
                        CanbusFactory.sendParam(189, (data[pos + 3] & 255));
                        return;
                    case 4:
                        if (!hasBytes(data, pos, 8)) {
                            return;
                        }
                        arr = new int[1];
                        arr[0] = (data[pos + 3] >> 7) & 1;
                        CanbusFactory.sendParam(190, arr);
                        CanbusFactory.sendParam(191, ((data[pos + 3] >> 6) & 1));
                        CanbusFactory.sendParam(192, ((data[pos + 3] >> 5) & 1));
                        CanbusFactory.sendParam(193, (data[pos + 4] & 255));
                        CanbusFactory.sendParam(194, (data[pos + 5] & 255));
                        CanbusFactory.sendParam(195, (data[pos + 6] & 255));
                        CanbusFactory.sendParam(196, (data[pos + 7] & 255));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit by unregistering the observer and taking timeSyncTask off the queue. It
        // also cancels CanbusState.repeatTask.
        EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
        BusSender.cancel(CanbusState.repeatTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    /**
     * Takes eight raw readings starting at base: the four front readings and then the four rear
     * readings. Only the front four decide whether the radar view is switched. The caller must
     * leave eight bytes from base, which case 0x28 checks.
     */
    private void handleAirFlow63H(byte[] frame, int base) {
        int airflow = frame[base] & 0xFF;
        int f1 = frame[base + 1] & 0xFF;
        int f2 = frame[base + 2] & 0xFF;
        int f3 = frame[base + 3] & 0xFF;
        // When all four front readings are 0xFD or above, the view is switched off with radar(0),
        // whatever the rear readings are.
        if (airflow >= 0xFD && f1 >= 0xFD && f2 >= 0xFD && f3 >= 0xFD) {
            HandlerMain.radar(0);
        } else if (Type1Xp1Data.RadarFl != airflow
                || Type1Xp1Data.RadarFml != f1
                || Type1Xp1Data.RadarFmr != f2
                || Type1Xp1Data.RadarFr != f3) {
            // The view is shown and the countdown reset to 4 only when one of the first four
            // readings changed since the last frame and DataMain.current is 0. An unchanged
            // frame leaves both alone.
            if (DataMain.sHostBackcar == 0) {
                HandlerMain.radar(1);
                Type1Xp1Data.radarnum = 4;
                BusSender.post(Type1Xp1Data.CONTROL_CAR_RADAR);
            }
        }
        // The stored front readings are updated on every call, including the radar(0) path, so the
        // next frame's change check compares against this frame.
        Type1Xp1Data.RadarFl = airflow;
        Type1Xp1Data.RadarFml = f1;
        Type1Xp1Data.RadarFmr = f2;
        Type1Xp1Data.RadarFr = f3;
        // Each of the eight raw bytes, in frame order, is converted by CarGetRadarDistance and
        // sent to radarFl through radarRr. Distances are therefore refreshed even when the view
        // state stays the same.
        HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(frame[base] & 0xFF));
        HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(frame[base + 1] & 0xFF));
        HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(frame[base + 2] & 0xFF));
        HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(frame[base + 3] & 0xFF));
        HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(frame[base + 4] & 0xFF));
        HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(frame[base + 5] & 0xFF));
        HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(frame[base + 6] & 0xFF));
        HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(frame[base + 7] & 0xFF));
    }

    private void handleAirFlow2H(byte[] frame, int base) {
        // Sends the low six bits of the byte (0 to 63) and bit 7 as separate arguments, along with
        // the fixed values 0 and 52; bit 6 is dropped. A byte of 0x85 sends 5 and 1.
        CanbusFactory.sendSteerAngleRaw(frame[base] & 0x3F, 0, (frame[base] >> 7) & 0x01, 52);
    }

    /**
     * Returns true when indexes pos through pos + count - 1 all exist in data. The bound is
     * written as count <= data.length - pos so that a large count cannot overflow an int. With
     * length 10, pos 7 and count 4, it tests 4 <= 3 and returns false.
     */
    private static boolean hasBytes(byte[] data, int pos, int count) {
        return data != null && pos >= 0 && count >= 0 && count <= data.length - pos;
    }

}
