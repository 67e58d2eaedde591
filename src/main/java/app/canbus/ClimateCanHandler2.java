/*
 * Decodes incoming frames by their first byte into key events sent through CanbusKeys and numbered
 * parameters sent through CanbusFactory, and turns numbered cmd requests into fixed-layout MCU
 * writes through ToolkitDev. Key frames look up their code in codeTable and remember the matched
 * row in mappedIndex, which is later used to release the key. onInit registers a repeat task on
 * NE_ACC_ON and stateChecker on NE_APP_ID, and onRelease removes both and cancels the repeat task.
 * register pushes stored slot values to a callback, and get returns null.
 */
package app.canbus;

import dev.ToolkitDev;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.ModuleCallbackList;

/**
 * Module handler – parses frames from a canbus source.
 */
public class ClimateCanHandler2 extends BaseModule {

    public int statusFlag = 255;

    public int rawValue;
    public int mappedIndex;

    /**
     * Column 0 is the incoming frame code and column 1 is the key code sent to CanbusKeys. No row
     * has code 0, so every match sets mappedIndex. Rows 8 and 9 are found by the lookup, but
     * parseFrame sends keys 7 and 8 for those codes instead of 31 and 30.
     */
    public int[][] codeTable = {
            {1, 0}, {2, 7}, {3, 8}, {4, 24},
            {5, 1}, {6, 2}, {7, 38}, {8, 31},
            {9, 30}, {16, 12}, {17, 39}, {18, 5},
            {19, 40}, {20, 41}, {21, 42}, {22, 43},
            {23, 44}, {24, 45}, {25, 3}, {32, 4}
    };

