/*
 * Reassembles frames headed by 0x2e from arbitrary input chunks, acknowledges and dispatches each
 * one with a valid checksum, and builds outgoing frames. handleCanData appends to a 1024-byte
 * buffer, first finishes a frame left incomplete by the previous call, then scans for new headers
 * and shifts the unconsumed tail to the front; send wraps caller bytes with a prefix and checksum
 * and passes them to sendFrame.
 */
package app.canbus2;

import app.canbus.CanBusState;
import app.control2.CameraModeHelper;
import app.core.SystemServices;
import app.util.HexFormatter;
import util.log.LogType;

public class Frame0x2EParser extends CanBusHandler {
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

        // A nonzero frameEnd is the checksum index of a frame left incomplete by the last call,
        // counted from its header, which compaction moved to index 0.
        if (frameEnd != 0) {
            if (frameEnd >= length) return;

            /* calculate checksum */
            sum = (byte) 0;
            for (i = 1; i < frameEnd; i++) sum += buffer[i];

            // Valid frames get sendAck before parsing, and parseFrame receives the bytes between
            // header and checksum; the hex trace runs only when CameraModeHelper.isModeAtLeast(12)
            // holds.
            if ((byte) (~sum) == buffer[frameEnd]) {
                sendAck();
                if (CameraModeHelper.isModeAtLeast(12)) {
                    SystemServices.getLogger().t(LogType.CANBUS, HexFormatter.toHexString(buffer, 0, frameEnd + 1));
                }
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
            if (buffer[start] == (byte) 0x2e) {
                frameEnd = buffer[start + 3] & 0xff;
                if (frameEnd > 512) {
                    frameEnd = 0;
                    continue;
                }
                /* get frame end for potency frame */
                frameEnd = frameEnd + start + 4;

                /* check frame end */
                if (frameEnd >= length) {
                    frameEnd -= start;
                    break;
                }

                /* calculate checksum */
                sum = buffer[start + 1];
                for (j = start + 2; j < frameEnd; j++) sum += (buffer[j]);

                /* check sum */
                if ((byte) (~sum) == buffer[frameEnd]) {
                    sendAck();
                    if (CameraModeHelper.isModeAtLeast(12)) {
                        SystemServices.getLogger().t(LogType.CANBUS, HexFormatter.toHexString(buffer, start, frameEnd - start + 1));
                    }
                    CanBusState.baseModule.parseFrame(buffer, start + 1, frameEnd - start - 1);
                    start = frameEnd;
                } else {
                    // Together with the loop increment, a mismatch resumes the scan two bytes past
                    // the rejected header.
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
        // data[0] is not copied: b holds 0xe9, 0x2e, data[1..], then a checksum, e.g. data {x,
        // 0x10, 0x01} sends e9 2e 10 01 ee, since 0x10+0x01 = 0x11 and 0x11 ^ 0xff = 0xee.
        int[] b = new int[data.length + 2];
        b[0] = 0xe9;
        b[1] = 0x2e;

        for (int i = 2; i < (b.length - 1); i++) {
            b[i] = data[i - 1];
        }

        // Calculate Checksum
        b[b.length - 1] = 0x00;
        for (int j = 2; j < b.length - 1; j++) {
            b[b.length - 1] += b[j];
        }
        b[b.length - 1] = b[b.length - 1] ^ 0xff;

        sendFrame(b);

        SystemServices.getLogger().t(LogType.CANBUS, "Wr---->: " + HexFormatter.formatIntArray(b,1,b.length-1));
    }

    public void sendAck() {
        sendFrame(0xe9, 0xff);
    }
}
