/*
 * Adapts one CAN-bus protocol to the head unit. onHandle picks a case from the byte at addr + 1
 * and turns the frame into HandlerCanbus ids, key events, radar distances, outside temperature and
 * view switches. A set of Runnables sends head-unit state (volume, phone state, clock, saved
 * settings) back out through ToolkitDev.writeMcu. in() hooks those Runnables onto event notifiers
 * and second ticks and fills CANBUS_INFO by sCanbusId_H, and out() unhooks them. Settings sent
 * through cmd are written to the MCU, published and stored in mSph, and they are replayed from
 * mSph for several seconds after each ACC notification.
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

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeRzcData;
import module.canbus.analysis.TypeTemperture;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * Holds decoding state across frames in plain instance fields (CanKey, TemCanKey, Recvflag,
 * Longtime), and holds the last sent settings in static fields that every instance shares.
 */
public class CAR_0153_RZC3_MingTu extends CanbusBase {

    /**
     * Last key byte seen in a type-2 frame; a later frame whose byte at addr equals 6 reads it to
     * decide how to expand its repeat count.
     */
    int CanKey = 0;
    /**
     * Row index into KeyCanKeyTable of the last nonzero key that matched a row; 255 means no key
     * is remembered, so a zero key byte then sends no release.
     */
    int TemCanKey = 255;
    /**
     * Ids published through HandlerCanbus.update for the car settings; U_CNT_MAX is one past the
     * largest and bounds the ids that register will answer.
     */
    public static final int U_CARINFO_EQ_BASS = 98;
    public static final int U_CARINFO_EQ_MID = 99;
    public static final int U_CARINFO_EQ_TREB = 100;
    public static final int U_CARINFO_EQ_FAD = 101;
    public static final int U_CARINFO_EQ_BAL = 102;
    public static final int U_CARINFO_LAGUAGE = 111;
    public static final int U_CARINFO_EQ_VOL = 112;
    public static final int U_CNT_MAX = 113;

    /**
     * Last values sent to the MCU; the defaults match the defaults passed to mSph.get for the same
     * setting, so a missing saved value and the field start out equal.
     */
    private static int mCarEQBassValue = 10;
    private static int mCarEQMidValue = 10;
    private static int mCarEQTrebValue = 10;
    private static int mCarEQFadValue = 7;
    private static int mCarEQBalValue = 7;
    private static int mCarLanguageSet = 0;
    private static int mCarEQVolValue = 10;

    // CAN key code -> local key code
    int[][] KeyCanKeyTable = {
            {0x10, 0x1d},
            {0x11, 0x02},
            {0x12, 0x03},
            {0x13, 0x04},
            {0x14, 0x07},
            {0x15, 0x08},
            {0x16, 0x12},
            {0x17, 0x1A},
            {0x18, 0x00},
            {0x19, 0x07},
            {0x1A, 0x08},
            {0x1B, 0x15},
            {0x1C, 0x36},
            {0x1d, 0x12},
            {0x1e, 0x26},
            {0x1F, 0x03},
            {0x20, 0x04},
            {0x21, 0x01},
            {0x22, 0x10},
            {0x23, 0x40},
            {0x24, 0x05},
            {0x25, 0x1d},
            {0x26, 0x13},
            {0x27, 0x14},
            {0x28, 0x0d},
            {0x29, 0x05},
            {0x2A, 0x4a},
            {0x2B, 0x4B},
            {0x2C, 0x37},
            {0x2D, 0x09},
            {0x2E, 0x06},
            {0x2F, 0x22},
            {0x31, 0x01},
            {0x32, 0x3a},
            {0x33, 0x12},
            {0x34, 0x23},
            {0x35, 0x12},
            {0x36, 0x35},
            {0x37, 0x16},
            {0x38, 0x42},
            {0x39, 0x41},
            {0x3A, 0x4E},
            {0x3B, 0x40},
            {0x3C, 0x10},
            {0x30, 0x0d},
            {0x84, 0x07},
            {0x85, 0x08},


    };

