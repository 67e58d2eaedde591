/*
 * Drives a firmware upgrade of a CAN device from a file path. cmd loads the whole file into
 * mBuffer, sends a request carrying the file's last four bytes, and starts a one-second tick that
 * repeats the request until the device answers. onReceive rebuilds checksummed frames from
 * incoming bytes and hands each one to onHandle. onHandle either turns status codes into progress
 * and result updates through updateCanUpInfo, or answers a block request with 128 bytes of the
 * file. mUpgradeStep is the shared state: -1 idle, 0 waiting for upgrade mode, 1 transferring;
 * out() resets it and clears DataCanUp.sOccupiedMcu.
 */
package module.canbus.up;

import android.os.RemoteException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Print;
import util.Utils;

/**
 * 升级封装。
 * 上层UI只需要关心上传升级包的路径即可，不需要管终端设备相关，设备过来的命令返回会有提示。
 */
public class UP_ChangeYT_LHT extends CanUpBase implements IReceiver{

    // 参数类型
    public static final int U_TIP_PROGRESS_CURR  = 0;
    public static final int U_TIP_PROGRESS_TOTAL = 1;
    public static final int U_TIP_RESULT         = 2;

    // 参数内容
    public static final int UPDATA_START            = 1;      //开始下载
    public static final int UPDATA_ING              = 2;       //下载中
    public static final int UPDATA_SUCCESS      = 3;     //下载成功
    public static final int UPDATA_FAILED           = 4;    //下载失败
    public static final int UPDATA_ERROR_UNMATE = 5;  //包不匹配
    public static final int UPDATA_ERROR_LARGE  = 6;   //包过大
    public static final int UPDATA_ERROR_CRC    = 7;     //CRC校验失败

    public static final int C_UP_FILE_PATH = 0;

     /**
     * 升级文件数据缓存。
     */
    private byte[] mBuffer;

    /**
     * 升级文件数据大小.
     */
    private int mBufferSize;

    /**
     * 调试开关.
     */
    private final boolean DEBUG = false;

    /**
     * Receive buffer that keeps unparsed bytes between onReceive calls; mSize counts the valid
     * bytes from index 0.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    /**
     * Scan position of the next candidate frame header inside DATA_MISC; it goes back to 0 after
     * each compaction.
     */
    private int mFrameStartIndex = 0;
    /**
     * Nonzero only when a header was found but its checksum byte had not arrived yet. It then
     * holds the checksum offset relative to the frame start, which after compaction is index 0.
     */
    private int mChecksumIndex = 0;
    byte[] send_p = {(byte)0x00};

    /**
     * 升级状态轮询递增的步骤。
     */
    private int mUpgradeStep = -1;
    private int mSendCnt = 0;
    /**
     * Counts ticks spent in step 0; every fourth tick re-issues the mode switch through mcu2CanUp
     * instead of resending the request.
     */
    private int mTryCnt = 0;

