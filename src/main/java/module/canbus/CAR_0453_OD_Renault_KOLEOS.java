/*
 * Decodes CAN frames for a profile with no door or air data: steering-wheel keys on frame 0x21, a
 * two-byte frame for HandguijNew, 360-view status, a 12-byte manufacturer string and the version
 * string. Key handling remembers the pressed row so that a release frame can repeat the same local
 * key. in() and out() only add and remove the ACC-on notifier, and cmd() does nothing.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Renault_KOLEOS extends CanbusBase {

	// { CAN key code, local key code }
	int[][] KeyCanKeyTable = { { 0x01, 7 },
			{ 0x02, 8 },
			{ 0x06, 12 },
			{ 0x07, 2 },
			{ 0x09, 18 },
			{ 0x0A, 26 },
			{ 0x0B, 3 },
			{ 0x0C, 4 },
			{ 0x12, 13 } };
	/**
	 * Holds the matched row index of the held key, with 0xFF meaning none; a press on an unlisted
	 * code leaves it unchanged.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;

	public static final int U_CARINF_DC0_ALL_STR = 98;
	public static final int U_CNT_MAX = 99;

	@Override
	public void onHandle(byte[] data, int len, int length) {
		switch (data[len]) {
		case 0x21:
			byte key = data[len + 2];
			byte state = data[len + 3];
			CanKey = key & 0xFF;
			int i = 0;
			for (; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}

			// Press frames (state 1) send keyEvent(code, 0), and release frames (state 0) send
			// keyEvent(code, 1) using the stored row. For example, 0x0B followed by a release
			// sends 3 both times.
			if ((state & 0xFF) == 1) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((state & 0xFF) == 0) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xFF;
			}
			break;
		case 0x30: {
			// The two payload bytes are passed in reverse order compared with the other profiles.
			int data0 = data[len + 3] & 0xFF;
			int data1 = data[len + 2] & 0xFF;
			HandlerCanbus.HandguijNew(data0, data1, false, 0x1550);
		}
			break;
		case 0x7d: {
			int data0 = data[len + 2] & 0xFF;
			switch (data0) {
			case 0x01:
				// This profile always uses the RZCONOFF 360-view handler and does not check any
				// system property.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
						(data[len + 3] >> 3) & 1,
						(data[len + 3] >> 4) & 1, 0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, data[len + 3] & 0xFF},
						null, null);
				break;
			default:
				break;
			}
		}
			break;
		case (byte) 0xC0: {
			// A fixed 12-byte field is read no matter what length the frame reports.
			String manufacturer = new String(data, len + 2, 12);
			HandlerCanbus.update(U_CARINF_DC0_ALL_STR, new String(manufacturer));
			break;
		}
		case 0x7F:
			String str = new String(data, len + 2, length - 2);
			HandlerCanbus.canbusVer(str);
			break;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[]{ "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdcode, int[] data, float[] data_f, String[] data_s)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int updatecode, int[] data, float[] data_f, String[] data_s)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updatecode, int busid)
			throws RemoteException {
		if (updatecode >= 0 && updatecode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updatecode, new int[]{DataCanbus.DATA[updatecode]});
		}
	}

}
