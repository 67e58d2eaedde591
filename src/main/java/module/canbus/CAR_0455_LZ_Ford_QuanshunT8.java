/*
 * Decodes incoming bus frames into key events, status values, radar readings and outside
 * temperature, and sends commands back to the MCU. onHandle dispatches on the command byte at
 * data[type] and reads fixed payload offsets from data[type+2] onward. Most fields go out through
 * HandlerCanbus.update under an integer id, key frames through HandlerAnalysis.keyEvent, and radar
 * and temperature through HandlerMain. Key tracking persists between frames in TemCanKey and
 * presstate, and front radar bytes persist in Type1Xp1Data. in() registers an ACC-on hook that
 * starts a repeating MCU write and out() removes it, while cmd forwards app requests to the MCU
 * and register replays stored values to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0455_LZ_Ford_QuanshunT8 extends CanbusBase {

    /**
     * Each of these ids is filled only by the 0x29, 0x31 or 0x65 branch of onHandle. For example,
     * U_CARINF_D29_T2_D1_B1 receives bit 1 of data[type+3] under sub-code 2 of frame 0x29. The
     * literal ids 0 to 65 used elsewhere in onHandle lie below this block.
     */
    public static final int U_CARINF_D29_T2_D1_B0 = 99;
    public static final int U_CARINF_D29_T2_D1_B1 = 98;
    public static final int U_CARINF_D29_T2_D6_D7 = 100;
    public static final int U_CARINF_D29_T2_D8_D10 = 101;
    public static final int U_CARINF_D29_T3_D1_B70 = 102;
    public static final int U_CARINF_D29_T3_D2_B70 = 103;
    public static final int U_CARINF_D29_T3_D3_B70 = 104;
    public static final int U_CARINF_D29_T3_D4_B70 = 105;
    public static final int U_CARINF_D29_T3_D5_B70 = 106;
    public static final int U_CARINF_D29_T3_D6_B70 = 107;
    public static final int U_CARINF_D29_T3_D7_B70 = 108;
    public static final int U_CARINF_D29_T3_D8_B70 = 109;
    public static final int U_CARINF_D29_T3_D9_B70 = 110;
    public static final int U_CARINF_D29_T4_D1_B70 = 111;
    public static final int U_CARINF_D29_T4_D2_D3 = 112;
    public static final int U_CARINF_D29_T4_D4_B70 = 113;
    public static final int U_CARSET_D31_D0_B30 = 115;
    public static final int U_CARSET_D31_D0_B74 = 114;
    public static final int U_CARSET_D31_D1_B0 = 123;
    public static final int U_CARSET_D31_D1_B1 = 122;
    public static final int U_CARSET_D31_D1_B2 = 121;
    public static final int U_CARSET_D31_D1_B3 = 120;
    public static final int U_CARSET_D31_D1_B4 = 119;
    public static final int U_CARSET_D31_D1_B5 = 118;
    public static final int U_CARSET_D31_D1_B6 = 117;
    public static final int U_CARSET_D31_D1_B7 = 116;
    public static final int U_CARSET_D31_D2_B6 = 125;
    public static final int U_CARSET_D31_D2_B7 = 124;
    public static final int U_CARSET_D31_D3_B74 = 126;
    public static final int U_CARSET_D65_T1_D1_B70 = 127;
    public static final int U_CARSET_D65_T1_D2_B70 = 128;
    public static final int U_CARSET_D65_T1_D3_D4 = 129;
    public static final int U_CARSET_D65_T1_D5_B70 = 130;
    public static final int U_CARSET_D65_T2_D1_B70 = 131;
    public static final int U_CARSET_D65_T2_D2_B70 = 132;
    public static final int U_CARSET_D65_T2_D3_D4 = 133;
    public static final int U_CARSET_D65_T2_D5_D6 = 134;
    public static final int U_CARSET_D65_T3_D1_B70 = 135;
    public static final int U_CARSET_D65_T3_D2_B70 = 136;
    public static final int U_CARSET_D65_T3_D3_B70 = 137;
    public static final int U_CARSET_D65_T3_D4_B70 = 138;
    public static final int U_CARSET_D65_T3_D5_B70 = 139;
    public static final int U_CARSET_D65_T4_D1_B70 = 140;
    public static final int U_CARSET_D65_T5_D1_B70 = 141;
    public static final int U_CARSET_D65_T5_D2_D3 = 142;
    public static final int U_CARSET_D65_T5_D4_D5 = 143;
    public static final int U_CARSET_D65_T6_D1_B7 = 144;
    public static final int U_CARSET_D65_T6_D2_B70 = 145;
    public static final int U_CARSET_D65_T7_D1_D2 = 146;
    public static final int U_CARSET_D65_T7_D3_D4 = 147;
    public static final int U_CARSET_D65_T8_D1_B70 = 148;
    public static final int U_CARSET_D65_T8_D2_D3 = 149;
    public static final int U_CARSET_D65_T8_D4_D5 = 150;
    public static final int U_CARSET_D65_T9_D1_B7 = 151;
    public static final int U_CARSET_D65_T9_D2_B70 = 152;
    public static final int U_CARSET_D65_TA_D1_B7 = 153;
    public static final int U_CARSET_D65_TA_D2_B70 = 154;
    /**
     * One past the highest id (154), so register answers for ids 0 to 154.
     */
    public static final int U_CNT_MAX = 155;
    /**
     * Row index into KeyCanKeyTable of the last matched key, used to send the closing event when a
     * state-0 frame arrives. The value 255 means none; it can never be a real row because the
     * table has 61 rows.
     */
    int TemCanKey = 255;
    /**
     * Raw key code of the most recent 0x20 frame.
     */
    int CanKey = 0;

    /**
     * Each row maps a raw key code from frame 0x20 (column 0) to the code handed to
     * HandlerAnalysis.keyEvent (column 1). Column-0 codes are distinct, so the search finds at
     * most one row. The codes 92 to 95 and 240 to 243 map to -1.
     */
    int[][] KeyCanKeyTable =
            new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3},
                    {5, 18}, {6, 12}, {7, 2}, {8, 13},
                    {9, 1}, {10, 26}, {11, 13}, {12, 6},
                    {14, 34}, {15, 35}, {16, 32}, {17, 33},
                    {18, 29}, {32, 49}, {33, 40}, {34, 41},
                    {35, 42}, {36, 43}, {37, 44}, {38, 45},
                    {39, 46}, {40, 47}, {41, 48}, {42, 50},
                    {43, 51}, {51, 13}, {52, 24}, {53, 22},
                    {54, 53}, {55, 9}, {56, 38}, {57, 18},
                    {61, 56}, {63, 0}, {72, 29}, {73, 32},
                    {74, 33}, {75, 34}, {76, 35}, {82, 3},
                    {83, 4}, {84, 11}, {86, 78}, {87, 58},
                    {89, 38}, {90, 12}, {91, 25}, {92, -1},
                    {93, -1}, {94, -1}, {95, -1}, {111, 54},
                    {134, 16}, {240, -1}, {241, -1}, {242, -1}, {243, -1}};
    /**
     * Last state byte seen for key 0x2a, starting at 0, so that key only reacts when its state
     * changes.
     */
    int presstate = 0;

    /**
     * data[type] is the command byte and payloads start at data[type+2]; data[type+1] is never
     * read. Only frame 0x30 uses len, so every other branch relies on the buffer holding its fixed
     * offsets. Unknown command bytes reach default and are ignored.
     */
    @Override
    public void onHandle(byte[] data, int type, int len) {
        switch (data[type]) {
            case 0x20:
                int i, j;
                // The key code is masked to 0..255, but state stays a signed byte, which is why
                // later tests mask it again with & 255.
                int key = data[type + 2] & 255;
                int state = data[type + 3];
                CanKey = key;
                // The linear search leaves i at the matching row, or at KeyCanKeyTable.length when
                // the code is absent. TemCanKey changes only on a match, so a release frame
                // carrying an unlisted code still finds the key pressed before.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey != KeyCanKeyTable[i][0]) {
                        continue;
                    }
                    if (CanKey != 0) {
                        TemCanKey = i;
                    }
                    break;
                }
                switch (CanKey) {
                    // the second byte gives how many steps to repeat
                    case 0xf0:
                        // For 0xf0 to 0xf3 the state byte is a count. With state 3, keyEvent(7, 0)
                        // is sent three times followed by one keyEvent(7, 1). With state 0, only
                        // the closing event goes out.
                        for (j = 0; j < (state & 255); j++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 0xf1:
                        for (j = 0; j < (state & 255); j++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
                    case 0xf2:
                        for (j = 0; j < (state & 255); j++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    case 0xf3:
                        for (j = 0; j < (state & 255); j++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    case 0x2a:
                        // Key 0x2a reacts only to transitions. Going from state 1 to 0 sends code
                        // 50, and going from state 1 to 2 sends code 63, each as a 0-then-1 pair.
                        // Any other change only updates presstate, and a repeated state sends
                        // nothing.
                        if (presstate != (state & 255)) {
                            if (state == 0 && presstate == 1) {
                                HandlerAnalysis.keyEvent(50, 0);
                                HandlerAnalysis.keyEvent(50, 1);
                            } else if (state == 0x2 && presstate == 1) {
                                HandlerAnalysis.keyEvent(63, 0);
                                HandlerAnalysis.keyEvent(63, 1);
                            }
                            // Recorded after the checks, so the next frame is compared with this
                            // one.
                            presstate = state;
                        }
                        break;
                    default:
                        // State 1 sends the row's target with 0 for the key in this frame. When
                        // the code had no row, i equals the table length and no event is sent.
                        if ((state & 255) == 1) {
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else if ((state & 255) == 0) {
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 255;
                        }
                        break;
                }
                break;
            case 0x21:
                int lf = data[type + 2] & 255;
                int lr = data[type + 3] & 255;
                int rf = data[type + 4] & 255;
                int rr = data[type + 5] & 255;
                int unit = data[type + 6] & 255;
                // Bits of the first byte, read high to low with bit 4 skipped, feed ids 10 to 14,
                // 16 and 65. Each value is wrapped in a one-element array.
                HandlerCanbus.update(10, new int[]{lf >> 7 & 1});
                HandlerCanbus.update(11, new int[]{lf >> 6 & 1});
                HandlerCanbus.update(12, new int[]{lf >> 5 & 1});
                HandlerCanbus.update(13, new int[]{lf >> 3 & 1});
                HandlerCanbus.update(14, new int[]{lf >> 2 & 1});
                HandlerCanbus.update(16, new int[]{lf >> 0 & 1});
                HandlerCanbus.update(65, new int[]{lf >> 1 & 1});


                // The top three bits of the second byte go to ids 18 to 20, and its low nibble (0
                // to 15) goes to id 21; bit 4 is not read.
                HandlerCanbus.update(18, new int[]{lr >> 7 & 1});
                HandlerCanbus.update(19, new int[]{lr >> 6 & 1});
                HandlerCanbus.update(20, new int[]{lr >> 5 & 1});
                HandlerCanbus.update(21, new int[]{lr & 15});

                // When the system property persist.fyt.reversetemp is true, the bytes at type+4
                // and type+5 swap roles, so id 27 is taken from type+5 and id 28 from type+4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    rf = data[type + 5] & 255;
                    rr = data[type + 4] & 255;
                }
                // Raw 127 maps to -3, raw 0 to -2, and any other value outside 32..62 to -1.
                // Values 32..62 map to five times the raw value, so raw 40 gives 200 and the valid
                // output spans 160 to 310. id 28 below uses the same mapping.
                switch (rf) {
                    case 127:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    default:
                        if (rf <= 31 || rf >= 63) {
                            HandlerCanbus.update(27, new int[]{-1});
                        } else {
                            HandlerCanbus.update(27, new int[]{rf * 5});
                        }
                        break;
                }
                switch (rr) {
                    case 127:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    default:
                        if (rr <= 31 || rr >= 63) {
                            HandlerCanbus.update(28, new int[]{-1});
                        } else {
                            HandlerCanbus.update(28, new int[]{rr * 5});
                        }
                        break;
                }

                // Only bits 2, 3 and 6 of the sixth byte are read, going to ids 53, 15 and 37.
                HandlerCanbus.update(53, new int[]{unit >> 2 & 1});

                HandlerCanbus.update(15, new int[]{unit >> 3 & 1});
                HandlerCanbus.update(37, new int[]{unit >> 6 & 1});

                // The outside temperature byte is read as two's complement. Values with bit 7 set
                // count down from the base by 256 minus the byte.
                int exttemp = data[type + 7] & 255;
                int rs = 0;
                // With persist.fyt.temperature set to 1, the base is 1320 and each step is 18. The
                // result is truncated to a multiple of 10 and flagged with bit 28 (0x10000000).
                // Byte 20 gives 1680, byte 3 gives 1374 and then 1370, and byte 0xF6 gives 1320 -
                // 10*18 = 1140.
                if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    if ((exttemp & 128) != 0) {
                        rs = 1320 - ((256 - exttemp) * 18);
                    } else {
                        rs = ((exttemp * 18) + 1320);
                    }
                    rs = (rs / 10) * 10;
                    rs |= 0x10000000;
                    rs &= 0xFFFFFFFF;
                } else {
                    // Otherwise the base is 1000 with steps of 10 and no flag bit, so byte 25
                    // gives 1250 and byte 0xF6 gives 900.
                    if ((exttemp & 128) != 0) {
                        rs = 1000 - ((256 - exttemp) * 10);
                    } else {
                        rs = ((exttemp & 255) * 10 + 1000);
                    }
                }
                HandlerMain.tempOut2(rs);
                break;
            case 0x22:
                // The four rear sensor bytes, type+2 to type+5, each go through
                // CarGetRadarDistance34. Unlike the front branch, nothing here compares them with
                // earlier frames or shows the radar.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[type + 2]));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(data[type + 3]));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(data[type + 4]));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[type + 5]));
                break;
            case 0x23:
                // The raw front bytes are masked to 0..255 for the comparison below. The distance
                // calls further down still receive the original signed bytes.
                int r1 = data[type + 2] & 255;
                int r2 = data[type + 3] & 255;
                int r3 = data[type + 4] & 255;
                int r4 = data[type + 5] & 255;
                // All four bytes zero sends radar(0). Otherwise radar(1) is sent, radarnum is set
                // to 4 and the CONTROL_CAR_RADAR tick is added, but only when at least one byte
                // changed since the previous frame and DataMain.sHostBackcar is 0. Repeated
                // identical frames trigger nothing.
                if (r1 == 0 && r2 == 0 && r3 == 0 && r4 == 0) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != r1 || Type1Xp1Data.RadarFml != r2 || Type1Xp1Data.RadarFmr != r3 || Type1Xp1Data.RadarFr != r4) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // Stored after the comparison and in every branch, including all-zero frames, so
                // the next frame is compared with this one.
                Type1Xp1Data.RadarFl = r1;
                Type1Xp1Data.RadarFml = r2;
                Type1Xp1Data.RadarFmr = r3;
                Type1Xp1Data.RadarFr = r4;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(data[type + 2]));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance34(data[type + 3]));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance34(data[type + 4]));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(data[type + 5]));
                break;
            case 0x24:
                // Bits 6 and 7 swap between ids 1 and 2 when DataCanbus.sDriverOnRight is
                // non-zero. Bits 4, 5, 3 and 2 go to ids 3, 4, 5 and 0 either way.
                int cmd = data[type + 2] & 0xff;
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{cmd >> 6 & 1});
                    HandlerCanbus.update(2, new int[]{cmd >> 7 & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{cmd >> 7 & 1});
                    HandlerCanbus.update(2, new int[]{cmd >> 6 & 1});
                }
                HandlerCanbus.update(3, new int[]{cmd >> 4 & 1});
                HandlerCanbus.update(4, new int[]{cmd >> 5 & 1});
                HandlerCanbus.update(5, new int[]{cmd >> 3 & 1});
                HandlerCanbus.update(0, new int[]{cmd >> 2 & 1});
                // Bits 2 and 3 of data[type+6] are passed with a third argument of 0. Masking with
                // 1 after the shift makes the sign of the byte irrelevant.
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[type + 6] >> 2 & 1, data[type + 6] >> 3 & 1, 0);
                break;
            case 0x30:
                // Builds a string from len - 2 bytes starting at type+2, using the platform
                // default charset. So type + len must not exceed data.length.
                HandlerCanbus.canbusVer(new String(data, type + 2, len - 2));
                break;
            case 0x29:
                // A sub-code byte selects the layout; sub-codes other than 2, 3 and 4 update
                // nothing.
                cmd = data[type + 2] & 0xff;
                switch (cmd) {
                    case 2:
                        HandlerCanbus.update(U_CARINF_D29_T2_D1_B1, new int[]{data[type + 3] >> 1 & 1});
                        HandlerCanbus.update(U_CARINF_D29_T2_D1_B0, new int[]{data[type + 3] >> 0 & 1});
                        // A 16-bit little-endian value from type+8 (low) and type+9 (high).
                        // Masking with 0xFF00 after the shift strips the sign extension of a
                        // negative byte; bytes 0x34 and 0x12 give 0x1234 (4660).
                        HandlerCanbus.update(U_CARINF_D29_T2_D6_D7, new int[]{data[type + 9] << 8 & 0xFF00 | data[type + 8] & 0xFF});
                        // A 24-bit big-endian value from type+10 (high) through type+12 (low);
                        // bytes 0x01, 0x02, 0x03 give 0x010203 (66051).
                        HandlerCanbus.update(U_CARINF_D29_T2_D8_D10, new int[]{(data[type + 10] << 16 & 0xFF0000 | data[type + 11] << 8 & 0xFF00 | data[type + 12] & 0xFF)});
                        break;
                    case 3:
                        // Nine bytes, type+3 through type+11, pass through as unsigned values
                        // 0..255.
                        HandlerCanbus.update(U_CARINF_D29_T3_D1_B70, new int[]{data[type + 3] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D2_B70, new int[]{data[type + 4] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D3_B70, new int[]{data[type + 5] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D4_B70, new int[]{data[type + 6] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D5_B70, new int[]{data[type + 7] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D6_B70, new int[]{data[type + 8] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D7_B70, new int[]{data[type + 9] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D8_B70, new int[]{data[type + 10] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T3_D9_B70, new int[]{data[type + 11] & 255});
                        break;
                    case 4:
                        HandlerCanbus.update(U_CARINF_D29_T4_D1_B70, new int[]{data[type + 3] & 255});
                        HandlerCanbus.update(U_CARINF_D29_T4_D4_B70, new int[]{data[type + 6] & 255});
                        // Bytes at type+4 (low) and type+5 (high) form a little-endian 16-bit
                        // value.
                        HandlerCanbus.update(U_CARINF_D29_T4_D2_D3, new int[]{data[type + 5] << 8 & 0xFF00 | data[type + 4] & 0xFF});
                        break;
                }
                break;
            case 0x31:
                // High and low nibbles of the first payload byte go to separate ids. The & 0xf
                // removes the sign bits a negative byte carries into the shift.
                HandlerCanbus.update(U_CARSET_D31_D0_B74, new int[]{data[type + 2] >> 4 & 0xf});
                HandlerCanbus.update(U_CARSET_D31_D0_B30, new int[]{data[type + 2] >> 0 & 0xf});

                // Each bit of the second byte gets its own id, with ids rising as bit numbers
                // fall: bit 7 goes to 116 and bit 0 to 123.
                HandlerCanbus.update(U_CARSET_D31_D1_B7, new int[]{data[type + 3] >> 7 & 1});
                HandlerCanbus.update(U_CARSET_D31_D1_B6, new int[]{data[type + 3] >> 6 & 1});
                HandlerCanbus.update(U_CARSET_D31_D1_B5, new int[]{data[type + 3] >> 5 & 1});
                HandlerCanbus.update(U_CARSET_D31_D1_B4, new int[]{data[type + 3] >> 4 & 1});
                HandlerCanbus.update(U_CARSET_D31_D1_B3, new int[]{data[type + 3] >> 3 & 1});
                HandlerCanbus.update(U_CARSET_D31_D1_B2, new int[]{data[type + 3] >> 2 & 1});
                HandlerCanbus.update(U_CARSET_D31_D1_B1, new int[]{data[type + 3] >> 1 & 1});
                HandlerCanbus.update(U_CARSET_D31_D1_B0, new int[]{data[type + 3] >> 0 & 1});

                // Only bits 7 and 6 of the third byte and the high nibble of the fourth byte are
                // read.
                HandlerCanbus.update(U_CARSET_D31_D2_B7, new int[]{data[type + 4] >> 7 & 1});
                HandlerCanbus.update(U_CARSET_D31_D2_B6, new int[]{data[type + 4] >> 6 & 1});

                HandlerCanbus.update(U_CARSET_D31_D3_B74, new int[]{data[type + 5] >> 4 & 0xf});
                break;
            case 0x35:


                // Forwards the two raw signed bytes at type+2 and type+3 together with true and
                // 0x1200; HandguijNew decides how they are used.
                HandlerCanbus.HandguijNew(data[type + 2], data[type + 3],true,0x1200);
                break;

            case 0x65:

                // Sub-codes 1 to 10 each fill their own ids; any other sub-code leaves the switch
                // with no update.
                cmd = data[type + 2] & 0xff;
                switch (cmd) {

                    case 1:
                        HandlerCanbus.update(U_CARSET_D65_T1_D1_B70, new int[]{data[type + 3] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T1_D2_B70, new int[]{data[type + 4] & 0xff});
                        // Little-endian pair: data[type+6] is the high byte and data[type+5] the
                        // low byte. Sub-codes 5 and 7 and the first pair of sub-code 2 use the
                        // same order.
                        HandlerCanbus.update(U_CARSET_D65_T1_D3_D4, new int[]{(data[type + 6] << 8) & 0xff00 | data[type + 5] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T1_D5_B70, new int[]{data[type + 7] & 0xff});

                        break;
                    case 2:
                        HandlerCanbus.update(U_CARSET_D65_T2_D1_B70, new int[]{data[type + 3] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T2_D2_B70, new int[]{data[type + 4] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T2_D3_D4, new int[]{((data[type + 6] << 8) & 0xff00) | (data[type + 5] & 0xff)});
                        // Big-endian pair, unlike the one above: data[type+7] is the high byte and
                        // data[type+8] the low byte, as in sub-code 8. Bytes 0x01 and 0x2C give
                        // 300.
                        HandlerCanbus.update(U_CARSET_D65_T2_D5_D6, new int[]{((data[type + 7] << 8) & 0xff00) | (data[type + 8] & 0xff)});
                        break;
                    case 3:
                        HandlerCanbus.update(U_CARSET_D65_T3_D1_B70, new int[]{data[type + 3] & 255});
                        HandlerCanbus.update(U_CARSET_D65_T3_D2_B70, new int[]{data[type + 4] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T3_D3_B70, new int[]{data[type + 5] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T3_D4_B70, new int[]{data[type + 6] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T3_D5_B70, new int[]{data[type + 7] & 0xff});
                        break;
                    case 4:
                        HandlerCanbus.update(U_CARSET_D65_T4_D1_B70, new int[]{data[type + 3] & 255});
                        break;
                    case 5:
                        HandlerCanbus.update(U_CARSET_D65_T5_D1_B70, new int[]{data[type + 3] & 255});
                        HandlerCanbus.update(U_CARSET_D65_T5_D2_D3, new int[]{(data[type + 5] << 8) & 0xff00 | (data[type + 4] & 0xff)});
                        HandlerCanbus.update(U_CARSET_D65_T5_D4_D5, new int[]{(data[type + 7] << 8) & 0xff00 | (data[type + 6] & 0xff)});
                        break;
                    case 6:
                        // Only bit 7 of data[type+3] is read here, as in sub-codes 9 and 10.
                        HandlerCanbus.update(U_CARSET_D65_T6_D1_B7, new int[]{data[type + 3] >> 7 & 1});
                        HandlerCanbus.update(U_CARSET_D65_T6_D2_B70, new int[]{data[type + 4] & 0xff});
                        break;
                    case 7:
                        HandlerCanbus.update(U_CARSET_D65_T7_D1_D2, new int[]{(data[type + 4] << 8) & 0xff00 | data[type + 3] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T7_D3_D4, new int[]{(data[type + 6] << 8) & 0xff00 | data[type + 5] & 0xff});
                        break;
                    case 8:
                        HandlerCanbus.update(U_CARSET_D65_T8_D1_B70, new int[]{data[type + 3] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T8_D2_D3, new int[]{(data[type + 4] << 8) & 0xff00 | data[type + 5] & 0xff});
                        HandlerCanbus.update(U_CARSET_D65_T8_D4_D5, new int[]{(data[type + 6] << 8) & 0xff00 | data[type + 7] & 0xff});
                        break;
                    case 9:
                        HandlerCanbus.update(U_CARSET_D65_T9_D1_B7, new int[]{data[type + 3] >> 7 & 1});
                        HandlerCanbus.update(U_CARSET_D65_T9_D2_B70, new int[]{data[type + 4] & 0xff});
                        break;
                    case 10:
                        HandlerCanbus.update(U_CARSET_D65_TA_D1_B7, new int[]{data[type + 3] >> 7 & 1});
                        HandlerCanbus.update(U_CARSET_D65_TA_D2_B70, new int[]{data[type + 4] & 0xff});
                        break;

                }
                break;
            default:
                break;
        }
    }

    /**
     * Hooks mAccOnOff to ACC-on notifications with argument 0x1, then fills CANBUS_INFO with one
     * app package and the existence flags. Rotating is 0; door, air, outside temperature and air
     * control are 1.
     */
    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 0x1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 1;
    }

    /**
     * Removes the ACC hook and the CONTROL_CAR_ACCON tick, so no more ACC writes follow; Recvflag
     * keeps its current value.
     */
    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    /**
     * Countdown shared by the two runnables below: mAccOnOff sets it to 5 and each tick run
     * decrements it.
     */
    int Recvflag = 0;
    /**
     * Runs on each ACC-on notification. Adding the tick and resetting the count to 5 restarts the
     * sequence even if one is under way.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first, so starting from 5 the writes happen on four runs (counts
            // 4 to 1). The fifth run removes the tick and restores 5 for the next ACC-on.
            Recvflag--;
            if (Recvflag > 0) {
                // Each run sends the current DataMain.sAccOn under 0xE3/0x81. While sAccOn is 1,
                // it also sends 0x30, 0 under 0x90, the same bytes cmd code 2 sends for ints
                // {0x30, 0}.
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0);

                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    /**
     * Codes 0 to 3 forward ints[0] and ints[1] to the MCU with 0xE3, a sub-command (0xC7, 0xC6,
     * 0x90 or 0xF0) and length 2. Null ints or fewer than two elements send nothing. Elements past
     * the second, and the floats and strings arrays, are ignored, as are other codes.
     */
    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (code) {
            case 0:
                if ((ints != null) && (ints.length > 1)) {
                    ToolkitDev.writeMcu(0xE3, 0xC7, 2, ints[0], ints[1]);
                }

                break;
            case 1:
                if ((ints != null) && (ints.length > 1)) {
                    ToolkitDev.writeMcu(0xE3, 0xC6, 2, ints[0], ints[1]);
                }
                break;
            case 2:
                if ((ints != null) && (ints.length > 1)) {
                    ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
                }
                break;
            case 3:
                if ((ints != null) && (ints.length > 1)) {
                    ToolkitDev.writeMcu(0xE3, 0xf0, 2, ints[0], ints[1]);
                }
                break;
        }

    }

    /**
     * Returns null for every code and argument.
     */
    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    /**
     * Pushes the stored DataCanbus.DATA value for code straight to the new callback, so it starts
     * with the latest state. Codes outside 0..154 are ignored, and the update argument is not
     * read.
     */
    @Override
    public void register(IModuleCallback callback, int code, int update) throws RemoteException {
        if ((code >= 0) && (code < U_CNT_MAX))
            ModuleCallbackList.update(callback, code, new int[]{DataCanbus.DATA[code]});

    }

}
