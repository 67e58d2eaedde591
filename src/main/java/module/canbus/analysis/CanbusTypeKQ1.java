/*
 * Extracts variable-length frames that begin 0x10 0x01 from the chunks passed to onReceive,
 * keeping unconsumed bytes in DATA_MISC. Each verified frame's length byte and body, without
 * header or checksum, go to DataCanbus.sCanbus.onHandle. The third byte, L, fixes the checksum
 * position at L + 4 bytes after the header. A frame that still lacks its checksum is finished on
 * the next call, once compaction has moved it to index 0. write builds a nine-value command with a
 * 16-bit sum.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeKQ1 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);

        if (data != null && data.length > 0) {
            // An append past 1024 bytes discards everything buffered, including a pending frame.
            if ((mSize + data.length) > (DATA_MISC.length)) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }

            System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
            mSize += data.length;

            int i, length, checksum;

            byte[] buffer = DATA_MISC;

            // Finish a frame whose checksum byte had not arrived yet
            if (mChecksumIndex != 0) {
                if (mChecksumIndex >= mSize) {
                    return;
                } else {
                    // With the frame at index 0, this sums the length byte and everything up to
                    // the checksum, subtracts one and keeps the low byte.
                    checksum = buffer[2];
                    length = mChecksumIndex;

                    for (i = 3; i < length; i++) {
                        checksum += buffer[i];
                    }

                    checksum = (byte) ((checksum - 1) & 0xFF);

                    if (checksum == DATA_MISC[mChecksumIndex]) {
                        // Passes the same slice as the scan: L + 2 bytes starting at the length
                        // byte.
                        DataCanbus.sCanbus.onHandle(buffer, 2, (DATA_MISC[2] & 0xFF) + 2);
                        mFrameStartIndex = mChecksumIndex + 1;
                    } else {
                        // On a mismatch the scan resumes past both header bytes.
                        mFrameStartIndex = 2;
                    }

                    mChecksumIndex = 0;
                }
            }

            // Three bytes of margin ensure the length byte at mFrameStartIndex + 2 comes from
            // received data.
            length = mSize - 3;

            while (mFrameStartIndex < length) {
                if (buffer[mFrameStartIndex] == (byte) 0x10 && buffer[mFrameStartIndex + 1] == (byte) 0x01) {
                    if (mChecksumIndex > 512) {
                        mChecksumIndex = 0;
                    } else {
                        // For L = 2 the frame is 10 01 02 a b c and then the checksum, six bytes
                        // after the header; L can reach 255, giving 260 bytes.
                        mChecksumIndex = mFrameStartIndex + (DATA_MISC[mFrameStartIndex + 2] & 0xFF) + 4;

                        if (mChecksumIndex >= mSize) {
                            // The offset is stored relative to the header, which compaction moves
                            // to index 0 for the resume step.
                            mChecksumIndex -= mFrameStartIndex;
                            break;
                        } else {
                            // For 10 01 02 01 02 03 the sum is 2 + 1 + 2 + 3 = 8; minus one gives
                            // 0x07 as the required seventh byte, and onHandle receives 02 01 02
                            // 03.
                            checksum = DATA_MISC[(mFrameStartIndex + 2)];

                            for (i = (mFrameStartIndex + 3); i < mChecksumIndex; i++) {
                                checksum += buffer[i];
                            }

                            checksum = (byte) ((checksum - 1) & 0xFF);

                            if (checksum == buffer[mChecksumIndex]) {
                                DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 2, (DATA_MISC[(mFrameStartIndex + 2)] & 0xFF) + 2);
                                mFrameStartIndex = mChecksumIndex;
                            } else {
                                // With the increment below, this skips both header bytes.
                                mFrameStartIndex++;
                            }

                            mChecksumIndex = 0;
                        }
                    }
                }

                mFrameStartIndex++;
            }

            // Move unprocessed bytes to the front of the buffer
            if (mFrameStartIndex != 0) {
                mSize -= mFrameStartIndex;

                if (mSize > 0) {
                    System.arraycopy(buffer, mFrameStartIndex, buffer, 0, mSize);
                }

                mFrameStartIndex = 0;
            }
        }
    }

    @Override
    public void write(int... data) {
        // Needs at least four arguments, because data[1..3] are read and indices up to 8 are
        // written; with fewer it throws ArrayIndexOutOfBoundsException. Extra arguments only add
        // trailing zeros.
        int len = data.length + 5;
        int[] array = new int[len];

        array[0] = 0xE9;
        array[1] = 0x10;
        array[2] = 0x01;

        // data[0] is not sent; data[1..3] follow the E9 10 01 prefix.
        for (int i = 0; i <= 2; i++) {
            array[i + 3] = data[i + 1];
        }

        int checksum = 0;

        // Adds 10, 01 and the three data bytes into a 16-bit sum stored low byte first. For data
        // {x, 1, 2, 3} the sum is 0x17, giving 17 00 before the 0x2A trailer.
        for (int i = 1; i < 6; i++) {
            checksum += array[i];
        }

        array[6] = checksum & 0xFF;
        array[7] = (checksum >> 8) & 0xFF;
        array[8] = 0x2A;

        realWrite(array);
    }
}
