/*
 * Translates frames received over the canbus link into door, speed, key, knob, radar, camera,
 * light and sound updates, and drives the car amplifier toward the head unit's own volume, tone
 * and fader settings. onHandle dispatches on the byte after start and publishes results through
 * HandlerCanbus, HandlerMain and HandlerAnalysis. in() picks features by DataCanbus.sCanbusId_H
 * and registers the periodic tasks and event hooks that out() removes. Amplifier control is a
 * feedback loop: frame -90 stores the car's reported values, the xxx2Ic methods store targets, and
 * CONTROL_CAR_AMP steps each reported value toward its target through CarAmpReg, which coalesces
 * MCU writes.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ToolkitMath;

public class CAR_0415_WC_Haval_Coupe extends CanbusBase {

    /**
     * Command ids for the amplifier registers; controlCarAmp looks them up in REG_ARRAY and
     * CarAmpReg.run sends the id as the register byte.
     */
    private static final int CAR_AMP_VOL = 1;
    private static final int CAR_AMP_BAL = 2;
    private static final int CAR_AMP_FAD = 3;
    private static final int CAR_AMP_BASS = 4;
    private static final int CAR_AMP_MID = 5;
    private static final int CAR_AMP_TRE = 6;

    /**
     * Update codes published through HandlerCanbus.update; register() serves codes 0 up to
     * U_CNT_MAX - 1 from DataCanbus.DATA, and the door bits use codes 0 to 5.
     */
    public static final int U_CAR_INFO_BEGIN = 10;
    public static final int U_INFO_SOUND = 11;
    public static final int U_INFO_VOL_WITH_SPEED = 12;
    public static final int U_INFO_LIGHT_HEAD = 13;
    public static final int U_INFO_LIGHT_FOLLOW = 14;
    public static final int U_INFO_LIGHT_SAVE = 15;
    public static final int U_INFO_LIGHT_SENSE = 16;
    public static final int U_INFO_LIGHT_TRAIL = 17;
    public static final int U_TURN_RIGHT_ENTER_CAMERA = 18;
    public static final int U_REARVIEW_AUTO_SHOW = 19;
    public static final int U_CNT_MAX = 20;

    /**
     * Speed codes filled by frame 50; engine speed is also published under U_ENGINE_SPEED + 1024,
     * which lies outside the range register() serves.
     */
    public static final int U_CUR_SPEED = 7;
    public static final int U_ENGINE_SPEED = 8;

    /**
     * Last amplifier values the car reported in frame -90, clamped to 0..38 for volume and 1..19
     * for the rest; CONTROL_CAR_AMP compares them with the targets below.
     */
    private static int mCarVol;
    private static int mCarFad;
    private static int mCarBal;
    private static int mCarBass;
    private static int mCarSenor;
    private static int mCarTreble;
    /**
     * Targets on the car's scale, derived from DataSound by vol2Ic, eq2Ic, field2Ic and
     * CONTROL_CAR_AMP.
     */
    private static int mDstVol;
    private static int mDstFad;
    private static int mDstBal;
    private static int mDstBass;
    private static int mDstSenor;
    private static int mDstTreble;

    /**
     * Cached camera settings, each clamped to 0 or 1 by its setter; frame -24 is ignored while
     * mRightEnterCamera is 0.
     */
    private static int mRightEnterCamera = 0;
    private static int mRearViewAuto = 0;

    /**
     * Maps the head unit volume 0..36 onto the car's volume scale; it has 37 entries, so index 36
     * gives 38 and index 1 gives 2.
     */
    private static final int[] MAIN_CARVOL_TABLE = new int[]{0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,};
    /**
     * Maps a halved EQ gain 0..10 to the car's 1..19 tone scale, e.g. gain 10 halves to 5 and
     * gives 10.
     */
    private static final int[] EQ_TABLE = new int[]{1, 3, 5, 7, 9, 10, 11, 13, 15, 17, 19};
    /**
     * Maps fade or balance 0..16 to the car's 1..19 scale; the middle index 8 gives 10.
     */
    private static final int[] BALANCE_FADE_TABLE = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19};

    /**
     * Static registry of amplifier registers keyed by CAR_AMP_ id; filled by init(), and
     * controlCarAmp drops values for ids not yet registered.
     */
    private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<>();

    /**
     * Raw key code from the last key frame; CanKey2 carries bit 7 set, so frame 33 keys reach the
     * rows from 0x81 up.
     */
    int CanKey;
    int CanKey2;
    int CanKey3;
    /**
     * Row index of the key currently held from frame 17 (TemCanKey) or frame 33 (TemCanKey2); 255
     * means none, and a release event is sent only for a stored row.
     */
    int TemCanKey = 255;
    int TemCanKey2 = 255;
    int TemCanKey3 = 0xFF;
    int CarTurboStpValueTemp = 0;
    /**
     * Last absolute positions of knob 1 and knob 2; frame 34 turns the difference into repeated
     * key presses, and the ACC hook resets both to 0.
     */
    int turnvalue = 0;
    int turnvalue2 = 0;
    /**
     * Rows of {code from the car, key code passed to HandlerAnalysis.keyEvent}; lookup is a linear
     * scan stopping at the first match, and codes with no row produce no press event.
     */
    int KeyCanKeyTable[][] = {
            {1, 7},
            {2, 8},
            {3, -1},
            {4, 12},
            {5, 18},
            {6, 26},
            {7, -1},
            {8, 3},
            {9, 4},

            {12, 2},
            {13, 3},
            {14, 4},
            {15, 29},
            {16, 6},

            {10, 2},
            {0x67, 13},
            {0x81, 0},
            {0x82, 28},
            {0x83, 27},

            {0x86, 6},

            {0x89, 12},
            {0xA0, 1},
            {0xA5, 1},
            {0xAC, 2},
            {0xBF, 55},
            {0xC0, 5},
            {0xC1, 2},
            {0xC2, 38},
            {0xC3, 12},
            {0xC5, 7},
            {0xC6, 8},
            {0xC7, 18},
            {0xC8, 26},
            {0xC9, 21},
            {0xCA, 55},
            {0xCB, 1},
    };
    /**
     * Per-class preferences store keyed by the int ids RIGHT_ENTER_CAMERA and REAR_VIEW_AUTO; in()
     * and out() add and remove its tick.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(CAR_0415_WC_Haval_Coupe.this.getClass().getSimpleName(),
            32);
    private final int RIGHT_ENTER_CAMERA = 1;
    private final int REAR_VIEW_AUTO = 2;
    /**
     * Last raw rear-view state byte from frame -24 for ids 3 and 4, so ArmBackCar is called only
     * when it changes.
     */
    int backState = 0;
    /**
     * True from ACC on until the first knob 1 frame, which then only sets the baseline instead of
     * sending key presses.
     */
    boolean Firststartflag = false;
    /**
     * Runs on each ACC notification registered in in().
     */
    Runnable mAccOnOffInit = new Runnable() {

        @Override
        public void run() {
            // Clears the knob baselines; after ACC on the first knob 1 frame only records its
            // position because Firststartflag is set, while knob 2 compares against 0 and can emit
            // presses for its whole current position.
            turnvalue = 0;
            turnvalue2 = 0;
            if (DataMain.sAccOn == 0) {
                Firststartflag = false;
            } else if (DataMain.sAccOn == 1) {
                if (!Firststartflag)
                    Firststartflag = true;
            }
            // Re-sends the same adapter setup that in() writes for the current id, and for ids 2,
            // 3 and 4 reapplies the saved auto rear-view setting, defaulting to 1.
            if (DataMain.sAccOn == 1) {
                switch (DataCanbus.sCanbusId_H) {
                    case 1:
                    case 5:
                        ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x03, 0x11);
                        break;
                    case 2:
                    case 3:
                        ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x07, 0x11);
                        setRearView(mSph.get(REAR_VIEW_AUTO, 1));
                        break;
                    case 4:
                        ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x07, 0x11);
                        setRearView(mSph.get(REAR_VIEW_AUTO, 1));
                        break;
                    default:
                        ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x03, 0x11);
                        break;
                }

            }
        }
    };
    private Runnable mLanguage = new Runnable() {
        @Override
        public void run() {
            Language_cmd(DataMain.sLanguage);
        }
    };
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // Builds a 10-second bucket from the current local time, so with the one-second tick
            // the time is sent at most once per bucket, or sooner when the 24-hour setting flips.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            long millis = t.toMillis(false) / 10000;
            boolean format = DateFormat.is24HourFormat(App.getInstance());
            int i = format ? 0x01 : 0x00;
            // The starting values of -1 make the first run always send. The format flag only
            // triggers a resend; the payload carries just hour and minute.
            if (mLastMillis != millis || mLastFormat != i) {
                mLastMillis = millis;
                mLastFormat = i;
                byte hour = (byte) t.hour;
                byte minute = (byte) t.minute;
                ToolkitDev.writeMcu(0xE3, 0x0A, (byte) 0xCB, 0x00, hour, minute, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
            }
        }
    };
    private long mLastMillis = -1;
    private int mLastFormat = -1;
    /**
     * With 200 and the 100 ms tick, CONTROL_CAR_AMP skips every second run: checkCnt counts 1 and
     * runs, counts 2, resets and returns. Values of 100 or less disable the skipping.
     */
    private int DATA_TO_CANBUS_DELAY_TIME = 200;
    /**
     * Periodic amplifier step, registered on the 100 ms tick in in() for ids 1, 4 and 5 under
     * server analysis.
     */
    private Runnable CONTROL_CAR_AMP = new Runnable() {

        @Override
        public void run() {

            if (DataCanbus.isAnalysisByServer()) {
                if (DATA_TO_CANBUS_DELAY_TIME > 100) {
                    checkCnt++;
                    if (checkCnt == DATA_TO_CANBUS_DELAY_TIME / 100) {
                        checkCnt = 0;
                        return;
                    }
                }
                int accon = DataMain.sAccOn;
                int mcuon = DataMain.sMcuOn;
                int mutesrc = DataSound.sMuteSrc;
                // ACC off, MCU off or a mute source forces the volume target to the table's first
                // entry, 0.
                if (accon == 0 || mcuon == 0 || mutesrc == 1) {
                    mDstVol = MAIN_CARVOL_TABLE[0];
                } else {
                    // Otherwise the target follows DataSound.sVolSrc through the table, e.g. 10
                    // gives 12; this overwrites any target set earlier by vol2Ic.
                    mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                }
                // Each setter moves one step per run; the reported mCar values change only when
                // the next frame -90 arrives, so the loop converges by feedback and keeps sending
                // while car and target differ.
                if (CANBUS_INFO.mExistCarVol == 1 && mCarVol != mDstVol) {
                    setVol2Ic();
                }

                if (CANBUS_INFO.mExistCarEq == 1) {
                    if (mCarBass != mDstBass) {
                        setBass2Car();
                    }
                    if (mCarSenor != mDstSenor) {
                        setSenor2Car();
                    }
                    if (mCarTreble != mDstTreble) {
                        setTre2Car();
                    }
                }
                if (CANBUS_INFO.mExistCarField == 1) {
                    if (mCarFad != mDstFad) {
                        setFad2Car();
                    }
                    if (mCarBal != mDstBal) {
                        setBal2Car();
                    }
                }
            }
        }
    };
    int checkCnt = 0;

    /**
     * Dispatches on the frame type byte at start + 1; payload offsets are counted from start, and
     * length counts the bytes from start.
     */
    public void onHandle(byte[] data, int start, int length) {
        switch (data[start + 1]) {
            default:
                return;

            // Version frame: the text is the length - 2 bytes after the two header bytes, decoded
            // with the platform default charset.
            case -16:
                String str = new String(data, start + 2, length - 2);
                HandlerCanbus.canbusVer(str);
                return;

            // Door bits of the byte at start + 4: bits 7 and 6 go to codes 1 and 2, swapped when
            // the driver sits on the right; bits 5, 4, 3 and 2 go to codes 3, 4, 5 and 0.
            case 18: {
                int doors = data[start + 4];
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{doors >> 7 & 0x1});
                    HandlerCanbus.update(2, new int[]{doors >> 6 & 0x1});
                } else {
                    HandlerCanbus.update(1, new int[]{doors >> 6 & 0x1});
                    HandlerCanbus.update(2, new int[]{doors >> 7 & 0x1});
                }
                HandlerCanbus.update(3, new int[]{doors >> 5 & 0x1});
                HandlerCanbus.update(4, new int[]{doors >> 4 & 0x1});
                HandlerCanbus.update(5, new int[]{doors >> 3 & 0x1});
                HandlerCanbus.update(0, new int[]{doors >> 2 & 0x1});
                return;
            }
            // Two big-endian 16-bit values; bytes 0x0B and 0xB8 give 3000. Masking the low byte
            // with 0xFF stops sign extension from corrupting the high bits.
            case 50:
                HandlerCanbus.update(U_ENGINE_SPEED, new int[]{data[start + 4] << 8 & 0xFF00 | data[start + 5] & 0xFF});
                HandlerCanbus.update(U_ENGINE_SPEED + 1024, new int[]{data[start + 4] << 8 & 0xFF00 | data[start + 5] & 0xFF});
                HandlerCanbus.update(U_CUR_SPEED, new int[]{data[start + 6] << 8 & 0xFF00 | data[start + 7] & 0xFF});
                return;

                // Camera frame, ignored while the right-enter-camera setting is 0. For ids other
                // than 3 and 4 the byte at start + 4 opens or closes the right camera app unless
                // the host is reversing; for ids 3 and 4 the byte at start + 5 drives ArmBackCar.
                case -24:
                    if (mRightEnterCamera != 0) {
                        if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId_H != 3 && DataCanbus.sCanbusId_H != 4) {
                            int rightState = data[(start + 4)] & 0xFF;
                            if (DataMain.sHostBackcar == 0) {
                                if (rightState != 0) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        HandlerCanbus.OpenRightCamera();
                                    }
                                } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    HandlerCanbus.CloseRightCamera();
                                }
                            }
                        } else if ((!DataCanbus.isAnalysisByServer()) || ((DataCanbus.sCanbusId_H != 3) && (DataCanbus.sCanbusId_H != 4))) {
                            // Reached when server analysis is off, since server analysis with
                            // other ids took the first branch; the frame is then ignored.
                            break;
                        } else if (backState != (data[(start + 5)] & 0xFF)) {
                            backState = (data[(start + 5)] & 0xFF);
                            if (backState != 0) {
                                HandlerCanbus.ArmBackCar(1);
                            } else {
                                HandlerCanbus.ArmBackCar(0);
                            }

                        }

                    }
                    break;

            // Key frame: the code at start + 4 is looked up in KeyCanKeyTable, and a nonzero state
            // at start + 5 sends a press for the found row.
            case 17:
                if (DataCanbus.isAnalysisByServer()) {
                    int key = data[start + 4];
                    int keyState = data[start + 5];
                    CanKey = (key & 0xff);
                    int i;
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            // A matching code is never 0 since the table has no 0 row, so this
                            // stores the row for the later release.
                            if (CanKey != 0) {
                                TemCanKey = i;
                            }
                            break;
                        }
                    }
                    // On release the stored row, not the current code, picks the key, so a release
                    // frame with a different or unknown code still ends the held key; 255 marks no
                    // held key.
                    if ((keyState & 0xff) != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF)) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 255;
                    }
                    // After key handling, bytes start + 9 and start + 8 go to HandguijNew in that
                    // order.
                    HandlerCanbus.HandguijNew(data[start + 9], data[start + 8], true, 0x21C);
                    return;
                }
                break;

            // Second key frame with the same press and release scheme as frame 17 and its own
            // held-row slot; bit 7 is set on the code, so code 0x01 becomes 0x81 and maps to key
            // 0.
            case 33:
                if (DataCanbus.isAnalysisByServer()) {
                    int key = data[(start + 2)];
                    int keyState = data[(start + 3)];
                    CanKey2 = ((key & 0xFF) | 0x80);
                    int i;
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey2 == KeyCanKeyTable[i][0]) {
                            if (CanKey2 != 0) {
                                TemCanKey2 = i;
                            }
                            break;
                        }
                    }
                    if ((keyState & 0xFF) != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if ((TemCanKey2 < KeyCanKeyTable.length) && (TemCanKey2 != 0xFF)) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
                        }
                        TemCanKey2 = 255;
                    }
                }
                return;

            // Knob frame: knob id at start + 2 and absolute position at start + 3, read as a
            // signed byte.
            case 34:
                if (DataCanbus.isAnalysisByServer()) {
                    int knob = data[(start + 2)];
                    int value = data[(start + 3)];
                    int n;
                    switch (knob) {
                        case 1: {
                            // A change of n positions sends n presses and a single release: from 3
                            // to 5 gives two presses of key 7 then one release; from 5 to 3 uses
                            // key 8.
                            if (value != turnvalue) {
                                // Presses are sent only with ACC on and no pending first-start
                                // flag; the first frame after ACC on just clears the flag and
                                // records the position.
                                if ((Firststartflag == false) && (DataMain.sAccOn == 1)) {
                                    if (value > turnvalue) {
                                        for (n = 0; n < value - turnvalue; n++)
                                            HandlerAnalysis.keyEvent(7, 0);
                                        HandlerAnalysis.keyEvent(7, 1);
                                    } else if (value < turnvalue) {
                                        for (n = 0; n < turnvalue - value; n++)
                                            HandlerAnalysis.keyEvent(8, 0);
                                        HandlerAnalysis.keyEvent(8, 1);
                                    }
                                } else if (Firststartflag) Firststartflag = false;
                                turnvalue = value;
                            }
                            break;
                        }

                        // Knob 2 uses key 31 for an increase and 30 for a decrease and has no
                        // first-start gating.
                        case 2: {
                            if (value != turnvalue2) {
                                if (value > turnvalue2) {
                                    for (n = 0; n < value - turnvalue2; n++)
                                        HandlerAnalysis.keyEvent(31, 0);
                                    HandlerAnalysis.keyEvent(31, 1);
                                } else if (value < turnvalue2) {
                                    for (n = 0; n < turnvalue2 - value; n++)
                                        HandlerAnalysis.keyEvent(30, 0);
                                    HandlerAnalysis.keyEvent(30, 1);
                                }
                                turnvalue2 = value;
                            }
                            break;
                        }
                    }

                }
                return;

            // Radar frame: rear sensors at start + 2 to start + 5 and front sensors at start + 6
            // to start + 9, each converted to the 0..8 distance scale by the CarGetRadarDistance
            // mappers.
            case 65:
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(CarGetRadarDistance2((data[(start + 2)] & 0xFF)));
                    HandlerMain.radarRml(CarGetRadarDistance4((data[(start + 3)] & 0xFF)));
                    HandlerMain.radarRmr(CarGetRadarDistance4((data[(start + 4)] & 0xFF)));
                    HandlerMain.radarRr(CarGetRadarDistance2((data[(start + 5)] & 0xFF)));
                    int radarFl = (data[(start + 6)] & 0xFF);
                    int radarFml = (data[(start + 7)] & 0xFF);
                    int radarFmr = (data[(start + 8)] & 0xFF);
                    int radarFr = (data[(start + 9)] & 0xFF);
                    // All four front bytes at 255 turn the radar display off; otherwise a change
                    // in any front value, while not reversing, turns it on and schedules
                    // Type1Xp1Data.CONTROL_CAR_RADAR on the one-second tick with radarnum 4.
                    if (radarFl == 255 && radarFml == 255 && radarFmr == 255 && radarFr == 255) {
                        HandlerMain.radar(0);
                    } else if (Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr
                            || Type1Xp1Data.RadarFr != radarFr) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 4;
                            HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                    // Stores the raw front bytes so the next frame can detect a change.
                    Type1Xp1Data.RadarFl = radarFl;
                    Type1Xp1Data.RadarFml = radarFml;
                    Type1Xp1Data.RadarFmr = radarFmr;
                    Type1Xp1Data.RadarFr = radarFr;
                    HandlerMain.radarFl(CarGetRadarDistance2((data[(start + 6)] & 0xFF)));
                    HandlerMain.radarFml(CarGetRadarDistance3((data[(start + 7)] & 0xFF)));
                    HandlerMain.radarFmr(CarGetRadarDistance3((data[(start + 8)] & 0xFF)));
                    HandlerMain.radarFr(CarGetRadarDistance2((data[(start + 9)] & 0xFF)));

                }
                return;
            // Sound frame: the byte at start + 8 carries the sound setting in bits 0-1 and
            // speed-dependent volume in bits 2-3, published always; the amplifier bytes are stored
            // only under server analysis.
            case -90: {
                int sound = data[(start + 8)];
                HandlerCanbus.update(U_INFO_SOUND, new int[]{sound & 0x3});
                HandlerCanbus.update(U_INFO_VOL_WITH_SPEED, new int[]{sound >> 2 & 0x3});
                if (DataCanbus.isAnalysisByServer()) {
                    int vol = data[(start + 2)];
                    int bal = data[(start + 3)];
                    int fad = data[(start + 4)];
                    int bass = data[(start + 5)];
                    int senor = data[(start + 6)];
                    int treble = data[(start + 7)];
                    // Bytes are masked to unsigned and then clamped to the ranges the tables
                    // produce, so an out-of-range report such as 0 for bass is stored as 1.
                    mCarVol = ToolkitMath.clamp(vol & 0xFF, 0, 38);
                    mCarFad = ToolkitMath.clamp(fad & 0xFF, 1, 19);
                    mCarBal = ToolkitMath.clamp(bal & 0xFF, 1, 19);
                    mCarBass = ToolkitMath.clamp(bass & 0xFF, 1, 19);
                    mCarSenor = ToolkitMath.clamp(senor & 0xFF, 1, 19);
                    mCarTreble = ToolkitMath.clamp(treble & 0xFF, 1, 19);
                }

                break;
            }

            // Light frame: each code gets the matching flag bit of start + 2 in bit 8 and the
            // setting bits of start + 6 below it, e.g. flags 0x80 and values 0x80 give head 0x102.
            case 98: {
                int lightFlags = data[(start + 2)];
                int lightValues = data[(start + 6)];
                HandlerCanbus.update(U_INFO_LIGHT_HEAD, new int[]{(lightFlags >> 7 & 0x1) << 8 | lightValues >> 6 & 0x3});
                HandlerCanbus.update(U_INFO_LIGHT_FOLLOW, new int[]{(lightFlags >> 6 & 0x1) << 8 | lightValues >> 4 & 0x3});
                HandlerCanbus.update(U_INFO_LIGHT_SAVE, new int[]{(lightFlags >> 5 & 0x1) << 8 | lightValues >> 2 & 0x3});
                HandlerCanbus.update(U_INFO_LIGHT_SENSE, new int[]{(lightFlags >> 4 & 0x1) << 8 | lightValues >> 1 & 0x1});
                HandlerCanbus.update(U_INFO_LIGHT_TRAIL, new int[]{(lightFlags >> 3 & 0x1) << 8 | lightValues >> 0 & 0x1});
                return;
            }
        }

    }

    /**
     * Maps a two-level corner sensor byte to the 0..8 scale: 1 gives 0 and 2 gives 8; any other
     * byte, including 0 and 255, gives 0x0F.
     */
    static int CarGetRadarDistance2(int data) {
        switch (data) {
            default:
                return 0x0f;
            case 1:
                return 0x00;
            case 2:
                return 0x08;
        }
    }

    /**
     * Three-level mapper used for the front middle sensors: 1, 2 and 3 give 0, 4 and 8; anything
     * else gives 0x0F.
     */
    static int CarGetRadarDistance3(int data) {
        switch (data) {
            default:
                return 0x0f;
            case 1:
                return 0x00;
            case 2:
                return 0x04;
            case 3:
                return 0x08;
        }
    }

    /**
     * Four-level mapper used for the rear middle sensors: 1 to 4 give 0, 3, 6 and 8; anything else
     * gives 0x0F.
     */
    static int CarGetRadarDistance4(int data) {
        switch (data) {
            default:
                return 0x0f;
            case 1:
                return 0x00;
            case 2:
                return 0x03;
            case 3:
                return 0x06;
            case 4:
                return 0x08;
        }

    }

    /**
     * Loads the saved right-enter-camera setting, defaulting to 1, and hooks the ACC handler
     * before the per-id setup.
     */
    public void in() {
        mSph.addTick();
        setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 1));
        EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistCarUI = 0;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 1;
        // Feature flags and adapter setup per id: 1, 5 and 4 enable car volume, EQ and field, and
        // only these start amplifier control under server analysis. init() runs before the tick is
        // added so controlCarAmp finds the registers, and initAmp seeds the targets.
        switch (DataCanbus.sCanbusId_H) {
            case 1:
            case 5:
                CANBUS_INFO.mExistDoor = 1;
                CANBUS_INFO.mExistAir = 0;
                CANBUS_INFO.mExistTempOut = 0;
                CANBUS_INFO.mExistCarVol = 1;
                CANBUS_INFO.mExistCarField = 1;
                CANBUS_INFO.mExistCarEq = 1;
                if (DataCanbus.isAnalysisByServer()) {
                    init();
                    HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
                    initAmp();
                }
                ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x03, 0x11);
                break;
            case 2:
            case 3:
                CANBUS_INFO.mExistDoor = 1;
                CANBUS_INFO.mExistAir = 0;
                CANBUS_INFO.mExistTempOut = 0;
                CANBUS_INFO.mExistCarVol = 0;
                CANBUS_INFO.mExistCarField = 0;
                CANBUS_INFO.mExistCarEq = 0;
                ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x07, 0x11);
                break;
            case 4:
                CANBUS_INFO.mExistDoor = 1;
                CANBUS_INFO.mExistAir = 0;
                CANBUS_INFO.mExistTempOut = 0;
                CANBUS_INFO.mExistCarVol = 1;
                CANBUS_INFO.mExistCarField = 1;
                CANBUS_INFO.mExistCarEq = 1;
                if (DataCanbus.isAnalysisByServer()) {
                    init();
                    HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
                    initAmp();
                }
                ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x07, 0x11);
                break;
            default:
                CANBUS_INFO.mExistDoor = 1;
                CANBUS_INFO.mExistAir = 0;
                CANBUS_INFO.mExistTempOut = 0;
                CANBUS_INFO.mExistCarVol = 0;
                CANBUS_INFO.mExistCarField = 0;
                CANBUS_INFO.mExistCarEq = 0;
                ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x03, 0x11);
                break;
        }
        // Sent for every id after the per-id setup; then the one-second time task and the language
        // hook start.
        ToolkitDev.writeMcu(0xE3, 0x03, 0x6A, 0x05, 0xA6, 0x01);
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);

    }

    /**
     * Removes the tick and hooks from in(), including the amplifier tick that in() adds only for
     * ids 1, 4 and 5 under server analysis.
     */
    public void out() {
        mSph.removeTick();
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
        HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
    }

    /**
     * Clamps to 0 or 1, publishes the value, sends it to the MCU and saves it with a delayed write
     * only when it differs from the stored value, read with default 0.
     */
    private void setRearView(int dst) {
        if (dst < 0) {
            dst = 0;
        } else if (dst > 1) {
            dst = 1;
        }
        mRearViewAuto = dst;
        HandlerCanbus.update(U_REARVIEW_AUTO_SHOW, new int[]{mRearViewAuto});
        ToolkitDev.writeMcu(0xE3, 0x04, 0x6D, 0x00, (byte) mRearViewAuto, 0xFF, 0xFF);
        if (mSph.get(REAR_VIEW_AUTO, 0) != mRearViewAuto) {
            mSph.putDelay(REAR_VIEW_AUTO, mRearViewAuto);
        }
    }

    /**
     * Same clamp, publish and save as setRearView but without an MCU write; the value only gates
     * frame -24 handling.
     */
    private void setRightEnterCamera(int dst) {
        if (dst < 0) {
            dst = 0;
        } else if (dst > 1) {
            dst = 1;
        }
        mRightEnterCamera = dst;
        HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[]{mRightEnterCamera});
        if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightEnterCamera) {
            mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
        }
    }

    /**
     * Language 0 sends 0x01 and any other language sends 0x02; run on each NE_LANGUAGE
     * notification.
     */
    private void Language_cmd(int sLanguage) {
        ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0x9A, 0x01, sLanguage != 0 ? 0x02 : 0x01);
    }

    /**
     * Commands from clients: 0 and 1 forward two ints as bytes to the MCU, 2 sets the
     * right-enter-camera flag from ints[0], 3 sets auto rear view from ints[1], 1005 forwards
     * ints[0]; other codes are ignored.
     */
    public void cmd(int cmdCode, int[] ints, float[] fs, String[] srts) throws RemoteException {
        switch (cmdCode) {
            default:
                break;
            case 0:
                // Uses the same 0xAD layout that CarAmpReg.run writes, with ints[0] in the id
                // position and ints[1] in the value position.
                if (int2Ok(ints, 2)) {
                    ToolkitDev.writeMcu(0xE3, 0x02, 0xAD, (byte) ints[0], (byte) ints[1]);
                }
                break;
            case 1:
                if (int2Ok(ints, 2)) {
                    ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, (byte) ints[0], (byte) ints[1], 0xFF, 0xFF);
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    setRightEnterCamera(ints[0]);
                }
                break;
            case 3:
                // Needs at least two ints, though only ints[1] is read.
                if (int2Ok(ints, 2)) {
                    setRearView(ints[1]);
                }
                break;
            case 1005:
                ToolkitDev.writeMcu(0xE3, 0x02, 0xFD, 0x03, (byte) ints[0]);
                break;
        }
    }

    /**
     * True when ints is non-null with at least len entries.
     */
    private boolean int2Ok(int[] ints, int len) {
        boolean ok = false;
        if (ints != null && ints.length >= len) {
            ok = true;
        }
        return ok;
    }

    /**
     * Fixes the volume target at 36 for ids 1 and 5 and leaves it unchanged for others.
     */
    public void calcVolDst() {
        switch (DataCanbus.sCanbusId_H) {
            case 1:
            case 5:
                DataSound.sVolDst = 36;
                break;
            default:
                break;
        }
    }

    /**
     * No getter is served; every code returns null.
     */
    public ModuleObject get(int getCode, int[] ints, float[] fs, String[] srts) throws RemoteException {
        return null;
    }

    /**
     * Replies once to a new registration with the current value for codes 0 up to U_CNT_MAX - 1;
     * other codes get no reply.
     */
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        int[] values = new int[1];
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            values[0] = DataCanbus.DATA[updateCode];
            ModuleCallbackList.update(callback, updateCode, values);
        }
    }

    /**
     * Sets the volume target from the given level, e.g. 36 gives 38; applies only under server
     * analysis with car volume present.
     */
    public void vol2Ic(int value) {
        if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarVol == 1) {
            mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    // Sends a volume step of at most 5; downward steps are encoded as an unsigned byte (256 - step).
    private synchronized void setVol2Ic() {
        // Example: car 20 with target 18 sends 254; car 30 with target 10 sends 251; car 10 with
        // target 30 sends 5. Equal values send 0, though CONTROL_CAR_AMP calls this only when they
        // differ.
        if (CANBUS_INFO.mExistCarVol != 0) {
            int step = 0;
            int carVol = mCarVol;
            int dstVol = mDstVol;
            if (carVol <= dstVol) {
                step = dstVol - carVol;
                if (step >= 5) {
                    step = 5;
                }
            } else if (carVol > dstVol) {
                step = carVol - dstVol;
                if (step >= 5) {
                    step = 251;
                } else {
                    step = 255 - step + 1;
                }
            }
            controlCarAmp(CAR_AMP_VOL, step);
        }
    }

    /**
     * Ignores indices and reads the first three EQ gains from DataSound, halves them and maps them
     * through EQ_TABLE; gain 20 gives 19 and gain 0 gives 1.
     */
    public void eq2Ic(int[] indices) {
        if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarEq == 1) {
            mDstBass = EQ_TABLE[ToolkitMath.clamp((DataSound.EQ_GAIN_SRC[0]) >> 1, 0, 10)];
            mDstSenor = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
            mDstTreble = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
        }
    }

    /**
     * Sends the absolute bass one step toward the target, e.g. 8 with target 12 sends 9; the mid,
     * treble, fade and balance setters follow the same rule.
     */
    private synchronized void setBass2Car() {
        if (CANBUS_INFO.mExistCarEq != 0) {
            int bass = mCarBass;
            int dstBass = mDstBass;
            if (bass < dstBass) {
                bass++;
            } else if (bass > dstBass) {
                bass--;
            } else {
                bass = dstBass;
            }
            controlCarAmp(CAR_AMP_BASS, bass);
        }
    }

    private synchronized void setSenor2Car() {
        if (CANBUS_INFO.mExistCarEq != 0) {
            int senor = mCarSenor;
            int dstSenor = mDstSenor;
            if (senor < dstSenor) {
                senor++;
            } else if (senor > dstSenor) {
                senor--;
            } else {
                senor = dstSenor;
            }
            controlCarAmp(CAR_AMP_MID, senor);
        }
    }

    private synchronized void setTre2Car() {
        if (CANBUS_INFO.mExistCarEq != 0) {
            int treble = mCarTreble;
            int dstTreble = mDstTreble;
            if (treble < dstTreble) {
                treble++;
            } else if (treble > dstTreble) {
                treble--;
            } else {
                treble = dstTreble;
            }
            controlCarAmp(CAR_AMP_TRE, treble);
        }
    }

    /**
     * Ignores indices and maps DataSound fade and balance 0..16 through BALANCE_FADE_TABLE, so 0
     * gives 1, 8 gives 10 and 16 gives 19.
     */
    public void field2Ic(int[] indices) {
        if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarField == 1) {
            mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    private synchronized void setFad2Car() {
        if (CANBUS_INFO.mExistCarField != 0) {
            int fad = mCarFad;
            int dstFad = mDstFad;
            if (fad < dstFad) {
                fad++;
            } else if (fad > dstFad) {
                fad--;
            } else {
                fad = dstFad;
            }
            controlCarAmp(CAR_AMP_FAD, fad);
        }
    }

    private synchronized void setBal2Car() {
        if (CANBUS_INFO.mExistCarField != 0) {
            int bal = mCarBal;
            int dstBal = mDstBal;
            if (bal < dstBal) {
                bal++;
            } else if (bal > dstBal) {
                bal--;
            } else {
                bal = dstBal;
            }
            controlCarAmp(CAR_AMP_BAL, bal);
        }
    }

    /**
     * Registers the tone and field ids with a 100 ms coalescing delay and volume with none.
     */
    private void init() {
        REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
        REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
        REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
        REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
        REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID, 100));
        REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 0));
    }

    /**
     * Seeds all targets from the current DataSound values.
     */
    private void initAmp() {
        vol2Ic(DataSound.sVolSrc);
        eq2Ic(null);
        field2Ic(null);
    }

    /**
     * Queues a value for the register with this id; values for an id without a register are
     * dropped.
     */
    public static void controlCarAmp(int cmd, int control) {
        CarAmpReg reg = REG_ARRAY.get(cmd);
        if (reg != null) {
            reg.setValue(control);
        }
    }

    /**
     * Delays and coalesces writes: while a post is pending, further setValue calls only replace
     * the value, and run sends the latest one. Both methods are synchronized, so the value and the
     * pending flag change together.
     */
    public static class CarAmpReg implements Runnable {

        private final int mCmdId;
        private final int mRunDelay;
        private int mValue;

        private boolean mWait4Run = false;

        public CarAmpReg(int cmdId, int runDelay) {
            mCmdId = cmdId;
            mRunDelay = runDelay;
        }

        /**
         * Posts on HandlerNotRemove only when none is pending, e.g. values 9 then 10 within the
         * delay yield one write of 10.
         */
        public synchronized void setValue(int value) {
            mValue = value;
            if (!mWait4Run) {
                mWait4Run = true;
                HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
            }
        }

        @Override
        public synchronized void run() {
            // Clearing the flag after the write lets the next setValue post again.
            ToolkitDev.writeMcu(0xE3, 0x02, 0xAD, mCmdId, mValue);
            mWait4Run = false;
        }
    }
}
