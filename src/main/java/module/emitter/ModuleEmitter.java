/*
 * Binder-facing singleton for the emitter module: register and unregister route listeners into the
 * shared CB_LIST, cmd forwards on and freq requests to whichever backend DataEmitter.sCmd holds,
 * and get returns nothing.
 */
package module.emitter;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;
import util.ToolkitMisc;

/**
 * 
 *  @see FinalEmitter
 *  @see DataEmitter
 *  @see ICmdEmitter
 */
public class ModuleEmitter extends IRemoteModule.Stub {
	private static ModuleEmitter INSTANCE = null;

	public static synchronized ModuleEmitter getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ModuleEmitter();
		}
		return INSTANCE;
	}

	private ModuleEmitter() {
	}

	@Override
	public void register(IModuleCallback cb, int update, int force) throws RemoteException {
		if (cb != null) {
			if (update >= 0 && update < DataEmitter.MCLS.length) {
				// Each in-range slot is set to the shared CB_LIST only once; the second check
				// under the lock stops two racing registrations from both assigning it.
				if (DataEmitter.MCLS[update] == null)
					synchronized (this) {
						if (DataEmitter.MCLS[update] == null)
							DataEmitter.MCLS[update] = DataEmitter.CB_LIST;
					}
				ModuleCallbackList.register(DataEmitter.CB_LIST, cb, update);
			}
			// A nonzero force sends this one callback the current value at once, but only for U_ON
			// or U_FREQ; other indexes get nothing.
			if (force == 0)
				return;
			switch (update) {
			case FinalEmitter.U_ON:
				ModuleCallbackList.update(cb, update, new int[] { DataEmitter.sOn });
				break;
			case FinalEmitter.U_FREQ:
				ModuleCallbackList.update(cb, update, new int[] { DataEmitter.sFreq });
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void unregister(IModuleCallback cb, int update) throws RemoteException {
		// Slots that were never registered are skipped.
		if (cb != null && update >= 0 && update < DataEmitter.MCLS.length
				&& DataEmitter.MCLS[update] != null)
			ModuleCallbackList.unregister(DataEmitter.CB_LIST, cb, update);
	}

	@Override
	public void cmd(int which, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (which) {
		case FinalEmitter.C_ON:
			// The value is ints[0], and the backend decides what happens, so while the Stub is
			// active nothing changes.
			if (ToolkitMisc.intsOk(ints, 1))
				DataEmitter.sCmd.on(ints[0]);
			break;
		case FinalEmitter.C_FREQ:
			if (ToolkitMisc.intsOk(ints, 1))
				DataEmitter.sCmd.freq(ints[0]);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int which, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Always null; this module offers no queries.
		return null;
	}
}
