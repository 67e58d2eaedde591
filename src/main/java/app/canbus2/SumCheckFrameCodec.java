/*
 * Reassembles frames that begin with 0xFD from arriving chunks, verifies a two-byte big-endian
 * sum, and forwards the verified frames to CanBusState.baseModule.parseFrame. handleCanData
 * appends each chunk to a shared buffer. It completes a frame held over from the previous call,
 * scans for further headers, and then moves unconsumed bytes to index 0. A partial frame therefore
 * always starts at buffer[0] when the next call arrives. sendFrame produces the same layout and
 * checksum for CanBusHandler.writeFrame.
 */
package app.canbus2;

import app.canbus.CanBusState;
import app.control2.CameraModeHelper;
import app.core.AppContext;
import app.util.HexFormatter;
import util.log.LogType;

/**
 * CAN bus frame parser.
 *
 * Frame format: FD [length] [data...] [checksum high] [checksum low]
 * - FD: Header marker
 * - length: Frame length byte
 * - data: Variable length payload
 * - checksum: 16-bit sum of the length and data bytes
 */
public class SumCheckFrameCodec extends CanBusHandler {
    /**
     * Receive buffer; between calls it holds only unparsed bytes, packed from index 0.
     */
    public final byte[] buffer = new byte[1024];
    public int writePos = 0;
    public int readPos = 0;
    /**
     * Zero when nothing is waiting; otherwise the index of the high checksum byte in the partial
     * frame at buffer[0].
     */
    public int pendingLength = 0;

    @Override
    public void handleCanData(byte[] data) {
        // Runs before the null and empty check, so the base handler also sees such input.
        super.handleCanData(data);
        if (data == null || data.length <= 0) {
            return;
        }
        // Overflow discards all buffered bytes, including a partially received frame.
        if (this.writePos + data.length > 1024) {
            this.writePos = 0;
            this.readPos = 0;
            this.pendingLength = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.writePos, data.length);
        this.writePos += data.length;
        if (this.pendingLength != 0) {
            // Incomplete frame from an earlier call still waiting for more bytes
            if (this.pendingLength + 1 >= this.writePos) {
                return;
            }
            // Unsigned sum of the length byte at index 1 and the payload, compared as a 16-bit
            // value with its high byte first.
            int checksum = this.buffer[1] & 255;
            for (int i2 = 2; i2 < this.pendingLength; i2++) {
                checksum += this.buffer[i2] & 255;
            }
            if (((checksum >> 8) & 255) == (this.buffer[this.pendingLength] & 255) && (checksum & 255) == (this.buffer[this.pendingLength + 1] & 255)) {
                if (CameraModeHelper.isModeAtLeast(12)) {
                    AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, 0, this.pendingLength + 1));
                }
                // parseFrame gets the length byte and the payload without the checksum; readPos
                // then moves past the low checksum byte, while a mismatch restarts the scan at
                // index 1.
                CanBusState.baseModule.parseFrame(this.buffer, 1, this.pendingLength - 1);
                this.readPos = this.pendingLength + 2;
            } else {
                this.readPos = 1;
            }
            this.pendingLength = 0;
        }
        while (true) {
            int i = this.readPos;
            // At least four bytes from i are needed before a frame is examined.
            if (i >= this.writePos - 3) {
                break;
            }
            byte[] bArr = this.buffer;
            if (bArr[i] == -3) {
                this.pendingLength = bArr[i + 1] & 255;
                // Length values below 2 are not treated as a frame start, and the scan moves on.
                if (this.pendingLength >= 2 && this.pendingLength <= 512) {
                    // The length counts the bytes after FD, so the high checksum byte is at start
                    // + L - 1; for FD 05 11 22 00 38 the checksum bytes are at indices 4 and 5,
                    // and 05+11+22 = 0x0038.
                    this.pendingLength = (i + this.pendingLength) - 1;
                    // If the low checksum byte has not arrived, the position is stored relative to
                    // the frame start for the next call.
                    if (this.pendingLength + 1 >= this.writePos) {
                        this.pendingLength -= this.readPos;
                        break;
                    } else {
                        int checksum2 = bArr[i + 1] & 255;
                        for (int i3 = this.readPos + 2; i3 < this.pendingLength; i3++) {
                            checksum2 += this.buffer[i3] & 255;
                        }
                        byte[] bArr2 = this.buffer;
                        if (((checksum2 >> 8) & 255) == (bArr2[this.pendingLength] & 255) && (checksum2 & 255) == (bArr2[this.pendingLength + 1] & 255)) {
                            if (CameraModeHelper.isModeAtLeast(12)) {
                                AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, this.readPos, (this.pendingLength - this.readPos) + 1));
                            }
                            // Passes L - 2 bytes starting at the length byte, which is 3 bytes (05
                            // 11 22) in the example above.
                            CanBusState.baseModule.parseFrame(this.buffer, this.readPos + 1, (this.pendingLength - this.readPos) - 1);
                            // Lands on the low checksum byte; the increment below steps past it.
                            this.readPos = this.pendingLength + 1;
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
        int i4 = this.readPos;
        // The shift applies only when readPos lies inside the buffer and not past the written
        // data.
        if (i4 != 0 && i4 < 1024 && this.writePos >= i4) {
            this.writePos -= i4;
            if (this.writePos > 0) {
                byte[] bArr3 = this.buffer;
                System.arraycopy(bArr3, i4, bArr3, 0, this.writePos);
            }
            this.readPos = 0;
            return;
        }
        // A readPos at or beyond the buffer end clears all state.
        if (i4 != 0 && i4 >= 1024) {
            this.writePos = 0;
            this.readPos = 0;
            this.pendingLength = 0;
        }
    }

    @Override
    public void sendFrame(int... data) {
        // Starts with the values 233 and 0xFD, then data[1] onward, then the high and low checksum
        // bytes; data[0] is not sent.
        int[] deltaData = new int[data.length + 3];
        deltaData[0] = 233;
        deltaData[1] = 253;
        int srcIndex = 1;
        for (int i = 2; i < deltaData.length - 2 && srcIndex < data.length; i++) {
            deltaData[i] = data[srcIndex];
            srcIndex++;
        }
        int i = 0;
        // 16-bit sum of data[1] onward; for data[1..] = 5, 0x11, 0x22 the two bytes are 00 and
        // 0x38.
        for (int i2 = 1; i2 < data.length; i2++) {
            i += data[i2];
        }
        deltaData[deltaData.length - 2] = (i >> 8) & 0xFF;
        deltaData[deltaData.length - 1] = i & 0xFF;
        CanBusHandler.writeFrame(deltaData);
        // Logged from index 1, without the leading 233.
        AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, "WR---->: " + HexFormatter.toHexStringInts(deltaData, 1, deltaData.length - 1));
    }
}
