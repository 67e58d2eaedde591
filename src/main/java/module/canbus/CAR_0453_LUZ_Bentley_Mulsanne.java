/*
 * Decodes frames from the vehicle bus and pushes their fields to the rest of the system, and turns
 * app commands into MCU writes. onHandle switches on the frame's first byte and then updates door,
 * parking-sensor, touch, reverse, vehicle-info, key and status values through HandlerCanbus,
 * HandlerMain and HandlerAnalysis. in() registers mAccOnOff on the ACC-on event. That handler
 * starts a tick, CONTROL_CAR_ACCON, which resends a status frame a few times and restores the
 * audio type saved in mSph. out() undoes these registrations. register() sends a new callback the
 * cached DataCanbus value for its key.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0453_LUZ_Bentley_Mulsanne extends CanbusBase {

    /**
     * Module-specific update keys; U_CNT_MAX is the exclusive upper bound that register() checks
     * keys against.
     */
    public static final int U_CARINF_D35_D1_B70 = 98;
    public static final int U_CARINF_D35_D2_D3 = 99;
    public static final int U_CARINF_D35_D7_D8_D9_D10 = 100;
    public static final int U_CAR_AUDI_TYPE = 101;
    public static final int U_CNT_MAX = 102;
    private static int mCarAudiType = 0;
    /**
     * Table row index of the last pressed key, kept so its release can be sent; 0xFF means no key
     * is held.
     */
    int TemCanKey = 0xFF;
    int CanKey = 0x00;
    // CAN key code -> system key code (-1: no key)
    int[][] KeyCanKeyTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x05, 2},
            {0x06, 12},
            {0x07, 76},
            {0x08, 18},
            {0x09, 26},
            {0x0a, 34},
            {0x0b, 35},
            {0x0c, 9},
            {0x0d, 29},
            {0x0e, 33},
            {0x0f, 32},
            {0x10, 6},
            {0x11, -1},
            {0x12, -1},
            {0x13, -1},
            {0x14, -1},
            {0x15, 24},
            {0x16, 1},
            {0x17, 54},
            {0x18, 0},
            {0x19, 13},
            {0x1A, 58},
            {0x1B, -1},
            {0x1C, 40},
            {0x1D, 41},
            {0x1E, 42},
            {0x1F, 43},
            {0x20, 44},
            {0x21, 45},
            {0x22, 38},
            {0x23, 32},
            {0x24, 35},
            {0x25, 34},
            {0x26, 33},

    };

    /**
     * Countdown shared by the two runnables below; it is set to 5 before each run of the tick.
     */
    int Recvflag = 0;
    /**
     * Runs on each ACC-on notification and restarts the countdown, so a later ACC change begins a
     * fresh series of writes.
     */
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    /**
     * Each tick decrements Recvflag first, so starting from 5 it sends the frame at 4, 3, 2 and 1
     * (four writes) and unregisters itself at 0.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 0x01, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // The saved audio type is re-applied only while ACC is on, which republishes
                    // it to listeners.
                    setCarAudiType(mSph.get(CAR_AUDI_TYPE_SET, 0));
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }

    };
    /**
     * Preference slot in mSph that holds the audio type between runs.
     */
    private final int CAR_AUDI_TYPE_SET = 13;
    private SharedPreferencesHelper mSph;

    public CAR_0453_LUZ_Bentley_Mulsanne() {
        // Preferences are stored under the class's simple name.
        mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    @Override
    public void onHandle(byte[] data, int offset, int size) {
        switch (data[offset]) {
            case (byte) 0x06: {
                int b = data[offset + 2] & 0xFF;
                // Bits 7 and 6 are swapped for right-hand drive, so keys 1 and 2 always follow the
                // same physical side; e.g. b=0x80 sets key 2 on left-hand drive but key 1 on
                // right-hand drive.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[] { (b >> 7) & 0x1 });
                    HandlerCanbus.update(1, new int[] { (b >> 6) & 0x1 });
                } else {
                    HandlerCanbus.update(2, new int[] { (b >> 6) & 0x1 });
                    HandlerCanbus.update(1, new int[] { (b >> 7) & 0x1 });
                }
                HandlerCanbus.update(4, new int[] { (b >> 5) & 0x1 });
                HandlerCanbus.update(3, new int[] { (b >> 4) & 0x1 });
                HandlerCanbus.update(5, new int[] { (b >> 3) & 0x1 });
                HandlerCanbus.update(0, new int[] { (b >> 2) & 0x1 });
            }
            break;
            case (byte) 0x05: {
                int temp_radar_fl = data[offset + 2] & 0xFF;
                int temp_radar_fml = data[offset + 3] & 0xFF;
                int temp_radar_fmr = data[offset + 4] & 0xFF;
                int temp_radar_fr = data[offset + 5] & 0xFF;

                // All four front readings at zero hide the radar view; any change in a reading
                // shows it, but only when the host is not already in reverse.
                if (temp_radar_fl == 0 && temp_radar_fml == 0
                        && temp_radar_fmr == 0 && temp_radar_fr == 0) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != temp_radar_fl
                        || Type1Xp1Data.RadarFml != temp_radar_fml
                        || Type1Xp1Data.RadarFmr != temp_radar_fmr
                        || Type1Xp1Data.RadarFr != temp_radar_fr) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The readings are stored after the comparison so the next frame is compared
                // against this one.
                Type1Xp1Data.RadarFl = temp_radar_fl;
                Type1Xp1Data.RadarFml = temp_radar_fml;
                Type1Xp1Data.RadarFmr = temp_radar_fmr;
                Type1Xp1Data.RadarFr = temp_radar_fr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
            }
            break;
            case (byte) 0x04: {
                // Rear readings update distances only and never change whether the radar view is
                // shown.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
            }
            break;
            case (byte) 0x0A: {
                // Bit 0 is inverted: a set bit gives status 0 and a clear bit gives 1.
                int status = (data[offset + 2] & 0x01) == 1 ? 0 : 1;
                HandlerCanbus.HandguijNew2(data[offset + 3], data[offset + 4], status, 640 - 160);
            }
            break;

            case (byte) 0x41: {
                int iCarStatus = data[offset + 2] & 0x0F;
                // The reverse state is applied only when byte 3 equals 1; any nonzero low nibble
                // of byte 2 counts as engaged.
                if (data[offset + 3] == 0x01) {
                    if (iCarStatus != 0x00) {
                        HandlerCanbus.ArmBackCar(0x01);
                    } else {
                        HandlerCanbus.ArmBackCar(0x00);
                    }
                    HandlerCanbus.update(1013, new int[] { iCarStatus });
                }
            }
            break;
            case (byte) 0x01: {
                if (DataMain.sHostbackcarEnable == 0) {
                    // Bit 2 opens the car UI, only when the host's own reverse handling is
                    // disabled and the UI is not already in front.
                    if ((data[offset + 2] & 0x04) == 0x04) {
                        if (!JumpPage.isAppTop("com.valdetra.carui")) {
                            JumpPage.carUI();
                        }
                    }
                }
            }
            break;
            case (byte) 0x35: {
                HandlerCanbus.update(U_CARINF_D35_D1_B70, new int[] { data[offset + 3] & 0xFF });
                // Bytes are joined big-endian and masked to stop sign extension; e.g. 0x12, 0x34
                // gives 0x1234 = 4660.
                HandlerCanbus.update(U_CARINF_D35_D2_D3, new int[] { ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0xFF) });
                HandlerCanbus.update(U_CARINF_D35_D7_D8_D9_D10, new int[] { ((data[offset + 9] << 24) & 0xFF000000) | ((data[offset + 10] << 16) & 0xFF0000) | ((data[offset + 11] << 8) & 0xFF00) | (data[offset + 12] & 0xFF) });
                HandlerCanbus.update(1032, new int[] { ((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xFF) });
                // A raw value of 0 is passed as 0; otherwise it is scaled as 600 + raw*5, so raw
                // 10 gives 650.
                if ((data[offset + 8] & 0xFF) == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(600 + (data[offset + 8] & 0xFF) * 5);
                }
            }
            break;
            case 0x02: {
                CanKey = data[offset + 2] & 0xFF;
                int Keyflag = (data[offset + 3] & 0xFF);
                int i;
                // Linear search for the key's row; if none matches, i ends equal to the table
                // length and the press path below skips it.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        int a = i;
                        // Code 0 is never remembered as the held key.
                        if (CanKey != 0x00) {
                            TemCanKey = a;
                        }
                        break;
                    }
                }

                switch (CanKey) {
                    case 0x11:
                        // Keyflag is used as a repeat count: Keyflag 3 sends three events with
                        // argument 0 and then one with argument 1.
                        for (int n = 0; n < (Keyflag & 0xFF); n++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 0x12:
                        for (int n = 0; n < (Keyflag & 0xFF); n++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
                    case 0x13:
                        for (int n = 0; n < (Keyflag & 0xFF); n++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    case 0x14:
                        for (int n = 0; n < (Keyflag & 0xFF); n++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    case 0x1b:
                        if ((Keyflag & 0xFF) == 0x01) {
                            if (!JumpPage.isAppTop("com.valdetra.carui")) {
                                JumpPage.carUI();
                            }
                        }
                        break;
                    default:
                        // Flag 1 is a press and sends the mapped code with 0; flag 0 is a release
                        // and sends argument 1 for the remembered row, then clears it.
                        if ((Keyflag & 0xFF) == 0x01) {
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else if ((Keyflag & 0xFF) == 0x00) {
                            // The 0xFF check stops a release with no earlier press from being
                            // sent.
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xFF;
                        }
                        break;
                }
            }
            break;
            case 0x03: {
                // Precedence makes these shift first and then mask, so the sign extension of a
                // negative byte does not leak into the single-bit result.
                HandlerCanbus.update(10, new int[] { data[offset + 2] >> 7 & 0x1 });
                HandlerCanbus.update(11, new int[] { data[offset + 2] >> 6 & 0x1 });
                HandlerCanbus.update(12, new int[] { data[offset + 2] >> 5 & 0x1 });
                HandlerCanbus.update(13, new int[] { data[offset + 2] >> 4 & 0x1 });
                HandlerCanbus.update(26, new int[] { data[offset + 2] >> 3 & 0x1 });
                HandlerCanbus.update(62, new int[] { data[offset + 2] >> 2 & 0x1 });
                HandlerCanbus.update(15, new int[] { data[offset + 2] >> 1 & 0x1 });
                HandlerCanbus.update(16, new int[] { data[offset + 2] >> 0 & 0x1 });
                HandlerCanbus.update(18, new int[] { data[offset + 3] >> 7 & 0x1 });
                HandlerCanbus.update(19, new int[] { data[offset + 3] >> 6 & 0x1 });
                HandlerCanbus.update(20, new int[] { data[offset + 3] >> 5 & 0x1 });
                HandlerCanbus.update(49, new int[] { data[offset + 3] >> 4 & 0x1 });
                HandlerCanbus.update(21, new int[] { data[offset + 3] >> 0 & 0xF });

                int data2 = data[offset + 4] & 0xFF;
                int data3 = data[offset + 5] & 0xFF;
                // A system property swaps the two bytes, so the values for keys 27 and 28 trade
                // places.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    data2 = data[offset + 5] & 0xFF;
                    data3 = data[offset + 4] & 0xFF;
                }

                // Three raw values are turned into negative markers (0x00 to -2, 0xFF to -3, 0x7F
                // to -1); any other byte is passed unchanged.
                switch (data2) {
                    case 0x00:
                        HandlerCanbus.update(27, new int[] { -2 });
                        break;
                    case 0xFF:
                        HandlerCanbus.update(27, new int[] { -3 });
                        break;
                    case 0x7F:
                        HandlerCanbus.update(27, new int[] { -1 });
                        break;
                    default:
                        HandlerCanbus.update(27, new int[] { data2 });
                        break;
                }

                switch (data3) {
                    case 0x00:
                        HandlerCanbus.update(28, new int[] { -2 });
                        break;
                    case 0xFF:
                        HandlerCanbus.update(28, new int[] { -3 });
                        break;
                    case 0x7F:
                        HandlerCanbus.update(28, new int[] { -1 });
                        break;
                    default:
                        HandlerCanbus.update(28, new int[] { data3 });
                        break;
                }

                HandlerCanbus.update(53, new int[] { data[offset + 6] >> 3 & 0x1 });
                HandlerCanbus.update(31, new int[] { data[offset + 6] >> 2 & 0x1 });
                HandlerCanbus.update(32, new int[] { data[offset + 6] >> 1 & 0x1 });
                HandlerCanbus.update(37, new int[] { data[offset + 6] >> 0 & 0x1 });

                HandlerCanbus.update(29, new int[] { data[offset + 7] >> 4 & 0xF });
                HandlerCanbus.update(30, new int[] { data[offset + 7] >> 0 & 0xF });

                HandlerCanbus.update(22, new int[] { data[offset + 8] >> 7 & 0x1 });
                HandlerCanbus.update(23, new int[] { data[offset + 8] >> 6 & 0x1 });
                HandlerCanbus.update(24, new int[] { data[offset + 8] >> 5 & 0x1 });
                HandlerCanbus.update(50, new int[] { data[offset + 8] >> 4 & 0x1 });
                HandlerCanbus.update(25, new int[] { data[offset + 8] >> 0 & 0xF });
            }
            break;
            case (byte) 0x7F: {
                // The text starts two bytes in and uses size - 2 bytes decoded with the platform's
                // default charset.
                HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
            }
            break;
        }
    }

    @Override
    public void in() {
        // Matched by removeTick in out(), so the preference helper's tick is active only while
        // this module is in use.
        mSph.addTick();
        // Capability flags that tell the rest of the system which features this car offers.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistCarDvr = 0;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mExistCarUI = 1;
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
    }

    @Override
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // The countdown tick is removed too, since an ACC event may have left it running.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    /**
     * Publishes the value, keeps it in the static field and writes it to preferences only when it
     * differs from the stored value, so repeats cause no writes.
     */
    private void setCarAudiType(int val) {
        HandlerCanbus.update(U_CAR_AUDI_TYPE, new int[] { val });
        mCarAudiType = val;
        if (mSph.get(CAR_AUDI_TYPE_SET, 0) != mCarAudiType) {
            mSph.putDelay(CAR_AUDI_TYPE_SET, mCarAudiType);
        }
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (cmd) {
            case 0:
                // Each command copies a fixed number of ints into one MCU frame; callers must
                // supply at least that many or an index error follows.
                ToolkitDev.writeMcu(0xe3, 0x82, 0x03, ints[0], ints[1], ints[2]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xe3, 0xFF, 0x01, ints[0]);
                break;
            case 2:
                ToolkitDev.writeMcu(0xe3, 0xA7, 0x05, ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;
            case 3:
                ToolkitDev.writeMcu(0xe3, 0xA8, 0x02, ints[0], ints[1]);
                break;
            case 4:
                // The audio type is changed only when the low byte of ints[0] is 0xFA; ints[1] is
                // the new value.
                if ((ints[0] & 0xFF) == 0xFA) {
                    setCarAudiType(ints[1]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int key, int force) throws RemoteException {
        // Keys outside 0 to U_CNT_MAX - 1 are ignored, which keeps the DATA lookup within range.
        if (key < 0 || key >= U_CNT_MAX) {
            return;
        }
        ModuleCallbackList.update(cb, key, new int[] { DataCanbus.DATA[key] });
    }
}
