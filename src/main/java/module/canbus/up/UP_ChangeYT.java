/*
 * Runs a firmware upgrade of an external CAN box over the canbus link. cmd loads an image file and
 * sends an 0xE1 upgrade request, and a polled runnable repeats that request until the box answers.
 * onReceive rebuilds 0x2E-framed replies and passes them to onHandle. There, 0xE2 status replies
 * move mUpgradeStep and report results, while 0xE4 replies ask for one 128-byte block by index.
 * When DataCanbus.sCanbusId is 14352839, frames get a checksum and go through
 * ToolkitDev.writeCanbusDirect; otherwise the bytes go to DataAnalysis.sCanbus. out ends the
 * session and clears the image buffer and DataCanUp.sOccupiedMcu.
 */
package module.canbus.up;

import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;

import dev.ToolkitDev;

import java.io.FileInputStream;

import module.canbus.DataCanbus;
import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Print;
import util.Utils;
import util.log.LogType;

public class UP_ChangeYT extends CanUpBase implements IReceiver{
    /**
     * Command code for cmd; strArgs[0] must hold the path of the image file.
     */
    public static final int C_UP_FILE_PATH = 0;
    
    /**
     * Keys passed to HandlerCanUp.update: current progress, total progress and, for U_TIP_RESULT,
     * one of the UPDATA_ codes below.
     */
    public static final int U_TIP_PROGRESS_CURR = 0;
    public static final int U_TIP_PROGRESS_TOTAL = 1;
    public static final int U_TIP_RESULT = 2;
    
    // 记录updata更新信息
    public static final int UPDATA_START = 1;
    public static final int UPDATA_ING = 2;
    public static final int UPDATA_SUCCESS = 3;
    public static final int UPDATA_FAILED = 4;
    public static final int UPDATA_ERROR_UNMATE = 5;
    public static final int UPDATA_ERROR_LARGE = 6;
    public static final int UPDATA_ERROR_CRC = 7;

    private final boolean DEBUG = true;

    /**
     * Holds received bytes across onReceive calls; only the first mSize bytes are valid, and any
     * frame still pending is moved to index 0.
     */
    private final byte[] DATA_MISC = new byte[1024];

    private int mSize = 0;
    // 最近的数据的数据头
    private int mFrameStartIndex = 0;
    // 校验和所在下标
    private int mChecksumIndex = 0;
    byte[] send_p = new byte[1];

    /**
     * Session state read by the polled runnable: -1 idle, 0 waiting for the box to accept the
     * request, 1 block count due, 2 box has confirmed.
     */
    private int mUpgradeStep = -1;

    private int mSendCnt = 0;
    private int mTryCnt = 0;
    private byte[] mSend = new byte[0x40];
    /**
     * Length of the image file; the last four bytes go in the 0xE1 request, so (mBufferSize - 4) /
     * 128 is the block count, e.g. 4100 bytes give 32 blocks.
     */
    private int mBufferSize;

    private byte[] mBuffer;

    public UP_ChangeYT() {
    }

    @Override
    public void onReceive(byte[] data) {
        
        if (data != null) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Update Rcv--> " + Print.hex(data, 0, data.length));
        }
        
        if (data == null || data.length <= 0) {
            return;
        }
        
        // If the new chunk would overflow the buffer, all buffered bytes, including any partial
        // frame, are dropped before copying.
        if (mSize + data.length > DATA_MISC.length) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        
        System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
        mSize += data.length;
        
        // A nonzero value left from the previous call is the checksum offset of a partial frame
        // already moved to index 0; wait until that byte has arrived.
        if (mChecksumIndex != 0) {
            if (mChecksumIndex >= mSize) {
                return;
            }
            
            // The header 0x2E sits at index 0, so the checksum covers the command byte at 1 up to
            // the byte before the checksum.
            byte cs = DATA_MISC[1];
            for (int j = 2; j < mChecksumIndex; j++) {
                cs += DATA_MISC[j];
            }
            // The checksum is the bitwise inverse of the 8-bit sum, e.g. E2 01 01 sums to 0xE4 and
            // gives 0x1B.
            cs ^= 0xFFFFFFFF;
            
            if (cs == DATA_MISC[mChecksumIndex]) {
                onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // On a mismatch, scanning restarts at 1 so the header byte at 0 is not taken
                // again.
                mFrameStartIndex = 1;
            }
            
            mChecksumIndex = 0;
        }
        
