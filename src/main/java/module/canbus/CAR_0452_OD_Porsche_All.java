/*
 * Adapts one car's CAN bus protocol to the head unit. onHandle decodes each incoming frame by its
 * first byte into HandlerCanbus.update slots, radar levels, steering-key events and outside
 * temperature. Runnables registered in in() push the clock, ID3 text and Bluetooth call data back
 * to the MCU through ToolkitDev.writeMcu, and out() takes those registrations down again. The
 * Bluetooth runnable and writeBtState share the phone-state fields, and the radar handling keeps
 * its last readings in Type1Xp1Data. cmd turns app requests, including touch positions, into MCU
 * frames, and register replays a stored DataCanbus.DATA value to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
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
import module.sound.EventSound;

import util.HandlerHelper;
import util.HandlerRemove;
import util.ModuleCallbackList;

public class CAR_0452_OD_Porsche_All extends CanbusBase {
	/**
	 * Exclusive upper bound on the update codes that register will answer; the constants below
	 * fill the slots from 98 to 119.
	 */
	public static final int U_CNT_MAX = 120;
	public static final int U_TIRE_PRESSURE_FL = 98;
	public static final int U_TIRE_PRESSURE_FR = 99;
	public static final int U_TIRE_PRESSURE_RL = 100;
	public static final int U_TIRE_PRESSURE_RR = 101;
	public static final int U_TIRE_UNIT = 102;
	public static final int U_NEWADD_D68_D0 = 103;
	public static final int U_NEWADD_D68_D1 = 104;
	public static final int U_CARSEt_D40_D00 = 105;
	public static final int U_CARSEt_D40_D01 = 106;
	public static final int U_CARSEt_D40_D02 = 107;
	public static final int U_CARSEt_D40_D03 = 108;
	public static final int U_CARSEt_D40_D04 = 109;
	public static final int U_CARSEt_D40_D05 = 110;
	public static final int U_CARSEt_D40_D06 = 111;
	public static final int U_CARSEt_D40_D07 = 112;
	public static final int U_CARSEt_D40_D08 = 113;
	public static final int U_CARSEt_D40_D09 = 114;
	public static final int U_CARSEt_D40_D0A = 115;
	public static final int U_CARSEt_D40_D0B = 116;
	public static final int U_CARSEt_D40_D0C = 117;
	public static final int U_CARSEt_D40_D0D = 118;
	public static final int U_CARSEt_D40_D0E = 119;
	/**
	 * Key code taken from byte 2 of the latest 0x20 frame.
	 */
	int CanKey = 0;
	/**
	 * Row index into KeyCanKeyTable of the last pressed key, kept so that its release can be sent;
	 * 255 means no key is held.
	 */
	int TemCanKey = 255;
	/**
	 * Each row maps a key code from the bus (column 0) to the key code given to
	 * HandlerAnalysis.keyEvent (column 1). No row holds 0, so a frame with key 0 never matches a
	 * row.
	 */
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 },
			{ 5, 18 }, { 6, 12 }, { 7, 2 }, { 8, 13, }, { 9, 26 } };
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal33();
		}
	};
	private Runnable mCarDisVolume = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisVolume13();
		}
	};
	/**
	 * Sends title, artist and album as frames 0x70 to 0x72, and a blank string as 0x73; id3Cmd
	 * cuts the blank string to 10 characters.
	 */
	private Runnable mId3Info = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte) 0x70, DataMain.sId3Title);
			id3Cmd((byte) 0x71, DataMain.sId3Artist);
			id3Cmd((byte) 0x72, DataMain.sId3Album);
			id3Cmd((byte) 0x73, "            ");
		}
	};
	private int mBtPhoneState = -1;
	private boolean mBtLastTalking = false;
	private String mBtPhoneNumber = "";
	/**
	 * Maps DataBt.sPhoneState to a 0..3 state and sends the call state only when that state or the
	 * number has changed. If a new number is null it is stored as "" and causes no send.
	 */
	private Runnable mBtPhoneStateAndNumber = new Runnable() {

		@Override
		public void run() {
			boolean sendCmd = false;
			int hwState = DataBt.sPhoneState;
			boolean talking = hwState == 5 || hwState == 3 || hwState == 4 ? true
					: false;
			int state = 0;
			switch (hwState) {
			case 3:
				state = 2;
				break;
			case 0:
				state = 0;
				break;
			case 1:
			case 2:
			case 6:
				state = 3;
				break;
			case 4:
			case 5:
				state = 1;
				break;
			}
			if (mBtPhoneState != state) {
				mBtPhoneState = state;
				sendCmd = true;
			}

			if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
				mBtPhoneNumber = DataBt.sPhoneNumber;
				if (mBtPhoneNumber == null) {
					mBtPhoneNumber = "";
				} else {
					sendCmd = true;
				}
			}

			if (sendCmd) {
				if (mBtPhoneState != 0) {
					writeBtState();
				}
				// When the talking flag flips, the stored state is reset to 0, so the next
				// notification counts as a change and sends again.
				if (mBtLastTalking != talking) {
					mBtLastTalking = talking;
					mBtPhoneState = 0;
				}
			}
		}

	};

	private final Runnable writeBtPhoneNum = new Runnable() {
		@Override
		public void run() {
			writeBtNum(DataBt.sPhoneNumber);
		}
	};
	/**
	 * Runs on every second tick. The year goes out as an offset from 2000, and the month is
	 * 0-based in Time, hence +1. Bit 7 of the hour byte is set in 12-hour mode: 15:00 in 12-hour
	 * mode gives (1 << 7) | 15 = 143.
	 */
	private Runnable mSendTime = new Runnable() {

		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			int clock24 = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
			ToolkitDev.writeMcu(
					227,
					0xa6,
					7,
					(byte) (t.year - 2000),
					(byte) (t.month + 1),
					(byte) t.monthDay,
					(byte) (((clock24 << 7) | t.hour) & 0xff),
					(byte) t.minute,
					(byte) t.second,
					1);
		}

	};

	@Override
	public void in() {
		// Tells the framework which car features this protocol provides: doors, air and outside
		// temperature, but no rotation.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

		HandlerCanbus.addSecondTick(mSendTime);
		HandlerCanbus.addSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);

		EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
		EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
		EventMain.NE_ID3_TITLE.addNotify(mId3Info, 1);
		EventMain.NE_ID3_ARTIST.addNotify(mId3Info, 1);
		EventMain.NE_PLAY_TRACK.addNotify(mId3Info, 1);
	}

	@Override
	public void out() {
		// Takes down every registration made in in(), and also cancels the CONTROL_CAR_ACCON tick
		// in HandlerAnalysis.
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);

		EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
		EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);
		EventMain.NE_ID3_TITLE.removeNotify(mId3Info);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Info);
		EventMain.NE_PLAY_TRACK.removeNotify(mId3Info);

	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// Each case first checks its own minimum frame length with frameOk. Byte 0 selects the
		// frame type, and the data starts at byte 2.
		if (!frameOk(data, start, length, 1))
			return;
		switch (data[start + 0] & 0xff) {
		case 0x20:
			if (!frameOk(data, start, length, 4))
				break;
			int CKVal = data[start + 2] & 0xff;
			int CKStaus = data[start + 3] & 0xff;
			CanKey = CKVal;
			int i = 0;
			// Leaves i at the matching row, or at KeyCanKeyTable.length when nothing matches.
			// Example: key 3 stops at i = 2, so TemCanKey = 2.
			for (; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			switch (CanKey) {

			// On a press of key 5, a press and a release are both sent at once, chosen by call
			// state: key 26 while the phone is in state 3 or 5, otherwise key 18.
			case 0x05:
				if (CKStaus == 0x01)
					switch (DataBt.sPhoneState) {
					case 3:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					case 4:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					}
				break;

			default:
				// A press (status 1) sends the mapped key with action 0. A release (status 0)
				// sends action 1 for the key stored in TemCanKey, because the release frame may
				// carry key 0. Example: key 3 press gives keyEvent(4, 0), and a later release
				// gives keyEvent(4, 1).
				if (CKStaus == 0x01) {
					if (i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				} else if (CKStaus == 0x00) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					TemCanKey = 255;
				}

				break;
			}
			break;
		case 0x21:
			if (!frameOk(data, start, length, 7))
				break;
			int VehicleStatus0 = data[start + 0x02] & 0xff;
			int VehicleStatus1 = data[start + 0x03] & 0xff;
			int ENGSPEED = data[start + 0x04] & 0xff;
			int Temperature = data[start + 0x05] & 0xff;
			int VehicleStatus2 = data[start + 0x06] & 0xff;
			// Unpacks single status bits into fixed update slots; slot 21 gets the low nibble of
			// byte 3.
			HandlerCanbus.update(10, new int[] { (VehicleStatus0 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (VehicleStatus0 >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (VehicleStatus0 >> 5) & 0x01 });
			HandlerCanbus.update(13, new int[] { (VehicleStatus0 >> 3) & 0x01 });
			HandlerCanbus.update(14, new int[] { (VehicleStatus0 >> 2) & 0x01 });
			HandlerCanbus.update(15, new int[] { (VehicleStatus0 >> 1) & 0x01 });
			HandlerCanbus.update(67, new int[] { (VehicleStatus0 >> 0) & 0x01 });
			HandlerCanbus.update(18, new int[] { (VehicleStatus1 >> 7) & 0x01 });
			HandlerCanbus.update(19, new int[] { (VehicleStatus1 >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (VehicleStatus1 >> 5) & 0x01 });
			HandlerCanbus.update(21, new int[] { VehicleStatus1 & 0x0f });
			// The two temperature bytes may be swapped by a system property
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				ENGSPEED = data[start + 0x05] & 0xff;
				Temperature = data[start + 0x04] & 0xff;
			}
			HandlerCanbus.update(27, new int[] { ENGSPEED });
			HandlerCanbus.update(28, new int[] { Temperature });

			HandlerCanbus.update(65, new int[] { (VehicleStatus2 >> 7) & 0x01 });
			HandlerCanbus.update(16, new int[] { (VehicleStatus2 >> 6) & 0x01 });
			HandlerCanbus.update(53, new int[] { (VehicleStatus2 >> 3) & 0x01 });
			HandlerCanbus.update(37, new int[] { (VehicleStatus2 >> 0) & 0x01 });
			break;
		case 0x22:
			if (!frameOk(data, start, length, 6))
				break;
			// Each reading is scaled to a 0..10 level by multiplying by 10, dividing by its
			// full-scale value and capping at 10. Example: 30 * 10 / 60 = 5 for the first sensor,
			// and 100 * 10 / 165 = 6 for the second.
			int DfSensor = data[start + 0x02] & 0xff;
			int DrSensor = data[start + 0x03] & 0xff;
			int DfmSensor = data[start + 0x04] & 0xff;
			int DrmSensor = data[start + 0x05] & 0xff;

			int FL = DfSensor * 10;
			FL = FL / 60;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarRl(FL);

			FL = DrSensor * 10;
			FL = FL / 165;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarRml(FL);

			FL = DfmSensor * 10;
			FL /= 165;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarRmr(FL);

			FL = DrmSensor * 10;
			FL /= 60;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarRr(FL);
			break;
		case 0x23:
			if (!frameOk(data, start, length, 6))
				break;
			// These stay signed bytes, so the all-clear test and the level scaling further down
			// mask them.
			byte DfSensor1 = data[start + 0x02];
			byte DrSensor1 = data[start + 0x03];
			byte DfmSensor1 = data[start + 0x04];
			byte DrmSensor1 = data[start + 0x05];

			// When every sensor is past its full-scale value, the radar display is turned off.
			// Otherwise, any change from the stored readings shows it, but only while sHostBackcar
			// is 0, and it restarts the CONTROL_CAR_RADAR tick with radarnum 4.
			if ((DfSensor1 & 0xff) > 60 && (DrSensor1 & 0xff) > 120 && (DfmSensor1 & 0xff) > 120
					&& (DrmSensor1 & 0xff) > 60) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != DfSensor1
					|| Type1Xp1Data.RadarFml != DrSensor1
					|| Type1Xp1Data.RadarFmr != DfmSensor1
					|| Type1Xp1Data.RadarFr != DrmSensor1) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The readings are stored after the comparison so that the next frame is compared
			// against this one.
			Type1Xp1Data.RadarFl = DfSensor1;
			Type1Xp1Data.RadarFml = DrSensor1;
			Type1Xp1Data.RadarFmr = DfmSensor1;
			Type1Xp1Data.RadarFr = DrmSensor1;

			FL = (DfSensor1 & 0xff) * 10;
			FL = FL / 60;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarFl(FL);

			FL = (DrSensor1 & 0xff) * 10;
			FL = FL / 120;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarFml(FL);

			FL = (DfmSensor1 & 0xff) * 10;
			FL /= 120;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarFmr(FL);

			FL = (DrmSensor1 & 0xff) * 10;
			FL /= 60;
			if (FL > 10)
				FL = 10;
			HandlerMain.radarFr(FL);
			break;
		case 0x24:
			if (!frameOk(data, start, length, 3))
				break;
			int DirectionIndicator = data[start + 0x02] & 0xff;
			// Bits 6 and 7 go to slots 1 and 2 in swapped order when sDriverOnRight is set.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (DirectionIndicator >> 6) & 0x01 });
				HandlerCanbus.update(2, new int[] { (DirectionIndicator >> 7) & 0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { (DirectionIndicator >> 7) & 0x01 });
				HandlerCanbus.update(2, new int[] { (DirectionIndicator >> 6) & 0x01 });
			}
			HandlerCanbus.update(3, new int[] { (DirectionIndicator >> 4) & 0x01 });
			HandlerCanbus.update(4, new int[] { (DirectionIndicator >> 5) & 0x01 });
			HandlerCanbus.update(5, new int[] { (DirectionIndicator >> 3) & 0x01 });
			HandlerCanbus.update(0, new int[] { (DirectionIndicator >> 2) & 0x01 });
			break;
		case 0x25:
			break;
		case 0x26:
			break;
		case 0x27:
			if (!frameOk(data, start, length, 5))
				break;
			int CNVSEHCODE1 = data[start + 0x02] & 0xff;
			int CNVSEHDATA1 = data[start + 0x03] & 0xff;
			int CNVSEHCODE2 = data[start + 0x04] & 0xff;

			int recieveData = 0;

			int ch = 0;
			int cl = 0;

			// Joins byte 4 (high) and byte 3 (low) into a 16-bit value. The result is offset by
			// 1000, and bit 28 is set when bit 0 of byte 2 is set. Example: 25 gives 1025; 0xFFF6
			// (-10) gives 990, or 0x10000000 | 990 when the flag is set.
			recieveData = ((CNVSEHCODE2 << 8) & 0xFF00) | (CNVSEHDATA1 & 0xFF);

			if ((recieveData & 0x8000) != 0) {
				if ((CNVSEHCODE1 & 0x01) == 1) {
					ch = 65536 - recieveData;
					recieveData = 0x10000000 | (1000 - ch);
				} else {
					// Splitting into tens and units and joining them again gives the same 1000
					// minus the magnitude as the flagged branch.
					cl = 65536 - recieveData;
					ch = cl % 10;
					cl = cl / 10;
					recieveData = 1000 - cl * 10 - ch;
				}

			} else {
				if ((CNVSEHCODE1 & 0x01) == 1) {
					recieveData = 1000 + recieveData;
					recieveData = 0x10000000 | recieveData;
				} else {
					ch = recieveData % 10;
					cl = recieveData / 10;
					recieveData = cl * 10 + 1000 + ch;
				}
			}
			HandlerMain.tempOut2(recieveData);
			break;
		case 0x29:
			if (!frameOk(data, start, length, 4))
				break;
			HandlerCanbus.HandguijNew(data[start + 0x2], data[start + 0x3],
					true, 19918);
			break;
		case 0x30:
			if (!frameOk(data, start, length, 2))
				break;
			// Reads everything after the two header bytes as text, using the platform default
			// charset.
			String ver = new String(data, start + 0x2, length - 0x2);
			HandlerCanbus.canbusVer(ver);
			break;
		case 0x40:
			if (!frameOk(data, start, length, 4))
				break;
			// Byte 2 selects the setting. Items 0 and 2 are 24-bit big-endian values from bytes
			// 3..5; items 1, 3 and 4 are 16-bit values from bytes 3..4; the rest are byte 3 alone.
			// Example: bytes 01 02 03 for item 0 give 0x010203 = 66051.
			switch (data[start + 2] & 0xff) {
			case 0x00:
					if (!frameOk(data, start, length, 6))
						break;
					HandlerCanbus
							.update(U_CARSEt_D40_D00,
									new int[] { ((data[start + 0x3]<<16)&0xff0000 | (data[start + 0x4]<<8)&0xff00 | data[start + 0x5]&0xff) });
				
				break;
			case 0x01:
					if (!frameOk(data, start, length, 5))
						break;
					HandlerCanbus
							.update(U_CARSEt_D40_D01,
									new int[] { ((data[start + 0x3]<<8)&0xff00 | data[start + 0x4]&0xff) });
				
				break;
			case 0x02:
					if (!frameOk(data, start, length, 6))
						break;
					HandlerCanbus
							.update(U_CARSEt_D40_D02,
									new int[] { ((data[start + 0x3]<<16)&0xff0000 | (data[start + 0x4]<<8)&0xff00 | data[start + 0x5] &0xff) });
				
				break;
			case 0x03:
					if (!frameOk(data, start, length, 5))
						break;
					HandlerCanbus
							.update(U_CARSEt_D40_D03,
									new int[] { ((data[start + 0x3]<<8)&0xff00 | data[start + 0x4]&0xff ) });
				
				break;
			case 0x04:
					if (!frameOk(data, start, length, 5))
						break;
					HandlerCanbus
							.update(U_CARSEt_D40_D04,
									new int[] { ((data[start + 0x3]<<8)&0xff00 | data[start + 0x4]&0xff) });
				
				break;
			// Byte 3 is covered by the outer frameOk check of 4 bytes.
			case 0x05:
					HandlerCanbus.update(U_CARSEt_D40_D05,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x06:
					HandlerCanbus.update(U_CARSEt_D40_D06,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x07:
					HandlerCanbus.update(U_CARSEt_D40_D07,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x08:
					HandlerCanbus.update(U_CARSEt_D40_D08,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x09:
					HandlerCanbus.update(U_CARSEt_D40_D09,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x0A:
					HandlerCanbus.update(U_CARSEt_D40_D0A,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x0B:
					HandlerCanbus.update(U_CARSEt_D40_D0B,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x0C:
					HandlerCanbus.update(U_CARSEt_D40_D0C,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x0D:
					HandlerCanbus.update(U_CARSEt_D40_D0D,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			case 0x0E:
					HandlerCanbus.update(U_CARSEt_D40_D0E,
									new int[] { (data[start + 0x3] & 0xff) });
				
				break;
			default:
				break;
			}
			break;
		case 102:
			if (!frameOk(data, start, length, 8))
				break;
			// Pressures are passed as unsigned bytes, so raw 200 arrives as 200. The unit is
			// also masked, to its low 2 bits.
			int rr = data[start + 0x6] & 0xff;
			int rl = data[start + 0x5] & 0xff;
			int fr = data[start + 0x4] & 0xff;
			int fl = data[start + 0x3] & 0xff;
			int tireUnit = data[start + 0x7] & 0xff;
			HandlerCanbus.update(U_TIRE_PRESSURE_FL, new int[] { fl });
			HandlerCanbus.update(U_TIRE_PRESSURE_FR, new int[] { fr });
			HandlerCanbus.update(U_TIRE_PRESSURE_RL, new int[] { rl });
			HandlerCanbus.update(U_TIRE_PRESSURE_RR, new int[] { rr });
			HandlerCanbus.update(U_TIRE_UNIT, new int[] { tireUnit & 0x03 });
			break;
		// Frame 0x68 passes bytes 2 and 3 through unchanged.
		case 104: 
			if (!frameOk(data, start, length, 4))
				break;
			int d0 = data[start + 0x2] & 0xff;
			int d1 = data[start + 0x3] & 0xff;
			HandlerCanbus.update(U_NEWADD_D68_D0, new int[] { d0 });
			HandlerCanbus.update(U_NEWADD_D68_D1, new int[] { d1 });
			break;
		case 0x7D:
			if (!frameOk(data, start, length, 4))
				break;
			switch (data[start + 2] & 0xff) {
			case 0x01:
						// Bits 3 and 4 of byte 3 go to the 360-view handler. The whole byte is
						// also sent to callbacks under code 1049, tagged 0x0b.
						Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
								(data[start+3]>>3)&0x01,
								(data[start+3]>>4)&0x01,
								0);
					ModuleCallbackList
							.update(DataCanbus.MCLS,
									1049,
									new int[] { 0x0b,
											(data[start + 3] & 0xff) }, null,
									null);
				break;
			default:
				break;
			}
	
		default:
			break;
		}
	}

	/**
	 * need counts bytes from start. The frame must claim at least that many bytes, and they must
	 * really fit in the array.
	 */
	private static boolean frameOk(byte[] data, int start, int length, int need) {
		return data != null && start >= 0 && length >= need
				&& start + need <= data.length;
	}

	/**
	 * Sends at most 10 characters, each as two big-endian bytes, behind a 4-byte header whose
	 * third byte is the payload length plus 1. Example: "Hi" gives an 8-int frame with byte 2 = 5.
	 * Null is sent as an empty payload.
	 */
	private void id3Cmd(byte id3Cmd, String hfStr) {

		if (hfStr == null) {
			hfStr = "";
		}
		int maxHf = 10;
		int hfLen = hfStr.length() > maxHf ? maxHf : hfStr.length();
		int[] hfCmd1 = new int[hfLen * 2 + 4];

		hfCmd1[0] = 0xe3;
		hfCmd1[1] = id3Cmd;
		hfCmd1[2] = hfLen * 2 + 1;
		hfCmd1[3] = 0x10;
		for (int i = 0; i < hfLen; i++) {
			int hfCode = hfStr.codePointAt(i);
			hfCmd1[4 + (i << 1)] = (hfCode >> 8) & 0xff;
			hfCmd1[5 + (i << 1)] = hfCode & 0xff;
		}
		ToolkitDev.writeMcu(hfCmd1);
	}

	private void writeBtState() {
		// Byte 4 holds the call-state code for the current phone state; unlisted states leave it
		// 0.
		int[] cmd = { (byte) 0xe3, (byte) 0xc5, 0x02, 0, 0 };
		switch (DataBt.sPhoneState) {
		case 4:
			cmd[4] = 0x11;
			break;
		case 3:
			cmd[4] = 0x12;
			break;
		case 5:
			cmd[4] = 0x14;
			break;
		case 0:
			cmd[4] = 0x00;
			break;
		case 1:
		case 2:
		case 6:
			cmd[4] = 0x10;
			break;
		default:
			break;
		}

		ToolkitDev.writeMcu(cmd);
		// In any state other than 0, the number is sent 1200 ms later. A pending send is removed
		// first, so that only one stays queued.
		if (DataBt.sPhoneState != 0) {
			HandlerHelper.removeCallbacks(HandlerRemove.getInstance(),
					writeBtPhoneNum);
			HandlerHelper.postDelayed(HandlerRemove.getInstance(),
					writeBtPhoneNum, 1200);
		}
	}

	/**
	 * Each char is cut to one byte, and the length byte counts the two sub-header bytes too.
	 * Example: "123" gives an 8-int frame with byte 2 = 5.
	 */
	private void writeBtNum(String num) {

		if (num == null)
			return;
		char[] sh = num.toCharArray();
		int[] cmd = new int[sh.length + 5];
		cmd[0] = (byte) 0xe3;
		cmd[1] = (byte) 0xca;
		cmd[2] = (byte) (sh.length + 2);
		cmd[3] = 0x03;
		cmd[4] = 0x01;
		for (int i = 0; i < num.length(); i++) {
			cmd[5 + i] = (byte) sh[i];
		}
		ToolkitDev.writeMcu(cmd);
	}

	@Override
	public void cmd(int CmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (CmdCode) {

		case 0:{
			// Codes 0 and 1 forward two caller values as one two-byte payload and are ignored when
			// fewer than two are given.
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, (byte) ints[0],(byte) ints[1]);
			}
		}break;
		case 1: {
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, 0x90, 0x02, (byte) ints[0],(byte) ints[1]);
			}
		}break;
		case 0x0405:{
			if (ints == null || ints.length < 3 || !intsOk(ints, 2))
				break;
			// Scales a screen position to a 1024x600 grid. Example: on a 1280x720 screen, (640,
			// 360) becomes (512, 300). ints[0] of 0 sends a trailing 1, ints[0] of 1 sends a
			// trailing 0, and any other value sends nothing.
			int x = (ints[1] * 1024) / ObjApp.getWidth();
			int y = (ints[2] * 600) / ObjApp.getHeight();
			if (ints[0] == 0) 
				ToolkitDev.writeMcu(0xe3, 0xcb, 0x05, x >> 8, x & 0xff, y >> 8, y & 0xff, 1);
			else if (ints[0] == 1)
			ToolkitDev.writeMcu(0xe3, 0xcb, 0x05, x >> 8, x & 0xff, y >> 8, y & 0xff, 0);
		}break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int GetCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int UpdateCode, int RegCode)
			throws RemoteException {
		// All named codes fall through to default, so any code from 0 to 119 gets its current DATA
		// value at once; codes outside that range get nothing.
		switch (UpdateCode) {
		case U_TIRE_PRESSURE_FL:
		case U_TIRE_PRESSURE_FR:
		case U_TIRE_PRESSURE_RL:
		case U_TIRE_PRESSURE_RR:
		case U_TIRE_UNIT:
		case U_NEWADD_D68_D0:
		case U_NEWADD_D68_D1:
		case U_CARSEt_D40_D00:
		case U_CARSEt_D40_D01:
		case U_CARSEt_D40_D02:
		case U_CARSEt_D40_D03:
		case U_CARSEt_D40_D04:
		case U_CARSEt_D40_D05:
		case U_CARSEt_D40_D06:
		case U_CARSEt_D40_D07:
		case U_CARSEt_D40_D08:
		case U_CARSEt_D40_D09:
		case U_CARSEt_D40_D0A:
		case U_CARSEt_D40_D0B:
		case U_CARSEt_D40_D0C:
		case U_CARSEt_D40_D0D:
		case U_CARSEt_D40_D0E:
		default: {
			if (UpdateCode >= 0 && UpdateCode < U_CNT_MAX) {
				ModuleCallbackList.update(cb, UpdateCode,
						new int[] { DataCanbus.DATA[UpdateCode] });
			}
		}
			break;
		}
	}
}
