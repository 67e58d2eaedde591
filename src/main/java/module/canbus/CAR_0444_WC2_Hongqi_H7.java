/*
 * Decodes frames from a CAN box and sends commands and a clock update back through
 * ToolkitDev.writeMcu. onHandle dispatches on the byte at data[dataOff + 1]. Key frames become
 * HandlerAnalysis key events. Climate, settings and tire frames are unpacked into numbered values
 * through HandlerCanbus.update, and radar frames go to HandlerMain. in registers an ACC-on
 * listener and a per-second clock sender, and out removes both plus the ACC-on retry tick, so the
 * two must be called as a pair. register hands a callback the current DataCanbus.DATA entry for
 * any ID below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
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

public class CAR_0444_WC2_Hongqi_H7 extends CanbusBase {
    /**
     * Each ID name gives the frame type, the payload byte and the bit range. D0 is data[dataOff +
     * 2] and B32 means bits 3..2, matching how onHandle extracts each field.
     */
    public static final int U_CARSET_D61_D0_B0 = 100;
    public static final int U_CARSET_D61_D0_B1 = 99;
    public static final int U_CARSET_D61_D0_B32 = 98;
    public static final int U_CARSET_D61_D0_B64 = 118;
    public static final int U_CARSET_D61_D0_B7 = 117;
    public static final int U_CARSET_D61_D1_B0 = 104;
    public static final int U_CARSET_D61_D1_B1 = 103;
    public static final int U_CARSET_D61_D1_B2 = 102;
    public static final int U_CARSET_D61_D1_B3 = 101;
    public static final int U_CARSET_D61_D1_B4 = 116;
    public static final int U_CARSET_D61_D1_B65 = 120;
    public static final int U_CARSET_D61_D1_B7 = 119;
    public static final int U_CARSET_D61_D2_B70 = 105;
    public static final int U_CARSET_D61_D3_D4 = 106;
    public static final int U_CARSET_D61_D5_D6 = 107;
    public static final int U_CARSET_D61_D7_B0 = 127;
    public static final int U_CARSET_D61_D7_B1 = 126;
    public static final int U_CARSET_D61_D7_B2 = 125;
    public static final int U_CARSET_D61_D7_B3 = 124;
    public static final int U_CARSET_D61_D7_B54 = 123;
    public static final int U_CARSET_D61_D7_B6 = 122;
    public static final int U_CARSET_D61_D7_B7 = 121;
    public static final int U_CARSET_D62_D0_B30 = 128;
    public static final int U_CARSET_D62_D0_B4 = 129;
    public static final int U_CARSET_D62_D0_B65 = 131;
    public static final int U_CARSET_D62_D0_B7 = 130;
    public static final int U_CARSET_D62_D1_B10 = 136;
    public static final int U_CARSET_D62_D1_B2 = 135;
    public static final int U_CARSET_D62_D1_B3 = 134;
    public static final int U_CARSET_D62_D1_B4 = 133;
    public static final int U_CARSET_D62_D1_B5 = 132;
    public static final int U_CARTIRE_D48_D2_B70 = 108;
    public static final int U_CARTIRE_D48_D3_B70 = 109;
    public static final int U_CARTIRE_D48_D4_B70 = 110;
    public static final int U_CARTIRE_D48_D5_B70 = 111;
    public static final int U_CARTIRE_D48_D6_B70 = 112;
    public static final int U_CARTIRE_D48_D7_B70 = 113;
    public static final int U_CARTIRE_D48_D8_B70 = 114;
    public static final int U_CARTIRE_D48_D9_B70 = 115;
    /**
     * Exclusive upper bound checked by register; every ID above, and each raw ID used for the 0x31
     * frame, is below it.
     */
    public static final int U_CNT_MAX = 137;

    /**
     * Last key code received, kept unsigned (0 to 255).
     */
    int CanKey = 255;
    /**
     * Index into KeyCanKeyTable of the key waiting for its release, or 0xff when no key is
     * pending.
     */
    int TemCanKey = 0xff;
    /**
     * Column 0 is the incoming key code and column 1 the code passed to HandlerAnalysis.keyEvent;
     * lookup is linear and codes not listed produce no press event.
     */
    int[][] KeyCanKeyTable = {
        {1, 7},
        {2, 8},
        {3, 12},
        {4, 13},
        {5, 18},
        {6, 26},

        {8, 3},
        {9, 4},

        {12, 2},
    };

    /**
     * Scheduled on the second tick by in; it reads the local time afresh on every run.
     */
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // 1 when the system uses 24-hour format, otherwise 0.
            byte is24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance())?1:0);
            byte hour = (byte) t.hour;
            byte minute = (byte) t.minute;
            byte b7 = (byte) 0;
            byte b8 = (byte) 0;
            byte b9 = (byte) 0;
            byte b10 = (byte) 0;

            byte b11 = 0;
            byte b12 = 0;
            byte b13 = 0;
            // Only hour, minute and the 24-hour flag carry data, and every other field is sent as
            // zero. As in every writeMcu call in this class, the second argument equals the number
            // of values after the third, ten here.
            ToolkitDev.writeMcu(227, 10, -53, b11, hour, minute, b7, b8, is24Hour, b9, b10,
                                b12, b13);
        }
    };

    /**
     * Payload bytes start at dataOff + 2. Cases compare against a signed byte, so type values
     * above 0x7F need a byte cast as in the 0xf0 case, and unknown types are ignored. Callers must
     * supply frames long enough for the fixed offsets each case reads, up to dataOff + 11 for
     * 0x48.
     */
    public void onHandle(byte[] data, final int dataOff, int dataSize) {
        switch (data[dataOff + 1]) {
        case (byte) (0xf0 & 0xff):
            // The version text is every byte after the type byte, decoded with the platform
            // default charset.
            HandlerCanbus.canbusVer(new String(data, dataOff + 2, dataSize - 2));
            break;
        case 17: {
            byte keyCode = data[dataOff + 4];
            byte keyState = data[dataOff + 5];
            CanKey = keyCode & 0xff;
            int i = 0;
            // After the loop, i is the matching row or KeyCanKeyTable.length when the code is not
            // listed.
            while (i < KeyCanKeyTable.length) {
                if (CanKey != KeyCanKeyTable[i][0]) {
                    i++;
                } else {
                    int temp = i;
                    if (CanKey != 0)
                        TemCanKey = temp;
                    break;
                }
            }
            // A press sends the down event at once, but only for a listed code.
            if (((keyState) & 0xff) == 1) {
                if (i < KeyCanKeyTable.length) {
                    // 先立即发出down事件
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                }
            } else if (((keyState) & 0xff) == 0) {
                // The up event uses TemCanKey, which the lookup sets when the release frame's code
                // is listed and otherwise still holds the pressed key. Example: a press with code
                // 4 sets TemCanKey to 3 and sends 13 down; a release with code 0 matches nothing,
                // so 13 up is sent.
                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                }
                // Clearing the index means a repeated release frame sends no second up event.
                TemCanKey = 0xff;
            }

            // Bytes 9 and 8 are passed unsigned in that order on every key frame, whatever the key
            // state.
            HandlerCanbus.HandguijNew(data[dataOff + 9] & 0xff, data[dataOff + 8] & 0xff, true, 540);
            break;
        }
            case (byte)(0x31&0xff):
            {
                int b2 = data[dataOff + 2] & 0xff;
                int b3 = data[dataOff + 3] & 0xff;
                int b4 = data[dataOff + 4] & 0xff;
                int b5 = data[dataOff + 5] & 0xff;
                int airflowMode = data[dataOff + 6] & 0xff;
                int b7 = data[dataOff + 7] & 0xff;
                // Each field is shifted then masked, so neighbouring bits never leak in; two-bit
                // fields give 0 to 3.
                HandlerCanbus.update(10, new int[] {b2 >> 6 & 0x01});
                HandlerCanbus.update(13, new int[] {b2 >> 3 & 0x01});
                HandlerCanbus.update(62, new int[] {b2 >> 2 & 0x01});
                HandlerCanbus.update(80, new int[] {b3 >> 7 & 0x01});
                HandlerCanbus.update(11, new int[] {b3 >> 6 & 0x01});
                HandlerCanbus.update(35, new int[] {b3 >> 5 & 0x01});
                HandlerCanbus.update(12, new int[] {b3 >> 4 & 0x01});
                HandlerCanbus.update(15, new int[] {b4 >> 4 & 0x01});
                HandlerCanbus.update(16, new int[] {b4 >> 5 & 0x01});
                HandlerCanbus.update(29, new int[] {b4 >> 0 & 0x03});
                HandlerCanbus.update(30, new int[] {b4 >> 2 & 0x03});
                HandlerCanbus.update(31, new int[] {b5 >> 4 & 0x03});
                HandlerCanbus.update(32, new int[] {b5 >> 6 & 0x03});
                int win=0,body=0,foot=0;//气流模式
                // The airflow code maps to three flags; any code not listed, such as 0, clears all
                // three.
                switch(airflowMode){
                    case 3:
                        foot=1;
                        break;
                    case 5:
                        foot=1;
                        body=1;
                        break;
                    case 6:
                        body=1;
                        break;
                    case 11:
                        win=1;
                        break;
                    case 12:
                        win=1;
                        foot=1;
                        break;
                }
                HandlerCanbus.update(18, new int[] {win});
                HandlerCanbus.update(19, new int[] {body});
                HandlerCanbus.update(20, new int[] {foot});
                HandlerCanbus.update(21, new int[] {b7 & 0xFF});
                int tempLeft=data[dataOff + 8] & 0xff;
                int tempRight=data[dataOff + 9] & 0xff;
                // The property defaults to false; when true the left and right bytes swap before
                // encoding.
                boolean state = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if(state){
                    tempLeft = data[dataOff + 9] & 0xff;
                    tempRight = data[dataOff + 8] & 0xff;
                }
                // 0xFE and 0xFF become -2 and -3; other raw values are multiplied by 5, so raw 44
                // gives 220.
                if (tempLeft == 0xFE)
                    HandlerCanbus.update(27, new int[] {-2});
                else if (tempLeft == 0xFF)
                    HandlerCanbus.update(27, new int[] {-3});
                else
                    HandlerCanbus.update(27, new int[] {tempLeft * 5});
                if (tempRight == 0xFE)
                    HandlerCanbus.update(28, new int[] {-2});
                else if (tempRight == 0xFF)
                    HandlerCanbus.update(28, new int[] {-3});
                else
                    HandlerCanbus.update(28, new int[] {tempRight*5});
            }
            break;//温度
            case (byte) 97:
            {
            	// Payload bytes are signed, but masking after the shift removes sign extension:
            	// 0x80 >> 7 & 0x01 gives 1.
            	HandlerCanbus.update(U_CARSET_D61_D0_B32, new int[] {data[dataOff + 2] >> 2 & 0x03});
				HandlerCanbus.update(U_CARSET_D61_D0_B1, new int[] {data[dataOff + 2] >> 1 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D0_B0, new int[] {data[dataOff + 2] >> 0 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D1_B4, new int[] {data[dataOff + 3] >> 4 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D1_B3, new int[] {data[dataOff + 3] >> 3 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D1_B2, new int[] {data[dataOff + 3] >> 2 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D1_B1, new int[] {data[dataOff + 3] >> 1 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D1_B0, new int[] {data[dataOff + 3] >> 0 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D2_B70, new int[] {data[dataOff + 4] >> 0 & 0xff});
				// A big-endian 16-bit value. The high byte is masked to 0xff00 to drop sign
				// extension, so bytes 0x01 and 0x2C give 300.
				HandlerCanbus.update(U_CARSET_D61_D3_D4, new int[] {((data[dataOff + 5] << 8) & 0xff00)
						| (data[dataOff + 6] & 0xff)});
				HandlerCanbus.update(U_CARSET_D61_D5_D6, new int[] {((data[dataOff + 7] << 8) & 0xff00)
						| (data[dataOff + 8] & 0xff)});
				HandlerCanbus.update(U_CARSET_D61_D0_B7, new int[] {data[dataOff + 2] >> 7 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D0_B64, new int[] {data[dataOff + 2] >> 4 & 0x07});
				HandlerCanbus.update(U_CARSET_D61_D1_B7, new int[] {data[dataOff + 3] >> 7 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D1_B65, new int[] {data[dataOff + 3] >> 5 & 0x03});
				HandlerCanbus.update(U_CARSET_D61_D7_B7, new int[] {data[dataOff + 9] >> 7 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D7_B6, new int[] {data[dataOff + 9] >> 6 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D7_B54, new int[] {data[dataOff + 9] >> 4 & 0x03});
				HandlerCanbus.update(U_CARSET_D61_D7_B3, new int[] {data[dataOff + 9] >> 3 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D7_B2, new int[] {data[dataOff + 9] >> 2 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D7_B1, new int[] {data[dataOff + 9] >> 1 & 0x01});
				HandlerCanbus.update(U_CARSET_D61_D7_B0, new int[] {data[dataOff + 9] >> 0 & 0x01});
            }
            break;
            case (byte) 98: {
				HandlerCanbus.update(U_CARSET_D62_D0_B4, new int[] {data[dataOff + 2] >> 4 & 0x01});
				HandlerCanbus.update(U_CARSET_D62_D0_B30, new int[] {data[dataOff + 2] >> 0 & 0x0f});
				HandlerCanbus.update(U_CARSET_D62_D0_B7, new int[] {data[dataOff + 2] >> 7 & 0x01});
				HandlerCanbus.update(U_CARSET_D62_D0_B65, new int[] {data[dataOff + 2] >> 5 & 0x03});
				HandlerCanbus.update(U_CARSET_D62_D1_B5, new int[] {data[dataOff + 3] >> 5 & 0x01});
				HandlerCanbus.update(U_CARSET_D62_D1_B4, new int[] {data[dataOff + 3] >> 4 & 0x01});
				HandlerCanbus.update(U_CARSET_D62_D1_B3, new int[] {data[dataOff + 3] >> 3 & 0x01});
				HandlerCanbus.update(U_CARSET_D62_D1_B2, new int[] {data[dataOff + 3] >> 2 & 0x01});
				HandlerCanbus.update(U_CARSET_D62_D1_B10, new int[] {data[dataOff + 3] >> 0 & 0x03});
			}
			break;
        case (byte)(0x41&0xff):
        {
            // Rear readings are bytes 2 to 5. The outer sensors go through CarGetRadarDistance34
            // and the inner ones through CarGetRadarDistance; the front uses the same split.
            int sRl = data[dataOff + 2] & 0xff;
            int sRml = data[dataOff + 3] & 0xff;
            int sRmr = data[dataOff + 4] & 0xff;
            int sRr = data[dataOff + 5] & 0xff;
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(sRl));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(sRml));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(sRmr));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(sRr));
            int sFl = (data[dataOff + 6]) & 0xff;
            int sFml = (data[dataOff + 7]) & 0xff;
            int sFmr = (data[dataOff + 8]) & 0xff;
            int sFr = (data[dataOff + 9]) & 0xff;
            // All four front bytes at 0xff send radar(0).
            if(sFl ==0xff &&  sFml==0xff && sFmr==0xff&&sFr==0xff){
                HandlerMain.radar(0);
            }else if(Type1Xp1Data.RadarFl!=sFl || Type1Xp1Data.RadarFml!=sFml || Type1Xp1Data.RadarFmr!=sFmr || Type1Xp1Data.RadarFr!=sFr){
                if(DataMain.sHostBackcar==0){
                    HandlerMain.radar(1);//雷达前显
                    Type1Xp1Data.radarnum=4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
            }
            // Stored after the comparison; storing first would make the change test always false.
            Type1Xp1Data.RadarFl =sFl;
            Type1Xp1Data.RadarFml=sFml;
            Type1Xp1Data.RadarFmr=sFmr;
            Type1Xp1Data.RadarFr =sFr;
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(sFl));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(sFml));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(sFmr));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(sFr));
            break;
        }
		case (byte) 0x48:
			// Bytes dataOff + 4 to dataOff + 11 go unsigned to IDs 108 to 115 in order.
			int value0 = data[dataOff + 4] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D2_B70, new int[] {value0});
			int value1 = data[dataOff + 5] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D3_B70, new int[] {value1});
			int value2 = data[dataOff + 6] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D4_B70, new int[] {value2});
			int value3 = data[dataOff + 7] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D5_B70, new int[] {value3});
			int value4 = data[dataOff + 8] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D6_B70, new int[] {value4});
			int value5 = data[dataOff + 9] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D7_B70, new int[] {value5});
			int value6 = data[dataOff + 10] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D8_B70, new int[] {value6});
			int value7 = data[dataOff + 11] & 0xFF;
			HandlerCanbus.update(U_CARTIRE_D48_D9_B70, new int[] {value7});
			break;
        }
    }

    public void in() {
        CANBUS_INFO.mAppShow = new String[] {
            "com.valdetra.canbus",
        };

        // 显示车门
        CANBUS_INFO.mExistDoor = 0x01;
        // 显示空调
        CANBUS_INFO.mExistAir = 0x01;
        CANBUS_INFO.mExistTempOut = 0x00;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mNewExistAir_SP = 0;
        CANBUS_INFO.mExistAirControl = 1;

        // Each ACC-on notification starts the retry countdown through mAccOnOff, and mSendTime
        // starts the periodic clock write.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendTime);

    }

    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also removes the retry tick in case its countdown is still running.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);
    }

    /**
     * Countdown of remaining CONTROL_CAR_ACCON runs, reset to 5 by each ACC-on and when the
     * countdown ends.
     */
    int Recvflag = 0;

    Runnable mAccOnOff = new Runnable() {
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);

            // Set after adding the tick; an ACC-on during a countdown restarts it at 5.
            Recvflag = 5;
        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {

            // Decrements before testing. From 5 the runs see 4, 3, 2 and 1 and write, and the
            // fifth sees 0, removes itself and resets to 5. A run with DataMain.sAccOn not 1 still
            // uses up one count.
            Recvflag--;
            if(Recvflag>0){

                if (DataMain.sAccOn == 1) {
                       ToolkitDev.writeMcu(227, 3, 106, 5, 1, 98);
                    // Only these two sCanbusId values get the extra write; any other ID gets just
                    // the first one.
                    switch (DataCanbus.sCanbusId) {
                        case 3604924:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 0x32);
                            break;
                        case 5702076:
                            ToolkitDev.writeMcu(227, 2, 36, 2, 0x32);
                            break;
                    }
                }

            }else{
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

                Recvflag=5;
            }

        }
    };

    public void cmd(int what, int[] ints, float[] floats, String[] strings)
    throws RemoteException {
        // what 0 to 3 need ints holding at least 4, 1, 2 and 2 values, or an
        // ArrayIndexOutOfBoundsException is thrown; other values are ignored.
        switch (what) {
        case 0: {
            ToolkitDev.writeMcu(227, 4, 0x6F, ints[0], ints[1], ints[2], ints[3]);
            break;
        }
        case 1: {
            // Same leading values as the ACC-on write, with the caller's value in place of 98.
            ToolkitDev.writeMcu(227, 3, 106, 5, 1, ints[0]);
            break;
        }
        case 2:
            ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
            break;
        case 3:
            ToolkitDev.writeMcu(227, 2, 154, ints[0], ints[1]);
            break;
        }
    }

    public ModuleObject get(int what, int[] ints, float[] floats,
                            String[] strings) throws RemoteException {
        switch (what) {
        default:
            break;
        }
        // Returns null for every what.
        return null;
    }

    public void register(IModuleCallback cb, int what, int param)
    throws RemoteException {
        // Out-of-range IDs are ignored silently. param is unused, and the callback gets the
        // currently stored value at once.
        if (what < 0 || what >= U_CNT_MAX) {
            return;
        }
        ModuleCallbackList.update(cb, what, new int[] {
                                      DataCanbus.DATA[what]
                                  });
    }
}
