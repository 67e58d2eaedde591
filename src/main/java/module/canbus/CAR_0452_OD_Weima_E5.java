/*
 * Decodes incoming CAN frames, chosen by the command byte at data[offset], into numbered
 * HandlerCanbus update slots, HandlerMain radar calls and key events, and sends settings and a
 * periodic vehicle-type byte back through ToolkitDev.writeMcu. Some decoding depends on
 * DataCanbus.sCanbusId: it picks the temperature range, the key table and what mSendCarType sends.
 * TemCanKey carries the pressed key from a press frame to its release frame, and the
 * Type1Xp1Data.Radar* fields keep the last front radar readings between frames. in() and out()
 * register and remove the same ACC listener and second tick, so they must be called in pairs.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Weima_E5 extends CanbusBase {
	/**
	 * Upper bound, exclusive, on the update codes that register() will replay.
	 */
	public static final int U_CNT_MAX = 98;

	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// The switch compares the signed byte, so command values above 127 would arrive negative;
		// every case here is 0x7F or below.
		switch (data[offset]) {
		case 40:
			HandlerCanbus.update(10, new int[] { (data[offset + 2] >> 7) & 1 });
			HandlerCanbus.update(11, new int[] { (data[offset + 2] >> 6) & 1 });
			HandlerCanbus.update(12, new int[] { (data[offset + 2] >> 5) & 1 });
			HandlerCanbus.update(53, new int[] { (data[offset + 2] >> 4) & 1 });
			HandlerCanbus.update(13, new int[] { (data[offset + 2] >> 3) & 1 });
			HandlerCanbus.update(14, new int[] { (data[offset + 2] >> 2) & 1 });
			HandlerCanbus.update(15, new int[] { (data[offset + 2] >> 1) & 1 });
			HandlerCanbus.update(16, new int[] { (data[offset + 2] >> 0) & 1 });
			HandlerCanbus.update(18, new int[] { (data[offset + 3] >> 7) & 1 });
			HandlerCanbus.update(19, new int[] { (data[offset + 3] >> 6) & 1 });
			HandlerCanbus.update(20, new int[] { (data[offset + 3] >> 5) & 1 });
			HandlerCanbus.update(21, new int[] { (data[offset + 3] >> 0) & 15 });
			int l;
			int r;
			l = data[offset + 4]&0xff;
			r = data[offset + 5]&0xff;
			// When persist.fyt.reversetemp is true, left and right temperatures swap before any
			// range check, so both sides use the same rules.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				l = (data[offset + 5] )&0xff;
				r = (data[offset + 4] )&0xff;
			}
			// For these four ids, 31 is the high marker. For all other ids the high marker is 32,
			// and 31 passes through as a value. Raw 0 maps to -2 and the high marker maps to -3 in
			// both branches.
			if(DataCanbus.sCanbusId == 0xFD01C4 || DataCanbus.sCanbusId == 0xFE01C4||
					DataCanbus.sCanbusId == 0x2D01C5|| DataCanbus.sCanbusId == 0x3001C5){
				if (l == 0) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if (l == 31) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { l });
				}
				if (r == 0) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if (r == 31) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { r });
				}
			}else{
				if (l == 0) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if (l == 32) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { l});
				}
				if (r == 0) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if (r == 32) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { r });
				}
			}
			
			break;
		case 41:
			HandlerCanbus.HandguijNew(data[offset+2],data[offset+3],false,7800);
			break;
		case 0x1D:
			int RadarFl=data[offset + 2]&0xff;
			int RadarFml=data[offset + 3]&0xff;
			int RadarFmr=data[offset + 4]&0xff;
			int RadarFr=data[offset + 5]&0xff;
			 // All four front sensors at zero clears the alert. A nonzero reading raises it only
			 // when some sensor differs from the stored previous frame and DataMain.sHostBackcar
			 // is 0, so repeated identical frames do not restart the one-second tick.
			 if(RadarFl == 0 && RadarFml == 0 &&
			 RadarFmr == 0 && RadarFr == 0){
				 //结束报警
				HandlerMain.radar(0);
			 }else{
				 //开始报警
				if(Type1Xp1Data.RadarFl != RadarFl || Type1Xp1Data.RadarFml != RadarFml || 
						 Type1Xp1Data.RadarFmr != RadarFmr || Type1Xp1Data.RadarFr != RadarFr){
					if (DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				 }
			 }
			 // The readings are stored after the comparison above, so the next frame is compared
			 // against this one.
			 Type1Xp1Data.RadarFl = RadarFl;
			 Type1Xp1Data.RadarFml = RadarFml;
			 Type1Xp1Data.RadarFmr = RadarFmr;
			 Type1Xp1Data.RadarFr = RadarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2]&0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3]&0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4]&0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5]&0xff));
			break;
		// Rear sensors only forward distances and never start or stop the radar alert.
		case 0x1E:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2]&0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3]&0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4]&0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5]&0xff));
			break;
		case 125:
			switch(data[offset+2]&0xff){
			
			case 0x1:
				// Bits 3 and 4 of byte 3 go to the 360-view handler, and the whole byte is also
				// sent to the callback list under code 1049 with a leading 11.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((data[offset+3]>>3)&1),((data[offset+3]>>4)&1),0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049,new int[]{11,data[offset+3]&0xFF},null,null);
				break;
			default:
				break;
			}
			return ;
		case 32:
			// key code in byte 2, press (1) / release (0) in byte 3
			int i;
			// Id 0xEF01C4 uses KeyCanKeyTable2; every other id uses KeyCanKeyTable. Apart from the
			// table, both branches behave the same.
			if(DataCanbus.sCanbusId == 0xEF01C4){
				CanKey = data[offset + 2] & 0xFF;
				// i ends at the matching row, or at the table length when no row matches.
				// TemCanKey changes only on a match.
				for (i = 0; i < KeyCanKeyTable2.length; i++) {
					if (CanKey != KeyCanKeyTable2[i][0])
						continue;

					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
				// A press sends keyEvent(code, 0) and returns. A release sends keyEvent(code, 1)
				// for the key stored in TemCanKey, so a release frame carrying key byte 0 still
				// releases the last pressed key. Example: press 0x0A gives row 3 and keyEvent(4,
				// 0); a following release with byte 2 = 0 gives keyEvent(4, 1). Any other byte-3
				// value sends nothing.
				if ((data[offset + 3] & 0xFF) == 1) {
					if (i < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
					}
					return;
				}
				if ((data[offset + 3] & 0xFF) == 0) {
					if ( (TemCanKey < KeyCanKeyTable2.length) &&
							(TemCanKey != 255)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
			}else{
				CanKey = data[offset + 2] & 0xFF;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey != KeyCanKeyTable[i][0])
						continue;
					
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
				if ((data[offset + 3] & 0xFF) == 1) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
					return;
				}
				if ((data[offset + 3] & 0xFF) == 0) {
					if ( (TemCanKey < KeyCanKeyTable.length) &&
							(TemCanKey != 255)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
			}
			return;
		case 36:
			int a=data[offset+2];
			// The driver side swaps which of bits 6 and 7 goes to slots 1 and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (a >> 6) & 1 });
				HandlerCanbus.update(2,new int[]{(a>>7)&1});
			} else {
				HandlerCanbus.update(1, new int[] { (a >> 7) & 1 });
				HandlerCanbus.update(2, new int[] { (a >> 6) & 1 });
			}
			HandlerCanbus.update(4, new int[]{(a>>5)&1});
			HandlerCanbus.update(3, new int[]{ (a >>4)&1 });
			HandlerCanbus.update(5, new int[]{ (a >>3)&1});
			break;
		default:
			break;
		}
	}

	/**
	 * 255 is the no-key sentinel that the release path checks and restores.
	 */
	int TemCanKey = 255;
	int CanKey;
	
	@Override
	public void in() {
		// Every registration made here is undone in out().
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

		HandlerCanbus.addSecondTick(mSendCarType);

		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;

	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);

		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);

		HandlerCanbus.removeSecondTick(mSendCarType);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch(cmdCode)
		{
		case 0:
			// Expects ints to hold at least two values, which are sent after the fixed leading
			// arguments.
			ToolkitDev.writeMcu(227, 224, 2,ints[0],ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		if(updateCode >=0 && updateCode < U_CNT_MAX){
			// Replays the current DataCanbus.DATA value of one slot to a new callback. Codes
			// outside 0..97 are ignored.
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	/**
	 * Each row is {CAN key code, key value passed to HandlerAnalysis.keyEvent}. Lookup is linear
	 * and takes the first match.
	 */
	int[][] KeyCanKeyTable = { 
			//来电,   挂断       
			{ 0x01, 7 }, { 0x04, 8 }, 
			//撤消    确认
			{ 0x07, 3 }, { 0x0A, 4 }, 
			//HOME
			{ 0x0C, 18 }, 
			//语音助手 
			{ 0x0D, 26}, 
			//返回  
			{ 0x10, 2 }, 
			//媒体 
			{ 0x19, 0x0C }, 
			//导航
			{ 0x1D, 0 },  
			//音量
			{ 0x1C, 0x05 }, };
	
	int[][] KeyCanKeyTable2 = { 
			//来电， 挂断
			{ 0x01, 7 },  { 0x02, 8 },
			 //撤消  确认
			{ 0x03, 3 },  { 0x04, 4 },  
			{ 0x05, 13 }, { 0x06, 12 }, { 0x07, 2 }, };

	private Runnable mSendCarType = new Runnable() {
		@Override
		public void run() {
			// Only ids 0x2D01C5 and 0x3001C5 send anything, 0 and 1 respectively; for other ids
			// the tick does nothing.
			switch (DataCanbus.sCanbusId) {
			case 0x2D01C5:
				ToolkitDev.writeMcu(227, -18, 1, 0);
				break;
			case 0x3001C5:
				ToolkitDev.writeMcu(227, -18, 1, 1);
				break;
			}
		}
	};
	
}
