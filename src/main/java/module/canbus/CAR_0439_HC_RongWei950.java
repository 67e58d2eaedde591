/*
 * Decodes frames from one vehicle's CAN adapter and publishes the results: onHandle switches on
 * the frame's first byte, with data bytes starting at start + 2. Key frames become
 * HandlerAnalysis.keyEvent calls, while air, settings and door bits become HandlerCanbus.update
 * codes; radar and outside temperature go to HandlerMain. Key decoding keeps state between frames,
 * because a release frame reuses the table index remembered from the press. in() declares the
 * available features and subscribes to ACC-on events, and out() removes that subscription. cmd
 * forwards two-value commands to the MCU, and register replays stored values below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_HC_RongWei950 extends CanbusBase {
	public static final int U_CARSET_BEGIN = 98;
	public static final int U_CARSET_AIR_AUTOBLOW_MODE = 99; // 断开后自动控制风向
	public static final int U_CARSET_AIR_SENSOR_LEVEL = 100; // 光感
	public static final int U_CARSET_AIR_DUAL_TEMP = 101; // 主驾驶双温区
	public static final int U_CARSET_AIR_REAR = 102; // 后挡风玻璃
	public static final int U_CARSET_AIR_FRONT = 103; // 前挡风玻璃
	public static final int U_CARSET_FOUND_LIGHT = 104; // 寻车灯
	public static final int U_CARSET_LOCK_DELAY_LIGHT = 105; // 手动上锁指令后，车灯闪烁方式
	public static final int U_CARSET_AUTOLOCK_OPENDOOR = 106; // 自动上锁条件：车门打开
	public static final int U_CARSET_AUTOLOCK_START = 107; // 自动上锁条件：车速
	public static final int U_CARSET_AUTOUNLOCK_STOP = 108; // 安全行车功能

	public static final int U_CARSET_LOCK_DELAY = 109; // 上锁延时功能
	public static final int U_CARSET_REMOTE_UNLOCK_LIGHT = 110; // 遥控解锁后车灯反馈
	public static final int U_CARSET_REMOTE_LOCK_LIGHT = 111; // 遥控上锁后车灯反馈
	public static final int U_CARSET_REMOTE_UNLOCK = 112; // 一次遥控解锁只解锁一个门
	public static final int U_CARSET_BACK_REARWIPER = 113;
	public static final int U_CARSET_REMOTE_LOCK_AGAIN = 114; // 遥控上锁失败时自动重复功能
	public static final int U_CARSET_REMOTE_START = 115; // 遥控启动
	public static final int U_CARSET_CONTRL_SIGN = 116; // 遥控启动上锁信息反馈方式
	/**
	 * Exclusive upper bound for codes that register will replay; it also covers the lower shared
	 * codes that the air and door frames publish.
	 */
	public static final int U_CNT_MAX = 117;
	/**
	 * Row index into KeyCanKeyTable of the steering key last matched, or 0xff when none is held;
	 * release frames send the release for this row.
	 */
	int TemCanKey = 0xff;
	int CanKey = 0x00;
	// ---- CAN KEY ----------
	int KeyCanKeyTable[][] = { { 0x01, 7 },// 右
			{ 0x02, 8 },// 左
			{ 0x03, 3 },// 下
			{ 0x04, 4 },// 上
			{ 0x05, 2 },// 菜单
			{ 0x06, 13 },// 电话
			{ 0x07, 12 }// 导航
	};
	/**
	 * Same press/release bookkeeping as TemCanKey, but for the panel table.
	 */
	int TemCanKey_panel = 0xff;
	int CanKey_panel = 0x00;
	/**
	 * Codes 48 to 51 also appear here, but the knob switch below handles them before this table's
	 * press/release path is reached.
	 */
	int KeyCanKeyTable_panel[][] = { { 1, 54 }, { 2, 40 }, { 3, 41 },
			{ 4, 42 }, { 5, 43 }, { 6, 44 }, { 7, 45 }, { 8, 58 }, { 9, 0 },
			{ 10, 2 }, { 11, -1 }, { 12, 29 }, { 13, 12 }, { 14, 3 },
			{ 15, 4 }, { 16, -1 }, { 17, 6 }, { 18, 56 }, { 19, 6 },
			{ 20, -1 }, { 21, -1 }, { 22, -1 }, { 23, -1 }, { 24, 9 },
			{ 48, 7 }, { 49, 8 }, { 50, 31 }, { 51, 30 } };

	@Override
	public void onHandle(byte[] canbusData, int start, int length) {
		switch (canbusData[start]) {
		case 0x01:
			// --------------------方向键及功能键集合----------------------
			int canByte1;
			canByte1 = canbusData[start + 2];
			int canByte2;
			canByte2 = canbusData[start + 3];
			int i;
			CanKey = canByte1 & 0xFF;
			// A failed lookup leaves i equal to the table length, so a press of an unknown code
			// emits nothing. A match also overwrites TemCanKey, even on a release frame.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0] && CanKey != 0) {
					TemCanKey = i;
					break;
				}
			}
			// State 1 sends a press and state 0 sends a release. For example, key 0x03 with state
			// 1 sends keyEvent(3, 0); a later frame with key 0 and state 0 misses the lookup,
			// keeps TemCanKey at row 2 and sends keyEvent(3, 1).
			if ((canByte2 & 0xff) == 0x01) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((canByte2 & 0xff) == 0x00) {
				// The 0xff sentinel stops a second release frame from repeating the release,
				// because the index is cleared right after use.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			break;
		case 0x02:
			int qq_canByte1;
			qq_canByte1 = canbusData[start + 2];
			int qq_canByte2;
			qq_canByte2 = canbusData[start + 3];
			int j;
			// --------------------MCU面板按键集合----------------------
			CanKey_panel = qq_canByte1 & 0xFF;
			for (j = 0; j < KeyCanKeyTable_panel.length; j++) {
				if (CanKey_panel == KeyCanKeyTable_panel[j][0]
						&& CanKey_panel != 0) {
					TemCanKey_panel = j;
					break;
				}
			}
			// 旋钮按键：第二字节为步数
			switch (CanKey_panel) {
			case 0x30:
				// The second byte is read as an unsigned step count. For example, 0x30 with 3
				// steps sends keyEvent(7, 0) three times and then one keyEvent(7, 1); with 0 steps
				// only the release is sent.
				for (int j2 = 0; j2 < (qq_canByte2 & 0xff); j2++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 0x31:
				for (int j2 = 0; j2 < (qq_canByte2 & 0xff); j2++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 0x32:
				for (int j2 = 0; j2 < (qq_canByte2 & 0xff); j2++) {
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			case 0x33:
				for (int j2 = 0; j2 < (qq_canByte2 & 0xff); j2++) {
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			default:
				// Panel codes other than the knob codes follow the same press/release scheme as
				// the steering keys.
				if ((qq_canByte2 & 0xff) == 0x01) {
					if (j < KeyCanKeyTable_panel.length) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable_panel[j][1], 0);
					}
				} else if ((qq_canByte2 & 0xff) == 0x00) {
					if (TemCanKey_panel < KeyCanKeyTable_panel.length
							&& TemCanKey_panel != 0xff) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable_panel[TemCanKey_panel][1],
								1);
					}
					TemCanKey_panel = 0xff;
				}
				break;
			}
			break;
		case 0x03:
			// Masking each byte with 0xFF turns it into 0 to 255, so the later shifts extract bit
			// fields without sign extension.
			int airData0 = canbusData[start + 2] & 0xFF;
			int airData1 = canbusData[start + 3] & 0xFF;
			int airData2 = canbusData[start + 4] & 0xFF;
			int airData3 = canbusData[start + 5] & 0xFF;
			int airData4 = canbusData[start + 6] & 0xFF;
			// 空调开关1
			HandlerCanbus.update(10,
					new int[] { airData0 >> 7 & 0x1 });
			HandlerCanbus.update(11,
					new int[] { airData0 >> 6 & 0x1 });
			HandlerCanbus.update(12,
					new int[] { airData0 >> 4 & 0x1 });
			HandlerCanbus.update(36,
					new int[] { airData0 >> 5 & 0x1 });
			HandlerCanbus.update(21,
					new int[] { airData0 >> 0 & 0xF });
			// 空调开关2
			HandlerCanbus.update(16,
					new int[] { airData1 >> 7 & 0x1 });
			HandlerCanbus.update(13,
					new int[] { airData1 >> 6 & 0x1 });
			HandlerCanbus.update(14,
					new int[] { airData1 >> 5 & 0x1 });

			int pos0 = 0;
			int pos1 = 0;
			int pos2 = 0;
			int blow_auto = 0;
			int blow_wind = 0;
			// The low nibble of the second air byte selects one pattern of three position flags
			// plus auto and wind flags. For example, 7 sets all three positions and 1 sets only
			// blow_auto; 0 and values above 7 publish all five as 0.
			switch (airData1 & 0xF) {
			case 0x01:
				blow_auto = 1;
				break;
			case 0x02:
				blow_wind = 1;
				break;
			case 0x03:
				pos2 = 1;
				break;
			case 0x04:
				pos0 = 1;
				pos2 = 1;
				break;
			case 0x05:
				pos1 = 1;
				pos2 = 1;
				break;
			case 0x06:
				pos1 = 1;
				break;
			case 0x07:
				pos0 = 1;
				pos1 = 1;
				pos2 = 1;
				break;
			default:
				break;
			}

			HandlerCanbus.update(18,
					new int[] { pos0 });
			HandlerCanbus.update(19,
					new int[] { pos1 });
			HandlerCanbus.update(20,
					new int[] { pos2 });
			HandlerCanbus.update(49,
					new int[] { blow_auto });
			HandlerCanbus.update(15,
					new int[] { blow_wind });

			// 主副驾温度字节互换
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				// When the property is true, the two temperature bytes are read from swapped
				// offsets, so codes 27 and 28 exchange sides.
				airData2 = canbusData[start + 5];
				airData2 &= 0xFF;
				airData3 = canbusData[start + 4];
				airData3 &= 0xFF;
			}

			int temp0 = airData2 & 0xFF;
			// A set bit 7 publishes -1, a raw 0 publishes -2 and a raw 30 publishes -3; any other
			// value passes through, so 0x85 gives -1 and 0x16 gives 22.
			if ((temp0 & 0x80) == 128) {
				HandlerCanbus.update(27,
						new int[] { -1 });
			} else if (airData2 == 0) {
				HandlerCanbus.update(27,
						new int[] { -2 });
			} else if (airData2 == 30) {
				HandlerCanbus.update(27,
						new int[] { -3 });
			} else {
				HandlerCanbus.update(27,
						new int[] { temp0 });
			}

			// The second temperature follows the same special-value rules as the first.
			int temp1 = airData3 & 0xFF;
			if ((temp1 & 0x80) == 128) {
				HandlerCanbus.update(28,
						new int[] { -1 });
			} else if (airData3 == 0) {
				HandlerCanbus.update(28,
						new int[] { -2 });
			} else if (airData3 == 30) {
				HandlerCanbus.update(28,
						new int[] { -3 });
			} else {
				HandlerCanbus.update(28,
						new int[] { temp1 });
			}

			// 风量
			HandlerCanbus.update(29,
					new int[] { airData4 >> 4 & 0xF });
			// 风向
			HandlerCanbus.update(30,
					new int[] { airData4 >> 0 & 0xF });

			// The byte is treated as signed and encoded as 1000 plus ten times its value. For
			// example, 0x19 gives 25*10+1000 = 1250; 0xFB has bit 7 set, negating 251 and masking
			// with 127 gives 5, and 1000-50 = 950.
			int out = canbusData[start + 7];
			out &= 0xFF;
			if ((canbusData[start + 7] & 0x80) != 0) {
				int k = out;
				k = ~k + 1;
				k = 127 & k;
				out = k;
				out = 1000 - out * 10;
			} else {
				int k = out;
				out = k * 10 + 1000;
			}

			HandlerMain.tempOut(out);

			break;
		case 0x05:
			// The mask after each shift removes the sign extension of the signed byte, so each
			// field stays in 0 to 3 or 0 to 1.
			HandlerCanbus.update(U_CARSET_AIR_AUTOBLOW_MODE, new int[] { canbusData[start + 2] >> 6 & 0x3 });
			HandlerCanbus.update(U_CARSET_AIR_SENSOR_LEVEL, new int[] { canbusData[start + 2] >> 4 & 0x3 });
			HandlerCanbus.update(U_CARSET_AIR_DUAL_TEMP, new int[] { canbusData[start + 2] >> 2 & 0x3 });
			HandlerCanbus.update(U_CARSET_AIR_REAR, new int[] { canbusData[start + 2] >> 1 & 0x1 });
			HandlerCanbus.update(U_CARSET_AIR_FRONT, new int[] { canbusData[start + 2] >> 0 & 0x1 });
			break;
		case 0x06:
			// The first settings byte packs lighting and locking options and the second packs
			// remote-key options; each field goes to its U_CARSET code.
			HandlerCanbus.update(U_CARSET_FOUND_LIGHT, new int[] { canbusData[start + 2] >> 7 & 0x1 });
			HandlerCanbus.update(U_CARSET_LOCK_DELAY_LIGHT, new int[] { canbusData[start + 2] >> 5 & 0x3 });
			HandlerCanbus.update(106, new int[] { canbusData[start + 2] >> 4 & 0x1 });
			HandlerCanbus.update(107, new int[] { canbusData[start + 2] >> 3 & 0x1 });
			HandlerCanbus.update(U_CARSET_AUTOUNLOCK_STOP, new int[] { canbusData[start + 2] >> 1 & 0x3 });
			HandlerCanbus.update(U_CARSET_LOCK_DELAY, new int[] { canbusData[start + 2] >> 0 & 0x1 });

			HandlerCanbus.update(U_CARSET_REMOTE_UNLOCK_LIGHT, new int[] { canbusData[start + 3] >> 7 & 0x1 });
			HandlerCanbus.update(U_CARSET_REMOTE_LOCK_LIGHT, new int[] { canbusData[start + 3] >> 5 & 0x3 });
			HandlerCanbus.update(U_CARSET_REMOTE_UNLOCK, new int[] { canbusData[start + 3] >> 4 & 0x1 });
			HandlerCanbus.update(U_CARSET_BACK_REARWIPER, new int[] { canbusData[start + 3] >> 3 & 0x1 });
			HandlerCanbus.update(U_CARSET_REMOTE_LOCK_AGAIN, new int[] { canbusData[start + 3] >> 2 & 0x1 });
			HandlerCanbus.update(115, new int[] { canbusData[start + 3] >> 1 & 0x1 });
			HandlerCanbus.update(U_CARSET_CONTRL_SIGN, new int[] { canbusData[start + 3] >> 0 & 0x1 });
			break;
		case 0x22:
			int temp2 = canbusData[start + 2];
			int temp3 = canbusData[start + 3];
			int temp4 = canbusData[start + 4];
			int temp5 = canbusData[start + 5];

			// The four rear sensor bytes are converted one by one through CarGetRadarDistance21
			// before they reach HandlerMain.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance21(0xFF & temp2));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance21(0xFF & temp3));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance21(0xFF & temp4));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance21(0xFF & temp5));
			break;
		case 0x24:
			int byte5 = canbusData[start + 3];
			byte5 = 255 & byte5;
			// Bits 7 and 6 go to codes 2 and 1, and the mapping is swapped when the driver sits on
			// the right, so each code follows the driver's side.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { byte5 >> 7 & 0x01 });
				HandlerCanbus.update(1, new int[] { byte5 >> 6 & 0x01 });
			} else {
				HandlerCanbus.update(2, new int[] { byte5 >> 6 & 0x01 });
				HandlerCanbus.update(1, new int[] { byte5 >> 7 & 0x01 });
			}
			HandlerCanbus.update(4, new int[] { byte5 >> 5 & 0x01});
			HandlerCanbus.update(3, new int[] { byte5 >> 4 & 0x01});
			HandlerCanbus.update(5, new int[] { byte5 >> 3 & 0x01});
			HandlerCanbus.update(0, new int[] { byte5 >> 2 & 0x01});
			break;
		case 0x26:
			// Passes the two raw bytes on unchanged; their interpretation belongs to HandguijNew4.
			HandlerCanbus.HandguijNew4(canbusData[start + 2],canbusData[start + 3],true,500);
			break;
		case 0x30:

			// The version text is everything after the type and second header byte, decoded with
			// the platform default charset; a length below 2 makes the String constructor throw.
			HandlerCanbus.canbusVer(new String(canbusData, start + 2, length - 2));
			
			break;

		default:
			break;
		}
	}

	/**
	 * Sets the feature flags read elsewhere through CANBUS_INFO and subscribes mAccOnOff to ACC-on
	 * events; out() is its counterpart.
	 */
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarVol = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	/**
	 * Removes the ACC-on subscription made in in() and also removes the CONTROL_CAR_ACCON tick.
	 */
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	/**
	 * Commands 0 and 1 send ints[0] and ints[1] to the MCU under sub-commands 130 and 131. Fewer
	 * than two values, or any other code, sends nothing.
	 */
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		case 0:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
			}
			break;
		case 1:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
			}
			break;
		}
	}

	/**
	 * No get codes are supported, so every request returns null.
	 */
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	/**
	 * New callbacks at once receive the current DataCanbus.DATA value for their code; codes
	 * outside 0 to U_CNT_MAX-1 are ignored.
	 */
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		if ((updateCode >= 0) && (updateCode < U_CNT_MAX)) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
