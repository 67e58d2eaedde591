/*
 * Translates in both directions between the app and a vehicle CAN bus reached through the MCU.
 * parseFrame decodes incoming frames into CanbusFactory parameters, radar distances, door bits,
 * steering-wheel keys and right-camera actions. Runnables registered with app notifiers,
 * onSwitchCommand and cmd build outgoing frames, all starting with 0xE3, and write them with
 * ToolkitDev.writeMcu. onInit picks settings and registrations from CanBusState.lockState, and
 * onRelease removes them and unregisters the route receiver. Temperature and seat values pass
 * through static fields into DelayedTask entries in pendingTasks, so init must run before
 * dispatchTask can find any task.
 */
package module.canbus;

import module.sound.EventSound;

import module.sound.DataSound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ObjApp;
import base.event.KeyEventManager;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.HandlerHelper;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import util.HandlerRemove;
import util.ConcurrentSparseArray;
import util.Utils;
import plugins.ZLink;
import dev.ToolkitDev;
import util.log.LogType;

/**
 * Most state is static and shared by every instance, while the Runnables and route fields are per
 * instance and bound to this module's registrations.
 */
public class CanbusAirModule extends BaseModule {
	/**
	 * Set from bit 2 of byte 2 in frame type 0x40; read together with recircOn to decide the arm
	 * back-car call.
	 */
	public static int acOn;
	/**
	 * Bit 3 of byte 2 in frame type 0x40; only a change of this bit triggers setArmBackCar.
	 */
	public static int recircOn;
	/**
	 * Always one of tempCodes, chosen from the clamped volume by syncTask or setTempValue, and
	 * sent under task key 9 by sendAutoTempValue.
	 */
	public static int tempSetting;
	public static int leftTemp;
	public static int rightTemp;
	/**
	 * Holds seatCodes[fade], set in setFanLevel and sent under task key 2 by sendLeftTemp.
	 */
	public static int leftTempSent;
	/**
	 * Holds seatCodes[balance], set in setFanLevel and sent under task key 1 by sendRightTemp.
	 */
	public static int rightTempSent;
	public static final int[] seatBuffer = new int[12];
	public static final int[] dataBuffer = new int[256];
	/**
	 * Indexed by routeIcon in sendRouteGuide, which only accepts 1 through 20 of these 21 entries,
	 * so entry 0 is never sent; for example routeIcon 4 gives code 0x02.
	 */
	public static int[] routeIconCodes = new int[] { 0x01, 0x01, 0x03, 0x07, 0x02, 0x08, 0x04, 0x06, 0x05, 0x01, 0x01, 0x21, 0x21, 0x01, 0x01, 0x01, 0x01, 0x21, 0x21, 0x06, 0x01 };
	/**
	 * 0 to 3 when set by sendWindMode, or the raw first value when set by sendAirflowPair;
	 * persisted under preference key 1.
	 */
	public static int airflowMode = 0;
	/**
	 * Clamped to 0 or 1 by setIonMode and persisted under preference key 2; value 1 enables the
	 * power-bit handling in frame type 0x70.
	 */
	public static int ionMode = 0;
	/**
	 * 37 entries, indexed 0 to 36 after clamping; for example volume 4 maps to code 5 and any
	 * volume above 36 maps to 40.
	 */
	public static final int[] tempCodes = new int[] { 0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40 };
	/**
	 * 17 entries, indexed 0 to 16 after clamping fade or balance; for example fade 1 maps to 2 and
	 * fade 16 maps to 18.
	 */
	public static final int[] seatCodes = new int[] { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18 };
	/**
	 * Filled by init with keys 1, 2 and 9; dispatchTask looks tasks up here by key, so nothing is
	 * sent before init runs.
	 */
	public static final ConcurrentSparseArray<DelayedTask> pendingTasks = new ConcurrentSparseArray<DelayedTask>();

