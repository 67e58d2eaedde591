/*
 * Links the head unit to a CAN adapter. in() turns on panel power, asks the adapter for several
 * data frames, and subscribes to radio and playback events plus a one-second tick; out() turns
 * power off and removes every one of those subscriptions. onHandle() reads each incoming frame by
 * its first byte and passes the values on as numbered HandlerCanbus updates, radar levels,
 * steering angle or key events. In the other direction, CarDisNormal() sends a text frame that
 * names the current source, and mSendTime sends the clock. The instance fields TemCanKey and
 * recguij keep state from one frame to the next, and the static radiochannel_temp keeps state from
 * one tick to the next.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0417_RZC_Benz_MLSeries extends CanbusBase {
    public static final int U_CARASSIST_BEGIN = 98;        // 驾驶辅助
    public static final int U_CARASSIST_STATUS = 99;    // 驾驶辅助
    public static final int U_RADARBEEP_STATUS = 100; // 倒车雷达总开关
    public static final int U_CARASSIST_END = 101;        // 驾驶辅助
    public static final int U_CNT_MAX = 101;
    private static int radiochannel_temp = 0;
    int CanKey = 0;
    /**
     * Pairs of {adapter key code, key value passed to HandlerAnalysis.keyEvent}. Codes 1 to 10
     * come from steering wheel frames (0x20). Codes 0x81 and up are panel frames (0x27): the panel
     * code is OR'ed with 0x80, so panel code 0x0a looks up 0x8a and gives key 14.
     */
    int[][] KeyCanKeyTable = {{1, 7}, {2, 8},
            {3, 3}, {4, 4},
            {5, 18}, {6, 26},
            {7, 2}, {8, 13},
            {9, 6}, {10, 12},

            {0x81, 3}, {0x82, 4},
            {0x83, 3}, {0x84, 4},
            {0x85, 3}, {0x86, 4},
            {0x87, 5}, {0x88, 6},
            {0x89, 5}, {0x8a, 14},
            {0x8b, 12}
    };

    /**
     * Rebuilds and resends the source display each time a subscribed radio or playback event
     * fires.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            CarDisNormal();
        }
    };


    /**
     * Runs every second and resends the display only when the app is the radio and the radio
     * channel differs from the last one sent. The first differing value gets stored, so later
     * ticks with the same channel send nothing.
     */
    private Runnable mCarDisNormal_radio = new Runnable() {
        @Override
        public void run() {
            if (DataRadio.sChannel != radiochannel_temp && DataMain.sAppId == 1) {
                radiochannel_temp = DataRadio.sChannel;
                CarDisNormal();
            }
        }
    };

    /**
     * Runs every second. The clock frame holds a 24-hour flag (0 = 24-hour, 1 = 12-hour), then
     * year minus 2000, a 1-based month (Time.month starts at 0), day, hour and minute.
     */
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time TimeNow = new Time(Time.getCurrentTimezone());
            TimeNow.setToNow();
            ToolkitDev.writeMcu(0xE3, 0xC5, 6, DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1, (byte) (TimeNow.year - 2000), (byte) (TimeNow.month + 1), (byte) TimeNow.monthDay, (byte) TimeNow.hour, (byte) TimeNow.minute);
        }
    };
    /**
     * Index into KeyCanKeyTable of the last key pressed, used when the release arrives. 0xff means
     * no key is held.
     */
    int TemCanKey = 0xff;
    /**
     * Set once a 0x7D/0x08 steering angle frame arrives. After that, 0x26 angle frames are
     * ignored. Nothing in this class sets it back to false.
     */
    boolean recguij = false;

    @Override
    public void in() {
        // Declares door and air data present and rotation absent, so that the rest of the app
        // shows the matching views.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistRotating = 0;

        // 请求面板供电
        CarPowerOffToCanHandle(1);
        // 请求车内按键所需数据
        CarRequestToCanHandle(0x21);
        // Each request frame asks the adapter to send the frame type it names. These types match
        // the cases in onHandle (0x21 body info, 0x25 driver assist, 0x26 steering angle, 0x30
        // version).
        CarRequestToCanHandle(0x24);
        CarRequestToCanHandle(0x25);
        CarRequestToCanHandle(0x26);
        CarRequestToCanHandle(0x30);

        // The same runnable is registered for every event, so any frequency, band, list, play
        // time, track or app change resends the whole display frame.
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_LIST.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        HandlerCanbus.addSecondTick(mCarDisNormal_radio);
        HandlerCanbus.addSecondTick(mSendTime);
    }

    @Override
    public void out() {
        // Undoes in() in reverse: panel power off, then each listener and tick removed. Without
        // this, the tick runnables would keep writing to the MCU after the module switches away.
        CarPowerOffToCanHandle(0);

        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_LIST.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        HandlerCanbus.removeSecondTick(mCarDisNormal_radio);
        HandlerCanbus.removeSecondTick(mSendTime);
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {

    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts,
                            String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int updateRate) throws RemoteException {
        // Only codes from 0 up to U_CARASSIST_END minus one are answered. Code 100 (radar beep) is
        // accepted and 101 is not. The callback at once gets the current DataCanbus value.
        if (updateCode < 0 || updateCode >= U_CARASSIST_END) {
            return;
        }
        ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
    }

    @Override
    public void onHandle(byte[] data, int offset, int length) {
        // data[offset] is the frame type. Payload fields are read starting at offset+2.
        switch (data[offset]) {
            case 0x30://版本信息
                // The version text is every byte after the two header bytes, decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
                break;
            case 0x41: {//车门
                int b1 = data[offset + 2];
                int doorBits = data[offset + 3];
                // Door bits are applied only when the first payload byte is 0x01. Bits 0 to 4 map
                // to update ids 1 (trunk) through 5 (right front door).
                if (b1 == 0x01) {
                    HandlerCanbus.update(5, new int[]{doorBits >> 4 & 0x01});//右前门
                    HandlerCanbus.update(4, new int[]{doorBits >> 3 & 0x01});//左前门
                    HandlerCanbus.update(3, new int[]{doorBits >> 2 & 0x01});//右后门
                    HandlerCanbus.update(2, new int[]{doorBits >> 1 & 0x01});//左后门
                    HandlerCanbus.update(1, new int[]{doorBits >> 0 & 0x01});//尾箱
                }
            }
            break;
            case 0x21: {  //基础信息
                int b1 = data[offset + 2];
                int b2 = data[offset + 3];
                int b3 = data[offset + 4];
                int b4 = data[offset + 5];
                int b5 = data[offset + 6];
                // 左转向灯
                if (DataMain.sHostBackcar != 1) {
                    // None of this body info is applied while DataMain.sHostBackcar is 1.
                    HandlerCanbus.update(10, new int[]{b1 >> 7 & 0x01});
                    // 右转向灯
                    HandlerCanbus.update(11, new int[]{b1 >> 6 & 0x01});
                    // 远光灯
                    HandlerCanbus.update(12, new int[]{b1 >> 5 & 0x01 ^ 0x01});
                    // 后雾灯
                    HandlerCanbus.update(13, new int[]{b1 >> 4 & 0x01});
                    // 雾灯
                    HandlerCanbus.update(14, new int[]{b1 >> 2 & 0x01});
                    // 小灯
                    HandlerCanbus.update(15, new int[]{b1 >> 1 & 0x01});


                    HandlerCanbus.update(38, new int[]{b1 >> 0 & 0x01});

                    //挡位信息
                    HandlerCanbus.update(77, new int[]{b2 >> 5 & 0x07});
                    //制动信息
                    HandlerCanbus.update(18, new int[]{b2 >> 7 & 0x01});
                    //手刹信息
                    HandlerCanbus.update(19, new int[]{b2 >> 6 & 0x01});

                    //ACC
                    HandlerCanbus.update(20, new int[]{b2 >> 5 & 0x01});
                    //车辆ACFA  偏移量
                    HandlerCanbus.update(21, new int[]{b2 & 0x0f});
                    int temp1, temp2;
                    // When the persist.fyt.reversetemp property is true, the two temperature bytes
                    // swap, so b4 feeds id 27 and b3 feeds id 28.
                    int sContrl = SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? 1 : 0;
                    if (sContrl == 1) {
                        temp1 = b4;
                        temp2 = b3;
                    } else {
                        temp1 = b3;
                        temp2 = b4;
                    }
                    // Raw 0x00 is reported as -2 and raw 0xFE as -3. Any other value v becomes (v
                    // - 32) / 2 + 16, so raw 36 gives 18 and raw 32 gives 16.
                    if ((temp1 & 0x00ff) == 0x00) {
                        HandlerCanbus.update(27, new int[]{-2});
                    } else if ((temp1 & 0x00ff) == 0xFE) {
                        HandlerCanbus.update(27, new int[]{-3});
                    } else {
                        HandlerCanbus.update(27, new int[]{((temp1 - 32) / 2) + 16});
                    }
                    if ((temp2 & 0x00ff) == 0x00) {
                        HandlerCanbus.update(28, new int[]{-2});
                    } else if ((temp2 & 0x00ff) == 0xFE) {
                        HandlerCanbus.update(28, new int[]{-3});
                    } else {
                        HandlerCanbus.update(28, new int[]{((temp2 - 32) / 2) + 16});
                    }
                    // b5 holds two 2-bit fields: bits 0-1 go to id 29 and bits 2-3 go to id 30.
                    HandlerCanbus.update(29, new int[]{b5 & 0x3});
                    HandlerCanbus.update(30, new int[]{b5 >> 2 & 0x3});
                }
                break;
            }
            case 0x22:  //后雷达
                // Each byte is masked to 0-255 and turned into a display level by
                // CarGetRadarDistance before it goes to HandlerMain.
                HandlerMain.radarRl(CarGetRadarDistance((data[offset + 2] & 0x00ff)));//RL
                HandlerMain.radarRml(CarGetRadarDistance((data[offset + 3] & 0x00ff)));//RML
                HandlerMain.radarRmr(CarGetRadarDistance((data[offset + 4] & 0x00ff)));//RMR
                HandlerMain.radarRr(CarGetRadarDistance((data[offset + 5] & 0x00ff)));//RR
                break;
            case 0x23: //前雷达
                HandlerMain.radarFl(CarGetRadarDistance((data[offset + 2] & 0x00ff)));//FL
                HandlerMain.radarFml(CarGetRadarDistance((data[offset + 3] & 0x00ff)));//FML
                HandlerMain.radarFmr(CarGetRadarDistance((data[offset + 4] & 0x00ff)));//FMR
                HandlerMain.radarFr(CarGetRadarDistance((data[offset + 5] & 0x00ff)));//FR
                break;
            case 0x25: {//驾驶辅助状态
                int b0 = data[offset + 2];
                // Bit 1 is the driver assist status and bit 0 is the master switch for the
                // reversing radar beep.
                HandlerCanbus.update(U_CARASSIST_STATUS, new int[]{b0 >> 1 & 0x01});
                HandlerCanbus.update(U_RADARBEEP_STATUS, new int[]{b0 >> 0 & 0x01});
                break;
            }
            case 0x26://方向盘转角
                if (!recguij) {
                    // The angle comes from byte 2 plus the low three bits of byte 3, with 540
                    // passed as the range. It is only used until recguij is set by a 0x7D/0x08
                    // frame.
                    HandlerCanbus.HandguijNew4(data[offset + 2], data[offset + 3] & 0x07, false, 540);
                }
                break;
            case 0x20: {//方向盘按键信息
                int keyCode = data[offset + 2];
                int keyState = data[offset + 3];
                // Each matching code other than zero saves its table index in TemCanKey. If
                // nothing matches, the loop leaves i equal to the table length.
                CanKey = keyCode & 0xff;
                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // State 0x00 is a release. It sends the key saved in TemCanKey with state 1 even
                // when the release carries code 0. For example, pressing code 5 sends key 18 with
                // state 0, and a later release with code 0 sends key 18 with state 1.
                if ((keyState & 0xff) == 0x00) {
                    if (i <= KeyCanKeyTable.length && TemCanKey < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                } else {
                    // Any state other than zero is a press. It sends state 0 for the matched
                    // entry, and a code not in the table sends nothing.
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                }
                break;
            }
            case 0x27: {//面板按键信息
                int keyCode = data[offset + 2];
                int keyState = data[offset + 3];
                CanKey = (keyCode & 0xff | 0x80);
                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // On panel frames, state 0x01 is a press and 0x00 is a release. Other states only
                // update TemCanKey.
                if ((keyState & 0xff) == 0x01) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((keyState & 0xff) == 0x00) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    // Clearing the saved index after a release means a second release frame sends
                    // no key event.
                    TemCanKey = 0xff;
                }
                break;
            }
            case 0x7D://CPL
                switch (data[offset + 2] & 0xFF) {
                    case 0x08: {
                        byte _H1 = data[offset + 3];
                        byte _L1 = data[offset + 4];
                        HandlerCanbus.HandguijNew(_H1, _L1, true, 540);
                        // From here on, the full angle from this frame replaces the 0x26 angle.
                        recguij = true;
                        break;
                    }
                    case 0x0a: {
                        // Little-endian 16-bit value: byte 3 is the low byte and byte 4 is the
                        // high byte.
                        int _value = (data[offset + 3] & 0xff | data[offset + 4] << 8 & 0xff00);
                        HandlerCanbus.update(1032, new int[]{_value});
                        break;
                    }
                    case 0x01:
                        // The persist.fyt.leftrightlighttype property picks which Type1Xp1Data
                        // handler gets bits 3 and 4 of byte 3 (the turn signal states) for the 360
                        // view.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0){
                            Type1Xp1Data.CanbusRightAndLeft360View((data[offset + 3] >> 3) & 0x01, (data[offset + 3] >> 4) & 0x01, 0);
                        } else{
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[offset + 3] >> 3) & 0x01, (data[offset + 3] >> 4) & 0x01, 0);
                        }
                        break;
                    case 0x03: {
                        // 车速
                        int _value = (data[offset + 3] & 0xff | data[offset + 4] << 8 & 0xff00);
                        // The raw speed is scaled down by 100, with integer truncation. Bytes 0x10
                        // 0x27 give 0x2710 = 10000, so the speed is 100. It goes both to id 1031
                        // and to callback code 1049 as {1, speed}.
                        int _speek = _value / 100;
                        HandlerCanbus.update(1031, new int[]{_speek});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, _speek}, null, null);
                        break;
                    }
                    default:
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Turns the adapter's distance level 1-7 into the app's radar scale (0, 1, 2, 3, 5, 7, 8). Any
     * other value, including 0, gives 0x0a. For example, level 5 gives 5.
     */
    public int CarGetRadarDistance(int data) {
        switch (data) {
            case 0x01:
                return 0x00;//0.3M
            case 0x02:
                return 0x01;//0.5M
            case 0x03:
                return 0x02;//0.8M
            case 0x04:
                return 0x03;//1.0M
            case 0x05:
                return 0x05;//1.5M
            case 0x06:
                return 0x07;//==》2M
            case 0x07:
                return 0x08;//==》2.5M
            default:
                return 0x0a;
        }
    }

    /**
     * Builds a 37-slot frame: subsystem 0xE3, channel 0xC4, length 34, the source id at index 3,
     * and ASCII text from index 4. Slots with no text stay 0. The frame is sent even when the app
     * id is not handled, and then it carries only the source id.
     */
    public static void CarDisNormal() {
        int[] CarBuffer1 = new int[37];

        int i = 0;
        for (i = 0; i < CarBuffer1.length; i++) {
            CarBuffer1[i] = 0;
        }
        CarBuffer1[0] = (byte) 0xE3;        // 子系统
        CarBuffer1[1] = (byte) 0xC4;        // 通道
        CarBuffer1[2] = 34;            // 长度

        CarBuffer1[3] = (byte) CarDisSourceId();
        switch (DataMain.sAppId) {
            case 1: {    // 收音机
                int[] Arrayrec = new int[20];
                String Rec_buf = new String();

                // On bands 0 and 1 the frequency is written as its digits, with the part below 100
                // padded to two digits, so 1503 gives "1503". On FM bands it is split around a
                // dot, so 10150 gives "101.50".
                switch (DataRadio.sBand) {
                    case 0:
                    case 1:
                        Arrayrec[1] = DataRadio.sFreq / 100;
                        Arrayrec[0] = DataRadio.sFreq % 100;
                        if (Arrayrec[0] < 10) {
                            Rec_buf = Integer.toString(Arrayrec[1]) + "0" + Integer.toString(Arrayrec[0] & 0x000000ff);
                        } else {
                            Rec_buf = Integer.toString(Arrayrec[1]) + Integer.toString(Arrayrec[0] & 0x000000ff);
                        }
                        break;
                    case 0x10000://FM1
                    case 0x10001://FM2
                    case 0x10002://FM3
                        Arrayrec[1] = DataRadio.sFreq / 100;
                        Arrayrec[0] = DataRadio.sFreq % 100;

                        Rec_buf = Integer.toString(Arrayrec[1]) + "." + Integer.toString(Arrayrec[0]);
                        break;
                    default:
                        break;
                }

                // 填充数据
                try {
                    // The text is copied byte by byte into the frame after the header. If encoding
                    // fails, the stack trace is printed and the frame is still sent without the
                    // text.
                    byte[] temp = Rec_buf.getBytes("utf-8");
                    for (i = 0; i < temp.length; i++) {
                        CarBuffer1[4 + i] = temp[i];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            break;
            case 4:// DVD
            case 7:// CDC
                int[] Arraydvd = new int[20];
                String Dvd_buf = new String();

                // Track numbers keep only their last two digits, and time is minutes within the
                // hour and seconds. Track 3 of 12 at 95 s gives "3/12  1:35".
                Arraydvd[0] = DataDvd.sPlayTrack % 100;    // 当前播放第几首歌曲
                Arraydvd[1] = DataDvd.sTotalTrack % 100;    // 一共几首歌
                Arraydvd[2] = (DataDvd.sPlayTime % 3600) / 60;    // 计时分钟
                Arraydvd[3] = DataDvd.sPlayTime % 60;    // 计时秒钟
                // 填充数据
                Dvd_buf = Integer.toString(Arraydvd[0]) + "/" + Integer.toString(Arraydvd[1]) + "  " + Integer.toString(Arraydvd[2]) + ":" + Integer.toString(Arraydvd[3]);

                try {
                    byte[] temp = Dvd_buf.getBytes("utf-8");
                    for (i = 0; i < temp.length; i++) {
                        CarBuffer1[4 + i] = temp[i];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;
            case 8:// CD, U盘, SD卡, USB
            case 9:// CD, U盘, SD卡, USB
            case 10:// CD, U盘, SD卡, USB
                int[] Arraycd = new int[20];
                String Cd_buf = new String();

                // sTrack and sTrackCnt are split into a hundreds part and the last two digits,
                // then put back together without separators. Track 112 of 120 at 95 s gives
                // "112/120  1:35".
                Arraycd[0] = DataMain.sTrack / 100;        // 当前播放的张
                Arraycd[1] = DataMain.sTrack % 100;        // 当前播放的首
                Arraycd[2] = DataMain.sTrackCnt / 100;    // 一共的张
                Arraycd[3] = DataMain.sTrackCnt % 100;    // 一共的首
                Arraycd[4] = (DataMain.sPlayTime % 3600) / 60;    // 计时分钟
                Arraycd[5] = DataMain.sPlayTime % 60;    // 计时秒钟
                // 填充数据
                Cd_buf = Integer.toString(Arraycd[0]) + Integer.toString(Arraycd[1]) + "/" + Integer.toString(Arraycd[2]) + Integer.toString(Arraycd[3]) + "  " + Integer.toString(Arraycd[4]) + ":" + Integer.toString(Arraycd[5]);
                try {
                    byte[] temp = Cd_buf.getBytes("utf-8");
                    for (i = 0; i < temp.length; i++) {
                        CarBuffer1[4 + i] = temp[i];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;
            default:
                break;
        }

        // 发送数据
        ToolkitDev.writeMcu(CarBuffer1);
    }

    private void CarPowerOffToCanHandle(int data) {
        int Check = 0;
        // The checksum is 0xFF minus the sum of the command byte 0x81, the length byte 0x01 and
        // the data, kept to 8 bits. Power on (data 1) gives 0xFF - 0x83 = 0x7C.
        Check = 0x81 + 0x01 + data;
        Check = 0xFF - Check;
        ToolkitDev.writeMcu(0xE3, 0x2E, 0x81, 0x01, data, Check & 0x000000ff);
    }

    private void CarRequestToCanHandle(int data) {
        int Check = 0;
        // 0x91 is the command byte 0x90 plus the length 0x01. A request for 0x21 gives 0xFF - 0xB2
        // = 0x4D.
        Check = 0x91 + data;
        Check = 0xFF - Check;
        ToolkitDev.writeMcu(0xE3, 0x2E, 0x90, 0x01, data, Check & 0x000000ff);
    }

    private void CarRequestToCanHand2(int data, int data2) {
        int Check = 0;
        // Same checksum as the one-byte request, but the length byte is 2, so the constant is 0x92
        // and both data bytes are added.
        Check = 0x92 + data + data2;
        Check = 0xFF - Check;
        ToolkitDev.writeMcu(0xE3, 0x2E, 0x90, 0x02, data, data2, Check & 0x000000ff);
    }

    /**
     * Maps the app id, and for the radio its band, to the adapter's source code. The array starts
     * at zero, so an app id or band with no case gives source code 0.
     */
    private static int CarDisSourceId() {

        int[] CarBuffer1 = new int[1];
        switch (DataMain.sAppId) {
            case 0:
                CarBuffer1[0] = 0x0c;
                break;
            case 1:            // 收音机
                switch (DataRadio.sBand) {
                    case 0:
                        CarBuffer1[0] = 0x04;
                        break;
                    case 1:
                        CarBuffer1[0] = 0x05;
                        break;
                    case 0x10000:
                        CarBuffer1[0] = 0x01;
                        break;
                    case 0x10001:
                        CarBuffer1[0] = 0x02;
                        break;
                    case 0x10002:
                        CarBuffer1[0] = 0x03;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                CarBuffer1[0] = 0x0b;
                break;
            case 3:
                CarBuffer1[0] = 0x0b;
                break;
            case 4:        // DVD
                CarBuffer1[0] = 0x06;
                break;
            case 5:
                CarBuffer1[0] = 0x08;
                break;
            case 6:
                CarBuffer1[0] = 0x08;
                break;
            case 7:
                // 07 is an octal literal equal to 7.
                CarBuffer1[0] = 07;
                break;
            case 8:
            case 9:
            case 10:
                CarBuffer1[0] = 0x09;
                break;
        }
        return CarBuffer1[0];
    }
}
