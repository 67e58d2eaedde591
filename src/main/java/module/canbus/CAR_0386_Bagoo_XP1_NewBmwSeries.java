/*
 * Handles one vehicle's frames and also writes to the MCU through ToolkitDev.writeMcu. in()
 * registers a per-second clock sender and an ACC-on listener and sets presence flags by the high
 * canbus id; out() removes both, plus the ACC resend tick. onHandle works by the type byte at
 * datas[start]: 0x03 gives outside temperature and setting words, 0x04 settings and temperature
 * unit, and the other types doors, keys, seat heat, rear radar and frame 0x24. The unit from a
 * 0x04 frame is kept in tempunit and changes how later 0x03 frames are scaled. cmd forwards two-
 * or five-value commands to the MCU.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0386_Bagoo_XP1_NewBmwSeries extends CanbusBase {
    /**
     * Slot numbers for HandlerCanbus.update; register accepts only message numbers from 0 up to
     * but not including U_CNT_MAX.
     */
    public static final int U_SETTING_BEGIN = 7;
    public static final int U_SETTING_03D23 = 8;
    public static final int U_SETTING_03D45 = 9;
    public static final int U_SETTING_03D67 = 10;
    public static final int U_SETTING_04D0 = 11;
    public static final int U_SETTING_04D1 = 12;
    public static final int U_SETTING_04D2 = 13;
    public static final int U_SETTING_04D3 = 14;
    public static final int U_SETTING_04D4 = 15;
    public static final int U_SETTING_END = 16;
    public static final int U_CARINFO_BEGIN = 17;
    public static final int U_CARINFO_SEAT_HOT_LEFT = 18;
    public static final int U_CARINFO_SEAT_HOT_RIGHT = 19;
    public static final int U_CARINFO_RADAR_ONOFF = 20;
    public static final int U_CNT_MAX = 21;
    int CanKey = 0;

    int TemCanKey;

    /**
     * Column 0 is the key code from frame 0x06, and column 1 is the value handed to
     * HandlerAnalysis.keyEvent; the first matching row wins.
     */
    int[][] KeyCanKeyTable ={{1,7},
            {2,8},
            {3,2},
            {4,6},
            {5,4},
            {6,3},
            {7,13},
            {8,18}

    };
    /**
     * Copied from byte start+5 of frame 0x04, and 0 until such a frame arrives. A value of 0
     * selects steps of 5 for frame 0x03; anything else selects steps of 10 plus the 0x10000000
     * flag.
     */
    int tempunit=0;

    @Override
    public void in() {
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        // Ids other than 0 and 1 leave the presence flags as they were.
        if(DataCanbus.sCanbusId_H == 0){
            CANBUS_INFO.mExistDoor = 1;
            CANBUS_INFO.mExistCarVol = 1;
            CANBUS_INFO.mExistTempOut = 1;
            CANBUS_INFO.mExistCarUI = 1;
        }else if(DataCanbus.sCanbusId_H == 1){
            CANBUS_INFO.mExistDoor = 1;
            CANBUS_INFO.mExistCarVol = 0;
            CANBUS_INFO.mExistTempOut = 1;
            CANBUS_INFO.mExistCarUI = 0;
        }
    }

    @Override
    public void out() {
        // Each call removes the same field instance that in() or mAccOnOff registered, so these
        // must stay the objects that were added.
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                // At least two values are needed, otherwise nothing is sent; any extra values are
                // dropped.
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(0xE3, (byte) 0x85, 0x02, ints[0], ints[1]);
                }
                break;
            case 1:
                // At least five values are needed; they follow command byte 0x82 and count 5.
                if(ints != null && ints.length > 4) {
                    ToolkitDev.writeMcu(0xE3, (byte) 0x82, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback observer, int msg, int type) throws RemoteException {
        if (msg >= 0
                && msg < U_CNT_MAX) {
            ModuleCallbackList.update(observer, msg, new int[] { DataCanbus.DATA[msg]});
        }
    }

    @Override
    public void onHandle(byte[] datas, int start, int length) {
        switch(datas[start]) {
            case 0x03:
                byte byte0 = datas[start+4];
                byte byte1 = datas[start+5];
                byte byte2 = datas[start+6];
                byte byte3 = datas[start+7];
                byte byte4 = datas[start+8];
                byte byte5 = datas[start+9];

                int outData = 0;
                // Bytes start+2 and start+3 form a 16-bit big-endian value read as two's
                // complement, so 0xFFFE is -2 and 0x0014 is 20.
                int outSide = ((((int)datas[start+2])&0xFF)<<8) | (((int)datas[start+3])&0xFF);
                if(tempunit==0){
                if((outSide&0x8000) != 0) {
                    // With tempunit 0, -2 gives 1000 - 2*5 = 990, and 20 gives 1100.
                    outData = 1000 - (0x10000 - (outSide))*5;
                } else {
                    outData = 1000 + (outSide)*5;
                }
                }
                else {
                     if((outSide&0x8000) != 0) {
                    outData = 1000 - (0x10000 - (outSide))*10;
                } else {
                    outData = 1000 + (outSide)*10;
                }
                        // With a nonzero unit the scale is 10 and bit 28 is set, so 20 gives 1200
                        // | 0x10000000.
                        outData |=0x10000000|0x00000000;
                }
                HandlerMain.tempOut2(outData);
                // Each of the three setting words is big-endian, built from bytes start+4 to start+9.
                HandlerCanbus.update(U_SETTING_03D23, new int[]{(((int)byte0)&0xFF)<<8 | ((int)byte1)&0xFF});
                HandlerCanbus.update(U_SETTING_03D45, new int[]{(((int)byte2)&0xFF)<<8 | ((int)byte3)&0xFF});
                HandlerCanbus.update(U_SETTING_03D67, new int[]{(((int)byte4)&0xFF)<<8 | ((int)byte5)&0xFF});

            break;
            case 0x04:
                byte byte4001 = datas[start+2];
                byte byte4002 = datas[start+3];
                byte byte4003 = datas[start+4];
                byte byte4004 = datas[start+5];
                byte byte4005 = datas[start+6];
            // A 0x03 frame uses the unit from the most recent 0x04 frame, so the order in which
            // frames arrive affects its scaling.
            tempunit = byte4004&0xFF;
            HandlerCanbus.update(U_SETTING_04D0, new int[]{byte4001&0xFF});
            HandlerCanbus.update(U_SETTING_04D1, new int[]{byte4002&0xFF});
            HandlerCanbus.update(U_SETTING_04D2, new int[]{byte4003&0xFF});
            HandlerCanbus.update(U_SETTING_04D3, new int[]{byte4004&0xFF});
            HandlerCanbus.update(U_SETTING_04D4, new int[]{byte4005&0xFF});
            break;
            case 0x08://车门
                byte byteB01 = datas[start+2];
                if(DataCanbus.sDriverOnRight==0){
                    // byteB01 is a signed byte, but the & 1 after each shift still isolates the
                    // right bit for negative values. Bits 7 and 6 swap between slots 1 and 2 with
                    // sDriverOnRight.
                    HandlerCanbus.update(1,new int[]{byteB01>>7&1});
                    HandlerCanbus.update(2,new int[]{byteB01>>6&1});
                }
                else{
                    HandlerCanbus.update(1,new int[]{byteB01>>6&1});
                    HandlerCanbus.update(2,new int[]{byteB01>>7&1});
                }
                HandlerCanbus.update(3,new int[]{byteB01>>5&1});
                HandlerCanbus.update(4,new int[]{byteB01>>4&1});
                HandlerCanbus.update(5,new int[]{byteB01>>3&1});
                break;
            case 0x06:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                byte key_state = datas[start+2];
                byte key_data = datas[start+3];

                int CurCanKey;
                // CurCanKey ends at the matched row or at KeyCanKeyTable.length, and TemCanKey
                // keeps the last match for the release branch below.
                CanKey = key_state & 0xFF;
                for (CurCanKey = 0; CurCanKey < KeyCanKeyTable.length; CurCanKey++) {
                    if (CanKey == KeyCanKeyTable[CurCanKey][0]) {

                        if (CanKey != 0) {
                            TemCanKey = CurCanKey;
                        }
                        break;
                    }
                }

                // 0 = pressed, 1 = released
                if ((key_data & 0xFF) != 0) {

                    if (CurCanKey < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[CurCanKey][1], 0);
                    }
                } else {
                    if (CurCanKey <= KeyCanKeyTable.length) {
                        // The event with second argument 1 uses TemCanKey, so it names the last
                        // matched key even when this frame's code is not in the table.
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                }
                break;
            case 0x07:
                byte seatHot = datas[start+2];
                // A byte of 0x32 stores 3 in the left slot and 2 in the right; masking with 0xF
                // after the shift drops any sign extension.
                HandlerCanbus.update(U_CARINFO_SEAT_HOT_LEFT, new int[]{(seatHot>>4)&0xF});//主驾座椅加热
                HandlerCanbus.update(U_CARINFO_SEAT_HOT_RIGHT, new int[]{(seatHot>>0)&0xF});//副驾座椅加热
                HandlerCanbus.update(U_CARINFO_RADAR_ONOFF, new int[]{(datas[start+3]>>0)&1});//雷达开闭
                break;
            case 0x1C:
                if (DataCanbus.isAnalysisByServer()) {
                    // Four bytes from start+2 feed the four rear sensors in left-to-right order,
                    // each converted by Type1Xp1Data.CarGetRadarDistance55.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance55(datas[start+2]&0xFF));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance55(datas[start+3]&0xFF));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance55(datas[start+4]&0xFF));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance55(datas[start+5]&0xFF));
                }
                break;
            case 0x24:
                HandlerCanbus.HandguijNew5(datas[start + 2], 0, 0x80, true, 0x7F);
                break;
        }
    }

    // resends the ACC state to the MCU once per second until Recvflag runs out
    private Runnable CONTROL_CAR_ACCON = new Runnable() {
        public void run() {
            // The counter drops before the test, so starting from 5 the ACC state is sent four
            // times (at 4, 3, 2 and 1). On the fifth tick the runnable removes itself and resets
            // the counter to 5.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            // Each ACC notification adds the resend tick and restarts the count at 5.
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    /**
     * Both runnables above share this value as the countdown of remaining resends.
     */
    byte Recvflag = 0x5 ;

    // sends the current time whenever the minute changes
    private Runnable mSendTime = new Runnable() {

        // Holds the last minute number sent; the starting value of -1 makes the first tick always
        // send.
        private long mLastMillis = -1;

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();

            // The value is whole minutes since the epoch, so the frame goes out at most once per
            // minute.
            long millis = t.toMillis(false) / 1000 / 60;

            if (mLastMillis != millis) {
                mLastMillis = millis;
                byte data2 = (byte) (t.year - 2000);
                // Time.month counts from 0, hence the +1; the year is sent as its offset from 2000
                // in one byte.
                byte data3 = (byte) (t.month + 1);
                byte data4 = (byte) t.monthDay;
                byte data5 = (byte) t.hour;
                byte data6 = (byte) t.minute;
                // The payload order is hour, minute, month, day, year.
                ToolkitDev.writeMcu(0xE3, (byte) 0x83, 5, data5, data6, data3, data4, data2);
            }
        }
    };
}