	/**
	 * Row of routeTable matched by the last key press; 0xFF means no press is pending, and a
	 * release resets it to 0xFF.
	 */
	public int routeIndex = 0xFF;
	/**
	 * Created and registered only for lockStates 30, 45 and 48 to 53; a non-null value tells
	 * onRelease to unregister it.
	 */
	public RouteReceiver receiver;
	/**
	 * Indexed by the byte after the status bits in frame type 0x33, clamped to 0 to 11; for
	 * example 3 gives 200 and 200 clamps to 11, giving 1000.
	 */
	public final int[] timeSlots = { 600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };
	/**
	 * Preference key 1 holds the airflow mode and key 2 holds the ion mode; both are written with
	 * putDelay only when the value changes.
	 */
	public SharedPreferencesHelper prefs;
	public final int keyOn = 1;
	public final int keyOff = 2;
	public int lastFrameKey = 0;
	/**
	 * Unsigned key code from byte 2 of the last 0x20 frame.
	 */
	public int frameKey = 0;
	/**
	 * Searched linearly by first column; for example frame key 9 matches row 6, so a press sends
	 * key 18 with state 0 and the release sends it with state 1. Some targets repeat, such as 7
	 * for keys 1 and 129.
	 */
	public int[][] routeTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 7, 2 }, { 8, 13 }, { 9, 18 }, { 10, 26 }, { 11, 15 }, { 12, 9 }, { 19, 34 }, { 20, 35 }, { 22, 29 }, { 23, 5 }, { 24, 25 }, { 25, 15 }, { 129, 7 }, { 130, 8 }, { 134, 12 }, { 145, 25 }, { 146, 3 }, { 147, 4 }, { 148, 68 }, { 149, 67 } }; // pairs [sourceKey, targetKey]
	public int cycleCounter = 0;

	public CanbusAirModule() {
		// The preference store is named after the runtime class's simple name, so a subclass gets
		// its own store.
		prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	}

	/**
	 * Posted two seconds after the power bit in frame type 0x70 falls while delayTicks is still
	 * positive; a newer fall replaces the pending post.
	 */
	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// With syncPending set, the arm back-car state is cleared; otherwise the right camera
			// is refreshed only when its app is on top.
			if (syncPending) {
				CanbusFactory.setArmBackCar(0);
			} else {
				if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
					CanbusFactory.refreshRightCamera();
				}
			}
			// Stops the delayTicks countdown on every path.
			CanbusKeys.removeTask(delayTask);
		}
	};

	/**
	 * Set to 20 when the power bit rises and decremented by delayTask; a positive value at the
	 * falling edge defers the camera action to pollTask.
	 */
	public int delayTicks = 0;

	public Runnable delayTask = new Runnable() {
		@Override
		public void run() {
			// Only counts down; the task is removed by pollTask or by the immediate branch of the
			// falling edge.
			delayTicks--;
		}
	};

	/**
	 * Runs on radio frequency, app id, track and play-time changes and once at init when the bus
	 * is enabled. It first sends the time info except in lockStates 5 and 33, then writes one 0xE2
	 * frame whose last byte depends on lockState; other states send nothing more.
	 */
	public Runnable airPanelTask = new Runnable() {
		@Override
		public void run() {
			if (CanBusState.lockState != 5 && CanBusState.lockState != 33) {
				CommandPackets.sendTimeInfo();
			}

			switch (CanBusState.lockState) {
			case 17:
				// The (byte) cast stores 0xE2 as the int -30; its low 8 bits are still 0xE2.
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 2 });
				return;
			case 16:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 1 });
				return;
			case 50:
			case 49:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 135 });
				return;
			case 53:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 136 });
				return;
			case 34:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 133 });
				return;
			case 52:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 137 });
				return;
			case 41:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 132 });
				return;
			case 38:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 128 });
				return;
			case 37:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 129 });
				return;
			case 51:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xE2, 0x01, 134 });
				return;
			default:
				return;
			}
		}
	};

	/**
	 * Builds E3 C4 01 followed by the volume byte, skipping lockState 33. The volume is capped at
	 * 36, and in lockStates 3, 4 and 43 bit 7 is set when the source is muted or the volume is 0;
	 * for example a muted volume of 40 in state 3 becomes 36 | 0x80 = 0xA4.
	 */
	public Runnable statusTask = new Runnable() {
		@Override
		public void run() {
			if (CanBusState.lockState == 33) {
				return;
			}
			int[] iaa = new int[4];
			iaa[0] = 0xE3;
			int[] array = new int[3];
			array[0] = 0xC4;
			array[1] = 1;
			array[2] = DataSound.sVolDst;
			if (array[2] > 36) {
				array[2] = 36;
			}
			switch (CanBusState.lockState) {
			case 3:
			case 4:
			case 43:
				if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
					array[2] |= 0x80;
				}
				break;
			}
			// Copies the three command bytes behind the 0xE3 header, giving a four-element frame.
			int j = 1;
			for (int i : array) {
				iaa[j++] = i;
			}

			ToolkitDev.writeMcu(iaa);
		}
	};

	public boolean active = false;

	/**
	 * Acts only while app id is 2; call status 3, 4 and 5 send state bytes 2, 1 and 3, and any
	 * other status sends 4.
	 */
	public Runnable seatTempTask = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAppId == 2) {
				switch (BtState.callStatus) {
				case 3:
					ToolkitDev.writeMcu(new int[] { 0xE3, 0xC3, 0x06, 0x02, 0, 0, 0, 0, 0 });
					return;
				case 4:
					ToolkitDev.writeMcu(new int[] { 0xE3, 0xC3, 0x06, 0x01, 0, 0, 0, 0, 0 });
					return;
				case 5:
					ToolkitDev.writeMcu(new int[] { 0xE3, 0xC3, 0x06, 0x03, 0, 0, 0, 0, 0 });
					return;
				}
				ToolkitDev.writeMcu(new int[] { 0xE3, 0xC3, 0x06, 0x04, 0, 0, 0, 0, 0 });
			}
		}
	};

	public Runnable leftTempTask = new Runnable() {
		@Override
		public void run() {
			// Sends the paired device name with command byte 6 on each Bluetooth device change.
			sendGb2312String((byte) 0x06, BtState.pairedName);
		}
	};

	/**
	 * Converts the call duration from milliseconds to hours, minutes and seconds; for example
	 * 3725000 ms gives 1, 2 and 5.
	 */
	public Runnable clockTask = new Runnable() {
		@Override
		public void run() {
			// Integer division drops the milliseconds, so durations under a second send all zeros.
			int total = BtState.talkTime / 1000;
			int hours = total / 3600;
			int minutes = total % 3600 / 60;
			int seconds = total % 60;
			// Each nibble split rebuilds the plain value for numbers under 256, so 45 minutes goes
			// out as 0x2D.
			ToolkitDev.writeMcu(new int[] {

			0xE3, 0xCB, 0x21, 0x07,

			(0xF0 & hours / 16 << 4) | (hours % 16 & 0xF),

			(0xF0 & minutes / 16 << 4) | (minutes & 0xF),
					(0xF0 & seconds / 16 << 4) | (seconds & 0xF),
					0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0 });
		}
	};

	public float heading = 0.0F;
	/**
	 * Starts at 255 so the first computed sector always differs and is sent.
	 */
	public int prevSector = 255;
	public int headingSector = 255;

	/**
	 * While no navigation guidance is active, maps the GPS heading to one of 16 sectors of 22.5
	 * degrees and writes it only when the sector changes; for example 100 degrees gives sector
	 * 0x04 and 350 degrees gives 0x00.
	 */
	public Runnable compassTask = new Runnable() {
		@Override
		public void run() {
			if (navActive == 0) {
				heading = DataMain.sGpsAngle;
				if (heading <= 11.25 && heading >= 0 || heading >= 348.75 && heading <= 360.00) {
					headingSector = 0x00;
				} else if (heading > 11.25 && heading < 33.75) {
					headingSector = 0x01;
				} else if (heading >= 33.75 && heading <= 56.25) {
					headingSector = 0x02;
				} else if (heading > 56.25 && heading < 78.75) {
					headingSector = 0x03;
				} else if (heading >= 78.75 && heading <= 101.25) {
					headingSector = 0x04;
				} else if (heading > 101.25 && heading < 123.75) {
					headingSector = 0x05;
				} else if (heading >= 123.75 && heading <= 146.25) {
					headingSector = 0x06;
				} else if (heading > 146.25 && heading < 168.75) {
					headingSector = 0x07;
				} else if (heading > 168.75 && heading < 191.25) {
					headingSector = 0x08;
				} else if (heading > 191.25 && heading < 213.75) {
					headingSector = 0x09;
				} else if (heading > 213.75 && heading < 236.25) {
					headingSector = 0x0A;
				} else if (heading > 236.25 && heading < 258.75) {
					headingSector = 0x0B;
				} else if (heading > 258.75 && heading < 281.25) {
					headingSector = 0x0C;
				} else if (heading > 281.25 && heading < 303.75) {
					headingSector = 0x0D;
				} else if (heading > 303.75 && heading < 326.25) {
					headingSector = 0x0E;
				} else if (heading > 326.25 && heading < 348.75) {
					headingSector = 0x0F;
				} else {
					headingSector = 0x00;
				}
				// Suppresses repeats, so a steady heading causes no traffic.
				if (headingSector != prevSector) {
					ToolkitDev.writeMcu(new int[] { 0xE3, 0xC6, 0x02, 0x5A, headingSector });
					prevSector = headingSector;
				}
			}
		}
	};

	public Runnable cameraTask = new Runnable() {
		@Override
		public void run() {
			// Sends the camera frame when the host reports back-car 1, when the four-camera app is
			// on top, or when that system property is true.
			if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
				ToolkitDev.writeMcu(new int[] { 0xE3, 0x90, 0x02, 0x29, 0 });
			}
		}
	};

	public Runnable autoTempTask = new Runnable() {
		@Override
		public void run() {
			// Runs on each source-volume change and dispatches the current tempSetting under key
			// 9.
			sendAutoTempValue();
		}
	};

	/**
	 * Route fields below are filled by RouteReceiver from navigation broadcasts and read by
	 * sendRouteGuide and compassTask.
	 */
	public String routeName = "";
	public String routeGuide = "";
	public int routeRemain = 0;
	public int segmentRemain = 0;
	public int carDirection = 0;
	public int routeTotalTime = 0;
	public int routeProgress = 0;
	public int routeIcon = 0;
	/**
	 * 1 while guidance is running; compassTask sends nothing in that time.
	 */
	public int navActive = 0;
	public int navState = 0;
	public int reserved = 255;

	/**
	 * Posted ten seconds after the last route change; sendRouteGuide(0) writes the all-zero guide
	 * frame, clearing it when no newer update arrives.
	 */
	public final Runnable routeUpdateTask = new Runnable() {
		@Override
		public void run() {
			sendRouteGuide(0);
		}
	};

	/**
	 * Ticks left for countdownTick; countdownTask resets it to 10 on each ACC event.
	 */
	public byte countdown = 10;

	/**
	 * Runs on each ACC change. With ACC on it starts countdownTick, and with ACC off it writes a
	 * zeroed C0 frame except in lockState 5.
	 */
	public Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			countdown = 0x0a;

			if (DataMain.sAccOn == 1) {
				CanbusKeys.postTaskAlt(countdownTick);
			} else if (CanBusState.lockState != 5) {
				ToolkitDev.writeMcu(new int[] { 0xE3, 0xC0, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
			}
		}
	};

	/**
	 * Each run decrements countdown; starting from 10, nine runs send frames and the tenth reaches
	 * 0 and removes the task.
	 */
	public Runnable countdownTick = new Runnable() {
		@Override
		public void run() {
			--countdown;
			if (countdown <= 0) {
				CanbusKeys.removeTaskAlt(countdownTick);
				// The value 8 is overwritten with 10 by countdownTask before the next sequence
				// starts.
				countdown = 8;
				return;
			}

			// Resends the stored airflow mode in every state except these six.
			switch (CanBusState.lockState) {
			case 5:
			case 46:
			case 47:
			case 60:
			case 61:
			case 64:
				break;
			default:
				sendWindMode(prefs.get(1, 0));
			}
			// Reports the current ACC state on every tick.
			ToolkitDev.writeMcu(new int[] { 0xE3, 0x81, 0x01, DataMain.sAccOn });
			ToolkitDev.writeMcu(new int[] { 0xE3, 0x90, 0x02, 0x30, 0 });

			// States 9, 11 and 32 write three 0x84 frames for items 3, 4 and 5, each with value 6;
			// state 5 sends the app flag that noticeTask also sends.
			switch (CanBusState.lockState) {
			case 9:
			case 11:
			case 32:
				ToolkitDev.writeMcu(new int[] { 0xE3, 0x84, 0x02, 0x03, (byte) 0x06 });
				ToolkitDev.writeMcu(new int[] { 0xE3, 0x84, 0x02, 0x04, (byte) 0x06 });
				ToolkitDev.writeMcu(new int[] { 0xE3, 0x84, 0x02, 0x05, (byte) 0x06 });
				break;
			case 5:
				if (DataMain.sAppId == 13) {
					ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x01, 0 });
				} else {
					ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x01, 1 });
				}
				break;
			}
		}
	};

	/**
	 * Registered only in lockState 5 on app id changes; sends 0 while app id is 13 and 1
	 * otherwise.
	 */
	public Runnable noticeTask = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAppId == 13) {
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x01, 0 });
			} else {
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x01, 1 });
			}
		}
	};

	public Runnable acToggleTask = new Runnable() {
		@Override
		public void run() {
			// Passes the language value, and sendAcToggle sends 1 for language 0 and 0 for any
			// other value.
			sendAcToggle(DataMain.sLanguage);
		}
	};

	/**
	 * Sends the ID3 title under command byte 2. The encoding follows lockState: raw
	 * default-charset bytes for the first group, GB2312 for states 49, 50 and 41, and two bytes
	 * per character otherwise.
	 */
	public Runnable rearTask = new Runnable() {
		@Override
		public void run() {
			switch (CanBusState.lockState) {
			case 31:
			case 32:
			case 12:
			case 14:
			case 60:
			case 64:
				sendBytesString((byte) 0x02, DataMain.sId3Title);
				return;

			case 49:
			case 50:
			case 41:
				sendGb2312String((byte) 0x02, DataMain.sId3Title);
				return;
			}
			sendAsciiString((byte) 0x02, DataMain.sId3Title);
		}
	};

	/**
	 * Same as the title sender but for the album under command byte 3, with a larger GB2312 state
	 * set.
	 */
	public Runnable airflowTask = new Runnable() {
		@Override
		public void run() {
			switch (CanBusState.lockState) {
			case 31:
			case 32:
			case 12:
			case 14:
			case 60:
			case 64:
				sendBytesString((byte) 0x03, DataMain.sId3Album);
				return;
			case 50:
			case 49:
			case 41:
			case 51:
			case 62:
			case 52:
			case 53:
			case 63:
				sendGb2312String((byte) 0x03, DataMain.sId3Album);
				return;
			}
			sendAsciiString((byte) 0x03, DataMain.sId3Album);
		}
	};

	/**
	 * Sends the artist under command byte 4, using the same encoding groups as the album sender.
	 */
	public Runnable windTask = new Runnable() {
		@Override
		public void run() {
			switch (CanBusState.lockState) {
			case 31:
			case 32:
			case 12:
			case 14:
			case 60:
			case 64:
				sendBytesString((byte) 0x04, DataMain.sId3Artist);
				return;
			case 50:
			case 49:
			case 41:
			case 51:
			case 62:
			case 52:
			case 53:
			case 63:
				sendGb2312String((byte) 0x04, DataMain.sId3Artist);
				return;
			}
			sendAsciiString((byte) 0x04, DataMain.sId3Artist);
		}
	};

	/**
	 * Sends the folder name under command byte 5; states outside both groups send nothing, since
	 * there is no two-byte fallback.
	 */
	public Runnable modeTask = new Runnable() {
		@Override
		public void run() {
			switch (CanBusState.lockState) {
			case 31:
			case 32:
			case 12:
			case 14:
			case 60:
			case 64:
				sendBytesString((byte) 0x05, DataMain.sFolderName);
				return;
			case 50:
			case 49:
			case 41:
			case 51:
			case 62:
			case 52:
			case 53:
			case 63:
				sendGb2312String((byte) 0x05, DataMain.sFolderName);
				return;
			}
		}
	};

	public Runnable routeNameTask = new Runnable() {
		@Override
		public void run() {
			// Runs on Bluetooth number changes; a null number sends nothing.
			sendRouteText(BtState.phoneNumber);
		}
	};

	public Runnable noopTask = new Runnable() {
		@Override
		public void run() {
			int fourCamera = DataMain.sHostBackcar;
		}
	};

	/**
	 * Builds a time frame from the local clock, with minute and second sent unchanged.
	 */
	public Runnable clockSyncTask = new Runnable() {
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			int is12Hour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			int hour = (byte) time.hour;
			byte minute = (byte) time.minute;
			byte second = (byte) time.second;
			// In 12-hour mode hours 13 to 23 drop by 12, while 0 and 12 stay as they are; for
			// example 15:04:09 is sent as 0x83, 0x04, 0x09.
			if (is12Hour != 0 && hour > 12) {
				hour -= 12;
				hour = (byte) hour;
			}
			// bit 7 of the hour byte flags the 12-hour format
			ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xC6, 0x04, 0x50, (byte) ((is12Hour << 7 | hour) & 0xFF), minute, second });
		}
	};

	/**
	 * Last value of bit 7 in byte 3 of frame type 0x70, kept so only edges of that bit act.
	 */
	public int lastPower = 0;
	public int lastMode = 0;
	public int lastSpeed = 0;
	public int lastSeq = 0;
	/**
	 * Read by pollTask to choose between clearing the arm back-car state and refreshing the
	 * camera.
	 */
	public boolean syncPending = false;
	/**
	 * 100 or less disables throttling; above that, one of every syncLimit / 100 runs is skipped.
	 */
	public int syncLimit = 100;

	/**
	 * Posted only in lockStates 9 and 32. Each run recomputes tempSetting and, with seat sync on,
	 * resends the seat values whose recorded level differs from the sent one.
	 */
	public Runnable syncTask = new Runnable() {
		@Override
		public void run() {
			if (!CanBusState.isEnabled()) {
				return;
			}
			// For example with syncLimit 300, runs one and two proceed and run three resets
			// syncCount and returns.
			if (syncLimit > 100) {
				syncCount++;
				if (syncCount == syncLimit / 100) {
					syncCount = 0;
					return;
				}
			}

			int acdata = DataMain.sAccOn;
			int on = DataMain.sMcuOn;
			int onOff = DataSound.sMuteSrc;

			// ACC off, MCU off or a muted source all force the first code, 0.
			if (acdata == 0 || on == 0 || onOff == 1) {
				tempSetting = tempCodes[0];
			} else {
				// Volume is clamped to 0 to 36 so the index stays inside tempCodes.
				tempSetting = tempCodes[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
			}

			if (settings.seatSyncMode == 1) {
				if (leftTemp != leftTempSent) {
					sendLeftTemp();
				}
				if (rightTemp != rightTempSent) {
					sendRightTemp();
				}
			}
		}
	};

	/**
	 * Counts runs between skips when syncLimit is above 100.
	 */
	public int syncCount = 0;

	/**
	 * Writes a 36-element CB frame carrying up to 15 characters as two-byte values from index 4;
	 * unused slots stay 0, and a null text is replaced by a fixed placeholder.
	 */
	public final void sendAsciiString(byte cmd, String charText) {
		if (charText == null) {
			charText = "Unkown";
		}
		int[] payload = new int[36];
		payload[0] = 0xE3;
		payload[1] = 0xCB;
		payload[2] = 0x21;
		payload[3] = cmd;
		int length = charText.length();
		int limit = 15;
		// Fifteen characters fill indices 4 to 33, which fits inside the 36 elements.
		if (length <= 15) {
			limit = charText.length();
		}
		// two bytes per character, low byte first
		for (int i = 0; i < limit; i++) {
			// Reads the code point at char index i, so each output pair follows one char position
			// of the string.
			int codePoint = charText.codePointAt(i);
			payload[(i << 1) + 5] = (codePoint >> 8) & 0xFF;
			payload[(i << 1) + 4] = codePoint & 0xFF;
		}
		ToolkitDev.writeMcu(payload);
	}

	/**
	 * Encodes the text as GB2312 and copies at most 31 bytes to indices 4 to 34, leaving the rest
	 * 0. If encoding throws, the trace is printed and nothing is written.
	 */
	public final void sendGb2312String(byte cmd, String text) {
		try {
			byte[] textBytes = (text == null ? "Unkown" : text).getBytes("GB2312");
			int limit = 31;
			if (textBytes.length <= 31) {
				limit = textBytes.length;
			}
			int[] data = new int[36];
			data[0] = 0xE3;
			data[1] = 0xCB;
			data[2] = 0x21;
			data[3] = cmd;
			for (int i = 0; i < limit; i++) {
				// Java bytes are signed, so encoded bytes of 0x80 or more land here as negative
				// ints.
				data[i + 4] = textBytes[i];
			}
			ToolkitDev.writeMcu(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like the GB2312 sender, but it uses the platform default charset and pads unused positions
	 * with 0xFF instead of 0.
	 */
	public final void sendBytesString(byte parambyte, String textString) {
		byte[] textBytes = (textString == null ? "Unkown" : textString).getBytes();
		int limit = 31;
		if (textBytes.length <= 31) {
			limit = textBytes.length;
		}
		int[] ibaseArray = new int[36];
		for (int i = 0; i < 36; i++) {
			ibaseArray[i] = 0xFF;
		}
		ibaseArray[0] = 0xE3;
		ibaseArray[1] = 0xCB;
		ibaseArray[2] = 0x21;
		ibaseArray[3] = parambyte;
		for (int i = 0; i < limit; i++) {
			ibaseArray[i + 4] = textBytes[i];
		}
		ToolkitDev.writeMcu(ibaseArray);
	}

	/**
	 * Primes tempSetting from the current source volume and the seat values from fade and balance,
	 * so the first sync has values to compare.
	 */
	public final void initSync() {
		setTempValue(DataSound.sVolSrc);
		setRearLevel(null);
		setFanLevel(null);
	}

	/**
	 * Sends rightTempSent under task key 1; it returns when seat sync is off, and sends nothing
	 * when init has not created the task.
	 */
	public final synchronized void sendRightTemp() {
		if (settings.seatSyncMode == 0) {
			return;
		}
		dispatchTask(1, rightTempSent);
	}

	/**
	 * iArr[0] is the control code and iArr[1] its value; arrays shorter than two are ignored, as
	 * are codes with no case. LockStates 46, 47, 60, 61 and 64 use EF frames with a 0x7D prefix,
	 * and every other state uses 0x87 frames.
	 */
	@Override
	public void onSwitchCommand(int[] iArr) {
		if (iArr == null || iArr.length < 2) {
			return;
		}
		// Holds the control code from the first element.
		int lastByte = iArr[0];

		ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + iArr[0] + "      value = " + iArr[1]);

		switch (CanBusState.lockState) {
			case 46:
			case 47:
			case 60:
			case 61:
			case 64:
				switch (lastByte) {
					case 33:
						// Any non-zero value counts as on.
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x40, 0x01 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x40, 0x00 });
						}
						return;
					case 34:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x41, 0x01 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x41, 0x00 });
						}
						return;
					case 41:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x04, 0x7D, 0x45, 0x00, 0x80 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x04, 0x7D, 0x45, 0x00, 0x81 });
						}
						return;
					case 42:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x04, 0x7D, 0x45, 0x01, 0x80 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x04, 0x7D, 0x45, 0x01, 0x81 });
						}
						return;
					case 55:
						ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x04, 0x7D, 0x45, 0x00, iArr[1] });
						return;
					case 56:
						ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x04, 0x7D, 0x45, 0x01, iArr[1] });
						return;
					case 68:
						switch (iArr[1]) {
							case 1:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x02, 0x01 }));
								break;
							case 2:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x02, 0x0B }));
								break;
							case 3:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x00, 0x01 }));
								break;
							case 4:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x00, 0x0B }));
								break;
							case 5:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x03, 0x01 }));
								break;
							case 6:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x03, 0x0B }));
								break;
							case 7:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x01, 0x01 }));
								break;
							case 8:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x01, 0x0B }));
								break;
							case 9:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x03, (byte) 0x7D, 0x01, 0x00 }));
								break;
							case 10:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x03, (byte) 0x7D, 0x01, 0x01 }));
								break;
							case 11:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x10, 0x01 }));
								break;
							case 12:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, 0x04, (byte) 0x7D, 0x02, 0x10, 0x0B }));
								break;
							default:
								break;
						}
						return;
					case 36:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x47, 0x01 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x47, 0x00 });
						}
						return;
					case 37:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x48, 0x01 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x48, 0x00 });
						}
						return;
					case 38:
						// Inverted mapping: 1 sends 0, 0 sends 1, and any other value sends
						// nothing.
						if (iArr[1] == 1) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x42, 0x00 });
						} else if (iArr[1] == 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x42, 0x01 });
						}
						return;
					case 39:
						// Only -1 selects the first payload; every other value sends the second.
						if (iArr[1] == -1) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x44, 0x80 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xEF, 0x03, 0x7D, 0x44, 0x81 });
						}
						return;
				}
				break;
			default:
				switch (lastByte) {
					case 33:
						if (iArr[1] != 0) {
							// Writes only when slot 10 does not already hold the requested state,
							// so repeated requests cause no traffic.
							if (CanBusState.slotValues[10] == 0) {
								ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x07, 1 });
							}
						} else if (CanBusState.slotValues[10] == 1) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x07, 0 });
						}
						return;
					case 34:
						if (iArr[1] != 0) {
							if (CanBusState.slotValues[11] == 0) {
								ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x08, 1 });
							}
						} else if (CanBusState.slotValues[11] == 1) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x08, 0 });
						}
						return;
					case 35:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x0F, 1 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x0F, 0 });
						}
						return;
					case 36:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x11, 1 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x11, 0 });
						}
						return;
					case 37:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x12, 1 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x12, 0 });
						}
						return;
					case 38:
						if (iArr[1] == 1) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x10, 0 });
						} else if (iArr[1] == 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x10, 1 });
						}
						return;
					case 39:
						if (iArr[1] == -1) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x09, 1 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x09, 0 });
						}
						return;
					case 41:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x0B, 1 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x0B, 0 });
						}
						return;
					case 42:
						if (iArr[1] != 0) {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x0D, 1 });
						} else {
							ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x87, 0x02, 0x0D, 0 });
						}
						return;
					case 55:
						// The value maps to 0 below 18, to (value - 17) * 2 - 1 from 18 to 32, and
						// to 31 above 32; for example 18 gives 1, 20 gives 5 and 32 gives 29.
						if (iArr[1] < 18) {
							ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x0C, 0x00 }));
						} else if (iArr[1] >= 18 && iArr[1] <= 32) {
							ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x0C, (iArr[1] - 17) * 2 - 1 }));
						} else if (iArr[1] > 32) {
							ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x0C, 31 }));
						}
						return;
					case 56:
						if (iArr[1] < 18) {
							ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x0E, 0x00 }));
						} else if (iArr[1] >= 18 && iArr[1] <= 32) {
							ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x0E, (iArr[1] - 17) * 2 - 1 }));
						} else if (iArr[1] > 32) {
							ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x0E, 31 }));
						}
						return;
					case 67:
						// Only values 3 and 10 send anything.
						switch (iArr[1]) {
							case 3:
								ToolkitDev.writeMcu((new int[] { 0xE3, 0x87, 0x02, (byte) 0x50, 1 }));
								break;
							case 10:
								ToolkitDev.writeMcu((new int[] { 0xE3, 0x87, 0x02, (byte) 0x50, 0 }));
								break;
						}
						return;
					case 68:
						// Values 1 to 12 pick one of six items and an off or on state; other
						// values are ignored.
						switch (iArr[1]) {
							case 1:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x02, 0 }));
								break;
							case 2:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x02, 1 }));
								break;
							case 3:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x03, 0 }));
								break;
							case 4:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x03, 1 }));
								break;
							case 5:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x04, 0 }));
								break;
							case 6:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x04, 1 }));
								break;
							case 7:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x05, 0 }));
								break;
							case 8:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x05, 1 }));
								break;
							case 9:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x06, 0 }));
								break;
							case 10:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x06, 1 }));
								break;
							case 11:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x01, 0 }));
								break;
							case 12:
								ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x87, 0x02, (byte) 0x01, 1 }));
								break;
						}
						return;
				}
				break;
		}
	}

	/**
	 * Clamps the mode to 0 to 3 and stores it in airflowMode; for example 7 becomes 3.
	 */
	public final void sendWindMode(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 3) {
			mode = 3;
		}
		airflowMode = mode;
		// Modes 0 and 1 swap on the wire, sending 0x01 and 0x00, while 2 and 3 go unchanged.
		if (mode == 0) {
			ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xC6, 0x02, (byte) 0x40, 0x01 }));
		} else if (mode == 1) {
			ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xC6, 0x02, (byte) 0x40, 0x00 }));
		} else if (mode == 2) {
			ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xC6, 0x02, (byte) 0x40, 0x02 }));
		} else if (mode == 3) {
			ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xC6, 0x02, (byte) 0x40, 0x03 }));
		}
		// Outside these five states the mode is also reported as parameter 1013 and saved under
		// preference key 1 when it differs from the stored value.
		if ((CanBusState.lockState != 46) && (CanBusState.lockState != 47) && (CanBusState.lockState != 60) && (CanBusState.lockState != 61) && (CanBusState.lockState != 64)) {
			CanbusFactory.sendParam(1013, airflowMode);
			int storedValue = prefs.get(1, 0);
			if (storedValue != airflowMode) {
				prefs.putDelay(1, airflowMode);
			}
		}
	}

	/**
	 * Used instead of sendWindMode when the last source is 917802; both values go out unclamped
	 * and the first is stored and persisted as the airflow mode.
	 */
	public final void sendAirflowPair(int pos1, int pos2) {
		airflowMode = pos1;
		ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xC7, 0x02, pos1, pos2 }));

		int storedValue = prefs.get(1, 0);
		if (storedValue != airflowMode) {
			prefs.putDelay(1, airflowMode);
		}
	}

	/**
	 * Sends leftTempSent under task key 2, with the same seat-sync and init preconditions as
	 * sendRightTemp.
	 */
	public final synchronized void sendLeftTemp() {
		if (settings.seatSyncMode == 0) {
			return;
		}
		dispatchTask(0x02, leftTempSent);
	}

	/**
	 * Ignores its argument and reads fade and balance, clamped to 0 to 16, only while the bus is
	 * enabled and seat sync is on.
	 */
	@Override
	public void setFanLevel(int[] iArr) {
		if (CanBusState.isEnabled() && settings.seatSyncMode == 1) {
			leftTempSent = seatCodes[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
			rightTempSent = seatCodes[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
		}
	}

	/**
	 * Clamps to 0 or 1, reports it as parameter 176 and persists it under preference key 2; onInit
	 * calls it with the stored value to restore the saved mode.
	 */
	public final void setIonMode(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 1) {
			mode = 1;
		}
		ionMode = mode;
		CanbusFactory.sendParam(176, mode);

		int storedValue = prefs.get(2, 0);
		if (storedValue != ionMode) {
			prefs.putDelay(2, ionMode);
		}
	}

	/**
	 * Defaults are set first, then successive switches on lockState override them and choose
	 * registrations, so the order of the switches decides the final settings.
	 */
	@Override
	public void onInit() {
		settings.packageNames = new String[] { "com.valdetra.canbus" };
		settings.airSupport = 1;
		settings.doorSupport = 1;
		settings.naviSupport = 0;
		settings.autoFlag = 1;

		// These registrations, and the steering frame for the listed states, happen only while the
		// bus is enabled.
		if (CanBusState.isEnabled()) {
			CanbusKeys.postTaskAlt(airPanelTask);
			EventSound.NE_VOL_SRC.addNotify(statusTask, 1);
			EventSound.NE_MUTE_SRC.addNotify(statusTask, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(airPanelTask, 1);
			EventMain.NE_APP_ID.addNotify(airPanelTask, 1);
			EventMain.NE_PLAY_TRACK.addNotify(airPanelTask, 1);
			EventMain.NE_PLAY_TIME.addNotify(airPanelTask, 1);

			switch (CanBusState.lockState) {
				case 11:
				case 10:
				case 9:
				case 8:
				case 7:
				case 6:
				case 40:
					sendSteerAngleFrame();
					break;
			}
		}
		// Only states 16 and 17 set rearFlag.
		if (CanBusState.lockState == 16 || CanBusState.lockState == 17) {
			settings.rearFlag = 1;
		}
		switch (CanBusState.lockState) {
			case 6:
			case 7:
			case 10:
			case 16:
			case 17:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				break;

			case 15:
			case 23:
			case 24:
			case 33:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;
				settings.naviSupport = 1;
				break;

			case 30:
			case 45:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;
				settings.naviSupport = 1;

				// The receiver is created only for these states, which is why onRelease checks it
				// for null.
				receiver = new RouteReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
				App.getInstance().registerReceiver(receiver, filter);
				break;

			case 8:
			case 31:
			case 40:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;
				settings.naviSupport = 0;
				break;

			case 5:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 0;
				settings.naviSupport = 0;

				EventMain.NE_APP_ID.addNotify(noticeTask, 1);
				break;

			// State 9 turns on all three sync modes; init creates the delayed tasks before
			// syncTask is posted, so its first dispatch finds them.
			case 9:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;
				settings.naviSupport = 0;

				settings.tempSyncMode = 1;
				settings.seatSyncMode = 1;
				settings.extraSyncMode = 1;

				if (CanBusState.isEnabled()) {
					init();
					CanbusKeys.postTask(syncTask);
					initSync();
					EventSound.NE_VOL_SRC.addNotify(autoTempTask, 1);
				}
				break;

			case 32:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;
				settings.naviSupport = 0;

				// State 32 runs the same sync but with temperature and seat sync off, so
				// sendAutoTempValue and both seat senders return at once.
				settings.tempSyncMode = 0;
				settings.seatSyncMode = 0;
				settings.extraSyncMode = 1;

				if (CanBusState.isEnabled()) {
					init();
					CanbusKeys.postTask(syncTask);
					initSync();
					EventSound.NE_VOL_SRC.addNotify(autoTempTask, 1);
				}
				break;

			case 11:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;
				settings.naviSupport = 0;

				settings.tempSyncMode = 0;
				settings.seatSyncMode = 0;
				settings.extraSyncMode = 0;
				break;

			case 12:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;

				settings.keyFlag = 1;
				settings.displayFlag = 1;
				break;

			case 13:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;

				settings.keyFlag = 1;
				break;

			default:
				settings.packageNames = new String[] { "com.valdetra.canbus" };
				settings.airSupport = 1;
				settings.doorSupport = 1;
				settings.naviSupport = 0;
				break;
		}

		// Runs after the per-state switch and replaces any displayFlag it set; for example state
		// 13 ends with 1 here.
		switch (CanBusState.lockState) {
		case 3:
		case 4:
		case 20:
		case 28:
		case 29:
		case 37:
		case 38:
		case 43:
		case 44:
			settings.displayFlag = 1;
			break;
		case 12:
		case 13:
		case 14:
			settings.displayFlag = 1;
			break;
		default:
			settings.displayFlag = 0;
			break;
		}

		switch (CanBusState.lockState) {
		case 24:
		case 33:
			settings.soundFlag = 1;
			break;
		default:
			settings.soundFlag = 0;
			break;
		}

		// Every state except 5 starts the preference tick, queues the clock sync, restores the ion
		// mode and registers the media, Bluetooth number and language senders.
		if (CanBusState.lockState != 5) {
			prefs.addTick();
			CanbusFactory.addToQueueJ(clockSyncTask);
			setIonMode(prefs.get(2, 0));
			EventMain.NE_ID3_TITLE.addNotify(rearTask, 1);
			EventMain.NE_ID3_ARTIST.addNotify(windTask, 1);
			EventMain.NE_ID3_ALBUM.addNotify(airflowTask, 1);
			EventMain.NE_FOLDER_NAME.addNotify(modeTask, 1);
			EventMain.NE_BACKCAR.addNotify(noopTask, 1);
			BtNotifiers.numberNotifier.addNotify(routeNameTask, 1);
			EventMain.NE_LANGUAGE.addNotify(acToggleTask, 1);
		}

		// Every branch registers countdownTask and the same air codes; the compass and Bluetooth
		// senders and the camera task are added only for their groups.
		switch (CanBusState.lockState) {
		default:
			EventMain.NE_ACC_ON.addNotify(countdownTask, 1);
			this.settings.airCodes = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A, 0x44, 0x43, 0x37, 0x38 };
			break;

		case 41:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
			EventUtil.NE_GPS_ANGLE.addNotify(compassTask, 1);
			BtNotifiers.callStatusNotifier.addNotify(seatTempTask, 1);
			BtNotifiers.deviceNotifier.addNotify(leftTempTask, 1);
			BtNotifiers.durationNotifier.addNotify(clockTask, 1);

			EventMain.NE_ACC_ON.addNotify(countdownTask, 1);

			this.settings.airCodes = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A, 0x44, 0x43, 0x37, 0x38 };
			break;
		case 27:
		case 42:
			EventUtil.NE_GPS_ANGLE.addNotify(compassTask, 1);
			EventMain.NE_ACC_ON.addNotify(countdownTask, 1);
			this.settings.airCodes = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A, 0x44, 0x43, 0x37, 0x38 };
			break;

		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 40:
			CanbusFactory.addToQueueI(cameraTask);
			EventMain.NE_ACC_ON.addNotify(countdownTask, 1);
			this.settings.airCodes = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A, 0x44, 0x43, 0x37, 0x38 };
			break;
		}
	}

	/**
	 * Synchronized like the seat senders; returns while temperature sync is off and otherwise
	 * dispatches tempSetting under key 9.
	 */
	public final synchronized void sendAutoTempValue() {
		if (settings.tempSyncMode == 0) {
			return;
		}
		dispatchTask(9, tempSetting);
	}

	/**
	 * Sends up to 31 characters of the text under command byte 1, one byte per char, with 15
	 * written after the last one; for example "123" fills indices 4 to 6 and puts 15 at index 7.
	 */
	public final void sendRouteText(String targetString) {
		if (targetString == null) {
			return;
		}

		int limit;
		if (targetString.length() <= 31) {
			limit = targetString.length();
		} else {
			limit = 31;
		}

		int[] payload = new int[36];
		// The (byte) casts store 0xE3 and 0xCB as negative ints whose low 8 bits are unchanged.
		payload[0] = (byte) 0xE3;
		payload[1] = (byte) 0xCB;
		payload[2] = 33;
		payload[3] = 1;

		// With 31 characters copyLimit is 35, so the terminator lands on the last of the 36
		// elements.
		int copyLimit = limit + 4;
		for (int index = 4; index < copyLimit; index++) {
			// Only the low 8 bits of each char are kept.
			payload[index] = (byte) (targetString.charAt(index - 4) & 0xFF);
		}
		payload[copyLimit] = 15;
		ToolkitDev.writeMcu(payload);
	}

	/**
	 * Dispatches on action, and each case checks the array length before reading it; actions
	 * without a case are ignored.
	 */
	@Override
	public void cmd(int action, int[] iArr, float[] aF, String[] s) {
		switch (action) {

			case 100:
				if (iArr != null && iArr.length > 0) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x90, 0x02, 0x33, (byte) iArr[0] }));
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x90, 0x02, 0x32, 0 }));
				}
				break;

			case 102:
				if (iArr != null && iArr.length > 0) {
					// Clamps into 1 to 15 in place, so the caller's array is changed too.
					if (iArr[0] < 1) {
						iArr[0] = 1;
					} else if (iArr[0] > 15) {
						iArr[0] = 15;
					}
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xC6, 0x02, (byte) 0xC1, (byte) iArr[0] }));
				}
				break;
			case 105:
				if (iArr != null && iArr.length >= 2) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xC6, 0x02, (byte) iArr[0], (byte) iArr[1] }));
				}
				break;
			case 104:
				if (iArr != null && iArr.length > 0) {
					setIonMode(iArr[0]);
				}
				break;
			case 106:
				if (iArr != null && iArr.length > 1) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xEF, iArr[0], iArr[1] }));
				}
				break;
			case 150:
				sendSeatReset();
				break;
			case 152:
				if (iArr != null && iArr.length > 4) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xF3, 0x06, 0x07, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4] }));
				}
				break;
			case 120:
				if (iArr != null && iArr.length > 0) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x90, 0x02, iArr[0], 0x00 }));
				}
				break;
			case 108:
				if (hasLength(iArr, 2)) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x84, 0x02, iArr[0], iArr[1] }));
				}
				break;

			case 103:
				ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xC6, 0x02, (byte) 0xC0, 0x01 });
				break;

			case 121:
				if (iArr != null && iArr.length > 1) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x83, 0x02, iArr[0], iArr[1] }));
				}
				break;
			case 107:
				if (hasLength(iArr, 2)) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xE0, 0x02, iArr[0], iArr[1] }));
				}
				break;
			case 1005:
				if (iArr != null && iArr.length > 0) {
					// Source 917802 needs two values for the paired airflow frame and sends
					// nothing with one; every other source uses the clamped window mode.
					if (CanBusState.lastSource == 917802) {
						if (iArr.length > 1) {
							sendAirflowPair(iArr[0], iArr[1]);
						}
					} else {
						sendWindMode(iArr[0]);
					}
				}
				break;
			case 122:
				if (iArr != null && iArr.length > 0) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0x82, 0x01, iArr[0] }));
				}
				break;
			case 151:
				if (hasLength(iArr, 2)) {
					ToolkitDev.writeMcu((new int[] { 0xE3, (byte) 0xF3, 0x02, iArr[0], iArr[1] }));
				}
				break;
			case 1029:
				// scale touch coordinates to 1024 x 1000
				if (iArr != null && iArr.length > 2) {
					// For example a touch at x 640 on a 1280-pixel-wide screen gives 512, sent as
					// 0x02 and 0x00; y 360 of 720 gives 500, sent as 0x01 and 0xF4.
					final int w = iArr[1] * 1024 / ObjApp.getWidth();
					final int h = iArr[2] * 1000 / ObjApp.getHeight();
					// An action 0 sends flag 1 and an action 1 sends flag 0; other values send
					// nothing.
					if (iArr[0] == 0) {
						ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x98, 0x06, 0x01, w >> 8, w & 0xff, h >> 8, h & 0xff, 0x00 });
					} else if (iArr[0] == 1) {
						ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x98, 0x06, 0x00, w >> 8, w & 0xff, h >> 8, h & 0xff, 0x00 });
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * data[headerLength] selects the frame type and fields start at headerLength + 2; length is
	 * used only by type 0x30, and unknown types are ignored.
	 */
	@Override
	public void parseFrame(byte[] data, int headerLength, int length) {

		switch (data[headerLength]) {

		default:
			break;

		// Combines byte 2 as the low byte and byte 3 as the high byte; for example 0x34 and 0x12
		// give 0x1234, which is 4660.
		case 0x16: {
			int code = data[headerLength + 2] & 0xFF;
			int[] qtv = new int[1];
			qtv[0] = code | (0xFF00 & data[headerLength + 3] << 8);
			CanbusFactory.sendParams(1031, qtv);
			break;
		}
		case 0x29:
			CanbusFactory.sendKeyParam(data[headerLength + 2], data[headerLength + 3], true, 4608);
			break;
		case 0x40: {
			int L40_BYTE2 = data[headerLength + 2] & 0xFF;

			if ((L40_BYTE2 & 0x04) == 0) {
				acOn = 0;
			} else {
				acOn = 1;
			}
			// Only a change of the recirculation bit calls setArmBackCar, with 1 when both bits
			// are set; for example 0x0C with a new recirculation bit gives 1.
			if (recircOn != ((L40_BYTE2 >> 3) & 0x01)) {
				recircOn = (L40_BYTE2 >> 3) & 0x01;
				if (acOn == 1 && recircOn == 1) {
					CanbusFactory.setArmBackCar(1);
				} else {
					CanbusFactory.setArmBackCar(0);
				}
			}
			switch (data[headerLength + 2] & 0x1) {
			case 0x1:
				byte driverAirflow = data[headerLength + 2];
				break;
			case 0x0:
				break;
			}
			break;
		}
		case 0x70: {
			// Power-bit edges act only when the ion mode is 1; lastPower keeps the last level so
			// repeated frames do nothing.
			if (ionMode == 1) {
				if (lastPower != (data[headerLength + 3] >> 7 & 0x01)) {
					lastPower = (data[headerLength + 3] >> 7 & 0x01);
					// A rising edge opens the right camera unless its app is already on top and
					// starts a countdown of 20 ticks.
					if (lastPower == 1) {
						if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							CanbusFactory.enableRightCamera();
						}
						delayTicks = 0x14;
						CanbusKeys.postTask(delayTask);
					} else {
						// A falling edge while ticks remain defers the camera refresh by two
						// seconds through pollTask; otherwise the refresh happens at once and the
						// countdown stops.
						if (delayTicks > 0) {
							HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), pollTask);
							HandlerHelper.postDelayed(HandlerRemove.getInstance(), pollTask, 2000L);
						} else {
							if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
								CanbusFactory.refreshRightCamera();
							}
							CanbusKeys.removeTask(delayTask);
						}
					}
				}
			}
			// Bit 6 of byte 3 refreshes or opens the right camera while the host is not in
			// back-car mode, independent of the ion mode.
			int rv2 = (data[headerLength + 3] >> 6 & 0x01);
			if (DataMain.sHostBackcar == 0) {
				if (rv2 == 1) {
					if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						CanbusFactory.refreshRightCamera();
					} else {
						if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							CanbusFactory.enableRightCamera();
						}
					}
				}
			}
			break;
		}
		case 0x71: {
			int code = data[headerLength + 2] & 0xFF;
			int[] qtv = new int[1];
			// Same little-endian value as type 0x16, reported as parameter 1032.
			qtv[0] = code | (data[headerLength + 3] << 8 & 0xFF00);
			CanbusFactory.sendParams(1032, qtv);
			break;
		}
		case 0x20: {
			// Byte 3 is the key state: 1 is a press and 0 a release.
			byte keyState = data[headerLength + 3];
			frameKey = data[headerLength + 2] & 0xFF;
			int k;
			// Leaves k at the matching row, or at routeTable.length when no row matches;
			// routeIndex changes only on a match.
			for (k = 0; k < routeTable.length; k++) {
				if (frameKey == routeTable[k][0]) {
					if (frameKey == 0) {
						break;
					}
					routeIndex = k;
					break;
				}
			}
			// Key 0x0A acts on press only. When ZLink reports nothing visible and sys.carlink.type
			// is 0 or less, it sends key 26 during call states 3, 4 and 5 and key 6 otherwise. In
			// every other case it dispatches 6 through KeyEventManager.
			if (frameKey == 0x0A) {
				if ((keyState & 0xFF) == 1) {
					if ((!ZLink.getInstance().isUsing()) && (Utils.getPropForInt("sys.carlink.type", 0) <= 0)) {
						if ((BtState.callStatus == 3) || (BtState.callStatus == 4) || (BtState.callStatus == 5)) {
							CanbusKeys.sendKey(26, 0);
							CanbusKeys.sendKey(26, 1);
						} else {
							CanbusKeys.sendKey(6, 0);
							CanbusKeys.sendKey(6, 1);
						}
					} else {
						KeyEventManager.getInstance().disphandleEvent(6);
					}
				}
			} else if (frameKey == 0x96) {
				// Key 0x96 acts on its state byte alone and never reaches the routeTable dispatch.
				switch (keyState & 0xFF) {
				case 0x11:
					JumpPage.radio();
					CanbusKeys.sendKey(75, 0);
					CanbusKeys.sendKey(75, 1);
					break;
				case 0x22:
					JumpPage.audioPlayer();
					break;
				case 0x45:
				case 0x4d:
					JumpPage.audioPlayer();
					break;
				case 0x23:
					CanbusKeys.sendKey(18, 0);
					CanbusKeys.sendKey(18, 1);
					break;
				case 0x41:
					JumpPage.radio();
					CanbusKeys.sendKey(74, 0);
					CanbusKeys.sendKey(74, 1);
					break;
				}
			} else {
				switch (keyState & 0xFF) {
				case 1:
					// A press sends the matched target with state 0; an unmatched key sends
					// nothing.
					if (k < routeTable.length) {
						CanbusKeys.sendKey(routeTable[k][1], 0);
					}
					break;
				case 0:
					// A release sends the target of the remembered press with state 1, then clears
					// routeIndex so a second release sends nothing.
					if (routeIndex < routeTable.length && routeIndex != 0xFF) {
						CanbusKeys.sendKey(routeTable[routeIndex][1], 1);
					}
					routeIndex = 0xFF;
					break;
				}
			}
			break;
		}
		case 0x21: {
			// Byte 2 bits 7 to 1 become single-bit parameters; bit 1 is sent twice, as parameters
			// 16 and 42.
			byte b2 = data[headerLength + 2];
			CanbusFactory.sendParam(10, b2 >> 7 & 0x01);
			CanbusFactory.sendParam(11, b2 >> 6 & 0x01);
			CanbusFactory.sendParam(12, b2 >> 5 & 0x01);
			CanbusFactory.sendParam(62, b2 >> 4 & 0x01);
			CanbusFactory.sendParam(13, b2 >> 3 & 0x01);
			CanbusFactory.sendParam(14, b2 >> 2 & 0x01);
			int[] state = new int[1];
			int flag = state[0] = b2 >> 1 & 0x01;
			CanbusFactory.sendParams(16, state);
			CanbusFactory.sendParam(42, flag);
			byte b3 = data[headerLength + 3];
			CanbusFactory.sendParam(18, b3 >> 7 & 0x01);
			CanbusFactory.sendParam(19, b3 >> 6 & 0x01);
			CanbusFactory.sendParam(20, b3 >> 5 & 0x01);
			// The low nibble of byte 3 is parameter 21, with values 0 to 15.
			CanbusFactory.sendParam(21, b3 & 0x0F);
			// 0xFF and 0x00 are reported as -3 and -2
			if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				byte first = data[headerLength + 4];
				if (first != -1) {
					if (first != 0) {
						CanbusFactory.sendParam(27, first & 0xFF);
					} else {
						CanbusFactory.sendParam(27, -2);
					}
				} else {
					CanbusFactory.sendParam(27, -3);
				}
				byte second = data[headerLength + 5];
				if (second != -1) {
					if (second != 0) {
						CanbusFactory.sendParam(28, second & 0xFF);
					} else {
						CanbusFactory.sendParam(28, -2);
					}
				} else {
					CanbusFactory.sendParam(28, -3);
				}
			} else {
				byte first = data[headerLength + 5];
				if (first != -1) {
					if (first != 0) {
						CanbusFactory.sendParam(27, first & 0xFF);
					} else {
						CanbusFactory.sendParam(27, -2);
					}
				} else {
					CanbusFactory.sendParam(27, -3);
				}
				byte second = data[headerLength + 4];
				if (second != -1) {
					if (second != 0) {
						CanbusFactory.sendParam(28, second & 0xFF);
					} else {
						CanbusFactory.sendParam(28, -2);
					}
				} else {
					CanbusFactory.sendParam(28, -3);
				}
			}
			byte b4 = data[headerLength + 6];
			CanbusFactory.sendParam(65, b4 >> 7 & 0x01);
			CanbusFactory.sendParam(37, b4 >> 0 & 0x01);
			CanbusFactory.sendParam(67, b4 >> 2 & 0x01);
			byte b5 = data[headerLength + 7];
			CanbusFactory.sendParam(22, b5 >> 2 & 0x01);
			CanbusFactory.sendParam(23, b5 >> 1 & 0x01);
			CanbusFactory.sendParam(24, b5 & 0x01);
			// Byte 11 splits into four 2-bit fields, each 0 to 3, sent as parameters 31, 29, 32
			// and 30 from high to low.
			byte b6 = data[headerLength + 11];
			CanbusFactory.sendParam(31, b6 >> 6 & 0x03);
			CanbusFactory.sendParam(29, b6 >> 4 & 0x03);
			CanbusFactory.sendParam(32, b6 >> 2 & 0x03);
			CanbusFactory.sendParam(30, b6 & 0x03);
			break;
		}
		// Each of the four rear bytes is converted by CarGetRadarDistance before it reaches its
		// handler.
		case 0x22:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 2] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 3] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 4] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 5] & 0xFF));
			break;
		case 0x23: {
			int radarFl = data[headerLength + 2] & 0xFF;
			int radarFml = data[headerLength + 3] & 0xFF;
			int radarFmr = data[headerLength + 4] & 0xFF;
			int radarFr = data[headerLength + 5] & 0xFF;
			// All four front values at zero hide the radar; any change while not in back-car mode
			// shows it, sets radarnum to 4 and posts the shared countdown task.
			if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
				HandlerMain.radar(0);
			} else if ((CommandPackets.RadarFl != radarFl || CommandPackets.RadarFml != radarFml || CommandPackets.RadarFmr != radarFmr
					|| CommandPackets.RadarFr != radarFr) && DataMain.sHostBackcar == 0) {
				HandlerMain.radar(1);
				CommandPackets.radarnum = 0x04;
				CanbusKeys.postTaskAlt(CommandPackets.countdownTask);
			}
			// Stored after the comparison, so the next frame is compared with this one.
			CommandPackets.RadarFl = radarFl;
			CommandPackets.RadarFml = radarFml;
			CommandPackets.RadarFmr = radarFmr;
			CommandPackets.RadarFr = radarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[headerLength + 5] & 0xFF));
			break;
		}
		case 0x24: {
			byte doors = data[headerLength + 2];
			// reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2; the other door
			// bits map the same either way.
			if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(1, (doors >> 6) & 0x01);
				CanbusFactory.sendParam(2, (doors >> 7) & 0x01);
			} else {
				CanbusFactory.sendParam(1, (doors >> 7) & 0x01);
				CanbusFactory.sendParam(2, (doors >> 6) & 0x01);
			}
			CanbusFactory.sendParam(3, (doors >> 4) & 0x01);
			CanbusFactory.sendParam(4, (doors >> 5) & 0x01);
			CanbusFactory.sendParam(5, (doors >> 3) & 0x01);
			CanbusFactory.sendParam(0, (doors >> 2) & 0x01);
			break;
		}
		case 0x30:
			// Decodes length - 2 bytes from index headerLength + 2 with the platform default
			// charset.
			CanbusFactory.setDisplayName(new String(data, headerLength + 2, length - 2));
			break;
		case 0x31:
			// Nine payload bytes become unsigned parameters 167 to 175.
			CanbusFactory.sendParam(167, (data[headerLength + 2] & 0xFF));
			CanbusFactory.sendParam(168, (data[headerLength + 3] & 0xFF));
			CanbusFactory.sendParam(169, (data[headerLength + 4] & 0xFF));
			CanbusFactory.sendParam(170, (data[headerLength + 5] & 0xFF));
			CanbusFactory.sendParam(171, (data[headerLength + 6] & 0xFF));
			CanbusFactory.sendParam(172, (data[headerLength + 7] & 0xFF));
			CanbusFactory.sendParam(173, (data[headerLength + 8] & 0xFF));
			CanbusFactory.sendParam(174, (data[headerLength + 9] & 0xFF));
			CanbusFactory.sendParam(175, (data[headerLength + 10] & 0xFF));
			break;
		case 0x32: {
			// Each payload byte splits into fields sent as parameters 98 to 146; the first field
			// of a byte goes through sendParams as a one-element array. For example 0xB5 in byte 2
			// gives 2, 3 and 5.
			int e1 = (data[headerLength + 2] >> 6) & 0x03;
			int e2 = (data[headerLength + 2] >> 4) & 0x03;
			int e3 = (data[headerLength + 2] >> 0) & 0x0F;
			CanbusFactory.sendParams(98, new int[] { e1 });
			CanbusFactory.sendParam(99, e2);
			CanbusFactory.sendParam(100, e3);

			int e4 = (data[headerLength + 3] >> 7) & 0x01;
			int e5 = (data[headerLength + 3] >> 4) & 0x07;
			int e6 = (data[headerLength + 3] >> 2) & 0x03;
			int e7 = (data[headerLength + 3] >> 0) & 0x03;
			CanbusFactory.sendParams(101, new int[] { e4 });
			CanbusFactory.sendParam(102, e5);
			CanbusFactory.sendParam(103, e6);
			CanbusFactory.sendParam(104, e7);

			int f1 = (data[headerLength + 4] >> 7) & 0x01;
			int f2 = (data[headerLength + 4] >> 6) & 0x01;
			int f3 = (data[headerLength + 4] >> 4) & 0x03;
			int f4 = (data[headerLength + 4] >> 2) & 0x03;
			int f5 = (data[headerLength + 4] >> 0) & 0x03;
			CanbusFactory.sendParams(105, new int[] { f1 });
			CanbusFactory.sendParam(106, f2);
			CanbusFactory.sendParam(107, f3);
			CanbusFactory.sendParam(108, f4);
			CanbusFactory.sendParam(109, f5);

			int g1 = (data[headerLength + 5] >> 7) & 0x01;
			int g2 = (data[headerLength + 5] >> 6) & 0x01;
			int g3 = (data[headerLength + 5] >> 5) & 0x01;
			int g4 = (data[headerLength + 5] >> 4) & 0x01;
			int g5 = (data[headerLength + 5] >> 3) & 0x01;
			int g6 = (data[headerLength + 5] >> 0) & 0x07;
			CanbusFactory.sendParams(110, new int[] { g1 });
			CanbusFactory.sendParam(111, g2);
			CanbusFactory.sendParam(112, g3);
			CanbusFactory.sendParam(113, g4);
			CanbusFactory.sendParam(114, g5);
			CanbusFactory.sendParam(115, g6);

			int h1 = (data[headerLength + 6] >> 6) & 0x03;
			int h2 = (data[headerLength + 6] >> 5) & 0x01;
			int h3 = (data[headerLength + 6] >> 4) & 0x01;
			int h4 = (data[headerLength + 6] >> 3) & 0x01;
			int h5 = (data[headerLength + 6] >> 2) & 0x01;
			int h6 = (data[headerLength + 6] >> 1) & 0x01;
			int h7 = (data[headerLength + 6] >> 0) & 0x01;
			CanbusFactory.sendParams(116, new int[] { h1 });
			CanbusFactory.sendParam(117, h2);
			CanbusFactory.sendParam(118, h3);
			CanbusFactory.sendParam(119, h4);
			CanbusFactory.sendParam(120, h5);
			CanbusFactory.sendParam(121, h6);
			CanbusFactory.sendParam(122, h7);

			int i1 = (data[headerLength + 7] >> 7) & 0x01;
			int i2 = (data[headerLength + 7] >> 6) & 0x01;
			int i3 = (data[headerLength + 7] >> 5) & 0x01;
			int i4 = (data[headerLength + 7] >> 4) & 0x01;
			int i5 = (data[headerLength + 7] >> 2) & 0x03;
			int i6 = (data[headerLength + 7] >> 0) & 0x03;
			CanbusFactory.sendParams(123, new int[] { i1 });
			CanbusFactory.sendParam(124, i2);
			CanbusFactory.sendParam(125, i3);
			CanbusFactory.sendParam(126, i4);
			CanbusFactory.sendParam(127, i5);
			CanbusFactory.sendParam(128, i6);

			int j1 = (data[headerLength + 8] >> 7) & 0x01;
			int j2 = (data[headerLength + 8] >> 6) & 0x01;
			int j3 = (data[headerLength + 8] >> 5) & 0x01;
			int j4 = (data[headerLength + 8] >> 4) & 0x01;
			int j5 = (data[headerLength + 8] >> 3) & 0x01;
			int j6 = (data[headerLength + 8] >> 2) & 0x01;
			int j7 = (data[headerLength + 8] >> 1) & 0x01;
			int j8 = (data[headerLength + 8] >> 0) & 0x01;
			CanbusFactory.sendParams(129, new int[] { j1 });
			CanbusFactory.sendParam(130, j2);
			CanbusFactory.sendParam(131, j3);
			CanbusFactory.sendParam(132, j4);
			CanbusFactory.sendParam(133, j5);
			CanbusFactory.sendParam(134, j6);
			CanbusFactory.sendParam(135, j7);
			CanbusFactory.sendParam(136, j8);

			int k1 = (data[headerLength + 9] >> 6) & 0x03;
			int k2 = (data[headerLength + 9] >> 5) & 0x01;
			int k3 = (data[headerLength + 9] >> 4) & 0x01;
			int k4 = (data[headerLength + 9] >> 3) & 0x01;
			int k5 = (data[headerLength + 9] >> 2) & 0x01;
			int k6 = (data[headerLength + 9] >> 1) & 0x01;
			int k7 = (data[headerLength + 9] >> 0) & 0x01;
			CanbusFactory.sendParams(137, new int[] { k1 });
			CanbusFactory.sendParam(138, k2);
			CanbusFactory.sendParam(139, k3);
			CanbusFactory.sendParam(140, k4);
			CanbusFactory.sendParam(141, k5);
			CanbusFactory.sendParam(142, k6);
			CanbusFactory.sendParam(143, k7);

			int l1 = (data[headerLength + 10] >> 6) & 0x03;
			int l2 = (data[headerLength + 10] >> 5) & 0x01;
			int l3 = (data[headerLength + 10] >> 4) & 0x01;
			CanbusFactory.sendParams(144, new int[] { l1 });
			CanbusFactory.sendParam(145, l2);
			CanbusFactory.sendParam(146, l3);
			break;
		}
		case 0x33: {
			byte mode = data[headerLength + 2];
			// Mode 2 packs three 24-bit values, each followed by a 16-bit one, big-endian; for
			// example 0x01, 0x02 and 0x03 give 66051. Modes other than 1 and 2 are ignored.
			if (mode == 2) {
				CanbusFactory.sendParam(159, (data[headerLength + 3] << 16 & 0xFF0000) | (data[headerLength + 4] << 8 & 0xFF00) | (data[headerLength + 5] & 0xFF));
				CanbusFactory.sendParam(160, (data[headerLength + 6] << 8 & 0xFF00) | (data[headerLength + 7] & 0xFF));
				CanbusFactory.sendParam(161, (data[headerLength + 8] << 16 & 0xFF0000) | (data[headerLength + 9] << 8 & 0xFF00) | (data[headerLength + 10] & 0xFF));
				CanbusFactory.sendParam(162, (data[headerLength + 11] << 8 & 0xFF00) | (data[headerLength + 12] & 0xFF));
				CanbusFactory.sendParam(163, (data[headerLength + 13] << 16 & 0xFF0000) | (data[headerLength + 14] << 8 & 0xFF00) | (data[headerLength + 15] & 0xFF));
				CanbusFactory.sendParam(164, (data[headerLength + 16] << 8 & 0xFF00) | (data[headerLength + 17] & 0xFF));
				CanbusFactory.sendParam(153, (data[headerLength + 18] >> 0) & 0x03);
				CanbusFactory.sendParam(154, (data[headerLength + 18] >> 2) & 0x03);
				CanbusFactory.sendParam(155, (data[headerLength + 18] >> 4) & 0x03);
				CanbusFactory.sendParam(156, (data[headerLength + 18] >> 6) & 0x01);
				CanbusFactory.sendParam(157, (data[headerLength + 18] >> 7) & 0x01);
				int slot = data[headerLength + 19] & 0xFF;
				if (slot < 0) {
					slot = 0;
				}
				if (slot > 11) {
					slot = 11;
				}
				// Both modes end with a status byte split into parameters 153 to 157 and a slot
				// byte looked up in timeSlots after clamping.
				CanbusFactory.sendParam(158, timeSlots[slot]);
			} else if (mode == 1) {
				CanbusFactory.sendParam(147, (data[headerLength + 3] & 0xFF));
				CanbusFactory.sendParam(148, (data[headerLength + 4] << 8 & 0xFF00) | (data[headerLength + 5] & 0xFF));
				CanbusFactory.sendParam(149, (data[headerLength + 6] << 8 & 0xFF00) | (data[headerLength + 7] & 0xFF));
				CanbusFactory.sendParam(150, (data[headerLength + 8] << 8 & 0xFF00) | (data[headerLength + 9] & 0xFF));
				CanbusFactory.sendParam(151, (data[headerLength + 10] << 16 & 0xFF0000) | (data[headerLength + 11] << 8 & 0xFF00) | (data[headerLength + 12] & 0xFF));
				CanbusFactory.sendParam(152, (data[headerLength + 13] << 8 & 0xFF00) | (data[headerLength + 14] & 0xFF));
				CanbusFactory.sendParam(153, (data[headerLength + 15] >> 0) & 0x03);
				CanbusFactory.sendParam(154, (data[headerLength + 15] >> 2) & 0x03);
				CanbusFactory.sendParam(155, (data[headerLength + 15] >> 4) & 0x03);
				CanbusFactory.sendParam(156, (data[headerLength + 15] >> 6) & 0x01);
				CanbusFactory.sendParam(157, (data[headerLength + 15] >> 7) & 0x01);
				int slot = data[headerLength + 16] & 0xFF;
				if (slot < 0) {
					slot = 0;
				}
				if (slot > 11) {
					slot = 11;
				}
				CanbusFactory.sendParam(158, timeSlots[slot]);
			}
			break;
		}
		}
	}

	/**
	 * Removes every registration onInit can make, whatever lockState branch added it, plus the
	 * preference tick and the queued tasks.
	 */
	@Override
	public void onRelease() {
		prefs.removeTick();
		CanbusKeys.removeTaskAlt(airPanelTask);
		EventSound.NE_VOL_SRC.removeNotify(statusTask);
		EventSound.NE_MUTE_SRC.removeNotify(statusTask);
		EventRadio.NE_RADIO_FREQ.removeNotify(airPanelTask);
		EventMain.NE_APP_ID.removeNotify(airPanelTask);
		EventMain.NE_PLAY_TRACK.removeNotify(airPanelTask);
		EventMain.NE_PLAY_TIME.removeNotify(airPanelTask);

		EventMain.NE_ACC_ON.removeNotify(countdownTask);
		CanbusKeys.removeTaskAlt(countdownTick);

		CanbusFactory.removeFromQueueJ(clockSyncTask);

		EventMain.NE_ID3_TITLE.removeNotify(rearTask);
		EventMain.NE_ID3_ARTIST.removeNotify(windTask);
		EventMain.NE_ID3_ALBUM.removeNotify(airflowTask);
		EventMain.NE_FOLDER_NAME.removeNotify(modeTask);
		EventMain.NE_BACKCAR.removeNotify(noopTask);

		BtNotifiers.numberNotifier.removeNotify(routeNameTask);

		EventMain.NE_LANGUAGE.removeNotify(acToggleTask);
		EventMain.NE_APP_ID.removeNotify(noticeTask);

		CanbusKeys.removeTask(syncTask);
		EventSound.NE_VOL_SRC.removeNotify(autoTempTask);
		CanbusFactory.removeFromQueueI(cameraTask);
		EventUtil.NE_GPS_ANGLE.removeNotify(compassTask);
		BtNotifiers.deviceNotifier.removeNotify(leftTempTask);
		BtNotifiers.callStatusNotifier.removeNotify(seatTempTask);
		BtNotifiers.durationNotifier.removeNotify(clockTask);
		if (receiver != null) {
			App.getInstance().unregisterReceiver(receiver);
			// Cleared after unregistering so a second release does not unregister again.
			receiver = null;
		}
	}

	@Override
	public void setTempValue(int i) {
		// Clamps to 0 to 36 before indexing and acts only while the bus is enabled and temperature
		// sync is on.
		if (CanBusState.isEnabled() && settings.tempSyncMode == 1) {
			tempSetting = tempCodes[ToolkitMath.clamp(i, 0, 36)];
		}
	}

	/**
	 * Only lockState 5 writes the five 0x90 frames; every other state sends nothing.
	 */
	public final void sendSeatReset() {
		if (CanBusState.lockState == 5) {
			ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x90, 0x02, 0x77, 0 });
			ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x90, 0x02, 0x79, 0 });
			ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x90, 0x02, 0x7A, 0 });
			ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x90, 0x02, 0x7B, 0 });
			ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0x90, 0x02, 0x7C, 0 });
		}
	}

	public final void sendSteerAngleFrame() {
		// A nine-element EE frame with item 0x75 and five zero data bytes.
		int[] array = new int[9];
		array[0] = 0xE3;
		array[1] = 0xEE;
		array[2] = 0x06;
		array[3] = 0x75;
		for (int i = 4; i < 9; ++i) {
			array[i] = 0;
		}
		ToolkitDev.writeMcu(array);
	}

	public final void sendAcToggle(int value) {
		ToolkitDev.writeMcu(new int[] { 0xE3, (byte) 0xC6, 0x02, 0x55, (byte) (value == 0 ? 1 : 0) });
	}

	/**
	 * Acts only when routeIcon is 1 to 20, so an out-of-range icon sends neither an update nor a
	 * clear. With param 1 it sends the icon code, progress and remaining distance divided by 100;
	 * for example 12345 becomes 123, sent as 0x00 and 0x7B.
	 */
	public final void sendRouteGuide(int param) {
		int icon = routeIcon;
		if (icon > 0 && icon < routeIconCodes.length) {
			int remain = routeRemain / 100;
			ObjApp.getMsgView().log(LogType.CANBUS, "Route_remain ==== ---->: " + remain);
			if (param == 1) {
				ToolkitDev.writeMcu(new int[] { 0xE3, 0x9C, 0x08, routeIconCodes[routeIcon], routeProgress & 0xFF, remain >> 8 & 0xFF, remain & 0xFF, 1, 0, 0, 0 });
			} else {
				ToolkitDev.writeMcu(new int[] { 0xE3, 0x9C, 0x08, 0, 0, 0, 0, 0, 0, 0, 0 });
			}
		}
	}

	/**
	 * Creates the senders for keys 2, 1 and 9, each with a 100 ms delay; put replaces any earlier
	 * entry, so a repeated init starts from fresh tasks.
	 */
	public final void init() {
		ConcurrentSparseArray<DelayedTask> tasks = CanbusAirModule.pendingTasks;
		tasks.put(2, new DelayedTask(2, 100));
		tasks.put(1, new DelayedTask(1, 100));
		tasks.put(9, new DelayedTask(9, 100));
	}

	@Override
	public void register(IModuleCallback request, int kind, int action) {
		// Kinds 0 to 209 get the current slot value; any other kind is ignored.
		if ((kind >= 0) && (kind < 210)) {
			ModuleCallbackList.update(request, kind, CanBusState.slotValues[kind]);
		}
	}

	@Override
	public ModuleObject get(int action, int[] i, float[] aF, String[] s) {
		return null;
	}

	@Override
	public void initVolume() {
	}

	/**
	 * Silently does nothing when no task exists for the key, for example before init.
	 */
	public static void dispatchTask(int i_DelayedTaskKey, int i_DelayedTaskValue) {
		DelayedTask i_delayedTask = CanbusAirModule.pendingTasks.get(i_DelayedTaskKey);
		if (null != i_delayedTask) {
			i_delayedTask.schedule(i_DelayedTaskValue);
		}
	}

	/**
	 * Inner class so it can write the enclosing module's route fields and call sendRouteGuide.
	 */
	public class RouteReceiver extends BroadcastReceiver {
		public RouteReceiver() {
		}

		@Override
		public void onReceive(Context i_Context, Intent i_Intent) {
			String action = i_Intent.getAction();
			Bundle bundle = i_Intent.getExtras();
			if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
				try {
					boolean isChanged = false;

					// KEY_TYPE: 10019
					if (bundle.getInt("KEY_TYPE") == 10019) {

						int state = bundle.getInt("EXTRA_STATE");
						switch (state) {
						case 2:
						case 39:
							CanbusAirModule.this.navState = 0;
							CanbusAirModule.this.navActive = 0;
							isChanged = true;
							break;
						case 8:
						case 10:
							CanbusAirModule.this.navState = 1;
							CanbusAirModule.this.navActive = 1;
							isChanged = true;
							break;
						case 9:
						case 11:
						case 12:
							CanbusAirModule.this.navState = 0;
							CanbusAirModule.this.navActive = 0;
							isChanged = true;
							break;
						default:
							break;
						}
					}

					// KEY_TYPE: 10001
					if (bundle.getInt("KEY_TYPE") == 10001) {

						// A change in segment distance alone is stored but does not mark the
						// update as changed.
						if (CanbusAirModule.this.segmentRemain != bundle.getInt("SEG_REMAIN_DIS")) {
							CanbusAirModule.this.segmentRemain = bundle.getInt("SEG_REMAIN_DIS");
						}
						if (CanbusAirModule.this.routeRemain != bundle.getInt("ROUTE_REMAIN_DIS")) {
							CanbusAirModule.this.routeRemain = bundle.getInt("ROUTE_REMAIN_DIS");
							int remain = bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS");
							int total = bundle.getInt("ROUTE_ALL_DIS");
							// A ROUTE_ALL_DIS of 0 keeps the last progress. For example, a total
							// of 5000 with 1250 remaining gives progress 75.
							if (total != 0) {
								// Integer arithmetic truncates, so 1 of 3 metres driven gives
								// progress 33.
								CanbusAirModule.this.routeProgress = remain * 100 / total;
							}
							isChanged = true;
						}
						if (CanbusAirModule.this.carDirection != bundle.getInt("CAR_DIRECTION")) {
							CanbusAirModule.this.carDirection = bundle.getInt("CAR_DIRECTION");
							isChanged = true;
						}
						if (CanbusAirModule.this.routeTotalTime != bundle.getInt("ROUTE_ALL_TIME")) {
							CanbusAirModule.this.routeTotalTime = bundle.getInt("ROUTE_ALL_TIME");
							isChanged = true;
						}
						if (CanbusAirModule.this.routeIcon != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
							CanbusAirModule.this.routeIcon = bundle.getInt("ICON");
							isChanged = true;
						}
					}
					// Any change sends the full guide frame and moves the clearing post ten
					// seconds out, so the frame is cleared ten seconds after the last change.
					if (isChanged) {
						sendRouteGuide(1);
						HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), routeUpdateTask);
						HandlerHelper.postDelayed(HandlerRemove.getInstance(), routeUpdateTask, 10000L);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends E3 84 02 key value after delayMs, coalescing calls so that only the newest value goes
	 * out; for example values 5, 6 and 7 scheduled within 100 ms send a single frame with 7.
	 */
	public static class DelayedTask implements Runnable {
		public int pendingValue;
		public boolean scheduled = false;
		public final int key;
		public final int delayMs;

		public DelayedTask(int i_key, int i_delayMs) {
			key = i_key;
			delayMs = i_delayMs;
		}

		/**
		 * Always replaces the value; posts only when no run is pending, so later calls ride on the
		 * existing post.
		 */
		public synchronized void schedule(int i_value) {
			pendingValue = i_value;
			if (!scheduled) {
				scheduled = true;
				HandlerNotRemove.getInstance().postDelayed(this, delayMs);
			}
		}

		/**
		 * Synchronized with schedule, so a value set during the write waits and then posts a new
		 * run after the flag clears.
		 */
		@Override
		public synchronized void run() {
			ToolkitDev.writeMcu(new int[] { 0xE3, 0x84, 0x02, key, pendingValue });
			scheduled = false;
		}
	}
}
