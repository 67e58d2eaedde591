/*
 * Finds eight-byte frames that begin 0xFA 0xF0 in the chunks passed to onReceive. For each frame
 * whose complemented-sum checksum matches, it hands the first seven bytes to
 * DataCanbus.sCanbus.onHandle. Unconsumed bytes stay in DATA_MISC. A frame cut short is scanned
 * again from its header on the next call, since there is no resume step. After compaction a hex
 * dump goes to the app's message view. write prefixes outgoing data with 0xE9 0x55 and appends a
 * complemented, folded checksum.
 */
package module.canbus.analysis;

import app.ObjApp;

import module.canbus.DataCanbus;

import util.Print;

public class CanbusTypeFYT4 extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);

        if (data != null && data.length > 0) {
            // An append past 1024 bytes drops all buffered bytes and restarts at index 0.
            if ((mSize + data.length) > (DATA_MISC.length)) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }

            System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
            mSize += data.length;

            int i, length, checksum;

            byte[] buffer = DATA_MISC;

            // Fewer than eight bytes cannot hold a frame, so parsing waits for more data.
            if (mSize < 8) {
                return;
            }

            length = mSize;

            // The + 1 keeps the second header byte inside the received data.
            while (mFrameStartIndex + 1 < length) {
                if (buffer[mFrameStartIndex] == (byte) 0xFA && buffer[mFrameStartIndex + 1] == (byte) 0xF0) {
                    // The checksum byte sits seven bytes after the header: FA F0, five body bytes,
                    // then the checksum.
                    mChecksumIndex = 7;

                    if (mChecksumIndex > 512) {
                        mChecksumIndex = 0;
                    } else {
                        mChecksumIndex += mFrameStartIndex;

                        if (mChecksumIndex >= mSize) {
                            // The relative offset is left behind, but the next scan sets
                            // mChecksumIndex again before reading it, so after compaction the
                            // partial frame is simply found again from its header.
                            mChecksumIndex -= mFrameStartIndex;
                            break;
                        } else {
                            checksum = buffer[mFrameStartIndex + 2] & 0xFF;

                            for (i = 3; i < mChecksumIndex - mFrameStartIndex; i++) {
                                checksum += buffer[mFrameStartIndex + i];
                            }

                            // Takes the complement of the byte sum of bytes 2 to 6; signed
                            // additions give the same low byte. For body 01 02 03 04 05 the sum is
                            // 0x0F, so the checksum must be 0xF0.
                            checksum = (0xFF - checksum) & 0xFF;

                            if (checksum == (buffer[mFrameStartIndex + 7] & 0xFF)) {
                                DataCanbus.sCanbus.onHandle(buffer, mFrameStartIndex, mChecksumIndex - mFrameStartIndex);
                                mFrameStartIndex = mChecksumIndex;
                            } else {
                                // With the increment below, this skips both header bytes.
                                mFrameStartIndex++;
                            }

                            mChecksumIndex = 0;
                        }
                    }
                }

                mFrameStartIndex++;
            }

            // Move unprocessed bytes to the front of the buffer
            if (mFrameStartIndex != 0) {
                mSize -= mFrameStartIndex;

                if (mSize != 0) {
                    System.arraycopy(buffer, mFrameStartIndex, buffer, 0, mSize);
                    // Only when bytes remain, Print.hex of DATA_MISC at the pre-reset
                    // mFrameStartIndex, length 8, is sent to the message view.
                    ObjApp.getMsgView().msg(Print.hex(DATA_MISC, mFrameStartIndex, 8));
                }

                mFrameStartIndex = 0;
            }
        }
    }

    @Override
    public void write(int... data) {
        int i, len, checksum, count;

        len = data.length + 2;
        int[] array = new int[len];

        array[0] = 0xE9;
        array[1] = 0x55;

        for (i = 2, count = 1; i < (len - 1); i++, count++) {
            if (count < data.length) {
                array[i] = data[count];
            } else {
                break;
            }
        }

        checksum = 0;

        for (i = 1; i < data.length; i++) {
            checksum += data[i];
        }

        // The sum of data[1..] is complemented and folded, so a sum of 3 gives 0xFFFFFFFC, then
        // 0x1FB, stored as byte 0xFB.
        checksum ^= 0xFFFFFFFF;
        checksum = ((((checksum >> 8) & 0xFF) + (checksum & 0XFF)));

        array[len - 1] = (byte) checksum;

        realWrite(array);
    }
}
