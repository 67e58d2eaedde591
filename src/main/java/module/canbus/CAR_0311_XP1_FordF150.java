/*
 * Decodes CAN frames selected by the byte at offset. It handles steering keys, outside
 * temperature, rear and front radar, door bits and a frame passed to HandlerCanbus.HandguijNew.
 * Keys, temperature and radar are processed only when DataCanbus.isAnalysisByServer() is true.
 * Lifecycle, command, get and register are empty, so incoming frames are the only input.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0311_XP1_FordF150 extends CanbusBase {
	public static final int U_CNT_MAX=7;

	int CanKey = 0;
	int TemCanKey;

	/**
	 * Pairs of raw key code and the code passed to HandlerAnalysis.keyEvent, searched linearly by
	 * onHandle.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 0x01, 7 }, { 0x02, 8 },
			{ 0x03, 3 }, { 0x04, 4 }, { 0x07, 2 }, { 0x0e, 34 }, { 0x0f, 35 },
			{ 0x10, 32 }, { 0x11, 33 }, { 0x12, 29 }, { 0x14, 2 },
			{ 0xf0, 7 },// volume
			{ 0xf1, 8 }, { 0x34, 21 }, { 0x33, 1 }, { 0x3f, 0 },
			{0x54,11},
			{0x57,1},
			{0x5a,12},
			{0x5b,25},
			{0x56,39},
			};

	@Override
	public void in() {

	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmd, int[] iValue, float[] fValue, String[] sValue)
			throws RemoteException {
	}

	@Override
	public void onHandle(byte[] data, int offset, int dataLen) {

		switch (data[offset]) {
		
		case 0x20:
		{
			if (DataCanbus.isAnalysisByServer()) {
				int canKey=(data[offset+2]);
				int action=(data[offset+3]);
				// Masks to 0..255 so codes above 0x7F, such as 0xf0, can match table rows.
				CanKey = (0xff & canKey);
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if(CanKey!=0){
							TemCanKey=i;
						}
						break;
					}
				}
				// Nonzero action presses the matched key and remembers its index. Zero action
				// releases the key at TemCanKey.
				if((action & 0xFF) != 0){
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}else{
					if(i<=KeyCanKeyTable.length){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
				}
			}
			break;
		}
		case 0x21:
			if (DataCanbus.isAnalysisByServer()) {
				if (DataCanbus.isAnalysisByServer()) {
				boolean b1 = ((data[offset + 7] & 0x80) != 0);
				int temp_tzqcy;
				if (b1) {
					// Signed byte times 10, offset by 1000. Example: 0xFB (-5) gives 1000-50 =
					// 950, and 20 gives 1200.
					temp_tzqcy = 1000 - (((~(data[(offset + 7)])) + 1) * 10);
				} else {
					temp_tzqcy = 1000 + ((data[(offset + 7)] & 0xFF) * 10);
				}
				HandlerMain.tempOut(temp_tzqcy);

			}
			}
			break;
		case 0x22:
			if(DataCanbus.isAnalysisByServer()){
				HandlerMain.radarRl(CarGetRadarDistance(data[offset+2]&0xff));
				HandlerMain.radarRml(CarGetRadarDistance(data[offset+3]&0xff));
				HandlerMain.radarRmr(CarGetRadarDistance(data[offset+4]&0xff));
				HandlerMain.radarRr(CarGetRadarDistance(data[offset+5]&0xff));
			}
			break;
		case 0x23:
			if(DataCanbus.isAnalysisByServer()){
				HandlerMain.radarFl(CarGetRadarDistance(data[offset+2]&0xff));
				HandlerMain.radarFml(CarGetRadarDistance(data[offset+3]&0xff));
				HandlerMain.radarFmr(CarGetRadarDistance(data[offset+4]&0xff));
				HandlerMain.radarFr(CarGetRadarDistance(data[offset+5]&0xff));
			}
			break;
		case 0x24:{
			int i = (int) data[(offset + 2)];
			// Bits 7 and 6 go to doors 1 and 2, swapped according to the driver side. Bits 5, 4
			// and 3 feed updates 4, 3 and 5.
			if (DataCanbus.sDriverOnRight == 1) {
				HandlerCanbus.update(1,
						new int[] { (i >> 7) & 1 });
				HandlerCanbus.update(2,
						new int[] { (i >> 6) & 1 });
			} else {
				HandlerCanbus.update(1,
						new int[] { (i >> 6) & 1 });
				HandlerCanbus.update(2,
						new int[] { (i >> 7) & 1 });
			}
			HandlerCanbus
			.update(4, new int[] { (i >> 5) & 1 });

			HandlerCanbus
			.update(3, new int[] { (i >> 4) & 1 });


			HandlerCanbus
			.update(5, new int[] { (i >> 3) & 1 });
		}
		break;
		case 0x35:
			HandlerCanbus.HandguijNew(data[offset+2], data[(offset + 3)], true,
					12600);
			break;
		}

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
	}

	/**
	 * 0 becomes 15, and other values scale by 10/30 with truncation. Example: 60 gives 20 and 2
	 * gives 0.
	 */
	private int CarGetRadarDistance(int in){
		int r;
		if(in==0){
			r=15;
		}else{
			r=in*10/30;
		}
		return r;
	}

}
