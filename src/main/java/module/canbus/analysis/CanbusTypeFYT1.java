/*
 * Parses fixed 5-byte frames that start with 0x55: three body bytes and a checksum byte, with the
 * body passed to DataCanbus.sCanbus.onHandle. As in the other parsers, a frame cut off at the end
 * of a chunk is moved to the front of the buffer. mChecksumIndex keeps its checksum offset, here
 * always 4, so the next call checks it first. write builds frames with the same checksum steps.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeFYT1 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] value) {
        super.onReceive(value);

        if (value == null || value.length <= 0) return;

        if (mSize + value.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(value, 0, DATA_MISC, mSize, value.length);
        mSize += value.length;

        // 上次未收完的帧已移到缓冲区开头
        do {
            if (mChecksumIndex == 0) {
                break;
            }

            if (mChecksumIndex >= mSize) {
                return;
            }

            // The pending frame's header is at 0, so its body is DATA_MISC[1..3] and its checksum
            // is DATA_MISC[4].
            byte checksum = DATA_MISC[1];
            for (int i = 2; i < mChecksumIndex; i++) {
                checksum = (byte) (checksum + DATA_MISC[i]);
            }
            checksum = (byte) (checksum ^ 0xFF);
            checksum = (byte) (((checksum & 0xFF) << 8) | ((checksum >> 8) & 0xFF));
            if (checksum == DATA_MISC[mChecksumIndex]) {
                DataCanbus.sCanbus.onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;

        } while (false);

        // Stops two short of the end, so trailing bytes stay for the next chunk.
        int dataLen = mSize - 2;
        scan:
        while (mFrameStartIndex < dataLen) {
            do {
                if (DATA_MISC[mFrameStartIndex] != 0x55) {
                    break;
                }

                int dataSize = 4;
                if (dataSize > 512) {
                    mChecksumIndex = 0;
                    break;
                }

                // Example: a header at 7 puts the body at 8 to 10 and the checksum at 11.
                mChecksumIndex = dataSize + mFrameStartIndex;
                if (mChecksumIndex >= mSize) {
                    // Made relative so that it stays 4 once compaction moves the header to index
                    // 0.
                    mChecksumIndex -= mFrameStartIndex;
                    break scan;
                }

                // The body bytes are summed with byte wrap-around and then inverted.
                byte checksum = DATA_MISC[mFrameStartIndex + 1];
                for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
                    checksum = (byte) (checksum + DATA_MISC[i]);
                }
                checksum = (byte) (checksum ^ 0xFF);
                checksum = (byte) (((checksum & 0xFF) << 8) | ((checksum >> 8) & 0xFF));

                if (checksum == DATA_MISC[mChecksumIndex]) {
                    DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                    // On a match, the next scan position is just past the checksum; otherwise only
                    // the 0x55 is passed over.
                    mFrameStartIndex = mChecksumIndex;
                }
                mChecksumIndex = 0;

            } while (false);
            mFrameStartIndex++;
        }

        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize != 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    @Override
    public void write(int... values) {
        int i;
        int j;
        int[] datas = new int[values.length + 2];
        datas[0] = 0xE9;
        datas[1] = 0x55;
        // The outgoing frame is E9 55, then values[1] onward, then a checksum; the j bound stops
        // the copy at the end of values.
        for (i = 2, j = 1; i < datas.length - 1 && j < values.length; i++, j++) {
            datas[i] = values[j];
        }
        datas[datas.length - 1] = 0x00;
        for (i = 1; i < values.length; i++) {
            datas[datas.length - 1] += values[i];
        }
        // XOR with 0xFFFFFFFF inverts every bit of the sum, the same as ~.
        datas[datas.length - 1] = (datas[datas.length - 1] ^ 0xFFFFFFFF);
        datas[datas.length - 1] = (byte)(((datas[datas.length - 1] & 0xFF) << 8) | ((datas[datas.length - 1] >> 8) & 0xFF));
        realWrite(datas);
    }
}
