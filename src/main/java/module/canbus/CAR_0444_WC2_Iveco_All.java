/*
 * Turns key frames and a 0x12 status frame from a CAN box into key events and numbered values,
 * sending nothing back: out, cmd and get do nothing. onHandle dispatches on data[dataOff + 1], the
 * 0x12 frame fills IDs 0 to 5, and register answers for IDs below U_CNT_MAX with the stored
 * DataCanbus.DATA value.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0444_WC2_Iveco_All extends CanbusBase {
    public static final int U_CNT_MAX = 7;

    int CanKey = 255;
    int TemCanKey = 0xff;
    /**
     * Incoming key code to the code passed to keyEvent; unlike other tables, 8 and 9 map to 4 and
     * 3.
     */
    int[][] KeyCanKeyTable = {
        {1, 7},
        {2, 8},
        {3, 12},
        {4, 13},
        {5, 18},

        {8, 4},
        {9, 3},

        {11, 2},
    };

    public void onHandle(byte[] data, final int dataOff, int dataSize) {
        switch (data[dataOff + 1]) {
        case (byte) (0xf0 & 0xff):
            HandlerCanbus.canbusVer(new String(data, dataOff + 2, dataSize - 2));
            break;
        case 17:
            byte keyCode = data[dataOff + 4];
            byte keyState = data[dataOff + 5];
            CanKey = keyCode & 0xff;
            int i = 0;
            while (i < KeyCanKeyTable.length) {
                if (CanKey != KeyCanKeyTable[i][0]) {
                    i++;
                } else {
                    int temp = i;
                    // Code 5 is never stored, so it never has a release pending.
                    if (CanKey != 0 && CanKey != 5)
                        TemCanKey = temp;
                    break;
                }
            }
            // Code 5 acts only on press and sends a full down and up at once: 26 when
            // DataBt.sPhoneState is 3 or 5, otherwise 18. Its release frame is ignored and leaves
            // TemCanKey untouched.
            if (CanKey == 5) {
                if (((keyState) & 0xff) == 1) {
                    if (DataBt.sPhoneState == 3 ||DataBt.sPhoneState == 5) {
                        HandlerAnalysis.keyEvent(26, 0);
                        HandlerAnalysis.keyEvent(26, 1);
                    } else {
                        if (DataBt.sPhoneState == 4) {
                            HandlerAnalysis.keyEvent(18, 0);
                            HandlerAnalysis.keyEvent(18, 1);
                        }else {
                            HandlerAnalysis.keyEvent(18, 0);
                            HandlerAnalysis.keyEvent(18, 1);
                        }
                    }
                }
            } else if (((keyState) & 0xff) == 1) {
                if (i < KeyCanKeyTable.length) {
                    HandlerAnalysis
                    .keyEvent(KeyCanKeyTable[i][1], 0);
                }
            } else if (((keyState) & 0xff) == 0) {
                // The release uses the index remembered at press, or the one the release frame
                // matched, then clears it.
                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                }
                TemCanKey = 0xff;
            }

            // Bytes 9 and 8 are passed unsigned in that order on every key frame.
            HandlerCanbus.HandguijNew(data[dataOff + 9] & 0xff, data[dataOff + 8] & 0xff, true, 540);
            break;
            case (byte) (0x12 & 0xff): {
                // The byte is sign-extended to int, but every field is masked after its shift.
                int types = data[dataOff + 4];
                // With sDriverOnRight nonzero, bits 7 and 6 swap between IDs 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[] {types >> 7 & 0x1});
                    HandlerCanbus.update(2, new int[] {types >> 6 & 0x1});
                } else {
                    HandlerCanbus.update(1, new int[] {types >> 6 & 0x1});
                    HandlerCanbus.update(2, new int[] {types >> 7 & 0x1});
                }
                HandlerCanbus.update(3, new int[] {types >> 4 & 0x1});
                HandlerCanbus.update(4, new int[] {types >> 5 & 0x1});
                HandlerCanbus.update(5, new int[] {types >> 3 & 0x1});
                HandlerCanbus.update(0, new int[] {types >> 2 & 0x1});
            }
            break;
        }
    }
    public void in() {
        CANBUS_INFO.mAppShow = null;
        // 显示车门
        CANBUS_INFO.mExistDoor = 0x01;
        // 显示空调
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0x00;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mNewExistAir_SP = 0;
        CANBUS_INFO.mExistAirControl = 0;

        CANBUS_INFO.mExistParonama = 0x00;
    }

    public void out() {

    }

    public void cmd(int what, int[] ints, float[] floats, String[] strings)
    throws RemoteException {
        switch (what) {

        }
    }

    public ModuleObject get(int what, int[] ints, float[] floats,
                            String[] strings) throws RemoteException {
        switch (what) {
        default:
            break;
        }
        return null;
    }

    public void register(IModuleCallback cb, int what, int param)
    throws RemoteException {
        // IDs outside 0 to 6 are ignored; valid ones get their stored value at once.
        if (what < 0 || what >= U_CNT_MAX) {
            return;
        }
        ModuleCallbackList.update(cb, what, new int[] {
                                      DataCanbus.DATA[what]
                                  });
    }
}
