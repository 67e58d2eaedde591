/*
 * Decodes vehicle frames from the MCU for one car model and publishes speed, climate, door, radar,
 * CD, key and trip values through HandlerCanbus, HandlerMain and HandlerAnalysis. In the other
 * direction it writes MCU frames headed 0xE3 for clock, phone state, car settings, climate, CD and
 * amplifier registers. in() registers the display, phone, clock and ACC runnables on ticks and
 * events, and out() removes the same ones, so the two must stay paired. Amplifier values go into
 * static target fields, and CarAmpReg objects in REG_ARRAY combine rapid changes into one delayed
 * frame per register.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ToolkitMath;

public class CAR_0439_DJ_XP1_HuiTeng extends CanbusBase {
	/**
	 * IDs 98 to 117 are the update keys this model adds to the shared canbus values; the lower
	 * numbers used in onHandle are passed as plain literals.
	 */
	public static final int U_CUR_SPEED = 98;
	public static final int U_ENGINE_SPEED = 99;
	public static final int U_CELL_VOL = 100;
	public static final int U_RES_MIL = 101;
	public static final int U_RES_OIL = 102;
	public static final int U_CELL_VOL_WARN_FLAG = 103;
	public static final int U_RES_OIL_WARN_FLAG = 104;
	public static final int U_AIR_AUTO_TEMP = 105;
	public static final int U_AIR_AUTO_WIND = 106;
	public static final int U_AIR_SET_STATE = 107;
	public static final int U_JUMP_CARINFO = 108;
	public static final int U_CD_NUM = 109;
	public static final int U_CD_TRACK = 110;
	public static final int U_CD_SEC = 111;
	public static final int U_CD_MIN = 112;
	public static final int U_CAR_LEVEL = 113;
	public static final int U_CAR_SOFT_LEFT = 114;
	public static final int U_CAR_JUMPINFO1 = 115;
	public static final int U_CAR_VOL = 116;
	public static final int U_RADARMUTE = 117;
	/**
	 * Equals U_RADARMUTE, the highest ID in use, so a new ID needs this raised as well.
	 */
	public static final int U_CNT_MAX = 117;

	// 车辆->主机
	int CanKey=0; 
    /**
     * Index into KeyCanKeyTable of the last car key that matched; onHandle sets it but never reads
     * it.
     */
    int TemCanKey;
    // 车辆按键码 -> 主机按键码
    int KeyCanKeyTable[][]={
    		{1,7},
    		{2,8},
    		{3,4},
    		{4,3},
    		{5,18},
    		{6,12},
    		{7,2},
    		{8,13},
    };
    /**
     * Countdown for the ACC-on burst; 5 gives four sending ticks and then a stop tick.
     */
    byte Recvflag=5;
    /**
     * Runs on each ACC event and starts the once-per-second burst, resetting the countdown so a
     * new event restarts the full burst.
     */
    Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			// ACC 变化后按秒重发若干次
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};
	/**
	 * Trace from Recvflag 5: ticks take it to 4, 3, 2 and 1, and each writes the clock plus, with
	 * ACC on, the 0xC6 setting frame and the clock again. The fifth tick reaches 0, removes this
	 * runnable and restores 5.
	 */
	private Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			Recvflag--;
			writeTimeState();
			if(Recvflag>0)
			{
            if (DataMain.sAccOn == 1) {
            	ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, (byte) 0x00, (byte) 0x01);
			    writeTimeState();
			}}
			else
			{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}    	
		}
	};
	// 控制时间
		private Runnable mSendTime = new Runnable() {
			@Override
			public void run() {
				// Called each second; dividing millis by 10000 gives a 10-second bucket, so the
				// clock frame goes out at most once per bucket unless the 12/24-hour setting
				// changes.
				Time t = new Time(Time.getCurrentTimezone());
				t.setToNow();
				long millis = t.toMillis(false) / 10000;
				int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
				if (mLastMillis != millis || mLastFormat != is24Hour) {
					mLastMillis = millis;
					mLastFormat = is24Hour;
					// Time.month is zero-based, hence the +1; each field is turned into BCD before
					// sending.
					byte iYear = (byte) (t.year- 2000);
					byte iMonth = (byte) (t.month + 1);
					byte iDay = (byte) (t.monthDay);
					byte iHour = (byte) (t.hour);
					byte iMinute = (byte) (t.minute);
					ToolkitDev.writeMcu(0xE3, 0x82, 0x06, getBCD(iYear), getBCD(iMonth), getBCD(iDay),
						getBCD(iHour), getBCD(iMinute), 0);
				}
			}
		};
		 /**
		  * Starting at -1 makes the first tick always send, because a real bucket or format flag
		  * never equals -1.
		  */
		 private long mLastMillis = -1;
		 private int mLastFormat = -1;
		 
		private Runnable mCarDisNormal = new Runnable() {
			@Override
			public void run() {			
				Type1Xp1Data.CarDisNormal();
			}
		};

		private Runnable mCarDisVolume = new Runnable() {
			@Override
			public void run() {
				Type1Xp1Data.CarDisVolume();
			}
		};
