/*
 * Collects incoming byte chunks in a 1024-byte buffer and extracts 8-byte frames that carry the
 * header and additive check described below. Each valid frame goes to CanBusState.frameSink
 * without its check byte. After each scan the unscanned bytes move to the front, so a frame split
 * across chunks is matched once the rest arrives. send builds outgoing frames with their own
 * header and checksum.
 */
package app.canbus2;

import app.canbus.CanBusState;
import core.AppContext;
import app.util.HexFormatter;

public class LongFrameDecoder extends CanBusHandler {
    public final byte[] buffer = new byte[1024];
    public int length = 0;
    public int scanIndex = 0;
    public int frameEnd = 0;

    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
        if (data == null || data.length <= 0) {
            return;
        }
        // If the chunk would overflow the buffer, everything buffered is dropped and the chunk
        // starts a fresh buffer.
        if (length + data.length > 1024) {
            length = 0;
            scanIndex = 0;
            frameEnd = 0;
        }
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
        if (length < 8) {
            return;
        }
        // Frames start with 0xFA 0xF0; byte 7 is 255 minus the sum of bytes 2..6
        int start;
        while (true) {
            start = scanIndex;
            // Stopping one byte before the end keeps the start+1 header test in bounds.
            if (start >= length - 1) {
                break;
            }
            if (buffer[start] == -6 && buffer[start + 1] == -16) {
                frameEnd = start + 7;
                // An incomplete frame ends the scan, and its header is kept for a retry when more
                // data arrives.
                if (frameEnd >= length) {
                    frameEnd -= start;
                    break;
                }
                // Checksum example: bytes 2 to 6 of 1, 2, 3, 4 and 5 sum to 15, so byte 7 must be
                // 240.
                int sum = buffer[start + 2] & 255;
                for (int i = 3; i < frameEnd - start; i++) {
                    sum += buffer[start + i];
                }
                if (((255 - sum) & 255) == (buffer[start + 7] & 255)) {
                    // The sink receives 7 bytes, from the header through byte 6.
                    CanBusState.frameSink.onFrame(buffer, start, frameEnd - start);
                    scanIndex = frameEnd;
                } else {
                    scanIndex = start + 1;
                }
                frameEnd = 0;
            }
            scanIndex++;
        }
        // Moves the unscanned tail to index 0, then stores the hex text of eight buffer bytes from
        // scanIndex in the settings store.
        if (start != 0) {
            length -= start;
            if (length != 0) {
                byte[] bArr = buffer;
                System.arraycopy(bArr, start, bArr, 0, length);
                AppContext.getSettingsStore().save(HexFormatter.toHexString(buffer, scanIndex, 8));
            }
            scanIndex = 0;
        }
    }

    @Override
    public void send(int... values) {
        // The output frame is two fixed lead values, then values[1] onward, then a checksum;
        // values[0] is not sent. Example: {0,1,2} sums to 3, the low byte of ~3 is 252, adding 255
        // gives 507, and the byte cast makes it -5, so the frame is {233,85,1,2,-5}.
        int[] frame = new int[values.length + 2];
        frame[0] = 233;
        frame[1] = 85;
        int pos = 2;
        int src = 1;
        while (true) {
            if (pos >= frame.length - 1) {
                break;
            } else if (src >= values.length) {
                break;
            } else {
                frame[pos] = values[src];
                pos++;
                src++;
            }
        }
        int sum = 0;
        for (int i = 1; i < values.length; i++) {
            sum += values[i];
        }
        frame[frame.length - 1] = (byte) (((~sum) & 255) + (((~sum) >> 8) & 255));
        CanBusHandler.sendFrame(frame);
    }
}
