/*
 * Finds frames headed by byte 0x2E in a buffered receive stream and checks an inverted 8-bit sum.
 * For each good frame it sends a two-byte acknowledgement, may log the frame, and hands the bytes
 * between header and checksum to DataCanbus.sCanbus.onHandle. Data accumulates in a 1024-byte
 * buffer and consumed bytes are shifted out after each call. A frame whose checksum has not
 * arrived stays at index 0, with its checksum offset in mChecksumIndex. write builds the matching
 * outgoing format: 0xE9, 0x2E, payload, inverted sum.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeLZ1 extends AnalysisBase {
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
            // Resume a frame left incomplete by the previous call; its header is now at index 0,
            // and the return waits until its checksum byte is buffered.
            if (this.mChecksumIndex != 0) {
                if (this.mChecksumIndex >= this.mSize) {
                    return;
                }
                byte checksum = this.DATA_MISC[1];
                for (int i = 2; i < this.mChecksumIndex; i++) {
                    checksum = (byte) (this.DATA_MISC[i] + checksum);
                }
                // XOR with -1 flips every bit, so a byte sum of 0x30 expects checksum 0xCF.
                checksum = (byte) (checksum ^ -1);
                if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                    ack();
                    // Dump the whole frame, header through checksum, only when
                    // HandlerChip.fromChip(12) is true.
                    if (HandlerChip.fromChip(12)) {
                        ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(this.DATA_MISC, 0, this.mChecksumIndex + 1));
                    }
                    DataCanbus.sCanbus.onHandle(this.DATA_MISC, 1, this.mChecksumIndex - 1);
                    this.mFrameStartIndex = this.mChecksumIndex + 1;
                } else {
                    // Bad checksum: rescan from just after the header.
                    this.mFrameStartIndex = 1;
                }
                this.mChecksumIndex = 0;
            }
            // The length byte is three past the header, so scanning stops three bytes short of the
            // end; those bytes survive the shift for the next call.
            int end = this.mSize - 3;
            while (this.mFrameStartIndex < end) {
                if (this.DATA_MISC[this.mFrameStartIndex] == (byte) 46) {
                    this.mChecksumIndex = this.DATA_MISC[this.mFrameStartIndex + 3] & 255;
                    if (this.mChecksumIndex <= 512) {
                        // Header, two bytes and the length byte come before that many payload
                        // bytes, then the checksum. A header at 0 with length 2 puts the checksum
                        // at 6; bytes 1..5 are summed and handed off as 5 bytes.
                        this.mChecksumIndex = (this.mFrameStartIndex + 4) + this.mChecksumIndex;
                        if (this.mChecksumIndex >= this.mSize) {
                            this.mChecksumIndex -= this.mFrameStartIndex;
                            break;
                        }
                        byte checksum = this.DATA_MISC[this.mFrameStartIndex + 1];
                        for (int i = this.mFrameStartIndex + 2; i < this.mChecksumIndex; i++) {
                            checksum = (byte) (this.DATA_MISC[i] + checksum);
                        }
                        checksum = (byte) (checksum ^ -1);
                        if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                            ack();
                            if (HandlerChip.fromChip(12)) {
                                ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(this.DATA_MISC, this.mFrameStartIndex, (this.mChecksumIndex - this.mFrameStartIndex) + 1));
                            }
                            DataCanbus.sCanbus.onHandle(this.DATA_MISC, this.mFrameStartIndex + 1, (this.mChecksumIndex - this.mFrameStartIndex) - 1);
                            // The loop increment then steps past the checksum; on a mismatch only
                            // the header is skipped.
                            this.mFrameStartIndex = this.mChecksumIndex;
                        }
                        this.mChecksumIndex = 0;
                    } else {
                        this.mChecksumIndex = 0;
                    }
                }
                this.mFrameStartIndex++;
            }
            // Shift leftovers to the front so an incomplete frame's stored offset stays valid from
            // index 0.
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
        int i;
        int[] writeData = new int[(data.length + 2)];
        writeData[0] = 233;
        writeData[1] = 46;
        // data[0] is not copied; the output is 0xE9, 0x2E, data[1..n-1] and the checksum, n+2
        // entries.
        for (i = 2; i < writeData.length - 1; i++) {
            writeData[i] = data[i - 1];
        }
        writeData[writeData.length - 1] = 0;
        // The checksum is the sum of data[1..n-1] XORed with 255, the same inversion checked on
        // receive; 0x10 and 0x20 give 0xCF.
        for (i = 1; i < data.length; i++) {
            writeData[writeData.length - 1] = writeData[writeData.length - 1] + data[i];
        }
        writeData[writeData.length - 1] = writeData[writeData.length - 1] ^ 255;
        realWrite(writeData);
        ObjApp.getMsgView().msg(LogType.CANBUS, "Wr---->: " + Print.hex(writeData, 1, writeData.length - 1));
    }

    /**
     * The acknowledgement is the fixed pair 0xE9 0xFF sent through realWrite.
     */
    public void ack() {
        int[] writeData = new int[2];
        writeData[0] = 233;
        writeData[1] = 255;
        realWrite(writeData);
    }
}
