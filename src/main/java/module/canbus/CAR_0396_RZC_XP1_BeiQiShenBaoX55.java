/*
 * Adapts one car's CAN bus traffic to the host. onHandle reads the frame type from the first byte
 * and decodes the fields from start+2 onward: key frames, climate, radar, doors, camera, settings
 * and version. It publishes the results through HandlerCanbus.update, HandlerMain and
 * HandlerAnalysis.keyEvent, and many branches depend on DataCanbus.sCanbusId_H. in() sets the
 * CANBUS_INFO flags and registers periodic runnables and event listeners, and out() removes them
 * again. Requests from the host come in through cmd and cmdAirToCanbus and become
 * ToolkitDev.writeMcu writes. The methods share the held-key indexes, the Recvflag countdown that
 * drives CONTROL_CAR_ACCON, and handguijReceived, which lets a 125/sub-code 8 frame take over from
 * 0x29 frames.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0396_RZC_XP1_BeiQiShenBaoX55 extends CanbusBase {

    /**
     * Holds the last mode set by setCameraMode, always clamped to 1..3 once set. Because it is
     * static, every instance of this class shares it.
     */
    private static int mCameraMode = 1;

    /**
     * Row index of the key currently held, or 0xff after a release. It starts at 0xff, so a release
     * frame before any press sends nothing.
     */
    int TemCanKey = 0xff;
    /**
     * Works like TemCanKey, but for 0x25 frames, and it indexes KeyCanKeyTable2.
     */
    int TemCanKey2 = 0xff;
    /**
     * Holds the first payload byte of the latest 0x20 frame, masked to 0..255.
     */
    int CanKey = 0x00;
    /**
     * Column 0 is a key code from a 0x20 frame and column 1 is the code passed to
     * HandlerAnalysis.keyEvent. The search is linear and the first match wins. Codes 0x05, 0x06,
     * 0x08, 0x09, 0x10 and 0x11 have their own cases in onHandle, so for them this table only
     * supplies the row index stored in TemCanKey.
     */
    int[][] KeyCanKeyTable = new int[][]{
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x05, 18},
            {0x06, 12},
            {0x07, 2},
            {0x08, 7},
            {0x09, 8},
            {0x0A, 25},
            {0x10, 3},
            {0x11, 4},
            {0x16, 12},
            {0x17, 9},
            {0x18, 6},
            {0x19, 1},
            {0x20, 25},
            {0x21, 54},
            {0x22, 13},
            {0x23, 29},
    };

    /**
     * Holds the first payload byte of the latest 0x25 frame, masked to 0..255.
     */
    int CanKey2 = 0x00;
    /**
     * Has the same two-column layout as KeyCanKeyTable, for 0x25 frames. Codes 0x11 and 0x12 are
     * handled by their own repeat cases, so their column-1 values here are not sent.
     */
    int[][] KeyCanKeyTable2 = new int[][]{
            {0x01, 1},
            {0x06, 6},
            {0x09, 34},
            {0x0a, 35},
            {0x0b, 32},
            {0x0c, 33},
            {0x0d, 34},
            {0x0e, 35},
            {0x0f, 32},
            {0x10, 33},
            {0x11, 30},
            {0x12, 31},
            {0x13, 29},
            {0x14, 18},
            {0x15, 54},
            {0x16, 21},
            {0x17, 5},
            {0x18, 58},
            {0x19, 0},
    };

    /**
     * Key under which setCameraMode stores the mode in mSph. CONTROL_CAR_ACCON reads the mode back
     * under the same key, with a default of 1.
     */
    private final int CAMERA_MODE = 1;

    /**
     * Preferences store named after this class. in() and out() add and remove its tick, and
     * setCameraMode writes to it with putDelay.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);

    /**
     * Runs on every second tick and also on each NE_RADIO_FREQ event, both registered in in().
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            Type1Xp1Data.CarDisNormal38();
        }
    };

    /**
     * Sent every second. The payload depends on sCanbusId_H. Ids 2..5 send one byte, 0..3, after
     * 194. Ids 15..18 send 160 and then 2..5 after 238. Any other id sends nothing. For example,
     * id 16 writes 227, 238, 2, 160, 3.
     */
    private Runnable mSentCarType = new Runnable() {

        @Override
        public void run() {
            switch (DataCanbus.sCanbusId_H) {
                case 2:
                    ToolkitDev.writeMcu(227, 194, 1, 0);
                    break;
                case 3:
                    ToolkitDev.writeMcu(227, 194, 1, 1);
                    break;
                case 4:
                    ToolkitDev.writeMcu(227, 194, 1, 2);
                    break;
                case 5:
                    ToolkitDev.writeMcu(227, 194, 1, 3);
                    break;
                case 15:
                    ToolkitDev.writeMcu(227, 238, 2, 160, 2);
                    break;
                case 16:
                    ToolkitDev.writeMcu(227, 238, 2, 160, 3);
                    break;
                case 17:
                    ToolkitDev.writeMcu(227, 238, 2, 160, 4);
                    break;
                case 18:
                    ToolkitDev.writeMcu(227, 238, 2, 160, 5);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keys into DataCanbus.DATA for the values this class publishes. register only replays keys
     * below U_CNT_MAX.
     */
    public static final int U_CAMERA_MODE = 98;
    public static final int U_CARSET_ROAD_AWAY = 99;
    public static final int U_CARSET_BLIND_WARN = 100;
    /**
     * Each key stores the value byte of one 0x39 sub-code. Sub-code 0x10 fills the three D10 keys
     * at once.
     */
    public static final int U_CARSET_D39_D01_B70 = 101;
    public static final int U_CARSET_D39_D02_B70 = 102;
    public static final int U_CARSET_D39_D03_B70 = 103;
    public static final int U_CARSET_D39_D04_B70 = 104;
    public static final int U_CARSET_D39_D05_B70 = 105;
    public static final int U_CARSET_D39_D06_B70 = 106;
    public static final int U_CARSET_D39_D07_B70 = 107;
    public static final int U_CARSET_D39_D08_B70 = 108;
    public static final int U_CARSET_D39_D09_B70 = 109;
    public static final int U_CARSET_D39_D0A_B70 = 110;
    public static final int U_CARSET_D39_D0B_B70 = 111;
    public static final int U_CARSET_D39_D0C_B70 = 112;
    public static final int U_CARSET_D39_D0D_B70 = 113;
    public static final int U_CARSET_D39_D0E_B70 = 114;
    public static final int U_CARSET_D39_D0F_B70 = 115;
    public static final int U_CARSET_D39_D10_D1_B70 = 116;
    public static final int U_CARSET_D39_D10_D2_B70 = 117;
    public static final int U_CARSET_D39_D10_D3_B70 = 118;
    public static final int U_CARSET_D39_D11_B70 = 119;
    public static final int U_CARSET_D39_D12_B70 = 120;
    /**
     * One past the highest key this class defines, used by register as the upper bound.
     */
    public static final int U_CNT_MAX = 121;

    /**
     * Registered in in() only for ids 15..18. On each ID3 title event it sends DataMain.sId3Title
     * through id3Cmd with command byte 0x70.
     */
    private Runnable mId3Song = new Runnable() {
        @Override
        public void run() {
            id3Cmd((byte) 0x70, DataMain.sId3Title);
        }
    };
    /**
     * Becomes true after the first 125 frame with sub-code 8. From then on, 0x29 frames are
     * ignored. Nothing in this class sets it back to false.
     */
    boolean handguijReceived = false;
    /**
     * Added as a second tick only for ids 15..18. It sends the current local time as seven bytes:
     * year, month, day, hour, minute, second and the 24-hour flag.
     */
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            final Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();

            long millis = t.toMillis(false);
            long minutes = millis / (60 * 1000);

            // The last byte is 1 when the system uses 24-hour format and 0 otherwise.
            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
            byte _24hour = is24 ? (byte) 0x01 : (byte) 0x00;

            // The year is sent as the number of years after 2020, truncated to a byte. Time.month
            // counts from 0, so January goes out as 1.
            byte year = (byte) (t.year - 2020);
            byte month = (byte) (t.month + 1);
            byte day = (byte) t.monthDay;
            byte hour = (byte) t.hour;
            byte minute = (byte) t.minute;
            byte second = (byte) t.second;
            // The 0x07 matches the seven bytes that follow it.
            ToolkitDev.writeMcu(227, 133, 0x07, year, month, day, hour, minute, second, _24hour);
        }
    };

    /**
     * Registered at 500 ms for every id in in() and removed in out().
     */
    private Runnable mCarBack = new Runnable() {
        @Override
        public void run() {
            // Runs every 500 ms. The command goes out only while com.valdetra.fourcamera2 is on top or
            // persist.lsec.fourcamera2.show is true.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 0x29, 0x00);
            }
        }
    };


    /**
     * Every case reads its payload from start+2 onward. A frame type not listed here is ignored.
     */
    @Override
    public void onHandle(byte[] data, int start, int length) {
        int n;
        // data[start] is a signed byte. Every case label, including 125, lies in 0..127, so a
        // frame type with the top bit set matches none.
        switch (data[start + 0]) {
            case 0x20: {
                // Key frames are decoded only when DataCanbus.isAnalysisByServer() is true;
                // otherwise the frame is dropped.
                if (DataCanbus.isAnalysisByServer()) {
                    byte B0 = data[start + 2];
                    byte B1 = data[start + 3];

                    CanKey = B0 & 0xFF;
                    int i;
                    // After the loop, i is the matching row, or KeyCanKeyTable.length if the code
                    // is unknown. The default case uses that bound to skip unknown codes.
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0x00)
                                TemCanKey = i;
                            break;
                        }
                    }
                    switch (CanKey) {
                        // Acts only when B1 is 1, and sends a full down/up pair at once, so there
                        // is no hold tracking. Ids 0, 1 and 10 always send 18. Other ids send 26
                        // when sPhoneState is 3 or 5, and 18 otherwise.
                        case 0x05:
                            if ((B1 & 0xFF) == 1) {
                                switch (DataCanbus.sCanbusId_H) {
                                    case 0:
                                    case 1:
                                    case 10:
                                        HandlerAnalysis.keyEvent(18, 0);
                                        HandlerAnalysis.keyEvent(18, 1);
                                        break;
                                    default:
                                        switch (DataBt.sPhoneState) {
                                            case 3:
                                            case 5:
                                                HandlerAnalysis.keyEvent(26, 0);
                                                HandlerAnalysis.keyEvent(26, 1);
                                                break;
                                            default:
                                                HandlerAnalysis.keyEvent(18, 0);
                                                HandlerAnalysis.keyEvent(18, 1);
                                                break;
                                        }
                                        break;
                                }
                            }
                            break;
                        // For ids 0, 7, 8 and 10, a 26 pair goes out first when sPhoneState is 3,
                        // 4 or 5, followed by the 12 pair in all cases. So during those phone
                        // states, two pairs are sent. Every other id, including 1, sends only the
                        // 26 pair.
                        case 0x06:
                            if ((B1 & 0xFF) == 1) {
                                switch (DataCanbus.sCanbusId_H) {
                                    case 0:
                                    case 7:
                                    case 8:
                                    case 10:
                                        switch (DataBt.sPhoneState) {
                                            case 3:
                                            case 4:
                                            case 5:
                                                HandlerAnalysis.keyEvent(26, 0);
                                                HandlerAnalysis.keyEvent(26, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        HandlerAnalysis.keyEvent(12, 0);
                                        HandlerAnalysis.keyEvent(12, 1);
                                        break;
                                    case 1:
                                        HandlerAnalysis.keyEvent(26, 0);
                                        HandlerAnalysis.keyEvent(26, 1);
                                        break;
                                    default:
                                        HandlerAnalysis.keyEvent(26, 0);
                                        HandlerAnalysis.keyEvent(26, 1);
                                        break;
                                }
                            }
                            break;
                        // B1 is a repeat count: B1 down events, then one up event. With B1 = 3
                        // this sends keyEvent(7,0) three times and then keyEvent(7,1). With B1 = 0
                        // only the up event is sent.
                        case 0x08:
                            for (n = 0; n < (B1 & 0xFF); n++) {
                                HandlerAnalysis.keyEvent(7, 0);
                            }
                            HandlerAnalysis.keyEvent(7, 1);
                            break;
                        // Same repeat scheme as 0x08, using code 8.
                        case 0x09:
                            for (n = 0; n < (B1 & 0xFF); n++) {
                                HandlerAnalysis.keyEvent(8, 0);
                            }
                            HandlerAnalysis.keyEvent(8, 1);
                            break;
                        // For id 12, a 26 pair precedes the 4 pair when sPhoneState is 3, 4 or 5.
                        // Every other id sends only the 4 pair.
                        case 0x10:
                            if ((B1 & 0xFF) == 1) {
                                switch (DataCanbus.sCanbusId_H) {
                                    case 12:
                                        switch (DataBt.sPhoneState) {
                                            case 3:
                                            case 4:
                                            case 5:
                                                HandlerAnalysis.keyEvent(26, 0);
                                                HandlerAnalysis.keyEvent(26, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        HandlerAnalysis.keyEvent(4, 0);
                                        HandlerAnalysis.keyEvent(4, 1);
                                        break;
                                    default:
                                        HandlerAnalysis.keyEvent(4, 0);
                                        HandlerAnalysis.keyEvent(4, 1);
                                        break;
                                }
                            }
                            break;
                        // For id 12, an 18 pair precedes the 3 pair when sPhoneState is 4. Every
                        // other id sends only the 3 pair.
                        case 0x11:
                            if ((B1 & 0xFF) == 1) {
                                switch (DataCanbus.sCanbusId_H) {
                                    case 12:
                                        switch (DataBt.sPhoneState) {
                                            case 4:
                                                HandlerAnalysis.keyEvent(18, 0);
                                                HandlerAnalysis.keyEvent(18, 1);
                                                break;

                                            default:
                                                break;
                                        }
                                        HandlerAnalysis.keyEvent(3, 0);
                                        HandlerAnalysis.keyEvent(3, 1);
                                        break;
                                    default:
                                        HandlerAnalysis.keyEvent(3, 0);
                                        HandlerAnalysis.keyEvent(3, 1);
                                        break;
                                }
                            }
                            break;
                        // A press (B1 = 1) sends only the down event for the matched row. A
                        // release (B1 = 0) sends the up event for the row remembered in TemCanKey.
                        // Any other B1 does nothing. For example, pressing 0x0A stores row 9 and
                        // sends keyEvent(25,0). A later release frame with key byte 0x00 finds no
                        // row, but still sends keyEvent(25,1) through TemCanKey.
                        default:
                            if ((B1 & 0xFF) == 1) {
                                // For an unknown code, i equals the table length, so no down event
                                // is sent.
                                if (i < KeyCanKeyTable.length) {
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                                }
                            } else if ((B1 & 0xFF) == 0) {
                                // The bound check stops 0xff, or any stale index, from reaching
                                // the array.
                                if (TemCanKey < KeyCanKeyTable.length) {
                                    if (TemCanKey != 0xff)
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                                }
                                // The index is cleared even when no up event went out, so a second
                                // release frame sends nothing.
                                TemCanKey = 0xff;
                            }
                            break;
                    }
                }
            }
            break;
            // This frame is decoded whether or not isAnalysisByServer() is true. Only the byte at
            // start+9 depends on it.
            case 0x21: {
                int eft;
                int B0 = data[start + 2] & 0xFF;
                int B1 = data[start + 3] & 0xFF;
                int B2 = data[start + 4] & 0xFF;
                int B3 = data[start + 5] & 0xFF;
                int B4 = data[start + 6] & 0xFF;
                int B5 = data[start + 7] & 0xFF;
                int B6 = data[start + 8] & 0xFF;
                // The low nibble of B1 goes to key 21, after the id-dependent limit below.
                eft = (B1 & 0x0F);
                boolean eftb = false;
                // For ids 2..5, a nibble above 8 drops the whole frame, because the break below
                // leaves the outer switch before anything is published. Other ids clamp it to 8.
                // With a nibble of 12, ids 2..5 publish nothing and others publish 8 under key 21.
                switch (DataCanbus.sCanbusId_H) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if ((B1 & 0x0F) > 8) {
                            eftb = true;
                        }
                        break;
                    default:
                        if (eft > 8) {
                            eft = 8;
                        }
                        break;

                }
                if (eftb) {
                    break;
                }
                HandlerCanbus.update(21, new int[]{eft});
                // Bits 7, 6, 5, 3, 2, 1 and 0 of B0 go to keys 10, 11, 12, 13, 14, 15 and 67. Bit
                // 4 is not read.
                HandlerCanbus.update(10, new int[]{(B0 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(B0 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(B0 >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(B0 >> 3) & 1});
                HandlerCanbus.update(14, new int[]{(B0 >> 2) & 1});
                HandlerCanbus.update(15, new int[]{(B0 >> 1) & 1});
                HandlerCanbus.update(67, new int[]{(B0 >> 0) & 1});
                // The top three bits of B1 go to keys 18..20; its low nibble has already gone to
                // key 21.
                HandlerCanbus.update(18, new int[]{(B1 >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(B1 >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(B1 >> 5) & 1});
                // When this property is true, the bytes at start+4 and start+5 swap roles before
                // range handling. Key 27 then gets the byte that would otherwise go to key 28, and
                // the other way round.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reverseTemp) {
                    B2 = data[start + 5] & 0xFF;
                    B3 = data[start + 4] & 0xFF;
                }
                B2 &= 0xff;
                // The range rule depends on the id. Id 1 clamps to 0..9. Ids 11 and 14..18 map 0
                // to -2, 255 to -3 and 1..33 to themselves, and send anything else as -1. Other
                // ids clamp to 0..15. For B2 = 40, id 1 gives 9, id 15 gives -1 and id 3 gives 15.
                switch (DataCanbus.sCanbusId_H) {
                    case 1:
                        if (B2 < 1) {
                            B2 = 0;
                        } else if (B2 > 9) {
                            B2 = 9;
                        }
                        HandlerCanbus.update(27, new int[]{B2});
                        break;
                    case 11:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        switch (B2) {
                            case 0:
                                HandlerCanbus.update(27, new int[]{-2});
                                break;
                            case 255:
                                HandlerCanbus.update(27, new int[]{-3});
                                break;
                            default:
                                if (B2 >= 1 && B2 <= 33) {
                                    HandlerCanbus.update(27, new int[]{B2});
                                } else {
                                    HandlerCanbus.update(27, new int[]{-1});
                                }
                                break;
                        }
                        break;
                    default:
                        if (B2 < 1) {
                            B2 = 0;
                        } else if (B2 > 15) {
                            B2 = 15;
                        }
                        HandlerCanbus.update(27, new int[]{B2});
                        break;
                }

                B3 &= 0xff;
                // Uses the same rules as B2, except that ids 11 and 14..18 accept 1..31 as a valid
                // value.
                switch (DataCanbus.sCanbusId_H) {
                    case 1:
                        if (B3 < 1) {
                            B3 = 0;
                        } else if (B3 > 9) {
                            B3 = 9;
                        }
                        HandlerCanbus.update(28, new int[]{B3});
                        break;
                    case 11:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:

                        switch (B3) {
                            case 0:
                                HandlerCanbus.update(28, new int[]{-2});
                                break;
                            case 255:
                                HandlerCanbus.update(28, new int[]{-3});
                                break;
                            default:
                                if (B3 >= 1 && B3 <= 31) {
                                    HandlerCanbus.update(28, new int[]{B3});
                                } else {
                                    HandlerCanbus.update(28, new int[]{-1});
                                }
                                break;
                        }
                        break;
                    default:
                        if (B3 < 1) {
                            B3 = 0;
                        } else if (B3 > 15) {
                            B3 = 15;
                        }
                        HandlerCanbus.update(28, new int[]{B3});
                        break;
                }

                // Bits 7, 6, 5, 4, 3, 2 and 0 of B4 go to keys 65, 16, 54, 52, 53, 58 and 37. Bit
                // 1 is not read.
                HandlerCanbus.update(65, new int[]{(B4 >> 7) & 1});
                HandlerCanbus.update(16, new int[]{(B4 >> 6) & 1});
                HandlerCanbus.update(54, new int[]{(B4 >> 5) & 1});
                HandlerCanbus.update(52, new int[]{(B4 >> 4) & 1});
                HandlerCanbus.update(53, new int[]{(B4 >> 3) & 1});
                HandlerCanbus.update(58, new int[]{(B4 >> 2) & 1});
                HandlerCanbus.update(37, new int[]{(B4 >> 0) & 1});
                // Two-bit fields: bits 5-4 of B5 go to key 29, bits 1-0 of B5 to key 30, and bits
                // 1-0 of B6 to key 73. Bit 2 of B6 goes to key 55.
                HandlerCanbus.update(29, new int[]{(B5 >> 4) & 0x03});
                HandlerCanbus.update(30, new int[]{B5 & 0x03});
                HandlerCanbus.update(55, new int[]{(B6 >> 2) & 1});
                HandlerCanbus.update(73, new int[]{B6 & 0x03});
                // The byte at start+9 is read only in this branch. 0xFF sends 0, and any other
                // value sends 600 + 5 × value. For example, 20 gives 700 and 0 gives 600.
                if (DataCanbus.isAnalysisByServer()) {
                    int B7 = data[start + 9] & 0xFF;
                    if (B7 == 0xFF) {
                        HandlerMain.tempOut(0);
                    } else {
                        int Temperature = B7 & 0xFF;
                        HandlerMain.tempOut((600 + Temperature * 5));
                    }
                }
            }
            break;
            // The four bytes go, in order, to the rear left, rear middle-left, rear middle-right
            // and rear right outputs, each converted by CarGetRadarDistance15.
            case 0x22: {
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(data[start + 2] & 0xFF));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(data[start + 3] & 0xFF));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(data[start + 4] & 0xFF));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(data[start + 5] & 0xFF));
                }
            }
            break;
            // If all four bytes are zero, radar(0) is sent. Otherwise radar(1) is sent, the
            // 1-second CONTROL_CAR_RADAR tick is added and radarnum is set to 4. This happens only
            // when at least one byte differs from the previous frame and sHostBackcar is 0. An
            // unchanged nonzero frame starts nothing new.
            case 0x23: {
                if (DataCanbus.isAnalysisByServer()) {
                    int fl = (data[start + 2] & 0xFF);
                    int fml = (data[start + 3] & 0xFF);
                    int fmr = (data[start + 4] & 0xFF);
                    int fr = (data[start + 5] & 0xFF);
                    if ((fl == 0) && (fml == 0) && (fmr == 0) && (fr == 0)) {
                        HandlerMain.radar(0);
                    } else {
                        if (((Type1Xp1Data.RadarFl != fl) || (Type1Xp1Data.RadarFml != fml) || (Type1Xp1Data.RadarFmr != fmr) || (Type1Xp1Data.RadarFr != fr))
                                && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 4;
                            HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                    // The values are stored only after the comparison above, so each frame is
                    // compared with the one before it.
                    Type1Xp1Data.RadarFl = fl;
                    Type1Xp1Data.RadarFml = fml;
                    Type1Xp1Data.RadarFmr = fmr;
                    Type1Xp1Data.RadarFr = fr;

                    // Distances are published on every nonzero and zero frame alike, whatever the
                    // outcome of the change test.
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(data[start + 2] & 0xFF));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(data[start + 3] & 0xFF));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(data[start + 4] & 0xFF));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(data[start + 5] & 0xFF));
                }
            }
            break;
            // Bits 7 and 6 swap between keys 1 and 2 when sDriverOnRight is nonzero. Bits 5, 4, 3
            // and 2 always go to keys 4, 3, 5 and 0. The byte is not masked first, but the & 1
            // discards the sign-extended bits.
            case 0x24: {
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(data[start + 2] >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(data[start + 2] >> 6) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(data[start + 2] >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(data[start + 2] >> 6) & 1});
                }
                HandlerCanbus.update(4, new int[]{(data[start + 2] >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(data[start + 2] >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(data[start + 2] >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(data[start + 2] >> 2) & 1});
            }
            break;
            // Decoded the same way as 0x20, but with KeyCanKeyTable2, TemCanKey2 and its own
            // repeat cases.
            case 0x25: {
                if (DataCanbus.isAnalysisByServer()) {

                    byte B0 = data[start + 2];
                    byte B1 = data[start + 3];

                    CanKey2 = B0 & 0xFF;
                    int i;
                    // On exit, i is the matching row, or KeyCanKeyTable2.length if the code is
                    // unknown.
                    for (i = 0; i < KeyCanKeyTable2.length; i++) {
                        if (CanKey2 == KeyCanKeyTable2[i][0]) {
                            if (CanKey2 != 0x00)
                                TemCanKey2 = i;
                            break;
                        }
                    }
                    switch (CanKey2) {

                        // B1 is a repeat count: B1 = 2 sends keyEvent(8,0) twice and then
                        // keyEvent(8,1).
                        case 0x11:
                            for (n = 0; n < (B1 & 0xFF); n++) {
                                HandlerAnalysis.keyEvent(8, 0);
                            }
                            HandlerAnalysis.keyEvent(8, 1);
                            break;
                        case 0x12:
                            for (n = 0; n < (B1 & 0xFF); n++) {
                                HandlerAnalysis.keyEvent(7, 0);
                            }
                            HandlerAnalysis.keyEvent(7, 1);
                            break;
                        // Same press and release handling as the 0x20 default, using the second
                        // table and TemCanKey2.
                        default:
                            if ((B1 & 0xFF) == 1) {
                                if (i < KeyCanKeyTable2.length) {
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);

                                }
                            } else if ((B1 & 0xFF) == 0) {
                                if (TemCanKey2 < KeyCanKeyTable2.length) {
                                    if (TemCanKey2 != 0xff) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                                    }
                                }
                                TemCanKey2 = 0xff;
                            }
                            break;
                    }
                }
            }
            break;
            // Handled only for ids 13 and 14. A nonzero byte at start+2 calls ArmBackCar(1), and
            // zero calls ArmBackCar(0). At start+3, 0 publishes 1 under key 1013 and 1 publishes
            // 0. Any other value leaves key 1013 unchanged.
            case 0x26://beiqi x55 camera car back
                if (DataCanbus.sCanbusId_H == 13 || DataCanbus.sCanbusId_H == 14) {
                    if (data[start + 2] != 0) {
                        HandlerCanbus.ArmBackCar(1);
                    } else {
                        HandlerCanbus.ArmBackCar(0);
                    }
                    camera_mode = data[start + 2];


                    if (data[start + 3] == 0) {
                        HandlerCanbus.update(1013, new int[]{0x01});
                    } else if (data[start + 3] == 1) {
                        HandlerCanbus.update(1013, new int[]{0x00});
                    }
                    d3d2_mode = data[start + 3];
                }

                break;
            // Bits 7 and 6 of the byte at start+2 go to U_CARSET_ROAD_AWAY and
            // U_CARSET_BLIND_WARN.
            case 0x27: {
                HandlerCanbus.update(U_CARSET_ROAD_AWAY, new int[]{(data[start + 2] >> 7) & 1});
                HandlerCanbus.update(U_CARSET_BLIND_WARN, new int[]{(data[start + 2] >> 6) & 1});
            }
            break;
            // Passes the two bytes to HandguijNew5. Ids 11..14 use 0x1f00 and other ids use
            // 0x1e80; both use true and 5400. This is skipped once handguijReceived is set.
            case 0x29: {
                if (!handguijReceived) {
                    switch (DataCanbus.sCanbusId_H) {
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            HandlerCanbus.HandguijNew5(data[start + 2], data[start + 3], 0x1f00, true, 5400);
                            break;
                        default:
                            HandlerCanbus.HandguijNew5(data[start + 2], data[start + 3], 0x1e80, true, 5400);
                            break;
                    }
                }
            }
            break;
            // Builds the version text from the length-2 bytes starting at start+2, using the
            // platform default charset. Setting Recvflag to 0 makes the next CONTROL_CAR_ACCON
            // tick count down to -1, remove itself and reload 5.
            case 0x30: {
                HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
                Recvflag = 0;
            }
            break;
            // The sub-code at start+2 selects the key and start+3 holds the value. Sub-code 0x10
            // carries three values, at start+3..start+5. Sub-codes outside 1..0x12 are ignored.
            case 0x39: {
                switch (data[start + 2] & 0xFF) {
                    case 1:
                        HandlerCanbus.update(U_CARSET_D39_D01_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 2:
                        HandlerCanbus.update(U_CARSET_D39_D02_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 3:
                        HandlerCanbus.update(U_CARSET_D39_D03_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 4:
                        HandlerCanbus.update(U_CARSET_D39_D04_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 5:
                        HandlerCanbus.update(U_CARSET_D39_D05_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 6:
                        HandlerCanbus.update(U_CARSET_D39_D06_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 7:
                        HandlerCanbus.update(U_CARSET_D39_D07_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 8:
                        HandlerCanbus.update(U_CARSET_D39_D08_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 9:
                        HandlerCanbus.update(U_CARSET_D39_D09_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x0a:
                        HandlerCanbus.update(U_CARSET_D39_D0A_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x0b:
                        HandlerCanbus.update(U_CARSET_D39_D0B_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x0c:
                        HandlerCanbus.update(U_CARSET_D39_D0C_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x0d:
                        HandlerCanbus.update(U_CARSET_D39_D0D_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x0e:
                        HandlerCanbus.update(U_CARSET_D39_D0E_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x0f:
                        HandlerCanbus.update(U_CARSET_D39_D0F_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x10:
                        HandlerCanbus.update(U_CARSET_D39_D10_D1_B70, new int[]{(data[start + 3] & 0xFF)});
                        HandlerCanbus.update(U_CARSET_D39_D10_D2_B70, new int[]{(data[start + 4] & 0xFF)});
                        HandlerCanbus.update(U_CARSET_D39_D10_D3_B70, new int[]{(data[start + 5] & 0xFF)});
                        break;
                    case 0x11:
                        HandlerCanbus.update(U_CARSET_D39_D11_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;
                    case 0x12:
                        HandlerCanbus.update(U_CARSET_D39_D12_B70, new int[]{(data[start + 3] & 0xFF)});
                        break;

                }
            }
            break;
            // The byte at start+2 is a sub-code. Only 1, 3 and 8 are handled.
            case 125:
                switch (data[start + 2] & 0xFF) {
                    case 1:
                        // A property value of 0 selects CanbusRightAndLeft360View; any other value
                        // selects the RZC ON/OFF variant. Both get bits 3 and 4 of start+3 and a
                        // trailing 0.
                        int num = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                        if (num == 0)
                            Type1Xp1Data.CanbusRightAndLeft360View((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                        else
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                        break;
                    case 3:
                        // A 16-bit value with start+3 as the low byte and start+4 as the high
                        // byte, integer-divided by 100. For example, bytes 0x10 and 0x27 give
                        // 10000, which becomes 100.
                        int speedvalue = (data[start + 4] << 8) & 0xff00 | data[start + 3] & 0xff;
                        speedvalue = speedvalue / 100;
                        HandlerCanbus.update(1031, new int[]{speedvalue});
                        // The same value goes to key 1031 and, with a leading 1, to the MCLS
                        // callbacks under 1049.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speedvalue}, null, null);
                        break;
                    // After this frame, handguijReceived stays true, so this path replaces 0x29
                    // frames for the rest of the instance's life.
                    case 8: {
                        byte B0 = data[start + 3];
                        byte B1 = data[start + 4];
                        HandlerCanbus.HandguijNew(B0, B1, true, 540);
                        handguijReceived = true;
                    }
                    break;
                }
                break;
        }

    }

    /**
     * Applies the CANBUS_INFO defaults first, and then the per-id switch overrides some of them.
     * mSendTime and mId3Song are registered only for ids 15..18, while mCarBack is registered for
     * every id.
     */
    @Override
    public void in() {
        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSentCarType);
        HandlerCanbus.addSecondTick(mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        // Defaults: this app is shown, door and air data exist, and outside temperature, air
        // control and DVR are off. For example, id 11 hides the app and turns on outside
        // temperature, and id 16 turns on outside temperature and air control.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarDvr = 0;
        switch (DataCanbus.sCanbusId_H) {
            case 1:
                CANBUS_INFO.mExistAirControl = 1;
                break;
            case 10:
                CANBUS_INFO.mExistParonama = 2;
                break;
            case 11:
            case 14:
                CANBUS_INFO.mAppShow = null;
                CANBUS_INFO.mExistTempOut = 1;
                break;
            case 12:
            case 13:
                CANBUS_INFO.mExistCarDvr = 1;
                break;
            case 15:
            case 17:
            case 18:
                EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
                HandlerCanbus.addSecondTick(mSendTime);
                break;
            case 16:
                CANBUS_INFO.mExistTempOut = 1;
                CANBUS_INFO.mExistAirControl = 1;
                HandlerCanbus.addSecondTick(mSendTime);
                EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
                break;
            default:
                CANBUS_INFO.mAppShow = null;
                break;
        }
        // Lists exactly the codes that the switch in cmdAirToCanbus handles.
        CANBUS_INFO.mAirControlSupport = new int[]{33, 34, 36, 37, 38, 39, 41};
        HandlerCanbus.add500msTick(mCarBack);
    }

    /**
     * Removes everything in() may have added. The time and ID3 listeners are removed for every id,
     * and any running CONTROL_CAR_ACCON tick is stopped.
     */
    @Override
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        HandlerCanbus.removeSecondTick(mSentCarType);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        HandlerCanbus.remove500msTick(mCarBack);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
    }

    /**
     * Sends nothing for a null string. Each character becomes two bytes, low byte first, keeping
     * only the low 16 bits of the code point. The frame is 0xe3 cast to byte, cmd, a length byte
     * of 1 plus the data length, 0x11, and then the data. For "AB" this gives 0x41, 0, 0x42, 0
     * with a length byte of 5.
     */
    private void id3Cmd(byte cmd, String str) {
        if (str != null) {
            int len = str.length();
            byte[] vals = new byte[len << 1];
            int i;
            int unicode;
            for (i = 0; i < len; i++) {
                unicode = str.codePointAt(i);
                vals[(i << 1) + 1] = (byte) ((unicode >> 8) & 0xFF);
                vals[(i << 1) + 0] = (byte) (unicode & 0xFF);
            }
            int[] cmds = new int[4 + vals.length];
            cmds[0] = (byte) 0xe3;
            cmds[1] = cmd;
            // The length is cast to byte, so for data longer than 126 bytes the int holds a
            // negative number, and above 254 bytes the value wraps.
            cmds[2] = (byte) (1 + vals.length);
            cmds[3] = 0x11;
            int start = 4;
            for (i = 0; i < vals.length; i++) {
                cmds[start + i] = vals[i];
            }
            ToolkitDev.writeMcu(cmds);
        }
    }

    /**
     * Countdown for CONTROL_CAR_ACCON. It starts at 5, mAccOnOff and the tick's end reload it, and
     * a 0x30 frame sets it to 0.
     */
    byte Recvflag = 5;

    /**
     * On each NE_ACC_ON event, starts the 1-second CONTROL_CAR_ACCON tick and reloads the
     * countdown to 5.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    /**
     * Each tick decrements first. Starting from 5, ticks leave 4, 3, 2 and 1 and send four writes;
     * the fifth tick reaches 0, removes itself and reloads 5. While ACC is on, ids 10, 16 and 17
     * also reapply the stored camera mode, and ids 12 and 13 send two extra writes.
     */
    private Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    switch (DataCanbus.sCanbusId_H) {
                        case 10:
                        case 16:
                        case 17:
                            setCameraMode(mSph.get(CAMERA_MODE, 1));
                            break;
                        case 12:
                        case 13:
                            ToolkitDev.writeMcu(227, 130, 2, 3, 1);
                            ToolkitDev.writeMcu(227, 130, 2, 4, 1);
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

    int d3d2_mode = 0;
    int camera_mode = 0;


    /**
     * Clamps to 1..3, so 0 becomes 1 and 7 becomes 3. It then writes the mode, publishes it under
     * U_CAMERA_MODE, and maps modes 1, 2 and 3 to 3, 1 and 2 under key 1013.
     */
    private void setCameraMode(int value) {
        if (value < 1) {
            value = 1;
        } else if (value > 3) {
            value = 3;
        }
        mCameraMode = value;
        ToolkitDev.writeMcu(227, (byte) 0x82, 2, 0x02, value);
        HandlerCanbus.update(U_CAMERA_MODE, new int[]{mCameraMode});

        switch (mCameraMode) {
            case 1:
                HandlerCanbus.update(1013, new int[]{0x03});
                break;
            case 2:
                HandlerCanbus.update(1013, new int[]{0x01});
                break;
            case 3:
                HandlerCanbus.update(1013, new int[]{0x02});
                break;
        }

        // The comparison uses a default of 0, which no clamped mode equals, so the first call with
        // nothing stored always persists.
        if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
            mSph.putDelay(CAMERA_MODE, mCameraMode);
        }
    }

    /**
     * Needs at least two values. For codes 33, 34, 36, 37 and 38, a command goes out only when
     * ints[1] differs from the value that frame 0x21 last stored under key 10, 11, 65, 16 or 12.
     * Codes 39 and 41 always send one of two commands.
     */
    @Override
    public void cmdAirToCanbus(int[] ints) {
        super.cmdAirToCanbus(ints);

        if (ints != null && ints.length >= 2) {
            int codeCmd = ints[0];
            switch (codeCmd) {
                case 33:
                    if (ints[1] != DataCanbus.DATA[10]) {
                        setAirCmd(0x00);
                    }
                    break;
                case 34:
                    if (ints[1] != DataCanbus.DATA[11]) {
                        setAirCmd(0x01);
                    }
                    break;
                case 36:
                    if (ints[1] != DataCanbus.DATA[65]) {
                        setAirCmd(0x06);
                    }
                    break;
                case 37:
                    if (ints[1] != DataCanbus.DATA[16]) {
                        setAirCmd(0x12);
                    }
                    break;
                case 38:
                    if (ints[1] != DataCanbus.DATA[12]) {
                        setAirCmd(0x04);
                    }
                    break;
                case 39:
                    // 0xFFFFFFFF is -1 as an int, so only a request of -1 sends 0x0B.
                    if (ints[1] == 0xFFFFFFFF) {
                        setAirCmd(0x0B);
                    } else {
                        setAirCmd(0x0C);
                    }
                    break;
                case 41:
                    if (ints[1] != 0x00000000) {
                        setAirCmd(0x0D);
                    } else {
                        setAirCmd(0x0E);
                    }
                    break;
            }
        }
    }

    /**
     * Sends one write with the code and a trailing 1. cmd code 0 uses the same leading bytes but
     * lets the caller supply both values.
     */
    private void setAirCmd(int cmdCode) {
        ToolkitDev.writeMcu(227, 168, 2, cmdCode, 1);
    }

    /**
     * Codes 0, 1 and 2, and the last branch of 1005, check ints with intsOk before reading it. Any
     * code not listed is ignored.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws android.os.RemoteException {
        switch (cmdCode) {
            case 0:
                if (intsOk(ints, 2)) {
                    ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
                }
                break;
            case 1:
                // Only ints[1] is used as the mode; ints[0] is ignored here.
                if (intsOk(ints, 2)) {
                    setCameraMode(ints[1]);
                }
                break;
            case 2:
                if (intsOk(ints, 4)) {
                    ToolkitDev.writeMcu(227, (byte) 0x82, 4, ints[0], ints[1], ints[2], ints[3]);
                }
                break;
            // For ids 13 and 14, 0 calls ArmBackCar(1) with a 0x02 write, 1 calls ArmBackCar(0)
            // with a 0x00 write, and other values do nothing. Other ids send 1 and then 0 with a
            // 100 ms sleep between, which blocks the calling thread.
            case 1003:
                if (ints != null && ints.length > 0) {
                    if (DataCanbus.sCanbusId_H == 14 || DataCanbus.sCanbusId_H == 13) {
                        if (ints[0] == 0) {
                            HandlerCanbus.ArmBackCar(1);
                            ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x00);
                        } else if (ints[0] == 1) {
                            HandlerCanbus.ArmBackCar(0);
                            ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x00, 0x00);
                        }
                    } else {
                        ToolkitDev.writeMcu(227, (byte) 0x82, 2, 0x01, 0x01);
                        ToolkitApp.threadSleep(100);
                        ToolkitDev.writeMcu(227, (byte) 0x82, 2, 0x01, 0x00);
                    }
                }
                break;
            // For ids 13 and 14, 0..3 map to 3..6, 32 to 7 and 33 to 8, and any other value to 3.
            // For ids 16, 17 and 10, requests 3, 1 and 2 select modes 1, 2 and 3, so the 1013
            // value that setCameraMode publishes equals the request. Other values are ignored for
            // those ids.
            case 1005:
                ObjApp.getMsgView().msg(LogType.CANBUS, "C_CAMERA_MODE ints[0] ==== " + ints[0]);
                if (DataCanbus.sCanbusId_H == 14 || DataCanbus.sCanbusId_H == 13) {
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x03);
                    } else if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x04);
                    } else if (ints[0] == 2) {
                        ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x05);
                    } else if (ints[0] == 3) {
                        ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x06);
                    } else if (ints[0] == 32) {
                        ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x07);
                    } else if (ints[0] == 33) {
                        ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x08);
                    } else {
                        ToolkitDev.writeMcu(227, (byte) 0x84, 2, 0x02, 0x03);
                    }
                } else if (DataCanbus.sCanbusId_H == 16 || DataCanbus.sCanbusId_H == 17 || DataCanbus.sCanbusId_H == 10) {
                    if (ints[0] == 3) {
                        setCameraMode(1);
                    } else if (ints[0] == 1) {
                        setCameraMode(2);
                    } else if (ints[0] == 2) {
                        setCameraMode(3);
                    }
                } else {
                    if (intsOk(ints, 1)) {

                        // The low byte picks 0xfe or 0xff, so -1 sends the 0x83 write with 0. The
                        // default branch compares the unmasked value: 260 reaches the default as 4
                        // but still sends 1.
                        switch (ints[0] & 0xff) {
                            case 0xfe:
                                ToolkitDev.writeMcu(227, (byte) 0x83, 1, 2);
                                break;
                            case 0xff:
                                ToolkitDev.writeMcu(227, (byte) 0x83, 1, 0);
                                break;
                            default:
                                if (ints[0] == 0) {
                                    ToolkitDev.writeMcu(227, (byte) 0x84, 2, 2, 2);
                                } else if (ints[0] == 4) {
                                    ToolkitDev.writeMcu(227, (byte) 0x84, 2, 2, 3);
                                } else if (ints[0] == 5) {
                                    ToolkitDev.writeMcu(227, (byte) 0x84, 2, 2, 4);
                                } else if (ints[0] == 6) {
                                    ToolkitDev.writeMcu(227, (byte) 0x84, 2, 2, 5);
                                } else if (ints[0] == 7) {
                                    ToolkitDev.writeMcu(227, (byte) 0x84, 2, 2, 6);
                                } else {
                                    ToolkitDev.writeMcu(227, (byte) 0x84, 2, 2, 1);
                                }
                                break;
                        }
                    }
                }
                break;

        }
    }

    /**
     * Always returns null, whatever the get code.
     */
    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws android.os.RemoteException {
        return null;
    }

    /**
     * Immediately pushes the current DATA value to the new callback for keys 0..120. Keys outside
     * that range, such as 1013 or 1031, get no initial push.
     */
    @Override
    public void register(IModuleCallback cb, int key, int flag) throws android.os.RemoteException {
        if (key >= 0 && key < U_CNT_MAX) {
            ModuleCallbackList.update(cb, key, new int[]{DataCanbus.DATA[key]});
        }
    }
}
