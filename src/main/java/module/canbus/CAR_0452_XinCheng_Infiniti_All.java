/*
 * Decodes frames from a CAN decoder box and publishes their fields as numbered values through
 * HandlerCanbus.update, and sends head-unit state (ACC, amplifier volume, source display, ID3
 * text, phone state, clock) back through ToolkitDev.writeMcu. onHandle switches on the frame type
 * at data[start] and reads the payload from data[start + 2]. in() turns on capability flags,
 * periodic ticks and event listeners depending on DataCanbus.sCanbusId, and out() removes them.
 * Amplifier volume works as a loop: CONTROL_CAR_AMP computes mDstVol, setVol2Ic sends one step
 * through a debouncing CarAmpReg, and the amplifier's 0x93 report updates mCarVol until the two
 * match.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ConcurrentSparseArray;
import util.HandlerHelper;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ToolkitMath;
import util.log.LogType;

public class CAR_0452_XinCheng_Infiniti_All extends CanbusBase {
	/**
	 * Amplifier register id. It is the REG_ARRAY key and also the low bits of the step command, so
	 * setVol2Ic sends 0x20 | 0x21 = 0x21 to step up and 0x30 | 0x21 = 0x31 to step down.
	 */
	private static final int CAR_AMP_VOL = 0x21;
	/**
	 * U_ values are slots in the shared canbus data table, and register only accepts slots below
	 * U_CNT_MAX (180). Some ranges touch: U_CAR_TIRE_END equals U_CARINFO_BEGIN (104), and
	 * U_CARSET_END equals U_CAREQ_BEGIN (141).
	 */
	public static final int U_CAREQ_DRIVER = 150;
	public static final int U_CAREQ_BAL = 145;
	public static final int U_CAREQ_BASS = 143;
	public static final int U_CAREQ_BEGIN = 141;
	public static final int U_CAREQ_BOSE = 148;
	public static final int U_CAREQ_FAD = 146;
	public static final int U_CAREQ_SPEED_VOL = 147;
	public static final int U_CAREQ_SURROUND = 149;
	public static final int U_CAREQ_TREBL = 144;
	public static final int U_CAREQ_VOL = 142;
	public static final int U_CARINFO_BEGIN = 104;
	public static final int U_CARINFO_D71_D1D0 = 105;
	public static final int U_CARINFO_D71_D3D2 = 106;
	public static final int U_CARINFO_D71_D6D5D4 = 107;
	public static final int U_CARINFO_D72_D1D0 = 108;
	public static final int U_CARINFO_D72_D2 = 109;
	public static final int U_CARINF_RIGHTLEFT_STATE = 176;
	public static final int U_CARINF_VOL_SHOW = 175;
	public static final int U_CARSET_D74_D0_B0 = 115;
	public static final int U_CARSET_D74_D0_B1 = 114;
	public static final int U_CARSET_D74_D0_B2 = 113;
	public static final int U_CARSET_D74_D0_B3 = 112;
	public static final int U_CARSET_D74_D0_B4 = 111;
	public static final int U_CARSET_D74_D0_B5 = 110;
	public static final int U_CARSET_D74_D0_B6 = 152;
	public static final int U_CARSET_D74_D1_B02 = 116;
	public static final int U_CARSET_D74_D1_B35 = 117;
	public static final int U_CARSET_D74_D1_B67 = 118;
	public static final int U_CARSET_D74_D2_B01 = 119;
	public static final int U_CARSET_D74_D2_B23 = 120;
	public static final int U_CARSET_D74_D2_B45 = 121;
	public static final int U_CARSET_D74_D2_B6 = 122;
	public static final int U_CARSET_D74_D3_B02 = 123;
	public static final int U_CARSET_D74_D3_B3 = 153;
	public static final int U_CARSET_D74_D3_B4 = 154;
	public static final int U_CARSET_D74_D3_B75 = 155;
	public static final int U_CARSET_D74_D4_B1 = 160;
	public static final int U_CARSET_D74_D4_B2 = 159;
	public static final int U_CARSET_D74_D4_B3 = 158;
	public static final int U_CARSET_D74_D4_B4 = 157;
	public static final int U_CARSET_D74_D4_B75 = 156;
	public static final int U_CARSET_D74_D5_B10 = 177;
	public static final int U_CARSET_D74_D5_B42 = 178;
	public static final int U_CARSET_D74_D5_B5 = 179;
	public static final int U_CARSET_D75_D0_B0 = 129;
	public static final int U_CARSET_D75_D0_B1 = 128;
	public static final int U_CARSET_D75_D0_B2 = 127;
	public static final int U_CARSET_D75_D0_B3 = 126;
	public static final int U_CARSET_D75_D0_B4 = 125;
	public static final int U_CARSET_D75_D0_B65 = 124;
	public static final int U_CARSET_D75_D1_B07 = 130;
	public static final int U_CARSET_D75_D2_B07 = 131;
	public static final int U_CARSET_D75_D3_B07 = 132;
	public static final int U_CARSET_D75_D4_B0 = 139;
	public static final int U_CARSET_D75_D4_B1 = 138;
	public static final int U_CARSET_D75_D4_B2 = 137;
	public static final int U_CARSET_D75_D4_B3 = 136;
	public static final int U_CARSET_D75_D4_B4 = 135;
	public static final int U_CARSET_D75_D4_B5 = 134;
	public static final int U_CARSET_D75_D4_B6 = 133;
	public static final int U_CARSET_D75_D5_B07 = 140;
	public static final int U_CARSET_D77_D0_B5 = 174;
	public static final int U_CARSET_D77_D0_B7 = 173;
	public static final int U_CARSET_D7A_D0_B20 = 168;
	public static final int U_CARSET_D7A_D0_B4 = 167;
	public static final int U_CARSET_D7A_D0_B75 = 166;
	public static final int U_CARSET_D7A_D1_B0 = 172;
	public static final int U_CARSET_D7A_D1_B1 = 171;
	public static final int U_CARSET_D7A_D1_B42 = 170;
	public static final int U_CARSET_D7A_D1_B75 = 169;
	public static final int U_CARSET_END = 141;
	public static final int U_CAR_BELT_STATE = 164;
	public static final int U_CAR_CUR_SPEED = 161;
	public static final int U_CAR_EN_SPEED = 162;
	public static final int U_CAR_HANDBRAKE_STATE = 163;
	public static final int U_CAR_JUMP_AIR = 165;
	public static final int U_CAR_TIRE_BEGIN = 97;
	public static final int U_CAR_TIRE_END = 104;
	public static final int U_CAR_TIRE_SYS_VALUE = 103;
	public static final int U_CAR_TIRE_VALUE_FL = 98;
	public static final int U_CAR_TIRE_VALUE_FR = 99;
	public static final int U_CAR_TIRE_VALUE_RL = 100;
	public static final int U_CAR_TIRE_VALUE_RR = 101;
	public static final int U_CAR_TIRE_WARN_VALUE = 102;
	public static final int U_CNT_MAX = 180;
	public static final int U_TURN_RIGHT_ENTER_CAMERA = 151;
	/**
	 * Amplifier volume as last reported by a 0x93 frame. The frame sets it only for sCanbusId
	 * 10355143, and CONTROL_CAR_AMP compares it with mDstVol to decide whether to step.
	 */
	private static int mCarVol;
	private static int mDstVol;
	/**
	 * Register id to CarAmpReg. Only init() fills it, so controlCarAmp does nothing until in() has
	 * run for the id that calls init().
	 */
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY;
	/**
	 * When 1, bit 0 of byte 3 in a 0x24 frame opens and closes the camera view. It is restored
	 * from mSph on ACC on and is changed through cmd 0 with ints[0] == 255.
	 */
	private static int mRightEnterCamera = 0;
	private static int mRightLeftState = 0;
	
	/**
	 * Index into the key table of the key currently held, or 0xff for none. A release frame sends
	 * the release for this stored key, whatever code the release frame itself carries.
	 */
	int TemCanKey = 0xff, TemCanKey2 = 0xff;
	int CanKey = 0x00;
	int CanKey2 = 0x00;
	
	/**
	 * Each row is {key code from a 0x20 frame, key id passed to HandlerAnalysis.keyEvent}. The
	 * lookup stops at the first matching row.
	 */
	int[][] KeyCanKeyTable = { { 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 3 },
			{ 0x04, 4 },
			{ 0x07, 2 },
			
			{ 0x09, 18 },
			{ 0x0A, 26 },
			{ 0x15, 6 },
			{ 0x16, 16 },
			{ 0x17, 12 },
			{ 0x18, 13 }
			
	};
	
	/**
	 * Rows for 0x10 frames, as {code, key id}. Codes 0x01, 0x02, 0x05 and 0x06 have their own
	 * branches in onHandle, so their rows only set TemCanKey2. Codes 0x49 and 0x4A both map to key
	 * 58.
	 */
	int[][] KeyCanKeyTable2 = { 
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 3 },
			{ 0x04, 4 },
			{ 0x05, 30 },
			{ 0x06, 31 },
			{ 0x07, 16 },
			{ 0x08, 0 },
			{ 0x09, 21 },
			{ 0x0A, 54 },
			{ 0x0B, 53 },
			{ 0x0C, 66 },
			{ 0x0D, 65 },
			{ 0x0E, 64 },
			{ 0x0F, 6 },
			{ 0x10, 25 },
			{ 0x11, 1 },
			{ 0x31, 40 },
			{ 0x32, 41 },
			{ 0x33, 42 },
			{ 0x34, 43 },
			{ 0x35, 44 },
			{ 0x36, 45 },
			{ 0x3F, 13 },
			{ 0x42, 72 },
			{ 0x43, 71 },
			{ 0x44, 31 },
			{ 0x45, 30 },
			{ 0x46, 62 },
			{ 0x48, 55 },
			{ 0x49, 58 },
			{ 0x4A, 58 },
			{ 0x4B, 1 },
			{ 0x4C, 1 },
			{ 0x4D, 5 },
			{ 0x4E, 4 },
			{ 0x4F, 3 },
			{ 0x50, 64 }
	};
	
	/**
	 * Flips between 0 and 1 on each press of code 0xF1 in a 0x10 frame, and is published as
	 * U_CAR_JUMP_AIR.
	 */
	int cnt = 0;
	static {
		// Identity table with 37 entries (0x00 to 0x24). It is always indexed with a volume
		// clamped to 0..0x24, so source volume 20 becomes target 0x14, and any value above 0x24
		// becomes 0x24.
		MAIN_CARVOL_TABLE = new int[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C,
				0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D,
				0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24 };
		REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();
	}
	
	/**
	 * Persists the right-turn camera setting under RIGHT_ENTER_CAMERA. Its tick is started in in()
	 * and stopped in out(), alongside the putDelay writes.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	private final int RIGHT_ENTER_CAMERA = 1;
	private final int RIGHT_LEFT_STATE = 2;
	/**
	 * Last value seen for the right-signal bit. Only a change of this bit triggers camera actions,
	 * so repeated frames with the same bit do nothing.
	 */
	int right_light_action = 0;
	/**
	 * Countdown in 100 ms ticks. It is set to 20 when the camera opens, so it reaches 0 after
	 * about 2 seconds. When the bit drops, it decides whether closing is delayed (num > 0) or
	 * immediate.
	 */
	int num = 0;
	private Runnable CONTROL_CAR_RIGHT = new Runnable() {

		@Override
		public void run() {
			num--;
		}
	};
	/**
	 * Closes the camera view, stops the countdown, and re-arms mUpdateBackcarTrack 500 ms later.
	 * It is posted 4000 ms after the signal bit drops within the first 2 seconds.
	 */
	private Runnable mUpdateRightstate = new Runnable() {

		@Override
		public void run() {
			HandlerCanbus.ArmBackCar(0);
			HandlerAnalysis.remove100msTick(CONTROL_CAR_RIGHT);
			HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateBackcarTrack);
			HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateBackcarTrack, 500);
		}
	};
	
	private Runnable mUpdateBackcarTrack = new Runnable() {
		
		@Override
		public void run() {
			
		}
	};
	
	/**
	 * Runs on the second tick and on track change. Each run decrements Vol_dis_cnt, and the normal
	 * display is sent only once the counter is 0. After mCarDisVolume sets it to 4, the fourth
	 * later run sends the normal display; with the counter at 0, every run sends it.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			if (Vol_dis_cnt > 0) {
				Vol_dis_cnt--;
			}
			if (Vol_dis_cnt == 0) {
				CarDisNormal();
			}
		}
	};

	int Vol_dis_cnt = 0;
	private Runnable mCarDisVolume = new Runnable() {

		@Override
		public void run() {
			Vol_dis_cnt = 4;
			CarDisVolume();
		}
	};

	/**
	 * Throttle for CONTROL_CAR_AMP. At 200, checkCnt reaches 200 / 100 = 2 on every second 100 ms
	 * tick, and that tick returns early, so the volume check effectively runs every other tick.
	 */
	private int DATA_TO_CANBUS_DELAY_TIME = 200;

	private Runnable CONTROL_CAR_AMP = new Runnable() {

		@Override
		public void run() {
			// Volume stepping only runs when frames are analysed by the server or the high id byte
			// is 0x20 or 0x22.
			if (!DataCanbus.isAnalysisByServer()
					&& DataCanbus.sCanbusId_H != 0x20
					&& DataCanbus.sCanbusId_H != 0x22) {
				return;
			}

			if (DATA_TO_CANBUS_DELAY_TIME > 100) {
				checkCnt++;
				if (checkCnt == DATA_TO_CANBUS_DELAY_TIME / 100) {
					checkCnt = 0;
					return;
				}
			}
			int sAccOn = DataMain.sAccOn;
			int sMcuOn = DataMain.sMcuOn;
			int sMuteSrc = DataSound.sMuteSrc;
			// Target volume is 0 when ACC is off, the MCU is off or the source is muted, so the
			// amplifier is stepped down rather than left at its last level.
			if (sAccOn == 0 || sMcuOn == 0 || sMuteSrc == 1) {
				mDstVol = MAIN_CARVOL_TABLE[0];
			} else {
				mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0x00, 0x24)];
			}
			// mExistCarVol is set to 1 only for sCanbusId 10355143 in in(). Without a difference
			// no step is queued, so the loop stops once the amplifier reports the target.
			if (CANBUS_INFO.mExistCarVol == 1) {
				if (mCarVol != mDstVol) {
					setVol2Ic();
				}
			}
		}
	};
	private int checkCnt = 0;

	/**
	 * Publishes the camera setting at once, but writes to storage only when the value differs from
	 * what is stored, so repeated calls from the ACC tick do not rewrite it.
	 */
	private void setRightEnterCamera(int value) {
		mRightEnterCamera = value;
		HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[] { mRightEnterCamera });
		if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightEnterCamera) {
			mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
		}
	}
	/**
	 * Publishes U_CARINF_RIGHTLEFT_STATE and persists through mSph with the same
	 * compare-then-putDelay pattern, using the RIGHT_ENTER_CAMERA key.
	 */
	private void setRightLeftState(int value) {
		mRightLeftState = value;
		HandlerCanbus.update(U_CARINF_RIGHTLEFT_STATE, new int[] { mRightLeftState });
		if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightLeftState) {
			mSph.putDelay(RIGHT_ENTER_CAMERA, mRightLeftState);
		}
	}
	/**
	 * Remaining runs of CONTROL_CAR_ACCON. The runnable resets it to 5 when it finishes, so each
	 * ACC notification gets the same burst.
	 */
	int Recvflag = 0;
	/**
	 * On an ACC change, hides the car volume popup and starts a 1-second burst of ACC reports.
	 */
	Runnable mAccOnOff = new Runnable() {
		
		@Override
		public void run() {
			
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			HandlerCanbus.update(U_CARINF_VOL_SHOW, new int[] { 0 });
			Recvflag = 5;
		}
	};
	/**
	 * Decrements before testing, so from 5 it sends on the values 4, 3, 2 and 1, which is four
	 * one-second sends. At 0 it removes its own tick and resets to 5. Each send reports
	 * DataMain.sAccOn. With ACC on, it also restores the camera setting from storage and sends a
	 * 0xE2 code byte chosen by sCanbusId.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {		
					setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 0));
					// Each listed sCanbusId has its own fixed code byte; any other id sends no
					// 0xE2 command.
					switch (DataCanbus.sCanbusId) {
					case 1573316:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x01);
						break;
					case 1638852:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x02);	
						break;
					case 1704388:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x03);	
						break;
					case 1769924:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x04);	
						break;
					case 1835460:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x05);
						break;
					case 1900996:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x06);
						break;
					case 1966532:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x07);
						break;
					case 2032068:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x08);
						break;
					case 3998148:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x09);
						break;
					case 4063684:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x0A);
						break;
					case 4129220:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x0B);
						break;
					case 5046724:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x0C);
						break;
					case 5112260:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x0D);
						break;
					case 6816199:	
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x15);
						break;
					case 6881735:	
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x16);
						break;
					case 6947271:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x20);
						break;
					case 7012807:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x21);
						break;
					case 7078343:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x0E);
						break;
					case 10355143:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x22);
						break;
					case 11600327:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x0F);
						break;
					case 11665863:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x10);
						break;
					case 11731399:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x11);
						break;
					case 11796935:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x12);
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

	/**
	 * Sends the title (0xD0) and artist (0xD1) only while sAppId is 8. Other sources get a single
	 * space, which overwrites the last text shown. Both commands go out on each notification.
	 */
	private Runnable mId3Info = new Runnable() {

		@Override
		public void run() {
			try {
				if (DataMain.sAppId == 8) {
					id3Cmd((byte) 0xD0, DataMain.sId3Title);
					id3Cmd((byte) 0xD1, DataMain.sId3Artist);
				} else {
					id3Cmd((byte) 0xD0, " ");
					id3Cmd((byte) 0xD1, " ");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int start, int len) {
		switch (data[start] & 0xff) {
		// For sCanbusId 10355143, byte 2 feeds mCarVol, which drives the volume-step loop. Other
		// ids instead raise the volume popup flag. Bytes 2 to 10 are then published raw to the
		// U_CAREQ_ slots.
		case 0x93:
			switch (DataCanbus.sCanbusId) {
			case 10355143:
				mCarVol = data[start + 2] & 0xff;
				break;
			default:
				HandlerCanbus.update(U_CARINF_VOL_SHOW, new int[] { 1 });
				break;
			}
			HandlerCanbus.update(U_CAREQ_VOL, new int[] { data[start + 2] });
			HandlerCanbus.update(U_CAREQ_BASS, new int[] { data[start + 3] });
			HandlerCanbus.update(U_CAREQ_TREBL, new int[] { data[start + 4] });
			HandlerCanbus.update(U_CAREQ_BAL, new int[] { data[start + 5] });
			HandlerCanbus.update(U_CAREQ_FAD, new int[] { data[start + 6] });
			HandlerCanbus.update(U_CAREQ_SPEED_VOL, new int[] { data[start + 7] });
			HandlerCanbus.update(U_CAREQ_BOSE, new int[] { data[start + 8] });
			HandlerCanbus.update(U_CAREQ_SURROUND, new int[] { data[start + 9] });
			HandlerCanbus.update(U_CAREQ_DRIVER, new int[] { data[start + 10] });
			break;
		// Key frame with a repeat count. If the table lookup finds no match, k ends equal to the
		// table length, and the default branch then sends no press. TemCanKey2 is only updated on
		// a match.
		case 0x10: {
			int data0 = data[start+2] & 0xff;
			int data1 = data[start+3] & 0xff;
			CanKey2 = data0 & 0xFF;
			int k = 0;
			for (k = 0; k < KeyCanKeyTable2.length; k++) {
				if (CanKey2 == KeyCanKeyTable2[k][0]) {
					if (CanKey2 != 0) {
						TemCanKey2 = k;
					}
					break;
				}
			}
			switch(CanKey2) {
			case 0x01:
				// data1 is treated as a count, so data1 = 3 sends three press events and then one
				// release. data1 = 0 sends only the release.
				for (int i = 0; i < (data1 & 0xff); i++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 0x02:
				for (int i = 0; i < (data1 & 0xff); i++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 0x05:
				for (int i = 0; i < (data1 & 0xff); i++) {
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 0x06:
				for (int i = 0; i < (data1 & 0xff); i++) {
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			// 0x0f1 is 0xF1, a code absent from KeyCanKeyTable2. Only press frames (data1 == 1)
			// toggle cnt, so the published value alternates 1, 0, 1 on successive presses.
			case 0x0f1:
				if ((data1 & 0xff) == 0x01) {
					cnt++;
					if (cnt > 1) {
						cnt = 0;
					}
					HandlerCanbus.update(U_CAR_JUMP_AIR, new int[] { cnt });
				}
				break;						
			default:
				// data1 1 is a press and 0 a release; other values are ignored. The release uses
				// the index stored at press time and then clears it to 0xff, so a second release
				// frame sends nothing.
				if ((data1 & 0xff) == 0x01) { //DOWN
					if (k < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[k][1], 0);
					}	
				} else if ((data1 & 0xff) == 0x00) { //UP
					if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
					}
					TemCanKey2 = 0xff;
				}
				break;
			}					
			break;
		}
		// Same press/release handling as the 0x10 frame, but without repeat counts or special
		// codes.
		case 0x20: {
			int data0 = data[start+2] & 0xff;
			int data1 = data[start+3] & 0xff;
			CanKey = data0 & 0xFF;
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			if ((data1 & 0xff) == 0x01) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}						
			} else if ((data1 & 0xff) == 0x00) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			break;
		}
		// Air-conditioning frame. Bytes 2 and 3 are split into single flags and a 4-bit value
		// (slot 21). Slot 1044 also receives both temperature bytes plus several of these fields
		// packed together in one array.
		case 0x21:// 33
			int bsAC1 = data[start + 2];
			HandlerCanbus.update(10, new int[] { (bsAC1 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (bsAC1 >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (bsAC1 >> 5) & 0x01 });
			HandlerCanbus.update(16, new int[] { (bsAC1 >> 4) & 0x01 });
			HandlerCanbus.update(13, new int[] { (bsAC1 >> 3) & 0x01 });
			HandlerCanbus.update(14, new int[] { (bsAC1 >> 2) & 0x01 });
			HandlerCanbus.update(15, new int[] { (bsAC1 >> 1) & 0x01 });
			HandlerCanbus.update(36, new int[] { (bsAC1 >> 0) & 0x01 });
			
			int bsAC2 = data[start + 3];
			HandlerCanbus.update(18, new int[] { (bsAC2 >> 7) & 0x01 });
			HandlerCanbus.update(19, new int[] { (bsAC2 >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (bsAC2 >> 5) & 0x01 });
			HandlerCanbus.update(21, new int[] { (bsAC2 >> 0) & 0x0f });
			HandlerCanbus.update(1044, new int[] { (data[start + 4]) & 0x0ff, (data[start + 5]) & 0x0ff,(data[start + 3] >> 5) & 0x07,(data[start + 3] >> 0) & 0x0f,(data[start + 2] >> 6) & 0x01}, "");
			
			int data04 = data[start + 4] & 0xff;
			int data05 = data[start + 5] & 0xff;
			// When the system property is true, the left and right temperature bytes swap places
			// before being published to slots 27 and 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				data04 = data[start + 5] & 0xff;
				data05 = data[start + 4] & 0xff;
			}
			// Raw 0 is published as -2 and raw 127 as -3, so the consumer can tell these two
			// values apart from a real setting. Slot 28 follows the same rule.
			switch (data04) {
			case 0:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 127:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:				
				HandlerCanbus.update(27, new int[] { data04 });					
				break;				
			}
			switch (data05) {
			case 0:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 127:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(28, new int[] { data05 });	
				break;				
			}

			HandlerCanbus.update(53, new int[] { (data[start + 6] >> 2) & 0x01 });
			HandlerCanbus.update(72, new int[] { (data[start + 6] >> 3) & 0x01 });
			HandlerCanbus.update(17, new int[] { (data[start + 6] >> 4) & 0x01 });
			HandlerCanbus.update(37, new int[] { (data[start + 6] >> 6) & 0x01 });
			HandlerCanbus.update(42, new int[] { (data[start + 6] >> 7) & 0x01 });
			HandlerCanbus.update(43, new int[] { (data[start + 6] >> 5) & 0x01 });
			HandlerCanbus.update(46, new int[] { (data[start + 6] >> 1) & 0x01 });
			HandlerCanbus.update(47, new int[] { (data[start + 6] >> 0) & 0x01 });
			
			HandlerCanbus.update(44, new int[] { (data[start + 8] >> 5) & 0x7 });
			HandlerCanbus.update(29, new int[] { (data[start + 9] >> 4) & 0x0f });
			HandlerCanbus.update(30, new int[] { data[start + 9] & 0x0f });
			HandlerCanbus.update(22, new int[] { (data[start + 10] >> 7) & 0x01 });
			HandlerCanbus.update(23, new int[] { (data[start + 10] >> 6) & 0x01 });
			HandlerCanbus.update(24, new int[] { (data[start + 10] >> 5) & 0x01 });
			HandlerCanbus.update(55, new int[] { (data[start + 10] >> 4) & 0x1 });
			HandlerCanbus.update(31, new int[] { (data[start + 10] >> 2) & 0x03 });
			
			HandlerCanbus.update(32, new int[] { (data[start + 10]) & 0x03 });
			
			// Low 5 bits of byte 8 use the same -2/-3 substitution, here for 0 and 0x1F.
			if ((data[start + 8] & 0x1F) == 0x00) {
				HandlerCanbus.update(40, new int[] { -2 });
			} else if ((data[start + 8] & 0x1F) == 0x1F) {
				HandlerCanbus.update(40, new int[] { -3 });
			} else {
				HandlerCanbus.update(40, new int[] { data[start + 8] & 0x1F });
			}// A/C temperature
			
			// 255 means no reading: tempOut(0) is sent and the frame ends there, skipping
			// tempOut2.
			int outTemp = data[start + 7] & 0xFF;
			if (outTemp == 255) {
				HandlerMain.tempOut(0);
				break;
			}			
			
			// The byte is a signed value. By default it becomes 1000 + t*10, so raw 0x05 gives
			// 1050 and raw 0xFB (-5) gives 950. With the property set to 1, the result is 1320 +
			// t*18, which matches the Celsius-to-Fahrenheit formula in tenths with the same 1000
			// offset. It is cut to whole tens and flagged with bit 28, so raw 0x05 gives 1410 |
			// 0x10000000.
			if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
				if ((outTemp & 0x80) != 0) {
					outTemp = (1320) - (256 - outTemp) * 18;
				} else {
					outTemp = (1320) + outTemp * 18;
				}
				outTemp = (outTemp / 10 * 10);
				outTemp = (0x10000000 | outTemp) & (~0x00000000);
			} else {
				if ((outTemp & 0x80) != 0) {
					outTemp = (1000) - (256 - outTemp) * 10;
				} else {
					outTemp = (1000) + outTemp * 10;
				}
			}
			HandlerMain.tempOut2(outTemp);
			break;
		// Rear radar: four raw distance bytes, converted by CarGetRadarDistance44 before being
		// handed to HandlerMain.
		case 0x22:
			
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance44(data[start + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance44(data[start + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance44(data[start + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance44(data[start + 5] & 0xff));
			break;
		// Front radar. All four bytes at zero hide the radar view. Any change while not reversing
		// shows it and restarts the Type1Xp1Data radar tick with radarnum 4. The new values are
		// stored after the comparison, so an unchanged non-zero frame does not show it again.
		case 0x23:
			int rfl = data[start + 2] & 0xff;
			int rfml = data[start + 3] & 0xff;
			int rfmr = data[start + 4] & 0xff;
			int rfr = data[start + 5] & 0xff;
			
			if (rfl == 0 && rfml == 0 && rfmr == 0 && rfr == 0){
				HandlerMain.radar(0);
			} else if (!(Type1Xp1Data.RadarFl == rfl && Type1Xp1Data.RadarFml == rfml && Type1Xp1Data.RadarFmr == rfmr && Type1Xp1Data.RadarFr == rfr) 
					&& DataMain.sHostBackcar == 0)
				{
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			
			Type1Xp1Data.RadarFl = rfl;
			Type1Xp1Data.RadarFml = rfml;
			Type1Xp1Data.RadarFmr = rfmr;
			Type1Xp1Data.RadarFr = rfr;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance44(data[start + 2] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance44(data[start + 3] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance44(data[start + 4] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance44(data[start + 5] & 0xff));
			break;
		case 0x24:
			int bsLight1 = data[start + 2];
			// The flags from bits 6 and 7 swap between slots 1 and 2 when the driver sits on the
			// right.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (bsLight1 >> 6) & 0x01 });
				HandlerCanbus.update(2, new int[] { (bsLight1 >> 7) & 0x01 });
			}else{
				HandlerCanbus.update(1, new int[] { (bsLight1 >> 7) & 0x01 });
				HandlerCanbus.update(2, new int[] { (bsLight1 >> 6) & 0x01 });
			}
			HandlerCanbus.update(4, new int[] { (bsLight1 >> 5) & 0x01 });
			HandlerCanbus.update(3, new int[] { (bsLight1 >> 4) & 0x01 });
			HandlerCanbus.update(5, new int[] { (bsLight1 >> 3) & 0x01 });
			HandlerCanbus.update(0, new int[] { (bsLight1 >> 2) & 0x01 });
			HandlerCanbus.update(U_CAR_HANDBRAKE_STATE, new int[] { (data[start + 3] >> 5) & 0x01 });
			HandlerCanbus.update(U_CAR_BELT_STATE, new int[] { (data[start + 3] >> 3) & 0x01 });
			
			// bit 0 of byte 3 switches the camera view while the right-turn camera option is on
			if (mRightEnterCamera == 1) {
				// Acts only on an edge of the bit. On a rising edge it cancels any pending close,
				// opens the view and starts the 2-second countdown. On a falling edge within that
				// window, it closes the view 4000 ms later; after the window, it closes
				// immediately and stops the countdown.
				if (right_light_action != ((data[start + 3] >> 0) & 0x01)) {
					right_light_action = ((data[start + 3] >> 0) & 0x01);
					if (right_light_action == 0x01) {
						HandlerHelper.removeCallbacks(HandlerRemove
								.getInstance(), mUpdateRightstate);
						HandlerCanbus.ArmBackCar(0x01);
						num = 20;
						HandlerAnalysis.add100msTick(CONTROL_CAR_RIGHT);
					}else {
							if (num > 0) {
								HandlerHelper.removeCallbacks(HandlerRemove
										.getInstance(), mUpdateRightstate);
								HandlerHelper.postDelayed(HandlerRemove
										.getInstance(), mUpdateRightstate, 4000);
							}else {							
								HandlerCanbus.ArmBackCar(0x00);
								HandlerHelper.removeCallbacks(HandlerRemove
										.getInstance(), mUpdateBackcarTrack);
								HandlerHelper.postDelayed(HandlerRemove
										.getInstance(), mUpdateBackcarTrack, 500);			    		
								HandlerAnalysis.remove100msTick(CONTROL_CAR_RIGHT);
							}
					}
				}
			}
			break;
		// Byte 2 goes to slots 1031 and U_CAR_CUR_SPEED. Bytes 3 (low) and 4 (high) form a 16-bit
		// value, so 0x34 and 0x12 give 0x1234 = 4660.
		case 0x28:
			HandlerCanbus.update(1032, new int[] { (data[start + 4] << 8) & 0xff00 | (data[start + 3]) & 0x00ff });
			HandlerCanbus.update(1031, new int[] { data[start + 2] & 0xFF });
			HandlerCanbus.update(U_CAR_CUR_SPEED, new int[] { data[start + 2] & 0xFF });
			HandlerCanbus.update(U_CAR_EN_SPEED, new int[] { (data[start + 4] << 8) & 0xff00 | (data[start + 3]) & 0x00ff });
			break;
		case 0x29:
			
			// Passes the two raw bytes, with the fixed arguments true and 540, to
			// HandlerCanbus.HandguijNew4.
			HandlerCanbus.HandguijNew4(data[start + 2], data[start + 3],true, 540);
			break;
		case 0x30:
			// The version text is the rest of the frame, len - 2 bytes from start + 2, decoded
			// with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
			break;
		// Each tire value is a little-endian 16-bit pair, in the order FR (bytes 3-4), FL (5-6),
		// RR (7-8) and RL (9-10). Byte 2 is the warning value and byte 11 the system value.
		case 0x70:
			HandlerCanbus.update(U_CAR_TIRE_VALUE_FR,new int[]{(data[start+4] << 8) & 0xff00 | (data[start+3]) & 0x00ff   });
			HandlerCanbus.update(U_CAR_TIRE_VALUE_FL,new int[]{(data[start+6] << 8) & 0xff00 | (data[start+5]) & 0x00ff   });
			HandlerCanbus.update(U_CAR_TIRE_VALUE_RR,new int[]{(data[start+8] << 8) & 0xff00 | (data[start+7]) & 0x00ff   });
			HandlerCanbus.update(U_CAR_TIRE_VALUE_RL,new int[]{(data[start+10] << 8) & 0xff00 | (data[start+9]) & 0x00ff   });
			HandlerCanbus.update(U_CAR_TIRE_WARN_VALUE,new int[]{(data[start+2]) & 0x00ff   });
			HandlerCanbus.update(U_CAR_TIRE_SYS_VALUE,new int[]{(data[start+11]) & 0x00ff   });	
			
			break;
		case 0x71:
			HandlerCanbus.update(U_CARINFO_D71_D1D0, new int[] { (data[start + 3] << 8) & 0xff00 | (data[start + 2]) & 0x00ff });
			HandlerCanbus.update(U_CARINFO_D71_D3D2, new int[] { (data[start + 5] << 8) & 0xff00 | (data[start + 4]) & 0x00ff });
			// 24-bit little-endian value: bytes 0x01, 0x02 and 0x03 give 0x030201.
			HandlerCanbus.update(U_CARINFO_D71_D6D5D4, new int[] { (data[start + 8] << 16) & 0xff0000
					| (data[start + 7] << 8) & 0xff00 | (data[start + 6]) & 0x00ff });
			break;
		case 0x72:
			HandlerCanbus.update(U_CARINFO_D72_D1D0, new int[] { (data[start + 3] << 8) & 0xff00 | (data[start + 2]) & 0x00ff });
			HandlerCanbus.update(U_CARINFO_D72_D2, new int[] { data[start + 4] & 0xFF });
			break;
		case 0x74:
			// Slot names encode the field: D74_D1_B35 is bits 3 to 5 of payload byte 1, which is
			// data[start + 3], masked with 0x07 to three bits.
			HandlerCanbus.update(U_CARSET_D74_D0_B6, new int[] { (data[start + 2] >> 6) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D0_B5, new int[] { (data[start + 2] >> 5) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D0_B4, new int[] { (data[start + 2] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D0_B3, new int[] { (data[start + 2] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D0_B2, new int[] { (data[start + 2] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D0_B1, new int[] { (data[start + 2] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D0_B0, new int[] { (data[start + 2] >> 0) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D1_B02, new int[] { (data[start + 3] >> 0) & 0x07 });
			HandlerCanbus.update(U_CARSET_D74_D1_B35, new int[] { (data[start + 3] >> 3) & 0x07 });
			HandlerCanbus.update(U_CARSET_D74_D1_B67, new int[] { (data[start + 3] >> 6) & 0x03 });
			HandlerCanbus.update(U_CARSET_D74_D2_B01, new int[] { (data[start + 4] >> 0) & 0x03 });
			HandlerCanbus.update(U_CARSET_D74_D2_B23, new int[] { (data[start + 4] >> 2) & 0x03 });
			HandlerCanbus.update(U_CARSET_D74_D2_B45, new int[] { (data[start + 4] >> 4) & 0x03 });
			HandlerCanbus.update(U_CARSET_D74_D2_B6, new int[] { (data[start + 4] >> 6) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D3_B02, new int[] { (data[start + 5] >> 0) & 0x07 });
			HandlerCanbus.update(U_CARSET_D74_D3_B3, new int[] { (data[start + 5] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D3_B4, new int[] { (data[start + 5] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D3_B75, new int[] { (data[start + 5] >> 5) & 0x07 });
			HandlerCanbus.update(U_CARSET_D74_D4_B75, new int[] { (data[start + 6] >> 5) & 0x07 });
			HandlerCanbus.update(U_CARSET_D74_D4_B4, new int[] { (data[start + 6] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D4_B3, new int[] { (data[start + 6] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D4_B2, new int[] { (data[start + 6] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D4_B1, new int[] { (data[start + 6] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSET_D74_D5_B10, new int[] { (data[start + 7] >> 0) & 0x03 });
			HandlerCanbus.update(U_CARSET_D74_D5_B42, new int[] { (data[start + 7] >> 2) & 0x07 });
			HandlerCanbus.update(U_CARSET_D74_D5_B5, new int[] { (data[start + 7] >> 5) & 0x01 });
			break;
		case 0x75:
			HandlerCanbus.update(U_CARSET_D75_D0_B65, new int[] { (data[start + 2] >> 5) & 0x03 });
			HandlerCanbus.update(U_CARSET_D75_D0_B4, new int[] { (data[start + 2] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D0_B3, new int[] { (data[start + 2] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D0_B2, new int[] { (data[start + 2] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D0_B1, new int[] { (data[start + 2] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D0_B0, new int[] { (data[start + 2] >> 0) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D1_B07, new int[] { data[start + 3] & 0xFF });
			HandlerCanbus.update(U_CARSET_D75_D2_B07, new int[] { data[start + 4] & 0xFF });
			HandlerCanbus.update(U_CARSET_D75_D3_B07, new int[] { data[start + 5] & 0xFF });
			HandlerCanbus.update(U_CARSET_D75_D4_B6, new int[] { (data[start + 6] >> 6) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D4_B5, new int[] { (data[start + 6] >> 5) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D4_B4, new int[] { (data[start + 6] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D4_B3, new int[] { (data[start + 6] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D4_B2, new int[] { (data[start + 6] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D4_B1, new int[] { (data[start + 6] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D4_B0, new int[] { (data[start + 6] >> 0) & 0x01 });
			HandlerCanbus.update(U_CARSET_D75_D5_B07, new int[] { data[start + 7] & 0xFF });
			break;
		case 0x76:
			// Only bit 5 of payload byte 1 is used; it goes to slot 1013.
			HandlerCanbus.update(1013, new int[] { ((data[start + 3] >> 5) & 0x01) });
			break;
		case 0x77:
			int x77_bs1 = data[start + 2];
			HandlerCanbus.update(U_CARSET_D77_D0_B7, new int[] { (x77_bs1 >> 7) & 0x01 });
			HandlerCanbus.update(U_CARSET_D77_D0_B5, new int[] { (x77_bs1 >> 5) & 0x01 });
			break;
		case 0x7a:
			// Splits two payload bytes into 3-bit and 1-bit settings, following the same D/B
			// naming as the 0x74 frame.
			int x7a_bs1 = data[start + 2];
			HandlerCanbus.update(U_CARSET_D7A_D0_B75, new int[] { (x7a_bs1 >> 5) & 0x07 });
			HandlerCanbus.update(U_CARSET_D7A_D0_B4, new int[] { (x7a_bs1 >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D7A_D0_B20, new int[] { (x7a_bs1 >> 0) & 0x07 });

			int x7a_bs2 = data[start + 3];
			HandlerCanbus.update(U_CARSET_D7A_D1_B75, new int[] { (x7a_bs2 >> 5) & 0x07 });
			HandlerCanbus.update(U_CARSET_D7A_D1_B42, new int[] { (x7a_bs2 >> 2) & 0x07 });
			HandlerCanbus.update(U_CARSET_D7A_D1_B1, new int[] { (x7a_bs2 >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSET_D7A_D1_B0, new int[] { (x7a_bs2 >> 0) & 0x01 });
			break;
		default:
			break;
		}
	}
	/**
	 * Sends the volume display command 0xC4 0x01 with the volume. Muted or 0 sends 0x80. The clamp
	 * runs afterwards, so 40 becomes 0x24, and a muted source with volume above 0x24 also sends
	 * 0x24.
	 */
	private void CarDisVolume() {
		int[] CarBuffer = { 0xC4, 0x01, DataSound.sVolDst, };
		if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
			CarBuffer[2] = 0x80;
		}
		if (DataSound.sVolDst > 0x24) {
			CarBuffer[2] = 0x24;
		}
		
		// Every MCU frame here starts with 0xE3 followed by the command bytes.
		final int[] data = new int[1 + CarBuffer.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer.length; i++) {
			data[i + 1] = CarBuffer[i];
		}
		ToolkitDev.writeMcu(data);
	}
	/**
	 * Builds a 10-byte 0xC0 0x08 display frame. Bytes 2-3 come from CarDisSourceId and bytes 4-9
	 * from the current source. Sources not handled by the switch send zeros there.
	 */
	private void CarDisNormal() {
		int[] CarBuffer1 = new int[10];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;
		CarDisSourceId(CarBuffer1);
		switch (DataMain.sAppId) {
		case 1:
			int sFreq = DataRadio.sFreq;
			int sChannel = DataRadio.sChannel & 0xff;
			// Only the listed band values set byte 4; any other band leaves it 0.
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 0x02;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 0x00;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x10;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x10;
			}
			CarBuffer1[5] = sFreq & 0xFF;
			CarBuffer1[6] = (sFreq >> 8) & 0xFF;
			// Preset number wrapped to 1..6 with 0 kept, so channel 7 gives 1, channel 12 gives 6
			// and channel 0 gives 0.
			if (sChannel % 6 == 0 && sChannel != 0) {
				CarBuffer1[7] = 0x06;
			} else {
				CarBuffer1[7] = sChannel % 6;
			}
			CarBuffer1[8] = 0x00;
			CarBuffer1[9] = 0x00;
			break;
		case 4:
			// For device type 1, play time is split into hours, minutes and seconds (3725 s gives
			// 1, 2, 5). Other devices send 16-bit track numbers and uncapped minutes, so 3725 s
			// becomes 62 and 5.
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[4] = 0x00;
				CarBuffer1[5] = DataDvd.sPlayTrack & 0xFF;
				CarBuffer1[6] = DataDvd.sTotalTrack & 0xFF;
				CarBuffer1[7] = DataDvd.sPlayTime / 3600;
				CarBuffer1[8] = DataDvd.sPlayTime % 3600 / 60;
				CarBuffer1[9] = DataDvd.sPlayTime % 60;
			} else {
				CarBuffer1[4] = DataDvd.sTotalTrack & 0xFF;
				CarBuffer1[5] = (DataDvd.sTotalTrack >> 8) & 0xFF;
				CarBuffer1[6] = DataDvd.sPlayTrack & 0xFF;
				CarBuffer1[7] = (DataDvd.sPlayTrack >> 8) & 0xFF;
				CarBuffer1[8] = DataDvd.sPlayTime / 60;
				CarBuffer1[9] = DataDvd.sPlayTime % 60;
			}
			break;
		case 8:
		case 9:
			CarBuffer1[5] = DataMain.sTrack & 0xFF;
			CarBuffer1[6] = DataMain.sTrackCnt & 0xFF;
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = DataMain.sPlayTime % 3600 / 60;
			CarBuffer1[9] = DataMain.sPlayTime % 60;
			break;
		}
		final int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Writes the two source bytes for sAppId. A DVD with a device type other than 1, 2 or 3 leaves
	 * them as they were, which is 0 in a freshly built frame.
	 */
	private void CarDisSourceId(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		}
		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 0x05;
			CarBuffer1[3] = 0x40;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
				CarBuffer1[3] = 0x10;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			CarBuffer1[3] = 0x30;
			break;
		case 6:
			CarBuffer1[2] = 0x03;
			CarBuffer1[3] = 0x00;
			break;
		case 7:
			CarBuffer1[2] = 0x06;
			CarBuffer1[3] = 0x12;
			break;
		case 8:
		case 9:
		case 10:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x10;
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		}
	}

	/**
	 * Only sCanbusId 10355143 forces the target volume, to 20; other ids leave DataSound.sVolDst
	 * unchanged.
	 */
	@Override
	public void calcVolDst() {
		switch (DataCanbus.sCanbusId) {
		case 10355143:
			DataSound.sVolDst = 20;
			break;

		}

	}

	@Override
	public void in() {
		mSph.addTick();

		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 1;
		CANBUS_INFO.mExistCarVol = 0;


		switch (DataCanbus.sCanbusId) {
		case 5046724:
		case 5112260:
		case 11600327:
			CANBUS_INFO.mExistAirControl = 1;
			break;
		case 10355143:
			if (App.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				CANBUS_INFO.mExistAirControl = 1;
			} else {
				CANBUS_INFO.mExistAirControl = 0;
			}
			HandlerCanbus.addSecondTick(mSendTime);
			CANBUS_INFO.mExistCarVol = 1;
			init();
			HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
			break;
		default:

			if (App.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				CANBUS_INFO.mExistAirControl = 1;
			} else {
				CANBUS_INFO.mExistAirControl = 0;
			}

			HandlerCanbus.addSecondTick(mSendTime);
		}
		switch (DataCanbus.sCanbusId) {
		case 1835460: {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
			EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
			EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
			EventMain.NE_ID3_TITLE.addNotify(mId3Info, 1);
			EventMain.NE_ID3_ARTIST.addNotify(mId3Info, 1);
		}
			break;

		case 4063684:
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
			EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
			EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
			EventMain.NE_ID3_TITLE.addNotify(mId3Info, 1);
			EventMain.NE_ID3_ARTIST.addNotify(mId3Info, 1);
			break;	
		}
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		mSph.removeTick();

		HandlerCanbus.removeSecondTick(mSendTime);

		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
		EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_ID3_TITLE.removeNotify(mId3Info);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Info);

		HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
	}

	private void initAmp() {
		vol2Ic(DataSound.sVolSrc);
	}

	@Override
	public void vol2Ic(int vol) {
		if (DataCanbus.isAnalysisByServer() == false) {
			return;
		}

		if (CANBUS_INFO.mExistCarVol == 1) {
			mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(vol, 0x00, 0x24)];
		}
	}

	/**
	 * Sends one step per call toward mDstVol. The amplifier's next 0x93 report updates mCarVol, so
	 * repeated ticks walk the volume until the two match. With equal values it would queue 0, but
	 * the tick calls it only when they differ.
	 */
	private synchronized void setVol2Ic() {
		if (CANBUS_INFO.mExistCarVol == 0) {
			return;
		}
		int proVol = 0;
		if (mCarVol < mDstVol) {
			proVol = 0x20 | CAR_AMP_VOL;
		} else if (mCarVol > mDstVol) {
			proVol = 0x30 | CAR_AMP_VOL;
		}
		controlCarAmp(CAR_AMP_VOL, proVol);
	}

	/**
	 * Registers the volume register with a 100 ms coalescing delay; this is required before
	 * controlCarAmp has any effect.
	 */
	private void init() {
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));

	}

	/**
	 * Silently does nothing for register ids not present in REG_ARRAY.
	 */
	public static void controlCarAmp(int cmdId, int value) {
		CarAmpReg reg = REG_ARRAY.get(cmdId);
		if (reg != null) {
			reg.setValue(value);
		}
	}

	private static final int[] MAIN_CARVOL_TABLE;

	/**
	 * Coalesces register writes. The first setValue posts a run after mRunDelay, and later calls
	 * before it fires only replace mValue. Two calls within 100 ms therefore produce one 0x83
	 * write carrying the latest value. run clears the flag afterwards, so the next call posts
	 * again.
	 */
	public static class CarAmpReg implements Runnable {
		private final int mCmdId;
		private int mValue;
		private final int mRunDelay;
		private boolean mWait4Run = false;

		public CarAmpReg(int cmdId, int runDelay) {
			mCmdId = cmdId;
			mRunDelay = runDelay;
		}

		public synchronized void setValue(int value) {
			mValue = value;
			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}

		@Override
		public synchronized void run() {
			ToolkitDev.writeMcu(0xE3, 0x83, 2, mCmdId, mValue);
			mWait4Run = false;
		}
	}

	/**
	 * Encodes each character as two bytes, high byte first, so "Ab" becomes 00 41 00 62. The
	 * length byte counts these bytes plus the 0x11 byte, giving 5. A null value sends nothing.
	 */
	private void id3Cmd(byte type, String value) throws UnsupportedEncodingException {
		if (value != null) {
			int strLen = value.length();
			byte[] encode = new byte[strLen << 1];
			int temp = 0;
			for (int i = 0; i < strLen; i++) {
				temp = value.codePointAt(i);
				encode[(i << 1)] = (byte) ((temp >> 8) & 0xFF);
				encode[(i << 1) + 1] = (byte) (temp & 0xFF);
			}

			int[] data = new int[4 + encode.length];
			data[0] = (byte) 0xE3;
			data[1] = type;
			data[2] = (byte) (encode.length + 1);
			data[3] = 0x11;
			for (int i = 0; i < encode.length; i++) {
				data[4 + i] = encode[i];
			}

			ToolkitDev.writeMcu(data);
		}
	}

	/**
	 * Cached phone data. The -1 start state differs from every mapped state, so the first
	 * notification always sends.
	 */
	private String mBtPhoneNumber = "";
	private int mBtPhoneState = -1;
	private boolean mBtLastTalking = false;

	private Runnable mBtPhoneStateAndNumber = new Runnable() {

		@Override
		public void run() {
			int state = 0;
			// Maps phone states 3, 4 and 5 to 1, and 1, 2 and 6 to 2; everything else becomes 0.
			boolean isTalking = (DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4);
			switch (DataBt.sPhoneState) {
			case 0:
			default:
				state = 0;
				break;
			case 3:
			case 4:
			case 5:
				// talking
				state = 1;
				break;
			case 1:
			case 2:
			case 6:
				state = 2;
				break;
			}

			boolean send = false;

			if (mBtPhoneState != state) {
				mBtPhoneState = state;
				send = true;
			}
			// A null number resets the cache to "" without forcing a send; only a non-null change
			// does.
			if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
				mBtPhoneNumber = DataBt.sPhoneNumber;
				if (mBtPhoneNumber == null) {
					mBtPhoneNumber = "";
				} else {
					send = true;
				}
			}

			if (send) {

				writeBtState(mBtPhoneState, mBtPhoneNumber);
				
				// On a talking transition, the cached state is reset to 0. The next notification
				// while still talking sees 1 differ from 0 and sends again, so entering or leaving
				// a call is reported twice.
				if (mBtLastTalking != isTalking) {
					mBtLastTalking = isTalking;
					mBtPhoneState = 0;  
				}

			}

		}

	};

	/**
	 * Sends E3 C5, a length of chars + 2, the state, and 0x01. Number characters are copied only
	 * for state 1, so "123" gives E3 C5 05 01 01 31 32 33. For other states the trailing bytes
	 * stay 0 but are still counted.
	 */
	private void writeBtState(int state, String number) {
		if (number != null) {
			char[] chars = number.toCharArray();
			int[] data = new int[5 + chars.length];
			data[0] = (byte) 0xE3;
			data[1] = (byte) 0xC5;
			data[2] = (byte) (chars.length + 2);
			data[3] = (byte) state;
			data[4] = 0x01;
			if (state == 1) {
				for (int i = 0; i < number.length(); i++) {
					data[5 + i] = (byte) chars[i];
				}
			}
			ToolkitDev.writeMcu(data);
		}
	}

	/**
	 * Runs on the second tick, but time is bucketed into 10-second units, so a frame goes out only
	 * when the bucket or the 12/24-hour format changes.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			long time = now.toMillis(false) / 10000;
			int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
			if (mLastMillis != time || mLastFormat != format) {
				mLastMillis = time;
				mLastFormat = format;
				int am;
				// In 12-hour mode only hours above 12 are reduced, with the pm bit set: 15:30
				// sends 3, 30, 0xC0. Hours 0 and 12 are sent unchanged with bit 7 clear.
				if (format == 0) {
					am = 0;
				} else {
					if (now.hour > 12) {
						am = 1;
						now.hour = now.hour - 12;
					} else {
						am = 0;
					}
				}
				ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 4, 0x01, now.hour, now.minute, (byte) (am << 7 | format << 6));
			}

		}
	};
	/**
	 * -1 never matches a real bucket or format, so the first tick always sends the time.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;

	@Override
	public void cmd(int cmdId, int[] ints, float[] floats, String[] strings) {
		switch (cmdId) {
		case 0:
			// ints[0] == 255 is handled locally as the right-turn camera setting; other values go
			// to the MCU as 0xE4.
			if (ints[0] == 255) {
				setRightEnterCamera(ints[1]);
			} else {
				ToolkitDev.writeMcu(0xE3, 0xE4, 2, ints[0], ints[1]);
			}
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x90, 1, ints[0]);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, 0xE5, 1, ints[0]);
			break;
		case 3:
			switch (ints[0]) {
			// 254 and 255 inject a full key press (down then up) for keys 5 and 55 when ints[1] is
			// 1, instead of forwarding to the MCU.
			case 254:
				if (ints[1] == 1) {
					HandlerAnalysis.keyEvent(5, 0);
					HandlerAnalysis.keyEvent(5, 1);
				}
				break;			
			case 255:

				if (ints[1] == 1) {
					HandlerAnalysis.keyEvent(55, 0);
					HandlerAnalysis.keyEvent(55, 1);
				}
				break;
			default:
				ToolkitDev.writeMcu(0xE3, 0xE8, 2, ints[0], ints[1]);
				break;
			}
			break;
		case 4:
			// Writes the same 0x83 register command that CarAmpReg sends, directly and without
			// coalescing.
			ToolkitDev.writeMcu(0xE3, 0x83, 2, ints[0], ints[1]);
			break;
		case 5:
			ToolkitDev.writeMcu(0xE3, 0x8C, 2, ints[0], ints[1]);
			break;
		case 6:
			ToolkitDev.writeMcu(0xE3, 0x8A, 2, ints[0], ints[1]);
			break;
		case 1005:
			if (ints != null && ints.length > 0) {
				ObjApp.getMsgView().msg(LogType.CANBUS, "C_CAMERA_MODE =" + ints[0]);
				// Camera mode 0 sends 0x00 and mode 1 sends 0x16. Other modes are only logged.
				switch (ints[0]) {
				case 0:
					ToolkitDev.writeMcu(0xE3, (byte) 0xE6, 1, 0x0);
					break;
				case 1:
					ToolkitDev.writeMcu(0xE3, (byte) 0xE6, 1, 0x16);
					break;
				}
			}
			break;
		default:
			break;

		}

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings) throws RemoteException {

		// Returns null for every getCode.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int key, int value) throws RemoteException {
		// Pushes the current value of the requested slot to the new callback. Keys outside 0..179
		// are ignored.
		if (key >= 0 && key < U_CNT_MAX) {
			ModuleCallbackList.update(callback, key, new int[] { DataCanbus.DATA[key] });
		}

	}
}
