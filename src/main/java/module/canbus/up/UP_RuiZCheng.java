/*
 * Runs a CAN-box firmware upgrade in which the box pulls the image by asking for byte ranges by
 * address and length, and each request is answered from the loaded file. cmd reads the whole file,
 * marks the MCU as occupied, switches the MCU to CAN-box upgrade mode and starts a one-second
 * tick. The tick asks the box to enter its own upgrade mode until a reply sets mUpgradeStep to 1.
 * onReceive rebuilds checksummed frames, acknowledges each valid one with ack() and passes it to
 * onHandle. onHandle serves data requests and turns progress, result and version frames into
 * HandlerCanUp and HandlerCanbus updates.
 */
package module.canbus.up;

import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import java.io.FileInputStream;
import java.io.InputStream;

import module.canbus.HandlerCanbus;
import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Print;
import util.Utils;

/**
 * CAN盒升级
 */

public class UP_RuiZCheng extends CanUpBase implements IReceiver {

    /**
     * Command code for cmd(); objects[0] is the path of the image file.
     */
    public static final int C_UP_FILE_PATH = 0;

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
    public static final int UPDATA_ERROR_CRC = 7;  //校验错误

    /**
     * Parser state: the bytes held, the scan position, and the checksum position of a partial
     * frame relative to its header, which is 0 when none is pending.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;
    /**
     * -1 when idle, 0 while the tick is still asking the box to enter upgrade mode, and 1 once the
     * box has answered.
     */
    private int mUpgradeStep = -1;

    /**
     * The whole image file, read without any size check.
     */
    private byte[] mBuffer;

    /**
     * Counts tick runs; on every fourth run the MCU switch is re-sent instead of the request.
     */
    private int mTryCnt = 0;

    public UP_RuiZCheng() {
    }

    /**
     * Frames are 0x2E, a command byte, a length n, n payload bytes and a checksum, so the checksum
     * sits n+3 bytes after the header. The checksum is the byte sum from the command byte up to
     * the checksum, XORed with 0xFF.
     */
    @Override
    public void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        // An overflow past 1024 bytes drops everything held, including a partial frame.
        if (mSize + bytes.length > 1024) {
            mSize = 0;
            mFrameStartIndex = 0;
            mChecksumIndex = 0;
        }
        System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
        mSize += bytes.length;
        // A pending partial frame now starts at index 0, so its stored relative checksum position
        // is absolute.
        if (mChecksumIndex != 0) {
            if (mChecksumIndex < mSize) {
                byte sum = DATA_MISC[1];

                for (int i = 2; i < mChecksumIndex; i++) {
                    sum += DATA_MISC[i];
                }
                sum ^= 0xff;
                if (sum == DATA_MISC[mChecksumIndex]) {
                    // Each frame that passes its checksum is acknowledged before it is handled.
                    ack();
                    onHandle(DATA_MISC, 1, mChecksumIndex - 1);//去除校验和
                    mFrameStartIndex = mChecksumIndex + 1;
                } else {
                    // On a bad checksum, rescanning starts at index 1, past the rejected header.
                    mFrameStartIndex = 1;
                }
            } else {
                return;
            }
            mChecksumIndex = 0;

        }

