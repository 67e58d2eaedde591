/*
 * Decodes frames from the car bus adapter and passes values on to the rest of the system. onHandle
 * switches on the first byte of each frame and publishes door, radar, climate, mute, info and
 * steering-key data through HandlerCanbus.update under numeric ids; register answers a new
 * callback with the current value of such an id from DataCanbus.DATA. The fields carmute, CanKey
 * and TemCanKey persist between frames so that a mute change or a key release can be matched to an
 * earlier frame. in() and out() must be called as a pair, to add and later remove the notifier
 * that reports the foreground source to the MCU. cmd turns numbered UI commands into MCU writes.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CAR_0452_XBS_Nissan_Cedric extends CanbusBase {
	/**
	 * Upper 16 bits of DataCanbus.sCanbusId, set in in().
	 */
	int carId;
	int carcdstate = 0;
	/**
	 * Raw key code from byte 2 of the last 0x20 frame.
	 */
	int CanKey = 0;
	// Pairs of { car key code, system key code }
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 3 }, { 4, 4 }, { 6, 13 }, { 7, 2 }, { 9, 18 }, { 10, 26 }, { 21, 6 },
			{ 22, 29 }, { 0x87, 0 }, { 23, 0 }, { 24, 31 }, { 25, 30 }, { 26, 5 }, { 27, 1 }, { 28, 1 },
			
			{ 32,12},

			{ 33,58},
			{ 34,55},
			{ 35, 6 },
			
			{ 36,31 },
			{ 37,30 },
			{ 38,34},
			{ 39,35 },
			{ 40,32 },
			{ 41,33 },
			{ 42,29},
			{ 43,72 },

			{ 44,71},
			{ 45,25},
			{ 46,0},
			{ 47, 38},
			{ 48, 40},
			{ 49, 41},
			{ 50, 42},
			{ 51, 43},
			{ 52, 44},
			{ 53, 45},
			{ 54, 21},
			{ 55, 22},

			{ 56,53},
			{ 57,39},
			{ 58,64},
			{ 59, 3},
			{ 60, 4},
			{ 61, 11},
	};
	// Table index of the key currently held down, 0xFF when none
	int TemCanKey = 0xFF;
	/**
	 * Ids 98 to 115 extend the shared id space for this car; U_CNT_MAX is one past the last and
	 * bounds register.
	 */
	public static final int U_CARINF_D6B_D0_D1_D2_D3 = 98;
	public static final int U_CARINF_D6B_D4_D5 = 99;
	public static final int U_CARINF_D6B_D6_D7 = 100;
	public static final int U_CARINF_D6D_D0_B0 = 101;
	public static final int U_CARINF_D6D_D0_B1 = 102;
	public static final int U_CARINF_D6D_D0_B3 = 103;
	public static final int U_CARINF_D6D_D0_B4 = 104;
	public static final int U_CARINF_D6D_D1_B70 = 105;
	public static final int U_CARINF_D6D_D2_B70 = 106;
	public static final int U_CARINF_D93_D0_B70 = 107;
	public static final int U_CARINF_D93_D1_B70 = 108;
	public static final int U_CARINF_D93_D2_B70 = 109;
	public static final int U_CARINF_D93_D3_B70 = 110;
	public static final int U_CARINF_D93_D4_B70 = 111;
	public static final int U_CARINF_D93_D5_B70 = 112;
	public static final int U_CARINF_D93_D6_B70 = 113;
	public static final int U_CARINF_D93_D7_B70 = 114;
	public static final int U_JUMP_SOS_PAGE = 115;
	public static final int U_CNT_MAX = 116;
/**
 * Last mute byte seen in a 0x91 frame, so that only changes are acted on.
 */
