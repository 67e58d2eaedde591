/*
 * Decodes key, outside-temperature and rear radar frames, chosen by b[offset], but only while
 * DataCanbus reports analysis by server; the other callbacks do nothing. Presses and releases
 * share TemCanKey, so a release reports the last pressed key.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

public class CAR_0202_CYT_XP1_MengDiOu extends CanbusBase {

	@Override
	public void onHandle(byte[] b, int offset, int size) {
		switch (b[offset]) {
		case 0x02:
			if (!DataCanbus.isAnalysisByServer())
				return;
			int B0 = b[offset+2];
			int B1 = b[offset+3];
			CanKey = (B0&0xFF);
			int i;
			for (i = 0; i < KeyCanKeyTable.length; ++i) {
				if (CanKey != KeyCanKeyTable[i][0])
					continue;
				if (CanKey != 0)
					TemCanKey = i;
				break;
			}
			// B1 nonzero is a press; an unmatched raw key sends nothing.
			if ((B1&0xFF) != 0) {
				if (i < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0); // 默认按下
			} else {
				// TemCanKey starts at 0xFF, so a release before any press reports nothing.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1); //默认松开
				// Reset after each release so a repeated release stays silent.
				TemCanKey = 0xFF;
			}
			break;
			              
		case 0x03:
			if (!DataCanbus.isAnalysisByServer())
				return;

			// Signed byte: values above 40 give 600 - 10t, others 600 + 10t, so 25 gives 850, 50
			// gives 100 and 0xF6 (-10) gives 500.
			int temp = b[offset + 7];
			boolean def = false;
			if (temp > 40) {
				def = true;
			}

			if (def)
				temp = 1000 - (temp) * 10 - 400;
			else
				temp = 1000 + (temp) * 10 - 400;
			HandlerMain.tempOut(temp);
			break;
		case 0x32: // 探头反馈信息
			if (!DataCanbus.isAnalysisByServer())
				return;
			// Bytes 3 to 6 feed radarRl, radarRml, radarRmr and radarRr in that order.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance2(
					b[offset + 3] & 0xFF) );
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance2( 
					b[offset + 4] & 0xFF) );
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance2( 
					b[offset + 5] & 0xFF) );
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance2( 
					b[offset + 6] & 0xFF) );
			break;

			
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
	public void cmd(int what, int[] intArray, float[] floatArray,
			String[] stringArray) throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] intArray, float[] floatArray,
			String[] stringArray) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int k)
			throws RemoteException {
	}
	
	/**
	 * Pairs of raw key byte and the key code sent to HandlerAnalysis.keyEvent.
	 */
	int[][] KeyCanKeyTable = {	
			{1,7},{2,8},{3,3},{4,4},{5,0xc},{6,2},{7,0x1d},{8,0x20},{9,0x21},{0x0A,0x22},{0x0B,0x23}
		};
	int CanKey = 0;
	int TemCanKey = 0xFF;

}
