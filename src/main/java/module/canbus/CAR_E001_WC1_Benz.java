/*
 * Decodes frames from the car's CAN adapter by the type byte at off+1. Type 0x72 carries the
 * steering angle, a steering-wheel key code and eight radar distances. Type 0x73 carries air-con
 * state, doors and seat belts, and type 0x74 carries knob turns and buttons sent to
 * HandlerMain.update(60, ...). Type 0xF0 carries a version string. Key handling keeps the last
 * matched key row in TemCanKey until a zero code releases it, and knob handling keeps the last
 * position in CanKey_niu. in() starts the periodic writers (time sync, mCarType and, under server
 * analysis, the source display) and subscribes refresh to app-id changes; out() stops each of
 * them.
 */
package module.canbus;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;

import util.HandlerRemove;

public class CAR_E001_WC1_Benz extends CanbusBase {
	/**
	 * The raw key byte from a 0x72 frame, with 0x80 ORed in when non-zero so it can match the
	 * 128+n rows of KeyCanKeyTable.
	 */
	int CanKey;
	int CanKey2 = 0;
	/**
	 * 256 cannot be a byte value, so it marks that no knob position has been seen yet.
	 */
	int CanKey_niu =256;
	/**
	 * TemCanKey holds the row index of the key currently held, or 0xff when none is pending
	 * release.
	 */
	int TemCanKey = 0xff, TemCanKey2, TemCanKey3;
	int CarTurboStpValueTemp;
	
	/**
	 * Negative values sent in place of a temperature for the raw codes 0x00, 0x01 and 0xFF, kept
	 * apart from the scaled readings.
	 */
	public static final int TEMPERATURE_HIGH = -3;
	public static final int TEMPERATURE_LOW = -2;
	public static final int TEMPERATURE_NONE = -1;

	/**
	 * IDs passed to HandlerCanbus.update; U_CNT_MAX is one past the highest ID, 33.
	 */
	public static final int U_AIR_BEGIN = 10;
	public static final int U_AIR_AUTO = 11;
	public static final int U_AIR_CYCLE = 12;
	public static final int U_AIR_FRONT_DEFROST = 13;
	public static final int U_AIR_AC = 14;
	public static final int U_AIR_TEMP_LEFT = 15;
	public static final int U_AIR_BLOW_BODY_LEFT = 16;
	public static final int U_AIR_BLOW_FOOT_LEFT = 17;
	public static final int U_AIR_BLOW_UP_LEFT = 18;
	public static final int U_AIR_WIND_LEVEL_LEFT = 19;
	public static final int U_AIR_DUAL = 20;
	public static final int U_AIR_TEMP_RIGHT = 21;
	public static final int U_AIR_POWER = 22;
	public static final int U_AIR_CONTROL = 23;
	public static final int U_AIR_WIND_LEVEL_HALF_LEFT = 24;
	public static final int U_AIR_REAR_DEFROST = 25;
	public static final int U_AIR_BLOW_BODY_RIGHT = 26;
	public static final int U_AIR_BLOW_FOOT_RIGHT = 27;
	public static final int U_AIR_BLOW_UP_RIGHT = 28;
	public static final int U_AIR_WIND_LEVEL_RIGHT = 29;
	public static final int U_AIR_WIND_LEVEL_HALF_RIGHT = 30;
	public static final int U_AIR_END = 31;
	public static final int U_SEAT_BELT_LEFT = 32;
	public static final int U_SEAT_BELT_RIGHT = 33;

	public static final int U_DOOR_BEGIN = 0;
	public static final int U_DOOR_FL = 1;
	public static final int U_DOOR_FR = 2;
	public static final int U_DOOR_RL = 3;
	public static final int U_DOOR_RR = 4;
	public static final int U_DOOR_BACK = 5;
	public static final int U_DOOR_END = 6;
	public static final int U_DOOR_ENGINE = 7;
	public static final int U_CUR_SPEED = 8;
	public static final int U_ENGINE_SPEED = 9;

	public static final int U_CNT_MAX = 34;

