/*
 * Decodes CAN frames from the vehicle bus for one car model and publishes the results: body signal
 * bits, steering-wheel and panel keys, knob steps, climate state, outside temperature, parking
 * radar, right-camera state and the canbus version string. onHandle picks a decoder by the
 * frame-type byte at data[start + 1]; most values go to HandlerCanbus.update slots, which register
 * later replays from DataCanbus.DATA. in() must run before use: it sets the capability flags,
 * starts the clock-sync timer and the ACC-on listener, and restores the camera mode from
 * preferences. out() removes those same hooks. Key and knob decoding keep state between frames in
 * instance fields.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.DataApp;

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

/**************************
 * 长城H2 CAN解析
 **************************/

public class CAR_0132H_WC2_HavalH2 extends CanbusBase {
    /**
     * Upper bound (exclusive) on update codes that register will replay; codes 0..97 are accepted.
     */
    public static final int U_CNT_MAX = 98;

    /**
     * Preference store for this module, named after the class; it holds the camera mode under the
     * CAMERA_MODE key.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Preference key under which the camera mode is saved, not a mode value.
     */
    private final int CAMERA_MODE = 1;
    /**
     * Last camera mode sent to the MCU; after cmd 1005 it is in the range 1..3.
     */
    private static int mCameraMode = 0;

    /**
     * Removes exactly the preference tick, second tick and ACC-on listener that in() adds, so the
     * module can be switched out without leaving timers running.
     */
    @Override
    public void out() {
        mSph.removeTick();
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
    }

    /**
     * Row index in KeyCanKeyTable of the last pressed key, used to send the matching release; 0xFF
     * means none is held. TemCanKey covers frame 0x11 and TemCanKey2 covers frame 0x21.
     */
    int TemCanKey = 0xFF;
    int TemCanKey2 = 0xFF;
    int CanKey;
    int CanKey2;
    /**
     * Each row pairs a raw key code with the key id passed to HandlerAnalysis.keyEvent; the first
     * matching row wins. Codes below 0x80 come from frame 0x11, and codes 0x80 and above come from
     * frame 0x21, whose key byte is ORed with 0x80.
     */
    int[][] KeyCanKeyTable = {
            {0x01, 7},//R-
            {0x02, 8},//R+
            {0x03, 12},//MODE
            {0x04, 12},
            {0x05, 18},//RADIO
            {0x06, 26},//PHONE
            {0x07, -1},//VMODE
            {0x08, 3},//VDC
            {0x09, 4},//VUP
            {0x0c, 2},//VOFF
            {0x0D, 3},
            {0x0E, 4},//VUP
            {0x0F, 29},//EXIT
            {0x10, 6},
            {0x81, 0},//FAST
            {0x82, 3},//VDC
            {0x83, 4},//VUP
            {0x86, 6},
            {0x87, 21},//SEEK+-
            {0x89, 12},//LEFT-
            {0x97, 34},//1
            {0x98, 35},
            {0x99, 32},
            {0x9A, 33},
            {0xa0, 1},
            {0xa4, 54},
            {0xa8, 18},
            {0xaa, 29},
            {0xac, 2},
            {0xaf, 5},
            {0xb3, 24},//S-BTN
            {0xb4, 18},//MODE
            {0xb5, 26},//RADIO
            {0xb7, 55},//ANG-
            {0xbf, 5},//EXIT
            {0xc2, 38},//RESET
            {0xc3, 12},//LEFT
            {0xc5, 7},
            {0xc6, 8},
            {0xc7, 18},//MODE
            {0xc8, 26},//RADIO
            {0xc9, 21},//TOP
            {0xca, 55},//MUTE
            {0xcb, 1},//POWER
    };

