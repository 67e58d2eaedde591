/*
 * Decodes CAN frames for one vehicle and turns client commands into MCU writes. onHandle switches
 * on the frame's first byte. Key frames become key events through KeyCanKeyTable. Radar,
 * outside-temperature, trip and door bytes are split into values for HandlerMain and
 * HandlerCanbus. One frame carries a text field plus a control byte that can start a burst of
 * request writes. An ACC-on notification starts a one-second tick that resends the ACC state to
 * the MCU a few times. out() detaches both the notification and the tick. register replays a
 * stored value for one code to a new callback.
 */
package module.canbus;

import android.os.RemoteException;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0278_XP1_BiaoZhi301 extends CanbusBase {
    /**
     * Update codes passed to HandlerCanbus.update and used as indexes into DataCanbus.DATA;
     * register only accepts codes below U_CNT_MAX (166).
     */
    public static final int U_AIR_BY_AUTO_KEY = 139;
    public static final int U_AUTOLOCK_BY_SHIFT_FROM_P = 118;
    public static final int U_AUTOLOCK_BY_SHIFT_TO_P = 119;
    public static final int U_AUTOLOCK_BY_SPEED = 110;
    public static final int U_AUTO_AC_ENABLED = 109;
    public static final int U_AVERAGE_SPEED = 99;
    public static final int U_BATTERY_VOLTAGE = 147;
    public static final int U_CARINF_BEGIN = 97;
    public static final int U_CAR_INFO_BTN_ENTER = 154;
    public static final int U_CLOSE_BIGLAMP_TIME = 129;
    public static final int U_CLOSE_INSIDELAMP_TIME = 127;
    public static final int U_CNT_MAX = 166;
    public static final int U_CUR_OIL_EXPEND = 102;
    public static final int U_CUR_TRIP_OIL_EXPEND = 101;
    public static final int U_DAYTIME_RUNING_LIGHTS_ON = 112;
    public static final int U_DISPLAY_ENABLE_0 = 155;
    public static final int U_DISPLAY_ENABLE_1 = 156;
    public static final int U_DISPLAY_ENABLE_2 = 157;
    public static final int U_DISPLAY_ENABLE_3 = 158;
    public static final int U_DISPLAY_ENABLE_4 = 159;
    public static final int U_DISPLAY_ENABLE_5 = 160;
    public static final int U_DISPLAY_ENABLE_6 = 161;
    public static final int U_DISPLAY_ENABLE_7 = 162;
    public static final int U_DISPLAY_ENABLE_8 = 163;
    public static final int U_DRIVING_MILEAGE = 103;
    public static final int U_DRIVING_TIME = 100;
    public static final int U_ENGINE_SPEED = 148;
    public static final int U_ESC_SYSTEM = 151;
    public static final int U_EXIST_TPMS = 137;
    public static final int U_FEEDBACK_LAMP_ENABLED = 106;
    public static final int U_IDCARNUM = 165;
    public static final int U_IN_OUT_AIR_BY_AUTO_KEY = 140;
    public static final int U_JUMP_ALAMINFO = 116;
    public static final int U_JUMP_CARINFO = 115;
    public static final int U_LAST_OIL = 146;
    public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE = 107;
    public static final int U_MUTIL_AVERAGE_CONSUMPTION = 121;
    public static final int U_MUTIL_AVERAGE_SPEED = 98;
    public static final int U_MUTIL_CONVENIENCE_CONSUMER = 122;
    public static final int U_MUTIL_CURRENT_CONSUMPTION = 120;
    public static final int U_MUTIL_DISTANCE_TRAVELLED = 125;
    public static final int U_MUTIL_ECO_TIPS = 123;
    public static final int U_MUTIL_TRAVELLING_TIME = 124;
    public static final int U_OIL_MARK_MAX = 153;
    public static final int U_OPTIMAL_OIL_EXPEND = 104;
    public static final int U_PARK_BESIDE_ROAD = 149;
    public static final int U_PARK_IN_CARPORT = 150;
    public static final int U_PRESSURE_BACKUP = 136;
    public static final int U_PRESSURE_FL = 132;
    public static final int U_PRESSURE_FR = 133;
    public static final int U_PRESSURE_RL = 134;
    public static final int U_PRESSURE_RR = 135;
    public static final int U_RADAR_MUTE = 117;
    public static final int U_REMOTE_2PRESS_UNLOCK = 113;
    public static final int U_SENSITIVITY_OPEN_BIGLAMP = 128;
    public static final int U_SHOW_TIRE_BACKUP = 138;
    public static final int U_SMARTLOCK_AND_ONE_KEY_BOOT = 126;
    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 105;
    public static final int U_TIRE_SHOW_STATE = 164;
    public static final int U_TPMS_STATE = 114;
    public static final int U_UNIT_CONSUMPTION = 131;
    public static final int U_UNIT_PRESSURE = 152;
    public static final int U_UNIT_TEMPERATURE = 130;
    public static final int U_UNLOCK_BY_SMART_DOOR = 111;
    public static final int U_VALID_VENTILATION_ENABLED = 108;
    public static final int U_WARNNING_CLEANNING_FLUID = 144;
    public static final int U_WARNNING_HANDLE_BRAKE = 145;
    public static final int U_WARNNING_LIFE_BELT = 143;
    public static final int U_WARNNING_LOW_BATTERY = 142;
    public static final int U_WARNNING_LOW_OIL = 141;
    /**
     * Static count from the last frame 58 that started a request burst, with -1 meaning none.
     * Every frame carrying control value 252 resets it to -1 after its burst, and value 253 from a
     * frame or from cmd 48 also clears it.
     */
    public static int mSum = -1;
    /**
     * Index into KeyCanKeyTable of the last pressed key, with 255 meaning none. A release frame
     * sends its event for this remembered key, not for the code in the release frame itself.
     */
    int TemCanKey = 255;
    private String mCarId;
    int CanKey = 0;
    /**
     * Each row pairs a raw key code from the frame (column 0) with the code passed to
     * HandlerAnalysis.keyEvent (column 1). The lookup is linear and the first match wins. Several
     * raw codes share a target; for example 19, 23, 151 and 156 all map to 3.
     */
    int[][] KeyCanKeyTable = {new int[]{7, 29}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{10, 26}, new int[]{23, 3}, new int[]{24, 4}, new int[]{129, 7}, new int[]{130, 8}, new int[]{80, 18}, new int[]{33, 5}, new int[]{34, 11}, new int[]{35, 18}, new int[]{8, 6}, new int[]{48, 18}, new int[]{2, 9}, new int[]{145, 40}, new int[]{146, 41}, new int[]{147, 42}, new int[]{148, 43}, new int[]{149, 44}, new int[]{150, 45}, new int[]{151, 3}, new int[]{152, 4}, new int[]{153, 21}, new int[]{154, 14}, new int[]{155, 5}, new int[]{156, 3}, new int[]{157, 4}, new int[]{158, 55}, new int[]{159, 1}, new int[]{160, 2}, new int[]{161, 54}, new int[]{162, 29}, new int[]{163, 6}, new int[]{164, 12}};
    /**
     * Countdown shared by both runnables. Starting from 5, each tick decrements it and writes
     * while it stays above 0, so the tick writes at 4, 3, 2 and 1; the run that reaches 0 removes
     * the tick.
     */
    int Recvflag = 0;
    /**
     * Registered for ACC-on in in(); it starts the one-second tick and arms the countdown.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            HandlerAnalysis.add1STick(CAR_0278_XP1_BiaoZhi301.this.CONTROL_CAR_ACCON);
            CAR_0278_XP1_BiaoZhi301.this.Recvflag = 5;
        }
    };
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The decrement comes before the test, so the counter itself decides when the resend
            // cycle ends.
            CAR_0278_XP1_BiaoZhi301.this.Recvflag--;
            if (CAR_0278_XP1_BiaoZhi301.this.Recvflag > 0) {
                // Sends the current ACC state each tick, and while ACC is on also sends a second
                // frame.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, -112, 4, -1, 0, 0, 0);
                    return;
                }
                return;
            }
            // Resets to 5 after stopping, so the next ACC-on gets a full cycle again.
            HandlerAnalysis.remove1STick(CAR_0278_XP1_BiaoZhi301.this.CONTROL_CAR_ACCON);
            CAR_0278_XP1_BiaoZhi301.this.Recvflag = 5;
        }
    };

    @Override // module.canbus.CanbusBase
    public void onHandle(byte[] data, int start, int len) {
        // Dispatches on the frame type byte at start; the payload values read below begin at start
        // + 2.
        switch (data[start]) {
            case 32:
                int what = data[start + 2] & 255;
                int value = data[start + 3] & 255;
                // Code 32 with value 1 raises U_CAR_INFO_BTN_ENTER even when analysis by server is
                // off.
                if (what == 32 && value == 1) {
                    HandlerCanbus.update(U_CAR_INFO_BTN_ENTER, new int[]{value});
                }
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                byte B0 = data[start + 2];
                byte B1 = data[start + 3];
                this.CanKey = B0 & 255;
                // Linear search; if no row matches, i ends equal to the table length.
                int i = 0;
                while (true) {
                    if (i >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
                // A state of 1 is a press and emits state 0 for the matched key; unknown codes
                // emit nothing and leave TemCanKey as it was. A state of 0 is a release and emits
                // state 1 for TemCanKey, then clears it so a second release emits nothing. For
                // example, [32,x,17,1] gives keyEvent(2,0) and then [32,x,17,0] gives
                // keyEvent(2,1).
                if ((B1 & 255) == 1) {
                    if (i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        return;
                    }
                    return;
                } else if ((B1 & 255) == 0) {
                    if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    }
                    this.TemCanKey = 255;
                    return;
                } else {
                    return;
                }
            case 41:
                HandlerCanbus.HandguijNew(data[start + 2], data[start + 3], false, 5450);
                return;
            case 50:
                if (DataCanbus.isAnalysisByServer()) {
                    // Bytes 3 to 8 feed rear left, rear middle, rear right, front left, front
                    // middle and front right. Byte 4 drives both rear middle sensors and byte 7
                    // both front middle ones, each value doubled by CarGetRadarDistance.
                    HandlerMain.radarRl(CarGetRadarDistance(data[start + 3] & 255));
                    HandlerMain.radarRml(CarGetRadarDistance(data[start + 4] & 255));
                    HandlerMain.radarRmr(CarGetRadarDistance(data[start + 4] & 255));
                    HandlerMain.radarRr(CarGetRadarDistance(data[start + 5] & 255));
                    HandlerMain.radarFl(CarGetRadarDistance(data[start + 6] & 255));
                    HandlerMain.radarFml(CarGetRadarDistance(data[start + 7] & 255));
                    HandlerMain.radarFmr(CarGetRadarDistance(data[start + 7] & 255));
                    HandlerMain.radarFr(CarGetRadarDistance(data[start + 8] & 255));
                    return;
                }
                return;
            case 51:
                // Each value is 16 bits with the high byte first; for example, bytes 0x01 and 0x2C
                // give 300.
                HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{((data[start + 2] & 255) << 8) | (data[start + 3] & 255)});
                HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{((data[start + 4] & 255) << 8) | (data[start + 5] & 255)});
                return;
            case 52:
                HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{((data[start + 2] & 255) << 8) | (data[start + 3] & 255)});
                HandlerCanbus.update(U_AVERAGE_SPEED, new int[]{((data[start + 4] & 255) << 8) | (data[start + 5] & 255)});
                HandlerCanbus.update(U_DRIVING_TIME, new int[]{((data[start + 6] & 255) << 8) | (data[start + 7] & 255)});
                return;
            case 53:
                HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{((data[start + 2] & 255) << 8) | (data[start + 3] & 255)});
                // Codes 105 and 106 are given as literals, with the same high-byte-first decoding.
                HandlerCanbus.update(105, new int[]{((data[start + 4] & 255) << 8) | (data[start + 5] & 255)});
                HandlerCanbus.update(106, new int[]{((data[start + 6] & 255) << 8) | (data[start + 7] & 255)});
                return;
            case 54:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                // Bit 7 is the sign; temperature is sent in tenths around an offset of 1000
                if ((data[start + 2] & 128) != 0) {
                    // For example, byte 0x85 gives 1000 - 5*10 = 950, while 0x05 gives 1050.
                    HandlerMain.tempOut(1000 - ((data[start + 2] & 127) * 10));
                    return;
                } else {
                    HandlerMain.tempOut((data[start + 2] & 127) * 10 + 1000);
                    return;
                }
            case 56:
                byte data3 = data[start + 3];
                byte data4 = data[start + 4];
                // The driver-side setting swaps which of bits 7 and 6 of byte 2 feeds codes 1 and
                // 2. Bits 5 to 2 feed codes 3, 4, 5 and 0 in that order.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(data[start + 2] >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(data[start + 2] >> 6) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(data[start + 2] >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(data[start + 2] >> 7) & 1});
                }
                HandlerCanbus.update(3, new int[]{(data[start + 2] >> 5) & 1});
                HandlerCanbus.update(4, new int[]{(data[start + 2] >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(data[start + 2] >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(data[start + 2] >> 2) & 1});
                // Masking with 1 after the shift keeps only the wanted bit even though the bytes
                // are signed.
                HandlerCanbus.update(107, new int[]{(data3 >> 7) & 1});
                HandlerCanbus.update(108, new int[]{(data4 >> 4) & 1});
                return;
            case 58:
                // Byte 3 is both published as code 114 and read as a control value: 253 clears
                // mSum and 252 starts the request burst.
                HandlerCanbus.update(114, new int[]{data[start + 3] & 255});
                int carReset = data[start + 3] & 255;
                if (carReset == 253) {
                    mSum = -1;
                }
                int carSum = data[start + 2] & 255;
                HandlerCanbus.update(140, new int[]{data[start + 2] & 255});
                // Because mSum is always -1 here, a 252 frame sends one request per index 0 to
                // count-1 from byte 2, 100 ms apart, on the calling thread. The last byte is 0 for
                // a CN/TW locale and 1 otherwise. A count of 3 sends j = 0, 1, 2 and blocks for
                // about 300 ms. An interrupted sleep is swallowed and the loop goes on.
                if (carReset == 252) {
                    if (mSum != carSum) {
                        mSum = carSum;
                        if (mSum > 0) {
                            for (int j = 0; j < mSum; j++) {
                                if (isZh()) {
                                    try {
                                        ToolkitDev.writeMcu(227, -121, 2, (byte) j, 0);
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                } else {
                                    try {
                                        ToolkitDev.writeMcu(227, -121, 2, (byte) j, 1);
                                        Thread.sleep(100);
                                    } catch (InterruptedException e2) {
                                    }
                                }
                            }
                        }
                    }
                    mSum = -1;
                }
                // Decodes the text from byte 4 onward with the Windows-936 charset; if that
                // charset is unavailable the result stays empty. The update receives both the new
                // string and the previous one, and the new one is then kept for the next frame.
                String result = "";
                try {
                    result = new String(data, start + 4, len - 4, "Windows-936");
                } catch (UnsupportedEncodingException e3) {
                    e3.printStackTrace();
                }
                HandlerCanbus.update(U_IDCARNUM, result, this.mCarId);
                this.mCarId = result;
                return;
            default:
                return;
        }
    }

    private int CarGetRadarDistance(int value) {
        // Doubles the raw byte; for example, 10 becomes 20.
        return value * 2;
    }

    private boolean isZh() {
        // True only for the CN or TW country code, which selects 0 rather than 1 as the language
        // byte in request writes.
        return App.getInstance().getResources().getConfiguration().locale.getCountry().equals("CN") || App.getInstance().getResources().getConfiguration().locale.getCountry().equals("TW");
    }

    @Override // module.canbus.CanbusBase
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        // Declares doors and outside temperature as present, and air, air control and rotation as
        // absent.
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistRotating = 0;
        EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
    }

    @Override // module.canbus.CanbusBase
    public void out() {
        // Removing the tick as well as the notification stops any resend cycle in progress.
        EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
        HandlerAnalysis.remove1STick(this.CONTROL_CAR_ACCON);
    }

    @Override // module.canbus.CanbusBase
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            case 1:
                // Commands 1 and 13 normalise any nonzero value to 1 inside the caller's array,
                // then send carSet order 1 or 16.
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    carSet(1, ints[0]);
                    return;
                }
                return;
            case 13:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    carSet(16, ints[0]);
                    return;
                }
                return;
            case 24:
                if (ints != null && ints.length > 0) {
                    int value = 0;
                    // Values 2 and 3 map to 65 and 34, and any other value to 0, in the fourth
                    // payload byte. Command 49 writes its raw value in that same position.
                    if (ints[0] != 1) {
                        if (ints[0] == 2) {
                            value = 65;
                        } else if (ints[0] == 3) {
                            value = 34;
                        }
                    }
                    ToolkitDev.writeMcu(227, -126, 6, 0, 0, 0, (byte) value, 0, 0);
                    return;
                }
                return;
            case 48:
                if (ints != null && ints.length > 0) {
                    // 253 clears mSum just as the matching frame does, then the value is sent with
                    // the locale byte.
                    if (ints[0] == 253) {
                        mSum = -1;
                    }
                    if (isZh()) {
                        ToolkitDev.writeMcu(227, -121, 2, (byte) ints[0], 0);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -121, 2, (byte) ints[0], 1);
                        return;
                    }
                } else {
                    return;
                }
            case 49:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, -126, 6, 0, 0, 0, (byte) ints[0], 0, 0);
                    return;
                }
                return;
            case 53:
                if (ints != null && ints.length > 0) {
                    // Uses the same command as the second ACC-on frame, but with the caller's
                    // value in the first payload byte.
                    ToolkitDev.writeMcu(227, -112, 4, (byte) ints[0], 0, 0, 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void carSet(int order, int value) {
        // Both arguments are narrowed to bytes, so only their low 8 bits are sent.
        ToolkitDev.writeMcu(227, -128, 2, (byte) order, (byte) value);
    }

    @Override // module.canbus.CanbusBase
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override // module.canbus.CanbusBase
    public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
        // Only codes 0 to 165 are answered, each with its stored int from DataCanbus.DATA.
        if (updateCode >= 0 && updateCode < 166) {
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
