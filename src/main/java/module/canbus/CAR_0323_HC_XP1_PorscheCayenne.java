/*
 * Decodes incoming CAN frames for steering keys, outside temperature, a type 0x05 frame and
 * amplifier state, and for car variant 0x0002 mirrors the head unit's volume, bass, treble,
 * balance and fade to the car amplifier. vol2Ic, eq2Ic, field2Ic and the 100 ms tick write the
 * static mDst* targets, while 0x40 frames write the static mCar* values the car reports. Each tick
 * compares the two sets and calls controlCarAmp for any part that differs. controlCarAmp hands the
 * value to that part's CarAmpReg, which merges rapid updates into one delayed MCU write. in() must
 * fill REG_ARRAY before ticks run, because controlCarAmp drops parts that have no registered
 * entry.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeRzcData;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.DataSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ToolkitMath;

/**
 * cayenne
 */
public class CAR_0323_HC_XP1_PorscheCayenne extends CanbusBase {
    /**
     * Row index of the last matched non-zero key code; the zero-state branch sends this row's key,
     * and it starts at 0 (code 0x01).
     */
    int TemCanKey;
    private static final int CAR_AMP_VOL = 1; // 保时捷-cayenne,音量
    private static final int CAR_AMP_BASS = 2; // 保时捷-cayenne,低音控制
    private static final int CAR_AMP_TRE = 3; // 保时捷-cayenne,高音控制
    private static final int CAR_AMP_BAL = 4; // 保时捷-cayenne,左右控制
    private static final int CAR_AMP_FAD = 5; // 保时捷-cayenne,前后控制
    /**
     * Amplifier values last reported by the car in a 0x40 frame; the tick compares them with the
     * mDst* targets.
     */
    private static int mCarVol;
    private static int mCarBass;
    private static int mCarTreble;
    private static int mCarBal;
    private static int mCarFad;
    /**
     * Target values in the car's encoding, taken from the lookup tables below.
     */
    private static int mDstVol;
    private static int mDstBass;
    private static int mDstSenor;
    private static int mDstTreble;
    private static int mDstBal;
    private static int mDstFad;
    private static int mCarSenor;
    /**
     * One CarAmpReg per amplifier part, keyed by the CAR_AMP_* ids and filled by init().
     */
    private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY;

