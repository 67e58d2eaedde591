/*
 * Base upgrade handler that is also an IRemoteModule binder stub. Every hook is a no-op and get
 * returns null, and subclasses such as UP_Bagu override the hooks they use.
 */
package module.canbus.up;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

public class CanUpBase extends IRemoteModule.Stub {

	public void in() {}

	public void out() {}

	/**
	 * True only for a non-null array with at least length entries, so intsOk(new int[2], 3) is
	 * false; strsOk applies the same rule to strings.
	 */
	public boolean intsOk(int[] ints, int length) {
		return ints != null && ints.length >= length;
	}

	public boolean strsOk(String[] strs, int length) {
		return strs != null && strs.length >= length;
	}

	public void onHandle(byte[] data, int start, int length) {}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int filter, int updateNow) throws RemoteException {}

	@Override
	public void unregister(IModuleCallback cb, int filter) throws RemoteException {}
}
