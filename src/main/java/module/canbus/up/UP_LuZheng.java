/*
 * Drives a block-by-block upgrade of a CAN-side device over a serial link. cmd loads a bin file
 * into mBuffer as whole 128-byte blocks, announces the block count in an 0xEA frame, and repeats
 * that frame from a tick runnable until the device answers. onReceive reassembles incoming bytes
 * into 0x2E frames, checks their inverted-sum checksum and passes them to onHandle. onHandle
 * routes 0xEB (start result) and 0xED (block acknowledgement) replies to updateCanUpInfo, which
 * answers each one by sending the next block as an 0xEC frame and reports progress and results
 * through HandlerCanUp. mUpgradeStep and block are shared by the command path, the receive path
 * and the runnable.
 */
package module.canbus.up;

import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import dev.DataDev;
import dev.ToolkitDev;

import java.io.FileInputStream;

import module.canbus.analysis.AnalysisBase;

import util.IReceiver;
import util.Print;

public class UP_LuZheng extends CanUpBase implements IReceiver {
    /** 命令：C_UP_FILE_PATH（升级文件路径） */
    public static final int C_UP_FILE_PATH = 0;
    private final boolean DEBUG = true;

    /**
     * Keys for HandlerCanUp.update that say whether the value is current progress, total progress
     * or a result code.
     */
    public static final int U_TIP_PROGRESS_CURR = 0;
    public static final int U_TIP_PROGRESS_TOTAL = 1;
    public static final int U_TIP_RESULT = 2;

    /** 状态：UPDATA_START（CAN升级：开始） */
    public static final int UPDATA_START = 1;
    /** 状态：UPDATA_ING（CAN升级：升级中） */
    public static final int UPDATA_ING = 2;
    /** 状态：UPDATA_SUCCESS（CAN升级：成功） */
    public static final int UPDATA_SUCCESS = 3;
    /** 状态： UPDATA_FAILED（CAN升级：失败） */
    public static final int UPDATA_FAILED = 4;

    /**
     * Result codes sent with U_TIP_RESULT when the chosen file is rejected.
     */
    public static final int UPDATA_ERROR_UNMATE = 5;
    public static final int UPDATA_ERROR_LARGE = 6;
    public static final int UPDATA_ERROR_CHECKSUM = 7;
    public static final int UPDATA_ERROR_CSTID = 8;
    public static final int UPDATA_ERROR_CONNECT = 9;

    /**
     * Receive buffer; unconsumed bytes are always shifted to index 0 at the end of onReceive.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * 0 means no frame is pending; otherwise it is the checksum position of a partly received
     * frame, measured from its 0x2E header, which compaction has moved to index 0.
     */
    private int mChecksumIndex = 0;

    /**
     * -1 idle, 0 waiting for the device's 0xEB reply, 1 once that reply has arrived.
     */
    private int mUpgradeStep = -1;
    private int mSendAddr = 0;//发送偏移
    private byte[] mBuffer;//发送bin缓存
    private int mBlockSie = 0x80;//一次发送的帧长读取
    /**
     * Payload of one 0xEC frame: two big-endian block-index bytes followed by 128 file bytes.
     */
    private byte[] mSend = new byte[mBlockSie + 2];
    private byte[] mCustId = new byte[64];
    private byte[] mBuffercheck = new byte[10];
    /**
     * Number of whole 128-byte blocks in mBuffer.
     */
    private int mBlockConut = 0;
    private int mBufferSize;

