/*
 * Decodes CAN frames for this car into numbered HandlerCanbus updates, an outside temperature for
 * HandlerMain and video-path state, and resends two MCU writes after ACC turns on. in hooks
 * mAccOnOff to ACC-on, and each ACC-on event puts CONTROL_CAR_ACCON on the one-second tick. That
 * runnable sends its two writes a few times and then removes itself, with Recvflag as the
 * countdown both runnables share. out unhooks the event and stops the tick, cmd does nothing, and
 * get always returns null.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

/**
 * 17风骏6
 *
 */
public class CAR_0439_OUDI_17FengJun6 extends CanbusBase {

    /**
     * register answers only codes 0 to 96.
     */
    public static final int U_CNT_MAX = 97;

    private Runnable CONTROL_CAR_ACCON = new Runnable() {// ACC 上电后每秒重发, Recvflag 计数

        @Override
        public void run() {
            // Recvflag drops before the check, so starting from 5 the writes go out on four ticks
            // (4, 3, 2, 1); the fifth tick reaches 0, removes the runnable and resets the count to
            // 5.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, 1);
                ToolkitDev.writeMcu(0xE3, 0x83, 2, 2, 0);
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            // Setting Recvflag to 5 here gives every ACC-on event a full set of resends.
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    /**
     * Countdown shared by both runnables, kept between 0 and 5.
     */
    byte Recvflag = 5;

    @Override
    public void onHandle(byte[] data, int start, int len) {
        switch (data[start]) {
        case 0x02: {
            // b1, b2 and tem_out stay signed; the bit reads below mask out single bits or the low
            // nibble, so the sign does not reach them.
            int b1 = data[start + 2];
            int b2 = data[start + 3];
            int num_tmp = data[start + 4] & 0xFF;
            int num_tmp2 = data[start + 5] & 0xFF;
            int tem_out = data[start + 7];
            // persist.fyt.reversetemp swaps which byte feeds codes 27 and 28.
            if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                num_tmp = data[start + 5] & 0xFF;
                num_tmp2 = data[start + 4] & 0xFF;
            }
            // Special bytes map to markers: 0xfe to -2, 0xff to -3 and 0x7f to -1; other bytes
            // pass through raw.
            if (num_tmp == 0xfe) {
                HandlerCanbus.update(27, new int[] { -2 });
            } else if (num_tmp == 0xff) {
                HandlerCanbus.update(27, new int[] { -3 });
            } else if (num_tmp == 0x7f) {
                HandlerCanbus.update(27, new int[] { -1 });
            } else {
                HandlerCanbus.update(27, new int[] { num_tmp });
            }

            if (num_tmp2 == 0xfe) {
                HandlerCanbus.update(28, new int[] { -2 });
            } else if (num_tmp2 == 0xff) {
                HandlerCanbus.update(28, new int[] { -3 });
            } else if (num_tmp2 == 0x7f) {
                HandlerCanbus.update(28, new int[] { -1 });
            } else {
                HandlerCanbus.update(28, new int[] { num_tmp2 });
            }
            // Bits 7, 6, 3 and 1 of b1 go to codes 10, 11, 13 and 65; bits 7, 6 and 5 of b2 go to
            // codes 18, 19 and 20, and its low nibble to code 21.
            HandlerCanbus.update(10, new int[] { b1 >> 7 & 0x1 });
            HandlerCanbus.update(11, new int[] { b1 >> 6 & 0x1 });
            HandlerCanbus.update(13, new int[] { b1 >> 3 & 0x1 });
            HandlerCanbus.update(65, new int[] { b1 >> 1 & 0x1 });
            HandlerCanbus.update(18, new int[] { b2 >> 7 & 0x1 });
            HandlerCanbus.update(19, new int[] { b2 >> 6 & 0x1 });
            HandlerCanbus.update(20, new int[] { b2 >> 5 & 0x1 });
            HandlerCanbus.update(21, new int[] { b2 & 0xF });

            // Both branches give 600 + 5 * tem_out, so a raw 0x50 (80) gives 1000 and 0x5A (90)
            // gives 1050; bytes of 0x80 and up are negative as signed values and fall below 600.
            if (tem_out >= 0x50) {
                tem_out = 1000 + (tem_out * 5) - 400;
            } else {
                tem_out = 1000 - (400 - (tem_out * 5));
            }
            // Only results above 600 reach HandlerMain, so a raw 0, which gives 600, and any
            // negative byte are dropped.
            if (tem_out > 600) {
                HandlerMain.tempOut(tem_out);
            }
            break;
        }
        case 0x7f:
            HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
            break;
        // 视频经过中心屏
        case 0x7d:
            // Sub-type 1 sends bits 3 and 4 to the 360-view helper and the whole byte to listeners
            // under code 1049; other sub-types are ignored.
            switch (data[start + 2] & 0xFF) {
            case 1:
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3) & 0b1, (data[start + 3] >> 4) & 0b1, 0);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049,
                        new int[] { 11, data[start + 3] & 0xFF }, null, null);// 视频经过中间屏界面
                break;
            }
            break;

        }
    }

    @Override
    public void in() {
        // No app to show and no door screen; air and outside temperature are on, rotation off.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        // Ties mAccOnOff to ACC-on; out must remove it and also stop the tick.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    /**
     * Every command is accepted and ignored.
     */
    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int flag) throws RemoteException {
        // Codes 0 to 96 get the current DATA value at once; others are ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });
        }
    }

}
