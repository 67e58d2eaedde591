/*
 * Decodes vehicle CAN frames whose type byte sits at data[offset] and turns them into key events,
 * radar updates, a display name and numbered parameters sent through CanbusFactory. cmd turns
 * numbered commands into ToolkitDev.writeMcu writes on channel 227. onInit hooks initTask to the
 * ACC-on event. Each ACC-on arms tickTask on the CanbusKeys timer, which repeats an ACC-state
 * write four times and then removes itself, and onRelease undoes both hooks. Key frames share the
 * code and index fields across calls, so a frame with a zero action byte relies on the row stored
 * by an earlier matching frame. Only frame types 1, 2 and 4 are gated on CanBusState.isEnabled().
 */
package app.canbus;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import module.bt.DataBt;
import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CanbusPanel2 extends BaseModule {
    /**
     * Key code from byte offset+2 of the latest key frame, read unsigned as 0 to 255.
     */
    public int code = 0;
    /**
     * Row of the last key code found in the active table. Frames whose code finds no row leave it
     * unchanged, so a later zero action byte still sends state 1 for that earlier key.
     */
    public int index;

    // Pairs of {CAN key code, key id}
    public int[][] normalTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {7, 2}, {9, 18}, {10, 26}, {11, 12}};
    /**
     * Same as normalTable except for code 10, which yields key id 13 instead of 26. Used when
     * CanBusState.lockState is 1.
     */
    public int[][] alternateTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {7, 2}, {9, 18}, {10, 13}, {11, 12}};

    /**
     * Ticks left before tickTask unregisters. initTask sets it to 5, and it is reset to 5 when the
     * run ends.
     */
    public int countdown = 0;

    /**
     * Runs on each ACC-on notification: it registers tickTask on the CanbusKeys timer and restarts
     * the count.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.addTimerTask(CanbusPanel2.this.tickTask);
            CanbusPanel2.this.countdown = 5;
        }
    };
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CanbusPanel2 canbusPanel2 = CanbusPanel2.this;
            // The count is decremented before the test, so from 5 the values 4, 3, 2 and 1 each
            // write and 0 ends the run.
            int i = canbusPanel2.countdown - 1;
            canbusPanel2.countdown = i;
            if (i > 0) {
                // Sends the current DataMain.sAccOn value; the second write follows only when that
                // value equals 1.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 255, 1, 127);
                    return;
                }
                return;
            }
            // Unregisters itself and restores the count, so the next ACC-on starts again at 5.
            ControlHub.CanbusKeys.removeTimerTask(CanbusPanel2.this.tickTask);
            CanbusPanel2.this.countdown = 5;
        }
    };

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 0;
        this.settings.type = 0;
        this.settings.visible = 1;
        this.settings.extra = 0;
        // Registers initTask for ACC-on notifications; onRelease removes it through the same
        // reference.
        EventMain.NE_ACC_ON.addNotify(this.initTask, 1);
    }

    /**
     * Maps command codes to MCU writes, and unknown codes do nothing. Code 0 issues three writes
     * with the values 14, 15 and 16, in that order.
     */
    @Override
    public void cmd(int updateCode, int[] ints, float[] floats, String[] strings) {
        switch (updateCode) {
            case 0:
                ToolkitDev.writeMcu(227, -1, 1, 14);
                ToolkitDev.writeMcu(227, -1, 1, 15);
                ToolkitDev.writeMcu(227, -1, 1, 16);
                return;
            case 1003:
                // A null or empty array sends nothing. An ints[0] of 1 sends the pair 0,1, and any
                // other value sends 1,1.
                if (ints != null && ints.length > 0) {
                    if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227, -125, 2, 0, 1);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -125, 2, 1, 1);
                        return;
                    }
                }
                return;
            case 1005:
                // The last payload value is ints[0] plus 2, so 3 becomes 5.
                ToolkitDev.writeMcu(227, -125, 2, 1, ints[0] + 2);
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches on the frame type at data[offset] and reads payload fields from offset+2 onward.
     * Types not listed return with no effect.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset]) {
            case 1:
                if (CanBusState.isEnabled()) {
                    this.code = data[offset + 2] & 255;
                    // A lockState of 1 selects alternateTable and a separate path for code 9; any
                    // other value uses normalTable.
                    if (CanBusState.lockState == 1) {
                        int i = 0;
                        // Linear search for the code's row. On a miss, i ends equal to the table
                        // length and index keeps its old value.
                        while (true) {
                            if (i < this.alternateTable.length) {
                                if (this.code != this.alternateTable[i][0]) {
                                    i++;
                                    continue;
                                } else if (this.code != 0) {
                                    this.index = i;
                                }
                            }
                            break;
                        }
                        // For codes other than 9, a nonzero action byte at offset+3 sends state 0
                        // for the matched key id, but only when a row was found. A zero action
                        // byte sends state 1 for the row kept in index, so a frame carrying an
                        // unknown or zero code still completes the earlier key.
                        if (this.code != 9) {
                            if ((data[offset + 3] & 255) != 0) {
                                if (i < this.alternateTable.length) {
                                    ControlHub.CanbusKeys.sendKey(this.alternateTable[i][1], 0);
                                    break;
                                }
                            } else if (i <= this.alternateTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.alternateTable[this.index][1], 1);
                                break;
                            }
                        } else if ((data[offset + 3] & 255) == 1) {
                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                ControlHub.CanbusKeys.sendKey(26, 0);
                                ControlHub.CanbusKeys.sendKey(26, 1);
                                break;
                            } else {
                                ControlHub.CanbusKeys.sendKey(18, 0);
                                ControlHub.CanbusKeys.sendKey(18, 1);
                                break;
                            }
                        }
                    } else {
                        // Same search and send rules as the locked path, but without the code 9
                        // case.
                        int i2 = 0;
                        while (true) {
                            if (i2 < this.normalTable.length) {
                                if (this.code != this.normalTable[i2][0]) {
                                    i2++;
                                    continue;
                                } else if (this.code != 0) {
                                    this.index = i2;
                                }
                            }
                            break;
                        }
                        if ((data[offset + 3] & 255) != 0) {
                            if (i2 < this.normalTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.normalTable[i2][1], 0);
                                break;
                            }
                        } else if (i2 <= this.normalTable.length) {
                            ControlHub.CanbusKeys.sendKey(this.normalTable[this.index][1], 1);
                            break;
                        }
                    }
                }
                break;
            case 2:
                if (CanBusState.isEnabled()) {
                    int steer = data[offset + 7] & 255;
                    // A raw value of 255 sends 0 instead of a converted value.
                    if (steer == 255) {
                        HandlerMain.tempOut(0);
                        break;
                    } else {
                        // Raw 70 maps to 1000; each raw step adds or subtracts 5
                        if (steer >= 70) {
                            // Both branches equal 1000 + (raw - 70) * 5. Raw 73 gives 1000 + 10 +
                            // 5 = 1015 and raw 65 gives 1000 - 20 - 5 = 975, so raw 0 to 254
                            // covers 650 to 1920.
                            steer = (((steer - 70) / 2) * 10) + 1000 + (((steer - 70) % 2) * 5);
                        } else {
                            steer = (1000 - (((70 - steer) / 2) * 10)) - (((70 - steer) % 2) * 5);
                        }
                        HandlerMain.tempOut(steer);
                        break;
                    }
                }
                break;
            case 3:
                int gear = data[offset + 2] & 255;
                // reverseFlag swaps which of bits 6 and 7 feed parameters 1 and 2. Bits 4, 5 and 3
                // go to parameters 3, 4 and 5 in both cases.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (gear >> 6) & 1);
                    CanbusFactory.sendParam(2, (gear >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (gear >> 7) & 1);
                    CanbusFactory.sendParam(2, (gear >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (gear >> 4) & 1);
                CanbusFactory.sendParam(4, (gear >> 5) & 1);
                CanbusFactory.sendParam(5, (gear >> 3) & 1);
                break;
            case 4:
                if (CanBusState.isEnabled()) {
                    // A value of 1 turns radar on only while DataMain.sHostBackcar is 0, and 0
                    // turns it off. Any other value leaves it unchanged, and the eight distances
                    // are still sent.
                    if (data[offset + 2] == 1) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                        }
                    } else if (data[offset + 2] == 0) {
                        HandlerMain.radar(0);
                    }
                    // Bytes offset+3 through offset+10 each pass through mapCode to the eight
                    // radar setters, in the order called.
                    HandlerMain.radarFl(ControlHub.CommandPackets.mapCode(data[offset + 3] & 255));
                    HandlerMain.radarFml(ControlHub.CommandPackets.mapCode(data[offset + 4] & 255));
                    HandlerMain.radarFmr(ControlHub.CommandPackets.mapCode(data[offset + 5] & 255));
                    HandlerMain.radarFr(ControlHub.CommandPackets.mapCode(data[offset + 6] & 255));
                    HandlerMain.radarRl(ControlHub.CommandPackets.mapCode(data[offset + 7] & 255));
                    HandlerMain.radarRml(ControlHub.CommandPackets.mapCode(data[offset + 8] & 255));
                    HandlerMain.radarRmr(ControlHub.CommandPackets.mapCode(data[offset + 9] & 255));
                    HandlerMain.radarRr(ControlHub.CommandPackets.mapCode(data[offset + 10] & 255));
                    break;
                }
                break;
            case 5:
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 720);
                break;
            case 6:
                // The byte is signed, but the & 15 masks drop the sign extension: 0xA3 gives 10
                // for parameter 29 and 3 for parameter 30.
                int wiper = data[offset + 3];
                CanbusFactory.sendParam(29, (wiper >> 4) & 15);
                CanbusFactory.sendParam(30, wiper & 15);
                break;
            default:
                return;
            case 10:
                // Passed as a signed byte, so values 0x80 and above arrive negative, unlike the
                // masked fields in types 16, 17 and 19.
                CanbusFactory.sendParam(119, data[offset + 2]);
                return;
            case 14:
                int light = data[offset + 2];
                // Bit 7 goes to 116 as a one-element array, and bits 0, 1, 3 and 2 feed 108 to
                // 111. Bytes offset+3 to offset+6 go signed to 112, 113, 115 and 114, in that
                // order.
                CanbusFactory.sendParam(116, new int[]{(light >> 7) & 1});
                CanbusFactory.sendParam(108, (light >> 0) & 1);
                CanbusFactory.sendParam(109, (light >> 1) & 1);
                CanbusFactory.sendParam(110, (light >> 3) & 1);
                CanbusFactory.sendParam(111, (light >> 2) & 1);
                CanbusFactory.sendParam(112, data[offset + 3]);
                CanbusFactory.sendParam(113, data[offset + 4]);
                CanbusFactory.sendParam(115, data[offset + 5]);
                CanbusFactory.sendParam(114, data[offset + 6]);
                return;
            case 16:
                // Eight unsigned bytes from offset+3 go to the parameter ids in the order shown,
                // which is not sequential.
                CanbusFactory.sendParam(104, data[offset + 3] & 255);
                CanbusFactory.sendParam(105, data[offset + 4] & 255);
                CanbusFactory.sendParam(107, data[offset + 5] & 255);
                CanbusFactory.sendParam(106, data[offset + 6] & 255);
                CanbusFactory.sendParam(100, data[offset + 7] & 255);
                CanbusFactory.sendParam(101, data[offset + 8] & 255);
                CanbusFactory.sendParam(103, data[offset + 9] & 255);
                CanbusFactory.sendParam(102, data[offset + 10] & 255);
                return;
            case 17:
                CanbusFactory.sendParam(120, data[offset + 2] & 255);
                return;
            case 18:
                // Only a value of exactly 1 sets 1; any other byte sets 0.
                if (data[offset + 2] == 1) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            case 19:
                CanbusFactory.sendParam(121, data[offset + 2] & 255);
                // Big-endian 16-bit values. The 65280 mask removes sign extension from the high
                // byte, so 0x01 0x2C gives 256 + 44 = 300 and 0xFF 0xFF gives 65535.
                CanbusFactory.sendParam(122, ((data[offset + 3] << 8) & 65280) | (data[offset + 4] & 255));
                int[] iArr = new int[1];
                iArr[0] = ((data[offset + 5] << 8) & 65280) | (data[offset + 6] & 255);
                CanbusFactory.sendParam(123, iArr);
                return;
            case 127:
                // The text starts at offset+2 and runs len - 2 bytes, so len counts from offset
                // and includes the type byte and the byte after it. The bytes decode with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                return;
        }
    }

    @Override
    public void onRelease() {
        // Drops the ACC-on hook and any registered tickTask, whether or not a countdown is in
        // progress.
        EventMain.NE_ACC_ON.removeNotify(this.initTask);
        ControlHub.CanbusKeys.removeTimerTask(this.tickTask);
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        // Ids 0 to 123 get an immediate callback with the stored CanBusState.slotValues entry.
        // Other ids are ignored, and the mask is not used.
        if (id >= 0 && id < 124) {
            ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int module, int[] selectors, float[] values, String[] texts) {
        return null;
    }
}
