package app.tire;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import app.canbus.CanBusState;
import app.core.AppContext;
import app.core.SystemController;
import app.ipc.CanbusMessages;
import app.util.ByteArrayListener;
import app.util.ElapsedTimeout;
import app.util.HandlerTask;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.RemovableHandler;
import protocol.CanSender;

import java.util.List;

public class DlppProtocolHandler extends FrameHandlerBase implements ByteArrayListener {
    public static int tickCount = 5;
    public static int mode = 0;
    public final byte[] buffer = new byte[1024];
    public final int[] channels = new int[4];
    public int ioBuffer1 = 0;
    public int ioBuffer2 = 0;
    public int ioBuffer3 = 0;
    public ElapsedTimeout sync = new ElapsedTimeout();
    public final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            DlppProtocolHandler.decrementTickCount();
            if (DlppProtocolHandler.getTickCount() < 4) {
            	DlppProtocolHandler.this.sendDlppCommand(113, DlppProtocolHandler.getTickCount());
                AppContext.SystemServices.getSettingsStore().debug(" ** sendCmd(0x71,mDelay) TICK  mDelay= " + DlppProtocolHandler.getTickCount());
                if (DlppProtocolHandler.getTickCount() == 0) {
                	DlppProtocolHandler.setTickCount(5);
                }
            }
        }
    };
    public static int standbyTime = 0;
    public Runnable resendTask = new Runnable() {
        @Override
        public void run() {
            AppContext.SystemServices.getSettingsStore().info("11111  mReSend  standby_time = " + DlppProtocolHandler.getStandbyTime());
            if (DlppProtocolHandler.getStandbyTime() != 0) {
                DlppProtocolHandler.incrementStandbyTime();
                CanSender.AppState.frameSender.send(new byte[]{85, -86, 63, 0, 0, 0, 0, 63});
                HandlerTask.post(RemovableHandler.getInstance(), DlppProtocolHandler.this.resendTask, 1000L);
                AppContext.SystemServices.getSettingsStore().dump("2222  mReSend  standby_time = " + DlppProtocolHandler.getStandbyTime() + "发送 数据 ：", new byte[]{85, -86, 63, 0, 0, 0, 0, 63}, 0, 8);
            }
            if (DlppProtocolHandler.getStandbyTime() > 10) {
                DlppProtocolHandler.setStandbyTime(0);
                ModuleCallbackList.dispatchInt(GameState.slots, 6, 1);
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

    public static int decrementTickCount() {
        int i = tickCount;
        tickCount = i - 1;
        return i;
    }

    public static void sendDlppCommandFor(DlppProtocolHandler handler, int[] params) {
        handler.sendDlppCommand(params);
    }

    public static int getStandbyTime() {
        return standbyTime;
    }

    public static int setStandbyTime(int value) {
        standbyTime = value;
        return standbyTime;
    }

    public static int incrementStandbyTime() {
        int i = standbyTime;
        standbyTime = i + 1;
        return i;
    }

    @Override
    public void onInit() {
        try {
            sendValues(0, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        CanSender.AppState.connectionController.disconnect(null);
    }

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

    public static String getTopActivityName() {
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = AppContext.SystemServices.getActivityManager().getRunningTasks(2);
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
        byte[] data = new byte[6];
        data[0] = 46;
        data[1] = -103;
        data[2] = 2;
        data[3] = (byte) commandId;
        data[4] = -1;
        data[5] = 0;
        for (int i = 1; i < data.length; i++) {
            data[5] = (byte) (data[5] + (data[i] & 255));
        }
        Log.d("LG", "sendCmdobdsendCmdobd =");
        CanSender.AppState.frameSender.send(data);
    }

    public final void sendDlppCommand(int... params) {
        int len = 3 + params.length;
        byte[] data = new byte[len];
        data[0] = 85;
        data[1] = -86;
        for (int i = 0; i < params.length; i++) {
            data[i + 2] = (byte) params[i];
        }
        data[len - 1] = 0;
        for (int i2 = 2; i2 < len - 1; i2++) {
            data[len - 1] = (byte) (data[len - 1] + data[i2]);
        }
        Log.d("dlpp", " server send dlpp cmds = " + len);
        CanSender.AppState.frameSender.send(data);
        if (params[0] == 63) {
            standbyTime = 1;
            HandlerTask.postCancelable(RemovableHandler.getInstance(), this.resendTask);
            HandlerTask.post(RemovableHandler.getInstance(), this.resendTask, 1000L);
            AppContext.SystemServices.getSettingsStore().dump("00000  sendCmd  standby_time = " + standbyTime + "发送 数据 ：", data, 0, len);
        }
    }

    public final void handleReceivedFrame(byte[] data, int offset, int len) {
        int len2 = len;
        this.sync.start();
        ModuleCallbackList.dispatchInt(GameState.slots, 1, data[offset]);
        ModuleCallbackList.dispatchInt(GameState.slots, 2, data[offset + 1]);
        ModuleCallbackList.dispatchInt(GameState.slots, 3, data[offset + 2]);
        ModuleCallbackList.dispatchInt(GameState.slots, 4, data[offset + 3]);
        ModuleCallbackList.dispatchInt(GameState.slots, 5, data[offset + 4]);
        ModuleCallbackList.dispatchInt(GameState.slots, 6, 0);
        AppContext.SystemServices.getSettingsStore().dump("  服务发送  Mode Data :", data, offset, len2);
    }

    public static void applyMode(final int modeValue) {
        mode = modeValue;
        AppContext.SystemServices.getSettingsStore().verbose(" 333    动力澎湃    setMode = " + modeValue);
        try {
            if (!getTopActivityName().equals("com.valdetra.driver.DriverActivity")) {
                Intent intent2 = new Intent();
                intent2.setClassName("com.valdetra.driver", "com.valdetra.driver.DriverActivity");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.setFlags(268435456);
                App.getInstance().startActivity(intent2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        KeepAliveHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ModuleCallbackList.dispatchInt(GameState.slots, 7, mode);
            }
        }, 1000L);
    }

    @Override
    public void sendValues(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        Log.d("dlpp", "CMD   cmdCode" + cmdCode);
        if (cmdCode == 1 && ints != null) {
            sendDlppCommand(ints);
        }
    }

    @Override
    public void onBytes(byte[] data) {
        if (data == null || data.length <= 0) {
            SystemController.sleepQuietly(100L);
            return;
        }
        AppContext.SystemServices.getSettingsStore().dump("服务收到盒子数据   **  ", data, 0, data.length);
        Log.d("dlpp", " server recv dlpp data = " + data.length);
        if (this.ioBuffer3 + data.length > this.buffer.length) {
            this.ioBuffer3 = 0;
            this.ioBuffer1 = 0;
            this.ioBuffer2 = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.ioBuffer3, data.length);
        this.ioBuffer3 += data.length;
        if (this.ioBuffer2 != 0) {
            if (this.ioBuffer2 >= this.ioBuffer3) {
                return;
            }
            byte check = this.buffer[0];
            int i2 = 1;
            while (true) {
                if (i2 >= this.ioBuffer2) {
                    break;
                }
                check = (byte) (check + this.buffer[i2]);
                i2++;
            }
            if (check == this.buffer[this.ioBuffer2]) {
                handleReceivedFrame(this.buffer, 4, this.ioBuffer2 - 4);
                this.ioBuffer1 = this.ioBuffer2 + 1;
            } else {
                this.ioBuffer1 = 3;
            }
            this.ioBuffer2 = 0;
        }
        int limit = this.ioBuffer3 - 3;
        while (this.ioBuffer1 < limit) {
            byte[] bArr = this.buffer;
            int i4 = this.ioBuffer1;
            if (bArr[i4] == 85 && this.buffer[i4 + 1] == -86) {
                this.ioBuffer2 = 8;
                this.ioBuffer2 += this.ioBuffer1 - 1;
                if (this.ioBuffer2 >= this.ioBuffer3) {
                    this.ioBuffer2 -= this.ioBuffer1;
                    break;
                }
                byte check2 = this.buffer[this.ioBuffer1 + 2];
                int i5 = this.ioBuffer1 + 3;
                while (true) {
                    if (i5 >= this.ioBuffer2) {
                        break;
                    }
                    check2 = (byte) (check2 + this.buffer[i5]);
                    i5++;
                }
                AppContext.SystemServices.getSettingsStore().debug("checksum :" + ((int) check2) + " ,  DATA[mChecksumIndex] : " + ((int) this.buffer[this.ioBuffer2]));
                if (check2 == this.buffer[this.ioBuffer2]) {
                    handleReceivedFrame(this.buffer, this.ioBuffer1 + 2, (this.ioBuffer2 - this.ioBuffer1) - 3);
                    this.ioBuffer1 = this.ioBuffer2;
                    if (standbyTime > 0) {
                        standbyTime = 0;
                    }
                } else {
                    this.ioBuffer1 += 2;
                }
                this.ioBuffer2 = 0;
            }
            this.ioBuffer1++;
        }
        if (this.ioBuffer1 != 0) {
            this.ioBuffer3 -= this.ioBuffer1;
            if (this.ioBuffer3 != 0) {
                byte[] bArr2 = this.buffer;
                System.arraycopy(bArr2, this.ioBuffer1, bArr2, 0, this.ioBuffer3);
            }
            this.ioBuffer1 = 0;
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int msgId, int param) {
        if (msgId >= 1 && msgId <= 7) {
            ModuleCallbackList.sendInts(request, msgId, CanBusState.slotValues[msgId]);
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int msgId, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
