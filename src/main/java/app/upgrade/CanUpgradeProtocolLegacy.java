/*
 * Streams a firmware image to a CAN device: loadFirmware reads the file into memory, sends a start
 * frame with its last four bytes, sets the busy flag and posts mUpdateTask to repeat that frame.
 * onBytes rebuilds 0x2E-headed, checksummed frames from the byte stream and hands each one to
 * handleFrame. There, opcode 0xE4 requests one 128-byte block by number and 0xE2 carries a command
 * for handleCommand. Blocks are numbered over the whole image, so the block count is the size
 * divided by 128, rounded up. mState, shared by the task and the command handler, is -1 when idle,
 * 0 while the start frame repeats and 1 after command 0x01 or 0x02.
 */
package app.upgrade;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import app.canbus2.ProtocolState;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.SystemUtil;

/**
 * CAN update protocol that sends the firmware in blocks of 128 bytes;
 * the last, partial block is padded with 0xFF.
 */
public class CanUpgradeProtocolLegacy extends UpgradeBase implements ByteArrayListener {
    private final boolean DEBUG = false;

    /**
     * Whole image as read from the file; unlike the block layout, the start frame still takes its
     * last four bytes.
     */
    private byte[] mBuffer;

    private int mBufferSize;

    /**
     * Unparsed received bytes, kept from index 0 to mReciverPos; mEndSkip, when non-zero, marks
     * the checksum index of an incomplete frame at index 0.
     */
    private final byte[] mReciverBuffer = new byte[1024];

    private int mReciverPos = 0;
    private int mSkipPos = 0;
    private int mEndSkip = 0;

    private byte[] mUpdataStartInt = new byte[] {0x00};

    private int mState = -1;
    private int mCurrentTryTime = 0;
    private int mCurrentIndex = 0;
    private byte[] mUpdataData = new byte[64];

    Runnable mUpdateTask = new Runnable(){

        @Override
        public void run() {
            // In state 0 runs one to three resend the start frame with a 20 ms pause, and the
            // fourth resets the counter and calls finishTransfer; otherwise the task re-posts
            // itself at the front of the UI queue.
            if (mState == 0) {
                mCurrentIndex++;
                if (mCurrentIndex == 4) {
                    mCurrentIndex = 0;
                    finishTransfer();
                } else {
                    ProtocolState.canBusHandler.send(0x2E, 0xE1, 0x04, mBuffer[mBufferSize - 4], mBuffer[mBufferSize - 3],mBuffer[mBufferSize - 2], mBuffer[mBufferSize - 1]);
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {

                    }
                }
            } else {
                ScreenManager.postToUiThreadFront(this);
            }
        }

    };

    @Override
    public void reset() {
        // Posts the task once more if a transfer was still starting, then clears the image and the
        // busy flag.
        if (mState == 0) {
            ScreenManager.postToUiThreadFront(mUpdateTask);
        }
        mState = -1;
        mBuffer = null;
        CanState.busy = 0;
    }

    private void finishTransfer() {
        ScreenManager.sendInitPacketA();
    }

