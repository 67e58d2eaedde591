/*
 * Meets the CanbusBase contract with empty handlers: incoming frames are ignored, in and out do
 * nothing, commands and registrations have no effect, and get always returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0146_RZC_DaZhong_ZYCMZD extends CanbusBase {

	@Override
	public void onHandle(byte[] value, int offset, int len) {

	}

	@Override
	public void in() {
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] ss) throws RemoteException {
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int cmd, int value) throws RemoteException {

	}

}
