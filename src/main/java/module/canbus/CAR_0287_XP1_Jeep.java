/*
 * Decodes frames from a vehicle CAN adapter and turns them into data updates, radar distances and
 * key events, and sends control frames back to the MCU. onHandle picks the frame type from the
 * first byte and reads fields starting two bytes after it. in() registers the periodic and
 * event-driven Runnables and sets which car features exist, based on sCanbusId_H; out() removes
 * the same Runnables. An ACC-on event starts a short countdown, kept in Recvflag, that resends the
 * ACC state and a related control value to the MCU once per tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;

/**
 * Update codes 98 to 108 are local to this car; U_CNT_MAX bounds the DATA indices that register()
 * will read.
 */
public class CAR_0287_XP1_Jeep extends CanbusBase {
	public static final int U_CAREQ_D17_D0_B70 = 99;
	public static final int U_CAREQ_D17_D1_B70 = 100;
	public static final int U_CAREQ_D17_D2_B70 = 101;
	public static final int U_CAREQ_D17_D3_B70 = 102;
	public static final int U_CAREQ_D17_D4_B70 = 103;
	public static final int U_CAREQ_D17_D5_B70 = 104;
	public static final int U_CAREQ_D17_D6_B70 = 105;
	public static final int U_CARINF_D28_D1_B4 = 108;
	public static final int U_CARINF_D28_D1_B5 = 107;
	public static final int U_CARINF_D28_D1_B6 = 106;
	public static final int U_CARINF_D40_D40_D3_B1 = 98;
	public static final int U_CNT_MAX = 109;

	/**
	 * Holds the raw key byte of the latest 0x20 frame.
	 */
	int CanKey = 0;
	/**
	 * Table row index of the last key pressed; 255 means no key is waiting for its release.
	 */
	int TemCanKey = 255;
	
	// {car key code, local key code}
	int[][] KeyCanKeyTable = {
		{1,7},
		{2,8},
		{3,4},
		{4,3},
		{5,12},
		{7,2},
		{8,13},
		{9,18},
		{10,26},
		{18,16},
		{19,12},
		{20,25},
		{21,6},
		{22,16},
		{27,0},
		{32,49},
		{33,40},
		{34,41},
		{35,42},
		{36,43},
		{37,44},
		{38,45},
		{39,46},
		{40,47},
		{41,48},
		{49,5},
		{50,1},
		{51,5},
		{52,1},
		{53,58},
		{54,18},
		{55,62},
		{56,6},
		{57,24},
		{58,54},
		{59,0},
		{60,67},
		{61,68},
		{62,21},
		{63,25},
		{64,38},
		{65,8},
		{66,7},
		{67,30},
		{68,31},
		{69,6},
		{70,5},
		{71,2},
		{72,16},
	};
	
