/*
 * Decodes frames from the car's CAN interface into status codes, key events, radar levels, climate
 * and door state, and sends settings, clock and language back to the MCU. onHandle dispatches on
 * the first byte of each frame and reads the payload from start+2. Climate frames depend on the
 * tempunit field, which frame 0x1e sets. in() hooks the once-a-second clock sender and the ACC-on
 * and language notifications, and out() removes them. After ACC on, a one-second tick polls for
 * the version frame 0x71 by counting down Recvflag; 0x71 zeroes it so the next tick ends polling.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.ModuleCallbackList;

public class CAR_0439_HC_Ford_Ruijie extends CanbusBase {
	/**
	 * Update codes for HandlerCanbus.update start at 99 here; U_CNT_MAX bounds the codes that
	 * register() will answer.
	 */
	public static final int U_CARSET_BEGIN = 98;
	public static final int U_CARSET_TEMP_UNIT = 99;
	public static final int U_CARSET_LAG = 100;
	public static final int U_CARSET_END = 101;
	public static final int U_CAREQ_BEGIN = 102;
	public static final int U_CAREQ_VOL = 103;
	public static final int U_CAREQ_BAL = 104;
	public static final int U_CAREQ_FAD = 105;
	public static final int U_CAREQ_BASS = 106;
	public static final int U_CAREQ_MID = 107;
	public static final int U_CAREQ_TREBLE = 108;
	public static final int U_CAREQ_VOL_SPEED = 109;
	public static final int U_CAREQ_END = 110;
	public static final int U_CARSET_D28_D0_B74 = 111;
	public static final int U_CARSET_D28_D0_B30 = 112;
	public static final int U_CNT_MAX = 113;
	
	int CanKey=0;
	/**
	 * Row index of the last pressed key in KeyCanKeyTable, or 0xff when no press is pending; a
	 * release frame sends the key of this row, not of the code it carries.
	 */
	int TemCanKey = 0xff;
	
	/**
	 * Each row maps a key code from frame 0x01 to the key passed to HandlerAnalysis.keyEvent;
	 * several codes share a key, e.g. 3, 9 and 17 all give 4.
	 */
	int [][] KeyCanKeyTable ={
		{1,7},
		{2,8},
		{3,4},
		{4,3},
		{5,2},
		{7,12},
		{8,3},
		{9,4},
		{13,29},
		{16,3},
		{17,4},
		{18,13},
		{19,18},	
	};
	
	int CanKey2 = 0;
	int TemCanKey2 = 0xff;
	/**
	 * Same layout as KeyCanKeyTable, read by frame 0x02, with TemCanKey2 as its pending-row index.
	 */
	int [][] KeyCanKeyTable2 = {
		{1,7},
		{2,8},
		{3,0},
		{4,1},
	};
	/**
	 * Second and 12/24-hour format of the last clock frame sent, so a repeated tick in the same
	 * second with an unchanged format sends nothing.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;
	
	private Runnable mSendTime = new Runnable() {
		Time t;
		@Override
		public void run() {
			t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			long millis = t.toMillis(false)/1000;
			int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
			if (mLastMillis==millis && mLastFormat==format) return;
			mLastMillis = millis;
			mLastFormat = format;
			// Six payload bytes: year minus 2000, month made 1-based from Time's 0-based month,
			// day, hour, minute, then 0 for 24-hour or 1 for 12-hour.
			ToolkitDev.writeMcu(0xE3, (byte)0x98,
					6,
					(byte)(t.year - 2000),
					(byte)(t.month+1),
					(byte)(t.monthDay),
					(byte)(t.hour),
					(byte)(t.minute),
					format);
		}
	};
	
	@Override
	public void onHandle(byte[] data, int start, int length) {
		// Cases compare the signed byte, which matches because every case value is below 0x80.
		switch (data[start]) {
		case 0x01:
			int publicKey = data[start+2]&0xff;
			int publicState = data[start+3]&0xff;
			
			CanKey = publicKey;
			// The loop leaves i at the matching row, or at the table length when the code is
			// unknown, so i serves as the found flag below; TemCanKey changes only on a match with
			// a nonzero code.
			int i=0;
			for(i=0;i < KeyCanKeyTable.length;i++){
				if(CanKey == KeyCanKeyTable[i][0]){
					if(CanKey != 0){
						TemCanKey = i;
					}
					break;
				}
			}
			// A press (state 1) sends keyEvent(key, 0) for the found row; a release (state 0)
			// sends keyEvent(key, 1) for the remembered row and clears it. E.g. pressing code 13
			// gives keyEvent(29, 0), and its release gives keyEvent(29, 1).
			if (publicState == 1) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
				break;
			} else if (publicState == 0) {
				if (TemCanKey<KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			break;
			
		case 0x02:
			int publicKey2 = data[start+2]&0xff;
			int publicState2 = data[start+3]&0xff;
			
			CanKey2 = publicKey2;
			i=0;
			for(i=0;i < KeyCanKeyTable2.length;i++){
				if(CanKey2 == KeyCanKeyTable2[i][0]){
					if(CanKey2 != 0){
						TemCanKey2 = i;
					}
					break;
				}
			}
			// Id 0x68 treats every row as a plain key, and id 0x69 handles codes 1 and 2 as volume
			// instead; with any other id no key is sent, though TemCanKey2 was still updated.
			if (DataCanbus.sCanbusId_H == 0x68) {
				if (publicState2 == 1) {
					if (i < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
					}
					break;
				} else if (publicState2 == 0) {
					if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
					}
					TemCanKey2 = 0xff;
				}
			} else if (DataCanbus.sCanbusId_H == 0x69) {
				switch (CanKey2) {
				case 1:
				case 2:
					// Codes 1 and 2 call volSrcCmd(-4) only while DataSound.sMuteSrc is nonzero,
					// on press and release alike, and do not reach keyEvent.
					if(DataSound.sMuteSrc != 0){
						HandlerSound.volSrcCmd(-4);
					}
					
					break;
				default:
					if (publicState2 == 1) {
						if (i < KeyCanKeyTable2.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
						}
						break;
					} else if (publicState2 == 0) {
						if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
						}
						TemCanKey2 = 0xff;
					}
					break;
				}
			}
			break;
			
		case 0x03:
			//回风
			int circle        = data[start+2]&0xff;
			//风量
			int wind          = data[start+3]&0xff;
			int mode          = data[start+4]&0xff;
			//设定温度
			int temp_driver   = data[start+5];
			int temp_position = data[start+6];
			//鼓风
			int blower        = data[start+7]&0xff;
			//外部温度
			int temp_out      = data[start+8]&0xff;
			HandlerCanbus.update(10, ((circle >> 7) & 0x01));//RECIRC
			HandlerCanbus.update(11, ((circle >> 6) & 0x01));//AC
			HandlerCanbus.update(13, ((circle >> 4) & 0x01));//AUTO
			// The two-bit field at bits 3..2 is kept whole as code 12; the other flags are single
			// bits.
			HandlerCanbus.update(12, ((circle >> 2) & 0x03));//AIR
			HandlerCanbus.update(16, ((circle >> 1) & 0x01));//ON
			HandlerCanbus.update(53, ((circle >> 0) & 0x01));//SYNC
			
			HandlerCanbus.update(14, (wind >> 6) & 0x01);//A/C
			HandlerCanbus.update(65, ((wind >> 5) & 0x01));//MAX A/C
			HandlerCanbus.update(21, (wind & 0x0f));//风量
			
			HandlerCanbus.update(49, (mode >> 7) & 0x01);//车速风量
			HandlerCanbus.update(18, (mode >> 6) & 0x01);//双区混合
			HandlerCanbus.update(19, (mode >> 4) & 0x01);//前除霜
			HandlerCanbus.update(20, (mode >> 5) & 0x01);  //后除霜
			HandlerCanbus.update(77, (mode >> 0) & 0x07);  //模式
			
			// When the system property persist.fyt.reversetemp is true, the driver and passenger
			// bytes swap sides.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				temp_driver = data[start+6];
				temp_position = data[start+5];
			}
			// A raw 0 is sent as -2 and 0x3f as -3; any other value passes unchanged.
			if(temp_driver == 0) {
				HandlerCanbus.update(27, new int[]{-2});//驾驶员温度
			} else if(temp_driver== 0x3f) {
				HandlerCanbus.update(27, new int[]{-3});//驾驶员温度
			} else {
				HandlerCanbus.update(27, new int[]{temp_driver});
			}
			
			if(temp_position == 0) {
				HandlerCanbus.update(28, new int[]{-2});//副驾驶温度
			} else if(temp_position == 0x3f) {
				HandlerCanbus.update(28, new int[]{-3});//副驾驶温度
			} else {
				HandlerCanbus.update(28, new int[]{temp_position});//副驾驶温度
			}
			
			HandlerCanbus.update(29, (blower >> 4) & 0x0f);//手动风量
			HandlerCanbus.update(30, blower & 0x0f);//自动风量
			
			// Outside temperature is 600 plus temp_out times 9 with bit 15 set when tempunit is 1,
			// else 600 plus temp_out times 5; e.g. temp_out 80 gives 1320 | 0x8000, or 1000.
			if (tempunit == 1) {
				HandlerMain.tempOut(0x8000 | (6*100 + temp_out*9));
			} else {
				HandlerMain.tempOut(6*100 + temp_out*5);
			}
			break;
			
		case 0x04:
			//门
			int door = data[start+2]&0xff;
			// Bits 7 and 6 swap between the left and right front doors when
			// DataCanbus.sDriverOnRight is nonzero.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, ((door >> 7) & 0x01));//左前门
				HandlerCanbus.update(2, ((door >> 6) & 0x01));//右前门
			} else {
				HandlerCanbus.update(1, ((door >> 6) & 0x01));//左前门
				HandlerCanbus.update(2, ((door >> 7) & 0x01));//右前门
			}
			HandlerCanbus.update(3, ((door >> 5) & 0x01));//左后门
			HandlerCanbus.update(4, ((door >> 4) & 0x01));//右后门
			HandlerCanbus.update(5, ((door >> 3) & 0x01));//后门
			
			HandlerCanbus.update(0, ((door >> 2) & 0x01));//引擎盖
			
			break;
		case 0x14:
			// Bytes 3 and 4 form a big-endian 16-bit value, e.g. 0x12 0x34 gives 4660; byte 2 is
			// not read.
			int rot = (((data[start+3]<<8)&0xff00)|(data[start+4]&0xff))&0xffff;
			HandlerCanbus.update(1032, rot);
			break;
		case 0x1e://空调单位温度/风速
			HandlerCanbus.update(U_CARSET_TEMP_UNIT, new int[] {
	    			data[start+2]&0xff
	    	});
			// Kept in tempunit for later 0x03 frames and for Language_cmd.
			tempunit = data[start+2]&0xff;
			HandlerCanbus.update(U_CARSET_LAG, new int[] {
	    			data[start+3]&0xff
	    	});
			
			break;
		case 0x22:
			int radar_rl = data[start+2]&0xff;
			int radar_rml = data[start+3]&0xff;
			int radar_rmr = data[start+4]&0xff;
			int radar_rr = data[start+5]&0xff;
			
			HandlerMain.radarRl(CarGetRadarDistance_hc(radar_rl));
			HandlerMain.radarRml(CarGetRadarDistance_hc(radar_rml));
			HandlerMain.radarRmr(CarGetRadarDistance_hc(radar_rmr));
			HandlerMain.radarRr(CarGetRadarDistance_hc(radar_rr));
		
			
			break;
		case 0x23:
			int radar_fl=data[start+2]&0xff;
			int radar_fml=data[start+3]&0xff;
			int radar_fmr=data[start+4]&0xff;
			int radar_fr=data[start+5]&0xff;
			// If all four front sensors are 0, sends radar(0); otherwise any change from the last
			// frame, while DataMain.sHostBackcar is 0, sends radar(1) and starts the
			// Type1Xp1Data.CONTROL_CAR_RADAR tick with radarnum 4.
			if ((radar_fl == 0) &&
					(radar_fml == 0) &&
					(radar_fmr == 0) &&
					(radar_fr == 0)) {
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl!=radar_fl)||(Type1Xp1Data.RadarFml!=radar_fml)||(Type1Xp1Data.RadarFmr!=radar_fmr)||(Type1Xp1Data.RadarFr!=radar_fr)) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// Stored after the comparison so the next frame is compared with this one; these
			// fields are static in Type1Xp1Data.
			Type1Xp1Data.RadarFl = radar_fl;
			Type1Xp1Data.RadarFml = radar_fml;
			Type1Xp1Data.RadarFmr = radar_fmr;
			Type1Xp1Data.RadarFr = radar_fr;
			
			HandlerMain.radarFl(CarGetRadarDistance_hc(radar_fl));
			HandlerMain.radarFml(CarGetRadarDistance_hc(radar_fml));
			HandlerMain.radarFmr(CarGetRadarDistance_hc(radar_fmr));
			HandlerMain.radarFr(CarGetRadarDistance_hc(radar_fr));
			break;
		//方向盘
		case 0x26://转角
			// Bits 6..0 give the angle and bit 7 the direction, passed to HandguijNew2 with 128.
			int update_new=data[start+2]&0x7f;
			int update_old=0;
			int dir=(data[start+2]>>7)&1;
			HandlerCanbus.HandguijNew2(update_new, update_old, dir,128);
			break;
		case 0x27:
			// Audio settings are read only for id 0x69, from bytes 3 to 9 into codes 103 to 109;
			// byte 2 is skipped.
			if (DataCanbus.sCanbusId_H == 0x69) {
				HandlerCanbus.update(U_CAREQ_VOL, new int[] {
		    			data[start+3]&0xff
		    	});
				HandlerCanbus.update(U_CAREQ_BAL, new int[] {
		    			data[start+4]&0xff
		    	});
				HandlerCanbus.update(U_CAREQ_FAD, new int[] {
		    			data[start+5]&0xff
		    	});
				HandlerCanbus.update(U_CAREQ_BASS, new int[] {
		    			data[start+6]&0xff
		    	});
				HandlerCanbus.update(U_CAREQ_MID, new int[] {
		    			data[start+7]&0xff
		    	});
				HandlerCanbus.update(U_CAREQ_TREBLE, new int[] {
		    			data[start+8]&0xff
		    	});
				HandlerCanbus.update(U_CAREQ_VOL_SPEED, new int[] {
		    			data[start+9]&0xff
		    	});
			}
			break;
		case 0x28:
	    	// The high and low nibbles of byte 2 go to codes 111 and 112.
	    	HandlerCanbus.update(U_CARSET_D28_D0_B74, new int[] {
	    			(data[start+2]>>4)&0x0f
	    	});
			HandlerCanbus.update(U_CARSET_D28_D0_B30, new int[] {
	    			data[start+2]&0x0f
	    	});
			break;
		case 0x71://版本
			// Zeroing Recvflag makes the next CONTROL_CAR_ACCON tick count to -1 and end polling.
			Recvflag=0;
			// The version text is the bytes from start+2 to the end of the frame, decoded with the
			// platform's default charset.
			HandlerCanbus.canbusVer(new String(data, start+2, length - 2));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps a radar byte to a level: 1 gives 9, 2 gives 6, 3 gives 3, 4 gives 0, and any other
	 * value, 0 included, gives 15.
	 */
	private int CarGetRadarDistance_hc(int data) {
		int t1=0;
		switch (data) {
		case 1:
			t1 = 9;
			break;
		
		case 2:
			t1 = 6;

			break;
			
		case 3:
			t1 = 3;

			break;
			
		case 4:
			t1 = 0;

			break;
			
		default:
			t1 = 15;

			break;
		}
		return t1;
	}
	
	/**
	 * Runs on each NE_LANGUAGE notification and resends the language with the current tempunit.
	 */
	private Runnable mLanguage = new Runnable() {
		
		@Override
		public void run() {
			Language_cmd(DataMain.sLanguage);
		}
	};
	int tempunit = 0;
	/**
	 * Only language 1 is sent as 1; every other value becomes 0.
	 */
	private void Language_cmd(int lag)
	{
		int langs = 0;
		switch (lag)
		{
		case 0:
			langs = 0;
			break;
		case 1:
			langs = 1;
			break;
		default:
			langs = 0;
			break;
		}
	
		ToolkitDev.writeMcu(0xE3, 0x86, 2, tempunit, langs);
	}
	
	/**
	 * Countdown for version polling: mAccOnOff and CONTROL_CAR_ACCON reset it to 5, and frame 0x71
	 * sets it to 0.
	 */
	byte Recvflag = 5;
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 1;
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.addNotify(mLanguage,1);
		
		CANBUS_INFO.mExistAirControl = 1;
		
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so air control is flagged only in
		// other orientations.
		if (App.getInstance().getResources().getConfiguration().orientation == 1) {
			CANBUS_INFO.mExistAirControl = 0;
		}
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
		 // Also stops a polling tick that may still be running.
		 HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Codes 0, 2 and 3 forward ints[0] and ints[1], so ints needs two values; code 1 sends
		// ints[0] with the language mapped as in Language_cmd.
		switch (cmdCode) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 0xE8, 2, ints[0],ints[1]);
			break;
		case 1:
			int langs = 0;
			if (DataMain.sLanguage == 1) {
				langs = 1;
			} else {
				langs = 0;
			}
		
			ToolkitDev.writeMcu(0xE3, 0x86, 2, ints[0], langs);
			break;
			
		case 2:
			ToolkitDev.writeMcu(0xE3, 0xA0, 2, ints[0],ints[1]);
			break;
			
		case 3:
			ToolkitDev.writeMcu(0xE3, 0xA8, 2, ints[0],ints[1]);
			break;

		default:
			break;
		}
	}

	Runnable mAccOnOff = new Runnable() {
		
		@Override
		public void run() {
			// Restarting the countdown at 5 gives four version requests before the fallback
			// command.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			 Recvflag = 5;
		}
	};
	
	// Polls the MCU each second until the version reply (0x71) arrives or the retries run out
	private Runnable CONTROL_CAR_ACCON = new Runnable() {
		
		@Override
		public void run() {
			// Counting down from 5, the ticks at 4, 3, 2 and 1 send the 0x81 request. The tick
			// that reaches 0 or below sends 0x82 with 0 for id 0x68 or 1 for id 0x69 (nothing for
			// other ids), then stops and resets to 5.
			Recvflag-- ;
	        if(Recvflag >0)
	        {
	        	ToolkitDev.writeMcu(0xE3, 0x81, 1, 0x01);
	        }else{
	            if(DataCanbus.sCanbusId_H == 0x68)
	            {
	            	ToolkitDev.writeMcu(0xE3, 0x82, 1, 0x00);
	            }else if(DataCanbus.sCanbusId_H == 0x69)
	            {
	            	ToolkitDev.writeMcu(0xE3, 0x82, 1, 0x01);
	            }
	            HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	            Recvflag = 5;
	        }
		}
	};
	
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// No get codes are handled; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Codes outside 0 to U_CNT_MAX-1 get no reply; valid ones get the current DataCanbus.DATA
		// value at once.
		if (updateCode>=0 && updateCode<U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] {DataCanbus.DATA[updateCode]});
    	}
	}

}
