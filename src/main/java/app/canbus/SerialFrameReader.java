package app.canbus;

import module.canbus.analysis.CanbusTypeFYTA;
import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;

/**
 * Reads frames of the form {@code [0xAA] [type] [len] [payload...] [checksum]} from
 * {@code RingBuffer} and decodes them.
 *
 * <ul>
 *   <li>{@code refreshTask} is registered via {@code CanbusKeys.addTask(refreshTask)} and
 *       calls {@code onPoll()}.</li>
 *
 *   <li>{@code parseFrame()} gets the frame as {@code [0]=type} {@code [1]=len}
 *       {@code [2..]=payload}.</li>
 *
 *   <li>Nothing is registered when {@code CanBusState.isEnabled()} is false.</li>
 * </ul>
 */
public class SerialFrameReader extends BaseModule {

	/**
	 * Runnable that calls {@code onPoll()}.
	 */
	public Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			SerialFrameReader.this.onPoll();
		}
	};

	@Override
	public void onInit()
	{
		// RingBuffer is cleared before polling starts, so bytes buffered earlier are not parsed.
		if (CanBusState.isEnabled()) {
			CanbusTypeFYTA.init();
			CanbusKeys.addTask(this.refreshTask);
		}
	}

	/**
	 * Decodes one frame.
	 *
	 * <ul>
	 *   <li>{@code type==1}: passes byte 2 to {@code sendSteerAngleSigned8}.</li>
	 *
	 *   <li>{@code type==2}: takes nibbles from bytes 2..4, maps them with
	 *       {@code mapLevelA}/{@code mapLevelB} and sets the eight radar levels.</li>
	 * </ul>
	 *
	 * @param data the frame
	 * @param start index of the type byte
	 * @param length number of bytes starting at {@code start}
	 */
	@Override
	public void parseFrame(byte[] data, int start, int length) {
	switch (data[start]) {
	case 1:  CanbusFactory.sendSteerAngleSigned8(data[(start + 2)], false, 35);
		break;
	case 2:
		if (CanBusState.isEnabled()) {
			int floor = data[(start + 2)];
			// For a byte with bit 7 set, floor >> 4 is negative after sign extension. Such nibbles
			// (8..15) map to 10 either way, so the result is the same.
			HandlerMain.radarRl(mapLevelA(floor >> 4));
			HandlerMain.radarRml(mapLevelB(floor & 0xF));
			int lid = data[(start + 3)];
			HandlerMain.radarRmr(mapLevelB(lid >> 4));
			HandlerMain.radarRr(mapLevelA(lid & 0xF));
			int tray = data[(start + 4)];
			// The two left front sensors share the high nibble, and the two right front sensors
			// share the low nibble.
			HandlerMain.radarFl(mapLevelA(tray >> 4));
			HandlerMain.radarFml(mapLevelA(tray >> 4));
			HandlerMain.radarFmr(mapLevelA(tray & 0xF));
			HandlerMain.radarFr(mapLevelA(tray & 0xF));
		}
	}
}

	/**
	 * Looks for one frame at the read position of the ring buffer.
	 *
	 * <ul>
	 *   <li>Needs at least 5 bytes.</li>
	 *
	 *   <li>Byte 0 must be 0xAA, byte 1 is the type, byte 2 the length.</li>
	 *
	 *   <li>The checksum is the inverted low byte of the sum of type, length and payload.</li>
	 *
	 *   <li>If it matches, the frame is copied to {@code RingBuffer.copy}, passed to
	 *       {@code parseFrame(...)} and the read position moves past it.</li>
	 *
	 *   <li>Otherwise, or without the 0xAA header, the read position moves by 1.</li>
	 * </ul>
	 */
	@Override
	public void onPoll() {
		int av = CanbusTypeFYTA.UartRecNumRead();
		if (av < 5) {
			return;
		}
		if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xFF) == 170) {
			byte type = CanbusTypeFYTA.UartRecPosNRead(1);
			byte len = CanbusTypeFYTA.UartRecPosNRead(2);
			// While the declared frame is not fully buffered, nothing moves, and the next poll
			// retries with more bytes.
			if (len + 3 <= av) {
				// Bytes are summed as signed values, and only the low 8 bits are kept, so the
				// result matches the unsigned sum. For type 1, len 2 and payload 0x10 the sum is
				// 19, and ~19 & 0xFF is 0xEC.
				int chk = len + type;
				CanbusTypeFYTA.UartTempLeng = chk;
				int i;
				// len counts the payload plus the checksum byte. len - 1 payload bytes go to
				// copy[2..], and the checksum is read at offset len + 2.
				for (i = 0; i < len - 1; i++) {
					CanbusTypeFYTA.UartTempBuffer[(i + 2)] = CanbusTypeFYTA.UartRecPosNRead(i + 3);
					chk += CanbusTypeFYTA.UartTempBuffer[(i + 2)];
				}
				i += 3;
				if ((~chk & 0xFF) == (CanbusTypeFYTA.UartRecPosNRead(i) & 0xFF)) {
					CanbusTypeFYTA.UartTempBuffer[0] = type;
					CanbusTypeFYTA.UartTempBuffer[1] = len;
					// parseFrame receives type, len and the payload, len + 1 bytes from index 0.
					parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, len + 1);
					CanbusTypeFYTA.UartReceivePointerStart = ((CanbusTypeFYTA.UartReceivePointerStart + len + 2) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);
				} else {
					CanbusTypeFYTA.UartReceivePointerStart = (++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);
				}
			}
		} else {
			// Moving by one byte lets the next poll look for a header there. The modulo wraps the
			// index at capacity.
			CanbusTypeFYTA.UartReceivePointerStart = (++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);
		}
	}

	/**
	 * Maps a nibble to a level: 1 → 0, 2 → 8, anything else → 10.
	 *
	 * @param nibble raw value
	 * @return 0, 8, or 10
	 */
	public static int mapLevelA(int nibble)
	{
		int result = 10;
		switch (nibble) {
		case 1:
			result = 0;
			break;
		case 2:
			result = 8;
			break;
		}
		return result;
	}

	/**
	 * Maps a nibble to a level: 1 → 0, 2 → 4, 3 → 8, anything else → 10.
	 *
	 * @param nibble raw value
	 * @return 0, 4, 8, or 10
	 */
	public static int mapLevelB(int nibble)
	{
		int result = 10;
		switch (nibble) {
		case 1:
			result = 0;
			break;
		case 2:
			result = 4;
			break;
		case 3:
			result = 8;
			break;
		}
		return result;
	}

	@Override
	public ModuleObject get(int indexQuery, int[] ints, float[] floats, String[] strings) {
		return null;
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) { }

	@Override
	public void onRelease() { }

	@Override
	public void register(IModuleCallback callback, int index, int update) { }

}
