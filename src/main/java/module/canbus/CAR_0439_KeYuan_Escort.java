/*
 * Decodes a second vehicle's CAN frames: onHandle switches on the first byte and routes steering
 * keys to HandguijNew7, radar nibbles to HandlerMain and door bits and engine coolant temperature
 * to HandlerCanbus.update codes. in() sets the feature flags and sends the MCU an init value
 * chosen by DataCanbus.sCanbusId_H. register replays stored values for codes below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_KeYuan_Escort extends CanbusBase {
	public static final int U_ENGINE_COOL_TEMP = 7;
	public static final int U_CNT_MAX = 8;

	/**
	 * Maps 0 to 0, 1 to 5 and 4 to 9; every other input, including 2 and 3, gives 15.
	 */
	static int CarGetRadarDistance3(int data) {
		int distance;
		switch (data) {
		case 0:
			distance = 0;
			break;
		case 1:
			distance = 5;
			break;
		case 2:
		case 3:
		default:
			distance = 15;
			break;
		case 4:
			distance = 9;
			break;
		}
		return distance;
	}

	/**
	 * Maps raw levels 1 to 7 to distances 0 to 9, so 5 gives 7; 0 and anything above 7 give 15.
	 */
	static int CarGetRadarDistance4(int data) {
		int distance;
		switch (data) {
		case 1:
			distance = 0;
			break;
		case 2:
			distance = 2;
			break;
		case 3:
			distance = 3;
			break;
		case 4:
			distance = 5;
			break;
		case 5:
			distance = 7;
			break;
		case 6:
			distance = 8;
			break;
		case 7:
			distance = 9;
			break;
		default:
			distance = 15;
			break;
		}
		return distance;
	}

	public void onHandle(byte[] canbusData, int start, int length) {
		switch (canbusData[start]) {
		case 0x02: {
			HandlerCanbus.HandguijNew7(canbusData[start + 2], false, 40);
		}
			break;
		case 0x05: {
			// Each byte carries two sensors, high nibble first, so byte 2 feeds rear left and rear
			// middle-left, and byte 5 feeds front middle-right and front right.
			HandlerMain.radarRl(CarGetRadarDistance4((canbusData[start + 2] >> 4) & 0x0f));
			HandlerMain.radarRml(CarGetRadarDistance4((canbusData[start + 2] >> 0) & 0x0f));
			HandlerMain.radarRmr(CarGetRadarDistance4((canbusData[start + 3] >> 4) & 0x0f));
			HandlerMain.radarRr(CarGetRadarDistance4((canbusData[start + 3] >> 0) & 0x0f));
			HandlerMain.radarFl(CarGetRadarDistance4((canbusData[start + 4] >> 4) & 0x0f));
			HandlerMain.radarFml(CarGetRadarDistance4((canbusData[start + 4] >> 0) & 0x0f));
			HandlerMain.radarFmr(CarGetRadarDistance4((canbusData[start + 5] >> 4) & 0x0f));
			HandlerMain.radarFr(CarGetRadarDistance4((canbusData[start + 5] >> 0) & 0x0f));
		}
			break;
		case 0x0b:
			int canByte1 = canbusData[start + 2];
			// Bits 0 and 1 go to codes 1 and 2, swapped when the driver sits on the right; the
			// mask keeps the sign of the byte out of each bit.
			if (DataCanbus.sDriverOnRight == 0){
			HandlerCanbus.update(1, new int[] { canByte1 >> 0 & 0x01 });
			HandlerCanbus.update(2, new int[] { canByte1 >> 1 & 0x01 }); }
			else {
				HandlerCanbus.update(1, new int[] { canByte1 >> 1 & 0x01 });
				HandlerCanbus.update(2, new int[] { canByte1 >> 0 & 0x01 }); 
			}
			HandlerCanbus.update(3, new int[] { canByte1 >> 2 & 0x01 });
			HandlerCanbus.update(4, new int[] { canByte1 >> 3 & 0x01 });
			HandlerCanbus.update(5, new int[] { canByte1 >> 4 & 0x01 });
			HandlerCanbus.update(0, new int[] { canByte1 >> 5 & 0x01 });
			break;
		case 0x0d:
			// The coolant byte is published unsigned, 0 to 255, with no conversion.
			HandlerCanbus.update(U_ENGINE_COOL_TEMP, new int[] { canbusData[start + 2] & 0xff });
			break;

		default:
			break;
		}
	}

	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		// Only ids 2, 3 and 4 send an init value (17, 33 or 49); any other id sends nothing.
		if (DataCanbus.sCanbusId_H == 2) {
			ToolkitDev.writeMcu(227, 136, 1,  17);
		} else if (DataCanbus.sCanbusId_H == 3) {
			ToolkitDev.writeMcu(227, 136, 1,  33);
		} else if (DataCanbus.sCanbusId_H == 4) {
			ToolkitDev.writeMcu(227, 136, 1,49);
		}

	}

	public void out() {

	}

	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

	}

	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}

	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Codes outside 0 to U_CNT_MAX-1 are ignored; valid codes immediately receive their
		// current stored value.
		if ((updateCode >= 0) && (updateCode < U_CNT_MAX)) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
