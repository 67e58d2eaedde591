/*
 * Extracts fixed ten-byte frames that begin 55 55 and end AA AA from the chunks passed to
 * onReceive, with no checksum. Each whole frame, markers included, is passed to
 * DataCanbus.sCanbus.onHandle. Unconsumed bytes stay in DATA_MISC. A frame whose end marker has
 * not yet arrived is finished on the next call, after compaction moves it to index 0. write sends
 * nothing.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeLSDTBSDRadar extends AnalysisBase {
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);

        if (data != null && data.length > 0) {
            // An append past 1024 bytes drops everything buffered and restarts at index 0.
            if ((mSize + data.length) > (DATA_MISC.length)) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }

            System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
            mSize += data.length;

            int length;
            byte[] buffer = DATA_MISC;

            // Finish a frame whose end marker had not arrived yet
            if (mChecksumIndex != 0) {
                if (mChecksumIndex >= mSize) {
                    return;
                } else {
                    // With the frame at index 0, the end marker is checked at indices 8 and 9.
                    if (buffer[mChecksumIndex - 1] == (byte) 0xAA && buffer[mChecksumIndex] == (byte) 0xAA) {
                        DataCanbus.sCanbus.onHandle(buffer, 0, 10);
                        mFrameStartIndex = mChecksumIndex + 1;
                    } else {
                        // On a mismatch the scan resumes past both 0x55 header bytes.
                        mFrameStartIndex = 2;
                    }

                    mChecksumIndex = 0;
                }
            }

            // Three bytes of margin keep the second header byte inside the received data.
            length = mSize - 3;

            while (mFrameStartIndex < length) {
                if (buffer[mFrameStartIndex] == (byte) 0x55 && buffer[mFrameStartIndex + 1] == (byte) 0x55) {
                    if (mChecksumIndex > 512) {
                        mChecksumIndex = 0;
                    } else {
                        // The last end-marker byte is nine bytes after the header, so a frame
                        // spans mFrameStartIndex to mFrameStartIndex + 9.
                        mChecksumIndex = mFrameStartIndex + 9;

                        if (mChecksumIndex >= mSize) {
                            // A relative offset of 9 is left for the resume step.
                            mChecksumIndex -= mFrameStartIndex;
                            break;
                        } else {
                            if (buffer[mChecksumIndex - 1] == (byte) 0xAA && buffer[mChecksumIndex] == (byte) 0xAA) {
                                DataCanbus.sCanbus.onHandle(buffer, mFrameStartIndex, 10);
                                // A match jumps to the last 0xAA so the increment below moves past
                                // the frame; otherwise the scan advances one byte.
                                mFrameStartIndex = mChecksumIndex;
                            }

                            mChecksumIndex = 0;
                        }
                    }
                }

                mFrameStartIndex++;
            }

            // Move unprocessed bytes to the front of the buffer
            if (mFrameStartIndex != 0) {
                // Consumed bytes are dropped so the next scan and pending offset begin at index 0.
                mSize -= mFrameStartIndex;

                if (mSize > 0) {
                    System.arraycopy(buffer, mFrameStartIndex, buffer, 0, mSize);
                }

                mFrameStartIndex = 0;
            }
        }
    }

    @Override
    public void write(int... data) {
    }
}
