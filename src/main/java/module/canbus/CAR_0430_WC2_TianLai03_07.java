/*
 * Decodes another vehicle's bus frames, keyed by the byte at offset+1, and publishes climate,
 * outside temperature, knob turns, steering keys, CD status, mileage and speed through
 * HandlerCanbus, HandlerMain and HandlerAnalysis. Parts of three decoders run only while
 * DataCanbus.isAnalysisByServer() is true. State kept across frames includes the key lookup
 * fields, the knob positions turnvalue and turnvalue2 (reset to 0 on ACC on) and the CD display
 * toggle. in() also sends an MCU setup frame, sends the language on each language change and
 * registers mSendTime, which writes the clock to the MCU whenever the 10-second bucket or the
 * 24-hour setting changes.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ToolkitMisc;

public class CAR_0430_WC2_TianLai03_07 extends CanbusBase {
    /**
     * Ids 98 to 111 are this car's: the CD values sit between U_CDC_BEGIN and U_CDC_END, followed
     * by mileage, engine speed and speed. U_CNT_MAX is one past the last and bounds register().
     */
    public static final int U_CUR_SPEED = 110;
    public static final int U_ENGINE_SPEED = 111;
    public static final int U_CARINFO_JY_TOTAL_MILES = 109;
    public static final int U_CNT_MAX = 112;

    public static final int U_CDC_BEGIN = 98;
    public static final int U_CD_DISC_STATE = 99;//光驱状态
    public static final int U_CD_DISC_TYPE = 100;
    public static final int U_CD_CURRENT_DISC_TRACK = 101;//曲目
    public static final int U_CD_CURRENT_TIME = 102;
    public static final int U_CD_DISC_WORK_STATE = 103;//光驱工作状态
    public static final int U_CD_STATE = 104;
    public static final int U_CD_SHOW = 105;

    public static final int U_CDC_END = 108;
    /**
     * Both start at -1, so the first clock tick always differs from them and sends the time.
     */
    private long mLastMillis = -1;
    private int mLastFormat = -1;
    /**
     * In Java only TemCanKey and TemCanKey3 take the 0xFF initializer; CanKey and the rest start at
     * 0.
     */
    int CanKey, TemCanKey = 0xFF, CanKey2, CanKey3, TemCanKey2, TemCanKey3 = 0xFF, showValue;
    /**
     * Maps a bus key code to a key id, scanned linearly with the first match winning. Rows holding
     * -1 pass -1 as the key id to keyEvent when matched.
     */
    int[][] KeyCanKeyTable = new int[][]{{0x01, 25},
            {0x02, 34},
            {0x03, 35},
            {0x08, -1},
            {0x17, 3},
            {0x18, 4},
            {0x4D, 33},
            {0x25, 65},
            {0x26, 73},
            {0x3C, 66},
            {0x4E, 32},
            {0x47, 74},
            {0x48, 75},
            {0x4F, -1},
            {0x50, -1},
            {0x51, -1},
            {0x52, -1},
            {0x53, 12},
    };

    /**
     * The last absolute positions of the two knobs from 0x22 frames. Each new frame turns the
     * difference into repeated key events.
     */
    int turnvalue = 0;
    int turnvalue2 = 0;

    /**
     * Runs on ACC on, so the next knob frame is measured from 0 again.
     */
    Runnable mAccOnOffInit = new Runnable() {
        @Override
        public void run() {
            turnvalue = 0;
            turnvalue2 = 0;
        }
    };

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mExistAirControl = 0;

        EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
        HandlerCanbus.addSecondTick(mSendTime);
        ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 9, 4);
        EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
    }

    @Override
    public void out() {
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
    }

    private void Language_cmd(int LangID) {
        // Language 0 is sent as 1 and any other language id as 2.
        ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0x9A, 1, LangID == 0 ? 1 : 2);
    }

    private Runnable mLanguage = new Runnable() {

        @Override
        public void run() {
            Language_cmd(DataMain.sLanguage);
        }
    };
    private Runnable mSendTime = new Runnable() {
        Time t;

        @Override
        public void run() {
            t = new Time(Time.getCurrentTimezone());
            t.setToNow();

            // Dividing epoch milliseconds by 10000 groups time into 10-second buckets. The MCU
            // frame therefore goes out at most once per bucket unless the 24-hour setting changes;
            // for example, 12:00:03 and 12:00:07 fall in one bucket and only the first tick sends.
            long millis = t.toMillis(false) / 10000;
            boolean format = DateFormat.is24HourFormat(App.getInstance());
            int formatInt = format ? 1 : 0;
            if (mLastMillis != millis || mLastFormat != formatInt) {
                mLastMillis = millis;
                mLastFormat = formatInt;

                // Only hour, minute and the 24-hour flag vary. Time.hour stays 0..23 whatever
                // display format is chosen.
                ToolkitDev.writeMcu(0xE3, 0x0A, (byte) 0xCB, 0, (byte) t.hour, (byte) t.minute, 0, 0, formatInt, 0, 0, 0, 0);
            }
        }
    };

    @Override
    public void onHandle(byte[] buf, int offset, int size) {
        // The frame type is the second byte here. Constants above 0x7F need the (byte) cast to
        // match the signed value.
        switch (buf[offset+1]) {
            case 0x31: {
                int data0 = 0;
                int data1 = 0;
                int data2 = 0;
                int data5 = 0;
                int data6 = 0;
                int data7 = 0;
                int data8 = 0;
                int data9 = 0;
                data0 = buf[offset + 2];
                data1 = buf[offset + 3];
                data2 = buf[offset + 4];
                data5 = buf[offset + 5];
                data6 = buf[offset + 6];
                data7 = buf[offset + 7];
                data8 = buf[offset + 8];
                data9 = buf[offset + 9];
                // Climate flags come from single bits of offset+2, offset+3 and offset+4 and go to
                // ids 10 to 16 and 65.
                HandlerCanbus.update(10, new int[]{data0 >> 6 & 1});
                HandlerCanbus.update(13, new int[]{data0 >> 3 & 1});

                HandlerCanbus.update(11, new int[]{data1 >> 6 & 1});
                HandlerCanbus.update(12, new int[]{data1 >> 4 & 1});
                HandlerCanbus.update(14, new int[]{data1 >> 2 & 1});

                HandlerCanbus.update(16, new int[]{data2 >> 5 & 1});
                HandlerCanbus.update(65, new int[]{(data2 >> 4) & 1});
                // The low nibble of offset+6 selects the airflow: 3 is foot, 5 foot and body, 6
                // body, and 0x0C window and foot. Any other value clears all three, while the raw
                // nibble still goes to id 77.
                int blowMode = data6 & 0xf;
                int foot = 0;
                int body = 0;
                int win = 0;
                switch (blowMode) {
                    case 3:
                        foot = 1;
                        break;
                    case 5:
                        foot = 1;
                        body = 1;
                        break;
                    case 6:
                        body = 1;
                        break;
                    case 0x0c:
                        win = 1;
                        foot = 1;
                        break;
                }

                HandlerCanbus.update(19, new int[]{body});
                HandlerCanbus.update(20, new int[]{foot});
                HandlerCanbus.update(18, new int[]{win});

                HandlerCanbus.update(77, new int[]{blowMode});
                // The fan level is the low nibble of offset+7.
                HandlerCanbus.update(21, new int[]{data7 & 0xf});

                // The bytes are signed, so 0xFE reads as -2 and 0xFF as -1. These become the
                // markers -2 and -3, and every other value is posted as 0..255.
                if (data8 == -2) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (data8 == -1) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else {
                    HandlerCanbus.update(27, new int[]{data8 & 0xff});
                }
                if (data9 == -2) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (data9 == -1) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else {
                    HandlerCanbus.update(28, new int[]{data9 & 0xff});
                }

                if (DataCanbus.isAnalysisByServer()) {
                    // Both branches below give 600 plus 5 per count of the byte at offset+13. For
                    // example, 0x50 gives 400 and then 1000, while a count of 0 gives 600, which
                    // the check below does not send.
                    int data13 = buf[offset + 13] & 0xff;

                    int tempature = (data13 & 0xff) * 10;
                    tempature = tempature / 2;
                    if (tempature >= 400 && tempature <= 1250) {
                        tempature = 1000 + tempature - 400;
                    } else {
                        tempature = 1000 - (400 - tempature);
                    }
                    if (tempature > 600) {
                        HandlerMain.tempOut(tempature);
                    }
                }
                break;
            }
            case 0x22:
                if (DataCanbus.isAnalysisByServer()) {
                    int data8 = buf[offset + 2];
                    // The knob id is at offset+2 and its absolute position at offset+3, as a
                    // signed byte. Id 1 drives keys 7 and 8; ids 2 to 5 share turnvalue2 and keys
                    // 31 and 30.
                    int valueturn = buf[offset + 3];
                    switch (data8) {
                        case 1:
                            // Each step of difference sends one keyEvent(key, 0), then a single
                            // keyEvent(key, 1) closes the burst. For example, turnvalue 3 and a
                            // frame with 5 send keyEvent(7, 0) twice, then keyEvent(7, 1), and
                            // store 5. Because the position is signed, 0x7F to 0x80 reads as 127
                            // to -128, a drop of 255 steps.
                            if (valueturn != turnvalue) {
                                if (valueturn > turnvalue) {

                                    for (int i = 0; i < valueturn - turnvalue; i++) {
                                        HandlerAnalysis.keyEvent(7, 0);
                                    }
                                    HandlerAnalysis.keyEvent(7, 1);
                                } else if (valueturn < turnvalue) {
                                    for (int i = 0; i < turnvalue - valueturn; i++) {
                                        HandlerAnalysis.keyEvent(8, 0);
                                    }
                                    HandlerAnalysis.keyEvent(8, 1);
                                }
                                turnvalue = valueturn;
                            }
                            break;
                        case 2:
                        case 5:
                        case 3:
                        case 4:
                            if (valueturn != turnvalue2) {
                                if (valueturn > turnvalue2) {

                                    for (int i = 0; i < valueturn - turnvalue2; i++) {
                                        HandlerAnalysis.keyEvent(31, 0);
                                    }
                                    HandlerAnalysis.keyEvent(31, 1);
                                } else if (valueturn < turnvalue2) {
                                    for (int i = 0; i < turnvalue2 - valueturn; i++) {
                                        HandlerAnalysis.keyEvent(30, 0);
                                    }
                                    HandlerAnalysis.keyEvent(30, 1);
                                }
                                turnvalue2 = valueturn;
                            }
                            break;
                    }
                }

                break;
            case 0x21: {
                int data0 = buf[offset + 2];
                int data1 = buf[offset + 3];
                // Code 0x08 with state 1 flips the CD display flag whether or not the server
                // analysis path is active.
                if (data0 == 0x08 && data1 == 1) {
                    showValue = showValue == 0 ? 1 : 0;
                    HandlerCanbus.update(U_CD_SHOW, new int[]{showValue});
                }

                if (DataCanbus.isAnalysisByServer()) {
                    byte datay = buf[offset+2];
                    byte datan = buf[offset+3];
                    int i, j;

                    // Nonzero state sends keyEvent(id, 0) for the matched row. Zero state releases
                    // the row saved in TemCanKey and resets it to 0xFF. j only copies i.
                    CanKey = datay & 0xFF;

                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            j = i;
                            if (CanKey != 0) {
                                TemCanKey = j;
                            }
                            break;
                        }
                    }

                    if ((datan & 0xFF) != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 0xFF;
                    }
                }

                break;
            }
            case (byte) 0x86: {
                byte data0 = buf[offset + 2];
                byte data3 = buf[offset + 3];
                byte data4 = buf[offset + 4];
                byte data5 = buf[offset + 5];
                byte data6 = buf[offset + 6];
                byte data7 = buf[offset + 7];
                byte data8 = buf[offset + 8];
                byte data9 = buf[offset + 9];

                // The CD fields are disc state at offset+3, type at offset+4, play state at
                // offset+8 and work state at offset+9, each as 0..255.
                HandlerCanbus.update(U_CD_DISC_STATE, new int[]{data3 & 0xFF});

                HandlerCanbus.update(U_CD_DISC_TYPE, new int[]{data4 & 0xFF});
                // The track number puts the shifted byte from offset+2 above the byte at offset+5.
                // For 0x20 and 0x05 the value is 2 << 8 | 5 = 517.
                HandlerCanbus.update(U_CD_CURRENT_DISC_TRACK, new int[]{(((data0 >> 4) & 0xFF) << 8)
                        | data5 & 0xFF});
                HandlerCanbus.update(U_CD_CURRENT_TIME, new int[]{ToolkitMisc.makeInt(data6,
                        data7)});
                HandlerCanbus.update(U_CD_STATE, new int[]{data8 & 0xFF});
                HandlerCanbus.update(U_CD_DISC_WORK_STATE, new int[]{data9 & 0xFF});
                break;
            }
            case 0x34: {
                byte data8 = buf[offset + 4];
                byte x = buf[offset + 5];

                // Total mileage combines offset+4 and offset+5 through ToolkitMisc.makeInt.
                // offset+2 and offset+3 are not read.
                int totalMiles = ToolkitMisc.makeInt(data8, x);
                HandlerCanbus.update(U_CARINFO_JY_TOTAL_MILES, new int[]{totalMiles});
                break;
            }
            case 0x32: {
                int data1 = buf[offset + 4];
                int data2 = buf[offset + 5];
                int data6 = buf[offset + 6];
                int data7 = buf[offset + 7];
                // Engine speed is big-endian in offset+4 and offset+5 and goes to U_ENGINE_SPEED
                // and to id 1032. Speed is in offset+6 and offset+7. For example, 0x0B and 0xB8
                // give 3000.
                HandlerCanbus.update(U_ENGINE_SPEED, new int[]{(data1 << 8) & 0xff00 | (data2 & 0xff)});
                HandlerCanbus.update(1032, new int[]{(data1 << 8) & 0xff00 | (data2 & 0xff)});
                HandlerCanbus.update(U_CUR_SPEED, new int[]{(data6 << 8) & 0xff00 | (data7 & 0xff)});
                break;
            }
            case (byte) 0xF0:
                // The bytes after the two header bytes, size-2 of them, are decoded with the
                // platform default charset and reported as the bus version.
                HandlerCanbus.canbusVer(new String(buf, offset + 2, size - 2));
                break;
            default:
                break;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override
    public void register(IModuleCallback callback, int what, int moduleCode)
            throws RemoteException {
        // Ids outside 0..U_CNT_MAX-1 are ignored. Otherwise the stored DataCanbus entry goes to
        // the callback right away.
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callback, what, DataCanbus.DATA[what]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Returns null for every request.
        return null;
    }

}
