/*
 * Decodes parking radar, door, HandguijNew5 and version frames for one vehicle variant. Front
 * radar frames share the last raw readings, radarnum and the CONTROL_CAR_RADAR tick with
 * Type1Xp1Data, so a change in the front values can turn the radar display on while the host is
 * not reversing. ACC-on handling also comes from Type1Xp1Data: in() registers its listener, and
 * out() removes the listener and its tick task.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_ZH_Toyota_PREVIA extends CanbusBase {

	/**
	 * register replays only codes 0 to 6; the door codes 1 to 5 written below fall within it.
	 */
	public static final int U_CNT_MAX      = 7;
	
	@Override
	public void onHandle(byte[] packData, int start, int size) {
		switch (packData[start]) {
		case 0x22:
			// Rear radar bytes 2 to 5 are left, middle-left, middle-right and right, each
			// converted by CarGetRadarDistance51.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance51(packData[start+2]&0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance51(packData[start+3]&0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance51(packData[start+4]&0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance51(packData[start+5]&0xff));
			break;
		case 0x23:
		{
			int FL,FML,FMR,FR;
			FL = packData[start+2]&0xff;
			FML = packData[start+3]&0xff;
			FMR = packData[start+4]&0xff;
			FR = packData[start+5]&0xff;
			
			// All four front readings at 0 send radar(0). Otherwise radar(1), radarnum = 4 and the
			// tick start only when a reading differs from the last frame and sHostBackcar is 0, so
			// repeating the same nonzero frame does not start them again.
			if(FL==0&&FML==0&&FMR==0&&FR==0)
			{
				HandlerMain.radar(0);
			}
			else 
			if((Type1Xp1Data.RadarFl!=FL||Type1Xp1Data.RadarFml!=FML||Type1Xp1Data.RadarFmr!=FMR||Type1Xp1Data.RadarFr!=FR)&&DataMain.sHostBackcar==0)
			{
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum=4;
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			
			// Stored after the comparison so the next frame is compared against this one; this
			// also happens for the all-zero frame.
			Type1Xp1Data.RadarFl = FL;
			Type1Xp1Data.RadarFml = FML;
			Type1Xp1Data.RadarFmr = FMR;
			Type1Xp1Data.RadarFr = FR;
			
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance51(packData[start+2]&0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance51(packData[start+3]&0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance51(packData[start+4]&0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance51(packData[start+5]&0xff));
			break;
		}
		case 0x24:
			// Left sign-extended, but each single-bit extraction below still reads the original
			// bit.
			int db0 = packData[start+2];
			// Bits 6 and 7 swap between codes 1 and 2 by driver side; bits 4, 5 and 3 go to codes
			// 3, 4 and 5.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{(db0 >> 6)&0x01});
				HandlerCanbus.update(2, new int[]{(db0 >> 7)&0x01});
			} else {
				HandlerCanbus.update(1, new int[]{(db0 >> 7)&0x01});
				HandlerCanbus.update(2, new int[]{(db0 >> 6)&0x01});
			}
			HandlerCanbus.update(3, new int[]{(db0 >> 4)&0x01});
			HandlerCanbus.update(4, new int[]{(db0 >> 5)&0x01});
			HandlerCanbus.update(5, new int[]{(db0 >> 3)&0x01});
			break;
		case 0x29:
			HandlerCanbus.HandguijNew5(packData[start+2], 0, 128, true, 24);
			break;
		case 0x30:
			// Version text is every byte after the two header bytes, decoded with the platform
			// default charset.
			String ver = new String(packData, start + 2, size - 2);
			HandlerCanbus.canbusVer(ver);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistParonama = 0;
	}
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		
	}
	@Override
	public void register(IModuleCallback callback, int updateCode, int calbackBytes) throws RemoteException {
		if(updateCode >= 0 && updateCode < U_CNT_MAX){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}

}