    public int lastState = 0;
    /**
     * Runs on each NE_APP_ID notification. Only when the id has changed away from 13 does it write
     * an all-zero payload with command 202, then it records the new id. Repeated notifications
     * with the same id do nothing.
     */
    public Runnable stateChecker = new Runnable() {
        @Override
        public void run() {
            if (lastState != DataMain.sAppId) {
                if (lastState == 13) {
                    ToolkitDev.writeMcu(227, 202, 8, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                lastState = DataMain.sAppId;
            }
        }
    };

    public long lastTimestamp = -1;
    public byte lastCode = -1;

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.featureFlag = 1;
        this.settings.serviceFlag = 1;
        this.settings.styleFlag = 0;
        this.settings.extraFlag = 0;
        // Register the repeat task handler
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
        // Register state change listener
        EventMain.NE_APP_ID.addNotify(stateChecker, 1);
    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        switch (type) {
            case 0:
                if (intValues != null) {
                    ToolkitDev.writeMcu(227, 116, 2, intValues[0], intValues[1]);
                    break;
                }
                break;
            case 1:
                if (intValues != null) {
                    ToolkitDev.writeMcu(227, 203, 8, 0, intValues[0], 0, 0, 0, 0, 0, 0);
                    break;
                }
                break;
            case 2:
                if (intValues != null) {
                    ToolkitDev.writeMcu(227, 203, 8, 0, 0, intValues[0], 0, 0, 0, 0, 0);
                    break;
                }
                break;
            case 3:
                if (intValues != null) {
                    ToolkitDev.writeMcu(227, 203, 8, intValues[0], 0, 0, 0, 0, 0, 0, 0);
                    break;
                }
                break;
            case 4:
                if (intValues != null) {
                    ToolkitDev.writeMcu(227, 202, 8, intValues[0], 0, 0, 0, 0, 0, 0, 0);
                    break;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte cmd = data[offset];
        switch (cmd) {
            case 17:
                byte d1 = data[offset + 2];
                byte d2 = data[offset + 3];
                // d1 is the key code, read as unsigned. d2 is the key state or, for codes 8 and 9,
                // a repeat count.
                this.rawValue = d1 & 255;
                int i = 0;
                // When the loop ends, i is the matching row, or codeTable.length if the code is
                // absent.
                while (true) {
                    if (i >= this.codeTable.length) {
                        break;
                    }
                    if (this.rawValue == this.codeTable[i][0]) {
                        int rv = this.rawValue;
                        if (rv != 0) {
                            this.mappedIndex = i;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
                // Codes 8 and 9 bypass the table. Code 9 sends key 8 and code 8 sends key 7, each
                // pressed d2 times and then released once. For example, code 9 with d2 = 3 gives
                // three sendKey(8, 0) calls followed by one sendKey(8, 1).
                int rv2 = this.rawValue;
                if (rv2 != 8) {
                    if (rv2 != 9) {
                        int state = d2 & 255;
                        if (state == 1) {
                            if (i < this.codeTable.length) {
                                CanbusKeys.sendKey(this.codeTable[i][1], 0);
                                return;
                            }
                            return;
                        } else if (state == 0 && i <= this.codeTable.length) {
                            CanbusKeys.sendKey(this.codeTable[this.mappedIndex][1], 1);
                            return;
                        } else {
                            return;
                        }
                    }
                    for (int j = 0; j < (d2 & 255); j++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                    return;
                }
                for (int j2 = 0; j2 < (d2 & 255); j2++) {
                    CanbusKeys.sendKey(7, 0);
                }
                CanbusKeys.sendKey(7, 1);
                return;
            case '$':
                byte flags = data[offset + 2];
                // Bits 6 and 7 go to params 1 and 2 and are swapped when reverseFlag is nonzero.
                // For flags 0x40, param 1 = 1 normally and param 2 = 1 when swapped.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (flags >> 4) & 1);
                CanbusFactory.sendParam(4, (flags >> 5) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                CanbusFactory.sendParam(0, (flags >> 2) & 1);
                return;
            case '*':
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte5 = data[offset + 5];
                byte byte6 = data[offset + 6];
                // Shifting the signed byte sign-extends it, but & 1 keeps only the wanted bit, so
                // 0x80 still gives 1 for param 10.
                CanbusFactory.sendParam(10, (byte2 >> 7) & 1);
                CanbusFactory.sendParam(11, (byte2 >> 6) & 1);
                CanbusFactory.sendParam(12, (byte2 >> 5) & 1);
                CanbusFactory.sendParam(13, (byte2 >> 4) & 1);
                CanbusFactory.sendParam(14, (byte2 >> 2) & 1);
                CanbusFactory.sendParam(65, (byte2 >> 1) & 1);
                CanbusFactory.sendParam(16, (byte2 >> 0) & 1);
                CanbusFactory.sendParam(18, (byte3 >> 7) & 1);
                CanbusFactory.sendParam(19, (byte3 >> 6) & 1);
                CanbusFactory.sendParam(20, (byte3 >> 5) & 1);
                CanbusFactory.sendParam(21, byte3 & 15);
                int value4 = byte4 & 255;
                // This compares signed bytes. Raw 0xFE and 0xFF become the markers -2 and -3, and
                // any other byte goes out unsigned, so 0x50 sends 80.
                if (byte4 == -2) {
                    CanbusFactory.sendParam(27, -2);
                } else if (byte4 == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, value4);
                }
                int value5 = byte5 & 255;
                if (byte5 == -2) {
                    CanbusFactory.sendParam(28, -2);
                } else if (byte5 == -1) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, value5);
                }
                // Bits 4-5 go to param 29 and bits 0-1 to param 30, so 0x31 gives 3 and 1.
                CanbusFactory.sendParam(29, (byte6 >> 4) & 3);
                CanbusFactory.sendParam(30, byte6 & 3);
                return;
            case '0':
                // The text covers length - 2 bytes from offset + 2 and is decoded with the
                // platform default charset, so length counts from data[offset].
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case ')':
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 5376);
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Removes both registrations made in onInit and cancels the CanbusKeys repeat task.
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        EventMain.NE_APP_ID.removeNotify(stateChecker);
        CanbusKeys.cancelTask(ControlHub.CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0..97 are ignored without a reply, which keeps the slotValues index in
        // range.
        if (updateCode >= 0 && updateCode < 98) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }
}
