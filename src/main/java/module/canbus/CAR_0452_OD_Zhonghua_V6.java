/*
 * Decodes incoming vehicle-bus frames, dispatched on their first byte, into shared data slots
 * (through HandlerCanbus.update), key events, radar distances, reverse state and a version string.
 * It also sends commands back through ToolkitDev.writeMcu: climate toggles, settings, HUD
 * brightness, phone state and the clock. in() hooks the runnables onto event notifiers and
 * one-second tickers, and out() removes the same set. The climate commands read the
 * DataCanbus.DATA slots filled by frame type 3 to decide whether to send anything. Front radar
 * handling shares the Type1Xp1Data radar fields with other code.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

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
import module.radio.EventRadio;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Handler for one vehicle-bus protocol. It keeps its key-release state, the last clock values sent
 * and its ACC retry counter in instance fields.
 */
public class CAR_0452_OD_Zhonghua_V6 extends CanbusBase {
    /**
     * Slot indexes for the fields unpacked from frame type 4. Each name gives the data byte and
     * the bit range. For example, D4_D5_B54 is bits 5..4 of data byte 5, which sits at
     * data[off+7]. The values do not follow the order of the names.
     */
    public static final int U_CARINFO_D4_D0_B70 = 98;
    public static final int U_CARINFO_D4_D1_B0 = 99;
    public static final int U_CARINFO_D4_D1_B1 = 100;
    public static final int U_CARINFO_D4_D1_B2 = 101;
    public static final int U_CARINFO_D4_D1_B5 = 108;
    public static final int U_CARINFO_D4_D1_B6 = 107;
    public static final int U_CARINFO_D4_D2_B0 = 111;
    public static final int U_CARINFO_D4_D2_B1 = 110;
    public static final int U_CARINFO_D4_D2_B32 = 109;
    public static final int U_CARINFO_D4_D3_B30 = 102;
    public static final int U_CARINFO_D4_D3_B54 = 113;
    public static final int U_CARINFO_D4_D3_B7 = 112;
    public static final int U_CARINFO_D4_D4_B70 = 103;
    public static final int U_CARINFO_D4_D5_B20 = 115;
    public static final int U_CARINFO_D4_D5_B3 = 114;
    public static final int U_CARINFO_D4_D5_B54 = 106;
    public static final int U_CARINFO_D4_D5_B6 = 105;
    public static final int U_CARINFO_D4_D5_B7 = 104;
    public static final int U_CARINFO_HUD_BRIGHT = 116;
    /**
     * register accepts slot numbers below this count, which it checks with the literal 117.
     */
    public static final int U_CNT_MAX = 117;
    /**
     * Static, so every instance shares it. It holds the last HUD brightness sent and starts at 4.
     */
    private static int mCarHudBright = 4;
    int CanKey;
    /**
     * 255 means no pressed key is waiting for its release frame. Otherwise it holds a row index
     * into KeyCanKeyTable.
     */
    int TemCanKey = 255;
    /**
     * Each row pairs an incoming key code (column 0) with the key event code it produces (column
     * 1). Codes 7 and 20 both produce 18. Rows 21 and 22 are found by the search but are handled
     * separately in onHandle.
     */
    int[][] KeyCanKeyTable;
    /**
     * Countdown of how many more times CONTROL_CAR_ACCON may send before it removes itself.
     */
    int Recvflag;
    /**
     * mLastFormat and mLastMillis hold the last clock values sent. Both start at -1, so the first
     * tick always sends.
     */
    private int mLastFormat;
    private long mLastMillis;
    private SharedPreferencesHelper mSph;
    /**
     * Not read anywhere shown. The preference calls use the literal key 1 with default 4.
     */
    private final int CAR_HUD_BRIGHT;
    Runnable mAccOnOff;
    Runnable CONTROL_CAR_ACCON;
    private Runnable mBtPhoneState;
    private Runnable mSendTime;
    private Runnable mCarDisNormal;

