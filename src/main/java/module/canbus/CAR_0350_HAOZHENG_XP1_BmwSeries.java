/*
 * Decodes incoming car-bus frames for one vehicle model and forwards the values to shared
 * handlers, and sends car-setting commands back out through the MCU. onHandle switches on the
 * first byte of each frame. Trip and setting values are stored through HandlerCanbus.update under
 * the U_ codes, and register replays the stored value for a code to a callback. Outside
 * temperature, steering keys and radar are handled only when DataCanbus.isAnalysisByServer() is
 * true. Frame 0x04 sets CanOutSideTemp, which changes how the next 0x03 frame scales its
 * temperature.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0350_HAOZHENG_XP1_BmwSeries extends CanbusBase {
    // 自定义变量
    public static final int U_CARINFO_BEGIN  = 7;
    public static final int U_CUR_OIL_EXPEND = 8;  // 当前燃油消耗量
    public static final int U_DRIVING_MILEAGE = 9;
    public static final int U_OPTIMAL_OIL_EXPEND = 10;  // 最佳燃油消耗量
    public static final int U_DRIVING_TIME = 11;
    public static final int U_CUR_TRIP_OIL_EXPEND = 12;  // 当前行程燃油消耗量
    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 13;  // 系统钥匙启用配电钥匙
    public static final int U_FEEDBACK_LAMP_ENABLED = 14;  // 反馈灯启用
    public static final int U_AUTO_AC_ENABLED = 15;  // 自动空调
    public static final int U_VALID_VENTILATION_ENABLED = 16;  // 有效循环启用
    public static final int U_SENSITIVITY_OPEN_BIGLAMP = 17;   // 自适应打开大灯
    public static final int U_OPEN_BIGLAMP_BY_WIPER = 18;   // 雨刮打开大灯
    public static final int U_DAYTIME_RUNING_LIGHTS_ON = 19;   // 日间行车灯
    public static final int U_CLOSE_INSIDELAMP_TIME = 20;   // 打开车门室内灯关闭的时间
    public static final int U_CLOSE_BIGLAMP_TIME = 21;   // 熄火开车大灯关闭的时间
    public static final int U_PRESSURE_FL = 22;   // 爆胎压力开关
    public static final int U_CNT_MAX           = 23;
    public static final int U_CARINFO_END  = U_CNT_MAX;

    int CanKey = 0x00;
    /**
     * Index into KeyCanKeyTable of the key last pressed. 0xff means no key is held, so a release
     * frame with nothing pending sends no event.
     */
    int TemCanKey = 0xff;
    // 车身按键码 -> 系统按键码
    int[][] KeyCanKeyTable = {
    		{0x01, 7},
			{0x02, 8},
			{0x03, 2},
			{0x04, 1},
			{0x05, 3},
			{0x06, 4},
			{0x07, 13},
			{0x08, 18},
    };
    
    /**
     * When true, the raw temperature counts whole degrees. When false, it counts half degrees.
     * Frame 0x04 sets it from byte 5.
     */
    boolean CanOutSideTemp = false;
	@Override
	public void onHandle(byte[] data, int off, int len) {
		switch (data[off]) {
		case 0x03: {
			byte B4 = data[off + 4];
			byte B5 = data[off + 5];
			byte B6 = data[off + 6];
			byte B7 = data[off + 7];
			byte B8 = data[off + 8];
			byte B9 = data[off + 9];

			// Each value is a big-endian 16-bit word. The mask keeps it non-negative, so in
			// practice only values above 4000 are dropped.
			int v = (B4 & 0xFF) * 256 + (B5 & 0xFF);
			if (v >= 0 && v <= 4000) {
				HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{v});
			}
			v = (B6 & 0xFF) * 256 + (B7 & 0xFF);
			if (v >= 0 && v <= 4000) {
				HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{v});
			}
			v = (B8 & 0xFF) * 256 + (B9 & 0xFF);
			if (v >= 0 && v <= 4000) {
				HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{v});
			}
			if (DataCanbus.isAnalysisByServer()) {
				byte B2 = data[off + 2];
				byte B3 = data[off + 3];
				// Sign bit is bit 7 of B2. Output is tenths of a degree offset by 1000. Example in
				// half-degree mode: B2=0x00, B3=0x15 (21) gives 10*10+5 = 105, then 1105.
				int u32 = B2 << 8 & 0xFF00 | B3 & 0xFF;
				int temp = 0;
				if ((B2 & 0x80) == 0) {
					if (!CanOutSideTemp) {
						temp = u32 / 2 * 10 + (u32 % 2) * 5;
					} else {
						temp = u32 * 10;
					}
					temp += 1000;
					HandlerMain.tempOut(temp);
				} else {
					// Two's complement gives the magnitude. Example: 0xFFFB becomes 5, which is
					// 2*10+5 = 25 in half-degree mode, then 1000-25 = 975.
					u32 = ~u32 + 1;
					u32 &= 0xFFFF;
					if (!CanOutSideTemp) {
						temp = u32 / 2 * 10 + (u32 % 2) * 5;
					} else {
						temp = u32 * 10;
					}
					temp = 1000 - temp;
					HandlerMain.tempOut(temp);
				}
			}
		}
			break;

		case 0x04:
		{
			byte B2 = data[off + 2];	// 驾驶时间
			byte B4 = data[off + 4];	// 行程燃油消耗量
			byte B5 = data[off + 5];	// 系统钥匙
			byte B6 = data[off + 6];    // 反馈灯

			HandlerCanbus.update(U_DRIVING_TIME, new int[]{B2 & 0xFF});
			HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{B4 & 0xFF});
			HandlerCanbus.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED, new int[]{B5 & 0xFF});
			HandlerCanbus.update(U_FEEDBACK_LAMP_ENABLED, new int[]{B6 & 0xFF});
			// This is the same byte published as U_SYSTEM_KEY_WITH_EKEY_ENABLED. Any non-zero
			// value switches 0x03 decoding to whole degrees.
			if (DataCanbus.isAnalysisByServer()) {
				if ((B5 & 0xFF) != 0) {
					CanOutSideTemp = true;
				} else {
					CanOutSideTemp = false;
				}
			}
		}
            break;
            
		case 0x05:
		{
			byte B2 = data[off + 2];	// 空调自适应
			byte B3 = data[off + 3];	// 通风有效循环启用
			byte B4 = data[off + 4];	// 自适应打开大灯
			byte B5 = data[off+5];	// 雨刮打开大灯
			byte B6 = data[off+6];    // 日间行车灯

			HandlerCanbus.update(U_AUTO_AC_ENABLED, new int[]{B2 & 0xFF});
			HandlerCanbus.update(U_VALID_VENTILATION_ENABLED, new int[]{B3 & 0xFF});
			HandlerCanbus.update(U_SENSITIVITY_OPEN_BIGLAMP, new int[]{B4 & 0xFF});
			HandlerCanbus.update(U_OPEN_BIGLAMP_BY_WIPER, new int[]{B5 & 0xFF});
			HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON, new int[]{B6 & 0xFF});
        }
		break;
		
		case 0x06:// 按键
		{
			if (DataCanbus.isAnalysisByServer()) {
				byte B2 = data[off + 2];
				byte B3 = data[off + 3];
				int i;
				// Byte 2 is looked up in column 0 of the table. If nothing matches, i ends at the
				// table length and a press sends no event.
				CanKey = (B2 & 0xff);
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							// The pressed index is remembered so the release event repeats the
							// same key code, even though the release frame is decoded
							// independently.
							TemCanKey = i;
						}
						break;
					}
				}
				// A non-zero byte 3 is a press and sends keyEvent(code, 0). Zero is a release and
				// sends keyEvent(code, 1) for the remembered key, then clears it. Example: B2=0x03
				// pressed maps to index 2, code 2.
				if ((B3 & 0xff) != 0)// 0x80按下和释放
				{
					// 按下
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					// 释放
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
			}
		}
		break;

        case 0x07:
        {
            byte B2 = data[off+2];  // 打开车门室内灯关闭的时间
            byte B3 = data[off+3];  // 熄火开车大灯关闭的时间

            // Both lamp times share byte 2: the high nibble is one time and the low nibble the
            // other. Example: 0x35 gives 3 and 5.
            HandlerCanbus.update(U_CLOSE_INSIDELAMP_TIME, new int[]{(B2>>4) & 0x0F});
            HandlerCanbus.update(U_CLOSE_BIGLAMP_TIME, new int[]{B2 & 0x0F});
            HandlerCanbus.update(U_PRESSURE_FL, new int[]{B3 & 0x01});
        }
            break;

        case 0x08:
        {
            byte B2 = data[off+2];

            // 右舵时左右两侧互换
            if (DataCanbus.sDriverOnRight==0x00) {
                HandlerCanbus.update(1, new int[]{ (B2>>7)&0x01});
                HandlerCanbus.update(2, new int[]{ (B2>>6)&0x01});
                HandlerCanbus.update(3, new int[]{ (B2>>5)&0x01});
                HandlerCanbus.update(4, new int[]{ (B2>>4)&0x01});
            } else {
                HandlerCanbus.update(1, new int[]{ (B2>>6)&0x01});
                HandlerCanbus.update(2, new int[]{ (B2>>7)&0x01});
                HandlerCanbus.update(3, new int[]{ (B2>>4)&0x01});
                HandlerCanbus.update(4, new int[]{ (B2>>5)&0x01});
            }
            HandlerCanbus.update(5, new int[]{(B2>>3)&0x01});

        }
            break;

		case 0x14:
			if (DataCanbus.isAnalysisByServer()) {
				// Only bit 7 of byte 2 is read. It becomes 1 or 0 for ArmLamplet.
				if ((data[off+2]&0x80) != 0) 
				{
					HandlerCanbus.ArmLamplet(1);
				} 
				else 
				{
					HandlerCanbus.ArmLamplet(0);
				}
			}
			break;

		case 0x1C: // 倒车雷达
		{
			if (DataCanbus.isAnalysisByServer()) {
				// Bytes 2 to 5 are the four rear sensors and bytes 6 to 9 the four front sensors,
				// left to right. Each is converted by CarGetRadarDistance49.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 5] & 0xFF));
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 6] & 0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 7] & 0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 8] & 0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance49(data[off
						+ 9] & 0xFF));
			}
		}
			break;
		case 0x24:// 方向盘
		{
			// Byte 2 values of 0x80 and above go to HandguijNew5 with base 0x80. Lower values go
			// to HandguijNew.
			if ((data[off + 2] & 0xFF) >= 0x80) {
				HandlerCanbus.HandguijNew5(data[off + 2], 0x00, 0x80, true, 50);
			} else {
				HandlerCanbus.HandguijNew(data[off + 2], 0x00, false, 50);
			}
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void in() {
		// Only outside temperature is reported as present. Door, air and rotating displays are off
		// for this model.
		CANBUS_INFO.mAppShow = 
			new String[] 
	        	{"com.valdetra.canbus"}
	        ;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0x1;
		CANBUS_INFO.mExistRotating = 0;

		// The ACC notify starts the periodic CONTROL_CAR_ACCON tick. out removes both so no tick
		// is left running after the module leaves.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}
	
	@Override
	public void out() {
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
	}
	/**
	 * Countdown shared by the two runnables. It is set to 5 on each ACC change.
	 */
	int Recvflag = 0;
	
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
			// Decrement happens first, so the writes run on four ticks (values 4 to 1). At 0 the
			// tick removes itself and resets the count.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);

				if (DataMain.sAccOn == 1) {
					// Sent only while ACC is on, together with the ACC state write.
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x04, 0);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		case 0:
			// Requires at least five ints, and shorter or null arrays are ignored. ints[1] is not
			// sent; CurrLang() takes its place.
			if (ints != null && ints.length > 4) {
				ToolkitDev.writeMcu(0xE3, 0x82, 5, ints[0],
						CurrLang(), ints[2], ints[3], ints[4]);
			}
			break;

		case 1:
			if (ints != null && ints.length > 4) {
				ToolkitDev.writeMcu(0xE3, 0x83, 5, ints[0],
						ints[1], ints[2], ints[3], ints[4]);
			}
			break;

		case 2:
			// Cases 2 and 3 need at least two ints and send the first two as a two-byte payload.
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x85, 2, ints[0],
						ints[1]);
			}
			break;

		case 3:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0],
						ints[1]);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns 1 for every language value.
	 */
	private int CurrLang() {
		switch (DataMain.sLanguage) {
		case 0:
		case 1:
			return 1;
		}	
		return 1;
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int value)
			throws RemoteException {
		// 更新对应的数据
		if (updateCode >=0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
}
