/*
 * Moves state reported by the other modules into the shared DataMain fields and out to listeners.
 * Most setters follow one of two patterns. Guarded setters compare with the stored value and, only
 * on a change, store it, call update with a numeric code so ModuleMain passes the ints or strings
 * on, and fire an EventMain notifier. Unguarded Cmd setters store and report on every call.
 * Settings kept across reboot are also written through HandlerStore.armStore under a slot number,
 * key methods hand codes to KeyEventManager, and a one-second tick started at class load counts
 * down the voice-assistant audio hold.
 */
package module.main;

import android.util.Log;
import android.util.SparseIntArray;

import java.util.Locale;

import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import base.event.KeyEventManager;
import base.event.ModeManager;

import bsp.DataGuesture;
import bsp.EventBsp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.ToolsJni;

import module.canbus.HandlerCanbus;

import store.HandlerStore;

import util.EventUtil;
import util.IEventHandler;
import util.ModuleCallbackList;
import util.Tick;
import util.ToolkitMath;
import util.Utils;

/**
 * Main module state changes, written from the calls the other modules make. Each setter stores the
 * value in DataMain, reports it to the UI under the update code ModuleMain.register answers with
 * for that field, and fires the EventMain event of that value. Settings that HandlerStore.loadData
 * reloads at boot are stored under the same slots.
 */
public class HandlerMain {
	public static int pendingFlag;

	/**
	 * Counts DataMain.sVaAudioOccupiedTick down once a second; the voice assistant holds the audio
	 * until it reaches 0. HandlerVa changes the tick under this object's lock.
	 */
	public static final Runnable TICK_MODULE_MAIN = new Runnable() {
		// Runs once per one-second tick. Only the step from 1 to 0 releases the hold through
		// vaAudioOccupied(0), and a tick already at 0 stays there and fires nothing. Example: a
		// tick set to 3 reports the release on the third run after it was set.
		@Override
		public void run() {
			// Here this is the anonymous Runnable, not HandlerMain, so code that changes the tick
			// must synchronize on TICK_MODULE_MAIN itself to share this lock.
			synchronized (this) {
				if (DataMain.sVaAudioOccupiedTick > 0) {
					DataMain.sVaAudioOccupiedTick--;
					if (DataMain.sVaAudioOccupiedTick == 0) {
						vaAudioOccupied(0);
					}
				}
			}
		}
	};

	/** Last state reported per GPIO, for handleGpioUpdate. */
	private static final SparseIntArray GPIO_STATE = new SparseIntArray();
	/**
	 * Last value from mcuErrorCodeCmd, kept so updateMcuErrorCode can replay it to a single
	 * callback later; it stays 0 until the first report.
	 */
	private static int sMcuErrorCode = 0;

	static {
		// Registering in the static initializer starts the countdown the first time any
		// HandlerMain member is used, with no separate start call.
		add1STick(TICK_MODULE_MAIN);
	}

	/**
	 * Adds a task to the shared one-second tick list; to stop it, pass the same instance to
	 * remove1STick.
	 */
	public static void add1STick(Runnable run) {
		Tick.$1S.addTick(run);
	}

	public static void remove1STick(Runnable run) {
		Tick.$1S.removeTick(run);
	}

	/**
	 * Int-only shortcut: update(79, 2, color) sends ints {2, color} with null floats and null
	 * strings.
	 */
	public static void update(int updateCode, int... ints) {
		update(updateCode, ints, null, null);
	}

	/**
	 * String-only shortcut, with null ints and null floats.
	 */
	public static void update(int updateCode, String... strs) {
		update(updateCode, null, null, strs);
	}

	/**
	 * Sends index as the only int beside the strings: updateStrs(c, 2, s) sends ints {2} and strs
	 * {s}.
	 */
	public static void updateStrs(int updateCode, int index, String... strs) {
		update(updateCode, new int[]{index}, null, strs);
	}

	/**
	 * Every report passes through here. While ModuleMain has no instance, the report is dropped
	 * here and nothing holds it for later.
	 */
	public static void update(int updateCode, int[] ints, float[] flts, String[] strs) {
		ModuleMain module = ModuleMain.getInstance();
		if (module != null) {
			module.update(updateCode, ints, flts, strs);
		}
	}

	/**
	 * Shows the same text on the app message view and logs it under the tag main.
	 */
	public static void write2Txt(String text) {
		ObjApp.getMsgView().msg(text);
		Log.d("main", text);
	}

	// ---------------------------------------------------------------- app id and power

	/**
	 * Records the new app id, keeping the last one in sAppIdPre. Called by CmdMain under its lock.
	 */
	public static void appId(int appId) {
		// A repeated id returns early, so sAppIdPre keeps the app from before the last real
		// switch. Example: 5, then 5, then 7 leaves sAppIdPre at 5 and sAppId at 7, with two
		// reports under 0.
		if (DataMain.sAppId != appId) {
			DataMain.sAppIdPre = DataMain.sAppId;
			DataMain.sAppId = appId;
			update(0, appId);
			EventMain.NE_APP_ID.onNotify();
		}
	}

	/**
	 * No compare and no event, so every call reports under 1, even when the value repeats.
	 */
	public static void mcuOnCmd(int value) {
		DataMain.sMcuOnForUi = value;
		update(1, value);
	}

