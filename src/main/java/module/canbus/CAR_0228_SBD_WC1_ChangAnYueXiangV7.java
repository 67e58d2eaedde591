/*
 * Decodes incoming frames by the command byte at offset 1 and pushes single bits or nibbles into
 * numbered slots through HandlerCanbus.update. register sends a newly registered callback the
 * current DataCanbus.DATA value for its key. in, out and cmd do nothing, and get returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class CAR_0228_SBD_WC1_ChangAnYueXiangV7 extends CanbusBase {

	/**
	 * Upper bound for keys accepted by register: only keys 0 to 97 are answered.
	 */
	public static final int U_CNT_MAX =98;
	@Override
	public void in() {

	}

	@Override
	public void out() {

	}

	@Override
	public void onHandle(final byte[] canbusdata, final int start, final int length){
		// The command byte sits one past start; frames with any other command value are ignored.
		switch (canbusdata[1 + start]) {
		case 0x73:
			// The shift and mask keep only bit 6, so the slot gets 0 or 1, for example 0x40 gives
			// 1. The mask also drops sign extension from the signed byte.
			HandlerCanbus.update(10, new int[] {(canbusdata[2 + start] >> 6)&1});
			HandlerCanbus.update(11, new int[] {(canbusdata[3 + start]>> 6)&1});
			HandlerCanbus.update(20, new int[] {(canbusdata[6 + start]>> 6)&1});
			HandlerCanbus.update(19, new int[] {(canbusdata[6 + start]>> 5)&1});
			HandlerCanbus.update(18, new int[] {(canbusdata[6 + start]>> 4)&1});
			// Low nibble of byte 6, a value from 0 to 15.
			HandlerCanbus.update(21, new int[] {(canbusdata[6 + start]&0xf)});
			
			HandlerCanbus.update(24, new int[] {(canbusdata[7 + start]>> 6)&1});
			HandlerCanbus.update(23, new int[] {(canbusdata[7 + start]>> 5)&1});
			HandlerCanbus.update(22, new int[] {(canbusdata[7 + start]>> 4)&1});
			HandlerCanbus.update(25, new int[] {(canbusdata[7 + start]&0xf)});
			break;
		case 0x11:
			// Bits 7 and 6 swap their targets when the driver sits on the right
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] {(canbusdata[11 + start]>> 7)&1});
				HandlerCanbus.update(2, new int[] {(canbusdata[11 + start]>> 6)&1});
			}else {
				HandlerCanbus.update(2, new int[] {(canbusdata[11 + start]>> 7)&1});
				HandlerCanbus.update(1, new int[] {(canbusdata[11 + start]>> 6)&1});
			}
			HandlerCanbus.update(3, new int[] {(canbusdata[11 + start]>> 5)&1});
			HandlerCanbus.update(4, new int[] {(canbusdata[11 + start]>> 4)&1});
			HandlerCanbus.update(5, new int[] {(canbusdata[11 + start]>> 3)&1});
			HandlerCanbus.update(0, new int[] {(canbusdata[11 + start]>> 2)&1});
			// Bytes 6 and 7 are masked to unsigned 0 to 255 before being passed on together with
			// the constant 0x86.
			HandlerCanbus.HandguijNew8(0xFF&canbusdata[6+start], 0xFF&canbusdata[7+start], 0x86);
			break;
		}
	}

	@Override
	public void cmd(final int cmdCode, final int[] ints, final float[] floats, final String[] strings)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(final int cmdCode, final int[] ints, final float[] floats, final String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(final IModuleCallback imc, final int key, final int time) throws RemoteException {
		// The range check keeps the DataCanbus.DATA lookup inside U_CNT_MAX; other keys get no
		// reply.
		if ((key >= 0 ) && (key < U_CNT_MAX) ) {
			ModuleCallbackList.update(imc, key, new int[] {DataCanbus.DATA[key]});
		}
	}
}