//蓝牙
		private Runnable PhoneNumber = new Runnable() {
			@Override
			public void run() {
				// Maps DataBt.sPhoneState to the code the car expects: 0 and unknown give 0, 1, 2
				// and 6 give 3, 3 gives 2, and 4 and 5 give 1. States 3 to 5 also count as talking
				// for hungUpPhone.
				boolean bNotify = false;
				int iPhoneState;
				int phoneStatus = DataBt.sPhoneState;
				boolean hungUpPhone = false;
				switch (phoneStatus) {
				case 3:
				case 4:
				case 5:
					hungUpPhone = true;
					break;
				}
				switch (phoneStatus) {
				case 0:
					iPhoneState = 0;
					break;
				case 1:
				case 2:
				case 6:
					iPhoneState = 3;
					break;
				case 3:
					iPhoneState = 2;
					break;
				case 4:
				case 5:
					iPhoneState = 1;
					break;
				default:
					iPhoneState = 0;
				}

				if (mBtPhoneState != iPhoneState) {
					mBtPhoneState = iPhoneState;
					bNotify = true;
				}

				if (bNotify) {
					// A mapped state of 0 is recorded but never sent.
					if (mBtPhoneState != 0) {
						writeBtState(mBtPhoneState);
					}

					// When the talking flag flips, the stored state is reset to 0, so the next run
					// with the same non-zero state counts as a change and sends it again.
					if (mBtLastTalking != hungUpPhone) {
						mBtLastTalking = hungUpPhone;

						mBtPhoneState = 0;
					}
				}
			}
		};
		/**
		 * -1 lies outside the mapped range 0 to 3, so the first run always counts as a change.
		 */
		private int mBtPhoneState = -1;
		private boolean mBtLastTalking = false;

		private int DATA_TO_CANBUS_DELAY_TIME = 100;
		private Runnable CONTROL_CAR_AMP = new Runnable() {

			// Counts runs for the throttle below, which only acts when DATA_TO_CANBUS_DELAY_TIME
			// exceeds 100; at 300, every third run returns early.
			private int checkCnt = 0;

			@Override
			public void run() {
				// 查询次数过多,加大延时
				if (DATA_TO_CANBUS_DELAY_TIME > 100
						&& ++checkCnt == DATA_TO_CANBUS_DELAY_TIME / 100) {
					checkCnt = 0;
					return;
				}

				int acc = DataMain.sAccOn;
				int mcu = DataMain.sMcuOn;
				int mute = DataSound.sMuteSrc;

				// ACC off, MCU off or source mute forces the target to table entry 0, the lowest
				// car volume.
				if (acc == 0 || mcu == 0 || mute == 1) {
					mDstVol = MAIN_CARVOL_TABLE[0];
				} else {
					mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(
							DataSound.sVolSrc, 0, 36)];
				}

				// Volume moves one step per run toward the target, while EQ and field values are
				// sent in one step.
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
		};
		/**
		 * Dst fields hold the wanted amplifier values and Car fields what was last sent; being
		 * static, they are shared by every instance.
		 */
		private static int mDstVol, mDstBass, mDstSenor, mDstTreble, mDstFad,
				mDstBal;
		private static int mCarVol, mCarBass, mCarSenor, mCarTreble, mCarFad,
				mCarBal;
		/**
		 * 37 entries, indexes 0 to 36, matching the clamp used on host volume; for example host 24
		 * gives 51.
		 */
		private static final int[] MAIN_CARVOL_TABLE = {
				0, 3, 6, 9, 12, 14, 16,
				18, 20, 22, 24, 26, 28, 30, 32,
				34, 36, 38, 40, 42, 44, 46, 48,
				50, 51, 52, 53, 54, 55, 56, 57,
				58, 59, 60, 61, 62, 63};
		/**
		 * 11 entries for a clamped index 0 to 10; an EQ gain of 14 is halved to 7 and gives 9.
		 */
		private static final int[] EQ_TABLE = {
				2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
		};
		/**
		 * 17 entries for fade and balance 0 to 16; the two ends repeat, so 0 and 1 both give 0,
		 * and 15 and 16 both give 14.
		 */
		private static final int[] BALANCE_FADE_TABLE = { 0, 0, 1, 2, 3, 4, 5, 6,
				7, 8, 9, 10, 11, 12, 13, 14, 14 };

		/**
		 * Register numbers sent as the first data byte of the 0x84 amplifier frame and used as
		 * keys in REG_ARRAY.
		 */
		private static final int CAR_AMP_VOL = 7;
		private static final int CAR_AMP_BASS = 4;
		private static final int CAR_AMP_MID = 6;
		private static final int CAR_AMP_TRE = 5;
		private static final int CAR_AMP_FAD = 1;
		private static final int CAR_AMP_BAL = 2;

		/**
		 * Only registers put here by init() can be sent; controlCarAmp drops any other ID.
		 */
		private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();
		/**
		 * One amplifier register that holds the latest value and sends it after mRunDelay
		 * milliseconds.
		 */
		public static class CarAmpReg implements Runnable {
			private final int mCmdId, mRunDelay;
			private int mValue;
			private boolean mWait4Run = false;

			public CarAmpReg(int iCmdId, int iRunDelay) {
				mCmdId = iCmdId;
				mRunDelay = iRunDelay;
			}

			/**
			 * Only the first call in a waiting period posts the runnable; later calls just replace
			 * mValue, so three calls within 100 ms send one frame with the last value.
			 */
			public synchronized void setValue(int value) {
				mValue = value;
				if (!mWait4Run) {
					mWait4Run = true;
					HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
				}
			}

			@Override
			public synchronized void run() {
				// Clearing the flag after the write lets the next setValue schedule a new send.
				ToolkitDev.writeMcu(0xE3, 0x84, 0x02, mCmdId, mValue);
				mWait4Run = false;
			}
		}
		/**
		 * Packs two decimal digits into one byte: 47 gives 4*16+7 = 0x47 (71). Inputs of 100 or
		 * more do not fit in one byte.
		 */
		private int getBCD(int vlaue){ 
			int bcdvalue; 
			bcdvalue =vlaue / 10 * 16 + vlaue % 10; 
			return bcdvalue; 
			} 
		/**
		 * Sends the same 0x82 clock frame as mSendTime, but without the 10-second check, so the
		 * ACC burst always sends.
		 */
		private void writeTimeState() {
			Time tTime = new Time(Time.getCurrentTimezone());
			tTime.setToNow();
			byte iYear = (byte) (tTime.year- 2000);
			byte iMonth = (byte) (tTime.month + 1);
			byte iDay = (byte) (tTime.monthDay);
			byte iHour = (byte) (tTime.hour);
			byte iMinute = (byte) (tTime.minute);

		ToolkitDev.writeMcu(0xE3, 0x82, 0x06, getBCD(iYear), getBCD(iMonth), getBCD(iDay),
			getBCD(iHour), getBCD(iMinute), 0);
		}
		/**
		 * Sends the mapped phone state as a one-byte 0xC5 frame.
		 */
		private void writeBtState(int status) {
			int[] mMcuCmd = { (byte) 0xE3, (byte) 0xC5, 0x01, (byte) status };
			ToolkitDev.writeMcu(mMcuCmd);
		}
		//车辆设置
		private void CarSetting(int... param) {
			// Only the low 8 bits of each value are sent; callers must pass at least two values.
			ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, (byte)param[0] ,(byte)param[1] );	
		}
	@Override
	public void onHandle(byte[] buf, int start, int len) {
		int iTmp;
		// The first byte selects the frame type; data starts two bytes later, and unknown types
		// are ignored.
		switch (buf[start]) {
		// Speed and engine speed are little-endian with the low byte first: bytes 0x10, 0x27 give
		// 0x2710 = 10000.
		case 0x16:
			//速度
			HandlerCanbus.update(U_CUR_SPEED, new int[]{(buf[start + 3]<< 8)&0xff00 | buf[start + 2]&0xff});
			//发动机转速
			HandlerCanbus.update(U_ENGINE_SPEED, new int[]{(buf[start + 5]<< 8)&0xff00 | buf[start + 4]&0xff});
			// The engine speed is published a second time under ID 1032.
			HandlerCanbus.update(1032, new int[]{(buf[start + 5]<< 8)&0xff00 | buf[start + 4]&0xff});
			break;
		case 0x1C:
			// CD
			if ((buf[start + 2] == 0x02)) {
				// Only subtype 0x02 carries disc, track and play time; other CD subtypes are
				// ignored.
				HandlerCanbus.update(U_CD_NUM,
						new int[] { buf[start + 4] & 0xff });
				HandlerCanbus.update(U_CD_TRACK,
						new int[] { buf[start + 5] & 0xff });
				HandlerCanbus.update(U_CD_MIN,
						new int[] { buf[start + 8] & 0xff });// CD分
				HandlerCanbus.update(U_CD_SEC,
						new int[] { buf[start + 9] & 0xff });// CD秒
			}
			break;
		case 0x20:
			// 按键
			CanKey = buf[start + 2] & 0x000000FF; //CanKey
			int i;
			// Linear search of the key table; when nothing matches, i ends equal to the table
			// length and no key is sent.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			// A non-zero second byte triggers two key events with the mapped host code, flagged 0
			// and then 1; car key 3 maps to host code 4.
			if ((buf[start + 3] & 0xFF) != 0) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
				}
			}
			break;
		case 0x21: {
			// 空调
			HandlerCanbus.update(10, new int[] { buf[start + 2] >> 7 & 0x01 });
			HandlerCanbus.update(11, new int[] { buf[start + 2] >> 6 & 0x01 });
			HandlerCanbus.update(12, new int[] { buf[start + 2] >> 5 & 0x01 });
			HandlerCanbus.update(14, new int[] { buf[start + 2] >> 2 & 0x01 });
			HandlerCanbus.update(15, new int[] { buf[start + 2] >> 1 & 0x01 });
			HandlerCanbus.update(38, new int[] { buf[start + 2] & 0x01 });
			// ID 54 and ID 36 below both read bit 7 of byte 6.
			HandlerCanbus.update(54, new int[] { buf[start + 6] >> 7 & 0x01 });
			HandlerCanbus.update(29, new int[] { buf[start + 6] >> 4 & 0x03 });
			HandlerCanbus.update(67, new int[] { buf[start + 6] >> 3 & 0x01 });
			HandlerCanbus.update(53, new int[] { buf[start + 6] >> 2 & 0x01 });
			HandlerCanbus.update(30, new int[] { buf[start + 6] & 0x03 });
			HandlerCanbus.update(36, new int[] { buf[start + 6] >> 7 & 0x01 });
			HandlerCanbus.update(55, new int[] { buf[start + 7] >> 3 & 0x01 });
			byte tempL = buf[start + 4];
			byte tempR = buf[start + 5];
			// 左右温度互换
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				tempL = buf[start + 5];
				tempR = buf[start + 4];
			}
			// Raw 0xFE and 0xFF are passed on as -2 and -3; other raw bytes are passed unchanged.
			iTmp = tempL & 0xFF;
			if(iTmp == 0xfe){
				iTmp = -2;
			}else if(iTmp == 0xff){
				iTmp = -3;
			}
			HandlerCanbus.update(27, new int[] { iTmp });
			iTmp = tempR & 0xFF;
			if(iTmp == 0xfe){
				iTmp = -2;
			}else if(iTmp == 0xff){
				iTmp = -3;
			}
			HandlerCanbus.update(28, new int[] { iTmp });
			HandlerCanbus.update(18, new int[] { buf[start + 3] >> 7 & 0x01 });
			HandlerCanbus.update(19, new int[] { buf[start + 3] >> 6 & 0x01 });
			HandlerCanbus.update(20, new int[] { buf[start + 3] >> 5 & 0x01 });
			HandlerCanbus.update(21, new int[] { buf[start + 3] & 0x0f });
			HandlerCanbus.update(22, new int[] { buf[start + 7] >> 7 & 0x01 });
			HandlerCanbus.update(23, new int[] { buf[start + 7] >> 6 & 0x01 });
			HandlerCanbus.update(24, new int[] { buf[start + 7] >> 5 & 0x01 });
			HandlerCanbus.update(13, new int[] { buf[start + 2] >> 4 & 0x01 });
			HandlerCanbus.update(26, new int[] { buf[start + 2] >> 3 & 0x01 });
			break;
		}
		case 0x22:
			// 后雷达: 大于10取10, 0取15
			iTmp = buf[start + 2] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarRl(iTmp);
			iTmp = buf[start + 3] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarRml(iTmp);
			iTmp = buf[start + 4] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarRmr(iTmp);
			iTmp = buf[start + 5] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarRr(iTmp);
			break;
		case 0x23:
			// 前雷达: 大于10取10, 0取15
			iTmp = buf[start + 2] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarFl(iTmp);
			iTmp = buf[start + 3] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarFml(iTmp);
			iTmp = buf[start + 4] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarFmr(iTmp);
			iTmp = buf[start + 5] & 0xFF;
			if (iTmp > 10) {
				iTmp = 10;
			} else if (iTmp == 0) {
				iTmp = 15;
			}
			HandlerMain.radarFr(iTmp);
			break;
		case 0x24://车身控制
			iTmp = (buf[start + 3]  & 0x000000FF);
			// With the driver on the right, bits 0 and 1 go to IDs 2 and 1 instead of 1 and 2, so
			// the two front doors stay on the correct side.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1,
						new int[] { iTmp >> 0 & 0x01 });
				HandlerCanbus.update(2,
						new int[] { iTmp >> 1 & 0x01 });
			} else {
				HandlerCanbus.update(1,
						new int[] { iTmp >> 1 & 0x01 });
				HandlerCanbus.update(2,
						new int[] { iTmp >> 0 & 0x01 });
			}
			HandlerCanbus.update(3,
					new int[] { iTmp >> 2 & 0x01 });
			HandlerCanbus.update(4,
					new int[] { iTmp >> 3 & 0x01 });
			HandlerCanbus.update(5,
					new int[] { iTmp >> 4 & 0x01 });
			HandlerCanbus.update(0,
					new int[] { iTmp >> 5 & 0x01 });
			
			break;
		case 0x25:
			HandlerCanbus.update(U_RADARMUTE,
					new int[] { buf[start + 2] & 0x01 });
			break;
		case 0x26:
			// Passes the two raw data bytes on, together with the fixed arguments shown.
			HandlerCanbus.HandguijNew4(buf[start + 2], buf[start + 3],
					false, 0x2cac);
			break;
		case 0x27:
			// Car volume is in byte 3; byte 2 is not read.
			HandlerCanbus.update(U_CAR_VOL,
					new int[] { buf[start + 3]  & 0xFF });
			break;
		case 0x31:
			HandlerCanbus.update(81, new int[] { buf[start + 2] >> 7 & 0x01 });
			HandlerCanbus.update(43, new int[] { buf[start + 2] >> 6 & 0x01 });
			HandlerCanbus.update(84, new int[] { buf[start + 2] >> 5 & 0x01 });
			HandlerCanbus.update(82, new int[] { buf[start + 2] >> 4 & 0x01 });
			HandlerCanbus.update(83, new int[] { buf[start + 2] >> 3 & 0x01 });
			HandlerCanbus.update(48, new int[] { buf[start + 2] >> 2 & 0x01 });
			HandlerCanbus.update(46, new int[] { buf[start + 2] >> 1 & 0x01 });
			HandlerCanbus.update(47, new int[] { buf[start + 2] >> 0 & 0x01 });
			HandlerCanbus.update(42, new int[] { buf[start + 3] >> 7 & 0x01 });
			// Same -2 and -3 mapping of 0xFE and 0xFF as the climate temperatures.
			iTmp = buf[start + 4] & 0xFF;
			if(iTmp == 0xfe){
				iTmp = -2;
			}else if(iTmp == 0xff){
				iTmp = -3;
			}
			HandlerCanbus.update(40, new int[] { iTmp });
			iTmp = buf[start + 5] & 0xFF;
			if(iTmp == 0xfe){
				iTmp = -2;
			}else if(iTmp == 0xff){
				iTmp = -3;
			}
			HandlerCanbus.update(41, new int[] { iTmp });
			break;
		case 0x41:
			// Subtype 0x02 carries battery, fuel, range and outside temperature; 0x03 carries the
			// two warning flags.
			switch (buf[start + 2]) {
				case 0x02:
					// Unlike the speed frame, this value is big-endian, with the high byte first.
					HandlerCanbus.update(U_CELL_VOL, new int[]{(buf[start + 7]<< 8)&0xff00 | buf[start + 8]&0xff});
					HandlerCanbus.update(U_RES_OIL, new int[]{(buf[start +14]&0xff)});
					// 24-bit big-endian range: bytes 0x01, 0x86, 0xA0 give 100000.
					HandlerCanbus.update(U_RES_MIL, new int[]{((buf[start + 11]<< 16)&0xff0000) | ((buf[start + 12]<< 8)&0xff00) | (buf[start+13]&0x00ff)});
					
					//室外温度
					iTmp = ((buf[start + 9]<< 8)&0xff00 | ((buf[start + 10]<<0)&0x00ff));	
					if((iTmp&0x8000) != 0){  //判断正负
						// Bit 0x8000 set marks a negative reading, which is taken as 16-bit two's
						// complement and added to a base of 1000. For example, 0xFFF6 gives 1000 -
						// (9 + 1) = 990, and 0x0019 gives 1000 + 25 = 1025. HandlerMain.tempOut
						// therefore always gets 1000 plus the signed value.
						iTmp = 1000 - ((0xffff - iTmp) + 1);
					}else {
						iTmp =(1000 + iTmp);
					}
					HandlerMain.tempOut(iTmp);
					break;
				case 0x03:
					HandlerCanbus.update(U_CELL_VOL_WARN_FLAG, new int[]{buf[start + 3] >> 7 & 0x01});
					HandlerCanbus.update(U_RES_OIL_WARN_FLAG, new int[]{buf[start + 3] >> 6 & 0x01});
					break;
			}
			break;
		case 0x74:
			// If bit 7 of byte 3 or byte 4 is set, listeners are sent the jump request through
			// ModuleCallbackList directly rather than through HandlerCanbus.
			if ((buf[start + 3] >> 7 & 0x01) == 0x01
					|| (buf[start + 4] >> 7 & 0x01) == 0x01)
				ModuleCallbackList.update(DataCanbus.MCLS,
						U_CAR_JUMPINFO1, new int[] { 0x01 }, null,
						null);
			// Three bits, 4 to 6, give a value from 0 to 7.
			HandlerCanbus.update(U_CAR_SOFT_LEFT,
					new int[] { buf[start + 3] >> 4 & 0x07 });
			HandlerCanbus.update(U_CAR_LEVEL,
					new int[] { buf[start + 4] >> 6 & 0x01 });
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		// Declares which features the host shows for this car, then hooks the display, phone,
		// clock and ACC runnables; out() undoes each hook.
		CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistRotating = 1;
		
		HandlerAnalysis.add1STick(mCarDisNormal);
		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);

		EventBt.NE_PHONE_NUMBER.addNotify(PhoneNumber, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		// ACC events start the CONTROL_CAR_ACCON burst through mAccOnOff.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		HandlerAnalysis.remove1STick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventBt.NE_PHONE_NUMBER.removeNotify(PhoneNumber);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Also stops a burst still running when the module exits.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}
	// 上位机——车辆
	
	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) {
		// Each case needs enough values, two or one for case 6, otherwise it is ignored, as are
		// any other what codes.
		switch (what) {
		case 0:
			if (ints != null && ints.length > 1)
				CarSetting( ints[0], ints[1]);
			break;
		case 3:
			if (ints != null && ints.length > 1)
			AirSetting( ints[0], ints[1]);
			break;
		case 4:
			if (ints != null && ints.length > 1)
			RearAirSetting( ints[0], ints[1]);
			break;
		case 5:
			if (ints != null && ints.length > 1)
			CdSetting(ints[0], ints[1]);
			break;
		case 6:			
			if (ints != null && ints.length > 0)
			ToolkitDev.writeMcu(0xE3, 0xC4, 0x01, (byte)ints[0]);			
			break;
		}
	}

	/**
	 * Sends a 0x71 climate frame with two bytes; the two related helpers below send 0x76 for rear
	 * climate and 0x8A for CD.
	 */
	private void AirSetting( int... param) {
		// 空调控制
		ToolkitDev.writeMcu(0xE3, 0x71, 0x02, (byte)param[0] ,(byte)param[1] );	}
	private void RearAirSetting( int... param) {
		// 后座空调控制
		ToolkitDev.writeMcu(0xE3, 0x76, 0x02, (byte)param[0] ,(byte)param[1] );	}

	private void CdSetting( int... param) {
		// CD控制
		ToolkitDev.writeMcu(0xE3, 0x8A, 0x02, (byte)param[0] ,(byte)param[1] );	}
	

	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		// Always returns null; this module provides no queried values.
		return null;
	}
	@Override
	public void vol2Ic(int iVolume) {
		// Only sets the target; the step-by-step sending is done by setVol2Ic.
		if (CANBUS_INFO.mExistCarVol == 1) {
			mDstVol = MAIN_CARVOL_TABLE[ToolkitMath
					.clamp(iVolume, 0, 36)];
		}
	}
	
	/**
	 * Moves mCarVol one unit toward mDstVol and sends it: car 10 with target 14 sends 11.
	 */
	private synchronized void setVol2Ic() {
		if (CANBUS_INFO.mExistCarVol != 0) {
			int carVol = mCarVol;
			int dstVol = mDstVol;
			if (carVol < dstVol) {
				carVol++;
			} else if (carVol > dstVol) {
				carVol--;
			}
			mCarVol = carVol;
			controlCarAmp(CAR_AMP_VOL, carVol);
		}
	}
	

	@Override
	public void eq2Ic(int[] eqs) {
		// The eqs argument is ignored; the gains come from DataSound.EQ_GAIN_SRC, halved and
		// clamped to the table.
		if (CANBUS_INFO.mExistCarEq == 1) {
			mDstBass = EQ_TABLE[ToolkitMath
					.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
			mDstSenor = EQ_TABLE[ToolkitMath
					.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
			mDstTreble = EQ_TABLE[ToolkitMath
					.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
		}
	}

	/**
	 * Sends the bass target; the matching middle and treble methods below do the same through
	 * their own registers.
	 */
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
	public void field2Ic(int[] units) {
		// The units argument is ignored; fade and balance are read from DataSound and mapped
		// through BALANCE_FADE_TABLE, so fade 8 gives 7.
		if (CANBUS_INFO.mExistCarField == 1) {
			mDstFad = BALANCE_FADE_TABLE[ToolkitMath
					.clamp(DataSound.sFadeSrc, 0, 16)];
			mDstBal = BALANCE_FADE_TABLE[ToolkitMath
					.clamp(DataSound.sBalSrc, 0, 16)];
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
	 * Creates all six amplifier registers, each with a 100 ms delay; controlCarAmp sends nothing
	 * until this has run.
	 */
	private void init() {
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
		REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
		REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
		REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID, 100));
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
	}

	/**
	 * Loads all amplifier targets from the current sound state; null is passed because eq2Ic and
	 * field2Ic ignore their arguments.
	 */
	private void initAmp() {
		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	/**
	 * Looks up the register and queues the value; an unknown ID is silently dropped.
	 */
	public static void controlCarAmp(int iCmdId, int iValue) {
		CarAmpReg r = REG_ARRAY.get(iCmdId);
		if (r != null)
			r.setValue(iValue);
	}
}
