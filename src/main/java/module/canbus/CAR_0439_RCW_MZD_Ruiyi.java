/*
 * Decodes frames from the CAN adapter for one vehicle and publishes the results. onHandle
 * dispatches on the frame's first byte to key handling, status bits and temperatures, a pair of
 * 16-bit values, or version text, and writes through HandlerCanbus.update, HandlerMain.tempOut and
 * HandlerAnalysis.keyEvent. in and out bracket the active period: they register and remove the ACC
 * notification and, outside portrait orientation, a once-per-second tick that runs mCarDisNormal.
 * register sends one stored DataCanbus.DATA value back to a newly registered callback.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_RCW_MZD_Ruiyi extends CanbusBase {
    /**
     * Exclusive upper bound on the update codes register will answer, so codes 0 through 97 are
     * sent and any other is ignored.
     */
    public static final int U_CNT_MAX = 98;

    /**
     * Unsigned key code from the most recent key frame, kept across calls.
     */
    int CanKey = 0;
    int TemCanKey;
    /**
     * Each row pairs a raw key code with the code passed to HandlerAnalysis.keyEvent. onHandle
     * scans the rows in order and stops at the first match, so a raw code missing from the table
     * produces no event.
     */
    int[][] KeyCanKeyTable = new int[][]{
            {0x00, -1},
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x07, 2},
            {0x13, 12},
            {0x14, 18},
            {0x15, 26},
            {0x20, 0},
            {0x21, 29},
            {0x22, 18},
            {0x23, 54},
            {0x24, 1},
            {0x25, 21},
    };

    @Override
    public void in() {
        // The flags tell the rest of the platform which features this vehicle has. Doors, air,
        // outside temperature and rotation are marked present (1), and air control is marked
        // absent (0).
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mExistAirControl = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        // The per-second tick is added only when the display is not in portrait, so in portrait
        // mCarDisNormal never runs.
        if (App.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            HandlerCanbus.addSecondTick(mCarDisNormal);
        }
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);

        // Removal is unconditional, so it also runs when in skipped adding the tick.
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * Commands are accepted and ignored for this vehicle.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {

    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // The bounds check keeps the DataCanbus.DATA index inside the range this class publishes;
        // for example, code 98 or -1 sends nothing.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    @Override
    public void onHandle(byte[] ds, int offset, int canDataLen) {
        int Temperature = 0;
        int TemperFlag = 0;
        // ds[offset] is the frame type, and the payload read below starts at offset + 2.
        switch (ds[offset]) {
            case 0x01:
                int key1 = ds[offset + 2];
                int longpress = ds[offset + 3];
                // Masking with 0xFF turns the signed byte into 0–255, so it can equal table
                // entries such as 0x20.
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
                // Only a second-byte value of exactly 1 produces output, and then a complete pair
                // is sent at once, with second argument 0 and then 1. Raw code 0x00 maps to -1,
                // which is passed on unchanged. Any other value of that byte sends nothing.
                if ((longpress & 0xff) == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);

                    }
                }
                break;
            case 0x02:     //方向盘
                // Each bit of the first payload byte goes to its own update code, from bit 7 (code
                // 10) down to bit 0 (code 12). Shifting the sign-extended byte still isolates the
                // intended bit: 0x80 is -128, -128 >> 7 is -1, and -1 & 1 is 1.
                HandlerCanbus.update(10, new int[]{(ds[offset + 2] >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(ds[offset + 2] >> 6)
                        & 1});
                HandlerCanbus.update(52, new int[]{(ds[offset + 2] >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(ds[offset + 2] >> 4)
                        & 1});
                HandlerCanbus.update(65, new int[]{(ds[offset + 2] >> 3)
                        & 1});
                HandlerCanbus.update(16, new int[]{(ds[offset + 2] >> 2)
                        & 1});
                HandlerCanbus.update(14, new int[]{(ds[offset + 2] >> 1)
                        & 1});
                HandlerCanbus.update(12, new int[]{(ds[offset + 2] >> 0)
                        & 1});

                // In the second payload byte, bits 6, 5 and 4 go to codes 18, 19 and 20, and the
                // low nibble goes to code 21 as a value from 0 to 15. Bit 7 is the
                // outside-temperature flag tested further down.
                HandlerCanbus.update(18, new int[]{(ds[offset + 3] >> 6)
                        & 1});

                HandlerCanbus.update(19, new int[]{(ds[offset + 3] >> 5)
                        & 1});

                HandlerCanbus.update(20, new int[]{(ds[offset + 3] >> 4) & 1});
                HandlerCanbus.update(21, new int[]{ds[offset + 3] & 0x0f});


                // Payload bytes 2 and 3 feed codes 27 and 28. When the system property is true the
                // pairing is swapped, so byte 2 goes to 28 and byte 3 to 27. On both paths 0xff,
                // 0x7f and 0x00 become -3, -1 and -2, and any other byte is published as its
                // unsigned value.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {//调换室内外温度
                    switch (ds[offset + 4] & 0xff) {
                        case 0xff:
                            HandlerCanbus.update(28, new int[]{-3});
                            break;
                        case 0x7f:
                            HandlerCanbus.update(28, new int[]{-1});
                            break;
                        case 0x00:
                            HandlerCanbus.update(28, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(28,
                                    new int[]{ds[offset + 4] & 0xff});
                            break;
                    }

                    switch (ds[offset + 5] & 0xff) {
                        case 0xff:
                            HandlerCanbus.update(27, new int[]{-3});
                            break;
                        case 0x7f:
                            HandlerCanbus.update(27, new int[]{-1});
                            break;
                        case 0x00:
                            HandlerCanbus.update(27, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(27,
                                    new int[]{ds[offset + 5] & 0xff});
                            break;
                    }
                } else {
                    switch (ds[offset + 4] & 0xff) {
                        case 0xff:
                            HandlerCanbus.update(27, new int[]{-3});
                            break;
                        case 0x7f:
                            HandlerCanbus.update(27, new int[]{-1});
                            break;
                        case 0x00:
                            HandlerCanbus.update(27, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(27,
                                    new int[]{ds[offset + 4] & 0xff});
                            break;
                    }
                    switch (ds[offset + 5] & 0xff) {
                        case 0xff:
                            HandlerCanbus.update(28, new int[]{-3});
                            break;
                        case 0x7f:
                            HandlerCanbus.update(28, new int[]{-1});
                            break;
                        case 0x00:
                            HandlerCanbus.update(28, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(28,
                                    new int[]{ds[offset + 5] & 0xff});
                            break;
                    }
                }

                // Outside temperature is published only when bit 7 of the second payload byte is
                // set; otherwise 0 is sent. The low seven bits of payload byte 4 give a magnitude,
                // and its bit 7 decides which side of 1000 the value lands on. For example, 0x17
                // gives 1000 + 23*10 = 1230, and 0x97 gives 1000 - 230 = 770.
                if (((ds[offset + 3] >> 7) & 1) == 1) {
                    Temperature = ds[offset + 6] & 0x7F;
                    if ((ds[offset + 6] & 0x80) > 0) {
                        TemperFlag = 0;
                    } else {
                        TemperFlag = 1;
                    }
                    if (TemperFlag != 0) {
                        Temperature = Temperature * 10 + 1000;
                    } else {
                        Temperature = 1000 - Temperature * 10;
                    }

                    HandlerMain.tempOut(Temperature);
                } else {
                    HandlerMain.tempOut(0);
                }
                break;
            case 0x65:
                // Two big-endian 16-bit values are read: payload bytes 0–1 go to code 1032 and
                // bytes 2–3 go to code 1031. For example, 0x01 0x2C gives 300. The masks strip
                // sign extension from each byte before they are combined.
                HandlerCanbus.update(1032, new int[]{(ds[offset + 2] << 8 & 0xff00)| (ds[offset + 3] & 0xff)});
                HandlerCanbus.update(1031, new int[]{(ds[offset + 4] << 8 & 0xff00)| (ds[offset + 5] & 0xff )});
                break;
            case 0x7f:
                // The bytes after the two header bytes are decoded with the platform default
                // charset as version text. The length subtracts those two header bytes from
                // canDataLen.
                HandlerCanbus.canbusVer(new String(ds, offset + 2, canDataLen - 2));
                break;
        }
    }


    /**
     * This is the tick body added by in, and each run delegates to Type1Xp1Data.CarDisNormal34.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            Type1Xp1Data.CarDisNormal34();
        }
    };

}
