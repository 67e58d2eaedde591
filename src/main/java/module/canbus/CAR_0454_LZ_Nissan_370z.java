/*
 * Decodes vehicle bus frames, each selected by its first byte, into HandlerCanbus and HandlerMain
 * updates and key events, and turns UI commands received by cmd into MCU writes through
 * ToolkitDev. in() and out() bracket the module's active period: in() sets the CANBUS_INFO
 * capability flags and registers listeners for app-id changes and ACC-on, and out() removes them
 * again. Each ACC-on notice starts a tick registered with add1STick that re-sends the ACC state
 * several times and restores the air type saved through SharedPreferencesHelper. TemCanKey carries
 * a pressed key from its press frame to its release frame, and register() replays the current
 * DataCanbus value for an id so a new callback starts with the current state.
 */
package module.canbus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0454_LZ_Nissan_370z extends CanbusBase {
    /**
     * These ids index DataCanbus.DATA through HandlerCanbus.update, and register() only replays
     * ids below U_CNT_MAX, so any new id must stay under that bound or raise it.
     */
    public static final int U_CARINF_D35_D2_D3 = 102;
    public static final int U_CARINF_D35_D7_D9 = 103;
    public static final int U_CARINF_D35_D10_B6 = 104;
    public static final int U_CARINF_D36_D0_B70 = 105;
    public static final int U_CARINF_D36_D1_B70 = 106;
    public static final int U_CARINF_D36_D2_B70 = 107;
    public static final int U_CARINF_D36_D3_B70 = 108;
    public static final int U_CARINF_D37_D0_D1 = 98;
    public static final int U_CARINF_D37_D2_D3 = 99;
    public static final int U_CARINF_D37_D4_D6 = 100;
    public static final int U_CARINF_D37_D7_D8 = 101;
    public static final int U_CARINF_D3B_D0_B70 = 109;
    public static final int U_CARINF_D3B_D1_B70 = 110;
    public static final int U_CARINF_D3B_D2_B70 = 111;
    public static final int U_CARINF_D3B_D3_B70 = 112;
    public static final int U_CARINF_D3B_D4_B70 = 113;
    public static final int U_CARINF_D3B_D5_B30 = 116;
    public static final int U_CARINF_D3B_D5_B4 = 115;
    public static final int U_CARINF_D3B_D5_B5 = 114;
    public static final int U_CARINF_D3B_D6_B70 = 117;
    public static final int U_CARSET_AIRTYPE = 118;
    public static final int U_CARSET_D38_D0_B70 = 119;
    public static final int U_CARSET_D38_D10_B70 = 129;
    public static final int U_CARSET_D38_D11_B1 = 132;
    public static final int U_CARSET_D38_D11_B6 = 131;
    public static final int U_CARSET_D38_D11_B7 = 130;
    public static final int U_CARSET_D38_D1_B70 = 120;
    public static final int U_CARSET_D38_D2_B70 = 121;
    public static final int U_CARSET_D38_D3_B70 = 122;
    public static final int U_CARSET_D38_D4_B70 = 123;
    public static final int U_CARSET_D38_D5_B70 = 124;
    public static final int U_CARSET_D38_D6_B70 = 125;
    public static final int U_CARSET_D38_D7_B70 = 126;
    public static final int U_CARSET_D38_D8_B70 = 127;
    public static final int U_CARSET_D38_D9_B70 = 128;
    public static final int U_CNT_MAX = 138;
    public static final int U_CARCDC_D39_D2_B74 = 133;
    public static final int U_CARCDC_D39_D3_B70 = 134;
    public static final int U_CARCDC_D39_D4_B70 = 135;
    public static final int U_CARCDC_D39_D5_B70 = 136;
    public static final int U_CARCDC_D39_D6_B70 = 137;


    /**
     * Holds the KeyCanKeyTable row index of the key last pressed, not its key code. The value 255
     * means no key is held, and it is reset to 255 after each release.
     */
    int TemCanKey = 255;
    /**
     * Key code from the most recent 0x20 frame, including 0, which marks a release.
     */
    int CanKey = 0;
    int viewstate;
    /**
     * Static, so all instances share it. The start value 0xFF makes the first app-id notice send a
     * frame unless sAppId itself is 0xFF.
     */
    static int appId_prev = 0xFF;
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            // Writes only when the app id has changed since the last notice, so repeated notices
            // for the same app send nothing. The last payload byte is 0x01 only while sAppId is
            // 13, and 0x00 for any other app.
            if (appId_prev != DataMain.sAppId) {
                if (DataMain.sAppId != 13)
                    ToolkitDev.writeMcu(0xE3, 0xC0, 0x01, 0x00);
                else
                    ToolkitDev.writeMcu(0xE3, 0xC0, 0x01, 0x01);

                appId_prev = DataMain.sAppId;
            }
        }

    };

    public CAR_0454_LZ_Nissan_370z() {
    }

    @Override
    public void onHandle(byte[] data, int start, int length) {
        // data[start] is the frame type, and in every branch the payload begins at start + 2.
        switch (data[start]) {


            case 0x16:
                // Joins a little-endian 16-bit value from payload bytes 1 and 0, then divides it
                // by 16. For example, 0x40 at start+2 and 0x01 at start+3 give 0x0140 = 320, and
                // 320 / 16 = 20.
                int speed = ((data[start + 3] << 8) & 0xff00 | (data[start + 2] & 0xff)) / 16;
                HandlerCanbus.update(1031, new int[]{speed});
                break;

            case 0x22:
                // The four rear sensor bytes are converted by CarGetRadarDistance15 and pushed
                // without any change detection, unlike the front frame below.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(data[start + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(data[start + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(data[start + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(data[start + 5] & 0xFF));
                break;

            case 0x23:
                int RFl = data[start + 2] & 0xFF;
                int RFml = data[start + 3] & 0xFF;
                int RFmr = data[start + 4] & 0xFF;
                int RFr = data[start + 5] & 0xFF;
                // When all four front readings are zero, the radar view is turned off. Otherwise
                // it is only raised when a reading differs from the previous frame and
                // sHostBackcar is 0.
                if ((RFl == 0) && (RFml == 0) && (RFmr == 0) && (RFr == 0)) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != RFl)
                        || (Type1Xp1Data.RadarFml != RFml)
                        || (Type1Xp1Data.RadarFmr != RFmr)
                        || (Type1Xp1Data.RadarFr != RFr)) {
                    if (DataMain.sHostBackcar == 0x00) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The readings are stored only after the comparison above, so the next frame is
                // compared against this one. Storing them first would make the change test always
                // false.
                Type1Xp1Data.RadarFl = RFl;
                Type1Xp1Data.RadarFml = RFml;
                Type1Xp1Data.RadarFmr = RFmr;
                Type1Xp1Data.RadarFr = RFr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(data[start + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(data[start + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(data[start + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(data[start + 5] & 0xFF));
                break;


            case 0x29:

                // Passes the two payload bytes together with the fixed arguments true and 4608 to
                // HandguijNew.
                HandlerCanbus.HandguijNew(data[start + 2] & 0xFF, data[start + 3] & 0xFF, true,
                        4608);
                break;

            case 0x24:
                byte B0 = data[start + 2];
                // With the driver on the right, bits 6 and 7 swap their target ids 1 and 2. The
                // other door bits are not affected by the driver side.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(B0 >> 6) & 0x01});
                    HandlerCanbus.update(2, new int[]{(B0 >> 7) & 0x01});
                } else {
                    HandlerCanbus.update(1, new int[]{(B0 >> 7) & 0x01});
                    HandlerCanbus.update(2, new int[]{(B0 >> 6) & 0x01});
                }

                HandlerCanbus.update(3, new int[]{(B0 >> 4) & 0x01});
                HandlerCanbus.update(4, new int[]{(B0 >> 5) & 0x01});
                HandlerCanbus.update(5, new int[]{(B0 >> 3) & 0x01});
                HandlerCanbus.update(0, new int[]{(B0 >> 2) & 0x01});
                // Bits 5 and 4 of the second payload byte are passed to
                // WCCanbusRightAndLeft360View, with 0 as the third argument.
                Type1Xp1Data.WCCanbusRightAndLeft360View(
                        ((data[start + 3] >> 5) & 0x01),
                        ((data[start + 3] >> 4) & 0x01), 0);
                break;

            case 0x27:
                HandlerCanbus.update(10, new int[]{((data[start + 2] >> 7) & 0x01)});
                HandlerCanbus.update(11, new int[]{((data[start + 2] >> 6) & 0x01)});
                HandlerCanbus.update(12, new int[]{((data[start + 2] >> 5) & 0x01)});
                HandlerCanbus.update(13, new int[]{((data[start + 2] >> 3) & 0x01)});
                HandlerCanbus.update(14, new int[]{((data[start + 2] >> 2) & 0x01)});
                HandlerCanbus.update(18, new int[]{((data[start + 3] >> 7) & 0x01)});
                HandlerCanbus.update(19, new int[]{((data[start + 3] >> 6) & 0x01)});
                HandlerCanbus.update(20, new int[]{((data[start + 3] >> 5) & 0x01)});
                // Id 21 receives the whole byte at start+8, while the surrounding ids each receive
                // a single bit.
                HandlerCanbus.update(21, new int[]{((data[start + 8]) & 0xFF)});
                HandlerCanbus.update(37, new int[]{((data[start + 6] >> 0) & 0x01)});
                HandlerCanbus.update(65, new int[]{((data[start + 6] >> 7) & 0x01)});
                HandlerCanbus.update(16, new int[]{((data[start + 6] >> 6) & 0x01)});

                int tempLeft = data[start + 4] & 0xFF;
                int tempRight = data[start + 5] & 0xFF;
                // When this system property is true, the two temperature bytes are swapped before
                // decoding, so ids 27 and 28 receive the other side's byte.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = data[start + 5] & 0xFF;
                    tempRight = data[start + 4] & 0xFF;
                }


                // The raw byte 0 gives -2 and 0x20 gives -3. Both are tested before bit 0 of
                // start+6 chooses a scale, so 0x20 never reaches the numeric ranges.
                if (tempLeft == 0) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (tempLeft == 0x20) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else if (((data[start + 6] >> 0) & 0x01) == 1) {
                    // In the scale chosen by bit 0 being 1, raw values 1 to 31 map to t * 10 +
                    // 590; for example, 16 gives 750. Any other value gives -1.
                    if (tempLeft < 1 || tempLeft > 31) {
                        HandlerCanbus.update(27, new int[]{-1});
                    } else {
                        HandlerCanbus.update(27, new int[]{tempLeft * 10 + 590});
                    }
                } else {
                    // In the other scale, raw values 1 to 29 map to t * 5 + 175; for example, 10
                    // gives 225. Raw values 48 to 51 are first reduced by 0x30 and then map to t *
                    // 5 + 160; for example, 50 becomes 2 and gives 170. Everything else gives -1.
                    if (tempLeft < 1 || tempLeft > 29) {
                        if (tempLeft < 48 || tempLeft > 51) {
                            HandlerCanbus.update(27, new int[]{-1});
                        } else {
                            tempLeft = tempLeft - 0x30;
                            HandlerCanbus.update(27, new int[]{tempLeft * 5 + 160});
                        }
                    } else {
                        HandlerCanbus.update(27, new int[]{tempLeft * 5 + 175});
                    }
                }

                // The right-side value follows exactly the same rules as the left, sends to id 28,
                // and uses the same bit 0 of start+6 to choose the scale.
                if (tempRight == 0) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (tempRight == 0x20) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else if (((data[start + 6] >> 0) & 0x01) == 1) {
                    if (tempRight < 1 || tempRight > 31) {
                        HandlerCanbus.update(28, new int[]{-1});
                    } else {
                        HandlerCanbus.update(28, new int[]{tempRight * 10 + 590});
                    }
                } else {
                    if (tempRight < 1 || tempRight > 29) {
                        if (tempRight < 48 || tempRight > 51) {
                            HandlerCanbus.update(28, new int[]{-1});
                        } else {
                            tempRight = tempRight - 0x30;
                            HandlerCanbus.update(28, new int[]{tempRight * 5 + 160});
                        }
                    } else {
                        HandlerCanbus.update(28, new int[]{tempRight * 5 + 175});
                    }
                }
                break;

            case 0x20:
                // Index into KeyCanKeyTable; stays at the table length when the key is unknown
                int median = KeyCanKeyTable.length;
                CanKey = data[start + 2] & 0xFF;
                int value = data[start + 3] & 0xFF;

                for (int i = 0; i < KeyCanKeyTable.length; i++) {

                    if (CanKey == KeyCanKeyTable[i][0]) {

                        median = i;

                        // A zero key code marks a release, so it must not overwrite TemCanKey. The
                        // release path needs TemCanKey to know which key to end.
                        if (CanKey != 0) {
                            TemCanKey = median;
                        }
                        break;
                    }
                }
                switch (CanKey) {
                    case 21:
                        // Sends one keyEvent(7, 0) for each count in value and then a single
                        // keyEvent(7, 1). For example, value 3 gives three press events and one
                        // release, and value 0 gives only the release.
                        for (int j = 0; j < (value & 0xFF); j++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;

                    case 22:
                        for (int j = 0; j < (value & 0xFF); j++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;

                    // Both codes 0x19 and 0x3E produce event 30, using the same repeat-count
                    // scheme as the cases above.
                    case 0x19:
                    case 0x3E:
                        for (int j = 0; j < (value & 0xFF); j++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;

                    // Both codes 0x18 and 0x3D produce event 31, again repeating the press value
                    // times before one release.
                    case 0x18:
                    case 0x3D:
                        for (int j = 0; j < (value & 0xFF); j++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;

                    case 0x22:
                        // Only a value of 1 opens the CD screen, and only for sCanbusId_H 0xF0 to
                        // 0xF3. Other ids ignore this key.
                        if (value == 0x01) {
                            switch (DataCanbus.sCanbusId_H) {
                                case 0xF0:
                                case 0xF1:
                                case 0xF2:
                                case 0xF3:
                                    jumpCDActCtrl();
                                    break;
                            }
                        }
                        break;

                    default:
                        // value 1 sends a press with the row's mapped code. value 0 sends a
                        // release for the key stored in TemCanKey and then clears it to 255. Any
                        // other value sends nothing.
                        if (value == 1) {
                            if (median < KeyCanKeyTable.length)
                                HandlerAnalysis
                                        .keyEvent(KeyCanKeyTable[median][1], 0);
                        } else if (value == 0) {
                            if (TemCanKey < KeyCanKeyTable.length)
                                if (TemCanKey != 255)
                                    HandlerAnalysis.keyEvent(
                                            KeyCanKeyTable[TemCanKey][1], 1);
                            TemCanKey = 255;
                        }

                }
                break;

            case 0x30:
                // Builds the version string from the payload, which is length - 2 bytes starting
                // at start+2, using the platform default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2,
                        length - 2));
                break;


            case 0x35:
                // Joins big-endian values: bytes 4 and 5 form a 16-bit value, and bytes 9, 10 and
                // 11 form a 24-bit value. For example, 0x01, 0x02, 0x03 gives 0x010203 = 66051.
                int statistics1 = ((data[start+4] << 8)
                        & 0xFF00) | (data[start+5] & 0xFF);
                HandlerCanbus.update(U_CARINF_D35_D2_D3,new int[]{statistics1});
                int statistics2 = ((data[start + 9] << 16)
                        & 0xFF0000) | ((data[start + 10] << 8)
                        & 0xFF00) | (data[start + 11] & 0xFF);
                HandlerCanbus.update(U_CARINF_D35_D7_D9,new int[]{statistics2});
                int mInteriorCar_ASR_Voice = (data[start + 12] >> 6) & 0x01;
                HandlerCanbus.update(U_CARINF_D35_D10_B6, new int[]{mInteriorCar_ASR_Voice});
                int mTemp = data[start + 8] & 0xFF;
                // The raw outside-temperature byte is either 0x00 or 0xFF, which both send 0, or
                // any other value t, which sends t * 10 + 600. For example, t = 20 gives 800.
                if (mTemp == 0xFF || mTemp == 0x00) {
                    HandlerMain.tempOut(0);
                } else {
                    mTemp = mTemp * 10 + 600;
                    HandlerMain.tempOut(mTemp);
                }
                break;

            case 0x36:
                // Each tire value packs a flag from the high nibble of start+6 into bit 9, a flag
                // from the low nibble into bit 8, and the tire's raw byte into bits 0 to 7. For
                // example, start+6 = 0x88 and start+2 = 0x20 give 0x200 | 0x100 | 0x20 = 800.
                int frontLeftTire = (data[start + 6] >> 7) & 0x01;
                int frontLeftTireWarning = ((data[start + 6] >> 3) & 0x01) << 8;
                int frontLeftTireValue = frontLeftTire << 9 | frontLeftTireWarning | (data[start + 2] & 0xff);
                // The U_CARINF_D36_* ids take one tire each.
                HandlerCanbus.update(U_CARINF_D36_D0_B70, new int[]{frontLeftTireValue});

                int frontRightTire = (data[start + 6] >> 6) & 0x01;
                int frontRightTireWarning = ((data[start + 6] >> 2) & 0x01) << 8;
                int frontRightTireValue = frontRightTire << 9 | frontRightTireWarning | (data[start + 3] & 0xff);
                HandlerCanbus.update(U_CARINF_D36_D1_B70, new int[]{frontRightTireValue});

                int rearLeftTire = (data[start + 6] >> 5) & 0x01;
                int rearLeftTireWarning = ((data[start + 6] >> 1) & 0x01) << 8;
                int rearLeftTireValue = rearLeftTire << 9 | rearLeftTireWarning | (data[start + 4] & 0xff);
                HandlerCanbus.update(U_CARINF_D36_D2_B70, new int[]{rearLeftTireValue});

                int rearRightTire = (data[start + 6] >> 4) & 0x01;
                int rearRightTireWarning = ((data[start + 6] >> 0) & 0x01) << 8;
                int rearRightTireValue = rearRightTire << 9 | rearRightTireWarning | (data[start + 5] & 0xff);
                HandlerCanbus.update(U_CARINF_D36_D3_B70, new int[]{rearRightTireValue});
                break;
            case 0x37:
                // The char cast keeps each 16-bit big-endian value unsigned, in the range 0 to
                // 65535, before it is widened back to int for update.
                char mInteriorCar_RangeByDrivingSafely = (char) (((data[start + 2] << 8) & 0xff00) | (data[start + 3] & 0xff));
                HandlerCanbus.update(U_CARINF_D37_D0_D1, new int[]{mInteriorCar_RangeByDrivingSafely});

                char mInteriorCar_InstantOilWear = (char) (((data[start + 4] << 8) & 0xff00) | (data[start + 5] & 0xff));
                HandlerCanbus.update(U_CARINF_D37_D2_D3, new int[]{mInteriorCar_InstantOilWear});

                // This is the only value in the frame that has three bytes. It is kept as an int
                // built big-endian from bytes 6, 7 and 8.
                int mInteriorCar_OilWearBasedOnMileage1 = ((data[start + 6] << 16) & 0xff0000)
                        | ((data[start + 7] << 8) & 0xff00) | (data[start + 8] & 0xff);
                HandlerCanbus.update(U_CARINF_D37_D4_D6, new int[]{mInteriorCar_OilWearBasedOnMileage1});

                char mInteriorCar_OilWearBasedOnMileage2 = (char) (((data[start + 9] << 8) & 0xff00) | (data[start + 10] & 0xff));
                HandlerCanbus.update(U_CARINF_D37_D7_D8, new int[]{mInteriorCar_OilWearBasedOnMileage2});
                break;
            case 0x38:
                // Bytes start+2 to start+12 are forwarded unchanged. Only bits 7, 6 and 1 of
                // start+13 are sent, each as a separate 0/1 value.
                HandlerCanbus.update(U_CARSET_D38_D0_B70, new int[]{(data[start + 2] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D1_B70, new int[]{(data[start + 3] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D2_B70, new int[]{(data[start + 4] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D3_B70, new int[]{(data[start + 5] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D4_B70, new int[]{(data[start + 6] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D5_B70, new int[]{(data[start + 7] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D6_B70, new int[]{(data[start + 8] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D7_B70, new int[]{(data[start + 9] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D8_B70, new int[]{(data[start + 10] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D9_B70, new int[]{(data[start + 11] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D10_B70, new int[]{(data[start + 12] & 0xff)});
                HandlerCanbus.update(U_CARSET_D38_D11_B7, new int[]{((data[start + 13] >> 7) & 0x01)});
                HandlerCanbus.update(U_CARSET_D38_D11_B6, new int[]{((data[start + 13] >> 6) & 0x01)});
                HandlerCanbus.update(U_CARSET_D38_D11_B1, new int[]{((data[start + 13] >> 1) & 0x01)});
                break;
            case 0x39:
                // Only the high nibble of start+4 is used, shifted down to the range 0 to 15. The
                // next four bytes are forwarded whole.
                HandlerCanbus.update(U_CARCDC_D39_D2_B74, new int[]{(data[start + 4] >> 4) & 0x0f});
                HandlerCanbus.update(U_CARCDC_D39_D3_B70, new int[]{(data[start + 5] & 0xff)});
                HandlerCanbus.update(U_CARCDC_D39_D4_B70, new int[]{(data[start + 6] & 0xff)});
                HandlerCanbus.update(U_CARCDC_D39_D5_B70, new int[]{(data[start + 7] & 0xff)});
                HandlerCanbus.update(U_CARCDC_D39_D6_B70, new int[]{(data[start + 8] & 0xff)});
                break;
            case 0x3b:
                HandlerCanbus.update(U_CARINF_D3B_D0_B70, new int[]{(data[start + 2] & 0xff)});
                HandlerCanbus.update(U_CARINF_D3B_D1_B70, new int[]{(data[start + 3] & 0xff)});
                HandlerCanbus.update(U_CARINF_D3B_D2_B70, new int[]{(data[start + 4] & 0xff)});
                HandlerCanbus.update(U_CARINF_D3B_D3_B70, new int[]{(data[start + 5] & 0xff)});
                HandlerCanbus.update(U_CARINF_D3B_D4_B70, new int[]{(data[start + 6] & 0xff)});
                // Byte start+7 is split into bit 5, bit 4 and the low nibble, in the range 0 to
                // 15. These go to three separate ids.
                HandlerCanbus.update(U_CARINF_D3B_D5_B5, new int[]{((data[start + 7] >> 5) & 1)});
                HandlerCanbus.update(U_CARINF_D3B_D5_B4, new int[]{((data[start + 7] >> 4) & 1)});
                HandlerCanbus.update(U_CARINF_D3B_D5_B30, new int[]{((data[start + 7] >> 0) & 0x0f)});
                HandlerCanbus.update(U_CARINF_D3B_D6_B70, new int[]{(data[start + 8] & 0xff)});
                break;
            default:
                break;
        }
    }


    // Each entry maps a canbus key code to the key event code it is dispatched as
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {6, 13},
            {7, 2},
            {8, 18},
            {9, 26},
            {10, 1},
            {11, 12},
            {12, 55},
            {13, 63},
            {14, 3},
            {15, 28},
            {16, 66},
            {17, 4},
            {18, 27},
            {19, 65},
            {20, 63},
            {21, 7},
            {22, 8},
            {23, 0},
            {24, 31},
            {25, 30},
            {26, 29},
            {27, -1},
            {28, -1},
            {29, 74},
            {30, 75},
            {31, 54},
            {32, -1},
            {33, 21},
            {34, -1},
            {35, 53},
            {36, 40},
            {37, 41},
            {38, 42},
            {39, 43},
            {40, 44},
            {41, 45},
            {42, 64},
            {43, 6},
            {44, 5},
            {45, 18},
            {46, 25},
            {47, 58},
            {48, 49},
            {49, 40},
            {50, 41},
            {51, 42},
            {52, 43},
            {53, 44},
            {54, 45},
            {55, 46},
            {56, 47},
            {57, 48},
            {58, 50},
            {59, 51},
            {60, -1},
            {61, 31},
            {62, 30},
            {63, 38},
            {64, 11},
            {65, 56},
            {66, 56},
            {67, 55},
            {68, 34},
            {69, 35},
            {70, 32},
            {71, 33},
            {72, 25},
            {73, 62},
            {74, 1},
            {75, 72},
            {76, 71},
            {77, -1},
            {78, 1},
            {79, 1},
            {80, 1},
            {81, 13},
            {82, 53},
            {83, 34},
            {84, 33},
            {85, 35},
            {86, 32},
    };
    /**
     * Opens the CD activity in a new task when it is not already on top. The NEW_TASK flag is
     * needed because it starts from the application object rather than from an activity. Any
     * exception, including one from getTopActivityName, is printed and ignored, so a failed launch
     * does not stop frame handling.
     */
    private void jumpCDActCtrl(){
        try {
            if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.rzc.xima.LZ_NissanInfinitiCdAct")) {
                Intent tpmsIntent = new Intent();
                tpmsIntent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.xima.LZ_NissanInfinitiCdAct");
                tpmsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                tpmsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(tpmsIntent);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets capability flags from sCanbusId_H and registers the listeners that out() later removes.
     * Ids that fall through to the default branch keep whatever values mExistAirControl and
     * mExistCarUI already held.
     */
    @Override
    public void in() {
        // This addTick is balanced by removeTick in out().
        mSph.addTick();
        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus"
        };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistParonama = 0;
        switch (DataCanbus.sCanbusId_H) {
            case 0xE0:
            case 0xE2:
                CANBUS_INFO.mExistAirControl = 0;
                CANBUS_INFO.mExistCarUI = 0;
                break;
            case 0xE1:
            case 0xF1:
            case 0xF3:
                CANBUS_INFO.mExistAirControl = 1;
                CANBUS_INFO.mExistCarUI = 1;
                break;
            case 0xF0:
            case 0xF2:
                CANBUS_INFO.mExistAirControl = 1;
                CANBUS_INFO.mExistCarUI = 0;
                break;
            default:
                break;
        }
        switch (DataCanbus.sCanbusId_H) {
            case 0xF0:
            case 0xF1:
            case 0xF2:
            case 0xF3:
                // The app-id listener is registered only for 0xF0 to 0xF3. out() removes it
                // without checking the id.
                EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
                break;
            default:
                break;
        }
        Configuration cf = App.getInstance().getResources().getConfiguration(); // 获取设置的配置信息
        int ori = cf.orientation; // 获取屏幕方向
        // This check runs after the switch, so portrait orientation clears air control even for
        // ids that set it to 1 above. Moving it earlier would let the switch override it.
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            CANBUS_INFO.mExistAirControl = 0;
        }
        // Each ACC-on notice runs mAccOnOff, which starts the CONTROL_CAR_ACCON tick sequence.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
    }

    /**
     * Undoes in(): it stops the preference tick, removes both listeners, and cancels any ACC
     * resend tick that is still pending.
     */
    @Override
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
    }

    /**
     * Static cache of the last air type applied. The persisted copy lives in mSph under the key
     * CAR_AIR_TYPE.
     */
    private static int mCarAirType = 0;
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
            getClass().getSimpleName(), 32);
    private final int CAR_AIR_TYPE = 1;

    /**
     * Always publishes the value to the UI id U_CARSET_AIRTYPE, and sends it to the MCU only when
     * set is true. The ACC restore path passes false, so a value read back from storage is not
     * re-sent as a user change. It writes to storage only when the value differs from the stored
     * one.
     */
    private void setCarAirType(int data, boolean set) {
        HandlerCanbus.update(U_CARSET_AIRTYPE, new int[]{data});
        if (set) {
            ToolkitDev.writeMcu(0xE3, 0xC6, 0x03, 0x18, data, 0x00);
        }
        mCarAirType = data;
        if (mSph.get(CAR_AIR_TYPE, 0) != mCarAirType) {
            mSph.putDelay(CAR_AIR_TYPE, mCarAirType);
        }
    }

    /**
     * Each command forwards ints elements into a fixed MCU frame, where the third argument equals
     * the number of ints that follow. The caller must therefore supply at least that many ints;
     * for example, cmd 6 reads ints[0] to ints[4].
     */
    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (cmd) {
            case 0:
                ToolkitDev.writeMcu(0xE3, 0x90, 0x02,
                        ints[0], ints[1]);
                break;

            case 5:
                ToolkitDev.writeMcu(0xE3, 0xCA, 0x01, ints[0]);
                break;

            case 6:
                ToolkitDev.writeMcu(0xE3, 0xC7, 0x05, ints[0],
                        ints[1], ints[2], ints[3], ints[4]);
                break;
            case 7:
                ToolkitDev.writeMcu(0xE3, 0xC8, 0x02, ints[0],
                        ints[1]);
                break;
            case 1:
                // A first argument of 0xEF is handled locally as the air-type setting: it is
                // stored and sent through setCarAirType with subcommand 0x18. Every other value is
                // forwarded as a three-int frame.
                if (ints[0] == 0xEF) {
                    setCarAirType(ints[1], true);
                } else {
                    ToolkitDev.writeMcu(0xE3, 0xC6, 0x03, ints[0],
                            ints[1], ints[2]);
                }
                break;
            case 2:
                ToolkitDev.writeMcu(0xE3, 0xC5, 0x02,
                        ints[0], ints[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(0xE3, 0xC9, 0x02, ints[0],
                        ints[1]);
                break;
        }
    }

    /**
     * No query is answered: every cmd returns null.
     */
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }


    /**
     * Counts down the remaining resends of the ACC state. mAccOnOff sets it to 5, and it is also
     * reset to 5 when the sequence ends.
     */
    int Recvflag = 0;

    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // The counter is decremented before the test, so starting from 5 the ticks see 4, 3, 2
            // and 1 and send four times. On the fifth tick it reaches 0, and the tick removes
            // itself.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
                // When ACC is on, the stored air type is reapplied without an MCU write, followed
                // by a frame chosen by sCanbusId_H: 0x00 for E0/F0, 0x01 for E1/F1 and 0x02 for
                // E2/F2. Every other id sends nothing extra.
                if (DataMain.sAccOn == 1) {
                    setCarAirType(mSph.get(CAR_AIR_TYPE, 0), false);
                    switch (DataCanbus.sCanbusId_H) {
                        case 0xE0:
                        case 0xF0:
                            ToolkitDev.writeMcu(0xE3, 0xC6, 0x03, 0x0E, 0x00, 0x00);
                            break;
                        case 0xE1:
                        case 0xF1:
                            ToolkitDev.writeMcu(0xE3, 0xC6, 0x03, 0x0E, 0x01, 0x00);
                            break;
                        case 0xE2:
                        case 0xF2:
                            ToolkitDev.writeMcu(0xE3, 0xC6, 0x03, 0x0E, 0x02, 0x00);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    /**
     * Restarts the resend sequence from a full count. A second notice during a running sequence
     * resets Recvflag to 5 again, so the count starts over.
     */
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    /**
     * Only ids from 0 up to U_CNT_MAX - 1 are replayed, each with its current DataCanbus.DATA
     * value. Out-of-range codes are ignored. moduleCode is used directly as the index, so the
     * bound check is what keeps DATA access in range.
     */
    @Override
    public void register(IModuleCallback callbackFunc, int moduleCode, int mask) throws RemoteException {
        if (moduleCode >= 0 && moduleCode < U_CNT_MAX) {
            ModuleCallbackList.update(callbackFunc, moduleCode, new int[]{DataCanbus.DATA[moduleCode]});
        }
    }

}
