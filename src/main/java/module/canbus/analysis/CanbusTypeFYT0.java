/*
 * Parses frames that start with 0x2E, followed by one byte, a length byte L, L data bytes and a
 * checksum. Everything between the 0x2E and the checksum (L + 2 bytes) goes to
 * DataCanbus.sCanbus.onHandle. A frame split across chunks is moved to the front of the buffer and
 * finished on the next call before scanning resumes. write sends directly through the MCU packer,
 * while ack goes through realWrite.
 */
package module.canbus.analysis;

import dev.DataDev;
import dev.ToolkitDev;

import module.canbus.DataCanbus;

/**
 ===================================== CAN Analysis =======================================
 */
public class CanbusTypeFYT0 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] value) {
        super.onReceive(value);

        if (value == null || value.length <= 0) {
            return;
        }
        if (mSize + value.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(value, 0, DATA_MISC, mSize, value.length);
        mSize += value.length;

        // 上次未收完的帧已移到缓冲区开头
        do {
            // A nonzero mChecksumIndex is the checksum position of a frame already sitting at
            // index 0.
            if (mChecksumIndex == 0) {
                break;
            }
            if (mChecksumIndex >= mSize) {
                return;
            }
            byte checksum = DATA_MISC[1];
            for (int i = 2; i < mChecksumIndex; i++) {
                checksum = (byte) (checksum + DATA_MISC[i]);
            }
            checksum = (byte) (checksum ^ 0xFF);
            if (checksum == DATA_MISC[mChecksumIndex]) {
                DataCanbus.sCanbus.onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // A bad pending frame is skipped by its 0x2E byte only.
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;
        } while (false);

        // The bytes up to two places past the start must be readable to get the length.
        int dataLen = mSize - 2;
        scan:
        while (mFrameStartIndex < dataLen) {
            do {
                if (DATA_MISC[mFrameStartIndex] != 0x2E) {
                    break;
                }

                mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;

                if (mChecksumIndex > 512) {
                    mChecksumIndex = 0;
                    break;
                }

                // Example: 2E 01 02 10 20 CC at 0 gives L = 2 and a checksum at 5; 01 + 02 + 10 +
                // 20 = 0x33, and 0x33 ^ 0xFF = 0xCC, which matches.
                mChecksumIndex = mChecksumIndex + mFrameStartIndex + 3;
                if (mChecksumIndex >= mSize) {
                    // Kept relative to the header, because compaction moves the header to index 0.
                    mChecksumIndex -= mFrameStartIndex;
                    break scan;
                }

                byte checksum = DATA_MISC[mFrameStartIndex + 1];
                for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
                    checksum = (byte) (checksum + DATA_MISC[i]);
                }
                checksum = (byte) (checksum ^ 0xFF);

                if (checksum == DATA_MISC[mChecksumIndex]) {
                    DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                    // Set to the checksum position so that the increment below lands on the next
                    // frame; a mismatch advances one byte only.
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
        int[] datas = new int[values.length + 2];
        datas[0] = 0xE9;
        datas[1] = 0x2E;
        for (i = 2; i < datas.length - 1; i++) {
            datas[i] = values[i - 1];
        }
        datas[datas.length - 1] = 0x00;
        for (i = 1; i < values.length; i++) {
            datas[datas.length - 1] += values[i];
        }
        // Java applies & before ^, so this is the sum ^ 0xFF with no masking of the sum; for
        // values {0, 1, 2} the checksum is 3 ^ 0xFF = 0xFC.
        datas[datas.length - 1] = (datas[datas.length - 1] ^ 0xFF & 0xFF);
        // Unlike realWrite, this path always packs for the MCU, keeps E9 and ignores any serial
        // plugin.
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(datas));
    }

    /**
     * Sends E9 FF; when a serial plugin is set, only FF is written.
     */
    public void ack() {
        int[] datas = new int[2];
        datas[0] = 0xE9;
        datas[1] = 0xFF;
        realWrite(datas);
    }
}
