/*
 * Reassembles frames from a byte stream that may arrive in pieces. Each onReceive call appends to
 * a 1024-byte buffer, scans for frames that start with byte 8 and carry a length byte, and checks
 * an XOR checksum. Each good frame goes to DataCanbus.sCanbus.onHandle. Consumed bytes are then
 * shifted out, so an unfinished frame sits at index 0, and mChecksumIndex records where its
 * checksum will be so the next call can finish it. write prefixes outgoing data with 0xE9 and
 * sends it through realWrite.
 */
package module.canbus.analysis;

import app.ObjApp;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeLSDTMotor extends AnalysisBase {
    /**
     * Receive buffer whose valid bytes are [0, mSize); if appending would pass 1024 bytes, all
     * buffered data and any pending frame are dropped first.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * Zero means no frame is pending; otherwise the checksum's offset from the frame head, at
     * least 2, so it never collides with zero.
     */
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (data == null || data.length <= 0) {
            return;
        }

        // 超出接收缓冲区;
        if (mSize + data.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }

        // 添加新的接收数据;
        System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
        mSize += data.length;

        // 校验
        if (mChecksumIndex != 0) {
            if (mChecksumIndex < mSize) {
                byte checksum = DATA_MISC[0];
                for (int i = 1; i < mChecksumIndex; i++) {
                    checksum ^= DATA_MISC[i];
                }
                checksum &= 0xFF;

                if (checksum == DATA_MISC[mChecksumIndex]) {
                    DataCanbus.sCanbus.onHandle(DATA_MISC, 0, mChecksumIndex);
                    mFrameStartIndex = mChecksumIndex + 1;
                } else {
                    // On a bad checksum skip the header byte and rescan from index 1.
                    mFrameStartIndex = 1;
                }
                mChecksumIndex = 0;
            } else {
                return;
            }
        }

        // A header needs its length byte after it, so the scan stops two bytes before the end.
        int len = mSize - 2;
        while (mFrameStartIndex < len) {
            if (DATA_MISC[mFrameStartIndex] == 8) {
                // 定位校验和位置;
                mChecksumIndex = DATA_MISC[mFrameStartIndex + 1] & 0xFF;
                if (mChecksumIndex <= 512) {
                    // Checksum follows header, length byte and payload: a header at 5 with length
                    // 3 puts it at 10, and the XOR of bytes 5..9 is compared with byte 10.
                    mChecksumIndex += mFrameStartIndex + 2;
                    if (mChecksumIndex >= mSize) {
                        // 帧未收全, 保留相对帧头的校验和位置;
                        mChecksumIndex -= mFrameStartIndex;
                        break;
                    }

                    // 校验;
                    byte checksum = DATA_MISC[mFrameStartIndex];
                    for (int j = mFrameStartIndex + 1; j < mChecksumIndex; j++) {
                        checksum ^= DATA_MISC[j];
                    }
                    checksum &= 0xFF;

                    ObjApp.getMsgView().msg(LogType.CANBUS, "re---->111111:mChecksumIndex ==   " + mChecksumIndex);
                    ObjApp.getMsgView().msg(LogType.CANBUS, "re---->111111:checksum ==   " + checksum);
                    ObjApp.getMsgView().msg(LogType.CANBUS, "re---->1111111:this.DATA_MISC[mChecksumIndex] ==   " + this.DATA_MISC[mChecksumIndex]);
                    if (checksum == DATA_MISC[mChecksumIndex]) {
                        // The length excludes the checksum byte; setting the start to the checksum
                        // index plus the increment below resumes after it.
                        DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex, mChecksumIndex - mFrameStartIndex);
                        mFrameStartIndex = mChecksumIndex;
                    }
                    mChecksumIndex = 0;
                } else {
                    mChecksumIndex = 0;
                }
            }
            mFrameStartIndex++;
        }

        // Drop everything before the scan position; after a break that position is the unfinished
        // frame's head, which moves to index 0 to match the stored offset.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize != 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    @Override
    public void write(int... data) {
        // Outgoing frame is 0xE9 followed by the data unchanged; the log skips that first byte.
        int[] writeData = new int[data.length + 1];
        writeData[0] = 0xE9;
        int count = 0;
        for (int i = 1, len = writeData.length; i < len; i++) {
            writeData[i] = data[count++];
        }
        realWrite(writeData);
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(writeData, 1, writeData.length - 1));
    }
}
