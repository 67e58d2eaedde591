/*
 * Bridges a car MCU and the head unit in both directions. Incoming frames reach onHandle through
 * onData, which picks a branch from the first byte, decodes the payload and publishes numbered
 * values with CanbusFactory.sendParam. Going the other way, cmd and cmdAirToCanbus turn UI
 * requests into ToolkitDev.writeMcu writes with the 0xe3 prefix, and a few of these values are
 * saved in mSph. in() must run before frames are handled: it queues the clock task, registers two
 * receivers and, 2 s later, restores the saved settings through initTask; out() undoes each of
 * these steps. The static toast and toastCount are shared by showToast, the alarm frame 29 and
 * crashRunnable.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanbusFactory;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.App;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import app.util.ByteRangeListener;
import util.HandlerUI;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class CAR_F007_YUNDU extends BaseModule implements ByteRangeListener {
	/**
	 * Persistent settings store. Keys 1, 2, 3, 5 and 7 are written by cmd and read back by
	 * initTask on the next start, and key 8 is written by cmd type 20.
	 */
	public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	/**
	 * Scratch bytes that onHandle overwrites for each frame. Their meaning changes per frame type;
	 * in frame 17, for example, mode and subMode hold the two bytes that are scaled into rpm.
	 */
	public byte mode, subMode, valueJ;
	public byte fanLevel, tempLevel;
	public byte flagM, flagN, flagO, flagP;
	/**
	 * Registered in in() and unregistered and set to null in out(), so out() never unregisters it
	 * twice.
	 */
	public NavStateReceiver navReceiver;
	/**
	 * Set from frame 22: modeA to modeC are flags derived from its fifth payload byte, and
	 * clampedLevel is its eighth byte capped at 7.
	 */
	public int modeA, modeB, modeC, clampedLevel;
	/**
	 * Set by frames 28 and 0x1e and read by pushTextTask only when it runs, so a later frame that
	 * arrives inside the 500 ms delay replaces the text that gets sent.
	 */
	public String pendingText;
	/**
	 * Message chosen in frame 29. A mode that matches no case leaves the previous message in
	 * place.
	 */
	public String pendingToast = null;
	public boolean enabled = true;
	public int retryCount = 0;
	/**
	 * Reset to false as soon as frame 21 tests it, so it never carries a result into the next
	 * frame.
	 */
	public boolean timeValid = false;
	public static int[] emptyInts = {};
	public int[] pendingArgs = {};
	public int defaultLevel = 7;
	public byte defaultFlags = 15;
	/**
	 * Lets only the first mode-6 alarm show the long toast. crashRunnable sets it back to true,
	 * which re-arms it for the next alarm.
	 */
	public static boolean firstRun = true;
	/**
	 * Cleared by crashRunnable before the copies start and read in the toast posted 5 s later.
	 */
	public static boolean CopyFile_Success = false;
	
	/**
	 * Posted on HandlerRemove with removeCallbacks first, so a burst of text frames delivers only
	 * the text current 500 ms after the last frame.
	 */
	public Runnable pushTextTask = new Runnable() {
		@Override
		public void run() {
			applyPendingText(CAR_F007_YUNDU.this, getPendingText(CAR_F007_YUNDU.this));
		}
	};
	/**
	 * Receives the six mirror in/out actions registered in in().
	 */
	public ReceiverAutoTest_Sever mirrorReceiver;
	public int slotA = 0;

	public static boolean setFirstRun(boolean enabled) {
		firstRun = enabled;
		return enabled;
	}

	/**
	 * Cycles through 0..31, driven by tickTask.
	 */
	public int tickCount = 0;
	public int slotC = 0;
	public int slotD = 0;

	/**
	 * Run 2 s after a mode-6 frame 29. Each new frame removes the pending run, so a stream of
	 * frames triggers it once, 2 s after the last one. It copies the logs through HJ_AutoTest and,
	 * 5 s later, shows a toast three times.
	 */
	public static Runnable crashRunnable = new Runnable() {
		@Override
		public void run() {
			setFirstRun(true);
			CopyFile_Success = false;
			HJ_AutoTest.copyFolder("/mnt/sdcard/ServerDieLog.txt", "");
			HJ_AutoTest.copyFolder("/data/anr/traces.txt", "");
			HJ_AutoTest.copyFolder("/mnt/sdcard/crash", "/mnt/usb_storage4/yundu/crash");
			HandlerUI.getInstance().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (CopyFile_Success) {
						toastCount = 3;
						showToast("");
					} else {
						toastCount = 3;
						showToast("");
					}
					toast.show();
				}
			}, 5000);
		}
	};
	/**
	 * Single Toast, created by the first showToast call and reused after that.
	 */
	public static Toast toast = null;
	/**
	 * Number of times the toast is still to be shown. Each timer tick lowers it by one, and it
	 * stops at 0 or below. A nonzero value tells frame 29 that a repeat is already running.
	 */
	public static int toastCount = 0;
	
	public Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			// The pre-increment resets the counter when it reaches 32, so after 31 the next value
			// is 0.
			if (++tickCount > 31) {
				tickCount = 0;
			}
		}
	};
	
	/**
	 * When true, the next initTask writes a fixed preset and clears the flag. Otherwise initTask
	 * restores the saved values.
	 */
	public static boolean parkingMode = false;

	public static boolean setParkingMode(boolean enabled) {
		parkingMode = enabled;
		return enabled;
	}

	/**
	 * Posted 2 s after in(). In the preset branch the values are also saved to mSph, so later
	 * starts restore the preset through the else branch.
	 */
	public Runnable initTask = new Runnable() {
		@Override
		public void run() {
			if (isParkingMode()) {
				CanbusFactory.sendParam(107, 0x00);
				getLogger(CAR_F007_YUNDU.this).put(3, 0x00);
				getLogger(CAR_F007_YUNDU.this).put(1, 0x01);
				ToolkitDev.writeMcu(0xe3, 0x2b, 0x01);
				CanbusFactory.sendParam(104, 0x01);
				getLogger(CAR_F007_YUNDU.this).put(5, 0x01);
				ToolkitDev.writeMcu(0xe3, 0x2a, 0x01);
				CanbusFactory.sendParam(103, 0x01);
				CanbusFactory.sendParam(99, 0x01);
				getLogger(CAR_F007_YUNDU.this).put(2, 0x01);
				CanbusFactory.sendParam(120, 0x00);
				getLogger(CAR_F007_YUNDU.this).put(7, 0x00);
				// Cleared here so that only one initTask applies the preset.
				setParkingMode(false);
			} else {
				// Keys that were never saved read as 0. Each key is sent to the same parameter and
				// MCU code that cmd used when it saved the key: 1 to 104 and 0x2b, 5 to 103 and
				// 0x2a, 2 to 99, 7 to 120 and 3 to 0x2c.
				CanbusFactory.sendParam(104, getLogger(CAR_F007_YUNDU.this).get(1, 0));
				CanbusFactory.sendParam(103, getLogger(CAR_F007_YUNDU.this).get(5, 0));
				CanbusFactory.sendParam(99, getLogger(CAR_F007_YUNDU.this).get(2, 0));
				CanbusFactory.sendParam(120, getLogger(CAR_F007_YUNDU.this).get(7, 0));
				ToolkitDev.writeMcu(0xe3, 0x2c, getLogger(CAR_F007_YUNDU.this).get(3, 0));
				ToolkitDev.writeMcu(0xe3, 0x2b, getLogger(CAR_F007_YUNDU.this).get(1, 0));
				ToolkitDev.writeMcu(0xe3, 0x2a, getLogger(CAR_F007_YUNDU.this).get(5, 0));
			}
		}
	};

	/**
	 * Queued on queue J by in() and removed by out(). It writes the clock to the MCU only when the
	 * minute or the 12/24 h setting has changed.
	 */
	public Runnable timeTask = new Runnable() {
		public Time time = new Time();
		
		@Override
		public void run() {
			time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			
			// Whole minutes since the epoch, taken from UTC millis, so the value changes once a
			// minute. For example, 120000 ms gives 2.
			long minutes = time.toMillis(false) / 60000L;
			// 1 when the system uses the 24-hour format. The flag itself is never sent; a change
			// in it only forces the clock to be resent.
			int timeFlags = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			
			// Only push the clock to the MCU when the minute or the 12/24h format changed
			if (getLastMinute(CAR_F007_YUNDU.this) != minutes || getLastHourFormat(CAR_F007_YUNDU.this) != timeFlags) {
				setLastMinute(CAR_F007_YUNDU.this, minutes);
				setLastHourFormat(CAR_F007_YUNDU.this, timeFlags);
				ToolkitDev.writeMcu(0xe3, 0x24, (byte) time.hour, (byte) time.minute, (byte) time.second);
			}
		}
	};
	
	/**
	 * Starts at -1, which no real minute count or format flag equals, so the first run of timeTask
	 * always writes the clock.
	 */
	public long lastMinute = -1;
	public int lastHourFormat = -1;

	/**
	 * The static accessors below give the anonymous tasks access to instance fields through an
	 * explicit instance.
	 */
	public static long getLastMinute(CAR_F007_YUNDU state) {
		return state.lastMinute;
	}

	public static long setLastMinute(CAR_F007_YUNDU state, long value) {
		state.lastMinute = value;
		return value;
	}

	public static int getLastHourFormat(CAR_F007_YUNDU state) {
		return state.lastHourFormat;
	}

	public static int setLastHourFormat(CAR_F007_YUNDU state, int value) {
		state.lastHourFormat = value;
		return value;
	}

	/**
	 * Working value in cmdAirToCanbus. It is loaded from DataCanbus.DATA before each adjustment.
	 */
	public int currentLevel = 0;
	public int spareK = 0;
	/**
	 * Last navigation icon id sent with MCU code 0x43. 0 means cleared.
	 */
	public int iconState = 0;

	// Navigation icon ids mapped to the icon codes sent to the MCU
	public static int[] iconMap = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 10, 11, 1, 1, 1, 1, 12, 13, 14, 15
	};
	
	/**
	 * Sets up a single 1x1 settings cell with one label and no sizes.
	 */
	public CAR_F007_YUNDU() {
		settings.labels = new String[] { "" };
		settings.columns = 1;
		settings.rows = 1;
		settings.spanX = 1;
		settings.spanY = 1;
		settings.sizes = new int[] {};
	}
	
	/**
	 * Maps each command type to a write on one MCU code after checking that enough values were
	 * given. Types 10 to 13 and 19 also save the value in mSph, so initTask restores it on the
	 * next start.
	 */
	@Override
	public void cmd(int type, int[] values, float[] floats, String[] strings) {
		if (type == 1) {
			if (hasArgs(values, 1)) {
				ToolkitDev.writeMcu(0xe3, 0x20, values[0]);
				Log.i("LLL", "C_CMD_BATTERY : 0xE3, 0x20, " + values[0]);
			}
		}
		if (type == 2) {
			if (hasArgs(values, 1)) {
				int sendValue = values[0];
				// Reduces any value to a flag: -3 or 0 gives 0, and 5 gives 1.
				if (sendValue <= 0) sendValue = 0; else sendValue = 1;
				ToolkitDev.writeMcu(0xe3, 0x23, sendValue);
			}
		}
		if (type == 3) {
			if (hasArgs(values, 2)) {
				ToolkitDev.writeMcu(0xe3, 0x25, values[0], values[1]);
			}
		}
		if (type == 4) {
			if (hasArgs(values, 1)) {
				ToolkitDev.writeMcu(0xe3, 0x26, values[0]);
			}
		}
		if (type == 5) {
			if (hasArgs(values, 1)) {
				ToolkitDev.writeMcu(0xe3, 0x27, values[0]);
			}
		}
		if (type == 6) {
			if (hasArgs(values, 1)) {
				ToolkitDev.writeMcu(0xe3, 0x28, values[0]);
			}
		}
		if (type == 7) {
			if (hasArgs(values, 2)) {
				// Uses the same 0x24 code as timeTask with seconds set to 0. timeTask sends the
				// system time again at its next minute change.
				ToolkitDev.writeMcu(0xe3, 0x24, values[0], values[1], 0);
				Log.i("LLL", "C_CMD_TIME_SETTINGS : 0xE3, 0x24, " + values[0] + " ," + values[1]);
			}
		}
		if (type == 8) {
			if (hasArgs(values, 1)) {
				ToolkitDev.writeMcu(0xe3, 0x29, values[0]);
			}
		}
		if (type == 9) {
			if (values != null && values.length > 0) {
				ToolkitDev.writeMcu(0xe3, 0x2d, values[0]);
				Log.i("LLL", "C_CMD_DRIVE_NONSLIP : 0xE3, 0x2D, " + values[0]);
			}
		}
		if (type == 10) {
			if (values != null && values.length > 0) {
				CanbusFactory.sendParam(99, values[0]);
				mSph.put(2, values[0]);
			}
		}
		if (type == 11) {
			if (values != null && values.length > 0) {
				// Sends the same three targets that initTask restores from key 5: parameter 103,
				// store and MCU code 0x2a.
				CanbusFactory.sendParam(103, values[0]);
				mSph.put(5, values[0]);
				ToolkitDev.writeMcu(0xe3, 0x2a, values[0]);
				Log.i("LLL", ""+values[0]);
			}
		}
		if (type == 12) {
			if (values != null && values.length > 0) {
				CanbusFactory.sendParam(104, values[0]);
				mSph.put(1, values[0]);
				ToolkitDev.writeMcu(0xe3, 0x2b, values[0]);
				Log.i("LLL", "C_CMD_INCAR_AUTOVENTILATION : 0xE3, 0x2B, "+ values[0]);
			}
		}
		if (type == 13) {
			if (values != null && values.length > 0) {
				CanbusFactory.sendParam(107, values[0]);
				mSph.put(3, values[0]);
				ToolkitDev.writeMcu(0xe3, 0x2c, values[0]);
				Log.i("LLL", "C_CMD_INCAR_AUTOLOCK : 0xE3, 0x2C, "+ values[0]);
			}
		}
		if (type == 15) {
			// Passes the nine-slot frame through unchanged, in the same layout sendLevel builds.
			if (hasArgs(values, 9)) {
				ToolkitDev.writeMcu(0xe3, 0x42, values[0], values[1], values[2], values[3], values[4],  
						values[5], values[6], values[7], values[8]);
			}
		}
		if (type == 16) {
			if (hasArgs(values, 1)) {
				Log.i("LLL", "C_CMD_AUTOHOLD : 0xE3, 0x31, " + values[0]);
				ToolkitDev.writeMcu(0xe3, 0x31, values[0]);
			}
		}
		if (type == 17) {
			if (hasArgs(values, 1)) {
				Log.i("LLL", ""+values[0]);
				ToolkitDev.writeMcu(0xe3, 0x2e, values[0]);
			}
		}
		if (type == 18) {
			if (hasArgs(values, 2)) {
				Log.i("LLL", ""+values[0]+" "+values[1]);
				ToolkitDev.writeMcu(0xe3, 0x32, values[0], values[1]);
			}
		}

		if (type == 19) {
			if (values != null && values.length > 0) {
				CanbusFactory.sendParam(120, values[0]);
				mSph.put(7, values[0]);
				Log.i("QQQQ", "ints[0] :"+values[0]);
			}

		}

		if (type == 20) {
			if (hasArgs(values, 2)) {
				Log.i("LLL", "C_CARINFO_AUTO_PARK : 0xE3, 0x38, "+ values[0]+values[1]);

				// Only the first value is saved; both values go to the MCU.
				mSph.put(8, values[0]);
				ToolkitDev.writeMcu(0xe3, 0x38, values[0], values[1]);
				}

		}

		if (type == 21) {
			// 1 gives 0xAA and any other value gives 0x55. Masking with 0xFF leaves both
			// unchanged.
			int alarmVoice = 0;
			if(values[0] == 1){
				alarmVoice = 0xAA;
				alarmVoice = alarmVoice&0xFF;
			}else{
				alarmVoice = 0x55;
				alarmVoice = alarmVoice&0xFF;
			}
			ToolkitDev.writeMcu(0xe3, 0x44, alarmVoice);
		}

		if (type == 22) {
			// Sends the same value to MCU code 0x41 and to parameter 123, which in() sets to 1 at
			// start.
			ToolkitDev.writeMcu(0xe3, 0x41, values[0]);
			CanbusFactory.sendParam(123, values[0]);
		}
	}
	
	@Override
	public void in() {
		// Steps run in order: clock task, three 0x27 writes, parameter 123, receivers, crash
		// folder pruning, an immediate clock write, the store tick and, last, initTask after 2 s.
		CanbusFactory.addToQueueJ(timeTask);
		ToolkitDev.writeMcu(0xe3, 0x27, 0x10);
		ToolkitDev.writeMcu(0xe3, 0x27, 0x17);
		ToolkitDev.writeMcu(0xe3, 0x27, 0x19);
		CanbusFactory.sendParam(123, 1);
		navReceiver = new NavStateReceiver();
		IntentFilter navFilter = new IntentFilter();
			navFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
			navFilter.addAction("com.fyt.systemui.remove");
		App.getInstance().registerReceiver(navReceiver, navFilter);

		File crashDir = new File("/mnt/sdcard/crash");
		// Deletes the folder only when HJ_AutoTest.getFilelength reports more than 30 for it.
		if (crashDir.exists() && HJ_AutoTest.getFilelength(crashDir) > 30L) {
			HJ_AutoTest.deleteDirectory(crashDir);
		}
		
		IntentFilter mirrorFilter = new IntentFilter();
			mirrorFilter.addAction("net.easyconn.android.mirror.in");
			mirrorFilter.addAction("net.easyconn.android.mirror.out");
			mirrorFilter.addAction("net.easyconn.iphone.inner.mirror.in");
			mirrorFilter.addAction("net.easyconn.iphone.inner.mirror.out");
			mirrorFilter.addAction("net.easyconn.iphone.mirror.in");
			mirrorFilter.addAction("net.easyconn.iphone.mirror.out");
		mirrorReceiver = new ReceiverAutoTest_Sever();
		App.getInstance().registerReceiver(mirrorReceiver, mirrorFilter);

		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		// Sends the clock at once instead of waiting for timeTask. lastMinute is not set here, so
		// timeTask sends the clock again on its first run.
		ToolkitDev.writeMcu(0xe3, 0x24, (byte) time.hour, (byte) time.minute, (byte) time.second);
		// Paired with removeTick in out().
		mSph.addTick();
		HandlerUI.getInstance().postDelayed(initTask, 2000L);
	}
	
	/**
	 * The first byte selects the frame type and the payload starts at offset+1. Branches that use
	 * data[++offset] move the local offset forward, so they read the same bytes as offset+1,
	 * offset+2 and so on.
	 */
	@Override
	public void onHandle(byte[] data, int offset, int length) {
		byte b = data[offset];

		// Compared as a signed byte, so -86 matches 0xAA. Byte offset+1 is passed as the length.
		if (b == -86) {
			HJ_AutoTest.onHandle(data, offset + 1, data[offset + 1]);
		} else if (b == 25) {
			// Packs payload bytes 11..15 into bits 4..0. For example, bytes 1,0,0,1,1 give 0x13 =
			// 19.
			long aux = (data[offset + 11] != 0) ? 0x10 : 0;
			aux |= ((data[offset + 12] != 0) ? 0x08 : 0);
			aux |= ((data[offset + 13] != 0) ? 0x04 : 0);
			aux |= ((data[offset + 14] != 0) ? 0x02 : 0);
			aux |= ((data[offset + 15] != 0) ? 0x01 : 0);
			CanbusFactory.sendParam(5, (int) aux);
		} else if (b == 65 || b == 33) {
			CanbusFactory.sendParam(123, new int[] {data[offset + 1]});
			Log.d("accc", "MainServer U_PEDESTRIAN_REMINDER    b_reminder = " + data[offset + 1]);
		} else if (b == 68 || b == 32) {
			CanbusFactory.sendParam(122, data[offset + 1]);
		} else if (b == 19) {
			// Frame 19 only stores the byte and publishes nothing.
			mode = data[offset + 1];
		} else if (b == 16) {
			mode = data[++offset];
			subMode = data[++offset];
			valueJ = data[++offset];
			fanLevel = data[++offset];
			tempLevel = data[++offset];
			flagM = data[++offset];
			flagN = data[++offset];
			flagO = data[++offset];
			
			// Parameter 85 takes the low 5 bits of byte 1. Parameters 37 and 38 each join two
			// bytes big-endian; for example, 0x01 and 0x2C give 300. Parameter 86 takes bit 0 of
			// byte 8.
			CanbusFactory.sendParam(85, mode & 0x1f);
			CanbusFactory.sendParam(37, (valueJ << 8) & 0xff00 | fanLevel & 0xff);
			CanbusFactory.sendParam(38, (tempLevel << 8) & 0xff00 | flagM & 0xff);
			CanbusFactory.sendParam(86, flagO & 1);
		} else if (b == 17) {
			mode = data[++offset];
			subMode = data[++offset];
			valueJ = data[++offset];
			fanLevel = data[++offset];
			tempLevel = data[++offset];
			flagM = data[++offset];
			flagN = data[++offset];
			flagO = data[++offset];
			flagP = data[++offset];
			
			// 16-bit value from bytes 1 and 2, times 0.05625, truncated. For example, 0x01 0x00 =
			// 256 gives 14.4, stored as 14.
			int rpm = (int) ((((mode << 8) & 0xff00 | subMode & 0x00ff) * 0.05625));
			if (valueJ == 0) {
				CanbusFactory.sendParam(7, rpm);
			}
			// Hysteresis: above 15 calls handbrake(0), 10 or below calls handbrake(1), and 11..15
			// leaves the state as it is. When sHandbrakeEnable is not 1, handbrake(1) is always
			// called.
			if (DataMain.sHandbrakeEnable == 1) {
				if (rpm > 15) {
					HandlerMain.handbrake(0);
				} else if (rpm <= 10) {
					HandlerMain.handbrake(1);
				}
			} else {
				HandlerMain.handbrake(1);
			}
			
			int busState = CarSettingsBus.state;
		} else if (b == 18) {
			// Bytes 1 and 2 give a 16-bit value, times 0.05, minus 600, clamped to ±600. For
			// example, 0x30D4 = 12500 gives 625 - 600 = 25, and 0 gives -600.
			int coolant = (int) ((((data[offset + 1] << 8) & 0xff00 | data[offset + 2] & 0x00ff) * 0.05) - 600);
			if (coolant > 600) {
				coolant = 600;
			} else if (coolant < -600) {
				coolant = -600;
			}
			
			CanbusFactory.sendParam(57, coolant);
		} else if (b == 20) {
			mode = data[++offset];
			subMode = data[++offset];
			valueJ = data[++offset];
			fanLevel = data[++offset];
			tempLevel = data[++offset];
			flagM = data[++offset];
			flagN = data[++offset];
			flagO = data[++offset];
			
			// Integer division, so 0x04D2 = 1234 gives 123.
			int fuel = ((mode << 8 & 0xff00 | subMode & 0xff)) / 10;
			CanbusFactory.sendParam(42, fuel);
		} else if (b == 21) {
			mode = data[++offset];
			subMode = data[++offset];
			valueJ = data[++offset];
			fanLevel = data[++offset];
			tempLevel = data[++offset];
			flagM = data[++offset];
			flagN = data[++offset];
			
			// Seconds into the day. For example, 8, 30, 15 gives 28815. It is published only while
			// GPS auto time is off.
			int timeValue = mode * 3600 + subMode * 60 + valueJ;
			
			if (!isGpsAutoTime()) {
				CanbusFactory.sendParam(49, timeValue);
			}
			
			// The clock is set only for 0..23 h and 0..59 min, not for 00:00, and only while GPS
			// auto time is off.
			if (mode < 0 || mode > 23 || subMode < 0 || subMode > 59) {
				timeValid = false;
			} else {
				timeValid = true;
			}
			
			if (mode == 0x00 && subMode == 0x00) {
				timeValid = false;
			}
			
			if (isGpsAutoTime()) {
				timeValid = false;
			}
			
			if (timeValid) {
				timeValid = false;
				try {
					setSystemTime(mode, subMode);
				} catch (IOException e) {
					// Failures are only logged. setSystemTime throws IOException when the clock
					// does not reach the target.
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Byte 4 times 5 plus 25. For example, 3 gives 40, and 0 is sent as -1.
			int brightnessRaw = (fanLevel * 5) + 25;
			if (brightnessRaw == 25) brightnessRaw = -1;
			int contrastRaw = tempLevel;
			// Only an upper limit of 10 is applied.
			if (contrastRaw > 10) contrastRaw = 10;
			
			CanbusFactory.sendParam(50, brightnessRaw);
			CanbusFactory.sendParam(51, new int[] {contrastRaw});
			CanbusFactory.sendParam(118, flagM & 0x01);
			CanbusFactory.sendParam(119, flagN & 0xff);
		} else if (b == 22) {
			// Frame 22 is ignored when shorter than 16 bytes.
			if (length < 16) return;
			
			mode = data[offset + 1];
			subMode = data[offset + 2];
			valueJ = data[offset + 3];
			fanLevel = data[offset + 4];
			tempLevel = data[offset + 5];
			flagM = data[offset + 6];
			flagN = data[offset + 7];
			flagO = data[offset + 8];
			flagP = data[offset + 10];
			byte low4bits = data[offset + 14];
			
			CanbusFactory.sendParam(11, mode & 0xff);
			CanbusFactory.sendParam(13, subMode & 0xff);
			CanbusFactory.sendParam(20, valueJ & 0xff);
			// Reset first, because a byte outside 0..3 must leave all three flags at 0 while its
			// raw value still goes to parameter 17.
			modeA = modeB = modeC = 0;
			
			byte byteCache = fanLevel;

			// 0 sets B; 1 sets B and C; 2 sets C; 3 sets A and C.
			switch (byteCache & 0xff) {
			case 0:
				modeB = 1;
				break;
			case 1:
				modeB = 1;
				modeC = 1;
				break;
			case 2:
				modeC = 1;
				break;
			case 3:
				modeA = 1;
				modeC = 1;
				break;
			}
			
			CanbusFactory.sendParam(17, byteCache & 0xff);
			CanbusFactory.sendParam(14, modeA);
			CanbusFactory.sendParam(15, modeB);
			CanbusFactory.sendParam(16, modeC);
			CanbusFactory.sendParam(12, tempLevel & 0xff);
			CanbusFactory.sendParam(23, flagM & 0xff);
			
			// Masking gives 0..255, so only the cap at 7 can apply. For example, 9 becomes 7.
			clampedLevel = flagO & 0xff;
			
			if (clampedLevel < 0) {
				clampedLevel = 0;
			} else if (clampedLevel > 7) {
				clampedLevel = 7;
			}
			
			CanbusFactory.sendParam(18, clampedLevel);
			CanbusFactory.sendParam(22, flagP & 0xff);
			CanbusFactory.sendParam(19, low4bits & 0xff);
			
			int auxByte = data[offset + 17] & 0xff;
			
			// Parameter 121 is first cleared to 0 and then set to 8 if the activity was started,
			// or 255 if openCarActivity refused. Any other value of byte 17 gives 1.
			// cmdAirToCanbus case 33 uses the same sequence.
			if (auxByte == 2) {
				CanbusFactory.sendParam(121, 0);
				if (openCarActivity()) {
					CanbusFactory.sendParam(121, 8);
				} else {
					CanbusFactory.sendParam(121, 255);
				}
			} else {
				CanbusFactory.sendParam(121, 1);
			}
		} else if (b == 29) {
			mode = data[offset + 1];
			subMode = data[offset + 2];

			int count = 0;
			
			// Mode 6 bypasses the repeat logic. Its first occurrence shows a toast up to 1000
			// times, and every occurrence reschedules crashRunnable.
			if (mode == 6) {
				if (firstRun) {
					setFirstRun(false);
					HandlerUI.getInstance().postDelayed(
						new Runnable() {
							@Override
							public void run() {
								toastCount = 1000;
								showToast("");
							}
						},
						100L
					);
				}
				HandlerRemove.getInstance().removeCallbacks(crashRunnable);
				HandlerRemove.getInstance().postDelayed(crashRunnable, 2000L);
				return;
			}

			// The repeat count comes from subMode: 0 or 1 gives 3, 2 gives 5, and 3 gives a count
			// so large that the toast effectively repeats every 2.5 s indefinitely. Any other
			// value leaves 0, which still shows the toast once, because the first tick drops the
			// count to -1 and stops.
			switch (subMode) {
			case 0: case 1:
				count = 3;
				break;
			case 2:
				count = 5;
				break;
			case 3:
				count = 1000 * 1000 * 1000;
				break;
			}
			
			// A toast is already running: only update how often it repeats
			if (toastCount != 0) {
				toastCount = count;
				return;
			} else {
				toastCount = count;
			}
			
			switch (mode) {
			case 1:
				pendingToast = "";
				break;
			case 3:
				pendingToast = "";	
				break;
			case 2:
				pendingToast = "";
				break;
			case 4:
				pendingToast = "";
				break;
			case 7: case 5:
				pendingToast = "";
				break;
			}
			
			// Shown 100 ms later on the UI handler, with the message current at that time.
			HandlerUI.getInstance().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pendingToast != null) {
						showToast(pendingToast);
					}
				}
			}, 100L);
		} else if (b == 28) {
			// The first of bytes 1..10 that equals 1 selects the text. If none does, the text
			// stays null and nothing is sent.
			pendingText = null;
			
			if (data[offset + 1] == 1) pendingText = "";
			else if (data[offset + 2] == 1) pendingText = "";
			else if (data[offset + 3] == 1) pendingText = "";
			else if (data[offset + 4] == 1) pendingText = "";
			else if (data[offset + 5] == 1) pendingText = "";
			else if (data[offset + 6] == 1) pendingText = "";
			else if (data[offset + 7] == 1) pendingText = "";
			else if (data[offset + 8] == 1) pendingText = "";
			else if (data[offset + 9] == 1) pendingText = "";
			else if (data[offset + 10] == 1) pendingText = "";
			
			if (pendingText != null) {
				// The service is started first and the text is pushed 500 ms later. Any pending
				// push is dropped first.
				sendStartIntent();
				HandlerRemove.getInstance().removeCallbacks(pushTextTask);
				HandlerRemove.getInstance().postDelayed(pushTextTask, 500L);
			}
		} else if (b == 0x1e) {
			// Frame 0x1e picks a text from byte 1 for values 0..7. Any other value sends nothing.
			mode = data[offset + 1];
			
			pendingText = null;
			
				 if (mode == 0) pendingText = "";
			else if (mode == 1) pendingText = "";
			else if (mode == 2) pendingText = "";
			else if (mode == 3) pendingText = "";
			else if (mode == 4) pendingText = "";
			else if (mode == 5) pendingText = "";
			else if (mode == 6) pendingText = "";
			else if (mode == 7) pendingText = "";
			
			if (pendingText != null) {
				sendStartIntent();
				HandlerRemove.getInstance().removeCallbacks(pushTextTask);
				HandlerRemove.getInstance().postDelayed(pushTextTask, 500L);
			}
		}
	}
	
	@Override
	public void out() {
		// Undoes in() in reverse: store tick, both receivers, then the clock task.
		mSph.removeTick();
		
		if (mirrorReceiver != null) {
			App.getInstance().unregisterReceiver(mirrorReceiver);
		}
		if (navReceiver != null) {
			App.getInstance().unregisterReceiver(navReceiver);
			navReceiver = null;
		}

		CanbusFactory.removeFromQueueJ(timeTask);
	}

	/**
	 * Returns the shared static array itself, so any write into it changes the icon codes for
	 * every caller.
	 */
	public static int[] getIconMap() {
		return iconMap;
	}

	/**
	 * Starts a shell from the fixed executable when that file exists, or from the fallback command
	 * otherwise. Callers feed it commands on stdin.
	 */
	public static Process openRootShell() throws IOException {
		File suExecutable = new File("/system/xbin/ru");
		
		if (suExecutable.exists()) {
			Process process = Runtime.getRuntime().exec(suExecutable.getAbsolutePath());
			return process;
		}
		
		Process process = Runtime.getRuntime().exec("");
		return process;
	}
	
	/**
	 * Appends exit $? so the shell ends with the command's status, then closes stdin. Errors on
	 * close are ignored. The caller must wait on the returned process.
	 */
	public static Process execRootCommand(String command) throws IOException {
		Process process = openRootShell();
		DataOutputStream outputStream = null;
		
		try {
			outputStream = new DataOutputStream(process.getOutputStream());
			outputStream.writeBytes(command + "\n");
			outputStream.writeBytes("exit $?\n");
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		
		return process;
	}
	
	/**
	 * Blocks until the permission change has finished, so that setSystemTime can write the clock.
	 */
	public static void chmodAlarmDevice() throws IOException, InterruptedException {
		Process process = execRootCommand("chmod 666 /dev/alarm");
		process.waitFor();
	}
	
	/**
	 * Opens the device permission, builds today's date at the given hour and minute with second 0,
	 * sets the clock, closes the permission again, and throws if the current time is more than 1 s
	 * past the target.
	 */
	public static void setSystemTime(int hour, int minute) throws IOException, InterruptedException {
		chmodAlarmDevice();
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		
		long timeMillis = cal.getTimeInMillis();
		long timeSeconds = timeMillis / 1000L;
		
		// The clock is set only when the time in seconds is below Integer.MAX_VALUE.
		if (timeSeconds < Integer.MAX_VALUE) {
			SystemClock.setCurrentTimeMillis(timeMillis);
		}
		execRootCommand("chmod o-rw /dev/alarm").waitFor();
		
		if (Calendar.getInstance().getTimeInMillis() - timeMillis > 1000L) {
			throw new IOException("failed to set Time.");
		}
	}
	
	/**
	 * Navigation events drive MCU code 0x43. KEY_TYPE 10019 with EXTRA_STATE 2, 9 or 12 clears the
	 * icon. KEY_TYPE 10001 sends the mapped code when the icon changes; for example, ICON 11 gives
	 * iconMap[11] = 10. A removal broadcast for the navigation package also clears the icon.
	 */
	public class NavStateReceiver extends BroadcastReceiver {
		public NavStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			
			if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action)) {
				if (extras == null) return;
				
				try {
					if (extras.getInt("KEY_TYPE") == 10019) {
						int state = extras.getInt("EXTRA_STATE");
						
						if (state == 2 || state == 9 || state == 12) {
							iconState = 0;
							ToolkitDev.writeMcu(0xe3, 0x43, 0x00);
						}
					}
					
					if (extras.getInt("KEY_TYPE") == 10001) {
						if (iconState != extras.getInt("ICON")) {
							iconState = extras.getInt("ICON");
							ToolkitDev.writeMcu(0xe3, 0x43, getIconMap()[iconState]);
						}
					}
					
					return;
				} catch (Exception e) {
					Log.e("", "");
					e.printStackTrace();
					return;
				}
			} else if (("com.fyt.systemui.remove").equals(action)) {
				if (extras != null && ("com.autonavi.amapauto").equals(extras.getString("pkg")) != false) {
					iconState = 0;
					ToolkitDev.writeMcu(0xe3, 0x43, 0x00);
					return;
				}
				return;
			}
		}
	}
	
	/**
	 * ints[0] selects the control and ints[1] gives on/off or the direction. Most cases send
	 * sendLevel(slot, 1 or 0), which goes out as 2 or 1. Calls with fewer than two values are
	 * ignored after super has run.
	 */
	@Override
	public void cmdAirToCanbus(int[] ints) {
		super.cmdAirToCanbus(ints);

		if (ints == null || ints.length < 2) {
			return;
		}

		switch (ints[0]) {
		case 34:
			currentLevel = DataCanbus.DATA[11];
			
			if (ints[1] == 0x01) {
				sendLevel(0, 0x01);
			} else {
				sendLevel(0, 0x00);
			}
			break;
		case 33:
			currentLevel = DataCanbus.DATA[23];
			
			if (ints[1] == 0x01) {
				sendLevel(5, 0x01);
				CanbusFactory.sendParam(121, 0);
				
				if (openCarActivity()) {
					CanbusFactory.sendParam(121, 8);
				} else {
					CanbusFactory.sendParam(121, 255);
				}
			} else {
				sendLevel(5, 0x00);
				CanbusFactory.sendParam(121, 1);
			}
			break;
		case 36:
			currentLevel = DataCanbus.DATA[20];
			
			if (ints[1] == 0x01) {
				sendLevel(2, 0x01);
			} else {
				sendLevel(2, 0x00);
			}
			break;
		case 37:
			currentLevel = DataCanbus.DATA[13];
			
			if (ints[1] == 0x01) {
				sendLevel(1, 0x01);
			} else {
				sendLevel(1, 0x00);
			}
			break;
		case 41:
		case 42:
			currentLevel = DataCanbus.DATA[19];
			
			if (ints[1] == 0x01) {
				// Steps up only from 15 or below and down only from above 1, so the sent value
				// stays within 1..16.
				if (currentLevel <= 15) {
					currentLevel += 1;
					sendLevel(8, currentLevel);
				}
			} else if (currentLevel > 1) {
				currentLevel -= 1;
				sendLevel(8, currentLevel);
			}
			break;
		case 38:
			currentLevel = DataCanbus.DATA[12];
			
			if (ints[1] == 0x01) {
				sendLevel(4, 0x01);
			} else {
				sendLevel(4, 0x00);
			}
			break;
		case 39:
			currentLevel = DataCanbus.DATA[18];
			
			// -2 steps down and -1 steps up, within 0..7. The value is sent even when it is
			// already at a limit.
			if (ints[1] == -2) {
				if (currentLevel > 0) {
					currentLevel -= 1;
				}
				sendLevel(6, currentLevel);
			} else if (ints[1] == -1) {
				if (currentLevel < 7) {
					currentLevel += 1;
				}
				sendLevel(6, currentLevel);
			}
			break;
		case 55:
			// ints[1] plus 1, clamped to 0..16. For example, 5 gives 6, which sendLevel sends as
			// 7.
			int level = ints[1] + 1;
			
			if (level >= 16) {
				level = 16;
			} else if (level < 0) {
				level = 0;
			}
			
			sendLevel(8, level);
			break;
		case 57:
			currentLevel = DataCanbus.DATA[22];
			
			if (ints[1] == 0x01) {
				sendLevel(7, 0x01);
			} else {
				sendLevel(7, 0x00);
			}
			break;
		case 58:
			// Values above 7 are ignored and 0..7 are sent directly.
			int value = ints[1] & 0xff;
			if (value <= 7) {
				sendLevel(6, value);
			}
			break;
		}
	}
	
	/**
	 * Builds the nine-slot 0x42 frame with every slot 0 except the slot at index, which gets
	 * value+1. For example, sendLevel(6, 3) sends 0,0,0,0,0,0,4,0,0. index must be 0..8.
	 */
	public final void sendLevel(int index, int value) {
		int[] levels = {0, 0, 0, 0, 0, 0, 0, 0, 0};
		levels[index] = value + 1;
		ToolkitDev.writeMcu(0xe3, 0x42, levels[0], levels[1], levels[2], levels[3], levels[4], levels[5], levels[6], levels[7], levels[8]);
	}
	
	/**
	 * Passes the text to a service in the raw_text extra.
	 */
	public final void applyText(String text) {
		Intent intent = new Intent("");
		intent.putExtra("raw_text", text);
		intent.setPackage("");
		App.getInstance().startService(intent);
	}
	
	@Override
	public void onData(byte[] data, int offset, int length) {
		onHandle(data, offset, length);
	}
	
	/**
	 * Every query returns null.
	 */
	@Override
	public ModuleObject get(int type, int[] values, float[] floats, String[] strings) {
		return null;
	}
	
	/**
	 * For subType 0..149, the current DataCanbus.DATA value is pushed to the new callback at once.
	 * Other subTypes are ignored.
	 */
	@Override
	public void register(IModuleCallback request, int subType, int mask) {
		if (subType >= 0 && subType < 150) {
			ModuleCallbackList.update(request, subType, DataCanbus.DATA[subType]);
		}
	}
	
	/**
	 * Returns false without starting anything while DataMain.sHostBackcar is 1. 268435456 is
	 * FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from the application context.
	 */
	public boolean openCarActivity() {
		if (DataMain.sHostBackcar == 1) {
			return false;
		}
		
		Intent intent = new Intent();
		intent.setClassName("", "");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.setFlags(268435456);
		App.getInstance().startActivity(intent);
		return true;
	}
	
	public final boolean hasArgs(int[] values, int minLength) {
		return values != null && values.length >= minLength;
	}

	public static SharedPreferencesHelper getLogger(CAR_F007_YUNDU state) {
		return state.mSph;
	}

	public static String getPendingText(CAR_F007_YUNDU state) {
		return state.pendingText;
	}

	public static void applyPendingText(CAR_F007_YUNDU state, String text) {
		state.applyText(text);
	}

	public static boolean isParkingMode() {
		return parkingMode;
	}

	/**
	 * A missing setting reads as 1, so GPS auto time counts as on by default.
	 */
	public boolean isGpsAutoTime() {
		return Settings.System.getInt(App.getInstance().getContentResolver(), "gps_auto_time", 1) == 1;
	}
	
	/**
	 * The first call builds and styles the shared toast with a long duration. Every call then
	 * starts its own timer that shows the toast every 2.5 s, starting at once, until toastCount
	 * drops to 0 or below. Overlapping calls each run a timer and all of them decrement the same
	 * count.
	 */
	public static void showToast(String message) {
		Log.d("", " showToast Show_Str = " + message);
		
		if (toast == null) {
			toast = Toast.makeText(App.getInstance(), message, 1);
			
			LinearLayout linearLayout = (LinearLayout) toast.getView();
			linearLayout.setWeightSum(600f);
			linearLayout.setMinimumHeight(200);
			
			TextView messageTextView = (TextView) toast.getView().findViewById(android.R.id.message);
			// -1 is 0xFFFFFFFF, opaque white.
			messageTextView.setTextColor(-1);
			messageTextView.setTextSize(30f);
			messageTextView.setPadding(0, 70, 0, 0);
			
			// 48 is Gravity.TOP, so the toast sits 150 px below the top edge.
			toast.setGravity(48, 0, 150);
		}
		
		if (toast != null) {
			toast.setText(message);
		}
		
		// Re-show the toast every 2.5 s until toastCount runs out
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				toast.show();
				toastCount = toastCount - 1;
				
				if (toastCount <= 0) {
					toast.cancel();
					timer.cancel();
				}
			}
		}, 0, 2500);
	}
	
	/**
	 * Started before the delayed pushTextTask delivers the text.
	 */
	public void sendStartIntent() {
		Intent intent = new Intent("");
		intent.setPackage("");
		App.getInstance().startService(intent);
	}

	// No file of the tree holds this; written from its callers.
	private static final class CarSettingsBus {
		static int state;
	}
}
