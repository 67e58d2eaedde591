/*
 * Selects and switches the active amplifier handler and keeps the shared AmpState in step with it.
 * A sound-kind change flows through setSoundMode into applyAmpMode, which picks a handler mode and
 * calls switchAmp. switchAmp swaps the handler, copies its gains into the input/output flags and
 * rebinds the shared serial reader. Listeners are notified through AmpState.listeners under codes
 * 100 (mode), 102 (active), 103 (version) and 104 (sound kind). switchAmp and the delayed onReady
 * task both act on AmpState.currentAmp, so they always target whichever handler is current when
 * they run.
 */
package app.amp;

import app.cache.store.BaseTables;
import app.cache.store.BootConfig;
import app.core.SystemController;
import app.core.SystemServices;
import app.sound.EqState;
import app.sound.SoundManager;
import app.util.ByteArrayListener;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SerialReadThread;
import app.util.TickTimer;
import protocol.AppState;

public class AmpController {

	/**
	 * Set while delayedTask is queued, so repeated scheduleInit calls collapse into one onReady.
	 */
	public static boolean posted = false;
	public static int delayMs = 100;

	public static void initSerial(AmpHandler currentAmp) {
		startThread(currentAmp);
	}

	/**
	 * Runs on the same monitor that scheduleInit locks. It clears posted before calling onReady,
	 * so a scheduleInit made during onReady queues a fresh run.
	 */
	public static final Runnable delayedTask = new Runnable() {
		@Override
		public synchronized void run() {
			setPosted(false);
			AmpState.currentAmp.onReady();
		}
	};

	public static void postRunnable(Runnable task) {
		TickTimer.tick100Ms.addTask(task);
	}

	/**
	 * Mode 0 always turns the amp off. Any other mode turns it on only for sound kind 1 or 2,
	 * whose slot count comes from a system property with a default of 13 or 28. The handler then
	 * goes back to mode 1 if that was the mode before the last switch, and to mode 2 otherwise.
	 * The notification and the app-enable flag are sent on every call, even when switchAmp returns
	 * early because the mode is unchanged.
	 */
	public static void applyAmpMode(int mode) {
		AmpState.selectMode = mode;
		if (mode == 0) {
			AmpState.ampActive = 0;
			switchAmp(0);
		} else if (AmpState.soundKind == 2) {
			AmpState.ampActive = 1;
			int maxVal = SystemController.getSystemIntProperty(
					"ro.fyt.amp_in_soundic_def", 28);

			EqState.maxSlots = maxVal;
			if (AmpState.prevAmpMode == 1) {
				switchAmp(1);
			} else {
				switchAmp(2);
			}

			SoundManager.resetSoundState();
		} else if (AmpState.soundKind == 1) {
			AmpState.ampActive = 1;
			int j = SystemController.getSystemIntProperty(
					"ro.fyt.amp_out_soundic_def", 13);

			EqState.maxSlots = j;
			if (AmpState.prevAmpMode == 1) {
				switchAmp(1);
			} else {
				switchAmp(2);
			}

			SoundManager.resetSoundState();
		} else {
			if (AmpState.ampMode == 2) {
				AmpModule.sendDefault();
			}
			AmpState.ampActive = 0;
			switchAmp(0);
		}
		// 通知 Amp状态发生改变
		ModuleCallbackList.dispatchInt(AmpState.listeners,
				102, AmpState.ampActive);
		SystemController.setAppEnabled("com.valdetra.amp",
				AmpState.ampActive);
	}

	public static void dispatchSoundKind(int val) {
		routeSoundKind(val);
	}

	/**
	 * dispatchSoundKind, routeSoundKind and logSoundKind only pass the value down to setSoundMode,
	 * logging it on the way.
	 */
	public static void routeSoundKind(int value) {
		logSoundKind(value);
	}

	public static void logSoundKind(int type) {
		SystemServices.getLogger().log("UI\u6570\u5b57\u529f\u653e\u7c7b\u578b  = "
				+ type);
		setSoundMode(type);
	}

	/**
	 * Reapplies the last selected mode, so a new sound kind can switch or disable the handler
	 * before the value is persisted.
	 */
	public static void setSoundMode(int mode) {
		AmpState.soundKind = mode;
		ModuleCallbackList.dispatchInt(AmpState.listeners,
				104, AmpState.soundKind);

		applyAmpMode(AmpState.selectMode);
		// 0xab in boot config
		BootConfig.writeByte(0xab, AmpState.soundKind);
	}

	public static void refreshOutputI() {
		int output = AmpState.blockI == 0 && AmpState.inputI != 0 ? 1 : 0;
		if (AmpState.outputI != output) {
			AmpState.outputI = output;

			SoundManager.reportStateChange(19, AmpState.outputI);
		}
	}

