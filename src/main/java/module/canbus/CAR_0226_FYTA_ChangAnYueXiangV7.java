/*
 * Turns framed serial bytes into a level and a pattern of flag slots. in() sets the air flag and,
 * when analysis by server is on, resets CanbusTypeFYTA and adds a 100 ms tick. The tick runs
 * onHandleAnalysis, which takes one checked 12-byte frame with header 0x00 0x55 from the shared
 * static ring and passes its payload through UartTempBuffer to onHandle. onHandle acts only on
 * type 0xc1, and register replays slots below 98.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0226_FYTA_ChangAnYueXiangV7 extends CanbusBase {
	public static final int U_CNT_MAX = 98;

	/**
	 * Added to the 100 ms tick in in(); each run consumes at most one frame.
	 */
	private Runnable mDaraPross = new Runnable() {
		public void run() {
			onHandleAnalysis();
		}
	};

	@Override
	public void onHandle(byte[] data, int off, int len) {
		// Index 0 holds the length byte, so the type is at off+1, masked to unsigned to match
		// 0xc1.
		switch (data[off + 1]&0xff) {

		case 0xc1:
			// Multiples of 8 from 0x08 to 0x40 map to levels 1..8 (value/8); e.g. 0x18 gives 3.
			// Any other value leaves slot 21 unchanged.
			switch(data[off + 2]&0xff){

				case 0x08:
					HandlerCanbus.update(21, new int[]{1});
					break;

				case 0x10:
					HandlerCanbus.update(21, new int[]{2});
					break;

				case 0x18:
					HandlerCanbus.update(21, new int[]{3});
					break;

				case 0x20:
					HandlerCanbus.update(21, new int[]{4});
					break;

				case 0x28:
					HandlerCanbus.update(21, new int[]{5});
					break;

				case 0x30:
					HandlerCanbus.update(21, new int[]{6});
					break;

				case 0x38:
					HandlerCanbus.update(21, new int[]{7});
					break;

				case 0x40:
					HandlerCanbus.update(21, new int[]{8});
					break;
			}

			// Byte 4 values 1 to 5 set slots 18, 20 and 65 as a set, and other values change none
			// of them; e.g. 4 publishes 0, 1, 1.
			switch(data[off + 4]&0xff){

				case 0x01:
					HandlerCanbus.update(18, new int[]{1});
					HandlerCanbus.update(20, new int[]{0});
					HandlerCanbus.update(65, new int[]{0});
					break;

				case 0x02:
					HandlerCanbus.update(18, new int[]{1});
					HandlerCanbus.update(20, new int[]{1});
					HandlerCanbus.update(65, new int[]{0});
					break;

				case 0x03:
					HandlerCanbus.update(18, new int[]{0});
					HandlerCanbus.update(20, new int[]{1});
					HandlerCanbus.update(65, new int[]{0});
					break;

				case 0x04:
					HandlerCanbus.update(18, new int[]{0});
					HandlerCanbus.update(20, new int[]{1});
					HandlerCanbus.update(65, new int[]{1});
					break;

				case 0x05:
					HandlerCanbus.update(18, new int[]{0});
					HandlerCanbus.update(20, new int[]{0});
					HandlerCanbus.update(65, new int[]{1});
					break;
			}
			break;
		}
	}

	@Override
	public void onHandleAnalysis() {
		// Two header bytes, nine payload bytes and one checksum byte must be unread.
		if (CanbusTypeFYTA.UartRecNumRead() < 12) {
			return;
		}
		// On a bad header the pointer moves on one byte, with wrap, and the next tick tries again
		// from there.
		if ((CanbusTypeFYTA.UartRecPosNRead(0) != 0)
				|| (CanbusTypeFYTA.UartRecPosNRead(1) != 0x55)) {
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			return;
		}

		int i, sum = 0;
		for (i = 0; i < 9; i++) {
			sum += CanbusTypeFYTA.UartRecPosNRead(i + 2) & 0xFF;
		}
		// The nine unsigned payload bytes are summed, the sum's low and high bytes are added as
		// bytes, and the result is inverted. E.g. 0x1F4 gives 0xF5 and then 0x0A, which is
		// compared with position 11.
		byte Temp = (byte) ((byte) (sum & 0xFF) + (byte) (sum >> 8));
		Temp = (byte) ((byte) (Temp ^ 0xff) & 0xff);
		if (Temp != CanbusTypeFYTA.UartRecPosNRead(i + 2)) {
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			return;
		}

		// The payload goes to UartTempBuffer[1..9], and index 0 is set to 8.
		int leng;
		for (leng = 0; leng < 9; leng++) {
			CanbusTypeFYTA.UartTempBuffer[leng + 1] = CanbusTypeFYTA
					.UartRecPosNRead((leng + 2));
		}
		CanbusTypeFYTA.UartTempBuffer[0] = (byte) (leng - 1);
		// Moves past all 12 bytes of the frame and wraps at the ring size.
		CanbusTypeFYTA.UartReceivePointerStart += leng + 3;
		CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;

		onHandle(CanbusTypeFYTA.UartTempBuffer, 0, leng + 1);
	}

	@Override
	public void in() {
		// Only the air flag is set here; the other CANBUS_INFO fields are not touched.
		CANBUS_INFO.mExistAir = 1;
		if (DataCanbus.isAnalysisByServer()) {
			CanbusTypeFYTA.init();
			HandlerAnalysis.add100msTick(mDaraPross);
		}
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
					new int[] { DataCanbus.DATA[what] });
		}
	}

}
