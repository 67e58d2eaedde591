/*
 * Decodes CAN frames by their first byte: steering keys with a repeating press tick, climate bits
 * and raw temperatures, a value pair that goes to one of two HandlerCanbus routines, and a version
 * string. in() sets the feature flags, showing the canbus app only in portrait, and registers the
 * ACC notification, which out() removes. cmd 0 writes a two-value MCU frame, and register()
 * replies with the stored value for codes below 98.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0439_Daojun_Kayan extends CanbusBase {

    static public final int U_CNT_MAX = 98;

    /**
     * Each row is {CAN key code, code passed to HandlerAnalysis.keyEvent}; this table has no row
     * for code 0.
     */
    int[][] KeyCanKeyTable = {

            {1, 7},// Mode
            {2, 8},// BT
            {3, 3},//  GPS
            {4, 4},//Music
            {5, 2},// MUTE
            {6, 26},// VOL
            {7, 12},//显示屏
            {8, 5},//Radio
            {36, 18},
    };

    int CanKey = 0;
    int TemCanKey = 0xff;
    /**
     * Blocks repeated press events while a key is held, until the tick or a release resets it to
     * 0.
     */
    byte Longtime=0;

    @Override
    public void onHandle(byte[] data, int start, int length) {
        switch (data[start]) {
            case (byte) 0x01: {
                byte keyCode = data[start + 2];
                byte keyState = data[start + 3];
                CanKey = keyCode & 0xff;
                int i;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // Only the first state-1 frame sends a press and starts the tick. After the tick
                // resets Longtime (about 0.5 s), the next state-1 frame sends another press, so a
                // held key repeats for as long as press frames keep arriving.
                if ((keyState & 0xff) == 1) {
                    if (i < KeyCanKeyTable.length) {
                        if(Longtime==0){
                            Longtime++;
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
                        }
                    }

                } else if ((keyState & 0xff) == 0) {
                    // A release sends keyEvent(..., 1) for the remembered row, stops the tick and
                    // re-arms presses.
                    if (TemCanKey < KeyCanKeyTable.length) {
                        if (TemCanKey != 0xff) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                            Longtime=0;
                        }
                    }
                    TemCanKey = 0xff;
                }
                break;
            }
            case (byte) 0x03: {
                // Fields are read as signed bytes, but every bit extract masks off the sign. Byte
                // 7 is not read, and byte 8 must be present.
                int b2 = data[start + 2];
                int b3 = data[start + 3];
                int leftRaw = data[start + 4];
                int rightRaw = data[start + 5];
                int b6 = data[start + 6];
                int b8 = data[start + 8];
                // The low nibble of byte 2 goes to code 21 without clamping (0..15).
                HandlerCanbus.update(21,
                        new int[]{(b2 >> 0) & 0x0f});
                HandlerCanbus.update(16,
                        new int[]{(b2 >> 4) & 0x01});
                HandlerCanbus.update(65,
                        new int[]{(b2 >> 5) & 0x01});
                HandlerCanbus.update(10,
                        new int[]{(b2 >> 7) & 0x01});
                HandlerCanbus.update(18,
                        new int[]{(b3 >> 0) & 0x01});
                HandlerCanbus.update(19,
                        new int[]{(b3 >> 1) & 0x01});
                HandlerCanbus.update(20, new int[]{
                        ((b3 >> 2) & 0x01)});
                // Bit 0 of byte 3 is published under both code 18 and code 77.
                HandlerCanbus.update(77,
                        new int[]{(b3 >> 0) & 0x01});
                HandlerCanbus.update(52,
                        new int[]{(b3 >> 6) & 0x01});
                HandlerCanbus.update(55,
                        new int[]{(b3 >> 7) & 0x01});
                // Swaps bytes 4 and 5 when the property is set; the swapped values are already
                // masked unsigned.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftRaw = data[start + 5]&0xff;
                    rightRaw = data[start + 4]&0xff;
                }
                // Values other than 0x00 and 0x1F are published as the unsigned byte with no
                // scaling, e.g. 0x20 gives 32 and 0x90 gives 144.
                int leftTemp = leftRaw&0xff;
                if (leftRaw == 0x00) {
                    HandlerCanbus.update(27,
                            new int[]{-2});
                } else if (leftRaw == 0x1F) {
                    HandlerCanbus.update(27,
                            new int[]{-3});
                } else {
                    HandlerCanbus.update(27,
                            new int[]{leftTemp});
                }
                int rightTemp = rightRaw&0xff;
                if (rightRaw == 0x00) {
                    HandlerCanbus.update(28,
                            new int[]{-2});
                } else if (rightRaw == 0x1F) {
                    HandlerCanbus.update(28,
                            new int[]{-3});
                } else {
                    HandlerCanbus.update(28,
                            new int[]{rightTemp});
                }
                // Bits 0-1 of byte 6 (0..3) go to code 12, and bit 2 of byte 8 goes to code 13.
                HandlerCanbus.update(12,
                        new int[]{(b6 >> 0) & 0x03});
                HandlerCanbus.update(13,
                        new int[]{(b8 >> 2) & 0x01});
                break;
            }
            case (byte) 0x26: {
                // Bit 7 of byte 3 selects HandguijNew5, with 0x8000 and false; otherwise
                // HandguijNew is used with true. Both calls get 11820.
                if ((data[start + 3] & 0x80) != 0) {
                    HandlerCanbus.HandguijNew5(data[start + 2], data[start + 3],
                            0x8000, false, 11820);
                } else {
                    HandlerCanbus.HandguijNew(data[start + 2], data[start + 3],
                            true, 11820);
                }
            }
            break;
            case (byte) 0x30:
                // Decodes length-2 bytes starting at start+2 with the platform default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
                break;
            default:
                break;
        }
    }

    private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
        @Override
        public void run() {
            Longtime++;
            // Resets Longtime after 5 more ticks (about 0.5 s) so the next press frame is reported
            // again.
            if(Longtime > 5){
                HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                Longtime=0;
            }
        }
    };

    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        // Only portrait orientation shows the app; in any other orientation mAppShow is null.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        } else {
            CANBUS_INFO.mAppShow = null;
        }
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mNewExistAir_SP = 1;
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            case 0: {
                // Expects ints to hold at least two values, which are sent as the last two bytes.
                ToolkitDev.writeMcu(0xE3, 0x71, 0x02, ints[0], ints[1]);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int state) throws RemoteException {
        // Accepts codes 0..97 and replies at once with the current stored value.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