        // 帧格式: 0x2E 命令 长度 数据... 校验和
        for (int iMax = mSize - 2; mFrameStartIndex < iMax; mFrameStartIndex++) {
            // The loop bound keeps mFrameStartIndex + 2 inside the data, so the length byte can
            // always be read.
            if (DATA_MISC[mFrameStartIndex] == 0x2E) {
                // The length byte counts only the data bytes between the length and the checksum.
                mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;
                if (mChecksumIndex > 0x200) {
                    mChecksumIndex = 0;
                    continue;
                }
                
                // Command and length take two bytes after the header, so the checksum sits at
                // start + 3 + length, e.g. start 0 and length 1 give index 4.
                mChecksumIndex += mFrameStartIndex + 3;
                // The frame is incomplete: keep the offset relative to its header and stop.
                // Compaction below moves the header to index 0, so the check at the top of the
                // next call finds it.
                if (mChecksumIndex >= mSize) {
                    mChecksumIndex -= mFrameStartIndex;
                    break;
                }
                
                byte cs = DATA_MISC[mFrameStartIndex + 1];
                for (int j = mFrameStartIndex + 2; j < mChecksumIndex; j++) {
                    cs += DATA_MISC[j];
                }
                cs ^= 0xFFFFFFFF;
                
                if (cs == DATA_MISC[mChecksumIndex]) {
                    // onHandle receives the command, length and data bytes, without header or
                    // checksum.
                    onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                    // The loop's increment then moves the scan past the checksum byte.
                    mFrameStartIndex = mChecksumIndex;
                } else {
                    mFrameStartIndex++;
                }
                
                mChecksumIndex = 0;
            }
        }
        
