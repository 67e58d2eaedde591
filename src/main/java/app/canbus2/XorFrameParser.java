/*
 * Reassembles frames headed by 0x08 from arbitrary input chunks, passes each one whose XOR
 * checksum matches to the base module's parseFrame, and sends caller bytes behind a 0xe9 prefix.
 * Incoming bytes build up in a 1024-byte buffer; a frame cut off at the end of a chunk is checked
 * on the next call, and whatever the scan did not consume is shifted to the front.
 */
package app.canbus2;

import app.canbus.CanBusState;
import app.core.SystemServices;
import app.util.HexFormatter;
import util.log.LogType;

public class XorFrameParser extends CanBusHandler {
    public final byte[] buffer = new byte[1024];
    public int length = 0;
    public int start = 0;
    public int frameEnd = 0;

    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
        int i, j;
        byte xorSum;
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

        // Completes a frame the last call left partial; its header is now at index 0 and frameEnd
        // is its checksum index.
        if (frameEnd != 0) {
            if (frameEnd >= length) return;

            /* calculate checksum */
            xorSum = buffer[0];
            for (i = 1; i < frameEnd; i++) xorSum = (byte) (xorSum ^ buffer[i]);

            if ((byte) (xorSum & 0xff) == buffer[frameEnd]) {
                CanBusState.baseModule.parseFrame(buffer, 0, frameEnd);
                start = frameEnd + 1;
            } else {
                start = 1;
            }

            frameEnd = 0;
        }

        /* parse frame */
        for (; start < (length - 2); start++) {
            /* check header */
            if (buffer[start] == (byte) 0x08) {

                // data length check
                byte frameLength = buffer[start + 1];
                frameEnd = frameLength & 0xff;
                if (frameEnd > 512) {
                    frameEnd = 0;
                    continue;
                }
                /* get frame end for potency frame */
                byte header = buffer[start];
                // Byte start+1 holds the length; e.g. 2 gives frameEnd = start+4, the checksum
                // there being the XOR of bytes start..start+3, header included.
                frameEnd = frameEnd + start + 2;

                /* check frame end */
                if (frameEnd >= length) {
                    frameEnd -= start;
                    break;
                }

                /* calculate checksum */
                xorSum = header;
                for (j = start + 1; j < frameEnd; j++) xorSum = (byte) (xorSum ^ buffer[j]);

                // Each header found traces its checksum index, the computed checksum and the
                // received byte at CANBUS level.
                SystemServices.getLogger().t(LogType.CANBUS, "re---->111111:mChecksumIndex ==   " + frameEnd);
                SystemServices.getLogger().t(LogType.CANBUS, "re---->111111:checksum ==   " + xorSum);
                SystemServices.getLogger().t(LogType.CANBUS, "re---->1111111:this.DATA_MISC[mChecksumIndex] ==   " + buffer[frameEnd]);

                /* check sum */
                if ((byte) (xorSum & 0xff) == buffer[frameEnd]) {
                    // parseFrame gets the header through the last byte before the checksum,
                    // frameEnd - start bytes.
                    CanBusState.baseModule.parseFrame(buffer, start, frameEnd - start);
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
            if (length != 0) System.arraycopy(buffer, start, buffer, 0, length);
            start = 0;
        }
    }

    @Override
    public void send(int... data) {

        // All of data follows the 0xe9 prefix unchanged; no checksum is added.
        int[] b = new int[data.length + 1];

        b[0] = 0xe9;

        for (int i = 1; i < b.length; i++) {
            b[i] = data[i - 1];
        }

        sendFrame(b);

        SystemServices.getLogger().t(LogType.CANBUS, "WR---->: " + HexFormatter.formatIntArray(b,1,b.length-1));

    }
}
