/*
 * Decodes frames from a car's CAN bus adapter into UI slot updates, outside temperature, parking
 * radar distances, door and climate states and key events, and sends commands and a clock to the
 * MCU. onHandle dispatches on the frame's first byte and reads the payload from two bytes later.
 * Decoded values go to HandlerCanbus.update under numeric slot codes, some of them named by the
 * U_CARINFO constants. in() and out() attach and detach an ACC notifier and a once-per-second
 * clock sender. Key state in CanKey and TemCanKey persists across frames so that a release can be
 * matched to its press.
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

import util.ModuleCallbackList;

public class CAR_0452_OD_BMW_Mini extends CanbusBase {
	/**
	 * Slot codes for raw car info values. U_CNT_MAX must stay one above the highest code, 115,
	 * because register() uses it as the exclusive bound.
	 */
	public static final int U_CARINFO_BEGIN = 98,

			U_CARINFO_D03_D2_D3 = 99,
			U_CARINFO_D03_D4_D5 = 100,
			U_CARINFO_D03_D6_D7 = 101,

			U_CARINFO_D04_D0_B70 = 102,
			U_CARINFO_D04_D1_B70 = 103,
			U_CARINFO_D04_D2_B70 = 104,
			U_CARINFO_D04_D3_B70 = 105,
			U_CARINFO_D04_D4_B70 = 106,
			U_CARINFO_D04_D5_B70 = 115,

			U_CARINFO_D40_D0_B70 = 107,
			U_CARINFO_D40_D1_B70 = 108,
			U_CARINFO_D40_D2_B70 = 109,
			U_CARINFO_D40_D3_B70 = 110,
			U_CARINFO_D40_D4_B70 = 111,
			U_CARINFO_D40_D5_B70 = 112,
			U_CARINFO_D40_D6_B70 = 113,
			U_CARINFO_D40_D7_B70 = 114,

			U_CNT_MAX = 116; // UI最大值

	@Override
	public void onHandle(byte[] data, int dataStartIndex, int dataLength) {
		int i, j;
		// The first byte selects the frame type and the payload starts at dataStartIndex + 2. Each
		// case reads a fixed number of bytes, up to dataStartIndex + 9, without checking
		// dataLength.
		switch (data[dataStartIndex]) {
		case (byte) 0x03: // 车外温度
			i = 0;
			// Builds a 16-bit value from payload bytes 0 and 1, with bit 15 as the sign.
			j = ((data[dataStartIndex + 2] << 8) & 0xFF00) | (data[dataStartIndex + 3] & 0xff);
			if ((j & 0x8000) != 0) {
				// Converts to a two's complement magnitude; i flags a negative value.
				j = 0x10000 - j;
				i = 1;
			}
			// Encodes the value as 1000 plus or minus five per raw step: 0xFFFE gives magnitude 2
			// and so 990, while 0x0014 gives 1100.
			j = (i == 1) ? 1000 - (j * 5) : 1000 + (j * 5);
			HandlerMain.tempOut(j);
			// The remaining three byte pairs go out unchanged as big-endian 16-bit values.
			HandlerCanbus.update(U_CARINFO_D03_D2_D3,
					new int[] { (((data[dataStartIndex + 4] << 8) & 0xFF00) | (data[dataStartIndex + 5] & 0xff)) });
			HandlerCanbus.update(U_CARINFO_D03_D4_D5,
					new int[] { (((data[dataStartIndex + 6] << 8) & 0xFF00) | (data[dataStartIndex + 7] & 0xff)) });
			HandlerCanbus.update(U_CARINFO_D03_D6_D7,
					new int[] { (((data[dataStartIndex + 8] << 8) & 0xFF00) | (data[dataStartIndex + 9] & 0xff)) });
			break;
		case (byte) 0x04:
			// Each payload byte is passed as an unsigned value from 0 to 255.
			HandlerCanbus.update(U_CARINFO_D04_D0_B70, new int[] { (data[dataStartIndex + 2]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D04_D1_B70, new int[] { (data[dataStartIndex + 3]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D04_D2_B70, new int[] { (data[dataStartIndex + 4]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D04_D3_B70, new int[] { (data[dataStartIndex + 5]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D04_D4_B70, new int[] { (data[dataStartIndex + 6]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D04_D5_B70, new int[] { (data[dataStartIndex + 7]) & 0xff });
			break;
		case (byte) 0x22: // 后雷达
			// Each rear sensor byte is converted through CarGetRadarDistance52 before it is handed
			// to the main handler.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 5] & 0xff));
			break;
		case (byte) 0x23:
			i = data[dataStartIndex + 2] & 0xff; // FL
			j = data[dataStartIndex + 3] & 0xff; // FML
			int k = data[dataStartIndex + 4] & 0xff; // FMR
			int m = data[dataStartIndex + 5] & 0xff; // FR
			// When all four readings are zero the radar is cleared. Otherwise the radar is raised
			// only when some reading differs from the previous frame and sHostBackcar is 0, so an
			// unchanged frame does not restart the one-second tick.
			if ((i == 0) && (j == 0) && (k == 0) && (m == 0))
				HandlerMain.radar(0);
			else if (((i != Type1Xp1Data.RadarFl) || (j != Type1Xp1Data.RadarFml) || (k != Type1Xp1Data.RadarFmr)
					|| (m != Type1Xp1Data.RadarFr)) && (DataMain.sHostBackcar == 0)) {
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			// The readings are stored after the comparison, so the next frame is compared against
			// this one.
			Type1Xp1Data.RadarFl = i;
			Type1Xp1Data.RadarFml = j;
			Type1Xp1Data.RadarFmr = k;
			Type1Xp1Data.RadarFr = m;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 2] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 3] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 4] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance52(data[dataStartIndex + 5] & 0xff));
			break;
		case (byte) 0x24: // 车门数据
			// Door bits are applied only when bit 0 of the payload is set.
			if ((data[dataStartIndex + 2] & 1) == 1) {
				// Bits 6 and 7 swap between slots 1 and 2 depending on sDriverOnRight.
				if (0 == DataCanbus.sDriverOnRight) {
					HandlerCanbus.update(1, new int[] { (data[dataStartIndex + 2] >> 6) & 1 });
					HandlerCanbus.update(2, new int[] { (data[dataStartIndex + 2] >> 7) & 1 });
				} else {
					HandlerCanbus.update(1, new int[] { (data[dataStartIndex + 2] >> 7) & 1 });
					HandlerCanbus.update(2, new int[] { (data[dataStartIndex + 2] >> 6) & 1 });
				}
				HandlerCanbus.update(3, new int[] { (data[dataStartIndex + 2] >> 4) & 1 });
				HandlerCanbus.update(4, new int[] { (data[dataStartIndex + 2] >> 5) & 1 });
				HandlerCanbus.update(5, new int[] { (data[dataStartIndex + 2] >> 3) & 1 });
			}
			break;
		case (byte) 0x29:
			HandlerCanbus.HandguijNew(data[dataStartIndex + 2], data[dataStartIndex + 3], true, 5400);
			break;
		case (byte) 0x20: // 按键
			CanKey = (data[dataStartIndex + 2]) & 0xff;
			// Finds the table row for the code; if none matches, i ends at the table length. A
			// code of 0 never matches, so TemCanKey keeps the key that was last pressed.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			j = data[dataStartIndex + 3] & 0xff;
			switch (CanKey) {
			// Codes 41 and 42 repeat: byte 3 is a count that gives that many press events followed
			// by one release. For example, a count of 3 sends three presses and one release.
			case 41:
				for (int x = 0; x < (j & 0xff); x++) {
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 42:
				for (int x = 0; x < (j & 0xff); x++) {
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			default:
				// For any other code, byte 3 is 1 for a press and 0 for a release; other values
				// are ignored.
				if (j == 1) { // 按下
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if (j == 0) { // 弹起
					// A release uses the remembered index rather than this frame's code, then
					// marks that no key is held with 0xFF.
					if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
				break;
			}
			break;
		case (byte) 0x40:
			HandlerCanbus.update(U_CARINFO_D40_D0_B70, new int[] { (data[dataStartIndex + 2]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D40_D1_B70, new int[] { (data[dataStartIndex + 3]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D40_D2_B70, new int[] { (data[dataStartIndex + 4]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D40_D3_B70, new int[] { (data[dataStartIndex + 5]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D40_D4_B70, new int[] { (data[dataStartIndex + 6]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D40_D5_B70, new int[] { (data[dataStartIndex + 7]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D40_D6_B70, new int[] { (data[dataStartIndex + 8]) & 0xff });
			HandlerCanbus.update(U_CARINFO_D40_D7_B70, new int[] { (data[dataStartIndex + 9]) & 0xff });
			break;
		case (byte) 0x21: // 空调数据
			// Payload byte 0 bits 7 down to 1 and byte 1 bits 7 to 5 map to single-bit slots, and
			// the low nibble of byte 1 goes to slot 21.
			HandlerCanbus.update(10, new int[] { (data[dataStartIndex + 2] >> 7) & 1 });
			HandlerCanbus.update(11, new int[] { (data[dataStartIndex + 2] >> 6) & 1 });
			HandlerCanbus.update(12, new int[] { (data[dataStartIndex + 2] >> 5) & 1 });
			HandlerCanbus.update(53, new int[] { (data[dataStartIndex + 2] >> 4) & 1 });
			HandlerCanbus.update(13, new int[] { (data[dataStartIndex + 2] >> 3) & 1 });
			HandlerCanbus.update(14, new int[] { (data[dataStartIndex + 2] >> 2) & 1 });
			HandlerCanbus.update(65, new int[] { (data[dataStartIndex + 2] >> 1) & 1 });

			HandlerCanbus.update(18, new int[] { (data[dataStartIndex + 3] >> 7) & 1 });
			HandlerCanbus.update(19, new int[] { (data[dataStartIndex + 3] >> 6) & 1 });
			HandlerCanbus.update(20, new int[] { (data[dataStartIndex + 3] >> 5) & 1 });
			HandlerCanbus.update(21, new int[] { (data[dataStartIndex + 3] >> 0) & 0xf });

			// The property swaps which of slots 27 and 28 receives payload bytes 3 and 4. In
			// either branch a raw 0 becomes -2 and 0x1F becomes -3, while other values pass
			// through.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				if ((data[dataStartIndex + 5] & 0xff) == 0) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if ((data[dataStartIndex + 5] & 0xff) == 0x1F) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { data[dataStartIndex + 5] & 0xff });
				}

				if ((data[dataStartIndex + 6] & 0xff) == 0) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if ((data[dataStartIndex + 6] & 0xff) == 0x1F) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { data[dataStartIndex + 6] & 0xff });
				}
			} else {
				if ((data[dataStartIndex + 5] & 0xff) == 0) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if ((data[dataStartIndex + 5] & 0xff) == 0x1F) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { data[dataStartIndex + 5] & 0xff });
				}

				if ((data[dataStartIndex + 6] & 0xff) == 0) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if ((data[dataStartIndex + 6] & 0xff) == 0x1F) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { data[dataStartIndex + 6] & 0xff });
				}
			}

			// These are two 3-bit fields of payload byte 5.
			HandlerCanbus.update(29, new int[] { (data[dataStartIndex + 7] >> 4) & 0x7 });
			HandlerCanbus.update(30, new int[] { (data[dataStartIndex + 7] >> 0) & 0x7 });

			break;
		case (byte) 0x7D:
			switch (data[dataStartIndex + 2] & 0xff) {
			case 1:
				// i holds the signed byte, but bits 3 and 4 are unaffected by sign extension.
				i = data[dataStartIndex + 3];
				j = (i >> 3) & 1;
				int w = (i >> 4) & 1;
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(j, w, 0);
				// The unsigned byte is forwarded with a leading 11 to the callback list under code
				// 1049.
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 11,
						data[dataStartIndex + 3] & 0xff }, null, null);
				break;

			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void in() {
		// Registers the ACC notifier and the per-second clock sender that out() removes, and flags
		// door, air and outside temperature as present.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistParonama = 0;
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Case 0 needs ints to hold two values and case 1 needs five; shorter arrays throw. Other
		// codes are ignored.
		switch (cmdCode) {
		case 0:
			ToolkitDev.writeMcu(227, 128 + 64, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(227, 0x82, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// No get codes are served, so every call returns null.
		return null;
	}

	// 每秒向MCU发送当前时间
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Time.month counts from 0, so one is added. The year is sent as an offset from 2000,
			// and each field is cast to a byte.
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			ToolkitDev.writeMcu(227, 0x83, 5, (byte) (time.hour), (byte) (time.minute), (byte) (time.monthDay),
					(byte) (time.month + 1), (byte) (time.year - 2000));
		}
	};

	// 消息注册
	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to U_CNT_MAX - 1 are ignored. A valid code immediately receives the
		// value stored in DataCanbus.DATA.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	/**
	 * Holds the last received key code.
	 */
	int CanKey = 0;
	/**
	 * Holds the table index of the held key, or 0xFF when none is held.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Rows of {CAN key code, key event code}. Lookup takes the first match, and some codes share
	 * an event, such as 0x05 and 0x33, which both give 18.
	 */
	int[][] KeyCanKeyTable = new int[][] {
		{ 0x01, 7 }, { 0x02, 8 }, { 0x03, 4 }, { 0x04, 3 }, { 0x05, 18 }, { 0x06, 12 }, { 0x07, 2 }, { 0x08, 13 },
				{ 0x09, 1 }, { 0x0A, 40 }, { 0x0B, 41 }, { 0x0C, 42 }, { 0x0D, 43 }, { 0x0E, 44 }, { 0x0F, 45 },
				{ 0x10, 46 }, { 0x11, 47 }, { 0x29, 30 }, { 0x2A, 31 }, { 0x2B, 32 }, { 0x2C, 33 }, { 0x2D, 34 },
				{ 0x2E, 35 }, { 0x2F, 29 }, { 0x30, 54 }, { 0x31, 24 }, { 0x32, 5 }, { 0x33, 18 }, { 0x34, 1 },
				{ 0x35, 6 }, { 0x46, 55 } };
}
