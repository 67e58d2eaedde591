/*
 * Decodes key, outside temperature and 0x05 frames chosen by the first byte. Key frames are
 * handled whatever the analysis mode, and temperature only when analysis is by server. in() and
 * out() hook and unhook mCarDisNormal, which runs Type1Xp1Data.CarDisNormal16, on radio and media
 * events, each only while analysis is by server. register() is empty, so listeners get no current
 * values replayed.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

public class CAR_0353_HAOZHENG_XP1_PorscheCayenne extends CanbusBase {
	public CAR_0353_HAOZHENG_XP1_PorscheCayenne() {
	}

	/**
	 * Several bus codes share one event code, for example 0x07, 0x10 and 0x14 all send 18, so
	 * different buttons can raise the same event.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 0x01, 2 },
			{ 0x02, 4 },
			{ 0x03, 3 },
			{ 0x04, 7 },
			{ 0x05, 8 },
			{ 0x06, 12 },
			{ 0x07, 18 },
			{ 0x08, 26 },
			{ 0x0B, 0 },
	
			{ 0x0C, 1 },
			{ 0x0D, 5 },
			{ 0x0E, 6 },
			{ 0x0F, 2 },
			{ 0x10, 18 },
			{ 0x11, 26 },
			{ 0x12, 12 },
			{ 0x13, 24 },
			{ 0x14, 18 },
			{ 0x15, 38 },
			{ 0x16, 3 },
			{ 0x17, 4 },
			{ 0x18, 36 },
			{ 0x19, 74 },
			{ 0x1A, 75 },
			{ 0x1B, 25 },
			{ 0x1C, 54 }, };

	int CanKey = 0;
	int TemCanKey = 255;

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset + 0]) {
		case 0x01:// 按键
			// Unlike the temperature frame, keys are decoded without checking
			// DataCanbus.isAnalysisByServer().
			CanKey = data[offset + 2] & 0xff;
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			// Byte 3 of 0x01 presses the current code and 0x00 releases the stored row and resets
			// it to 255, while any other value sends no event.
			if ((data[offset + 3] & 0xff) == 0x01) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((data[offset + 3] & 0xff) == 0x00) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}

				TemCanKey = 255;
			}
			break;
		case 0x02:// 外温
			// Only bytes 4 and 5 are read, and bytes 2 and 3 of this frame are ignored.
			int Data2 = data[offset + 4] & 0xff;
			int Data3 = data[offset + 5] & 0xff;
			
			if (DataCanbus.isAnalysisByServer()) {
				int TemData = ((Data2 << 8) & 0xff00) | (Data3 & 0xff);
				// A set top bit means below 1000 by the low 15 bits, so 0x80 0x0A gives 990 and
				// 0x00 0x0A gives 1010.
				if ((Data2 & 0x80) != 0) {
					TemData = (TemData & 0x7fff) / 10 * 10
							+ (TemData & 0x7fff) % 10;
					TemData = 1000 - TemData;
				} else {
					TemData = TemData / 10 * 10 + TemData % 10 + 1000;
				}
				HandlerMain.tempOut(TemData);
			}
			break;
		case 0x05:
			if ((data[offset + 2] & 0xff) >= 0x80) {
				HandlerCanbus.HandguijNew5(data[offset + 2], 0, 128, true, 50);
			} else {
				HandlerCanbus.HandguijNew(data[offset + 2], 0, false, 50);
			}
			break;
		}
	}

	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal16();
		}
	};

	@Override
	public void in() {
		if(DataCanbus.isAnalysisByServer()){
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
			EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		}
	}

	@Override
	public void out() {
		// Removal happens only if the analysis mode still holds, matching the check made in in().
		if(DataCanbus.isAnalysisByServer()){
			EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
			EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
			EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
			EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
			EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int ramCode)
			throws RemoteException {
	}
}
