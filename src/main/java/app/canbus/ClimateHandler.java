/*
 * Decodes vehicle bus frames into parameter updates, key events, air levels and an outside
 * temperature, and turns switch commands from the app into bus command frames. parseFrame picks a
 * branch by the first frame byte, and the data it reads starts two bytes later. The key frames
 * share lastCode, index and table to turn vehicle codes into sendKey calls. The level frames store
 * mode and scale before convertLevel reads them. For most switch commands, onSwitchCommand checks
 * CanBusState.slotValues and sends a frame only when the current state differs from the one asked
 * for.
 */
package app.canbus;

import android.os.SystemProperties;

/**
 * 解析来自车辆 CAN 总线的状态帧，并向车辆发送空调操作指令。
 */
public class ClimateHandler extends BaseModule {
    /** 最近一次匹配到非零码值时在 table 中的索引 */
    public int index;

    /** 最近一次收到的按键码 */
    public int lastCode = 0;

    /** 按键码映射表：[0] 为车辆上报的码值，[1] 为交给 sendKey 的键值 */
    public int[][] table = {
            {0x11, 2},
            {0x12, 67},
            {0x13, 68},
            {0x14, 7},
            {0x15, 8},
            {0x16, 12},
            {0x30, 18},
            {0x31, 26},
            {0x81, 25},
            {0x82, 11},
            {0x83, 5},
            {0x84, 2},
            {0x85, 21},
            {0x86, 3},
            {0x87, 4},
            {0x88, 55},
            {0x89, 12},
            {0x8a, 1},
            {0x8b, 38},
            {0xa1, 40},
            {0xa2, 41},
            {0xa3, 42},
            {0xa4, 43},
            {0xa5, 44},
            {0xa6, 45},
            {0xa7, 39},
            {0xa8, 64},
    };

    /** 等级数据的编码方式 */
    public int mode = 0;
    /** 等级数据的最大刻度 */
    public int scale = 0;

    /**
     * 发送空调控制指令命令帧到总线，先发送参数 1，再发送参数 0。
     *
     * @param value 指令码
     */
    public final void sendCommand(int value) {
        // Both frames carry only the low byte of value, so value 264 goes out as 8. The frame
        // ending in 1 is always written before the frame ending in 0.
        CommandSender.sendBytes(0xe3, 0x71, 2, (byte) value, 1);
        CommandSender.sendBytes(0xe3, 0x71, 2, (byte) value, 0);
    }

    /**
     * 发送双字节参数到总线。
     *
     * @param first  第一个参数
     * @param second 第二个参数
     */
    public final void sendPair(int first, int second) {
        // Each argument is cut to its low byte. handleCommand uses this to send a 16-bit value as
        // a high byte followed by a low byte.
        CommandSender.sendBytes(0xe3, -125, 2, (byte) first, (byte) second);
    }

    /**
     * Returns false for null instead of throwing. An array whose length equals minLength passes.
     */
    public final boolean isLongEnough(int[] values, int minLength) {
        return values != null && values.length >= minLength;
    }

    /**
     * 按 mode 和 scale 将车辆上报的原始等级换算为 0~10 的等级。
     */
    public final int convertLevel(int raw) {
        int mode = this.mode;
        // Starts at 10, so mode 1 keeps 10 for the raw values it leaves unconverted: 0 and 10 in
        // the first branch, 127 and 255 in the second.
        int level = 10;
        if (mode == 1) {
            // These six source IDs are the same set that parseFrame checks in its key frames. Here
            // they choose the divide-by-ten formula.
            if (CanBusState.lastSource != 259 && CanBusState.lastSource != 65816 && CanBusState.lastSource != 196888
                    && CanBusState.lastSource != 262424 && CanBusState.lastSource != 407 && CanBusState.lastSource != 65943) {
                if (raw != 0 && raw != 10) {
                    // Shifts the raw value down by one, so raw 5 gives level 4.
                    level = raw - 1;
                }
            } else if (raw != 127 && raw != 255) {
                // Integer division, so raw 70 gives 70 / 10 - 2 = 5.
                level = raw / 10 - 2;
            }
        } else if (mode == 0) {
            int scale = this.scale;
            if (scale == 0) {
                level = 0;
            } else {
                // Both forms use integer division. For scale 5 and raw 3, the result is 10 / 5 * 3
                // = 6. For scale 20 and raw 14, it is 14 / (20 / 10) = 7. Any scale from 11 to 19
                // divides by 1, so the raw value passes through unchanged.
                level = scale <= 10 ? 10 / scale * raw : raw / (scale / 10);
            }
        } else {
            // Any mode other than 0 or 1 gives level 0.
            level = 0;
        }
        return level;
    }

