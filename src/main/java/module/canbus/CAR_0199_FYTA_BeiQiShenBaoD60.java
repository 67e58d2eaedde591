/*
 * Every callback is empty: incoming frames are ignored, commands do nothing, get() returns null
 * and register() pushes no value to the callback.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0199_FYTA_BeiQiShenBaoD60 extends CanbusBase {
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
	public void cmd(int what, int[] intArray, float[] floatArray,
			String[] stringArray) throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] intArray, float[] floatArray,
			String[] stringArray) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int k)
			throws RemoteException {
	}
}
