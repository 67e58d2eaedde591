/*
 * Decodes CAN frames for one vehicle by switching on the byte after start: a version string, a
 * steering-wheel key frame and a door-status frame. Key frames go through KeyCanKeyTable and
 * become key events. CanKey, TemCanKey and Longtime are shared between onHandle and the
 * CONTROL_BUTTOM_LONG tick, so a later release frame can report the key that was last pressed.
 * register() sends the stored value of an update code to a newly registered callback.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0010_WC1_FeiyateFeixiang extends CanbusBase{
	public static final int U_CNT_MAX = 98;
	int CanKey = 0 ;   //当前的 
	/**
	 * 255 means no key is remembered. It is set to the table row of the last recognised key and
	 * reset on every frame whose key byte is 0.
	 */
	int TemCanKey = 255;   //按键记忆位置
	/**
	 * Each row maps a raw key byte (column 0) to the code passed to HandlerAnalysis.keyEvent
	 * (column 1); a byte that is not in the table produces no event.
	 */
	int[][] KeyCanKeyTable = new int[][]{
			{  1,  7},
			{  2,  8},
			{  7, 12},
			{  8, 32},//左
			{  9, 33},//右
			{ 10,  2},//menu
	};
	/**
	 * Counts ticks since the last press event; while it is nonzero, more frames for a held key
	 * send no new press.
	 */
	byte Longtime = 0;
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[(start + 1)]) {
			case -16:
				// Frame 0xF0: everything after the command byte is taken as the version text.
				HandlerCanbus.canbusVer(new String(data, start+2,
						length - 2));   
				break;
			case -127:
				if (DataCanbus.isAnalysisByServer()){
					CanKey = data[(start + 4)] & 0xFF; 		//通过这个控制key_code
					int i = 0;
 					 // If the byte is not found, i ends equal to the table length, and the code
 					 // below uses that as its not-found test.
 					 for ( i = 0; i < KeyCanKeyTable.length; i++) {
						 
 						if (CanKey != KeyCanKeyTable[i][0]) {  
							continue;
						}
 						if (CanKey != 0) {
 							TemCanKey = i; 
						}
 						break;
					}
					 if (CanKey != 0) {     
						 if (i >= KeyCanKeyTable.length) {   
							 // This break leaves the whole switch, so an unknown key starts no
							 // tick and leaves TemCanKey unchanged.
							 break;  
						}   
						 // Example: Longtime becomes 1 here, and the tick raises it to 6 on its
						 // fifth run and resets it to 0. A key still held at the next frame then
						 // sends another press.
						 if (Longtime == 0) {  
							 Longtime++;
							 HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
							 HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG); 
						} 
					} else {  
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255 ) { 
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);      
							HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG); 
							Longtime=0;
						} 
						TemCanKey = 255;  
					}  
				}
			break;
			case -126:  
				// Bits 3, 4 and 5 go to update codes 5, 4 and 3. Bits 6 and 7 go to codes 2 and 1,
				// or to codes 1 and 2 when the driver sits on the right.
				byte B7 = data[(start + 9)];
 				HandlerCanbus.update(5, new int[] { (B7 >> 3) & 0x01 });
				HandlerCanbus.update(4, new int[] { (B7 >> 4) & 0x01 });
 				HandlerCanbus.update(3, new int[] { (B7 >> 5) & 0x01 });
				if (DataCanbus.sDriverOnRight == 0) {     
					HandlerCanbus.update(2, new int[] { (B7 >> 6) & 0x01 });
					HandlerCanbus.update(1, new int[] { (B7 >> 7) & 0x01 });
				}else {
					HandlerCanbus.update(1, new int[] { (B7 >> 6) & 0x01 });
					HandlerCanbus.update(2, new int[] { (B7 >> 7) & 0x01 });
				}
				break; 
			default:    
				break;
		}
	}
	
	
	/**
	 * Runs on each tick after a press and removes itself once Longtime passes 5; a release removes
	 * it sooner.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() { 
		@Override	
		public void run() {     

			Longtime++;  
			if (Longtime > 5) {    
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0; 

			}  
		} 
	};

	@Override
	public void in() {
		// Declares doors only, with no air, outside-temperature or rotating data.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;  
		CANBUS_INFO.mExistRotating = 0; 
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints,
			float[] flts, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints,
			float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode,
			int update) throws RemoteException {
		// Codes outside 0 to U_CNT_MAX-1 are ignored rather than used to index DataCanbus.DATA.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(
					callback, 
					updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}

	}

}
