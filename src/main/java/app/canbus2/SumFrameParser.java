/*
 * Reassembles frames headed by 0x10 0x01 from arbitrary input chunks, passes each one whose
 * checksum matches to the base module's parseFrame, and builds fixed-size outgoing frames.
 * handleCanData keeps a 1024-byte buffer, first completes a frame left unfinished by the previous
 * call, then scans for headers and shifts the unconsumed tail to the front.
 */
package app.canbus2;

import app.canbus.CanBusState;

public class SumFrameParser extends CanBusHandler {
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

        if (frameEnd != 0) {
            if (frameEnd >= length) return;

            /* calculate checksum */
            sum = buffer[2];
            for (i = 3; i < frameEnd; i++) sum = (byte) (sum + buffer[i]);

            // The checksum is the sum of the length byte and every byte up to the checksum, minus
            // one, kept to eight bits.
            if ((byte) ((sum - 1) & 0xff) == buffer[frameEnd]) {
                CanBusState.baseModule.parseFrame(buffer, 2, (buffer[2] & 0xff) + 2);
                start = frameEnd + 1;
            } else {
                start = 2;
            }

            frameEnd = 0;
        }

        /* parse frame */
        for (; start < (length - 3); start++) {
            /* check header */
            if ((buffer[start] == (byte) 0x10) && (buffer[start + 1] == (byte) 0x01)) {
                if (frameEnd > 512) {
                    frameEnd = 0;
                    continue;
                }
                /* get frame end for potency frame */
                frameEnd = (buffer[start + 2] & 0xff) + start + 4;

                /* check frame end */
                if (frameEnd >= length) {
                    frameEnd -= start;
                    break;
                }

                /* calculate checksum */
                for (sum = buffer[start + 2], j = start + 3; j < frameEnd; j++)
                    sum += buffer[j];

                /* check sum */
                if ((byte) (--sum & 0xff) == buffer[frameEnd]) {
                    CanBusState.baseModule.parseFrame(buffer, start + 2, (buffer[start + 2] & 0xff) + 2);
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
        // Needs at least four elements: data[1..3] go to b[3..5], a sum of b[1..5] fills b[6] low
        // and b[7] high, and 0x2a ends at b[8]; e.g. {x,1,2,3} sums to 0x17, so b[6]=0x17 and
        // b[7]=0.
        int[] b = new int[data.length + 5];
        int checksum = 0;

        b[0] = 0xe9;
        b[1] = 0x10;
        b[2] = 0x01;

        for (int i = 0; i <= 2; i++) {
            b[i + 3] = data[i + 1];
        }

        for (int i = 1; i < 6; i++) {
            checksum += b[i];
        }

        b[6] = checksum & 0xff;
        b[7] = (checksum >> 8) & 0xff;
        b[8] = 0x2a;

        sendFrame(b);
    }
}
