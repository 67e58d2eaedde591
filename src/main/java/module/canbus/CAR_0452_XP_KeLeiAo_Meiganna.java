/*
 * Decodes incoming CAN frames for one vehicle variant and forwards the values to HandlerCanbus
 * update codes, the main radar and outside-temperature handlers, and key events. onHandle switches
 * on the frame type byte at packData[start], with the payload starting at start + 2. Key frames
 * share the CanKey and TemCanKey fields, so a release frame can finish the key pressed before it.
 * in() registers mAccOnOff for ACC-on events, which starts the CONTROL_CAR_ACCON tick that sends a
 * short burst of MCU writes, and out() undoes both. register replays the stored value of a code to
 * a new callback, and cmd forwards one host command to the MCU.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_XP_KeLeiAo_Meiganna extends CanbusBase {

	/**
	 * Codes 98 to 102 frame the trip values decoded from frame 0x81; U_CNT_MAX is the exclusive
	 * upper bound register accepts, so codes 0 to 102 can be replayed.
	 */
	public static final int U_CARINFO_BEGIN  = 98;
	public static final int U_CARINFO_OIL_AVG  = 99;
	public static final int U_CARINFO_TOTAL_MILE  = 100;
	public static final int U_CARINFO_SPEED_AVG  = 101;
	public static final int U_CARINFO_END  = 102;
	public static final int U_CNT_MAX      = 103;
	
	int CanKey = 0x00;		//键值
	/**
	 * Row index of the last matched key, used later to send its key-up. 0xff means nothing is
	 * pending. It starts at 0xff.
	 */
	int TemCanKey = 0xff;		//键值
	/**
	 * Maps each CAN key code (column 0) to the keycode passed to HandlerAnalysis.keyEvent (column
	 * 1). TemCanKey stores a row index into this table, not a key; 0x09 and 0x0a share keycode 18,
	 * and 0x07 and 0x16 share 2.
	 */
	int[][] KeyCanKeyTable = new int[][]
    		{			//键值		keycode
    			{	0x01,	7		},
    			{	0x02,	8		},
    			{	0x03,	3		},
    			{	0x04,	4		},
    			{	0x06,	12		},
    			{	0x07,	2		},
    			{	0x09,	18		},
    			{	0x0a,	18		},
    			{	0x12,	13		},
    			{	0x15,	6		},
				{	0x16,	2		}
    		};
	
	int carmute = 0;
	
	/**
	 * Countdown of CONTROL_CAR_ACCON ticks; set back to 5 on each ACC-on event and whenever the
	 * countdown ends.
	 */
	byte Recvflag = 5;
	/**
	 * Runs on each ACC-on notification registered in in(); it adds the tick task and restarts its
	 * countdown.
	 */
	Runnable mAccOnOff = new Runnable(){
		public void run() {	
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	
	private Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Starting from 5, ticks leave 4, 3, 2 and 1 and send the writes four times; the fifth
			// tick reaches 0 and removes the task instead of writing.
			Recvflag--;
			if (Recvflag <= 0) {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			} else {
				// The first write is sent only while ACC is on, with its fourth argument chosen by
				// the high canbus id; other ids skip it, while the two 144 writes below still go
				// out.
				if (DataMain.sAccOn == 1) {
					switch (DataCanbus.sCanbusId_H) {
					case 0x22:
						ToolkitDev.writeMcu(227, 137, 2, 6, 0);
						break;
					case 0x23:
						ToolkitDev.writeMcu(227, 137, 2, 0, 0);
						break;
					case 0x24:
						ToolkitDev.writeMcu(227, 137, 2, 2, 0);
						break;
					default:
						break;
					}
				}
				ToolkitDev.writeMcu(227, 144, 2, 33, 0);
				ToolkitDev.writeMcu(227, 144, 2, 129, 0);
			}
		}
	};

	@Override  
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode) {
		// Code 0 forwards the first two ints to the MCU only when HandlerCanbus.isIntOk accepts
		// the array for two values; every other code is ignored.
		case 0:
			if (HandlerCanbus.isIntOk(ints, 2)) {
				ToolkitDev.writeMcu(227, 149,2,ints[0], ints[1]);
			}
			break;
			} 
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Only codes 0 to 102 are replayed; codes such as 1031 and 1032 written by onHandle fall
		// outside this range and are ignored here.
		if(updateCode >= 0 && updateCode < U_CNT_MAX){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
	
	@Override
	public void onHandle(byte[] packData, int start, int size) {
		// packData[start] is a signed byte, so 0x81 needs the (byte) cast to match.
		switch (packData[start]) {
		case (byte) 0x81:
			// Average oil and average speed are big-endian 16-bit values from bytes 2-3 and 4-5.
			HandlerCanbus.update(U_CARINFO_OIL_AVG, new int[]{packData[start + 2] << 8 & 0xff00 | packData[start + 3] & 0xff});
			HandlerCanbus.update(U_CARINFO_SPEED_AVG, new int[]{packData[start + 4] << 8 & 0xff00 | packData[start + 5] & 0xff});
			// Total mileage takes only the low bit of byte 8, as bit 16 above bytes 6 and 7; for
			// example bytes 6, 7, 8 of 0x12, 0x34, 0x01 give 0x11234, which is 70196.
			HandlerCanbus.update(U_CARINFO_TOTAL_MILE, new int[]{packData[start + 8] << 16 & 0x10000
					| packData[start + 6] << 8 & 0xff00 | packData[start + 7] & 0xff});
			break;
		case 0x20: {
			int BtnStatus = packData[start + 3] & 0xff;
			CanKey = packData[start + 2] & 0xff;

			// i is kept after the loop: it holds the matching row, or KeyCanKeyTable.length when
			// the key is not listed.
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						// TemCanKey is set for every listed key, including those handled by the
						// special cases below, and only the default branch clears it.
						TemCanKey = i;
					}
					break;
				}
			}

			switch (CanKey) {
			// Keys 0x03 and 0x04 send a full down and up on the press frame only, choosing the
			// keycode by the running app id; their release frames do nothing.
			case 0x03:
				if (BtnStatus == 1) {
					switch (DataMain.sAppId) {
					case 1:
						HandlerAnalysis.keyEvent(67, 0);
						HandlerAnalysis.keyEvent(67, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(35, 0);
						HandlerAnalysis.keyEvent(35, 1);
						break;
					}
				}
				break;
			case 0x04:
				if (BtnStatus == 1) {
					switch (DataMain.sAppId) {
					case 1:
						HandlerAnalysis.keyEvent(68, 0);
						HandlerAnalysis.keyEvent(68, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(34, 0);
						HandlerAnalysis.keyEvent(34, 1);
						break;
					}
				}
				break;
			// Both 0x09 and 0x0a send keycode 26 while the phone state is 3 or 5, otherwise 18,
			// again as one click on press.
			case 0x09:
			case 0x0a:
				if (BtnStatus == 1) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					}
				}
				break;
			default:
				// press sends key down, release sends key up for the last pressed key
				if (BtnStatus == 1) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if (BtnStatus == 0) {
					// The key-up uses the stored row, not the key in this frame. After pressing
					// 0x01 (keycode 7 down), a release frame carrying key 0x00 matches no row but
					// still sends keycode 7 up and clears TemCanKey.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
				break;
			}
			break;
		}
		case 0x21: {
			int db0 = packData[start + 2] & 0xff;
			int db5 = packData[start + 3] & 0xff;
			int db2 = packData[start + 4] & 0xff;

			// Byte 2 is a bit field: bit 6, bits 4-5, bit 3, bit 2, bit 1 and bit 0 go to codes
			// 11, 12, 13, 14, 16 and 65; only code 12 takes two bits, 0 to 3.
			HandlerCanbus.update(11, new int[]{(db0 >> 6)&0x01});
			HandlerCanbus.update(12, new int[]{(db0 >> 4)&0x03});
			HandlerCanbus.update(13, new int[]{(db0 >> 3)&0x01});
			HandlerCanbus.update(14, new int[]{(db0 >> 2)&0x01});
			HandlerCanbus.update(16, new int[]{(db0 >> 1)&0x01});
			HandlerCanbus.update(65, new int[]{(db0 >> 0)&0x01});
			
			// Bits 0 to 2 of byte 3 go to codes 18, 19 and 20, and byte 4 goes unchanged to code
			// 21.
			HandlerCanbus.update(18, new int[]{(db5 >> 0)&0x01});
			HandlerCanbus.update(19, new int[]{(db5 >> 1)&0x01});
			HandlerCanbus.update(20, new int[]{(db5 >> 2)&0x01});
			
			int db3 = packData[start + 5] & 0xff;
			int db4 = packData[start + 6] & 0xff;
			HandlerCanbus.update(21, new int[]{db2 & 0xff});
			// When the system property persist.fyt.reversetemp is true, bytes 5 and 6 swap between
			// codes 27 and 28.
			boolean backCar = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
			if (backCar) {
				db3 = packData[start + 6] & 0xff;
				db4 = packData[start + 5] & 0xff;
			} else {
				db3 = packData[start + 5] & 0xff;
				db4 = packData[start + 6] & 0xff;
			}
			// Raw 0, 254 and 255 become -1, -2 and -3; any other byte, 1 to 253, is sent as is.
			switch (db3 & 0xff) {
			case 0:
				HandlerCanbus.update(27, new int[]{-1});
				break;
			case 255:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			case 254:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			default:
				HandlerCanbus.update(27, new int[]{db3 & 0xff});
				break;
			}
			switch (db4 & 0xff) {
			case 0:
				HandlerCanbus.update(28, new int[]{-1});
				break;
			case 255:
				HandlerCanbus.update(28, new int[]{-3});
				break;
			case 254:
				HandlerCanbus.update(28, new int[]{-2});
				break;
			default:
				HandlerCanbus.update(28, new int[]{db4 & 0xff});
				break;
			}
			
			// Code 55 gets the top two bits of byte 7, a value from 0 to 3.
			int db6 = (packData[start + 7] >> 6) & 0x03;
			HandlerCanbus.update(55, new int[]{db6});
			break;
		}
		case 0x22:
			// Rear radar: bytes 2 to 5 are the left, middle-left, middle-right and right sensors,
			// each converted by CarGetRadarDistance44.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance44(packData[start+2]&0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance44(packData[start+3]&0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance44(packData[start+4]&0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance44(packData[start+5]&0xff));
			break;
		case 0x28:
		{
			int db0 = packData[start + 2] & 0xff;
			// Bits 6 and 7 go to codes 1 and 2 by which side the driver sits on; with the driver
			// on the left, bit 6 goes to code 1.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{(db0 >> 6)&0x01});
				HandlerCanbus.update(2, new int[]{(db0 >> 7)&0x01});
			} else {
				HandlerCanbus.update(1, new int[]{(db0 >> 7)&0x01});
				HandlerCanbus.update(2, new int[]{(db0 >> 6)&0x01});
			}
			HandlerCanbus.update(4, new int[]{(db0 >> 5)&0x01});
			HandlerCanbus.update(3, new int[]{(db0 >> 4)&0x01});
			HandlerCanbus.update(5, new int[]{(db0 >> 3)&0x01});
			HandlerCanbus.update(0, new int[]{(db0 >> 2)&0x01});

			int db1 = packData[start + 3] & 0xff;

			// Outside temperature is 600 + 10 * byte 3, so 20 gives 800; 0xfe and 0xff send 0
			// instead.
			if (db1 != 0xff && db1 != 0xfe) {
				int temp = 600 + db1 * 10;
				HandlerMain.tempOut(temp);
			} else {
				HandlerMain.tempOut(0);
			}
			break;
		}
		case 0x41:
			// Byte 2 is a sub-type; sub-types other than 0x02 and 0x03 are ignored.
			switch (packData[start + 2]) {
			case 0x02: {
				int db1 = packData[start + 14] & 0xff;
				int db2 = packData[start + 15] & 0xff;
				// Bytes 14 and 15 form a 16-bit value divided by 100 with integer division, so
				// 0x1388 (5000) gives 50 and anything below 100 gives 0.
				int temp = ((db1 << 8 | db2) & 0xffff) / 100;
				HandlerCanbus.update(1031, new int[]{temp});
				break;
			}
			case 0x03: {
				// Big-endian 16-bit value from bytes 3 and 4; 65280 and 255 are the masks 0xff00
				// and 0xff.
				int light = packData[start + 3] << 8 & 65280 | packData[start + 4]
						& 255;
				HandlerCanbus.update(1032, new int[]{light});
				break;
			}
			default:
				break;
			}
			break;
		case 0x30:
			 HandlerCanbus.HandguijNew(packData[start+2], packData[start+3], false, 5360);
			 break;
		case 0x7f: {
			// Version text is every byte after the two header bytes, decoded with the platform
			// default charset.
			String ver = new String(packData, start + 2, size - 2);
			HandlerCanbus.canbusVer(ver);
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public void in() {
		// Paired with removeNotify in out(), which also removes the tick task if a countdown is
		// still running.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		
		// Reports doors, air and outside temperature as present and rotating as absent, and names
		// the app package to show.
		CANBUS_INFO.mAppShow = new String[]{
				"com.valdetra.canbus"
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}
}
