/*
 * Turns frames from the vehicle bus adapter into key events and into climate, radar, door,
 * steering, audio and settings values, and sends audio and setting commands back to the MCU.
 * onHandle dispatches on the first byte of each frame and publishes results through
 * HandlerCanbus.update and HandlerMain. cmd turns client requests into ToolkitDev.writeMcu frames,
 * and register replays the current DataCanbus.DATA value to a new callback. in() hooks ACC-on to
 * mAccOnOff, which starts the CONTROL_CAR_ACCON tick that resends the start-up frames and the
 * saved audio and unit settings, and out() removes both hooks. The audio and unit settings are
 * stored in mSph under keys 1 to 10.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;
import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0452_DJ_Dodge_JCUV extends CanbusBase {
    /**
     * Ids under which values are published with HandlerCanbus.update. A client that registers for
     * one of these ids gets back the value that DataCanbus.DATA holds at that index.
     */
    public static final int U_CAREQ_BAL = 113;
    public static final int U_CAREQ_BASS = 115;
    public static final int U_CAREQ_FAD = 114;
    public static final int U_CAREQ_MID = 116;
    public static final int U_CAREQ_SPEED_VOL = 118;
    public static final int U_CAREQ_TREB = 117;
    public static final int U_CAREQ_VOL = 111;
    public static final int U_CAREQ_VOL_PERCENTATE = 112;
    /**
     * In these names, D36 and D37 name the frame number in hex: 0x36 is 54 and 0x37 is 55. Dn
     * names the payload byte counted from dataOff+2, and Bxy names the bit range. For example,
     * D36_D0_B76 is bits 7 to 6 of the byte at dataOff+2 in frame 54.
     */
    public static final int U_CARINFO_BEGIN = 98;
    public static final int U_CARINFO_D36_D0_B0 = 103;
    public static final int U_CARINFO_D36_D0_B1 = 102;
    public static final int U_CARINFO_D36_D0_B32 = 101;
    public static final int U_CARINFO_D36_D0_B54 = 100;
    public static final int U_CARINFO_D36_D0_B76 = 99;
    public static final int U_CARINFO_D36_D1_B0 = 121;
    public static final int U_CARINFO_D36_D1_B21 = 109;
    public static final int U_CARINFO_D36_D1_B3 = 108;
    public static final int U_CARINFO_D36_D1_B4 = 107;
    public static final int U_CARINFO_D36_D1_B5 = 106;
    public static final int U_CARINFO_D36_D1_B6 = 105;
    public static final int U_CARINFO_D36_D1_B7 = 104;
    public static final int U_CARINFO_D36_D3_B0 = 128;
    public static final int U_CARINFO_D36_D3_B2 = 127;
    public static final int U_CARINFO_D36_D3_B3 = 126;
    public static final int U_CARINFO_D36_D3_B4 = 125;
    public static final int U_CARINFO_D36_D3_B5 = 124;
    public static final int U_CARINFO_D36_D3_B6 = 123;
    public static final int U_CARINFO_D36_D3_B7 = 122;
    public static final int U_CARINFO_D37_D0_B70 = 129;
    public static final int U_CARINFO_D37_D1_B70 = 130;
    public static final int U_CARINFO_D37_D2_B70 = 131;
    public static final int U_CARINFO_D37_D3_B70 = 132;
    public static final int U_CARINFO_D37_D4_B70 = 133;
    public static final int U_CARINFO_D37_D5_B70 = 134;
    public static final int U_CARINFO_D37_D6_B70 = 135;
    public static final int U_CARINFO_D37_D7_B70 = 136;
    public static final int U_CARINFO_D37_D8_B70 = 137;
    public static final int U_CARINFO_D37_D9_B70 = 138;
    public static final int U_CARINFO_D37_DA_B70 = 139;
    public static final int U_CARINFO_LANGUAGE = 120;
    public static final int U_CARINFO_UNIT = 119;
    public static final int U_CARSET_END = 110;
    /**
     * Equals the literal upper bound that register checks against.
     */
    public static final int U_CNT_MAX = 129;
    /**
     * Hold the last values passed to setCarEq and setCarUnit. They are static, so every instance
     * shares them.
     */
    private static int mCarVol = 0;
    private static int mCarBal = 0;
    private static int mCarFad = 0;
    private static int mCarBass = 0;
    private static int mCarMid = 0;
    private static int mCarTre = 0;
    private static int mCarSpeedVol = 0;
    private static int mCarpercent = 0;
    private static int mCarUnit = 0;
    private static int mCarLanguage = 0;
    /**
     * Index into KeyCanKeyTable of the last key looked up in frame 1. The release frame uses it to
     * send the up event for that key.
     */
    int TemCanKey = 255;
    /**
     * Does the same job as TemCanKey, for frame 2 and KeyCanKeyTable2.
     */
    int TemCanKey2 = 255;
    int CanKey = 0;
    /**
     * Each row pairs a bus key code (column 0) with the code passed to HandlerAnalysis.keyEvent
     * (column 1). Codes 36 and 37 have their own branches in onHandle, so their column-1 values
     * only matter on the release path.
     */
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 2}, new int[]{6, 13}, new int[]{36, 18}, new int[]{37, -1}};
    int CanKey2 = 0;
    /**
     * Lookup table for frame 2. Codes 23 to 26 have their own branches, so only codes 1 and 22 go
     * through the generic press and release path.
     */
    int[][] KeyCanKeyTable2 = {new int[]{1, 0}, new int[]{22, 29}, new int[]{23, 7}, new int[]{24, 8}, new int[]{25, 31}, new int[]{26, 30}};
    /**
     * Last state byte seen for key 37 under bus id 15991239. It lets onHandle act only on a change
     * from 1 to 2.
     */
    int pressstate = 0;
    /**
     * Countdown for CONTROL_CAR_ACCON. mAccOnOff sets it to 5, and each tick decrements it before
     * testing, so the frames are sent on four ticks (values 4, 3, 2, 1). The fifth tick reaches 0,
     * removes the tick and resets the count to 5.
     */
    int Recvflag = 0;
    /**
     * Runs on each ACC-on notification registered in in(). It adds CONTROL_CAR_ACCON to the
     * HandlerAnalysis tick list and restarts the countdown.
     */
    public Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CAR_0452_DJ_Dodge_JCUV.this.CONTROL_CAR_ACCON);
            CAR_0452_DJ_Dodge_JCUV.this.Recvflag = 5;
        }
    };
    /**
     * Repeated by the tick after ACC on, so the MCU gets the start-up frames several times. The
     * command 114 frame differs per DataCanbus.sCanbusId. Ids not listed in the switch send only
     * the 129, 202 and settings frames.
     */
    public Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            CAR_0452_DJ_Dodge_JCUV.this.Recvflag--;
            if (CAR_0452_DJ_Dodge_JCUV.this.Recvflag > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                switch (DataCanbus.sCanbusId) {
                    case 3604933:
                        ToolkitDev.writeMcu(227, 114, 21, 37, 36, 1, 1, 3, 107, 111, 251, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 3801541:
                        ToolkitDev.writeMcu(227, 114, 21, 37, 37, 1, 1, 3, 107, 107, 251, 251, 0, 0, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 3867077:
                    case 3932613:
                        ToolkitDev.writeMcu(227, 114, 21, 37, 0, 0, 1, 3, 107, 255, 255, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 3998149:
                        ToolkitDev.writeMcu(227, 114, 21, 37, 1, 1, 1, 3, 107, 251, 251, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 4981188:
                        ToolkitDev.writeMcu(227, 114, 21, 37, 20, 1, 1, 3, 107, 175, 251, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                }
                ToolkitDev.writeMcu(227, 202, 8, 0, 0, 0, 0, 0, 0, 0, 0);
                // Restores the saved audio settings from mSph, with 0 where nothing is stored. The
                // keys are passed in setCarEq's parameter order: vol 1, percent 7, bal 2, fad 3,
                // bass 4, mid 5, tre 6, speedVol 8. setCarEq also writes them to the MCU again.
                CAR_0452_DJ_Dodge_JCUV.this.setCarEq(CAR_0452_DJ_Dodge_JCUV.this.mSph.get(1, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(7, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(2, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(3, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(4, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(5, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(6, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(8, 0));
                // Key 9 holds the unit and key 10 the language, in that order.
                CAR_0452_DJ_Dodge_JCUV.this.setCarUnit(CAR_0452_DJ_Dodge_JCUV.this.mSph.get(9, 0), CAR_0452_DJ_Dodge_JCUV.this.mSph.get(10, 0));
                return;
            }
            HandlerAnalysis.remove1STick(CAR_0452_DJ_Dodge_JCUV.this.CONTROL_CAR_ACCON);
            CAR_0452_DJ_Dodge_JCUV.this.Recvflag = 5;
        }
    };
    /**
     * These fields hold the same numbers as the literal keys used with mSph. For example,
     * CAR_EQ_PERCENT is 7, the key that setCarEq uses for the percentage.
     */
    private final int CAR_EQ_BAL;
    private final int CAR_EQ_BASS;
    private final int CAR_EQ_FAD;
    private final int CAR_EQ_MID;
    private final int CAR_EQ_PERCENT;
    private final int CAR_EQ_SPEEDVOL;
    private final int CAR_EQ_TRE;
    private final int CAR_EQ_VOL;
    private final int CAR_LANGUAGE;
    private final int CAR_UNIT;
    /**
     * Preference store named after the class's simple name. Keys 1 to 10 are read when ACC comes
     * on and written through putDelay when a setting changes. in() and out() add and remove its
     * tick.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    public CAR_0452_DJ_Dodge_JCUV() {
        this.CAR_EQ_VOL = 1;
        this.CAR_EQ_BAL = 2;
        this.CAR_EQ_FAD = 3;
        this.CAR_EQ_BASS = 4;
        this.CAR_EQ_MID = 5;
        this.CAR_EQ_TRE = 6;
        this.CAR_EQ_PERCENT = 7;
        this.CAR_EQ_SPEEDVOL = 8;
        this.CAR_UNIT = 9;
        this.CAR_LANGUAGE = 10;
    }

    @Override
    public void onHandle(byte[] data, int dataOff, int dataLen) {
        // The frame type is data[dataOff], compared as a signed byte. All cases are below 128, so
        // that is fine. The payload starts at dataOff+2, and no case reads dataOff+1.
        switch (data[dataOff]) {
            case 1:
                byte B0 = data[dataOff + 2];
                byte B1 = data[dataOff + 3];
                this.CanKey = B0 & 255;
                // i stays at the table length when the key is not listed
                int i;
                // Looks up the key's row. A nonzero code also records the row in TemCanKey for a
                // later release frame.
                for (i = 0; i < this.KeyCanKeyTable.length; i++) {
                    if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                        int loc = i;
                        if (this.CanKey != 0) {
                            this.TemCanKey = loc;
                        }
                        break;
                    }
                }
                // The state byte B1 is 1 for a press and 0 for a release. The generic path sends a
                // down event on press and an up event on release.
                switch (this.CanKey) {
                    case 36:
                        // On press, sends an immediate down and up pair. The code is 26 while
                        // DataBt.sPhoneState is 3 or 5, and 18 otherwise.
                        if ((B1 & 255) == 1) {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 5:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    return;
                                default:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                    return;
                            }
                        }
                        return;
                    case 37:
                        switch (DataCanbus.sCanbusId) {
                            case 15991239:
                                // Edge detection: nothing happens while the state repeats. For
                                // example, the states 0, 1, 2, 2 fire once, at the first 2,
                                // because pressstate is 1 then. The action is key 5 when the car
                                // video app is on top; otherwise the car UI page opens.
                                if (this.pressstate != B1) {
                                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        if (B1 == 2 && this.pressstate == 1) {
                                            HandlerAnalysis.keyEvent(5, 0);
                                            HandlerAnalysis.keyEvent(5, 1);
                                        }
                                    } else if (B1 == 2 && this.pressstate == 1) {
                                        JumpPage.carUI();
                                    }
                                    this.pressstate = B1;
                                    return;
                                }
                                return;
                            default:
                                // On other bus ids, key 37 sends a down and up pair for code 24 on
                                // press.
                                if ((B1 & 255) == 1) {
                                    HandlerAnalysis.keyEvent(24, 0);
                                    HandlerAnalysis.keyEvent(24, 1);
                                    return;
                                }
                                return;
                        }
                    default:
                        if ((B1 & 255) == 1) {
                            // i equals the table length when the code has no row, so an unknown
                            // key sends nothing.
                            if (i < this.KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                                return;
                            }
                            return;
                        } else if ((B1 & 255) == 0) {
                            // A release frame does not need to repeat the key. The up event goes
                            // to the last key looked up, and 36 and 37 also set TemCanKey even
                            // though their own cases handle them. TemCanKey starts at 255, so a
                            // release before any press sends nothing. 255 marks "no key held".
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 255;
                            return;
                        } else {
                            return;
                        }
                }
            case 2:
                byte key2 = data[dataOff + 2];
                byte state2 = data[dataOff + 3];
                this.CanKey2 = key2 & 255;
                int j;
                for (j = 0; j < this.KeyCanKeyTable2.length; j++) {
                    if (this.CanKey2 == this.KeyCanKeyTable2[j][0]) {
                        int loc = j;
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = loc;
                        }
                        break;
                    }
                }
                switch (this.CanKey2) {
                    case 23:
                        // For these keys state2 is a repeat count, not a press flag. state2 = 3
                        // sends three down events for code 7 and then one up. state2 = 0 sends
                        // only the up.
                        for (int n = 0; n < (state2 & 255); n++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        return;
                    case 24:
                        for (int n = 0; n < (state2 & 255); n++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        return;
                    case 25:
                        // The code depends on whether DataMain.sAppId is 1: it is 68 (or 67 for
                        // key 26) in that case, and 4 (or 3) otherwise. The same repeat count
                        // applies.
                        switch (DataMain.sAppId) {
                            case 1:
                                for (int n = 0; n < (state2 & 255); n++) {
                                    HandlerAnalysis.keyEvent(68, 0);
                                }
                                HandlerAnalysis.keyEvent(68, 1);
                                return;
                            default:
                                for (int n = 0; n < (state2 & 255); n++) {
                                    HandlerAnalysis.keyEvent(4, 0);
                                }
                                HandlerAnalysis.keyEvent(4, 1);
                                return;
                        }
                    case 26:
                        switch (DataMain.sAppId) {
                            case 1:
                                for (int n = 0; n < (state2 & 255); n++) {
                                    HandlerAnalysis.keyEvent(67, 0);
                                }
                                HandlerAnalysis.keyEvent(67, 1);
                                return;
                            default:
                                for (int n = 0; n < (state2 & 255); n++) {
                                    HandlerAnalysis.keyEvent(3, 0);
                                }
                                HandlerAnalysis.keyEvent(3, 1);
                                return;
                        }
                    default:
                        // Same press and release handling as frame 1, using TemCanKey2 and
                        // KeyCanKeyTable2.
                        if ((state2 & 255) == 1) {
                            if (j < this.KeyCanKeyTable2.length) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[j][1], 0);
                                return;
                            }
                            return;
                        } else if ((state2 & 255) == 0) {
                            if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                            }
                            this.TemCanKey2 = 255;
                            return;
                        } else {
                            return;
                        }
                }
            case 3:
                // Byte 2 holds a 4-bit value in bits 3 to 0 and single flags in bits 4, 5 and 6.
                // They are published to ids 21, 16, 12 and 11.
                int aircon1 = (data[dataOff + 2] >> 0) & 15;
                int aircon2 = (data[dataOff + 2] >> 4) & 1;
                int aircon3 = (data[dataOff + 2] >> 5) & 1;
                int aircon4 = (data[dataOff + 2] >> 6) & 1;
                int aircon5 = data[dataOff + 3] & 15;
                int aircon6 = 0;
                int airconFoot = 0;
                int aircon7 = 0;
                // The low nibble of byte 3 is a mode code that sets up to two of three flags. For
                // example, 4 sets both airconFoot and aircon6, and 8 sets aircon7 and airconFoot.
                // Codes not listed here leave all three at 0.
                switch (aircon5) {
                    case 3:
                        airconFoot = 1;
                        break;
                    case 4:
                        airconFoot = 1;
                        aircon6 = 1;
                        break;
                    case 5:
                        aircon6 = 1;
                        break;
                    case 7:
                        aircon7 = 1;
                        break;
                    case 8:
                        aircon7 = 1;
                        airconFoot = 1;
                        break;
                }
                int aircon8 = (data[dataOff + 3] >> 5) & 1;
                HandlerCanbus.update(21, new int[]{aircon1});
                HandlerCanbus.update(16, new int[]{aircon2});
                HandlerCanbus.update(12, new int[]{aircon3});
                HandlerCanbus.update(11, new int[]{aircon4});
                HandlerCanbus.update(18, new int[]{aircon7});
                HandlerCanbus.update(19, new int[]{aircon6});
                HandlerCanbus.update(20, new int[]{airconFoot});
                HandlerCanbus.update(14, new int[]{aircon8});
                // When the system property persist.fyt.reversetemp is true, bytes 4 and 5 swap
                // targets: byte 4 goes to id 28 and byte 5 to id 27. In every case a raw value of
                // 0 is published as -2, 31 as -3, and anything else unchanged.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((data[dataOff + 4] & 255) == 0) {
                        HandlerCanbus.update(28, new int[]{-2});
                    } else if ((data[dataOff + 4] & 255) == 31) {
                        HandlerCanbus.update(28, new int[]{-3});
                    } else {
                        int aircon9 = data[dataOff + 4] & 255;
                        HandlerCanbus.update(28, new int[]{aircon9});
                    }
                    if ((data[dataOff + 5] & 255) == 0) {
                        HandlerCanbus.update(27, new int[]{-2});
                    } else if ((data[dataOff + 5] & 255) == 31) {
                        HandlerCanbus.update(27, new int[]{-3});
                    } else {
                        int aircon9 = data[dataOff + 5] & 255;
                        HandlerCanbus.update(27, new int[]{aircon9});
                    }
                } else {
                    if ((data[dataOff + 4] & 255) == 0) {
                        HandlerCanbus.update(27, new int[]{-2});
                    } else if ((data[dataOff + 4] & 255) == 31) {
                        HandlerCanbus.update(27, new int[]{-3});
                    } else {
                        int aircon9 = data[dataOff + 4] & 255;
                        HandlerCanbus.update(27, new int[]{aircon9});
                    }
                    if ((data[dataOff + 5] & 255) == 0) {
                        HandlerCanbus.update(28, new int[]{-2});
                    } else if ((data[dataOff + 5] & 255) == 31) {
                        HandlerCanbus.update(28, new int[]{-3});
                    } else {
                        int aircon9 = data[dataOff + 5] & 255;
                        HandlerCanbus.update(28, new int[]{aircon9});
                    }
                }
                // Byte 6 is split into two nibbles. The high nibble goes to id 29 and the low
                // nibble to id 30.
                int aircon10 = (data[dataOff + 6] >> 4) & 15;
                int aircon11 = (data[dataOff + 6] >> 0) & 15;
                HandlerCanbus.update(29, new int[]{aircon10});
                HandlerCanbus.update(30, new int[]{aircon11});
                // Byte 7 is read signed, scaled by 10 and offset by 1000. For example, 0xFB (-5)
                // gives 950 and 25 gives 1250, so the results range from -280 to 2270.
                int outcarTemp = (data[dataOff + 7] * 10) + 1000;
                HandlerMain.tempOut2(outcarTemp);
                // Bits 2 and 3 of byte 8 go to ids 13 and 67.
                int aircon12 = (data[dataOff + 8] >> 2) & 1;
                int aircon13 = (data[dataOff + 8] >> 3) & 1;
                HandlerCanbus.update(13, new int[]{aircon12});
                HandlerCanbus.update(67, new int[]{aircon13});
                return;
            case 27:
                // Flags come from bits 0, 2, 3 and 4 of byte 2. Byte 3 uses the same 0 to -2 and
                // 31 to -3 mapping as the temperatures, and the low nibble of byte 4 goes to id
                // 44.
                int airSync = (data[dataOff + 2] >> 0) & 1;
                int airAuto = (data[dataOff + 2] >> 2) & 1;
                int airND = (data[dataOff + 2] >> 3) & 1;
                int airAC = (data[dataOff + 2] >> 4) & 1;
                HandlerCanbus.update(42, new int[]{airSync});
                HandlerCanbus.update(47, new int[]{airAuto});
                HandlerCanbus.update(46, new int[]{airND});
                HandlerCanbus.update(43, new int[]{airAC});
                if ((data[dataOff + 3] & 255) == 0) {
                    HandlerCanbus.update(40, new int[]{-2});
                } else if ((data[dataOff + 3] & 255) == 31) {
                    HandlerCanbus.update(40, new int[]{-3});
                } else {
                    int airkui = data[dataOff + 3] & 255;
                    HandlerCanbus.update(40, new int[]{airkui});
                }
                int airstatus = (data[dataOff + 4] >> 0) & 15;
                HandlerCanbus.update(44, new int[]{airstatus});
                return;
            case 34:
                // Each of the four bytes is converted with CarGetRadarDistance34 before being
                // handed to HandlerMain.
                int rl = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 2] & 255);
                HandlerMain.radarRl(rl);
                int rml = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 3] & 255);
                HandlerMain.radarRml(rml);
                int rmr = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 4] & 255);
                HandlerMain.radarRmr(rmr);
                int rr = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 5] & 255);
                HandlerMain.radarRr(rr);
                return;
            case 35:
                int fl = data[dataOff + 2] & 255;
                int fml = data[dataOff + 3] & 255;
                int fmr = data[dataOff + 4] & 255;
                int fr = data[dataOff + 5] & 255;
                // When all four bytes are zero, the front radar display is turned off. Otherwise
                // it is turned on only when a value differs from the previous frame and
                // DataMain.sHostBackcar is 0. It then sets radarnum to 4 and starts the
                // CONTROL_CAR_RADAR tick.
                if (fl == 0 && fml == 0 && fmr == 0 && fr == 0) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml || Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The last values are stored even for an all-zero frame. The next nonzero frame
                // therefore counts as a change.
                Type1Xp1Data.RadarFl = fl;
                Type1Xp1Data.RadarFml = fml;
                Type1Xp1Data.RadarFmr = fmr;
                Type1Xp1Data.RadarFr = fr;
                int flDist = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 2] & 255);
                HandlerMain.radarFl(flDist);
                int fmlDist = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 3] & 255);
                HandlerMain.radarFml(fmlDist);
                int fmrDist = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 4] & 255);
                HandlerMain.radarFmr(fmrDist);
                int frDist = Type1Xp1Data.CarGetRadarDistance34(data[dataOff + 5] & 255);
                HandlerMain.radarFr(frDist);
                return;
            case 36:
                byte doorBits = data[dataOff + 2];
                // Bits 6 and 7 go to ids 1 and 2 with the driver on the left, and are swapped when
                // DataCanbus.sDriverOnRight is nonzero. Bits 4, 5 and 3 always go to ids 3, 4 and
                // 5.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(doorBits >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(doorBits >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(doorBits >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(doorBits >> 6) & 1});
                }
                HandlerCanbus.update(3, new int[]{(doorBits >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(doorBits >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(doorBits >> 3) & 1});
                return;
            case 38:
                byte track0 = data[dataOff + 2];
                byte track1 = data[dataOff + 3];
                // The two raw bytes are passed on to HandlerCanbus.HandguijNew5 together with
                // fixed parameters. No conversion happens here.
                HandlerCanbus.HandguijNew5(track0, track1, 4096, false, 1020);
                return;
            case 39:
                // Volume and volume percentage as reported by the car. setCarEq publishes the same
                // two ids.
                HandlerCanbus.update(U_CAREQ_VOL, new int[]{data[dataOff + 2] & 255});
                HandlerCanbus.update(U_CAREQ_VOL_PERCENTATE, new int[]{data[dataOff + 3] & 255});
                return;
            case 48:
                // The text is built from dataLen - 2 bytes starting after the two header bytes,
                // using the platform default charset.
                HandlerCanbus.canbusVer(new String(data, dataOff + 2, dataLen - 2));
                return;
            case 54:
                // Two-bit fields come from bits 5 to 4, 7 to 6 and 3 to 2 of byte 2, and from bits
                // 2 to 1 of byte 3. The other fields are single bits from bytes 2, 3 and 5. Byte 4
                // is not read.
                int inHudHide = (data[dataOff + 2] >> 4) & 3;
                int inLdwsHide = (data[dataOff + 2] >> 6) & 3;
                int inQuhuoOne = (data[dataOff + 2] >> 0) & 1;
                int inQuhuoKey = (data[dataOff + 2] >> 1) & 1;
                int inLdwsOne = (data[dataOff + 2] >> 2) & 3;
                int inLdwsOne1 = (data[dataOff + 3] >> 3) & 1;
                int inLdwsOne2 = (data[dataOff + 3] >> 4) & 1;
                int inLdwsOne3 = (data[dataOff + 3] >> 5) & 1;
                int inLdwsOne4 = (data[dataOff + 3] >> 6) & 1;
                int inLdwsOne5 = (data[dataOff + 3] >> 7) & 1;
                int inLdwsOne6 = (data[dataOff + 3] >> 0) & 1;
                int inLdwsOne7 = (data[dataOff + 3] >> 1) & 3;
                int inLdwsOne8 = (data[dataOff + 5] >> 7) & 1;
                int inLdwsOne9 = (data[dataOff + 5] >> 6) & 1;
                int inLdwsOne10 = (data[dataOff + 5] >> 5) & 1;
                int inLdwsOne11 = (data[dataOff + 5] >> 4) & 1;
                int inLdwsOne12 = (data[dataOff + 5] >> 3) & 1;
                int inLdwsOne13 = (data[dataOff + 5] >> 2) & 1;
                int inLdwsOne14 = (data[dataOff + 5] >> 0) & 1;
                HandlerCanbus.update(U_CARINFO_D36_D0_B76, new int[]{inLdwsHide});
                HandlerCanbus.update(U_CARINFO_D36_D0_B54, new int[]{inHudHide});
                HandlerCanbus.update(U_CARINFO_D36_D0_B32, new int[]{inLdwsOne});
                HandlerCanbus.update(U_CARINFO_D36_D0_B1, new int[]{inQuhuoKey});
                HandlerCanbus.update(U_CARINFO_D36_D0_B0, new int[]{inQuhuoOne});
                HandlerCanbus.update(U_CARINFO_D36_D1_B7, new int[]{inLdwsOne5});
                HandlerCanbus.update(U_CARINFO_D36_D1_B6, new int[]{inLdwsOne4});
                HandlerCanbus.update(U_CARINFO_D36_D1_B5, new int[]{inLdwsOne3});
                HandlerCanbus.update(U_CARINFO_D36_D1_B4, new int[]{inLdwsOne2});
                HandlerCanbus.update(U_CARINFO_D36_D1_B3, new int[]{inLdwsOne1});
                HandlerCanbus.update(U_CARINFO_D36_D1_B21, new int[]{inLdwsOne7});
                HandlerCanbus.update(U_CARINFO_D36_D1_B0, new int[]{inLdwsOne6});
                // Bit 0 of byte 3 is also published to id 66.
                HandlerCanbus.update(66, new int[]{inLdwsOne6});
                HandlerCanbus.update(U_CARINFO_D36_D3_B7, new int[]{inLdwsOne8});
                HandlerCanbus.update(U_CARINFO_D36_D3_B6, new int[]{inLdwsOne9});
                HandlerCanbus.update(U_CARINFO_D36_D3_B5, new int[]{inLdwsOne10});
                HandlerCanbus.update(U_CARINFO_D36_D3_B4, new int[]{inLdwsOne11});
                HandlerCanbus.update(U_CARINFO_D36_D3_B3, new int[]{inLdwsOne12});
                HandlerCanbus.update(U_CARINFO_D36_D3_B2, new int[]{inLdwsOne13});
                HandlerCanbus.update(U_CARINFO_D36_D3_B0, new int[]{inLdwsOne14});
                return;
            case 55:
                // Byte 2 selects one of slots 1 to 10 and byte 3 is its value. Selectors 0 and
                // above 10 are ignored.
                switch (data[dataOff + 2]) {
                    case 1:
                        HandlerCanbus.update(U_CARINFO_D37_D1_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 2:
                        HandlerCanbus.update(U_CARINFO_D37_D2_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 3:
                        HandlerCanbus.update(U_CARINFO_D37_D3_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 4:
                        HandlerCanbus.update(U_CARINFO_D37_D4_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 5:
                        HandlerCanbus.update(U_CARINFO_D37_D5_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 6:
                        HandlerCanbus.update(U_CARINFO_D37_D6_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 7:
                        HandlerCanbus.update(U_CARINFO_D37_D7_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 8:
                        HandlerCanbus.update(U_CARINFO_D37_D8_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 9:
                        HandlerCanbus.update(U_CARINFO_D37_D9_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    case 10:
                        HandlerCanbus.update(U_CARINFO_D37_DA_B70, new int[]{data[dataOff + 3] & 255});
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void in() {
        // Sets up the audio and unit restore on ACC on, then sets the feature flags for this bus.
        // Bus id 15991239 alone enables the car UI, which frame 1 key 37 opens for that id.
        this.mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mExistCarUI = 0;
        switch (DataCanbus.sCanbusId) {
            case 15991239:
                CANBUS_INFO.mExistCarUI = 1;
                break;
        }
        // An orientation value of 1 is Configuration.ORIENTATION_PORTRAIT. In portrait the
        // air-control flag is 0 and mNewExistAir_SP is set. Landscape sets only the air-control
        // flag.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CANBUS_INFO.mExistAirControl = 0;
            CANBUS_INFO.mNewExistAir_SP = 1;
        } else {
            CANBUS_INFO.mExistAirControl = 1;
        }
    }

    @Override
    public void out() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
        // Also stops the CONTROL_CAR_ACCON tick, in case out() runs while the countdown is still
        // active.
        HandlerAnalysis.remove1STick(this.CONTROL_CAR_ACCON);
    }

    /**
     * Publishes the unit and language values and saves each one only when it differs from the
     * stored value. It is called from the ACC-on tick with the stored values, and from cmd 2.
     */
    private void setCarUnit(int carUnit, int carLan) {
        mCarUnit = carUnit;
        mCarLanguage = carLan;
        HandlerCanbus.update(U_CARINFO_UNIT, new int[]{mCarUnit});
        HandlerCanbus.update(U_CARINFO_LANGUAGE, new int[]{mCarLanguage});
        if (this.mSph.get(9, 0) != mCarUnit) {
            this.mSph.putDelay(9, mCarUnit);
        }
        if (this.mSph.get(10, 0) != mCarLanguage) {
            this.mSph.putDelay(10, mCarLanguage);
        }
    }

    /**
     * Publishes the eight audio values and sends them to the MCU as command 196 in the same order
     * as the parameters. Each value is then saved under its mSph key only when it has changed, so
     * restoring the stored values on ACC on writes nothing back.
     */
    private void setCarEq(int vol, int percent, int bal, int fad, int bass, int mid, int tre, int speedVol) {
        mCarVol = vol;
        mCarpercent = percent;
        mCarBal = bal;
        mCarFad = fad;
        mCarBass = bass;
        mCarMid = mid;
        mCarTre = tre;
        mCarSpeedVol = speedVol;
        HandlerCanbus.update(U_CAREQ_VOL, new int[]{mCarVol});
        HandlerCanbus.update(U_CAREQ_VOL_PERCENTATE, new int[]{mCarpercent});
        HandlerCanbus.update(U_CAREQ_BAL, new int[]{mCarBal});
        HandlerCanbus.update(U_CAREQ_FAD, new int[]{mCarFad});
        HandlerCanbus.update(U_CAREQ_BASS, new int[]{mCarBass});
        HandlerCanbus.update(U_CAREQ_MID, new int[]{mCarMid});
        HandlerCanbus.update(U_CAREQ_TREB, new int[]{mCarTre});
        HandlerCanbus.update(U_CAREQ_SPEED_VOL, new int[]{mCarSpeedVol});
        ToolkitDev.writeMcu(227, 196, 8, mCarVol, mCarpercent, mCarBal, mCarFad, mCarBass, mCarMid, mCarTre, mCarSpeedVol);
        if (this.mSph.get(1, 0) != mCarVol) {
            this.mSph.putDelay(1, mCarVol);
        }
        if (this.mSph.get(7, 0) != mCarpercent) {
            this.mSph.putDelay(7, mCarpercent);
        }
        if (this.mSph.get(2, 0) != mCarBal) {
            this.mSph.putDelay(2, mCarBal);
        }
        if (this.mSph.get(3, 0) != mCarFad) {
            this.mSph.putDelay(3, mCarFad);
        }
        if (this.mSph.get(4, 0) != mCarBass) {
            this.mSph.putDelay(4, mCarBass);
        }
        if (this.mSph.get(5, 0) != mCarMid) {
            this.mSph.putDelay(5, mCarMid);
        }
        if (this.mSph.get(6, 0) != mCarTre) {
            this.mSph.putDelay(6, mCarTre);
        }
        if (this.mSph.get(8, 0) != mCarSpeedVol) {
            this.mSph.putDelay(8, mCarSpeedVol);
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                // Commands 0, 1 and 4 forward the client values unchanged to the MCU, under fixed
                // command bytes 113, 119 and 134.
                ToolkitDev.writeMcu(227, 113, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 119, 2, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 198, 8, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7]);
                // After the 8-byte command 198 frame is sent, ints[2] is split into two nibbles:
                // the low nibble is the unit and the high nibble the language. For example, 0x21
                // (33) gives unit 1 and language 2.
                setCarUnit(15 & ints[2], (ints[2] >> 4) & 15);
                return;
            case 3:
                setCarEq(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 134, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                return;
            case 20:
                // Forwarded to the DataCanbus.MCLS callbacks under id 1001 only when
                // DataCanbus.sAirWindowEnable is 1.
                if (DataCanbus.sAirWindowEnable == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // This module answers every get request with null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int what, int update) throws RemoteException {
        // Sends the new callback the current value stored at index what in DataCanbus.DATA.
        // Requests for what below 0 or at 129 and above send nothing, and the update argument is
        // not used.
        if (what >= 0 && what < 129) {
            ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
        }
    }
}
