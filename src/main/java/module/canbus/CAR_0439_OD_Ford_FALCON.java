/*
 * Translates incoming CAN frames from a Ford protocol into local key events, radar distances,
 * outside temperature and numbered data slots, and sends the ACC state and a vehicle code to the
 * MCU. onHandle dispatches on the frame id at data[index] and reads payload bytes from data[index
 * + 2] onward. Most frames publish through HandlerCanbus.update into numbered slots; register
 * later replays a slot's current value from DataCanbus.DATA. in() subscribes to ACC-on events, and
 * each event starts a one-second tick that sends a short burst of MCU writes and then removes
 * itself; out() undoes both.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

/* 福特0439协议
 * */
public class CAR_0439_OD_Ford_FALCON extends CanbusBase{

    /**
     * Upper bound, exclusive, that register checks before indexing DataCanbus.DATA, so slots 0 to
     * 118 can be replayed.
     */
    public static final int U_CNT_MAX = 119; // 结束下标

    /**
     * Slots 99 to 112 take bits from frame 0x14 and slots 113 to 118 take the fields of frame
     * 0x15; the B suffixes follow the bits read, so B74 is payload bits 7 to 4.
     */
    public static final int U_CARSET_BEGIN      = 98; // 开始
    public static final int U_CARSET_LOCK_UNLOCK_B7 = 99;

    public static final int U_CARSET_LOCK_UNLOCK_B6 = 100;

    public static final int U_CARSET_LOCK_UNLOCK_B5     = 101;
    public static final int U_CARSET_LOCK_UNLOCK_B4    = 102;
    public static final int U_CARSET_LOCK_UNLOCK_B3        = 103;
    public static final int U_CARSET_LOCK_UNLOCK_B2        = 104;
    public static final int U_CARSET_LIGHT_B7        = 105;
    public static final int U_CARSET_LIGHT_B6        = 106;
    public static final int U_CARSET_LIGHT_B5          = 107;
    public static final int U_CARSET_LIGHT_B4 = 108;
    public static final int U_CARSET_LIGHT_B3    = 109;
    public static final int U_CARSET_LIGHT_B20 = 110;
    public static final int U_CARSET_LIGHT2_B74 = 111;
    public static final int U_CARSET_LIGHT2_B30 = 112;

    public static final int U_CARINFO_TRIPTIME_HOUR = 113;
    public static final int U_CARINFO_TRIPTIME_MUNITE = 114;
    public static final int U_CARINFO_AVG_FUEL = 115;
    public static final int U_CARINFO_INST_FUEL = 116;
    public static final int U_CARINFO_AVG_SPEED = 117;
    public static final int U_CARINFO_RANGE = 118;

    /**
     * Row in KeyCanKeyTable of the last recognised non-zero key code, or 0xFF when none is held; a
     * release frame uses it to pick which local key to let go.
     */
    int TemCanKey = 0xFF;

    /**
     * Raw CAN key code from the most recent 0x01 frame, shared with the switch that follows the
     * table lookup.
     */
    int CanKey = 0;
    // CAN按键码 -> 本地按键码
    int[][] KeyCanKeyTable = new int[][]{
            new int[]{0x01, 7},
            new int[]{0x02, 8},
            new int[]{0x03, 4},
            new int[]{0x04, 3},
            new int[]{0x07, 2},
            new int[]{0x14, 13},
            new int[]{0x15, 18},
            new int[]{0x34, 21},
            new int[]{0x35, 53},
            new int[]{0x37, 5},
            new int[]{0x3F, 25},
            new int[]{0x48, 29},
            new int[]{0x52, 3},
            new int[]{0x53, 4},
            new int[]{0x54, 11},
            new int[]{0x5A, 12},
            new int[]{0x5B, 64},
            new int[]{0x5C, 1},
            new int[]{0x5D, 6},
            new int[]{0x5F, 54},
            new int[]{0x60, 67},
            new int[]{0x61, 68},
            new int[]{0xF0, 7},
            new int[]{0xF1, 8},
    };

    /**
     * Countdown shared by mAccOnOff, which resets it, and CONTROL_CAR_ACCON, which decrements it
     * once per tick.
     */
    byte Recvflag=5;