	/**
	 * Guarded: a repeated value sends no report under 2 and does not fire NE_MCU_STANDBY.
	 * standbyCmd goes through the same check.
	 */
	public static void standby(int value) {
		if (DataMain.sStandby != value) {
			DataMain.sStandby = value;
			update(2, value);
			EventMain.NE_MCU_STANDBY.onNotify();
		}
	}

	public static void standbyCmd(int value) {
		standby(value);
	}

	/**
	 * sBlackstanby is written on every call, but the report and NE_MCU_STANDBY happen only when
	 * standby sees a new value.
	 */
	public static void sblackstanbyCmd(int value) {
		DataMain.sBlackstanby = value;
		standby(value);
	}

	/**
	 * Same guard as standby, reported under 3 with NE_BLACK_SCREEN; blackScreenCmd goes through
	 * it.
	 */
	public static void blackScreen(int value) {
		if (DataMain.sBlackScreen != value) {
			DataMain.sBlackScreen = value;
			update(3, value);
			EventMain.NE_BLACK_SCREEN.onNotify();
		}
	}

	public static void blackScreenCmd(int value) {
		blackScreen(value);
	}

	/**
	 * Reported under 168 and fired only when the value changes.
	 */
	public static void screenOn(int value) {
		if (DataMain.sScreenOn != value) {
			DataMain.sScreenOn = value;
			update(168, value);
			EventMain.NE_SCREEN_ON.onNotify();
		}
	}

	public static void enterSleepWakeup(int value) {
		if (DataMain.sSleepWakeup != value) {
			DataMain.sSleepWakeup = value;
			update(43, value);
			EventMain.NE_SLEEP_WAKEUP.onNotify();
		}
	}

	/**
	 * Only reports the value under 19 and stores nothing, so no later callback can read it back
	 * from DataMain.
	 */
	public static void resetArmLaterCmd(int value) {
		update(19, value);
	}

	public static void armResetSelf() {
		EventMain.NE_ARM_RESAT_ON.onNotify();
	}

	/**
	 * Sets the flag with no report and no event, so code that depends on sConnectMcu must read
	 * DataMain itself.
	 */
	public static void StopConnectMcu() {
		DataMain.sConnectMcu = 1;
	}

	/**
	 * Sends the stored power option again under 38, the code mcuPowerOptionCmd uses, without
	 * changing it.
	 */
	public static void factoryCmd() {
		update(38, DataMain.sMcuPowerOption);
	}

	public static void mcuPowerOptionCmd(int value) {
		DataMain.sMcuPowerOption = value;
		update(38, value);
	}

	public static void mcuSerialCmd(String serial) {
		DataMain.sMcuSerial = serial;
		update(35, serial);
	}

	public static void mcuErrorCodeCmd(int value) {
		sMcuErrorCode = value;
		update(46, value);
	}

	/**
	 * Sends the stored code under 46 to the given callback only, through ModuleCallbackList.
	 */
	public static void updateMcuErrorCode(IModuleCallback callback) {
		ModuleCallbackList.update(callback, 46, sMcuErrorCode);
	}

	/**
	 * strs[0] is required. When ints reaches index 1, the first two ints go along as extra
	 * arguments; a single int is ignored and the one-argument form is used.
	 */
	public static void mcuUpgradeCmd(int[] ints, float[] flts, String[] strs) {
		if (!Utils.checkIndex(strs, 0)) {
			return;
		}
		if (Utils.checkIndex(ints, 1)) {
			HandlerMcuUpgrade.mcuUpgradeCmd(strs[0], ints[0], ints[1]);
		} else {
			HandlerMcuUpgrade.mcuUpgradeCmd(strs[0]);
		}
	}

	/**
	 * Needs both ints[0] and ints[1], which go to HandlerStore.mcuStoreCmd in that order; a
	 * shorter or null array does nothing.
	 */
	public static void mcuMemoryControl(int[] ints) {
		if (Utils.checkIndex(ints, 1)) {
			HandlerStore.mcuStoreCmd(ints[0], ints[1]);
		}
	}

	public static void systemPropertiesCmd(String key, String value) {
		ToolkitApp.setSystemProperty(key, value);
	}

	/**
	 * pkg and action go to store slots 385 and 386, but only pkg is kept in DataMain and reported
	 * under 122.
	 */
	public static void handleReservingTpye(String pkg, String action) {
		DataMain.reservingPkg = pkg;
		HandlerStore.armStore(385, pkg);
		HandlerStore.armStore(386, action);
		update(122, pkg);
	}

	// ---------------------------------------------------------------- reverse, radar, sensors

	public static void backcar(int value) {
		// Only a change reports under 12 and fires NE_BACKCAR, so repeated reverse values cost
		// nothing.
		if (DataMain.sHostBackcar != value) {
			DataMain.sHostBackcar = value;
			update(12, value);
			EventMain.NE_BACKCAR.onNotify();
		}
	}

	/**
	 * Unlike backcar, a change here fires NE_CAR_BACKCAR without any UI report.
	 */
	public static void carBackcar(int value) {
		if (DataMain.sCarBackcar != value) {
			DataMain.sCarBackcar = value;
			EventMain.NE_CAR_BACKCAR.onNotify();
		}
	}

	public static void hostbackcarEnableCmd(int value) {
		DataMain.sHostbackcarEnable = value;
		update(65, value);
	}

	public static void backcarTypeCmd(int value) {
		DataMain.sBackcarType = value;
		update(47, value);
	}

