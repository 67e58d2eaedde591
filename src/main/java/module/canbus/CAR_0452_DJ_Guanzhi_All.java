/*
 * Turns CAN frames from the vehicle adapter into HandlerCanbus update codes, and sends the clock
 * and two commands back to the MCU. in() sets the feature flags, subscribes to ACC-on
 * notifications and puts mSendTime on the per-second tick. out() removes the notification, the
 * CONTROL_CAR_ACCON one-second tick and mSendTime. onHandle switches on the first byte of each
 * frame and publishes air, door, tire-pressure, key, version and setting values. register sends a
 * new callback the value cached in DataCanbus.DATA for any code below 113.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0452_DJ_Guanzhi_All extends CanbusBase {
    // Sends the current local date and time to the MCU every second
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // The year goes out as an offset from 2000, and Time's 0-based month gets 1 added, so
            // January is sent as 1 rather than 0.
            byte year = (byte) (t.year - 2000);
            byte month = (byte) (t.month + 1);
            byte day = (byte) t.monthDay;
            byte hour = (byte) t.hour;
            byte minute = (byte) t.minute;
            // The fields go out minute first and year last, followed by three zero bytes; seconds
            // are never sent.
            ToolkitDev.writeMcu(227, -125, 8, minute, hour, day, month, year, 0x00, 0x00, 0x00);
        }
    };
    /**
     * Holds the last raw key code received, as 0..255.
     */
    int CanKey = 0;
    /**
     * Holds the index into KeyCanKeyTable of the key now held down, with 255 meaning no key is
     * held.
     */
    int TemCanKey = 255;
    public static final int U_PRESSURE_FL = 98;
    public static final int U_PRESSURE_FR = 99;
    public static final int U_PRESSURE_RL = 100;
    public static final int U_PRESSURE_RR = 101;
    public static final int U_CARSET_D52_D01_B70 = 102;
    public static final int U_CARSET_D52_D02_B70 = 103;
    public static final int U_CARSET_D52_D03_B70 = 104;
    public static final int U_CARSET_D52_D04_B70 = 105;
    public static final int U_CARSET_D52_D05_B70 = 106;
    public static final int U_CARSET_D52_D06_B70 = 107;
    public static final int U_CARSET_D52_D07_B70 = 108;
    public static final int U_CARSET_D52_D08_B70 = 109;
    public static final int U_CARSET_D52_D09_B70 = 110;
    public static final int U_CARSET_D52_D0A_B70 = 111;
    public static final int U_CARSET_D52_D0B_B70 = 112;
    /**
     * This count is the same bound that register checks against.
     */
    public static final int U_CNT_MAX = 113;
    // Pairs of {CAN key code, key event code}
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 18}, new int[]{4, 26}, new int[]{5, 12}};

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        // mSendTime runs once a second from here until out() removes it.
        HandlerCanbus.addSecondTick(this.mSendTime);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(this.mSendTime);
    }

    @Override
    public void onHandle(byte[] data, int start, int length) {
        // The first byte selects the frame type, and the payload begins two bytes after it.
        switch (data[start]) {
            case 16:
                // Each flag is one bit of the byte at start+3, taken by shift and mask 1; the mask
                // also drops the sign extension of a Java byte.
                HandlerCanbus.update(12, new int[]{(data[start + 3] >> 7) & 1});
                HandlerCanbus.update(65, new int[]{(data[start + 3] >> 6) & 1});
                HandlerCanbus.update(16, new int[]{(data[start + 3] >> 5) & 1});
                HandlerCanbus.update(20, new int[]{(data[start + 3] >> 4) & 1});
                HandlerCanbus.update(19, new int[]{(data[start + 3] >> 3) & 1});
                HandlerCanbus.update(18, new int[]{(data[start + 3] >> 1) & 1});
                HandlerCanbus.update(13, new int[]{(data[start + 3] >> 2) & 1});
                HandlerCanbus.update(11, new int[]{(data[start + 3] >> 0) & 1});
                HandlerCanbus.update(15, new int[]{(data[start + 4] >> 7) & 1});
                HandlerCanbus.update(14, new int[]{(data[start + 4] >> 6) & 1});
                // This is a 4-bit field, 0..15, from the low nibble of start+4.
                HandlerCanbus.update(21, new int[]{(data[start + 4] >> 0) & 15});
                // Masking with 255 reads the byte unsigned, so a raw value of 200 stays 200
                // instead of becoming -56.
                int tempLeft = data[start + 5] & 255;
                int tempRight = data[start + 6] & 255;
                // When this persisted boolean property is true, the two seat bytes are swapped
                // before they are decoded.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = data[start + 6] & 255;
                    tempRight = data[start + 5] & 255;
                }
                // 0 and 30 are special levels, 1..21 regular steps, anything else is invalid
                switch (tempLeft) {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 30:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        if (1 <= tempLeft && tempLeft <= 21) {
                            HandlerCanbus.update(27, new int[]{tempLeft});
                            break;
                        } else {
                            HandlerCanbus.update(27, new int[]{-1});
                            break;
                        }
                }
                // The right side maps values the same way as the left and then returns, e.g. 0
                // gives -2, 30 gives -3, 15 gives 15 and 25 gives -1.
                switch (tempRight) {
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        return;
                    case 30:
                        HandlerCanbus.update(28, new int[]{-3});
                        return;
                    default:
                        if (1 <= tempRight && tempRight <= 21) {
                            HandlerCanbus.update(28, new int[]{tempRight});
                            return;
                        } else {
                            HandlerCanbus.update(28, new int[]{-1});
                            return;
                        }
                }
            // Key frame: start+2 is the key code and start+3 the state, where 1 is press, 0 is
            // release and any other value is ignored.
            case 18:
                byte key = data[start + 2];
                byte state = data[start + 3];
                this.CanKey = key & 255;
                int i = 0;
                // This is a linear search; if no row matches, i ends equal to the table length.
                while (true) {
                    if (i >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        int match = i;
                        // Remember the pressed key so its release can be reported
                        if (this.CanKey != 0) {
                            this.TemCanKey = match;
                        }
                        break;
                    }
                }
                // On a press, a code that matches no row emits nothing; code 3 matches row 2 and
                // emits key event 18 with action 0.
                if ((state & 255) == 1) {
                    if (i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        return;
                    }
                    return;
                } else if ((state & 255) == 0) {
                    // A release uses the remembered index, not the code in this frame, so a
                    // release carrying code 0 still releases the last key pressed, e.g. 18 with
                    // action 1 after pressing 3.
                    if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    }
                    // The reset means a second release in a row emits nothing.
                    this.TemCanKey = 255;
                    return;
                } else {
                    return;
                }
            case 36:
                // The bits feeding codes 1 and 2 trade places when sDriverOnRight is nonzero, so
                // they follow the side the driver sits on.
                int doorBits = data[start + 2] & 255;
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(doorBits >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(doorBits >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(doorBits >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(doorBits >> 6) & 1});
                }
                HandlerCanbus.update(3, new int[]{(doorBits >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(doorBits >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(doorBits >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(doorBits >> 2) & 1});
                return;
            case 37:
                // Each tire value is the raw unsigned byte, 0..255, with no scaling applied here.
                HandlerCanbus.update(U_PRESSURE_FL, new int[]{data[start + 2] & 255});
                HandlerCanbus.update(U_PRESSURE_FR, new int[]{data[start + 3] & 255});
                HandlerCanbus.update(U_PRESSURE_RL, new int[]{data[start + 4] & 255});
                HandlerCanbus.update(U_PRESSURE_RR, new int[]{data[start + 5] & 255});
                return;
            case 38:
                // The byte at start+3 is passed before the byte at start+2, so the argument order
                // is the reverse of the frame order.
                HandlerCanbus.HandguijNew5(data[start + 3], data[start + 2], 32768, false, 10740);
                return;
            case 48:
                // Decodes the length-2 bytes after the type and length bytes with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
                return;
            case 82:
                // Sub-indexes 1 through 11 map in order to codes 102 through 112, each taking the
                // unsigned byte at start+3. Any other sub-index is dropped.
                switch (data[start + 2] & 255) {
                    case 1:
                        HandlerCanbus.update(U_CARSET_D52_D01_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 2:
                        HandlerCanbus.update(U_CARSET_D52_D02_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 3:
                        HandlerCanbus.update(U_CARSET_D52_D03_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 4:
                        HandlerCanbus.update(U_CARSET_D52_D04_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 5:
                        HandlerCanbus.update(U_CARSET_D52_D05_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 6:
                        HandlerCanbus.update(U_CARSET_D52_D06_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 7:
                        HandlerCanbus.update(U_CARSET_D52_D07_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 8:
                        HandlerCanbus.update(U_CARSET_D52_D08_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 9:
                        HandlerCanbus.update(U_CARSET_D52_D09_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 10:
                        HandlerCanbus.update(U_CARSET_D52_D0A_B70, new int[]{data[start + 3] & 255});
                        return;
                    case 11:
                        HandlerCanbus.update(U_CARSET_D52_D0B_B70, new int[]{data[start + 3] & 255});
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // ints must hold two values for code 0 and one for code 1, because they are read without a
        // length check; other codes do nothing.
        switch (cmdCode) {
            case 0:
                ToolkitDev.writeMcu(227, -126, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, -112, 1, ints[0]);
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // The range check keeps the DATA index inside 0..112; the update argument is not used.
        if (updateCode >= 0 && updateCode < 113) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // No get code is supported, so every call returns null.
        return null;
    }
}
