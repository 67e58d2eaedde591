/*
 * Connects a car's CAN bus to the head unit in both directions. parseFrame switches on the frame's
 * second byte and turns the payload into key presses (CanbusKeys), settings values (CanbusFactory)
 * and radar and temperature updates (HandlerMain). The outgoing side writes MCU packets: the clock
 * from timeSyncTask, the media title from sendTitle and a 34-character info line from
 * sendDisplayInfo. onInit puts the two periodic tasks on the CanbusFactory queue and hooks the
 * title and poll tasks to events, and onRelease undoes each of those registrations. Key fields
 * keep the index of the last pressed key between frames, so that a later release frame can send
 * the release of that same key.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.radio.DataRadio;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.main.EventMain;
import util.NotifyEvent;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.canbus.DataCanbus;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;
import module.main.DataMain;
import module.tv.DataTv;

import java.io.UnsupportedEncodingException;
import module.canbus.HandlerCanbus;
import module.dvd.DataDvd;

public class ClockSync2 extends BaseModule {
	// No file of the tree holds these; written from their callers.
	private static class MediaInfo {
		/**
		 * Sent by titleTask and sourceTitleTask when DataMain.sId3Title is null or empty.
		 */
		static String fallbackTitle;
		/**
		 * Selects the source code that sendTitle writes into byte 3. Values 3, 4 and 5 also make
		 * sourceTitleTask send sId3Title even when it is empty.
		 */
		static int sourceType;
	}

	private static class MediaEvents {
		/**
		 * onInit subscribes titleTask here, so every notification resends the current title.
		 */
		static final NotifyEvent infoEvents = new NotifyEvent();
	}

	/**
	 * Index into KeyCanKeyTable2 of the last pressed key from frame 33. A release frame uses it
	 * and then sets it to 255.
	 */
	public int TemCanKey2;
	public int CanKey;
	/**
	 * Index into KeyCanKeyTable of the last pressed key from frame 17. The value 255 means that no
	 * press is pending, and the check in parseFrame skips the release in that case.
	 */
	public int TemCanKey = 255;
	public int[][] KeyCanKeyTable;
	public int CanKey2;
	public int[][] KeyCanKeyTable2;

	public ClockSync2() {
		this.CanKey = 255;
		// Each row is {code reported by the car, key passed to CanbusKeys.sendKey}. For example,
		// car code 24 sits at index 12 and is sent as key 1.
		this.KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {13, 34}, {14, 35}, {15, 29}, {16, 6}, {24, 1}, {34, 5}};
		this.CanKey2 = 255;
		this.KeyCanKeyTable2 = new int[][]{{1, 25}, {2, 3}, {3, 4}, {4, 29}, {6, 6}, {40, 18}, {43, 5}, {44, 2}, {69, 7}, {70, 8}};
	}

	/**
	 * Runs from the CanbusFactory queue. The packet goes out only when toMillis/6000 or the
	 * 24-hour setting differs from the stored values, so repeated runs within the same span send
	 * nothing.
	 */
	public Runnable timeSyncTask = new Runnable() {
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			long nowMinute = time.toMillis(false) / 6000L;
			int is24hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			if (ClockSync2.this.lastSyncMinute != nowMinute || ClockSync2.this.last24HourFormat != is24hour) {
				ClockSync2.this.lastSyncMinute = nowMinute;
				ClockSync2.this.last24HourFormat = is24hour;
				// Time.year is the full year and Time.month counts from 0. For example, 2024
				// becomes 24 and March (month 2) becomes 3.
				byte year = (byte) (time.year - 2000);
				byte month = (byte) (time.month + 1);
				byte day = (byte) time.monthDay;
				ToolkitDev.writeMcu(227, 10, -53, 0, (byte) time.hour, (byte) time.minute, 0, 0, is24hour, year, month, day, 2);
			}

		}
	};
	/**
	 * Both fields start at -1, which no real value can equal, so the first run of timeSyncTask
	 * always sends.
	 */
	public long lastSyncMinute = -1L;
	public int last24HourFormat = -1;
	/**
	 * Queued in onInit, so the info line is rebuilt and resent on every queue pass.
	 */
	public Runnable updateDisplayTask = new Runnable() {
		@Override
		public void run() {
			ClockSync2.sendDisplayInfo();
		}
	};
	/**
	 * Set to 5 by startPollTask. Each pollTask run decrements it first, so the runs that see 4, 3,
	 * 2 and 1 may send a request, and the run that sees 0 cancels and resets.
	 */
	public int repeatCounter = 0;
	public Runnable startPollTask = new Runnable() {
		@Override
		public void run() {
			// Runs on NE_ACC_ON. It posts pollTask and rearms the counter.
			CanbusKeys.post(ClockSync2.this.pollTask);
			ClockSync2.this.repeatCounter = 5;
		}
	};

	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			--ClockSync2.this.repeatCounter;
			if (ClockSync2.this.repeatCounter > 0) {
				// Requests are sent only for car types 217 and 218, and only while DataMain.sAccOn
				// is 1. Otherwise the run just uses up one count.
				if (DataMain.sAccOn == 1) {
					switch (DataCanbus.sCanbusId_H) {
						case 217:
							ToolkitDev.writeMcu(227, 2, 36, 9, 23);
							break;
						case 218:
							ToolkitDev.writeMcu(227, 2, 36, 25, 23);
					}

				}
			} else {
				// Cancels any pending pollTask and restores the count, so the next startPollTask
				// begins a fresh round of up to four requests.
				CanbusKeys.removeCallbacks(ClockSync2.this.pollTask);
				ClockSync2.this.repeatCounter = 5;
			}

		}
	};

	/** Sends up to 24 bytes of the title, tagged with a code for the current media source type. */
	public final void sendTitle(String text) {
		// The packet is 30 values: three fixed header values, a source code in byte 3, zeros in
		// bytes 4 and 5, and 24 title bytes in bytes 6 to 29. A source type other than 2 to 5
		// leaves the default 6 in byte 3.
		byte[] btext = new byte[24];
		byte i;
		// A null title sends the header with 24 zero bytes, which is how sourceTitleTask blanks
		// the title when sId3Title is null for source types 3 to 5.
		if (text == null) {
			int[] buf = new int[]{-29, 27, -51, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			switch (MediaInfo.sourceType) {
				case 2:
					buf[3] = 0;
					break;
				case 3:
					buf[3] = 2;
					break;
				case 4:
					buf[3] = 1;
					break;
				case 5:
					buf[3] = 4;
			}

			for (i = 0; i < 24; ++i) {
				buf[6 + i] = 0;
			}

			ToolkitDev.writeMcu(buf);
		} else {
			// getBytes uses the platform default charset, and the result is cut to 24 bytes with
			// no regard for multi-byte characters. For example, "Hello" yields 5 bytes followed by
			// 19 zeros.
			byte[] bytes = text.getBytes();
			byte count;
			if (bytes.length > 24) {
				count = 24;
			} else {
				count = (byte) bytes.length;
			}

			for (i = 0; i < count; ++i) {
				btext[i] = bytes[i];
			}

			for (i = count; i < 24; ++i) {
				btext[i] = 0;
			}

			int[] data = new int[]{-29, 27, -51, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			switch (MediaInfo.sourceType) {
				case 2:
					data[3] = 0;
					break;
				case 3:
					data[3] = 2;
					break;
				case 4:
					data[3] = 1;
					break;
				case 5:
					data[3] = 4;
			}

			for (i = 0; i < 24; ++i) {
				data[6 + i] = btext[i];
			}

			ToolkitDev.writeMcu(data);
		}

	}

	public Runnable titleTask = new Runnable() {
		@Override
		public void run() {
			// Prefers the ID3 title and falls back to MediaInfo.fallbackTitle only when the ID3
			// title is null or empty.
			if (DataMain.sId3Title != null && !DataMain.sId3Title.isEmpty()) {
				ClockSync2.this.sendTitle(DataMain.sId3Title);
			} else {
				ClockSync2.this.sendTitle(MediaInfo.fallbackTitle);
			}

		}
	};
	public Runnable sourceTitleTask = new Runnable() {
		@Override
		public void run() {
			// For source types 3 to 5 the ID3 title is sent even when it is null or empty. Other
			// types fall back the same way titleTask does.
			switch (MediaInfo.sourceType) {
				case 3:
				case 4:
				case 5:
					ClockSync2.this.sendTitle(DataMain.sId3Title);
					break;
				default:
					if (DataMain.sId3Title != null && !DataMain.sId3Title.isEmpty()) {
						ClockSync2.this.sendTitle(DataMain.sId3Title);
					} else {
						ClockSync2.this.sendTitle(MediaInfo.fallbackTitle);
					}
			}

		}
	};

	/** Builds the 34-character info line for the current source and sends it to the MCU. */
	public static void sendDisplayInfo() {
		// Every slot starts as ASCII space (32), so a source that writes nothing, or a case that
		// breaks early, still sends a blank line after the four header slots. Slot 1 is 145, slot
		// 2 is 1, slot 3 is the mode from getDisplayMode, and text begins at slot 4.
		int[] showData;
		showData = new int[34];
		for (int index = 0; index < 34; ++index) {
			showData[index] = 32;
		}

		showData[0] = 32;
		byte pos = (byte) (0 + 1);
		showData[0 + pos++] = 145;
		showData[pos++] = 1;
		showData[pos++] = getDisplayMode();
		switch (DataMain.sAppId) {
			case 1: {
				int band = DataRadio.sBand;
				// Any band other than the three FM codes 65536 to 65538 takes the AM branch. Band
				// 0 is labelled 1, and every other value is labelled 2.
				if (band != 65536 && band != 65537 && band != 65538) {
					// AM bands
					showData[pos++] = 65;
					showData[pos++] = 77;
					if (band == 0) {
						showData[pos++] = 49;
					} else {
						showData[pos++] = 50;
					}

					showData[pos++] = 32;
					// The preset digit is the low byte of sChannel modulo 6, plus 1, so it is
					// always 1 to 6. For example, channel 7 gives '2'.
					showData[pos++] = ((DataRadio.sChannel & 255) % 6 + 1) + 48;
					showData[pos++] = 32;
					int frequency = DataRadio.sFreq;
					// Leading zero digits become spaces (0 + 32). For example, sFreq 999 is
					// written as two spaces followed by "999".
					showData[pos++] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
					showData[pos++] = frequency % 10000 / 1000 == 0 ? frequency % 10000 / 1000 + 32 : frequency % 10000 / 1000 + 48;
					showData[pos++] = 48 + frequency % 1000 / 100;
					showData[pos++] = 48 + frequency % 100 / 10;
					showData[pos++] = frequency % 10 + 48;
					showData[pos++] = 32;
					showData[pos++] = 75;
					showData[pos++] = 72;
					showData[pos++] = 90;
					break;
				}

				// FM bands
				showData[pos++] = 70;
				showData[pos++] = 77;
				if (band == 65536) {
					showData[pos++] = 49;
				} else {
					showData[pos++] = 50;
				}

				showData[pos++] = 32;
				showData[pos++] = ((DataRadio.sChannel & 255) % 6 + 1) + 48;
				showData[pos++] = 32;
				int frequency = DataRadio.sFreq;
				// FM places a '.' (46) before the last two digits. For example, sFreq 10170 gives
				// "101.70", and 8750 gives " 87.50", where only the ten-thousands digit may become
				// a space.
				showData[pos++] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
				showData[pos++] = 48 + frequency % 10000 / 1000;
				showData[pos++] = 48 + frequency % 1000 / 100;
				showData[pos++] = 46;
				showData[pos++] = 48 + frequency % 100 / 10;
				showData[pos++] = frequency % 10 + 48;
				showData[pos++] = 32;
				showData[pos++] = 77;
				showData[pos++] = 72;
				showData[pos++] = 90;
				break;
			}
			case 2:
				showData[pos++] = 32;
				showData[pos++] = 66;
				showData[pos++] = 84;
				showData[pos++] = 32;
				showData[pos++] = 80;
				showData[pos++] = 72;
				showData[pos++] = 79;
				showData[pos++] = 78;
				showData[pos++] = 69;
				showData[pos++] = 32;
				break;
			case 3:
				showData[pos++] = 32;
				showData[pos++] = 66;
				showData[pos++] = 84;
				showData[pos++] = 32;
				showData[pos++] = 65;
				showData[pos++] = 86;
				showData[pos++] = 32;
				break;
			case 7:
				showData[pos++] = 32;
				showData[pos++] = 73;
				showData[pos++] = 80;
				showData[pos++] = 79;
				showData[pos++] = 68;
				showData[pos++] = 32;
				break;
			case 8:
			case 9: {
				// No tracks means only the header is sent. Otherwise the line shows a 4-digit
				// track and an mm:ss time.
				if (0 == DataMain.sTrackCnt) {
					break;
				}

				showData[pos++] = 77;
				showData[pos++] = 69;
				showData[pos++] = 68;
				showData[pos++] = 73;
				showData[pos++] = 65;
				showData[pos++] = 32;
				// The track is taken modulo 10000 and zero-padded. For example, track 12 gives
				// "0012".
				int track = DataMain.sTrack % 10000;
				showData[pos++] = track / 1000 + 48;
				showData[pos++] = track % 1000 / 100 + 48;
				showData[pos++] = track % 100 / 10 + 48;
				showData[pos++] = track % 10 + 48;
				// sPlayTime is in seconds, and minutes wrap at 60. For example, 754 gives "12:34".
				int time = DataMain.sPlayTime;
				showData[pos++] = 32;
				showData[pos++] = time / 60 % 60 / 10 + 48;
				showData[pos++] = time / 60 % 60 % 10 + 48;
				showData[pos++] = 58;
				showData[pos++] = time % 60 / 10 + 48;
				showData[pos++] = time % 60 % 10 + 48;
				break;
			}
			case 4: {
				// A play state of 0 leaves the line blank after the header. Otherwise the layout
				// matches the media case, using the DVD track and time.
				if (0 == DataDvd.sPlayState) {
					break;
				}

				showData[pos++] = 77;
				showData[pos++] = 69;
				showData[pos++] = 68;
				showData[pos++] = 73;
				showData[pos++] = 65;
				showData[pos++] = 32;
				int track = DataDvd.sPlayTrack % 10000;
				showData[pos++] = track / 1000 + 48;
				showData[pos++] = track % 1000 / 100 + 48;
				showData[pos++] = track % 100 / 10 + 48;
				showData[pos++] = track % 10 + 48;
				int position = DataDvd.sPlayTime;
				showData[pos++] = 32;
				showData[pos++] = position / 60 % 60 / 10 + 48;
				showData[pos++] = position / 60 % 60 % 10 + 48;
				showData[pos++] = 58;
				showData[pos++] = position % 60 / 10 + 48;
				showData[pos++] = position % 60 % 10 + 48;
				break;
			}
			case 5:
				showData[pos++] = 32;
				showData[pos++] = 65;
				showData[pos++] = 85;
				showData[pos++] = 88;
				showData[pos++] = 32;
				break;
			case 6: {
				// Only TV type 1 writes anything. The channel's tens digit appears only when the
				// channel is 10 or more.
				if (1 == DataTv.sTvType) {
					showData[pos++] = 84;
					showData[pos++] = 86;
					showData[pos++] = 32;
					int channel = DataTv.sChannel;
					if (channel / 10 > 0) {
						showData[pos++] = 48 + channel / 10;
					}

					showData[pos++] = 48 + channel % 10;
					showData[pos++] = 45;
					// sFreq is divided by 100, and the leading digit is dropped when it is zero.
					// For example, 5525000 gives 55250, which is written as "552.50".
					int frequency = DataTv.sFreq / 100;
					if (frequency / 10000 > 0) {
						showData[pos++] = 48 + frequency / 10000;
					}

					showData[pos++] = 48 + frequency % 10000 / 1000;
					showData[pos++] = 48 + frequency % 1000 / 100;
					showData[pos++] = 46;
					showData[pos++] = 48 + frequency % 100 / 10;
					showData[pos++] = 48 + frequency % 10 / 1;
					showData[pos++] = 77;
					showData[pos++] = 104;
					showData[pos++] = 122;
				}
				break;
			}
			default:
				break;
		}

		// Byte 0 is 227, followed by the 34 slots. The cast to byte means values above 127 wrap,
		// so 145 is sent as -111.
		int[] packet = new int[35];
		packet[0] = 227;

		for (int index = 0; index < 34; ++index) {
			packet[index + 1] = (byte) showData[index];
		}

		ToolkitDev.writeMcu(packet);
	}

	/** Returns the display mode code for the current source; 16 overrides all others. */
	public static int getDisplayMode() {
		int mode;
		switch (DataMain.sAppId) {
			case 0:
				mode = 9;
				break;
			case 1:
				// The three FM band codes map to 1 to 3, and AM bands 0 and 1 map to 4 and 5. Any
				// other band gives 0.
				if (DataRadio.sBand == 65536) {
					mode = 1;
				} else if (DataRadio.sBand == 65537) {
					mode = 2;
				} else if (DataRadio.sBand == 65538) {
					mode = 3;
				} else if (0 == DataRadio.sBand) {
					mode = 4;
				} else if (1 == DataRadio.sBand) {
					mode = 5;
				} else {
					mode = 0;
				}
				break;
			case 2:
			case 3:
				mode = 10;
				break;
			case 4:
				if (1 == DataDvd.sDeviceType) {
					mode = 6;
				} else {
					mode = 13;
				}
				break;
			case 5:
				mode = 12;
				break;
			case 6:
				mode = 8;
				break;
			case 7:
				mode = 11;
				break;
			case 8:
			case 10:
				mode = 13;
				break;
			default:
				mode = 0;
				break;
		}

		if (1 == DataMain.sHostBackcar) {
			mode = 16;
		}

		return mode;
	}

	/**
	 * Car types 54, 217 and 218 get a package name; all others get null. The four flags are set to
	 * the same values in both branches.
	 */
	@Override
	public void onInit() {
		switch (DataCanbus.sCanbusId_H) {
			case 54:
			case 217:
			case 218:
				this.settings.packageNames = new String[]{"com.valdetra.canbus"};
				this.settings.primaryFlag = 1;
				this.settings.secondaryFlag = 1;
				this.settings.tertiaryFlag = 1;
				this.settings.extraFlag = 0;
				break;
			default:
				this.settings.packageNames = null;
				this.settings.primaryFlag = 1;
				this.settings.secondaryFlag = 1;
				this.settings.tertiaryFlag = 1;
				this.settings.extraFlag = 0;
		}

		CanbusFactory.addToQueueJ(this.timeSyncTask);
		CanbusFactory.addToQueueJ(this.updateDisplayTask);
		EventMain.NE_ID3_TITLE.addNotify(this.titleTask, 1);
		EventMain.NE_APP_ID.addNotify(this.sourceTitleTask, 1);
		// NE_APP_ID triggers both sourceTitleTask and titleTask, so a source change can send the
		// title twice.
		EventMain.NE_APP_ID.addNotify(this.titleTask, 1);
		MediaEvents.infoEvents.addNotify(this.titleTask, 1);
		EventMain.NE_ACC_ON.addNotify(this.startPollTask, 1);
	}

	/**
	 * Also removes any pending pollTask, so a poll round started by ACC on does not continue after
	 * release.
	 */
	@Override
	public void onRelease() {
		CanbusFactory.removeFromQueueJ(this.timeSyncTask);
		CanbusFactory.removeFromQueueJ(this.updateDisplayTask);
		EventMain.NE_ID3_TITLE.removeNotify(this.titleTask);
		EventMain.NE_APP_ID.removeNotify(this.sourceTitleTask);
		EventMain.NE_APP_ID.removeNotify(this.titleTask);
		MediaEvents.infoEvents.removeNotify(this.titleTask);
		EventMain.NE_ACC_ON.removeNotify(this.startPollTask);
		CanbusKeys.removeCallbacks(this.pollTask);
	}

	@Override
	public ModuleObject get(int type, int[] params, float[] fparams, String[] sparams) {
		return null;
	}

	@Override
	public void cmd(int type, int[] ivs, float[] fvs, String[] svs) {
		switch (type) {
			case 0:
				ToolkitDev.writeMcu(227, 4, 111, (byte) ivs[0], (byte) ivs[1], 0, 0);
				break;
			case 1:
				ToolkitDev.writeMcu(227, 2, -102, (byte) ivs[0], (byte) ivs[1]);
		}

	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) {
		// Guards the index into DataCanbus.DATA. Other values of updateCode are ignored.
		if (updateCode >= 0 && updateCode < 126) {
			ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
		}

	}

	/**
	 * The frame type is the signed byte at offset + 1, so types above 127 appear as negative
	 * cases. For example, -16 is 240.
	 */
	@Override
	public void parseFrame(byte[] bArray, int offset, int length) {
		switch (bArray[offset + 1]) {
			case 17:
				// A non-zero code sends a press (state 0) of the mapped key and remembers its
				// index. Code 0 sends a release (state 1) of the remembered key and clears it. For
				// example, code 24 followed by code 0 gives sendKey(1, 0) and then sendKey(1, 1).
				// An unknown non-zero code leaves index equal to the table length, so no key is
				// sent.
				this.CanKey = bArray[offset + 4] & 255;

				// Declared here but also used by case 33, since switch cases share one scope. The
				// for loop in case 33 assigns it before use.
				int index;
				for (index = 0; index < this.KeyCanKeyTable.length; ++index) {
					if (this.CanKey == this.KeyCanKeyTable[index][0]) {
						if (this.CanKey != 0) {
							this.TemCanKey = index;
						}
						break;
					}
				}

				if (this.CanKey != 0) {
					if (index < this.KeyCanKeyTable.length) {
						CanbusKeys.sendKey(this.KeyCanKeyTable[index][1], 0);
					}
				} else {
					if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
						CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
					}

					this.TemCanKey = 255;
				}

				HandlerCanbus.HandguijNew(bArray[offset + 9] & 255, bArray[offset + 8] & 255, true, 540);
				CanbusFactory.sendIntParam(104, bArray[offset + 2] >> 3 & 1);
				CanbusFactory.sendIntParam(106, bArray[offset + 7] & 255);
				// Because >> binds tighter than &, this sends the top two bits of byte 8 as a
				// value from 0 to 3.
				CanbusFactory.sendIntParam(102, 3 & bArray[offset + 8] >> 6);
				CanbusFactory.sendIntsParam(98, new int[]{bArray[offset + 10] & 255});
				// Bits 1 and 0 of byte 10 are passed as the two flags for the 360-degree view.
				Type1Xp1Data.CanbusRightAndLeft360View(bArray[offset + 10] >> 1 & 1, bArray[offset + 10] >> 0 & 1, 0);
				break;
			case 18:
				byte doorBits = bArray[offset + 4];
				// Bits 7 and 6 feed params 1 and 2. The two are swapped when the driver sits on
				// the right.
				if (0 == DataCanbus.sDriverOnRight) {
					CanbusFactory.sendIntParam(1, doorBits >> 7 & 1);
					CanbusFactory.sendIntParam(2, doorBits >> 6 & 1);
				} else {
					CanbusFactory.sendIntParam(1, doorBits >> 6 & 1);
					CanbusFactory.sendIntParam(2, doorBits >> 7 & 1);
				}

				CanbusFactory.sendIntParam(3, doorBits >> 5 & 1);
				CanbusFactory.sendIntParam(4, doorBits >> 4 & 1);
				CanbusFactory.sendIntParam(5, doorBits >> 3 & 1);
				break;
			case 33:
				// Unlike frame 17, press or release is decided by byte 3 rather than by the key
				// code. A release sends the key remembered at the last press, even if the current
				// code is not in the table.
				this.CanKey2 = bArray[offset + 2] & 255;
				byte pressed = bArray[offset + 3];

				for (index = 0; index < this.KeyCanKeyTable2.length; ++index) {
					if (this.CanKey2 == this.KeyCanKeyTable2[index][0]) {
						if (this.CanKey2 != 0) {
							this.TemCanKey2 = index;
						}
						break;
					}
				}

				if ((pressed & 255) != 0) {
					if (index < this.KeyCanKeyTable2.length) {
						CanbusKeys.sendKey(this.KeyCanKeyTable2[index][1], 0);
					}
				} else {
					if (this.TemCanKey2 < this.KeyCanKeyTable2.length) {
						CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
					}

					this.TemCanKey2 = 255;
				}
				break;
			case 49:
				int value2 = bArray[offset + 2] & 255;
				int value3 = bArray[offset + 3] & 255;
				int value4 = bArray[offset + 4] & 255;
				int value6 = bArray[offset + 6] & 255;
				int value7 = bArray[offset + 7] & 255;
				int leftTemp = bArray[offset + 8] & 255;
				int rightTemp = bArray[offset + 9] & 255;
				int carMode = bArray[offset + 11] & 255;
				int value12 = bArray[offset + 12] & 255;
				int value13 = bArray[offset + 13] & 255;
				CanbusFactory.sendIntParam(10, value2 >> 6 & 1);
				CanbusFactory.sendIntParam(42, value2 >> 4 & 1);
				CanbusFactory.sendIntParam(13, value2 >> 3 & 1);
				CanbusFactory.sendIntParam(14, value2 >> 2 & 1);
				CanbusFactory.sendIntParam(11, value2 >> 0 & 3);
				CanbusFactory.sendIntParam(12, value3 >> 4 & 1);
				CanbusFactory.sendIntParam(16, value4 >> 5 & 1);
				CanbusFactory.sendIntParam(65, value4 >> 4 & 1);
				boolean firstBit = false;
				boolean secondBit = false;
				boolean thirdBit = false;
				// The raw value goes to param 77, and the three flags go to params 19, 20 and 18.
				// For example, 5 sets 19 and 20 to 1 and 18 to 0. Values not listed leave all
				// three at 0.
				switch (value6 & 255) {
					case 3:
						secondBit = true;
						break;
					case 5:
						firstBit = true;
						secondBit = true;
						break;
					case 6:
						firstBit = true;
						break;
					case 11:
						thirdBit = true;
						break;
					case 12:
						secondBit = true;
						thirdBit = true;
						break;
					case 13:
						firstBit = true;
						thirdBit = true;
						break;
					case 14:
						firstBit = true;
						secondBit = true;
						thirdBit = true;
						break;
					default:
						break;
				}

				CanbusFactory.sendIntParam(77, value6);
				CanbusFactory.sendIntParam(19, firstBit ? 1 : 0);
				CanbusFactory.sendIntParam(20, secondBit ? 1 : 0);
				CanbusFactory.sendIntParam(18, thirdBit ? 1 : 0);
				CanbusFactory.sendIntParam(21, value7 & 255);
				// When this system property is true, the left and right bytes are swapped before
				// mapping, so params 27 and 28 trade sources.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					int swap = leftTemp;
					leftTemp = rightTemp;
					rightTemp = swap;
				}

				// Raw 254 is sent as -2 and 255 as -3. Every other byte is sent unchanged. Params
				// 28 and 40 follow the same rule.
				switch (leftTemp & 255) {
					case 254:
						CanbusFactory.sendIntParam(27, -2);
						break;
					case 255:
						CanbusFactory.sendIntParam(27, -3);
						break;
					default:
						CanbusFactory.sendIntParam(27, leftTemp);
				}

				switch (rightTemp & 255) {
					case 254:
						CanbusFactory.sendIntParam(28, -2);
						break;
					case 255:
						CanbusFactory.sendIntParam(28, -3);
						break;
					default:
						CanbusFactory.sendIntParam(28, rightTemp);
				}

				CanbusFactory.sendIntParam(44, carMode & 255);
				switch (value12 & 255) {
					case 254:
						CanbusFactory.sendIntParam(40, -2);
						break;
					case 255:
						CanbusFactory.sendIntParam(40, -3);
						break;
					default:
						CanbusFactory.sendIntParam(40, value12);
				}

				// Scaled as 600 + 5 × raw. For example, 40 gives 800.
				HandlerMain.tempOut(600 + value13 * 5);
				break;
			case 65:
				// Bytes 2 to 5 hold the rear sensors and bytes 6 to 9 the front ones. Each goes
				// through mapLevelCode.
				HandlerMain.radarRl(mapLevelCode(bArray[offset + 2] & 255));
				HandlerMain.radarRml(mapLevelCode(bArray[offset + 3] & 255));
				HandlerMain.radarRmr(mapLevelCode(bArray[offset + 4] & 255));
				HandlerMain.radarRr(mapLevelCode(bArray[offset + 5] & 255));
				int rawFirst = bArray[offset + 6] & 255;
				int rawSecond = bArray[offset + 7] & 255;
				int rawThird = bArray[offset + 8] & 255;
				int rawFourth = bArray[offset + 9] & 255;
				// The comparison uses the raw front bytes, not the mapped levels. A change stores
				// the new values and, when the host is not in reverse, triggers the radar view by
				// posting CONTROL_CAR_RADAR.
				if (Type1Xp1Data.RadarFl != rawFirst || Type1Xp1Data.RadarFml != rawSecond || Type1Xp1Data.RadarFmr != rawThird || Type1Xp1Data.RadarFr != rawFourth) {
					Type1Xp1Data.RadarFl = rawFirst;
					Type1Xp1Data.RadarFml = rawSecond;
					Type1Xp1Data.RadarFmr = rawThird;
					Type1Xp1Data.RadarFr = rawFourth;
					if (0 == DataMain.sHostBackcar) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}

				HandlerMain.radarFl(mapLevelCode(bArray[offset + 6] & 255));
				HandlerMain.radarFml(mapLevelCode(bArray[offset + 7] & 255));
				HandlerMain.radarFmr(mapLevelCode(bArray[offset + 8] & 255));
				HandlerMain.radarFr(mapLevelCode(bArray[offset + 9] & 255));
				break;
			case 97:
				CanbusFactory.sendIntsParam(124, new int[]{bArray[offset + 2] >> 5 & 1});
				CanbusFactory.sendIntParam(110, bArray[offset + 2] >> 4 & 1);
				CanbusFactory.sendIntParam(111, bArray[offset + 2] >> 0 & 15);
				CanbusFactory.sendIntsParam(112, new int[]{bArray[offset + 3] >> 4 & 1});
				CanbusFactory.sendIntParam(113, bArray[offset + 3] >> 0 & 15);
				CanbusFactory.sendIntParam(114, bArray[offset + 4] >> 4 & 1);
				CanbusFactory.sendIntsParam(115, new int[]{bArray[offset + 5] >> 4 & 15});
				CanbusFactory.sendIntParam(116, bArray[offset + 5] >> 0 & 1);
				CanbusFactory.sendIntsParam(117, new int[]{bArray[offset + 6] >> 4 & 1});
				CanbusFactory.sendIntParam(118, bArray[offset + 6] >> 0 & 1);
				CanbusFactory.sendIntsParam(119, new int[]{bArray[offset + 7] >> 4 & 1});
				CanbusFactory.sendIntParam(120, bArray[offset + 7] >> 0 & 15);
				CanbusFactory.sendIntsParam(121, new int[]{bArray[offset + 8] >> 4 & 1});
				CanbusFactory.sendIntParam(122, bArray[offset + 8] >> 0 & 1);
				CanbusFactory.sendIntParam(123, bArray[offset + 9] >> 4 & 1);
				break;
			case -16:
				// Decodes length - 2 bytes from offset + 2 with the default charset, so the frame
				// must be at least 2 bytes long.
				CanbusFactory.setDisplayName(new String(bArray, offset + 2, length - 2));
				break;
			case -101:
				String title;
				try {
					// Reads a fixed 48 bytes from offset + 4. A shorter array makes the String
					// constructor throw IndexOutOfBoundsException, which this catch does not
					// handle.
					title = new String(bArray, offset + 4, 48, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					title = "";
				}

				CanbusFactory.sendStringParam(125, title);
				break;
			case -32:
				// Each recognised sub-code sends a press and an immediate release of one key: 32
				// maps to key 75 and 33 to key 74. Other sub-codes are ignored.
				switch (bArray[offset + 2]) {
					case 32:
						CanbusKeys.sendKey(75, 0);
						CanbusKeys.sendKey(75, 1);
						break;
					case 33:
						CanbusKeys.sendKey(74, 0);
						CanbusKeys.sendKey(74, 1);
				}
		}

	}

	/** Maps a level reported by the car (1..7) to the code used by the settings; anything else gives 15. */
	public static int mapLevelCode(int level) {
		// Raw 0, which the radar bytes can carry, falls through to 15 along with every value above
		// 7. For example, level 4 returns 6 and level 0 returns 15.
		switch (level) {
			case 1:
				return 0;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 6;
			case 5:
				return 7;
			case 6:
				return 8;
			case 7:
				return 9;
			default:
				return 15;
		}
	}
}
