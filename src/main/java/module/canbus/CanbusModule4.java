/*
 * Links the head unit's state to a car's CAN interface through the MCU. While attached (between
 * in() and out()), it registers tick, poll and notify tasks that send the clock, media text,
 * volume and a 15-character source display with ToolkitDev.writeMcu. onHandle decodes incoming
 * frames into parameters, audio levels, radar distances and key presses. in() takes the high 16
 * bits of CanBusState.lastSource to choose which sync flags in settings are on, and only source 4
 * with the bus enabled fills the DelayedCommand queue and starts pollTask. pollTask compares the
 * levels the car reports with the targets that vol2Ic, eq2Ic and field2Ic compute, and sends any
 * difference through the debounce queue.
 */
package module.canbus;

import module.sound.EventSound;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import module.canbus.CanbusInfo;

import module.tv.DataTv;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import app.canbus2.CanbusKeys;

import dev.ToolkitDev;

import module.dvd.DataDvd;

import module.customer.DataCustomer;

import module.radio.EventRadio;
import module.radio.HandlerRadio;
import module.radio.DataRadio;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;


import util.JumpPage;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.NotifyEvent;
import util.ConcurrentSparseArray;

import java.util.Calendar;
import java.util.TimeZone;

// Canbus module that mirrors source, volume, tone and clock information to the car and routes its keys.
public class CanbusModule4 extends BaseModule {
	public int signalFlag;
	public int keyCode;
	public int lastStatus;
	/**
	 * Row of keyRouteTable held by the last key press from a 114 frame; 255 means none, and the
	 * release path checks for it before sending a release.
	 */
	public int activeIndex = 255;
	/**
	 * Same as activeIndex, but for key presses from 116 frames.
	 */
	public int lastActiveIndex = 255;
	/**
	 * Target volume table, indexed by the source volume clamped to 0..36; for example, source
	 * volume 3 gives 5.
	 */
	public static final int[] volumeLevels = { 0, 2, 3, 5, 6, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40 };
	/**
	 * Identity table for 0..10, indexed by halved EQ gains in eq2Ic.
	 */
	public static final int[] levelValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	/**
	 * Tone table, indexed by the balance or fade source clamped to 0..15; for example, index 4
	 * gives 2.
	 */
	public static final int[] toneLevels = { 0, 1, 1, 2, 2, 3, 3, 4, 5, 6, 7, 78, 8, 9, 9, 10 };
	// per-command debounce queue
	public static final ConcurrentSparseArray<DelayedCommand> delayedCommands = new ConcurrentSparseArray<DelayedCommand>();
	public static final NotifyEvent commandLock = new NotifyEvent();
	/**
	 * These statics form two groups. volumeIndex, balanceLevel, bassLevel and the right, left and
	 * subwoofer levels hold what the car last reported in a -90 frame. volume, trebleLevel,
	 * midLevel, frontLevel, rearLevel and centerLevel are targets computed from local sound state.
	 * pollTask sends a target whenever it differs from its paired reported level.
	 */
	public static int centerLevel;
	public static int balanceLevel;
	public static int bassLevel;
	public static int trebleLevel;
	public static int midLevel;
	public static int volumeIndex;
	public static int volume;
	public static int rightFaderLevel;
	public static int leftFaderLevel;
	public static int subwooferLevel;
	public static int frontLevel;
	public static int rearLevel;
	/**
	 * Starts at -1 so that the first clockTask run always writes a frame.
	 */
	public long lastClockSeconds = -1L;
	public int lastIs24Hour = -1;
	/**
	 * With 200, cycleLength / 100 is 2, so pollTask does its work on every second call only.
	 */
	public int cycleLength = 200;
	public int pollCount = 0;
	/**
	 * Reused for two things: the raw key byte of a 116 frame, and the knob direction (1 or 2) when
	 * that byte is zero.
	 */
	public int keyState = 0;
	// car key code -> key code sent to the system
	public int[][] keyRouteTable = { { 1, 7 }, { 2, 8 }, { 3, 13 }, { 4, 13 }, { 5, 18 }, { 6, 26 }, { 7, -1 }, { 8, 3 }, { 9, 4 }, { 10, 2 }, { 11, 2 }, { 13, 3 }, { 14, 4 }, { 15, 16 }, { 16, 6 }, { 129, 34 }, { 130, 35 }, { 131, 32 }, { 132, 33 }, { 133, 3 }, { 134, 4 }, { 135, 32 }, { 136, 33 }, { 137, 6 }, { 138, 6 }, { 141, 1 }, { 139, 5 }, { 140, 1 }, { 141, 9 } };
	/**
	 * Set to 4 by sendVolumeDisplay. countdownTask counts it down on each tick and redraws the
	 * source display at zero, so the volume display stays up for about four ticks.
	 */
	public int countdown = 0;
	public Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			if (countdown > 0) {
				countdown--;
			}
			// Once countdown is already zero, every tick and every radio band or frequency event
			// redraws the display right away.
			if (countdown == 0) {
				sendClockDisplay();
			}
		}
	};
	public Runnable volumeDisplayTask = new Runnable() {
		@Override
		public void run() {
			sendVolumeDisplay();
		}
	};
	public Runnable clockTask = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			// Whole seconds, so the frame is resent at most once per second, or when the
			// 12/24-hour setting changes.
			long sec = t.toMillis(false) / 1000L;
			boolean is24 = DateFormat.is24HourFormat(App.getInstance());
			if (lastClockSeconds != sec || lastIs24Hour != (is24 ? 1 : 0)) {
				lastClockSeconds = sec;
				lastIs24Hour = (is24 ? 1 : 0);
				// Year is sent as an offset from 2000, and the month is made 1-based because
				// Time.month counts from 0. amPm is Calendar.AM_PM, 0 or 1.
				byte year = (byte) (t.year - 2000);
				byte month = (byte) (t.month + 1);
				byte day = (byte) t.monthDay;
				byte hour = (byte) t.hour;
				byte minute = (byte) t.minute;
				byte amPm = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM));
				ToolkitDev.writeMcu(227, 10, -53, year, month, day, hour, minute, is24 ? 1 : 0, amPm, 0, 0, 0);
			}
		}
	};
	public Runnable shortTextTask = new Runnable() {
		@Override
		public void run() {
			// Title goes out as short text (7 characters at most) and artist as long text (15 at
			// most).
			sendShortText((byte) -45, DataMain.sId3Title);
		}
	};
	public Runnable longTextTask = new Runnable() {
		@Override
		public void run() {
			sendLongText((byte) -44, DataMain.sId3Artist);
		}
	};
	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (!CanBusState.isEnabled()) {
				return;
			}
			// skips one poll out of every cycleLength / 100
			if (cycleLength > 100) {
				pollCount++;
				if (pollCount == cycleLength / 100) {
					pollCount = 0;
					return;
				}
			}
			// The volume target is forced to volumeLevels[0], which is 0, while ACC is off, the
			// MCU is off or the source is muted.
			int eqLatch = DataMain.sAccOn;
			int power = DataMain.sMcuOn;
			int loop = DataSound.sMuteSrc;
			if (eqLatch == 0 || power == 0 || loop == 1) {
				volume = volumeLevels[0];
			} else {
				volume = volumeLevels[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
			}
			if (settings.volumeSync == 1 && volumeIndex != volume) {
				sendVolume();
			}
			if (settings.faderSync == 1) {
				// Pairs compared: right fader with front, left fader with rear, and subwoofer with
				// center. The send methods check their flag again.
				if (rightFaderLevel != frontLevel) {
					sendFront();
				}
				if (leftFaderLevel != rearLevel) {
					sendRear();
				}
				if (subwooferLevel != centerLevel) {
					sendCenter();
				}
			}
			if (settings.toneSync == 1) {
				if (balanceLevel != trebleLevel) {
					sendTreble();
				}
				if (bassLevel != midLevel) {
					sendMid();
				}
			}
		}
	};

	/**
	 * Every slot is filled with a space (32), and digits are written as 48 plus the digit. After a
	 * 227 prefix, each int is cast to byte, so 210 is stored as -46.
	 */
	public static void sendClockDisplay() {
		int i = 0;
		int[] data = new int[15];
		for (int i2 = 0; i2 < 15; i2++) {
			data[i2] = 32;
		}
		data[0] = 13;
		data[1] = 210;
		data[2] = getDisplayMode();
		switch (DataMain.sAppId) {
			case 1: {
				int band = DataRadio.sBand;
				// Bands other than 65536..65538 show five frequency digits with no separator; for
				// example, 1530 gives " 1530". Bands 65536..65538 put a separator (46) before the
				// last shown digit and drop the units digit; for example, 8750 gives " 87.5".
				if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
					data[3] = 48;
					// Preset is (channel & 0xFF) % 6 + 1, so it always falls in '1'..'6' after the
					// leading '0'.
					data[4] = (DataRadio.sChannel & 0xFF) % 6 + 1 + 48;
					if ((data[4]) == 0) {
						data[4] = (54);
					}
					int freq = DataRadio.sFreq;
					data[6] = (freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48);
					data[7] = ((freq % 10000) / 1000 == 0 ? (freq % 10000) / 1000 + 32 : (freq % 10000) / 1000 + 48);
					data[8] = ((freq % 1000) / 100 + 48);
					data[9] = ((freq % 100) / 10 + 48);
					data[10] = ((freq % 10) + 48);
				} else {
					data[3] = 48;
					data[4] = (DataRadio.sChannel & 0xFF) % 6 + 1 + 48;
					if ((data[4]) == 0) {
						data[4] = (54);
					}
					int freq = DataRadio.sFreq;
					data[6] = (freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48);
					data[7] = ((freq % 10000) / 1000 + 48);
					data[8] = ((freq % 1000) / 100 + 48);
					data[9] = 46;
					data[10] = ((freq % 100) / 10 + 48);
				}
				break;
			}
			case 4:
				// Layout is a three-digit track, a space, then minutes and seconds as four digits;
				// for example, track 7 at 125 s gives "007 0205".
				if (DataDvd.sTotalTrack != 0) {
					int track = DataMain.sTrack;
					data[3] = track / 100 % 10 + 48;
					data[4] = track / 10 % 10 + 48;
					data[5] = track % 10 + 48;
					data[6] = 32;
					int playTime = DataDvd.sPlayTime;
					data[7] = playTime / 60 / 10 + 48;
					data[8] = playTime / 60 % 10 + 48;
					data[9] = playTime % 60 / 10 + 48;
					data[10] = playTime % 60 % 10 + 48;
				}
				break;
			case 6:
				// For TV type 1, the channel (one or two digits), a 45 separator, then sFreq / 100
				// with a separator before the last two digits; for example, a value of 5525 gives
				// "55.25".
				if (DataTv.sTvType == 1) {
					int index = DataTv.sChannel;
					if (index / 10 > 0) {
						data[3] = index / 10 + 48;
					}
					data[4] = index % 10 + 48;
					data[5] = 45;
					int value = DataTv.sFreq / 100;
					int high = value / 10000;
					if (high > 0) {
						data[6] = high + 48;
					}
					data[7] = (value % 10000) / 1000 + 48;
					data[8] = ((value % 1000) / 100 + 48);
					data[9] = 46;
					data[10] = ((value % 100) / 10 + 48);
					data[11] = (value % 10) / 1 + 48;
				}
				break;
			case 8:
			case 9:
				// Apps 8 and 9 use the same track/time layout as DVD, read from DataMain.
				if (DataMain.sTrackCnt != 0) {
					int track = DataMain.sTrack;
					data[3] = track / 100 % 10 + 48;
					data[4] = track / 10 % 10 + 48;
					data[5] = track % 10 + 48;
					data[6] = 32;
					int time = DataMain.sPlayTime;
					data[7] = time / 60 / 10 + 48;
					data[8] = time / 60 % 10 + 48;
					data[9] = time % 60 / 10 + 48;
					data[10] = time % 60 % 10 + 48;
				}
				break;
		}
		int[] data2 = new int[16];
		data2[0] = 227;
		while (true) {
			if (i >= 15) {
				ToolkitDev.writeMcu(data2);
				return;
			}
			data2[i + 1] = (byte) (data[i]);
			i++;
		}
	}

	/**
	 * Maps the current app to a display mode code. Radio bands 65536..65538 give 1..3 and bands 0
	 * and 1 give 4 and 5. When sHostBackcar is 1, it returns 16 whatever the app.
	 */
	public static byte getDisplayMode() {
		int r0;

		switch (DataMain.sAppId) {
			case 0:
				r0 = 9;
				break;
			case 1:
				if (DataRadio.sBand - 65536 == 0) {
					r0 = 1;
				} else if (1 == DataRadio.sBand - 65536) {
					r0 = 2;
				} else if (2 == DataRadio.sBand - 65536) {
					r0 = 3;
				} else if (0 + DataRadio.sBand == 0) {
					r0 = 4;
				} else if (1 == DataRadio.sBand - 0) {
					r0 = 5;
				} else {
					r0 = 0;
				}
				break;
			case 2:
			case 3:
				r0 = 10;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					r0 = 7;
				} else if (DataDvd.sDeviceType == 2) {
					r0 = 14;
				} else if (DataDvd.sDeviceType == 3) {
					r0 = 13;
				} else {
					r0 = 0;
				}
				break;
			case 5:
				r0 = 12;
				break;
			case 6:
				r0 = 8;
				break;
			case 7:
				r0 = 11;
				break;
			case 8:
			case 10:
				r0 = 13;
				break;
			default:
				r0 = 0;
				break;
		}
		if (DataMain.sHostBackcar == 1) {
			return 16;
		}
		return (byte) r0;
	}

	/**
	 * Does nothing when no DelayedCommand is registered for the id, which is the case before
	 * init() runs.
	 */
	public static void sendCommand(int commandId, int value) {
		DelayedCommand command = delayedCommands.get(commandId);
		if (command != null) {
			command.schedule(value);
		}
	}

	/**
	 * Maps radar levels 0..4 to 15, 9, 6, 3 and 0. Any other value gives 15, the same as 0.
	 */
	public static int mapLevelCode(int value) {
		switch (value) {
			case 0: return 15;
			case 1: return 9;
			case 2: return 6;
			case 3: return 3;
			case 4: return 0;
			default: return 15;
		}
	}

	/**
	 * Registers a 100 ms debounce entry for each id used by the send methods: 1 volume, 2 mid, 3
	 * treble, 4 front, 6 center and 8 rear.
	 */
	public final void init() {
		delayedCommands.put(3, new DelayedCommand(3, 100));
		delayedCommands.put(2, new DelayedCommand(2, 100));
		delayedCommands.put(4, new DelayedCommand(4, 100));
		delayedCommands.put(6, new DelayedCommand(6, 100));
		delayedCommands.put(8, new DelayedCommand(8, 100));
		delayedCommands.put(1, new DelayedCommand(1, 100));
	}

	/**
	 * Buffer of 35 is 3 header slots plus 15 characters at two big-endian bytes each. Slots past
	 * the text stay 0, and a null text sends an all-zero payload.
	 */
	public final void sendLongText(byte type, String text) {
		int maxLen = 15;
		if (text == null) {
			text = "";
		}
		int[] buf = new int[35];
		buf[0] = 227;
		buf[1] = 32;
		buf[2] = type;
		int n = text.length() > maxLen ? maxLen : text.length();
		for (int i = 0; i < n; i++) {
			int c = text.codePointAt(i);
			buf[3 + i * 2] = (c >> 8) & 0xFF;
			buf[4 + i * 2] = c & 0xFF;
		}
		ToolkitDev.writeMcu(buf);
	}

	/**
	 * Buffer of 19 is 3 header slots plus 7 two-byte characters; longer text is cut to 7.
	 */
	public final void sendShortText(byte type, String text) {
		if (text == null) {
			text = "";
		}
		int maxLen = 7;
		int[] buf = new int[19];
		buf[0] = 227;
		buf[1] = 16;
		buf[2] = type;
		int n = text.length() >= maxLen ? maxLen : text.length();
		for (int i = 0; i < n; i++) {
			int c = text.codePointAt(i);
			buf[3 + i * 2] = (c >> 8) & 0xFF;
			buf[4 + i * 2] = c & 0xFF;
		}
		ToolkitDev.writeMcu(buf);
	}

	/**
	 * Each send method is synchronized on the module and returns early when its group flag is off.
	 * Mid and treble follow toneSync; front, rear and center follow faderSync.
	 */
	public final synchronized void sendMid() {
		if (settings.toneSync == 0) {
			return;
		}
		sendCommand(2, midLevel);
	}

	public final synchronized void sendFront() {
		if (settings.faderSync == 0) {
			return;
		}
		sendCommand(4, frontLevel);
	}

	public final synchronized void sendTreble() {
		if (settings.toneSync == 0) {
			return;
		}
		sendCommand(3, trebleLevel);
	}

	public final synchronized void sendRear() {
		if (settings.faderSync == 0) {
			return;
		}
		sendCommand(8, rearLevel);
	}

	public final synchronized void sendCenter() {
		if (settings.faderSync == 0) {
			return;
		}
		sendCommand(6, centerLevel);
	}

	public final synchronized void sendVolume() {
		if (settings.volumeSync == 0) {
			return;
		}
		sendCommand(1, volume);
	}

	/**
	 * Runs after in() sets the sync flags, so the flag checks inside these three methods see the
	 * new configuration.
	 */
	public final void initCanbusState() {
		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	@Override
	public void in() {
		int sourceId = CanBusState.lastSource;
		// For example, a lastSource of 0x00040000 selects configuration 4.
		sourceId = (sourceId >> 16) & 0xFFFF;
		// Clock and media-text tasks are registered whatever the bus state; the volume display and
		// countdown hooks are added only when the bus is enabled.
		CanbusFactory.addTickTask(clockTask);
		EventMain.NE_ID3_TITLE.addNotify(shortTextTask, 1);
		EventMain.NE_ID3_ARTIST.addNotify(longTextTask, 1);
		settings.state = 0;
		if (CanBusState.isEnabled()) {
			CanbusFactory.addTickTask(countdownTask);
			EventSound.NE_VOL_SRC.addNotify(volumeDisplayTask, 1);
			EventSound.NE_MUTE_SRC.addNotify(volumeDisplayTask, 1);
			EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
		}
		switch (sourceId) {
			// Any unknown source falls through to case 0 with all sync turned off.
			default:
			case 0:
				settings.appPackages = null;
				settings.mediaSync = 0;
				settings.phoneSync = 0;
				settings.naviSync = 0;
				settings.volumeSync = 0;
				settings.toneSync = 0;
				settings.faderSync = 0;
				settings.clockSync = 0;
				break;
			case 1:
			case 2:
				// Sources 1 and 2 start no poll task, so these flags only gate direct send calls
				// and the *2Ic updates.
				if (DataCustomer.sCustomerId == 14) {
					settings.toneSync = 1;
					settings.faderSync = 1;
				} else {
					settings.toneSync = 0;
					settings.faderSync = 0;
				}
				settings.appPackages = null;
				settings.mediaSync = 0;
				settings.phoneSync = 0;
				settings.naviSync = 0;
				settings.volumeSync = 0;
				settings.clockSync = 0;
				break;
			case 3:
				settings.appPackages = new String[] { "com.valdetra.canbus" };
				settings.mediaSync = 0;
				settings.phoneSync = 0;
				settings.naviSync = 0;
				settings.volumeSync = 0;
				settings.toneSync = 0;
				settings.faderSync = 0;
				settings.clockSync = 0;
				break;
			case 4:
				settings.appPackages = new String[] { "com.valdetra.canbus" };
				settings.mediaSync = 0;
				settings.phoneSync = 0;
				settings.naviSync = 0;
				settings.volumeSync = 1;
				settings.toneSync = 1;
				settings.faderSync = 1;
				settings.clockSync = 0;
				// Order matters here: init() fills the queue before pollTask can call sendCommand,
				// and initCanbusState runs after the flags are set.
				if (CanBusState.isEnabled()) {
					init();
					CanbusKeys.addPollTask(pollTask);
					initCanbusState();
				}
				break;
		}
	}

	@Override
	public void out() {
		// Undoes every registration in() can make, including the poll task added only for source
		// 4.
		CanbusFactory.removeTickTask(clockTask);
		EventMain.NE_ID3_TITLE.removeNotify(shortTextTask);
		EventMain.NE_ID3_ARTIST.removeNotify(longTextTask);
		CanbusFactory.removeTickTask(countdownTask);
		EventSound.NE_VOL_SRC.removeNotify(volumeDisplayTask);
		EventSound.NE_MUTE_SRC.removeNotify(volumeDisplayTask);
		EventRadio.NE_RADIO_BAND.removeNotify(countdownTask);
		EventRadio.NE_RADIO_FREQ.removeNotify(countdownTask);
		CanbusKeys.removePollTask(pollTask);
	}

	@Override
	public void onHandle(byte[] data, int off, int len) {
		// Byte off+1 is the frame type, and the payload starts at off+2.
		switch (data[off + 1]) {
			case -90:
				// For example, byte 8 = 0x1A sends 1 for param 1, 1 for param 2 and 2 for param 3.
				CanbusFactory.sendParam(1, (data[off + 8] >> 4) & 1);
				CanbusFactory.sendParam(2, (data[off + 8] >> 3) & 1);
				CanbusFactory.sendParam(3, (data[off + 8] >> 0) & 7);
				CanbusFactory.sendParam(4, (data[off + 9] >> 0) & 255);
				if (CanBusState.isEnabled()) {
					// Bytes are masked to unsigned before clamping, so 0xFF is read as 255 and
					// clamped to 40 or 10 instead of being negative.
					volumeIndex = ToolkitMath.clamp(data[off + 2] & 0xFF, 0, 40);
					balanceLevel = ToolkitMath.clamp(data[off + 4] & 0xFF, 0, 10);
					bassLevel = ToolkitMath.clamp(data[off + 3] & 0xFF, 0, 10);
					rightFaderLevel = ToolkitMath.clamp(data[off + 5] & 0xFF, 0, 10);
					leftFaderLevel = ToolkitMath.clamp(data[off + 9] & 0xFF, 0, 10);
					subwooferLevel = ToolkitMath.clamp(data[off + 7] & 0xFF, 0, 10);
				}
				break;
			default:
				break;
			case -32:
				if (CanBusState.isEnabled()) {
					handleKeyAction(data[off + 2] & 0xFF);
				}
				break;
			case -16:
				// The rest of the frame (len - 2 bytes) is decoded with the platform default
				// charset.
				CanbusFactory.setDisplayName(new String(data, off + 2, len - 2));
				break;
			case 65:
				if (CanBusState.isEnabled()) {
					// Eight radar bytes: four rear sensors, then four front sensors.
					HandlerMain.radarRl(mapLevelCode(data[off + 2] & 0xFF));
					HandlerMain.radarRml(mapLevelCode(data[off + 3] & 0xFF));
					HandlerMain.radarRmr(mapLevelCode(data[off + 4] & 0xFF));
					HandlerMain.radarRr(mapLevelCode(data[off + 5] & 0xFF));
					HandlerMain.radarFl(mapLevelCode(data[off + 6] & 0xFF));
					HandlerMain.radarFml(mapLevelCode(data[off + 7] & 0xFF));
					HandlerMain.radarFmr(mapLevelCode(data[off + 8] & 0xFF));
					HandlerMain.radarFr(mapLevelCode(data[off + 9] & 0xFF));
				}
				break;
			case 114:
				if (CanBusState.isEnabled()) {
					// Bit 7 of byte 2 becomes signalFlag 0/1; bytes 7 and 6 are passed as a signed
					// 16-bit steering angle.
					signalFlag = (data[off + 2] & 0xFF) & 128;
					if (signalFlag == 128) {
						signalFlag = 1;
					} else {
						signalFlag = 0;
					}
					CanbusFactory.sendSteerAngleSigned16(data[off + 7], data[off + 6], true, 540);
					// A non-zero code searches keyRouteTable, sends a press (0) of the mapped key
					// and remembers the row; codes not in the table send nothing. A zero code
					// sends a release (1) for the remembered row and clears it.
					keyCode = data[off + 4] & 0xFF;
					int i = 0;
					while (true) {
						if (i < keyRouteTable.length) {
							if (keyCode == keyRouteTable[i][0]) {
								if (keyCode != 0) {
									activeIndex = i;
									break;
								}
								break;
							}
							i++;
						} else {
							break;
						}
					}
					if (keyCode != 0) {
						if (i < keyRouteTable.length) {
							CanbusKeys.sendKey(keyRouteTable[i][1], 0);
							break;
						} else {
							break;
						}
					} else {
						if (activeIndex < keyRouteTable.length && activeIndex != 255) {
							CanbusKeys.sendKey(keyRouteTable[activeIndex][1], 1);
						}
						activeIndex = 255;
						break;
					}
				}
				break;
			case 116:
				if (CanBusState.isEnabled()) {
					// A non-zero byte gets bit 7 set so it matches the 129..141 rows; for example,
					// 3 becomes 131, which sends key 32.
					keyState = data[off + 2] & 0xFF;
					if (keyState != 0) {
						keyState |= 128;
						int i = 0;
						while (true) {
							if (i < keyRouteTable.length) {
								if (keyState == keyRouteTable[i][0]) {
									if (keyState != 0) {
										lastActiveIndex = i;
										break;
									}
									break;
								}
								i++;
							} else {
								break;
							}
						}
						if (keyState != 0) {
							if (i < keyRouteTable.length) {
								CanbusKeys.sendKey(keyRouteTable[i][1], 0);
								break;
							} else {
								break;
							}
						} else {
							if (lastActiveIndex < keyRouteTable.length && lastActiveIndex != 255) {
								CanbusKeys.sendKey(keyRouteTable[lastActiveIndex][1], 1);
							}
							lastActiveIndex = 255;
							break;
						}
					} else if (keyState == 0) {
						if (lastActiveIndex < keyRouteTable.length && lastActiveIndex != 255) {
							CanbusKeys.sendKey(keyRouteTable[lastActiveIndex][1], 1);
						}
						// With a zero key byte, byte 3 is read as a knob counter. A change of any
						// size sends one press and release; for example, 10 to 12 sends key 7. If
						// the counter is unchanged, keyState stays 0 and nothing is sent.
						lastActiveIndex = 255;
						// knob position change: 1 = up, 2 = down, with wrap-around between 0 and 255
						if ((data[off + 3] & 0xFF) != lastStatus) {
							if (lastStatus == 0 && (data[off + 3] & 0xFF) == 255) {
								keyState = 2;
							} else if (lastStatus == 255 && (data[off + 3] & 0xFF) == 0) {
								keyState = 1;
							} else if ((data[off + 3] & 0xFF) > lastStatus) {
								keyState = 1;
							} else {
								keyState = 2;
							}
						}
						// Always stored, so the next frame is compared against this one.
						lastStatus = data[off + 3] & 0xFF;
						if (keyState == 1) {
							CanbusKeys.sendKey(7, 0);
							CanbusKeys.sendKey(7, 1);
						} else if (keyState == 2) {
							CanbusKeys.sendKey(8, 0);
							CanbusKeys.sendKey(8, 1);
						}
					}
				}
				break;
		}
	}

	@Override
	public ModuleObject get(int commandId, int[] ints, float[] floats, String[] strings) {
		return null;
	}

	@Override
	public void cmd(int commandId, int[] ints, float[] floats, String[] strings) {
		switch (commandId) {
			case 0:
				if (intsOk(ints, 2)) {
					ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
					break;
				} else {
					return;
				}
			case 1003:
				ToolkitDev.writeMcu(227, 2, -3, 1, 0);
				break;
		}
	}

	@Override
	public void register(IModuleCallback request, int index, int mask) {
		if (index < 0 || index >= 5) {
			return;
		}
		ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
	}

	@Override
	public void field2Ic(int[] values) {
		if (CanBusState.isEnabled() && settings.toneSync == 1) {
			trebleLevel = toneLevels[ToolkitMath.clamp(DataSound.sBalSrc, 0, 15)];
			midLevel = toneLevels[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 15)];
		}
	}

	@Override
	public void eq2Ic(int[] values) {
		if (CanBusState.isEnabled() && settings.faderSync == 1) {
			int[] targets = DataSound.EQ_GAIN_SRC;
			frontLevel = levelValues[ToolkitMath.clamp(targets[0] >> 1, 0, 10)];
			rearLevel = levelValues[ToolkitMath.clamp(targets[1] >> 1, 0, 10)];
			centerLevel = levelValues[ToolkitMath.clamp(targets[2] >> 1, 0, 10)];
		}
	}

	@Override
	public void vol2Ic(int value) {
		if (CanBusState.isEnabled() && settings.volumeSync == 1) {
			volume = volumeLevels[ToolkitMath.clamp(value, 0, 36)];
		}
	}

	/**
	 * countdown is set to 4 first so the next ticks keep this display up before the source view
	 * returns. A muted source or a volume of zero shows a four-character label. Otherwise it shows
	 * a three-character label and the volume, with a tens digit only from 10 up; for example, 23
	 * gives '2' '3'.
	 */
	public void sendVolumeDisplay() {
		int[] data = new int[15];
		Log.d("LG", "CarDisVolume");
		countdown = 4;
		for (int i = 0; i < 15; i++) {
			data[i] = 32;
		}
		data[0] = 13;
		data[1] = 210;
		data[2] = getDisplayMode();
		int shown;
		if (DataSound.sMuteSrc != 1 && (shown = DataSound.sVolDst) != 0) {
			data[3] = 86;
			data[4] = 79;
			data[5] = 76;
			if (shown >= 10) {
				data[7] = (shown / 10 + 48);
			}
			data[8] = (shown % 10 + 48);
		} else {
			data[3] = 77;
			data[4] = 85;
			data[5] = 84;
			data[6] = 69;
		}
		int[] data2 = new int[16];
		data2[0] = 227;
		int i = 0;
		while (i < 15) {
			data2[i + 1] = (byte) (data[i]);
			i++;
		}
		ToolkitDev.writeMcu(data2);
	}

	/**
	 * Driven by -32 frames. Codes 32..34 change band only when the current band is in the checked
	 * range, codes 35..39 open pages, and other codes are ignored.
	 */
	public void handleKeyAction(int key) {
		switch (key) {
			case 32:
				if (DataRadio.sBand >= 0 && DataRadio.sBand < 65536) {
					HandlerRadio.band(0);
				}
				break;
			case 33:
				if (DataRadio.sBand >= 65536 && DataRadio.sBand < 131072) {
					HandlerRadio.band(65536);
				}
				break;
			case 34:
				if (DataRadio.sBand >= 65536 && DataRadio.sBand < 131072) {
					HandlerRadio.band(65537);
				}
				break;
			case 35:
				JumpPage.dvd();
				break;
			case 36:
				JumpPage.audioPlayer();
				break;
			case 37:
				JumpPage.btPageBtAvForce();
				break;
			case 38:
				JumpPage.aux();
				break;
			case 39:
				JumpPage.audioPlayer();
				break;
		}
	}

	// Coalesces value changes and sends only the latest one after the delay.
	public static class DelayedCommand implements Runnable {

		public final int commandId;
		public final int delayMillis;
		/**
		 * Overwritten by every schedule call; scheduled stays true while a post is pending.
		 */
		public int pendingValue;
		public boolean scheduled = false;

		public DelayedCommand(int commandId, int delayMillis) {
			this.commandId = commandId;
			this.delayMillis = delayMillis;
		}

		/**
		 * Only the first call in a window posts. Later calls just replace the value, so 5, 6 and 7
		 * within 100 ms send one frame carrying 7.
		 */
		public synchronized void schedule(int value) {
			pendingValue = value;
			if (!scheduled) {
				scheduled = true;
				HandlerNotRemove.getInstance().postDelayed(this, delayMillis);
			}
		}

		@Override
		public synchronized void run() {
			// The flag is cleared after the write so the next schedule posts again. Both methods
			// lock the same object, so the value and the flag change together.
			ToolkitDev.writeMcu(227, 2, 173, commandId, pendingValue);
			scheduled = false;
		}
	}
}
