/*
 * Decodes key, volume-knob and climate frames from a car CAN adapter, dispatching on the second
 * frame byte. Frame 0x22 turns the key byte into press and release events through KeyCanKeyTable.
 * It also passes the knob counter to CarVolumeProc, which compares it with the last seen value to
 * issue single volume up or down steps. Frame 0x73 publishes climate flags, temperatures and link
 * status. Key and knob state persist in fields between frames, and in() only sets capability
 * flags.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0207_SBD_WC1_ChangChengC30 extends CanbusBase {
		public static final int U_CNT_MAX = 98;
		int CanKey = 0;
		int TemCanKey = 255;
		/**
		 * Rows map the raw key byte, used here without extra bits, to a keyEvent code; several
		 * rows share a code, such as 38 and 44 both giving 55.
		 */
		int KeyCanKeyTable[][] = new int[][]{//key can
				{1,7},
				{2, 8},				
				{3, 4},
				{4, 3},
				{7, 2},
				{9, 18},
				{10, 26},				
				{17, 40},
				{18, 41},				
				{19, 42},
				{20, 43},
				{21, 44},
				{22, 45},
				{32, 1},
				{33, 28},
				{34, 27},				
				{37, 21},
				{38, 55},
				{39, 12},
				{40, 2},
				{43, 39},				
				{44, 55},
				{45, 38},
				{46, 11},

		};
	/**
	 * Holds the knob counter from the current frame, its previous value, and the pending step: 1
	 * for up, 2 for down, 0 once a step was sent. NumRight starts at 255 so that nothing fires
	 * until the counter changes.
	 */
	int CarVolmeTurboValues; 
	int CarVolmeTurboValuesPre; 
	int CarVolmeTurboValuesNumRight = 255; 

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch(data[start + 1]){
		case (byte) 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				// A nonzero byte presses the matched row, while zero releases the row stored in
				// TemCanKey and then resets it to 255. An unmatched byte leaves i at the table
				// length and sends nothing.
				CanKey = data[start + 2] & 0xFF;
				int i = 0;
				int tmp = KeyCanKeyTable.length;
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
					if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
			
				//音量
				CarVolumeProc(data[start + 3] & 0xFF);
			}
			break;
		case (byte) 0x73:
			byte B2 = data[start + 2];
			byte B3 = data[start + 3];
			byte B6 = data[start + 6];
			byte B7 = data[start + 7];
			HandlerCanbus.update(10, new int[]{(B2 >> 6) & 0x01});//rearDefrostOn	
			// Here acOn is a two-bit field, bits 5 and 4 of byte 2, so it can carry 0 to 3.
			HandlerCanbus.update(12, new int[]{(B2 >> 4) & 0x03});//acOn	
	
			HandlerCanbus.update(11, new int[]{(B3 >> 6) & 0x01});//windowOn	
			HandlerCanbus.update(16, new int[]{(B3 >> 5) & 0x01});//cycleOn	
			HandlerCanbus.update(65, new int[]{(B3 >> 4) & 0x01});//frontDefrostOnoff
		
			byte dat_l = data[start + 4];
			byte dat_r = data[start + 5];
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				dat_l = data[start + 5];
				dat_r = data[start + 4];
            }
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
				// Raw values from 2 upward map in steps of 2 starting at 18, so raw 2 gives 18 and
				// raw 5 gives 24. Raw 0, 1 and 255 become the markers -1, -2 and -3.
				int left = 18 + ((dat_l & 0xFF) - 2)*2;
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
					int right = 18 + ((dat_r & 0xFF) - 2)*2;
					HandlerCanbus.update(28, new int[]{right});
					break;
			}

			HandlerCanbus.update(20, new int[]{(B6 >> 6) & 0x01});//bluetoothpower	MOSTBLUETOOTHPOWER
			HandlerCanbus.update(19, new int[]{(B6 >> 5) & 0x01});//radioLink	MOSTRADIOLINK
			HandlerCanbus.update(18, new int[]{(B6 >> 4) & 0x01});//wirelessLink
			HandlerCanbus.update(21, new int[]{(B6 >> 0) & 0x0f});//bluetoothsig MOSTBLUETOOTHSIG
																	
			HandlerCanbus.update(24, new int[]{(B7 >> 6) & 0x01});//radioPower	MOSTRADIOPOWER
			HandlerCanbus.update(23, new int[]{(B7 >> 5) & 0x01});//radioLink	MOSTRADIOLINK
			HandlerCanbus.update(22, new int[]{(B7 >> 4) & 0x01});//wirelessLink	MOSTRADIOLINK
			HandlerCanbus.update(25, new int[]{(B7 >> 0) & 0x0f});// MOSTRADIOLINK
			break;
		}
	}
	
	/**
	 * Turns a change of the knob counter into exactly one volume step, whatever the size of the
	 * change: previous 10 and new 13 gives one step up. A move from 0 to 255 counts as a step down
	 * and 255 to 0 as a step up, treating both as wrap-around. Since the previous value starts at
	 * 0, a first frame with a nonzero counter already triggers a step.
	 */
	void CarVolumeProc(int value){
		CarVolmeTurboValues = value;
		if (CarVolmeTurboValuesPre != CarVolmeTurboValues) 
		{		
			if ((CarVolmeTurboValuesPre == 0) && (CarVolmeTurboValues== 255)) 
			{			
				CarVolmeTurboValuesNumRight= 2;
			} 
			else if ((CarVolmeTurboValuesPre == 255)&& (CarVolmeTurboValues == 0))
			{					
				CarVolmeTurboValuesNumRight= 1;
			} 
			else if (CarVolmeTurboValuesPre < CarVolmeTurboValues) 
			{			
				CarVolmeTurboValuesNumRight= 1;
			}
			else if (CarVolmeTurboValuesPre > CarVolmeTurboValues) 
			{
				CarVolmeTurboValuesNumRight= 2;
			}		
			CarVolmeTurboValuesPre= CarVolmeTurboValues;		
		}
		
		
		// The pending step is reset to 0 after sending, so an unchanged counter in later frames
		// sends nothing.
		if(CarVolmeTurboValuesNumRight== 1)//vol_add  
		{
			HandlerMain.mcuKeyVolUp();
			CarVolmeTurboValuesNumRight= 0;
		}	
		else if(CarVolmeTurboValuesNumRight== 2)//vol_dec   
		{
			HandlerMain.mcuKeyVolDown();		
			CarVolmeTurboValuesNumRight= 0;
		}
	}
	@Override
	public void in() {
		// This adapter reports air data only. No second-tick task is registered, so out() has
		// nothing to undo.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints,float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints,float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