    int CanKey = 0;
    /**
     * Column 0 is the key code from byte 2 of a 0x01 frame, and column 1 is the value passed to
     * HandlerAnalysis.keyEvent.
     */
    int[][] KeyCanKeyTable = new int[][]{
            {0x01, 2},
            {0x02, 67},
            {0x03, 68},
            {0x04, 7},
            {0x05, 8},
            {0x06, 12},
            {0x07, 18},
            {0x08, 26},
            {0x09, 5},
            {0x0A, 64},
    };
    @Override
    public void onHandle(byte[] data, int offset, int size) {
        // Byte 0 of the frame selects its type.
        switch (data[offset]) {
            case 0x01:
                if(DataCanbus.isAnalysisByServer()) {
                    CanKey = data[offset + 0x02] & 0xFF;
                    int i;
                    // If no row matches, i ends at the table length, so the non-zero branch sends
                    // nothing.
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0) {
                                TemCanKey = i;
                            }
                            break;
                        }
                    }
                    // A non-zero byte 3 sends the matched row's key with 0. A zero byte 3 sends
                    // the remembered row's key with 1, whatever code is in this frame. Example:
                    // code 0x04 with state 1 sends 7 with 0 and stores row 3, and a later state-0
                    // frame sends 7 with 1.
                    if ((data[offset + 0x3] & 0xFF) != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(
                                    KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if (i <= KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(
                                    KeyCanKeyTable[TemCanKey][1], 1);
                        }
                    }
                }
                break;
            case 0x02:
                // Bytes 4 and 5 form a big-endian 16-bit value, and bit 15 marks the sign.
                int temp = (((data[offset + 0x04] << 8) & 0xff00)
                        | ((data[offset + 0x05] << 0) & 0xff));
                // Masking to 11 bits removes bit 15, because 0x8000 is a multiple of 2048. Raw
                // 0x8019 gives (1000 - 32793) & 0x7FF = 975, which is 1000 - 25. Raw 0x0019 gives
                // 1025.
                if ((temp & 0x8000) != 0) {
                    temp = (1000 - temp) & 0x7FF;
                } else {
                    temp = (1000 + temp) & 0x7FF;
                }
                HandlerMain.tempOut(temp);
                break;
            case 0x05:
                // Bit 7 of byte 2 chooses which handler receives the byte.
                if ((data[offset + 0x02] & 0x80) != 0) {
                    HandlerCanbus.HandguijNew5((data[offset + 0x02]), 0, 0x80, true, 40);
                } else {
                    HandlerCanbus.HandguijNew2((data[offset + 0x02]), 0, 0, 40);
                }
                break;
            case 0x40:
                if (DataCanbus.isAnalysisByServer()) {
                    // Bytes 2 to 6 carry volume, bass, treble, balance and fade as unsigned 0 to
                    // 255.
                    int vol = (data[offset + 0x02]&0xFF);
                    int bass = (data[offset + 0x03]&0xFF);
                    int tre = (data[offset + 0x04]&0xFF);
                    int bal = (data[offset + 0x05]&0xFF);
                    int fad = (data[offset + 0x06]&0xFF);
                    mCarFad = fad;
                    mCarBal = bal;
                    mCarBass = bass;
                    mCarTreble = tre;
                    // Only volume is clamped, to 0 to 63; the other values stay raw so they match
                    // table entries such as 250.
                    mCarVol = ToolkitMath.clamp(vol, 0, 63);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the car display; in() runs it on radio frequency, app, track and play-time changes
     * and once a second.
     */
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            Type1Xp1Data.CarDisNormal14();
        }
    };

    @Override
    public void in() {
        if(DataCanbus.isAnalysisByServer()) {
            TypeRzcData.CarDisPowerOnOff(1);
            EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
            EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
            EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
            EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
            HandlerAnalysis.add1STick(mCarDisNormal);
        }
        // The upper 16 bits of the canbus id select the car variant.
        int id = (DataCanbus.sCanbusId >> 16)&0xFFFF;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        switch (id) {
            case 0x0002:
                CANBUS_INFO.mAppShow = null;
                CANBUS_INFO.mExistDoor = 0;
                CANBUS_INFO.mExistAir = 0;
                CANBUS_INFO.mExistAirControl = 0;
                CANBUS_INFO.mExistCarVol = 1;
                CANBUS_INFO.mExistCarField = 1;
                CANBUS_INFO.mExistCarEq = 1;
                if(DataCanbus.isAnalysisByServer()) {
                    // init() must come before the tick, since controlCarAmp ignores parts that are
                    // missing from REG_ARRAY.
                    init();
                    HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
                    // Seeds the targets from the current sound settings, so the first ticks push
                    // them to the car.
                    initAmp();
                }
                break;
            // With the amplifier flags at 0, the vol2Ic, eq2Ic and field2Ic guards and the tick's
            // per-part checks do nothing.
            default:
                CANBUS_INFO.mExistDoor = 0;
                CANBUS_INFO.mExistAir = 0;
                CANBUS_INFO.mExistCarVol = 0;
                CANBUS_INFO.mExistCarField = 0;
                CANBUS_INFO.mExistCarEq = 0;
                break;
        }
    }

    @Override
    public void out() {
        // Undoes what in() registered, including the 100 ms amplifier tick.
        TypeRzcData.CarDisPowerOnOff(0);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
        HandlerAnalysis.remove1STick(mCarDisNormal);
        HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int what, int object) throws RemoteException {

    }
    /**
     * Maps head-unit volume 0 to 36 onto the car's scale: values 0 to 33 are unchanged, then 34,
     * 35 and 36 map to 35, 37 and 40.
     */
    private static final int[] MAIN_CARVOL_TABLE = {
            0, // 0
            1, // 1
            2, // 2
            3, // 3
            4, // 4
            5, // 5
            6, // 6
            7, // 7
            8, // 8
            9, // 9
            10, // 10;
            11, // 11;
            12, // 12;
            13, // 13;
            14, // 14;
            15, // 15;
            16, // 16;
            17, // 17;
            18, // 18;
            19, // 19;
            20, // 20;
            21, // 21;
            22, // 22;
            23, // 23;
            24, // 24;
            25, // 25;
            26, // 26;
            27, // 27;
            28, // 28;
            29, // 29;
            30, // 30;
            31, // 31;
            32, // 32;
            33, // 33;
            35, // 34;
            37, // 35;
            40, // 36;
    };

    @Override
    public void vol2Ic(int volume) {
        if(DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarVol == 1) {
            // Only sets the target; the tick sends it. Example: volume 36 gives target 40. The
            // tick also overwrites mDstVol on every run.
            mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(volume, 0, 36)];
        }
    }

    /**
     * Moves one step from the car-reported volume toward the target on each call. Example: car 10
     * and target 13 sends 11. mCarVol changes only when a 0x40 frame arrives.
     */
    private synchronized void setVol2Ic() {
        if (CANBUS_INFO.mExistCarVol != 0) {
            int val = mCarVol;
            if (val < mDstVol) {
                val += 1;
            } else if (val > mDstVol) {
                val -= 1;
            }
            controlCarAmp(CAR_AMP_VOL, val);
        }
    }

    /**
     * Index 5 maps to 0, lower indices map to 250 to 255 (-6 to -1 as signed bytes), and higher
     * indices map to 1 to 6.
     */
    private static final int[] EQ_TABLE = {
            250, // 0
            251, // 1
            253, // 2
            254, // 3
            255, // 4
            0, // 5
            1, // 6
            2, // 7
            3, // 8
            5, // 9
            6, // 10
    };

    /**
     * Seventeen entries centred on index 8, which maps to 0; the ends map to 250 and 6.
     */
    private static final int[] BALANCE_FADE_TABLE = {
            250, // 0
            250, // 1
            251, // 2
            251, // 3
            252, // 4
            253, // 5
            254, // 6
            255, // 7
            0, // 8
            1, // 9
            2, // 10
            3, // 11
            4, // 12
            5, // 13
            5, // 14
            6, // 15
            6, // 16
    };

    @Override
    public void eq2Ic(int[] gain) {
        if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarEq == 1) {
            // The gain argument is not read; each source gain is halved and clamped to 0 to 10.
            // Example: gain 14 gives index 7, which gives 2.
            mDstBass = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
            mDstSenor = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
            mDstTreble = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
        }
    }

    /**
     * Unlike volume, bass and treble are sent as the target value in one jump.
     */
    private synchronized void setBass2Car() {
        if (CANBUS_INFO.mExistCarEq != 0) {
            int val = mDstBass;
            controlCarAmp(CAR_AMP_BASS, val);
        }
    }

    private synchronized void setTre2Car() {
        if (CANBUS_INFO.mExistCarEq != 0) {
            int val = mDstTreble;
            controlCarAmp(CAR_AMP_TRE, val);
        }
    }

    @Override
    public void field2Ic(int[] gain) {
        if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarField == 1) {
            // The gain argument is not read. Example: fade source 8 gives 0, and 20 is clamped to
            // 16, which gives 6.
            mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    private synchronized void setFad2Car() {
        if (CANBUS_INFO.mExistCarField != 0) {
            int val = mDstFad;
            controlCarAmp(CAR_AMP_FAD, val);
        }
    }

    private synchronized void setBal2Car() {
        if (CANBUS_INFO.mExistCarField != 0) {
            int val = mDstBal;
            controlCarAmp(CAR_AMP_BAL, val);
        }
    }

    /**
     * Every part gets a 100 ms merge delay before its MCU write.
     */
    private void init() {
        REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
        REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
        REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
        REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
        REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
    }

    /**
     * Passing null is allowed here because eq2Ic and field2Ic read DataSound directly.
     */
    private void initAmp() {
        vol2Ic(DataSound.sVolSrc);
        eq2Ic(null);
        field2Ic(null);
    }

    /**
     * Does nothing for a part with no registered CarAmpReg, for example before init() or in other
     * car variants.
     */
    public static void controlCarAmp(final int part, final int data) {
        CarAmpReg reg = REG_ARRAY.get(part);
        if (reg != null) {
            reg.setValue(data);
        }
    }
    /**
     * Above 100, the tick skips one run in every DATA_TO_CANBUS_DELAY_TIME/100. At 100 the skip
     * branch is never taken.
     */
    private int DATA_TO_CANBUS_DELAY_TIME = 100;
    private int checkCnt = 0;

    private Runnable CONTROL_CAR_AMP = new Runnable() {

        @Override
        public void run() {
            if(DataCanbus.isAnalysisByServer()) {
                // Example with 300: checkCnt reaches 3 on the third tick, is reset, and that tick
                // returns early, so every third run is skipped.
                if(DATA_TO_CANBUS_DELAY_TIME > 100) {
                    checkCnt++;
                    if(checkCnt == DATA_TO_CANBUS_DELAY_TIME/100) {
                        checkCnt = 0;
                        return;
                    }
                }
                int acc = DataMain.sAccOn;
                int mcu = DataMain.sMcuOn;
                int mute = DataSound.sMuteSrc;
                // The volume target drops to table entry 0 when ACC is off, the MCU is off or
                // sound is muted.
                if(acc == 0 || mcu == 0 || mute == 1) {
                    mDstVol = MAIN_CARVOL_TABLE[0];
                }else{
                    mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                }
                // Parts are sent only while they differ from the car-reported values, so updates
                // stop once a 0x40 frame confirms the target.
                if (CANBUS_INFO.mExistCarVol == 1) {
                    if (mCarVol != mDstVol) {
                        setVol2Ic();
                    }
                }
                if (CANBUS_INFO.mExistCarEq == 1) {
                    if (mCarBass != mDstBass) {
                        setBass2Car();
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

    /**
     * Merges repeated writes for one amplifier part. Only the latest value set during the delay is
     * written to the MCU.
     */
    public static class CarAmpReg implements Runnable {

        private final int mCmdId;
        private final int mRunDelay;
        private int mValue;
        private boolean mWait4Run = false;

        public CarAmpReg(int id, int delay) {
            this.mCmdId = id;
            this.mRunDelay = delay;
        }

        /**
         * The first call posts this runnable after mRunDelay; later calls before it runs only
         * replace mValue.
         */
        public synchronized void setValue(int val) {
            this.mValue = val;
            if (!this.mWait4Run) {
                this.mWait4Run = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.mRunDelay);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 133, 2, this.mCmdId, this.mValue);
            this.mWait4Run = false;
        }
    }

    static {
        // Created once per class and shared by every instance.
        REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();
    }
}
