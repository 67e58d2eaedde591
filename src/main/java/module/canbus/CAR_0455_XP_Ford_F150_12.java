/*
 * Decodes frames from the CAN bus box into HandlerCanbus value updates, key events and app
 * actions, and sends commands back through ToolkitDev.writeMcu. onHandle switches on the frame
 * type in the first byte and reads the payload from offset + 2 onward. Keys either go straight to
 * the active app by DataMain.sAppId or are looked up in KeyCanKeyTable_F150, and TemCanKey carries
 * a held key from its press frame to its release frame. in sets the capability flags and hooks the
 * lamp and ACC notifications, and out removes both hooks and stops the ACC resend tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.HandlerRadio;

import util.ModuleCallbackList;

public class CAR_0455_XP_Ford_F150_12 extends CanbusBase {
	/**
	 * Upper bound, exclusive, on the ids that register will answer.
	 */
	public static final int U_CNT_MAX = 100;
	public static final int U_CARINFO_BEGIN = 98;
	public static final int U_CARSET_D24_D1_B5 = 99;
	public static final int U_CAREQ_D17_D0_B7 = 100;
	public static final int U_CAREQ_D17_D0_B30 = 101;
	public static final int U_CAREQ_D17_D2_B70 = 102;
	public static final int U_CAREQ_D17_D3_B70 = 103;
	public static final int U_CAREQ_D17_D4_B70 = 104;
	public static final int U_CAREQ_D17_D5_B70 = 105;
	public static final int U_CARINF_D70_STR = 106;
	public static final int U_CARINF_D71_STR = 107;
	public static final int U_CARINF_D72_STR = 108;

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// The frame type is byte 0 and payload bytes start at offset + 2; no branch checks size,
		// so each one relies on the frame being long enough for the bytes it reads.
		switch (data[offset]) {
		case 0x14:
			// Scales a 0..255 level to 0..100 with integer division, e.g. 128 * 100 / 255 = 50.
			int val = data[offset + 2] & 0xff;
			HandlerMain.brightLevelCmd((val * 100 / 255));
			break;
		case 0x17:
			HandlerCanbus.update(U_CAREQ_D17_D0_B7, data[offset + 2] >> 7 & 1);
			HandlerCanbus.update(U_CAREQ_D17_D0_B30, data[offset + 2] >> 0 & 15);
			HandlerCanbus.update(U_CAREQ_D17_D2_B70, data[offset + 4] & 255);
			HandlerCanbus.update(U_CAREQ_D17_D3_B70, data[offset + 5] & 255);
			HandlerCanbus.update(U_CAREQ_D17_D4_B70, data[offset + 6] & 255);
			HandlerCanbus.update(U_CAREQ_D17_D5_B70, data[offset + 7] & 255);
			break;
		case 0x24:
			// front door bits are swapped when the driver sits on the right
			if (DataCanbus.sDriverOnRight == 1) {
				HandlerCanbus.update(1, data[offset + 2] >> 7 & 1);
				HandlerCanbus.update(2, data[offset + 2] >> 6 & 1);
			} else {
				HandlerCanbus.update(1, data[offset + 2] >> 6 & 1);
				HandlerCanbus.update(2, data[offset + 2] >> 7 & 1);
			}
			HandlerCanbus.update(4, data[offset + 2] >> 5 & 1);
			HandlerCanbus.update(3, data[offset + 2] >> 4 & 1);
			HandlerCanbus.update(5, data[offset + 2] >> 3 & 1);
			// Bits 7 and 6 of the second payload byte go to the 360 view helper as its right and
			// left flags.
			Type1Xp1Data.WCCanbusRightAndLeft360View((data[offset + 3] >> 7 & 1), (data[offset + 3] >> 6 & 1), 0);
			HandlerCanbus.update(U_CARSET_D24_D1_B5, data[offset + 3] >> 5 & 1);
			break;
		case 0x20:
			int pressState1 = 0;
			// Byte 3 is a press flag for the direct keys and a repeat count for 0x41..0x44.
			pressState1 = data[offset + 3];

			switch (data[offset + 2]) {
			case 42:
				if (pressState1 == 1) {
					if (DataMain.sAppId == 2) {
						DataBt.sCmd.key(13);
					} else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
						sendCmd(0xC6, 0xA1, 23);
					}
				}
				break;
			case 43:
				if (pressState1 == 1) {
					if (DataMain.sAppId == 2) {
						DataBt.sCmd.key(14);
					} else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
						sendCmd(0xC6, 0xA1, 24);
					}
				}
				break;
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
				if (pressState1 == 1) {
					// Codes 32..41 become digit indexes 0..9, e.g. code 35 gives digit 3; the
					// release frame does nothing.
					handleNum(((data[offset + 2] & 255) - 32));
				}
				break;
			case 0x41:
				// Sends one press per count in byte 3, masked to 0..255, then a single release, so
				// a count of 0 still sends the release.
				for (int i = 0; i < (pressState1 & 255); i++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 0x42:
				for (int i = 0; i < (pressState1 & 255); i++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 0x43:
				for (int i = 0; i < (pressState1 & 255); i++) {
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 0x44:
				for (int i = 0; i < (pressState1 & 255); i++) {
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;

			default: {
				// Any other code is looked up in the table; i ends at the table length when no row
				// matches, and code 0 never updates TemCanKey.
				byte canKey = data[offset + 2];
				byte decKey = data[offset + 3];
				CanKey = ((int) canKey) & 255;
				int i = 0;
				for (i = 0; i < KeyCanKeyTable_F150.length; i++) {
					if (CanKey == KeyCanKeyTable_F150[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				// Press (1) sends the mapped key's press, and release (0) sends the release of the
				// row remembered at press time, so the release frame's own code is not used.
				if (((int) decKey & 255) == 1) {
					if (i < KeyCanKeyTable_F150.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable_F150[i][1], 0);
					}
				} else if (((int) decKey & 255) == 0) {
					if (TemCanKey < KeyCanKeyTable_F150.length && TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable_F150[TemCanKey][1], 1);
					}
					// Reset to the idle marker so a second release frame sends nothing.
					TemCanKey = 0xFF;
				}
			}
			}
			break;
		case 0x21:
			int val1 = data[offset + 2] & 0xff;
			int val2 = data[offset + 3] & 0xff;
			int val3 = data[offset + 4] & 0xff;
			int val4 = data[offset + 5] & 0xff;
			int val5 = data[offset + 6] & 0xff;

			HandlerCanbus.update(10, val1 >> 7 & 1);
			HandlerCanbus.update(11, val1 >> 6 & 1);
			HandlerCanbus.update(12, val1 >> 5 & 1);
			HandlerCanbus.update(13, val1 >> 3 & 1);
			HandlerCanbus.update(14, val1 >> 2 & 1);

			HandlerCanbus.update(18, val2 >> 7 & 1);
			HandlerCanbus.update(19, val2 >> 6 & 1);
			HandlerCanbus.update(20, val2 >> 5 & 1);
			HandlerCanbus.update(21, val2 & 15);

			// When this property is true, bytes 4 and 5 swap between slots 27 and 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				val3 = data[offset + 5] & 255;
				val4 = data[offset + 4] & 255;
			}
			int temUnit = val5 >> 0 & 1;
			// 0 reports -2 and 255 reports -3; other values are scaled by 10 when bit 0 of byte 6
			// is set and by 5 otherwise, e.g. 44 gives 440 or 220.
			if (val3 == 0) {
				HandlerCanbus.update(27, -2);
			} else if (val3 == 255) {
				HandlerCanbus.update(27, -3);
			} else if (temUnit != 0) {
				HandlerCanbus.update(27, val3 * 10);
			} else {
				HandlerCanbus.update(27, val3 * 5);
			}
			if (val4 == 0) {
				HandlerCanbus.update(28, -2);
			} else if (val4 == 255) {
				HandlerCanbus.update(28, -3);
			} else if (temUnit != 0) {
				HandlerCanbus.update(28, val4 * 10);
			} else {
				HandlerCanbus.update(28, val4 * 5);
			}

			HandlerCanbus.update(15, val5 >> 7 & 1);
			HandlerCanbus.update(16, val5 >> 6 & 1);
			HandlerCanbus.update(53, val5 >> 3 & 1);
			HandlerCanbus.update(37, val5 >> 0 & 1);

			HandlerCanbus.update(29, data[offset + 8] >> 0 & 3);
			HandlerCanbus.update(30, data[offset + 8] >> 2 & 3);
			HandlerCanbus.update(31, data[offset + 8] >> 4 & 3);
			HandlerCanbus.update(32, data[offset + 8] >> 6 & 3);

			int temp = data[offset + 7] & 255;
			// 0 and 255 report 0 instead of a reading.
			if (temp == 255 || temp == 0) {
				HandlerMain.tempOut(0);
			} else {
				// DATA[37] holds bit 0 of byte 6, set a few lines above. With it or the property
				// set, a raw 40 becomes 40 * 10 + 600 = 1000; otherwise it becomes 40 * 5 + 605 =
				// 805.
				if (DataCanbus.DATA[37] == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
					temp = temp * 10 + 0x258;
					// bit 28 flags the value as Fahrenheit
					temp |= 1 << 28;
					temp = temp & (~0);
				} else
					temp = temp * 5 + 605;
				HandlerMain.tempOut2(temp);
			}
			break;
		case 0x30:
			// All bytes after the two header bytes form the version text, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer((new String(data, offset + 2, size - 2)));
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 1;
		CANBUS_INFO.mExistAirControl = 1;
		// The notifications are registered here and removed in out, so in and out must come in
		// pairs to avoid duplicate hooks.
		EventMain.NE_LAMPLET_ON.addNotify(this.D1Changed, 1);
		EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_LAMPLET_ON.removeNotify(this.D1Changed);
		EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
		// Stops any resend run still in progress.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] args, float[] args2, String[] args3) throws RemoteException {
		// Nothing is sent unless intsOk accepts args with 2; what 0 sends both values, and what 1
		// sends only args[0].
		if (intsOk(args, 2)) {
			switch (what) {
			case 0:
				ToolkitDev.writeMcu(0x00E3, 0x00C6, 2, args[0], args[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(0x00E3, 0x0090, 1, args[0]);
				break;
			}
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback iCallback, int what, int unCallbackWhat) throws RemoteException {
		// Ids in 0..99 get the current DataCanbus.DATA value pushed to the callback at once, and
		// other ids are ignored.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(iCallback, what, DataCanbus.DATA[what]);
		}
	}

	/**
	 * Last key code read by the table lookup.
	 */
	int CanKey = 0;
	/**
	 * Table row of the held key, or 0xFF when no key is held.
	 */
	int TemCanKey = 0xFF;
	/**
	 * On the ACC notification, starts the resend tick and resets the countdown to 5.
	 */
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
			// Starting from 5, the ACC state is sent on the 4 ticks that leave the count at 4, 3,
			// 2 and 1; at 0 the tick removes itself and resets to 5.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0x00E3, 0x0081, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					// This command is sent only while ACC is on.
					ToolkitDev.writeMcu(0x00E3, 0x0090, 1, 0x0030);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	/**
	 * Each row is {bus key code, key value for HandlerAnalysis.keyEvent}; the first matching row
	 * wins, so for duplicate codes only the earlier row is used.
	 */
	int[][] KeyCanKeyTable_F150 = new int[][] {
		{1, 7},// 位置
		{2, 8},// 多媒体
		{3, 4},// 模式
		{4, 3},// EQ
		{6, 18},// 调频
		{8, 13},// 音量+
		{18, 29},// 放大
		{20, 2},// RPT

		{32, 49},// 数字0
		{33, 40},// 数字1
		{34, 41},// 数字2
		{35, 42},// 数字3
		{36, 43},// 数字4
		{37, 44},// 数字5
		{38, 45},// 数字6
		{39, 46},// 数字7
		{40, 47},// 数字8
		{41, 48},// 数字9
		{42, 50},// #
		{43, 51},// *

		{49, 9},// 下
		{50, 1},// 音量-
		{51, 13},// 上
		{52, 1},// 音量+
		{53, 58},// 导航
		{54, 18},// 调频+
		{55, 62},// INFO
		{56, 11},// 左
		{57, 24},// AUDIO
		{58, 54},// 右
		{59, 0},// 左键
		{60, 67},// 方向灯
		{61, 68},// 方向灯
		{62, 65},// VOL+
		{63, 25},// 音源
		{64, 29},// 白天/晚上
		{65, 8},// 暂停/播放
		{66, 7},// 播放/暂停
		{67, 30},// 下一曲
		{68, 31},// 上一曲
		{69, 6},// 电源键
		{70, 5},// 静音
		{71, 2},// 多媒体
		{72, 16},// home
	};

	private Runnable D1Changed = new Runnable() {
		@Override
		public void run() {
			// Lamp states 1 and 0 send 0x02 and 0x00 with the same command; other values send
			// nothing.
			switch (DataMain.sLamplet) {
			case 0x01:
				ToolkitDev.writeMcu(0x00E3, 0x00C6, 2, 0x00A2, 0x02);
				break;
			case 0x00:
				ToolkitDev.writeMcu(0x00E3, 0x00C6, 2, 0x00A2, 0x00);
				break;
			}
		}
	};

	/**
	 * Routes digit 0..9 by active app: apps 8 and 9 get update 37, app 4 gets track index - 1, app
	 * 1 gets presets 1..6 only, and app 2 and apps 12/13 get fixed key codes.
	 */
	void handleNum(int index) {
		if (DataMain.sAppId == 8 || DataMain.sAppId == 9) {
			HandlerMain.update(37, new int[] { DataMain.sAppId, 8, index });
		} else if (DataMain.sAppId == 4 && index > 0) {
			// Digit 0 is skipped, so digit 3 selects track 2.
			DataDvd.sCmd.track(index - 1);
		} else if (DataMain.sAppId == 1 && index > 0 && index < 7) {
			HandlerRadio.channel(index);
		} else if (DataMain.sAppId == 2) {
			// The BT key is the digit plus 2, e.g. digit 5 sends key 7.
			switch (index) {
			case 0:
				DataBt.sCmd.key(2);
				break;
			case 1:
				DataBt.sCmd.key(3);
				break;
			case 2:
				DataBt.sCmd.key(4);
				break;
			case 3:
				DataBt.sCmd.key(5);
				break;
			case 4:
				DataBt.sCmd.key(6);
				break;
			case 5:
				DataBt.sCmd.key(7);
				break;
			case 6:
				DataBt.sCmd.key(8);
				break;
			case 7:
				DataBt.sCmd.key(9);
				break;
			case 8:
				DataBt.sCmd.key(10);
				break;
			case 9:
				DataBt.sCmd.key(11);
				break;
			}
		} else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
			// The value sent is the digit plus 13, e.g. digit 5 sends 18.
			switch (index) {
			case 0:
				sendCmd(0xC6, 0xA1, 13);
				break;
			case 1:
				sendCmd(0xC6, 0xA1, 14);
				break;
			case 2:
				sendCmd(0xC6, 0xA1, 15);
				break;
			case 3:
				sendCmd(0xC6, 0xA1, 16);
				break;
			case 4:
				sendCmd(0xC6, 0xA1, 17);
				break;
			case 5:
				sendCmd(0xC6, 0xA1, 18);
				break;
			case 6:
				sendCmd(0xC6, 0xA1, 19);
				break;
			case 7:
				sendCmd(0xC6, 0xA1, 20);
				break;
			case 8:
				sendCmd(0xC6, 0xA1, 21);
				break;
			case 9:
				sendCmd(0xC6, 0xA1, 22);
				break;
			}
		}
	}

	private void sendCmd(int btnState, int keyID, int value) {
		// The byte casts keep only the low 8 bits of each argument.
		ToolkitDev.writeMcu(0xE3, (byte) btnState, 2, (byte) keyID, (byte) value);
	}

	/**
	 * Countdown for the ACC resend; mAccOnOff sets it to 5 before the first tick.
	 */
	int Recvflag = 0;
}
