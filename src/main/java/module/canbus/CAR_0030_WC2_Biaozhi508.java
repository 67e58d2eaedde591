/*
 * Decodes one vehicle's CAN frames, chosen by the byte after the start offset, into key events,
 * five status flags, knob navigation, temperature and radar distances, and sends clock and
 * language settings back to the MCU. in() registers a per-second clock sender and a language
 * listener, and out() must remove both. onHandle is called once per frame. Steering keys are
 * looked up by CAN value in one of three tables chosen by DataCanbus.sCanbusId. The held key's row
 * index is kept in instance fields from its press frame to its release frame, and knob counters
 * stay in static fields so each frame is compared with the last.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0030_WC2_Biaozhi508 extends CanbusBase {

	/**
	 * Exclusive upper bound on the update codes register() answers, keeping the index into
	 * DataCanbus.DATA in range.
	 */
	public static final int U_CNT_MAX = 98;

	int CanKey;
	/**
	 * Set to 1 when a 0x11 press is sent and counted up by CONTROL_BUTTOM_LONG; a press event is
	 * sent only while it is 0.
	 */
	byte Longtime;
	int CanKey2;
	/**
	 * Row index of the key pressed in a 0x11 frame, kept until the release frame; 0xff means none,
	 * and since 0xff is not below the 39-row table length the release branch then sends nothing.
	 */
	int TemCanKey = 0xff;
	/**
	 * Same role for 0x21 frames; it is set on a matched press and not cleared on release.
	 */
	int TemCanKey2 = 0xff;

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };

		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		// The same Runnable instances are removed in out(), so both calls must keep using these
		// fields.
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start + 1]) {
		case (byte) 0xF0:
			// Version text is every byte after the type byte, decoded with the platform default
			// charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 0x11:
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 4 is the key value; byte 5 is nonzero while the key is held and zero on
				// release.
				CanKey = (int) data[start + 4] & 0xFF;
				byte canKeyHeart = data[start + 5];
				int i;
				// Id 196638 uses KeyCanKeyTable3, 65566 uses KeyCanKeyTable, and any other id uses
				// KeyCanKeyTable2. All three list the same 39 CAN values in the same order, so one
				// row index and one length bound work for each.
				if (DataCanbus.sCanbusId == 196638) {
					for (i = 0; i < KeyCanKeyTable3.length; i++) {
						if (CanKey == KeyCanKeyTable3[i][0]) {
							if (CanKey != 0) {
								TemCanKey = i;
							}
							break;
						}
					}
				} else if (DataCanbus.sCanbusId == 65566) {
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if (CanKey == KeyCanKeyTable[i][0]) {
							if (CanKey != 0) {
								TemCanKey = i;
							}
							break;
						}
					}
				} else {
					for (i = 0; i < KeyCanKeyTable2.length; i++) {
						if (CanKey == KeyCanKeyTable2[i][0]) {
							if (CanKey != 0) {
								TemCanKey = i;
							}
							break;
						}
					}
				}
				// Held: with no match i equals the table length and nothing is sent. For example,
				// 0x01 held matches row 0, sends key code 7 with action 0 and starts the
				// long-press tick; later held frames send nothing until the tick clears Longtime.
				if ((canKeyHeart & 0xFF) != 0) {
					if (i < KeyCanKeyTable.length && Longtime == 0) {
						Longtime++;
						if (DataCanbus.sCanbusId == 196638) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable3[i][1], 0);
						} else if (DataCanbus.sCanbusId == 65566) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						} else {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
						}
						HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
					}
					break;
				} else {
					// Release sends action 1 for the row remembered from the press, whatever this
					// frame's key byte is, then stops the tick and clears Longtime so the next
					// press fires at once.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
						if (DataCanbus.sCanbusId == 196638) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable3[TemCanKey][1], 1);
						} else if (DataCanbus.sCanbusId == 65566) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						} else {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey][1], 1);
						}
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
					}
					// Cleared on every release frame, so a second release frame with no new press
					// sends nothing.
					TemCanKey = 0xff;
				}
			}
			break;
		case 0x21:
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 2 is ORed with 0x80, so only rows from 0x87 on can match; for example, 0x0A
				// becomes 0x8A, row 13, key code 40 in every table.
				CanKey2 = ((int) data[start + 2] & 0xFF) | 0x80;
				byte canKeyHeart2 = data[start + 3];
				int i;
				// Searched in KeyCanKeyTable only, relying on the shared CAN column; the event
				// code still comes from the id's own table.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey2 == KeyCanKeyTable[i][0]) {
						if (CanKey2 != 0) {
							TemCanKey2 = i;
						}
						break;
					}
				}
				// Unlike 0x11, every held frame sends a press, with no long-press counting.
				if ((canKeyHeart2 & 0xFF) != 0) {
					if (i < KeyCanKeyTable.length) {
						if (DataCanbus.sCanbusId == 196638) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable3[i][1], 0);
						} else if (DataCanbus.sCanbusId == 65566) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						} else {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
						}
					}
				} else {
					// Release uses TemCanKey2 from the last matched press; it stays 0xff until a
					// first match, so no release is sent before one.
					if (i <= KeyCanKeyTable.length && TemCanKey2 < KeyCanKeyTable.length) {
						if (DataCanbus.sCanbusId == 196638) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable3[TemCanKey2][1], 1);
						} else if (DataCanbus.sCanbusId == 65566) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
						} else {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
						}
					}
				}
				break;
			}
			break;
		case 0x12:
			// Byte 4 carries five flags in bits 7 to 3; this frame is decoded whether or not
			// isAnalysisByServer is set.
			byte DrvValue1 = data[start + 4];
			// Bits 7 and 6 swap between codes 1 and 2 for a right-side driver; for example, 0x80
			// sets code 1 when sDriverOnRight is 0 and code 2 otherwise.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { DrvValue1 >> 7 & 0x01 });
				HandlerCanbus.update(2, new int[] { DrvValue1 >> 6 & 0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { DrvValue1 >> 6 & 0x01 });
				HandlerCanbus.update(2, new int[] { DrvValue1 >> 7 & 0x01 });
			}
			HandlerCanbus.update(3, new int[] { DrvValue1 >> 5 & 0x01 });
			HandlerCanbus.update(4, new int[] { DrvValue1 >> 4 & 0x01 });
			HandlerCanbus.update(5, new int[] { DrvValue1 >> 3 & 0x01 });
			break;
		case 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				// Bytes 2, 3 with 5, and 6 are rolling counters; each is compared with its last
				// value, giving at most one step per counter per frame.
				Knob_Scan_Vcan(data[start + 2] & 0xFF);
				Knob1_Scan_Vcan((data[start + 3] & 0xFF), (data[start + 5] & 0xFF));
				Knob2_Scan_Vcan(data[start + 6] & 0xFF);
			}
			break;
		case 0x31:
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 13 is passed raw and converted inside TypeWC2_Data.
				int Tempfeng = (data[start + 0xd] & 0xff);
				TypeWC2_Data.CarTemperature(Tempfeng);
			}
			break;
		case 0x41:// 雷达
			if (DataCanbus.isAnalysisByServer()) {
				// Bytes 2 to 5 feed the rear sensors from left to right and bytes 6 to 9 the front
				// ones, each converted to a distance first.
				HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[start + 2] & 0xFF));
				HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[start + 3] & 0xFF));
				HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[start + 4] & 0xFF));
				HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[start + 5] & 0xFF));
				HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(data[start + 6] & 0xFF));
				HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(data[start + 7] & 0xFF));
				HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(data[start + 8] & 0xFF));
				HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(data[start + 9] & 0xFF));
			}
			break;
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	// ###########################################################
	static int knob_right = 0;
	/**
	 * Last counter seen per knob, starting at 0; being static, they are shared by every instance
	 * and survive out() and in().
	 */
	static int knob_left = 0;
	static int knob_steer_right = 0;
	static int knob_middle = 0;

	// Knob counters wrap across 0x80; a wrap is treated as one step in the opposite direction
	static void Knob_Scan_Vcan(int newKnobY) {
		// Crossing from the upper half (0x80 to 0xFF) to the lower half counts as an increase, and
		// the reverse as a decrease, whatever the numeric gap; for example, 0xFF to 0x00 sends
		// Down, while 0x7F to 0x80 sends Up. Otherwise a larger value sends Down and a smaller one
		// Up when sAppId is 1, and Left or Right for other apps.
		if (newKnobY == knob_left) {
			return;
		}
		if ((knob_left >= 0X80) && (knob_left <= 0XFF) && (newKnobY >= 0) && (newKnobY < 0X80)) {
			knob_left = newKnobY;
			if (DataMain.sAppId == 1) {
				HandlerMain.mcuKeyDown();
			} else {
				HandlerMain.mcuKeyLeft();
			}

			return;
		}
		if ((newKnobY >= 0x80) && (newKnobY <= 0XFF) && (knob_left >= 0) && (knob_left < 0X80)) {
			knob_left = newKnobY;
			if (DataMain.sAppId == 1) {
				HandlerMain.mcuKeyUp();
			} else {
				HandlerMain.mcuKeyRight();
			}
			return;
		}
		if (newKnobY > knob_left) {
			knob_left = newKnobY;
			if (DataMain.sAppId == 1) {
				HandlerMain.mcuKeyDown();
			} else {
				HandlerMain.mcuKeyLeft();
			}

		}
		if (newKnobY < knob_left) {
			knob_left = newKnobY;
			if (DataMain.sAppId == 1) {
				HandlerMain.mcuKeyUp();
			} else {
				HandlerMain.mcuKeyRight();
			}
		}
	}

	/**
	 * Y (byte 3) drives volume: an increase or a high-to-low crossing sends VolUp, the opposite
	 * sends VolDown. X (byte 5) steers like Knob_Scan_Vcan. A Y crossing returns before X is read,
	 * so X is handled on a later frame because its stored value is unchanged. X's crossing rule
	 * applies only when Y is unchanged; otherwise X is compared numerically.
	 */
	static void Knob1_Scan_Vcan(int newKnob1Y, int newKnob1X) {
		if ((newKnob1Y == knob_right) && (newKnob1X == knob_steer_right)) {
			return;
		}
		if ((knob_right >= 0X80) && (knob_right <= 0XFF) && (newKnob1Y >= 0) && (newKnob1Y < 0X80)) {
			knob_right = newKnob1Y;
			HandlerMain.mcuKeyVolUp();
			return;
		}
		if ((newKnob1Y >= 0x80) && (newKnob1Y <= 0XFF) && (knob_right >= 0) && (knob_right < 0X80)) {
			knob_right = newKnob1Y;
			HandlerMain.mcuKeyVolDown();
			return;
		}
		if ((newKnob1Y == knob_right) && (newKnob1X != knob_steer_right)) {
			if ((knob_steer_right >= 0X80) && (knob_steer_right <= 0XFF) && (newKnob1X >= 0) && (newKnob1X < 0X80)) {
				knob_steer_right = newKnob1X;
				if (DataMain.sAppId == 1) {
					HandlerMain.mcuKeyDown();
				} else {
					HandlerMain.mcuKeyLeft();
				}
				return;
			}
			if ((newKnob1X >= 0x80) && (newKnob1X <= 0XFF) && (knob_steer_right >= 0) && (knob_steer_right < 0X80)) {
				knob_steer_right = newKnob1X;
				if (DataMain.sAppId == 1) {
					HandlerMain.mcuKeyUp();
				} else {
					HandlerMain.mcuKeyRight();
				}
				return;
			}
		}

		if (newKnob1Y > knob_right) {
			knob_right = newKnob1Y;
			HandlerMain.mcuKeyVolUp();
		}
		if (newKnob1Y < knob_right) {
			knob_right = newKnob1Y;
			HandlerMain.mcuKeyVolDown();
		}

		if (newKnob1X > knob_steer_right) {
			knob_steer_right = newKnob1X;
			if (DataMain.sAppId == 1) {
				HandlerMain.mcuKeyDown();
			} else {
				HandlerMain.mcuKeyLeft();
			}

		}
		if (newKnob1X < knob_steer_right) {
			knob_steer_right = newKnob1X;
			if (DataMain.sAppId == 1) {
				HandlerMain.mcuKeyUp();
			} else {
				HandlerMain.mcuKeyRight();
			}
		}

	}

	/**
	 * Same scheme with reversed directions and no app check: an increase or a high-to-low crossing
	 * sends Right, the opposite sends Left; for example, 0x20 to 0x21 sends Right.
	 */
	static void Knob2_Scan_Vcan(int newKnob2Y) {
		if (newKnob2Y == knob_middle) {
			return;
		}
		if ((knob_middle >= 0X80) && (knob_middle <= 0XFF) && (newKnob2Y >= 0) && (newKnob2Y < 0X80)) {
			knob_middle = newKnob2Y;
			HandlerMain.mcuKeyRight();
			return;
		}
		if ((newKnob2Y >= 0x80) && (newKnob2Y <= 0XFF) && (knob_middle >= 0) && (knob_middle < 0X80)) {
			knob_middle = newKnob2Y;
			HandlerMain.mcuKeyLeft();
			return;
		}
		if (newKnob2Y > knob_middle) {
			knob_middle = newKnob2Y;
			HandlerMain.mcuKeyRight();
		}
		if (newKnob2Y < knob_middle) {
			knob_middle = newKnob2Y;
			HandlerMain.mcuKeyLeft();
		}
	}

	// ###########################################################
	// { CAN key value, key code }
	int[][] KeyCanKeyTable = new int[][] {

			new int[] { 0x01, 7 },
			new int[] { 0x02, 8 },
			new int[] { 0x03, 12 },
			new int[] { 0x0B, 2 },

			new int[] { 0x0F, 29 },
			new int[] { 0x11, 32 },
			new int[] { 0x12, 33 },
			new int[] { 0x13, 1 },
			new int[] { 0x14, 63 },
			new int[] { 0x16, 5 },

			new int[] { 0x87, 25 },
			new int[] { 0x88, 2 },

			new int[] { 0x89, 54 },
			new int[] { 0x8A, 40 },
			new int[] { 0x8B, 41 },
			new int[] { 0x8C, 42 },
			new int[] { 0x8D, 43 },
			new int[] { 0x8E, 44 },

			new int[] { 0x8F, 45 },
			new int[] { 0x91, 12 },
			new int[] { 0x96, 21 },
			new int[] { 0x97, 3 },
			new int[] { 0x98, 4 },
			new int[] { 0x99, 27 },
			new int[] { 0x9A, 28 },
			new int[] { 0xA4, 29 },
			new int[] { 0xA5, 6 },
			new int[] { 0xA7, 55 },
			new int[] { 0xA8, 39 },
			new int[] { 0xA9, 1 },
			new int[] { 0xAA, 24 },
			new int[] { 0xAB, 18 },
			new int[] { 0xAC, 26 },
			new int[] { 0xAD, 5 },
			new int[] { 0xAE, 5 },
			new int[] { 0xAF, 18 },
			new int[] { 0xB1, 54 },
			new int[] { 0xB2, 0 },
			new int[] { 0xB3, 1 },

	};

	/**
	 * Same CAN values as KeyCanKeyTable but different codes at 0x87 and 0x96, and rows from 0xAA
	 * on map to -1, which is passed to keyEvent unchanged.
	 */
	int[][] KeyCanKeyTable2 = new int[][] {

			new int[] { 0x01, 7 },
			new int[] { 0x02, 8 },
			new int[] { 0x03, 12 },
			new int[] { 0x0B, 2 },

			new int[] { 0x0F, 29 },
			new int[] { 0x11, 32 },
			new int[] { 0x12, 33 },
			new int[] { 0x13, 1 },
			new int[] { 0x14, 63 },
			new int[] { 0x16, 5 },

			new int[] { 0x87, 21 },
			new int[] { 0x88, 2 },

			new int[] { 0x89, 54 },
			new int[] { 0x8A, 40 },
			new int[] { 0x8B, 41 },
			new int[] { 0x8C, 42 },
			new int[] { 0x8D, 43 },
			new int[] { 0x8E, 44 },

			new int[] { 0x8F, 45 },
			new int[] { 0x91, 12 },
			new int[] { 0x96, 5 },
			new int[] { 0x97, 3 },
			new int[] { 0x98, 4 },
			new int[] { 0x99, 27 },
			new int[] { 0x9A, 28 },
			new int[] { 0xA4, 29 },
			new int[] { 0xA5, 6 },
			new int[] { 0xA7, 55 },
			new int[] { 0xA8, 39 },
			new int[] { 0xA9, 1 },
			new int[] { 0xAA, -1 },
			new int[] { 0xAB, -1 },
			new int[] { 0xAC, -1 },
			new int[] { 0xAD, -1 },
			new int[] { 0xAE, -1 },
			new int[] { 0xAF, -1 },
			new int[] { 0xB1, -1 },
			new int[] { 0xB2, -1 },
			new int[] { 0xB3, -1 },

	};
	
	/**
	 * Used for id 196638; matches KeyCanKeyTable2 except at rows 0x88, 0x89, 0xA7, 0xA8 and 0xA9.
	 */
	int[][] KeyCanKeyTable3 = new int[][] {

			new int[] { 0x01, 7 },
			new int[] { 0x02, 8 },
			new int[] { 0x03, 12 },
			new int[] { 0x0B, 2 },

			new int[] { 0x0F, 29 },
			new int[] { 0x11, 32 },
			new int[] { 0x12, 33 },
			new int[] { 0x13, 1 },
			new int[] { 0x14, 63 },
			new int[] { 0x16, 5 },

			new int[] { 0x87, 21 },
			new int[] { 0x88, 12 },

			new int[] { 0x89, 71 },
			new int[] { 0x8A, 40 },
			new int[] { 0x8B, 41 },
			new int[] { 0x8C, 42 },
			new int[] { 0x8D, 43 },
			new int[] { 0x8E, 44 },

			new int[] { 0x8F, 45 },
			new int[] { 0x91, 12 },
			new int[] { 0x96, 5 },
			new int[] { 0x97, 3 },
			new int[] { 0x98, 4 },
			new int[] { 0x99, 27 },
			new int[] { 0x9A, 28 },
			new int[] { 0xA4, 29 },
			new int[] { 0xA5, 6 },
			new int[] { 0xA7, 2 },
			new int[] { 0xA8, 1 },
			new int[] { 0xA9, 72 },
			new int[] { 0xAA, -1 },
			new int[] { 0xAB, -1 },
			new int[] { 0xAC, -1 },
			new int[] { 0xAD, -1 },
			new int[] { 0xAE, -1 },
			new int[] { 0xAF, -1 },
			new int[] { 0xB1, -1 },
			new int[] { 0xB2, -1 },
			new int[] { 0xB3, -1 },

	};

	/**
	 * While a 0x11 key is held, Longtime goes from 1 to 6 over five ticks; the runnable then
	 * removes itself and resets Longtime to 0, so the next held frame sends another press.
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

	private Runnable mLanguage = new Runnable() {

		@Override
		public void run() {
			// Runs on each NE_LANGUAGE notification and sends the current language to the MCU.
			Language_cmd(DataMain.sLanguage);
		}
	};

	/**
	 * The argument is ignored and DataMain.sLanguage is read again: language 0 sends final byte 1,
	 * and any other value sends 2.
	 */
	private void Language_cmd(int language) {
		if (DataMain.sLanguage == 0) {
			ToolkitDev.writeMcu(0xE3, 2, -102, 1, 1);
		} else {
			ToolkitDev.writeMcu(0xE3, 2, -102, 1, 2);
		}
	}

	private Runnable mSendTime = new Runnable() {

		@Override
		public void run() {
			int is24;
			// Runs on each second tick while registered, sending local date, time and the
			// 12/24-hour setting.
			Time mCalendar = new Time(Time.getCurrentTimezone());
			mCalendar.setToNow();
			is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			// Time.month counts from 0, hence the +1; year is sent as its offset from 2000 and
			// hour as 0 to 23, and each byte cast keeps only the low eight bits.
			byte year = (byte) (mCalendar.year - 2000);
			byte month = (byte) (mCalendar.month + 1);
			byte monthDay = (byte) mCalendar.monthDay;
			byte hour = (byte) mCalendar.hour;
			byte minute = (byte) mCalendar.minute;
			// Ten bytes follow -53, matching the length argument: year, month, day, hour, minute,
			// the 24-hour flag, then four zero bytes.
			ToolkitDev.writeMcu(0xE3, 10, -53, year, month, monthDay, hour, minute, is24, 0, 0, 0, 0);
		}
	};
}