        // Stopping two bytes short keeps the length byte at mFrameStartIndex + 2 inside the data
        // held.
        for (int end = mSize - 2; mFrameStartIndex < end; ++mFrameStartIndex) {
            if (DATA_MISC[mFrameStartIndex] != 46) {
                continue;
            }
            //argLen
            mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;
            //len
            mChecksumIndex += 3;
            //absolute len
            mChecksumIndex += mFrameStartIndex;
            // Example: a header at index 4 with length 6 has its checksum at 13. If 13 or fewer
            // bytes are held, 9 is stored and the scan stops until more bytes arrive.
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
                ack();
                onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);//去除校验和
                mFrameStartIndex = mChecksumIndex;
            }else {
                // Together with the loop's own increment, this resumes the scan two bytes past the
                // rejected header.
                mFrameStartIndex++;
            }
            mChecksumIndex = 0;


        }

        // Consumed bytes are dropped and the remainder slides to the front of the buffer.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize != 0) {
                System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    /**
     * Sends the two values 0xE9 0xFF for each frame whose checksum matched.
     */
    public void ack() {
        int[] data = new int[2];
        data[0] = 0xE9;
        data[1] = 0xFF;
        DataAnalysis.sCanbus.realWrite(data);
    }

    /**
     * offset is the command byte, offset + 1 the length and offset + 2 the sub-command; len counts
     * the command, length and payload bytes. Only command 0x69 is handled.
     */
    @Override
    public void onHandle(byte[] data, int offset, int len) {
        if (DEBUG) {
            Log.d("CAN", "SOUL :" + Print.hex(data, offset, len));
        }
        switch (data[offset]) {
            case 0x69:
                switch (data[offset + 2]) {
                    case (byte) 0x01:  //进入升级模式
                        ObjApp.getMsgView().msg("准备");
                        mUpgradeStep = 1;
                        // Entering upgrade mode sets mUpgradeStep to 1, which makes the tick
                        // unregister itself on its next run.
                        DataAnalysis.sCanbus.write(0x2E, 0xD9, 0x01, 0x81);
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_START);
                        HandlerCanUp.update(U_TIP_PROGRESS_TOTAL, 100);
                        break;
                    case (byte) 0x02: {   //响应升级请求
                            // A data request gives a length and a 24-bit big-endian start address.
                            // Example: length 0x80 at 0x000100 sends image bytes 256 to 383.
                            int len1 =data[offset + 3] &0xff;
                            int start =(data[offset + 4] &0xff) << 16 | (data[offset + 5] & 0xff) << 8 | data[offset + 6] & 0xff;
                            byte[] send=new byte[len1+7];
                        // A request that reaches past the loaded image, or arrives after out() has
                        // cleared it, gets no reply.
                        if(mBuffer != null && mBuffer.length>=start+len1) {
                            System.arraycopy(mBuffer, start, send, 7, len1);
                            // The reply echoes the three address bytes after sub-command 0x83, and
                            // its length field counts those four bytes plus the data.
                            send[0] = 0x2E;
                            send[1] = (byte) 0xD9;
                            send[2] = (byte) (len1 + 4);
                            send[3] = (byte) 0x83;
                            send[4] = data[offset + 4];
                            send[5] = data[offset + 5];
                            send[6] = data[offset + 6];
                            DataAnalysis.sCanbus.write(Utils.bytes2Ints(send));
                        }
                        break;}
                    case (byte) 0x83: {  //进度条
                        // The progress byte is passed on unchanged, against the total of 100 set
                        // when upgrade mode began.
                        HandlerCanUp.update(U_TIP_PROGRESS_CURR, data[offset +3]&0xff);
                        break;
                    }
                    case (byte) 0x84:  //升级失败
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                        break;
                    case (byte)0x85://升级成功
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_SUCCESS);
                        // This blocks the calling thread for three seconds before the follow-up
                        // command and the version update.
                        ToolkitApp.threadSleep(3000);
                        DataAnalysis.sCanbus.write(0X2E,0X90,0X01,0xD9);
                        // The version text is the payload after the sub-command: len - 3 bytes
                        // from offset + 3, decoded with the platform default charset.
                        HandlerCanbus.canbusVer(new String(data, offset + 3, len - 3));
                        break;
                    case (byte) 0x87:
                        HandlerCanbus.canbusVer(new String(data, offset + 3, len - 3));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * For C_UP_FILE_PATH with a path, loads the file and starts the request tick. A read failure
     * reports UPDATA_FAILED and returns before the MCU is switched or marked.
     */
    @Override
    public void cmd(int cmd, int[] cmdi, float[] cmdf, String[] objects) throws RemoteException {
        switch (cmd) {
            case C_UP_FILE_PATH:
                if (objects != null && objects.length > 0) {
                    InputStream input = null;
                    try {
                        input = new FileInputStream(objects[0]);
                        int size = input.available();
                        Log.d("CAN", "size = " + size);
                        ObjApp.getMsgView().msg("size = " + size);
                        // The buffer is sized from available(), which for a FileInputStream is the
                        // number of bytes left to read.
                        mBuffer = new byte[size];
                        input.read(mBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("CAN", e.getMessage());
                        ObjApp.getMsgView().msg("读取文件失败");
                        HandlerCanUp.update(U_TIP_RESULT, UPDATA_FAILED);
                        return;
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.d("CAN", "requestUpdate");
                    ObjApp.getMsgView().msg("requestUpdate");
                    // The MCU stays marked as occupied for the whole upgrade, and out() clears the
                    // mark.
                    DataCanUp.sOccupiedMcu = 1;
                    mcu2CanUp();
                    mUpgradeStep = 0;
                    mTryCnt = 0;
                    HandlerCanUp.add1STick(mRequestUpgradeMode);
                }
                break;
        }
    }

    /**
     * Runs each second while mUpgradeStep is 0. Runs 1 to 3 send the enter-upgrade request and
     * pause 20 ms; run 4 re-sends the MCU switch and resets the count, and the cycle repeats. Once
     * the step leaves 0, the runnable removes itself.
     */
    private Runnable mRequestUpgradeMode = new Runnable() {
        @Override
        public void run() {
            ObjApp.getMsgView().msg(" mRequestUpgradeMode  mUpgradeStep == " + mUpgradeStep);
            if (mUpgradeStep == 0) {
                if(++mTryCnt==4){
                    mTryCnt=0;
                    mcu2CanUp();
                }
                    else {
                    DataAnalysis.sCanbus.write(0x2E, 0xD9, 0x05, 0x01, (byte) 0x5E, 0x6A, (byte) 0xEA, (byte) 0x87);
                    try {
                        Thread.sleep(20);
                    } catch (Exception e1) {
                        Log.d("CAN", "sleep exception");
                    }
                    ObjApp.getMsgView().msg("请求进入CAN盒自身的升级模式");
                }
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
        // If the box never answered, the tick is removed at once instead of waiting for its next
        // run to see the reset step.
        if (mUpgradeStep == 0) {
            HandlerCanUp.remove1STick(mRequestUpgradeMode);
        }
        mUpgradeStep = -1;
        mBuffer = null;
        DataCanUp.sOccupiedMcu = 0;
    }

    //通知MCU切换到CAN盒升级状态
    private void mcu2CanUp() {
        HandlerCanUp.mcu2CanUpCmd();
    }

}
