/*
 * Carries traffic both ways between CAN frames and the rest of the system. Going out, cmd turns
 * numbered commands into ToolkitDev.writeMcu calls, most of them through sendCanCommand after the
 * value has been normalised or clamped. Coming in, parseFrame switches on the frame type byte. It
 * republishes decoded bits and fields through CanbusFactory, HandlerCanbus and HandlerMain, turns
 * button frames into key press and release codes through valueTable, and caches list entries in
 * zoneSettings and channelSettings. register later replays those caches, or
 * CanBusState.slotValues, to a callback. Press frames, release frames and delayedTask share
 * presetIndex and tickCounter.
 */
package app.canbus;
import module.main.HandlerMain;
import module.canbus.HandlerCanbus;

import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class CanbusHandler15 extends BaseModule {

    /**
     * Row of valueTable for the last button found in a type 17 frame. 255 means no row is held, so
     * a release frame without a found row sends nothing.
     */
    public int presetIndex = 255;
    /**
     * Five cached entries from type 22 frames, each an index followed by a value. Entries stay
     * null until sendCommand first returns true for them.
     */
    public int[][] zoneSettings = new int[5][];
    /**
     * Thirty cached entries from type 23 frames, in the same index-then-value form as
     * zoneSettings.
     */
    public int[][] channelSettings = new int[30][];
    public int pendingCount = 0;
    /**
     * Last raw button code read from byte offset+4 of a type 17 frame, as an unsigned 0-255 value.
     */
    public int CanKey = 255;
    // Pairs of incoming button code and the key code sent for it
    public int[][] valueTable = {{1, 7}, {2, 8}, {3, -1}, {4, 12}, {5, 18}, {6, 26}, {7, -1}, {8, 27}, {9, 28}, {12, 2}, {13, 3}, {14, 4}, {15, 29}, {16, 6}};
    /**
     * Zero means a new press may be sent. A press sets it to 1, and it returns to 0 when
     * delayedTask stops itself or when a release is sent.
     */
    public byte tickCounter = 0;
    /**
     * Each run adds one to tickCounter. Once the counter passes 5 the task removes itself from
     * BusSender and resets the counter, so a later press can be sent again. A press starts the
     * counter at 1, so removal happens on the run that brings it to 6.
     */
    public Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            CanbusHandler15.this.tickCounter++;
            if (CanbusHandler15.this.tickCounter <= 5) {
                return;
            }
            BusSender.removeTask(CanbusHandler15.this.delayedTask);
            CanbusHandler15.this.tickCounter = 0;
        }
    };

    /**
     * Static accessor that returns the handler's own delayedTask instance.
     */
    public static Runnable getDelayedTask(CanbusHandler15 handler) {
        return handler.delayedTask;
    }

    @Override
    public void onInit() {
        // Writes the module settings into the inherited settings object: one package name plus the
        // fixed type, feature, extra and option values.
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.typeCode = 1;
        config.featureFlag = 1;
        config.extraFlag = 1;
        config.optionFlag = 0;
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // No get code is handled, so every request yields null.
        return null;
    }

    @Override
    public void cmd(int cmdCode, int[] values, float[] floats, String[] strings) {
        // Null or empty value arrays send nothing. A normalised or clamped value is written back
        // into the caller's array before it is sent.
        switch (cmdCode) {
            // Cases 9, 10, 17 and 18 reduce any nonzero value to 1. Each sends command 106 with
            // its own second byte: 4, 5, 2 and 3 respectively.
            case 9:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCanCommand((byte) 106, (byte) 4, (byte) values[0]);
                    return;
                }
                return;
            case 10:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCanCommand((byte) 106, (byte) 5, (byte) values[0]);
                    return;
                }
                return;
            // Clamps to 0-4 before sending, so for example 7 is sent as 4 and -2 is sent as 0.
            case 11:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 4) {
                        values[0] = 4;
                    }
                    sendCanCommand((byte) 108, (byte) 4, (byte) values[0]);
                    return;
                }
                return;
            // Same clamping as case 11, but with an upper bound of 3 and second byte 5.
            case 12:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }
                    sendCanCommand((byte) 108, (byte) 5, (byte) values[0]);
                    return;
                }
                return;
            // Cases 13 to 16 take no values and write fixed sequences straight to ToolkitDev. They
            // differ only in their fourth to sixth arguments.
            case 13:
                ToolkitDev.writeMcu(227, 4, 27, 3, 1, 2, -1);
                return;
            case 14:
                ToolkitDev.writeMcu(227, 4, 27, 3, 1, 1, -1);
                return;
            case 15:
                ToolkitDev.writeMcu(227, 4, 27, 2, 2, 2, -1);
                return;
            case 16:
                ToolkitDev.writeMcu(227, 4, 27, 2, 2, 1, -1);
                return;
            case 17:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCanCommand((byte) 106, (byte) 2, (byte) values[0]);
                    return;
                }
                return;
            case 18:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCanCommand((byte) 106, (byte) 3, (byte) values[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
    }

    /**
     * Prefixes every three-byte command with 227 and 2 before handing it to ToolkitDev.writeMcu.
     */
    public final void sendCanCommand(byte command, byte first, byte second) {
        ToolkitDev.writeMcu(227, 2, command, first, second);
    }

    // Maps a level 0-4 to the hardware scale; 0 and unknown values give 15
    public static int toHardwareLevel(int i) {
        // Traced: 1 gives 0, 2 gives 3, 3 gives 6 and 4 gives 9.
        int a;
        if (i != 0) {
            if (i == 1) {
                return 0;
            }
            if (i == 2) {
                a = 3;
            } else {
                a = 6;
                if (i != 3) {
                    a = 9;
                    if (i != 4) {
                        return 15;
                    }
                }
            }
        } else {
            a = 15;
        }
        return a;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Byte offset+1 selects the frame type; data starts at offset+2.
        byte b = data[offset + 1];
        // Every handled type except -24 returns inside the switch, so the code after the switch
        // runs only for type -24. The caller must supply a frame long enough for the highest
        // offset read by each type.
        switch (b) {
            case -16:
                // The version text runs from offset+2 for length-2 bytes.
                HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
                return;
            case 17:
                // Bits 3, 4 and 5 of byte offset+6 go to parameters 5, 3 and 4. Bits 6 and 7 go to
                // parameters 1 and 2, crossed over when CanBusState.reverseFlag is nonzero.
                byte doorBits = data[offset + 6];
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                }
                if (CanBusState.isEnabled()) {
                    byte codeByte = data[offset + 4];
                    byte stateByte = data[offset + 5];
                    this.CanKey = codeByte & 255;
                    int row = 0;
                    // Linear search on the first column of valueTable. If no code matches, row
                    // ends equal to the table length, which blocks the press branch below. For
                    // example, code 4 stops at row 3, whose key code is 12.
                    while (true) {
                        int[][] iArr = this.valueTable;
                        if (row >= iArr.length) {
                            break;
                        } else if (this.CanKey == iArr[row][0]) {
                            if (this.CanKey != 0) {
                                this.presetIndex = row;
                            }
                            break;
                        } else {
                            row++;
                        }
                    }
                    // Byte offset+5 is the key state: 1 sends the press (second argument 0), 0 sends
                    // the release (second argument 1), and other values send nothing.
                    int keyState = stateByte & 255;
                    if (keyState == 1) {
                        // A press is sent only for a known code while no earlier press is still
                        // counting. Repeated press frames are therefore dropped until delayedTask
                        // or a release resets tickCounter.
                        if (row < this.valueTable.length && this.tickCounter == 0) {
                            this.tickCounter = (byte) (this.tickCounter + 1);
                            BusSender.sendKeyCode(this.valueTable[row][1], 0);
                            BusSender.postTask(this.delayedTask);
                        }
                    } else if (keyState == 0) {
                        // The release uses the row kept in presetIndex rather than the current
                        // frame's code. The search above has already set that row if this frame's
                        // code is known.
                        int pressedRow = this.presetIndex;
                        int[][] iArr2 = this.valueTable;
                        if (pressedRow < iArr2.length && pressedRow != 255) {
                            BusSender.sendKeyCode(iArr2[pressedRow][1], 1);
                            BusSender.removeTask(this.delayedTask);
                            this.tickCounter = 0;
                        }
                        // Cleared after every release frame, even when nothing was sent.
                        this.presetIndex = 255;
                    }
                    // Bytes offset+9 and offset+8 are passed in that order.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
                    return;
                }
                return;
            case 19:
                // Bytes offset+2 and offset+3 form a 16-bit big-endian value and byte offset+12 fills bits 24-31;
                // for example 0x01, 0x02 with 0x03 gives 0x03000102.
                int i6 = (data[offset + 2] & 255) << 8;
                CanbusFactory.sendParam(98, data[offset + 3] & 255 | i6 | ((data[offset + 12] & 255) << 24));
                // Parameter 99 uses byte offset+13 as its top byte. Parameter 117 reuses byte
                // offset+12, and parameter 100 has no top byte.
                CanbusFactory.sendParam(99, (data[offset + 4] & 255) << 8 | (data[offset + 5] & 255) | ((data[offset + 13] & 255) << 24));
                CanbusFactory.sendParam(117, (data[offset + 6] & 255) << 8 | (data[offset + 7] & 255) | ((data[offset + 12] & 255) << 24));
                CanbusFactory.sendParam(100, (data[offset + 8] & 255) << 8 | (data[offset + 9] & 255));
                CanbusFactory.sendParamValues(99, new int[]{(data[offset + 10] & 255) << 8 | (data[offset + 11] & 255)});
                return;
            case 22:
                // Parameters 98 and 114 receive the same value from bytes offset+2 and offset+3,
                // with byte offset+14 on top.
                CanbusFactory.sendParamValues(98, new int[]{(data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) | ((data[offset + 14] & 255) << 24)});
                CanbusFactory.sendParam(114, (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) | ((data[offset + 14] & 255) << 24));
                // Five entries start at offset+4, two bytes each, and share byte offset+14 as their top
                // byte.
                for (int i7 = 0; i7 < 5; i7++) {
                    int[] iArr3 = {i7, (data[(i7 << 1) + offset + 4] & 255) << 8 | (data[(i7 << 1) + offset + 5] & 255) | ((data[offset + 14] & 255) << 24)};
                    // sendCommand receives both the new entry and the cached one. The cache is
                    // replaced only when it returns true, so register replays the last accepted
                    // entry. For example, entry 2 reads bytes offset+8 and offset+9.
                    if (CanbusFactory.sendCommand(115, iArr3, this.zoneSettings[i7])) {
                        this.zoneSettings[i7] = iArr3;
                    }
                }
                return;
            case 23:
                // Thirty entries start at offset+2, two bytes each, and share byte offset+62 as their top
                // byte.
                for (int i8 = 0; i8 < 30; i8++) {
                    // Reads up to byte offset+63, so the frame must reach that far. Caching works
                    // as in the type 22 loop, through parameter 116.
                    int[] iArr4 = {i8, (data[(i8 << 1) + offset + 2] & 255) << 8 | (data[(i8 << 1) + offset + 3] & 255) | ((data[offset + 62] & 255) << 24)};
                    if (CanbusFactory.sendCommand(116, iArr4, this.channelSettings[i8])) {
                        this.channelSettings[i8] = iArr4;
                    }
                }
                return;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Each raw byte is converted with toHardwareLevel, so a raw 2 is sent as 3.
                    // All eight calls are skipped unless CanBusState reports enabled.
                    HandlerMain.radarRl(toHardwareLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(toHardwareLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(toHardwareLevel(data[offset + 3] & 255));
                    HandlerMain.radarRr(toHardwareLevel(data[offset + 5] & 255));
                    HandlerMain.radarFl(toHardwareLevel(data[offset + 6] & 255));
                    HandlerMain.radarFml(toHardwareLevel(data[offset + 7] & 255));
                    HandlerMain.radarFmr(toHardwareLevel(data[offset + 7] & 255));
                    HandlerMain.radarFr(toHardwareLevel(data[offset + 9] & 255));
                }
                return;
            case 101:
                // Bits 3, 2, 1 and 0 of byte offset+3 go to parameters 123, 124, 105 and 106, each
                // as 0 or 1.
                CanbusFactory.sendParamValues(123, new int[]{(data[offset + 3] >> 3) & 1});
                CanbusFactory.sendParam(124, ((data[offset + 3] >> 2) & 1) != 0 ? 1 : 0);
                CanbusFactory.sendParam(105, (data[offset + 3] >> 1) & 1);
                CanbusFactory.sendParam(106, (data[offset + 3] >> 0) & 1);
                return;
            case 102:
                // Bits 7, 6 and 0 of byte offset+4 go to parameters 111, 107 and 113, and bit 4 of
                // byte offset+5 goes to parameter 109.
                CanbusFactory.sendParamValues(111, new int[]{(data[offset + 4] >> 7) & 1});
                CanbusFactory.sendParam(107, (data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(113, (data[offset + 4] >> 0) & 1);
                CanbusFactory.sendParam(109, (data[offset + 5] >> 4) & 1);
                return;
            case 103:
                // The low three bits give 0-7 and bits 3-4 give 0-3. For example, 0x1D sends 5 to
                // parameter 108 and 3 to parameter 101.
                CanbusFactory.sendParamValues(108, new int[]{(data[offset + 3] & 7) & 255});
                CanbusFactory.sendParam(101, (data[offset + 3] & 24) >> 3);
                return;
            default:
                return;
            case 49:
                // Parameter 11 gets the low two bits. Parameters 13, 65 and 16 keep their masked
                // bit in place, so they receive 0 or 8, 0 or 16, and 0 or 32.
                CanbusFactory.sendParam(11, data[offset + 2] & 3);
                CanbusFactory.sendParam(13, data[offset + 3] & 8);
                CanbusFactory.sendParamValues(65, new int[]{data[offset + 4] & 16});
                CanbusFactory.sendParam(16, data[offset + 4] & 32);
                byte b5 = data[offset + 6];
                int i9 = 0;
                int i10 = 0;
                int i11 = 0;
                // Byte offset+6 selects parameters 18, 19 and 20: 1 gives 0,1,0; 2 gives 0,1,1; 3 gives
                // 0,0,1; 4 gives 1,0,1; any other value gives all zero.
                if (b5 != 0) {
                    if (b5 == 1) {
                        i10 = 1;
                    } else if (b5 == 2) {
                        i10 = 1;
                        i11 = i10;
                    } else if (b5 == 3) {
                        i11 = 1;
                    } else if (b5 == 4) {
                        i9 = 1;
                        i11 = 1;
                    }
                }
                CanbusFactory.sendParam(18, i9);
                CanbusFactory.sendParam(19, i10);
                CanbusFactory.sendParam(20, i11);
                CanbusFactory.sendParam(21, data[offset + 7] & 255);
                // When this property is true, bytes offset+8 and offset+9 swap between parameters 27 and 28.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // A raw 0 sends -2 and a raw 255 sends -3. Any other value is scaled as
                    // raw*5+175, so a raw 10 sends 225.
                    int leftTemp = data[offset + 8] & 255;
                    if (leftTemp == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (leftTemp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, (leftTemp * 5) + 175);
                    }
                    int rightTemp = data[offset + 9] & 255;
                    if (rightTemp == 0) {
                        CanbusFactory.sendParam(28, -2);
                        return;
                    } else if (rightTemp == 255) {
                        CanbusFactory.sendParam(28, -3);
                        return;
                    } else {
                        CanbusFactory.sendParam(28, (rightTemp * 5) + 175);
                        return;
                    }
                }
                // Swapped branch: byte offset+9 feeds parameter 27 and byte offset+8 feeds
                // parameter 28, with the same mapping as above.
                int leftTemp = data[offset + 9] & 255;
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, (leftTemp * 5) + 175);
                }
                int rightTemp = data[offset + 8] & 255;
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (rightTemp == 255) {
                    CanbusFactory.sendParam(28, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(28, (rightTemp * 5) + 175);
                    return;
                }
            case -24:
                // The only case that leaves the switch; it then continues into the code that
                // follows.
                break;
        }
        if (CanBusState.isEnabled()) {
            // Any nonzero byte at offset+5 sends 1 and zero sends 0, only while CanBusState
            // reports enabled.
            if ((data[offset + 5] & 255) != 0) {
                CanbusFactory.setArmBackCar(1);
            } else {
                CanbusFactory.setArmBackCar(0);
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0-124 are ignored. Codes 115 and 116 replay every cached entry one update
        // at a time, passing null for entries not yet filled. Every other code sends its single
        // slot from CanBusState.slotValues.
        if (updateCode >= 0 && updateCode < 125) {
            if (updateCode == 115) {
                for (int i3 = 0; i3 < 5; i3++) {
                    ModuleCallbackList.update(callback, updateCode, this.zoneSettings[i3]);
                }
            } else if (updateCode != 116) {
                ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
            } else {
                for (int i4 = 0; i4 < 30; i4++) {
                    ModuleCallbackList.update(callback, updateCode, this.channelSettings[i4]);
                }
            }
        }
    }
}
