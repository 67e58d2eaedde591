/*
 * Decodes CAN frames for one car family in onHandle, picking the frame type from the byte at
 * start+1. Each type becomes outside temperature, key events, climate values, radar distances or
 * status bits, published through HandlerMain, HandlerAnalysis and HandlerCanbus. in() and out()
 * attach and detach periodic ticks and event notifiers, and in() also sets the CANBUS_INFO flags
 * from DataCanbus.sCanbusId_H. cmd() passes EQ and fader/balance settings to SetCarEqValue and
 * SetCarEqShengChangValue, which write them to the MCU, publish them on codes 98–102 and persist
 * them in mSph. Key handling keeps state across frames in CanKey, TemCanKey and Longtime, and
 * Longtime is shared with the CONTROL_BUTTOM_LONG tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeRzcData;
import module.canbus.analysis.TypeTemperture;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.SharedPreferencesHelper;

public class CAR_0137_RZC3_XiandaiIX35 extends CanbusBase {

	/**
	 * These are indexes into DataCanbus.DATA and the update codes the EQ setters publish;
	 * register() answers only codes below U_CNT_MAX, so any new code must stay under it.
	 */
	public static final int U_CARINFO_EQ_BAL = 102;
	public static final int U_CARINFO_EQ_BASS = 98;
	public static final int U_CARINFO_EQ_FAD = 101;
	public static final int U_CARINFO_EQ_MID = 99;
	public static final int U_CARINFO_EQ_TREB = 100;
	public static final int U_CNT_MAX = 103;
	/**
	 * These fields are static, so the last EQ values are shared by all instances; defaults 10 and
	 * 7 match the defaults read back from mSph.
	 */
	private static int mCarEQBassValue = 10;
	private static int mCarEQMidValue = 10;
	private static int mCarEQTrebValue = 10;
	private static int mCarEQFadValue = 7;
	private static int mCarEQBalValue = 7;
	/**
	 * CanKey keeps the raw key byte of the latest case-2 frame, and 6-byte frames switch on it.
	 */
	int CanKey = 0;

	/**
	 * Each row is {CAN code, key event}; onHandle scans rows in order and stops at the first
	 * match.
	 */
	public CAR_0137_RZC3_XiandaiIX35() {
		// CAN key code -> key event
		KeyCanKeyTable = (new int[][] { new int[] { 16, 29 }, new int[] { 17, 2 }, new int[] { 18, 3 }, new int[] { 19, 4 }, new int[] { 20, 7 }, new int[] { 21, 8 }, new int[] { 22, 18 }, new int[] { 23, 26 },
				new int[] { 24, 0 }, new int[] { 25, 7 }, new int[] { 26, 8 }, new int[] { 27, 21 }, new int[] { 28, 54 }, new int[] { 29, 18 }, new int[] {30, 38 }, new int[] { 31, 3 }, new int[] { 32, 4 }, new int[] { 33, 1 }, new int[] { 34, 16 },
				new int[] {35, 64 }, new int[] { 36, 5 }, new int[] { 37, 29 }, new int[] { 38, 19 }, new int[] { 39, 20 }, new int[] { 40, 13 }, new int[] { 41, 5 }, new int[] { 42, 74 }, new int[] {43, 75 },
				new int[] { 44, 55 }, new int[] { 45, 9 }, new int[] { 46, 6 }, new int[] { 47, 34 }, new int[] { 49, 1 }, new int[] { 50, 58 }, new int[] {51, 18 }, new int[] { 52, 35 }, new int[] {53, 18 },
				new int[] { 54, 53 }, new int[] { 55, 22 }, new int[] {56, 66 }, new int[] { 57, 65 }, new int[] { 58, 78 }, new int[] { 59, 64 }, new int[] {60, 16 }, new int[] { 48, 13 }, new int[] { 132, 7 },
				new int[] {133, 8 } });
	}

	/**
	 * The preference store is named after the class's simple name and is keyed by the CAR_EQ_*
	 * constants.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);
	/**
	 * TemCanKey is the table row of the last nonzero matched key, and 255 means none is pending;
	 * the press and release paths reset it to 255 after use.
	 */
	int TemCanKey;
	int[][] KeyCanKeyTable;

	@Override
	public void onHandle(byte data[], int start, int length) {
		// The byte at start+1 selects the frame type and the payload begins at start+2;
		// data[start] is compared against 5 and 6 to choose the layout.
		switch (data[1 + start]) {
		case 1:
			// Frames of 6 or more bytes carry a second temperature byte at start+3, which is read
			// only when start+2 is 0xFF.
			if (data[start] >= 6) {
				if ((data[start + 2] & 0xff) != 0xFF) {
					// Bit 7 is the sign and the low 7 bits the magnitude, scaled by 10 around
					// 1000: 0x85 gives 1000-50=950, and 0x05 gives 1050.
					int tempFlag = data[start + 2] & 0x80;
					int temperature = data[start + 2] & 0x7F;
					if (tempFlag != 0) {
						temperature = 1000 - temperature * 10;
					} else {
						 temperature = 1000 + temperature * 10;
					}
					HandlerMain.tempOut(temperature);
					break;
				} else {
					if ((data[start + 3] & 0xff) != 0xFF) {
						// This is an unsigned byte with the same scale, e.g. 0x14 gives 1200, ORed
						// with 0x10000000 before tempOut2.
						int temp3 = (data[start + 3] & 0xff)*10 + 1000;	
						HandlerMain.tempOut2(0x10000000 | temp3);						
						break;
				 	}else{
				 		 // When both temperature bytes are 0xFF, tempOut receives 0.
				 		 HandlerMain.tempOut(0);
				 	}
				}
			} else {
				// Short frames skip the 0xFF check, so 0xFF takes the sign path: 1000-127*10 =
				// -270.
				int tempFlag = data[start + 2] & 0x80;
				int temperature = data[start + 2] & 0x7F;
				if (tempFlag != 0) {
					temperature = 1000 - temperature * 10;
				} else {
					 temperature = 1000 + temperature * 10;
				}
				HandlerMain.tempOut(temperature);
				break;
			}
			break;
		case 2:
			if (DataCanbus.isAnalysisByServer()) {
				byte CanKey1 = data[start + 2];
				CanKey = (CanKey1 & 0xff);
				int index;
				// If nothing matches, index ends at the table length and TemCanKey keeps the row
				// from an earlier press; code 0 also leaves TemCanKey alone.
				for (index = 0; index < KeyCanKeyTable.length; index++) {
					if (CanKey == KeyCanKeyTable[index][0]) {
						if (CanKey != 0) {
							TemCanKey = index;
						}
						break;
					}
				}
				// In a 5-byte frame, a nonzero code sends keyEvent 0 then 1 once and sets
				// Longtime, so repeated press frames are ignored until the tick resets Longtime or
				// a zero-code frame arrives.
				if (data[start] == 5) {
					if (((CanKey1 & 0xFF) != 0x00)) {
						if ((TemCanKey >= KeyCanKeyTable.length)|| (TemCanKey == 255)) {
							TemCanKey = 255;
							break;
						}
						if (Longtime == 0) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							Longtime++;
							HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
						}
						TemCanKey = 255;
					} else {
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
					}
				} else if (data[start] == 6) {
					// In a 6-byte frame, byte start+3 is a repeat count: count 3 on code 25 sends
					// keyEvent(7,0) three times and then keyEvent(7,1) once.
					int CanKey2 = (data[start + 3] & 0xFF);
					switch (CanKey) {
					case 25:
					case 132:
						for (int n = 0; n < (CanKey2 & 0xff);n++) {
							HandlerAnalysis.keyEvent(7, 0);
						}
						HandlerAnalysis.keyEvent(7, 1);
						break;
					case 26:
					case 133:
						for (int n = 0; n < (CanKey2 & 0xff);n++) {
							HandlerAnalysis.keyEvent(8, 0);
						}
						HandlerAnalysis.keyEvent(8, 1);
						break;
					case 38:
						for (int n = 0; n < (CanKey2 & 0xff);n++) {
							HandlerAnalysis.keyEvent(31, 0);
						}
						HandlerAnalysis.keyEvent(31, 1);
						break;
					case 39:
						for (int n = 0; n < (CanKey2 & 0xff);n++) {
							HandlerAnalysis.keyEvent(30, 0);
						}
						HandlerAnalysis.keyEvent(30, 1);
						break;
					default:
						// Other codes send the 0 event for the matched row when the count is 1. A
						// count of 0 sends the 1 event for the remembered TemCanKey and then
						// clears it.
						if ((CanKey2 & 0xff) == 1) {
							if (index < KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[index][1],0);
							}
						} else if ((CanKey2 & 0xff) == 0) {
							if (TemCanKey >= KeyCanKeyTable.length|| TemCanKey == 255) {
								TemCanKey = 255;
								break;
							}
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							TemCanKey = 255;
						}
						break;
					}
				}
			}
			break;
		case 3: {
			int tempLeft = (data[0x2 + start] & 255);
			int tempRight = (data[0x3 + start] & 255);
			// When the property is set, the two temperature bytes swap sides.
			if (android.os.SystemProperties.getBoolean("persist.fyt.reversetemp",
					false)) {
				tempLeft = (data[0x3 + start] & 255);
				tempRight = (data[0x2 + start] & 255);
			}
			int value = 0;
			if (tempLeft >= 50 && tempLeft <= 100) {
				value = 1;
			}
			HandlerCanbus.update(37, new int[] { value });
			byte flags = data[0x5 + start];
		
			// Raw 0, 0xFF and 0x1E map to -2, -1 and -3; any other value becomes raw*5+170, so 36
			// gives 350.
			switch(tempLeft)
			{
			case 0:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0xFF:
				
				HandlerCanbus.update(27, new int[] { -1 });
				break;
			case 0x1e:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(27, new int[] {  tempLeft*5+170 });
				break;
			}
			switch(tempRight)
			{
			case 0:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0xFF:
				HandlerCanbus.update(28, new int[] { -1 });
				break;
			case 0x1e:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(28, new int[] {  tempRight*5+170 });
				break;
			}
			
			// The byte is read unsigned and capped at 8, so 0x0C publishes 8.
			value = (data[0x4 + start] & 255);
			if(value > 8)
				value = 8;
			HandlerCanbus.update(21, new int[] { value });
			flags = data[0x5 + start];
			// flags is a signed byte, so flags<0 tests bit 7; the right shifts sign-extend, but &1
			// keeps only the wanted bit.
			HandlerCanbus.update(12, new int[] {flags < 0 ? 1 : 0 });
			HandlerCanbus.update(65, new int[] {flags >> 6 & 1 });
			HandlerCanbus.update(16, new int[] { flags >> 5 & 1 });
			HandlerCanbus.update(20, new int[] { flags >> 4 & 1 });
			HandlerCanbus.update(19, new int[] { flags >> 3 & 1 });
			HandlerCanbus.update(13, new int[] { flags >> 2 & 1 });
			HandlerCanbus.update(14, new int[] { flags >> 1 & 1 });
			HandlerCanbus.update(11, new int[] { flags >> 0 & 1 });
			break;
		}
		case 4:
			if (DataCanbus.isAnalysisByServer()) {
				byte dat0 = data[start + 2];
				byte dat1 = data[start + 3];
				// Each radar byte holds two-bit fields at bits 7-6, 3-2 and 1-0, dat1 feeding the
				// Rl/Rml/Rmr/Rr calls and dat0 the Fl/Fml/Fmr/Fr calls. The middle field feeds
				// both middle outputs with 2 as the second argument, and bits 5-4 are not read.
				int value = TypeRzcData.CarGetRadarDistance((dat1 & 0xC0) >> 6,
						1);
				HandlerMain.radarRl(value);
				value = TypeRzcData.CarGetRadarDistance((dat1 & 0xC) >> 2, 2);
				HandlerMain.radarRml(value);
				HandlerMain.radarRmr(value);
				value = TypeRzcData.CarGetRadarDistance((dat1 & 0x3), 1);
				HandlerMain.radarRr(value);

				value = TypeRzcData.CarGetRadarDistance((dat0 & 0xC0) >> 6, 1);
				HandlerMain.radarFl(value);
				value = TypeRzcData.CarGetRadarDistance((dat0 & 0xC) >> 2, 2);
				HandlerMain.radarFml(value);
				HandlerMain.radarFmr(value);
				value = TypeRzcData.CarGetRadarDistance((dat0 & 0x3), 1);
				HandlerMain.radarFr(value);
			}
			break;
		case 5: {
			// Only bits 0-5 of the byte are read; a nonzero sDriverOnRight swaps bits 0 and 1
			// between codes 1 and 2.
			int state = data[start + 2];
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (state >> 0) & 1 });
				HandlerCanbus.update(2, new int[] { (state >> 1) & 1 });
			} else {
				HandlerCanbus.update(1, new int[] { (state >> 1) & 1 });
				HandlerCanbus.update(2, new int[] { (state >> 0) & 1 });
			}
			HandlerCanbus.update(4, new int[] { (state >> 3) & 1 });
			HandlerCanbus.update(3, new int[] { (state >> 2) & 1 });
			HandlerCanbus.update(5, new int[] { (state >> 4) & 1 });
			HandlerCanbus.update(0, new int[] { (state >> 5) & 1 });
			break;
		}

		case 8:
			if (DataCanbus.sCanbusId == 0x30089)
				TypeTemperture.temperture3(data[start + 2]);
			break;

		case 127:
			if (DataCanbus.sCanbusId == 0x30089)// 确定CAN协议版本
				HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		}
	
	}

	@Override
	public void calcVolDst() {
		// Only high ids 2 and 3 set sVolDst; any other id leaves it unchanged.
		switch (DataCanbus.sCanbusId_H) {
			case 2:      
				DataSound.sVolDst = 36;
				break;
			case 3: 
				DataSound.sVolDst = 36;
				break;
		}
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		// Command 2 reads three ints and command 3 reads two; a null array is skipped, but a
		// shorter one throws ArrayIndexOutOfBoundsException.
		case 2: {
			if (ints != null)
				SetCarEqValue(ints[0], ints[1], ints[2]);
		}
			break;

		case 3: {
			if (ints != null)
				SetCarEqShengChangValue(ints[0], ints[1]);
		}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void in() {
		// Every tick and notifier added here is removed in out(), which also removes setVol2Ic
		// even when it was never added.
		mSph.addTick();
		if (DataCanbus.isAnalysisByServer()) {
			HandlerAnalysis.add1STick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		}
		// 匹配车种
		switch (DataCanbus.sCanbusId_H) {
		// High ids 2 and 3 also push the source volume to the MCU on each NE_VOL_SRC change.
		case 0x02: {
			CANBUS_INFO.mAppShow = (new String[] { "com.valdetra.canbus" });
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistCarVol = 1;
			CANBUS_INFO.mExistCarField = 0;
			CANBUS_INFO.mExistCarEq = 0;
			if (DataCanbus.isAnalysisByServer()){
				EventSound.NE_VOL_SRC.addNotify(setVol2Ic,1);
			}
		}
			break;
		case 0x03: {
			CANBUS_INFO.mAppShow = (new String[] { "com.valdetra.canbus" });
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistCarVol = 0;
			CANBUS_INFO.mExistCarField = 0;
			CANBUS_INFO.mExistCarEq = 0;
			if (DataCanbus.isAnalysisByServer()){
				EventSound.NE_VOL_SRC.addNotify(setVol2Ic,1);
			}
		}
			break;
	default:
	{
		CANBUS_INFO.mAppShow =null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
	}
		break;
		}
		
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Codes outside 0..102 get no reply.
		if (updateCode >= 0 && updateCode < U_CNT_MAX)
			ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
	}

	Runnable setVol2Ic = new Runnable() {

		@Override
		public void run() {
			// The volume sent is capped at 35, so a source volume of 40 is written as 35.
			if (DataSound.sVolSrc <= 35)
				ToolkitDev.writeMcu(0xe3, 0x05, 0x05, DataSound.sVolSrc);
			else
				ToolkitDev.writeMcu(0xe3, 0x05, 0x05, 35);
		}
	};

	/**
	 * Recvflag is the countdown for CONTROL_CAR_ACCON, and mAccOnOff starts it at 7.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 7;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// Starting from 7, the tick does the MCU writes six times (Recvflag 6 down to 1), then
			// on reaching 0 removes itself and resets the counter to 7.
			Recvflag--;
			if (Recvflag > 0) {
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(0xe3, 0x05, 0x04, 0);
					ToolkitDev.writeMcu(0xe3, 0x05, 0xFF, 0x7F);
					switch (DataCanbus.sCanbusId_H) {
						case 2:
						case 3:
							// Restores the saved EQ with defaults 10 and 7 through the setters,
							// which also write to the MCU and republish.
							SetCarEqValue(mSph.get(CAR_EQ_BASS, 10), mSph.get(CAR_EQ_MID, 10), mSph.get(CAR_EQ_TREB, 10));
							SetCarEqShengChangValue(mSph.get(CAR_EQ_FAD, 7), mSph.get(CAR_EQ_BAL, 7));
							break;
					}
				} else if (DataMain.sAccOn == 0)
					ToolkitDev.writeMcu(0xe3, 0x05, 0x04, 0x01);
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 7;
			}
		}
	};

	// ////////////////car eq///////////////////
	private final int CAR_EQ_BASS = 3;
	private final int CAR_EQ_MID = 4;
	private final int CAR_EQ_TREB = 5;
	private final int CAR_EQ_FAD = 6;
	private final int CAR_EQ_BAL = 7;

	/**
	 * Fader and balance go to the MCU in one write; each is published, and written to mSph with a
	 * delay only when it differs from the stored value.
	 */
	private void SetCarEqShengChangValue(int fad, int bal) {
		mCarEQFadValue = fad;
		mCarEQBalValue = bal;
		ToolkitDev.writeMcu(0xe3, 0x06, 0x07, mCarEQFadValue, mCarEQBalValue);
		HandlerCanbus.update(U_CARINFO_EQ_BAL, new int[] { mCarEQBalValue });
		if (mSph.get(CAR_EQ_BAL, 7) != mCarEQBalValue)
			mSph.putDelay(CAR_EQ_BAL, mCarEQBalValue);
		HandlerCanbus.update(U_CARINFO_EQ_FAD, new int[] { mCarEQFadValue });
		if (mSph.get(CAR_EQ_FAD, 7) != mCarEQFadValue)
			mSph.putDelay(CAR_EQ_FAD, mCarEQFadValue);
	}

	/**
	 * Bass, mid and treble follow the same pattern in one MCU write, with stored defaults of 10.
	 */
	private void SetCarEqValue(int bass, int mid, int treb) {
		mCarEQBassValue = bass;
		mCarEQMidValue = mid;
		mCarEQTrebValue = treb;
		ToolkitDev.writeMcu(0xe3, 0x07, 0x08, mCarEQBassValue, mCarEQMidValue, mCarEQTrebValue);
		HandlerCanbus.update(U_CARINFO_EQ_BASS, new int[] { mCarEQBassValue });
		if (mSph.get(CAR_EQ_BASS, 10) != mCarEQBassValue)
			mSph.putDelay(CAR_EQ_BASS, mCarEQBassValue);
		HandlerCanbus.update(U_CARINFO_EQ_MID, new int[] { mCarEQMidValue });
		if (mSph.get(CAR_EQ_MID, 10) != mCarEQMidValue)
			mSph.putDelay(CAR_EQ_MID, mCarEQMidValue);
		HandlerCanbus.update(U_CARINFO_EQ_TREB, new int[] { mCarEQTrebValue });
		if (mSph.get(CAR_EQ_TREB, 10) != mCarEQTrebValue)
			mSph.putDelay(CAR_EQ_TREB, mCarEQTrebValue);
	}

	/**
	 * This runs every second and on radio frequency, app id, play time and track events while in()
	 * is active.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			TypeRzcData.CarDisNormal3();
		}
	};
	private Runnable mCarDisVolume = new Runnable() {

		@Override
		public void run() {
			TypeRzcData.CarDisVolume3();
		}
	};

	@Override
	public void out() {
		mSph.removeTick();
		HandlerAnalysis.remove1STick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
	}
	
	 /**
	  * Longtime counts 100ms ticks after a key press, and onHandle also reads and resets it.
	  */
	 byte Longtime = 0;
    private Runnable CONTROL_BUTTOM_LONG = new Runnable() {

        @Override
        public void run() {
            Longtime++;
            // After a press sets Longtime to 1, five ticks raise it to 6; the tick then removes
            // itself and clears Longtime so the next press frame fires again.
            if (Longtime > 5) {
                HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                Longtime = 0;
            }
        }
    };
}
