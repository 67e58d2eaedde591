/*
 * Decodes canbus frames into steering-key events, a version string, six status bits, playback
 * state, track and progress data and a text line. Most values go out through HandlerCanbus.update
 * under codes that register() later reads back from DataCanbus.DATA. cmd() sends two single-value
 * commands to the MCU. Only the key branch depends on isAnalysisByServer().
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0170_XP1_AnKeSela extends CanbusBase {
	public static final int U_SYNC_LINE_GROUP_STR = 99;
	public static final int U_CARCDSTATE = 98;
	public static final int U_CAR_PLAY_PROGRESS =100;
	public static final int U_CAR_PLAY_STATE =101;
	public static final int U_CAR_TRACK_INFO =102;
	public static final int U_DISPLAY_ENABLE_0 =103;
	public static final int U_CARCDENDI = 104;
	/**
	 * register() accepts codes 0 to 103, so U_CARCDENDI (104) itself is never replayed.
	 */
	public static final int U_CNT_MAX =U_CARCDENDI;

	int CanKey = 0;
	int TemCanKey = 0xff;
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 },// NAVI
			{ 0x02, 8 },// MUTE
			{ 0x03, 3 },// RR
			{ 0x04, 4 },// RL
			{ 0x06, 12 },// MA
			{ 0x09, 18 },// UP
			{ 0x0A, 26 },// DOWN
			{ 0x08, 13 },// TUNE
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
		case 0x20:
			if (DataCanbus.isAnalysisByServer()) {
				int key = data[start + 2];
				int value = (data[start + 3] & 0xff);

				CanKey = (key & 0xff);

				int i;

				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}
				}
				// A press sends action 0 for the matched row. A release sends action 1 for the row
				// kept in TemCanKey, then clears it.
				if (value != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					if ((TemCanKey < KeyCanKeyTable.length)
							&& (TemCanKey != 0xff)) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
			}
			break;
		case 0x30:
			// Bytes from start+2 to the frame end become the version text, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 0x24:
			int tmp = data[start + 2];
			// Bit 0 gates the whole byte. For example, 0x41 with the driver on the left gives code
			// 1 = 1 and code 2 = 0; the two swap when sDriverOnRight is non-zero.
			if ((tmp&0x01)==0x01) {
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { (tmp >> 6) & 0x01 });
					HandlerCanbus.update(2, new int[] { (tmp >> 7) & 0x01 });
				} else {
					HandlerCanbus.update(1, new int[] { (tmp >> 7) & 0x01 });
					HandlerCanbus.update(2, new int[] { (tmp >> 6) & 0x01 });
				}
				HandlerCanbus.update(3, new int[] { (tmp >> 4) & 0x01 });
				HandlerCanbus.update(4, new int[] { (tmp >> 5) & 0x01 });
				HandlerCanbus.update(5, new int[] { (tmp >> 3) & 0x01 });
				HandlerCanbus.update(0, new int[] { (tmp >> 2) & 0x01 });
			}
			break;
		case 0x25:
			tmp = data[start + 2];
			int cardcstate = data[start + 3];
			HandlerCanbus.update(U_CAR_PLAY_STATE, new int[] { tmp & 0xff });
			HandlerCanbus.update(U_DISPLAY_ENABLE_0, new int[] { cardcstate & 0xff });
			break;
		case 0x26:
			tmp = data[start + 2];
			int tmp1 = data[start + 3];
			int tmp2 = data[start + 4];
			int tmp3 = data[start + 5];
			int tmp4 = data[start + 6];
			int tmp5 = data[start + 7];
			int tmp6 = data[start + 8];
			int tmp7 = data[start + 9];
			// Bytes 4..6 and 7..9 are hours, minutes and seconds. Each total is cut to 16 bits, so
			// spans over 65535 s wrap.
			int total = ((tmp2 & 0xffff) * 60 * 60 + (tmp3 & 0xffff) * 60 + tmp4) & 0xffff;
			int cur = ((tmp5 & 0xffff) * 60 * 60 + (tmp6 & 0xffff) * 60 + tmp7) & 0xffff;
			// Current time goes in the high 16 bits and total in the low 16: total 200 s and
			// current 65 s pack to 0x004100C8.
			int total_and_cur = (cur << 16) | total;
			// Track number is bytes 2 and 3 read big-endian, e.g. 0x01 0x2C gives 300.
			int current_track = ((tmp & 0xff) << 8) + (tmp1 & 0xff);
			HandlerCanbus.update(U_CAR_TRACK_INFO, new int[] { current_track & 0xffff });
			HandlerCanbus.update(U_CAR_PLAY_PROGRESS, new int[] { total_and_cur });
			break;
		case 0x27:
			int status = data[start + 2];
			// The status byte is passed signed, with text taken from start+4 to the frame end in
			// the default charset.
			HandlerCanbus.update(U_SYNC_LINE_GROUP_STR, new int[] { status },new String(data, start + 4, length - 4));
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmd) {
		case 0:
			// Sends E3 C7 02 value 00 only when intsOk(ints, 1) passes; case 1 sends the same
			// shape with 0x90.
			if (intsOk(ints, 1)) {
				ToolkitDev
						.writeMcu(0xE3, 0xc7, 0x2, ints[0], 0x00);
			}
			break;
		case 1:
			if (intsOk(ints, 1)) {
				ToolkitDev
						.writeMcu(0xE3, 0x90, 0x2, ints[0], 0x00);
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callBack, int cmd, int state)
			throws RemoteException {
		if (cmd >= 0 && cmd < U_CNT_MAX) {
			// Sends the callback the value currently stored in DataCanbus.DATA for that code.
			ModuleCallbackList.update(callBack, cmd, new int[] { DataCanbus.DATA[cmd] });
		} 
	}

}