    /**
     * Only source 0 and files[0] are used. Open or read failures, and images under four bytes (the
     * index throws), report event (2, 4) before any state changes.
     */
    @Override
    public void loadFirmware(int from, int[] addrs, float[] params, String[] files) {
        if (from == 0) {
            if (files == null || files.length == 0) {
                return;
            }
            InputStream is = null;
            try {
                is = new FileInputStream(files[0]);
                mBufferSize = is.available();
                mBuffer = new byte[mBufferSize];
                is.read(mBuffer);
                Log.d("CAN", "mBuffer[0]="+mBuffer[0]+"mBuffer[1]="+mBuffer[1]+"mBuffer[2]="+mBuffer[2]);
                // Start frame: header 0x2E, opcode 0xE1, length 4, then the last four image bytes.
                ProtocolState.canBusHandler.send(0x2E, 0xE1, 0x04, mBuffer[mBufferSize - 4], mBuffer[mBufferSize - 3],mBuffer[mBufferSize - 2], mBuffer[mBufferSize - 1]);
            } catch (Exception e) {
                e.printStackTrace();
                ScreenManager.sendEvent(2, 4);
                return;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when the image loaded and the start frame was sent.
            CanState.busy = 1;
            finishTransfer();
            mCurrentTryTime = 0;
            mState = 0;
            mCurrentIndex = 0;
            ScreenManager.postToUiThread(mUpdateTask);
        }
    }

    /**
     * data[offset] is the opcode, data[offset + 1] the length, and data[offset + 2] onward the
     * payload.
     */
    public void handleFrame(byte[] data, int offset, int length) {

        Log.d("CAN", "SOUL :" + HexFormatter.toHexString(data,offset,length));
        byte opcode = data[offset];


        switch (opcode) {
            case (byte) 0xE4:
                // The block number comes from two big-endian payload bytes, and request1 is its
                // byte offset in the image.
                int request1 = ((data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff)) * 128;
                int id = ((data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff));

                ScreenManager.sendEvent(1, 100);
                // Total is the block count rounded up: a 300-byte image has 2 full blocks and 44
                // bytes left, so 3 blocks, and id 1 then reports 100 / 3 = 33 percent.
                int Total = mBufferSize / 128;
                int DataLeft = mBufferSize % 128;
                if (DataLeft != 0) {
                    Total++;
                }

                if (mBufferSize != 0) {
                    ScreenManager.sendEvent(0, (id * 100 / Total));
                }
                if (mBuffer != null) {
                    byte[] updataByte;
                    // Blocks below mBufferSize / 128 are full and copied whole; with 300 bytes,
                    // ids 0 and 1 copy from offsets 0 and 128.
                    if (id < mBufferSize / 128) {
                        updataByte = new byte[128 + 5];
                        System.arraycopy(mBuffer, request1, updataByte, 5, 128);
                    } else {
                        // Any later block starts as 133 bytes of 0xFF; the five header bytes are
                        // overwritten below.
                        byte[] zerodata = new byte[128 + 5];
                        for (int i = 0; i < zerodata.length; i++) {
                            zerodata[i] = (byte) 0xff;
                        }
                        updataByte = zerodata;
                        Log.d("CAN", "SOUL : blockstart=" + (id * 128) + " mLastleftData =" + DataLeft + " mBufferSize=" + mBufferSize);
                        // Only the block holding the remainder copies DataLeft bytes, so with 300
                        // bytes id 2 copies 44 bytes from offset 256. Higher ids, and id 2 of a
                        // 256-byte image, send 0xFF only.
                        if (id == mBufferSize / 128) {
                            System.arraycopy(mBuffer, request1, zerodata, 5, DataLeft);
                        }
                    }

                    // Header: E3 E3 82 and the block number high byte first, followed by the 128
                    // payload bytes.
                    updataByte[0] = (byte) 0xE3;
                    updataByte[1] = (byte) 0xE3;
                    updataByte[2] = (byte) 0x82;
                    updataByte[3] = (byte) (id >> 8);
                    updataByte[4] = (byte) (id & 0xff);
                    ProtocolState.canBusHandler.send(SystemUtil.bytesToUnsignedInts(updataByte));
                }
                break;
            case (byte) 0xE2:
                handleCommand(data[offset + 2]);
                break;
            default:
                break;
        }
    }

    private void handleCommand(byte command) {
        switch (command) {
            case (byte) 0x01:
                // Same rounded-up count as in handleFrame, used only in the log; an empty packet
                // is sent and state 1 stops the start-frame repeats.
                int block = (mBufferSize % 128 == 0) ?
                        mBufferSize / 128 :
                        ((mBufferSize / 128) + 1);
                byte[] updataByte = null;
                updataByte = new byte[] {};
                Log.d("CAN", "block =" + block);
                ProtocolState.canBusHandler.send(SystemUtil.bytesToUnsignedInts(updataByte));
                mState = 1;
                break;
            case (byte) 0x02:
                mState = 1;
                ScreenManager.sendEvent(2, 1);
                break;
            // Command 0x00 gives the same event as a failed load, and 0x03 first sets progress to
            // 100.
            case (byte) 0x00:
                ScreenManager.sendEvent(2, 4);
                break;
            case (byte) 0x03:
                ScreenManager.sendEvent(0, 100);
                ScreenManager.sendEvent(2, 3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onBytes(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        // On overflow all buffered bytes and any pending partial frame are dropped.
        if (mReciverPos + data.length > 1024) {
            mReciverPos = 0;
            mSkipPos = 0;
            mEndSkip = 0;
        }

        System.arraycopy(data, 0, mReciverBuffer, mReciverPos, data.length);
        mReciverPos += data.length;

        // A pending frame sits at index 0, so its sum runs from index 1 to mEndSkip - 1. With the
        // checksum in place the frame is handled and scanning skips past it; otherwise scanning
        // restarts at index 1.
        if (mEndSkip != 0) {
            if (mEndSkip >= mReciverPos) {
                return;
            } else {
                byte sum = mReciverBuffer[1];
                for (int i = 2; i < mEndSkip; i++) {
                    sum += mReciverBuffer[i];
                }

                sum = (byte) (~sum);
                if (sum == mReciverBuffer[mEndSkip]) {
                    handleFrame(mReciverBuffer,1, mEndSkip - 1);
                    mSkipPos = mEndSkip + 1;
                } else {
                    mSkipPos = 1;
                }
                mEndSkip = 0;
            }
        }

        int pos;

        // A header at index 10 with length 4, with 13 bytes buffered, puts the checksum at 17.
        // That is past the data, so 7 is stored, three bytes move to index 0, and later calls wait
        // until eight bytes are buffered.
        for (pos = mSkipPos; pos < mReciverPos - 2; pos = mSkipPos) {
            if (mReciverBuffer[pos] == (byte)0x2E) {
                mEndSkip = (mReciverBuffer[pos + 2] & 0xff);
                if (mEndSkip > 512) {
                    mEndSkip = 0;
                } else {
                    mEndSkip += pos + 3;
                    // Keeps the checksum index relative to the frame start, which the compaction
                    // below moves to index 0.
                    if (mEndSkip >= mReciverPos) {
                        mEndSkip = mEndSkip - pos;
                        break;
                    } else {
                        byte sum = mReciverBuffer[pos + 1];
                        for (int i = pos + 2; i < mEndSkip; i++) {
                            sum += mReciverBuffer[i];
                        }

                        sum = (byte) (~sum);
                        // The checksum must equal the bitwise NOT of the byte-wide sum of opcode,
                        // length and payload. A match hands the frame to handleFrame and resumes
                        // after the checksum; a mismatch, with the increment below, moves two
                        // bytes on.
                        if (sum == mReciverBuffer[mEndSkip]) {
                            handleFrame(mReciverBuffer, mSkipPos + 1, mEndSkip - mSkipPos - 1);
                            mSkipPos = mEndSkip;
                        } else {
                            mSkipPos++;
                        }
                        mEndSkip = 0;
                    }
                }
            }

            mSkipPos++;
            continue;
        }

        // Consumed bytes are shifted out so parsing always restarts at index 0; after a full scan
        // at most two bytes remain.
        if (pos != 0) {
            mReciverPos = mReciverPos - pos;
            if (mReciverPos > 0) {
                System.arraycopy(mReciverBuffer, pos, mReciverBuffer, 0, mReciverPos);
            }

            mSkipPos = 0;
        }
    }
}