int carmute =0;
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// Byte 0 selects the frame type; the payload starts at byte 2.
		switch (data[offset + 0]) {
		case (byte) 0x91: {
			   int newMuteState = data[offset+2] & 0xFF;
			   // A repeated mute value does nothing, so key 12 is pressed and released once per
			   // change, not on every frame.
			   if(carmute !=newMuteState )
			   {
				   // Any non-zero state toggles with key 12 unless DataSound.sMuteSrc is already
				   // 1. Going from 1 or 2 back to 0 toggles only when sMuteSrc is 1.
				   if(newMuteState !=0){
					if(DataSound.sMuteSrc!=1){
						HandlerAnalysis.keyEvent(12,0);
						HandlerAnalysis.keyEvent(12,1);
					}
				   }else{
						if((carmute==1||carmute==2)&&newMuteState==0){
							if(DataSound.sMuteSrc==1){
								HandlerAnalysis.keyEvent(12,0);
								HandlerAnalysis.keyEvent(12,1);
							}
						}
					}
					HandlerCanbus.update(U_JUMP_SOS_PAGE, new int[] { data[offset+2] & 0xFF });
					carmute = newMuteState;
				}

		break;
		}
		case (byte) 0x29:
			// Both data bytes and the constant are handed on unchanged.
			HandlerCanbus.HandguijNew(data[offset + 2],data[offset + 3],true,5680);
			break;

		case (byte) 0x1D:
		{
			int F_left = data[offset + 2] & 0xFF;
			int S_left = data[offset + 3] & 0xFF;
			int S_right = data[offset + 4] & 0xFF;
			int F_right = data[offset + 5] & 0xFF;
			// All four sensors at 0 closes the radar view. Otherwise the view opens only when a
			// reading differs from the stored one and DataMain.sHostBackcar is 0.
			if ((F_left == 0) && (S_left == 0) && (S_right == 0) && (F_right == 0)) {
				HandlerMain.radar(0);
			} else if (((Type1Xp1Data.RadarFl != F_left) || (Type1Xp1Data.RadarFml != S_left) || (Type1Xp1Data.RadarFmr != S_right) || (Type1Xp1Data.RadarFr != F_right))) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The stored readings are updated even when the view was not opened, so the next frame
			// compares against these values.
			Type1Xp1Data.RadarFl = F_left;
			Type1Xp1Data.RadarFml = S_left;
			Type1Xp1Data.RadarFmr = S_right;
			Type1Xp1Data.RadarFr = F_right;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance53(data[offset + 2]));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance53(data[offset + 3]));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance53(data[offset + 4]));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance53(data[offset + 5]));
			break;
		}

		case (byte) 0x1E:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance53(data[offset + 2]));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance53(data[offset + 3]));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance53(data[offset + 4]));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance53(data[offset + 5]));
		break;

		case (byte) 0x24:
		{
			// Bits 6 and 7 are swapped when DataCanbus.sDriverOnRight is non-zero, so ids 1 and 2
			// follow the driver side. Bits 3 to 5 map the same way in both cases.
			byte doorState = data[offset + 2];
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (doorState >> 6) & 0x01 });
				HandlerCanbus.update(2, new int[] { (doorState >> 7) & 0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { (doorState >> 7) & 0x01 });
				HandlerCanbus.update(2, new int[] { (doorState >> 6) & 0x01 });
			}
			HandlerCanbus.update(3, new int[] { (doorState >> 4) & 0x01 });
			HandlerCanbus.update(4, new int[] { (doorState >> 5) & 0x01 });
			HandlerCanbus.update(5, new int[] { (doorState >> 3) & 0x01 });
			break;
		}
		case (byte) 0x30:
			// Version text is bytes 2 to the end of the frame (size - 2 bytes), decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
			break;
		case (byte) 0x6b:
		{
			// Little-endian: bytes 2..5 = 0x10, 0x20, 0x30, 0x40 give 0x40302010. The two
			// following values are 16-bit little-endian pairs.
			HandlerCanbus.update(U_CARINF_D6B_D0_D1_D2_D3, new int[] { (data[offset + 5] & 0xFF) << 24
					| (data[offset + 4] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 8 | (data[offset + 2] & 0xFF) });
			HandlerCanbus.update(U_CARINF_D6B_D4_D5, new int[] { (data[offset + 7] & 0xFF) << 8 | (data[offset + 6] & 0xFF) });
			HandlerCanbus.update(U_CARINF_D6B_D6_D7, new int[] { (data[offset + 9] & 0xFF) << 8 | (data[offset + 8] & 0xFF) });
			break;
		}
		case (byte) 0x6d:
		{
			// Bits 0, 1, 3 and 4 of byte 2 each become a 0/1 value. Bytes 3 and 4 are sent
			// unsigned.
			HandlerCanbus.update(U_CARINF_D6D_D0_B0, new int[] { (data[offset + 2] >> 0) & 0x01 });
			HandlerCanbus.update(U_CARINF_D6D_D0_B1, new int[] { (data[offset + 2] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARINF_D6D_D0_B3, new int[] { (data[offset + 2] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARINF_D6D_D0_B4, new int[] { (data[offset + 2] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARINF_D6D_D1_B70, new int[] { data[offset + 3] & 0xFF });
			HandlerCanbus.update(U_CARINF_D6D_D2_B70, new int[] { data[offset + 4] & 0xFF });
			break;
		}
		case (byte) 0x55:
		{
			// The property swaps which byte feeds id 27 and which feeds id 28. Each byte maps the
			// same way: 0x10 gives -2, 0x50 gives -3, 0x20..0x40 pass through (0x28 gives 40), and
			// anything else gives -1.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {

			HandlerCanbus.update(28, new int[] { 0x10 == (data[offset + 2]&0xFF) ? -0x2:0x50 == (data[offset + 2]&0xFF) ? -0x3:(data[offset + 2]&0xFF)>=0x20&&(data[offset + 2]&0xFF)<=0x40 ?(data[offset + 2]&0xFF):-0x1 });
			HandlerCanbus.update(27, new int[] { 0x10 == (data[offset + 3]&0xFF) ? -0x2:0x50 == (data[offset + 3]&0xFF) ? -0x3:(data[offset + 3]&0xFF)>=0x20&&(data[offset + 3]&0xFF)<=0x40 ?(data[offset + 3]&0xFF):-0x1 });
			}else{
			HandlerCanbus.update(27, new int[] { 0x10 == (data[offset + 2]&0xFF) ? -0x2:0x50 == (data[offset + 2]&0xFF) ? -0x3:(data[offset + 2]&0xFF)>=0x20&&(data[offset + 2]&0xFF)<=0x40 ?(data[offset + 2]&0xFF):-0x1 });
			HandlerCanbus.update(28, new int[] { 0x10 == (data[offset + 3]&0xFF) ? -0x2:0x50 == (data[offset + 3]&0xFF) ? -0x3:(data[offset + 3]&0xFF)>=0x20&&(data[offset + 3]&0xFF)<=0x40 ?(data[offset + 3]&0xFF):-0x1 });
			}
			int temp = 0;
			// Low nibble of byte 4 is sent as is.
			temp = (data[offset + 4]>>0)&0x0F;
			HandlerCanbus.update(21, new int[] { temp });

			int wind = 0;
			int up = 0;
			int down = 0;
			// High nibble of byte 4 sets three flags: 1 gives up, 2 gives up and down, 3 gives
			// down, 4 gives down and wind, 6 gives wind. Every other value leaves all three at 0.
			temp = (data[offset + 4]>>4)&0x0F;
			if(temp == 1)
			{
				up = 1;
				down = 0;
				wind = 0;
			}
			else if(temp==2)
			{
				up = 1;
				down = 1;
				wind = 0;
			}
			else if(temp==3)
			{
				up = 0;
				down = 1;
				wind = 0;
			}
			else if(temp==4)
			{
				up = 0;
				down = 1;
				wind = 1;
			}
			else if(temp==6)
			{
				up = 0;
				down = 0;
				wind = 1;
			}
			HandlerCanbus.update(18, new int[] { wind });
			HandlerCanbus.update(19, new int[] { up });
			HandlerCanbus.update(20, new int[] { down });

			// Single bits of bytes 6 and 8 go to their own ids. Bits 4 and 5 of byte 6 are not
			// read.
			HandlerCanbus.update(13, new int[] { (data[offset + 6]>>0)&0x01 });
			HandlerCanbus.update(11, new int[] { (data[offset + 6]>>1)&0x01 });
			HandlerCanbus.update(14, new int[] { (data[offset + 6]>>2)&0x01 });
			HandlerCanbus.update(12, new int[] { (data[offset + 6]>>3)&0x01 });
			HandlerCanbus.update(16, new int[] { (data[offset + 6]>>6)&0x01 });
			HandlerCanbus.update(65, new int[] { (data[offset + 6]>>7)&0x01 });
			HandlerCanbus.update(76, new int[] { (data[offset + 8]>>2)&0x01 });
		break;
		}
		case (byte) 0x93:
		{
			// Bytes 2, 7 and 8 are masked to 0..255. The others are passed as signed bytes,
			// -128..127.
			HandlerCanbus.update(U_CARINF_D93_D0_B70, new int[] { data[offset + 2] & 0xFF });
			HandlerCanbus.update(U_CARINF_D93_D1_B70, new int[] { data[offset + 3] });
			HandlerCanbus.update(U_CARINF_D93_D2_B70, new int[] { data[offset + 4] });
			HandlerCanbus.update(U_CARINF_D93_D3_B70, new int[] { data[offset + 5] });
			HandlerCanbus.update(U_CARINF_D93_D4_B70, new int[] { data[offset + 6] });
			HandlerCanbus.update(U_CARINF_D93_D5_B70, new int[] { data[offset + 7] & 0xFF });
			HandlerCanbus.update(U_CARINF_D93_D6_B70, new int[] { data[offset + 8] & 0xFF });
			HandlerCanbus.update(U_CARINF_D93_D7_B70, new int[] { data[offset + 9] });
			break;
		}
	
		case 0x20:

		{
			byte TemHigh = data[offset + 2];
			byte TemLow = data[offset + 3];
			int i;
			CanKey = TemHigh & 0xff;
		// After the loop, i is the index of the match, or KeyCanKeyTable.length when the code is
		// absent. Code 0 never overwrites TemCanKey, so a release frame can still find the key
		// that was held.
		for (i = 0; i < KeyCanKeyTable.length; i++) {
			if (CanKey == KeyCanKeyTable[i][0]) {
				if(CanKey!=0){
				TemCanKey = i;
				}
				break;
			}
		}
		switch (CanKey) {
		// Here the low byte is a repeat count: 0x18 with count 3 sends three presses of key 7
		// (octal 00007), then one release. 00010 is 8, 00037 is 31 and 00036 is 30 in octal.
		case 0x18:
			for (i = 0; i < (TemLow & 0xff); i++) {
				HandlerAnalysis.keyEvent(00007, 0);
			}
			HandlerAnalysis.keyEvent(00007, 1);
			break;
		case 0x19:
			for (i = 0; i < (TemLow & 0xff); i++) {
				HandlerAnalysis.keyEvent(00010, 0);
			}
			HandlerAnalysis.keyEvent(00010, 1);
			break;
		case 0x24:
			for (i = 0; i < (TemLow & 0xff); i++) {
				HandlerAnalysis.keyEvent(00037, 0);
			}
			HandlerAnalysis.keyEvent(00037, 1);
			break;
		case 0x25:
			for (i = 0; i < (TemLow & 0xff); i++) {
				HandlerAnalysis.keyEvent(00036, 0);
			}
			HandlerAnalysis.keyEvent(00036, 1);
			break;

		default:
			// A low byte of 1 presses the mapped key; codes not in the table send nothing. A low
			// byte of 0 releases the key stored in TemCanKey and clears it, so a second release
			// frame sends nothing.
			if ((TemLow & 0xff) == 1) {
			if(i<KeyCanKeyTable.length){
				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
			}
				break;
			} else if ((TemLow & 0xff) == 0) {
			if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=0xFF)
					{
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
				TemCanKey=0xFF;
			}
			break;
		}
			break;
		}
		
		default:
		{
			break;
					}
		}
	}

	public CAR_0452_XBS_Nissan_Cedric() {

	}

	@Override
	public void in() {
		// Keeps only the upper 16 bits of the id.
		carId = (DataCanbus.sCanbusId >> 16) & 0xFFFF;
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistParonama = 0;
		// Air control is offered only when the orientation is not 1, which is portrait in
		// Android's Configuration.
		if (App.getInstance().getResources()
				.getConfiguration().orientation != 1) {
		CANBUS_INFO.mExistAirControl = 1;
		}
		CANBUS_INFO.mExistCarUI = 0;
		// Removed again in out(); without that call the runnable keeps firing on app changes.
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
	}

	@Override
	public void out() {
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
	}

	// Reports the current source to the car display when the foreground app changes
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			// App 1 sends 0x02 for bands 65536..65538 and 0x01 for bands 0 and 1; other bands send
			// nothing. Case 8 falls through to share 0x04 with apps 9 and 10.
			switch (DataMain.sAppId) {
			case 1:
				if (DataRadio.sBand == 65536) {
					ToolkitDev.writeMcu(0xe3, 0x84, 0x01, 0x02);
				} else if (DataRadio.sBand == 65537) {

					ToolkitDev.writeMcu(0xe3, 0x84, 0x01, 0x02);
				} else if (DataRadio.sBand == 65538) {

					ToolkitDev.writeMcu(0xe3, 0x84, 0x01, 0x02);
				} else if (DataRadio.sBand == 0) {

					ToolkitDev.writeMcu(0xe3, 0x84, 0x01, 0x01);
				} else if (DataRadio.sBand == 1) {

					ToolkitDev.writeMcu(0xe3, 0x84, 0x01, 0x01);
				}
				break;
			case 5:
				ToolkitDev.writeMcu(0xe3, 0x84, 0x01, 0x05);
				break;
			case 8:

			case 9:
			case 10:
				ToolkitDev.writeMcu(0xe3, 0x84, 0x01, 0x04);
				break;
			}

		}
	};

	/**
	 * Alternated by cmd 2: the first call sends 0x22 and sets cmdindex to 1, the next sends 0xCC
	 * and sets it back to 0.
	 */
	int[] cmdid = new int[] { 0x22, 0xCC };
	int cmdindex = 0;
	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		// Each case reads fixed positions of ints, so the caller must supply at least one value
		// (two for cases 1 and 3). Unknown ids are ignored.
		switch (what) {
		case 0:
			ToolkitDev.writeMcu(0xe3, 0x35, 0x01, ints[0]);

			break;
		case 1:
			ToolkitDev.writeMcu(0xe3, 0x83, 0x02, ints[0], ints[1]);
			break;
		case 2:
			ToolkitDev.writeMcu(0xe3, 0x33, 0x04, ints[0],cmdid[cmdindex % 2], 0x00, 0x00);
			cmdindex++;
			cmdindex %= 2;
			break;
		case 3:
			ToolkitDev.writeMcu(0xe3, 0x90, 0x02, ints[0],ints[1]);
			break;
		}

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {

		// No query is answered; callers always receive null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int update)
			throws RemoteException {
		// Ids outside 0..U_CNT_MAX-1 get no reply, which keeps the DataCanbus.DATA lookup in
		// range.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(callback, what, new int[] { DataCanbus.DATA[what] });
		}
	}
}
