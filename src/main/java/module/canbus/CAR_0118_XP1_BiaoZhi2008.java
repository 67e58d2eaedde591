/*
 * Decodes incoming bus frames into app state and turns app commands into MCU writes for this car
 * profile. onHandle switches on the frame type byte at data[offset] and publishes key presses,
 * climate, door, trip, radar, outside temperature and stored speed values through HandlerCanbus,
 * HandlerMain and HandlerAnalysis. cmd takes setting requests by id and sends them with
 * ToolkitDev.writeMcu, mostly through airSet and carSet. The static speed and cruise fields are
 * filled by 0x3D frames and resent as a full set of six by memSpeedSet and CruiseSpeedSet. in
 * registers the language listener and out removes it, so the two are meant to be called as a pair.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0118_XP1_BiaoZhi2008 extends CanbusBase {
	/**
	 * The U_ constants are slot ids passed to HandlerCanbus.update and used as indexes into
	 * DataCanbus.MCLS and DataCanbus.DATA; register accepts only ids below U_CNT_MAX.
	 */
	public static final int U_AUTOLOCK_BY_SPEED = 110;
	public static final int U_AUTO_AC_ENABLED = 109;
	public static final int U_AVERAGE_SPEED = 99;
	public static final int U_CLOSE_INSIDELAMP_TIME = 127;
	public static final int U_CLOSE_BIGLAMP_TIME = 129;
	public static final int U_CUR_TRIP_OIL_EXPEND = 101;
	public static final int U_CUR_OIL_EXPEND = 102;
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 112;
	public static final int U_DRIVING_MILEAGE = 103;
	public static final int U_DRIVING_TIME = 100;
	public static final int U_FEEDBACK_LAMP_ENABLED = 106;
	public static final int U_JUMP_ALAMINFO = 116;
	public static final int U_JUMP_CARINFO = 115;
	public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE = 107;
	public static final int U_MUTIL_AVERAGE_CONSUMPTION = 121;
	public static final int U_MUTIL_AVERAGE_SPEED = 98;
	public static final int U_MUTIL_CONVENIENCE_CONSUMER = 122;
	public static final int U_MUTIL_CURRENT_CONSUMPTION = 120;
	public static final int U_MUTIL_DISTANCE_TRAVELLED = 125;
	public static final int U_MUTIL_ECO_TIPS = 123;
	public static final int U_MUTIL_TRAVELLING_TIME = 124;
	public static final int U_OPTIMAL_OIL_EXPEND = 104;
	public static final int U_RADAR_MUTE = 117;
	public static final int U_REMOTE_2PRESS_UNLOCK = 113;
	public static final int U_SENSITIVITY_OPEN_BIGLAMP = 128;
	public static final int U_SMARTLOCK_AND_ONE_KEY_BOOT = 126;
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 105;
	public static final int U_TPMS_STATE = 114;
	public static final int U_UNIT_CONSUMPTION = 131;
	public static final int U_UNIT_TEMPERATURE = 130;
	public static final int U_UNLOCK_BY_SMART_DOOR = 111;
	public static final int U_VALID_VENTILATION_ENABLED = 108;

	public static final int U_AUTOLOCK_BY_SHIFT_TO_P = 119;
	public static final int U_AUTOLOCK_BY_SHIFT_FROM_P = 118;
	public static final int U_PRESSURE_FL = 132;
	public static final int U_PRESSURE_FR = 133;
	public static final int U_PRESSURE_RL = 134;
	public static final int U_PRESSURE_RR = 135;
	public static final int U_PRESSURE_BACKUP = 136;
	public static final int U_EXIST_TPMS = 137;
	public static final int U_SHOW_TIRE_BACKUP = 138;
	public static final int U_AIR_BY_AUTO_KEY = 139;
	public static final int U_IN_OUT_AIR_BY_AUTO_KEY = 140;
	public static final int U_WARNNING_LOW_OIL = 141;
	public static final int U_WARNNING_LOW_BATTERY = 142;
	public static final int U_WARNNING_LIFE_BELT = 143;
	public static final int U_WARNNING_CLEANNING_FLUID = 144;
	public static final int U_WARNNING_HANDLE_BRAKE = 145;
	public static final int U_LAST_OIL = 146;
	public static final int U_BATTERY_VOLTAGE = 147;
	public static final int U_ENGINE_SPEED = 148;
	public static final int U_PARK_BESIDE_ROAD = 149;
	public static final int U_PARK_IN_CARPORT = 150;
	public static final int U_ESC_SYSTEM = 151;
	public static final int U_UNIT_PRESSURE = 152;
	public static final int U_OIL_MARK_MAX = 153;
	public static final int U_CAR_INFO_BTN_ENTER = 154;
	public static final int U_DISPLAY_ENABLE_0 = 155;
	public static final int U_DISPLAY_ENABLE_1 = 156;
	public static final int U_DISPLAY_ENABLE_2 = 157;
	public static final int U_DISPLAY_ENABLE_3 = 158;
	public static final int U_DISPLAY_ENABLE_4 = 159;
	public static final int U_DISPLAY_ENABLE_5 = 160;
	public static final int U_DISPLAY_ENABLE_6 = 161;
	public static final int U_DISPLAY_ENABLE_7 = 162;
	public static final int U_DISPLAY_ENABLE_8 = 163;
	public static final int U_TIRE_SHOW_STATE = 164;
	public static final int U_IDCARNUM = 165;
	/**
	 * Upper bound checked by register, so any new slot id has to stay below this value.
	 */
	public static final int U_CNT_MAX = 166;

	/**
	 * Table index of the key that is currently held, or 0xFF when none is pending; a release frame
	 * uses it to send the key-up for the code that was pressed.
	 */
	int TemCanKey = 0xFF;
	/**
	 * CAN key code from the most recent 0x20 frame; it selects the switch branch in onHandle.
	 */
	int CanKey = 0;
	/**
	 * Each row pairs a CAN key code with the key code passed to HandlerAnalysis.keyEvent. The
	 * first matching row wins, and several CAN codes share a key code, for example 0x13, 0x17,
	 * 0x97 and 0x9C all give 3. No row has code 0, so a release frame carrying code 0 leaves
	 * TemCanKey unchanged.
	 */
	int[][] KeyCanKeyTable = { { 0x07, 29 }, { 0x11, 2 }, { 0x12, 4 },
			{ 0x13, 3 }, { 0x14, 7 }, { 0x15, 8 }, { 0x16, 12 }, { 0xA, 26 },
			{ 0x17, 3 }, { 0x18, 4 }, { 0x81, 7 }, { 0x82, 8 }, { 0x50, 18 },
			{ 0x21, 5 }, { 0x22, 11 }, { 0x23, 18 }, { 0x8, 6 }, { 0x30, 18 },
			{ 0x2, 9 }, { 0x91, 40 }, { 0x92, 41 }, { 0x93, 42 }, { 0x94, 43 },
			{ 0x95, 44 }, { 0x96, 45 }, { 0x97, 3 }, { 0x98, 4 }, { 0x99, 21 },
			{ 0x9A, 14 }, { 0x9B, 5 }, { 0x9C, 3 }, { 0x9D, 4 }, { 0x9E, 55 },
			{ 0x9F, 1 }, { 0xA0, 2 }, { 0xA1, 54 }, { 0xA2, 29 },
			{ 0xA3, 6 }, { 0xA4, 12 }};

	@Override
	public void onHandle(byte[] data, int offset, int length) {
		int value;
		byte b;
		// The first byte selects the frame type; unknown types fall through the switch and are
		// ignored.
		switch (data[offset]) {
		case 0x20: {
			int code = (data[offset + 0x2] & 0xFF);
			int action = (data[offset + 0x3] & 0xFF);
			// Code 0x20 with action 1 raises U_JUMP_CARINFO even when key analysis is not done by
			// the server.
			if (code == 0x20 && action == 0x1) {
				DataCanbus.MCLS[U_JUMP_CARINFO].update(U_JUMP_CARINFO, new int[] { 1 }, null, null);
			}
			if (!DataCanbus.isAnalysisByServer())
				break;
			int key = (data[offset + 0x2] & 0xFF);
			CanKey = key;
			int i = 0;
			// After the loop, i equals KeyCanKeyTable.length when the code has no row, which the
			// default branch uses as "no mapping".
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			// From here on key holds the action byte: 1 means pressed and 0 means released in the
			// default branch.
			key = (data[offset + 0x3] & 0xFF);
			switch (CanKey) {
			// 电话按键
			case 0x30:
			case 0x23:
			case 0x50:
				if (key == 0x01) {
					// Phone states 3 and 5 send key 26; every other state sends key 18, each as an
					// immediate press and release.
					switch (DataBt.sPhoneState) {
					case 3:
		                HandlerAnalysis.keyEvent(26, 0);
		                HandlerAnalysis.keyEvent(26, 1);
						break;
					case 5:
		                HandlerAnalysis.keyEvent(26, 0);
		                HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
		                HandlerAnalysis.keyEvent(18, 0);
		                HandlerAnalysis.keyEvent(18, 1);
						break;
					}
				}
				break;
			case 0x81:
				// Any nonzero action counts as a press here, and press and release go out
				// together, so the later release frame sends nothing more.
				if ((key & 0xff) != 0) {
					// 按下时同时发送按下和抬起
	                HandlerAnalysis.keyEvent(7, 0);
	                HandlerAnalysis.keyEvent(7, 1);

				}
				break;
			case 0x82:
				if ((key & 0xff) != 0) {
	                HandlerAnalysis.keyEvent(8, 0);
	                HandlerAnalysis.keyEvent(8, 1);
				}
				break;
			default://一般按键处理
				// Example: frame 0x14 action 1 finds row 4 and sends keyEvent(7, 0); a following
				// release with code 0x14 or 0 keeps TemCanKey at 4 and sends keyEvent(7, 1), then
				// clears it to 0xFF.
				if ((key & 0xff) == 1) {
	                if (i < KeyCanKeyTable.length)
	                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				} else if ((key & 0xff) == 0) {
					if (TemCanKey < KeyCanKeyTable.length
							&& TemCanKey != 0xFF)
	                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					TemCanKey = 0xFF;// 不在范围中的值

				}
				break;
			}
			break;
		}

		case 0x21: {// 空调信息
			// Byte 2 holds single-bit climate flags; each bit goes to its own HandlerCanbus slot
			// as 0 or 1.
			b = data[offset + 0x2];
			HandlerCanbus.update(10, new int[] { b >> 7 & 1 });
			HandlerCanbus.update(11, new int[] { b >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { (b & 0x20) == 0 ? 0 : 1 });
			HandlerCanbus.update(13, new int[] { b >> 3 & 1 });
			HandlerCanbus.update(14, new int[] { b >> 2 & 1 });
			HandlerCanbus.update(16, new int[] { b >> 0 & 1 });

			b = data[offset + 0x3];
			HandlerCanbus.update(18, new int[] { b >> 7 & 1 });
			HandlerCanbus.update(19, new int[] { b >> 6 & 1 });
			HandlerCanbus.update(20, new int[] { b >> 5 & 1 });
			// Slot 49 is 1 when any of the top three bits of byte 3 is set.
			HandlerCanbus.update(49, new int[] { (b & 0xE0) == 0 ? 0 : 1 });
			// The low nibble can reach 15 but is clamped to 9, so a raw 0x0C is published as 9.
			value = b & 0xF;
			if (value > 9) {
				value = 9;
			}
			HandlerCanbus.update(21, new int[] { value });

			byte b2 = data[offset + 0x4];
			byte b3 = data[offset + 0x5];
			// 属性开启时左右温度对调
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				b2 = data[offset + 0x5];
				b3 = data[offset + 0x4];
			}
			// 0xFF 与 0x00 为特殊值
			if ((data[offset + 0x6] & 0x2) == 0) {
				switch (b2) {
				case -1:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				case 0:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				default:
					value = (b2 & 0xFF) * 5;
					HandlerCanbus.update(27, new int[] { value });
					break;
				}
			}
			if ((data[offset + 0x6] & 0x2) == 0) {
				switch (b3) {
				case -1:
					HandlerCanbus.update(28, new int[] { -3 });
					break;
				case 0:
					HandlerCanbus.update(28, new int[] { -2 });
					break;
				default:
					value = (b3 & 0xFF) * 5;
					HandlerCanbus.update(28, new int[] { value });
					break;
				}
			}

			b = data[offset + 0x6];
			HandlerCanbus.update(65, new int[] { b >> 7 & 1 });
			HandlerCanbus.update(53, new int[] { b >> 3 & 1 });
			HandlerCanbus.update(37, new int[] { b >> 0 & 1 });
			// The top two bits of byte 8 give 0 to 3, and 3 is clamped to 2.
			value = data[offset + 0x8] >> 6 & 3;
			if (value > 2) {
				value = 2;
			}
			HandlerCanbus.update(52, new int[] { value });
			break;
		}

		case 0x29:
			HandlerCanbus.HandguijNew(data[offset + 0x2], data[offset + 0x3], false, 5450);
			break;

		case 0x32:// 雷达
			if (DataCanbus.isAnalysisByServer()) {
				// Each raw distance is doubled by CarGetRadarDistance; both middle rear slots take
				// byte 4, and both middle front slots take byte 7.
				HandlerMain.radarRl(CarGetRadarDistance(data[offset + 3] & 0xff));
				HandlerMain.radarRml(CarGetRadarDistance(data[offset + 4] & 0xff));
				HandlerMain.radarRmr(CarGetRadarDistance(data[offset + 4] & 0xff));
				HandlerMain.radarRr(CarGetRadarDistance(data[offset + 5] & 0xff));
				HandlerMain.radarFl(CarGetRadarDistance(data[offset + 6] & 0xff));
				HandlerMain.radarFml(CarGetRadarDistance(data[offset + 7] & 0xff));
				HandlerMain.radarFmr(CarGetRadarDistance(data[offset + 7] & 0xff));
				HandlerMain.radarFr(CarGetRadarDistance(data[offset + 8] & 0xff));
			}

			break;
		case 0x33:// 瞬时油耗等
			// Values are big-endian: bytes 0x01 and 0x2C give 300. Average speed is a 24-bit value
			// taken from bytes 8 to 10.
			HandlerCanbus.update(U_CUR_OIL_EXPEND,
					new int[] { ((data[offset + 0x2] & 0xFF) << 8 | (data[offset + 0x3] & 0xFF)) });
			HandlerCanbus.update(U_DRIVING_MILEAGE,
					new int[] { ((data[offset + 0x4] & 0xFF) << 8 | (data[offset + 0x5] & 0xFF)) });
			HandlerCanbus.update(U_MUTIL_AVERAGE_SPEED,
					new int[] { ((data[offset + 0x8] & 0xFF) << 16 | (data[offset + 0x9] & 0xFF) << 8 | (data[offset + 0xA] & 0xFF)) });
			break;
		case 0x34:// 经济油耗等
			HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND,
					new int[] { ((data[offset + 0x2] & 0xFF) << 8 | (data[offset + 0x3] & 0xFF)) });
			HandlerCanbus.update(U_AVERAGE_SPEED,
					new int[] { ((data[offset + 0x4] & 0xFF) << 8 | (data[offset + 0x5] & 0xFF)) });
			HandlerCanbus.update(U_DRIVING_TIME,
					new int[] { ((data[offset + 0x6] & 0xFF) << 8 | (data[offset + 0x7] & 0xFF)) });
			break;
		case 0x35:
			HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND,
					new int[] { ((data[offset + 0x2] & 0xFF) << 8 | (data[offset + 0x3] & 0xFF)) });
			HandlerCanbus.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED,
					new int[] { ((data[offset + 0x4] & 0xFF) << 8 | (data[offset + 0x5] & 0xFF)) });
			HandlerCanbus.update(U_FEEDBACK_LAMP_ENABLED,
					new int[] { ((data[offset + 0x6] & 0xFF) << 8 | (data[offset + 0x7] & 0xFF)) });
			break;
		case 0x36:// 车外温度
			if (DataCanbus.isAnalysisByServer()) {
				// Bit 7 is the sign and the low 7 bits are the magnitude, so the output is 1000
				// plus or minus ten times the magnitude. 0x85 gives 1000 - 50 = 950, and 0x19
				// gives 1000 + 250 = 1250.
				b = data[offset + 0x2];
				value = b & 0x80;
				value &= 0xffff;
				b = (byte) (b & 0x7f); // 去掉符号位
				if (value != 0) { // 当为负数时，处理方式 ：(1000-低7位*10)
					value = 10 * b;
					value = 1000 - value;
				} else { // 当为正数时，处理方式 ：1000+低7位*10
					value = 10 * b;
					value = 1000 + value;
				}
				HandlerMain.tempOut(value);
			}
			break;

		case 0x38:
			b = data[offset + 0x2];
			// 右舵时 1 与 2 对调
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { b >> 7 & 1 });
				HandlerCanbus.update(2, new int[] { b >> 6 & 1 });
			}else{
				HandlerCanbus.update(1, new int[] { b >> 6 & 1 });
				HandlerCanbus.update(2, new int[] { b >> 7 & 1 });
			}
			HandlerCanbus.update(3, new int[] { b >> 5 & 1 });
			HandlerCanbus.update(4, new int[] { b >> 4 & 1 });
			HandlerCanbus.update(5, new int[] { b >> 3 & 1 });
			HandlerCanbus.update(0, new int[] { b >> 1 & 1 });

			b = data[offset + 0x3];
			// 风窗玻璃雨刮
			HandlerCanbus.update(U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE,
					new int[] { b >> 7 & 1 });

			b = data[offset + 0x4];
			// Masking before the shift keeps the result in 0 to 7, even though b is a
			// sign-extended byte.
			value = (b & 0xE0) >> 5;
			value &= 0xff;
			if (value < 0) {
				value = 0;
			} else if (value > 0x7) {
				value = 0x7;
			}
			HandlerCanbus.update(U_AUTOLOCK_BY_SHIFT_TO_P, new int[] { value });
			HandlerCanbus.update(U_VALID_VENTILATION_ENABLED,
					new int[] { b >> 4 & 1 });
			HandlerCanbus.update(U_RADAR_MUTE, new int[] { b >> 3 & 1 });

			b = data[offset + 0x5];
			// Two-bit fields: bits 7-6 and bits 5-4 each give 0 to 3, and bits 2-1 give the
			// pressure unit.
			value = (b & 0xC0) >> 6;
			value &= 0xff;
			HandlerCanbus.update(U_REMOTE_2PRESS_UNLOCK, new int[] { value });

			value = (b & 0x30) >> 4;
			value &= 0xff;
			HandlerCanbus.update(U_AUTOLOCK_BY_SPEED, new int[] { value });

			HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON,
					new int[] { b >> 3 & 1 });// 日间行车灯功能
			value = (b & 0x06) >> 1;
			value &= 0xff;
			HandlerCanbus.update(U_UNIT_PRESSURE, new int[] { value });

			HandlerCanbus
					.update(U_UNIT_CONSUMPTION, new int[] { b >> 0 & 1 });// 油耗单位

			b = data[offset + 0x6];

			HandlerCanbus.update(U_OIL_MARK_MAX, new int[] { b >> 7 & 1 });

			HandlerCanbus.update(U_ESC_SYSTEM, new int[] { b >> 6 & 1 });// ESC系统

			HandlerCanbus.update(U_CLOSE_BIGLAMP_TIME,
					new int[] { b >> 5 & 1 });

			HandlerCanbus.update(U_UNLOCK_BY_SMART_DOOR,
					new int[] { b >> 4 & 1 });
			break;

		// 车载信息
		case 0x3A:
			// Byte 3 is a status code: 0xFD resets the list counter, and 0xFC starts a list whose
			// length is in byte 2.
			HandlerCanbus.update(U_TPMS_STATE,
					new int[] { (data[offset + 0x3] & 0xFF) });
			value = (data[offset + 0x3] & 0xFF);
			if (value == 0xFD) {
				mSum = -1;
			}
			int Sum = 0;
			Sum = (data[offset + 0x2] & 0xFF);
			HandlerCanbus.update(U_IN_OUT_AIR_BY_AUTO_KEY,
					new int[] { (data[offset + 0x2] & 0xFF) });
			// On a start frame with a count different from mSum, each entry 0..count-1 is
			// requested with a 100 ms pause, so a count of 3 blocks this handler for about 300 ms.
			// mSum goes back to -1 afterwards whether or not requests were sent.
			if (value == 0xFC) {// 数据开始
				if (mSum != Sum) {
					mSum = Sum;
					// 逐条请求，中文环境用 0，其他用 1
					if (mSum > 0) {
						for (int i = 0; i < mSum; i++) {
							// The last request byte is 0 when the locale country is CN or TW and 1
							// otherwise; cmd case 48 sends the same request for a single entry.
							if (isZh()) {
								try {
									ToolkitDev.writeMcu(0xE3, (byte) 0x87, 0x2, (byte) i, 0x0);
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							} else {
								try {
									ToolkitDev.writeMcu(0xE3, (byte) 0x87, 0x2, (byte) i, 0x01);
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							}

						}
					}
				}
				mSum = -1;
			}

			// Every 0x3A frame also decodes the bytes from offset+4 to the end of the frame as GBK
			// text. It stays empty if the charset is unavailable, and the previous text is passed
			// alongside so HandlerCanbus can compare the two.
			String CarId = "";
		    try {
		    	CarId = new String(data,offset+4,length-4,"Windows-936");
		    } catch (UnsupportedEncodingException e) {
		    	e.printStackTrace();	
		    }
		    HandlerCanbus.update(U_IDCARNUM, CarId,mCarId);
			mCarId = CarId;

			break;

		case 0x3D:
			// The six cruise and six memory speed values are cached in the static fields so that
			// memSpeedSet and CruiseSpeedSet can resend a full set after one slot is edited.
			mCruiseValue1 = data[offset + 2] & 0xFF;
			HandlerCanbus
					.update(146, new int[] { mCruiseValue1 });

			mCruiseValue2 = data[offset + 3] & 0xFF;
			HandlerCanbus.update(147,
					new int[] { mCruiseValue2 });

			mCruiseValue3 = data[offset + 4] & 0xFF;
			HandlerCanbus.update(148,
					new int[] { mCruiseValue3 });

			mCruiseValue4 = data[offset + 5] & 0xFF;
			HandlerCanbus.update(149,
					new int[] { mCruiseValue4 });

			mCruiseValue5 = data[offset + 6] & 0xFF;
			HandlerCanbus.update(150,
					new int[] { mCruiseValue5 });

			mCruiseValue6 = data[offset + 7] & 0xFF;
			HandlerCanbus.update(117,
					new int[] { mCruiseValue6 });

			mSpeedValue1 = data[offset + 8] & 0xFF;
			HandlerCanbus.update(120,
					new int[] { mSpeedValue1 });
			mSpeedValue2 = data[offset + 9] & 0xFF;
			HandlerCanbus.update(121,
					new int[] { mSpeedValue2 });
			mSpeedValue3 = data[offset + 0xA] & 0xFF;
			HandlerCanbus.update(122,
					new int[] { mSpeedValue3 });
			mSpeedValue4 = data[offset + 0xB] & 0xFF;
			HandlerCanbus.update(123,
					new int[] { mSpeedValue4 });
			mSpeedValue5 = data[offset + 0xC] & 0xFF;
			HandlerCanbus.update(124,
					new int[] { mSpeedValue5 });
			mSpeedValue6 = data[offset + 0xD] & 0xFF;
			HandlerCanbus.update(125,
					new int[] { mSpeedValue6 });


			break;
		}
	}

	@Override
	public void in(){
		// The flags declare which features this profile provides: doors, climate, outside
		// temperature and climate control are present, and rotation is absent.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;	//标致车有 空调指令
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistRotating = 0;
		// Every language change runs mLanguage, which forwards DataMain.sLanguage to the MCU; out
		// removes the same Runnable.
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
	}

	@Override
	public void out(){
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
	}
	
	private Runnable mLanguage = new Runnable() {
		@Override
		public void run() {
			Language_cmd( DataMain.sLanguage);
		}
	};
	
	private void Language_cmd(int index){
		// Same frame layout as carSet with item 11, carrying the language index as the value.
		ToolkitDev.writeMcu(0xE3, (byte) 0x80, 0x2, 11,(byte) index);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Ids from 0x100 up are climate settings sent through airSet; lower ids are car settings.
		// Either way, ints[0] is normalized in place in the caller's array, and a null or empty
		// ints does nothing.
		if (what >= 0x100) {
			switch (what) {
			case 0x100:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(2, ints[0]);
				}
				break;
			case 0x101:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(3, ints[0]);
				}
				break;

			case 0x102:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(1, ints[0]);
				}
				break;
			case 0x103:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(5, ints[0]);
				}
				break;
			case 0x104:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(6, ints[0]);
				}
				break;
			case 0x105:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(7, ints[0]);
				}
				break;
			case 0x106:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(7, ints[0]);
				}
				break;
			case 0x107:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(6, ints[0]);
				}
				break;
			case 0x108:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(8, ints[0]);
				}
				break;
			case 0x109:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					// Here a switch value is normalized to 0 or 1 and then shifted to 1 or 2, so
					// any nonzero request sends 2.
					ints[0] += 1;
					airSet(0xa, ints[0]);
				}
				break;
			case 0x10A:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					ints[0] += 1;
					airSet(4, ints[0]);
				}
				break;

			case 0x10B:

				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					ints[0] += 1;
					airSet(5, ints[0]);
				}
				break;
			
			case 0x10C:
				if (ints != null && ints.length > 0) {
					// 限制在 0~2
					if (ints[0] < 0) {
						ints[0] = 0;
					}
					if (ints[0] > 0x02) {
						ints[0] = 0x02;
					}
					airSet(9, ints[0]);
				}
				break;
			case 0x10D:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					airSet(0xb, ints[0]);
				}
				break;
			default:
				break;
			}
		} else {
			switch (what) {
			case 0:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(2, ints[0]);
				}
				break;
			case 1:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(1, ints[0]);
				}
				break;
			case 2:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(5, ints[0]);
				}
				break;
			case 3:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(0xf, ints[0]);
				}
				break;
			case 4:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(8, ints[0]);
				}
				break;
			case 5:
				// Cases 5, 7 and 8 pass ints[0] through without normalizing, so a caller can send
				// a multi-valued setting.
				if (ints != null && ints.length > 0) {
					carSet(6, ints[0]);
				}
				break;
			case 7:
				if (ints != null && ints.length > 0) {
					carSet(7, ints[0]);
				}
				break;
			case 8:
				if (ints != null && ints.length > 0) {
					carSet(4, ints[0]);
				}
				break;
			case 13:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(0x10, ints[0]);
				} 
				break;
			case 15:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(0xe, ints[0]);
				} 
				break;
			case 20:
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) {
						ints[0] = 1;
					}
					carSet(0xd, ints[0]);
				} 
				break;
				case 24:
					if (ints != null && ints.length > 0) {
						int value = 0x00;
						// Requests 2 and 3 map to 0x41 and 0x22 in the fourth data byte; any other
						// value sends 0 there. Case 49 writes a raw value into the same byte.
						if (ints[0] == 0x02) {
							value = 0x41;
						} else if (ints[0] == 0x03) {
							value = 0x22;
						}
						ToolkitDev.writeMcu(0xE3, (byte) 0x82, 0x6,0x00, 0x00, 0x00, (byte) value, 0x00, 0x00);
					}
					break;
				case 25:
					if (ints != null && ints.length > 0) {
						// Only one slot changes; memSpeedSet resends all six using the values last
						// cached from 0x3D frames or earlier commands.
						mSpeedValue1 = ints[0];
						memSpeedSet();
					}
					break;
				case 27:
					if (ints != null && ints.length > 0) {
						mSpeedValue2 = ints[0];
						memSpeedSet();
					}
					break;
				case 29:
					if (ints != null && ints.length > 0) {
						mSpeedValue3 = ints[0];
						memSpeedSet();
					}
					break;
				case 31:
					if (ints != null && ints.length > 0) {
						mSpeedValue4 = ints[0];
						memSpeedSet();
					}
					break;
				case 33:
					if (ints != null && ints.length > 0) {
						mSpeedValue5 = ints[0];
						memSpeedSet();
					}
					break;
				case 35:
					if (ints != null && ints.length > 0) {
						mSpeedValue6 = ints[0];
						memSpeedSet();
					}
					break;
					
				case 36:
					if (ints != null && ints.length > 0) {
						mCruiseValue1 = ints[0];
						CruiseSpeedSet();
					}
					break;
				case 38:
					if (ints != null && ints.length > 0) {
						mCruiseValue2 = ints[0];
						CruiseSpeedSet();
					}
					break;
				case 40:
					if (ints != null && ints.length > 0) {
						mCruiseValue3 = ints[0];
						CruiseSpeedSet();
					}
					break;
				case 42:
					if (ints != null && ints.length > 0) {
						mCruiseValue4 = ints[0];
						CruiseSpeedSet();
					}
					break;
				case 44:
					if (ints != null && ints.length > 0) {
						mCruiseValue5 = ints[0];
						CruiseSpeedSet();
					}
					break;
				case 46:
					if (ints != null && ints.length > 0) {
						mCruiseValue6 = ints[0];
						CruiseSpeedSet();
					}
					break;
				case 47:
					if (ints != null && ints.length > 0) {
						if (ints[0] != 0) {
							ints[0] = 1;
						}
						carSet(12, ints[0]);
					}
					break;
				case 48:
					if (ints != null && ints.length > 0) {
						if (isZh()) {
							ToolkitDev.writeMcu(0xE3, (byte) 0x87, 0x2, (byte) ints[0], 0x0);
						} else {
							ToolkitDev.writeMcu(0xE3, (byte) 0x87, 0x2, (byte) ints[0], 0x01);
						}
					}
					break;
				case 49:
					if (ints != null && ints.length > 0) {
						int value = ints[0];
						ToolkitDev.writeMcu(0xE3, (byte) 0x82, 0x6, 0x00, 0x00, 0x00, (byte) value, 0x00, 0x00);
					}
					break;
				case 50:
					if (ints != null && ints.length > 0) {
						int value = 0x00;
						// Request 0 sends 0xA0, request 1 sends 0x60, and anything else sends 0.
						if (ints[0] == 0x00) {
							value = 0xA0;
						} else if (ints[0] == 0x01) {
							value = 0x60;
						}
						ToolkitDev.writeMcu(0xE3, (byte) 0x89, 0x7, (byte) value, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
					}
					break;
				case 51:
					if (ints != null && ints.length > 0) {
						if (ints[0] < 0) {
							ints[0] = 0;
						} else if (ints[0] > 2) {
							ints[0] = 2;
						}
						carSet(10, ints[0]);
					}
					break;
				case 52:
					if (ints != null && ints.length > 0) {
						// The request is shifted up by one and clamped to 1 to 4, so 0 sends 1, 3
						// sends 4, and 5 (shifted to 6) also sends 4.
						ints[0] += 1;
						if (ints[0] < 1) {
							ints[0] = 1;
						} else if (ints[0] > 4) {
							ints[0] = 4;
						}
						carSet(9, ints[0]);
					}
					break;
				case 53:
					if (ints != null && ints.length > 0) {
						ToolkitDev.writeMcu(0xE3, (byte) 0x90, 0x4, (byte) ints[0], 0x00, 0x00, 0x00);
					}
					break;
				default:
					break;
				}   
			}
	}

	/**
	 * The frame is 0xE3, subcommand 0x8A, then 2 (the count of the bytes that follow), the item
	 * and the value. Values are cut to one byte.
	 */
	private void airSet(int SetValue, int value) {
		ToolkitDev.writeMcu(0xE3, (byte) 0x8A, 0x2, (byte) SetValue, (byte) value);
	}

	/**
	 * Same layout as airSet, but with subcommand 0x80.
	 */
	private void carSet(int SetValue, int value) {
		ToolkitDev.writeMcu(0xE3, (byte) 0x80, 0x2, (byte) SetValue, (byte) value);
	}

	/**
	 * Static, so the cached values are shared by all instances and survive re-creation of the
	 * profile.
	 */
	private static int mSpeedValue1 = 0;
	private static int mSpeedValue2 = 0;
	private static int mSpeedValue3 = 0;
	private static int mSpeedValue4 = 0;
	private static int mSpeedValue5 = 0;
	private static int mSpeedValue6 = 0;

	private static int mCruiseValue1 = 0;
	private static int mCruiseValue2 = 0;
	private static int mCruiseValue3 = 0;
	private static int mCruiseValue4 = 0;
	private static int mCruiseValue5 = 0;
	private static int mCruiseValue6 = 0;

	private void memSpeedSet() {
		// The third argument, 7, is the count of the bytes that follow: the 0x90 selector plus six
		// speeds.
		ToolkitDev.writeMcu(0xE3, (byte) 0x89, 0x7, (byte) 0x90, (byte) mSpeedValue1, (byte) mSpeedValue2,
				(byte) mSpeedValue3, (byte) mSpeedValue4, (byte) mSpeedValue5,
				(byte) mSpeedValue6);
	}

	private void CruiseSpeedSet() {
		// Same layout as memSpeedSet, but with selector 0x50 and the six cruise values.
		ToolkitDev.writeMcu(0xE3, (byte) 0x89, 0x7, (byte) 0x50, (byte) mCruiseValue1, (byte) mCruiseValue2,
				(byte) mCruiseValue3, (byte) mCruiseValue4, (byte) mCruiseValue5,
				(byte) mCruiseValue6);
	}

	/**
	 * Count of list entries last requested, or -1 when no list is in progress; set and reset by
	 * 0x3A frames.
	 */
	public static int mSum = -1;
	public static int  mCurrPage = -1;
	private boolean isZh() {
		// Compares only the country of the app's configured locale, so Chinese text in any other
		// region counts as non-Chinese.
		Locale locale = App.getInstance().getResources().getConfiguration().locale;
		return locale.getCountry().equals("CN") || locale.getCountry().equals("TW");
	}
	private String mCarId;
	
	private int CarGetRadarDistance(int data){
		// Raw radar bytes are doubled, so 10 becomes 20.
		return data*2;
	}
	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// This profile answers no queries and always returns null.
		return null;
	}
	@Override
	public void register(IModuleCallback cb, int type, int what)
			throws RemoteException {
		// A new listener at once gets the current DATA value for its slot; out-of-range types are
		// ignored without error.
		if (type >= 0 && type < U_CNT_MAX) {
			ModuleCallbackList.update(cb, type, new int[] { DataCanbus.DATA[type] });
		}
	}

}
