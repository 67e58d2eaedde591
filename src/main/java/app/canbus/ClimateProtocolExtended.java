/*
 * Decodes climate-bus frames for a richer panel and sends the results on as key events, parameters
 * and air-display levels. The frames cover buttons, climate flags and temperatures, front and rear
 * levels, door bits, two 2-bit fields, a display name, the steering angle and a flag frame.
 * parseFrame switches on the frame type in data[offset]. The 0x20 button frame looks its code up
 * in modeTable; four codes run their own fixed key sequences, and the rest pair press and release
 * through matchedIndex. The 0x23 frame compares the four front values with copies kept in the
 * static CanCommands.CanbusState to decide whether to show the air display, then stores the new
 * values.
 */
package app.canbus;

import android.os.SystemProperties;
import bus.BusBuffer;
import bus.CanResult;

public class ClimateProtocolExtended extends BaseModule {
    /**
     * 当前状态
     */
    public int currentMode = 0;
    /**
     * 命令列表
     */
    public int[][] modeTable = {
        {0x01, 7},
        {0x02, 8},
        {0x03, 4},
        {0x04, 3},
        {0x05, 18},
        {0x06, 12},
        {0x07, 2},
        {0x0E, 34},
        {0x0F, 35},
        {0x10, 32},
        {0x11, 33},
        {0x12, 29},
        {0x20, 49},
        {0x21, 40},
        {0x22, 41},
        {0x23, 42},
        {0x24, 43},
        {0x25, 44},
        {0x26, 45},
        {0x27, 46},
        {0x28, 47},
        {0x29, 48},
        {0x2A, 50},
        {0x2B, 51},
        {0x34, 24},
        {0x35, 22},
        {0x36, 53},
        {0x37, 5},
        {0x38, 38},
        {0x39, 18},
        {0x3D, 56},
        {0x3F, 0},
        {0x48, 29},
        {0x49, 32},
        {0x4A, 33},
        {0x4B, 34},
        {0x4C, 35},
        {0x52, 18},
        {0x53, 26},
        {0x5A, 6}
    };
    /**
     * 当前匹配的list值
     */
    public int matchedIndex;

