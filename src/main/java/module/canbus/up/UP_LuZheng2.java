/*
 * Drives a CAN-box firmware upgrade over the canbus link in fixed 128-byte blocks. cmd loads the
 * image, switches the MCU into CAN-box upgrade mode and sends an upgrade request, which a
 * one-second tick repeats until the box answers. onReceive rebuilds checksummed frames from the
 * byte stream and hands each one to onHandle. onHandle routes 0xEB and 0xED replies to
 * updateCanUpInfo, which answers each block acknowledgement with the next block and reports
 * progress and results through HandlerCanUp. mUpgradeStep is shared by the reply path, the tick
 * runnable and out(), and the resend stops only when it leaves 0.
 */
package module.canbus.up;

import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import dev.DataDev;
import dev.ToolkitDev;

import java.io.FileInputStream;
import java.io.InputStream;

import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Print;

public class UP_LuZheng2 extends CanUpBase implements IReceiver {

    /**
     * Command code for cmd(); objects[0] must hold the path of the image file.
     */
    public static final int C_UP_FILE_PATH = 0;

    /**
     * Keys passed to HandlerCanUp.update: current progress, total progress (set to 100) and a
     * result code from the UPDATA_ values below.
     */
    public static final int U_TIP_PROGRESS_CURR = 0;
    public static final int U_TIP_PROGRESS_TOTAL = 1;
    public static final int U_TIP_RESULT = 2;

    private final boolean DEBUG = true;

    public static final int UPDATA_START = 1;
    public static final int UPDATA_ING = 2;
    public static final int UPDATA_SUCCESS = 3;
    public static final int UPDATA_FAILED = 4;
    public static final int UPDATA_ERROR_UNMATE = 5;    //不匹配
    public static final int UPDATA_ERROR_LARGE = 6;     //文件过大
    public static final int UPDATA_ERROR_CHECKSUM = 7;  //校验错误
    public static final int UPDATA_ERROR_CSTID = 8;     //CST_ID错误
    public static final int UPDATA_ERROR_CONNECT = 9;       //CAN盒连接错误

    /**
     * Receive buffer of 1024 bytes. mSize counts the bytes held and mFrameStartIndex is the scan
     * position. mChecksumIndex is 0 when no frame is pending; otherwise it is the checksum
     * position of a partial frame, counted from its 0x2E header.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;
    /**
     * -1 when idle, 0 while mRequestUpgradeMode keeps repeating the upgrade request, and 1 once a
     * 0xEB reply arrives, which stops the repeats.
     */
    private int mUpgradeStep = -1;
    private int mSendAddr = 0;
    /**
     * mBuffer holds the whole blocks of the image. mSend is one outgoing block: a big-endian
     * 16-bit block index in bytes 0-1, followed by mBlockSie data bytes.
     */
    private byte[] mBuffer,mSend;
    /**
     * block is the index of the block most recently sent.
     */
    int  size, checksum, block;
    private int mBufferSize;
    private int mBlockSie = 128;
    private byte[] mCustId ;
    private byte[] mBuffercheck = new byte[10];
    /**
     * Number of whole blocks in the image (size / mBlockSie); it is also sent to the box in the
     * upgrade request.
     */
    private int mBlockConut = 0;
    byte[] send_p = new byte[1];

    public UP_LuZheng2() {
        mSend =new byte[mBlockSie+2];
        mCustId = new byte[64];
    }

    /**
     * Accumulates stream bytes and extracts frames laid out as 0x2E, one byte, a command, a length
     * n, n payload bytes and a checksum, so the checksum sits n+4 bytes after the header. The
     * checksum is the byte sum from the byte after 0x2E up to the checksum, XORed with 0xFF.
     */
    @Override
    public void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        // If the new bytes would overflow the buffer, everything held so far, including any
        // partial frame, is dropped.
        if (mSize + bytes.length > 1024) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
        mSize += bytes.length;
        // After compaction a partial frame from an earlier call starts at index 0, so its stored
        // relative checksum position is now absolute and the sum starts at index 1.
        if (mChecksumIndex != 0) {
            if (mChecksumIndex < mSize) {
                byte sum = DATA_MISC[1];

                for (int i = 2; i < mChecksumIndex; i++) {
                    sum += DATA_MISC[i];
                }
                sum ^= 0xff;
                if (sum == DATA_MISC[mChecksumIndex]) {
                    onHandle(DATA_MISC, 1, mChecksumIndex - 1);//去除校验和
                    mFrameStartIndex = mChecksumIndex + 1;
                } else {
                    // On a mismatch, rescanning starts at index 1 so that the rejected header byte
                    // is skipped.
                    mFrameStartIndex = 1;
                }
            } else {
                // The frame is still incomplete: the bytes are kept until the next call brings
                // more.
                return;
            }
            mChecksumIndex = 0;
        }

