/*
 * Polls a receive ring buffer held in CanbusTypeFYTA statics. It finds framed packets, checks each
 * checksum, copies type, length and payload into UartTempBuffer, and advances the read pointer.
 * When the bus is enabled, onInit initialises the reader and posts pollTask, which calls onPoll.
 * The other hooks are empty.
 */
package app.canbus;

import module.canbus.analysis.CanbusTypeFYTA;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class FrameReaderModule extends BaseModule {
    /**
     * Forwards to onPoll. It is posted in onInit only when the bus is enabled.
     */
    public Runnable pollTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            FrameReaderModule.this.onPoll();
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        if (CanBusState.isEnabled()) {
            CanbusTypeFYTA.init();
            CanbusKeys.postTask(this.pollTask);
        }
    }

    @Override // app.canbus.BaseModule
    public void onPoll() {
        // Number of buffered bytes. Nothing is consumed until at least eight are available; '\b'
        // is char 8.
        char available = (char) CanbusTypeFYTA.UartRecNumRead();
        if (available >= '\b') {
            // Frame: '.' (46), type, payload length, payload, then the inverted low byte of type + length + payload
            if (CanbusTypeFYTA.UartRecPosNRead(0) == 46) {
                char type = (char) CanbusTypeFYTA.UartRecPosNRead(1);
                char length = (char) CanbusTypeFYTA.UartRecPosNRead(2);
                // A whole frame needs length + 4 bytes. If fewer are buffered, the pointer stays
                // put so a later poll can retry.
                if (length + 4 <= available) {
                    // The sum is seeded with type + length, and UartTempLeng receives that seed
                    // rather than the length alone.
                    int checksum = length + type;
                    CanbusTypeFYTA.UartTempLeng = checksum;
                    char index;
                    // The payload lands at offset 2 onward. The loop leaves index = length, so
                    // index + 3 points at the checksum byte.
                    for (index = 0; index < length; index++) {
                        CanbusTypeFYTA.UartTempBuffer[index + 2] = CanbusTypeFYTA.UartRecPosNRead(index + 3);
                        checksum += CanbusTypeFYTA.UartTempBuffer[index + 2];
                    }
                    // Only the low 8 bits are compared, so the sign of the summed bytes does not
                    // matter. Example: type 0x20, length 1 and payload 0x05 sum to 0x26, so the
                    // checksum byte must be 0xD9.
                    if ((char) ((checksum ^ 255) & 255) == (CanbusTypeFYTA.UartRecPosNRead(index + 3) & 255)) {
                        CanbusTypeFYTA.UartTempBuffer[0] = (byte) type;
                        CanbusTypeFYTA.UartTempBuffer[1] = (byte) length;
                        // On a match, the whole frame is skipped and the pointer wraps modulo the
                        // buffer size.
                        CanbusTypeFYTA.UartReceivePointerStart = (char) ((CanbusTypeFYTA.UartReceivePointerStart + length + 4) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);
                    } else {
                        // On a mismatch, only the marker byte is dropped, so the search
                        // resynchronises from the next byte.
                        CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    }
                }
            } else {
                // A byte at the head that is not the marker is dropped, one byte per poll.
                CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int address, int size) {
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback cb, int module, int mask) {
    }
}
