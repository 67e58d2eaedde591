/*
 * Accepts frames and calls without acting on them: onHandle, in, out, cmd and register have empty
 * bodies, and get returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0299_AY1_15YingLang extends CanbusBase {
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		
	}
	@Override
	public void in() {
	}
	@Override
	public void out() {
	}
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}
	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int type, int value)
			throws RemoteException {
	}
}
