/*
 * Adapts one vehicle's CAN frames and settings commands to the module framework. onHandle picks a
 * frame by the byte after start and decodes it into values sent through HandlerCanbus.update,
 * radar distances sent to HandlerMain, and key events sent to HandlerAnalysis. cmd checks and
 * clamps caller values, then writes them to the MCU through ToolkitDev.writeMcu, in most cases via
 * settings. The trip and per-minute fuel arrays are filled by onHandle and replayed by register to
 * a new listener, while other codes are replayed from DataCanbus.DATA. TemCanKey carries a pressed
 * key from one frame to the next so that its release can be reported.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0109_WC2_Corolla extends CanbusBase {

    public static final int U_FEEDBACK_LAMP_ENABLED = 124;//回馈灯是否开启
    public static final int U_AUTO_AC_ENABLED = 105;
    public static final int U_VALID_VENTILATION_ENABLED = 106;
    public static final int U_REMOTE_2PRESS_UNLOCK = 107;
    public static final int U_SENSITIVITY_OPEN_BIGLAMP = 108;
    public static final int U_2TIMES_KEY_UNLOCK = 109;
    public static final int U_UNLOCK_BY_DRIVERS_DOOR_OPEN = 110;
    public static final int U_LOCK_UNLOCK_LAMP_FLASH = 111;
    public static final int U_UNLOCK_BY_SMART_DOOR = 112;
    public static final int U_SMARTLOCK_AND_ONE_KEY_BOOT = 113;
    public static final int U_CUR_TRIP_OIL_EXPEND = 114;
    public static final int U_TRIP_OIL_EXPEND = 115;
    public static final int U_LAST_N_MINUTE_OIL_EXPEND = 116;
    public static final int U_OPTIMAL_OIL_EXPEND = 117;
    public static final int U_SHOW_RADAR = 118;
    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 123;
    public static final int U_RADAR_VOL = 119;
    public static final int U_RADAR_DISTANCE = 120;
    public static final int U_FRONT_RADAR_DISTANCE = 121;
    public static final int U_REAR_RADAR_DISTANCE = 122;
    //自适应车速锁车
    public static final int U_AUTOLOCK_BY_SPEED = 102;
    public static final int U_AUTOLOCK_BY_SHIFT_FROM_P = 103;
    public static final int U_AUTOLOCK_BY_SHIFT_TO_P = 104;
    public static final int U_CUR_OIL_EXPEND = 98;
    public static final int U_DRIVING_MILEAGE = 99;
    public static final int U_DRIVING_TIME = 100;//当前行驶时长
    public static final int U_AVERAGE_SPEED = 99;//平均车速
    public static final int U_CLOSE_INSIDELAMP_TIME = 101;
    /**
     * Upper bound for register: any update code below 0 or at or above 125 is ignored there.
     */
    public static final int U_CNT_MAX = 125;
    /**
     * Row index into KeyCanKeyTable of the last non-zero key that matched, or 255 when no key is
     * held; it is reset to 255 after each release.
     */
    int TemCanKey = 255;
    /**
     * Cache of the five trip-segment fuel entries, each stored as {segment index, value}; a slot
     * stays null until an 0x16 frame updates it.
     */
    private int[][] mTripoilexpend = new int[5][];
    /**
     * Cache of the thirty per-minute fuel entries, in the same {index, value} form as the trip
     * cache.
     */
    private int[][] mMinuteoilexpend = new int[30][];
    /**
     * Raw key code from the most recent 0x11 frame, read only when decoding is done by the server.
     */
    int CanKey =0xFF;
    /**
     * Column 0 is the raw key byte and column 1 is the code passed to HandlerAnalysis.keyEvent;
     * for example, raw 12 is reported as 2.
     */
    int[][] KeyCanKeyTable = new int[][]{
            {1, 7},
            {2, 8},
            {3,-1},
            {4,12},
            {5,18},
            {6,26},
            {7,-1},
            {8,27},
            {9,28},
            {12, 2},
            {13, 3},
            {14, 4},
            {15,29},
            {16, 6}
    };

    @Override
    public void in(){
        // Capability flags read by the shared canbus code: door, air and outside temperature data
        // exist, rotation does not.
        CANBUS_INFO.mExistDoor = 0x01;
        CANBUS_INFO.mExistAir = 0x01;
        CANBUS_INFO.mExistTempOut = 0x01;
        CANBUS_INFO.mExistRotating = 0x00;
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
    }

    @Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)  throws RemoteException {
		// A null or empty ints array makes codes 9 to 12, 17 and 18 do nothing, and codes with no
		// case are ignored. The clamped value is written back into the caller's array before it is
		// sent.
		switch (cmdCode) {
            case 9:
                if(ints!= null && ints.length >0){
                    // Any non-zero value is sent as 1, so 5 becomes 1 and 0 stays 0.
                    if(ints[0] !=0){
                        ints[0] = 1;
                    }
                    settings((byte)0x6A,(byte)0x04,(byte)ints[0]);
                }
                break;
            case 10:
                if(ints!= null && ints.length >0){
                    if(ints[0] !=0){
                        ints[0] = 1;
                    }
                    settings((byte)0x6A,(byte)0x05,(byte)ints[0]);
                }
                break;
            case 11:
                if(ints!= null && ints.length >0){
                    // Clamped to 0..4 before the byte cast, so -2 is sent as 0 and 7 as 4.
                    if(ints[0] <0){
                        ints[0] = 0;
                    }else if(ints[0] >4){
                        ints[0] = 4;
                    }
                    settings((byte)0x6C,(byte)0x04,(byte)ints[0]);
                }
                break;
            case 12:
                if(ints!= null && ints.length >0){
                    // Same clamping as the case above but with a range of 0..3.
                    if(ints[0] <0){
                        ints[0] = 0;
                    }else if(ints[0] >3){
                        ints[0] = 3;
                    }
                    settings((byte)0x6C,(byte)0x05,(byte)ints[0]);
                }
                break;
            case 13:
                // Codes 13 to 16 ignore ints and send fixed frames; 13 and 14 differ only in the
                // sixth value (2 or 1), as do 15 and 16.
                ToolkitDev.writeMcu(0xE3,4,27,3,1,2,255);
                break;
            case 14:
                ToolkitDev.writeMcu(0xE3,4,27,3,1,1,255);
                break;
            case 15:
                ToolkitDev.writeMcu(0xE3,4,27,2,2,2,255);
                break;
            case 16:
                ToolkitDev.writeMcu(0xE3,4,27,2,2,1,255);
                break;
            case 17:
                if(ints!= null && ints.length >0){
                    if(ints[0] !=0){
                        ints[0] = 1;
                    }
                    settings((byte)0x6A,(byte)0x02,(byte)ints[0]);
                }
                break;
            case 18:
                if(ints!= null && ints.length >0){
                    if(ints[0] !=0){
                        ints[0] = 1;
                    }
                    settings((byte)0x6A,(byte)0x03,(byte)ints[0]);
				}
                break;
		}
    }

    private void settings(byte id,byte head, byte msg){
        // Every settings write shares the same two leading values, followed by the id, the
        // sub-item and the value bytes.
        ToolkitDev.writeMcu(0xe3, 2, id, head, msg);
    }

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No query is answered; every cmdCode returns null.
		return null;
	}

	@Override
    public void out(){
    }

    //车身广播处理函数
	@Override
	public  void onHandle(byte[] data, int start, int length) {
        // Byte start+1 is the frame type; frame types with no case here are ignored.
        switch (data[start + 1]) {
            case (byte) 0xE8:
                if (DataCanbus.isAnalysisByServer()) {
                    // Any non-zero byte at start+5 is reported as 1.
                    if ((data[start + 5] & 0xFF) != 0) {
                        HandlerCanbus.ArmBackCar(1);
                    } else {
                        HandlerCanbus.ArmBackCar(0);
                    }
                }
                break;
            case (byte) 0xF0:
                // Text from offset start+2 up to the end of the frame, decoded with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
                break;
            case (byte) 0x11:
                // The byte is sign-extended, but each value shifts and masks a single bit, so
                // every result is 0 or 1.
                int tem = data[start + 6];
                HandlerCanbus.update(5, new int[]{((tem >> 3)&1)});
                HandlerCanbus.update(3, new int[]{((tem >> 4)&1)});
                HandlerCanbus.update(4, new int[]{((tem >> 5)&1)});
                // With the driver on the right, bits 6 and 7 swap, so bit 6 goes to code 2 and bit
                // 7 to code 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{((tem >> 6)&1)});
                    HandlerCanbus.update(2, new int[]{((tem >> 7)&1)});
                } else {
                    HandlerCanbus.update(2, new int[]{((tem >> 6)&1)});
                    HandlerCanbus.update(1, new int[]{((tem >> 7)&1)});
                }
                if (DataCanbus.isAnalysisByServer()) {
                    CanKey = (data[start + 4] & 0xFF);
                    int wheel = (data[start + 5] & 0xFF);
                    int i = 0;
                    // When no row matches, the loop ends with i equal to the table length, and
                    // that stops a press from being reported.
                    for ( i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0) TemCanKey = i;
                            break;
                        }
                    }
                    // A non-zero wheel byte reports a press (0) for the matched key. A zero byte
                    // reports a release (1) for the remembered key and clears it. Example: raw 4
                    // with wheel 1 gives keyEvent(12, 0) and TemCanKey = 3; a later frame with
                    // wheel 0 gives keyEvent(12, 1).
                    if (wheel != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255)
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        TemCanKey = 255;
                    }
                    // Byte 9 is passed ahead of byte 8, together with the fixed arguments true and
                    // 0x21C.
                    HandlerCanbus.HandguijNew(data[start + 9], data[start + 8], true, 0x21C);

                }
                break;
            case (byte) 0x13: {
                //单位放在数值的最高字节
                int unitOilExpand = (data[start + 12] & 0xFF) << 24;
                int unitMileage = (data[start + 13] & 0xFF) << 24;
                HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF) | unitOilExpand});
                HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{((data[start + 4] & 0xFF) << 8) | (data[start + 5] & 0xFF) | unitMileage});
                HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{((data[start + 6] & 0xFF) << 8) | (data[start + 7] & 0xFF) | unitOilExpand});
                HandlerCanbus.update(U_DRIVING_TIME, new int[]{((data[start + 8] & 0xFF) << 8) | (data[start + 9] & 0xFF)});
                HandlerCanbus.update(U_AVERAGE_SPEED, new int[]{((data[start + 10] & 0xFF) << 8) | (data[start + 11] & 0xFF)});
                break;
            }
            case (byte) 0x16: {
                // The unit byte is at offset 14, and the five segment values take offsets 4 to 13,
                // two bytes each; segment 2 reads offsets 8 and 9.
                int unitOilExpand = (data[start + 14] & 0xFF) << 24;
                HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF) | unitOilExpand});
                //各段行程油耗: {序号, 数值}
                for (int index = 0; index < 5; index++) {
                    int[] value = {index, ((data[start + 4 + index * 2] & 0xFF) << 8) | (data[start + 5 + index * 2] & 0xFF) | unitOilExpand};
                    // The previous entry is passed along, and the cache slot is replaced only when
                    // update returns true.
                    if (HandlerCanbus.update(U_TRIP_OIL_EXPEND, value, mTripoilexpend[index])) {
                        mTripoilexpend[index] = value;
                    }
                }
                break;
            }
            case (byte) 0x17: {
                // The unit is at offset 62 and the thirty values take offsets 2 to 61, two bytes
                // each.
                int unitOilExpand = (data[start + 62] & 0xFF) << 24;
                //最近各分钟油耗: {序号, 数值}
                for (int index = 0; index < 30; index++) {
                    int[] value = {index, ((data[start + 2 + index * 2] & 0xFF) << 8) | (data[start + 3 + index * 2] & 0xFF) | unitOilExpand};
                    if (HandlerCanbus.update(U_LAST_N_MINUTE_OIL_EXPEND, value, mMinuteoilexpend[index])) {
                        mMinuteoilexpend[index] = value;
                    }
                }
                break;
            }
            case (byte) 0x31:
                int type1 = data[start + 2] & 0x03;
                HandlerCanbus.update(11, new int[]{type1});
                // The mask is not shifted down, so the value is 0 or 8; the two mode values below
                // are 0 or 16 and 0 or 32.
                int light = data[start + 3] & 0x08;
                HandlerCanbus.update(13, new int[]{light});
                int mode = data[start + 4] & 0x10;
                HandlerCanbus.update(65, new int[]{mode});
                mode = data[start + 4] & 0x20;
                HandlerCanbus.update(16, new int[]{mode});
                int mode1 = 0, mode2 = 0, mode3 = 0;
                // Byte 6 selects flags: 1 sets mode2, 2 sets mode2 and mode3, 3 sets mode3, 4 sets
                // mode1 and mode3; 0 or any other value leaves all three at 0.
                switch (data[start + 6]) {
                    case (byte) 0x00:
                        mode1 = 0;
                        mode2 = 0;
                        mode3 = 0;
                        break;
                    case (byte) 0x01:
                        mode2 = 1;
                        break;
                    case (byte) 0x02:
                        mode2 = 1;
                        mode3 = 1;
                        break;
                    case (byte) 0x03:
                        mode3 = 1;
                        break;
                    case (byte) 0x04:
                        mode3 = 1;
                        mode1 = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[]{mode1});
                HandlerCanbus.update(19, new int[]{mode2});
                HandlerCanbus.update(20, new int[]{mode3});
                int speed = data[start + 7] & 0xFF;
                HandlerCanbus.update(21, new int[]{speed});
                // When the property is set, bytes 8 and 9 swap between codes 27 and 28; it
                // defaults to false.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    HandlerCanbus.update(27, new int[]{data[start + 9] & 0xFF});
                    HandlerCanbus.update(28, new int[]{data[start + 8] & 0xFF});
                } else {
                    HandlerCanbus.update(27, new int[]{data[start + 8] & 0xFF});
                    HandlerCanbus.update(28, new int[]{data[start + 9] & 0xFF});
                }
                break;
            case (byte) 0x41:
                if (DataCanbus.isAnalysisByServer()) {
                    // Byte 3 feeds both rear middle sensors and byte 7 both front middle sensors;
                    // bytes 4 and 8 are not read.
                    HandlerMain.radarRl(CarGetRadarDistance(data[start + 2] & 0xFF));
                    HandlerMain.radarRml(CarGetRadarDistance(data[start + 3] & 0xFF));
                    HandlerMain.radarRmr(CarGetRadarDistance(data[start + 3] & 0xFF));
                    HandlerMain.radarRr(CarGetRadarDistance(data[start + 5] & 0xFF));
                    HandlerMain.radarFl(CarGetRadarDistance(data[start + 6] & 0xFF));
                    HandlerMain.radarFml(CarGetRadarDistance(data[start + 7] & 0xFF));
                    HandlerMain.radarFmr(CarGetRadarDistance(data[start + 7] & 0xFF));
                    HandlerMain.radarFr(CarGetRadarDistance(data[start + 9] & 0xFF));
                }
                break;
            case (byte) 0x65:
                //按钮数据的回馈
                HandlerCanbus.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED, new int[]{(data[start + 3] >> 3) & 1});
                HandlerCanbus.update(U_FEEDBACK_LAMP_ENABLED, new int[]{(data[start + 3] >> 2 & 1) != 0 ? 1 : 0});
                HandlerCanbus.update(U_AUTO_AC_ENABLED, new int[]{(data[start + 3] >> 1) & 1});
                HandlerCanbus.update(U_VALID_VENTILATION_ENABLED, new int[]{(data[start + 3] >> 0) & 1});
                break;
            case (byte) 0x67:
				//大灯感应灵敏度与车内灯关闭时间的回馈
                HandlerCanbus.update(U_SENSITIVITY_OPEN_BIGLAMP, new int[]{data[start + 3] & 0x07 & 0xFF});
                HandlerCanbus.update(U_CLOSE_INSIDELAMP_TIME, new int[]{(data[start + 3] & 0x18) >> 3});
                break;
		}
    }

    /**
     * Maps car levels 1 to 4 to 0, 3, 6 and 9; level 0 and any unknown level map to 0x0F.
     */
    static int CarGetRadarDistance(int carData){
        int tmp ;
        switch (carData){
            case 0:
                tmp =  0x0f;
                break;
            case 1:
                tmp =  0;
                break;
            case 2:
                tmp = 3;
                break;
            case 3:
                tmp = 6;
                break;
            case 4:
                tmp = 9;
                break;
            default:
                tmp = 0x0f;
                break;
        }
        return tmp;
    }

	@Override
    public void register(IModuleCallback moduleCallback, int updateCode, int cmdCode) throws RemoteException {
        // cmdCode is not used. The two fuel-history codes replay every cached slot, and any other
        // code sends its current DataCanbus.DATA value once.
        if (updateCode < 0 || updateCode >= U_CNT_MAX ) {
			return;
		}
        switch (updateCode) {
            case U_TRIP_OIL_EXPEND:
                for (int i = 0; i < 5; i++) {
                    ModuleCallbackList.update(moduleCallback, updateCode, mTripoilexpend[i]);
                }
                break;
            case U_LAST_N_MINUTE_OIL_EXPEND:
                for (int i = 0; i < 30; i++) {
                    ModuleCallbackList.update(moduleCallback, updateCode, mMinuteoilexpend[i]);
                }
                break;
            default:
                ModuleCallbackList.update(moduleCallback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
                break;
        }
    }
}
