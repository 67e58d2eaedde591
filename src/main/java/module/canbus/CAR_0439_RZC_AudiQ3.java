/*
 * Decodes CAN adapter frames for one vehicle. onHandle dispatches on the frame type byte to light
 * status bits, key press and release, two alternative inputs for the HandlerCanbus Handguij
 * helpers, vehicle speed, a 360-view trigger, or version text. Key handling keeps the row of the
 * held key in TemCanKey between frames, so a release frame acts on that row whatever key code it
 * carries. Once a 0x7D subtype 8 frame has arrived, recguij switches the Handguij input away from
 * 0x26 frames. in and out register and remove the ACC notification, and register returns one
 * stored value for codes 0–7.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0439_RZC_AudiQ3 extends CanbusBase {
    public static final int U_CNT_MAX = 8;
    public static final int U_ENGINE_COOL_TEMP = 7;


    int CanKey = 0;
    int TemCanKey = 255;
    /**
     * Maps a raw key code to a keyEvent code; rows are scanned in order and the first match wins.
     */
    int[][] KeyCanKeyTable = new int[][]{
            {0x03, 1},
            {0x04, 2},
            {0x05, 18},
            {0x06, 12},
    };

    @Override
    public void onHandle(byte[] ds, int offset, int canDataLen) {
        switch (ds[offset]) {
            case 0x24:
                int light = ds[offset + 2];
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(light >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(light >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(light >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(light >> 7) & 1});
                }


                // Bits 4, 5 and 3 of the light byte go to codes 3, 4 and 5. The byte stays signed,
                // which does not change a single-bit mask.
                HandlerCanbus.update(3, new int[]{(light >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(light >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(light >> 3) & 1});
                break;
            // The cast is needed because ds[offset] is a signed byte. An int 0xff would never
            // match it, while (byte) 0xff equals -1.
            case (byte) 0xff:
                //版本
                HandlerCanbus.canbusVer(new String(ds, offset + 2, canDataLen - 2));
                break;
            case 0x20:
                // The key code is masked to 0–255 before the table lookup.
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

                // A nonzero second byte is a press. Only the argument-0 half is sent, and
                // TemCanKey already holds the row for the later release. An unknown key code sends
                // nothing and leaves TemCanKey unchanged.
                if ((longpress & 0xff) != 0) {

                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);

                    }

                } else {


                    // 255 marks that no key is held and is set after every release, so a repeated
                    // release sends nothing. Before the first press TemCanKey is 255, so a leading
                    // release sends nothing too.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }

                    TemCanKey = 255;
                }
                break;
            case 0x26:
                // Frames of this type are ignored once recguij is set. The two payload bytes are
                // passed in reverse order, with byte 1 first.
                if (!recguij) {
                    HandlerCanbus.HandguijNew4(ds[offset + 3], ds[offset + 2], false, 540);
                }
                break;
            case 0x7D:
                switch (ds[offset + 2] & 0xff) {
                    case 1:
                        // The system property chooses between two Type1Xp1Data handlers, and both
                        // receive bits 3 and 4 of the following byte.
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
                        // Speed is little-endian in payload bytes 1–2 and is divided by 100 with
                        // integer truncation; for example, 0x10 0x27 is 10000, giving 100. It is
                        // published as code 1031 and also to the MCLS list as code 1049, with a
                        // leading 1.
                        int speedvalue = (((ds[offset + 4] << 8) & 0xff00) | (ds[offset + 3] & 0xff)) / 100;
                        HandlerCanbus.update(1031, new int[]{speedvalue});
                        ModuleCallbackList.update(DataCanbus.MCLS,
                                1049, new int[]{1, speedvalue}, null, null);
                        break;
                    case 8:
                        byte data = ds[offset + 3];
                        byte data1 = ds[offset + 4];
                        HandlerCanbus.HandguijNew(data, data1, true,
                                540);
                        // Nothing in this class sets recguij back to false, so after one such
                        // frame every later 0x26 frame is skipped.
                        recguij = true;
                        break;
                }
                break;
        }
    }


    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Only codes 0 through 7 are answered with their stored DataCanbus.DATA value.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }


    @Override
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        // Only the door feature is marked present; air, outside temperature and rotation are
        // marked absent.
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }


    /**
     * Maps a radar level to a distance step: 1→0, 2→2, 3→3, 4→5, 5→7, 6→8, 7→9, and any other
     * value → 15.
     */
    static int CarGetRadarDistance4(int uRadarInfo) {
        switch (uRadarInfo) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 9;
        }

        return 15;
    }

    /**
     * A coarser mapping: 0→0, 1→5, 4→9, and every other value → 15.
     */
    static int CarGetRadarDistance3(int uRadarInfo) {
        switch (uRadarInfo) {

            case 0:
                return 0;
            case 1:

                return 5;
            case 4:

                return 9;
        }
        return 15;

    }

    boolean recguij = false;
}
