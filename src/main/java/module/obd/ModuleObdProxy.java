/*
 * Singleton front for the OBD module. It forwards serial data, commands and queries to the ObdBase
 * device currently set, and it manages callback registration. Each forwarding call copies mObd
 * into a local first, so the null check and the use see the same device. Every registered code
 * shares one callback list. When type is nonzero, the current value is pushed at once: device
 * codes go through the device, while U_OBD_ENABLE and U_OBD_ID are answered here.
 */
package module.obd;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class ModuleObdProxy extends ObdBase {
	private static ModuleObdProxy INSTANCE = null;

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized ModuleObdProxy getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new ModuleObdProxy();
		}
		return INSTANCE;
	}

	private ModuleObdProxy() {
		super();
	}

	private ObdBase mObd;

	public ObdBase getObd() {
		return mObd;
	}

	public void setObd(ObdBase tpms) {
		mObd = tpms;
	}

	@Override
	public void onHandle(byte[] buf, int start, int length) {
		ObdBase obd = mObd;
		if (null != obd) {
			obd.onHandle(buf, start, length);
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Codes of 1000 and up are dropped. Codes below 1000 reach the device, and nothing happens
		// if no device is set.
		if (what < FinalObd.U_MISC_BEGIN) {
			ObdBase obd = mObd;
			if (null != obd) {
				obd.cmd(what, ints, floats, strings);
			}
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		ModuleObject obj = null;
		ObdBase obd = mObd;
		if (null != obd) {
			obj = obd.get(what, ints, floats, strings);
		}
		return obj;
	}

	@Override
	public void register(IModuleCallback cb, int what, int type)
			throws RemoteException {
		// Codes outside 0 to 1199 and null callbacks are ignored without error.
		if (null == cb || what < 0 || what >= FinalObd.U_CNT_MAX) {
			return;
		}

		// The double check fills each slot once, always with the shared CB_LIST; a non-null slot
		// is what unregister tests.
		if (null == DataObd.MCLS[what]) {
			synchronized (this) {
				if (null == DataObd.MCLS[what]) {
					DataObd.MCLS[what] = DataObd.CB_LIST;
				}
			}
		}

		ModuleCallbackList.register(DataObd.CB_LIST, cb, what);

		// Type 0 only registers. Any other type also sends the current state to this one callback
		// right away, and misc codes other than enable and id send nothing.
		if (type != 0) {
			if (what < FinalObd.U_MISC_BEGIN) {
				// push sync data list with msg what
				ObdBase obd = mObd;
				if (null != obd) {
					obd.register(cb, what, type);
				}
			} else {
				switch (what) {
					case FinalObd.U_OBD_ENABLE:
						ModuleCallbackList.update(cb, what,
								new int[] { DataObd.sObdEnable });
						break;
					case FinalObd.U_OBD_ID:
						ModuleCallbackList.update(cb, what,
								new int[] { DataObd.sObdId });
						break;
				}
			}
		}
	}

	@Override
	public void unregister(IModuleCallback cb, int what)
			throws RemoteException {
		if (null == cb || what < 0 || what >= FinalObd.U_CNT_MAX) {
			return;
		}
		// only codes that were registered have a callback list
		if (null != DataObd.MCLS[what]) {
			ModuleCallbackList.unregister(DataObd.CB_LIST, cb, what);
		}
	}
}
