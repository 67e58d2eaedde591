/*
 * Decodes only frame type 0x76, read at data[off+1], into bit flags and a 4-bit level in
 * HandlerCanbus slots. in() sets capability flags, cmd and get do nothing, and register replays
 * current values for slots below 98.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class CAR_0219_DJ_ChangAnYueXiangV7 extends CanbusBase {
	public static final int U_CNT_MAX = 98;

	@Override
	public void onHandle(byte[] data, int off, int len) {
		switch (data[off + 1]) {
		case 0x76:

			// Bit 6 of byte 2 goes to slot 10.
			int b0 = data[off+2];
			HandlerCanbus.update(10, new int[]{(b0>>6)&1});
			// From byte 6, bits 7, 4, 5 and 6 go to slots 65, 18, 19 and 20, and the raw low
			// nibble (0..15) goes to slot 21 without limits.
			int b1 = data[off+6];
			HandlerCanbus.update(65, new int[]{(b1>>7)&1});
			HandlerCanbus.update(18, new int[]{(b1>>4)&1});
			HandlerCanbus.update(19, new int[]{(b1>>5)&1});
			HandlerCanbus.update(20, new int[]{(b1>>6)&1});
			HandlerCanbus.update(21, new int[]{(b1>>0)&0xf});
			break;

		}
	}


	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}


	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
							String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int flg)
			throws RemoteException {
		// Slots outside 0..97 get no reply.
		if ((what >= 0) && (what < U_CNT_MAX)) {
			ModuleCallbackList.update(callback, what,
					new int[]{DataCanbus.DATA[what]});
		}
	}

}