	/**
	 * Unguarded: every call rewrites store slot 132, reports under 24 and fires NE_BACKCAR_MIRROR,
	 * even for the same value.
	 */
	public static void backcarMirrorCmd(int value) {
		DataMain.sBackcarMirror = value;
		HandlerStore.armStore(132, value);
		update(24, value);
		EventMain.NE_BACKCAR_MIRROR.onNotify();
	}

	/**
	 * Same stored-setting order as the others: DataMain, then store slot 168, then the report
	 * under 27.
	 */
	public static void backcarRadarEnableCmd(int value) {
		DataMain.sBackcarRadarEnable = value;
		HandlerStore.armStore(168, value);
		update(27, value);
	}

	public static void backcarTrackEnableCmd(int value) {
		DataMain.sBackcarTrackEnable = value;
		HandlerStore.armStore(169, value);
		update(23, value);
	}

	public static void trcakReverseEnable(int value) {
		DataMain.sTrcakReverseEnable = value;
		update(102, value);
	}

	/**
	 * Reports through trcakReverseEnable and then stores slot 207; calling trcakReverseEnable
	 * alone sets and reports without storing.
	 */
	public static void trcakReverseCmd(int value) {
		trcakReverseEnable(value);
		HandlerStore.armStore(207, value);
	}

	/**
	 * Each call stores slot 155, reports under 81 and fires NE_BACKCAR_360CAMERA, with no compare.
	 */
	public static void backcar_or_360camera(int value) {
		DataMain.backcarOr360camera = value;
		HandlerStore.armStore(155, value);
		update(81, value);
		EventMain.NE_BACKCAR_360CAMERA.onNotify();
	}

	public static void backCar360Enable(int value) {
		DataMain.s360BackCarEnable = value;
		HandlerStore.armStore(156, value);
		update(83, value);
	}

	/**
	 * V360EnterBackcar and V360offBackcar pass a fixed 1 and 0 to backcar_or_360camera.
	 * control360mode passes its value to the same method, and control360 passes its value to
	 * backCar360Enable.
	 */
	public static void V360EnterBackcar() {
		backcar_or_360camera(1);
	}

	public static void V360offBackcar() {
		backcar_or_360camera(0);
	}

	public static void control360(int value) {
		backCar360Enable(value);
	}

	public static void control360mode(int value) {
		backcar_or_360camera(value);
	}

	/**
	 * Unguarded: each call reports under 199 and fires NE_RIGHT_CAMERA.
	 */
	public static void raghtCameraState(int value) {
		DataMain.s7870RightCamera = value;
		update(199, value);
		EventMain.NE_RIGHT_CAMERA.onNotify();
	}

	/**
	 * Any nonzero value clears reverse through backcar(0), and 0 does nothing, so this path never
	 * turns reverse on.
	 */
	public static void outBackcarCmd(int value) {
		if (value != 0) {
			backcar(0);
		}
	}

	/**
	 * Shared tail of the radar setters. The code used for the UI report also goes into the event
	 * payload as {code, value}, so one NE_RADAR listener can tell the sensors apart. Example:
	 * radarFl(3) after a change fires {14, 3}.
	 */
	private static void radar(int code, int value) {
		update(code, value);
		EventMain.NE_RADAR.onNotify(new int[]{code, value});
	}

	/**
	 * This public one-argument form holds the overall radar value under code 13; the private
	 * two-argument form above does the sending.
	 */
	public static void radar(int value) {
		if (DataMain.sRadar != value) {
			DataMain.sRadar = value;
			radar(13, value);
		}
	}

	public static void radarFl(int value) {
		if (DataMain.sRadarFl != value) {
			DataMain.sRadarFl = value;
			radar(14, value);
		}
	}

	public static void radarFml(int value) {
		if (DataMain.sRadarFml != value) {
			DataMain.sRadarFml = value;
			radar(15, value);
		}
	}

	public static void radarFmr(int value) {
		if (DataMain.sRadarFmr != value) {
			DataMain.sRadarFmr = value;
			radar(16, value);
		}
	}

	public static void radarFr(int value) {
		if (DataMain.sRadarFr != value) {
			DataMain.sRadarFr = value;
			radar(17, value);
		}
	}

	public static void radarRl(int value) {
		if (DataMain.sRadarRl != value) {
			DataMain.sRadarRl = value;
			radar(18, value);
		}
	}

	public static void radarRml(int value) {
		if (DataMain.sRadarRml != value) {
			DataMain.sRadarRml = value;
			radar(19, value);
		}
	}

	public static void radarRmr(int value) {
		if (DataMain.sRadarRmr != value) {
			DataMain.sRadarRmr = value;
			radar(20, value);
		}
	}

	public static void radarRr(int value) {
		if (DataMain.sRadarRr != value) {
			DataMain.sRadarRr = value;
			radar(21, value);
		}
	}

	/**
	 * The side sensors use codes 90 to 97 in the order RSF, RSMF, RSMB, RSB, LSF, LSMF, LSMB, LSB,
	 * each guarded like the corner sensors.
	 */
	public static void radarRSF(int value) {
		if (DataMain.sRadarRSF != value) {
			DataMain.sRadarRSF = value;
			radar(90, value);
		}
	}

	public static void radarRSMF(int value) {
		if (DataMain.sRadarRSMF != value) {
			DataMain.sRadarRSMF = value;
			radar(91, value);
		}
	}

