/*
 * Collects incoming chunks in a 1024-byte buffer and extracts 5-byte frames with the header and
 * XOR check described below, passing the first four bytes of each to CanBusState.frameSink. When a
 * header arrives without its check byte, frameEnd keeps the frame's relative end and the buffer
 * shifts so that the header sits at index 0. The next call finishes that frame before scanning
 * again. send builds outgoing frames the same way as LongFrameDecoder.send.
 */
package app.canbus2;

import app.canbus.CanBusState;

public class ShortFrameDecoder extends CanBusHandler {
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
        // Overflow drops all buffered bytes, including any pending frame.
        if (length + data.length > 1024) {
            length = 0;
            scanIndex = 0;
            frameEnd = 0;
        }
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
        // A frame whose header came with an earlier chunk is completed first
        if (frameEnd != 0) {
            // Waits until the check byte at frameEnd has arrived, e.g. at least 5 bytes for a
            // frameEnd of 4.
            if (frameEnd >= length) {
                return;
            }
            // The pending frame starts at index 0, because the buffer was shifted when its header
            // arrived. Bytes 0 to frameEnd-1 are XORed and compared with the byte at frameEnd.
            byte sum = buffer[0];
            for (int i = 1; i < frameEnd; i++) {
                sum ^= buffer[i];
            }
            if ((sum & 255) == (buffer[frameEnd] & 255)) {
                CanBusState.frameSink.onFrame(buffer, 0, frameEnd);
                // Scanning resumes after the check byte, or one byte past the old header when the
                // check fails.
                scanIndex = frameEnd + 1;
            } else {
                scanIndex = 1;
            }
            frameEnd = 0;
        }
        // Frames start with 0xBB 0x55; byte 4 is the XOR of bytes 0..3
        int limit = length - 2;
        int start;
        while (true) {
            start = scanIndex;
            if (start >= limit) {
                break;
            }
            if (buffer[start] == -69 && buffer[start + 1] == 85) {
                int end = start + 4;
                frameEnd = end;
                // Stores the relative end, 4, for the pending-frame step above.
                if (end >= length) {
                    frameEnd = end - start;
                    break;
                }
                // Example: 0xBB 0x55 0x01 0x02 XOR to 0xED, so byte 4 must be 0xED.
                if ((((buffer[start] ^ 0) ^ buffer[start + 1] ^ buffer[start + 2] ^ buffer[start + 3]) & 255) == (buffer[start + 4] & 255)) {
                    CanBusState.frameSink.onFrame(buffer, start, end - start);
                    scanIndex = frameEnd;
                } else {
                    scanIndex = start + 1;
                }
                frameEnd = 0;
            }
            scanIndex++;
        }
        // Moves the unscanned tail, including any pending header, to index 0, which the
        // pending-frame step relies on.
        if (start != 0) {
            length -= start;
            if (length != 0) {
                byte[] bArr = buffer;
                System.arraycopy(bArr, start, bArr, 0, length);
            }
            scanIndex = 0;
        }
    }

    @Override
    public void send(int... values) {
        // Same framing as LongFrameDecoder.send: values[0] is left out, two lead values come
        // first, and the inverted-sum checksum comes last.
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