	/**
	 * Every case reads its fields from start+2 onward, so the frame must hold at least as many
	 * bytes as the case indexes.
	 */
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start] & 0xFF) {
		case 0x30:
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 0x28: {
			// One byte is split into two nibbles: a byte of 0x5A sends 5 to code 29 and 10 to code
			// 30.
			HandlerCanbus.update(29, new int[] {(data[start + 2] >> 4) & 0xF});
			HandlerCanbus.update(30, new int[] {(data[start + 2] >> 0) & 0xF});
			HandlerCanbus.update(66, new int[] {((data[start + 3] >> 7)&0x01)});
			HandlerCanbus.update(U_CARINF_D28_D1_B6, new int[] {((data[start + 3] >> 6)&0x01)});
			HandlerCanbus.update(U_CARINF_D28_D1_B5, new int[] {((data[start + 3] >> 5)&0x01)});
			HandlerCanbus.update(U_CARINF_D28_D1_B4, new int[] {((data[start + 3] >> 4)&0x01)});
		} break;
		case 0x29: {
			HandlerCanbus.HandguijNew(data[start+2],data[start+3], false, 1000);	
		} break;
		case 0x41:
			Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start+2] >> 6)&0x01, (data[start+2] >> 7)&0x01,0);
			break;
		case 0x17: {
			HandlerCanbus.update(U_CAREQ_D17_D0_B70, new int[] {data[start+2] & 0xFF});
			HandlerCanbus.update(U_CAREQ_D17_D1_B70, new int[] {data[start+3] & 0xFF});
			HandlerCanbus.update(U_CAREQ_D17_D2_B70, new int[] {data[start+4] & 0xFF});
			HandlerCanbus.update(U_CAREQ_D17_D3_B70, new int[] {data[start+5] & 0xFF});
			HandlerCanbus.update(U_CAREQ_D17_D4_B70, new int[] {data[start+6] & 0xFF});
			HandlerCanbus.update(U_CAREQ_D17_D5_B70, new int[] {data[start+7] & 0xFF});
			HandlerCanbus.update(U_CAREQ_D17_D6_B70, new int[] {data[start+8] & 0xFF});
		} break;
		case 0x22: {//后雷达
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance43(data[start+2]&0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance45(data[start+3]&0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance45(data[start+4]&0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance43(data[start+5]&0xFF));
		} break;
		case 0x23: {//前雷达
			int fl = data[start+2]&0xFF;
			int fml = data[start+3]&0xFF;
			int fmr = data[start+4]&0xFF;
			int fr = data[start+5]&0xFF;
			// Only a change in any front sensor value can pop up the radar view, and only while
			// DataMain.sHostBackcar is 0, so an unchanged frame does not re-trigger it.
			if (Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml || Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr) {
				Type1Xp1Data.RadarFl = fl;
				Type1Xp1Data.RadarFml = fml;
				Type1Xp1Data.RadarFmr = fmr;
				Type1Xp1Data.RadarFr = fr;
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					// Schedules the shared radar control Runnable on the 1 s tick.
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance43(data[start+2]&0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance45(data[start+3]&0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance45(data[start+4]&0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance43(data[start+5]&0xFF));
		} break;
		case 0x24: {
			int B0 = data[start + 2];
			// Bit 0 gates the door updates; if it is clear, codes 1 to 5 keep their old values.
			if ((B0&0x01) != 0) {
				// Bits 6 and 7 swap between codes 1 and 2 for right-hand drive: B0=0x41 with the
				// driver on the left sends 1 to code 1 and 0 to code 2.
				if(DataCanbus.sDriverOnRight==0) {
					HandlerCanbus.update(1, new int[] {(B0 >> 6) & 0x01});
					HandlerCanbus.update(2, new int[] {(B0 >> 7) & 0x01});
				} else {
					HandlerCanbus.update(1, new int[] {(B0 >> 7) & 0x01});
					HandlerCanbus.update(2, new int[] {(B0 >> 6) & 0x01});
				}
				HandlerCanbus.update(3, new int[] {(B0 >> 4) & 0x01});
				HandlerCanbus.update(4, new int[] {(B0 >> 5) & 0x01});
				HandlerCanbus.update(5, new int[] {(B0 >> 3) & 0x01});
			}
			// Only the eleven listed canbus IDs take 360-view on/off bits from the second byte of
			// this frame.
			switch(DataCanbus.sCanbusId) {
	    	case 524575:
	    	case 590111:
	    	case 655647:
	    	case 721183:
	    	case 786719:
	    	case 852255:
	    	case 917791:
	    	case 983327:
	    	case 1048863:
	    	case 1114399:
	    	case 1179935:
	    	{
	    		 Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start+3] >> 6)&0x01, (data[start+3] >> 7)&0x01,0);
	    	}
	    	break;
	    	default:
	    		break;
	    	}
		} break;
		case 0x20: {
			int B0 = data[start+2] & 0xFF;
			int B1 = data[start+3] & 0xFF;
			this.CanKey = B0;
			int k = 0;
	        // Linear search; if no row matches, k ends equal to the table length and later guards
	        // test for that.
	        for (; k < this.KeyCanKeyTable.length; k++) {
	        	if (this.CanKey == this.KeyCanKeyTable[k][0]) {
	        		// A key byte of 0 is the release frame, so it never overwrites the remembered
	        		// pressed key.
	        		if (this.CanKey != 0x00) {
	        			this.TemCanKey = k;
	        		}
	        		break;
	        	}
	        }
	        switch (this.CanKey) {
	        case 0x41:
	            // B1 is used as a repeat count: B1=3 for key 0x41 sends three DOWN events of local
	            // key 8, then one UP.
	            for(int j=0;j<B1;j++) {
	        	HandlerAnalysis.keyEvent(8, KeyEvent.ACTION_DOWN);
	        	}
	        	HandlerAnalysis.keyEvent(8, KeyEvent.ACTION_UP);
	        	break;
	        case 0x42:
	            for(int j=0;j<B1;j++) {
	        	HandlerAnalysis.keyEvent(7, KeyEvent.ACTION_DOWN);
	        	}
	        	HandlerAnalysis.keyEvent(7, KeyEvent.ACTION_UP);
	        	break;
	        case 0x43:
	            for(int j=0;j<B1;j++) {
	        	HandlerAnalysis.keyEvent(30, KeyEvent.ACTION_DOWN);
	        	}
	        	HandlerAnalysis.keyEvent(30, KeyEvent.ACTION_UP);
	        	break;
	        case 0x44:
	            for(int j=0;j<B1;j++) {
	        	HandlerAnalysis.keyEvent(31, KeyEvent.ACTION_DOWN);
	        	}
	        	HandlerAnalysis.keyEvent(31, KeyEvent.ACTION_UP);
	        	break;
	        default:
	        	// B1 of 1 is a press: key byte 0x03 matches row 2, so local key 4 goes DOWN and
	        	// TemCanKey becomes 2.
	        	if(B1 == 0x01) {
	        		if(k < this.KeyCanKeyTable.length)
	        		HandlerAnalysis.keyEvent(this.KeyCanKeyTable[k][1], KeyEvent.ACTION_DOWN);
	        	}else if(B1 == 0x00){
	        		if(this.TemCanKey < this.KeyCanKeyTable.length&&this.TemCanKey != 255)
	        		HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], KeyEvent.ACTION_UP);
	        		this.TemCanKey = 255;
	        	}          	
	            break;
	        }
		} break; 
		case 0x40: { 
	        // Only the sub-type 0x40 in the first data byte carries the bit read here.
	        if ((data[start+2] & 0xFF) == 0x40) {
	            HandlerCanbus.update(U_CARINF_D40_D40_D3_B1, new int[] {(data[start+5] >> 1) & 0x1});
	          }
	    } break;
	    default:
	    	break;
	}
	}

	@Override
	public int[] balfadeOfCalling() {
		return new int[] { 8, 8 };
	}

	/**
	 * Runs on radio frequency changes, app ID changes and every 1 s tick.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal9();
		}
	};
	private Runnable mCarAmpOn = new Runnable() {
		
		@Override
		public void run() {
			ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x01, 0x01);
		}
	};
	/**
	 * Polled every 200 ms; sends the frame only while reverse is active, the four-camera app is on
	 * top, or the system property asks for it.
	 */
	private Runnable mCarBack = new Runnable() {
		
		@Override
		public void run() {
			if(DataMain.sHostBackcar==1
				|| JumpPage.isAppTop("com.valdetra.fourcamera2")
				|| SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
				ToolkitDev.writeMcu(0xE3, 0x90, 4, 0x29, 0x00, 0x00, 0x00);
			} 				
		}
	};
	
	@Override
	public void in() {
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal,1);
		HandlerAnalysis.add1STick(mCarDisNormal);
		HandlerCanbus.add200msTick(mCarBack);
		EventMain.NE_ACC_ON.addNotify(mAccOnOff,1);
		// Only the door flag is set; air, temperature, volume, field and EQ are marked absent,
		// except air control for IDs 10 to 12.
		CANBUS_INFO.mExistDoor=1;
		CANBUS_INFO.mExistAir=0;
		CANBUS_INFO.mExistAirControl=0;
		CANBUS_INFO.mExistTempOut=0;
		CANBUS_INFO.mExistCarVol=0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq=0;
		// The amp-on frame is sent on the 1 s tick only for the listed IDs; others never get it.
		switch(DataCanbus.sCanbusId_H) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				HandlerAnalysis.add1STick(mCarAmpOn);
				break;
			case 10:
			case 11:
			case 12:
				CANBUS_INFO.mExistAirControl=1;
				HandlerAnalysis.add1STick(mCarAmpOn);
				break;
			default: 
				break;
		}
		// IDs 2 and 6 and any above 18 get no app to show, so mAppShow becomes null for them.
		switch(DataCanbus.sCanbusId_H) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			break;
		default:
			CANBUS_INFO.mAppShow = null;
			break;
		}
	}
	@Override
	public void out() {
		
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		HandlerAnalysis.remove1STick(mCarDisNormal);
		HandlerCanbus.remove200msTick(mCarBack);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// The ACC countdown and amp-on ticks may have been added by in() or mAccOnOff, so they are
		// removed here as well.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerAnalysis.remove1STick(mCarAmpOn);
	}
	
	/**
	 * Countdown shared by mAccOnOff and CONTROL_CAR_ACCON; a byte, so the values 8 and 9 stay well
	 * within range.
	 */
	byte Recvflag=8;
	Runnable mAccOnOff = new Runnable() {
		
		@Override
		public void run() {
			// Each ACC event restarts the countdown at 8, so a new event during a running
			// countdown lengthens it.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=8;
			switch(DataCanbus.sCanbusId_H) {
				case 1:
				case 3:
				case 5:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x02, 0);
					break;
				default: 
					break;
			}
		}
	};
	// Resends the ACC state to the MCU on each tick until Recvflag runs out
	private Runnable CONTROL_CAR_ACCON = new Runnable() {
		
		@Override
		public void run() {
			// Decrement comes first, so starting from 8 the frames go out on seven ticks (values 7
			// to 1) and the tick is removed on the eighth.
			Recvflag--;
			if(Recvflag>0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if(DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(0xE3, 0x90, 4, 0x30, 0, 0, 0);
					switch(DataCanbus.sCanbusId_H) {
						case 1:
						case 3:
						case 5:
						case 7:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
							// For the listed IDs the value is 0 on the first four ticks (Recvflag
							// 7 to 4) and 24 on the last three (3 to 1).
							if(Recvflag<=3) {
								ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x02, 24);
							} else {
								ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x02, 0);
							}
							break;
						default: 
							break;
					}
				} else {
					ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x02, 0);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				// Left at 9 after stopping; mAccOnOff resets it to 8 before the tick is added
				// again.
				Recvflag = 9;
			}
		}
	};
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode) {
		// ints must hold two values; both go straight into the frame.
		case 0: {// 原车通话
			ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 2, ints[0], ints[1]);
		}break;
		case 1: {// 控制命令
			// Command 8 always sends 0xAA in place of ints[1], so a caller need only give ints[0]
			// for it.
			if (ints[0] == 8) {
				ToolkitDev.writeMcu(0xE3, (byte) 0x84, 2, 8, 0xAA);
			} else {
				ToolkitDev.writeMcu(0xE3, (byte) 0x84, 2, ints[0], ints[1]);
			}
		}break;
		case 2: {// 芯片申请电源
			ToolkitDev.writeMcu(0xE3, (byte) 0x85, 1, ints[0]);
		}break;
		default: {
		} break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// The bounds check keeps DATA reads inside 0 to 108; other codes are ignored and the
		// callback gets nothing.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			// Pushes the current stored value at once, so a new listener does not wait for the
			// next frame.
			ModuleCallbackList.update(callback, updateCode, new int[] {DataCanbus.DATA[updateCode] });
		}
	}
}
