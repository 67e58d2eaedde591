/*
 * Decodes incoming climate-bus frames and turns them into key events and numbered parameters.
 * parseFrame switches on the first byte of each frame. Frame 0x20 carries a button code and a
 * press/release status, which modeTable maps to a key number. Frame 0x21 carries flag bits and two
 * temperature bytes, and frame 0x24 carries five status bits. A press records its table row in
 * matchedIndex, so the later release frame sends the release for that same key. onInit registers
 * the shared refresh task with the event timer; onRelease removes it and cancels the pending task.
 */
package app.canbus;

import android.os.SystemProperties;
import bus.BusBuffer;
import bus.CanResult;

public class ClimateProtocolBasic extends BaseModule {
    /**
     * 当前模式
     */
    public int currentMode = 0;
    /**
     * 模式命令列表
     */
    public int[][] modeTable = {
            // 命令 (32模式)下面数值表 数据1
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x06, 12},
            {0x07, 2}
    };
    /**
     * 匹配的索引值
     */
    public int matchedIndex;

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.airPanel = 1;
        settings.doorPanel = 1;
        settings.radarPanel = 1;
        settings.doorStyle = 0;
        settings.radarStyle = 0;
        settings.extraPanel = 0;
        settings.panelStyle = 0;
        AppContext.EventBus.timer.add(CanCommands.CanbusState.refreshTask, 1);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // data[offset] is the frame type. Byte offset + 1 and len are not read.
        switch (data[offset]) {
            case 0x20: {
                int actionCode = data[offset + 2];    //回路命令
                int actionStatus = data[offset + 3];  //状值
                // Masking with 255 undoes the byte's sign extension, so codes above 0x7F compare
                // as positive.
                currentMode = actionCode & 255;
                int i = 0;
                // Linear search. On a miss, i ends equal to modeTable.length, which the press
                // branch uses as its not-found test.
                while (true) {
                    if (i >= this.modeTable.length) {
                        break;
                    } else if (currentMode != this.modeTable[i][0]) {
                        i++;
                    } else {
                        if (currentMode != 0) {
                            matchedIndex = i;
                            break;
                        }
                        break;
                    }
                }
                // Status 1 sends the found row's key with 0. Status 0 sends the remembered row's
                // key with 1 and resets matchedIndex to 255. Example: code 0x03 with status 1
                // gives i = 2 and sendKey(4, 0); a later status 0 frame with the same code sends
                // sendKey(4, 1). Other status values send nothing.
                if ((actionStatus & 255) == 1) {
                    if (i < this.modeTable.length) {
                        CanCommands.BusSender.sendKey(this.modeTable[i][1], 0);
                    }
                } else if ((actionStatus & 255) == 0) {
                    if (matchedIndex < this.modeTable.length && matchedIndex != 255) {
                        CanCommands.BusSender.sendKey(this.modeTable[matchedIndex][1], 1);
                    }
                    matchedIndex = 255;
                    break;
                }
                break;
            }
            case 0x21:
                // Single bits of bytes 2 and 3 each go out as a 0/1 parameter. The low four bits
                // of byte 3 go out as one value from 0 to 15.
                CanbusFactory.sendParam(0xa, (data[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(0xb, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(0xc, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(0x3e, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(0xd, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(0x10, (data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(0x12, (data[offset + 3] >> 7) & 1);
                CanbusFactory.sendParam(0x13, (data[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(0x14, (data[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(0x15, (data[offset + 3]) & 15);
                CanbusFactory.sendParam(0x41, (data[offset + 6] >> 7) & 1);

                int codriver = data[offset + 4] & 255;
                int passTemp = data[offset + 5] & 255;
                // 如果系统属性reversetemp为true，则反转左右温度值
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    codriver = data[offset + 5] & 255;
                    passTemp = data[offset + 4] & 255;
                }
                // Parameter 27 takes byte 4 and parameter 28 takes byte 5, unless the property
                // swapped them. Values are sent unsigned, 0 to 255, with no special cases.
                CanbusFactory.sendParam(27, codriver);
                CanbusFactory.sendParam(28, passTemp);

                break;
            case 0x24: {
                int steeringWheel = data[offset + 2];
                // A nonzero reverseFlag swaps which of bits 0 and 1 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (steeringWheel >> 0) & 1);
                    CanbusFactory.sendParam(2, (steeringWheel >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (steeringWheel >> 1) & 1);
                    CanbusFactory.sendParam(2, (steeringWheel >> 0) & 1);
                }

                CanbusFactory.sendParam(4, (steeringWheel >> 3) & 1);
                CanbusFactory.sendParam(3, (steeringWheel >> 2) & 1);
                CanbusFactory.sendParam(5, (steeringWheel >> 4) & 1);
                break;
            }
        }
    }

    @Override
    public void onRelease() {
        AppContext.EventBus.timer.remove(CanCommands.CanbusState.refreshTask);
        CanCommands.BusSender.removeCallbacks(CanCommands.CanbusState.pendingTask);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int stateId, int mask) {
        // Only ids 0 to 97 are answered, which also keeps the slotValues index in range. mask is
        // ignored.
        if (stateId >= 0 && stateId < 98) {
            ServiceHub.CanProtocol.sendState(buffer, stateId, CanBusState.slotValues[stateId]);
        }
    }

    @Override
    public CanResult queryState(int stateId, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int valueId, int[] values, float[] floats, String[] strings) {
    }
}
