/*
 * Turns frames from the car's CAN box into key events, climate and outside-temperature updates,
 * and keeps six sound settings that it sends to the MCU and saves. in() sets the capability flags
 * and registers mAccOnOff for ACC-on events. mAccOnOff arms the one-second tick CONTROL_CAR_ACCON,
 * which reports ACC state to the MCU several times and, for CAN id 236, resends the saved
 * settings. cmd code 0 and that tick both go through setCarEq, which publishes, sends and saves
 * the values. out() removes the tick, the ACC listener and the preference tick registered in in().
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * 现代 索纳塔
 */
public class CAR_0439_XC_Xiandai_Suolantuo extends CanbusBase {
	/**
	 * Key-translation state: CanKey holds the code from the latest key frame, and TemCanKey holds
	 * the table index of the key now held, with 0xFF meaning none.
	 */
	int Vol_dis_cnt = 0;
	int CanKey = 0x00;
	int TemCanKey = 0xFF;
	// CAN 键值 -> 系统键值
	int[][] KeyCanKeyTable = {
			{ 0x01, 25 },
			{ 0x02, 3 },
			{ 0x03, 4 },
			{ 0x04, 2 },
			{ 0x05, 7 },
			{ 0x06, 8 },
			{ 0x07, 5 },
			{ 0x08, 1 },
			{ 0x09, 18 },
			{ 0x0A, 25 },
			{ 0x0B, 6 },
			{ 0x0C, 13 }, };

