/*
 * Decodes incoming CAN frames, chosen by the byte after the offset, into steering-wheel key
 * events, status values sent through HandlerCanbus.update, a packed view state and four radar
 * readings. in() publishes the feature flags and starts two jobs: a clock push to the MCU every
 * second, and a short burst of MCU writes on each ACC-on event for two canbus IDs. Key handling
 * keeps CanKey and TemCanKey across frames, so a release frame can report the key pressed earlier.
 * out() takes off everything that in() and the ACC handler added.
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

public class CAR_0446_WC2_Futon_All extends CanbusBase {

    /**
     * Exclusive upper bound on the update codes that register() answers; codes 0 to 97 are
     * replayed.
     */
    public static final int U_CNT_MAX = 98;


    int CanKey = 0;
    /**
     * Row index of the last matched key, or 255 when no key is held; a release frame uses it to
     * report which key went up.
     */
    int TemCanKey = 255;
    /**
     * Each row maps a wheel key code from byte 4 of a 0x11 frame to the code passed to
     * HandlerAnalysis.keyEvent; a code that is not listed produces no press event.
     */
    int[][] KeyCanKeyTable = {
            // canbus, android
            {1, 7},
            {2, 8},
            {6, 26},
            {8, 3},
            {9, 4},
            {11, 2},
            {16, 16},
            {48, 18},
    };
    /**
     * Countdown for CONTROL_CAR_ACCON: it is set to 5 on ACC on and goes down by one on each run.
     */
    int Recvflag = 0;

    @Override
    public void onHandle(byte[] data, int offset, int bLen) {
        switch (data[offset + 1]) {
            case (byte) 0xF0: // 版本信息
                // Everything after the two header bytes is read as the version text, so bLen must
                // count from offset.
                HandlerCanbus.canbusVer(new String(data, offset + 2, bLen - 2));
                break;
            case 0x11: //方向盘
            {

                // Byte 4 is the key code and byte 5 the action: 1 for press, 0 for release.
                CanKey = data[offset + 4] & 0xFF;
                int TemKey = CanKey - 1;
                int i = 0;
                // Linear search for the row; after the loop, i equals the table length when
                // nothing matched. For code 9, i stops at 4 and TemCanKey becomes 4.
                while (i < KeyCanKeyTable.length) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        TemKey = i;
                        if (CanKey != 0) {
                            TemCanKey = TemKey;
                        }
                        break;
                    }

                    i++;
                }
                // On press the mapped key is sent with action 0; for code 9 that is keyEvent(4,
                // 0).
                if ((data[offset + 5] & 0xFF) == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((data[offset + 5] & 0xFF) == 0) {
                    // On release the remembered row is used, not this frame's code, so a release
                    // frame that carries code 0 still reports keyEvent(4, 1) for the key above;
                    // the 255 check skips a release when nothing is held.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                1);
                    }
                    TemCanKey = 255;
                }
                // Bytes 9 and 8 are passed in that order, together with the fixed values true and
                // 540, on every 0x11 frame whatever the key state.
                HandlerCanbus.HandguijNew(data[offset + 9], data[offset + 8], true, 540);
            }
            break;
            case 0x12:
            {

                int Canbus = data[offset + 4] & 0xFF;
                // Bits 7 and 6 of byte 4 feed codes 1 and 2, and they swap when the driver sits on
                // the right. With 0xC8 and left drive, codes 1 and 2 get 1, codes 3 and 4 get 0,
                // and code 5 gets 1.
                int driverOnRight = DataCanbus.sDriverOnRight;
                if (driverOnRight == 0)// 左驾
                {
                    HandlerCanbus.update(1, new int[]{(Canbus >> 7) & 0x01});
                    HandlerCanbus.update(2, new int[]{(Canbus >> 6) & 0x01});
                } else {
                    HandlerCanbus.update(1, new int[]{(Canbus >> 6) & 0x01});
                    HandlerCanbus.update(2, new int[]{(Canbus >> 7) & 0x01});
                }
                HandlerCanbus.update(3, new int[]{(Canbus >> 5) & 0x01});
                HandlerCanbus.update(4, new int[]{(Canbus >> 4) & 0x01});
                HandlerCanbus.update(5, new int[]{(Canbus >> 3) & 0x01});
            }
            break;
            case 0x1A: {
                // The frame is used only when bit 1 of byte 2 is set.
                if (((data[offset + 2] >> 1) & 1) == 1) {
                    int Canbus = (data[offset + 4] >> 0) & 1;
                    int Channel = (data[offset + 4] >> 1) & 1;
                    // Packs bit 0 of byte 4 into bit 3, bit 1 of byte 4 into bit 4, and the low
                    // bit of DataMain.sLamplet into bit 6; byte 4 = 0x03 with sLamplet = 1 gives
                    // 0x58.
                    int state = (Canbus << 3) & 0x08 | (Channel << 4) & 0x10 | (DataMain.sLamplet << 6) & 0x40;
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, state}, null, null);
                    Type1Xp1Data.WCCanbusRightAndLeft360View(((data[offset + 4] >> 0) & 1), ((data[offset + 4] >> 1) & 1), 0);
                }

            }
            break;
            case 0x31: {
                // The bytes are not masked here, but shifting a sign-extended byte keeps its low
                // eight bits, so the bit tests still read the raw byte.
                int iii2 = data[offset + 2];
                int rdy = (iii2 >> 6) & 1;
                HandlerCanbus.update(10, new int[]{rdy});

                int iii3 = data[offset + 3];
                int fanwen = (iii3 >> 7) & 1;
                int seat = (iii3 >> 6) & 1;
                int dog = (iii3 >> 5) & 1;
                int restBtn = (iii3 >> 4) & 1;
                HandlerCanbus.update(13, new int[]{fanwen});
                HandlerCanbus.update(11, new int[]{seat});
                HandlerCanbus.update(68, new int[]{dog});
                HandlerCanbus.update(12, new int[]{restBtn});

                int iii4 = data[offset + 4];
                int hongwai = (iii4 >> 4) & 1;
                HandlerCanbus.update(65, new int[]{hongwai});


                int iii6 = data[offset + 6];

                int cxJsq = 0;
                int cxYy = 0;
                int cxJsy = 0;

                // Byte 6 is a single value, not a set of bits: each listed case turns on one or
                // two of codes 18, 19 and 20 (0x05 sets 19 and 20), and any other value clears all
                // three.
                switch (iii6) {
                    case 0x03:
                        cxJsy = 1;
                        break;
                    case 0x05:
                        cxYy = 1;
                        cxJsy = 1;
                        break;
                    case 0x06:
                        cxYy = 1;
                        break;

                    case 0x0B:
                        cxJsq = 1;
                        break;

                    case 0x0C:
                        cxJsq = 1;
                        cxJsy = 1;
                        break;
                    default:
                        break;
                }
                HandlerCanbus.update(19, new int[]{cxYy});
                HandlerCanbus.update(20, new int[]{cxJsy});
                HandlerCanbus.update(18, new int[]{cxJsq});

                HandlerCanbus.update(21, new int[]{data[offset + 7] & 0xFF});
                int iii8 = data[offset + 8] & 0xFF;
                // 0xFE and 0xFF are reported as -2 and -3, which keeps them apart from plain
                // readings 0 to 253.
                if (iii8 == 0xFE) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (iii8 == 0xFF) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else {
                    HandlerCanbus.update(27, new int[]{iii8});
                }

                int iii9 = data[offset + 9];
            }
            break;

            case 0x41: //雷达
                int RadarData;
                // Bytes 2 to 5, taken unsigned, are converted one by one and handed to radarRl,
                // radarRml, radarRmr and radarRr in that order.
                RadarData = Type1Xp1Data.CarGetRadarDistance31(data[offset + 2] & 0xff);
                HandlerMain.radarRl(RadarData);

                RadarData = Type1Xp1Data.CarGetRadarDistance31(data[offset + 3] & 0xff);
                HandlerMain.radarRml(RadarData);

                RadarData = Type1Xp1Data.CarGetRadarDistance31(data[offset + 4] & 0xff);
                HandlerMain.radarRmr(RadarData);
                RadarData = Type1Xp1Data.CarGetRadarDistance31(data[offset + 5] & 0xff);
                HandlerMain.radarRr(RadarData);
                break;

        }
    }

    /**
     * Runs on each ACC-on event: it puts CONTROL_CAR_ACCON on the one-second tick list and rearms
     * its countdown.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // Counts down from 5: the runs at 4, 3, 2 and 1 may write to the MCU, and the run that
            // reaches 0 takes itself off the tick list and resets the count for the next ACC on.
            Recvflag--;
            if (Recvflag > 0) {
                // The write happens only while ACC is still on and only for the two canbus IDs
                // below; any other ID just counts down.
                if (DataMain.sAccOn == 1) {
                    switch (DataCanbus.sCanbusId) {
                        case 721342:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 16);
                            break;
                        case 786878:
                            ToolkitDev.writeMcu(227, 2, 36, 2, 16);
                            break;
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }

        }
    };

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 0;
        HandlerCanbus.addSecondTick(mSendTime);
        // Registered with a second argument of 1; out() removes it through the same Runnable
        // reference.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        // No command is handled; every what value falls through.
        switch (what) {
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        // No query is answered; callers get null for every what.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int flag) throws RemoteException {
        // Replays the current DATA value for this code to the new callback; a code out of range is
        // ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    @Override
    public void out() {
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also removes the countdown, so a burst that is still running stops when the module is
        // switched out.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    /**
     * Runs every second from in() until out() and sends the current local hour and minute, plus a
     * 24-hour flag, to the MCU.
     */
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long times = time.toMillis(false) / 10000;
            // i becomes 1 when the system uses 24-hour time; it is sent as the ninth argument.
            boolean is24H = DateFormat.is24HourFormat(App.getInstance());
            int i = 0;
            if (is24H) {
                i = 1;
            }

            ToolkitDev.writeMcu(227, 10, -53, 0,
                    (byte) time.hour, (byte) time.minute, 0, 0,
                    i, 0, 0, 0, 0);
        }
    };
}
