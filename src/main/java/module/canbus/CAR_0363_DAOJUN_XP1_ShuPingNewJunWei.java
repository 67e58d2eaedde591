/*
 * Decodes incoming car frames keyed by the first byte: rear and front radar, outside temperature
 * and two steering key frames. Most of the decoding runs only under server analysis and when the
 * canbus id is not 0xa9. While the module is active, a once-per-second tick and radio frequency or
 * band changes run mCarDisNormal. That runnable writes a display frame to the MCU whose last byte
 * shows whether the DVD has a device. in() also sets which app is shown, based on screen
 * orientation.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.HandlerMain;
import module.radio.EventRadio;

public class CAR_0363_DAOJUN_XP1_ShuPingNewJunWei extends CanbusBase {
	
	@Override
	public void onHandle(byte[] canbusInfo, int off, int len) {
		
		// Unlike some other modules, the command byte here is at off, not off+1.
		switch (canbusInfo[off]) {
		
			case 0x26:
			// Frame 0x26 is handed to HandlerCanbus.HandguijNew without checking server analysis
			// or canbus id.
			HandlerCanbus.HandguijNew(canbusInfo[off + 2], canbusInfo[off + 3], false, 7800);
			break;
			
			case 0x22:
			if(DataCanbus.isAnalysisByServer())
			{
				if(DataCanbus.sCanbusId!=0xa9)
				{
					// Byte order is left (off+2), left-middle (off+3), right-middle (off+4), right
					// (off+5). Each raw level is rescaled by CarGetRadarDistance before it is
					// published.
					int FRRadarData = canbusInfo[off + 5] & 0xFF;
					int FRMRadarData = canbusInfo[off + 4] & 0xFF;
					int FLRadarData = canbusInfo[off + 2] & 0xFF;
					int FLMRadarData = canbusInfo[off + 3] & 0xFF;
					int RFRadarData = CarGetRadarDistance(FRRadarData);
					int RFMRadarData = CarGetRadarDistance(FRMRadarData);
					int RLRadarData = CarGetRadarDistance(FLRadarData);
					int RLMRadarData = CarGetRadarDistance(FLMRadarData);
					HandlerMain.radarRl(RLRadarData);
					HandlerMain.radarRml(RLMRadarData);
					HandlerMain.radarRmr(RFMRadarData);
					HandlerMain.radarRr(RFRadarData);
				}
			}
			break;
			case 0x23:
			if(DataCanbus.isAnalysisByServer())
			{
				if(DataCanbus.sCanbusId!=0xa9)
				{
					int FRRadarData = canbusInfo[off + 5] & 0xFF;
					int FRMRadarData = canbusInfo[off + 4] & 0xFF;
					int FLRadarData = canbusInfo[off + 2] & 0xFF;
					int FLMRadarData = canbusInfo[off + 3] & 0xFF;
					int RFRadarData = CarGetRadarDistance(FRRadarData);
					int RFMRadarData = CarGetRadarDistance(FRMRadarData);
					int RLRadarData = CarGetRadarDistance(FLRadarData);
					int RLMRadarData = CarGetRadarDistance(FLMRadarData);
					// Frame 0x23 has the same layout as 0x22 but feeds the front sensors.
					HandlerMain.radarFl(RLRadarData);
					HandlerMain.radarFml(RLMRadarData);
					HandlerMain.radarFmr(RFMRadarData);
					HandlerMain.radarFr(RFRadarData);
				}
			}
			break;
			case 0x03:
			if(DataCanbus.isAnalysisByServer())
			{
				if(DataCanbus.sCanbusId!=0xa9)
				{
					// Outside temperature is published in tenths, offset by 1000.
					int b4 = canbusInfo[off + 7] & 0xFF;
					// Signed byte: negative values are given as two's complement
					if ((b4 & 0x80) != 0) {
						// For example, 0xFB negates to 5 and becomes 50, so 950 is published,
						// meaning -5.0.
						b4 = ((~b4 + 1) & 0xFF) * 10;
						HandlerMain.tempOut(1000 - b4 );
					} else {
						// For example, 25 is published as 1250.
						HandlerMain.tempOut(1000 + b4 * 10);
					}
				}
			}
			break;
			case 0x74:
			if(DataCanbus.isAnalysisByServer())
			{
				int cankey_ifnull = canbusInfo[off + 3] & 0xFF;
				if(DataCanbus.sCanbusId!=0xa9)
				{
					// OR-ing 0x80 moves these codes into the 0x80+ rows of KeyCanKeyTable. For
					// example, 0x06 becomes 0x86, which maps to 6.
					CanKey = canbusInfo[off + 2] & 0xFF | 0x80;
					int i;
					for(i=0;i < KeyCanKeyTable.length;i++)
					{
						// A non-zero match is saved in TemCanKey, so a later zero code can still
						// refer to the last key.
						if(CanKey == KeyCanKeyTable[i][0])
						{
							if(CanKey!=0x00)
								TemCanKey = i;
							break;
						}
					}
					// When the byte at off+3 is non-zero, the matched row's key is sent with 0,
					// and codes with no row send nothing. When it is zero, the key saved in
					// TemCanKey is sent with 1. It starts at row 0.
					if(cankey_ifnull!=0x00)
					{
						if(i < KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
					else
					{
						if(i > KeyCanKeyTable.length)
							break;
						else
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
				}
			}
			break;
			case 0x01:
			if(DataCanbus.isAnalysisByServer())
			{
				int cankey_ifnull = canbusInfo[off + 3] & 0xFF;
				if(DataCanbus.sCanbusId!=0xa9)
				{
					// This frame matches codes as received, so the low rows 0x01 to 0x07 apply
					// here.
					CanKey = canbusInfo[off + 2] & 0xFF;
					int i;
					for(i=0;i < KeyCanKeyTable.length;i++)
					{
						if(CanKey == KeyCanKeyTable[i][0])
						{
							if(CanKey!=0x00)
								TemCanKey = i;
							break;
						}
					}
					if(cankey_ifnull!=0x00)
					{
						if(i < KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
					else
					{
						if(i > KeyCanKeyTable.length)
							break;
						else
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
				}
			}
			break;
		}
	}
	
	
	// Car key code -> system key code
	int[][] KeyCanKeyTable = {
			{0x01, 7},
			{0x02, 8},
			{0x03, 3},
			{0x04, 4},
			{0x05, 2},
			{0x06, 18},
			{0x07, 12},
			{ 0x81, 0},
			{0x86, 6},
			{0x94, 13},
			{0x87, 24},
			{0x9B, 18},
			{0xD0, 5},
			{0x97, 7},
			{0x98, 8},
			{0x99, 4},
			{0x9A, 3},
			{0x88, 29},
			{0x82, 3},
			{0x83, 4},
			{0xE1, 54},
			
	};
	/**
	 * Row index of the last non-zero key matched by frame 0x74 or 0x01.
	 */
	int TemCanKey;
    /**
     * Countdown that mCarDisNormal decrements. Sending happens only when it is 0.
     */
    int Vol_dis_cnt = 0;
    int CanKey = 0;
	/**
	 * Builds the four-byte frame 0xE3, 0x8b, 0x01, flag, where the flag is 1 when the DVD reports
	 * a device.
	 */
	private void CarDisNormal() {
		int[] buf = { 0x8b, 0x01, DataDvd.sExistDeviceOnDvd != 0 ? 0x01 : 0x00 };
		int[] data = new int[4];
		data[0] = 0xE3;
		for (int i = 0; i < buf.length; i++) {
			data[1 + i] = buf[i];
		}
		ToolkitDev.writeMcu(data);
	}
	
	/**
	 * While Vol_dis_cnt stays 0, each second tick and each radio frequency or band change resends
	 * the display frame.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		public void run() {
			if (Vol_dis_cnt > 0)
				Vol_dis_cnt--;
			if (Vol_dis_cnt == 0) {
				CarDisNormal();
			}
		}
	};
	/**
	 * Maps a raw radar level to a display distance. For example, 1 gives 0 and 4 gives 5. Level 0,
	 * levels 14 and 15, and any value not listed give 10.
	 */
	private int CarGetRadarDistance(int data)
	{
		int radarvalue = 10;
		switch (data)
		{
		case 0:
			radarvalue = 10;
			break;
		case 1:
			radarvalue = 0;
			break;
		case 2:
			radarvalue = 1;
			break;
		case 3:
			radarvalue = 3;
			break;
		case 4:
			radarvalue = 5;
			break;
		case 5:
			radarvalue = 6;
			break;
		case 6:
			radarvalue = 7;
			break;
		case 7:
			radarvalue = 9;
			break;
		case 14:
			radarvalue = 10;
			break;
		case 15:
			radarvalue = 10;
			break;
		}
		return radarvalue;
	}
	@Override
	public void in() {
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		}
		
		// In portrait mode the canbus app is listed to show. In landscape, no app is listed.
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus"};
		} else {
			CANBUS_INFO.mAppShow = null;
		}
	}
	
	@Override
	public void out() {
		// The tick and radio listeners are removed whether or not in() added them.
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
	}
	
	@Override
	public void cmd(int cmdId, int[] ints, float[] flts, String[] strs) throws RemoteException {
		
	}
	
	@Override
	public ModuleObject get(int cmdId, int[] ints, float[] flts, String[] strs) throws RemoteException {
		
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int what, int cnt) throws RemoteException {
		
	}
}
