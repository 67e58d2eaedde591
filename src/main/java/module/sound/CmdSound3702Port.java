/*
 * Drives an audio processor chip over register writes: input selection per app, main and mix
 * volume, three EQ bands, a per-app SB gain and which speaker pair (front or rear) is open. Every
 * runtime register write goes through write3702, which hands the value to that register's
 * Bd3702Reg in REG_ARRAY; it sends only the latest value after 100 ms and retries while the write
 * fails. cmdIn schedules chip initialisation, starts the spectrum sampling thread and subscribes
 * to app id, phone, navigation-sound and ACC notifications, while cmdOut stops the thread and
 * removes the first three. Once the init sequence succeeds it reapplies subwoofer, input, volume
 * and EQ, then unmutes the amplifier 200 ms later. vol2Ic derives levels and speaker routing from
 * shared sound, phone, reverse, navigation and app state.
 */
package module.sound;

import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;

import app.DataApp;
import app.DataStream;
import app.ObjApp;
import app.ToolkitApp;

import chip.DataChip;

import dev.DataDev;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.up.DataCanUp;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.ToolkitMath;
import util.ToolkitPlatform;

public class CmdSound3702Port extends CmdSoundBase {
    private final boolean mTest3702;
    
    
    /**
     * Input selector register; appId writes the APP_ID_MAP_CHANNEL entry for the current app here.
     */
    public static final int REG_CHANNEL = 0x05;
    /**
     * SB gain register; sb writes a value clamped to 0..EQ_GAIN_DST_MAX here.
     */
    public static final int REG_SB = 0x06;
    
    /**
     * Takes VOL_MAIN_TABLE entries, with 0xff as the mute value used throughout vol2Ic.
     */
    public static final int REG_MAIN_VOL = 0x20;
    /**
     * The four speaker registers are handled in pairs: 0xff closes a pair and
     * BALANCE_FADE_TABLE[8] (128) opens it.
     */
    public static final int REG_FL = 0x29;
    public static final int REG_FR = 0x28;
    public static final int REG_RL = 0x2B;
    public static final int REG_RR = 0x2A;
    public static final int REG_SUBWOOF_VOL = 0x2C;
    /**
     * Takes VOL_MIX_TABLE entries, or 0xff to mute the mix path.
     */
    public static final int REG_MIX_VOL = 0x30;

    public static final int REG_BASS = 0x51;
    public static final int REG_SENOR = 0x54;
    public static final int REG_TREBLE = 0x57;
    
    /**
     * Offsets that gain() adds to a band's EQ_TABLE value while loudness is off; the Loud fields
     * hold the offsets used while DataSound.sLoud is non-zero.
     */
    public static int sGainBass = 0;
    public static int sGainSenor = 0;
    public static int sGainTreble = 0;
    public static int sGainSenorLoud = 0;
    
    public static final int EQ_BAND_CNT = 3;
    /**
     * Highest EQ_TABLE index and the clamp limit for gain() results and SB values.
     */
    public static final int EQ_GAIN_DST_MAX = 20;
    
    /**
     * Used both as the sign bit of EQ values and as the base of every volume table entry.
     */
    public static final int INPUT_BIAS = 0x80;
    /**
     * Input codes stored in APP_ID_MAP_CHANNEL and written to REG_CHANNEL.
     */
    public final static int INPUT_A = 0;
    public final static int INPUT_B = 1;
    public final static int INPUT_C = 2;
    public final static int INPUT_D = 3;
    public final static int INPUT_D_DIFF = 6;
    public final static int INPUT_E_FULL = 8;
    public final static int INPUT_SHORT = 9;
    public final static int INPUT_E1 = 10;
    public final static int INPUT_E2 = 11;
    
    
    //应用ID对应到哪个通道
    public static final int[] APP_ID_MAP_CHANNEL = new int[20];
    
    
    /**
     * Holds the latest value of one register and writes it to the chip after a delay,
     * retrying while the write fails.
     */
    public static class Bd3702Reg implements Runnable{
        /**
         * Register address passed unchanged to ToolkitDev.write3702.
         */
        private final int mRegAddr;
        private final int mRunDelay;
        /**
         * True while a run is posted, so further setValue calls only update mValue instead of
         * queuing another run.
         */
        private boolean mWait4Run = false;
        /**
         * Read at run time, not at post time, so values set during the delay replace each other
         * and only the last one is written.
         */
        private int mValue;
        
        public Bd3702Reg(int aRegAddr, int aRunDelay){
            mRegAddr = aRegAddr;
            mRunDelay = aRunDelay;
        }

        /**
         * Synchronized with run, so the value and the pending flag change together; calls with 10,
         * 20 and 30 inside one 100 ms window produce a single write of 30.
         */
        public synchronized void setValue(int aValue){
            mValue = aValue;
            if(!mWait4Run){
                mWait4Run = true;
                HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
            }
        }

        @Override
        public synchronized void run(){
            // Cleared before the write so that a failure can re-arm the flag and repost below.
            mWait4Run = false;
            // A negative return counts as failure; the writer reposts itself with the same delay
            // and keeps retrying, each time with whatever value is latest.
            if (ToolkitDev.write3702(mRegAddr, mValue) < 0) {
                mWait4Run = true;
                HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
            }
        }
        
    }
    
    /**
     * One delayed writer per register address, filled in the static block; write3702 drops
     * addresses that have no entry here.
     */
    public static final ConcurrentSparseArray<Bd3702Reg> REG_ARRAY = new ConcurrentSparseArray<>();
    
    /**
     * Indexed by volume step 0..36; vol2Ic clamps its index into that range.
     */
    public static final int[] VOL_MAIN_TABLE = new int[37];

    /**
     * Indexed by volume step plus an SB-based bonus, range 0..51.
     */
    public static final int[] VOL_MIX_TABLE = new int[52];

