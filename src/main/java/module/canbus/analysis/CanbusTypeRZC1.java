/*
 * Reassembles an incoming byte stream into checksummed frames, hands each valid one to
 * DataCanbus.sCanbus.onHandle, and builds outgoing frames in write. onReceive appends each chunk
 * to DATA_MISC. It then completes a frame left pending by the previous call, scans for 0xfd, 0xfc
 * or 0xfe headers, and finally shifts unconsumed bytes to the front. The index fields carry scan
 * state from one call to the next, so chunks must be passed in stream order.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeRZC1 extends AnalysisBase {
    /**
     * Header byte of the last 0xfd frame the scan found; the pending-frame branch reads it.
     */
    private byte head;
    /**
     * Accumulation buffer: bytes [0, mSize) are received but not yet consumed.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * Non-zero between calls only when a 0xfc/0xfe frame was cut short. It then holds that frame's
     * checksum index, counted with the header moved to index 0 by the compaction at the end of
     * onReceive.
     */
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (null == data || data.length <= 0) {
            return;
        }
        // If the chunk would not fit, all buffered bytes and any pending frame are dropped rather
        // than growing the buffer.
        if (mSize + data.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
        mSize += data.length;

        // finish a frame whose checksum byte had not arrived yet
        if (mChecksumIndex != 0) {
            // Still short of the checksum byte: keep waiting and skip scanning.
            if (mChecksumIndex >= mSize) {
                return;
            }
            // The pending frame sits at index 0, so the sum runs from its length byte at 1 up to
            // the byte before the checksum, wrapping to 8 bits through byte arithmetic.
            byte check = DATA_MISC[1];
            for (int i = 2; i < mChecksumIndex; ++i) {
                check += DATA_MISC[i];
            }
            check &= (0xff);
            if (check == DATA_MISC[mChecksumIndex]) {
                if (head == 0xfd) {
                    byte[] SEND_DATA = new byte[6];
                    SEND_DATA[0] = (byte) 5;
                    System.arraycopy(DATA_MISC, 0, SEND_DATA, 1, 5);
                    if (HandlerChip.fromChip(12)) {
                        ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(SEND_DATA, 0, SEND_DATA.length));
                    }
                    DataCanbus.sCanbus.onHandle(SEND_DATA, 0, SEND_DATA.length);
                } else {
                    // Repacks as length, header, then the data bytes; e.g. FC 03 10 13 gives L=3
                    // and copies the single data byte 10 after 03 FC.
                    int mLength = (DATA_MISC[mFrameStartIndex + 1] & 0xFF);
                    byte[] SEND_DATA = new byte[mLength + 1];
                    SEND_DATA[0] = (byte) mLength;
                    SEND_DATA[1] = DATA_MISC[mFrameStartIndex];
                    System.arraycopy(DATA_MISC, mFrameStartIndex + 2, SEND_DATA, 2, mLength - 2);
                    if (HandlerChip.fromChip(12)) {
                        ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(SEND_DATA, 0, SEND_DATA.length));
                    }
                    DataCanbus.sCanbus.onHandle(SEND_DATA, 0, SEND_DATA.length);
                }
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // On a bad checksum, scanning resumes one byte past the rejected header.
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;
        }
        // Requiring start < mSize - 2 guarantees the byte after a header is buffered before it is
        // read as a length.
        int end = mSize - 2;
        while (mFrameStartIndex < end) {
            if (DATA_MISC[mFrameStartIndex] == (byte) 0xfd) {
                head = DATA_MISC[mFrameStartIndex];
                // 0xfd frames have a fixed layout with four bytes after the header and the
                // checksum at offset 5; e.g. FD 01 02 03 04 0A sums 01+02+03+04=0x0A and is passed
                // on as {5, FD, 01, 02, 03, 04}.
                mChecksumIndex = 5;
                if (mChecksumIndex <= 512) {
                    mChecksumIndex += mFrameStartIndex;
                    if (mChecksumIndex >= mSize) {
                        // An incomplete 0xfd frame is not deferred; its header is kept and
                        // rescanned once more data has arrived.
                        mChecksumIndex = 0;
                        break;
                    }
                    byte check = DATA_MISC[mFrameStartIndex + 1];
                    for (int i = mFrameStartIndex + 2; i < mChecksumIndex; ++i) {
                        check += DATA_MISC[i];
                    }
                    check &= (0xff);
                    if (check == DATA_MISC[mChecksumIndex]) {
                        byte[] SEND_DATA = new byte[6];
                        SEND_DATA[0] = (byte) 5;
                        System.arraycopy(DATA_MISC, mFrameStartIndex, SEND_DATA, 1, 5);
                        DataCanbus.sCanbus.onHandle(SEND_DATA, 0, SEND_DATA.length);
                        // Points at the checksum so the increment below moves just past the frame.
                        mFrameStartIndex = mChecksumIndex;
                    }
                    mChecksumIndex = 0;
                } else {
                    mChecksumIndex = 0;
                }
            } else if (DATA_MISC[mFrameStartIndex] == (byte) 0xfc || DATA_MISC[mFrameStartIndex] == (byte) 0xfe) {
                // For 0xfc/0xfe the second byte L is the checksum's offset from the header, so the
                // frame spans L+1 bytes.
                mChecksumIndex = (DATA_MISC[mFrameStartIndex + 1] & 0xFF);
                if (mChecksumIndex >= 2 && mChecksumIndex <= 512) {
                    mChecksumIndex += mFrameStartIndex;
                    if (mChecksumIndex >= mSize) {
                        // Stored relative to the header, which compaction will move to index 0,
                        // for the pending branch above.
                        mChecksumIndex -= mFrameStartIndex;
                        break;
                    }
                    byte check = DATA_MISC[mFrameStartIndex + 1];
                    for (int i = mFrameStartIndex + 2; i < mChecksumIndex; ++i) {
                        check += DATA_MISC[i];
                    }
                    check &= (0xff);
                    if (check == DATA_MISC[mChecksumIndex]) {
                        int mLength = (DATA_MISC[mFrameStartIndex + 1] & 0xFF);
                        byte[] SEND_DATA = new byte[mLength + 1];
                        SEND_DATA[0] = (byte) mLength;
                        SEND_DATA[1] = DATA_MISC[mFrameStartIndex];
                        System.arraycopy(DATA_MISC, mFrameStartIndex + 2, SEND_DATA, 2, mLength - 2);
                        DataCanbus.sCanbus.onHandle(SEND_DATA, 0, SEND_DATA.length);
                        mFrameStartIndex = mChecksumIndex;
                    }
                    mChecksumIndex = 0;
                } else {
                    mChecksumIndex = 0;
                }
            }
            mFrameStartIndex++;
        }
        // Drops consumed bytes and shifts the rest down so a kept header lands at index 0; when no
        // header was found, the last two bytes are kept.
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
