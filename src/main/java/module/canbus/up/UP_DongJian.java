/*
 * Drives a firmware upgrade of a CAN box over a simple byte protocol. cmd checks and loads the
 * file, marks the MCU as occupied and starts a one-second tick that asks the box to enter its own
 * upgrade mode. onReceive buffers incoming bytes and acts on the buffer's last byte: 0x55 confirms
 * the mode and moves mUpgradeStep from 0 to 1, each 0x53 then pulls the next 136-byte chunk of the
 * file, and 0x45 ends the transfer with a result. mUpgradeStep is -1 when idle, 0 while waiting
 * for the mode, and from 1 upward one more than the chunk requests handled.
 */
package module.canbus.up;

import android.os.RemoteException;

import app.ObjApp;

import java.io.FileInputStream;
import java.io.InputStream;

import util.IReceiver;

/**
 * 升级封装。
 * 上层UI只需要关心上传升级包的路径即可，不需要管终端设备相关，设备过来的命令返回会有提示。
 */
public class UP_DongJian extends CanUpBase implements IReceiver {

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
     * Receive buffer; mSize goes back to 0 whenever a recognised last byte is handled, so
     * unrecognised bytes pile up until the buffer overflows.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    /**
     * 升级状态轮询递增的步骤。
     */
    private int mUpgradeStep = -1;

    /**
     * Counts ticks spent in step 0; every fourth tick re-issues the mode switch through mcu2CanUp
     * instead of sending the two request frames.
     */
    private int mSendCnt = 0;

    /**
     * Reused for every outgoing chunk; its 136 bytes match the chunk size that cmd requires the
     * file to divide into.
     */
    private byte[] mSend = new byte[128 + 8];

    private Runnable mRequestUpgradeMode = new Runnable() {
        // Request frames sent by the tick; the same bytes are sent again when 0x55 arrives.
        byte[] data1 = new byte[]{
                (byte) 0x5A, (byte) 0xA5, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1
        };
        byte[] data2 = new byte[]{
                (byte) 0xAA, (byte) 0x55, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1
        };
        @Override
        public void run() {
            // Only step 0 sends; once 0x55 has moved the step on, the next tick unregisters
            // itself.
            if (mUpgradeStep == 0) {
                mSendCnt++;
                if (mSendCnt == 4) {
                    mSendCnt = 0;
                    mcu2CanUp();
                } else {
                    ObjApp.getMsgView().msg("请求进入CAN盒自身的升级模式");
                    HandlerCanUp.writeCmd(data1);
                    HandlerCanUp.writeCmd(data2);
                }
            } else {
                HandlerCanUp.remove1STick(this);
            }
        }
    };

    public UP_DongJian() {
    }