    public static int sGainBassLoud = 5;
    public static int sGainTrebleLoud = 5;
    
    // Sign-magnitude gain values: bit 7 set means negative
    public static final int[] EQ_TABLE = new int[21];
    static {
        // Index 10 is zero gain, 11..20 give +1..+10 and 0..9 give -10..-1 with the sign bit set;
        // for example index 7 holds 0x83, which is -3.
        EQ_TABLE[20] = 0xa;
        EQ_TABLE[19] = 0x9;
        EQ_TABLE[18] = 0x8;
        EQ_TABLE[17] = 0x7;
        EQ_TABLE[16] = 0x6;
        EQ_TABLE[15] = 0x5;
        EQ_TABLE[14] = 0x4;
        EQ_TABLE[13] = 0x3;
        EQ_TABLE[12] = 0x2;
        EQ_TABLE[11] = 0x1;
        
        // INPUT_A is 0, so this entry is the zero-gain value.
        EQ_TABLE[10] = INPUT_A;
        
        EQ_TABLE[9] = INPUT_BIAS + 1;
        EQ_TABLE[8] = INPUT_BIAS + 2;
        EQ_TABLE[7] = INPUT_BIAS + 3;
        EQ_TABLE[6] = INPUT_BIAS + 4;
        EQ_TABLE[5] = INPUT_BIAS + 5;
        EQ_TABLE[4] = INPUT_BIAS + 6;
        EQ_TABLE[3] = INPUT_BIAS + 7;
        EQ_TABLE[2] = INPUT_BIAS + 8;
        EQ_TABLE[1] = INPUT_BIAS + 9;
        EQ_TABLE[0] = INPUT_BIAS + 10;
    }
    
    /**
     * Each preset lists bass, senor and treble on the same 0..20 scale as EQ_TABLE indices, where
     * 10 is the zero-gain entry; ROCK's 16 would be +6.
     */
    public static final int[] EQ_MODE_STANDARD = {10/*Bass*/, 10/*Senor*/, 10/*Treble*/};
    public static final int[] EQ_MODE_ROCK = {16/*Bass*/, 10/*Senor*/, 16/*Treble*/};
    public static final int[] EQ_MODE_SOFT = {16/*Bass*/, 14/*Senor*/, 16/*Treble*/};
    public static final int[] EQ_MODE_CLASSIC = {14/*Bass*/, 14/*Senor*/, 8/*Treble*/};
    public static final int[] EQ_MODE_POP = {14/*Bass*/, 14/*Senor*/, 12/*Treble*/};
    public static final int[] EQ_MODE_HALL = {10/*Bass*/, 14/*Senor*/, 14/*Treble*/};
    public static final int[] EQ_MODE_JAZZ = {10/*Bass*/, 14/*Senor*/, 12/*Treble*/};
    public static final int[] EQ_MODE_CINEMA = {14/*Bass*/, 12/*Senor*/, 10/*Treble*/};
    
    
    /**
     * Default map for app ids 0..16; ids 17..19 stay 0, which equals INPUT_A. With this map, ids
     * 0, 2, 3, 8, 9, 10, 15 and 16 share app 8's input, which makes vol2Ic treat them as
     * armChannel apps.
     */
    public static void defChannelMap(){
        APP_ID_MAP_CHANNEL[0] = INPUT_E2;
        APP_ID_MAP_CHANNEL[1] = INPUT_A;
        APP_ID_MAP_CHANNEL[2] = INPUT_E2;
        APP_ID_MAP_CHANNEL[3] = INPUT_E2;
        APP_ID_MAP_CHANNEL[4] = INPUT_D;
        APP_ID_MAP_CHANNEL[5] = INPUT_C;
        APP_ID_MAP_CHANNEL[6] = INPUT_B;
        APP_ID_MAP_CHANNEL[7] = INPUT_E1;
        APP_ID_MAP_CHANNEL[8] = INPUT_E2;
        APP_ID_MAP_CHANNEL[9] = INPUT_E2;
        APP_ID_MAP_CHANNEL[10] = INPUT_E2;
        APP_ID_MAP_CHANNEL[11] = INPUT_C;
        APP_ID_MAP_CHANNEL[12] = INPUT_C;
        APP_ID_MAP_CHANNEL[13] = INPUT_C;
        APP_ID_MAP_CHANNEL[14] = INPUT_D;
        APP_ID_MAP_CHANNEL[15] = INPUT_E2;
        APP_ID_MAP_CHANNEL[16] = INPUT_E2;
    }
    /**
     * Overrides only five entries, so it relies on defChannelMap having filled the rest first.
     */
    public static void defChannelMapPx3FL(){
        APP_ID_MAP_CHANNEL[1] = INPUT_C;
        APP_ID_MAP_CHANNEL[5] = INPUT_E1;
        
        APP_ID_MAP_CHANNEL[8] = INPUT_D;
        APP_ID_MAP_CHANNEL[9] = INPUT_D;
        APP_ID_MAP_CHANNEL[10] = INPUT_D;
    }
    
