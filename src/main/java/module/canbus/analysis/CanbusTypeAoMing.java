/*
 * Reassembles receive frames from the serial stream in a 1024-byte buffer. Each frame is a fixed
 * 16 bytes: two header bytes, 13 body bytes and a checksum. The 13 body bytes of each checked
 * frame go to DataCanbus.sCanbus.onHandle. write builds the outgoing frame.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

// 接收帧: 88 A0 开头, 第15字节为从第2字节起的异或校验
public class CanbusTypeAoMing extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] value) {
        super.onReceive(value);

        if (value == null || value.length <= 0) return;

        // If the new chunk would overflow the buffer, everything held so far is dropped, not
        // shifted.
        if (mSize + value.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(value, 0, DATA_MISC, mSize, value.length);
        mSize += value.length;

        int dataLen = mSize;
        // Testing the header needs two bytes, hence the + 1 bound.
        while (mFrameStartIndex + 1 < dataLen) {
            do {
                if (!(DATA_MISC[mFrameStartIndex] == (byte) 0x88 && DATA_MISC[mFrameStartIndex + 1] == (byte) 0xA0)) {
                    break;
                }

                if (mChecksumIndex > 512) {
                    mChecksumIndex = 0;
                    break;
                }

                mChecksumIndex = mFrameStartIndex + 15;
                // The frame is not fully received, so the next call rescans from 0; bytes before
                // the header stay buffered until a later frame is consumed.
                if (mChecksumIndex >= mSize) {
                    mFrameStartIndex = 0;
                    return;
                }

                // Example: for a header at 0, the XOR covers DATA_MISC[2] to [14] and is compared
                // with DATA_MISC[15].
                byte checksum = DATA_MISC[mFrameStartIndex + 2];
                for (int i = mFrameStartIndex + 3; i < mChecksumIndex; i++) {
                    checksum = (byte) (checksum ^ DATA_MISC[i]);
                }

                if (checksum == DATA_MISC[mChecksumIndex]) {
                    DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 2, 13);
                    // A valid frame's bytes, and any before it, are removed and the rest moves to the front.
                    mSize -= mChecksumIndex + 1;
                    System.arraycopy(DATA_MISC, mChecksumIndex + 1, DATA_MISC, 0, mSize);
                    dataLen = mSize;
                    // -1 becomes 0 after the increment below, so scanning restarts at the new
                    // front of the buffer.
                    mFrameStartIndex = -1;
                }
                // A false header is passed over: scanning goes on at its next byte.
                mChecksumIndex = 0;

            } while (false);
            mFrameStartIndex++;
        }
    }

    @Override
    public void write(int... values) {
        int i;
        // The outgoing frame is E9 5A A5, then values[1] onward, then a checksum; values[0] is not
        // copied. For values {0, 0x10, 0x02} the frame is E9 5A A5 10 02 11, because (0x10 + 0x02
        // - 1) & 0xFF = 0x11.
        int[] datas = new int[values.length + 3];
        datas[0] = 0xE9;
        datas[1] = 0x5A;
        datas[2] = 0xA5;
        for (i = 3; i < datas.length - 1; i++) {
            datas[i] = values[i - 2];
        }
        datas[datas.length - 1] = 0x00;
        for (i = 1; i < values.length; i++) {
            datas[datas.length - 1] += values[i];
        }
        datas[datas.length - 1] = (datas[datas.length - 1] - 1) & 0xFF;
        realWrite(datas);
    }
}
