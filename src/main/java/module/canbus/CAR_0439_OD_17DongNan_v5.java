/*
 * Decodes incoming CAN frames for one vehicle, switching on the byte at addr to produce key
 * events, radar distances, door bits, tyre pressures, info values, setting switches and a 360-view
 * state, and it stores the slot values through HandlerCanbus.update. in() publishes which features
 * exist and registers an ACC-on notification and a per-second time sender, and out() removes them.
 * register() replays the stored slot values to a new callback, and cmd() forwards setting writes
 * to the MCU. Between a press frame and its release frame, the index of the held key is kept in
 * TemCanKey or TemCanKey1.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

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

public class CAR_0439_OD_17DongNan_v5 extends CanbusBase {

    /**
     * Slot ids start at 7 because 0 to 5 are the door slots written in frame 0x24. U_CARSET_INFO4
     * is 21, so U_CNT_MAX is 22 and register() accepts slots 0 to 21.
     */
    public static final int U_CUR_SPEED = 7;
    public static final int U_ENGINE_SPEED = U_CUR_SPEED + 1;
    public static final int U_PRESSURE_FL = U_CUR_SPEED + 2;
    public static final int U_PRESSURE_FR = U_CUR_SPEED + 3;
    public static final int U_PRESSURE_RL = U_CUR_SPEED + 4;
    public static final int U_PRESSURE_RR = U_CUR_SPEED + 5;
    public static final int U_CAR_INFO1 = U_CUR_SPEED + 6;
    public static final int U_CAR_INFO2 = U_CUR_SPEED + 7;
    public static final int U_CAR_INFO3 = U_CUR_SPEED + 8;
    public static final int U_CAR_INFO4 = U_CUR_SPEED + 9;
    public static final int U_CAR_INFO5 = U_CUR_SPEED + 10;
    public static final int U_CARSET_INFO1 = U_CUR_SPEED + 11;
    public static final int U_CARSET_INFO2 = U_CUR_SPEED + 12;
    public static final int U_CARSET_INFO3 = U_CUR_SPEED + 13;
    public static final int U_CARSET_INFO4 = U_CUR_SPEED + 14;
    public static final int U_CNT_MAX = U_CARSET_INFO4 + 1;


    /**
     * Row index of the key currently held in the matching table, or 0xFF when none is held. It is
     * set when a press is looked up and reset to 0xFF on release.
     */
    int TemCanKey = 0xFF;
    int TemCanKey1 = 0xFF;
    //----------------------------------------------------------

    int CanKey = 0;
    /**
     * Column 0 is the key code read from frame 0x20 and column 1 is the value passed to
     * HandlerAnalysis.keyEvent. The lookup is a linear scan that stops at the first match, and two
     * codes may share one output, as 8 and 38 both give 13.
     */
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {7, 2},
            {8, 13},
            {9, 18},
            {33, 24},
            {34, 54},
            {35, 1},
            {36, 76},
            {37, 0},
            {38, 13},

    };

    int CanKey1 = 0;
    /**
     * Same layout, used for frame 0x21.
     */
    int[][] KeyCanKeyTable1 = {
            {1, 5},
            {2, 1},
            {3, 54},
            {4, 1},
            {5, 6},
            {6, 55},
            {7, 29},
            {8, 67},
            {9, 68},
            {14, 9},
            {15, 54},
            {16, 6},
            {17, 58},
            {18, 1},
            {19, 1},
            {20, 29},
            {22, 7},  //语音
            {23, 8},
    };
    //----------------------------------------------------------------------------------------------
    @Override
    public void onHandle(byte[] data, int addr, int len) {

        // Fields of every frame type are read starting at addr+2.
        switch (data[addr] & 0xFF) {
            case 0x20:
                int CanKeyTmp1 = data[addr + 2] & 0xFF;
                int CanKeyTmp2 = (data[addr + 3] & 0xFF);
                CanKey = CanKeyTmp1;
                int m = 0;
                // When no row matches, m ends equal to the table length, and the press branch uses
                // that to send nothing for unknown codes.
                for (m = 0; m < KeyCanKeyTable.length; m++) {
                    if (CanKey == KeyCanKeyTable[m][0]) {
                        if (CanKey != 0) {
                            TemCanKey = m;
                        }
                        break;
                    }
                }

                // Byte 3 is 1 for press and 0 for release. The release is reported for the row
                // remembered at press time, not for the code in the release frame. For example, a
                // press with code 9 finds row 6 and sends keyEvent(18,0). A later release frame,
                // even one carrying code 0, then sends keyEvent(18,1) and clears TemCanKey.
                if (CanKeyTmp2 == 1) {
                    if (m < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[m][1], 0);
                    }
                } else if (CanKeyTmp2 == 0) {
                    // The 0xFF check means a release that arrives without a recorded press sends
                    // nothing.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
                break;
            case 0x21:
                int CanKey1Tmp1 = data[addr + 2] & 0xFF;
                int CanKey1Tmp2 = (data[addr + 3] & 0xFF);
                CanKey1 = CanKey1Tmp1;
                int k = 0;
                for (k = 0; k < KeyCanKeyTable1.length; k++) {
                    if (CanKey1 == KeyCanKeyTable1[k][0]) {
                        if (CanKey1 != 0) {
                            TemCanKey1 = k;
                        }
                        break;
                    }
                }

                // 旋钮类按键：第二字节为转动步数
                switch (CanKey1) {
                    case 8:
                        // For example, code 8 with a count of 3 sends keyEvent(8,0) three times
                        // and then one keyEvent(8,1). A count of 0 still sends the single release.
                        for (int n = 0; n < CanKey1Tmp2; n++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
                    case 9:
                        for (int n = 0; n < CanKey1Tmp2; n++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 22:
                        for (int n = 0; n < CanKey1Tmp2; n++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    case 23:
                        for (int n = 0; n < CanKey1Tmp2; n++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    default:
                        // Codes outside the knob cases use the same press and release scheme as
                        // frame 0x20, this time with KeyCanKeyTable1.
                        if (CanKey1Tmp2 == 1) {
                            if (k < KeyCanKeyTable1.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable1[k][1], 0);
                            }
                        } else if (CanKey1Tmp2 == 0) {
                            if (TemCanKey1 < KeyCanKeyTable1.length && TemCanKey1 != 0xFF) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable1[TemCanKey1][1], 1);
                            }
                            TemCanKey1 = 0xFF;
                        }
                        break;
                }
                break;
            case 0x22://倒车雷达后
                // Bytes 2 to 5 are the four rear sensors from left to right, and each raw byte is
                // converted by CarGetRadarDistance.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[addr + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[addr + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[addr + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[addr + 5] & 0xFF));
                break;
            case 0x23:// 倒车雷达前
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[addr + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[addr + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[addr + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[addr + 5] & 0xFF));
                break;
            case 0x24:// 车门状态
                // This is a signed byte, but only single bits are extracted with & 1, so sign
                // extension never changes the result.
                int msg3 = data[addr + 2];

                // With sDriverOnRight equal to 0, bit 7 goes to slot 2 and bit 6 to slot 1, and
                // any other value swaps them. The other bits always map the same way: bit 5 to
                // slot 4, bit 4 to slot 3, bit 2 to slot 0 and bit 3 to slot 5.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(msg3 >> 7) & 1});//车门	前右
                    HandlerCanbus.update(1, new int[]{(msg3 >> 6) & 1});//车门	前左
                } else {
                    HandlerCanbus.update(2, new int[]{(msg3 >> 6) & 1});//车门	前右
                    HandlerCanbus.update(1, new int[]{(msg3 >> 7) & 1});//车门	前左
                }
                HandlerCanbus.update(4, new int[]{(msg3 >> 5) & 1});//车门	后右
                HandlerCanbus.update(3, new int[]{(msg3 >> 4) & 1});//车门	后左
                HandlerCanbus.update(0, new int[]{(msg3 >> 2) & 1});//车门  行李箱
                HandlerCanbus.update(5, new int[]{(msg3 >> 3) & 1});//车门	盖
                break;
            case 0x25:

                // Each pressure is a 16-bit big-endian value, and masking the low byte with 0xFF
                // stops sign extension. For example, bytes 0x01 and 0x2C give 300.
                HandlerCanbus.update(U_PRESSURE_FL, new int[]{(data[addr + 2] << 8 & 0xFF00
                        | data[addr + 3] & 0xFF) & 0xFFFF});//轮胎气压	左前
                HandlerCanbus.update(U_PRESSURE_FR, new int[]{(data[addr + 4] << 8 & 0xFF00
                        | data[addr + 5] & 0xFF) & 0xFFFF});//轮胎气压	右前
                HandlerCanbus.update(U_PRESSURE_RL, new int[]{(data[addr + 6] << 8 & 0xFF00
                        | data[addr + 7] & 0xFF) & 0xFFFF});//轮胎气压	左后
                HandlerCanbus.update(U_PRESSURE_RR, new int[]{(data[addr + 8] << 8 & 0xFF00
                        | data[addr + 9] & 0xFF) & 0xFFFF});//轮胎气压	右后
                break;
            case 0x29:
                HandlerCanbus.HandguijNew(data[addr + 2], data[addr + 3], false, 540);
                break;
            case 0x30:
                // The version text runs from addr+2 for len-2 bytes, so len counts from addr. It
                // is decoded with the platform default charset.
                HandlerCanbus.canbusVer(new String(data, addr + 2, len - 2));
                break;
            case 0x33:
                // The same big-endian 16-bit layout as frame 0x25, followed by one unsigned byte
                // for U_CAR_INFO5.
                HandlerCanbus.update(U_CAR_INFO1, new int[]{(data[addr + 2] << 8 & 0xFF00
                        | data[addr + 3] & 0xFF) & 0xFFFF});
                HandlerCanbus.update(U_CAR_INFO2, new int[]{(data[addr + 4] << 8 & 0xFF00
                        | data[addr + 5] & 0xFF) & 0xFFFF});
                HandlerCanbus.update(U_CAR_INFO3, new int[]{(data[addr + 6] << 8 & 0xFF00
                        | data[addr + 7] & 0xFF) & 0xFFFF});
                HandlerCanbus.update(U_CAR_INFO4, new int[]{(data[addr + 8] << 8 & 0xFF00
                        | data[addr + 9] & 0xFF) & 0xFFFF});
                HandlerCanbus.update(U_CAR_INFO5, new int[]{data[addr + 10] & 0xFF});
                break;
            case 0x34:
                // Unlike frames 0x25 and 0x33, these two values are little-endian, with the low
                // byte first. For example, bytes 0x2C and 0x01 give gc = 300.
                int gc = data[addr + 3] << 8 & 0xFF00
                        | data[addr + 2] & 0xFF;
                int ncc = data[addr + 5] << 8 & 0xFF00
                        | data[addr + 4] & 0xFF;

                int canKey = -1;
                // Signed byte, and only the value 1 leads to a key event.
                int key = data[addr + 6];
                //   左
                if (gc < 200 && (ncc < 700 & ncc > 300)) {
                    canKey = 3;
                }
                //   右
                else if (ncc < 200 && (gc < 700 & gc > 300)) {
                    canKey = 7;
                }

                // 前
                else if (gc > 800 && (ncc < 700 & ncc > 300)) {
                    canKey = 4;
                } //        后
                else if (ncc > 800 && (gc < 700 & gc > 300)) {
                    canKey = 8;
                } else if ((gc < 600 & gc > 400) &&   //初始位置
                        (ncc < 600 & ncc > 400)) {
                    canKey = 5;

                }
                // Press and release are sent back to back, so each frame with key equal to 1
                // counts as one tap.
                if (canKey != -1 && key == 1) {
                    HandlerAnalysis.keyEvent(canKey, 0);
                    HandlerAnalysis.keyEvent(canKey, 1);
                }

                break;
            case 0x40:
                // Bits 7, 6, 5 and 4 of byte 2 become the four setting slots in that order.
                HandlerCanbus.update(U_CARSET_INFO1, new int[]{(data[addr + 2] >> 7) & 1});//开关
                HandlerCanbus.update(U_CARSET_INFO2, new int[]{(data[addr + 2] >> 6) & 1});//开关
                HandlerCanbus.update(U_CARSET_INFO3, new int[]{(data[addr + 2] >> 5) & 1});//开关
                HandlerCanbus.update(U_CARSET_INFO4, new int[]{(data[addr + 2] >> 4) & 1});//开关
                break;
            case 0x7D:
                switch (data[addr + 2] & 0xFF) {
                    case 0x01:
                        // For sub-type 1, bits 3 and 4 of byte 3 go to the 360-view handler, and
                        // the raw byte is also sent to the MCLS callbacks under 0x419 with the
                        // leading value 11.
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[addr + 3] >> 3 & 1, data[addr + 3] >> 4 & 1, 0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{11, data[addr + 3] & 0xFF}, null, null);
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        // These feature flags are set on entry so that other parts read door support as present
        // and air, outside temperature, air control and rotation as absent.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;

        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistRotating = 0;

        // out() undoes both registrations, so in() and out() are expected to be called in pairs.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff,1);
        HandlerCanbus.addSecondTick(mSendTime);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerCanbus.removeSecondTick(mSendTime);
        // Also drops the CONTROL_CAR_ACCON entry from HandlerAnalysis's one-second ticks.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 0:// 设置
                // Only what equal to 0 is acted on, and ints must hold at least two values or an
                // ArrayIndexOutOfBoundsException is thrown.
                ToolkitDev.writeMcu(0xE3, 0x83, 2, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int eventId) throws RemoteException {

        // Out-of-range slot ids get no initial value. A valid id is sent its current
        // DataCanbus.DATA value right away.
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
        }
    }

    //向MCU发送当前时间
    private Runnable mSendTime = new Runnable() {

        public void run() {
            Time nowtime = new Time(Time.getCurrentTimezone());
            nowtime.setToNow();
            // Dividing by 10000 groups time into 10-second buckets, so with a one-second tick the
            // MCU is written at most once per bucket. For example, ticks at 12:00:01 and 12:00:07
            // produce one write.
            long nowMin = nowtime.toMillis(false) / 10000;
            // format12 is 1 when the system uses the 12-hour format. It only decides whether to
            // write again, since the payload below does not include it.
            int format12 = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;

            if (mLastMillis != nowMin
                    || mLastFormat != format12) {
                mLastMillis = nowMin;
                mLastFormat = format12;
                // The last payload byte depends on DataMain.sLanguage: 0 gives 2, 1 gives 0, 2
                // gives 1, and any other value gives 0. Hour (0 to 23) and minute (0 to 59) always
                // fit in a byte.
                if (DataMain.sLanguage == 0) {
                    ToolkitDev.writeMcu(0xE3, 0x82, 3,
                            (byte) nowtime.hour, (byte) nowtime.minute, 2);
                } else if (DataMain.sLanguage == 1) {
                    ToolkitDev.writeMcu(0xE3, 0x82, 3,
                            (byte) nowtime.hour, (byte) nowtime.minute, 0);
                } else if (DataMain.sLanguage == 2) {
                    ToolkitDev.writeMcu(0xE3, 0x82, 3,
                            (byte) nowtime.hour, (byte) nowtime.minute, 1);
                } else {
                    ToolkitDev.writeMcu(0xE3, 0x82, 3,
                            (byte) nowtime.hour, (byte) nowtime.minute, 0);
                }
            }
        }
    };

    /**
     * Both fields start at -1, which no real bucket or format value equals, so the first tick
     * always writes.
     */
    private long mLastMillis = -1;
    private int mLastFormat = -1;
}
