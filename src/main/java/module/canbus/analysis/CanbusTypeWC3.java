/*
 * Performs the same stream reassembly as the WC2 parser, but it recognises only the 0x5a 0xa5
 * header and hands the handler a shorter slice. onReceive accumulates bytes in a 1024-byte buffer,
 * validates each frame's length-addressed checksum, forwards good frames to
 * DataCanbus.sCanbus.onHandle, and compacts the buffer. A frame split across calls is finished on
 * the next call through mChecksumIndex. write builds outgoing 0x5a 0xa5 frames with the matching
 * minus-one checksum.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeWC3 extends AnalysisBase{

    /**
     * Unconsumed received bytes; only indices 0 to mSize - 1 are valid.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * Non-zero only while a frame's header is at index 0 and its checksum byte has not yet
     * arrived; it then holds that checksum's offset.
     */
    private int mChecksumIndex = 0;

    /**
     * Each call appends data, finishes any pending frame, then scans the rest; null or empty input
     * changes nothing.
     */
    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (data == null || data.length <= 0) {
            return;
        }
        // Overflow drops all buffered bytes and any pending frame.
        if (mSize + data.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
        mSize += data.length;
        if (mChecksumIndex != 0) {
            if (mChecksumIndex >= mSize) {
                return;
            }
            // The pending frame's length byte is at index 2, because compaction moved its header
            // to index 0.
            byte checkSum = DATA_MISC[2];
            for (int i = 3; i < mChecksumIndex; i++) {
                checkSum += DATA_MISC[i];
            }
            // For 5A A5 02 01 02 03 ?, the checksum sits at offset 6, and 02+01+02+03 = 8 gives a
            // checksum of 07.
            checkSum = (byte) (((checkSum - 1) & 0xff));
            if (checkSum == DATA_MISC[mChecksumIndex]) {
                if (HandlerChip.fromChip(12)) {
                    ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, (DATA_MISC[2] & 0xff) + 3));
                }
                // The handler gets L bytes from the length byte, which is 02 01 for the frame
                // above; the log shows L+3 bytes from the header.
                DataCanbus.sCanbus.onHandle(DATA_MISC, 2, DATA_MISC[2] & 0xff);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // Mismatch: rescan after the two header bytes.
                mFrameStartIndex = 2;
            }
            mChecksumIndex = 0;
        }
        final int end = mSize - 3;
        while (mFrameStartIndex < end) {
            if (DATA_MISC[mFrameStartIndex] == 0x5a
                    && DATA_MISC[mFrameStartIndex + 1] == (byte) 0xa5) {
                if (mChecksumIndex <= 512) {
                    // The checksum offset is the header start plus 4 plus the length byte.
                    mChecksumIndex = mFrameStartIndex + 4 + (DATA_MISC[mFrameStartIndex + 2] & 0xff);
                    if (mChecksumIndex >= mSize) {
                        // Store the offset relative to the header, which the compaction below puts
                        // at index 0.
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
                            ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, mFrameStartIndex, (DATA_MISC[mFrameStartIndex + 2] & 0xff) + 3));
                        }
                        DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 2, DATA_MISC[mFrameStartIndex + 2] & 0xff);
                        // With the loop increment, scanning continues after the checksum; on a
                        // mismatch the two increments step over the header.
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
        // Shift the unconsumed bytes to the front of the buffer.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize > 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    /**
     * Sends 0xe9, 0x5a, 0xa5, bytes[1..n-1], then their byte sum minus 1; bytes[0] is not sent.
     */
    @Override
    public void write(int... bytes) {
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
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(buffer, 1, len - 1));
    }
}
