/*
 * Decodes frames from the car's CAN bus adapter into key events, bit flags, a block of car info
 * values, rear radar distances and a version string, and publishes them through HandlerCanbus and
 * HandlerMain. in() sets the module's feature flags, hooks an ACC-on notification and adds a
 * per-second tick, and out() removes those same hooks. An ACC-on event starts a one-second tick
 * that counts Recvflag down and sends an MCU command while ACC stays on. cmd forwards a
 * three-value command to the MCU, and register sends a new callback the cached value for one id.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeWC2_Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0444_WC2_Porsche_All extends CanbusBase {
    /**
     * Update ids for the fields of frame 20; they run from 99 to 109, just below U_CNT_MAX, which
     * register uses as its exclusive upper bound.
     */
    public static final int U_CARINF_D14_D1_B70 = 100;
    public static final int U_CARINF_D14_D2_B70 = 101;
    public static final int U_CARINF_D14_D3_B0 = 102;
    public static final int U_CARINF_D14_D3_B1 = 103;
    public static final int U_CARINF_D14_D3_B2 = 104;
    public static final int U_CARINF_D14_D3_B3 = 105;
    public static final int U_CARINF_D14_D3_B45 = 106;
    public static final int U_CARINF_D14_D3_B67 = 107;
    public static final int U_CARINF_D14_D4_B0 = 108;
    public static final int U_CARINF_D14_D4_B1 = 109;
    public static final int U_CARINF_D14_D0_B70 = 99;
    public static final int U_CARINF_BEGIN = 98;
    public static final int U_CNT_MAX = 110;

    /**
     * TemCanKey holds the table row of the last pressed key, or 0xff when no press is pending;
     * CanKey holds the raw key id of the latest key frame.
     */
    int TemCanKey = 0xff;
    int CanKey = 0xFF;
    // canbus key id -> key code
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 13},
            {5, 18},
            {6, 26},
            {7, -1},
            {8, 3},
            {9, 4},
            {0x0C, 2},
            {0x0D, 34},
            {0x0E, 35},
            {0x0f, 29},
            {0x10, 6},
    };

    /**
     * Countdown shared by the two runnables below; 5 is both its start value and the value it is
     * reset to.
     */
    int Recvflag = 0;

    /**
     * Adds the tick first and then sets Recvflag to 5, so the first tick starts counting from 5
     * even if an earlier countdown left it lower.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    /**
     * With Recvflag at 5, the ticks see 4, 3, 2 and 1 and write the command up to four times while
     * ACC is on; at 0 the tick removes itself and restores 5 for the next ACC-on event.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable()
    {
        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                if (DataMain.sAccOn == 1) {
                    // Only canbus id 4260284 gets the write; for any other id the ticks just count
                    // down.
                    switch (DataCanbus.sCanbusId) {
                        case 4260284:
                            ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x01, 0x23);

                            break;

                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    @Override
    public void onHandle(byte[] data, int off, int len) {
        // The byte after the frame start selects the frame type.
        switch (data[off + 1]) {
            case 17:
                int B0 = data[off + 4];
                int B1 = data[off + 5];
                int B4 = data[off + 8];
                int B5 = data[off + 9];
                B0 = (B0 & 255);
                CanKey = B0;
                int i = 0;
                // If no row matches, i ends equal to the table length, which the press branch
                // checks before indexing.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        // remember the pressed key for the release event
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                B1 = (B1 & 255);
                // B1 is 1 on press and 0 on release. For example, id 0x0D pressed gives
                // keyEvent(34, 0); the release frame uses the stored row and gives keyEvent(34,
                // 1), whatever id it carries.
                if (B1 == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if (B1 == 0) {
                    if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff)) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xff;
                }

                // The byte at off+6 carries six one-bit flags in bits 2 to 7.
                B4 = data[off + 6];
                // left and right bits are swapped for right-hand drive
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{B4 >> 6 & 0x1});
                    HandlerCanbus.update(2, new int[]{B4 >> 7 & 0x1});
                } else {
                    HandlerCanbus.update(1, new int[]{B4 >> 7 & 0x1});
                    HandlerCanbus.update(2, new int[]{B4 >> 6 & 0x1});
                }
                HandlerCanbus.update(3, new int[]{B4 >> 4 & 0x1});
                HandlerCanbus.update(4, new int[]{B4 >> 5 & 0x1});
                HandlerCanbus.update(5, new int[]{B4 >> 3 & 0x1});
                HandlerCanbus.update(0, new int[]{B4 >> 2 & 0x1});
                B5 = data[off + 9];
                HandlerCanbus.HandguijNew(B5 & 255, data[off + 8] & 0xFF, true, 0x21C);
                break;

            case 20:
                // Each of the bytes at off+2 to off+4 is published whole; the & 0xFF turns the
                // signed byte into 0 to 255.
                B5 = data[off + 2];
                HandlerCanbus.update(U_CARINF_D14_D0_B70, new int[]{B5 >> 0 & 0xFF});

                B5 = data[off + 3];
                HandlerCanbus.update(U_CARINF_D14_D1_B70, new int[]{B5 >> 0 & 0xFF});

                B5 = data[off + 4];
                HandlerCanbus.update(U_CARINF_D14_D2_B70, new int[]{B5 >> 0 & 0xFF});

                // Byte 0xB5 splits into B0=1, B1=0, B2=1, B3=0, B45=3 and B67=2.
                B5 = data[off + 5];
                HandlerCanbus.update(U_CARINF_D14_D3_B0, new int[]{B5 >> 0 & 0x01});
                HandlerCanbus.update(U_CARINF_D14_D3_B1, new int[]{B5 >> 1 & 0x01});
                HandlerCanbus.update(U_CARINF_D14_D3_B2, new int[]{B5 >> 2 & 0x01});
                HandlerCanbus.update(U_CARINF_D14_D3_B3, new int[]{B5 >> 3 & 0x01});
                HandlerCanbus.update(U_CARINF_D14_D3_B45, new int[]{B5 >> 4 & 0x03});
                HandlerCanbus.update(U_CARINF_D14_D3_B67, new int[]{B5 >> 6 & 0x03});

                B5 = data[off + 6];
                HandlerCanbus.update(U_CARINF_D14_D4_B0, new int[]{B5 >> 0 & 0x01});
                HandlerCanbus.update(U_CARINF_D14_D4_B1, new int[]{B5 >> 1 & 0x01});
                break;

            case 0x41:
                // Each sensor byte is read unsigned (0 to 255) before CarGetRadarDistance59
                // converts it, in the order Rl, Rml, Rmr, Rr.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance59(data[off + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance59(data[off + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance59(data[off + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance59(data[off + 5] & 0xff));
                break;

            // The cast is needed because data holds signed bytes, so 0xF0 only matches as the byte
            // value -16.
            case (byte) 0xF0:
                // The version text is every byte after the two header bytes, decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(data, off + 2, len - 2));
                break;
        }
    }

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mNewExistAir_SP = 0;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistParonama = 0;
        // mAccOnOff runs on each ACC-on event, which restarts the countdown.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        HandlerCanbus.addSecondTick(TypeWC2_Data.mCarDisNormal2);
    }

    @Override
    public void out() {
        // Removing the tick as well stops a countdown that is still running when the module is
        // switched out.
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

        HandlerCanbus.removeSecondTick(TypeWC2_Data.mCarDisNormal2);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings)
            throws RemoteException {
        switch (what) {
            case 0:
                // what 0 needs ints to hold at least three values; any other what is ignored.
                ToolkitDev.writeMcu(0xe3, 0x03, 0x6a, ints[0], ints[1], ints[2]);
                break;

            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values,
                            String[] strings) throws RemoteException {
        // No value is served through get; every request returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int what, int arg1)
            throws RemoteException {
        // Ids outside 0 to 109 are dropped before they are used to index DATA.
        if (what < 0 || what >= U_CNT_MAX) {
            return;
        }
        // Only the callback that registers receives the value currently stored for that id.
        ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
    }

}
