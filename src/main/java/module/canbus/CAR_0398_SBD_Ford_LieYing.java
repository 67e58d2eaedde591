/*
 * Decodes CAN frames for a second vehicle profile into steering-wheel key events, body status
 * bits, two set temperatures, outside temperature, front and rear radar distances, and three named
 * value tables. onHandle switches on data[offset] and reads the payload from offset+2. Key frames
 * use Btn_ID to carry the pressed key over to a release frame that reports key 0. cmd() sends
 * single-value MCU frames through sendData, and register() replays a stored slot to a new
 * callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.nio.charset.Charset;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0398_SBD_Ford_LieYing extends CanbusBase {

	/**
	 * 方向盘映射数组 从下至上
	 */
	int[] KeyCanKeyTable = new int[] {
			// 方向盘上所未定义的键值
			-1,
			// VOL+
			8,
			// VOL-
			7,
			// SRC
			3,
			// MODE(合盘)
			4,
			// TEL
			18,
			// MENU
			12,
			// MUTE
			2 };
	/**
	 * 按键ID
	 */
	public int Btn_ID = 0;

	/**
	 * For STR, INT, MAX and MIN the suffix is the table: 0x30, 0x31 and 0x32 become 1, 2 and 3.
	 * For INTERn_m, n is the table and m the mark.
	 */
	public static final int U_CAR_TABLE_STR_1 = 98;
	public static final int U_CAR_TABLE_STR_2 = 99;
	public static final int U_CAR_TABLE_STR_3 = 100;
	public static final int U_CAR_TABLE_INT_1 = 101;
	public static final int U_CAR_TABLE_INT_2 = 102;
	public static final int U_CAR_TABLE_INT_3 = 103;
	public static final int U_CAR_TABLE_INT_MAX_1 = 104;
	public static final int U_CAR_TABLE_INT_MAX_2 = 105;
	public static final int U_CAR_TABLE_INT_MAX_3 = 106;
	public static final int U_CAR_TABLE_INT_MIN_1 = 107;
	public static final int U_CAR_TABLE_INT_MIN_2 = 108;
	public static final int U_CAR_TABLE_INT_MIN_3 = 109;
	public static final int U_CAR_TABLE_INT_INTER1_1 = 110;
	public static final int U_CAR_TABLE_INT_INTER1_2 = 111;
	public static final int U_CAR_TABLE_INT_INTER1_3 = 112;
	public static final int U_CAR_TABLE_INT_INTER2_1 = 113;
	public static final int U_CAR_TABLE_INT_INTER2_2 = 114;
	public static final int U_CAR_TABLE_INT_INTER2_3 = 115;
	public static final int U_CAR_TABLE_INT_INTER3_1 = 116;
	public static final int U_CAR_TABLE_INT_INTER3_2 = 117;
	public static final int U_CAR_TABLE_INT_INTER3_3 = 118;

	/**
	 * Set to 1 on every 0x08 frame by pushing straight to DataCanbus.MCLS rather than through
	 * HandlerCanbus.update. U_CNT_MAX bounds register().
	 */
	public static final int U_CAR_JUMP_INFO = 119;
	public static final int U_CNT_MAX = 120;

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}

	/**
	 * MCU数据包格式
	 * 
	 * @param type
	 *            类型
	 * @param len
	 *            参数长度
	 * @param paras
	 *            参数
	 */
	private void sendData(int type, int len, int paras) {
		// Four values: head 0xffffffe3, whose low byte is 0xe3, then type, length and one
		// parameter.
		int[] data = { 0xffffffe3, type, len, paras };
		ToolkitDev.writeMcu(data);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) {
		switch (what) {
		// Command 1 sends ints[0] with type 0x92, the type of the table value reports, and command
		// 2 uses type 0x90. Both need at least one value in ints; other commands do nothing.
		case 1: {
			sendData(0x92, 1, ints[0]);
			break;
		}
		case 2: {
			sendData(0x90, 1, ints[0]);
			break;
		}
		}
	}

	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// data[offset] is a signed byte, so types 0x80 and above arrive negative; that is why 0x91
		// and 0x92 are matched as 0xFFFFFF91 and 0xFFFFFF92.
		switch (data[offset]) {
		case 0x20: // 方向盘映射MCU
		{
			// The signed range test rejects key numbers above 7 and bytes from 0x80 up.
			if (data[offset + 2] >= 0 && data[offset + 2] <= 7) {
				int nKey = data[offset + 2];
				int state;
				// Byte 3 value 0 becomes state 1 and 1 becomes state 0. 2 is kept, and anything
				// else becomes 3.
				if (data[offset + 3] == 0) {
					state = 1;
				} else if (data[offset + 3] == 1) {
					state = 0;
				} else if (data[offset + 3] == 2) {
					state = 2;
				} else {
					state = 3;
				}

				// KeyCanKeyTable is indexed by this key number. Example: key 2 with byte 3 = 1
				// stores Btn_ID 2 and sends keyEvent(7, 0). Key 0 with byte 3 = 0 then becomes key
				// 2 and sends keyEvent(7, 1). With Btn_ID still 0, or any other state, key 0 sends
				// code -1.
				if (nKey == 0 && state == 1) {
					nKey = Btn_ID;
				} else if (nKey != 0 && state == 0) {
					Btn_ID = nKey;
				}
				HandlerAnalysis.keyEvent(KeyCanKeyTable[nKey], state);
			}
		}
			break;
		case 0x08: // 车身数据
		{
			// CarRescueMessage
			ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_JUMP_INFO, new int[] { 1 }, null, null);

			// These are sign-extended bytes, but each bit test masks after shifting, so the sign
			// never reaches the results.
			int b1 = data[offset + 2];
			int b2 = data[offset + 3];
			int b3 = data[offset + 4];
			int b4 = data[offset + 5];
			int b5 = data[offset + 6];
			// b1
			HandlerCanbus.update(10, new int[] { (b1 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (b1 >> 6) & 0x01 });
			HandlerCanbus.update(13, new int[] { (b1 >> 5) & 0x01 });
			HandlerCanbus.update(26, new int[] { (b1 >> 4) & 0x01 });
			HandlerCanbus.update(12, new int[] { (b1 >> 2) & 0x01 });
			HandlerCanbus.update(16, new int[] { (b1 >> 1) & 0x01 });
			HandlerCanbus.update(53, new int[] { (b1 >> 0) & 0x01 });
			// b2
			HandlerCanbus.update(14, new int[] { (b2 >> 7) & 0x01 });
			HandlerCanbus.update(67, new int[] { (b2 >> 6) & 0x01 });
			HandlerCanbus.update(65, new int[] { (b2 >> 5) & 0x01 });
			// The low nibble of b2 is a 0–15 value, not a flag.
			HandlerCanbus.update(21, new int[] { b2 & 0x0f });
			// b3
			HandlerCanbus.update(49, new int[] { (b3 >> 7) & 0x01 });
			HandlerCanbus.update(18, new int[] { (b3 >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (b3 >> 5) & 0x01 });
			HandlerCanbus.update(19, new int[] { (b3 >> 4) & 0x01 }); // ESC

			// 温度
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				// With this property set, bytes 5 and 6 swap, so byte 6 feeds slot 27 and byte 5
				// feeds slot 28.
				b4 = data[offset + 6];
				b5 = data[offset + 5];
			}
			int temp = b4 & 0xff;
			// Raw 0 gives 95 and raw 1 gives 100; each step adds 5.
			temp = (temp + 19) * 5;
			HandlerCanbus.update(27, new int[] { temp });
			temp = b5 & 0xff;
			temp = (temp + 19) * 5;
			HandlerCanbus.update(28, new int[] { temp });

			// 室外温度
			temp = data[offset + 8] & 0xff;
			// Byte 8 value 0 means no reading and reports 0. Otherwise raw 128 is 1000 and each
			// step is 5, so 132 gives 1020.
			if (temp != 0) {
				int tempOut = (temp - 128) * 5 + 1000;
				HandlerMain.tempOut(tempOut);
			} else {
				HandlerMain.tempOut(0);
			}
		}
			break;
		case 0x22: {
			// Rear sensors come in bytes 2–5 in rl, rml, rmr, rr order, each converted by
			// CarGetRadarDistance15.
			int temp = data[offset + 2] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarRl(temp);

			temp = data[offset + 3] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarRml(temp);

			temp = data[offset + 4] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarRmr(temp);

			temp = data[offset + 5] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarRr(temp);
		}
			break;
		case 0x23: {
			// Same layout as frame 0x22, filling the front sensors.
			int temp = data[offset + 2] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarFl(temp);

			temp = data[offset + 3] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarFml(temp);

			temp = data[offset + 4] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarFmr(temp);

			temp = data[offset + 5] & 0xff;
			temp = Type1Xp1Data.CarGetRadarDistance15(temp);
			HandlerMain.radarFr(temp);
		}

			break;
		case 0xFFFFFF91: {
			// The name is the 8 ASCII bytes from offset+3, and byte 2 selects which table the
			// values fill.
			String name = new String(data, offset + 3, 8, Charset.forName("ascii"));
			int temp_min;
			int temp_max;
			int value;
			switch (data[offset + 2]) {
			case 0x30:
				temp_max = data[offset + 12] & 0xff;
				temp_min = data[offset + 11] & 0xff;
				// value is a quarter of the range rounded up. Min 0 and max 10 give 3, so the
				// marks are 3, 6 and 9.
				value = (int) Math.ceil((temp_max - temp_min) / 4.0f);
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER1_1, new int[] { temp_min + value });
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER1_2, new int[] { temp_min + value * 2 });
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER1_3, new int[] { temp_min + value * 3 });
				HandlerCanbus.update(U_CAR_TABLE_STR_1, name);
				HandlerCanbus.update(U_CAR_TABLE_INT_MIN_1, new int[] { data[offset + 11] & 0xff });
				HandlerCanbus.update(U_CAR_TABLE_INT_MAX_1, new int[] { data[offset + 12] & 0xff });
				break;
			case 0x31:
				temp_max = data[offset + 12] & 0xff;
				temp_min = data[offset + 11] & 0xff;
				value = (int) Math.ceil((temp_max - temp_min) / 4.0f);
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER2_1, new int[] { temp_min + value });
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER2_2, new int[] { temp_min + value * 2 });
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER2_3, new int[] { temp_min + value * 3 });
				HandlerCanbus.update(U_CAR_TABLE_STR_2, name);
				HandlerCanbus.update(U_CAR_TABLE_INT_MIN_2, new int[] { data[offset + 11] & 0xff });
				HandlerCanbus.update(U_CAR_TABLE_INT_MAX_2, new int[] { data[offset + 12] & 0xff });
				break;
			case 0x32:
				temp_max = data[offset + 12] & 0xff;
				temp_min = data[offset + 11] & 0xff;
				value = (int) Math.ceil((temp_max - temp_min) / 4.0f);
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER3_1, new int[] { temp_min + value });
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER3_2, new int[] { temp_min + value * 2 });
				HandlerCanbus.update(U_CAR_TABLE_INT_INTER3_3, new int[] { temp_min + value * 3 });
				HandlerCanbus.update(U_CAR_TABLE_STR_3, name);
				HandlerCanbus.update(U_CAR_TABLE_INT_MIN_3, new int[] { data[offset + 11] & 0xff });
				HandlerCanbus.update(U_CAR_TABLE_INT_MAX_3, new int[] { data[offset + 12] & 0xff });
				break;
			}
		}

			break;
		case 0xFFFFFF92: {
			// Current value for the table chosen by byte 2; unknown table bytes are ignored.
			int temp = data[offset + 3] & 0xff;
			switch (data[offset + 2]) {
			case 0x30:
				HandlerCanbus.update(U_CAR_TABLE_INT_1, new int[] { temp });
				break;
			case 0x31:
				HandlerCanbus.update(U_CAR_TABLE_INT_2, new int[] { temp });
				break;
			case 0x32:
				HandlerCanbus.update(U_CAR_TABLE_INT_3, new int[] { temp });
				break;
			}
		}
			break;
		}

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback call, int what, int update) throws RemoteException {
		// Sends the slot's current stored value to the new callback; ids outside 0 to U_CNT_MAX -
		// 1 are ignored.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(call, what, new int[] { DataCanbus.DATA[what] });
		}
	}

}
