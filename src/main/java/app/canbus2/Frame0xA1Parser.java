/*
 * Reassembles frames headed by 0xa1 from arbitrary input chunks, answers each valid frame through
 * SerialDeviceSetup, passes it to the base module's parseFrame, and builds outgoing 0xa1 frames.
 * Incoming bytes accumulate in a 1024-byte buffer; a frame cut short at the end of a call is
 * finished on the next call, and the unconsumed tail is shifted to the front each time.
 */
package app.canbus2;

import app.canbus.CanBusState;
import app.core.SystemServices;
import app.util.HexFormatter;
import protocol.SerialDeviceSetup;
import util.log.LogType;

public class Frame0xA1Parser extends CanBusHandler {
    public final byte[] buffer = new byte[1024];
    public int length = 0;
    public int start = 0;
    public int frameEnd = 0;

    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
        int j, sum;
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

        // Resumes a frame left incomplete by the last call; compaction placed its header at index
        // 0, so frameEnd counts from there, and start = frameEnd + 1 skips the byte after the
        // checksum.
        if (frameEnd != 0) {
            if (frameEnd >= length) return;

            /* calculate checksum */
            for (sum = buffer[1], j = 2; j < (frameEnd - 1); j++) sum += buffer[j];

            /* check sum */
            if ((byte) (sum & 0xff) == buffer[frameEnd - 1]) {
                sendParams(buffer[1], buffer[4]);
                CanBusState.baseModule.parseFrame(buffer, 1, frameEnd - 1);
                start = frameEnd + 1;
            } else {
                start = 1;
            }

            frameEnd = 0;
        }

        /* parse frame */
        for (; start < (length - 3); start++) {
            /* check header */
            if (buffer[start] == (byte) 0xa1) {
                frameEnd = buffer[start + 3] & 0xff;
                /* data length check */
                if (frameEnd > 512) {
                    frameEnd = 0;
                    continue;
                }
                /* get frame end */
                frameEnd = frameEnd + start + 1;

                /* check frame end */
                if (frameEnd >= length) {
                    frameEnd -= start;
                    break;
                }

                /* calculate checksum */
                for (sum = buffer[start + 1], j = start + 2; j < (frameEnd - 1); j++) sum += buffer[j];

                /* check sum */
                if ((byte) (sum & 0xff) == buffer[frameEnd - 1]) {
                    // sendParams reports the bytes at start+1 and start+4 before parsing;
                    // parseFrame gets the length-byte count of bytes from start+1, which ends with
                    // the checksum.
                    sendParams(buffer[start + 1], buffer[start + 4]);
                    CanBusState.baseModule.parseFrame(buffer, start + 1, frameEnd - start - 1);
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
        // Layout is 0xe9, 0xa1, data[1..], checksum, 0xaf; data[0] is dropped and the checksum is
        // the low byte of the sum of data[1..], e.g. {x,1,2,3} sends e9 a1 01 02 03 06 af.
        int[] b = new int[data.length + 3];
        b[0] = 0xe9;
        b[1] = 0xa1;

        for (int i = 2; i < (b.length - 2); i++) {
            b[i] = data[i - 1];
        }

        // Calculate Checksum
        b[b.length - 2] = 0x00;
        for (int j = 1; j < data.length; j++) {
            b[b.length - 2] += data[j];
        }
        b[b.length - 2] = b[b.length - 2] & 0xff;

        b[b.length - 1] = 0xaf;

        sendFrame(b);

        SystemServices.getLogger().t(LogType.CANBUS, "WR---->: " + HexFormatter.formatIntArray(b,1,b.length-1));
    }

    public void sendParams(byte main, byte sub) {
        SerialDeviceSetup.sendMcuData(0xe3, main, sub, 0x06, 1, 0);
    }

}
