/*
 * Decodes incoming frames by their first byte: 1 is climate data, 2 is packed status fields, 28 is
 * keys, 36 is door-style bits, 48 is a name string and 101 is two 16-bit values. Results go out
 * through CanbusFactory.sendParam, HandlerMain.tempOut, BusSender.sendKey and the widget callback
 * list. An ACC-on notification runs startTask, which starts tickTask on the BusSender timer with
 * countdown set to 5. Each tick writes MCU setting frames until the countdown runs out, then the
 * timer stops itself. cmd forwards two integers to the MCU, register serves slot values 0 to 113,
 * and onRelease undoes the notification and the timer.
 */
package app.canbus;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import android.os.SystemProperties;

import app.App;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

/**
 * 空调与车身数据模块：解析上游 CAN 帧，并在事件触发后下发若干次 0xE3 设置帧。
 */
public class ClimateControl2 extends BaseModule {

    // 按键码 -> BusSender 键值的映射表
    public int[][] KeyCanKeyTable = new int[][]{{1, 0}, {2, 2}, {3, 1}, {4, 1}, {5, 24}, {6, 7}, {7, 8}};
    // tickTask 剩余执行次数
    public int countdown = 0;
    // 最近收到的按键码
    public int CanKey = 0;
    // 上一次按下的按键在 KeyCanKeyTable 中的索引
    public int matchIndex = 255;

    // 事件触发后启动 tickTask 并重置计数
    public Runnable startTask = () -> {
        // countdown is assigned right after the timer starts. The first tick must see 5; if it saw
        // 0, it would drop to -1 and stop the timer immediately.
        CanCommands.BusSender.startTimer(this.tickTask);
        this.countdown = 5;
    };

