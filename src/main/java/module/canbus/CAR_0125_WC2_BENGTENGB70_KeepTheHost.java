/*
 * Handles this car's canbus frames by the command byte at data[index+1]: it reports the original
 * Bluetooth phone state, turns steering key codes into press and release events, and passes on the
 * version string.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

public class CAR_0125_WC2_BENGTENGB70_KeepTheHost extends CanbusBase {
	 int  CanKey=0;
	 int  CanKey2=0;
	 /**
	  * Table row of the last pressed key, with 255 meaning none, so the release frame knows which
	  * key to end.
	  */
	 int  TemCanKey=0xFF;
	 int  TemCanKey2=0xFF;
	static 	int CarOriBTphone=0;
	static 	int CarOriBTphonepre=0;
	/**
	 * Reports update 1015 as 1 for state 1 or 2 and as 0 otherwise, but only when the raw state
	 * differs from the last one. A change from 1 to 2 therefore sends 1 again, while a repeated
	 * state sends nothing.
	 */
	static void CarRtProc(int btstate){
		CarOriBTphone=btstate;
		int tempFlag = 0;
		if(CarOriBTphone == 1 || CarOriBTphone == 2)
		{
			tempFlag = 1;
		}
		else
		{
			tempFlag = 0;
		}
		if(CarOriBTphonepre != CarOriBTphone)
		{
			if(tempFlag == 1)
			{
				HandlerCanbus.update(1015,new int[]{1});
			}
			else
			{
				HandlerCanbus.update(1015,new int[]{0});
			}
		}
		
		CarOriBTphonepre = CarOriBTphone;
	}
	// CAN key code, key event code
	int[][] KeyCanKeyTable=new int[][]{
			{0x01,7},
			{0x02,8},
			{0x03,12},
			{0x04,-1},
			{0x05,18},
			{0x06,26},
			{0x07,-1},
			{0x0a,2},
			{0x0b,-1},
			{0x0c,-1},
			{0x0d,4},
			{0x0e,3},
	};

	@Override
	public void onHandle(byte[] data, int index, int dataSize) {

		switch (data[index+1]) {
		case (byte)0xb1:{
			if(DataCanbus.isAnalysisByServer()){

				CarRtProc(data[index+2]&0xFF);

			}
			break;
		}
			case 0x72: {
				if (DataCanbus.isAnalysisByServer()) {
					// a press is reported by its key code, the release by 0
					CanKey = data[index + 4] & 0xFF;
					int i = 0;
					// Linear search; a nonzero code with no matching row leaves i at the table
					// length, so it sends no event and keeps the earlier remembered row.
					while (i < KeyCanKeyTable.length) {
						if (CanKey != KeyCanKeyTable[i][0]) {
							i++;
							continue;
						} else {
							if (CanKey != 0) {
								TemCanKey = i;
							}
							break;
						}
					}
					if (CanKey != 0) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					} else {
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 255;
					}

					HandlerCanbus.HandguijNew4(data[index + 7], data[index + 6], false, 7800);


				}
				break;
			}
		case (byte) 0xf0:
			// The version text runs from index+2 for dataSize-2 bytes and is decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(data, index + 2, dataSize - 2));
			break;
		default:
			break;
		}
	}
	@Override
	public  void in() {

	}

	@Override
	public  void out() {
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
	}
}
