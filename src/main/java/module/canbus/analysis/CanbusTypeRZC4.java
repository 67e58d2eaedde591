/*
 * Frames an incoming byte stream on 0xfd headers with a length byte and an 8-bit additive
 * checksum. Each valid body is passed to DataCanbus.sCanbus.onHandle straight from the buffer, and
 * write builds outgoing frames. Each onReceive call appends to DATA_MISC, completes a frame left
 * waiting for its checksum, scans for more headers and then moves unconsumed bytes to the front.
 * The fields therefore carry state from one call to the next.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeRZC4 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * Non-zero between calls only while a frame awaits its checksum; it then holds that checksum's
     * index, with the frame's header at index 0.
     */
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (null == data || data.length <= 0) {
            return;
        }
        // A chunk that would overflow discards everything buffered, including a pending frame.
        if (mSize + data.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
        mSize += data.length;

        // finish a frame whose checksum byte had not arrived yet
        if (mChecksumIndex != 0) {
            if (mChecksumIndex >= mSize) {
                return;
            }
            // Sums from the length byte at index 1 in byte arithmetic, so the total wraps to 8
            // bits.
            byte check = DATA_MISC[1];
            for (int i = 2; i < mChecksumIndex; ++i) {
                check += DATA_MISC[i];
            }
            check &= (0xff);
            if (check == DATA_MISC[mChecksumIndex]) {
                if (HandlerChip.fromChip(12)) {
                    ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, mChecksumIndex + 1));
                }
                DataCanbus.sCanbus.onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // A wrong checksum rejects only the header at index 0.
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;
        }
        int end = mSize - 2;
        while (mFrameStartIndex < end) {
            if (DATA_MISC[mFrameStartIndex] == (byte) 0xfd) {
                // L is the checksum's offset from the header; e.g. FD 03 20 23 checks 03+20 = 23
                // and passes the two bytes 03 20 to onHandle.
                mChecksumIndex = (DATA_MISC[mFrameStartIndex + 1] & 0xFF);
                if (mChecksumIndex <= 512) {
                    mChecksumIndex += mFrameStartIndex;
                    if (mChecksumIndex >= mSize) {
                        mChecksumIndex -= mFrameStartIndex;
                        // Keeps the offset relative to the header, which compaction below moves to
                        // index 0.
                        break;
                    }
                    byte check = DATA_MISC[mFrameStartIndex + 1];
                    for (int i = mFrameStartIndex + 2; i < mChecksumIndex; ++i) {
                        check += DATA_MISC[i];
                    }
                    check &= (0xff);
                    if (check == DATA_MISC[mChecksumIndex]) {
                        if (HandlerChip.fromChip(12)) {
                            ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, mFrameStartIndex, mChecksumIndex - mFrameStartIndex + 1));
                        }
                        DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                        // The loop's increment then steps past the checksum.
                        mFrameStartIndex = mChecksumIndex;
                    }
                    mChecksumIndex = 0;
                } else {
                    mChecksumIndex = 0;
                }
            }
            mFrameStartIndex++;
        }
        // Drops bytes before the scan position; if no header was found, the final two bytes are
        // kept in case they start a frame.
        if (mFrameStartIndex != 0) {
            mSize = mSize - mFrameStartIndex;
            if (mSize > 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    @Override
    public void write(int... ints) {
        int[] data = new int[ints.length + 2];
        data[0] = 0xE9;
        data[1] = 0xFD;
        int i = 2, k = 1;
        while (i < data.length - 1 && k < ints.length) {
            data[i++] = ints[k++];
        }
        data[data.length - 1] = 0;
        int j = 1;
        while (j < ints.length) {
            data[data.length - 1] += ints[j++];
        }
        data[data.length - 1] &= ~0;
        realWrite(data);
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(data, 1, data.length - 1));
    }
}