	/**
	 * Each row pairs a key code carrying the 0x80 bit with the value given to
	 * HandlerAnalysis.keyEvent; for example, raw byte 3 becomes 0x83 = 128+3, which gives key 12.
	 */
	int[][] KeyCanKeyTable = { { 128 + 1, 7 },
			{ 128 + 2, 8 },
			{ 128 + 3, 12 },
			{ 128 + 5, 18 },
			{ 128 + 6, 26 },
			{ 128 + 13, 34 },
			{ 128 + 14, 35 },
			{ 128 + 15, 29 },
			{ 128 + 16, 6 },
			{ 128 + 22, 32 },
			{ 128 + 23, 33 },
			{ 128 + 24, 13 }, { 1, -1 }, { 2, -1 },
			{ 3, -1 }, { 4, -1 }, { 5, -1 }, { 6, -1 }, { 7, -1 }, { 8, -1 },
			{ 9, 29 }, { 10, -1 },
			{ 11, 6 },

	};

	/**
	 * Added to the second tick only under server analysis, so a source display frame goes out once
	 * a second.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			CarDisNormal();
		}

	};

	@Override
	public void onHandle(byte[] data, int off, int dlen) {
		int CanWheelAngle;
		switch (data[off + 1]) {
		case 0x72:
			// Bytes off+6 and off+7 are the left and right steering magnitudes, and
			// CarBackTrackHandle turns them into one angle value.
			CanWheelAngle = CarBackTrackHandle(data[off + 6] & 0xff,
					data[off + 7] & 0xff);
			HandlerCanbus.handguij(CanWheelAngle);

			CanKey = data[off + 2] & 0xff;
			if (CanKey != 0) {
				CanKey |= 0x80;
			}

			int i;
			// Linear search by code, which leaves i equal to the table length when no row matches.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}

			// While a code is non-zero, each frame sends keyEvent(key, 0) for its row; the first
			// zero frame sends keyEvent(key, 1) for the remembered row, and resetting to 0xff
			// makes later zero frames send nothing.
			if (CanKey != 0) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}

			// Rear sensors come from off+8 to off+11 and front sensors from off+12 to off+15, each
			// scaled by CarGetRadarDistance.
			HandlerMain.radarRl(CarGetRadarDistance(data[off + 8] & 0xFF));
			HandlerMain.radarRml(CarGetRadarDistance(data[off + 9] & 0xFF));
			HandlerMain.radarRmr(CarGetRadarDistance(data[off + 10] & 0xFF));
			HandlerMain.radarRr(CarGetRadarDistance(data[off + 11] & 0xFF));

			HandlerMain.radarFl(CarGetRadarDistance(data[off + 12] & 0xFF));
			HandlerMain.radarFml(CarGetRadarDistance(data[off + 13] & 0xFF));
			HandlerMain.radarFmr(CarGetRadarDistance(data[off + 14] & 0xFF));
			HandlerMain.radarFr(CarGetRadarDistance(data[off + 15] & 0xFF));

			// BYTE[0] 方向盘功能键
			break;
		case 0x73:

			byte b0 = data[off + 2];
			byte b1 = data[off + 3];
			byte b2 = data[off + 4];
			byte b3 = data[off + 5];
			byte b4 = data[off + 6];
			byte b5 = data[off + 7];

			// BYTE[0] 空调字符
			HandlerCanbus.update(U_AIR_POWER, new int[] { (b0 >> 6) & 1 });
			// Each air flag is a single bit of b0 or b1, sent as 0 or 1.
			HandlerCanbus.update(U_AIR_CYCLE, new int[] { (b0 >> 4) & 1 });
			HandlerCanbus.update(U_AIR_AUTO, new int[] { (b0 >> 3) & 1 });
			HandlerCanbus.update(U_AIR_DUAL, new int[] { (b0 >> 2) & 1 });
			HandlerCanbus.update(U_AIR_AC, new int[] { (b1 >> 6) & 1 });
			HandlerCanbus.update(U_AIR_REAR_DEFROST, new int[] { (b1 >> 5) & 1 });
			HandlerCanbus.update(U_AIR_FRONT_DEFROST, new int[] { (b1 >> 4) & 1 });

			// Raw 0x00, 0x01 and 0xFF map to the sentinels; other values are scaled by 5, so 0x2D
			// (45) is sent as 225.
			switch (b2 & 0xFF) {
			case 0x00:
				HandlerCanbus.update(U_AIR_TEMP_LEFT, new int[] { TEMPERATURE_NONE });
				break;
			case 0x01:
				HandlerCanbus.update(U_AIR_TEMP_LEFT, new int[] { TEMPERATURE_LOW });
				break;
			case 0xff:
				HandlerCanbus.update(U_AIR_TEMP_LEFT, new int[] { TEMPERATURE_HIGH });
				break;
			default:
				int Temp = b2 * 5;
				HandlerCanbus.update(U_AIR_TEMP_LEFT, new int[] { Temp });
				break;
			}

			switch (b3 & 0xFF) {
			case 0x00:
				HandlerCanbus.update(U_AIR_TEMP_RIGHT, new int[] { TEMPERATURE_NONE });
				break;
			case 0x01:
				HandlerCanbus.update(U_AIR_TEMP_RIGHT, new int[] { TEMPERATURE_LOW });
				break;
			case 0xff:
				HandlerCanbus.update(U_AIR_TEMP_RIGHT, new int[] { TEMPERATURE_HIGH });
				break;
			default:
				int Temp = b3 * 5;
				HandlerCanbus.update(U_AIR_TEMP_RIGHT, new int[] { Temp });
				break;
			}

			HandlerCanbus.update(U_AIR_WIND_LEVEL_HALF_LEFT,
					new int[] { (b4 >> 7) & 1 });
			HandlerCanbus
					.update(U_AIR_BLOW_FOOT_LEFT, new int[] { (b4 >> 6) & 1 });
			HandlerCanbus
					.update(U_AIR_BLOW_BODY_LEFT, new int[] { (b4 >> 5) & 1 });
			HandlerCanbus.update(U_AIR_BLOW_UP_LEFT, new int[] { (b4 >> 4) & 1 });
			// Bits 7 to 4 of b4 and b5 are flags, and the low nibble is the fan level, 0 to 15.
			HandlerCanbus.update(U_AIR_WIND_LEVEL_LEFT, new int[] { (b4 >> 0) & 0xf });
			HandlerCanbus.update(U_AIR_WIND_LEVEL_HALF_RIGHT,
					new int[] { (b5 >> 7) & 1 });
			HandlerCanbus.update(U_AIR_BLOW_FOOT_RIGHT,
					new int[] { (b5 >> 6) & 1 });
			HandlerCanbus
					.update(U_AIR_BLOW_BODY_RIGHT, new int[] { (b5 >> 5) & 1 });
			HandlerCanbus.update(U_AIR_BLOW_UP_RIGHT, new int[] { (b5 >> 4) & 1 });
			HandlerCanbus.update(U_AIR_WIND_LEVEL_RIGHT,
					new int[] { (b5 >> 0) & 0xf });

			// Door and seat-belt bits come from off+9.
			byte b7 = data[off + 9];

			// With sDriverOnRight equal to 0, bit 7 is FL and bit 6 is FR; otherwise the two are
			// swapped.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(U_DOOR_FL, new int[] { (b7 >> 7) & 1 });
				HandlerCanbus.update(U_DOOR_FR, new int[] { (b7 >> 6) & 1 });
			} else {
				HandlerCanbus.update(U_DOOR_FL, new int[] { (b7 >> 6) & 1 });
				HandlerCanbus.update(U_DOOR_FR, new int[] { (b7 >> 7) & 1 });
			}

			HandlerCanbus.update(U_DOOR_RL, new int[] { (b7 >> 5) & 1 });
			HandlerCanbus.update(U_DOOR_RR, new int[] { (b7 >> 4) & 1 });
			HandlerCanbus.update(U_DOOR_BACK, new int[] { (b7 >> 3) & 1 });
			HandlerCanbus.update(U_SEAT_BELT_LEFT, new int[] { (b7 >> 2) & 1 });
			HandlerCanbus.update(U_SEAT_BELT_RIGHT, new int[] { (b7 >> 1) & 1 });

			break;
		case 0x74:
			if (DataCanbus.isAnalysisByServer()) {
				CanKey2 = (data[off + 2] & 0xFF);
				int niu = (data[off + 3] & 0xFF);
				// The first 0x74 frame only records the knob position, so it sends no turn event.
				if(CanKey_niu==256){
					CanKey_niu=niu;
				}
				// Compares with the previous position: a lower value sends 6 and a higher one
				// sends 5; for example, going from 10 to 9 sends 6. An equal value sends nothing.
				if(CanKey_niu>niu){//左
					HandlerMain.update(60, new int[]{6});
				}else if(CanKey_niu<niu){//右
					HandlerMain.update(60, new int[]{5});
				}
				CanKey_niu = niu;
				// Button codes 1 to 4 pass through as the same value, 9 sends 0, and 0 or any
				// other code sends nothing.
				switch (CanKey2) {

				case 0:

					break;
				case 1:
					HandlerMain.update(60, new int[]{1});
					break;
				case 2:
					HandlerMain.update(60, new int[]{2});
					break;

				case 3:
					HandlerMain.update(60, new int[]{3});
					break;

				case 4:
					HandlerMain.update(60, new int[]{4});
					break;
				case 9:
					HandlerMain.update(60, new int[]{0});
					break;

				default:
					break;
				}
			}
			break;
		case (byte) 0xF0:
			// The bytes after the type byte, dlen - 2 of them, are decoded as text with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(data, off + 2, dlen - 2));
			break;
		default:

			break;
		}

	}

	/**
	 * With mTrackType 1 the centre is 35: left l gives 36 - l and right r gives 35 + r. Otherwise
	 * the centre is 30 and 35 steps map to 30 by integer division: right 7 gives 30 + 6 = 36, and
	 * left 35 gives 0.
	 */
	public static int CarBackTrackHandle(int left, int right) {
		int CanWheelAngleTemp;
		if (DataCanbus.mTrackType == 1) {
			if (left != 0) {
				CanWheelAngleTemp = 36 - left;
			} else if (right != 0) {
				CanWheelAngleTemp = 35 + right;
			} else {
				CanWheelAngleTemp = 35;
			}
		} else {
			if (left != 0) {
				CanWheelAngleTemp = (left * 30) / 35;
				CanWheelAngleTemp = 30 - CanWheelAngleTemp;
			} else if (right != 0) {
				CanWheelAngleTemp = (right * 30) / 35;
				CanWheelAngleTemp = 30 + CanWheelAngleTemp;
			} else {
				CanWheelAngleTemp = 30;
			}
		}

		return CanWheelAngleTemp;
	}
	
