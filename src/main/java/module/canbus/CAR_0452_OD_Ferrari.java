/*
 * Decodes CAN frames from the car interface into door bits, steering-wheel keys, steering angle,
 * version text and camera state, and drives a car amplifier from the head unit's sound settings.
 * For canbus id 0x31, in() starts a 100 ms tick that compares the levels the car last reported
 * (mCarVol, mCarFad, mCarBal, set by frame 0x17) with target levels (mDstVol, mDstFad, mDstBal,
 * set by vol2Ic and field2Ic). When they differ it queues a write through a CarAmpReg, which
 * coalesces bursts of changes into one delayed MCU write. On ACC on, a one-second tick resends the
 * ACC state four times and then removes itself.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ToolkitMath;

public class CAR_0452_OD_Ferrari extends CanbusBase{
	public static final int U_CNT_MAX								= 6;		

	private static final int CAR_AMP_VOL = 2;
	private static final int CAR_AMP_FAD = 3;
	private static final int CAR_AMP_BAL = 4;  
	
	/**
	 * Maps a source volume 0..36 to the amplifier value: index 0 stays 0, so muted or powered-off
	 * states send 0; 1..32 map to themselves, and 33..36 map to 34, 36, 37, 38.
	 */
	private static final int[] MAIN_CARVOL_TABLE = new int[37];
	static {
		MAIN_CARVOL_TABLE[1] = 1;
		MAIN_CARVOL_TABLE[2] = 2;
		MAIN_CARVOL_TABLE[3] = 3;
		MAIN_CARVOL_TABLE[4] = 4;
		MAIN_CARVOL_TABLE[5] = 5;
		MAIN_CARVOL_TABLE[6] = 6;
		MAIN_CARVOL_TABLE[7] = 7;
		MAIN_CARVOL_TABLE[8] = 8;
		MAIN_CARVOL_TABLE[9] = 9;
		MAIN_CARVOL_TABLE[10] = 10;
		MAIN_CARVOL_TABLE[11] = 11;
		MAIN_CARVOL_TABLE[12] = 12;
		MAIN_CARVOL_TABLE[13] = 13;
		MAIN_CARVOL_TABLE[14] = 14;
		MAIN_CARVOL_TABLE[15] = 15;
		MAIN_CARVOL_TABLE[16] = 16;
		MAIN_CARVOL_TABLE[17] = 17;
		MAIN_CARVOL_TABLE[18] = 18;
		MAIN_CARVOL_TABLE[19] = 19;
		MAIN_CARVOL_TABLE[20] = 20;
		MAIN_CARVOL_TABLE[21] = 21;
		MAIN_CARVOL_TABLE[22] = 22;
		MAIN_CARVOL_TABLE[23] = 23;
		MAIN_CARVOL_TABLE[24] = 24;
		MAIN_CARVOL_TABLE[25] = 25;
		MAIN_CARVOL_TABLE[26] = 26;
		MAIN_CARVOL_TABLE[27] = 27;
		MAIN_CARVOL_TABLE[28] = 28;
		MAIN_CARVOL_TABLE[29] = 29;
		MAIN_CARVOL_TABLE[30] = 30;
		MAIN_CARVOL_TABLE[31] = 31;
		MAIN_CARVOL_TABLE[32] = 32;
		MAIN_CARVOL_TABLE[33] = 34;
		MAIN_CARVOL_TABLE[34] = 36;
		MAIN_CARVOL_TABLE[35] = 37;
		MAIN_CARVOL_TABLE[36] = 38;
	}
	/**
	 * Seventeen entries indexed by fade or balance source 0..16, for example source 6 gives 8.
	 */
	private static final int[] BALANCE_FADE_TABLE = new int[]{1,2,3,4,5,6,8,9,10,11,12,13,14,15,17,18,19};
	/**
	 * Holds one CarAmpReg per amplifier command id; it is filled only by init(), so controlCarAmp
	 * does nothing before that.
	 */
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();
	
	@Override
	public void onHandle(byte[] buf, int size, int what) {
		// buf[size] is the frame type and the payload starts at buf[size + 2].
		switch (buf[size]) {
		case (byte) 0x17:
			// Clamped readings from the car are what CONTROL_CAR_AMP compares against the targets.
			mCarVol = ToolkitMath.clamp(buf[size+3] & 0xFF, 0, 38);
			mCarFad = ToolkitMath.clamp(buf[size+4] & 0xFF, 0, 19);
			mCarBal = ToolkitMath.clamp(buf[size+5] & 0xFF, 0, 19);
			break;
		case 0x20:
			int data2 = buf[size + 2];
			int data3 = buf[size + 3];
			CanKey = data2 & 0xFF;
			// After the loop, k is the matching row, or KeyCanKeyTable.length when no row matches,
			// so a press of an unknown code sends nothing.
			int k=0;//更新数据对应数值
			for (k = 0; k < KeyCanKeyTable.length; k++) {
				if(CanKey == KeyCanKeyTable[k][0]){
					if(CanKey != 0){
						// TemCanKey remembers the pressed row so the release frame (data3 == 0)
						// can send key-up for that key; 255 means no key is held.
						TemCanKey = k;
					}
					break;
				}
			}
			switch(CanKey){
			// Key 9 sends a full down/up pair on press alone, choosing key 26 when the phone state
			// is 3 or 5 and key 18 otherwise.
			case 9:
				if ((data3 & 0xFF) == 1) {
					switch(DataBt.sPhoneState){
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
				if ((data3 & 0xFF) == 1) {
					if(k < KeyCanKeyTable.length){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1], 0);
					}
				} else if((data3 & 0xFF) == 0){
					if(TemCanKey < KeyCanKeyTable.length&&TemCanKey!=255){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
				break;
			}
			break;
		case (byte) 0x24:
			int test4 = buf[size + 2];
			// Bits 6 and 7 swap between slots 1 and 2 depending on which side the driver sits on.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{test4 >> 6 & 0x01});
				HandlerCanbus.update(2, new int[]{test4 >> 7 & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{test4 >> 7 & 0x01});
				HandlerCanbus.update(2, new int[]{test4 >> 6 & 0x01});
			}
			HandlerCanbus.update(4, new int[]{test4 >> 5 & 0x01});
			HandlerCanbus.update(3, new int[]{test4 >> 4 & 0x01}); 
			HandlerCanbus.update(5, new int[]{test4 >> 3 & 0x01});
			break;
		case (byte)0x29://方向盘角度
			HandlerCanbus.HandguijNew(buf[size + 2], buf[size+3], true, 1000);
			break;
		
		case 0x30:
			// Takes what - 2 bytes after the type and length bytes as the version text, decoded
			// with the platform default charset.
			HandlerCanbus.canbusVer(new String(buf, size + 2, what - 2));
			break;
		case (byte) 0x7D:
			switch (buf[size + 2] & 0xFF) {
			case 0x01://car  
				// Bits 3 and 4 of the sub-frame byte are passed as the two camera flags.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(buf[size + 3] >> 3 & 0x01, buf[size + 3] >> 4 & 0x01,0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,buf[size + 3] & 0xFF}, null, null);
				break;
			}
			break;
			
		}
	}
	
	
	int CanKey = 0;
	int TemCanKey = 255;
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 4 },
			{ 0x04, 3 },
			{ 0x05, 12 },
			{ 0x07, 2 },
			{ 0x08, 13 },
			{ 0x09, 18 }
	};
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal9();
		}
	};

	private Runnable CONTROL_CAR_AMPON = new Runnable() {
		@Override
		public void run() {
			ToolkitDev.writeMcu(0xE3, 0x84, 2, 1, DataMain.sAccOn);
		}
	};
	

	byte Recvflag = 5;
	/**
	 * Runs on ACC on: starts the ACC resend tick and restarts its countdown at 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	
	private   Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Counting down from 5 gives four writes (4, 3, 2, 1); at 0 the runnable removes
			// itself and resets the count.
			Recvflag--;
			if (Recvflag > 0) {
				if (DataCanbus.sCanbusId_H == 49) {	
					ToolkitDev.writeMcu(0xE3, 0x84, 5, 0xa);
					ToolkitDev.writeMcu(0xE3, 0x84, 6, 0xa);
					ToolkitDev.writeMcu(0xE3, 0x84, 7, 0xa);
				}  
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	private int DATA_TO_CANBUS_DELAY_TIME = 100;
	private Runnable CONTROL_CAR_AMP= new Runnable() {
		@Override
		public void run() { 
			if(DataCanbus.isAnalysisByServer()){
				// With the delay at 100 this block is skipped; at 300, checkCnt reaches 3 on every
				// third tick, which returns early and so skips one tick in three.
				if(DATA_TO_CANBUS_DELAY_TIME>100){
					checkCnt++;
					if(checkCnt == (DATA_TO_CANBUS_DELAY_TIME/100)){
						checkCnt = 0;
						return;
					}
				}
				int accOn = DataMain.sAccOn;
				int mcuOn = DataMain.sMcuOn;
				int mute = DataSound.sMuteSrc;
				// Target volume drops to table entry 0 whenever ACC or MCU is off or the source is
				// muted.
				if (accOn == 0 || mcuOn == 0 || mute == 1) {
					mDstVol = MAIN_CARVOL_TABLE[0];
				} else {
					int vol = ToolkitMath.clamp(DataSound.sVolSrc, 0, 36);
					mDstVol = MAIN_CARVOL_TABLE[vol];
				}
				// Writes only on a mismatch, so once the car reports back the target level, the
				// writes stop.
				if (CANBUS_INFO.mExistCarVol == 1) {
					if (mCarVol != mDstVol) {
						setVol2Ic();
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

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerAnalysis.add1STick(CONTROL_CAR_AMPON);
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;//方向盘角度
		
		// Only id 0x31 enables the amplifier path; init() must run before the tick so that
		// controlCarAmp finds registers.
		switch (DataCanbus.sCanbusId_H) {
		case 0x30:
			CANBUS_INFO.mExistCarVol = 0;
			CANBUS_INFO.mExistCarField = 0;
			CANBUS_INFO.mExistCarEq = 0;
			break;
		case 0x31:
			CANBUS_INFO.mExistCarVol = 1;
			CANBUS_INFO.mExistCarField = 1;
			CANBUS_INFO.mExistCarEq = 0;
			init();
			HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
			// Seeds the targets from the current sound settings so the first ticks have values to
			// compare.
			initAmp();
			EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
			break;
		default:
			break;
		}

		HandlerCanbus.addSecondTick(mCarDisNormal);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerAnalysis.remove1STick(CONTROL_CAR_AMPON);
		HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
		EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}

	@Override
	public void cmd(int what, int[] int_args, float[] float_args, String[] str_args)throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] int_args, float[] float_args, String[] str_args)throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int module, int arg)throws RemoteException {
		// Answers a new callback with the current value of slots 0..5 only.
		if (module >= 0 && module < U_CNT_MAX) {
			ModuleCallbackList.update(cb, module,new int[]{ DataCanbus.DATA[module] });
		}
	}

	/**
	 * Static, so targets and readings are shared by every instance of this class.
	 */
	private static int mDstVol;
	private static int mCarVol;
	private static int mDstFad;
	private static int mCarFad;
	private static int mDstBal;
	private static int mCarBal;

	@Override
	public void vol2Ic(int vol) {
		if (CANBUS_INFO.mExistCarVol == 1) {
			// Clamps to the table range, for example 40 becomes 36 and sends 38.
			vol = ToolkitMath.clamp(vol, 0, 36);
			mDstVol = MAIN_CARVOL_TABLE[vol];
		}
	}
	Runnable setVol2Ic = new Runnable() {
		@Override
		public void run() {
			setVol2Ic();
		}
	};
	private synchronized void setVol2Ic() {
		if (CANBUS_INFO.mExistCarVol != 0) {
			int last = mDstVol;
			controlCarAmp(CAR_AMP_VOL, last);
		}
	}

	@Override
	public void field2Ic(int[] values) {
		if (CANBUS_INFO.mExistCarField == 1) {
			// The values argument is ignored; fade and balance are read from DataSound and clamped
			// to the 17-entry table.
			mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
			mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
		}
	}

	private synchronized void setFad2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			int last = mDstFad;
			controlCarAmp(CAR_AMP_FAD, last);
		}
	}

	private synchronized void setBal2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			int last = mDstBal;
			controlCarAmp(CAR_AMP_BAL, last);
		}
	}
	
	private void init() {
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
	}
	
	private void initAmp() {
		vol2Ic(DataSound.sVolSrc);
		field2Ic(null);
	}
	private int checkCnt=0;
	/**
	 * Debounces writes for one command id: the first setValue posts run after mRunDelay, and later
	 * calls before it fires only replace mValue, so only the latest value is sent.
	 */
	public static class CarAmpReg implements Runnable {
		private final int mCmdId;
		private final int mRunDelay;
		private int mValue;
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
			ToolkitDev.writeMcu(0xE3, 0x84, 2, mCmdId, mValue);		
			// Cleared after the write so the next setValue posts a new run.
			mWait4Run = false;
		}
	}

	public static void controlCarAmp(int cmdId, int value) {
		CarAmpReg reg = REG_ARRAY.get(cmdId);
		if (reg != null) {
			reg.setValue(value);
		}
	}
}
