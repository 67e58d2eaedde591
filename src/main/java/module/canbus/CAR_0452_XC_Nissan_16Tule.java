/*
 * Decodes vehicle frames into numbered data slots through HandlerCanbus.update, choosing the
 * decoding by the type byte at data[flag] and reading the payload from flag+2 onward. Multi-byte
 * values arrive little-endian and are rebuilt with masked shifts so that signed bytes do not spill
 * into higher bits. register pushes a slot's stored DataCanbus.DATA value to a callback as soon as
 * it subscribes. in() sets the capability flags and attaches the ACC-on notifier, and out()
 * detaches it and cancels the related tick, so the two are meant to be called as a pair.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0452_XC_Nissan_16Tule extends CanbusBase {
    /**
     * Slot ids used only by this class; the highest is 110, and U_CNT_MAX is one past it, matching
     * the 111 bound in register.
     */
    public static final int U_CARINFO_AVG_OIL = 109;
    public static final int U_CARINFO_MILE = 108;
    public static final int U_CARINFO_TOTAL_MILE = 107;
    public static final int U_CAR_TIRE_BEGIN = 97;
    public static final int U_CAR_TIRE_END = 106;
    public static final int U_CAR_TIRE_VALUE_FL = 98;
    public static final int U_CAR_TIRE_VALUE_FR = 99;
    public static final int U_CAR_TIRE_VALUE_RL = 100;
    public static final int U_CAR_TIRE_VALUE_RR = 101;
    public static final int U_CAR_TIRE_WARN_FL = 102;
    public static final int U_CAR_TIRE_WARN_FR = 103;
    public static final int U_CAR_TIRE_WARN_RL = 104;
    public static final int U_CAR_TIRE_WARN_RR = 105;
    public static final int U_CNT_MAX = 111;
    public static final int U_CUR_MOTOR_SPEED = 110;

    @Override
    public void register(IModuleCallback cb, int module, int type) throws RemoteException {
        if (module >= 0 && module < 111) {
            ModuleCallbackList.update(cb, module, new int[]{DataCanbus.DATA[module]});
        }
    }

    /**
     * No commands are handled; every cmd is a no-op.
     */
    @Override
    public void cmd(int cmd, int[] ints, float[] flts, String[] strs) throws RemoteException {
    }

    /**
     * No queries are supported; null is returned for every cmd.
     */
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void onHandle(byte[] data, int flag, int data_len) {
        // Byte flag+1 is never read; every case takes its payload from flag+2.
        switch (data[flag]) {
            case 36:
                byte byt1 = data[flag + 2];
                // Bits 6 and 7 trade places between slots 1 and 2 depending on which side the
                // driver sits.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(byt1 >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(byt1 >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(byt1 >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(byt1 >> 6) & 1});
                }
                HandlerCanbus.update(3, new int[]{(byt1 >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(byt1 >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(byt1 >> 3) & 1});
                return;
            case 41:
                // 0x8000 means no valid angle
                if ((((data[flag + 3] << 8) & 0xff00) | (data[flag + 2] & 255)) == 32768) {
                    // Bytes 0x00 at flag+2 and 0x80 at flag+3 combine to 32768, so zeros are sent
                    // instead of the raw bytes.
                    HandlerCanbus.HandguijNew(0, 0, true, 5696);
                } else {
                    HandlerCanbus.HandguijNew(data[flag + 2], data[flag + 3], true, 5696);
                }
                return;
            case 48:
                // Text starts at flag+2 and spans data_len-2 bytes, decoded with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(data, flag + 2, data_len - 2));
                return;
            case 85:
                int byt2 = data[flag + 2] & 255;
                int byt3 = data[flag + 3] & 255;
                int byt4 = data[flag + 4] & 255;
                int byt5 = data[flag + 5] & 255;
                int byt6 = data[flag + 6] & 255;
                int byt7 = data[flag + 7] & 255;
                // The swap happens before the 16/80 checks, so those special values are tested on
                // the swapped bytes.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byt2 = data[flag + 3] & 255;
                    byt3 = data[flag + 2] & 255;
                }
                // Raw bytes 16 and 80 become -2 and -3; any other value 0..255 is stored
                // unchanged. The same rule is applied to slot 28 below.
                if (byt2 == 16) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (byt2 == 80) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else {
                    HandlerCanbus.update(27, new int[]{byt2});
                }
                if (byt3 == 16) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (byt3 == 80) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else {
                    HandlerCanbus.update(28, new int[]{byt3});
                }
                int up = 0;
                int body = 0;
                int foot = 0;
                int auto = 0;
                // The high nibble of byt4 sets one or more of the four flags; for example 0x23
                // gives mode 2, which sets body and foot. Values 8..15 match no case, so all four
                // stay 0.
                switch ((byt4 >> 4) & 15) {
                    case 0:
                        auto = 1;
                        break;
                    case 1:
                        body = 1;
                        break;
                    case 2:
                        body = 1;
                        foot = 1;
                        break;
                    case 3:
                        foot = 1;
                        break;
                    case 4:
                        up = 1;
                        foot = 1;
                        break;
                    case 5:
                        up = 1;
                        body = 1;
                        break;
                    case 6:
                        up = 1;
                        break;
                    case 7:
                        up = 1;
                        body = 1;
                        foot = 1;
                        break;
                }
                HandlerCanbus.update(49, new int[]{auto});
                HandlerCanbus.update(18, new int[]{up});
                HandlerCanbus.update(19, new int[]{body});
                HandlerCanbus.update(20, new int[]{foot});
                // The low nibble of byt4 (3 in the 0x23 example) is stored as it is, in the range
                // 0..15.
                HandlerCanbus.update(21, new int[]{(byt4 >> 0) & 15});
                // Each bit of byt6 goes to its own slot, from bit 7 down to bit 0.
                HandlerCanbus.update(15, new int[]{(byt6 >> 7) & 1});
                HandlerCanbus.update(65, new int[]{(byt6 >> 6) & 1});
                HandlerCanbus.update(16, new int[]{(byt6 >> 5) & 1});
                HandlerCanbus.update(53, new int[]{(byt6 >> 4) & 1});
                HandlerCanbus.update(12, new int[]{(byt6 >> 3) & 1});
                HandlerCanbus.update(14, new int[]{(byt6 >> 2) & 1});
                HandlerCanbus.update(11, new int[]{(byt6 >> 1) & 1});
                HandlerCanbus.update(13, new int[]{(byt6 >> 0) & 1});
                return;
            case 104:
                // A 16-bit little-endian value goes to slot 110; for example 0x10 then 0x27 gives
                // 0x2710 = 10000.
                HandlerCanbus.update(110, new int[]{((data[flag + 3] << 8) & 0xff00) | (data[flag + 2] & 255)});
                return;
            case 107:
                // A 32-bit little-endian value from flag+2..flag+5 goes to slot 107; a top byte of
                // 0x80 or more produces a negative int.
                HandlerCanbus.update(107, new int[]{((data[flag + 5] << 24) & 0xff000000) | ((data[flag + 4] << 16) & 0xff0000)
                        | ((data[flag + 3] << 8) & 0xff00) | (data[flag + 2] & 255)});
                HandlerCanbus.update(108, new int[]{((data[flag + 7] << 8) & 0xff00) | (data[flag + 6] & 255)});
                HandlerCanbus.update(109, new int[]{((data[flag + 9] << 8) & 0xff00) | (data[flag + 8] & 255)});
                return;
            case 110:
                // Four 16-bit little-endian values, in FL, FR, RL, RR order, fill slots 98..101.
                HandlerCanbus.update(98, new int[]{((data[flag + 3] << 8) & 0xff00) | (data[flag + 2] & 255)});
                HandlerCanbus.update(99, new int[]{((data[flag + 5] << 8) & 0xff00) | (data[flag + 4] & 255)});
                HandlerCanbus.update(100, new int[]{((data[flag + 7] << 8) & 0xff00) | (data[flag + 6] & 255)});
                HandlerCanbus.update(101, new int[]{((data[flag + 9] << 8) & 0xff00) | (data[flag + 8] & 255)});
                // The high nibble goes to the FR slot and the low nibble to FL; byte 11 is split
                // the same way into RR and RL. The &15 mask removes sign extension from the
                // shifted byte.
                HandlerCanbus.update(103, new int[]{(data[flag + 10] >> 4) & 15});
                HandlerCanbus.update(102, new int[]{(data[flag + 10] >> 0) & 15});
                HandlerCanbus.update(105, new int[]{(data[flag + 11] >> 4) & 15});
                HandlerCanbus.update(104, new int[]{(data[flag + 11] >> 0) & 15});
                return;
            default:
                return;
        }
    }

    @Override
    public void in() {
        // These capability flags are fixed while this vehicle is active; the ACC notifier is
        // registered with argument 1.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistCarUI = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
    }

    @Override
    public void out() {
        // Detaches the notifier added in in() and also removes the HandlerAnalysis tick keyed by
        // CONTROL_CAR_ACCON.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }
}
