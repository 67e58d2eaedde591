/*
 * Every handler here is empty: incoming frames, lifecycle calls, commands and registrations are
 * ignored and get always returns null, so this car type publishes no canbus data.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0130_FC_WC1_QiRuIRuihu5 extends CanbusBase {

	@Override
	public void onHandle(byte[] data, int start, int len) {
	}

	@Override
	public void in() {
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		
	}

}
