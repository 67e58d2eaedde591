/*
 * Decodes frames from a vehicle CAN adapter into numbered parameter slots, key events and radar
 * updates, and writes the clock, commands and a stored level setting back to the MCU. parseFrame
 * switches on the first byte of each frame, and for some frame types on a sub-type byte, then
 * forwards the decoded fields through CanbusFactory.sendParam or HandlerMain. onInit queues a
 * time-sync task and hooks the ACC-on event to resetTask, which posts countdownTask; onRelease
 * undoes each of these registrations. setLevel clamps, sends, publishes and persists the level,
 * and is used by both countdownTask and command 1005.
 */
package app.canbus;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.DataCanbus;
import app.canbus2.CanbusState;
import app.canbus2.BusSender;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CanbusHandler11 extends BaseModule {
	/**
	 * Key 1 stores the level written by setLevel and read back by countdownTask, with 0 as the
	 * default.
	 */
	public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	// pairs of { CAN key code, local key code }
	public int[][] codeTable = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 },
			{ 7, 2 }, { 8, 13 }, { 9, 18 }, { 10, 26 },{ 23, 5 }, { 48, 12 } };

	/**
	 * Key code from the most recent frame 32, whether or not it matched a table entry.
	 */
	public int lastCode = 0;
	/**
	 * Row of codeTable for the key currently held, or 255 when none is held; a press sets it and a
	 * release uses it and then clears it.
	 */
	public int tableIndex = 255;
	/**
	 * Static, so every instance shares the last clamped level, always 0 to 3.
	 */
	public static int level;

	/**
	 * Set by the first 125/8 steering frame; from then on frame 41 no longer sends a steering
	 * angle.
	 */
	public boolean handled = false;

	public final int mode;

	/**
	 * Sends the current local time to the MCU.
	 */
	public Runnable timeSyncTask = new Runnable() {

		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			boolean b = DateFormat.is24HourFormat(App.getInstance());
			// Time.month is zero-based, so it is raised by one, and the year is offset so 2024 is
			// sent as 25; the flag is 0 for 24-hour and 1 for 12-hour display.
			ToolkitDev.writeMcu(227, 137, 6, t.hour, t.minute,
					b ? 0 : 1, t.year - 1999, t.month + 1, t.monthDay);

		}
	};

	/**
	 * Runs on each ACC-on notification, posting countdownTask and resetting the counter to 5.
	 */
	public Runnable resetTask = new Runnable() {

		@Override
		public void run() {
			CanCommands.BusSender.post(countdownTask);
			countdown = 5;
		}
	};

	public int countdown = 0;
	/**
	 * Each run decrements the counter; from 5 it drops to 4, so the ACC state is written and, with
	 * ACC on, the saved level is reapplied. It does not repost itself, so one post gives one run.
	 */
	public Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			if (--countdown > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					setLevel(prefs.get(1, 0));
				}

			} else {
				// Once the counter reaches 0, any pending runs are dropped and the counter is
				// rearmed to 5.
				CanCommands.BusSender.removeCallbacks(countdownTask);
				countdown = 5;
			}
		}
	};

	public CanbusHandler11() {
		mode = 1;
	}

	@Override
	public void onInit() {
		prefs.addTick();
		EventMain.NE_ACC_ON.addNotify(resetTask, 1);
		settings.packageNames = new String[] { "com.valdetra.canbus" };
		settings.airSupported = 1;
		settings.doorSupported = 1;
		settings.radarSupported = 0;
		settings.tireSupported = 0;
		settings.tripSupported = 0;
		settings.cameraSupported = 0;
		settings.steerSupported = 0;
		// The time is queued once at init and is not resent by this class afterwards.
		CanbusFactory.addToQueueJ(timeSyncTask);
	}

	@Override
	public void onRelease() {
		prefs.removeTick();
		EventMain.NE_ACC_ON.removeNotify(resetTask);
		CanCommands.BusSender.removeCallbacks(countdownTask);
		CanbusFactory.removeFromQueueJ(timeSyncTask);
	}

	@Override
	public void register(IModuleCallback bus, int slot, int count) {
		// Only slots 0 to 136 are answered, the range parseFrame writes with sendParam; other
		// slots are ignored.
		if (slot >= 0 && slot < 137) {
			ModuleCallbackList.update(bus, slot, CanBusState.slotValues[slot]);
		}
	}
	
	@Override
	public ModuleObject get(int slot, int[] intValues, float[] floatValues, String[] stringValues) {
		// No slot is served on request; every call returns null.
		return null;
	}
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
		switch (cmdCode) {
		case 0:
			// Commands 0 and 1 need ints with at least two elements, which are forwarded as is;
			// 1005 alone checks for null or empty input.
			ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
			break;
		case 1005:
			if (ints != null && ints.length > 0) {
				setLevel(ints[0]);
			}
			break;
		}
	}

	@Override
	public void parseFrame(byte[] buf, int offset, int length) {
		// buf[offset] is a signed byte matched against the frame type; the payload starts at
		// offset+2.
		switch (buf[offset]) {
		case 125: {
			switch (buf[offset + 2] & 0xFF) {
			case 1:
				// The property picks which 360-view routine receives bits 3 and 4 of byte
				// offset+3.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)
					Type1Xp1Data.CanbusRightAndLeft360View(buf[offset + 3] >> 3 & 0x1,
							buf[offset + 3] >> 4 & 0x1, 0);
				else
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(buf[offset + 3] >> 3 & 0x1,
							buf[offset + 3] >> 4 & 0x1, 0);
				break;
			case 3: {
				// Little-endian 16-bit value: bytes 0x10, 0x27 give 10000, and integer division by
				// 100 gives 100.
				int value = (buf[offset + 3] & 0x00FF)
						| (buf[offset + 4] << 8 & 0xFF00);
				value /= 100;

				CanbusFactory.sendParam(1031, value);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 1, value }, null, null);
			}
				break;
			case 8: {
				// Raw signed bytes are passed here, unlike frame 41, which masks them to 0 to 255.
				CanbusFactory.sendSteerAngleSigned16(buf[offset + 3], buf[offset + 4], true, 540);
				handled = true;
			}
				break;
			}
			break;
		}
		case 32: {
			int code = buf[offset + 2] & 0x000000FF;
			int status = buf[offset + 3] & 0x000000FF;
			lastCode = code;
			int i = 0;
			// If no entry matches, i ends equal to codeTable.length; for code 9 the loop stops at
			// row 6 and sets tableIndex to 6.
			for (i = 0; i < codeTable.length; i++) {
				if (lastCode == codeTable[i][0]) {
					if (lastCode != 0)
						tableIndex = i;
					break;
				}
			}

			// A press (status 1) sends the mapped key with 0, so code 9 sends 18. A release
			// (status 0) sends the remembered row's key with 1 regardless of the code in the
			// release frame. Other status values do nothing.
			if (status == 1) {
				if (i < codeTable.length) {
					CanCommands.BusSender.sendKey(codeTable[i][1], 0);
				}
			} else if (status == 0) {
				if (tableIndex < codeTable.length && tableIndex != 255) {
					CanCommands.BusSender.sendKey(codeTable[tableIndex][1], 1);

				}
				tableIndex = 255;
			}
		}
			break;
		case 48:
			// length counts the two header bytes, so the text is the remaining length-2 bytes,
			// decoded with the default charset.
			CanbusFactory.setInfoText(new String(buf, offset + 2, length - 2));
			break;

		case 33:
			// Single flag bits of byte offset+2 go to separate slots; bit 2 is not read.
			CanbusFactory.sendParam(10, buf[offset + 2] >> 7 & 0x1);
			CanbusFactory.sendParam(11, buf[offset + 2] >> 6 & 0x1);
			CanbusFactory.sendParam(12, buf[offset + 2] >> 5 & 0x1);
			CanbusFactory.sendParam(62, buf[offset + 2] >> 4 & 0x1);
			CanbusFactory.sendParam(13, buf[offset + 2] >> 3 & 0x1);
			CanbusFactory.sendParam(16, buf[offset + 2] >> 1 & 0x1);
			CanbusFactory.sendParam(38, buf[offset + 2] >> 0 & 0x1);

			CanbusFactory.sendParam(18, buf[offset + 3] >> 7 & 0x1);
			CanbusFactory.sendParam(19, buf[offset + 3] >> 6 & 0x1);
			CanbusFactory.sendParam(20, buf[offset + 3] >> 5 & 0x1);
			CanbusFactory.sendParam(21, buf[offset + 3] >> 0 & 0xF);

			CanbusFactory.sendParam(37,
					buf[offset + 6] >> 0 & 0x1);

			// The property swaps which byte is treated as the left and which as the right
			// temperature.
			int valueL = buf[offset + 4] & 0x00FF;
			int valueR = buf[offset + 5] & 0x00FF;
			if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
				valueL = buf[offset + 5] & 0x00FF;
				valueR = buf[offset + 4] & 0x00FF;
			}

			// 0 maps to -2 and 255 to -3. Other values are scaled by 10 when slotValues[37] is 1
			// and by 5 otherwise, so a raw 44 becomes 440 or 220.
			switch (valueL) {
				case 0:
					CanbusFactory.sendParam(27, -2);
					break;
				case 255:
					CanbusFactory.sendParam(27, -3);
					break;
				default:
					if (CanBusState.slotValues[37] == 1)
						CanbusFactory.sendParam(27, (valueL) * 10);
					else
						CanbusFactory.sendParam(27, (valueL) * 5);
					break;
			}
			switch (valueR) {
				case 0:
					CanbusFactory.sendParam(28, -2);
					break;
				case 255:
					CanbusFactory.sendParam(28, -3);
					break;
				default:
					if (CanBusState.slotValues[37] == 1)
						CanbusFactory.sendParam(28, valueR * 10);
					else
						CanbusFactory.sendParam(28, valueR * 5);
					break;
			}
			CanbusFactory.sendParam(65,
					buf[offset + 6] >> 7 & 0x1); 
			CanbusFactory.sendParam(67,
					buf[offset + 6] >> 2 & 0x1); 

			// A third temperature from byte offset+8 uses the same coding and is not affected by
			// the swap property.
			valueL = buf[offset + 8] & 0xFF;
			switch (valueL) {
				case 0:
					CanbusFactory.sendParam(40, -2);
					break;
				case 255:
					CanbusFactory.sendParam(40, -3);
					break;
				default:
					if (CanBusState.slotValues[37] == 1)
						CanbusFactory.sendParam(40, valueL * 10);
					else
						CanbusFactory.sendParam(40, valueL * 5);
					break;
			}

			CanbusFactory.sendParam(48, buf[offset + 9] >> 7 & 0x1);
			CanbusFactory.sendParam(46, buf[offset + 9] >> 6 & 0x1);
			CanbusFactory.sendParam(47, buf[offset + 9] >> 5 & 0x1);
			CanbusFactory.sendParam(44, buf[offset + 9] >> 0 & 0xf);
			CanbusFactory.sendParam(43, buf[offset + 10] >> 7 & 0x1);
						
			// Byte offset+11 holds four two-bit fields, at bits 4, 0, 6 and 2.
			CanbusFactory.sendParam(29, buf[offset + 11] >> 4 & 0x3); 
			CanbusFactory.sendParam(30, buf[offset + 11] >> 0 & 0x3); 
			CanbusFactory.sendParam(31, buf[offset + 11] >> 6 & 0x3);
			CanbusFactory.sendParam(32, buf[offset + 11] >> 2 & 0x3);

			break;
		case 36:
			// reverseFlag swaps which of bits 7 and 6 feeds slot 2 and which feeds slot 1.
			if(CanBusState.reverseFlag==0){
				CanbusFactory.sendParam(2, buf[offset + 2] >> 7 & 0x1);
				CanbusFactory.sendParam(1, buf[offset + 2] >> 6 & 0x1);
			}else{
				CanbusFactory.sendParam(2, buf[offset + 2] >> 6 & 0x1);
				CanbusFactory.sendParam(1, buf[offset + 2] >> 7 & 0x1);
			}
			CanbusFactory.sendParam(4, buf[offset + 2] >> 5 & 0x1);
			CanbusFactory.sendParam(3, buf[offset + 2] >> 4 & 0x1);
			CanbusFactory.sendParam(5, buf[offset + 2] >> 3 & 0x1);
			CanbusFactory.sendParam(0, buf[offset + 2] >> 2 & 0x1);
			// Same property switch as frame 125/1, but reading bits 6 and 7 of byte offset+3.
			if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)==0)
				Type1Xp1Data.CanbusRightAndLeft360View(buf[offset + 3] >> 6 & 0x1,
						buf[offset + 3] >> 7 & 0x1, 0);
			else
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(buf[offset + 3] >> 6 & 0x1,
					buf[offset + 3] >> 7 & 0x1, 0);
			break;
		case 51: {
			switch (buf[offset + 2]) {
			case 1: {
				CanbusFactory.sendParam(98, buf[offset + 3] & 0x00FF);
				// Multi-byte values in frame 51 are big-endian: 0x01, 0x2C gives 300.
				CanbusFactory.sendParam(99, (buf[offset + 4] << 8 & 0xFF00
						| buf[offset + 5] & 0x00FF));
				CanbusFactory.sendParam(
						100,
						(buf[offset + 13] << 8 & 0xFF00 | buf[offset + 14] & 0x00FF));

				CanbusFactory.sendParam(101, buf[offset + 15] >> 7 & 0x1);
				CanbusFactory.sendParam(102, buf[offset + 15] >> 6 & 0x1);
				CanbusFactory.sendParam(103, buf[offset + 15] >> 4 & 0x3);
				CanbusFactory.sendParam(104, buf[offset + 15] >> 2 & 0x3);
				CanbusFactory.sendParam(105, buf[offset + 15] >> 0 & 0x3);

				CanbusFactory.sendParam(106, buf[offset + 16] & 0xFF);
			}
				break;
			case 2: {
				CanbusFactory.sendParam(107,
						(buf[offset + 3] << 8 & 0xFF00 | buf[offset + 4] & 0xFF));
				CanbusFactory.sendParam(108,
						(buf[offset + 5] << 8 & 0xFF00 | buf[offset + 6] & 0xFF));
				CanbusFactory.sendParam(109,
						(buf[offset + 7] << 8 & 0xFF00 | buf[offset + 8] & 0xFF));
				CanbusFactory.sendParam(110,
						(buf[offset + 9] << 8 & 0xFF00 | buf[offset + 10] & 0xFF));
				CanbusFactory.sendParam(
						111,
						(buf[offset + 11] << 8 & 0xFF00 | buf[offset + 12] & 0xFF));
			}
				break;
			case 3: {
				// Fills slots 112 to 136 in five groups of four single bytes followed by one
				// 16-bit value, reading up to byte offset+32.
				CanbusFactory.sendParam(112, buf[offset + 3] & 0xFF);
				CanbusFactory.sendParam(113, buf[offset + 4] & 0xFF);
				CanbusFactory.sendParam(114, buf[offset + 5] & 0xFF);
				CanbusFactory.sendParam(115, buf[offset + 6] & 0xFF);
				CanbusFactory.sendParam(116,
						(buf[offset + 7] << 8 & 0xFF00 | buf[offset + 8] & 0xFF));
				CanbusFactory.sendParam(117, buf[offset + 9] & 0xFF);
				CanbusFactory.sendParam(118, buf[offset + 10] & 0xFF);
				CanbusFactory.sendParam(119, buf[offset + 11] & 0xFF);
				CanbusFactory.sendParam(120, buf[offset + 12] & 0xFF);
				CanbusFactory.sendParam(121,
						(buf[offset + 13] << 8 & 0xFF00 | buf[offset + 14] & 0xFF));
				CanbusFactory.sendParam(122, buf[offset + 15] & 0xFF);
				CanbusFactory.sendParam(123, buf[offset + 16] & 0xFF);
				CanbusFactory.sendParam(124, buf[offset + 17] & 0xFF);
				CanbusFactory.sendParam(125, buf[offset + 18] & 0xFF);
				CanbusFactory.sendParam(126,
						(buf[offset + 19] << 8 & 0xFF00 | buf[offset + 20] & 0xFF));
				CanbusFactory.sendParam(127, buf[offset + 21] & 0xFF);
				CanbusFactory.sendParam(128, buf[offset + 22] & 0xFF);
				CanbusFactory.sendParam(129, buf[offset + 23] & 0xFF);
				CanbusFactory.sendParam(130, buf[offset + 24] & 0xFF);
				CanbusFactory.sendParam(131,
						(buf[offset + 25] << 8 & 0xFF00 | buf[offset + 26] & 0xFF));
				CanbusFactory.sendParam(132, buf[offset + 27] & 0xFF);
				CanbusFactory.sendParam(133, buf[offset + 28] & 0xFF);
				CanbusFactory.sendParam(134, buf[offset + 29] & 0xFF);
				CanbusFactory.sendParam(135, buf[offset + 30] & 0xFF);
				CanbusFactory.sendParam(136,
						(buf[offset + 31] << 8 & 0xFF00 | buf[offset + 32] & 0xFF));
			}
				break;
			default:
				break;
			}
			break;
		}
		case 34:
			// Each rear sensor byte is passed through encodeDirection before it reaches
			// HandlerMain.
			HandlerMain.radarRl(CanCommands.CanbusState
					.encodeDirection(buf[offset + 2] & 0x000000FF));
			HandlerMain.radarRml(CanCommands.CanbusState
					.encodeDirection(buf[offset + 3] & 0x000000FF));
			HandlerMain.radarRmr(CanCommands.CanbusState
					.encodeDirection(buf[offset + 4] & 0x000000FF));
			HandlerMain.radarRr(CanCommands.CanbusState
					.encodeDirection(buf[offset + 5] & 0x000000FF));
			break;
		case 35: {
			int g = buf[offset + 2] & 0x00FF;
			int h = buf[offset + 3] & 0x00FF;
			int i = buf[offset + 4] & 0x00FF;
			int j = buf[offset + 5] & 0x00FF;
			// All-zero front readings hide the radar. Any change from the stored readings, while
			// sHostBackcar is 0, shows the radar, sets radarnum to 4 and posts the shared
			// countdown task.
			if (g == 0 && h == 0 && i == 0 && j == 0) {
				HandlerMain.radar(0);
			} else if (CanCommands.CanbusState.RadarFl != g
					|| CanCommands.CanbusState.RadarFml != h
					|| CanCommands.CanbusState.RadarFmr != i
					|| CanCommands.CanbusState.RadarFr != j) {

				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					CanCommands.CanbusState.radarnum = 4;
					CanCommands.BusSender
							.post(CanCommands.CanbusState.countdownTask);
				}
			}
			// Stored after the comparison so the next frame is compared against this one.
			CanCommands.CanbusState.RadarFl = g;
			CanCommands.CanbusState.RadarFml = h;
			CanCommands.CanbusState.RadarFmr = i;
			CanCommands.CanbusState.RadarFr = j;
			HandlerMain.radarFl(CanCommands.CanbusState
					.encodeDirection(buf[offset + 2] & 0x000000FF));
			HandlerMain.radarFml(CanCommands.CanbusState
					.encodeDirection(buf[offset + 3] & 0x000000FF));
			HandlerMain.radarFmr(CanCommands.CanbusState
					.encodeDirection(buf[offset + 4] & 0x000000FF));
			HandlerMain.radarFr(CanCommands.CanbusState
					.encodeDirection(buf[offset + 5] & 0x000000FF));

		}
			break;
		case 41:
			// Used only until a 125/8 steering frame has arrived, and here with 4608 instead of
			// 540.
			if (!handled) {
				CanbusFactory.sendSteerAngleSigned16(buf[offset + 2] & 0x00FF, buf[offset + 3] & 0x00FF, true, 4608);
			}
			break;
		default:
			break;
		}
	}

	public final void setLevel(int level) {
		// Out-of-range input is clamped, so 7 becomes 3 and -1 becomes 0.
		if (level < 0)
			level = 0;
		else if (level > 3)
			level = 3;
		CanbusHandler11.level = level;
		// Levels 0 and 1 send 1 and 0 respectively, while levels 2 and 3 send their own value.
		if (level == 0) {
			ToolkitDev.writeMcu(227, -58, 2, 64, 1);
		} else if (level == 1) {
			ToolkitDev.writeMcu(227, -58, 2, 64, 0);
		} else if (level == 2) {
			ToolkitDev.writeMcu(227, -58, 2, 64, 2);
		} else if (level == 3) {
			ToolkitDev.writeMcu(227, -58, 2, 64, 3);
		}
		CanbusFactory.sendParam(1013, CanbusHandler11.level);
		// Writes to prefs only when the stored value differs.
		if (prefs.get(1, 0) != CanbusHandler11.level) {
			prefs.put(1,
					CanbusHandler11.level);
		}
	}

	
}
