/*
 * Decodes CAN frames by the command byte at offset+1, turning them into key events, status updates
 * and a version string. It also writes the current clock to the MCU on every second tick, and
 * after ACC on it repeats one MCU command for a few ticks. in() registers the clock tick and the
 * ACC-on notification. out() removes both and also stops the ACC countdown tick. The ACC-on
 * runnable and the countdown runnable share Recvflag, and register() pushes stored DataCanbus
 * values to a callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0444_WC2_Changfeng_CS9 extends CanbusBase {
    /**
     * Same count as the upper bound register() checks, though register() uses the literal 98.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * CanKey is the last raw code from frame 17; TemCanKey is the table row of the last pressed
     * key, or 255 when no release is pending.
     */
    int CanKey = 255;
    int TemCanKey = 255;
    /**
     * Each row pairs a raw CAN key code with the key event code sent for it, searched linearly by
     * the first column.
     */
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{6, 26}, new int[]{8, 3}, new int[]{9, 4}, new int[]{12, 2}};
    int CanKey2 = 255;
    int TemCanKey2 = 255;
    /**
     * Same layout as KeyCanKeyTable, used for frame 33.
     */
    int[][] KeyCanKeyTable2 = {new int[]{1, 0}, new int[]{6, 6}, new int[]{43, 5}};
    /**
     * Last seen positions of knob 1 and knob 2 from frame 34, reset to 0 on ACC on so the first
     * frame counts steps from zero.
     */
    int turnvalue = 0;
    int turnvalue2 = 0;

    class SendTimeRunnable implements Runnable {
        SendTimeRunnable() {
        }

        public void run() {
            // Time months are zero-based, hence month + 1, and the year is sent as an offset from
            // 2000.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Sends hour, minute, second, a 24-hour flag (1 or 0), then year offset, month and
            // day.
            ToolkitDev.writeMcu(227, 10, -53, 0, t.hour, t.minute, t.second, 0, (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0), t.year - 2000, t.month + 1, t.monthDay, 0);
        }
    }

    class AccOnRunnable implements Runnable {
        AccOnRunnable() {
        }

        public void run() {
            // Arms the countdown; starting Recvflag at 7 gives six sends before the tick removes
            // itself.
            HandlerAnalysis.add1STick(CAR_0444_WC2_Changfeng_CS9.this.CONTROL_CAR_ACCON);
            CAR_0444_WC2_Changfeng_CS9.this.Recvflag = 7;
            CAR_0444_WC2_Changfeng_CS9.this.turnvalue = 0;
            CAR_0444_WC2_Changfeng_CS9.this.turnvalue2 = 0;
        }
    }

    class ControlCarAccOnRunnable implements Runnable {
        ControlCarAccOnRunnable() {
        }

        public void run() {
            // Decrements before testing, so from 7 the values 6 down to 1 send, and the seventh
            // tick reaches 0 and stops.
            CAR_0444_WC2_Changfeng_CS9.this.Recvflag--;
            if (CAR_0444_WC2_Changfeng_CS9.this.Recvflag > 0) {
                // A tick only sends while ACC is still on; the countdown runs either way.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 2, 36, 2, 37);
                }
            } else {
                HandlerAnalysis.remove1STick(CAR_0444_WC2_Changfeng_CS9.this.CONTROL_CAR_ACCON);
                // Reset so a later ACC on starts a full count again.
                CAR_0444_WC2_Changfeng_CS9.this.Recvflag = 7;
            }
        }
    }

    private Runnable mSendTime = new SendTimeRunnable();
    int Recvflag = 0;
    Runnable mAccOnOff = new AccOnRunnable();
    Runnable CONTROL_CAR_ACCON = new ControlCarAccOnRunnable();

    public void onHandle(byte[] data, int offset, int count) {
        byte B0;
        int B1;
        int n;
        // Dispatches on the command byte; payloads start at offset+2.
        switch (data[offset + 1]) {
            case (byte) -16:
                // The rest of the frame, count-2 bytes, is decoded with the default charset as the
                // version text.
                HandlerCanbus.canbusVer(new String(data, offset + 2, count - 2));
                return;
            case (byte) 17:
                // Key code sits at offset+4 and its state at offset+5, where 1 is press and 0 is
                // release.
                B0 = data[offset + 4];
                B1 = data[offset + 5];
                this.CanKey = B0 & 255;
                // The loop leaves n equal to the table length when the code is not found.
                for (n = 0; n < this.KeyCanKeyTable.length && this.CanKey != this.KeyCanKeyTable[n][0]; n++) {
                }
                // The release branch uses this stored row rather than the code in the release
                // frame.
                if (n < this.KeyCanKeyTable.length && this.CanKey != 0) {
                    this.TemCanKey = n;
                }
                switch (this.CanKey) {
                    // Code 4 sends a full press and release as soon as it is pressed; its release
                    // frame changes nothing and leaves TemCanKey set.
                    case (byte) 4:
                        if ((B1 & 255) != 1) {
                            break;
                        }
                        // While DataBt.sPhoneState is 3, 4 or 5, key 18 is sent instead of 13.
                        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                            HandlerAnalysis.keyEvent(18, 0);
                            HandlerAnalysis.keyEvent(18, 1);
                            break;
                        }
                        HandlerAnalysis.keyEvent(13, 0);
                        HandlerAnalysis.keyEvent(13, 1);
                        break;
                    default:
                        // Press sends the mapped code with 0, and release sends the stored row's
                        // code with 1. For example, code 8 maps through row 5 to keyEvent(3, 0),
                        // then keyEvent(3, 1). Any other state does nothing.
                        if ((B1 & 255) != 1) {
                            if ((B1 & 255) != 0) {
                                break;
                            }
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            // Clearing the row makes a repeated release frame send nothing.
                            this.TemCanKey = 255;
                            break;
                        } else if (n < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[n][1], 0);
                            break;
                        }
                        break;
                }
                // Every frame 17 ends here, whichever key branch ran, passing bytes offset+9 and
                // offset+8 in that order.
                HandlerCanbus.HandguijNew(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
                return;
            case (byte) 18:
                // Bits 6 and 7 swap between ids 1 and 2 depending on driver side; bits 5 and 4
                // always go to ids 3 and 4.
                if (DataCanbus.sDriverOnRight == (byte) 0) {
                    HandlerCanbus.update(2, new int[]{(data[offset + 4] >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(data[offset + 4] >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(data[offset + 4] >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(data[offset + 4] >> 7) & 1});
                }
                HandlerCanbus.update(3, new int[]{(data[offset + 4] >> 5) & 1});
                HandlerCanbus.update(4, new int[]{(data[offset + 4] >> 4) & 1});
                return;
            case (byte) 33:
                // Same press and release scheme as frame 17, with the key at offset+2, the state
                // at offset+3 and the second table. For example, code 43 pressed gives keyEvent(5,
                // 0).
                B0 = data[offset + 2];
                B1 = data[offset + 3];
                this.CanKey2 = B0 & 255;
                for (n = 0; n < this.KeyCanKeyTable2.length && this.CanKey2 != this.KeyCanKeyTable2[n][0]; n++) {
                }
                if (n < this.KeyCanKeyTable2.length && this.CanKey2 != 0) {
                    this.TemCanKey2 = n;
                }
                if ((B1 & 255) != 1) {
                    if ((B1 & 255) != 0) {
                        return;
                    }
                    if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    }
                    this.TemCanKey2 = 255;
                    return;
                } else if (n < this.KeyCanKeyTable2.length) {
                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[n][1], 0);
                    return;
                } else {
                    return;
                }
            case (byte) 34:
                // Knob position change: one key press per step moved
                B0 = data[offset + 2];
                // The difference is cast to byte so a wrap counts as a small step. From 250 to 3,
                // 3-250 = -247 becomes +9, giving nine presses of the up key.
                B1 = data[offset + 3] & 255;
                switch (B0) {
                    case (byte) 1:
                        if (B1 != this.turnvalue) {
                            // Moving from 5 to 8 sends keyEvent(7, 0) three times and then one
                            // keyEvent(7, 1). Moving from 8 to 5 sends key 8 three times the same
                            // way.
                            if ((byte) (B1 - this.turnvalue) > 0) {
                                n = 0;
                                while (n < (byte) (B1 - this.turnvalue)) {
                                    HandlerAnalysis.keyEvent(7, 0);
                                    n++;
                                }
                                HandlerAnalysis.keyEvent(7, 1);
                            } else if ((byte) (B1 - this.turnvalue) < 0) {
                                n = 0;
                                while (n < (byte) (this.turnvalue - B1)) {
                                    HandlerAnalysis.keyEvent(8, 0);
                                    n++;
                                }
                                HandlerAnalysis.keyEvent(8, 1);
                            }
                            // The new position is stored whenever it differs, so the next frame
                            // counts from here.
                            this.turnvalue = B1;
                            return;
                        }
                        return;
                    case (byte) 2:
                        // Knob 2 follows the same scheme, with 31 for upward steps and 30 for
                        // downward.
                        if (B1 != this.turnvalue2) {
                            if ((byte) (B1 - this.turnvalue2) > 0) {
                                n = 0;
                                while (n < (byte) (B1 - this.turnvalue2)) {
                                    HandlerAnalysis.keyEvent(31, 0);
                                    n++;
                                }
                                HandlerAnalysis.keyEvent(31, 1);
                            } else if ((byte) (B1 - this.turnvalue2) < 0) {
                                n = 0;
                                while (n < (byte) (this.turnvalue2 - B1)) {
                                    HandlerAnalysis.keyEvent(30, 0);
                                    n++;
                                }
                                HandlerAnalysis.keyEvent(30, 1);
                            }
                            this.turnvalue2 = B1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case (byte) 49:
                // The mode byte at offset+6 sets these flags: 3 sets lamp2, 4 sets lamp1 and
                // lamp2, 5 sets lamp2 and lamp3, 6 sets lamp3. Any other value leaves all three at
                // 0.
                int lamp1 = 0;
                int lamp2 = 0;
                int lamp3 = 0;
                HandlerCanbus.update(10, new int[]{(data[offset + 2] >> 6) & 1});
                HandlerCanbus.update(13, new int[]{(data[offset + 2] >> 3) & 1});
                HandlerCanbus.update(11, new int[]{(data[offset + 2] >> 0) & 1});
                HandlerCanbus.update(12, new int[]{(data[offset + 3] >> 4) & 1});
                HandlerCanbus.update(16, new int[]{(data[offset + 4] >> 5) & 1});
                HandlerCanbus.update(65, new int[]{(data[offset + 4] >> 4) & 1});
                switch (data[offset + 6] & 255) {
                    case 3:
                        lamp2 = 1;
                        break;
                    case 4:
                        lamp1 = 1;
                        lamp2 = 1;
                        break;
                    case 5:
                        lamp2 = 1;
                        lamp3 = 1;
                        break;
                    case 6:
                        lamp3 = 1;
                        break;
                }
                // lamp3 goes to id 19 and lamp2 to id 20.
                HandlerCanbus.update(18, new int[]{lamp1});
                HandlerCanbus.update(19, new int[]{lamp3});
                HandlerCanbus.update(20, new int[]{lamp2});
                HandlerCanbus.update(21, new int[]{data[offset + 7] & 255});
                // n is reused for the byte at offset+8. 254 is sent as -2 and 255 as -3; every
                // other value, 0 to 253, is sent unchanged.
                n = data[offset + 8] & 255;
                if (n == 254) {
                    HandlerCanbus.update(27, new int[]{-2});
                    return;
                } else if (n == 255) {
                    HandlerCanbus.update(27, new int[]{-3});
                    return;
                } else {
                    HandlerCanbus.update(27, new int[]{n});
                    return;
                }
            default:
                return;
        }
    }

    public void in() {
        // Capability flags the rest of the module reads for this car.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 0;
        // out() undoes these registrations.
        HandlerCanbus.addSecondTick(this.mSendTime);
        EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
    }

    public void out() {
        EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
        // The countdown may still be ticking when out() runs, so it is removed here too.
        HandlerAnalysis.remove1STick(this.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(this.mSendTime);
    }

    public void cmd(int type, int[] ints, float[] flts, String[] strs) throws RemoteException {
        switch (type) {
            case 0:
                // Type 0 forwards ints[0] and ints[1], so ints needs at least two entries; other
                // types are ignored.
                ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    public ModuleObject get(int type, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // No query type is answered; every call returns null.
        return null;
    }

    public void register(IModuleCallback callback, int type, int typeVal) throws RemoteException {
        // Ids outside 0 to 97 are ignored. Otherwise only this callback receives the current
        // stored value.
        if (type >= 0 && type < 98) {
            ModuleCallbackList.update(callback, type, new int[]{DataCanbus.DATA[type]});
        }
    }
}
