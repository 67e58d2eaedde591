/*
 * Maps steering-wheel key frames for another vehicle to app key events. Only command 1 at
 * data[start] is handled, and only when analysis is by server; every other command is ignored. The
 * lifecycle, command and register methods do nothing, and get returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

public class CAR_0161_OuHua_XP1_DaZhong_LangYi extends CanbusBase {
	int CanKey = 0;
	/**
	 * Row of the last pressed key, or 0xFF when none; it survives between frames so that a release
	 * frame can name it.
	 */
	int TemCanKey = 0xFF;
	// { can key code, app key code }
	int[][] KeyCanKeyTable = {
			{ 1, 7 },
			{ 2, 8 },
			{ 3, 27 },
			{ 4, 28 },
			{ 5, 18 },
			{ 6, 12 },
			{ 7, 13 },
			{ 8, 18 },
			{ 9, 26},
			{ 10, 34},
			{ 11, 35},
	};

	@Override
	public void in()
 {
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException
 {
		return null;
	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
			case 1:
				if (DataCanbus.isAnalysisByServer()) {
					byte khz = data[start + 2];
					byte frc = data[start + 3];

					CanKey = khz & 0xff;
					int i;
					// Codes 1..11 match rows 0..10. For example, code 10 pressed gives
					// keyEvent(34, 0), and the later zero byte at start+3 gives keyEvent(34, 1).
					// An unmatched code leaves i at the table length, so no press is sent.
					for (i = 0; i < KeyCanKeyTable.length; i++)
					{
						if (CanKey == KeyCanKeyTable[i][0])
						{
							if (CanKey != 0)
							{
								TemCanKey = i;
							}
							break;
						}
					}
					if ((frc & 0xff) == 0)
					{
						// key released: send release for the last pressed key
						if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF))
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xFF;
					}
					else
					{
						if (i < KeyCanKeyTable.length)
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					}
				}
				break;
			default:
				break;
		}
	}
}
