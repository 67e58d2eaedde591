/*
 * Splits a byte stream into frames that start with a single FD byte and end with a one-byte sum,
 * then passes verified frames to CarConfig.frameSink.parseFrame. handleCanData appends each chunk
 * to one buffer and first finishes any frame left incomplete by the previous call. That frame's
 * header has been moved to index 0, and pendingEnd marks its checksum. The method then scans for
 * new headers and moves the unconsumed bytes to the front. send builds outgoing FD frames.
 */
package app.canbus2;

import app.canbus.CarConfig;
import app.core.AppContext;
import app.debug.DebugSettings;
import app.util.HexFormatter;
import util.log.LogType;

/**
 * 只有一个包头的总和校验
 */
public class SingleHeaderSumCodec extends CanBusHandler {

    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0, parseOffset = 0, pendingEnd = 0;

    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
        if (data == null || data.length <= 0) return;

        // A chunk that would not fit drops all buffered bytes, including a pending frame.
        if (this.bufferLength + data.length > this.buffer.length) {
            this.bufferLength = 0;
            this.parseOffset = 0;
            this.pendingEnd = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
        this.bufferLength += data.length;

        // 上次未收完的帧，帧头已移到缓冲区开头
        if (this.pendingEnd != 0) {
            // The checksum byte has not arrived yet, so the code keeps waiting with pendingEnd
            // unchanged.
            if (this.pendingEnd >= this.bufferLength) {
                return;
            }
            byte checksum = this.buffer[1];
            for (int i = 2; i < this.pendingEnd; i++) {
                checksum += this.buffer[i];
            }
            checksum = (byte) (checksum & 0xff);
            if (checksum == this.buffer[this.pendingEnd]) {
                if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, 0, this.pendingEnd + 1));
                CarConfig.frameSink.parseFrame(this.buffer, 1, this.pendingEnd - 1);
                this.parseOffset = this.pendingEnd + 1;
            } else {
                // On a bad checksum the header is skipped and scanning restarts at the length
                // byte.
                this.parseOffset = 1;
            }
            this.pendingEnd = 0;
        }

        // Stopping two bytes short of the end keeps the length byte at i + 1 readable.
        int end = this.bufferLength - 2;
        while (this.parseOffset < end) {
            int i = this.parseOffset;
            if (this.buffer[i] == (byte) 0xfd) {
                this.pendingEnd = this.buffer[i + 1] & 0xff;
                // The length byte L counts from itself up to the checksum, so the frame is L + 1
                // bytes long. A value of L above 512 is rejected.
                if (this.pendingEnd <= buffer.length >> 1) {
                    // Gives the checksum index; for example, L = 3 at i = 0 gives FD 03 a ck,
                    // where ck is 3 + a mod 256.
                    this.pendingEnd += i;
                    if (this.pendingEnd < this.bufferLength) {
                        // A byte accumulator wraps on its own, so it holds the sum mod 256.
                        byte checksum = this.buffer[i + 1];
                        for (int j = i + 2; j < this.pendingEnd; j++) {
                            checksum += this.buffer[j];
                        }
                        checksum = (byte) (checksum & 0xff);
                        if (checksum == this.buffer[this.pendingEnd]) {
                            if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, this.parseOffset, this.pendingEnd - this.parseOffset + 1));
                            // The sink receives the bytes from the length byte through the last
                            // data byte, without the header or the checksum.
                            CarConfig.frameSink.parseFrame(this.buffer, this.parseOffset + 1, this.pendingEnd - this.parseOffset - 1);
                            this.parseOffset = this.pendingEnd;
                        } else {
                            // Together with the increment below, this skips both the header and
                            // the length byte.
                            this.parseOffset++;
                        }
                        this.pendingEnd = 0;
                    } else {
                        // The frame is incomplete, so the code stores the checksum index relative
                        // to the header. This branch needs L + i to reach past the data, so the
                        // stored value is never 0.
                        this.pendingEnd -= i;
                        break;
                    }
                } else {
                    this.pendingEnd = 0;
                }
            }
            this.parseOffset++;
        }
        if (this.parseOffset != 0) {
            this.bufferLength -= this.parseOffset;
            if (this.bufferLength > 0) {
                System.arraycopy(this.buffer, this.parseOffset, this.buffer, 0, this.bufferLength);
            }
            this.parseOffset = 0;
        }
    }

    @Override
    public void send(int... params) {
        int[] sendMessage = new int[params.length + 2];
        sendMessage[0] = 0xe9;
        sendMessage[1] = 0xfd;
        // params[0] is not sent; params[1] onward follow E9 FD, and the last slot receives their
        // sum.
        for (int i = 2, j = 1; i < sendMessage.length - 1 && j < params.length; i++, j++) {
            sendMessage[i] = params[j];
        }
        sendMessage[sendMessage.length - 1] = 0;
        for (int i = 1; i < params.length; i++) {
            sendMessage[sendMessage.length - 1] += params[i];
        }
        sendMessage[sendMessage.length - 1] &= ~0;
        sendFrame(sendMessage);
        AppContext.getLogger().log(LogType.CANBUS, "WR---->: " + HexFormatter.formatInts(sendMessage, 1, sendMessage.length - 1));
    }
}
