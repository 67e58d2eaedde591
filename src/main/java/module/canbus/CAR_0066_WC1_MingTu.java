/*
 * Bridges the head unit and a car's CAN bus adapter. onHandle decodes incoming frames into
 * air-conditioner values, outside temperature and the amplifier state the car reports, and the
 * rest of the class sends display text and amplifier settings back through ToolkitDev.writeMcu.
 * Lookup tables turn head-unit sound settings into amplifier targets (the mDst fields). A 100 ms
 * tick compares these targets with the last reported car values (the mCar fields) and resends each
 * differing setting through a per-setting CarAmpReg that coalesces changes. A second tick and
 * radio events redraw a 15-byte status line on the car display; in() registers these ticks,
 * registers and listeners, and out() removes them.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.tv.DataTv;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.NotifyEvent;
import util.ToolkitMath;

public class CAR_0066_WC1_MingTu extends CanbusBase {
	
	/**
	 * Last amplifier values reported by the car in 0xA6 frames, already clamped; static, so shared
	 * by every instance.
	 */
	private static int mCarSenor = 0, mCarTreble = 0, mCarBass = 0, mCarFad = 0, mCarBal = 0, mCarVol = 0;
	/**
	 * Targets derived from head-unit settings; CONTROL_CAR_AMP sends a setting while its target
	 * differs from the matching reported car value.
	 */
	private static int mDstSenor = 0, mDstTreble = 0, mDstBass = 0, mDstFad = 0, mDstBal = 0, mDstVol = 0;
	
	/**
	 * Exclusive upper bound on the keys register() will answer for.
	 */
	public static final int U_CNT_MAX = 98;
	/**
	 * Maps head-unit volume 0..36 to car amplifier volume 0..45: steps of 2 up to index 9, then
	 * steps of 1, so volume 15 gives 24.
	 */
	private static final int MAIN_CARVOL_TABLE[] = new int[]{
		/*  00-04 */ 0, 2, 4, 6, 8,
		/*  05-09 */ 10, 12, 14, 16, 18,
		/*  10-14 */ 19, 20, 21, 22, 23,
		/*  15-19 */ 24, 25, 26, 27, 28,
		/*  20-24 */ 29, 30, 31, 32, 33,
		/*  25-29 */ 34, 35, 36, 37, 38,
		/*  30-34 */ 39, 40, 41, 42, 43,
		/*  35-36 */ 44, 45
	};
	/**
	 * Eleven car EQ values indexed by head-unit gain halved and clamped to 0..10; a gain of 14
	 * gives index 7 and value 19.
	 */
	private static final int EQ_TABLE[] = new int[]{
		6, 8, 10, 13, 15,
		16, 17, 19, 22, 24, 26
	};
	/**
	 * Seventeen car values indexed by head-unit fade or balance clamped to 0..16; index 8 gives
	 * 16.
	 */
	private static final int BALANCE_FADE_TABLE[] = new int[]{
		6, 7, 8, 9,
		10, 12, 14, 15,
		16, 17, 18, 20,
		22, 23, 24, 25,
		26
	};
	
	/**
	 * Runs of mCarDisNormal still to skip after a volume screen; CarDisVolume sets it to 4.
	 */
	int Vol_dis_cnt = 0;
	
	/**
	 * Counts the volume screen down and redraws the normal line only once the count reaches zero,
	 * so a volume screen stays for four runs of this task, whether they come from second ticks or
	 * radio events.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			if(Vol_dis_cnt>0){
				Vol_dis_cnt--;
			}
			if (Vol_dis_cnt==0){
				CarDisNormal();
			}
		}
	};
	
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			CarDisVolume();
		}
	};
	
	@Override
	public void onHandle(byte[] data, int offset, int len) {
		// Dispatches on the frame type byte at offset+1; len counts from offset, including the two
		// header bytes.
		switch (data[offset+1]) {
		case (byte)0xF0:
			// Bytes after the two header bytes form the version string, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
			break;
		// Current state of the car amplifier
		case (byte)0xA6:{
			// Reported values are clamped to the ranges the lookup tables produce, so they can
			// equal the targets compared in CONTROL_CAR_AMP.
			if (DataCanbus.isAnalysisByServer()) {
				int vol = data[offset+2] & 0xff;
				int bal = data[offset+3] & 0xff;
				int fad = data[offset+4] & 0xff;
				int bass = data[offset+5] & 0xff;
				int mid = data[offset+6] & 0xff;
				int trt = data[offset+7] & 0xff;
	
				mCarVol = ToolkitMath.clamp(vol, 0, 45);
				mCarFad = ToolkitMath.clamp(fad, 6, 26);
				mCarBal = ToolkitMath.clamp(bal, 6, 26);
				mCarBass = ToolkitMath.clamp(bass, 6, 26);
				mCarSenor = ToolkitMath.clamp(mid, 6, 26);
				mCarTreble = ToolkitMath.clamp(trt, 6, 26);
        	}
			}
			break;
		// Air conditioner state
		case 0x31:{
				// Bits 6, 3 and 2 and the low two bits of byte 2 are published under keys 10, 13,
				// 14 and 53.
				int value = (data[offset+2]>>6) & 0x1;
				HandlerCanbus.update(10, new int[] { value });
				value = (data[offset+2]>>3) & 0x1;
				HandlerCanbus.update(13, new int[] { value });
				value = (data[offset+2]>>2) & 0x1;
				HandlerCanbus.update(14, new int[] { value });
				value = (data[offset+2]) & 0x3;
				HandlerCanbus.update(53, new int[] { value });
						
				int flow = 0, flow_u = 0, flow_f = 0;
				// Each listed code sets one or two of the three flow flags; 0x00 and any unlisted
				// code leave all three at 0.
				switch (data[offset+6]) {
					case 0x00:
						flow_u = 0;
						flow_f = 0;
						break;
						
					case 0x02:
						flow_u = 1;
						break;
						
					case 0x03:
						flow_f = 1;
						break;
						
					case 0x0C:
						flow_f = 1;
						flow_u = 1;
						break;
						
					case 0x06:
						flow = 1;
						break;
						
					case 0x05:
						flow_f = 1;
						flow = 1;
						break;
					default:	
				}
				HandlerCanbus.update(18, new int[] { flow_u });
				HandlerCanbus.update(19, new int[] { flow });
				HandlerCanbus.update(20, new int[] { flow_f });
		
				HandlerCanbus.update(21, new int[] { data[offset+7] & 0xF });
						
				// The property swaps which of bytes 8 and 9 is published under key 27 and which
				// under key 28.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					HandlerCanbus.update(27, new int[] { data[offset+9] & 0xFF });
					HandlerCanbus.update(28, new int[] { data[offset+8] & 0xFF });
				} else {
					HandlerCanbus.update(27, new int[] { data[offset+8] & 0xFF });
					HandlerCanbus.update(28, new int[] { data[offset+9] & 0xFF });
				}
						
				if (DataCanbus.isAnalysisByServer()) {
					// Outside temperature in 0.5 degree steps, offset by 40 degrees
					value = data[offset+13] & 0xFF;
					// Both branches reduce to 600 + raw*5, which is 1000 plus the temperature in
					// tenths of a degree: raw 85 gives 42*10+5 = 425 and 1025 (2.5 degrees), raw
					// 79 gives 995 (-0.5 degrees).
					if (value >= 80) {
						value = 1000 + (value / 2 * 10 + value % 2 * 5) - 400;
					} else {
						value = 1000 - (400 - (value / 2 * 10 + value % 2 * 5));
					}
					// Only raw 0 yields 600, so only that reading is not passed on.
					if (value > 60 * 10) {
						HandlerMain.tempOut(value);
					}
				}
			}
			break;
		}
	}

	// Maps the current app to the source id shown on the car display
	static byte CarDisSourceIdGet() {
		// Apps without a case, and a radio band outside both ranges, yield 0x00; reversing
		// (sHostBackcar 1) overrides any app with 0x10.
		byte SourceId = 0x00;
		switch (DataMain.sAppId) {
		case 0:
			SourceId = 0x09;
			break;
		case 1:
			// Bands 0x10000 to 0x10002 map to 1..3; otherwise raw bands 0 and 1 map to 4 and 5.
			switch (DataRadio.sBand - 0x10000) {
			case 0:
				SourceId = 0x01;
				break;
			case 1:
				SourceId = 0x02;
				break;
			case 2:
				SourceId = 0x03;
				break;
			default:
				switch (DataRadio.sBand + 0) {
				case 0:
					SourceId = 0x04;
					break;
				case 1:
					SourceId = 0x05;
					break;
				default:
					break;
				}
			}
			break;
		case 4:
			if (DataDvd.sDeviceType == 1)
			{
				SourceId = 0x07;
			}
			else if(DataDvd.sDeviceType == 2)
			{
				SourceId = 0x0E;
			}
			else if(DataDvd.sDeviceType == 3)
			{
				SourceId = 0x0D;
			}
			break;
		case 2:
			SourceId = 0x0A;
			break;
		case 3:
			SourceId = 0x0A;
			break;
		case 6:
			SourceId = 0x08;
			break;
		case 7:
			SourceId = 0x0B;
			break;
		case 8:
		case 10:
			SourceId = 0x0D;
			break;
		case 5:
			SourceId = 0x0C;
			break;
		default:
			break;
		}
		if (DataMain.sHostBackcar == 1) {
			SourceId = 0x10;
		}
		return SourceId;
	}

	static void CarDisNormal() {
		// Builds a 15-byte line: bytes 0..2 are two fixed header bytes and the source id, bytes
		// 3..14 are text pre-filled with spaces and overwritten per app; apps without a case send
		// only the header and spaces.
		int src[] = new int[15];
		
		for (int i = 0; i < src.length; i++) {
			src[i] = 0x20;
		}
		
		src[0] = 0x0D;
		src[1] = 0xD2;
		src[2] = CarDisSourceIdGet();
		switch (DataMain.sAppId) {
		case 1:	
			// Preset digit: a non-zero multiple of 6 shows '6', other channels show channel % 6,
			// so 12 shows '6', 7 shows '1' and 0 shows '0'.
			if ((DataRadio.sChannel % 6 == 0)
					&& (DataRadio.sChannel != 0)) {
				src[12] = 6 + '0';
			} else {
				src[12] = (DataRadio.sChannel & 0xFF)
						% 6 + '0';
			}
			src[13] = 0x20;
			src[14] = 0x20;
			switch (DataRadio.sBand - 0x10000) {
			case 0:
			case 1:
			case 2:
				// sFreq 8750 shows as " 87.50MHZ" and 10170 as "101.70MHZ".
				src[3] = DataRadio.sFreq / 10000 == 0 ? ' '
						: DataRadio.sFreq / 10000 + '0';
				src[4] = DataRadio.sFreq % 10000 / 1000 + '0';
				src[5] = DataRadio.sFreq % 1000 / 100 + '0';

				src[6] = '.';
				src[7] = DataRadio.sFreq % 100 / 10 + '0';
				src[8] = DataRadio.sFreq % 100 % 10 + '0';
				src[9] = 'M';
				src[10] = 'H';
				src[11] = 'Z';
				break;
			default:
				// sFreq 531 shows as " 531KHZ " and 1602 as "1602KHZ "; byte 3 stays a space.
				src[4] = DataRadio.sFreq % 10000 / 1000 == 0 ? ' '
						: DataRadio.sFreq % 10000 / 1000 + '0';
				src[5] = DataRadio.sFreq % 1000 / 100 + '0';
				src[6] = DataRadio.sFreq % 100 / 10 + '0';
				src[7] = DataRadio.sFreq % 10 + '0';
				src[8] = 'K';
				src[9] = 'H';
				src[10] = 'Z';
				src[11] = ' ';
				break;
			}
			break;
		case 4:
			// Track as three digits, then minutes and seconds as four digits: track 7 at 125 s
			// shows "007 0205".
			if (DataDvd.sTotalTrack != 0) {
				src[3] = DataDvd.sPlayTrack / 100 % 10 + '0';
				src[4] = DataDvd.sPlayTrack / 10 % 10 + '0';
				src[5] = DataDvd.sPlayTrack % 10 + '0';
				src[6] = ' ';
				src[7] = DataDvd.sPlayTime / 60 / 10 + '0';
				src[8] = DataDvd.sPlayTime / 60 % 10 + '0';
				src[9] = DataDvd.sPlayTime % 60 / 10 + '0';
				src[10] = DataDvd.sPlayTime % 60 % 10 + '0';
			}
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				int charlong = 0;
				// Channel 12 with sFreq 5512500 shows "12-551.25": the frequency is divided by 100
				// first, and a zero channel tens digit or fifth frequency digit stays a space.
				charlong = DataTv.sChannel / 10;
				if (charlong > 0) {
					src[3] = charlong + 0x30;
				}
				src[4] = DataTv.sChannel % 10 + 0x30;
				src[5] = '-';
				charlong = DataTv.sFreq / 100;
				if (charlong / 10000 > 0) {
					src[6] = charlong / 10000 + 0x30;
				}
				src[7] = charlong % 10000 / 1000 + 0x30;
				src[8] = charlong % 1000 / 100 + 0x30;
				src[9] = '.';
				src[10] = charlong % 100 / 10 + 0x30;
				src[11] = charlong % 10 / 1 + 0x30;
			}
			break;
		case 8:
		case 9:
			// With no tracks nothing is drawn; tracks above 999 show as 999. Time is h mm ss at
			// bytes 3..7 and the track at 9..11, so track 45 at 3725 s shows "10205 045".
			if (DataMain.sTrackCnt == 0) {
			} else if (DataMain.sTrack > 999) {
				src[9] = '9';
				src[10] = '9';
				src[11] = '9';
				src[3] = DataMain.sPlayTime / 3600 + '0';
				src[4] = DataMain.sPlayTime % 3600 / 60 / 10 + '0';
				src[5] = DataMain.sPlayTime % 3600 / 60 % 10 + '0';
				src[6] = DataMain.sPlayTime % 60 / 10 + '0';
				src[7] = DataMain.sPlayTime % 10 + '0';
			} else {
				src[9] = DataMain.sTrack / 100 == 0 ? '0'
						: DataMain.sTrack / 100 + '0';
				src[10] = DataMain.sTrack % 100 / 10 == 0 ? '0'
						: DataMain.sTrack % 100 / 10 + '0';
				src[11] = DataMain.sTrack % 10 + '0';

				src[3] = DataMain.sPlayTime / 3600 + '0';
				src[4] = DataMain.sPlayTime % 3600 / 60 / 10 + '0';
				src[5] = DataMain.sPlayTime % 3600 / 60 % 10 + '0';
				src[6] = DataMain.sPlayTime % 60 / 10 + '0';
				src[7] = DataMain.sPlayTime % 10 + '0';
			}
			break;
		}

		// The frame is 0xE3 followed by the 15 bytes; count is always 15 here. The (byte) cast
		// sign-extends values above 0x7F, so 0xD2 is stored as -46.
		int[] tmp = new int[16];
		tmp[0] = 0xE3;
		int count = 15;
		if (tmp.length > 15) {
			count = 15;
		} else {
			count = tmp.length;
		}
		
		for (int i = 0; i < count; i++) {
			tmp[i + 1] = (byte) src[i];
		}
		ToolkitDev.writeMcu(tmp);	
	}
	
	/**
	 * Replaces the display text with the volume or MUTE and holds off the normal line for four
	 * runs of mCarDisNormal. Volume 23 shows "VOL 23", volume 5 shows "VOL  5", and mute or volume
	 * 0 shows "MUTE".
	 */
	void CarDisVolume() {
		int[] src = new int[15];
		int charlong;

		Vol_dis_cnt = 4;

		for (int i = 0; i < src.length; i++) {
			src[i] = 0x20;
		}

		src[0] = 0x0D;
		src[1] = 0xD2;
		src[2] = CarDisSourceIdGet();

		if ((DataSound.sMuteSrc != 1) && (DataSound.sVolDst != 0)) {
			src[3] = 'V';
			src[4] = 'O';
			src[5] = 'L';

			charlong = DataSound.sVolDst / 10;
			if (charlong > 0) {
				src[7] = charlong + '0';
			}
			src[8] = DataSound.sVolDst % 10 + '0';
		} else {
			src[3] = 'M';
			src[4] = 'U';
			src[5] = 'T';
			src[6] = 'E';
		}

		int[] src1 = new int[16];
		src1[0] = 0xE3;
		int count = 15;
		if (src1.length > 15) {
			count = 15;
		} else {
			count = src1.length;
		}
		for (int i = 0; i < count; i++) {
			src1[i + 1] =  (byte) src[i];
		}
		ToolkitDev.writeMcu(src1);
	}

	/**
	 * Event callback that forwards to this instance's synchronized setVol2Ic.
	 */
	Runnable setVol2Ic = new Runnable() {
		@Override
		public void run() {
  			CAR_0066_WC1_MingTu.this.setVol2Ic();
  		}
  	};
	
	@Override
	public void in() {
		// The high 16 bits of sCanbusId select the variant; only 0x02 enables car volume,
		// fade/balance and EQ control.
		switch ((DataCanbus.sCanbusId >> 16) & 0xFFFF) {
		case 0x02:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };	
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistCarVol = 1;
			CANBUS_INFO.mExistCarField = 1;
			CANBUS_INFO.mExistCarEq = 1;
			if (DataCanbus.isAnalysisByServer()) {
				// init() must run before the tick fires and before initAmp, because controlCarAmp
				// drops commands for registers not yet in REG_ARRAY.
				init();
				HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
				
				initAmp();
		  		EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
			}
			break;
		default:	
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };	
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistCarVol = 0;
			CANBUS_INFO.mExistCarField = 0;
			CANBUS_INFO.mExistCarEq = 0;
			break;
		}
		
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		}
		// Sent on every entry, whatever the variant or analysis mode.
		ToolkitDev.writeMcu( 0xE3, 0x02, 0x24, 0x24, 0x09);
		
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		
		HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
		EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
    }

	
	@Override
	public void register(IModuleCallback cb, int key, int time) throws RemoteException {
		// Keys outside 0..97 are ignored; otherwise the callback at once gets the current
		// DataCanbus.DATA value for that key.
		if (key >= 0 && key < U_CNT_MAX) {
    		ModuleCallbackList.update(cb, key, new int[] {DataCanbus.DATA[key]});
    	}
	}

	@Override
	public void vol2Ic(int vol) {
		if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarVol == 1) {
			// Index clamped to 0..36, so volume 40 uses entry 36, value 45. CONTROL_CAR_AMP
			// recomputes mDstVol on each acting tick, so this value holds only until then.
			mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(vol, 0, 36)];
		}
	}
	
	private synchronized void setVol2Ic() {
		// Only schedules the current target; the write happens through the volume CarAmpReg after
		// its delay.
		if (CANBUS_INFO.mExistCarVol != 0) {
			controlCarAmp(CAR_AMP_VOL, mDstVol);
		}
	}

	@Override
	public void eq2Ic(int[] eqs) {
		if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarEq == 1) {
			// Reads DataSound.EQ_GAIN_SRC instead of the argument, which lets initAmp pass null;
			// entries 0, 1 and 2 become bass, mid and treble.
			mDstBass = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
			mDstSenor = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
			mDstTreble = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
		}
	}

	private synchronized void setBass2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			controlCarAmp(CAR_AMP_BASS, mDstBass);
		}
	}

	private synchronized void setSenor2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			controlCarAmp(CAR_AMP_MID, mDstSenor);
		}
	}

	private synchronized void setTre2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			controlCarAmp(CAR_AMP_TRE, mDstTreble);
		}
	}
	
	@Override
	public void field2Ic(int[] fieldValue) {
		if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarField == 1) {
			// Reads sFadeSrc and sBalSrc instead of the argument, so initAmp can pass null.
			mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
			mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
		}
	}

	private synchronized void setFad2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			controlCarAmp(CAR_AMP_FAD, mDstFad);
		}
	}

	private synchronized void setBal2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			controlCarAmp(CAR_AMP_BAL, mDstBal);
		}
	}
		
	/**
	 * Command ids sent as the fourth byte of each amplifier write and used as REG_ARRAY keys.
	 */
	private static final int CAR_AMP_VOL = 1;
	private static final int CAR_AMP_BAL = 2;
	private static final int CAR_AMP_FAD = 3;
	private static final int CAR_AMP_BASS = 4;
	private static final int CAR_AMP_MID = 5;
	private static final int CAR_AMP_TRE = 6;
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();
	private static final NotifyEvent NE_CARAMP_ON = new NotifyEvent();
	
	private void init() {
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
		REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
		REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
		REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID, 100));
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
	}

	private void initAmp() {
		// Seeds every target from the current sound settings, so the first tick compares against
		// real values instead of zeros.
		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	public static void controlCarAmp(int cmdId, int value) {
		CarAmpReg reg = REG_ARRAY.get(cmdId);
		// Commands with no registered CarAmpReg are dropped.
		if (reg != null) {
			reg.setValue(value);
		}
	}

	// Coalesces amplifier writes: only the latest value is sent after the delay
	public static class CarAmpReg implements Runnable {

		/**
		 * True while a run is posted; calls in that window only replace mValue.
		 */
		private boolean mWait4Run = false;
		private final int mCmdId;
		private int mValue;
		private final int mRunDelay;

		public CarAmpReg(int cmdId, int runDelay) {
			this.mCmdId = cmdId;
			this.mRunDelay = runDelay;
		}

		/**
		 * Repeated calls within the delay coalesce: setting 10 then 12 within 100 ms posts once
		 * and sends 12. Synchronized with run so the flag and value change together.
		 */
		public synchronized void setValue(int value) {
			this.mValue = value;
			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}

		@Override
		public synchronized void run() {
			// Clearing the flag after the write lets the next setValue post again.
			ToolkitDev.writeMcu(0xE3, 0x02, 0xAD, mCmdId, mValue);
			mWait4Run = false;
		}
	};
	
	/**
	 * Interval in ms at which CONTROL_CAR_AMP acts, measured against its 100 ms tick.
	 */
	private int DATA_TO_CANBUS_DELAY_TIME = 200;
	private Runnable CONTROL_CAR_AMP = new Runnable() {
		@Override
		public void run() {
			if (DataCanbus.isAnalysisByServer()) {
				// With 200 ms, checkCnt goes to 1 (act) and then 2 (reset and skip), so every
				// second tick is skipped.
				if (DATA_TO_CANBUS_DELAY_TIME > 100) {
					if (++checkCnt == (DATA_TO_CANBUS_DELAY_TIME / 100)) {
						checkCnt = 0;
						return;
					}
				}
				int sAccOn = DataMain.sAccOn;
	  			int sMcuOn = DataMain.sMcuOn;
	  			int sMuteSrc = DataSound.sMuteSrc;
	  			// Amplifier volume drops to table entry 0 when ACC or MCU is off or the source is
	  			// muted.
	  			boolean on = sAccOn != 0 && sMcuOn != 0 && sMuteSrc != 1;
	  			if (on) {
					mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
				} else {
					mDstVol = MAIN_CARVOL_TABLE[0];
				}
				// A setting is resent on each acting tick while the car's reported value differs,
				// so it repeats until an 0xA6 frame confirms it.
				if (CANBUS_INFO.mExistCarVol == 1 && mCarVol != mDstVol) {
					setVol2Ic();
				}
				
				if (CANBUS_INFO.mExistCarEq == 1) {
					if (mCarBass != mDstBass) {
						setBass2Car();
					}
					if (mCarSenor != mDstSenor) {
						setSenor2Car();
					}
					if (mCarTreble != mDstTreble) {
						setTre2Car();
					}
				}
				
				if (CANBUS_INFO.mExistCarField == 1) {
					if (mCarFad != mDstFad) {
						setFad2Car();
					}
					if (mCarBal != mDstBal) {
						setBal2Car();
					}
				}
					
			}
			
		}
	};
	/**
	 * Ticks counted since the last skipped one; see DATA_TO_CANBUS_DELAY_TIME.
	 */
	private int checkCnt = 0;
	
}
