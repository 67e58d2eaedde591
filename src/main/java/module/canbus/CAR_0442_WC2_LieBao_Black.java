/*
 * Handles a small set of frames for this car: the outside temperature, a version string and four
 * rear radar levels. Nothing is sent back or ticked, and in() advertises only the
 * outside-temperature feature.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.main.HandlerMain;

public class CAR_0442_WC2_LieBao_Black extends CanbusBase {

	
	public void onHandle(byte[] carData, int dataOff, int length) {
		switch (carData[dataOff+1]) {
		case (byte) 0x73: {
			// When bit 7 of byte 8 is set, the low 7 bits times 10 plus 600 are sent; when it is
			// clear, 0 is sent.
			if((carData[dataOff+8]&0x80)==0)
				HandlerMain.tempOut(0);
			else{
				int TempOut = (carData[dataOff+8]&0x7F); 
				TempOut = TempOut * 10 + 600;
				HandlerMain.tempOut(TempOut ); 
			}
			break;
		}
		case (byte) 0xF0:
			// The version text is every byte after the type byte, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(carData, dataOff+2, length-2));
			break;
		case (byte) 0x72:
			int RadarRl = CarGetRadarDistance(carData[dataOff+8]&0xFF);
			int RadarRml = CarGetRadarDistance(carData[dataOff+9]&0xFF);
			int RadarRmr = CarGetRadarDistance(carData[dataOff+10]&0xFF);
			int RadarRr = CarGetRadarDistance(carData[dataOff+11]&0xFF);
			HandlerMain.radarRl(RadarRl);
			HandlerMain.radarRml(RadarRml);
			HandlerMain.radarRmr(RadarRmr);
			HandlerMain.radarRr(RadarRr);
			break;
		}

	}
	
	// maps a raw 0-255 radar value to a distance level; above 10 becomes 15
	static int CarGetRadarDistance(int uTmp)
	{
		int uRetDis = 0;
		uTmp /=12;
		if(uTmp > 10)
			uTmp = 15;
		uRetDis = uTmp;
		return uRetDis;
	}


	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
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
	public void register(IModuleCallback cb, int cmdCode, int moduleCode) throws RemoteException {
		
	}

}
