/*
 * Decodes incoming CAN frames for one vehicle protocol and sends air-conditioning and car commands
 * back to the MCU. onHandle dispatches on the first byte of each frame. Status bits and
 * temperatures are published through HandlerCanbus.update, while keys, radar and outside
 * temperature are forwarded to HandlerAnalysis or HandlerMain only when
 * DataCanbus.isAnalysisByServer() is true. Key handling shares CanKey and TemCanKey between frames
 * 18 and 80, and radar decoding needs CarRadarMessageType and CarRadarBarNum stored from the frame
 * before CarGetRadarDistance runs. cmdAirToCanbus reads cached DataCanbus.DATA states to decide
 * whether to send a ControlAir pulse, and register replays cached values to new callbacks.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0407_DaoJun_XINPU_ChuanQiGs4 extends CanbusBase {
    /**
     * Update id for the 16-bit value built from frame 82.
     */
    public static final int U_CAR_TRACK_INFO = 98;
    /**
     * Exclusive upper bound for the ids that register replays.
     */
    public static final int U_CNT_MAX = 99;
    /**
     * Table index of the last key matched with a nonzero code; a release in frames 18 or 80 sends
     * the key at this index, so it must persist between frames.
     */
    int TemCanKey;
    int CanKey = 0;
    /**
     * Set by frames 50 and 51 just before CarGetRadarDistance reads them; they select the distance
     * formula.
     */
    int CarRadarMessageType = 0;
    int CarRadarBarNum = 0;
    /**
     * Pairs of {code received on the bus, key code passed to HandlerAnalysis.keyEvent}. Frame 18
     * looks up the raw code and frame 80 the code with bit 0x80 set, so entries from 129 upward
     * are reached only through frame 80.
     */
    int[][] KeyCanKeyTable = {new int[]{17, 2}, new int[]{18, 67}, new int[]{19, 68}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{48, 18}, new int[]{49, 26}, new int[]{129, 25}, new int[]{130, 11}, new int[]{131, 5}, new int[]{132, 2}, new int[]{133, 21}, new int[]{134, 3}, new int[]{135, 4}, new int[]{136, 55}, new int[]{137, 12}, new int[]{138, 1}, new int[]{139, 38}, new int[]{161, 40}, new int[]{162, 41}, new int[]{163, 42}, new int[]{164, 43}, new int[]{165, 44}, new int[]{166, 45}, new int[]{167, 39}, new int[]{168, 64}};

    @Override
    public void onHandle(byte[] datas, int off, int len) {
        switch (datas[off + 0]) {
            case 16:
                // Left unmasked, so a byte of 128 or more is published as a negative value.
                int data10 = datas[off + 2];
                int data11 = datas[off + 3] & 255;
                int data12 = datas[off + 4] & 255;
                byte tempLeft = datas[off + 5];
                byte tempRight = datas[off + 6];
                HandlerCanbus.update(25, new int[]{data10});
                // Each update carries one bit of the status byte; for example 0xA1 publishes 1 for
                // bits 7, 5 and 0 and 0 for the others.
                HandlerCanbus.update(12, new int[]{(data11 >> 7) & 1});
                HandlerCanbus.update(65, new int[]{(data11 >> 6) & 1});
                HandlerCanbus.update(16, new int[]{(data11 >> 5) & 1});
                HandlerCanbus.update(20, new int[]{(data11 >> 4) & 1});
                HandlerCanbus.update(18, new int[]{(data11 >> 3) & 1});
                HandlerCanbus.update(13, new int[]{(data11 >> 2) & 1});
                HandlerCanbus.update(11, new int[]{(data11 >> 0) & 1});
                HandlerCanbus.update(53, new int[]{(data12 >> 7) & 1});
                HandlerCanbus.update(14, new int[]{(data12 >> 6) & 1});
                // Only the low four bits, a value from 0 to 15.
                HandlerCanbus.update(21, new int[]{(data12 >> 0) & 15});
                // Swap left/right temperature bytes when configured
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = datas[off + 6];
                    tempRight = datas[off + 5];
                }
                // Byte 1 and byte 57 map to the markers -2 and -3; bytes 3 to 54 map linearly,
                // e.g. 3 gives ((3-1)*2.5+180)*10 = 1850 and 54 gives 3125; 2, 55, 56 and other
                // values publish nothing. The values are signed bytes, so raw bytes above 127 fall
                // outside every range.
                switch (tempLeft) {
                    case 1:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 57:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        if (tempLeft >= 3 && tempLeft < 55) {
                            HandlerCanbus.update(27, new int[]{(int) (((((double) (tempLeft - 1)) * 2.5d) + 180.0d) * 10.0d)});
                            break;
                        }
                }
                // Same mapping as the left side, published under id 28; every path returns here,
                // ending the frame.
                switch (tempRight) {
                    case 1:
                        HandlerCanbus.update(28, new int[]{-2});
                        return;
                    case 57:
                        HandlerCanbus.update(28, new int[]{-3});
                        return;
                    default:
                        if (tempRight >= 3 && tempRight < 55) {
                            HandlerCanbus.update(28, new int[]{(int) (((((double) (tempRight - 1)) * 2.5d) + 180.0d) * 10.0d)});
                            return;
                        }
                        return;
                }
            case 18:
                if (DataCanbus.isAnalysisByServer()) {
                    int data0 = datas[off + 2] & 255;
                    int data1 = datas[off + 3] & 255;
                    this.CanKey = data0;
                    // After the loop i is the matching index, or KeyCanKeyTable.length when the
                    // code is not in the table.
                    int i = 0;
                    while (true) {
                        if (i >= this.KeyCanKeyTable.length) {
                            break;
                        } else if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // For these canbus ids byte 3 carries the key state; for other ids a nonzero
                    // code sends the matched key with 0 and code 0 sends the remembered key with
                    // 1.
                    if (DataCanbus.sCanbusId == 259 || DataCanbus.sCanbusId == 65816 || DataCanbus.sCanbusId == 196888 || DataCanbus.sCanbusId == 262424 || DataCanbus.sCanbusId == 407 || DataCanbus.sCanbusId == 65943) {
                        // State 1 sends the matched key with 0; a code missing from the table
                        // sends nothing.
                        if ((data1 & 255) == 1) {
                            if (i < this.KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                                return;
                            }
                            return;
                        } else if ((data1 & 255) == 0 && i <= this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            return;
                        } else {
                            return;
                        }
                    } else if ((data0 & 255) != 0) {
                        if (i < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                            return;
                        }
                        return;
                    } else if (i <= this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 36:
                int data13 = datas[off + 2] & 255;
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(data13 >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(data13 >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(data13 >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(data13 >> 6) & 1});
                }
                HandlerCanbus.update(3, new int[]{(data13 >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(data13 >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(data13 >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(data13 >> 2) & 1});
                return;
            case 48:
                // Scans from the third byte for the byte pair 47, 48 and uses everything before it
                // as the version text; without the pair, item stops at len - 3, which keeps every
                // read below off + len.
                int item = 0;
                while (item < len - 3) {
                    if (datas[off + item + 2] != 47 || datas[off + item + 3] != 48) {
                        item++;
                    } else {
                        break;
                    }
                }
                HandlerCanbus.canbusVer(new String(datas, off + 2, item));
                return;
            case 49:
                // Passes byte 3 before byte 2, together with fixed arguments.
                HandlerCanbus.HandguijNew5(datas[off + 3], datas[off + 2], 7680, true, 4860);
                return;
            case 50:
                if (DataCanbus.isAnalysisByServer()) {
                    int data02 = datas[off + 2] & 255;
                    int data14 = datas[off + 3] & 255;
                    this.CarRadarMessageType = data02;
                    this.CarRadarBarNum = data14;
                    // Each radar byte is read unsigned and converted with the type and bar count
                    // stored just above, so those two assignments must stay before these calls.
                    HandlerMain.radarRl(CarGetRadarDistance(datas[off + 4] & 255));
                    HandlerMain.radarRml(CarGetRadarDistance(datas[off + 5] & 255));
                    HandlerMain.radarRmr(CarGetRadarDistance(datas[off + 6] & 255));
                    HandlerMain.radarRr(CarGetRadarDistance(datas[off + 7] & 255));
                    return;
                }
                return;
            case 51:
                if (DataCanbus.isAnalysisByServer()) {
                    int data03 = datas[off + 2] & 255;
                    int data15 = datas[off + 3] & 255;
                    this.CarRadarMessageType = data03;
                    this.CarRadarBarNum = data15;
                    HandlerMain.radarFl(CarGetRadarDistance(datas[off + 4] & 255));
                    HandlerMain.radarFml(CarGetRadarDistance(datas[off + 5] & 255));
                    HandlerMain.radarFmr(CarGetRadarDistance(datas[off + 6] & 255));
                    HandlerMain.radarFr(CarGetRadarDistance(datas[off + 7] & 255));
                    return;
                }
                return;
            case 80:
                if (DataCanbus.isAnalysisByServer()) {
                    // Same byte as off + 2.
                    int data03_1 = datas[(off + 3) - 1] & 255;
                    int data11_1 = datas[off + 3] & 255;
                    // Setting bit 0x80 moves these codes into the upper part of the table, e.g.
                    // byte 1 becomes 129, which maps to key 25.
                    this.CanKey = (datas[(off + 3) - 1] & 255) | 0x80;
                    int index = 0;
                    while (true) {
                        if (index >= this.KeyCanKeyTable.length) {
                            break;
                        } else if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = index;
                            }
                            break;
                        } else {
                            index++;
                        }
                    }
                    // Codes 16 to 19 bypass the key table: 16 and 18 raise the volume, 17 and 19
                    // lower it, with byte 3 as the amount. Other codes produce key events only for
                    // the listed canbus ids.
                    if (data03_1 < 16 || data03_1 > 19) {
                        if (DataCanbus.sCanbusId == 259 || DataCanbus.sCanbusId == 65816 || DataCanbus.sCanbusId == 196888 || DataCanbus.sCanbusId == 262424 || DataCanbus.sCanbusId == 407 || DataCanbus.sCanbusId == 65943) {
                            // A nonzero byte 3 sends the matched key with 0; zero sends the
                            // remembered key with 1.
                            if ((data11_1 & 255) != 0) {
                                if (index < this.KeyCanKeyTable.length) {
                                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable[index][1], 0);
                                }
                            } else if (index <= this.KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                        }
                    } else if (data03_1 == 16 || data03_1 == 18) {
                        HandlerAnalysis.volPlus(data11_1 & 255);
                    } else {
                        HandlerAnalysis.volMinus(data11_1 & 255);
                    }
                    return;
                }
                return;
            case 82:
                // Bytes 2 and 3 form a big-endian 16-bit value, e.g. 0x12 and 0x34 give 4660.
                HandlerCanbus.update(U_CAR_TRACK_INFO, new int[]{((datas[off + 2] & 255) << 8) | (datas[off + 3] & 255)});
                return;
            case 85:
                if (DataCanbus.isAnalysisByServer()) {
                    // 255 is skipped; below 40 the value steps down from 1000 in tens, e.g. 35
                    // gives 950; 40 to 200 step up, e.g. 65 gives 1250; 201 to 254 leave tOut at
                    // 0.
                    int data04 = datas[off + 9] & 255;
                    if (data04 != 255) {
                        int tOut = 0;
                        if (data04 < 40) {
                            tOut = 1000 - ((40 - data04) * 10);
                        } else if (data04 >= 40 && data04 <= 200) {
                            tOut = ((data04 - 40) * 10) + 1000;
                        }
                        HandlerMain.tempOut(tOut);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Converts one radar byte using the stored message type. Type 1 with the listed canbus ids
     * maps 127 and 255 to 10 and otherwise divides by 10 and subtracts 2, e.g. 50 gives 3; type 1
     * with other ids maps 0 and 10 to 10 and otherwise subtracts 1. Any type other than 0 or 1
     * returns 0.
     */
    private int CarGetRadarDistance(int data) {
        int re;
        int re2 = 0;
        if (this.CarRadarMessageType == 1) {
            if (DataCanbus.sCanbusId == 259 || DataCanbus.sCanbusId == 65816 || DataCanbus.sCanbusId == 196888 || DataCanbus.sCanbusId == 262424 || DataCanbus.sCanbusId == 407 || DataCanbus.sCanbusId == 65943) {
                switch (data) {
                    case 127:
                    case 255:
                        re2 = 10;
                        break;
                    default:
                        re2 = (data / 10) - 2;
                        break;
                }
            } else {
                switch (data) {
                    case 0:
                    case 10:
                        re2 = 10;
                        break;
                    default:
                        re2 = data - 1;
                        break;
                }
            }
            return re2;
        } else if (this.CarRadarMessageType != 0) {
            return 0;
        } else {
            // Type 0 scales by the bar count with integer division: 4 bars multiply by 10/4 = 2,
            // 20 bars divide by 20/10 = 2, and 11 to 19 bars divide by 1. A bar count of 0 makes
            // 10 / CarRadarBarNum throw ArithmeticException.
            if (this.CarRadarBarNum <= 10) {
                re = data * (10 / this.CarRadarBarNum);
            } else {
                re = data / (this.CarRadarBarNum / 10);
            }
            return re;
        }
    }

    @Override
    public void in() {
        int type = DataCanbus.sCanbusId_H;
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        // Overrides the list assigned above: high id 1 keeps the same single entry, any other
        // value sets it to null.
        switch (type) {
            case 1:
                CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                break;
            default:
                CANBUS_INFO.mAppShow = null;
                break;
        }
        // The command ids that cmdAirToCanbus handles.
        CANBUS_INFO.mAirControlSupport = new int[]{33, 34, 35, 37, 38, 39, 41};
    }

    @Override
    public void out() {
    }

    /**
     * Sends the same air code twice, first with 1 and then with 0, as one pulse.
     */
    private void ControlAir(int type) {
        ToolkitDev.writeMcu(227, 113, 2, (byte) type, 1);
        ToolkitDev.writeMcu(227, 113, 2, (byte) type, 0);
    }

    @Override
    public void cmdAirToCanbus(int[] ints) {
        // Needs a command id and a requested state; shorter arrays are ignored.
        if (ints == null || ints.length < 2) {
            return;
        }
        // Most cases send a pulse only when the cached state in DataCanbus.DATA differs from the
        // requested one, so repeating a request already in effect sends nothing.
        switch (ints[0]) {
            case 33:
                if (ints[1] != 0) {
                    // DATA[21] is the same index that frame 16 publishes from the low four bits of
                    // byte 4; turning on sends code 8 only from 0, turning off sends code 10 from
                    // any nonzero value.
                    if (DataCanbus.DATA[21] == 0) {
                        ControlAir(8);
                        return;
                    }
                    return;
                } else if (DataCanbus.DATA[21] != 0) {
                    ControlAir(10);
                    return;
                } else {
                    return;
                }
            case 34:
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        ControlAir(8);
                        return;
                    }
                    return;
                } else if (DataCanbus.DATA[11] == 1) {
                    ControlAir(8);
                    return;
                } else {
                    return;
                }
            case 35:
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[13] == 0) {
                        ControlAir(1);
                        return;
                    }
                    return;
                } else if (DataCanbus.DATA[13] == 1) {
                    ControlAir(1);
                    return;
                } else {
                    return;
                }
            case 37:
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[16] == 0) {
                        ControlAir(5);
                        return;
                    }
                    return;
                } else if (DataCanbus.DATA[16] == 1) {
                    ControlAir(5);
                    return;
                } else {
                    return;
                }
            case 38:
                // Only exactly 1 or exactly 0 is acted on here.
                if (ints[1] == 1) {
                    if (DataCanbus.DATA[12] == 0) {
                        ControlAir(3);
                        return;
                    }
                    return;
                } else if (ints[1] == 0 && DataCanbus.DATA[12] == 1) {
                    ControlAir(3);
                    return;
                } else {
                    return;
                }
            case 39:
                // -1 sends code 6; every other value sends 7, with no state check.
                if (ints[1] == -1) {
                    ControlAir(6);
                    return;
                } else {
                    ControlAir(7);
                    return;
                }
            case 41:
                // No state check: nonzero sends 12, zero sends 13.
                if (ints[1] != 0) {
                    ControlAir(12);
                    return;
                } else {
                    ControlAir(13);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                if (intOk(ints, 1)) {
                    // Splits one int: the second byte becomes the command and the low byte the
                    // value after the byte casts, e.g. 0x0305 sends command 3 with value 5.
                    cmdCar(ints[0] >> 8, ints[0]);
                    return;
                }
                return;
            case 1:
                if (intOk(ints, 2)) {
                    // Raw air write with the caller's code and value, without the 1-then-0 pulse
                    // that ControlAir sends.
                    ToolkitDev.writeMcu(227, 113, 2, (byte) ints[0], ints[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void cmdCar(int what, int value) {
        ToolkitDev.writeMcu(227, -125, 2, (byte) what, (byte) value);
    }

    /**
     * False for null or for fewer than len elements.
     */
    private boolean intOk(int[] ints, int len) {
        return ints != null && ints.length >= len;
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int id, int updateCode) throws RemoteException {
        // Ids 0 to 98 get their current cached value pushed to the callback at once; other ids and
        // updateCode are ignored.
        if (id >= 0 && id < 99) {
            ModuleCallbackList.update(cb, id, new int[]{DataCanbus.DATA[id]});
        }
    }
}