    public CAR_0452_OD_Zhonghua_V6() {
        this.CanKey = 0;
        this.KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 12}, {7, 18}, {8, 26}, {9, 13}, {16, 5}, {17, 54}, {18, 0}, {19, 24}, {20, 18}, {21, 7}, {22, 8}};
        this.Recvflag = 0;
        this.mAccOnOff = new Runnable() {
            public void run() {
                // On each ACC notification this starts the one-second retry and resets the
                // counter, so a new ACC change restarts the full run.
                HandlerAnalysis.add1STick(CAR_0452_OD_Zhonghua_V6.this.CONTROL_CAR_ACCON);
                CAR_0452_OD_Zhonghua_V6.this.Recvflag = 5;
            }
        };
        this.CONTROL_CAR_ACCON = new Runnable() {
            public void run() {
                // The counter is decremented before the test. Starting from 5 it sends at 4, 3, 2
                // and 1, and removes itself at 0, which gives four sends per ACC event.
                CAR_0452_OD_Zhonghua_V6.this.Recvflag = CAR_0452_OD_Zhonghua_V6.this.Recvflag - 1;
                if (CAR_0452_OD_Zhonghua_V6.this.Recvflag > 0) {
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    if (DataMain.sAccOn == 1) {
                        // Re-applies the saved HUD brightness (default 4) on each retry, but only
                        // while ACC is on.
                        CAR_0452_OD_Zhonghua_V6.this.setCarHUDBright(CAR_0452_OD_Zhonghua_V6.this.mSph.get(1, 4));
                    }
                    return;
                }
                HandlerAnalysis.remove1STick(CAR_0452_OD_Zhonghua_V6.this.CONTROL_CAR_ACCON);
                // Resets the counter so that a later add1STick from another source still gets the
                // full countdown.
                CAR_0452_OD_Zhonghua_V6.this.Recvflag = 5;
            }
        };
        // The preference store is named after the class's simple name. Brightness is saved under
        // key 1.
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.CAR_HUD_BRIGHT = 1;
        this.mBtPhoneState = new Runnable() {
            public void run() {
                int state;
                // Maps DataBt.sPhoneState onto the code sent to the vehicle. Any state not listed
                // is sent as 0.
                switch (DataBt.sPhoneState) {
                    case 0:
                        state = 15;
                        break;
                    case 3:
                        state = 2;
                        break;
                    case 4:
                        state = 1;
                        break;
                    case 5:
                        state = 3;
                        break;
                    default:
                        state = 0;
                        break;
                }
                ToolkitDev.writeMcu(227, -120, 2, 0, state);
            }
        };
        this.mLastMillis = -1;
        this.mLastFormat = -1;
        this.mSendTime = new Runnable() {
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                // The current time in milliseconds divided by 6000. The frame is resent only when
                // this quotient or the 12/24-hour format changes, so most one-second ticks send no
                // date.
                long time = t.toMillis(false) / 6000;
                // 0 for 24-hour display, 1 for 12-hour.
                int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
                if (CAR_0452_OD_Zhonghua_V6.this.mLastMillis != time || CAR_0452_OD_Zhonghua_V6.this.mLastFormat != format) {
                    CAR_0452_OD_Zhonghua_V6.this.mLastMillis = time;
                    CAR_0452_OD_Zhonghua_V6.this.mLastFormat = format;
                    // Seven payload values: year offset, month plus 1 (Time.month counts from 0),
                    // day, hour, minute, then two zeros.
                    ToolkitDev.writeMcu(227, -123,
                            7,
                            (byte) t.year - 2000,
                            (byte) (t.month + 1),
                            (byte) t.monthDay,
                            (byte) t.hour,
                            (byte) t.minute,
                            0,
                            0);
                }
                // Runs on every tick, whether or not the time was sent. It sends 1 or 2 for the
                // two listed bus ids and nothing for any other id.
                switch (DataCanbus.sCanbusId) {
                    case 14221766:
                        ToolkitDev.writeMcu(227, -18, 1, 1);
                        return;
                    case 14287302:
                        ToolkitDev.writeMcu(227, -18, 1, 2);
                        return;
                    default:
                        return;
                }
            }
        };
        this.mCarDisNormal = new Runnable() {
            public void run() {
                Type1Xp1Data.CarDisNormal11();
            }
        };
    }

    /**
     * data[off] selects the frame type. The payload fields are read from off+2 onward. len is used
     * only for the version string.
     */
    public void onHandle(byte[] data, int off, int len) {
        switch (data[off]) {
            case (byte) 2:
                // Byte off+2 is the key code and byte off+3 is the press state. For codes 21 and
                // 22, byte off+3 is a repeat count instead.
                byte cmdType = data[off + 2];
                byte key = data[off + 3];
                this.CanKey = cmdType & 255;
                int i = 0;
                // Linear search over the table. If the code is absent, i ends equal to the table
                // length. A match is remembered in TemCanKey so the release can find the row even
                // if the release frame carries a different code.
                while (i < this.KeyCanKeyTable.length) {
                    if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
                // Codes 21 and 22 send "count" events with action 0, then one with action 1. For
                // example, key=3 gives three 0-events and one 1-event. key=0 gives only the
                // 1-event.
                switch (this.CanKey) {
                    case 21:
                        for (int n = 0; n < (key & 255); n++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        return;
                    case 22:
                        for (int m = 0; m < (key & 255); m++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        return;
                    default:
                        // State 1 sends the press (action 0) for a code found in the table.
                        // Unknown codes are ignored.
                        if ((key & 255) == 1) {
                            if (i < this.KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                                return;
                            }
                            return;
                        } else if ((key & 255) == 0) {
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 255;
                            return;
                        } else {
                            return;
                        }
                }
            case (byte) 3:
                // Frame type 3. The bits of byte off+2 go to slots 10 through 16, 53 and 65.
                // cmdAirToCanbus later reads slots 10, 11, 12, 13, 16 and 65 as the current on/off
                // states.
                HandlerCanbus.update(10, new int[]{(data[off + 2] >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(data[off + 2] >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(data[off + 2] >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(data[off + 2] >> 4) & 1});
                HandlerCanbus.update(14, new int[]{(data[off + 2] >> 3) & 1});
                HandlerCanbus.update(53, new int[]{(data[off + 2] >> 2) & 1});
                HandlerCanbus.update(65, new int[]{(data[off + 2] >> 1) & 1});
                HandlerCanbus.update(16, new int[]{(data[off + 2] >> 0) & 1});
                // Two-bit fields from byte off+7: bits 5..4 go to slot 29 and bits 1..0 go to slot
                // 30.
                HandlerCanbus.update(29, new int[]{(data[off + 7] >> 4) & 3});
                HandlerCanbus.update(30, new int[]{(data[off + 7] >> 0) & 3});
                HandlerCanbus.update(18, new int[]{(data[off + 3] >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(data[off + 3] >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(data[off + 3] >> 5) & 1});
                HandlerCanbus.update(21, new int[]{data[off + 3] & 15});
                
                // When this system property is true, the two temperature bytes go to slots 28 and
                // 27 instead of 27 and 28. The raw values 0 and 32 become -2 and -3, and other
                // values are published unchanged. The return skips the normal mapping below.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp",false)) {
                    if ((data[off + 4] & 255) == 0) {
                        HandlerCanbus.update(28, new int[]{-2});
                    } else if ((data[off + 4] & 255) == 32) {
                        HandlerCanbus.update(28, new int[]{-3});
                    } else {
                       HandlerCanbus.update(28, new int[]{data[off + 4] & 255});
                    }
                    if ((data[off + 5] & 255) == 0) {
                       HandlerCanbus.update(27, new int[]{-2});
                    } else if ((data[off + 5] & 255) == 32) {
                       HandlerCanbus.update(27, new int[]{-3});
                    } else {
                       HandlerCanbus.update(27, new int[]{data[off + 5] & 255});
                    }
                    return;
                }
                
                // Normal mapping: byte off+4 goes to slot 27 and byte off+5 goes to slot 28, with
                // the same 0 → -2 and 32 → -3 substitutions.
                if ((data[off + 4] & 255) == 0) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if ((data[off + 4] & 255) == 32) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else {
                    HandlerCanbus.update(27, new int[]{data[off + 4] & 255});
                }
                if ((data[off + 5] & 255) == 0) {
                    HandlerCanbus.update(28, new int[]{-2});
                    return;
                } else if ((data[off + 5] & 255) == 32) {
                    HandlerCanbus.update(28, new int[]{-3});
                    return;
                } else {
                    HandlerCanbus.update(28, new int[]{data[off + 5] & 255});
                    return;
                }
            case (byte) 4:
                // Frame type 4. Data byte N is read from off+2+N and split into the U_CARINFO
                // slots named after it.
                HandlerCanbus.update(U_CARINFO_D4_D0_B70, new int[]{data[off + 2] & 255});
                HandlerCanbus.update(U_CARINFO_D4_D1_B0, new int[]{(data[off + 3] >> 0) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D1_B1, new int[]{(data[off + 3] >> 1) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D1_B2, new int[]{(data[off + 3] >> 2) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D3_B30, new int[]{(data[off + 5] >> 0) & 15});
                HandlerCanbus.update(U_CARINFO_D4_D4_B70, new int[]{data[off + 6] & 255});
                HandlerCanbus.update(U_CARINFO_D4_D5_B7, new int[]{(data[off + 7] >> 7) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D5_B6, new int[]{(data[off + 7] >> 6) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D5_B54, new int[]{(data[off + 7] >> 4) & 3});
                HandlerCanbus.update(U_CARINFO_D4_D1_B6, new int[]{(data[off + 3] >> 6) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D1_B5, new int[]{(data[off + 3] >> 5) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D2_B32, new int[]{(data[off + 4] >> 2) & 3});
                HandlerCanbus.update(U_CARINFO_D4_D2_B1, new int[]{(data[off + 4] >> 1) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D2_B0, new int[]{(data[off + 4] >> 0) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D3_B7, new int[]{(data[off + 5] >> 7) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D3_B54, new int[]{(data[off + 5] >> 4) & 3});
                HandlerCanbus.update(U_CARINFO_D4_D5_B3, new int[]{(data[off + 7] >> 3) & 1});
                HandlerCanbus.update(U_CARINFO_D4_D5_B20, new int[]{(data[off + 7] >> 0) & 7});
                return;
            case (byte) 6:
                byte n5 = data[off + 2];
                // For a left-hand driver, bit 6 goes to slot 1 and bit 7 to slot 2. A right-hand
                // driver swaps them. Bits 3 to 5 are published the same way in both cases.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(n5 >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(n5 >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(n5 >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(n5 >> 6) & 1});
                }
                HandlerCanbus.update(3, new int[]{(n5 >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(n5 >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(n5 >> 3) & 1});
                return;
            case (byte) 10:
                // Passes bytes off+3 and off+4 along with the inverse of bit 0 of byte off+2 (1
                // becomes 0, 0 becomes 1) and the fixed value 5408.
                HandlerCanbus.HandguijNew2(data[off + 3], data[off + 4], (data[off + 2] & 1) == 1 ? 0 : 1, 5408);
                return;
            case (byte) 34:
                // Rear radar: each raw unsigned byte is converted by CarGetRadarDistance before
                // being published.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[off + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[off + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[off + 5] & 255));
                return;
            case (byte) 35:
                int radarFl = data[off + 2] & 255;
                int radarFml = data[off + 3] & 255;
                int radarFmr = data[off + 4] & 255;
                int radarFr = data[off + 5] & 255;
                // All-zero front readings turn the radar view off. Otherwise the view is turned on
                // and a four-count radar tick is started, but only when a reading differs from the
                // stored one and DataMain.sHostBackcar is 0. Unchanged frames and frames received
                // while sHostBackcar is set do nothing here.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if (!((Type1Xp1Data.RadarFl == radarFl && Type1Xp1Data.RadarFml == radarFml && Type1Xp1Data.RadarFmr == radarFmr && Type1Xp1Data.RadarFr == radarFr) || DataMain.sHostBackcar != 0)) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // Readings are stored after the comparison so the next frame is compared against
                // this one.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[off + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[off + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[off + 5] & 255));
                return;
            case (byte) 36:
                // Any nonzero byte counts as reversing.
                if (data[off + 2] != 0) {
                    HandlerCanbus.ArmBackCar(1);
                    return;
                } else {
                    HandlerCanbus.ArmBackCar(0);
                    return;
                }
            case (byte) 125:
                // Byte off+2 is a subtype, and only subtype 1 is handled. Bits 3 and 4 of byte
                // off+3 are passed on, and the whole byte is also published to the MCLS callbacks
                // under 1049 together with the value 11.
                switch ((data[off + 2] & 255)) {
                    case 1:
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off + 3] >> 3) & 1, (data[off + 3] >> 4) & 1, 0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,data[off + 3] & 255}, null, null);
                        return;
                    default:
                        return;
                }
            case (byte) 127:
                // Builds the version from len-2 bytes starting at off+2, using the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(data, off + 2, len - 2));
                return;
            default:
                return;
        }
    }

    /**
     * Starts the preference ticker, the ACC listener, the radio and one-second triggers for
     * mCarDisNormal, the clock tick, and phone-state and phone-number listeners. Every item here
     * is undone in out().
     */
    public void in() {
        this.mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mExistAirControl = 1;
        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT, so air control is switched
        // off in portrait.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CANBUS_INFO.mExistAirControl = 0;
        }
        EventRadio.NE_RADIO_FREQ.addNotify(this.mCarDisNormal, 1);
        HandlerAnalysis.add1STick(this.mCarDisNormal);
        HandlerCanbus.addSecondTick(this.mSendTime);
        EventBt.NE_PHONE_STATE.addNotify(this.mBtPhoneState, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(this.mBtPhoneState, 1);
        CANBUS_INFO.mAirControlSupport = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 55, 56};
    }

    public void out() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
        // Also stops the ACC retry, which may still be ticking after ACC_ON is unregistered.
        HandlerAnalysis.remove1STick(this.CONTROL_CAR_ACCON);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.mCarDisNormal);
        HandlerAnalysis.remove1STick(this.mCarDisNormal);
        HandlerCanbus.removeSecondTick(this.mSendTime);
        EventBt.NE_PHONE_STATE.removeNotify(this.mBtPhoneState);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.mBtPhoneState);
    }

    /**
     * Sends a press value of 1, waits 100 ms, then sends a release value of 0. The calling thread
     * is blocked for the wait.
     */
    private void ControlAir(int cmd) {
        ToolkitDev.writeMcu(227, -117, 2, cmd, 1);
        ToolkitApp.threadSleep(100);
        ToolkitDev.writeMcu(227, -117, 2, cmd, 0);
    }

    /**
     * Input with fewer than two values is ignored. For codes 33 to 38 the same command is sent to
     * turn a function on or off, so it is sent only when the requested state differs from the slot
     * filled by frame type 3. For example, code 33 with value 1 while DATA[10]==0 calls
     * ControlAir(1), and nothing is sent if DATA[10] is already 1.
     */
    public void cmdAirToCanbus(int[] ints) {
        if (ints != null && ints.length >= 2) {
            int codeCmd = ints[0];
            ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);

            switch (codeCmd) {
                case 33:
                    if (ints[1] != 0) {
                        if (DataCanbus.DATA[10] == 0) {
                            ControlAir(1);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[10] == 1) {
                        ControlAir(1);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (ints[1] != 0) {
                        if (DataCanbus.DATA[11] == 0) {
                            ControlAir(11);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[11] == 1) {
                        ControlAir(11);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (ints[1] != 0) {
                        if (DataCanbus.DATA[13] == 0) {
                            ControlAir(16);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[13] == 1) {
                        ControlAir(16);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (ints[1] != 0) {
                        if (DataCanbus.DATA[65] == 0) {
                            ControlAir(8);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[65] == 1) {
                        ControlAir(8);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (ints[1] != 0) {
                        if (DataCanbus.DATA[16] == 0) {
                            ControlAir(9);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[16] == 1) {
                        ControlAir(9);
                        return;
                    } else {
                        return;
                    }
                // Unlike codes 33 to 37, this code reacts only to the exact values 1 and 0.
                case 38:
                    if (ints[1] == 1) {
                        if (DataCanbus.DATA[12] == 0) {
                            ControlAir(12);
                            return;
                        }
                        return;
                    } else if (ints[1] == 0 && DataCanbus.DATA[12] == 1) {
                        ControlAir(12);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Values -1 and -2 select two different commands. Other values are ignored.
                    if (ints[1] == -1) {
                        ControlAir(7);
                        return;
                    } else if (ints[1] == -2) {
                        ControlAir(6);
                        return;
                    } else {
                        return;
                    }
                case 41:
                    // Codes 41 and 42 select one of two commands by value 0 or 1. Other values are
                    // ignored.
                    if (ints[1] == 0) {
                        ControlAir(2);
                        return;
                    } else if (ints[1] == 1) {
                        ControlAir(3);
                        return;
                    } else {
                        return;
                    }
                case 42:
                    if (ints[1] == 0) {
                        ControlAir(4);
                        return;
                    } else if (ints[1] == 1) {
                        ControlAir(5);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }
    
    /**
     * Publishes the brightness to its slot, sends it, and updates the shared static. The value is
     * saved (with a delayed write) only when it differs from the stored one, so repeats from the
     * ACC retry do not rewrite the preference.
     */
    private void setCarHUDBright(int bright) {
        HandlerCanbus.update(U_CARINFO_HUD_BRIGHT, new int[]{bright});
        ToolkitDev.writeMcu(227, 198, 2, 23, bright);
        mCarHudBright = bright;
        if (mSph.get(1, 4) != mCarHudBright) {
            mSph.putDelay(1, mCarHudBright);
        }
    }
    
    /**
     * Codes 0, 1, 2 and 1005 read ints without a null check. Code 0 sends setting index ints[0]
     * with value ints[1], except index 23, which goes through setCarHUDBright so the value is also
     * saved. Code 1003 always sends 4 and ignores ints[0]; code 1005 sends ints[0].
     */
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        int n;
        switch (cmdCode) {
            case 0:
                switch (ints[0]) {
                    case 23:
                        setCarHUDBright(ints[1]);
                        return;
                    default:
                        ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                        return;
                }
            case 1:
                ToolkitDev.writeMcu(227, 144, 1, ints[0]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 139, 2, ints[0], ints[1]);
                return;
            case 1003:
               if (ints != null && ints.length > 0) {
                   ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CHANGE_PANORAMA ====  " + ints[0]);
                   ToolkitDev.writeMcu(227, -116, 1, 4);
                  }
               break;
             case 1005: {
               ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE ====  " + ints[0]);
               ToolkitDev.writeMcu(227, -116, 1, ints[0]);
               n = ints[0];
               break;
              }
            default:
                return;
        }
    }

    /**
     * No objects are served; every id returns null.
     */
    public ModuleObject get(int id, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    /**
     * Pushes the current value of the requested slot to the new callback at once. Slots outside
     * 0..116 are ignored.
     */
    public void register(IModuleCallback cb, int what, int arg1) throws RemoteException {
        if (what >= 0 && what < 117) {
            ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
        }
    }
}
