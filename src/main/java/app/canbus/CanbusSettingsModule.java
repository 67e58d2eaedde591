/*
 * Decodes incoming CAN frames into parameter updates, steering-key presses, reversing state, radar
 * levels and steering angle, and turns numbered commands into MCU writes. parseFrame picks a
 * branch from the byte after offset and passes the results to CanbusFactory, CanbusKeys and
 * HandlerMain, while cmd and sendCommand go the other way, to ToolkitDev.writeMcu. Key handling
 * shares currentValue, selectedIndex and sendCount between parseFrame and resetTask, so a key-up
 * is sent only after its press frame has been seen. parseFrame fills the slot and item arrays, and
 * register replays them to new callbacks.
 */
package app.canbus;

import module.main.HandlerMain;

import dev.ToolkitDev;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

public class CanbusSettingsModule extends BaseModule {
    /**
     * Last raw key code read from a key frame; it stays 255 until the first key frame arrives
     * while enabled.
     */
    public int currentValue = 255;
    /**
     * Counts the key-down plus each resetTask run since then; while it is non-zero, further press
     * frames send nothing, so a held key gives one key-down rather than one per frame.
     */
    public byte sendCount = 0;
    /**
     * Index into valueTable of the key being held, or 255 when none is; a matching press sets it
     * and every release frame clears it.
     */
    public int selectedIndex = 255;
    // Pairs of (steering wheel key code, key to send)
    public int[][] valueTable = {
        {1, 7}, {2, 8}, {3, -1}, {4, 12}, {5, 18}, {6, 26}, {7, -1}, {8, 27},
        {9, 28}, {12, 2}, {13, 3}, {14, 4}, {15, 29}, {16, 6}
    };
    /**
     * Started after each key-down, each run raises sendCount, and the run that lifts it past 5
     * stops the task and clears it. Example: the key-down leaves 1, the runs give 2, 3, 4, 5, 6,
     * and at 6 the task stops and sendCount returns to 0, so a key still held sends a fresh
     * key-down on its next press frame.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettingsModule canbusSettingsModule = CanbusSettingsModule.this;
            byte b = (byte) (canbusSettingsModule.sendCount + 1);
            canbusSettingsModule.sendCount = b;
            if (b > 5) {
                CanbusKeys.stopTask(CanbusSettingsModule.this.resetTask);
                CanbusSettingsModule.this.sendCount = (byte) 0;
            }
        }
    };
    /**
     * Last value pair accepted per slot (frame type 22) and per item (type 23); each entry stays
     * null until CanbusFactory.sendCommand first returns true for it.
     */
    public int[][] slotStates = new int[5][];
    public int[][] itemStates = new int[15][];