	public static void radarRSMB(int value) {
		if (DataMain.sRadarRSMB != value) {
			DataMain.sRadarRSMB = value;
			radar(92, value);
		}
	}

	public static void radarRSB(int value) {
		if (DataMain.sRadarRSB != value) {
			DataMain.sRadarRSB = value;
			radar(93, value);
		}
	}

	public static void radarLSF(int value) {
		if (DataMain.sRadarLSF != value) {
			DataMain.sRadarLSF = value;
			radar(94, value);
		}
	}

	public static void radarLSMF(int value) {
		if (DataMain.sRadarLSMF != value) {
			DataMain.sRadarLSMF = value;
			radar(95, value);
		}
	}

	public static void radarLSMB(int value) {
		if (DataMain.sRadarLSMB != value) {
			DataMain.sRadarLSMB = value;
			radar(96, value);
		}
	}

	public static void radarLSB(int value) {
		if (DataMain.sRadarLSB != value) {
			DataMain.sRadarLSB = value;
			radar(97, value);
		}
	}

	/**
	 * Stored and reported under 86 only; no store slot and no event.
	 */
	public static void radarParkEnableCmd(int value) {
		DataMain.sRadarParkEnable = value;
		update(86, value);
	}

	public static void tempOut(int value) {
		if (DataMain.sTempOut != value) {
			DataMain.sTempOut = value;
			update(40, value);
		}
	}

	/**
	 * Same value and report as tempOut; the callers pass the same encoding to both.
	 */
	public static void tempOut2(int value) {
		tempOut(value);
	}

	/**
	 * A change fires EventUtil.NE_GPS_SPEED rather than an EventMain notifier.
	 */
	public static void gpsSpeed(int value) {
		if (DataMain.sGpsSpeed != value) {
			DataMain.sGpsSpeed = value;
			update(101, value);
			EventUtil.NE_GPS_SPEED.onNotify();
		}
	}

	public static void handbrake(int value) {
		if (DataMain.sHandbrake != value) {
			DataMain.sHandbrake = value;
			update(7, value);
			EventMain.NE_HANDBRAKE_ON.onNotify();
		}
	}

	/**
	 * Unguarded: stores slot 159, reports under 8 and fires NE_HANDBRAKE_ENABLE on every call.
	 */
	public static void handbrakeEnableCmd(int value) {
		DataMain.sHandbrakeEnable = value;
		HandlerStore.armStore(159, value);
		update(8, value);
		EventMain.NE_HANDBRAKE_ENABLE.onNotify();
	}

	/**
	 * Toggles between 0 and 1. Any stored value other than 0 becomes 0, so a stored 2 also goes to
	 * 0 before being reported under 87.
	 */
	public static void trunkCtrol() {
		DataMain.sTrunkState = DataMain.sTrunkState == 0 ? 1 : 0;
		update(87, DataMain.sTrunkState);
	}

	public static void startStopEnableCmd(int value) {
		DataMain.sStartStopEnable = value;
		update(88, value);
	}

	/**
	 * Reports under 87, the code trunkCtrol uses, but leaves sTrunkState alone, so the next
	 * trunkCtrol still toggles from the old stored state.
	 */
	public static void motorDownUp(int value) {
		update(87, value);
	}

	/**
	 * Nothing is stored; the action and coordinates travel only inside the EventBsp.TouchEvent
	 * given to NE_VIEW_TOUCH.
	 */
	public static void touch(int action, int x, int y) {
		EventMain.NE_VIEW_TOUCH.onNotify(new EventBsp.TouchEvent(action, x, y));
	}

	// ---------------------------------------------------------------- lights and screen

	public static void lamplet(int value) {
		// A change reports the same value twice, under 4 and then under 181, before NE_LAMPLET_ON
		// fires.
		if (DataMain.sLamplet != value) {
			DataMain.sLamplet = value;
			update(4, value);
			update(181, value);
			EventMain.NE_LAMPLET_ON.onNotify();
		}
	}

	/**
	 * Stores slot 197 and reports under 29, with no event.
	 */
	public static void lampletByTimeCmd(int value) {
		DataMain.sLampletByTime = value;
		HandlerStore.armStore(197, value);
		update(29, value);
	}

	public static void lampletOnBootCmd(int value) {
		DataMain.sLampletOnBoot = value;
		update(52, value);
	}

	public static void lampletOnAlwaysCmd(int value) {
		DataMain.sLampOnAlawys = value;
		update(53, value);
	}

	public static void lampletColorControlCmd(int value) {
		DataMain.sLampletColorCtrl = value;
		update(54, value);
	}

	public static void lampletCleanOnCmd(int value) {
		DataMain.sLampletCleanOn = value;
		update(78, value);
	}

	/**
	 * Two reports under 79, where the first int selects the field: {0, on} first, then {2, color}.
	 */
	public static void ambientLightCmd(int on, int color) {
		DataMain.sAmbientLightOn = on;
		DataMain.sAmbientLightColor = color;
		update(79, 0, on);
		update(79, 2, color);
	}

	/**
	 * Reports mode and color as one pair under 123 and stores neither.
	 */
	public static void panelAmbientLightCmd(int mode, int color) {
		update(123, mode, color);
	}

	public static void ledColorCmd(int value) {
		DataMain.sLedColor = value;
		update(99, value);
	}

