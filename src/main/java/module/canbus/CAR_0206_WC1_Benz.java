/*
 * Decodes frames from a car CAN adapter and, on a timer, sends a source display frame back to the
 * MCU. onHandle dispatches on the second frame byte. Key frames are matched against KeyCanKeyTable
 * and turned into press and release key events. Radar, climate, link and disc-status bits go to
 * HandlerMain and HandlerCanbus, and a version frame goes to canbusVer. Key handling keeps the
 * last matched table index between frames so that a later all-zero key byte can release it; in()
 * registers the display Runnable only when analysis is done by the server, and out() removes it.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;

import util.ModuleCallbackList;

public class CAR_0206_WC1_Benz extends CanbusBase {
	/**
	 * Exclusive upper bound on the update codes that register() answers from DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	int CanKey2 = 0;
	/**
	 * Table index of the key last reported on a 0x72 frame; 255 means no key is waiting for
	 * release. TemCanKey2 plays the same role for 0x74 frames.
	 */
	int TemCanKey = 255;
	int TemCanKey2 = 255;
	/**
	 * Each row maps a received key byte to the code passed to HandlerAnalysis.keyEvent, and rows
	 * holding -1 are still matched and forwarded as -1. Lookup is linear and the first matching
	 * row wins.
	 */
	int KeyCanKeyTable[][] = new int[][]{
			{129,7},//MODE
			{130,8},//MUTE
			{131, 12},//power
			{133, 18},//navi
			{134, 26},//music
			{141, 34},//phone accept
			{142, 35},//phone hand off
			{143, 29},//home
			{144,6},
			{150, 32},//little board
			{151, 33},//little board
			{152, 13},
			{0x1,-1},
			{0x2,-1},
			{0x3,-1},
			{0x4,-1},
			{0x5,-1},
			{0x6,-1},
			{0x7,-1},
			{0x8,-1},
			{0x9,29},
			{0xa,-1},
			{0xb,6},
	};
	/**
	 * Wraps CarDisNormal so it can be added to and removed from the second-tick list by in() and
	 * out(); both calls must use this same instance.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			CarDisNormal();
		}
	};
	
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch(data[start + 1]){
		case (byte) 0x72:
			if (DataCanbus.isAnalysisByServer()) {
				HandlerCanbus.HandguijNew8(data[start + 6] & 0xFF, data[start + 7] & 0xFF, 0x8C);

				// A nonzero key byte gets bit 7 set before lookup, so in this frame only rows 129
				// and up can match. For example, byte 0x03 or 0x83 both become 131, which is row 2
				// and key code 12. Zero stays zero and means release.
				CanKey = data[start + 4] & 0xFF;
				if (CanKey != 0x0) {
					CanKey |= 0x80;
				}
				
				int i = 0;
				int tmp = KeyCanKeyTable.length;
				// When no row matches, i ends equal to the table length, which the checks below
				// use to skip the event; TemCanKey keeps its old value in that case.
				for (i = 0; i < tmp; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0x0)
							TemCanKey = i;
						break;
					}
				}
				
				
				if(CanKey != 0x0){
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}else{
					// Release uses the stored index rather than the current byte because the
					// release frame carries zero; clearing it afterwards makes a second zero frame
					// send nothing.
					if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
				
				
				// Bytes 8 to 15 go, in the order shown, to the eight radar setters, each scaled by
				// CarGetRadarDistance.
				HandlerMain.radarRl(CarGetRadarDistance(data[start + 8] & 0xFF));
				HandlerMain.radarRml(CarGetRadarDistance(data[start + 9] & 0xFF));
				HandlerMain.radarRmr(CarGetRadarDistance(data[start + 0xA] & 0xFF));
				HandlerMain.radarRr(CarGetRadarDistance(data[start + 0xB] & 0xFF));
				HandlerMain.radarFl(CarGetRadarDistance(data[start + 0xC] & 0xFF));
				HandlerMain.radarFml(CarGetRadarDistance(data[start + 0xD] & 0xFF));
				HandlerMain.radarFmr(CarGetRadarDistance(data[start + 0xE] & 0xFF));
				HandlerMain.radarFr(CarGetRadarDistance(data[start + 0xF] & 0xFF));
			}
			break;
		case (byte) 0x73:
			byte B2 = data[start + 2];
			byte B3 = data[start + 3];
			byte B6 = data[start + 6];
			byte B7 = data[start + 7];
			// Single-bit flags are pulled out of bytes 2 and 3 by shift and mask and published
			// under fixed update codes.
			HandlerCanbus.update(10, new int[]{(B2 >> 6) & 0x01});//rearDefrostOn	
			HandlerCanbus.update(12, new int[]{(B2 >> 4) & 0x01});//acOn	
			HandlerCanbus.update(13, new int[]{(B2 >> 3) & 0x01});//dualOn	
			HandlerCanbus.update(14, new int[]{(B2 >> 2) & 0x01});//atuOnoff	

			HandlerCanbus.update(11, new int[]{(B3 >> 6) & 0x01});//windowOn	
			HandlerCanbus.update(16, new int[]{(B3 >> 5) & 0x01});//cycleOn	
			HandlerCanbus.update(65, new int[]{(B3 >> 4) & 0x01});//frontDefrostOnoff	
			
			byte dat_l = data[start + 4];
			byte dat_r = data[start + 5];
            // With persist.fyt.reversetemp set, bytes 4 and 5 trade places, so codes 27 and 28
            // exchange their sources.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				dat_l = data[start + 5];
				dat_r = data[start + 4];
            }
			// Raw 0, 1 and 255 become the markers -1, -2 and -3; any other value is published as
			// the raw byte times 5, so raw 44 gives 220.
			switch(dat_l & 0xFF){
			case 0:// lo
				HandlerCanbus.update(27, new int[]{-1});
				break;
			case 1:// hi
				HandlerCanbus.update(27, new int[]{-2});
				break;
			case 255:// init
				HandlerCanbus.update(27, new int[]{-3});
				break;
				default:
					int left = (dat_l * 5);
					HandlerCanbus.update(27, new int[]{left});
					
					break;
			}
			
			switch(dat_r & 0xFF){
			case 0:// lo
				HandlerCanbus.update(28, new int[]{-1});
				break;
			case 1:// hi
				HandlerCanbus.update(28, new int[]{-2});
				break;
			case 255:// init
				HandlerCanbus.update(28, new int[]{-3});
				break;
			default:
				int right = (dat_r * 5);
				HandlerCanbus.update(28, new int[]{right});
				break;
			}

			// Bytes 6 and 7 each hold three one-bit flags in bits 6 to 4 and a 4-bit level in bits
			// 3 to 0; 0x5A gives flags 1, 0 and 1 and level 10.
			HandlerCanbus.update(20, new int[]{(B6 >> 6) & 0x01});//bluetoothpower	MOSTBLUETOOTHPOWER
			HandlerCanbus.update(19, new int[]{(B6 >> 5) & 0x01});//radioLink	MOSTRADIOLINK
			HandlerCanbus.update(18, new int[]{(B6 >> 4) & 0x01});//wirelessLink
			HandlerCanbus.update(21, new int[]{(B6 >> 0) & 0x0f});//bluetoothsig MOSTBLUETOOTHSIG
																	
			HandlerCanbus.update(24, new int[]{(B7 >> 6) & 0x01});//radioPower	MOSTRADIOPOWER
			HandlerCanbus.update(23, new int[]{(B7 >> 5) & 0x01});//radioLink	MOSTRADIOLINK
			HandlerCanbus.update(22, new int[]{(B7 >> 4) & 0x01});//wirelessLink	MOSTRADIOLINK
			HandlerCanbus.update(25, new int[]{(B7 >> 0) & 0x0f});// MOSTRADIOLINK
			
			byte back = data[start + 9]; 
			// Bits 7 and 6 of byte 9 feed codes 1 and 2, and when sDriverOnRight is nonzero the
			// two bits are swapped between those codes.
			if(DataCanbus.sDriverOnRight == 0){
				 HandlerCanbus.update(1, new int[]{(back >> 7) & 0x01});// back disc eject
				 HandlerCanbus.update(2, new int[]{(back >> 6) & 0x01});//front disc eject
			}else{
				 HandlerCanbus.update(1, new int[]{(back >> 6) & 0x01});// back disc eject
				 HandlerCanbus.update(2, new int[]{(back >> 7) & 0x01});//front disc eject
			}
			HandlerCanbus.update(3, new int[]{(back >> 5) & 0x01});//recode
			HandlerCanbus.update(4, new int[]{(back >> 4) & 0x01});//power
			HandlerCanbus.update(5, new int[]{(back >> 3) & 0x01});//scan
			HandlerCanbus.update(29, new int[]{(back >> 2) & 0x01});//random
			HandlerCanbus.update(30, new int[]{(back >> 1) & 0x01});//reply
			
			break;
		case (byte) 0x74:
			if (DataCanbus.isAnalysisByServer()) {
				CanKey2 = data[start + 2] & 0xFF;
				int i = 0;
				int tmp = KeyCanKeyTable.length;
				for (i = 0; i < tmp; i++) {
					if (CanKey2 == KeyCanKeyTable[i][0]) {
						if (CanKey2 != 0x0)
							TemCanKey2 = i;
						break;
					}
				}

				if (CanKey2 != 0x0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}else{
					if(TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 255){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
					}
					TemCanKey2 = 255;
				}
				
			}
			break;
		case (byte) 0xF0:
			// The version text is everything after the two header bytes, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;

		default:
			break;
		}
	}
	
	/**
	 * Scales a raw radar byte by 10/8 with integer division, subtracts one and caps anything above
	 * 9 at 10. Raw 4 gives 4, raw 8 gives 9, raw 9 gives 10, and raw 0 gives -1.
	 */
	static int CarGetRadarDistance(int value)
	{
	  int ret;
	  ret = 10 * value / 8 - 1;
	  if (ret > 9) ret = 10;
	  return ret;
	}
	
	/**
	 * Picks the source id for the display frame from DataMain.sAppId. Apps 11, 12 and 13 give 1, 4
	 * and 3, most other listed apps give 7, and app 0 or an unlisted app gives 0. App 1 gives 7
	 * only for the listed radio bands and app 4 only for DVD device types 1 to 3, otherwise 0.
	 * While sHostBackcar is 1 the result is forced to 0 whatever the app.
	 */
	static byte CarDisSourceIdGet(){
		byte sourceid = 0;
		
		switch(DataMain.sAppId){  
		  case 0:
				sourceid = 0;
	      break;
	    case 1:
	    	if (DataRadio.sBand - 0x10000 == 0) {
				sourceid = 7;
			} else if (1 == (DataRadio.sBand - 0x10000)) {
				sourceid = 7;
			} else if (2 == (DataRadio.sBand - 0x10000)) {
				sourceid = 7;
			} else if (DataRadio.sBand + 0 == 0) {
				sourceid = 7;
			} else if (1 == (DataRadio.sBand + 0)) {
				sourceid = 7;
			}
	      break;
	    case 2:
	    	sourceid = 7;
	      break;
	    case 3:
	    	sourceid = 7;
	      break;
	    case 4:
	    	if(DataDvd.sDeviceType == 1 ) {
	    		sourceid = 7;	       	        
	    	} else if(DataDvd.sDeviceType == 2 ) {
	    		sourceid = 7;
	    	} else if(DataDvd.sDeviceType == 3 ) { 
	    		sourceid = 7;	       	        
	       }
	      break;
	    case 5:
	    	sourceid = 7;
	      break;
	    case 6:
	    	sourceid = 7;  
	      break;
	    case 7:
	    	sourceid = 7;
	      break;
	    case 8:
	    case 10:
	    	sourceid = 7;
	      break;
	    case 11:
	    	sourceid = 1;
	      break;
	    case 12:
	    	sourceid = 4;
	      break;
	    case 13:
	    	sourceid = 3;
	      break;
	    default:
	      break;
		}
	
		if (DataMain.sHostBackcar == 1) {			
			sourceid = 0;
			
		}
		
		return sourceid;
		}
	
	static void CarDisNormal(){
		// The 15-value payload is pre-filled with 0x20; only the first three entries are then set,
		// to 13, 0xD2 and the source id.
		int Datas[]=new int[15];
		for(int i=0;i<Datas.length;i++){
			Datas[i] = 0x20;
		}
		Datas[0] = 13;
		Datas[1] = 0xD2;
		Datas[2] = CarDisSourceIdGet();
			
		// The frame is 0xE3 followed by the payload. Since the frame is one longer than the
		// payload, len stays 15 and indexes 1 to 15 are filled. The byte cast sign-extends values
		// above 127, so 0xD2 is stored as -46.
		int[] frame = new int[16];
		frame[0] = 0xe3;
		int len = Datas.length;
		if (frame.length <= Datas.length)
			len = frame.length;
		for (int k = 0; k < len; k++) {
			frame[(k + 1)] = (byte) Datas[k];
		}
		ToolkitDev.writeMcu(frame);
	}

	@Override
	public void in() {
		// Declares door and air data present and outside temperature and rotation absent. The
		// display frame is scheduled under the same server-analysis condition that gates the key
		// and radar handling in onHandle.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		if (DataCanbus.isAnalysisByServer()) {
	    	HandlerCanbus.addSecondTick(mCarDisNormal);
		}
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}

	@Override
	public void cmd(int cmdCode, int[] ints,float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints,float[] flts, String[] strs) throws RemoteException {
		// No query is supported; every getCode returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Only codes 0 to 97 are answered, each with its single current value from
		// DataCanbus.DATA; other codes are ignored without error.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
