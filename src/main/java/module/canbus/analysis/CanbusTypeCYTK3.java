/*
 * Finds fixed 11-byte frames that begin with 0x55 and end with 0xAA in a 1024-byte buffer. Each
 * frame goes whole to DataCanbus.sCanbus.onHandle, with no checksum test. After each call the
 * scanned bytes are shifted out, so at most the last ten unscanned bytes wait for the next chunk.
 */
package module.canbus.analysis;

import app.ObjApp;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeCYTK3 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;

    @Override
    public void onReceive(byte[] value) {
        super.onReceive(value);

        if (value == null || value.length <= 0) {
            return;
        }

        if (mSize + value.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
        }
        // A single chunk larger than the whole buffer is dropped.
        if (value.length > DATA_MISC.length) {
            return;
        }
        System.arraycopy(value, 0, DATA_MISC, mSize, value.length);
        mSize += value.length;

        if (mSize < 11) {
            mFrameStartIndex = 0;
        } else {
            int dataLen = mSize;
            // After a match the scan moves on by one byte only, not past the frame. Example: with
            // 25 bytes buffered, positions 0 to 14 are tried and the last 10 bytes are kept.
            while (mFrameStartIndex + 10 < dataLen) {
                do {
                    if ((mFrameStartIndex + 10) >= mSize) {
                        break;
                    }

                    if (DATA_MISC[mFrameStartIndex] != 0x55 || DATA_MISC[mFrameStartIndex + 10] != (byte) 0xAA) {
                        break;
                    }

                    DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex, 11);

                } while (false);
                mFrameStartIndex++;
            }
        }

        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize > 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    @Override
    public void write(int... values) {
        int len = values.length;
        // values[0] is replaced by E9 and the rest is copied unchanged; the log shows only the
        // bytes after that marker.
        int[] datas = new int[len];
        datas[0] = 0xE9;
        for (int i = 1; i < len; i++) {
            datas[i] = values[i];
        }
        realWrite(datas);

        ObjApp.getMsgView().msg(LogType.CANBUS, "Write---->: " + Print.hex(datas, 1, len - 1));
    }

}
