/*
 * Turns framed serial bytes into vehicle status values and publishes them through HandlerCanbus.
 * When analysis by server is on, in() resets CanbusTypeFYTA and adds a 100 ms tick that calls
 * onHandleAnalysis. Each tick reads the shared static receive ring of CanbusTypeFYTA and looks for
 * a 12-byte frame that starts with 0x00 0x55 and has a good checksum. A valid frame's payload is
 * copied into the shared UartTempBuffer and passed to onHandle, which decodes type 0x06. register
 * sends a new callback the current DataCanbus.DATA value for its slot.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0213_FYTA_ChangChengC30 extends CanbusBase {
	/**
	 * Exclusive upper bound on the slot numbers that register will replay from DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 98;

	/**
	 * Added to the 100 ms tick in in(); each run tries to consume at most one frame from the ring.
	 */
	private Runnable mDaraPross = new Runnable() {
		public void run() {
			onHandleAnalysis();
		}
	};

	@Override
	public void onHandle(byte[] data, int off, int len) {
		// data[off] holds the length byte written by onHandleAnalysis, so the frame type is the
		// first payload byte at off+1.
		switch (data[off + 1]) {
		case 0x06:
			int state =  data[off + 3];
			// Bits 6..5 of byte 3. Only the value 2 publishes 0 to slot 12, and every other value
			// publishes 1; e.g. 0x40 gives 2 and so 0.
			state = (state  >> 5)&0x03;
			int IsTransportMode = state == 2 ? 0 : 1;
			HandlerCanbus.update(12, new int[]{IsTransportMode});	
			HandlerCanbus.update(16, new int[]{(data[off + 3] >> 4) & 1});
			HandlerCanbus.update(11, new int[]{(data[off + 3] >> 2) & 1});
			// The low nibble of byte 4 is capped at 7 before it goes to slot 27; e.g. 0x0C
			// publishes 7.
			int IsParkingSpace = data[off + 4]&0xf;
			if(IsParkingSpace < 0){
				IsParkingSpace = 0;
			}else if(IsParkingSpace > 7){
				IsParkingSpace = 7;
			}
			HandlerCanbus.update(27, new int[]{IsParkingSpace});
			// The high nibble minus one, held to 0..8. For example, 0x35 gives 2, 0x05 gives -1
			// and so 0, and 0xF0 gives 14 and so 8.
			int level = ((data[off + 5] >> 4) & 0xf) - 1;
			if (level < 0) {
				level = 0;
			} else if (level > 8) {
				level = 8;
			}
			HandlerCanbus.update(21, new int[] { level });
			// The low three bits choose a pattern for slots 18, 19 and 20; e.g. 2 sets 18 and 20.
			// The values 0 and 5 to 7 leave all three at 0, and 5 alone sets slot 65.
			int open = data[off+5]&7;
			int up_down_left_right = 0;
			int left_top = 0, right_top = 0;
			switch (open) {
			case 0x01:
				up_down_left_right = 1;
				break;
			case 0x02:
				up_down_left_right = 1;
				right_top = 1;
				break;
			case 0x03:
				right_top = 1;
				break;
			case 0x04:
				right_top = 1;
				left_top = 1;
				break;
			}
			HandlerCanbus.update(65, new int[] { open == 5 ? 1 : 0 });
			HandlerCanbus.update(19, new int[] { left_top });
			HandlerCanbus.update(18, new int[] { up_down_left_right });
			HandlerCanbus.update(20, new int[] { right_top });
			
			HandlerCanbus.update(13,new int[]{(data[off + 6] >> 2) & 1});

			break;
		}
	}

	@Override
	public void onHandleAnalysis() {
		// A frame needs 12 unread bytes: two header bytes, nine payload bytes and one checksum
		// byte.
		if (CanbusTypeFYTA.UartRecNumRead() < 12) {
			return;
		}
		// On a bad header the read pointer moves on one byte, wrapping at the ring size, so later
		// ticks search again one byte further on.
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
		// The checksum is the sum of the nine unsigned payload bytes, with its low and high bytes
		// added as bytes and the result inverted. For example, a sum of 0x1F4 gives 0xF4+0x01=0xF5
		// and then 0x0A. Because i is 9 here, the compare reads position 11.
		byte Temp = (byte) ((byte) (sum & 0xFF) + (byte) (sum >> 8));
		Temp = (byte) ((byte) (Temp ^ 0xff) & 0xff);
		if (Temp != CanbusTypeFYTA.UartRecPosNRead(i + 2)) {
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			return;
		}

		// Copies the payload into UartTempBuffer[1..9] and writes leng-1, which is 8, into index
		// 0.
		int leng;
		for (leng = 0; leng < 9; leng++) {
			CanbusTypeFYTA.UartTempBuffer[leng + 1] = CanbusTypeFYTA
					.UartRecPosNRead((leng + 2));
		}
		CanbusTypeFYTA.UartTempBuffer[0] = (byte) (leng - 1);
		// Consumes the whole 12-byte frame (9+3) and wraps the pointer.
		CanbusTypeFYTA.UartReceivePointerStart += leng + 3;
		CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;

		onHandle(CanbusTypeFYTA.UartTempBuffer, 0, leng + 1);
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;

		// Without server analysis only the flags above are set, and no tick is added.
		if (!DataCanbus.isAnalysisByServer()) {
			return;
		}

		CanbusTypeFYTA.init();
		HandlerAnalysis.add100msTick(mDaraPross);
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
		// A slot outside 0..97 is ignored and gets no reply.
		if ((what >= 0) && (what < U_CNT_MAX)) {
			ModuleCallbackList.update(callback, what,
					new int[] { DataCanbus.DATA[what] });
		}
	}

}
