/*
 * Reassembles five-byte frames that start with 0x55 from the byte chunks passed to onReceive. For
 * each frame whose folded-sum checksum matches, it passes the three body bytes to
 * DataCanbus.sCanbus.onHandle. mSize, mFrameStartIndex and mChecksumIndex carry the parse state
 * from one call to the next. A frame that lacks only its checksum is completed by the resume step
 * once compaction has moved its header to index 0. write frames outgoing data with an 0xE9 0x55
 * prefix and a complemented, folded checksum.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeFYT2 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * Nonzero only while a frame waits for its checksum byte; it then holds the checksum's offset
     * from the header, which sits at index 0 after compaction.
     */
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);

        if (data != null && data.length > 0) {
            // Appending would overrun the 1024-byte buffer, so all buffered bytes and any pending
            // frame are dropped and the chunk is stored from index 0.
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
                // The checksum byte is still missing, so keep everything and wait for the next
                // chunk.
                if (mChecksumIndex >= mSize) {
                    return;
                } else {
                    checksum = buffer[1];
                    length = mChecksumIndex;

                    for (i = 2; i < length; i++) {
                        checksum = (byte) (checksum + buffer[i]);
                    }

                    checksum = (byte) (((checksum >> 8) & 0xFF) + (checksum & 0xFF));

                    if (checksum == DATA_MISC[mChecksumIndex]) {
                        DataCanbus.sCanbus.onHandle(buffer, 1, mChecksumIndex - 1);
                        mFrameStartIndex = mChecksumIndex + 1;
                    } else {
                        // On a mismatch the scan resumes at index 1, just past the stale 0x55
                        // header.
                        mFrameStartIndex = 1;
                    }

                    mChecksumIndex = 0;
                }
            }

            length = mSize - 2;

            while (mFrameStartIndex < length) {
                if (buffer[mFrameStartIndex] == (byte) 0x55) {
                    // The checksum sits four bytes after the header, so a frame is 0x55, three
                    // body bytes and the checksum.
                    mChecksumIndex = 4;

                    if (mChecksumIndex <= 512) {
                        mChecksumIndex += mFrameStartIndex;

                        if (mChecksumIndex >= mSize) {
                            // Store the offset relative to the header, because compaction below
                            // moves the header to index 0, which is where the resume step reads
                            // it.
                            mChecksumIndex -= mFrameStartIndex;
                            break;
                        } else {
                            checksum = buffer[mFrameStartIndex + 1];
                            index = mFrameStartIndex + 2;

                            for (i = index; i < mChecksumIndex; i++) {
                                checksum = (byte) (checksum + buffer[i]);
                            }

                            // The sum is kept as a signed byte and then folded. A non-negative sum
                            // stays as it is, so 01 02 03 gives 0x06. A sum with the top bit set
                            // comes out one less: 0x90 folds to 0xFF + 0x90 = 0x18F, which is byte
                            // 0x8F.
                            checksum = (byte) (((checksum >> 8) & 0xFF) + (checksum & 0xFF));

                            if (checksum == buffer[mChecksumIndex]) {
                                DataCanbus.sCanbus.onHandle(buffer, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                                // Jump to the checksum byte so the increment below steps past it;
                                // a mismatch advances only one byte.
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
                // Shifting the leftover bytes to index 0 makes the next scan and any pending
                // checksum offset count from the buffer start.
                mSize -= mFrameStartIndex;

                if (mSize != 0) {
                    System.arraycopy(buffer, mFrameStartIndex, buffer, 0, mSize);
                }

                mFrameStartIndex = 0;
            }
        }
    }

    @Override
    public void write(int... data) {
        int i, len, checksum, count;

        len = data.length + 2;
        int[] array = new int[len];

        array[0] = 0xE9;
        array[1] = 0x55;

        // data[1] onward is copied after the two prefix bytes; data[0] enters neither the frame
        // nor the checksum.
        for (i = 2, count = 1; i < (len - 1); i++, count++) {
            if (count < data.length) {
                array[i] = data[count];
            } else {
                break;
            }
        }

        checksum = 0;

        for (i = 1; i < data.length; i++) {
            checksum += data[i];
        }

        // The complement of the sum of data[1..] is folded as on receive. For data {x, 1, 2}, the
        // sum 3 becomes 0xFFFFFFFC, folds to 0x1FB, and is stored as (byte) 0xFB, which is -5 in
        // the int array.
        checksum ^= 0xFFFFFFFF;
        checksum = ((((checksum >> 8) & 0xFF) + (checksum & 0XFF)));

        // With no arguments len is 2, so the checksum lands on index 1 in place of 0x55.
        array[len - 1] = (byte) checksum;

        realWrite(array);
    }
}
