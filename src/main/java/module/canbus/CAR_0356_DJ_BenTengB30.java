/*
 * Handles only frames whose second byte is 0xF0 and reports the rest of the frame as the canbus
 * version string. It ignores every other frame, command and registration.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0356_DJ_BenTengB30 extends CanbusBase {

	public CAR_0356_DJ_BenTengB30() {
	}

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset + 1]) {
		case (byte) 0xF0:
			// Builds the string from len - 2 bytes after the two header bytes in the platform
			// default charset. A len below 2 makes the String constructor throw.
			HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
			break;
		}
	}

	@Override
	public void in() {
	}

	@Override
	public void out() {
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int ramCode)
			throws RemoteException {
	}

}
