/*
 * Parses fixed-size frames headed by the bytes 0xFF 0x55 out of a buffered receive stream. Each
 * frame is checked with a negated byte-sum checksum 13 bytes after the head, and the part after
 * the two header bytes goes to DataCanbus.sCanbus.onHandle. Received data accumulates in a
 * 1024-byte buffer across calls and consumed bytes are shifted out. A frame whose checksum byte
 * has not arrived is kept at index 0, with mChecksumIndex holding 13 until the next call. Sending
 * does nothing.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeLSDTV103 extends AnalysisBase {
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
            int d;
            // A pending frame sits at index 0 with its checksum at offset 13; return until that
            // byte is buffered.
            if (this.mChecksumIndex != 0) {
                if (this.mChecksumIndex >= this.mSize) {
                    return;
                }
                byte checksum = this.DATA_MISC[0];
                for (int i = 1; i < this.mChecksumIndex; i++) {
                    checksum = (byte) (this.DATA_MISC[i] + checksum);
                }
                // Subtraction binds before the mask, so this is (256 - sum) & 255: a byte sum of
                // 0x10 gives 0xF0, the value that brings the total to zero mod 256.
                checksum = (byte) (256 - checksum & 255);
                if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                    // Handed-off bytes start after the 0xFF 0x55 header and span the value at head
                    // offset 4 plus 3; a 5 there gives 8 bytes.
                    DataCanbus.sCanbus.onHandle(this.DATA_MISC, 2, this.DATA_MISC[4] + 3);
                    this.mFrameStartIndex = this.mChecksumIndex + 1;
                } else {
                    // On a mismatch skip both header bytes.
                    this.mFrameStartIndex = 2;
                }
                this.mChecksumIndex = 0;
            }
            // The last three bytes are left unscanned but kept by the shift below, so a header
            // split across calls is found on the next one.
            int end = this.mSize - 3;
            while (this.mFrameStartIndex < end) {
                d = this.DATA_MISC[this.mFrameStartIndex];
                // -1 is the signed form of byte 0xFF.
                if (d == -1 && this.DATA_MISC[this.mFrameStartIndex + 1] == 85) {
                    if (this.mChecksumIndex <= 512) {
                        this.mChecksumIndex = (this.mFrameStartIndex + 13);
                        if (this.mChecksumIndex >= this.mSize) {
                            this.mChecksumIndex -= this.mFrameStartIndex;
                            break;
                        } else if (this.mChecksumIndex < 0) {
                            break;
                        } else {
                            byte checksum = this.DATA_MISC[this.mFrameStartIndex];
                            for (int i = this.mFrameStartIndex + 1; i < this.mChecksumIndex; i++) {
                                checksum = (byte) (this.DATA_MISC[i] + checksum);
                            }
                            checksum = (byte) (256 - checksum & 255);
                            if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                                DataCanbus.sCanbus.onHandle(this.DATA_MISC, this.mFrameStartIndex + 2,
                                        this.DATA_MISC[this.mFrameStartIndex + 4] + 3);
                                this.mFrameStartIndex = this.mChecksumIndex;
                            } else {
                                // Together with the increment below, a bad checksum skips both
                                // header bytes; a good one resumes right after the checksum byte.
                                this.mFrameStartIndex++;
                            }
                            this.mChecksumIndex = 0;
                        }
                    } else {
                        this.mChecksumIndex = 0;
                    }
                }
                this.mFrameStartIndex++;
            }
            // Shift unconsumed bytes to the front; after a break the unfinished frame's head lands
            // at index 0, matching the offset kept in mChecksumIndex.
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
    }
}