    @Override
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packages = new String[]{"com.valdetra.canbus"};
        config.priority = 1;
        config.enabled = 1;
        config.singleInstance = 1;
        config.retryLimit = 0;
    }

    /**
     * Maps a command slot to an MCU write. Slots 9, 10, 17 and 18 forward values[0] as a 0/1
     * switch under command 106 with sub-codes 4, 5, 2 and 1, and send nothing when values is null
     * or empty. Slots 13 to 16 send fixed frames and ignore values; other slots do nothing.
     */
    @Override
    public void cmd(int slotId, int[] values, float[] floatValues, String[] textValues) {
        switch (slotId) {
            case 9:
                if (values != null && values.length > 0) {
                    // Any non-zero value becomes 1 and is written back into the caller's array;
                    // for example, 7 goes out as byte 1.
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCommand((byte) 106, (byte) 4, (byte) values[0]);
                    return;
                }
                return;
            case 10:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCommand((byte) 106, (byte) 5, (byte) values[0]);
                    return;
                }
                return;
            case 13:
                ToolkitDev.writeMcu(227, 4, 27, 3, 1, 2, 255);
                return;
            case 14:
                ToolkitDev.writeMcu(227, 4, 27, 3, 1, 1, 255);
                return;
            case 15:
                ToolkitDev.writeMcu(227, 4, 27, 2, 2, 2, 255);
                return;
            case 16:
                // Slot 16 sends two frames: a command-4 frame first, then the fixed MCU frame.
                sendCommand((byte) 4, (byte) 2, (byte) 1);
                ToolkitDev.writeMcu(227, 4, 27, 2, 2, 1, 255);
                return;
            case 17:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCommand((byte) 106, (byte) 2, (byte) values[0]);
                    return;
                }
                return;
            case 18:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCommand((byte) 106, (byte) 1, (byte) values[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches on buffer[offset + 1] read as a signed byte, so the cases -24 and -16 are the
     * frame types 0xE8 and 0xF0; every index is relative to offset.
     */
    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        switch (buffer[offset + 1]) {
            case -24:
                // Reversing state is forwarded only while the bus is enabled: byte 5 equal to 1
                // sets it on, and any other value sets it off.
                if (CanBusState.isEnabled()) {
                    if ((buffer[offset + 5] & 255) == 1) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                } else {
                    return;
                }
            case -16:
                // The bytes after the two header bytes are decoded with the platform default
                // charset; a length below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                return;
            case 17:
                // Bits 3 to 7 of byte 6 each become a 0/1 parameter, and reverseFlag swaps which
                // of bits 6 and 7 feeds parameters 1 and 2.
                int data8 = buffer[offset + 6] & 255;
                CanbusFactory.sendParam(5, (data8 >> 3) & 1);
                CanbusFactory.sendParam(3, (data8 >> 4) & 1);
                CanbusFactory.sendParam(4, (data8 >> 5) & 1);
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data8 >> 6) & 1);
                    CanbusFactory.sendParam(2, (data8 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(2, (data8 >> 6) & 1);
                    CanbusFactory.sendParam(1, (data8 >> 7) & 1);
                }
                if (CanBusState.isEnabled()) {
                    this.currentValue = buffer[offset + 4] & 255;
                    // Linear search for the key code; if nothing matches, i ends at
                    // valueTable.length and the press branch sends nothing. Example: code 12 stops
                    // at index 9 and maps to key 2.
                    int i = 0;
                    while (true) {
                        int[][] iArr = this.valueTable;
                        if (i >= iArr.length) {
                            break;
                        } else if (this.currentValue != iArr[i][0]) {
                            i++;
                        } else {
                            if (this.currentValue != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        }
                    }
                    // Byte 5 is the key state: 1 sends the key-down (second argument 0) once and
                    // starts resetTask, while 0 sends the key-up (argument 1) for the key in
                    // selectedIndex, stops resetTask and clears the counters. Any other value
                    // changes neither.
                    int state = buffer[offset + 5] & 255;
                    if (state == 1) {
                        if (i < this.valueTable.length && this.sendCount == 0) {
                            byte b = (byte) (this.sendCount + 1);
                            this.sendCount = b;
                            if (b <= 1) {
                                CanbusKeys.sendKey(this.valueTable[i][1], 0);
                                CanbusKeys.startTask(this.resetTask);
                            }
                        }
                    } else if (state == 0) {
                        int i2 = this.selectedIndex;
                        if (i2 < this.valueTable.length && i2 != 255) {
                            CanbusKeys.sendKey(this.valueTable[i2][1], 1);
                            CanbusKeys.stopTask(this.resetTask);
                            this.sendCount = (byte) 0;
                        }
                        this.selectedIndex = 255;
                    }
                    // Runs for every key frame while enabled, whatever the key state.
                    CanbusFactory.sendSteerAnglePair(buffer[offset + 8] & 255, buffer[offset + 9] & 255, 134);
                    return;
                }
                return;
            case 19:
                // Each parameter is a big-endian 16-bit value from two bytes, with an extra byte
                // shifted into bits 24 to 31. Example: bytes 2 and 3 equal to 0x01 and 0x2C, with
                // byte 12 at 0, give 300 for parameter 98.
                int int1 = (buffer[offset + 12] & 255) << 24;
                int int2 = (buffer[offset + 13] & 255) << 24;
                CanbusFactory.sendParam(98, ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255) | int1);
                CanbusFactory.sendParam(99, int2 | ((buffer[offset + 4] & 255) << 8) | (buffer[offset + 5] & 255));
                CanbusFactory.sendParam(117, int1 | ((buffer[offset + 6] & 255) << 8) | (buffer[offset + 7] & 255));
                CanbusFactory.sendParam(100, ((buffer[offset + 8] & 255) << 8) | (buffer[offset + 9] & 255));
                CanbusFactory.sendParam(99, new int[]{((buffer[offset + 10] & 255) << 8) | (buffer[offset + 11] & 255)});
                return;
            case 22:
                // Byte 14 supplies the top byte shared by parameters 98 and 114 and by all five
                // slot values; slot i reads its pair at offsets 4 + 2i and 5 + 2i, so slot 4 uses
                // bytes 12 and 13.
                int int12 = (buffer[offset + 14] & 255) << 24;
                CanbusFactory.sendParam(98, new int[]{((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255) | int12});
                CanbusFactory.sendParam(114, ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255) | int12);
                for (int i3 = 0; i3 < 5; i3++) {
                    int[] iArr2 = {i3, ((buffer[(i3 * 2) + offset + 4] & 255) << 8) | (buffer[(i3 * 2) + offset + 5] & 255) | int12};
                    // The previous array is passed for comparison, and the new one is kept only
                    // when sendCommand returns true, so slotStates holds what was last accepted,
                    // not what was last received.
                    if (CanbusFactory.sendCommand(115, iArr2, this.slotStates[i3])) {
                        this.slotStates[i3] = iArr2;
                    }
                }
                return;
            case 23:
                // Each of the fifteen items reads its pair from offsets 2 + 2i and 3 + 2i, with
                // byte 30 as the shared top byte.
                int int2213 = (buffer[offset + 30] & 255) << 24;
                for (int i4 = 0; i4 < 15; i4++) {
                    int[] iArr3 = {i4, ((buffer[(i4 * 2) + offset + 2] & 255) << 8) | (buffer[(i4 * 2) + offset + 3] & 255) | int2213};
                    if (CanbusFactory.sendCommand(116, iArr3, this.itemStates[i4])) {
                        this.itemStates[i4] = iArr3;
                    }
                }
                return;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Each zone's raw level goes through mapLevel before it reaches HandlerMain;
                    // byte 3 feeds both middle rear zones and byte 7 both middle front zones.
                    HandlerMain.radarRl(mapLevel(buffer[offset + 2] & 255));
                    HandlerMain.radarRml(mapLevel(buffer[offset + 3] & 255));
                    HandlerMain.radarRmr(mapLevel(buffer[offset + 3] & 255));
                    HandlerMain.radarRr(mapLevel(buffer[offset + 5] & 255));
                    HandlerMain.radarFl(mapLevel(buffer[offset + 6] & 255));
                    HandlerMain.radarFml(mapLevel(buffer[offset + 7] & 255));
                    HandlerMain.radarFmr(mapLevel(buffer[offset + 7] & 255));
                    HandlerMain.radarFr(mapLevel(buffer[offset + 9] & 255));
                    return;
                }
                return;
            case 101:
                // The shift acts on the sign-extended byte, which leaves bits 0 to 5 unchanged, so
                // masking with 1 yields the plain bit.
                int int13 = (buffer[offset + 3] >> 3) & 1;
                CanbusFactory.sendParam(123, new int[]{int13});
                CanbusFactory.sendParam(124, (buffer[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(105, (buffer[offset + 3] >> 1) & 1);
                CanbusFactory.sendParam(106, (buffer[offset + 3] >> 0) & 1);
                return;
            default:
                return;
        }
    }

    /**
     * Puts the fixed header values 227 and 2 in front of the three bytes before writing them to
     * the MCU.
     */
    public final void sendCommand(byte byte1, byte byte2, byte byte3) {
        ToolkitDev.writeMcu(227, 2, byte1, byte2, byte3);
    }

    /**
     * Replays current state to a new callback for codes 0 to 124 and ignores other codes. Codes
     * 115 and 116 send one update per cached slot or item, including entries still null; every
     * other code sends its CanBusState.slotValues entry.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        if (updateCode >= 0 && updateCode < 125) {
            switch (updateCode) {
                case 115:
                    for (int j = 0; j < 5; j++) {
                        ModuleCallbackList.update(callback, updateCode, this.slotStates[j]);
                    }
                    return;
                case 116:
                    for (int i = 0; i < 15; i++) {
                        ModuleCallbackList.update(callback, updateCode, this.itemStates[i]);
                    }
                    return;
                default:
                    ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
                    return;
            }
        }
    }

    /**
     * Turns a raw level 1 to 4 into 0, 3, 6 or 9, three per step; 0 and any value above 4 give 15.
     */
    public static int mapLevel(int level) {
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            case 0:
            default:
                return 15;
        }
    }

    /**
     * Returns no state object for any request.
     */
    @Override
    public ModuleObject get(int moduleId, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void onRelease() {
    }
}
