/*
 * Sends screen touch positions to the MCU, scaled to 0 to 255 on each axis; incoming frames are
 * not decoded and nothing is published to callbacks.
 */
package module.canbus;

import android.os.RemoteException;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

public class CAR_0449_KQ_Toyota_Avm extends CanbusBase {

	@Override
	public void onHandle(byte[] data, int offset, int bLen) {
		switch (data[offset]) {
		default:
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null; 
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 1; 
	}

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		switch (what) {
		case 1029: {
			if (!intsOk(ints, 3)) {
				break;
			}
			// Integer scaling by screen size: on a screen 1024 wide, x = 512 gives 512 * 255 /
			// 1024 = 127.
			int x=(ints[1] * 255 / ObjApp.getWidth());
			int y=(ints[2] * 255 / ObjApp.getHeight());
			// Only an ints[0] of 0 is sent; any other value is dropped.
			if (ints[0] == 0) {
				 ToolkitDev.writeMcu(0xE3, 0x70, x & 0xFF,
						 y & 0xFF); 
			}
		}
		break;

		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int flag)
			throws RemoteException {

	}

	@Override
	public void out() {

	}

}