    @Override
    public void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        // On overflow all buffered bytes are dropped and the new chunk starts at index 0.
        if ((mSize + bytes.length) <= DATA_MISC.length) {
            System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
            mSize += bytes.length;
        } else {
            mSize = 0;
            System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
            mSize += bytes.length;
        }
        // The newest byte decides the action, and the byte before it refines the 0x53 and 0x45
        // cases; any other last byte leaves the buffer growing.
        switch(DATA_MISC[mSize - 1]) {
            case (byte)0x53: // 升级开始
                if ((mSize >= 2) && (DATA_MISC[mSize - 2] == (byte)0x42)) {
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_START);
                }
                if (mUpgradeStep >= 1) {
                    mUpgradeStep ++;
                    // The chunk index lags the step by two, because step 1 means the mode is
                    // confirmed and the first 0x53 raises it to 2. Example: a 272-byte file has 2
                    // chunks; the first 0x53 sends bytes 0 to 135 and reports 50, the second sends
                    // 136 to 271 and reports 100, and a third sends nothing.
                    int i = mUpgradeStep - 2;
                    if ((i + 1) * 136 <= mBufferSize) {
                        System.arraycopy(mBuffer, i * 136, mSend, 0, 136);
                        HandlerCanUp.writeCmd(mSend);
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_ING);
                        HandlerCanUp.update(U_TIP_PROGRESS_TOTAL, 100);
                        // mBufferSize / 136 is at least 1 here because cmd rejects empty files and
                        // sizes not divisible by 136 before step 0 can begin.
                        HandlerCanUp.update(U_TIP_PROGRESS_CURR, ((i + 1) * 100) / (mBufferSize / 136));
                    }
                }
                mSize = 0;
                break;
            case (byte)0x45: // 升级结束
                // A 0x52 just before 0x45 means failure.
                if ((mSize >= 2) && (DATA_MISC[mSize - 2] == (byte)0x52)) {
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                } else if (mUpgradeStep >= 1) {
                    // Otherwise success is reported in any transfer step.
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                }
                mSize = 0;
                // The end of the transfer releases the MCU whether or not the upgrade succeeded.
                DataCanUp.sOccupiedMcu = 0;
                break;
            case (byte)0x55:
                // 0x55 counts only while waiting for the mode. It moves to step 1, which stops the
                // tick, and sends the request frames again followed by 19 78 02 17.
                if (mUpgradeStep == 0) {
                    mUpgradeStep = 1;
                    byte[] data1 = new byte[] {
                            (byte) 0x5A, (byte) 0xA5, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1
                    };
                    byte[] data2 = new byte[] {
                            (byte) 0xAA, (byte) 0x55, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1
                    };
                    HandlerCanUp.writeCmd(data1);
                    HandlerCanUp.writeCmd(data2);
                    HandlerCanUp.writeCmd(new byte[] {
                            (byte) 0x19, (byte) 0x78, (byte) 0x02, (byte) 0x17
                    });
                    HandlerCanUp.update(U_TIP_RESULT, UPDATA_START);
                }
                mSize = 0;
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
        mBuffer = null;
        DataCanUp.sOccupiedMcu = 0;
    }

    @Override
    public void cmd(int cmd, int[] cmds, float[] values, String[] strings) throws RemoteException {
        switch(cmd) {
            case C_UP_FILE_PATH: // 传送升级文件
                // A missing path leaves all state unchanged and reports nothing.
                if ((strings != null) && (strings.length > 0)) {
                    ObjApp.getMsgView().msg("位置 = " + strings[C_UP_FILE_PATH]);
                    InputStream in = null;
                    try {
                        in = new FileInputStream(strings[C_UP_FILE_PATH]);
                        // available() is taken as the file size. A size of 0 or one not divisible
                        // by 136 is reported as a mismatch, and one over 2 MiB as too large. Both
                        // cases break out of the switch after the finally block closes the stream,
                        // so no upgrade starts.
                        int size = in.available();
                        if ((size == 0) || ((size % 136) != 0)) {
                            HandlerCanUp.update(U_TIP_RESULT, UPDATA_ERROR_UNMATE);
                            break;
                        }
                        if (size > (2 * 1024 * 1024)) {
                            HandlerCanUp.update(U_TIP_RESULT, UPDATA_ERROR_LARGE);
                            break;
                        }
                        mBufferSize = size;
                        mBuffer = new byte[mBufferSize];
                        in.read(mBuffer);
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
                    // Reached only after a successful load: it marks the MCU as occupied, asks for
                    // the mode switch, enters step 0 and starts the one-second request tick.
                    DataCanUp.sOccupiedMcu = 1;
                    mcu2CanUp();
                    mSendCnt = 0;
                    mUpgradeStep = 0;
                    HandlerCanUp.add1STick(mRequestUpgradeMode);
                }
                break;
        }
    }

    private void mcu2CanUp() {
        // Shows a message before asking the handler for the mode switch; it is called from cmd and
        // from every fourth tick.
        ObjApp.getMsgView().msg("UI请求进入can升级模式");
        HandlerCanUp.mcu2CanUpCmd();
    }
}
