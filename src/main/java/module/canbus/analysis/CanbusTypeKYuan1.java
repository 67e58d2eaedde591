/*
 * Extracts frames that begin 0xAA and carry a length byte two places after the header from the
 * chunks passed to onReceive. Each frame whose inverted-sum checksum matches is acknowledged by
 * ack, then the bytes between header and checksum go to DataCanbus.sCanbus.onHandle. Unconsumed
 * bytes stay in DATA_MISC. A frame that lacks its checksum is finished after compaction puts its
 * header at index 0. write sends its arguments with index 0 replaced by 0xE9.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeKYuan1 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);

        if (data != null && data.length > 0) {
            // An append past 1024 bytes drops all buffered bytes and any pending frame.
            if ((mSize + data.length) > (DATA_MISC.length)) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }

            System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
            mSize += data.length;

            int i, length, index, checksum;

            byte[] buffer = DATA_MISC;

            // Finish a frame whose checksum byte had not arrived yet
            if (mChecksumIndex != 0) {
                if (mChecksumIndex >= mSize) {
                    return;
                } else {
                    // Sums the bytes from index 1 up to the checksum and inverts the result;
                    // because the sum stays sign-extended, the inverse stays in signed byte range
                    // and can equal the buffer byte.
                    checksum = buffer[1];
                    length = mChecksumIndex;

                    for (i = 2; i < length; i++) {
                        checksum = (byte) (checksum + buffer[i]);
                    }

                    checksum ^= 0xFFFFFFFF;

                    if (checksum == buffer[mChecksumIndex]) {
                        // The acknowledgement goes out before the frame is handled.
                        ack();
                        DataCanbus.sCanbus.onHandle(buffer, 1, mChecksumIndex - 1);
                        mFrameStartIndex = mChecksumIndex + 1;
                    } else {
                        // On a mismatch the scan resumes at index 1, past the stale 0xAA.
                        mFrameStartIndex = 1;
                    }

                    mChecksumIndex = 0;
                }
            }

            length = mSize - 2;

            while (mFrameStartIndex < length) {
                if (buffer[mFrameStartIndex] == (byte) 0xAA) {
                    // Here checksum briefly holds the length byte L, and the checksum byte sits L
                    // bytes after that length byte.
                    checksum = buffer[mFrameStartIndex + 2] & 0xFF;

                    if (checksum <= 512) {
                        // For AA 01 02 05 the length 2 places the checksum at mFrameStartIndex +
                        // 4; the sum 01 + 02 + 05 = 8 inverts to 0xF7, so that byte must be 0xF7.
                        mChecksumIndex = mFrameStartIndex + 2 + checksum;

                        if (mChecksumIndex >= mSize) {
                            // The offset is kept relative to the header so the resume step can use
                            // it after compaction.
                            mChecksumIndex -= mFrameStartIndex;
                            break;
                        } else {
                            checksum = buffer[mFrameStartIndex + 1];
                            index = mFrameStartIndex + 2;

                            for (i = index; i < mChecksumIndex; i++) {
                                checksum = (byte) (checksum + buffer[i]);
                            }

                            checksum ^= 0xFFFFFFFF;

                            if (checksum == buffer[mChecksumIndex]) {
                                ack();
                                // Passes L + 1 bytes: the byte after the header, the length byte
                                // and the body.
                                DataCanbus.sCanbus.onHandle(buffer, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                                // A match jumps to the checksum so the increment below moves past
                                // the frame; a mismatch advances one byte.
                                mFrameStartIndex = mChecksumIndex;
                            }

                            mChecksumIndex = 0;
                        }
                    } else {
                        mChecksumIndex = 0;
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
        // The array has the same length as data, so an empty call throws
        // ArrayIndexOutOfBoundsException at index 0.
        int len = data.length;
        int[] array = new int[len];
        array[0] = 0xE9;
        for (int i = 1; i < len; i++) {
            array[i] = data[i];
        }
        realWrite(array);
    }

    /**
     * Sends the two-value acknowledgement E9 FF through realWrite; onReceive calls it for every
     * verified frame.
     */
    public void ack() {
        int[] array = new int[2];
        array[0] = 0xE9;
        array[1] = 0xFF;
        realWrite(array);
    }
}
