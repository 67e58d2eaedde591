/*
 * Decodes frames from a vehicle CAN adapter, switching on each frame's first byte to a parser that
 * unpacks bit fields and bytes. The parsers publish values through HandlerCanbus.update under
 * numeric ids, or send outside temperature and radar distances to HandlerMain.
 * DataCanbus.sCanbusId decides which parsers and features run. Ids 196786 and 262322 take air
 * conditioning from frame 0x28 instead of 0x02, and in() registers GPS-angle, reverse-gear and
 * per-second time callbacks for them that send frames back to the MCU. All outgoing frames are
 * built by sendHCYcmd, and out() removes the listeners that in() adds.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.EventUtil;
import util.ModuleCallbackList;

public class CAR_0178_HuaChengYu_Song extends CanbusBase {
	/**
	 * Row index into KeyCanKeyTable of the last matched key; 255 means no key is waiting for a
	 * release.
	 */
	int TemCanKey = 255;// 原车按键 CAN 临时接收
	/**
	 * Raw key code from the most recent 0x20 frame; the table below maps it, by row, to the code
	 * passed to HandlerAnalysis.keyEvent.
	 */
	int CanKey = 0;
	// 原车按键码 -> 系统按键码
	int[][] KeyCanKeyTable = {
			{ 1, 7 },
			{ 4, 8 },
			{ 7, 20 },
			{ 8, 68 },
			{ 10, 19 },
			{ 11, 67 },
			{ 12, 18 },
			{ 13, 18 },
			{ 14, 38 },
			{ 15, 38 },
			{ 16, 2 },
			{ 17, 2 },
			{ 19, 13 },
			{ 20, 13 },
	};
	/**
	 * Update ids for the window and camera settings that onReportKeyState unpacks; their values
	 * must stay below U_CNT_MAX so that register replays them.
	 */
	public static final int U_SET_REMOTE_LIFT_WINDOW = 99;
	public static final int U_SET_REMOTE_DOWN_WINDOW = 100;
	public static final int U_SET_LONGPRESS_CLOSE_LIFTTING_WINDOW = 101;
	public static final int U_SET_LONGPRESS_OPEN_LIFTTING_WINDOW = 102;
	public static final int U_SET_RIGHT_CAMERA_SWITCH = 103;
	public static final int U_SET_FULL_CAMERA_SWITCH = 104;
	public static final int U_AIR_WARN_SOUND = 98; // 空气质量提示音设置

	public static final int U_AIR_PM25_STATUS = 113; // PM2.5检测状态
	public static final int U_PM25_DETECT_INNER = 114; // 车内PM2.5检测等级
	public static final int U_PM25_DETECT_OUTER = 115; // 车外PM2.5检测等级
	public static final int U_PM25_WARN = 116; // PM2.5预警
	public static final int U_SET_WINDOW_VALUE = 117; // 空气质量设置值
	public static final int U_AIR_PM25_CAR_IN = 118; // 车内PM2.5
	public static final int U_AIR_PM25_CAR_OUT = 119; // 车外PM2.5
	public static final int U_AIR_TEMP_CAR_IN = 120; // 车内温度
	public static final int U_AIR_TEMP_CAR_OUT = 121; // 车外温度
	public static final int U_AIR_PM25_LEVEL_IN = 122; // 车内PM2.5级别
	public static final int U_AIR_PM25_LEVEL_OUT = 123; // 车外PM2.5级别

	/**
	 * Exclusive upper bound for uptype in register; ids at or above it (for example 1013 or 1027)
	 * are never replayed on registration.
	 */
	public static final int U_CNT_MAX = 124;

	@Override
	public void onHandle(byte[] datas, int off, int len) {
		// Each parser reads its payload at fixed offsets from off + 2 onward; frame types not
		// listed are ignored.
		switch (datas[off]) {
		case 0x02: // AirCondition
			// For the two Song ids, air-conditioning state comes from frame 0x28 instead, so 0x02
			// frames are dropped.
			if (DataCanbus.sCanbusId != 196786 && DataCanbus.sCanbusId != 262322) {
				onReportAirCondition(datas, off, len);
			}
			break;
		case 0x06: // 空气质量提示音
			onReportAirWarnSound(datas, off, len);
			break;
		case 0x07: // 车窗及摄像头设置状态
			onReportKeyState(datas, off, len);
			break;
		case 21:
			onReportMotorRightRealVal(datas, off, len);
			break;
		case 0x20: // 原车按键
			// Key frames are decoded here only when isAnalysisByServer() returns true.
			if (DataCanbus.isAnalysisByServer()) {
				onReportKeyCode(datas, off, len);
			}
			break;
		case 0x14:
			onReportAirQuality(datas, off, len);
			break;
		case 0x24:
			onReportDoor(datas, off, len);
			break;
		case 0x28:
			if (DataCanbus.sCanbusId == 196786 || DataCanbus.sCanbusId == 262322) {
				onReportKeySong(datas, off, len);
			}
			break;
		case 0x29:
			onReportHaFuGUIJ(datas, off, len);
			break;
		case 0x1d:
			onReportRadaFr(datas, off, len);
			break;
		case 0x1e:
			onReportRadaRr(datas, off, len);
			break;
		default:
			break;
		}

	}

	@Override
	public void in() {
		// Resets the capability flags to defaults before the per-id overrides below.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;// 门状态
		CANBUS_INFO.mExistAir = 1;// 空调
		CANBUS_INFO.mExistTempOut = 1;// 外温
		CANBUS_INFO.mExistRotating = 0;// 转速
		
		if (DataCanbus.sCanbusId != 196786 && DataCanbus.sCanbusId != 262322) {
			HandlerCanbus.update(1029, new int[] { 1 });
		}
		
		switch (DataCanbus.sCanbusId) {
		case 196786:
		case 262322:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;

			// These three callbacks are registered only for the two Song ids, but out() removes
			// them for every id.
			EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
			EventMain.NE_BACKCAR.addNotify(mBackCar, 1);
			HandlerCanbus.addSecondTick(mSendTime);
			break;
		case 131250:
			CANBUS_INFO.mExistTempOut = 0;
			break;
		default:
			break;
		}

		// The ACC-on listener is registered for every car id.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
		EventMain.NE_BACKCAR.removeNotify(mBackCar);
		HandlerCanbus.removeSecondTick(mSendTime);
		// Also drops the CONTROL_CAR_ACCON one-second tick, which in() does not add here.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	private void onReportAirCondition // 空调 0x02
	(byte[] datas, int off, int len) {
		// Byte 2 holds on/off flags, byte 3 holds flags plus fan speed, and byte 4 holds more
		// flags; bits 5 and 3 of byte 2 are not read.
		int value = datas[off + 2] & 0xff;
		int u1 = datas[off + 3] & 0xff;
		int u2 = datas[off + 4] & 0xff;

		HandlerCanbus.update(10, new int[] { (value >> 7) & 1 });
		HandlerCanbus.update(11, new int[] { (value >> 6) & 1 });
		HandlerCanbus.update(13, new int[] { (value >> 4) & 1 });
		HandlerCanbus.update(12, new int[] { (value >> 2) & 1 });
		HandlerCanbus.update(16, new int[] { (value >> 1) & 1 });
		HandlerCanbus.update(14, new int[] { value & 1 });

		HandlerCanbus.update(79, new int[] { (u1 >> 7) & 1 });
		HandlerCanbus.update(65, new int[] { (u1 >> 5) & 1 });
		// Fan speed is the low five bits, so 0 to 31.
		HandlerCanbus.update(21, new int[] { (u1) & 0x1f });// 风速

		HandlerCanbus.update(49, new int[] { (u2 >> 7) & 1 });
		HandlerCanbus.update(18, new int[] { (u2 >> 6) & 1 });
		HandlerCanbus.update(20, new int[] { (u2 >> 5) & 1 });
		HandlerCanbus.update(19, new int[] { (u2 >> 4) & 1 });
		HandlerCanbus.update(37, new int[] { (u2 >> 3) & 1 });

		int facgon = datas[off + 5] & 0xff;
		int areaValL = datas[off + 6] & 0xff;

		// 左右温度对调
		if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
			// When the persist.fyt.reversetemp property is true, bytes 5 and 6 change places, so
			// the left and right temperatures are swapped.
			facgon = (datas[off + 6] & 0xff);
			areaValL = (datas[off + 5] & 0xff);
		}

		// 0 publishes -2 and 0xFF publishes -3. Otherwise, while bit 3 of byte 4 (also published
		// as id 37) is clear, only 18 to 32 pass and anything else gives -1: 25 gives 25, 40 gives
		// -1. When the bit is set, the raw byte passes unchanged.
		switch (facgon & 0xFF) {
		case 0:
			HandlerCanbus.update(27, new int[] { -2 });
			break;
		case 0xFF:
			HandlerCanbus.update(27, new int[] { -3 });
			break;
		default:
			if (((u2 >> 3) & 1) == 0) {
				if (facgon >= 18 && facgon <= 32) {
					HandlerCanbus.update(27, new int[] { facgon });
				} else {
					HandlerCanbus.update(27, new int[] { -1 });
				}
			} else {
				HandlerCanbus.update(27, new int[] { facgon & 0xff });
			}
			break;
		}

		switch (areaValL & 0xFF) {
		case 0:
			HandlerCanbus.update(28, new int[] { -2 });
			break;
		case 0xFF:
			HandlerCanbus.update(28, new int[] { -3 });
			break;
		default:
			if (((u2 >> 3) & 1) == 0) {
				if (areaValL >= 18 && areaValL <= 32) {
					HandlerCanbus.update(28, new int[] { areaValL });
				} else {
					HandlerCanbus.update(28, new int[] { -1 });
				}
			} else {
				HandlerCanbus.update(28, new int[] { areaValL });
			}
			break;
		}

		// 温度数据更新
		HandlerCanbus.update(U_AIR_TEMP_CAR_IN, new int[] { datas[off + 7] });
		// The raw signed byte goes out under this id; tempOut below gets a sign-magnitude value:
		// bit 7 is the sign and the low seven bits the magnitude.
		HandlerCanbus.update(U_AIR_TEMP_CAR_OUT, new int[] { datas[off + 8] });
		int c = datas[off + 8] & 0x7F;
		// Bytes 0xFF, 0xD0 and 0xD8 skip tempOut; for example 0x85 gives -5 and 0x15 gives 21.
		if ((byte) (datas[off + 8]&0xFF) != (byte)0xFF && (byte)(datas[off + 8] &0xFF)!= (byte) 0xd0 && (byte)(datas[off + 8] &0xFF) != (byte)0xd8) {
			HandlerMain.tempOut(c * (((datas[off + 8] >> 7) & 1) == 1 ? -1 : 1));
		}

		// Inside PM2.5 is byte 9 shifted up eight bits plus the low nibble of byte 10: 0x01, 0x03
		// gives 259. It is also mirrored under id 1027.
		c = (((datas[off + 9] & 0xFF) << 8) | (datas[off + 10] & 0x0F));
		HandlerCanbus.update(U_AIR_PM25_CAR_IN, new int[] { c });
		HandlerCanbus.update(1027, new int[] { c });

		// Outside PM2.5 is the high nibble of byte 11 as bits 8 to 11 plus byte 12: 0x20, 0x10
		// gives 0x210 = 528. It is also mirrored under id 1028.
		c = (((datas[off + 11] & 0xF0) << 4) | (datas[off + 12] & 0xFF));
		HandlerCanbus.update(U_AIR_PM25_CAR_OUT, new int[] { c });
		HandlerCanbus.update(1028, new int[] { c });

		// Each level is 0 or 8: inside takes bit 3 of byte 12, and outside takes bit 6, shifted
		// down three places.
		HandlerCanbus.update(U_AIR_PM25_LEVEL_IN, new int[] { datas[off + 12] & 0x08 });
		HandlerCanbus.update(U_AIR_PM25_LEVEL_OUT, new int[] { (datas[off + 12] >> 3) & 0x08 });
	}

	private void onReportAirWarnSound(byte[] datas, int off, int len) {
		HandlerCanbus.update(U_AIR_WARN_SOUND, new int[] { datas[off + 2] & 0xff });
	}

	private void onReportKeyState(byte[] datas, int off, int len) {
		int value = datas[off + 2] & 0xFF;
		int key_value = datas[off + 3] & 0xFF;

		// Bits 7, 6, 3 and 2 of byte 2 are the window flags; the whole byte is also published as
		// U_SET_WINDOW_VALUE.
		HandlerCanbus.update(U_SET_REMOTE_LIFT_WINDOW, new int[] { (value >> 7) & 1 });
		HandlerCanbus.update(U_SET_REMOTE_DOWN_WINDOW, new int[] { (value >> 6) & 1 });
		HandlerCanbus.update(U_SET_LONGPRESS_CLOSE_LIFTTING_WINDOW, new int[] { (value >> 3) & 1 });
		HandlerCanbus.update(U_SET_LONGPRESS_OPEN_LIFTTING_WINDOW, new int[] { (value >> 2) & 1 });
		HandlerCanbus.update(U_SET_WINDOW_VALUE, new int[] { datas[off + 2] & 0xff });

		// Bits 7 and 6 of byte 3 are the right and full camera switches.
		HandlerCanbus.update(U_SET_RIGHT_CAMERA_SWITCH, new int[] { (key_value >> 7) & 1 });
		HandlerCanbus.update(U_SET_FULL_CAMERA_SWITCH, new int[] { (key_value >> 6) & 1 });
	}

	private void onReportMotorRightRealVal(byte[] datas, int off, int len) {
		byte value = datas[off + 2];
		// Only the low nibble of byte 2 is published.
		HandlerCanbus.update(1013, new int[] { value & 0x0F });
	}

	/**
	 * 空气质量信息上报：0x14
	 */
	private void onReportAirQuality// 空气质量信息上报：0x14
	(byte[] datas, int off, int len) {
		byte pm25Status = datas[off + 2];// PM2.5状态

		byte pm25InLow = datas[off + 3];
		byte pm25InHigh = datas[off + 4];

		byte pm25Out0 = datas[off + 5];
		byte pm25Level = datas[off + 6];
		byte pm25Warn = datas[off + 7];

		// The status byte is signed, so raw values above 0x7F are published as negative.
		HandlerCanbus.update(U_AIR_PM25_STATUS, new int[] { pm25Status });
		// This 12-bit value takes the low nibble of byte 4 as its high bits and byte 3 as its low
		// bits: byte 3 0x34 with byte 4 0x12 gives 0x234 = 564. Frame 0x02 writes the same id.
		HandlerCanbus.update(U_AIR_PM25_CAR_IN, new int[] { ((pm25InHigh & 0x0F) << 8) | (pm25InLow & 0xFF) });// 车内PM2.5上报
		// Byte 5 supplies the high bits and the high nibble of byte 4 the low ones: byte 5 0x05
		// with byte 4 0x12 gives 0x51 = 81.
		HandlerCanbus.update(U_AIR_PM25_CAR_OUT, new int[] { ((pm25Out0 & 0xFF) << 4) | ((pm25InHigh >> 4) & 0x0F) });// 车外PM2.5上报
		HandlerCanbus.update(U_AIR_PM25_LEVEL_IN, new int[] { pm25Level & 0x0F });// PM2.5车内等级
		HandlerCanbus.update(U_AIR_PM25_LEVEL_OUT, new int[] { (pm25Level >> 4) & 0x0F });// PM2.5车外等级
		// The detect flags are bits 6 and 7 of the level byte, which also fall inside the
		// outside-level nibble published just above.
		HandlerCanbus.update(U_PM25_DETECT_INNER, new int[] { (pm25Level >> 6) & 1 });// 车内PM2.5检测
		HandlerCanbus.update(U_PM25_DETECT_OUTER, new int[] { (pm25Level >> 7) & 1 });// 车外PM2.5检测
		// The warning is the low three bits, 0 to 7.
		HandlerCanbus.update(U_PM25_WARN, new int[] { pm25Warn & 0x07 });// PM2.5预警
	}

	/**
	 * 车前雷达距离上报：0x1D
	 */
	private void onReportRadaFr// 车前雷达0x1D
	(byte[] datas, int off, int len) {
		byte value1 = datas[off + 2];
		byte value2 = datas[off + 3];
		byte value3 = datas[off + 4];
		byte value4 = datas[off + 5];
		// Bytes 2 to 5 are front left, middle left, middle right and right, each converted by
		// CarGetRadarDistance.
		HandlerMain.radarFl(CarGetRadarDistance(value1 & 0xFF));
		HandlerMain.radarFml(CarGetRadarDistance(value2 & 0xFF));
		HandlerMain.radarFmr(CarGetRadarDistance(value3 & 0xFF));
		HandlerMain.radarFr(CarGetRadarDistance(value4 & 0xFF));
	}

	/**
	 * 车后雷达距离上报：0x1E
	 */
	private void onReportRadaRr// 车后雷达0x1E
	(byte[] datas, int off, int len) {
		byte value1 = datas[off + 2];
		byte value2 = datas[off + 3];
		byte value3 = datas[off + 4];
		byte value4 = datas[off + 5];
		HandlerMain.radarRl(CarGetRadarDistance(value1 & 0xFF));
		HandlerMain.radarRml(CarGetRadarDistance(value2 & 0xFF));
		HandlerMain.radarRmr(CarGetRadarDistance(value3 & 0xFF));
		HandlerMain.radarRr(CarGetRadarDistance(value4 & 0xFF));
	}

	// 车门状态，主驾在右时左右前门对调
	private void onReportDoor(byte[] datas, int off, int len) {
		// The sign extension of this byte has no effect, because only single bits 3 to 7 are read.
		int value = datas[off + 2];
		// Id 1 gets bit 6 and id 2 gets bit 7 unless sDriverOnRight is nonzero, in which case they
		// swap; ids 3, 4 and 5 take bits 4, 5 and 3.
		if (DataCanbus.sDriverOnRight == 0) {
			HandlerCanbus.update(1, new int[] { (value >> 6) & 1 });
			HandlerCanbus.update(2, new int[] { (value >> 7) & 1 });
		} else {
			HandlerCanbus.update(1, new int[] { (value >> 7) & 1 });
			HandlerCanbus.update(2, new int[] { (value >> 6) & 1 });
		}
		HandlerCanbus.update(3, new int[] { (value >> 4) & 1 });
		HandlerCanbus.update(4, new int[] { (value >> 5) & 1 });
		HandlerCanbus.update(5, new int[] { (value >> 3) & 1 });
	}

	/**
	 * onReportKeySong(0x28): 空调信息上报
	 */
	private void onReportKeySong// 空调信息上报
	(byte[] datas, int off, int len) {
		byte value1 = datas[off + 2];
		byte value2 = datas[off + 3];
		byte value3 = datas[off + 4];
		byte value4 = datas[off + 5];
		byte value5 = datas[off + 6];
		byte value6 = datas[off + 7];
		byte value7 = datas[off + 8];
		byte value8 = datas[off + 9];

		HandlerCanbus.update(10, new int[] { (value1 >> 7) & 1 });
		HandlerCanbus.update(11, new int[] { (value1 >> 6) & 1 });
		HandlerCanbus.update(12, new int[] { (value1 >> 5) & 1 });
		HandlerCanbus.update(13, new int[] { (value1 >> 3) & 1 });
		HandlerCanbus.update(14, new int[] { (value1 >> 2) & 1 });
		HandlerCanbus.update(65, new int[] { (value1 >> 1) & 1 });
		HandlerCanbus.update(16, new int[] { (value1) & 1 });

		HandlerCanbus.update(18, new int[] { (value2 >> 7) & 1 });
		HandlerCanbus.update(19, new int[] { (value2 >> 6) & 1 });
		HandlerCanbus.update(20, new int[] { (value2 >> 5) & 1 });
		// Fan speed here is only the low nibble, 0 to 15.
		HandlerCanbus.update(21, new int[] { (value2 & 0x0F) });

		// Temperature index: 0 publishes -2, 0x1F publishes -3, and 1 to 29 publish 180 + (n - 1)
		// * 5, so 1 gives 180, 10 gives 225 and 29 gives 320. Any other value gives -1.
		switch (value3 & 0xFF) {
		case 0:
			HandlerCanbus.update(27, new int[] { -2 });
			break;
		case 0x1F:
			HandlerCanbus.update(27, new int[] { -3 });
			break;
		default:
			if ((value3 & 0xff) >= 1 && (value3 & 0xff) <= 29) {
				HandlerCanbus.update(27, new int[] { 180 + (((value3 & 0xff) - 1) * 5) });
			} else {
				HandlerCanbus.update(27, new int[] { -1 });
			}
			break;
		}

		switch (value4 & 0xFF) {
		case 0:
			HandlerCanbus.update(28, new int[] { -2 });
			break;
		case 0x1F:
			HandlerCanbus.update(28, new int[] { -3 });
			break;
		default:
			if ((value4 & 0xff) >= 1 && (value4 & 0xff) <= 29) {
				HandlerCanbus.update(28, new int[] { 180 + (((value4 & 0xff) - 1) * 5) });
			} else {
				HandlerCanbus.update(28, new int[] { -1 });
			}
			break;
		}

		HandlerCanbus.update(49, new int[] { (value5 >> 7) & 1 });
		HandlerCanbus.update(67, new int[] { (value5 >> 2) & 1 });
		HandlerCanbus.update(38, new int[] { (value5 >> 1) & 1 });
		HandlerCanbus.update(37, new int[] { (value5 >> 0) & 1 });
		// Outside temperature is byte 7 * 5 - 400 + 1000, so 80 gives 1000 and 0 gives 600; no raw
		// value is filtered out before tempOut.
		int m = (((value6 & 0xFF) * 5) - 400 + 1000);
		HandlerMain.tempOut(m);
		
		// Byte 8 uses the same index encoding as the two temperatures above, published under id
		// 40.
		switch (value7 & 0xFF) {
		case 0:
			HandlerCanbus.update(40, new int[] { -2 });
			break;
		case 0x1F:
			HandlerCanbus.update(40, new int[] { -3 });
			break;
		default:
			if ((value7 & 0xff) >= 1 && (value7 & 0xff) <= 29) {
				HandlerCanbus.update(40, new int[] { 180 + (((value7 & 0xff) - 1) * 5) });
			} else {
				HandlerCanbus.update(40, new int[] { -1 });
			}
			break;
		}

		HandlerCanbus.update(42, new int[] { (value8 >> 7) & 1 });
		HandlerCanbus.update(46, new int[] { (value8 >> 6) & 1 });
		HandlerCanbus.update(47, new int[] { (value8 >> 5) & 1 });
		HandlerCanbus.update(43, new int[] { (value8 >> 4) & 1 });
		HandlerCanbus.update(44, new int[] { (value8) & 0x0F });
	}

	/**
	 * onReportHaFuGUIJ(0x29)
	 */
	private void onReportHaFuGUIJ
	(byte[] datas, int off, int len) {
		// Bytes 2 and 3 are passed on with false and 780.
		HandlerCanbus.HandguijNew3(datas[off + 2], datas[off+3], false, 780);
	}

	/**
	 * onReportKeyCode(0x20): 原车按键
	 */
	private void onReportKeyCode// 原车按键
	(byte[] datas, int off, int len) {
		byte dat = datas[off + 2];
		byte dat1 = datas[off + 3];

		CanKey = dat & 0xFF;
		int m = 0;
		// Linear search: afterwards m is the matching row, or the table length when the code is
		// unknown.
		for (m = 0; m < KeyCanKeyTable.length; m++) {
			if (CanKey != KeyCanKeyTable[m][0])
				continue;
			// No table row has code 0, so this is true whenever a match was found, even on a
			// release frame.
			if (CanKey != 0) {
				TemCanKey = m;
			}
			break;
		}

		// A nonzero byte 3 means pressed: the mapped key is sent with action 0, and unknown codes
		// send nothing.
		if ((dat1 & 0xFF) != 0) { // 按键按下
			if (m < KeyCanKeyTable.length) {
				HandlerAnalysis.keyEvent(KeyCanKeyTable[m][1], 0);
			}
		} else {
			// 按键抬起
			if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255)) {
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
			}
			TemCanKey = 255;
		}

	}

	private int CarGetRadarDistance(int val) {
		return Type1Xp1Data.CarGetRadarDistance(val);
	}

	/**
	 * 查询数据
	 */
	@Override
	public ModuleObject get // 查询数据
	(int cmdCode, int[] ints, float[] floats, String[] strs) throws RemoteException {
		// Every query returns null.
		return null;
	}

	/**
	 * 注册数据
	 */
	@Override
	public void register // 注册数据
	(IModuleCallback callback, int uptype, int cycle) throws RemoteException {
		// Immediately pushes the current DataCanbus.DATA value for uptype, but only for ids in the
		// range 0 to 123.
		if (uptype >= 0 && uptype < U_CNT_MAX) {
			ModuleCallbackList.update(callback, uptype, new int[] { DataCanbus.DATA[uptype] });
		}
	}

	/**
	 * 界面控制数据发送
	 */
	@Override
	public void cmd // 界面控制数据发送
	(int cmdCode, int[] ints, float[] floats, String[] strs) {
		switch (cmdCode) {
		// Sends command 0x09 with 0x80 when ints[0] is 1, otherwise 0.
		case 1016:
			if (intsOk(ints, 1)) {
				sendHCYcmd(0x09, 1, ints[0] == 1 ? 0x80 : 0);
			}
			break;

		case 3:
			if (intsOk(ints, 1)) {
				// The ints array itself is passed as the varargs payload.
				sendHCYcmd(0x78, 1, ints);
			}
			break;
		case 1:
			if (intsOk(ints, 1)) {
				sendHCYcmd(0x79, 1, ints);
			}
			break;
		case 0:
			if (intsOk(ints, 2)) {
				sendHCYcmd(0xE0, 2, ints);
			}
			break;
		default:
			break;
		}
	}

	// 帧格式：E3 2E 命令 长度 数据... 校验
	private void sendHCYcmd(int def, int len, int... val) {
		// Five slots are added for the two header bytes, the command, the length and the checksum.
		int[] data = new int[val.length + 5];
		byte checksum = 0x00;
		data[0] = 0xE3;
		data[1] = 0x2E;
		data[2] = def;
		// The checksum sums the command, the length and every payload value in a byte, then
		// inverts it. For 0x09, 1, 0x80 the sum is 0x8A, and the result's low eight bits are 0x75.
		checksum = (byte) (def + len);
		data[3] = len;
		for (int i = 0; i < val.length; i++) {
			checksum = (byte) (checksum + val[i]);
			data[i + 4] = val[i];
		}
		data[data.length - 1] = checksum ^ 0xFF;
		ToolkitDev.writeMcu(data);
	}

	Runnable mBackCar = new Runnable() {
		@Override
		public void run() {
			// Runs on each reverse-gear notification and shares command 0x09 with cmd 1016, but
			// sends 0x60 while sHostBackcar is 1.
			sendHCYcmd(0x09, 1, DataMain.sHostBackcar == 1 ? 0x60 : 0);
		}
	};

	private Runnable mSendTime = new Runnable() {

		@Override
		public void run() {
			// Runs once a second via addSecondTick. The year is sent minus 2000, the 0-based
			// Time.month plus one, and the weekday nibble ORed with 0xE0, so weekday 3 gives 0xE3.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			byte year = (byte) (t.year - 2000);
			byte month = (byte) (t.month + 1);
			byte day = (byte) t.monthDay;
			byte hour = (byte) t.hour;
			byte minite = (byte) t.minute;
			byte second = (byte) t.second;
			byte ww = (byte) t.weekDay;
			sendHCYcmd(0x76, 7, year, month, day, hour, minite, second, ww & 0x0f | 0xe0);
		}
	};

	private float bear = 0;
	/**
	 * Both start at 0xff, which no sector uses, so the first heading is always sent.
	 */
	private int Old_bear = 0xff, New_bear = 0xff;
	private Runnable mGpsAngle = new Runnable() {
		@Override
		public void run() {
			// Wraps the angle into 0 to 360: -30 % 360 is -30, which becomes 330. Exactly 360
			// stays 360 and lands in sector 0.
			bear = DataMain.sGpsAngle;
			if (bear > 360) {
				bear = bear % 360;
			}
			if (bear < 0) {
				bear = bear % 360;
				bear = 360 - Math.abs(bear);
			}

			// 按 45 度划分八个方向
			if ((bear <= 22.5 && bear >= 0) || (bear >= 337.5 && bear <= 360)) {
				// Eight 45-degree sectors centred on multiples of 45, for example 100 in sector 2;
				// 0xf is the fallback when no range matches.
				New_bear = 0;
			} else if (bear > 22.5 && bear < 67.5) {
				New_bear = 1;
			} else if (bear >= 67.5 && bear <= 112.5) {
				New_bear = 2;
			} else if (bear > 112.5 && bear < 157.5) {
				New_bear = 3;
			} else if (bear >= 157.5 && bear <= 202.5) {
				New_bear = 4;
			} else if (bear > 202.5 && bear < 247.5) {
				New_bear = 5;
			} else if (bear >= 247.5 && bear <= 292.5) {
				New_bear = 6;
			} else if (bear > 292.5 && bear < 337.5) {
				New_bear = 7;
			} else {
				New_bear = 0xf;
			}

			// A frame is sent only when the sector changes. The payload is whole degrees and then
			// tenths, so 123.4 gives 123 and 4.
			if (New_bear != Old_bear) {
				int data0 = (int) bear | 0x0;
				int data1 = ((int) (bear * 10) % 10) | 0x0;
				sendHCYcmd(0xCA, 4, data0, data1, 0x0, 0x80);
				// Remembering the sector keeps small heading changes within one sector from
				// resending.
				Old_bear = New_bear;
			}
		}
	};
}
