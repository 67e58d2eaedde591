/*
 * Decodes incoming frames chosen by their first byte and forwards the results. The frames carry a
 * signed temperature byte, a byte of status bits, several 16-bit values, one 8-bit value and key
 * events. Results go out through HandlerMain.tempOut, CanbusFactory.sendParam and
 * CanCommands.BusSender.sendKey. Key frames share the TemCanKey field: a press stores the matched
 * table index, and the following release sends the key for that stored index. register answers
 * callbacks from CanBusState.slotValues for codes 0 to 12. cmd, onRelease and get do nothing.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import module.main.HandlerMain;


/**
 * 解析温度、状态位、数值和按键帧的模块。
 * 按键码通过 KeyCanKeyTable 映射为 BusSender 键值。
 */
public class AirFlowControl extends BaseModule {

    // 上一次按下的按键在 KeyCanKeyTable 中的索引
    public int TemCanKey = 255;
    // 最近收到的按键码
    public int CanKey = 0;
    // 按键码 -> BusSender 键值的映射表
    public int[][] KeyCanKeyTable = {{3, 2}, {4, 7}, {5, 8}, {8, 3}, {9, 4}, {10, 34}, {11, 35}};

    @Override
    public void onInit() {
        dev.ToolkitDev.writeMcu(227, 1, 1, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.doorEnabled = 1;
        this.settings.airEnabled = 0;
        this.settings.keyEnabled = 1;
        this.settings.extraEnabled = 0;
    }

    // 无需下发
    @Override
    public void cmd(int reqType, int[] intArgs, float[] floatArgs, String[] strArgs) {
    }

    // 解析上游 CAN 帧，更新本地状态
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte is read as a signed Java byte, so -127 through -120 are 0x81 through 0x88.
        // Payload fields start at offset + 2.
        switch (data[offset + 0]) {
            case -127:
                if (CanBusState.isEnabled()) {
                    int temp = data[offset + 2] & 255;
                    // Treats the byte as two's complement and scales it by 10 around 1000. For
                    // example, 0x19 (25) gives 1250, and 0xFB (251) gives 1000 - 5*10 = 950.
                    HandlerMain.tempOut((temp & 128) != 0 ? 1000 - (((255 - temp) + 1) * 10) : ((temp & Byte.MAX_VALUE) * 10) + 1000);
                    return;
                }
                return;
            case -126:
                byte data2 = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data2 >> 2) & 1);
                    CanbusFactory.sendParam(2, (data2 >> 3) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data2 >> 2) & 1);
                    CanbusFactory.sendParam(2, (data2 >> 3) & 1);
                }
                // Bit 1 goes to code 4 and bit 0 goes to code 3. The remaining bits of this byte
                // are not read.
                CanbusFactory.sendParam(4, (data2 >> 1) & 1);
                CanbusFactory.sendParam(3, data2 & 1);
                return;
            case -125:
                // Builds a big-endian unsigned 16-bit value from bytes 2 and 3. For example, 0x01,
                // 0x2C gives 300. The same layout is used for codes 9, 12, 11 and 7 below.
                CanbusFactory.sendParam(10, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                return;
            case -124:
                CanbusFactory.sendParam(9, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                return;
            case -123:
                CanbusFactory.sendParam(12, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                return;
            case -122:
                CanbusFactory.sendParam(11, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                return;
            case -121:
                CanbusFactory.sendParam(8, data[offset + 2] & 255);
                return;
            case -120:
                CanbusFactory.sendParam(7, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                return;
            case 35:
                // 按键
                if (CanBusState.isEnabled()) {
                    // Byte 2 is the key code. Byte 3 is nonzero for a press and zero for a
                    // release.
                    byte data3 = data[offset + 2];
                    byte data4 = data[offset + 3];
                    this.CanKey = data3 & 255;
                    // Linear search through the table. When no entry matches, i ends equal to
                    // KeyCanKeyTable.length. A release frame whose code is not in the table leaves
                    // TemCanKey unchanged.
                    int i = 0;
                    while (i < this.KeyCanKeyTable.length) {
                        if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // On a press, the mapped key is sent with state 0 only when the code matched.
                    // For example, code 10 is at index 5, so sendKey(34, 0) is sent.
                    if ((data4 & 255) != 0) {
                        if (i < this.KeyCanKeyTable.length) {
                            CanCommands.BusSender.sendKey(this.KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        // On a release, state 1 is sent for the remembered index, even if this
                        // frame's code did not match. TemCanKey is then reset to 255, so a second
                        // release sends nothing.
                        if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                            CanCommands.BusSender.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        }
                        this.TemCanKey = 255;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
    }

    // 把槽位当前值回传给请求方
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 12 are ignored and no callback is made.
        if (updateCode >= 0 && updateCode < 13) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
