/*
 * Translates between one car's CAN box and the head unit in both directions. onHandle decodes
 * incoming frames (steering-wheel keys, door bits, a version string). The runnables push head-unit
 * state to the MCU as 0xE3 frames: clock, source and volume, radio and track. in() hooks those
 * runnables onto one-second ticks and event notifications, and out() removes the same set, so the
 * two must stay paired. A volume or mute change starts a countdown in Vol_dis_cnt, which
 * mCarDisVol, CONTROL_CAR_DISVOL and CarDisAppId share; while it is above zero, CarDisAppId sets
 * the high bit of the volume byte.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0439_HC_08Tianlai extends CanbusBase {
	public static final int PLAY_MODE_LOOP = 0;
	public static final int PLAY_MODE_SHUFFFFLE = 1;
	public static final int PLAY_MODE_ORDER = 2;
	public static final int PLAY_MODE_SINGLE = 3;
	public static final int U_CNT_MAX = 7;
	/**
	 * Row index into KeyCanKeyTable of the last pressed key; 0xFF means no press is pending, and a
	 * release uses this index to send the matching key-up.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0x00;

	// CAN key code -> local key code
	int[][] KeyCanKeyTable = {

		{ 0x01, 40 },
		{ 0x02, 41 },
		{ 0x03, 42 },
		{ 0x04, 43 },
		{ 0x05, 44 },
		{ 0x06, 45 },
		{ 0x07, 0 },
		{ 0x08, 26 },
		{ 0x09, 74 },
		{ 0x0A, 75 },
		{ 0x0B, 22 },
		{ 0x0C, 53 },
		{ 0x0D, 38 },
		{ 0x0E, 64 },
		{ 0x0F, 29 },
		{ 0x10, 3 },
		{ 0x11, 4 },
		{ 0x12, 3 },
		{ 0x13, 4 },
		{ 0x14, 28 },
		{ 0x15, 27 },
		{ 0x16, 1 },
		{ 0x17, 1 },
		{ 0x18, 6 },
		{ 0x19, 5 },
		{ 0x1A, 54 },
		{ 0x1B, 25 },
		{ 0x1C, 29 },
		{ 0x1D, 34 },
		{ 0x1E, 35 },
		{ 0x1F, 32 },
		{ 0x20, 33 },
		{ 0x21, -1 },
		{ 0x22, -1 },
		{ 0x23, -1 },
		{ 0x24, -1 },
		{ 0x30, 7 },
		{ 0x31, 35 },
		{ 0x32, 31 },
		{ 0x33, 30 },
	};
	

	/**
	 * Sends the local hour and minute in BCD on every second tick; for example 14:05 goes out as
	 * 0x14, 0x05.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			byte hour = (byte) time.hour;
			byte minute = (byte) time.minute;
			ToolkitDev.writeMcu(0xE3, 0x89, 3, 1, HexToBcd(hour), HexToBcd(minute));
		}
	};

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		// The first byte is the frame type. In key frames, offset+2 holds the key code and
		// offset+3 holds the press state, or a repeat count for keys 0x30 to 0x33.
		switch (data[offset]) {
		case 0x02:
			{
				int mCanKey = data[offset + 2] & 0xFF;
				int mKeyDownOrUp = data[offset + 3];
				int i;
				CanKey = mCanKey;
				// After this loop, i is the matching row, or KeyCanKeyTable.length when the code
				// is not in the table; an unknown code leaves TemCanKey untouched.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if(mCanKey == KeyCanKeyTable[i][0]){
						if ((mCanKey) != 0)
							TemCanKey = i;
						break;
					}
				}
				// For these four keys the state byte is a count: that many key-down events are
				// sent, then one key-up. For example, 0x31 with count 3 gives keyEvent(8,0) three
				// times, then keyEvent(8,1).
				switch (mCanKey) {
				case 0x30:
					for (i = 0; i < (mKeyDownOrUp & 0xFF); i++) {
						HandlerAnalysis.keyEvent(7, 0);
					}
					HandlerAnalysis.keyEvent(7, 1);
					break;
				case 0x31:
					for (i = 0; i < (mKeyDownOrUp & 0xFF); i++) {
						HandlerAnalysis.keyEvent(8, 0);
					}
					HandlerAnalysis.keyEvent(8, 1);
					break;
				case 0x32:
					for (i = 0; i < (mKeyDownOrUp & 0xFF); i++) {
						HandlerAnalysis.keyEvent(31, 0);
					}
					HandlerAnalysis.keyEvent(31, 1);
					break;
				case 0x33:
					for (i = 0; i < (mKeyDownOrUp & 0xFF); i++) {
						HandlerAnalysis.keyEvent(30, 0);
					}
					HandlerAnalysis.keyEvent(30, 1);
					break;
				default:
					// State 1 sends key-down for the row found above. State 0 sends key-up for the
					// row stored at press time and then clears it. Any other state value sends
					// nothing.
					if ((mKeyDownOrUp & 0xFF) == 1) {
						if(i<KeyCanKeyTable.length){
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[i][1], 0);
						}
					} else if ((mKeyDownOrUp & 0xFF) == 0) {
						if (TemCanKey < KeyCanKeyTable.length) {
							if (TemCanKey != 0xFF) {
								HandlerAnalysis.keyEvent(
										KeyCanKeyTable[TemCanKey][1], 1);
							}
						}
						TemCanKey = 0xFF;
					}
					break;
				}
			}
			break;
		case 0x04:
			// Door bits sit in the byte at offset+4. Bits 7 and 6 swap ids 1 and 2 when
			// sDriverOnRight is nonzero, so those ids follow the driver's side. Bits 5 and 4
			// always feed ids 3 and 4.
			int temByte = data[offset + 4];
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { temByte >> 7 & 1 });
				HandlerCanbus.update(2, new int[] { temByte >> 6 & 1 });
			} else {
				HandlerCanbus.update(1, new int[] { temByte >> 6 & 1 });
				HandlerCanbus.update(2, new int[] { temByte >> 7 & 1 });
			}
			HandlerCanbus.update(3, new int[] { temByte >> 5 & 1 });
			HandlerCanbus.update(4, new int[] { temByte >> 4 & 1 });
			break;
		case 0x71: {
			// The version text is every byte after the two-byte header, decoded with the platform
			// default charset.
			String verString = new String(data, offset + 2, len - 2);
			HandlerCanbus.canbusVer(verString);
		}
			break;
		default:
			break;
		}
	}

	private Runnable mCarDisAppId = new Runnable() {
		@Override
		public void run() {
			CarDisAppId();
		}
	};

	/**
	 * Builds frame 0x82 with two data bytes: a source code with an ACC flag in bit 7, and the
	 * volume.
	 */
	private void CarDisAppId() {
		int[] CarBuffer1 = new int[4];
		CarBuffer1[0] = 0x82;
		CarBuffer1[1] = 2;
		// Maps the app id to the car's source code, for example sAppId 2 to 4; any unlisted id
		// sends 8.
		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0;
			break;
		case 2:
			CarBuffer1[2] = 4;
			break;
		case 4:
			CarBuffer1[2] = 1;
			break;
		case 5:
			CarBuffer1[2] = 2;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 3;
			break;
		default:
			CarBuffer1[2] = 8;
			break;
		}
		if (DataMain.sAccOn != 0) {
			CarBuffer1[2] |= 0x80;
		}
		// The MCU-off check runs after the ACC check, so bit 7 is cleared whenever sMcuOn is 0,
		// even with ACC on.
		if (DataMain.sMcuOn == 0) {
			CarBuffer1[2] &= 0x7F;
		}
		// Volume is clamped to 36 and forced to 0 when muted. For example, sVolDst 40 with the
		// countdown running gives 36|0x80 = 0xA4.
		CarBuffer1[3] = DataSound.sVolDst;
		if (DataSound.sVolDst > 36) {
			CarBuffer1[3] = 36;
		}
		if ((DataSound.sMuteSrc == 1) || (DataSound.sVolDst == 0)) {
			CarBuffer1[3] = 0;
		}
		if (Vol_dis_cnt > 0) {
			CarBuffer1[3] |= 0x80;
		}
		ToolkitDev.writeMcu(0xe3, CarBuffer1[0], CarBuffer1[1], CarBuffer1[2], CarBuffer1[3]);
	}

	/**
	 * Frame 0x83 with five data bytes. Only sAppId 1 fills them; for any other source, bytes 2 to
	 * 6 keep Java's zero default. Band 0 or 1 maps to 3, and bands 65536 to 65538 map to 0 to 2.
	 */
	private static void CarDisRadioInfo() {
		int[] CarBuffer1 = new int[7];
		CarBuffer1[0] = 0x83;
		CarBuffer1[1] = 5;
		switch (DataMain.sAppId) {
		case 1:
			int mTemChannel = (DataRadio.sChannel & 0xff);
			switch (DataRadio.sBand) {
			case 0:
			case 1:
				CarBuffer1[2] = 3;
				break;
			case 65536:
				CarBuffer1[2] = 0;
				break;
			case 65537:
				CarBuffer1[2] = 1;
				break;
			case 65538:
				CarBuffer1[2] = 2;
				break;
			}
			// Frequency goes out as two bytes, high byte first. The preset byte is (channel &
			// 0xFF) % 6 + 1, so channel 7 sends 2.
			CarBuffer1[3] = (DataRadio.sFreq >> 8) & 0xff;
			CarBuffer1[4] = (DataRadio.sFreq) & 0xff;
			CarBuffer1[5] = ((mTemChannel) % 6) + 1;
			if (DataRadio.sStereo != 0) {
				CarBuffer1[6] |= 0x80;
			} else {
				CarBuffer1[6] &= 0;
			}
			break;
		}
		ToolkitDev.writeMcu(0xe3, CarBuffer1[0], CarBuffer1[1], CarBuffer1[2], CarBuffer1[3]
				, CarBuffer1[4], CarBuffer1[5], CarBuffer1[6]);
	}

	/**
	 * Only the last two decimal digits are kept: 59 becomes 0x59 and 123 becomes 0x23.
	 */
	public static int HexToBcd(int mValue) {
		int mTem;
		mTem = (mValue % 100 / 10) << 4;
		mTem = mTem | (mValue % 10);
		return mTem;
	}

	/**
	 * Frame 0x84 with seven data bytes: 0xFF, track hundreds, minutes, seconds, mode, 0, track low
	 * digits. Track 215 at 3725 s sends 0x02, 0x02, 0x05, mode, 0, 0x15. Sources other than 4, 8
	 * and 10 leave bytes 3 to 8 at zero.
	 */
	private static void CarDisTrackInfo() {
		int[] CarBuffer1 = new int[9];
		CarBuffer1[0] = 0x84;
		CarBuffer1[1] = 7;
		CarBuffer1[2] = 0xFF;
		switch (DataMain.sAppId) {
		case 4:
			CarBuffer1[3] = HexToBcd(DataDvd.sPlayTrack / 100);
			CarBuffer1[4] = HexToBcd(DataDvd.sPlayTime % 3600 / 60);
			CarBuffer1[5] = HexToBcd(DataDvd.sPlayTime % 60);
			// Random play overrides repeat, giving 0x30; otherwise the repeat state picks the mode
			// byte, and unlisted states leave 0.
			if (DataDvd.sRandom != 0) {
				CarBuffer1[6] = 0x30;
			} else {
				switch (DataDvd.sRepState) {
				case 0:
					CarBuffer1[6] = 0;
					break;
				case 2:
					CarBuffer1[6] = 0x20;
					break;
				case 3:
					CarBuffer1[6] = 0x10;
					break;
				case 4:
					CarBuffer1[6] = 0x60;
					break;
				}
			}
			CarBuffer1[7] = 0;
			CarBuffer1[8] = HexToBcd(DataDvd.sPlayTrack % 100);
			break;
		case 8:
		case 10:
			CarBuffer1[3] = HexToBcd(DataMain.sTrack / 100);
			CarBuffer1[4] = HexToBcd(DataMain.sPlayTime % 3600 / 60);
			CarBuffer1[5] = HexToBcd(DataMain.sPlayTime % 60);
			if (DataMain.sRandomMode == 1) {
				CarBuffer1[6] = 0x30;
			} else {
				switch (DataMain.sRepeatMode) {
				case 0:
					CarBuffer1[6] = 0x20;
					break;
				// Repeat mode 1 leaves the mode byte at its zero default.
				case 1:
					break;
				case 2:
					CarBuffer1[6] = 0x00;
					break;
				case 3:
					CarBuffer1[6] = 0x10;
					break;
				}
			}
			CarBuffer1[7] = 0;
			CarBuffer1[8] = HexToBcd(DataMain.sTrack % 100);
			break;
		}
		ToolkitDev.writeMcu(0xe3, CarBuffer1[0], CarBuffer1[1], CarBuffer1[2], CarBuffer1[3]
				, CarBuffer1[4], CarBuffer1[5], CarBuffer1[6], CarBuffer1[7]
				, CarBuffer1[8]);

	}

	@Override
	public void in() {
		// Declares door data only; air, outside temperature and rotation are reported absent.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		// mCarDisAppId and mCarDisRadio run every second and on their events; mCarDisTrack and
		// mCarDisVol run only on events.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		
		HandlerCanbus.addSecondTick(mCarDisAppId);
		EventMain.NE_APP_ID.addNotify(mCarDisAppId, 1);
		
		EventSound.NE_VOL_SRC.addNotify(mCarDisVol, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVol,1);
		
		HandlerCanbus.addSecondTick(mCarDisRadio);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisRadio, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisRadio, 1);
		
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisTrack, 1);
		EventMain.NE_PLAY_TIME.addNotify(mCarDisTrack, 1);
		EventMain.NE_REPEAT_MODE.addNotify(mCarDisTrack, 1);
		EventMain.NE_RANDOM_MODE.addNotify(mCarDisTrack, 1);
		EventMain.NE_PLAY_STATUS.addNotify(mCarDisTrack, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerCanbus.removeSecondTick(mCarDisAppId);
		EventMain.NE_APP_ID.removeNotify(mCarDisAppId);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVol);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVol);
		HandlerCanbus.removeSecondTick(mCarDisRadio);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisRadio);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisRadio);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisTrack);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisTrack);
		EventMain.NE_REPEAT_MODE.removeNotify(mCarDisTrack);
		EventMain.NE_RANDOM_MODE.removeNotify(mCarDisTrack);
		EventMain.NE_PLAY_STATUS.removeNotify(mCarDisTrack);
	}

	@Override
	public void register(IModuleCallback cb, int what, int arg1) throws RemoteException {
		// For ids 0 to 6 the new callback gets the current DataCanbus value immediately; other ids
		// are ignored.
		if (what >= 0 && what < U_CNT_MAX) {
			int[] ints = new int[1];
			ints[0] = DataCanbus.DATA[what];
			ModuleCallbackList.update(cb, what, ints);
		}

	}

	@Override
	public void cmd(int cmd, int[] ints, float[] flts, String[] strs) throws RemoteException {

	}

	@Override
	public ModuleObject get(int get, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}





	/**
	 * Each volume or mute change restarts the countdown at 4 and adds the one-second tick that
	 * resends frame 0x82.
	 */
	private Runnable mCarDisVol = new Runnable() {
		@Override
		public void run() {
			Vol_dis_cnt = 0x04;
			HandlerAnalysis.add1STick(CONTROL_CAR_DISVOL);
		}
	};
	int Vol_dis_cnt = 0;


	/**
	 * Each tick decrements the count, then resends. Counts 3, 2 and 1 carry the volume flag; at 0
	 * the frame goes out without it and the tick removes itself.
	 */
	private Runnable CONTROL_CAR_DISVOL = new Runnable() {
		@Override
		public void run() {
			Vol_dis_cnt--;
			CarDisAppId();
			if (Vol_dis_cnt <= 0) {
				HandlerAnalysis.remove1STick(CONTROL_CAR_DISVOL);
			}
		}
	};

	/**
	 * Wrapper so the static frame builder can be registered as a tick or notify callback.
	 */
	private Runnable mCarDisRadio = new Runnable() {
		@Override
		public void run() {
			CarDisRadioInfo();
		}
	};

	private Runnable mCarDisTrack = new Runnable() {
		@Override
		public void run() {
			CarDisTrackInfo();
		}
	};


};
