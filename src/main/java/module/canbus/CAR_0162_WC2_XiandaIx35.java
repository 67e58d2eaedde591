/*
 * Decodes this car's CAN frames into key presses and releases, a version string, an
 * outside-temperature value and the amplifier levels the car reports. It also keeps the car
 * amplifier's volume, fade and balance in step with the head unit. in() sets capability flags from
 * the high word of the canbus id. Only for id 2 under server analysis does it register the ACC and
 * volume notifications and the 100 ms amplifier tick, all of which out() removes. The tick
 * compares target levels with the levels from 0xA6 frames and sends any difference through a
 * CarAmpReg, which batches writes to the MCU.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ToolkitMath;

public class CAR_0162_WC2_XiandaIx35 extends CanbusBase {
	int CanKey = 0;
	int CanKey2 = 0;
	/**
	 * 0xff marks "no key held"; on a press it holds the matched table row so the release can
	 * repeat that row's mapped code.
	 */
	int TemCanKey = 0xff;
	int TemCanKey3 = 0xff;
	int Vol_dis_cnt = 0;
	int TemCanKey2 = 255;
	// 按键
	int KeyCanKeyTable[][] = {
			{ 1, 7 },
			{ 2, 8 },
			{ 3, 12 },
			{ 4, -1 },
			{ 5, 18 },
			{ 6, 26 },
			{ 7, -1 },
			{ 8, 3 },
			{ 9, 4 },
			{ 10, 2 }, };

	int CanKey3 = 0xff;

	/**
	 * Left column is the received code after its top bit is set, right column is the key event
	 * code sent to HandlerAnalysis.
	 */
	int[][] KeyCanKeyTable3 = {

			{ 129, 7 }, 
			{ 130, 8 },
			{ 131, 12 }, 
			{ 132, 13 },
			{ 133, 18 }, 
			{ 134, 26 },

			{ 136, 3 }, 
			{ 137, 4 },
			{ 138, 2 }, 
			{ 139, 2 },

			{ 160, 27 },
			{ 161, 28 }, 
			
			{197, 76},
			{198, 1},
			{199, 18},
			{1, 0},

			{ 2, 3 },
			{ 3, 4 }, 
			{ 6, 6 },
			{ 22, 29 }, 
			
			{ 36, 2 },
			{ 40, 18 }, 
			{ 43, 5 },
			{ 47, 5 },
			
			{ 53, 25 }, 
			{ 54, 55 }, 
			{ 55, 16 },
			{ 56, 39 },
			
			{ 57, 1 }, 
			{ 71, 74 },
			{ 72, 75 }, 
			{ 73, 15 },
			
			{ 74, 38 }, 
			{ 75, 21 }, 
			{ 91, 3 },
			{ 92, 4 }, };

	/**
	 * Maps a head-unit volume of 0..36 to a car amplifier volume of 0..30, e.g. 10 gives 8 and 36
	 * gives 30.
	 */
	private static final int[] MAIN_CARVOL_TABLE = { 0, 1, 2, 3, 3, 4, 5, 5, 6,
			7, 8, 8, 9, 10, 11, 12, 12, 13, 14, 15, 16, 16, 17, 18, 19, 20, 21,
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30, };

	private static final int CAR_AMP_VOL = 1;
	private static final int CAR_AMP_BAL = 2;
	private static final int CAR_AMP_FAD = 3;

	/**
	 * Maps a fade or balance step of 0..16 to the car's range of 6..26; index 8 gives 16.
	 */
	private static final int[] BALANCE_FADE_TABLE = { 6, 7, 8, 9, 10, 12, 14,
			15, 16, 17, 18, 20, 22, 23, 24, 25, 26, };

	/**
	 * mDst* are the targets the tick tries to reach and mCar* are the last levels the car reported
	 * in 0xA6 frames; they are static and shared by every instance.
	 */
	private static int mDstVol = 0;
	private static int mDstFad = 0;
	private static int mDstBal = 0;
	private static int mCarVol = 0;
	private static int mCarFad = 0;
	private static int mCarBal = 0;

	@Override
	public void onHandle(byte[] datas, final int _off, final int _len) {
		// Byte 1 of the frame selects its type; the payload starts at byte 2.
		switch (datas[_off + 1]) {
		case (byte) 0xA6:
			if (DataCanbus.isAnalysisByServer()) {
				{
					final byte vol = datas[_off + 2];
					final byte bal = datas[_off + 3];
					final byte fad = datas[_off + 4];
	
					final byte treble = datas[_off + 5];
					final byte mid = datas[_off + 6];
					final byte bass = datas[_off + 7];
	
					// Stores the car's current levels, clamped to the table ranges, so the
					// amplifier tick can compare them with the targets.
					mCarVol = ToolkitMath.clamp(vol & 0xFF, 0, 30);
					mCarFad = ToolkitMath.clamp(fad & 0xFF, 6, 26);
					mCarBal = ToolkitMath.clamp(bal & 0xFF, 6, 26);

				}
				
			}
			break;
		case (byte) 0xF0:
			// The rest of the frame after the type byte is taken as the version text.
			HandlerCanbus.canbusVer(new String(datas, _off + 2, _len - 2));
			break;
		case 0x11:
			final byte keyState = datas[_off + 5];
			// The top bit is set before lookup, so a raw code of 0x01 becomes 129 and maps to key
			// 7; byte 5 nonzero means pressed.
			CanKey3 = (datas[_off + 4] & 0xFF) | 0x80;

			// stays at the table length when the key is not found
			int row = KeyCanKeyTable3.length;
			for (int iMsg = 0; iMsg < KeyCanKeyTable3.length; iMsg++) {
				if (CanKey3 == KeyCanKeyTable3[iMsg][0]) {
					if (CanKey3 != 0) {
						TemCanKey3 = iMsg;
					}
					row = iMsg;
					break;
				}
			}

			if ((keyState & 255) != 0) {
				if (row < KeyCanKeyTable3.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable3[row][1], 0);
				}
			} else {
				// TemCanKey3 starts at 0xff, so a release that arrives before any press sends
				// nothing.
				if (TemCanKey3 < KeyCanKeyTable3.length && TemCanKey3 != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable3[TemCanKey3][1], 1);
				}
				TemCanKey3 = 0xff;
			}
			break;
		case 0x72:
			if (DataCanbus.isAnalysisByServer()) {
				// Here the key code itself carries the state: nonzero is a press and 0 is the
				// release of the last key found.
				CanKey = datas[_off + 4] & 0xFF;
				// stays at the table length when the key is not found
				int ief = KeyCanKeyTable.length;
				for (int iMsg = 0; iMsg < KeyCanKeyTable.length; iMsg++) {
					if (CanKey == KeyCanKeyTable[iMsg][0]) {
						if (CanKey != 0) {
							TemCanKey = iMsg;
						}
						ief = iMsg;
						break;
					}
				}

				if ((CanKey & 255) != 0) {
					if (ief < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[ief][1], 0);
					}
				} else {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {

						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 0xff;
				}
			}

			break;

		case 0x73:
			int carIdhigh = DataCanbus.sCanbusId >> 16 & 0xFFFF;
			int value = datas[_off + 8] & 0xFF;
			// Temperature is read only for car id high word 2 and only when bit 7 of byte 8 is
			// set.
			if ((carIdhigh == 0x02) && ((value & 0x80) != 0)) {
				CANBUS_INFO.mExistTempOut = 1;
				if (DataCanbus.isAnalysisByServer()) {
					value = datas[_off + 8] & 0xFF;
					CarTemperature(value);
				}
			}
			break;

		}

	}

	/**
	 * Both branches give 600 + 10 × (raw − 128), and any raw value below 128 counts as 0. Raw 153
	 * gives 25 and then 850. A result of exactly 600 (offset 0) is not reported.
	 */
	public static void CarTemperature(int ie) {
		int iv = ie & 0xFF;
		int i = 0;
		if (iv >= 128) {
			i = iv - 128;
		} else {
			i = 0;
		}
		if (i <= 40) {
			i = 1000 - (400 - i * 10);
		} else {
			i = 1000 - 400 + (i * 10);
		}

		int tempOutDegree = i;
		
		if (tempOutDegree > 600) {
			HandlerMain.tempOut(tempOutDegree);
		}
	}

	@Override
	public void in() {
		final int cur_canbusid = DataCanbus.sCanbusId;
		// The high 16 bits of the canbus id select the variant; only variant 2 enables the
		// amplifier sync.
		final int high = (cur_canbusid >> 16) & 0xFFFF;
		switch (high) {
		case 2:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistCarVol = 1;
			CANBUS_INFO.mExistCarField = 1;
			CANBUS_INFO.mExistCarEq = 0;

			if (DataCanbus.isAnalysisByServer()) {
				EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
				// init() must run before initAmp() and the tick, since controlCarAmp does nothing
				// until REG_ARRAY holds the registers.
				init();
				HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
				initAmp();

				// Vol
				EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
			}

			break;

		default:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 1;
			break;
		}
	}

	@Override
	public void out() {
		// Removal runs for every variant, even when in() registered nothing.
		HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
	}

	@Override
	public void cmd(int _what, int[] ints, float[] floats, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int _what, int[] ints, float[] floats,
			String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback _call, int _what, int arg2)
			throws RemoteException {
	}

	// Vol
	@Override
	public void vol2Ic(int main) {
		if (DataCanbus.isAnalysisByServer()) {
			if (CANBUS_INFO.mExistCarVol != 1) {
				return;
			}
			// Sets only the target; the write happens in setVol2Ic or on the next amplifier tick.
			mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(main, 0, 36)];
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
			controlCarAmp(CAR_AMP_VOL, mDstVol);
		}
	}

	// Field
	@Override
	public void field2Ic(int[] fields) {
		if (DataCanbus.isAnalysisByServer()) {
			if (CANBUS_INFO.mExistCarField != 1) {
				return;
			}
			// Reads the fade and balance sources from DataSound rather than from the argument,
			// which is why initAmp can pass null.
			mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc,
					0, 16)];
			mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc,
					0, 16)];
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

	int Recvflag = 0;

	/**
	 * Add Acc on/off
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			// Five gives four ticks of sending, since the count drops to 4, 3, 2 and 1 before
			// reaching 0 and stopping.
			Recvflag = 5;
		}

	};

	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// The two MCU frames go out only while ACC is still on; when the count reaches 0 the
			// tick removes itself and resets the count.
			if (--Recvflag > 0) {
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(227, 2, 36, 32, 9);
					ToolkitDev.writeMcu(227, 2, 173, 7, 0);					
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}

	};

	private int DATA_TO_CANBUS_DELAY_TIME = 200;

	private Runnable CONTROL_CAR_AMP = new Runnable() {

		@Override
		public void run() {
			if (DataCanbus.isAnalysisByServer()) {

				// With 200 ms, every second 100 ms tick only resets checkCnt and returns, so
				// comparing and sending happen every 200 ms. A value of 100 or less never skips a
				// tick.
				if (DATA_TO_CANBUS_DELAY_TIME > 100 && ++checkCnt == DATA_TO_CANBUS_DELAY_TIME / 100) {
					checkCnt = 0;
					return;
				} else {
					final boolean isAccOn = DataMain.sAccOn != 0;
					final boolean isMcuOn = DataMain.sMcuOn != 0;
					final int mute = DataSound.sMuteSrc;
					// ACC off, MCU off or mute forces the car volume target to the table's first
					// entry, 0.
					if (isAccOn == false || isMcuOn == false || mute == 1) {
						mDstVol = MAIN_CARVOL_TABLE[0];
					} else {
						mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(
								DataSound.sVolSrc, 0, 36)];
					}
				}

				// A write goes out only while the car's reported level differs, so the tick keeps
				// resending until an 0xA6 frame confirms the target.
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
	private int checkCnt = 0;

	private void init() {
		// Each register waits 100 ms before writing, so several changes inside that window reach
		// the MCU once.
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD,
				100 ));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL,
				100 ));
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL,
				100));
	}

	private void initAmp() {

		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	public static void controlCarAmp(int cmdId, int value) {
		// Command ids with no register, or any call before init(), are ignored.
		final CarAmpReg reg = REG_ARRAY.get(cmdId);
		if (reg != null) {
			reg.setValue(value);
		}
	}

	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();

	/**
	 * Holds the latest value for one amplifier command and writes it to the MCU once after the
	 * delay.
	 */
	public static class CarAmpReg implements Runnable {
		private final int mCmdId;
		private final int mRunDelay;
		private boolean mWait4Run = false;
		private int mValue;

		public CarAmpReg(int cmdId, int runDelay) {
			mCmdId = cmdId;
			mRunDelay = runDelay;
		}

		public synchronized void setValue(int value) {
			mValue = value;
			// If a write is already pending, only the value is replaced, so the pending write
			// carries the newest value.
			if (mWait4Run == false) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}

		@Override
		public synchronized void run() {
			// The command id and value go into one MCU frame; clearing the flag afterwards lets
			// the next setValue schedule a new write.
			ToolkitDev.writeMcu(227, 2, 173, mCmdId, mValue);
			mWait4Run = false;
		}
	}
}
