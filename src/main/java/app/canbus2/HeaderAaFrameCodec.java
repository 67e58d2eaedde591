/*
 * Reassembles frames that begin with AA 55 from arriving chunks, checks each frame's byte sum
 * minus one, and forwards the verified frames to CanBusState.baseModule.parseFrame. handleCanData
 * appends each chunk to a shared buffer. It completes any frame held over from the previous call,
 * then scans for new headers. It then shifts leftover bytes to index 0, so a partial frame always
 * starts there. sendFrame builds the reverse direction, with the same minus-one checksum, for
 * CanBusHandler.writeFrame.
 */
package app.canbus2;

import app.canbus.CanBusState;
import app.control2.CameraModeHelper;
import app.core.AppContext;
import app.util.HexFormatter;
import util.log.LogType;

/**
 * CAN bus frame parser with 2-byte header (AA 55).
 *
 * Frame format: AA 55 XX [data...] [checksum]
 * - AA 55: Header marker
 * - XX: Low 5 bits give the payload length
 * - data: Variable length payload
 * - checksum: Sum of XX and data bytes, minus one
 */
public class HeaderAaFrameCodec extends CanBusHandler {
    /**
     * Receive buffer; between calls it holds only unparsed bytes, starting at index 0.
     */
    public final byte[] buffer = new byte[1024];
    public int writePos = 0;
    public int readPos = 0;
    /**
     * Zero when nothing is waiting; otherwise the checksum byte's index in the partial frame held
     * at buffer[0].
     */
    public int pendingLength = 0;

    @Override
    public void handleCanData(byte[] data) {
        // Called before the null and empty check, so the base handler sees every input.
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
            if (this.pendingLength >= this.writePos) {
                return;
            }
            // The held frame starts at 0, so the sum begins at the XX byte at index 2 and runs up
            // to the checksum byte.
            byte checksum = this.buffer[2];
            for (int i2 = 3; i2 < this.pendingLength; i2++) {
                checksum = (byte) (checksum + this.buffer[i2]);
            }
            checksum--;
            if (((byte) (checksum & 255)) == this.buffer[this.pendingLength]) {
                if (CameraModeHelper.isModeAtLeast(12)) {
                    AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, 0, (this.buffer[2] & 31) + 4));
                }
                // parseFrame receives XX, the payload and the checksum, which is (XX & 31) + 2
                // bytes from index 2; on a mismatch, scanning restarts at index 2.
                CanBusState.baseModule.parseFrame(this.buffer, 2, (this.buffer[2] & 31) + 2);
                this.readPos = this.pendingLength + 1;
            } else {
                this.readPos = 2;
            }
            this.pendingLength = 0;
        }
        while (true) {
            int i = this.readPos;
            // Four bytes are required from i: both header bytes, XX, and at least one more.
            if (i >= this.writePos - 3) {
                break;
            }
            if (this.buffer[i] == -86 && this.buffer[i + 1] == 85) {
                if (this.pendingLength <= 512) {
                    // Only the low five bits of XX count, so the payload is 0 to 31 bytes; for AA
                    // 55 03 10 20 30 the checksum sits at start + 6 and must equal (03+10+20+30) -
                    // 1 = 0x62.
                    this.pendingLength = (i + (this.buffer[i + 2] & 31)) + 3;
                    if (this.pendingLength >= this.writePos) {
                        // Made relative to the frame start, matching the checksum's index after
                        // the final shift.
                        this.pendingLength -= this.readPos;
                        break;
                    } else {
                        byte checksum2 = this.buffer[i + 2];
                        for (int i3 = this.readPos + 3; i3 < this.pendingLength; i3++) {
                            checksum2 = (byte) (checksum2 + this.buffer[i3]);
                        }
                        checksum2--;
                        if (((byte) (checksum2 & 255)) == this.buffer[this.pendingLength]) {
                            if (CameraModeHelper.isModeAtLeast(12)) {
                                // Logs the whole frame: two header bytes, XX, the payload and the
                                // checksum.
                                AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, HexFormatter.toHexString(this.buffer, this.readPos, (this.buffer[this.readPos + 2] & 31) + 4));
                            }
                            CanBusState.baseModule.parseFrame(this.buffer, this.readPos + 2, (this.buffer[this.readPos + 2] & 31) + 2);
                            // Lands on the checksum byte; the increment below moves past it.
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
        // Consumed bytes are dropped by moving the rest to index 0, and readPos is reset.
        int i4 = this.readPos;
        if (i4 != 0) {
            if (i4 > this.writePos) {
                this.writePos = 0;
                this.readPos = 0;
                this.pendingLength = 0;
                return;
            }
            this.writePos -= i4;
            if (this.writePos > 0) {
                byte[] bArr = this.buffer;
                System.arraycopy(bArr, i4, bArr, 0, this.writePos);
            }
            this.readPos = 0;
        }
    }

    @Override
    public void sendFrame(int... data) {
        // Starts with the values 233, 85 and 170, then data[1] onward; data[0] is not sent.
        int[] deltaData = new int[data.length + 3];
        deltaData[0] = 233;
        deltaData[1] = 85;
        deltaData[2] = 170;
        for (int i = 3; i < deltaData.length - 1; i++) {
            deltaData[i] = data[i - 2];
        }
        deltaData[deltaData.length - 1] = 0;
        for (int i2 = 1; i2 < data.length; i2++) {
            deltaData[deltaData.length - 1] = deltaData[deltaData.length - 1] + data[i2];
        }
        // Sum minus one, masked to a byte; for data[1..] = 3, 0x10, 0x20, 0x30 this gives 0x62.
        deltaData[deltaData.length - 1] = (deltaData[deltaData.length - 1] - 1) & 0xFF;
        CanBusHandler.writeFrame(deltaData);
        // Logged from index 1, without the leading 233.
        AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, "WR---->: " + HexFormatter.toHexStringInts(deltaData, 1, deltaData.length - 1));
    }
}
