/*
 * Adapts one car's CAN bus protocol to the head unit. onHandle decodes incoming frames by their
 * first byte into door, air-conditioning, steering-related and version updates, while
 * cmdAirToCanbus and cmd turn UI requests into MCU writes. in() registers a once-per-second clock
 * push and an ACC notification, and out() removes them together with the ACC repeat tick. After
 * each ACC event a one-second tick repeats the ACC state to the MCU a few times and then removes
 * itself. Air toggles compare against DataCanbus.DATA, so a toggle code is sent only when the
 * request differs from the stored state.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0455_OD_Nissan_RichPro extends CanbusBase {
    /**
     * Upper bound for register(): ids 0 to 97 get their current DataCanbus.DATA value pushed at
     * registration, and any other id is ignored.
     */
    public static final int U_CNT_MAX = 98;
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time mTime = new Time(Time.getCurrentTimezone());
            mTime.setToNow();
            // Time's month is zero-based, hence month + 1, and the year goes out as an offset from
            // 2000, so 2024 is sent as 24; the 7 matches the seven values that follow, the last
            // being a fixed 0.
            ToolkitDev.writeMcu(227, 0x76, 7, mTime.year - 2000, mTime.month + 1, mTime.monthDay, mTime.hour,
                    mTime.minute, mTime.second, 0);
        }
    };
    /**
     * Countdown shared by mAccOnOff and CONTROL_CAR_ACCON; every ACC notification sets it back to
     * 5.
     */
    int Recvflag = 0;
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            // Starts the one-second repeat below and arms its countdown; registered for ACC
            // notifications in in().
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first, so from 5 the ticks that see 4, 3, 2 and 1 each send the
            // ACC state, and the fifth tick (0) unregisters and rearms to 5: four sends per ACC
            // event.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(227, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // The extra 0x90 write is only sent while ACC is on.
                    ToolkitDev.writeMcu(227, 0x90, 1, 0x30);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    @Override
    public void onHandle(byte[] pkg, int off, int len) {
        // pkg[off] is the frame type and the data starts at off + 2; the switch compares the
        // signed byte, which matches because every case is below 0x80.
        switch (pkg[off]) {
            case 0x24:
                // front doors swap sides for right-hand drive
                if (DataCanbus.sDriverOnRight == 0) {
                    // Shifting the signed byte sign-extends, but the & 0x01 mask keeps only the
                    // wanted bit, so bit 7 and bit 6 of byte 2 come out as 0 or 1.
                    HandlerCanbus.update(2, new int[]{(pkg[off + 2] >> 7) & 0x01});
                    HandlerCanbus.update(1, new int[]{(pkg[off + 2] >> 6) & 0x01});
                } else {
                    HandlerCanbus.update(2, new int[]{(pkg[off + 2] >> 6) & 0x01});
                    HandlerCanbus.update(1, new int[]{(pkg[off + 2] >> 7) & 0x01});
                }
                HandlerCanbus.update(4, new int[]{(pkg[off + 2] >> 5) & 0x01});
                HandlerCanbus.update(3, new int[]{(pkg[off + 2] >> 4) & 0x01});
                HandlerCanbus.update(5, new int[]{(pkg[off + 2] >> 3) & 0x1});
                break;
            case 0x30://车机标识信息
                // The len - 2 bytes after the first two are decoded as a string with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(pkg, 2 + off, len - 2));
                break;
            case 0x28:
                // Bytes 2 and 3 are bit flags; id 21 takes the low four bits of byte 3, giving 0
                // to 15.
                HandlerCanbus.update(10, new int[]{(pkg[off + 2] >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(pkg[off + 2] >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(pkg[off + 2] >> 5) & 1});
                HandlerCanbus.update(15, new int[]{(pkg[off + 2] >> 1) & 1});
                HandlerCanbus.update(18, new int[]{(pkg[off + 3] >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(pkg[off + 3] >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(pkg[off + 3] >> 5) & 1});
                HandlerCanbus.update(77, new int[]{(pkg[off + 3] >> 5) & 7});
                HandlerCanbus.update(21, new int[]{(pkg[off + 3] >> 0) & 15});
                int left_temp = pkg[off + 4] & 0xff;
                int right_temp = pkg[off + 5] & 0xff;
                // The persist.fyt.reversetemp property swaps which byte feeds the left and which
                // the right temperature.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    left_temp = pkg[off + 5] & 0xff;
                    right_temp = pkg[off + 4] & 0xff;
                }
                // raw 0 shows as LOW (-2), raw 31 as HIGH (-3)
                if (left_temp == 0x0000) {
                    HandlerCanbus.update(27, new int[]{0xfffffffe});
                } else if (left_temp == 0x001f) {
                    HandlerCanbus.update(27, new int[]{0xfffffffd});
                } else {
                    // Other raw values scale linearly: raw 1 gives 180 and raw 30 gives 325.
                    HandlerCanbus.update(27, new int[]{(left_temp * 5) + 175});
                }
                if (right_temp == 0x0000) {
                    HandlerCanbus.update(28, new int[]{0xfffffffe});
                } else if (right_temp == 0x001f) {
                    HandlerCanbus.update(28, new int[]{0xfffffffd});
                } else {
                    HandlerCanbus.update(28, new int[]{(right_temp * 5) + 175});
                }
                break;
            case 0x29:
                // Passes byte 3 before byte 2, both unsigned 0 to 255, with the fixed 0x1A00
                // argument.
                HandlerCanbus.HandguijNew((pkg[off + 3] & 0xff), (pkg[off + 2] & 0xff), false, 0x1A00);
                break;
        }
    }

    @Override
    public void in() {
        // Each registration here has a matching removal in out(); the ACC notify and the
        // per-second time push stay active until then.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistTempOut = 0;
        /*是否存在音量反馈值*/
        CANBUS_INFO.mExistCarVol = 0;
        /*是否存在场强反馈值*/
        CANBUS_INFO.mExistCarField = 0;
        /*是否存在均衡反馈值*/
        CANBUS_INFO.mExistCarEq = 0;
        /*是否存在方向盘的修正位*/
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        /*是否支持无电台显示*/
        CANBUS_INFO.mHideRadio = 0;

        HandlerCanbus.addSecondTick(mSendTime);
        // cmdAirToCanbus acts only on 33, 34, 38, 39, 41 and 42 of these ids and ignores the rest.
        CANBUS_INFO.mAirControlSupport = new int[]{33, 34, 35, 36, 37, 38, 39, 39, 41, 42, 55, 56, 67};
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops the ACC repeat in case the module leaves before its countdown ends.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);
    }

    //空调指令
    private void CarAir_cmd(int cmd) {
        // Sends a press (1), waits 100 ms, then a release (0) for the same code; the sleep blocks
        // the calling thread.
        ToolkitDev.writeMcu(0xe3, -32, 2, cmd, 1);
        ToolkitApp.threadSleep(100);
        ToolkitDev.writeMcu(0xe3, -32, 2, cmd, 0);
    }

    @Override
    public void cmdAirToCanbus(int[] air) {
        // Needs the control id in air[0] and the value in air[1]; null or shorter arrays are
        // dropped.
        if (air == null || air.length < 2) {
            return;
        }
        int codeCmd = air[0];
        ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + air[0] + "      value = " + air[1]);
        switch (codeCmd) {
            //A/C(风扇开关)
            case 33:
                // Toggle code 1 is sent only when the request differs from DATA[10]: asking for on
                // while DATA[10] is 0 sends it, while DATA[10] already 1 sends nothing.
                if (air[1] != 0) {
                    if (DataCanbus.DATA[10] == 0)
                        CarAir_cmd(1);
                } else {
                    if (DataCanbus.DATA[10] == 1)
                        CarAir_cmd(1);
                }
                break;
            //后A/C
            case 34:
                if (air[1] != 0) {
                    if (DataCanbus.DATA[11] == 0)
                        CarAir_cmd(23);
                } else {
                    if (DataCanbus.DATA[11] == 1)
                        CarAir_cmd(23);
                }
                break;
            //自动
            case 38:
                if (air[1] != 0) {
                    if (DataCanbus.DATA[12] == 0)
                        CarAir_cmd(25);
                } else {
                    if (DataCanbus.DATA[12] == 1)
                        CarAir_cmd(25);
                }
                break;
            //风速
            case 39:
                // -2 sends code 9 and -1 sends code 10; any other value is ignored.
                switch (air[1]) {
                    case -2:
                        CarAir_cmd(9);
                        break;
                    case -1:
                        CarAir_cmd(10);
                        break;
                }
                break;
            //内循环
            case 41:
                // Circulation and rear defrost use one code per state instead of a toggle, so no
                // stored state is checked.
                if (air[1] != 0) {
                    CarAir_cmd(3);
                } else {
                    CarAir_cmd(2);
                }
                break;
            //后除霜
            case 42:
                if (air[1] != 0) {
                    CarAir_cmd(5);
                } else {
                    CarAir_cmd(4);
                }
                break;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings)
            throws RemoteException {
        switch (what) {
            case 0:
                if (ints == null || ints.length < 2) {
                    return;
                }
                // Forwards the raw pair as a single write, without CarAir_cmd's release step or
                // delay.
                ToolkitDev.writeMcu(0xe3, -32, 2, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings)
            throws RemoteException {
        // No values are served through get.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int whatGroup, int what)
            throws RemoteException {
        if (whatGroup >= 0 && whatGroup < U_CNT_MAX) {
            // Pushes the current value right away so the new callback does not wait for the next
            // frame.
            ModuleCallbackList.update(cb, whatGroup, new int[]{DataCanbus.DATA[whatGroup]});
        }
    }
}
