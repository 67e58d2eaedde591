/*
 * Decodes incoming frames by their first byte: key press/release pairs go to CanbusKeys, and
 * climate-style bit fields and six raw bytes become numbered parameters for CanbusFactory. cmd
 * forwards five integers to the MCU through ToolkitDev. A press records its table row in
 * mappedIndex, and a release consumes it and resets it to 255. onInit registers the repeat start
 * task on NE_ACC_ON, and onRelease removes it and cancels the repeat task.
 */
package app.canbus;

import dev.ToolkitDev;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import util.ModuleCallbackList;

public class ScreenCanHandler extends BaseModule {

    /**
     * Column 0 is the incoming code and column 1 is the key sent. No row has code 0.
     */
    public int[][] codeTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3},
            {5, 2}, {7, 12}, {8, 27}, {9, 28},
            {14, 0}
    };

    public int rawValue = 0;
    /**
     * 255 means no key is pending, so a release seen before any press sends nothing.
     */
    public int mappedIndex = 255;

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.featureFlag = 0;
        this.settings.serviceFlag = 1;
        this.settings.styleFlag = 0;
        this.settings.extraFlag = 0;
        // Register the repeat task handler
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        // Only type 0 writes, and it needs a non-null array of at least five elements.
        if (type != 0) {
            return;
        }
        ToolkitDev.writeMcu(227, 133, 5, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte cmdByte = data[offset];
        // Handled codes are 1 for keys, 5 for six raw bytes, 33 for flags and temperatures, and
        // 113 for the display name; all others return silently.
        if (cmdByte != 1) {
            if (cmdByte != 5) {
                if (cmdByte != 33) {
                    if (cmdByte == 113) {
                        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                        return;
                    }
                    return;
                }
                int value2 = data[offset + 2] & 255;
                int value3 = data[offset + 3] & 255;
                int value4 = data[offset + 4] & 255;
                int value5 = data[offset + 5] & 255;
                int value6 = data[offset + 6] & 255;
                CanbusFactory.sendParam(10, (value2 >> 7) & 1);
                CanbusFactory.sendParam(14, (value2 >> 5) & 1);
                CanbusFactory.sendParam(13, (value2 >> 4) & 1);
                CanbusFactory.sendParam(12, (value2 >> 3) & 1);
                CanbusFactory.sendParam(65, (value2 >> 0) & 1);
                // Param 21 takes the low five bits (0 to 31). Params 18 to 20 then take bits 6, 4
                // and 5 of value4, in that order.
                CanbusFactory.sendParam(21, value3 & 31);
                CanbusFactory.sendParam(18, (value4 >> 6) & 1);
                CanbusFactory.sendParam(19, (value4 >> 4) & 1);
                CanbusFactory.sendParam(20, (value4 >> 5) & 1);
                CanbusFactory.sendParam(49, (value4 >> 7) & 1);
                int masked5 = value5 & 255;
                // Raw 0 and 63 become the markers -2 and -3, and other values are sent unchanged.
                // The masked copies equal the already-unsigned values.
                if (value5 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (value5 == 63) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, masked5);
                }
                int masked6 = value6 & 255;
                if (value6 == 0) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (value6 == 63) {
                    CanbusFactory.sendParam(28, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(28, masked6);
                    return;
                }
            }
            // Bytes 2 to 7 go unsigned to params 99 to 104 in order.
            CanbusFactory.sendParam(99, data[offset + 2] & 255);
            CanbusFactory.sendParam(100, data[offset + 3] & 255);
            CanbusFactory.sendParam(101, data[offset + 4] & 255);
            CanbusFactory.sendParam(102, data[offset + 5] & 255);
            CanbusFactory.sendParam(103, data[offset + 6] & 255);
            CanbusFactory.sendParam(104, data[offset + 7] & 255);
            return;
        }
        byte d1 = data[offset + 2];
        byte d2 = data[offset + 3];
        this.rawValue = d1 & 255;
        int j = 0;
        // When the loop ends, j is the matching row or codeTable.length. A hit also updates
        // mappedIndex, even on release frames.
        while (true) {
            if (j < this.codeTable.length) {
                if (this.rawValue == this.codeTable[j][0]) {
                    int rv = this.rawValue;
                    if (rv != 0) {
                        this.mappedIndex = j;
                    }
                    break;
                } else {
                    j++;
                }
            } else {
                j = this.codeTable.length;
                break;
            }
        }
        int state = d2 & 255;
        // For example, code 3 with state 1 sets mappedIndex to 2 and sends sendKey(4, 0). A
        // following state-0 frame sends sendKey(4, 1) and resets mappedIndex to 255, even when its
        // own code is unknown. Other states do nothing.
        if (state != 1) {
            if (state == 0) {
                int i = this.mappedIndex;
                if (i < this.codeTable.length && i != 255) {
                    CanbusKeys.sendKey(this.codeTable[i][1], 1);
                }
                this.mappedIndex = 255;
                return;
            }
            return;
        }
        if (j >= this.codeTable.length) {
            return;
        }
        CanbusKeys.sendKey(this.codeTable[j][1], 0);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        CanbusKeys.cancelTask(ControlHub.CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback request, int registrationKey, int mask) {
        // Keys outside 0..104 are ignored, which keeps the slotValues index in range.
        if (registrationKey >= 0 && registrationKey < 105) {
            ModuleCallbackList.update(request, registrationKey, CanBusState.slotValues[registrationKey]);
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }
}
