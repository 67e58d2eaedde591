/*
 * Reassembles CAN bus frames from a serial byte stream that may arrive split across calls, and
 * builds outgoing frames. Each onReceive appends bytes to a 1024-byte buffer and scans for a 0xaa
 * 0x55 or 0x5a 0xa5 header. It checks each frame's length-addressed checksum, passes verified
 * frames to DataCanbus.sCanbus.onHandle, and shifts consumed bytes out of the buffer. A frame cut
 * off at the end of the data is remembered through mChecksumIndex and finished on the next call.
 * write wraps payload bytes in a 0x5a 0xa5 frame with the same kind of checksum and sends it
 * through realWrite.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

/**
 * canbus type wc2
 *
 */
public class CanbusTypeWC2 extends AnalysisBase {

    /**
     * Received bytes not yet consumed; only indices 0 to mSize - 1 hold valid data.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    /**
     * Scan position; it is reset to 0 at the end of each call once the consumed bytes are shifted
     * out.
     */
    private int mFrameStartIndex = 0;
    /**
     * Zero when no frame is pending; otherwise the checksum offset of a frame whose header sits at
     * index 0 but whose checksum byte has not arrived.
     */
    private int mChecksumIndex = 0;

    /**
     * 接收数据
     *
     * @param data 数据
     */
    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (data != null && data.length > 0) {
            // On overflow, all buffered bytes and any pending frame are dropped, and the new data
            // starts at index 0.
            if (mSize + data.length > DATA_MISC.length) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }
            System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
            mSize += data.length;
            // The previous compaction moved a pending frame's header to index 0, so its length
            // byte is at 2 and the stored checksum offset is absolute.
            if (mChecksumIndex != 0) {
                if (mChecksumIndex >= mSize) {
                    return;
                }
                byte checkSum = DATA_MISC[2];
                for (int i = 3; i < mChecksumIndex; i++) {
                    checkSum += DATA_MISC[i];
                }
                // The checksum is the byte-wrapped sum from the length byte through the byte
                // before the checksum, minus 1. For AA 55 01 10 20 ?, 01+10+20 = 0x31, so the
                // checksum is 0x30.
                checkSum = (byte) (((checkSum - 1) & 0xff));
                if (checkSum == DATA_MISC[mChecksumIndex]) {
                    if (HandlerChip.fromChip(12)) {
                        ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, (DATA_MISC[2] & 0xff) + 5));
                    }
                    // The handler receives L+2 bytes starting at the length byte L, which leaves
                    // out the two header bytes and the checksum.
                    DataCanbus.sCanbus.onHandle(DATA_MISC, 2, (DATA_MISC[2] & 0xff) + 2);
                    mFrameStartIndex = mChecksumIndex + 1;
                } else {
                    // Bad checksum: skip the two header bytes and rescan.
                    mFrameStartIndex = 2;
                }
                mChecksumIndex = 0;
            }
            // Stopping three short of mSize keeps the reads of both header bytes and the length
            // byte in bounds.
            final int end = mSize - 3;
            while (mFrameStartIndex < end) {
                if ((DATA_MISC[mFrameStartIndex] == (byte) 0xaa && DATA_MISC[mFrameStartIndex + 1] == 0x55)
                        || (DATA_MISC[mFrameStartIndex] == (byte) 0x5a
                        && DATA_MISC[mFrameStartIndex + 1] == (byte) 0xa5)) {
                    if (mChecksumIndex <= 512) {
                        // The checksum sits L+4 bytes after the header start, where L is the byte
                        // that follows the header.
                        mChecksumIndex = mFrameStartIndex + 4 + (DATA_MISC[mFrameStartIndex + 2] & 0xff);
                        if (mChecksumIndex >= mSize) {
                            // Incomplete frame: keep the offset relative to the header, which the
                            // compaction below moves to index 0, and wait for more data.
                            mChecksumIndex = mChecksumIndex - mFrameStartIndex;
                            break;
                        }
                        byte checkSum = DATA_MISC[mFrameStartIndex + 2];
                        for (int i = mFrameStartIndex + 3; i < mChecksumIndex; i++) {
                            checkSum += DATA_MISC[i];
                        }
                        checkSum = (byte) (((checkSum - 1) & 0xff));
                        if (checkSum == DATA_MISC[mChecksumIndex]) {
                            if (HandlerChip.fromChip(12)) {
                                ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, mFrameStartIndex, (DATA_MISC[mFrameStartIndex + 2] & 0xff) + 5));
                            }
                            DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 2, (DATA_MISC[mFrameStartIndex + 2] & 0xff) + 2);
                            // With the loop increment, scanning resumes right after the checksum;
                            // on a mismatch the two increments step over the header.
                            mFrameStartIndex = mChecksumIndex;
                        } else {
                            mFrameStartIndex++;
                        }
                        mChecksumIndex = 0;
                    } else {
                        mChecksumIndex = 0;
                    }
                }
                mFrameStartIndex++;
            }
            // Drop everything before the scan position, so a partial frame or leftover bytes start
            // at index 0 for the next call.
            if (mFrameStartIndex != 0) {
                mSize -= mFrameStartIndex;
                if (mSize > 0) {
                    System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
                }
                mFrameStartIndex = 0;
            }
        }
    }

    /**
     * 写入数据
     *
     * @param bytes 数据
     */
    @Override
    public void write(int... bytes) {
        // Builds 0xe9, 0x5a, 0xa5, bytes[1..n-1], checksum; bytes[0] is neither sent nor summed.
        // write(0, 0x02, 0x10) gives E9 5A A5 02 10 11, since 0x12 - 1 = 0x11.
        final int len = bytes.length + 3;
        final int[] buffer = new int[len];
        buffer[0] = 0xe9;
        buffer[1] = 0x5a;
        buffer[2] = 0xa5;
        for (int i = 3; i < len - 1; i++) {
            buffer[i] = bytes[i - 2];
        }
        buffer[len - 1] = 0;
        for (int i = 1; i < bytes.length; i++) {
            buffer[len - 1] += bytes[i];
        }
        buffer[len - 1] = ((buffer[len - 1] - 1) & 0xff);
        realWrite(buffer);
        // The log starts at index 1, after the leading 0xe9.
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(buffer, 1, len - 1));
    }
}