    /**
     * Fills the main and mix volume register tables; index 0 is mute (0xff).
     */
    public static void defVolTable(){
        // Offsets added to INPUT_BIAS for each step; entry 0 is never read because step 0 is set
        // to 0xff below.
        final int[] baseVolDiff = {
            128, 54, 50, 46, 42,
            38, 34, 32, 30, 28,
            27, 25, 23, 21, 20,
            19, 18, 17, 16, 15,
            14, 12, 11, 10, 9,
            8, 7, 6, 5, 4,
            3, 2, 1, 0, -1,
            -2, -3
        };
        VOL_MAIN_TABLE[0] = 0xff;
        for(int i = 1; i <= 36; i++){
            // Values fall as the step rises: step 1 gives 0x80 + 54 = 0xB6, step 33 gives 0x80 and
            // step 36 gives 0x7D.
            VOL_MAIN_TABLE[i] = (INPUT_BIAS + baseVolDiff[i]) /*衰减*/;
        }
        
        // Step 1 gives 0xA6, step 35 gives 0x80 and steps 42..51 all give 0x79, so the top ten mix
        // steps sound the same.
        final int[] mixVolDiff = {
            128, 38, 33, 32, 31, 30,
            29, 28, 27, 26, 25, 24,
            23, 22, 21, 20, 19, 18,
            17, 16, 15, 14, 13, 12,
            11, 10, 9, 8, 7, 6,
            5, 4, 3, 2, 1, 0,
            -1, -2, -3, -4, -5, -6,
            -7, -7, -7, -7, -7, -7,
            -7, -7, -7, -7
        };
        VOL_MIX_TABLE[0] = 0xff;
        for(int i = 1; i <= 51; i++){
            VOL_MIX_TABLE[i] = (INPUT_BIAS + mixVolDiff[i]) /*衰减*/;
        }
        
    }
    
    
    /**
     * Reads 14 spectrum samples at about 22 per second and passes each full batch to
     * HandlerSound.spectrum; the constructor starts the thread itself.
     */
    private class SpectrumThread extends Thread{
        private boolean run = true;
        public SpectrumThread(){
            setName("SpectrumThread");
            start();
        }

        /**
         * The loop checks the flag after every sample, so the thread ends within one sample period
         * and drops any partial batch.
         */
        public void notRun() {
            run = false;
        }
        
        @Override
        public void run(){
            // 1000 / 22 truncates to 45 ms per sample, so a batch of 14 takes about 630 ms.
            final int sleep = 1000 / 22;
            final int read = 14;
            final int[] value = new int[read];
            long t;
            while (true) {
                for (int i = 0; i < read; i++) {
                    t = SystemClock.uptimeMillis();
                    // Samples only while awake and with spectrum enabled; otherwise zeros are
                    // stored, but the timing continues so batches keep coming.
                    if (DataMain.sSleepWakeup != 0 && DataSound.sSpectrumEnable != 0) {
                        value[i] = DataDev.SPECTRUM.read();
                    } else {
                        value[i] = 0;
                    }
                    // Sleeps only what remains of the 45 ms after the read, keeping the sample
                    // rate steady when reads are slow.
                    ToolkitApp.threadSleep((long) sleep - (SystemClock.uptimeMillis() - t));
                    if (!run) {
                        return;
                    }
                }
                // The same array is refilled for the next batch after this call returns.
                HandlerSound.spectrum(value);
            }
        }
    }
    /**
     * Replaced on each cmdIn after the previous thread is told to stop.
     */
    private SpectrumThread mSpectrumThread;


    /**
     * Adds an offset to a sign-magnitude EQ value and clamps the result to +/-EQ_GAIN_DST_MAX.
     *
     * @param aValue 目标值
     * @param aGainSrcIndex offset to add
     * @return sign-magnitude register value
     */
    private static int gain(int aValue, int aGainSrcIndex){
        // Decodes sign-magnitude into a signed int: 0x83 becomes -3.
        if((aValue & INPUT_BIAS) != 0){
            aValue = -(aValue & 0x7f);
        }
        
        aValue += aGainSrcIndex;
        
        // Clamps to ±20, twice the ±10 range of EQ_TABLE, so offsets can push a band beyond the
        // table's extremes.
        if (aValue < -EQ_GAIN_DST_MAX) {
            aValue = -EQ_GAIN_DST_MAX;
        } else if (aValue > EQ_GAIN_DST_MAX) {
            aValue = EQ_GAIN_DST_MAX;
        }
        
        // Re-encodes negatives with the sign bit; for example 0x83 with offset 5 gives -3 + 5 = 2,
        // returned as 0x02.
        if (aValue < 0) {
            aValue = -aValue&0x7f;
            aValue |= INPUT_BIAS;
        }
        return aValue;
    }
    
    
    
    
    /**
     * 
     * @param p point 60, 80, 100 or 120 (high nibble 0x00..0x30)
     * @param q Q 0.5, 1.0, 1.5 or 2.0 (low nibble 0..3)
     * @return 
     */
    public static int bassPointQ(int p, float q){
        // The frequency choice sets the high nibble and Q the low nibble; unmatched values add
        // nothing and so encode like 60 or 0.5. Floats are compared exactly, so bassPointQ(100,
        // 1.5f) gives 0x22.
        int result = 0;
        if(p == 60){
            result |= 0x00;
        } else if(p == 80){
            result |= 0x10;
        } else if(p == 100){
            result |= 0x20;
        } else if(p == 120){
            result |= 0x30;
        }

        if(q == 0.5f){
            result |= 0x00;
        } else if(q == 1.0f){
            result |= 0x01;
        } else if(q == 1.5f){
            result |= 0x02;
        } else if(q == 2.0f){
            result |= 0x03;
        }

        return result;
    }

    /**
     * 
     * @param p point 500, 1000, 1500 or 2500 (high nibble 0x00..0x30)
     * @param q Q 0.75, 1.0, 1.25 or 1.5 (low nibble 0..3)
     * @return 
     */
    public static int senorPointQ(int p, float q){
        // Same layout as bassPointQ: senorPointQ(1000, 1.25f) gives 0x12, and unmatched inputs
        // fall back to the lowest code.
        int result = 0;
        if(p == 500){
            result |= 0x00;
        } else if(p == 1000){
            result |= 0x10;
        } else if(p == 1500){
            result |= 0x20;
        } else if(p == 2500){
            result |= 0x30;
        }

        if(q == 0.75f){
            result |= 0x00;
        } else if(q == 1.0f){
            result |= 0x01;
        } else if(q == 1.25f){
            result |= 0x02;
        } else if(q == 1.5f){
            result |= 0x03;
        }

        return result;
    }

