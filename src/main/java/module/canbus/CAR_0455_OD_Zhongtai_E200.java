/*
 * Decodes frames from the car's CAN decoder and sends requests back to the MCU. onHandle switches
 * on the frame type byte and turns each payload into key events, radar distances, or numbered
 * values for HandlerCanbus.update and the module callbacks. in() subscribes to ACC-on events and
 * starts a once-per-second clock sync, and out() undoes both. The key fields carry a pressed key
 * from its press frame to its release frame. The ACC runnables share the Recvflag countdown to
 * resend the ACC state a fixed number of times.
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

public class CAR_0455_OD_Zhongtai_E200 extends CanbusBase {
    /**
     * Codes 99 to 106 carry the fields of frame 0x41, and U_CNT_MAX (107) is the exclusive upper
     * bound register() accepts, so any code from 0 to 106 can be queried.
     */
    public static final int U_CARINFO_BEGIN = 98;
    public static final int U_CARINFO_D41_D0_D1 = 99;
    public static final int U_CARINFO_D41_D10_B70 = 106;
    public static final int U_CARINFO_D41_D2_B70 = 100;
    public static final int U_CARINFO_D41_D3_B70 = 101;
    public static final int U_CARINFO_D41_D4_B70 = 102;
    public static final int U_CARINFO_D41_D5_D6 = 103;
    public static final int U_CARINFO_D41_D7_D8 = 104;
    public static final int U_CARINFO_D41_D9_B70 = 105;
    public static final int U_CNT_MAX = 107;

    int CanKey = 0;
    /**
     * Each row maps a raw key code from frame 0x20 to the key code passed to
     * HandlerAnalysis.keyEvent; the lookup is linear and the first matching row wins.
     */
    int[][] KeyCanKeyTable = { {0x01,0x07}, {0x02,0x08},{0x03,0x04},{0x04,0x03},{0x06,0x0c},
            {0x07,0x02},{0x09,0x12},{0x0a,0x1a},{0x0b,0x0d},{0x0c,0x05},{0x0d,0x06},
    };
    /**
     * Table row of the key currently held, or 0xff when none; it outlives a frame so that the
     * release reports the same key as the press.
     */
    int TemCanKey = 0xff;
    /**
     * Countdown shared by mAccOnOff and CONTROL_CAR_ACCON, giving how many ACC resends remain.
     */
    int Recvflag = 0;

    @Override
    public void onHandle(byte[] data, int start, int size) {
        // The byte at start selects the frame type; payload fields are read from start + 2 onward.
        switch (data[start]) {
            case 0x7F:
                HandlerCanbus.canbusVer(new String(data, start + 2, size - 2));
                break;

            // 按键
            case 0x20:
                int DirKeyCanKey =((data[start + 2]) & 0xFF);
                int KeyDownUp =((data[start + 3]) & 0xFF);
                CanKey = DirKeyCanKey & 0xFF;

                // If no row matches, i ends equal to the table length, so a press of an unknown
                // key sends nothing; e.g. raw 0x09 matches row 6 and a press sends keyEvent(0x12,
                // 0).
                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) TemCanKey = i;
                        break;
                    }
                }
                // A release (0x00) uses the stored row, not the key byte of this frame, so a
                // release frame carrying key 0x00 still releases the key pressed before; other
                // state values send no event.
                if ((KeyDownUp & 0xFF) == 0x01) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((KeyDownUp & 0xFF) == 0x00) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    // Cleared so a repeated release frame sends no second release event.
                    TemCanKey = 0xff;
                }
                break;

            case 0x28:
                int driver = data[start + 2] & 0xFF;

                // On left-hand drive bit 7 goes to code 2 and bit 6 to code 1; on right-hand drive
                // the two are swapped so that codes 1 and 2 follow the driver's side rather than
                // the raw bit.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{driver >> 7 & 1});
                    HandlerCanbus.update(1, new int[]{driver >> 6 & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{driver >> 6 & 1});
                    HandlerCanbus.update(1, new int[]{driver >> 7 & 1});
                }

                // Bits 5, 4 and 3 go to codes 4, 3 and 5; bits 0 to 2 are ignored.
                HandlerCanbus.update(4, new int[]{driver >> 5 & 1});
                HandlerCanbus.update(3, new int[]{driver >> 4 & 1});
                HandlerCanbus.update(5, new int[]{driver >> 3 & 1});
                break;

            case 0x29:
                byte back0 = data[start + 2];
                byte back1 = data[start + 3];
                // The two payload bytes are passed in reverse order, second byte first, along with
                // false and 0x15c2.
                HandlerCanbus.HandguijNew(back1, back0, false, 0x15c2);
                break;

            case (byte) 0x41:
                int temp0 = data[start + 2] & 0xFF;
                int temp1 = data[start + 3] & 0xFF;

                // Two bytes combine big-endian into one value, e.g. 0x01, 0x2C gives 300.
                HandlerCanbus.update(U_CARINFO_D41_D0_D1, new int[]{((temp0 << 8) & 0xFF00) | (temp1 & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D2_B70, new int[]{data[start + 4] & 0xFF});
                HandlerCanbus.update(U_CARINFO_D41_D3_B70, new int[]{data[start + 5] & 0xFF});
                HandlerCanbus.update(U_CARINFO_D41_D4_B70, new int[]{data[start + 6] & 0xFF});
                // The mask 0xFF00 strips the sign extension of the shifted signed byte, so 0xFF,
                // 0x10 gives 0xFF10 (65296) and not a negative number.
                HandlerCanbus.update(U_CARINFO_D41_D5_D6, new int[]{((data[start + 7] << 8) & 0xFF00) | (data[start + 8] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D7_D8, new int[]{((data[start + 9] << 8) & 0xFF00) | (data[start + 10] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D9_B70, new int[]{data[start + 11] & 0xFF});
                HandlerCanbus.update(U_CARINFO_D41_D10_B70, new int[]{data[start + 12] & 0xFF});
                break;

            case 0x7d:
                // Only subcommand 0x01 is handled: bits 3 and 4 go to the 360-view helper, and the
                // whole byte is sent on callback code 1049 tagged 11.
                switch(data[start + 2] & 0xFF) {
                    case 0x01:
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[start + 3] >> 3 & 0x01, data[start + 3] >> 4 & 0x01, 0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049,
                                new int[] {11, data[start + 3] & 0xFF}, null, null);
                        break;
                }
                break;

            // rear radar
            case 0x22:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 0xFF));
                break;

            // front radar, shown while not reversing when the values change
            case 0x23:
                int radfl = data[start + 2] & 0xFF;
                int radfml = data[start + 3] & 0xFF;
                int radfmr = data[start + 4] & 0xFF;
                int radfr = data[start + 5] & 0xFF;
                // All four sensors at zero hide the radar. Otherwise the radar is shown only while
                // not reversing and only if some reading differs from the previous frame, and the
                // radar tick is scheduled with radarnum set to 4.
                if (radfl == 0 && radfml == 0 && radfmr == 0 && radfr == 0) {
                    HandlerMain.radar(0);
                } else {
                    if (Type1Xp1Data.RadarFl != radfl || Type1Xp1Data.RadarFml != radfml || Type1Xp1Data.RadarFmr != radfmr || Type1Xp1Data.RadarFr != radfr) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 4;
                            HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                }

                // Stored after the comparison, so the next frame is compared with this one.
                Type1Xp1Data.RadarFl = radfl;
                Type1Xp1Data.RadarFml = radfml;
                Type1Xp1Data.RadarFmr = radfmr;
                Type1Xp1Data.RadarFr = radfr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 0xFF));
                break;

            case 0x24:
                int ParkState = data[start + 2] & 0xFF;
                int ParkMode = data[start + 3] & 0xFF;
                int ParkOperation = data[start + 4] & 0xFF;

                // Bits 7, 6, 5 and 3 go to codes 10 to 13, bit 2 to 63, bit 1 to 16 and bit 0 to
                // 65; bit 4 is ignored.
                HandlerCanbus.update(10, new int[]{ParkState >> 7 & 1});
                HandlerCanbus.update(11, new int[]{ParkState >> 6 & 1});
                HandlerCanbus.update(12, new int[]{ParkState >> 5 & 1});
                HandlerCanbus.update(13, new int[]{ParkState >> 3 & 1});

                HandlerCanbus.update(63, new int[]{ParkState >> 2 & 1});
                HandlerCanbus.update(65, new int[]{ParkState >> 0 & 1});
                HandlerCanbus.update(16, new int[]{ParkState >> 1 & 1});

                int UpPar = 0;
                int BodyPar = 0;
                int FootPar = 0;
                // Mode 1 sets body, 2 sets body and foot, 3 sets foot, 4 sets up and foot; any
                // other mode leaves all three at 0.
                switch (ParkMode) {
                    case 0x01:
                        BodyPar = 1;
                        break;
                    case 0x02:
                        BodyPar = 1;
                        FootPar = 1;
                        break;
                    case 0x03:
                        FootPar = 1;
                        break;
                    case 0x04:
                        UpPar = 1;
                        FootPar = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[]{UpPar});
                HandlerCanbus.update(19, new int[]{BodyPar});
                HandlerCanbus.update(20, new int[]{FootPar});

                int LeftRight = ParkOperation;
                HandlerCanbus.update(21, new int[]{LeftRight});

                // Code 27 gets -1 for 0, -2 for 0x01 to 0x25, and -3 from 0x26 up, e.g. 0x30 gives
                // -3.
                int speedvalue = (data[start + 5] & 0xFF);
                if (speedvalue == 0x00) {
                    HandlerCanbus.update(27, new int[]{-1});
                } else if (speedvalue < 0x26) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (speedvalue >= 0x26) {
                    HandlerCanbus.update(27, new int[]{-3});
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void in() {
        // Each ACC-on event restarts the resend countdown, and the second tick keeps the MCU clock
        // in sync.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendTime);

        // These capability flags tell the rest of the app which car features this decoder
        // provides.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 1;

        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;

        CANBUS_INFO.mExistRotating = 0;

        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;
    }

    @Override
    public void cmd(int updateCode, int[] ints, float[] floats, String[] strs) throws RemoteException {
        // Code 0 sends two ints under 0xc7 and code 1 sends one under 0x90; other codes, null
        // arrays and arrays that are too short send nothing.
        switch (updateCode) {
            case 0:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 2, ints[0], ints[1]);
                }
                break;

            case 1:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(0xe3, (byte) 0x90, 1, ints[0]);
                }
                break;

        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerCanbus.removeSecondTick(mSendTime);
        // Also stops the resend tick in case the countdown is still running.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Answers at once with the current stored value of the code; codes outside 0 to 106 get no
        // reply.
        if (updateCode >= 0 && updateCode < U_CNT_MAX)
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
    }

    // *****************************************************************************************
    // *****************************************************************************************
    //                                 Runnables   Begin
    // *****************************************************************************************
    private Runnable mSendTime = new Runnable() {
        public void run() {
            // Sends hour, minute, and 1 for 24-hour format or 0 otherwise under 0xc9.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte hour = (byte) t.hour;
            byte min = (byte) t.minute;

            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
            byte ver = (byte) (is24 ? 1 : 0);

            ToolkitDev.writeMcu(0xe3, 0xc9, 3, hour, min, ver);
        }
    };

    Runnable mAccOnOff = new Runnable() {
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            // Starting at 5 gives four resends, because the tick decrements before it tests.
            Recvflag = 5;
        }
    };

    // Resends the ACC state on each tick until Recvflag runs out
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        public void run() {
            // With Recvflag at 5 the ticks see 4, 3, 2 and 1 and send; the fifth tick sees 0,
            // removes itself and resets the counter to 5. While ACC is on, each send is followed
            // by 0x24 under 0x90.
            --Recvflag;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xe3, 0x90, 1, 0x24);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    // *****************************************************************************************
    //                                 Runnables   End
    // *****************************************************************************************
}
