/*
 * Scans a 1024-byte buffer for 5-byte frames. Each frame starts with 0x55 and ends in a checksum
 * byte, and the three bytes between them go to DataCanbus.sCanbus.onHandle. Unmatched or
 * incomplete data stays buffered between calls. write frames outgoing data the same way as the
 * AoMing parser.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

/*================================================ CAN Analysis ================================================*/
public class CanbusTypeAoMingV5 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] value) {
        super.onReceive(value);

        if (value == null || value.length <= 0) return;

        // A chunk that would overflow empties the buffer before it is appended.
        if (mSize + value.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(value, 0, DATA_MISC, mSize, value.length);
        mSize += value.length;

        int dataLen = mSize;
        while (mFrameStartIndex < dataLen) {
            do {
                if (DATA_MISC[mFrameStartIndex] != 0x55) {
                    break;
                }

                if (mChecksumIndex > 512) {
                    mChecksumIndex = 0;
                    break;
                }

                mChecksumIndex = mFrameStartIndex + 4;
                // The frame is incomplete, so the next call rescans from the start of the buffer.
                if (mChecksumIndex >= mSize) {
                    mFrameStartIndex = 0;
                    return;
                }

                // The three body bytes are added with byte wrap-around, and the sum is then
                // inverted.
                byte checksum = DATA_MISC[mFrameStartIndex + 1];
                for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
                    checksum = (byte)(checksum + DATA_MISC[i]);
                }
                checksum = (byte)(~checksum);

                // 取反后的校验和按位反转
                int bCheckValue = checksum;
                // Swapping bit pairs, then pairs of pairs, then nibbles reverses the low 8 bits,
                // and the masks also drop the byte's sign extension. Example: body 01 02 03 sums
                // to 0x06, inverts to 0xF9 (11111001) and reverses to 0x9F (10011111).
                bCheckValue = ((bCheckValue & 0xAA) >> 1) | ((bCheckValue & 0x55) << 1);
                bCheckValue = ((bCheckValue & 0xCC) >> 2) | ((bCheckValue & 0x33) << 2);
                bCheckValue = ((bCheckValue & 0xF0) >> 4) | ((bCheckValue & 0x0F) << 4);

                // The received byte is masked to 0..255 so that it compares with the unsigned
                // reversed value.
                if (bCheckValue == (DATA_MISC[mChecksumIndex] & 0xFF)) {
                    DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, 3);
                    // After a valid frame the unread bytes move to the front of the buffer.
                    mSize -= mChecksumIndex + 1;
                    System.arraycopy(DATA_MISC, mChecksumIndex + 1, DATA_MISC, 0, mSize);
                    dataLen = mSize;
                    mFrameStartIndex = -1;
                }
                // A stray 0x55 is passed over: scanning goes on at its next byte.
                mChecksumIndex = 0;

            } while (false);
            mFrameStartIndex++;
        }
    }

    @Override
    public void write(int... values) {
        int i;
        // The outgoing layout matches CanbusTypeAoMing: E9 5A A5, then values[1] onward, then the
        // low byte of their sum minus one; values[0] is left out.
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
