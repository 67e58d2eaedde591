/*
 * Decodes incoming car bus frames, chosen by their first byte, and sends commands back to the MCU
 * for one vehicle profile. onHandle turns each frame's payload into key events for
 * HandlerAnalysis, radar distances for HandlerMain, and integer fields stored under numeric ids
 * through HandlerCanbus.update. register replays the stored value of one id to a new callback.
 * in() and out() attach and detach the ACC-on listener, whose runnable schedules CONTROL_CAR_ACCON
 * to resend the ACC state a few times. The key state in CanKey and TemCanKey persists between
 * frames, so a key-up frame relies on the key-down frame handled before it.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0456_CZH_Xiandai_All extends CanbusBase {
    public static final int U_CARINF_D41_D0_B76 = 98;
    public static final int U_CARINF_D41_D0_B54 = 99;
    public static final int U_CARINF_D41_D0_B32 = 100;
    public static final int U_CARINF_D41_D0_B10 = 101;
    public static final int U_CARINF_D41_D1_B7 = 102;
    public static final int U_CARINF_D41_D1_B60 = 103;
    public static final int U_CARINF_D41_D2_B7 = 104;
    public static final int U_CARINF_D41_D2_B65 = 105;
    public static final int U_CARINF_D41_D2_B43 = 106;
    public static final int U_CARINF_D41_D2_B2 = 107;
    public static final int U_CARINF_D41_D2_B10 = 108;
    public static final int U_CARINF_D41_D3_B6 = 109;
    public static final int U_CARINF_D41_D3_B5 = 110;
    public static final int U_CARINF_D41_D3_B4 = 111;
    public static final int U_CARINF_D41_D3_B3 = 112;
    public static final int U_CARINF_D41_D3_B2 = 113;
    public static final int U_CARINF_D41_D3_B10 = 114;
    public static final int U_CARINF_D41_D4_B54 = 115;
    public static final int U_CARINF_D41_D4_B32 = 116;
    public static final int U_CARINF_D41_D4_B10 = 117;
    /**
     * One past the highest id set here, so ids 0 to 117 are the range register accepts.
     */
    public static final int U_CNT_MAX = 118;
    int CanKey = 0;
    /**
     * Table row index of the key currently held, or 255 when none is held; a key-up frame reads it
     * and then resets it.
     */
    int TemCanKey = 255;
    /**
     * Each row maps a bus key code in column 0 to the key value passed to HandlerAnalysis.keyEvent
     * in column 1. Codes 5 and 16 both map to 18, and 7 and 17 both map to 2, so different codes
     * can raise the same event. Code 19 has no row.
     */
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 26},
            {9, 0},
            {10, 1},
            {11, 6},
            {12, 24},
            {13, 54},
            {14, 5},
            {15, 63},
            {16, 18},
            {17, 2},
            {18, 62},
            {20, 13}
    };
    /**
     * Countdown shared by the two ACC runnables: set to 5 on ACC notification and decremented on
     * each tick.
     */
    int Recvflag = 0;

    @Override
    public void onHandle(byte[] org, int offset, int len) {
        // The byte at offset selects the frame type; payload bytes begin at offset + 2.
        switch (org[offset]) {
            case (byte) 0x20:
                int tem1 = org[offset + 2] & 0xff;
                int tem2 = org[offset + 3] & 0xff;
                CanKey = tem1 & 0xff;
                int i = 0;
                // Linear search for the code; when no row matches, i ends equal to the table
                // length, which later suppresses the key-down event.
                while (i < KeyCanKeyTable.length) {
                    if (CanKey != KeyCanKeyTable[i][0]) {
                        i++;
                        continue;
                    }
                    // Only a match updates the held index, so a release frame carrying a code
                    // absent from the table (such as 0) leaves the pressed key's row in place for
                    // the key-up below.
                    if (CanKey != 0) {
                        TemCanKey = i;
                    }
                    break;
                }
                // A zero state byte means release. Example: press code 5 gives i = 4 and sends
                // keyEvent(18, 0); a later release with code 0 finds no row, TemCanKey is still 4,
                // so keyEvent(18, 1) is sent and TemCanKey returns to 255.
                if (!(tem2 != 0)) { // Key Up
                    if (!(tem2 == 0)) {
                        return;
                    }
                    // The 255 check stops a release with no recorded press from sending anything.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 255;
                    return;
                }
                if (i < KeyCanKeyTable.length) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    return;
                }
                return;
            case 33:
                int setting_0 = org[offset + 2] & 255;
                int setting_1 = org[offset + 3] & 255;
                int high_temp = org[offset + 4] & 255;
                int low_temp = org[offset + 5] & 255;
                int setting_4 = org[offset + 6] & 255;
                // Each setting bit is published as its own 0 or 1 value under a separate id.
                HandlerCanbus.update(10, new int[]{(setting_0 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(setting_0 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(setting_0 >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(setting_0 >> 4) & 1});
                HandlerCanbus.update(16, new int[]{(setting_0 >> 3) & 1});
                HandlerCanbus.update(15, new int[]{(setting_0 >> 1) & 1});
                HandlerCanbus.update(18, new int[]{(setting_1 >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(setting_1 >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(setting_1 >> 5) & 1});
                // Low four bits of the same byte as setting_1, published as one value from 0 to
                // 15.
                HandlerCanbus.update(21, new int[]{org[offset + 3] & 15});
                // When this system property is true, the two temperature bytes are swapped before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    high_temp = org[offset + 5] & 255;
                    low_temp = org[offset + 4] & 255;
                }
                // Raw 0 and 31 are published as the markers -2 and -3, values outside 6 to 26 as
                // -1, and valid values as raw * 5 + 140; for example raw 6 gives 170 and raw 26
                // gives 270.
                switch (high_temp) {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 31:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        if (high_temp < 6 || high_temp > 26) {
                            HandlerCanbus.update(27, new int[]{-1});
                            break;
                        } else {
                            HandlerCanbus.update(27, new int[]{(high_temp * 5) + 140});
                            break;
                        }
                }
                // Uses the same mapping as the first temperature, published under id 28.
                switch (low_temp) {
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 31:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        if (low_temp < 6 || low_temp > 26) {
                            HandlerCanbus.update(28, new int[]{-1});
                            break;
                        } else {
                            HandlerCanbus.update(28, new int[]{(low_temp * 5) + 140});
                            break;
                        }
                }
                // Byte 6 is read again from the signed array; the mask keeps each result to a
                // single bit.
                HandlerCanbus.update(76, new int[]{(org[offset + 6] >> 4) & 1});
                HandlerCanbus.update(79, new int[]{(org[offset + 6] >> 3) & 1});
                // Splits byte 7 into its high and low nibbles, each from 0 to 15.
                HandlerCanbus.update(29, new int[]{(org[offset + 7] >> 4) & 15});
                HandlerCanbus.update(30, new int[]{(org[offset + 7] >> 0) & 15});
                return;
            case 34:
                // Four rear sensors, in left to right order, are each converted by
                // CarGetRadarDistance and pushed straight to HandlerMain.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(org[offset + 2]));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(org[offset + 3]));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(org[offset + 4]));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(org[offset + 5]));
                return;
            case 35:
                int radarFl = org[offset + 2] & 255;
                int radarFml = org[offset + 3] & 255;
                int radarFmr = org[offset + 4] & 255;
                int radarFr = org[offset + 5] & 255;
                // The front-radar change logic runs only while DataMain.sHostBackcar is 0; the
                // distances below are pushed whatever its value.
                if (DataMain.sHostBackcar == 0) {
                    // Compares the new readings with the last values stored in Type1Xp1Data, so
                    // repeated identical frames trigger nothing.
                    if (Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) {
                        // When all four readings fall to zero while sRadar is 1, radarnum is set
                        // to 2 and the CONTROL_CAR_RADAR tick is queued; any non-zero reading
                        // calls HandlerMain.radar(1) instead.
                        if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                            if (DataMain.sRadar == 1) {
                                Type1Xp1Data.radarnum = 2;
                                HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                            }
                        } else {
                            HandlerMain.radar(1);
                        }
                    }
                    // The readings are stored even when nothing changed, so the next frame is
                    // compared against this one.
                    Type1Xp1Data.RadarFl = radarFl;
                    Type1Xp1Data.RadarFml = radarFml;
                    Type1Xp1Data.RadarFmr = radarFmr;
                    Type1Xp1Data.RadarFr = radarFr;
                }
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(org[offset + 2]));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(org[offset + 3]));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(org[offset + 4]));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(org[offset + 5]));
                return;
            case 36:
                int door = org[offset + 2] & 255;
                // By default bit 7 goes to id 2 and bit 6 to id 1; the property swaps these two
                // mappings.
                if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
                    HandlerCanbus.update(2, new int[]{(door >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(door >> 6) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(door >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(door >> 7) & 1});
                }
                HandlerCanbus.update(4, new int[]{(door >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(door >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(door >> 3) & 1});
                return;
            case 41:
                HandlerCanbus.HandguijNew(org[offset + 2], org[offset + 3], false, 4352);
                return;
            case 48:
                // The version text is the bytes after the two header bytes, decoded with the
                // platform default charset; this requires len to be at least 2.
                String s = new String(org, offset + 2, len - 2);
                HandlerCanbus.canbusVer(s);
                return;
            case 65:
                // Splits payload bytes 2 to 6 into fields of 1, 2 or 7 bits by shift and mask,
                // each stored under its own constant id from 98 to 117.
                HandlerCanbus.update(U_CARINF_D41_D0_B76, new int[]{(org[offset + 2] >> 6) & 3});
                HandlerCanbus.update(U_CARINF_D41_D0_B54, new int[]{(org[offset + 2] >> 4) & 3});
                HandlerCanbus.update(U_CARINF_D41_D0_B32, new int[]{(org[offset + 2] >> 2) & 3});
                HandlerCanbus.update(U_CARINF_D41_D0_B10, new int[]{(org[offset + 2] >> 0) & 3});
                HandlerCanbus.update(U_CARINF_D41_D1_B7, new int[]{(org[offset + 3] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D41_D1_B60, new int[]{(org[offset + 3] >> 0) & 127});
                HandlerCanbus.update(U_CARINF_D41_D2_B7, new int[]{(org[offset + 4] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D41_D2_B65, new int[]{(org[offset + 4] >> 5) & 3});
                HandlerCanbus.update(U_CARINF_D41_D2_B43, new int[]{(org[offset + 4] >> 3) & 3});
                HandlerCanbus.update(U_CARINF_D41_D2_B2, new int[]{(org[offset + 4] >> 2) & 1});
                HandlerCanbus.update(U_CARINF_D41_D2_B10, new int[]{(org[offset + 4] >> 0) & 3});
                HandlerCanbus.update(U_CARINF_D41_D3_B6, new int[]{(org[offset + 5] >> 6) & 1});
                HandlerCanbus.update(U_CARINF_D41_D3_B5, new int[]{(org[offset + 5] >> 5) & 1});
                HandlerCanbus.update(U_CARINF_D41_D3_B4, new int[]{(org[offset + 5] >> 4) & 1});
                HandlerCanbus.update(U_CARINF_D41_D3_B3, new int[]{(org[offset + 5] >> 3) & 1});
                HandlerCanbus.update(U_CARINF_D41_D3_B2, new int[]{(org[offset + 5] >> 2) & 1});
                HandlerCanbus.update(U_CARINF_D41_D3_B10, new int[]{(org[offset + 5] >> 0) & 3});
                HandlerCanbus.update(U_CARINF_D41_D4_B54, new int[]{(org[offset + 6] >> 4) & 3});
                HandlerCanbus.update(U_CARINF_D41_D4_B32, new int[]{(org[offset + 6] >> 2) & 3});
                HandlerCanbus.update(U_CARINF_D41_D4_B10, new int[]{(org[offset + 6] >> 0) & 3});
                return;
            default:
                return;
        }
    }

    @Override
    public void in() {
        // The ACC-on listener must be removed again in out(), otherwise mAccOnOff keeps firing
        // after this profile is swapped out.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarUI = 0;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also cancels any countdown still running, so no ACC frames are written after out().
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Cases 0 to 2 forward caller values unchanged as MCU frames; cases 0 and 1 need at least
        // two ints and case 2 needs six.
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 199, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                return;
            case 1005:
                LogType logType = LogType.CANBUS;
                if (ints != null && ints.length > 0) {
                    ObjApp.getMsgView().msg(logType, "FinalCanbus.C_CAMERA_MODE  ==  " + ints[0]);
                    // The camera mode is sent as ints[0] + 1, so 0 goes out as 1; a null or empty
                    // array sends nothing.
                    ToolkitDev.writeMcu(227, -125, 1, ints[0] + 1);
                    return;
                }
                return;
            default:
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback obj, int what, int arg1) throws RemoteException {
        // The bound matches U_CNT_MAX, so only ids this class can set are replayed, each as a
        // one-element array holding the current DataCanbus.DATA value.
        if (what >= 0 && what < 118) {
            ModuleCallbackList.update(obj, what, new int[]{DataCanbus.DATA[what]});
        }
    }

    /**
     * Runs on each ACC notification: queues CONTROL_CAR_ACCON on the HandlerAnalysis tick list and
     * restarts its countdown at 5.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CAR_0456_CZH_Xiandai_All.this.CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    int navibarheight = 0;
    /**
     * Starting from 5, the first four ticks decrement Recvflag to 4, 3, 2 and 1 and each sends the
     * ACC state, plus a second frame when ACC is on. The fifth tick reaches 0, removes the
     * runnable and parks Recvflag at 6 until the next notification resets it.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 2, 48, 0);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 6;
            }
        }
    };
}
