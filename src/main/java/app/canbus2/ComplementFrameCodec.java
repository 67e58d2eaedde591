/*
 * Reassembles frames that begin with 0x2D from byte chunks of any size, checks each frame's
 * inverted byte sum, and passes the verified frames to CanBusState.baseModule.parseFrame.
 * handleCanData appends each chunk to one shared buffer. It first finishes a frame left incomplete
 * by the previous call, then scans the rest. Finally it moves unconsumed bytes to the front, so a
 * partial frame always starts at index 0. sendFrame builds the outgoing frame with the same
 * checksum and hands it to CanBusHandler.writeFrame.
 */
package app.canbus2;

import app.canbus.CanBusState;
import app.control2.CameraModeHelper;
import app.core.AppContext;
import app.util.HexFormatter;
import util.log.LogType;

/**
 * CAN bus frame parser with one's complement checksum.
 *
 * Frame format: 2D [type] [length] [data...] [checksum]
 * - 2D: Header marker
 * - length: Payload length
 * - data: Variable length payload
 * - checksum: One's complement of the sum of the bytes after the header
 */
public class ComplementFrameCodec extends CanBusHandler {
    /**
     * Receive buffer; between calls it holds only unparsed bytes, packed from index 0.
     */
    public final byte[] buffer = new byte[1024];
    public int writePos = 0;
    public int readPos = 0;
    /**
     * Zero when no frame is waiting; otherwise the checksum byte's index within the incomplete
     * frame that starts at buffer[0].
     */
    public int pendingLength = 0;

    @Override
    public void handleCanData(byte[] data) {
        // The base handler runs before the null and empty check, so it also receives such input.
        super.handleCanData(data);
        if (data == null || data.length <= 0) {
            return;
        }
        // A chunk that would run past 1024 bytes discards everything buffered, including any
        // partial frame.
        if (this.writePos + data.length > 1024) {
            this.writePos = 0;
            this.readPos = 0;
            this.pendingLength = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.writePos, data.length);
        this.writePos += data.length;
        if (this.pendingLength != 0) {
            // Incomplete frame from an earlier call still waiting for more bytes
            if (this.pendingLength >= this.writePos) {
                return;
            }
            // The held frame starts at index 0, so the sum covers type, length and payload from
            // index 1 up to the checksum byte.
            byte checksum = this.buffer[1];
            for (int i2 = 2; i2 < this.pendingLength; i2++) {
                checksum = (byte) (checksum + this.buffer[i2]);
            }
            if (((byte) (~checksum)) == this.buffer[this.pendingLength]) {
                if (CameraModeHelper.isModeAtLeast(12)) {
                    AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, 0, this.pendingLength + 1));
                }
                // parseFrame gets type, length and payload without the header or checksum; on a
                // mismatch, scanning resumes at index 1.
                CanBusState.baseModule.parseFrame(this.buffer, 1, this.pendingLength - 1);
                this.readPos = this.pendingLength + 1;
            } else {
                this.readPos = 1;
            }
            this.pendingLength = 0;
        }
        while (true) {
            int i = this.readPos;
            // Header, type and length must all be present before a frame's size is known, so at
            // least three bytes are needed from i.
            if (i >= this.writePos - 2) {
                break;
            }
            if (this.buffer[i] == 45) {
                this.pendingLength = this.buffer[i + 2] & 255;
                if (this.pendingLength <= 512) {
                    // Checksum index is start + 3 + length; for 2D 01 02 AA BB at 0 it is 5, and
                    // the expected byte is ~(01+02+AA+BB) = ~0x68 = 0x97.
                    this.pendingLength = (i + 3) + this.pendingLength;
                    if (this.pendingLength >= this.writePos) {
                        // Stored relative to the frame start, which is the index the checksum will
                        // have after the shift at the end of this call.
                        this.pendingLength -= this.readPos;
                        break;
                    } else {
                        byte checksum2 = this.buffer[i + 1];
                        for (int i3 = this.readPos + 2; i3 < this.pendingLength; i3++) {
                            checksum2 = (byte) (checksum2 + this.buffer[i3]);
                        }
                        if (((byte) (~checksum2)) == this.buffer[this.pendingLength]) {
                            if (CameraModeHelper.isModeAtLeast(12)) {
                                AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, this.readPos, (this.pendingLength - this.readPos) + 1));
                            }
                            CanBusState.baseModule.parseFrame(this.buffer, this.readPos + 1, (this.pendingLength - this.readPos) - 1);
                            // Points at the checksum byte; the increment below steps past it.
                            this.readPos = this.pendingLength;
                        } else {
                            this.readPos++;
                        }
                        this.pendingLength = 0;
                    }
                } else {
                    this.pendingLength = 0;
                }
            }
            this.readPos++;
        }
        // Bytes before readPos are consumed, so the remainder is shifted to index 0 and readPos is
        // reset.
        int i4 = this.readPos;
        if (i4 != 0) {
            if (i4 > this.writePos) {
                this.writePos = 0;
                this.readPos = 0;
                this.pendingLength = 0;
                return;
            }
            this.writePos -= i4;
            if (this.writePos != 0) {
                byte[] bArr = this.buffer;
                System.arraycopy(bArr, i4, bArr, 0, this.writePos);
            }
            this.readPos = 0;
        }
    }

    @Override
    public void sendFrame(int... data) {
        // data[0] is not sent; data[1] onward follow the 145 and 0x2D values, and the last slot
        // receives the checksum.
        int[] deltaData = new int[data.length + 2];
        deltaData[0] = 145;
        deltaData[1] = 45;
        for (int i = 2; i < deltaData.length - 1; i++) {
            deltaData[i] = data[i - 1];
        }
        deltaData[deltaData.length - 1] = 0;
        for (int i2 = 1; i2 < data.length; i2++) {
            deltaData[deltaData.length - 1] = deltaData[deltaData.length - 1] + data[i2];
        }
        // XOR with 255 flips the low eight bits of the sum; for data[1..] = 1, 2, 3 this gives 6 ^
        // 255 = 249.
        deltaData[deltaData.length - 1] = deltaData[deltaData.length - 1] ^ 255;
        CanBusHandler.writeFrame(deltaData);
        // Logged from index 1 on, leaving out the leading 145.
        AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, "WR---->: " + HexFormatter.toHexStringInts(deltaData, 1, deltaData.length - 1));
    }
}