	/**
	 * DataMain.sEHBrightLevel gets the value first (negative values are step commands); a value it
	 * does not take and that is not negative becomes the level.
	 */
	public static void brightLevelCmd(int value) {
		// Example with sBrightLevelMax 10 and a handler that declines: 15 is stored as 10, 4 stays
		// 4, and -1 does nothing. When the handler returns true, nothing below runs.
		IEventHandler handler = DataMain.sEHBrightLevel;
		if (handler != null && handler.onHandle(value, null, null, null, null)) {
			return;
		}
		if (value >= 0) {
			// clamp keeps the stored level within 0 to sBrightLevelMax before brightLevelValueCmd
			// writes it.
			brightLevelValueCmd(ToolkitMath.clamp(value, 0, DataMain.sBrightLevelMax));
		}
	}

	/** C_095_TZY calls it when no DataMain.sEHBrightLevel takes the brightness step; no file of the tree shows its body. */
	public static void resetMain() {
	}

	/**
	 * Writes the level directly, with no handler and no clamp, so a direct caller must already be
	 * within 0 to sBrightLevelMax.
	 */
	public static void brightLevelValueCmd(int value) {
		DataMain.sBrightLevel = value;
		update(31, value);
	}

	/**
	 * Day and night levels use store slots 138 and 139 and report under 32 and 33.
	 */
	public static void brightLevelDayCmd(int value) {
		DataMain.sBrightLevelDay = value;
		HandlerStore.armStore(138, value);
		update(32, value);
	}

	public static void brightLevelNightCmd(int value) {
		DataMain.sBrightLevelNight = value;
		HandlerStore.armStore(139, value);
		update(33, value);
	}

	public static void autoBlackScreenCmd(int value) {
		DataMain.sAutoBlackScreen = value;
		HandlerStore.armStore(140, value);
		update(36, value);
	}

	public static void cutAccTurnOffLcdcCmd(int value) {
		DataMain.sCutAccTurnOffLcdc = value;
		HandlerStore.armStore(148, value);
		update(66, value);
	}

	/**
	 * Stores slot 160 and reports under 26.
	 */
	public static void osdTimeCmd(int value) {
		DataMain.sOsdTime = value;
		HandlerStore.armStore(160, value);
		update(26, value);
	}

	public static void showFlashWriteCmd(int value) {
		DataMain.sFlashWrite = value;
		HandlerStore.armStore(157, value);
		update(80, value);
	}

	public static void statusBarScreenShotsEnable(int value) {
		DataMain.statusBarScreenShotsEnable = value;
		update(117, value);
	}

	/**
	 * Guarded: only a change reports under 56. fanCycleCmd routes through here, so it is guarded
	 * as well.
	 */
	public static void fanCycle(int value) {
		if (DataMain.sFanCycle != value) {
			DataMain.sFanCycle = value;
			update(56, value);
		}
	}

	public static void fanCycleCmd(int value) {
		fanCycle(value);
	}

	/**
	 * Reports the value under 72 and keeps nothing.
	 */
	public static void cpuTempCmd(int value) {
		update(72, value);
	}

	// ---------------------------------------------------------------- boot and settings

	public static void anyKeyBootCmd(int value) {
		// DataMain is written before store slot 158 and before the report under 5.
		DataMain.sAnyKeyBoot = value;
		HandlerStore.armStore(158, value);
		update(5, value);
	}

	public static void naviOnBootCmd(int value) {
		DataMain.sNaviOnBoot = value;
		HandlerStore.armStore(133, value);
		update(6, value);
	}

	/**
	 * Besides store slot 130 and the report under 28, the package is also passed to
	 * ToolkitApp.setNavi2BspTemp.
	 */
	public static void naviPackageCmd(String pkg) {
		DataMain.sNaviPackage = pkg;
		HandlerStore.armStore(130, pkg);
		ToolkitApp.setNavi2BspTemp(pkg);
		update(28, pkg);
	}

	public static void sleepAirplaneCmd(int value) {
		DataMain.sSleepAirplane = value;
		HandlerStore.armStore(152, value);
		update(76, value);
	}

	public static void auxEnableCmd(int value) {
		DataMain.sAuxEnable = value;
		HandlerStore.armStore(150, value);
		update(73, value);
	}

	/**
	 * The only boot setting here that also fires an event, NE_MOBILE_LINK, after store slot 149
	 * and the report under 67.
	 */
	public static void ecarLinkCmd(int value) {
		DataMain.sEcarLink = value;
		HandlerStore.armStore(149, value);
		update(67, value);
		EventMain.NE_MOBILE_LINK.onNotify();
	}

	public static void usbErrorEnable(int value) {
		DataMain.sUsbErrorEnable = value;
		HandlerStore.armStore(172, value);
		update(100, value);
	}

	public static void panelKeyEnableCmd(int value) {
		DataMain.sPanelKeyEnable = value;
		HandlerStore.armStore(199, value);
		update(82, value);
	}

	public static void panelKeyTypeCmd(int value) {
		DataMain.sPanelKeyType = value;
		update(51, value);
	}

	/**
	 * Reports the pair {sRollKeyEnable, type} under 89, so the stored enable flag is resent with
	 * every type change.
	 */
	public static void rollKeyTypeCmd(int value) {
		DataMain.sRollKeyType = value;
		update(89, DataMain.sRollKeyEnable, value);
	}

	public static void panoramaOnCmd(int value) {
		DataMain.sPanoramaOn = value;
		update(55, value);
	}

	public static void micTypeCmd(int value) {
		DataMain.sMicType = value;
		update(107, value);
	}

