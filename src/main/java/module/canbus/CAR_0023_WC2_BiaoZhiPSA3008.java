/*
 * Decodes incoming frames for one vehicle and talks back to the MCU. onHandle switches on the
 * frame type byte at start+1 and turns payload bytes into several kinds of output: numbered values
 * pushed through HandlerCanbus.update, radar distances, temperature, page-jump requests and
 * steering-wheel key events. in() registers a per-second clock task and a language listener, and
 * out() removes both. cmd() turns UI setting requests into MCU writes through carSet or clearPage.
 * register() sends a new callback the value currently held in DataCanbus.DATA for its id.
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
import module.canbus.analysis.TypeWC2_Data;
import module.customer.DataCustomer;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0023_WC2_BiaoZhiPSA3008 extends CanbusBase {
	/**
	 * Value ids published by onHandle and accepted by register; U_CNT_MAX is one past the highest
	 * id and bounds register().
	 */
	public static final int U_AVERAGE_SPEED = 0x63;// 平均速度
	public static final int U_DRIVING_TIME = 0x64; // 行驶共用时间
	public static final int U_CUR_TRIP_OIL_EXPEND = 0x65;// 瞬时油耗
	public static final int U_CUR_OIL_EXPEND = 0x66;// 本次油耗
	public static final int U_DRIVING_MILEAGE = 0x67;// 行驶共用里程
	public static final int U_OPTIMAL_OIL_EXPEND = 0x68;// 最佳油耗
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 0x69;// 钥匙系统随车钥匙
	public static final int U_FEEDBACK_LAMP_ENABLED = 0x6a;// 提示反馈灯
	public static final int U_MUTIL_AVERAGE_SPEED = 0x62;// 多次平均速度

	public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE = 0x6b;// 抗潮湿–为雨刮与后视镜除冰/除霜
	public static final int U_VALID_VENTILATION_ENABLED = 0x6c;// 有效通风/AC关闭
	public static final int U_AUTO_AC_ENABLED = 0x6d;// 如有LDW，自动按规定启动空调
	public static final int U_AUTOLOCK_BY_SPEED = 0x6e;// 速度大于15Km/h,自动车门安全锁
	public static final int U_UNLOCK_BY_SMART_DOOR = 0x6f;// 通过门内按钮解锁SMART_DOOR
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 0x70;// 白天开灯
	public static final int U_REMOTE_2PRESS_UNLOCK = 0x71;// 遥控器2次快捷解锁
	public static final int U_TPMS_STATE = 0x72;// TPMS_STATE
	public static final int U_JUMP_CARINFO = 0x73;// 点检查显示
	public static final int U_JUMP_ALAMINFO = 0x74;// 点报警显示
	public static final int U_CNT_MAX = 0x75;


	/**
	 * CanKey holds the last raw key code read. TemCanKey holds the table index, not the code, of
	 * the remembered key, with 0xFF meaning none.
	 */
	int CanKey = 0xFF;
	int TemCanKey = 0xFF;
	// CAN key code -> key event code
	int[][] KeyCanKeyTable = new int[][] {	
			{0x01, 7},
			{0x02, 8},
			{0x03, 12},
			{0x04, 13},
			{0x05, 18},
			{0x06, 26},
			{0x07, -1},
			{0x08, 28},
			{0x09, 27},
			{0x0A, 5},
			{0x0B, 2},
			{0x0c, 2},
			{0x0D, 3},
			{0x0E, 4},
			{0x0F, 29},
			{0x10, 6},
			{0x11, 32},
			{0x12, 33},
			{0x13, -1},
			{0x14, -1},
			{0x15, -1},
	};
	
	@Override
	public void onHandle(byte[] data, int start, int len) {
		switch (data[start + 1]) {
		case 0x12:
			// 车门状态
			byte B1 = data[start + 4];
			// With the driver on the right, bits 7 and 6 swap between ids 1 and 2; bits 5 to 3 go
			// to ids 3 to 5 either way.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { B1 >> 7 & 0x01 });
				HandlerCanbus.update(2, new int[] { B1 >> 6 & 0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { B1 >> 6 & 0x01 });	
                HandlerCanbus.update(2, new int[] { B1 >> 7 & 0x01 });
	            
			}
			HandlerCanbus.update(3, new int[] { B1 >> 5 & 0x01 });
			HandlerCanbus.update(4, new int[] { B1 >> 4 & 0x01 });
			HandlerCanbus.update(5, new int[] { B1 >> 3 & 0x01 });			
			break;
		case 0x14:
			// Each value is a big-endian unsigned 16-bit number built from two bytes, e.g. bytes
			// 0x01, 0x2C give 300; masking with 0xff stops byte sign extension.
			HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[] { (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff });// 最佳油耗
			HandlerCanbus.update(U_AVERAGE_SPEED, new int[] { (data[start + 4] & 0xff) << 8 | data[start + 5] & 0xff });// 平均速度
			HandlerCanbus.update(U_DRIVING_TIME, new int[] { (data[start + 6] & 0xff) << 8 | data[start + 7] & 0xff });// 行驶共用时间
			break;
			
		case 0x13:
			HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[] { (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff });// 本次油耗
			HandlerCanbus.update(U_DRIVING_MILEAGE, new int[] { (data[start + 4] & 0xff) << 8 | data[start + 5] & 0xff });// 行驶共用里
			HandlerCanbus.update(U_MUTIL_AVERAGE_SPEED, new int[] { (data[start + 6] & 0xff) << 8 | data[start + 7] & 0xff });// 多次平均速度
			break;
		case 0x15:
			HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[] { (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff });// 瞬时油耗
			HandlerCanbus.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED, new int[] { (data[start + 4] & 0xff) << 8 | data[start + 5] & 0xff });// 钥匙系统随车钥匙
			HandlerCanbus.update(U_FEEDBACK_LAMP_ENABLED, new int[] { (data[start + 6] & 0xff) << 8 | data[start + 7] & 0xff });// 提示反馈灯

			break;
		case 0x42:
			// Masking with 0xff00 after the shift also drops the sign bits, so byte 0x81 becomes
			// 0x8100.
			HandlerCanbus.update(U_TPMS_STATE, new int[] { (data[start + 2] <<8 & 0xff00) | data[start + 3] & 0xff });
			
			
			break;
		case 0x68: {
			// Bits 7 to 2 of byte 3 are single on/off flags; the low two bits form one value from
			// 0 to 3.
			byte B2 = data[start + 3];
			HandlerCanbus.update(U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE, new int[] {B2 >> 7 & 0x01 });// 抗潮湿–为雨刮与后视镜除冰/除霜
			HandlerCanbus.update(U_VALID_VENTILATION_ENABLED, new int[] { B2 >> 6 & 0x01 });// 有效通风/AC关闭
			HandlerCanbus.update(U_AUTO_AC_ENABLED, new int[] { B2 >> 5 & 0x01 });// 如有LDW，自动按规定启动空调
			HandlerCanbus.update(U_AUTOLOCK_BY_SPEED, new int[] { B2>> 4 & 0x01 });// 速度大于15Km/h,自动车门安全锁
			HandlerCanbus.update(U_UNLOCK_BY_SMART_DOOR, new int[] { B2 >> 3 & 0x01 });// 通过门内按钮解锁SMART_DOOR
			HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON, new int[] { B2 >> 2 & 0x01 });// 白天开灯
			HandlerCanbus.update(U_REMOTE_2PRESS_UNLOCK, new int[] { B2 >> 0 & 0x03 });// 遥控器2次快捷解锁
			break;
		}

			
		case 0x31:
			// Temperature comes from byte 13 and is only handled when analysis is done by the
			// server.
			if(DataCanbus.isAnalysisByServer()){
			int B11=data[start+13]&0xFF;
			TypeWC2_Data.CarTemperature(B11);

			}
			break;
		case 0x11:
			// Byte 4 is a key code and byte 5 its state, 1 for press and 0 for release; codes 0x14
			// and 0x15 on press also request the car info or alarm page.
			int B = data[start+4]&0xff;
			if(B==0x14&&(data[start+5]&0xff)==0x01){
				DataCanbus.MCLS[U_JUMP_CARINFO].update(U_JUMP_CARINFO, new int[]{1}, null, null);
			}
			if(DataCustomer.sCustomerId==53){
				if(B==0x13&&(data[start+5]&0xff)==0x01){
					// For this customer, code 0x13 toggles: it sends the canbus app back if it is
					// already on top, otherwise it opens it.
					if (JumpPage.topApp().equals("com.valdetra.canbus")) {
						JumpPage.bringFrontToBack();
					} else {
						JumpPage.canbus();
					}
				}
			}
			
			if(B==0x15&&(data[start+5]&0xff)==0x01){
				DataCanbus.MCLS[U_JUMP_ALAMINFO].update(U_JUMP_ALAMINFO, new int[]{1}, null, null);
			}
			//方向盘按键
			if(DataCanbus.isAnalysisByServer()){
				int B0=data[start + 4];
				int B2=data[start + 5];
				
				
				CanKey=B0 & 0xff;
				int key=0;
				// Linear search for the code; when nothing matches, key ends equal to the table
				// length, which makes the press branch skip unknown codes.
				for(key=0;key<KeyCanKeyTable.length;key++){
					if(CanKey==KeyCanKeyTable[key][0]){
						if(CanKey!=0){
							TemCanKey=key;
						}
						break;
					}
				}
				if ((B2 & 0xff)== 0x01) {
                    if (key < KeyCanKeyTable.length) {
						// Longtime stays nonzero while the timer runs, so repeated press frames
						// send no further down event until CONTROL_BUTTOM_LONG resets it.
						if (Longtime == 0) {
							Longtime++;
							HandlerAnalysis.keyEvent(KeyCanKeyTable[key][1], 0);
							HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
                        }
                    }
				} else 	if ((B2 & 0xff)== 0x00) {	
                    // TemCanKey is this frame's index if its code matched, otherwise the one kept
                    // from the press; a release with no match and no earlier press sends nothing.
                    if(TemCanKey < KeyCanKeyTable.length&&TemCanKey!=0xFF){
                    	HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);	
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
                    }
					// Cleared even when nothing was sent, so a later release without a press is
					// ignored.
					TemCanKey=0xFF;	
                }
				
			}
			
			break;
		case 0x41:
			if(DataCanbus.isAnalysisByServer()){
			// Bytes 2 to 9 hold eight raw readings converted to distances: the first four are rear
			// left to rear right, the last four front left to front right.
			int[] radar = new int[8];
			radar[0] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 2] & 0xff);
			radar[1] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 3] & 0xff);
			radar[2] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 4] & 0xff);
			radar[3] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 5] & 0xff);
			radar[4] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 6] & 0xff);
			radar[5] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 7] & 0xff);
			radar[6] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 8] & 0xff);
			radar[7] = TypeWC2_Data
					.CarGetRadarDistance(data[start + 9] & 0xff);
			//左后到右后 传感器数值
			HandlerMain.radarRl(radar[0]);
			HandlerMain.radarRml(radar[1]);
			HandlerMain.radarRmr(radar[2]);
			HandlerMain.radarRr(radar[3]);
			//左前到右前传感器数值
			HandlerMain.radarFl(radar[4]);
			HandlerMain.radarFml(radar[5]);
			HandlerMain.radarFmr(radar[6]);
			HandlerMain.radarFr(radar[7]);
			
			}
			break;
		}
	}
	

	@Override
	public void in() {

		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
	}

	private Runnable mSendTime = new Runnable() {

		@Override
		public void run() {
			// Runs on each second tick but writes only when the minute count since the epoch or
			// the 12/24-hour setting changes; the -1 initial values force the first write.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			long sec = t.toMillis(false) / 60000;
			int format = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			if (mLastMillis != sec || mLastFormat != format) {
				mLastMillis = sec;
				mLastFormat = format;
				// Year goes out as an offset from 2000, and month is shifted because Time months
				// start at 0, so January goes out as 1; format is 1 for 24-hour.
				ToolkitDev.writeMcu(0xe3, 0x0a, (byte) 0xcb, (byte) (t.year - 2000),
						(byte) (t.month + 1), (byte) t.monthDay,
						(byte) t.hour, (byte) t.minute, format, 0x00,
						0x00, 0x00, 0x00);
			}
		}
	};

	private long mLastMillis = -1;
	private int mLastFormat = -1;

	private Runnable mLanguage = new Runnable() {

		@Override
		public void run() {
			Language_cmd(DataMain.sLanguage);
		}
	};

	private void Language_cmd(int id) {
		// Language id 0 is sent as 1 and every other id as 2.
		ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0x9A, 0x01, (id == 0 ? 1 : 2));
	}


	@Override
	public void cmd(int what, int[] ints, float[] fs, String[] strings) throws RemoteException {
		switch (what) {
		case 0: // 转向灯雷达提示音
			// Any nonzero value is sent as 1; the normalized value is written back into the
			// caller's array.
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				carSet(0x1, ints[0]);
			}
			break;
		case 1: // 转向灯语音提示音
			// This setting is inverted: nonzero sends 0 and zero sends 1.
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					carSet(0x2, 0);
				} else {
					carSet(0x2, 1);
				}
			}
			break;
		case 2: // 转向灯延时声
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				carSet(0x3, ints[0]);
			}
			break;
		case 3:// 分段解锁
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				carSet(0x4, ints[0]);
			}
			break;
		case 4: // 一触开窗
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				carSet(0x05, ints[0]);
			}
			break;
		case 5: // ACC设置

			if (ints != null && ints.length > 0) {
				// Clamped to 0..3, e.g. 7 sends 3 and -2 sends 0.
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 3) {
					ints[0] = 3;
				}
				carSet(0x06, ints[0]);
			}
			break;
		case 9: // 雷达关闭
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				carSet(0x0c, ints[0]);
			}
			break;
		case 10: // 雷达报警音
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				carSet(0x0d, ints[0]);
			}
			break;
		case 24:
			if (ints != null && ints.length > 0) {
				int page = ints[0];
				clearPage(page);
			}
			break;
		// Other request codes, including 6 to 8 and 11 to 23, are ignored.
		default:
			break;
		}
	}

	private void carSet(int cmd, int value) {
		// Every setting write uses the same frame: the setting code, then its value, each cut to a
		// byte.
		ToolkitDev.writeMcu(0xe3, 0x02,0x6d, (byte) cmd,(byte) value);
	}
	
	private void clearPage(int page) {
		ToolkitDev.writeMcu(0xE3,0x04,0x1b,(byte) page,(byte) page, 0x01, (byte) 0xff);
	}


	@Override
	public ModuleObject get(int what, int[] ints, float[] fs, String[] strings) throws RemoteException {
		// No value is served through get; callers always receive null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int flag) throws RemoteException {
		// Ids outside 0..U_CNT_MAX-1 are ignored; a valid id gets its stored value right away.
		if (what < 0 || what >= U_CNT_MAX) {
			return;
		}
		ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
	}
	
	byte Longtime=0;
	/**
	 * Each run adds one to Longtime. The press sets it to 1, so five runs later it passes 5, the
	 * timer stops and Longtime returns to 0, which allows the next down event.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		@Override
		public void run() {
			Longtime += 1;
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
		}
	};
}
