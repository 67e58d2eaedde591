/*
 * Translates one vehicle's CAN-bus frames into head-unit state and sends head-unit state back to
 * the MCU. onHandle reads the frame type in the first byte and passes the frame to a decoder. Each
 * decoder unpacks bits and bytes into numbered slots through HandlerCanbus.update, sends radar and
 * outside temperature to HandlerMain, or turns key frames into HandlerAnalysis key events. in()
 * starts a once-per-second source report and an app-ID listener, and out() removes them, so the
 * two calls must be paired. cmd() writes caller bytes to the MCU, and register() replays the value
 * stored in DataCanbus.DATA. The static carmode and appId_prev, and the key-tracking fields, carry
 * state from one frame to the next.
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
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_Daojun_XP1_TianLai extends CanbusBase {
    /**
     * Update codes 98 to 136 are this car's own slots, and U_CNT_MAX (137) is the exclusive upper
     * bound that register() checks.
     */
    public static final int U_CAR_RADIO_BEGIN = 98;
    public static final int U_CAR_RADIO_BAND = 99;
    public static final int U_CAR_RADIO_NUM = 100;
    public static final int U_CAR_RADIO_FREQ = 101;
    public static final int U_CAR_RADIO_END = 102;
    public static final int U_CAR_CD_BEGIN = 103;
    public static final int U_CAR_CD_NUM = 104;
    public static final int U_CAR_CD_TRACK = 105;
    public static final int U_CAR_CD_REPEAT = 106;
    public static final int U_CAR_CD_RANDOM = 107;
    public static final int U_CAR_CD_TIME_M = 108;
    public static final int U_CAR_CD_TIME_S = 109;
    public static final int U_CAR_CD_END = 110;
    public static final int U_CAR_EQ_BEGIN = 111;
    public static final int U_CAR_EQ_BAS = 112;
    public static final int U_CAR_EQ_TREB = 113;
    public static final int U_CAR_EQ_FAD = 114;
    public static final int U_CAR_EQ_BAL = 115;
    /**
     * VOL is 117 and BEEP is 116, so these constants are not in numeric order.
     */
    public static final int U_CAR_EQ_VOL = 117;
    public static final int U_CAR_EQ_BEEP = 116;
    public static final int U_CAR_EQ_END = 118;
    public static final int U_CAR_MODE_STATE = 119;

    /**
     * Each of these slots is filled by the Handle_33, Handle_41 or Handle_38 decoder that matches
     * the number after the first D in its name.
     */
    public static final int U_CARINF_D33_D0_D1_D2 = 120;
    public static final int U_CARINF_D33_D3_D4_D5 = 121;
    public static final int U_CARINF_D33_D6_B70 = 122;
    public static final int U_CARINF_D33_D7_D8 = 123;

    public static final int U_CARINF_D41_D0_B7 = 124;
    public static final int U_CARINF_D41_D0_B6 = 125;
    public static final int U_CARINF_D41_D0_B5 = 126;
    public static final int U_CARINF_D41_D1_D2 = 127;
    public static final int U_CARINF_D41_D3_D4 = 128;
    public static final int U_CARINF_D41_D5_D6 = 129;
    public static final int U_CARINF_D41_D7_D8 = 130;
    public static final int U_CARINF_D41_D9_D11 = 131;
    public static final int U_CARINF_D41_D12_D13 = 132;
    public static final int U_CARINF_D38_D4_B70 = 133;
    public static final int U_CARINF_D38_D5_B70 = 134;
    public static final int U_CARINF_D38_D6_B70 = 135;
    public static final int U_CARINF_D38_D7_B70 = 136;
    public static final int U_CNT_MAX = 137;

    /**
     * Holds the last mode byte (D0) from frame 0x1C. It lets U_CAR_MODE_STATE be sent only when
     * the mode changes, and it chooses the source byte when the app ID is 13. Because it starts at
     * 0, a first frame with mode 0 sends nothing.
     */
    static int carmode = 0;
    /**
     * Starts at 0xFF so the first app-ID notification counts as a change. Both fields are static,
     * so their values carry over to a new instance.
     */
    static int appId_prev = 0xFF;


    @Override
    public void in() {
        // Sets the capability flags before anything else runs.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistRotating = 0;

        // This overrides the air-control flag set just above, so it must come after it: portrait
        // screens never show air control.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            CANBUS_INFO.mExistAirControl = 0;
        }

        // Only these four canbus IDs send an init frame to the MCU, and the two frames differ in
        // two bytes. Any other ID sends nothing.
        if (DataCanbus.sCanbusId == 12845495 || DataCanbus.sCanbusId == 5898693) {
            ToolkitDev.writeMcu(0xE3, 0x72, 0x09, 0x07, 0x03, 0x01, 0x01, 0x03, 0xE3, 0xF3, 0xFB, 0xFB);
        } else if (DataCanbus.sCanbusId == 12779959 || DataCanbus.sCanbusId == 5833157) {
            ToolkitDev.writeMcu(0xE3, 0x72, 0x09, 0x07, 0x03, 0x02, 0x01, 0x03, 0xE3, 0xF3, 0xF7, 0xFB);
        }
        // The ACC handler lives in Type1Xp1Data. out() removes it and also removes the
        // CONTROL_CAR_ACCON tick from HandlerAnalysis.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        // mCarDisNormal reports the current source to the MCU once every second while this module
        // is active.
        HandlerCanbus.addSecondTick(mCarDisNormal);
        // mCarAppIdchange watches for the app ID leaving 13.
        EventMain.NE_APP_ID.addNotify(mCarAppIdchange, 1);
    }

    @Override
    public void out() {
        // Removes everything in() registered, so a module swapped out stops writing to the MCU.
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarAppIdchange);
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void onHandle(byte[] datas, int offset, int count) {
        // Byte offset holds the frame type, and the payload (D0) starts at offset+2. Byte offset+1
        // is not read. The decoders do not check count, so a short frame can read past its end.
        switch (datas[offset]) {
            case 0x11:
                Handle_11(datas, offset);
                break;
            case 0x1C:
                Handle_1C(datas, offset);
                break;
            case 0x20:
                Handle_20(datas, offset);
                break;
            case 0x22:
                // Rear radar bytes D0 to D3 go through CarGetRadarDistance20 to the left,
                // mid-left, mid-right and right sensors.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 5] & 0xFF));
                break;
            case 0x23: {
                int rotate2 = datas[offset + 2] & 0xFF;
                int rotate3 = datas[offset + 3] & 0xFF;
                int rotate4 = datas[offset + 4] & 0xFF;
                int rotate5 = datas[offset + 5] & 0xFF;
                // If all four front readings are zero, the radar display is turned off.
                if (rotate2 == 0x00 && rotate3 == 0x00 && rotate4 == 0x00 && rotate5 == 0x00) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != rotate2 || Type1Xp1Data.RadarFml != rotate3 || Type1Xp1Data.RadarFmr != rotate4 || Type1Xp1Data.RadarFr != rotate5) {
                    // 检测到前方雷达变化时，打开
                    if (DataMain.sHostBackcar == 0) {
                        // A front reading that differs from the values stored in Type1Xp1Data
                        // opens the display, but only when not reversing. It also sets radarnum to
                        // 4 and starts the CONTROL_CAR_RADAR one-second tick.
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The distances are sent whichever branch ran above, including the all-zero case.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance20(datas[offset + 5] & 0xFF));
            }
            break;
            case 0x24:
                Handle_24(datas, offset);
                break;
            case 0x29:
                Handle_29(datas, offset);
                break;
            case 0x2A:
                Handle_2A(datas, offset);
                break;
            case 0x30: {
                // The version text is count-2 bytes starting at offset+2, decoded with the
                // platform default charset. For example, count 10 gives 8 characters.
                HandlerCanbus.canbusVer(new String(datas, offset + 2, count - 2));
            }
            break;
            case 0x31:
                Handle_31(datas, offset);
                break;
            case 0x33:
                Handle_33(datas, offset);
                break;
            case 0x38:
                Handle_38(datas, offset);
                break;
            case 0x41:
                Handle_41(datas, offset);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes panel key frames. D0 is the key and D1 is the press state or repeat count.
     */
    void Handle_11(byte[] datas, int offset) {
        int key = datas[offset + 2];
        int down = datas[offset + 3];
        CanKey_panel = key & 0xFF;
        int i = 0;
        // When the loop ends, i is the matching row, or the table length if nothing matched.
        // TemCanKey_panel remembers the row so the later release can report it. Key 0 never
        // changes it.
        for (i = 0; i < KeyCanKeyTable_panel.length; i++) {
            if (CanKey_panel == KeyCanKeyTable_panel[i][0]) {
                if ((CanKey_panel != 0x00)) {
                    TemCanKey_panel = i;
                }
                break;
            }
        }
        // With app ID 13, the raw key and state go to the MCU in the same frame that cmd code 0
        // builds, and local handling is skipped.
        if (DataMain.sAppId == 13) {
            ToolkitDev.writeMcu(0xE3, 0x74, 0x02, key, down);
            return;
        }
        switch (key & 0xFF) {
            case 2:
                // For keys 2 and 3, D1 is a repeat count. For example, D1 = 3 sends three press
                // events and then one release, and D1 = 0 sends only the release. This path does
                // not touch TemCanKey_panel.
                for (int j = 0; j < (down & 0xFF); j++) {
                    HandlerAnalysis.keyEvent(7, 0);
                }
                HandlerAnalysis.keyEvent(7, 1);
                break;
            case 3:
                for (int j = 0; j < (down & 0xFF); j++) {
                    HandlerAnalysis.keyEvent(8, 0);
                }
                HandlerAnalysis.keyEvent(8, 1);
                break;
            case 4:
            case 5:
                // Keys 4 and 5 open the radio screen, and key 7 opens the CD screen, but only on
                // press (D1 == 1).
                if ((down & 0xFF) == 1) {
                    jumpRadio();
                }
                break;
            case 7:
                if ((down & 0xFF) == 1) {
                    jumpCarCd();
                }
                break;
            default:
                // On press, the mapped code is sent with 0. For example, key 0x10 matches row 9,
                // so keyEvent(12, 0) is sent. A key not in the table sends nothing.
                if ((down & 0xFF) == 1) {
                    if (i < KeyCanKeyTable_panel.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable_panel[i][1], 0);
                    }
                } else if ((down & 0xFF) == 0) {
                    // On release, the remembered key is released, not the key named in the release
                    // frame. 0xff marks that no press is pending, so a second release does
                    // nothing.
                    if ((TemCanKey_panel < KeyCanKeyTable_panel.length) && (TemCanKey_panel != 0xff)) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable_panel[TemCanKey_panel][1], 1);
                    }
                    TemCanKey_panel = 0xff;
                }
                break;
        }
    }

    /**
     * Decodes car radio and CD status. D0 selects the layout, and that same byte is the mode
     * tracked in carmode.
     */
    void Handle_1C(byte[] datas, int offset) {
        int cmd = datas[offset + 2] & 0xFF;
        switch (cmd) {
            case 0x01:
                HandlerCanbus.update(U_CAR_RADIO_BAND, new int[]{datas[offset + 3] & 0xFF});
                // The frequency is big-endian from D2 and D3. For example, 0x22 and 0x10 give
                // 8720. Masking with 0xFF00 removes the sign extension of a negative byte.
                HandlerCanbus.update(U_CAR_RADIO_FREQ, new int[]{(datas[offset + 4] << 8) & (0xFF00) | (datas[offset + 5] & 0xFF)});
                HandlerCanbus.update(U_CAR_RADIO_NUM, new int[]{datas[offset + 6] & 0xFF});
                break;
            case 0x02:
                HandlerCanbus.update(U_CAR_CD_NUM, new int[]{datas[offset + 3] & 0xFF});
                HandlerCanbus.update(U_CAR_CD_TRACK, new int[]{datas[offset + 4] & 0xFF});
                // In the CD layout, D4 bit 0 is repeat and bit 1 is random, and D3 is not read.
                HandlerCanbus.update(U_CAR_CD_REPEAT, new int[]{(datas[offset + 6] >> 0) & 0x01});
                HandlerCanbus.update(U_CAR_CD_RANDOM, new int[]{(datas[offset + 6] >> 1) & 0x01});
                HandlerCanbus.update(U_CAR_CD_TIME_M, new int[]{datas[offset + 7] & 0xFF});
                HandlerCanbus.update(U_CAR_CD_TIME_S, new int[]{datas[offset + 8] & 0xFF});
                break;
            default:
                break;
        }

        // The mode is published only when D0 differs from the stored carmode.
        if (carmode != (datas[offset + 2] & 0xff)) {
            carmode = datas[offset + 2] & 0xff;
            HandlerCanbus.update(U_CAR_MODE_STATE, new int[]{datas[offset + 2] & 0xFF});
        }
    }

    /**
     * Uses the same press/release scheme as the panel default branch, with KeyCanKeyTable. Every
     * press goes through the table, with no special cases and no app-ID forwarding.
     */
    void Handle_20(byte[] datas, int offset) {
        int key = datas[offset + 2];
        int down = datas[offset + 3];
        CanKey = key & 0xFF;
        int i = 0;
        for (i = 0; i < KeyCanKeyTable.length; i++) {
            if (CanKey == KeyCanKeyTable[i][0]) {
                if ((CanKey != 0x00)) {
                    TemCanKey = i;
                }
                break;
            }
        }
        // Other values of D1 are ignored, so neither a press nor a release is sent for them.
        if ((down & 0xFF) == 1) {
            if (i < KeyCanKeyTable.length) {
                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
            }
        } else if ((down & 0xFF) == 0) {
            if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff)) {
                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
            }
            TemCanKey = 0xff;
        }

    }

    /**
     * D0 is not masked, but each bit is isolated with & 0x01 after a shift of 7 or less, so sign
     * extension cannot leak in.
     */
    void Handle_24(byte[] datas, int offset) {
        int D0 = datas[offset + 2];
        // When sDriverOnRight is nonzero, bits 6 and 7 swap between slots 1 and 2.
        if (DataCanbus.sDriverOnRight == 0) {
            HandlerCanbus.update(1, new int[]{(D0 >> 6) & 0x01});
            HandlerCanbus.update(2, new int[]{(D0 >> 7) & 0x01});
        } else {
            HandlerCanbus.update(2, new int[]{(D0 >> 6) & 0x01});
            HandlerCanbus.update(1, new int[]{(D0 >> 7) & 0x01});
        }
        HandlerCanbus.update(3, new int[]{(D0 >> 4) & 0x01});
        HandlerCanbus.update(4, new int[]{(D0 >> 5) & 0x01});
        HandlerCanbus.update(5, new int[]{(D0 >> 3) & 0x01});
        HandlerCanbus.update(0, new int[]{(D0 >> 2) & 0x01});
    }

    void Handle_29(byte[] datas, int offset) {
        // D0 and D1 are passed to HandguijNew as raw signed bytes, along with the fixed arguments
        // true and 1700.
        HandlerCanbus.HandguijNew(datas[offset + 2], datas[offset + 3], true, 1700);
    }

    /**
     * Unpacks D0 and D1 flag bits into slots 10 to 21. D0 bit 3 and D1 bits 1 to 4 are not read on
     * their own, although slot 21 takes the low nibble of D1.
     */
    void Handle_2A(byte[] datas, int offset) {
        int D0 = datas[offset + 2] & 0xFF;
        int D1 = datas[offset + 3] & 0xFF;
        int D4 = datas[offset + 6] & 0xFF;
        HandlerCanbus.update(10, new int[]{(D0 >> 7) & 0x01});
        HandlerCanbus.update(11, new int[]{(D0 >> 6) & 0x01});
        HandlerCanbus.update(12, new int[]{(D0 >> 5) & 0x01});
        HandlerCanbus.update(13, new int[]{(D0 >> 4) & 0x01});
        HandlerCanbus.update(14, new int[]{(D0 >> 2) & 0x01});
        HandlerCanbus.update(15, new int[]{(D0 >> 1) & 0x01});
        HandlerCanbus.update(16, new int[]{(D0 >> 0) & 0x01});
        HandlerCanbus.update(18, new int[]{(D1 >> 7) & 0x01});
        HandlerCanbus.update(19, new int[]{(D1 >> 6) & 0x01});
        HandlerCanbus.update(20, new int[]{(D1 >> 5) & 0x01});
        HandlerCanbus.update(21, new int[]{(D1 >> 0) & 0x0F});
        int D2 = datas[offset + 4] & 0xFF;
        int D3 = datas[offset + 5] & 0xFF;
        // 交换两个温度字节
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            D2 = datas[offset + 5] & 0xFF;
            D3 = datas[offset + 4] & 0xFF;
        }
        // 0xFE and 0xFF are sent as -2 and -3, and any other byte is sent as it is (0 to 253).
        if (D2 == 0xFE) {
            HandlerCanbus.update(27, new int[]{-2});
        } else if (D2 == 0xFF) {
            HandlerCanbus.update(27, new int[]{-3});
        } else {
            HandlerCanbus.update(27, new int[]{D2});
        }
        if (D3 == 0xFE) {
            HandlerCanbus.update(28, new int[]{-2});
        } else if (D3 == 0xFF) {
            HandlerCanbus.update(28, new int[]{-3});
        } else {
            HandlerCanbus.update(28, new int[]{D3});
        }
        // D4 carries two 2-bit fields, at bits 4-5 and bits 0-1.
        HandlerCanbus.update(29, new int[]{(D4 >> 4) & 0x03});
        HandlerCanbus.update(30, new int[]{(D4 >> 0) & 0x03});
    }

    void Handle_31(byte[] datas, int offset) {
        int D0 = datas[offset + 2] & 0xFF;
        int D1 = datas[offset + 3] & 0xFF;
        int D3 = datas[offset + 5] & 0xFF;
        int D5 = datas[offset + 7] & 0xFF;

        // Each nibble is a 0 to 15 value: fade and balance come from D0, bass and treble from D1,
        // volume is the whole D3 byte, and beep is D5 bit 7. D2 and D4 are not read.
        HandlerCanbus.update(U_CAR_EQ_FAD, new int[]{(D0 >> 4) & 0x0F});
        HandlerCanbus.update(U_CAR_EQ_BAL, new int[]{(D0 >> 0) & 0x0F});

        HandlerCanbus.update(U_CAR_EQ_BAS, new int[]{(D1 >> 4) & 0x0F});
        HandlerCanbus.update(U_CAR_EQ_TREB, new int[]{(D1 >> 0) & 0x0F});

        HandlerCanbus.update(U_CAR_EQ_VOL, new int[]{D3});
        HandlerCanbus.update(U_CAR_EQ_BEEP, new int[]{(D5 >> 7) & 0x01});

    }

    void Handle_33(byte[] datas, int offset) {
        int D0 = datas[offset + 2] & 0xFF;
        int D1 = datas[offset + 3] & 0xFF;
        int D2 = datas[offset + 4] & 0xFF;
        int D3 = datas[offset + 5] & 0xFF;
        int D4 = datas[offset + 6] & 0xFF;
        int D5 = datas[offset + 7] & 0xFF;
        int D6 = datas[offset + 8] & 0xFF;
        int D7 = datas[offset + 9] & 0xFF;
        int D8 = datas[offset + 10] & 0xFF;
        // D0 to D2 form a big-endian 24-bit value. For example, 0x01, 0x02 and 0x03 give 66051.
        // The frame must hold at least 11 bytes from offset.
        HandlerCanbus.update(U_CARINF_D33_D0_D1_D2, new int[]{(D0 << 16) & (0xFF0000) | (D1 << 8) & (0xFF00) | (D2 & 0xFF)});
        HandlerCanbus.update(U_CARINF_D33_D3_D4_D5, new int[]{(D3 << 16) & (0xFF0000) | (D4 << 8) & (0xFF00) | (D5 & 0xFF)});
        HandlerCanbus.update(U_CARINF_D33_D6_B70, new int[]{(D6 & 0xFF)});
        HandlerCanbus.update(U_CARINF_D33_D7_D8, new int[]{(D7 << 8) & (0xFF00) | (D8 & 0xFF)});
    }

    void Handle_38(byte[] datas, int offset) {
        // Only D4 to D7 are read, each as a whole byte.
        int D4 = datas[offset + 6] & 0xFF;
        int D5 = datas[offset + 7] & 0xFF;
        int D6 = datas[offset + 8] & 0xFF;
        int D7 = datas[offset + 9] & 0xFF;
        HandlerCanbus.update(U_CARINF_D38_D4_B70, new int[]{(D4 & 0xFF)});
        HandlerCanbus.update(U_CARINF_D38_D5_B70, new int[]{(D5 & 0xFF)});
        HandlerCanbus.update(U_CARINF_D38_D6_B70, new int[]{(D6 & 0xFF)});
        HandlerCanbus.update(U_CARINF_D38_D7_B70, new int[]{(D7 & 0xFF)});
    }

    /**
     * The frame must hold at least 16 bytes from offset, since D13 is read at offset+15.
     */
    void Handle_41(byte[] datas, int offset) {
        int D0 = datas[offset + 2] & 0xFF;
        HandlerCanbus.update(U_CARINF_D41_D0_B7, new int[]{((D0 >> 7) & 0x01)});
        HandlerCanbus.update(U_CARINF_D41_D0_B6, new int[]{((D0 >> 6) & 0x01)});
        HandlerCanbus.update(U_CARINF_D41_D0_B5, new int[]{((D0 >> 5) & 0x01)});
        int D1 = datas[offset + 3] & 0xFF;
        int D2 = datas[offset + 4] & 0xFF;
        HandlerCanbus.update(U_CARINF_D41_D1_D2, new int[]{(D1 << 8) & (0xFF00) | (D2 & 0xFF)});
        int D3 = datas[offset + 5] & 0xFF;
        int D4 = datas[offset + 6] & 0xFF;
        HandlerCanbus.update(U_CARINF_D41_D3_D4, new int[]{(D3 << 8) & (0xFF00) | (D4 & 0xFF)});
        int D5 = datas[offset + 7] & 0xFF;
        int D6 = datas[offset + 8] & 0xFF;
        HandlerCanbus.update(U_CARINF_D41_D5_D6, new int[]{(D5 << 8) & (0xFF00) | (D6 & 0xFF)});
        int D7 = datas[offset + 9] & 0xFF;
        int D8 = datas[offset + 10] & 0xFF;
        HandlerCanbus.update(U_CARINF_D41_D7_D8, new int[]{(D7 << 8) & (0xFF00) | (D8 & 0xFF)});
        /*车外温度*/
        int D11 = (D7 << 8) & (0xFF00) | (D8 & 0xFF);
        int temp;
        // For example, 0xFF and 0xF6 give 65526, which has bit 15 set, so the magnitude is 10 and
        // temp is 990. Bytes 0x00 and 0x19 give temp 1025.
        if ((D11 & 0x8000) != 0x0000) {
            D11 = 0x10000 - D11;
            temp = 1000 - D11;
        } else {
            temp = 1000 + D11;
        }
        HandlerMain.tempOut2(temp);

        int D9_out = datas[offset + 11] & 0xFF;
        int D10_out = datas[offset + 12] & 0xFF;
        int D11_out = datas[offset + 13] & 0xFF;
        // D9 to D11 are packed as a big-endian 24-bit value, the same way as in Handle_33.
        HandlerCanbus.update(U_CARINF_D41_D9_D11, new int[]{(D9_out << 16) & (0xFF0000) | (D10_out << 8) & (0xFF00) | D11_out & 0xFF});
        int D12_out = datas[offset + 14] & 0xFF;
        int D13_out = datas[offset + 15] & 0xFF;
        HandlerCanbus.update(U_CARINF_D41_D12_D13, new int[]{(D12_out << 8) & (0xFF00) | (D13_out & 0xFF)});

    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // Code 0 sends two ints with 0x74, code 1 sends two ints with 0xDA, and code 2 sends one
        // int with 0x90. Other codes do nothing. The ints array must hold enough elements for the
        // chosen code.
        switch (cmdCode) {
            case 0:
                ToolkitDev.writeMcu(0xE3, 0x74, 0x02, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xE3, 0xDA, 0x02, ints[0], ints[1]);
                break;

            case 2:
                ToolkitDev.writeMcu(0xE3, 0x90, 0x01, ints[0]);
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // This module serves no get codes, so every code returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Codes outside 0 to 136 are ignored. The update argument is not used.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    private void jumpCarCd() {
        // The CD activity is started only when it is not already on top, so a repeated key press
        // does not stack another copy.
        if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.daojun.tianlai.djTianlaiCd")) {
            Intent it = new Intent();
            it.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.daojun.tianlai.djTianlaiCd");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the activity start from an application context rather than from an
            // activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(it);
        }
    }

    private void jumpRadio() {
        // Uses the same top-activity check as jumpCarCd, here for the radio screen.
        if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.daojun.tianlai.djTianlaiRadio")) {
            Intent it = new Intent();
            it.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.daojun.tianlai.djTianlaiRadio");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(it);
        }
    }

    /**
     * State for frame 0x20. In each table row, column 0 is the CAN key code and column 1 is the
     * code passed to keyEvent. TemCanKey holds the pressed row, or 0xff when no press is pending.
     */
    int CanKey = 0x00;
    int TemCanKey = 0xff;
    int[][] KeyCanKeyTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x07, 2},
            {0x09, 18},
            {0x0A, 26},
            {0x15, 6},
            {0x16, 29},
    };
    int CanKey_panel = 0x00;
    int TemCanKey_panel = 0xff;
    /**
     * Panel table for frame 0x11. The codes are hex, so 0x09 is followed by 0x10, and 0x19 and
     * 0x20 both map to 56.
     */
    int[][] KeyCanKeyTable_panel = {
            {0x01, 25},
            {0x02, 7},
            {0x03, 8},
            {0x04, 75},
            {0x05, 74},
            {0x06, 2},
            {0x07, 22},
            {0x08, 4},
            {0x09, 3},
            {0x10, 12},
            {0x11, 67},
            {0x12, 68},
            {0x13, 40},
            {0x14, 41},
            {0x15, 42},
            {0x16, 43},
            {0x17, 44},
            {0x18, 45},
            {0x19, 56},
            {0x20, 56},
            {0x21, 1},
            {0x22, 5},
            {0x23, 38},
            {0x24, 55},
            {0x25, 63},
            {0x26, 54},
    };
    /**
     * Runs every second through HandlerCanbus.addSecondTick.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            CarDisNormal();
        }
    };

    private void CarDisNormal() {
        // Builds a 10-byte body with 0xC0 and 0x08, then the two source bytes, then zeros. It is
        // copied after 0xE3 into 11 bytes. For example, app ID 5 sends E3 C0 08 07 00 followed by
        // six zeros.
        int CarBuffer1[] = new int[10];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 0x08;
        CarDisSourceId(CarBuffer1);
        int CarBuffer2[] = new int[11];
        CarBuffer2[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) {
            CarBuffer2[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(CarBuffer2);
    }

    private void CarDisSourceId(int CarBuffer[]) {
        // The method writes indices 2 and 3, so a shorter buffer is left unchanged.
        if (CarBuffer == null || CarBuffer.length < 3) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                CarBuffer[2] = 0x01;
                CarBuffer[3] = 0x00;
                break;
            case 4:
                // A device type other than 1, 2 or 3 leaves both bytes at 0, so the frame reports
                // 00 00.
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer[2] = 0x11;
                    CarBuffer[3] = 0x00;
                } else if (DataDvd.sDeviceType == 2) {
                    CarBuffer[2] = 0x08;
                    CarBuffer[3] = 0x00;
                } else if (DataDvd.sDeviceType == 3) {
                    CarBuffer[2] = 0x08;
                    CarBuffer[3] = 0x00;
                }
                break;
            case 5:
                CarBuffer[2] = 0x07;
                CarBuffer[3] = 0x00;
                break;
            case 8:
            case 9:
            case 10:
                CarBuffer[2] = 0x08;
                CarBuffer[3] = 0x00;
                break;
            case 13:
                // For app ID 13, the last car mode from frame 0x1C chooses the byte: 1 gives 0x01,
                // 2 gives 0x11, and anything else gives 0x07.
                if (carmode == 1) {
                    CarBuffer[2] = 0x01;
                } else if (carmode == 2) {
                    CarBuffer[2] = 0x11;
                } else {
                    CarBuffer[2] = 0x07;
                }
                CarBuffer[3] = 0x00;
                break;
            default:
                CarBuffer[2] = 0x07;
                CarBuffer[3] = 0x00;
                break;
        }
    }

    private Runnable mCarAppIdchange = new Runnable() {
        @Override
        public void run() {
            if (appId_prev != DataMain.sAppId) {
                // Leaving app ID 0x0d sends the 0xCA frame once, with eight zero bytes. Moving
                // into 13 or between other IDs only updates appId_prev.
                if (DataMain.sAppId != 0x0d && appId_prev == 0x0d) {
                    ToolkitDev.writeMcu(0xE3, 0xCA, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
                }
                // Updated after the check, so repeated notifications for the same ID do nothing.
                appId_prev = DataMain.sAppId;
            }

        }
    };

}
