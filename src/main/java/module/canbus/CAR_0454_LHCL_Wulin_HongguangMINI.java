/*
 * Decodes two frame types for this car. Frame 0x42 supplies one rear radar byte that drives all
 * four rear sensors, plus two bytes passed to HandguijNew, and frame 0x7F carries version text.
 * in() and out() hook and unhook the ACC tick kept in Type1Xp1Data and switch off the door, air
 * and outside-temperature displays. Commands, queries and callback registration do nothing.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

public class CAR_0454_LHCL_Wulin_HongguangMINI extends CanbusBase {
	@Override
	public void onHandle(byte[] data, int start, int length) {
		
	
switch(data[start]){
	case 0x42:
		// Byte 14 is copied to all four rear positions.
		HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[start+14] & 0xFF));
		HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(data[start+14] & 0xFF));
		HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(data[start+14] & 0xFF));
		HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[start+14] & 0xFF));

		// Bytes 15 and 16 are passed as signed bytes, so values above 0x7F arrive negative.
		int Temp63i = data[start+15], Temp63j = data[start+16];
		HandlerCanbus.HandguijNew(Temp63i,Temp63j, true,8600);

		break;

		case 0x7F:
			HandlerCanbus.canbusVer(new String(data, start+2, length - 2));
			break;
		}
	}
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CANBUS_INFO.mAppShow=null;     // 关闭
		//车门开关显示
		CANBUS_INFO.mExistDoor = 0;
		//空调开关显示
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
		
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
	}

}
