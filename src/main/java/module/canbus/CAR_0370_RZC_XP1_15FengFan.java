/*
 * Decodes vehicle CAN frames into key events, radar distances, fuel and trip figures,
 * steering-wheel and panel buttons, vehicle speed and right-camera control, and publishes the
 * results through HandlerCanbus.update codes. register() replays the current values of those codes
 * from DataCanbus.DATA. onHandle dispatches on the frame's first byte, and several branches only
 * act when DataCanbus.isAnalysisByServer() is true. in() starts the once-a-second clock send and
 * the delayed preference saving, and under server analysis it subscribes the volume, radio and
 * playback notifications; out() removes each of these. Runnables on the 100 ms tick share
 * long-press and right-camera countdown state with onHandle, and setCameraMode clamps, sends,
 * publishes and persists the 360 camera mode.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.HandlerHelper;
import util.HandlerRemove;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0370_RZC_XP1_15FengFan extends CanbusBase {
    /**
     * Codes 98 to U_MISC_END (117) form the misc range. U_CURRENT_OIL_CONSUMPTION also equals 98,
     * and onHandle publishes the first fuel byte under U_MISC_BEGIN.
     */
    public static final int U_MISC_BEGIN = 98;
    /**
     * 98 + 11 = 109 lies between the lifetime-mileage unit (108) and trip 1 (110). Its published
     * value comes from the MAX table, not straight from the frame.
     */
    public static final int U_OIL_CONSUMPTION_COUNT = 98 + 11;//当前实时油耗补偿
    public static final int U_MISC_END = 98 + 19;
    //当前油耗
    public static final int U_CURRENT_OIL_CONSUMPTION = 98;
    //当前平均油耗
    public static final int U_CURRENT_AVERAGE_OIL_CONSUMPTION = 99;
    //历史平均油耗
    public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION = 100;
    //平均油耗
    public static final int U_AVERAGE_OIL_CONSUMPTION = 101;
    //行驶里程
    public static final int U_TRIPA = 102;
    //生命里程
    public static final int U_LIFE_MILEAGE = 103;
    //当前油耗单位
    public static final int U_CURRENT_OIL_CONSUMPTION_UNIT = 104;
    //历史平均油耗单位
    public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT = 105;
    //平均油耗单位
    public static final int U_AVERAGE_OIL_CONSUMPTION_UNIT = 106;
    //里程单位
    public static final int U_TRIPA_UNIT = 107;
    //生命里程单位
    public static final int U_LIFE_MILEAGE_UNIT = 108;

    /**
     * 数据 2
     **/
    public static final int U_TRIPA_1 = 110;
    public static final int U_AVERAGE_OIL_CONSUMPTION_1 = 111;
    public static final int U_TRIPA_2 = 112;
    public static final int U_AVERAGE_OIL_CONSUMPTION_2 = 113;
    public static final int U_TRIPA_3 = 114;
    public static final int U_AVERAGE_OIL_CONSUMPTION_3 = 115;
    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 116;
    /**
     * 117 + 1 = 118, so register() accepts update codes 0 through 117.
     */
    public static final int U_CNT_MAX = U_MISC_END + 1;
    /**
     * Preference key under which setCameraMode stores the mode. in() reads it back with 0 as the
     * default.
     */
    private final int CAMERA_MODE = 1;//360打开模式的保存键
    /**
     * Static, so it is shared by every instance. It holds the clamped 0..2 mode that was last
     * applied.
     */
    private static int mCameraMode = 0;
    /**
     * The count byte of a 0x33 frame is clamped to 0..11 and indexes this 12-entry table. For
     * example, count 3 publishes 200, count 0 publishes 600, and any count above 11 publishes
     * 1000.
     */
    private final int[] MAX = new int[]{600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Preferences are named after this class's simple name. in() adds the save tick and out()
     * removes it, and setCameraMode writes through putDelay.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * mCarDisNormal decrements this while it is positive and sends the normal display only when it
     * is zero.
     */
    int Vol_dis_cnt = 0;
    /**
     * Raw key code from the last 0x20 frame handled under server analysis.
     */
    int CanKey = 0;
    /**
     * Each row maps a CAN key code (column 0) to the code given to HandlerAnalysis.keyEvent
     * (column 1). The first matching row wins, and CAN codes 23 and 48 both map to 12. Code 10 has
     * a row but gets its own case in onHandle.
     */
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {23, 12},
            {48, 12},//沙漠
    };
    /**
     * Last seen value (0 or 1) of the right-side bit in 0xD1 frames. The camera logic runs only
     * when the bit changes, so repeated frames with the same value do nothing.
     */
    int right_light_action = 0;
    /**
     * Set to 20 when the right camera is triggered and decremented every 100 ms, giving a window
     * of about two seconds. If the bit clears while num is still positive, the close is delayed by
     * 4 s; otherwise the camera closes at once.
     */
    int num = 0;
    /**
     * Runs on the 100 ms tick while the countdown is active. It only decrements num, which keeps
     * falling past zero until the tick is removed.
     */
    private Runnable CONTROL_CAR_RIGHT = new Runnable() {
        @Override
        public void run() {
            num--;

        }
    };
    /**
     * Delayed close: sends the right-camera app to the back if it is on top, then stops the
     * countdown tick.
     */
    private Runnable mUpdateRightstate = new Runnable() {
        @Override
        public void run() {
            // The prefix check keeps this from pushing back some other app that has since come to
            // the front.
            if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                JumpPage.bringFrontToBack();
            }
            HandlerAnalysis.remove100msTick(CONTROL_CAR_RIGHT);
        }
    };
    /**
     * Row index in KeyCanKeyTable of the key being held, with 0xff meaning none. It is set on
     * press, used on release to send the matching up event, and then reset to 0xff.
     */
    int TemCanKey = 0xff;
    /**
     * Long-press timer counted in 100 ms ticks. A value of 0 means no press is in progress, and
     * only then does a press frame send a down event.
     */
    byte Longtime = 0;
    /**
     * Press sets Longtime to 1, and each tick increments it. On the tick where it reaches 6 (about
     * 500 ms later) the tick removes itself and resets Longtime to 0. A key still held at that
     * point sends another down event on its next press frame.
     */
    private Runnable CONTROL_BUTTOM_LONG = new Runnable() {

        @Override
        public void run() {

            Longtime++;
            if (Longtime > 5) {
                HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                Longtime = 0;
            }

        }
    };
    /**
     * Subscribed in in() to radio frequency and band, app id, track and play-time changes.
     */
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {

            if (Vol_dis_cnt > 0) {
                Vol_dis_cnt--;
            }
            if (Vol_dis_cnt == 0) {
                //发送正常模式

                Type1Xp1Data.CarDisNormal();
            }
        }
    };
    /**
     * Subscribed in in() to volume-source and mute-source changes.
     */
    private Runnable mCarDisVolume = new Runnable() {

        @Override
        public void run() {
            Type1Xp1Data.CarDisVolume();

        }
    };
    /**
     * Runs once a second (added in in()) and sends the local time to the MCU. The year is sent
     * minus 2000 so it fits in a byte, the month is moved from Time's 0-based value to 1-based,
     * and the hour is 0-23. The last argument is 0 for 24-hour format and 1 for 12-hour.
     */
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow(); // 取得系统时间。
            int hour = t.hour; // 0-23
            int minute = t.minute;
            int second = t.second;
            int year = t.year;
            int month = t.month;
            int date = t.monthDay;
            boolean is24h = DateFormat.is24HourFormat(App.getInstance());
            int format = is24h ? 0 : 1;
            ToolkitDev.writeMcu(227, -124, 7, (byte) (year - 2000), (byte) (month + 1), (byte) date, (byte) hour,
                    (byte) minute, (byte) second, format);

        }
    };
    /**
     * Becomes true after the first 0x7D/0x08 steering frame. From then on, 0x29 frames no longer
     * feed HandguijNew.
     */
    boolean handguijReceived = false;

    /**
     * canbus[offset] selects the frame type, and the payload is read from offset + 2. The caller
     * must supply enough bytes: a 0x33 sub-type 0x02 frame reads up to offset + 19.
     */
    @Override
    public void onHandle(byte[] canbus, int offset, int length) {
        switch (canbus[offset]) {
            case 0x20:
                int mPowerActHorn = canbus[2 + offset];
                int mPowerTypeAndroid = canbus[3 + offset];
                // Raw signed bytes are compared here, which works because 24 and 1 are positive.
                // This toggle of the canbus app runs whether or not server analysis is on: a press
                // of 24 sends the app back if it is on top, otherwise it opens it.
                if (mPowerActHorn == 24 && mPowerTypeAndroid == 1) {
                    if (JumpPage.topApp().equals("com.valdetra.canbus"))
                        JumpPage.bringFrontToBack();
                    else
                        JumpPage.canbus();
                }
                if (DataCanbus.isAnalysisByServer()) {
                    final int valActhorn = canbus[offset + 2] & 0xff;
                    final int valTypeAndroid = canbus[offset + 3] & 0xff;
                    CanKey = valActhorn;
                    int i;
                    // Linear search. When no row matches, i ends equal to the table length and
                    // TemCanKey keeps its previous value. No row has code 0, so key 0 never
                    // becomes the held row.
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0) {//无效键值
                                TemCanKey = i;
                            }
                            break;
                        }
                    }

                    switch (CanKey) {
                        case 10://录音键
                            // Key 10 acts on the press frame only. During phone states 3 to 5 it
                            // sends a down/up pair of 26; in any other phone state it sends a
                            // down/up pair of 6.
                            if (valTypeAndroid == 0x01) {
                                switch (DataBt.sPhoneState) {
                                    case 3://来电振铃
                                    case 4://电话呼出
                                    case 5://通话中
                                        HandlerAnalysis.keyEvent(26, 0);
                                        HandlerAnalysis.keyEvent(26, 1);
                                        break;
                                    default:
                                        HandlerAnalysis.keyEvent(6, 0);
                                        HandlerAnalysis.keyEvent(6, 1);
                                        break;
                                }
                            }
                            break;
                        default:
                            // A nonzero second byte takes the press path and zero takes the
                            // release path.
                            if (valTypeAndroid != 0) {
                                if (i < KeyCanKeyTable.length) {
                                    // Only the first press frame sends a down event and starts the
                                    // long-press tick. Further press frames are ignored while
                                    // Longtime is nonzero.
                                    if (Longtime == 0) {
                                        Longtime++;
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                                        HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
                                    }
                                }

                            } else {
                                // Release sends the up event for the row remembered at press and
                                // stops the tick. For example, CAN key 3 matches row 2, so press
                                // sends down 4 and release sends up 4.
                                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                                    HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                                    Longtime = 0;
                                }
                                //按键检测，只处理需要处理的按键
                                TemCanKey = 0xff;
                            }
                            break;
                    }
                }
                break;
            case 0x29:
                // The 0x29 steering frame only feeds HandguijNew until a 0x7D/0x08 frame has been
                // seen, after which the 0x7D source is used.
                if (handguijReceived == false) {
                    HandlerCanbus.HandguijNew(canbus[offset + 2], canbus[offset + 3], true, 4600);
                }
                break;
            case 0x7D:
                switch (canbus[2 + offset] & 0xFF) {
                    case 0x01:

                        // A system property chooses which 360-view call receives bit 3 and bit 4
                        // of byte 3. Property value 0 picks the first call; any other value picks
                        // the second.
                        int type = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                        switch (type) {
                            case 0:
                                Type1Xp1Data.CanbusRightAndLeft360View(canbus[3 + offset] >> 3 & 0X01, canbus[3 + offset] >> 4 & 0X01, 0);//原始右转灯,0代表右转
                                break;
                            default:
                                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(canbus[3 + offset] >> 3 & 0X01, canbus[3 + offset] >> 4 & 0X01, 0);
                                break;
                        }
                        break;
                    case 0X08://方向盘按键
                        byte mSteeringButton = canbus[offset + 3];
                        byte mSteeringEnabled = canbus[offset + 4];
                        // Byte 3 is the steering button and byte 4 its enable value; they are
                        // passed with 540 instead of the 4600 used for 0x29 frames.
                        HandlerCanbus.HandguijNew(mSteeringButton, mSteeringEnabled, true, 540);
                        handguijReceived = true;
                        break;
                    case 0X03:
                        // Bytes 3 (low) and 4 (high) form a little-endian value that integer
                        // division by 100 truncates. For example, 0x10, 0x27 gives 10000, which
                        // becomes 100. The result is published as 1031 and sent to the MCLS
                        // callbacks as code 1049 with a leading 1.
                        int mblspeed = ((canbus[offset + 3] & 0xff) | (canbus[offset + 4] & 0xff) << 8) / 100;
                        HandlerCanbus.update(1031, new int[]{mblspeed});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, mblspeed}, null, null);
                        break;
                    default:
                        break;
                }
                break;
            case (byte) 0xd1: // 右侧摄像头
                // Only acts when sCanbusId_H is 1 and the phone state is neither 4 nor 5.
                if (DataCanbus.sCanbusId_H == 1 && DataBt.sPhoneState != 4 && DataBt.sPhoneState != 5) {
                    if (DataCanbus.sCanbusId_H == 1) {
                        // The driver side picks the bit: bit 7 of byte 3 when sDriverOnRight is 0,
                        // and bit 2 otherwise. The two branches are otherwise the same.
                        if (DataCanbus.sDriverOnRight == 0) {
                            if (right_light_action != ((canbus[offset + 3] >> 7 & 0x01))) {
                                right_light_action = (canbus[offset + 3] >> 7 & 0x01);
                                // Rising edge: cancel any pending delayed close, open the camera
                                // unless it is already on top, and start the 20-tick countdown.
                                if (right_light_action == 1) {
                                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRightstate);
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        HandlerCanbus.OpenRightCamera();
                                    }
                                    num = 20;
                                    HandlerAnalysis.add100msTick(CONTROL_CAR_RIGHT);
                                } else {
                                    // Falling edge: within the countdown, the close is postponed
                                    // by 4 s. After it has run out, the camera is sent back now
                                    // and the countdown tick is stopped.
                                    if (num > 0) {
                                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRightstate);
                                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateRightstate, 4000);
                                    } else {
                                        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                            JumpPage.bringFrontToBack();
                                        }
                                        HandlerAnalysis.remove100msTick(CONTROL_CAR_RIGHT);
                                    }
                                }
                            }
                        } else {
                            if (right_light_action != ((canbus[offset + 3] >> 2 & 0x01))) {
                                right_light_action = (canbus[offset + 3] >> 2 & 0x01);
                                if (right_light_action == 1) {
                                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRightstate);
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        HandlerCanbus.OpenRightCamera();
                                    }
                                    num = 20;
                                    HandlerAnalysis.add100msTick(CONTROL_CAR_RIGHT);
                                } else {
                                    if (num > 0) {
                                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRightstate);
                                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateRightstate, 4000);
                                    } else {
                                        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                            JumpPage.bringFrontToBack();
                                        }
                                        HandlerAnalysis.remove100msTick(CONTROL_CAR_RIGHT);
                                    }
                                }
                            }
                        }

                    }
                    // Bit 6 of byte 3 toggles the right camera, but only when there is no host
                    // reverse (sHostBackcar == 0). It acts on every frame with the bit set, not
                    // just on a change.
                    int right_button_action = (canbus[offset + 3] >> 6 & 0x01);
                    if (DataMain.sHostBackcar == 0) {
                        if (right_button_action == 1) {
                            if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                HandlerCanbus.CloseRightCamera();
                            } else {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))
                                    HandlerCanbus.OpenRightCamera();
                            }
                        }
                    }
                }
                break;
            //油耗

            case (byte) 0x33:
                // Byte 2 is the 0x33 sub-type. Multi-byte fields are big-endian.
                switch (canbus[offset + 2] & 0xFF) {
                    case 0x01: {

                        HandlerCanbus.update(U_MISC_BEGIN, new int[]{canbus[offset + 3] & 0xFF});

                        // 16-bit value from bytes 4 and 5. For example, 0x01, 0x2C gives 300.
                        int oilConsume0 = ((canbus[offset + 4] & 0xFF) << 8)
                                + (canbus[offset + 5] & 0xFF);
                        HandlerCanbus.update(U_CURRENT_AVERAGE_OIL_CONSUMPTION, new int[]{oilConsume0});

                        int oilConsume1 = ((canbus[offset + 6] & 0xFF) << 8)
                                + (canbus[offset + 7] & 0xFF);
                        HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION, new int[]{oilConsume1});

                        int oilConsume2 = ((canbus[offset + 8] & 0xFF) << 8)
                                + (canbus[offset + 9] & 0xFF);
                        HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION, new int[]{oilConsume2});

                        // 24-bit distance from bytes 10 to 12. For example, 0x01, 0x00, 0x00 gives
                        // 65536.
                        int oilConsume3 = ((canbus[offset + 10] & 0xFF) << 16)
                                + ((canbus[offset + 11] & 0xFF) << 8)
                                + (canbus[offset + 12] & 0xFF);
                        HandlerCanbus.update(U_TRIPA, new int[]{oilConsume3});

                        int oilConsume4 = ((canbus[offset + 13] & 0xFF) << 8)
                                + (canbus[offset + 14] & 0xFF);
                        HandlerCanbus.update(U_LIFE_MILEAGE, new int[]{oilConsume4});

                        // Byte 15 packs the five units into bits 0-1, 2-3, 4-5, bit 6 and bit 7.
                        // For example, 0xC6 (1100 0110) decodes to 2, 1, 0, 1 and 1.
                        int unit0 = (canbus[offset + 15] & 0xFF) & 0x03;
                        int unit1 = (canbus[offset + 15] & 0xFF) >> 2 & 0x03;
                        int unit2 = (canbus[offset + 15] & 0xFF) >> 4 & 0x03;
                        int unit3 = (canbus[offset + 15] & 0xFF) >> 6 & 0x01;
                        int unit4 = (canbus[offset + 15] & 0xFF) >> 7 & 0x01;

                        HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION_UNIT, new int[]{unit0});
                        HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT, new int[]{unit1});
                        HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_UNIT, new int[]{unit2});
                        HandlerCanbus.update(U_TRIPA_UNIT, new int[]{unit3});
                        HandlerCanbus.update(U_LIFE_MILEAGE_UNIT, new int[]{unit4});

                        // After masking, cnt is in 0..255, so the clamp keeps it a valid index
                        // into MAX.
                        int cnt = canbus[offset + 16] & 0xFF;
                        if (cnt < 0) {
                            cnt = 0;
                        } else if (cnt > 11) {
                            cnt = 11;
                        }
                        HandlerCanbus.update(U_OIL_CONSUMPTION_COUNT, new int[]{MAX[cnt]});

                        break;
                    }
                    case 0x02: {
                        // Sub-type 0x02 holds three trips, each a 24-bit distance followed by a
                        // 16-bit average. The unit byte (18) and count byte (19) are decoded as in
                        // sub-type 0x01, and they overwrite the same unit and count codes.
                        HandlerCanbus.update(U_TRIPA_1,
                                new int[]{((canbus[offset + 3] & 0xFF) << 16)
                                        + ((canbus[offset + 4] & 0xFF) << 8)
                                        + (canbus[offset + 5] & 0xFF)});
                        HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_1,
                                new int[]{((canbus[offset + 6] & 0xFF) << 8)
                                        + (canbus[offset + 7] & 0xFF)});
                        HandlerCanbus.update(U_TRIPA_2,
                                new int[]{((canbus[offset + 8] & 0xFF) << 16)
                                        + ((canbus[offset + 9] & 0xFF) << 8)
                                        + (canbus[offset + 10] & 0xFF)});
                        HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_2,
                                new int[]{((canbus[offset + 11] & 0xFF) << 8)
                                        + (canbus[offset + 12] & 0xFF)});
                        HandlerCanbus.update(U_TRIPA_3,
                                new int[]{((canbus[offset + 13] & 0xFF) << 16)
                                        + ((canbus[offset + 14] & 0xFF) << 8)
                                        + (canbus[offset + 15] & 0xFF)});
                        HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_3,
                                new int[]{((canbus[offset + 16] & 0xFF) << 8)
                                        + (canbus[offset + 17] & 0xFF)});

                        int unit0 = (canbus[offset + 18] & 0xFF) & 0x03;
                        int unit1 = (canbus[offset + 18] & 0xFF) >> 2 & 0x03;
                        int unit2 = (canbus[offset + 18] & 0xFF) >> 4 & 0x03;
                        int unit3 = (canbus[offset + 18] & 0xFF) >> 6 & 0x01;
                        int unit4 = (canbus[offset + 18] & 0xFF) >> 7 & 0x01;

                        HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION_UNIT, new int[]{unit0});
                        HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT, new int[]{unit1});
                        HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_UNIT, new int[]{unit2});
                        HandlerCanbus.update(U_TRIPA_UNIT, new int[]{unit3});
                        HandlerCanbus.update(U_LIFE_MILEAGE_UNIT, new int[]{unit4});

                        int cnt = canbus[offset + 19] & 0xFF;
                        if (cnt < 0) {
                            cnt = 0;
                        } else if (cnt > 11) {
                            cnt = 11;
                        }
                        HandlerCanbus.update(U_OIL_CONSUMPTION_COUNT, new int[]{MAX[cnt]});
                        break;
                    }
                    default:
                        break;
                }
            break;
            case 0x22://左右后雷达
                if (DataCanbus.isAnalysisByServer()) {
                    // Bytes 2 to 5 are the rear sensors from left to right, each converted by
                    // CarGetRadarDistance.
                    HandlerMain.radarRl(CarGetRadarDistance(canbus[offset + 2] & 0xff));
                    HandlerMain.radarRml(CarGetRadarDistance(canbus[offset + 3] & 0xff));
                    HandlerMain.radarRmr(CarGetRadarDistance(canbus[offset + 4] & 0xff));
                    HandlerMain.radarRr(CarGetRadarDistance(canbus[offset + 5] & 0xff));
                }
                break;
            case 0x23://左右前雷达
                if (DataCanbus.isAnalysisByServer()) {
                    // Same layout as 0x22, applied to the four front sensors.
                    HandlerMain.radarFl(CarGetRadarDistance(canbus[offset + 2] & 0xff));
                    HandlerMain.radarFml(CarGetRadarDistance(canbus[offset + 3] & 0xff));
                    HandlerMain.radarFmr(CarGetRadarDistance(canbus[offset + 4] & 0xff));
                    HandlerMain.radarFr(CarGetRadarDistance(canbus[offset + 5] & 0xff));
                }
                break;
            case 0x24://按键
                // Bits 2 to 7 of byte 2 feed codes 0 to 5. For right-hand drive, bits 6 and 7 swap
                // between codes 1 and 2.
                int _Bt = canbus[offset + 2] & 0xff;
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{_Bt >> 6 & 0x01});// buttonRightUp
                    HandlerCanbus.update(2, new int[]{_Bt >> 7 & 0x01});// buttonRightDown
                } else {
                    HandlerCanbus.update(1, new int[]{_Bt >> 7 & 0x01});// rightUp
                    HandlerCanbus.update(2, new int[]{_Bt >> 6 & 0x01});// rightDown

                }
                HandlerCanbus.update(3, new int[]{_Bt >> 4 & 0x01});// buttonLeftUp
                HandlerCanbus.update(4, new int[]{_Bt >> 5 & 0x01});// buttonLeftDown

                HandlerCanbus.update(5, new int[]{_Bt >> 3 & 0x01});// buttonOnHome
                HandlerCanbus.update(0, new int[]{_Bt >> 2 & 0x01});// buttonOnOff
                break;
            default:
                break;
        }
    }


    /**
     * Maps alarm levels 1 to 4 to 0, 4, 8 and 15. Level 0 (no alarm) also gives 15, and any value
     * above 4 falls through to 0.
     */
    private int CarGetRadarDistance(int mValue) {
        int mData = 0;
        switch (mValue) {
            case 0x00:
                //无报警信号
                mData = 15;
                break;
            case 0x01:
                mData = 0;
                break;
            case 0x02:
                mData = 4;
                break;
            case 0x03:
                mData = 8;
                break;
            case 0x04:
                mData = 15;
                break;
            default:
                break;
        }
        return mData;
    }

    @Override
    public void in() {
        // Registers the canbus app and marks the door display as present.
        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus",
        };
        CANBUS_INFO.mExistDoor = 1;
        mSph.addTick();// 延时保存数据
        HandlerCanbus.addSecondTick(mSendTime);//设置时间
        // Restores the saved mode, with 0 if none is stored. setCameraMode re-sends it to the MCU
        // and republishes it as 1013.
        setCameraMode(mSph.get(CAMERA_MODE, 0));
        // The display listeners are only attached when analysis runs on this side.
        if (DataCanbus.isAnalysisByServer()) {
            EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
            EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
            EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
            EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
            EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
        }
    }

    @Override
    public void out() {
        // Undoes in(): the save tick, the clock tick and all seven notification listeners.
        mSph.removeTick();
        HandlerCanbus.removeSecondTick(mSendTime);//设置时间
        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        switch (what) {
            // Sends ints[0], truncated to a byte, to the MCU. A null or empty array sends nothing.
            case 100:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, -112, 2, 51, (byte) ints[0]);
                }
                break;
            // Passes the first value to setCameraMode, which clamps it, when intsOk accepts the
            // array. Any other command code is ignored.
            case 1005://360打开模式
                if (intsOk(ints, 1)) {
                    setCameraMode(ints[0]);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        // No query is answered; every request returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int cmd) throws RemoteException {
        // Immediately pushes the current stored value of any code from 0 to 117 to the new
        // callback. Codes outside that range get nothing.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    // status保存
    private void setCameraMode(int value) {
        // Clamps the mode to 0..2, so -1 becomes 0 and 5 becomes 2.
        if (value < 0) {
            value = 0;
        } else if (value > 2) {
            value = 2;
        }

        mCameraMode = value;
        // The value sent to the MCU for modes 0 and 1 is swapped: mode 0 sends 1, mode 1 sends 0,
        // and mode 2 sends 2.
        if (value == 0) { //普通俯视
            ToolkitDev.writeMcu(227, -58, 2, 64, 1);
        } else if (value == 1) { //车衣定视
            ToolkitDev.writeMcu(227, -58, 2, 64, 0);
        }
        if (value == 2) { //下车衣俯视
            ToolkitDev.writeMcu(227, -58, 2, 64, 2);
        }
        HandlerCanbus.update(1013, new int[]{mCameraMode});
        // Writes the mode back only when it differs from the stored one, and putDelay defers the
        // actual save.
        if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
            mSph.putDelay(CAMERA_MODE, mCameraMode);
        }
    }
}
