/*
 * Decodes two frame types for one vehicle variant: frame 0x09 switches an option flag in
 * ModuleMain, and frame 0x03 feeds the 360-view call, code 1031, HandguijNew5 and eight radar
 * sensors. It keeps no state of its own, so in() only clears the capability flags, and cmd, get,
 * register and out do nothing.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;
import module.main.ModuleMain;

public class CAR_0452_XZM_Guijihe extends CanbusBase {

	@Override  
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int bCallBack) throws RemoteException {
		
	}
	
	@Override
	public void onHandle(byte[] packData, int start, int size) {
		switch (packData[start]) {
		case 0x09: {
			int flag = 0;
			// The option is on only when byte 2 is 1, 2 or 3 and byte 3 is 1; any other pair turns
			// it off.
			if (((packData[start + 2] & 0xff) == 0x01 && (packData[start + 3] & 0xff) == 0x01)
						|| ((packData[start + 2] & 0xff) == 0x02 && (packData[start + 3] & 0xff) == 0x01)
						|| ((packData[start + 2] & 0xff) == 0x03 && (packData[start + 3] & 0xff) == 0x01)) {
					flag = 1;
			} else {
				flag = 0;
			}
			ModuleMain.getInstance().turnOptions(0x00020000, flag == 1);
			break;
		}
		
		case 0x03:
			// Bits 1, 0 and 2 of byte 3 are passed in that order.
			Type1Xp1Data.WCCanbusRightAndLeft360View(packData[start + 3] >> 1 & 1, packData[start + 3] >> 0 & 1, packData[start + 3] >> 2 & 1);
			HandlerCanbus.update(1031, new int[]{(packData[start+4] & 0xff)});
			HandlerCanbus.HandguijNew5(packData[start+5], 0, 128, true, 128);
			
			// Each radar byte packs four 2-bit readings: bits 0-1 left, 2-3 middle-left, 6-7
			// middle-right and 4-5 right, so middle-right comes from the top bits. The & 0x03 mask
			// keeps each result at 0 to 3 even though the byte is sign-extended.
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance50(packData[start+6]>>0 &0x03));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance50(packData[start+6] >>2 &0x03));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance50(packData[start+6] >>6 &0x03));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance50(packData[start+6] >>4 &0x03));
			
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance50(packData[start+7]>>0 &0x03));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance50(packData[start+7] >>2 &0x03));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance50(packData[start+7] >>6 &0x03));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance50(packData[start+7] >>4 &0x03));
			break;
		default: {
			break;
		}
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		
	}

	@Override
	public void out() {
		
	}
}
