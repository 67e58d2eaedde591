/*
 * Passes one frame type from the bus box straight through to callbacks and declares no vehicle
 * capabilities. onHandle logs the whole frame as hex and forwards payload bytes 2..18 under
 * callback id 1049, prefixed with 0x0017. in clears every capability flag, and the other hooks do
 * nothing.
 */
package module.canbus;

import android.os.RemoteException;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0460_LSDT_Mototcycle extends CanbusBase {
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch (data[offset]) {
		case 0x08:
			ObjApp.getMsgView().msg(LogType.CANBUS, "re---->:2222 ==   " + Print.hex(data, offset, size));
			// The ints come from signed bytes, so payload values above 127 arrive negative, e.g.
			// 0xC8 becomes -56.
			ModuleCallbackList.update(DataCanbus.MCLS, 1049,
					new int[] { 0x0017, data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5],
							data[offset + 6], data[offset + 7], data[offset + 8], data[offset + 9], data[offset + 10],
							data[offset + 11], data[offset + 12], data[offset + 13], data[offset + 14],
							data[offset + 15], data[offset + 16], data[offset + 17], data[offset + 18] },
					null, null);
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistAirControl = 0;
	}

	@Override
	public void out() {

	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback iCallback, int what, int unCallbackWhat) throws RemoteException {

	}
}
