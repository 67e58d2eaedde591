/*
 * Ties a car type into CanbusBase with no behaviour: every method is empty except get, which
 * returns null, so no frame is decoded and register sends nothing to callbacks.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0181_DJ_ChangAnCS75 extends CanbusBase {
	public CAR_0181_DJ_ChangAnCS75() {
	}
	
	@Override
	public void in() {
	}
	
	@Override
	public void out() {
	}
	
	@Override
	public void cmd(int cmd, int[] ints, float[] values, String[] strs)
			throws RemoteException {
	}
	
	@Override
	public ModuleObject get(int cmd, int[] ints, float[] values, String[] strs)
			throws RemoteException {
		return null;
	}
	
	@Override
	public void onHandle(byte[] buf, int start, int length) {
	}

	@Override
	public void register(IModuleCallback cb, int module, int idAdd)
			throws RemoteException {
	}
}
