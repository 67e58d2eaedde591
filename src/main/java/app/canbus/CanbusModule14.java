/*
 * Bridges the head unit and a CAN bus controller reached through ToolkitDev.writeMcu, with every
 * outgoing frame starting with 227. The clock, ID3 text, current-source display line and
 * volume/mute line are pushed out. Incoming frames are decoded by their type byte into CanbusUtil
 * parameters, key events, radar state, brightness and a display name. onInit registers the
 * runnables and notifications, and onRelease removes them. Static state such as lastMode and
 * pendingTicks is shared between parseFrame, the display builders and countdownTask.
 */
package app.canbus;
import module.sound.DataSound;
import module.canbus.DataCanbus;

import android.text.format.Time;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import module.canbus.analysis.HandlerAnalysis;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import module.radio.HandlerRadio;
import module.radio.DataRadio;
import app.sound.EqState;
import module.tv.DataTv;
import util.JumpPage;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class CanbusModule14 extends BaseModule {
	/**
	 * Set from byte 12 of each -92 frame and still 255 before the first one; getDisplayCode (app
	 * 7) and handleKeyCode read it.
	 */
	public static int lastMode = 255;
	public static int lastSource = 255;
	public static int brightness = 255;
	/**
	 * Lets setBrightness send only on a change; starting at 255 means the first level other than
	 * 255 is always sent.
	 */
	public static int lastBrightness = 255;
	/**
	 * Each row pairs an incoming key code (column 0) with the key value passed on (column 1).
	 */
	public int[][] keyMap;
	// 255 marks that no key is held
	public int keyIndex = 255;
	public int defaultValue;
	public int receivedCode;
	/**
	 * Number of countdownTask runs left while the volume line stays shown; 0 means the source line
	 * is shown.
	 */
	public static int pendingTicks;
	/**
	 * With pendingTicks at 4 the volume line is resent four times, and the run that takes it from
	 * 1 to 0 also sends the source line. Every later run resends the source line.
	 */
	public static Runnable countdownTask = new Runnable() {
		public void run() {
			if (pendingTicks > 0) {
				int remaining = pendingTicks - 1;
				sendVolumeText();
				// Stored after sendVolumeText because that call resets pendingTicks to 4;
				// assigning the decremented copy afterwards is what lets the count reach 0.
				pendingTicks = remaining;
			}

			if (pendingTicks == 0) {
				sendDisplayText();
			}

		}
	};
	public Runnable clockTask;
	public Runnable sourceTask;
	public Runnable stateTask;
	public Runnable levelTask;

	public CanbusModule14() {
		defaultValue = 255;
		keyMap = new int[][] { { 1, 7 }, { 2, 8 }, { 3, -1 }, { 4, -1 },
				{ 5, 18 }, { 6, 26 }, { 7, -1 }, { 8, 4 }, { 9, 3 },
				{ 10, 2 }, { 11, 13 } };
		// Sends the current local hour, minute and second in a 181 frame.
		clockTask = new Runnable() {
			public void run() {
				Time timeNow = new Time(Time.getCurrentTimezone());
				timeNow.setToNow();

				ToolkitDev.writeMcu(227, 3, 181,
						timeNow.hour, timeNow.minute, timeNow.second);
			}
		};

		// Each ID3 runnable sends one text row (-30 title, -28 artist, -29 album) through sendText
		// when its notification fires.
		sourceTask = new Runnable() {
			public void run() {
				CanbusModule14.this.sendText((byte) -30,
						DataMain.sId3Title);
			}
		};
		stateTask = new Runnable() {
			public void run() {
				CanbusModule14.this.sendText((byte) -28,
						DataMain.sId3Artist);
			}
		};
		levelTask = new Runnable() {
			public void run() {
				CanbusModule14.this.sendText((byte) -29, DataMain.sId3Album);
			}
		};
	}

	/**
	 * Builds 15 display characters, padded with spaces, after the 13, 225 and source-code header,
	 * then prefixes 227. Sources without a case, or with their guard false, send only the header
	 * and spaces.
	 */
	public static void sendDisplayText() {
		int[] displayBuffer = new int[15];

		for (int idx = 0; idx < 15; ++idx) {
			displayBuffer[idx] = 32;
		}

		displayBuffer[0] = 13;
		displayBuffer[1] = 225;
		displayBuffer[2] = getDisplayCode();
		int source = DataMain.sAppId;
		int timeVal;

		switch (source) {
		case 1:
			displayBuffer[3] = 48;
			int step = DataRadio.sChannel;
			// Preset digit: channel 7 shows '1', channel 12 shows '6' and channel 0 shows '0'.
			if (step % 6 == 0 && step != 0) {
				displayBuffer[4] = 54;
			} else {
				displayBuffer[4] = (step & 255) % 6 + 48;
			}

			displayBuffer[5] = 32;
			int modeOffset = DataRadio.sBand - 65536;
			// Bands 65536 to 65538 take the else branch: freq 10150 shows "101.50" and 8750 shows
			// " 87.50". Other bands show digits without a point and blank the two leading zeros,
			// so 531 shows "  531".
			if (modeOffset != 0 && 1 != modeOffset && 2 != modeOffset) {
				timeVal = DataRadio.sFreq;
				displayBuffer[6] = timeVal / 10000 == 0 ? 32 + timeVal
						/ 10000 : 48 + timeVal / 10000;
				displayBuffer[7] = timeVal % 10000 / 1000 == 0 ? 32 + timeVal
						% 10000 / 1000
						: 48 + timeVal % 10000 / 1000;
				displayBuffer[8] = 48 + timeVal % 1000 / 100;
				displayBuffer[9] = 48 + timeVal % 100 / 10;
				displayBuffer[10] = 48 + timeVal % 10;
			} else {
				timeVal = DataRadio.sFreq;
				displayBuffer[6] = timeVal / 10000 == 0 ? 32 + timeVal
						/ 10000 : 48 + timeVal / 10000;
				displayBuffer[7] = 48 + timeVal % 10000 / 1000;
				displayBuffer[8] = 48 + timeVal % 1000 / 100;
				displayBuffer[9] = 46;
				displayBuffer[10] = 48 + timeVal % 100 / 10;
				displayBuffer[11] = 48 + timeVal % 10 / 1;
			}
			break;
		case 4:
			// Shows 'T', a four-digit track and minutes and seconds: track 12 at 125 seconds gives
			// "T0012 02 05".
			if (DataDvd.sPlayState != 0) {
				displayBuffer[3] = 84;
				timeVal = DataDvd.sPlayTrack % 10000;
				displayBuffer[4] = timeVal / 1000 + 48;
				int temp = timeVal % 100 / 10;
				int temp2 = timeVal % 1000 / 100;

				displayBuffer[5] = temp2 + 48;
				displayBuffer[6] = temp + 48;
				displayBuffer[7] = 48 + timeVal % 10;
				timeVal = DataDvd.sPlayTime;
				timeVal = timeVal / 60 % 60;
				displayBuffer[8] = 32;
				displayBuffer[9] = timeVal / 10 + 48;
				displayBuffer[10] = timeVal % 10 + 48;
				displayBuffer[11] = 32;
				timeVal = DataDvd.sPlayTime;
				timeVal %= 60;
				displayBuffer[12] = timeVal / 10 + 48;
				displayBuffer[13] = timeVal % 10 + 48;
			}
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				int zone = DataTv.sChannel;
				// Tens digit only when present. An sFreq of 5525000 becomes 55250 and shows as
				// "552.50" after the '-'.
				if (zone / 10 > 0) {
					displayBuffer[3] = zone / 10 + 48;
				}

				displayBuffer[4] = zone % 10 + 48;
				displayBuffer[5] = 45;
				timeVal = DataTv.sFreq / 100;
				int high = timeVal / 10000;
				if (high > 0) {
					displayBuffer[6] = 48 + high;
				}

				displayBuffer[7] = timeVal % 10000 / 1000 + 48;
				displayBuffer[8] = timeVal % 1000 / 100 + 48;
				displayBuffer[9] = 46;
				displayBuffer[10] = timeVal % 100 / 10 + 48;
				displayBuffer[11] = timeVal % 10 / 1 + 48;
			}
			break;
		case 8:
		case 9:
			// Same layout as the disc case but without the 'T' and read from DataMain.
			if (DataMain.sTrackCnt != 0) {
				timeVal = DataMain.sTrack % 10000;
				displayBuffer[4] = timeVal / 1000 + 48;
				int temp = timeVal % 100 / 10;
				int temp2 = timeVal % 1000 / 100;

				displayBuffer[5] = temp2 + 48;
				displayBuffer[6] = temp + 48;
				displayBuffer[7] = 48 + timeVal % 10;
				timeVal = DataMain.sPlayTime;
				timeVal = timeVal / 60 % 60;
				displayBuffer[8] = 32;
				displayBuffer[9] = timeVal / 10 + 48;
				displayBuffer[10] = timeVal % 10 + 48;
				displayBuffer[11] = 32;
				timeVal = DataMain.sPlayTime;
				timeVal %= 60;
				displayBuffer[12] = timeVal / 10 + 48;
				displayBuffer[13] = timeVal % 10 + 48;
			}
			break;
		default:
			break;
		}

		int[] displayData = new int[16];
		displayData[0] = 227;

		for (int idx = 0; idx < 15; ++idx) {
			// The byte cast stores values above 127 as negatives, so 225 goes out as -31.
			displayData[idx + 1] = (byte) displayBuffer[idx];
		}

		ToolkitDev.writeMcu(displayData);
	}

	/**
	 * Maps the current app id to the source code in header slot 2. Radio bands 65536, 65537,
	 * 65538, 0 and 1 give 1 to 5; any other band gives 0.
	 */
	public static byte getDisplayCode() {
		byte value;
		switch (DataMain.sAppId) {
		case 0:
			value = 9;
			break;
		case 1:
			int modeCode = DataRadio.sBand;
			if (modeCode - 65536 == 0) {
				value = 1;
			} else if (1 == modeCode - 65536) {
				value = 2;
			} else if (2 == modeCode - 65536) {
				value = 3;
			} else if (modeCode == 0) {
				value = 4;
			} else if (1 == modeCode) {
				value = 5;
			} else {
				value = 0;
			}
			break;
		case 2:
			value = 10;
			break;
		case 3:
			value = 19;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				value = 6;
			} else if (DataDvd.sDeviceType != 2 && DataDvd.sDeviceType != 3) {
				value = 0;
			} else {
				value = 13;
			}
			break;
		case 5:
			value = 12;
			break;
		case 6:
			value = 8;
			break;
		case 7:
			// App 7 depends on the mode last reported by a -92 frame.
			if (lastMode == 13) {
				value = 21;
			} else if (lastMode == 14) {
				value = 22;
			} else {
				value = 0;
			}
			break;
		case 8:
		case 9:
		case 10:
			value = 13;
			break;
		case 11:
			value = 1;
			break;
		case 12:
			value = -123;
			break;
		case 13:
			value = 21;
			break;
		default:
			value = 0;
		}

		// DataMain.sHostBackcar 1 (reversing) overrides every source, so it is checked after the switch.
		if (DataMain.sHostBackcar == 1) {
			return 16;
		}

		return value;
	}

	/**
	 * Shows "VOL" with the volume right-aligned in slots 7 and 8 (7 gives " 7", 23 gives "23"), or
	 * "MUTE" when sMuteSrc is 1 or the volume is 0. Setting pendingTicks to 4 keeps this line up
	 * for four countdownTask runs.
	 */
	public static void sendVolumeText() {
		int[] buffer = new int[15];
		pendingTicks = 4;

		int idx;
		for (idx = 0; idx < 15; ++idx) {
			buffer[idx] = 32;
		}

		buffer[0] = 13;
		buffer[1] = 225;
		buffer[2] = getDisplayCode();
		// The volume is read into idx only when sMuteSrc is not 1, because of the short-circuit.
		if (DataSound.sMuteSrc != 1
				&& (idx = DataSound.sVolDst) != 0) {
			buffer[3] = 86;
			buffer[4] = 79;
			buffer[5] = 76;
			if (idx >= 10) {
				buffer[7] = idx / 10 + 48;
			}

			buffer[8] = idx % 10 + 48;
		} else {
			buffer[3] = 77;
			buffer[4] = 85;
			buffer[5] = 84;
			buffer[6] = 69;
		}

		int[] data = new int[16];
		data[0] = 227;

		for (idx = 0; idx < 15; ++idx) {
			data[idx + 1] = (byte) buffer[idx];
		}

		ToolkitDev.writeMcu(data);
	}

	/**
	 * Key 3 sends mode 7, and key 4 sends 8, which goes out as 7 with the flag. Keys 29 and 36
	 * send 2 if lastMode is 2, otherwise 1. Key 37 sends 2, and other codes do nothing.
	 */
	public static void handleKeyCode(int code) {
		switch (code) {
		case 3:
			sendModeCommand(7);
			return;
		case 4:
			sendModeCommand(8);
			return;
		case 29:
		case 36:
			if (lastMode == 2) {
				sendModeCommand(2);
			} else {
				sendModeCommand(1);
			}
			return;
		case 37:
			sendModeCommand(2);
			return;
		default:
			return;
		}
	}

	/**
	 * Levels 1 and 2 map to parameter 1015 value 1 and all others to 0. The change test compares
	 * raw levels, so going from 1 to 2 sends 1 again.
	 */
	public static void setBrightness(int level) {
		brightness = level;
		int flag = 0;
		if (brightness != 1 && brightness != 2) {
			flag = 0;
		} else {
			flag = 1;
		}

		if (lastBrightness != brightness) {
			if (flag == 1) {
				CanbusUtil.sendParam(1015, 1);
			} else {
				CanbusUtil.sendParam(1015, 0);
			}
		}

		lastBrightness = brightness;
	}

	public static void sendModeCommand(int mode) {
		int y = 0;
		int z = mode;
		// values above 7 are sent as 7 with the extra flag set
		if (mode > 7) {
			z = 7;
			y = 1;
		} else {
			y = 0;
		}

		// The byte -84 is 172 as unsigned, the same command cmd sends.
		ToolkitDev.writeMcu(227, 2, -84, z, y);
	}

	/**
	 * The countdown display and its radio notifications are set up only when
	 * DataCanbus.isAnalysisByServer() is true.
	 */
	@Override
	public void onInit() {
		settings.packages = new String[] { "com.valdetra.canbus" };
		settings.mode = 1;
		CanbusUtil.addToQueueJ(this.clockTask);
		EventMain.NE_ID3_TITLE.addNotify(this.sourceTask, 1);
		EventMain.NE_ID3_ARTIST.addNotify(this.stateTask, 1);
		EventMain.NE_ID3_ALBUM.addNotify(this.levelTask, 1);
		if (DataCanbus.isAnalysisByServer()) {
			CanbusUtil.addToQueueJ(countdownTask);
			EventRadio.NE_RADIO_FREQ.addNotify(
					countdownTask, 1);
			EventRadio.NE_RADIO_BAND.addNotify(
					countdownTask, 1);
		}

	}

	/**
	 * Removes every task and notification without checking the analysis mode used when they were
	 * added.
	 */
	@Override
	public void onRelease() {
		CanbusUtil.removeFromQueueJ(this.clockTask);
		EventMain.NE_ID3_TITLE.removeNotify(this.sourceTask);
		EventMain.NE_ID3_ARTIST.removeNotify(this.stateTask);
		EventMain.NE_ID3_ALBUM.removeNotify(this.levelTask);
		CanbusUtil.removeFromQueueJ(countdownTask);
		EventRadio.NE_RADIO_FREQ
				.removeNotify(countdownTask);
		EventRadio.NE_RADIO_BAND
				.removeNotify(countdownTask);
	}

	/**
	 * For codes 0 to 18 the callback gets the current DataCanbus.DATA entry. Other codes are
	 * ignored.
	 */
	@Override
	public void register(IModuleCallback callback,
			int updateCode, int update) {
		if (updateCode >= 0 && updateCode < 19) {
			ModuleCallbackList.update(callback, updateCode,
					DataCanbus.DATA[updateCode]);
		}

	}

	/**
	 * No values are served, so every call returns null.
	 */
	@Override
	public ModuleObject get(int getCode, int[] ints,
			float[] flts, String[] strs) {
		return null;
	}

	/**
	 * frame[offset + 1] selects the frame type, and fields are read at fixed offsets after it.
	 */
	@Override
	public void parseFrame(byte[] frame, int offset, int length) {
		int idx;
		switch (frame[offset + 1]) {
		case -92:
			CanbusUtil.sendParams(11, new int[] { frame[offset + 2] & 15 });
			CanbusUtil.sendParam(15, frame[offset + 3] >> 6 & 1);
			CanbusUtil.sendParam(13, (frame[offset + 6] << 8 & '\uff00')
					| (frame[offset + 5] & 255));
			CanbusUtil.sendParam(14, (frame[offset + 8] << 8 & '\uff00')
					| (frame[offset + 7] & 255));
			CanbusUtil.sendParam(12, (frame[offset + 9] << 8 & '\uff00')
					| (frame[offset + 10] & 255));
			CanbusUtil.sendParam(16, frame[offset + 11] & 255);
			CanbusUtil.sendParams(17, new int[] { frame[offset + 12] & 255 });
			lastSource = frame[offset + 2] & 15;
			lastMode = frame[offset + 12] & 255;
			break;
		case -79:
			if (DataCanbus.isAnalysisByServer()) {
				idx = frame[offset + 2] & 255;
				setBrightness(idx);
			}
			break;
		case -74:
			CanbusUtil.sendParam(18, frame[offset + 2] & 255);
			break;
		case -32:
			handleMenuKey(frame[offset + 2] & 255);
			break;
		case -16:
			// Bytes from offset + 2 onwards, length - 2 of them, are decoded with the platform
			// default charset.
			byte[] textData = frame;
			int textLength = length - 2;
			int startOffset = offset + 2;
			CanbusUtil.setDisplayName(new String(textData, startOffset,
					textLength));
			break;
		case 18:
			// Bits 7 and 6 of byte 4 go to parameters 1 and 2, swapped when sDriverOnRight is not
			// 0. Bits 5 to 2 go to parameters 3, 4, 5 and 0.
			byte byteVal = frame[offset + 4];
			if (DataCanbus.sDriverOnRight == 0) {
				CanbusUtil.sendParam(1, byteVal >> 7 & 1);
				CanbusUtil.sendParam(2, byteVal >> 6 & 1);
			} else {
				CanbusUtil.sendParam(1, byteVal >> 6 & 1);
				CanbusUtil.sendParam(2, byteVal >> 7 & 1);
			}

			CanbusUtil.sendParam(3, byteVal >> 5 & 1);
			CanbusUtil.sendParam(4, byteVal >> 4 & 1);
			CanbusUtil.sendParam(5, byteVal >> 3 & 1);
			CanbusUtil.sendParam(0, byteVal >> 2 & 1);
			break;
		case 114:
			CanbusUtil.sendParam(10, frame[offset + 3] & 255);
			// Bit 0x20 of byte 2 drives radar on or off, and byte 4 carries the steering key code.
			if (DataCanbus.isAnalysisByServer()) {
				idx = frame[offset + 2] & 255;
				idx &= 32;
				if (idx == 32) {
					HandlerMain.radar(1);
				} else {
					HandlerMain.radar(0);
				}

				this.receivedCode = frame[offset + 4] & 255;
				idx = 0;

				int secondCode;
				// Finds the keyMap row for the code. A code with no row leaves idx equal to
				// keyMap.length.
				while (idx < this.keyMap.length) {
					secondCode = this.receivedCode;
					if (secondCode == this.keyMap[idx][0]) {
						if (secondCode != 0) {
							this.keyIndex = idx;
						}
						break;
					}

					++idx;
				}

				secondCode = this.receivedCode;
				// A nonzero code is a press: unmapped codes send nothing. Code 9 maps to key 3,
				// which goes to handleKeyCode in apps 7 and 13 and otherwise to keyEvent(3, 0).
				if (secondCode != 0) {
					if (idx >= this.keyMap.length) {
						break;
					}

					if (this.keyMap[idx][1] == 3
							|| this.keyMap[idx][1] == 4
							|| this.keyMap[idx][1] == 29
							|| this.keyMap[idx][1] == 32
							|| this.keyMap[idx][1] == 33) {
						int sourceCode = DataMain.sAppId;
						if (sourceCode == 13 || sourceCode == 7) {
							handleKeyCode(this.keyMap[idx][1]);
							break;
						}
					}

					HandlerAnalysis.keyEvent(this.keyMap[idx][1],
							0);
					break;
				}

				// key released: send the release for the last pressed key
				secondCode = this.keyIndex;
				if (secondCode < this.keyMap.length && secondCode != 255) {
					HandlerAnalysis.keyEvent(this.keyMap[secondCode][1],
							1);
				}

				// keyIndex is kept across press frames and cleared after the release. A press
				// routed to handleKeyCode still gets keyEvent(value, 1) on release.
				this.keyIndex = 255;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Source 0 with a first int of 1 to 4 sends command 172 with mode 1, 2, 7 or 7 plus flag 1.
	 * Other values send nothing.
	 */
	@Override
	public void cmd(int src, int[] ints, float[] floats, String[] strings) {
		switch (src) {
		case 0:
			if (hasLength(ints, 1)) {
				int param = ints[0];
				switch (param) {
				case 1:
					ToolkitDev.writeMcu(227, 2, 172, 1, 0);
					break;
				case 2:
					ToolkitDev.writeMcu(227, 2, 172, 2, 0);
					break;
				case 3:
					ToolkitDev.writeMcu(227, 2, 172, 7, 0);
					break;
				case 4:
					ToolkitDev.writeMcu(227, 2, 172, 7, 1);
					break;
				}
			}
		}

	}

	/**
	 * Frame is 227, 32, row, then up to 15 characters at two bytes each. Unused slots, including
	 * the last two of the 35, stay 0, and null text sends only zeros.
	 */
	public final void sendText(byte row, String text) {
		if (text == null) {
			text = "";
		}

		int[] data = new int[35];
		int x = 0;
		data[0] = 227;
		data[1] = 32;
		data[2] = row;
		int l = text.length() > 15 ? 15 : text.length();

		// each character is sent as two bytes, high byte first
		for (int i = 0; i < l; ++i) {
			// Only the low 16 bits of each code point survive the masks.
			x = text.codePointAt(i);
			data[3 + i * 2] = x >> 8 & 255;
			data[4 + i * 2] = x & 255;
		}

		ToolkitDev.writeMcu(data);
	}

	/**
	 * Code 32 opens the radio page and sends update 28 with 30, and 33 opens the radio page. Codes
	 * 34, 35 and 36 open the audio player, Bluetooth audio and aux pages.
	 */
	public final void handleMenuKey(int code) {
		switch (code) {
		case 32:
			JumpPage.radio();
			if (code == 32) {
				HandlerRadio.update(28, 30);
			}
			break;
		case 33:
			JumpPage.radio();
			if (code == 32) {
				HandlerRadio.update(28, 27);
			}
			break;
		case 34:
			JumpPage.audioPlayer();
			break;
		case 35:
			JumpPage.btPageBtAvForce();
			break;
		case 36:
			JumpPage.aux();
		}

	}

}
