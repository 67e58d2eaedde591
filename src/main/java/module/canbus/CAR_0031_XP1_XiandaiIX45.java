/*
 * Drives one car's CAN bus adapter in both directions. onHandle decodes incoming frames by their
 * first byte into key events, radar distances, outside temperature, reverse and camera states, and
 * generic update codes. Timed runnables push source, time, language and amplifier frames out
 * through ToolkitDev.writeMcu. in() registers those runnables on second, 100 ms and event hooks,
 * and out() removes them again. Amplifier volume and balance/fade live in static target and
 * current fields; a 100 ms tick moves the current volume one step toward its target and hands
 * values to per-command CarAmpReg objects that merge writes behind a short delay.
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

import java.util.Calendar;
import java.util.TimeZone;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ToolkitMath;

public class CAR_0031_XP1_XiandaiIX45 extends CanbusBase {
    /**
     * Maps source volume 0..36 to the value sent to the amplifier. Index 0 gives 0, indexes 1..9
     * rise by 2 (1 gives 2, 9 gives 18), and 10..36 rise by 1 up to 45. Every caller clamps the
     * index, so it never leaves 0..36.
     */
    private static final int[] MAIN_CARVOL_TABLE_IX45;

    static {
        int[] volTable = new int[37];
        volTable[1] = 2;
        volTable[2] = 4;
        volTable[3] = 6;
        volTable[4] = 8;
        volTable[5] = 10;
        volTable[6] = 12;
        volTable[7] = 14;
        volTable[8] = 16;
        volTable[9] = 18;
        volTable[10] = 19;
        volTable[11] = 20;
        volTable[12] = 21;
        volTable[13] = 22;
        volTable[14] = 23;
        volTable[15] = 24;
        volTable[16] = 25;
        volTable[17] = 26;
        volTable[18] = 27;
        volTable[19] = 28;
        volTable[20] = 29;
        volTable[21] = 30;
        volTable[22] = 31;
        volTable[23] = 32;
        volTable[24] = 33;
        volTable[25] = 34;
        volTable[26] = 35;
        volTable[27] = 36;
        volTable[28] = 37;
        volTable[29] = 38;
        volTable[30] = 39;
        volTable[31] = 40;
        volTable[32] = 41;
        volTable[33] = 42;
        volTable[34] = 43;
        volTable[35] = 44;
        volTable[36] = 45;
        MAIN_CARVOL_TABLE_IX45 = volTable;
    }

    /**
     * Maps fade or balance 0..16 to the amplifier scale and is filled in the second static block.
     * Index 0 gives 0 and 16 gives 20, with steps of 2 at both ends and 1 in the middle.
     */
    private static final int[] BALANCE_FADE_TABLE;
    /**
     * Command ids used as keys into REG_ARRAY and checked in CarAmpReg.run: 2 selects the volume
     * frame, and any other id the field frame.
     */
    private static final int CAR_AMP_EQ = 1;
    private static final int CAR_AMP_VOL = 2;
    /**
     * Last balance and fade actually sent; each tick compares them with mDstBal and mDstFad, so a
     * field frame goes out only on change.
     */
    private static int mCarBal;
    private static int mCarFad;
    /**
     * Volume last passed to the amplifier register; setVol2Ic steps it toward mDstVol by one per
     * call. Like the other mutable statics here, every instance shares it.
     */
    private static int mCurrVol;
    private static int mDstBal;
    private static int mDstFad;
    private static int mDstVol;
    /**
     * Mute state from DataSound.sMuteSrc at the last volume send. A change here alone forces a
     * resend, so the mute bit can change even when the volume did not.
     */
    private static int mMuteSrc;
    /**
     * Passed to controlCarEq, which inverts it (0 becomes 1) before storing it in the register.
     */
    private static int mPowerOn;
    /**
     * Holds one CarAmpReg per command id. Only init() fills it, so controlCarVol and controlCarEq
     * do nothing until the variant 2 server-analysis path of in() has run.
     */
    private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<>();
    /**
     * Language value last applied by CarSetLanguage; it is static, so all instances share it.
     */
    private static int mSetLanguage = 0;

    static {
        int[] fadeTable = new int[17];
        fadeTable[1] = 1;
        fadeTable[2] = 3;
        fadeTable[3] = 5;
        fadeTable[4] = 6;
        fadeTable[5] = 7;
        fadeTable[6] = 8;
        fadeTable[7] = 9;
        fadeTable[8] = 10;
        fadeTable[9] = 11;
        fadeTable[10] = 12;
        fadeTable[11] = 13;
        fadeTable[12] = 14;
        fadeTable[13] = 15;
        fadeTable[14] = 17;
        fadeTable[15] = 19;
        fadeTable[16] = 20;
        BALANCE_FADE_TABLE = fadeTable;
    }

    /**
     * Key code taken from byte 2 of the last key frame.
     */
    int CanKey;
    /**
     * Row index in KeyCanKeyTable of the last nonzero key that matched; 255 means no key is
     * waiting for its state-1 event.
     */
    int TemCanKey = 255;
    /**
     * Each row pairs a CAN key code (first value) with the key code passed to
     * HandlerAnalysis.keyEvent (second value). The lookup in onHandle takes the first matching
     * row.
     */
    int[][] KeyCanKeyTable;
    private Runnable mCarDisNormal;
    private Runnable CarOutTempApplicationHandle;
    /**
     * Update codes published through HandlerCanbus.update. U_CNT_MAX is the exclusive upper bound
     * that register() accepts.
     */
    public static final int U_CAR_LANGUAGE = 98;
    public static final int U_CARSET_BEGIN = 99;
    public static final int U_CARSET_GUIJI = 100;
    public static final int U_CARSET_RADAR = 101;
    public static final int U_CARSET_VIEW_FRONT = 102;
    public static final int U_CARSET_VIEW_REAR = 103;
    public static final int U_CNT_MAX = 104;
    Runnable setVol2Ic;
    /**
     * Countdown for CONTROL_CAR_ACCON, reset to 8 whenever ACC turns on or the countdown ends.
     */
    byte Recvflag;
    Runnable mAccOnOff;
    private Runnable CONTROL_CAR_ACCON;
    private Runnable mSendTime;
    private SharedPreferencesHelper mSph;
    private final int CAR_SET_LANGUAGE;
    /**
     * Throttle for CONTROL_CAR_AMP in milliseconds. At the value 100 set in the constructor, no
     * ticks are skipped.
     */
    private int DATA_TO_CANBUS_DELAY_TIME;
    /**
     * Counts 100 ms ticks since the last volume step; when it reaches 10 the full amplifier state
     * is resent.
     */
    private int reInitEqCnt;
    private int checkCnt;
    private Runnable CONTROL_CAR_AMP;

    public CAR_0031_XP1_XiandaiIX45() {
        this.KeyCanKeyTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 25}, new int[]{10, 56}, new int[]{11, 56}, new int[]{12, 6}, new int[]{13, 35}, new int[]{14, 34}, new int[]{15, 25}, new int[]{16, 26}, new int[]{18, 13}, new int[]{48, 25}, new int[]{49, 1}, new int[]{50, 38}, new int[]{51, 24}, new int[]{52, 55}, new int[]{53, 24}, new int[]{54, 21}, new int[]{55, 54}, new int[]{56, 18}, new int[]{57, 3}, new int[]{58, 4}, new int[]{59, 25}, new int[]{64, 25}, new int[]{65, 3}, new int[]{66, 4}, new int[]{131, 4}, new int[]{132, 3}, new int[]{133, 67}, new int[]{134, 68}, new int[]{135, 25}, new int[]{136, 2}, new int[]{137, 12}, new int[]{60, 7}, new int[]{61, 8}, new int[]{62, 81}, new int[]{63, 80}, new int[]{129, 7}, new int[]{130, 8}, new int[]{138, 7}, new int[]{139, 8}};
        this.CAR_SET_LANGUAGE = 1;
        // Runs on the 100 ms tick added in in() and is the only place that ramps the volume and
        // applies balance/fade changes. Each call recomputes the target volume and calls setVol2Ic
        // when the target or mute state differs from what was sent. It then refreshes the
        // fade/balance targets and sends them only if they changed.
        this.CONTROL_CAR_AMP = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                int miscvalue;
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                CAR_0031_XP1_XiandaiIX45.this.reInitEqCnt++;
                // setVol2Ic resets reInitEqCnt on every step, so this resend happens only after
                // ten ticks (about one second) without a volume step.
                if (CAR_0031_XP1_XiandaiIX45.this.reInitEqCnt == 10) {
                    CAR_0031_XP1_XiandaiIX45.this.reInitEqCnt = 0;
                    CAR_0031_XP1_XiandaiIX45.this.initAmp();
                }
                // With a delay above 100 ms, one tick in every delay/100 returns early; for
                // example, 300 skips every third tick.
                if (CAR_0031_XP1_XiandaiIX45.this.DATA_TO_CANBUS_DELAY_TIME > 100) {
                    CAR_0031_XP1_XiandaiIX45.this.checkCnt++;
                    if (CAR_0031_XP1_XiandaiIX45.this.checkCnt == CAR_0031_XP1_XiandaiIX45.this.DATA_TO_CANBUS_DELAY_TIME / 100) {
                        CAR_0031_XP1_XiandaiIX45.this.checkCnt = 0;
                        return;
                    }
                }
                int accOn = DataMain.sAccOn;
                int mcuOn = DataMain.sMcuOn;
                int muteSrc = DataSound.sMuteSrc;
                // ACC off, MCU off or a muted source sets the target to table entry 0, so the
                // volume ramps down.
                if (accOn == 0 || mcuOn == 0 || muteSrc == 1) {
                    miscvalue = CAR_0031_XP1_XiandaiIX45.MAIN_CARVOL_TABLE_IX45[0];
                    CAR_0031_XP1_XiandaiIX45.mDstVol = miscvalue;
                } else {
                    miscvalue = CAR_0031_XP1_XiandaiIX45.MAIN_CARVOL_TABLE_IX45[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                    CAR_0031_XP1_XiandaiIX45.mDstVol = miscvalue;
                }
                // Comparing against mCurrVol keeps a ramp stepping on every tick until current
                // equals target. For example, current 10 and target 13 take three ticks.
                if (CAR_0031_XP1_XiandaiIX45.this.CANBUS_INFO.mExistCarVol == 1 && (CAR_0031_XP1_XiandaiIX45.mCurrVol != miscvalue || CAR_0031_XP1_XiandaiIX45.mMuteSrc != muteSrc)) {
                    CAR_0031_XP1_XiandaiIX45.mMuteSrc = muteSrc;
                    CAR_0031_XP1_XiandaiIX45.this.setVol2Ic();
                }
                if (CAR_0031_XP1_XiandaiIX45.this.CANBUS_INFO.mExistCarField == 1) {
                    // Called with null, field2Ic just recomputes mDstFad and mDstBal from
                    // DataSound; it does not read its argument.
                    CAR_0031_XP1_XiandaiIX45.this.field2Ic(null);
                    if (CAR_0031_XP1_XiandaiIX45.mCarFad == CAR_0031_XP1_XiandaiIX45.mDstFad && CAR_0031_XP1_XiandaiIX45.mCarBal == CAR_0031_XP1_XiandaiIX45.mDstBal) {
                        return;
                    }
                    CAR_0031_XP1_XiandaiIX45.mCarFad = CAR_0031_XP1_XiandaiIX45.mDstFad;
                    CAR_0031_XP1_XiandaiIX45.mCarBal = CAR_0031_XP1_XiandaiIX45.mDstBal;
                    CAR_0031_XP1_XiandaiIX45.this.setfield2Car();
                }
            }
        };
        this.DATA_TO_CANBUS_DELAY_TIME = 100;
        this.checkCnt = 0;
        this.CanKey = 0;
        this.mCarDisNormal = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CAR_0031_XP1_XiandaiIX45.this.CarDisNormal();
            }
        };
        // Sends a fixed four-value frame. in() adds this runnable to the second tick, so the frame
        // repeats once a second.
        this.CarOutTempApplicationHandle = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                int[] CarBuffer1 = new int[4];
                CarBuffer1[0] = 227;
                CarBuffer1[1] = 144;
                CarBuffer1[2] = 1;
                CarBuffer1[3] = 39;
                ToolkitDev.writeMcu(CarBuffer1);
            }
        };
        this.setVol2Ic = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CAR_0031_XP1_XiandaiIX45.this.setVol2Ic();
            }
        };
        this.Recvflag = (byte) 8;
        // Notified on NE_ACC_ON. Starts the CONTROL_CAR_ACCON countdown on the one-second tick and
        // restarts it from 8, even if a countdown is already running.
        this.mAccOnOff = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                HandlerAnalysis.add1STick(CAR_0031_XP1_XiandaiIX45.this.CONTROL_CAR_ACCON);
                CAR_0031_XP1_XiandaiIX45.this.Recvflag = (byte) 8;
            }
        };
        // Decrements first, so starting from 8 it writes the ACC state seven times, once a second.
        // On the eighth call it unregisters itself and resets to 8. While ACC is on, each of those
        // calls also resends the stored language.
        this.CONTROL_CAR_ACCON = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CAR_0031_XP1_XiandaiIX45.this.Recvflag--;
                if (CAR_0031_XP1_XiandaiIX45.this.Recvflag > 0) {
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    if (DataMain.sAccOn == 1) {
                        CAR_0031_XP1_XiandaiIX45.this.CarSetLanguage(CAR_0031_XP1_XiandaiIX45.this.mSph.get(1, 1));
                        return;
                    }
                    return;
                }
                HandlerAnalysis.remove1STick(CAR_0031_XP1_XiandaiIX45.this.CONTROL_CAR_ACCON);
                CAR_0031_XP1_XiandaiIX45.this.Recvflag = (byte) 8;
            }
        };
        // Builds the date/time frame every second. It holds year minus 2000, month plus 1
        // (Time.month counts from 0), day, hour with the 12-hour flag in bit 7, minute, second,
        // and a last byte with the AM/PM flag in bit 7 and bit 6 always set.
        this.mSendTime = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                int is12Hour;
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                if (DateFormat.is24HourFormat(App.getInstance())) {
                    is12Hour = 0;
                } else {
                    is12Hour = 1;
                }
                byte hour = (byte) time.hour;
                byte minute = (byte) time.minute;
                byte second = (byte) time.second;
                // Only hours above 12 are reduced, so in 12-hour mode 15 becomes 3 while 0 stays
                // 0.
                if (is12Hour != 0 && hour > 12) {
                    hour = (byte) (hour - 12);
                }
                // Calendar field 9 is AM_PM; 0 means AM, and anything else is sent as 1.
                byte amPm = Calendar.getInstance(TimeZone.getDefault()).get(9) == 0 ? (byte) 0 : (byte) 1;
                ToolkitDev.writeMcu(227, 198, 8, 1, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) ((is12Hour << 7) | hour), (byte) (minute & 255), (byte) (second & 255), (byte) ((amPm << 7) | 64));
            }
        };
        // The language is stored in these preferences under key 1, with default 1.
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    @Override // module.canbus.CanbusBase
    public void onHandle(byte[] datas, int offset, int len) {
        // Dispatches on the frame type in the first byte; payload bytes start at offset + 2.
        switch (datas[offset]) {
            case 32:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                // Byte 2 is the key code. Byte 3 is either a repeat count for the stepping keys or
                // a state, where 0 ends the current key.
                byte B0 = datas[offset + 2];
                byte B1 = datas[offset + 3];
                this.CanKey = B0 & 255;
                // Find the table row for the received key code
                int i = 0;
                while (true) {
                    if (i >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        // Code 0 never updates TemCanKey, so a frame with code 0 still ends the
                        // key remembered from an earlier frame.
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                }
                switch (this.CanKey) {
                    // Stepping keys send keyEvent 8 with state 0 once per count in byte 3, then
                    // once with state 1. A count of 2 yields three calls in total.
                    case 50:
                    case 59:
                    case 61:
                    case 130:
                    case 139:
                        for (int k = 0; k < (B1 & 255); k++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        return;
                    case 60:
                    case 129:
                    case 138:
                        for (int k = 0; k < (B1 & 255); k++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        return;
                    default:
                        // Example: code 5 with byte 3 equal to 1 matches row 4 and sends key 18
                        // with state 0. A later frame with byte 3 equal to 0 sends key 18 with
                        // state 1 using the saved row, then clears TemCanKey to 255. Codes with no
                        // row send nothing.
                        if ((B1 & 255) == 0) {
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 255;
                            return;
                        } else if (i < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                            return;
                        } else {
                            return;
                        }
                    case 62:
                        for (int k = 0; k < (B1 & 255); k++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        return;
                    case 63:
                        for (int k = 0; k < (B1 & 255); k++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        return;
                }
            case 33:
                // Bits of bytes 2 and 3 go to separate update codes, and the low four bits of byte
                // 3 go out as one value. Masking after the shift keeps each flag at 0 or 1 even
                // though the byte is signed.
                int state0 = datas[offset + 2];
                HandlerCanbus.update(10, new int[]{(state0 >> 7) & 1});
                HandlerCanbus.update(53, new int[]{(state0 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(state0 >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(state0 >> 3) & 1});
                HandlerCanbus.update(14, new int[]{(state0 >> 2) & 1});
                HandlerCanbus.update(65, new int[]{state0 & 1});
                int state1 = datas[offset + 3];
                HandlerCanbus.update(18, new int[]{(state1 >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(state1 >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(state1 >> 5) & 1});
                HandlerCanbus.update(21, new int[]{state1 & 15});
                // When the system property is set, bytes 4 and 5 are published under swapped codes
                // 27 and 28.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int value4 = datas[offset + 4] & 255;
                    int value5 = datas[offset + 5] & 255;
                    HandlerCanbus.update(27, new int[]{value4});
                    HandlerCanbus.update(28, new int[]{value5});
                    return;
                }
                int swapped5 = datas[offset + 5] & 255;
                int swapped4 = datas[offset + 4] & 255;
                HandlerCanbus.update(27, new int[]{swapped5});
                HandlerCanbus.update(28, new int[]{swapped4});
                return;
            case 34:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                // Each of bytes 2..5 is one sensor, converted by CarGetRadarDistance before being
                // passed on.
                HandlerMain.radarRl(CarGetRadarDistance(datas[offset + 2] & 255));
                HandlerMain.radarRml(CarGetRadarDistance(datas[offset + 3] & 255));
                HandlerMain.radarRmr(CarGetRadarDistance(datas[offset + 4] & 255));
                HandlerMain.radarRr(CarGetRadarDistance(datas[offset + 5] & 255));
                return;
            case 35:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                HandlerMain.radarFl(CarGetRadarDistance(datas[offset + 2] & 255));
                HandlerMain.radarFml(CarGetRadarDistance(datas[offset + 3] & 255));
                HandlerMain.radarFmr(CarGetRadarDistance(datas[offset + 4] & 255));
                HandlerMain.radarFr(CarGetRadarDistance(datas[offset + 5] & 255));
                return;
            case 36:
                int state = datas[offset + 3];
                // Bits 0 and 1 of byte 3 swap between codes 1 and 2 when the driver sits on the
                // right.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{state & 1});
                    HandlerCanbus.update(2, new int[]{(state >> 1) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(state >> 1) & 1});
                    HandlerCanbus.update(2, new int[]{state & 1});
                }
                HandlerCanbus.update(3, new int[]{(state >> 2) & 1});
                HandlerCanbus.update(4, new int[]{(state >> 3) & 1});
                HandlerCanbus.update(5, new int[]{(state >> 4) & 1});
                HandlerCanbus.update(0, new int[]{(state >> 5) & 1});
                return;
            default:
                return;
            case 39:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                // Signed byte, scaled by 10 and offset by 1000
                int Temperature = datas[offset + 2] & 255;
                // Example: 25 gives 1250, while 251 has bit 7 set, counts as -5 and gives 950.
                int TemperFlag = Temperature & 128;
                if (TemperFlag != 0) {
                    Temperature = 1000 - ((256 - Temperature) * 10);
                } else {
                    Temperature = 1000 + (Temperature * 10);
                }
                HandlerMain.tempOut(Temperature);
                return;
            case 41:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                int amp = datas[offset + 2] & 255;
                return;
            case 48:
                // The text after the two header bytes is decoded with the platform default
                // charset; len must be at least 2.
                HandlerCanbus.canbusVer(new String(datas, offset + 2, len - 2));
                return;
            case 80:
                // Bits 6 and 7 of byte 2; any nonzero value counts as reversing.
                int reverseState = (datas[offset + 2] >> 6) & 3;
                if (reverseState != 0) {
                    HandlerCanbus.ArmBackCar(1);
                } else if (reverseState == 0) {
                    HandlerCanbus.ArmBackCar(0);
                }
                HandlerCanbus.update(1013, new int[]{(datas[offset + 2] >> 6) & 3});
                // Byte 3 is split into bit 7, bit 6, bits 3-4 and bits 0-1 for the four
                // car-setting codes.
                HandlerCanbus.update(U_CARSET_GUIJI, new int[]{(datas[offset + 3] >> 7) & 1});
                HandlerCanbus.update(U_CARSET_RADAR, new int[]{(datas[offset + 3] >> 6) & 1});
                HandlerCanbus.update(U_CARSET_VIEW_FRONT, new int[]{(datas[offset + 3] >> 3) & 3});
                HandlerCanbus.update(U_CARSET_VIEW_REAR, new int[]{(datas[offset + 3] >> 0) & 3});
                return;
        }
    }

    /**
     * Maps raw values 1..4 to 0, 3, 6 and 9; 0 and any value above 4 give 15.
     */
    private int CarGetRadarDistance(int data) {
        switch (data) {
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Frame layout: two fixed header values, the source id values from CarDisSourceId, then six
     * media values chosen by app id. 227 is prepended and eleven values go to the MCU. App ids not
     * listed here, such as 3, leave the six values at zero from array initialization.
     */
    private void CarDisNormal() {
        int freq;
        int[] CarBuffer1 = new int[10];
        CarBuffer1[0] = 192;
        CarBuffer1[1] = 8;
        CarDisSourceId(CarBuffer1);
        switch (DataMain.sAppId) {
            case 1:
                freq = DataRadio.sFreq;
                int Number = DataRadio.sChannel;
                // Bands 65536..65538 map to 1..3, and the channel is reduced by 65536 for them.
                // Bands 0 and 1 map to 17 and 18 and keep the channel as is.
                if (DataRadio.sBand == 65536) {
                    CarBuffer1[4] = 1;
                    Number -= 65536;
                } else if (DataRadio.sBand == 65537) {
                    CarBuffer1[4] = 2;
                    Number -= 65536;
                } else if (DataRadio.sBand == 65538) {
                    CarBuffer1[4] = 3;
                    Number -= 65536;
                } else if (DataRadio.sBand == 0) {
                    CarBuffer1[4] = 17;
                } else if (DataRadio.sBand == 1) {
                    CarBuffer1[4] = 18;
                }
                // The frequency is sent low byte first.
                CarBuffer1[5] = freq & 255;
                CarBuffer1[6] = (freq >> 8) & 255;
                // Keeps the preset slot in 1..6: channel 7 gives 1, 12 gives 6, and 0 stays 0.
                if (Number % 6 == 0 && Number != 0) {
                    CarBuffer1[7] = 6;
                } else {
                    CarBuffer1[7] = Number % 6;
                }
                CarBuffer1[8] = 0;
                CarBuffer1[9] = 0;
                break;
            case 2:
            case 5:
            case 6:
            case 7:
                CarBuffer1[4] = 0;
                CarBuffer1[5] = 0;
                CarBuffer1[6] = 0;
                CarBuffer1[7] = 0;
                CarBuffer1[8] = 0;
                CarBuffer1[9] = 0;
                break;
            case 4:
                // The total track count goes high byte first. Play time in seconds is split into
                // hours, minutes and seconds, so 3725 becomes 1, 2 and 5.
                CarBuffer1[4] = (DataDvd.sTotalTrack >> 8) & 255;
                CarBuffer1[5] = DataDvd.sTotalTrack & 255;
                CarBuffer1[6] = 0;
                CarBuffer1[7] = DataDvd.sPlayTime / 3600;
                CarBuffer1[8] = (DataDvd.sPlayTime % 3600) / 60;
                CarBuffer1[9] = DataDvd.sPlayTime % 60;
                break;
            case 8:
            case 9:
                CarBuffer1[4] = (DataMain.sTrackCnt >> 8) & 255;
                CarBuffer1[5] = DataMain.sTrackCnt & 255;
                CarBuffer1[6] = 0;
                CarBuffer1[7] = DataMain.sPlayTime / 3600;
                CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60;
                CarBuffer1[9] = DataMain.sPlayTime % 60;
                break;
        }
        int[] data = new int[11];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Writes the two source id values into positions 2 and 3. Ids not listed fall into the default
     * pair, and a DVD device type other than 1..3 leaves both positions untouched.
     */
    private void CarDisSourceId(int[] CarBuffer1) {
        if (CarBuffer1 == null || CarBuffer1.length < 3) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1[2] = 1;
                CarBuffer1[3] = 1;
                return;
            case 2:
                CarBuffer1[2] = 11;
                CarBuffer1[3] = 0;
                return;
            case 3:
            case 9:
            default:
                CarBuffer1[2] = 12;
                CarBuffer1[3] = 48;
                return;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer1[2] = 2;
                    CarBuffer1[3] = 19;
                    return;
                } else if (DataDvd.sDeviceType == 2) {
                    CarBuffer1[2] = 8;
                    CarBuffer1[3] = 19;
                    return;
                } else if (DataDvd.sDeviceType == 3) {
                    CarBuffer1[2] = 8;
                    CarBuffer1[3] = 19;
                    return;
                } else {
                    return;
                }
            case 5:
                CarBuffer1[2] = 7;
                CarBuffer1[3] = 48;
                return;
            case 6:
                CarBuffer1[2] = 12;
                CarBuffer1[3] = 34;
                return;
            case 7:
                CarBuffer1[2] = 6;
                CarBuffer1[3] = 18;
                return;
            case 8:
            case 10:
                CarBuffer1[2] = 8;
                CarBuffer1[3] = 19;
                return;
        }
    }

    @Override // module.canbus.CanbusBase
    public void calcVolDst() {
        // Only the upper 16 bits of the CAN bus id select the value: an upper half of 2 gives 30,
        // and anything else gives 18.
        switch ((DataCanbus.sCanbusId >> 16) & 65535) {
            case 2:
                DataSound.sVolDst = 30;
                return;
            default:
                DataSound.sVolDst = 18;
                return;
        }
    }

    @Override // module.canbus.CanbusBase
    public void in() {
        // The source frame is sent each second and also right away when the radio frequency
        // changes.
        if (DataCanbus.isAnalysisByServer()) {
            HandlerCanbus.addSecondTick(this.mCarDisNormal);
            HandlerCanbus.addSecondTick(this.CarOutTempApplicationHandle);
            EventRadio.NE_RADIO_FREQ.addNotify(this.mCarDisNormal, 1);
        }
        this.mSph.addTick();
        // Sends the stored language at start so the car matches the saved setting.
        CarSetLanguage(this.mSph.get(1, 1));
        EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
        // Only variant 2 of the high id enables car volume, field and EQ support.
        switch (DataCanbus.sCanbusId_H) {
            case 2:
                this.CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                this.CANBUS_INFO.mExistDoor = 0;
                this.CANBUS_INFO.mExistAir = 1;
                this.CANBUS_INFO.mExistTempOut = 0;
                this.CANBUS_INFO.mExistCarVol = 1;
                this.CANBUS_INFO.mExistCarField = 1;
                this.CANBUS_INFO.mExistCarEq = 1;
                if (DataCanbus.isAnalysisByServer()) {
                    // init() must come before initAmp() and the tick, because controlCarVol and
                    // controlCarEq return silently while REG_ARRAY has no entry.
                    init();
                    HandlerAnalysis.add100msTick(this.CONTROL_CAR_AMP);
                    initAmp();
                    // Besides the 100 ms tick, each source volume change also triggers an
                    // immediate step through setVol2Ic.
                    EventSound.NE_VOL_SRC.addNotify(this.setVol2Ic, 1);
                    break;
                }
                break;
            default:
                this.CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                this.CANBUS_INFO.mExistDoor = 0;
                this.CANBUS_INFO.mExistAir = 1;
                this.CANBUS_INFO.mExistTempOut = 0;
                this.CANBUS_INFO.mExistCarVol = 0;
                this.CANBUS_INFO.mExistCarField = 0;
                this.CANBUS_INFO.mExistCarEq = 0;
                break;
        }
        this.CANBUS_INFO.mExistRotating = 0;
        HandlerCanbus.addSecondTick(this.mSendTime);
    }

    @Override // module.canbus.CanbusBase
    public void out() {
        // Undoes every registration made by in(), including the one-second ACC tick that mAccOnOff
        // may have added.
        HandlerCanbus.removeSecondTick(this.mCarDisNormal);
        HandlerCanbus.removeSecondTick(this.CarOutTempApplicationHandle);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.mCarDisNormal);
        HandlerCanbus.removeSecondTick(this.mSendTime);
        HandlerAnalysis.remove100msTick(this.CONTROL_CAR_AMP);
        EventSound.NE_VOL_SRC.removeNotify(this.setVol2Ic);
        EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
        HandlerAnalysis.remove1STick(this.CONTROL_CAR_ACCON);
    }

    // Coalesces value changes into one delayed write per pending run
    public static class CarAmpReg implements Runnable {
        /**
         * Latest values written by setValue. run() reads them under the same lock, so a run always
         * sends the newest values. For the field frame, run() sends filed and bal, with the last
         * three positions fixed at 10.
         */
        int bal;
        int bass;
        int filed;
        int midd;
        int powerOn;
        int tre;
        int vol;
        private final int mCmdId;
        private final int mRunDelay;
        /**
         * True from the first setValue until run() finishes. While it is true, further setValue
         * calls only overwrite fields, so a burst within the delay collapses into one write.
         */
        private boolean mWait4Run = false;

        public CarAmpReg(int cmdId, int runDelay) {
            this.mCmdId = cmdId;
            this.mRunDelay = runDelay;
        }

        /**
         * Example: three calls 20 ms apart post one run 100 ms after the first, and that run sends
         * only the last value.
         */
        public synchronized void setValue(int vol) {
            this.vol = vol;
            if (!this.mWait4Run) {
                this.mWait4Run = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.mRunDelay);
            }
        }

        public synchronized void setValue(int powerOn, int filed, int bal, int tre, int midd, int bass) {
            this.powerOn = powerOn;
            this.bal = bal;
            this.filed = filed;
            this.tre = tre;
            this.midd = midd;
            this.bass = bass;
            if (!this.mWait4Run) {
                this.mWait4Run = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.mRunDelay);
            }
        }

        @Override // java.lang.Runnable
        public synchronized void run() {
            // Command 2 sends the volume frame and any other id the field frame. Clearing
            // mWait4Run lets the next setValue post again.
            if (this.mCmdId == 2) {
                ToolkitDev.writeMcu(227, 196, 1, this.vol);
                this.mWait4Run = false;
            } else {
                ToolkitDev.writeMcu(227, 199, 6, 0, this.filed, this.bal, 10, 10, 10);
                this.mWait4Run = false;
            }
        }
    }

    public static void controlCarVol(int cmd, int vol) {
        // Ignores unknown command ids, which includes every id before init() has run.
        CarAmpReg reg = REG_ARRAY.get(cmd);
        if (reg == null) {
            return;
        }
        reg.setValue(vol);
    }

    public static void controlCarEq(int cmd, int powerOn, int filed, int bal, int tre, int midd, int bass) {
        // powerOn is inverted before storage: 0 becomes 1, and any other value becomes 0.
        CarAmpReg reg = REG_ARRAY.get(cmd);
        if (reg == null) {
            return;
        }
        reg.setValue(powerOn == 0 ? 1 : 0, filed, bal, tre, midd, bass);
    }

    @Override // module.canbus.CanbusBase
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Case 1 needs two ints, and case 2 reads ints[0] as the language. Case 1005 adds 4 to
        // values up to 4 and subtracts 4 from larger ones, so 2 becomes 6 and 7 becomes 3. Unknown
        // codes do nothing.
        switch (what) {
            case 1:
                if (!intsOk(ints, 2)) {
                    return;
                }
                ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                return;
            case 2:
                CarSetLanguage(ints[0]);
                return;
            case 1005:
                if (ints == null || ints.length <= 0) {
                    return;
                }
                if (ints[0] <= 4) {
                    ToolkitDev.writeMcu(227, -124, 2, 1, ints[0] + 4);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -124, 2, 1, ints[0] - 4);
                    return;
                }
            default:
                return;
        }
    }

    void CarSetLanguage(int paramInt) {
        // Publishes and persists the language, skipping the write when the stored value already
        // matches. It then sends the frame that shares header 198 and length 8 with the time
        // frame, with subcommand 2 instead of 1 and the value in position 4.
        mSetLanguage = paramInt;
        HandlerCanbus.update(U_CAR_LANGUAGE, new int[]{mSetLanguage});
        if (this.mSph.get(1, 1) != mSetLanguage) {
            this.mSph.putDelay(1, mSetLanguage);
        }
        int[] ints = new int[11];
        ints[0] = 227;
        ints[1] = 198;
        ints[2] = 8;
        ints[3] = 2;
        ints[4] = paramInt;
        ints[5] = 0;
        ints[6] = 0;
        ints[7] = 0;
        ints[8] = 0;
        ints[9] = 0;
        ints[10] = 0;
        ToolkitDev.writeMcu(ints);
    }

    @Override // module.canbus.CanbusBase
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Always returns null.
        return null;
    }

    @Override // module.canbus.CanbusBase
    public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
        // Codes outside 0..103 are ignored. Valid ones get the current DataCanbus.DATA value
        // pushed to the callback right away.
        if (updateCode < 0 || updateCode >= 104) {
            return;
        }
        ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
    }

    @Override // module.canbus.CanbusBase
    public void vol2Ic(int vol) {
        // Only sets the target; the 100 ms tick does the stepping and sending.
        if (!DataCanbus.isAnalysisByServer()) {
            return;
        }
        if (this.CANBUS_INFO.mExistCarVol == 1) {
            mDstVol = MAIN_CARVOL_TABLE_IX45[ToolkitMath.clamp(vol, 0, 36)];
        }
    }

    /**
     * Synchronized because it runs from the amplifier tick, the volume notification and initAmp.
     * It moves the current volume by at most one per call and resets reInitEqCnt whenever it
     * moves; with ACC off nothing is sent. Bit 7 carries the mute flag and the low seven bits the
     * volume, so volume 30 muted is sent as 158.
     */
    private synchronized void setVol2Ic() {
        if (this.CANBUS_INFO.mExistCarVol != 0 && DataMain.sAccOn != 0) {
            if (mCurrVol < mDstVol) {
                mCurrVol++;
                this.reInitEqCnt = 0;
            } else if (mCurrVol > mDstVol) {
                mCurrVol--;
                this.reInitEqCnt = 0;
            } else {
                mCurrVol = mDstVol;
            }
            if (mMuteSrc == 1) {
                controlCarVol(2, mCurrVol | 128);
            } else {
                controlCarVol(2, mCurrVol & 127);
            }
        }
    }

    @Override // module.canbus.CanbusBase
    public void field2Ic(int[] values) {
        if (!DataCanbus.isAnalysisByServer()) {
            return;
        }
        if (this.CANBUS_INFO.mExistCarField == 1) {
            mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    /**
     * Sends the current fade and balance through register 1, with fixed 10 for the three tone
     * values.
     */
    private synchronized void setfield2Car() {
        if (this.CANBUS_INFO.mExistCarField != 0) {
            controlCarEq(1, mPowerOn, mCarFad, mCarBal, 10, 10, 10);
        }
    }

    /**
     * Both registers delay their write by 100 ms.
     */
    private void init() {
        REG_ARRAY.put(1, new CarAmpReg(1, 100));
        REG_ARRAY.put(2, new CarAmpReg(2, 100));
    }

    /**
     * Resends volume, which may also take one step, and field. Called from in() and after every
     * ten ticks without a volume step.
     */
    private void initAmp() {
        setVol2Ic();
        setfield2Car();
    }
}
