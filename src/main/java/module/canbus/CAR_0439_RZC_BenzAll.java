/*
 * Decodes frames coming from the vehicle bus interface and turns them into key events, page jumps,
 * radar distances and numbered values published through HandlerCanbus.update, HandlerMain and
 * callback lists. It also sends frames back through ToolkitDev.writeMcu: clock, vehicle type, the
 * current source and now-playing text, and the commands that arrive through cmd(). in() chooses
 * from DataCanbus.sCanbusId which periodic ticks and event listeners to register, and out()
 * removes every one of them. Across calls the class keeps state: the last pressed index for each
 * key table, the last front radar bytes, the last reverse byte, the recguij flag and a
 * voice-control setting saved in shared preferences. register() replays the current
 * DataCanbus.DATA value so a new listener starts in sync.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0439_RZC_BenzAll extends CanbusBase {
    /**
     * Update ids published by onHandle and replayed by register; the ids run from 101 upward, with
     * U_CNT_MAX one past the last, and every HandlerCanbus.update in this class that uses a name
     * uses one of these.
     */
    public static final int U_CARINF_D1_D1_B70 = 101;
    public static final int U_CARINF_D2_D1_B70 = 102;
    public static final int U_CARINF_D2_D2_B70 = 103;
    public static final int U_CARINF_D2_D3_B70 = 104;
    public static final int U_CARINF_D3_D1_B70 = 105;
    public static final int U_CARINF_D3_D2_B70 = 106;
    public static final int U_CARINF_D41_D80_B70 = 107;
    public static final int U_CARSET_D41_D80_D3_B70 = 108;
    public static final int U_CARSET_D41_D80_D4_B70 = 109;
    public static final int U_CARSET_D41_D03_D1_D2 = 110;
    public static final int U_CARSET_D41_D03_D3_D4 = 111;
    public static final int U_CARSET_D41_D03_D5_D6 = 112;
    public static final int U_CARSET_D41_D03_D7_D8 = 113;
    public static final int U_CARSET_D41_D03_D9_D10 = 114;
    public static final int U_CARSET_D2_D4_B70 = 115;
    public static final int U_CARSET_D2_D5_B70 = 116;
    public static final int U_CARSET_D4_D1_B70 = 117;
    public static final int U_CARSET_D4_D2_B70 = 118;
    public static final int U_CARSET_D4_D3_B70 = 119;
    public static final int U_CARSET_D4_D4_B70 = 120;
    public static final int U_CARSET_D4_D5_B70 = 121;
    public static final int U_CARSET_D5_D1_B70 = 122;
    public static final int U_CARSET_D5_D2_B70 = 123;
    public static final int U_CARSET_D5_D3_B70 = 124;
    public static final int U_CARSET_D6_D1_B70 = 125;
    public static final int U_CARSET_D6_D2_B70 = 126;
    public static final int U_CARSET_D7_D1_B70 = 127;
    public static final int U_CARSET_D8_D1_B70 = 128;
    public static final int U_CARSET_D9_D1_B70 = 129;
    public static final int U_CARSET_D9_D2_B70 = 130;
    public static final int U_CARSET_D9_D3_B70 = 131;
    public static final int U_CARSET_DA_D1_B70 = 132;
    public static final int U_CARSET_DA_D2_B70 = 133;
    public static final int U_CARSET_DA_D3_B70 = 134;
    public static final int U_CARSET_DA_D4_B70 = 135;
    public static final int U_CARINF_D41_D02_D3_D5 = 136;
    public static final int U_CARSET_D41_D85_D1_B70 = 137;
    public static final int U_CARSET_D41_D80_D5_B70 = 138;
    public static final int U_CARSET_D41_D80_D6_B70 = 139;
    public static final int U_CARSET_D41_DA8_D1_B4 = 140;
    public static final int U_CARSET_D41_DA8_D1_B3 = 141;
    public static final int U_CARSET_D41_DA8_D1_B2 = 142;
    public static final int U_CARSET_D41_DA8_D1_B1 = 143;
    public static final int U_CARSET_D41_DA8_D1_B0 = 144;
    public static final int U_CARSET_D41_DA8_D2_B70 = 145;
    public static final int U_CARSET_D41_DA8_D3_B70 = 146;
    public static final int U_CARSET_D41_D03_D11_B70 = 147;
    public static final int U_CARSET_D41_D03_D12_B70 = 148;
    public static final int U_CARSET_D4_D6_B70 = 149;
    public static final int U_CARSET_D4_D7_B70 = 150;
    public static final int U_CARSET_D4_D8_B70 = 151;
    public static final int U_CARSET_D9_D4_B70 = 152;
    public static final int U_CARSET_D9_D5_B70 = 153;
    public static final int U_CARSET_D9_D6_B70 = 154;
    public static final int U_CARSET_D9_D7_B70 = 155;
    public static final int U_CARSET_DB_D1_B70 = 156;
    public static final int U_CARSET_DB_D2_B70 = 157;
    public static final int U_CARSET_DB_D3_B70 = 158;
    public static final int U_CARSET_DB_D4_B70 = 159;
    public static final int U_CARINF_UBACK_STATE = 160;
    public static final int U_CARSET_DC_D1_B70 = 161;
    public static final int U_CAR_VOICE_ANDROID = 162;
    /**
     * Exclusive upper bound checked in register(), so ids 0 to 162 can be replayed to a new
     * callback and anything higher is ignored.
     */
    public static final int U_CNT_MAX = 163;

    /**
     * Ids below the U_CARINF block, still under U_CNT_MAX and so also covered by register(); frame
     * 0x25 fills U_CARASSIST_STATUS and U_RADARBEEP_STATUS.
     */
    public static final int U_CARASSIST_BEGIN = 98;
    public static final int U_CARASSIST_STATUS = 99;
    public static final int U_RADARBEEP_STATUS = 100;

    /**
     * Key state for frame 0x20: CanKey holds the last raw code and TemCanKey the table index of
     * the last nonzero code found, or 0xFF once a release has been sent.
     */
    int CanKey = 0x0;
    int TemCanKey = 0x0;
    // {canbus key code, key event code}
    int[][]
            KeyCanKeyTable = {
            {0x01, 7}, {0x02, 8}, {0x03, 3}, {0x04, 4}, {0x05, 18}, {0x06, 26}, {0x07, 2},
            {0x08, 13}, {0x09, 6}, {0x0A, 12}, {0x0B, 5}, {0x0c, 34}, {0x0d, 35}, {0x0e, 32}, {0x0f, 33}, {0x10, 5}, {0x11, 29}, {0x12, 1}
    };
    /**
     * Second key path, used by frame 0x27, with its own last code and last index so that releases
     * on one path never touch the other path's pressed key.
     */
    int CanKey3 = 0x0;
    int TemCanKey3 = 0x0;
    int[][]
            KeyCanKeyTable3 = {
            {0x01, 3}, {0x02, 4}, {0x03, 34}, {0x04, 35}, {0x05, 32}, {0x06, 33}, {0x07, 29}, {0x08, 5}, {0x09, 6}, {0x0a, 25}, {0x0b, 25}
            , {0x10, 34}, {0x11, 35}, {0x12, 32}, {0x13, 33}, {0x20, 31}, {0x21, 30}
    };
    /**
     * Third key path, used by frame 0x29 with sub-type 1; entries mapped to -1 are forwarded to
     * HandlerAnalysis.keyEvent as -1 when pressed.
     */
    int CanKey2 = 0x0;
    int TemCanKey2 = 0x0;
    int[][]
            KeyCanKeyTable2 = {
            {0x01, 7}, {0x02, 8}, {0x03, 3}, {0x04, 4}, {0x05, 18}, {0x07, 1}, {0x08, 24}, {0x09, 25}, {0x0a, 12}
            , {0x0b, -1}, {0x0c, -1}
            , {0x0d, 55}, {0x0e, -1}, {0x0f, 54}
            , {0x10, 34}, {0x11, 35}, {0x12, 32}, {0x13, 33}
            , {0x14, 29}, {0x15, 6}, {0x16, 5}
    };
    /**
     * Last reverse byte from frame 0x40, starting at 0; the page jump only runs when a frame
     * brings a different value.
     */
    int mbackCar = 0;
    /**
     * Set when frame 0x40 opens the car or AUX page; only then does a later value of 1 send key 6
     * to leave that page, so a page the user opened is left alone.
     */
    private boolean iJumppage = false;

    @Override
    public void onHandle(byte[] data, int start, int len) {
        // data[start] selects the frame type and payload bytes begin at start + 2; no branch reads
        // data[start + 1]. Branches read fixed offsets without checking len, so each frame type
        // must carry at least as many bytes as its branch reads. Unknown types fall to default and
        // are dropped.
        switch (data[start]) {
            case 0x06:

                // Bytes are widened to int with sign extension, so a byte of 0x90 becomes -112;
                // the bit fields below stay correct because each shift is followed by a mask.
                int Value0 = data[start + 2];
                int Value1 = data[start + 3];
                int Value2 = data[start + 4];
                int Value3 = data[start + 5];

                HandlerCanbus.update(42, new int[]{Value0 >> 7 & 0x01});
                // For these two ids the value for update 43 comes from bit 5 of the first byte;
                // every other id uses bit 3.
                if ((DataCanbus.sCanbusId == 6291911) || (DataCanbus.sCanbusId == 6488519)) {
                    HandlerCanbus.update(43, new int[]{Value0 >> 5 & 0x01});
                } else {
                    HandlerCanbus.update(43, new int[]{Value0 >> 3 & 0x01});
                }

                HandlerCanbus.update(55, new int[]{Value0 >> 4 & 0x01});
                HandlerCanbus.update(48, new int[]{Value0 >> 2 & 0x01});
                HandlerCanbus.update(46, new int[]{Value0 >> 1 & 0x01});
                HandlerCanbus.update(47, new int[]{Value0 >> 0 & 0x01});
                HandlerCanbus.update(81, new int[]{Value1 >> 4 & 0x01});
                HandlerCanbus.update(84, new int[]{Value1 >> 7 & 0x01});
                HandlerCanbus.update(82, new int[]{Value1 >> 6 & 0x01});
                HandlerCanbus.update(83, new int[]{Value1 >> 5 & 0x01});
                // The low four bits form one value from 0 to 15; the masks above take bits 7 to 4
                // of the same byte.
                HandlerCanbus.update(44, new int[]{Value1 >> 0 & 0x0f});
                // 0 and 0xFE are reported as the special values -2 and -3
                if ((Value2 & 0xff) == 0) {
                    HandlerCanbus.update(40, new int[]{-2});
                } else if ((Value2 & 0xff) == 0xfe) {
                    HandlerCanbus.update(40, new int[]{-3});
                } else {
                    // Other values go out signed: 0x01 to 0x7F keep their value, while 0x80 to
                    // 0xFD and 0xFF arrive negative, so 0xFF gives -1.
                    HandlerCanbus.update(40, new int[]{Value2});
                }
                if ((Value3 & 0xff) == 0) {
                    HandlerCanbus.update(41, new int[]{-2});
                } else if ((Value3 & 0xff) == 0xfe) {
                    HandlerCanbus.update(41, new int[]{-3});
                } else {
                    HandlerCanbus.update(41, new int[]{Value3});
                }
                break;
            case 0x20: {
                // The first byte is the key code and the second the press state, where 0 means
                // released and anything else pressed.
                int CanbusKey1 = data[start + 2] & 0xFF;
                int CanbusKey2 = data[start + 3] & 0xFF;

                CanKey = CanbusKey1 & 0xFF;
                int i;
                // After the loop i is the matching row, or the table length when the code is
                // absent. TemCanKey changes only for a nonzero code that is found, so a release
                // frame carrying code 0 leaves the last pressed row in place for the release
                // below.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                switch (CanKey) {
                    // When voice control is 1, codes 0x01, 0x02 and 0x0A send a full press and
                    // release pair on a state byte of 1; otherwise these codes send nothing.
                    case 0x01:
                        if (mCarVoiceAndroid == 1 && CanbusKey2 == 0x1) {
                            HandlerAnalysis.keyEvent(7, 0);
                            HandlerAnalysis.keyEvent(7, 1);
                        }
                        break;
                    case 0x02:
                        if (mCarVoiceAndroid == 1 && CanbusKey2 == 0x1) {
                            HandlerAnalysis.keyEvent(8, 0);
                            HandlerAnalysis.keyEvent(8, 1);
                        }
                        break;
                    case 0x0A:
                        if (mCarVoiceAndroid == 1 && CanbusKey2 == 0x1) {
                            HandlerAnalysis.keyEvent(12, 0);
                            HandlerAnalysis.keyEvent(12, 1);
                        }
                        break;
                    // Trace: code 0x05 pressed gives i = 4 and keyEvent(18, 0); a later frame with
                    // state 0 sends keyEvent(18, 1) from the saved row 4 and then clears
                    // TemCanKey. Codes not in the table are not forwarded when pressed.
                    default:
                        if (CanbusKey2 != 0x00) {
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else {
                            // key released: send the release of the last pressed key
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            // 0xFF means nothing is pressed; it is larger than the table length,
                            // so a second release frame sends nothing.
                            TemCanKey = 0xFF;
                        }
                        break;
                }
                break;
            }
            case 0x21:

                // Climate frame: five state bytes start at start + 2, with two more flag bytes
                // read directly at start + 7 and start + 8.
                int Value0_33 = data[start + 2];
                int Value1_33 = data[start + 3];
                int Value2_33 = data[start + 4];
                int Value3_33 = data[start + 5];
                int Value4_33 = data[start + 6];

                HandlerCanbus.update(10, new int[]{Value0_33 >> 7 & 0x01});
                HandlerCanbus.update(11, new int[]{Value0_33 >> 6 & 0x01});
                HandlerCanbus.update(12, new int[]{Value0_33 >> 5 & 0x01});
                HandlerCanbus.update(13, new int[]{Value0_33 >> 4 & 0x01});
                HandlerCanbus.update(53, new int[]{Value0_33 >> 3 & 0x01});
                HandlerCanbus.update(14, new int[]{Value0_33 >> 2 & 0x01});
                HandlerCanbus.update(15, new int[]{Value0_33 >> 1 & 0x01});
                HandlerCanbus.update(38, new int[]{Value0_33 >> 0 & 0x01});
                // Update 77 takes the top three bits of the second byte as one value, while
                // updates 18 to 20 send the same bits one at a time.
                HandlerCanbus.update(77, new int[]{Value1_33 >> 5 & 0x7});
                HandlerCanbus.update(18, new int[]{Value1_33 >> 7 & 0x01});
                HandlerCanbus.update(19, new int[]{Value1_33 >> 6 & 0x01});
                HandlerCanbus.update(20, new int[]{Value1_33 >> 5 & 0x01});
                HandlerCanbus.update(49, new int[]{data[start + 7] >> 5 & 0x01});

                HandlerCanbus.update(21, new int[]{Value1_33 >> 0 & 0x0f});
                // swap left and right temperature when configured
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // The swap has to happen before the temperature checks below so that the 0 and
                    // 0xFE rules apply to the swapped values.
                    Value2_33 = data[start + 5];
                    Value3_33 = data[start + 4];
                }
                // Bit 3 of byte start + 7 is added to both temperatures as a half step, so raw
                // 0x24 with the bit set sends 37; the same bit also goes out alone as update 56.
                int num = data[start + 7] >> 3 & 0x01;
                if ((Value2_33 & 0xff) == 0) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if ((Value2_33 & 0xff) == 0xfe) {
                    HandlerCanbus.update(27, new int[]{-3});

                } else {
                    HandlerCanbus.update(27, new int[]{Value2_33 + num});
                }
                if ((Value3_33 & 0xff) == 0) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if ((Value3_33 & 0xff) == 0xfe) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else {
                    HandlerCanbus.update(28, new int[]{Value3_33 + num});
                }
                // Byte start + 6 packs two 2-bit fields, bits 1 to 0 for update 29 and bits 3 to 2
                // for update 30.
                HandlerCanbus.update(29, new int[]{Value4_33 & 0x03});
                HandlerCanbus.update(30, new int[]{Value4_33 >> 2 & 0x03});
                HandlerCanbus.update(26,
                        new int[]{data[start + 7] >> 7 & 0x01});
                HandlerCanbus.update(37, new int[]{data[start + 7] >> 6 & 0x01});
                HandlerCanbus.update(33, new int[]{data[start + 7] >> 4 & 0x01});
                HandlerCanbus.update(56, new int[]{data[start + 7] >> 3 & 0x01});
                HandlerCanbus.update(52, new int[]{data[start + 7] >> 2 & 0x01});
                HandlerCanbus.update(64, new int[]{data[start + 7] >> 0 & 0x03});

                HandlerCanbus.update(22, new int[]{data[start + 8] >> 7 & 0x01});
                HandlerCanbus.update(23, new int[]{data[start + 8] >> 6 & 0x01});
                HandlerCanbus.update(24, new int[]{data[start + 8] >> 5 & 0x01});
                HandlerCanbus.update(50, new int[]{data[start + 8] >> 4 & 0x01});
                HandlerCanbus.update(25, new int[]{data[start + 8] >> 0 & 0x0f});
                break;
            case 0x22:
                int Value0_34 = data[start + 2];
                int Value1_34 = data[start + 3];
                int Value2_34 = data[start + 4];
                int Value3_34 = data[start + 5];

                // Rear radar: each byte from 1 to 7 is scaled by CarGetRadarDistance before it
                // reaches HandlerMain.
                HandlerMain.radarRl(CarGetRadarDistance(Value0_34 & 0xFF));
                HandlerMain.radarRml(CarGetRadarDistance(Value1_34 & 0xFF));
                HandlerMain.radarRmr(CarGetRadarDistance(Value2_34 & 0xFF));
                HandlerMain.radarRr(CarGetRadarDistance(Value3_34 & 0xFF));
                break;
            case 0x23:
                int Value0_35 = data[start + 2];
                int Value1_35 = data[start + 3];
                int Value2_35 = data[start + 4];
                int Value3_35 = data[start + 5];

                // When all four bytes are zero the radar view is hidden. When any byte differs
                // from the stored one and the car is not reversing, the view is shown and a
                // one-second tick is started with radarnum set to 4. When nothing has changed no
                // show request is sent.
                if (Value0_35 == 0 && Value1_35 == 0 && Value2_35 == 0 && Value3_35 == 0) {
                    HandlerMain.radar(0x00);
                } else if ((Type1Xp1Data.RadarFl != Value0_35) || (Type1Xp1Data.RadarFml != Value1_35)
                        || (Type1Xp1Data.RadarFmr != Value2_35) || (Type1Xp1Data.RadarFr != Value3_35)) {
                    // front radar changed: show it unless reversing
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(0x01);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The bytes are stored only after the comparison, so the next frame compares
                // against this one; swapping these steps would make every frame look unchanged.
                Type1Xp1Data.RadarFl = Value0_35;
                Type1Xp1Data.RadarFml = Value1_35;
                Type1Xp1Data.RadarFmr = Value2_35;
                Type1Xp1Data.RadarFr = Value3_35;

                HandlerMain.radarFl(CarGetRadarDistance(Value0_35 & 0xFF));
                HandlerMain.radarFml(CarGetRadarDistance(Value1_35 & 0xFF));
                HandlerMain.radarFmr(CarGetRadarDistance(Value2_35 & 0xFF));
                HandlerMain.radarFr(CarGetRadarDistance(Value3_35 & 0xFF));
                break;
            case 0x25:
                int Value0_39 = data[start + 2];
                // Bit 1 of the byte goes to the assist status and bit 0 to the beep status.
                HandlerCanbus.update(U_CARASSIST_STATUS, new int[]{Value0_39 >> 1 & 0x1});
                HandlerCanbus.update(U_RADARBEEP_STATUS, new int[]{Value0_39 >> 0 & 0x1});
                break;
            case 0x26:
                // ignored once the 0x7D/0x08 frames have been received
                if (!recguij) {
                    // Once recguij is set by frame 0x7D sub-type 0x08, this frame is ignored from
                    // then on; no code in this class sets the flag back to false.
                    HandlerCanbus.HandguijNew4(data[start + 2], data[start + 3], false, 540);
                }
                break;
            case 0x27:
                int Value0_46 = data[start + 2];
                int Value1_46 = data[start + 3];

                // Same press and release scheme as frame 0x20, using the third table and its own
                // last index.
                CanKey3 = Value0_46 & 0xff;
                int j;
                for (j = 0; j < KeyCanKeyTable3.length; j++) {
                    if (CanKey3 == KeyCanKeyTable3[j][0]) {
                        if (CanKey3 != 0) {
                            TemCanKey3 = j;
                        }
                        break;
                    }
                }
                switch (Value0_46 & 0xFF) {
                    // For 0x20 and 0x21 the second byte is a step count rather than a state. A
                    // count of 3 sends keyEvent(31, 0) three times and then a single keyEvent(31,
                    // 1); a count of 0 sends only the release.
                    case 0x20:
                        for (int i = 0; i < (Value1_46 & 0xff); i++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    case 0x21:
                        for (int i = 0; i < (Value1_46 & 0xff); i++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    // Other codes follow the table: a nonzero state presses the mapped key and a
                    // zero state releases the last pressed row.
                    default:
                        if ((Value1_46 & 0xff) != 0x00) {
                            if (j < KeyCanKeyTable3.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable3[j][1], 0);
                            }
                        } else {
                            if (TemCanKey3 < KeyCanKeyTable3.length && TemCanKey3 != 0xFF) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable3[TemCanKey3][1], 1);
                            }
                            TemCanKey3 = 0xFF;
                        }
                        break;
                }
                break;
            case 0x29:
                // Byte start + 2 selects the sub-type: 1 is a key frame using the second table, 2
                // is a volume knob step, and any other value is ignored.
                if (data[start + 2] == 0x1) {
                    int Value0_41 = data[start + 3];
                    int Value1_41 = data[start + 4];
                    CanKey2 = Value0_41 & 0xff;
                    int i;
                    for (i = 0; i < KeyCanKeyTable2.length; i++) {
                        if (CanKey2 == KeyCanKeyTable2[i][0]) {
                            if (CanKey2 != 0) {
                                TemCanKey2 = i;
                            }
                            break;
                        }
                    }
                    switch (CanKey2) {
                        case 0x01:
                            if (mCarVoiceAndroid == 1 && (Value1_41 & 0xff) == 0x1) {
                                HandlerAnalysis.keyEvent(7, 0);
                                HandlerAnalysis.keyEvent(7, 1);
                            }
                            break;
                        case 0x02:
                            if (mCarVoiceAndroid == 1 && (Value1_41 & 0xff) == 0x1) {
                                HandlerAnalysis.keyEvent(8, 0);
                                HandlerAnalysis.keyEvent(8, 1);
                            }
                            break;
                        case 0x0A:
                            if (mCarVoiceAndroid == 1 && (Value1_41 & 0xff) == 0x1) {
                                HandlerAnalysis.keyEvent(12, 0);
                                HandlerAnalysis.keyEvent(12, 1);
                            }
                            break;
                        default:
                            if ((Value1_41 & 0xff) != 0x00) {
                                if (i < KeyCanKeyTable2.length) {
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                                }
                            } else {
                                if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xFF) {
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                                }
                                TemCanKey2 = 0xFF;
                            }
                            break;
                    }
                } else if (data[start + 2] == 0x2) {
                    // signed step count of the volume knob
                    int Value_VOLUME = data[start + 3];

                    if (mCarVoiceAndroid == 1) {
                        // Each step becomes one press and release pair, so -3 sends three pairs of
                        // code 8 and +2 sends two pairs of code 7. A step of 0 sends nothing, and
                        // nothing is sent unless voice control is 1.
                        if (Value_VOLUME < 0) {
                            for (int i = 0; i < 0 - Value_VOLUME; i++) {
                                HandlerAnalysis.keyEvent(8, 0);
                                HandlerAnalysis.keyEvent(8, 1);
                            }

                        } else if (Value_VOLUME > 0) {
                            for (int i = 0; i < Value_VOLUME; i++) {
                                HandlerAnalysis.keyEvent(7, 0);
                                HandlerAnalysis.keyEvent(7, 1);
                            }
                        }
                    }
                }
                break;
            case 0x30:
                // The text is every byte after the two header bytes, so len counts from start: len
                // 10 gives 8 characters, decoded with the platform default charset.
                String str = new String(data, start + 2, len - 2);
                HandlerCanbus.canbusVer(str);
                break;
            case 0x39:
                // Settings frame: byte start + 2 is the page, start + 3 the item and start + 4 the
                // unsigned value. Each page and item pair has its own update id, and pairs that
                // are not listed are dropped.
                switch (data[start + 2]) {
                    case 0x1:
                        if (data[start + 3] == 0x1) {
                            HandlerCanbus.update(U_CARINF_D1_D1_B70, new int[]{data[start + 4] & 0xFF});
                        }
                        break;
                    case 0x2:
                        if (data[start + 3] == 0x1)
                        {
                            int Value0_25 = data[start + 4] & 0xFF;
                            HandlerCanbus.update(U_CARINF_D2_D1_B70, new int[]{Value0_25});
                        } else if (data[start + 3] == 0x2)
                        {
                            int Value0_26 = data[start + 4] & 0xFF;
                            HandlerCanbus.update(U_CARINF_D2_D2_B70, new int[]{Value0_26});
                        } else if (data[start + 3] == 0x3)
                        {
                            int Value0_27 = data[start + 4] & 0xFF;
                            HandlerCanbus.update(U_CARINF_D2_D3_B70, new int[]{Value0_27});
                        } else if (data[start + 3] == 0x4)
                        {
                            int Value0_28 = data[start + 4] & 0xFF;
                            HandlerCanbus.update(U_CARSET_D2_D4_B70, new int[]{Value0_28});
                        } else if (data[start + 3] == 0x5)
                        {
                            int Value0_29 = data[start + 4] & 0xFF;
                            HandlerCanbus.update(U_CARSET_D2_D5_B70, new int[]{Value0_29});
                        }
                        break;
                    case 0x3:
                        if (data[start + 3] == 0x1) {
                            int Value0_30 = data[start + 4] & 0xFF;
                            HandlerCanbus.update(U_CARINF_D3_D1_B70, new int[]{Value0_30});
                        } else if (data[start + 3] == 0x2) {
                            int Value0_31 = data[start + 4] & 0xFF;
                            HandlerCanbus.update(U_CARINF_D3_D2_B70, new int[]{Value0_31});
                        }
                        break;
                    case 0x04:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_D4_D1_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x2)
                            HandlerCanbus.update(U_CARSET_D4_D2_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x3)
                            HandlerCanbus.update(U_CARSET_D4_D3_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x4)
                            HandlerCanbus.update(U_CARSET_D4_D4_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x5)
                            HandlerCanbus.update(U_CARSET_D4_D5_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x6)
                            HandlerCanbus.update(U_CARSET_D4_D6_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x7)
                            HandlerCanbus.update(U_CARSET_D4_D7_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x8)
                            HandlerCanbus.update(U_CARSET_D4_D8_B70, new int[]{data[start + 4] & 0xff});
                        break;
                    case 0x05:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_D5_D1_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x2)
                            HandlerCanbus.update(U_CARSET_D5_D2_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x3)
                            HandlerCanbus.update(U_CARSET_D5_D3_B70, new int[]{data[start + 4] & 0xff});
                        break;
                    case 0x06:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_D6_D1_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x2)
                            HandlerCanbus.update(U_CARSET_D6_D2_B70, new int[]{data[start + 4] & 0xff});

                        break;
                    case 0x07:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_D7_D1_B70, new int[]{data[start + 4] & 0xff});

                        break;
                    case 0x08:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_D8_D1_B70, new int[]{data[start + 4] & 0xff});

                        break;
                    case 0x09:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_D9_D1_B70, new int[]{data[start + 4] & 0xff});
                        else if (data[start + 3] == 0x2)
                            HandlerCanbus.update(U_CARSET_D9_D2_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x3)
                            HandlerCanbus.update(U_CARSET_D9_D3_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x4)
                            HandlerCanbus.update(U_CARSET_D9_D4_B70, new int[]{data[start + 4] & 0xff});
                        else if (data[start + 3] == 0x5)
                            HandlerCanbus.update(U_CARSET_D9_D5_B70, new int[]{data[start + 4] & 0xff});
                        else if (data[start + 3] == 0x6)
                            HandlerCanbus.update(U_CARSET_D9_D6_B70, new int[]{data[start + 4] & 0xff});
                        else if (data[start + 3] == 0x7)
                            HandlerCanbus.update(U_CARSET_D9_D7_B70, new int[]{data[start + 4] & 0xff});

                        break;
                    case 0x0A:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_DA_D1_B70, new int[]{data[start + 4] & 0xff});
                        else if (data[start + 3] == 0x2)
                            HandlerCanbus.update(U_CARSET_DA_D2_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x3)
                            HandlerCanbus.update(U_CARSET_DA_D3_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x4)
                            HandlerCanbus.update(U_CARSET_DA_D4_B70, new int[]{data[start + 4] & 0xff});

                        break;
                    case 0x0B:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_DB_D1_B70, new int[]{data[start + 4] & 0xff});
                        else if (data[start + 3] == 0x2)
                            HandlerCanbus.update(U_CARSET_DB_D2_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x3)
                            HandlerCanbus.update(U_CARSET_DB_D3_B70, new int[]{data[start + 4] & 0xff});

                        else if (data[start + 3] == 0x4)
                            HandlerCanbus.update(U_CARSET_DB_D4_B70, new int[]{data[start + 4] & 0xff});

                        break;
                    case 0x0C:
                        if (data[start + 3] == 0x1)
                            HandlerCanbus.update(U_CARSET_DC_D1_B70, new int[]{data[start + 4] & 0xff});
                        break;
                    default:
                        break;
                }

                break;
            case 0x40:
                int Value0_16 = data[start + 2];

                // The jump only runs when the value changes, so repeating the same reverse byte
                // does not reopen the page or send key 6 again.
                if (mbackCar != Value0_16) {
                    mbackCar = Value0_16;
                    // The two ids here use the car UI page, and all other ids use the AUX page.
                    switch (DataCanbus.sCanbusId) {
                        case 6291911:
                        case 6488519:
                            // 0 opens the page when it is not already on top and records that this
                            // class opened it; 1 sends key 6 only when this class opened the page
                            // and the page is still on top.
                            if (mbackCar == 0) {
                                if (!JumpPage.isCarUiTop()) {
                                    iJumppage = true;
                                    JumpPage.carUI();
                                }
                            } else if (mbackCar == 1) {
                                if (iJumppage && JumpPage.isCarUiTop()) {
                                    HandlerAnalysis.keyEvent(6, 0);
                                    HandlerAnalysis.keyEvent(6, 1);
                                }
                            }
                            break;
                        default:
                            if (mbackCar == 0) {
                                if (!JumpPage.isAuxTop()) {
                                    iJumppage = true;
                                    JumpPage.aux();
                                }
                            } else if (mbackCar == 1) {
                                if (iJumppage && JumpPage.isAuxTop()) {
                                    HandlerAnalysis.keyEvent(6, 0);
                                    HandlerAnalysis.keyEvent(6, 1);
                                }
                            }
                            break;
                    }
                }
                break;
            case 0x41:
                // Byte start + 2 selects the sub-type, and for door frames byte start + 3 holds
                // the bits.
                int Value0_17 = data[start + 2];
                int onoff = data[start + 3];
                switch (Value0_17 & 0xFF) {
                    case 0x01:
                        // Bits 0 and 1 swap between updates 1 and 2 depending on
                        // DataCanbus.sDriverOnRight, so the same bit always reaches the update for
                        // the same side relative to the driver.
                        if (DataCanbus.sDriverOnRight == 0) {
                            HandlerCanbus.update(2, new int[]{onoff >> 1 & 0x01});
                            HandlerCanbus.update(1, new int[]{onoff >> 0 & 0x01});
                        } else {
                            HandlerCanbus.update(2, new int[]{onoff >> 0 & 0x01});
                            HandlerCanbus.update(1, new int[]{onoff >> 1 & 0x01});
                        }
                        HandlerCanbus.update(5, new int[]{onoff >> 4 & 0x01});
                        HandlerCanbus.update(4, new int[]{onoff >> 3 & 0x01});
                        HandlerCanbus.update(3, new int[]{onoff >> 2 & 0x01});
                        break;
                    case 0x02:
                        // The two bytes are read big-endian, so 0x01 0x2C gives 300.
                        int Value0_42 = ((data[start + 3] << 8) & 0xFF00) |
                                data[start + 4] & 0xFF;
                        // signed outside temperature, sent with an offset of 1000
                        if ((data[start + 3] & 0x80) != 0) {
                            // A set high bit is a negative 16-bit value: 0xFF 0xF6 is 65526, and
                            // 1000 - (65536 - 65526) gives 990, meaning -10. 0x00 0x19 gives 1025.
                            Value0_42 = 1000 - (0x10000 - Value0_42);
                        } else {
                            Value0_42 = 1000 + Value0_42;
                        }

                        HandlerMain.tempOut(Value0_42);
                        int Hundred = 0;
                        // A 24-bit big-endian value from three bytes; 0x01 0x02 0x03 gives 66051.
                        // & binds tighter than |, so each byte is masked before the values are
                        // joined.
                        Hundred = (data[start + 5] << 16 & 0xFF0000) |
                                (data[start + 6] << 8) & 0xFF00 |
                                data[start + 7] & 0xFF;
                        HandlerCanbus.update(U_CARINF_D41_D02_D3_D5, new int[]{Hundred});
                        break;
                    case 0x03:
                        // Five big-endian 16-bit values fill bytes start + 3 to start + 12,
                        // followed by two single bytes at start + 13 and start + 14.
                        HandlerCanbus.update(U_CARSET_D41_D03_D1_D2,
                                new int[]{data[start + 3] << 8 & 0xFF00 | data[start + 4] & 0xFF});
                        HandlerCanbus.update(U_CARSET_D41_D03_D3_D4,
                                new int[]{data[start + 5] << 8 & 0xFF00 | data[start + 6] & 0xFF});
                        HandlerCanbus.update(U_CARSET_D41_D03_D5_D6,
                                new int[]{data[start + 7] << 8 & 0xFF00 | data[start + 8] & 0xFF});
                        HandlerCanbus.update(U_CARSET_D41_D03_D7_D8,
                                new int[]{data[start + 9] << 8 & 0xFF00 | data[start + 10] & 0xFF});
                        HandlerCanbus.update(U_CARSET_D41_D03_D9_D10, new int[]{
                                data[start + 11] << 8 & 0xFF00 | data[start + 12] & 0xFF});
                        HandlerCanbus.update(U_CARSET_D41_D03_D11_B70, new int[]{data[start + 13] & 0xFF});
                        HandlerCanbus.update(U_CARSET_D41_D03_D12_B70, new int[]{data[start + 14] & 0xFF});
                        break;
                    case 0x80:
                        // This sub-type starts reading at start + 4; byte start + 3 is skipped.
                        HandlerCanbus.update(U_CARINF_D41_D80_B70,
                                new int[]{data[start + 4] & 0xff});
                        HandlerCanbus.update(U_CARSET_D41_D80_D3_B70,
                                new int[]{data[start + 5] & 0xff});
                        HandlerCanbus.update(U_CARSET_D41_D80_D4_B70,
                                new int[]{data[start + 6] & 0xff});
                        HandlerCanbus.update(U_CARSET_D41_D80_D5_B70,
                                new int[]{data[start + 7] & 0xff});
                        HandlerCanbus.update(U_CARSET_D41_D80_D6_B70,
                                new int[]{data[start + 8] & 0xff});

                        break;
                    case 0x85:
                        HandlerCanbus.update(U_CARSET_D41_D85_D1_B70,
                                new int[]{data[start + 3] & 0xff});
                        break;
                    case 0xA8:

                        // Five single-bit settings come from bits 4 to 0 of byte start + 3,
                        // followed by two whole bytes.
                        HandlerCanbus.update(U_CARSET_D41_DA8_D1_B4,
                                new int[]{data[start + 3] >> 4 & 0x01});
                        HandlerCanbus.update(U_CARSET_D41_DA8_D1_B3,
                                new int[]{data[start + 3] >> 3 & 0x01});
                        HandlerCanbus.update(U_CARSET_D41_DA8_D1_B2,
                                new int[]{data[start + 3] >> 2 & 0x01});
                        HandlerCanbus.update(U_CARSET_D41_DA8_D1_B1,
                                new int[]{data[start + 3] >> 1 & 0x01});
                        HandlerCanbus.update(U_CARSET_D41_DA8_D1_B0,
                                new int[]{data[start + 3] >> 0 & 0x01});
                        HandlerCanbus.update(U_CARSET_D41_DA8_D2_B70,
                                new int[]{data[start + 4] & 0xff});
                        HandlerCanbus.update(U_CARSET_D41_DA8_D3_B70,
                                new int[]{data[start + 5] & 0xff});
                        break;
                }
                break;
            case 0x7D:
                // Byte start + 2 selects the sub-type; values that are not listed are dropped.
                int Value0_125 = data[start + 2] & 0xFF;
                switch (Value0_125) {
                    case 0x01:
                        // The property selects which of the two 360-view handlers receives bits 3
                        // and 4 of byte start + 3; an unset property uses the first one.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View(data[start + 3] >> 3 & 0x1, data[start + 3] >> 4 & 0x1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[start + 3] >> 3 & 0x1, data[start + 3] >> 4 & 0x1, 0);
                        }
                        break;
                    case 0x03:
                        // This value is little-endian, the reverse of the 0x41 frames: 0x10 0x27
                        // gives 0x2710 = 10000.
                        int val = ((data[start + 4] << 8) & 0xFF00) | (data[start + 3] & 0xFF);
                        // Integer division drops the remainder, so 10000 becomes 100 and 10099
                        // also becomes 100.
                        int vals = val / 100;
                        HandlerCanbus.update(1031, new int[]{vals});
                        // The scaled value goes both to update 1031 and, as the pair {1, vals}, to
                        // the DataCanbus.MCLS callback list under id 1049.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, vals}, null, null);
                        break;
                    case 0x05:
                        int ValueD01_D5 = data[start + 3] & 0xFF;
                        // Same side-swap rule as sub-type 0x01 of frame 0x41, but this frame uses
                        // bits 7 and 6 for the two doors.
                        if (DataCanbus.sDriverOnRight == 0) {
                            HandlerCanbus.update(2, new int[]{ValueD01_D5 >> 7 & 0x1});
                            HandlerCanbus.update(1, new int[]{ValueD01_D5 >> 6 & 0x1});
                        } else {
                            HandlerCanbus.update(2, new int[]{ValueD01_D5 >> 6 & 0x1});
                            HandlerCanbus.update(1, new int[]{ValueD01_D5 >> 7 & 0x1});

                        }
                        HandlerCanbus.update(4, new int[]{ValueD01_D5 >> 5 & 0x1});
                        HandlerCanbus.update(3, new int[]{ValueD01_D5 >> 4 & 0x1});
                        HandlerCanbus.update(5, new int[]{ValueD01_D5 >> 3 & 0x1});
                        HandlerCanbus.update(0, new int[]{ValueD01_D5 >> 2 & 0x1});
                        break;
                    case 0x08:
                        byte SpeedData_HI = data[start + 3];
                        byte SpeedData_LO = data[start + 4];
                        HandlerCanbus.HandguijNew(SpeedData_HI, SpeedData_LO, true, 540);
                        // From now on speed comes only from this sub-type, because frame 0x26
                        // checks this flag.
                        recguij = true;
                        break;
                    case 0x0A:
                        // Little-endian 16-bit value, passed on unscaled as update 1032.
                        int Value = (data[start + 4] << 8) & 0xFF00 | data[start + 3] & 0xFF;
                        HandlerCanbus.update(1032,
                                new int[]{Value});
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Starts false and is set only by frame 0x7D sub-type 0x08; frame 0x26 reads it.
     */
    boolean recguij = false;

    /**
     * Maps a raw radar byte to the distance scale used by HandlerMain: 1 to 7 give 0, 1, 2, 3, 5,
     * 7 and 8, so 0x05 gives 5. Any other value, including 0 and anything above 7, gives 10.
     */
    public int CarGetRadarDistance(int data) {
        int t1 = 0;
        switch (data) {
            case 0x1:
                t1 = 0;
                break;
            case 0x2:
                t1 = 1;
                break;
            case 0x3:
                t1 = 2;
                break;
            case 0x4:
                t1 = 3;
                break;
            case 0x5:
                t1 = 5;
                break;
            case 0x6:
                t1 = 7;
                break;
            case 0x7:
                t1 = 8;
                break;
            default:
                t1 = 10;
                break;
        }
        return t1;
    }

    /**
     * Sends the now-playing title as a fixed 37-int frame: a four-int header followed by up to 33
     * title bytes, with the unused positions left at 0. A null title is sent as empty.
     */
    public void id3Cmd(String id3) {
        if (id3 == null) id3 = "";
        int len = 4 + 33;
        int[] cmd = new int[len];
        // getBytes uses the platform default charset, and the 33 limit counts bytes, so a
        // multi-byte character can be cut at the end.
        byte[] title = id3.getBytes();
        cmd[0] = 0xE3;
        cmd[1] = 0xC4;
        cmd[2] = 0x22;
        cmd[3] = 0x9;

        // at most 33 bytes of title
        len = title.length <= 33 ? title.length : 33;
        // Bytes above 0x7F are widened with sign extension and reach writeMcu as negative ints.
        for (int i = 0; i < len; i++) cmd[i + 4] = title[i];
        ToolkitDev.writeMcu(cmd);
    }

    /**
     * Builds the source text frame from DataMain.sAppId. Radio writes a band code and its
     * frequency as ASCII digits; apps 8 to 10 hand off to id3Cmd and send that instead; every
     * other app sends code 0x0c with an empty text. Runs from a one-second tick or from title,
     * frequency and band events, depending on the id.
     */
    public void CarDisNormalC4() {
        int mItemFreq;
        int[] mDvdString = new int[37];
        boolean hasStr = false;
        mDvdString[0] = 0xe3;
        mDvdString[1] = 0xc4;
        mDvdString[2] = 0x22;
        switch (DataMain.sAppId) {
            case 1:
                // Bands that are not listed leave the band byte at 0, and their frequency is
                // formatted by the last branch below.
                if (DataRadio.sBand == 0x10000) {
                    mDvdString[3] = 1;
                } else if (DataRadio.sBand == 0x10001) {
                    mDvdString[3] = 2;
                } else if (DataRadio.sBand == 0x10002) {
                    mDvdString[3] = 3;
                } else if (DataRadio.sBand == 0) {
                    mDvdString[3] = 4;
                } else if (DataRadio.sBand == 1) {
                    mDvdString[3] = 5;
                }
                // frequency sent as ASCII digits followed by the unit
                if ((DataRadio.sBand >= 0x10000) && (DataRadio.sBand <= 0x10002)) {
                    // Frequencies under 10000 get four digits with a decimal point after the
                    // second, so 8750 gives 87.50 followed by the three unit bytes. From 10000 up
                    // there are five digits, so 10800 gives 108.00.
                    if ((DataRadio.sFreq / 10000) == 0) {
                        mItemFreq = DataRadio.sFreq;
                        mDvdString[4] = ((mItemFreq / 1000) % 10) + 0x30;
                        mDvdString[5] = ((mItemFreq / 100) % 10) + 0x30;
                        mDvdString[6] = 0x2e;
                        mDvdString[7] = ((mItemFreq / 10) % 10) + 0x30;
                        mDvdString[8] = ((mItemFreq) % 10) + 0x30;
                        mDvdString[9] = 0x4d;
                        mDvdString[10] = 0x68;
                        mDvdString[11] = 0x7a;
                    } else {
                        mItemFreq = DataRadio.sFreq;
                        mDvdString[4] = ((mItemFreq / 10000)) + 0x30;
                        mDvdString[5] = ((mItemFreq / 1000) % 10) + 0x30;
                        mDvdString[6] = ((mItemFreq / 100) % 10) + 0x30;
                        mDvdString[7] = 0x2e;
                        mDvdString[8] = ((mItemFreq / 10) % 10) + 0x30;
                        mDvdString[9] = ((mItemFreq) % 10) + 0x30;
                        mDvdString[10] = 0x4d;
                        mDvdString[11] = 0x68;
                        mDvdString[12] = 0x7a;
                    }
                } else {
                    // The last branch writes four digits with no decimal point and a different
                    // first unit byte, so 1530 gives 1530; only the last four decimal digits fit.
                    mItemFreq = DataRadio.sFreq;
                    mDvdString[4] = ((mItemFreq / 1000) % 10) + 0x30;
                    mDvdString[5] = ((mItemFreq / 100) % 10) + 0x30;
                    mDvdString[6] = ((mItemFreq / 10) % 10) + 0x30;
                    mDvdString[7] = ((mItemFreq) % 10) + 0x30;
                    mDvdString[8] = 0x4b;
                    mDvdString[9] = 0x68;
                    mDvdString[10] = 0x7a;
                }
                break;
            case 8:
            case 9:
            case 10:
                // id3Cmd sends its own frame, and hasStr stops the partly filled frame built here
                // from being sent as well.
                hasStr = true;
                id3Cmd(DataMain.sId3Title);
                break;
            default:
                mDvdString[3] = (0x0c);
                break;
        }
        if (!hasStr)
            ToolkitDev.writeMcu(mDvdString);
    }

    /**
     * Sends a five-int source frame: 0xE3 followed by a four-int record whose last two entries are
     * picked by DataMain.sAppId. Disc sources also depend on DataDvd.sDeviceType, and an unlisted
     * device type leaves both entries 0.
     */
    private void CarDisSourceId13() {
        int[] mString = new int[4];
        mString[0] = 0xc0;
        mString[1] = 0x2;
        switch (DataMain.sAppId) {
            case 1:
                mString[2] = 0x01;
                mString[3] = 0x01;
                break;
            case 2:
                mString[2] = 0x05;
                mString[3] = 0x40;
                break;
            case 3:
                mString[2] = 0x0b;
                mString[3] = 0x10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    mString[2] = 0x02;
                    mString[3] = 0x21;
                } else if (DataDvd.sDeviceType == 2) {
                    mString[2] = 0x09;
                    mString[3] = 0x21;
                } else if (DataDvd.sDeviceType == 3) {
                    mString[2] = 0x08;
                    mString[3] = 0x21;
                }
                break;
            case 5:
            case 13:
                mString[2] = 0x07;
                mString[3] = 0x30;
                break;
            case 6:
                mString[2] = 0x03;
                mString[3] = 0x30;
                break;
            case 7:
                mString[2] = 0x06;
                mString[3] = 0x12;
                break;
            case 8:
            case 10:
                mString[2] = 0x08;
                mString[3] = 0x10;
                break;
            default:
                mString[2] = (0x0c);
                mString[3] = 0x30;
                break;
        }
        // The record is copied behind the 0xE3 prefix into a new array, so it is built without the
        // prefix.
        int[] cmds = new int[1 + mString.length];
        cmds[0] = 0xE3;
        for (int i = 0; i < mString.length; i++) cmds[i + 1] = mString[i];
        ToolkitDev.writeMcu(cmds);
    }

    /**
     * Wraps CarDisNormalC4 so that the same object can be registered as a second tick and as an
     * event listener, and removed from both by out().
     */
    private Runnable mCarDisNormalC4 = new Runnable() {
        @Override
        public void run() {
            CarDisNormalC4();
        }
    };
    /**
     * Last time bucket and 12/24-hour flag that were sent; -1 is never a real value, so the first
     * run always sends.
     */
    private long mLastMillis = -1;
    private int mLastFormat = -1;
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Dividing by 6000 gives six-second buckets, so with a one-second tick the frame goes
            // out about every sixth call, and at once when the 12/24-hour setting changes.
            long now = t.toMillis(false) / 6000;
            // 0 means 24-hour display and 1 means 12-hour.
            int hformat = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            // only send when the time or the 12/24h format changed
            if (mLastMillis == now && mLastFormat == hformat) return;
            mLastMillis = now;
            mLastFormat = hformat;
            // The year is sent relative to 2000 and Time.month is zero-based, hence the + 1; each
            // field is cast to a byte.
            ToolkitDev.writeMcu(
                    0xE3
                    , 0xC5, 0x06
                    , hformat
                    , (byte) (t.year - 2000), (byte) (t.month + 1), (byte) (t.monthDay)
                    , (byte) (t.hour), (byte) t.minute
            );
        }
    };
    /**
     * Runs every second for every id and sends the car-type frame E3 85 01 followed by a type byte
     * picked from DataCanbus.sCanbusId. Ids not listed send nothing.
     */
    private Runnable mSendCarType = new Runnable() {
        @Override
        public void run() {
            switch (DataCanbus.sCanbusId) {
                case 6095303:
                case 6160839:
                case 9830854:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, 0x07});
                    break;
                case 6226375:
                case 10944966:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, 0x09});
                    break;
                case 6291911:
                case 6488519:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 11});
                    break;
                case 6881734:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 5});
                    break;
                case 7733702:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 4});
                    break;
                case 9634246:
                case 9699782:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 6});
                    break;
                case 10682822:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 8});
                    break;
                case 11010502:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 10});
                    break;
                case 11534775:
                case 12190148:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 1});
                    break;
                case 12845508:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 2});
                    break;
                case 13500868:
                    ToolkitDev.writeMcu(new int[]{0xE3, 0x85, 0x01, (byte) 3});
                    break;
            }
        }
    };

    /**
     * Chooses the source-display frame: the listed ids use CarDisSourceId13, and every other id
     * uses Type1Xp1Data.CarDisNormal39.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            switch (DataCanbus.sCanbusId) {
                case 6095303:
                case 6160839:
                case 6226375:
                case 7733702:
                case 9634246:
                case 9699782:
                case 9830854:
                case 10682822:
                case 10944966:
                case 11010502:
                case 12190148:
                case 12845508:
                case 13500868:
                    CarDisSourceId13();
                    break;
                default:
                    Type1Xp1Data.CarDisNormal39();
                    break;
            }
        }
    };
    /**
     * ACC listener: starts the one-second ACC report tick and resets its countdown to 5.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    /**
     * Countdown for CONTROL_CAR_ACCON; it is reset to 5 both when the tick starts and when the
     * tick stops.
     */
    int Recvflag = 0;
    // reports the ACC state a few times, then stops itself
    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // With the counter at 5, the values 4, 3, 2 and 1 each send one ACC frame, so four
            // frames go out; at 0 the tick removes itself and resets the counter.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // With ACC on, the saved voice-control setting, 0 when never saved, is applied
                    // again and published.
                    setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    /**
     * Sets the CANBUS_INFO capability flags and then registers ticks and listeners by
     * DataCanbus.sCanbusId. The ACC listener, the car-type tick and the preferences tick are
     * registered for every id. Each Runnable registered here is removed in out().
     */
    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistCarUI = 0;
        // Ids with an empty case register nothing else, and ids that are not listed get only the
        // source-display tick.
        switch (DataCanbus.sCanbusId) {
            case 4456887:
            case 7406022:
            case 7471558:
            case 7602630:
                HandlerCanbus.addSecondTick(mSendTime);
                HandlerCanbus.addSecondTick(mCarDisNormal);
                break;
            case 4522423:
            case 12059063:
                break;
            case 6095303:
            case 6160839:
            case 6226375:
            case 7733702:
            case 9634246:
            case 9699782:
            case 9830854:
            case 10682822:
            case 10944966:
            case 11010502:
            case 12190148:
            case 12845508:
            case 13500868:
                EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
                break;
            // These two ids also enable air control and the car UI, refresh the display on app
            // changes, and track reversing through mBackCar; 6488519 additionally sets
            // mExistParonama to 2.
            case 6291911:
                CANBUS_INFO.mExistAirControl = 1;
                CANBUS_INFO.mExistCarUI = 1;
                HandlerCanbus.addSecondTick(mSendTime);
                HandlerCanbus.addSecondTick(mCarDisNormal);
                EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
                EventMain.NE_ID3_TITLE.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormalC4, 1);
                EventMain.NE_BACKCAR.addNotify(mBackCar, 1);
                break;
            case 6488519:
                CANBUS_INFO.mExistAirControl = 1;
                CANBUS_INFO.mExistParonama = 2;
                CANBUS_INFO.mExistCarUI = 1;
                HandlerCanbus.addSecondTick(mSendTime);
                HandlerCanbus.addSecondTick(mCarDisNormal);
                EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
                EventMain.NE_ID3_TITLE.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormalC4, 1);
                EventMain.NE_BACKCAR.addNotify(mBackCar, 1);
                break;
            case 6881734:
                HandlerCanbus.addSecondTick(mSendTime);
                HandlerCanbus.addSecondTick(mCarDisNormal);
                EventMain.NE_ID3_TITLE.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormalC4, 1);
                break;
            case 7274948:
                HandlerCanbus.addSecondTick(mCarDisNormalC4);
                HandlerCanbus.addSecondTick(mSendTime);
                break;
            case 8257988:
            case 11665847:
            case 11731383:
            case 13566404:
                HandlerCanbus.addSecondTick(mSendTime);
                HandlerCanbus.addSecondTick(mCarDisNormalC4);
                EventMain.NE_ID3_TITLE.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalC4, 1);
                EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormalC4, 1);
                break;
            case 11534775:
            case 11600311:
                HandlerCanbus.addSecondTick(mSendTime);
                break;
            default:
                HandlerCanbus.addSecondTick(mCarDisNormal);
                break;
        }
        // Registered for every id; mSendCarType itself sends nothing for ids it does not list.
        HandlerCanbus.addSecondTick(mSendCarType);
        mSph.addTick();
    }

    /**
     * Removes every tick and listener that in() can register, whichever id was active, including
     * the ACC report tick in case it is still counting.
     */
    @Override
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_ID3_TITLE.removeNotify(mCarDisNormalC4);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormalC4);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormalC4);
        HandlerCanbus.removeSecondTick(mCarDisNormalC4);
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        HandlerCanbus.removeSecondTick(mSendCarType);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventMain.NE_BACKCAR.removeNotify(mBackCar);
    }

    /**
     * Preference store named after this class; only key 15 is used here, for the voice-control
     * setting.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Publishes the setting as U_CAR_VOICE_ANDROID, keeps it in mCarVoiceAndroid for the key
     * handlers, and writes it back with putDelay only when it differs from the stored value.
     */
    private void setCarVoiceAndroid(int value) {
        HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[]{value});
        mCarVoiceAndroid = value;
        if (mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid)
            mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
    }

    /**
     * Static, so every instance of this class shares it. A value of 1 makes codes 0x01, 0x02 and
     * 0x0A send full press pairs and turns on the volume knob path of frame 0x29.
     */
    private static int mCarVoiceAndroid = 0;
    private final int CAR_VOICE_ANDROID_SET = 15;

    /**
     * Turns UI commands into MCU frames. Cases 0 to 6 read a fixed number of ints, up to five for
     * case 6, so a shorter array throws ArrayIndexOutOfBoundsException; unknown commands are
     * ignored.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] str) throws RemoteException {
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(0xe3, 0xc7, 0x03, ints[0], ints[1], ints[2]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xe3, 0x83, 0x02, ints[0], ints[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(0xe3, 0x90, 0x02, ints[0], ints[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(0xe3, 0xa8, 0x02, ints[0], ints[1]);
                break;
            case 4:
                ToolkitDev.writeMcu(0xe3, 0xef, 0x03, 0x7d, 0x4b, ints[0]);
                break;
            case 5:
                ToolkitDev.writeMcu(0xe3, 0xc8, 0x02, ints[0], ints[1]);
                break;
            case 6:
                ToolkitDev.writeMcu(0xe3, 0xef, 0x0b, 0x7d, 0xf2, ints[0], ints[1], ints[2], ints[3], ints[4], 0x00, 0x00, 0x00, 0x00);
                break;
            case 7:
                // Stores and publishes the voice-control setting instead of writing a frame.
                setCarVoiceAndroid(ints[0]);
                break;
            // Needs a non-empty ints array but ignores its contents; the last byte of the frame
            // depends only on whether the host is reversing.
            case 1003:
                if (ints != null && ints.length > 0) {
                    if (DataMain.sHostBackcar == 1) {
                        ToolkitDev.writeMcu(0xe3, 0xc7, 0x03, 0x0c, 0x01, 0x00);
                    } else {
                        ToolkitDev.writeMcu(0xe3, 0xc7, 0x03, 0x0c, 0x01, 0x09);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors DataMain.sHostBackcar into U_CARINF_UBACK_STATE: 1 sends 1 and any other value sends
     * 0. It is registered only for ids 6291911 and 6488519.
     */
    private Runnable mBackCar = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                HandlerCanbus.update(U_CARINF_UBACK_STATE, new int[]{1});
            } else {
                HandlerCanbus.update(U_CARINF_UBACK_STATE, new int[]{0});
            }

        }
    };

    /**
     * No query is served here; every call returns null.
     */
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] str) throws RemoteException {
        return null;
    }

    /**
     * Sends the current DataCanbus.DATA value for uri to the new callback so it starts with the
     * latest state; uris outside 0 to U_CNT_MAX - 1 get nothing, and count is not used.
     */
    @Override
    public void register(IModuleCallback callback, int uri, int count)
            throws RemoteException {
        if (uri >= 0 && uri < U_CNT_MAX)
            ModuleCallbackList.update(callback, uri, new int[]{DataCanbus.DATA[uri]});
    }
}
