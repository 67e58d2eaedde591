/*
 * Handles two canbus frames, both only when isAnalysisByServer() is true. Frame 0x20 carries
 * steering keys, turned into press and release events through KeyCanKeyTable, and frame 0x24
 * carries a signed temperature passed to HandlerMain.tempOut. The lifecycle and IPC methods do
 * nothing.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0171_XZM_XP1_SanLinJinChang extends CanbusBase {
	int CanKey = 0;
	int TemCanKey = 0xff;
	/**
	 * Key byte to key code; bytes not listed produce no press event.
	 */
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 },
			{ 0x02, 8 }, 
			{ 0x03, 3 },
			{ 0x04, 4 }, 
			{ 0x07, 13 }, 
			};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
		case 0x20:
			if (DataCanbus.isAnalysisByServer()) {
				int key = data[start + 2];
				int value = (data[start + 3] & 0xff);

				CanKey = (key & 0xff);

				int i;

				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}
				}
				if (value != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					// A release uses the row remembered at the last match, then clears it to 0xff.
					if ((TemCanKey < KeyCanKeyTable.length)
							&& (TemCanKey != 0xff)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
			}
			break;
		case 0x24:
			if (DataCanbus.isAnalysisByServer()) {
				int value = data[start + 2] & 0xff;
				int motor_Temp_Value = 0;
				// Two's-complement byte: 0x80 gives magnitude 128, so 1000 - 1280 = -280, while
				// 0x14 gives 1200.
				if ((value & 0x80) != 0x00) {
					motor_Temp_Value = 1000 - (((~value & 0xff) + 1) * 10);
				} else {
					motor_Temp_Value = (value * 10) + 1000;
				}
				HandlerMain.tempOut(motor_Temp_Value);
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
	public void cmd(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callBack, int updateCode, int update)
			throws RemoteException {

	}

}
