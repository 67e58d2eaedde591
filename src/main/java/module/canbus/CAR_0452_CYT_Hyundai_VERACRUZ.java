/*
 * Decodes CAN frames into rear and front radar levels, door states, climate values, outside
 * temperature and a value passed to HandguijNew3, each chosen by the frame's first byte. For cmd
 * code 0, one frame is written to the MCU three times, and one byte alternates between two values
 * on each call. register replays the current value of any update code from 0 to 96 to a new
 * callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_CYT_Hyundai_VERACRUZ extends CanbusBase {

	public static final int U_CNT_MAX = 97;

	/**
	 * Picked by cmdindex, which cmd keeps at 0 or 1.
	 */
	int[] cmdid = { 0x22, 0xcc };
	int cmdindex = 0;

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch (data[offset]) {
		case 0x03: {
			// Here each sensor takes a full byte. Bytes 6 to 9 are the rear sensors, converted
			// through CarGetRadarDistance18.
			int radarFlValue = data[offset + 6] & 0xFF;
			int radarFmlValue = data[offset + 7] & 0xFF;
			int radarFmrValue = data[offset + 8] & 0xFF;
			int radarFrValue = data[offset+9] & 0xFF;

			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance18(radarFlValue));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance18(radarFmlValue));	
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance18(radarFmrValue));	
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance18(radarFrValue));

			// The same four variables are reused for the front sensors in bytes 2 to 5, which go
			// through the change check before they are shown.
			radarFlValue = data[offset + 2] & 0xFF;
			radarFmlValue = data[offset + 3] & 0xFF;
			radarFmrValue = data[offset + 4] & 0xFF;
			radarFrValue = data[offset+5] & 0xFF;


			// All-zero front levels send radar(0). Otherwise radar(1) and the radar tick start
			// only when a level has changed since the last frame and DataMain.sHostBackcar is 0.
			if( (radarFlValue==0)&&(radarFmlValue==0)&&(radarFmrValue==0)&&(radarFrValue==0) ){
				HandlerMain.radar(0);				
			}else if(  (Type1Xp1Data.RadarFl != radarFlValue)||(Type1Xp1Data.RadarFml != radarFmlValue)
					||(Type1Xp1Data.RadarFmr != radarFmrValue)||(Type1Xp1Data.RadarFr != radarFrValue)	   ){
				if(DataMain.sHostBackcar == 0 ){
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);				
				}
			}
			// Stored after the comparison so that the next frame is compared against this one.
			Type1Xp1Data.RadarFl = radarFlValue;
			Type1Xp1Data.RadarFml = radarFmlValue;
			Type1Xp1Data.RadarFmr = radarFmrValue;
			Type1Xp1Data.RadarFr = radarFrValue;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance18(radarFlValue));	
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance18(radarFmlValue));	
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance18(radarFmrValue));	
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance18(radarFrValue));	
		}
			break;
		case 0x24: {
			// Byte 2 bits 0 and 1 go to codes 1 and 2, unless they are swapped below. Bit 2 goes
			// to code 3, bit 3 to code 4, bit 4 to code 5 and bit 5 to code 0.
			byte carbase = (byte) (data[offset+2]&0xFF);
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { (carbase>>1) & 1 });
				HandlerCanbus.update(1, new int[] { (carbase>>0) & 1 });
			} else {
				// driver on the right: swap the two front doors
				HandlerCanbus.update(2, new int[] { (carbase>>0) & 1 });
				HandlerCanbus.update(1, new int[] { (carbase>>1) & 1 });
			}

			HandlerCanbus.update(4, new int[] { (carbase>>3) & 1 });
			HandlerCanbus.update(3, new int[] { (carbase>>2) & 1 });
			HandlerCanbus.update(5, new int[] { (carbase>>4) & 1 });
			HandlerCanbus.update(0, new int[] { (carbase>>5) & 1 });
		}
			break;
		case 0x55: {
			byte B1 = data[offset+3];
			byte B2 = data[offset+4];
			byte B4_0 = (byte) (data[offset+7] & 0xFF);
			byte B3 = data[offset+6];
			// By default byte 2 feeds code 27 and byte 3 feeds code 28, and the property below
			// swaps them.
			byte B5_0 = data[offset+2];

			// swap left and right temperature
			if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
				B5_0 = data[offset+3];
				B1 = data[offset+2];
			}
			HandlerCanbus.update(27, new int[] { B5_0 & 0xFF });
			HandlerCanbus.update(28, new int[] { B1 & 0xFF });
			HandlerCanbus.update(21, new int[] { (B2) & 15});
			HandlerCanbus.update(77, new int[] { (B2>>4) & 15});
			// The high nibble of byte 4 sets three flags for codes 18, 19 and 20. For 4 they
			// become 1, 0 and 1. Any value not listed, such as 0 or 5, clears all three.
			switch((B2>>4) & 15 ){
			case 1:
				HandlerCanbus.update(18, new int[] {0});
				HandlerCanbus.update(19, new int[] {1});
				HandlerCanbus.update(20, new int[] {0});
				break;
			case 2:
				HandlerCanbus.update(18, new int[] {0});
				HandlerCanbus.update(19, new int[] {1});
				HandlerCanbus.update(20, new int[] {1});
				break;
			case 3:
				HandlerCanbus.update(18, new int[] {0});
				HandlerCanbus.update(19, new int[] {0});
				HandlerCanbus.update(20, new int[] {1});
				break;
			case 4:
				HandlerCanbus.update(18, new int[] {1});
				HandlerCanbus.update(19, new int[] {0});
				HandlerCanbus.update(20, new int[] {1});
				break;
			case 6:
				HandlerCanbus.update(18, new int[] {1});
				HandlerCanbus.update(19, new int[] {0});
				HandlerCanbus.update(20, new int[] {0});
				break;
			default:
				HandlerCanbus.update(18, new int[] {0});
				HandlerCanbus.update(19, new int[] {0});
				HandlerCanbus.update(20, new int[] {0});
				break;
			}

			// Byte 6 bits 0, 1, 2, 5 and 6 map to codes 13, 11, 14, 65 and 16. Bits 3 and 4 are
			// not read.
			HandlerCanbus.update(13, new int[] { (B3 >> 0) & 1 });
			HandlerCanbus.update(11, new int[] { (B3 >> 1) & 1 });
			HandlerCanbus.update(14, new int[] { (B3 >> 2) & 1 });
			HandlerCanbus.update(65, new int[] { (B3 >> 5) & 1 });
			HandlerCanbus.update(16, new int[] { (B3 >> 6) & 1 });



			// Byte 7 gives a two-bit value for code 12 and bit 3 for code 38.
			HandlerCanbus.update(12, new int[] { B4_0&3 });
			HandlerCanbus.update(38, new int[] { (B4_0>>3)&1 }); 

			int tempoutvalue = (0xFF & data[offset+9]);
			// Zero is passed through as 0. Any other raw value n becomes n * 10 + 600, so n = 40
			// sends 1000.
			if (tempoutvalue == 0) {
				HandlerMain.tempOut(0);
			} else {
				tempoutvalue = ((tempoutvalue * 10) + 600);
				HandlerMain.tempOut(tempoutvalue);
			}
		}
			break;
		case 0x26:
			HandlerCanbus.HandguijNew3(data[offset + 2], data[offset + 3], false,
					380);
			break;
		}
	}

	@Override
	public void in() {
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT, and only then is the canbus app
		// listed in mAppShow.
		if (App.getInstance().getResources().getConfiguration().orientation == 1) {
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		} else {
			CANBUS_INFO.mAppShow = null;
		}
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (cmdCode) {
		case 0:
			
			// Without a value in ints, the command sends nothing and cmdindex stays the same.
			if (ints == null || ints.length <= 0) {
				break;
			}
			// sent three times, alternating between the two cmdid values per call
			ToolkitDev.writeMcu(0xe3, 0x33, 0x05, ints[0], cmdid[cmdindex % 2], 0x25, 0x00,  0xaa );
			ToolkitDev.writeMcu(0xe3, 0x33, 0x05, ints[0], cmdid[cmdindex % 2], 0x25, 0x00,  0xaa );
			ToolkitDev.writeMcu(0xe3, 0x33, 0x05, ints[0], cmdid[cmdindex % 2], 0x25, 0x00,  0xaa );

			// The first call uses 0x22, the next uses 0xcc, and the one after that uses 0x22
			// again. The modulo keeps the index at 0 or 1.
			cmdindex++;
			cmdindex %= 2;

			break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int arg2)
			throws RemoteException {
		// Each accepted code is sent as a one-element array holding DataCanbus.DATA[what].
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what,
					new int[] { DataCanbus.DATA[what] });
		}
	}
}
