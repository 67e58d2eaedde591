/*
 * Decodes incoming bus frames for door bits, steering keys and angle, climate settings, fan
 * levels, display text, the reverse signal and two grouped value tables, and turns setting
 * requests into outgoing command frames. parseFrame picks a branch from the opcode byte at
 * offset+1 and forwards decoded values through CanUtils, key states through CanCommands.BusSender,
 * and fan levels through AppContext.AirControl. Opcodes 22 and 23 fill group1Values and
 * group2Values, which registerCallbackWithMask later replays for codes 115 and 116. Steering key
 * handling spans two frames: selectedIndex remembers the pressed table entry so the following
 * release frame can report the same key.
 */
package app.canbus;

import android.os.SystemProperties;

// 空调与方向盘按键数据处理模块
public class ClimateStatusHandler3 extends BaseModule {
    // 二维数组: [5][] 用于接收 group1 的槽位数据
    public int[][] group1Values = new int[5][];
    // 二维数组: [30][] 用于接收 group2 的槽位数据
    public int[][] group2Values = new int[30][];
    // 最后接收的方向盘按键码
    public int lastValue = 255;
    /**
     * Index into valueTable of the key currently held, 255 when none is held. It starts at 0, so a
     * release frame with key code 0 that arrives before any press reports entry 0, value 7.
     */
    public int selectedIndex;

    // 二维数组: [14][2]
    // - 按键码 -> 中控按键值
    // - 用于方向盘按键->中控SRC映射
    public int[][] valueTable = {
            {1, 7},
            {2, 8},
            {3, -1},
            {4, 12},
            {5, 18},
            {6, 26},
            {7, -1},
            {8, 27},
            {9, 28},
            {12, 2},
            {13, 3},
            {14, 4},
            {15, 29},
            {16, 6}
    };


    /**
     * Assigns one package name, sets packageFlag, featureFlag and optionFlag to 1 and extraFlag to
     * 0; modeFlag is not assigned here, so it keeps whatever value settings already holds.
     */
    @Override
    public void onInit() {
        ModuleConfig moduleConfig =settings;
        moduleConfig.packageNames =new String[]{"com.valdetra.canbus"};
        moduleConfig.packageFlag =1;
        moduleConfig.featureFlag =1;
        moduleConfig.optionFlag =1;
        moduleConfig.extraFlag =0;

    }

