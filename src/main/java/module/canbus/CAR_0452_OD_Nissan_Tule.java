/*
 * Translates incoming CAN frames for one vehicle into shared data slots, key events and 360-view
 * state, and turns outgoing command codes into MCU writes. onHandle dispatches on the frame type
 * byte and decodes payload bytes from canid_index+2 onward. It passes results to
 * HandlerCanbus.update, HandlerAnalysis.keyEvent or ModuleCallbackList. Key handling keeps state
 * across frames: the press frame remembers its table row in TemCanKey, so the later release frame
 * can still raise the release for the same key even when its own code matches nothing. in() adds
 * the ACC notifier and capability flags, and out() removes the notifier and the one-second ACC
 * tick.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Nissan_Tule extends CanbusBase{
	/**
	 * Table row of the last matched press, or 0xff when no press is pending; it is set on a
	 * matched code and reset after every release frame.
	 */
	int TemCanKey = 0xff;
	/**
	 * Unsigned key code of the latest 0x20 frame, used only inside onHandle.
	 */
	int CanKey = 0x00;
	// CAN 按键码 -> 系统按键码
	int[][] KeyCanKeyTable = {
			{0x01, 7},
			{0x02, 8},
			{0x03, 3},
			{0x04, 4},
			{0x07, 2},
			{0x08, 13},
			{0x09, 18},
			{0x0a, 0},
			{0x0b, 21},
			{0x0c, 53},
			{0x0d, 13},
			{0x0e, 54},
			{0x0f, 1},
			{0x10, 40},
			{0x11, 41},
			{0x12, 42},
			{0x13, 43},
			{0x14, 44},
			{0x15, 45},
			{0x16, 38},
			{0x17, 68},
			{0x18, 67},
			{0x19, 18},
			{0x1a, 26},
			{0x1b, 6},
			{0x1c, 5},
	};
	
	@Override
	public void onHandle(byte[] can_datas, int canid_index, int can_data_len) {
		// The type byte selects the decoder; byte canid_index+1 is never read here, so every
		// payload field starts at canid_index+2.
		switch (can_datas[canid_index]) {
		case (byte) 0x20:// 按键
			byte CanKey = can_datas[canid_index + 2];
			byte CanStat = can_datas[canid_index + 3];

			// Masking turns the signed byte into 0..255 so it can equal table codes such as 0x1c.
			this.CanKey = CanKey & 0xff;
			// 未匹配时保持为表长度，不触发按键
			int key = KeyCanKeyTable.length;
			// The CAN codes in the table are unique, so the first match is the only one, although
			// system codes repeat (0x08 and 0x0d both give 13).
			for (int i = 0, length = KeyCanKeyTable.length; i < length; i++) {
				if (this.CanKey == KeyCanKeyTable[i][0]) {
					key = i;
					if (this.CanKey != 0x00) {
						TemCanKey = key;
					}
					break;
				}
			}

			// Example press: code 0x03 matches row 2, TemCanKey becomes 2 and keyEvent(3, 0) is
			// sent.
			if ((CanStat & 0xff) == 0x01) {
				if (key < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[key][1], 0);
				}
			} else if ((CanStat & 0xff) == 0x00) {
				// A release uses the remembered row, not this frame's code: a release frame with
				// code 0x00 matches no row, yet keyEvent(3, 1) is still sent from TemCanKey 2.
				// State values other than 0 and 1 are ignored.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);

				}
				// Cleared after each release, so a second release frame without a new press sends
				// nothing.
				TemCanKey = 0xff;
			}
			break;
		case (byte) 0x21: // 行车电脑
			// Each flag bit becomes its own 0/1 slot; shifting the sign-extended byte and masking
			// with 1 still yields the original bit. The low nibble of payload byte 1 goes whole
			// into slot 21.
			HandlerCanbus.update(10, new int[] { can_datas[canid_index + 2] >> 7 & 1 });
			HandlerCanbus.update(11, new int[] { can_datas[canid_index + 2] >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { can_datas[canid_index + 2] >> 5 & 1 });
			HandlerCanbus.update(16, new int[] { can_datas[canid_index + 2] >> 4 & 1 });
			HandlerCanbus.update(13, new int[] { can_datas[canid_index + 2] >> 3 & 1 });
			HandlerCanbus.update(14, new int[] { can_datas[canid_index + 2] >> 2 & 1 });
			HandlerCanbus.update(15, new int[] { can_datas[canid_index + 2] >> 1 & 1 });
			HandlerCanbus.update(18, new int[] { can_datas[canid_index + 3] >> 7 & 1 });
			HandlerCanbus.update(19, new int[] { can_datas[canid_index + 3] >> 6 & 1 });
			HandlerCanbus.update(20, new int[] { can_datas[canid_index + 3] >> 5 & 1 });
			HandlerCanbus.update(21, new int[] { can_datas[canid_index + 3] & 0x0f });

			// The property only decides which raw byte feeds slot 27 and which feeds slot 28. Both
			// branches map the same way: 0x00 becomes -2, 0x7f becomes -3, and any other value is
			// stored as 0..255.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {// 镜像
				if ((can_datas[canid_index + 4] & 0xff) == 0x00) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if ((can_datas[canid_index + 4] & 0xff) == 0x7f) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { can_datas[canid_index + 4] & 0xff });
				}

				if ((can_datas[canid_index + 5] & 0xff) == 0x00) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if ((can_datas[canid_index + 5] & 0xff) == 0x7f) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { can_datas[canid_index + 5] & 0xff });
				}
			} else {
				if ((can_datas[canid_index + 4] & 0xff) == 0x00) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if ((can_datas[canid_index + 4] & 0xff) == 0x7f) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { can_datas[canid_index + 4] & 0xff });
				}

				if ((can_datas[canid_index + 5] & 0xff) == 0x00) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if ((can_datas[canid_index + 5] & 0xff) == 0x7f) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { can_datas[canid_index + 5] & 0xff });
				}
			}
			break;
		case (byte) 0x24:
			byte CarSet2 = can_datas[canid_index + 2];
			// With the driver on the right, bits 6 and 7 swap between slots 1 and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { CarSet2 >> 6 & 1 });
				HandlerCanbus.update(2, new int[] { CarSet2 >> 7 & 1 });
			} else {
				HandlerCanbus.update(1, new int[] { CarSet2 >> 7 & 1 });
				HandlerCanbus.update(2, new int[] { CarSet2 >> 6 & 1 });
			}
			HandlerCanbus.update(3, new int[] { (CarSet2 >> 4 & 1) });
			HandlerCanbus.update(4, new int[] { (CarSet2 >> 5 & 1) });
			HandlerCanbus.update(5, new int[] { (CarSet2 >> 3 & 1) });
			break;
		case (byte) 0x29:
			// Payload bytes 0 and 1 go to HandguijNew unmasked, as signed bytes, with the constant
			// 6300.
			HandlerCanbus.HandguijNew(can_datas[canid_index + 2], can_datas[canid_index + 3], true, 6300);
			break;
		case (byte) 0x30:// Canbus信息
			// Everything after the two header bytes is read as text; the array must hold
			// can_data_len bytes from canid_index, or the String constructor throws.
			String ver = new String(can_datas, canid_index + 2, can_data_len - 2);
			HandlerCanbus.canbusVer(ver);
			break;
		case (byte) 0x68: 
			// Little-endian 16-bit value: 0x34 then 0x12 gives 0x1234.
			HandlerCanbus.update(U_CARINFO_D68_D0_D1, new int[] { can_datas[canid_index + 2] & 0xFF
					| (can_datas[canid_index + 3] << 8)& 0xFF00});
			break;
		case (byte) 0x70:
			// Four little-endian 16-bit pressures sit at payload bytes 1–8 in FR, FL, RR, RL
			// order. Payload byte 0 holds the matching warning flags in bits 3 down to 0.
			HandlerCanbus.update(U_CAR_TIRE_VALUE_FR, new int[] { (can_datas[canid_index + 3] & 0xFF)
					| (can_datas[canid_index + 4] << 8)& 0xFF00});
			HandlerCanbus.update(U_CAR_TIRE_VALUE_FL, new int[] { (can_datas[canid_index + 5] & 0xFF)
					| (can_datas[canid_index + 6] << 8)& 0xFF00});
			HandlerCanbus.update(U_CAR_TIRE_VALUE_RR, new int[] { (can_datas[canid_index + 7] & 0xFF)
					| (can_datas[canid_index + 8] << 8)& 0xFF00});
			HandlerCanbus.update(U_CAR_TIRE_VALUE_RL, new int[] { (can_datas[canid_index + 9] & 0xFF)
					| (can_datas[canid_index + 10] << 8)& 0xFF00});
			HandlerCanbus.update(U_CAR_TIRE_WARN_FR, new int[] { can_datas[canid_index + 2] >> 3 & 1});
			HandlerCanbus.update(U_CAR_TIRE_WARN_FL, new int[] { can_datas[canid_index + 2] >> 2 & 1});
			HandlerCanbus.update(U_CAR_TIRE_WARN_RR, new int[] { can_datas[canid_index + 2] >> 1 & 1});
			HandlerCanbus.update(U_CAR_TIRE_WARN_RL, new int[] { can_datas[canid_index + 2] >> 0& 1});
			break;
		case (byte) 0x71: 
			HandlerCanbus.update(U_CARINFO_D71_D0_D1, new int[] { (can_datas[canid_index + 2]& 0xFF)
					| (can_datas[canid_index + 3] << 8)& 0xFF00});
			HandlerCanbus.update(U_CARINFO_D71_D2_D3, new int[] { (can_datas[canid_index + 4]& 0xFF)
					| (can_datas[canid_index + 5] << 8)& 0xFF00});
			// Three bytes form a 24-bit little-endian value: 0x01, 0x02, 0x03 gives 0x030201.
			HandlerCanbus.update(U_CARINFO_D71_D4_D5_D6, new int[] { (can_datas[canid_index + 6]& 0xFF)
					| (can_datas[canid_index + 7] << 8)& 0xFF00
					| (can_datas[canid_index + 8] << 16)& 0xFF0000});
			break;
		case (byte) 0x7D:// 全景
			// Only sub-type 0x01 is decoded. Bits 3 and 4 of the next byte go to the 360-view
			// call, and the whole byte is forwarded to callbacks under code 1049 after a leading
			// 11.
			switch (can_datas[canid_index + 2] & 0xff) {
			case 0x01:
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((can_datas[canid_index + 3] >> 3 & 1),(can_datas[canid_index + 3] >> 4 & 1), 0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,can_datas[canid_index + 3] & 0xff}, null, null);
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
		// The notifier added here is removed again in out().
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mExistAirControl = 1;
		// Air control stays advertised only when the orientation is not portrait.
		if(App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mExistAirControl = 0;
		}
	}

	@Override
	public void out() {
		// Besides undoing in(), this drops the one-second ACC tick, which in() never adds.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		// Each code sends two fixed leading bytes, a count, then that many entries from ints; ints
		// must hold at least that many or indexing throws. Unknown codes are ignored.
		switch (what) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 0x8B, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x90, 1, ints[0]);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, 0x89, 1, ints[0]);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No query codes are supported here; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
		// Codes outside 0..U_CNT_MAX-1 are ignored. A valid code gets its slot's current value at
		// once, so a new listener need not wait for the next frame.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}
	
	public static final int U_CARINFO_D68_D0_D1 = 110 ;//行车数据
	public static final int U_CARINFO_D71_D0_D1 = 107 ;//行车数据
	public static final int U_CARINFO_D71_D2_D3 = 108 ;//行车数据
	public static final int U_CARINFO_D71_D4_D5_D6 = 109 ;//行车数据
	/** 胎压 */
	public static final int U_CAR_TIRE_BEGIN = 97 ;
	/** 右前 */
	public static final int U_CAR_TIRE_VALUE_FR = 99 ;
	/** 左前 */
	public static final int U_CAR_TIRE_VALUE_FL = 98 ;
	/** 右后 */
	public static final int U_CAR_TIRE_VALUE_RR = 101 ;
	/** 左后 */
	public static final int U_CAR_TIRE_VALUE_RL = 100 ;
	public static final int U_CAR_TIRE_WARN_FR = 103 ;
	public static final int U_CAR_TIRE_WARN_FL = 102 ;
	public static final int U_CAR_TIRE_WARN_RR = 105 ;
	public static final int U_CAR_TIRE_WARN_RL = 104 ;
	public static final int U_CAR_TIRE_END = 106 ;
	/**
	 * 106 + 5 = 111, so register accepts codes 0 to 110, which covers the tire slots 97–106 and
	 * the trip slots 107–110.
	 */
	public static final int U_CNT_MAX = U_CAR_TIRE_END + 5 ;
}
