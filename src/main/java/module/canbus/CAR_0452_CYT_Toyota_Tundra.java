/*
 * Decodes frames from the vehicle bus adapter and pushes the decoded values into shared state.
 * onHandle switches on the type byte at start_index and reads the payload from start_index+2
 * onward. Radar and outside temperature go to HandlerMain. Steering angle, door bits, climate
 * slots and the version text go to HandlerCanbus, and register replays the stored slot values to
 * newly added callbacks. cmd sends a command to the MCU, alternating one byte between calls by way
 * of the cmdindex state.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_CYT_Toyota_Tundra extends CanbusBase {
	/**
	 * register only replays keys 0..97.
	 */
	public static final int U_CNT_MAX = 98;
	/**
	 * Always 0 or 1 after each cmd call, so it picks cmdid[0] and cmdid[1] in turn.
	 */
	int cmdindex=0;
	int cmdid[]={(0x22&0xff),0xcc};
	/**
	 * Each case reads fixed offsets, so a frame of that type must hold bytes up to the highest
	 * offset it reads: start_index+9 for 0x03 and 0x55, and start_index+7 for 0x57.
	 */
	public void onHandle(byte arr_byte[], int start_index, int data_len) {
		switch (arr_byte[start_index]) {
		
		
			case 0x03://雷达
			{
				int frontLeft = arr_byte[(start_index + 2)] & 0xFF;
				int frontMidLeft = (arr_byte[3 + start_index] & 0xFF);
				int frontMidRight = (arr_byte[4 + start_index] & 0xFF);
				int frontRight = (arr_byte[5 + start_index] & 0xFF);

				
				// All four front sensors at zero hides the radar. Otherwise the radar is shown,
				// and CONTROL_CAR_RADAR is registered through add1STick, only when a front value
				// differs from the cached frame and DataMain.sHostBackcar is 0. Unchanged nonzero
				// readings do not re-trigger it.
				if ((0 == frontLeft) && (0 == frontMidLeft) && (0 == frontMidRight) && (0 == frontRight)) {
					HandlerMain.radar(0);
				} else if (((Type1Xp1Data.RadarFl != frontLeft) || (Type1Xp1Data.RadarFml != frontMidLeft) || (Type1Xp1Data.RadarFmr != frontMidRight) || (Type1Xp1Data.RadarFr != frontRight)) && (0 == DataMain.sHostBackcar)) {
					
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
				// The cache is overwritten after the comparison on every frame, so the next frame
				// is compared against this one.
				Type1Xp1Data.RadarFl = frontLeft;
				Type1Xp1Data.RadarFml = frontMidLeft;
				Type1Xp1Data.RadarFmr = frontMidRight;
				Type1Xp1Data.RadarFr = frontRight;



				// 雷达前左距离
		        int distFl = arr_byte[(start_index + 2)] & 0xFF;
		        // Every one of the eight sensor bytes, front and rear, is converted by
		        // CarGetRadarDistance24 before being handed on. The front bytes are the same
		        // offsets already read above.
		        HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance24(distFl));
		        // 雷达前中左距离
		        int distFml = (arr_byte[3 + start_index] & 0xFF);
		        HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance24(distFml));
		        // 雷达前中右距离
		        int distFmr = (arr_byte[4 + start_index] & 0xFF);
		        HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance24(distFmr));
		        // 雷达前右距离
		        int distFr = (arr_byte[5 + start_index] & 0xFF);
		        HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance24(distFr));
		        // 雷达后左距离
		        int distRl = (arr_byte[6 + start_index] & 0xFF);
		        HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance24(distRl));
		        // 雷达后中左距离
		        int distRml = (arr_byte[7 + start_index] & 0xFF);
		        HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance24(distRml));
		        // 雷达后中右距离
		        int distRmr = (arr_byte[8 + start_index] & 0xFF);
		        HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance24(distRmr));
		        // 雷达后右距离
		        int distRr = (arr_byte[9 + start_index] & 0xFF);
		        HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance24(distRr));

				break;
			}
			case 0x29://轨迹
			{
				// The two raw angle bytes are passed unmasked, with the fixed arguments false and
				// 380, to HandguijNew3.
				byte angleByte0 = arr_byte[start_index + 2];
				byte angleByte1 = arr_byte[start_index + 3];
				HandlerCanbus.HandguijNew3(angleByte0, angleByte1, false, 380);
				break;
			}
			case 0x24://门
				//车门
				int idriver120 = (arr_byte[start_index + 2]&0x00FF);

				boolean BEltDriver = (((idriver120>>0)&0x1) == 1);
				boolean BEltPassTemp= (((idriver120>>1)&0x1) == 1);
				
				boolean  BAltBuckleTemp= (((idriver120>>3)&0x1) == 1);
				boolean  BCltBuckleTemp= (((idriver120>>2)&0x1) == 1);
				

				boolean  BDoorDriverTemp= (((idriver120>>4)&0x1) == 1);
				boolean  BTrunkTemp= (((idriver120>>5)&0x1) == 1);

				// A nonzero sDriverOnRight swaps which of slots 1 and 2 receives bit 0 versus bit
				// 1.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1,new int[]{BEltDriver?1:0});
					HandlerCanbus.update(2,new int[]{BEltPassTemp?1:0});
				} else {
					HandlerCanbus.update(1,new int[]{BEltPassTemp?1:0});
					HandlerCanbus.update(2,new int[]{BEltDriver?1:0});
				}
				HandlerCanbus.update(4,new int[]{BAltBuckleTemp?1:0});//BAltBuckleTemp
				HandlerCanbus.update(3,new int[]{BCltBuckleTemp?1:0});//BCltBuckleTemp
				
			
				
				HandlerCanbus.update(5,new int[]{BDoorDriverTemp?1:0});
				
				HandlerCanbus.update(0,new int[]{BTrunkTemp?1:0});
				
				break;

			case 0x55://空调
			
				boolean cfgTuTemp=false;
				// When the reversetemp property is true, byte +2 feeds slot 28 and byte +3 feeds
				// slot 27; otherwise the reverse. The same mapping applies to both bytes: 0x24
				// becomes -2, 0x40 becomes -3, below 10 becomes -1, and anything else passes raw.
				// The equality tests must come first because 36 and 64 would otherwise pass raw.
				// For example, 0x16 gives 22 and 0x05 gives -1.
				cfgTuTemp= SystemProperties.getBoolean("persist.fyt.reversetemp",cfgTuTemp);
				if(cfgTuTemp){
					int appTempLeft0=(arr_byte[start_index + 2]) & 0xff;
					if(appTempLeft0 == 0x24){
						HandlerCanbus.update(28,new int[]{-2});
					}else if(appTempLeft0 == 0x40){
						HandlerCanbus.update(28,new int[]{-3});
					}else if(appTempLeft0<10){
						HandlerCanbus.update(28,new int[]{-1});
					}else{
						HandlerCanbus.update(28,new int[]{appTempLeft0});
					}
					
					int appTempRigh1=(arr_byte[start_index + 3]) & 0xff;
					if(appTempRigh1 == 0x24){
						HandlerCanbus.update(27,new int[]{-2});
					}else if(appTempRigh1 == 0x40){
						HandlerCanbus.update(27,new int[]{-3});
					}else if(appTempRigh1<10){
						HandlerCanbus.update(27,new int[]{-1});
					}else{
						HandlerCanbus.update(27,new int[]{appTempRigh1});
					}
				}else{
					int appTempLeft0=(arr_byte[start_index + 2]) & 0xff;
					if(appTempLeft0 == 0x24){
						HandlerCanbus.update(27,new int[]{-2});
					}else if(appTempLeft0 == 0x40){
						HandlerCanbus.update(27,new int[]{-3});
					}else if(appTempLeft0<10){
						HandlerCanbus.update(27,new int[]{-1});
					}else{
						HandlerCanbus.update(27,new int[]{appTempLeft0});
					}
					
					int appTempRigh1=(arr_byte[start_index + 3]) & 0xff;
					if(appTempRigh1 == 0x24){
						HandlerCanbus.update(28,new int[]{-2});
					}else if(appTempRigh1 == 0x40){
						HandlerCanbus.update(28,new int[]{-3});
					}else if(appTempRigh1<10){
						HandlerCanbus.update(28,new int[]{-1});
					}else{
						HandlerCanbus.update(28,new int[]{appTempRigh1});
					}
				}
				
				//风量和模式
				int ACMode=(arr_byte[start_index + 4] >> 0 & 0x0F);
				HandlerCanbus.update(21, new int[]{ACMode});
				int FludModeING=0;
				int FludModeC=0;
				int FludModeR=0;
				// The high nibble of byte +4 selects which of slots 18 (ING), 19 (R) and 20 (C)
				// are set: 1 gives R, 2 gives C and R, 3 gives C, 4 gives ING and C, 6 gives ING.
				// Any other value clears all three.
				switch((arr_byte[start_index + 4] >> 4 & 0x0F)){
				
				case 1:
					FludModeR = 1;
					break;
				case 2:
					FludModeC =1;
					FludModeR = 1;
					break;
				case 3:
					FludModeC =1;
					break;
				case 4:
					FludModeING = 1;
					FludModeC = 1;
					break;
				case 6:
					FludModeING = 1;
					break;
				}
				HandlerCanbus.update(18, new int[]{FludModeING});
				HandlerCanbus.update(19, new int[]{FludModeR});
				HandlerCanbus.update(20, new int[]{FludModeC});
				
				// Byte +5 packs four 2-bit fields, bits 0-1, 4-5, 2-3 and 6-7, into slots 29 to
				// 32. The mask removes sign-extension, so each value is 0..3.
				HandlerCanbus.update(29,new int[]{(arr_byte[start_index + 5] >> 0 & 0x03)});
				HandlerCanbus.update(30,new int[]{(arr_byte[start_index + 5] >> 4 & 0x03)});
				HandlerCanbus.update(31,new int[]{(arr_byte[start_index + 5] >> 2 & 0x03)});
				HandlerCanbus.update(32,new int[]{(arr_byte[start_index + 5] >> 6 & 0x03)});
				HandlerCanbus.update(13,new int[]{(arr_byte[start_index + 6] >> 0 & 0x01)});//AUTO
				HandlerCanbus.update(11,new int[]{(arr_byte[start_index + 6] >> 1 & 0x01)});//AC
				HandlerCanbus.update(14,new int[]{(arr_byte[start_index + 6] >> 2 & 0x01)});//CYCLE
				HandlerCanbus.update(65,new int[]{(arr_byte[start_index + 6] >> 5 & 0x01)});//MAX
				HandlerCanbus.update(16,new int[]{(arr_byte[start_index + 6] >> 6 & 0x01)});//FRONT
				HandlerCanbus.update(12,new int[]{(arr_byte[start_index + 7] >> 0 & 0x03)});//风量
				
				// 0xff sends 0. Any other value v sends 10*v+600; for example, 0x0A sends 700.
				int  caroutside_temperature=(arr_byte[start_index + 9])&0xff;//车外温度

				if(caroutside_temperature == 0xff){
					HandlerMain.tempOut(0);
				}else{
					HandlerMain.tempOut(10*caroutside_temperature +600);
				}
				break;

			case 0x57:
				// Builds underscore-joined text from bytes +2..+7. Known codes become names;
				// unknown ones become "Null" followed by the signed byte value. The year is the
				// signed byte plus 2000. For example, 02 06 12 01 03 05 gives
				// "Toyota_Tundra_2018_1_3_V5".
				String Canver="";
				if(arr_byte[start_index + 2]==2){
					Canver = Canver + "Toyota_";
				}else{
					Canver = Canver + "Null";
					Canver = Canver + arr_byte[start_index + 2];
					Canver = Canver + "_";
				}
						
				if(arr_byte[start_index + 3]==6){
					Canver = Canver + "Tundra_";
				}else{
					Canver = Canver + "Null";
					Canver = Canver + arr_byte[start_index + 3];
					Canver = Canver + "_";
				}
				
				int year = (arr_byte[start_index + 4])+2000;
				Canver = Canver + year;
				Canver = Canver + "_";
				Canver = Canver + arr_byte[start_index + 5];
				Canver = Canver + "_";
				Canver = Canver + arr_byte[start_index + 6];
				Canver = Canver + "_";
				Canver = Canver + "V" + arr_byte[start_index + 7];
				HandlerCanbus.canbusVer(Canver);
					break;
			default:
				break;
		}
	}

	@Override
	public void in() {

 
		// Declares what the UI can show for this car: doors, air and outside temperature present,
		// air control absent.
		CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus",
		};
		
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
	}

	@Override
	public void out() {
		
		
	
	}

	@Override
	public void cmd(int cmdCode, int[] intArray, float[] floatArray,
			String[] stringArray) {
		// Code 0 needs a non-empty intArray. Three identical writes are sent, with trailing byte 1
		// for id 0xd5 or 2 for id 0xd6. Any other id sends nothing, but cmdindex still toggles.
		// For example, successive calls carry 0x22, then 0xcc, then 0x22.
		switch (cmdCode) {
			case 0:
				if (intArray != null && intArray.length > 0) {
					
					if(DataCanbus.sCanbusId_H == 0xd5){
						ToolkitDev.writeMcu(0xE3,0x33,5,intArray[0],cmdid[cmdindex%2],0x25,1,0xAA);
						ToolkitDev.writeMcu(0xE3,0x33,5,intArray[0],cmdid[cmdindex%2],0x25,1,0xAA);
						ToolkitDev.writeMcu(0xE3,0x33,5,intArray[0],cmdid[cmdindex%2],0x25,1,0xAA);
					}else if(DataCanbus.sCanbusId_H == 0xd6){
						ToolkitDev.writeMcu(0xE3,0x33,5,intArray[0],cmdid[cmdindex%2],0x25,2,0xAA);
						ToolkitDev.writeMcu(0xE3,0x33,5,intArray[0],cmdid[cmdindex%2],0x25,2,0xAA);
						ToolkitDev.writeMcu(0xE3,0x33,5,intArray[0],cmdid[cmdindex%2],0x25,2,0xAA);
					}
					cmdindex++;
					cmdindex=(cmdindex%2);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int cmdCode, int[] intArray, float[] floatArray,
			String[] stringArray) throws RemoteException {
		// No query is supported; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int key, int updateCode) throws RemoteException {
		// Gives a newly registered callback the current stored value for its key straight away.
		// Keys outside 0..U_CNT_MAX-1 get nothing.
		if (key >= 0 && key < U_CNT_MAX) {
			ModuleCallbackList.update(cb, key, new int[] { DataCanbus.DATA[key] });
		}
	}
}
