/*
 * Decodes frames from the CAN box. parseFrame switches on the first byte of each frame:
 * steering-wheel key codes become HandlerAnalysis key events, and status bits and values go out as
 * numbered params through CanbusFactory. Key frames 0x21, 0x22 and 0x12 share the CanKey and
 * currentIdx fields, so a frame whose state byte is zero acts on the row matched by an earlier
 * frame. onInit subscribes to the ACC event and fills settings according to CanBusState.lockState,
 * and onRelease undoes the subscription. cmd forwards two ints to the MCU, register pushes a slot
 * value to a callback, and get always returns null.
 */
package module.canbus;
import module.main.EventMain;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.HandlerAnalysis;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class CAR_0237_RZC_XP1_HAIMAM5 extends BaseModule {

    /**
     * Holds the masked key code of the latest 0x21, 0x22 or 0x12 frame that passed its checks;
     * 0x22 stores it with bit 7 set.
     */
    public int CanKey = 0;

    /**
     * Each row is {key, signal}. Lookups take the first row whose key matches; keys below 0x80
     * come from frame 0x21, and higher keys come from 0x22.
     */
    public int[][] KeyCanKeyTable = new int[][] {
        //key(value 8bit), signal
            {0x01, 7}, {0x02, 8}, {0x03, 4}, {0x04, 3}, {0x05, 18}, {0x06, 12}, {0x07, 2}, {0x08, 13},
            {0x09, 18}, {0x0a, 26}, {0x0b, 3}, {0x0c, 4}, {0x0d, 8}, {0x0e, 7}, {0x0f, 29}, {0x17, 5},
            {0x18, 2},
            {0x81, 25},
            {0x82, 3}, {0x83, 4}, {0x84, 16},
            {0x87, 24},
            {0x89, 12},
            {0x95, 54},
            {0xa1, 7}, {0xa2, 8}, {0xa6, 3}, {0xa7, 4}, {0xa9, 19}, {0xb0, 20}, {0xb1, 2}, {0xb2, 18},
            {0xb3, 26}, {0xb4, 64}, {0xb5, 55}, {0xb6, 5}, {0xb7, 18},
            {0x86, 6}, {0x88, 22},
            {0x8a, 40}, {0x8b, 41}, {0x8c, 42}, {0x8d, 43}, {0x8e, 44}, {0x8f, 45}, {0x90, 46}, {0x91, 47}, {0x92, 48}, {0x93, 49},
            {0x96, 58}, {0x97, 56},
            {0xa0, 29}, {0xa3, 7}, {0xa4, 8}, {0xa5, 16},
            };
    /**
     * Rows are {key, signal}, as in KeyCanKeyTable. Only frame 0x12 searches this table, and it
     * uses the raw key byte without setting bit 7.
     */
    public int[][] KeyCanKeyTable2 = new int[][]{
            {0x11,2},{0x12,3},{0x13,4},{0x14,7},{0x15,8},{0x16,12},{0x30, 18},{0x31, 26}
    };
    /**
     * Shared by the KeyCanKeyTable and KeyCanKeyTable2 paths; it holds the row index of whichever lookup matched
     * last.
     */
    public int currentIdx = 0;
    @Override
    public void onInit() {
        // Paired with the removeNotify call in onRelease, which passes the same
        // Type1Xp1Data.mAccOnOff listener.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        settings.priority = 1;
        // The default branch leaves useFlag unchanged, unlike cases 2, 3 and 4.
        switch (CanBusState.lockState){
            // Every branch sets the same single package name, visible 1 and hidden 0. Only useAlt
            // and useFlag differ between lock states.
            case 2:
            case 4:
                settings.packageNames = new String[] { "com.valdetra.canbus" };
                settings.visible = 1;
                settings.useAlt = 1;
                settings.useFlag = 1;
                settings.hidden = 0;
                break;
            case 3:
                settings.packageNames = new String[] { "com.valdetra.canbus" };
                settings.visible = 1;
                settings.useAlt = 0;
                settings.useFlag = 0;
                settings.hidden = 0;
                break;
            default:
                settings.packageNames = new String[] { "com.valdetra.canbus" };
                settings.visible = 1;
                settings.useAlt = 1;
                settings.hidden = 0;
                break;

        }
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Does nothing for a null ints array or for any cmd other than 0. floats and strings are
        // never read.
        if(cmd == 0 && ints != null)
        {
            if(ints.length < 2)
                return;
            // Only cmd 0 with at least two ints sends anything; ints past the second are ignored.
            ToolkitDev.writeMcu(0xE3, -125, 2, ints[0], ints[1]);
        }
    }

    /**
     * Each case checks its own minimum byte count with hasBytes before reading. The length
     * argument is read only for the name frames, which are 0x30 in lockState 3 and 0x7f. Ids with
     * no case drop out of the switch and change nothing.
     */
    @Override
    public void parseFrame(byte[] data, int pos, int length) {
        // Returns before the id is read if data is null, if pos is negative, or if pos is at or
        // past the end.
        if (!hasBytes(data, pos, 1))
            return;
        // The first byte selects the frame type. Payload bytes start at pos+2, and no case reads
        // byte 1.
        int id = data[pos] & 0xFF;
        switch (id)
        {
            // Frame 0x21 carries the key code in byte 2 and the state in byte 3. It is ignored
            // while CanBusState.isEnabled() is false.
            case 0x21:
                if(!CanBusState.isEnabled())
                    return;
                if(!hasBytes(data, pos, 4))
                    return;
                // val keeps the byte's sign, but CanKey masks it to 0..255, so a byte such as 0x81
                // compares equal to table key 0x81 instead of -127.
                int val = data[pos+2];
                int state = data[pos+3] & 0xFF;
                CanKey = val & 0xFF;
                // This is a linear search. When no row matches, the loop leaves i equal to
                // KeyCanKeyTable.length, and the checks below treat that as "not found".
                int i = 0;
                for(;i<KeyCanKeyTable.length;i++){
                    if(CanKey == KeyCanKeyTable[i][0]){
                        if(CanKey!=0)currentIdx = i;
                        break;
                    }
                }
                // A nonzero state sends 0 for the matched row. A zero state sends 1 for
                // currentIdx, the last matched row, so it still works when the current key is not
                // in the table.
                if(state!=0){
                    // This guard stops an unknown key with a nonzero state from sending anything.
                    if(i<KeyCanKeyTable.length){
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
                    }
                }else if(i<=KeyCanKeyTable.length){
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[currentIdx][1],1);
                }
                break;
            case 0x22:
                if(!CanBusState.isEnabled())
                    return;
                if(!hasBytes(data, pos, 4))
                    return;
                // val, state and i were declared in case 0x21. All cases of a switch share one
                // scope, so here they are reassigned without being declared again.
                val = data[pos+2];
                state = data[pos+3] & 0xFF;
                // Setting bit 7 maps this frame's keys onto the upper half of KeyCanKeyTable, so val 0x01
                // becomes 0x81 and finds signal 25.
                CanKey = (val | 0x80) & 0xFF;
                i = 0;
                for(;i<KeyCanKeyTable.length;i++){
                    if(CanKey == KeyCanKeyTable[i][0]){
                        if(CanKey!=0)currentIdx = i;
                        break;
                    }
                }
                // The switch is on the raw key, so 0x21 and 0x22 become 0xa1 and 0xa2 and send
                // signal 0 then 1 in one frame, whatever the state byte holds.
                switch (val & 0xFF)
                {
                    // Example: val 0x22 becomes CanKey 0xa2, which matches the row with signal 8,
                    // so keyEvent(8, 0) and keyEvent(8, 1) go out one after the other.
                    case 0x21:
                    case 0x22:
                        if(i<KeyCanKeyTable.length){
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],1);
                        }
                        break;
                    // Every other key follows the same state rule as frame 0x21 and uses the same
                    // shared currentIdx.
                    default:
                    {
                        if(state!=0){
                            if(i<KeyCanKeyTable.length){
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
                            }
                        }else if(i<=KeyCanKeyTable.length){
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[currentIdx][1],1);
                        }
                    }
                }
                break;
            case 0x23:
            {
                // Nine bytes are required because byte 8, read for param 38, is the highest index
                // used.
                if (!hasBytes(data, pos, 9))
                    return;
                // These bytes stay signed, so bytes of 0x80 and above are negative and match no
                // range below.
                int leftValue = data[pos + 4];
                int rightValue = data[pos + 5];
                // Bit 0 of byte 6 selects the offsets for params 27 and 28, and is also sent on
                // its own as param 37.
                int unit = data[pos + 6] & 1;
                // Byte 2 supplies only bits 7, 6, 5 and 3. Byte 3 supplies bits 7..5 and a 0..15
                // low nibble.
                CanbusFactory.sendParam(10, (data[pos + 2] >> 7) & 1);
                // Shifting a signed byte right sign-extends it, but the & 1 still isolates the
                // chosen bit, so bit 7 of a negative byte reads as 1.
                CanbusFactory.sendParam(11, (data[pos + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[pos + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (data[pos + 2] >> 3) & 1);
                CanbusFactory.sendParam(18, (data[pos + 3] >> 7) & 1);
                CanbusFactory.sendParam(19, (data[pos + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (data[pos + 3] >> 5) & 1);
                CanbusFactory.sendParam(21, data[pos + 3] & 0xF);
                // Mapping: 0 gives -2 and 31 gives -3. With unit 0, 1..28 gives 32..59 (5 gives
                // 36); with unit 1 it gives 60..87 (5 gives 64). With unit 0, 32..36 gives 60..64.
                // Any other value sends no param 27.
                if (leftValue == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftValue == 31) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftValue >= 1 && leftValue <= 28) {
                    if (unit == 0) {
                        CanbusFactory.sendParam(27, 31 + (leftValue & 0xFF));
                    } else {
                        CanbusFactory.sendParam(27, 59 + (leftValue & 0xFF));
                    }
                } else if (leftValue >= 32 && leftValue <= 36 &&
                        unit == 0) {
                    CanbusFactory.sendParam(27, 28 + (leftValue & 0xFF));
                }
                // Param 28 uses the same mapping, applied to byte 5. For example, 31 gives -3, 10
                // gives 41 with unit 0, and 30 sends nothing.
                if (rightValue == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightValue == 31) {
                    CanbusFactory.sendParam(28, -3);
                } else if (rightValue >= 1 && rightValue <= 28) {
                    if (unit == 0) {
                        CanbusFactory.sendParam(28, 31 + (rightValue & 0xFF));
                    } else {
                        CanbusFactory.sendParam(28, 59 + (rightValue & 0xFF));
                    }
                } else if (rightValue >= 32 && rightValue <= 36 &&
                        unit == 0) {
                    CanbusFactory.sendParam(28, 28 + (rightValue & 0xFF));
                }
                // Byte 6 feeds three params: bit 0 goes to 37, bit 7 to 65 and bit 6 to 16.
                CanbusFactory.sendParam(37, unit);
                CanbusFactory.sendParam(65, (data[pos + 6] >> 7) & 1);
                CanbusFactory.sendParam(16, (data[pos + 6] >> 6) & 1);
                CanbusFactory.sendParam(38, (data[pos + 8] >> 7) & 1);
            }
            break;
            case 0x24:
                // Only byte 2 is read, so three bytes are enough.
                if (!hasBytes(data, pos, 3))
                    return;
                int mInt2 = data[pos + 2] & 0xFF;
                // reverseFlag swaps which of bits 7 and 6 feeds params 2 and 1.
                if (CanBusState.reverseFlag == 0) {
                    // Example: with reverseFlag 0, byte 0x80 sends param 2 = 1 and param 1 = 0.
                    // With reverseFlag 1 the two values swap.
                    CanbusFactory.sendParam(2, (mInt2 >> 7) & 1);
                    CanbusFactory.sendParam(1, (mInt2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (mInt2 >> 6) & 1);
                    CanbusFactory.sendParam(1, (mInt2 >> 7) & 1);
                }
                // Bits 5, 4, 3 and 2 go to params 4, 3, 5 and 0. Bits 1 and 0 are not sent.
                CanbusFactory.sendParam(4, (mInt2 >> 5) & 1);
                CanbusFactory.sendParam(3, (mInt2 >> 4) & 1);
                CanbusFactory.sendParam(5, (mInt2 >> 3) & 1);
                CanbusFactory.sendParam(0, (mInt2 >> 2) & 1);
                break;
            case 0x28:
            {
                if (!hasBytes(data, pos, 3))
                    return;
                // Same layout as 0x24; only the send order of params 0 and 5 differs.
                int mInt22 = data[pos + 2] & 0xFF;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (mInt22 >> 7) & 1);
                    CanbusFactory.sendParam(1, (mInt22 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (mInt22 >> 6) & 1);
                    CanbusFactory.sendParam(1, (mInt22 >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (mInt22 >> 5) & 1);
                CanbusFactory.sendParam(3, (mInt22 >> 4) & 1);
                CanbusFactory.sendParam(0, (mInt22 >> 2) & 1);
                CanbusFactory.sendParam(5, (mInt22 >> 3) & 1);
            }
            break;
            case 0x30: {
                // In lockState 3 this frame carries a name; otherwise it carries an angle in bytes
                // 2 and 3.
                if (CanBusState.lockState == 3) {
                    // length below 2 would make the string length negative; hasBytes ensures
                    // pos..pos+length-1 is inside data.
                    if (length < 2 || !hasBytes(data, pos, length))
                        return;
                    // Decoded with the platform default charset.
                    String mDisplayName = new String(data, pos + 2, length - 2);
                    // The String constructor does not stop at zero bytes, so any zero bytes in the
                    // payload are kept as NUL characters in the name.
                    CanbusFactory.setDisplayName(mDisplayName);
                } else {
                    if (!hasBytes(data, pos, 4))
                        return;
                    // Passes bytes 2 and 3 as signed values without masking. Combining them into
                    // an angle is left to CanbusFactory.
                    CanbusFactory.sendSteerAngleMagnitude15(data[2 + pos], data[3 + pos], true, 5400);
                }
            }
            break;
            case 0x31: {
                if (!hasBytes(data, pos, 4))
                    return;
                if (CanBusState.lockState == 3) {
                    // Unlike 0x30, byte 3 is passed before byte 2 here.
                    CanbusFactory.sendSteerAngleSigned16(data[3 + pos], data[2 + pos], false, 5620);
                } else {
                    CanbusFactory.sendParam(120, ((data[2 + pos] >> 7) & 1));
                }
            }
            break;
            case 0x68:
            {
                if (!hasBytes(data, pos, 4))
                    return;
                // Little-endian 16 bits: byte 2 is low and byte 3 is high, so 0x34, 0x12 gives
                // 0x1234 (4660). The same value goes out under 99 and 1032.
                CanbusFactory.sendParamArray(99, new int[] { ((data[pos + 3] << 8) & 0xff00) | (data[pos + 2] & 0xff) });
                CanbusFactory.sendParamArray(1032, new int[] { ((data[pos + 3] << 8) & 0xff00) | (data[pos + 2] & 0xff) });
            }
            break;
            case 0x6A: {
                if (!hasBytes(data, pos, 4))
                    return;
                // Builds the same little-endian value as 0x68, with the operands of the OR
                // swapped, and sends it once as param 98.
                CanbusFactory.sendParamArray(98, new int[] { (data[pos + 2] & 0xff) | ((data[pos + 3] << 8) & 0xff00) });
            }
            break;
            case 0x12:
                // Unlike 0x21 and 0x22, the enabled check wraps the whole case, and the length
                // check comes after it.
                if (CanBusState.isEnabled()) {
                    if (!hasBytes(data, pos, 4))
                        return;
                    val = data[pos + 2];
                    state = data[pos + 3] & 0xFF;
                    CanKey = val & 0xFF;
                    i = 0;
                    for (; i < KeyCanKeyTable2.length; i++) {
                        if (CanKey == KeyCanKeyTable2[i][0]) {
                            if (CanKey != 0) currentIdx = i;
                            break;
                        }
                    }
                    // For this source the state byte is ignored: a known nonzero key sends 0 then
                    // 1 for the remembered row.
                    if (CanBusState.lastSource == 196845) {
                        // Example: key 0x13 matches row 2, so keyEvent(4, 0) and then keyEvent(4,
                        // 1) are sent. A zero key or a key not in the table sends nothing.
                        if (CanKey != 0 && i < KeyCanKeyTable2.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable2[currentIdx][1],0);
                            HandlerAnalysis.keyEvent(KeyCanKeyTable2[currentIdx][1],1);
                        }
                    } else {
                        if (state != 0) {
                            if (i < KeyCanKeyTable2.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                            }
                        } else if (i <= KeyCanKeyTable2.length && currentIdx < KeyCanKeyTable2.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable2[currentIdx][1], 1);
                        }
                    }
                }
                break;
            case 0x7f:
                // Handles the name the same way as 0x30 does in lockState 3, but for every
                // lockState.
                if (length < 2 || !hasBytes(data, pos, length))
                    return;
                CanbusFactory.setDisplayName(new String(data, pos + 2, length - 2));
                break;
            case 0xD2:
                // Four groups of values, each spread over four bytes
                if (!hasBytes(data, pos, 19))
                    return;
                // Byte 2 is sent alone as param 101. Groups then start at bytes 3, 7, 11 and 15,
                // except that the first one sends its first byte as 102 where later groups send
                // 106, 110 and 114. Byte 18 is the highest index read, so 19 bytes are required.
                CanbusFactory.sendParam(101, data[pos + 2]);
                CanbusFactory.sendParam(102, data[pos + 3]);
                CanbusFactory.sendParam(103, data[pos + 4] & 0xff);
                CanbusFactory.sendParamArray(104, new int[] { data[pos + 5] });
                // Bit 6 of byte 5 is ORed into bit 0 of byte 6. Byte 6 is not masked, so values of
                // 0x80 and above arrive sign-extended.
                CanbusFactory.sendParamArray(105, new int[] { ((data[pos + 5] >> 6) & 1) | data[pos + 6] });
                CanbusFactory.sendParam(106, data[pos + 7]);
                CanbusFactory.sendParam(107, data[pos + 8] & 0xff);
                CanbusFactory.sendParamArray(108, new int[] { data[pos + 9] });
                // Example: byte 9 = 0x40 and byte 10 = 0x02 give 1 | 2 = 3 for param 109.
                CanbusFactory.sendParamArray(109, new int[] { ((data[pos + 9] >> 6) & 1) | data[pos + 10] });
                CanbusFactory.sendParam(110, data[pos + 11]);
                CanbusFactory.sendParam(111, data[pos + 12] & 0xff);
                CanbusFactory.sendParamArray(112, new int[] { data[pos + 13] });
                CanbusFactory.sendParamArray(113, new int[] { ((data[pos + 13] >> 6) & 1) | data[pos + 14] });
                CanbusFactory.sendParam(114, data[pos + 15]);
                CanbusFactory.sendParam(115, data[pos + 16] & 0xff);
                CanbusFactory.sendParamArray(116, new int[] { data[pos + 17] });
                CanbusFactory.sendParamArray(117, new int[] { ((data[pos + 17] >> 6) & 1) | data[pos + 18] });
                break;
        }
    }

    /**
     * Comparing pos against data.length - count avoids overflow in pos + count. A count of 0
     * passes even when pos equals the length.
     */
    private static boolean hasBytes(byte[] data, int pos, int count) {
        // Example: with a data length of 4 and pos 0, a count of 4 gives 0 <= 0, which is true,
        // and a count of 5 gives 0 <= -1, which is false.
        return data != null && pos >= 0 && count >= 0 && pos <= data.length - count;
    }

    @Override
    public void onRelease() {
        // Undoes the subscription made in onInit.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * Always returns null, so no query to this module yields a ModuleObject.
     */
    @Override
    public ModuleObject get(int targetApp, int[] params, float[] results, String[] extras) {
        return null;
    }

    /**
     * Pushes the current value of slotValues[mask] to the callback as soon as it registers.
     * outState is never read.
     */
    @Override
    public void register(IModuleCallback mBuffer, int mask, int outState) {
        // Keeps mask inside 0..0x79 before it indexes slotValues; other masks send nothing.
        if (mask < 0 || mask >= 0x7a) {
            return;
        } else {
            ModuleCallbackList.update(mBuffer, mask, CanBusState.slotValues[mask]);
        }
    }
}
