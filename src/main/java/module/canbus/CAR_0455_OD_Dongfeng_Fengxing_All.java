/*
 * Decodes CAN frames for this vehicle and sends commands and status back to the MCU. onHandle
 * switches on the frame id at data[off] and reads the payload from off+2. It publishes doors,
 * climate, settings and speed through HandlerCanbus.update slots, and radar, outside temperature
 * and keys through HandlerMain and HandlerAnalysis. in() registers the periodic and event-driven
 * Runnables that write clock, radio, ACC and camera frames with ToolkitDev.writeMcu, and out()
 * removes them. Climate and raw commands come in through cmdAirToCanbus and cmd, and register
 * replays cached DataCanbus.DATA values to new listeners.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0455_OD_Dongfeng_Fengxing_All extends CanbusBase {
    // 车况设置
    public static final int U_CARINFO_BEGIN = 97;
    /**
     * Settings slots are numbered consecutively from 98 to 109. Each name gives frame 0x40, the
     * data byte and the bit span, so D3_B65 holds bits 6..5 of the fourth payload byte
     * (data[off+5]).
     */
    public static final int U_CARSET_D40_D0_B76 = U_CARINFO_BEGIN + 1;
    public static final int U_CARSET_D40_D0_B5 = U_CARINFO_BEGIN + 2;
    public static final int U_CARSET_D40_D0_B4 = U_CARINFO_BEGIN + 3;
    public static final int U_CARSET_D40_D0_B3 = U_CARINFO_BEGIN + 4;
    public static final int U_CARSET_D40_D0_B2 = U_CARINFO_BEGIN + 5;
    public static final int U_CARSET_D40_D1_B70 = U_CARINFO_BEGIN + 6;
    public static final int U_CARSET_D40_D2_B70 = U_CARINFO_BEGIN + 7;
    public static final int U_CARSET_D40_D3_B7 = U_CARINFO_BEGIN + 8;
    public static final int U_CARSET_D40_D3_B65 = U_CARINFO_BEGIN + 9;
    public static final int U_CARSET_D40_D3_B43 = U_CARINFO_BEGIN + 10;
    public static final int U_CARSET_D40_D3_B2 = U_CARINFO_BEGIN + 11;
    public static final int U_CARSET_D40_D4_B70 = U_CARINFO_BEGIN + 12;

    /**
     * Equals 110, the exclusive upper bound register uses when replaying slot values.
     */
    public static final int U_CNT_MAX = U_CARSET_D40_D4_B70 + 1;

    @Override
    public void onHandle(byte[] data, int off, int size) {
        // The frame id is at data[off] and every payload read starts at off+2; byte off+1 is never
        // read here.
        switch (data[off] & 0xFF) {
            case 0x21:// 方向盘键值
                // Frame 0x21 is decoded only when analysis is done by the server; otherwise it is
                // dropped.
                if (DataCanbus.isAnalysisByServer()) {// 0：ES地址；1：服务地址
                    final byte B0 = data[off + 2];
                    final byte B1 = data[off + 3];
                    int i = 0;

                    // A linear search leaves i at the matching row, or at the table length when
                    // the code is unknown. TemCanKey keeps the row of the last non-zero code so a
                    // release can name it.
                    CanKey = B0 & 0xFF;

                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0) {
                                TemCanKey = i;
                            }
                            break;
                        }
                    }
                    // B1 = 1 is a press (action 0) and B1 = 0 a release (action 1); other values
                    // do nothing. Example: code 3 with B1=1 matches row 2 and sends keyEvent(3,0);
                    // a later frame with B1=0 sends keyEvent(3,1) from TemCanKey=2 and clears it
                    // to 255.
                    if ((B1 & 0xFF) == 1) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else if ((B1 & 0xFF) == 0) {
                        // 255 marks that no press is pending, so a release without an earlier
                        // press sends nothing.
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                            HandlerAnalysis.keyEvent(
                                    KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 255;
                    }
                }
                break;
            // Frame 0x22 uses the same press and release scheme with the second table and its own
            // pending index, whatever the analysis setting.
            case 0x22:// 方向盘键值
            {
                int i = 0;
                final byte B0 = data[off + 2];
                final byte B1 = data[off + 3];

                CanKey2 = B0 & 0xFF;
                for (i = 0; i < KeyCanKeyTable2.length; i++) {
                    if (CanKey2 == KeyCanKeyTable2[i][0]) {
                        if (CanKey2 != 0) {
                            TemCanKey2 = i;
                        }
                        break;
                    }
                }

                if ((B1 & 0xFF) == 1) {
                    if (i < KeyCanKeyTable2.length) {
                        HandlerAnalysis
                                .keyEvent(KeyCanKeyTable2[i][1], 0);
                    }
                } else if ((B1 & 0xFF) == 0) {
                    if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
                        HandlerAnalysis.keyEvent(
                                KeyCanKeyTable2[TemCanKey2][1], 1);
                    }
                    TemCanKey2 = 255;
                }
            }
            break;
            case 0x23:// 双区空调
            {
                int b0 = data[off + 2] & 0xFF;
                int b1 = data[off + 3] & 0xFF;
                int b2 = data[off + 4] & 0xFF;
                int b3 = data[off + 5] & 0xFF;
                int b4 = data[off + 6] & 0xFF;
                int b5 = data[off + 7] & 0xFF;
                // Each bit of the first payload byte goes to its own slot, from bit 7 down to bit
                // 0.
                HandlerCanbus.update(10, new int[]{(b0 >> 7) & 0x000000001});
                HandlerCanbus.update(11, new int[]{(b0 >> 6) & 0x000000001});
                HandlerCanbus.update(12, new int[]{(b0 >> 5) & 0x000000001});
                HandlerCanbus.update(53, new int[]{(b0 >> 4) & 0x000000001});
                HandlerCanbus.update(13, new int[]{(b0 >> 3) & 0x000000001});
                HandlerCanbus.update(62, new int[]{(b0 >> 2) & 0x000000001});
                HandlerCanbus.update(16, new int[]{(b0 >> 1) & 0x000000001});
                HandlerCanbus.update(15, new int[]{(b0 >> 0) & 0x000000001});

                boolean body = false;
                boolean foot = false;
                boolean win = false;
                // Airflow mode 0..3 sets the body, foot and window flags. Example: 3 gives foot
                // and window. Any other value clears all three.
                switch ((b1)) {
                    case 0:
                        body = true;
                        break;
                    case 1:
                        body = true;
                        foot = true;
                        break;
                    case 2:
                        foot = true;
                        break;
                    case 3:
                        foot = true;
                        win = true;
                        break;
                }
                HandlerCanbus.update(19, new int[]{body ? 1 : 0});
                HandlerCanbus.update(20, new int[]{foot ? 1 : 0});
                HandlerCanbus.update(18, new int[]{win ? 1 : 0});
                HandlerCanbus.update(21, new int[]{b2 & 0xFF});

                // When this property is set, the bytes feeding the two temperature slots are
                // swapped: b3 comes from off+6 and b4 from off+5.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    b3 = data[off + 6] & 0xFF;
                    b4 = data[off + 5] & 0xFF;
                }

                // 0, 254 and 255 map to the markers -2, -1 and -3; any other raw value is
                // multiplied by 10. Example: 22 becomes 220.
                switch ((b3)) {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 254:
                        HandlerCanbus.update(27, new int[]{-1});
                        break;
                    case 255:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{b3 * 10});
                        break;
                }
                switch ((b4)) {
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 254:
                        HandlerCanbus.update(28, new int[]{-1});
                        break;
                    case 255:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{b4 * 10});
                        break;
                }
                // The payload byte is signed, but the 0xf mask keeps only one nibble. Example:
                // 0xA3 gives 10 and 3.
                HandlerCanbus.update(29, new int[]{(data[off + 7] >> 4) & 0x00000000f});
                HandlerCanbus.update(30, new int[]{(data[off + 7] >> 0) & 0x00000000f});
                HandlerCanbus.update(54, new int[]{(data[off + 8] >> 1) & 0x000000001});
                HandlerCanbus.update(58, new int[]{(data[off + 8] >> 0) & 0x000000001});

            }
            break;
            case 0x24:// 后雷达
                // The four rear sensor bytes are converted by CarGetRadarDistance before they
                // reach HandlerMain.
                HandlerMain.radarRl(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 5] & 0xFF));
                break;
            case 0x25: {
                int b0 = data[off + 2] & 0xFF;
                int b1 = data[off + 3] & 0xFF;
                int b2 = data[off + 4] & 0xFF;
                int b3 = data[off + 5] & 0xFF;
                // All four front sensors at zero hides the radar. Otherwise, a change from the
                // cached values while sHostBackcar is 0 shows the radar and starts the
                // CONTROL_CAR_RADAR one-second tick with radarnum 4.
                if (b0 == 0 && b1 == 0 && b2 == 0 && b3 == 0) {
                    HandlerMain.radar(0);
                } else {
                    if ((Type1Xp1Data.RadarFl != b0) || (Type1Xp1Data.RadarFml != b1) || (Type1Xp1Data.RadarFmr != b2) || (Type1Xp1Data.RadarFr != b3)) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 4;
                            HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                }

                // The cache must be refreshed after the comparison so the next frame is compared
                // with this one.
                Type1Xp1Data.RadarFl = b0;
                Type1Xp1Data.RadarFml = b1;

                Type1Xp1Data.RadarFmr = b2;
                Type1Xp1Data.RadarFr = b3;

                HandlerMain.radarFl(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data
                        .CarGetRadarDistance(data[off + 5] & 0xFF));
            }
            break;

            case 0x28:// 车门
            {
                final int b0 = data[off + 2] & 0xFF;

                // When the driver sits on the right, bits 7 and 6 swap between slots 2 and 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(b0 >> 7) & 0x000000001});
                    HandlerCanbus.update(1, new int[]{(b0 >> 6) & 0x000000001});
                } else {
                    HandlerCanbus.update(2, new int[]{(b0 >> 6) & 0x000000001});
                    HandlerCanbus.update(1, new int[]{(b0 >> 7) & 0x000000001});
                }
                HandlerCanbus.update(4, new int[]{(b0 >> 5) & 0x000000001});
                HandlerCanbus.update(3, new int[]{(b0 >> 4) & 0x000000001});
                // Slot 0 takes bit 2 and slot 5 takes bit 3; bits 1..0 are not read.
                HandlerCanbus.update(0, new int[]{(b0 >> 2) & 0x000000001});
                HandlerCanbus.update(5, new int[]{(b0 >> 3) & 0x000000001});
            }
            break;
            case 0x30:// 方向盘角度
                // Byte off+3 is passed before byte off+2, and the remaining arguments go straight
                // to HandguijNew5.
                HandlerCanbus.HandguijNew5(data[off + 3], data[off + 2], 7680,
                        false, 5800);
                break;
            case 0x36:// 车外温度
            {
                int t1 = data[off + 2] & 0xFF;
                // Raw 0 and 0xFF both report 0.
                if (t1 == 0 || t1 == 0xFF) {
                    HandlerMain.tempOut(0);// 不支持 或者无效
                } else {
                    // Example: raw 25 gives 25*10+600 = 850.
                    int temperature = t1 * 10 + 600;
                    HandlerMain.tempOut(temperature);
                }
            }
            break;
            case 0x40:// 车辆设置
            {
                int b0 = data[off + 2] & 0xFF;
                int b1 = data[off + 3] & 0xFF;
                int b2 = data[off + 4] & 0xFF;
                int b3 = data[off + 5] & 0xFF;
                int b4 = data[off + 6] & 0xFF;

                // The payload byte is signed, so the shift extends the sign, and the mask keeps
                // only the wanted bits. Example: 0xC0>>6 masked with 3 gives 3.
                HandlerCanbus.update(U_CARSET_D40_D0_B76,
                        new int[]{(data[off + 2] >> 6) & 0x000000003});
                HandlerCanbus.update(U_CARSET_D40_D0_B5,
                        new int[]{(data[off + 2] >> 5) & 0x000000001});
                HandlerCanbus.update(U_CARSET_D40_D0_B4,
                        new int[]{(data[off + 2] >> 4) & 0x000000001});
                HandlerCanbus.update(U_CARSET_D40_D0_B3,
                        new int[]{(data[off + 2] >> 3) & 0x000000001});
                HandlerCanbus.update(U_CARSET_D40_D0_B2,
                        new int[]{(data[off + 2] >> 2) & 0x000000001});

                HandlerCanbus.update(U_CARSET_D40_D1_B70,
                        new int[]{(data[off + 3]) & 0x0000000ff});
                HandlerCanbus.update(U_CARSET_D40_D2_B70,
                        new int[]{(data[off + 4]) & 0x0000000ff});

                HandlerCanbus.update(U_CARSET_D40_D3_B7,
                        new int[]{(data[off + 5] >> 7) & 0x000000001});
                HandlerCanbus.update(U_CARSET_D40_D3_B65,
                        new int[]{(data[off + 5] >> 5) & 0x000000003});
                HandlerCanbus.update(U_CARSET_D40_D3_B43,
                        new int[]{(data[off + 5] >> 3) & 0x000000003});
                HandlerCanbus.update(U_CARSET_D40_D3_B2,
                        new int[]{(data[off + 5] >> 2) & 0x000000001});

                HandlerCanbus.update(U_CARSET_D40_D4_B70,
                        new int[]{(data[off + 6]) & 0x0000000ff});
            }
            break;
            case 0x7D: {
                // Frame 0x7D carries a sub-id in its first payload byte, and its data follows from
                // off+3.
                switch (data[off + 2] & 0xFF) {
                    case 0x01://电子车灯
                    {
                        // The property picks which 360-view helper gets bits 3 and 4 of byte
                        // off+3, in that order.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View((data[off + 3] >> 3) & 0x000000001, (data[off + 3] >> 4) & 0x000000001, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off + 3] >> 3) & 0x000000001, (data[off + 3] >> 4) & 0x000000001, 0);
                        }

                    }
                    break;
                    case 0x03://车速
                    {
                        // The 16-bit value is little-endian (low byte off+3, high byte off+4),
                        // then integer-divided by 100. Example: 0x10,0x27 is 10000, giving 100.
                        // The value goes to slot 1031 and to MCLS callbacks under 1049, tagged 1.
                        int speedvalue = ((data[off + 4] << 8) & 0x0000ff00) | (data[off + 3] & 0x000000ff);
                        speedvalue /= 100;
                        HandlerCanbus.update(1031, new int[]{speedvalue});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speedvalue}, null, null);
                    }
                    break;
                    case 0x04://里程
                    {
                        // Little-endian from bytes off+6 and off+7, divided by 10 and tagged 5.
                        // Example: 0x34,0x12 is 4660, giving 466.
                        int milevalue = ((data[off + 7] << 8) & 0x0000ff00) | (data[off + 6] & 0x000000ff);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, milevalue / 10}, null, null);
                    }
                    break;

                }

            }
            break;
            case 0x7F:// 版本
                // Decodes size-2 bytes from off+2 with the platform default charset, so size
                // counts from the frame id.
                HandlerCanbus.canbusVer(new String(data, off + 2, size - 2));
                break;
        }
    }

    @Override
    public void in() {
        // Declares which features this vehicle offers to the UI.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarDvr = 0;
        CANBUS_INFO.mExistSideRadar = 0;
        CANBUS_INFO.mNewExistAir_SP = 0;
        Configuration con = App.getInstance().getResources().getConfiguration();

        // Portrait screens turn off the air-control panel even though the vehicle supports it.
        if (con.orientation == Configuration.ORIENTATION_PORTRAIT) {
            CANBUS_INFO.mExistAirControl = 0;
        }

        // The clock is sent every second, and radio status is sent each second and on every
        // frequency change. The camera frame is sent every 200 ms, and the ACC burst starts on
        // each ACC-on event.
        HandlerCanbus.addSecondTick(mSendTime);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalC0, 1);
        HandlerAnalysis.add1STick(mCarDisNormalC0);
        HandlerCanbus.add200msTick(mCarBack);
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        // Of these codes, cmdAirToCanbus acts on 33, 34, 35, 38, 39, 41 and 42 and ignores the
        // rest.
        CANBUS_INFO.mAirControlSupport = new int[]{33, 34, 35, 36, 37, 38, 39, 39, 41, 42, 55, 56, 67};// 支持的空调设置
    }

    @Override
    public void out() {
        // Removes everything in() registered, so calling out() then in() again does not double the
        // ticks.
        HandlerCanbus.removeSecondTick(mSendTime);

        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormalC0);
        HandlerAnalysis.remove1STick(mCarDisNormalC0);
        HandlerCanbus.remove200msTick(mCarBack);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // The ACC burst may still be scheduled, so it is removed here as well.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    /**
     * 255 means no key press is waiting for its release.
     */
    int TemCanKey = 255;
    int TemCanKey2 = 255;
    int CanKey = 0;
    // CAN 键值 -> 按键事件
    int KeyCanKeyTable[][] = {{1, 7},
            {2, 8}, {3, 3},
            {4, 4},
            {6, 12}, {7, 2}, {8, 13}, {9, 18},
            {10, 62},};

    int CanKey2 = 0;
    /**
     * CAN codes are unique, but some event codes repeat (3, 4, 18), so several buttons trigger the
     * same key.
     */
    int KeyCanKeyTable2[][] = {{1, 25},
            {2, 1},
            {3, 12},
            {4, 18},
            {5, 2},
            {6, 5},
            {7, 6},
            {8, 21},
            {9, 54},
            {10, 29},
            {11, 3},
            {12, 4},
            {13, 38},
            {14, 8},
            {15, 7},
            {16, 55},
            {17, 3},
            {18, 4},
            {19, 1},
            {20, 18}};

    /**
     * On each ACC-on event, the counter is reset to 5 and the one-second burst is started.
     */
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    int Recvflag = 0;
    /**
     * The counter is decremented before the test. Starting at 5, the ticks that bring it to 4, 3,
     * 2 and 1 send the ACC state, plus a 0x90 frame when ACC is on. The tick that reaches 0
     * unregisters itself and resets the counter to 5.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xe3, 0x90, 1, 0x7f);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    private Runnable mCarBack = new Runnable() {
        @Override
        public void run() {
            // The panel frame is written every 200 ms while the four-camera app is in front or its
            // show property is set.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(0xe3, 0x90, 1, 0x30);
            }
        }
    };
    private Runnable mCarDisNormalC0 = new Runnable() {
        @Override
        public void run() {
            CarDisNormal();
        }
    };
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Time months are 0-based, so 1 is added, and the year is sent as an offset from 2000.
            int year = time.year - 2000;
            int month = time.month + 1;
            int day = time.monthDay;
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            byte second = (byte) time.second;
            ToolkitDev.writeMcu(0xe3, 0x82, 6, year, month, day, hour, minute, 0);
        }
    };

    private void CarDisNormal() {
        // App id 1 sends a radio frame. The band flag is 0x10 for bands 0 and 1, and the frequency
        // is sent low byte then high byte. Other apps send a two-byte frame: 0,0 with ACC off and
        // 255,0 with ACC on.
        switch (DataMain.sAppId) {
            case 1:
                int band = 0x00;

                if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
                    band = 0x10;
                }
                ToolkitDev.writeMcu(0xe3, 0xc0, 5, 1, 1, band, DataRadio.sFreq & 0xFF, (DataRadio.sFreq >> 8) & 0xFF);

                break;

            default:
                if (DataMain.sAccOn == 0)
                    ToolkitDev.writeMcu(0xe3, 0xc0, 2, 0, 0);
                else
                    ToolkitDev.writeMcu(0xe3, 0xc0, 2, 255, 0);
                break;
        }
    }

    // 空调控制
    @Override
    public void cmdAirToCanbus(int[] valuesCMD) {
        int codeCmd = 0xFFFF;
        int value = -1;
        // The request must hold at least a command code and a value; anything shorter is ignored.
        if (valuesCMD == null || valuesCMD.length < 2) {
            return;
        }
        codeCmd = valuesCMD[0];
        value = valuesCMD[1];
        ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + valuesCMD[0]
                + "      value = " + valuesCMD[1]);
        switch (codeCmd) {
            case 33:
                // Toggle commands compare the request with the cached state in DataCanbus.DATA
                // filled by frame 0x23, and send only when they differ. Example: 33 with value 1
                // and DATA[10]==0 writes 0xA0,0x01, and repeating it writes nothing.
                if (value != 0) {
                    if (DataCanbus.DATA[10] == 0) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA0, 0x01);
                    }
                } else {
                    if (DataCanbus.DATA[10] == 1) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA8, 0x01);
                    }
                }
                break;
            case 34:
                if (value != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA4, 0x01);
                    }
                } else {
                    if (DataCanbus.DATA[11] == 1) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA4, 0x00);
                    }
                }
                break;

            case 35:
                if (value != 0) {
                    if (DataCanbus.DATA[13] == 0) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA9, 0x01);
                    }
                } else {
                    if (DataCanbus.DATA[13] == 1) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA9, 0x00);
                    }
                }
                break;
            case 38:
                if (value != 0) {
                    // Here a non-zero value sends 0x0 and a zero value sends 0x01, each only while
                    // slot 12 holds the opposite state.
                    if (DataCanbus.DATA[12] == 0) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA5, 0x0);
                    }
                } else {
                    if (DataCanbus.DATA[12] == 1) {
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA5, 0x01);
                    }
                }
                break;
            case 39:
                // Only the values -2 and -1 send a frame; others are ignored.
                switch (value) {
                    case -2:
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA0, 0x00);
                        break;
                    case -1:
                        ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA0, 0x01);
                        break;
                }
                break;
            case 41:
                // Codes 41 and 42 are sent on every request with 1 or 0 and no state check.
                if (value != 0)
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA1, 1);
                else
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA1, 0);
                break;
            case 42:
                if (value != 0)
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA2, 1);
                else
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, 0xA2, 0);
                break;
            default:
                break;
        }
    }

    // 发送指令
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        // Forwards raw MCU frames. Codes 0 and 1 need two ints, code 2 needs one, and other codes
        // are ignored.
        switch (cmdCode) {
            case 0:// 空调
                if (ints == null || ints.length < 2) {
                    return;
                }
                ToolkitDev.writeMcu(0xe3, 0x83, 2, ints[0], ints[1]);
                break;
            case 1:// 显示
                if (ints == null || ints.length < 2) {
                    return;
                }
                ToolkitDev.writeMcu(0xe3, 0x80, 2, ints[0], ints[1]);
                break;
            case 2:// 面板开关机
                if (ints == null || ints.length < 1) {
                    return;
                }
                ToolkitDev.writeMcu(0xe3, 0x90, 1, ints[0]);
                break;
            case 1029: {
                // Screen coordinates are scaled to 0..1024 horizontally and 0..1000 vertically,
                // then sent big-endian, and only on a press (ints[0] == 1). Example: x 512 on a
                // 1024-wide screen gives 0x02,0x00; y 300 on a 600-high screen gives 500,
                // 0x01,0xF4.
                int x = ints[1] * 1024 / ObjApp.getWidth();
                int y = ints[2] * 1000 / ObjApp.getHeight();
                if (ints[0] == 1) {
                    // 按下
                    ToolkitDev.writeMcu(0xe3, 0x98, 6, 1, x >> 8, x & 0xFF,
                            y >> 8, y & 0xFF, 0);
                }
            }
            break;
        }
    }

    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        // No query is answered; every code returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int flag)
            throws RemoteException {
        // Replays the current value at once only for slots 0..109; other update codes receive
        // nothing here, and flag is not used.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(cb, updateCode,
                    new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
