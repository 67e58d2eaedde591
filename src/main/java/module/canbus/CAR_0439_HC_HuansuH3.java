/*
 * Decodes frames from the car's CAN interface into key events, radar levels, door state and
 * steering angle. onHandle dispatches on the unsigned first byte and reads the payload from
 * start+2. ACC-on handling uses the shared Type1Xp1Data.mAccOnOff and CONTROL_CAR_ACCON, hooked in
 * by in() and removed by out(). cmd does nothing and get returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_HC_HuansuH3 extends CanbusBase {
	/**
	 * register() answers only codes 0 to 6.
	 */
	public static final int U_CNT_MAX = 7;
	
	int CanKey=0;
	/**
	 * Row index of the last pressed key, or 0xff with none pending; a release uses this row
	 * whatever code it carries.
	 */
	int TemCanKey = 0xff;
	
	/**
	 * Rows map a key code from frame 0x21 to the key for HandlerAnalysis.keyEvent, e.g. 9 gives
	 * 30.
	 */
	int [][] KeyCanKeyTable ={
		{1,7},
		{2,8},
		{3,4},
		{4,3},
		{5,13},
		{6,5},
		{7,29},
		{8,31},
		{9,30},//声音
	};
	
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]&0xff) {
		case 0x21:
			int publicKey = data[start+2]&0xff;
			int publicState = data[start+3]&0xff;
			CanKey = publicKey;
			int i=0;
			for(i=0;i < KeyCanKeyTable.length;i++){
				if(CanKey == KeyCanKeyTable[i][0]){
					if(CanKey != 0){
						TemCanKey = i;
					}
					break;
				}
			}
			// A press sends keyEvent(key, 0) only when the code was found; a release sends
			// keyEvent(key, 1) for the remembered row and clears it. TemCanKey changes only on a
			// match with a nonzero code.
			if (publicState == 1) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
				break;
			} else if (publicState == 0) {
				if (TemCanKey<KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			break;
		case 0x22:
			int radar_rl=data[start+2]&0xff;
			int radar_rml=data[start+3]&0xff;
			int radar_rmr=data[start+4]&0xff;
			int radar_rr=data[start+5]&0xff;
			
			// Distances here come from Type1Xp1Data.CarGetRadarDistance21.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance21(radar_rl));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance21(radar_rml));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance21(radar_rmr));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance21(radar_rr));
			
			break;
		case 0x23:
			int radar_fl=data[start+2]&0xff;
			int radar_fml=data[start+3]&0xff;
			int radar_fmr=data[start+4]&0xff;
			int radar_fr=data[start+5]&0xff;
			// If all four are zero, sends radar(0); a change while DataMain.sHostBackcar is 0
			// sends radar(1) and starts the radar tick. The values are then stored in Type1Xp1Data
			// for the next comparison.
			if ((radar_fl == 0) &&
					(radar_fml == 0) &&
					(radar_fmr == 0) &&
					(radar_fr == 0)) {
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl!=radar_fl)||(Type1Xp1Data.RadarFml!=radar_fml)||(Type1Xp1Data.RadarFmr!=radar_fmr)||(Type1Xp1Data.RadarFr!=radar_fr)) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			Type1Xp1Data.RadarFl = radar_fl;
			Type1Xp1Data.RadarFml = radar_fml;
			Type1Xp1Data.RadarFmr = radar_fmr;
			Type1Xp1Data.RadarFr = radar_fr;
			
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance21(radar_fl));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance21(radar_fml));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance21(radar_fmr));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance21(radar_fr));
			break;
		
		case 0x28:
			//门
			int door = data[start+2]&0xff;
			
			// Bit 7 is the right front door and bit 6 the left, swapped when
			// DataCanbus.sDriverOnRight is nonzero; bits 5 and 4 are the right and left rear
			// doors.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, ((door >> 7) & 0x01));//右前门
				HandlerCanbus.update(1, ((door >> 6) & 0x01));//左前门
			} else {
				HandlerCanbus.update(2, ((door >> 6) & 0x01));//右前门
				HandlerCanbus.update(1, ((door >> 7) & 0x01));//左前门
			}
			HandlerCanbus.update(4, ((door >> 5) & 0x01));//右后门
			HandlerCanbus.update(3, ((door >> 4) & 0x01));//左后门
			
			HandlerCanbus.update(0, ((door >> 2) & 0x01));//引擎盖
			HandlerCanbus.update(5, ((door >> 3) & 0x01));//后门
			break;
			
		case 0x30:
			// Raw bytes 2 and 3 go unmasked to HandguijNew4 with false and 540.
			HandlerCanbus.HandguijNew4(data[start+2], data[start+3], false, 540);
			break;
			
		case 0x7f://版本
			// After reading the version text, answers the MCU with command 0x8f and bytes 1, 0.
			HandlerCanbus.canbusVer(new String(data, start+2, length - 2));
			ToolkitDev.writeMcu(0xE3, 0x8f, 2, 1, 0);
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
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        // Also stops an ACC-on tick that may still be running.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
		
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Codes outside 0 to 6 are ignored; valid ones get the current DataCanbus.DATA value.
		if (updateCode>=0 && updateCode<U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] {DataCanbus.DATA[updateCode]});
    	}
	}

}
