/*
 * Implements every CanbusBase hook as a no-op: frames are dropped, lifecycle, command and
 * registration calls do nothing, and get always returns null, so this profile reports no vehicle
 * data.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0053_FYT1_FengShengA60 extends CanbusBase {

	@Override
	public void onHandle(byte[] data, int start, int length) {
	}

	@Override
	public void in() {
	}

	@Override
	public void out() {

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
}