	/**
	 * The addTick call in in() is paired with the removeTick call in out().
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);
	int Recvflag = 0;
	/**
	 * Each ACC-on event sets the countdown to 5 and registers the one-second tick. The tick then
	 * runs its MCU write four times (counts 4, 3, 2, 1) before removing itself.
	 */
	public Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			Recvflag = 5;
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
		}
	};

	/*
	 * eq1-eq6,调音参数： 音量--平衡--前域--低音--中音--高音
	 */

	private final int CAR_EQ_VOL = 1;// 主音量
	private final int CAR_EQ_BAL = 2;// 左右
	private final int CAR_EQ_FAD = 3;
	private final int CAR_EQ_BASS = 4;
	private final int CAR_EQ_MID = 5;
	private final int CAR_EQ_TRE = 6;
	private static int mCarVol = 0;
	private static int mCarBal = 0;
	private static int mCarFad = 0;
	private static int mCarBass = 0;
	private static int mCarMid = 0;
	private static int mCarTre = 0;

	public Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// The countdown is reset to 5 once it reaches zero, so a later registration starts
			// from a full count.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataCanbus.sCanbusId_H == 236 && DataMain.sAccOn == 1) {
					// Missing saved settings fall back to 0.
					setCarEq(mSph.get(CAR_EQ_VOL, 0),
							mSph.get(CAR_EQ_BAL, 0),
							mSph.get(CAR_EQ_FAD, 0),
							mSph.get(CAR_EQ_BASS, 0),
							mSph.get(CAR_EQ_MID, 0),
							mSph.get(CAR_EQ_TRE, 0), 0);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	/**
	 * 调音参数 音量 -- 平衡-- 前域-- 低音 -- 中音 -- 高音
	 */
	public static final int U_CAREQ_VOL = 98;
	/**
	 * These slot numbers are where setCarEq publishes the six values. They also lie inside the
	 * range that register() serves.
	 */
	public static final int U_CAREQ_BAL = 99;
	public static final int U_CAREQ_FAD = 100;
	public static final int U_CAREQ_BASS = 101;
	public static final int U_CAREQ_MID = 102;
	public static final int U_CAREQ_TREB = 103;

	public static final int U_CNT_MAX = 104;

	/**
	 * Code 0 expects at least seven ints: six settings followed by the type value that goes to the
	 * MCU. Other codes are ignored.
	 */
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		case 0:
			setCarEq(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5],
					ints[6]);// EQ
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int moduleCode, int value)
			throws RemoteException {
		// A code outside 0 to U_CNT_MAX-1 is ignored, and the callback gets no reply.
		if (moduleCode >= 0 && moduleCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, moduleCode,
					new int[] { DataCanbus.DATA[moduleCode] });
		}
	}

	@Override
	public void out() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void in() {
		// Only the high CAN ids 0xEB and 0xEC change mAppShow. Any other id leaves it as it was.
		switch (DataCanbus.sCanbusId_H) {
		case 0xEB:
			CANBUS_INFO.mAppShow = null;
			break;
		case 0xEC:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			break;
		}
		mSph.addTick();
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mHideRadio = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		int temInt = 0x00;
		switch (data[offset + 0x00]) {
		case 0x04:// 按键
			// Byte 2 is the key code and byte 3 is its state or repeat count. The loop leaves i
			// equal to the table length when the code is not in the table.
			byte KEY_CODE0 = data[offset + 0x02];
			byte KEY_CODE1 = data[offset + 0x03];
			CanKey = KEY_CODE0 & 0xFF;
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			switch (CanKey) {
			// 第二字节为重复次数
			case 5:
				for (int n = 0; n < (KEY_CODE1 & 0xFF); n++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 6:
				for (int n = 0; n < (KEY_CODE1 & 0xFF); n++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 9:
				// Only a state of 1 acts. Phone states 3 and 5 map to key 26, and every other
				// state maps to key 18. Each fires press and release together.
				if ((KEY_CODE1 & 0xFF) == 1) {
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
				// A non-zero state presses the mapped key. A zero state releases the key stored in
				// TemCanKey. Example: code 0x0B is at index 10 and presses key 6, and the later
				// release frame releases key 6.
				if ((KEY_CODE1 & 0xFF) != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis
								.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {// 松开key 0
					if (TemCanKey < KeyCanKeyTable.length
							&& TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 0xFF;
				}
				break;
			}
			break;
		case 0x05:// 汽车状态
			// Byte 2 is split into single-bit flags and a 2-bit field, and byte 3 into a 2-bit
			// field and a low nibble. Each is published to its own slot.
			HandlerCanbus.update(10, new int[] { (data[(offset + 2)] >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (data[(offset + 2)] >> 6) & 0x01 });
			HandlerCanbus.update(13, new int[] { (data[(offset + 2)] >> 4) & 0x01 });
			HandlerCanbus.update(12, new int[] { (data[(offset + 2)] >> 2) & 0x03 });
			HandlerCanbus.update(65, new int[] { (data[(offset + 2)] >> 0) & 0x01 });

			HandlerCanbus.update(14, new int[] { (data[(offset + 3)] >> 6) & 0x03 });
			HandlerCanbus.update(21, new int[] { (data[(offset + 3)] >> 0) & 0x0F });

			temInt = (data[(offset + 4)] >> 6) & 0x01;
			if (temInt == 1) {
				HandlerCanbus.update(18, new int[] { 1 });
			} else {
				HandlerCanbus.update(18, new int[] { 0 });
			}
			temInt = (data[(offset + 4)] >> 4) & 0x01;
			if (temInt == 1) {
				HandlerCanbus.update(19, new int[] { 1 });
			} else {
				HandlerCanbus.update(19, new int[] { 0 });
			}
			temInt = (data[(offset + 4)] >> 5) & 0x01;
			if (temInt == 1) {
				HandlerCanbus.update(20, new int[] { 1 });
			} else {
				HandlerCanbus.update(20, new int[] { 0 });
			}
			// 左侧温度
			int lefttem = (data[offset + 0x05]) & 0xff;
			// When this property is true, bytes 5 and 6 swap sides. Raw value 0 is published as
			// -2, 127 as -3 and 255 as -1, and any other value is passed through unchanged.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				// 右为主驾
				lefttem = (data[offset + 0x06]) & 0xff;
			}
			switch (lefttem) {
			case 0:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 127:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			case 255:
				HandlerCanbus.update(27, new int[] { -1 });
				break;
			default:
				HandlerCanbus.update(27, new int[] { lefttem });
				break;
			}

			// 右侧温度
			int righttem = (data[offset + 0x06]) & 0xff;
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				// 右为主驾
				righttem = (data[offset + 0x05]) & 0xff;
			}
			switch (righttem) {
			case 0:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 127:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			case 255:
				HandlerCanbus.update(28, new int[] { -1 });
				break;
			default:
				HandlerCanbus.update(28, new int[] { righttem });
				break;
			}
			// 车外温度
			int temp = data[offset + 9] & 0xFF;
			int temp2 = 0;
			boolean temp_I = false;
			// A raw value above 125 reports 0 and returns. Otherwise, with the property at 0, 25
			// gives 25*10+600 = 850. With any other value, 25 gives 25*18+600 = 1050, with bit 28
			// also set.
			if (temp > 125) {
				HandlerMain.tempOut2(0);
				return;
			} else {
				if (SystemProperties
						.getInt("persist.fyt.temperature", 0) == 0) {
					temp2 = temp * 10 + 600;
				} else {
					temp2 = temp * 18 + 600;
					temp_I = true;
				}
				if (temp_I) {
					temp2 |= 268435456;
					temp2 |= 0;
				}
			}
			HandlerMain.tempOut2(temp2);
			break;
		case 0x71:// 版本
			// The text starts after the command and length bytes and is decoded with the platform
			// default charset.
			String str = new String(data, offset + 2, len - 2);
			HandlerCanbus.canbusVer(str);
			break;
		}
	}

	/**
	 * The values go into static fields, then to their slots, then to the MCU. A setting is saved
	 * only when it differs from the stored value, which defaults to 0.
	 */
	private void setCarEq(int Vol, int Bal, int Fad, int Bass, int Mid,
			int Tre, int type) {
		mCarVol = Vol;
		mCarBal = Bal;
		mCarFad = Fad;
		mCarBass = Bass;
		mCarMid = Mid;
		mCarTre = Tre;
		HandlerCanbus.update(U_CAREQ_VOL, new int[] { mCarVol });
		HandlerCanbus.update(U_CAREQ_BAL, new int[] { mCarBal });
		HandlerCanbus.update(U_CAREQ_FAD, new int[] { mCarFad });
		HandlerCanbus.update(U_CAREQ_BASS, new int[] { mCarBass });
		HandlerCanbus.update(U_CAREQ_MID, new int[] { mCarMid });
		HandlerCanbus.update(U_CAREQ_TREB, new int[] { mCarTre });
		ToolkitDev.writeMcu(0xE3, 0x93, 7, mCarVol, mCarBal, mCarFad,
				mCarBass, mCarMid, mCarTre, type);
		if (mSph.get(CAR_EQ_VOL, 0) != mCarVol) {
			mSph.putDelay(CAR_EQ_VOL, mCarVol);
		}
		if (mSph.get(CAR_EQ_BAL, 0) != mCarBal) {
			mSph.putDelay(CAR_EQ_BAL, mCarBal);
		}
		if (mSph.get(CAR_EQ_FAD, 0) != mCarFad) {
			mSph.putDelay(CAR_EQ_FAD, mCarFad);
		}
		if (mSph.get(CAR_EQ_BASS, 0) != mCarBass) {
			mSph.putDelay(CAR_EQ_BASS, mCarBass);
		}
		if (mSph.get(CAR_EQ_MID, 0) != mCarMid) {
			mSph.putDelay(CAR_EQ_MID, mCarMid);
		}
		if (mSph.get(CAR_EQ_TRE, 0) != mCarTre) {
			mSph.putDelay(CAR_EQ_TRE, mCarTre);
		}
	}

}