    @Override
    /**
     * 模块初始化
     */
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airPanel = 1;
        this.settings.doorPanel = 1;
        this.settings.tirePanel = 0;
        this.settings.radarPanel = 0;
        this.settings.extraPanel = 0;
        AppContext.EventBus.timer.add(CanCommands.CanbusState.refreshTask, 1);
    }

    @Override
    /**
     * 模块释放
     */
    public void onRelease() {
        AppContext.EventBus.timer.remove(CanCommands.CanbusState.refreshTask);
        CanCommands.BusSender.removeCallbacks(CanCommands.CanbusState.pendingTask);
    }

    @Override
    public CanResult queryState(int stateId, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int valueId, int[] values, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset]) {
            case 0x20:
                byte modeByte = data[offset + 2];
                byte actionByte = data[offset + 3];
                this.currentMode = modeByte & 255;
                int index = 0;
                // 从modeTable中查找匹配的模式值
                while (true) {
                    if (index >= this.modeTable.length) {
                        break;
                    } else if (this.currentMode != this.modeTable[index][0]) {
                        index++;
                    } else {
                        if (this.currentMode != 0) {
                            this.matchedIndex = index;
                        }
                        break;
                    }
                }
                // Codes 55, 82, 83 and 90 (0x37, 0x52, 0x53, 0x5A) each send a full press and
                // release (0 then 1) on status 1 and ignore status 0. Their table rows are still
                // matched above, so matchedIndex can point at them when a later default release
                // frame arrives.
                switch (this.currentMode) {
                    case 55:
                        // Key 9 is sent only while ServiceHub.AppUtils.isActive() is false.
                        if ((actionByte & 255) == 1 && !ServiceHub.AppUtils.isActive()) {
                            CanCommands.BusSender.sendKey(9, 0);
                            CanCommands.BusSender.sendKey(9, 1);
                            break;
                        }
                        break;
                    case 82:
                        if ((actionByte & 255) == 1) {
                            // CanRegistry.ModeState.mode 4 switches the key from 3 to 18.
                            if (CanRegistry.ModeState.mode != 4) {
                                CanCommands.BusSender.sendKey(3, 0);
                                CanCommands.BusSender.sendKey(3, 1);
                                break;
                            } else {
                                CanCommands.BusSender.sendKey(18, 0);
                                CanCommands.BusSender.sendKey(18, 1);
                                break;
                            }
                        }
                        break;
                    case 83:
                        if ((actionByte & 255) == 1) {
                            // Modes 3, 4 and 5 send key 26; every other mode sends key 4.
                            if (CanRegistry.ModeState.mode != 3 && CanRegistry.ModeState.mode != 4 && CanRegistry.ModeState.mode != 5) {
                                CanCommands.BusSender.sendKey(4, 0);
                                CanCommands.BusSender.sendKey(4, 1);
                                break;
                            } else {
                                CanCommands.BusSender.sendKey(26, 0);
                                CanCommands.BusSender.sendKey(26, 1);
                                break;
                            }
                        }
                        break;
                    case 90:
                        if ((actionByte & 255) == 1 && !ServiceHub.AppUtils.isActive()) {
                            CanCommands.BusSender.sendKey(6, 0);
                            CanCommands.BusSender.sendKey(6, 1);
                            break;
                        }
                        break;
                    // Status 1 sends the found row's key with 0 when index is below the table
                    // length. Status 0 sends the key at matchedIndex with 1 and resets
                    // matchedIndex to 255. Example: code 0x20 with status 1 sends sendKey(49, 0),
                    // then a status 0 frame with the same code sends sendKey(49, 1).
                    default:
                        if ((actionByte & 255) == 1) {
                            if (index < this.modeTable.length) {
                                CanCommands.BusSender.sendKey(this.modeTable[index][1], 0);
                                break;
                            }
                        } else if ((actionByte & 255) == 0) {
                            if (this.matchedIndex < this.modeTable.length && this.matchedIndex != 255) {
                                CanCommands.BusSender.sendKey(this.modeTable[this.matchedIndex][1], 1);
                            }
                            this.matchedIndex = 255;
                            break;
                        }
                        break;
                }
                break;
            case 0x21:
                // Bits 7 to 0 of byte 2 (bit 4 skipped) and the top three bits of byte 3 become
                // 0/1 parameters. The low nibble of byte 3 goes out as one value from 0 to 15.
                CanbusFactory.sendParam(10, (data[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(11, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(14, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(65, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(16, (data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(18, (data[offset + 3] >> 7) & 1);
                CanbusFactory.sendParam(19, (data[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (data[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(21, data[offset + 3] & 15);
                int rightTemp = data[offset + 4] & 255;
                int leftTemp = data[offset + 5] & 255;
                // The persist.fyt.reversetemp property swaps which of bytes 4 and 5 feeds
                // parameters 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    rightTemp = data[offset + 5] & 255;
                    leftTemp = data[offset + 4] & 255;
                }
                // A raw 0 is sent as -2 and a raw 127 as -3; other values pass unchanged, so raw
                // 0x40 goes out as 64.
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (rightTemp == 127) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, rightTemp);
                }
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (leftTemp == 127) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, leftTemp);
                }
                CanbusFactory.sendParam(53, (data[offset + 6] >> 2) & 1);
                break;
            case 0x22:
                // Bytes 2 to 5 are the four rear levels, each rescaled by scaleLevel.
                AppContext.AirControl.setRearLeft(scaleLevel(data[offset + 2] & 255));
                AppContext.AirControl.setRearLeftMid(scaleLevel(data[offset + 3] & 255));
                AppContext.AirControl.setRearRightMid(scaleLevel(data[offset + 4] & 255));
                AppContext.AirControl.setRearRight(scaleLevel(data[offset + 5] & 255));
                break;
            case 0x23:
                int leftOld = data[offset + 2] & 255;
                int leftNew = data[offset + 3] & 255;
                int rightOld = data[offset + 4] & 255;
                int rightNew = data[offset + 5] & 255;
                // All four zero hides the air display. Otherwise the display is shown only when a
                // value differs from the stored copy and displayLock is 0; that path also sets
                // showCountdown to 4 and posts hideTask. A repeated identical frame leaves
                // visibility alone.
                if (leftOld == 0 && leftNew == 0 && rightOld == 0 && rightNew == 0) {
                    AppContext.AirControl.setShow(0);
                } else if ((CanCommands.CanbusState.lastFrontLeft != leftOld || CanCommands.CanbusState.lastFrontLeftMid != leftNew
                        || CanCommands.CanbusState.lastFrontRightMid != rightOld || CanCommands.CanbusState.lastFrontRight != rightNew)
                        && AppContext.SourceState.displayLock == 0) {
                    AppContext.AirControl.setShow(1);
                    CanCommands.CanbusState.showCountdown = 4;
                    CanCommands.BusSender.post(CanCommands.CanbusState.hideTask);
                }
                // The copies must be written after the comparison above; writing them first would
                // make every frame look unchanged. They are static, so any other writer of them
                // changes what the next comparison sees.
                CanCommands.CanbusState.lastFrontLeft = leftOld;
                CanCommands.CanbusState.lastFrontLeftMid = leftNew;
                CanCommands.CanbusState.lastFrontRightMid = rightOld;
                CanCommands.CanbusState.lastFrontRight = rightNew;
                // The displayed front levels are rescaled by scaleLevel, while the stored copies
                // above keep the raw bytes.
                AppContext.AirControl.setFrontLeft(scaleLevel(data[offset + 2] & 255));
                AppContext.AirControl.setFrontLeftMid(scaleLevel(data[offset + 3] & 255));
                AppContext.AirControl.setFrontRightMid(scaleLevel(data[offset + 4] & 255));
                AppContext.AirControl.setFrontRight(scaleLevel(data[offset + 5] & 255));
                break;
            case 0x24:
                byte doorBits = data[offset + 2];
                // Bits 6 and 7 feed parameters 1 and 2, swapped when reverseFlag is nonzero. Bits
                // 4, 5, 3 and 2 feed parameters 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                CanbusFactory.sendParam(0, (doorBits >> 2) & 1);
                break;
            case 0x6B:
                // Byte 2 holds two 2-bit fields: bits 0-1 go to parameter 29 and bits 2-3 to
                // parameter 30, each 0 to 3. For example, 0x0B gives 3 and 2.
                CanbusFactory.sendParam(29, (data[offset + 2] >> 0) & 3);
                CanbusFactory.sendParam(30, (data[offset + 2] >> 2) & 3);
                break;
            case 0x30:
                // The name is the len - 2 bytes starting at offset + 2, decoded with the platform
                // default charset. A len below 2 makes the String constructor throw
                // IndexOutOfBoundsException.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                break;
            case 0x26:
                // Bytes 2 and 3 are passed on unchanged with the constant 10000 and false.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 10000);
                break;
            case 0x7D:
                // Only a byte 2 of 1 is handled. Bits 3 and 4 of byte 3 go to updateFlags, and
                // byte 3 as an unsigned value is broadcast under id 1049 after the leading value
                // 11.
                if ((data[offset + 2] & 255) == 1) {
                    CanCommands.CanbusState.updateFlags((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    ServiceHub.CanProtocol.broadcast(CanBusState.callbacks, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                    break;
                }
                break;
        }
    }

    /**
     * 0 返回 10，其余按 9/31 比例换算
     */
    public int scaleLevel(int level) {
        // Integer division truncates: 31 gives 9, 15 gives 4 (135 / 31), and 1 gives 0. Inputs
        // above 31 go past 9; 62 gives 18.
        return level == 0 ? 10 : (level * 9) / 31;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int stateId, int mask) {
        // Ids 0 to 97 are answered, which also keeps the slotValues index in range. mask is
        // unused.
        if (stateId >= 0 && stateId < 98) {
            ServiceHub.CanProtocol.sendState(buffer, stateId, CanBusState.slotValues[stateId]);
        }
    }
}
