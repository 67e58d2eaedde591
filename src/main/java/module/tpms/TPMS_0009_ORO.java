/*
 * Talks to a box over the TPMS serial port with 0x55 0xAA command frames and relays its 8-byte
 * replies to DataTpms.MCLS. sendDlppCommand builds and writes a command. For command 63 it starts
 * resendTask, which repeats a fixed command-63 frame each second until a valid reply clears
 * standbyTime, or until ten resends report code 6 with 1. onReceive reassembles replies across
 * reads, verifies their byte-sum checksum and passes the five data bytes to handleReceivedFrame.
 * Static helpers build 0x2E control frames, start a driver activity on a mode change and count
 * ticks for tickTask; tickCount, standbyTime and mode are shared by every instance.
 */
package module.tpms;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import module.canbus.DataCanbus;
import app.ObjApp;
import app.ToolkitApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.IReceiver;
import util.TimeLock;
import util.HandlerHelper;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.HandlerRemove;
import dev.DataDev;

import java.util.List;

public class TPMS_0009_ORO extends TpmsBase implements IReceiver {
    /**
     * Counts tickTask runs down from 5 and is reset to 5 when it reaches 0.
     */
    public static int tickCount = 5;
    public static int mode = 0;
    public final byte[] buffer = new byte[1024];
    public final int[] channels = new int[4];
    /**
     * Next index to examine; reset to 0 after consumed bytes are shifted out.
     */
    public int mFrameStartIndex = 0;
    /**
     * Nonzero only between reads, holding 7, the checksum index of an unfinished frame whose
     * header was moved to index 0.
     */
    public int mChecksumIndex = 0;
    /**
     * Count of valid bytes in buffer.
     */
    public int mSize = 0;
    public TimeLock sync = new TimeLock();
    /**
     * Example sequence: tickCount 5 becomes 4 and nothing is sent. Then 3, 2, 1 and 0 each send
     * command 113 with that count, and 0 resets it to 5, so four commands go out every five runs.
     */
    public final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            TPMS_0009_ORO.decrementTickCount();
            if (TPMS_0009_ORO.getTickCount() < 4) {
            	TPMS_0009_ORO.this.sendDlppCommand(113, TPMS_0009_ORO.getTickCount());
                ObjApp.getMsgView().msg(" ** sendCmd(0x71,mDelay) TICK  mDelay= " + TPMS_0009_ORO.getTickCount());
                if (TPMS_0009_ORO.getTickCount() == 0) {
                	TPMS_0009_ORO.setTickCount(5);
                }
            }
        }
    };
    public static int standbyTime = 0;
    public Runnable resendTask = new Runnable() {
        @Override
        public void run() {
            ObjApp.getMsgView().msg2("11111  mReSend  standby_time = " + TPMS_0009_ORO.getStandbyTime());
            // While standbyTime is nonzero, each run writes the frame sendDlppCommand(63, 0, 0, 0,
            // 0) would build (checksum 63) and reposts itself after 1000 ms. Example: started at
            // 1, the runs raise it to 2 through 11 in ten writes, then the check below resets it
            // to 0, so the run already posted does nothing.
            if (TPMS_0009_ORO.getStandbyTime() != 0) {
                TPMS_0009_ORO.incrementStandbyTime();
                DataDev.SERIAL_TPMS.write(new byte[]{85, -86, 63, 0, 0, 0, 0, 63});
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), TPMS_0009_ORO.this.resendTask, 1000L);
                ObjApp.getMsgView().msgHex("2222  mReSend  standby_time = " + TPMS_0009_ORO.getStandbyTime() + "发送 数据 ：", new byte[]{85, -86, 63, 0, 0, 0, 0, 63}, 0, 8);
            }
            // Reaching 11 means no valid reply arrived during the resends. Code 6 with 1 reports
            // that, while handleReceivedFrame sends code 6 with 0.
            if (TPMS_0009_ORO.getStandbyTime() > 10) {
                TPMS_0009_ORO.setStandbyTime(0);
                ModuleCallbackList.update(DataTpms.MCLS, 6, 1);
            }
        }
    };

    public static int getTickCount() {
        return tickCount;
    }

    public static int setTickCount(int value) {
        tickCount = value;
        return tickCount;
    }

    /**
     * Returns the value before the decrement, so tickTask reads the new value through
     * getTickCount.
     */
    public static int decrementTickCount() {
        int i = tickCount;
        tickCount = i - 1;
        return i;
    }

    public static void sendDlppCommandFor(TPMS_0009_ORO handler, int[] params) {
        handler.sendDlppCommand(params);
    }

    public static int getStandbyTime() {
        return standbyTime;
    }

    public static int setStandbyTime(int value) {
        standbyTime = value;
        return standbyTime;
    }

    /**
     * Returns the value before the increment.
     */
    public static int incrementStandbyTime() {
        int i = standbyTime;
        standbyTime = i + 1;
        return i;
    }

    @Override
    public void in() {
        try {
            cmd(0, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void out() {
        DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
    }

    /**
     * Indexes 1 to 10 pass through unchanged, 11 and 12 become 15 and 16, and any other index
     * sends nothing.
     */
    public static void sendWindowControl(int windowIndex) {
        Log.d("LG", "controlwindowscontrolwindows");
        if (windowIndex == 1) {
            sendControlCommand(1);
        } else if (windowIndex == 2) {
            sendControlCommand(2);
        } else if (windowIndex == 3) {
            sendControlCommand(3);
        } else if (windowIndex == 4) {
            sendControlCommand(4);
        } else if (windowIndex == 5) {
            sendControlCommand(5);
        } else if (windowIndex == 6) {
            sendControlCommand(6);
        } else if (windowIndex == 7) {
            sendControlCommand(7);
        } else if (windowIndex == 8) {
            sendControlCommand(8);
        } else if (windowIndex == 9) {
            sendControlCommand(9);
        } else if (windowIndex == 10) {
            sendControlCommand(10);
        } else if (windowIndex == 11) {
            sendControlCommand(15);
        } else if (windowIndex == 12) {
            sendControlCommand(16);
        }
    }

    /**
     * Takes the top activity of the first task from getRunningTasks(2). Returns null when no task
     * is listed or reading it throws.
     */
    public static String getTopActivityName() {
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = ObjApp.getActivityManager().getRunningTasks(2);
        if (runningTaskInfos == null || runningTaskInfos.size() <= 0) {
            return null;
        }
        try {
            return runningTaskInfos.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void sendControlCommand(int commandId) {
        // Frame layout: 0x2E, 0x99, 2, commandId, 0xFF, then the low byte of the unsigned sum of
        // bytes 1 to 4, with the 0x2E left out. Example: commandId 1 gives 0x99 + 2 + 1 + 0xFF =
        // 411, stored as 0x9B.
        byte[] data = new byte[6];
        data[0] = 46;
        data[1] = -103;
        data[2] = 2;
        data[3] = (byte) commandId;
        data[4] = -1;
        data[5] = 0;
        for (int i = 1; i < data.length - 1; i++) {
            data[5] = (byte) (data[5] + (data[i] & 255));
        }
        Log.d("LG", "sendCmdobdsendCmdobd =");
        DataDev.SERIAL_TPMS.write(data);
    }

    /**
     * Frame layout: 0x55, 0xAA, each parameter cut to a byte, then the byte sum of the parameters.
     * Example: (113, 3) gives 55 AA 71 03 74. At least one parameter is needed, since params[0] is
     * read after the write.
     */
    public final void sendDlppCommand(int... params) {
        int len = 3 + params.length;
        byte[] data = new byte[len];
        data[0] = 85;
        data[1] = -86;
        for (int i = 0; i < params.length; i++) {
            data[i + 2] = (byte) params[i];
        }
        data[len - 1] = 0;
        for (int i = 2; i < len - 1; i++) {
            data[len - 1] = (byte) (data[len - 1] + data[i]);
        }
        Log.d("dlpp", " server send dlpp cmds = " + len);
        DataDev.SERIAL_TPMS.write(data);
        // Command 63 restarts the resend cycle from standbyTime 1. Removing the pending run first
        // keeps a single chain of resendTask posts.
        if (params[0] == 63) {
            standbyTime = 1;
            HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this.resendTask);
            HandlerHelper.postDelayed(HandlerRemove.getInstance(), this.resendTask, 1000L);
            ObjApp.getMsgView().msgHex("00000  sendCmd  standby_time = " + standbyTime + "发送 数据 ：", data, 0, len);
        }
    }

    /**
     * data[offset] to data[offset + 4] are the five data bytes, sent under codes 1 to 5 as signed
     * values, so 0xFF arrives as -1. len is used only in the log, and code 6 with 0 reports that a
     * reply arrived.
     */
    public final void handleReceivedFrame(byte[] data, int offset, int len) {
        int len2 = len;
        this.sync.reset();
        ModuleCallbackList.update(DataTpms.MCLS, 1, data[offset]);
        ModuleCallbackList.update(DataTpms.MCLS, 2, data[offset + 1]);
        ModuleCallbackList.update(DataTpms.MCLS, 3, data[offset + 2]);
        ModuleCallbackList.update(DataTpms.MCLS, 4, data[offset + 3]);
        ModuleCallbackList.update(DataTpms.MCLS, 5, data[offset + 4]);
        ModuleCallbackList.update(DataTpms.MCLS, 6, 0);
        ObjApp.getMsgView().msgHex("  服务发送  Mode Data :", data, offset, len2);
    }

    public static void applyMode(final int modeValue) {
        mode = modeValue;
        ObjApp.getMsgView().msg3(" 333    动力澎湃    setMode = " + modeValue);
        try {
            // A null name from getTopActivityName throws inside the try and is caught, so no
            // activity is started in that case.
            if (!getTopActivityName().equals("com.valdetra.driver.DriverActivity")) {
                Intent intent2 = new Intent();
                intent2.setClassName("com.valdetra.driver", "com.valdetra.driver.DriverActivity");
                intent2.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                intent2.setFlags(268435456);
                App.getInstance().startActivity(intent2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The delayed runnable reads the static mode when it runs, so a later applyMode within the
        // second sends its own value instead.
        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ModuleCallbackList.update(DataTpms.MCLS, 7, mode);
            }
        }, 1000L);
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        Log.d("dlpp", "CMD   cmdCode" + cmdCode);
        // Only code 1 with non-null ints sends anything; the ints go out as sendDlppCommand
        // parameters.
        if (cmdCode == 1 && ints != null) {
            sendDlppCommand(ints);
        }
    }

    @Override
    public void onReceive(byte[] data) {
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        ObjApp.getMsgView().msgHex("服务收到盒子数据   **  ", data, 0, data.length);
        Log.d("dlpp", " server recv dlpp data = " + data.length);
        // If the read would overflow the buffer, all buffered bytes and any unfinished frame are
        // dropped.
        if (this.mSize + data.length > this.buffer.length) {
            this.mSize = 0;
            this.mFrameStartIndex = 0;
            this.mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.mSize, data.length);
        this.mSize += data.length;
        if (this.mChecksumIndex != 0) {
            if (this.mChecksumIndex >= this.mSize) {
                return;
            }
            // The header sits at indexes 0 and 1, so the checksum covers indexes 2 to 6 and is
            // compared with index 7.
            byte check = this.buffer[2];
            int i = 3;
            while (true) {
                if (i >= this.mChecksumIndex) {
                    break;
                }
                check = (byte) (check + this.buffer[i]);
                i++;
            }
            if (check == this.buffer[this.mChecksumIndex]) {
                handleReceivedFrame(this.buffer, 2, this.mChecksumIndex - 3);
                this.mFrameStartIndex = this.mChecksumIndex + 1;
            } else {
                // On a bad checksum, scanning resumes at 3, past the two header bytes and the
                // first data byte.
                this.mFrameStartIndex = 3;
            }
            this.mChecksumIndex = 0;
        }
        // A header is examined only when at least three more bytes follow it.
        int limit = this.mSize - 3;
        while (this.mFrameStartIndex < limit) {
            byte[] bArr = this.buffer;
            int start = this.mFrameStartIndex;
            if (bArr[start] == 85 && this.buffer[start + 1] == -86) {
                // The checksum index is start + 7: two header bytes, five data bytes, then the
                // checksum. Example: a header at 4 needs an mSize of at least 12; with fewer
                // bytes, 7 is kept and the header moved to index 0.
                this.mChecksumIndex = 8;
                this.mChecksumIndex += this.mFrameStartIndex - 1;
                if (this.mChecksumIndex >= this.mSize) {
                    this.mChecksumIndex -= this.mFrameStartIndex;
                    break;
                }
                byte check = this.buffer[this.mFrameStartIndex + 2];
                int i = this.mFrameStartIndex + 3;
                while (true) {
                    if (i >= this.mChecksumIndex) {
                        break;
                    }
                    check = (byte) (check + this.buffer[i]);
                    i++;
                }
                ObjApp.getMsgView().msg("checksum :" + ((int) check) + " ,  DATA[mChecksumIndex] : " + ((int) this.buffer[this.mChecksumIndex]));
                if (check == this.buffer[this.mChecksumIndex]) {
                    handleReceivedFrame(this.buffer, this.mFrameStartIndex + 2, (this.mChecksumIndex - this.mFrameStartIndex) - 3);
                    // With the ++ below, scanning resumes after the checksum. A valid reply also
                    // ends any resend cycle by clearing standbyTime.
                    this.mFrameStartIndex = this.mChecksumIndex;
                    if (standbyTime > 0) {
                        standbyTime = 0;
                    }
                } else {
                    // With the ++ below, a bad checksum skips the two header bytes and the first
                    // data byte.
                    this.mFrameStartIndex += 2;
                }
                this.mChecksumIndex = 0;
            }
            this.mFrameStartIndex++;
        }
        // Consumed bytes are dropped, and an unfinished frame's header ends up at index 0, as the
        // pending check above expects.
        if (this.mFrameStartIndex != 0) {
            this.mSize -= this.mFrameStartIndex;
            if (this.mSize != 0) {
                byte[] bArr2 = this.buffer;
                System.arraycopy(bArr2, this.mFrameStartIndex, bArr2, 0, this.mSize);
            }
            this.mFrameStartIndex = 0;
        }
    }

    @Override
    public void register(IModuleCallback request, int msgId, int param) {
        // Codes 1 to 7 replay DataCanbus.DATA to request; other codes send nothing.
        if (msgId >= 1 && msgId <= 7) {
            ModuleCallbackList.update(request, msgId, DataCanbus.DATA[msgId]);
        }
    }

    @Override
    public ModuleObject get(int msgId, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
