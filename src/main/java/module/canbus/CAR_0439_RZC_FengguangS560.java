/*
 * Decodes CAN adapter frames for one vehicle and forwards them to the platform. The frames carry
 * steering-wheel keys, light bits, a status frame whose mode byte expands into several flags,
 * parking radar levels, two alternative inputs for the HandlerCanbus Handguij helpers, vehicle
 * speed, a 360-view trigger, and version text. Key frames pass through KeyCanKeyTable and,
 * depending on the key, send a complete pair, a counted burst, a phone-state-dependent key, or a
 * split press and release. For the split case, TemCanKey remembers the held row until the release
 * frame. cmd turns one command into an MCU write, and register returns stored values for codes
 * 0–97.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_RZC_FengguangS560 extends CanbusBase {
    public static final int U_CNT_MAX = 98;


    public CAR_0439_RZC_FengguangS560() {
    }

    //方向盘按键表
    int CanKey = 0;
    /**
     * Holds the table row of the last matched key, or 255 when none is held; the release path of
     * the default branch reads it.
     */
    int TemCanKey = 255;
    /**
     * Maps a raw key code to a keyEvent code, scanned in order with the first match used. The rows
     * for 0x05 and 0xf1–0xf4 are handled by their own branches below.
     */
    int[][] KeyCanKeyTable = new int[][]{
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x05, -1},
            {0x06, 12},
            {0x07, 2},
            {0x08, 13},
            {0x32, 1},
            {0x80, 21},
            {0x81, 0},
            {0x82, 5},
            {0x83, 1},
            {0x84, 64},
            {0x85, 21},
            {0x86, 54},
            {0x87, 3},
            {0x88, 16},
            {0x89, 4},
            {0xf1, 8},
            {0xf2, 7},
            {0xf3, 30},
            {0xf4, 31},

    };

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = null;
        //1为 存在；0为 隐藏
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        // Of the listed features only doors and air are marked present.
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistCarVol = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);

    }

    @Override
    public void onHandle(byte[] ds, int offset, int canDataLen) {
        // ds[offset] is the frame type and the payload starts at offset + 2; offset + 1 is not
        // read.
        switch (ds[offset]) {
            case (byte) 0x21:
                int key1 = (ds[offset + 2]);
                int longpress = (ds[offset + 3]);
                CanKey = key1 & 0xFF;
                int i;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                // Dispatch is on the raw code, not the table row, so keys 0x05 and 0xf1–0xf4
                // bypass the default press and release logic.
                switch (CanKey) {

                    // For 0xf1–0xf4 the second byte is a repeat count: that many argument-0 events
                    // are sent, then one argument-1 event. For example, 0xf3 with count 3 sends
                    // code 30 three times with 0 and once with 1, and a count of 0 sends only the
                    // final event. i is a valid row here because these codes are all in the table.
                    case 0xf1:
                        for (int j = 0; j < (longpress & 0xff); j++) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
                        break;
                    case 0xf2:
                        for (int j = 0; j < (longpress & 0xff); j++) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
                        break;
                    case 0xf3:
                        for (int j = 0; j < (longpress & 0xff); j++) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
                        break;
                    case 0xf4:
                        for (int j = 0; j < (longpress & 0xff); j++) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);

                        break;
                    // Only a second byte of 1 has any effect. The code sent depends on
                    // DataBt.sPhoneState: states 3 or 5 send 26, state 4 sends 18, and any other
                    // state sends 13, each as a complete pair.
                    case 0x05:
                        if ((longpress & 0xff) == 0x01) {
                            switch (DataBt.sPhoneState) {
                                case 5:
                                case 3:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;
                                case 4:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(13, 0);
                                    HandlerAnalysis.keyEvent(13, 1);
                                    break;
                            }

                        }
                        break;

                    default:
                        // A second byte of 1 sends the argument-0 half for the matched row. A
                        // second byte of 0 sends the argument-1 half for the row remembered in
                        // TemCanKey and then clears it to 255. Any other value does nothing.
                        if ((longpress & 0xff) == 0x01) {

                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }

                        } else if ((longpress & 0xff) == 0x00) {

                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }

                            TemCanKey = 255;
                        }
                        break;
                }

                break;
            case 0x22:
                // The byte is masked to 0–255 so the shifts see the unsigned value.
                int lightbyte = ds[offset + 2] & 0xff;
                // With the driver on the left, bit 6 goes to code 2 and bit 7 to code 1; otherwise
                // the two are swapped.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(lightbyte >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(lightbyte >> 7) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(lightbyte >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(lightbyte >> 6) & 1});
                }

                // Bits 4, 5 and 3 go to codes 4, 3 and 5 whichever side the driver is on.
                HandlerCanbus.update(4, new int[]{(lightbyte >> 4) & 1});
                HandlerCanbus.update(3, new int[]{(lightbyte >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(lightbyte >> 3) & 1});
                break;
            case 0x23:
                int data1 = (ds[offset + 2]);
                int data2 = (ds[offset + 3]);
                int data3 = (ds[offset + 4]);
                int data4 = (ds[offset + 5]);


                // The top three bits of the first payload byte go to codes 10, 11 and 12.
                HandlerCanbus.update(10, new int[]{(data1 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(data1 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(data1 >> 5) & 1});
                int value2 = 0;
                int value3 = 0;
                int value4 = 0;
                int value55 = 0;
                // The second payload byte is a mode value that expands into five flags. For
                // example, mode 4 sets codes 18, 20 and 65 to 1 and codes 19 and 16 to 0. Codes 18
                // and 65 always receive the same value, and any mode outside 1–6 clears all five.
                // data2 holds the signed byte, so bytes from 0x80 upward never match a case.
                switch (data2) {
                    case 0x01:
                        value4 = 1;
                        break;
                    case 0x02:
                        value4 = 1;
                        value3 = 1;
                        break;

                    case 0x03:
                        value3 = 1;
                        break;
                    case 0x04:
                        value2 = 1;
                        value3 = 1;
                        break;
                    case 0x05:
                        value2 = 1;
                        break;


                    case 0x06:
                        value55 = 1;
                        break;
                }

                HandlerCanbus.update(18, new int[]{value2});
                HandlerCanbus.update(19, new int[]{value4});
                HandlerCanbus.update(20, new int[]{value3});
                HandlerCanbus.update(65, new int[]{value2});
                HandlerCanbus.update(16, new int[]{value55});


                // The third and fourth payload bytes are published unsigned to codes 21 and 27.
                HandlerCanbus.update(21, new int[]{data3 & 0xff});
                HandlerCanbus.update(27, new int[]{data4 & 0xff});

                break;
            case 0x30:
                // This frame is ignored once recguij is set. Payload byte 1 is passed before byte
                // 0, together with the fixed arguments 0x1e8a and 6000.
                if (!recguij) {
                    HandlerCanbus.HandguijNew5(ds[offset + 3], ds[offset + 2], 0x1e8a, false,
                            6000);

                }

                break;
            case 0x24:

                // Each nibble is scaled by CarGetRadarDistance. The front corners come from the
                // first payload byte and the rear corners from the second, and the high nibble of
                // the third feeds both rear-middle sensors. Because >> binds tighter than &, each
                // expression is (byte >> n) & 0x0F, which also removes sign-extension bits.
                HandlerMain.radarFl(CarGetRadarDistance(ds[offset + 2] >> 4 & 0x0F));//左前角
                HandlerMain.radarFr(CarGetRadarDistance(ds[offset + 2] >> 0 & 0x0F));//右前角
                HandlerMain.radarRl(CarGetRadarDistance(ds[offset + 3] >> 4 & 0x0F));//左后角
                HandlerMain.radarRml(CarGetRadarDistance(ds[offset + 4] >> 4 & 0x0F));//左
                HandlerMain.radarRmr(CarGetRadarDistance(ds[offset + 4] >> 4 & 0x0F));//右
                HandlerMain.radarRr(CarGetRadarDistance(ds[offset + 3] >> 0 & 0x0F));//右后角
                break;
            case 0x7D:
                switch (ds[offset + 2] & 0xff) {
                    case 1:
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View((ds[offset + 3] >> 3) & 1, (ds[offset + 3] >> 4) & 1,
                                    0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((ds[offset + 3] >> 3)
                                            & 1, (ds[offset + 3] >> 4) & 1,
                                    0);
                        }
                        break;
                    case 3:
                        // Speed is little-endian in payload bytes 1–2 and divided by 100 with
                        // truncation; for example, 0x2C 0x01 is 300, giving 3. It is sent as code
                        // 1031 and to the MCLS list as code 1049, with a leading 1.
                        int speedvalue = (((ds[offset + 4] << 8) & 0xff00) | (ds[offset + 3] & 0xff)) / 100;
                        HandlerCanbus.update(1031, new int[]{speedvalue});
                        ModuleCallbackList.update(DataCanbus.MCLS,
                                1049, new int[]{1, speedvalue}, null, null);
                        break;
                    case 8:
                        byte data = ds[offset + 3];
                        byte dataNext = ds[offset + 4];
                        HandlerCanbus.HandguijNew(data, dataNext, true, 540);
                        // Nothing in this class clears this flag, so from here on 0x30 frames are
                        // skipped.
                        recguij = true;
                        break;
                }
                break;
            // The text after the two header bytes is decoded with the platform default charset.
            case 0x7f:
                //版本
                HandlerCanbus.canbusVer(new String(ds, offset + 2, canDataLen - 2));
                break;

        }
    }

    boolean recguij = false;

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        switch (cmdCode) {
            case 1005:
                // Command 1005 forwards one value to the MCU reduced by one, so ints[0] = 1 sends
                // 0, and ints must hold at least one element. Other commands are ignored.
                ToolkitDev.writeMcu(227, 132, 1, ints[0] - 1);
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {


        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {

        // Only codes 0 through 97 are answered with their stored DataCanbus.DATA value.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }


    /**
     * Scales a 0–15 radar level by two thirds with integer truncation: 15 → 10, 7 → 4, 1 → 0.
     */
    public static int CarGetRadarDistance(int uRadarInfo) {
        uRadarInfo = uRadarInfo * 2 / 3;

        return uRadarInfo;
    }

}
