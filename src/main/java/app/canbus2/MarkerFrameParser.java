/*
 * Extracts fixed ten-byte frames that begin with 0x55 0x55 and end with 0xaa 0xaa from arbitrary
 * input chunks and passes each whole frame, markers included, to the base module's parseFrame.
 * Bytes collect in a 1024-byte buffer, a frame split across calls is finished on the next call,
 * and unconsumed bytes move to the front after each scan; no checksum is involved.
 */
package app.canbus2;

import app.canbus.CanBusState;

public class MarkerFrameParser extends CanBusHandler {
    public final byte[] buffer = new byte[1024];
    public int length = 0;
    public int start = 0;
    public int frameEnd = 0;

    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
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

        // Nonzero frameEnd is 9 after a call broke off on a partial frame, whose header compaction
        // moved to index 0.
        if (frameEnd != 0) {
            if (frameEnd >= length) return;

            /* check end markers -- 0xaa, 0xaa */
            if ((buffer[frameEnd -1] == (byte) 0xaa) && (buffer[frameEnd] == (byte) 0xaa)) {
                CanBusState.baseModule.parseFrame(buffer, 0, 10);
                start = frameEnd + 1;
            } else {
                start = 2;
            }

            frameEnd = 0;
        }

        /* parse frame */
        for (; start < (length - 3); start++) {
            /* check header */
            if ((buffer[start] == (byte) 0x55) && (buffer[start + 1] == (byte) 0x55)) {
                if (frameEnd > 512) {
                    frameEnd = 0;
                    continue;
                }
                /* get frame end for potency frame */
                frameEnd = start + 9;

                /* check frame end */
                if (frameEnd >= length) {
                    frameEnd -= start;
                    break;
                }

                /* check end */
                if ((buffer[frameEnd -1] == (byte) 0xaa) && (buffer[frameEnd] == (byte) 0xaa)) {
                    CanBusState.baseModule.parseFrame(buffer, start, 10);
                    start = frameEnd;
                } else {
                    start++;
                }

                frameEnd = 0;
            }
        }

        /* update buffer */
        if (start != 0) {
            length -= start;
            if (length > 0) System.arraycopy(buffer, start, buffer, 0, length);
            start = 0;
        }
    }

    @Override
    public void send(int... data) {
    }
}
