/*
 * Keeps the amplifier state held in DataAmp's static fields consistent and tells registered
 * callbacks through ModuleCallbackList.update(DataAmp.MCLS, ...). ampType, ampStatus and moduleId
 * form a chain: a type change re-runs ampStatus, which picks a module id, and moduleId swaps the
 * active AmpBase in both DataAmp.sCmd and the proxy. The new amp's AMP_INFO then feeds the exist
 * setters. Each use flag is 1 only when its exist flag is nonzero and its frozen flag is 0. fixVol
 * merges rapid volume changes into a single delayed vol2Ic call.
 */
package module.amp;

import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import dev.DataDev;

import module.sound.DataSound;
import module.sound.HandlerSound;

import store.DataStore;
import store.HandlerStore;

import util.HandlerNotRemove;
import util.IReceiver;
import util.ModuleCallbackList;
import util.Tick;

public class HandlerAmp {
	/**
	 * True from the moment fixVol posts VOL2IC until VOL2IC runs, so at most one delayed push is
	 * pending.
	 */
	private static boolean sWait4Vol2Ic;
	static int ampTypeSet = 0xff;
	public static int sWait4Vol2IcMills = 100;

    // 音量同步延时，延时之内合并连续改变
	private static final Runnable VOL2IC = new Runnable() {
		@Override
		public synchronized void run() {
			// The flag is cleared before vol2Ic runs, so a fixVol that arrives during the push
			// schedules a new one instead of being dropped.
			sWait4Vol2Ic = false;
			DataAmp.sCmd.vol2Ic();
		}
	};

	/**
	 * Does nothing when the id is unchanged. Otherwise the old amp gets cmdOut before it is
	 * replaced, and the new amp gets cmdIn before its AMP_INFO flags are applied and callbacks are
	 * told under 100.
	 */
	public static synchronized void moduleId(int moduleId) {
		if (DataAmp.sModuleId != moduleId) {
			DataAmp.sCmd.cmdOut();
			DataAmp.sModuleIdPre = DataAmp.sModuleId;
			DataAmp.sModuleId = moduleId;
			// Detaches the serial reader from the outgoing amp before a new receiver can be
			// attached.
			DataDev.SERIAL_THREAD_AMP.reset();
			// One assignment updates both DataAmp.sCmd and the proxy target, so IPC commands reach
			// the new amp.
			ModuleAmpProxy.getInstance().setAmp(DataAmp.sCmd = getAmpById(moduleId));
			DataAmp.sCmd.cmdIn();
			AmpInfo mAmpInfo = DataAmp.sCmd.AMP_INFO;
			existAmpVol(mAmpInfo.mExistAmpVol);
			existAmpField(mAmpInfo.mExistAmpField);
			existAmpEq(mAmpInfo.mExistAmpEq);
			existAmpSrs(mAmpInfo.mExistAmpSrs);
			HandlerSound.calcByModule();
			ModuleCallbackList.update(DataAmp.MCLS, 100, moduleId);
			if (DataStore.sCustomerCfgOk) {
				setupReceiver(DataAmp.sCmd);
			} else {
				// Attaching the receiver waits until customer config is loaded. The runnable reads
				// DataAmp.sCmd when it runs, so the latest amp is used even if the id changed
				// again.
				DataDev.WAIT_FOR_SET_LIST.add(new Runnable() {
					@Override
					public void run() {
						setupReceiver(DataAmp.sCmd);
					}
				});
			}
		}
	}

	/**
	 * The amp is attached as the serial receiver only when its receiver type is 0 and it
	 * implements IReceiver. Otherwise the thread is reset and left idle under a descriptive name.
	 */
	private static void setupReceiver(AmpBase ampBase) {
		if (ampBase.AMP_INFO.mReceiverType == 0 && ampBase instanceof IReceiver) {
			IReceiver ir = (IReceiver) ampBase;
			DataDev.SERIAL_THREAD_AMP.set(DataDev.SERIAL_AMP, ir);
		} else {
			DataDev.SERIAL_THREAD_AMP.reset();
			DataDev.SERIAL_THREAD_AMP.setName("NOT IN USE, TPMS SERIAL THREAD KEEP WAIT");
		}
	}

