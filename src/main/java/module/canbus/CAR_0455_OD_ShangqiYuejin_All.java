/*
 * Adapts another car's CAN bus protocol. onHandle decodes frames keyed by their unsigned first
 * byte into steering-wheel key events, door states, car-setting bits, 360-view turn-signal input
 * and the version string. cmd forwards raw two-value commands to the MCU, and register hands a new
 * callback the current DataCanbus.DATA value. in() starts a per-second clock push and an ACC
 * notification, and out() removes them together with the ACC repeat tick. After each ACC event a
 * one-second tick repeats the ACC state a few times before removing itself.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0455_OD_ShangqiYuejin_All extends CanbusBase {
    /**
     * Ids under which frame 0x51 reports its setting bits; U_CNT_MAX of 13 lets register accept
     * ids 0 to 12, up to U_CARSET_D51_D1_B0.
     */
    public static final int U_CARSET_D51_D0_B2 = 7;
    public static final int U_CARSET_D51_D0_B10 = 8;
    public static final int U_CARSET_D51_D1_B3 = 9;
    public static final int U_CARSET_D51_D1_B2 = 10;
    public static final int U_CARSET_D51_D1_B1 = 11;
    public static final int U_CARSET_D51_D1_B0 = 12;
    public static final int U_CNT_MAX = 13;

    /**
     * Index into KeyCanKeyTable of the last pressed key, or 255 when none is held; the release
     * branch reads it and then clears it.
     */
    int TemCanKey = 255;
    int CanKey = 0;
    /**
     * Each row maps a CAN key code (column 0) to the id passed to HandlerAnalysis.keyEvent (column
     * 1); codes 0x08 and 0x09 both map to 18, and codes not listed produce no event.
     */
    int KeyCanKeyTable[][] = {
            {0x01, 7},  //WHEEL_KEY_VOLUME_ADD = 7;
            {0x02, 8},  //WHEEL_KEY_VOLUME_SUB = 8;
            {0x03, 3},  //WHEEL_KEY_MEDIA = 3;
            {0x04, 4},  //WHEEL_KEY_MENU_DVD = 4;
            {0x06, 12}, //WHEEL_KEY_AM = 12;
            {0x07, 2},  //WHEEL_KEY_LEFT = 2;
            {0x08, 18}, //WHEEL_KEY_FAV_DOWN = 18;
            {0x09, 18}, //WHEEL_KEY_FAV_DOWN = 18;
            {0x0a, 26}, //WHEEL_KEY_VIEW = 26;
            {0x10, 13}, //CMD_BACKLIGHTUP = 13;
    };
    /**
     * Overwritten with 5 by every ACC notification before the tick counts it down.
     */
    byte Recvflag = 10;
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    private Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first: from 5, four ticks send the ACC state (plus 0x90 with
            // 0x7f, 0x0 while ACC is on), and the fifth unregisters and rearms to 5.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x7f, 0x0);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    @Override
    public void onHandle(byte[] pkg, int off, int len) {
        // The frame type is compared unsigned; data bytes start at off + 2.
        switch (pkg[off] & 0xff) {
            case 0x20:
                CanKey = (pkg[off + 2]) & 0xff;
                int i;
                // Leaves i at the matching row, or at KeyCanKeyTable.length when the code is not
                // listed.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    int index = i;
                    if ((CanKey == KeyCanKeyTable[index][0])) {
                        if (CanKey != 0) {
                            TemCanKey = index;
                        }
                        break;
                    }
                }
                // 1 = pressed, 0 = released (release uses the last pressed key)
                if (pkg[off + 3] == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if (pkg[off + 3] == 0) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 255;
                }
                break;
            case 0x24:
                // front doors swap sides for right-hand drive
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(pkg[off + 2] >> 7) & 0x01});
                    HandlerCanbus.update(1, new int[]{(pkg[off + 2] >> 6) & 0x01});
                } else {
                    HandlerCanbus.update(2, new int[]{(pkg[off + 2] >> 6) & 0x01});
                    HandlerCanbus.update(1, new int[]{(pkg[off + 2] >> 7) & 0x01});
                }
                HandlerCanbus.update(4, new int[]{(pkg[off + 2] >> 5) & 0x01});
                HandlerCanbus.update(3, new int[]{(pkg[off + 2] >> 4) & 0x01});
                // Bit 2 of byte 2 goes to id 0, alongside the door bits and bit 3 to id 5.
                HandlerCanbus.update(0, new int[]{(pkg[off + 2] >> 2) & 0x01});
                HandlerCanbus.update(5, new int[]{(pkg[off + 2] >> 3) & 0x1});
                break;
            case 0x30:
                // Byte 3 is passed before byte 2, together with the fixed 0x1900 argument.
                HandlerCanbus.HandguijNew((pkg[off + 3]), (pkg[off + 2]), false, 0x1900);
                break;
            case 0x51:
                // Byte 2 gives a single bit 2 and a two-bit field 0 to 3 from bits 1 and 0; byte 3
                // gives bits 3 to 0, one id each.
                HandlerCanbus.update(U_CARSET_D51_D0_B2, new int[]{(pkg[off + 2] >> 2) & 0x1});
                HandlerCanbus.update(U_CARSET_D51_D0_B10, new int[]{(pkg[off + 2] >> 0) & 0x3});
                HandlerCanbus.update(U_CARSET_D51_D1_B3, new int[]{(pkg[off + 3] >> 3) & 0x1});
                HandlerCanbus.update(U_CARSET_D51_D1_B2, new int[]{(pkg[off + 3] >> 2) & 0x1});
                HandlerCanbus.update(U_CARSET_D51_D1_B1, new int[]{(pkg[off + 3] >> 1) & 0x1});
                HandlerCanbus.update(U_CARSET_D51_D1_B0, new int[]{(pkg[off + 3] >> 0) & 0x1});
                break;
            case 0x7D://360摄像头
                // Only sub-type 0x01 is handled; bits 3 and 4 of byte 3 are passed in that order,
                // and persist.fyt.leftrightlighttype chooses between the two Type1Xp1Data calls.
                switch (pkg[off + 2] & 0xff) {
                    case 0x01:
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            //左右转向灯
                            Type1Xp1Data.CanbusRightAndLeft360View((pkg[off + 3] >> 3) & 0x1, (pkg[off + 3] >> 4) & 0x1, 0);
                        } else {
                            //左右转向灯
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((pkg[off + 3] >> 3) & 0x1, (pkg[off + 3] >> 4) & 0x1, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x7F://版本号canbus
                // The version text is everything after the first two bytes, decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(pkg, 2 + off, len - 2));
                break;
        }
    }

    @Override
    public void in() {
        // Each registration here has a matching removal in out().
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;

        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        /*是否存在音量反馈值*/
        CANBUS_INFO.mExistCarVol = 0;
        /*是否存在场强反馈值*/
        CANBUS_INFO.mExistCarField = 0;
        /*是否存在均衡反馈值*/
        CANBUS_INFO.mExistCarEq = 0;

        /*是否存在方向盘的修正位*/
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mNewExistAir_SP = 0;
    }

    @Override
    public void out() {
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops a running ACC countdown, so it cannot outlive the module.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) {
        switch (what) {
            case 0:
                if (ints != null && ints.length >= 2) {
                    // what 0 sends command 0x90 and what 1 sends 0x83, each with the two ints as
                    // data; a null or short array is ignored.
                    ToolkitDev.writeMcu(0xe3, 0x90, 2, ints[0], ints[1]);
                }
                break;
            case 1:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, ints[0], ints[1]);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int whatGroup, int what) throws RemoteException {
        if (whatGroup >= 0 && whatGroup < U_CNT_MAX) {
            // The current stored value is pushed right away, so the caller gets a value without
            // waiting for a frame.
            ModuleCallbackList.update(cb, whatGroup, new int[]{DataCanbus.DATA[whatGroup]});
        }
    }

    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time mTime = new Time(Time.getCurrentTimezone());
            mTime.setToNow();
            // Time's month is zero-based, hence + 1; the year goes as an offset from 2000, so 2024
            // becomes 24, and the 6 matches the six values sent.
            byte byte_time_year = (byte) (mTime.year - 2000);
            byte byte_mouth = (byte) (mTime.month + 1);
            byte byte_day = (byte) mTime.monthDay;
            byte byte_hour = (byte) mTime.hour;
            byte byte_minuts = (byte) mTime.minute;
            ToolkitDev.writeMcu(0xe3, -90, 6, byte_time_year, byte_mouth, byte_day, byte_hour, byte_minuts,
                    mTime.second);
        }
    };
}
