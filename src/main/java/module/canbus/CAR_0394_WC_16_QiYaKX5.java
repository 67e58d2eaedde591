/*
 * Links a vehicle bus adapter to the head unit in both directions. onHandle picks a frame by its
 * type byte at offset+1 and turns the payload into CanbusFactory.sendParam slots, key presses,
 * radar, door and climate values. onReceive rebuilds 0x55-headed frames from a second byte stream
 * and passes them to parseFrame4. in() registers periodic tasks and picks an MCU setup and feature
 * flags from CanBusState.lockState; out() undoes the registrations. Sound settings are mapped
 * through tables into static target fields, and pollTask compares these targets with the values
 * the -90 frame reports, sending any difference through a coalescing DelayedCommand.
 */
package module.canbus;

import app.canbus.BaseModule;

import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub.DisplayCommands;

import app.ObjApp;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.sound.EventSound;
import module.sound.DataSound;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;


import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;

import dev.ToolkitDev;

import util.log.LogType;

public class CAR_0394_WC_16_QiYaKX5 extends BaseModule implements IReceiver {
	private final int deviceType = 1;
	private int frameId = 0;
	/**
	 * Pairs of {incoming key code, key code for CanbusKeys.sendKey}. The search is linear and the
	 * first match wins; a miss leaves the index equal to frameMap.length.
	 */
	private int[][] frameMap = { { 129, 7 }, { 130, 8 }, { 131, 12 },
			{ 132, 13 }, { 133, 18 }, { 134, 26 }, { 136, 3 }, { 137, 4 },
			{ 138, 2 }, { 139, 2 }, { 160, 27 }, { 161, 28 }, { 197, 76 },
			{ 198, 1 }, { 199, 18 }, { 1, 0 }, { 2, 3 }, { 3, 4 }, { 6, 6 },
			{ 22, 29 }, { 36, 2 }, { 40, 18 }, { 54, 5 }, { 55, 16 },
			{ 56, 39 }, { 57, 1 }, { 74, 38 }, { 75, 21 }, { 43, 5 },
			{ 53, 1 }, { 47, 55 }, { 71, 74 }, { 72, 75 }, { 73, 15 },
			{ 91, 3 }, { 92, 4 } };
	/**
	 * Reported values (modeIndex, frontLevel, rearLevel, sideLevel, tempSetA, tempSetB) are filled
	 * by the -90 frame. pollTask compares each with a target: currentIndex, leftSetting,
	 * centerSetting, rightSetting, airSetA and airSetB, in that order. These are static, so every
	 * instance shares them.
	 */
	public static int modeIndex;
	public static int currentIndex;
	public static int frontLevel;
	public static int rearLevel;
	public static int sideLevel;
	public static int leftSetting;
	public static int centerSetting;
	public static int rightSetting;
	public static int tempSetA;
	public static int tempSetB;
	public static int airSetA;
	public static int airSetB;
	/**
	 * Always 0 or 1 after setDisplayMode, which also stores it in preference slot 1.
	 */
	public static int displayMode;
	/**
	 * Last absolute level seen in a 0x22 frame with direction 2 or 3; it is the baseline for
	 * counting step keys.
	 */
	private int brightnessLevel = 0;
	private Runnable clockTask = new Runnable() {

		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			// Dividing milliseconds by 10000 makes the bucket change every ten seconds. The write
			// below therefore happens at most once per bucket, or sooner when the 12/24-hour
			// setting changes.
			long minute = time.toMillis(false) / 10000;
			int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1
					: 0;
			if (CAR_0394_WC_16_QiYaKX5.this.lastSyncTime != minute
					|| CAR_0394_WC_16_QiYaKX5.this.lastHourFormat != is24Hour) {
				CAR_0394_WC_16_QiYaKX5.this.lastSyncTime = minute;
				CAR_0394_WC_16_QiYaKX5.this.lastHourFormat = is24Hour;
				// A year of 2000+n is sent as n. Time.month counts from 0, so January becomes 1.
				byte year = (byte) (time.year - 2000);
				byte month = (byte) (time.month + 1);
				byte monthday = (byte) time.monthDay;
				ToolkitDev
						.writeMcu(227, 10, -53,
								0, (byte) time.hour,
								(byte) time.minute, 0, 0, is24Hour,
								year, month, monthday, 2);
			}
		}
	};
	/**
	 * Starts at -1, so the first run of clockTask always writes.
	 */
	private long lastSyncTime = -1;
	private int lastHourFormat = -1;
	/**
	 * The value 0xff means no key is held. keyId and frameSlot keep the frameMap row of the last
	 * press, so a release is sent for that row whatever code the release frame carries.
	 */
	private int keySlot;
	private int keyId = 0xff;
	private int frameSlot = 0xff;
	/**
	 * toggleIndex alternates between these two values on each call to cmd case 0.
	 */
	private int[] ackCodes = new int[] { 34, 204 };
	private int toggleIndex = 0;
	/**
	 * A value of 0 means no 0x11 key is being tracked. A press sets it to 1 and starts retryTask.
	 */
	private byte retryCount = 0;
	private Runnable retryTask = new Runnable() {

		@Override
		public void run() {
			// Counts the runs. Once the count passes 5 the task unregisters itself and clears the
			// counter, so a later 0x11 press is accepted even if no release frame arrived.
			CAR_0394_WC_16_QiYaKX5.this.retryCount = (byte) (CAR_0394_WC_16_QiYaKX5.this.retryCount + 1);
			if (CAR_0394_WC_16_QiYaKX5.this.retryCount > 5) {
				CanbusKeys
						.removeCallback(CAR_0394_WC_16_QiYaKX5.this.retryTask);
				CAR_0394_WC_16_QiYaKX5.this.retryCount = 0;
			}
		}
	};
	/**
	 * Reassembly state for onReceive. frameStart is the scan position. frameLength, when non-zero
	 * between calls, is the end index of an incomplete frame that was moved to index 0.
	 */
	private final byte[] receiveBuffer = new byte[1024];
	private int bufferLength = 0;
	private int frameStart = 0;
	private int frameLength = 0;
	/**
	 * With 200, pollTask skips every second run: the counter reaches 200/100 = 2, resets and
	 * returns.
	 */
	private int pollIntervalMs = 200;
	/**
	 * Preferences named after this class. Slot 1 holds the display mode.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);
	/**
	 * Indexed by volume clamped to 0..36. Volume 5 gives 10, volume 12 gives 21.
	 */
	private static final int[] modeIndexTable = new int[] { 0, 2, 4, 6, 8, 10,
			12, 14, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
			31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45 };
	/**
	 * Indexed by EQ gain halved and clamped to 0..10, so gain 7 becomes 3 and then 13. The values
	 * stay within the 6..26 range of the -90 frame.
	 */
	private static final int[] levelTableA = new int[] { 6, 8, 10, 13, 15, 16,
			17, 19, 22, 24, 26 };
	/**
	 * Indexed by fade or balance clamped to 0..16, so 5 maps to 12.
	 */
	private static final int[] levelTableB = new int[] { 6, 7, 8, 9, 10, 12,
			14, 15, 16, 17, 18, 20, 22, 23, 24, 25, 26 };
	/**
	 * Last absolute level from a 0x22 frame with direction 1.
	 */
	private int volumeLevel = 0;
	/**
	 * Runs on ACC on. It reapplies the stored display mode and zeroes both step baselines, so the
	 * next 0x22 frame is counted up from 0.
	 */
	private Runnable restoreTask = new Runnable() {

		@Override
		public void run() {
			CAR_0394_WC_16_QiYaKX5.this.setDisplayMode(CAR_0394_WC_16_QiYaKX5.this.mSph
					.get(1, 0));
			CAR_0394_WC_16_QiYaKX5.this.volumeLevel = 0;
			CAR_0394_WC_16_QiYaKX5.this.brightnessLevel = 0;
		}
	};
	/**
	 * Filled by init() with ids 1 to 6. Until then postCommand finds nothing, and the send methods
	 * do nothing.
	 */
	private static final ConcurrentSparseArray<DelayedCommand> commandMap = new ConcurrentSparseArray<DelayedCommand>();

	/**
	 * Computes the targets right away from the current sound state. null is passed because eq2Ic
	 * and field2Ic read DataSound and ignore their argument.
	 */
	private final void applyDefaults() {
		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	private final void parseFrame4(byte[] buffer, int offset, int length) {
		if (buffer == null || offset < 0 || length < 2
				|| offset + length > buffer.length) {
			return;
		}
		// Case 0x55 reads fixed positions 2 to 7, which is why it needs eight bytes from offset.
		switch (buffer[offset]) {
		case 0x55:
			if (offset + 8 > buffer.length) {
				break;
			}
			// Bytes 2 to 7 are published raw and signed as slots 107 to 112.
			CanbusFactory.sendParam(107,
					new int[] { buffer[offset + 2] });
			CanbusFactory.sendParam(108,
					new int[] { buffer[offset + 3] });
			CanbusFactory.sendParam(109,
					new int[] { buffer[offset + 4] });
			CanbusFactory.sendParam(110,
					buffer[offset + 5]);
			CanbusFactory.sendParam(111,
					new int[] { buffer[offset + 6] });
			CanbusFactory.sendParam(112,
					new int[] { buffer[offset + 7] });

			// Bytes 2 and 3 also go out unsigned to slots 27 and 28, the same slots the 0x31 frame
			// fills.
			CanbusFactory.sendParam(27, buffer[offset + 2] & 0xff);
			CanbusFactory.sendParam(28, buffer[offset + 3] & 0xff);

			int value = (buffer[offset + 4] >> 0) & 0x0F;
			CanbusFactory
					.sendParam(21, value);
			// The high nibble of byte 4 sets three flags. For example, 7 sets all three, 5 sets 18
			// and 19, and 0 sets none.
			value = (buffer[offset + 4] >> 4) & 0x0F;
			CanbusFactory.sendParam(18,
					value == 4 || value == 5 || value == 6 || value == 7 ? 1 : 0);
			CanbusFactory.sendParam(20,
					value == 2 || value == 3 || value == 4 || value == 7 ? 1 : 0);
			CanbusFactory.sendParam(19,
					value == 1 || value == 2 || value == 5 || value == 7 ? 1 : 0);
			// Byte 6 bits 0, 1, 2, 5 and 6 go to slots 13, 11, 62, 65 and 16. The low two bits of
			// byte 7 go to slot 12.
			CanbusFactory.sendParam(13,
					(buffer[offset + 6] >> 0) & 0x01);
			CanbusFactory.sendParam(11,
					((buffer[offset + 6] >> 1) & 0x01));
			CanbusFactory.sendParam(62,
					((buffer[offset + 6] >> 2) & 0x01));
			CanbusFactory.sendParam(65,
					((buffer[offset + 6] >> 5) & 0x01));
			CanbusFactory.sendParam(16,
					((buffer[offset + 6] >> 6) & 0x01));
			CanbusFactory.sendParam(12,
					(buffer[offset + 7] >> 0) & 0x03);
			break;
		case 0x57:
			CanbusFactory.setDisplayName(
					new String(buffer, offset + 2, length - 2));
			break;
		}
	}

	/**
	 * Hands the value to the DelayedCommand for this id, which merges rapid calls into one MCU
	 * write.
	 */
	private static void postCommand(int id, int value) {
		DelayedCommand command = commandMap.get(id);
		if (command != null) {
			command.send(value);
		}
	}

	/**
	 * Drops null input and arrays of two bytes or fewer.
	 */
	private static void sendRaw(byte[] buffer) {
		if ((buffer != null) && (buffer.length > 2)) {
			ToolkitDev.writeCanbusDirect(buffer);
		}
	}

	/**
	 * Each sender checks its feature flag and posts to a fixed id: index to 1, airSetB to 2,
	 * airSetA to 3, left, center and right settings to 4, 5 and 6.
	 */
	private final synchronized void sendCurrentIndex() {
		if (settings.indexEnabled == 0) {
			return;
		}
		CAR_0394_WC_16_QiYaKX5.postCommand(1, currentIndex);
	}

	private final synchronized void sendAirSetA() {
		if (settings.levelEnabled == 0) {
			return;
		}
		CAR_0394_WC_16_QiYaKX5.postCommand(3, airSetA);
	}

	private final synchronized void sendAirSetB() {
		if (settings.levelEnabled == 0) {
			return;
		}
		CAR_0394_WC_16_QiYaKX5.postCommand(2, airSetB);
	}

	private final synchronized void sendLeftSetting() {
		if (settings.settingsEnabled == 0) {
			return;
		}
		CAR_0394_WC_16_QiYaKX5.postCommand(4, leftSetting);
	}

	private final synchronized void sendCenterSetting() {
		if (settings.settingsEnabled == 0) {
			return;
		}
		CAR_0394_WC_16_QiYaKX5.postCommand(5, centerSetting);
	}

	private final synchronized void sendRightSetting() {
		if (settings.settingsEnabled == 0) {
			return;
		}
		CAR_0394_WC_16_QiYaKX5.postCommand(6, rightSetting);
	}

	/**
	 * Clamps the mode, so 5 becomes 1 and -2 becomes 0. It publishes the mode as slot 105 and
	 * writes the preference only when it differs from the stored value.
	 */
	private void setDisplayMode(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 1) {
			mode = 1;
		}
		CAR_0394_WC_16_QiYaKX5.displayMode = mode;
		CanbusFactory.sendParam(105, mode);

		int storedMode = this.mSph.get(1, 0);
		if (storedMode != CAR_0394_WC_16_QiYaKX5.displayMode) {
			this.mSph.putDelay(1,
					CAR_0394_WC_16_QiYaKX5.displayMode);
		}
	}

	@Override
	public void in() {
		this.mSph.addTick();

		// Display and ACC listeners are only registered when the bus is enabled, but clockTask is
		// always queued.
		if (CanBusState.isEnabled()) {
			CanbusFactory.addToQueueJ(DisplayCommands.timeTask);
			EventSound.NE_VOL_SRC.addNotify(DisplayCommands.timeTask, 1);
			EventSound.NE_MUTE_SRC.addNotify(DisplayCommands.timeTask, 1);
			EventMain.NE_ACC_ON.addNotify(this.restoreTask, 1);
		}

		CanbusFactory.addToQueueJ(this.clockTask);

		// These reset the shared settings each time. Cases 0, 1, 2 and 4, and any value outside
		// 0..13, leave the three enabled flags as they were.
		settings.initState = 0;
		settings.phaseA = 1;
		settings.phaseB = 1;
		settings.mode = 0;

		// Each case sends a fixed MCU setup and sets the feature flags. Only cases 3, 6, 8 and 10
		// turn the flags on and start polling.
		switch (CanBusState.lockState) {
		case 0:
			ToolkitDev.writeMcu(227, 2, 36,
					40, 9);
			break;
		case 1:
			ToolkitDev.writeMcu(227, 2, 36,
					38, 9);
			break;
		case 2:
			ToolkitDev.writeMcu(227, 2, 36,
					36, 9);
			break;
		case 3:
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 1;
			settings.levelEnabled = 1;
			settings.settingsEnabled = 1;
			ToolkitDev.writeMcu(227, 2, 36,
					36, 9);
			if (CanBusState.isEnabled()) {
				// init() must run before pollTask is registered; otherwise postCommand finds no
				// DelayedCommand and every send is lost.
				init();
				CanbusKeys.addCallback(this.pollTask);
				applyDefaults();
			}
			break;
		case 4:
			// Case 4 sends nothing to the MCU. It only chooses packageNames by screen orientation.
			int ori = App.getInstance().getResources()
					.getConfiguration().orientation;
			if (Configuration.ORIENTATION_PORTRAIT == ori) {
				settings.packageNames = new String[] { "com.valdetra.canbus" };
			} else {
				settings.packageNames = null;
			}
			break;
		case 5:
			ToolkitDev.writeMcu(227, 2, 36,
					44, 9);
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 0;
			settings.levelEnabled = 0;
			settings.settingsEnabled = 0;
			break;
		case 6:
			ToolkitDev.writeMcu(227, 2, 36,
					44, 9);
			settings.packageNames = new String[] { "com.valdetra.canbus" };
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 1;
			settings.levelEnabled = 1;
			settings.settingsEnabled = 1;
			if (CanBusState.isEnabled()) {
				init();
				CanbusKeys.addCallback(this.pollTask);
				applyDefaults();
			}
			break;
		case 7:
			ToolkitDev.writeMcu(227, 2, 36,
					42, 9);
			settings.packageNames = null;
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 0;
			settings.levelEnabled = 0;
			settings.settingsEnabled = 0;
			break;
		case 8:
			ToolkitDev.writeMcu(227, 2, 36,
					42, 9);
			settings.packageNames = null;
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 1;
			settings.levelEnabled = 1;
			settings.settingsEnabled = 1;
			if (CanBusState.isEnabled()) {
				init();
				CanbusKeys.addCallback(this.pollTask);
				applyDefaults();
			}
			break;
		case 9:
			ToolkitDev.writeMcu(227, 2, 36,
					46, 9);
			settings.packageNames = null;
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 0;
			settings.levelEnabled = 0;
			settings.settingsEnabled = 0;
			break;
		case 10:
			ToolkitDev.writeMcu(227, 2, 36,
					45, 9);
			settings.packageNames = null;
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 1;
			settings.levelEnabled = 1;
			settings.settingsEnabled = 1;
			if (CanBusState.isEnabled()) {
				init();
				CanbusKeys.addCallback(this.pollTask);
				applyDefaults();
			}
			break;
		case 11:
			ToolkitDev.writeMcu(227, 2, 36,
					47, 9);
			settings.packageNames = null;
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 0;
			settings.levelEnabled = 0;
			settings.settingsEnabled = 0;
			break;
		case 12:
			ToolkitDev.writeMcu(227, 2, 36,
					48, 9);
			settings.packageNames = null;
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 0;
			settings.levelEnabled = 0;
			settings.settingsEnabled = 0;
			break;
		case 13:
			ToolkitDev.writeMcu(227, 2, 36,
					49, 9);
			settings.packageNames = new String[] { "com.valdetra.canbus" };
			settings.initState = 1;
			settings.phaseA = 1;
			settings.phaseB = 1;
			settings.indexEnabled = 0;
			settings.levelEnabled = 0;
			settings.settingsEnabled = 0;
			break;
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] Strings) {
		switch (what) {
		case 0:
			// The same packet goes out three times, but only while lastSource holds this value.
			// ints[0] is the command code.
			if (262538 == CanBusState.lastSource) {
				sendRaw(new byte[] { 51, 5, (byte) (ints[0]), (byte) ackCodes[toggleIndex % 2], 37, 1, -86 });
				sendRaw(new byte[] { 51, 5, (byte) (ints[0]), (byte) ackCodes[toggleIndex % 2], 37, 1, -86 });
				sendRaw(new byte[] { 51, 5, (byte) (ints[0]), (byte) ackCodes[toggleIndex % 2], 37, 1, -86 });
			}
			// The increment happens before the modulo, so the index goes 0, 1, 0. It alternates
			// even when nothing was sent.
			toggleIndex = ++toggleIndex % 2;
			break;
		case 1:
			// Needs two ints, which are forwarded as they are. Case 1005 needs one int and sends a
			// fixed 1 before it.
			if ((ints == null) || (ints.length < 2)) {
				return;
			}
			ToolkitDev.writeMcu(227, 2, -7, ints[0],
					ints[1]);
			break;
		case 2:
			setDisplayMode(ints[0]);
			break;
		case 1005:
			if ((ints == null) || (ints.length <= 0)) {
				return;
			}
			ToolkitDev.writeMcu(227, 2, -7, 1,
					ints[0]);
		}
	}

	@Override
	public void onHandle(byte[] buffer, int offset, int length) {
		// The type byte sits at offset+1 and the payload starts at offset+2.
		switch (buffer[offset + 1]) {
		case 0x21:
			if (!CanBusState.isEnabled()) {
				return;
			}
			this.frameId = buffer[(offset + 2)] & 0xff;
			byte state = buffer[(offset + 3)];
			int index = 0;
			int len = frameMap.length;
			while (index < len) {
				if (this.frameId == this.frameMap[index][0]) {
					if (this.frameId != 0) {
						this.frameSlot = index;
					}
					break;
				}
				index++;
			}
			// A non-zero state means a press, sent with second argument 0. A release sends 1 for
			// the row saved at the press, then clears frameSlot. A release with no matched press
			// sends nothing.
			if ((state & 0xff) != 0) {
				if (index < len) {
					CanbusKeys
							.sendKey(frameMap[index][1], 0);
				}
			} else {
				if ((this.frameSlot < len) && (this.frameSlot != 0xff)) {
					CanbusKeys
							.sendKey(frameMap[frameSlot][1], 1);
				}
				this.frameSlot = 0xff;
			}
			break;
		case 0x22:
			if (!CanBusState.isEnabled()) {
				return;
			}
			int direction = buffer[(offset + 2)];
			int keyCode = buffer[(offset + 3)];
			// An absolute level becomes step keys. Going from 3 to 6 sends key 7 with 0 three
			// times and then once with 1. Brightness uses 31 for up and 30 for down, and
			// directions 2 and 3 share one baseline.
			if (direction == 1) {
				if (keyCode > this.volumeLevel) {
					for (int i = 0; i < keyCode - this.volumeLevel; i++) {
						CanbusKeys.sendKey(7, 0);
					}
					CanbusKeys.sendKey(7, 1);
				} else if (keyCode < this.volumeLevel) {
					for (int i = 0; i < this.volumeLevel - keyCode; i++) {
						CanbusKeys.sendKey(8, 0);
					}
					CanbusKeys.sendKey(8, 1);
				}
				this.volumeLevel = keyCode;
			} else if ((direction == 2) || (direction == 3)) {
				if (keyCode != this.brightnessLevel) {
					if (keyCode > this.brightnessLevel) {
						for (int i = 0; i < keyCode - this.brightnessLevel; i++) {
							CanbusKeys.sendKey(31, 0);
						}
						CanbusKeys.sendKey(31, 1);
					} else if (keyCode < this.brightnessLevel) {
						for (int i = 0; i < this.brightnessLevel - keyCode; i++) {
							CanbusKeys.sendKey(30, 0);
						}
						CanbusKeys.sendKey(30, 1);
					}
					this.brightnessLevel = keyCode;
				}
			}
			break;
		case 0x31:
			byte flag1 = buffer[(offset + 2)];
			byte flag2 = buffer[(offset + 3)];
			byte flag3 = buffer[(offset + 4)];
			byte modeRaw = buffer[(offset + 6)];
			byte speedLevel = buffer[(offset + 7)];

			// Byte 2 bit 6 goes to slot 10, bit 3 to 13, bit 2 to 62, and bits 0 and 1 together to
			// 11.
			CanbusFactory.sendParam(10, flag1 >> 6 & 0x01);
			CanbusFactory.sendParam(13, flag1 >> 3 & 0x01);
			CanbusFactory.sendParam(62, flag1 >> 2 & 0x01);
			CanbusFactory.sendParam(11, flag1 >> 0 & 0x03);

			// The two flags from byte 3 are only published for these two source values.
			if ((CanBusState.lastSource == 786826) || (CanBusState.lastSource == 852362)) {
				CanbusFactory.sendParam(12, flag2 >> 4 & 0x01);
				CanbusFactory.sendParam(76, flag2 >> 5 & 0x01);
			}

			CanbusFactory.sendParam(65, flag3 >> 4 & 0x01);

			int fanIcon = 0;
			boolean hasFloor = false;
			boolean hasFront = false;
			boolean hasRear = false;
			int defrostOn = 0;
			// The mode byte chooses the flags; for example, 13 sets rear and front. Values not
			// listed, such as 4 or 7, clear them all.
			switch (modeRaw) {
			case 1:
				fanIcon = 1;
				break;
			case 2:
				defrostOn = 1;
				break;
			case 3:
				hasFloor = true;
				break;
			case 5:
				hasFloor = true;
				hasFront = true;
				break;
			case 6:
				hasFront = true;
				break;
			case 11:
				hasRear = true;
				break;
			case 12:
				hasRear = true;
				hasFloor = true;
				break;
			case 13:
				hasRear = true;
				hasFront = true;
				break;
			case 14:
				hasRear = true;
				hasFloor = true;
				hasFront = true;
				break;
			default:
				break;
			}

			CanbusFactory.sendParam(15, defrostOn);
			CanbusFactory.sendParam(18, (hasRear ? 1 : 0));
			CanbusFactory.sendParam(20, (hasFloor ? 1 : 0));
			CanbusFactory.sendParam(19, (hasFront ? 1 : 0));
			CanbusFactory.sendParam(49, fanIcon);
			CanbusFactory.sendParam(21, speedLevel);

			// When the boolean system property is true, bytes 9 and 8 go to slots 27 and 28
			// instead of 8 and 9.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp",
					false)) {
				int tempDisplay = buffer[(offset + 9)] & 0xff;
				// 254 becomes -2 and 255 becomes -3. Any other value is multiplied by 5, so 46
				// gives 230.
				if (tempDisplay != 254) {
					if (tempDisplay == 255) {
						CanbusFactory.sendParam(27, -3);
					} else {
						CanbusFactory.sendParam(27,
								tempDisplay * 5);
					}
				} else {
					CanbusFactory.sendParam(27, -2);
				}
				tempDisplay = buffer[(offset + 8)] & 0xff;
				if (tempDisplay != 254) {
					if (tempDisplay == 255) {
						CanbusFactory.sendParam(28, -3);
					} else {
						CanbusFactory.sendParam(28,
								tempDisplay * 5);
					}
				} else {
					CanbusFactory.sendParam(28, -2);
				}
			} else {
				int tempDisplay = buffer[(offset + 8)] & 0xff;
				if (tempDisplay != 254) {
					if (tempDisplay == 255) {
						CanbusFactory.sendParam(27, -3);
					} else {
						CanbusFactory.sendParam(27,
								tempDisplay * 5);
					}
				} else {
					CanbusFactory.sendParam(27, -2);
				}
				tempDisplay = buffer[(offset + 9)] & 0xff;
				if (tempDisplay != 254) {
					if (tempDisplay == 255) {
						CanbusFactory.sendParam(28, -3);
					} else {
						CanbusFactory.sendParam(28,
								tempDisplay * 5);
					}
				} else {
					CanbusFactory.sendParam(28, -2);
				}
			}

			// The slots above are published even when the bus is disabled; only tempOut depends on
			// it.
			if (!CanBusState.isEnabled())
				return;

			// 0 passes 0, and any other n passes 600 + 5n, so 20 gives 700.
			int speedBasedDelay = buffer[(offset + 13)] & 0xff;
			if (speedBasedDelay == 0) {
				HandlerMain.tempOut(0);
			} else {
				HandlerMain.tempOut(600 + speedBasedDelay * 5);
			}
			break;
		case 0x32:
			// The top three bits of byte 15 go to slot 103 and bits 3 and 4 to slot 104.
			CanbusFactory.sendParam(103, new int[] { 7 & (buffer[(offset + 15)] >> 5) });
			CanbusFactory.sendParam(104, buffer[(offset + 15)] >> 3 & 0x03);
			break;
		case 0x41:
			if (CanBusState.isEnabled()) {
				// Each of the eight bytes, read unsigned, goes through CommandPackets.encodeDelay
				// to one radar channel.
				HandlerMain.radarRl(CommandPackets.encodeDelay(buffer[offset + 2] & 0xff));
				HandlerMain.radarRml(CommandPackets.encodeDelay(buffer[offset + 3] & 0xff));
				HandlerMain.radarRmr(CommandPackets.encodeDelay(buffer[offset + 4] & 0xff));
				HandlerMain.radarRr(CommandPackets.encodeDelay(buffer[offset + 5] & 0xff));
				HandlerMain.radarFl(CommandPackets.encodeDelay(buffer[offset + 6] & 0xff));
				HandlerMain.radarFml(CommandPackets.encodeDelay(buffer[offset + 7] & 0xff));
				HandlerMain.radarFmr(CommandPackets.encodeDelay(buffer[offset + 8] & 0xff));
				HandlerMain.radarFr(CommandPackets.encodeDelay(buffer[offset + 9] & 0xff));
			}
			break;
		case 0x11:
			if (!CanBusState.isEnabled())
				return;

			byte keyCode1 = buffer[(offset + 5)];
			// OR-ing 0x80 maps the raw code into the upper rows of frameMap, so 0x05 becomes 133.
			this.keySlot = (buffer[(offset + 4)] & 0xff | 0x80);

			int idx = 0;
			int mapLength = frameMap.length;
			while (idx < mapLength) {
				if (this.keySlot == frameMap[idx][0]) {
					if (this.keySlot != 0) {
						this.keyId = idx;
					}
					break;
				}
				idx++;
			}
			if ((keyCode1 & 0xff) != 0) {
				// A press counts only when retryCount is 0. Repeated press frames are ignored
				// until a release or until retryTask gives up.
				if ((idx < mapLength) && (this.retryCount == 0)) {
					++this.retryCount;
					CanbusKeys
							.sendKey(frameMap[idx][1], 0);

					CanbusKeys.addCallback(this.retryTask);
				}
			} else {
				if ((this.keyId < mapLength) && (this.keyId != 0xff)) {
					CanbusKeys
							.sendKey(frameMap[keyId][1], 1);

					CanbusKeys.removeCallback(this.retryTask);
					this.retryCount = 0;
				}
				this.keyId = 0xff;
			}
			break;
		case 0x12:
			byte doorState = buffer[(offset + 4)];
			// The first two door flags swap places depending on the configured side
			if (DataCanbus.sDriverOnRight == 0) {
				CanbusFactory.sendParam(1, doorState >> 7 & 0x01);
				CanbusFactory.sendParam(2, doorState >> 6 & 0x01);
			} else {
				CanbusFactory.sendParam(2, doorState >> 7 & 0x01);
				CanbusFactory.sendParam(1, doorState >> 6 & 0x01);
			}
			// The lower bits 5 to 2 go to slots 3, 4, 5 and 0.
			CanbusFactory.sendParam(3, doorState >> 5 & 0x01);
			CanbusFactory.sendParam(4, doorState >> 4 & 0x01);
			CanbusFactory.sendParam(5, doorState >> 3 & 0x01);
			CanbusFactory.sendParam(0, doorState >> 2 & 0x01);
			break;
		case -90:
			if (!CanBusState.isEnabled())
				return;
			byte byteA = buffer[(offset + 2)];
			byte byteB = buffer[(offset + 3)];
			byte byteC = buffer[(offset + 4)];
			byte byteD = buffer[(offset + 5)];
			byte byteE = buffer[(offset + 6)];
			byte byteF = buffer[(offset + 7)];
			// Every value is clamped, so a byte of 50 becomes 26 and a byte of 0 becomes 6. Byte C
			// feeds tempSetA and byte B feeds tempSetB.
			modeIndex = ToolkitMath
					.clamp(byteA & 0xff, 0, 45);
			tempSetA = ToolkitMath
					.clamp(byteC & 0xff, 6, 26);
			tempSetB = ToolkitMath
					.clamp(byteB & 0xff, 6, 26);
			frontLevel = ToolkitMath.clamp(byteD & 0xff, 6,
					26);
			rearLevel = ToolkitMath.clamp(byteE & 0xff, 6, 26);
			sideLevel = ToolkitMath.clamp(byteF & 0xff, 6, 26);
			break;
		case -16:
			if (length < 2 || offset + length > buffer.length) {
				break;
			}
			// The payload bytes after the type byte become the display name, decoded with the
			// platform default charset.
			CanbusFactory.setDisplayName(
					new String(buffer, offset + 2, length - 2));
			break;
		case -23:
			byte flags = buffer[(offset + 2)];
			// Byte 2 bits 7 to 6 go to slot 102, bits 5 to 4 to slot 101, and bits 1 to 0 to slot
			// 1013. Byte 3 bits 5 and 4 go to slots 100 and 99.
			CanbusFactory.sendParam(102,
					(flags >> 6) & 0x03);
			CanbusFactory.sendParam(101,
					(flags >> 4) & 0x03);
			CanbusFactory.sendParam(100,
					new int[] { (buffer[(offset + 3)] >> 5) & 0x01 });
			CanbusFactory.sendParam(99,
					(buffer[(offset + 3)] >> 4) & 0x01);
			CanbusFactory.sendParam(1013, flags & 0x03);
			if (!CanBusState.isEnabled())
				return;

			// Byte 3 bit 6 drives the reverse state, but only while the bus is enabled.
			int reversing = (buffer[(offset + 3)] >> 6) & 0x01;
			if (reversing == 1)
				CanbusFactory.setArmBackCar(1);
			else {
				CanbusFactory.setArmBackCar(0);
			}
			break;
		}
	}

	@Override
	public void out() {
		// Reverses every registration made in in(). Removing pollTask is also done when it was
		// never added.
		this.mSph.removeTick();
		CanbusFactory.removeFromQueueJ(this.clockTask);
		CanbusFactory.removeFromQueueJ(DisplayCommands.timeTask);
		EventMain.NE_ACC_ON.removeNotify(this.restoreTask);
		EventSound.NE_VOL_SRC.removeNotify(DisplayCommands.timeTask);
		EventSound.NE_MUTE_SRC.removeNotify(DisplayCommands.timeTask);
		CanbusKeys.removeCallback(this.pollTask);
	}

	@Override
	public void cmdAirToCanbus(int[] buffer) {
		// buffer[0] selects the control and buffer[1] the requested state. Most cases dispatch
		// only when the current slot bit differs. For example, case 35 with a request of 1 and bit
		// 0 of slot 111 at 0 dispatches 2.
		if ((buffer == null) || (buffer.length < 2)) {
			return;
		}
		switch (buffer[0]) {
		case 33:
			if (buffer[1] != 0) {
				if (((CanBusState.slotValues[109] & 0xf) == 0))
					dispatchCommand(20);
			} else if (((CanBusState.slotValues[109] & 0xf) > 0))
				dispatchCommand(1);
			break;
		case 34:
			if (buffer[1] != 0) {
				if ((((CanBusState.slotValues[111] >> 1) & 0x01) == 0))
					dispatchCommand(16);
			} else if ((((CanBusState.slotValues[111] >> 1) & 0x01) == 1))
				dispatchCommand(16);
			break;
		case 35:
			if (buffer[1] != 0) {
				if (((CanBusState.slotValues[111] & 0x01) == 0))
					dispatchCommand(2);
			} else if (((CanBusState.slotValues[111] & 0x01) == 1))
				dispatchCommand(2);
			break;
		case 36:
			if (buffer[1] != 0) {
				if ((((CanBusState.slotValues[111] >> 7) & 0x01) == 0))
					dispatchCommand(3);
			} else if ((((CanBusState.slotValues[111] >> 7) & 0x01) == 1))
				dispatchCommand(3);
			break;
		case 37:
			if (buffer[1] != 0) {
				if (!(((CanBusState.slotValues[111] >> 6) & 0x01) == 0))
					break;
				dispatchCommand(4);
			} else if ((((CanBusState.slotValues[111] >> 6) & 0x01) == 1))
				dispatchCommand(4);
			break;
		case 38:
			// This case works the other way round: a request of 0 dispatches when bit 1 is clear,
			// and a request of 1 when it is set.
			if (buffer[1] == 0) {
				if (((CanBusState.slotValues[112] >> 1) & 0x01) == 0)
					dispatchCommand(35);
			} else if ((buffer[1] == 1)
					&& (((CanBusState.slotValues[112] >> 1) & 0x01) == 1))
				dispatchCommand(35);
			break;
		case 39:
			// Only -1 dispatches 20; any other value dispatches 21.
			if (buffer[1] == -1)
				dispatchCommand(20);
			else
				dispatchCommand(21);
			break;
		case 41:
			if (buffer[1] != 0) {
				dispatchCommand(9);
			} else {
				dispatchCommand(10);
			}
			break;
		case 42:
			if (buffer[1] != 0) {
				dispatchCommand(11);
			} else {
				dispatchCommand(12);
			}
			break;
		}
	}

	@Override
	public void vol2Ic(int value) {
		if (!CanBusState.isEnabled()) {
			return;
		}
		if (settings.indexEnabled == 1) {
			// pollTask recalculates currentIndex on every run anyway, from volume, ACC, MCU and
			// mute state.
			currentIndex = modeIndexTable[ToolkitMath.clamp(value, 0, 36)];
		}
	}

	@Override
	public void eq2Ic(int[] buffer) {
		if (!CanBusState.isEnabled()) {
			return;
		}
		if (settings.settingsEnabled != 1) {
			return;
		}
		// Gain is halved before lookup, so gain 20 becomes 10 and then 26.
		leftSetting = levelTableA[ToolkitMath
				.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
		centerSetting = levelTableA[ToolkitMath
				.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
		rightSetting = levelTableA[ToolkitMath
				.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
	}

	@Override
	public void field2Ic(int[] buffer) {
		if (!CanBusState.isEnabled()) {
			return;
		}
		if (settings.levelEnabled != 1) {
			return;
		}
		airSetA = levelTableB[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
		airSetB = levelTableB[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
	}

	/**
	 * Goes through cmd case 0, so it also flips ackCodes and only transmits while lastSource
	 * matches.
	 */
	private void dispatchCommand(int command) {
		cmd(0, new int[] { command }, null, null);
	}

	@Override
	public void onReceive(byte[] data) {
		if (data != null) {
			ObjApp.getMsgView()
					.log(LogType.CANBUS,
							"OBD Rcv--> "
									+ Print.hex(data, 0, data.length));
		}
		if ((data == null) || (data.length <= 0)) {
			return;
		}
		// On overflow all buffered bytes are discarded. A single chunk larger than the buffer is
		// dropped entirely.
		if (bufferLength + data.length > receiveBuffer.length) {
			bufferLength = 0;
			frameStart = 0;
			frameLength = 0;
			if (data.length > receiveBuffer.length) {
				return;
			}
		}
		System.arraycopy(data, 0, receiveBuffer, bufferLength, data.length);
		bufferLength += data.length;
		// Completes a frame held over from the last call at index 0, or returns if it is still
		// short.
		if (frameLength != 0) {
			if (frameLength >= bufferLength) {
				return;
			}
			byte head = receiveBuffer[0];
			for (int i = 2; i < frameLength; i++) {
				byte item = receiveBuffer[i];
			}
			parseFrame4(receiveBuffer, 0, receiveBuffer[1] + 2);
			frameStart = (1 + frameLength);
			frameLength = 0;
		}
		// Frames start with 0x55 followed by a length byte
		int limit = bufferLength - 2;
		while (frameStart < limit) {
			if (this.receiveBuffer[frameStart] != 0x55) {
				++frameStart;
				continue;
			}
			if (frameLength > 512) {
				frameLength = 0;
				++frameStart;
				continue;
			}
			// frameLength becomes the index of the frame's last byte. With 0x55 at 10 and a length
			// byte of 4 it is 15, and parseFrame4 gets 6 bytes.
			frameLength = frameStart + 1 + (receiveBuffer[frameStart + 1] & 0xff);
			if (frameLength >= bufferLength) {
				// Stored relative to frameStart, because the compaction below moves this frame to
				// index 0.
				frameLength -= frameStart;
				break;
			}
			byte mode = receiveBuffer[frameStart + 1];
			for (int i = frameStart + 2; i < frameLength; i++) {
				byte item = receiveBuffer[i];
			}
			parseFrame4(receiveBuffer, frameStart, 2 + receiveBuffer[(frameStart + 1)]);
			frameStart = frameLength + 1;
			frameLength = 0;
		}

		// Moves the unread tail to the front, so frameStart is 0 when the next call begins.
		if (frameStart != 0) {
			bufferLength -= frameStart;
			if (bufferLength != 0) {
				System.arraycopy(this.receiveBuffer, frameStart, this.receiveBuffer, 0, bufferLength);
			}
			frameStart = 0;
		}
	}

	private Runnable pollTask = new Runnable() {

		@Override
		public void run() {
			if (!CanBusState.isEnabled()) {
				return;
			}
			if (pollIntervalMs > 100) {
				++CAR_0394_WC_16_QiYaKX5.this.pollCounter;
				if (CAR_0394_WC_16_QiYaKX5.this.pollCounter == CAR_0394_WC_16_QiYaKX5.this.pollIntervalMs
						/ 100) {
					CAR_0394_WC_16_QiYaKX5.this.pollCounter = 0;
					return;
				}
			}
			// With ACC and MCU on and not muted, the target comes from volume; otherwise it is
			// modeIndexTable[0], which is 0.
			if ((DataMain.sAccOn != 0) && (DataMain.sMcuOn != 0)
					&& (DataSound.sMuteSrc != 1)) {
				currentIndex = modeIndexTable[ToolkitMath
						.clamp(DataSound.sVolSrc, 0, 36)];
			} else {
				currentIndex = modeIndexTable[0];
			}
			if ((settings.indexEnabled == 1)
					&& (modeIndex != currentIndex)) {
				sendCurrentIndex();
			}
			// Each send goes through a DelayedCommand, so differences that repeat within 100 ms
			// end in one MCU write with the latest value.
			if (settings.settingsEnabled == 1) {
				if (frontLevel != leftSetting) {
					sendLeftSetting();
				}
				if (rearLevel != centerSetting) {
					sendCenterSetting();
				}
				if (CAR_0394_WC_16_QiYaKX5.sideLevel != rightSetting) {
					sendRightSetting();
				}
			}
			if (settings.levelEnabled == 1) {
				if (tempSetA != airSetA) {
					sendAirSetA();
				}
				if (tempSetB != airSetB) {
					sendAirSetB();
				}
			}
		}
	};
	private int pollCounter = 0;

	@Override
	public ModuleObject get(int id, int[] ints, float[] floats,
			String[] Strings) {
		// This module exposes no objects through get.
		return null;
	}

	@Override
	public void register(IModuleCallback request, int mask, int bit) {
		// Accepts slots 0 to 107 and immediately pushes the current value of the slot.
		if ((mask < 0) || (mask >= 108)) {
			return;
		}
		ModuleCallbackList.update(request, mask,
				CanBusState.slotValues[mask]);
	}

	/**
	 * Every command uses a 100 ms delay. Calling init again replaces the shared entries.
	 */
	private void init() {
		commandMap.put(3, new DelayedCommand(3, 100));
		commandMap.put(2, new DelayedCommand(2, 100));
		commandMap.put(4, new DelayedCommand(4, 100));
		commandMap.put(6, new DelayedCommand(6, 100));
		commandMap.put(5, new DelayedCommand(5, 100));
		commandMap.put(1, new DelayedCommand(1, 100));
	}

	/**
	 * Merges bursts into one write. send stores the newest value and posts only when nothing is
	 * pending, so send(10) then send(12) within the delay produces one write of 12.
	 */
	public static class DelayedCommand implements Runnable {

		public final int commandId;
		private int value;
		public final int delayMs;
		private boolean pending = false;

		public DelayedCommand(int id, int value) {
			this.commandId = id;
			this.delayMs = value;
		}

		public synchronized void send(int value) {
			this.value = value;
			if (!pending) {
				pending = true;
				HandlerNotRemove.getInstance().postDelayed(this, delayMs);
			}
		}

		@Override
		public synchronized void run() {
			Log.d("soul", "mCmdId=="+commandId+" , mValue =="+String.format("%02X", value));

			ToolkitDev.writeMcu(227, 2, 173,
					commandId, value);
			// Cleared after the write. Since send is synchronized on the same object, a call made
			// during run sees false and posts again.
			pending = false;
		}
	}
}