        // Drop the bytes already consumed and shift the rest to the front, so a pending frame
        // starts at 0.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize > 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }

    }

    @Override
    public void onHandle(byte[] data, int off, int len) {
        Log.d("CAN", "SOUL :"+ Print.hex(data,off,len));

        // data[off] is the command byte; data[off + 2] is the first data byte.
        switch (data[off]){
            case (byte) 0xE2 :
                updateCanUpInfo(data[off+2]);
                break;
            case (byte) 0xE4 :
                byte[] mSend = new byte[133];
                // The requested block index is big-endian in the first two data bytes; times 128
                // it becomes the byte offset into the image.
                int iSeg = ((data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF));
                int i = (data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF);
                iSeg *= 128;

                HandlerCanUp.update(U_TIP_PROGRESS_TOTAL, 100);
                // Progress is the block index over the block count, e.g. block 16 of 32 reports
                // 50.
                if ((this.mBufferSize - 4) != 0)
                    HandlerCanUp.update(U_TIP_PROGRESS_CURR, (i * 100 / ((this.mBufferSize - 4) / 128)));
                // The payload is copied only when a full 128 bytes remain at that offset;
                // otherwise it stays zero-filled.
                if (this.mBuffer != null) {
                    if (this.mBufferSize - iSeg >= 128)
                        System.arraycopy(this.mBuffer, iSeg, mSend, 5, 0x80);
                    if(DataCanbus.sCanbusId == 14352839) {
                        byte[] mSendSnew = new byte[134];
                        // Length 0x82 is 130: two index bytes plus 128 payload bytes, as the frame
                        // format expects.
                        mSend[0] = 0x2E;
                        mSend[1] = (byte) 0xE3;
                        mSend[2] = (byte) 0x82;
                        mSend[3] = (byte) (i >> 8);
                        mSend[4] = (byte) (i & 0xFF);
                        System.arraycopy(mSend, 0, mSendSnew, 0, 133);
                        mSendSnew[133] = 0;
                        // The checksum byte sums bytes 1 to 132 (command through payload) and is
                        // then inverted.
                        for (int j = 1; j < mSend.length; j++) {
                            mSendSnew[133] += mSend[j];
                        }
                        mSendSnew[133] ^= 0xFF;
                        ToolkitDev.writeCanbusDirect(mSendSnew);
                    }else {
                        // This format starts with 0xE3 instead of the 0x2E header and carries no
                        // checksum.
                        mSend[0] = (byte) 0xE3;
                        mSend[1] = (byte) 0xE3;
                        mSend[2] = (byte) 0x82;
                        mSend[3] = (byte) (i >> 8);
                        mSend[4] = (byte) (i & 0xFF);
                        DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSend));
                    }

                }
                break;
            default:
                break;

        }
    }

    /**
     * Status 0 reports failure, 1 sends the block count, 2 marks the transfer started and 3
     * reports success; other values are ignored.
     */
    private void updateCanUpInfo(byte b){
        switch (b){
            case 0:
                HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                break;
            case 1:
                int servBlock = (this.mBufferSize - 4) / 128;
                byte[] mSend = new byte[] { (byte) 0xE3, (byte) 0xE5, 0x02,
                        (byte) (servBlock >> 8), (byte) (servBlock & 0xFF) };
                Log.d("CAN", "block =" + servBlock);
                if(DataCanbus.sCanbusId == 14352839) {
                    try { Thread.sleep(500); } catch (Exception e) { Log.d("CAN", "sleep exception"); }
                    int checkSum = 0;
                    // Only the low byte of the sum matters, so the sign extension of the byte
                    // values is harmless; e.g. 32 blocks (00 20) give 0xE5 + 0x02 + 0x20 = 0x107,
                    // which becomes 0x07 and then inverts to 0xF8.
                    checkSum += 0xE5 + 0x02 + mSend[3] + mSend[4];
                    checkSum = (checkSum & 0xFF);
                    checkSum ^= 0xFF;
                    ToolkitDev.writeCanbusDirect((byte)0x2E,(byte) 0xE5,(byte) 0x02,mSend[3],mSend[4],(byte) checkSum);
                }else {
                    DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSend));
                }
                // Step 1 makes the polled runnable send the block count once more and then move to
                // step 2.
                mUpgradeStep = 1;
                break;
            case 2:
                mUpgradeStep = 2;
                HandlerCanUp.update(U_TIP_RESULT, UPDATA_START);
                break;
            case 3:
                HandlerCanUp.update(U_TIP_PROGRESS_CURR, 100);
                HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                break;
        }
    }

    @Override
    public void cmd(int cmdCode, int[] args, float[] fArgs, String[] strArgs) throws RemoteException {

        switch (cmdCode) {
            case C_UP_FILE_PATH:
                if (strArgs == null || strArgs.length <= 0) {
                    break;
                }


                FileInputStream fis = null;
                try {
                    // The file length is taken from available() and read into mBuffer in one call.
                    fis = new FileInputStream(strArgs[0]);
                    int size = fis.available();
                    Log.d("CAN", "size = " + size);
                    ObjApp.getMsgView().msg("size = " + size);
                    this.mBufferSize = size;
                    byte[] bytes = new byte[size];
                    this.mBuffer = bytes;
                    fis.read(this.mBuffer);
                    // The request carries the image's last four bytes; its checksum is the
                    // inverted low byte of 0xE1 + 0x04 + those four bytes.
                    if(DataCanbus.sCanbusId == 14352839) {
                        int checkSum = 0;
                        checkSum += 0xE1 + 0x04 +
                                mBuffer[size - 4] +
                                mBuffer[size - 3] +
                                mBuffer[size - 2] +
                                mBuffer[size - 1];
                        checkSum = (checkSum & 0xFF);
                        checkSum ^= 0xFF;
                        ToolkitDev.writeCanbusDirect((byte)0x2E,(byte) 0xE1,(byte) 0x04,mBuffer[size - 4],mBuffer[size - 3],mBuffer[size - 2],mBuffer[size - 1],(byte) checkSum);
                    }else {
                        DataAnalysis.sCanbus.write(0x2E, 0xE1, 0x04, this.mBuffer[size - 4], this.mBuffer[size - 3], this.mBuffer[size - 2], this.mBuffer[size - 1]);
                    }
                }
                catch (Exception e) {
                    // Any failure, including a file shorter than four bytes, which makes the
                    // negative index throw, is reported as UPDATA_FAILED. The break then skips the
                    // request setup.
                    e.printStackTrace();
                    Log.d("CAN", e.getMessage());
                    ObjApp.getMsgView().msg("读取文件失败");
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                    break;
                }
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d("CAN","requestUpdate");
                ObjApp.getMsgView().msg("requestUpdate");

                // Marks the MCU as occupied and resets counters before polling starts in state 0.
                DataCanUp.sOccupiedMcu = 1;
                mcu2CanUp();
                mSendCnt = 0;
                mUpgradeStep = 0;
                mTryCnt = 0;
                HandlerCanUp.add1STick(mRequestUpgradeMode);
                break;
            default:
                break;
        }

    }

    @Override
    public void in() {
        
    }

    @Override
    public void out() {
        // The runnable removes itself only when it runs outside states 0 and 1, so in state 0 it
        // must be removed here.
        if (mUpgradeStep == 0) {
            HandlerCanUp.remove1STick(mRequestUpgradeMode);
        }

        mUpgradeStep = -1;

        this.mBuffer = null;

        DataCanUp.sOccupiedMcu = 0;

    }
     private void mcu2CanUp() {
         HandlerCanUp.mcu2CanUpCmd();
     }

    /**
     * Polled through HandlerCanUp.add1STick until mUpgradeStep leaves 0 and 1.
     */
    private final Runnable mRequestUpgradeMode = new Runnable() {
        public void run() {
            Log.d("CAN", " mRequestUpgradeMode  mUpgradeStep == " + UP_ChangeYT.this.mUpgradeStep);
            ObjApp.getMsgView().msg(" mRequestUpgradeMode  mUpgradeStep == " + UP_ChangeYT.this.mUpgradeStep);
            if(UP_ChangeYT.this.mUpgradeStep == 0) {//请求进入升级模式
                UP_ChangeYT.this.mTryCnt += 1;
                // Every fourth tick in state 0 resets the count and reissues the MCU switch
                // command instead of the request.
                if (UP_ChangeYT.this.mTryCnt == 4) {
                    UP_ChangeYT.this.mTryCnt = 0;
                    UP_ChangeYT.this.mcu2CanUp();
                } else {
                    // Only the unchecksummed format repeats the 0xE1 request; the other one is
                    // sent once, from cmd.
                    if(DataCanbus.sCanbusId != 14352839) {
                        DataAnalysis.sCanbus.write(0x2E, 0xE1, 0x04, UP_ChangeYT.this.mBuffer[UP_ChangeYT.this.mBufferSize - 4], UP_ChangeYT.this.mBuffer[UP_ChangeYT.this.mBufferSize - 3], UP_ChangeYT.this.mBuffer[UP_ChangeYT.this.mBufferSize - 2], UP_ChangeYT.this.mBuffer[UP_ChangeYT.this.mBufferSize - 1]);
                    }
                    try{
                        Thread.sleep(20);
                    }catch (Exception e){
                        Log.d("CAN","sleep exception");
                    }
                    Log.d("CAN", " 11111111111111111111 update mRequestUpgradeMode");
                    ObjApp.getMsgView().msg("请求进入CAN盒自身的升级模式");
                }
            } else if(UP_ChangeYT.this.mUpgradeStep == 1) {//发送总块数
                // Repeats the block-count frame sent for status 1, with the same checksum rule,
                // and then moves to state 2.
                int servBlock = (UP_ChangeYT.this.mBufferSize - 4) / 128;
                byte[] mSend = new byte[]{(byte) 0xE3, (byte) 0xE5, (byte) 0x02, (byte) (servBlock >> 8), (byte) (servBlock & 0xFF)};
                Log.d("CAN", "block =" + servBlock);
                if(DataCanbus.sCanbusId == 14352839) {
                    try { Thread.sleep(500); } catch (Exception e) { }
                    int checkSum = 0;
                    checkSum += 0xE5 + 0x02 + mSend[3] + mSend[4];
                    checkSum = (checkSum & 0xFF);
                    checkSum ^= 0xFF;
                    ToolkitDev.writeCanbusDirect((byte)0x2E,(byte) 0xE5,(byte) 0x02,mSend[3],mSend[4],(byte) checkSum);
                }else {
                    DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSend));
                }
                UP_ChangeYT.this.mUpgradeStep = 2;
            } else {//已进入升级模式,停止轮询
                // Any state other than 0 or 1, including idle after out, stops the polling.
                HandlerCanUp.remove1STick(this);
            }
        }
    };

     
}