	/**
	 * Ids 1 and 2 share AmpAd83586B; every other id, including 0, gets a plain AmpBase.
	 */
	public static AmpBase getAmpById(int moduleId) {
		AmpBase amp;
		switch (moduleId) {
		case 1:
		case 2:
			amp = new AmpAd83586B();
			break;
		default:
			amp = new AmpBase();
			break;
		}
		return amp;
	}

	public static void AmpMcuExit(int AmpMcuExit) {
		DataAmp.sAmpExistMCU = AmpMcuExit;
		// Re-applies the amp type that ampType_user persists under store key 171, with the system
		// property (default 1) as fallback.
		ampType(HandlerStore.armLoad(171,ToolkitApp.getSystemProperty("ro.fyt.amp_type", 1)));
            Log.d("LG", "AmpMcuExit = " + HandlerStore.armLoad(171,ToolkitApp.getSystemProperty("ro.fyt.amp_type", 1)));
	}

	/**
	 * Exist 0 forces unused and module 0. Types 1 and 2 mark the amp used, differing only in the
	 * default sVolDstAmpDef. Any other type releases it. The result is always published under 102
	 * and toggles the companion app.
	 */
	public static void ampStatus(int ampExist) {
		DataAmp.sAmpExist = ampExist;
		if (DataAmp.sAmpExist == 0) {
			DataAmp.sAmpUsed = 0;
			HandlerAmp.moduleId(0);
		} else {
			if (DataAmp.sAmpType == 2) {
				DataAmp.sAmpUsed = 1;
				DataSound.sVolDstAmpDef = ToolkitApp.getSystemProperty("ro.fyt.amp_in_soundic_def", 28);
				// Chooses 1 only if the id before the last change was 1, otherwise 2. Example:
				// after 1 to 0, sModuleIdPre is 1, so module 1 is restored.
				if (DataAmp.sModuleIdPre == 1) {
					HandlerAmp.moduleId(1);
				} else {
					HandlerAmp.moduleId(2);
				}
				// Runs even when moduleId made no change, since moduleId only calls calcByModule
				// on a real switch.
				HandlerSound.calcByModule();
			} else if (DataAmp.sAmpType == 1) {
				DataAmp.sAmpUsed = 1;
				DataSound.sVolDstAmpDef = ToolkitApp.getSystemProperty("ro.fyt.amp_out_soundic_def", 13);
				if (DataAmp.sModuleIdPre == 1) {
					HandlerAmp.moduleId(1);
				} else {
					HandlerAmp.moduleId(2);
				}
				HandlerSound.calcByModule();
			} else {
				// AmpAd83586B.write() runs only when leaving module 2.
				if (DataAmp.sModuleId == 2) {
					AmpAd83586B.write();
				}
				DataAmp.sAmpUsed = 0;
				HandlerAmp.moduleId(0);
			}
		}
		ModuleCallbackList.update(DataAmp.MCLS, 102, DataAmp.sAmpUsed);
		ToolkitApp.appEnable("com.valdetra.amp", DataAmp.sAmpUsed);
	}

	public static void ampType(int ampTypeDest) {
		ObjApp.getMsgView().msg("UI数字功放类型  = " + ampTypeDest);
		ampType_user(ampTypeDest);
	}

	public static void ampTypeCmd(int ampTypeDest) {
		ampTypeCmd_user(ampTypeDest);
	}

	/**
	 * Saves the type and publishes it under 104 before re-running ampStatus with the current exist
	 * flag, then persists it with a delayed store under key 171.
	 */
	public static void ampType_user(int ampTypeDest) {
		DataAmp.sAmpType = ampTypeDest;
		ModuleCallbackList.update(DataAmp.MCLS, 104, ampTypeDest);
		ampStatus(DataAmp.sAmpExist);
		HandlerStore.armStoreDelay(171, ampTypeDest);
	}

	public static void ampTypeCmd_user(int ampTypeDest) {
		ampType(ampTypeDest);
	}

	public static void ver(String ver) {
		// The comparison is by reference, so a new String with equal text is still stored and
		// published under 103.
		if (DataAmp.sVer != ver) {
			DataAmp.sVer = ver;
			ModuleCallbackList.update(DataAmp.MCLS, 103, ver);
		}
	}

	public static void add100msTick(Runnable task) {
		Tick.$100MS.addTick(task);
	}

	public static void remove100msTick(Runnable task) {
		Tick.$100MS.removeTick(task);
	}