    /**
     * 
     * @param p point 7500, 10000, 12500 or 15000 (high nibble 0x00..0x30)
     * @param q Q 0.75 or 1.25 (low nibble 0..1)
     * @return 
     */
    public static int treblePointQ(int p, float q){
        // Only two Q codes exist here; treblePointQ(12500, 1.25f) gives 0x21.
        int result = 0;
        if(p == 7500){
            result |= 0x00;
        } else if(p == 10000){
            result |= 0x10;
        } else if(p == 12500){
            result |= 0x20;
        } else if(p == 15000){
            result |= 0x30;
        }

        if(q == 0.75f){
            result |= 0x00;
        } else if(q == 1.25f){
            result |= 0x01;
        }
        return result;
    }
    
    public static void write3702(int aRegAddr, int aValue){
        // Addresses without a registered writer are ignored silently; the init sequence therefore
        // calls ToolkitDev.write3702 directly for its other registers.
        Bd3702Reg reg = REG_ARRAY.get(aRegAddr);
        if(reg != null){
            reg.setValue(aValue);
        }
    }
    
    
    static {
        // Each writer waits 100 ms before sending, which merges bursts of updates from vol2Ic into
        // one bus write per register.
        REG_ARRAY.put(CmdSound3702Port.REG_CHANNEL, new Bd3702Reg(CmdSound3702Port.REG_CHANNEL, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_SB, new Bd3702Reg(CmdSound3702Port.REG_SB, 100));

        REG_ARRAY.put(CmdSound3702Port.REG_MAIN_VOL, new Bd3702Reg(CmdSound3702Port.REG_MAIN_VOL, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_FL, new Bd3702Reg(CmdSound3702Port.REG_FL, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_FR, new Bd3702Reg(CmdSound3702Port.REG_FR, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_RL, new Bd3702Reg(CmdSound3702Port.REG_RL, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_RR, new Bd3702Reg(CmdSound3702Port.REG_RR, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_SUBWOOF_VOL, new Bd3702Reg(CmdSound3702Port.REG_SUBWOOF_VOL, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_MIX_VOL, new Bd3702Reg(CmdSound3702Port.REG_MIX_VOL, 100));

        REG_ARRAY.put(CmdSound3702Port.REG_BASS, new Bd3702Reg(CmdSound3702Port.REG_BASS, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_SENOR, new Bd3702Reg(CmdSound3702Port.REG_SENOR, 100));
        REG_ARRAY.put(CmdSound3702Port.REG_TREBLE, new Bd3702Reg(CmdSound3702Port.REG_TREBLE, 100));
        
        // Runs at class load, so the channel map and volume tables are ready before any instance
        // exists.
        defChannelMap();
        defVolTable();
        
    }
    
    public CmdSound3702Port(){
        mTest3702 = false;
    }

    /**
     * Only index 8 (128) is read in this class, as the open level for a speaker pair.
     */
    int[] BALANCE_FADE_TABLE = {
        128, 128, 128, 128,
        128, 128, 128, 128,
        128, 131, 134, 137,
        140, 143, 146, 149,
        255,
    };

    /**
     * Cached copy of DataSound.sNaviSoundOn, updated through the navigation-sound notification;
     * the delayed routing runnables check it when they fire.
     */
    private static boolean isNaviSoundOn = false;

    private static Runnable mNotifyNaviSoundOn = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sNaviSoundOn != 0) {
                isNaviSoundOn = true;
            } else {
                isNaviSoundOn = false;
            }
        }
    };

    /**
     * ACC on reruns the full chip initialisation; ACC off mutes both the main and mix paths.
     */
    private Runnable accstate = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn != 0) {
                initIc();
            } else {
                write3702(REG_MAIN_VOL, 0xff);
                write3702(REG_MIX_VOL, 0xff);
            }
        }
    };


    @Override
    public void initIc() {
        // Schedule a single delayed chip initialisation; repeated calls while one is pending are ignored
        if (!mWait4InitIc) {
            // Checks again inside the lock so that two callers racing past the outer check post
            // only one init.
            synchronized (mInitIc) {
                if (!mWait4InitIc) {
                    mWait4InitIc = true;
                    // Initialisation runs 100 ms later on the handler, not on the caller's thread.
                    HandlerNotRemove.getInstance().postDelayed(mInitIc, 100);

                }
            }
        }
    }

    private Runnable mInitIc = new Runnable() {
        @Override
        public synchronized void run(){
            // Cleared first so that a failed run can reschedule itself through initIc.
            mWait4InitIc = false;
            int result = 0;

            // The amplifier stays muted until the delayed unmute after a successful setup.
            ToolkitPlatform.muteAmp(1);

            // Chip setup; stops at the first failed write
            ToolkitDev.write3702(0xfe, 0x81);
            // The return of the 0xfe write is not added to result, so its failure alone doesn't
            // stop the sequence; the same holds for the 0x90 write below.
            result += ToolkitDev.write3702(0x01, 0xe7);

            if (result >= 0) {
                // Register 0x02 gets one of two values depending on whether the subwoofer is
                // enabled.
                if(DataSound.sSubWoofEnable){
                    result += ToolkitDev.write3702(0x02, 0x03);
                }else{
                    result += ToolkitDev.write3702(0x02, 0x11);
                }
            }
            if (result >= 0) {
                result += ToolkitDev.write3702(0x03, 0x19);
            }

            if (result >= 0) {
               ToolkitDev.write3702(0x90, 0x30);
               result += ToolkitDev.write3702(0x41, 0x10);
            }
            if (result >= 0) {
               result += ToolkitDev.write3702(0x44, 0x11);
            }
            if (result >= 0) {
               result += ToolkitDev.write3702(0x47, 0x01);
            }
            if (result >= 0) {
                result += ToolkitDev.write3702(0x75, 0x60);
            }
            // On failure initIc posts another attempt after 100 ms, and the amplifier remains
            // muted.
            if (result < 0) {
                //重新触发执行
                initIc();
            } else {
                // Subwoofer level is clamped to 0..10 before indexing the table; a disabled
                // subwoofer is muted with 0xff instead.
                final int subWoofDst = CmdSound3702.VOL_SUBWOOF_TABLE[ToolkitMath.clamp(DataSound.sSubWoof, 0, 10)];
                if (DataSound.sSubWoofEnable) {
                    write3702(REG_SUBWOOF_VOL, subWoofDst);
                } else {
                    write3702(REG_SUBWOOF_VOL, 0xff);
                }
                // Restores input and SB for the current app, then volume, all three EQ bands and
                // speaker routing (field2Ic runs vol2Ic only while ACC is on).
                appId(DataMain.sAppId);
                HandlerSound.fixVol();

                eq2Ic(null);
                field2Ic(null);
                // The register writers fire after 100 ms, so unmuting at 200 ms comes after their
                // first attempts; fixVol is repeated once the amplifier is open.
                HandlerRemove.getInstance().postDelayed(
                        new Runnable() {
                            @Override
                            public void run(){
                                ToolkitPlatform.muteAmp(0);

                                HandlerSound.fixVol();
                            }
                        }, 200L
                );
                
            }
        }
    };

    @Override
    public void cmdIn(){
        // The chip is initialised even if the spectrum thread or notifications fail to set up
        // after it.
        initIc();
        
        // Stops a thread left by an earlier cmdIn so that only one sampler runs.
        if(mSpectrumThread != null){
            mSpectrumThread.notRun();
        }
        mSpectrumThread = new SpectrumThread();

        EventMain.NE_APP_ID.addNotify(mNotifyAppId, 1);
        EventBt.NE_PHONE_WORK.addNotify(mNotifyBtPhoneWork, 1);
        EventSound.NE_NAVI_SOUND_ON.addNotify(mNotifyNaviSoundOn, 1);

        EventMain.NE_ACC_ON.addNotify(accstate, 1);
    }
        
    @Override
    public void cmdOut(){
        // The thread exits after its current sample; the ACC notification stays registered.
        mSpectrumThread.notRun();
        EventMain.NE_APP_ID.removeNotify(mNotifyAppId);
        EventBt.NE_PHONE_WORK.removeNotify(mNotifyBtPhoneWork);

        EventSound.NE_NAVI_SOUND_ON.removeNotify(mNotifyNaviSoundOn);


    }
    /**
     * Guards initIc against posting more than one pending initialisation.
     */
    private boolean mWait4InitIc = false;
    /**
     * App ids 8, 9, 10, or 1 while radio module 3 is active release audio focus; any other id
     * requests transient focus on the music stream. vol2Ic routes the same set to the rear
     * speakers.
     */
    private Runnable mNotifyAppId  = new Runnable() {
        @Override
        public void run(){
            final int appId = DataMain.sAppId;
            if(appId == 8||appId == 9||appId == 10||(appId == 1&& DataRadio.sModuleId==3)){
                ObjApp.getAudioManager().abandonAudioFocus(null);
            }else{
                ObjApp.getAudioManager().requestAudioFocus(null,  AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    };
    /**
     * A phone state change reruns volume and routing through field2Ic, which does nothing while
     * ACC is off.
     */
    private Runnable mNotifyBtPhoneWork  = new Runnable() {
        @Override
        public void run(){
            field2Ic(null);
        }
    };

    
    @Override
    public void vol2Ic() {
        // weCatState counts as an active call for every phone check in this method.
        int phoneWork = DataBt.sPhoneWork;
        if(DataBt.weCatState){
            phoneWork = 1;
        }

        int valueSrc = DataSound.sVolDst;
        
        // Mute is ignored during a call, but sOccupiedMcuMute == 1 mutes even then; this path
        // returns before any speaker routing.
        if ((DataSound.sMuteDst != 0 && phoneWork == 0) || (DataCanUp.sOccupiedMcuMute == 1)) {
            write3702(REG_MAIN_VOL, 0xff);
            write3702(REG_MIX_VOL, 0xff);
            if (DataMain.sArmMuteAndAmpMute) {
                ToolkitPlatform.muteAmp(1);
            }
            return;
        }

        final int appId = DataMain.sAppId;
        boolean armChannel = false;
        boolean mixOnly = false;
        // armChannel is true when the app shares app 8's input; the bounds check keeps ids outside
        // 0..19 from indexing the map.
        if(appId >= 0
                && appId < 20
                && APP_ID_MAP_CHANNEL[appId] == APP_ID_MAP_CHANNEL[8]){
            armChannel = true;
        }
        // Starts muted; only the navigation, tip, VA branches raise it, so other apps end with the
        // mix path at 0xff.
        int volMix = 0xff;
        // When reversing, the volume is scaled by sBackcarPercent with rounding: volume 20 at 50
        // of 100 gives (1000 + 50) / 100 = 10; reverse mute forces 0.
        if(DataMain.sHostBackcar != 0||DataMain.sCarBackcar != 0){
            final int percent = DataSound.sBackcarPercent;
            if(DataSound.sBackcarMute == 0){
                valueSrc = (valueSrc * percent + (DataSound.sBackcarPercentMax >> 1))
                        / DataSound.sBackcarPercentMax;
            } else {
                valueSrc = 0;
            }
        }
        if (phoneWork != 0) {
            // A call restores sVolDst, discarding any reverse scaling, and raises it to the call
            // minimum.
            valueSrc = DataSound.sVolDst;
            if (valueSrc < DataSound.sVolDstMinByBtPhoneWork) {
                valueSrc = DataSound.sVolDstMinByBtPhoneWork;
            }

            // The rear pair is closed right away and the front pair opens 300 ms later via
            // openFlFrRun, which checks that a call is still active.
            write3702(REG_RL, 0xff);
            write3702(REG_RR, 0xff);

            DataStream.volNavi(0);
            DataStream.volPlayer(0);
            if (DataChip.getChipId() == 4
                    || DataChip.getChipId() == 5
                    || DataChip.getChipId() == 7) {
                DataStream.volVa(DataStream.volVaMax());
                int percent = DataBt.sRingPercent;
                // BT volume follows the ring percentage with rounding: a BT maximum of 15 at 60 of
                // 100 gives (900 + 50) / 100 = 9.
                DataStream.volBt((DataStream.volBtMax() * percent + (DataBt.sRingPercentMax >> 1)) / DataBt.sRingPercentMax);
            } else {
                DataStream.volBt(DataStream.volBtMax());
            }

            HandlerNotRemove.getInstance().postDelayed(openFlFrRun, 300);

        } else {
            
            // Zero volume returns before the final block, so the armChannel check and the amp
            // handling are skipped.
            if (valueSrc == 0) {
                write3702(REG_MAIN_VOL, 0xff);
                write3702(REG_MIX_VOL, 0xff);
                return;
            }
            // A navigation prompt with VA free closes the rear, leaves only the navigation stream
            // up and opens the front after 200 ms.
            if (DataSound.sNaviSoundOn != 0 && DataMain.sVaAudioOccupeid == 0) {
                write3702(REG_RL, 0xff);
                write3702(REG_RR, 0xff);
                DataStream.volBt(0);
                DataStream.volPlayer(0);
                DataStream.volFm(0);
                DataStream.volNavi(DataStream.volNaviMax());
                // The final block rewrites REG_MAIN_VOL and REG_MIX_VOL; because each writer sends
                // only its latest value, normally just those later values reach the chip.
                write3702(REG_MAIN_VOL, valueSrc);
                // The mix step adds up to 15 steps from the shared SB value at index 7: volume 20
                // with SB_SRC[7] = 10 of 20 gives 20 + 150 / 20 = 27, so VOL_MIX_TABLE[27] = 0x88.
                volMix = VOL_MIX_TABLE[valueSrc + (15 * DataSound.SB_SRC[7]/DataSound.SB_SRC_MAX[7])];
                if (DataChip.getChipId() == 5
                        || DataChip.getChipId() == 7) {
                    if (armChannel){
                        write3702(REG_MIX_VOL, 0xff);
                    } else {
                        write3702(REG_MIX_VOL, volMix);
                    }
                } else {
                    write3702(REG_MIX_VOL, volMix);
                }
                // For apps 5 and 13 the prompt goes only through the mix path; mixOnly makes the
                // final block keep the main volume muted.
                switch(appId){
                    case 5:
                    case 13:
                        volMix = VOL_MIX_TABLE[valueSrc + (15 * DataSound.SB_SRC[7]/DataSound.SB_SRC_MAX[7])];
                        write3702(REG_MIX_VOL, volMix);
                        write3702(REG_MAIN_VOL, 0xff);
                        mixOnly = true;
                        break;
                }
                synchronized (openFlFrRun) {
                    HandlerNotRemove.getInstance().postDelayed(openFlFrRun, 200);
                }
            } else if (appId == 3 && DataMain.sVaAudioOccupeid == 0) {
                write3702(REG_FL, 0xff);
                write3702(REG_FR, 0xff);
                DataStream.volPlayer(0);
                DataStream.volNavi(0);
                DataStream.volBt(DataStream.volBtMax());
                synchronized (openRlRrRun) {
                    HandlerRemove.getInstance().postDelayed(openRlRrRun, 500);
                }
            } else if (appId == 8
                    || appId == 9 || appId == 10 || appId == 1&&DataRadio.sModuleId==3) {
                write3702(REG_FL, 0xff);
                write3702(REG_FR, 0xff);
                
                DataStream.volNavi(0);
                DataStream.volBt(0);
                // Rear opening and stream raising happen only while VA and navigation are idle;
                // the delayed player raise checks both again when it fires.
                if (DataMain.sVaAudioOccupeid == 0 && !isNaviSoundOn) {
                    synchronized (openRlRrRun) {
                        HandlerRemove.getInstance().postDelayed(openRlRrRun, 500);
                    }
                    if(appId == 1 && DataRadio.sModuleId == 3){
                        DataStream.volFm(DataStream.volFmMax());
                    }

                    HandlerRemove.getInstance().postDelayed(
                            new Runnable() {
                                @Override
                                public void run(){
                                    if (DataMain.sVaAudioOccupeid == 0&&!isNaviSoundOn) {
                                        DataStream.volPlayer(DataStream.volPlayerMax());
                                    }
                                }
                            }, 500L
                    );
                }

            }
            else if (appId == 16) {
                // The player and BT streams are raised for app 16 even when VA or navigation
                // blocks the speaker switch.
                if (DataMain.sVaAudioOccupeid == 0 && !isNaviSoundOn) {
                    write3702(REG_FL, 0xff);
                    write3702(REG_FR, 0xff);
                    DataStream.volNavi(0);

                    synchronized (openRlRrRun) {
                        HandlerRemove.getInstance().postDelayed(openRlRrRun, 200);
                    }
                }
                DataStream.volPlayer(DataStream.volPlayerMax());
                DataStream.volBt(DataStream.volBtMax());
            } else {

                // Any other app with VA free has all three streams silenced and the front closed;
                // the rear opens after 100 ms without rechecking state.
                if (DataMain.sVaAudioOccupeid == 0) {
                    DataStream.volPlayer(0);
                    DataStream.volNavi(0);
                    DataStream.volBt(0);

                    write3702(REG_FR, 0xff);
                    write3702(REG_FL, 0xff);

                    if(appId == 1 && DataRadio.sModuleId == 3){
                        DataStream.volFm(0);
                    }
                    HandlerNotRemove.getInstance().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    write3702(REG_RL, BALANCE_FADE_TABLE[8]);
                                    write3702(REG_RR, BALANCE_FADE_TABLE[8]);
                                }
                            }, 100L
                    );
                }
            }
            
            // Tip sounds raise the player and navigation streams; the mix level is restored only
            // for apps that don't share app 8's input.
            if (DataSound.sTipSoundOn != 0) {
                //提示音提高音量
                if(!armChannel){
                    volMix = VOL_MIX_TABLE[valueSrc + (15 * DataSound.SB_SRC[7]/DataSound.SB_SRC_MAX[7])];
                }
                DataStream.volPlayer(DataStream.volPlayerMax());
                DataStream.volNavi(DataStream.volNaviMax());
            }
            // VA takes priority over the branches above: rear closed, mix level ensured, only the
            // VA stream up and the front opened after 100 ms.
            if (DataMain.sVaAudioOccupeid != 0) {
                write3702(REG_RL, 0xff);
                write3702(REG_RR, 0xff);

                if(volMix == 0xff){
                    volMix = VOL_MIX_TABLE[valueSrc + (15 * DataSound.SB_SRC[7]/DataSound.SB_SRC_MAX[7])];
                }

                DataStream.volBt(0);
                DataStream.volNavi(0);
                DataStream.volPlayer(0);
                if(appId == 1 && DataRadio.sModuleId == 3){
                    DataStream.volFm(0);
                }
                DataStream.volVa(DataStream.volVaMax());
                synchronized (openFlFrRun) {
                    HandlerNotRemove.getInstance().postDelayed(openFlFrRun, 100);
                }
            }
            
            //丢失后禁音
            if(DataSound.sStreamPlayerLoseTick > 0){
                DataStream.volPlayer(0);
            }
        }
        
        // Mutes both paths for an app sharing app 8's input when nothing uses it: no arm sound,
        // call, sVaAudioOccupeid, navigation or forced id. App ids 1, 2, 15 and 16 are exempt.
        // This check reads the local phoneWork, which also counts weCatState.
        if (armChannel && DataSound.sArmSoundOn == 0
                && phoneWork == 0
                && DataMain.sVaAudioOccupeid == 0
                && DataApp.sIsNaviRunning == 0 
                && DataMain.sAppIdForce == -1
                && appId != 15
                && appId != 2
                && appId != 16
                && appId != 1
                    ) {
            // The amplifier is muted only when this platform option is set; the chip paths are
            // muted regardless.
            if (DataMain.sArmMuteAndAmpMute) {
                ToolkitPlatform.muteAmp(1);
            }
                write3702(REG_MAIN_VOL, 0xff);
                write3702(REG_MIX_VOL, 0xff); 

        } else {
            if (DataMain.sArmMuteAndAmpMute) {
                // Outside the armChannel mute case, the amplifier follows the requested mute
                // source.
                ToolkitPlatform.muteAmp(DataSound.sMuteSrc);
            }

            if (mixOnly) {
                write3702(REG_MAIN_VOL, VOL_MAIN_TABLE[0]);
            } else {
                // Clamps to 0..36 before the lookup; volume 36 maps to 0x7D.
                final int realVol = VOL_MAIN_TABLE[ToolkitMath.clamp(valueSrc, 0, 36)];
                // The main volume register never goes below 0x71
                write3702(REG_MAIN_VOL, (realVol >= 0x71) ? realVol : 0x71);
            }
            
            // Chips 5 and 7 keep the mix path muted for apps sharing app 8's input.
            if (DataChip.getChipId() == 5
                    || DataChip.getChipId() == 7) {
                if (armChannel){
                    write3702(REG_MIX_VOL, 0xff);
                } else {
                    write3702(REG_MIX_VOL, volMix);
                }
            } else {
                write3702(REG_MIX_VOL, volMix);
            }



        }

        // Debug output shows the VA state, the stream volumes and the player mute on screen and in
        // the log.
        if (CmdSound3702.debug3702) {
            ObjApp.getMsgView().msg(
                    "vaState = " + DataMain.sVaAudioOccupeid
                    + " " + DataStream.msgVol()
                            + " mutePlayer " + DataStream.isPlayerMute()
            );
            Log.d("sound",
                    "vaState = " + DataMain.sVaAudioOccupeid
                            + " " + DataStream.msgVol()
                            + " mutePlayer " + DataStream.isPlayerMute()
            );

        }

    }

    /**
     * Runs after a delay: it always silences the player stream, but switches to the front pair
     * only if navigation, VA or a call is still active at that moment.
     */
    private Runnable openFlFrRun = new Runnable() {
        @Override
        public void run() {
            DataStream.volPlayer(0);
            if (isNaviSoundOn || DataMain.sVaAudioOccupeid != 0 || DataBt.sPhoneWork != 0 || DataBt.weCatState) {
                write3702(REG_RL, 0xff);
                write3702(REG_RR, 0xff);
                write3702(REG_FL, BALANCE_FADE_TABLE[8]);
                write3702(REG_FR, BALANCE_FADE_TABLE[8]);
            }
        }
    };

    /**
     * Switches to the rear pair only if navigation and VA are still idle when it fires, so a
     * prompt that starts during the delay keeps the front open.
     */
    private Runnable openRlRrRun = new Runnable() {
        @Override
        public void run() {
            if (!isNaviSoundOn && DataMain.sVaAudioOccupeid == 0) {
                write3702(REG_FL, 0xff);
                write3702(REG_FR, 0xff);
                write3702(REG_RL, BALANCE_FADE_TABLE[8]);
                write3702(REG_RR, BALANCE_FADE_TABLE[8]);
            }
        }
    };

    @Override
    public void appId(int aId) {
        // A call forces the phone entry (id 2), but a forced app id overrides even that.
        if(DataBt.sPhoneWork == 1){
            aId = 2;
        }
        if(DataMain.sAppIdForce >= 0){
            aId = DataMain.sAppIdForce;
        }
        write3702(REG_CHANNEL, APP_ID_MAP_CHANNEL[aId]);
        
        
        // Reapplies the stored SB gain for the app's SB slot; slots outside 0..47 are skipped.
        final int sbIndex = DataSound.APP_ID_MAP_SB[aId];
        if(sbIndex >= 0 && sbIndex < 48){
            sb(sbIndex, DataSound.SB_SRC[sbIndex]);
        }
        
    }

    /**
     * The index argument is ignored; the whole volume and routing calculation is redone, and only
     * while ACC is on.
     */
    @Override
    public void field2Ic(int[] index) {
        if (DataMain.sAccOn == 0) {
            return;
        }
        vol2Ic();
    }
    
    @Override
    public void eq2Ic(int[] index) {
        // null refreshes all three bands; otherwise index[0] is a count followed by band numbers,
        // so {2, 0, 2} refreshes bands 0 and 2.
        if(index == null){
            eq2IC(0);
            eq2IC(1);
            eq2IC(2);
        } else{
            for (int i = 1; i <= index[0]; i++) {
                eq2IC(index[i]);
            }
        }
    }
    private void eq2IC(final int aIndex) {
        
        // Band numbers other than 0..2 are ignored.
        switch (aIndex) {
            case 0: {
                // EQ_GAIN_DST[0] = 13 with loudness on gives EQ_TABLE[13] = 3 plus 5, written as
                // 0x08.
                final int realGainSrcIndex = ToolkitMath.clamp(DataSound.EQ_GAIN_DST[0], 0, EQ_GAIN_DST_MAX);
                int value = EQ_TABLE[realGainSrcIndex];
                if (DataSound.sLoud == 0) {
                    value = gain(value, sGainBass);
                } else {
                    value = gain(value, sGainBassLoud);
                }

                write3702(REG_BASS, value);
            }
            break;
            case 1: {
                final int realGainSrcIndex = ToolkitMath.clamp(DataSound.EQ_GAIN_DST[1], 0, EQ_GAIN_DST_MAX);
                int value = EQ_TABLE[realGainSrcIndex];
                if (DataSound.sLoud == 0) {
                    value = gain(value, sGainSenor);
                } else {
                    value = gain(value, sGainSenorLoud);
                }
                write3702(REG_SENOR, value);
            }
            break;
            case 2: {
                final int realGainSrcIndex = ToolkitMath.clamp(DataSound.EQ_GAIN_DST[2], 0, EQ_GAIN_DST_MAX);
                int value = EQ_TABLE[realGainSrcIndex];
                if (DataSound.sLoud == 0) {
                    value = gain(value, sGainTreble);
                } else {
                    value = gain(value, sGainTrebleLoud);
                }
                write3702(REG_TREBLE, value);
            }
            break;
        }
    }

    @Override
    public void eqMode(int aEqMode) {
        // Mode 0 uses the user's custom gains; modes 1..8 pick the presets above.
        int[] gainSrc = null;
        switch(aEqMode){
            case 0:{
                gainSrc = DataSound.EQ_GAIN_SRC_CUSTOM;
            }
            break;
            case 1:{
                gainSrc = EQ_MODE_STANDARD;
            }
            break;
            case 2:{
                gainSrc = EQ_MODE_ROCK;
            }
            break;
            case 3:{
                gainSrc = EQ_MODE_SOFT;
            }
            break;
            case 4:{
                gainSrc = EQ_MODE_CLASSIC;
            }
            break;
            case 5:{
                gainSrc = EQ_MODE_POP;
            }
            break;
            case 6:{
                gainSrc = EQ_MODE_HALL;
            }
            break;
            case 7:{
                gainSrc = EQ_MODE_JAZZ;
            }
            break;
            case 8:{
                gainSrc = EQ_MODE_CINEMA;
            }
            break;
        }

        HandlerSound.eqSrc(
                gainSrc,
                null,
                null,
                3
        );
    }

    @Override
    public void eqStandard() {
        for(int i = 0; i < EQ_BAND_CNT; i++){
            // Sets each band's target to half the maximum (rounded down by the shift) without
            // writing the chip; the next eq2Ic call applies it.
            DataSound.EQ_GAIN_DST[i] = DataSound.EQ_GAIN_SRC_MAX >> 1;
        }
    }

    @Override
    public void srs2IC(int[] index) {

    }

    @Override
    public void srsMode(int srsMode) {

    }


    @Override
    public void sb(int aGainSrcIndex, int aValue) {

        // The 0..47 range matches the SB_SRC check in appId.
        if(aGainSrcIndex < 0 || aGainSrcIndex >= 48) {
            return;
        }

        final int appId = DataMain.sAppId;
        // Writes only if the slot belongs to the current app, or is slot 7, which is also the slot
        // vol2Ic adds to the mix step.
        if(appId >= 0
                && appId < 20
                && (DataSound.APP_ID_MAP_SB[appId] == aGainSrcIndex
                || aGainSrcIndex == 7)){
            write3702(REG_SB,
                    ToolkitMath.clamp(aValue, 0, EQ_GAIN_DST_MAX));
        }
    }

    @Override
    public void loud(int aLoudId) {
        // The loud id is ignored; only bass and treble are rewritten, which are the bands whose
        // offsets change with loudness here.
        DataSound.sCmd.eq2Ic(new int[]{2,0,2});
    }

    @Override
    public void subwoof(int volume) {
        // The volume argument is ignored; the level comes from DataSound.sSubWoof, clamped to
        // 0..10.
        int subWoofDst = ToolkitMath.clamp(DataSound.sSubWoof, 0, 10);
        write3702(REG_SUBWOOF_VOL, CmdSound3702.VOL_SUBWOOF_TABLE[subWoofDst]);
    }

}
