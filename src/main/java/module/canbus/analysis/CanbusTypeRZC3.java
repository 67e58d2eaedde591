/*
 * Frames an incoming byte stream on 0xfd headers protected by a 16-bit sum sent high byte first.
 * Each valid body goes to DataCanbus.sCanbus.onHandle, and write builds matching outgoing frames.
 * onReceive appends to DATA_MISC, completes a frame whose two checksum bytes were still missing,
 * scans for further headers, then shifts leftover bytes to the front. The index fields keep this
 * state between calls.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeRZC3 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * While non-zero between calls, index of the high checksum byte of a cut-short frame whose
     * header is at index 0.
     */
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (null == data || data.length <= 0) {
            return;
        }
        if (mSize + data.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
        mSize += data.length;

        // finish a frame whose checksum bytes had not arrived yet
        if (mChecksumIndex != 0) {
            // Both checksum bytes, at mChecksumIndex and the one after, must be buffered.
            if (mChecksumIndex + 1 >= mSize) {
                return;
            }
            // Bytes are masked to unsigned before summing, so the int holds the full sum whose
            // upper and lower bytes are then compared.
            int check = DATA_MISC[1] & 0xff;
            for (int i = 2; i < mChecksumIndex; ++i) {
                check += DATA_MISC[i] & 0xff;
            }
            int _h = (check >> 8) & 0xff, _l = (check) & 0xff;
            if (_h == (DATA_MISC[mChecksumIndex] & 0xff) && _l == (DATA_MISC[mChecksumIndex + 1] & 0xff)) {
                if (HandlerChip.fromChip(12)) {
                    ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, mChecksumIndex + 1));
                }
                DataCanbus.sCanbus.onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                // Skips both checksum bytes.
                mFrameStartIndex = mChecksumIndex + 2;
            } else {
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;
        }
        // At least four bytes must be buffered from the scan position.
        int end = mSize - 3;
        while (mFrameStartIndex < end) {
            if (DATA_MISC[mFrameStartIndex] == (byte) 0xfd) {
                mChecksumIndex = (DATA_MISC[mFrameStartIndex + 1] & 0xFF);
                if (mChecksumIndex >= 2 && mChecksumIndex <= 512) {
                    // L counts from the header to the low checksum byte. For example, FD 04 10 00
                    // 14 has L=4 and its high byte at offset 3; the sum 04+10 = 0x0014 matches 00
                    // 14, and onHandle gets 04 10.
                    mChecksumIndex += mFrameStartIndex - 1;
                    // The low checksum byte is not here yet; keep the offset for the pending
                    // branch.
                    if (mChecksumIndex >= mSize - 1) {
                        mChecksumIndex -= mFrameStartIndex;
                        break;
                    }
                    int check = DATA_MISC[mFrameStartIndex + 1] & 0xff;
                    for (int i = mFrameStartIndex + 2; i < mChecksumIndex; ++i) {
                        check += DATA_MISC[i] & 0xff;
                    }
                    int _h = (check >> 8) & 0xff, _l = (check) & 0xff;
                    if (_h == (DATA_MISC[mChecksumIndex] & 0xff) && _l == (DATA_MISC[mChecksumIndex + 1] & 0xff)) {
                        if (HandlerChip.fromChip(12)) {
                            ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, mFrameStartIndex, mChecksumIndex - mFrameStartIndex + 1));
                        }
                        DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                        // Together with the increment below, moves past both checksum bytes.
                        mFrameStartIndex = mChecksumIndex + 1;
                    }
                    mChecksumIndex = 0;
                } else {
                    mChecksumIndex = 0;
                }
            }
            mFrameStartIndex++;
        }
        // Compacts only when the scan position lies inside both buffer and data; a position past
        // the buffer's capacity clears everything instead.
        if (mFrameStartIndex != 0 && mFrameStartIndex < DATA_MISC.length && mSize >= mFrameStartIndex) {
            mSize = mSize - mFrameStartIndex;
            if (mSize > 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        } else if (mFrameStartIndex != 0 && mFrameStartIndex >= DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
    }

    @Override
    public void write(int... ints) {
        int[] data = new int[ints.length + 3];
        data[0] = 0xE9;
        data[1] = 0xFD;
        int i = 2, k = 1;
        while (i < data.length - 2 && k < ints.length) {
            data[i++] = ints[k++];
        }
        int j = 1, sum = 0;
        while (j < ints.length) {
            sum += ints[j++];
        }
        data[data.length - 2] = (sum >> 8) & 0xff;
        data[data.length - 1] = (sum) & 0xff;
        realWrite(data);
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(data, 1, data.length - 1));
    }
}
