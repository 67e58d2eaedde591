/*
 * Drives a DSP audio chip over I2C, turning the sound settings kept by AudioDevice into 24-bit
 * words written to chip addresses. Those settings are volume, EQ, balance and fade, bass shelves,
 * crossover filters, stereo widening and the subwoofer. Setters update local state arrays, convert
 * values through nested encoders that share one FixedPointEncoder, and send the result through
 * writeRegisters or writeRegister. scheduleDelayedPoll must run before anything else: it loads
 * three register tables, waits for the chip to report ready, uploads the tables through
 * initHardware and then replays the stored settings. buildSoundArray reads nine level meters and,
 * while loweringNoise is set, mutes the outputs after six silent reads and restores them when
 * signal returns.
 */
package module.sound;

import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import app.App;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import module.bt.DataBt;

import chip.HandlerChip;
import chip.DataChip;
import app.control2.ModeHandler;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import module.main.DataMain;
import module.main.ModuleMain;

import module.sound.DataSound;
import module.sound.HandlerSound;

import util.I2c;
import util.ToolkitMath;
import util.SharedPreferencesUtils;
import util.Reflection;
import util.Utils;

/**
 * Keeps its own copies of speaker gains, surround levels, bass, crossover and stereo parameters,
 * which loadSettings restores and scheduleDelayedPoll pushes to the chip. Most setters update the
 * copy, write the chip, and call the superclass only when the value actually changed, so repeated
 * calls still refresh the hardware without repeating the superclass work.
 */
