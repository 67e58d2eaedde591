/*
 * Reassembles frames from byte chunks that may split them anywhere, and sends commands in the same
 * framing. onReceive appends each chunk to a 1024-byte buffer and looks for a 0x2d header followed
 * by one byte and a length byte. It checks an inverted-sum checksum, hands each valid body to
 * DataCanbus.sCanbus.onHandle and shifts unread bytes to the front. A frame cut off at the end of
 * a chunk is kept through mChecksumIndex so the next call finishes it first.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeZHTD extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * When nonzero between calls, this is the checksum offset of a partial frame whose header has
     * already been moved to index 0.
     */
    private int mChecksumIndex = 0;

    public CanbusTypeZHTD() {
    }

    @Override
    public void onReceive(byte[] bytes) {
        super.onReceive(bytes);
        if (bytes == null || bytes.length <= 0) {
            return;
        }

        // A chunk that would overflow the buffer drops every buffered byte and any pending frame.
        if (mSize + bytes.length > 1024) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }

        System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
        mSize += bytes.length;

        //check sum
        if (mChecksumIndex != 0) {
            if (mChecksumIndex >= mSize) {
                return;
            }

            // The pending frame starts at index 0, so its checksum covers indexes 1 to
            // mChecksumIndex - 1.
            byte checksum = DATA_MISC[1];
            for (int i = 2; i < mChecksumIndex; i++) {
                checksum += DATA_MISC[i];
            }
            checksum = (byte) ~checksum;
            if (checksum == DATA_MISC[mChecksumIndex]) {
                if (HandlerChip.fromChip(12)) {
                    ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, mChecksumIndex + 1));
                }
                DataCanbus.sCanbus.onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // On a mismatch, scanning resumes just past the old header byte.
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;
        }

        // Stopping two bytes short of mSize keeps the length byte at mFrameStartIndex + 2 inside
        // the received data.
        int end = mSize - 2;
        while (mFrameStartIndex < end) {
            if (DATA_MISC[mFrameStartIndex] == 45) {
                // Example: a header at 0 followed by 0x10, 0x02, 0x0A, 0x0B gives checksum index 5
                // and expected checksum ~(0x10+0x02+0x0A+0x0B) = ~0x27 = 0xD8. onHandle then
                // receives the 4 bytes after the header.
                mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xff;
                if (mChecksumIndex > 512) {
                    mChecksumIndex = 0;
                } else {
                    mChecksumIndex = mChecksumIndex + mFrameStartIndex + 3;
                    if (mChecksumIndex >= mSize) {
                        // The offset is kept relative to the header because the compaction below
                        // moves the header to index 0.
                        mChecksumIndex = mChecksumIndex - mFrameStartIndex;
                        break;
                    }

                    byte checksum = DATA_MISC[mFrameStartIndex + 1];
                    for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
                        checksum += DATA_MISC[i];
                    }
                    checksum = (byte) ~checksum;
                    if (checksum == DATA_MISC[mChecksumIndex]) {
                        if (HandlerChip.fromChip(12)) {
                            ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, mFrameStartIndex, mChecksumIndex - mFrameStartIndex + 1));
                        }
                        DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                        // Together with the increment below, scanning resumes after the checksum
                        // byte; a failed check advances only one byte.
                        mFrameStartIndex = mChecksumIndex;
                    }
                    mChecksumIndex = 0;
                }
            }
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

    /**
     * The frame is 0x91, 0x2d, then data[1] onward, then the sum of those values XOR 0xff; data[0]
     * is not placed in the frame.
     */
    @Override
    public void write(int... data) {
        int[] buffer = new int[data.length + 2];
        buffer[0] = 0x91;
        buffer[1] = 0x2d;
        for (int i = 2; i < buffer.length - 1; i++) {
            buffer[i] = data[i - 1];
        }
        buffer[buffer.length - 1] = 0;
        for (int i = 1; i < data.length; i++) {
            buffer[buffer.length - 1] += data[i];
        }
        buffer[buffer.length - 1] = buffer[buffer.length - 1] ^ 0xff;
        realWrite(buffer);
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(buffer, 1, buffer.length - 1));
    }
}
