/*
 * Splits a byte stream into frames that start with FD and end with a 16-bit sum sent high byte
 * first, then passes verified frames to CarConfig.frameSink.parseFrame. handleCanData appends each
 * chunk to one buffer and first finishes any frame left incomplete by the previous call. That
 * frame's header has been moved to index 0, and pendingEnd marks its checksum high byte. The
 * method then scans for new headers and moves the unconsumed bytes to the front. send builds
 * outgoing FD frames with the same sum.
 */
package app.canbus2;

import app.canbus.CarConfig;
import app.core.AppContext;
import app.debug.DebugSettings;
import app.util.HexFormatter;
import util.log.LogType;

/**
 * 16位总和校验，包头 FD，校验和高字节在前
 */
public class Crc16Codec extends CanBusHandler {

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
            // Both checksum bytes, at pendingEnd and pendingEnd + 1, must have arrived before the
            // check runs.
            if (this.pendingEnd + 1 >= this.bufferLength) {
                return;
            }
            int checksum = this.buffer[1] & 0xff;
            for (int i = 2; i < this.pendingEnd; i++) {
                checksum += this.buffer[i] & 0xff;
            }
            if (((checksum >> 8) & 0xff) == (this.buffer[this.pendingEnd] & 0xff) && (checksum & 0xff) == (this.buffer[this.pendingEnd + 1] & 0xff)) {
                if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, 0, this.pendingEnd + 1));
                CarConfig.frameSink.parseFrame(this.buffer, 1, this.pendingEnd - 1);
                this.parseOffset = this.pendingEnd + 2;
            } else {
                // On a bad checksum only the header is skipped and scanning restarts at the next
                // byte.
                this.parseOffset = 1;
            }
            this.pendingEnd = 0;
        }

        int end = this.bufferLength - 3;
        while (this.parseOffset < end) {
            int i = this.parseOffset;
            if (this.buffer[i] == (byte) 0xfd) {
                this.pendingEnd = this.buffer[i + 1] & 0xff;
                // The length byte L counts from itself through the low checksum byte, so the frame
                // is L + 1 bytes long. A value of L that is 0 or above 512 is rejected.
                if (this.pendingEnd != 0 && this.pendingEnd <= buffer.length >> 1) {
                    // Gives the index of the checksum high byte; for example, L = 5 at i = 0 gives
                    // FD 05 a b hi lo, where hi:lo is 5 + a + b.
                    this.pendingEnd += i - 1;
                    if (this.pendingEnd < this.bufferLength - 1) {
                        // Each byte is masked to unsigned before it is added, so the 16-bit
                        // comparison sees the true sum.
                        int checksum = this.buffer[i + 1] & 0xff;
                        for (int j = i + 2; j < this.pendingEnd; j++) {
                            checksum += this.buffer[j] & 0xff;
                        }
                        if (((checksum >> 8) & 0xff) == (this.buffer[this.pendingEnd] & 0xff) && (checksum & 0xff) == (this.buffer[this.pendingEnd + 1] & 0xff)) {
                            if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, this.parseOffset, this.pendingEnd - this.parseOffset + 1));
                            // The sink receives the bytes from the length byte through the last
                            // data byte, without the header or the checksum.
                            CarConfig.frameSink.parseFrame(this.buffer, this.parseOffset + 1, this.pendingEnd - this.parseOffset - 1);
                            // Together with the increment below, scanning resumes after the low
                            // checksum byte.
                            this.parseOffset = this.pendingEnd + 1;
                        } else {
                            this.parseOffset++;
                        }
                        this.pendingEnd = 0;
                    } else {
                        // The frame is incomplete, so the code keeps the high-byte index relative
                        // to the header, which compaction moves to index 0.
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
            // Bytes are shifted only when the consumed count lies within both the buffer and the
            // data. An offset at or past the buffer size clears all state instead.
            if (this.parseOffset < buffer.length && this.bufferLength >= this.parseOffset) {
                this.bufferLength -= this.parseOffset;
                if (this.bufferLength > 0) {
                    System.arraycopy(this.buffer, this.parseOffset, this.buffer, 0, this.bufferLength);
                }
                this.parseOffset = 0;
            } else if (this.parseOffset >= buffer.length) {
                this.bufferLength = this.parseOffset = this.pendingEnd = 0;
            }
        }
    }

    @Override
    public void send(int... params) {
        int[] sendMessage = new int[params.length + 3];
        sendMessage[0] = 0xe9;
        sendMessage[1] = 0xfd;
        // params[0] is not sent; params[1] onward follow E9 FD, which leaves two slots for the
        // checksum.
        for (int i = 2, j = 1; i < sendMessage.length - 2 && j < params.length; i++, j++) {
            sendMessage[i] = params[j];
        }
        int checksum = 0;
        for (int i = 1; i < params.length; i++) {
            checksum += params[i];
        }
        // The checksum is the sum of params[1..], high byte then low; for example, 0x80 and 0x90
        // give 0x0110, which is sent as 01 10.
        sendMessage[sendMessage.length - 2] = ((checksum >> 8) & 0xff);
        sendMessage[sendMessage.length - 1] = checksum & 0xff;
        sendFrame(sendMessage);
        AppContext.getLogger().log(LogType.CANBUS, "WR---->: " + HexFormatter.formatInts(sendMessage, 1, sendMessage.length - 1));
    }
}