public class C7604 extends AudioDevice {
   // Bass shelf gain per volume step, used by the loudness curve
   public static double[] loudnessBassGains = {0.0, 10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 9.5, 9.0, 8.5, 8.0, 7.5, 7.0, 6.5, 6.0, 5.5,
         5.0, 4.5, 4.0, 3.5, 3.0, 2.5, 2.0, 1.5, 1.0, 0.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
   // Treble shelf gain per volume step, used by the loudness curve
   public static double[] loudnessTrebleGains = {0.0, 7.0, 7.0, 7.0, 7.0, 7.0, 7.0, 6.8, 6.5, 6.2, 5.9, 5.6, 5.2, 4.8, 4.4, 4.0, 3.6,
         3.2, 2.8, 2.4, 2.0, 1.6, 1.2, 0.8, 0.5, 0.3, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
   /**
    * Static, so all instances share it; every read, write and table upload in this class passes it
    * to the I2c helper.
    */
   public static int i2cAddress = 28;
   public static double[] customGains = null;
   public final boolean debug;
   public final String tag;
   /**
    * Chip memory addresses. The methods below pass the same numbers as literals rather than
    * reading these fields, so editing a value here does not move any write.
    */
   public final int cramAddr0;
   public final int cramAddr1;
   public final int cramAddr3;
   public final int addrInputSelect;
   public final int addrInputGain;
   public final int cramAddr8;
   public final int cramAddr10;
   public final int addrVoiceSwitch;
   public final int addrMainVolume;
   public final int cramAddr15;
   public final int cramAddr17;
   public final int addrLoudnessBass;
   public final int addrLoudnessTreble;
   public final int addrLoudnessSwitch;
   public final int addrStereoInputGain;
   public final int addrStereoTotalGain;
   public final int addrStereoLowPass;
   public final int addrStereoLowGain;
   public final int addrStereoHighPass;
   public final int addrStereoMixInverse;
   public final int addrStereoMix;
   public final int addrStereoHighGain;
   public final int addrStereoSwitch;
   public final int addrVolumeTrim;
   public final int cramAddr64;
   public final int cramAddr66;
   /**
    * The first 20 EQ band addresses are 10 apart because bands 0..19 are written in format 1. That
    * format takes ten words per biquad: an integer and a fraction word for each of five
    * coefficients.
    */
   public final int addrEqBand0;
   public final int addrEqBand1;
   public final int addrEqBand2;
   public final int addrEqBand3;
   public final int addrEqBand4;
   public final int addrEqBand5;
   public final int addrEqBand6;
   public final int addrEqBand7;
   public final int addrEqBand8;
   public final int addrEqBand9;
   public final int addrEqBand10;
   public final int addrEqBand11;
   public final int addrEqBand12;
   public final int addrEqBand13;
   public final int addrEqBand14;
   public final int addrEqBand15;
   public final int addrEqBand16;
   public final int addrEqBand17;
   public final int addrEqBand18;
   public final int addrEqBand19;
   public final int addrEqBand20;
   public final int addrEqBand21;
   /**
    * From band 20 on, the addresses step by 5, because bands 20..35 use format 0 with five single
    * words per biquad. eqBandAddresses repeats this list so it can be indexed by band.
    */
   public final int addrEqBand22;
   public final int addrEqBand23;
   public final int addrEqBand24;
   public final int addrEqBand25;
   public final int addrEqBand26;
   public final int addrEqBand27;
   public final int addrEqBand28;
   public final int addrEqBand29;
   public final int addrEqBand30;
   public final int addrEqBand31;
   public final int addrEqBand32;
   public final int addrEqBand33;
   public final int addrEqBand34;
   public final int addrEqBand35;
   public final int cramAddr349;
   public final int addrSurroundLevel0;
   public final int cramAddr351;
   public final int addrSurroundLevel1;
   /**
    * The front bass low shelf takes ten words at 353..362, and its on/off word sits right after it
    * at 363. The low pass (364, switch 374) and high pass (375, switch 385) use the same
    * filter-then-switch layout, as do the rear blocks at 400..432.
    */
   public final int addrFrontBassFilter;
   public final int addrFrontBassSwitch;
   public final int addrFrontLowPass;
   public final int addrFrontLowPassSwitch;
   public final int addrFrontHighPass;
   public final int addrFrontHighPassSwitch;
   public final int addrMixVolume;
   public final int cramAddr387;
   public final int cramAddr389;
   /**
    * 392 and 394 carry the output gains that muteAmp and buildSoundArray set either to the mute
    * code 0 or to the 0 dB code. 393 and 395 are the matching pair that setVolumeCurve writes.
    */
   public final int addrMuteGainA;
   public final int addrMixMuteGainA;
   public final int addrMuteGainB;
   public final int addrMixMuteGainB;
   public final int cramAddr396;
   public final int addrSurroundLevel2;
   public final int cramAddr398;
   public final int addrSurroundLevel3;
   public final int addrRearBassFilter;
   public final int addrRearBassSwitch;
   public final int addrRearLowPass;
   public final int addrRearLowPassSwitch;
   public final int addrRearHighPass;
   public final int addrRearHighPassSwitch;
   public final int addrSubFilterA;
   public final int addrSubFilterB;
   public final int addrSubwooferFilter;
   public final int cramAddr463;
   public final int cramAddr468;
   public final int cramAddr473;
   public final int cramAddr478;
   public final int cramAddr483;
   public final int cramAddr488;
   public final int cramAddr493;
   public final int cramAddr498;
   public final int cramAddr503;
   /**
    * Nine consecutive meter addresses. readBandLevel selects one by writing (band + 508) << 8 to
    * addrLevelSelect before it reads the level back.
    */
   public final int addrLevelMeter0;
   public final int addrLevelMeter1;
   public final int addrLevelMeter2;
   public final int addrLevelMeter3;
   public final int addrLevelMeter4;
   public final int addrLevelMeter5;
   public final int addrLevelMeter6;
   public final int addrLevelMeter7;
   public final int addrLevelMeter8;
   public final int addrLevelSelect;
   /**
    * Matches the 48000.0 divisor that both coefficient classes use when they turn a frequency into
    * omega.
    */
   public final int sampleRate;
   /**
    * Format codes for computeCoefficients: 0 gives five 24-bit words, and 1 gives ten words as
    * integer/fraction pairs.
    */
   public final int coefSingleWord;
   public final int coefDoubleWord;
   /**
    * Filter type codes accepted by BiquadCoefficients.computeCoefficients; any other type produces
    * all-zero coefficients.
    */
   public final int filterHighPass;
   public final int filterLowPass;
   public final int filterPeaking;
   public final int filterHighShelf;
   public final int filterLowShelf;
   /**
    * At -145 dB or below, every gain encoder uses a linear amplitude of 0. DecibelToCodec and
    * GainConverter also cap their input at +12 dB.
    */
   public final double gainFloorDb;
   public final double maxGainDb;
   public final double muteGainDb;
   public final int stateOff;
   public final int stateOn;
   /**
    * Counts consecutive silent meter reads in buildSoundArray, capped at 7, and muting fires only
    * when the count reaches exactly 6. Because it starts at 6, the first silent read moves it to
    * 7. A mute therefore first needs a read with signal, which resets the count to 0, followed by
    * six silent reads.
    */
   public int silenceCount;
   /**
    * Loaded lazily in scheduleDelayedPoll from raw resources. regTable holds (register, value)
    * pairs for sendRegTableC, while paramTable and cramTable are each sent as one block.
    */
   public int[] regTable;
   public int[] paramTable;
   public int[] cramTable;
   public int[] eqFrequencies;
   public final int volumeTableTop;
   public final int volumeTableUnit;
   /**
    * The constructor hands this 37-entry table to applyVolumeTable. Index 0 holds -1450, and
    * applyVolume divides the value it looks up by 10 before using it as decibels.
    */
   public int[] volumeTable;
   /**
    * setMixVolume clamps its index to 0..36 for this 37-entry table, so a request of 40 uses index
    * 36.
    */
   public int[] mixVolumeTable;
   public int[] eqBandAddresses;
   /**
    * Register values for outputs 0..5, indexed by speakerGains. The default gain of 8 gives 24,
    * gains 9..15 rise by 6 each (30..66), and index 16 (255) is also the value written when
    * muting.
    */
   public int[] speakerLevels;
   /**
    * Indexed by the argument of subwoof, 0..10. Index 0 holds 255, which subwoof also writes
    * whenever lastMixState is set.
    */
   public int[] subwooferLevels;
   /**
    * Holds 21 steps from -10 to +10 dB, so a stored gain index of 10 means 0 dB; applyBandFilter
    * caps the index at 20.
    */
   public int[] eqGainSteps;
   /**
    * Per-band offsets that setBandGain adds only in altEq mode; only bands 23..27 are non-zero.
    */
   public double[] boostOffsets;
   /**
    * setP2bFreq indexes this after clamping to 0..7. Index 0 (20 Hz) is also the case that
    * switches the bass filter off.
    */
   public final int[] bassFrequencies;
   /**
    * Holds 11 entries, indexed by applyVolumeCurve after it clamps the level to 0..10.
    */
   public double[] inputGainCurve;
   /**
    * stereoFrequencies and stereoGains both hold 21 entries. setStereoParam clamps every parameter
    * to 0..20 using the length of stereoGains, and stereoParams[4] indexes stereoFrequencies.
    */
   public int[] stereoFrequencies;
   public int[] stereoGains;
   public double gainScale;
   /**
    * Each preset holds 36 triplets of (frequency, gain index into eqGainSteps, q times 10), 108
    * values in all. The constructor registers one per mode through putCustomEq. Presets 0 and 1
    * are flat: gain index 10 is 0 dB and 40 means q 4.0.
    */
   public int[] eqPreset0;
   public final int[] eqPreset1;
   public final int[] eqPreset2;
   public final int[] eqPreset3;
   public final int[] eqPreset4;
   public final int[] eqPreset5;
   public final int[] eqPreset6;
   public final int[] eqPreset7;
   public final int[] eqPreset8;
   /**
    * Alternative presets, chosen when the sys.lsec.eqby property is true. They differ from the
    * main set at a few centre frequencies: 44, 54, 66, 81, 1260 and 1540 Hz.
    */
   public int[] altEqPreset0;
   public final int[] altEqPreset1;
   public final int[] altEqPreset2;
   public final int[] altEqPreset3;
   public final int[] altEqPreset4;
   public final int[] altEqPreset5;
   public final int[] altEqPreset6;
   public final int[] altEqPreset7;
   public final int[] altEqPreset8;
   /**
    * Assigned last in the constructor from its argument; all chip reads and writes go through it.
    */
   public I2c i2c;
   /**
    * subwooferQ is stored as q times 10, so 40 means 4.0, and subwooferFreq is in Hz; loadSettings
    * restores both.
    */
   public int subwooferQ;
   public int subwooferFreq;
   public AudioManager audioManager;
   /**
    * While false, field2Ic does nothing. setDspFlag flips it, and cancelTask case 2 raises it only
    * for the length of one call.
    */
   public boolean balanceFollow;
   public boolean surroundOn;
   /**
    * Six stored gains, 0..16, for outputs 0..5, each one an index into speakerLevels.
    * setSpeakerGain persists the whole array whenever one entry changes.
    */
   public int[] speakerGains;
   /**
    * Three values that loadSettings restores from the store and command 62 reports.
    */
   public int[] noiseGate;
   /**
    * Four stored frequencies: [0] front high pass (375), [1] front low pass in hundreds of Hz
    * (364), [2] rear high pass (422), [3] rear low pass in hundreds of Hz (411).
    */
   public int[] hpfFreqs;
   public int iirLevel;
   /**
    * Levels 0..100 for outputs 0..3, written through setSpeakerCoef.
    */
   public int[] surroundLevels;
   /**
    * frontBass and rearBass each hold {frequency index into bassFrequencies, gain 0..12}.
    */
   public int[] frontBass;
   public int[] rearBass;
   public boolean stereoEnabled;
   /**
    * Layout is {total gain index, low gain index, high gain index, mix times 10, cutoff index};
    * the first three index stereoGains.
    */
   public int[] stereoParams;
   /**
    * buildSoundArray sets this after six silent reads, and scheduleDelayedPoll copies it from
    * loweringNoise. While it is true, field2Ic and the unmute branch of muteAmp leave the outputs
    * alone.
    */
   public boolean autoMuted;
   /**
    * Read from the sys.lsec.eqby property in the constructor. It selects the alternative presets
    * and turns on the 1.5x gain scaling in setBandGain.
    */
   public boolean altEq;
   /**
    * Each run reads meters 0..8 in order into the runnable's own levels array, with one
    * readBandLevel call per meter.
    */
   public Runnable levelReader;
   public Handler handler;
   /**
    * Once posted, it reposts itself on handler every 5000 ms and does nothing else.
    */
   public Runnable pollRunnable;
   /**
    * A single encoder that all nested coefficient and gain classes reach through C7604.this.
    */
   public FixedPointEncoder encoder;

   /**
    * Fills the constant tables and registers the nine EQ presets, taking the main or alternative
    * set according to the sys.lsec.eqby property. It then hands volumeTable to applyVolumeTable
    * and fetches the AudioManager. i2c is assigned last, and hardware setup waits for
    * scheduleDelayedPoll.
    */
   public C7604(I2c i2cDevice) {
      super(36, 3);
      debug = false;
      tag = "C7604";
      cramAddr0 = 0;
      cramAddr1 = 1;
      cramAddr3 = 3;
      addrInputSelect = 6;
      addrInputGain = 7;
      cramAddr8 = 8;
      cramAddr10 = 10;
      addrVoiceSwitch = 13;
      addrMainVolume = 14;
      cramAddr15 = 15;
      cramAddr17 = 17;
      addrLoudnessBass = 20;
      addrLoudnessTreble = 30;
      addrLoudnessSwitch = 35;
      addrStereoInputGain = 36;
      addrStereoTotalGain = 37;
      addrStereoLowPass = 38;
      addrStereoLowGain = 48;
      addrStereoHighPass = 49;
      addrStereoMixInverse = 59;
      addrStereoMix = 60;
      addrStereoHighGain = 61;
      addrStereoSwitch = 62;
      addrVolumeTrim = 63;
      cramAddr64 = 64;
      cramAddr66 = 66;
      addrEqBand0 = 69;
      addrEqBand1 = 79;
      addrEqBand2 = 89;
      addrEqBand3 = 99;
      addrEqBand4 = 109;
      addrEqBand5 = 119;
      addrEqBand6 = 129;
      addrEqBand7 = 139;
      addrEqBand8 = 149;
      addrEqBand9 = 159;
      addrEqBand10 = 169;
      addrEqBand11 = 179;
      addrEqBand12 = 189;
      addrEqBand13 = 199;
      addrEqBand14 = 209;
      addrEqBand15 = 219;
      addrEqBand16 = 229;
      addrEqBand17 = 239;
      addrEqBand18 = 249;
      addrEqBand19 = 259;
      addrEqBand20 = 269;
      addrEqBand21 = 274;
      addrEqBand22 = 279;
      addrEqBand23 = 284;
      addrEqBand24 = 289;
      addrEqBand25 = 294;
      addrEqBand26 = 299;
      addrEqBand27 = 304;
      addrEqBand28 = 309;
      addrEqBand29 = 314;
      addrEqBand30 = 319;
      addrEqBand31 = 324;
      addrEqBand32 = 329;
      addrEqBand33 = 334;
      addrEqBand34 = 339;
      addrEqBand35 = 344;
      cramAddr349 = 349;
      addrSurroundLevel0 = 350;
      cramAddr351 = 351;
      addrSurroundLevel1 = 352;
      addrFrontBassFilter = 353;
      addrFrontBassSwitch = 363;
      addrFrontLowPass = 364;
      addrFrontLowPassSwitch = 374;
      addrFrontHighPass = 375;
      addrFrontHighPassSwitch = 385;
      addrMixVolume = 386;
      cramAddr387 = 387;
      cramAddr389 = 389;
      addrMuteGainA = 392;
      addrMixMuteGainA = 393;
      addrMuteGainB = 394;
      addrMixMuteGainB = 395;
      cramAddr396 = 396;
      addrSurroundLevel2 = 397;
      cramAddr398 = 398;
      addrSurroundLevel3 = 399;
      addrRearBassFilter = 400;
      addrRearBassSwitch = 410;
      addrRearLowPass = 411;
      addrRearLowPassSwitch = 421;
      addrRearHighPass = 422;
      addrRearHighPassSwitch = 432;
      addrSubFilterA = 433;
      addrSubFilterB = 443;
      addrSubwooferFilter = 453;
      cramAddr463 = 463;
      cramAddr468 = 468;
      cramAddr473 = 473;
      cramAddr478 = 478;
      cramAddr483 = 483;
      cramAddr488 = 488;
      cramAddr493 = 493;
      cramAddr498 = 498;
      cramAddr503 = 503;
      addrLevelMeter0 = 508;
      addrLevelMeter1 = 509;
      addrLevelMeter2 = 510;
      addrLevelMeter3 = 511;
      addrLevelMeter4 = 512;
      addrLevelMeter5 = 513;
      addrLevelMeter6 = 514;
      addrLevelMeter7 = 515;
      addrLevelMeter8 = 516;
      addrLevelSelect = 517;
      sampleRate = 48000;
      coefSingleWord = 0;
      coefDoubleWord = 1;
      filterHighPass = 0;
      filterLowPass = 1;
      filterPeaking = 2;
      filterHighShelf = 3;
      filterLowShelf = 4;
      gainFloorDb = -144.0;
      maxGainDb = 12.0;
      muteGainDb = -145.0;
      stateOff = 0;
      stateOn = 1;
      silenceCount = 6;
      regTable = null;
      paramTable = null;
      cramTable = null;
      // 36 centre frequencies, the same as the first value of each triplet in the main presets.
      eqFrequencies = new int[]{20, 24, 29, 36, 45, 53, 65, 80, 100, 120, 140, 170, 210, 260, 320, 390, 470, 570, 700, 850, 1000,
            1300, 1600, 1900, 2300, 2800, 3400, 4100, 5000, 6100, 7500, 9000, 11000, 14000, 17000, 20000};
      volumeTableTop = 120;
      volumeTableUnit = 100;
      volumeTable = new int[]{-1450, -600, -520, -460, -410, -370, -330, -300, -280, -270, -260, -250, -240, -230, -220, -210,
            -200, -190, -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30,
            -20, -10, 0};
      mixVolumeTable = new int[]{-1450, -510, -450, -400, -360, -330, -300, -280, -260, -250, -240, -230, -220, -210, -200, -190,
            -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -20, -10, 0,
            10, 20};
      eqBandAddresses = new int[]{69, 79, 89, 99, 109, 119, 129, 139, 149, 159, 169, 179, 189, 199, 209, 219, 229, 239, 249, 259,
            269, 274, 279, 284, 289, 294, 299, 304, 309, 314, 319, 324, 329, 334, 339, 344};
      speakerLevels = new int[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 30, 36, 42, 48, 54, 60, 66, 255};
      subwooferLevels = new int[]{255, 66, 60, 54, 48, 44, 40, 36, 32, 28, 24};
      eqGainSteps = new int[]{-10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
      boostOffsets = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0, 0.0, 0.7, 0.7, 0.62, 0.62, 0.58, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      bassFrequencies = new int[]{20, 68, 86, 108, 134, 172, 214, 260};
      inputGainCurve = new double[]{0.0, 2.0, 3.5, 5.0, 6.0, 7.0, 8.0, 8.5, 9.0, 9.5, 10.0};
      stereoFrequencies = new int[]{100, 150, 200, 250, 300, 360, 420, 500, 600, 720, 850, 1000, 1200, 1400, 1600, 1800, 2100, 2500,
            3000, 3500, 4000};
      stereoGains = new int[]{-145, -80, -48, -32, -25, -21, -18, -16, -14, -12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0};
      gainScale = 1.0;
      eqPreset0 = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 10, 40, 80, 10, 40,
            100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40,
            470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10,
            40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
      int[] preset1 = eqPreset1 = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 10, 40,
            80, 10, 40, 100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40,
            390, 10, 40, 470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10,
            40, 1900, 10, 40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40,
            7500, 10, 40, 9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
      int[] preset2 = eqPreset2 = new int[]{20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 16, 40, 53, 16, 40, 65, 16, 40,
            80, 15, 40, 100, 14, 40, 120, 13, 40, 140, 12, 40, 170, 12, 40, 210, 11, 40, 260, 9, 40, 320, 8, 40,
            390, 7, 40, 470, 6, 40, 570, 6, 40, 700, 6, 40, 850, 6, 40, 1000, 6, 40, 1300, 7, 40, 1600, 7, 40, 1900,
            8, 40, 2300, 9, 40, 2800, 11, 40, 3400, 12, 40, 4100, 13, 40, 5000, 14, 40, 6100, 15, 40, 7500, 16, 40,
            9000, 16, 40, 11000, 16, 40, 14000, 16, 40, 17000, 16, 40, 20000, 16, 40};
      int[] preset3 = eqPreset3 = new int[]{20, 4, 40, 24, 4, 40, 29, 4, 40, 36, 4, 40, 45, 4, 40, 53, 4, 40, 65, 4, 40, 80, 4,
            40, 100, 5, 40, 120, 7, 40, 140, 8, 40, 170, 9, 40, 210, 10, 40, 260, 11, 40, 320, 12, 40, 390, 13, 40,
            470, 14, 40, 570, 13, 40, 700, 13, 40, 850, 12, 40, 1000, 12, 40, 1300, 12, 40, 1600, 12, 40, 1900, 12,
            40, 2300, 13, 40, 2800, 13, 40, 3400, 14, 40, 4100, 12, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
      int[] preset4 = eqPreset4 = new int[]{20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 16, 40, 53, 16, 40, 65, 16, 40,
            80, 16, 40, 100, 16, 40, 120, 15, 40, 140, 14, 40, 170, 13, 40, 210, 12, 40, 260, 11, 40, 320, 10, 40,
            390, 9, 40, 470, 8, 40, 570, 9, 40, 700, 11, 40, 850, 12, 40, 1000, 11, 40, 1300, 10, 40, 1600, 10, 40,
            1900, 9, 40, 2300, 8, 40, 2800, 7, 40, 3400, 6, 40, 4100, 6, 40, 5000, 6, 40, 6100, 5, 40, 7500, 5, 40,
            9000, 4, 40, 11000, 4, 40, 14000, 4, 40, 17000, 4, 40, 20000, 4, 40};
      int[] preset5 = eqPreset5 = new int[]{20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 15, 40, 53, 15, 40, 65, 14, 40,
            80, 14, 40, 100, 10, 40, 120, 9, 40, 140, 8, 40, 170, 7, 40, 210, 6, 40, 260, 9, 40, 320, 11, 40, 390,
            12, 40, 470, 13, 40, 570, 14, 40, 700, 14, 40, 850, 14, 40, 1000, 14, 40, 1300, 13, 40, 1600, 12, 40,
            1900, 10, 40, 2300, 8, 40, 2800, 6, 40, 3400, 7, 40, 4100, 9, 40, 5000, 11, 40, 6100, 13, 40, 7500, 16,
            40, 9000, 15, 40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
      int[] preset6 = eqPreset6 = new int[]{20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 16, 40, 53, 16, 40, 65, 16, 40,
            80, 16, 40, 100, 16, 40, 120, 16, 40, 140, 15, 40, 170, 15, 40, 210, 14, 40, 260, 14, 40, 320, 14, 40,
            390, 14, 40, 470, 15, 40, 570, 16, 40, 700, 16, 40, 850, 15, 40, 1000, 14, 40, 1300, 13, 40, 1600, 13,
            40, 1900, 12, 40, 2300, 12, 40, 2800, 12, 40, 3400, 11, 40, 4100, 11, 40, 5000, 10, 40, 6100, 10, 40,
            7500, 10, 40, 9000, 9, 40, 11000, 8, 40, 14000, 8, 40, 17000, 8, 40, 20000, 8, 40};
      int[] preset7 = eqPreset7 = new int[]{20, 14, 40, 24, 14, 40, 29, 14, 40, 36, 14, 40, 45, 13, 40, 53, 12, 40, 65, 12, 40,
            80, 12, 40, 100, 10, 40, 120, 8, 40, 140, 6, 40, 170, 5, 40, 210, 4, 40, 260, 6, 40, 320, 7, 40, 390, 8,
            40, 470, 9, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900,
            10, 40, 2300, 11, 40, 2800, 12, 40, 3400, 12, 40, 4100, 12, 40, 5000, 12, 40, 6100, 13, 40, 7500, 14,
            40, 9000, 15, 40, 11000, 16, 40, 14000, 16, 40, 17000, 16, 40, 20000, 16, 40};
      int[] preset8 = eqPreset8 = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 11, 40,
            80, 12, 40, 100, 13, 40, 120, 14, 40, 140, 14, 40, 170, 14, 40, 210, 15, 40, 260, 15, 40, 320, 16, 40,
            390, 16, 40, 470, 16, 40, 570, 16, 40, 700, 16, 40, 850, 16, 40, 1000, 16, 40, 1300, 16, 40, 1600, 16,
            40, 1900, 16, 40, 2300, 16, 40, 2800, 16, 40, 3400, 16, 40, 4100, 16, 40, 5000, 16, 40, 6100, 16, 40,
            7500, 15, 40, 9000, 15, 40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
      altEqPreset0 = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 44, 10, 40, 54, 10, 40, 66, 10, 40, 81, 10, 40,
            100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40,
            470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1260, 10, 40, 1540, 10, 40, 1900, 10,
            40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
      altEqPreset1 = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 44, 10, 40, 54, 10, 40, 66, 10, 40, 81, 10, 40,
            100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40,
            470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1260, 10, 40, 1540, 10, 40, 1900, 10,
            40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
      altEqPreset2 = new int[]{20, 14, 40, 24, 14, 40, 29, 14, 40, 36, 14, 40, 44, 14, 40, 54, 14, 40, 66, 14, 40, 81, 13, 40,
            100, 13, 40, 120, 12, 40, 140, 11, 40, 170, 11, 40, 210, 10, 40, 260, 9, 40, 320, 9, 40, 390, 8, 40,
            470, 7, 40, 570, 7, 40, 700, 7, 40, 850, 7, 40, 1000, 7, 40, 1260, 8, 40, 1540, 9, 40, 1900, 11, 40,
            2300, 9, 40, 2800, 11, 40, 3400, 12, 40, 4100, 12, 40, 5000, 13, 40, 6100, 13, 40, 7500, 14, 40, 9000,
            14, 40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
      altEqPreset3 = new int[]{20, 6, 40, 24, 6, 40, 29, 6, 40, 36, 6, 40, 44, 6, 40, 54, 6, 40, 66, 6, 40, 81, 6, 40, 100, 7,
            40, 120, 8, 40, 140, 9, 40, 170, 9, 40, 210, 10, 40, 260, 11, 40, 320, 11, 40, 390, 12, 40, 470, 12, 40,
            570, 12, 40, 700, 12, 40, 850, 12, 40, 1000, 11, 40, 1260, 11, 40, 1540, 11, 40, 1900, 12, 40, 2300, 12,
            40, 2800, 12, 40, 3400, 13, 40, 4100, 11, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40,
            11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
      altEqPreset4 = new int[]{20, 14, 40, 24, 14, 40, 29, 14, 40, 36, 14, 40, 44, 14, 40, 54, 14, 40, 66, 14, 40, 81, 14, 40,
            100, 14, 40, 120, 13, 40, 140, 13, 40, 170, 12, 40, 210, 11, 40, 260, 11, 40, 320, 10, 40, 390, 9, 40,
            470, 9, 40, 570, 11, 40, 700, 11, 40, 850, 11, 40, 1000, 11, 40, 1260, 10, 40, 1540, 9, 40, 1900, 9, 40,
            2300, 9, 40, 2800, 8, 40, 3400, 7, 40, 4100, 7, 40, 5000, 7, 40, 6100, 7, 40, 7500, 7, 40, 9000, 6, 40,
            11000, 6, 40, 14000, 6, 40, 17000, 6, 40, 20000, 6, 40};
      altEqPreset5 = new int[]{20, 11, 40, 24, 11, 40, 29, 11, 40, 36, 11, 40, 44, 12, 40, 54, 12, 40, 66, 12, 40, 81, 12, 40,
            100, 13, 40, 120, 14, 40, 140, 14, 40, 170, 14, 40, 210, 14, 40, 260, 14, 40, 320, 14, 40, 390, 14, 40,
            470, 14, 40, 570, 14, 40, 700, 14, 40, 850, 14, 40, 1000, 14, 40, 1260, 14, 40, 1540, 13, 40, 1900, 13,
            40, 2300, 12, 40, 2800, 12, 40, 3400, 12, 40, 4100, 11, 40, 5000, 11, 40, 6100, 12, 40, 7500, 11, 40,
            9000, 11, 40, 11000, 10, 40, 14000, 10, 40, 17000, 11, 40, 20000, 11, 40};
      altEqPreset6 = new int[]{20, 14, 40, 24, 14, 40, 29, 14, 40, 36, 14, 40, 44, 14, 40, 54, 14, 40, 66, 14, 40, 81, 14, 40,
            100, 14, 40, 120, 14, 40, 140, 13, 40, 170, 13, 40, 210, 13, 40, 260, 13, 40, 320, 13, 40, 390, 13, 40,
            470, 14, 40, 570, 14, 40, 700, 13, 40, 850, 13, 40, 1000, 13, 40, 1260, 12, 40, 1540, 11, 40, 1900, 11,
            40, 2300, 11, 40, 2800, 11, 40, 3400, 11, 40, 4100, 11, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 9, 40, 11000, 9, 40, 14000, 9, 40, 17000, 9, 40, 20000, 9, 40};
      int[] altPreset2 = altEqPreset2;
      altEqPreset7 = new int[]{20, 13, 40, 24, 13, 40, 29, 13, 40, 36, 13, 40, 44, 12, 40, 54, 12, 40, 66, 11, 40, 81, 11, 40,
            100, 10, 40, 120, 8, 40, 140, 7, 40, 170, 7, 40, 210, 6, 40, 260, 7, 40, 320, 8, 40, 390, 9, 40, 470,
            10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1260, 10, 40, 1540, 10, 40, 1900, 11, 40,
            2300, 11, 40, 2800, 11, 40, 3400, 11, 40, 4100, 11, 40, 5000, 11, 40, 6100, 12, 40, 7500, 13, 40, 9000,
            13, 40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
      altEqPreset8 = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 44, 10, 40, 54, 10, 40, 66, 11, 40, 81, 12, 40,
            100, 12, 40, 120, 12, 40, 140, 13, 40, 170, 13, 40, 210, 13, 40, 260, 13, 40, 320, 14, 40, 390, 14, 40,
            470, 14, 40, 570, 14, 40, 700, 14, 40, 850, 14, 40, 1000, 14, 40, 1260, 14, 40, 1540, 14, 40, 1900, 14,
            40, 2300, 14, 40, 2800, 14, 40, 3400, 14, 40, 4100, 14, 40, 5000, 14, 40, 6100, 14, 40, 7500, 13, 40,
            9000, 13, 40, 11000, 13, 40, 14000, 13, 40, 17000, 13, 40, 20000, 13, 40};
      int[] altPreset8 = altEqPreset8;
      i2c = null;
      subwooferQ = 40;
      subwooferFreq = 200;
      audioManager = null;
      balanceFollow = true;
      surroundOn = false;
      int[] altPreset7 = altEqPreset7;
      speakerGains = new int[]{8, 8, 8, 8, 8, 8};
      noiseGate = new int[]{-30, 2, 9};
      hpfFreqs = new int[4];
      iirLevel = 8;
      surroundLevels = new int[]{25, 12, 12, 0};
      frontBass = new int[]{0, 0};
      rearBass = new int[]{0, 0};
      stereoEnabled = true;
      // Defaults are total gain index 0 (-145 dB), low and high gain index 17 (-3 dB), mix 1.0 and
      // cutoff index 4 (300 Hz).
      stereoParams = new int[]{0, 17, 17, 10, 4};
      autoMuted = false;
      altEq = false;
      levelReader = new Runnable() {
         public int index;
         public int[] levels = new int[9];

         @Override
         public void run() {
            int next = 0;
            while (true) {
               index = next;
               int current = index;
               if (current >= 9) {
                  return;
               }
               levels[current] = C7604.this.readBandLevel(current);
               next = index + 1;
            }
         }
      };
      // new Handler() binds to the Looper of the thread running the constructor. That thread must
      // therefore have a Looper, and pollRunnable runs on it.
      handler = new Handler();
      pollRunnable = new Runnable() {
         @Override
         public void run() {
            C7604.this.handler.postDelayed(this, 5000L);
         }
      };
      encoder = new FixedPointEncoder();
      // The assignment inside the first call sets altEq before any preset is chosen, so the other
      // eight calls see the same choice.
      putCustomEq(0, (altEq = Utils.getPropForBoolean("sys.lsec.eqby", false)) ? altEqPreset0 : eqPreset0);
      putCustomEq(1, altEq ? altEqPreset1 : preset1);
      putCustomEq(2, altEq ? altPreset2 : preset2);
      putCustomEq(3, altEq ? altEqPreset3 : preset3);
      putCustomEq(4, altEq ? altEqPreset4 : preset4);
      putCustomEq(5, altEq ? altEqPreset5 : preset5);
      putCustomEq(6, altEq ? altEqPreset6 : preset6);
      putCustomEq(7, altEq ? altPreset7 : preset7);
      putCustomEq(8, altEq ? altPreset8 : preset8);
      applyVolumeTable(volumeTable);
      audioManager = (AudioManager) App.getInstance().getSystemService("audio");
      i2c = i2cDevice;
   }

   /**
    * Indexes outside mainVolTable are ignored. A repeat of the current volume is skipped unless
    * force is set, which scheduleDelayedPoll uses to rewrite word 14 after a reset. The loudness
    * shelves depend on mainVolume, so they are recomputed whenever loudness is on.
    */
   @Override
   public void applyVolume(int volume, boolean force) {
      if (volume >= 0 && volume < AudioDevice.mainVolTable.length) {
         if (!force && volume == mainVolume) {
            return;
         }
         if (volume != mainVolume) {
            mainVolume = volume;
         }
         setMainVolumeCode(getVolumeForIndex(volume) / 10.0F);
         if (loudnessOn) {
            applyEqCurves();
         }
      }
   }

   /**
    * Writes the bass shelf for the front block (65536, address 353) or the rear block (131072,
    * address 400) from a frequency index and a gain. It then turns that block's switch (363 or
    * 410) off if either value is 0, and on if both are positive. Unlike setP2bFreq and setP2bGain
    * it stores nothing; scheduleDelayedPoll uses it to replay frontBass and rearBass.
    */
   @Override
   public void setSpeakerParams(int channel, int freqIndex, int gain) {
      int address;
      if (channel == 65536) {
         address = 353;
      } else if (channel == 131072) {
         address = 400;
      } else {
         address = -1;
      }
      setSurroundGain(address, bassFrequencies[freqIndex], gain);
      int rearSwitch = 410;
      if (freqIndex != 0 && gain != 0) {
         if (freqIndex > 0 && gain > 0) {
            setLoudnessSwitch(address != 400 ? 363 : rearSwitch, 1);
         }
      } else {
         setLoudnessSwitch(address != 400 ? 363 : rearSwitch, 0);
      }
   }

   /**
    * Code 63 carries (index, value) for setStereoParam. Code 64 carries a flag where only 1
    * enables stereo.
    */
   @Override
   public void onEvent(int code, int[] ints, float[] floats, String[] strings) {
      boolean z = true;
      switch (code) {
         case 61:
            {
               Utils.checkIndex(ints, 0);
               break;
            }
         case 62:
            {
               Utils.checkIndex(ints, 2);
               break;
            }
         case 63:
            if (Utils.checkIndex(ints, 1)) {
               setStereoParam(ints[0], ints[1]);
            }
            break;
         case 64:
            if (Utils.checkIndex(ints, 0)) {
               setStereoEnable(ints[0] != 1 ? false : z);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Clamps the index to 0..7, stores it in frontBass[0] or rearBass[0], and rewrites the shelf
    * with the stored gain; super is called only on a real change. An unknown channel leaves
    * address at -1, and the address > 0 test keeps the -1 index away from bassFrequencies.
    */
   @Override
   public void setP2bFreq(int channel, int value) {
      int freqIndex = Math.max(0, Math.min(value, bassFrequencies.length - 1));
      int address = -1;
      int changed;
      int previous;
      int gain;
      if (channel == 65536) {
         address = 353;
         int[] bass = frontBass;
         changed = bass[0] != freqIndex ? 1 : 0;
         previous = bass[0];
         bass[0] = freqIndex;
         gain = bass[1];
      } else if (channel == 131072) {
         int[] bass = rearBass;
         changed = bass[0] != freqIndex ? 1 : 0;
         previous = bass[0];
         bass[0] = freqIndex;
         gain = bass[1];
         address = 400;
      } else {
         changed = 0;
         freqIndex = -1;
         gain = -1;
         previous = -1;
      }
      if (address > 0) {
         setSurroundGain(address, bassFrequencies[freqIndex], gain);
         int rearSwitch = 410;
         // The switch goes off when the index moves from non-zero to 0 or when the stored gain is
         // 0. It goes on only for a 0-to-positive move, so moving between two non-zero indexes
         // leaves it as it was. Example: previous 0, new 3, gain 6 turns it on.
         if (previous > 0 && freqIndex == 0 || gain == 0) {
            setLoudnessSwitch(address != 400 ? 363 : rearSwitch, 0);
         } else if (previous == 0 && freqIndex > 0) {
            setLoudnessSwitch(address != 400 ? 363 : rearSwitch, 1);
         }
         if (changed != 0) {
            super.setP2bFreq(channel, freqIndex);
         }
      }
   }

   /**
    * A non-zero on writes switchCode(0) = 16 and 0 writes switchCode(1) = 32. setSwitchBit,
    * setSwitchBit374 and writeLoudnessSwitch use the same polarity, while setCarplayBit uses the
    * reverse.
    */
   public void setLoudnessSwitch(int address, int on) {
      ChannelCodec channelCodec = new ChannelCodec();
      synchronized (this) {
         if (on != 0) {
            writeRegisters(1, 128, address, new int[]{channelCodec.switchCode(0)});
         } else {
            writeRegisters(1, 128, address, new int[]{channelCodec.switchCode(1)});
         }
      }
   }

   /**
    * Clamps the gain to 0..12 and mirrors setP2bFreq for the gain slot. Here both the switch logic
    * and the super call run only when the gain changed.
    */
   @Override
   public void setP2bGain(int channel, int value) {
      int gain = Math.max(0, Math.min(value, 12));
      int address = -1;
      int changed;
      int freqIndex;
      int previous;
      if (channel == 65536) {
         address = 353;
         int[] bass = frontBass;
         changed = bass[1] != gain ? 1 : 0;
         freqIndex = bass[0];
         previous = bass[1];
         bass[1] = gain;
      } else if (channel == 131072) {
         int[] bass = rearBass;
         changed = bass[1] != gain ? 1 : 0;
         previous = bass[1];
         bass[1] = gain;
         freqIndex = bass[0];
         address = 400;
      } else {
         changed = 0;
         gain = -1;
         previous = -1;
         freqIndex = -1;
      }
      if (address > 0) {
         setSurroundGain(address, bassFrequencies[freqIndex], gain);
         if (changed != 0) {
            int rearSwitch = 410;
            // The switch goes off when the gain drops from positive to 0, or whenever the stored
            // frequency index is 0. It goes on only when the gain rises from 0 to a positive
            // value.
            if (previous > 0 && gain == 0 || freqIndex == 0) {
               setLoudnessSwitch(address != 400 ? 363 : rearSwitch, 0);
            } else if (previous == 0 && gain > 0) {
               setLoudnessSwitch(address != 400 ? 363 : rearSwitch, 1);
            }
            super.setP2bGain(channel, gain);
         }
      }
   }

   /**
    * Writes a format-1 low shelf (type 4) with q 1.0 at the given address, with the gain in dB.
    * Example: gain 6 gives A = 10^(6/40), about 1.41.
    */
   public void setSurroundGain(int address, int freq, double gain) {
      BiquadCoefficients biquadCoefficients = new BiquadCoefficients();
      synchronized (this) {
         writeRegisters(1, 137, address, biquadCoefficients.computeCoefficients(1, 4, freq, 1.0, gain, 1));
      }
   }

   /**
    * Registers input channels for source slots 0..16. Slot 1 gets IN2, slots 4..6 and 11..13 get
    * IN3, and the rest get IN1.
    */
   @Override
   public void initDevice() {
      CHANNEL in1 = CHANNEL.IN1;
      setAudioChannel(0, in1.code);
      setAudioChannel(1, CHANNEL.IN2.code);
      setAudioChannel(2, in1.code);
      setAudioChannel(3, in1.code);
      CHANNEL in3 = CHANNEL.IN3;
      setAudioChannel(4, in3.code);
      setAudioChannel(5, in3.code);
      setAudioChannel(6, in3.code);
      setAudioChannel(7, in1.code);
      setAudioChannel(8, in1.code);
      setAudioChannel(9, in1.code);
      setAudioChannel(10, in1.code);
      setAudioChannel(11, in3.code);
      setAudioChannel(12, in3.code);
      setAudioChannel(13, in3.code);
      setAudioChannel(14, in1.code);
      setAudioChannel(15, in1.code);
      setAudioChannel(16, in1.code);
   }

   /**
    * index doubles as the filter type: 0 writes a high pass to 433 and 1 a low pass to 443, both
    * with gain 0. Any other index returns without writing. scheduleDelayedPoll sets 200 Hz and
    * 5000 Hz at q 0.70711.
    */
   public void setSubFilter(int index, int freq, double q) {
      BiquadCoefficients biquadCoefficients = new BiquadCoefficients();
      int address;
      if (index == 0) {
         address = 433;
      } else {
         if (index != 1) {
            return;
         }
         address = 443;
      }
      int[] coefficients = biquadCoefficients.computeCoefficients(1, index, freq, q, 0.0, 1);
      synchronized (this) {
         writeRegisters(1, 137, address, coefficients);
      }
   }

   /**
    * Each case removes one group's stored keys and then reapplies that group's defaults through
    * the normal setters.
    */
   @Override
   public void cancelTask(int i) {
      super.cancelTask(i);
      switch (i) {
         case 1:
            settingStore.remove(AudioDevice.STORE.CUSTOMS_EQ_MODE1.ordinal());
            settingStore.remove(AudioDevice.STORE.CUSTOMS_EQ_MODE2.ordinal());
            settingStore.remove(AudioDevice.STORE.MODE.ordinal());
            settingStore.remove(AudioDevice.STORE.TYPE.ordinal());
            eqMode = -1;
            clearCustomEqs();
            applyCustomModes();
            eqMode(1);
            break;
         case 2:
            // field2Ic acts only while balanceFollow is true, so the flag is raised for this call
            // and lowered afterwards. This override of field2Ic does not read its array argument.
            balanceFollow = true;
            field2Ic(new int[]{8, 8});
            // Gain 16 on channel 65536 makes setSpeakerGain store 16 in speakerGains[4] and write
            // speakerLevels[16] = 255.
            setDspParam(65536, 16);
            balanceFollow = false;
            break;
         case 3:
            settingStore.remove(AudioDevice.STORE.STEREO_ENABLE.ordinal());
            settingStore.remove(AudioDevice.STORE.SURRON.ordinal());
            settingStore.remove(AudioDevice.STORE.SURRLEVEL.ordinal());
            settingStore.remove(AudioDevice.STORE.SURRGAIN.ordinal());
            settingStore.remove(AudioDevice.STORE.SURRMOED.ordinal());
            // Stereo must be enabled first, because setTone returns at once while stereoEnabled is
            // false. The four levels match the constructor defaults.
            setStereoEnable(true);
            setTone(69632, 25);
            setTone(73728, 12);
            setTone(135168, 12);
            setTone(139264, 0);
            break;
         case 4:
            settingStore.remove(AudioDevice.STORE.P2BASSON.ordinal());
            settingStore.remove(AudioDevice.STORE.P2BFFREQ.ordinal());
            settingStore.remove(AudioDevice.STORE.P2BRFREQ.ordinal());
            settingStore.remove(AudioDevice.STORE.P2BFGAIN.ordinal());
            settingStore.remove(AudioDevice.STORE.P2BRGAIN.ordinal());
            setP2bFreq(65536, 0);
            setP2bFreq(131072, 0);
            setP2bGain(65536, 0);
            setP2bGain(131072, 0);
            break;
         case 5:
            settingStore.remove(AudioDevice.STORE.HPFFA.ordinal());
            settingStore.remove(AudioDevice.STORE.HPFFB.ordinal());
            settingStore.remove(AudioDevice.STORE.HPFRA.ordinal());
            settingStore.remove(AudioDevice.STORE.HPFRB.ordinal());
            // These defaults leave both crossover stages switched off. 20 Hz is at the high-pass
            // floor, and 200 on the low-pass channels becomes 20000 Hz after the factor of 100 in
            // setFieldScale.
            setHpfFreq(65552, 20);
            setHpfFreq(65568, 200);
            setHpfFreq(131088, 20);
            setHpfFreq(131104, 200);
            break;
         case 6:
            settingStore.remove(AudioDevice.STORE.STEREO_PAEAM.ordinal());
            // The values match the constructor's stereoParams. Each setStereoParam call rewrites
            // the whole stereo block, or only its bypass word while surround is off.
            setSurrOn(false);
            setStereoParam(0, 0);
            setStereoParam(1, 17);
            setStereoParam(2, 17);
            setStereoParam(3, 10);
            setStereoParam(4, 4);
            break;
         default:
            break;
      }
   }

   /**
    * IN4 writes 32 to the input select word at 6, and any other channel writes 16. Register 141
    * then gets 8 for IN1, 12 for IN2, 2 for IN3 and 8 for anything else.
    */
   public void setInputChannel(int channel) {
      ChannelCodec channelCodec = new ChannelCodec();
      synchronized (this) {
         if (channel == CHANNEL.IN4.code) {
            writeRegisters(1, 128, 6, new int[]{channelCodec.switchCode(1)});
         } else {
            writeRegisters(1, 128, 6, new int[]{channelCodec.switchCode(0)});
         }
      }
      int in1 = CHANNEL.IN1.code;
      int value = 8;
      if (channel != in1) {
         if (channel == CHANNEL.IN2.code) {
            value = 12;
         } else if (channel == CHANNEL.IN3.code) {
            value = 2;
         }
      }
      writeRegister(141, value);
   }

   /**
    * Clamps the level to 0..10, takes inputGainCurve[level] and subtracts an offset chosen by chip
    * and source. Sources on IN1 always use mode 1 with -10 dB. On chip 13, sources 2 and 3 also
    * use mode 1, source 1 uses mode 0 with -0.5 and the rest mode 0 with -4.5. On other chips the
    * rest use mode 0 with -5 plus balanceOffsets[source].
    */
   public void applyVolumeCurve(int value) {
      int source = DataMain.sAppId;
      int level = ToolkitMath.clamp(value, 0, 10);
      if (HandlerChip.isChip(13)) {
         if (getSourceState(DataMain.sAppId) != 1) {
            if (source == 1) {
               setVolumeGain(0, inputGainCurve[level] - 0.5);
            } else if (source != 2 && source != 3) {
               setVolumeGain(0, inputGainCurve[level] - 4.5);
            } else {
               setVolumeGain(1, inputGainCurve[level] - 10.0);
            }
         } else {
            setVolumeGain(1, inputGainCurve[level] - 10.0);
         }
      } else if (getSourceState(DataMain.sAppId) != 1) {
         setVolumeGain(0, inputGainCurve[level] - 5.0 + balanceOffsets[source]);
      } else {
         setVolumeGain(1, inputGainCurve[level] - 10.0);
      }
   }

   /**
    * Any non-zero mode enables the switch through writeLoudnessSwitch, which recomputes the
    * loudness shelves first.
    */
   public void setSurroundMode(int mode) {
      if (mode != 0) {
         writeLoudnessSwitch(1);
      } else {
         writeLoudnessSwitch(0);
      }
   }

   /**
    * Writes a linear gain to word 63. 0 dB encodes as 2097152 because DecibelToCodec scales by
    * 2^21, and the -0.0 passed by scheduleDelayedPoll also gives 2097152.
    */
   public void setVolumeTrim(double db) {
      DecibelToCodec decibelToCodec = new DecibelToCodec();
      synchronized (this) {
         writeRegisters(1, 128, 63, new int[]{decibelToCodec.toCode(db)});
      }
   }

   /**
    * In altEq mode the gain is scaled by 1.5, and results up to 1.5 dB are shifted by the band's
    * boostOffsets entry: the full offset at or below 0, half above. Example for band 23 (offset
    * 0.7): step +1 gives 1.5 + 0.35 = 1.85 dB, and step -2 gives -3 + 0.7 = -2.3 dB. The result is
    * then clamped to +-15 dB.
    */
   public void setBandGain(int band, int format, int freq, double q, double gain) {
      BiquadCoefficients biquadCoefficients = new BiquadCoefficients();
      synchronized (this) {
         if (altEq) {
            gain *= 1.5;
            double offset;
            if (gain <= 0.0) {
               offset = boostOffsets[band];
               gain = offset + gain;
            } else if (gain <= 1.5) {
               offset = boostOffsets[band] / 2.0;
               gain = offset + gain;
            }
         }
         double clamped = Math.max(-15.0, Math.min(gain, 15.0));
         // Bands below 20 are sent as ten words with command 137, and the rest as five words with
         // command 132. This matches the spacing of eqBandAddresses.
         if (format == 1) {
            int[] coefficients = biquadCoefficients.computeCoefficients(1, 2, freq, q, clamped, 1);
            writeRegisters(1, 137, eqBandAddresses[band], coefficients);
         } else {
            int[] coefficients = biquadCoefficients.computeCoefficients(0, 2, freq, q, clamped, 1);
            writeRegisters(1, 132, eqBandAddresses[band], coefficients);
         }
      }
   }

   /**
    * Stores the frequency in the band's first slot, and rewrites the filter only when the stored
    * gain index is below 21. Every path past the length check calls super.
    */
   @Override
   public void setEqBandValue(int band, int value) {
      int base = eqParamNum * band;
      int[] eqTable = this.eqTable;
      int length = eqTable.length;
      int gainIndex = base + 2;
      if (length <= gainIndex) {
         return;
      }
      eqTable[base] = value;
      int step = eqTable[base + 1];
      if (step < eqGainSteps.length) {
         applyBandFilter(band, eqTable[base], eqTable[gainIndex], step);
      }
      super.setEqBandValue(band, value);
   }

   /**
    * Uses the same encoding as setLoudnessSwitch; setBandGainB calls it for the high-pass switches
    * 385 and 432.
    */
   public void setSwitchBit(int address, int on) {
      ChannelCodec channelCodec = new ChannelCodec();
      synchronized (this) {
         if (on != 0) {
            writeRegisters(1, 128, address, new int[]{channelCodec.switchCode(0)});
         } else {
            writeRegisters(1, 128, address, new int[]{channelCodec.switchCode(1)});
         }
      }
   }

   /**
    * Updates the gain index slot (base + 1) and rewrites the band. The index is not range-checked
    * here, but applyBandFilter caps it at 20.
    */
   @Override
   public void setLeftEqGain(int band, int value) {
      int base = eqParamNum * band;
      int index = base + 1;
      int[] eqTable = this.eqTable;
      // The q slot (base + 2) must also exist, because applyBandFilter reads it.
      if (eqTable.length <= index + 1) {
         return;
      }
      eqTable[index] = value;
      applyBandFilter(band, eqTable[base], eqTable[base + 2], eqTable[index]);
      super.setLeftEqGain(band, value);
   }

   /**
    * Writes a high pass at the given address. At 20 Hz or below, its switch (385 for 375, 432
    * otherwise) is written off and the filter is still written at 20 Hz; above 20 Hz the switch is
    * turned on. The default hpfFreqs of 20 therefore leaves both high passes switched off.
    */
   public void setBandGainB(int address, int freq, double q) {
      BiquadCoefficients biquadCoefficients = new BiquadCoefficients();
      if (freq <= 20) {
         if (address == 375) {
            setSwitchBit(385, 0);
         } else {
            setSwitchBit(432, 0);
         }
         freq = 20;
      } else if (address == 375) {
         setSwitchBit(385, 1);
      } else {
         setSwitchBit(432, 1);
      }
      synchronized (this) {
         writeRegisters(1, 137, address, biquadCoefficients.computeCoefficients(1, 0, freq, q, 0.0, 1));
      }
   }

   /**
    * true writes 32 and false writes 16 to word 13, the reverse of the switch helpers; appId
    * drives this from voiceOn.
    */
   public void setCarplayBit(boolean on) {
      ChannelCodec channelCodec = new ChannelCodec();
      synchronized (this) {
         if (on) {
            writeRegisters(1, 128, 13, new int[]{channelCodec.switchCode(1)});
         } else {
            writeRegisters(1, 128, 13, new int[]{channelCodec.switchCode(0)});
         }
      }
   }

   /**
    * Stores the q slot (q times 10); the band is rewritten only when the stored gain index is
    * below 21.
    */
   @Override
   public void setRightEqGain(int band, int value) {
      int base = eqParamNum * band;
      int index = base + 2;
      int[] eqTable = this.eqTable;
      if (eqTable.length <= index) {
         return;
      }
      eqTable[index] = value;
      int step = eqTable[base + 1];
      if (step < eqGainSteps.length) {
         applyBandFilter(band, eqTable[base], eqTable[index], step);
      }
      super.setRightEqGain(band, value);
   }

   /**
    * The order matters. First the flag bits are cleared, then the (register, value) table is
    * loaded with those bits kept clear, then bit 7 of register 2 is set. The parameter and cram
    * blocks are uploaded next and finally all flag bits are set, with 10 ms pauses between steps
    * and a 100 ms settle at the end.
    */
   public void initHardware() {
      setFlagBits(0, 0, 0, 0);
      ToolkitApp.threadSleep(10L);
      sendRegTableC();
      ToolkitApp.threadSleep(10L);
      setFlagBits(1, 0, 0, 0);
      ToolkitApp.threadSleep(10L);
      sendRegTableB();
      sendRegTableA();
      ToolkitApp.threadSleep(10L);
      setFlagBits(1, 1, 1, 1);
      ToolkitApp.threadSleep(100L);
   }

   /**
    * Sends all of cramTable in one write after the header {180, 0, 0}. It returns 1 whatever the
    * I2C result.
    */
   public int sendRegTableA() {
      i2c.write(i2cAddress, new int[]{180, 0, 0}, cramTable);
      return 1;
   }

   /**
    * Works like sendRegTableA, but sends paramTable after the header {184, 0, 0}.
    */
   public int sendRegTableB() {
      i2c.write(i2cAddress, new int[]{184, 0, 0}, paramTable);
      return 1;
   }

   /**
    * Enabling only sets DataMain.autoMuteActive. Disabling while auto-muted restores register 137
    * and the speaker levels, and resets silenceCount so the next silent stretch mutes after six
    * reads.
    */
   @Override
   public void setLoweringNoise(boolean on) {
      super.setLoweringNoise(on);
      if (on) {
         DataMain.autoMuteActive = on;
      }
      if (!on && autoMuted) {
         autoMuted = false;
         synchronized (this) {
            // Register 137 goes back to 0 here, while buildSoundArray writes 112 to it when it
            // auto-mutes.
            writeRegister(137, 0);
            setFieldCalibration(0, speakerLevels[speakerGains[0]]);
            setFieldCalibration(1, speakerLevels[speakerGains[1]]);
            setFieldCalibration(2, speakerLevels[speakerGains[2]]);
            setFieldCalibration(3, speakerLevels[speakerGains[3]]);
            GainConverter gainConverter = new GainConverter();
            writeRegisters(1, 128, 392, new int[]{gainConverter.toCode(0.0, 0)});
            writeRegisters(1, 128, 394, new int[]{gainConverter.toCode(0.0, 0)});
         }
         HandlerSound.muteAmp(16, false);
         silenceCount = 0;
      }
   }

   // Writes the register table as (register, value) pairs, patching a few chip-specific registers
   public void sendRegTableC() {
      int index = 0;
      while (true) {
         int[] table = this.regTable;
         if (index >= table.length) {
            return;
         }
         int register = table[index];
         // value starts as 2, so register 46 is written as 2 on chip 12. Register 2 has bit 7
         // cleared and register 163 its low three bits, which are the bits setFlagBits controls.
         // Example: 163 with 0x0F is sent as 0x08.
         int value = 2;
         if (register != 2) {
            if (register != 44) {
               if (register != 46) {
                  value = register != 163 ? table[index + 1] : table[index + 1] & ~7;
               } else if (DataChip.getChipId() != 12) {
                  value = this.regTable[index + 1];
               }
            } else {
               value = DataChip.getChipId() == 12 ? 80 : this.regTable[index + 1];
            }
         } else {
            value = table[index + 1] & ~0x80;
         }
         writeRegister(this.regTable[index], value);
         // The table is walked two entries at a time, so it needs an even length.
         index += 2;
      }
   }

   /**
    * Mode 0 writes the same code, 48 - 2 x gain truncated, to registers 139 and 140, so +5 dB
    * gives 38 and -5 dB gives 58. Mode 1 writes a linear gain word to address 7, or to address 0
    * when the current source is 2 or 3.
    */
   public void setVolumeGain(int mode, double gain) {
      DecibelToCodec decibelToCodec = new DecibelToCodec();
      if (mode == 0) {
         int code = (int) (48.0 - gain * 2.0);
         writeRegister(139, code);
         writeRegister(140, code);
      } else {
         int address = 7;
         int source = DataMain.sAppId;
         if (source == 2 || source == 3) {
            address = 0;
         }
         synchronized (this) {
            writeRegisters(1, 128, address, new int[]{decibelToCodec.toCode(gain)});
         }
      }
   }

   /**
    * Enabling recomputes the shelves for the current mainVolume before the switch turns on, so
    * they match the volume at that moment. Word 35 gets 16 for on and 32 for off.
    */
   public void writeLoudnessSwitch(int on) {
      ChannelCodec channelCodec = new ChannelCodec();
      synchronized (this) {
         if (on != 0) {
            applyEqCurves();
            writeRegisters(1, 128, 35, new int[]{channelCodec.switchCode(0)});
         } else {
            writeRegisters(1, 128, 35, new int[]{channelCodec.switchCode(1)});
         }
      }
   }

   /**
    * Answers state queries by sending current values to the client. Code 9 sends the gain slot
    * plus getEqBandGain, 18 the frequencies, and 20 the q slot plus getRightEqGain. 10 sends the
    * mode, 34 surround levels, 53 speaker gains and 55 balanceFollow. 26 and 27 send subwoofer
    * gain and frequency, 29 and 30 bass gains and frequency indexes, and 31 crossover frequencies.
    * 32 sends surroundOn, and 61..64 send Q, noise gate, stereo parameters and the stereo flag.
    * Other codes go to super, and handled codes return true.
    */
   @Override
   public boolean dispatchCommand(int code, IModuleCallback request) {
      boolean z = false;
      if (code != 9) {
         if (code != 10) {
            if (code != 18) {
               if (code != 20) {
                  if (code != 34) {
                     if (code != 53) {
                        if (code != 55) {
                           if (code != 26) {
                              if (code != 27) {
                                 switch (code) {
                                    case 29:
                                       sendToClient(request, code, 65536, frontBass[1]);
                                       sendToClient(request, code, 131072, rearBass[1]);
                                       break;
                                    case 30:
                                       sendToClient(request, code, 65536, frontBass[0]);
                                       sendToClient(request, code, 131072, rearBass[0]);
                                       break;
                                    case 31:
                                       sendToClient(request, code, 65552, hpfFreqs[0]);
                                       sendToClient(request, code, 65568, hpfFreqs[1]);
                                       sendToClient(request, code, 131088, hpfFreqs[2]);
                                       sendToClient(request, code, 131104, hpfFreqs[3]);
                                       break;
                                    case 32:
                                       sendToClient(request, code, surroundOn ? 1 : 0);
                                       break;
                                    default:
                                       switch (code) {
                                          case 61:
                                             sendToClient(request, code, subwooferQ);
                                             break;
                                          case 62:
                                             sendToClient(request, code, noiseGate);
                                             break;
                                          case 63:
                                             {
                                                // Each stereo parameter goes out as its own (index,
                                                // value) message.
                                                int[] params = stereoParams;
                                                if (params != null && params.length > 0) {
                                                   int index = 0;
                                                   while (true) {
                                                      int[] current = stereoParams;
                                                      if (index >= current.length) {
                                                         break;
                                                      }
                                                      sendToClient(request, code, index, current[index]);
                                                      index++;
                                                   }
                                                }
                                                break;
                                             }
                                          case 64:
                                             sendToClient(request, code, stereoEnabled ? 1 : 0);
                                             break;
                                          default:
                                             return !z ? super.dispatchCommand(code, request) : z;
                                       }
                                       break;
                                 }
                              } else {
                                 sendToClient(request, code, 0, subwooferFreq);
                              }
                           } else {
                              sendToClient(request, code, this.subwooferGain);
                           }
                        } else {
                           sendToClient(request, code, balanceFollow ? 1 : 0);
                        }
                     } else {
                        sendToClient(request, code, 69632, speakerGains[0]);
                        sendToClient(request, code, 73728, speakerGains[1]);
                        sendToClient(request, code, 135168, speakerGains[2]);
                        sendToClient(request, code, 139264, speakerGains[3]);
                        sendToClient(request, code, 65536, speakerGains[4]);
                     }
                  } else {
                     sendToClient(request, code, 69632, surroundLevels[0]);
                     sendToClient(request, code, 73728, surroundLevels[1]);
                     sendToClient(request, code, 135168, surroundLevels[2]);
                     sendToClient(request, code, 139264, surroundLevels[3]);
                  }
               } else {
                  int[] eqTable = this.eqTable;
                  for (int band = 0; band < eqBandCount; band++) {
                     sendToClient(request, code, band, eqTable[eqParamNum * band + 2] + getRightEqGain(band));
                  }
               }
            } else {
               int[] eqTable = this.eqTable;
               for (int band = 0; band < eqBandCount; band++) {
                  sendToClient(request, code, band, eqTable[eqParamNum * band]);
               }
            }
         } else {
            sendToClient(request, code, eqMode);
         }
      } else {
         int[] eqTable = this.eqTable;
         for (int band = 0; band < eqBandCount; band++) {
            sendToClient(request, code, band, eqTable[eqParamNum * band + 1] + getEqBandGain(band));
         }
      }
      z = true;
      return !z ? super.dispatchCommand(code, request) : z;
   }

   /**
    * Uses the same encoding as setSwitchBit; setBandGainA calls it for the low-pass switches 374
    * and 421.
    */
   public void setSwitchBit374(int address, int on) {
      ChannelCodec channelCodec = new ChannelCodec();
      synchronized (this) {
         if (on != 0) {
            writeRegisters(1, 128, address, new int[]{channelCodec.switchCode(0)});
         } else {
            writeRegisters(1, 128, address, new int[]{channelCodec.switchCode(1)});
         }
      }
   }

   /**
    * Writes a low pass at the given address. At 20000 Hz or above, its switch (374 for 364, 421
    * otherwise) goes off and the filter is written at 20000 Hz; below that the switch goes on. A
    * stored hpfFreqs value of 200 arrives here as 20000, so the default leaves both low passes
    * off.
    */
   public void setBandGainA(int address, int freq, double q) {
      BiquadCoefficients biquadCoefficients = new BiquadCoefficients();
      if (freq >= 20000) {
         if (address == 364) {
            setSwitchBit374(374, 0);
         } else {
            setSwitchBit374(421, 0);
         }
         freq = 20000;
      } else if (address == 364) {
         setSwitchBit374(374, 1);
      } else {
         setSwitchBit374(421, 1);
      }
      synchronized (this) {
         writeRegisters(1, 137, address, biquadCoefficients.computeCoefficients(1, 1, freq, q, 0.0, 1));
      }
   }

   /**
    * Resets and loads the chip, then replays the stored settings in a fixed order. Every replay
    * step comes after initHardware, so the table upload lands first.
    */
   @Override
   public void scheduleDelayedPoll() {
      super.scheduleDelayedPoll();
      // Copies the current loweringNoise state into autoMuted before the replay, so field2Ic skips
      // restoring outputs while noise lowering is on.
      autoMuted = loweringNoise;
      // Each table is parsed once per instance and kept for later resets.
      if (regTable == null) {
         regTable = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.c7604_reg_table, 16);
      }
      if (paramTable == null) {
         paramTable = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.c7604_param_table, 16);
      }
      if (cramTable == null) {
         cramTable = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.c7604_cram_table, 16);
      }
      // Calls cmd_251_Normal_Io_Set with 0 and then 1, pausing 20 ms after each, before the chip
      // is polled.
      ToolsJni.cmd_251_Normal_Io_Set(0, 0);
      ToolkitApp.threadSleep(20L);
      ToolsJni.cmd_251_Normal_Io_Set(0, 1);
      ToolkitApp.threadSleep(20L);
      // Wait until the chip reports ready in register 192
      int state = 0;
      // There is no retry limit. The loop blocks this thread until register 192 reads 4, checking
      // once at once and then every 520 ms; an interrupt is printed and polling continues.
      do {
         if (state < 0) {
            try {
               Thread.sleep(520L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         if (readRegister(192) == 4) {
            state = 1;
         } else {
            state = -1;
         }
      } while (state < 0);
      initHardware();
      setVolumeTrim(-0.0);
      onModeChanged(eqMode);
      applyAllBands(eqTable);
      loud(loudnessOn ? 1 : 0);
      field2Ic(null);
      appId(DataMain.sAppId);
      // The outputs are muted before the volume and speaker writes, and nothing in this replay
      // unmutes them.
      muteAmp(true);
      applyVolume(DataSound.sVolDst, true);
      setDspParam(65536, speakerGains[4]);
      subwoof(subwooferGain);
      setSubwooferFreq(0, subwooferFreq);
      setChannelVolume(69632, stereoEnabled ? surroundLevels[0] : 0);
      setChannelVolume(73728, stereoEnabled ? surroundLevels[1] : 0);
      setChannelVolume(135168, stereoEnabled ? surroundLevels[2] : 0);
      setChannelVolume(139264, stereoEnabled ? surroundLevels[3] : 0);
      int[] gate = noiseGate;
      setNothing(1, gate[0], gate[1], gate[2]);
      setHpfFreq(65552, hpfFreqs[0]);
      setHpfFreq(65568, hpfFreqs[1]);
      setHpfFreq(131088, hpfFreqs[2]);
      setHpfFreq(131104, hpfFreqs[3]);
      int[] front = frontBass;
      setSpeakerParams(65536, front[0], front[1]);
      int[] rear = rearBass;
      setSpeakerParams(131072, rear[0], rear[1]);
      // The stereo coefficients are written only when surroundOn is set; otherwise only the bypass
      // word is written.
      int bypass = !surroundOn ? 1 : 0;
      int[] gains = this.stereoGains;
      int[] params = stereoParams;
      setCoefficients(bypass, 0.0, gains[params[0]], gains[params[1]], gains[params[2]], params[3] / 10.0F, stereoFrequencies[params[4]]);
      setSubFilter(0, 200, 0.70711);
      setSubFilter(1, 5000, 0.70711);
   }

   /**
    * Writes the mix volume word at 386. At -145 dB or below it also writes the mute code 0 to 393
    * and 395; any higher level sets both to the 0 dB code 2097152.
    */
   public void setVolumeCurve(int i, double db, int i2) {
      new ChannelCodec();
      DecibelToCodec decibelToCodec = new DecibelToCodec();
      GainConverter gainConverter = new GainConverter();
      synchronized (this) {
         writeRegisters(1, 128, 386, new int[]{decibelToCodec.toCode(db)});
         if (db <= -145.0) {
            writeRegisters(1, 128, 393, new int[]{gainConverter.toCode(-145.0, 0)});
            writeRegisters(1, 128, 395, new int[]{gainConverter.toCode(-145.0, 0)});
         } else {
            writeRegisters(1, 128, 393, new int[]{gainConverter.toCode(0.0, 0)});
            writeRegisters(1, 128, 395, new int[]{gainConverter.toCode(0.0, 0)});
         }
      }
   }

   /**
    * Maps indexes 0..5 to registers 131..136 and ignores larger indexes.
    */
   public void setFieldCalibration(int index, int value) {
      if (index <= 5) {
         writeRegister(index + 131, value);
      }
   }

   @Override
   public void appId(int source) {
      // An active phone call forces source 2, and a non-negative sAppIdForce overrides both.
      if (DataBt.sPhoneWork == 1) {
         source = 2;
      }
      int override = DataMain.sAppIdForce;
      if (override >= 0) {
         source = override;
      }
      this.lastSource = source;
      // The low four bits of the source's registered channel select the input, and voiceOn starts
      // as 1 only for IN1.
      int channel = intParams.get(source) & 0xf;
      if (channel < 0) {
         channel = CHANNEL.IN1.code;
      }
      int voiceOn;
      if (channel == CHANNEL.IN1.code) {
         voiceOn = 1;
      } else {
         voiceOn = 0;
      }
      CustomerBase controller = DataCustomer.sCustomer;
      int switched;
      // A forced analog route from the customer module, or an extended chip on source 1, sets
      // switched and clears voiceOn.
      if (controller != null && controller.isForceArmAnalog()) {
         switched = 1;
         voiceOn = 0;
      } else {
         switched = 0;
      }
      if (switched == 0 && source == 1) {
         ModeHandler module = DataChip.sChip;
         if (module != null && ((Chip) module).isExtended()) {
            switched = 1;
            voiceOn = 0;
         }
      }
      int reroute;
      // Rerouting applies only on chip 10 with sys.carlink.type 3 and no forced switch. Source 15
      // during an extra call sets pendingFlag and reroutes with voiceOn 0. The next IN1 source
      // then clears the flag and reroutes with voiceOn 1.
      if (HandlerChip.isChip(10) && Utils.getPropForInt("sys.carlink.type", 0) == 3 && switched == 0) {
         if (source == 15 && ModuleMain.getInstance().isExtraCalling()) {
            pendingFlag = true;
            reroute = 1;
            voiceOn = 0;
         } else if (pendingFlag && voiceOn != 0) {
            pendingFlag = false;
            reroute = 1;
         } else {
            reroute = 0;
         }
      } else {
         reroute = 0;
      }
      // When AudioManager has setVoiceSwitch2iis and setAudioSwitch2iis, they are called through
      // reflection. Otherwise setWiredDeviceConnectionState is called with device 8 and state
      // voiceOn ^ 1, so voiceOn 1 passes state 0.
      if (reroute != 0) {
         String name = AudioManager.class.getName();
         Class[] types = new Class[1];
         Class<Boolean> booleanType = boolean.class;
         types[0] = booleanType;
         if (Reflection.getMethod(name, "setVoiceSwitch2iis", types) != null) {
            Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setVoiceSwitch2iis", new Class[]{booleanType}, voiceOn != 0);
            Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setAudioSwitch2iis", new Class[]{booleanType}, voiceOn != 0);
         } else {
            String managerName = AudioManager.class.getName();
            AudioManager manager = audioManager;
            Class[] stateTypes = new Class[4];
            stateTypes[1] = stateTypes[0] = int.class;
            stateTypes[2] = String.class;
            stateTypes[3] = String.class;
            Reflection.invokeObj(managerName, manager, "setWiredDeviceConnectionState", stateTypes, 8, voiceOn ^ 1, "", "");
         }
      } else if (soundLowered) {
         int saved;
         if (source == 2) {
            saved = 0;
            voiceOn = 0;
         } else if (voiceOn == 0) {
            saved = voiceOn;
            voiceOn = switched ^ 1;
         } else {
            saved = voiceOn;
         }
         String name = AudioManager.class.getName();
         Class[] types = new Class[1];
         Class<Boolean> booleanType = boolean.class;
         types[0] = booleanType;
         if (Reflection.getMethod(name, "setVoiceSwitch2iis", types) != null) {
            Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setVoiceSwitch2iis", new Class[]{booleanType}, voiceOn != 0);
            Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setAudioSwitch2iis", new Class[]{booleanType}, voiceOn != 0);
         } else {
            String managerName = AudioManager.class.getName();
            AudioManager manager = audioManager;
            Class[] stateTypes = new Class[4];
            stateTypes[1] = stateTypes[0] = int.class;
            stateTypes[2] = String.class;
            stateTypes[3] = String.class;
            Reflection.invokeObj(managerName, manager, "setWiredDeviceConnectionState", stateTypes, 8, voiceOn ^ 1, "", "");
         }
         voiceOn = saved;
      }
      setCarplayBit(voiceOn != 0);
      setInputChannel(channel);
      // sb re-applies the input gain only when DataMain.sAppId maps to the same slot, and only for
      // slots 0..47.
      int slot = DataSound.APP_ID_MAP_SB[source];
      if (slot >= 0 && slot < 48) {
         sb(slot, DataSound.SB_SRC[slot]);
      }
   }

   /**
    * Reads count bytes after sending the command and the two address bytes from Utils.byteIndex.
    * readRegister uses command 64 and keeps the first byte.
    */
   public int[] readRegisters(int command, int address, int count) {
      int[] unused = new int[count];
      return i2c.read(count, i2cAddress, false, command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0));
   }

   @Override
   public void setDspParam(int channel, int gain) {
      // value is 16 - gain, and setSpeakerGain stores 16 - value, so speakerGains ends up holding gain
      // itself. For example, gain 5 stores 5 and writes speakerLevels[5] = 24, which is why gain must
      // be 0..16.
      int value = 16 - gain;
      Log.e("C7604", "speakerGain index: " + channel + " gain: " + gain + " value: " + value);
      // Channels map to outputs as follows: 69632 and 73728 to 0 and 1, 135168 and 139264 to 2 and
      // 3, 65536 to 4, and 131072 to 5. Unknown channels give -1, which setSpeakerGain rejects.
      int speaker;
      switch (channel) {
         case 65536:
            speaker = 4;
            break;
         case 69632:
            speaker = 0;
            break;
         case 73728:
            speaker = 1;
            break;
         case 131072:
            speaker = 5;
            break;
         case 135168:
            speaker = 2;
            break;
         case 139264:
            speaker = 3;
            break;
         default:
            speaker = -1;
            break;
      }
      // super runs only when the stored gain changed, but setSpeakerGain rewrites the register
      // either way.
      if (setSpeakerGain(speaker, value)) {
         super.setDspParam(channel, gain);
      }
   }

   // Reads 24-bit words, three bytes each, most significant first
   public int[] readColors(int enabled, int command, int address, int count) {
      int byteCount = count * 3;
      int[] raw = new int[byteCount];
      int[] words = new int[count];
      int index = 0;
      // With enabled 0 no read happens and the result is all zeros. Example: bytes 0x12, 0x34,
      // 0x56 combine to 0x123456.
      if (enabled != 0) {
         raw = i2c.read(byteCount, C7604.i2cAddress, false, command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0));
      }
      for (; index < count; index++) {
         int offset = index * 3;
         words[index] = (raw[offset + 0] << 16 & 0xff0000) + (raw[offset + 1] << 8 & 0xff00) + (raw[offset + 2] & 0xff);
      }
      return words;
   }

   /**
    * Acts only when z equals balanceFollow, then stores !z. true turns following off; false turns
    * it on and immediately reapplies balance and fade. A call asking for the state already in
    * place is ignored, super call included.
    */
   @Override
   public void setDspFlag(boolean z) {
      if (balanceFollow != z) {
         return;
      }
      if (balanceFollow = !z) {
         field2Ic(null);
      }
      super.setDspFlag(z);
   }

   public int readRegister(int register) {
      return readRegisters(64, register, 1)[0] & 0xff;
   }

   // Reads the level meters, handles the automatic mute on silence and returns levels scaled to 0..255
   @Override
   public int[] buildSoundArray() {
      if (!loaded) {
         return null;
      }
      int[] levels = new int[9];
      GainConverter gainConverter = new GainConverter();
      int active = 0;
      // active becomes 1 at the first band above -140 dB and stays 1, so it means that at least
      // one band carries signal.
      for (int band = 0; band < 9; band++) {
         levels[band] = readBandLevel(band);
         if (active == 0 && levels[band] <= -140) {
            active = 0;
         } else {
            active = 1;
         }
      }
      // hasEffect() also counts as signal, so silence needs all nine meters at or below -140 dB
      // and no effect.
      int signal = active == 0 && !hasEffect() ? 0 : 1;
      if (loweringNoise) {
         if (signal == 0) {
            int count = this.silenceCount;
            // The cap at 7 lets the count pass 6 only once, so the mute writes below run a single
            // time per silent stretch.
            if (count < 7) {
               this.silenceCount = count + 1;
            }
            if (this.silenceCount == 6) {
               autoMuted = true;
               synchronized (this) {
                  int[] table0 = this.speakerLevels;
                  setFieldCalibration(0, table0[table0.length - 1]);
                  int[] table1 = this.speakerLevels;
                  setFieldCalibration(1, table1[table1.length - 1]);
                  int[] table2 = this.speakerLevels;
                  setFieldCalibration(2, table2[table2.length - 1]);
                  int[] table3 = this.speakerLevels;
                  setFieldCalibration(3, table3[table3.length - 1]);
                  // Register 137 holds 112 while auto-muted and returns to 0 on restore. Outputs
                  // 0..3 get speakerLevels[16] = 255.
                  writeRegister(137, 112);
                  writeRegisters(1, 128, 392, new int[]{gainConverter.toCode(-145.0, 0)});
                  writeRegisters(1, 128, 394, new int[]{gainConverter.toCode(-145.0, 0)});
               }
               HandlerSound.muteAmp(16, true);
            }
         } else {
            // The first read with signal after an auto-mute restores the stored speaker levels and
            // the 0 dB gains. Every read with signal then resets the count.
            if (autoMuted) {
               autoMuted = false;
               synchronized (this) {
                  writeRegister(137, 0);
                  setFieldCalibration(0, this.speakerLevels[speakerGains[0]]);
                  setFieldCalibration(1, this.speakerLevels[speakerGains[1]]);
                  setFieldCalibration(2, this.speakerLevels[speakerGains[2]]);
                  setFieldCalibration(3, this.speakerLevels[speakerGains[3]]);
                  writeRegisters(1, 128, 392, new int[]{gainConverter.toCode(0.0, 0)});
                  writeRegisters(1, 128, 394, new int[]{gainConverter.toCode(0.0, 0)});
               }
               HandlerSound.muteAmp(16, false);
            }
            this.silenceCount = 0;
         }
      }
      int[] scaled = new int[9];
      for (int band = 0; band < 9; band++) {
         // Maps -145..0 dB onto 0..255 with integer division. Example: -72 gives 73 * 255 / 145 =
         // 128, and positive levels clamp to 255.
         scaled[band] = levels[band] + 145;
         scaled[band] = scaled[band] * 255 / 145;
         scaled[band] = ToolkitMath.clamp(scaled[band], 0, 255);
      }
      return scaled;
   }

   /**
    * A read-modify-write: i1 sets or clears bit 7 of register 2, and i2, i3 and i4 set or clear
    * bits 1, 2 and 0 of register 163. All other bits keep the value read.
    */
   public void setFlagBits(int i1, int i2, int i3, int i4) {
      byte reg2 = (byte) readRegister(2);
      byte reg163 = (byte) readRegister(163);
      writeRegister(2, (byte) (i1 != 0 ? reg2 | 0xffffff80 : reg2 & 0x7f));
      byte withBit1 = (byte) (i2 != 0 ? reg163 | 2 : reg163 & ~2);
      byte withBit2 = (byte) (i3 != 0 ? withBit1 | 4 : withBit1 & ~4);
      writeRegister(163, (byte) (i4 != 0 ? withBit2 | 1 : withBit2 & ~1));
   }

   /**
    * Disabling writes level 0 to the four outputs but leaves surroundLevels untouched, so
    * re-enabling restores the stored levels.
    */
   @Override
   public void setStereoEnable(boolean enable) {
      if (stereoEnabled == enable) {
         return;
      }
      stereoEnabled = enable;
      setChannelVolume(69632, enable ? surroundLevels[0] : 0);
      setChannelVolume(73728, stereoEnabled ? surroundLevels[1] : 0);
      setChannelVolume(135168, stereoEnabled ? surroundLevels[2] : 0);
      setChannelVolume(139264, stereoEnabled ? surroundLevels[3] : 0);
      super.setStereoEnable(enable);
   }

   /**
    * Selects meter band 0..8 by writing (band + 508) << 8 to word 517, for example 130048 for band
    * 0. After a 1 ms wait it reads one 24-bit word with command 118 and converts it to dB.
    */
   public int readBandLevel(int band) {
      GainDecoder gainDecoder = new GainDecoder();
      synchronized (this) {
         writeRegisters(1, 128, 517, new int[]{band + 508 << 8 & 0xffff00});
      }
      ToolkitApp.threadSleep(1L);
      return gainDecoder.toDb(readColors(1, 118, 0, 1)[0]);
   }

   /**
    * Only index 0 updates subwooferFreq. Every call rewrites the low pass at 453 from the stored
    * frequency, and super runs only on a change.
    */
   @Override
   public void setSubwooferFreq(int index, int freq) {
      int changed;
      if (index == 0 && subwooferFreq != freq) {
         changed = 1;
         subwooferFreq = freq;
      } else {
         changed = 0;
      }
      setFilterGain(subwooferFreq, subwooferQ / 10.0F, subwooferGain);
      if (changed != 0) {
         super.setSubwooferFreq(index, freq);
      }
   }

   /**
    * A non-zero bypass writes 32 to word 62 and nothing else. Otherwise it writes 16 there, then
    * the input, total, low and high gains as linear words, then mix and 1 - mix. It also writes
    * one low pass and one high pass at the cutoff, each sent twice (38/43 and 49/54). Example: mix
    * 1.0 encodes as 4194304 and its inverse as 0.
    */
   public void setCoefficients(int bypass, double inputGain, double totalGain, double lowGain, double highGain, double mix, int cutoff) {
      Log.e("C7604",
            " StEn Coef--> passflag : " + bypass + " igain : " + inputGain + " tgain : " + totalGain + " lgain : " + lowGain + " hgain : "
            + highGain + " mgain : " + mix + " FC : " + cutoff);
      Log.e("AK7604",
            " StEn Coef--> passflag : " + bypass + " igain : " + inputGain + " tgain : " + totalGain + " lgain : " + lowGain + " hgain : "
            + highGain + " mgain : " + mix + " FC : " + cutoff);
      ChannelCodec channelCodec = new ChannelCodec();
      ShelfCoefficients shelfCoefficients = new ShelfCoefficients();
      synchronized (this) {
         if (bypass != 0) {
            writeRegisters(1, 128, 62, new int[]{channelCodec.switchCode(1)});
         } else {
            writeRegisters(1, 128, 62, new int[]{channelCodec.switchCode(0)});
            writeRegisters(1, 128, 36, new int[]{shelfCoefficients.inputGainCode(inputGain)});
            writeRegisters(1, 128, 37, new int[]{shelfCoefficients.totalGainCode(totalGain)});
            writeRegisters(1, 128, 48, new int[]{shelfCoefficients.lowGainCode(lowGain)});
            writeRegisters(1, 128, 61, new int[]{shelfCoefficients.highGainCode(highGain)});
            writeRegisters(1, 128, 60, new int[]{shelfCoefficients.mixCode(mix)});
            writeRegisters(1, 128, 59, new int[]{shelfCoefficients.mixInverseCode(mix)});
            int[] lowPass = shelfCoefficients.computeCoefficients(1, cutoff, 0.70711, 1);
            writeRegisters(1, 132, 38, lowPass);
            writeRegisters(1, 132, 43, lowPass);
            int[] highPass = shelfCoefficients.computeCoefficients(0, cutoff, 0.70711, 1);
            writeRegisters(1, 132, 49, highPass);
            writeRegisters(1, 132, 54, highPass);
         }
      }
   }

   @Override
   public void setSubwooferOn(boolean on) {
      super.setSubwooferOn(on);
   }

   /**
    * Writes a format-1 low pass at freq, with q 0.70711 and zero gain, to word 453.
    */
   public void setFilterGain(int freq, double q, double gain) {
      BiquadCoefficients biquadCoefficients = new BiquadCoefficients();
      synchronized (this) {
         writeRegisters(1, 137, 453, biquadCoefficients.computeCoefficients(1, 1, freq, 0.70711, 0.0, 1));
      }
   }

   /**
    * 65536 and 131072 fan out to both stages of the front or rear pair. Each stage stores its
    * value and rewrites its filter through setFieldScale even when the value is unchanged; super
    * runs only on a change.
    */
   @Override
   public void setHpfFreq(int channel, int freq) {
      int changed = 1;
      int unchanged = 0;
      int address;
      switch (channel) {
         case 65536:
            setHpfFreq(65552, freq);
            setHpfFreq(65568, freq);
            address = -1;
            changed = 0;
            break;
         case 65552:
            {
               int[] freqs = hpfFreqs;
               if (freqs[0] == freq) {
                  changed = 0;
               }
               address = 375;
               freqs[0] = freq;
               break;
            }
         case 65568:
            {
               int[] freqs = hpfFreqs;
               changed = freqs[1] != freq ? 1 : unchanged;
               address = 364;
               freqs[1] = freq;
               break;
            }
         case 131072:
            setHpfFreq(131088, freq);
            setHpfFreq(131104, freq);
            address = -1;
            changed = 0;
            break;
         case 131088:
            {
               int[] freqs = hpfFreqs;
               if (freqs[2] == freq) {
                  changed = 0;
               }
               address = 422;
               freqs[2] = freq;
               break;
            }
         case 131104:
            {
               int[] freqs = hpfFreqs;
               if (freqs[3] == freq) {
                  changed = 0;
               }
               address = 411;
               freqs[3] = freq;
               break;
            }
         default:
            address = -1;
            changed = 0;
            break;
      }
      if (address > 0) {
         setFieldScale(address, freq);
         if (changed != 0) {
            super.setHpfFreq(channel, freq);
         }
      }
   }

   /**
    * Shares word 62 with setCoefficients. On writes 16, the same value setCoefficients writes when
    * not bypassed, and off writes 32; the stereo coefficients are not recomputed.
    */
   public void setSurroundSwitch(int on) {
      ChannelCodec channelCodec = new ChannelCodec();
      synchronized (this) {
         if (on != 0) {
            writeRegisters(1, 128, 62, new int[]{channelCodec.surroundSwitchCode(0)});
         } else {
            writeRegisters(1, 128, 62, new int[]{channelCodec.surroundSwitchCode(1)});
         }
      }
   }

   /**
    * Scales a 0..100 level to 0..384, then LevelPacker produces (576 - scaled) << 8. Example:
    * level 25 gives 96 and 480 << 8 = 122880, and level 0 gives 147456. Speakers 0..3 go to 350,
    * 352, 397 and 399, and other values write nothing.
    */
   public void setSpeakerCoef(int speaker, int level) {
      int scaled = level * 384 / 100;
      LevelPacker levelPacker = new LevelPacker();
      synchronized (this) {
         if (speaker != 0) {
            if (speaker != 1) {
               if (speaker != 2) {
                  if (speaker == 3) {
                     writeRegisters(1, 128, 399, new int[]{levelPacker.pack(0, 576, scaled)});
                  }
               } else {
                  writeRegisters(1, 128, 397, new int[]{levelPacker.pack(0, 576, scaled)});
               }
            } else {
               writeRegisters(1, 128, 352, new int[]{levelPacker.pack(0, 576, scaled)});
            }
         } else {
            writeRegisters(1, 128, 350, new int[]{levelPacker.pack(0, 576, scaled)});
         }
      }
   }

   /**
    * Derives four output gains from balance and fade, each 0..16, taking the larger of the two
    * relevant values. During a call with useModeSoundField set, the customer's calling values
    * replace them. Example: balance 0, fade 8 gives front left 8, front right 16, rear left 8 and
    * rear right 16. Skipped unless loaded, balanceFollow is set and the outputs are not
    * auto-muted.
    */
   @Override
   public void field2Ic(int[] array) {
      if (loaded && balanceFollow && !autoMuted) {
         int balance = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
         int fade = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
         if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] values = DataCustomer.sCustomer.balfadeOfCalling();
            balance = values[0];
            fade = values[1];
         }
         int frontLeft = Math.max(balance, fade);
         int balanceInverse = 16 - balance;
         int frontRight = Math.max(balanceInverse, fade);
         int fadeInverse = 16 - fade;
         int rearLeft = Math.max(balance, fadeInverse);
         int rearRight = Math.max(balanceInverse, fadeInverse);
         setDspParam(69632, frontLeft);
         setDspParam(73728, frontRight);
         setDspParam(135168, rearLeft);
         setDspParam(139264, rearRight);
         super.field2Ic(null);
      }
   }

   /**
    * Word 14 holds the main volume as a linear gain; -6 dB encodes to about 1051065.
    */
   public void setMainVolumeCode(double db) {
      DecibelToCodec decibelToCodec = new DecibelToCodec();
      synchronized (this) {
         writeRegisters(1, 128, 14, new int[]{decibelToCodec.toCode(db)});
      }
   }

   /**
    * A negative channel counts as IN1, and the result is 1 only for IN1. Unlike appId, this does
    * not mask the channel to four bits.
    */
   @Override
   public int getSourceState(int source) {
      int channel = intParams.get(source);
      return (channel < 0 ? CHANNEL.IN1.code : channel) == CHANNEL.IN1.code ? 1 : 0;
   }

   /**
    * Does nothing while stereo is disabled, and levels outside 0..100 become 0. 1073741824 applies
    * the level to all four outputs through recursive calls; its own setChannelVolume call then
    * matches no output.
    */
   @Override
   public void setTone(int speaker, int level) {
      if (!stereoEnabled) {
         return;
      }
      int changed = 0;
      if (level > 100 || level < 0) {
         level = 0;
      }
      int one = 1;
      switch (speaker) {
         case 69632:
            {
               int[] levels = surroundLevels;
               changed = level == levels[0] ? 0 : one;
               levels[0] = level;
               break;
            }
         case 73728:
            {
               int[] levels = surroundLevels;
               if (level != levels[1]) {
                  changed = 1;
               }
               levels[1] = level;
               break;
            }
         case 135168:
            {
               int[] levels = surroundLevels;
               if (level != levels[2]) {
                  changed = 1;
               }
               levels[2] = level;
               break;
            }
         case 139264:
            {
               int[] levels = surroundLevels;
               if (level != levels[3]) {
                  changed = 1;
               }
               levels[3] = level;
               break;
            }
         case 1073741824:
            {
               int[] levels = surroundLevels;
               if (level != levels[0] || level != levels[1] || level != levels[2] || level != levels[3]) {
                  changed = 1;
               }
               setTone(69632, level);
               setTone(73728, level);
               setTone(135168, level);
               setTone(139264, level);
               break;
            }
         default:
            break;
      }
      // The level is written even when unchanged; persisting and the super call happen only after
      // a change.
      setChannelVolume(speaker, level);
      if (changed == 0) {
         return;
      }
      persistArray(AudioDevice.STORE.SURRLEVEL, surroundLevels);
      super.setTone(speaker, level);
   }

   /**
    * Sends the command, the two address bytes and the data through i2c.write and returns the
    * helper's result; writeRegister uses it with command 192.
    */
   public int readRegistersRaw(int command, int address, int[] data) {
      return i2c.write(i2cAddress, new int[]{command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0)}, data);
   }

   /**
    * Only 1 counts as on. The switch write comes after the superclass call.
    */
   @Override
   public void loud(int i) {
      loudnessOn = i == 1;
      super.loud(i);
      setSurroundMode(loudnessOn ? 1 : 0);
   }

   // Sends 24-bit words as three bytes each, then issues the 164 command
   public synchronized int writeRegisters(int enabled, int command, int address, int[] words) {
      // The method is synchronized on this, the same lock the callers' synchronized (this) blocks
      // hold, so a caller's group of writes does not interleave with other writers. Java locks are
      // reentrant, so the nesting does not deadlock.
      int[] bytes = new int[words.length * 3];
      if (enabled != 0) {
         for (int index = 0; index < words.length; index++) {
            int offset = index * 3;
            bytes[offset + 0] = words[index] >> 16 & 0xff;
            bytes[offset + 1] = words[index] >> 8 & 0xff;
            bytes[offset + 2] = words[index] & 0xff;
         }
         // The header is the command followed by the high and low address byte, and a separate
         // one-byte 164 write follows every block. Example: word 0x200000 becomes the bytes 0x20,
         // 0x00, 0x00.
         i2c.write(C7604.i2cAddress, new int[]{command, address >> 8 & 0xff, address & 0xff}, bytes);
         i2c.write(C7604.i2cAddress, new int[]{164}, 0, 0);
         return 1;
      }
      return 0;
   }

   /**
    * Reacts only when slot is in 0..47 and the current app (0..19) maps to it; the value then
    * drives applyVolumeCurve.
    */
   @Override
   public void sb(int slot, int value) {
      if (slot >= 0 && slot < 48) {
         int source = DataMain.sAppId;
         if (source >= 0 && source < 20 && DataSound.APP_ID_MAP_SB[source] == slot) {
            applyVolumeCurve(value);
         }
      }
   }

   /**
    * Writes only the switch word. The stereo coefficients are recomputed when setStereoParam runs,
    * and scheduleDelayedPoll chooses bypass from surroundOn.
    */
   @Override
   public void setSurrOn(boolean on) {
      if (surroundOn == on) {
         return;
      }
      surroundOn = on;
      setSurroundSwitch(on ? 1 : 0);
      super.setSurrOn(on);
   }

   /**
    * A single register write: command 192, two address bytes and one value, with no 164 follow-up
    * as in writeRegisters.
    */
   public int writeRegister(int register, int value) {
      return readRegistersRaw(192, register, new int[]{value});
   }

   /**
    * Restores the per-instance state after super.loadSettings. The defaults passed here match the
    * constructor's initial values, such as 200 Hz and Q 40 for the subwoofer and 20 and 200 for
    * the crossovers.
    */
   @Override
   public void loadSettings() {
      super.loadSettings();
      stereoEnabled = getPersistInt(AudioDevice.STORE.STEREO_ENABLE, 1) == 1;
      surroundOn = getPersistInt(AudioDevice.STORE.SURRON, 0) == 1;
      surroundLevels = getPersistArray(AudioDevice.STORE.SURRLEVEL, surroundLevels);
      iirLevel = getPersistInt(AudioDevice.STORE.IIRA, 8);
      subwooferFreq = getPersistInt(AudioDevice.STORE.SBWLFREQ, 200);
      subwooferQ = getPersistInt(AudioDevice.STORE.SUBWOOF_QVAL, 40);
      stereoParams = getPersistArray(AudioDevice.STORE.STEREO_PAEAM, stereoParams);
      speakerGains = getPersistArray(AudioDevice.STORE.SPEAKER_GAINS, speakerGains);
      noiseGate = getPersistArray(AudioDevice.STORE.NOISE_GATE, noiseGate);
      frontBass[0] = getPersistInt(AudioDevice.STORE.P2BFFREQ, 0);
      frontBass[1] = getPersistInt(AudioDevice.STORE.P2BFGAIN, 0);
      rearBass[0] = getPersistInt(AudioDevice.STORE.P2BRFREQ, 0);
      rearBass[1] = getPersistInt(AudioDevice.STORE.P2BRGAIN, 0);
      hpfFreqs[0] = getPersistInt(AudioDevice.STORE.HPFFA, 20);
      hpfFreqs[1] = getPersistInt(AudioDevice.STORE.HPFFB, 200);
      hpfFreqs[2] = getPersistInt(AudioDevice.STORE.HPFRA, 20);
      hpfFreqs[3] = getPersistInt(AudioDevice.STORE.HPFRB, 200);
   }

   /**
    * Type 0 always counts as changed. Any other type counts as unchanged only when eqData equals
    * its stored curve element by element, and getEqCurveForType here never returns null.
    */
   public boolean isChanged(int[] eqData, int type) {
      boolean z = true;
      if (type == 0) {
         return true;
      }
      int[] curve = getEqCurveForType(type);
      return curve != null && Arrays.equals(eqData, curve) ? false : z;
   }

   /**
    * params are (frequency, q times 10, gain index), an order that differs from the eqTable
    * layout, so callers swap the last two. Example: (1000, 40, 14) gives q 4.0 and eqGainSteps[14]
    * = +4 dB. Invalid bands and parameter counts other than eqParamNum are ignored, and the gain
    * index is capped at 20.
    */
   public void applyBandFilter(int band, int... params) {
      if (band >= 0 && band < eqBandCount && params.length == eqParamNum) {
         int step = Math.min(eqGainSteps.length - 1, params[2]);
         if (band < 20) {
            setBandGain(band, 1, params[0], params[1] / 10.0F, eqGainSteps[step]);
         } else {
            setBandGain(band, 0, params[0], params[1] / 10.0F, eqGainSteps[step]);
         }
      }
   }

   /**
    * Converts each eqTable-layout triplet (frequency, gain index, q) into applyBandFilter order.
    * Values that do not fill a whole band are dropped by the integer division.
    */
   public void applyAllBands(int[] values) {
      int bandCount = values.length / this.eqParamNum;
      for (int band = 0; band < bandCount; band++) {
         int[] params = new int[3];
         int paramNum = this.eqParamNum;
         params[0] = values[band * paramNum];
         params[1] = values[band * paramNum + 2];
         params[2] = values[paramNum * band + 1];
         applyBandFilter(band, params);
      }
   }

   /**
    * i must be 0..10 to index subwooferLevels. While lastMixState is set, index 0 (255) is written
    * instead, but super still receives i.
    */
   @Override
   public void subwoof(int i) {
      int level = lastMixState ? 0 : i;
      setFieldCalibration(5, subwooferLevels[level]);
      super.subwoof(i);
   }

   /**
    * Stores 16 - gain, and persists and flushes the whole array only on a change. It always
    * rewrites register 131 + speaker from speakerLevels, so a repeated call still refreshes the
    * chip. Returns whether the stored value changed.
    */
   public boolean setSpeakerGain(int speaker, int gain) {
      boolean changed = false;
      if (speaker >= 0) {
         int[] gains = speakerGains;
         if (speaker < gains.length) {
            int current = gains[speaker];
            int level = 16 - gain;
            if (current != level) {
               gains[speaker] = level;
               SharedPreferencesUtils prefs = this.settingStore;
               AudioDevice.STORE store = AudioDevice.STORE.SPEAKER_GAINS;
               prefs.putIntArray(store.ordinal(), speakerGains);
               this.settingStore.flush(store.ordinal());
               changed = true;
            }
            Log.e("C7604", "fieldToSpeaker index: " + speaker + " gain: " + gain);
            setFieldCalibration(speaker, speakerLevels[speakerGains[speaker]]);
         }
      }
      return changed;
   }

   // Returns the stored curve for the type, repeating it when it is shorter than the full table
   public int[] getEqCurveForType(int type) {
      int[] curve = new int[eqBandCount * this.eqParamNum];
      int[] customEq = getCustomEq(type);
      if (customEq != null) {
         int length = customEq.length;
         int bandCount = eqBandCount;
         int paramNum = this.eqParamNum;
         if (length == bandCount * paramNum) {
            System.arraycopy(customEq, 0, curve, 0, length);
         } else if (length < bandCount * paramNum) {
            System.arraycopy(customEq, 0, curve, 0, length);
            System.arraycopy(customEq, 0, curve, length, eqBandCount * this.eqParamNum - length);
         }
      }
      return curve;
   }

   /**
    * Clamps the index to 0..36 and stores it in mixVolume. The looked-up value divided by 10 is
    * then passed to setVolumeCurve as the decibel level.
    */
   @Override
   public void setMixVolume(int i) {
      setVolumeCurve(1, getVolumeFromTable(mixVolume = Math.max(0, Math.min(i, mixVolumeTable.length - 1)), mixVolumeTable) / 10, 0);
   }

   /**
    * The low-pass addresses 364 and 411 store frequencies in hundreds of Hz, so 200 becomes 20000.
    * 375 and 422 go to setBandGainB and every other address to setBandGainA, all at q 0.70711.
    */
   public void setFieldScale(int address, int value) {
      int scale;
      if (address != 364 && address != 411) {
         scale = 1;
      } else {
         scale = 100;
      }
      if (address != 375 && address != 422) {
         setBandGainA(address, value * scale, 0.70711);
      } else {
         setBandGainB(address, value * scale, 0.70711);
      }
   }

   /**
    * Bass is a low shelf at 320 Hz written as ten words to 20, and treble a high shelf at 2000 Hz
    * written as five words with shift 2 to 30. Both index the gain tables by mainVolume, which
    * must stay within 0..36.
    */
   public final void applyEqCurves() {
      synchronized (this) {
         BiquadCoefficients biquadCoefficients = new BiquadCoefficients();
         writeRegisters(1, 137, 20, biquadCoefficients.computeCoefficients(1, 4, 320, 0.70711, loudnessBassGains[mainVolume], 1));
         writeRegisters(1, 132, 30, biquadCoefficients.computeCoefficients(0, 3, 2000, 0.70711, loudnessTrebleGains[mainVolume], 2));
      }
   }

   /**
    * Clamps the value to 0..20, and notifies HandlerSound and persists only on a change. For
    * indexes 0..4 it recomputes and writes the whole stereo block on every call.
    */
   public void setStereoParam(int index, int value) {
      if (index < 0 && index >= stereoParams.length) {
         return;
      }
      int clamped = Math.max(0, Math.min(value, this.stereoGains.length - 1));
      if (index == 0 || index == 1 || index == 2 || index == 3 || index == 4) {
         int[] params = stereoParams;
         if (params[index] != clamped) {
            params[index] = clamped;
            HandlerSound.update(63, index, clamped);
            persistArray(AudioDevice.STORE.STEREO_PAEAM, stereoParams);
         }
         int bypass = !surroundOn ? 1 : 0;
         int[] gains = this.stereoGains;
         int[] current = stereoParams;
         setCoefficients(bypass, 0.0, gains[current[0]], gains[current[1]], gains[current[2]], current[3] / 10.0F, stereoFrequencies[current[4]]);
      }
   }

   @Override
   public int getDeviceVolume() {
      return super.getDeviceVolume();
   }

   /**
    * Only the four output channel codes reach setSpeakerCoef; other codes, such as 1073741824 from
    * setTone, are ignored.
    */
   public void setChannelVolume(int channel, int level) {
      int speaker;
      switch (channel) {
         case 69632:
            speaker = 0;
            break;
         case 73728:
            speaker = 1;
            break;
         case 135168:
            speaker = 2;
            break;
         case 139264:
            speaker = 3;
            break;
         default:
            speaker = -1;
            break;
      }
      if (speaker >= 0) {
         setSpeakerCoef(speaker, level);
      }
   }

   /**
    * Muting writes 255 to outputs 0..3 and the mute code 0 to 392 and 394. Unmuting is skipped
    * while auto-muted, leaving the restore to buildSoundArray. Otherwise field2Ic reapplies the
    * balance levels and both gains return to 2097152 (0 dB).
    */
   @Override
   public void muteAmp(boolean mute) {
      super.muteAmp(mute);
      GainConverter gainConverter = new GainConverter();
      synchronized (this) {
         if (mute) {
            int[] table0 = this.speakerLevels;
            setFieldCalibration(0, table0[table0.length - 1]);
            int[] table1 = this.speakerLevels;
            setFieldCalibration(1, table1[table1.length - 1]);
            int[] table2 = this.speakerLevels;
            setFieldCalibration(2, table2[table2.length - 1]);
            int[] table3 = this.speakerLevels;
            setFieldCalibration(3, table3[table3.length - 1]);
            writeRegisters(1, 128, 392, new int[]{gainConverter.toCode(-145.0, 0)});
            writeRegisters(1, 128, 394, new int[]{gainConverter.toCode(-145.0, 0)});
         } else if (!autoMuted) {
            field2Ic(null);
            writeRegisters(1, 128, 392, new int[]{gainConverter.toCode(0.0, 0)});
            writeRegisters(1, 128, 394, new int[]{gainConverter.toCode(0.0, 0)});
         }
      }
   }

   /**
    * Loads the curve for the mode into eqTable and the chip, then reports it through
    * HandlerSound.eqSrc as separate gain-slot, frequency and q-slot arrays. For a non-zero mode
    * whose curve already equals eqTable, nothing happens.
    */
   @Override
   public void onModeChanged(int type) {
      int[] curve = getEqCurveForType(type);
      if (isChanged(this.eqTable, type)) {
         int[] eqTable = this.eqTable;
         int length = curve.length;
         int band = 0;
         System.arraycopy(curve, 0, eqTable, 0, length);
         int bandCount = eqBandCount;
         int[] leftGains = new int[bandCount];
         int[] freqs = new int[bandCount];
         int[] rightGains = new int[bandCount];
         for (; band < eqBandCount; band++) {
            int paramNum = this.eqParamNum;
            freqs[band] = curve[band * paramNum];
            leftGains[band] = curve[band * paramNum + 1];
            rightGains[band] = curve[paramNum * band + 2];
         }
         applyAllBands(curve);
         HandlerSound.eqSrc(leftGains, freqs, rightGains, eqBandCount, this);
      }
   }

   /**
    * Returns the gain slot of eqData for the band, or 0 when eqData is null.
    */
   @Override
   public int getEqBandGain(int band) {
      int[] data = eqData;
      if (data != null) {
         int paramNum = this.eqParamNum;
         if (band * paramNum <= data.length) {
            return data[band * paramNum + 1];
         }
      }
      return 0;
   }

   public void setNothing(int i, double d, int i2, int i3) {}

   @Override
   public void setBalanceParam(int type, int level) {}

   @Override
   public int getLastTableValue() {
      return 120;
   }

   @Override
   public int getFirstTableValue() {
      return -700;
   }

   /**
    * Converts doubles into the chip's 24-bit words. q1d_q0d gives one signed word with q integer
    * bits, scaled by 2^(23 - q). The fix/frac pair splits a wider value into a 16-bit integer part
    * shifted left by 8 and a 23-bit fraction.
    */
   public class FixedPointEncoder {
      // Signed value to 24-bit two's complement with the given number of integer bits
      public int q1d_q0d(double input, int q) {
         // Example with q 2: 1.0 becomes 2^21 = 2097152, and -1.0 becomes -2097152 + 2^24 =
         // 14680064. Out-of-range values saturate at -2^23 or 2^23 - 1 before the two's complement
         // step, and 0.5 is added for rounding.
         double value = max(-8.388608E06, min(8.388607E06, input * (float) Math.pow(2.0, 23 - q)));
         return (int) clamp((value < 0.0 ? value + 1.6777216E07 : value) + 0.5, 0.0, 1.6777215E07);
      }

      // Integer part of a 32-bit coefficient, shifted into the upper bytes
      public int q1dfix_q0d(double input, int q) {
         // The input is scaled by 2^(15 - q), negatives wrap by adding 65536, and the integer part
         // is truncated and shifted into bits 8..23. Example with q 1 and input 0.5: 8192 * 256 =
         // 2097152.
         double value = max(-32768.0, min(32767.99998474, input * Math.pow(2.0, 15 - q)));
         return (int) (double) (int) clamp(value < 0.0 ? value + 65536.0 : value, 0.0, 65535.0) * 256;
      }

      // Fractional part of a 32-bit coefficient
      public int q1dfrac_q0d(double input, int q) {
         // Uses the same scaling as q1dfix_q0d and encodes the part that truncation dropped in 23
         // bits. Example with q 1 and input -0.3: -4915.2 + 65536 = 60620.8, so the fraction 0.8
         // gives 6710886.
         double value = max(-32768.0, min(32767.99998474, input * Math.pow(2.0, 15 - q)));
         if (value < 0.0) {
            value += 65536.0;
         }
         return (int) clamp((value - (int) value) * 8.388608E06 + 0.5, 0.0, 8.388607E06);
      }

      public double max(double a, double b) {
         return Math.max(a, b);
      }

      public double min(double a, double b) {
         return Math.min(a, b);
      }

      public double clamp(double value, double lowerLimit, double upperLimit) {
         return Math.max(Math.min(value, upperLimit), lowerLimit);
      }
   }

   /**
    * Setters compare these codes, 0..3, against entries of intParams and against setInputChannel's
    * argument.
    */
   public enum CHANNEL {
      IN1(0),
      IN2(1),
      IN3(2),
      IN4(3);

      public int code;

      CHANNEL(int code) {
         this.code = code;
      }

      /**
       * Returns a new array on each call.
       */
      public static CHANNEL[] all() {
         return new CHANNEL[]{IN1, IN2, IN3, IN4};
      }
   }

   /**
    * Produces a linear gain word with 2 integer bits. A non-zero invertGain negates the amplitude,
    * so inverted 0 dB encodes as 14680064.
    */
   public class GainConverter {
      public int toCode(double gainInDb, int invertGain) {
         double linearAmplitude;
         // -145 dB or lower encodes as 0, the mute value that muteAmp and buildSoundArray write.
         if (gainInDb <= -145.0) {
            linearAmplitude = 0.0;
         } else {
            // Limit maximum gain to 12 dB
            linearAmplitude = Math.pow(10.0, (gainInDb > 12.0 ? 12.0 : gainInDb) / 20.0);
         }
         double signed = invertGain != 0 ? -linearAmplitude : linearAmplitude;
         return C7604.this.encoder.q1d_q0d(signed, 2);
      }
   }

   /**
    * The inverse conversion for meter readings. Full scale 2^23 is 0 dB, 4194304 gives -6 (-6.02
    * truncated), 0 gives -145, and words above 2^23 give positive values.
    */
   public class GainDecoder {
      public int toDb(int gain) {
         return gain == 0 ? -145 : (int) (Math.log10(gain / Math.pow(2.0, 23.0)) * 20.0);
      }
   }

   /**
    * Same conversion as GainConverter without inversion. Example: +20 dB is clamped to +12 dB,
    * which encodes at about 8.35 million.
    */
   public class DecibelToCodec {
      public int toCode(double value) {
         double linear = value <= -145.0 ? 0.0 : Math.pow(10.0, (value > 12.0 ? 12.0 : value) / 20.0);
         return C7604.this.encoder.q1d_q0d(linear, 2);
      }
   }

   /**
    * Both methods return 16 for 0 and 32 for any other value; each caller decides which argument
    * means on.
    */
   public class ChannelCodec {
      public int switchCode(int channel) {
         return (channel == 0 ? 1 : 2) * 16;
      }

      public int surroundSwitchCode(int channel) {
         return (channel == 0 ? 1 : 2) * 16;
      }
   }

   // Biquad filters: 0 high pass, 1 low pass, 2 peaking, 3 high shelf, 4 low shelf
   public class BiquadCoefficients {
      /**
       * Intermediate values that prepare sets and computeCoefficients reads. Every caller creates
       * its own instance, so these values are never shared between writes.
       */
      public double omega;
      public double sinW0;
      public double cosW0;
      public double alpha;
      public double gainA;
      public double shelfSlope;

      /**
       * Coefficients are divided by a0 and emitted in the order b0, b1, a1, a2, b2. For the pass
       * and peaking types, the value named a2 holds 2cos(w0)/a0 and the one named a1 the negated
       * remaining term. Format 0 encodes each coefficient with q1d_q0d, and any other format as
       * fix/frac pairs, giving 5 or 10 words.
       */
      public int[] computeCoefficients(int format, int type, int frequency, double q, double gain, int shift) {
         prepare(type, frequency, q, gain);
         double b0 = 0.0;
         double a1;
         double a2;
         double b2;
         double b1;
         double norm;
         double numerator;
         if (type != 0) {
            if (type != 1) {
               if (type != 2) {
                  if (type != 3) {
                     if (type != 4) {
                        a1 = 0.0;
                        a2 = 0.0;
                        b2 = 0.0;
                        b1 = 0.0;
                     } else {
                        // The shelf slope term sqrt(A / q) uses the q argument directly:
                        // setSurroundGain passes 1.0 and applyEqCurves passes 0.70711.
                        double sqrt = Math.sqrt(gainA / q);
                        shelfSlope = sqrt;
                        double amp = gainA;
                        double cos = cosW0;
                        double sin = sinW0;
                        double a0 = amp + 1.0 + (amp - 1.0) * cos + sqrt * sin;
                        a1 = -(amp + 1.0 + (amp - 1.0) * cos - sqrt * sin) / a0;
                        b1 = 2.0 * amp * (amp - 1.0 - (amp + 1.0) * cos) / a0;
                        a2 = -((amp - 1.0 + (amp + 1.0) * cos) * -2.0) / a0;
                        b2 = amp * (amp + 1.0 - (amp - 1.0) * cos + sqrt * sin) / a0;
                        b0 = (amp + 1.0 - (amp - 1.0) * cos - sqrt * sin) * amp / a0;
                     }
                  } else {
                     double sqrt = Math.sqrt(gainA / q);
                     shelfSlope = sqrt;
                     double amp = gainA;
                     double cos = cosW0;
                     double sin = sinW0;
                     double a0 = amp + 1.0 - (amp - 1.0) * cos + sqrt * sin;
                     b2 = amp * (amp + 1.0 + (amp - 1.0) * cos + sqrt * sin) / a0;
                     a1 = -(amp + 1.0 - (amp - 1.0) * cos - sqrt * sin) / a0;
                     b1 = -2.0 * amp * (amp - 1.0 + (amp + 1.0) * cos) / a0;
                     a2 = -((amp - 1.0 - (amp + 1.0) * cos) * 2.0) / a0;
                     b0 = (amp + 1.0 + (amp - 1.0) * cos - sqrt * sin) * amp / a0;
                  }
               } else {
                  // The peaking filter divides alpha by A in the denominator, so at 0 dB, where A
                  // is 1, a0 is simply 1 + alpha.
                  double alpha = this.alpha;
                  double amp = gainA;
                  double a0 = alpha / amp + 1.0;
                  double cos = cosW0;
                  a2 = cos * 2.0 / a0;
                  a1 = -(1.0 - alpha / amp) / a0;
                  b1 = cos * -2.0 / a0;
                  b2 = (alpha * amp + 1.0) / a0;
                  b0 = (1.0 - alpha * amp) / a0;
               }
            } else {
               double alpha = this.alpha;
               norm = alpha + 1.0;
               double cos = cosW0;
               b0 = (1.0 - cos) / 2.0 / norm;
               b1 = (1.0 - cos) / norm;
               a1 = -(1.0 - alpha) / norm;
               a2 = cos * 2.0 / norm;
               numerator = 1.0 - cos;
               b2 = numerator / 2.0 / norm;
            }
         } else {
            double alpha = this.alpha;
            norm = alpha + 1.0;
            double cos = cosW0;
            b0 = (cos + 1.0) / 2.0 / norm;
            b1 = -(cos + 1.0) / norm;
            a1 = -(1.0 - alpha) / norm;
            a2 = cos * 2.0 / norm;
            numerator = cos + 1.0;
            b2 = numerator / 2.0 / norm;
         }
         if (format == 0) {
            return new int[]{C7604.this.encoder.q1d_q0d(b0, shift), C7604.this.encoder.q1d_q0d(b1, shift), C7604.this.encoder.q1d_q0d(a1, shift),
                  C7604.this.encoder.q1d_q0d(a2, shift), C7604.this.encoder.q1d_q0d(b2, shift)};
         }
         return new int[]{C7604.this.encoder.q1dfix_q0d(b0, shift), C7604.this.encoder.q1dfrac_q0d(b0, shift), C7604.this.encoder.q1dfix_q0d(b1, shift),
               C7604.this.encoder.q1dfrac_q0d(b1, shift), C7604.this.encoder.q1dfix_q0d(a1, shift), C7604.this.encoder.q1dfrac_q0d(a1, shift), C7604.this.encoder.q1dfix_q0d(a2, shift),
               C7604.this.encoder.q1dfrac_q0d(a2, shift), C7604.this.encoder.q1dfix_q0d(b2, shift), C7604.this.encoder.q1dfrac_q0d(b2, shift)};
      }

      /**
       * omega is 2 pi f / 48000, so 1000 Hz gives about 0.1309 rad, and alpha = sin(omega) / 2q is
       * about 0.0923 at q 0.70711. Both branches give A = 10^(gain/40), because sqrt(10^(g/20))
       * equals 10^(g/40).
       */
      public void prepare(int type, int frequency, double q, double gain) {
         sinW0 = Math.sin(omega = frequency * 6.283185307179586 / 48000.0);
         cosW0 = Math.cos(omega);
         alpha = sinW0 / (q * 2.0);
         if (type != 2 && type != 3 && type != 4) {
            gainA = Math.sqrt(Math.pow(10.0, gain / 20.0));
         } else {
            gainA = Math.pow(10.0, gain / 40.0);
         }
      }
   }

   /**
    * Subtraction binds tighter than <<, so the result is (minus1 + minus2 - multiplier) << 8. With
    * 0 and 576 as the first two arguments, the value lands in bits 8..23 of the 24-bit word.
    */
   public class LevelPacker {
      public int pack(int minus1, int minus2, int multiplier) {
         return minus1 + minus2 - multiplier << 8;
      }
   }

   /**
    * Builds only high-pass (type 0) and low-pass (type 1) filters, each emitted as five single
    * words. The gain helpers convert dB to linear words with 2 integer bits, and the mix helpers
    * use 1 integer bit.
    */
   public class ShelfCoefficients {
      public double omega;
      public double sinW0;
      public double cosW0;
      public double alpha;
      public final double unityGainDb;
      public final double muteGainDb;

      public ShelfCoefficients() {
         unityGainDb = 0.0;
         muteGainDb = -145.0;
      }

      // Type 0 is a high pass, type 1 a low pass
      public int[] computeCoefficients(int shelfType, int freq, double q, int shift) {
         // Uses the same pass formulas and word order as BiquadCoefficients in format 0; any other
         // type gives zeros.
         prepare(shelfType, freq, q);
         double b0 = 0.0;
         double b1;
         double a1;
         double a2;
         double b2;
         if (shelfType != 0) {
            if (shelfType != 1) {
               b1 = 0.0;
               a1 = 0.0;
               a2 = 0.0;
               b2 = 0.0;
            } else {
               double alpha = this.alpha;
               double a0 = alpha + 1.0;
               double cos = cosW0;
               a1 = -(1.0 - alpha) / a0;
               b2 = (1.0 - cos) / 2.0 / a0;
               b0 = (1.0 - cos) / 2.0 / a0;
               b1 = (1.0 - cos) / a0;
               a2 = cos * 2.0 / a0;
            }
         } else {
            double alpha = this.alpha;
            double a0 = alpha + 1.0;
            double cos = cosW0;
            b1 = -(cos + 1.0) / a0;
            b2 = (cos + 1.0) / 2.0 / a0;
            a2 = cos * 2.0 / a0;
            a1 = -(1.0 - alpha) / a0;
            b0 = (cos + 1.0) / 2.0 / a0;
         }
         return new int[]{C7604.this.encoder.q1d_q0d(b0, shift), C7604.this.encoder.q1d_q0d(b1, shift), C7604.this.encoder.q1d_q0d(a1, shift),
               C7604.this.encoder.q1d_q0d(a2, shift), C7604.this.encoder.q1d_q0d(b2, shift)};
      }

      public int highGainCode(double gainDb) {
         double linear = gainDb <= -145.0 ? 0.0 : Math.pow(10.0, gainDb / 20.0);
         return C7604.this.encoder.q1d_q0d(linear, 2);
      }

      public int inputGainCode(double gainDb) {
         double linear = gainDb <= -145.0 ? 0.0 : Math.pow(10.0, gainDb / 20.0);
         return C7604.this.encoder.q1d_q0d(linear, 2);
      }

      public int lowGainCode(double gainDb) {
         double linear = gainDb <= -145.0 ? 0.0 : Math.pow(10.0, gainDb / 20.0);
         return C7604.this.encoder.q1d_q0d(linear, 2);
      }

      /**
       * Mix has 1 integer bit, so 2.0, the largest mix setStereoParam allows, saturates at
       * 8388607.
       */
      public int mixCode(double mix) {
         return C7604.this.encoder.q1d_q0d(mix, 1);
      }

      /**
       * A mix above 1 makes the inverse negative; for example 2.0 gives -1.0, which encodes as
       * 12582912.
       */
      public int mixInverseCode(double mix) {
         return C7604.this.encoder.q1d_q0d(1.0 - mix, 1);
      }

      public int totalGainCode(double gainDb) {
         double linear = gainDb <= -145.0 ? 0.0 : Math.pow(10.0, gainDb / 20.0);
         return C7604.this.encoder.q1d_q0d(linear, 2);
      }

      /**
       * Computes the same omega and alpha as BiquadCoefficients.prepare at 48 kHz, with no gain
       * term, since only pass filters are built here.
       */
      public void prepare(int shelfType, int freq, double q) {
         sinW0 = Math.sin(omega = freq * 6.283185307179586 / 48000.0);
         cosW0 = Math.cos(omega);
         alpha = sinW0 / (q * 2.0);
      }
   }
}