	public static void videoAuxTvCmd(int value) {
		DataMain.sVideoAuxTv = value;
		HandlerStore.armStore(174, value);
		update(108, value);
	}

	/**
	 * Stores slot 196 after audioAuxTv has set and reported; calling audioAuxTv alone skips the
	 * store.
	 */
	public static void AudioTvIpodCmd(int value) {
		audioAuxTv(value);
		HandlerStore.armStore(196, value);
	}

	public static void audioAuxTv(int value) {
		DataMain.sAudioTvIpod = value;
		update(112, value);
	}

	public static void VcomVatageCmd(int value) {
		DataMain.sVcomvatage = value;
		update(109, value);
	}

	public static void VavddCmd(int value) {
		DataMain.sVavdd = value;
		update(116, value);
	}

	public static void handleCameraVotage(int value) {
		DataMain.mCameraVotage = value;
		update(119, value);
	}

	public static void handleSteerType(int value) {
		DataMain.mSteerType = value;
		update(120, value);
	}

	/**
	 * Stores slot 384 and reports under 121; the two handlers above store nothing.
	 */
	public static void handleCameraAhdEnable(int value) {
		DataMain.mAhdEnable = value;
		HandlerStore.armStore(384, value);
		update(121, value);
	}

	/**
	 * Indexes outside GUESTURE_CUSTOM, including negative ones, are ignored, so no exception
	 * escapes. A valid index reports {index, value} under 64.
	 */
	public static void guestureCmd(int index, int value) {
		if (index >= 0 && index < DataGuesture.GUESTURE_CUSTOM.length) {
			DataGuesture.GUESTURE_CUSTOM[index] = value;
			update(64, index, value);
		}
	}

	/**
	 * ints holds GPIO number and level pairs; each pair is written and reported under 118.
	 */
	public static void handleGpioCmd(int[] ints) {
		if (ints == null) {
			return;
		}
		// Example: {5, 1, 7} sets GPIO 5 to level 1, and the i + 1 < length check skips the
		// trailing 7, which has no level.
		for (int i = 0; i + 1 < ints.length; i += 2) {
			ToolsJni.cmd_251_Normal_Io_Set(ints[i], ints[i + 1]);
			// GPIO_STATE keeps only the latest level for each GPIO, which handleGpioUpdate sends
			// again on request.
			GPIO_STATE.put(ints[i], ints[i + 1]);
			update(118, ints[i], ints[i + 1]);
		}
	}

	/**
	 * -1 reports every GPIO set so far, any other number only that one.
	 */
	public static void handleGpioUpdate(int gpio) {
		// Reports follow SparseIntArray's ascending key order; a GPIO never set reports nothing.
		for (int i = 0; i < GPIO_STATE.size(); i++) {
			if (gpio == -1 || GPIO_STATE.keyAt(i) == gpio) {
				update(118, GPIO_STATE.keyAt(i), GPIO_STATE.valueAt(i));
			}
		}
	}

	// ---------------------------------------------------------------- video

	public static void videoIdCmd(int videoId, int what) {
		// sWhat is written on every call, but NE_VIDEO_PORT_REQUEST fires only when the video id
		// changes. A new what with the same id raises no event.
		DataMain.sWhat = what;
		if (DataMain.sVideoId != videoId) {
			DataMain.sVideoId = videoId;
			EventMain.NE_VIDEO_PORT_REQUEST.onNotify();
		}
	}

	/**
	 * Only fires NE_VIDEO_FORMAT with payload {type, on}; nothing is stored.
	 */
	public static void videoChannel(int type, int on) {
		EventMain.NE_VIDEO_FORMAT.onNotify(new int[]{type, on});
	}

	/**
	 * Guarded and reported under 69 with no event, while signalNtscPal also fires
	 * NE_SIGNAL_NTSC_PAL.
	 */
	public static void signalOn(int value) {
		if (DataMain.sSignalOn != value) {
			DataMain.sSignalOn = value;
			update(69, value);
		}
	}

	public static void signalNtscPal(int value) {
		if (DataMain.sSignalNtscPal != value) {
			DataMain.sSignalNtscPal = value;
			update(70, value);
			EventMain.NE_SIGNAL_NTSC_PAL.onNotify();
		}
	}

	/**
	 * Only av 1 to 3 are accepted, and any other value returns before reporting. The report always
	 * carries all three stored values under 58, not just the one that changed.
	 */
	public static void mirrorUpDownCmd(int av, int value) {
		switch (av) {
			case 1:
				DataMain.sMirrorUpDownAv1 = value;
				break;
			case 2:
				DataMain.sMirrorUpDownAv2 = value;
				break;
			case 3:
				DataMain.sMirrorUpDownAv3 = value;
				break;
			default:
				return;
		}
		update(58, DataMain.sMirrorUpDownAv1, DataMain.sMirrorUpDownAv2, DataMain.sMirrorUpDownAv3);
	}

	/**
	 * Same effect as videoOutputParametersCmd(0, value): writes sVideoOutputType and reports {0,
	 * value} under 105.
	 */
	public static void videoOutCmd(int value) {
		DataMain.sVideoOutputType = value;
		update(105, 0, value);
	}