    @Override
    public void onHandle(byte[] data, int index, int length) {
		switch (data[index])
        {

	        // Byte 2 is the CAN key code and byte 3 is either a press state (1 pressed, 0
	        // released) or, for 0xF0 and 0xF1, a step count.
	        case 0x01://按键
                int btn1, btn2;
                btn1 = data[index + 2] & 0xFF;
                btn2 = data[index + 3] & 0xFF;

                CanKey = btn1;
                // A linear search leaves i equal to the table length when the code is not found,
                // and later steps test i against that bound.
                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++)
                {
                    if (CanKey == KeyCanKeyTable[i][0])
                        break;
                }
                // A code of 0x00 never overwrites the remembered row, so a release frame carrying
                // code 0 still releases the key pressed earlier; pressing 0x14 finds row 5 and
                // sends key 13 down, then a frame with code 0 and state 0 sends key 13 up.
                if (i < KeyCanKeyTable.length && CanKey != 0x00)
                    TemCanKey = i;

                switch (CanKey)
                {
                    // Repeats the press btn2 times and then releases once; a count of 3 gives
                    // three presses of key 7 followed by one release.
                    case 0xF0:
                        for (i = 0; i < btn2; i ++)
                            HandlerAnalysis.keyEvent(7, 0);
                        HandlerAnalysis.keyEvent(7, 1);
                        break;

                    case 0xF1:
                        for (i = 0; i < btn2; i ++)
                            HandlerAnalysis.keyEvent(8, 0);
                        HandlerAnalysis.keyEvent(8, 1);
                        break;

                    default:
                        {
                            // A press uses the row just found by the search, while a release below
                            // uses the remembered row and then clears it so a second release frame
                            // sends nothing.
                            if(btn2 == 0x01)//按下
                            {
                                {
                                    if (i < KeyCanKeyTable.length)
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                                }
                            }
                            else if (btn2 == 0x00)//松开
                            {
                                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
                                {
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                                }
                                TemCanKey = 0xFF;
                            }
                        }
                        break;
                }
                break;
            case 0x02:
                // Bytes are signed, so each shift sign-extends; the mask afterwards keeps only the
                // intended bits. Slot 20 takes bit 5 alone, while slot 77 takes bits 7 to 5
                // together.
                HandlerCanbus.update(10, new int[]{data[index + 2] >> 7 & 0x01});
                HandlerCanbus.update(11, new int[]{data[index + 2] >> 6 & 0x01});
                HandlerCanbus.update(12, new int[]{data[index + 2] >> 5 & 0x01});
                HandlerCanbus.update(13, new int[]{data[index + 2] >> 3 & 0x01});
                HandlerCanbus.update(65, new int[]{data[index + 2] >> 1 & 0x01});
                HandlerCanbus.update(16, new int[]{data[index + 2] >> 0 & 0x01});
                HandlerCanbus.update(18, new int[]{data[index + 3] >> 7 & 0x01});
                HandlerCanbus.update(19, new int[]{data[index + 3] >> 6 & 0x01});
                HandlerCanbus.update(20, new int[]{data[index + 3] >> 5 & 0x01});
                HandlerCanbus.update(77, new int[]{data[index + 3] >> 5 & 0x07});
                HandlerCanbus.update(21, new int[]{data[index + 3] >> 0 & 0x0F});

             // 空调温度
                {
                    int val = data[index + 4] & 0xFF;
                    // 反转
					if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
						val = data[index + 5] & 0xFF;
					}
                    // Raw 0 is published as -2 and raw 254 as -3; every other byte value is passed
                    // through unchanged.
                    if(val == 0) {
                        HandlerCanbus.update(27, new int[]{-2});
                    } else if(val == 254) {
                        HandlerCanbus.update(27, new int[]{-3});
                    } else {
                        HandlerCanbus.update(27, new int[]{val});
                    }
                }
                {
                    int val = data[index + 5] & 0xFF;
                    // 反转
					if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
						val = data[index + 4] & 0xFF;
					}
                    if(val == 0) {
                        HandlerCanbus.update(28, new int[]{-2});
                    } else if(val == 254) {
                        HandlerCanbus.update(28, new int[]{-3});
                    } else {
                        HandlerCanbus.update(28, new int[]{val});
                    }
                }

                // Reads the low two bits of byte 5 whatever the property says, even though the
                // same byte also feeds a temperature slot.
                HandlerCanbus.update(53, new int[]{data[index + 5] >> 0 & 0x03});

                break;
            case 0x03://前雷达
                // The outer sensors go through CarGetRadarDistance34 and the two middle sensors
                // through CarGetRadarDistance53.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(data[index + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance53(data[index + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance53(data[index + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(data[index + 5] & 0xFF));

                break;
            case 0x04://后雷达

                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[index + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance53(data[index + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance53(data[index + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[index + 5] & 0xFF));

                break;
            case 0x0B:
            {
                int value = data[index + 2] & 0xff;
                // With sDriverOnRight at 0, bit 7 goes to slot 2 and bit 6 to slot 1; any other
                // value exchanges the two.
                if(DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{value >> 7 & 0x01});
                    HandlerCanbus.update(1, new int[]{value >> 6 & 0x01});
                } else {
                    HandlerCanbus.update(2, new int[]{value >> 6 & 0x01});
                    HandlerCanbus.update(1, new int[]{value >> 7 & 0x01});
                }

                HandlerCanbus.update(4, new int[]{value >> 5 & 0x01});
                HandlerCanbus.update(3, new int[]{value >> 4 & 0x01});

                HandlerCanbus.update(5, new int[]{value >> 3 & 0x01});
                HandlerCanbus.update(0, new int[]{value >> 2 & 0x01});
            }
                break;
            case 0x11:

                // Passes bytes 2 and 3 unmasked, as signed bytes, along with false and 4600.
                HandlerCanbus.HandguijNew(data[index + 2], data[index + 3], false, 4600);
                break;
            case 0x12://车外温度
            {
                int value = data[index + 2] & 0xFF;
                // Treats the byte as signed and reports 1000 plus ten times it; 0xFB (251) gives
                // 1000 - (256 - 251) * 10 = 950, and 0x19 (25) gives 1250.
                if((value & 0x80) != 0) {
                    value = 1000 -((256 - value) * 10);
                    HandlerMain.tempOut(value);
                } else {
                    HandlerMain.tempOut(1000 + value * 10);
                }
            }
            break;
            case 0x14:// 车辆设置
                HandlerCanbus.update(U_CARSET_LOCK_UNLOCK_B7, new int[]{data[index + 2] >> 7  & 0x01});
                HandlerCanbus.update(U_CARSET_LOCK_UNLOCK_B6, new int[]{data[index + 2] >> 6  & 0x01});

                HandlerCanbus.update(U_CARSET_LOCK_UNLOCK_B5, new int[]{data[index + 2] >> 5  & 0x01});
                HandlerCanbus.update(U_CARSET_LOCK_UNLOCK_B4, new int[]{data[index + 2] >> 4  & 0x01});
                HandlerCanbus.update(U_CARSET_LOCK_UNLOCK_B3, new int[]{data[index + 2] >> 3  & 0x01});
                HandlerCanbus.update(U_CARSET_LOCK_UNLOCK_B2, new int[]{data[index + 2] >> 2  & 0x01});


                HandlerCanbus.update(U_CARSET_LIGHT_B7, new int[]{data[index + 3] >> 7  & 0x01});
                HandlerCanbus.update(U_CARSET_LIGHT_B6, new int[]{data[index + 3] >> 6  & 0x01});

                HandlerCanbus.update(U_CARSET_LIGHT_B5, new int[]{data[index + 3] >> 5  & 0x01});
                HandlerCanbus.update(U_CARSET_LIGHT_B4, new int[]{data[index + 3] >> 4  & 0x01});
                HandlerCanbus.update(U_CARSET_LIGHT_B3, new int[]{data[index + 3] >> 3  & 0x01});
                HandlerCanbus.update(U_CARSET_LIGHT_B20, new int[]{data[index + 3] >> 0  & 0x07});

                HandlerCanbus.update(U_CARSET_LIGHT2_B74, new int[]{data[index + 4] >> 4  & 0x0F});
                HandlerCanbus.update(U_CARSET_LIGHT2_B30, new int[]{data[index + 4] >> 0  & 0x0F});
                break;
            case 0x15: // 行车电脑
                HandlerCanbus.update(U_CARINFO_TRIPTIME_HOUR, new int[]{data[index + 2] &0xff});
                HandlerCanbus.update(U_CARINFO_TRIPTIME_MUNITE, new int[]{data[index + 3] &0xff});
                // Combines two bytes high byte first; the 0xff00 mask removes sign extension from
                // the shift, so bytes 0x01 and 0x2C give 300 rather than a negative value.
                HandlerCanbus.update(U_CARINFO_AVG_FUEL, new int[]{((data[index + 4] <<8) &0xff00) | (data[index + 5] &0xff)});
                HandlerCanbus.update(U_CARINFO_INST_FUEL, new int[]{((data[index + 6] <<8) &0xff00) | (data[index + 7] &0xff)});
                HandlerCanbus.update(U_CARINFO_AVG_SPEED, new int[]{data[index + 8] &0xff});
                HandlerCanbus.update(U_CARINFO_RANGE, new int[]{((data[index + 9] <<8) &0xff00) | (data[index + 10] &0xff)});

                break;
            case 0x7d:
                // Only subcode 0x01 is handled; bits 3 and 4 of byte 3 go to the 360-view call,
                // then the whole byte is forwarded to callbacks under update code 0x0419 with 0x0B
                // in front.
                switch(data[index + 2] & 0xff) {
                    case 0x01:
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
                                data[index + 3] >> 3 & 0x01,
                                data[index + 3] >> 4 & 0x01, 0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x0419,
                                new int[] { 0x0B, data[index + 3] & 0xff }, null, null);
                        break;
                }
                break;
            case (byte) 0x7f:
                // Builds the version text from every byte after the first two of the frame,
                // decoded with the platform default charset.
                String verName = new String(data, index + 2, length - 2);
                HandlerCanbus.canbusVer(verName);
                break;
            default:
                break;
        }
    }

    /**
     * Registers the ACC handler and declares which information groups this protocol provides.
     */
    @Override
    public void in() {
        // 检测ACC状态
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        // 显示模块定义
        CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
        // 是否有车门信息
        CANBUS_INFO.mExistDoor = 1;
        // 是否有空调信息
        CANBUS_INFO.mExistAir = 1;
        // 是否有车外温度信息
        CANBUS_INFO.mExistTempOut = 0;
        // 是否拥有车载电台
        CANBUS_INFO.mExistCarRadio = 0;
        // 方向盘转动角度是否存在
        CANBUS_INFO.mExistRotating = 0;
        // 是否有空调控制
        CANBUS_INFO.mExistAirControl = 1;

    }

    /**
     * Each ACC-on notification schedules the one-second tick and resets the countdown, so a new
     * event restarts a full burst.
     */
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    // 每秒向MCU发送ACC状态, 共发送4次
    private Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // Decrementing before the test means a start of 5 sends on counts 4, 3, 2 and 1, and
            // on 0 the tick removes itself and resets the countdown.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(227, 0x81, 1, DataMain.sAccOn);
                // With ACC on, an extra write carries a code picked from sCanbusId_H; 0xCB and
                // 0xCD share code 5, 0xCC and 0xCE share code 6, and any unlisted id sends nothing
                // extra.
                if (DataMain.sAccOn == 1) {
                    switch (DataCanbus.sCanbusId_H) {
                        case 0xC7:
                            ToolkitDev.writeMcu(227, 0xF2, 1, 0x01);
                            break;
                        case 0xC8:
                            ToolkitDev.writeMcu(227, 0xF2, 1, 0x03);
                            break;
                        case 0xC9:
                            ToolkitDev.writeMcu(227, 0xF2, 1, 0x02);
                            break;
                        case 0xCA:
                            ToolkitDev.writeMcu(227, 0xF2, 1, 0x04);
                            break;
                        case 0xCB:
                        case 0xCD:
                            ToolkitDev.writeMcu(227, 0xF2, 1, 0x05);
                            break;
                        case 0xCC:
                        case 0xCE:
                            ToolkitDev.writeMcu(227, 0xF2, 1, 0x06);
                            break;
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

                Recvflag = 5;
            }

        }
    };

    /**
     * Removes the listener first so no new tick is scheduled, then cancels any tick still running.
     */
    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        // Codes 0 and 1 forward ints[0] and ints[1] to the MCU with subcommands 131 and 130, so
        // ints needs at least two elements; other codes are ignored.
        switch (cmdCode)
        {
            case 0:
                ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        // No value is served here, so every request returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback,
                         int updateCode, int update) throws RemoteException {
        // Replays the current stored value to a new callback so it starts in sync; codes outside 0
        // to 118 are silently ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX)
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
    }
}