    @Override
    public void onReceive(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        // On overflow all buffered bytes are dropped, including any partial frame, and the new
        // chunk is stored from index 0.
        if (mSize + data.length > 1024) {// 超出最大缓存
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
        mSize += data.length;

        // CheckSum
        if (mChecksumIndex != 0) {
            if (mChecksumIndex >= mSize) {
                return;
            }
            byte checksum = DATA_MISC[1];
            for (int j = 2; j < mChecksumIndex; j++) {
                checksum += DATA_MISC[j];
            }
            // 校验取反
            checksum ^= 0xFFFFFFFF;
            if (checksum == DATA_MISC[mChecksumIndex]) {
                onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                mFrameStartIndex = mChecksumIndex + 1;
            } else {
                // Bad checksum: skip the header byte and rescan.
                mFrameStartIndex = 1;
            }
            mChecksumIndex = 0;
        }

        // Start
        int x = mSize - 2;
        while (mFrameStartIndex < x) {
            if (DATA_MISC[mFrameStartIndex] == byte_m_0x2E_o) {
                // Frame is 0x2E, cmd, len, len payload bytes, checksum; with the header at 0 and
                // len 2 the checksum is at 5.
                mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;
                if (mChecksumIndex <= 0x200) {
                    mChecksumIndex += mFrameStartIndex + 3;
                    // Not all bytes are here yet; keep the frame and store its checksum offset
                    // relative to the header.
                    if (mChecksumIndex >= mSize) {
                        // 帧未收全，保留相对帧头的校验位置
                        mChecksumIndex -= mFrameStartIndex;
                        break;
                    }
                    byte checksum = DATA_MISC[1 + mFrameStartIndex];
                    for (int j = 2 + mFrameStartIndex; j < mChecksumIndex; j++) {
                        checksum += DATA_MISC[j];
                    }
                    // 校验取反
                    checksum ^= 0xFFFFFFFF;
                    if (checksum == DATA_MISC[mChecksumIndex]) {
                        // Handed on from the cmd byte: cmd, len and payload, without header or
                        // checksum.
                        onHandle(DATA_MISC, 1 + mFrameStartIndex, mChecksumIndex - mFrameStartIndex - 1);
                        mFrameStartIndex = mChecksumIndex;
                    } else {
                        mFrameStartIndex++;
                    }
                    mChecksumIndex = 0;
                } else {
                    mChecksumIndex = 0;// 长度错误
                }
            }
            mFrameStartIndex++;
        }
        // Moves the unconsumed tail, including any incomplete frame, to the buffer start.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize > 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }
    /** EB 开始升级 */
    final byte byte_0xEB_m_start = (byte) 0xEB;
    /** ED 升级参数 */
    final byte byte_0xED_m_param = (byte) 0xED;

    final byte byte_m_0x2E_o = (byte) 0x2E;

    @Override
    public void onHandle(byte[] data, int start, int length) {
        Log.d("SOUL","SOUL :" + Print.hex(data,start,length));

        // data[start] is the frame's cmd byte; other commands are ignored.
        switch (data[start]) {
            case byte_0xEB_m_start:
                mUpgradeStep = 1;
                // The reduced length only affects the hex log in updateCanUpInfo.
                updateCanUpInfo(data, start, length - 1);
                break;
            case byte_0xED_m_param:
                updateCanUpInfo(data, start, length - 1);
                break;
            default:
                break;
        }
    }
    /**
     * Index of the block most recently sent.
     */
    int block = 0;

    private void updateCanUpInfo(byte[] data, int start, int length) {
        Log.d("SOUL","data[start] ="+(data[start]&0xff) + "updateCanUpInfo :" + Print.hex(data, start, length));
        Log.d("SOUL","block ="+block+"mUpgradeStep :"+mUpgradeStep);

        switch (data[start]) {
            case byte_0xEB_m_start:
                //升级准备返回
                if (0 == data[start + 2]) {
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                } else if (1 == data[start + 2]) {
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_START);
                    // Sending stops if block 0 is not fully inside mBuffer, for example after
                    // out() cleared it.
                    if (!hasBlock(block)) {
                        break;
                    }
                    mSend[0] = 0x00;
                    mSend[1] = 0x00;
                    System.arraycopy(mBuffer,block * 128,mSend,2,128);
                    // Progress in percent, e.g. block 5 of 20 gives 25.
                    HandlerCanUp.update(U_TIP_PROGRESS_CURR,block * 100 / mBlockConut);
                    writeData(0xEC,0x82,mSend);
                } else if (2 == data[start + 2]) {
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                    HandlerCanUp.update(U_TIP_PROGRESS_CURR,mBlockConut * 100/mBlockConut);
                }
                break;

            case byte_0xED_m_param:
                // The device acknowledges a block index as two big-endian payload bytes; the next
                // block is the one sent.
                block = ((data[start + 2] & 0xff) << 8 & 0xff00) | (data[start + 3] & 0xff);
                block++;
                if (!hasBlock(block)) {
                    break;
                }
                mSend[0] = (byte)((block >> 8) & 0xff);
                mSend[1] = (byte)(block & 0xff);
                System.arraycopy(mBuffer,block * 128,mSend,2,128);
                // Success is reported when the last block is about to be sent: with 10 blocks, an
                // acknowledgement of block 8 sends block 9 and reports success.
                if(((block + 1) & 0xffff) == (mBlockConut & 0xffff)){
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                    HandlerCanUp.update(U_TIP_PROGRESS_CURR,mBlockConut * 100/mBlockConut);
                }else {
                    HandlerCanUp.update(U_TIP_PROGRESS_CURR,block * 100/mBlockConut);
                }
                writeData(0xEC,0x82,mSend);
                break;

            default:
                break;
        }
    }


    private boolean hasBlock(int index) {
        // The long product keeps the bounds test from overflowing for large indexes.
        return mBuffer != null && index >= 0 && (long) (index + 1) * 128 <= mBuffer.length;
    }

    /**
     * Frames E9 2E, the given bytes, then the inverted low byte of their sum; write(0xEA, 0x02,
     * 0x00, 0x0A) sums to 0xF6 and ends with 0x09.
     */
    public void write(int... data) {
        int[] mWrite = new int[3 + data.length];

        mWrite[0] = 0xE9;
        mWrite[1] = 0x2E;
        for (int i = 2; i < mWrite.length - 1; i++) {
            mWrite[i] = data[i - 2];
        }
        mWrite[mWrite.length - 1] = 0;
        for (int i = 0; i < data.length; i++) {
            mWrite[mWrite.length - 1] += data[i];
        }
        // 取反
        mWrite[mWrite.length - 1] ^= 0xFF;

        AnalysisBase.realWrite(mWrite);
    }

    /**
     * The fixed 0x82 length byte equals the 130 bytes of mSend; the len parameter is not read.
     */
    private void writeData(int cmd, int len, byte[] data) {
        int[] mWrite = new int[5 + data.length];

        mWrite[0] = (byte)0xE9;
        mWrite[1] = 0x2E;
        mWrite[2] = (byte)cmd;
        mWrite[3] = (byte)0x82;
        for (int i = 4, x = 0, xx = data.length; x < xx; i++, x++) {
            mWrite[i] = data[x];
        }
        // The checksum covers cmd, length and payload, each masked to a byte; the last slot starts
        // at 0 in the new array.
        for (int i = 2; i < mWrite.length - 1; i++) {
            mWrite[mWrite.length - 1] += (mWrite[i] & 0xFF);
        }

        // 取反
        mWrite[mWrite.length - 1] ^= 0xFF;

        AnalysisBase.realWrite(mWrite);
    }
    byte[] send_p = new byte[1];
    /**
     * Size of the selected file, as given by available().
     */
    int size = 0;
    int checksum = 0;

    @Override
    public void cmd(int cmd, int[] params, float[] paramsF, String[] strs) throws RemoteException {
        switch (cmd) {
            case C_UP_FILE_PATH:
                //数据初始化
                Log.d("SOUL","C_UP_FILE_PATH");
                // Each new file restarts the transfer from block 0.
                block = 0;
                mcu2CanUp();
                if (strs != null && strs.length > 0) {
                    FileInputStream fs = null;
                    try {
                        fs = new FileInputStream(strs[0]);
                        size = fs.available();// 取得文件大小
                        Log.d("SOUL","size = "+size);
                        // Files smaller than one 128-byte block are rejected.
                        if (size < 128) {// 空， 无效
                            Log.d("SOUL","size == 0 or not 136*n");
                            ObjApp.getMsgView().msg("size == 0 or not 136*n");
                            HandlerCanUp.update(U_TIP_RESULT, UPDATA_ERROR_UNMATE);
                            return;
                        }

                        if (size > 0x200000) {
                            Log.d("SOUL","to large");
                            ObjApp.getMsgView().msg("to large");
                            HandlerCanUp.update(U_TIP_RESULT, UPDATA_ERROR_LARGE);
                            return;
                        }
                        ObjApp.getMsgView().msg("size = "+size);

                        // A trailing partial block is dropped: 1000 bytes give 7 blocks and 896
                        // bytes read.
                        mBlockConut = size / 128;
                        mBufferSize = size / 128 * 128;
                        Log.d("SOUL","size = "+size+" mBlockConut="+mBlockConut);
                        mBuffer = new byte[mBufferSize];
                        fs.read(mBuffer);
                        Log.d("CAN","checksum ="+checksum);
                        // Announces the block count; the device answers with an 0xEB frame.
                        write(0xEA,0x02,mBlockConut >> 8 & 0xFF ,mBlockConut & 0xFF);
                        Log.d("CAN","mUpgradeStep = "+mUpgradeStep);

                        // Step 0 keeps mRequestUpgradeMode resending the announcement until the
                        // 0xEB reply sets step 1.
                        mUpgradeStep = 0;
                        Log.d("CAN","AAmUpgradeStep = "+mUpgradeStep);
                        HandlerCanUp.update(U_TIP_PROGRESS_TOTAL,100);
                        HandlerCanUp.update(U_TIP_PROGRESS_CURR,100/mBlockConut);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("CAN",e.getMessage());
                        ObjApp.getMsgView().msg("读取文件失败");
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                        return;
                    } finally {
                        try {
                            if (fs != null) {
                                fs.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ObjApp.getMsgView().msg("requestUpdate");
                    DataCanUp.sOccupiedMcu = 0;
                    mUpgradeStep = 0;
                    // The runnable removes itself once mUpgradeStep leaves 0.
                    HandlerCanUp.add1STick(mRequestUpgradeMode);
                    ToolkitApp.threadSleep(100L);
                    mSendAddr = 0;// 升级地址清0
                }
                break;
            default:
                break;
        }
    }

    private Runnable mRequestUpgradeMode = new Runnable() {
        @Override
        public void run() {
            Log.d("SOUL","mUpgradeStep ="+mUpgradeStep);
            if (mUpgradeStep==0) {
                write(0xEA,0x02,mBlockConut >> 8 & 0xFF,mBlockConut & 0xFF);
            } else {
                HandlerCanUp.remove1STick(this);
            }
        }
    };

    @Override
    public void in() {
    }

    @Override
    public void out() {
        // With step -1 a pending request tick removes itself, and without mBuffer hasBlock blocks
        // further sends.
        mUpgradeStep = -1;
        mBuffer=null;
        DataCanUp.sOccupiedMcu = 0;
    }


    /**
     * Sends two MCU frames, command 0x56 with 0xAA then 0x55, before the file is read.
     */
    private void mcu2CanUp() {
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0xAA));
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0x55));
    }


}
