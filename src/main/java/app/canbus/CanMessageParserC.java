/*
 * Decodes CAN frames for a vehicle with doors, climate, parking radar, lights, steering and wheel
 * keys into parameter updates and handler calls, and sends two MCU commands outward through cmd.
 * parseFrame branches on the signed command byte at inBuf[dlc], and each payload starts at dlc+2.
 * Key frames keep pairTable, lastValue and lastIndex consistent across press and release. Front
 * radar frames also compare against the levels stored in Type1Xp1Data to decide whether to raise
 * the radar view and start a countdown task. onInit hooks the repeat-start task to the ACC-on
 * event, and onRelease removes it along with the repeat task.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import module.canbus.DataCanbus;

import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import util.ModuleCallbackList;

public class CanMessageParserC extends BaseModule {
    /**
     * Last key code seen, 0–255. It is overwritten by every key frame.
     */
    public int lastValue = 0;
    // Index into pairTable of the key being held, 255 when none
    public int lastIndex = 255;

    // Each entry pairs a CAN key code with the key id to send
    public int[][] pairTable = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 12}, {6, 2}, {7, 18}, {8, 26}, {10, 0}, {20, 13}
    , {21, 21}, {22, 54}, {23, 5}, {24, 1}, {25, 25}, {26, 63}};

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // Doors and air are enabled, while radar, camera and tire are off. infoEnabled is not set
        // here.
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.doorEnabled = 1;
        config.airEnabled = 1;
        config.radarEnabled = 0;
        config.cameraEnabled = 0;
        config.tireEnabled = 0;
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strs) {
        // cmdCode 0 sends with second byte 136 and cmdCode 1 with 144. The guard skips null arrays or
        // arrays with fewer than two elements, and other cmdCode values send nothing.
        switch (cmdCode) {
            case 0:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 136, 2, ints[0], ints[1]);
                }

                return;
            case 1:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                }

                return;
            default:
        }
    }


    @Override
    public void parseFrame(byte[] inBuf, int dlc, int frameId) {
        // A signed byte: commands 32–35 go to the switch and the rest are tested as explicit
        // branches. An unhandled command does nothing.
        int cmd = inBuf[dlc];
        if (cmd != 40) {
            if (cmd != 41) {
                if (cmd != 102) {
                    if (cmd != 103) {
                        if (cmd != 127) {
                            switch (cmd) {
                                case 32: {
                                    int keyCode = inBuf[dlc + 2] & 255;
                                    int keyState = inBuf[dlc + 3] & 255;
                                    this.lastValue = keyCode & 255;

                                    int index;
                                    // The empty loop stops at the first row whose code matches, or
                                    // at pairTable.length when none does.
                                    for(index = 0; index < this.pairTable.length && this.lastValue != this.pairTable[index][0]; ++index) {

                                    }

                                    int value = this.lastValue;
                                    // Only a nonzero listed code is stored, so a release carrying
                                    // code 0 keeps the held key's index.
                                    if (value != 0 && index < this.pairTable.length) {
                                        this.lastIndex = index;
                                    }

                                    int state = keyState & 255;
                                    // A press sends the mapped id with 0. A release sends the id
                                    // stored at lastIndex with 1 and resets it to 255, so a second
                                    // release sends nothing. For example, code 20 pressed sends
                                    // sendKey(13, 0), then release sends sendKey(13, 1).
                                    if (state == 1) {
                                        if (index < this.pairTable.length) {
                                            CanbusKeys.sendKey(this.pairTable[index][1], 0);
                                        }
                                    } else if (state == 0) {
                                        int previous = this.lastIndex;
                                        if (previous < this.pairTable.length && previous != 255) {
                                            CanbusKeys.sendKey(this.pairTable[previous][1], 1);
                                        }

                                        this.lastIndex = 255;
                                    }
                                    break;
                                }
                                case 33: {
                                    // Byte dlc+2 holds five flags (bits 4 down to 0 to params 63,
                                    // 11, 12, 65, 16). dlc+3 is the fan level sent unchanged,
                                    // dlc+4 the airflow mode, and dlc+5/dlc+6 the left and right
                                    // temperatures.
                                    int flags = inBuf[dlc + 2] & 255;
                                    int fanLevel = inBuf[dlc + 3] & 255;
                                    int mode = inBuf[dlc + 4] & 255;
                                    int leftTemp = inBuf[dlc + 5] & 255;
                                    int rightTemp = inBuf[dlc + 6] & 255;
                                    CanbusUtil.sendParam(63, flags >> 4 & 1);
                                    CanbusUtil.sendParam(11, flags >> 3 & 1);
                                    CanbusUtil.sendParam(12, flags >> 2 & 1);
                                    CanbusUtil.sendParam(65, flags >> 1 & 1);
                                    CanbusUtil.sendParam(16, flags >> 0 & 1);
                                    CanbusUtil.sendParam(21, fanLevel & 255);
                                    int upperFlow;
                                    int middleFlow;
                                    int lowerFlow;
                                    mode &= 255;
                                    // Mode to (params 18, 19, 20): 0 gives (0,1,0), 1 gives
                                    // (0,1,1), 2 gives (0,0,1), 3 gives (1,0,1), 4 gives (1,0,0),
                                    // and any other value gives all zeros.
                                    if (mode != 0) {
                                        if (mode != 1) {
                                            if (mode != 2) {
                                                if (mode != 3) {
                                                    if (mode != 4) {
                                                        upperFlow = 0;
                                                        middleFlow = 0;
                                                        lowerFlow = 0;
                                                    } else {
                                                        upperFlow = 1;
                                                        middleFlow = 0;
                                                        lowerFlow = 0;
                                                    }
                                                } else {
                                                    upperFlow = 1;
                                                    middleFlow = 0;
                                                    lowerFlow = 1;
                                                }
                                            } else {
                                                upperFlow = 0;
                                                middleFlow = 0;
                                                lowerFlow = 1;
                                            }
                                        } else {
                                            upperFlow = 0;
                                            middleFlow = 1;
                                            lowerFlow = 1;
                                        }
                                    } else {
                                        upperFlow = 0;
                                        middleFlow = 1;
                                        lowerFlow = 0;
                                    }

                                    CanbusUtil.sendParam(18, upperFlow);
                                    CanbusUtil.sendParam(19, middleFlow);
                                    CanbusUtil.sendParam(20, lowerFlow);

                                    // 解析温度
                                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                        leftTemp = inBuf[dlc + 6] & 255;
                                        rightTemp = inBuf[dlc + 5] & 255;
                                    }

                                    // Temperature coding: 1 gives -2, 9 gives -3, 2–8 give raw*2 +
                                    // 14, and everything else, including 0, gives -1. For example,
                                    // raw 2 sends 18 and raw 8 sends 30.
                                    if (leftTemp != 1) {
                                        if (leftTemp != 9) {
                                            if (leftTemp > 1 && leftTemp < 9) {
                                                CanbusUtil.sendParam(27, (leftTemp & 255) * 2 + 14);
                                            } else {
                                                CanbusUtil.sendParam(27, -1);
                                            }
                                        } else {
                                            CanbusUtil.sendParam(27, -3);
                                        }
                                    } else {
                                        CanbusUtil.sendParam(27, -2);
                                    }

                                    // Same coding for the right side on param 28.
                                    if (rightTemp != 1) {
                                        if (rightTemp != 9) {
                                            if (rightTemp > 1 && rightTemp < 9) {
                                                CanbusUtil.sendParam(28, (rightTemp & 255) * 2 + 14);
                                            } else {
                                                CanbusUtil.sendParam(28, -1);
                                            }
                                        } else {
                                            CanbusUtil.sendParam(28, -3);
                                        }
                                    } else {
                                        CanbusUtil.sendParam(28, -2);
                                    }
                                    break;
                                }
                                case 34:
                                    // Rear radar bytes dlc+2 to dlc+5 each go through
                                    // CommandPackets.encodeAngle before reaching their handler.
                                    // This frame has no change check.
                                    HandlerMain.radarRl(CommandPackets.encodeAngle(inBuf[dlc + 2]));
                                    HandlerMain.radarRml(CommandPackets.encodeAngle(inBuf[dlc + 3]));
                                    HandlerMain.radarRmr(CommandPackets.encodeAngle(inBuf[dlc + 4]));
                                    HandlerMain.radarRr(CommandPackets.encodeAngle(inBuf[dlc + 5]));
                                    break;
                                case 35: {
                                    int first = inBuf[dlc + 2] & 255;
                                    int second = inBuf[dlc + 3] & 255;
                                    int third = inBuf[dlc + 4] & 255;
                                    int fourth = inBuf[dlc + 5] & 255;

                                    // All four front levels at zero hides the radar view straight
                                    // away, whatever the stored levels are.
                                    if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                                        HandlerMain.radar(0);
                                    } else {
                                        // The comparison runs before the stored levels are
                                        // overwritten below. Reversing that order would make every
                                        // frame look unchanged, and the view would never be
                                        // raised.
                                        if (Type1Xp1Data.RadarFl != first || Type1Xp1Data.RadarFml != second || Type1Xp1Data.RadarFmr != third || Type1Xp1Data.RadarFr != fourth) {
                                            // Levels are shown and a four-step countdown posted
                                            // only when DataMain.state is 0.
                                            if (DataMain.sHostBackcar == 0) {
                                                HandlerMain.radar(1);
                                                CommandPackets.countdown = 4;
                                                CanbusKeys.postTask(CommandPackets.countdownTask);
                                            }
                                        }
                                    }

                                    // Stored unconditionally, so the next frame compares against
                                    // this one even when nothing was shown.
                                    Type1Xp1Data.RadarFl = first;
                                    Type1Xp1Data.RadarFml = second;
                                    Type1Xp1Data.RadarFmr = third;
                                    Type1Xp1Data.RadarFr = fourth;

                                    // Uses the signed raw bytes, while the comparison above uses
                                    // unsigned copies of the same bytes.
                                    HandlerMain.radarFl(CommandPackets.encodeAngle(inBuf[dlc + 2]));
                                    HandlerMain.radarFml(CommandPackets.encodeAngle(inBuf[dlc + 3]));
                                    HandlerMain.radarFmr(CommandPackets.encodeAngle(inBuf[dlc + 4]));
                                    HandlerMain.radarFr(CommandPackets.encodeAngle(inBuf[dlc + 5]));
                                    break;
                                }
                            }
                        } else {
                            // frameId is used as the length: frameId - 2 bytes from dlc+2,
                            // platform default charset.
                            CanbusUtil.setDisplayName(new String(inBuf, dlc + 2, frameId - 2));
                        }
                    } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CommandPackets.updateLightTimers(inBuf[2 + dlc] >> 1 & 1, inBuf[2 + dlc] >> 0 & 1, 0);
                    } else {
                        CommandPackets.applyLightStates(inBuf[2 + dlc] >> 1 & 1, inBuf[2 + dlc] >> 0 & 1, 0);
                    }
                } else {
                    // Param 98 takes the three-bit field at bits 5–7 (0–7). The remaining params
                    // each take one bit: bit 4 of dlc+2, bits 2–0 of dlc+3 and bits 1–0 of dlc+4.
                    CanbusUtil.sendParam(98, new int[]{inBuf[2 + dlc] >> 5 & 7});
                    CanbusUtil.sendParam(99, inBuf[2 + dlc] >> 4 & 1);
                    CanbusUtil.sendParam(104, new int[]{inBuf[3 + dlc] >> 2 & 1});
                    CanbusUtil.sendParam(100, inBuf[3 + dlc] >> 1 & 1);
                    CanbusUtil.sendParam(101, inBuf[3 + dlc] >> 0 & 1);
                    CanbusUtil.sendParam(102, new int[]{inBuf[4 + dlc] >> 1 & 1});
                    CanbusUtil.sendParam(103, inBuf[4 + dlc] >> 0 & 1);
                }
            } else {
                // Unsigned bytes dlc+2 then dlc+3 are passed with false and 5376.
                CanbusUtil.sendSteerAngleSigned16(inBuf[dlc + 2] & 255, inBuf[dlc + 3] & 255, false, 5376);
            }
        } else {
            // Bits 6 and 7 feed params 1 and 2, swapped when DataCanbus.sDriverOnRight is nonzero.
            // Bits 4, 5 and 3 go to params 3, 4 and 5.
            int doorBits = inBuf[2 + dlc] & 255;
            if (DataCanbus.sDriverOnRight == 0) {
                CanbusUtil.sendParam(1, doorBits >> 6 & 1);
                CanbusUtil.sendParam(2, doorBits >> 7 & 1);
            } else {
                CanbusUtil.sendParam(1, doorBits >> 7 & 1);
                CanbusUtil.sendParam(2, doorBits >> 6 & 1);
            }

            CanbusUtil.sendParam(3, doorBits >> 4 & 1);
            CanbusUtil.sendParam(4, doorBits >> 5 & 1);
            CanbusUtil.sendParam(5, doorBits >> 3 & 1);
            // Bit 0 of the same door byte sets the reverse-camera flag through setArmBackCar: 1
            // turns it on and 0 turns it off.
            if ((inBuf[2 + dlc] & 1) == 1) {
                CanbusUtil.setArmBackCar(1);
            } else {
                CanbusUtil.setArmBackCar(0);
            }
        }

    }

    @Override
    public void onRelease() {
        // Removes the ACC-on notify added in onInit and the repeat task from CanbusKeys.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        // Ids 0 to 104 get their stored DataCanbus value sent to the new callback. Other ids are
        // ignored.
        if (id >= 0 && id < 105) {
            ModuleCallbackList.update(callback, id, DataCanbus.DATA[id]);
            return;
        }

    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strs) {
        // Queries always return null.
        return null;
    }

}