	/**
	 * Indexes 0 to 4 select the field, and any other index returns without storing or reporting.
	 * The report {index, value} under 105 names which field changed.
	 */
	public static void videoOutputParametersCmd(int index, int value) {
		switch (index) {
			case 0:
				DataMain.sVideoOutputType = value;
				break;
			case 1:
				DataMain.sVideoOutputHoriSync = value;
				break;
			case 2:
				DataMain.sVideoOutputVertSync = value;
				break;
			case 3:
				DataMain.sVideoOutputHoriPos = value;
				break;
			case 4:
				DataMain.sVideoOutputVertPos = value;
				break;
			default:
				return;
		}
		update(105, index, value);
	}

	public static void videoPositionCmd(int[] ints) {
		if (ints == null) {
			return;
		}
		// Entries map by position to indexes 0 to 4, and anything past the fifth is ignored.
		// Example: {1, 2} sets sVideoOutputType to 1 and sVideoOutputHoriSync to 2 and sends two
		// reports.
		for (int i = 0; i < ints.length && i < 5; i++) {
			videoOutputParametersCmd(i, ints[i]);
		}
	}

	/**
	 * Reports the four picture values together under 68 and stores none of them.
	 */
	public static void videoImageCmd(int brightness, int contrast, int saturation, int hue) {
		update(68, brightness, contrast, saturation, hue);
	}

	// ---------------------------------------------------------------- media

	public static void id3Title(String title) {
		// Only the title is also reported under 49; artist and album only fire their events.
		DataMain.sId3Title = title;
		update(49, title);
		EventMain.NE_ID3_TITLE.onNotify();
	}

	public static void id3Artist(String artist) {
		DataMain.sId3Artist = artist;
		EventMain.NE_ID3_ARTIST.onNotify();
	}

	/**
	 * Both fields are stored before either event fires, so NE_ID3_ALBUM listeners already see the
	 * new folder name.
	 */
	public static void id3Album(String album, String folder) {
		DataMain.sId3Album = album;
		DataMain.sFolderName = folder;
		EventMain.NE_ID3_ALBUM.onNotify();
		EventMain.NE_FOLDER_NAME.onNotify();
	}

	/**
	 * Position and duration in seconds.
	 */
	public static void playTimes(int position, int duration) {
		// Unguarded: NE_PLAY_TIME fires on every call, even when the position repeats.
		DataMain.sPlayTime = position;
		EventMain.NE_PLAY_TIME.onNotify();
	}

	/**
	 * ints: play time, track, track count, play status, repeat mode, random mode; strs: title,
	 * artist, album, folder. Missing entries leave their values.
	 */
	public static void playInfoCmd(int[] ints, float[] flts, String[] strs) {
		// Each group is gated on its last index: track needs three ints, and the repeat and random
		// modes need six. Example: ints {30, 2, 9} set play time 30 and track 2 of 9 and leave
		// play status and modes as they were.
		if (Utils.checkIndex(ints, 0)) {
			DataMain.sPlayTime = ints[0];
			EventMain.NE_PLAY_TIME.onNotify();
		}
		if (Utils.checkIndex(ints, 2)) {
			DataMain.sTrack = ints[1];
			DataMain.sTrackCnt = ints[2];
			EventMain.NE_PLAY_TRACK.onNotify();
		}
		if (Utils.checkIndex(ints, 3)) {
			DataMain.sPlayStatus = ints[3];
			EventMain.NE_PLAY_STATUS.onNotify();
		}
		if (Utils.checkIndex(ints, 5)) {
			DataMain.sRepeatMode = ints[4];
			DataMain.sRandomMode = ints[5];
			EventMain.NE_REPEAT_MODE.onNotify();
			EventMain.NE_RANDOM_MODE.onNotify();
		}
		if (Utils.checkIndex(strs, 0)) {
			id3Title(strs[0]);
		}
		if (Utils.checkIndex(strs, 1)) {
			id3Artist(strs[1]);
		}
		// Album and folder are stored only as a pair, and only when a fourth string exists.
		if (Utils.checkIndex(strs, 3)) {
			id3Album(strs[2], strs[3]);
		}
	}

	public static void vaAudioOccupied(int value) {
		// Called with 0 by the tick when the countdown ends; a value equal to the current one
		// sends no report and no event.
		if (DataMain.sVaAudioOccupeid != value) {
			DataMain.sVaAudioOccupeid = value;
			update(57, value);
			EventMain.NE_AUDIO_OCCUPEID.onNotify();
		}
	}

	public static void appVisibility(IModuleCallback callback) {
		// Sends one report per prefix under 39 to that callback, sAppDvdPrefix first and then
		// sAppTvPrefix. Each report carries 1 or 0 from ToolkitApp.isAppEnable plus the prefix
		// string.
		String[] apps = {DataApp.sAppDvdPrefix, DataApp.sAppTvPrefix};
		for (String pkg : apps) {
			ModuleCallbackList.update(callback, 39, ToolkitApp.isAppEnable(pkg) ? 1 : 0, pkg);
		}
	}

	// ---------------------------------------------------------------- language

	/**
	 * 0 for Chinese, 1 for English, 2 for any other system language.
	 */
	public static int getSystemLang() {
		// Compares only the language part of the default locale, so a locale such as zh_TW also
		// returns 0.
		String lang = Locale.getDefault().getLanguage();
		if ("zh".equals(lang)) {
			return 0;
		}
		if ("en".equals(lang)) {
			return 1;
		}
		return 2;
	}

