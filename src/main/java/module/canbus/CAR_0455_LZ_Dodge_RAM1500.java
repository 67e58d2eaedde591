/*
 * Drives one CAN-bus adapter through a byte-frame protocol in both directions. onReceive collects
 * raw bytes in a 1024-byte buffer and splits them into frames (a 0x2E header, a type byte, a
 * length byte, the payload and an inverted-sum checksum). It passes each frame that checks out to
 * onHandle, which turns keys, doors, climate, outside temperature and vehicle settings into
 * HandlerCanbus.update slots or key events. Going out, cmd, SetCarEqValue and writeObd send MCU
 * commands and checksummed frames, a once-per-second tick pushes the clock, and each ACC-on event
 * starts a short run of repeated ACC and EQ messages. in() must run before use to register the
 * timers and event hooks, and out() removes them again; mSph keeps the EQ settings across
 * restarts.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.util.Arrays;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Keeps per-instance parser state (buffer, scan position, pending checksum) and key-release state,
 * so each instance must be fed from one receive stream at a time.
 */
public class CAR_0455_LZ_Dodge_RAM1500 extends CanbusBase implements IReceiver {
    /**
     * Update-slot numbers for the fields of type-56 frames. The suffix follows the data byte and
     * bit range the value comes from; for example, D0_B65 receives bits 6..5 of data[start+2], and
     * D1_B76 receives bits 7..6 of data[start+3].
     */
    public static final int U_CARINF_D38_D0_B10 = 103;
    public static final int U_CARINF_D38_D0_B2 = 102;
    public static final int U_CARINF_D38_D0_B3 = 101;
    public static final int U_CARINF_D38_D0_B4 = 100;
    public static final int U_CARINF_D38_D0_B65 = 99;
    public static final int U_CARINF_D38_D0_B7 = 98;
    public static final int U_CARINF_D38_D10_B21 = 160;
    public static final int U_CARINF_D38_D10_B3 = 159;
    public static final int U_CARINF_D38_D10_B4 = 158;
    public static final int U_CARINF_D38_D10_B5 = 133;
    public static final int U_CARINF_D38_D10_B6 = 132;
    public static final int U_CARINF_D38_D10_B7 = 131;
    public static final int U_CARINF_D38_D11_B70 = 161;
    public static final int U_CARINF_D38_D1_B0 = 108;
    public static final int U_CARINF_D38_D1_B1 = 107;
    public static final int U_CARINF_D38_D1_B4 = 106;
    public static final int U_CARINF_D38_D1_B5 = 105;
    public static final int U_CARINF_D38_D1_B76 = 104;
    public static final int U_CARINF_D38_D2_B0 = 115;
    public static final int U_CARINF_D38_D2_B1 = 114;
    public static final int U_CARINF_D38_D2_B2 = 113;
    public static final int U_CARINF_D38_D2_B3 = 112;
    public static final int U_CARINF_D38_D2_B4 = 111;
    public static final int U_CARINF_D38_D2_B5 = 110;
    public static final int U_CARINF_D38_D2_B6 = 109;
    public static final int U_CARINF_D38_D2_B7 = 171;
    public static final int U_CARINF_D38_D3_B0 = 170;
    public static final int U_CARINF_D38_D3_B1 = 145;
    public static final int U_CARINF_D38_D3_B2 = 118;
    public static final int U_CARINF_D38_D3_B3 = 117;
    public static final int U_CARINF_D38_D3_B76 = 116;
    public static final int U_CARINF_D38_D4_B70 = 119;
    public static final int U_CARINF_D38_D5_B4 = 121;
    public static final int U_CARINF_D38_D5_B5 = 147;
    public static final int U_CARINF_D38_D5_B6 = 146;
    public static final int U_CARINF_D38_D5_B7 = 120;
    public static final int U_CARINF_D38_D6_B10 = 149;
    public static final int U_CARINF_D38_D6_B32 = 148;
    public static final int U_CARINF_D38_D6_B54 = 123;
    public static final int U_CARINF_D38_D6_B76 = 122;
    public static final int U_CARINF_D38_D7_B1 = 153;
    public static final int U_CARINF_D38_D7_B2 = 152;
    public static final int U_CARINF_D38_D7_B54 = 151;
    public static final int U_CARINF_D38_D7_B76 = 150;
    public static final int U_CARINF_D38_D8_B10 = 129;
    public static final int U_CARINF_D38_D8_B2 = 128;
    public static final int U_CARINF_D38_D8_B3 = 127;
    public static final int U_CARINF_D38_D8_B4 = 126;
    public static final int U_CARINF_D38_D8_B5 = 125;
    public static final int U_CARINF_D38_D8_B6 = 124;
    public static final int U_CARINF_D38_D8_B7 = 154;
    public static final int U_CARINF_D38_D9_B21 = 157;
    public static final int U_CARINF_D38_D9_B3 = 130;
    public static final int U_CARINF_D38_D9_B54 = 156;
    public static final int U_CARINF_D38_D9_B76 = 155;
    public static final int U_CARINF_D3A_D0_B30 = 135;
    public static final int U_CARINF_D3A_D0_B7 = 134;
    public static final int U_CARINF_D3A_D1_B70 = 136;
    public static final int U_CDC_D3B_D0_B30 = 163;
    public static final int U_CDC_D3B_D0_B7 = 162;
    public static final int U_CDC_D3B_D1_B30 = 165;
    public static final int U_CDC_D3B_D1_B74 = 164;
    public static final int U_CDC_D3B_D2_B70 = 166;
    public static final int U_CDC_D3B_D3_B70 = 167;
    public static final int U_CDC_D3B_D4_D5 = 168;
    public static final int U_CDC_D3B_D6_D7 = 169;
    /**
     * Matches the literal 172 that register() uses as its exclusive upper bound for slot numbers.
     */
    public static final int U_CNT_MAX = 172;
    /**
     * Slots 137 to 144 are published by SetCarEqValue every time it runs, whether it is restoring
     * saved values or applying a cmd request.
     */
    public static final int U_CARINFO_EQ_BAL = 138;
    public static final int U_CARINFO_EQ_BASS = 140;
    public static final int U_CARINFO_EQ_FAD = 139;
    public static final int U_CARINFO_EQ_MID = 141;
    public static final int U_CARINFO_EQ_SPEEDVOL = 144;
    public static final int U_CARINFO_EQ_SUROUND = 143;
    public static final int U_CARINFO_EQ_TREB = 142;
    public static final int U_CARINFO_EQ_VOL = 137;
    /**
     * Static cache of the last EQ values. The initial numbers equal the defaults passed to
     * mSph.get, so an empty store and an untouched cache agree.
     */
    private static int mCarEQBalValue = 9;
    private static int mCarEQBassValue = 9;
    private static int mCarEQFadValue = 9;
    private static int mCarEQMidValue = 9;
    private static int mCarEQSpeedVolValue = 0;
    private static int mCarEQSuround = 0;
    private static int mCarEQTrebValue = 9;
    private static int mCarEQVolValue = 19;
    /**
     * Raw key code from the most recent type-2 frame, before mapping through KeyCanKeyTable.
     */
    int CanKey = 0;
    /**
     * Reassembly buffer for onReceive. Only the first mSize bytes are valid, and a partial frame
     * left over from one call is moved to index 0 for the next call.
     */
    private final byte[] DATA_MISC = new byte[1024];
    /**
     * Preference keys for the EQ values. SetCarEqValue uses the same numbers 1 to 8 as literals,
     * so any change here must be mirrored there.
     */
    private final int CAR_EQ_BAL = 2;
    private final int CAR_EQ_BASS = 4;
    private final int CAR_EQ_FAD = 3;
    private final int CAR_EQ_MID = 5;
    private final int CAR_EQ_SPEEDVOL = 8;
    private final int CAR_EQ_SRUROUND = 7;
    private final int CAR_EQ_TREB = 6;
    private final int CAR_EQ_VOL = 1;
    /**
     * Runs on the 1-second tick after ACC on, counting Recvflag down, and removes itself when the
     * count reaches zero.
     */
    Runnable CONTROL_CAR_ACCON;
    /**
     * Each row maps a raw key code (index 0) to the code passed to HandlerAnalysis.keyEvent (index
     * 1). Lookup is linear and stops at the first match. Several raw codes share an output; for
     * example, 7 and 8 both give 18. Raw codes 3, 4, 17, 18, 19, 20 and 30 are handled by their
     * own cases in onHandle, so their second column is not used.
     */
    int[][] KeyCanKeyTable = new int[][]{
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 4},
            new int[]{4, 3},
            new int[]{5, 2},
            new int[]{6, 12},
            new int[]{7, 18},
            new int[]{8, 18},
            new int[]{9, 26},
            new int[]{10, 34},
            new int[]{11, 35},
            new int[]{12, 9},
            new int[]{13, 29},
            new int[]{16, 6},
            new int[]{17, 7},
            new int[]{18, 8},
            new int[]{19, 31},
            new int[]{20, 30},
            new int[]{21, 24},
            new int[]{22, 1},
            new int[]{23, 54},
            new int[]{24, 0},
            new int[]{25, 13},
            new int[]{26, 6},
            new int[]{27, 5},
            new int[]{28, 11},
            new int[]{29, 25},
            new int[]{30, 16}
    };
    /**
     * Hooked to EventMain.NE_ACC_ON by in(); it only starts the CONTROL_CAR_ACCON sequence.
     */
    Runnable mAccOnOff;
    private Runnable mCarDisNormal;
    /**
     * Absolute index of the checksum byte of the frame being checked. When it is nonzero between
     * calls, it instead holds the checksum offset of an incomplete frame that now starts at index
     * 0.
     */
    private int mChecksumIndex = 0;
    /**
     * Scan position of the next possible 0x2E header in DATA_MISC.
     */
    private int mFrameStartIndex = 0;
    private Runnable mSendTime;
    /**
     * Number of valid bytes in DATA_MISC.
     */
    private int mSize = 0;
    /**
     * Persists the EQ values under the CAR_EQ_* keys. Its tick is added in in() and removed in
     * out().
     */
    private SharedPreferencesHelper mSph;
    /**
     * Countdown for CONTROL_CAR_ACCON. Setting it to 5 gives four rounds of sends before the
     * runnable removes itself.
     */
    int Recvflag = 0;
    /**
     * Table row of the last key matched in a type-2 frame, kept so a later release can be sent for
     * it; 255 means no key is held.
     */
    int TemCanKey = 255;
    /**
     * cmd code 24 alternates between these two bytes on successive calls, using cmdindex.
     */
    int[] cmdid =
            {
                    0x22, 0xCC
            };
    int cmdindex = 0;
    /**
     * Last 12/24-hour flag sent to the MCU. Starting at -1 forces the first tick to send it.
     */
    int sformat = -1;

    public CAR_0455_LZ_Dodge_RAM1500() {
        mFrameStartIndex = 0;
        // Registered with HandlerCanbus.addSecondTick in in(), so the clock is pushed to the MCU
        // every second while the module is active.
        mSendTime = new Runnable() {
            @Override
            public void run() {
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // 0 means the system uses 24-hour time, 1 means 12-hour time.
                byte format = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
                // Year is sent as year minus 2000. Month gets +1 because Time.month counts from 0,
                // so January goes out as 1.
                byte year = (byte) (time.year - 2000);
                byte month = (byte) (time.month + 1);
                byte day = (byte) time.monthDay;
                byte hour = (byte) time.hour;
                byte minute = (byte) time.minute;
                // The format message is sent only when the setting changes; the date and time
                // message at the end goes out on every tick.
                if (sformat != format) {
                    sformat = format;
                    // -58 has the same low eight bits as 0xC6, the sub-command used by cmd code 0.
                    // Sub-byte 0 carries the format, and sub-byte 1 below carries the date and
                    // time.
                    ToolkitDev.writeMcu(227, -58, 6, 0, format, 0, 0, 0, 0);
                }
                ToolkitDev.writeMcu(227, -58, 6, 1, year, month, day, hour, minute);
            }
        };
        // The store is named after this class, so saved EQ values stay separate from other adapter
        // classes.
        mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        // Hooked to radio frequency, radio band, play track and app-id change events in in(), and
        // removed from them in out().
        this.mCarDisNormal = new Runnable() {
            public void run() {
                Type1Xp1Data.CarDisNormal42();
            }
        };
        this.Recvflag = 0;
        // Each ACC-on event adds the sequence to the 1-second tick and re-arms the counter. A
        // second event during a running sequence restarts the count at 5.
        this.mAccOnOff = new Runnable() {
            @Override
            public void run() {
                HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        };
        // Trace with Recvflag at 5: it decrements to 4, 3, 2 and 1, sending each time, then
        // reaches 0, removes itself and resets to 5. That is four rounds.
        CONTROL_CAR_ACCON = new Runnable() {
            @Override
            public void run() {
                Recvflag--;
                if (Recvflag > 0) {
                    // The ACC state is sent in every round, whether ACC is on or off.
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    if (DataMain.sAccOn == 1) {
                        ToolkitDev.writeMcu(227, 255, 1, 0x38);
                        // Restores the saved EQ values and republishes them to the UI slots
                        // without sending the 0xC7 frame (isSend is false). Surround is packed
                        // into bit 7 and speed volume into the low four bits; for example,
                        // surround 1 and speed volume 3 give 0x83 (131), which SetCarEqValue
                        // unpacks back to 1 and 3.
                        SetCarEqValue(
                                false,
                                mSph.get(CAR_EQ_VOL, 19),
                                mSph.get(CAR_EQ_BAL, 9),
                                mSph.get(CAR_EQ_FAD, 9),
                                mSph.get(CAR_EQ_BASS, 9),
                                mSph.get(CAR_EQ_MID, 9),
                                mSph.get(CAR_EQ_TREB, 9),
                                ((mSph.get(CAR_EQ_SRUROUND, 0) << 7) & 0x80)
                                        | (mSph.get(CAR_EQ_SPEEDVOL, 0) & 0x0F)
                        );
                        // Only these four adapter ids get the extra 0xC6/0x2A message, with value
                        // 0 or 1 depending on the id; other ids skip it.
                        switch (DataCanbus.sCanbusId) {
                            case 6357447:
                            case 14877127:
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0x2A, 0x00);
                                break;
                            case 6422983:
                            case 14942663:
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0x2A, 0x01);
                                break;

                        }
                    }

                } else {
                    HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                    Recvflag = 5;
                }
            }
        };
    }

    /**
     * Caches the eight values, optionally sends them as one 0xC7 MCU frame, publishes each to its
     * UI slot, and schedules a delayed write for each value that differs from the stored one.
     * surroundSpeedVol is sent exactly as given, while only bit 7 (surround) and bits 3..0 (speed
     * volume) are cached and saved.
     */
    private void SetCarEqValue(boolean isSend, int vol, int bal, int fad, int bass, int mid, int treb, int surroundSpeedVol) {
        mCarEQVolValue = vol;
        mCarEQBalValue = bal;
        mCarEQFadValue = fad;
        mCarEQBassValue = bass;
        mCarEQMidValue = mid;
        mCarEQTrebValue = treb;
        mCarEQSuround = (surroundSpeedVol >> 7) & 1;
        mCarEQSpeedVolValue = surroundSpeedVol & 15;
        if (isSend) {
            ToolkitDev.writeMcu(227, 0xC7, 7, vol, bal, fad, bass, mid, treb, surroundSpeedVol);
        }
        HandlerCanbus.update(U_CARINFO_EQ_VOL, new int[]{mCarEQVolValue});
        HandlerCanbus.update(U_CARINFO_EQ_BAL, new int[]{mCarEQBalValue});
        HandlerCanbus.update(U_CARINFO_EQ_FAD, new int[]{mCarEQFadValue});
        HandlerCanbus.update(U_CARINFO_EQ_BASS, new int[]{mCarEQBassValue});
        HandlerCanbus.update(U_CARINFO_EQ_MID, new int[]{mCarEQMidValue});
        HandlerCanbus.update(U_CARINFO_EQ_TREB, new int[]{mCarEQTrebValue});
        HandlerCanbus.update(U_CARINFO_EQ_SUROUND, new int[]{mCarEQSuround});
        HandlerCanbus.update(U_CARINFO_EQ_SPEEDVOL, new int[]{mCarEQSpeedVolValue});
        // Comparing against the stored value first means unchanged settings cause no preference
        // write. Keys 1 to 8 correspond to CAR_EQ_VOL through CAR_EQ_SPEEDVOL.
        if (mSph.get(1, 19) != mCarEQVolValue) {
            mSph.putDelay(1, mCarEQVolValue);
        }
        if (mSph.get(2, 9) != mCarEQBalValue) {
            mSph.putDelay(2, mCarEQBalValue);
        }
        if (mSph.get(3, 9) != mCarEQFadValue) {
            mSph.putDelay(3, mCarEQFadValue);
        }
        if (mSph.get(4, 9) != mCarEQBassValue) {
            mSph.putDelay(4, mCarEQBassValue);
        }
        if (mSph.get(5, 9) != mCarEQMidValue) {
            mSph.putDelay(5, mCarEQMidValue);
        }
        if (mSph.get(6, 9) != mCarEQTrebValue) {
            mSph.putDelay(6, mCarEQTrebValue);
        }
        if (mSph.get(7, 0) != mCarEQSuround) {
            mSph.putDelay(7, mCarEQSuround);
        }
        if (mSph.get(8, 0) != mCarEQSpeedVolValue) {
            mSph.putDelay(8, mCarEQSpeedVolValue);
        }
    }


    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        switch (cmdCode) {
            case 0:
                ToolkitDev.writeMcu(227, 0xC6, 2, ints[0], ints[1]);
                return;
            case 1:
                SetCarEqValue(true, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6]);
                return;
            case 24:
                // the last byte of each frame is the checksum slot filled in by writeObd
                switch (DataCanbus.sCanbusId) {
                    case 10682823:
                        // Frame layout matches what onReceive parses: 0x2E header, type 0x33,
                        // length 0x05, five payload bytes, then the checksum. The checksum index
                        // is 0 + 3 + 5 = 8, the last byte. The same frame is written three times
                        // in a row.
                        writeObd(new byte[]{0x2E, 0x33, 0x05, (byte) ints[0], (byte) this.cmdid[this.cmdindex % 2], 0x25, 0x01, (byte) 170, 0});
                        writeObd(new byte[]{0x2E, 0x33, 0x05, (byte) ints[0], (byte) this.cmdid[this.cmdindex % 2], 0x25, 0x01, (byte) 170, 0});
                        writeObd(new byte[]{0x2E, 0x33, 0x05, (byte) ints[0], (byte) this.cmdid[this.cmdindex % 2], 0x25, 0x01, (byte) 170, 0});
                        break;
                    case 10748359:
                        writeObd(new byte[]{0x2E, 0x33, 0x05, (byte) ints[0], (byte) this.cmdid[this.cmdindex % 2], 0x25, 0x02, (byte) 170, 0});
                        writeObd(new byte[]{0x2E, 0x33, 0x05, (byte) ints[0], (byte) this.cmdid[this.cmdindex % 2], 0x25, 0x02, (byte) 170, 0});
                        writeObd(new byte[]{0x2E, 0x33, 0x05, (byte) ints[0], (byte) this.cmdid[this.cmdindex % 2], 0x25, 0x02, (byte) 170, 0});
                        break;
                }
                // cmdindex advances on every code-24 call, even when the adapter id matches
                // neither case. It stays 0 or 1, so the next call uses the other cmdid byte.
                this.cmdindex++;
                this.cmdindex %= 2;
                break;
        }
    }


    @Override
    public void in() {
        // Paired with mSph.removeTick in out().
        mSph.addTick();
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        // Capability flags that tell shared UI code which car features this adapter provides:
        // doors, air, outside temperature and air control on; car volume, field, EQ, rotating and
        // panorama off.
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mNewExistAir_SP = 0;
        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT, so air control is hidden on
        // portrait screens.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CANBUS_INFO.mExistAirControl = 0;
        }
        // Every hook registered here has a matching removal in out(). A module that is brought in
        // twice without out() in between would register them twice.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        HandlerCanbus.addSecondTick(mSendTime);
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // This module answers no get queries; every code returns null.
        return null;
    }

    @Override
    public void onHandle(byte[] data, int start, int length) {
        // The highest fixed offset read is start + 13 (type 56). When fewer than 14 bytes are
        // available from start, the frame is copied into a zero-padded array, so short frames read
        // missing fields as 0 instead of throwing.
        if (start + 14 > data.length) {
            byte[] frame = new byte[Math.max(length, 14)];
            System.arraycopy(data, start, frame, 0, Math.min(length, data.length - start));
            data = frame;
            start = 0;
        }
        switch (data[start]) {
            case 2:
                // Type 2 is a key frame: data[start + 2] is the key code and data[start + 3] is
                // the state (1 press, 0 release, or a repeat count for the volume-style keys
                // below).
                byte keyCode = data[start + 2];
                byte keyState = data[start + 3];
                CanKey = keyCode & 255;
                int index = 0;
                // If no row matches, index ends equal to the table length, which the default case
                // uses to skip the press.
                while (index < KeyCanKeyTable.length) {
                    if (CanKey == KeyCanKeyTable[index][0]) {
                        if (CanKey != 0) {
                            // Remembers the matched row so a later release frame can send the
                            // matching release, even if that frame carries a code not in the
                            // table.
                            TemCanKey = index;
                        }
                        break;
                    }
                    index++;
                }
                switch (CanKey) {
                    // Acts on press only (state 1). While DataMain.sAppId is 13, the key becomes
                    // an MCU command instead of a key event; otherwise it sends press and release
                    // of key 4 together. Cases 4 and 30 follow the same pattern.
                    case 3:
                        if ((keyState & 255) != 1) {
                            break;
                        } else if (DataMain.sAppId == 13) {
                            ToolkitDev.writeMcu(227, -58, 2, 0x46, 0x00);
                            break;
                        } else {
                            HandlerAnalysis.keyEvent(4, 0);
                            HandlerAnalysis.keyEvent(4, 1);
                            break;
                        }
                    case 4:
                        if ((keyState & 255) != 1) {
                            break;
                        } else if (DataMain.sAppId == 13) {
                            ToolkitDev.writeMcu(227, -58, 2, 0x46, 0x01);
                            break;
                        } else {
                            HandlerAnalysis.keyEvent(3, 0);
                            HandlerAnalysis.keyEvent(3, 1);
                            break;
                        }
                    case 17:
                        // The state byte is used as a step count. For example, state 3 sends three
                        // presses of key 7 and then one release; state 0 sends only the release.
                        for (int n = 0; n < (keyState & 255); n++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 18:
                        for (int n = 0; n < (keyState & 255); n++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
                    case 19:
                        for (int n = 0; n < (keyState & 255); n++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    case 20:
                        for (int n = 0; n < (keyState & 255); n++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    case 30:
                        if ((keyState & 255) != 1) {
                            break;
                        } else if (DataMain.sAppId == 13) {
                            ToolkitDev.writeMcu(227, -58, 2, 0x46, 0x02);
                            break;
                        } else {
                            HandlerAnalysis.keyEvent(16, 0);
                            HandlerAnalysis.keyEvent(16, 1);
                            break;
                        }
                    default:
                        // Press sends only the down event for the mapped code. Release sends the
                        // up event for the row saved in TemCanKey and then clears it. A release
                        // with code 0, which is not in the table, still releases the earlier key
                        // because TemCanKey is only overwritten on a match. States other than 0
                        // and 1 are ignored.
                        if ((keyState & 255) == 1) {
                            if (index < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[index][1], 0);
                            }
                        } else if ((keyState & 255) == 0) {
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 255;
                        }
                        break;
                }
                return;
            case 3:
                // Type 3 is the climate frame for every adapter id except the two that report
                // climate in type 85 instead.
                if (DataCanbus.sCanbusId != 10682823 && DataCanbus.sCanbusId != 10748359) {
                    HandlerCanbus.update(10, new int[]{(data[start + 2] >> 7) & 1});
                    HandlerCanbus.update(11, new int[]{(data[start + 2] >> 6) & 1});
                    HandlerCanbus.update(12, new int[]{(data[start + 2] >> 5) & 1});
                    HandlerCanbus.update(13, new int[]{(data[start + 2] >> 4) & 1});
                    HandlerCanbus.update(62, new int[]{(data[start + 2] >> 2) & 1});
                    HandlerCanbus.update(65, new int[]{(data[start + 2] >> 1) & 1});
                    HandlerCanbus.update(16, new int[]{(data[start + 2] >> 0) & 1});
                    HandlerCanbus.update(18, new int[]{(data[start + 3] >> 7) & 1});
                    HandlerCanbus.update(19, new int[]{(data[start + 3] >> 6) & 1});
                    HandlerCanbus.update(20, new int[]{(data[start + 3] >> 5) & 1});
                    // Slot 77 takes bits 7..5 of data[start + 3] as one value, overlapping the
                    // single bits sent to slots 18, 19 and 20 just above.
                    HandlerCanbus.update(77, new int[]{(data[start + 3] >> 5) & 7});
                    HandlerCanbus.update(21, new int[]{(data[start + 3] >> 0) & 15});
                    int leftTemp = data[start + 4] & 255;
                    int rightTemp = data[start + 5] & 255;
                    // When the persist.fyt.reversetemp property is true, the left and right
                    // temperature bytes are swapped before they are decoded.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        leftTemp = data[start + 5] & 255;
                        rightTemp = data[start + 4] & 255;
                    }
                    // Raw 0, 127 and 255 become the markers -2, -1 and -3; any other raw byte is
                    // published unchanged. The right side below follows the same rule.
                    switch (leftTemp) {
                        case 0:
                            HandlerCanbus.update(27, new int[]{-2});
                            break;
                        case 127:
                            HandlerCanbus.update(27, new int[]{-1});
                            break;
                        case 255:
                            HandlerCanbus.update(27, new int[]{-3});
                            break;
                        default:
                            HandlerCanbus.update(27, new int[]{leftTemp});
                            break;
                    }
                    switch (rightTemp) {
                        case 0:
                            HandlerCanbus.update(28, new int[]{-2});
                            break;
                        case 127:
                            HandlerCanbus.update(28, new int[]{-1});
                            break;
                        case 255:
                            HandlerCanbus.update(28, new int[]{-3});
                            break;
                        default:
                            HandlerCanbus.update(28, new int[]{rightTemp});
                            break;
                    }
                    HandlerCanbus.update(53, new int[]{(data[start + 6] >> 3) & 1});
                    HandlerCanbus.update(66, new int[]{(data[start + 6] >> 1) & 1});
                    // Slot 37 is bit 0 of data[start + 6]. The type-53 temperature code reads it
                    // back to choose its scaling.
                    HandlerCanbus.update(37, new int[]{(data[start + 6] >> 0) & 1});
                    HandlerCanbus.update(31, new int[]{(data[start + 7] >> 6) & 3});
                    HandlerCanbus.update(29, new int[]{(data[start + 7] >> 4) & 3});
                    HandlerCanbus.update(32, new int[]{(data[start + 7] >> 2) & 3});
                    HandlerCanbus.update(30, new int[]{(data[start + 7] >> 0) & 3});
                    return;
                }
                return;
            case 6:
                byte doorBits = data[start + 2];
                // With the driver on the right, bits 7 and 6 swap between slots 2 and 1, so each
                // door is still shown on the correct side.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(doorBits >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(doorBits >> 6) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(doorBits >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(doorBits >> 7) & 1});
                }
                HandlerCanbus.update(4, new int[]{(doorBits >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(doorBits >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(doorBits >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(doorBits >> 2) & 1});
                return;
            case 10:
                // Passes data bytes 3 and 4 through. Bit 0 of data[start + 2] is inverted before
                // passing: 1 gives 0 and 0 gives 1.
                HandlerCanbus.HandguijNew2(data[start + 3], data[start + 4], ((data[start + 2] & 1) == 1 ? 0 : 1), 480);
                return;
            case 53:
                // The persist.fyt.leftrightlighttype property chooses which of the two 360-view
                // calls receives bits 5 and 4 of data[start + 2].
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    Type1Xp1Data.CanbusRightAndLeft360View((data[start + 2] >> 5) & 1, (data[start + 2] >> 4) & 1, 0);
                } else {
                    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 2] >> 5) & 1, (data[start + 2] >> 4) & 1, 0);
                }
                HandlerCanbus.update(1031, new int[]{data[start + 3] & 255});
                // The same byte also goes to the callback list under code 1049, with a leading 1.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, data[start + 3] & 255}, null, null);
                int temperature = data[start + 8] & 255;
                // Raw 0 and raw 255 both report an outside temperature of 0 and stop.
                if (temperature == 255 || temperature == 0) {
                    HandlerMain.tempOut(0);
                    return;
                }
                // The normal path uses raw*5 + 600; for example, raw 40 gives 800. When slot 37 is
                // 1 or the persist.fyt.temperature property is 1, the result is raw*9 + 600 (raw
                // 40 gives 960) with bit 28 (0x10000000) also set, and tempOut2 receives that
                // combined value.
                if (DataCanbus.DATA[37] != 1 && SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
                    temperature = (temperature * 5) + 600;
                } else {
                    temperature = (temperature * 9) + 600;
                    temperature = (temperature | 268435456) & -1;
                }
                HandlerMain.tempOut2(temperature);
                return;
            case 56:
                // Type 56 unpacks data bytes 0 to 11 (data[start + 2] to data[start + 13]) into
                // the U_CARINF_D38_* slots. Bit ranges not listed here are not published.
                HandlerCanbus.update(U_CARINF_D38_D0_B7, new int[]{(data[start + 2] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D38_D0_B65, new int[]{(data[start + 2] >> 5) & 3});
                HandlerCanbus.update(U_CARINF_D38_D0_B4, new int[]{(data[start + 2] >> 4) & 1});
                HandlerCanbus.update(U_CARINF_D38_D0_B3, new int[]{(data[start + 2] >> 3) & 1});
                HandlerCanbus.update(U_CARINF_D38_D0_B2, new int[]{(data[start + 2] >> 2) & 1});
                HandlerCanbus.update(U_CARINF_D38_D0_B10, new int[]{(data[start + 2] >> 0) & 3});
                HandlerCanbus.update(U_CARINF_D38_D1_B76, new int[]{(data[start + 3] >> 6) & 3});
                HandlerCanbus.update(U_CARINF_D38_D1_B5, new int[]{(data[start + 3] >> 5) & 1});
                HandlerCanbus.update(U_CARINF_D38_D1_B4, new int[]{(data[start + 3] >> 4) & 1});
                HandlerCanbus.update(U_CARINF_D38_D1_B1, new int[]{(data[start + 3] >> 1) & 1});
                HandlerCanbus.update(U_CARINF_D38_D1_B0, new int[]{(data[start + 3] >> 0) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B7, new int[]{(data[start + 4] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B6, new int[]{(data[start + 4] >> 6) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B5, new int[]{(data[start + 4] >> 5) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B4, new int[]{(data[start + 4] >> 4) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B3, new int[]{(data[start + 4] >> 3) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B2, new int[]{(data[start + 4] >> 2) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B1, new int[]{(data[start + 4] >> 1) & 1});
                HandlerCanbus.update(U_CARINF_D38_D2_B0, new int[]{(data[start + 4] >> 0) & 1});
                HandlerCanbus.update(U_CARINF_D38_D3_B76, new int[]{(data[start + 5] >> 6) & 3});
                HandlerCanbus.update(U_CARINF_D38_D3_B3, new int[]{(data[start + 5] >> 3) & 1});
                HandlerCanbus.update(U_CARINF_D38_D3_B2, new int[]{(data[start + 5] >> 2) & 1});
                HandlerCanbus.update(U_CARINF_D38_D3_B1, new int[]{(data[start + 5] >> 1) & 1});
                HandlerCanbus.update(U_CARINF_D38_D3_B0, new int[]{(data[start + 5] >> 0) & 1});
                HandlerCanbus.update(U_CARINF_D38_D4_B70, new int[]{data[start + 6] & 255});
                HandlerCanbus.update(U_CARINF_D38_D5_B7, new int[]{(data[start + 7] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D38_D5_B6, new int[]{(data[start + 7] >> 6) & 1});
                HandlerCanbus.update(U_CARINF_D38_D5_B5, new int[]{(data[start + 7] >> 5) & 1});
                HandlerCanbus.update(U_CARINF_D38_D5_B4, new int[]{(data[start + 7] >> 4) & 1});
                HandlerCanbus.update(U_CARINF_D38_D6_B76, new int[]{(data[start + 8] >> 6) & 3});
                HandlerCanbus.update(U_CARINF_D38_D6_B54, new int[]{(data[start + 8] >> 4) & 3});
                HandlerCanbus.update(U_CARINF_D38_D6_B32, new int[]{(data[start + 8] >> 2) & 3});
                HandlerCanbus.update(U_CARINF_D38_D6_B10, new int[]{(data[start + 8] >> 0) & 3});
                HandlerCanbus.update(U_CARINF_D38_D7_B76, new int[]{(data[start + 9] >> 6) & 3});
                HandlerCanbus.update(U_CARINF_D38_D7_B54, new int[]{(data[start + 9] >> 4) & 3});
                HandlerCanbus.update(U_CARINF_D38_D7_B2, new int[]{(data[start + 9] >> 2) & 1});
                HandlerCanbus.update(U_CARINF_D38_D7_B1, new int[]{(data[start + 9] >> 1) & 1});
                HandlerCanbus.update(U_CARINF_D38_D8_B7, new int[]{(data[start + 10] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D38_D8_B6, new int[]{(data[start + 10] >> 6) & 1});
                HandlerCanbus.update(U_CARINF_D38_D8_B5, new int[]{(data[start + 10] >> 5) & 1});
                HandlerCanbus.update(U_CARINF_D38_D8_B4, new int[]{(data[start + 10] >> 4) & 1});
                HandlerCanbus.update(U_CARINF_D38_D8_B3, new int[]{(data[start + 10] >> 3) & 1});
                HandlerCanbus.update(U_CARINF_D38_D8_B2, new int[]{(data[start + 10] >> 2) & 1});
                HandlerCanbus.update(U_CARINF_D38_D8_B10, new int[]{(data[start + 10] >> 0) & 3});
                HandlerCanbus.update(U_CARINF_D38_D9_B76, new int[]{(data[start + 11] >> 6) & 3});
                HandlerCanbus.update(U_CARINF_D38_D9_B54, new int[]{(data[start + 11] >> 4) & 3});
                HandlerCanbus.update(U_CARINF_D38_D9_B3, new int[]{(data[start + 11] >> 3) & 1});
                HandlerCanbus.update(U_CARINF_D38_D9_B21, new int[]{(data[start + 11] >> 1) & 3});
                HandlerCanbus.update(U_CARINF_D38_D10_B7, new int[]{(data[start + 12] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D38_D10_B6, new int[]{(data[start + 12] >> 6) & 1});
                HandlerCanbus.update(U_CARINF_D38_D10_B5, new int[]{(data[start + 12] >> 5) & 1});
                HandlerCanbus.update(U_CARINF_D38_D10_B4, new int[]{(data[start + 12] >> 4) & 1});
                HandlerCanbus.update(U_CARINF_D38_D10_B3, new int[]{(data[start + 12] >> 3) & 1});
                HandlerCanbus.update(U_CARINF_D38_D10_B21, new int[]{(data[start + 12] >> 1) & 3});
                HandlerCanbus.update(U_CARINF_D38_D11_B70, new int[]{data[start + 13] & 0xFF});
                return;
            case 58:
                // Type 58 gives bit 7 and the low nibble of data byte 0, plus all of data byte 1.
                HandlerCanbus.update(U_CARINF_D3A_D0_B7, new int[]{(data[start + 2] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D3A_D0_B30, new int[]{(data[start + 2] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARINF_D3A_D1_B70, new int[]{data[start + 3] & 0xFF});
                return;
            case 59:
                HandlerCanbus.update(U_CDC_D3B_D0_B7, new int[]{(data[start + 2] >> 7) & 1});
                HandlerCanbus.update(U_CDC_D3B_D0_B30, new int[]{(data[start + 2] >> 0) & 0x0F});
                HandlerCanbus.update(U_CDC_D3B_D1_B74, new int[]{(data[start + 3] >> 4) & 0x0F});
                HandlerCanbus.update(U_CDC_D3B_D1_B30, new int[]{(data[start + 3] >> 0) & 0x0F});
                HandlerCanbus.update(U_CDC_D3B_D2_B70, new int[]{data[start + 4] & 0xFF});
                HandlerCanbus.update(U_CDC_D3B_D3_B70, new int[]{data[start + 5] & 0xFF});
                // Two bytes are combined big-endian into one value, with masks that stop sign
                // extension; for example, 0x01 and 0x2C give 300.
                HandlerCanbus.update(U_CDC_D3B_D4_D5, new int[]{((data[start + 6] << 8) & 0xFF00) | ((data[start + 7] & 0xFF))});
                HandlerCanbus.update(U_CDC_D3B_D6_D7, new int[]{((data[start + 8] << 8) & 0xFF00) | ((data[start + 9] & 0xFF))});
                return;
            case 85:
                // Type 85 is the climate frame for the two adapter ids excluded from type 3. Here
                // 16 and 80 are the markers (-2 and -3), and slots 27 and 28 swap when reversetemp
                // is set.
                if (DataCanbus.sCanbusId == 10682823 || DataCanbus.sCanbusId == 10748359) {
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        if ((data[start + 2] & 255) == 16) {
                            HandlerCanbus.update(28, new int[]{-2});
                        } else if ((data[start + 2] & 255) == 80) {
                            HandlerCanbus.update(28, new int[]{-3});
                        } else {
                            HandlerCanbus.update(28, new int[]{data[start + 2] & 255});
                        }
                        if ((data[start + 3] & 255) == 16) {
                            HandlerCanbus.update(27, new int[]{-2});
                        } else if ((data[start + 3] & 255) == 80) {
                            HandlerCanbus.update(27, new int[]{-3});
                        } else {
                            HandlerCanbus.update(27, new int[]{data[start + 3] & 255});
                        }
                    } else {
                        if ((data[start + 2] & 255) == 16) {
                            HandlerCanbus.update(27, new int[]{-2});
                        } else if ((data[start + 2] & 255) == 80) {
                            HandlerCanbus.update(27, new int[]{-3});
                        } else {
                            HandlerCanbus.update(27, new int[]{data[start + 2] & 255});
                        }
                        if ((data[start + 3] & 255) == 16) {
                            HandlerCanbus.update(28, new int[]{-2});
                        } else if ((data[start + 3] & 255) == 80) {
                            HandlerCanbus.update(28, new int[]{-3});
                        } else {
                            HandlerCanbus.update(28, new int[]{data[start + 3] & 255});
                        }
                    }
                    int up = 0;
                    int body = 0;
                    int foot = 0;
                    // The high nibble of data[start + 4] selects the airflow mode: 1 body, 2
                    // body+foot, 3 foot, 4 foot+up, 5 body+up, 6 up, 7 all three. Any other value
                    // clears all three. The raw nibble also goes to slot 77.
                    switch ((data[start + 4] >> 4) & 0x0F) {
                        case 1:
                            body = 1;
                            break;
                        case 2:
                            body = 1;
                            foot = 1;
                            break;
                        case 3:
                            foot = 1;
                            break;
                        case 4:
                            foot = 1;
                            up = 1;
                            break;
                        case 5:
                            body = 1;
                            up = 1;
                            break;
                        case 6:
                            up = 1;
                            break;
                        case 7:
                            up = 1;
                            body = 1;
                            foot = 1;
                            break;
                    }
                    HandlerCanbus.update(18, new int[]{up});
                    HandlerCanbus.update(19, new int[]{body});
                    HandlerCanbus.update(20, new int[]{foot});
                    HandlerCanbus.update(77, new int[]{(data[start + 4] >> 4) & 0x0F});
                    HandlerCanbus.update(21, new int[]{(data[start + 4] >> 0) & 0x0F});
                    HandlerCanbus.update(29, new int[]{(data[start + 5] >> 0) & 0x03});
                    HandlerCanbus.update(31, new int[]{(data[start + 5] >> 2) & 0x03});
                    HandlerCanbus.update(30, new int[]{(data[start + 5] >> 4) & 0x03});
                    HandlerCanbus.update(32, new int[]{(data[start + 5] >> 6) & 0x03});
                    HandlerCanbus.update(13, new int[]{(data[start + 6] >> 0) & 0x01});
                    HandlerCanbus.update(11, new int[]{(data[start + 6] >> 1) & 0x01});
                    HandlerCanbus.update(62, new int[]{(data[start + 6] >> 2) & 0x01});
                    HandlerCanbus.update(65, new int[]{(data[start + 6] >> 5) & 0x01});
                    HandlerCanbus.update(16, new int[]{(data[start + 6] >> 6) & 0x01});
                    HandlerCanbus.update(12, new int[]{(data[start + 7] >> 0) & 0x03});
                    return;
                }
                return;
            case 127:
                // Text after the type and length bytes is the adapter version, decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void out() {
        // Undoes every registration made in in(). It also stops an ACC sequence that is still
        // running, which in() never added directly.
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        HandlerCanbus.removeSecondTick(mSendTime);
    }

    @Override // util.IReceiver
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (data == null || data.length <= 0) {
            // An empty or null read calls threadSleep(100) before returning, which slows repeated
            // polling of an idle source.
            ToolkitApp.threadSleep(100);
            return;
        }
        if (data.length > this.DATA_MISC.length) {
            // Input longer than the buffer is fed back in buffer-sized slices; for example, 2500
            // bytes become 1024, 1024 and 452. No slice can recurse again.
            for (int offset = 0; offset < data.length; offset += this.DATA_MISC.length) {
                onReceive(Arrays.copyOfRange(data, offset, Math.min(offset + this.DATA_MISC.length, data.length)));
            }
            return;
        }
        // If the new bytes would overflow the buffer, all buffered bytes, including any partial
        // frame, are dropped and parsing restarts from these bytes.
        if (this.mSize + data.length > 1024) {
            this.mSize = 0;
            this.mFrameStartIndex = 0;
            this.mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, this.DATA_MISC, this.mSize, data.length);
        this.mSize += data.length;
        if (this.mChecksumIndex != 0) {
            // an incomplete frame from the previous call was moved to the start of the buffer
            if (this.mChecksumIndex >= this.mSize) {
                return;
            }
            // The checksum is the sum of bytes 1 up to the checksum position (type, length and
            // payload), truncated to a byte and XORed with 0xFF. For example, 2E 06 01 80 gives
            // 06+01+80 = 0x87, so the checksum must be 0x78.
            byte checksum = this.DATA_MISC[1];
            for (int n = 2; n < this.mChecksumIndex; n++) {
                checksum = (byte) (this.DATA_MISC[n] + checksum);
            }
            if (((byte) (checksum ^ 255)) == this.DATA_MISC[this.mChecksumIndex]) {
                onHandle(this.DATA_MISC, 1, this.mChecksumIndex - 1);
                // Each accepted frame is answered with a single 0xFF byte on the canbus serial
                // port.
                DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                this.mFrameStartIndex = this.mChecksumIndex + 1;
            } else {
                // On a bad checksum, scanning resumes one byte after the header, so a real header
                // hidden inside the rejected bytes can still be found.
                this.mFrameStartIndex = 1;
            }
            this.mChecksumIndex = 0;
        }
        // A header is only tried when its length byte is already in the buffer (start + 2 <
        // mSize), so the last two bytes wait for more data.
        int end = this.mSize - 2;
        while (this.mFrameStartIndex < end) {
            if (this.DATA_MISC[this.mFrameStartIndex] == 46) {
                // Checksum position = header index + 3 + length. For example, a header at 0 with
                // length 5 gives index 8.
                this.mChecksumIndex = this.DATA_MISC[this.mFrameStartIndex + 2] & 255;
                this.mChecksumIndex += this.mFrameStartIndex + 3;
                // With a header at 10, length 5 and mSize 15, the checksum would be at 18. Storing
                // 8 and compacting below moves the frame to index 0, so the next call checks
                // DATA_MISC[8].
                if (this.mChecksumIndex >= this.mSize) {
                    // keep the checksum position relative to the frame start
                    this.mChecksumIndex -= this.mFrameStartIndex;
                    break;
                }
                byte checksum = this.DATA_MISC[this.mFrameStartIndex + 1];
                for (int n = this.mFrameStartIndex + 2; n < this.mChecksumIndex; n++) {
                    checksum = (byte) (this.DATA_MISC[n] + checksum);
                }
                if (((byte) (checksum ^ 255)) == this.DATA_MISC[this.mChecksumIndex]) {
                    onHandle(this.DATA_MISC, this.mFrameStartIndex + 1, (this.mChecksumIndex - this.mFrameStartIndex) - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                    // On success, scanning jumps to the checksum byte, and the increment below
                    // moves past it. On failure, only the header byte is skipped.
                    this.mFrameStartIndex = this.mChecksumIndex;
                }
                this.mChecksumIndex = 0;
            }
            this.mFrameStartIndex++;
        }
        // Compaction moves the unconsumed tail to index 0. When a pending frame caused the break,
        // its header lands exactly at index 0, as the resume path expects.
        if (this.mFrameStartIndex != 0) {
            this.mSize -= this.mFrameStartIndex;
            if (this.mSize != 0) {
                System.arraycopy(this.DATA_MISC, this.mFrameStartIndex, this.DATA_MISC, 0, this.mSize);
            }
            this.mFrameStartIndex = 0;
        }
    }

    /**
     * Fills the last byte of the given array with the inverted sum of bytes 1 through the end,
     * then sends and logs it. The last byte must start at 0 so it adds nothing to its own sum; the
     * result then passes the same check onReceive applies. Arrays of length 2 or less, or null,
     * are ignored. The caller's array is modified in place.
     */
    public static void writeObd(byte[] data) {
        if (data != null && data.length > 2) {
            byte checksum = 0;
            int checksumIndex;
            for (checksumIndex = 1; checksumIndex <= data.length - 1; ++checksumIndex) {
                checksum = (byte) (data[checksumIndex] + checksum);
            }
            checksumIndex = data.length - 1;
            data[checksumIndex] = (byte) ((checksum ^ 255) & 255);
            ToolkitDev.writeCanbusDirect(data);
            ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: " + Print.hex(data, 0, data.length));
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        if (updateCode >= 0 && updateCode < 172) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