	/**
	 * The exist and frozen setters below recompute the matching use flag only when the stored
	 * value actually changes.
	 */
	public static void existAmpVol(int ampVolExist) {
		if (DataAmp.sExistAmpVol != ampVolExist) {
			DataAmp.sExistAmpVol = ampVolExist;
			calcUseAmpVol();
		}
	}

	public static void existAmpField(int ampFieldExist) {
		if (DataAmp.sExistAmpField != ampFieldExist) {
			DataAmp.sExistAmpField = ampFieldExist;
			calcUseAmpField();
		}
	}

	public static void existAmpEq(int ampEqExist) {
		if (DataAmp.sExistAmpEq != ampEqExist) {
			DataAmp.sExistAmpEq = ampEqExist;
			calcUseAmpEq();
		}
	}

	public static void existAmpSrs(int ampSrsExist) {
		if (DataAmp.sExistAmpSrs != ampSrsExist) {
			DataAmp.sExistAmpSrs = ampSrsExist;
			calcUseAmpSrs();
		}
	}

	public static void frozenAmpVol(int frozenAmpVol) {
		if (DataAmp.sFrozenAmpVol != frozenAmpVol) {
			DataAmp.sFrozenAmpVol = frozenAmpVol;
			calcUseAmpVol();
		}
	}

	public static void frozenAmpField(int frozenAmpField) {
		if (DataAmp.sFrozenAmpField != frozenAmpField) {
			DataAmp.sFrozenAmpField = frozenAmpField;
			calcUseAmpField();
		}
	}

	public static void frozenAmpEq(int frozenAmpEq) {
		if (DataAmp.sFrozenAmpEq != frozenAmpEq) {
			DataAmp.sFrozenAmpEq = frozenAmpEq;
			calcUseAmpEq();
		}
	}

	public static void frozenAmpSrs(int frozenAmpSrs) {
		if (DataAmp.sFrozenAmpSrs != frozenAmpSrs) {
			DataAmp.sFrozenAmpSrs = frozenAmpSrs;
			calcUseAmpSrs();
		}
	}

	public static void calcUseAmpVol() {
		// Example: exist 1, frozen 0 gives 1; exist 1, frozen 1 gives 0. The result is stored
		// only, not published.
		int sUseAmpVol = DataAmp.sExistAmpVol != 0 && DataAmp.sFrozenAmpVol == 0 ? 1 : 0;
		if (DataAmp.sUseAmpVol != sUseAmpVol) {
			DataAmp.sUseAmpVol = sUseAmpVol;
			// sUseAmpVol此处不发到UI
		}
	}

	public static void calcUseAmpField() {
		int sUseAmpField = DataAmp.sExistAmpField != 0 && DataAmp.sFrozenAmpField == 0 ? 1 : 0;
		if (DataAmp.sUseAmpField != sUseAmpField) {
			DataAmp.sUseAmpField = sUseAmpField;
			// sUseAmpField此处不发到UI
		}
	}

	public static void calcUseAmpEq() {
		boolean use = DataAmp.sFrozenAmpEq == 0 && DataAmp.sExistAmpEq != 0;
		int useInt = use ? 1 : 0;
		if (DataAmp.sUseAmpEq != useInt) {
			DataAmp.sUseAmpEq = useInt;
			// Of the four use flags, only EQ is pushed onward, through HandlerSound.update(19,
			// ...).
			HandlerSound.update(19, useInt);
		}
	}

	public static void calcUseAmpSrs() {
		boolean use = DataAmp.sFrozenAmpSrs == 0 && DataAmp.sExistAmpSrs != 0;
		int useInt = use ? 1 : 0;
		if (DataAmp.sUseAmpSrs != useInt) {
			DataAmp.sUseAmpSrs = useInt;
			// sUseAmpSrs此处不发到UI
		}
	}

	/**
	 * Double-checked lock on VOL2IC, the same monitor as its synchronized run(). Example: calls at
	 * 0, 30 and 60 ms yield one vol2Ic about sWait4Vol2IcMills (100 ms) after the first.
	 */
	public static void fixVol() {
		if (!sWait4Vol2Ic) {
			synchronized (VOL2IC) {
				if (!sWait4Vol2Ic) {
					sWait4Vol2Ic = true;
					HandlerNotRemove.getInstance().postDelayed(VOL2IC, sWait4Vol2IcMills);
				}
			}
		}
	}
}
