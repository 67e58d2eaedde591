/*
 * Exposes the amp module to IPC callers. Request ids below 100 go to whichever AmpBase
 * HandlerAmp.moduleId last installed with setAmp. Ids 100 and 101 start an upgrade or change the
 * amp type. register binds each callback slot in DataAmp.MCLS to the shared CB_LIST, and when
 * extra is nonzero it immediately sends the current value to the new callback.
 */
package module.amp;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;
import util.ToolkitMisc;

public class ModuleAmpProxy extends AmpBase {
	private static ModuleAmpProxy INSTANCE = null;

	public static synchronized ModuleAmpProxy getInstance() {
		// A lazily built singleton; synchronization keeps concurrent first calls from creating two
		// instances.
		return INSTANCE == null ? INSTANCE = new ModuleAmpProxy() : INSTANCE;
	}

	/**
	 * Replaced on every module switch. Methods copy it into a local once, so the null check and
	 * the call see the same amp.
	 */
	private AmpBase mAmp;

	public void setAmp(AmpBase amp) {
		this.mAmp = amp;
	}

	public AmpBase getAmp() {
		return mAmp;
	}

	@Override
	public boolean intsOk(int[] ints, int len) {
		return ints != null && ints.length >= len;
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		if (what < 100) {
			cmd2Amp(what, ints, floats, strings);
		} else {
			switch (what) {
			case 100:
				if (ToolkitMisc.strsOk(strings, 1)) {
					HandlerAmpUpgrade.upgradeCmd(strings[0]);
				}
				break;
			case 101:
				if (ToolkitMisc.intsOk(ints, 1)) {
					HandlerAmp.ampTypeCmd(ints[0]);
				}
				break;

			default:
				break;
			}
		}
	}

	private void cmd2Amp(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		AmpBase amp = mAmp;
		if (amp != null) {
			amp.cmd(what, ints, floats, strings);
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		AmpBase amp = mAmp;
		if (what < 100 && amp != null) {
			return amp.get(what, ints, floats, strings);
		}
		return null;
	}

	@Override
	public void register(IModuleCallback imc, int what, int extra) throws RemoteException {
		// Slots are limited to 0..119. The slot is filled once under a double-checked lock before
		// the callback is added.
		if (imc != null && what >= 0 && what < 120) {
			if (DataAmp.MCLS[what] == null) {
				synchronized (this) {
					if (DataAmp.MCLS[what] == null) {
						DataAmp.MCLS[what] = DataAmp.CB_LIST;
					}
				}
			}
			ModuleCallbackList.register(DataAmp.CB_LIST, imc, what);
			// A nonzero extra asks for the current state at once. Ids below 100 are answered by
			// the active amp, and 100, 102, 103 and 104 are answered here.
			if (extra != 0) {
				if (what < 100) {
					AmpBase amp = mAmp;
					if (amp != null) {
						amp.register(imc, what, extra);
					}
				} else {
					switch (what) {
					case 100:
						ModuleCallbackList.update(imc, what, new int[]{DataAmp.sModuleId});
						break;
					case 102:
						ModuleCallbackList.update(imc, what, new int[]{DataAmp.sAmpUsed});
						break;
					case 103:
						ModuleCallbackList.update(imc, what, DataAmp.sVer);
						break;
					case 104:
						ModuleCallbackList.update(imc, what, new int[]{DataAmp.sAmpType});
						break;
					}
				}
			}
		}
	}

	@Override
	public void unregister(IModuleCallback imc, int what) throws RemoteException {
		// Unregistering only happens for a slot that register has already filled.
		if (imc != null && what >= 0 && what < 120 && DataAmp.MCLS[what] != null) {
			ModuleCallbackList.unregister(DataAmp.CB_LIST, imc, what);
		}
	}
}