    // 周期任务：计数未用完时发送设置帧，用完后自行停止
    public Runnable tickTask = () -> {
        ClimateControl2 self = ClimateControl2.this;
        // The decrement comes before the test, so starting from 5 the frames are sent on four
        // ticks (values 4, 3, 2, 1). The fifth tick stops the timer.
        if (--self.countdown > 0) {
            dev.ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            if (DataMain.sAccOn == 1) {
                // A lockState of 0 or 1 chooses the fifth payload value, 1 or 2. Any other
                // lockState skips this write but still sends the two frames below.
                switch (CanBusState.lockState) {
                    case 0:
                        dev.ToolkitDev.writeMcu(227, 114, 4, 4, 2, 1, 1);
                        break;
                    case 1:
                        dev.ToolkitDev.writeMcu(227, 114, 4, 4, 2, 2, 1);
                        break;
                }
                dev.ToolkitDev.writeMcu(227, 144, 1, 1);
                dev.ToolkitDev.writeMcu(227, 144, 1, 48);
            }
            return;
        }
        CanCommands.BusSender.stopTimer(self.tickTask);
        // countdown is reset so the field already holds 5 before the next ACC-on start.
        ClimateControl2.this.countdown = 5;
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.keyEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.landscapeEnabled = 1;
        this.settings.extraEnabled = 1;
        // startTask runs on each NE_ACC_ON notification until onRelease removes it.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        // 竖屏时关闭
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeEnabled = 0;
        }
    }

    // 下发控制帧
    @Override
    public void cmd(int reqType, int[] intArgs, float[] floatArgs, String[] strArgs) {
        // Only reqType 0 is handled. Both values are written only when hasMinLength accepts
        // intArgs for two entries; other requests are dropped.
        if (reqType == 0 && CanbusFactory.hasMinLength(intArgs, 2)) {
            dev.ToolkitDev.writeMcu(227, 113, 2, intArgs[0], intArgs[1]);
        }
    }

    // 解析上游 CAN 帧，更新本地状态
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The nested tests dispatch on the type byte. 1 falls through to the climate block at the
        // end, 2 goes to the status block, and 28, 36, 48 and 101 are handled inline. Any other
        // type returns without doing anything.
        byte firstByte = data[offset];
        if (firstByte != 1) {
            if (firstByte != 2) {
                if (firstByte == 28) {
                    // 按键
                    byte keyCode = data[offset + 2];
                    byte keyState = data[offset + 3];
                    this.CanKey = keyCode & 255;
                    int i = 0;
                    // Linear search. When no entry matches, i ends equal to KeyCanKeyTable.length, and
                    // the press branch below checks for that.
                    while (i < this.KeyCanKeyTable.length) {
                        if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                            i++;
                        } else {
                            if (this.CanKey != 0) {
                                this.matchIndex = i;
                            }
                            break;
                        }
                    }
                    // Codes 6 and 7 do not use the press and release pairing. Byte 3 is a repeat
                    // count: for example, 3 sends three sendKey(7, 0) calls and then one
                    // sendKey(7, 1), and 0 sends only the release. These codes still set
                    // matchIndex (to 5 or 6), and this branch returns without clearing it.
                    switch (this.CanKey) {
                        case 6:
                            for (int n = 0; n < (keyState & 255); n++) {
                                CanCommands.BusSender.sendKey(7, 0);
                            }
                            CanCommands.BusSender.sendKey(7, 1);
                            return;
                        case 7:
                            for (int n2 = 0; n2 < (keyState & 255); n2++) {
                                CanCommands.BusSender.sendKey(8, 0);
                            }
                            CanCommands.BusSender.sendKey(8, 1);
                            return;
                        default:
                            // For other codes, keyState 1 is a press that sends state 0 for the
                            // matched entry, and keyState 0 is a release. Any other keyState value
                            // is ignored. Codes 3 and 4 both map to key 1.
                            if ((keyState & 255) == 1) {
                                if (i < this.KeyCanKeyTable.length) {
                                    CanCommands.BusSender.sendKey(this.KeyCanKeyTable[i][1], 0);
                                    return;
                                }
                                return;
                            }
                            if ((keyState & 255) == 0) {
                                // A release uses the index stored by the last matched press,
                                // whatever code this frame carries. It then clears matchIndex to
                                // 255 so a repeated release sends nothing.
                                if (this.matchIndex < this.KeyCanKeyTable.length && this.matchIndex != 255) {
                                    CanCommands.BusSender.sendKey(this.KeyCanKeyTable[this.matchIndex][1], 1);
                                }
                                this.matchIndex = 255;
                                return;
                            }
                            return;
                    }
                }
                if (firstByte != 36) {
                    if (firstByte == 48) {
                        // The name is the rest of the frame after the two header bytes, decoded
                        // with the platform default charset. This needs length to be at least 2.
                        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                        return;
                    }
                    if (firstByte == 101) {
                        // 两个 16 位数值，第二个同时分发给回调
                        CanbusFactory.sendParam(99, ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255));
                        CanbusFactory.sendParam(1032, ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255));
                        CanbusFactory.sendParam(98, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                        CanbusFactory.sendParam(1031, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, (data[offset + 5] & 255) | ((data[offset + 4] << 8) & 65280)}, null, null);
                        return;
                    }
                    return;
                }
                // 状态位
                byte doorBits = data[offset + 2];
                // reverseFlag swaps whether bit 6 or bit 7 feeds code 1, with the other bit
                // feeding code 2. Bits 5, 4, 3 and 2 always go to codes 4, 3, 5 and 0, and bits 0
                // to 1 are unused.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                CanbusFactory.sendParam(0, (doorBits >> 2) & 1);
                return;
            }
            // 状态数据：8 个 2 位字段 + 6 个字节值
            byte byte2 = data[offset + 2];
            byte byte3 = data[offset + 3];
            byte byte4 = data[offset + 4];
            byte byte5 = data[offset + 5];
            byte byte6 = data[offset + 6];
            byte byte7 = data[offset + 7];
            byte byte8 = data[offset + 8];
            byte byte9 = data[offset + 9];
            CanbusFactory.sendParam(100, byte2 & 3);
            CanbusFactory.sendParam(101, (byte2 >> 2) & 3);
            CanbusFactory.sendParam(102, (byte2 >> 4) & 3);
            CanbusFactory.sendParam(103, (byte2 >> 6) & 3);
            CanbusFactory.sendParam(104, byte3 & 3);
            CanbusFactory.sendParam(105, (byte3 >> 2) & 3);
            CanbusFactory.sendParam(106, (byte3 >> 4) & 3);
            CanbusFactory.sendParam(107, (byte3 >> 6) & 3);
            CanbusFactory.sendParam(108, byte4);
            CanbusFactory.sendParam(109, byte5);
            CanbusFactory.sendParam(110, byte6);
            // With the high bit set, ANDing with -1 keeps the sign-extended value. So 0xF6 gives
            // -10, and byte 8 below reaches the same -10 through 246 - 256. Without the high bit,
            // both give 0 to 127.
            if (((byte7 >> 7) & 1) == 1) {
                CanbusFactory.sendParam(111, byte7 & -1);
            } else {
                CanbusFactory.sendParam(111, byte7 & Byte.MAX_VALUE);
            }
            if (((byte8 >> 7) & 1) == 1) {
                CanbusFactory.sendParam(112, (byte8 & 255) - 256);
            } else {
                CanbusFactory.sendParam(112, byte8 & Byte.MAX_VALUE);
            }
            CanbusFactory.sendParam(113, byte9 & 255);
            return;
        }

        // 空调数据
        byte data2 = data[offset + 3];
        byte data3 = data[offset + 4];
        byte data4 = data[offset + 5];
        CanbusFactory.sendParam(21, data2 & 7);
        // Bits 3 to 5 select the airflow targets. 1 is body, 2 is body and foot, 3 is foot, 4 is
        // window and foot, and 5 is window; any other value sets all three to 0. The raw value is
        // also sent as code 77.
        int iCan = (data2 >> 3) & 7;
        int blowWindow;
        int blowBody;
        int blowFoot;
        if (iCan != 1) {
            if (iCan != 2) {
                switch (iCan) {
                    case 3:
                        blowWindow = 0;
                        blowBody = 0;
                        blowFoot = 1;
                        break;
                    case 4:
                        blowWindow = 1;
                        blowBody = 0;
                        blowFoot = 1;
                        break;
                    case 5:
                        blowWindow = 1;
                        blowBody = 0;
                        blowFoot = 0;
                        break;
                    default:
                        blowWindow = 0;
                        blowBody = 0;
                        blowFoot = 0;
                        break;
                }
            } else {
                blowWindow = 0;
                blowBody = 1;
                blowFoot = 1;
            }
        } else {
            blowWindow = 0;
            blowBody = 1;
            blowFoot = 0;
        }
        CanbusFactory.sendParam(77, iCan);
        CanbusFactory.sendParam(18, blowWindow);
        CanbusFactory.sendParam(19, blowBody);
        CanbusFactory.sendParam(20, blowFoot);
        CanbusFactory.sendParam(49, (data4 >> 6) & 1);
        CanbusFactory.sendParam(13, (data2 >> 6) & 1);
        // When this property is true, the low and high nibbles swap between codes 27 and 28. In
        // both branches, nibble 1 maps to -2, nibble 15 maps to -3, and any other nibble n maps to
        // n + 17 (for example, 5 gives 22 and 0 gives 17).
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            switch (data3 & 15) {
                case 1:
                    CanbusFactory.sendParam(28, -2);
                    break;
                case 15:
                    CanbusFactory.sendParam(28, -3);
                    break;
                default:
                    CanbusFactory.sendParam(28, (data3 & 15) + 17);
                    break;
            }
            switch ((data3 >> 4) & 15) {
                case 1:
                    CanbusFactory.sendParam(27, -2);
                    break;
                case 15:
                    CanbusFactory.sendParam(27, -3);
                    break;
                default:
                    CanbusFactory.sendParam(27, ((data3 >> 4) & 15) + 17);
                    break;
            }
        } else {
            switch (data3 & 15) {
                case 1:
                    CanbusFactory.sendParam(27, -2);
                    break;
                case 15:
                    CanbusFactory.sendParam(27, -3);
                    break;
                default:
                    CanbusFactory.sendParam(27, (data3 & 15) + 17);
                    break;
            }
            switch ((data3 >> 4) & 15) {
                case 1:
                    CanbusFactory.sendParam(28, -2);
                    break;
                case 15:
                    CanbusFactory.sendParam(28, -3);
                    break;
                default:
                    CanbusFactory.sendParam(28, ((data3 >> 4) & 15) + 17);
                    break;
            }
        }
        // Bits 0 to 1 give a value from 0 to 3 for code 11. Single bits 2, 3, 4, 5 and 7 go to
        // codes 12, 14, 65, 16 and 33; bit 6 was already sent as code 49.
        CanbusFactory.sendParam(11, data4 & 3);
        CanbusFactory.sendParam(12, (data4 >> 2) & 1);
        CanbusFactory.sendParam(14, (data4 >> 3) & 1);
        CanbusFactory.sendParam(65, (data4 >> 4) & 1);
        CanbusFactory.sendParam(16, (data4 >> 5) & 1);
        CanbusFactory.sendParam(33, (data4 >> 7) & 1);
        int unsignedByte = data[offset + 2] & 255;
        int tempUnit = SystemProperties.getInt("persist.fyt.temperature", 0);
        // 0x80 is handled before the sign test, so it always reports 0. The negative formulas
        // therefore cover only 129 to 255.
        if (unsignedByte == 128) {
            HandlerMain.tempOut(0);
        } else if (tempUnit == 1) {
            // 按 x1.8+32 换算，并置 0x10000000 标志
            HandlerMain.tempOut(((unsignedByte & 128) != 0 ? 1320 - ((256 - unsignedByte) * 18) : ((unsignedByte & 127) * 18) + 1320) | 0x10000000);
        } else {
            // Each step is 10 around 1000. For example, 25 gives 1250 and 0xFB gives 950.
            HandlerMain.tempOut((unsignedByte & 128) != 0 ? 1000 - ((256 - unsignedByte) * 10) : ((unsignedByte & 127) * 10) + 1000);
        }
    }

    @Override
    public void onRelease() {
        // Removing the notification and stopping the timer keeps tickTask from writing to the MCU
        // after the module is released.
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        CanCommands.BusSender.stopTimer(this.tickTask);
    }

    // 把槽位当前值回传给请求方
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 113 are served, so codes such as 1031, 1032 and 1049 get no callback
        // here.
        if (updateCode >= 0 && updateCode < 114) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
