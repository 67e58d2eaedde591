/*
 * Drives a DSP audio chip over I2C at address 64, layered on AudioDevice: each setting is sent as
 * a two-byte register address plus data bytes through writeRegister, and read back through
 * readRegisterBytes. EQ bands, high-pass values, P2B bass, surround levels, IIR levels and
 * subwoofer filters are cached in fields that loadSettings fills from the persisted store.
 * scheduleDelayedPoll replays a raw init table and then pushes those cached fields back to the
 * chip. Setters compare with the cached field, write the register, then call the superclass to
 * persist and notify. Volume moves through a ValueAnimator into writeVolume, and buildSoundArray
 * reports the spectrum and mutes outputs after a silent run.
 */
package module.sound;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;

import app.App;

import module.sound.DataSound;
import module.sound.HandlerSound;

import base.Configure;

import module.bt.EventBt;
import module.bt.DataBt;

import chip.Chip;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import app.control2.ModeHandler;
import chip.DataChip;
import chip.DataChip;

import module.main.DataMain;

import util.I2c;
import util.ToolkitMath;
import util.Reflection;
import util.Utils;

public class C32107 extends AudioDevice {
    /**
     * Class-wide defaults. The two sub filter values seed subLpfFreq and subHpfFreq and go into
     * the low nibble of SUBLPF or SUBHPF through writeFilterFreq, so they must stay within 0 to
     * 15; defaultHpfFreq 20 is what computeHpfCoefficients turns into a 1 Hz cutoff and what
     * updateEqFlag treats as the flat HPF setting.
     */
    public static int defaultSubHpfFreq = 2;
    public static int defaultMixLevel = 29;
    public static int volumeBoostBase = 11;
    public static int chipAddress = 64;
    public static int defaultHpfFreq = 20;
    public static int defaultSubLpfFreq = 11;
    /**
     * Extra loudness boost indexed by mainVolume, read by loud only when AudioDevice.flagEnabled
     * is set. It has 37 entries, the same count as volumeCurveTable and mixVolumeTable, so any
     * volume index 0 to 36 is in range; from index 25 up the boost is 0.
     */
    public static int[] volumeBoostTable = {0, 26, 25, 24, 23, 21, 20, 19, 18, 17, 16, 15, 14, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final String logTag;
    /**
     * Written into the data slot of the second init-table pair before replay; isStable treats a
     * SETUP1 read of the same value 28 as not stable.
     */
    public final int defaultResetValue;
    public final Runnable muteCheckTask;
    public final Runnable volumeRestoreTask;
    /**
     * EQ presets share one layout: 16 bands of three values each (centre frequency in Hz, index
     * into bandGainTable, code passed to computeOffset), 48 entries. Gain index 12 maps to 0 dB,
     * and code 14 gives (14 + 6) / 10 = 2.0 as the filter's q.
     */
    public final int[] defaultBandParams;
    public final int[] presetBandParams2;
    public final int[] presetBandParams3;
    public final int[] presetBandParams4;
    public final int[] presetBandParams5;
    public final int[] presetBandParams6;
    public final int[] presetBandParams7;
    public final int[] presetBandParams8;
    /**
     * Register values for MIXVOL indexed by mix level 0 to 36; setMixVolume clamps entries above 0
     * between getLastTableValue and getFirstTableValue.
     */
    public final int[] mixVolumeTable;
    public AudioManager audioManager;
    /**
     * Holds the surround state saved when a call starts; null means no call-time suppression is
     * active, which stops a second call notification from overwriting the saved value.
     */
    public Boolean pendingMuteState;
    public Integer pendingVolume;
    public I2c i2cDevice;
    /**
     * High-pass settings in HPF order FA, FB, RA, RB; the same index is used as the IIR
     * coefficient slot by applyHpf.
     */
    public int[] hpfValues;
    public int surroundMode;
    public int iirLevelA;
    public int iirLevelB;
    /**
     * Per-speaker levels 0 to 100 in the order of setTone's cases (69632, 73728, 135168, 139264);
     * setTimeAlignment scales each into a delay value.
     */
    public int[] surroundLevels;
    public int subLpfFreq;
    public int subHpfFreq;
    /**
     * Counts consecutive silent spectrum reads in buildSoundArray, capped at 7; outputs are muted
     * only when it reaches exactly 6, so the mute writes happen once per silent run. Starting at 6
     * means the first silent read moves it to 7 without muting.
     */
    public int silenceCounter;
    /**
     * True while outputs are muted for silence; field2Ic does nothing in this state and
     * scheduleDelayedPoll skips subwoof.
     */
    public boolean silentModeArmed;
    public boolean subwooferPhase;
    public boolean p2bEnabled;
    /**
     * Each P2B pair is [frequency index 0..7, gain index 0..12], packed by writeP2bParams into one
     * register byte.
     */
    public int[] p2bFrontParams;
    public int[] p2bRearParams;
    public boolean effectsEnabled;
    public boolean mixOn;
    public EQType eqType;
    /**
     * Last raw value written to the VOL registers; starting at -1 makes the first comparison in
     * volumeAnimatorExec differ from any table value.
     */
    public int lastWrittenValue;
    /**
     * Flat list of register/data pairs parsed from a raw resource in scheduleDelayedPoll.
     */
    public int[] initDataBytes;
    public boolean naviMixEnabled;
    /**
     * Maps a volume index to the VOL register value; applyVolumeTable receives it in the
     * constructor.
     */
    public int[] volumeCurveTable;
    /**
     * Subwoofer levels for indexes 0 to 10; entry 0 (128) is what mute paths write to SWL, entry
     * 10 (160) is what subwoofer sync writes while the volume is above 0.
     */
    public int[] subwooferLevelTable;
    /**
     * Per-corner levels for field2Ic indexes 0 to 16; the last entry, 128, is written to FL, FR,
     * RL and RR when outputs are muted.
     */
    public int[] channelLevelTable;
    /**
     * Translates a UI band number (0..31) to the chip's coefficient index before computeBandFilter
     * adjusts it for the EQ type.
     */
    public int[] bandIndexMap;
    /**
     * Gain in dB for each stored gain index: index 0 is -12 dB, 12 is 0 dB, 24 is +12 dB.
     */
    public int[] bandGainTable;
    public int[] flatBandParams;
    /**
     * When set, appId and setIisInput write IISINPOUT for sources whose channel is MUSIC.
     */
    public boolean iisInputEnabled;

    /**
     * Fills every table and default, registers the nine built-in presets as custom EQ slots, picks
     * the EQ type from audioModel and takes the I2C handle, which must not be null.
     */
    public C32107(int audioModel, int audioParam, I2c i2cmanager) {
        super(audioModel, audioParam);
        this.logTag = "c32107";
        this.lastWrittenValue = -1;
        this.defaultResetValue = 28;
        this.initDataBytes = null;
        this.volumeCurveTable = new int[]{0, 180, 168, 158, 150, 143, 137, 131, 126, 122, 118, 114, 112, 110, 108, 106, 104, 102, 100, 98, 96, 94, 92, 90, 88, 86, 84, 82, 80, 78, 76, 74, 72, 70, 68, 66, 64};
        this.mixVolumeTable = new int[]{0, 159, 152, 146, 141, 136, 132, 128, 125, 122, 119, 116, 114, 112, 110, 108, 106, 104, 102, 100, 98, 96, 94, 92, 90, 88, 86, 84, 82, 80, 78, 76, 74, 72, 70, 68, 66};
        this.subwooferLevelTable = new int[]{128, 181, 178, 175, 172, 170, 168, 166, 164, 162, 160};
        this.channelLevelTable = new int[]{160, 160, 160, 160, 160, 160, 160, 160, 160, 162, 164, 166, 168, 170, 175, 181, 128};
        this.bandIndexMap = new int[]{13, 14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 29, 30, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 31};
        this.bandGainTable = new int[]{-12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        this.flatBandParams = new int[]{30, 12, 14, 50, 12, 14, 80, 12, 14, 125, 12, 14, 200, 12, 14, 320, 12, 14, 500, 12, 14, 800, 12, 14, 1000, 12, 14, 1250, 12, 14, 2000, 12, 14, 3000, 12, 14, 5000, 12, 14, 8000, 12, 14, 12000, 12, 14, 16000, 12, 14};
        this.defaultBandParams = new int[]{30, 12, 14, 50, 12, 14, 80, 12, 14, 125, 12, 14, 200, 12, 14, 320, 12, 14, 500, 12, 14, 800, 12, 14, 1000, 12, 14, 1250, 12, 14, 2000, 12, 14, 3000, 12, 14, 5000, 12, 14, 8000, 12, 14, 12000, 12, 14, 16000, 12, 14};
        this.presetBandParams2 = new int[]{30, 15, 14, 50, 16, 14, 80, 17, 14, 125, 17, 14, 200, 14, 14, 320, 11, 14, 500, 9, 14, 800, 9, 14, 1000, 10, 14, 1250, 13, 14, 2000, 15, 14, 3000, 16, 14, 5000, 17, 14, 8000, 17, 14, 12000, 16, 14, 16000, 15, 14};
        this.presetBandParams3 = new int[]{30, 13, 14, 50, 12, 14, 80, 11, 14, 125, 11, 14, 200, 10, 14, 320, 9, 14, 500, 8, 14, 800, 9, 14, 1000, 10, 14, 1250, 10, 14, 2000, 12, 14, 3000, 12, 14, 5000, 14, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};
        this.presetBandParams4 = new int[]{30, 12, 14, 50, 14, 14, 80, 13, 14, 125, 14, 14, 200, 13, 14, 320, 12, 14, 500, 12, 14, 800, 12, 14, 1000, 12, 14, 1250, 12, 14, 2000, 12, 14, 3000, 12, 14, 5000, 13, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};
        this.presetBandParams5 = new int[]{30, 12, 14, 50, 14, 14, 80, 15, 14, 125, 16, 14, 200, 17, 14, 320, 15, 14, 500, 13, 14, 800, 12, 14, 1000, 11, 14, 1250, 10, 14, 2000, 10, 14, 3000, 12, 14, 5000, 14, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};
        this.presetBandParams6 = new int[]{30, 8, 14, 50, 8, 14, 80, 9, 14, 125, 11, 14, 200, 12, 14, 320, 13, 14, 500, 14, 14, 800, 15, 14, 1000, 16, 14, 1250, 16, 14, 2000, 16, 14, 3000, 16, 14, 5000, 16, 14, 8000, 16, 14, 12000, 16, 14, 16000, 16, 14};
        this.presetBandParams7 = new int[]{30, 13, 14, 50, 17, 14, 80, 16, 14, 125, 17, 14, 200, 13, 14, 320, 12, 14, 500, 10, 14, 800, 12, 14, 1000, 12, 14, 1250, 12, 14, 2000, 13, 14, 3000, 14, 14, 5000, 13, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};
        this.presetBandParams8 = new int[]{30, 9, 14, 50, 11, 14, 80, 13, 14, 125, 16, 14, 200, 17, 14, 320, 17, 14, 500, 17, 14, 800, 17, 14, 1000, 16, 14, 1250, 16, 14, 2000, 14, 14, 3000, 14, 14, 5000, 13, 14, 8000, 13, 14, 12000, 12, 14, 16000, 12, 14};
        this.eqType = EQType.BIT_16;
        this.surroundMode = 0;
        this.i2cDevice = null;
        this.mixOn = false;
        this.effectsEnabled = true;
        this.p2bEnabled = true;
        this.p2bFrontParams = new int[]{0, 0};
        this.p2bRearParams = new int[]{0, 0};
        this.hpfValues = new int[4];
        this.iirLevelA = 8;
        this.iirLevelB = 8;
        this.surroundLevels = new int[]{25, 12, 12, 0};
        this.subLpfFreq = defaultSubLpfFreq;
        this.subHpfFreq = defaultSubHpfFreq;
        this.audioManager = null;
        this.silenceCounter = 6;
        this.subwooferPhase = false;
        this.pendingMuteState = null;
        this.pendingVolume = null;
        this.naviMixEnabled = true;
        this.iisInputEnabled = false;
        this.silentModeArmed = false;
        // Turns the surround effect off during a call and restores it afterwards
        this.muteCheckTask = new Runnable() {
            @Override
            public void run() {
                boolean isCallActive = DataBt.sPhoneWork == 1;
                // The saved state is only recorded while effects are on and nothing is saved yet;
                // setSurrOn(false) then clears effectsEnabled, so this check does not fire again
                // during the same call.
                if (isCallActive && C32107.this.effectsEnabled && C32107.this.pendingMuteState == null) {
                    C32107.this.pendingMuteState = Boolean.valueOf(C32107.this.effectsEnabled);
                    C32107.this.setSurrOn(false);
                } else if (!isCallActive && C32107.this.pendingMuteState != null) {
                    // The saved value was taken while effectsEnabled was true, so it restores
                    // effects; clearing it afterwards lets the next call save again.
                    if (C32107.this.pendingMuteState.booleanValue()) {
                        C32107.this.setSurrOn(C32107.this.pendingMuteState);
                    }
                    C32107.this.pendingMuteState = null;
                }
            }
        };
        // Reapplies balance and fade, then forces the current volume through applyVolume with the
        // force flag set so the animator writes it straight away.
        this.volumeRestoreTask = new Runnable() {
            @Override
            public void run() {
                C32107.this.field2Ic(null);
                C32107.this.applyVolume(C32107.this.mainVolume, true);
            }
        };
        // The system property overrides the true default set above; isFullFeatured returns this
        // flag, and setMixOn reroutes sources only when it is false.
        this.naviMixEnabled = Utils.getPropForBoolean("ro.syu.naviMix", true);
        // Slots 0 and 1 both hold a flat curve; slots 2 to 8 hold the shaped presets that
        // getPresetParams and isPresetChanged later read back.
        putCustomEq(0, this.flatBandParams);
        putCustomEq(1, this.defaultBandParams);
        putCustomEq(2, this.presetBandParams2);
        putCustomEq(3, this.presetBandParams3);
        putCustomEq(4, this.presetBandParams4);
        putCustomEq(5, this.presetBandParams5);
        putCustomEq(6, this.presetBandParams6);
        putCustomEq(7, this.presetBandParams7);
        putCustomEq(8, this.presetBandParams8);
        applyVolumeTable(this.volumeCurveTable);
        // 24 is the highest index of bandGainTable, so UI gain sources match the table's 25 steps.
        DataSound.EQ_GAIN_SRC_MAX = 24;
        DataSound.mBeepType = 1;
        this.audioManager = (AudioManager) App.getInstance().getSystemService("audio");
        // Only audioModel 16 selects 16-band EQ; every other model gets 32 bands.
        boolean isEqSound = audioModel == 16;
        this.eqType = isEqSound ? EQType.BIT_16 : EQType.BIT_32;
        // The check comes after the other setup, so a null handle aborts construction before any
        // register access can be attempted.
        if (i2cmanager == null) {
            throw new RuntimeException("C32107 i2c  Device Can't be NULL");
        }
        this.i2cDevice = i2cmanager;
    }

    /**
     * Pulses BEEP_SETUP from 5 to 4 with a 50 ms gap. When the mix is off, bits 0x70 of MIXON are
     * set for the pulse and then cleared with mask 143 (0x8F), leaving the other bits as read.
     */
    @Override
    public void onIdle() {
        if (!this.mixOn) {
            int regValue = readRegister(REG.MIXON.value);
            writeRegister(REG.MIXON.value, regValue | 112);
        }
        writeRegister(REG.BEEP_SETUP.value, 5);
        Utils.sleep(50L);
        writeRegister(REG.BEEP_SETUP.value, 4);
        if (!this.mixOn) {
            int regValue2 = readRegister(REG.MIXON.value);
            writeRegister(REG.MIXON.value, regValue2 & 143);
        }
    }

    /**
     * Chip register addresses; writeRegister and readRegisterBytes send each as a high and a low
     * byte. Multi-byte registers such as TIME_ALIGNMENT are spaced two apart, and the 16 EQ gain
     * registers start at EQ_FRONT_GAIN_BASE (1552 to 1567).
     */
    public enum REG {
        SLAVE(128),
        SPECTRUM(40960),
        RESET(65278),
        SETUP1(1),
        SETUP(2),
        SB(257),
        CHANNEL(259),
        MIXON(265),
        /**
         * MIXVOL and VOL_SR both hold address 2309; setMixVolume writes it and writeVolume does
         * not.
         */
        MIXVOL(2309),
        IISINPOUT(514),
        DSP1(515),
        DSP3(517),
        DSP4(518),
        DSP5(519),
        TIME_ALIGNMENT_FL(1024),
        TIME_ALIGNMENT_FR(1026),
        TIME_ALIGNMENT_RL(1028),
        TIME_ALIGNMENT_RR(1030),
        TIME_ALIGNMENT_S(1032),
        TIME_ALIGNMENT_RL2(1034),
        TIME_ALIGNMENT_RR2(1036),
        EQ_FRONT_GAIN_BASE(1552),
        EQ_REAR_GAIN_BASE(1568),
        HPF_FRONT(1795),
        HPF_REAR(1796),
        P2B_FRONT(1797),
        P2B_REAR(1798),
        SUBLPF(1799),
        SUBHPF(1800),
        IIR_DIRCOEF_SET(1801),
        BEEP_LEVEL(2048),
        BEEP_TYPE(2049),
        BEEP_SETUP(2051),
        VOL_FL(2304),
        VOL_FR(2305),
        VOL_RL(2306),
        VOL_RR(2307),
        VOL_SL(2308),
        VOL_SR(2309),
        VOL_FL_BOOST(2310),
        VOL_FR_BOOST(2311),
        VOL_RL_BOOST(2312),
        VOL_RR_BOOST(2313),
        VOL_SL_BOOST(2314),
        VOL_SR_BOOST(2315),
        FL(2560),
        FR(2561),
        RL(2562),
        RR(2563),
        SWL(2564),
        SWR(2565),
        EQCOEFSELECTOR(4096),
        EQCOEF(4097),
        IIRCOEFSELECTOR(4352),
        IIRCOEF(4353),
        READBACKH(208),
        READBACKL(0);

        public int value;

        REG(int register) {
            this.value = register;
        }

        public static REG[] allValues() {
            return new REG[]{SLAVE, SPECTRUM, RESET, SETUP1, SETUP, SB, CHANNEL, MIXON, MIXVOL, IISINPOUT, DSP1, DSP3, DSP4, DSP5, TIME_ALIGNMENT_FL, TIME_ALIGNMENT_FR, TIME_ALIGNMENT_RL, TIME_ALIGNMENT_RR, TIME_ALIGNMENT_S, TIME_ALIGNMENT_RL2, TIME_ALIGNMENT_RR2, EQ_FRONT_GAIN_BASE, EQ_REAR_GAIN_BASE, HPF_FRONT, HPF_REAR, P2B_FRONT, P2B_REAR, SUBLPF, SUBHPF, IIR_DIRCOEF_SET, BEEP_LEVEL, BEEP_TYPE, BEEP_SETUP, VOL_FL, VOL_FR, VOL_RL, VOL_RR, VOL_SL, VOL_SR, VOL_FL_BOOST, VOL_FR_BOOST, VOL_RL_BOOST, VOL_RR_BOOST, VOL_SL_BOOST, VOL_SR_BOOST, FL, FR, RL, RR, SWL, SWR, EQCOEFSELECTOR, EQCOEF, IIRCOEFSELECTOR, IIRCOEF, READBACKH, READBACKL};
        }
    }

    /**
     * The value is what setType accepts and what is persisted under STORE.TYPE; BIT_16 means 16 EQ
     * bands and BIT_32 means 32.
     */
    public enum EQType {
        BIT_16(0),
        BIT_32(1);

        public int value;

        EQType(int mode) {
            this.value = mode;
        }

        public static EQType[] allValues() {
            return new EQType[]{BIT_16, BIT_32};
        }
    }

    /**
     * Values 6 and 7 are IIRCOEFSELECTOR slots, directly after the four high-pass slots 0 to 3
     * used by HPF.
     */
    public enum IIR {
        A(6),
        B(7);

        public int value;

        IIR(int index) {
            this.value = index;
        }

        public static IIR[] allValues() {
            return new IIR[]{A, B};
        }
    }

    /**
     * Value is the IIRCOEFSELECTOR slot, also the index into hpfValues.
     */
    public enum HPF {
        FA(0),
        FB(1),
        RA(2),
        RB(3);

        public int value;

        HPF(int index) {
            this.value = index;
        }

        public static HPF[] allValues() {
            return new HPF[]{FA, FB, RA, RB};
        }
    }

    /**
     * Value is written to the CHANNEL register by appId; getSourceState treats MUSIC (0) as the
     * state-1 case.
     */
    public enum CHANNEL {
        MUSIC(0),
        TV(1),
        DVD(2),
        RADIO(3),
        AUX(4);

        public int value;

        CHANNEL(int param) {
            this.value = param;
        }

        public static CHANNEL[] allValues() {
            return new CHANNEL[]{MUSIC, TV, DVD, RADIO, AUX};
        }
    }

    /**
     * Gain indexes 0 to 12; setP2bGain clamps to DB00..DB12 and writeP2bParams puts the value in
     * the low nibble.
     */
    public enum P2BGain {
        DB00(0),
        DB01(1),
        DB02(2),
        DB03(3),
        DB04(4),
        DB05(5),
        DB06(6),
        DB07(7),
        DB08(8),
        DB09(9),
        DB10(10),
        DB11(11),
        DB12(12);

        public int value;

        P2BGain(int param) {
            this.value = param;
        }

        public static P2BGain[] allValues() {
            return new P2BGain[]{DB00, DB01, DB02, DB03, DB04, DB05, DB06, DB07, DB08, DB09, DB10, DB11, DB12};
        }
    }

    /**
     * Frequency indexes 0 to 7; setP2bFreq clamps to THROUGH..HZ214 and writeP2bParams shifts the
     * value into the high nibble.
     */
    public enum P2BFreq {
        THROUGH(0),
        HZ54(1),
        HZ68(2),
        HZ86(3),
        HZ108(4),
        HZ134(5),
        HZ172(6),
        HZ214(7);

        public int value;

        P2BFreq(int freqIndex) {
            this.value = freqIndex;
        }

        public static P2BFreq[] allValues() {
            return new P2BFreq[]{THROUGH, HZ54, HZ68, HZ86, HZ108, HZ134, HZ172, HZ214};
        }
    }

    /**
     * Only EQ mode 1 can be the flat case checked by updateEqFlag, so other modes leave SETUP
     * alone here.
     */
    @Override
    public void onEqChanged() {
        if (this.eqMode == 1) {
            updateEqFlag();
        }
    }

    /**
     * Rejects indexes outside mainVolTable, starts the volume write or animation, records the new
     * mainVolume, then refreshes the subwoofer and loudness, both of which depend on mainVolume.
     */
    @Override
    public void applyVolume(int vol, boolean muted) {
        Utils.methodStrack("=============>> volume :" + vol + " force : " + muted);
        if (vol < 0 || vol >= mainVolTable.length) {
            return;
        }
        Log.e("Sound", "=====>>>volume vol : " + vol + " force: " + muted);
        volumeAnimatorExec(vol, muted);
        // Either branch ends with mainVolume equal to vol; this must happen after
        // volumeAnimatorExec, which measures the step size from the old mainVolume.
        if (muted || vol != this.mainVolume) {
            this.mainVolume = vol;
        }
        updateSubwooferLevel();
        // loud reads volumeBoostTable[mainVolume], so an active loudness boost is rewritten for
        // the new volume; with loudness off nothing is written here.
        int boostVal = this.loudnessOn ? 1 : 0;
        boolean boostOn = boostVal != 0;
        if (boostOn) {
            loud(boostVal);
        }
    }

    /**
     * Reports false while ACC, MCU or sleep-wakeup flags are 0 without touching the bus; otherwise
     * reads SETUP1 and BEEP_SETUP and reports false when either holds its idle value (28 or 4).
     */
    @Override
    public boolean isStable() {
        boolean visible = true;
        if (DataMain.sAccOn == 0 || DataMain.sMcuOn == 0 || DataMain.sSleepWakeup == 0) {
            return false;
        }
        int status1 = readRegister(REG.SETUP1.value);
        int status2 = readRegister(REG.BEEP_SETUP.value);
        if (status1 == 28 || status2 == 4) {
            visible = false;
        }
        return visible;
    }

    /**
     * Mutes all four corners and the subwoofer with the table mute values, then writes RESET 129,
     * the same value scheduleDelayedPoll writes before replaying the init table.
     */
    @Override
    public void markUnloaded() {
        writeRegister(REG.FL.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
        writeRegister(REG.FR.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
        writeRegister(REG.RL.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
        writeRegister(REG.RR.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
        writeRegister(REG.SWL.value, this.subwooferLevelTable[0]);
        writeRegister(REG.RESET.value, 129);
        super.markUnloaded();
    }

    /**
     * Chooses between a direct write and an animated ramp. tempVolume holds the index last written
     * and targetVolume the end of a running animation; Integer.MIN_VALUE in either means none.
     */
    @Override
    public void volumeAnimatorExec(int targetVol, boolean muted) {
        int targetValue = getVolumeForIndex(targetVol);
        Log.e("Sound", "=====>>>volumeAnimatorExec vol : " + targetVol + " this.vol:" + this.mainVolume + " target:" + targetValue + " tempVol:" + this.tempVolume + " targetVol:" + this.targetVolume + " lastValue:" + this.lastWrittenValue + " needInited:" + this.volumeDirty);
        Log.e("Sound", "=====>>>volumeAnimatorExec -1");
        // A repeat request for the volume already being animated to is ignored so the running ramp
        // is not restarted.
        boolean noChange = this.mainVolume == targetVol && this.targetVolume == targetVol;
        if (noChange && this.volumeAnimator != null && this.volumeAnimator.isRunning()) {
            return;
        }
        // Any other request cancels the old ramp first, so only one animator ever drives
        // writeVolume.
        if (this.volumeAnimator != null) {
            this.volumeAnimator.cancel();
        }
        this.volumeAnimator = null;
        this.animTick = -1;
        // Nothing is written when the register value, the index and the dirty flag all match and
        // no force is asked for.
        if (this.lastWrittenValue != targetValue || this.tempVolume != targetVol || this.volumeDirty || muted) {
            // MIN_VALUE would make a bad animation start point, so the ramp then starts from index
            // 0.
            if (this.tempVolume == Integer.MIN_VALUE) {
                this.tempVolume = 0;
            }
            // Forced writes skip animation. Resetting tempVolume to MIN_VALUE when it already
            // matches makes writeVolume see a change, so the registers are rewritten even at the
            // same volume.
            if (muted) {
                if (this.tempVolume == targetVol) {
                    this.tempVolume = Integer.MIN_VALUE;
                }
                if (this.lastWrittenValue == targetValue) {
                    this.tempVolume = Integer.MIN_VALUE;
                }
                writeVolume(targetVol);
                this.targetVolume = Integer.MIN_VALUE;
                return;
            }
            // An interrupted ramp first jumps to its old target, so the new ramp starts from a
            // known written index.
            if (this.targetVolume != Integer.MIN_VALUE && this.tempVolume != this.targetVolume) {
                writeVolume(this.targetVolume);
                this.targetVolume = Integer.MIN_VALUE;
            }
            // Step size in units of five indexes picks the ramp: a step of 0 or 1 (delta below
            // 0.4) writes at once; 2 or 3 take 500 ms; 4 or 5 take 800 ms; 6 or more take 1200 ms.
            // From 10 to 20, delta is 2.0, giving 1200 ms.
            float delta = Math.abs(this.mainVolume - targetVol) / 5.0f;
            long duration = 1200;
            if (delta < 0.4) {
                writeVolume(targetVol);
                return;
            }
            if (delta <= 0.6f) {
                duration = 500;
            } else if (delta <= 1.0f) {
                duration = 800;
            }
            this.targetVolume = targetVol;
            // The animator runs from the last written index to the target and feeds values to
            // volumeUpdateListener.
            this.volumeAnimator = ValueAnimator.ofInt(this.tempVolume, targetVol);
            this.volumeAnimator.addUpdateListener(this.volumeUpdateListener);
            this.volumeAnimator.setDuration(duration);
            this.volumeAnimator.start();
        }
    }

    /**
     * Only 65536 (front) and 131072 (rear) reach the chip, and only while P2B bass is enabled;
     * other channel ids and the disabled state change nothing and skip the superclass.
     */
    @Override
    public void setSpeakerParams(int channelIndex, int freqIndex, int gain) {
        REG channel;
        if (!this.p2bEnabled) {
            return;
        }
        if (channelIndex == 65536) {
            channel = REG.P2B_FRONT;
        } else if (channelIndex == 131072) {
            channel = REG.P2B_REAR;
        } else {
            channel = null;
        }
        if (channel != null) {
            writeP2bParams(channel, freqIndex, gain);
            super.setSpeakerParams(channelIndex, freqIndex, gain);
        }
    }

    /**
     * Writes one table value to FL, FR, RL, RR and SL; it skips the bus when the index equals
     * tempVolume unless volumeDirty is set, and it clears that flag on each write.
     */
    @Override
    public void writeVolume(int vol) {
        int targetValue = getVolumeForIndex(vol);
        if (this.tempVolume != vol || this.volumeDirty) {
            this.volumeDirty = false;
            this.tempVolume = vol;
            this.lastWrittenValue = targetValue;
            Log.e("Sound", ">>>>>>>>>>>>>>>>>>>>>> C32107  writeVolume value:  " + vol + " targetValue:" + targetValue);
            writeRegister(REG.VOL_FL.value, targetValue);
            writeRegister(REG.VOL_FR.value, targetValue);
            writeRegister(REG.VOL_RL.value, targetValue);
            writeRegister(REG.VOL_RR.value, targetValue);
            writeRegister(REG.VOL_SL.value, targetValue);
        }
    }

    /**
     * Handles two toggles: 58 for subwoofer sync and 59 for subwoofer phase. intArrs[0] equal to 1
     * means on, any other value off; a missing element or an unchanged value does nothing.
     */
    @Override
    public void onEvent(int request, int[] intArrs, float[] floatArrs, String[] strArrs) {
        boolean flag;
        boolean syncOn;
        switch (request) {
            case 58:
                if (Utils.checkIndex(intArrs, 0)) {
                    if (intArrs[0] == 1) {
                        syncOn = true;
                    } else {
                        syncOn = false;
                    }
                    // On a change the new state is persisted, reported through HandlerSound, then
                    // reapplied: sync through subwoof, phase through the SUBLPF flag bit.
                    if (this.subwooferSync != syncOn) {
                        this.subwooferSync = syncOn;
                        persistInt(STORE.SUBWOOF_SYNC, this.subwooferSync ? 1 : 0);
                        HandlerSound.update(58, this.subwooferSync ? 1 : 0);
                        subwoof(this.subwooferGain);
                        return;
                    }
                    return;
                }
                return;
            case 59:
                if (Utils.checkIndex(intArrs, 0)) {
                    if (intArrs[0] == 1) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (this.subwooferPhase != flag) {
                        this.subwooferPhase = flag;
                        persistInt(STORE.SUBWOOF_PHASE, flag ? 1 : 0);
                        HandlerSound.update(59, this.subwooferPhase ? 1 : 0);
                        setSubLpfFlag(this.subwooferPhase);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clamps the index to 0..7 (so 9 becomes 7) and writes the register only when the cached index
     * for that side differs; the superclass hears only about real changes.
     */
    @Override
    public void setP2bFreq(int channel, int freqValue) {
        REG reg;
        if (channel == 65536) {
            reg = REG.P2B_FRONT;
        } else if (channel == 131072) {
            reg = REG.P2B_REAR;
        } else {
            reg = null;
        }
        if (reg != null) {
            int freqIndex = Math.max(P2BFreq.THROUGH.value, Math.min(freqValue, P2BFreq.HZ214.value));
            boolean update = false;
            if (reg == REG.P2B_FRONT && freqIndex != this.p2bFrontParams[0]) {
                this.p2bFrontParams[0] = freqIndex;
                writeP2bParams(reg, this.p2bFrontParams[0], this.p2bFrontParams[1]);
                update = true;
            }
            if (reg == REG.P2B_REAR && freqIndex != this.p2bRearParams[0]) {
                this.p2bRearParams[0] = freqIndex;
                writeP2bParams(reg, this.p2bRearParams[0], this.p2bRearParams[1]);
                update = true;
            }
            if (update) {
                super.setP2bFreq(channel, freqIndex);
            }
        }
    }

    /**
     * Enabling rewrites the four delays from surroundLevels. Disabling writes one 14-value burst
     * from Utils.array(14) starting at TIME_ALIGNMENT_FL, which spans the seven two-byte alignment
     * registers 1024 to 1036.
     */
    public void setTimeAlignmentAll(boolean enable) {
        if (enable) {
            setTimeAlignment(69632, this.surroundLevels[0]);
            setTimeAlignment(73728, this.surroundLevels[1]);
            setTimeAlignment(135168, this.surroundLevels[2]);
            setTimeAlignment(139264, this.surroundLevels[3]);
            return;
        }
        writeRegister(REG.TIME_ALIGNMENT_FL.value, Utils.array(14));
    }

    /**
     * Same pattern as setP2bFreq with gain clamped to 0..12; the cached frequency is sent with the
     * new gain because both share one register.
     */
    @Override
    public void setP2bGain(int channel, int gainIndex) {
        REG reg;
        if (channel == 65536) {
            reg = REG.P2B_FRONT;
        } else if (channel == 131072) {
            reg = REG.P2B_REAR;
        } else {
            reg = null;
        }
        if (reg != null) {
            int gain = Math.max(P2BGain.DB00.value, Math.min(gainIndex, P2BGain.DB12.value));
            boolean update = false;
            if (reg == REG.P2B_FRONT && gain != this.p2bFrontParams[1]) {
                this.p2bFrontParams[1] = gain;
                writeP2bParams(reg, this.p2bFrontParams[0], this.p2bFrontParams[1]);
                update = true;
            }
            if (reg == REG.P2B_REAR && gain != this.p2bRearParams[1]) {
                this.p2bRearParams[1] = gain;
                writeP2bParams(reg, this.p2bRearParams[0], this.p2bRearParams[1]);
                update = true;
            }
            if (update) {
                super.setP2bGain(channel, gain);
            }
        }
    }

    /**
     * Mode 0 always counts as changed. Other modes compare the band array with the padded preset
     * from getPresetParams, and a missing preset also counts as changed.
     */
    public boolean isPresetChanged(int[] bands, int model) {
        if (model == 0) {
            return true;
        }
        int[] mode = getPresetParams(model);
        if (mode != null && Arrays.equals(bands, mode)) {
            return false;
        }
        return true;
    }

    /**
     * Assigns a CHANNEL to each source id 0 to 17; appId and getSourceState later read per-source
     * values from intParams to choose the chip channel and the music state.
     */
    @Override
    public void initDevice() {
        setAudioChannel(0, CHANNEL.MUSIC.value);
        setAudioChannel(1, CHANNEL.RADIO.value);
        setAudioChannel(2, CHANNEL.MUSIC.value);
        setAudioChannel(3, CHANNEL.MUSIC.value);
        setAudioChannel(4, CHANNEL.DVD.value);
        setAudioChannel(5, CHANNEL.AUX.value);
        setAudioChannel(6, CHANNEL.TV.value);
        setAudioChannel(7, CHANNEL.MUSIC.value);
        setAudioChannel(8, CHANNEL.MUSIC.value);
        setAudioChannel(9, CHANNEL.MUSIC.value);
        setAudioChannel(10, CHANNEL.MUSIC.value);
        setAudioChannel(11, CHANNEL.AUX.value);
        setAudioChannel(12, CHANNEL.AUX.value);
        setAudioChannel(13, CHANNEL.AUX.value);
        setAudioChannel(14, CHANNEL.AUX.value);
        setAudioChannel(15, CHANNEL.MUSIC.value);
        setAudioChannel(16, CHANNEL.MUSIC.value);
        setAudioChannel(17, CHANNEL.MUSIC.value);
    }

    /**
     * Only a real change writes the SETUP loudness bit (enabled clears 0x40) and notifies the
     * superclass.
     */
    @Override
    public void setP2bAssOn(boolean enable) {
        if (this.p2bEnabled != enable) {
            this.p2bEnabled = enable;
            setLoudnessFlag(this.p2bEnabled);
            super.setP2bAssOn(enable);
        }
    }

    /**
     * Bit 7 of DSP1 follows isOn; the other bits are kept from the read.
     */
    public void setAmplifierEnabled(boolean isOn) {
        int dsp = readRegister(REG.DSP1.value);
        writeRegister(REG.DSP1.value, isOn ? dsp | 128 : dsp & 127);
    }

    /**
     * Resets one settings group after the superclass handles it: 1 for EQ, 3 for surround, 4 for
     * P2B bass, 5 for high-pass; 0, 2 and unknown ids do nothing more.
     */
    @Override
    public void cancelTask(int deviceId) {
        super.cancelTask(deviceId);
        switch (deviceId) {
            case 0:
            default:
                return;
            case 1:
                this.settingStore.remove(STORE.CUSTOMS_EQ_MODE1.ordinal());
                this.settingStore.remove(STORE.CUSTOMS_EQ_MODE2.ordinal());
                this.settingStore.remove(STORE.MODE.ordinal());
                this.settingStore.remove(STORE.TYPE.ordinal());
                // Forcing BIT_32 first makes setType(BIT_16) see a change, so it rebuilds eqTable
                // and reapplies all bands instead of returning early.
                this.eqMode = -1;
                this.eqType = EQType.BIT_32;
                clearCustomEqs();
                setType(EQType.BIT_16.value);
                // Clears again after setType, whose applyCustomModes loaded custom EQs, then
                // reloads them and selects mode 1.
                clearCustomEqs();
                applyCustomModes();
                eqMode(1);
                return;
            case 2:
                return;
            case 3:
                this.settingStore.remove(STORE.SURRON.ordinal());
                this.settingStore.remove(STORE.SURRLEVEL.ordinal());
                this.settingStore.remove(STORE.SURRGAIN.ordinal());
                this.settingStore.remove(STORE.SURRMOED.ordinal());
                // Surround must be switched on first, because setIirParam, setTone and setSurrMode
                // return early while effects are off. The levels 25, 12, 12, 0 and IIR level 8
                // match the constructor defaults.
                setSurrOn(true);
                setIirParam(1073741824, 8);
                setTone(69632, 25);
                setTone(73728, 12);
                setTone(135168, 12);
                setTone(139264, 0);
                setSurrMode(0);
                return;
            case 4:
                this.settingStore.remove(STORE.P2BASSON.ordinal());
                this.settingStore.remove(STORE.P2BFFREQ.ordinal());
                this.settingStore.remove(STORE.P2BRFREQ.ordinal());
                this.settingStore.remove(STORE.P2BFGAIN.ordinal());
                this.settingStore.remove(STORE.P2BRGAIN.ordinal());
                // Clears the loudness-disable bit, then sets both P2B frequencies and gains to
                // index 0.
                setLoudnessFlag(true);
                setP2bFreq(65536, 0);
                setP2bFreq(131072, 0);
                setP2bGain(65536, 0);
                setP2bGain(131072, 0);
                return;
            case 5:
                this.settingStore.remove(STORE.HPFFA.ordinal());
                this.settingStore.remove(STORE.HPFFB.ordinal());
                this.settingStore.remove(STORE.HPFRA.ordinal());
                this.settingStore.remove(STORE.HPFRB.ordinal());
                // Both fan-out ids set two filters each, so all four HPF values return to 20 and
                // hence to the 1 Hz cutoff.
                setHpfFreq(65536, defaultHpfFreq);
                setHpfFreq(131072, defaultHpfFreq);
                return;
        }
    }

    /**
     * Applies one band only when it gets exactly eqParamNum values; the gain index is clamped to
     * 0..24, so 30 becomes 24 (+12 dB).
     */
    public void applyBandParams(int band, int... bandParams) {
        if (this.eqParamNum == bandParams.length) {
            int gidx = Math.max(0, Math.min(bandParams[1], this.bandGainTable.length - 1));
            computeBandFilter(band, bandParams[0], computeOffset(bandParams[2]), this.bandGainTable[gidx]);
        }
    }

    public void applyAllBands(int[] bandValues) {
        // Integer division drops a trailing partial band; with 48 values and 3 per band, bands 0
        // to 15 are written.
        int count = bandValues.length / this.eqParamNum;
        for (int i = 0; i < count; i++) {
            int offset = i * this.eqParamNum;
            int[] bandParams = new int[3];
            bandParams[0] = bandValues[offset];
            bandParams[1] = bandValues[offset + 1];
            bandParams[2] = bandValues[offset + 2];
            applyBandParams(i, bandParams);
        }
    }

    // Peaking EQ biquad, coefficients in 5.27 fixed point at 48 kHz
    public final void computeBandFilter(int band, double freq, double q, int gain) {
        // Band numbers 0 to 32 pass this check; bandIndexMap then supplies the chip coefficient
        // index.
        if (band < 0 || band > 32) {
            return;
        }
        // For 16 bands, coefficient indexes 0..15 get bit 0x20 set and higher ones are dropped;
        // band 0 maps to 13 and becomes 45. For 32 bands, 0..15 are kept and 16..31 already have
        // bit 0x10, so OR-ing 16 leaves them unchanged.
        int coefIndex = this.bandIndexMap[band];
        switch (this.eqType) {
            case BIT_16:
                if (coefIndex >= 0 && coefIndex < 16) {
                    coefIndex |= 32;
                    break;
                } else {
                    coefIndex = -1;
                    break;
                }
            case BIT_32:
                if (coefIndex >= 0 && coefIndex < 16) {
                    coefIndex |= 0;
                    break;
                } else if (coefIndex >= 16 && coefIndex < 32) {
                    coefIndex |= 16;
                    break;
                } else {
                    coefIndex = -1;
                    break;
                }
            default:
                break;
        }

        // With the EQ_CONFIG property on, bands at or below 1000 Hz get 1 dB more gain.
        if (Configure.Property.EQ_CONFIG.getBoolean(false) && freq <= 1000.0) {
            ++gain;
        }
        if (coefIndex < 0) {
            return;
        }

        // amp is 10^(gain/40) and absAmp uses |gain|. For a boost absAmp equals amp, so the
        // denominator term alpha/amp is sin(omega)/(2q) and the numerator term has amp squared;
        // for a cut the two swap, so a cut is the exact inverse of the same boost. At 0 dB both
        // are equal and the filter passes audio unchanged.
        double amp = Math.pow(10.0D, gain / 40.0D);
        double absAmp = Math.pow(10.0D, Math.abs(gain) / 40.0D);
        double omega = 6.283185307179586D * freq / 48000.0D;
        double cos = Math.cos(omega);
        double alpha = Math.sin(omega) / (q * 2.0D / absAmp);
        double alphaDiv = alpha / amp;
        double norm = alphaDiv + 1.0D;
        // Each term is scaled by 2^27 (1.34217728E8); at 0 dB feed0 is exactly 2^27, meaning 1.0.
        // The feedback terms are stored with their sign flipped against the usual denominator
        // form.
        int feedback1 = (int) (2.0D * cos / norm * 1.34217728E8D);
        int feedback2 = (int) (-(1.0D - alphaDiv) / norm * 1.34217728E8D);
        double alphaMul = amp * alpha;
        int feed0 = (int) ((alphaMul + 1.0D) / norm * 1.34217728E8D);
        int feed1 = (int) (cos * -2.0D / norm * 1.34217728E8D);
        int feed2 = (int) ((1.0D - alphaMul) / norm * 1.34217728E8D);

        // Selects the coefficient slot, then sends 20 bytes: feed0, feed1, feed2, feedback1,
        // feedback2, each as byteIndex 3 down to 0.
        writeRegister(REG.EQCOEFSELECTOR.value, coefIndex);
        writeRegister(REG.EQCOEF.value,
                Utils.byteIndex(feed0, 3), Utils.byteIndex(feed0, 2), Utils.byteIndex(feed0, 1),
                Utils.byteIndex(feed0, 0),
                Utils.byteIndex(feed1, 3), Utils.byteIndex(feed1, 2), Utils.byteIndex(feed1, 1),
                Utils.byteIndex(feed1, 0),
                Utils.byteIndex(feed2, 3), Utils.byteIndex(feed2, 2), Utils.byteIndex(feed2, 1),
                Utils.byteIndex(feed2, 0),
                Utils.byteIndex(feedback1, 3), Utils.byteIndex(feedback1, 2),
                Utils.byteIndex(feedback1, 1), Utils.byteIndex(feedback1, 0),
                Utils.byteIndex(feedback2, 3), Utils.byteIndex(feedback2, 2), Utils.byteIndex(feedback2, 1),
                Utils.byteIndex(feedback2, 0));
    }

    /**
     * Sets SETUP bit 0x80 only for the flat case: mode 1, not customized, and all four HPF values
     * at 20. Any other state clears it. The property EQ_CONFIG disables this handling.
     */
    public void updateEqFlag() {
        if (Configure.Property.EQ_CONFIG.getBoolean(false)) {
            return;
        }
        int setupValue = readRegister(REG.SETUP.value);
        boolean isFlat = this.eqMode == 1 && !this.customized && Arrays.equals(this.hpfValues, new int[]{defaultHpfFreq, defaultHpfFreq, defaultHpfFreq, defaultHpfFreq});
        // Writes only when the bit differs from what the chip reports, saving a bus write on
        // repeated calls.
        if (isFlat && (setupValue & 128) == 0 || !isFlat && (setupValue & 128) != 0) {
            writeRegister(REG.SETUP.value, isFlat ? setupValue | 128 : setupValue & 127);
        }
    }

    /**
     * Sets or clears bit 0x40 in the 16 gain registers from 1552: cleared for BIT_16, set for
     * BIT_32, other bits kept.
     */
    public void setEqGainMode(EQType type) {
        for (int i = 0; i < 16; i++) {
            int regVal = readRegister(REG.EQ_FRONT_GAIN_BASE.value + i);
            writeRegister(REG.EQ_FRONT_GAIN_BASE.value + i, type == EQType.BIT_16 ? regVal & 0xBF : regVal | 0x40);
        }
    }

    /**
     * Stores the band's frequency (the first of its three values) and rebuilds that band's filter
     * with its current gain index and q code.
     */
    @Override
    public void setEqBandValue(int band, int value) {
        int base = this.eqParamNum * band;
        if (this.eqTable.length > base + 2) {
            this.eqTable[base] = value;
            int gainindex = this.eqTable[base + 1];
            // A gain index at or past 25 still updates the stored frequency and the superclass,
            // but no coefficients are written.
            if (gainindex < this.bandGainTable.length) {
                computeBandFilter(band, this.eqTable[base], computeOffset(this.eqTable[base + 2]), this.bandGainTable[gainindex]);
            }
            super.setEqBandValue(band, value);
            updateEqFlag();
        }
    }

    /**
     * Only with subwoofer on and synced; adjustSubIndex then picks index 0 (128) at volume 0 or
     * index 10 (160) otherwise, so the sub follows mute.
     */
    public void updateSubwooferLevel() {
        if (this.subwooferOn && this.subwooferSync) {
            writeRegister(REG.SWL.value, this.subwooferLevelTable[adjustSubIndex(this.subwooferGain)]);
        }
    }

    /**
     * Stores the band's gain index (the second value) and rebuilds the filter with it.
     */
    @Override
    public void setLeftEqGain(int band, int leftGain) {
        int base = this.eqParamNum * band;
        if (this.eqTable.length > base + 1 + 1) {
            this.eqTable[base + 1] = leftGain;
            computeBandFilter(band, this.eqTable[base], computeOffset(this.eqTable[base + 2]), this.bandGainTable[this.eqTable[base + 1]]);
            super.setLeftEqGain(band, leftGain);
            updateEqFlag();
        }
    }

    /**
     * With sync on the stored gain is ignored: volume 0 gives index 0 and any other volume gives
     * 10. Without sync the index is returned unchanged.
     */
    public int adjustSubIndex(int index) {
        if (this.subwooferSync) {
            if (this.mainVolume == 0) {
                return 0;
            }
            return 10;
        }
        return index;
    }

    /**
     * Stores the band's q code (the third value) and rebuilds the filter, using (code + 6) / 10 as
     * q.
     */
    @Override
    public void setRightEqGain(int band, int rightGain) {
        int base = this.eqParamNum * band;
        if (this.eqTable.length > base + 2) {
            this.eqTable[base + 2] = rightGain;
            int gainindex = this.eqTable[base + 1];
            if (gainindex < this.bandGainTable.length) {
                computeBandFilter(band, this.eqTable[base], computeOffset(this.eqTable[base + 2]), this.bandGainTable[gainindex]);
            }
            super.setRightEqGain(band, rightGain);
            updateEqFlag();
        }
    }

    /**
     * Returns a new array for the mode sized for the current EQ type, falling back to
     * defaultBandParams when the mode has no custom EQ.
     */
    public int[] getPresetParams(int mode) {
        int count;
        int[] source0 = null;
        if (this.eqType == EQType.BIT_16) {
            count = 16;
        } else {
            count = 32;
        }
        int[] source = getCustomEq(mode);
        if (source == null) {
            source = this.defaultBandParams;
        }
        if (source != null) {
            if (source.length == this.eqParamNum * count) {
                source0 = Arrays.copyOf(source, source.length);
            } else if (source.length < this.eqParamNum * count) {
                source0 = new int[this.eqParamNum * count];
                System.arraycopy(source, 0, source0, 0, source.length);
                System.arraycopy(source, 0, source0, source.length, (this.eqParamNum * count) - source.length);
            }
        }
        return source0;
    }

    /**
     * Uses q 0.5, for which the alpha term below is simply sin(omega).
     */
    public void applyHpf(int freq, int filterIndex) {
        computeHpfCoefficients(freq, filterIndex, 0.5D);
    }

    /**
     * 16-band mode keeps the superclass stores. 32-band mode uses the _EX stores: mode 0 and any
     * unlisted mode map to ONE_EX, modes 9 to 14 to TWO_EX through SEVEN_EX.
     */
    @Override
    public STORE toEqStore(int customMode) {
        if (this.eqType == EQType.BIT_16) {
            return super.toEqStore(customMode);
        }
        switch (customMode) {
            default:
                return STORE.EQ_CUSTOME_ONE_EX;
            case 0:
                return STORE.EQ_CUSTOME_ONE_EX;
            case 9:
                return STORE.EQ_CUSTOME_TWO_EX;
            case 10:
                return STORE.EQ_CUSTOME_THREE_EX;
            case 11:
                return STORE.EQ_CUSTOME_FOUR_EX;
            case 12:
                return STORE.EQ_CUSTOME_FIVE_EX;
            case 13:
                return STORE.EQ_CUSTOME_SIX_EX;
            case 14:
                return STORE.EQ_CUSTOME_SEVEN_EX;
        }
    }

    // High-pass biquad, coefficients in 5.27 fixed point at 48 kHz
    public void computeHpfCoefficients(int freq, int filterIndex, double q) {
        // Only the four HPF slots 0 to 3 are valid; other indexes write nothing.
        if (filterIndex < 0 || filterIndex > 3) {
            return;
        }
        int cutoff = freq;
        // Values at or below 20, including the default, become a 1 Hz cutoff. With q 0.5 that
        // gives omega about 1.31e-4, cos nearly 1 and feed0 about 0.99987 × 2^27.
        if (freq <= 20) {
            cutoff = 1;
        }
        double omega = 6.283185307179586D * cutoff / 48000.0D;
        double cos = Math.cos(omega);
        double alpha = Math.sin(omega) / (2.0D * q);
        double onePlusCos = 1.0D + cos;
        double norm = 1.0D + alpha;
        // High-pass form: feed0 is used for both the first and third numerator terms, and feed1 is
        // minus twice feed0. The feedback terms use the same sign convention as computeBandFilter.
        int feed0 = (int) (onePlusCos / 2.0D / norm * 1.34217728E8D);
        int feed1 = (int) (-onePlusCos / norm * 1.34217728E8D);
        int feedback1 = (int) (2.0D * cos / norm * 1.34217728E8D);
        int feedback2 = (int) ((alpha - 1.0D) / norm * 1.34217728E8D);
        // Selects the IIR slot, then sends 20 bytes in the same order as the EQ coefficients, with
        // feed0 sent twice.
        writeRegister(REG.IIRCOEFSELECTOR.value, filterIndex);
        writeRegister(REG.IIRCOEF.value,
                Utils.byteIndex(feed0, 3), Utils.byteIndex(feed0, 2), Utils.byteIndex(feed0, 1),
                Utils.byteIndex(feed0, 0),
                Utils.byteIndex(feed1, 3), Utils.byteIndex(feed1, 2), Utils.byteIndex(feed1, 1),
                Utils.byteIndex(feed1, 0),
                Utils.byteIndex(feed0, 3), Utils.byteIndex(feed0, 2), Utils.byteIndex(feed0, 1),
                Utils.byteIndex(feed0, 0),
                Utils.byteIndex(feedback1, 3), Utils.byteIndex(feedback1, 2), Utils.byteIndex(feedback1, 1),
                Utils.byteIndex(feedback1, 0),
                Utils.byteIndex(feedback2, 3), Utils.byteIndex(feedback2, 2),
                Utils.byteIndex(feedback2, 1), Utils.byteIndex(feedback2, 0));
    }

    /**
     * Turning noise lowering off while outputs are silenced restores balance, fade and subwoofer
     * at once and resets the silence count.
     */
    @Override
    public void setLoweringNoise(boolean isLoweringNoise) {
        super.setLoweringNoise(isLoweringNoise);
        if (!isLoweringNoise && this.silentModeArmed) {
            this.silentModeArmed = false;
            field2Ic(null);
            subwoof(DataSound.sSubWoof);
            this.silenceCounter = 0;
        }
    }

    public void selectIirCoef(int index) {
        writeRegister(REG.IIRCOEFSELECTOR.value, index);
    }

    /**
     * An unchanged state writes nothing. Mix on sets MIXON bits 0x70 and off clears them (mask
     * 143).
     */
    public void setMixOn(boolean isOn) {
        if (this.mixOn == isOn) {
            return;
        }
        this.mixOn = isOn;
        int mix = readRegister(REG.MIXON.value);
        writeRegister(REG.MIXON.value, isOn ? mix | 112 : mix & 143);
        // With naviMix disabled the source changes too: mix on routes to source 0 unless the last
        // source is music, and mix off goes back to the current app source unless it is music.
        if (!isFullFeatured()) {
            int activeSource = DataMain.sAppId;
            if (isOn && getSourceState(this.lastSource) != 1) {
                appId(0);
            } else if (!isOn && getSourceState(activeSource) != 1) {
                appId(activeSource);
            }
        }
    }

    /**
     * Only a real switch between 16 and 32 bands resizes eqTable, reloads custom modes, copies the
     * current mode's preset, sets the gain-register mode bit and writes every band. Unknown values
     * and the current type skip this, but the superclass is still called.
     */
    @Override
    public void setType(int newType) {
        int bandCount;
        EQType pending = null;
        if (newType == EQType.BIT_16.value) {
            pending = EQType.BIT_16;
        } else if (newType == EQType.BIT_32.value) {
            pending = EQType.BIT_32;
        }
        if (pending != null && pending != this.eqType) {
            this.eqType = pending;
            if (this.eqType == EQType.BIT_16) {
                bandCount = 16;
            } else {
                bandCount = 32;
            }
            this.eqBandCount = bandCount;
            this.eqTable = new int[bandCount * this.eqParamNum];
            applyCustomModes();
            int[] bands = getPresetParams(this.eqMode);
            System.arraycopy(bands, 0, this.eqTable, 0, this.eqTable.length);
            setEqGainMode(this.eqType);
            applyAllBands(bands);
        }
        super.setType(newType);
    }

    /**
     * Packs frequency in the high nibble and gain in the low nibble with bit 7 set. Frequency 3
     * and gain 6 give 48 | 6 | 128 = 182; values out of range become 0.
     */
    public void writeP2bParams(REG register, int freqIndex, int gain) {
        int regIndex = freqIndex > 7 ? 0 : freqIndex;
        int ampIndex = gain > 12 ? 0 : gain;
        writeRegister(register.value, regIndex << 4 | ampIndex | 128);
    }

    /**
     * Replies to a client query with cached state; codes not listed fall through to the
     * superclass. Keys like 65552 or 69632 match the ids that the setters accept.
     */
    @Override
    public boolean dispatchCommand(int what, IModuleCallback request) {
        boolean handled = true;
        switch (what) {
            case 9:
                int[] settings3 = this.eqTable;
                for (int band = 0; band < this.eqBandCount; band++) {
                    // Band replies add a per-band value from getEqBandGain (or getRightEqGain for
                    // 20) to the stored index; code 18 sends stored frequencies as they are.
                    sendToClient(request, what, band, settings3[(this.eqParamNum * band) + 1] + getEqBandGain(band));
                }
                break;
            case 10:
                sendToClient(request, what, this.eqMode);
                break;
            case 18:
                int[] settings2 = this.eqTable;
                for (int band = 0; band < this.eqBandCount; band++) {
                    sendToClient(request, what, band, settings2[this.eqParamNum * band]);
                }
                break;
            case 20:
                int[] settings = this.eqTable;
                for (int band = 0; band < this.eqBandCount; band++) {
                    sendToClient(request, what, band, settings[(this.eqParamNum * band) + 2] + getRightEqGain(band));
                }
                break;
            case 26:
                sendToClient(request, what, this.subwooferGain);
                break;
            case 27:
                sendToClient(request, what, 0, this.subLpfFreq);
                sendToClient(request, what, 256, this.subHpfFreq);
                break;
            case 28:
                sendToClient(request, what, this.p2bEnabled ? 1 : 0);
                break;
            case 29:
                sendToClient(request, what, 65536, this.p2bFrontParams[1]);
                sendToClient(request, what, 131072, this.p2bRearParams[1]);
                break;
            case 30:
                sendToClient(request, what, 65536, this.p2bFrontParams[0]);
                sendToClient(request, what, 131072, this.p2bRearParams[0]);
                break;
            case 31:
                sendToClient(request, what, 65552, this.hpfValues[0]);
                sendToClient(request, what, 65568, this.hpfValues[1]);
                sendToClient(request, what, 131088, this.hpfValues[2]);
                sendToClient(request, what, 131104, this.hpfValues[3]);
                break;
            case 32:
                sendToClient(request, what, this.effectsEnabled ? 1 : 0);
                break;
            case 33:
                sendToClient(request, what, this.surroundMode);
                break;
            case 34:
                sendToClient(request, what, 69632, this.surroundLevels[0]);
                sendToClient(request, what, 73728, this.surroundLevels[1]);
                sendToClient(request, what, 135168, this.surroundLevels[2]);
                sendToClient(request, what, 139264, this.surroundLevels[3]);
                break;
            case 35:
                sendToClient(request, what, 16, this.iirLevelA);
                sendToClient(request, what, 32, this.iirLevelB);
                break;
            case 36:
                sendToClient(request, what, new int[]{65536, this.p2bFrontParams[0], this.p2bFrontParams[1]});
                sendToClient(request, what, new int[]{131072, this.p2bRearParams[0], this.p2bRearParams[1]});
                break;
            case 37:
                sendToClient(request, what, this.eqType.value);
                break;
            case 38:
                sendToClient(request, what, this.subwooferOn ? 1 : 0);
                break;
            case 58:
                sendToClient(request, what, this.subwooferSync ? 1 : 0);
                break;
            case 59:
                sendToClient(request, what, this.subwooferPhase ? 1 : 0);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.dispatchCommand(what, request);
        }
        return handled;
    }

    /**
     * Enabled clears SETUP bit 0x40 (mask 191) and disabled sets it; other bits are kept.
     */
    public void setLoudnessFlag(boolean isEnabled) {
        int setup = readRegister(REG.SETUP.value);
        writeRegister(REG.SETUP.value, isEnabled ? setup & 191 : setup | 64);
    }

    /**
     * Sends READBACKH, READBACKL and the two register address bytes, then reads length bytes back.
     */
    public int[] readRegisterBytes(int register, int length) {
        return this.i2cDevice.read(length, C32107.chipAddress, true, REG.READBACKH.value, REG.READBACKL.value, Utils.byteIndex(register, 1), Utils.byteIndex(register, 0));
    }

    /**
     * Full chip setup after power-up: reset, replay the init table until it succeeds, then push
     * every cached setting. Silence muting starts armed whenever noise lowering is on.
     */
    @Override
    @SuppressLint("SuspiciousIndentation")
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();
        this.silentModeArmed = this.loweringNoise;

        // One platform gets its own init table; the other platforms share the default.
        this.initDataBytes = Utils.parseIntArray(App.getInstance(), DataChip.isPlatform(11) ? com.valdetra.ms.R.raw.s7870_32107_init_data : com.valdetra.ms.R.raw.c32107_init_data, 16);

        // The second pair's data is replaced with 28 whatever the resource holds.
        this.initDataBytes[1] = this.defaultResetValue;
        writeRegister(REG.RESET.value, 129);
        int count = this.initDataBytes.length / 2;
        int result = 0;
        // Repeats the init sequence until every register write succeeds
        do {
            // After a failed pass the loop waits 100 ms and restarts from the first pair, not from
            // the pair that failed.
            if (result < 0) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < count; i++) {
                int reg = this.initDataBytes[i * 2];
                int data = this.initDataBytes[(i * 2) + 1];
                // 0xFFFF/0xFF entries are skipped
                if (reg != 65535 || data != 255) {
                    result = writeRegister(reg, data);
                    if (result < 0) {
                        break;
                    }
                }
            }
        } while (result < 0);
        // Cached state is written only after the table, since the table replay would overwrite
        // those registers.
        onModeChanged(this.eqMode);
        applyAllBands(this.eqTable);
        applyHpf(this.hpfValues[0], HPF.FA.value);
        applyHpf(this.hpfValues[1], HPF.FB.value);
        applyHpf(this.hpfValues[2], HPF.RA.value);
        applyHpf(this.hpfValues[3], HPF.RB.value);
        // setSpeakerParams writes only while p2bEnabled, so with bass off the P2B registers are not
        // written here.
        setLoudnessFlag(this.p2bEnabled);
        setSpeakerParams(65536, this.p2bFrontParams[0], this.p2bFrontParams[1]);
        setSpeakerParams(131072, this.p2bRearParams[0], this.p2bRearParams[1]);
        setSurrOn(this.effectsEnabled);
        setIirLevel(IIR.A, this.iirLevelA);
        setIirLevel(IIR.B, this.iirLevelB);
        setSurrMode(this.surroundMode);
        setTimeAlignmentAll(this.effectsEnabled);
        loud(this.loudnessOn ? 1 : 0);
        field2Ic(null);
        appId(DataMain.sAppId);
        setSurroundFlag(this.subwooferOn);
        // Subwoofer level is left at its table value while outputs start muted; buildSoundArray or
        // setLoweringNoise restores it once sound is seen.
        if (!this.silentModeArmed) {
            subwoof(this.subwooferGain);
        }
        writeFilterFreq(REG.SUBHPF, this.subHpfFreq);
        writeFilterFreq(REG.SUBLPF, this.subLpfFreq);
        setSubLpfFlag(this.subwooferPhase);
        updateEqFlag();
        // Applies the starting mute state, then sets the volume without a ramp as the last step.
        muteAmp(this.silentModeArmed);
        setVolumeNoAnim(DataSound.sVolDst);
    }

    /**
     * Reads a single byte at the register.
     */
    public int readRegister(int register) {
        return readRegisterBytes(register, 1)[0];
    }

    /**
     * Writes the two values to BEEP_LEVEL and BEEP_TYPE; any other array length or null is
     * ignored.
     */
    @Override
    public void applyEq(int... targetFreqs) {
        if (targetFreqs != null && targetFreqs.length == 2) {
            writeRegister(REG.BEEP_LEVEL.value, targetFreqs[0]);
            writeRegister(REG.BEEP_TYPE.value, targetFreqs[1]);
        }
    }

    /**
     * The flag is stored every time, but the register is written now only when the current app
     * source's channel is MUSIC; appId applies it later otherwise.
     */
    public void setIisInput(boolean isOn) {
        this.iisInputEnabled = isOn;
        if (getSourceState(DataMain.sAppId) == 1) {
            writeRegister(REG.IISINPOUT.value, isOn ? 136 : 135);
        }
    }

    public void writeSetup(int param) {
        writeRegister(REG.SETUP.value, param);
    }

    /**
     * Routes a source to the chip: fixes the effective source, decides whether it is music,
     * switches the platform path when sound is lowered, then sets amplifier, IIS input, CHANNEL
     * and the SB level.
     */
    @Override
    @SuppressLint("SuspiciousIndentation")
    public void appId(int source) {
        // A phone call forces source 2, and a non-negative DataMain.sAppIdForce overrides both.
        int source2 = source;
        if (DataBt.sPhoneWork == 1) {
            source2 = 2;
        }
        if (DataMain.sAppIdForce >= 0) {
            source2 = DataMain.sAppIdForce;
        }
        this.lastSource = source2;
        int param = this.intParams.get(source2);
        // Only the low four bits of the stored value select the chip channel.
        int channelIndex = param & 15;
        if (channelIndex < 0) {
            channelIndex = CHANNEL.MUSIC.value;
        }
        boolean isMusicSource = channelIndex == CHANNEL.MUSIC.value;
        CustomerBase controller = DataCustomer.sCustomer;
        boolean isHandledBySystem = false;
        // A customer that forces analog, or an extended chip on source 1, makes the source
        // non-music and marks it as handled, which later keeps it off the IIS path.
        if (controller != null && controller.isForceArmAnalog()) {
            isMusicSource = false;
            isHandledBySystem = true;
        }
        if (!isHandledBySystem && source2 == 1) {
            ModeHandler moduleImpl = DataChip.sChip;
            if (moduleImpl != null && ((Chip) moduleImpl).isExtended()) {
                isMusicSource = false;
                isHandledBySystem = true;
            }
        }
        // Source 2 always stays off the IIS path, handled non-music sources stay off, and music or
        // unhandled sources switch to it.
        if (this.soundLowered) {
            boolean switchToIis;
            if (source2 == 2) {
                isMusicSource = false;
                switchToIis = false;
            } else if (!isMusicSource) {
                switchToIis = !isHandledBySystem;
            } else {
                switchToIis = true;
            }
            // Newer AudioManager builds expose the two IIS switches; when the lookup fails the
            // wired-device call is used instead, with its state argument inverted (0 when
            // switching to IIS).
            if (Reflection.getMethod(AudioManager.class.getName(), "setVoiceSwitch2iis", new Class<?>[]{Boolean.TYPE}) != null) {
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager,
                        "setVoiceSwitch2iis", new Class<?>[]{Boolean.TYPE},
                        switchToIis);
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager,
                        "setAudioSwitch2iis", new Class<?>[]{Boolean.TYPE},
                        switchToIis);
            } else {
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager,
                        "setWiredDeviceConnectionState",
                        new Class<?>[]{int.class, int.class, String.class, String.class},
                        8, switchToIis ? 0 : 1, "", "");
            }
        }
        // Amplifier bit follows the music decision; with IIS input enabled source 17 gets 136 and
        // other music sources 135.
        setAmplifierEnabled(isMusicSource);
        if (this.iisInputEnabled && isMusicSource) {
            writeRegister(REG.IISINPOUT.value, source2 == 17 ? 136 : 135);
        }
        writeRegister(REG.CHANNEL.value, channelIndex);
        // APP_ID_MAP_SB gives the SB slot for the source; negative or out-of-range slots skip the
        // SB write.
        int slot = DataSound.APP_ID_MAP_SB[source2];
        if (slot >= 0 && slot < 48) {
            sb(slot, DataSound.SB_SRC[slot]);
        }
    }

    /**
     * Enabled clears SETUP bit 0x20 (mask 223) and disabled sets it; setSubwooferOn and
     * scheduleDelayedPoll drive it from subwooferOn.
     */
    public void setSurroundFlag(boolean isEnabled) {
        int register = readRegister(REG.SETUP.value);
        writeRegister(REG.SETUP.value, isEnabled ? register & 223 : register | 32);
    }

    /**
     * Enabled clears SUBLPF bit 0x40 (mask 191) and disabled sets it; onEvent and
     * scheduleDelayedPoll drive it from subwooferPhase.
     */
    public void setSubLpfFlag(boolean isEnabled) {
        int regValue = readRegister(REG.SUBLPF.value);
        writeRegister(REG.SUBLPF.value, isEnabled ? regValue & 191 : regValue | 64);
    }

    /**
     * Keeps the high nibble and ORs freq into the low one: a register of 0x40 with freq 11 becomes
     * 0x4B.
     */
    public void writeFilterFreq(REG register, int freq) {
        int regValue = readRegister(register.value);
        writeRegister(register.value, (regValue & 240) | freq);
    }

    /**
     * Reads 32 spectrum bytes as 16 big-endian values, runs the silence mute, and returns 7 scaled
     * bars.
     */
    @Override
    public int[] buildSoundArray() {
        boolean hasSignal = false;
        boolean hasEffect;
        int[] rawBands = new int[16];
        int[] regValues = readRegisterBytes(REG.SPECTRUM.value, 32);
        for (int i = 0; i < 16; i++) {
            rawBands[i] = (((regValues[i * 2] & 255) << 8) | (regValues[(i * 2) + 1] & 255));
            // Once any value reaches 5 the flag stays true; only all 16 below 5 count as silent.
            if (!hasSignal && rawBands[i] < 5) {
                hasSignal = false;
            } else {
                hasSignal = true;
            }
        }
        // Sound counts as present when the spectrum shows a signal or the hasEffect check is true.
        if (!hasSignal && !hasEffect()) {
            hasEffect = false;
        } else {
            hasEffect = true;
        }
        if (this.loweringNoise) {
            if (hasEffect) {
                if (this.silentModeArmed) {
                    this.silentModeArmed = false;
                    field2Ic(null);
                    subwoof(DataSound.sSubWoof);
                }
                this.silenceCounter = 0;
            } else {
                // Silence counting is capped at 7 so it cannot overflow; the mute writes fire only
                // on the read where it becomes 6.
                if (this.silenceCounter < 7) {
                    this.silenceCounter++;
                }
                if (this.silenceCounter == 6) {
                    this.silentModeArmed = true;
                    int channelLevel = this.channelLevelTable[this.channelLevelTable.length - 1];
                    writeRegister(REG.FL.value, channelLevel);
                    writeRegister(REG.FR.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
                    writeRegister(REG.RL.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
                    writeRegister(REG.RR.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
                    writeRegister(REG.SWL.value, this.subwooferLevelTable[0]);
                }
            }
        }
        // Uses the even values 2, 4 up to 14; app source 4 scales to 0..1500 and others to 0..255,
        // so a full 65535 reads as 255.
        int scale = DataMain.sAppId == 4 ? 1500 : 255;
        int[] normalized = new int[7];
        for (int i2 = 0; i2 < 7; i2++) {
            normalized[i2] = (int) (rawBands[(i2 * 2) + 2] * scale / 65535.0f);
        }
        return normalized;
    }

    /**
     * Converts a 0..100 level into a delay and writes it high byte first. Level 25 gives 96 in
     * surround mode 0 and 48 in other modes; nothing is written while effects are off.
     */
    public void setTimeAlignment(int channelId, int offset) {
        if (!this.effectsEnabled) {
            return;
        }
        int scaled;
        if (this.surroundMode == 0) {
            scaled = (offset * 384) / 100;
        } else {
            scaled = (offset * 192) / 100;
        }
        int hi = Utils.byteIndex(scaled, 1);
        int lo = Utils.byteIndex(scaled, 0);
        // Rear ids also write the RL2 or RR2 register, and 1073741824 writes all six; other ids
        // write nothing.
        switch (channelId) {
            case 69632:
                writeRegister(REG.TIME_ALIGNMENT_FL.value, hi, lo);
                break;
            case 73728:
                writeRegister(REG.TIME_ALIGNMENT_FR.value, hi, lo);
                break;
            case 135168:
                writeRegister(REG.TIME_ALIGNMENT_RL.value, hi, lo);
                writeRegister(REG.TIME_ALIGNMENT_RL2.value, hi, lo);
                break;
            case 139264:
                writeRegister(REG.TIME_ALIGNMENT_RR.value, hi, lo);
                writeRegister(REG.TIME_ALIGNMENT_RR2.value, hi, lo);
                break;
            case 1073741824:
                writeRegister(REG.TIME_ALIGNMENT_FL.value, hi, lo);
                writeRegister(REG.TIME_ALIGNMENT_FR.value, hi, lo);
                writeRegister(REG.TIME_ALIGNMENT_RL.value, hi, lo);
                writeRegister(REG.TIME_ALIGNMENT_RR.value, hi, lo);
                writeRegister(REG.TIME_ALIGNMENT_RL2.value, hi, lo);
                writeRegister(REG.TIME_ALIGNMENT_RR2.value, hi, lo);
                break;
        }
    }

    /**
     * The call listener is added on command start, with a flag from loaded, and removed in cmdOut
     * before the superclass tears down.
     */
    @Override
    public void cmdIn() {
        super.cmdIn();
        EventBt.NE_PHONE_WORK.addNotify(this.muteCheckTask, this.loaded ? 1 : 0);
    }

    /**
     * Selects the IIR slot, then writes level minus 10 as a dB gain, so level 10 is 0 dB; nothing
     * is written while effects are off.
     */
    public void setIirLevel(IIR iir, int level) {
        if (!this.effectsEnabled) {
            return;
        }
        selectIirCoef(iir.value);
        writeIirGain(level - 10);
    }

    @Override
    public void cmdOut() {
        EventBt.NE_PHONE_WORK.removeNotify(this.muteCheckTask);
        super.cmdOut();
    }

    /**
     * Only works with the subwoofer on: what 0 sets the low-pass, 256 the high-pass, each written
     * only when its value changes.
     */
    @Override
    public void setSubwooferFreq(int what, int freq) {
        REG register = null;
        if (!this.subwooferOn) {
            return;
        }
        if (what == 0 && this.subLpfFreq != freq) {
            register = REG.SUBLPF;
            this.subLpfFreq = freq;
        } else if (what == 256 && this.subHpfFreq != freq) {
            register = REG.SUBHPF;
            this.subHpfFreq = freq;
        }
        if (register != null) {
            writeFilterFreq(register, freq);
            super.setSubwooferFreq(what, freq);
        }
    }

    /**
     * Converts dB to a 2^27-scaled factor in the first four of 20 coefficient bytes. -2 dB gives
     * about 0.794 × 2^27, roughly 106.6 million; the other 16 values come from Utils.array.
     */
    public void writeIirGain(int subIndex) {
        int gain = (int) (Math.pow(10.0d, subIndex / 20.0d) * 1.34217728E8d);
        int[] seg = Utils.array(20);
        seg[0] = Utils.byteIndex(gain, 3);
        seg[1] = Utils.byteIndex(gain, 2);
        seg[2] = Utils.byteIndex(gain, 1);
        seg[3] = Utils.byteIndex(gain, 0);
        writeRegister(REG.IIRCOEF.value, seg);
    }

    /**
     * Only a change writes the SETUP surround bit and informs the superclass.
     */
    @Override
    public void setSubwooferOn(boolean enable) {
        if (this.subwooferOn != enable) {
            this.subwooferOn = enable;
            setSurroundFlag(enable);
            super.setSubwooferOn(enable);
        }
    }

    /**
     * Sends the two register address bytes followed by the data; a negative return is treated as
     * failure by the init loop.
     */
    public int writeRegister(int regAddress, int... dataBytes) {
        return this.i2cDevice.write(chipAddress, new int[]{Utils.byteIndex(regAddress, 1), Utils.byteIndex(regAddress, 0)}, dataBytes);
    }

    /**
     * Refreshes the flat flag after the superclass changes the mode.
     */
    @Override
    public void eqMode(int mode) {
        super.eqMode(mode);
        updateEqFlag();
    }

    /**
     * 65536 and 131072 expand into their two front or rear filter ids by calling this method
     * again. A single filter is recomputed and passed to the superclass only when its value
     * changes.
     */
    @Override
    public void setHpfFreq(int what, int value) {
        HPF hpf = null;
        switch (what) {
            case 65536:
                setHpfFreq(65552, value);
                setHpfFreq(65568, value);
                break;
            case 65552:
                if (this.hpfValues[0] != value) {
                    hpf = HPF.FA;
                    this.hpfValues[0] = value;
                    break;
                }
                break;
            case 65568:
                if (this.hpfValues[1] != value) {
                    hpf = HPF.FB;
                    this.hpfValues[1] = value;
                    break;
                }
                break;
            case 131072:
                setHpfFreq(131088, value);
                setHpfFreq(131104, value);
                break;
            case 131088:
                if (this.hpfValues[2] != value) {
                    hpf = HPF.RA;
                    this.hpfValues[2] = value;
                    break;
                }
                break;
            case 131104:
                if (this.hpfValues[3] != value) {
                    hpf = HPF.RB;
                    this.hpfValues[3] = value;
                    break;
                }
                break;
        }
        if (hpf != null) {
            applyHpf(value, hpf.value);
            super.setHpfFreq(what, value);
        }
        // Runs on every call, including the nested ones, since the flat state depends on all four
        // HPF values.
        updateEqFlag();
    }

    /**
     * Also controls whether setMixOn reroutes sources.
     */
    @Override
    public boolean isFullFeatured() {
        return this.naviMixEnabled;
    }

    /**
     * Sets the four corner levels from balance and fade (0..16); it does nothing when not loaded
     * or while silenced.
     */
    @Override
    public void field2Ic(int[] intArrs) {
        if (!this.loaded || this.silentModeArmed) {
            return;
        }
        int frontLeft = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
        int frontRight = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
        // During a call with mode sound field on, the customer's call values replace the clamped
        // ones.
        if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] soundField = DataCustomer.sCustomer.balfadeOfCalling();
            frontLeft = soundField[0];
            frontRight = soundField[1];
        }
        // Each corner uses the larger of its two distances. Balance 0 and fade 8 give FL and RL
        // index 8 (160) and FR and RR index 16 (128).
        int fl = Math.max(frontLeft, frontRight);
        int fr = Math.max(16 - frontLeft, frontRight);
        int rl = Math.max(frontLeft, 16 - frontRight);
        int rr = Math.max(16 - frontLeft, 16 - frontRight);
        writeRegister(REG.FL.value, this.channelLevelTable[fl]);
        writeRegister(REG.FR.value, this.channelLevelTable[fr]);
        writeRegister(REG.RL.value, this.channelLevelTable[rl]);
        writeRegister(REG.RR.value, this.channelLevelTable[rr]);
        super.field2Ic(null);
    }

    /**
     * Accepts levels 0 to 20 while effects are on. Topic 16 sets A and 32 sets B, each only on a
     * change.
     */
    @Override
    public void setIirParam(int topic, int level) {
        if (level < 0 || level > 20 || !this.effectsEnabled) {
            return;
        }
        IIR iir = null;
        if (topic == 16 && this.iirLevelA != level) {
            iir = IIR.A;
            this.iirLevelA = level;
        } else if (topic == 32 && this.iirLevelB != level) {
            iir = IIR.B;
            this.iirLevelB = level;
        } else if (topic == 1073741824) {
            if (this.iirLevelA != level) {
                this.iirLevelA = level;
                setIirLevel(IIR.A, level);
            }
            if (this.iirLevelB != level) {
                setIirLevel(IIR.B, level);
                this.iirLevelB = level;
            }
            super.setIirParam(topic, level);
        }
        if (iir != null) {
            setIirLevel(iir, level);
            super.setIirParam(topic, level);
        }
    }

    /**
     * Returns 1 when the source's stored value is MUSIC or negative. It compares the whole value,
     * while appId masks the low four bits.
     */
    @Override
    public int getSourceState(int source) {
        int param = this.intParams.get(source);
        if (param < 0) {
            param = CHANNEL.MUSIC.value;
        }
        return param == CHANNEL.MUSIC.value ? 1 : 0;
    }

    /**
     * Sets one speaker level or all four, rewrites the matching delay, and persists the array only
     * when a stored level changed. Out-of-range levels become 0.
     */
    @Override
    public void setTone(int speaker, int level) {
        boolean changed = false;
        if (!this.effectsEnabled) {
            return;
        }
        if (level > 100 || level < 0) {
            level = 0;
        }
        switch (speaker) {
            case 69632:
                changed = level != this.surroundLevels[0];
                this.surroundLevels[0] = level;
                break;
            case 73728:
                changed = level != this.surroundLevels[1];
                this.surroundLevels[1] = level;
                break;
            case 135168:
                changed = level != this.surroundLevels[2];
                this.surroundLevels[2] = level;
                break;
            case 139264:
                changed = level != this.surroundLevels[3];
                this.surroundLevels[3] = level;
                break;
            // The all-speakers id calls this method for each speaker, which stores and persists
            // each level, then writes all six delays once through setTimeAlignment below.
            case 1073741824:
                if (level != this.surroundLevels[0] || level != this.surroundLevels[1] || level != this.surroundLevels[2] || level != this.surroundLevels[3]) {
                    changed = true;
                }

                setTone(69632, level);
                setTone(73728, level);
                setTone(135168, level);
                setTone(139264, level);
                break;
        }
        // Runs even when the level is unchanged, so calling setTone always rewrites the delay.
        setTimeAlignment(speaker, level);
        if (changed) {
            Log.e("c32107", "   <<<>>>> flush data start  surroundLevel :  " + Arrays.toString(this.surroundLevels));
            persistArray(STORE.SURRLEVEL, this.surroundLevels);
            super.setTone(speaker, level);
        }
    }

    /**
     * Sets loudness and rewrites the five boost registers. SETUP bit 0x08 is cleared when loudness
     * is on (mask 247) and set when it is off.
     */
    @Override
    public void loud(int loudnessIndex) {
        int setupVal = readRegister(REG.SETUP.value);
        boolean newOn = loudnessIndex == 1;
        // The state is stored before writing; stateChanged is used only to time the pause when
        // switching off.
        boolean stateChanged = newOn != this.loudnessOn;
        this.loudnessOn = newOn;
        super.loud(loudnessIndex);
        // App source 17 adds 30 to the boost subtracted from 128, in both branches.
        int modelOffset = DataMain.sAppId == 17 ? 30 : 0;
        // Switching on writes SETUP first. At volume 1 with flagEnabled, boost is 11 + 26 = 37:
        // each register gets 91, and register 1794 gets (37 − 11) / 2 = 13 OR 144, which is 157.
        if (this.loudnessOn) {
            writeSetup(newOn ? setupVal & 247 : setupVal | 8);
            int loudnessBoost = volumeBoostBase + (AudioDevice.flagEnabled ? volumeBoostTable[this.mainVolume] : 12) + modelOffset;
            writeRegister(REG.VOL_FL_BOOST.value, 128 - loudnessBoost);
            writeRegister(REG.VOL_FR_BOOST.value, 128 - loudnessBoost);
            writeRegister(REG.VOL_RL_BOOST.value, 128 - loudnessBoost);
            writeRegister(REG.VOL_RR_BOOST.value, 128 - loudnessBoost);
            writeRegister(REG.VOL_SL_BOOST.value, 128 - loudnessBoost);
            writeRegister(1794, ((loudnessBoost - volumeBoostBase) / 2) | 144);
            return;
        }
        // Switching off writes the base boost (128 − 11 = 117 without the offset) before SETUP,
        // waiting 200 ms between them only on an actual change.
        writeRegister(REG.VOL_FL_BOOST.value, 128 - (volumeBoostBase + modelOffset));
        writeRegister(REG.VOL_FR_BOOST.value, 128 - (volumeBoostBase + modelOffset));
        writeRegister(REG.VOL_RL_BOOST.value, 128 - (volumeBoostBase + modelOffset));
        writeRegister(REG.VOL_RR_BOOST.value, 128 - (volumeBoostBase + modelOffset));
        writeRegister(REG.VOL_SL_BOOST.value, 128 - (volumeBoostBase + modelOffset));
        if (stateChanged) {
            Utils.sleep(200L);
        }
        writeSetup(newOn ? setupVal & 247 : setupVal | 8);
    }

    /**
     * DSP1 bit 0x08 is written every call while effects are on, but the field and superclass
     * change only when the mode differs.
     */
    @Override
    public void setSurrMode(int mode) {
        if (!this.effectsEnabled) {
            return;
        }
        int dspValue = readRegister(REG.DSP1.value);
        writeRegister(REG.DSP1.value, mode != 0 ? dspValue | 8 : dspValue & 247);
        if (this.surroundMode == mode) {
            return;
        }
        this.surroundMode = mode;
        super.setSurrMode(mode);
    }

    /**
     * Only the slot mapped to the current app source is written; others are ignored. The level is
     * clamped to 0..20.
     */
    @Override
    public void sb(int subIndex, int levelIndex) {
        if (subIndex >= 0 && subIndex < 48) {
            int source = DataMain.sAppId;
            if (source >= 0 && source < 20 && DataSound.APP_ID_MAP_SB[source] == subIndex) {
                int levelIndex2 = ToolkitMath.clamp(levelIndex, 0, 20);
                if (source == 1) {
                    // Source 1 is scaled by 1.5 and truncated, so 15 becomes 22. Sources 2 and 3
                    // get 8 added when a system property equals "7".
                    levelIndex2 *= 1.5;
                } else if ((source == 2 || source == 3) && Utils.getPropForString("sys.fyt.bluetooth_type", "0").equals("7")) {
                    levelIndex2 += 8;
                }
                writeRegister(REG.SB.value, levelIndex2);
            }
        }
    }

    /**
     * Registers are written on every call: IIR_DIRCOEF_SET bit 0x80, and DSP3 bit 0x20 set or,
     * with mask 0xCF, bits 0x20 and 0x10 cleared.
     */
    @Override
    public void setSurrOn(boolean enabled) {
        int iirReg = readRegister(REG.IIR_DIRCOEF_SET.value);
        writeRegister(REG.IIR_DIRCOEF_SET.value, enabled ? iirReg | 128 : iirReg & 127);
        int dspReg = readRegister(REG.DSP3.value);
        writeRegister(REG.DSP3.value, enabled ? dspReg | 32 : dspReg & 0xcf);
        // effectsEnabled is updated before setTimeAlignmentAll, because setTimeAlignment does
        // nothing while effects are off.
        if (this.effectsEnabled == enabled) {
            return;
        }
        this.effectsEnabled = enabled;
        setTimeAlignmentAll(enabled);
        super.setSurrOn(enabled);
    }

    /**
     * Restores cached fields from storage, using the constructor values as defaults.
     */
    @Override
    public void loadSettings() {
        super.loadSettings();
        this.eqType = getPersistInt(STORE.TYPE, EQType.BIT_16.value) == EQType.BIT_16.value ? EQType.BIT_16 : EQType.BIT_32;
        this.eqBandCount = this.eqType == EQType.BIT_16 ? 16 : 32;
        // eqTable is reallocated empty here; scheduleDelayedPoll fills it through onModeChanged.
        this.eqTable = new int[this.eqBandCount * this.eqParamNum];

        this.p2bFrontParams[0] = getPersistInt(STORE.P2BFFREQ, 0);
        this.p2bFrontParams[1] = getPersistInt(STORE.P2BFGAIN, 0);
        this.p2bRearParams[0] = getPersistInt(STORE.P2BRFREQ, 0);
        this.p2bRearParams[1] = getPersistInt(STORE.P2BRGAIN, 0);

        this.effectsEnabled = getPersistInt(STORE.SURRON, 1) == 1;
        this.mixOn = getPersistInt(STORE.MIXON, 0) == 1;
        this.p2bEnabled = getPersistInt(STORE.P2BASSON, 1) == 1;
        this.surroundMode = getPersistInt(STORE.SURRMOED, this.surroundMode);
        this.surroundLevels = getPersistArray(STORE.SURRLEVEL, this.surroundLevels);
        this.hpfValues[0] = getPersistInt(STORE.HPFFA, defaultHpfFreq);
        this.hpfValues[1] = getPersistInt(STORE.HPFFB, defaultHpfFreq);
        this.hpfValues[2] = getPersistInt(STORE.HPFRA, defaultHpfFreq);
        this.hpfValues[3] = getPersistInt(STORE.HPFRB, defaultHpfFreq);
        this.iirLevelA = getPersistInt(STORE.IIRA, this.iirLevelA);
        this.iirLevelB = getPersistInt(STORE.IIRB, this.iirLevelB);
        this.subLpfFreq = getPersistInt(STORE.SBWLFREQ, this.subLpfFreq);
        this.subHpfFreq = getPersistInt(STORE.SBWHFREQ, this.subHpfFreq);
        this.subwooferPhase = getPersistInt(STORE.SUBWOOF_PHASE, this.subwooferPhase ? 1 : 0) == 1;
    }

    /**
     * Builds the band array for a custom mode: a stored array of the exact size is copied,
     * anything else falls back to the padded defaults. The result is registered with putCustomEq.
     */
    @Override
    public void applyModeEq(int mode) {
        int count;
        if (this.eqType == EQType.BIT_16) {
            count = 16;
        } else {
            count = 32;
        }
        this.eqBandCount = count;
        int[] eqVar = new int[count * this.eqParamNum];
        int[] stored = this.settingStore.getIntArray(toEqStore(mode).ordinal());
        // A stored array from the other EQ type has the wrong length, so switching type reloads
        // defaults instead of misreading it.
        if (stored == null || stored.length != eqVar.length) {
            int[] defaults = this.defaultBandParams;
            int size = defaults.length;
            Log.e("c32107", "   loadCustomData  size :  " + size + "    band  *  eqParamNum  = " + (this.eqBandCount * this.eqParamNum) + " customMode: " + mode);
            if (size == this.eqBandCount * this.eqParamNum) {
                System.arraycopy(defaults, 0, eqVar, 0, size);
            } else if (size < this.eqBandCount * this.eqParamNum) {
                System.arraycopy(defaults, 0, eqVar, 0, size);
                System.arraycopy(defaults, 0, eqVar, size, (this.eqBandCount * this.eqParamNum) - size);
            }
        } else {
            eqVar = Arrays.copyOf(stored, stored.length);
        }
        putCustomEq(mode, eqVar);
    }

    /**
     * With the subwoofer off nothing is written. The level comes from DataSound.sSubWoof clamped
     * to 0..10, not from the argument.
     */
    @Override
    public void subwoof(int mixInput) {
        if (!this.subwooferOn) {
            return;
        }
        int level = adjustSubIndex(ToolkitMath.clamp(DataSound.sSubWoof, 0, 10));
        // When lastMixState is set, SWL gets entry 0 (128); otherwise the level after sync
        // adjustment.
        int levelIndex = this.lastMixState ? 0 : level;
        writeRegister(REG.SWL.value, this.subwooferLevelTable[levelIndex]);
        // Only the unsynced level is passed to the superclass.
        if (!this.subwooferSync) {
            super.subwoof(level);
        }
    }

    /**
     * A nonzero level turns mixing on. The level is clamped to 0..36.
     */
    @Override
    public void setMixVolume(int mixInput) {
        setMixOn(mixInput != 0);
        this.mixVolume = Math.max(0, Math.min(mixInput, this.mixVolumeTable.length - 1));
        // Level 0 writes 0. Other levels subtract getVolumeDelta and clamp to 64..240; level 1
        // with a delta of 0 writes 159.
        int tempVolume = this.mixVolume == 0 ? this.mixVolumeTable[this.mixVolume] : Math.max(getLastTableValue(), Math.min(this.mixVolumeTable[this.mixVolume] - getVolumeDelta(), getFirstTableValue()));
        writeRegister(REG.MIXVOL.value, tempVolume);
    }

    @Override
    public int getDeviceVolume() {
        return super.getDeviceVolume();
    }

    /**
     * Muting writes the table mute values to all outputs. Unmuting restores balance, fade and
     * subwoofer unless silence muting holds them; nothing is written when not loaded.
     */
    @Override
    public void muteAmp(boolean muted) {
        super.muteAmp(muted);
        if (!this.loaded) {
            return;
        }
        if (muted) {
            writeRegister(REG.FL.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
            writeRegister(REG.FR.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
            writeRegister(REG.RL.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
            writeRegister(REG.RR.value, this.channelLevelTable[this.channelLevelTable.length - 1]);
            writeRegister(REG.SWL.value, this.subwooferLevelTable[0]);
        } else if (!this.silentModeArmed) {
            field2Ic(null);
            subwoof(DataSound.sSubWoof);
        }
    }

    /**
     * Loads the mode's preset and, when it differs from eqTable, copies it in and sends its
     * frequencies, gain indexes and q codes to HandlerSound. The bands are written to the chip
     * either way.
     */
    @Override
    public void onModeChanged(int modeId) {
        int[] currentMode = getPresetParams(modeId);
        if (isPresetChanged(this.eqTable, modeId)) {
            System.arraycopy(currentMode, 0, this.eqTable, 0, currentMode.length);
            int[] levels = new int[this.eqBandCount];
            int[] gains = new int[this.eqBandCount];
            int[] qs = new int[this.eqBandCount];
            for (int i = 0; i < this.eqBandCount; i++) {
                // gains[] receives each band's frequency and levels[] its gain index.
                gains[i] = currentMode[this.eqParamNum * i];
                levels[i] = currentMode[(this.eqParamNum * i) + 1];
                qs[i] = currentMode[(this.eqParamNum * i) + 2];
            }
            HandlerSound.eqSrc(levels, gains, qs, this.eqBandCount, this);
        }
        applyAllBands(currentMode);
    }

    /**
     * Turns a stored q code into a filter q: code 14 gives 2.0 and code 0 gives 0.6.
     */
    public double computeOffset(int value) {
        return (value + 6.0d) / 10.0d;
    }

    /**
     * These two return the lower (64) and upper (240) bounds that setMixVolume clamps to.
     */
    @Override
    public int getLastTableValue() {
        return 64;
    }

    @Override
    public int getFirstTableValue() {
        return 240;
    }
}
