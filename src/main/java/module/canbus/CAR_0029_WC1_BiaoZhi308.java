/*
 * Decodes CAN-bus frames for one vehicle model and sends replies to the MCU. onHandle dispatches
 * on the command byte at buf[id+1] and pushes radar distances, steering-wheel keys, status bits,
 * trip figures, outside temperature and tyre state into HandlerMain, HandlerAnalysis and
 * HandlerCanbus. Radar, key and temperature decoding runs only when
 * DataCanbus.isAnalysisByServer() is true. in() starts a once-per-second clock sync and a
 * language-change listener, and out() removes both, so the two calls must stay paired. Key
 * handling keeps state across frames in CanKey, TemCanKey and Longtime, which a 100 ms tick
 * runnable also updates.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0029_WC1_BiaoZhi308 extends CanbusBase {

    // 变量
    public static final int U_MUTIL_AVERAGE_SPEED = 98;
    /**
     * Each U_ constant is both the update code passed to HandlerCanbus and the index into
     * DataCanbus.DATA and MCLS that register() reads back.
     */
    public static final int U_AVERAGE_SPEED = 99;
    public static final int U_DRIVING_TIME = 100;
    public static final int U_CUR_TRIP_OIL_EXPEND = 101;
    public static final int U_CUR_OIL_EXPEND = 102;
    public static final int U_DRIVING_MILEAGE = 103;
    public static final int U_OPTIMAL_OIL_EXPEND = 104;
    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 105;
    public static final int U_FEEDBACK_LAMP_ENABLED = 106;
    public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE = 107;
    public static final int U_VALID_VENTILATION_ENABLED = 108;
    public static final int U_AUTO_AC_ENABLED = 109;
    public static final int U_AUTOLOCK_BY_SPEED = 110;
    public static final int U_UNLOCK_BY_SMART_DOOR = 111;
    public static final int U_DAYTIME_RUNING_LIGHTS_ON = 112;
    public static final int U_REMOTE_2PRESS_UNLOCK = 113;
    public static final int U_TPMS_STATE = 114;
    // 功能
    public static final int U_JUMP_CARINFO = 115;
    public static final int U_JUMP_ALAMINFO = 116;
    /**
     * One past the last index; register() accepts only modules below this.
     */
    public static final int U_CNT_MAX = 117;

    /**
     * Raw key code from the last 0x11 frame; TemCanKey holds its row in KeyCanKeyTable, or 0xff
     * when no key is held.
     */
    int CanKey = 0;// 按键
    /**
     * 【按键】
     */
    int TemCanKey = 0xff;
    // Canbus协议按键码与系统按键码对照表
    int[][] KeyCanKeyTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 12},
            {4, -1},
            {5, 18},
            {6, 26},
            {7, -1},
            {8, 27},
            {9, 28},
            {10, 9},
            {11, 2},
            {12, 2},
            {13, 4},
            {14, 3},
            {15, 29},
            {16, 6},
            {17, 32},
            {18, 33},
            {19, 1},
            {20, -1},
            {21, -1},
    };


    /**
     * Counts 100 ms ticks since a press; while it is nonzero a new press sends no event, which
     * blocks repeated press frames.
     */
    byte Longtime = 0;

    /**
     * A press sets Longtime to 1, and each tick adds one, giving 2 through 6; on the fifth tick it
     * passes 5, so the tick removes itself and resets the count to 0, roughly 500 ms later. After
     * that a new press is accepted even if no release arrived.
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
     * 【格式化】
     * <br/>
     * 时间（同步车机系统时间），每秒执行一次。
     */
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            // Time is built in the device's current timezone, so the head unit's local clock is
            // what gets sent.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte format24 = 0;
            if (DateFormat.is24HourFormat(App.getInstance())) {
                format24 = 1;
            }

            // The year goes out as a single-byte offset from 2000, and Time.month is 0-based, so
            // it is raised by one.
            byte iTimeY = (byte) (time.year - 2000);
            byte iTimeM = (byte) (time.month + 1);
            byte iTimeD = (byte) time.monthDay;
            byte iTimeH = (byte) time.hour;
            byte iTimeN = (byte) time.minute;
            ToolkitDev.writeMcu(0xE3, 0x0A, (byte) 0xCB, iTimeY, iTimeM, iTimeD, iTimeH, iTimeN, format24,
                    0x00, 0x00, 0x00, 0x00);
        }

    };


    /**
     * 【语言】
     */
    private Runnable mLanguage = new Runnable() {

        @Override
        public void run() {
            // Resends whatever DataMain.sLanguage holds each time the language notification fires.
            Language_cmd(DataMain.sLanguage);
        }

    };

    @Override
    public void onHandle(byte[] buf, int id, int len) {
        // buf[id+1] is the frame type, and payload bytes start at id+2.
        switch (buf[id + 1]) {
            case 0x41: {
                // 雷达
                if (DataCanbus.isAnalysisByServer()) {
                    int dataradar = 0;
                    // Distance level is raw*10/8-1, and any result above 9 becomes 15. For
                    // example, raw 8 gives 80/8-1=9, which is kept, while raw 9 gives 90/8-1=10,
                    // which becomes 15. Raw bytes are not masked, so values above 0x7F are
                    // negative here.
                    dataradar = (buf[id + 2] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 2] * 10 / 8) - 1;
                    HandlerMain.radarRl(dataradar);//后左
                    dataradar = (buf[id + 3] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 3] * 10 / 8) - 1;
                    HandlerMain.radarRml(dataradar);//后中左
                    dataradar = (buf[id + 4] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 4] * 10 / 8) - 1;
                    HandlerMain.radarRmr(dataradar);//后中右
                    dataradar = (buf[id + 5] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 5] * 10 / 8) - 1;
                    HandlerMain.radarRr(dataradar);//后右
                    dataradar = (buf[id + 6] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 6] * 10 / 8) - 1;
                    HandlerMain.radarFl(dataradar);//前左
                    dataradar = (buf[id + 7] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 7] * 10 / 8) - 1;
                    HandlerMain.radarFml(dataradar);//前中左
                    dataradar = (buf[id + 8] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 8] * 10 / 8) - 1;
                    HandlerMain.radarFmr(dataradar);//前中右
                    dataradar = (buf[id + 9] * 10 / 8) - 1 > 9 ? 15 : (buf[id + 9] * 10 / 8) - 1;
                    HandlerMain.radarFr(dataradar);//前右
                }
                return;
            }
            case (byte) 0xF0:
                // The version string is every byte after the type byte, len-2 bytes in all,
                // decoded with the platform default charset.
                HandlerCanbus.canbusVer(new String(buf, id + 2, len - 2));
                return;
            case 0x11:
                // Byte id+4 is the key code and byte id+5 its state, where 0x01 means pressed and
                // 0x00 released.
                int carKey = buf[id + 4] & 255;
                int carKeyDetail = buf[id + 5] & 255;
                //跳转车辆信息
                if (carKey == 0x14 && carKeyDetail == 0x01) {
                    // These page-jump signals are sent whether or not isAnalysisByServer() is
                    // true, and only on the pressed state.
                    DataCanbus.MCLS[U_JUMP_CARINFO].update(U_JUMP_CARINFO, new int[]{1}, null, null);
                }
                //跳转报警信息
                if (carKey == 0x15 && carKeyDetail == 0x01) {
                    DataCanbus.MCLS[U_JUMP_ALAMINFO].update(U_JUMP_ALAMINFO, new int[]{1}, null, null);
                }
                if (DataCanbus.isAnalysisByServer()) {
                    byte BufVar1_KeyValue, BufVar2_KeyValue;
                    BufVar1_KeyValue = buf[id + 4];
                    BufVar2_KeyValue = buf[id + 5];
                    {
                        CanKey = (BufVar1_KeyValue) & 0xff;
                        int i;

                        // Linear lookup. If no row matches, i ends equal to the table length and
                        // TemCanKey keeps its old value.
                        for (i = 0; i < KeyCanKeyTable.length; i++) {
                            if (CanKey == KeyCanKeyTable[i][0]) {
                                if (CanKey != 0)
                                    TemCanKey = i;
                                break;
                            }
                        }
                        // 按下
                        if ((BufVar2_KeyValue & 0xff) == 0x01) {

                            // On a press the mapped key is sent with state 0 and the tick starts.
                            // Rows mapped to -1 still send -1. For example, code 11 sits at row
                            // 10, so keyEvent(2, 0) is sent.
                            if (i < KeyCanKeyTable.length && Longtime == 0) {

                                Longtime++;
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                                HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
                            }
                        } else if ((BufVar2_KeyValue & 0xff) == 0x00) {
                            // 松开
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                                // A release sends state 1 for the remembered row and stops the
                                // hold tick, so code 11 followed by a release gives keyEvent(2,
                                // 1).
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                        1);
                                HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                                Longtime = 0;
                            }
                            // Cleared after every release so that repeated release frames send
                            // nothing more.
                            TemCanKey = 0xff;
                        }

                    }
                }
                return;

            case 0x12:
                // 右舵时交换 1、2 两项
                if (DataCanbus.sDriverOnRight == 0) {
                    // Bits 7 and 6 of byte id+4 go to codes 1 and 2, swapped when
                    // DataCanbus.sDriverOnRight is nonzero. Bits 5, 4 and 3 always go to codes 3,
                    // 4 and 5.
                    HandlerCanbus.update(1, new int[]{(buf[id + 4] >> 7) & 0x0001});

                    HandlerCanbus.update(2, new int[]{(buf[id + 4] >> 6) & 0x0001});
                } else {
                    HandlerCanbus.update(1, new int[]{(buf[id + 4] >> 6) & 0x0001});

                    HandlerCanbus.update(2, new int[]{(buf[id + 4] >> 7) & 0x0001});
                }

                HandlerCanbus.update(3, new int[]{(buf[id + 4] >> 5) & 0x0001});

                HandlerCanbus.update(4, new int[]{(buf[id + 4] >> 4) & 0x0001});

                HandlerCanbus.update(5, new int[]{(buf[id + 4] >> 3) & 0x0001});

                return;

            case 0x13: {
                // Each value is a big-endian 16-bit pair; for example 0x01,0x2C gives 300.
                HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{((buf[id + 2] & 255) << 8) | (buf[id + 3] & 255)});// 当前平均燃油消耗率

                HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{((buf[id + 4] & 255) << 8) | (buf[id + 5] & 255)});// 行驶里程

                HandlerCanbus.update(U_MUTIL_AVERAGE_SPEED, new int[]{((buf[id + 6] & 255) << 8) | (buf[id + 7] & 255)});// 多区平均车速

            }
            return;

            case 0x14: {
                HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{((buf[id + 2] & 255) << 8) | (buf[id + 3] & 255)});// 最佳油耗

                HandlerCanbus.update(U_AVERAGE_SPEED, new int[]{((buf[id + 4] & 255) << 8) | (buf[id + 5] & 255)});// 平均车速

                HandlerCanbus.update(U_DRIVING_TIME, new int[]{((buf[id + 6] & 255) << 8) | (buf[id + 7] & 255)});// 驾驶时间

            }
            return;

            case 0x15: {
                HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{((buf[id + 2] & 255) << 8) | (buf[id + 3] & 255)});// 当前行程耗油量

                // Codes 105 and 106 are U_SYSTEM_KEY_WITH_EKEY_ENABLED and
                // U_FEEDBACK_LAMP_ENABLED, and here they receive 16-bit values from the 0x15
                // frame.
                HandlerCanbus.update(105, new int[]{((buf[id + 4] & 255) << 8) | (buf[id + 5] & 255)});

                HandlerCanbus.update(106, new int[]{((buf[id + 6] & 255) << 8) | (buf[id + 7] & 255)});// 反馈灯

            }
            return;

            case 0x31: {
                // 外部温度
                if (DataCanbus.isAnalysisByServer()) {
                    // v is byte id+13 times 5. Below 400 the result is 600+v, and from 400 upward
                    // it is 1400-v. For example, raw 100 gives v=500 and a result of 900. Only
                    // results above 600 are forwarded, so v=0 and any v of 800 or more are
                    // dropped.
                    int v = ((buf[id + 13] & 255) * 5);
                    int retemp1 = 0;
                    if (v < 400) {
                        retemp1 = (1000 - (400 - v));
                    } else {
                        retemp1 = (1400 - v);
                    }
                    if (retemp1 > 600) {
                        HandlerMain.tempOut(retemp1);
                    }
                }
                return;
            }

            case 0x42: {
                // Tyre state is the big-endian 16-bit value in bytes id+2 and id+3.
                int data1 = ((buf[id + 2] & 255) << 8) | (buf[id + 3] & 255);
                HandlerCanbus.update(U_TPMS_STATE, new int[]{data1});// 胎压

            }
            return;

            default:
                return;
        }
    }

    @Override
    public void in() {
        // Declares what this vehicle supports: doors and outside temperature, but no
        // air-conditioning or rotating display.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;

        // Starts the clock sync each second and the language resend on language change; out() must
        // remove both.
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
    }

    @Override
    public void out() {
        // Removes the tick and the listener, so a module that is no longer active stops writing
        // time and language frames.
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);
    }

    /**
     * 设置语言。<br/>
     *
     * @param language 语言，为 0 时发送 0x01，否则发送 0x02。<br/>
     */
    private void Language_cmd(int language) {
        // Language code 0 maps to byte 0x01, and any other value maps to 0x02.
        ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0x9A, (byte) 0x01, language == 0 ? (byte) 0x01 : (byte) 0x02);
    }

    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (type) {
            case 0x18://clear
                // Type 0x18 clears the page given in ints[0], and null or empty ints are ignored.
                // Types other than 0x18 and 0x30 do nothing.
                if (ints != null && ints.length > 0) {
                    clearPage(ints[0]);
                }
                return;
            case 0x30:
                // Type 0x30 sends a fixed 0xA0 frame and reads none of its arguments.
                ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0xA0, (byte)0x01, (byte)0xFF);
                return;
        }

    }

    private void clearPage(int page) {
        // The page number is written twice, followed by 0x01 and 0xFF.
        ToolkitDev.writeMcu(0xE3, 0x04, 0x1B, (byte) page, (byte) page, (byte) 0x01, (byte) 0xFF);
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // No query codes are served, so every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int module, int up) throws RemoteException {
        // Sends a new callback the current DATA value for its module at once; out-of-range module
        // numbers are ignored.
        if (module >= 0 && module < U_CNT_MAX) {
            ModuleCallbackList.update(cb, module, new int[]{DataCanbus.DATA[module]});
        }
    }

}
