/*
 * Reassembles frames headed by the byte pair 0xff 0x55 from arbitrary input chunks and hands each
 * one whose checksum matches to the base module's parseFrame. Chunks are appended to a 1024-byte
 * buffer and scanned, and the unconsumed tail is shifted to the front so a frame split across
 * calls completes on a later call.
 */
package app.canbus2;

import app.canbus.CanBusState;

public class FixedHeaderFrameParser extends CanBusHandler {
    public final byte[] buffer = new byte[1024];
    public int length = 0;
    public int start = 0;
    public int frameEnd = 0;

    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
        int i, j;
        byte sum;
        if ((data == null) || (data.length <= 0)) return;

        /* clear buffer */
        if ((length + data.length) > buffer.length) {
            length = 0;
            start = 0;
            frameEnd = 0;
        }

        /* copy to buffer */
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;

        // Nonzero frameEnd means the last call stopped on an incomplete frame whose header now
        // sits at index 0, so frameEnd is its checksum index counted from 0.
        if (frameEnd != 0) {
            if (frameEnd >= length) return;

            /* calculate checksum */
            sum = (byte) 0;
            for (i = 0; i < frameEnd; i++) sum = (byte) (sum + buffer[i]);

            // The checksum is the two's complement of the sum of all preceding frame bytes, header
            // included, so the whole frame sums to 0 mod 256.
            if ((byte) ((256 - sum) & 0xff) == buffer[frameEnd]) {
                CanBusState.baseModule.parseFrame(buffer, 2, (buffer[4] & 0xff) + 3);
                start = frameEnd + 1;
            } else {
                start = 2;
            }

            frameEnd = 0;
        }

        /* parse frame */
        for (; start < (length - 4); start++) {
            /* check header */
            if ((buffer[start] == (byte) 0xff) && (buffer[start + 1] == (byte) 0x55)) {
                if (frameEnd > 512) {
                    frameEnd = 0;
                    continue;
                }
                /* get frame end for potency frame */
                frameEnd = (buffer[start + 4] & 0xff) + start + 5;

                /* check frame end */
                if (frameEnd >= length) {
                    frameEnd -= start;
                    break;
                }

                /* calculate checksum */
                for (sum = buffer[start], j = start + 1; j < frameEnd; j++) sum += buffer[j];

                /* check sum */
                if ((byte) ((256 - sum) & 0xff) == buffer[frameEnd]) {
                    CanBusState.baseModule.parseFrame(buffer, start + 2, (buffer[start + 4] & 0xff) + 3);
                    start = frameEnd;
                } else {
                    start++;
                }

                frameEnd = 0;
            }
        }

        /* update buffer */
        if (start != 0) {
            // When no header was found the loop leaves start four short of length, so the last
            // four bytes, which may begin a split header, are kept.
            length -= start;
            if (length > 0) System.arraycopy(buffer, start, buffer, 0, length);
            start = 0;
        }
    }

    @Override
    public void send(int... data) {
    }
}