    /**
     * The decimal codes 33 to 41 registered at the end of onInit are the hex cases 0x21 to 0x29 in
     * onSwitchCommand. 0x24 and 0x28 are not in that list.
     */
    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.kind = 1;
        this.settings.level = 1;
        this.settings.zone = 0;
        this.settings.option = 0;
        // This replaces the package list set a few lines above. A lockState of 1 keeps the
        // one-entry list, and any other value sets it to null.
        if (CanBusState.lockState == 1) {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
        } else {
            this.settings.packages = null;
        }
        // 注册需要接收的指令码
        this.settings.commands = new int[]{33, 34, 35, 37, 38, 39, 41};
    }

    @Override
    public void onRelease() {
    }

    /**
     * 处理空调开关指令，根据指令码、参数和当前状态发送相应的 CAN 总线控制命令。
     *
     * @param data 指令数据数组，[0]为指令码，[1]为参数
     */
    @Override
    public void onSwitchCommand(int[] data) {
        // Arrays shorter than two entries are ignored, because both the code and its argument are
        // read.
        if (data == null || data.length < 2) return;
        int cmd = data[0];
        int arg = data[1];
        switch (cmd) {
            // On and off use different codes here, 8 to turn on and 10 to turn off. Any nonzero
            // slot value counts as on.
            case 0x21:
                if (arg != 0) {
                    if (CanBusState.slotValues[0x15] == 0) sendCommand(8);
                } else {
                    if (CanBusState.slotValues[0x15] != 0) sendCommand(10);
                }
                break;
            // Code 8 works as a toggle here. A slot value other than 0 or 1 sends nothing whatever
            // the argument.
            case 0x22:
                if (arg != 0) {
                    if (CanBusState.slotValues[0xb] == 0) sendCommand(8);
                } else {
                    if (CanBusState.slotValues[0xb] == 1) sendCommand(8);
                }
                break;
            case 0x23:
                if (arg != 0) {
                    if (CanBusState.slotValues[0xd] == 0) sendCommand(1);
                } else {
                    if (CanBusState.slotValues[0xd] == 1) sendCommand(1);
                }
                break;
            case 0x25:
                if (arg != 0) {
                    if (CanBusState.slotValues[0x10] == 0) sendCommand(5);
                } else {
                    if (CanBusState.slotValues[0x10] == 1) sendCommand(5);
                }
                break;
            // Only an argument of exactly 1 or 0 acts here, so an argument of 2 is ignored.
            case 0x26:
                if (arg == 1) {
                    if (CanBusState.slotValues[0xc] == 0) sendCommand(3);
                } else if (arg == 0) {
                    if (CanBusState.slotValues[0xc] == 1) sendCommand(3);
                }
                break;
            // No state check is made. An argument of -1 sends 6, and every other value, 0
            // included, sends 7.
            case 0x27:
                if (arg == -1) {
                    sendCommand(6);
                } else {
                    sendCommand(7);
                }
                break;
            // No state check is made. A nonzero argument sends 12, and 0 sends 13.
            case 0x29:
                if (arg != 0) {
                    sendCommand(0xc);
                } else {
                    sendCommand(0xd);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleCommand(int type, int[] values, float[] floats, String[] strings) {
        // Type 1 needs two values: values[0] is cut to a byte, and values[1] is passed as the last
        // field. Any type other than 0 or 1 is ignored.
        if (type != 0) {
            if (type == 1 && isLongEnough(values, 2)) {
                CommandSender.sendBytes(0xe3, 0x71, 2, (byte) values[0], values[1]);
            }
        } else if (isLongEnough(values, 1)) {
            // Splits the low 16 bits into two bytes, so 0x1234 is sent as 0x12 and then 0x34.
            sendPair(values[0] >> 8 & 0xff, values[0] & 0xff);
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int command, int mask) {
        // Valid commands run from 0 to 0x62 inclusive and index CanBusState.slotValues directly. A
        // command outside that range gets no callback.
        if (command < 0 || command >= 0x63) {
            return;  // 超出范围直接返回
        }
        // 将当前状态值推送给回调
        ModuleCallbackList.sendInts(buffer, command, CanBusState.slotValues[command]);
    }

    @Override
    public CanbusLib.Result queryCommand(int type, int[] values, float[] floats, String[] strings) {
        // Always returns null, so this module answers no queries.
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x10: {
                // Bit 1 of b2 and bits 4 and 5 of b3 are not forwarded. Byte 2 goes to parameter
                // 25 unmasked, so it is signed.
                byte b1 = data[offset + 2];
                byte b2 = data[offset + 3];
                byte b3 = data[offset + 4];
                byte temp0 = data[offset + 5];
                byte temp1 = data[offset + 6];
                CanbusFactory.sendParam(25, b1);
                CanbusFactory.sendParam(12, (b2 >> 7) & 1);
                CanbusFactory.sendParam(65, (b2 >> 6) & 1);
                CanbusFactory.sendParam(16, (b2 >> 5) & 1);
                CanbusFactory.sendParam(20, (b2 >> 4) & 1);
                CanbusFactory.sendParam(18, (b2 >> 3) & 1);
                CanbusFactory.sendParam(13, (b2 >> 2) & 1);
                CanbusFactory.sendParam(11, (b2 >> 0) & 1);
                CanbusFactory.sendParam(53, (b3 >> 7) & 1);
                CanbusFactory.sendParam(14, (b3 >> 6) & 1);
                CanbusFactory.sendParam(21, (b3 >> 0) & 15);
                // When the property is true, the two seat bytes swap, which swaps what parameters
                // 27 and 28 receive.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp0 = data[offset + 6];
                    temp1 = data[offset + 5];
                }
                // 1 和 57 为两个特殊值，3~54 按 2.5 的步长换算
                if (temp0 == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp0 == 57) {
                    CanbusFactory.sendParam(27, -3);
                } else if (temp0 >= 3 && temp0 < 55) {
                    // Byte 3 gives (2 * 2.5 + 180) * 10 = 1850, and byte 54 gives 3125. Byte
                    // values 2, 55 and 56, values above 57 and all bytes of 0x80 or more (negative
                    // as signed bytes) send nothing, so the parameter keeps its previous value.
                    CanbusFactory.sendParam(27, (int) (((temp0 - 1) * 2.5 + 180.0) * 10.0));
                }
                if (temp1 == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp1 == 57) {
                    CanbusFactory.sendParam(28, -3);
                } else if (temp1 >= 3 && temp1 < 55) {
                    CanbusFactory.sendParam(28, (int) (((temp1 - 1) * 2.5 + 180.0) * 10.0));
                }
                break;
            }
            case 0x12: {
                if (!CanBusState.isEnabled()) // 检查是否启用
                    break;
                byte b0 = data[offset + 2];
                byte f0 = data[offset + 3];
                // The code is masked to 0 to 255 before the lookup, because the table holds
                // unsigned codes.
                this.lastCode = b0 & 255;
                // 在映射表中查找码值，找不到时 i 等于表长
                int i = 0;
                // The loop stops at the first match, or at table.length when nothing matches.
                // Every code in the table is nonzero, so each match updates index. A miss leaves
                // index as it was after the last frame that matched.
                while (true) {
                    if (i >= this.table.length) {
                        break;
                    }
                    if (this.lastCode == this.table[i][0]) {
                        if (this.lastCode != 0) {
                            this.index = i;
                        }
                        break;
                    }
                    i++;
                }
                // For these sources, f0 is a state byte. A value of 1 sends the matched key with
                // 0. A value of 0 sends the key stored in index with 1, even when this frame's
                // code was not found. Any other f0 sends nothing.
                if (CanBusState.lastSource == 259 || CanBusState.lastSource == 65816 || CanBusState.lastSource == 196888
                        || CanBusState.lastSource == 262424 || CanBusState.lastSource == 407 || CanBusState.lastSource == 65943) {
                    if ((f0 & 255) == 1) {
                        if (i < this.table.length)
                            CanCommands.BusSender.sendKey(this.table[i][1], 0);
                    } else if ((f0 & 255) == 0 && i <= this.table.length)
                        CanCommands.BusSender.sendKey(this.table[index][1], 1);
                    return;
                } else if (this.lastCode != 0) {
                    if (i < this.table.length)
                        CanCommands.BusSender.sendKey(this.table[i][1], 0);
                    return;
                }
                // Only a zero code from other sources gets here. It sends the value-1 call for the
                // entry recorded in index.
                if (i <= this.table.length)
                    CanCommands.BusSender.sendKey(this.table[index][1], 1);
                break;
            }
            case 0x24: {
                byte b1 = data[offset + 2];
                // swapSides decides which of bits 6 and 7 feeds parameter 1 and which feeds
                // parameter 2. Bits 2 to 5 always map the same way.
                if (CanBusState.swapSides == 0) {
                    CanbusFactory.sendParam(1, (b1 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b1 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b1 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b1 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b1 >> 4) & 1);
                CanbusFactory.sendParam(4, (b1 >> 5) & 1);
                CanbusFactory.sendParam(5, (b1 >> 3) & 1);
                CanbusFactory.sendParam(0, (b1 >> 2) & 1);
                break;
            }
            case 0x30: {
                // end counts bytes from offset + 2 up to the first place where byte 47 is followed
                // by byte 48. If that pair is absent, end stops at length - 3, so a frame of
                // length 10 decodes 7 bytes. The String constructor uses the platform default
                // charset.
                int end = 0;
                for (; end < length - 3; end++) {
                    if (data[offset + end + 2] == 47 && data[offset + end + 3] == 48) {
                        break;
                    }
                }
                CanbusFactory.sendText(new String(data, offset + 2, end));
                break;
            }
            case 0x31:
                // Byte 3 is passed before byte 2, and neither is masked, so both arrive as signed
                // values.
                CanbusFactory.sendRangedValue(data[offset + 3], data[offset + 2], 7680, true, 4860);
                break;
            case 0x32:
                if (!CanBusState.isEnabled())
                    break;
                // mode and scale are stored before the four conversions, so convertLevel uses the
                // values from this frame. Frame 0x33 does the same for levels 5 to 8.
                this.mode = data[offset + 2] & 255;
                this.scale = data[offset + 3] & 255;
                AppContext.AirControl.setLevel1(convertLevel(data[offset + 4] & 255));
                AppContext.AirControl.setLevel2(convertLevel(data[offset + 5] & 255));
                AppContext.AirControl.setLevel3(convertLevel(data[offset + 6] & 255));
                AppContext.AirControl.setLevel4(convertLevel(data[offset + 7] & 255));
                break;
            case 0x33:
                if (!CanBusState.isEnabled())
                    break;
                this.mode = data[offset + 2] & 255;
                this.scale = data[offset + 3] & 255;
                AppContext.AirControl.setLevel5(convertLevel(data[offset + 4] & 255));
                AppContext.AirControl.setLevel6(convertLevel(data[offset + 5] & 255));
                AppContext.AirControl.setLevel7(convertLevel(data[offset + 6] & 255));
                AppContext.AirControl.setLevel8(convertLevel(data[offset + 7] & 255));
                break;
            case 0x50: {
                if (!CanBusState.isEnabled())
                    break;
                byte b0 = data[offset + 2];
                byte f0 = data[offset + 3];
                int code = b0 & 255;
                // 此帧的码值在映射表中带有 0x80 标志位
                this.lastCode = code | 0x80;
                int i = 0;
                while (true) {
                    if (i >= this.table.length) {
                        break;
                    }
                    if (this.lastCode == this.table[i][0]) {
                        if (this.lastCode != 0) {
                            this.index = i;
                        }
                        break;
                    }
                    i++;
                }
                // Codes 16 to 19 turn the knob by f0 steps: 16 and 18 turn left, and 17 and 19
                // turn right. This happens for every source, and only after the lookup has already
                // updated index.
                if (code >= 16 && code <= 19) {
                    if (code != 0x10 && code != 0x12) {
                        CanCommands.BusSender.rotateKnobRight(f0 & 255);
                        return;
                    }
                    CanCommands.BusSender.rotateKnobLeft(f0 & 255);
                    return;
                }
                // Only the six listed sources get key events from this frame. Every other source
                // stops here.
                if (CanBusState.lastSource != 259 && CanBusState.lastSource != 65816 && CanBusState.lastSource != 196888
                        && CanBusState.lastSource != 262424 && CanBusState.lastSource != 407 && CanBusState.lastSource != 65943) {
                    return;
                }
                // A nonzero f0 sends the matched key with 0. A zero f0 sends the key stored in
                // index with 1.
                if ((f0 & 255) != 0) {
                    if (i < this.table.length)
                        CanCommands.BusSender.sendKey(this.table[i][1], 0);
                    return;
                }
                if (i <= this.table.length)
                    CanCommands.BusSender.sendKey(this.table[index][1], 1);
                return;
            }
            case 0x52:
                // Byte 2 is the high byte and byte 3 the low byte, so 0x01 followed by 0x2C gives
                // 300.
                CanbusFactory.sendParam(98, data[offset + 3] & 255 | (data[offset + 2] & 255) << 8);
                break;
            case 0x55: {
                if (!CanBusState.isEnabled())
                    break;
                // Both formulas work out to 1000 + (raw - 40) * 10, so raw 30 gives 900 and raw 65
                // gives 1250. A raw value from 201 to 254 sets 0, and 255 leaves the temperature
                // as it was.
                int raw = data[offset + 9] & 255;
                if (raw != 255) {
                    int temp = 0;
                    if (raw < 40) {
                        temp = 1000 - (40 - raw) * 10;
                    } else if (raw >= 40 && raw <= 200) {
                        temp = (raw - 40) * 10 + 1000;
                    }
                    AppContext.AirControl.setTemperature(temp);
                }
                break;
            }
            default:
                break;
        }
    }

}
