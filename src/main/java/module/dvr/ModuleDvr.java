/*
 * Serves the DVR module over IPC as one shared instance. cmd unpacks the argument arrays into
 * HandlerDvr calls, and get always returns null. register and unregister keep callbacks in the
 * DataDvr lists that HandlerDvr notifies.
 */
package module.dvr;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class ModuleDvr extends IRemoteModule.Stub {
	private static ModuleDvr INSTANCE = null;

	public static synchronized ModuleDvr getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ModuleDvr();
		}
		return INSTANCE;
	}

	private ModuleDvr() {
	}

	private boolean intsOk(int[] ints, int limit) {
		if (ints != null && ints.length >= limit) {
			return true;
		}
		return false;
	}

	@Override
	public void cmd(int code, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (code) {
		case 0:
			// When only one int is given, the key action defaults to 0.
			if (intsOk(ints, 2)) {
				HandlerDvr.keyCmd(ints[0], ints[1]);
			} else if (intsOk(ints, 1)) {
				HandlerDvr.keyCmd(ints[0], 0);
			}
			break;
		case 1:
			if (intsOk(ints, 1)) {
				HandlerDvr.dvrModeCmd(ints[0]);
			}
			break;
		case 2:
			// Touch needs state, x and y; with fewer than three ints it is ignored.
			if (intsOk(ints, 3)) {
				HandlerDvr.touchCmd(ints[0], ints[1], ints[2]);
			}
			break;
		case 3:
			if (intsOk(ints, 1)) {
				HandlerDvr.dvrPowerOnCmd(ints[0]);
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int code, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode,
			int cbSetTimingOrNot) throws RemoteException {
		if (cb != null) {
			if (updateCode >= 0) {
				// Codes outside 0 to 49 are not registered.
				if (updateCode < DataDvr.MCLS.length) {
					if (DataDvr.MCLS[updateCode] == null) {
						// Checked again under the lock, so two first registrations for the same
						// code write the slot only once.
						synchronized (this) {
							if (DataDvr.MCLS[updateCode] == null) {
								DataDvr.MCLS[updateCode] = DataDvr.CB_LIST;
							}
						}
					}
					ModuleCallbackList.register(DataDvr.CB_LIST, cb, updateCode);
				}
			}
			
			// A nonzero value also sends the current power (code 0) or mode (code 1) to this
			// callback alone.
			if (cbSetTimingOrNot == 0) {
				return;
			}
			
			switch (updateCode) {
			case 0:
				ModuleCallbackList.update(cb, updateCode, new int[] { DataDvr.sDvrPowerOn });
				break;
			case 1:
				ModuleCallbackList.update(cb, updateCode, new int[] { DataDvr.sDvrMode });
				break;
			}
		}
	}

	@Override
	public void unregister(IModuleCallback cb, int updateCode)
			throws RemoteException {
		if (cb != null) {
			if(updateCode >= 0 && updateCode < DataDvr.MCLS.length) {
				// A code whose slot was never filled by register is skipped.
				if (DataDvr.MCLS[updateCode] != null) {
					ModuleCallbackList.unregister(DataDvr.CB_LIST, cb, updateCode);
				}
			}
		}
	}
}
