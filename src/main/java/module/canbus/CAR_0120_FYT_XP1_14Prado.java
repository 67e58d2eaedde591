/*
 * Turns this car's radar frames into the eight front and rear distance values kept by HandlerMain;
 * every other command and the module interface calls do nothing.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

public class CAR_0120_FYT_XP1_14Prado extends CanbusBase {
	
	@Override
	public  void onHandle(byte[] data, int index, int dataSize) {
		// Only command 0x22 at data[index] is handled, and only under server analysis. Bit 0 of
		// the state byte at index+2 picks front (clear) or rear (set). Bytes index+3 to index+6
		// are left, middle-left, middle-right and right, each masked to 0..255 before conversion
		// because Java bytes are signed.
		switch (data[index]) {
		case (byte) 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				int state = data[index + 2];
				int L = data[index + 3];
				int ML = data[index + 4];
				int MR = data[index + 5];
				int R = data[index + 6];
				boolean isFront = (state & 0x01) == 0x00;
				if (isFront) {
					HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(L & 0xFF));
					HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(ML & 0xFF));
					HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(MR & 0xFF));
					HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(R & 0xFF));
				} else {
					HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(L & 0xFF));
					HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(ML & 0xFF));
					HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(MR & 0xFF));
					HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(R & 0xFF));
				}
			}
			break;
		default:
			break;
		}
		
	}

	@Override
	public void in() {
	};

	@Override
	public void out() {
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