    private byte[] mSend = new byte[64];
    private Runnable mRequestUpgradeMode = new Runnable() {

        @Override
        public void run() {
            // Only step 0 sends anything; once updateCanUpInfo moves the step on, the next tick
            // unregisters itself.
            if (mUpgradeStep == 0) {
                mTryCnt++;
                if (mTryCnt == 4) {
                    mTryCnt = 0;
                    mcu2CanUp();
                } else {
                    // Resends the request cmd first issued: 46 (0x2E, the byte onReceive treats as
                    // a frame header), 0xE1, 0x04 and the last four bytes of the loaded file.
                    DataAnalysis.sCanbus.write(46, 0xE1, 0x04, mBuffer[mBufferSize - 4],
                            mBuffer[mBufferSize - 3], mBuffer[mBufferSize - 2], mBuffer[mBufferSize - 1]);
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
            } else {
                HandlerCanUp.remove1STick(this);
            }
        }
    };

    public UP_ChangeYT_LHT() {
    }

    @Override
    public void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        // On overflow the whole buffer, including any half-parsed frame, is dropped, and the new
        // chunk starts over at index 0.
        if ((mSize + bytes.length) <= DATA_MISC.length) {
            System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
            mSize += bytes.length;
        } else {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex= 0;
            System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
            mSize += bytes.length;
        }
        // Finishes a frame left incomplete by the previous call. That frame starts at index 0, so
        // its command byte is at 1 and the checksum covers bytes 1 up to the checksum index.
        if (mChecksumIndex != 0) {
            if (mChecksumIndex >= mSize) {
                return;
            }
            byte sum = DATA_MISC[1];
            for (int i = 2; i < mChecksumIndex; i++) {
                sum += DATA_MISC[i];
            }
            sum = (byte)~sum;
            if (sum == DATA_MISC[mChecksumIndex]) {
                onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // On a bad checksum, scanning resumes just after the stale header byte at index 0.
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;
        }
        // A header needs the two bytes after it (command and length) to be present, so scanning
        // stops two bytes short of mSize.
        int end = mSize - 2;
        for (; mFrameStartIndex < end; mFrameStartIndex++) {
            if (DATA_MISC[mFrameStartIndex] == 0x2e) {
                // Frame layout is 0x2E, command, length, that many data bytes, then checksum. The
                // checksum sits at start + length + 3 and is the bitwise NOT of the byte sum of
                // command, length and data. Example: 2E E2 02 00 01 sums to E2+02+00+01 = E5, so
                // the checksum must be 1A.
                mChecksumIndex = (int)DATA_MISC[mFrameStartIndex + 2] & 0xFF;
                //限制一帧数据过多
                if (mChecksumIndex > 0x200) {
                    mChecksumIndex = 0;
                    continue;
                }
                mChecksumIndex = mChecksumIndex + mFrameStartIndex + 3;
                if (mChecksumIndex >= mSize) {
                    // The frame is not complete yet, so the offset is kept relative to the frame
                    // start and the scan stops. Compaction then moves the frame to index 0, and
                    // the next call finishes it in the pending-frame branch above.
                    mChecksumIndex -= mFrameStartIndex;
                    break;
                }
                byte sum = DATA_MISC[mFrameStartIndex + 1];
                for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
                    sum += DATA_MISC[i];
                }
                sum = (byte)~sum;
                if (sum == DATA_MISC[mChecksumIndex]) {
                    onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                    // Jumps to the checksum byte; the loop increment then moves past it to the
                    // next frame.
                    mFrameStartIndex = mChecksumIndex;
                } else {
                    mFrameStartIndex ++;
                }
                mChecksumIndex = 0;
            }
        }
        // Drops consumed bytes by shifting the unparsed tail to the front of DATA_MISC.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize > 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    @Override
    public void onHandle(byte[] bytes, int off, int len) {
        Log.d("CAN", "SOUL :"+ Print.hex(bytes, off, len));
        // bytes[off] is the command byte and bytes[off+1] the length; data starts at off+2, so the
        // first data byte is the status code for 0xE2.
        switch(bytes[off]) {
            case (byte)0xe2: // status
                updateCanUpInfo(bytes[off+2]);
                break;
            case (byte)0xe4: // ready
                byte[] mSend = new byte[5+128];
                // The device asks for a block by a big-endian 16-bit number, and that block starts
                // at number * 128 in the file.
                int blockstart = (((int)bytes[off+2]&0xFF) << 8 | ((int)bytes[3+off]&0xFF))*128;
                int block = (((int)bytes[off+2]&0xFF) << 8 | ((int)bytes[3+off]&0xFF));
                // Arguments 1 and 0 match U_TIP_PROGRESS_TOTAL and U_TIP_PROGRESS_CURR; the total
                // is fixed at 100 and the current value is a percentage.
                HandlerCanUp.update(1, 100);
                // The block count rounds up so a partial tail counts. Example: a 300-byte file has
                // 2 full blocks and 44 bytes left over, giving 3 blocks, so a request for block 1
                // reports 33.
                int blocktatal = mBufferSize/128;
                int mLastleftData = mBufferSize%128;
                if (mLastleftData != 0){
                    blocktatal = blocktatal + 1;
                }
                if(mBufferSize != 0) {
                    HandlerCanUp.update(0, block*100/blocktatal);
                }
                if(mBuffer != null){
                    // Full blocks are copied whole; the reply is E3 E3 82, the block number's high
                    // and low byte, then 128 data bytes.
                    if (block < mBufferSize/128) {
                        System.arraycopy(mBuffer, blockstart, mSend, 5, 128);
                        mSend[0] = (byte)0xe3;
                        mSend[1] = (byte)0xe3;
                        mSend[2] = (byte)0x82;
                        mSend[3] = (byte)(block >> 8);
                        mSend[4] = (byte)(block & 0XFF);
                        DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSend));
                    }else if (blockstart + mLastleftData <= mBufferSize) {
                        byte[] mSendl = new byte[5+128];
                        for(int i=0; i< 128+5; i++){
                            mSendl[i] = (byte)0xFF;
                        }
                        Log.d("CAN", "SOUL : blockstart="+blockstart+ " mLastleftData ="+mLastleftData+ " mBufferSize="+mBufferSize);
                        System.arraycopy(mBuffer, blockstart, mSendl, 5, mLastleftData);
                        mSendl[0] = (byte)0xe3;
                        mSendl[1] = (byte)0xe3;
                        mSendl[2] = (byte)0x82;
                        mSendl[3] = (byte)(block >> 8);
                        mSendl[4] = (byte)(block & 0XFF);
                        DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSendl));
                    }
                }

                break;
            default:
                break;
        }
    }

    private void updateCanUpInfo(byte updatecode) {
        byte[] mSend;
        switch(updatecode) {
            case (byte)0x00: // 升级失败
                HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                break;
            case(byte)0x01: // 收到开启升级命令并进入升级模式
                // Code 1 means the device entered upgrade mode. It is told the rounded-up block
                // count in an E5 E5 02 frame, and step 1 stops the request tick.
                int block = mBufferSize/128 ;
                if (mBufferSize%128 != 0){
                    block = block + 1;
                }
                mSend = new byte[]{(byte)0xe5, (byte)0xe5, (byte)0x02, (byte)(block >> 8), (byte)(block & 0XFF)};
                Log.d("CAN", "block ="+block);
                DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSend));
                mUpgradeStep = 1;
                break;
            case(byte)0x02: // 开始升级
                // Code 2 also leaves step 0, so the tick stops, and reports the start.
                mUpgradeStep = 1;
                HandlerCanUp.update(U_TIP_RESULT, UPDATA_START);
                break;
            case (byte)0x03: // 升级成功
                // Code 3 forces progress to 100 before reporting success.
                HandlerCanUp.update(U_TIP_PROGRESS_CURR, 100);
                HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                break;
            default:
                break;
        }
    }

    @Override
    public void cmd(int cmd, int[] cmds, float[] values, String[] strings) throws RemoteException {
        switch(cmd) {
            case C_UP_FILE_PATH: // 传送升级文件
                InputStream in = null;
                try {
                    // A missing path breaks out of the switch once the finally block has run, so
                    // nothing below runs and no failure is reported.
                    if (strings == null || strings.length <= 0) {
                        break;
                    }
                    in = new FileInputStream(strings[C_UP_FILE_PATH]);
                    // The size comes from available() and the file is read with a single read
                    // call. A file shorter than four bytes makes the indexing below throw, which
                    // is reported as UPDATA_FAILED.
                    mBufferSize = in.available();
                    mBuffer = new byte[mBufferSize];
                    in.read(mBuffer);
                    Log.d("CAN", "mBuffer[0]="+mBuffer[0]+"mBuffer[1]="+mBuffer[1]+"mBuffer[2]="+mBuffer[2]);
                    DataAnalysis.sCanbus.write(46, 0xE1, 0x04, mBuffer[mBufferSize - 4],
                            mBuffer[mBufferSize - 3], mBuffer[mBufferSize - 2], mBuffer[mBufferSize - 1]);
                } catch(Exception e) {
                    e.printStackTrace();
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                    break;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached only after a successful load: it marks the MCU as occupied, asks for the
                // mode switch, enters step 0 and starts the one-second retry tick.
                DataCanUp.sOccupiedMcu = 1;
                mcu2CanUp();
                mSendCnt = 0;
                mUpgradeStep = 0;
                mTryCnt = 0;
                HandlerCanUp.add1STick(mRequestUpgradeMode);
                break;
        }
    }

    @Override
    public void in() {
    }

    @Override
    public void out() {
        // The tick needs removing here only in step 0; in other steps it unregisters itself on its
        // next run.
        if (mUpgradeStep == 0) {
            HandlerCanUp.remove1STick(mRequestUpgradeMode);
        }
        mUpgradeStep = -1;
        // With the buffer cleared, a later block request finds mBuffer null and sends nothing.
        mBuffer = null;
        DataCanUp.sOccupiedMcu = 0;
    }

    private void mcu2CanUp() {
        HandlerCanUp.mcu2CanUpCmd();
    }
}
