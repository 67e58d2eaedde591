/*
 * Decodes this car's CAN frames into key events, radar distances, 360-view and track calls, and
 * numbered status updates, and answers the host's registration and command calls. onHandle
 * switches on the frame's first byte and reads payload bytes relative to the advanced start index.
 * Key frames, radar frames and 0x26 track frames are skipped unless
 * DataCanbus.isAnalysisByServer() holds; air, light, door, version and error frames are always
 * parsed. Press and release frames share TemCanKey, Longtime and the CONTROL_BUTTOM_LONG tick, and
 * recguij links the two track frame types. register replays DataCanbus.DATA at an update code to a
 * new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0051_LaDa_Vesta_TZY extends CanbusBase {

	// Car info update codes
	public static final int U_LOW_OIL_WARN = 1;
	public static final int U_LOW_BATTERY_WARN = 2;
	public static final int U_LIFE_BELT_WARN = 3;
	public static final int U_CLEAN_FLUIT_WARN = 4;
	public static final int U_HANDLE_BRAKE_WARN = 5;
	public static final int U_RESIDUAL_OIL = 6;
	public static final int U_BATTERY_VOLTAGE = 7;
	public static final int U_DRIVE_MILE = 8;
	public static final int U_PARK = 9;
	public static final int U_RADAR_MUTE = 10;
	public static final int U_CUR_SPEED = 11;
	public static final int U_ENGINE_SPEED = 12;
	public static final int U_OUT_TEMP = 13;
	public static final int U_LOW_BEAM = 14;
	public static final int U_HIGH_BEAM = 15;
	public static final int U_FRONT_FOG_LAMPS = 16;
	public static final int U_REAR_FOG_LAMPS = 17;
	public static final int U_LEFT_TURN = 18;
	public static final int U_RIGHT_TURN = 19;
	public static final int U_WIDTH_LAMP = 20;
	public static final int U_GEARS = 21;
	public static final int U_ERROR_CODE = 22;
	public static final int U_ERROR_CODES = 23;

	// Air / Door update codes
	public static final int U_DOOR_ENGINE = 48;
	public static final int U_DOOR_FL = 49;
	public static final int U_DOOR_FR = 50;
	public static final int U_DOOR_RL = 51;
	public static final int U_DOOR_RR = 52;
	public static final int U_DOOR_BACK = 53;

	public static final int U_AIR_POWER = 25;
	public static final int U_AIR_AC = 28;
	public static final int U_AIR_MAX = 29;
	public static final int U_AIR_CYCLE = 30;
	public static final int U_AIR_DUAL = 31;
	public static final int U_AIR_REAR = 32;
	public static final int U_AIR_BLOW_UP = 33;
	public static final int U_AIR_BLOW_BODY = 34;
	public static final int U_AIR_SHOW = 35;
	public static final int U_AIR_BLOW_FOOT = 36;
	public static final int U_AIR_WIND_LEVEL = 37;
	public static final int U_AIR_TEMP_LEFT = 38;
	public static final int U_AIR_TEMP_RIGHT = 39;
	public static final int U_AIR_AQS = 40;
	public static final int U_AIR_SEAT_HEAT_LEFT = 41;
	public static final int U_AIR_REAR_LOCK = 42;
	public static final int U_AIR_AC_MAX = 43;
	public static final int U_AIR_SEAT_HEAT_RIGHT = 44;
	public static final int U_AIR_TEMP_OUT = 45;

	public static final int U_AIR_AUTO = 46;
	public static final int U_AIR_BIG_WIND_LIGHT = 26;
	public static final int U_AIR_LITTLE_WIND_LIGHT = 27;
	public static final int U_AIR_FRONT = 54;
	public static final int U_AIR_BLOW_MODE = 55;

	public static final int U_DOUBLE_FLASH = 24;

	/**
	 * Each END is one past its group's last code: misc runs 0 to 24, air 25 to 46 and doors 48 to
	 * 53, so U_AIR_FRONT (54) and U_AIR_BLOW_MODE (55) fall outside the air bounds.
	 */
	public static final int U_MISC_BEGIN = U_LOW_OIL_WARN - 1;
	public static final int U_MISC_END = U_DOUBLE_FLASH + 1;

	public static final int U_AIR_BEGIN = U_AIR_POWER;
	public static final int U_AIR_END = U_AIR_AUTO + 1;

	public static final int U_DOOR_BEGIN = U_DOOR_ENGINE;
	public static final int U_DOOR_END = U_DOOR_BACK + 1;

	/**
	 * Shares the value 0 with U_MISC_BEGIN.
	 */
	public static final int U_CUR_OIL_EXPEND = 0;

	/**
	 * Evaluates to 56, two past U_DOOR_END, so register also accepts 54 and 55; codes 1031, 1032
	 * and 1049 sent from onHandle lie above it.
	 */
	public static final int U_CNT_MAX = U_DOOR_END + 2;

	public static final int CHANNEL_CNT_MAX = 100;
	/**
	 * Holds up to 101 codes from frame 0x27; entries past the latest count keep their earlier
	 * values, and the whole array is sent each time.
	 */
	public int[] CHANNEL_ERROR_CODES = new int[CHANNEL_CNT_MAX + 1];
	/**
	 * Index into KeyCanKeyTable of the key whose release is still owed; 0xff means none.
	 */
	int TemCanKey = 0xff;

	// Key state
	int CanKey = 0;
	// [canKeyValue, keyCode]
	int[][] KeyCanKeyTable = {
			{0x01, 7},
			{0x02, 8},
			{0x03, 3},
			{0x04, 4},
			{0x05, 18},
			{0x06, 12},
			{0x07, 2},
			{0x08, 13}
	};

	/**
	 * Set by the first 0x7D/0x08 track frame and never cleared here; from then on 0x26 track
	 * frames are ignored.
	 */
	boolean recguij = false;
	/**
	 * Zero means no press is latched; a press sets it to 1 and blocks further press events until a
	 * release frame or the tick resets it.
	 */
	byte Longtime = 0;

	/**
	 * Runs on each tick registered through add100msTick, counting from 1 after a press up to 6,
	 * then unregisters itself and resets to 0. A press frame still repeating after five ticks
	 * therefore yields a new press event.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		@Override
		public void run() {
			Longtime++;
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// Reads the command byte and advances start, so every payload offset below counts from the
		// byte after it.
		switch (data[start++]) {
		// ================= keys =================
		case 0x20: {
			if (!DataCanbus.isAnalysisByServer()) {
				break;
			}
			// byte3 is the CAN key value, and byte4 is the state: 1 for pressed, 0 for released.
			byte byte3 = data[start + 2];
			byte byte4 = data[start + 3];
			CanKey = 0xFF & byte3;
			// i ends at KeyCanKeyTable.length when the key is not listed, and the press paths
			// check for that before indexing. Example: key 0x03 stops at i = 2 and maps to key
			// code 3.
			int i = 0;
			for (; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					// A listed key is stored in TemCanKey on press and release frames alike; an
					// unlisted key byte leaves the earlier index in place.
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			switch (CanKey) {
			case 0x05:
				// Key 0x05 first sends a press and release chosen by phone state, then the press
				// of its own mapped code 18, which stays held until a release frame.
				if ((0xff & byte4) == 1 && Longtime == 0) {
					Longtime++;
					// Phone states 3 and 5 send 0x1A; state 4 and all other states send 0x12.
					switch (DataBt.sPhoneState) {
					case 3:
					case 5:
						HandlerAnalysis.keyEvent(0x1A, 0);
						HandlerAnalysis.keyEvent(0x1A, 1);
						break;
					case 4:
						HandlerAnalysis.keyEvent(0x12, 0);
						HandlerAnalysis.keyEvent(0x12, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(0x12, 0);
						HandlerAnalysis.keyEvent(0x12, 1);
						break;
					}
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
				} else if ((0xff & byte4) == 0) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
					}
					TemCanKey = 0xff;
				}
				break;
			case 0x06:
				// Key 0x06 acts on press only, sending an immediate press and release; the code
				// depends on the high byte of the CAN bus id, and no tick is started.
				if ((0xff & byte4) == 1) {
					if (DataCanbus.sCanbusId_H == 0x21) {
						HandlerAnalysis.keyEvent(0x0D, 0);
						HandlerAnalysis.keyEvent(0x0D, 1);
					} else {
						HandlerAnalysis.keyEvent(0x0C, 0);
						HandlerAnalysis.keyEvent(0x0C, 1);
					}
				}
				break;
			default:
				// Other keys send a press only when they are listed and no press is latched, then
				// start the tick that re-arms Longtime.
				if ((0xff & byte4) == 1) {
					if (i < KeyCanKeyTable.length && Longtime == 0) {
						Longtime++;
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
					}
				} else if ((0xff & byte4) == 0) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
					}
					TemCanKey = 0xff;
				}
				break;
			}
			break;
		}
		// ================= radar rear =================
		case 0x22:
			if (!DataCanbus.isAnalysisByServer()) {
				break;
			}
			// Bytes +2 to +5 are the rear left, middle-left, middle-right and right sensors, each
			// converted by CarGetRadarDistance9.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 2]));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 3]));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 4]));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 5]));
			break;
		// ================= radar front =================
		case 0x23: {
			if (!DataCanbus.isAnalysisByServer()) {
				break;
			}
			int fl = 0xff & data[start + 2];
			int fml = 0xff & data[start + 3];
			int fmr = 0xff & data[start + 4];
			int fr = 0xff & data[start + 5];
			// When all four front readings are zero, the radar is reported off. Otherwise it is
			// switched on only if a reading differs from the previous frame and
			// DataMain.sHostBackcar is 0, with radarnum set to 4 and CONTROL_CAR_RADAR added
			// through add1STick.
			if (fl == 0 && fml == 0 && fmr == 0 && fr == 0) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml || Type1Xp1Data.RadarFmr != fmr
					|| Type1Xp1Data.RadarFr != fr) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The readings are stored in every case, so an unchanged frame does not retrigger the
			// radar.
			Type1Xp1Data.RadarFl = fl;
			Type1Xp1Data.RadarFml = fml;
			Type1Xp1Data.RadarFmr = fmr;
			Type1Xp1Data.RadarFr = fr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 2]));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 3]));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 4]));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance9(0xff & data[start + 5]));
			break;
		}
		// ================= 360 view / speed / track =================
		case 0x7D:
			// Byte +2 selects 360-view lamps, speed or track; other sub-commands are ignored.
			switch (data[start + 2] & 0xFF) {
			case 0x01:
				// Bits 3 and 4 of byte +3 go to one of two 360-view handlers, chosen by
				// persist.fyt.leftrightlighttype (default 0).
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View((data[start + 3] >> 3) & 0x01, (data[start + 3] >> 4) & 0x01,
							0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3) & 0x01,
							(data[start + 3] >> 4) & 0x01, 0);
				}
				break;
			case 0x03: {
				// Reads a little-endian 16-bit value, low byte at +3, and divides it by 100 with
				// truncation. Example: +3 = 0x10 and +4 = 0x27 give 10000, so speedValue is 100.
				int speedValue = (data[start + 4] << 8 & 0xFF00 | data[start + 3] & 0xFF) / 100;
				HandlerCanbus.update(1031, new int[] { speedValue });
				// The same speed also goes to the registered callbacks as code 1049, preceded by
				// 1.
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 1, speedValue }, null, null);
				break;
			}
			case 0x08: {
				byte byte1 = data[start + 3];
				byte byte2 = data[start + 4];
				// Passes the raw signed bytes with flag true, while frame 0x26 passes them masked
				// to 0..255 with false.
				HandlerCanbus.HandguijNew(byte1, byte2, true, 540);
				recguij = true;
				break;
			}
			}
			break;
		// ================= air conditioner =================
		case 0x21:
			// These three CAN bus ids use the packed layout below; every other id uses the
			// one-bit-per-flag layout in the else branch.
			if ((DataCanbus.sCanbusId == 0x00030033) || (DataCanbus.sCanbusId == 0x00070033
					|| (DataCanbus.sCanbusId == 0x00040033))) { // extended layout
				int bits = 0xff & data[start + 2];
				int body = 0;
				int win = 0;
				int foot = 0;
				// The top three bits of byte +2 give a blow mode, which maps to window, body and
				// foot flags. Example: 0x40 gives mode 2, so body and foot are 1. Modes 0, 6 and 7
				// clear all three, and the raw mode is also sent as U_AIR_BLOW_MODE.
				switch (bits >> 5 & 0x7) {
				case 1:
					body = 1;
					break;
				case 2:
					body = 1;
					foot = 1;
					break;
				case 3:
					foot = 1;
					break;
				case 4:
					win = 1;
					foot = 1;
					break;
				case 5:
					win = 1;
					break;
				default:
					break;
				}
				HandlerCanbus.update(U_AIR_BLOW_UP, new int[] { win });
				HandlerCanbus.update(U_AIR_BLOW_BODY, new int[] { body });
				HandlerCanbus.update(U_AIR_BLOW_FOOT, new int[] { foot });
				HandlerCanbus.update(U_AIR_BLOW_MODE, new int[] { bits >> 5 & 0x7 });
				HandlerCanbus.update(U_AIR_AUTO, new int[] { bits >> 4 & 0x01 });

				// Bit 3 reports outside air and bit 2 reports circulation; with both clear,
				// U_AIR_CYCLE is not updated and keeps its last value.
				if ((bits >> 3 & 0x01) == 1) {
					HandlerCanbus.update(U_AIR_CYCLE, new int[] { 0 });// out
				} else {
					if ((bits >> 2 & 0x01) == 1) {
						HandlerCanbus.update(U_AIR_CYCLE, new int[] { 1 });// circulation
					}
				}

				HandlerCanbus.update(U_AIR_AC, new int[] { bits >> 1 & 0x01 });

				// Bit 0 is inverted: 1 reports power off.
				if ((bits >> 0 & 0x01) == 1) {
					HandlerCanbus.update(U_AIR_POWER, new int[] { 0 });// close
				} else {
					HandlerCanbus.update(U_AIR_POWER, new int[] { 1 });// open
				}

				// The high nibble of byte +3 is the fan level 0..15; bits 3 to 0 are max, front,
				// rear and dual.
				bits = 0xff & data[start + 3];
				HandlerCanbus.update(U_AIR_WIND_LEVEL,
						new int[] { (bits >> 4) & 0xF });
				HandlerCanbus.update(U_AIR_MAX, new int[] { bits >> 3 & 0x01 });
				HandlerCanbus.update(U_AIR_FRONT, new int[] { bits >> 2 & 0x01 });
				HandlerCanbus.update(U_AIR_REAR, new int[] { bits >> 1 & 0x01 });
				HandlerCanbus.update(U_AIR_DUAL, new int[] { bits >> 0 & 0x01 });
				// Bytes +4 and +5 pack a 6-bit temperature in bits 7..2 and a seat heat level 0..3
				// in bits 1..0, and the masks remove sign extension. Example: 0xA6 gives
				// temperature 41 and seat heat 2. The property swaps only the temperatures.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					HandlerCanbus.update(U_AIR_TEMP_LEFT,
							new int[] { data[start + 5] >> 2 & 0x3F });
					HandlerCanbus.update(U_AIR_TEMP_RIGHT,
							new int[] { data[start + 4] >> 2 & 0x3F });
				} else {
					HandlerCanbus.update(U_AIR_TEMP_LEFT,
							new int[] { data[start + 4] >> 2 & 0x3F });
					HandlerCanbus.update(U_AIR_TEMP_RIGHT,
							new int[] { data[start + 5] >> 2 & 0x3F });
				}
				HandlerCanbus.update(U_AIR_SEAT_HEAT_LEFT,
						new int[] { data[start + 4] >> 0 & 0x03 });

				HandlerCanbus.update(U_AIR_SEAT_HEAT_RIGHT,
						new int[] { data[start + 5] >> 0 & 0x03 });

			} else {
			// Byte +2 has one flag per bit, from power in bit 7 down to rear in bit 0; each shift
			// is masked to one bit, so the byte's sign does not matter.
			byte bits = data[start + 2];
			HandlerCanbus.update(U_AIR_POWER, new int[] { bits >>7 & 0x01 });
			HandlerCanbus.update(U_AIR_AC, new int[] { bits >> 6 & 0x01 });
			HandlerCanbus.update(U_AIR_CYCLE, new int[] { bits >> 5 & 0x01 });
			HandlerCanbus.update(U_AIR_BIG_WIND_LIGHT, new int[] { bits >> 4 & 0x01 });
			HandlerCanbus.update(U_AIR_LITTLE_WIND_LIGHT, new int[] { bits >> 3 & 0x01 });
			HandlerCanbus.update(U_AIR_DUAL, new int[] { bits >> 2 & 0x01 });
			HandlerCanbus.update(U_AIR_MAX, new int[] { bits >> 1 & 0x01 });
			HandlerCanbus.update(U_AIR_REAR, new int[] { bits >> 0 & 0x01 });

			// Byte +3 holds the window, body and foot flags in bits 7 to 5 and the fan level in
			// its low nibble.
			bits = data[start + 3];
			HandlerCanbus.update(U_AIR_BLOW_UP, new int[] { bits >> 7 & 0x01 });
			HandlerCanbus.update(U_AIR_BLOW_BODY, new int[] { bits >> 6 & 0x01 });
			HandlerCanbus.update(U_AIR_BLOW_FOOT, new int[] { bits >> 5 & 0x01 });
			HandlerCanbus.update(U_AIR_WIND_LEVEL, new int[] { bits & 0x0f });

			// Temperatures are the unsigned bytes +4 and +5, swapped between sides when
			// persist.fyt.reversetemp is true.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				HandlerCanbus.update(U_AIR_TEMP_LEFT,
						new int[] { data[start + 5] & 0xFF });
				HandlerCanbus.update(U_AIR_TEMP_RIGHT,
						new int[] { data[start + 4] & 0xFF });
			} else {
				HandlerCanbus.update(U_AIR_TEMP_LEFT,
						new int[] { data[start + 4] & 0xFF });
				HandlerCanbus.update(U_AIR_TEMP_RIGHT,
						new int[] { data[start + 5] & 0xFF });
			}
			// Byte +6 holds AQS in bit 7, left seat heat in bits 5..4, rear lock in bit 3, AC max
			// in bit 2 and right seat heat in bits 1..0.
			bits = data[start + 6];
			HandlerCanbus.update(U_AIR_AQS, new int[] { bits >> 7 & 0x01 });
			HandlerCanbus.update(U_AIR_SEAT_HEAT_LEFT, new int[] { bits >> 4 & 0x03 });
			HandlerCanbus.update(U_AIR_REAR_LOCK, new int[] { bits >> 3 & 0x01 });
			HandlerCanbus.update(U_AIR_AC_MAX, new int[] { bits >> 2 & 0x01 });
			HandlerCanbus.update(U_AIR_SEAT_HEAT_RIGHT, new int[] { bits >> 0 & 0x03 });
			}
			break;
		// ================= track, ignored once 0x7D/0x08 has reported it =================
		case 0x26: {
			if (!DataCanbus.isAnalysisByServer()) {
				break;
			}
			byte byte0 = data[start + 2];
			byte byte1 = data[start + 3];

			// Used only while no 0x7D/0x08 track frame has arrived, so the two sources never both
			// drive the track.
			if (!recguij) {
				HandlerCanbus.HandguijNew(data[start + 2] & 0xFF, data[start + 3] & 0xFF, false, 540);
			}
			break;
		}
		// ================= 0x24: light state
		// =================
		case 0x24: {
			// light bits
			byte byte0 = data[start + 3];
			// Byte +3 carries one lamp per bit, from high beam in bit 7 down to double flash in
			// bit 0.
			HandlerCanbus.update(U_HIGH_BEAM, new int[] { byte0 >> 7 & 0x01 });
			HandlerCanbus.update(U_LOW_BEAM, new int[] { byte0 >> 6 & 0x01 });
			HandlerCanbus.update(U_FRONT_FOG_LAMPS, new int[] { byte0 >> 5 & 0x01 });
			HandlerCanbus.update(U_LEFT_TURN, new int[] { byte0 >> 4 & 0x01 });
			HandlerCanbus.update(U_RIGHT_TURN, new int[] { byte0 >> 3 & 0x01 });
			HandlerCanbus.update(U_WIDTH_LAMP, new int[] { byte0 >> 2 & 0x01 });
			HandlerCanbus.update(U_REAR_FOG_LAMPS, new int[] { byte0 >> 1 & 0x01 });
			HandlerCanbus.update(U_DOUBLE_FLASH, new int[] { byte0 >> 0 & 0x01 });
			// U_GEARS
			byte byte1 = data[start + 4];
			// The gear is the low three bits of byte +4, so 0..7.
			HandlerCanbus.update(U_GEARS, new int[] { byte1 >> 0 & 0x07 });
			break;
		}

		// ================= 0x25: park / radar mute
		// =================
		case 0x25: {
			byte byte0 = data[start + 2];
			// Byte +2 holds park in bit 1 and radar mute in bit 0.
			HandlerCanbus.update(U_PARK, new int[] { byte0 >> 1 & 0x01 });
			HandlerCanbus.update(U_RADAR_MUTE, new int[] { byte0 >> 0 & 0x01 });
			break;
		}

		// ================= 0x41: doors, warnings, driving data =================
		case 0x41:
			// The sub-command is compared as a signed byte; only 0x01 to 0x03 are handled.
			switch (data[start + 2]) {
			case 0x01: {
				byte byte0 = data[start + 3];
				HandlerCanbus.update(U_LIFE_BELT_WARN, new int[] { byte0 >> 7 & 0x01 });
				HandlerCanbus.update(U_HANDLE_BRAKE_WARN, new int[] { byte0 >> 5 & 0x01 });
				HandlerCanbus.update(U_DOOR_ENGINE, new int[] { byte0 >> 6 & 0x01 });
				HandlerCanbus.update(U_DOOR_BACK, new int[] { byte0 >> 4 & 0x01 });
				HandlerCanbus.update(U_DOOR_RR, new int[] { byte0 >> 3 & 0x01 });
				HandlerCanbus.update(U_DOOR_RL, new int[] { byte0 >> 2 & 0x01 });
				// Bits 0 and 1 swap between front-left and front-right when
				// DataCanbus.sDriverOnRight is non-zero.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(U_DOOR_FL, new int[] { byte0 >> 0 & 0x01 });
					HandlerCanbus.update(U_DOOR_FR, new int[] { byte0 >> 1 & 0x01 });
				} else {
					HandlerCanbus.update(U_DOOR_FL, new int[] { byte0 >> 1 & 0x01 });
					HandlerCanbus.update(U_DOOR_FR, new int[] { byte0 >> 0 & 0x01 });
				}
				break;
			}
			case 0x03: {
				byte byte1 = data[start + 3];
				HandlerCanbus.update(U_LOW_OIL_WARN, new int[] { byte1 >> 7 & 0x01 });
				HandlerCanbus.update(U_LOW_BATTERY_WARN, new int[] { byte1 >> 6 & 0x01 });
				break;
			}
			case 0x02:
				// These are big-endian 16-bit fields: engine speed at +3/+4 (also sent as 1032),
				// speed at +5/+6, battery voltage at +7/+8 and the unsigned outside temperature at
				// +9/+10.
				HandlerCanbus.update(U_ENGINE_SPEED, new int[] { data[start + 3] << 8 & 0xFF00 | data[start + 4] << 0 & 0xFF });
				HandlerCanbus.update(1032, new int[] { data[start + 3] << 8 & 0xFF00 | data[start + 4] << 0 & 0xFF });
				HandlerCanbus.update(U_CUR_SPEED, new int[] { data[start + 5] << 8 & 0xFF00 | data[start + 6] << 0 & 0xFF });
				HandlerCanbus.update(U_BATTERY_VOLTAGE, new int[] { data[start + 7] << 8 & 0xFF00 | data[start + 8] << 0 & 0xFF });
				HandlerCanbus.update(U_AIR_TEMP_OUT, new int[] { data[start + 9] << 8 & 0xFF00 | data[start + 10] << 0 & 0xFF });
				// Mileage is a big-endian 24-bit value from +11 to +13, so it is at most 16777215.
				HandlerCanbus.update(U_DRIVE_MILE,
						new int[] { data[start + 11] << 16 & 0xFF0000 | data[start + 12] << 8 & 0xFF00 | data[start + 13] << 0 & 0xFF });
				HandlerCanbus.update(U_RESIDUAL_OIL, new int[] { data[start + 14] & 0xFF });
				// Outside temperature as signed value offset by 1000
				if (DataCanbus.isAnalysisByServer())
				{
					byte byte7 = data[start + 9];
					byte byte8 = data[start + 10];
					// Reads +9/+10 as signed 16-bit and adds 1000; the negative branch equals temp
					// - 64536. Example: 0xFFF6 (65526) gives 990, which is -10, and 0x0019 gives
					// 1025.
					int temp = byte7<<8 &0xFF00 | byte8 & 0xFF;
					if((byte7 & 0x80) !=0)
					{
						temp = 1000 -(65535-temp+1);
					}else{
						temp =temp + 1000;
					}
					HandlerMain.tempOut(temp);
				}
				break;
			}
			break;

		// ================= canbus version =================
		case 0x30: {
			// Decodes length - 2 bytes from start + 2 with the platform default charset; a range
			// outside the array throws.
			String Type = new String(data, start + 2, length - 2);
			HandlerCanbus.canbusVer(Type);
			break;
		}

		// ================= 0x27: errors =================
		case 0x27:
			// Error frames are decoded only for CAN bus id 0x00280033.
			if (DataCanbus.sCanbusId == 0x00280033) {
				HandlerCanbus.update(U_ERROR_CODE, new int[] { data[start + 3] & 0xFF });

				// The count in byte +3 is compared signed, so 0x80 or above copies nothing; the
				// loop also stops at 101 entries and at the end of data.
				for (int i = 0; i < data[start + 3] && i < CHANNEL_ERROR_CODES.length
						&& start + 5 + i * 2 < data.length; i++) {
					// Each code is big-endian, read in pairs from +4. Example: count 2 with bytes
					// 01 23 04 56 stores 0x0123 and 0x0456.
					CHANNEL_ERROR_CODES[i] = data[start + 4 + i * 2] << 8 & 0xFF00 | data[start + 5 + i * 2] & 0xFF;
				}
				ModuleCallbackList.update(DataCanbus.MCLS, U_ERROR_CODES, CHANNEL_ERROR_CODES);
			}
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;

	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Only command 6 is handled, by writing a fixed five-value message to the MCU.
		switch (cmdCode) {
		case 6:
			ToolkitDev.writeMcu(0xE3, 0xA7, 2, 0, 4);
			break;
		}
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Replays the current stored value for codes 0..55 to this callback; out-of-range codes
		// get nothing, and update is unused.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No get code is served, so every request returns null.
		return null;
	}
}
