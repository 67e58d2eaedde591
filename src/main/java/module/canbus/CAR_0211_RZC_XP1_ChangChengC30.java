/*
 * Decodes frames from a car CAN adapter whose first frame byte is the command. Frames 48 and 127
 * carry a version string, and frame 35 carries one climate layout. Frame 33 is read as climate
 * plus outside temperature when DataCanbus.sCanbusId_H is 1, and as a key frame otherwise. in()
 * sets mExistTempOut only for that same id, so the capability flags match what onHandle publishes.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0211_RZC_XP1_ChangChengC30 extends CanbusBase {
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	int TemCanKey = 255;
	/**
	 * Maps the raw key byte to a keyEvent code. Bytes 6 and 49 both map to 12, 1 and 43 both map
	 * to 7, and 2 and 44 both map to 8.
	 */
	int KeyCanKeyTable[][] = new int[][] { // key can
			{ 1, 7 }, { 2, 8 }, { 7, 2 }, { 9, 18 }, { 10, 26 },
			{ 11, 3 }, { 12, 4 }, { 32, 64 }, { 33, 21 }, { 34, 1 },
			{ 35, 3 }, { 36, 4 }, { 37, 40 }, { 38, 41 }, { 39, 42 }, { 40, 43 }, { 41, 44 },
			{ 42, 45 }, { 43, 7 }, { 44, 8 }, { 45, 25 }, { 46, 11 }, { 47, 38 }, { 48, 55 },
			{ 6, 12 }, { 49, 12 }, };

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start + 0]) {
		case 48:
		case (byte) 127:
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 33:
			// The same command byte carries different contents depending on the adapter variant in
			// sCanbusId_H.
			if (DataCanbus.sCanbusId_H == 1) {
				byte ACData0 = data[start + 2];
				byte ACData1 = data[start + 3];
				byte ACData2 = data[start + 4];
				byte CAR_TEMP_LEFT = data[start + 5];
				byte CAR_TEMP_RITH = data[start + 6];
				byte CAR_EXTERN_TEMP = data[start + 7];
				HandlerCanbus.update(10, new int[] { (ACData0 >> 7) & 0x01 });// rearDefrostOn
				HandlerCanbus.update(13, new int[] { (ACData0 >> 6) & 0x01 });// dualOn
				HandlerCanbus.update(11, new int[] { (ACData0 >> 3) & 0x01 });// auto
				HandlerCanbus.update(12, new int[] { (ACData0 >> 2) & 0x01 });// acPower
				HandlerCanbus.update(65, new int[] { (ACData0 >> 1) & 0x01 });// frontDefrostOnoff
				HandlerCanbus.update(16, new int[] { (ACData0 >> 0) & 0x01 });// cycleOn

				HandlerCanbus.update(21, new int[] { ACData1 & 0xFF });// acFanLevel

				HandlerCanbus.update(19, new int[] { ACData2 & 0xFF });// acMode
				// Temperatures go out as the raw unsigned byte, and the property swaps which side
				// feeds codes 27 and 28.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					HandlerCanbus.update(27, new int[] { CAR_TEMP_RITH & 0xFF });
					HandlerCanbus.update(28, new int[] { CAR_TEMP_LEFT & 0xFF });
				} else {
					HandlerCanbus.update(27, new int[] { CAR_TEMP_LEFT & 0xFF });
					HandlerCanbus.update(28, new int[] { CAR_TEMP_RITH & 0xFF });
				}

				// Bit 7 is a sign flag and bits 0 to 6 a magnitude, scaled by 10 around an offset
				// of 1000: 0x19 gives 1250 and 0x85 gives 950. The sign-extended byte still has
				// bit 7 set, so the test works.
				int tempOut = CAR_EXTERN_TEMP;
				if ((tempOut & 0x80) == 0x80) {
					tempOut &= 0x7F;
					tempOut = 1000 - (tempOut * 10);
				} else {
					tempOut &= 0x7F;
					tempOut = 1000 + (tempOut * 10);
				}
				HandlerMain.tempOut(tempOut);
			} else {
				if (DataCanbus.isAnalysisByServer()) {
					byte B0 = data[start + 2];
					byte B1 = data[start + 3];

					// The key is looked up before the state byte is checked, so a release frame
					// that still carries the key byte also refreshes TemCanKey before it is
					// released.
					CanKey = B0 & 0xFF;
					int i = 0;
					int tmp = KeyCanKeyTable.length;
					for (i = 0; i < tmp; i++) {
						if (CanKey == KeyCanKeyTable[i][0]) {
							if (CanKey != 0x0)
								TemCanKey = i;
							break;
						}
					}

					// Byte 3 gives the state. A 1 sends the matched key with state 0, a 0 releases
					// the stored row with state 1 and clears it, and any other value sends
					// nothing.
					if ((B1 & 0xFF) == 1) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					} else if ((B1 & 0xFF) == 0) {
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 255;
					}
				}
			}
			break;
		// Second climate layout: bits 7, 6, 5 and 1 of byte 2 are flags, bytes 3 and 4 are mode
		// and fan, and byte 5 is the left temperature only; code 28 is not updated here.
		case 35:
			byte ACData0 = data[start + 2];
			byte ACData1 = data[start + 3];
			byte ACData2 = data[start + 4];
			byte ACData3 = data[start + 5];
			HandlerCanbus.update(10, new int[] { (ACData0 >> 7) & 0x01 });// rearDefrostOn
			HandlerCanbus.update(11, new int[] { (ACData0 >> 6) & 0x01 });// auto
			HandlerCanbus.update(12, new int[] { (ACData0 >> 5) & 0x01 });// acPower
			HandlerCanbus.update(16, new int[] { (ACData0 >> 1) & 0x01 });// cycleOn

			HandlerCanbus.update(19, new int[] { ACData1 & 0xFF });// acMode

			HandlerCanbus.update(21, new int[] { ACData2 & 0xFF });// acFanLevel
			HandlerCanbus.update(27, new int[] { ACData3 & 0xFF });// TEMP_LEFT
			break;
		default:
			break;
		}

	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		// Every branch repeats the door and air defaults. Only id 1 turns on outside temperature,
		// which is the variant whose frame 33 calls HandlerMain.tempOut.
		switch (DataCanbus.sCanbusId_H) {
		case 0x00:
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			break;
		case 0x01:
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			break;
		default:
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			break;
		}
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to 97 are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
