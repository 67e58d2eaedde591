/*
 * Extracts frames headed by byte 0xA1 from a buffered receive stream and verifies an 8-bit sum
 * over the bytes between header and checksum. Each good frame is acknowledged to the MCU and
 * passed, without its header, to DataCanbus.sCanbus.onHandle. Received bytes accumulate in a
 * 1024-byte buffer across calls and consumed bytes are shifted out. An incomplete frame is kept at
 * index 0, with mChecksumIndex holding its end offset. write builds outgoing frames as 0xE9 0xA1,
 * payload, sum, 0xAF.
 */
package module.canbus.analysis;

import app.ObjApp;

import dev.ToolkitDev;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeLSDTYufeng extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (!(data == null || data.length <= 0)) {
            if (this.mSize + data.length > this.DATA_MISC.length) {
                this.mSize = 0;
                this.mFrameStartIndex = 0;
                this.mChecksumIndex = 0;
            }
            System.arraycopy(data, 0, this.DATA_MISC, this.mSize, data.length);
            this.mSize += data.length;
            if (this.mChecksumIndex != 0) {
                if (this.mChecksumIndex >= this.mSize) {
                    return;
                }
                // Same check as the scan below, with the pending frame's header at index 0.
                byte checksum = this.DATA_MISC[1];
                for (int i = 2; i < this.mChecksumIndex - 1; i++) {
                    checksum = (byte) (this.DATA_MISC[i] + checksum);
                }
                checksum = (byte) (checksum & -1);
                // On success resume after the byte at mChecksumIndex; on failure skip just the
                // header.
                if (checksum == this.DATA_MISC[this.mChecksumIndex - 1]) {
                    ack(this.DATA_MISC[1], this.DATA_MISC[4]);
                    DataCanbus.sCanbus.onHandle(this.DATA_MISC, 1, this.mChecksumIndex - 1);
                    this.mFrameStartIndex = this.mChecksumIndex + 1;
                } else {
                    this.mFrameStartIndex = 1;
                }
                this.mChecksumIndex = 0;
            }
            int end = this.mSize - 3;
            while (this.mFrameStartIndex < end) {
                if (this.DATA_MISC[this.mFrameStartIndex] == (byte) -95) {
                    // The length comes from the fourth frame byte.
                    this.mChecksumIndex = this.DATA_MISC[this.mFrameStartIndex + 3] & 255;
                    if (this.mChecksumIndex <= 512) {
                        // mChecksumIndex is one past the checksum byte and must itself be
                        // buffered. With the header at 0 and length 6 it is 7: bytes 1..5 are
                        // summed, byte 6 is the checksum, and the 6 bytes 1..6, checksum included,
                        // are handed off.
                        this.mChecksumIndex = (this.mFrameStartIndex + 1) + this.mChecksumIndex;
                        if (this.mChecksumIndex >= this.mSize) {
                            this.mChecksumIndex -= this.mFrameStartIndex;
                            break;
                        }
                        byte checksum = this.DATA_MISC[this.mFrameStartIndex + 1];
                        for (int i = this.mFrameStartIndex + 2; i < this.mChecksumIndex - 1; i++) {
                            checksum = (byte) (this.DATA_MISC[i] + checksum);
                        }
                        checksum = (byte) (checksum & -1);
                        if (checksum == this.DATA_MISC[this.mChecksumIndex - 1]) {
                            // Acknowledge with the second and fifth frame bytes before handing the
                            // frame on.
                            ack(this.DATA_MISC[this.mFrameStartIndex + 1], this.DATA_MISC[this.mFrameStartIndex + 4]);
                            DataCanbus.sCanbus.onHandle(this.DATA_MISC, this.mFrameStartIndex + 1,
                                    (this.mChecksumIndex - this.mFrameStartIndex) - 1);
                            // The increment below then moves past the byte at mChecksumIndex.
                            this.mFrameStartIndex = this.mChecksumIndex;
                        }
                        this.mChecksumIndex = 0;
                    } else {
                        this.mChecksumIndex = 0;
                    }
                }
                this.mFrameStartIndex++;
            }
            // Discard consumed bytes so a partial frame's header lands at index 0, where the
            // pending-frame check expects it.
            if (this.mFrameStartIndex != 0) {
                this.mSize -= this.mFrameStartIndex;
                if (this.mSize > 0) {
                    System.arraycopy(this.DATA_MISC, this.mFrameStartIndex, this.DATA_MISC, 0, this.mSize);
                }
                this.mFrameStartIndex = 0;
            }
        }
    }

    @Override
    public void write(int... data) {
        int[] writeData = new int[(data.length + 3)];
        writeData[0] = 233;
        writeData[1] = 161;
        // data[0] is not copied: the output is 0xE9, 0xA1, data[1..n-1], checksum, 0xAF, n+3
        // entries in all.
        for (int i = 2; i < writeData.length - 2; i++) {
            writeData[i] = data[i - 1];
        }
        writeData[writeData.length - 2] = 0;
        // The checksum is the low byte of the sum of data[1..n-1]; for 0x10, 0x02, 0xF0 the sum
        // 0x102 gives 0x02.
        for (int i = 1; i < data.length; i++) {
            writeData[writeData.length - 2] = writeData[writeData.length - 2] + data[i];
        }
        writeData[writeData.length - 2] = writeData[writeData.length - 2] & 255;
        writeData[writeData.length - 1] = 175;
        realWrite(writeData);
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(writeData, 1, writeData.length - 1));
    }

    /**
     * Replies to the MCU directly through ToolkitDev.writeMcu with a fixed six-value message
     * carrying the frame's command and type bytes.
     */
    public void ack(byte cmd, byte type) {
        ToolkitDev.writeMcu(new int[]{227, cmd, type, 6, 1, 0});
    }
}