	public static void langCmd(int value) {
		// On a change, stores the value and fires NE_LANGUAGE; no UI report is sent.
		if (DataMain.sLanguage != value) {
			DataMain.sLanguage = value;
			EventMain.NE_LANGUAGE.onNotify();
		}
	}

	// ---------------------------------------------------------------- keys

	private static void key(int keyCode) {
		// Every key method ends here and passes its code unchanged to
		// KeyEventManager.disphandleEvent.
		KeyEventManager.getInstance().disphandleEvent(keyCode);
	}

	public static void keyCmd(int keyCode) {
		key(keyCode);
	}

	/**
	 * Same as keyCmd: the outcome depends entirely on the code passed.
	 */
	public static void jumpPageCmd(int keyCode) {
		key(keyCode);
	}

	public static void mcuKeyHome() {
		key(3);
	}

	public static void mcuKeyBack() {
		key(4);
	}

	public static void mcuKeyBtPhone() {
		key(5);
	}

	public static void mcuKeyUp() {
		key(19);
	}

	public static void mcuKeyDown() {
		key(20);
	}

	public static void mcuKeyLeft() {
		key(21);
	}

	public static void mcuKeyRight() {
		key(22);
	}

	public static void mcuKeyVolUp() {
		key(24);
	}

	public static void mcuKeyVolDown() {
		key(25);
	}

	public static void mcuKeyEnter() {
		key(66);
	}

	public static void mcuKeyMenu() {
		key(82);
	}

	public static void mcuKeyVolMute() {
		key(91);
	}

	public static void mcuKeyPlay() {
		key(126);
	}

	public static void mcuKeyPause() {
		key(127);
	}

	public static void mcuKeyPlayer() {
		key(518);
	}

	public static void mcuKeyNavi() {
		key(525);
	}

	public static void mcuKeyBand() {
		key(531);
	}

	public static void mcuKeyAudio() {
		key(545);
	}

	/**
	 * Roll left sends the same code as mcuKeyVolDown and roll right the same as mcuKeyVolUp, so
	 * KeyEventManager receives identical events for both.
	 */
	public static void mcuKeyRollLeft() {
		key(25);
	}

	public static void mcuKeyRollRight() {
		key(24);
	}

	/**
	 * Sends no key code; the mode change goes to ModeManager, built from the App instance.
	 */
	public static void mcuKeyMode() {
		ModeManager.getManager(App.getInstance()).handleMode();
	}

	public static void mcuKeyairshow(int show) {
		// Only a nonzero show calls HandlerCanbus.airControl; 0 does nothing.
		if (show != 0) {
			HandlerCanbus.airControl();
		}
	}

	/**
	 * Digits 0 to 9 map to the consecutive codes 7 to 16. keyNX and keyNJ send 17 and 18, and
	 * keyNP sends 81.
	 */
	public static void keyN0() {
		key(7);
	}

	public static void keyN1() {
		key(8);
	}

	public static void keyN2() {
		key(9);
	}

	public static void keyN3() {
		key(10);
	}

	public static void keyN4() {
		key(11);
	}

	public static void keyN5() {
		key(12);
	}

	public static void keyN6() {
		key(13);
	}

	public static void keyN7() {
		key(14);
	}

	public static void keyN8() {
		key(15);
	}

	public static void keyN9() {
		key(16);
	}

	public static void keyNP() {
		key(81);
	}

	public static void keyNX() {
		key(17);
	}

	public static void keyNJ() {
		key(18);
	}

	// ---------------------------------------------------------------- values the car handlers and modes store

	/**
	 * Posted by CanDriver's startup task on platform 9 while DataMain.delayedStartEnabled is set;
	 * nothing in the tree sets either yet.
	 */
	public static Runnable delayedStartTask;

	/**
	 * These setters write DataMain with no report and no event; other code sees the value only by
	 * reading DataMain.
	 */
	public static void setMode(int value) {
		DataMain.mode = value;
	}

	public static void setDisplayMode(int value) {
		DataMain.displayMode = value;
	}

	public static void setFilterMode(int value) {
		DataMain.filterMode = value;
	}

	public static void setIndicator(int value) {
		DataMain.indicator = value;
	}

	public static void setRearFlags(int value) {
		DataMain.rearFlags = value;
	}

	public static void setState(int value) {
		DataMain.state = value;
	}

	public static void setSwitchState(int value) {
		DataMain.switchState = value;
	}

	public static void setZoneMode(int value) {
		DataMain.zoneMode = value;
	}

	public static void setLeftSeat(int value) {
		DataMain.leftSeat = value;
	}

	public static void setRightSeat(int value) {
		DataMain.rightSeat = value;
	}

	public static void setRearLeftSeat(int value) {
		DataMain.rearLeftSeat = value;
	}

	public static void setRearRightSeat(int value) {
		DataMain.rearRightSeat = value;
	}

	public static void setLeftHeat(int value) {
		DataMain.leftHeat = value;
	}

	public static void setRightHeat(int value) {
		DataMain.rightHeat = value;
	}

	public static void setLeftVent(int value) {
		DataMain.leftVent = value;
	}

	public static void setRightVent(int value) {
		DataMain.rightVent = value;
	}

	public static void setMenuState(int index, int value) {
		// index must lie within DataMain.menuState, or the write throws
		// ArrayIndexOutOfBoundsException; setSourceState has the same rule for sourceState.
		DataMain.menuState[index] = value;
	}

	public static void setSourceState(int index, int value) {
		DataMain.sourceState[index] = value;
	}
}
