/*
 * Decodes frames from the car's CAN adapter and sends commands and clock updates back to it.
 * onHandle switches on the frame type byte at data[off] and publishes each decoded field through
 * HandlerCanbus.update under an integer key, including the U_ keys declared here. in() and out()
 * form a pair: in() declares which features the car has, subscribes to ACC-on events and starts
 * the per-second time sync, and out() removes these again. cmd() writes MCU commands from two
 * ints, and register() sends a new callback the value currently stored for its key.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

    public class CAR_0452_OD_LeTin_Mangguo extends CanbusBase {
    public static final int U_AIR_LIGHT_LEV = 98;
    public static final int U_CARSET_D27_D0_B60 = 100;
    public static final int U_CARSET_D27_D0_B7 = 99;
    public static final int U_CARSET_D27_D1_B70 = 101;
    public static final int U_CARSET_D27_D2_B70 = 102;
    public static final int U_CARSET_D27_D3_B70 = 103;
    /**
     * One past the highest key this class publishes; register() accepts only keys below this value
     * (104).
     */
    public static final int U_CNT_MAX = 104;
    // Sends the current local date and time to the MCU on every second tick
    private Runnable mSendTime = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            Time curTime = new Time(Time.getCurrentTimezone());
            curTime.setToNow();
            // Time.month counts from 0, so one is added, and the year is sent as an offset from
            // 2000.
            ToolkitDev.writeMcu(227, 118, 7, curTime.year - 2000, curTime.month + 1, curTime.monthDay, curTime.hour, curTime.minute, curTime.second, curTime.weekDay);
        }
    };

    @Override // module.canbus.CanbusBase
    public void onHandle(byte[] data, int off, int len) {
        int temp;
        switch (data[off]) {
            case 36:
                int backDisc = data[off + 2];
                // Keys 1 and 2 take bits 6 and 7, swapped for right-hand drive: with backDisc 0x40
                // and sDriverOnRight 0, key 1 gets 1 and key 2 gets 0; with sDriverOnRight
                // nonzero, key 2 gets 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{backDisc >> 6 & 1});
                    HandlerCanbus.update(2, new int[]{backDisc >> 7 & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{backDisc >> 7 & 1});
                    HandlerCanbus.update(2, new int[]{backDisc >> 6 & 1});
                }
                HandlerCanbus.update(3, new int[]{backDisc >> 4 & 1});
                HandlerCanbus.update(4, new int[]{backDisc >> 5 & 1});
                HandlerCanbus.update(5, new int[]{backDisc >> 3 & 1});
                break;
            case '\'':
                HandlerCanbus.update(U_CARSET_D27_D0_B7, new int[]{data[off + 2] >> 7 & 1});
                // The low seven bits are kept apart from bit 7, which goes out as its own flag
                // above; the other bytes are masked with 0xff so they arrive as 0 to 255, not as
                // negative Java bytes.
                HandlerCanbus.update(U_CARSET_D27_D0_B60, new int[]{data[off + 2] >> 0 & 0x7f});
                HandlerCanbus.update(U_CARSET_D27_D1_B70, new int[]{data[off + 3] & 0xff});
                HandlerCanbus.update(U_CARSET_D27_D2_B70, new int[]{data[off + 4] & 0xff});
                HandlerCanbus.update(U_CARSET_D27_D3_B70, new int[]{data[off + 5] & 0xff});
                break;
            case '(':
                HandlerCanbus.update(10, new int[]{data[off + 2] >> 7 & 1});
                HandlerCanbus.update(11, new int[]{data[off + 2] >> 6 & 1});
                HandlerCanbus.update(12, new int[]{data[off + 2] >> 5 & 1});
                HandlerCanbus.update(68, new int[]{data[off + 2] >> 2 & 1});
                HandlerCanbus.update(65, new int[]{data[off + 2] >> 1 & 1});
                HandlerCanbus.update(18, new int[]{data[off + 3] >> 7 & 1});
                HandlerCanbus.update(19, new int[]{data[off + 3] >> 6 & 1});
                HandlerCanbus.update(20, new int[]{data[off + 3] >> 5 & 1});
                HandlerCanbus.update(21, new int[]{data[off + 3] >> 0 & 0xf});
                int temp2 = data[off + 4] & 0xff;
                // Raw values 0 and 31 are sent on as the markers -2 and -3; any other value, such
                // as 18, passes through unchanged.
                switch (temp2) {
                    case 0:
                        temp = -2;
                        break;
                    case 31:
                        temp = -3;
                        break;
                    default:
                        temp = temp2;
                        break;
                }
                HandlerCanbus.update(27, new int[]{temp});
                HandlerCanbus.update(98, new int[]{data[off + 6] & 0xff});
                break;
            case ')':
                HandlerCanbus.HandguijNew(data[off + 2], data[off + 3], false, 7800);
                break;
            case '0':
                // The payload starts two bytes after the type byte, so len counts from data[off];
                // the bytes are decoded with the platform's default charset.
                String str = new String(data, off + 2, len - 2);
                HandlerCanbus.canbusVer(str);
                break;
            case '}':
                switch (data[off + 2] & 0xff) {
                    case 1:
                        // Only sub-type 1 is handled: bits 3 and 4 of the next byte are passed as
                        // two flags, and the whole byte is also sent to DataCanbus.MCLS under code
                        // 1049, tagged 11.
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off + 3] >> 3) & 1, (data[off + 3] >> 4) & 1, 0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, data[off + 3] & 0xff}, null, null);
                        break;
                }
        }
    }

    @Override // module.canbus.CanbusBase
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(this.mSendTime);
    }

    @Override // module.canbus.CanbusBase
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        // Also stops the one-second CONTROL_CAR_ACCON task, which in() does not start.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(this.mSendTime);
    }

    @Override // module.canbus.CanbusBase
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                // Both commands read ints[0] and ints[1], so callers must pass at least two values
                // or an ArrayIndexOutOfBoundsException is thrown.
                ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 117, 2, ints[0], ints[1]);
                return;
            default:
        return;}
    }

    @Override // module.canbus.CanbusBase
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override // module.canbus.CanbusBase
    public void register(IModuleCallback theCallBack, int flag, int bTurnRegister) throws RemoteException {
        // Keys outside 0 to 103 are ignored; valid ones get their value from DataCanbus.DATA
        // straight away, so a new callback need not wait for the next frame.
        if (flag >= 0 && flag < 104) {
            ModuleCallbackList.update(theCallBack, flag, new int[]{DataCanbus.DATA[flag]});
        }
    }
}
