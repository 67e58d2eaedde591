/*
 * Decodes CAN frames that arrive from the MCU for one car model and encodes air-conditioning,
 * clock and raw commands going back to it. onHandle switches on the frame type byte, publishes
 * decoded values through HandlerCanbus update codes and HandlerMain (radar, outside temperature),
 * and turns steering-wheel keys into HandlerAnalysis key events. The slots that the 0x23 frame
 * fills in DataCanbus.DATA are read back by cmdAirToCanbus, so it only sends a command when the
 * requested state differs from the last reported one. in() registers a once-per-second clock send
 * and the ACC notification and sets CANBUS_INFO, out() removes them, and register replays the
 * current value of any code below U_CNT_MAX to a new callback.
 */
package module.canbus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0454_OD_Qichen_D60 extends CanbusBase {
    /**
     * Update codes for values decoded in onHandle; in each name, Dn is the payload byte at start +
     * 2 + n, so D41_D0 is data[start + 2] of frame 65 (0x41) and D38_D4 is data[start + 6] of
     * frame 56 (0x38).
     */
    public static final int U_CARINF_D41_D0_B7 = 98;
    public static final int U_CARINF_D41_D0_B6 = 99;
    public static final int U_CARINF_D41_D0_B5 = 100;
    public static final int U_CARINF_D41_D1_D2 = 101;
    public static final int U_CARINF_D41_D3_D4 = 102;
    public static final int U_CARINF_D41_D5_D6 = 103;
    public static final int U_CARINF_D41_D7_D8 = 104;
    public static final int U_CARINF_D41_D9_D11 = 105;
    public static final int U_CARINF_D41_D12_D13 = 106;
    public static final int U_CARINF_D38_D4_B70 = 107;
    public static final int U_CARINF_D38_D5_B70 = 108;
    public static final int U_CARINF_D38_D6_B70 = 109;
    public static final int U_CARINF_D38_D7_B70 = 110;
    public static final int U_CARINF_D41_D14_B70 = 111;
    public static final int U_CARINF_D41_D15_B70 = 112;
    public static final int U_CARINF_D41_D17_B70 = 113;
    /**
     * Exclusive upper bound used by register, which accepts codes 0 to 113 only.
     */
    public static final int U_CNT_MAX = 114;

    //CANBUS协议数据
    int CanKey = 0;
    /**
     * Row in KeyCanKeyTable of the last matched car key, or 0xFF when none is pending; the release
     * branch uses it to send the release for the key that was pressed.
     */
    int TemCanKey = 0xFF;
    /**
     * Linear lookup table: column 0 is the key byte from frame 33, column 1 is the code handed to
     * HandlerAnalysis.keyEvent; key 0x0A also has its own branch in onHandle.
     */
    int[][] KeyCanKeyTable = {
            //车键，系统键
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x06, 12},
            {0x07, 2},
            {0x08, 13},
            {0x09, 18},
            {0x0A, 0x3E},
    };

    /**
     * Runs on every second tick registered in in(); sends the local time as MCU command 0xE3 0x82
     * with a 6-byte payload, year given as years past 2000 and month made 1-based because
     * Time.month counts from 0.
     */
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte year = (byte) (t.year - 2000);
            byte month = (byte) (t.month + 1);
            byte day = (byte) t.monthDay;
            byte hour = (byte) t.hour;
            byte minute = (byte) t.minute;
            byte second = (byte) t.second;
            ToolkitDev.writeMcu(0xE3, 0x82, 6, year, month, day, hour, minute, 0x00);
        }
    };
    /**
     * Opens the air activity only when it is not already on top, so repeated presses do not stack
     * copies; NEW_TASK is needed because the start comes from the application context, not an
     * activity.
     */
    private void jumpCarAir() {
        if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.ActivityNewAir")){
            Intent in = new Intent();
            in.setClassName("com.valdetra.canbus",
                    "com.valdetra.carinfo.air.ActivityNewAir");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(in);
        }
    }
    @Override
    public void onHandle(byte[] data, int start, int size) {
        // Dispatches on the frame type byte; payload starts at start + 2, and each case reads
        // fixed offsets without checking size, so callers must pass complete frames.
        switch (data[start]) {
            case 127:
                // Version text is everything after the two header bytes, decoded with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, size - 2));
                break;
            case 48:
            {
                byte CarValue = data[start + 2];
                byte logCarDisc = data[start + 3];
                // The byte at start + 3 is passed first and the byte at start + 2 second.
                HandlerCanbus.HandguijNew5(logCarDisc,
                        CarValue, 0x1e00, false,
                        5800);
            }
            break;
        case 33: {
            byte index = data[start + 2];//车键值
            //非0为按下，0为松开
            byte flag = data[start + 3];
            // Masked to 0..255 so it compares with the unsigned table entries.
            CanKey = index & 0xFF;
            int i;
            // After the loop i equals the table length when the key is unknown, which the default
            // branch uses to skip sending a press.
            for (i = 0; i < KeyCanKeyTable.length; i++) {
                if (CanKey == KeyCanKeyTable[i][0]) {
                    if (CanKey != 0) {
                        TemCanKey = i;
                    }
                    break;
                }
            }
            switch (CanKey) {

                // Acts only on a press (flag 1). In portrait it opens the air screen, or if that
                // screen is already on top sends a full press/release of 0x06; in landscape it
                // sends 0x3E, or 0x06 when the landscape air screen is already on top.
                case 0x0A://竖屏打开空调界面，横屏发送按键
                    if ((flag & 0xFF) == 0x01) {
                        if (App.getInstance().getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_PORTRAIT){
                            if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
                                jumpCarAir();
                            } else if (HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
                                HandlerAnalysis.keyEvent(0x06,0);
                                HandlerAnalysis.keyEvent(0x06,1);
                            }
                        }else {
                            if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                                HandlerAnalysis.keyEvent(0x3E,0);
                                HandlerAnalysis.keyEvent(0x3E,1);
                            } else if (HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                                HandlerAnalysis.keyEvent(0x06,0);
                                HandlerAnalysis.keyEvent(0x06,1);
                            }
                        }
                    }
                    break;
                default:
                    // Press sends action 0 for the mapped code; release sends action 1 for the
                    // remembered row. Example: key 0x03 pressed gives i = 2 and keyEvent(3, 0); a
                    // release frame with key byte 0 matches nothing, TemCanKey is still 2, so
                    // keyEvent(3, 1) is sent and the row cleared.
                    if ((flag & 0xFF) != 0) {//按下
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
                        }
                    } else {//松开
                        //如果之前按下，松开也要上传
                        if (TemCanKey < KeyCanKeyTable.length&& TemCanKey!=0xFF) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
                        }
                        TemCanKey = 0xFF;
                    }
                    break;
            }
        }
        break;
        // Four unsigned payload bytes D4 to D7 are published unchanged.
        case 56://D38
            HandlerCanbus.update(U_CARINF_D38_D4_B70, new int[]{data[start + 6] & 0xFF});
            HandlerCanbus.update(U_CARINF_D38_D5_B70, new int[]{data[start + 7] & 0xFF});
            HandlerCanbus.update(U_CARINF_D38_D6_B70, new int[]{data[start + 8] & 0xFF});
            HandlerCanbus.update(U_CARINF_D38_D7_B70, new int[]{data[start + 9] & 0xFF});
            break;
        case 0x29:
            HandlerCanbus.HandguijNew(data[start+2],data[start+3], true, 1700);
            break;
        case 40:
        {
            // Slots 1 and 2 take bits 7 and 6, swapped when the driver sits on the right: with
            // 0x80, left-hand drive gives slot 2 = 1 and slot 1 = 0, right-hand drive the reverse.
            // Bits 5, 4 and 3 go to slots 4, 3 and 5.
            byte Kuangqi = data[start + 2];
            if (DataCanbus.sDriverOnRight==0) {
                HandlerCanbus.update(2,new int[]{(Kuangqi >> 7)&0x01});
                HandlerCanbus.update(1,new int[]{(Kuangqi >> 6)&0x01});
            }else{

                HandlerCanbus.update(2,new int[]{(Kuangqi >> 6)&0x01});
                HandlerCanbus.update(1,new int[]{(Kuangqi >> 7)&0x01});
            }
            HandlerCanbus.update(4,new int[]{(Kuangqi >> 5)&0x01});
            HandlerCanbus.update(3,new int[]{(Kuangqi >> 4)&0x01});
            HandlerCanbus.update(5,new int[]{(Kuangqi >> 3)&0x01});
        }
        break;
        case 65:
        {
            HandlerCanbus.update(U_CARINF_D41_D0_B7,new int[]{(data[start + 2] >> 7)&0x01});//D41 D0 B7
            HandlerCanbus.update(U_CARINF_D41_D0_B6,new int[]{(data[start + 2] >> 6)&0x01});//D41 D0 B6
            HandlerCanbus.update(U_CARINF_D41_D0_B5,new int[]{(data[start + 2] >> 5)&0x01});//D41 D0 B5
            // Two bytes form a big-endian unsigned 16-bit value; masking with 0xff00 drops sign
            // extension from the high byte, e.g. 0x01, 0x2C gives 300.
            HandlerCanbus.update(U_CARINF_D41_D1_D2,new int[]{(data[start + 3]<<8)&0xff00|((data[start + 4]& 0xFF))});//D41 D1 D2
            HandlerCanbus.update(U_CARINF_D41_D3_D4,new int[]{(data[start + 5]<<8)&0xff00|((data[start + 6]& 0xFF))});//D41 D3 D4
            HandlerCanbus.update(U_CARINF_D41_D5_D6,new int[]{(data[start + 7]<<8)&0xff00|((data[start + 8]& 0xFF))});//D41 D5 D6
            HandlerCanbus.update(U_CARINF_D41_D7_D8,new int[]{(data[start + 9]<<8)&0xff00|((data[start + 10]& 0xFF))});//D41 D7 D8
            //外面
            int D41_D7_D8 = (data[start + 9]<<8)&0xff00|((data[start + 10]& 0xFF));
            // Same D7/D8 word read as a signed 16-bit value and offset by 1000 for tempOut2:
            // 0xFFF6 inverts to 0x0009, plus 1 gives 10, so 990 is sent; 0x0019 gives 1025.
            if ((0x8000&D41_D7_D8)!=0) {
                D41_D7_D8=1000-(((~D41_D7_D8)&0xffff)+1);
            }else {
                D41_D7_D8=1000+D41_D7_D8;
            }
            HandlerMain.tempOut2(D41_D7_D8);
            // Three bytes D9 to D11 form a big-endian 24-bit unsigned value.
            HandlerCanbus.update(U_CARINF_D41_D9_D11,new int[]{(data[start + 11]<<16)&0xff0000|((data[start + 12]<<8)&0xff00)|((data[start + 13]& 0xFF))});//D41 D9 D10 D11
            HandlerCanbus.update(U_CARINF_D41_D12_D13,new int[]{((data[start + 14]<<8)&0xff00)|((data[start + 15]& 0xFF))});//D41 D12 D13
            HandlerCanbus.update(U_CARINF_D41_D14_B70,new int[]{data[start + 16] & 0xFF});
            HandlerCanbus.update(U_CARINF_D41_D15_B70,new int[]{data[start + 17] & 0xFF});
            HandlerCanbus.update(U_CARINF_D41_D17_B70,new int[]{data[start + 19] & 0xFF});
            // Payload byte D16 (start + 18) is not published as a code; its bits 4 and 5 feed the
            // 360-view handling instead.
            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 18]>>0x04)&0x01, (data[start + 18]>>0x05)&0x01,0);
        }
        break;
        // Only sub-type 0x01 is handled: bits 3 and 4 of the next byte drive the 360-view handling
        // and the raw byte is sent to the callback list under code 1049 with a leading 0x0b.
        case (byte) 0x7D:
            switch (data[start + 2] & 0xFF) {
                case 0x01:
                    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start+3]>>0x03)&0x01, (data[start+3]>>0x04)&0x01,0);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049,
                            new int[]{0x0b, (data[start+3] & 0xFF)}, null,
                            null);
                    break;
                default:
                    break;
            }
            break;
        // Both frame types carry the four rear radar bytes, each converted by CarGetRadarDistance.
        case 0x22:
        case 0x24:
        {
            int rl = (data[start + 2] & 0xFF);
            int rml = (data[start + 3] & 0xFF);
            int rmr = (data[start + 4] & 0xFF);
            int rr = (data[start + 5] & 0xFF);
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(rl));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(rml));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(rmr));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(rr));
        }
        break;
        case 0x25:
        {
            int fl = (data[start + 2] & 0xFF);
            int fml = (data[start + 3] & 0xFF);
            int fmr = (data[start + 4] & 0xFF);
            int fr = (data[start + 5] & 0xFF);
            // All-zero front readings turn radar off. Otherwise radar is turned on and the
            // 1-second radar tick started only when some value changed since the previous frame
            // and sHostBackcar is 0, so an unchanged frame does not restart it.
            if (fl == 0 && fml == 0 && fmr == 0 && fr == 0) {
                HandlerMain.radar(0);
            } else if (!(Type1Xp1Data.RadarFl == fl && Type1Xp1Data.RadarFml == fml
                    && Type1Xp1Data.RadarFmr == fmr
                    && Type1Xp1Data.RadarFr == fr)
                    && DataMain.sHostBackcar==0) {
                HandlerMain.radar(1);
                Type1Xp1Data.radarnum = 4;
                HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
            }
            // Stored only after the comparison above, which must see the previous frame's values.
            Type1Xp1Data.RadarFl = fl;
            Type1Xp1Data.RadarFml = fml;
            Type1Xp1Data.RadarFmr = fmr;
            Type1Xp1Data.RadarFr = fr;
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 0xFF));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 0xFF));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 0xFF));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 0xFF));
        }
        break;
        case 0x23:
        {
            int index = data[start + 2] & 0xFF;
            int id = data[start + 3] & 0xFF;
            int temp = data[start + 4] & 0xFF;
            int wind = data[start + 7] & 0xFF;
            int mode = data[start + 5] & 0xFF;
            int mode2 = data[start + 6] & 0xFF;
            // Each bit of payload byte 0, from bit 7 down to bit 0, goes to slots 10, 11, 12, 53,
            // 13, 62, 16 and 15; cmdAirToCanbus later reads slots 10 to 13, 15 and 16 as the
            // current states.
            HandlerCanbus.update(10, new int[]{
                    (index >> 7) & 0x01});
            HandlerCanbus.update(11, new int[]{
                    (index >> 6) & 0x01});
            HandlerCanbus.update(12, new int[]{
                    (index >> 5) & 0x01});
            HandlerCanbus.update(53, new int[]{
                    (index >> 4) & 0x01});
            HandlerCanbus.update(13, new int[]{
                    (index >> 3) & 0x01});
            HandlerCanbus.update(62, new int[]{
                    (index >> 2) & 0x01});
            HandlerCanbus.update(16, new int[]{
                    (index >> 1) & 0x01});
            HandlerCanbus.update(15, new int[]{
                    (index >> 0) & 0x01});

            int w = 0;
            int f = 0;
            int b = 0;
            // The low nibble selects flags for slots 19, 20 and 18: 0 sets b, 1 sets b and f, 2
            // sets f, 3 sets w and f, and any other value leaves all three 0; the nibble itself
            // always goes to slot 77.
            switch (id & 0x0f) {
                case 0:
                    b = 1;
                    break;
                case 1:
                    b = 1;
                    f = 1;
                    break;
                case 2:
                    f = 1;
                    break;
                case 3:
                    w = 1;
                    f = 1;
                    break;
                default:
                    break;
            }
            HandlerCanbus
                    .update(19, new int[]{b});
            HandlerCanbus
                    .update(20, new int[]{f});
            HandlerCanbus.update(18, new int[]{w});
            HandlerCanbus.update(77, new int[]{(id & 0x0f)});

            HandlerCanbus.update(21, new int[]{temp});

            // When this system property is true, bytes start + 5 and start + 6 trade places before
            // mapping to slots 27 and 28.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {//反转左右温度
                int t = mode;
                mode = mode2;
                mode2 = t;
            }

            // 0 maps to -2, 0xFE to -1 and 0xFF to -3; any other byte is published as its unsigned
            // value, e.g. 0x20 gives 32.
            switch (mode) {
                case 0:
                    HandlerCanbus.update(27,
                            new int[]{-2});
                    break;
                case 0xfe:
                    HandlerCanbus.update(27,
                            new int[]{-1});
                    break;
                case 0xff:
                    HandlerCanbus.update(27,
                            new int[]{-3});
                    break;
                default:
                    HandlerCanbus.update(27,
                            new int[]{mode});
                    break;
            }

            switch (mode2) {
                case 0:
                    HandlerCanbus.update(28,
                            new int[]{-2});
                    break;
                case 0xfe:
                    HandlerCanbus.update(28,
                            new int[]{-1});
                    break;
                case 0xff:
                    HandlerCanbus.update(28,
                            new int[]{-3});
                    break;
                default:
                    HandlerCanbus.update(28,
                            new int[]{mode2});
                    break;
            }
        }
        break;
        default:
            break;
        }
    }

    @Override
    public void in() {
        // in() must be paired with out(), which removes both the ACC notify and this second tick.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendTime);

        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus",
        };

        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;
        // In portrait the air-control capability is switched off even though the air screen
        // exists; the key 0x0A branch opens that screen instead.
        if (App.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT){
            CANBUS_INFO.mExistAirControl = 0;
        }
        // Codes 33 to 42 in this list are the ones matched by cases in cmdAirToCanbus.
        CANBUS_INFO.mAirControlSupport = new int[]{
                33,
                34, 35,
                36, 37,
                38, 39,
                41, 42, 68};

    }

    @Override
    public void out() {
        // Also stops the ACC tick that Type1Xp1Data may have scheduled.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerCanbus.removeSecondTick(mSendTime);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    private void CarAir_cmd(int index, int value) {
        // Air command frame 0xE3 0x83 with a 2-byte payload: control index, then value.
        ToolkitDev.writeMcu(0xE3, (byte) 0x83, 2, index, value);
    }

    /**
     * value[0] is the control code and value[1] the requested state; null or shorter arrays are
     * ignored. For state-checked controls a command is sent only if DATA disagrees, e.g. code 33
     * with value[1] = 1 and DATA[10] = 0 sends (0xA8, 1), while DATA[10] = 1 sends nothing.
     */
    @Override
    public void cmdAirToCanbus(int[] value) {
        if (value == null || value.length < 2) {
            return;
        }
        switch (value[0]) {
            case 33:
                // 0xA8 is sent with value 1 both to switch on and off, as 0xA3 with 4 is for code
                // 36.
                if ((value[1] != 0)) {
                    if (DataCanbus.DATA[10] == 0) {
                        CarAir_cmd(0xA8, 1);
                    }
                } else {
                    if (DataCanbus.DATA[10] == 1) {
                        CarAir_cmd(0xA8, 1);
                    }
                }
                break;
            case 34:
                if ((value[1] != 0)) {
                    if (DataCanbus.DATA[11] == 0) {
                        CarAir_cmd(0xA4, 1);
                    }
                } else {
                    if (DataCanbus.DATA[11] == 1) {
                        CarAir_cmd(0xA4, 0);
                    }
                }
                break;
            case 35:
                if ((value[1] != 0)) {
                    if (DataCanbus.DATA[13] == 0) {
                        CarAir_cmd(0xA9, 1);
                    }
                } else {
                    if (DataCanbus.DATA[13] == 1) {
                        CarAir_cmd(0xA9, 0);
                    }
                }
                break;
            case 36:
                if ((value[1] != 0)) {
                    if (DataCanbus.DATA[15] == 0) {
                        CarAir_cmd(0xA3, 4);
                    }
                } else {
                    if (DataCanbus.DATA[15] == 1) {
                        CarAir_cmd(0xA3, 4);
                    }
                }
                break;
            case 37:
                if ((value[1] != 0)) {
                    if (DataCanbus.DATA[16] == 0) {
                        CarAir_cmd(0xA7, 1);
                    }
                } else {
                    if (DataCanbus.DATA[16] == 1) {
                        CarAir_cmd(0xA7, 0);
                    }
                }
                break;
            case 38:
                // Switching on sends 0 and switching off sends 1, checked against slot 12.
                if ((value[1] != 0)) {
                    if (DataCanbus.DATA[12] == 0) {
                        CarAir_cmd(0xA5, 0);
                    }
                } else {
                    if (DataCanbus.DATA[12] == 1) {
                        CarAir_cmd(0xA5, 1);
                    }
                }
                break;
            case 39:
                // Only -2 and -1 produce a command; any other value is ignored.
                switch (value[1]) {
                    case -2:
                        CarAir_cmd(0xA0, 0);
                        break;
                    case -1:
                        CarAir_cmd(0xA0, 1);
                        break;
                }
                break;
            case 41:
                // Codes 41 and 42 send on every call, without comparing to DATA.
                if ((value[1] != 0)) {
                    CarAir_cmd(0xA1, 1);
                } else {
                    CarAir_cmd(0xA1, 0);
                }
                break;
            case 42:
                if ((value[1] != 0)) {
                    CarAir_cmd(0xA2, 1);
                } else {
                    CarAir_cmd(0xA2, 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void cmd(int what, int[] ivalues, float[] fvalues, String[] svalues)
            throws RemoteException {
        // Only what = 0 is handled: the first two ivalues are written as the same 0x83 frame
        // CarAir_cmd sends; fewer than two values sends nothing.
        switch (what) {
            case 0:
                if (ivalues != null && ivalues.length > 1) {
                    ToolkitDev.writeMcu(0xE3, 0x83, 2, ivalues[0],
                            ivalues[1]);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ivalues, float[] fvalues, String[] svalues)
            throws RemoteException {

        // No queries are answered; every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
            throws RemoteException {
        // Immediately replays the stored value so a new callback does not wait for the next frame;
        // codes outside 0 to 113 get no reply.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode,
                    new int[]{DataCanbus.DATA[updateCode]});
        }
    }

}
