/*
 * Decodes incoming CAN frames by their command byte and passes the results on. Door and status
 * bits and air-conditioning values go out as numbered params through CanbusFactory.sendParam, and
 * radar distances and outside temperature go to HandlerMain. Steering-wheel and panel keys go
 * through remote_mapping to CanbusKeys, and steering angle and display text are forwarded too.
 * onInit puts time_task on CanbusFactory's queue and onRelease takes the same instance off; the
 * task writes minute, hour, 24-hour flag and AM/PM flag to the MCU. Fields carry state between
 * frames: the key row found on press is reused on release, and radar frames set the values
 * scaleValue reads.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.canbus2.CanbusKeys;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.main.HandlerMain;
import util.ModuleCallbackList;

import java.util.Calendar;
import java.util.TimeZone;

public class CarInfoPanel2 extends BaseModule {
	/**
	 * Row of remote_mapping matched by the last nonzero key; a release frame sends this row's key
	 * id, so it must survive from the press frame to the release frame.
	 */
	public int index = 0;
	public int lastkey = 0;
	// keys
	public int[][] remote_mapping = {
	// {key code, key id}
		{17,2,},
		{18,35,},
		{19,34,},
		{20,7,},
		{21,8,},
		{22,12,},
		{48,18,},
		{49,26,},
		{50,13,},
		{129,25,},
		{130,11,},
		{131,5,},
		{132,2,},
		{133,21,},
		{134,3,},
		{135,4,},
		{136,55,},
		{137,12,},
		{138,1,},
		{139,38,},
		{140,6,},
		{141,76,},
		{142,13,},
		{161,40,},
		{162,41,},
		{163,42,},
		{164,43,},
		{165,44,},
		{166,45,},
		{167,39,},
		{168,64,},
	};
	/**
	 * Set from byte 2 of each radar frame; scaleValue treats 1 and 0 as modes and returns 0 for
	 * any other value.
	 */
	public int selectedCarType = 0;
	/**
	 * Byte 3 of each radar frame, used by scaleValue in mode 0 as the divisor base.
	 */
	public int airMaxValue = 0;
	/**
	 * Set by a [125] type-8 frame and not cleared here; once true, [49] frames stop sending the
	 * steering angle, leaving the signed 16-bit type-8 angle as the only source.
	 */
	public boolean isWXViewDouble = false;

	@Override
	public void onInit() {
		this.settings.packages = null;
		this.settings.hasAir = 1;
		this.settings.hasRadar = 1;
		this.settings.hasSeatHeat = 0;
		this.settings.hasTpms = 0;
		CanbusFactory.addToQueueJ(this.time_task);
	}

	@Override
	public void onRelease() {
		CanbusFactory.removeFromQueueJ(this.time_task);
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) {
		// Codes 0-97 index paramValues, and others are ignored.
		if (0 <= updateCode && updateCode < 98) {
			ModuleCallbackList.update(callback, updateCode, CanBusState.paramValues[updateCode]);
		}
	}

	@Override
	public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
		return null;
	}

	@Override
	public void cmd(int code, int[] ints, float[] floats, String[] strings) {
	}

	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		int value;
		int key;
		int press;

		// The command byte sits at offset, and every case reads its payload from offset + 2
		// onward.
		switch (data[offset]) {

			case 48:
				// [48] Text, ignored when it contains "/0"
				int i = 0;
				// The scan stops at length - 3; with no marker found, i ends there, so a length of
				// 10 gives a 7-byte name starting at offset + 2, decoded with the platform default
				// charset.
				while (i < length - 3) {
					if (data[i + 2] == (byte) 47 && data[i + 3] == (byte) 48) {
						return;
					}
					i++;
				}
				CanbusFactory.setDisplayName(new String(data, offset + 2, i));
				break;

			case 0x12:
				// [18] Key
				if (CanBusState.isEnabled()) {
					// Masking with 255 turns the signed byte into 0-255, so codes such as 129-168
					// can match table rows.
					key = data[offset + 2] & 255;
					press = data[offset + 3] & 255;
					this.lastkey = key;
					// Linear search over the 31 rows; when nothing matches, i ends at 31.
					i = 0;
					while (i < this.remote_mapping.length) {
						if (this.lastkey == this.remote_mapping[i][0]) {
							if (this.lastkey != 0) {
								this.index = i;
							}
							break;
						}
						i++;
					}
					// For these six sources the press byte marks release (0); for any other source
					// a key byte of 0 does. A press sends the matched row with action 0, and a
					// release sends the stored index row with action 1. Example: key 20 pressed
					// gives row 3, so sendKey(7, 0) is sent; then press 0 under a listed source
					// sends sendKey(7, 1).
					int sourceCode = CanBusState.lastSource;
					if (sourceCode == 259 || sourceCode == 65816 || sourceCode == 196888 || sourceCode == 262424 || sourceCode == 407 || sourceCode == 65943) {
						if (press == 0) {
							if (i <= this.remote_mapping.length) {
								CanbusKeys.sendKey(this.remote_mapping[this.index][1], 1);
							}
						} else if (i < this.remote_mapping.length) {
							CanbusKeys.sendKey(this.remote_mapping[i][1], 0);
						}
					} else if (key == 0) {
						if (i <= this.remote_mapping.length) {
							CanbusKeys.sendKey(this.remote_mapping[this.index][1], 1);
						}
					} else if (i < this.remote_mapping.length) {
						CanbusKeys.sendKey(this.remote_mapping[i][1], 0);
					}
				}
				break;

			case 0x24:
				// [36] Status bits
				press = data[offset + 2];
				// Bit 2 goes to param 0, bit 4 to 3, bit 5 to 4 and bit 3 to 5. Bits 6 and 7 go to
				// params 1 and 2, swapped when reverseFlag is nonzero; e.g. 0x40 with reverseFlag
				// 0 sends param 1 = 1 and param 2 = 0.
				if (CanBusState.reverseFlag == 0) {
					CanbusFactory.sendParam(1, press >> 6 & 1);
					CanbusFactory.sendParam(2, press >> 7 & 1);
				} else {
					CanbusFactory.sendParam(1, press >> 7 & 1);
					CanbusFactory.sendParam(2, press >> 6 & 1);
				}
				CanbusFactory.sendParam(3, press >> 4 & 1);
				CanbusFactory.sendParam(4, press >> 5 & 1);
				CanbusFactory.sendParam(5, press >> 3 & 1);
				CanbusFactory.sendParam(0, press >> 2 & 1);
				break;

			case 0x10:
				// [16] Air
				byte fanLevel = data[offset + 2];
				byte statusBits = data[offset + 3];
				byte modeBits = data[offset + 4];
				CanbusFactory.sendParam(0x19, fanLevel);
				CanbusFactory.sendParam(12, (statusBits >> 7) & 1);
				CanbusFactory.sendParam(0x41, (statusBits >> 6) & 1);
				CanbusFactory.sendParam(16, (statusBits >> 5) & 1);
				CanbusFactory.sendParam(20, (statusBits >> 4) & 1);
				CanbusFactory.sendParam(18, (statusBits >> 3) & 1);
				CanbusFactory.sendParam(13, (statusBits >> 2) & 1);
				CanbusFactory.sendParam(11, (statusBits >> 0) & 1);
				CanbusFactory.sendParam(53, (modeBits >> 7) & 1);
				CanbusFactory.sendParam(14, (modeBits >> 6) & 1);
				CanbusFactory.sendParam(0x15, (modeBits >> 0) & 15);
				// Raw 1 sends -2 and raw 57 sends -3. Raw 3..54 sends ((raw - 1) * 2.5 + 180) *
				// 10, so 3 gives 1850 and 54 gives 3125. Any other raw value sends nothing for
				// that side.
				int lefttemp = data[offset + 5];
				int righttemp = data[offset + 6];
				// The system property swaps which byte feeds the left and right params.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					lefttemp = data[offset + 6];
					righttemp = data[offset + 5];
				}
				if (lefttemp == 1) {
					CanbusFactory.sendParam(0x1B, -2);
				} else if (lefttemp == 57) {
					CanbusFactory.sendParam(0x1B, -3);
				} else if (lefttemp >= 3 && lefttemp < 55) {
					CanbusFactory.sendParam(0x1B, (int) (((((double) (lefttemp - 1)) * 2.5d) + 180.0d) * 10.0d));
				}
				if (righttemp == 1) {
					CanbusFactory.sendParam(0x1C, -2);
				} else if (righttemp == 57) {
					CanbusFactory.sendParam(0x1C, -3);
				} else if (righttemp >= 3 && righttemp < 55) {
					CanbusFactory.sendParam(0x1C, (int) (((((double) (righttemp - 1)) * 2.5d) + 180.0d) * 10.0d));
				}
				break;

			case 0x31:
				// [49] Steering wheel
				if (!this.isWXViewDouble) {
					// Bytes 3 and 2 are passed in that order.
					CanbusFactory.sendSteerAngleDelta(data[offset + 3], data[offset + 2], 7680, true, 4864);
				}
				break;

			case 0x32:
				// [50] Radar
				if (CanBusState.isEnabled()) {
					// Mode and max are stored before the four readings are scaled, so scaleValue
					// uses this frame's values.
					int low = data[offset + 2];
					key = data[offset + 3];
					this.selectedCarType = low & 255;
					this.airMaxValue = key & 255;
					HandlerMain.radarFl(scaleValue(data[offset + 4] & 255));
					HandlerMain.radarFml(scaleValue(data[offset + 5] & 255));
					HandlerMain.radarFmr(scaleValue(data[offset + 6] & 255));
					HandlerMain.radarFr(scaleValue(data[offset + 7] & 255));
					break;
				}
				break;

			case 0x33:
				// [51] Radar
				if (CanBusState.isEnabled()) {
					// Same layout as the front frame, for the rear sensors; the return has the
					// same effect as break here.
					press = data[offset + 2];
					value = data[offset + 3];
					this.selectedCarType = press & 255;
					this.airMaxValue = value & 255;
					HandlerMain.radarRl(scaleValue(data[offset + 4] & 255));
					HandlerMain.radarRml(scaleValue(data[offset + 5] & 255));
					HandlerMain.radarRmr(scaleValue(data[offset + 6] & 255));
					HandlerMain.radarRr(scaleValue(data[offset + 7] & 255));
					return;
				}
				break;

			case 0x50:
				// [80] Panel key
				if (CanBusState.isEnabled()) {
					key = data[offset + 2] & 255;
					press = data[offset + 3] & 255;
					// Setting bit 7 moves panel keys into the 129-168 rows; e.g. key 2 becomes
					// 130, which maps to id 11.
					this.lastkey = key | 0x80;
					i = 0;
					while (i < this.remote_mapping.length) {
						if (this.lastkey == this.remote_mapping[i][0]) {
							if (this.lastkey != 0) {
								this.index = i;
							}
							break;
						}
						i++;
					}
					// Keys 16-19 go to the MCU volume and seek handlers for any source: 16 up, 17
					// down, 18 right, 19 left.
					if (key >= 16 && key <= 19) {
						if (key == 16) {
							HandlerMain.mcuKeyVolUp();
							return;
						}
						if (key == 17) {
							HandlerMain.mcuKeyVolDown();
							return;
						}
						if (key == 18) {
							HandlerMain.mcuKeyRight();
							return;
						}
						HandlerMain.mcuKeyLeft();
						return;
					}
					int sourceCode = CanBusState.lastSource;
					// Other panel keys act only under the six listed sources, with the same press
					// and release rule as [18].
					if (sourceCode != 259 && sourceCode != 65816 && sourceCode != 196888 && sourceCode != 262424 && sourceCode != 407 && sourceCode != 65943) {
						return;
					}
					if (press != 0) {
						if (i < this.remote_mapping.length) {
							CanbusKeys.sendKey(this.remote_mapping[i][1], 0);
						}
						return;
					}
					if (i <= this.remote_mapping.length) {
						CanbusKeys.sendKey(this.remote_mapping[this.index][1], 1);
					}
				}
				break;

			case 0x55:
				// [85] Outside temperature
				if (CanBusState.isEnabled()) {
					// Byte 9 is unsigned, and 255 sends nothing. Below 40 the result is 1000 - (40
					// - low) * 10, and 40..200 gives (low - 40) * 10 + 1000; so 30 gives 900 and
					// 45 gives 1050. Values 201-254 send 0.
					int low = data[offset + 9] & 255;
					if (low != 255) {
						int temp = 0;
						if (low < 40) {
							temp = 1000 - (40 - low) * 10;
						} else if (low >= 40 && low <= 200) {
							temp = (low - 40) * 10 + 1000;
						}
						HandlerMain.tempOut(temp);
						return;
					}
					return;
				}
				return;

			case 0x7D:
				// [125] Car status
				switch (data[offset + 2] & 255) {
					case 1:
						// The property picks one of two 360-view handlers; both get bits 3 and 4
						// of byte 3.
						if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
							Type1Xp1Data.CanbusRightAndLeft360View(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
						} else {
							Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
						}
						break;
					case 3:
						// Little-endian 16-bit value: bytes 0x10, 0x27 give 10000, so 100 is sent
						// as param 1031 and as {1, 100} to widget slot 1049.
						press = (data[offset + 4] << 8) & 65280;
						value = (data[offset + 3] & 255) | press;
						CanbusFactory.sendParam(1031, value / 100);
						ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value / 100}, null, null);
						break;
					case 8:
						CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
						this.isWXViewDouble = true;
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}

	}

	// Scales a raw radar reading to the panel's range
	public final int scaleValue(int value) {
		// Mode 1 under listed sources maps 127 or 255 to 10 and otherwise gives value / 10 - 2 (50
		// gives 3). Under other sources, 0 or 10 gives 10 and otherwise value - 1.
		if (selectedCarType == 1) {
			if (CanBusState.lastSource == 259 || CanBusState.lastSource == 65816 || CanBusState.lastSource == 196888 || CanBusState.lastSource == 262424 || CanBusState.lastSource == 407 || CanBusState.lastSource == 65943) {
				return (value == 127 || value == 255) ? 10 : (value / 10) - 2;

			} else {
				return (value == 0 || value == 10) ? 10 : value - 1;
			}
		}
		if (selectedCarType == 0) {
			// Outside 1..10 the reading is divided by airMaxValue / 10 (40 gives value / 4), with
			// 0 returned when that quotient is 0. Inside 1..10 the integer 10 / airMaxValue
			// multiplies it (4 gives 2 * value).
			if (this.airMaxValue > 10 || this.airMaxValue <= 0) {
				int i = this.airMaxValue / 10;
				if (i != 0) {
					return value / i;
				}
				return 0;
			}
			return 10 / this.airMaxValue * value;
		}
		return 0;
	}

	public Runnable time_task = new Runnable() {

		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();

			// Calendar field 9 is AM_PM
			byte onoffset = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(9) == 0 ? 0 : 1);
			// The 24-hour flag is 1 when the system uses 24-hour format; the last byte is 0 for AM
			// and 1 for PM.
			ToolkitDev.writeMcu(227, 200, 4, t.minute, t.hour, DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0, (int) onoffset);
		}
	};
}
