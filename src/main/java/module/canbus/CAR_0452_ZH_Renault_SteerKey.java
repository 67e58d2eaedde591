/*
 * Turns steering-wheel key frames of type 0x68 into key events; other frame types are ignored and
 * no car values are stored. Byte 2 is the key and byte 3 the state, 1 for press and 0 for release.
 * Keys 0x31, 0x33 and 0x41 send a whole click on press that depends on phone state, app id or high
 * canbus id, while other listed keys send key-down on press and key-up on release through
 * TemCanKey. in() marks each capability it sets as absent, and the remaining overrides do nothing.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;

public class CAR_0452_ZH_Renault_SteerKey extends CanbusBase {
	int CanKey = 0x00;		//键值
	/**
	 * Row index of the last matched key, used to send its key-up. 0xff means none is pending. It
	 * starts at 0xff.
	 */
	int TemCanKey = 0xff;		//键值
	/**
	 * Column 0 is the CAN key and column 1 the keycode; TemCanKey stores a row index of this
	 * table, not a key.
	 */
	int[][] KeyCanKeyTable = new int[][]
    		{			//键值		keycode
    			{	0x11,	8		},
    			{	0x22,	2		},
    			{	0x33,	18		},
    			{	0x21,	7		},
    			{	0x31,	12		},
    			{	0x41,	16		},
    			{	0x88,	3		},
    			{	0x99,	4		},
    			
    		};
	
	
	@Override
	public void onHandle(byte[] packData, int start, int size) {
		switch (packData[start]) {
		case 0x68: {
			// The local CanKey shadows the field; both hold the same value for this frame.
			int CanKey = packData[start + 2] & 0xff;
			int BtnStatus = packData[start + 3] & 0xff;
			this.CanKey = CanKey;

			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++){
				if (this.CanKey == KeyCanKeyTable[i][0]) {
					if (this.CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			
			switch (CanKey) {
			// Key 0x31 on press: phone state 3 or 5 sends keycode 26, state 4 sends 18, otherwise
			// 12, each as down then up.
			case 0x31:
				if (BtnStatus == 1)
					switch (DataBt.sPhoneState) {
					case 3:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					case 4:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(12, 0);
						HandlerAnalysis.keyEvent(12, 1);
						break;
					}
				break;
			case 0x33:
				if (BtnStatus == 1) {
					// With high canbus id 0x33 this key always sends keycode 24; otherwise it
					// follows the phone state like 0x31 but has no state-4 case.
					if (DataCanbus.sCanbusId_H == 0x33) {
						HandlerAnalysis.keyEvent(24, 0);
						HandlerAnalysis.keyEvent(24, 1);
					}else{
						switch (DataBt.sPhoneState) {
						case 3:
						case 5:
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
							break;
				
						default:
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
							break;
						}
						
					}
				}
				break;
			case 0x41:
				if (BtnStatus == 1)
					switch (DataMain.sAppId) {
					case 1:
						HandlerAnalysis.keyEvent(39, 0);
						HandlerAnalysis.keyEvent(39, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(16, 0);
						HandlerAnalysis.keyEvent(16, 1);
						break;
					}
				break;
			default:
				if (BtnStatus == 1    ) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}			
				}else if (BtnStatus == 0) {
					// The key-up is for the stored row, so a release frame need not repeat the
					// key: pressing 0x11 sends keycode 8 down, and the next release frame that
					// reaches here sends 8 up and clears TemCanKey.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
					break;
				
			}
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
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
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
	public void register(IModuleCallback callback, int updateCode, int bCallBack) throws RemoteException {
		
	}
}
