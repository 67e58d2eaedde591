/*
 * Connects the head unit to one car's CAN box protocol. onHandle reads the frame type at
 * buffer[start+1] and decodes the payload into door, air, radar, settings, key and knob data,
 * which it publishes through HandlerCanbus, HandlerMain and HandlerAnalysis. cmd turns UI requests
 * into outgoing MCU frames that begin with 0xe3. in() registers runnables that send the clock
 * every second, ID3 text when tags change, a source and frequency display frame when the radio or
 * app changes, and an ACC-on start sequence; out() removes those same registrations. register()
 * replays cached DataCanbus.DATA values to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CAR_0444_WC2_Vinfast_All extends CanbusBase {
	/**
	 * Each code is 98 plus an offset, so U_CARINF_D32_D9_B70 through D11 are 100–102 (the literal
	 * codes used for frame 0x32), U_CARSET_D61_D6_B0 is 126 and U_CNT_MAX is 127.
	 */
	public static final int U_CARINF_BEGIN = 98;
	public static final int U_CARINF_D13_D2_D3 = U_CARINF_BEGIN+1;
	public static final int U_CARINF_D32_D9_B70 = U_CARINF_BEGIN+2;
	public static final int U_CARINF_D32_D10_B70 = U_CARINF_BEGIN+3;
	public static final int U_CARINF_D32_D11_B70 = U_CARINF_BEGIN+4;
	public static final int U_CARSET_D61_D0_B64 = U_CARINF_BEGIN+5;
	public static final int U_CARSET_D61_D0_B32 = U_CARINF_BEGIN+6;
	public static final int U_CARSET_D61_D0_B1 = U_CARINF_BEGIN+7;
	public static final int U_CARSET_D61_D0_B0 = U_CARINF_BEGIN+8;
	public static final int U_CARSET_D61_D1_B70 = U_CARINF_BEGIN+9;
	public static final int U_CARSET_D61_D2_B30 = U_CARINF_BEGIN+10;
	public static final int U_CARSET_D61_D3_B64 = U_CARINF_BEGIN+11;
	public static final int U_CARSET_D61_D3_B3 = U_CARINF_BEGIN+12;
	public static final int U_CARSET_D61_D3_B2 = U_CARINF_BEGIN+13;
	public static final int U_CARSET_D61_D3_B10 = U_CARINF_BEGIN+14;
	public static final int U_CARSET_D61_D4_B5 = U_CARINF_BEGIN+15;
	public static final int U_CARSET_D61_D4_B4 = U_CARINF_BEGIN+16;
	public static final int U_CARSET_D61_D4_B31 = U_CARINF_BEGIN+17;
	public static final int U_CARSET_D61_D4_B0 = U_CARINF_BEGIN+18;
	public static final int U_CARSET_D61_D5_B74 = U_CARINF_BEGIN+19;
	public static final int U_CARSET_D61_D5_B3 = U_CARINF_BEGIN+20;
	public static final int U_CARSET_D61_D6_B7 = U_CARINF_BEGIN+21;
	public static final int U_CARSET_D61_D6_B6 = U_CARINF_BEGIN+22;
	public static final int U_CARSET_D61_D6_B5 = U_CARINF_BEGIN+23;
	public static final int U_CARSET_D61_D6_B4 = U_CARINF_BEGIN+24;
	public static final int U_CARSET_D61_D6_B3 = U_CARINF_BEGIN+25;
	public static final int U_CARSET_D61_D6_B2 = U_CARINF_BEGIN+26;
	public static final int U_CARSET_D61_D6_B1 = U_CARINF_BEGIN+27;
	public static final int U_CARSET_D61_D6_B0 = U_CARINF_BEGIN+28;
	public static final int U_CNT_MAX = U_CARSET_D61_D6_B0 + 1;
	
	/**
	 * Raw key code from the last 0x11 frame; 0xff means no key has been seen yet.
	 */
	int CanKey = 0xff;
	/**
	 * Column 0 is the raw key code from frame 0x11 and column 1 is the key id passed to
	 * HandlerAnalysis.keyEvent; the lookup scans in order and stops at the first match.
	 */
	int[][] KeyCanKeyTable = new int[][]{
			{0x01, 7},
			{0x02, 8},
			{0x03, 12},
			{0x04, 13},
			{0x05, 18},
			{0x06, 26},
			{0x08, 3},
			{0x09, 4},
			{0x0c, 2},
			};
	/**
	 * Row of the key currently held. The release frame sends its key from this row, so it works
	 * even when that frame carries a different or zero code; 0xff means nothing is held.
	 */
	int TemCanKey = 0xff;
	int CanKey2 = 0xff;
	/**
	 * Second key map, used for frame 0x21 with the same press and release handling as
	 * KeyCanKeyTable.
	 */
	int[][] KeyCanKeyTable2 = new int[][]{
			{0x01, 0},
			{0x10, 16},
			{0x2b, 5},
			{0x2c, 2},
			{0x2f, 9},
			{0x39, 25},
			};
	int TemCanKey2 = 0xff;
	/**
	 * Last absolute positions of knob 1 and knob 2 from frame 0x22; mAccOnOff resets both to 0, so
	 * the first turn after ACC on counts from zero.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;
	/**
	 * Countdown of remaining ticks for CONTROL_CAR_ACCON, rearmed to 5.
	 */
	int Recvflag;
	private Runnable mSendTime = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			byte b=1;
			// h24 is 1 when the system uses 24-hour format and 0 otherwise.
			byte h24 = (DateFormat.is24HourFormat(App.getInstance())) ? b : 0;
			long time = t.toMillis(false)/10000;
			byte hour = (byte)t.hour;
			byte min = (byte)t.minute;
			byte sec = (byte)t.second;
			byte cmd = 0;
			// Frame contents are length 0x0a, command 0xcb, a zero cmd byte, hour, minute, second,
			// a zero, the 24-hour flag and four trailing zeros.
			ToolkitDev.writeMcu(0xe3, 0x0a, (byte)0xcb, cmd, hour, min, sec, 0, h24, 0, 0, 0, 0);
		}
	};
	private Runnable mId3Song = new Runnable() {
		@Override
		public void run() {
			// Each ID3 runnable sends one tag under its own command byte (0x92 title, 0x93 album,
			// 0x94 artist) when its event fires.
			id3Cmd((byte)0x92, DataMain.sId3Title);
		}
	};
	private Runnable mId3Album = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte)0x93, DataMain.sId3Album);
		}
	};
	private Runnable mId3Artist = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte)0x94, DataMain.sId3Artist);
		}
	};
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// On an ACC event, starts the 1-second ticking of CONTROL_CAR_ACCON and resets the
			// countdown and both knob baselines.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);	
			Recvflag = 5;
			turnvalue = 0;
			turnvalue2 = 0;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		public void run() {
			// Recvflag starts at 5, so the first four ticks see 4, 3, 2 and 1 and may send; the
			// fifth reaches 0, removes the tick and rearms to 5. Sending happens only while sAccOn
			// is 1: volume on the tick that sees 1, and the 0x24 frame on every sending tick when
			// the canbus id is 0x3F01BC.
			Recvflag--;
			if(Recvflag > 0) {
				if (DataMain.sAccOn == 1) {
					if (Recvflag <= 1) {
						// Volume goes out as two ASCII digits after 0x91 and 0x20, padded with
						// zeros; for example, sVolSrc 27 gives '2' (0x32) and '7' (0x37).
						ToolkitDev.writeMcu(0xe3, 0xd, 0x91, 0x20, DataSound.sVolSrc / 0xa + 0x30, DataSound.sVolSrc % 0xa + 0x30, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);
					}
					switch (DataCanbus.sCanbusId) {
						case 0x3F01BC:
							ToolkitDev.writeMcu(0xe3, 0x2, 0x24, 0x01, 0x53);
							break;
						default:
							break;
					}
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strs)
			throws RemoteException {
		// Each case copies ints entries into a fixed frame, so the caller must supply enough
		// values; case 1 reads four, and fewer throws ArrayIndexOutOfBoundsException.
		switch (what) {
		case 0:
			ToolkitDev.writeMcu(0xe3, 0x2, 0x3d, ints[0], ints[1]);
			break;
		case 1:
			  ToolkitDev.writeMcu(0xe3, 4, 0x6f, ints[0], ints[1], ints[2], ints[3]);
			  break;
		case 2:
			ToolkitDev.writeMcu(0xe3, 3, 0x6a, 5, 1, ints[0]);
			break;
		case 3:
			ToolkitDev.writeMcu(0xe3, 2, (byte)0x9a, 1, ints[0]);
			break;
		}
	}

	@Override
	public void onHandle(byte[] buffer, int start, int length) {
		// The frame type byte is at start+1 and the payload starts at start+2; unknown types fall
		// through unhandled.
		switch (buffer[start+1]) {
		case (byte)0xf0:
			// The bytes after the type byte form the version string, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(buffer, start + 2, length - 2));
			break;
		case 0x12:
			int data4 = buffer[start+4];
			// When sDriverOnRight is nonzero, bits 7 and 6 swap between codes 1 and 2; bits 5, 4,
			// 3 and 2 always go to codes 3, 4, 5 and 0.
			if(DataCanbus.sDriverOnRight == 0) {
			HandlerCanbus.update(1, new int[] { data4 >> 7 & 0x1 });
			HandlerCanbus.update(2, new int[] { data4 >> 6 & 0x1 });
			}else {
			HandlerCanbus.update(1, new int[] { data4 >> 6 & 0x1 });
			HandlerCanbus.update(2, new int[] { data4 >> 7 & 0x1 });
			}
			HandlerCanbus.update(3, new int[] { data4 >> 5 & 0x1 });
			HandlerCanbus.update(4, new int[] { data4 >> 4 & 0x1 });
			HandlerCanbus.update(5, new int[] { data4 >> 3 & 0x1 });
			HandlerCanbus.update(0, new int[] { data4 >> 2 & 0x1 });
			break;
		case 0x31:
			HandlerCanbus.update(10, new int[] { buffer[start+2] >> 6 & 0x1 });
			HandlerCanbus.update(11, new int[] { buffer[start+2] >> 0 & 0x1 });
			HandlerCanbus.update(12, new int[] { buffer[start + 3] >> 4 & 0x1 });
			HandlerCanbus.update(13, new int[] { buffer[start + 3] >> 3 & 0x1 });
			HandlerCanbus.update(65, new int[] { buffer[start+4] >> 4 & 0x1 });
			HandlerCanbus.update(16, new int[] { buffer[start+4] >> 5 & 0x1 });
			int win=0;
			int body=0;
			int foot=0;
			// The direction byte sets three flags: 1 means body, 2 body and foot, 3 foot, 4 window
			// and foot; any other value leaves all three at 0.
			switch (buffer[start+6]) {
			case 1:
				body = 1;
				break;
			case 2:
				body = 1; foot = 1;
				break;
			case 3:
				foot = 1;
				break;
			case 4:
				win = 1; foot = 1;
				break;
			}
			HandlerCanbus.update(18, new int[] { win });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			HandlerCanbus.update(21, new int[] { buffer[start+7] & 0xff });
			int[] timp0 = new int[1];
			// 0xfe is sent as -2, 0xff as -3, and any other value is multiplied by 5, so 0x10 (16)
			// becomes 80.
			int temp = buffer[start+8] & 0xff;
			if (temp == 0xfe) {
				timp0[0] = -2;
			}else if (temp == 0xff) {
				timp0[0] = -3;
			}else {
				timp0[0] = temp * 5;
			}
			HandlerCanbus.update(27, timp0);
			break;
		case 0x32:
			// Bytes 11–13 go unchanged to codes 100–102.
			HandlerCanbus.update(100, new int[] { buffer[start+11] & 0xff });
			HandlerCanbus.update(101, new int[] { buffer[start+12] & 0xff });
			HandlerCanbus.update(102, new int[] { buffer[start+13] & 0xff });
			break;
		case 0x41:
			// Rear sensors come from bytes 2–5, each converted by CarGetRadarDistance.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(buffer[start+2]&0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buffer[start+3]&0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buffer[start+4]&0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(buffer[start+5]&0xff));
			int buffer1 = buffer[start+6]&0xff;
			int buffer2 = buffer[start+7]&0xff;
			int buffer3 = buffer[start+8]&0xff;
			int buffer4 = buffer[start+9]&0xff;
			// Compares the front raw bytes with the values saved from the previous frame. All four
			// at 0xff hides the radar. Any change while not reversing shows the radar and restarts
			// the shared countdown (radarnum 4) on the CONTROL_CAR_RADAR tick. Unchanged values
			// leave the display as it is.
			if (buffer1 == 0xff && buffer2 == 0xff && buffer3 == 0xff && buffer4 == 0xff) {
				HandlerMain.radar(0);
			}else if ((Type1Xp1Data.RadarFl != buffer1 || Type1Xp1Data.RadarFml != buffer2 || Type1Xp1Data.RadarFmr != buffer3 || Type1Xp1Data.RadarFr != buffer4) &&
					DataMain.sHostBackcar == 0) {
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			// Saved after the comparison so the next frame is compared with this one.
			Type1Xp1Data.RadarFl = buffer1;
			Type1Xp1Data.RadarFml = buffer2;
			Type1Xp1Data.RadarFmr = buffer3;
			Type1Xp1Data.RadarFr = buffer4;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(buffer[start+6]&0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(buffer[start+7]&0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(buffer[start+8]&0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(buffer[start+9]&0xff));
			break;
		case 0x61:
			// Each field is one payload byte shifted and masked; for example, buffer[start+2] =
			// 0x5A gives (0x5A >> 4) & 0x7 = 5 for the first code.
			HandlerCanbus.update(U_CARSET_D61_D0_B64, new int[] { buffer[start+2] >> 4 & 0x7 });
			HandlerCanbus.update(U_CARSET_D61_D0_B32, new int[] { buffer[start+2] >> 2 & 0x3 });
			HandlerCanbus.update(U_CARSET_D61_D0_B1, new int[] { buffer[start+2] >> 1 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D0_B0, new int[] { buffer[start+2] >> 0 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D1_B70, new int[] { buffer[start+3] >> 0 & 0xff });
			HandlerCanbus.update(U_CARSET_D61_D2_B30, new int[] { buffer[start+4] >> 0 & 0xf });
			HandlerCanbus.update(U_CARSET_D61_D3_B64, new int[] { buffer[start+5] >> 4 & 0x07 });
			HandlerCanbus.update(U_CARSET_D61_D3_B3, new int[] { buffer[start+5] >> 3 & 0x01 });
			HandlerCanbus.update(U_CARSET_D61_D3_B2, new int[] { buffer[start+5] >> 2 & 0x01 });
			HandlerCanbus.update(U_CARSET_D61_D3_B10, new int[] { buffer[start+5] >> 0 & 0x03 });
			HandlerCanbus.update(U_CARSET_D61_D4_B5, new int[] { buffer[start+6] >> 5 & 0x01 });
			HandlerCanbus.update(U_CARSET_D61_D4_B4, new int[] { buffer[start+6] >> 4 & 0x01 });
			HandlerCanbus.update(U_CARSET_D61_D4_B31, new int[] { buffer[start+6] >> 1 & 0x07 });
			HandlerCanbus.update(U_CARSET_D61_D4_B0, new int[] { buffer[start+6] >> 0 & 0x01 });
			HandlerCanbus.update(U_CARSET_D61_D5_B74, new int[] { buffer[start+7] >> 4 & 0x0f });
			HandlerCanbus.update(U_CARSET_D61_D5_B3, new int[] { buffer[start+7] >> 3 & 0x01 });
			HandlerCanbus.update(U_CARSET_D61_D6_B7, new int[] { buffer[start+8] >> 7 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D6_B6, new int[] { buffer[start+8] >> 6 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D6_B5, new int[] { buffer[start+8] >> 5 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D6_B4, new int[] { buffer[start+8] >> 4 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D6_B3, new int[] { buffer[start+8] >> 3 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D6_B2, new int[] { buffer[start+8] >> 2 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D6_B1, new int[] { buffer[start+8] >> 1 & 0x1 });
			HandlerCanbus.update(U_CARSET_D61_D6_B0, new int[] { buffer[start+8] >> 0 & 0x1 });
			break;
		case 0x11:
			// Byte 4 is the key code and byte 5 the state: 1 is press, 0 is release, and other
			// values send nothing.
			int data8 = (buffer[start+4]);
            int data9 = (buffer[start+5]);
            CanKey = data8 & 0xff;
            int j = 0;
			// When no row matches, j ends at KeyCanKeyTable.length; a nonzero match records its
			// row in TemCanKey.
			for (j = 0; j < KeyCanKeyTable.length; j++) {
				if (CanKey == KeyCanKeyTable[j][0]) {
					if (CanKey !=0) {
						TemCanKey = j;
					}
					break;
				}
			}
			// For example, code 0x05 pressed matches row 4 and sends keyEvent(18, 0). A later
			// release frame with code 0 matches no row, but TemCanKey is still 4, so keyEvent(18,
			// 1) is sent and TemCanKey is cleared.
			if((data9 & 0xff) == 0x01) {
				if (j < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
				}
			} else if((data9 & 0xff) == 0x00) {
				if (TemCanKey < KeyCanKeyTable.length) {
					if (TemCanKey != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
				}
				TemCanKey = 0xff;
			}
			// Byte 6 is published twice: as code 1031, and to the DataCanbus.MCLS callbacks as
			// code 1049 with a leading 1.
			int buffer16 = (buffer[start+6] & 0xff);
			HandlerCanbus.update(1031,new int[] { buffer16 });
            ModuleCallbackList.update(DataCanbus.MCLS,1049,new int[] { 1, buffer16 },null,null);
            HandlerCanbus.HandguijNew(buffer[start + 9]&0xff, buffer[start + 8]&0xff, true,0x21C);
            break;
            case 0x13:
                // Bytes 4 and 5 form a big-endian 16-bit value; for example, 0x01 and 0x2C give
                // 300.
                HandlerCanbus.update(U_CARINF_D13_D2_D3,new int[] { buffer[start + 4]<<8&65280 | buffer[start + 5]&255 });
                break;
                case 0x21:
                	// Byte 2 is the key code and byte 3 the state, looked up in KeyCanKeyTable2
                	// and sent with the same press and release logic as frame 0x11.
                	CanKey2 = buffer[start + 2] & 0xff;
                    int target = buffer[start + 3] & 0xff;
                    int b;
					for (b = 0; b < KeyCanKeyTable2.length; b++) {
						if (CanKey2 == KeyCanKeyTable2[b][0]) {
							if(CanKey2 !=0) {
								TemCanKey2 = b;
							}
							break;
						}
					}
                    if ((target & 0xff) == 1) {
                    	if (b < KeyCanKeyTable2.length) {
                    		HandlerAnalysis.keyEvent(KeyCanKeyTable2[b][1], 0);
                    	}
                    } else if ((target & 0xff) == 0) {
                    	if (TemCanKey2 < KeyCanKeyTable2.length) {
                    		if (TemCanKey2 != 0xff) {
                    			HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                    		}
                    	}
                    	TemCanKey2 = 0xff;
                    }
                    break;
                    case 0x22:
                    	// Byte 2 selects the knob and byte 3 is its absolute position. The change
                    	// from the stored position is sent as that many presses and then one
                    	// release; for example, stored 3 and new 5 send keyEvent(7, 0) twice, then
                    	// keyEvent(7, 1).
                    	int turn1 = buffer[start + 2];
                    	int turn2 = buffer[start + 3];
                    	switch(turn1) {
                    	case 0x01:
                    		if (turn2 != turnvalue) {
                    			if(turn2 > turnvalue) {
                    				for (int i=0; i < (turn2 - turnvalue); i++) {
                    					HandlerAnalysis.keyEvent(7, 0);
                    				}
									HandlerAnalysis.keyEvent(7, 1);
                    			}else if(turn2 < turnvalue) {
									for(int i=0; i < (turnvalue - turn2); i++) {
										HandlerAnalysis.keyEvent(8, 0);
									}
									HandlerAnalysis.keyEvent(8, 1);
								}
								turnvalue = turn2;
                    		}
                    		break;
                    	case 0x02:
                    		// Knob 2 sends key 31 when its position increases and key 30 when it
                    		// decreases.
                    		if (turn2 != turnvalue2) {
                    			if(turn2 > turnvalue2) {
                    				for(int i=0; i < (turn2 - turnvalue2); i++) {
										HandlerAnalysis.keyEvent(31, 0);
									}
                    				HandlerAnalysis.keyEvent(31, 1);
                    			}else if(turn2 < turnvalue2) {
									for(int i=0; i < (turnvalue2 - turn2); i++) {
										HandlerAnalysis.keyEvent(30, 0);
									}
									HandlerAnalysis.keyEvent(30, 1);
								}
								turnvalue2 = turn2;
                    		}
                    		break;
                    	}
                    	break;
		}
	}
	
	/**
	 * The default id is 9. For the radio, sBand - 65536 of 0, 1 or 2 gives 1, 2 or 3; otherwise a
	 * raw sBand of 0 gives 4 and 1 gives 5. Reversing (sHostBackcar 1) overrides everything with
	 * 16; if not reversing and the MCU is off, the id is 0.
	 */
	static int CarDisSourceIdGet() {
		int CarDisSourceId = 9;
		switch (DataMain.sAppId) {
		case 0:
			CarDisSourceId = 9;
			break;
		case 1:
			switch (DataRadio.sBand - 65536) {
			case 0:
				CarDisSourceId = 1;
				break;
			case 1:
				CarDisSourceId = 2;
				break;
			case 2:
				CarDisSourceId = 3;
				break;
			default:
				switch (DataRadio.sBand) {
				case 0:
					CarDisSourceId = 4;
					break;
				case 1:
					CarDisSourceId = 5;
					break;
				default:
					break;
				}
				break;
			}
			break;
		case 2:
			CarDisSourceId = 10;
			break;
		case 3:
			CarDisSourceId = 133;
			break;
		case 4:
			// Device type 1 or 3 gives 13 and type 2 gives 25; any other type keeps the default 9.
			if (DataDvd.sDeviceType == 1) {
				CarDisSourceId = 13;
			} else if (DataDvd.sDeviceType == 2) {
				CarDisSourceId = 25;
			} else if (DataDvd.sDeviceType == 3) {
				CarDisSourceId = 13;
			}
			break;
		case 5:
			CarDisSourceId = 12;
			break;
		case 6:
			CarDisSourceId = 8;
			break;
		case 8:
		case 9:
		case 10:
			CarDisSourceId = 13;
			break;
		}
		
		if (DataMain.sHostBackcar == 1) {
			CarDisSourceId = 16;
		} else if (DataMain.sMcuOn == 0) {
			CarDisSourceId = 0;
		}
		
		return CarDisSourceId;
	}
	
	Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();
		}
	};
	
	/**
	 * Builds a 15-byte display frame filled with spaces: length 0x0d, command 0x91, the source id,
	 * and for the radio a preset digit plus frequency text in positions 10–14.
	 */
	void CarDisNormal() {
		int len = 15;
		int[] cmds = new int[15];
		for (int j=0; j<cmds.length; ++j) {
			cmds[j] = 0x20;
		}
		
		cmds[0] = 0x0d;
		cmds[1] = 0x91;
		
		cmds[2] = CarDisSourceIdGet();
		switch (DataMain.sAppId) {
		case 1:
			cmds[3] = '0';
			// The preset digit is the channel's low byte mod 6, plus 1; for example, channel 8
			// shows '3'.
			cmds[4] = (((DataRadio.sChannel & 0xff) % 6) + 1) + '0';
		
			switch (DataRadio.sBand - 65536) {
			case 0:
			case 1:
			case 2:
				// FM frequency, right-aligned as "ddd.d"
				cmds[10] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + ' ' : DataRadio.sFreq / 10000 + '0';
				cmds[11] = DataRadio.sFreq % 10000 / 1000 + '0';
				cmds[12] = DataRadio.sFreq % 1000 / 100 + '0';
				cmds[13] = '.';
				cmds[14] = DataRadio.sFreq % 100 / 10 + '0';
				break;
			default:
				// Other bands show four digits in positions 11–14, but the thousands digit appears
				// only when it is 1; for example, 1530 shows "1530" and 531 shows " 531".
				if (DataRadio.sFreq % 10000 / 1000 == 1) {
					cmds[11] = DataRadio.sFreq % 10000 / 1000 + '0';
				}
				cmds[12] = DataRadio.sFreq % 1000 / 100 + '0';
				cmds[13] = DataRadio.sFreq % 100 / 10 + '0';
				cmds[14] = DataRadio.sFreq % 10 + '0';
				break;
			}
		
			break;
		default:
			break;
		}
		
		// data[0] is 0xe3, and cmds fill data[1..15]; the byte cast keeps only the low 8 bits of
		// each entry.
		int[] data = new int[16];
		data[0] = 0xe3;
		if (data.length <= 15) {
			len = data.length;
		}
		for (int t = 0; t < len; t++) {
			data[t + 1] = (byte)cmds[t];
		}
		ToolkitDev.writeMcu(data);
	}
	
	/**
	 * Sends 0xe3, 0x30, the command byte, then at most 48 UTF-8 bytes of the string in a 51-entry
	 * array. Unused entries stay 0, and a null string is sent as header plus zeros.
	 */
	private void id3Cmd(byte cmd, String str) {
		if (str == null) {
			str = "";
		}
		
		int length = 48;
		int[] data = new int[length+1+1+1];
		data[0] = 0xe3;
		data[1] = 0x30;
		data[2] = cmd;
		int byteCount = 3;
		
		try {
			byte[] strBytes = str.getBytes("utf-8");
			for (int i=0; i<(strBytes.length>48 ? 48 : strBytes.length); ++i) {
				data[byteCount++] = strBytes[i];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ToolkitDev.writeMcu(data);
	}

	@Override
	public void in() {
		// Capability flags for this car: doors, rotary knob and air control are present, while
		// outside temperature and the air panel are absent.
		CANBUS_INFO.mAppShow = (new String [] { "com.valdetra.canbus"});
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 1;
		CANBUS_INFO.mNewExistAir_SP = 0;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistParonama = 0;
		// The display frame is resent whenever the radio frequency, radio band or current app
		// changes.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		EventMain.NE_ID3_ARTIST.addNotify(mId3Artist, 1);
		EventMain.NE_ID3_ALBUM.addNotify(mId3Album, 1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Also removes the ACC countdown tick, in case out() runs before the countdown ends.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Artist);
		EventMain.NE_ID3_ALBUM.removeNotify(mId3Album);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strs)
			throws RemoteException {
		// No values are served through get; every request returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Only codes 0 to 126 are replayed from DataCanbus.DATA; other codes such as 1031 get no
		// initial value here.
		if(updateCode>=0 && updateCode<U_CNT_MAX) {
			ModuleCallbackList.update(callback,updateCode,new int[]{DataCanbus.DATA[updateCode]});
		}
	}

}