	public static void refreshOutputH() {
		int output = (AmpState.inputH != 0 && AmpState.blockH == 0) ? 1 : 0;
		if (AmpState.outputH != output) {
			AmpState.outputH = output;

		}
	}

	public static void refreshOutputP() {
		int output = AmpState.blockP == 0 && AmpState.inputP != 0 ? 1 : 0;
		if (AmpState.outputP != output) {
			AmpState.outputP = output;
		}
	}

	public static void refreshOutputG() {
		int output = (AmpState.inputG != 0 && AmpState.blockG == 0) ? 1 : 0;
		if (AmpState.outputG != output) {
			AmpState.outputG = output;
		}
	}

	/**
	 * Returns early on an unchanged value, so the output is recomputed only on a real change.
	 */
	public static void setInputI(int newValue) {
		if (AmpState.inputI == newValue) {
			return;
		}
		AmpState.inputI = newValue;
		refreshOutputI();
	}

	public static void setInputH(int newValue) {
		if (AmpState.inputH == newValue) {
			return;
		}
		AmpState.inputH = newValue;
		refreshOutputH();
	}

	public static void setInputP(int newValue) {
		if (AmpState.inputP == newValue) {
			return;
		}
		AmpState.inputP = newValue;
		refreshOutputP();
	}

	public static void setInputG(int newValue) {
		if (AmpState.inputG == newValue) {
			return;
		}
		AmpState.inputG = newValue;
		refreshOutputG();
	}

	/**
	 * The check before the lock skips locking when a run is already queued. The check inside the
	 * lock stops two threads from both posting.
	 */
	public static void scheduleInit() {
		if (posted) {
			return;
		}
		synchronized (delayedTask) {
			if (posted) {
				return;
			}
			posted = true;
			KeepAliveHandler.getInstance().postDelayed(delayedTask, delayMs);
		}
	}

	/**
	 * Modes 1 and 2 share the AmpModule type. Every other mode gets the base handler, whose hooks
	 * do nothing.
	 */
	public static AmpHandler createHandler(int mode) {
		if (mode == 1 || mode == 2) {
			return new AmpModule();
		}
		return new AmpHandler();
	}

	/**
	 * The order matters. The old handler is released and the serial reader freed before the new
	 * handler is registered and attached. Gains are copied only after onAttach, so the attached
	 * settings drive the input flags.
	 */
	public static synchronized void switchAmp(int mode) {
		if (AmpState.ampMode == mode) {
			return;
		}
		AmpState.currentAmp.onRelease();
		AmpState.prevAmpMode = AmpState.ampMode;
		AmpState.ampMode = mode;
		AppState.retryQueue.releaseResources();
		AmpManager.getInstance().setCurrent(AmpState.currentAmp = createHandler(mode));
		AmpState.currentAmp.onAttach();
		SoundSettings ss = AmpState.currentAmp.settings;
		setInputG(ss.gainG);
		setInputH(ss.gainH);
		setInputI(ss.gainI);
		setInputP(ss.gainP);
		SoundManager.resetSoundState();
		ModuleCallbackList.dispatchInt(AmpState.listeners,
				100, mode);
		if (BaseTables.ready) {
			startThread(AmpState.currentAmp);
		} else {
			// The deferred task reads currentAmp when it runs, so a later switch before the tables
			// are ready binds the newer handler.
			AppState.deferredTasks.add(new Runnable() {
				@Override
				public void run() {
					AmpController.initSerial(AmpState.currentAmp);
				}
			});
		}
	}

	public static void removeRunnable(Runnable runnable) {
		TickTimer.tick100Ms.removeTask(runnable);
	}

	/**
	 * The shared reader feeds data from mixQueue only to a mode-0 handler that also listens for
	 * byte arrays. Otherwise it is released and renamed so it sits idle.
	 */
	public static void startThread(AmpHandler ampHandler) {
		if (ampHandler.settings.mode == 0 && ampHandler instanceof ByteArrayListener) {
			ByteArrayListener byteArrayListener =
					(ByteArrayListener) ampHandler;
			AppState.retryQueue.setPortAndStart(AppState.mixQueue, byteArrayListener);
		} else {
			SerialReadThread serialReadThread =
					AppState.retryQueue;
			serialReadThread.releaseResources();
			serialReadThread.setName("NOT IN USE, TPMS SERIAL THREAD KEEP WAIT");
		}
	}

	/**
	 * Listeners hear of the new version under code 103 only when the stored reference differs.
	 */
	public static void setVersion(String version) {
		if (AmpState.ampVersion != version) {
			AmpState.ampVersion = version;
			ModuleCallbackList.dispatchString(AmpState.listeners,
					103, version);
		}
	}

	public static boolean setPosted(boolean val) {
		posted = val;
		return val;
	}

}
