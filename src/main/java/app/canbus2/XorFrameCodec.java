/*
 * Splits a byte stream into frames that start with 2E, carry their length in the third byte, and
 * end with the complement of a byte sum, then passes verified frames to
 * CarConfig.frameSink.parseFrame. Each verified frame first makes sendInit transmit E9 FF.
 * handleCanData keeps one buffer and finishes a frame left incomplete by the previous call, whose
 * header sits at index 0 with pendingEnd marking its checksum. It then scans for new headers and
 * moves the unconsumed bytes to the front. send builds outgoing 2E frames.
 */
package app.canbus2;

import app.canbus.CarConfig;
import app.core.AppContext;
import app.debug.DebugSettings;
import app.util.HexFormatter;
import util.log.LogType;

/**
 * 取反校验
 */
public class XorFrameCodec extends CanBusHandler {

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
            if (this.pendingEnd >= this.bufferLength) {
                return;
            }
            byte checksum = this.buffer[1];
            for (int i = 2; i < this.pendingEnd; i++) {
                checksum += this.buffer[i];
            }
            if ((byte) ~checksum == this.buffer[this.pendingEnd]) {
                sendInit();
                if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, 0, this.pendingEnd + 1));
                CarConfig.frameSink.parseFrame(this.buffer, 1, this.pendingEnd - 1);
                this.parseOffset = this.pendingEnd + 1;
            } else {
                // On a bad checksum the header is skipped and scanning restarts at the next byte.
                this.parseOffset = 1;
            }
            this.pendingEnd = 0;
        }

        // Stopping two bytes short of the end keeps the length byte at i + 2 readable.
        int end = this.bufferLength - 2;
        while (this.parseOffset < end) {
            int i = this.parseOffset;
            if (this.buffer[i] == (byte) 0x2e) {
                // The length byte L sits at i + 2, after one byte that is also included in the
                // sum. A value of L above 512 is rejected.
                this.pendingEnd = this.buffer[i + 2] & 0xff;
                if (this.pendingEnd <= buffer.length >> 1) {
                    // Gives the checksum index; for example, L = 1 at i = 0 gives 2E c 01 d ck,
                    // where ck is ~(c + 1 + d), L + 4 bytes in all.
                    this.pendingEnd += i + 3;
                    if (this.pendingEnd < this.bufferLength) {
                        byte checksum = this.buffer[i + 1];
                        for (int j = i + 2; j < this.pendingEnd; j++) {
                            checksum += this.buffer[j];
                        }
                        if ((byte) ~checksum == this.buffer[this.pendingEnd]) {
                            sendInit();
                            if (DebugSettings.isModeAtLeast(12)) AppContext.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, this.parseOffset, this.pendingEnd - this.parseOffset + 1));
                            // The sink receives everything between the header and the checksum, L
                            // + 2 bytes.
                            CarConfig.frameSink.parseFrame(this.buffer, this.parseOffset + 1, this.pendingEnd - this.parseOffset - 1);
                            this.parseOffset = this.pendingEnd;
                        } else {
                            this.parseOffset++;
                        }
                        this.pendingEnd = 0;
                    } else {
                        // The frame is incomplete, so the code stores the checksum index relative
                        // to the header. The stored value is L + 3, at least 3, so it is never
                        // mistaken for "none pending".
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
        sendMessage[1] = 0x2e;
        for (int i = 2; i < sendMessage.length - 1; i++) {
            // params[0] is not sent; params[1] onward follow E9 2E.
            sendMessage[i] = params[i - 1];
        }
        sendMessage[sendMessage.length - 1] = 0;
        for (int i = 1; i < params.length; i++) {
            sendMessage[sendMessage.length - 1] += params[i];
        }
        // The checksum is the sum of params[1..] XORed with 0xFF; for example, 0x01 and 0x10 sum
        // to 0x11, which is sent as EE.
        sendMessage[sendMessage.length - 1] ^= 0xff;
        sendFrame(sendMessage);
        AppContext.getLogger().log(LogType.CANBUS, "WR---->: " + HexFormatter.formatInts(sendMessage, 1, sendMessage.length - 1));
    }

    /**
     * Sends the fixed pair E9 FF; it is called before each verified frame is logged and
     * dispatched.
     */
    public void sendInit() {
        sendFrame(0xe9, 0xff);
    }
}
