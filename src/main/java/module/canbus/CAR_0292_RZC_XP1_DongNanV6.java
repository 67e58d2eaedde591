/*
 * Turns steering-key frames into HandlerAnalysis key events when DataCanbus.isAnalysisByServer()
 * is true; frames dispatch on the byte at offset itself and only 0x02 is handled. The other
 * methods do nothing, and get returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

public class CAR_0292_RZC_XP1_DongNanV6 extends CanbusBase {
	
	int CanKey = 0;
	int TemCanKey = 0XFF;
	int[][] KeyCanKeyTable = { 
			{1,25},{2,34},{3,35},
			{7,21},{8,22},{9,12},{10,40},{11,41},{12,42},{13,43},
			{14,44},{15,45},{17,11},
			{22,29},{23,7},{24,8},{28,3},{29,4},
			{30,65},{31,66},{32,38},{33,55},{34,64},{35,39},
			{25,27},{26,28},
			{36,13},{37,54}
			};
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch (data[offset]) {
		case 0x02:
			if (DataCanbus.isAnalysisByServer()) {
				{
					int key = data[offset+2] & 0XFF; // 主键值
					int type = data[offset+3] & 0XFF; // 主键状态-ON-STOP)

					CanKey =0xff&key ;
					int k;
					for(k = 0;k<KeyCanKeyTable.length;k++)
					{
						if(CanKey == (KeyCanKeyTable[k][0]))
						{
							if( CanKey!=0)
								TemCanKey=k;
							break;
						}
					}
					// The state byte at offset+3 decides: nonzero sends keyEvent with 0 for the
					// matched row and remembers it; zero sends keyEvent with 1 for the remembered
					// row and clears it. For example key 23 with state 1 gives keyEvent(7, 0), and
					// state 0 then gives keyEvent(7, 1).
					if((type & 0XFF)!=0)
					{
						if(k < KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1], 0);	
					}
					else
					{
						if(TemCanKey < KeyCanKeyTable.length)
							if(TemCanKey != 0XFF)
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);	
						TemCanKey = 0XFF;
					}
				}
			}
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
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}
	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int type, int value)
			throws RemoteException {
	}
}
