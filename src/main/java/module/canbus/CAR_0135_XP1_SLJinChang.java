package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

/**
 * Maps panel key frames (type 0x50, read from data[start]) through KeyCanKeyTable into press and
 * release key events, when the server does the analysis.
 */
public class CAR_0135_XP1_SLJinChang extends CanbusBase {

	int CanKey = 0;
	int TemCanKey = 255;
	/**
	 * Rows are {panel key byte, keyEvent code}; only codes 1 to 6 are recognised.
	 */
	int[][] KeyCanKeyTable	=
		{	
			{1,7}/*MODE*/,{2,8}/*app*/,{3,27}/*电话*/,{4,28}/*挂断*/,{5,2}/*MUTE*/,{6,13}/*电源*/
		};
	
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch(data[start]){
		case (byte) 0x50://面板按键
			if(DataCanbus.isAnalysisByServer()) {
				// The key code is at start+2 and the press flag at start+3.
				byte CanKeyValue = data[start + 2];
				byte CanKeyFlag = data[start + 3];
				int i;
				CanKey = CanKeyValue & 0xff;
				for(i=0; i < KeyCanKeyTable.length; i++) {
					if(CanKey != KeyCanKeyTable[i][0]) continue;
					if(CanKey != 0) TemCanKey = i;
					break;
				}
				// A nonzero flag presses the matched row with action 0; a zero flag releases the
				// remembered row with action 1 and then clears it to 255.
				if((CanKeyFlag & 0xff) != 0) {
					if (i < KeyCanKeyTable.length) HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
                else {
                    if((TemCanKey < KeyCanKeyTable.length)&&(TemCanKey != 0xff)) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 255;
                }
			}
		default:
			break;
		}
	}
	
	@Override
	public void in() {
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
	}
}