    /**
     * Replays stored values for code n2 to busBuffer. Only codes 0 to 124 are handled and anything
     * else returns without sending. Codes 115 and 116 send one message per group entry, each
     * carrying an [index, word] pair, instead of a single slot array.
     */
    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer busBuffer, int n2, int n3) {
        //判断值是否有效
        if (n2 >= 0 && n2 < 125) {
            // 115: 发送组1全部项；116: 发送组2全部项；其余发送对应槽位
            if (n2 != 115) {
                if (n2 != 116) {
                    // Every other code in range forwards the shared CanBusState.slotValues entry
                    // with the same index, for example n2 = 3 sends slotValues[3].
                    ServiceHub.CanProtocol.sendInts(busBuffer, n2, CanBusState.slotValues[n2]);
                } else {
                    //发送所有组2项
                    int n4 = 0;
                    // Sends all 30 group 2 entries in index order; entries that opcode 23 has
                    // never filled are still null when passed on.
                    do {
                        if (n4 >= 30) return;
                        ServiceHub.CanProtocol.sendInts(busBuffer, n2, this.group2Values[n4]);
                        ++n4;
                    } while (true);
                }
            } else {
                //发送所有组1项
                int n5 = 0;
                // Sends all 5 group 1 entries in index order; entries that opcode 22 has never
                // filled are still null when passed on.
                do {
                    if (n5 >= 5) return;
                    ServiceHub.CanProtocol.sendInts(busBuffer, n2, this.group1Values[n5]);
                    ++n5;
                } while (true);
            }
        }
    }

    /**
     * Answers no queries and returns null for every code.
     */
    @Override
    public CanbusLib.CanResult queryState(int n2, int[] nArray, float[] fArray, String[] stringArray) {
        return null;
    }

    /**
     * Turns a setting request into a three-byte command through sendCommand, or into a fixed frame
     * for codes 13 to 16. values[0] is normalised in place, so the caller's array is changed. A
     * null or empty array sends nothing for codes 9 to 12, 17 and 18, and unknown codes are
     * ignored.
     */
    @Override
    public void sendValues(int code, int[] values, float[] floats, String[] strings) {
        switch (code) {
            case 9:
            case 17: {
                if (values != null && values.length > 0) {
                    // Any non-zero value is sent as 1: code 17 with values[0] = 5 sends (106, 2,
                    // 1), and code 9 with 5 sends (106, 4, 1).
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendCommand((byte) 106, (byte) (code == 17 ? 2 : 4), (byte) values[0]);
                    break;
                }
                break;
            }
            case 10:
            case 18: {
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    // Codes 18 and 10 use keys 3 and 5 under command 106, with the same on/off
                    // normalisation as codes 17 and 9.
                    sendCommand((byte) 106, (byte) (code == 18 ? 3 : 5), (byte) values[0]);
                    break;
                }
                break;
            }
            case 11:
            case 12: {
                if (values != null && values.length > 0) {
                    // Clamps into 0..4 for code 11 and 0..3 for code 12: code 12 with 7 becomes 3
                    // and sends (0x6c, 5, 3), while -2 becomes 0.
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else {
                        if (values[0] > (code == 11 ? 4 : 3)) {
                            values[0] = (code == 11 ? 4 : 3);
                        }
                    }
                    sendCommand((byte) 0x6c, (byte) (code == 11 ? 4 : 5), (byte) values[0]);
                    break;
                }
                break;
            }
            // Codes 13 to 16 send fixed seven-value frames that differ only in the fourth to sixth
            // values: 15 sends (2, 2, 2), 16 sends (2, 2, 1), 13 sends (3, 1, 2) and 14 sends (3,
            // 1, 1).
            case 15: {
                MessageSender.CommandSender.sendFrame(227, 4, 27, 2, 2, 2, 255);
                break;
            }
            case 13: {
                MessageSender.CommandSender.sendFrame(227, 4, 27, 3, 1, 2, 255);
                break;
            }
            case 14: {
                MessageSender.CommandSender.sendFrame(227, 4, 27, 3, 1, 1, 255);
                break;
            }
            case 16: {
                MessageSender.CommandSender.sendFrame(227, 4, 27, 2, 2, 1, 255);
                break;
            }
        }
    }

    /**
     * Each byte is widened to int with sign extension before sending, so a byte above 127 would
     * arrive negative; the commands 106 and 0x6c, keys 2 to 5 and the normalised values used by
     * sendValues all stay positive.
     */
    public final void sendCommand(byte b, byte b2, byte b3) {
        //发送设置帧（CMD, Key, value）
        MessageSender.CommandSender.sendFrame(227, 2, (int) b, (int) b2, (int) b3);
    }


    /**
     * Payload bytes start at offset+2 and each branch reads fixed offsets, so the buffer must
     * reach the highest one used, up to offset+62 for opcode 23; frameLength is read only for
     * opcode 240. The reverse branch, the key and angle part of opcode 17 and opcode 65 run only
     * while CanBusState.isEnabled() is true.
     */
    @Override
    public void parseFrame(byte[] buffer, int offset, int frameLength) {
        int modeMask;
        // opcode is a signed byte, so 232 and 240 are compared as (byte) 232 and (byte) 240, that
        // is -24 and -16; an int literal 232 could never equal a byte value.
        byte opcode = buffer[offset + 1];
        //CMD 0xE8: 倒车状态；CMD 0xF0: 字符串信息
        if (opcode != (byte) 232) {
            if (opcode != (byte) 240) {
                if (opcode != 101) {
                    if (opcode != 103) {
                        switch (opcode) {
                            case 17:
                                // Door bits come from byte 6: bit 3 goes to param 5, bit 4 to
                                // param 3 and bit 5 to param 4. Shifting the signed byte and
                                // masking with 1 still isolates one bit, since sign extension
                                // fills only bits above bit 7.
                                byte b1 = buffer[offset + 6];
                                // 发送 bit3~bit5 状态
                                CanUtils.sendParam(5, (b1 >> 3) & 1);
                                CanUtils.sendParam(3, (b1 >> 4) & 1);
                                CanUtils.sendParam(4, (b1 >> 5) & 1);

                                // bit6/bit7 根据 reverseFlag 交换
                                if (CanBusState.reverseFlag == 0) {
                                    // With reverseFlag 0, bit 6 feeds param 1 and bit 7 feeds
                                    // param 2; any other reverseFlag swaps the two.
                                    CanUtils.sendParam(1, (b1 >> 6) & 1);
                                    CanUtils.sendParam(2, (b1 >> 7) & 1);
                                } else {
                                    CanUtils.sendParam(2, (b1 >> 6) & 1);
                                    CanUtils.sendParam(1, (b1 >> 7) & 1);
                                }
                                // Key and steering-angle decoding run only while enabled, whereas
                                // the door bits above are sent regardless.
                                if (CanBusState.isEnabled()) {
                                    int keyCode = buffer[offset + 4] & 0xFF;//buffer[4] 方向盘按键码
                                    int keyState = buffer[offset + 5] & 0xFF;//buffer[5] 方向盘按键方式
                                    // Holds the raw code of the latest key frame, including 0.
                                    lastValue = keyCode;
                                    // Linear search, first match wins; matchIndex ends at
                                    // valueTable.length when the code is not in the table.
                                    int matchIndex;
                                    //方向盘按键码对照表中的所在的索引位置
                                    for (matchIndex = 0; matchIndex < valueTable.length && lastValue != valueTable[matchIndex][0]; ++matchIndex) {
                                    }
                                    //方向盘按键码不是“0” 且在列表中识别到
                                    if (lastValue != 0 && matchIndex < valueTable.length) {selectedIndex = matchIndex;}//记录当前的索引

                                    //方向盘按键方式
                                    if (keyState != 0) {
                                        //映射到中控SRC，按键按下状态
                                        if (matchIndex < valueTable.length) {
                                            // Press: the mapped value goes out with state 0, so
                                            // code 4 sends setKeyState(12, 0). Codes 3 and 7 map
                                            // to -1, which is passed on unchanged, and codes
                                            // missing from the table send nothing.
                                            CanCommands.BusSender.setKeyState(valueTable[matchIndex][1], 0);
                                        }
                                    } else {
                                        //方向盘 松开按键
                                        if (selectedIndex < valueTable.length && selectedIndex != 255) {
                                            //映射到中控SRC，按键抬起状态
                                            CanCommands.BusSender.setKeyState(valueTable[selectedIndex][1], 1);
                                        }
                                        // Clearing to 255 makes a repeated release frame send
                                        // nothing, because the check above rejects 255; a press of
                                        // code 4 followed by two release frames sends (12, 0),
                                        // (12, 1) and then nothing.
                                        selectedIndex = 255;
                                    }
                                    // The angle bytes are passed unmasked, so values above 127
                                    // arrive negative; byte 9 goes first and byte 8 second,
                                    // together with true and 540.
                                    int steeringAngle = buffer[offset + 9];//buffer[9] 方向盘角度低位
                                    int steeringAngleBase = buffer[offset + 8];//buffer[8] 方向盘角度高位
                                    boolean steeringSign = true;
                                    //转换为有符号整数
                                    CanUtils.sendSteerAngleSigned16(steeringAngle, steeringAngleBase, steeringSign, 540);
                                }
                                break;
                            // Climate status: the low two bits of byte 2 go to param 11 as 0 to 3,
                            // while bytes 3 and 4 are masked but not shifted, so params 13, 65 and
                            // 16 receive 0 or 8, 0 or 16, and 0 or 32 rather than 0 or 1.
                            case 49: {
                                CanUtils.sendParam(11, buffer[offset + 2] & 3);
                                CanUtils.sendParam(13, buffer[offset + 3] & 8);
                                CanUtils.sendParamArray(65, new int[]{buffer[offset + 4] & 0x10});
                                CanUtils.sendParam(16, buffer[offset + 4] & 0x20);
                                int n5 = 0;
                                int n6 = 0;
                                int byteempty = 0;
                                // Mode byte 6 sets three flags: 1 sets B; 2 sets B and C; 3 sets
                                // C; 4 sets A and C; any other value leaves all three at 0. Mode
                                // 4, for example, sends 1, 0 and 1 to params 18, 19 and 20.
                                switch (buffer[offset + 6] & 0xFF) {//buffer[6] 模式
                                    case 1: {
                                        n6 = 1;
                                        break;
                                    }
                                    case 2: {
                                        n6 = 1;
                                        byteempty = 1;
                                        break;
                                    }
                                    case 3: {
                                        byteempty = 1;
                                        break;
                                    }
                                    case 4: {
                                        n5 = 1;
                                        byteempty = 1;
                                        break;
                                    }
                                }
                                CanUtils.sendParam(18, n5);//模式标志A
                                CanUtils.sendParam(19, n6);//模式标志B
                                CanUtils.sendParam(20, byteempty);//模式标志C
                                CanUtils.sendParam(21, buffer[offset + 7] & 0xFF);
                                // The property is read on every frame with default false, so a
                                // change takes effect from the next frame; when true, byte 9 goes
                                // to param 27 and byte 8 to param 28.
                                boolean reversedTemp = SystemProperties.getBoolean((String) "persist.fyt.reversetemp", (boolean) false);
                                if (reversedTemp) {
                                    //主驾/副驾温度颠倒设置
                                    CanUtils.sendParam(27, buffer[offset + 9] & 0xFF);//buffer[9]
                                    CanUtils.sendParam(28, buffer[offset + 8] & 0xFF);//buffer[8]
                                } else {
                                    CanUtils.sendParam(27, buffer[offset + 8] & 0xFF);//buffer[8]
                                    CanUtils.sendParam(28, buffer[offset + 9] & 0xFF);//buffer[9]
                                }
                                break;
                            }
                            // n7 to n9 put one byte in bits 24-31 and a 16-bit pair in bits 0-15,
                            // leaving bits 16-23 zero: byte 12 = 0x01 with bytes 2 and 3 = 0x12
                            // and 0x34 gives n7 = 0x01001234. n7 and n9 share byte 12 as their
                            // high byte, n8 uses byte 13, and n10 and n11 are plain 16-bit values.
                            case 19: {
                                int n7 = ((buffer[offset + 12] & 0xFF) << 24) | ((buffer[offset + 2] & 0xFF) << 8) | buffer[offset + 3] & 0xFF;
                                int n8 = ((buffer[offset + 13] & 0xFF) << 24) | ((buffer[offset + 4] & 0xFF) << 8) | buffer[offset + 5] & 0xFF;
                                int n9 = ((buffer[offset + 12] & 0xFF) << 24) | ((buffer[offset + 6] & 0xFF) << 8) | buffer[offset + 7] & 0xFF;
                                int n10 = ((buffer[offset + 8] & 0xFF) << 8) | buffer[offset + 9] & 0xFF;
                                int n11 = ((buffer[offset + 10] & 0xFF) << 8) | buffer[offset + 11] & 0xFF;
                                CanUtils.sendParam(98, n7);
                                CanUtils.sendParam(99, n8);
                                CanUtils.sendParam(117, n9);
                                CanUtils.sendParam(100, n10);
                                // n11 goes out as a one-element array on param 99, the same number
                                // that n8 used through sendParam.
                                CanUtils.sendParamArray(99, new int[]{n11});
                                break;
                            }
                            case 22: {
                                // Byte 14 becomes a high-byte tag ORed into every word of this
                                // frame: param 114 is built from bytes 2 and 3, and the five
                                // entries from bytes 4 to 13.
                                modeMask = (buffer[offset + 14] & 0xFF) << 24;//buffer[14]
                                CanUtils.sendParam(114, (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 3] & 0xFF) | modeMask);
                                for (int n12 = 0; n12 < 5; ++n12) {
                                    int[] byArray = new int[2];
                                    byArray[0] = n12;
                                    // Entry n12 reads bytes 4 + 2*n12 and 5 + 2*n12, so entry 2
                                    // uses bytes 8 and 9; the stored pair is [index, word].
                                    byArray[1] = ((buffer[offset + n12 * 2 + 4] & 0xFF) << 8) | (buffer[offset + n12 * 2 + 5] & 0xFF) | modeMask;
                                    int[] nArray = byArray;
                                    // The new pair replaces the stored one only when
                                    // CanUtils.sendCommand returns true for it with the previous
                                    // pair; a fresh array is built on each pass, so a stored pair
                                    // is never overwritten in place.
                                    if (CanUtils.sendCommand(115, nArray, this.group1Values[n12])) {
                                        this.group1Values[n12] = nArray;
                                    }
                                }
                                break;
                            }
                            case 23: {
                                // Byte 62 tags all 30 entries; entry n13 reads bytes 2 + 2*n13 and
                                // 3 + 2*n13, so entry 29 uses bytes 60 and 61.
                                modeMask = (buffer[offset + 62] & 0xFF) << 24;//buffer[62]
                                for (int n13 = 0; n13 < 30; ++n13) {
                                    int[] byArray = new int[2];
                                    byArray[0] = n13;
                                    byArray[1] = ((buffer[offset + n13 * 2 + 2] & 0xFF) << 8) | (buffer[offset + n13 * 2 + 3] & 0xFF) | modeMask;
                                    int[] nArray = byArray;
                                    // Same replace-on-true rule as group 1, here with code 116.
                                    if (CanUtils.sendCommand(116, nArray, this.group2Values[n13])) {
                                        this.group2Values[n13] = nArray;
                                    }
                                }
                                break;
                            }
                            case 65: {
                                // Each fan level byte becomes a code through mapLevelToCode;
                                // levels B and C both take byte 3, and F and G both take byte 7.
                                if (CanBusState.isEnabled()) {
                                    AppContext.AirControl.setAirLevelA(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 2] & 0xFF));
                                    AppContext.AirControl.setAirLevelB(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 3] & 0xFF));
                                    AppContext.AirControl.setAirLevelC(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 3] & 0xFF));
                                    AppContext.AirControl.setAirLevelD(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 5] & 0xFF));
                                    AppContext.AirControl.setAirLevelE(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 6] & 0xFF));
                                    AppContext.AirControl.setAirLevelF(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 7] & 0xFF));
                                    AppContext.AirControl.setAirLevelG(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 7] & 0xFF));
                                    AppContext.AirControl.setAirLevelH(ClimateStatusHandler3.mapLevelToCode(buffer[offset + 9] & 0xFF));
                                }
                                break;
                            }
                        }
                    } else {

                        // Opcode 103: the low three bits of byte 3 go out as a one-element array
                        // on param 108, and bits 3-4 go to param 101 as 0 to 3; byte 3 = 0x1D
                        // gives 5 and 3.
                        int n14 = buffer[offset + 3] & 7 & 0xFF;//buffer[3] 低3位
                        CanUtils.sendParamArray(108, new int[]{n14});
                        n14 = (buffer[offset + 3] & 0x18) >> 3;//buffer[3] bit3~bit4
                        CanUtils.sendParam(101, n14);
                    }
                } else {
                    // Opcode 101 splits the low four bits of byte 3: bit 3 goes to param array
                    // 123, bit 2 to 124, bit 1 to 105 and bit 0 to 106, each as 0 or 1.
                    CanUtils.sendParamArray(123, new int[]{buffer[offset + 3] >> 3 & 1});
                    CanUtils.sendParam(124, (buffer[offset + 3] >> 2 & 1) != 0 ? 1 : 0);
                    CanUtils.sendParam(105, buffer[offset + 3] >> 1 & 1);
                    CanUtils.sendParam(106, buffer[offset + 3] >> 0 & 1);
                }
            } else {
                // The text runs from offset+2 for frameLength-2 bytes and is decoded with the
                // platform default charset; a frameLength below 2 gives a negative length, which
                // the String constructor rejects with an exception.
                CanUtils.setDisplayName(new String(buffer, offset + 2, frameLength - 2));
            }
        } else if (CanBusState.isEnabled()) {
            // Opcode 232, handled only while enabled: any non-zero byte 5 calls setArmBackCar(1),
            // and zero calls setArmBackCar(0).
            if ((buffer[offset + 5] & 0xFF) != 0) {
                CanUtils.setArmBackCar(1);
            } else {
                CanUtils.setArmBackCar(0);
            }
        }
    }

    /**
     * Maps levels 0 to 4 to 15, 0, 3, 6 and 9. Level 0 and any value outside 0..4 both give 15, so
     * 7 maps to 15. Callers pass unsigned bytes, so inputs lie in 0..255.
     */
    public static int mapLevelToCode(int n2) {
        int n3 = 15;
        if (n2 != 0) {
            if (n2 != 1) {
                if (n2 != 2) {
                    if (n2 != 3) {
                        if (n2 == 4) {
                            n3 = 9;

                        }
                    } else {
                        n3 = 6;
                    }
                } else {
                    n3 = 3;
                }
            } else {
                n3 = 0;
            }
        }
        return n3;
    }

    /**
     * Nothing to undo, since onInit registers no listeners.
     */
    @Override
    public void onRelease() {

    }


}
