/*
 * Decodes CAN frames for one vehicle into steering-key events, door and climate state, version
 * text, 360-view lamp bits and speed, and turns climate requests from the UI into MCU key presses.
 * onHandle switches on the frame type at data[off] and reads its payload from off+2. Decoded
 * values go into numbered slots through HandlerCanbus.update. cmdAirToCanbus reads those same
 * slots back from DataCanbus.DATA to decide whether a press is needed. in() registers the ACC
 * listener and out() removes it, so the two run as a pair around the instance's active period.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

/**
 * CAR 0454
 */
public class CAR_0454_OUDI_Dongfeng_Tianlong extends CanbusBase {

    /**
     * Exclusive upper bound on the slot index that register() will read from DataCanbus.DATA.
     */
    public final static int U_CNT_MAX = 98;
    /**
     * Index into KeyCanKeyTable of the key whose press was last seen, so that a later release
     * frame can send the matching key-up; 0xff means no key is held.
     */
    int TemCanKey = 0xff;
    /**
     * CAN key code of the most recent 0x20 frame, masked to 0..255.
     */
    int CanKey = 0;
    /**
     * Each row maps a CAN key code (column 0) to the key event code passed to
     * HandlerAnalysis.keyEvent (column 1); lookup is a linear scan on column 0.
     */
    int[][] KeyCanKeyTable = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 12}, {6, 13}, {7, 2}, {8, 26}
    };

    @Override
    public void onHandle(byte[] data, int off, int size) {

        switch (data[off] & 0xff) {
            case 0x20: {
                // Payload byte 0 is the key code and byte 1 the press state; both are read as
                // signed bytes and masked where they are compared.
                int canKey = data[off + 2 + 0];
                int keycode = data[off + 2 + 1];
                int i = 0;
                CanKey = canKey & 0xff;
                // After the loop, i is the matched row, or KeyCanKeyTable.length when the code is
                // not listed; the press branch below uses this to skip unknown keys.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if ((CanKey == KeyCanKeyTable[i][0])) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                // Codes 0x05 and 0x08 bypass the table path and are chosen by phone state. Their
                // release frames do nothing, and TemCanKey keeps the row index set by the loop
                // above.
                switch (CanKey) {
                    case 0x05:  //call
                        if ((keycode & 0xff) == 0x01) {
                            // On press, phone state 4 sends key 18 and any other state sends key
                            // 12, each as an immediate down (0) then up (1) pair.
                            switch (DataBt.sPhoneState) {
                                case 4:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);

                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(12, 0);
                                    HandlerAnalysis.keyEvent(12, 1);
                                    break;

                            }
                        }
                        break;
                    case 0x08:
                        //hangup
                        if ((keycode & 0xff) == 0x01) {
                            // Phone states 3, 4 and 5 send key 26; any other state sends key 13.
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(13, 0);
                                    HandlerAnalysis.keyEvent(13, 1);
                                    break;
                            }

                        }
                        break;
                    default: {
                        // 0x01 = pressed, 0x00 = released
                        if ((keycode & 0xff) == 0x01) {
                            // Example: payload {3, 1} matches row 2, sets TemCanKey to 2 and sends
                            // keyEvent(3, 0). A following {0, 0} matches no row, so TemCanKey
                            // still holds 2 and the release sends keyEvent(3, 1).
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else if ((keycode & 0xff) == 0x00) {
                            if ((TemCanKey < KeyCanKeyTable.length)
                                    && (TemCanKey != 0xff)) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            // Cleared after every release so that a second release frame sends no
                            // further key-up.
                            TemCanKey = 0xff;

                        }
                    }
                    break;
                }
            }
            break;
            case 0x24: {
                int b1 = data[off + 2 + 0] & 0xff;
                // Bits 7 and 6 go to slots 2 and 1 with a left-hand driver and are swapped with a
                // right-hand driver; for b1 = 0x80, slot 2 gets 1 on the left and slot 1 gets 1 on
                // the right.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{b1 >> 7 & 1});
                    HandlerCanbus.update(1, new int[]{b1 >> 6 & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{b1 >> 6 & 1});
                    HandlerCanbus.update(1, new int[]{b1 >> 7 & 1});
                }
                HandlerCanbus.update(4, new int[]{b1 >> 5 & 1});
                HandlerCanbus.update(3, new int[]{b1 >> 4 & 1});
                HandlerCanbus.update(5, new int[]{b1 >> 3 & 1});
            }
            break;
            case 0x28: {
                int b1 = data[off + 2 + 0] & 0xff;
                int b2 = data[off + 2 + 1] & 0xff;
                int b3 = data[off + 2 + 2] & 0xff;
                int b4 = data[off + 2 + 3] & 0xff;

                // Each bit of byte 1 and the top three bits of byte 2 become 0/1 values in their
                // own slots; slots 10, 11, 12 and 65 are the ones cmdAirToCanbus compares against.
                HandlerCanbus.update(10, new int[]{b1 >> 7 & 1});
                HandlerCanbus.update(11, new int[]{b1 >> 6 & 1});
                HandlerCanbus.update(12, new int[]{b1 >> 5 & 1});
                HandlerCanbus.update(53, new int[]{b1 >> 4 & 1});
                HandlerCanbus.update(13, new int[]{b1 >> 3 & 1});
                HandlerCanbus.update(14, new int[]{b1 >> 2 & 1});
                HandlerCanbus.update(65, new int[]{b1 >> 1 & 1});
                HandlerCanbus.update(16, new int[]{b1 >> 0 & 1});

                HandlerCanbus.update(18, new int[]{b2 >> 7 & 1});
                HandlerCanbus.update(19, new int[]{b2 >> 6 & 1});
                HandlerCanbus.update(20, new int[]{b2 >> 5 & 1});
                // The low nibble of byte 2 is stored as a value from 0 to 15.
                HandlerCanbus.update(21, new int[]{b2 & 0x0F});

                // Temperature byte mapping: 0x00 gives -2 and 0x1F gives -3. Values 0x01 to 0x1D
                // are stored unchanged, and any other value (0x1E, or 0x20 and up) gives -1; for
                // example, 0x12 stores 18.
                switch (b3) {
                    case 0x00:
                        HandlerCanbus.update(27, new int[]{-2});  // low
                        break;
                    case 0x1F:
                        HandlerCanbus.update(27, new int[]{-3});  // high
                        break;
                    default: {
                        if (b3 < 0x01 || b3 > 0x1D) {
                            HandlerCanbus.update(27, new int[]{-1});  // invalid
                        } else {
                            HandlerCanbus.update(27, new int[]{b3});
                        }
                    }
                    break;
                }
                // Uses the same mapping as the left byte, written to slot 28.
                switch (b4) {
                    case 0x00:
                        HandlerCanbus.update(28, new int[]{-2});  // low
                        break;
                    case 0x1F:
                        HandlerCanbus.update(28, new int[]{-3});  // high
                        break;
                    default: {
                        if (b4 < 0x01 || b4 > 0x1D) {
                            HandlerCanbus.update(28, new int[]{-1});  // invalid
                        } else {
                            HandlerCanbus.update(28, new int[]{b4});
                        }
                    }
                    break;
                }
            }
            break;

            case 0x29:
                // Passes the first two payload bytes, with fixed arguments, to
                // HandlerCanbus.HandguijNew.
                HandlerCanbus.HandguijNew(data[off + 2 + 0] & 0xff,
                        data[off + 2 + 1] & 0xff, false, 0x1E77);
                break;
            case 0x30:
                // Everything after the two header bytes is decoded as text with the platform
                // default charset; size must be at least 2 or the String constructor throws.
                HandlerCanbus.canbusVer(new String(data, off + 2,
                        size - 2));
                break;
	    case 0x7d:
		// Payload byte 0 selects the sub-message and byte 1 onward carries its data; unlisted
		// sub-codes are ignored.
		switch (data[off + 2+0]&0xFF) {
                    case 0x01:
                        // A persisted system property, defaulting to 0, picks which of two
                        // Type1Xp1Data handlers receives bits 3 and 4 of byte 1.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View((data[off + 2+1] >> 3) & 0x01, (data[off + 2+1] >> 4) & 0x01, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off + 2+1] >> 3) & 0x01, (data[off + 2+1] >> 4) & 0x01, 0);
                        }
                        // The whole of byte 1 is also published to the DataCanbus.MCLS callbacks
                        // under code 1049, tagged 11.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, (data[off + 2+1] & 0xFF)}, null, null);
                        break;
                    case 0x03:
                        // Reads a little-endian 16-bit value and divides it by 100 with integer
                        // division; bytes 0x10, 0x27 give 0x2710 = 10000, so 100. The 0xFF00 mask
                        // drops the sign bits of the byte promoted to int.
                        int speedvalue=(((data[off + 2+1] & 0xFF) | (data[off + 2+2] << 8 & 0xFF00)))/100;
                        HandlerCanbus.update(1031, new int[]{speedvalue});
                        // The same value goes to slot 1031 and to the MCLS callbacks under code
                        // 1049, tagged 1.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speedvalue}, null, null);
                    
                        break;
                    default :
                    break;
                    }
                break;
        }
    }

    // 开机信息
    @Override
    public void in() {
        // Sets capability flags: doors, air panel and air control are present, and outside
        // temperature is absent.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarUI = 1;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);//注册状态监听
        // Air control ids 33 to 42 are 0x21 to 0x2A in hex, the same ids cmdAirToCanbus switches
        // on.
        CANBUS_INFO.mAirControlSupport = new int[]{
                33, 34, 35, 36, 37, 38, 39, 41, 42
        };
    }

    // 关机信息
    @Override
    public void out() {
        // Undoes the listener added in in() and removes the CONTROL_CAR_ACCON entry from the
        // HandlerAnalysis one-second tick.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * Simulates a button: writes the key with state 1, waits 50 ms, then writes it with state 0,
     * so the calling thread blocks for at least 50 ms. -32 has the same low byte, 0xE0, as the 224
     * that cmd() sends.
     */
    private void CarAir_cmd(int keyValue) {
        ToolkitDev.writeMcu(227, -32, 2, keyValue, 1);// 按下
        ToolkitApp.threadSleep(50);
        ToolkitDev.writeMcu(227, -32, 2, keyValue, 0);// 释放
    }

    @Override
    public void cmdAirToCanbus(int[] values_i) {
        // Needs at least an id and a value; null or shorter input is ignored.
        if ((values_i == null) || (values_i.length < 2)) {
            return;
        }

        switch (values_i[0]) {
            case 0x21:// A/C
                // A press is sent only when the requested state differs from slot 10, which frame
                // 0x28 fills from bit 7; switching on uses key 0x15 and switching off uses 0x01.
                if (values_i[1] != 0) {
                    if (DataCanbus.DATA[10] == 0) {
                        CarAir_cmd(0x15);
                    }
                } else {
                    if (DataCanbus.DATA[10] == 1) {
                        CarAir_cmd(0x01);
                    }
                }
                break;
            case 0x22:// A/C Fast
                // For this control and the next two, the same key is sent in both directions,
                // again only when slot 11, 65 or 12 differs from the request.
                if (values_i[1] != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        CarAir_cmd(0x17);
                    }
                } else {
                    if (DataCanbus.DATA[11] == 1) {
                        CarAir_cmd(0x17);
                    }
                }
                break;
            case 0x24:// Cycle
                if (values_i[1] != 0) {
                    if (DataCanbus.DATA[65] == 0) {
                        CarAir_cmd(0x13);
                    }
                } else {
                    if (DataCanbus.DATA[65] == 1) {
                        CarAir_cmd(0x13);
                    }
                }
                break;
            case 0x26:// Rear
                if (values_i[1] != 0) {
                    if (DataCanbus.DATA[12] == 0) {
                        CarAir_cmd(0x19);
                    }
                } else {
                    if (DataCanbus.DATA[12] == 1) {
                        CarAir_cmd(0x19);
                    }
                }
                break;
            case 0x27:  //wind---up
                // Value -2 sends 0x09 and -1 sends 0x0a; other values send nothing.
                switch (values_i[1]) {
                    case -2: //up
                        CarAir_cmd(0x09);
                        break;
                    case -1:  //down
                        CarAir_cmd(0x0a);
                        break;
                    default:
                        break;
                }
                break;
            case 0x29://Driver
                // Driver and assistant temperature are sent without checking cached state: nonzero
                // picks the first key (0x03 or 0x05) and zero picks the second (0x02 or 0x04).
                if (values_i[1] != 0) {
                    CarAir_cmd(0x03);
                } else {
                    CarAir_cmd(0x02);
                }
                break;
            case 0x2A:// Assistant
                if (values_i[1] != 0) {
                    CarAir_cmd(0x05);
                } else {
                    CarAir_cmd(0x04);
                }
                break;
        }
    }

    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (type) {
            case 0:
                // Type 0 forwards two ints and type 1 forwards five; a null or short array, or any
                // other type, sends nothing.
                if ((ints == null) || (ints.length < 2)) {
                    return;
                }
                ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                break;
	    case 1:
                if ((ints == null) || (ints.length < 5)) {
                    return;
                }
                ToolkitDev.writeMcu(227, 119, 4, ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;

        }
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // No values are served through get; callers always receive null.
        return null;
    }

    @Override
    public void register(IModuleCallback callBack, int back, int flag)
            throws RemoteException {
        switch (back) {
            default: {
                // Sends the current value of the requested slot to the new callback at once;
                // indexes outside 0..97 are ignored.
                if (back >= 0 && back < U_CNT_MAX) {
                    ModuleCallbackList.update(callBack, back,
                            new int[]{DataCanbus.DATA[back]});
                }
            }
            break;
        }
    }
}