	/**
	 * Writes a fixed frame to the MCU and reposts itself every 1000 ms until out() removes the
	 * callback.
	 */
	Runnable mCarType = new Runnable() {
		@Override
		public void run() {
			ToolkitDev.writeMcu(0xe3,2,-45,1,0);
			HandlerRemove.getInstance().postDelayed(mCarType, 1000);
		}

	};

	/**
	 * cmd and register do nothing, and get always returns null.
	 */
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int size)
			throws RemoteException {

	}

	/**
	 * Scales by 10/8 with integer division, subtracts 1 and caps the result at 10: 0 gives -1, 8
	 * gives 9, and 9 gives 11 - 1 = 10.
	 */
	static int CarGetRadarDistance(int data) {
		int rt;
		rt = data;
		rt = (rt * 10 / 8) - 1;
		if (rt > 9) {
			rt = 10;
		}
		return rt;
	}

	/**
	 * Source id from the current app: 7 for most app ids, 1, 4 and 3 for apps 11, 12 and 13, and 0
	 * for app 0 or unlisted ids. Apps 1 and 4 give 7 only for the listed band or device values.
	 * Any result is forced to 0 while sHostBackcar is 1.
	 */
	static byte CarDisSourceIdGet() {

		byte sourceid = 0;

		switch (DataMain.sAppId) {
		case 0:
			sourceid = 0;
			break;

		case 1:
			// A band counts whether it is stored with a 65536 offset (65536 to 65538) or without
			// one (0 or 1).
			if (DataRadio.sBand - 65536 == 0) {
				sourceid = 7;
			} else if (1 == DataRadio.sBand - 65536) {
				sourceid = 7;
			} else if (2 == DataRadio.sBand - 65536) {
				sourceid = 7;
			} else if (0 == DataRadio.sBand) {
				sourceid = 7;
			} else if (1 == DataRadio.sBand) {
				sourceid = 7;
			}
			break;

		case 2:
			sourceid = 7;
			break;

		case 3:
			sourceid = 7;
			break;

		case 4:
			if (DataDvd.sDeviceType == 1) {
				sourceid = 7;
			} else if (DataDvd.sDeviceType == 2) {
				sourceid = 7;
			} else if (DataDvd.sDeviceType == 3) {
				sourceid = 7;
			}
			break;

		case 5:
			sourceid = 7;
			break;

		case 6:
			sourceid = 7;
			break;

		case 7:
			sourceid = 7;
			break;

		case 8:
			sourceid = 7;
			break;

		case 10:
			sourceid = 7;
			break;
		case 11:// auxin
			sourceid = 1;
			break;
		case 12:// bt
			sourceid = 4;
			break;
		case 13:// tv
			sourceid = 3;
			break;
		default:
			break;
		}

		if (DataMain.sHostBackcar == 1) {
			sourceid = 0;
		}

		return sourceid;

	}

	/**
	 * Builds a 15-value payload filled with spaces and sets its first three values to two fixed
	 * bytes and the source id. The payload is copied after 0xe3 into a 16-slot command, and
	 * clamping the count from 16 to 15 keeps the writes within command[1..15]. The byte cast
	 * sign-extends values above 0x7F, so 0xd2 is stored as -46.
	 */
	static void CarDisNormal() {

		int i;

		int[] CarDisDataTemp;

		CarDisDataTemp = new int[15];
		for (i = 0; i < CarDisDataTemp.length; i++) {
			CarDisDataTemp[i] = ' ';
		}

		CarDisDataTemp[0] = 0x0d;
		CarDisDataTemp[1] = 0xd2;
		CarDisDataTemp[2] = CarDisSourceIdGet();

		i = CarDisDataTemp.length + 1;
		if (i > 15) {
			i = 15;
		}

		int[] command = new int[16];
		command[0] = 0xe3;

		for (int j = 0; j < i; j++) {
			command[1 + j] = (byte) CarDisDataTemp[j];
		}
		ToolkitDev.writeMcu(command);
	}

	@Override
	public void in() {
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;

		// Uses the same server-analysis check as out(), so the tick is removed only when it was
		// added.
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
		}
	
		HandlerCanbus.addSecondTick(mSendTime);
		// The first mCarType write happens one second after in(); after that it reposts itself.
		HandlerRemove.getInstance().postDelayed(mCarType, 1000);
		EventMain.NE_APP_ID.addNotify(refresh, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerRemove.getInstance().removeCallbacks(mCarType);
		EventMain.NE_APP_ID.removeNotify(refresh);
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.removeSecondTick(mCarDisNormal);
		}
	}

	/**
	 * Sent as the sixth and seventh values of the refresh frame.
	 */
	public int cmd_btn = 0;
	public int cmd_whirl = 0;

	/**
	 * Runs on each app-id change. It sends 1, 4 or 3 for apps 11, 12 and 13 and 7 for any other
	 * app, with no back-car override. navi is 1 when the top activity's package contains "navi"
	 * after its first character, so a package such as "com.x.navi" gives 1.
	 */
	Runnable refresh = new Runnable() {
		@Override
		public void run() {
			int data1 = 7;
			switch (DataMain.sAppId) {
			case 11: // aux
				data1 = 1;
				break;
			case 12: // bt
				data1 = 4;
				break;
			case 13: // tv
				data1 = 3;
				break;
			default:
				data1 = 7;
				break;
			}
			int navi = 0;

			ActivityManager am = ObjApp.getActivityManager();
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			Log.d("canbus", "pkg:" + cn.getPackageName());

			if (cn.getPackageName() != null
					&& cn.getPackageName().indexOf("navi") > 0) {// 根据包名确定
				navi = 1;
			} else {
				navi = 0;
			}
			ToolkitDev.writeMcu(0xe3, 13, -46, data1, navi, cmd_btn,
					cmd_whirl, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		}
	};

	/**
	 * The last minute and 12/24-hour flag sent; -1 makes the first tick always send.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;
	// 时间同步
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			// Whole minutes since the epoch, so the once-a-second tick writes only when the minute
			// or the hour format changes.
			long millis = time.toMillis(false) / DateUtils.MINUTE_IN_MILLIS;
			int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

			if (mLastMillis != millis || mLastFormat != is24) {
				mLastMillis = millis;
				mLastFormat = is24;
				// The year is sent as an offset from 2000, and the 0-based month gets 1 added, so
				// January is sent as 1.
				byte year = (byte) (time.year - 2000);
				byte month = (byte) (time.month + 1);
				byte day = (byte) time.monthDay;
				byte hour = (byte) time.hour;
				byte min = (byte) time.minute;
				byte sec = (byte) time.second;
				ToolkitDev.writeMcu(0xe3, 8, 0x76, hour, min, sec, year, month,
						day, is24, 0);
			}
		}
	};
}
