/*
 * Turns CAN box frames into update codes for amplifier EQ values, air conditioning, steering-wheel
 * keys and the box's version string. register() hands any stored value below code 105 to a
 * callback. cmd() forwards five EQ values to the MCU. ACC-on handling reuses the shared
 * Type1Xp1Data runnables, hooked in in() and removed in out().
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0439_HC_Qiya_KaiZunK7 extends CanbusBase {
	public static final int U_CNT_MAX = 105;
	/**
	 * Codes 99..104 hold the six EQ values, so U_CNT_MAX of 105 lets register() cover all of them.
	 */
	public static final int U_CAREQ_BEGIN = 98;
	public static final int U_CAREQ_VOL=U_CAREQ_BEGIN+1;
	public static final int U_CAREQ_BASS=U_CAREQ_VOL+1;
	public static final int U_CAREQ_TREBLE=U_CAREQ_BASS+1;
	public static final int U_CAREQ_BAL=U_CAREQ_TREBLE+1;
	public static final int U_CAREQ_FAD=U_CAREQ_BAL+1;
	public static final int U_CAREQ_MID=U_CAREQ_FAD+1;

	/**
	 * Table index of the last key pressed. 255 means no press is pending release.
	 */
	int TemCanKey = 255;
	int CanKey = 0;

	// CAN key code -> key event code
	int[][] KeyCanKeyTable = {
			{ 1, 7 },
			{ 2, 8 },
			{ 3, 4 },
			{ 4, 3 },
			{ 5, 2 },
			{ 7, 12 },
			{ 8, 27 },
			{ 9, 28 },
			{ 14, 0 },
	};


	@Override
	public void onHandle(byte[] data, int offset, int length) {
		switch (data[offset]) {
		case 0x05:
			HandlerCanbus.update(U_CAREQ_VOL, (data[offset + 2] & 0xff));
			HandlerCanbus.update(U_CAREQ_BASS, (data[offset + 3] & 0xff));
			HandlerCanbus.update(U_CAREQ_TREBLE, (data[offset + 4] & 0xff));
			HandlerCanbus.update(U_CAREQ_BAL, (data[offset + 5] & 0xff));
			HandlerCanbus.update(U_CAREQ_FAD, (data[offset + 6] & 0xff));
			HandlerCanbus.update(U_CAREQ_MID, (data[offset + 7] & 0xff));
			break;
		case 0x71:
			// The version string is built from every byte after the two header bytes, decoded with
			// the platform default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));

			break;
		case 0x01:
			// kCode 1 marks a press and 0 a release. Any other value only updates CanKey and
			// TemCanKey.
			int canKey = data[offset + 2] & 0xff;
			int kCode = data[offset + 3] & 0xff;
			CanKey = canKey;
			int i = 0;
			// After the loop, i is the matching row, or KeyCanKeyTable.length when no row matches.
			// An unmatched key sends nothing on press and leaves TemCanKey unchanged.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}

			}

			if (kCode == 0x01) {
				if (i < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
			} else if (kCode == 0x00) {
				// A release ignores its own key byte and releases the remembered row. For example,
				// a press of 3 stores row 2 and sends keyEvent(4, 0), and the next release sends
				// keyEvent(4, 1).
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				TemCanKey = 255;
			}
			break;
		case 0x21:
			int b0 = data[offset + 2] & 0xff;
			int b1 = data[offset + 3] & 0xff;
			int b2 = data[offset + 4] & 0xff;
			int b3 = data[offset + 5] & 0xff;
			int b4 = data[offset + 6] & 0xff;
			HandlerCanbus.update(10, (b0 >> 7) & 1);
			HandlerCanbus.update(14, (b0 >> 5) & 1);
			HandlerCanbus.update(13, (b0 >> 4) & 1);
			HandlerCanbus.update(12, (b0 >> 3) & 1);
			HandlerCanbus.update(65, (b0 >> 0) & 1);
			HandlerCanbus.update(21, (b1) & 0x1F);
			HandlerCanbus.update(18, (b2 >> 6) & 1);
			HandlerCanbus.update(19, (b2 >> 4) & 1);
			HandlerCanbus.update(20, (b2 >> 5) & 1);
			HandlerCanbus.update(49, (b2 >> 7) & 1);
			// A raw 0x00 is reported as -2 and 0x3f as -3. Every other value passes through
			// unchanged.
			if (b3 == 0x00)
				HandlerCanbus.update(27,
						-2);
			else if (b3 == 0x3f)
				HandlerCanbus.update(27,
						-3);
			else
				HandlerCanbus.update(27, b3 & 0xff);

			if (b4 == 0x00)
				HandlerCanbus.update(28,
						-2);
			else if (b4 == 0x3f)
				HandlerCanbus.update(28,
						-3);
			else
				HandlerCanbus.update(28, b4 & 0xff);
			break;
		}
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode) {
		case 0:
			// Needs at least five ints, or indexing throws ArrayIndexOutOfBoundsException. The 5
			// before them matches the number of values sent.
			ToolkitDev.writeMcu(0xE3, 0x85, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		// Unlike the Nissan module, this one lists an app to show, reports door data as absent and
		// does not set mExistCarUI.
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor  = 0;
		CANBUS_INFO.mExistAir  = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		// Removing the shared tick stops any ACC-on sending that is still running once this module
		// is switched out.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

}
