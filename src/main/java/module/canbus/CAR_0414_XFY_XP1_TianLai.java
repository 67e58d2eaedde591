/*
 * Decodes frames from the vehicle MCU for one car model into DataCanbus slots, radar, key and
 * camera events, and sends air-conditioning, media and ID3 text commands back through
 * ToolkitDev.writeMcu. onHandle switches on the frame id at value[index] and reads data bytes from
 * index+2 on, pushing most results through HandlerCanbus.update keyed by slot number. in() sets
 * the CANBUS_INFO capabilities, hooks runnables onto radio and media events and requests initial
 * frames, and out() unhooks them. Radar, key and media-source frames are acted on only when
 * DataCanbus.isAnalysisByServer() is true. ControlAir and cmd share cmdindex, so successive air
 * commands alternate between two ids.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.radio.HandlerRadio;

import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;

public class CAR_0414_XFY_XP1_TianLai extends CanbusBase {
	/**
	 * Upper bound for register(): only slot codes 0 to 108 are answered, which covers the
	 * model-specific slots 98 to 108 declared below.
	 */
	public static final int U_CNT_MAX = 109;
	public static final int U_INFO_CAR_VOL = 98;
	public static final int U_INFO_CAR_SOUND_H = 99;
	public static final int U_INFO_CAR_SOUND_L = 100;
	public static final int U_INFO_CAR_FIELD_F_B = 101;
	public static final int U_INFO_CAR_FIELD_L_R = 102;
	public static final int U_INFO_CAR_SPEED_LINK = 103;
	public static final int U_INFO_CAR_DRIVER_FIELD = 104;
	public static final int U_INFO_CAR_ROUND_VOL = 105;
	public static final int U_INFO_CAR_BOSE_POINT = 106;
	public static final int U_CUR_SPEED = 107;
	public static final int U_ENGINE_SPEED = 108;
	/**
	 * Car key code of the latest frame 32 or 49, after masking to 0..255 (frame 49 also sets the
	 * top two bits).
	 */
	int CanKey = 0;
	/**
	 * Table row of the key currently held, or 0xff when none; 0xff is above the table length, so
	 * the release check skips it.
	 */
	int TemCanKey = 0xff;
	/**
	 * Rows of {car key code, key event code}; codes 193 to 203 are reached only through frame 49,
	 * whose code is ORed with 0xC0, e.g. 0x0A becomes 0xCA = 202 and maps to 5.
	 */
	int[][] KeyCanKeyTable= {
			{1,7},{2,8},{3,34},{4,35},{6,35},{7,2},{9,18},{10,26},{21,6},{22,29},{135,25},{193,30},{194,31},{195,34},{196,35},{197,32},{198,33},
			{199,16},{200,6},{202,5},{203,1}};

	@Override
	public void onHandle(byte[] value, int index, int len){
		byte by = value[index];
		int m = 0;
		byte m1 = 0;
		byte m2 = 0;
		switch (by) {
		case 106:
			// Little-endian 16-bit value: low byte at index+2, high at index+3, e.g. 0x10 and 0x27
			// give 0x2710 = 10000; the same number also goes to slot 1032.
			HandlerCanbus.update(U_ENGINE_SPEED, new int[] { value[index+3]<<8&0xff00 |value[index+2]&0xff });
			HandlerCanbus.update(1032, new int[] { value[index+3]<<8&0xff00 |value[index+2]&0xff });
			break;
		case 104:
			HandlerCanbus.update(U_CUR_SPEED, new int[] { value[index+3]<<8&0xff00 |value[index+2]&0xff });
			break;
		case 41:
			// The two data bytes go to HandlerCanbus.HandguijNew with a fixed 1400*4 = 5600
			// argument.
			HandlerCanbus.HandguijNew(value[index+2], value[index+3], true, 1400*4);
			break;
		case 65:
			// The volume byte is copied signed, so a raw value above 127 reaches U_INFO_CAR_VOL as
			// a negative number.
			m = value[index + 2 ];
			m1 = value[index + 3 ];
			m2 = value[index + 4 ];
			byte md = value[index + 5 ];
			byte m3 = value[index + 6 ];
			HandlerCanbus.update(U_INFO_CAR_VOL, new int[] { m });
			// Each nibble is a separate setting, e.g. m1 = 0x5A gives 5 for the high sound slot
			// and 10 for the low one.
			HandlerCanbus.update(U_INFO_CAR_SOUND_H, new int[] { m1>>4&0x0f });
			HandlerCanbus.update(U_INFO_CAR_SOUND_L, new int[] { m1&0x0f });
			HandlerCanbus.update(U_INFO_CAR_FIELD_F_B, new int[] { m2>>4 &0x0f });
			HandlerCanbus.update(U_INFO_CAR_FIELD_L_R, new int[] { m2&0x0f });
			// Bits 0-2 of md hold the speed-link level (0 to 7) and bit 3 the driver-field flag;
			// in m3 the low nibble is the surround volume and bit 4 the point flag.
			HandlerCanbus.update(U_INFO_CAR_SPEED_LINK, new int[] { md&0x07 });
			HandlerCanbus.update(U_INFO_CAR_DRIVER_FIELD, new int[] { md>>3&0x01 });
			HandlerCanbus.update(U_INFO_CAR_ROUND_VOL, new int[] { m3 & 0x0f });
			HandlerCanbus.update(U_INFO_CAR_BOSE_POINT, new int[] { m3>>4 & 0x01 });
			break;
		case 50:
			if (DataCanbus.isAnalysisByServer()) {
				// The raw source byte picks a page to jump to; see CarMediaSrcTypeHandle.
				CarMediaSrcTypeHandle(value[index+2]);
			}
			break;
		case 29:
			if (DataCanbus.isAnalysisByServer()) {
				// Front sensors left, mid-left, mid-right and right sit in bytes 2 to 5; each
				// unsigned byte is converted by Type1Xp1Data.CarGetRadarDistance37 before reaching
				// HandlerMain.
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance37(value[index + 2] & 0xff));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance37(value[index + 3] & 0xff));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance37(value[index + 4] & 0xff));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance37(value[index + 5] & 0xff));
			}
		break;
		case 30:
			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance37(value[index + 2] & 0xff));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance37(value[index + 3] & 0xff));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance37(value[index + 4] & 0xff));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance37(value[index + 5] & 0xff));
			}
		break;
		case 82:
			// Bit 7 of the first data byte asks for the right camera; it is honoured only while
			// DataMain.sHostBackcar is 0, and the camera app is opened or closed only when its top
			// state differs.
			byte m4 = (byte) ((value[index+2]>>7)&1);
			if(DataMain.sHostBackcar == 0){
				if(m4 != 0){
					if(!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)){
						HandlerCanbus.OpenRightCamera();
					}
				}else{
					if(JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)){
						HandlerCanbus.CloseRightCamera();
					}
				}
				
			}
			break;			
		case 48:
			// Everything from index+2 for len-2 bytes is taken as the version text in the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(value,index+2,len-2));
		break;
		case 85:
			int LTmp = value[index+2];
			int RTmp = value[index+3];

			byte ac1 = value[index+ 4 ];			
			byte acLightOn = value[index+ 6];
			// A persisted boolean system property swaps which byte feeds the left and right
			// temperature slots.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				LTmp = value[index+3];
				RTmp = value[index+2];
    		}
			// Bytes are signed, so raw values of 128 and above also fall below 32; out-of-range
			// values are sent as the markers -2 (below 32) and -3 (above 64) instead of a
			// temperature.
			if (LTmp < 32) {
				HandlerCanbus.update(27, new int[] { -2 });
			}else if(LTmp > 64){
				HandlerCanbus.update(27, new int[] { -3 });
			}else{
				HandlerCanbus.update(27, new int[] { LTmp });
			}
			if (RTmp < 32) {
				HandlerCanbus.update(28, new int[] { -2 });
			}else if(RTmp > 64){
				HandlerCanbus.update(28, new int[] { -3 });
			}else{
				HandlerCanbus.update(28, new int[] { RTmp });
			}	
			// The low nibble of ac1 is the fan level; slot 10 is 1 whenever the level is above
			// zero, e.g. ac1 = 0x25 gives level 5 and slot 10 = 1.
			HandlerCanbus.update(21, new int[] { ac1& 0x0f});
			HandlerCanbus.update(10, new int[] { (ac1& 0x0f)>0?1:0});
			int circu=0,foot=0,up=0;
			
			// The high nibble of ac1 is the blow mode, mapped to up, foot and circulation flags;
			// 0, 5, 7 and any value above 7 leave all three at 0, while 0x2 sets both up and foot.
			switch ((ac1>>4)&0x0f) {
			case 0x01:
				up = 1;
				break;
			case 0x02:
				up = 1;
				foot = 1;
				break;
			case 0x03:
				foot = 1;
				break;
			case 0x04:
				foot = 1;
				circu = 1;
				break;
			case 0x06:
				circu = 1;
				break;
			case 0x07:
				break;
			}
			HandlerCanbus.update(19, new int[] { up });
			HandlerCanbus.update(20, new int[] { foot });
			HandlerCanbus.update(18, new int[] { circu });
			HandlerCanbus.update(77, new int[] { ac1>>4&0x0f });
			
			// Bits 0, 1, 2, 3, 6 and 7 of acLightOn go to slots 13, 11, 14, 12, 16 and 65;
			// cmdAirToCanbus later reads slots 11, 12, 13, 16 and 65 to decide whether a toggle is
			// needed.
			HandlerCanbus.update(13, new int[] { acLightOn& 0x01 });
			HandlerCanbus.update(11, new int[] { acLightOn>>1 & 0x01 });
			HandlerCanbus.update(14, new int[] { acLightOn>>2 & 0x01 });
			HandlerCanbus.update(12, new int[] { acLightOn>>3 & 0x01 });
			HandlerCanbus.update(16, new int[] { acLightOn>>6 & 0x01 });
			HandlerCanbus.update(65, new int[] { acLightOn>>7 & 0x01 });			
			break;
			case 36:
				byte aMix = value[index + 2];
				int left = 0;
				int right = 0;
				// Bits 7 and 6 are the two front doors; their target slots 1 and 2 swap when
				// DataCanbus.sDriverOnRight is set, so each slot follows the driver side.
				if (DataCanbus.sDriverOnRight == 0) {
					left = (aMix >> 7) & 0x01;
					right = (aMix >> 6) & 0x01;
					HandlerCanbus.update(2, new int[] { left });
					HandlerCanbus.update(1, new int[] { right });
				} else {
					left = (aMix >> 7) & 0x01;
					right = (aMix >> 6) & 0x01;
					HandlerCanbus.update(1, new int[] {  left});
					HandlerCanbus.update(2, new int[] { right });
				}
				HandlerCanbus.update(4, new int[] { (aMix >> 5) & 0x01 });
				HandlerCanbus.update(3, new int[] { (aMix >> 4) & 0x01 });
				HandlerCanbus.update(5, new int[] { (aMix >> 3) & 0x01 });
				break;
			case 32:
				if (DataCanbus.isAnalysisByServer()) {
				m1 = value[index + 2];
				// 0x01 in the second byte means press and 0 means release; other values send no
				// event.
				byte key = value[index + 3];
				int i=0;
				CanKey = m1 & 0xff;
				// After the loop, i equals the table length when the code is unknown; TemCanKey
				// keeps its earlier value in that case.
				for( i=0;i<KeyCanKeyTable.length;i++){
					if(CanKey == KeyCanKeyTable[i][0]){
						if(CanKey != 0){
						    TemCanKey=i;
						}
						break;
					}
				}
				if((key&0xff) == 0x01){
					if(i < KeyCanKeyTable.length){
						// A press sends the mapped key with action 0.
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
					}
				}else if((key&0xff) == 0){
					if(TemCanKey < KeyCanKeyTable.length){
						if(TemCanKey != 0xff){
							// A release sends action 1 for the row remembered on press, then
							// forgets it, so each held key is released at most once.
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
						}
					}
					TemCanKey = 0xff;
				}
				}
				break;
			case 49:
				if (DataCanbus.isAnalysisByServer()) {
				m1 = value[index + 2];
				byte key = value[index + 3];
				int i=0;
				// Setting the top two bits moves these codes into the 193 to 203 range of
				// KeyCanKeyTable; from here on the handling is the same as frame 32.
				CanKey = (m1|0xC0) & 0xff;
				for( i=0;i<KeyCanKeyTable.length;i++){
					if(CanKey == KeyCanKeyTable[i][0]){
						if(CanKey != 0){
						    TemCanKey=i;
						}
						break;
					}
				}
				if((key&0xff) == 0x01){
					if(i < KeyCanKeyTable.length){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
					}
				}else if((key&0xff) == 0){
					if(TemCanKey < KeyCanKeyTable.length){
						if(TemCanKey != 0xff){
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
						}
					}
					TemCanKey = 0xff;
				}
				}		
				break;
		

		default:
			break;
		}
		} 
	/**
	 * Source 0 and 1 open the radio page (1 also resets radio slot 0 to 0), 2 opens the DVD page,
	 * 3 and 4 the audio player, 5 Bluetooth audio and 6 AUX; any other value does nothing.
	 */
	private void  CarMediaSrcTypeHandle(int Mtype)
	{
		switch (Mtype) {
		
		case 0 :
		case 1 :
			JumpPage.radio();
			if(Mtype == 1){		
				HandlerRadio.update(0, new int[] { 0 });
			}else if(Mtype == 2){
				HandlerRadio.update(0, new int[] { 0x010000 });
			}else if(Mtype == 3){
				HandlerRadio.update(0, new int[] { 0x010001 });
			}else if(Mtype == 9){
				HandlerRadio.update(0, new int[] { 0x010000 });
			}
			break;
			
		case 3:			
		case 4:
			JumpPage.audioPlayer();
			break;
		
		case 5:
			JumpPage.btPageBtAvForce();
			break;
		case 2:
			if(Mtype == 5){
				JumpPage.audioPlayer();
			}else{
				JumpPage.dvd();
			}			 
			break;
		case 6:
			JumpPage.aux();
			break;
		
		default:
			break;
		}
	}
	/**
	 * Shared refresh runnable added to several radio and media notifiers and to the second tick in
	 * in(), so the MCU display state is resent on each of those events.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal27();
		}
	};
	@Override
	public void in() {
		// Capability flags: door display and rotation are on, air and outside temperature are off;
		// mAirControlSupport lists the command codes cmdAirToCanbus handles.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 1;
		CANBUS_INFO.mExistParonama = 1;
		CANBUS_INFO.mAirControlSupport=new int[]{33,34,35,36,37,38,39,41,42};
		if (DataCanbus.isAnalysisByServer()) {
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		HandlerCanbus.addSecondTick(mCarDisNormal);
		
		EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		}
		// The request codes 85 and 48 match the AC and version frames that onHandle decodes.
		ToolkitDev.writeMcu(0xE3, 0x90, 2, 85, 0);
		ToolkitDev.writeMcu(0xE3, 0x90, 2, 48, 0);
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		EventMain.NE_ID3_ARTIST.addNotify(mId3Artist, 1);
		EventMain.NE_ID3_ALBUM.addNotify(mId3Album, 1);
	}

	@Override
	public void out() {
		// Every notifier is removed whether or not in() added it under isAnalysisByServer().
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Artist);
		EventMain.NE_ID3_ALBUM.removeNotify(mId3Album);
	}

	private Runnable mId3Song = new Runnable() {

		@Override
		public void run() {
			id3Cmd((byte) 0x70, DataMain.sId3Title);
		}
	};
	private Runnable mId3Artist = new Runnable() {

		@Override
		public void run() {
			id3Cmd((byte) 0x71, DataMain.sId3Artist);
		}
	};
	private Runnable mId3Album = new Runnable() {

		@Override
		public void run() {
			id3Cmd((byte) 0x72, DataMain.sId3Album);
		}
	};

	// Sends an ID3 text to the MCU, two bytes (high, low) per character
	private void id3Cmd(byte cmd, String value) {
		Print.screenMsg("cmd:" + cmd + " value:" + value);
		if (value != null) {
			// the frame length byte holds the text bytes plus one
			int len = Math.min(value.length(), (0xff - 1) >> 1);
			byte[] bs = new byte[len << 1];
			for (int i = 0; i < len; i++) {
				int c = value.codePointAt(i);
				bs[i << 1] = (byte) ((c >> 8) & 0xff);
				bs[(i << 1) + 1] = (byte) (c & 0xff);
			}
			int[] is = new int[(bs.length & 0xff) + 4];
			// -29 is the signed form of 0xE3, the same header byte used in the other MCU writes.
			is[0] = -29;
			is[1] = cmd;
			// For example "Hi" gives bs = 00 48 00 69 and is = {-29, cmd, 5, 0x10, 0, 0x48, 0,
			// 0x69}.
			is[2] = (byte) (bs.length + 1);
			is[3] = 0x10;
			int index=4;
			for (int i = 0; i < bs.length; i++) {
				is[index+i] = bs[i];
			}

			ToolkitDev.writeMcu(is);
		}
	}

	
	@Override
    public void cmdAirToCanbus(int[] ints) {
        // Expects {command code, value}; shorter or null input is ignored.
        if(ints == null || ints.length < 2) {
            return;
        }
        int codeCmd = ints[0];
        switch (codeCmd) {
            case 33:
                if (ints[1] != 0) {
                	// Slot 21 is the fan level: turning on sends 20 only when the fan is at 0,
                	// turning off sends 1 only when it is above 0.
                	if(DataCanbus.DATA[21] == 0){
                		ControlAir(20);
                	}
                    
                }else{
                	if(DataCanbus.DATA[21] > 0){
                		ControlAir(1);
                	}
                   
                }
                break;
                // AC
            case 34:
            	// Code 16 is sent as a toggle, so it is sent only when slot 11 differs from the
            	// requested state; cases 35 to 38 follow the same pattern with their own slots.
            	if (ints[1] != 0) {
            		if(DataCanbus.DATA[11] == 0){
                		ControlAir(16);
                	}
                    
                }else{
                	if(DataCanbus.DATA[11] == 1){
                		ControlAir(16);
                	}
                }
                break;
                // AUTO
            case 35:
                if (ints[1] != 0) {
                	if(DataCanbus.DATA[13] == 0){
                		ControlAir(2);
                	}
                   
                }else{
                	if(DataCanbus.DATA[13] == 1){
                		ControlAir(2);
                	}
                   
                }
                break;
                // WINDSHIELD
            case 36:
                if (ints[1] != 0) {
                	if(DataCanbus.DATA[65] == 0){
                		ControlAir(38);
                	}  
                   
                }else{
                	if(DataCanbus.DATA[65] == 1){
                		ControlAir(38);
                	}
                }
                break;
                // FRONT
            case 37:
                if (ints[1] != 0) {
                	if(DataCanbus.DATA[16] == 0){
                		ControlAir(4);
                	}
                    
                }else{
                	if(DataCanbus.DATA[16] == 1){
                		ControlAir(4);
                	}
                   
                }
                break;
            case 38:
            	// Here only exactly 1 or 0 act; any other value sends nothing.
            	if (ints[1] == 1) {
                	if(DataCanbus.DATA[12] == 0){
                		ControlAir(35);
                	}
                    
                }else if(ints[1] == 0) {
                	if(DataCanbus.DATA[12] == 1){
                		ControlAir(35);
                	}
                   
                }
                break;
                // WIND BLOW
            case 39:
            	// -1 selects code 20 and any other value code 21, with no state check.
            	if ((ints[1] == -1)) {
            		ControlAir(20);
                }else{
                	ControlAir(21);
                }
                
                break;
                // CYC
            case 41:
            	
            	// Cases 41 and 42 send one code for non-zero and another for zero, without
            	// comparing to current state.
            	if (ints[1] != 0) {
            		ControlAir(9);
                }else{
                	ControlAir(10);
                }
               
                break;                
                // DUAL			
            case 42:
            	if (ints[1] != 0) {
            		ControlAir(11);
                }else{
                	ControlAir(12);
                }
                break;
            default:
                break;
        }
    }
	/**
	 * Sequence ids written alongside each air command; cmdindex picks 0x22 and 0xcc in turn.
	 */
	int[] cmdid={0x22,0xcc};
	int  cmdindex=0;
	private void ControlAir(int cmd) {
		// E.g. the first call sends 0x22 and the next 0xcc; cmd case 0 advances the same counter.
		ToolkitDev.writeMcu(0xe3, 0x33, 4, cmd,  cmdid[cmdindex%2], 0, 0);
		cmdindex++;
		cmdindex%=2;
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (what) {
		
		case 0:
			if (HandlerCanbus.isIntOk(ints, 1)) {
				// Raw air code from the caller, sent with the same alternating id as ControlAir.
				ToolkitDev.writeMcu(0xe3, 0x33, 4, ints[0],  cmdid[cmdindex%2], 0, 0);
				cmdindex++;
				cmdindex%=2;
			}
			break;

		case 1:
			if (ints != null && ints.length > 1) {
				// Sends the first two ints as the two data bytes under command -124 (0x84).
				ToolkitDev.writeMcu(0xe3, -124, 2, ints[0],ints[1]);
			}
			break;
		case 1003:
			if (ints != null && ints.length > 0) {
				// Any non-empty int array triggers the same fixed one-byte frame; the values are
				// not read.
				ToolkitDev.writeMcu(0xE3, -57, 1, 1);
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// No queries are answered; callers always get null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int update)
			throws RemoteException {
		// Replies once with the current DataCanbus value of the requested slot; codes outside 0 to
		// 108 get no reply.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
