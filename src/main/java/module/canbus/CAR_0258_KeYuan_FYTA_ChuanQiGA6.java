/*
 * Decodes one vehicle's CAN frames into key presses, volume and seek steps, air-conditioning
 * state, rear radar distances and two switch states, and sends MCU frames for seat, ambient-light
 * and air-control commands. Each outgoing frame ends with 0xFF minus the command byte, length byte
 * and value, the form that cmd case 3 spells out in full. in() saves four global key handlers
 * before replacing them and out() restores them, so the two must be called as a pair. For hardware
 * variants 1 and 3, in() also wires the replaced handlers through NE_AIR_HJ_EVENT to mKeyToch and
 * adds a 500 ms tick that resends air control value 0.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import bsp.DataBspKey;
import bsp.EventBsp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.HandlerMain;

import util.IEventHandler;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0258_KeYuan_FYTA_ChuanQiGA6 extends CanbusBase {

	public static final int U_SEAT_COMITY = 98;
	public static final int U_ATMOSPHERE_LIGHTS = U_SEAT_COMITY + 1;
	private static final int U_HOME_WITH_BIGLIGHT = U_ATMOSPHERE_LIGHTS + 1;
	/**
	 * Indexes 98 to 100 sit above the shared air and radar ids; U_CNT_MAX, 101, bounds register().
	 */
	public static final int U_CNT_MAX = U_HOME_WITH_BIGLIGHT + 1;

	/**
	 * TemCanKey holds the table row of the key being held, with 0xFF meaning none, so a zero key
	 * byte with no press before it sends no release.
	 */
	int CanKey, TemCanKey = 0xFF, CanKey2;
	int TemCanKey2 = 0xFF;
	int[][] KeyCanKeyTable = { { 0x01, 25 },
			{ 0x02, 5 },
			{ 0x03, 54 },
			{ 0x04, 1 },
			{ 0x05, 6 },
			{ 0x06, 38 },
			{ 0x07, 3 },
			{ 0x08, 4 },
			{ 0x09, 55 },
			{ 0x0a, 3 },
			{ 0x0b, 4 },
			{ 0x0c, 28 },
			{ 0x0d, 27 },
			{ 0x0e, 12 },
			{ 0x0f, 11 },
			{ 0x10, 21 },
			{ 0x11, 65 },
			{ 0x12, 41 },
			{ 0x13, 28 },
			{ 0x14, 27 },
			{ 0x15, 44 },
			{ 0x16, 66 },
			{ 0x17, 38 },
			{ 0x18, 1 },
			{ 0x19, 5 },
			{ 0x1a, 2 },
			{ 0x1b, 18 },
			{ 0x1c, 26 },
			{ 0x1d, 39 }, };

	/**
	 * Used both as cmd() codes and as preference keys in mSph.
	 */
	private final int SEAT_COMITY = 1;
	private final int ATMOSPHERE_LIGHTS = 2;
	private static int mSeatComity = 0;
	private static int mAtmosphereLights = 3;
	/**
	 * Holds the handlers that were in place before in(), put back by out().
	 */
	IEventHandler mKeyBlackScreenBak;
	IEventHandler mKeyRadioBak;
	IEventHandler mKeyPanoramaEventBak;
	IEventHandler mKeyDvdEventBak;
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 5);

	@Override
	public void onHandle(byte[] data, int startIndex, int dataSize) {
		int i;
		switch (data[startIndex]) {
		case (byte) 0x01:
			if (DataCanbus.isAnalysisByServer()) {
				byte tempTimes = 0; // cnt
				byte tempAdd = 0;
				// Step frames: 0x81-0x85 and 0xB1-0xB5 repeat an action by the low digit, as do
				// 0x91-0x95 and 0xA1-0xA5; none of these codes is in KeyCanKeyTable.
				if (((data[startIndex + 2] & 0xFF) >= 0x81 && (data[startIndex + 2] & 0xFF) <= 0x85)
						|| ((data[startIndex + 2] & 0xFF) >= 0xB1 && (data[startIndex + 2] & 0xFF) <= 0xB5)) {
					// Bits 0x30 are set only in 0xB1-0xB5, so they pick the seek-forward group
					// over the volume-up group.
					if (((data[startIndex + 2] & 0xFF) & 0x30) != 0) {
						tempAdd = (byte) 0xb0;
					} else {
						tempAdd = (byte) 0x80;
					}
					// The remainder is the repeat count: 0xB3 % 0xB0 gives 3 calls to canbusKeyFF,
					// 0x82 % 0x80 gives 2 volume-up steps.
					tempTimes = (byte) ((data[startIndex + 2] & 0xFF) % (tempAdd & 0xFF));
					if (tempAdd == (byte) 0xB0) {
						for (i = 0; i < tempTimes; i++) {
							HandlerAnalysis.canbusKeyFF(0);
						}
					} else {
						for (i = 0; i < tempTimes; i++) {
							HandlerMain.mcuKeyVolUp();
						}
					}
				} else if (((data[startIndex + 2] & 0xFF) >= 0x91 && (data[startIndex + 2] & 0xFF) <= 0x95)
						|| ((data[startIndex + 2] & 0xFF) >= 0xA1 && (data[startIndex + 2] & 0xFF) <= 0xA5)) {
					// Bit 0x10 is set only in 0x91-0x95: 0x94 % 0x90 gives 4 volume-down steps,
					// 0xA2 % 0xA0 gives 2 calls to canbusKeyFB.
					if (((data[startIndex + 2] & 0xFF) & 0x10) != 0) {
						tempAdd = (byte) 0x90;
					} else {
						tempAdd = (byte) 0xa0;
					}
					tempTimes = (byte) ((data[startIndex + 2] & 0xFF) % (tempAdd & 0xFF));
					if (tempAdd == (byte) 0xa0) {
						for (i = 0; i < tempTimes; i++) {
							HandlerAnalysis.canbusKeyFB(0);
						}
					} else {
						for (i = 0; i < tempTimes; i++) {
							HandlerMain.mcuKeyVolDown();
						}
					}
				}
				CanKey = data[startIndex + 2] & 0xFF;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey != KeyCanKeyTable[i][0]) {
						continue;
					}
					if (CanKey != 0x00) {
						TemCanKey = i;
					}
					break;
				}
				// key state: 0 = pressed, 1 = released
				if (CanKey != 0x00) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if (CanKey == 0x00) {
					// A release is sent only for a row stored by an earlier press; TemCanKey is
					// then reset so a second zero byte sends nothing.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
			}
			break;
		case (byte) 0x02:
			HandlerCanbus.HandguijNew7(data[startIndex + 2], false, 0x23);
			break;
		case (byte) 0x03:
			// Air-conditioning frame, handled even when isAnalysisByServer is false.
			byte B0 = data[startIndex + 2];
			byte B1 = data[startIndex + 3];
			byte B2 = data[startIndex + 4];
			byte B3 = data[startIndex + 5];
			byte B4 = data[startIndex + 6];
			HandlerCanbus.update(21, new int[] { B0 & 0x0F });
			int blow = 0, body = 0, foot = 0;
			// Low nibble of B1 selects the vent mode: 1 body, 2 foot, 3 blow, 4 body and foot, 5
			// foot and blow; any other value clears all three.
			switch (B1 & 0x0F) {
			case 0x01:
				body = 1;
				break;
			case 0x02:
				foot = 1;
				break;
			case 0x03:
				blow = 1;
				break;
			case 0x04:
				body = 1;
				foot = 1;
				break;
			case 0x05:
				foot = 1;
				blow = 1;
				break;
			}
			HandlerCanbus.update(18, new int[] { blow });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			// Masking after the shift drops sign-extended bits, so B1 = 0xA4 gives 2 for id 29 and
			// 2 for id 30.
			HandlerCanbus.update(29, new int[] { B1 >> 4 & 0x03 });
			HandlerCanbus.update(30, new int[] { B1 >> 6 & 0x03 });
			HandlerCanbus.update(10, new int[] { B2 & 0x01 });
			HandlerCanbus.update(13, new int[] { B2 >> 1 & 0x01 });
			HandlerCanbus.update(14, new int[] { B2 >> 2 & 0x01 });
			HandlerCanbus.update(11, new int[] { B2 >> 3 & 0x01 });
			HandlerCanbus.update(53, new int[] { B2 >> 4 & 0x01 });
			HandlerCanbus.update(12, new int[] { B2 >> 5 & 0x01 });
			// Setting the system property swaps which of B3 and B4 feeds ids 27 and 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				HandlerCanbus.update(27, new int[] { B4 & 0xFF });
				HandlerCanbus.update(28, new int[] { B3 & 0xFF });
			} else {
				HandlerCanbus.update(27, new int[] { B3 & 0xFF });
				HandlerCanbus.update(28, new int[] { B4 & 0xFF });
			}
			break;
		case (byte) 0x04:
			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radarRl(CarGetRadarDistance(data[startIndex + 2] & 0xFF));
				HandlerMain.radarRml(CarGetRadarDistance(data[startIndex + 3] & 0xFF));
				HandlerMain.radarRmr(CarGetRadarDistance(data[startIndex + 4] & 0xFF));
				HandlerMain.radarRr(CarGetRadarDistance(data[startIndex + 5] & 0xFF));
			}
			break;
		case (byte) 0x05:
			// 雷达开关
			byte S0 = data[startIndex + 2];
			// Low nibble minus one, so a nibble of 0 is stored as -1.
			HandlerCanbus.update(1013, new int[] { (S0 & 0x0F) - 1 });
			DataCanbus.isAnalysisByServer();
			break;
		case (byte) 0x06:
			byte H0 = data[startIndex + 2];
			HandlerCanbus.update(U_HOME_WITH_BIGLIGHT, new int[] { H0 & 0x01 });

			break;
		}

	}

	/**
	 * Maps raw radar steps 0 to 7 onto 10, 0, 1, 3, 5, 6, 7, 9; any other input also gives 10. Raw
	 * 4 gives 5.
	 */
	static byte CarGetRadarDistance(int data) {
		byte RadarValue = 10;

		switch (data) {
		case 0:
			RadarValue = 10;
			break;
		case 1:
			RadarValue = 0;
			break;
		case 2:
			RadarValue = 1;
			break;
		case 3:
			RadarValue = 3;
			break;
		case 4:
			RadarValue = 5;
			break;
		case 5:
			RadarValue = 6;
			break;
		case 6:
			RadarValue = 7;
			break;
		case 7:
			RadarValue = 9;
			break;
		default:
			RadarValue = 10;
			break;

		}
		return RadarValue;
	}

	@Override
	public void in() {
		// Saved before the replacements below so that out() can restore them.
		mKeyBlackScreenBak = DataBspKey.sKeyBlackScreenHandler;
		mKeyRadioBak = DataBspKey.sKeyRadioHandler;
		mKeyPanoramaEventBak = DataBspKey.sKeyPanoramaEventHandler;
		mKeyDvdEventBak = DataBspKey.sKeyDvdEventHandler;

		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistRotating = 0;

		// Only variants 1 and 3 make mKeyToch listen for NE_AIR_HJ_EVENT and add the mAirReset
		// tick; variant 2 replays the stored seat and light values, sending each to the MCU again.
		if (DataCanbus.sCanbusId_H == 1) {
			EventBsp.NE_AIR_HJ_EVENT.addNotify(mKeyToch, 1);
			HandlerCanbus.add500msTick(mAirReset);
		} else if (DataCanbus.sCanbusId_H == 2) {
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			setSeatComity(mSph.get(SEAT_COMITY, 1));
			setAtmosphereLights(mSph.get(ATMOSPHERE_LIGHTS, 3));
		} else if (DataCanbus.sCanbusId_H == 3) {
			CANBUS_INFO.mExistParonama = 1;
			EventBsp.NE_AIR_HJ_EVENT.addNotify(mKeyToch, 1);
			HandlerCanbus.add500msTick(mAirReset);
		} else if (DataCanbus.sCanbusId_H == 4) {
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		}

		// Each replacement acts only when what is 1 but returns true for every value; the first
		// three store a key code for mKeyToch and notify NE_AIR_HJ_EVENT.
		DataBspKey.sKeyPanoramaEventHandler = new IEventHandler() {

			@Override
			public boolean onHandle(int what, int[] args_0, float[] args_1,
					String[] args_2, Object args_3) {
				if (what == 1) {
					DataMain.sBspAirKey = 0xf3;
					EventBsp.NE_AIR_HJ_EVENT.onNotify();
				}
				return true;
			}
		};
		
		DataBspKey.sKeyRadioHandler = new IEventHandler() {
			
			@Override
			public boolean onHandle(int what, int[] args_0, float[] args_1,
					String[] args_2, Object args_3) {
				if(what == 1){
					DataMain.sBspAirKey = 0xfb;
					EventBsp.NE_AIR_HJ_EVENT.onNotify();
				}
				return true;
			}
		};
		
		DataBspKey.sKeyBlackScreenHandler = new IEventHandler() {
			
			@Override
			public boolean onHandle(int what, int[] args_0, float[] args_1,
					String[] args_2, Object args_3) {
				if(what == 1){
					DataMain.sBspAirKey = 0xfc;
					EventBsp.NE_AIR_HJ_EVENT.onNotify();
				}
				return true;
			}
		};

		DataBspKey.sKeyDvdEventHandler = new IEventHandler() {

			@Override
			public boolean onHandle(int what, int[] args_0, float[] args_1, String[] args_2, Object args_3) {
				if (what == 1) {
					JumpPage.audioPlayer();
				}
				return true;
			}
		};
	}

	@Override
	public void out() {
		// Removed on every variant, including those where in() never added them.
		EventBsp.NE_AIR_HJ_EVENT.removeNotify(mKeyToch);
		HandlerCanbus.remove500msTick(mAirReset);

		DataBspKey.sKeyBlackScreenHandler = mKeyBlackScreenBak;
		DataBspKey.sKeyRadioHandler = mKeyRadioBak;
		DataBspKey.sKeyPanoramaEventHandler = mKeyPanoramaEventBak;
		DataBspKey.sKeyDvdEventHandler = mKeyDvdEventBak;

	}

	private void setSeatComity(final int ccmm) {
		mSeatComity = ccmm;
		// For value 1 the last byte is 0xFF - 0x12 - 1 = 0xEC.
		ToolkitDev.writeMcu(-29, 0xAA, 0x10, 0x02, mSeatComity, (0xFF - 0x12 - mSeatComity));
		HandlerCanbus.update(U_SEAT_COMITY, new int[] { ccmm });
		// Writes the preference only when it differs from the stored value, read with a default of
		// 0.
		if (mSph.get(SEAT_COMITY, 0) != mSeatComity) {
			mSph.putDelay(SEAT_COMITY, mSeatComity);
		}
	}

	private void setAtmosphereLights(final int aaaa) {
		mAtmosphereLights = aaaa;
		ToolkitDev
				.writeMcu(-29, 0xAA, 0x11, 0x02, mAtmosphereLights, (0xFF - 0x13 - mAtmosphereLights));
		HandlerCanbus.update(U_ATMOSPHERE_LIGHTS, new int[] { aaaa });
		if (mSph.get(ATMOSPHERE_LIGHTS, 0) != mAtmosphereLights) {
			mSph.putDelay(ATMOSPHERE_LIGHTS, mAtmosphereLights);
		}
	}

	private void setAirControl(final int cmdId) {
		// Sends on the same 0x10 command as setSeatComity, but updates no state or preference.
		ToolkitDev.writeMcu(-29, 0xAA, 0x10, 0x02, cmdId, (0xFF - 0x12 - cmdId));
	}

	@Override
	public void cmd(int what, int[] args, float[] args_1, String[] args_2)
			throws RemoteException {
		switch (what) {
		case 0:
			if (args != null && args.length > 0) {
				setAirControl(args[0]);
			}
			break;
		case SEAT_COMITY:
			// 座椅位置
			if (args != null && args.length > 0) {
				setSeatComity(args[0]);
			}
			break;
		case ATMOSPHERE_LIGHTS:
			// 氛围灯亮度
			if (args != null && args.length > 0) {
				setAtmosphereLights(args[0]);
			}
			break;
		case 3:
			if (args != null && args.length > 1) {
				// args[0] is the command byte and args[1] the value; the last byte uses the same
				// sum form as the fixed senders above.
				ToolkitDev.writeMcu(-29, 0xAA, args[0], 0x02, args[1], (0xFF - args[0] - 0x02 - args[1]));
			}
			break;

		case 1003:
			if (intsOk(args, 1)) {
				// Same 0x11 command as setAtmosphereLights, with the argument shifted by 1 here
				// and by 3 for 1005, and nothing stored.
				ToolkitDev.writeMcu(-29, 0xAA, 0x11, 0x02, args[0] + 1, (0xFF - 0x13 - (args[0] + 1)));
			}
			break;
		case 1005:
			if (intsOk(args, 1)) {
				ToolkitDev.writeMcu(-29, 0xAA, 0x11, 0x02, args[0] + 3, (0xFF - 0x13 - (args[0] + 3)));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] args, float[] args_1, String[] args_2) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int update) throws RemoteException {
		// Covers ids 0 through 100.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(callback, what, new int[] { DataCanbus.DATA[what] });
		}
	}

	/**
	 * Runs on each 500 ms tick, so every air key sent by mKeyToch is followed by a value-0 frame
	 * on the same command.
	 */
	private Runnable mAirReset = new Runnable() {

		@Override
		public void run() {
			setAirControl(0);
		}
	};

	private Runnable mKeyToch = new Runnable() {

		@Override
		public void run() {
			// Turns the key code stored by the replaced handlers into an air-control value; codes
			// outside 0xf3 to 0xfc send nothing.
			switch (DataMain.sBspAirKey) {
			case 0xf3:
				// 空调AUTO
				setAirControl(0x06);
				break;
			case 0xf4:
				// 空调后除霜
				setAirControl(0x02);
				break;
			case 0xf5:
				// 空调室内/车外循环
				setAirControl(0x01);
				break;
			case 0xf6:
				// 空调下吹
				setAirControl(0x04);
				break;
			case 0xf7:
				// 空调AC
				setAirControl(0x03);
				break;
			case 0xf8:
				// 空调温度+
				setAirControl(0x08);
				break;
			case 0xf9:
				// 空调后除雾开关+
				setAirControl(0x07);
				break;
			case 0xfa:
				// 空调风量-
				setAirControl(0x05);
				break;
			case 0xfb:
				// 显示空调界面
				setAirControl(0x09);
				break;
			case 0xfc:
				setAirControl(0x0A);
				break;
			default:
				break;
			}
		}
	};
}
