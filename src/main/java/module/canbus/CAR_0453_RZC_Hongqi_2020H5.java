/*
 * Turns incoming CAN frames into local key events, radar readings, door and info updates and a
 * version string, and sends time, car type, navigation, media and climate frames to the MCU
 * through ToolkitDev.writeMcu. onHandle switches on the first byte of each frame and reads data
 * from iOffset+2 onward. Fields such as the pending key index, the last rear radar values and the
 * cached navigation values persist between calls. in() registers the once-per-second tick
 * runnables, the event notifications and a navigation broadcast receiver, and out() removes them,
 * so the two calls must be paired. Broadcasts refresh the navigation fields, and WriteGpsinfo
 * packs those fields into a single MCU frame.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0453_RZC_Hongqi_2020H5 extends CanbusBase {

    /**
     * Update codes 7 to 14 carry the eight items of frame 0x52, and U_CNT_MAX (15) is the
     * exclusive upper bound of the codes that register() accepts.
     */
    public static final int U_CARINF_D52_D1_B70 = 7;
    public static final int U_CARINF_D52_D2_B70 = 8;
    public static final int U_CARINF_D52_D3_B70 = 9;
    public static final int U_CARINF_D52_D4_B70 = 10;
    public static final int U_CARINF_D52_D5_B70 = 11;
    public static final int U_CARINF_D52_D6_B70 = 12;
    public static final int U_CARINF_D52_D7_B70 = 13;
    public static final int U_CARINF_D52_D8_B70 = 14;
    public static final int U_CNT_MAX = 15;
    /**
     * WriteGpsinfo indexes this array by the navigation ICON value, but only when 0 < ICON < 29.
     * For example, ICON 1 sends 9 and ICON 5 sends 5; index 0 is never read.
     */
    private static int[] IconID = {
            9, 9, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28
    };
    /**
     * Holds the table row of the last matched key so that a later release frame (B1 == 0) can send
     * the matching up event. 0xFF means no key is pending.
     */
    int TemCanKey = 0xFF;
    int CanKey = 0;
    // {CAN 按键码, 本机按键码}
    int[][] KeyCanKeyTable = {
            {1, 7},// 左旋钮向左 左调节
            {2, 8},// 左旋钮向右 左调节
            {6, 12},// 左旋钮中间（按压即内循环）MAX
            {7, 2},// 左旋钮中键
            {9, 18},// 右旋钮中建 M键
            {10, 26},// 右旋钮中建 后视键
            {11, 3},// 右侧旋钮向左旋 (右旋钮 右调节)P
            {12, 4},// 右侧旋钮向右旋
            {13, 13},// 左旋钮中间长按(待机退出) 面板键
            {14, 18},// 上键CANKey=0 右旋钮中建 不按时为14，按着时为9
            {15, 26},// 下键CANKey=0 右旋钮中建 点一下为15，按住时为10
            {32, 0},// 导航键
            {33, 7},// 左调节点击 左旋钮点击（防抖） SEEK-
            {34, 8},// 右调节点击 右旋钮点击（防抖） SEEK+
            {35, 29},// 左左方向键 打开声场
            {36, 31},// 左右方向键
            {37, 30},// 下一曲
            {38, 24},// 上一曲
            {39, -1},// 电话键
            {40, 54},// 点开视频
            {41, 18},
            {42, 25},// BAND
            {43, 63},// X 向右的方向键
            {44, 9},// MENU 返回
            {45, 5},// 收起按键
            {46, 3},// (右侧旋钮向左旋)P
            {47, 4},// (右旋钮 右调节)P
            {48, 1},// BAND
            {49, 6},// 入后台
            {50, 64}// BACK 音乐 + 按键精灵= 返回
    };

    /* 雷达 */
    int RadarRl = 0;
    /**
     * The last rear sensor bytes. Frame 0x22 compares them with new values to detect a change, and
     * frame 0x23 uses them to check whether all eight sensors read zero. The front values are kept
     * in Type1Xp1Data.
     */
    int RadarRml = 0;
    int RadarRmr = 0;
    int RadarRr = 0;

    /* 导航 */
    String CUR_ROAD_NAME = "", NEXT_ROAD_NAME = "";
    /**
     * Navigation values cached from broadcasts. Because each one is compared with the incoming
     * extra, an MCU frame is only written when something changed.
     */
    int ROUTE_REMAIN_DIS = 0, SEG_REMAIN_DIS = 0, direction = 0, ROUTE_ALL_TIME = 0, Percent = 0, ICON = 0, Road_guide = 0, Gps_enable = 0, Gps_state = 255, Gps_CheckNum = 11;

    /**
     * Registered in in() for app id, radio frequency and band, ID3 title and phone number changes,
     * so each of these changes resends the current media display frame.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            CarDisNormal();
        }
    };
    /**
     * Created and registered in in(); out() unregisters it and sets it to null.
     */
    private ReceiverBroadCast mReceiverBroadCast;

    /**
     * pData[iOffset] is the command id, iOffset+1 is never read, and payload bytes start at
     * iOffset+2.
     */
    @Override
    public void onHandle(byte[] pData, int iOffset, int iLength) {
        // The id comes from a signed byte, so an id of 0x80 or above would be negative; every case
        // below is under 0x80.
        int nId = pData[iOffset];

        switch (nId) {
            // Key frame: B0 is the CAN key code and B1 is the press state, or a repeat count for
            // the knob codes.
            case 0x21: {
                byte B0 = pData[iOffset + 2];
                byte B1 = pData[iOffset + 3];
                CanKey = B0 & 0xFF;
                // i lives outside the loop, so afterwards it is the matched row, or
                // KeyCanKeyTable.length (30) when the code is not in the table.
                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if(CanKey != 0){
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // Codes 14 and 15 act only on a press (B1 == 1). During phone states 3 to 5 they
                // send local key 18 or 26, otherwise 13 or 12, each as a down event (0) followed
                // by an up event (1).
                switch (CanKey) {
                    case 14:
                        if ((B1 & 0xFF) == 1) {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    HandlerAnalysis.keyEvent(18, 0);    //接 挂
                                    HandlerAnalysis.keyEvent(18, 1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(13, 0);
                                    HandlerAnalysis.keyEvent(13, 1);
                                    break;
                            }

                        }
                        break;
                    case 15:
                        if ((B1 & 0xFF) == 1) {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    HandlerAnalysis.keyEvent(26, 0);    //接 挂
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(12, 0);
                                    HandlerAnalysis.keyEvent(12, 1);
                                    break;
                            }

                        }
                        break;
                    // On a press, the app package is launched only if it is not already on top.
                    case 39:
                        if ((B1 & 0xFF) == 1) {
                            if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                                JumpPage.activityByPackageName("com.valdetra.carlink");
                            }
                        }
                        break;
                    // For these knob codes B1 is a repeat count: B1 down events are sent, then one
                    // up event. For example, code 33 (row 12, local 7) with B1 = 3 sends
                    // keyEvent(7,0) three times and then keyEvent(7,1); with B1 = 0 only the up
                    // event is sent.
                    case 36:
                    case 37:
                    case 33:
                        for (int j = 0; j < (B1 & 0xff); j++) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
                        break;
                    case 34:
                        for (int j = 0; j < (B1 & 0xff); j++) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
                        break;
                    // A nonzero B1 sends a down event for the matched row, and a zero B1 sends an
                    // up event for the remembered row TemCanKey and then clears it. Code 0 is not
                    // in the table, so a release frame carrying code 0 still lifts the earlier
                    // key: code 7 gives keyEvent(2,0) with TemCanKey = 3, then the release gives
                    // keyEvent(2,1).
                    default:
                        if ((B1 & 0xFF) != 0) {
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else {
                            if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF)) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xFF;
                        }
                        break;
                }
            }
            break;

            //U_CAM_BCM_DispRad
            case 0x22: {
                // Rear sensor bytes in the order left, middle-left, middle-right, right.
                int Rl = pData[iOffset + 2] & 0xFF;
                int Rml = pData[iOffset + 3] & 0xFF;
                int Rmr = pData[iOffset + 4] & 0xFF;
                int Rr = pData[iOffset + 5] & 0xFF;
                // radar(0) is sent only when all eight sensors, including the stored front ones,
                // read zero. radar(1) and the one-second tick are triggered only when a rear value
                // changed while sHostBackcar is 0.
                if (Rl == 0x00 && Rml == 0x00 && Rmr == 0x00 && Rr == 0x00 && Type1Xp1Data.RadarFl == 0x00 && Type1Xp1Data.RadarFml == 0x00 && Type1Xp1Data.RadarFmr == 0x00 && Type1Xp1Data.RadarFr == 0x00) {
                    HandlerMain.radar(0);
                } else {
                    if (((RadarRl != Rl || RadarRml != Rml || RadarRmr != Rmr || RadarRr != Rr)) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The new values are stored before the next frame arrives so that its change check
                // compares against this frame.
                RadarRl = Rl;
                RadarRml = Rml;
                RadarRmr = Rmr;
                RadarRr = Rr;
                // Each raw byte is converted by CarGetRadarDistance before it is passed to the
                // display handler.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 5] & 0xFF));
            }
            break;

            //U_CAM_FCM_DispRad
            case 0x23: {
                // Mirrors frame 0x22 for the front sensors, checking the stored rear fields in the
                // all-zero test.
                int Fl = pData[iOffset + 2] & 0xFF;
                int Fml = pData[iOffset + 3] & 0xFF;
                int Fmr = pData[iOffset + 4] & 0xFF;
                int Fr = pData[iOffset + 5] & 0xFF;
                if (Fl == 0x00 && Fml == 0x00 && Fmr == 0x00 && Fr == 0x00 && RadarRl == 0x00 && RadarRml == 0x00 && RadarRmr == 0x00 && RadarRr == 0x00) {
                    HandlerMain.radar(0);
                } else {
                    if (((Type1Xp1Data.RadarFl != Fl || Type1Xp1Data.RadarFml != Fml || Type1Xp1Data.RadarFmr != Fmr || Type1Xp1Data.RadarFr != Fr)) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                Type1Xp1Data.RadarFl = Fl;
                Type1Xp1Data.RadarFml = Fml;
                Type1Xp1Data.RadarFmr = Fmr;
                Type1Xp1Data.RadarFr = Fr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(pData[iOffset + 5] & 0xFF));
            }
            break;

            //U_CAM_BCM_PlusMatrix
            case 0x7D:
                // Sub-command byte. Sub-commands other than 1, 3, 5 and 8 are ignored.
                switch (pData[iOffset + 2] & 0xFF) {
                    case 0x01:
                        // The system property selects which 360-view handler receives bits 3 and 4
                        // of payload byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View(pData[iOffset + 3] >> 3 & 0x01, pData[iOffset + 3] >> 4 & 0x01, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(pData[iOffset + 3] >> 3 & 0x01, pData[iOffset + 3] >> 4 & 0x01, 0);
                        }
                        break;
                    case 0x03: {
                        // Little-endian 16-bit value divided by 100. For example, bytes 0x10 and
                        // 0x27 give 0x2710 = 10000, which becomes 100, sent under update 1031 and
                        // as {1, 100} under 1049.
                        int speedvalue = ((pData[iOffset + 4] << 8 & 0xff00) | (pData[iOffset + 3] & 0xff)) / 100;
                        HandlerCanbus.update(1031, new int[]{speedvalue});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speedvalue}, null, null);
                    }
                    break;
                    case 0x08: {
                        // Both raw bytes are forwarded unchanged, together with the fixed 0x021C
                        // argument.
                        byte B0 = pData[iOffset + 3];
                        byte B1 = pData[iOffset + 4];
                        HandlerCanbus.HandguijNew(B0, B1, true, 0x021C);
                    }
                    break;
                    case 0x05: {
                        // Bits 7 and 6 swap between update codes 2 and 1 depending on the driver
                        // side. For example, B0 = 0x80 with sDriverOnRight == 0 sets code 2 to 1
                        // and code 1 to 0. Bits 5, 4, 3 and 2 always go to codes 4, 3, 5 and 0.
                        int B0 = pData[iOffset + 3] & 0XFF;
                        if (DataCanbus.sDriverOnRight == 0) {
                            HandlerCanbus.update(2, new int[]{(B0 >> 7) & 0x01});
                            HandlerCanbus.update(1, new int[]{(B0 >> 6) & 0x01});
                        } else {
                            HandlerCanbus.update(2, new int[]{(B0 >> 6) & 0x01});
                            HandlerCanbus.update(1, new int[]{(B0 >> 7) & 0x01});
                        }
                        HandlerCanbus.update(4, new int[]{(B0 >> 5) & 0x01});
                        HandlerCanbus.update(3, new int[]{(B0 >> 4) & 0x01});
                        HandlerCanbus.update(5, new int[]{(B0 >> 3) & 0x01});
                        HandlerCanbus.update(0, new int[]{(B0 >> 2) & 0x01});
                    }
                    break;
                }
                break;
            case 0x52: {
                // Item byte 1 to 8 selects update code 7 to 14, which is the item number plus 6,
                // and the value is payload byte 3. Any other item number sends nothing.
                int value = 0;
                if ((pData[iOffset + 2] & 0XFF) == 1) {// 驾驶主
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D1_B70, new int[]{value});
                } else if ((pData[iOffset + 2] & 0XFF) == 2) {// 驾驶副
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D2_B70, new int[]{value});
                } else if ((pData[iOffset + 2] & 0XFF) == 3) {// 助力主
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D3_B70, new int[]{value});
                } else if ((pData[iOffset + 2] & 0XFF) == 4) {// 主安气囊
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D4_B70, new int[]{value});
                } else if ((pData[iOffset + 2] & 0XFF) == 5) {// 助安气囊
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D5_B70, new int[]{value});
                } else if ((pData[iOffset + 2] & 0XFF) == 6) {// 驾驶安全带未系 （0x58）
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D6_B70, new int[]{value});
                } else if ((pData[iOffset + 2] & 0XFF) == 7) {// 驾驶安全带系（0x60）
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D7_B70, new int[]{value});
                } else if ((pData[iOffset + 2] & 0XFF) == 8) {//助安全带（0x2F）
                    value = pData[iOffset + 3] & 0XFF;
                    HandlerCanbus.update(U_CARINF_D52_D8_B70, new int[]{value});
                }
            }
            break;

            case 0x7F:
                // The version text runs from payload byte 2 for iLength - 2 bytes and is decoded
                // with the platform default charset.
                String ver1 = null;
                ver1 = new String(pData, iOffset + 2, iLength - 2);
                HandlerCanbus.canbusVer(ver1);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every second tick.
     */
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int mHour = 0, mMinute = 0, mSecond = 0, mYear = 0, mMonth = 0, mDay = 0;
            // 0 means 24-hour format and 1 means 12-hour format.
            int mHourformat = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;

            mYear = t.year;
            // Time.month is zero-based, so 1 is added to send January as 1.
            mMonth = t.month + 1;
            mDay = t.monthDay;
            mHour = t.hour;
            mMinute = t.minute;
            mSecond = t.second;
            // Sends hour, minute, second, the last two year digits (for example, a year ending in
            // 24 sends 24), month and day, each passed through HexToBcd, followed by the format
            // flag.
            ToolkitDev.writeMcu(0xE3, 0xC8, 7, Type1Xp1Data.HexToBcd(mHour), Type1Xp1Data.HexToBcd(mMinute), Type1Xp1Data.HexToBcd(mSecond),
                    Type1Xp1Data.HexToBcd(mYear % 100), Type1Xp1Data.HexToBcd(mMonth), Type1Xp1Data.HexToBcd(mDay), mHourformat);
        }
    };

    /**
     * Sent every second. The car type byte follows sCanbusId_H: 0x8A sends 3, 0x8B sends 1 and
     * 0x1A sends 2; any other id sends nothing.
     */
    private Runnable mSendCartype = new Runnable() {
        @Override
        public void run() {
            switch (DataCanbus.sCanbusId_H) {
                case 0X8A:  //138
                    ToolkitDev.writeMcu(227, 238, 2, 23, 3);
                    break;
                case 0X8B://139
                    ToolkitDev.writeMcu(227, 238, 2, 23, 1);
                    break;
                case 0X1A: //26
                    ToolkitDev.writeMcu(227, 238, 2, 23, 2);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;// 指示有车门图标
        CANBUS_INFO.mExistAir = 1; // 指示有AC图标
        CANBUS_INFO.mExistTempOut = 0;

        // Everything registered here is removed in out(), in the same set.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendCartype);
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventMain.NE_ID3_TITLE.addNotify(mCarDisNormal, 1);
        EventBt.NE_PHONE_NUMBERNAME.addNotify(mCarDisNormal, 1);
        // Climate codes that the UI may send. Every case handled in cmdAirToCanbus is in this
        // list.
        CANBUS_INFO.mAirControlSupport = new int[]{
                33, 34, 35, 36, 37, 38, 39, 41, 42, 55, 56, 51, 52, 53, 54
        };

        // Listens for the navigation broadcast action. The WriteGpsinfo call below sends nothing
        // at startup because ICON is still 0.
        mReceiverBroadCast = new ReceiverBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(mReceiverBroadCast, filter);
        WriteGpsinfo();
    }

    @Override
    public void out() {
        // Also removes the CONTROL_CAR_ACCON one-second tick from HandlerAnalysis.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendCartype);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_ID3_TITLE.removeNotify(mCarDisNormal);
        EventBt.NE_PHONE_NUMBERNAME.removeNotify(mCarDisNormal);
        // The null check and the reset keep a second out() call from unregistering the receiver
        // again, which Android rejects with an exception.
        if (mReceiverBroadCast != null) {
            App.getInstance().unregisterReceiver(mReceiverBroadCast);
            mReceiverBroadCast = null;
        }
    }

    /**
     * ints[0] is the climate code and ints[1] its value. Every write uses the header 0xE3, -90,
     * length 2, then an item byte and a value byte, and arrays with fewer than two elements are
     * ignored.
     */
    @Override
    public void cmdAirToCanbus(int[] ints) {
        if (ints == null || ints.length < 2) {
            return;
        }
        int codeCmd = ints[0];
        ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);
        switch (codeCmd) {
            // Codes 33 to 37 send 1 for any nonzero value and 0 otherwise, while code 38 sends
            // only for exactly 1 or 0.
            case 33:
                //循环 mode
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0, 1);
                } else {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0, 0);
                }
                break;
            case 34:
                //AUTO
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 1, 1);
                } else {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 1, 0);
                }
                break;
            case 35:  //DUAL
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 2, 1);
                } else {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 2, 0);
                }
                break;
            case 36:  //中出风口
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 6, 1);
                } else {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 6, 0);
                }
                break;
            case 37:  //MAX AC
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 5, 1);
                } else {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 5, 0);
                }
                break;
            case 38:  //前部锁止标志位
                if (ints[1] == 1) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 4, 1);
                } else if (ints[1] == 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 4, 0);
                }
                break;
            case 39:   //风量点击
                // Codes 39 and 51 to 54 pass the value through only when it is nonzero (at least 1
                // for code 39), so a zero value sends nothing.
                if (ints[1] >= 1) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 8, ints[1]);
                }
                break;
            case 51:  //下出风口
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0xB, ints[1]);
                }
                break;
            case 52:  //除霜
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0xC, ints[1]);
                }
                break;
            case 53:  // ECO
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0xE, ints[1]);
                }
                break;
            case 54:
                if (ints[1] != 0) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0xD, ints[1]);
                }
                break;
            case 55://主驾温度
                // Temperature clamps to 0 at 18 or below and to 31 at 32 or above; in between it
                // is (t - 18) * 2. For example, 24 sends 12 and 31 sends 26.
                if (ints[1] <= 18) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 9, 00);
                } else if (ints[1] > 18 && ints[1] < 32) {
                    int temp = (ints[1] - 18) * 2;
                    ToolkitDev.writeMcu(0xE3, -90, 2, 9, temp);
                } else if (ints[1] >= 32) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 9, 31);
                }
                break;
            case 56:   //副驾温度
                if (ints[1] <= 18) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0x0A, 00);
                } else if (ints[1] > 18 && ints[1] < 32) {
                    int temp = (ints[1] - 18) * 2;
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0x0A, temp);
                } else if (ints[1] >= 32) {
                    ToolkitDev.writeMcu(0xE3, -90, 2, 0x0A, 31);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only command 0 is handled. It forwards ints[0] and ints[1] after the header 0xE3, -125, 2
     * and needs at least two ints.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        switch (cmdCode) {
            case 0:
                if (ints == null || ints.length <= 1) {
                    break;
                }
                ToolkitDev.writeMcu(0xE3, -125, 2, ints[0], ints[1]);
                break;
        }
    }

    /**
     * Returns null for every get code.
     */
    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    /**
     * Pushes the current DataCanbus.DATA value to the new callback immediately, for codes 0 to 14;
     * any other code is ignored.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int flag) throws RemoteException {
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    private class ReceiverBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bMain = intent.getExtras();
            // Set when a cached value changes, so that WriteGpsinfo runs once at the end of the
            // broadcast.
            boolean isUpdateGuide = false;
            try {
                if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bMain != null) {
                    // State 10019: states 2, 9, 11, 12 and 39 clear both the enable and guide
                    // flags, and states 8 and 10 set both. Other states leave the flags alone and
                    // trigger no send.
                    if (bMain.getInt("KEY_TYPE") == 10019) {
                        int EXTRA_STATE = bMain.getInt("EXTRA_STATE");
                        switch (EXTRA_STATE) {
                            case 2:    //地图退出
                            case 9:    //导航模式
                            case 11:  //VIEW界面
                            case 12:  //VIEW界面
                            case 39: //GPS漂移
                                Gps_enable = 0;
                                Road_guide = 0;
                                isUpdateGuide = true;
                                break;
                            case 8:    //路径规划成功
                            case 10:  //巡航模式
                                Gps_enable = 1;
                                Road_guide = 1;
                                isUpdateGuide = true;
                                break;
                        }
                    }

                    // Guidance update. A change in SEG_REMAIN_DIS is cached but does not by itself
                    // trigger a send, while changes in remaining distance, direction, time and
                    // ICON do.
                    if (bMain.getInt("KEY_TYPE") == 10001) {
                        if (SEG_REMAIN_DIS != bMain.getInt("SEG_REMAIN_DIS")) {
                            SEG_REMAIN_DIS = bMain.getInt("SEG_REMAIN_DIS");  //到下一路口的距离
                        }
                        if (ROUTE_REMAIN_DIS != bMain.getInt("ROUTE_REMAIN_DIS")) {
                            ROUTE_REMAIN_DIS = bMain.getInt("ROUTE_REMAIN_DIS");  //到目的地距离
                            // If ROUTE_ALL_DIS is 0, the last Percent is kept.
                            if (bMain.getInt("ROUTE_ALL_DIS") != 0) {
                                // For example, a total of 10000 and a remainder of 2500 give (7500
                                // * 100) / 10000 = 75.
                                Percent = ((bMain.getInt("ROUTE_ALL_DIS") - bMain.getInt("ROUTE_REMAIN_DIS")) * 100) / bMain.getInt("ROUTE_ALL_DIS");  //百分比
                            }
                            isUpdateGuide = true;

                        }
                        if (direction != bMain.getInt("CAR_DIRECTION")) {
                            direction = bMain.getInt("CAR_DIRECTION");    //方向转向角度
                            isUpdateGuide = true;
                        }
                        if (ROUTE_ALL_TIME != bMain.getInt("ROUTE_ALL_TIME")) {
                            ROUTE_ALL_TIME = bMain.getInt("ROUTE_ALL_TIME");   //剩余时间
                            isUpdateGuide = true;
                        }

                        if (ICON != bMain.getInt("ICON") && bMain.getInt("KEY_TYPE") == 10001) {
                            ICON = bMain.getInt("ICON");   //到下一路口标识
                            isUpdateGuide = true;
                        }
                    }
                    Gps_CheckNum = 11;

                    if (isUpdateGuide == true) {
                        WriteGpsinfo();
                    }
                }
            } catch (Exception e) {
                // Any exception from reading the extras or sending is printed and swallowed, so
                // the receiver keeps running.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends nothing unless 0 < ICON < 29. The icon code is 0 while both flags are 0, and those
     * flags are always set together. The distance goes out as three little-endian bytes: for
     * example, 70000 = 0x011170 sends 0x70, 0x11, 0x01.
     */
    private void WriteGpsinfo() {
        if (ICON > 0 && ICON < IconID.length) {
            int Rotem = 0;
            if (Gps_enable == 0 && Road_guide == 0) {
                Rotem = 0;
            } else {
                Rotem = IconID[ICON];
            }
            ToolkitDev.writeMcu(0xE3, 0xF2, 4, (ROUTE_REMAIN_DIS) & 0xFF, ((ROUTE_REMAIN_DIS) >> 8) & 0xFF, ((ROUTE_REMAIN_DIS) >> 16) & 0xFF, Rotem);
        }
    }

    /**
     * Chooses the frame by sAppId: 1 for radio, 8 and 10 for a title with type 8, 2 for a title
     * with type 11, 3 for the phone number with type 5, and 5 for a fixed frame. Any other app
     * sends the 0 frame, but only while ACC is off.
     */
    private void CarDisNormal() {
        switch (DataMain.sAppId) {
            case 1:
                int[] CarBuffer1 = new int[10 - 3];
                CarBuffer1[0] = 0xC0;
                CarBuffer1[1] = 5;
                CarBuffer1[2] = 0x01;
                CarBuffer1[3] = 0x01;

                // Bands 65536 to 65538 map to 0x00 and bands 0 and 1 map to 0x10. Any other band
                // leaves the array default of 0.
                if (DataRadio.sBand == 65536) {
                    CarBuffer1[4] = 0X00;
                } else if (DataRadio.sBand == 65537) {
                    CarBuffer1[4] = 0X00;
                } else if (DataRadio.sBand == 65538) {
                    CarBuffer1[4] = 0X00;
                } else if (DataRadio.sBand == 0) {
                    CarBuffer1[4] = 0X10;
                } else if (DataRadio.sBand == 1) {
                    CarBuffer1[4] = 0X10;
                }
                // Frequency as low byte then high byte. For example, 10270 = 0x281E sends 0x1E,
                // 0x28.
                CarBuffer1[5] = DataRadio.sFreq & 0XFF;
                CarBuffer1[6] = (DataRadio.sFreq >> 8) & 0XFF;

                // The 0xE3 prefix is prepended to the 7-int buffer, giving 8 ints in total.
                int[] data1 = new int[CarBuffer1.length + 1];
                data1[0] = 0xE3;
                for (int i = 0; i < CarBuffer1.length; i++) {
                    data1[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data1);
                break;
            case 8:
            case 10:
                id3Cmd_gb2312(8, DataMain.sId3Title);
                break;
            case 5:
                ToolkitDev.writeMcu(0xE3, 0xC0, 1, 7);
                break;
            case 2:
                id3Cmd_gb2312(11, DataMain.sId3Title);
                break;
            case 3:
                id3Cmd_gb2312(5, DataBt.sPhoneNumber);
                break;
            default:
                if (DataMain.sAccOn == 0) {
                    ToolkitDev.writeMcu(0xE3, 0xC0, 1, 0);
                }
                break;
        }
    }

    /**
     * Encodes value as GB2312 and truncates it to 31 bytes. The frame is 0xE3, 0xC0, 4 + n, type,
     * 2, 1, n, followed by the n bytes. For example, "ABC" gives n = 3, a 10-int frame and a
     * length byte of 7. A null value is replaced by the placeholder string, and encoding errors
     * are caught.
     */
    private void id3Cmd_gb2312(int type, String value) {
        try {
            if (value == null) {
                value = "Unkown";
            }
            byte[] data = value.getBytes("GB2312");
            int len = data.length > 31 ? 31 : data.length;

            int[] data2 = new int[len + 7];
            data2[0] = 0xE3;
            data2[1] = 0xC0;
            data2[2] = 4 + len;
            data2[3] = type;
            data2[4] = 0x02;
            data2[5] = 0x01;
            data2[6] = len;

            for (int i = 0; i < len; i++) {
                data2[i + 7] = data[i];
            }
            ToolkitDev.writeMcu(data2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
