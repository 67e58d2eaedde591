/*
 * Decodes frames from a CAN-bus adapter and encodes head-unit requests back to it through
 * ToolkitDev.writeMcu. onHandle switches on each frame's first byte and publishes results through
 * HandlerCanbus.update slots, HandlerMain radar and temperature calls, and HandlerAnalysis key
 * events. cmd and cmdAirToCanbus build outgoing frames led by 227, a command byte and a payload
 * length. Most branches depend on DataCanbus.sCanbusId or sCanbusId_H, so variants read the same
 * frame with different layouts. in() restores the saved camera setting, fills CANBUS_INFO and
 * registers periodic runnables and listeners, which out() removes; key pairing, a frame-mute flag
 * and a side-view countdown persist in fields.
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
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0227_RZC_XP1_ChangAnYueXiangV7 extends CanbusBase {
    /**
     * Update codes index DataCanbus.DATA slots written through HandlerCanbus.update; register()
     * replays only codes in [0, U_CNT_MAX), so a new code must stay below U_CNT_MAX to be replayed
     * to a newly registered callback.
     */
    public static final int U_CARINFO_AUTO_RELOCK = 101;
    public static final int U_CARINFO_BEGIN = 97;
    public static final int U_CARINFO_CAR_BATTERY = 106;
    public static final int U_CARINFO_CAR_STATE1 = 104;
    public static final int U_CARINFO_CAR_STATE2 = 105;
    public static final int U_CARINFO_CLEAR_LEV = 113;
    public static final int U_CARINFO_CO2_LEV = 111;
    public static final int U_CARINFO_CREEP = 116;
    public static final int U_CARINFO_DRIVEN_MILES = 103;
    public static final int U_CARINFO_ENERGEY_CONSUME = 102;
    public static final int U_CARINFO_ENERGEY_CONSUME_TOTAL = 107;
    public static final int U_CARINFO_HEADLIGHT_DELAY = 98;
    public static final int U_CARINFO_PEDAL_STATE = 114;
    public static final int U_CARINFO_REARVIEW_AUTO = 110;
    public static final int U_CARINFO_REMOTE_LOCK_CYCLE = 108;
    public static final int U_CARINFO_REMOTE_LOCK_WINDOW = 109;
    public static final int U_CARINFO_SAVING_TIME = 99;
    public static final int U_CARINFO_SIDE_PEDAL = 115;
    public static final int U_CARINFO_SPEED_LOCK = 100;
    public static final int U_CARINFO_TREE_LEV = 112;
    public static final int U_CARINF_D41_D0_B20 = 146;
    public static final int U_CARINF_D50_D0_B10 = 141;
    public static final int U_CARINF_D50_D0_B2 = 140;
    public static final int U_CARINF_D50_D0_B3 = 139;
    public static final int U_CARINF_D50_D1_B20 = 144;
    public static final int U_CARINF_D50_D1_B3 = 143;
    public static final int U_CARINF_D50_D1_B4 = 142;
    public static final int U_CAR_DRIVENABLE_MILEAGE = 145;
    /**
     * Exclusive upper bound checked by register(); the highest code declared here is 146, so
     * adding a higher code requires raising this bound too.
     */
    public static final int U_CNT_MAX = 147;
    public static final int U_D37_D1_D1_B70 = 118;
    public static final int U_D37_D1_D2_B70 = 119;
    public static final int U_D37_D1_D3_B70 = 120;
    public static final int U_D37_D2_D1_B70 = 121;
    public static final int U_D37_D2_D2_B70 = 122;
    public static final int U_D37_D2_D3_B70 = 123;
    public static final int U_D37_D2_D4_B70 = 124;
    public static final int U_D37_D3_D1_B70 = 125;
    public static final int U_D37_D3_D2_B70 = 126;
    public static final int U_D37_D4_D1_B70 = 117;
    public static final int U_D37_D4_D2_B70 = 136;
    public static final int U_D37_D4_D3_B70 = 137;
    public static final int U_D37_D4_D4_B70 = 138;
    public static final int U_D37_D5_D1_B70 = 128;
    public static final int U_D37_D5_D2_B70 = 129;
    public static final int U_D39_D10_B70_T1 = 130;
    public static final int U_D39_D10_B70_T2 = 131;
    public static final int U_D50_D01_B70 = 132;
    public static final int U_D50_D02_B5 = 134;
    public static final int U_D50_D02_B6 = 133;
    public static final int U_D50_D03_B70 = 135;
    public static final int U_TURN_RIGHT_ENTER_CAMERA = 117;

    /**
     * Last key byte read from a key frame; frame 34 sets bit 7 on it, which keeps frame-33 keys
     * (1-15) and frame-34 keys (129 and up) apart in the shared lookup tables.
     */
    int CanKey = 0;
    /**
     * Row index of the key currently held, so a release frame can end the same mapped code; 0xFF
     * means no row is remembered and is never a valid row because every table is far shorter than
     * 255 rows.
     */
    int TemCanKey = 0xFF;
    /**
     * Default key map, used when sCanbusId is in none of the listed variant groups: column 0 is
     * the key byte (frame-33 values as read, frame-34 values with bit 7 set) and column 1 is the
     * code handed to HandlerAnalysis.keyEvent. Lookups take the first matching row; a row mapping
     * to -1 is still matched and remembered.
     */
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {11, 3},
            {12, 4},
            {13, 13},
            {15, -1},
            {129, 25},
            {133, 38},
            {161, 7},
            {162, 8},
            {169, 32},
            {176, 33},
            {181, 5},
            {182, 1},
            {183, 54},
            {184, 75},
            {185, 74},
            {192, 55},
            {193, 64},
            {194, 14},
            {195, 19},
            {196, 20},
            {130, 38},
            {197, 18},
            {198, 5},
            {199, 1}
    };
    /**
     * Key map for the nineteen-id group in frame 33 and for sixteen of those ids in frame 34;
     * several frame-34 rows (139, 140, 142, 143, 154-159) are intercepted by the switch before the
     * table code is used.
     */
    int[][] KeyCanKeyTable2 = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 62},
            {11, 3},
            {12, 4},
            {15, -1},
            {129, 25},
            {130, 1},
            {131, 12},
            {132, 18},
            {133, 2},
            {134, 5},
            {135, 6},
            {136, 21},
            {137, 54},
            {138, 29},
            {139, 3},
            {140, 4},
            {141, 38},
            {142, 8},
            {143, 7},
            {144, 55},
            {145, 3},
            {146, 4},
            {147, 1},
            {148, 18},
            {149, 18},
            {150, 54},
            {151, 64},
            {152, 56},
            {153, 38},
            {154, 16},
            {155, 64},
            {156, 65},
            {157, 66},
            {158, 28},
            {159, 27}
    };

    /**
     * Key map used only by frame 34 for ids 327907, 590051 and 655587; it differs from
     * KeyCanKeyTable2 in rows 133 and 148 and has no row for key byte 10. Frame 33 still uses
     * KeyCanKeyTable2 for these ids.
     */
    int[][] KeyCanKeyTable3 = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 18},
            {11, 3},
            {12, 4},
            {15, -1},
            {129, 25},
            {130, 1},
            {131, 12},
            {132, 18},
            {133, 18},
            {134, 5},
            {135, 6},
            {136, 21},
            {137, 54},
            {138, 29},
            {139, 3},
            {140, 4},
            {141, 38},
            {142, 8},
            {143, 7},
            {144, 55},
            {145, 3},
            {146, 4},
            {147, 1},
            {148, 2},
            {149, 18},
            {150, 54},
            {151, 64},
            {152, 56},
            {153, 38},
            {154, 16},
            {155, 64},
            {156, 65},
            {157, 66},
            {158, 28},
            {159, 27}
    };

    /**
     * Key map for the five-id group of frame 33; frame-34 keys from those ids fall to
     * KeyCanKeyTable because they are not in frame 34's variant lists.
     */
    int[][] KeyCanKeyTable4 = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 26},
            {7, 2},
            {8, 25},
            {9, 12},
            {10, 5},
            {11, 1},
            {12, 24},
            {13, 54},
            {14, 3},
            {15, 4},
            {16, 6},
            {20, 18},
            {21, 2},
            {22, 13},
            {23, 1},
    };

    boolean startreq = false;
    /**
     * Set once frame 125 sub-command 8 has been handled; from then on frames 41 and 48 are
     * ignored, and nothing shown clears it again.
     */
    boolean recguij = false;
    /**
     * Countdown for mUpdateSideVIew, restored to 5 only when frame 125/1 reports a turn bit set.
     */
    int time = 5;
    /**
     * Registered as a HandlerAnalysis tick while both turn bits read off: each run counts time
     * down and, on reaching 0, unregisters itself and calls ArmBackCar(0). From a fresh 5 that
     * happens on the fifth run.
     */
    private Runnable mUpdateSideVIew = new Runnable() {
        @Override
        public void run() {
            if (time > 0) {
                time--;
            }
            // Tested apart from the decrement, so a countdown already at 0 from an earlier expiry
            // closes on its first run.
            if (time <= 0) {
                HandlerAnalysis.remove1STick(mUpdateSideVIew);
                HandlerCanbus.ArmBackCar(0);
            }
        }
    };
    /**
     * Registered with add200msTick in in(): while the named camera package is on top, or the
     * persist flag is true, each run sends a one-byte 0x90 frame whose payload depends on whether
     * sCanbusId is in the nineteen-id group; otherwise it sends nothing.
     */
    private Runnable mCarBack = new Runnable() {
        @Override
        public void run() {
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                // The same nineteen ids as the group tested in frames 33, 35 and 48.
                if (DataCanbus.sCanbusId == 131299
                        || DataCanbus.sCanbusId == 393443
                        || DataCanbus.sCanbusId == 524515
                        || DataCanbus.sCanbusId == 590051
                        || DataCanbus.sCanbusId == 327907
                        || DataCanbus.sCanbusId == 655587
                        || DataCanbus.sCanbusId == 721123
                        || DataCanbus.sCanbusId == 917731
                        || DataCanbus.sCanbusId == 983267
                        || DataCanbus.sCanbusId == 1048803
                        || DataCanbus.sCanbusId == 1114339
                        || DataCanbus.sCanbusId == 1179875
                        || DataCanbus.sCanbusId == 1310947
                        || DataCanbus.sCanbusId == 1442019
                        || DataCanbus.sCanbusId == 1769699
                        || DataCanbus.sCanbusId == 1507555
                        || DataCanbus.sCanbusId == 1573091
                        || DataCanbus.sCanbusId == 1638627
                        || DataCanbus.sCanbusId == 1704163
                ) {
                    ToolkitDev.writeMcu(227, 0x90, 1, 0x30);
                } else {
                    ToolkitDev.writeMcu(227, 0x90, 1, 0x29);
                }
            }

        }
    };

    /**
     * data[start] is the frame type and payloads begin at data[start + 2]; data[start + 1] is not
     * read. len counts from start and bounds only frames 65 and 127, while the other cases read
     * fixed offsets and rely on the frame being long enough.
     */
    @Override
    public void onHandle(byte[] data, int start, int len) {
        // Masking yields the unsigned frame type 0-255 for the switch.
        switch (data[start] & 0xff) {
            case 33: {
                // Key frames are acted on only while DataCanbus.isAnalysisByServer() is true;
                // otherwise the frame is dropped.
                if (DataCanbus.isAnalysisByServer()) {
                    byte B0 = data[start + 2];
                    byte B1 = data[start + 3];
                    // B0 is the key byte and B1 the press state: 1 presses, 0 releases, any other
                    // value does nothing in this frame.
                    CanKey = B0 & 0xff;
                    int i = 0;

                    // Nineteen-id group: KeyCanKeyTable2 plus phone-state handling for keys 0x0B,
                    // 0x0C and 0x0F.
                    if ((DataCanbus.sCanbusId == 131299)
                            || (DataCanbus.sCanbusId == 327907)
                            || (DataCanbus.sCanbusId == 524515)
                            || (DataCanbus.sCanbusId == 590051)
                            || (DataCanbus.sCanbusId == 393443)
                            || (DataCanbus.sCanbusId == 655587)
                            || (DataCanbus.sCanbusId == 721123)
                            || (DataCanbus.sCanbusId == 917731)
                            || (DataCanbus.sCanbusId == 983267)
                            || (DataCanbus.sCanbusId == 1048803)
                            || (DataCanbus.sCanbusId == 1114339)
                            || (DataCanbus.sCanbusId == 1179875)
                            || (DataCanbus.sCanbusId == 1310947)
                            || (DataCanbus.sCanbusId == 1442019)
                            || (DataCanbus.sCanbusId == 1769699)
                            || (DataCanbus.sCanbusId == 1507555)
                            || (DataCanbus.sCanbusId == 1573091)
                            || (DataCanbus.sCanbusId == 1638627)
                            || (DataCanbus.sCanbusId == 1704163)
                    ) {
                        // Linear lookup; i stops at the matching row, or equals the table length
                        // for an unknown key byte, which later suppresses the press.
                        for (i = 0; i < KeyCanKeyTable2.length; i++) {
                            if (CanKey == KeyCanKeyTable2[i][0]) {
                                if (CanKey != 0) {
                                    // The release path ends whatever row was last matched, so a
                                    // release frame with an unknown key byte still releases the
                                    // held key.
                                    TemCanKey = i;
                                }
                                break;
                            }
                        }

                        switch (CanKey) {
                            // Key 0x0B sends code 18 in phone states 3-5 and code 3 otherwise,
                            // each as a 0-then-1 pair on the press frame; its release frame sends
                            // nothing.
                            case 0xB:
                                if ((B1 & 0xff) == 0x1) {
                                    switch (DataBt.sPhoneState) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            HandlerAnalysis.keyEvent(18, 0);
                                            HandlerAnalysis.keyEvent(18, 1);
                                            break;
                                        default:
                                            HandlerAnalysis.keyEvent(3, 0);
                                            HandlerAnalysis.keyEvent(3, 1);
                                            break;
                                    }
                                }
                                break;
                            // Key 0x0C: code 26 in phone states 3-5, code 4 otherwise, as a full
                            // pair on press.
                            case 0xc:
                                if ((B1 & 0xff) == 0x1) {
                                    switch (DataBt.sPhoneState) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            HandlerAnalysis.keyEvent(26, 0);
                                            HandlerAnalysis.keyEvent(26, 1);
                                            break;
                                        default:
                                            HandlerAnalysis.keyEvent(4, 0);
                                            HandlerAnalysis.keyEvent(4, 1);
                                            break;
                                    }
                                }
                                break;
                            // Key 0x0F splits the phone states: 3 and 5 give code 26, 4 gives code
                            // 18, any other state code 13. Its table row maps to -1, so this
                            // switch is the only source of events for it.
                            case 0xf:
                                if ((B1 & 0xff) == 0x1) {
                                    switch (DataBt.sPhoneState) {
                                        case 3:
                                        case 5:
                                            HandlerAnalysis.keyEvent(26, 0);
                                            HandlerAnalysis.keyEvent(26, 1);
                                            break;
                                        case 4:
                                            HandlerAnalysis.keyEvent(18, 0);
                                            HandlerAnalysis.keyEvent(18, 1);
                                            break;
                                        default:
                                            HandlerAnalysis.keyEvent(13, 0);
                                            HandlerAnalysis.keyEvent(13, 1);
                                            break;
                                    }
                                }
                                break;
                            // Press sends the table code with 0; release sends the remembered
                            // row's code with 1 and forgets the row. Example: B0=0x0A, B1=1
                            // matches {10, 62}, giving keyEvent(62, 0); a following B1=0 frame
                            // gives keyEvent(62, 1) and TemCanKey returns to 0xFF.
                            default:
                                if ((B1 & 0xff) == 0x1) {
                                    if (i < KeyCanKeyTable2.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                                    }

                                } else if ((B1 & 0xff) == 0x0) {
                                    // Both tests exclude the unset value, since 0xFF already
                                    // exceeds the table length.
                                    if (TemCanKey < KeyCanKeyTable2.length && TemCanKey != 0xff) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey][1], 1);
                                    }
                                    TemCanKey = 0xFF;
                                }
                                break;
                        }
                    } else if ((DataCanbus.sCanbusId == 196835)
                            || (DataCanbus.sCanbusId == 458979)
                            || (DataCanbus.sCanbusId == 786659)
                            || (DataCanbus.sCanbusId == 852195)
                            || (DataCanbus.sCanbusId == 1245411)
                    ) {
                        // Five-id group: KeyCanKeyTable4, with key 6 rerouted by phone state.
                        for (i = 0; i < KeyCanKeyTable4.length; i++) {
                            if (CanKey == KeyCanKeyTable4[i][0]) {
                                if (CanKey != 0) {
                                    TemCanKey = i;
                                }
                                break;
                            }
                        }

                        switch (CanKey) {
                            // Key 6 sends code 26 in phone states 3-5 and code 12 otherwise, as a
                            // full pair on the press frame only.
                            case 0x6:
                                if ((B1 & 0xff) == 0x1) {
                                    switch (DataBt.sPhoneState) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            HandlerAnalysis.keyEvent(26, 0);
                                            HandlerAnalysis.keyEvent(26, 1);
                                            break;
                                        default:
                                            HandlerAnalysis.keyEvent(12, 0);
                                            HandlerAnalysis.keyEvent(12, 1);
                                            break;
                                    }
                                }
                                break;
                            default:
                                if ((B1 & 0xff) == 0x1) {
                                    if (i < KeyCanKeyTable4.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable4[i][1], 0);
                                    }

                                } else if ((B1 & 0xff) == 0x0) {
                                    if (TemCanKey < KeyCanKeyTable4.length && TemCanKey != 0xff) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable4[TemCanKey][1], 1);
                                    }
                                    TemCanKey = 0xFF;
                                }
                                break;
                        }
                    } else {
                        // All other ids use KeyCanKeyTable with no special keys in this frame.
                        for (i = 0; i < KeyCanKeyTable.length; i++) {
                            if (CanKey == KeyCanKeyTable[i][0]) {
                                if (CanKey != 0) {
                                    TemCanKey = i;
                                }
                                break;
                            }
                        }

                        // Example: B0=0x0A, B1=1 matches {10, 26}, giving keyEvent(26, 0); a later
                        // B1=0 frame gives keyEvent(26, 1) and clears TemCanKey.
                        if ((B1 & 0xff) == 0x1) {
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }

                        } else if ((B1 & 0xff) == 0x0) {
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xFF;
                        }
                    }
                }
            }
            break;
            case 34: {
                if (DataCanbus.isAnalysisByServer()) {
                    byte B0 = data[start + 2];
                    byte B1 = data[start + 3];
                    // Bit 7 moves frame-34 keys into their own table range: B0=0x0B becomes 139
                    // and B0=0x1A becomes 154.
                    CanKey = (B0 | 0x80) & 0xff;
                    int i = 0;
                    // Sixteen-id group: the nineteen ids of frame 33 minus the three handled with
                    // KeyCanKeyTable3 below.
                    if ((DataCanbus.sCanbusId == 131299)
                            || (DataCanbus.sCanbusId == 393443)
                            || (DataCanbus.sCanbusId == 524515)
                            || (DataCanbus.sCanbusId == 721123)
                            || (DataCanbus.sCanbusId == 917731)
                            || (DataCanbus.sCanbusId == 983267)
                            || (DataCanbus.sCanbusId == 1048803)
                            || (DataCanbus.sCanbusId == 1114339)
                            || (DataCanbus.sCanbusId == 1179875)
                            || (DataCanbus.sCanbusId == 1310947)
                            || (DataCanbus.sCanbusId == 1442019)
                            || (DataCanbus.sCanbusId == 1769699)
                            || (DataCanbus.sCanbusId == 1507555)
                            || (DataCanbus.sCanbusId == 1573091)
                            || (DataCanbus.sCanbusId == 1638627)
                            || (DataCanbus.sCanbusId == 1704163)
                    ) {

                        for (i = 0; i < KeyCanKeyTable2.length; i++) {
                            if (CanKey == KeyCanKeyTable2[i][0]) {
                                if (CanKey != 0) {
                                    TemCanKey = i;
                                }
                                break;
                            }
                        }

                        switch (CanKey) {
                            // Rotary keys: B1 is a step count sent as that many press events
                            // followed by one release. B1=3 gives keyEvent(30, 0) three times,
                            // then keyEvent(30, 1); B1=0 gives only the release.
                            case 139:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(30, 0);
                                }
                                HandlerAnalysis.keyEvent(30, 1);
                                break;
                            case 140:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(31, 0);
                                }
                                HandlerAnalysis.keyEvent(31, 1);
                                break;
                            case 142:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(8, 0);
                                }
                                HandlerAnalysis.keyEvent(8, 1);
                                break;
                            case 143:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(7, 0);
                                }
                                HandlerAnalysis.keyEvent(7, 1);
                                break;
                            // Keys 154-159 choose by DataMain.sAppId: when it is 1 or 2 they send
                            // codes 40-45, otherwise 16, 64, 65, 66, 28 and 27 respectively, each
                            // as a full pair on press only.
                            case 154:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(40, 0);
                                        HandlerAnalysis.keyEvent(40, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(16, 0);
                                        HandlerAnalysis.keyEvent(16, 1);
                                    }
                                }
                                break;
                            case 155:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(41, 0);
                                        HandlerAnalysis.keyEvent(41, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(64, 0);
                                        HandlerAnalysis.keyEvent(64, 1);
                                    }
                                }
                                break;
                            case 156:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(42, 0);
                                        HandlerAnalysis.keyEvent(42, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(65, 0);
                                        HandlerAnalysis.keyEvent(65, 1);
                                    }
                                }
                                break;
                            case 157:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(43, 0);
                                        HandlerAnalysis.keyEvent(43, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(66, 0);
                                        HandlerAnalysis.keyEvent(66, 1);
                                    }
                                }
                                break;
                            case 158:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(44, 0);
                                        HandlerAnalysis.keyEvent(44, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(28, 0);
                                        HandlerAnalysis.keyEvent(28, 1);
                                    }
                                }
                                break;
                            case 159:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(45, 0);
                                        HandlerAnalysis.keyEvent(45, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(27, 0);
                                        HandlerAnalysis.keyEvent(27, 1);
                                    }
                                }
                                break;
                            // Here release leaves TemCanKey set, and the length test alone
                            // excludes the unset value 0xFF.
                            default:
                                if ((B1 & 0xff) == 0x1) {
                                    if (i < KeyCanKeyTable2.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                                    }

                                } else if ((B1 & 0xff) == 0x0) {
                                    if (TemCanKey < KeyCanKeyTable2.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey][1], 1);
                                    }
                                }
                                break;
                        }
                    } else if ((DataCanbus.sCanbusId == 327907)
                            || (DataCanbus.sCanbusId == 590051)
                            || (DataCanbus.sCanbusId == 655587)
                    ) {
                        // Three-id group using KeyCanKeyTable3; it shares the rotary and
                        // app-dependent keys above and adds key 133.
                        for (i = 0; i < KeyCanKeyTable3.length; i++) {
                            if (CanKey == KeyCanKeyTable3[i][0]) {
                                if (CanKey != 0) {
                                    TemCanKey = i;
                                }
                                break;
                            }
                        }

                        switch (CanKey) {
                            // Key 133 calls ArmBackCar(1) when DataMain.sHostBackcar is 0 and
                            // ArmBackCar(0) otherwise, on the press frame only.
                            case 133:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sHostBackcar == 0) {
                                        HandlerCanbus.ArmBackCar(1);
                                    } else {
                                        HandlerCanbus.ArmBackCar(0);
                                    }
                                }
                                break;
                            case 139:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(30, 0);
                                }
                                HandlerAnalysis.keyEvent(30, 1);
                                break;
                            case 140:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(31, 0);
                                }
                                HandlerAnalysis.keyEvent(31, 1);
                                break;
                            case 142:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(8, 0);
                                }
                                HandlerAnalysis.keyEvent(8, 1);
                                break;
                            case 143:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(7, 0);
                                }
                                HandlerAnalysis.keyEvent(7, 1);
                                break;
                            case 154:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(40, 0);
                                        HandlerAnalysis.keyEvent(40, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(16, 0);
                                        HandlerAnalysis.keyEvent(16, 1);
                                    }
                                }
                                break;
                            case 155:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(41, 0);
                                        HandlerAnalysis.keyEvent(41, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(64, 0);
                                        HandlerAnalysis.keyEvent(64, 1);
                                    }
                                }
                                break;
                            case 156:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(42, 0);
                                        HandlerAnalysis.keyEvent(42, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(65, 0);
                                        HandlerAnalysis.keyEvent(65, 1);
                                    }
                                }
                                break;
                            case 157:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(43, 0);
                                        HandlerAnalysis.keyEvent(43, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(66, 0);
                                        HandlerAnalysis.keyEvent(66, 1);
                                    }
                                }
                                break;
                            case 158:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(44, 0);
                                        HandlerAnalysis.keyEvent(44, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(28, 0);
                                        HandlerAnalysis.keyEvent(28, 1);
                                    }
                                }
                                break;
                            case 159:
                                if ((B1 & 0xff) == 0x1) {
                                    if (DataMain.sAppId == 0x1 || DataMain.sAppId == 0x02) {
                                        HandlerAnalysis.keyEvent(45, 0);
                                        HandlerAnalysis.keyEvent(45, 1);
                                    } else {
                                        HandlerAnalysis.keyEvent(27, 0);
                                        HandlerAnalysis.keyEvent(27, 1);
                                    }
                                }
                                break;
                            default:
                                // Any nonzero B1 counts as a press here, where frame 33 requires
                                // exactly 1.
                                if ((B1 & 0xff) != 0x0) {
                                    if (i < KeyCanKeyTable3.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable3[i][1], 0);
                                    }

                                } else {
                                    if (TemCanKey < KeyCanKeyTable3.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable3[TemCanKey][1], 1);
                                    }
                                }
                                break;
                        }

                    } else {
                        // Remaining ids use KeyCanKeyTable; keys 161, 162, 195 and 196 are rotary,
                        // with the step count in B1.
                        for (i = 0; i < KeyCanKeyTable.length; i++) {
                            if (CanKey == KeyCanKeyTable[i][0]) {
                                if (CanKey != 0) {
                                    TemCanKey = i;
                                }
                                break;
                            }
                        }

                        switch (CanKey) {
                            case 161:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(7, 0);
                                }
                                HandlerAnalysis.keyEvent(7, 1);
                                break;
                            case 162:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(8, 0);
                                }
                                HandlerAnalysis.keyEvent(8, 1);
                                break;
                            case 195:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(67, 0);
                                }
                                HandlerAnalysis.keyEvent(67, 1);
                                break;
                            case 196:
                                for (int n = 0; n < (B1 & 0xff); n++) {
                                    HandlerAnalysis.keyEvent(68, 0);
                                }
                                HandlerAnalysis.keyEvent(68, 1);
                                break;
                            default:
                                if ((B1 & 0xff) != 0x0) {
                                    if (i < KeyCanKeyTable.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                                    }

                                } else {
                                    if (TemCanKey < KeyCanKeyTable.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            break;
            case 35: {
                // in is a bit field; the other bytes are decoded per variant below, and some
                // variants also read bytes 7-9.
                int in = data[start + 2] & 0xFF;
                int out_f = data[start + 3] & 0xFF;
                int out_t = data[start + 4] & 0xFF;
                int out_s = data[start + 5] & 0xFF;
                int in_t = data[start + 6] & 0xFF;
                int in_t_f = data[start + 7] & 0xFF;

                // Bits 7-4 of in go to slots 10, 11, 12 and 38 for every variant.
                HandlerCanbus.update(10, new int[]{(in >> 7) & 0x01});
                HandlerCanbus.update(11, new int[]{(in >> 6) & 0x01});
                HandlerCanbus.update(12, new int[]{(in >> 5) & 0x01});
                HandlerCanbus.update(38, new int[]{(in >> 4) & 0x01});

                // Slot 13 takes bit 4 for these three ids, so it mirrors slot 38 there, and bit 3
                // for all others.
                if ((DataCanbus.sCanbusId == 786659)
                        || (DataCanbus.sCanbusId == 852195)
                        || (DataCanbus.sCanbusId == 1245411)
                ) {
                    HandlerCanbus.update(13, new int[]{(in >> 4) & 0x01});
                } else {
                    HandlerCanbus.update(13, new int[]{(in >> 3) & 0x01});
                }

                // These five ids read bits 3-0 into slots 16, 15, 53 and 63; all others read bits
                // 2-0 into 62, 16 and 15 and split bytes 8 and 9 into four nibbles for slots
                // 29-32.
                if ((DataCanbus.sCanbusId == 852195)
                        || (DataCanbus.sCanbusId == 1245411)
                        || (DataCanbus.sCanbusId == 196835)
                        || (DataCanbus.sCanbusId == 458979)
                        || (DataCanbus.sCanbusId == 786659)) {
                    HandlerCanbus.update(16, new int[]{(in >> 3) & 0x01});
                    HandlerCanbus.update(15, new int[]{(in >> 2) & 0x01});
                    HandlerCanbus.update(53, new int[]{(in >> 1) & 0x01});
                    HandlerCanbus.update(63, new int[]{(in >> 0) & 0x01});
                } else {
                    HandlerCanbus.update(62, new int[]{(in >> 2) & 0x01});
                    HandlerCanbus.update(16, new int[]{(in >> 1) & 0x01});
                    HandlerCanbus.update(15, new int[]{(in >> 0) & 0x01});
                    // The byte is shifted unmasked, but & 0x0f drops the sign-extended bits, so
                    // 0xA5 gives 10 and 5.
                    HandlerCanbus.update(29, new int[]{(data[start + 8] >> 4) & 0x0f});
                    HandlerCanbus.update(30, new int[]{(data[start + 8] >> 0) & 0x0f});
                    HandlerCanbus.update(31, new int[]{(data[start + 9] >> 4) & 0x0f});
                    HandlerCanbus.update(32, new int[]{(data[start + 9] >> 0) & 0x0f});
                }

                if ((DataCanbus.sCanbusId == 131299)
                        || (DataCanbus.sCanbusId == 327907)
                        || (DataCanbus.sCanbusId == 524515)
                        || (DataCanbus.sCanbusId == 590051)
                        || (DataCanbus.sCanbusId == 393443)
                        || (DataCanbus.sCanbusId == 655587)
                        || (DataCanbus.sCanbusId == 721123)
                        || (DataCanbus.sCanbusId == 917731)
                        || (DataCanbus.sCanbusId == 983267)
                        || (DataCanbus.sCanbusId == 1048803)
                        || (DataCanbus.sCanbusId == 1114339)
                        || (DataCanbus.sCanbusId == 1179875)
                        || (DataCanbus.sCanbusId == 1310947)
                        || (DataCanbus.sCanbusId == 1442019)
                        || (DataCanbus.sCanbusId == 1769699)
                        || (DataCanbus.sCanbusId == 1507555)
                        || (DataCanbus.sCanbusId == 1573091)
                        || (DataCanbus.sCanbusId == 1638627)
                        || (DataCanbus.sCanbusId == 1704163)
                ) {
                    int win = 0;
                    int body = 0;
                    int foot = 0;
                    // Low nibble selects outlets: 0 body, 1 body and foot, 2 foot, 3 window and
                    // foot, 4 window, anything else all three off. Example: out_f=0x13 gives
                    // win=1, foot=1, body=0.
                    switch (out_f & 0x0f) {
                        case 0:
                            body = 1;
                            break;
                        case 1:
                            body = 1;
                            foot = 1;
                            break;
                        case 2:
                            foot = 1;
                            break;
                        case 3:
                            win = 1;
                            foot = 1;
                            break;
                        case 4:
                            win = 1;
                            break;
                        default:
                            break;
                    }
                    HandlerCanbus.update(19, new int[]{body});
                    HandlerCanbus.update(20, new int[]{foot});
                    HandlerCanbus.update(18, new int[]{win});
                } else {
                    // Other ids use the whole byte with values 1-7; any other value, 0 included,
                    // publishes nothing, so slots 18-20 keep their previous values.
                    switch (out_f) {
                        case 0x01:
                            HandlerCanbus.update(19, new int[]{1});
                            HandlerCanbus.update(20, new int[]{0});
                            HandlerCanbus.update(18, new int[]{0});
                            break;
                        case 0x02:
                            HandlerCanbus.update(19, new int[]{1});
                            HandlerCanbus.update(20, new int[]{1});
                            HandlerCanbus.update(18, new int[]{0});
                            break;
                        case 0x03:
                            HandlerCanbus.update(19, new int[]{0});
                            HandlerCanbus.update(20, new int[]{1});
                            HandlerCanbus.update(18, new int[]{0});
                            break;
                        case 0x04:
                            HandlerCanbus.update(19, new int[]{0});
                            HandlerCanbus.update(20, new int[]{1});
                            HandlerCanbus.update(18, new int[]{1});
                            break;
                        case 0x05:
                            HandlerCanbus.update(19, new int[]{0});
                            HandlerCanbus.update(20, new int[]{0});
                            HandlerCanbus.update(18, new int[]{1});
                            break;
                        case 0x06:
                            HandlerCanbus.update(19, new int[]{1});
                            HandlerCanbus.update(20, new int[]{0});
                            HandlerCanbus.update(18, new int[]{1});
                            break;
                        case 0x07:
                            HandlerCanbus.update(19, new int[]{1});
                            HandlerCanbus.update(20, new int[]{1});
                            HandlerCanbus.update(18, new int[]{1});
                            break;
                    }
                }

                // Low nibble of out_t goes to slot 21 for every variant.
                HandlerCanbus.update(21, new int[]{(out_t & 0x0F)});
                // For these four ids, out_s 0 maps to -2, 0xFF to -3, 1-15 pass through and 16-254
                // become -1; slot 107 joins in_t and in_t_f big-endian, so 0x01 and 0x2C give 300.
                if ((DataCanbus.sCanbusId == 196835)
                        || (DataCanbus.sCanbusId == 786659)
                        || (DataCanbus.sCanbusId == 852195)
                        || (DataCanbus.sCanbusId == 1245411)
                ) {
                    if (out_s == 0) {//off
                        HandlerCanbus.update(27, new int[]{-2});
                    } else if (out_s == 0xff) {
                        HandlerCanbus.update(27, new int[]{-3});
                    } else {
                        if (out_s <= 0xf && out_s > 0) {
                            HandlerCanbus.update(27, new int[]{out_s});
                        } else {
                            HandlerCanbus.update(27, new int[]{-1});
                        }
                    }
                    HandlerCanbus.update(107, new int[]{((in_t << 8) | in_t_f) & 0xffff});
                    HandlerCanbus.update(64, new int[]{data[start + 8] & 0xff});
                } else if (DataCanbus.sCanbusId == 458979) {
                    // Id 458979 accepts only 1-9 for slot 27; 0 and 0xFF become -1 here rather
                    // than -2 and -3.
                    if (out_s <= 9 && out_s >= 1) {
                        HandlerCanbus.update(27, new int[]{out_s});
                    } else {
                        HandlerCanbus.update(27, new int[]{-1});
                    }
                    HandlerCanbus.update(107, new int[]{((in_t << 8) | in_t_f) & 0xffff});
                    HandlerCanbus.update(64, new int[]{data[start + 8] & 0xff});
                } else {
                    // With the persist flag set, out_s and in_t are read from swapped positions,
                    // bytes 6 and 5 instead of 5 and 6.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        out_s = data[start + 6] & 0xFF;
                        in_t = data[start + 5] & 0xFF;
                    }

                    // Same sentinel scheme for slots 27 and 28: 0 gives -2, 0xFE gives -1, 0xFF
                    // gives -3, anything else the raw byte.
                    if (out_s == 0) {//off
                        HandlerCanbus.update(27, new int[]{-2});
                    } else if (out_s == 0xfe) {
                        HandlerCanbus.update(27, new int[]{-1});
                    } else if (out_s == 0xff) {
                        HandlerCanbus.update(27, new int[]{-3});
                    } else {
                        HandlerCanbus.update(27, new int[]{out_s});
                    }

                    if (in_t == 0) {//off
                        HandlerCanbus.update(28, new int[]{-2});
                    } else if (in_t == 0xfe) {
                        HandlerCanbus.update(28, new int[]{-1});
                    } else if (in_t == 0xff) {
                        HandlerCanbus.update(28, new int[]{-3});
                    } else {
                        HandlerCanbus.update(28, new int[]{in_t});
                    }

                    // Bit 5 of byte 7 goes to slot 53 for these ids.
                    HandlerCanbus.update(53, new int[]{(data[start + 7] >> 5) & 0x01});
                }

            }
            break;
            case 36: {
                // Rear radar: the outer sensors go through CarGetRadarDistance40 and the inner
                // ones through CarGetRadarDistance12.
                if (DataCanbus.isAnalysisByServer()) {
                    int rl = data[start + 2] & 0xFF;
                    int rml = data[start + 3] & 0xFF;
                    int rmr = data[start + 4] & 0xFF;
                    int rr = data[start + 5] & 0xFF;

                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance40(rl));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance12(rml));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance12(rmr));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance40(rr));
                }
            }
            break;
            case 37: {
                int fl = data[start + 2] & 0xFF;
                int fml = data[start + 3] & 0xFF;
                int fmr = data[start + 4] & 0xFF;
                int fr = data[start + 5] & 0xFF;

                // All four bytes zero calls radar(0). Otherwise radar(1) is called only when some
                // reading differs from the previous frame and DataMain.sHostBackcar is 0, which
                // also sets Type1Xp1Data.radarnum to 4 and adds the CONTROL_CAR_RADAR tick.
                if (((fl == 0x00) && (fml == 0x00) && (fmr == 0x00) && (fr == 0x00))) {
                    HandlerMain.radar(0);
                } else {
                    if ((Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml
                            || Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr)) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 4;
                            HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }

                }
                // Stored on every frame, all-zero ones included, so the change test always
                // compares consecutive frames.
                Type1Xp1Data.RadarFl = fl;
                Type1Xp1Data.RadarFml = fml;
                Type1Xp1Data.RadarFmr = fmr;
                Type1Xp1Data.RadarFr = fr;

                // Distances are forwarded whether or not radar(1) was called.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance40(fl));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance12(fml));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance12(fmr));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance40(fr));
            }
            break;
            case 38:
                // Each side byte feeds two zones: byte 2 drives both LSF and LSMF, byte 3 both RSF
                // and RSMF, and so on.
                HandlerMain.radarLSF(Type1Xp1Data.CarGetRadarDistance40(data[start + 2] & 0xFF));
                HandlerMain.radarLSMF(Type1Xp1Data.CarGetRadarDistance40(data[start + 2] & 0xFF));
                HandlerMain.radarRSF(Type1Xp1Data.CarGetRadarDistance40(data[start + 3] & 0xFF));
                HandlerMain.radarRSMF(Type1Xp1Data.CarGetRadarDistance40(data[start + 3] & 0xFF));
                HandlerMain.radarLSB(Type1Xp1Data.CarGetRadarDistance40(data[start + 4] & 0xFF));
                HandlerMain.radarLSMB(Type1Xp1Data.CarGetRadarDistance40(data[start + 4] & 0xFF));
                HandlerMain.radarRSB(Type1Xp1Data.CarGetRadarDistance40(data[start + 5] & 0xFF));
                HandlerMain.radarRSMB(Type1Xp1Data.CarGetRadarDistance40(data[start + 5] & 0xFF));
                break;
            // Second rear radar frame; unlike frame 36 it is not gated by isAnalysisByServer and
            // uses the 12 scale for all four sensors.
            case 39:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance12(data[start + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance12(data[start + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance12(data[start + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance12(data[start + 5] & 0xFF));
                break;
            case 40:
                // Bits 7 and 6 are the front doors, swapped when DataCanbus.sDriverOnRight is
                // nonzero; bits 5 and 4 are the rear doors, bit 3 goes to slot 5 and bit 2 to slot
                // 0. Example: b0=0x84 with sDriverOnRight 0 gives LFdoor=1, slot 0 = 1, all others
                // 0.
                int b0 = data[start + 2] & 255;
                int LFdoor = 0;
                int RFdoor = 0;
                if (DataCanbus.sDriverOnRight == 0) {

                    LFdoor = b0 >> 7 & 1;
                    RFdoor = b0 >> 6 & 1;
                } else {
                    LFdoor = b0 >> 6 & 1;
                    RFdoor = b0 >> 7 & 1;
                }
                HandlerCanbus.update(2, new int[]{LFdoor});
                HandlerCanbus.update(1, new int[]{RFdoor});
                int LBdoor = b0 >> 5 & 1;
                HandlerCanbus.update(4, new int[]{LBdoor});
                int RBdoor = b0 >> 4 & 1;
                HandlerCanbus.update(3, new int[]{RBdoor});

                int hood = b0 >> 2 & 1;
                int enginehood = b0 >> 3 & 1;
                HandlerCanbus.update(0, new int[]{hood});
                HandlerCanbus.update(5, new int[]{enginehood});

                break;
            case 41: {
                // HandguijNew5 receives byte 3 first and byte 2 second, with constants specific to
                // this frame; skipped once recguij is set.
                if (!recguij) {
                    HandlerCanbus.HandguijNew5(data[start + 3], data[start + 2], 7744, false, 5845);
                }
            }
            break;
            case 48: {
                if (!recguij) {
                    // The nineteen ids use HandguijNew5 and the rest HandguijNew, both with 5400
                    // as the last argument.
                    if ((DataCanbus.sCanbusId == 131299)
                            || (DataCanbus.sCanbusId == 393443)
                            || (DataCanbus.sCanbusId == 524515)
                            || (DataCanbus.sCanbusId == 590051)
                            || (DataCanbus.sCanbusId == 327907)
                            || (DataCanbus.sCanbusId == 655587)
                            || (DataCanbus.sCanbusId == 721123)
                            || (DataCanbus.sCanbusId == 917731)
                            || (DataCanbus.sCanbusId == 983267)
                            || (DataCanbus.sCanbusId == 1048803)
                            || (DataCanbus.sCanbusId == 1114339)
                            || (DataCanbus.sCanbusId == 1179875)
                            || (DataCanbus.sCanbusId == 1310947)
                            || (DataCanbus.sCanbusId == 1442019)
                            || (DataCanbus.sCanbusId == 1769699)
                            || (DataCanbus.sCanbusId == 1507555)
                            || (DataCanbus.sCanbusId == 1573091)
                            || (DataCanbus.sCanbusId == 1638627)
                            || (DataCanbus.sCanbusId == 1704163)) {
                        HandlerCanbus.HandguijNew5(data[start + 3], data[start + 2], 7866, false, 5400);
                    } else {
                        HandlerCanbus.HandguijNew(data[start + 3], data[start + 2], true, 5400);
                    }
                }
            }
            break;
            case 54:
                // Outside temperature for seventeen ids, the nineteen-id group without 524515 and
                // 590051; other ids publish nothing from this frame.
                if ((DataCanbus.isAnalysisByServer())) {
                    if ((DataCanbus.sCanbusId == 131299)
                            || (DataCanbus.sCanbusId == 393443)
                            || (DataCanbus.sCanbusId == 327907)
                            || (DataCanbus.sCanbusId == 655587)
                            || (DataCanbus.sCanbusId == 721123)
                            || (DataCanbus.sCanbusId == 917731)
                            || (DataCanbus.sCanbusId == 983267)
                            || (DataCanbus.sCanbusId == 1048803)
                            || (DataCanbus.sCanbusId == 1114339)
                            || (DataCanbus.sCanbusId == 1179875)
                            || (DataCanbus.sCanbusId == 1310947)
                            || (DataCanbus.sCanbusId == 1442019)
                            || (DataCanbus.sCanbusId == 1769699)
                            || (DataCanbus.sCanbusId == 1507555)
                            || (DataCanbus.sCanbusId == 1573091)
                            || (DataCanbus.sCanbusId == 1638627)
                            || (DataCanbus.sCanbusId == 1704163)
                    ) {
                        int temp = 0;
                        temp = data[start + 2] & 0xFF;
                        // Both 0 and 0xFF report 0 to HandlerMain.tempOut.
                        if (temp != 0 && temp != 0xFF) {
                            // Bit 7 marks a temperature below zero
                            if ((temp & 0x80) != 0) {
                                // Results are offset by 1000 and scaled by 10: 0x85 gives 1000 -
                                // 50 = 950, while 0x05 gives 1000 + 50 = 1050.
                                temp = 10 * 100 - 10 * (temp & (~0x80));
                            } else {
                                temp = 10 * (temp) + 10 * 100;
                            }
                            HandlerMain.tempOut(temp);
                        } else {
                            HandlerMain.tempOut(0);
                        }
                    }
                }
                break;
            case 55: {
                // Byte 2 selects a group and byte 3 an item within it; byte 4 is the value, and
                // unlisted pairs are dropped. Example: bytes 2, 3, 0x40 store 64 in
                // U_D37_D2_D3_B70.
                if (data[start + 2] == 0x1) {
                    if (data[start + 3] == 0x1) {
                        HandlerCanbus.update(U_D37_D1_D1_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x2) {
                        HandlerCanbus.update(U_D37_D1_D2_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x3) {
                        HandlerCanbus.update(U_D37_D1_D3_B70, new int[]{data[start + 4] & 0xFF});
                    }
                } else if (data[start + 2] == 0x2) {
                    if (data[start + 3] == 0x1) {
                        HandlerCanbus.update(U_D37_D2_D1_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x2) {
                        HandlerCanbus.update(U_D37_D2_D2_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x3) {
                        HandlerCanbus.update(U_D37_D2_D3_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x4) {
                        HandlerCanbus.update(U_D37_D2_D4_B70, new int[]{data[start + 4] & 0xFF});
                    }
                } else if (data[start + 2] == 0x3) {
                    if (data[start + 3] == 0x1) {
                        HandlerCanbus.update(U_D37_D3_D1_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x2) {
                        HandlerCanbus.update(U_D37_D3_D2_B70, new int[]{data[start + 4] & 0xFF});
                    }
                } else if (data[start + 2] == 0x4) {
                    if (data[start + 3] == 0x1) {
                        HandlerCanbus.update(U_D37_D4_D1_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x2) {
                        HandlerCanbus.update(U_D37_D4_D2_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x3) {
                        HandlerCanbus.update(U_D37_D4_D3_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x4) {
                        HandlerCanbus.update(U_D37_D4_D4_B70, new int[]{data[start + 4] & 0xFF});
                    }
                } else if (data[start + 2] == 0x5) {
                    if (data[start + 3] == 0x1) {
                        HandlerCanbus.update(U_D37_D5_D1_B70, new int[]{data[start + 4] & 0xFF});
                    } else if (data[start + 3] == 0x2) {
                        HandlerCanbus.update(U_D37_D5_D2_B70, new int[]{data[start + 4] & 0xFF});
                    }
                }
            }
            break;
            case 56: {
                // Bits 7, 6 and 5 of one byte become three separate flags.
                int pedal = data[start + 2] & 0xFF;
                HandlerCanbus.update(U_CARINFO_PEDAL_STATE, new int[]{(pedal >> 7) & 0x01});
                HandlerCanbus.update(U_CARINFO_SIDE_PEDAL, new int[]{(pedal >> 6) & 0x01});
                HandlerCanbus.update(U_CARINFO_CREEP, new int[]{(pedal >> 5) & 0x01});
            }
            break;
            case 57: {
                // 24-bit big-endian: bytes 0x01, 0x02, 0x03 give 66051.
                int miles = ((data[start + 2] & 0xFF) << 16) | ((data[start + 3] & 0xFF) << 8)
                        | (data[start + 4] & 0xFF);
                HandlerCanbus.update(U_CARINFO_DRIVEN_MILES, new int[]{miles});

                HandlerCanbus.update(U_CARINFO_CLEAR_LEV, new int[]{data[start + 5] & 0xFF});
                // CO2 and tree values are 16-bit big-endian from bytes 6-7 and 8-9.
                HandlerCanbus.update(U_CARINFO_CO2_LEV, new int[]{((data[start + 6] & 0xFF) << 8) | (data[start + 7] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_TREE_LEV, new int[]{((data[start + 8] & 0xFF) << 8) | (data[start + 9] & 0xFF)});

                // Byte 10 holds two nibbles, high to CAR_STATE1 and low to CAR_STATE2; the shift
                // runs on the signed byte, but & 0x0F removes the sign bits.
                int car_state1 = (data[start + 10] >> 4) & 0x0F;
                HandlerCanbus.update(U_CARINFO_CAR_STATE1, new int[]{car_state1});

                int car_state2 = data[start + 10] & 0x0F;
                HandlerCanbus.update(U_CARINFO_CAR_STATE2, new int[]{car_state2});

                int car_battery = data[start + 11] & 0xFF;
                HandlerCanbus.update(U_CARINFO_CAR_BATTERY, new int[]{car_battery});

                // For sCanbusId_H 12 and 21, byte 12 goes to one of two slots chosen by the low
                // nibble of byte 10 (2 or 3); any other nibble drops it.
                if ((DataCanbus.sCanbusId_H == 12)
                        || (DataCanbus.sCanbusId_H == 21)) {
                    if ((data[start + 10] & 0x0F) == 0x02) {
                        HandlerCanbus.update(U_D39_D10_B70_T1, new int[]{data[start + 12] & 0xFF});
                    } else if ((data[start + 10] & 0x0F) == 0x03) {
                        HandlerCanbus.update(U_D39_D10_B70_T2, new int[]{data[start + 12] & 0xFF});
                    }
                }

            }
            break;
            case 64: {
                int set0 = data[start + 2] & 0xFF;
                int set1 = data[start + 3] & 0xFF;
                int set2 = data[start + 4] & 0xFF;
                int set3 = data[start + 5] & 0xFF;
                int set4 = data[start + 6] & 0xFF;
                // sCanbusId_H 3 reads the same fields as frame 57 from a shorter layout, 7 ignores
                // the frame, and every other value reads setting bits.
                if (DataCanbus.sCanbusId_H == 3) {
                    HandlerCanbus.update(U_CARINFO_DRIVEN_MILES, new int[]{(set0 << 16) | (set1 << 8) | set2});
                    HandlerCanbus.update(U_CARINFO_CAR_STATE1, new int[]{(set3 >> 4) & 0x0F});
                    HandlerCanbus.update(U_CARINFO_CAR_STATE2, new int[]{set3 & 0x0F});
                    HandlerCanbus.update(U_CARINFO_CAR_BATTERY, new int[]{set4});
                } else if (DataCanbus.sCanbusId_H != 7) {
                    // set0 supplies two 2-bit fields from bits 7-6 and 5-4; set1 supplies five
                    // single bits from bit 7 down to bit 3.
                    HandlerCanbus.update(U_CARINFO_HEADLIGHT_DELAY, new int[]{(set0 >> 6) & 0x03});
                    HandlerCanbus.update(U_CARINFO_SAVING_TIME, new int[]{(set0 >> 4) & 0x03});
                    HandlerCanbus.update(U_CARINFO_SPEED_LOCK, new int[]{(set1 >> 7) & 0x01});
                    HandlerCanbus.update(U_CARINFO_AUTO_RELOCK, new int[]{(set1 >> 6) & 0x01});
                    HandlerCanbus.update(U_CARINFO_REMOTE_LOCK_CYCLE, new int[]{(set1 >> 5) & 0x01});
                    HandlerCanbus.update(U_CARINFO_REMOTE_LOCK_WINDOW, new int[]{(set1 >> 4) & 0x01});
                    HandlerCanbus.update(U_CARINFO_REARVIEW_AUTO, new int[]{(set1 >> 3) & 0x01});
                }
            }
            break;
            case 65:
                // sCanbusId_H 26 reads only bits 2-0 of byte 3.
                if (DataCanbus.sCanbusId_H == 26) {
                    HandlerCanbus.update(U_CARINF_D41_D0_B20, new int[]{(data[start + 3] >> 0) & 7});
                } else {
                    // Up to 50 big-endian 16-bit values starting at byte 2, each sent to the
                    // DataCanbus.MCLS callbacks as {index, value}. The i * 2 + 3 < len test stops
                    // at the last complete pair, so len 7 yields two values.
                    for (int i = 0; i < 50 && i * 2 + 3 < len && i * 2 + start + 3 < data.length; i++) {
                        ModuleCallbackList.update(DataCanbus.MCLS, U_CARINFO_ENERGEY_CONSUME,
                                new int[]{i, (data[i * 2 + start + 2] << 8 & 0xFF00) | (data[i * 2 + start + 3] & 0xFF)}, null, null);
                    }
                }
                break;
            case 80:
                // sCanbusId_H 17 and 18 read bit fields from bytes 2 and 3; every other variant
                // calls ArmBackCar(1) when byte 2 is 1 and ArmBackCar(0) for any other value.
                if ((DataCanbus.sCanbusId_H == 17)
                        || (DataCanbus.sCanbusId_H == 18)) {
                    HandlerCanbus.update(U_CARINF_D50_D0_B3, new int[]{(data[start + 2] >> 3) & 1});
                    HandlerCanbus.update(U_CARINF_D50_D0_B2, new int[]{(data[start + 2] >> 2) & 1});
                    HandlerCanbus.update(U_CARINF_D50_D0_B10, new int[]{(data[start + 2] >> 0) & 3});
                    HandlerCanbus.update(U_CARINF_D50_D1_B4, new int[]{(data[start + 3] >> 4) & 1});
                    HandlerCanbus.update(U_CARINF_D50_D1_B3, new int[]{(data[start + 3] >> 3) & 1});
                    HandlerCanbus.update(U_CARINF_D50_D1_B20, new int[]{(data[start + 3] >> 0) & 7});
                } else {
                    if (data[start + 2] == 1) {
                        HandlerCanbus.ArmBackCar(1);
                    } else {
                        HandlerCanbus.ArmBackCar(0);
                    }
                }
                break;
            case 125:
                // Byte 2 is a sub-command; unknown sub-commands are ignored.
                switch (data[start + 2] & 0xFF) {
                    case 1:
                        // Only for sCanbusId_H 5 with the right-turn camera setting on: a frame
                        // with either turn bit set calls ArmBackCar(1) and restarts the 5-step
                        // countdown, while a frame with both bits off registers the countdown that
                        // ends in ArmBackCar(0).
                        if (DataCanbus.sCanbusId_H == 5 && mRightEnterCamera == 1) {
                            int rightstate = (data[start + 3] >> 3) & 1;
                            int leftstate = (data[start + 3] >> 4) & 1;
                            if (rightstate != 1 && leftstate != 1) {
                                HandlerAnalysis.add1STick(mUpdateSideVIew);
                            } else {
                                HandlerCanbus.ArmBackCar(1);
                                time = 5;
                                HandlerAnalysis.remove1STick(mUpdateSideVIew);
                            }
                        }
                        // The turn bits also go to one of two 360-view helpers chosen by a persist
                        // property, whatever the camera setting.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                        }
                        break;
                    case 3: {
                        // 16-bit little-endian, divided by 100 with truncation: byte 3 = 0x10 and
                        // byte 4 = 0x27 give 10000 and thus 100.
                        int accT = ((data[start + 4] << 8 & 0xFF00) | (data[start + 3] & 0xFF)) / 100;
                        HandlerCanbus.update(1031, new int[]{accT});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, accT}, null, null);
                    }
                    break;
                    case 4: {
                        // Little-endian from bytes 6 and 7; slot 145 gets the raw value, and code
                        // 1049 entry 5 gets it divided by 10.
                        int mile = (data[start + 7] << 8 & 0xFF00) | (data[start + 6] & 0xFF);
                        HandlerCanbus.update(U_CAR_DRIVENABLE_MILEAGE, new int[]{mile});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, mile / 10}, null, null);
                    }
                    break;
                    case 5: {
                        // Same door layout as frame 40, read from byte 3.
                        int doors = data[start + 3] & 0xFF;
                        if (DataCanbus.sDriverOnRight == 0) {
                            HandlerCanbus.update(2, new int[]{doors >> 7 & 1});
                            HandlerCanbus.update(1, new int[]{doors >> 6 & 1});
                        } else {
                            HandlerCanbus.update(2, new int[]{doors >> 6 & 1});
                            HandlerCanbus.update(1, new int[]{doors >> 7 & 1});
                        }
                        HandlerCanbus.update(4, new int[]{doors >> 5 & 1});
                        HandlerCanbus.update(3, new int[]{doors >> 4 & 1});
                        HandlerCanbus.update(5, new int[]{doors >> 3 & 1});
                        HandlerCanbus.update(0, new int[]{doors >> 2 & 1});
                    }
                    break;
                    case 8: {
                        byte facai = data[start + 3];
                        byte lvfa = data[start + 4];
                        // Handling this sub-command sets recguij, so frames 41 and 48 no longer
                        // reach HandguijNew5 or HandguijNew.
                        HandlerCanbus.HandguijNew(facai, lvfa, true, 0x21C);
                        recguij = true;
                    }
                    break;
                    case 10: {
                        // 16-bit little-endian from bytes 3 and 4 into slot 1032.
                        int xiaohao = (data[start + 4] << 8 & 0xFF00) | (data[start + 3] & 0xFF);
                        HandlerCanbus.update(1032, new int[]{xiaohao});
                    }
                    break;
                    default:
                        break;
                }
                break;
            case 127:
                // All bytes after the two header bytes, decoded by new String(byte[], int, int)
                // with the platform default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
                break;
            default:
                break;
        }
    }

    /**
     * Each what code forwards ints unchanged into a frame of 227, a command byte and the payload
     * length; a null or too-short ints array drops the request silently. Code 3 changes the
     * right-turn camera setting instead of sending.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strs)
            throws RemoteException {
        switch (what) {
            case 0:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 128, 2, ints[0], ints[1]);
                }
                break;
            case 1:
                if (ints != null && ints.length >= 1) {
                    ToolkitDev.writeMcu(227, 133, 1, ints[0]);
                }
                break;
            case 2:
                if (ints != null && ints.length >= 5) {
                    ToolkitDev.writeMcu(227, 199, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                }
                break;
            case 3:
                if (ints != null && ints.length > 0) {
                    setRightEnterCamera(ints[0]);
                }
                break;
            case 4:
                if (ints != null && ints.length > 2) {
                    ToolkitDev.writeMcu(227, 134, 3, ints[0], ints[1], ints[2]);
                }
                break;
            case 5:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
                }
                break;
            case 6:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 0x90, 1, ints[0]);
                }
                break;
            // Only the low byte of ints[0] is tested: 0xFE sends payload 1, 0xFF payload 0,
            // anything else nothing. -125 is command byte 0x83 written as a signed value.
            case 1005:
                if ((ints[0] & 0xff) == 0xfe) {
                    ToolkitDev.writeMcu(227, -125, 6, 1, 0, 0, 0, 0, 0);
                } else if ((ints[0] & 0xff) == 0xff) {
                    ToolkitDev.writeMcu(227, -125, 6, 0, 0, 0, 0, 0, 0);
                }
                break;
            case 1029:
                // Touch forwarding for sCanbusId_H 12, 13 and 21: the point is scaled to a
                // 1280x720 grid from the screen size in ObjApp with integer truncation, so x=512
                // on a 1024-wide screen becomes 640. Each coordinate goes out as high then low
                // byte, and ints[0] 1 is sent as flag 0, 0 as flag 1.
                if ((DataCanbus.sCanbusId_H == 12)
                        || (DataCanbus.sCanbusId_H == 13)
                        || (DataCanbus.sCanbusId_H == 21)) {
                    int touch_x = ((ints[1]*1280)/ObjApp.getWidth());
                    int touch_y = ((ints[2]*720)/ObjApp.getHeight());
                    if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227, 0x98, 5, 0x0, (touch_x>>8), (touch_x & 0xff),(touch_y>>8),(touch_y & 0xff));
                    } else if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 0x98, 5, 0x1, (touch_x>>8), (touch_x & 0xff),(touch_y>>8),(touch_y & 0xff));
                    }
                    // After the touch frame, ints[0] also goes out as a one-byte 133 frame, the
                    // same frame as cmd code 1.
                    if (ints != null && ints.length >= 1) {
                        ToolkitDev.writeMcu(227, 133, 1, ints[0]);
                    }
                } else {
                    // Other variants keep the raw coordinates, since multiplying and dividing by
                    // the same constant changes nothing, and send them in a six-value 0x83 frame
                    // tagged 3, with the press flag inverted the same way.
                    int touch_x = ((ints[1]*800)/800);
                    int touch_y = ((ints[2]*480)/480);
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, -125, 6, 0x3, 1, (touch_x>>8) & 0xff, (touch_x & 0xff),(touch_y>>8) & 0xff,(touch_y & 0xff));
                    } else if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227, -125, 6, 0x3, 0, (touch_x>>8) & 0xff, (touch_x & 0xff),(touch_y>>8) & 0xff,(touch_y & 0xff));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * No values are served by query; callers receive null.
     */
    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    /**
     * Replays the current DataCanbus.DATA value of one code to the new callback; codes outside [0,
     * U_CNT_MAX) get nothing, so slots 1031 and 1032 written by frame 125 are never replayed here.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    public CAR_0227_RZC_XP1_ChangAnYueXiangV7() {
    }

    /**
     * Last phone state sent to the adapter (0, 1 or 2); -1 makes the first run differ and send.
     */
    private int mBtPhoneState = -1;
    /**
     * Whether the last send happened during an active call, phone states 3-5.
     */
    private boolean mBtLastTalking = false;
    /**
     * Last number sent, kept non-null so equals() can be called on it.
     */
    private String mBtPhoneNumber = "";

    /**
     * Phone listener for sCanbusId_H 13: states 3-5 map to 1, states 1, 2 and 6 to 2, and 0 or any
     * unlisted state to 0. A frame goes out when that value changes or the number changes to a
     * different non-null string.
     */
    private Runnable mBtPhoneStateAndNumber = new Runnable() {

        @Override
        public void run() {
            boolean update = false;
            int state = DataBt.sPhoneState;
            boolean statenow = (state == 3)
                    || (state == 4)
                    || (state == 5);
            int send = 0;
            switch (state) {
                case 0:
                    send = 0;
                    break;
                case 3:
                case 4:
                case 5:
                    send = 1;
                    break;
                case 1:
                case 2:
                case 6:
                    send = 2;
                    break;
                default:
                    break;
            }
            if (mBtPhoneState != (send)) {
                update = true;
                mBtPhoneState = (send);
            }
            // A null number resets the cache to empty without sending; a later non-null number
            // then differs and triggers a send.
            if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
                mBtPhoneNumber = DataBt.sPhoneNumber;
                if (mBtPhoneNumber == null) {
                    mBtPhoneNumber = "";
                } else {
                    update = true;
                }
            }
            if (update) {
                writeBtState((byte) send, mBtPhoneNumber);
                // When the call status flips, the cached state is zeroed so the next run sends
                // again if the state is still 1 or 2. Example: entering a call sends 1 and resets
                // the cache to 0; the next event sends 1 again and keeps it.
                if (mBtLastTalking != statenow) {
                    mBtLastTalking = statenow;
                    mBtPhoneState = 0;
                }
            }
        }
    };

    /**
     * Wraps CarDisNormal so it can serve both as a radio-frequency listener and as a
     * HandlerAnalysis tick for sCanbusId_H 13.
     */
    private Runnable mCarDisNormalC0 = new Runnable() {

        @Override
        public void run() {
            CarDisNormal();
        }
    };

    /**
     * Title listener for sCanbusId_H 13: sends DataMain.sId3Title while sAppId is 8 and a single
     * space for any other app, both under command 0x70.
     */
    private Runnable mId3Song = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                id3Cmd((byte) 0x70, DataMain.sId3Title);
            } else {
                id3Cmd((byte) 0x70, " ");
            }
        }
    };

    /**
     * Persists settings under the class's simple name; index 0 holds the right-turn camera flag
     * read in in() and written by setRightEnterCamera.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * The helper's tick is added before index 0 is read and the camera flag restored; CANBUS_INFO
     * then gets defaults that the sCanbusId_H switch overrides, and the car-type and camera ticks
     * are registered last for every variant.
     */
    @Override
    public void in() {
        mSph.addTick();
        setRightEnterCamera(mSph.get(0, 0));
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarDvr = 0;
        CANBUS_INFO.mExistSideRadar = 0;
        CANBUS_INFO.mNewExistAir_SP = 0;
        // Variants 2, 5 and 22-27 keep the defaults; unlisted values clear mAppShow and
        // mExistTempOut and also reset mExistRotating.
        switch (DataCanbus.sCanbusId_H) {
            case 2:
            case 5:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                break;
            case 0:
            case 1:
            case 9:
                CANBUS_INFO.mAppShow = null;
                CANBUS_INFO.mExistTempOut = 0;
                break;
            // 6, 11 and 16 register the clock and status ticks; 8 does the same and also hides the
            // app.
            case 6:
            case 11:
            case 16:
                HandlerCanbus.addSecondTick(mSendTime);
                HandlerCanbus.addSecondTick(mCarDisNormal);
                break;
            case 8:
                CANBUS_INFO.mAppShow = null;
                HandlerCanbus.addSecondTick(mSendTime);
                HandlerCanbus.addSecondTick(mCarDisNormal);
                break;
            case 7:
            case 20:
                CANBUS_INFO.mExistAirControl = 1;
                break;
            case 10:
                CANBUS_INFO.mExistCarDvr = 1;
                break;
            case 12:
            case 19:
            case 21:
                HandlerCanbus.addSecondTick(mSendTime);
                CANBUS_INFO.mExistAirControl = 1;
                break;
            // Only variant 13 subscribes to radio, title and phone events and polls CarDisNormal;
            // out() removes these unconditionally.
            case 13:
                HandlerCanbus.addSecondTick(mSendTime);
                CANBUS_INFO.mExistTempOut = 0;
                CANBUS_INFO.mExistAirControl = 1;
                EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalC0, 1);
                HandlerAnalysis.add1STick(mCarDisNormalC0);
                EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
                EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
                break;
            case 14:
            case 15:
                CANBUS_INFO.mAppShow = null;
                CANBUS_INFO.mExistTempOut = 1;
                break;
            case 17:
                CANBUS_INFO.mExistSideRadar = 1;
                CANBUS_INFO.mNewExistAir_SP = 1;
                break;
            case 18:
                CANBUS_INFO.mExistSideRadar = 1;
                break;
            default:
                CANBUS_INFO.mAppShow = null;
                CANBUS_INFO.mExistDoor = 1;
                CANBUS_INFO.mExistAir = 1;
                CANBUS_INFO.mExistTempOut = 0;
                CANBUS_INFO.mExistRotating = 0;
                break;
        }
        HandlerCanbus.addSecondTick(mSendCarType);
        HandlerCanbus.add200msTick(mCarBack);
        // The action[0] codes listed here are the ones cmdAirToCanbus switches on, though each
        // variant group there handles only part of them.
        CANBUS_INFO.mAirControlSupport = new int[]{
                33,
                34,
                35,
                36,
                37,
                38,
                39,
                39,
                41,
                42,
                55,
                56,
                67
        };
    }

    /**
     * Removes every registration in() can make, whichever branch ran, and stops the preference
     * helper's tick.
     */
    @Override
    public void out() {
        HandlerCanbus.removeSecondTick(mSendTime);
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormalC0);
        HandlerAnalysis.remove1STick(mCarDisNormalC0);
        EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
        EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
        EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);
        mSph.removeTick();
        HandlerCanbus.removeSecondTick(mSendCarType);
        HandlerCanbus.remove200msTick(mCarBack);
    }

    /**
     * Frame: -29 and -58 (227 and 198 as signed bytes), number length + 2, the state, a fixed 1,
     * then the digits. Room for the digits is always reserved, so outside state 1 they go out as
     * zeros. Example: state 1 with "123" sends -29, -58, 5, 1, 1, '1', '2', '3'.
     */
    private void writeBtState(int state, String num) {
        if (num == null) {
            return;
        }
        char[] nums = num.toCharArray();
        int i = 0;
        int[] send = new int[5 + (nums.length)];
        send[i++] = -29;
        send[i++] = -58;
        send[i++] = (byte) (nums.length + 2);
        send[i++] = (byte) state;
        send[i++] = 1;
        // The number is only sent while a call is active
        if (state == 1) {
            for (i = 0; i < num.length(); i++) {
                send[5 + i] = (byte) nums[i];
            }
        }
        ToolkitDev.writeMcu(send);
    }

    /**
     * Builds a ten-value status record, 192 and 8, two source bytes from CarDisSourceId, then six
     * app-specific bytes, and sends it prefixed with 227. Apps without a case leave bytes 4-9 at
     * 0.
     */
    private void CarDisNormal() {
        int[] CarBuffer1 = new int[10];
        CarBuffer1[0] = 192;
        CarBuffer1[1] = 8;
        CarDisSourceId(CarBuffer1);
        switch (DataMain.sAppId) {
            case 1:
                int freq = DataRadio.sFreq;
                int band = DataRadio.sChannel;
                band &= 0xFF;
                // Bands 65536-65538 map to 1, 2 and 0, bands 0 and 1 to 0x11 and 0x12; any other
                // band leaves 0.
                if (DataRadio.sBand == 65536) {
                    CarBuffer1[4] = 0x01;
                } else if (DataRadio.sBand == 65537) {
                    CarBuffer1[4] = 0x02;
                } else if (DataRadio.sBand == 65538) {
                    CarBuffer1[4] = 0x00;
                } else if (DataRadio.sBand == 0) {
                    CarBuffer1[4] = 0x11;
                } else if (DataRadio.sBand == 1) {
                    CarBuffer1[4] = 0x12;
                }

                // Frequency is little-endian, low byte first.
                CarBuffer1[5] = freq & 0xff;
                CarBuffer1[6] = (freq >> 8) & 0xff;

                // Preset folded into 1-6: channel 7 gives 1, 12 gives 6, and 0 stays 0.
                if ((band % 6 == 0) && band != 0) {
                    CarBuffer1[7] = 0x06;
                } else {
                    CarBuffer1[7] = band % 6;
                }
                CarBuffer1[8] = 0x00;
                CarBuffer1[9] = 0x00;

                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer1[4] = 0x00;
                    CarBuffer1[5] = DataDvd.sPlayTrack & 0xff;
                    CarBuffer1[6] = DataDvd.sTotalTrack & 0xff;
                    // Play time in seconds split into hours, minutes and seconds: 3725 gives 1, 2,
                    // 5.
                    CarBuffer1[7] = DataDvd.sPlayTime / (60 * 60);
                    CarBuffer1[8] = DataDvd.sPlayTime % (60 * 60) / 60;
                    CarBuffer1[9] = DataDvd.sPlayTime % 60;

                } else {
                    CarBuffer1[4] = DataDvd.sTotalTrack & 0xff;
                    CarBuffer1[5] = (DataDvd.sTotalTrack >> 8) & 0xff;

                    CarBuffer1[6] = DataDvd.sPlayTrack & 0xff;
                    CarBuffer1[7] = (DataDvd.sPlayTrack >> 8) & 0xff;

                    // Minutes are not wrapped at 60 here, so 3725 seconds gives 62 and 5.
                    CarBuffer1[8] = DataDvd.sPlayTime / 60;
                    CarBuffer1[9] = DataDvd.sPlayTime % 60;

                }
                break;
            case 8:
            case 9:
                CarBuffer1[4] = DataMain.sTrack & 0xff;
                CarBuffer1[5] = (DataMain.sTrack >> 8) & 0xff;

                CarBuffer1[6] = DataMain.sTrackCnt & 0xff;
                CarBuffer1[7] = (DataMain.sTrackCnt >> 8) & 0xff;

                CarBuffer1[8] = DataMain.sPlayTime / 60;
                CarBuffer1[9] = DataMain.sPlayTime % 60;
                break;

            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 10:
                break;
        }

        int[] send = new int[11];
        send[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            send[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(send);
    }

    /**
     * Writes the two source bytes at indexes 2 and 3 from DataMain.sAppId; app 4 leaves them
     * untouched for device types other than 1-3, and unknown apps get 0, 0.
     */
    private void CarDisSourceId(int[] bytes) {
        if (bytes == null) {
            return;
        }
        if (bytes.length < 3) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                bytes[2] = 0x01;
                bytes[3] = 0x01;
                break;
            case 2:
                bytes[2] = 0x0B;
                bytes[3] = 0x00;
                break;
            case 3:
                bytes[2] = 0x0B;
                bytes[3] = 0x10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bytes[2] = 0x02;
                    bytes[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2) {
                    bytes[2] = 0x09;
                    bytes[3] = 0x10;
                } else if (DataDvd.sDeviceType == 3) {
                    bytes[2] = 0x09;
                    bytes[3] = 0x10;
                }
                break;
            case 5:
                bytes[2] = 0x07;
                bytes[3] = 0x30;
                break;
            case 6:
                bytes[2] = 0x03;
                bytes[3] = 0x30;
                break;
            case 7:
                bytes[2] = 0x06;
                bytes[3] = 0x12;
                break;
            case 8:
            case 9:
            case 10:
                bytes[2] = 0x08;
                bytes[3] = 0xFF;
                break;
            default:
            case 0:
                bytes[2] = 0x00;
                bytes[3] = 0x00;
                break;
        }
    }

    /**
     * Encodes each char as two bytes, low byte first, and frames them as -29 (227), cmd, payload
     * length + 1, 0x10, then the bytes. Example: "AB" gives 0x41, 0, 0x42, 0 with a length byte of
     * 5.
     */
    private void id3Cmd(byte cmd, String str) {
        if (str == null) {
            return;
        }
        final int unicodeLen = str.length();
        byte[] data = new byte[unicodeLen << 1];
        for (int i = 0; i < unicodeLen; i++) {
            int codePoint = str.codePointAt(i);
            data[(i << 1) + 1] = (byte) ((codePoint >> 8) & 0xFF);// unicode高位字节
            data[(i << 1) + 0] = (byte) (codePoint & 0xFF); // unicode低位字节
        }
        int[] send = new int[4 + data.length];
        int i = 0;
        send[i++] = -29;
        send[i++] = cmd;
        send[i++] = (byte) (data.length + 1);
        send[i++] = (byte) 0x10;// 编码格式
        for (int j = 0; j < data.length; j++) {
            send[i++] = data[j];
        }
        ToolkitDev.writeMcu(send);
    }

    /**
     * Pulses one air command: value 1, then value 0 after 300 ms; the sleep blocks the calling
     * thread for that time.
     */
    private void SendAirCmdFengxing(int cmd) {
        ToolkitDev.writeMcu(227, 168, 2, cmd, 1);
        ToolkitApp.threadSleep(300L);
        ToolkitDev.writeMcu(227, 168, 2, cmd, 0);
    }

    /**
     * action[0] is the control code and action[1] the requested value. Three variant groups build
     * different frames; for on/off items a frame goes out only when the stored DataCanbus.DATA
     * state differs from the request, so a request matching the current state sends nothing.
     */
    @Override
    public void cmdAirToCanbus(int[] action) {
        if (action == null || action.length < 2) {
            return;
        }
        int codeCmd = action[0];
        if ((DataCanbus.sCanbusId_H != 12)
                && (DataCanbus.sCanbusId_H != 21)
                && (DataCanbus.sCanbusId_H != 17)
                && (DataCanbus.sCanbusId_H != 18)) {
            // sCanbusId_H other than 12, 17, 18 and 21: a five-byte 0xC7 frame with one field set,
            // immediately followed by an all-zero 0xC7 frame. Example: {33, 1} with DATA[10] == 0
            // sends 0x80, 0, 0, 0, 0 then zeros; with DATA[10] already 1 nothing is sent.
            switch (codeCmd) {
                case 33:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[10] == 0) {
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x80, 0x00, 0x00, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                        }
                    } else {
                        if (DataCanbus.DATA[10] == 1) {
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x80, 0x00, 0x00, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                        }
                    }
                    break;
                case 34:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[11] == 0) {
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x02, 0x00, 0x00, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                        }
                    } else {
                        if (DataCanbus.DATA[11] == 1) {
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x02, 0x00, 0x00, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                        }
                    }
                    break;
                case 38:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[12] == 0) {
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x01, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                        }
                    } else {
                        if (DataCanbus.DATA[12] == 1) {
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x01, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                        }
                    }
                    break;
                case 39:
                    // Steps from slot 21: -1 raises it up to 15, -2 lowers it down to 0, and the
                    // result goes in the second field; other values send nothing.
                    switch (action[1]) {
                        case -1:
                            int seat1 = DataCanbus.DATA[21];
                            if (seat1 < 0xf) {
                                seat1++;
                            }
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, seat1, 0x00, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                            break;
                        case -2:
                            int seat2 = DataCanbus.DATA[21];
                            if (seat2 > 0) {
                                seat2--;
                            }
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, seat2, 0x00, 0x00, 0x00);
                            ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                            break;
                    }
                    break;
                case 41:
                    // Steps from slot 27 within 1-9: nonzero raises, zero lowers, with the result
                    // in the fifth field, so DATA[27]=9 resends 9.
                    if (action[1] != 0) {
                        int seat1 = DataCanbus.DATA[27];
                        if (seat1 < 9) {
                            seat1++;
                        }
                        ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, seat1);
                        ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                    } else {
                        int seat2 = DataCanbus.DATA[27];
                        if (seat2 > 1) {
                            seat2--;
                        }
                        ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, seat2);
                        ToolkitDev.writeMcu(227, 0xC7, 5, 0x00, 0x00, 0x00, 0x00, 0x00);
                    }
                    break;
                default:
                    break;
            }

        } else if ((DataCanbus.sCanbusId_H == 17)
                || (DataCanbus.sCanbusId_H == 18)) {
            // sCanbusId_H 17 and 18: each toggle is a 168 pulse through SendAirCmdFengxing with an
            // item code; item 38 uses 0x04 to switch on and 0x05 to switch off, the others one
            // code for both directions.
            switch (codeCmd) {
                case 33:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[10] == 0) {
                            SendAirCmdFengxing(0x00);
                        }
                    } else {
                        if (DataCanbus.DATA[10] == 1) {
                            SendAirCmdFengxing(0x00);
                        }
                    }
                    break;
                case 34:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[11] == 0) {
                            SendAirCmdFengxing(0x01);
                        }
                    } else {
                        if (DataCanbus.DATA[11] == 1) {
                            SendAirCmdFengxing(0x01);
                        }
                    }
                    break;
                case 35:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[13] == 0) {
                            SendAirCmdFengxing(0x02);
                        }
                    } else {
                        if (DataCanbus.DATA[13] == 1) {
                            SendAirCmdFengxing(0x02);
                        }
                    }
                    break;
                case 36:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[15] == 0) {
                            SendAirCmdFengxing(0x06);
                        }
                    } else {
                        if (DataCanbus.DATA[15] == 1) {
                            SendAirCmdFengxing(0x06);
                        }
                    }
                    break;
                case 37:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[16] == 0) {
                            SendAirCmdFengxing(0x17);
                        }
                    } else {
                        if (DataCanbus.DATA[16] == 1) {
                            SendAirCmdFengxing(0x17);
                        }
                    }
                    break;
                case 38:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[12] == 0) {
                            SendAirCmdFengxing(0x04);
                        }
                    } else {
                        if (DataCanbus.DATA[12] == 1) {
                            SendAirCmdFengxing(0x05);
                        }
                    }
                    break;
                case 39:
                    switch (action[1]) {
                        case -1:
                            SendAirCmdFengxing(0x0b);
                            break;
                        case -2:
                            SendAirCmdFengxing(0x0c);
                            break;
                        default:
                            // Values other than -1 and -2 go out directly with item 0x12 and no
                            // pulse.
                            ToolkitDev.writeMcu(227, 168, 2, 0x12, action[1]);
                            break;
                    }
                    break;
                case 41:
                    if (action[1] != 0) {
                        SendAirCmdFengxing(0x0d);
                    } else {
                        SendAirCmdFengxing(0x0e);
                    }
                    break;
                case 42:
                    if (action[1] != 0) {
                        SendAirCmdFengxing(0x0f);
                    } else {
                        SendAirCmdFengxing(0x10);
                    }
                    break;
                case 55: {
                    // Clamp: below 0x12 becomes 0, 0x20 and above becomes 0xFF, values between
                    // pass, so 0x18 stays 0x18, 0x10 becomes 0 and 0x25 becomes 0xFF.
                    int cmd = 0;
                    cmd = (action[1] & 0xFF);
                    if (cmd < 0x12) {
                        cmd = 0;
                    } else if ((action[1] & 0xFF) >= 0x20) {
                        cmd = 0xFF;
                    }
                    ToolkitDev.writeMcu(227, 168, 2, 0x13, cmd);
                    break;
                }
                case 56: {
                    int cmd = 0;
                    cmd = (action[1] & 0xFF);
                    if (cmd < 0x12) {
                        cmd = 0;
                    } else if ((action[1] & 0xFF) >= 0x20) {
                        cmd = 0xFF;
                    }
                    ToolkitDev.writeMcu(227, 168, 2, 0x14, cmd);
                    break;
                }
                default:
                    break;
            }
        } else {
            // sCanbusId_H 12 and 21: a two-byte 0x8F frame of item and 1 or 0, sent only on a
            // state change for on/off items; steps use 0xAA for up and 0xBB for down.
            switch (codeCmd) {
                case 33:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[10] == 0) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x01, 0x01);
                        }
                    } else {
                        if (DataCanbus.DATA[10] == 1) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x01, 0x00);
                        }
                    }
                    break;
                case 34:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[11] == 0) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x05, 0x01);
                        }
                    } else {
                        if (DataCanbus.DATA[11] == 1) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x05, 0x00);
                        }
                    }
                    break;
                case 35:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[13] == 0) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x08, 0x01);
                        }
                    } else {
                        if (DataCanbus.DATA[13] == 1) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x08, 0x00);
                        }
                    }
                    break;
                case 36:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[15] == 0) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x09, 0x01);
                        }
                    } else {
                        if (DataCanbus.DATA[15] == 1) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x09, 0x00);
                        }
                    }
                    break;
                case 38:
                    if (action[1] != 0) {
                        if (DataCanbus.DATA[12] == 0) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x07, 0x01);
                        }
                    } else {
                        if (DataCanbus.DATA[12] == 1) {
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x07, 0x00);
                        }
                    }
                    break;
                case 39:
                    switch (action[1]) {
                        case -1:
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x02, 0xAA);
                            break;
                        case -2:
                            ToolkitDev.writeMcu(227, 0x8F, 2, 0x02, 0xBB);
                            break;
                        default:
                            break;
                    }
                    break;
                case 41:
                    if (action[1] != 0) {
                        ToolkitDev.writeMcu(227, 0x8F, 2, 0x03, 0xAA);
                    } else {
                        ToolkitDev.writeMcu(227, 0x8F, 2, 0x03, 0xBB);
                    }
                    break;
                case 67:
                    // Values 2-5 map to 1-4 in a 0x8A frame; others send nothing.
                    switch (action[1]) {
                        case 2:
                            ToolkitDev.writeMcu(227, 0x8A, 2, 0x02, 0x01);
                            break;
                        case 3:
                            ToolkitDev.writeMcu(227, 0x8A, 2, 0x02, 0x02);
                            break;
                        case 4:
                            ToolkitDev.writeMcu(227, 0x8A, 2, 0x02, 0x03);
                            break;
                        case 5:
                            ToolkitDev.writeMcu(227, 0x8A, 2, 0x02, 0x04);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Clamps the right-turn camera setting to 0/1, publishes it and persists it
    private void setRightEnterCamera(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        mRightEnterCamera = value;
        HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[]{mRightEnterCamera});
        // Only a changed value is written back, through the helper's delayed put.
        if (mSph.get(0, 0) != mRightEnterCamera) {
            mSph.putDelay(0, mRightEnterCamera);
        }
    }

    /**
     * Static, so the flag is shared by every instance of this class within the process.
     */
    private static int mRightEnterCamera = 0;
    private final int RIGHT_ENTER_CAMERA = 0;

    /**
     * Status frame 227, 117, 8 plus up to eight values, sent each second tick for sCanbusId_H 6,
     * 8, 11 and 16. Source fields are filled only while ACC is on and the screen is not blanked;
     * the last slot carries 2 when muted or volume is 0, else 1.
     */
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            int channel = 0;
            int persist = 0;
            int send[] = new int[11];
            int i = 0;
            send[i++] = 227;
            send[i++] = 117;
            send[i++] = 8;
            if ((DataMain.sAccOn == 1) && (DataMain.sBlackScreen == 0)) {
                // Apps 4, 6 and 7 have no case, so slot 3 stays 0 for them.
                switch (DataMain.sAppId) {
                    case 0:
                        send[i++] = 0;
                        break;
                    case 1:
                        send[i++] = 1;
                        // Bands 65536-65538 send type 1 with the frequency divided by 10, other
                        // bands type 3 with the raw value, both big-endian followed by the
                        // channel. Example: 10110 becomes 1011, sent as 0x03, 0xF3.
                        switch (DataRadio.sBand) {
                            case 65536:
                            case 65537:
                            case 65538: {
                                send[i++] = 1;
                                channel = DataRadio.sFreq / 10;
                                send[i++] = (channel >> 8) & 0xff;
                                send[i++] = channel & 0xff;
                                channel = DataRadio.sChannel;
                                send[i++] = channel;

                            }
                            break;
                            default: {

                                send[i++] = 3;
                                channel = DataRadio.sFreq;
                                send[i++] = (channel >> 8) & 0xff;
                                send[i++] = channel & 0xff;
                                channel = DataRadio.sChannel;
                                send[i++] = channel;
                            }
                            break;
                        }
                        break;
                    case 2:
                        send[i++] = 6;
                        break;
                    case 3:
                        send[i++] = 4;
                        break;
                    case 5:
                        send[i++] = 5;
                        break;
                    case 8:
                    case 10:
                        send[i++] = 4;
                        break;
                    case 9:
                        send[i++] = 3;
                        break;
                }
            } else {
                send[i++] = 0;
            }
            if ((DataSound.sMuteSrc == 1) || (DataSound.sVolDst == 0)) {
                persist = 2;
            } else {
                persist = 1;
            }
            // Written by index because i varies with the source; unused slots remain 0.
            send[10] = persist;
            ToolkitDev.writeMcu(send);
        }
    };
    /**
     * Clock sync each second tick for variants that register it: sCanbusId_H 12, 13, 19 and 21 get
     * a 0x84 frame of year offset from a fixed base, month, day, hour, minute and a flag of 1 for
     * 12-hour display; others get a 0x76 frame of hour, minute and second.
     */
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte hh = (byte) time.hour;
            byte mm = (byte) time.minute;
            byte ss = (byte) time.second;

            if ((DataCanbus.sCanbusId_H == 12)
                    || (DataCanbus.sCanbusId_H == 13)
                    || (DataCanbus.sCanbusId_H == 19)
                    || (DataCanbus.sCanbusId_H == 21)) {
                int year = time.year;
                // Time.month counts from 0, hence the +1.
                byte month = (byte) (time.month + 1);
                byte day = (byte) time.monthDay;
                byte mode = 0;
                // The 12/24-hour preference is read through the application context.
                if (!DateFormat.is24HourFormat(App.getInstance())) {
                    mode = 1;
                }
                ToolkitDev.writeMcu(227, 0x84, 6,
                        year - 2020, month, day, hh, mm, mode);
            } else {
                ToolkitDev.writeMcu(227, 0x76, 3, hh, mm, ss);
            }
        }
    };

    /**
     * Announces the variant each second tick: each sCanbusId_H from 13 to 27 except 18 sends a
     * fixed 0xEE payload, and all other values send nothing.
     */
    private Runnable mSendCarType = new Runnable() {
        @Override
        public void run() {
            switch (DataCanbus.sCanbusId_H) {
                case 13:
                    ToolkitDev.writeMcu(227, 0xEE, 2, 0x01, 0x01);
                    break;
                case 14:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x01);
                    break;
                case 15:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x02);
                    break;
                case 16:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x03);
                    break;
                case 17:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x04);
                    break;
                case 19:
                    ToolkitDev.writeMcu(227, 0xEE, 2, 0x01, 0x02);
                    break;
                case 20:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x05);
                    break;
                case 21:
                    ToolkitDev.writeMcu(227, 0xEE, 2, 0x01, 0x03);
                    break;
                case 22:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x06);
                    break;
                case 23:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x07);
                    break;
                case 24:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x08);
                    break;
                case 25:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x09);
                    break;
                case 26:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x0A);
                    break;
                case 27:
                    ToolkitDev.writeMcu(227, 0xEE, 1, 0x0B);
                    break;
                default:
                    break;
            }
        }
    };

}
