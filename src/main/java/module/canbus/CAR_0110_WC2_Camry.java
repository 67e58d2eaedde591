/*
 * Adapts one vehicle's CAN bus protocol to the head unit. cmd() turns numbered UI commands into
 * three-byte settings frames sent through ToolkitDev.writeMcu. onHandle() parses incoming frames
 * by the type byte at addr+1 and publishes values through HandlerCanbus.update, radar and key
 * handlers. register() replays current values to a new callback, including the trip and per-minute
 * arrays that onHandle caches. in() and out() pair addTick and removeTick on the preferences
 * helper; in() also restores the saved camera mode, and TemCanKey carries a pressed key across
 * frames until its release frame arrives.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0110_WC2_Camry extends CanbusBase {
    /**
     * Update ids published by onHandle and replayed by register; register accepts only ids from 0
     * up to, but not including, U_CNT_MAX.
     */
    public static final int U_CUR_OIL_EXPEND = 98;
    public static final int U_DRIVING_MILEAGE = 99;
    public static final int U_AVERAGE_SPEED = 99;
    public static final int U_DRIVING_TIME = 100;
    public static final int U_CLOSE_INSIDELAMP_TIME = 101;
    public static final int U_AUTOLOCK_BY_SPEED = 102;
    public static final int U_AUTOLOCK_BY_SHIFT_FROM_P = 103;
    public static final int U_AUTOLOCK_BY_SHIFT_TO_P = 104;
    public static final int U_AUTO_AC_ENABLED = 105;
    public static final int U_VALID_VENTILATION_ENABLED = 106;
    public static final int U_REMOTE_2PRESS_UNLOCK = 107;
    public static final int U_SENSITIVITY_OPEN_BIGLAMP = 108;
    public static final int U_2TIMES_KEY_UNLOCK = 109;
    public static final int U_UNLOCK_BY_DRIVERS_DOOR_OPEN = 110;
    public static final int U_LOCK_UNLOCK_LAMP_FLASH = 111;
    public static final int U_UNLOCK_BY_SMART_DOOR = 112;
    public static final int U_SMARTLOCK_AND_ONE_KEY_BOOT = 113;
    public static final int U_CUR_TRIP_OIL_EXPEND = 114;
    public static final int U_TRIP_OIL_EXPEND = 115;
    public static final int U_LAST_N_MINUTE_OIL_EXPEND = 116;
    public static final int U_OPTIMAL_OIL_EXPEND = 117;
    public static final int U_SHOW_RADAR = 118;
    public static final int U_RADAR_VOL = 119;
    public static final int U_RADAR_DISTANCE = 120;
    public static final int U_FRONT_RADAR_DISTANCE = 121;
    public static final int U_REAR_RADAR_DISTANCE = 122;
    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 123;
    public static final int U_FEEDBACK_LAMP_ENABLED = 124;
    public static final int U_CNT_MAX = 125;

    /**
     * Preference key under which the camera mode is stored; in() reads it back with default 0.
     */
    private final int CAMERA_MODE = 1;
    /**
     * Static, so the last mode set is shared by every instance of this class.
     */
    private static int mCameraMode = 0;

    /**
     * One cached [index, value] pair per trip slot, filled from 0x16 frames. Slots stay null until
     * such a frame is stored.
     */
    private int[][] mTripoilexpend = new int[5][];
    /**
     * One cached [index, value] pair per minute slot, filled from 0x17 frames, null until stored.
     */
    private int[][] mMinuteoilexpend = new int[30][];
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);

    public CAR_0110_WC2_Camry() {
    }

    @Override
    public void in() {
        // Sets capability flags: door, air and outside temperature are marked present (1) and
        // rotation absent (0).
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        mSph.addTick();
        // Resends the stored mode to the MCU on each start. With no saved value, mode 0 is sent as
        // last byte 1.
        setCameraMode(mSph.get(CAMERA_MODE, 0));
    }

    @Override
    public void out() {
        mSph.removeTick();
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Commands 0 to 10 send a 0/1 switch, where any nonzero input becomes 1 (ints {5} becomes
        // settings(1,1,1)). Commands 11 and 12 clamp a level, and 14 to 16 send fixed bytes. The
        // normalized or clamped value is written back into the caller's array.
        switch (what) {
            case 0:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x01, (byte) 0x01, (byte) ints[0]);
                }
                break;

            case 1:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x01, (byte) 0x02, (byte) ints[0]);
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x01, (byte) 0x03, (byte) ints[0]);
                }
                break;
            case 3:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x01, (byte) 0x04, (byte) ints[0]);
                }
                break;
            case 4:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x01, (byte) 0x05, (byte) ints[0]);
                }
                break;
            case 5:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x02, (byte) 0x01, (byte) ints[0]);
                }
                break;
            case 6:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x02, (byte) 0x02, (byte) ints[0]);
                }
                break;
            case 7:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x02, (byte) 0x03, (byte) ints[0]);
                }
                break;
            case 8:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x02, (byte) 0x04, (byte) ints[0]);
                }
                break;
            case 9:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x01, (byte) 0x06, (byte) ints[0]);
                }
                break;
            case 10:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0)
                        ints[0] = 1;
                    this.settings((byte) 0x01, (byte) 0x07, (byte) ints[0]);
                }
                break;
            case 11:
                if (ints != null && ints.length > 0) {
                    // Clamps to 0..4, so an input of 7 is sent as 4 and -2 as 0.
                    if (ints[0] < 0)
                        ints[0] = 0;
                    else if (ints[0] > 4)
                        ints[0] = 4;
                    this.settings((byte) 0x03, (byte) 0x01, (byte) ints[0]);
                }
                break;
            case 12:
                if (ints != null && ints.length > 0) {
                    // Clamps to 0..3 before sending group 3, item 2.
                    if (ints[0] < 0)
                        ints[0] = 0;
                    else if (ints[0] > 3)
                        ints[0] = 3;
                    this.settings((byte) 0x03, (byte) 0x02, (byte) ints[0]);
                }
                break;
            case 13:
                // Sends ints[0] unchecked, without the null, length or range checks used by the
                // cases above.
                this.settings((byte) 0x03, (byte) 0x02, (byte) ints[0]);
                break;
            case 14:
                this.settings((byte) 0x04, (byte) 0x01, (byte) 0x01);
                break;
            case 15:
                this.settings((byte) 0x04, (byte) 0x02, (byte) 0x02);
                break;
            case 16:
                this.settings((byte) 0x04, (byte) 0x02, (byte) 0x01);
                break;
            case 1005:
                // Camera mode bypasses settings() and uses its own frame layout in setCameraMode.
                setCameraMode(ints[0]);
                break;
        }
    }

    /**
     * Sends the mode on every call but persists it only when it differs from the stored value,
     * which avoids needless delayed writes.
     */
    private void setCameraMode(int value) {
        mCameraMode = value;
        // The MCU byte is the mode plus one, so mode 0 goes out as 1 and mode 1 as 2.
        ToolkitDev.writeMcu(0xE3, 3, 0x6A, 6, 1, value + 1);
        if (mSph.get(CAMERA_MODE, 0) != mCameraMode)
            mSph.putDelay(CAMERA_MODE, mCameraMode);
    }

    /**
     * Every settings frame starts with the same three leading arguments, 0xE3, 3 and 0x6A,
     * followed by group, item and value.
     */
    private void settings(byte one, byte two, byte three) {
        ToolkitDev.writeMcu(0xE3, 3, 0x6A, one, two, three);
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Returns null for every query; values reach clients only through register and update
        // callbacks.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
        // Ids outside 0..U_CNT_MAX-1 are ignored silently. The two array ids send one callback per
        // slot; every other id sends the single current value from DataCanbus.DATA.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            switch (updateCode) {
                case U_TRIP_OIL_EXPEND:
                    for (int i = 0; i < 5; i++) {
                        // Sends five updates, each an [index, value] pair. A slot not yet received
                        // is passed as null.
                        ModuleCallbackList.update(cb, updateCode, mTripoilexpend[i]);
                    }
                    break;
                case U_LAST_N_MINUTE_OIL_EXPEND:
                    for (int i = 0; i < 30; i++) {
                        ModuleCallbackList.update(cb, updateCode, mMinuteoilexpend[i]);
                    }
                    break;
                default:
                    ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
                    break;
            }
        }
    }

    /**
     * Raw key byte from the latest 0x11 frame.
     */
    int CanKey = 0xFF;
    /**
     * Index into KeyCanKeyTable of the key currently held, or 0xFF when none is held. It lets a
     * release frame report the key pressed earlier.
     */
    int TemCanKey = 0xFF;

    // car key code -> system key code
    int[][] KeyCanKeyTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, -1},
            {0x04, 12},
            {0x05, 18},
            {0x06, 26},
            {0x07, -1},
            {0x08, 27},
            {0x09, 28},
            {0x0C, 2},
            {0x0D, 3},
            {0x0E, 4},
            {0x0F, 29},
            {0x10, 6},
    };

    @Override
    public void onHandle(byte[] data, int addr, int vsize) {
        // Every frame needs at least two bytes, because byte addr+1 selects the frame type.
        if (data == null || !hasBytes(data, addr, vsize, 2))
            return;
        switch (data[addr + 1]) {
            case (byte) 0x82: {
                if (!hasBytes(data, addr, vsize, 7))
                    break;
                // Several door and air values are raw bit masks rather than 0/1; for example, bit
                // 0x40 set publishes 64.
                HandlerCanbus.update(13, new int[]{data[2 + addr] & 0x08});
                HandlerCanbus.update(11, new int[]{data[3 + addr] & 0x40});
                HandlerCanbus.update(65, new int[]{data[3 + addr] & 0x10});
                HandlerCanbus.update(16, new int[]{data[3 + addr] & 0x20});
                HandlerCanbus.update(20, new int[]{data[6 + addr] & 0x40});
                HandlerCanbus.update(19, new int[]{data[6 + addr] & 0x20});
                HandlerCanbus.update(18, new int[]{data[6 + addr] & 0x10});
                HandlerCanbus.update(21, new int[]{data[6 + addr] & 0x0F});
                // left/right temperature bytes may be swapped by a system property
                int temp = data[4 + addr] & 0xFF;
                // When the boolean property is set, byte 5 feeds id 27 and byte 4 feeds id 28;
                // otherwise the bytes are used the other way round.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                    temp = data[5 + addr] & 0xFF;
                if (temp == 1)
                    HandlerCanbus.update(27, new int[]{-2});
                else if (temp == 255)
                    HandlerCanbus.update(27, new int[]{-3});
                else if (temp != 0 && temp >= 116 && temp <= 144)
                    HandlerCanbus.update(27, new int[]{temp * 5 - 400});
                else
                    HandlerCanbus.update(27, new int[]{-1});
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                    temp = data[4 + addr] & 0xFF;
                else
                    temp = data[5 + addr] & 0xFF;
                if (temp == 1)
                    HandlerCanbus.update(28, new int[]{-2});
                else if (temp == 255)
                    HandlerCanbus.update(28, new int[]{-3});
                else if (temp != 0 && temp >= 116 && temp <= 144)
                    HandlerCanbus.update(28, new int[]{temp * 5 - 400});
                else
                    HandlerCanbus.update(28, new int[]{-1});
                break;
            }
            case (byte) 0xE8:
                if (!hasBytes(data, addr, vsize, 6))
                    break;
                if (DataCanbus.isAnalysisByServer()) {
                    // Any nonzero byte 5 is reported as reverse state 1. Frames are ignored unless
                    // analysis is done by the server.
                    if ((data[5 + addr] & 0xFF) != 0)
                        HandlerCanbus.ArmBackCar(1);
                    else
                        HandlerCanbus.ArmBackCar(0);
                }
                break;
            case -16: {
                // Passing vsize as the count requires the whole frame to lie inside the array
                // before it is read as text.
                if (!hasBytes(data, addr, vsize, vsize))
                    break;
                // The version text starts after the two header bytes and is decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(data, addr + 2, vsize - 2));
                break;
            }
            case (byte) 0x11: {
                if (!hasBytes(data, addr, vsize, 10))
                    break;
                // Bits 3, 4 and 5 of byte 6 feed ids 5, 3 and 4. Bits 6 and 7 feed ids 1 and 2,
                // swapped when the driver sits on the right.
                int flag = data[addr + 6];
                HandlerCanbus.update(5, new int[]{(flag >> 3) & 1});
                HandlerCanbus.update(3, new int[]{(flag >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(flag >> 5) & 1});
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(flag >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(flag >> 7) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(flag >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(flag >> 7) & 1});
                }

                if (DataCanbus.isAnalysisByServer()) {
                    byte value1 = data[addr + 4];
                    byte value2 = data[addr + 5];
                    // Byte 4 is the key code and byte 5 the pressed state. The lookup runs before
                    // the state check, so a release frame with a known code replaces the
                    // remembered index.
                    CanKey = value1 & 0xFF;
                    int i = 0;
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0)
                                TemCanKey = i;
                            break;
                        }
                    }
                    // For example, a frame with byte 4 = 0x04 and byte 5 = 1 stores index 3 and
                    // sends keyEvent(12, 0). A later frame with byte 5 = 0 sends keyEvent(12, 1)
                    // and clears the state. A code not in the table leaves i equal to the table
                    // length, so no press event is sent.
                    if ((value2 & 0xFF) != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 0xFF;
                    }
                    byte x = data[addr + 9];
                    byte y = data[addr + 8];
                    // Bytes 9 and 8 are passed as x and y with fixed arguments true and 540.
                    HandlerCanbus.HandguijNew(x, y, true, 540);
                }
                break;
            }
            case (byte) 0x41:
                if (!hasBytes(data, addr, vsize, 10))
                    break;
                if (DataCanbus.isAnalysisByServer()) {
                    //info: the byte 2~byte 9 from left to right
                    HandlerMain.radarRl(CarGetRadarDistance(data[2 + addr] & 0xff));
                    // Bytes 2 to 5 feed the rear sensors and bytes 6 to 9 the front sensors. Each
                    // raw level is converted by CarGetRadarDistance.
                    HandlerMain.radarRml(CarGetRadarDistance((data[3 + addr] & 0xff)));
                    HandlerMain.radarRmr(CarGetRadarDistance(data[3 + addr] & 0xff));
                    HandlerMain.radarRr(CarGetRadarDistance(data[5 + addr] & 0xff));
                    HandlerMain.radarFl(CarGetRadarDistance(data[6 + addr] & 0xff));
                    HandlerMain.radarFml(CarGetRadarDistance((data[7 + addr] & 0xff)));
                    HandlerMain.radarFmr(CarGetRadarDistance(data[7 + addr] & 0xff));
                    HandlerMain.radarFr(CarGetRadarDistance(data[9 + addr] & 0xff));
                }
                break;
            case 0x16:
                if (!hasBytes(data, addr, vsize, 15))
                    break;
                // Each value packs a big-endian 16-bit reading into the low half and byte 14 into
                // the top byte. For example, bytes 0x01, 0x2C with byte 14 = 1 give 0x0100012C,
                // whose low 16 bits are 300.
                HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{(data[2 + addr] & 0xFF) << 8 | (data[3 + addr] & 0xFF) | (data[14 + addr] & 0xFF) << 24});  //CUR_TRIP_FUEL_CONSUMPTION
                for (int i = 0; i < 5; i++) {
                    int[] value = new int[2];
                    value[0] = i;
                    // Trip i reads bytes 4+2i and 5+2i, so trip 4 uses bytes 12 and 13. This is
                    // why the frame must hold 15 bytes.
                    value[1] = (data[4 + 2*i + addr] & 0xFF) << 8 | (data[5 + 2*i + addr] & 0xFF) | (data[14 + addr] & 0xFF) << 24;
                    // The cache slot is replaced only when update returns true, so register
                    // replays the last pair accepted.
                    if (HandlerCanbus.update(U_TRIP_OIL_EXPEND, value, mTripoilexpend[i]))
                        mTripoilexpend[i] = value;
                }
                break;
            case 0x17:
                if (!hasBytes(data, addr, vsize, 63))
                    break;
                for (int i = 0; i < 30; i++) {
                    int[] value = new int[2];
                    value[0] = i;
                    // Thirty pairs occupy bytes 2..61, and byte 62 supplies the shared top byte,
                    // hence the 63-byte minimum.
                    value[1] = (data[2 + 2*i + addr] & 0xFF) << 8 | (data[3 + 2*i + addr] & 0xFF) | (data[62 + addr] & 0xFF) << 24;
                    if (HandlerCanbus.update(U_LAST_N_MINUTE_OIL_EXPEND, value, mMinuteoilexpend[i]))
                        mMinuteoilexpend[i] = value;
                }
                break;
            case 0x13:
                if (!hasBytes(data, addr, vsize, 14))
                    break;
                // Byte 12 supplies the top byte for current and optimal consumption, and byte 13
                // for the value sent next to id 99. Driving time and the last id 99 value are
                // plain 16-bit numbers.
                HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{(data[2 + addr] & 0xFF) << 8 | (data[3 + addr] & 0xFF) | (data[12 + addr] & 0xFF) << 24});
                HandlerCanbus.update(99, new int[]{(data[4 + addr] & 0xFF) << 8 | (data[5 + addr] & 0xFF) | (data[13 + addr] & 0xFF) << 24});
                HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{(data[6 + addr] & 0xFF) << 8 | (data[7 + addr] & 0xFF) | (data[12 + addr] & 0xFF) << 24});
                HandlerCanbus.update(U_DRIVING_TIME, new int[]{(data[8 + addr] & 0xFF) << 8 | (data[9 + addr] & 0xFF)});
                HandlerCanbus.update(99, new int[]{(data[10 + addr] & 0xFF) << 8 | (data[11 + addr] & 0xFF)});
                break;
            case 0x62: {
                if (!hasBytes(data, addr, vsize, 7))
                    break;
                // Byte 2 packs radar display (bit 7), volume (bits 4..6, 0..7), front distance
                // (bits 2..3) and rear distance (bits 0..1).
                HandlerCanbus.update(U_SHOW_RADAR, new int[]{data[2 + addr] & 0x80});  //show radar
                HandlerCanbus.update(U_RADAR_VOL, new int[]{(data[2 + addr] & 0x70) >> 4}); //radar vol
                HandlerCanbus.update(U_FRONT_RADAR_DISTANCE, new int[]{(data[2 + addr] & 0x0C) >> 2}); //front radar distance
                HandlerCanbus.update(U_REAR_RADAR_DISTANCE, new int[]{data[2 + addr] & 0x03}); //rear radar distance
                HandlerCanbus.update(U_AUTOLOCK_BY_SPEED, new int[]{data[3 + addr] & 0x40});  //autolock by speed
                // Only this flag is normalized to 0/1; the neighbouring flags publish their raw
                // mask values.
                HandlerCanbus.update(U_UNLOCK_BY_SMART_DOOR, new int[]{(data[3 + addr] & 0x20) != 0 ? 1 : 0});
                HandlerCanbus.update(U_UNLOCK_BY_DRIVERS_DOOR_OPEN, new int[]{data[3 + addr] & 0x10});
                HandlerCanbus.update(U_AUTOLOCK_BY_SHIFT_TO_P, new int[]{data[3 + addr] & 0x08}); //autolock by shift to P
                HandlerCanbus.update(U_AUTOLOCK_BY_SHIFT_FROM_P, new int[]{data[3 + addr] & 0x04});
                HandlerCanbus.update(U_AUTO_AC_ENABLED, new int[]{data[3 + addr] & 0x02});
                HandlerCanbus.update(U_VALID_VENTILATION_ENABLED, new int[]{data[3 + addr] & 0x01});
                HandlerCanbus.update(U_LOCK_UNLOCK_LAMP_FLASH, new int[]{data[4 + addr] & 0x80});
                HandlerCanbus.update(U_REMOTE_2PRESS_UNLOCK, new int[]{data[4 + addr] & 0x40});
                HandlerCanbus.update(U_SMARTLOCK_AND_ONE_KEY_BOOT, new int[]{data[4 + addr] & 0x20});
                HandlerCanbus.update(U_2TIMES_KEY_UNLOCK, new int[]{data[4 + addr] & 0x10});
                // The low three bits can reach 7 but are capped at 4; for example, 6 is published
                // as 4.
                int brightNess = data[5 + addr] & 0x07 & 0xFF;
                if(brightNess > 4)
                    brightNess = 4;
                HandlerCanbus.update(U_SENSITIVITY_OPEN_BIGLAMP, new int[]{brightNess});
                // Bits 3..4 of byte 5, shifted down, give a value from 0 to 3.
                HandlerCanbus.update(U_CLOSE_INSIDELAMP_TIME, new int[]{(data[5 + addr] & 0x18) >> 3});
                // Publishes the low two bits minus one, giving a range of -1..2.
                HandlerCanbus.update(1013, new int[]{(data[6 + addr] & 0x03) - 1});
                break;
            }
        }
    }

    /**
     * True only when addr is non-negative, the frame size covers count bytes, and addr+count stays
     * within the array. Every parsing branch calls it before reading fixed offsets.
     */
    private static boolean hasBytes(byte[] data, int addr, int vsize, int count) {
        return addr >= 0 && count >= 0 && vsize >= count && addr + count <= data.length;
    }

    /**
     * Maps a raw sensor level to a distance value: 0 gives 15, 1 gives 0, 2 gives 3, 3 gives 6 and
     * 4 gives 9. Any other level also gives 15, the same as 0.
     */
    static int CarGetRadarDistance(int y) {
        int radar = 15;
        switch (y) {
            case 0:
                radar = 15;
                break;
            case 1:
                radar = 0;
                break;
            case 2:
                radar = 3;
                break;
            case 3:
                radar = 6;
                break;
            case 4:
                radar = 9;
                break;
            default:
                radar = 15;
                break;
        }
        return radar;
    }
}
