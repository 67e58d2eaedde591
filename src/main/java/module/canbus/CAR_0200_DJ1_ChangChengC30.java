/*
 * Decodes two frame types, chosen by the byte at data[offset + 1]. One is a version string passed
 * to HandlerCanbus.canbusVer; the other is a status frame whose bits become numbered HandlerCanbus
 * values. in() sets CANBUS_INFO flags, and register() replays current values.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class CAR_0200_DJ1_ChangChengC30 extends CanbusBase {

	public static final int U_CNT_MAX = 98;

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch (data[offset + 1]) {
		// The byte cast is needed because data is signed, so 0xF0 reads as -16.
		case (byte) 0xF0:
			HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
			break;
		case 0x76:
			byte data0 = data[offset + 2];
			byte data1 = data[offset + 3];
			byte data2 = data[offset + 4];
			byte data4 = data[offset + 6];
			HandlerCanbus.update(10, new int[] {data0 >> 6 & 1});
			// Bits 5 and 4 of the first byte together, giving 0 to 3.
			HandlerCanbus.update(12, new int[] {data0 >> 4 & 3});
			HandlerCanbus.update(16, new int[] {data1 >> 7 & 1});
			HandlerCanbus.update(11, new int[] {data1 >> 6 & 1});
			HandlerCanbus.update(27, new int[] {data2 & 0xff});
			HandlerCanbus.update(65, new int[] {data4 >> 7 & 1});
			HandlerCanbus.update(20, new int[] {data4 >> 6 & 1});
			HandlerCanbus.update(19, new int[] {data4 >> 5 & 1});
			HandlerCanbus.update(18, new int[] {data4 >> 4 & 1});
			// Low nibble, not clamped: a byte of 0x93 gives 65=1, 20=0, 19=0, 18=1 and 21=3.
			HandlerCanbus.update(21, new int[] {data4 >> 0 & 0xf});
			break;
		default:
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
		// Only codes 0..97 replay their current DataCanbus value.
		if ((what >= 0) && (what < U_CNT_MAX)) {
			ModuleCallbackList.update(cb, what, new int[] {DataCanbus.DATA[what]});
		}
	}

}