    /**
     * data[start + 1] is the frame type and payload bytes follow it; unknown types are ignored.
     * Some cases decode only when DataCanbus.isAnalysisByServer() is true.
     */
    @Override
    public void onHandle(byte[] data, int start, int length) {
        switch (data[start + 1]) {
            case 0x12:   //0x12->精简数据帧
                byte B0, B1;
                // Bits 7..3 of byte 4 feed update slots 1..5, one bit each.
                B0 = data[start + 4];//转向灯
                // Bits 7 and 6 swap between slots 1 and 2 when the driver sits on the right, so
                // slot 1 follows the driver's side.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(B0 >> 7) & 0x01});
                    HandlerCanbus.update(2, new int[]{(B0 >> 6) & 0x01});
                } else {
                    HandlerCanbus.update(1, new int[]{(B0 >> 6) & 0x01});
                    HandlerCanbus.update(2, new int[]{(B0 >> 7) & 0x01});
                }
                HandlerCanbus.update(3, new int[]{(B0 >> 5) & 0x01});
                HandlerCanbus.update(4, new int[]{(B0 >> 4) & 0x01});
                HandlerCanbus.update(5, new int[]{(B0 >> 3) & 0x01});

                break;
            case 0x11:
                //方向盘按键
                if (DataCanbus.isAnalysisByServer()) {
                    // Byte 4 holds the key code and byte 5 the press state; any nonzero state
                    // counts as pressed.
                    B0 = data[start + 4];
                    B1 = data[start + 5];
                    CanKey = (B0 & 0xFF);
                    int i = 0;
                    // If no row matches, i ends equal to the table length, so the press is dropped
                    // and TemCanKey keeps its old value.
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0x00) {
                                TemCanKey = i;
                            }
                            break;
                        }
                    }
                    // A press sends keyEvent(id, 0) and remembers the row; a release sends
                    // keyEvent(id, 1) for the remembered row. A release therefore still works when
                    // it carries no key code. If a second key is pressed before release, only the
                    // later one gets the release event.
                    if ((B1 & 0xFF) != 0x00) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        // TemCanKey is never a valid index at 0xFF, because the table has 44 rows,
                        // so this check just skips a release with no earlier press.
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 0xFF;
                    }

                    //--方向盘假按键
                    HandlerCanbus.HandguijNew(data[start + 9], data[start + 8], true, 0x21C);
                }
                break;
            case 0x21:
                if (DataCanbus.isAnalysisByServer()) {
                    B1 = data[start + 3];
                    // Setting bit 7 keeps this frame's codes apart from those of frame 0x11. For
                    // example, raw 0x03 becomes 0x83, which maps to key id 4.
                    CanKey2 = 0x80 | (data[start + 2] & 0xFF);
                    int i;
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey2 == KeyCanKeyTable[i][0]) {
                            if (CanKey2 != 0x00) {
                                TemCanKey2 = i;
                            }
                            break;
                        }
                    }
                    if ((B1 & 0xFF) != 0x00) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if (TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 0xFF) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
                        }
                        TemCanKey2 = 0xFF;
                    }
                }
                break;
            case 0x22:
                // 方向盘拨片
                if (DataCanbus.isAnalysisByServer()) {
                    // Byte 3 is a knob position; each step away from the last position yields one
                    // press of key 7 (position rising) or key 8 (position falling), then a single
                    // release. From turnvalue 3 to B1 5, that is two keyEvent(7, 0) followed by
                    // keyEvent(7, 1). The bytes compare as signed values.
                    B0 = data[start + 2];
                    B1 = data[start + 3];
                    switch (B0) {
                        case 0x01:
                            if (B1 != turnvalue) {
                                if (B1 > turnvalue) {
                                    for (int n = 0; n < (B1 - turnvalue); n++) {
                                        HandlerAnalysis.keyEvent(7, 0);
                                    }
                                    HandlerAnalysis.keyEvent(7, 1);
                                } else if (B1 < turnvalue) {
                                    for (int n = 0; n < (turnvalue - B1); n++) {
                                        HandlerAnalysis.keyEvent(8, 0);
                                    }

                                    HandlerAnalysis.keyEvent(8, 1);
                                }
                                // The position is stored only when it changes; the ACC-on runnable
                                // resets it to 0.
                                turnvalue = B1;
                            }

                            break;
                    }
                }

                break;
            case 0x31:
                int valut;
                B0 = data[start + 2];
                // Byte 2 bits map to slots: bit 6 to 10, bit 2 to 14, and either of bits 0 and 1
                // to 11. Byte 3 bit 4 goes inverted to slot 12, bit 3 to slot 13. Byte 4 bits 5
                // and 4 go to slots 16 and 65.
                valut = (B0 & 0x40) == 0 ? 0 : 1;
                HandlerCanbus.update(10, new int[]{valut});
                HandlerCanbus.update(14, new int[]{(B0 >> 2) & 0x01});
                HandlerCanbus.update(11, new int[]{(B0 & 0x03) == 0 ? 0 : 1});
                B1 = data[start + 3];
                HandlerCanbus.update(12, new int[]{(B1 & 0x10) == 0 ? 1 : 0});
                HandlerCanbus.update(13, new int[]{(B1 >> 3) & 0x01});
                int B2;
                B2 = data[start + 4];
                HandlerCanbus.update(16, new int[]{(B2 >> 5) & 0x01});
                HandlerCanbus.update(65, new int[]{(B2 >> 4) & 0x01});
                //B3:出风模式，B4:风速
                int B3, B4;
                int foot, body, frontWindow;
                B3 = data[start + 6];

                foot = 0;
                body = 0;
                frontWindow = 0;
                // The mode byte maps to three on/off outputs (windscreen, body, foot); 0x0A sets
                // all three, and any value not listed clears all three.
                switch (B3) {
                    case 0x02:
                        frontWindow = 1;
                        break;
                    case 0x03:
                        foot = 1;
                        break;
                    case 0x04:
                        foot = 1;
                        frontWindow = 1;
                        break;
                    case 0x05:
                        foot = 1;
                        body = 1;
                        break;
                    case 0x06:
                        body = 1;
                        break;
                    case 0x07:
                        body = 1;
                        frontWindow = 1;
                        break;
                    case 0x0A:
                        foot = 1;
                        body = 1;
                        frontWindow = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[]{frontWindow});
                HandlerCanbus.update(19, new int[]{body});
                HandlerCanbus.update(20, new int[]{foot});

                B4 = data[start + 7];
                int windslevel;
                windslevel = B4 & 0xFF;
                // The fan level is capped at 8, so any raw value 9..255 is reported as 8.
                if (windslevel > 8) {
                    windslevel = 8;
                }
                HandlerCanbus.update(21, new int[]{windslevel});
                //lhd
                int leftTemp = data[start + 8];
                // The temperature bytes are sign-extended, so 0xFF arrives as -1 and matches the
                // (byte) 0xFF case below.
                int rightTemp = data[start + 9];
                // With this system property set, bytes 8 and 9 swap sides.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[start + 9];
                    rightTemp = data[start + 8];
                }

                // Raw 0xFF is reported as 0xfffffffd (-3) and raw 0x00 as 0xfffffffe (-2); any
                // other value is passed through unsigned, for example 0x20 as 32.
                switch (leftTemp) {
                    case (byte) 0xFF:
                        HandlerCanbus.update(27, new int[]{0xfffffffd});
                        break;
                    case 0x00:
                        HandlerCanbus.update(27, new int[]{0xfffffffe});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{leftTemp & 0xFF});
                        break;
                }
                //rhd
                switch (rightTemp) {
                    case (byte) 0xFF:
                        HandlerCanbus.update(28, new int[]{0xfffffffd});
                        break;
                    case 0x00:
                        HandlerCanbus.update(28, new int[]{0xfffffffe});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{rightTemp & 0xFF});
                        break;
                }

                // The outside temperature comes from byte 13 and goes through CarTemperature only
                // when the server does the analysis.
                if (DataCanbus.isAnalysisByServer()) {
                    int outTemp = data[start + 13] & 0xFF;
                    CarTemperature(outTemp);
                }
                break;
            case 0x41:
                // Rear sensors use bytes 2..5 and front sensors bytes 6..9. Corner sensors use the
                // 3-level scale, front middles the 5-level scale and rear middles the 7-level
                // scale.
                HandlerMain.radarRl(CarGetRadarDistance3(data[start + 2] & 0xFF));
                HandlerMain.radarRml(CarGetRadarDistance7(data[start + 3] & 0xFF));
                HandlerMain.radarRmr(CarGetRadarDistance7(data[start + 4] & 0xFF));
                HandlerMain.radarRr(CarGetRadarDistance3(data[start + 5] & 0xFF));

                HandlerMain.radarFl(CarGetRadarDistance3(data[start + 6] & 0xFF));
                HandlerMain.radarFml(CarGetRadarDistance5(data[start + 7] & 0xFF));
                HandlerMain.radarFmr(CarGetRadarDistance5(data[start + 8] & 0xFF));
                HandlerMain.radarFr(CarGetRadarDistance3(data[start + 9] & 0xFF));

                // Only the four front bytes decide whether the radar view is hidden or shown; the
                // rear bytes do not count here.
                if (data[start + 6] == 0 && data[start + 7] == 0 && data[start + 8] == 0 && data[start + 9] == 0) {
                    HandlerMain.radar(0);
                } else {
                    // The radar is shown only while the host is not in reverse, and it also
                    // schedules a radar tick in HandlerAnalysis with radarnum set to 4.
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }

                break;
            case (byte) 0xE8:
                // 右视摄像头
                if (DataCanbus.sCanbusId_H != 3) {
                    // Byte 3 minus 1, clamped to 0..2, goes to slot 1013. For example, raw 0 gives
                    // 0 and raw 5 gives 2.
                    int mode = (data[start + 3] & 0xFF) - 1;
                    if (mode < 0) {
                        mode = 0;
                    } else if (mode > 2) {
                        mode = 2;
                    }
                    HandlerCanbus.update(1013, new int[]{mode});
                    // A nonzero byte 2 opens the right camera unless its app is already on top;
                    // zero closes it only if it is on top, so repeated frames do not reopen or
                    // reclose it.
                    int rightState = data[start + 2] & 0xFF;
                    if (rightState != 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.OpenRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        HandlerCanbus.CloseRightCamera();
                    }
                }
                break;
            case (byte) 0xF0:
                // The version text is every byte after the type bytes, decoded with the platform
                // default charset.
                String str = new String(data, start + 2, length - 2);
                HandlerCanbus.canbusVer(str);
                break;
        }
    }

    //车外温度
    public static void CarTemperature(int data) {
        // Every raw value except 0xFF works out to 600 + 5 × raw, in both branches. For example,
        // raw 45 gives 1000 - 17·10 - 5 = 825, and raw 81 gives 1005. Raw 0xFF leaves temperature
        // at 0.
        int temperature = 0;
        if ((data & 0xff) == 0xff) {
        } else {
            int temp1 = (data & 0xff);
            int retemp1 = temp1 / 2;
            int retemp2 = temp1 % 2;
            if ((temp1) < 40) {
                if (retemp2 > 0) {
                    temperature = 1000 - ((40 - retemp1) - 1) * 10 - retemp2 * 5;
                } else {
                    temperature = 1000 - (40 - retemp1) * 10 - retemp2 * 5;
                }
            } else {
                temperature = 1000 + (retemp1 - 40) * 10 + retemp2 * 5;
            }
        }
        // Values of 600 or less are never published; that drops raw 0 and the 0xFF case.
        if (temperature > 600)
            HandlerMain.tempOut(temperature);
    }

    /**
     * Combines two bytes into a 16-bit value, takes its magnitude through 65535 - value when bit
     * 15 is set, and divides it by 10. The result is scaled and centred on 35 (range 0..70) or 20
     * (range 0..40), depending on DataCanbus.mTrackType. Example: bytes 0x01, 0xF4 give 500, then
     * 50, then 50/15 = 3, so 35 + 3 = 38 with track type 1.
     */
    public static int CarBackTrackHandle(int data0, int data1) {
        int temp = data0 & 0xff;
        temp = temp << 8;
        temp = (temp | (data1 & 0xff)) & 0xffff;
        if ((data0 & 0x80) != 0) {
            temp = 65535 - temp;
        }
        temp = temp / 10;

        if (DataCanbus.mTrackType == 1) {
            temp = temp / 15;
            if (temp > 35) {
                temp = 35;
            }
            if ((data0 & 0x80) != 0) {
                temp = 35 - temp;
            } else {
                temp = 35 + temp;
            }
        } else {
            temp = temp / 26;
            if (temp > 20) {
                temp = 20;
            }
            if ((data0 & 0x80) != 0) {
                temp = 20 - temp;
            } else {
                temp = 20 + temp;
            }
        }
        return temp;
    }

    /**
     * Maps the levels 1..3 to distances 0, 4 and 8; any other value, including 0, gives 15.
     */
    static int CarGetRadarDistance3(int data) {
        int temp;
        switch (data) {
            case 1:
                temp = 0;
                break;
            case 2:
                temp = 4;
                break;
            case 3:
                temp = 8;
                break;
            default:
                temp = 15;
                break;
        }
        return temp;
    }

    /**
     * Maps the levels 1..5 to 0, 2, 4, 6 and 8; anything else gives 15.
     */
    static int CarGetRadarDistance5(int data) {
        int temp = 0;
        switch (data) {
            case 1:
                temp = 0;
                break;
            case 2:
                temp = 2;
                break;
            case 3:
                temp = 4;
                break;
            case 4:
                temp = 6;
                break;
            case 5:
                temp = 8;
                break;
            default:
                temp = 15;
                break;
        }
        return temp;
    }

    /**
     * Maps the levels 1..7 to 0, 2, 3, 4, 6, 7 and 9; anything else gives 15.
     */
    static int CarGetRadarDistance7(int data) {
        int temp = 0;
        switch (data) {
            case 1:
                temp = 0;
                break;
            case 2:
                temp = 2;
                break;
            case 3:
                temp = 3;
                break;
            case 4:
                temp = 4;
                break;
            case 5:
                temp = 6;
                break;
            case 6:
                temp = 7;
                break;
            case 7:
                temp = 9;
                break;
            default:
                temp = 15;
                break;
        }
        return temp;
    }

    @Override
    public void in() {
        // Advertises the canbus app plus which features this car has: air conditioning and outside
        // temperature yes, doors and rotation no.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;

        mSph.addTick();
        HandlerCanbus.addSecondTick(mSendTime);
        // Resends the stored camera mode, 0 if none was saved, so the MCU state is restored each
        // time the module comes in.
        setCameraMode(mSph.get(CAMERA_MODE, 0));
        EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
    }

    @Override
    public void cmd(int cmdCode, final int[] ints, final float[] flts,
                    final String[] strs) throws RemoteException {
        switch (cmdCode) {
            // Command 1005 takes a mode 0..2 in ints[0], clamps it, and shifts it to 1..3 before
            // sending. For example, 5 becomes 2, then 3. The caller's array is changed in place.
            case 1005:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    ints[0]++;
                    setCameraMode(ints[0]);
                }
                break;
        }
    }

    /**
     * No get codes are served; every request returns null.
     */
    @Override
    public ModuleObject get(int getCode, final int[] ints, final float[] flts,
                            final String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
            throws RemoteException {
        // Sends the callback the current value of one slot right away; codes outside
        // 0..U_CNT_MAX-1 are ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    /**
     * On ACC on, the knob baselines reset to 0, so the first knob frame afterwards is measured
     * from 0.
     */
    private Runnable mAccOnOffInit = new Runnable() {
        @Override
        public void run() {
            turnvalue = 0;
            turnvalue2 = 0;
        }
    };
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            // Runs on each tick registered through addSecondTick and sends the local hour, minute
            // and second to the MCU.
            Time time = new Time(Time.getCurrentTimezone());//通过Android提供的Time类得到对象time
            time.setToNow();    //从系统当中获取时间
            ToolkitDev.writeMcu(0xE3, 0x03, (byte) 0xB5, (byte) time.hour, (byte) time.minute, (byte) time.second);
        }
    };

    /**
     * Always sends the mode to the MCU, but writes preferences only when the value differs from
     * the stored one.
     */
    private void setCameraMode(int value) {
        mCameraMode = value;
        ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0xF2, 0x0A, (byte) mCameraMode);

        if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
            mSph.putDelay(CAMERA_MODE, mCameraMode);
        }
    }

    /**
     * Last knob position seen in frame 0x22; turnvalue2 is only reset and never read in this
     * class.
     */
    int turnvalue = 0;
    int turnvalue2 = 0;
}
