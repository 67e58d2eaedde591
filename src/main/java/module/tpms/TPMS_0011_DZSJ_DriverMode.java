/*
 * Turns serial data into module callbacks for drive-mode values and frames the commands sent back.
 * onReceive buffers incoming chunks in DATA, finds 8-byte frames that start with 0x55 0xAA and
 * carry an additive checksum, and passes each valid frame to onHandleInner, which publishes the
 * driver mode and four mode values. sendCmd frames outgoing commands. A 0x3F command also starts
 * mReSend, which repeats a query every second until a valid frame clears standby_time or ten
 * resends pass and an error is reported. The static helpers bring up the driver screen and write a
 * separate 0x2E 0x99 frame format.
 */
package module.tpms;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;

import java.util.List;

import module.canbus.DataCanbus;

import util.HandlerHelper;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.IReceiver;
import util.ModuleCallbackList;
import util.TimeLock;

public class TPMS_0011_DZSJ_DriverMode extends TpmsBase implements IReceiver {
    public static final int U_DRIVER_MODE = 1;

    public static final int C_REQUST_ALL_DATA = 0;
    public static final int C_SET_DATA = 1;

    public static final int U_DATA_MODE1 = 2;
    public static final int U_DATA_MODE2 = 3;
    public static final int U_DATA_MODE3 = 4;
    public static final int U_DATA_MODE4 = 5;
    /**
     * U_DATA_MODE_ERR carries 1 after the resends run out and 0 after every valid frame.
     */
    public static final int U_DATA_MODE_ERR = 6;
    public static final int U_DATA_MODE_SET = 7;
    /**
     * Assembly buffer; mSize counts the valid bytes at its front, and unread bytes are moved back
     * to index 0 at the end of each onReceive.
     */
    private final byte[] DATA = new byte[1024];
    private final int[] ModeData = new int[4];
    /**
     * Static and shared by every instance: 0 means no reply is awaited, sendCmd sets 1 for a 0x3F
     * command, and each mReSend run raises it by one.
     */
    private static int standby_time = 0;
    /**
     * Static countdown for TICK; a cycle runs 5 to 4 silently, then sends with 3, 2, 1 and 0
     * before wrapping back to 5.
     */
    private static int mDelay = 5;
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * Nonzero only between calls, after a frame was cut off; it then holds the checksum offset
     * from the frame start, which is 7.
     */
    private int mChecksumIndex = 0;
    /**
     * Last mode passed to setMode, read later by the delayed update it posts.
     */
    public static int mode_set = 0;
    private TimeLock mLockData = new TimeLock();
    private final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            mDelay--;
            if (mDelay < 4) {
                sendCmd(0x71, mDelay);
                ObjApp.getMsgView().msg(" ** sendCmd(0x71,mDelay) TICK  mDelay= " + mDelay);
                if (mDelay == 0)
                    mDelay = 5;
            }
        }
    };

    @Override
    public void onReceive(byte[] data) {
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100);
            return;
        }
        ObjApp.getMsgView().msgHex("服务收到盒子数据   **  ", data, 0, data.length);
        int offset = 0;
        int size = data.length;
        Log.d("dlpp", " server recv dlpp data = " + data.length);

        // A chunk that does not fit after the buffered bytes makes the method drop everything
        // buffered, including any partial frame, and restart at index 0.
        if (mSize + size > DATA.length) {
            mFrameStartIndex = mSize = mChecksumIndex = 0;
        }

        byte b;
        System.arraycopy(data, offset, DATA, mSize, size);
        mSize += size;
        // 上一次收到的帧不完整，补齐后再校验
        if (mChecksumIndex != 0) {
            // The checksum byte has not arrived yet, so the bytes are kept until the next chunk.
            if (mChecksumIndex >= mSize) {
                return;
            }
            // After compaction the cut-off frame begins at DATA[0], so the sum starts at index 2.
            b = DATA[2];
            for (int i = 3; i < mChecksumIndex; i++) {
                b += DATA[i];
            }
            // On a match the frame ends at index 7, so scanning resumes at 8. On a mismatch it
            // resumes at 3, past the 0x55 0xAA header, so the same frame is not matched again.
            if (b == DATA[mChecksumIndex]) {
                onHandleInner(DATA, 2, mChecksumIndex - 3);
                mFrameStartIndex = mChecksumIndex + 1;

            } else {
                mFrameStartIndex = 3;

            }
            mChecksumIndex = 0;
        }

        // The scan stops three bytes before the end, so the compaction below keeps those bytes and
        // they are scanned again with the next chunk.
        for (int end = mSize - 3; mFrameStartIndex < end; mFrameStartIndex++) {
            if (DATA[mFrameStartIndex] == 0x55 && DATA[mFrameStartIndex + 1] == (byte)0xAA) {
                // The checksum is the last byte of an 8-byte frame: a header at index 10 puts it
                // at 17, and the sum covers bytes 12 to 16.
                mChecksumIndex = 8 + mFrameStartIndex - 1;
                if (mChecksumIndex >= mSize) {
                    // This becomes an offset within the frame because compaction moves the header
                    // to index 0; the break leaves mFrameStartIndex on the header so it is kept.
                    mChecksumIndex -= mFrameStartIndex;
                    break;
                }
                b = DATA[mFrameStartIndex + 2];
                for (int i = mFrameStartIndex + 3; i < mChecksumIndex; i++) {
                    b += DATA[i];
                }
                ObjApp.getMsgView().msg("checksum :" + b + " ,  DATA[mChecksumIndex] : " + DATA[mChecksumIndex]);
                if (b == DATA[mChecksumIndex]) {
                    // The payload starts after the two header bytes; the size argument is used
                    // only for the hex log.
                    onHandleInner(DATA, mFrameStartIndex + 2, mChecksumIndex - mFrameStartIndex - 3);
                    // The loop increment then moves to the byte after the checksum.
                    mFrameStartIndex = mChecksumIndex;

                    // 收到应答，停止重发
                    if(standby_time > 0){
                        standby_time = 0;
                    }

                } else {
                    // Together with the loop increment, this skips the header and one more byte
                    // and keeps searching inside the rejected frame.
                    mFrameStartIndex += 2;

                }
                mChecksumIndex = 0;
            }
        }
        // Consumed bytes are dropped. For example, 12 buffered bytes with a frame handled at 0 end
        // the scan at 9, leaving bytes 9 to 11 as the new DATA[0..2] and mSize 3.
        if (mFrameStartIndex != 0) {
            mSize -= mFrameStartIndex;
            if (mSize != 0) {
                System.arraycopy(DATA, mFrameStartIndex, DATA, 0, mSize);
            }
            mFrameStartIndex = 0;
        }
    }

    Runnable mReSend = new Runnable() {
        @Override
        public void run() {
            ObjApp.getMsgView().msg2("11111  mReSend  standby_time = " + standby_time );
            // While a reply is awaited, each run writes a fixed 0x3F query whose checksum byte
            // 0x3F equals its payload sum, then reschedules itself one second later.
            if(standby_time != 0){
                standby_time ++;
                byte[] res = new byte[8];
                res[0] = 0x55;
                res[1] = (byte) 0xaa;
                res[2] = 0x3f;
                res[7] = 0x3f;

                DataDev.SERIAL_TPMS.write(res);
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), mReSend, 1000);
                ObjApp.getMsgView().msgHex("2222  mReSend  standby_time = " + standby_time + "发送 数据 ：", res, 0, res.length);
            }
            // The counter passes 10 on the run that began at 10, which gives ten resends before
            // the error. The run already posted then finds 0 and does nothing.
            if(standby_time > 10){
                // 多次重发仍无应答，上报错误状态
                standby_time = 0;
                ModuleCallbackList.update(DataTpms.MCLS, U_DATA_MODE_ERR, 1);
            }
        }
    };

    private void onHandleInner(byte[] packet, int offset, int size) {
        mLockData.reset();
        // Bytes are signed, so values above 0x7F reach callbacks as negative ints; for example,
        // 0xF0 arrives as -16.
        ModuleCallbackList.update(DataTpms.MCLS, U_DRIVER_MODE, packet[offset]);
        ModuleCallbackList.update(DataTpms.MCLS, U_DATA_MODE1, packet[offset + 1]);
        ModuleCallbackList.update(DataTpms.MCLS, U_DATA_MODE2, packet[offset + 2]);
        ModuleCallbackList.update(DataTpms.MCLS, U_DATA_MODE3, packet[offset + 3]);
        ModuleCallbackList.update(DataTpms.MCLS, U_DATA_MODE4, packet[offset + 4]);
        ModuleCallbackList.update(DataTpms.MCLS, U_DATA_MODE_ERR, 0);
        ObjApp.getMsgView().msgHex("  服务发送  Mode Data :", packet, offset, size);
    }

    @Override
    public void in() {
        try {
            cmd(C_REQUST_ALL_DATA, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void out() {
        DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        Log.d("dlpp", "CMD   cmdCode" + cmdCode);
        switch (cmdCode) {
            // Each int becomes one byte after the header. A first value of 0x3F also starts the
            // resend loop, and null ints send nothing.
            case C_SET_DATA:
                if (ints != null) {
                    sendCmd(ints);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Codes 1 to 7 get the current value at once, read from DataCanbus.DATA at the same index;
        // other codes are ignored.
        if (updateCode >= U_DRIVER_MODE && updateCode <= U_DATA_MODE_SET) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    /**
     * Returns the class name of the top activity in the most recent task, or null when no task is
     * listed or reading the name throws.
     */
    public static String getTopActivityName() {
        String topActivityName = null;
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = ObjApp.getActivityManager().getRunningTasks(2);

        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            try {
                topActivityName = runningTaskInfos.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return topActivityName;
    }

    public static void setMode(int mode) {
        mode_set = mode;
        ObjApp.getMsgView().msg3(" 333    动力澎湃    setMode = " + mode);
        try {
            // The driver screen is launched only when it is not already on top.
            if (!getTopActivityName().equals("com.valdetra.driver.DriverActivity")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.driver", "com.valdetra.driver.DriverActivity");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each call posts its own update, and that update reads mode_set when it runs, so two
        // calls within one second both report the later mode.
        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ModuleCallbackList.update(DataTpms.MCLS, U_DATA_MODE_SET, mode_set);
            }
        }, 1000);

    }
    public  static  void  controlwindows(int mode){
        Log.d("LG", "controlwindowscontrolwindows" );
        // Modes 1 to 10 map to the same command byte, 11 maps to 0x0F and 12 to 0x10; any other
        // mode sends nothing.
        if (mode==1){
              sendCmdobd(0x01);
        }
        if (mode==2){
            sendCmdobd(0x02);
        }
        if (mode==3){
            sendCmdobd(0x03);
        }
        if (mode==4){
            sendCmdobd(0x04);
        }
        if (mode==5){
            sendCmdobd(0x05);
        }
        if (mode==6){
            sendCmdobd(0x06);
        }
        if (mode==7){
            sendCmdobd(0x07);
        }
        if (mode==8){
            sendCmdobd(0x08);
        }
        if (mode==9){
            sendCmdobd(0x09);
        }
        if (mode==10){
            sendCmdobd(0x0A);
        }
        if (mode==11){
            sendCmdobd(0x0F);
        }
        if (mode==12){
            sendCmdobd(0x10);
        }

    }

    public static void sendCmdobd(int cmd) {
        byte [] cmds = new byte[6];
        cmds[0]=0x2e;
        cmds[1] =(byte)0x99;
        cmds[2] = 0x02;
        cmds[3]=(byte) cmd;
        cmds[4] = (byte) 0xFF;
        // The checksum is the low byte of the sum of bytes 1 to 4: command 0x01 gives
        // 0x99+0x02+0x01+0xFF = 0x19B, which is stored as 0x9B.
        for (int i = 1; i <cmds.length - 1 ; i++) {
            cmds[5]+= cmds[i]&0xFF;
        }
        Log.d("LG", "sendCmdobdsendCmdobd =" );

        DataDev.SERIAL_TPMS.write(cmds);
    }

    private void sendCmd(int...param){
        // The frame is 0x55 0xAA, one byte per parameter, then a byte sum of the parameters;
        // sendCmd(0x71, 3) writes 55 AA 71 03 74.
        byte[] cmds = new byte[param.length + 3];
        cmds[0] = 0x55;
        cmds[1] = (byte) 0xAA;
        for (int i = 2; i < cmds.length-1; i++) {
            cmds[i] = (byte) param[i-2];
        }
        cmds[cmds.length-1] = 0;
        // The compound += truncates to a byte at each step, so the sum wraps the same way as the
        // check in onReceive.
        for (int i = 2; i < cmds.length-1; i++) {
            cmds[cmds.length-1] += cmds[i];
        }
        Log.d("dlpp", " server send dlpp cmds = " + cmds.length);
        DataDev.SERIAL_TPMS.write(cmds);

        // 0x3f 指令需等待应答，未应答时每秒重发
        if(param[0] == 0x3f){
            standby_time = 1;
            // Any pending resend is removed first, so repeated 0x3F commands keep a single
            // one-second loop instead of stacking several.
            HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mReSend);
            HandlerHelper.postDelayed(HandlerRemove.getInstance(), mReSend, 1000);
            ObjApp.getMsgView().msgHex("00000  sendCmd  standby_time = " + standby_time + "发送 数据 ：", cmds, 0, cmds.length);
        }
    }



    String byteToString(byte b) {
        String[] chas = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        // b is sign-extended to int, but the 0xF0 mask and shift keep the index between 0 and 15;
        // for example, 0xA5 gives "A5".
        int high = b & 0xF0;
        high = high >> 4;
        high = high & 0xFF;
        return chas[high] + chas[b & 0xF & 0xFF];
    }

}
