/*
 * Splits a byte stream into frames that start with AA 55 or 5A A5, checks each frame's checksum,
 * and passes verified frames to CarConfig.frameSink.parseFrame. handleCanData appends each chunk
 * to one buffer, scans it for headers, and then moves the unconsumed bytes to the front. When a
 * frame's tail has not arrived yet, its header is left at index 0 and pendingEnd marks where its
 * checksum will be. The next call finishes that frame before it scans for new ones. send builds
 * outgoing frames with an AA 55 header and the same checksum rule.
 */
package app.canbus2;

import app.canbus.CarConfig;
import app.core.AppContext;
import app.debug.DebugSettings;
import app.util.HexFormatter;
import util.log.LogType;

/**
 * AA 55 或 5A A5 的报文判断,总和加法校验，总和进行减一补偿；发送使用 AA 55
 */
public class Aa55FrameCodec extends CanBusHandler {

    public final byte[] buffer = new byte[1024];
    /**
     * bufferLength counts the valid bytes and parseOffset is the scan position within one call.
     * pendingEnd is the checksum index of a frame still arriving, relative to its header at index
     * 0. A value of 0 means no frame is pending, and it cannot clash with a real index because
     * that index is always at least 4.
     */
    public int bufferLength = 0, parseOffset = 0, pendingEnd = 0;

    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
        if (data == null || data.length <= 0) return;

        // A chunk that would not fit drops everything already buffered, including a half-received
        // frame.
        if (this.bufferLength + data.length > this.buffer.length) {
            this.bufferLength = 0;
            this.parseOffset = 0;
            this.pendingEnd = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
        this.bufferLength += data.length;

        // 上次未收完的帧，帧头已移到缓冲区开头
        if (this.pendingEnd != 0) {
            // The checksum byte has not arrived yet, so the code returns and pendingEnd stays set.
            if (this.pendingEnd >= this.bufferLength) {
                return;
            }
            int sum = this.buffer[2];
            for (int i = 3; i < this.pendingEnd; i++) {
                sum += this.buffer[i];
            }
            sum--;
            if ((byte) (sum & 0xff) == this.buffer[this.pendingEnd]) {
                if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, 0, (this.buffer[2] & 0xff) + 5));
                CarConfig.frameSink.parseFrame(this.buffer, 2, (this.buffer[2] & 0xff) + 2);
                this.parseOffset = this.pendingEnd + 1;
            } else {
                // On a bad checksum both header bytes are skipped and scanning restarts at the
                // length byte.
                this.parseOffset = 2;
            }
            this.pendingEnd = 0;
        }

        // Stopping three bytes short of the end keeps the length byte at i + 2 readable.
        int end = this.bufferLength - 3;
        while (this.parseOffset < end) {
            int i = this.parseOffset;
            if ((this.buffer[i] == (byte) 0xaa && this.buffer[i + 1] == (byte) 0x55) || (this.buffer[i] == (byte) 0x5a && this.buffer[i + 1] == (byte) 0xa5)) {
                // A length byte L means the frame has the header (2 bytes), L itself, L + 1 body
                // bytes and a checksum, L + 5 bytes in all. A value of L above 512 is treated as
                // noise.
                this.pendingEnd = this.buffer[i + 2] & 0xff;
                if (this.pendingEnd <= buffer.length >> 1) {
                    // Gives the absolute checksum index; for example, L = 2 at i = 0 puts the
                    // checksum at 6, covering bytes 2 to 5.
                    this.pendingEnd += i + 4;
                    if (this.pendingEnd < this.bufferLength) {
                        // The bytes are summed as signed values, but only the low 8 bits are
                        // compared, which equals the unsigned sum minus one, mod 256.
                        int sum = this.buffer[i + 2];
                        for (int j = i + 3; j < this.pendingEnd; j++) {
                            sum += this.buffer[j];
                        }
                        sum--;
                        if ((byte) (sum & 0xff) == this.buffer[this.pendingEnd]) {
                            if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, i, (this.buffer[i + 2] & 0xff) + 5));
                            CarConfig.frameSink.parseFrame(this.buffer, i + 2, (this.buffer[i + 2] & 0xff) + 2);
                            this.parseOffset = this.pendingEnd;
                        } else {
                            // Together with the increment at the bottom of the loop this skips two
                            // bytes; a second header byte (0x55 or 0xA5) can never start a header
                            // itself.
                            this.parseOffset++;
                        }
                        this.pendingEnd = 0;
                    } else {
                        // The frame runs past the received data, so the code stores the checksum
                        // index relative to the header and stops. Compaction then moves that
                        // header to index 0.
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
        // params[0] is not sent; params[1] onward fill the slots between the header and the final
        // checksum.
        int[] sendMessage = new int[params.length + 3];
        sendMessage[0] = 0xe9;
        sendMessage[1] = 0xaa;
        sendMessage[2] = 0x55;
        for (int i = 3; i < sendMessage.length - 1; i++) {
            sendMessage[i] = params[i - 2];
        }
        sendMessage[sendMessage.length - 1] = 0;
        for (int i = 1; i < params.length; i++) {
            sendMessage[sendMessage.length - 1] += params[i];
        }
        // The checksum is the sum of params[1..] minus one, keeping only the low byte; for
        // example, params {x, 0x02, 0x10, 0x20} sends E9 AA 55 02 10 20 31.
        sendMessage[sendMessage.length - 1] = (sendMessage[sendMessage.length - 1] - 1) & 0xff;
        sendFrame(sendMessage);
        AppContext.getLogger().log(LogType.CANBUS, "WR---->: " + HexFormatter.formatInts(sendMessage, 1, sendMessage.length - 1));
    }
}
