/*
 * Gives default behaviour to a remote module: the IPC calls do nothing or return null, and in, out
 * and onHandle are empty hooks that subclasses override as needed.
 */
package module.tpms;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

public class TpmsBase extends IRemoteModule.Stub {
	protected int mHandleType = 0;
	public void onHandle(byte[] data, int start, int length) {}

	public void in() {}
	public void out() {}
	
	/**
	 * True when ints is non-null and holds at least min values; min 2 with a one-element array
	 * gives false.
	 */
	public boolean intsOk(int[] ints, int min) {
		return ints != null && min <= ints.length;
	}
	
	public final int getHandleType() {
		return mHandleType;
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		
	}

	@Override
	public void unregister(IModuleCallback callback, int updateCode) throws RemoteException {
		
	}
}