        // The loop stops three bytes short of the end so that the length byte at mFrameStartIndex
        // + 3 is always inside the data held.
        for (int end = mSize - 3; mFrameStartIndex < end; ++mFrameStartIndex) {
            if (DATA_MISC[mFrameStartIndex] != 46) {
                continue;
            }
            mChecksumIndex = DATA_MISC[mFrameStartIndex + 3] & 0xFF;
            if (mChecksumIndex <= 512) {    //最大数据长度为512
                // Example: a header at index 10 with length 5 puts the checksum at 10 + 5 + 4 =
                // 19.
                mChecksumIndex += mFrameStartIndex + 2 + 2;
                // The frame runs past the data held. The checksum position is stored relative to
                // the header so that it lines up once the compaction below moves the header to
                // index 0.
                if (mChecksumIndex >= mSize) {
                    mChecksumIndex -= mFrameStartIndex;
                    break;
                }
                byte sum = DATA_MISC[mFrameStartIndex + 1];

                for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
                    sum += DATA_MISC[i];
                }
                sum ^= 0xff;
                if (sum == DATA_MISC[mChecksumIndex]) {
                    // onHandle receives the frame without its header and checksum, starting at the
                    // byte after 0x2E.
                    onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                    // The loop's own increment then steps past the checksum.
                    mFrameStartIndex = mChecksumIndex;
                } else {
                    // After a mismatch, this increment plus the loop's moves the scan two bytes
                    // past the rejected header.
                    mFrameStartIndex++;
                }
            }
            mChecksumIndex = 0;
        }

        // Consumed bytes are discarded, and the rest, including any partial frame, moves to the
        // front of the buffer.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize != 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    /**
     * offset points at the byte after the header, so data[offset + 1] is the command byte. A 0xEB
     * reply also sets mUpgradeStep to 1, which makes the request tick unregister itself on its
     * next run. updateCanUpInfo is given an offset that points at the command byte.
     */
    @Override
    public void onHandle(byte[] data, int offset, int len) {
        if (DEBUG) {
            Log.d("SOUL", "SOUL :" + Print.hex(data, offset, len));
        }
        switch (data[offset + 1]) {
            case (byte) 0xeb:
                mUpgradeStep = 1;
                updateCanUpInfo(data, offset + 1, len - 1);
                break;
            case (byte) 0xed:
                updateCanUpInfo(data, offset + 1, len - 1);
                break;

            default:
                break;
        }
    }
    /**
     * data[start] is the command and data[start + 1] the length; the payload begins at data[start
     * + 2], and end is not read.
     */
    private void updateCanUpInfo(byte[] data, int start, int end) {
        switch (data[start]) {
            case (byte) 0xeb:
                // For 0xEB the first payload byte is the result: 0 means failed, 1 means accepted
                // so block 0 is sent, and 2 means finished.
                if(data[start + 2] == 0x00) {
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                }else  if(data[start + 2] == 0x01) {
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_START);
                        // The first block goes out with index 0x0000, so block starts again at 0.
                        block = 0;
                        // hasBlock refuses the send when no image is loaded, for example after
                        // out() has cleared mBuffer.
                        if (!hasBlock(block)) {
                            break;
                        }
                        mSend[0] = 0x00;
                        mSend[1] = 0x00;
                        System.arraycopy(mBuffer, block*128, mSend, 2, mBlockSie);
                        HandlerCanUp.update(U_TIP_PROGRESS_CURR, block*100/mBlockConut);
                        writeData(0xec, 0x82, mSend);
                    }else  if(data[start + 2] == 0x02) {
                                HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                                HandlerCanUp.update(U_TIP_PROGRESS_CURR, mBlockConut*100/mBlockConut);
                            }
                        break;
            case (byte) 0xed:
                // For 0xED the box reports, as a big-endian 16-bit value, the index of the block
                // it took, and the following block is sent. Example: payload 0x00 0x05 gives block
                // 6, which is image bytes 768 to 895.
                block = ((data[start + 2] & 0xFF) << 8 & 0xFF00 | data[start + 3] & 0xFF) + 1;
                // An index at or past mBlockConut means every block has gone out, so nothing more
                // is sent.
                if (!hasBlock(block)) {
                    break;
                }
                mSend[0]=(byte) ((block>>8)&0xff);
                mSend[1]= (byte) (block&0xff);
                System.arraycopy(mBuffer, block*128, mSend, 2, mBlockSie);
                // Success is reported as the last block goes out, when block + 1 equals the count
                // compared in 16 bits; with 10 blocks this happens when block 9 is sent.
                if(((block+1)&0xFFFF)==(mBlockConut&0xFFFF)){
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                    HandlerCanUp.update(U_TIP_PROGRESS_CURR, mBlockConut*100/mBlockConut);

                }else {
                    // Example: block 5 of 10 shows 50.
                    HandlerCanUp.update(U_TIP_PROGRESS_CURR, block*100/mBlockConut);
                }
                writeData(0xec, 0x82, mSend);
                break;
            default:
                break;
        }    }

    /**
     * True only when a buffer is loaded and the whole 128-byte block at index lies inside it, so
     * the arraycopy that follows stays within mBuffer.
     */
    private boolean hasBlock(int index) {
        return mBuffer != null && index >= 0 && index < mBlockConut
                && (index + 1) * mBlockSie <= mBuffer.length;
    }

    /**
     * Sends 0xE9, 0x2E, the given values and then a checksum. The checksum sums the values from
     * the second one on and XORs the result with 0xFF, so the first value never counts; the calls
     * here pass 0x00 first. Example: write(0x00, 0xEA, 0x02, 0x00, 0x10) appends (0xEA + 0x02 +
     * 0x10) ^ 0xFF = 0x03.
     */
    public void write(int ... datas) {
        int[] array = new int[datas.length + 1 + 1 + 1];
        array[0] = 0xE9;
        array[1] = 0x2E;
        for(int i = 2; i < array.length - 1; i++) {
            array[i] = datas[i - 2];
        }
        array[array.length - 1] = 0x00;
        for(int i = 1; i < datas.length; i++) {
            array[array.length - 1] += datas[i];
        }
        array[array.length - 1] = array[array.length - 1] ^ 0xff;
        DataAnalysis.sCanbus.realWrite(array);
    }
    /**
     * Builds 0xE9, 0x2E, 0x00, uniqueAddr, 0x82, the data bytes and a checksum. A 130-byte block
     * therefore goes out as 136 values.
     */
    private void writeData(int uniqueAddr, int commAddr, byte[] data) {
        int[] array = new int[data.length + 1 + 1 + 1 + 1 + 1 + 1];
        // The byte casts store values of 0x80 and above as negative ints, but the checksum loop
        // masks each value with 0xFF, so the sum is unaffected.
        array[0] = (byte) 0xE9;
        array[1] = 0x2E;
        array[2] = 0x00;
        array[3] = (byte) uniqueAddr;
        array[4] = (byte) 0x82;
        int index = 0;
        for(byte b : data) {
            array[5 + index++] = b;
        }
        // Summing starts at index 2, so 0xE9 and 0x2E are excluded from the checksum.
        for(int i = 2; i < array.length - 1; i++) {
            array[array.length - 1] += array[i] & 0xFF;
        }
        array[array.length - 1] = array[array.length - 1] ^ 0xff;
        DataAnalysis.sCanbus.realWrite(array);
    }

    /**
     * For C_UP_FILE_PATH the MCU is switched to CAN-box upgrade mode first, even when no path is
     * given or the file is then rejected.
     */
    @Override
    public void cmd(int cmd, int[] cmdi, float[] cmdf, String[] objects) throws RemoteException {
        switch (cmd) {
            case C_UP_FILE_PATH:
                Log.d("SOUL", "C_UP_FILE_PATH");
                mcu2CanUp();

                if (objects != null && objects.length > 0) {
                    boolean success = false;
                    InputStream input = null;
                    try {
                        input = new FileInputStream(objects[0]);
                        // The size comes from available(), which for a FileInputStream gives the
                        // bytes remaining to read.
                        size = input.available();
                        Log.d("SOUL", "size = " + size);
                         // Files smaller than one block are rejected as a mismatch and files over
                         // 2 MiB as too large; no request is sent in either case.
                         if (size < mBlockSie) {
                            Log.d("SOUL", "size == 0 or not 136*n");
                            ObjApp.getMsgView().msg("size == 0 or not 136*n");
                            HandlerCanUp.update(U_TIP_RESULT, UPDATA_ERROR_UNMATE);
                        } else if (size > 2 * 1024 * 1024) {
                            Log.d("SOUL", "to large");
                            ObjApp.getMsgView().msg("to large");
                            HandlerCanUp.update(U_TIP_RESULT, UPDATA_ERROR_LARGE);
                        } else {
                            ObjApp.getMsgView().msg("size = " + size);
                            // Only whole blocks are loaded. Example: a 1000-byte file gives 7
                            // blocks and an 896-byte buffer, so the last 104 bytes are left out.
                            mBlockConut = size / mBlockSie;
                            mBufferSize = mBlockConut*mBlockSie;
                            Log.d("SOUL", "size = " + size + " mBlockConut=" + mBlockConut);
                            mBuffer = new byte[mBufferSize];
                            input.read(mBuffer);
                            // The upgrade request carries the block count as two big-endian bytes.
                            write(0x00, 0xea, 0x02, ((mBlockConut >> 8) & 0xff),  mBlockConut & 0xff);
                            mUpgradeStep = 0;
                            success = true;

                            HandlerCanUp.update(U_TIP_PROGRESS_TOTAL, 100);
                            // The first progress value is 100 / blocks, for example 14 for 7
                            // blocks.
                            HandlerCanUp.update(U_TIP_PROGRESS_CURR, 100/mBlockConut);

                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        Log.d("CAN", e.getMessage());
                        ObjApp.getMsgView().msg("读取文件失败");
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                    } finally {
                        if(input != null) {
                            try {
                                input.close();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The one-second tick starts only after a successful load, and it keeps
                    // repeating the request until mUpgradeStep leaves 0.
                    if(success) {
                        ObjApp.getMsgView().msg("requestUpdate");
                        DataCanUp.sOccupiedMcu = 0;
                        mUpgradeStep = 0;
                        HandlerCanUp.add1STick(mRequestUpgradeMode);
                        ToolkitApp.threadSleep(100);
                        mSendAddr = 0;
                    }
                }
                break;
        }
    }

    /**
     * Runs each second. While mUpgradeStep is 0 it resends the upgrade request with the block
     * count; otherwise it removes itself from the tick.
     */
    private Runnable mRequestUpgradeMode = new Runnable() {

        @Override
        public void run() {
            Log.d("SOUL", "mUpgradeStep =" + mUpgradeStep);
            if(mUpgradeStep == 0) {
                write(0x00, 0xea, 0x02, ((mBlockConut >> 8) & 0xff),  mBlockConut & 0xff);
            } else {
                HandlerCanUp.remove1STick(this);
            }
        }
    };

    @Override
    public void in() {

    }

    /**
     * Stops an upgrade. With mUpgradeStep at -1 the tick removes itself on its next run, and with
     * mBuffer null hasBlock refuses any further block sends.
     */
    @Override
    public void out() {
        mUpgradeStep = -1;
        mBuffer = null;
        DataCanUp.sOccupiedMcu = 0;
    }

    //通知MCU切换到CAN盒升级状态
    private void mcu2CanUp() {
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(0x01, 0x56, 0xAA));
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(0x01, 0x56, 0x55));
    }

}