    /**
     * Keys under which mSph stores each setting; CONTROL_CAR_ACCON reads them back with the same
     * defaults as the static fields.
     */
    private final int CAR_EQ_BASS = 3;
    private final int CAR_EQ_MID = 4;
    private final int CAR_EQ_TREB = 5;
    private final int CAR_EQ_FAD = 6;
    private final int CAR_EQ_BAL = 7;
    private final int CAR_LANGUAGE_SET = 8;
    private final int CAR_EQ_VOL = 9;
    /**
     * Store of the settings; in() calls addTick and out() calls removeTick, and the setters write
     * to it through putDelay.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    byte Longtime = 0;
    /**
     * Counts itself up on each 100 ms tick and removes itself once Longtime exceeds 5, which is on
     * its sixth run, then resets the count to 0 for the next use.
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

    boolean startreq = false;

    /**
     * Registered in in() both as a once-per-second tick and as a radio-frequency listener, so the
     * display update also runs after each frequency change.
     */
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            TypeRzcData.CarDisNormal3();
        }
    };
    private Runnable mCarDisVolume = new Runnable() {

        @Override
        public void run() {
            TypeRzcData.CarDisVolume3();
        }
    };
    Runnable setVol2Ic = new Runnable() {

        @Override
        public void run() {
            // Caps the volume sent at 35: a source volume of 40 is sent as 35, and a volume of 20
            // is sent unchanged.
            if (DataSound.sVolSrc <= 35) {
                ToolkitDev.writeMcu(0xe3, 5, 5, DataSound.sVolSrc);
            } else {
                ToolkitDev.writeMcu(0xe3, 5, 5, 35);
            }
        }
    };
    private Runnable mCarBtStatue = new Runnable() {

        @Override
        public void run() {

            // Phone states above 4 send 7 and all others send 14, and the switch picks the second
            // byte: state 5 gives 7 and 2, state 3 gives 14 and 3, and a state with no case, such
            // as 1 or 6, leaves the byte at 0.
            int state = DataBt.sPhoneState > 4 ? 7 : 14;
            int bye = 0;
            switch (DataBt.sPhoneState) {
                case 0:
                    bye = 5;
                    break;
                case 2:
                    bye = 4;
                    break;
                case 3:
                    bye = 3;
                    break;
                case 4:
                    bye = 1;
                    break;
                case 5:
                    bye = 2;
                    break;
            }
            ToolkitDev.writeMcu(0xe3, 6, 9, state, bye);
        }
    };
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            // Runs every second from in(); it reads the current local time and the system
            // 12/24-hour setting and sends minute, hour and a 24-hour flag of 1 or 0.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte h24 = DateFormat.is24HourFormat(App.getInstance()) ? (byte) 1 : 0;
            ToolkitDev.writeMcu(0xe3, 7, 6, (byte) t.minute, (byte) t.hour, h24);
            // Only the sCanbusId_H values 0 and 2 send this extra fixed frame after the time;
            // other values send only the time.
            switch (DataCanbus.sCanbusId_H) {
                case 0x0:
                    ToolkitDev.writeMcu(0xe3, 7, 238, 0x20, 0x85, 00);
                    break;
                case 0x02:
                    ToolkitDev.writeMcu(0xe3, 7, 238, 0x20, 0x85, 00);
                    break;
            }
        }
    };
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {

            // Starts the retry loop below on each ACC change: Recvflag is set to 7 and the
            // one-second tick counts it down, so the settings are sent six times before the loop
            // stops itself.
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 7;
        }
    };
    /**
     * Countdown for CONTROL_CAR_ACCON; it is reset to 7 both when the loop starts and when it
     * ends, so the next ACC change again gets six sends.
     */
    int Recvflag = 0;

    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // Decrements before testing, so from 7 the sends happen at 6 down to 1 and the run
            // that reaches 0 removes the tick instead of sending.
            Recvflag--;
            if (Recvflag > 0) {
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xe3, 5, 4, 0);
                    ToolkitDev.writeMcu(0xe3, 5, 0xff, 0x7f);

                    // With ACC on, the language is replayed for every sCanbusId_H, and the EQ,
                    // fader/balance and volume settings only for 0x02; each setter also stores its
                    // value again, which changes nothing because it equals what was read.
                    SetCarLanguage(mSph.get(CAR_LANGUAGE_SET, 0));
                    switch (DataCanbus.sCanbusId_H) {
                        case 0x02:
                            SetCarEqValue(mSph.get(CAR_EQ_BASS, 10), mSph.get(CAR_EQ_MID, 10), mSph.get(CAR_EQ_TREB, 10));
                            SetCarEqShengChangValue(mSph.get(CAR_EQ_FAD, 7), mSph.get(CAR_EQ_BAL, 7));
                            SetCarEqVolValue(mSph.get(CAR_EQ_VOL, 10));
                            break;
                    }
                } else if (DataMain.sAccOn == 0) {
                    ToolkitDev.writeMcu(0xe3, 5, 4, 1);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 7;
            }
        }
    };


    /**
     * The byte at addr + 1 selects the case and the data starts at addr + 2; the byte at addr is
     * compared with 5 and 6 in the key case to choose between the two key layouts.
     */
    @Override
    public void onHandle(byte[] data, int addr, int msg) {
        switch (data[addr + 1]) {
            case 1:
                if (DataCanbus.isAnalysisByServer())
                    TypeTemperture.temperture1(data[addr + 2]);
                break;
            case 2:
                if (DataCanbus.isAnalysisByServer()) {
                    // Looks the key up by a linear search, so the first row with that code wins,
                    // and k ends at KeyCanKeyTable.length when no row matches; a zero key byte is
                    // never remembered in TemCanKey.
                    CanKey = data[addr + 2] & 0xff;
                    int k;
                    for (k = 0; k < KeyCanKeyTable.length; k++) {
                        if (CanKey == KeyCanKeyTable[k][0]) {
                            if (CanKey != 0)
                                TemCanKey = k;
                            break;
                        }
                    }
                    // In this layout a nonzero key byte sends the mapped code with state 0, and a
                    // zero byte sends state 1 for the remembered row and then clears it; for
                    // example 0x11 sends 0x02 with 0, and the next 0x00 sends 0x02 with 1.
                    if (data[addr] == 0x05) {
                        if ((data[addr + 2] & 0xff) != 0) {
                            if (k < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1],
                                        0);
                            }
                        } else {
                            // Sends nothing when no key is remembered, so a zero byte with no
                            // earlier nonzero key is ignored.
                            if (TemCanKey < KeyCanKeyTable.length
                                    && TemCanKey != 255)
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                        1);
                            TemCanKey = 255;
                        }
                    } else if (data[addr] == 0x06) {
                        // In this layout the byte at addr + 3 is a count; for the keys listed
                        // below it is expanded into that many state-0 events plus one state-1
                        // event, for example 3 on 0x19 sends 0x07 three times with 0 and once with
                        // 1.
                        int UpDown = data[addr + 3] & 0xff;
                        switch (CanKey) {
                            case 0x19:
                            case 0x84:
                                // A count of 0 still sends the single state-1 event, because that
                                // call sits outside the loop.
                                for (int i = 0; i < (UpDown & 0xff); i++) {
                                    HandlerAnalysis.keyEvent(0x07, 0);
                                }
                                HandlerAnalysis.keyEvent(0x07, 1);
                                break;
                            case 0x1A:
                            case 0x85:
                                for (int i = 0; i < (UpDown & 0xff); i++) {
                                    HandlerAnalysis.keyEvent(0x08, 0);
                                }
                                HandlerAnalysis.keyEvent(0x08, 1);
                                break;
                            case 0x26:
                                for (int i = 0; i < (UpDown & 0xff); i++) {
                                    HandlerAnalysis.keyEvent(0x1f, 0);
                                }
                                HandlerAnalysis.keyEvent(0x1f, 1);
                                break;

                            case 0x27:
                                for (int i = 0; i < (UpDown & 0xff); i++) {
                                    HandlerAnalysis.keyEvent(0x1e, 0);
                                }
                                HandlerAnalysis.keyEvent(0x1e, 1);
                                break;
                            default:
                                // Other keys treat the count as on/off: 1 sends the mapped code
                                // with state 0, 0 sends state 1 for the remembered row and clears
                                // it, and any other value sends nothing.
                                if ((UpDown & 0xff) == 1) {
                                    if (k < KeyCanKeyTable.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1],
                                                0);
                                    }
                                } else if ((UpDown & 0xff) == 0) {
                                    if (TemCanKey < KeyCanKeyTable.length
                                            && TemCanKey != 255)
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                                1);
                                    TemCanKey = 255;
                                }
                                break;

                        }

                    }
                    break;
                }
                break;

            case 3:
                // Only the low 7 bits of each temperature byte are used, so 0xA7 is read as 39.
                int temp_left = data[addr + 2] & 0x7f;
                int temp_right = data[addr + 3] & 0x7f;
                int con_state_left = data[addr + 4] & 0xff;
                int con_state_right = data[addr + 5] & 0xff;
                // Left and right temperature bytes may be swapped by a system property
                boolean reverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reverse) {
                    temp_left = data[addr + 3] & 0x7f;
                    temp_right = data[addr + 2] & 0x7f;
                }
                // Id 37 is set to 1 only while the left value, after any swap, lies from 50 to 100
                // inclusive, and it is checked before the special values below are rewritten.
                HandlerCanbus.update(37, new int[]{
                        (temp_left >= 50 && temp_left <= 100) ? 1 : 0
                });
                // Raw 0 and 39 become -2, 30 and 40 become -3, and 127 becomes -1; every other
                // value is published as read, and the right side uses the same mapping.
                switch (temp_left) {
                    case 0:
                    case 39:
                        temp_left = -2;
                        break;
                    case 30:
                    case 40:
                        temp_left = -3;
                        break;
                    case 127:
                        temp_left = -1;
                        break;
                    default:
                        break;
                }
                HandlerCanbus.update(27, new int[]{
                        temp_left
                });
                switch (temp_right) {
                    case 0:
                    case 39:
                        temp_right = -2;
                        break;
                    case 30:
                    case 40:
                        temp_right = -3;
                        break;
                    case 127:
                        temp_right = -1;
                        break;
                    default:
                        break;
                }
                HandlerCanbus.update(28, new int[]{
                        temp_right
                });
                HandlerCanbus.update(21, new int[]{
                        con_state_left & 0xff
                });
                // Each bit of the second state byte goes to its own id, from bit 7 down to bit 0,
                // as a 0 or 1; the first state byte is published whole under id 21.
                HandlerCanbus.update(12, new int[]{
                        ((con_state_right >> 7) & 1) == 1 ? 1 : 0
                });
                HandlerCanbus.update(65, new int[]{
                        (con_state_right >> 6) & 1
                });
                HandlerCanbus.update(16, new int[]{
                        (con_state_right >> 5) & 1
                });
                HandlerCanbus.update(20, new int[]{
                        (con_state_right >> 4) & 1
                });
                HandlerCanbus.update(19, new int[]{
                        (con_state_right >> 3) & 1
                });
                HandlerCanbus.update(13, new int[]{
                        (con_state_right >> 2) & 1
                });
                HandlerCanbus.update(62, new int[]{
                        (con_state_right >> 1) & 1
                });
                HandlerCanbus.update(11, new int[]{
                        (con_state_right >> 0) & 1
                });

                break;
            case 4:
                // Each radar byte packs 2-bit distances: bits 7-6 go to the outer left sensor with
                // mode 1, bits 3-2 go to both middle sensors with mode 2, and bits 1-0 go to the
                // outer right sensor with mode 1; for example Rd1 = 0xC6 gives 3 to front left, 1
                // to both front middles and 2 to front right.
                if (DataCanbus.isAnalysisByServer()) {
                    int Rd1 = data[addr + 2] & 0xff;
                    int Rd2 = data[addr + 3] & 0xff;
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(((Rd2 & 0xc0) >> 6) & 0xff, 1));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(((Rd2 & 0xc) >> 2) & 0xff, 2));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(((Rd2 & 0xc) >> 2) & 0xff, 2));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(((Rd2 & 3) & 0xff), 1));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(((Rd1 & 0xc0) >> 6) & 0xff, 1));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(((Rd1 & 0xc) >> 2) & 0xff, 2));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(((Rd1 & 0xc) >> 2) & 0xff, 2));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(((Rd1 & 3) & 0xff), 1));
                }
                break;
            case 5:
                // The byte keeps its sign when widened, but each update shifts by at most 5 and
                // masks with 1, so bits 0 to 5 come out the same for negative bytes.
                int signla = data[addr + 2];
                // Bits 0 and 1 are swapped for right-hand drive
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{
                            (signla >> 0) & 1
                    });
                    HandlerCanbus.update(2, new int[]{
                            (signla >> 1) & 1
                    });
                } else {
                    HandlerCanbus.update(1, new int[]{
                            (signla >> 1) & 1
                    });
                    HandlerCanbus.update(2, new int[]{
                            (signla >> 0) & 1
                    });
                }
                HandlerCanbus.update(4, new int[]{
                        (signla >> 3) & 1
                });
                HandlerCanbus.update(3, new int[]{
                        (signla >> 2) & 1
                });
                HandlerCanbus.update(5, new int[]{
                        (signla >> 4) & 1
                });
                HandlerCanbus.update(0, new int[]{
                        (signla >> 5) & 1
                });
                break;
            case 6:
                HandlerCanbus.update(80, new int[]{
                        data[addr + 2] & 0xff
                });
                break;

            case 0x7D:
                switch (data[addr + 2] & 0xff) {
                    case 0x01:
                        // Bits 3 and 4 of the byte at addr + 3 go to one of two view handlers,
                        // chosen by a system property that defaults to 0.
                        if ((SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)) {
                            Type1Xp1Data.CanbusRightAndLeft360View((data[addr + 3] >> 3) & 1, (data[addr + 3] >> 4) & 1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[addr + 3] >> 3) & 1, (data[addr + 3] >> 4) & 1, 0);
                        }
                        break;
                    case 0x08:
                        byte lamp = data[addr + 3];
                        byte signal = data[addr + 4];
                        HandlerCanbus.HandguijNew(lamp, signal, true, 0x21c);
                        break;
                    case 0x09:
                        // A nonzero byte n is sent as n * 10 + 600, for example 25 gives 850; a
                        // zero byte is sent as 0 and not as 600.
                        int hanguijumm = (data[addr + 4]) & 0xff;
                        if (hanguijumm != 0) {
                            HandlerMain.tempOut((hanguijumm * 10 + 600));
                        } else {
                            HandlerMain.tempOut(0);
                        }
                        break;
                    case 0x0A:
                        // Builds an unsigned 16-bit value with the byte at addr + 3 as the low
                        // byte and the byte at addr + 4 as the high byte, for example 0x34 and
                        // 0x12 give 0x1234, which is 4660.
                        HandlerCanbus.update(0x408, new int[]{
                                ((data[addr + 4] << 8) & 0xff00) | (data[addr + 3] & 0xff)
                        });
                        break;
                    case 0x03:
                        // The same little-endian 16-bit value divided by 100 with integer
                        // division, so 4660 gives 46; it is published under 0x407 and also sent to
                        // the DataCanbus.MCLS callbacks under 0x419, with a leading 1.
                        int jj = (((data[addr + 4] << 8) & 0xff00) | (data[addr + 3] & 0xff)) / 100;
                        HandlerCanbus.update(0x407, new int[]{jj});
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{
                                1, jj
                        }, null, null);
                        break;
                    default:
                        break;
                }
                break;

        }
    }

    @Override
    public void in() {
        // Each registration here has a matching removal in out(); the ACC listener only starts the
        // retry tick, which out() also removes in case it is still running.
        mSph.addTick();
        HandlerCanbus.addSecondTick(mCarDisNormal);
        EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
        EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventBt.NE_PHONE_STATE.addNotify(mCarBtStatue, 1);
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        // Only sCanbusId_H 0x02 reports car volume and, when decoding is done by the server, also
        // forwards every source-volume change to the MCU through setVol2Ic.
        switch (DataCanbus.sCanbusId_H) {
            case 0x02:
                CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                CANBUS_INFO.mExistDoor = 0;
                CANBUS_INFO.mExistAir = 1;
                CANBUS_INFO.mExistTempOut = 1;
                CANBUS_INFO.mExistCarVol = 1;
                CANBUS_INFO.mExistCarField = 0;
                CANBUS_INFO.mExistCarEq = 0;
                if (DataCanbus.isAnalysisByServer())
                    EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
                break;
            default:
                CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                CANBUS_INFO.mExistDoor = 0;
                CANBUS_INFO.mExistAir = 1;
                CANBUS_INFO.mExistTempOut = 1;
                CANBUS_INFO.mExistCarVol = 0;
                CANBUS_INFO.mExistCarField = 0;
                CANBUS_INFO.mExistCarEq = 0;
                break;
        }
    }

    @Override
    public void out() {
        // Undoes in() in the same order; setVol2Ic is removed whether or not in() added it.
        mSph.removeTick();
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventBt.NE_PHONE_STATE.removeNotify(mCarBtStatue);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Stops a retry loop that may still be counting down, so no more settings reach the MCU
        // after out().
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        // Each case reads a fixed number of ints (3 for EQ, 2 for fader/balance, 1 for volume and
        // language); a null array is ignored, but a shorter array throws
        // ArrayIndexOutOfBoundsException, and unknown codes do nothing.
        switch (what) {

            case 2:
                if (ints != null) {
                    SetCarEqValue(ints[0], ints[1], ints[2]);
                }
                break;
            case 3:
                if (ints != null) {
                    SetCarEqShengChangValue(ints[0], ints[1]);
                }
                break;


            case 5:
                if (ints != null) {
                    SetCarEqVolValue(ints[0]);
                }
                break;
            case 8:
                if (ints != null) {
                    SetCarLanguage(ints[0]);
                }
                break;

        }
    }

    /**
     * 音量
     */
    private void SetCarEqVolValue(int param) {

        // Same pattern as the other setters: store in the static field, send to the MCU, publish
        // the id, then save to mSph only when the saved value differs, so an unchanged value
        // causes no write.
        mCarEQVolValue = param;
        ToolkitDev.writeMcu(227, 5, 5, mCarEQVolValue);
        HandlerCanbus.update(U_CARINFO_EQ_VOL, new int[]{
                mCarEQVolValue
        });
        if (mSph.get(CAR_EQ_VOL, 10) != mCarEQVolValue) {
            mSph.putDelay(CAR_EQ_VOL, mCarEQVolValue);
        }

    }

    /**
     * Sends fader and balance in one MCU frame, then publishes and saves each of them separately.
     */
    private void SetCarEqShengChangValue(int fad, int bal) {
        mCarEQFadValue = fad;
        mCarEQBalValue = bal;
        ToolkitDev.writeMcu(0xe3, 6, 7, mCarEQFadValue, mCarEQBalValue);
        HandlerCanbus.update(U_CARINFO_EQ_BAL, new int[]{
                mCarEQBalValue
        });
        if (mSph.get(CAR_EQ_BAL, 7) != mCarEQBalValue) {
            mSph.putDelay(CAR_EQ_BAL, mCarEQBalValue);
        }
        HandlerCanbus.update(U_CARINFO_EQ_FAD, new int[]{
                mCarEQFadValue
        });
        if (mSph.get(CAR_EQ_FAD, 7) != mCarEQFadValue) {
            mSph.putDelay(CAR_EQ_FAD, mCarEQFadValue);
        }
    }

    /**
     * Sends bass, mid and treble in one frame; each value is then published under its own id and
     * saved only if it changed.
     */
    private void SetCarEqValue(int bass, int mid, int treb) {
        mCarEQBassValue = bass;
        mCarEQMidValue = mid;
        mCarEQTrebValue = treb;
        ToolkitDev.writeMcu(227, 7, 8, mCarEQBassValue, mCarEQMidValue, mCarEQTrebValue);
        HandlerCanbus.update(U_CARINFO_EQ_BASS, new int[]{
                mCarEQBassValue
        });
        if (mSph.get(CAR_EQ_BASS, 10) != mCarEQBassValue) {
            mSph.putDelay(CAR_EQ_BASS, mCarEQBassValue);
        }
        HandlerCanbus.update(U_CARINFO_EQ_MID, new int[]{
                mCarEQMidValue
        });
        if (mSph.get(CAR_EQ_MID, 10) != mCarEQMidValue) {
            mSph.putDelay(CAR_EQ_MID, mCarEQMidValue);
        }
        HandlerCanbus.update(U_CARINFO_EQ_TREB, new int[]{
                mCarEQTrebValue
        });
        if (mSph.get(CAR_EQ_TREB, 10) != mCarEQTrebValue) {
            mSph.putDelay(CAR_EQ_TREB, mCarEQTrebValue);
        }
    }

    /**
     * The frame carries a fixed 1 before the language value; the value is saved with default 0,
     * the same default CONTROL_CAR_ACCON reads with.
     */
    private void SetCarLanguage(int mLanguageseting) {
        mCarLanguageSet = mLanguageseting;
        ToolkitDev.writeMcu(227, 6, 3, 1, mCarLanguageSet);
        HandlerCanbus.update(U_CARINFO_LAGUAGE, new int[]{
                mCarLanguageSet
        });
        if (mSph.get(CAR_LANGUAGE_SET, 0) != mCarLanguageSet) {
            mSph.putDelay(CAR_LANGUAGE_SET, mCarLanguageSet);
        }
    }

    @Override
    public void calcVolDst() {
        // Uses the upper 16 bits of sCanbusId; only 0x02 sets the volume target to 20, and any
        // other value leaves DataSound.sVolDst as it was.
        int mcudate = (DataCanbus.sCanbusId >> 16) & 0xffff;
        switch (mcudate) {
            case 0x02:
                DataSound.sVolDst = 20;
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        // Always returns null, whatever code is asked for.
        return null;
    }

    @Override
    public void register(IModuleCallback imc, int what, int update) throws RemoteException {
        // Answers only ids from 0 up to U_CNT_MAX - 1 with the current DataCanbus.DATA value, so a
        // subscriber gets the present state at once; ids out of range get no reply.
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(imc, what, new int[]{
                    DataCanbus.DATA[what]
            });
        }
    }

}
