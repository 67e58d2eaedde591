/*
 * Decodes this vehicle's CAN frames from the MCU, publishes each field through HandlerCanbus under
 * an update code, and asks the MCU to send those frames after ignition on. in() hooks an ACC-on
 * notification. Its runnable arms the Recvflag counter and a one-second tick, and the tick counts
 * down, sending one frame request per tick near the end of the count before removing itself.
 * onHandle dispatches on the first byte of each frame. register replays the stored value for a
 * code to a new callback, and out() removes both hooks.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0456_ZH2_Logistics_HT002 extends CanbusBase {
    /**
     * Update codes 7 to 26 index DataCanbus.DATA alongside the door codes 0 to 5 used literally in
     * onHandle, and U_CNT_MAX is one past the largest code, bounding register.
     */
    public static final int U_CARINF_D23_D0_B2 = 7;
    public static final int U_CARINF_D23_D0_B3 = 8;
    public static final int U_CARINF_D23_D0_B74 = 9;
    public static final int U_CARINF_D23_D1_B70 = 10;
    public static final int U_CARINF_D23_D3_B6 = 11;
    public static final int U_CARINF_D23_D3_B7 = 12;
    public static final int U_CARINF_D23_D4_B30 = 13;
    public static final int U_CARINF_D23_D5_B70 = 26;
    public static final int U_CARINF_D30_D0_D1 = 14;
    public static final int U_CARINF_D30_D2_D3 = 15;
    public static final int U_CARINF_D30_D4_B70 = 16;
    public static final int U_CARINF_D30_D5_D6 = 17;
    public static final int U_CARINF_D31_D0_B70 = 18;
    public static final int U_CARINF_D31_D1_B70 = 19;
    public static final int U_CARINF_D31_D2_B70 = 20;
    public static final int U_CARINF_D31_D3_B70 = 21;
    public static final int U_CARINF_D31_D4_B70 = 22;
    public static final int U_CARINF_D31_D5_B70 = 23;
    public static final int U_CARINF_D31_D6_B70 = 24;
    public static final int U_CARINF_D31_D7_B70 = 25;
    public static final int U_CNT_MAX = 27;

    /**
     * Last seen bit 7 of byte start+5 in frame 0x23, so the camera switch below runs only when
     * that bit changes, not on every repeated frame.
     */
    int auxstate = 0;
    /**
     * Countdown shared by mAccOnOff, which arms it, and CONTROL_CAR_ACCON, which decrements it.
     */
    int Recvflag = 0;
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            // Resetting to 10 restarts the full countdown on every ACC-on notification.
            Recvflag = 10;
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
        }
    };

    // After ACC on, requests the car info frames (0x71, 0x23, 0x30, 0x31) once per tick
    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // Trace from 10: ticks leave 9 down to 1, and only 5 to 1 send. 5 sends 0x23, 4 sends
            // 0x71, 3 sends 0x31, 2 sends 0x30 and 1 sends 0x23 again. The tick that reaches 0
            // removes itself and rearms the counter to 10.
            Recvflag--;
            if (Recvflag > 0) {
                if (Recvflag <= 5) {
                    // ACC is rechecked on each tick; when it is off the request is skipped, but
                    // the counter still runs down.
                    if (DataMain.sAccOn == 1) {
                        if (Recvflag % 4 == 0) {
                            ToolkitDev.writeMcu(0xe3, 0xf1, 0x01, 0x71);
                        }
                        if (Recvflag % 4 == 1) {
                            ToolkitDev.writeMcu(0xe3, 0xf1, 0x01, 0x23);
                        }
                        if (Recvflag % 4 == 2) {
                            ToolkitDev.writeMcu(0xe3, 0xf1, 0x01, 0x30);
                        }
                        if (Recvflag % 4 == 3) {
                            ToolkitDev.writeMcu(0xe3, 0xf1, 0x01, 0x31);
                        }
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 10;
            }
        }
    };

    @Override
    public void onHandle(byte[] data, int start, int length) {
        switch (data[start]) {
            case 0x71:
                // Bytes are appended as signed decimal, so 0x80 and above print negative, and
                // start+1 is never read. Example: bytes 1,2,23,5,6,1,0,3 give "12_2023_5_6_V103".
                String carver = "";
                carver += data[start + 2];
                carver += data[start + 3];
                carver += "_20" + data[start + 4];
                carver += ("_" + data[start + 5]);
                carver += ("_" + data[start + 6]);
                carver += ("_V" + data[start + 7]);
                carver += data[start + 8];
                carver += data[start + 9];
                HandlerCanbus.canbusVer(carver);
                break;
            case 0x23:
                // Each field is shift then mask. For a signed byte of 0x80 or above, >>4
                // sign-extends, but &0x0F keeps the result in 0..15, and single bits stay 0 or 1.
                HandlerCanbus.update(U_CARINF_D23_D0_B2,
                        new int[]{((data[start + 2] >> 2) & 0x01)});
                HandlerCanbus.update(U_CARINF_D23_D0_B3,
                        new int[]{((data[start + 2] >> 3) & 0x01)});
                HandlerCanbus.update(U_CARINF_D23_D0_B74,
                        new int[]{(((data[start + 2] >> 4) & 0x0F))});
                HandlerCanbus.update(U_CARINF_D23_D1_B70,
                        new int[]{((data[start + 3] & 0xFF))});
                HandlerCanbus.HandguijNew5((data[start + 4] & 0xFF), 0, 128,
                        true, 127);
                // Door states
                if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
                    // With the property unset (default false), bit 1 goes to code 2 and bit 0 to
                    // code 1. Setting it true swaps the two.
                    HandlerCanbus.update(2,
                            new int[]{((data[start + 5] >> 1) & 0x01)});
                    HandlerCanbus.update(1,
                            new int[]{((data[start + 5] >> 0) & 0x01)});
                } else {
                    HandlerCanbus.update(2,
                            new int[]{((data[start + 5] >> 0) & 0x01)});
                    HandlerCanbus.update(1,
                            new int[]{((data[start + 5] >> 1) & 0x01)});
                }
                HandlerCanbus.update(4,
                        new int[]{((data[start + 5] >> 3) & 0x01)});
                HandlerCanbus.update(3,
                        new int[]{((data[start + 5] >> 2) & 0x01)});
                HandlerCanbus.update(5,
                        new int[]{((data[start + 5] >> 4) & 0x01)});
                HandlerCanbus.update(0,
                        new int[]{((data[start + 5] >> 5) & 0x01)});
                HandlerCanbus.update(U_CARINF_D23_D3_B6,
                        new int[]{((data[start + 5] >> 6) & 0x01)});
                HandlerCanbus.update(U_CARINF_D23_D3_B7,
                        new int[]{((data[start + 5] >> 7) & 0x01)});
                // A 0 to 1 change opens the front camera activity unless it is already on top. A 1
                // to 0 change sends it back only if it is on top.
                if (auxstate != ((data[start + 5] >> 7) & 0x01)) {
                    auxstate = ((data[start + 5] >> 7) & 0x01);
                    if (auxstate == 1) {
                        if (!JumpPage
                                .isAppTopByPrefix(DataApp.sAppFrontCameraPrefix)) {
                            JumpPage.activityByIntentName(
                                    DataApp.sActionFrontCamera);
                        }
                    } else {
                        if (JumpPage
                                .isAppTopByPrefix(DataApp.sAppFrontCameraPrefix)) {
                            JumpPage.bringFrontToBack();
                        }
                    }
                }
                HandlerCanbus.update(U_CARINF_D23_D4_B30,
                        new int[]{(((data[start + 6] >> 0) & 0x0F))});
                // Bits 1 and 0 of byte start+3 are passed on here as well, although the whole byte
                // was already published under U_CARINF_D23_D1_B70.
                Type1Xp1Data.CanbusRightAndLeft360View(
                        ((data[start + 3] >> 1) & 0x01),
                        ((data[start + 3] >> 0) & 0x01), 0);
                HandlerCanbus.update(U_CARINF_D23_D5_B70,
                        new int[]{((data[start + 7] >> 0) & 0xFF)});
                break;
            case 0x30:
                // Big-endian 16-bit values: the high byte is shifted and masked with 0xFF00 to
                // drop sign extension, then ORed with the unsigned low byte. For example, 0x12 and
                // 0xAB give 0x12AB, which is 4779.
                HandlerCanbus.update(U_CARINF_D30_D0_D1, new int[]{
                        (((data[start + 2] << 8) & 0xFF00) | (data[start + 3] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D30_D2_D3, new int[]{
                        (((data[start + 4] << 8) & 0xFF00) | (data[start + 5] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D30_D4_B70,
                        new int[]{((data[start + 6] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D30_D5_D6, new int[]{
                        (((data[start + 7] << 8) & 0xFF00) | (data[start + 8] & 0xFF))});
                break;
            case 0x31:
                // Eight consecutive bytes, start+2 to start+9, each published unsigned in 0..255.
                HandlerCanbus.update(U_CARINF_D31_D0_B70,
                        new int[]{((data[start + 2] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D31_D1_B70,
                        new int[]{((data[start + 3] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D31_D2_B70,
                        new int[]{((data[start + 4] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D31_D3_B70,
                        new int[]{((data[start + 5] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D31_D4_B70,
                        new int[]{((data[start + 6] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D31_D5_B70,
                        new int[]{((data[start + 7] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D31_D6_B70,
                        new int[]{((data[start + 8] & 0xFF))});
                HandlerCanbus.update(U_CARINF_D31_D7_B70,
                        new int[]{((data[start + 9] & 0xFF))});
                break;
            default:
                break;
        }

    }

    @Override
    public void in() {
        // Only the ACC-on event is hooked. The countdown it starts is what requests the frames
        // decoded in onHandle.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        // Capability flags: door, air and car UI are reported present (1), and the remaining
        // listed features are reported absent (0).
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarUI = 1;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Removing the tick here stops a countdown that is still running from sending further
        // requests after the module is switched out.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    /**
     * No command codes are handled; every call is ignored.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {

    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts,
                            String[] strs) throws RemoteException {
        // No query codes are served, so every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
            throws RemoteException {
        // The bounds check keeps DATA indexing valid. Codes outside 0 to 26 get no initial value,
        // and the update argument is not read.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode,
                    new int[]{DataCanbus.DATA[updateCode]});
        }
    }

}
