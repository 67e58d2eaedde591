/*
 * Parses frames laid out as AA 55, a length byte L, L + 1 more bytes and a checksum. It passes the
 * L bytes that start at the length byte to DataCanbus.sCanbus.onHandle. A frame cut off at the end
 * of a chunk is moved to the front of the buffer. mChecksumIndex keeps that frame's checksum
 * position relative to its header, so the next call checks it before scanning. write builds frames
 * with the same header and checksum rule.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeDJ1 extends AnalysisBase {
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
            // Zero means no frame is pending.
            if (mChecksumIndex == 0) {
                break;
            }

            if (mChecksumIndex >= mSize) {
                // The pending frame is still incomplete, so keep waiting without scanning.
                return;
            }

            byte checksum = DATA_MISC[2];
            for (int i = 3; i < mChecksumIndex; i++) {
                checksum = (byte)(checksum + DATA_MISC[i]);
            }
            checksum = (byte)((checksum & 0xFF) - 1);

            if (checksum == DATA_MISC[mChecksumIndex]) {
                DataCanbus.sCanbus.onHandle(DATA_MISC, 2, DATA_MISC[2] & 0xFF);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // On a bad checksum, scanning resumes just after the AA 55 header.
                mFrameStartIndex = 2;
            }
            mChecksumIndex = 0;

        } while (false);

        // Stopping three short keeps the length byte in range and leaves the tail for the next
        // chunk.
        int dataLen = mSize - 3;
        scan:
        while (mFrameStartIndex < dataLen) {
            do {
                if (!(DATA_MISC[mFrameStartIndex] == (byte) 0xAA && DATA_MISC[mFrameStartIndex + 1] == 0x55)) {
                    break;
                }

                if (mChecksumIndex > 512) {
                    mChecksumIndex = 0;
                    break;
                }

                // Example: a header at 10 with L = 2 has its checksum at 16, and the sum of bytes
                // 12 to 15, minus 1, must match it.
                mChecksumIndex = (DATA_MISC[mFrameStartIndex + 2] & 0xFF) + mFrameStartIndex + 4;
                if (mChecksumIndex >= mSize) {
                    // Made relative to the header, because the compaction below moves the header
                    // to index 0.
                    mChecksumIndex -= mFrameStartIndex;
                    break scan;
                }

                byte checksum = DATA_MISC[mFrameStartIndex + 2];
                for (int i = mFrameStartIndex + 3; i < mChecksumIndex; i++) {
                    checksum = (byte)(checksum + DATA_MISC[i]);
                }
                checksum = (byte)((checksum & 0xFF) - 1);

                if (checksum == DATA_MISC[mChecksumIndex]) {
                    DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 2, DATA_MISC[mFrameStartIndex + 2] & 0xFF);
                    mFrameStartIndex = mChecksumIndex;
                } else {
                    // Together with the increment below, a bad frame skips both header bytes.
                    mFrameStartIndex++;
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
        int[] datas = new int[values.length + 3];
        datas[0] = 0xE9;
        datas[1] = 0xAA;
        datas[2] = 0x55;
        for (i = 3; i < datas.length - 1; i++) {
            datas[i] = values[i - 2];
        }
        datas[datas.length - 1] = 0x00;
        for (i = 1; i < values.length; i++) {
            datas[datas.length - 1] += values[i];
        }
        // The checksum is the low byte of the sum of values[1] onward, minus one; for values {0,
        // 3, 1} it is 3.
        datas[datas.length - 1] = (datas[datas.length - 1] & 0xFF) - 1;
        realWrite(datas);
    }
}
