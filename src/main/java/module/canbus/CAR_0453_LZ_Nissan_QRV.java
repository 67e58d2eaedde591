/*
 * Decodes frames from the vehicle bus adapter for one car model, with the first byte of each frame
 * choosing how it is handled. Steering-wheel key frames become key events through HandlerAnalysis;
 * climate and door frames are split into bit fields and pushed to HandlerCanbus under numeric
 * update codes; a version frame is passed on as text. Key handling carries state across frames in
 * CanKey and TemCanKey, so a later release frame can release the key pressed earlier. in()
 * registers the ACC-on runnable held in Type1Xp1Data and sets the feature flags, and out() removes
 * that listener and the related tick. register() replays one stored DataCanbus value to a newly
 * registered callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0453_LZ_Nissan_QRV extends CanbusBase {
    /**
     * Exclusive upper bound on the update codes that register() will replay; every code this class
     * updates, up to 67, lies below it.
     */
    public static final int U_CNT_MAX = 98;

    /**
     * Table row index of the key last pressed through the default branch, or 0xff when no key is
     * held. The table has 27 rows, so 0xff also fails the length test in the release path.
     */
    int TemCanKey = 0xff;
    /**
     * Key code of the current key frame as an unsigned value from 0 to 255; every key frame
     * overwrites it.
     */
    int CanKey = 0;

     /**
      * The Key can key table: CAN key code, key event code.
      */
     int KeyCanKeyTable[][] = {
            {0x01, 0x02},
            {0x02, 0x03},
            {0x03, 0x04},
            {0x04, 0x1d},
            {0x05, 0x12},
            {0x06, 0x1a},
            {0x07, 0x00},
            {0x08, 0x0d},
            {0x09, 0x07},
            {0x0A, 0x08},
            {11, 21},
            {12, 22},
            {13, 1},
            {14, -1},
            {15, 5},
            {16, 0x37},
            {17, 6},
            {18, 40},
            {19, 41},
            {20, 42},
            {21, 43},
            {22, 49},
            {23, 47},
            {24, 64},
            {25, 38},
            {26, 43},
            {27, 45},
     };

    /* (non-Javadoc)
     * @see module.canbus.CanbusBase#onHandle(byte[], int, int)
     */
    @Override
    public void onHandle(byte[] data, int start, int len) {
        // The first byte selects the frame type. Key frames carry the key code at start+2 and the
        // press state at start+3; the other frames read their fields from start+2 onward.
        switch (data[start]) {
            case 0x02: {
                // State 1 is handled as a press and state 0 as a release; any other state sends
                // nothing, although TemCanKey may still be updated.
                int state = data[start + 3];
                int key = data[start + 2];
                CanKey = key & 0xff;
                int i;
                // Linear search: on a match, i stops at that row; otherwise i ends equal to the
                // table length, which the later tests use as the not-found mark.
                for (i = 0; i < KeyCanKeyTable.length; i++) {

                    if (CanKey == KeyCanKeyTable[i][0]) {
                        break;
                    }
                }//通过协议返回key值，与table中比较，找到发送的key


                // Key 0, unknown keys and the keys handled by their own case keep the stored row,
                // so a release frame that carries key 0 still releases the key pressed earlier.
                if (CanKey != 0 && i < KeyCanKeyTable.length
                        && CanKey != 0x02 && CanKey != 0x03 && (CanKey < 0x12 || CanKey > 0x19)) {//保存按键，如果是0，说明直接松手
                    TemCanKey = i;//临时的i
                }
                // Keys 0x02, 0x03 and 0x12 to 0x19 take their target code from the foreground
                // state, not from the table. They send press and release together on state 1, so
                // their own release frames send nothing.
                switch (CanKey) {
                    case 0x02:{

                        // If JumpPage.isBtTop() is true the key goes out as 0x2E, otherwise as 3.
                        // The 0-then-1 pair matches the press/release that the default branch
                        // sends across two frames.
                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop()) {
                                HandlerAnalysis.keyEvent(0x2E, 0);
                                HandlerAnalysis.keyEvent(0x2E, 1);
                            } else {
                                HandlerAnalysis.keyEvent(3, 0);
                                HandlerAnalysis.keyEvent(3, 1);
                            }
                        }
                    }
                    break;

                    case 0x03:{

                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop()) {
                                HandlerAnalysis.keyEvent(0x30, 0);
                                HandlerAnalysis.keyEvent(0x30, 1);
                            } else {
                                HandlerAnalysis.keyEvent(4, 0);
                                HandlerAnalysis.keyEvent(4, 1);
                            }
                        }
                    }

                    break;

                    case 0x12:
                    {

                        if ((state&0xff) == 1) {
                            // For keys 0x12 to 0x16, the alternate code is also chosen when
                            // DataMain.sAppId is 11; keys 0x17 to 0x19 test isBtTop() alone.
                            if (JumpPage.isBtTop() || DataMain.sAppId == 11) {
                                HandlerAnalysis.keyEvent(0x28, 0);
                                HandlerAnalysis.keyEvent(0x28, 1);
                            } else {
                                HandlerAnalysis.keyEvent(0x41, 0);
                                HandlerAnalysis.keyEvent(0x41, 1);
                            }
                        }
                    }
                    break;
                    case 0x13:
                    {
                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop() || DataMain.sAppId == 11) {
                                HandlerAnalysis.keyEvent(0x29, 0);
                                HandlerAnalysis.keyEvent(0x29, 1);
                            } else {
                                HandlerAnalysis.keyEvent(0x19, 0);
                                HandlerAnalysis.keyEvent(0x19, 1);
                            }
                        }
                    }
                    break;
                    case 0x14:
                    {
                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop() || DataMain.sAppId == 11) {
                                HandlerAnalysis.keyEvent(0x2A, 0);
                                HandlerAnalysis.keyEvent(0x2A, 1);
                            } else {
                                HandlerAnalysis.keyEvent(0x42, 0);
                                HandlerAnalysis.keyEvent(0x42, 1);
                            }
                        }
                    }
                    break;

                    case 0x15:
                    {
                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop() || DataMain.sAppId == 11) {
                                HandlerAnalysis.keyEvent(0x2C, 0);
                                HandlerAnalysis.keyEvent(0x2C, 1);
                            } else {
                                HandlerAnalysis.keyEvent(0x22, 0);
                                HandlerAnalysis.keyEvent(0x22, 1);
                            }
                        }
                    }
                    break;

                    case 0x16:
                    {
                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop() || DataMain.sAppId == 11) {
                                HandlerAnalysis.keyEvent(0x31, 0);
                                HandlerAnalysis.keyEvent(0x31, 1);
                            } else {
                                HandlerAnalysis.keyEvent(0x23, 0);
                                HandlerAnalysis.keyEvent(0x23, 1);
                            }
                        }
                    }
                    break;

                    case 0x17:
                        // When isBtTop() is false this key sends 0x26, the same code that 0x19
                        // sends.
                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop()) {
                                HandlerAnalysis.keyEvent(0x2F, 0);
                                HandlerAnalysis.keyEvent(0x2F, 1);
                            } else {
                                HandlerAnalysis.keyEvent(0x26, 0);
                                HandlerAnalysis.keyEvent(0x26, 1);
                            }
                        }
                        break;

                    case 0x18:
                    {
                        if ((state&0xff) == 1) {
                           if(JumpPage.isBtTop()) {
                               HandlerAnalysis.keyEvent(0x32, 0);
                               HandlerAnalysis.keyEvent(0x32, 1);
                           } else {
                               HandlerAnalysis.keyEvent(0x40, 0);
                               HandlerAnalysis.keyEvent(0x40, 1);
                           }
                        }
                    }
                    break;
                    case 0x19:
                    {
                        if ((state&0xff) == 1) {
                            if (JumpPage.isBtTop()) {
                                HandlerAnalysis.keyEvent(0x33, 0);
                                HandlerAnalysis.keyEvent(0x33, 1);
                            } else {
                                HandlerAnalysis.keyEvent(0x26, 0);
                                HandlerAnalysis.keyEvent(0x26, 1);
                            }
                        }
                    }
                    break;

                    default: {
                        // Press: sends the row's code with 0 only when the key was found, so
                        // unknown keys are ignored. Example: key 0x05 matches row 4, stores 4 in
                        // TemCanKey and sends keyEvent(0x12, 0).
                        if ((state&0xff) == 1) {
                            if (i < KeyCanKeyTable.length)
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        } else if ((state&0xff) == 0) {

                            // Release: sends 1 for the stored row whatever key byte this frame
                            // carries, then clears the store so a repeated release sends nothing.
                            // Example: after the 0x05 press, a frame with key 0 and state 0 sends
                            // keyEvent(0x12, 1).
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xff;

                        }
                    }
                    break;

                }
            }
            break;

            case 0x03: {
                // Frame 0x03: byte 2 goes whole to code 55. The top four bits of byte 3 go to
                // codes 18, 19, 20 and 12 as 0/1 flags, and its low nibble (0 to 15) goes to code
                // 21. Masking with 1 after the shift discards the sign extension of the byte.
                HandlerCanbus.update(55, new int[]{data[start + 2] & 0xff});
                HandlerCanbus.update(18, new int[]{data[start + 3] >> 7 & 1});
                HandlerCanbus.update(19, new int[]{data[start + 3] >> 6 & 1});
                HandlerCanbus.update(20, new int[]{data[start + 3] >> 5 & 1});
                HandlerCanbus.update(12, new int[]{data[start + 3] >> 4 & 1});
                HandlerCanbus.update(21, new int[]{data[start + 3] & 0xf});
                // 左右温度可通过系统属性对调
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    HandlerCanbus.update(27, new int[]{data[start + 5] & 0xff});
                    HandlerCanbus.update(28, new int[]{data[start + 4] & 0xff});
                } else {
                    HandlerCanbus.update(27, new int[]{data[start + 4] & 0xff});
                    HandlerCanbus.update(28, new int[]{data[start + 5] & 0xff});
                }
                // Bits 7 and 6 of byte 6 and of byte 7 become flags for codes 65, 16, 67 and 43;
                // the low nibble of byte 7 goes to code 44.
                HandlerCanbus.update(65, new int[]{data[start + 6] >> 7 & 1});
                HandlerCanbus.update(16, new int[]{data[start + 6] >> 6 & 1});
                HandlerCanbus.update(67, new int[]{data[start + 7] >> 7 & 1});
                HandlerCanbus.update(43, new int[]{data[start + 7] >> 6 & 1});
                HandlerCanbus.update(44, new int[]{data[start + 7] & 0xf});
            }
            break;

            case 0x05: {
                // Frame 0x05: both bytes are masked to 0 to 255 and passed to HandguijNew with the
                // fixed arguments true and 5100; the second byte is passed unchanged as the type.
                int timer = data[start + 2 + 0]&0xff;
                int drivetype  = data[start + 3 + 0]&0xff;

                int type = drivetype;
                HandlerCanbus.HandguijNew(timer, type , true,5100);
            }
            break;


            case 0x08: {
                byte data1 = data[start + 2 + 0];
                // Bits 7 and 6 of byte 2 go to codes 1 and 2 when DataCanbus.sDriverOnRight is 0
                // and are swapped otherwise. Bits 5, 4 and 3 go to codes 3, 4 and 5 in both cases.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{data1>>7&1});
                    HandlerCanbus.update(2, new int[]{data1>>6&1});
                } else {
                    HandlerCanbus.update(1, new int[]{data1>>6&1});
                    HandlerCanbus.update(2, new int[]{data1>>7&1});
                }
                HandlerCanbus.update(3, new int[]{data1>>5&1});
                HandlerCanbus.update(4, new int[]{data1>>4&1});
                HandlerCanbus.update(5, new int[]{data1>>3&1});
            }
            break;

            case 0x7f: {
                // Frame 0x7f: the bytes after the two leading bytes are decoded as text with the
                // platform default charset. A len below 2 gives a negative length, and the String
                // constructor then throws.
                HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
            }
            break;

            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see module.canbus.CanbusBase#in()
     */
    @Override
    public void in() {
        // Registers the runnable held in Type1Xp1Data for ACC-on notifications; out() removes it
        // again, so the two calls must stay paired.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

        // Door and climate data are declared present, matching the 0x08 and 0x03 frames decoded
        // above; the remaining flags here are set to 0.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",};
        CANBUS_INFO.mExistDoor = 1;                // 车门
        CANBUS_INFO.mExistAir = 1;                // 车空调
        CANBUS_INFO.mExistTempOut = 0;            // 车外部温度
        CANBUS_INFO.mExistAirControl = 0;        // 车空调总控
        CANBUS_INFO.mExistCarRadio = 0;            // 车收音机
        CANBUS_INFO.mExistRotating = 0;

    }

    /* (non-Javadoc)
     * @see module.canbus.CanbusBase#out()
     */
    @Override
    public void out() {
        // Undoes in(): removes the ACC listener and the CONTROL_CAR_ACCON tick from Type1Xp1Data.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /* (non-Javadoc)
     * @see module.canbus.CanbusBase#cmd(int, int[], float[], java.lang.String[])
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    /* (non-Javadoc)
     * @see module.canbus.CanbusBase#register(com.valdetra.ipc.IModuleCallback, int, int)
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Replays the current stored value for the code so a new callback starts with it; codes
        // outside 0 to U_CNT_MAX-1 are ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    /* (non-Javadoc)
     * @see module.canbus.CanbusBase#get(int, int[], float[], java.lang.String[])
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // No values are offered through get(); every request receives null.
        return null;
    }
}
