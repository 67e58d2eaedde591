/*
 * Drives a DSP chip over I2C, running its filters at 48 kHz. Settings live in arrays; the class
 * persists them and turns them into fixed-point gain and filter words, which writeBlock and
 * writeBlockAlt send to bank 0 or bank 1. Start-up runs through scheduleDelayedPoll: it calls a
 * native I/O routine, then initDspRegisters loads register pairs and resource tables while
 * writesEnabled still blocks block writes. It then replays every stored setting with batchMode
 * suppressing the per-write soft mute. Setters update arrays, notify listeners through
 * HandlerSound.update, persist changes and write the chip, and dispatchCommand reports the same
 * arrays back to a client.
 */
package module.sound;

import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import app.App;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import module.canbus.DataCanbus;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import java.util.Arrays;

import module.main.DataMain;
import app.ObjApp;
import module.bt.DataBt;
import app.control2.ModeHandler;
import chip.DataChip;
import com.valdetra.ipc.IModuleCallback;

import util.I2c;
import util.ToolkitMath;
import util.SharedPreferencesUtils;
import util.Reflection;
import util.Utils;
import util.log.LogType;

/**
 * Extends AudioDevice and reads and writes several inherited fields directly: eqData, eqParamNum,
 * eqBandCount, mainVolume, mixVolume, loaded, loudnessOn, settingStore and intParams. Inner helper
 * classes do the dB, fixed-point and filter arithmetic through the shared converter field.
 */
public class C7738FC extends AudioDevice {
  /**
   * Indexed by mainVolume, so volume must stay within 0..36 (37 entries). updateCrossovers passes
   * the entry as the gain in dB of the 320 Hz filter: 10 dB for volumes 1 to 6, then 0.5 dB less
   * per step down to 0 at volume 26 and above, with volume 0 also 0. Example: volume 10 reads 8.0
   * dB.
   */
  public static double[] crossFreqTable = {0.0, 10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 9.5, 9.0, 8.5, 8.0, 7.5, 7.0, 6.5, 6.0, 5.5,
      5.0, 4.5, 4.0, 3.5, 3.0, 2.5, 2.0, 1.5, 1.0, 0.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
  /**
   * Second loudness table, also indexed by mainVolume, passed by updateCrossovers as the gain in
   * dB of the 2000 Hz filter despite its name. It holds 7.0 dB for volumes 1 to 6 and falls to 0
   * at volume 26. Example: volume 10 gives 5.9 dB.
   */
  public static double[] crossQTable = {0.0, 7.0, 7.0, 7.0, 7.0, 7.0, 7.0, 6.8, 6.5, 6.2, 5.9, 5.6, 5.2, 4.8, 4.4, 4.0, 3.6,
      3.2, 2.8, 2.4, 2.0, 1.6, 1.2, 0.8, 0.5, 0.3, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
  /**
   * Device address handed to every dspDriver read and write. Because it is static, all instances
   * talk to the same device address.
   */
  public static int dspAddress = 24;
  public static double[] unusedGains = null;
  public final boolean DEBUG;
  public final String TAG;
  /**
   * Each named constant in this block holds the number in its name. The methods below pass literal
   * addresses and codes to the write helpers.
   */
  public final int BANK0_ADDR_0;
  public final int BANK0_ADDR_1;
  public final int BANK0_ADDR_2;
  public final int BANK0_ADDR_4;
  public final int BANK0_ADDR_7;
  public final int BANK0_ADDR_8;
  public final int BANK0_ADDR_9;
  public final int BANK0_ADDR_11;
  public final int BANK0_ADDR_14;
  public final int BANK0_ADDR_19;
  public final int BANK0_ADDR_24;
  public final int BANK0_ADDR_25;
  public final int BANK0_ADDR_26;
  public final int BANK0_ADDR_27;
  public final int BANK0_ADDR_37;
  public final int BANK0_ADDR_38;
  public final int BANK0_ADDR_48;
  public final int BANK0_ADDR_49;
  public final int BANK0_ADDR_50;
  public final int BANK0_ADDR_51;
  public final int BANK0_ADDR_52;
  public final int BANK0_ADDR_53;
  public final int BANK0_ADDR_55;
  public final int BANK0_ADDR_58;
  public final int BANK0_ADDR_59;
  public final int BANK0_ADDR_60;
  public final int BANK0_ADDR_61;
  public final int BANK0_ADDR_62;
  public final int BANK0_ADDR_63;
  public final int TAP_INDEX_0;
  public final int TAP_INDEX_1;
  public final int TAP_INDEX_2;
  public final int TAP_INDEX_3;
  public final int TAP_INDEX_4;
  public final int TAP_INDEX_5;
  public final int TAP_INDEX_6;
  public final int BANK0_ADDR_64;
  public final int BANK0_ADDR_65;
  public final int BANK0_ADDR_66;
  public final int BANK0_ADDR_67;
  public final int BANK0_ADDR_68;
  public final int BANK0_ADDR_69;
  public final int TAP_INDEX_7;
  public final int TAP_INDEX_8;
  public final int TAP_INDEX_9;
  public final int TAP_INDEX_10;
  public final int TAP_INDEX_11;
  public final int TAP_INDEX_12;
  public final int TAP_INDEX_13;
  public final int BANK0_ADDR_70;
  public final int BANK0_ADDR_71;
  public final int BANK0_ADDR_73;
  public final int BANK0_ADDR_76;
  public final int BANK0_ADDR_77;
  public final int BANK0_ADDR_87;
  public final int BANK0_ADDR_97;
  public final int BANK0_ADDR_107;
  public final int BANK0_ADDR_117;
  public final int BANK0_ADDR_127;
  public final int BANK0_ADDR_137;
  public final int BANK0_ADDR_147;
  public final int BANK0_ADDR_157;
  public final int BANK0_ADDR_167;
  public final int BANK0_ADDR_177;
  public final int BANK0_ADDR_187;
  public final int BANK0_ADDR_197;
  public final int BANK0_ADDR_207;
  public final int BANK0_ADDR_217;
  public final int BANK0_ADDR_227;
  public final int BANK0_ADDR_237;
  public final int BANK0_ADDR_247;
  public final int BANK0_ADDR_252;
  public final int BANK0_ADDR_257;
  public final int BANK0_ADDR_262;
  public final int BANK0_ADDR_267;
  public final int BANK0_ADDR_272;
  public final int BANK0_ADDR_277;
  public final int BANK0_ADDR_282;
  public final int BANK0_ADDR_287;
  public final int BANK0_ADDR_292;
  public final int BANK0_ADDR_297;
  public final int BANK0_ADDR_302;
  public final int BANK0_ADDR_307;
  public final int BANK0_ADDR_312;
  public final int BANK0_ADDR_317;
  public final int BANK0_ADDR_322;
  public final int BANK0_ADDR_327;
  public final int BANK0_ADDR_332;
  public final int BANK0_ADDR_337;
  public final int BANK0_ADDR_342;
  public final int BANK0_ADDR_343;
  public final int BANK0_ADDR_345;
  public final int BANK0_ADDR_348;
  public final int BANK0_ADDR_349;
  public final int BANK0_ADDR_351;
  public final int BANK0_ADDR_354;
  public final int BANK0_ADDR_359;
  public final int BANK0_ADDR_364;
  public final int BANK0_ADDR_369;
  public final int BANK0_ADDR_374;
  public final int BANK0_ADDR_379;
  public final int BANK0_ADDR_384;
  public final int BANK0_ADDR_389;
  public final int BANK0_ADDR_394;
  public final int BANK0_ADDR_399;
  public final int BANK0_ADDR_400;
  public final int BANK0_ADDR_401;
  public final int BANK0_ADDR_402;
  public final int BANK0_ADDR_403;
  public final int BANK0_ADDR_404;
  public final int BANK0_ADDR_405;
  public final int BANK0_ADDR_406;
  public final int BANK0_ADDR_407;
  public final int BANK0_ADDR_408;
  public final int BANK0_ADDR_306;
  public final int BANK1_ADDR_0;
  public final int BANK1_ADDR_26;
  public final int BANK1_ADDR_53;
  public final int BANK1_ADDR_54;
  public final int BANK1_ADDR_68;
  public final int BANK1_ADDR_69;
  public final int BANK1_ADDR_70;
  public final int BANK1_ADDR_72;
  public final int BANK1_ADDR_86;
  public final int BANK1_ADDR_87;
  public final int BANK1_ADDR_88;
  public final int BANK1_ADDR_102;
  public final int BANK1_ADDR_103;
  public final int BANK1_ADDR_104;
  public final int BANK1_ADDR_106;
  public final int BANK1_ADDR_130;
  public final int BANK1_ADDR_154;
  public final int BANK1_ADDR_180;
  public final int BANK1_ADDR_181;
  public final int BANK1_ADDR_182;
  public final int BANK1_ADDR_203;
  public final int BANK1_ADDR_204;
  public final int BANK1_ADDR_205;
  public final int BANK1_ADDR_206;
  public final int BANK1_ADDR_305;
  public final int BANK1_ADDR_307;
  public final int BANK1_ADDR_312;
  public final int BANK1_ADDR_313;
  public final int BANK1_ADDR_318;
  public final int BANK1_ADDR_323;
  public final int BANK1_ADDR_328;
  public final int BANK1_ADDR_333;
  public final int BANK1_ADDR_338;
  public final int BANK1_ADDR_343;
  public final int BANK1_ADDR_348;
  public final int BANK1_ADDR_353;
  public final int BANK1_ADDR_354;
  public final int BANK1_ADDR_356;
  public final int DELAY_INDEX_0;
  public final int DELAY_INDEX_1;
  public final int BANK1_ADDR_359;
  public final int BANK1_ADDR_360;
  public final int BANK1_ADDR_361;
  public final int BANK1_ADDR_363;
  public final int DELAY_INDEX_2;
  public final int DELAY_INDEX_3;
  public final int BANK1_ADDR_366;
  public final int BANK1_ADDR_367;
  public final int BANK1_ADDR_368;
  public final int BANK1_ADDR_370;
  public final int BANK1_ADDR_372;
  public final int BANK1_ADDR_373;
  public final int BANK1_ADDR_374;
  public final int BANK1_ADDR_375;
  public final int BANK1_ADDR_376;
  public final int BANK1_ADDR_377;
  public final int BANK1_ADDR_378;
  public final int BANK1_ADDR_379;
  public final int BANK1_ADDR_381;
  public final int BANK1_ADDR_384;
  public final int BANK1_ADDR_389;
  public final int BANK1_ADDR_390;
  public final int BANK1_ADDR_395;
  public final int BANK1_ADDR_400;
  public final int BANK1_ADDR_405;
  public final int BANK1_ADDR_410;
  public final int BANK1_ADDR_415;
  public final int BANK1_ADDR_420;
  public final int BANK1_ADDR_425;
  public final int BANK1_ADDR_430;
  public final int BANK1_ADDR_431;
  public final int BANK1_ADDR_432;
  public final int BANK1_ADDR_433;
  public final int BANK1_ADDR_434;
  public final int BANK1_ADDR_436;
  public final int DELAY_INDEX_4;
  public final int DELAY_INDEX_5;
  public final int BANK1_ADDR_439;
  public final int BANK1_ADDR_440;
  public final int BANK1_ADDR_441;
  public final int BANK1_ADDR_442;
  public final int BANK1_ADDR_443;
  public final int BANK1_ADDR_444;
  public final int BANK1_ADDR_446;
  public final int DELAY_INDEX_6;
  public final int DELAY_INDEX_7;
  public final int BANK1_ADDR_449;
  public final int BANK1_ADDR_450;
  public final int BANK1_ADDR_451;
  public final int BANK1_ADDR_456;
  public final int BANK1_ADDR_461;
  public final int BANK1_ADDR_466;
  public final int BANK1_ADDR_471;
  public final int BANK1_ADDR_476;
  public final int BANK1_ADDR_481;
  public final int BANK1_ADDR_486;
  public final int BANK1_ADDR_491;
  public final int BANK1_ADDR_492;
  public final int BANK1_ADDR_494;
  public final int DELAY_INDEX_8;
  public final int DELAY_INDEX_9;
  public final int BANK1_ADDR_497;
  public final int BANK1_ADDR_498;
  public final int BANK1_ADDR_503;
  public final int BANK1_ADDR_508;
  public final int BANK1_ADDR_513;
  public final int BANK1_ADDR_518;
  public final int BANK1_ADDR_523;
  public final int BANK1_ADDR_528;
  public final int BANK1_ADDR_533;
  public final int BANK1_ADDR_538;
  public final int BANK1_ADDR_539;
  public final int BANK1_ADDR_541;
  public final int DELAY_INDEX_10;
  public final int DELAY_INDEX_11;
  public final int BANK1_ADDR_544;
  public final int BANK1_ADDR_545;
  public final int BANK1_ADDR_546;
  public final int BANK1_ADDR_548;
  public final int DELAY_INDEX_12;
  public final int DELAY_INDEX_13;
  public final int BANK1_ADDR_551;
  public final int BANK1_ADDR_552;
  public final int BANK1_ADDR_553;
  public final int BANK1_ADDR_555;
  public final int DELAY_INDEX_14;
  public final int DELAY_INDEX_15;
  public final int BANK1_ADDR_558;
  public final int BANK1_ADDR_559;
  public final int BANK1_ADDR_564;
  public final int BANK1_ADDR_569;
  public final int BANK1_ADDR_574;
  public final int BANK1_ADDR_579;
  public final int BANK1_ADDR_584;
  public final int BANK1_ADDR_589;
  public final int BANK1_ADDR_594;
  public final int BANK1_ADDR_599;
  public final int BANK1_ADDR_600;
  public final int BANK1_ADDR_602;
  public final int DELAY_INDEX_16;
  public final int DELAY_INDEX_17;
  public final int BANK1_ADDR_605;
  public final int BANK1_ADDR_606;
  public final int BANK1_ADDR_607;
  public final int BANK1_ADDR_609;
  public final int DELAY_INDEX_18;
  public final int DELAY_INDEX_19;
  public final int BANK1_ADDR_612;
  public final int BANK1_ADDR_613;
  public final int SAMPLE_RATE;
  public final int BANK_0;
  public final int BANK_1;
  public final int FILTER_TYPE_0;
  public final int FILTER_TYPE_1;
  public final int FILTER_TYPE_2;
  public final int FILTER_TYPE_3;
  public final int FILTER_TYPE_4;
  public final int FILTER_TYPE_5;
  public final int FILTER_TYPE_6;
  public final int FILTER_TYPE_7;
  public final int FILTER_TYPE_8;
  public final int FILTER_TYPE_9;
  public final int FILTER_TYPE_10;
  public final int FILTER_TYPE_11;
  public final int FILTER_TYPE_12;
  public final int FILTER_TYPE_13;
  public final int FILTER_TYPE_14;
  public final int FILTER_TYPE_15;
  public final int FILTER_TYPE_16;
  public final int FILTER_TYPE_17;
  public final int FILTER_TYPE_18;
  public final int FILTER_TYPE_19;
  public final int FILTER_TYPE_20;
  public final int FILTER_TYPE_21;
  /**
   * -145 dB is the level every converter here treats as silence, producing linear 0. +12 dB is the
   * cap applied by GainConverter and the signed level converters, keeping the linear value under
   * the 4.0 limit of two integer bits.
   */
  public final double MIN_DB;
  public final double MAX_DB;
  public final double MUTE_DB;
  public final int COEF_FORMAT_24BIT;
  public final int COEF_FORMAT_SPLIT;
  public final double DEFAULT_OUTPUT_DB;
  public final double MASTER_GAIN_DB;
  /**
   * Flat list of (register, value) pairs sent one byte at a time by writeInitRegs through
   * writeRegister. Registers 1 and 133 have their control bits masked off on the way, so
   * setControlBits alone decides those bits.
   */
  public final int[] initRegPairs;
  /**
   * Hold the last resources parsed by loadTables1 or loadTables2; each load overwrites both fields
   * before sending them.
   */
  public int[] pramData;
  public int[] cramData;
  /**
   * Byte sequences sent unchanged through dspDriver.write: initTable2 by loadTables1 and
   * initTable1 by loadTables2. They do not pass through writeBlock's 3-byte splitter or
   * writesEnabled gate.
   */
  public final int[] initTable1;
  public final int[] initTable2;
  /**
   * Holds the same 36 frequencies as freqHzTable.
   */
  public int[] freqSteps;
  public final int maxGain;
  public final int minGain;
  /**
   * 37 entries handed to applyVolumeTable in the constructor. getFirstTableValue returns its last
   * entry, 20.
   */
  public int[] gainTable;
  /**
   * Lookup for setMixVolume, indexed 0 to 36 after clamping. Entry 0, -1450, is the lowest value,
   * and writeMasterVolume treats -145 dB and below as silence.
   */
  public int[] maxTable;
  /**
   * Bank-0 start address of each of the 36 EQ bands. Bands 0 to 16 are 10 apart because
   * applyEqBand writes them in the 10-word split format, and bands 17 to 35 are 5 apart for the
   * 5-word 24-bit format. Example: band 16 at 237 fills 237 to 246, so band 17 starts at 247.
   */
  public int[] bandAddrs;
  public final int DEFAULT_GAIN_DB;
  public int[] gainDbTable;
  /**
   * Maps a speaker gain step 0..20 to dB: 0 is -145 (silence), 15 is -5 dB and 20 is 0 dB.
   * updateSpeakerGain and muteAmp index it with speakerGains entries.
   */
  public int[] speakerDbTable;
  /**
   * Ten bank-1 addresses per list, one per speaker. writeSpeakerGain sends the level to
   * speakerGainRegs[i], and setSpeakerDelaysAndGains sends a signed unity word to
   * speakerDelayRegs[i]. Every entry of the second list is the matching entry of the first plus 6.
   */
  public int[] speakerGainRegs;
  public int[] speakerDelayRegs;
  public int[] unusedDbTable;
  /**
   * Used by setSurroundLevelBand. Surround level i is written to bank-1 address delayRegs[i] as
   * delayBases[i] + 575 minus the scaled level. Every delayBases entry is a multiple of 576, so
   * each slot owns its own 576-wide range.
   */
  public int[] delayRegs;
  public int[] delayBases;
  /**
   * Index 0..20 to EQ gain in dB, -10 to +10. Index 10 is flat.
   */
  public int[] gainRange;
  /**
   * Frequencies in Hz for P2B frequency index 0..7, the range setP2bFreq clamps to. Index 0 also
   * counts as off when the P2B on/off flag is chosen.
   */
  public final int[] p2bFreqTable;
  /**
   * dB for a source volume step 0..10. applyVolumeGain subtracts a per-source offset from it.
   */
  public double[] volumeDbs;
  /**
   * Frequency in Hz selected by stereoParams[4], 21 entries. The default index 4 gives 300 Hz for
   * both stereo filter pairs.
   */
  public int[] thresholdTable;
  /**
   * dB for stereo level steps 0..20: 0 is -145 (silence), 15 is -5 and 20 is 0. setStereoLevel
   * clamps every stereo parameter to this table's index range, the mix and frequency entries
   * included.
   */
  public int[] eqDbTable;
  public double defaultScale;
  /**
   * Nine preset curves, each 36 triples of frequency, a value from 3 to 17, and 50, matching the
   * 36 entries of bandAddrs. Read in eqData order (frequency, gain index, q×10), a middle value of
   * 10 is 0 dB through gainRange and 50 becomes q 5.0. That makes presetBands0 and presetBands1
   * flat.
   */
  public int[] presetBands0;
  public final int[] presetBands1;
  public final int[] presetBands2;
  public final int[] presetBands3;
  public final int[] presetBands4;
  public final int[] presetBands5;
  public final int[] presetBands6;
  public final int[] presetBands7;
  public final int[] presetBands8;
  /**
   * I2C transport, assigned as the constructor's last step. writesEnabled starts false, so
   * writeBlock and writeBlockAlt return 0 without reaching it until scheduleDelayedPoll enables
   * writes.
   */
  public I2c dspDriver;
  public int subwooferQ;
  public int sbwLowDefault;
  public int sbwLowFreq;
  public int sbwHighFreq;
  /**
   * Fetched in the constructor; appId uses it only for its reflective calls while soundLowered is
   * set.
   */
  public AudioManager audioManager;
  public boolean audioEnabled;
  /**
   * While false, the stereo block is written with bypass 1, which writes only the bypass code.
   * setSurrOn and loadSettings change it.
   */
  public boolean surroundOn;
  public final int SPEAKER_GAIN_MAX;
  /**
   * Ten speaker gain steps 0..20, default 20 (0 dB). setDspParam indexes them by speaker id minus
   * 100, and they persist under SPEAKER_GAINS.
   */
  public int[] speakerGains;
  /**
   * Three values reported by dispatchCommand id 62 and passed to setSubwooferFreqs during
   * scheduleDelayedPoll.
   */
  public int[] noiseGate;
  public int[] hpfParams;
  public int iirA;
  /**
   * Ten levels 0..100, set through setTone ids 100 to 109. surroundLevelsDefault is the copy that
   * cancelTask category 3 restores.
   */
  public int[] surroundLevels;
  public final int[] surroundLevelsDefault;
  /**
   * Each array is {frequency index 0..7, gain 0..12}. The front one serves channel code 65536
   * (filter address 384, flag 389) and the rear one channel code 131072 (filter 307, flag 312).
   */
  public int[] p2bFront;
  public int[] p2bRear;
  public boolean stereoOn;
  /**
   * {front level, rear level, ambience level, mix×10, frequency index}. The first three index
   * eqDbTable, the fourth is divided by 10 into the mix ratio, and the fifth indexes
   * thresholdTable.
   */
  public int[] stereoParams;
  /**
   * {x, y} point in 0..100 stored by setSurroundField. The default 50,50 is the centre, where all
   * four corner levels come out 0.
   */
  public int[] surroundField;
  public final int SURR_FIELD_X;
  public final int SURR_FIELD_Y;
  /**
   * Counts consecutive silent meter polls in buildSoundArray, capped at 21 and reset to 0 when
   * signal returns.
   */
  public int silenceCount;
  /**
   * Level step 0..10 to dB for the delay mixer. Table A serves slot 0 (surround mode 1) and runs
   * from -145 and -40 up to +6 dB. Table B serves slots 1 to 6 (mode 2) and runs from -145 and -52
   * up to -6 dB. The default step 5 gives +1 dB from A and -11 dB from B.
   */
  public int[] levelTableA;
  public int[] levelTableB;
  /**
   * tapTable turns slot 0's tap step 0..10 into a tap count. The other slots add tapOffsets[slot]
   * to their raw tap value, and the writers send 499 and 999 minus the result.
   */
  public int[] tapTable;
  public int[] tapOffsets;
  /**
   * Seven mixer slots per array. setDelayMixer addresses all three arrays through one flat index:
   * 0..6 levels, 7..13 phases and 14..20 taps, the same order dispatchCommand id 69 reports.
   */
  public int[] delayLevels;
  public int[] delayPhases;
  public int[] delayTaps;
  public boolean mixerEnabled;
  public final int P2B_FREQ;
  public final int P2B_GAIN;
  public final int FREQ_CUT_5_1CH;
  public final int FREQ_CUT_2WAY;
  public final int FREQ_CUT_3WAY;
  /**
   * 21 defaults in setCsAuto's flat index order. Positions 0..1 belong to csAutoSrs, 2..7 to
   * csAutoFocus, 8..13 to csAutoTruBass and 14..20 to csAutoOthers. cancelTask category 8 replays
   * them.
   */
  public final int[] csAutoDefaults;
  public int[] csAutoSrs;
  public int[] csAutoFocus;
  public int[] csAutoTruBass;
  public int[] csAutoOthers;
  public int[] csAutoRegs;
  public int csAutoMode;
  public int csAutoState;
  public final int SURR_MODE_OFF;
  public final int SURR_MODE_1;
  public final int SURR_MODE_2;
  public final int STEREO_PARAM_0;
  public final int STEREO_PARAM_1;
  public final int STEREO_PARAM_2;
  public final int STEREO_PARAM_3;
  public final int STEREO_PARAM_4;
  public final int SURR_LEVEL_0;
  public final int SURR_LEVEL_1;
  public final int SURR_LEVEL_2;
  public final int SURR_LEVEL_3;
  public final int SURR_LEVEL_4;
  public final int SURR_LEVEL_5;
  public final int SURR_LEVEL_6;
  public final int SURR_LEVEL_7;
  public final int SURR_LEVEL_8;
  public final int SURR_LEVEL_9;
  /**
   * Map a crossover slope step 0..5 to a computeCrossover type. Step 0 gives 21, which no branch
   * computes, so all four stages pass through. Steps 1 to 5 give first-, second-, fourth-, sixth-
   * and eighth-order filters. Table A, used for even bands, holds the high-pass types; table B,
   * for odd bands, the low-pass types.
   */
  public int[] freqCutIndexA;
  public int[] freqCutIndexB;
  /**
   * freqCutMode 0..2 picks the active row of freqCutTables; the store keys name the rows
   * 5.1-channel, 2-way and 3-way. freqCutSelection 0..4 lives at virtual index 60 of setFreqCut.
   */
  public int freqCutMode;
  public int freqCutSelection;
  public int[][] crossoverFreqs;
  public int[][] crossoverSlopes;
  public int[][] crossoverTypes;
  public int[][] crossoverGains;
  public int[][] crossoverPhases;
  /**
   * Three rows of 20 values, one row per cut mode, holding ten bands of {frequency index 0..35
   * into freqHzTable, slope step 0..5}. In the defaults, band 0 sits at index 12 (210 Hz) with
   * slope 0, so every default band passes through unfiltered.
   */
  public int[][] freqCutTables;
  public final int[][] defaultFreqCutTables;
  /**
   * Per-speaker phase flags (0 normal, 1 inverted) and five link flags, each stored as 0 or 1.
   */
  public int[] speakerPhases;
  public int[] speakerLinks;
  /**
   * Gate for writeBlock and writeBlockAlt, false from construction until scheduleDelayedPoll has
   * finished initDspRegisters. writeRegister and the table loads are not gated, which is how the
   * init sequence reaches the chip while this is false.
   */
  public boolean writesEnabled;
  /**
   * While true, softMute does nothing. A run of writes then shares the single mute set up by
   * setBatchMode or scheduleDelayedPoll instead of muting and unmuting around each one.
   */
  public boolean batchMode;
  public Runnable levelPollTask;
  public Handler handler;
  public Runnable pollRunnable;
  /**
   * Only the length, 8, is read here: appId re-applies the first eight EQ bands when the live EQ
   * equals the saved one.
   */
  public final double[] eqBandScales;
  /**
   * 0 is off, and 1 and 2 are the two delay-mixer modes of setSurrMode. Entering 1 or 2 clears the
   * P2B settings, and a non-zero P2B setting sets the mode back to 0.
   */
  public int surroundMode;
  public final int MIXER_MAX;
  public final int MIXER_DEFAULT;
  public final int CSAUTO_0;
  public final int CSAUTO_1;
  public final int CSAUTO_2;
  public final int CSAUTO_3;
  public final int CSAUTO_4;
  public final int CSAUTO_5;
  public final int CSAUTO_6;
  public final int CSAUTO_7;
  public final int CSAUTO_8;
  public final int CSAUTO_9;
  public final int CSAUTO_10;
  public final int CSAUTO_11;
  public final int CSAUTO_12;
  public final int CSAUTO_13;
  public final int CSAUTO_14;
  public final int CSAUTO_15;
  public final int CSAUTO_16;
  public final int CSAUTO_17;
  public final int CSAUTO_18;
  public final int CSAUTO_19;
  public final int CSAUTO_20;
  /**
   * Bank-1 start address of each of the ten crossover bands in setFreqCut. A band takes four
   * 5-word stages, so each pair of bases is 20 apart.
   */
  public int[] bandBases;
  /**
   * Frequencies in Hz for crossover frequency index 0..35.
   */
  public int[] freqHzTable;
  /**
   * Shared by every inner helper through C7738FC.this.converter. It keeps no state between calls.
   */
  public FixedPointConverter converter;
  public final int CUT_MODE_0;
  public final int CUT_MODE_1;
  public final int CUT_MODE_2;
  public final int SPEAKER_SIZE_0;
  public final int SPEAKER_SIZE_1;
  public final int SPEAKER_SIZE_2;
  public final int SPEAKER_SIZE_3;
  public final int SPEAKER_SIZE_4;
  public final int SPEAKER_SIZE_5;
  public final int SPEAKER_SIZE_6;
  public final int SPEAKER_SIZE_7;
  public final int PHASE_NORMAL;
  public final int PHASE_INVERT;

  /**
   * Fills every table and default, then stores the nine presets through putCustomEq and the volume
   * table through applyVolumeTable, and assigns the driver last. writesEnabled is still false, so
   * any writeBlock or writeBlockAlt reached from here returns 0. Hardware set-up waits for
   * scheduleDelayedPoll.
   */
  public C7738FC(I2c driver) {
    // 36 and 3 match the 36 entries of bandAddrs and the three values per band in each preset.
    super(36, 3);
    DEBUG = false;
    TAG = "C7738FC";
    BANK0_ADDR_0 = 0;
    BANK0_ADDR_1 = 1;
    BANK0_ADDR_2 = 2;
    BANK0_ADDR_4 = 4;
    BANK0_ADDR_7 = 7;
    BANK0_ADDR_8 = 8;
    BANK0_ADDR_9 = 9;
    BANK0_ADDR_11 = 11;
    BANK0_ADDR_14 = 14;
    BANK0_ADDR_19 = 19;
    BANK0_ADDR_24 = 24;
    BANK0_ADDR_25 = 25;
    BANK0_ADDR_26 = 26;
    BANK0_ADDR_27 = 27;
    BANK0_ADDR_37 = 37;
    BANK0_ADDR_38 = 38;
    BANK0_ADDR_48 = 48;
    BANK0_ADDR_49 = 49;
    BANK0_ADDR_50 = 50;
    BANK0_ADDR_51 = 51;
    BANK0_ADDR_52 = 52;
    BANK0_ADDR_53 = 53;
    BANK0_ADDR_55 = 55;
    BANK0_ADDR_58 = 58;
    BANK0_ADDR_59 = 59;
    BANK0_ADDR_60 = 60;
    BANK0_ADDR_61 = 61;
    BANK0_ADDR_62 = 62;
    BANK0_ADDR_63 = 63;
    TAP_INDEX_0 = 0;
    TAP_INDEX_1 = 1;
    TAP_INDEX_2 = 2;
    TAP_INDEX_3 = 3;
    TAP_INDEX_4 = 4;
    TAP_INDEX_5 = 5;
    TAP_INDEX_6 = 6;
    BANK0_ADDR_64 = 64;
    BANK0_ADDR_65 = 65;
    BANK0_ADDR_66 = 66;
    BANK0_ADDR_67 = 67;
    BANK0_ADDR_68 = 68;
    BANK0_ADDR_69 = 69;
    TAP_INDEX_7 = 7;
    TAP_INDEX_8 = 8;
    TAP_INDEX_9 = 9;
    TAP_INDEX_10 = 10;
    TAP_INDEX_11 = 11;
    TAP_INDEX_12 = 12;
    TAP_INDEX_13 = 13;
    BANK0_ADDR_70 = 70;
    BANK0_ADDR_71 = 71;
    BANK0_ADDR_73 = 73;
    BANK0_ADDR_76 = 76;
    BANK0_ADDR_77 = 77;
    BANK0_ADDR_87 = 87;
    BANK0_ADDR_97 = 97;
    BANK0_ADDR_107 = 107;
    BANK0_ADDR_117 = 117;
    BANK0_ADDR_127 = 127;
    BANK0_ADDR_137 = 137;
    BANK0_ADDR_147 = 147;
    BANK0_ADDR_157 = 157;
    BANK0_ADDR_167 = 167;
    BANK0_ADDR_177 = 177;
    BANK0_ADDR_187 = 187;
    BANK0_ADDR_197 = 197;
    BANK0_ADDR_207 = 207;
    BANK0_ADDR_217 = 217;
    BANK0_ADDR_227 = 227;
    BANK0_ADDR_237 = 237;
    BANK0_ADDR_247 = 247;
    BANK0_ADDR_252 = 252;
    BANK0_ADDR_257 = 257;
    BANK0_ADDR_262 = 262;
    BANK0_ADDR_267 = 267;
    BANK0_ADDR_272 = 272;
    BANK0_ADDR_277 = 277;
    BANK0_ADDR_282 = 282;
    BANK0_ADDR_287 = 287;
    BANK0_ADDR_292 = 292;
    BANK0_ADDR_297 = 297;
    BANK0_ADDR_302 = 302;
    BANK0_ADDR_307 = 307;
    BANK0_ADDR_312 = 312;
    BANK0_ADDR_317 = 317;
    BANK0_ADDR_322 = 322;
    BANK0_ADDR_327 = 327;
    BANK0_ADDR_332 = 332;
    BANK0_ADDR_337 = 337;
    BANK0_ADDR_342 = 342;
    BANK0_ADDR_343 = 343;
    BANK0_ADDR_345 = 345;
    BANK0_ADDR_348 = 348;
    BANK0_ADDR_349 = 349;
    BANK0_ADDR_351 = 351;
    BANK0_ADDR_354 = 354;
    BANK0_ADDR_359 = 359;
    BANK0_ADDR_364 = 364;
    BANK0_ADDR_369 = 369;
    BANK0_ADDR_374 = 374;
    BANK0_ADDR_379 = 379;
    BANK0_ADDR_384 = 384;
    BANK0_ADDR_389 = 389;
    BANK0_ADDR_394 = 394;
    BANK0_ADDR_399 = 399;
    BANK0_ADDR_400 = 400;
    BANK0_ADDR_401 = 401;
    BANK0_ADDR_402 = 402;
    BANK0_ADDR_403 = 403;
    BANK0_ADDR_404 = 404;
    BANK0_ADDR_405 = 405;
    BANK0_ADDR_406 = 406;
    BANK0_ADDR_407 = 407;
    BANK0_ADDR_408 = 408;
    BANK0_ADDR_306 = 306;
    BANK1_ADDR_0 = 0;
    BANK1_ADDR_26 = 26;
    BANK1_ADDR_53 = 53;
    BANK1_ADDR_54 = 54;
    BANK1_ADDR_68 = 68;
    BANK1_ADDR_69 = 69;
    BANK1_ADDR_70 = 70;
    BANK1_ADDR_72 = 72;
    BANK1_ADDR_86 = 86;
    BANK1_ADDR_87 = 87;
    BANK1_ADDR_88 = 88;
    BANK1_ADDR_102 = 102;
    BANK1_ADDR_103 = 103;
    BANK1_ADDR_104 = 104;
    BANK1_ADDR_106 = 106;
    BANK1_ADDR_130 = 130;
    BANK1_ADDR_154 = 154;
    BANK1_ADDR_180 = 180;
    BANK1_ADDR_181 = 181;
    BANK1_ADDR_182 = 182;
    BANK1_ADDR_203 = 203;
    BANK1_ADDR_204 = 204;
    BANK1_ADDR_205 = 205;
    BANK1_ADDR_206 = 206;
    BANK1_ADDR_305 = 305;
    BANK1_ADDR_307 = 307;
    BANK1_ADDR_312 = 312;
    BANK1_ADDR_313 = 313;
    BANK1_ADDR_318 = 318;
    BANK1_ADDR_323 = 323;
    BANK1_ADDR_328 = 328;
    BANK1_ADDR_333 = 333;
    BANK1_ADDR_338 = 338;
    BANK1_ADDR_343 = 343;
    BANK1_ADDR_348 = 348;
    BANK1_ADDR_353 = 353;
    BANK1_ADDR_354 = 354;
    BANK1_ADDR_356 = 356;
    DELAY_INDEX_0 = 0;
    DELAY_INDEX_1 = 1;
    BANK1_ADDR_359 = 359;
    BANK1_ADDR_360 = 360;
    BANK1_ADDR_361 = 361;
    BANK1_ADDR_363 = 363;
    DELAY_INDEX_2 = 2;
    DELAY_INDEX_3 = 3;
    BANK1_ADDR_366 = 366;
    BANK1_ADDR_367 = 367;
    BANK1_ADDR_368 = 368;
    BANK1_ADDR_370 = 370;
    BANK1_ADDR_372 = 372;
    BANK1_ADDR_373 = 373;
    BANK1_ADDR_374 = 374;
    BANK1_ADDR_375 = 375;
    BANK1_ADDR_376 = 376;
    BANK1_ADDR_377 = 377;
    BANK1_ADDR_378 = 378;
    BANK1_ADDR_379 = 379;
    BANK1_ADDR_381 = 381;
    BANK1_ADDR_384 = 384;
    BANK1_ADDR_389 = 389;
    BANK1_ADDR_390 = 390;
    BANK1_ADDR_395 = 395;
    BANK1_ADDR_400 = 400;
    BANK1_ADDR_405 = 405;
    BANK1_ADDR_410 = 410;
    BANK1_ADDR_415 = 415;
    BANK1_ADDR_420 = 420;
    BANK1_ADDR_425 = 425;
    BANK1_ADDR_430 = 430;
    BANK1_ADDR_431 = 431;
    BANK1_ADDR_432 = 432;
    BANK1_ADDR_433 = 433;
    BANK1_ADDR_434 = 434;
    BANK1_ADDR_436 = 436;
    DELAY_INDEX_4 = 4;
    DELAY_INDEX_5 = 5;
    BANK1_ADDR_439 = 439;
    BANK1_ADDR_440 = 440;
    BANK1_ADDR_441 = 441;
    BANK1_ADDR_442 = 442;
    BANK1_ADDR_443 = 443;
    BANK1_ADDR_444 = 444;
    BANK1_ADDR_446 = 446;
    DELAY_INDEX_6 = 6;
    DELAY_INDEX_7 = 7;
    BANK1_ADDR_449 = 449;
    BANK1_ADDR_450 = 450;
    BANK1_ADDR_451 = 451;
    BANK1_ADDR_456 = 456;
    BANK1_ADDR_461 = 461;
    BANK1_ADDR_466 = 466;
    BANK1_ADDR_471 = 471;
    BANK1_ADDR_476 = 476;
    BANK1_ADDR_481 = 481;
    BANK1_ADDR_486 = 486;
    BANK1_ADDR_491 = 491;
    BANK1_ADDR_492 = 492;
    BANK1_ADDR_494 = 494;
    DELAY_INDEX_8 = 8;
    DELAY_INDEX_9 = 9;
    BANK1_ADDR_497 = 497;
    BANK1_ADDR_498 = 498;
    BANK1_ADDR_503 = 503;
    BANK1_ADDR_508 = 508;
    BANK1_ADDR_513 = 513;
    BANK1_ADDR_518 = 518;
    BANK1_ADDR_523 = 523;
    BANK1_ADDR_528 = 528;
    BANK1_ADDR_533 = 533;
    BANK1_ADDR_538 = 538;
    BANK1_ADDR_539 = 539;
    BANK1_ADDR_541 = 541;
    DELAY_INDEX_10 = 10;
    DELAY_INDEX_11 = 11;
    BANK1_ADDR_544 = 544;
    BANK1_ADDR_545 = 545;
    BANK1_ADDR_546 = 546;
    BANK1_ADDR_548 = 548;
    DELAY_INDEX_12 = 12;
    DELAY_INDEX_13 = 13;
    BANK1_ADDR_551 = 551;
    BANK1_ADDR_552 = 552;
    BANK1_ADDR_553 = 553;
    BANK1_ADDR_555 = 555;
    DELAY_INDEX_14 = 14;
    DELAY_INDEX_15 = 15;
    BANK1_ADDR_558 = 558;
    BANK1_ADDR_559 = 559;
    BANK1_ADDR_564 = 564;
    BANK1_ADDR_569 = 569;
    BANK1_ADDR_574 = 574;
    BANK1_ADDR_579 = 579;
    BANK1_ADDR_584 = 584;
    BANK1_ADDR_589 = 589;
    BANK1_ADDR_594 = 594;
    BANK1_ADDR_599 = 599;
    BANK1_ADDR_600 = 600;
    BANK1_ADDR_602 = 602;
    DELAY_INDEX_16 = 16;
    DELAY_INDEX_17 = 17;
    BANK1_ADDR_605 = 605;
    BANK1_ADDR_606 = 606;
    BANK1_ADDR_607 = 607;
    BANK1_ADDR_609 = 609;
    DELAY_INDEX_18 = 18;
    DELAY_INDEX_19 = 19;
    BANK1_ADDR_612 = 612;
    BANK1_ADDR_613 = 613;
    SAMPLE_RATE = 48000;
    BANK_0 = 0;
    BANK_1 = 1;
    FILTER_TYPE_0 = 0;
    FILTER_TYPE_1 = 1;
    FILTER_TYPE_2 = 2;
    FILTER_TYPE_3 = 3;
    FILTER_TYPE_4 = 4;
    FILTER_TYPE_5 = 5;
    FILTER_TYPE_6 = 6;
    FILTER_TYPE_7 = 7;
    FILTER_TYPE_8 = 8;
    FILTER_TYPE_9 = 9;
    FILTER_TYPE_10 = 10;
    FILTER_TYPE_11 = 11;
    FILTER_TYPE_12 = 12;
    FILTER_TYPE_13 = 13;
    FILTER_TYPE_14 = 14;
    FILTER_TYPE_15 = 15;
    FILTER_TYPE_16 = 16;
    FILTER_TYPE_17 = 17;
    FILTER_TYPE_18 = 18;
    FILTER_TYPE_19 = 19;
    FILTER_TYPE_20 = 20;
    FILTER_TYPE_21 = 21;
    MIN_DB = -144.0;
    MAX_DB = 12.0;
    MUTE_DB = -145.0;
    COEF_FORMAT_24BIT = 0;
    COEF_FORMAT_SPLIT = 1;
    DEFAULT_OUTPUT_DB = -40.0;
    MASTER_GAIN_DB = 8.0;
    initRegPairs = new int[]{0, 15, 1, 135, 2, 3, 3, 16, 4, 39, 5, 0, 6, 0, 7, 144, 8, 39, 9, 144, 10, 39, 11, 144, 12, 39,
        13, 16, 14, 39, 15, 16, 16, 39, 17, 16, 18, 4, 19, 8, 20, 0, 21, 0, 22, 119, 23, 119, 24, 119, 25, 119,
        26, 18, 27, 52, 28, 0, 29, 119, 30, 119, 31, 0, 32, 0, 33, 119, 34, 0, 35, 0, 36, 0, 37, 23, 38, 24, 39,
        21, 40, 22, 41, 19, 42, 20, 43, 25, 44, 26, 45, 30, 46, 0, 47, 0, 48, 0, 49, 13, 50, 14, 51, 0, 52, 0,
        53, 0, 54, 0, 55, 1, 56, 0, 57, 0, 58, 0, 59, 0, 60, 0, 61, 0, 62, 0, 63, 0, 64, 0, 65, 22, 66, 0, 67,
        0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 32, 74, 2, 75, 2, 76, 0, 77, 0, 78, 0, 79, 170, 80, 0, 81, 0,
        82, 0, 83, 0, 84, 0, 85, 0, 86, 0, 87, 34, 88, 59, 89, 0, 90, 0, 91, 0, 92, 0, 93, 102, 94, 0, 95, 48,
        96, 48, 97, 48, 98, 48, 99, 48, 100, 0, 101, 0, 102, 13, 103, 0, 104, 24, 105, 24, 106, 24, 107, 24,
        108, 0, 109, 0, 110, 0, 111, 0, 112, 0, 113, 0, 114, 0, 115, 0, 116, 0, 117, 0, 118, 0, 119, 0, 120, 0,
        121, 0, 122, 0, 123, 0, 124, 0, 125, 0, 126, 0, 127, 4, 128, 2, 129, 0, 130, 0, 131, 62, 132, 226, 133,
        31, 134, 0, 135, 0, 144, 0, 145, 0, 146, 0, 147, 0, 148, 0, 149, 0};
    pramData = null;
    cramData = null;
    initTable1 = new int[]{0, 2, 63, 0, 2, 63, 0, 4, 127, 0, 4, 127, 0, 6, 191, 0, 6, 191, 0, 8, 255, 0, 8, 255, 0, 11, 63,
        0, 11, 63, 0, 13, 127, 0, 13, 127, 0, 15, 191, 0, 15, 191, 0, 17, 255, 0, 17, 255, 0, 20, 63, 0, 20, 63,
        0, 22, 127, 0, 22, 127};
    initTable2 = new int[]{0, 1, 243, 0, 1, 243, 0, 1, 243, 0, 1, 243, 0, 1, 243, 0, 1, 243, 0, 1, 243, 0, 3, 231, 0, 3,
        231, 0, 3, 231, 0, 3, 231, 0, 3, 231, 0, 3, 231, 0, 3, 231};
    freqSteps = new int[]{20, 24, 29, 36, 45, 53, 65, 80, 100, 120, 140, 170, 210, 260, 320, 390, 470, 570, 700, 850, 1000,
        1300, 1600, 1900, 2300, 2800, 3400, 4100, 5000, 6100, 7500, 9000, 11000, 14000, 17000, 20000};
    maxGain = 100;
    minGain = -50;
    gainTable = new int[]{-1450, -580, -500, -440, -390, -350, -310, -280, -260, -250, -240, -230, -220, -210, -200, -190,
        -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -20, -10, 0,
        10, 20};
    maxTable = new int[]{-1450, -360, -300, -250, -210, -180, -150, -130, -110, -100, -90, -80, -70, -60, -50, -40, -30,
        -20, -10, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170};
    bandAddrs = new int[]{77, 87, 97, 107, 117, 127, 137, 147, 157, 167, 177, 187, 197, 207, 217, 227, 237, 247, 252, 257,
        262, 267, 272, 277, 282, 287, 292, 297, 302, 307, 312, 317, 322, 327, 332, 337};
    DEFAULT_GAIN_DB = -2;
    gainDbTable = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -5, -8, -11, -14, -17, -20, -23, -145};
    speakerDbTable = new int[]{-145, -27, -23, -20, -18, -16, -14, -13, -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0};
    speakerGainRegs = new int[]{538, 552, 443, 433, 606, 599, 360, 353, 491, 545};
    speakerDelayRegs = new int[]{544, 558, 449, 439, 612, 605, 366, 359, 497, 551};
    unusedDbTable = new int[]{-145, -9, -6, -3, 0, 2, 4, 6, 8, 10, 12};
    delayRegs = new int[]{11, 15, 7, 5, 19, 17, 3, 1, 9, 13};
    delayBases = new int[]{2880, 4032, 1728, 1152, 5184, 4608, 576, 0, 2304, 3456};
    gainRange = new int[]{-10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    p2bFreqTable = new int[]{20, 68, 86, 108, 134, 172, 214, 260};
    volumeDbs = new double[]{0.0, 2.0, 4.0, 5.5, 6.5, 7.5, 8.0, 8.5, 9.0, 9.5, 10.0};
    thresholdTable = new int[]{100, 150, 200, 250, 300, 360, 420, 500, 600, 720, 850, 1000, 1200, 1400, 1600, 1800, 2100, 2500,
        3000, 3500, 4000};
    eqDbTable = new int[]{-145, -80, -48, -32, -25, -21, -18, -16, -14, -12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0};
    defaultScale = 1.0;
    presetBands0 = new int[]{20, 10, 50, 24, 10, 50, 29, 10, 50, 36, 10, 50, 44, 10, 50, 54, 10, 50, 66, 10, 50, 81, 10, 50,
        100, 10, 50, 125, 10, 50, 152, 10, 50, 183, 10, 50, 220, 10, 50, 270, 10, 50, 350, 10, 50, 440, 10, 50,
        545, 10, 50, 680, 10, 50, 850, 10, 50, 1050, 10, 50, 1360, 10, 50, 1770, 10, 50, 2200, 10, 50, 2750, 10,
        50, 3420, 10, 50, 4270, 10, 50, 5370, 10, 50, 6550, 10, 50, 8130, 10, 50, 9750, 10, 50, 11350, 10, 50,
        13000, 10, 50, 14630, 10, 50, 16290, 10, 50, 18100, 10, 50, 20000, 10, 50};
    presetBands1 = new int[]{20, 10, 50, 24, 10, 50, 29, 10, 50, 36, 10, 50, 44, 10, 50, 54, 10, 50, 66, 10, 50, 81, 10, 50,
        100, 10, 50, 125, 10, 50, 152, 10, 50, 183, 10, 50, 220, 10, 50, 270, 10, 50, 350, 10, 50, 440, 10, 50,
        545, 10, 50, 680, 10, 50, 850, 10, 50, 1050, 10, 50, 1360, 10, 50, 1770, 10, 50, 2200, 10, 50, 2750, 10,
        50, 3420, 10, 50, 4270, 10, 50, 5370, 10, 50, 6550, 10, 50, 8130, 10, 50, 9750, 10, 50, 11350, 10, 50,
        13000, 10, 50, 14630, 10, 50, 16290, 10, 50, 18100, 10, 50, 20000, 10, 50};
    presetBands2 = new int[]{20, 17, 50, 24, 17, 50, 29, 17, 50, 36, 17, 50, 44, 17, 50, 54, 17, 50, 66, 16, 50, 81, 15, 50,
        100, 14, 50, 125, 13, 50, 152, 12, 50, 183, 12, 50, 220, 11, 50, 270, 9, 50, 350, 8, 50, 440, 6, 50,
        545, 6, 50, 680, 6, 50, 850, 6, 50, 1050, 6, 50, 1360, 7, 50, 1770, 8, 50, 2200, 9, 50, 2750, 11, 50,
        3420, 12, 50, 4270, 13, 50, 5370, 14, 50, 6550, 15, 50, 8130, 16, 50, 9750, 17, 50, 11350, 17, 50,
        13000, 17, 50, 14630, 17, 50, 16290, 17, 50, 18100, 17, 50, 20000, 17, 50};
    presetBands3 = new int[]{20, 4, 50, 24, 4, 50, 29, 4, 50, 36, 4, 50, 44, 4, 50, 54, 4, 50, 66, 4, 50, 81, 4, 50, 100, 5,
        50, 125, 7, 50, 152, 8, 50, 183, 9, 50, 220, 10, 50, 270, 11, 50, 350, 12, 50, 440, 14, 50, 545, 13, 50,
        680, 13, 50, 850, 12, 50, 1050, 12, 50, 1360, 12, 50, 1770, 12, 50, 2200, 13, 50, 2750, 13, 50, 3420,
        14, 50, 4270, 12, 50, 5370, 10, 50, 6550, 10, 50, 8130, 10, 50, 9750, 10, 50, 11350, 10, 50, 13000, 10,
        50, 14630, 10, 50, 16290, 10, 50, 18100, 10, 50, 20000, 10, 50};
    presetBands4 = new int[]{20, 16, 50, 24, 16, 50, 29, 16, 50, 36, 16, 50, 44, 16, 50, 54, 16, 50, 66, 17, 50, 81, 17, 50,
        100, 16, 50, 125, 15, 50, 152, 14, 50, 183, 13, 50, 220, 12, 50, 270, 11, 50, 350, 10, 50, 440, 8, 50,
        545, 9, 50, 680, 11, 50, 850, 12, 50, 1050, 11, 50, 1360, 10, 50, 1770, 9, 50, 2200, 8, 50, 2750, 7, 50,
        3420, 6, 50, 4270, 6, 50, 5370, 6, 50, 6550, 5, 50, 8130, 5, 50, 9750, 4, 50, 11350, 3, 50, 13000, 3,
        50, 14630, 3, 50, 16290, 3, 50, 18100, 3, 50, 20000, 3, 50};
    presetBands5 = new int[]{20, 16, 50, 24, 16, 50, 29, 16, 50, 36, 16, 50, 44, 15, 50, 54, 15, 50, 66, 14, 50, 81, 14, 50,
        100, 10, 50, 125, 9, 50, 152, 8, 50, 183, 7, 50, 220, 6, 50, 270, 9, 50, 350, 11, 50, 440, 13, 50, 545,
        14, 50, 680, 14, 50, 850, 14, 50, 1050, 14, 50, 1360, 13, 50, 1770, 10, 50, 2200, 8, 50, 2750, 6, 50,
        3420, 7, 50, 4270, 9, 50, 5370, 11, 50, 6550, 14, 50, 8130, 16, 50, 9750, 15, 50, 11350, 14, 50, 13000,
        14, 50, 14630, 14, 50, 16290, 14, 50, 18100, 14, 50, 20000, 14, 50};
    presetBands6 = new int[]{20, 16, 50, 24, 16, 50, 29, 16, 50, 36, 16, 50, 44, 16, 50, 54, 16, 50, 66, 16, 50, 81, 16, 50,
        100, 16, 50, 125, 16, 50, 152, 15, 50, 183, 15, 50, 220, 14, 50, 270, 14, 50, 350, 14, 50, 440, 15, 50,
        545, 16, 50, 680, 16, 50, 850, 15, 50, 1050, 14, 50, 1360, 13, 50, 1770, 12, 50, 2200, 12, 50, 2750, 12,
        50, 3420, 11, 50, 4270, 11, 50, 5370, 10, 50, 6550, 10, 50, 8130, 10, 50, 9750, 9, 50, 11350, 8, 50,
        13000, 8, 50, 14630, 8, 50, 16290, 8, 50, 18100, 8, 50, 20000, 8, 50};
    presetBands7 = new int[]{20, 14, 50, 24, 14, 50, 29, 14, 50, 36, 14, 50, 44, 13, 50, 54, 12, 50, 66, 12, 50, 81, 12, 50,
        100, 10, 50, 125, 8, 50, 152, 6, 50, 183, 5, 50, 220, 4, 50, 270, 6, 50, 350, 7, 50, 440, 9, 50, 545,
        10, 50, 680, 10, 50, 850, 10, 50, 1050, 10, 50, 1360, 10, 50, 1770, 10, 50, 2200, 11, 50, 2750, 12, 50,
        3420, 12, 50, 4270, 12, 50, 5370, 12, 50, 6550, 13, 50, 8130, 14, 50, 9750, 15, 50, 11350, 16, 50,
        13000, 16, 50, 14630, 16, 50, 16290, 16, 50, 18100, 16, 50, 20000, 16, 50};
    presetBands8 = new int[]{20, 10, 50, 24, 10, 50, 29, 10, 50, 36, 10, 50, 44, 10, 50, 54, 10, 50, 66, 11, 50, 81, 12, 50,
        100, 13, 50, 125, 14, 50, 152, 14, 50, 183, 14, 50, 220, 15, 50, 270, 15, 50, 350, 16, 50, 440, 16, 50,
        545, 16, 50, 680, 17, 50, 850, 17, 50, 1050, 17, 50, 1360, 17, 50, 1770, 16, 50, 2200, 16, 50, 2750, 16,
        50, 3420, 16, 50, 4270, 16, 50, 5370, 16, 50, 6550, 16, 50, 8130, 15, 50, 9750, 15, 50, 11350, 14, 50,
        13000, 14, 50, 14630, 14, 50, 16290, 14, 50, 18100, 14, 50, 20000, 14, 50};
    dspDriver = null;
    subwooferQ = 50;
    sbwLowDefault = 200;
    sbwLowFreq = 250;
    sbwHighFreq = 20;
    audioManager = null;
    audioEnabled = true;
    surroundOn = false;
    SPEAKER_GAIN_MAX = 20;
    speakerGains = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
    noiseGate = new int[]{-30, 2, 9};
    hpfParams = new int[4];
    iirA = 8;
    surroundLevels = new int[]{25, 12, 25, 12, 25, 12, 12, 0, 0, 0};
    surroundLevelsDefault = new int[]{25, 12, 25, 12, 25, 12, 12, 0, 0, 0};
    p2bFront = new int[]{0, 0};
    p2bRear = new int[]{0, 0};
    stereoOn = true;
    stereoParams = new int[]{15, 15, 15, 10, 4};
    surroundField = new int[]{50, 50};
    SURR_FIELD_X = 0;
    SURR_FIELD_Y = 1;
    silenceCount = 0;
    levelTableA = new int[]{-145, -40, -15, -5, 0, 1, 2, 3, 4, 5, 6};
    levelTableB = new int[]{-145, -52, -27, -17, -12, -11, -10, -9, -8, -7, -6};
    tapTable = new int[]{5, 8, 11, 15, 20, 25, 30, 35, 40, 45, 50};
    tapOffsets = new int[]{0, 0, 5, 10, 15, 25, 35};
    delayLevels = new int[]{5, 5, 5, 5, 5, 5, 5};
    delayPhases = new int[]{1, 0, 0, 0, 0, 0, 0};
    delayTaps = new int[]{0, 0, 0, 0, 0, 0, 0};
    mixerEnabled = true;
    P2B_FREQ = 0;
    P2B_GAIN = 1;
    FREQ_CUT_5_1CH = 0;
    FREQ_CUT_2WAY = 1;
    FREQ_CUT_3WAY = 2;
    csAutoDefaults = new int[]{50, 50, 50, 50, 50, 1, 1, 1, 50, 50, 50, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0};
    csAutoSrs = new int[]{50, 50};
    csAutoFocus = new int[]{50, 50, 50, 1, 1, 1};
    csAutoTruBass = new int[]{50, 50, 50, 1, 1, 1};
    csAutoOthers = new int[]{1, 1, 1, 1, 0, 0, 0};
    csAutoRegs = new int[]{53, 54, 69, 87, 103, 70, 88, 104, 180, 181, 182, 203, 204, 205, 206, 305, 26, 72, 106, 130, 154};
    csAutoMode = 0;
    csAutoState = 0;
    SURR_MODE_OFF = 0;
    SURR_MODE_1 = 1;
    SURR_MODE_2 = 2;
    STEREO_PARAM_0 = 0;
    STEREO_PARAM_1 = 1;
    STEREO_PARAM_2 = 2;
    STEREO_PARAM_3 = 3;
    STEREO_PARAM_4 = 4;
    SURR_LEVEL_0 = 100;
    SURR_LEVEL_1 = 101;
    SURR_LEVEL_2 = 102;
    SURR_LEVEL_3 = 103;
    SURR_LEVEL_4 = 104;
    SURR_LEVEL_5 = 105;
    SURR_LEVEL_6 = 106;
    SURR_LEVEL_7 = 107;
    SURR_LEVEL_8 = 108;
    SURR_LEVEL_9 = 109;
    freqCutIndexA = new int[]{21, 6, 8, 12, 16, 20};
    freqCutIndexB = new int[]{21, 5, 7, 11, 15, 19};
    freqCutMode = 2;
    freqCutSelection = 0;
    crossoverFreqs = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    crossoverSlopes = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    crossoverTypes = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    crossoverGains = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    crossoverPhases = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    freqCutTables = new int[][]{{12, 0, 28, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 13, 0},
        {12, 0, 28, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 13, 0},
        {12, 0, 28, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 13, 0}};
    defaultFreqCutTables = new int[][]{{12, 0, 28, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 13, 0},
        {12, 0, 28, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 13, 0},
        {12, 0, 28, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 35, 0, 0, 0, 13, 0}};
    speakerPhases = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    speakerLinks = new int[]{0, 0, 0, 0, 0};
    writesEnabled = false;
    batchMode = false;
    levelPollTask = new Runnable() {
      public int index;
      public int[] levels = new int[9];

      @Override
      public void run() {
        int next = 0;
        while (true) {
          index = next;
          next = index;
          if (next >= 9) {
            return;
          }
          next++;
        }
      }
    };
    // new Handler() binds to the Looper of the constructing thread, so construction needs a thread
    // with a Looper. Once first posted, pollRunnable reposts itself on that handler every 5000 ms.
    handler = new Handler();
    pollRunnable = new Runnable() {
      @Override
      public void run() {
        C7738FC.this.handler.postDelayed(this, 5000L);
      }
    };
    eqBandScales = new double[]{0.8, 0.6, 0.5, 0.3, 0.3, 0.3, 0.3, 0.3};
    surroundMode = 0;
    MIXER_MAX = 100;
    MIXER_DEFAULT = 50;
    CSAUTO_0 = 0;
    CSAUTO_1 = 1;
    CSAUTO_2 = 2;
    CSAUTO_3 = 3;
    CSAUTO_4 = 4;
    CSAUTO_5 = 5;
    CSAUTO_6 = 6;
    CSAUTO_7 = 7;
    CSAUTO_8 = 8;
    CSAUTO_9 = 9;
    CSAUTO_10 = 10;
    CSAUTO_11 = 11;
    CSAUTO_12 = 12;
    CSAUTO_13 = 13;
    CSAUTO_14 = 14;
    CSAUTO_15 = 15;
    CSAUTO_16 = 16;
    CSAUTO_17 = 17;
    CSAUTO_18 = 18;
    CSAUTO_19 = 19;
    CSAUTO_20 = 20;
    bandBases = new int[]{498, 518, 390, 410, 559, 579, 313, 333, 451, 471};
    freqHzTable = new int[]{20, 24, 29, 36, 45, 53, 65, 80, 100, 120, 140, 170, 210, 260, 320, 390, 470, 570, 700, 850, 1000,
        1300, 1600, 1900, 2300, 2800, 3400, 4100, 5000, 6100, 7500, 9000, 11000, 14000, 17000, 20000};
    converter = new FixedPointConverter();
    CUT_MODE_0 = 0;
    CUT_MODE_1 = 1;
    CUT_MODE_2 = 2;
    SPEAKER_SIZE_0 = 0;
    SPEAKER_SIZE_1 = 1;
    SPEAKER_SIZE_2 = 2;
    SPEAKER_SIZE_3 = 3;
    SPEAKER_SIZE_4 = 4;
    SPEAKER_SIZE_5 = 5;
    SPEAKER_SIZE_6 = 6;
    SPEAKER_SIZE_7 = 7;
    PHASE_NORMAL = 0;
    PHASE_INVERT = 1;

    // 初始化各频段的频率、增益和Q值
    this.putCustomEq(0, presetBands0);
    this.putCustomEq(1, presetBands1);
    this.putCustomEq(2, presetBands2);
    this.putCustomEq(3, presetBands3);
    this.putCustomEq(4, presetBands4);
    this.putCustomEq(5, presetBands5);
    this.putCustomEq(6, presetBands6);
    this.putCustomEq(7, presetBands7);
    this.putCustomEq(8, presetBands8);
    // 初始化音量表
    this.applyVolumeTable(gainTable);

    // 获取系统AudioManager服务
    this.audioManager = (AudioManager) App.getInstance().getSystemService("audio");

    this.dspDriver = driver;
  }

  /**
   * Writes the single word 256 to bank-1 address 368 under the instance lock. Like every
   * writeBlock, it is dropped while writesEnabled is false.
   */
  @Override
  public void onPrepare() {
    synchronized (this) {
      writeBlock(1, 128, 368, new int[]{256});
    }
  }

  /**
   * Stores one stereo parameter and rewrites the whole stereo block. level is clamped to 0..20 for
   * every index, and only indices 0..4 act. Listeners and storage are updated only on change, but
   * the chip is rewritten on every call. Example with the defaults {15,15,15,10,4}: front, rear
   * and ambience are -5 dB, mix 1.0 and filter frequency 300 Hz.
   */
  public void setStereoLevel(int index, int level) {
    if (index < 0 && index >= this.stereoParams.length) {
      return;
    }
    int value = Math.max(0, Math.min(level, eqDbTable.length - 1));
    if (index == 0 || index == 1 || index == 2 || index == 3 || index == 4) {
      int[] params = this.stereoParams;
      if (params[index] != value) {
        params[index] = value;
        HandlerSound.update(63, index, value);
        persistArray(AudioDevice.STORE.STEREO_PAEAM, this.stereoParams);
      }
      // With surround off, bypass is 1 and setStereoParam writes only the bypass code, skipping
      // gains and filters.
      int bypass = !surroundOn ? 1 : 0;
      int[] dbTable = eqDbTable;
      int[] current = this.stereoParams;
      setStereoParam(bypass, 0.0, dbTable[current[0]], dbTable[current[1]], dbTable[current[2]], current[3] / 10.0F,
          thresholdTable[current[4]]);
    }
  }

  /**
   * Applies main volume index volume only when it lies inside mainVolTable. The gain write comes
   * before the early return, so a repeated volume still rewrites it; the rest runs only when
   * forced or changed. EQ bands are recomputed at 25 and above because computeCenterGain caps band
   * gains there. They are recomputed once more when volume falls from 25+ to below 25, so the caps
   * are lifted.
   */
  @Override
  public void applyVolume(int volume, boolean force) {
    if (volume >= 0 && volume < AudioDevice.mainVolTable.length) {
      setVolumeGain(getVolumeForIndex(volume) / 10.0F);
      if (!force && volume == mainVolume) {
        return;
      }
      int previous = mainVolume;
      // Taken before mainVolume is overwritten, because afterwards mainVolume alone can no longer
      // show that the bands were capped.
      int leftHighRange = previous >= 25 && volume < 25 ? 1 : 0;
      if (volume != previous) {
        mainVolume = volume;
      }
      // The loudness filters index their tables by mainVolume, so they are recomputed only after
      // mainVolume is updated.
      if (loudnessOn) {
        updateCrossovers();
      }
      // applyEqBands reads the live eqData, so the recomputed gains use the same band settings
      // with the new volume cap.
      if (volume >= 25 || leftHighRange != 0) {
        applyEqBands(eqData);
      }
    }
  }

  /**
   * Writes a level to the chip without storing or reporting it, unlike setTone.
   * scheduleDelayedPoll uses it to replay stored levels.
   */
  public void applySurroundLevel(int index, int level) {
    if (index >= 0 && index < surroundLevels.length) {
      setSurroundLevelBand(index, level);
    }
  }

  /**
   * Turns a listening point (x, y) on a 100×100 field into four corner levels and writes them to
   * the ten surround slots. Each level is the largest point-to-corner distance minus that corner's
   * own distance, times 100/272. Example (25,25): distances 35, 79, 79 and 106 give 71, 27, 27 and
   * 0, written as 26, 9, 9 and 0. x or y above 100 becomes 50; negative values are not clamped.
   */
  public void setSurroundField(int x, int y) {
    int fieldY = 50;
    if (x > 100) {
      x = 50;
    }
    if (y <= 100) {
      fieldY = y;
    }
    int[] field = this.surroundField;
    field[0] = x;
    field[1] = fieldY;
    double left = x;
    double leftSquared = Math.pow(left, 2.0);
    double front = fieldY;
    int frontLeft = (int) Math.sqrt(leftSquared + Math.pow(front, 2.0));
    double right = 100 - x;
    int frontRight = (int) Math.sqrt(Math.pow(right, 2.0) + Math.pow(front, 2.0));
    double leftSquared2 = Math.pow(left, 2.0);
    double rear = 100 - fieldY;
    int rearLeft = (int) Math.sqrt(leftSquared2 + Math.pow(rear, 2.0));
    int rearRight = (int) Math.sqrt(Math.pow(right, 2.0) + Math.pow(rear, 2.0));
    // nearest ends as the smallest of the four distances and farthest, below, as largest minus
    // smallest. farthest minus each offset therefore equals the largest distance minus that
    // corner's distance.
    int nearest;
    if (frontLeft < frontRight) {
      nearest = frontLeft;
    } else {
      nearest = frontRight;
    }
    int nearestRear;
    if (rearLeft < rearRight) {
      nearestRear = rearLeft;
    } else {
      nearestRear = rearRight;
    }
    if (nearest >= nearestRear) {
      nearest = nearestRear;
    }
    int flOffset = frontLeft - nearest;
    int frOffset = frontRight - nearest;
    int rlOffset = rearLeft - nearest;
    int rrOffset = rearRight - nearest;
    int farthest;
    if (flOffset > frOffset) {
      farthest = flOffset;
    } else {
      farthest = frOffset;
    }
    int farthestRear;
    if (rlOffset > rrOffset) {
      farthestRear = rlOffset;
    } else {
      farthestRear = rrOffset;
    }
    if (farthest <= farthestRear) {
      farthest = farthestRear;
    }
    int fl = farthest - flOffset;
    int fr = farthest - frOffset;
    int rl = farthest - rlOffset;
    int rr = farthest - rrOffset;
    Log.e("C7738FC", "surroundField Fl: " + fl + " Fr: " + fr + " Rl: " + rl + " Rr: " + rr);
    // Integer scaling by 100/272 keeps results small. The corner point (0,0) gives distances 0,
    // 100, 100 and 141, and its largest level, 141, becomes 51.
    int flLevel = fl * 100 / 272;
    int frLevel = fr * 100 / 272;
    int rlLevel = rl * 100 / 272;
    int rrLevel = rr * 100 / 272;
    // One soft mute covers all ten writes. Slots 100, 102 and 104 take the first level, 101, 103
    // and 105 the second, 106 and 107 the two rear levels, and 108 and 109 are zeroed.
    softMute(true);
    setTone(100, flLevel);
    setTone(101, frLevel);
    setTone(102, flLevel);
    setTone(103, frLevel);
    setTone(104, flLevel);
    setTone(105, frLevel);
    setTone(106, rlLevel);
    setTone(107, rrLevel);
    setTone(108, 0);
    setTone(109, 0);
    softMute(false);
    persistArray(AudioDevice.STORE.SURR_FIELD, this.surroundField);
    HandlerSound.update(70, x, fieldY);
  }

  /**
   * Rewrites a P2B filter from a frequency index and gain without storing them, then sets its
   * flag. The flag is off when either value is 0 and on when both are positive. Channel 65536 uses
   * filter 384 and flag 389; 131072 uses 307 and 312. scheduleDelayedPoll calls this to replay
   * p2bFront and p2bRear.
   */
  @Override
  public void setSpeakerParams(int channel, int freqIndex, int gain) {
    int address;
    if (channel == 65536) {
      address = 384;
    } else if (channel == 131072) {
      address = 307;
    } else {
      address = -1;
    }
    writeP2bFilter(address, p2bFreqTable[freqIndex], gain);
    int rearSwitch = 312;
    if (freqIndex != 0 && gain != 0) {
      if (freqIndex > 0 && gain > 0) {
        writeFlag(1, address != 307 ? 389 : rearSwitch, 1);
      }
    } else {
      writeFlag(1, address != 307 ? 389 : rearSwitch, 0);
    }
  }

  /**
   * Maps preset 0..3 to a field point for setSurroundField, swapping 25 and 75 in x when
   * DataCanbus.sDriverOnRight is non-zero. Preset 0 is (25,25), mirrored (75,25). Preset 1 is the
   * reverse pair, preset 2 is (50,75), and preset 3 or any other value is the centre (50,50).
   */
  public void setSurroundPreset(int preset) {
    int mirrored;
    if (DataCanbus.sDriverOnRight != 0) {
      mirrored = 1;
    } else {
      mirrored = 0;
    }
    if (preset != 0) {
      if (preset != 1) {
        if (preset != 2) {
          if (preset != 3) {
            setSurroundField(50, 50);
          } else {
            setSurroundField(50, 50);
          }
        } else {
          setSurroundField(50, 75);
        }
      } else if (mirrored == 0) {
        setSurroundField(75, 25);
      } else {
        setSurroundField(25, 25);
      }
    } else if (mirrored == 0) {
      setSurroundField(25, 25);
    } else {
      setSurroundField(75, 25);
    }
  }

  /**
   * Routes client commands to setters once Utils.checkIndex(ints, n) passes, with n 1 for
   * two-argument setters and 0 for one-argument setters. Commands 61 and 62 only run the check,
   * and unknown commands are ignored. Each command number equals the id the matching setter
   * reports through HandlerSound.update, e.g. 70 for the surround field.
   */
  @Override
  public void onEvent(int cmd, int[] ints, float[] floats, String[] strings) {
    switch (cmd) {
      case 61: {
        Utils.checkIndex(ints, 0);
        break;
      }
      case 62: {
        Utils.checkIndex(ints, 2);
        break;
      }
      case 63:
        if (Utils.checkIndex(ints, 1)) {
          setStereoLevel(ints[0], ints[1]);
        }
        break;
      case 68:
        if (Utils.checkIndex(ints, 1)) {
          setCsAuto(ints[0], ints[1]);
        }
        break;
      case 69:
        if (Utils.checkIndex(ints, 1)) {
          setDelayMixer(ints[0], ints[1]);
        }
        break;
      case 70:
        if (Utils.checkIndex(ints, 1)) {
          setSurroundField(ints[0], ints[1]);
        }
        break;
      case 71:
        if (Utils.checkIndex(ints, 0)) {
          setSurroundPreset(ints[0]);
        }
        break;
      case 75:
        if (Utils.checkIndex(ints, 0)) {
          setFreqCutMode(ints[0]);
        }
        break;
      case 76:
        if (Utils.checkIndex(ints, 1)) {
          setFreqCut(ints[0], ints[1]);
        }
        break;
      case 77:
        if (Utils.checkIndex(ints, 1)) {
          setSpeakerPhase(ints[0], ints[1]);
        }
        break;
      case 78:
        if (Utils.checkIndex(ints, 1)) {
          setSpeakerLink(ints[0], ints[1]);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 设置重低音频率
   * @param channel 通道
   * @param freq    频率索引
   */
  @Override
  public void setP2bFreq(int channel, int freq) {
    // freq is clamped to 0..7, and the filter is rewritten on every call with the stored gain. The
    // flag turns off when the index drops from non-zero to 0 or the gain is 0, and on when it
    // rises from 0. A change to a non-zero index ends surround mode, because modes 1 and 2 clear
    // P2B through clearMixing. Unknown channels write nothing.
    int value = Math.max(0, Math.min(freq, p2bFreqTable.length - 1));
    int address = -1;
    int changed;
    int previousFreq;
    int gain;
    if (channel == 65536) {
      address = 384;
      int[] front = this.p2bFront;
      changed = front[0] != value ? 1 : 0;
      previousFreq = front[0];
      front[0] = value;
      gain = front[1];
    } else if (channel == 131072) {
      int[] rear = this.p2bRear;
      changed = rear[0] != value ? 1 : 0;
      previousFreq = rear[0];
      rear[0] = value;
      gain = rear[1];
      address = 307;
    } else {
      changed = 0;
      value = -1;
      gain = -1;
      previousFreq = -1;
    }
    if (address > 0) {
      writeP2bFilter(address, p2bFreqTable[value], gain);
      int rearSwitch = 312;
      // Parsed as (previousFreq > 0 && value == 0) || gain == 0.
      if (previousFreq > 0 && value == 0 || gain == 0) {
        writeFlag(1, address != 307 ? 389 : rearSwitch, 0);
      } else if (previousFreq == 0 && value > 0) {
        writeFlag(1, address != 307 ? 389 : rearSwitch, 1);
      }
      if (changed != 0) {
        super.setP2bFreq(channel, value);
        // setSurrMode(0) does not touch P2B, so this reset cannot loop back into setP2bFreq.
        if (surroundMode != 0 && (channel == 65536 && this.p2bFront[0] != 0 || channel == 131072 && this.p2bRear[0] != 0)) {
          setSurrMode(0);
        }
      }
    }
  }

  /**
   * Computes a type-4 section (the low-shelf formula of computeCoefs) at freq with q 1.0 and gain
   * in dB. It uses the 5-word 24-bit format with one integer bit and writes to bank 1 at address.
   * Gain 0 gives amplitude 1, where numerator and denominator match and the response is flat.
   */
  public void writeP2bFilter(int address, int freq, double gain) {
    BiquadCoefficients coefs = new BiquadCoefficients();
    synchronized (this) {
      writeBlock(1, 132, address, coefs.computeCoefs(0, 4, freq, 1.0, gain, 1));
    }
  }

  /**
   * gain is clamped to 0..12 dB, and the filter is always rewritten with the stored frequency. The
   * flag, listeners, storage and surround reset act only when the gain changed. The flag turns off
   * when the gain falls to 0 or the frequency index is 0, and on when the gain rises from 0.
   */
  @Override
  public void setP2bGain(int channel, int gain) {
    int value = Math.max(0, Math.min(gain, 12));
    int address = -1;
    int changed;
    int freqIndex;
    int previousGain;
    if (channel == 65536) {
      address = 384;
      int[] front = this.p2bFront;
      changed = front[1] != value ? 1 : 0;
      freqIndex = front[0];
      previousGain = front[1];
      front[1] = value;
    } else if (channel == 131072) {
      int[] rear = this.p2bRear;
      changed = rear[1] != value ? 1 : 0;
      previousGain = rear[1];
      rear[1] = value;
      freqIndex = rear[0];
      address = 307;
    } else {
      changed = 0;
      value = -1;
      previousGain = -1;
      freqIndex = -1;
    }
    if (address > 0) {
      writeP2bFilter(address, p2bFreqTable[freqIndex], value);
      if (changed != 0) {
        int rearSwitch = 312;
        // Parsed as (previousGain > 0 && value == 0) || freqIndex == 0.
        if (previousGain > 0 && value == 0 || freqIndex == 0) {
          writeFlag(1, address != 307 ? 389 : rearSwitch, 0);
        } else if (previousGain == 0 && value > 0) {
          writeFlag(1, address != 307 ? 389 : rearSwitch, 1);
        }
        super.setP2bGain(channel, value);
        if (surroundMode != 0 && (channel == 65536 && this.p2bFront[1] != 0 || channel == 131072 && this.p2bRear[1] != 0)) {
          setSurrMode(0);
        }
      }
    }
  }

  /**
   * Handles one entry of the flat index described at csAutoDefaults. Level entries (0..4, 8..10)
   * reset values above 100 to 50 rather than clamping. They store and report only on change, then
   * always write value/100 with no integer bits: 50 becomes 4194304, and 100 is clamped to
   * 8388607. Entries 14, 15 and 17 write switch or mode codes under a soft mute. 18..20 load
   * speaker-size tables, while 5..7, 11..13 and 16 do nothing.
   */
  public void setCsAuto(int index, int value) {
    if (index < 0 && index >= stereoParams.length) {
      return;
    }
    MuteCodeCalc codes = new MuteCodeCalc();
    int[] coefs16 = new int[16];
    int[] coefs8 = new int[8];
    CsAutoCalc calc = new CsAutoCalc();
    synchronized (this) {
      switch (index) {
        case 0: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoSrs;
          if (values[0] != value) {
            values[0] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_SRS, csAutoSrs);
          }
          // toRatio gives the fraction, and CsAutoCalc.toFixed scales it by 2^23.
          double ratio = toRatio(value);
          writeBlock(1, 128, 53, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" MixCenter2Rear-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 1: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoSrs;
          if (values[1] != value) {
            values[1] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_SRS, csAutoSrs);
          }
          double ratio = toRatio(value);
          writeBlock(1, 128, 54, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" MixFront2Rear-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 2: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoFocus;
          if (values[0] != value) {
            values[0] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_FOC, csAutoFocus);
          }
          double ratio = toRatio(value);
          writeBlock(1, 128, 69, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" FocusCenterLevel-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 3: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoFocus;
          if (values[1] != value) {
            values[1] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_FOC, csAutoFocus);
          }
          double ratio = toRatio(value);
          writeBlock(1, 128, 87, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" FocusFrontlevel-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 4: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoFocus;
          if (values[2] != value) {
            values[2] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_FOC, csAutoFocus);
          }
          double ratio = toRatio(value);
          writeBlock(1, 128, 103, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" FocusRearlevel-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 8: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoTruBass;
          if (values[0] != value) {
            values[0] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_TRUBASS, csAutoTruBass);
          }
          double ratio = toRatio(value);
          writeBlock(1, 128, 180, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" TruBassRearControl-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 9: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoTruBass;
          if (values[1] != value) {
            values[1] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_TRUBASS, csAutoTruBass);
          }
          double ratio = toRatio(value);
          writeBlock(1, 128, 181, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" TruBassFrontControl-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 10: {
          if (value > 100) {
            value = 50;
          }
          int[] values = csAutoTruBass;
          if (values[2] != value) {
            values[2] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_TRUBASS, csAutoTruBass);
          }
          double ratio = toRatio(value);
          writeBlock(1, 128, 182, new int[]{calc.toFixed(ratio)});
          ObjApp.getMsgView()
              .log(LogType.AUDIO,
                  String.format(" TruBassSubwooferControl-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                      Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(ratio)));
          break;
        }
        case 14: {
          int[] values = csAutoOthers;
          if (values[0] != value) {
            values[0] = value;
            HandlerSound.update(68, index, value);
            AudioDevice.STORE store = AudioDevice.STORE.CSAUTO_OTHERS;
            persistArray(store, csAutoOthers);
            // Entries 14 and 15 flush CSAUTO_OTHERS right after persisting; the other entries only
            // call persistArray.
            settingStore.flush(store.ordinal());
          }
          softMute(true);
          // Value 0 writes CsAutoCalc.switchCode(1), which is 1<<20, to address 206, and any other
          // value writes 0. Address 450 then gets MuteCodeCalc code 16 only for value 1, otherwise
          // 32.
          if (value == 0) {
            writeBlock(1, 128, 206, new int[]{calc.switchCode(1)});
            ObjApp.getMsgView().msg(LogType.AUDIO, String.format(" CSAuto ON  \u6a21\u5f0f---"));
          } else {
            writeBlock(1, 128, 206, new int[]{calc.switchCode(0)});
            ObjApp.getMsgView().msg(LogType.AUDIO, String.format(" CSAuto OFF  \u6a21\u5f0f---"));
          }
          if (value == 1) {
            writeBlock(1, 128, 450, new int[]{codes.switchCode(0)});
          } else {
            writeBlock(1, 128, 450, new int[]{codes.switchCode(1)});
          }
          softMute(false);
          break;
        }
        case 15: {
          int[] values = csAutoOthers;
          if (values[1] != value) {
            values[1] = value;
            HandlerSound.update(68, index, value);
            AudioDevice.STORE store = AudioDevice.STORE.CSAUTO_OTHERS;
            persistArray(store, csAutoOthers);
            settingStore.flush(store.ordinal());
          }
          softMute(true);
          // CsAutoCalc.modeCode writes 4<<20 for mode 2, 2<<20 for mode 1 and 1<<20 for anything
          // else to address 305.
          if (value == 2) {
            writeBlock(1, 128, 305, new int[]{calc.modeCode(2)});
            ObjApp.getMsgView().msg(LogType.AUDIO, String.format("CSAuto ModeSelCinema \u6a21\u5f0f--- "));
          } else if (value == 1) {
            writeBlock(1, 128, 305, new int[]{calc.modeCode(1)});
            ObjApp.getMsgView().msg(LogType.AUDIO, String.format("CSAuto ModeSelMusic \u6a21\u5f0f--- "));
          } else {
            writeBlock(1, 128, 305, new int[]{calc.modeCode(0)});
            ObjApp.getMsgView().msg(LogType.AUDIO, String.format("CSAuto ModeSelMono \u6a21\u5f0f--- "));
          }
          softMute(false);
          break;
        }
        case 17: {
          int[] values = csAutoOthers;
          if (values[3] != value) {
            values[3] = value;
            HandlerSound.update(68, index, value);
            persistArray(AudioDevice.STORE.CSAUTO_OTHERS, csAutoOthers);
          }
          softMute(true);
          // Value 0 writes code 0 to address 72; any other value writes 1<<20.
          if (value == 0) {
            writeBlock(1, 128, 72, new int[]{calc.switchCode(0)});
            ObjApp.getMsgView().msg(LogType.AUDIO, String.format(" Phantom OFF  \u6a21\u5f0f---"));
          } else {
            writeBlock(1, 128, 72, new int[]{calc.switchCode(1)});
            ObjApp.getMsgView().msg(LogType.AUDIO, String.format(" Phantom ON  \u6a21\u5f0f---"));
          }
          softMute(false);
          break;
        }
        case 18:
          // Values outside 0..7 are ignored entirely. The 24 words of the chosen size are split:
          // the first 16 go with command 143 to address 106, and the last 8 with command 135 to
          // 122. Entries 19 and 20 use the same split at 130/146 and 154/170, each block 24
          // addresses after the previous one.
          if (value >= 0 && value <= 7) {
            int[] values = csAutoOthers;
            if (values[4] != value) {
              values[4] = value;
              HandlerSound.update(68, index, value);
              persistArray(AudioDevice.STORE.CSAUTO_OTHERS, csAutoOthers);
            }
            int[] sizeCoefs = calc.speakerSizeCoefs(value);
            if (sizeCoefs == null) {
              break;
            }
            System.arraycopy(sizeCoefs, 0, coefs16, 0, 16);
            System.arraycopy(sizeCoefs, 16, coefs8, 0, 8);
            writeBlock(1, 143, 106, coefs16);
            writeBlock(1, 135, 122, coefs8);
            ObjApp.getMsgView()
                .log(LogType.AUDIO,
                    String.format(" TruBassSubwooferSpeakSize-> index: %4d\uff0c value: %4d",
                        Integer.valueOf(index), Integer.valueOf(value)));
          }
          break;
        case 19:
          if (value >= 0 && value <= 7) {
            int[] values = csAutoOthers;
            if (values[5] != value) {
              values[5] = value;
              HandlerSound.update(68, index, value);
              persistArray(AudioDevice.STORE.CSAUTO_OTHERS, csAutoOthers);
            }
            int[] sizeCoefs = calc.speakerSizeCoefs(value);
            if (sizeCoefs == null) {
              break;
            }
            System.arraycopy(sizeCoefs, 0, coefs16, 0, 16);
            System.arraycopy(sizeCoefs, 16, coefs8, 0, 8);
            writeBlock(1, 143, 130, coefs16);
            writeBlock(1, 135, 146, coefs8);
            ObjApp.getMsgView()
                .log(LogType.AUDIO,
                    String.format(" TruBassFrontSpeakSize-> index: %4d\uff0c value: %4d",
                        Integer.valueOf(index), Integer.valueOf(value)));
          }
          break;
        case 20:
          if (value >= 0 && value <= 7) {
            int[] values = csAutoOthers;
            if (values[6] != value) {
              values[6] = value;
              HandlerSound.update(68, index, value);
              persistArray(AudioDevice.STORE.CSAUTO_OTHERS, csAutoOthers);
            }
            int[] sizeCoefs = calc.speakerSizeCoefs(value);
            if (sizeCoefs == null) {
              break;
            }
            System.arraycopy(sizeCoefs, 0, coefs16, 0, 16);
            System.arraycopy(sizeCoefs, 16, coefs8, 0, 8);
            writeBlock(1, 143, 154, coefs16);
            writeBlock(1, 135, 170, coefs8);
            ObjApp.getMsgView()
                .log(LogType.AUDIO,
                    String.format(" TruBassRearSpeakSize-> index: %4d\uff0c value: %4d",
                        Integer.valueOf(index), Integer.valueOf(value)));
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Assigns an input to each source id 0..16 through setAudioChannel. Ids 0, 7 to 10 and 14 to 16
   * use IN1. Id 1 uses IN2, ids 2 and 3 use IN4, ids 4, 6 and 11 to 13 use IN3, and id 5 uses IN5.
   */
  @Override
  public void initDevice() {
    this.setAudioChannel(0, CHANNEL.IN1.index);
    this.setAudioChannel(1, CHANNEL.IN2.index);
    this.setAudioChannel(2, CHANNEL.IN4.index);
    this.setAudioChannel(3, CHANNEL.IN4.index);
    this.setAudioChannel(4, CHANNEL.IN3.index);
    this.setAudioChannel(5, CHANNEL.IN5.index);
    this.setAudioChannel(6, CHANNEL.IN3.index);
    this.setAudioChannel(7, CHANNEL.IN1.index);
    this.setAudioChannel(8, CHANNEL.IN1.index);
    this.setAudioChannel(9, CHANNEL.IN1.index);
    this.setAudioChannel(10, CHANNEL.IN1.index);
    this.setAudioChannel(11, CHANNEL.IN3.index);
    this.setAudioChannel(12, CHANNEL.IN3.index);
    this.setAudioChannel(13, CHANNEL.IN3.index);
    this.setAudioChannel(14, CHANNEL.IN1.index);
    this.setAudioChannel(15, CHANNEL.IN1.index);
    this.setAudioChannel(16, CHANNEL.IN1.index);
  }

  /**
   * First writes MuteCodeCalc code 32 to bank-0 address 0. It then read-modify-writes register
   * 102, keeping bits 2..7 and setting the low two bits: 1 for IN2, 3 for IN3 or IN5, and 2 for
   * IN1, IN4 or anything else. Example: register 102 at its initial 13 with IN2 gives 12|1 = 13.
   */
  public void selectInput(int channel) {
    MuteCodeCalc codes = new MuteCodeCalc();
    synchronized (this) {
      writeBlock(0, 128, 0, new int[]{codes.switchCode(1)});
    }
    // Reading the register first preserves bits 2..7 as the chip currently holds them.
    byte base = (byte) ((byte) readRegister(102) & 0xfc);
    int value;
    if (channel != CHANNEL.IN1.index) {
      if (channel == CHANNEL.IN2.index) {
        value = base | 1;
      } else if (channel == CHANNEL.IN3.index || channel == CHANNEL.IN5.index) {
        value = base | 3;
      } else {
        value = base | 2;
      }
    } else {
      value = base | 2;
    }
    writeRegister(102, (byte) value);
  }

  /**
   * Resets one settings group chosen by category after the superclass handles it. The groups are 1
   * EQ, 2 speaker phase/link/gain, 3 surround levels and field, 4 P2B, 6 stereo, 8 CS-auto, 9
   * delay mixer and 10 the active crossover row. Most categories remove their store keys first and
   * then call the normal setters, so chip, listeners and storage follow the usual paths.
   */
  @Override
  public void cancelTask(int category) {
    super.cancelTask(category);
    int index = 0;
    switch (category) {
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
        audioEnabled = false;
        HandlerSound.balFadeSrcCmd(8, 8);
        for (int i = 0; i < speakerPhases.length; i++) {
          setSpeakerPhase(i, 0);
        }
        for (int i = 0; i < speakerLinks.length; i++) {
          setSpeakerLink(i, 0);
        }
        for (; index < speakerGains.length; index++) {
          setDspParam(index + 100, 20);
        }
        break;
      case 3: {
        settingStore.remove(AudioDevice.STORE.STEREO_ENABLE.ordinal());
        settingStore.remove(AudioDevice.STORE.SURRON.ordinal());
        settingStore.remove(AudioDevice.STORE.SURRLEVEL.ordinal());
        settingStore.remove(AudioDevice.STORE.SURRGAIN.ordinal());
        settingStore.remove(AudioDevice.STORE.SURRMOED.ordinal());
        for (int i = 0; i < surroundLevels.length; i++) {
          setTone(i + 100, surroundLevelsDefault[i]);
        }
        // The field is set to 25,25 and reported without calling setSurroundField, so the levels
        // written just above are the defaults, not values derived from this point.
        int[] field = this.surroundField;
        field[0] = 25;
        field[1] = 25;
        HandlerSound.update(70, 25, 25);
        break;
      }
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
      case 6:
        settingStore.remove(AudioDevice.STORE.STEREO_PAEAM.ordinal());
        setSurrOn(false);
        setStereoLevel(0, 15);
        setStereoLevel(1, 15);
        setStereoLevel(2, 15);
        setStereoLevel(3, 10);
        setStereoLevel(4, 4);
        break;
      case 8: {
        settingStore.remove(AudioDevice.STORE.CSAUTO_SRS.ordinal());
        settingStore.remove(AudioDevice.STORE.CSAUTO_FOC.ordinal());
        settingStore.remove(AudioDevice.STORE.CSAUTO_TRUBASS.ordinal());
        settingStore.remove(AudioDevice.STORE.CSAUTO_OTHERS.ordinal());
        // Batch mode puts the 21 setCsAuto calls under one soft mute instead of one per switch
        // entry.
        setBatchMode(true);
        int i = 0;
        while (true) {
          int[] defaults = csAutoDefaults;
          if (i >= defaults.length) {
            break;
          }
          setCsAuto(i, defaults[i]);
          i++;
        }
        setBatchMode(false);
        break;
      }
      case 9: {
        settingStore.remove(AudioDevice.STORE.DLY_MIXER_LVL.ordinal());
        settingStore.remove(AudioDevice.STORE.DLY_MIXER_PHASE.ordinal());
        settingStore.remove(AudioDevice.STORE.DLY_MIXER_TAP.ordinal());
        // For the mixer slots, only the arrays and listeners are reset here, using the running
        // slot numbers 0..20. The slot values are neither written to the chip nor persisted. Phase
        // slot 0 defaults to 1 and the other phases to 0.
        setSurrMode(0);
        int i = 0;
        int slot = 0;
        while (true) {
          int[] levels = this.delayLevels;
          if (i >= levels.length) {
            break;
          }
          levels[i] = 5;
          HandlerSound.update(69, slot, levels[i]);
          slot++;
          i++;
        }
        int phase = 0;
        while (true) {
          int[] phases = delayPhases;
          if (phase >= phases.length) {
            break;
          }
          if (phase == 0) {
            phases[phase] = 1;
          } else {
            phases[phase] = 0;
          }
          HandlerSound.update(69, slot, phases[phase]);
          slot++;
          phase++;
        }
        int tap = 0;
        while (true) {
          int[] taps = delayTaps;
          if (tap >= taps.length) {
            return;
          }
          taps[tap] = 0;
          HandlerSound.update(69, slot, taps[tap]);
          slot++;
          tap++;
        }
      }
      // Restores the current mode's row from defaultFreqCutTables and reports each entry at base
      // plus its position, where base is mode×20, e.g. 40 for the 3-way row. It then rewrites the
      // chip by calling setFreqCut on every even slot. One call per band suffices because
      // setFreqCut rebuilds a band from both its frequency and slope entries.
      case 10: {
        int mode = this.freqCutMode;
        if (mode == 2) {
          settingStore.remove(AudioDevice.STORE.FREQ_CUT_3WAY.ordinal());
        } else if (mode == 1) {
          settingStore.remove(AudioDevice.STORE.FREQ_CUT_2WAY.ordinal());
        } else {
          settingStore.remove(AudioDevice.STORE.FREQ_CUT_5_1CH.ordinal());
        }
        freqCutSelection = 0;
        HandlerSound.update(76, 60, 0);
        int currentMode = this.freqCutMode;
        int base = currentMode * this.freqCutTables[currentMode].length;
        int i = 0;
        while (true) {
          int[][] tables = this.freqCutTables;
          int cutMode = this.freqCutMode;
          if (i >= tables[cutMode].length) {
            break;
          }
          tables[cutMode][i] = defaultFreqCutTables[cutMode][i];
          HandlerSound.update(76, base + i, tables[cutMode][i]);
          i++;
        }
        while (true) {
          int[][] tables = this.freqCutTables;
          int cutMode = this.freqCutMode;
          if (index >= tables[cutMode].length) {
            return;
          }
          setFreqCut(base + index, tables[cutMode][index]);
          index++;
          index++;
        }
      }
      default:
        break;
    }
  }

  /**
   * Sets the input gain for volume step level (0..10, an index into volumeDbs) depending on the
   * current source. Sources not on IN1 use setInputGain mode 0, with -14 dB for source 1 and -18
   * dB for others. IN1 sources use mode 1 with -16 dB. Example: step 10 on source 1 gives 10 - 14
   * = -4 dB.
   */
  public void applyVolumeGain(int level) {
    int source = DataMain.sAppId;
    if (getSourceState(source) != 1) {
      if (source == 1) {
        setInputGain(0, volumeDbs[level] - 4.0 - 6.0 - 4.0);
      } else {
        setInputGain(0, volumeDbs[level] - 8.0 - 6.0 - 4.0);
      }
    } else {
      setInputGain(1, volumeDbs[level] - 6.0 - 6.0 - 4.0);
    }
  }

  public void applyLoudness(int on) {
    if (on != 0) {
      setLoudness(1);
    } else {
      setLoudness(0);
    }
  }

  /**
   * Builds a type-2 (peaking) section for one band after computeCenterGain has capped the gain for
   * high volumes. Format 1 produces the 10 split words sent with command 137, and any other format
   * the 5 words sent with command 132. Both use one integer bit and go to bank 0 at
   * bandAddrs[band].
   */
  public void writeEqBand(int band, int format, int freq, double q, double gain) {
    BiquadCoefficients coefs = new BiquadCoefficients();
    synchronized (this) {
      double limited = computeCenterGain(gain);
      if (format == 1) {
        int[] values = coefs.computeCoefs(1, 2, freq, q, limited, 1);
        writeBlock(0, 137, bandAddrs[band], values);
      } else {
        int[] values = coefs.computeCoefs(0, 2, freq, q, limited, 1);
        writeBlock(0, 132, bandAddrs[band], values);
      }
    }
  }

  /**
   * Writes MuteCodeCalc code 32 for on or 16 for off to bank-0 address 7.
   */
  public void setInputSwitch(boolean on) {
    MuteCodeCalc codes = new MuteCodeCalc();
    synchronized (this) {
      if (on) {
        writeBlock(0, 128, 7, new int[]{codes.switchCode(1)});
      } else {
        writeBlock(0, 128, 7, new int[]{codes.switchCode(0)});
      }
    }
  }

  /**
   * Brings the chip up in a fixed order with 10 ms gaps. It clears register 1 bit 7 and register
   * 133 bits 0..4, sends the init pairs, sets register 1 bit 7, and loads both resource table
   * pairs under the lock. It then sets register 133 bits 0..4 and waits 100 ms. It uses only
   * ungated writes, so it works while writesEnabled is false.
   */
  public void initDspRegisters() {
    setControlBits(0, 0, 0, 0);
    app.ToolkitApp.threadSleep(10L);
    writeInitRegs();
    app.ToolkitApp.threadSleep(10L);
    setControlBits(1, 0, 0, 0);
    app.ToolkitApp.threadSleep(10L);
    synchronized (this) {
      loadTables1();
      loadTables2();
    }
    app.ToolkitApp.threadSleep(10L);
    setControlBits(1, 1, 1, 1);
    app.ToolkitApp.threadSleep(100L);
  }

  /**
   * Stores freq in slot 0 of the band's eqData triple (frequency, gain index, q×10). The band is
   * reapplied if its gain index is inside gainRange, and bands whose triple would run past eqData
   * are ignored.
   */
  @Override
  public void setEqBandValue(int band, int freq) {
    int base = eqParamNum * band;
    int[] data = this.eqData;
    int length = data.length;
    int qSlot = base + 2;
    if (length <= qSlot) {
      return;
    }
    data[base] = freq;
    int gainIndex = data[base + 1];
    if (gainIndex < gainRange.length) {
      applyEqBand(band, data[base], data[qSlot], gainIndex);
    }
    super.setEqBandValue(band, freq);
  }

  /**
   * Parses two raw resources with Utils.parseIntArray and sends them, followed by initTable2,
   * straight through dspDriver.write with headers 184, 180 and 178. loadTables2 does the same with
   * its own resources and initTable1, using headers 185, 181 and 179. Both load fresh copies into
   * pramData and cramData each time.
   */
  public void loadTables1() {
    pramData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738fc_pram_table1, 16);
    cramData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738fc_cram_table1, 16);
    dspDriver.write(dspAddress, new int[]{184, 0, 0}, pramData);
    dspDriver.write(dspAddress, new int[]{180, 0, 0}, cramData);
    dspDriver.write(dspAddress, new int[]{178, 0, 0}, initTable2);
  }

  /**
   * Despite the name, sets the band's gain index (slot 1 of the triple) and always reapplies the
   * band. applyEqBand caps an index above 20 at 20.
   */
  @Override
  public void setLeftEqGain(int band, int gain) {
    int base = eqParamNum * band;
    int gainSlot = base + 1;
    int[] data = this.eqData;
    if (data.length <= gainSlot + 1) {
      return;
    }
    data[gainSlot] = gain;
    applyEqBand(band, data[base], data[base + 2], data[gainSlot]);
    super.setLeftEqGain(band, gain);
  }

  public void loadTables2() {
    pramData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738fc_pram_table2, 16);
    cramData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738fc_cram_table2, 16);
    dspDriver.write(dspAddress, new int[]{185, 0, 0}, pramData);
    dspDriver.write(dspAddress, new int[]{181, 0, 0}, cramData);
    dspDriver.write(dspAddress, new int[]{179, 0, 0}, initTable1);
  }

  /**
   * Walks initRegPairs two entries at a time and writes each value with writeRegister. Register 1
   * loses bit 7 and register 133 its low five bits before sending, so the pairs (1, 135) and (133,
   * 31) actually write 7 and 0.
   */
  public void writeInitRegs() {
    int index = 0;
    while (true) {
      int[] pairs = this.initRegPairs;
      if (index >= pairs.length) {
        return;
      }
      int address = pairs[index];
      int value = address != 1 ? address != 133 ? pairs[index + 1] : pairs[index + 1] & ~0x1f : pairs[index + 1] & ~0x80;
      writeRegister(pairs[index], value);
      index += 2;
    }
  }

  /**
   * Despite the name, stores q×10 in slot 2 of the band's triple and reapplies the band when its
   * gain index is in range.
   */
  @Override
  public void setRightEqGain(int band, int q) {
    int base = eqParamNum * band;
    int qSlot = base + 2;
    int[] data = this.eqData;
    if (data.length <= qSlot) {
      return;
    }
    data[qSlot] = q;
    int gainIndex = data[base + 1];
    if (gainIndex < gainRange.length) {
      applyEqBand(band, data[base], data[qSlot], gainIndex);
    }
    super.setRightEqGain(band, q);
  }

  /**
   * Mode 0 writes one byte, 48 - 2×db truncated, to registers 95..98, so each step is half a dB: 0
   * dB gives 48 and -4 dB gives 56. Any other mode writes the linear fixed-point gain to bank-0
   * address 1.
   */
  public void setInputGain(int mode, double db) {
    GainConverter gain = new GainConverter();
    synchronized (this) {
      if (mode == 0) {
        int value = (int) (48.0 - db * 2.0);
        writeRegister(95, value);
        writeRegister(96, value);
        writeRegister(97, value);
        writeRegister(98, value);
      } else {
        writeBlock(0, 128, 1, new int[]{gain.volumeToFixed(db)});
      }
    }
  }

  /**
   * With loudness on, the volume-dependent filters are rewritten before the flag at bank-0 address
   * 24 is set. With it off only the flag is written, and the filter words stay as they were.
   */
  public void setLoudness(int loudnessOn) {
    new MuteCodeCalc();
    synchronized (this) {
      // 响度开启时先更新补偿滤波器
      if (loudnessOn != 0) {
        this.updateCrossovers();
        this.writeFlag(0, 24, 1);
      } else {
        this.writeFlag(0, 24, 0);
      }
    }
  }

  /**
   * Writes db as a linear gain to bank-0 address 348. In bank 1 it sets addresses 442 and 432 to 0
   * (silence) when db is -145 or lower, otherwise to unity (2097152).
   */
  public void writeMasterVolume(int channel, double db, int flags) {
    new MuteCodeCalc();
    GainConverter gain = new GainConverter();
    SignedGainCalc signed = new SignedGainCalc();
    synchronized (this) {
      writeBlock(0, 128, 348, new int[]{gain.volumeToFixed(db)});
      if (db <= -145.0) {
        writeBlock(1, 128, 442, new int[]{signed.toFixed(-145.0, 0)});
        writeBlock(1, 128, 432, new int[]{signed.toFixed(-145.0, 0)});
      } else {
        writeBlock(1, 128, 442, new int[]{signed.toFixed(0.0, 0)});
        writeBlock(1, 128, 432, new int[]{signed.toFixed(0.0, 0)});
      }
    }
  }

  /**
   * Sets DataMain.autoMuteActive only when turning on; turning off leaves it unchanged.
   */
  @Override
  public void setLoweringNoise(boolean on) {
    super.setLoweringNoise(on);
    if (on) {
      DataMain.autoMuteActive = on;
    }
  }

  /**
   * Writes a unit gain at 0 dB, sign-flipped when gainIndex is non-zero, to
   * speakerDelayRegs[index]. setSpeakerPhase passes its phase flag, so 1 writes -1.0 (14680064)
   * and 0 writes 1.0 (2097152).
   */
  public void setSpeakerDelaysAndGains(int index, int gainIndex) {
    LevelCalc levels = new LevelCalc();
    if (index >= 0 && index < speakerGains.length) {
      synchronized (this) {
        this.writeBlock(1, 128, this.speakerDelayRegs[index], new int[]{levels.toFixed(0.0, gainIndex)});
      }
    }
  }

  /**
   * db is converted with GainConverter, so -145 writes 0 and 0 dB writes 2097152 to bank 1.
   */
  public void writeSpeakerGain(int index, int db) {
    GainConverter gain = new GainConverter();
    if (index >= 0 && index < speakerGains.length) {
      synchronized (this) {
        writeBlock(1, 128, speakerGainRegs[index], new int[]{gain.volumeToFixed(db)});
      }
    }
  }

  /**
   * Answers a client query by sending the matching stored values through sendToClient and hands
   * unknown ids to the superclass. Per-index values carry their index, a 100-based speaker or
   * surround id, or a P2B channel code, so the client can tell them apart. id 9 sends each band's
   * gain slot plus getEqBandGain, and id 18 sends frequencies. id 76 sends the selection at index
   * 60, then every crossover entry at table×20 + slot.
   */
  @Override
  public boolean dispatchCommand(int id, IModuleCallback target) {
    boolean handled = true;
    if (id != 9) {
      if (id != 10) {
        if (id != 18) {
          if (id != 20) {
            if (id == 53) {
              int index = 0;
              while (true) {
                int[] gains = this.speakerGains;
                if (index >= gains.length) {
                  return !handled ? super.dispatchCommand(id, target) : handled;
                }
                sendToClient(target, id, index + 100, gains[index]);
                index++;
              }
            }
            if (id != 55) {
              if (id != 29) {
                if (id != 30) {
                  if (id != 62) {
                    if (id != 63) {
                      done:
                      switch (id) {
                        case 32:
                          sendToClient(target, id, surroundOn ? 1 : 0);
                          break;
                        case 33:
                          sendToClient(target, id, surroundMode);
                          break;
                        case 34: {
                          int index = 0;
                          while (true) {
                            int[] levels = this.surroundLevels;
                            if (index >= levels.length) {
                              break;
                            }
                            sendToClient(target, id, index + 100, levels[index]);
                            index++;
                          }
                          break;
                        }
                        default:
                          switch (id) {
                            case 68: {
                              // The four CS-auto arrays go at offsets 0, 2, 8 and 14, so each
                              // position equals the setCsAuto index that sets it.
                              int[] all = new int[21];
                              int[] srs = csAutoSrs;
                              System.arraycopy(srs, 0, all, 0, srs.length);
                              int[] focus = csAutoFocus;
                              System.arraycopy(focus, 0, all, 2, focus.length);
                              int[] truBass = csAutoTruBass;
                              System.arraycopy(truBass, 0, all, 8, truBass.length);
                              int[] others = csAutoOthers;
                              System.arraycopy(others, 0, all, 14, others.length);
                              for (int index = 0; index < 21; index++) {
                                sendToClient(target, id, index, all[index]);
                              }
                              break;
                            }
                            case 69: {
                              int index = 0;
                              int slot = 0;
                              while (true) {
                                int[] levels = this.delayLevels;
                                if (index >= levels.length) {
                                  break;
                                }
                                sendToClient(target, id, slot, levels[index]);
                                slot++;
                                index++;
                              }
                              int phase = 0;
                              while (true) {
                                int[] phases = delayPhases;
                                if (phase >= phases.length) {
                                  break;
                                }
                                sendToClient(target, id, slot, phases[phase]);
                                slot++;
                                phase++;
                              }
                              int tap = 0;
                              while (true) {
                                int[] taps = delayTaps;
                                if (tap >= taps.length) {
                                  break done;
                                }
                                sendToClient(target, id, slot, taps[tap]);
                                slot++;
                                tap++;
                              }
                            }
                            case 70: {
                              int[] values = new int[2];
                              int[] field = this.surroundField;
                              values[0] = field[0];
                              values[1] = field[1];
                              sendToClient(target, id, values);
                              break;
                            }
                            default:
                              switch (id) {
                                case 75:
                                  sendToClient(target, id, freqCutMode);
                                  break;
                                case 76: {
                                  sendToClient(target, id, 60, freqCutSelection);
                                  int table = 0;
                                  while (true) {
                                    int[][] tables = this.freqCutTables;
                                    if (table >= tables.length) {
                                      break done;
                                    }
                                    int base = tables[table].length * table;
                                    int slot = 0;
                                    while (true) {
                                      int[][] current = this.freqCutTables;
                                      if (slot >= current[table].length) {
                                        break;
                                      }
                                      sendToClient(target, id, base + slot, current[table][slot]);
                                      slot++;
                                    }
                                    table++;
                                  }
                                }
                                case 77: {
                                  int index = 0;
                                  while (true) {
                                    int[] phases = this.speakerPhases;
                                    if (index >= phases.length) {
                                      break done;
                                    }
                                    sendToClient(target, id, index, phases[index]);
                                    index++;
                                  }
                                }
                                case 78: {
                                  int index = 0;
                                  while (true) {
                                    int[] links = this.speakerLinks;
                                    if (index >= links.length) {
                                      break done;
                                    }
                                    sendToClient(target, id, index, links[index]);
                                    index++;
                                  }
                                }
                                default:
                                  handled = false;
                                  break;
                              }
                              break;
                          }
                          break;
                      }
                    } else {
                      int[] params = this.stereoParams;
                      if (params != null && params.length > 0) {
                        int index = 0;
                        while (true) {
                          int[] current = this.stereoParams;
                          if (index >= current.length) {
                            break;
                          }
                          sendToClient(target, id, index, current[index]);
                          index++;
                        }
                      }
                    }
                  } else {
                    sendToClient(target, id, noiseGate);
                  }
                } else {
                  sendToClient(target, id, 65536, p2bFront[0]);
                  sendToClient(target, id, 131072, p2bRear[0]);
                }
              } else {
                sendToClient(target, id, 65536, p2bFront[1]);
                sendToClient(target, id, 131072, p2bRear[1]);
              }
            } else {
              sendToClient(target, id, audioEnabled ? 1 : 0);
            }
          } else {
            int[] data = this.eqData;
            for (int band = 0; band < eqBandCount; band++) {
              // id 20 sends each band's q slot plus the inherited getRightEqGain(band).
              sendToClient(target, id, band, data[eqParamNum * band + 2] + getRightEqGain(band));
            }
          }
        } else {
          int[] data = this.eqData;
          for (int band = 0; band < eqBandCount; band++) {
            sendToClient(target, id, band, data[eqParamNum * band]);
          }
        }
      } else {
        sendToClient(target, id, eqMode);
      }
    } else {
      int[] data = this.eqData;
      for (int band = 0; band < eqBandCount; band++) {
        sendToClient(target, id, band, data[eqParamNum * band + 1] + getEqBandGain(band));
      }
    }
    return !handled ? super.dispatchCommand(id, target) : handled;
  }

  /**
   * Reads count raw bytes, passing command and the two address bytes from Utils.byteIndex, and
   * returns the driver's array unchanged.
   */
  public int[] readBlock(int command, int address, int count) {
    int[] buffer = new int[count];
    return dspDriver.read(count, dspAddress, false, command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0));
  }

  /**
   * Reads count 24-bit words of three bytes each, most significant first. With enabled 0 no read
   * happens and every word is 0. Example: bytes 0x01 0x02 0x03 give 66051.
   */
  public int[] readWords(int enabled, int command, int address, int count) {
    int byteCount = count * 3;
    int[] bytes = new int[byteCount];
    int[] words = new int[count];
    int index = 0;
    if (enabled != 0) {
      bytes = dspDriver.read(byteCount, dspAddress, false, command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0));
    }
    for (; index < count; index++) {
      int offset = index * 3;
      words[index] = (bytes[offset + 0] << 16 & 0xff0000) + (bytes[offset + 1] << 8 & 0xff00) + (bytes[offset + 2] & 0xff);
    }
    return words;
  }

  /**
   * Full restart and replay. Writes are blocked and batchMode set before the chip is
   * reinitialised, so only ungated register and table writes reach it during initDspRegisters.
   * Once writesEnabled is true, every stored setting is replayed with softMute suppressed.
   * batchMode is cleared only at the very end.
   */
  @Override
  public void scheduleDelayedPoll() {
    super.scheduleDelayedPoll();
    this.writesEnabled = false;
    this.batchMode = true;
    this.audioEnabled = false;
    // ToolsJni.cmd_251_Normal_Io_Set is called with 0 and then 1, 140 ms apart, and register init
    // starts 20 ms later.
    ToolsJni.cmd_251_Normal_Io_Set(0, 0);
    app.ToolkitApp.threadSleep(140L);
    ToolsJni.cmd_251_Normal_Io_Set(0, 1);
    app.ToolkitApp.threadSleep(20L);
    initDspRegisters();
    this.writesEnabled = true;
    // onModeChanged reloads saved EQ only when it differs from eqData, so applyEqBands follows to
    // write the current eqData unconditionally.
    onModeChanged(eqMode);
    applyEqBands(eqData);
    loud(loudnessOn ? 1 : 0);
    appId(DataMain.sAppId);
    applyVolume(DataSound.sVolDst, true);
    int gainIndex = 0;
    while (true) {
      int[] gains = this.speakerGains;
      if (gainIndex >= gains.length) {
        break;
      }
      setDspParam(gainIndex + 100, gains[gainIndex]);
      gainIndex++;
    }
    int phaseIndex = 0;
    while (true) {
      int[] phases = this.speakerPhases;
      if (phaseIndex >= phases.length) {
        break;
      }
      setSpeakerPhase(phaseIndex, phases[phaseIndex]);
      phaseIndex++;
    }
    int levelIndex = 0;
    while (true) {
      int[] levels = this.surroundLevels;
      if (levelIndex >= levels.length) {
        break;
      }
      applySurroundLevel(levelIndex, levels[levelIndex]);
      levelIndex++;
    }
    int[] gate = this.noiseGate;
    setSubwooferFreqs(1, gate[0], gate[1], gate[2]);
    setFreqCutMode(freqCutMode);
    int[] front = this.p2bFront;
    setSpeakerParams(65536, front[0], front[1]);
    int[] rear = this.p2bRear;
    setSpeakerParams(131072, rear[0], rear[1]);
    int bypass = !surroundOn ? 1 : 0;
    int[] dbTable = eqDbTable;
    int[] params = this.stereoParams;
    setStereoParam(bypass, 0.0, dbTable[params[0]], dbTable[params[1]], dbTable[params[2]], params[3] / 10.0F,
        thresholdTable[params[4]]);
    synchronized (this) {
      // softMute is skipped in batch mode, so the master gain at 342 is set to +8 dB directly
      // here.
      writeBlock(0, 128, 342, new int[]{new GainConverter().volumeToFixed(8.0)});
    }
    setSurrMode(surroundMode);
    // Replays CS-auto entries. Indices 5..7, 11..13 and 16 have no case in setCsAuto and write
    // nothing. The switch entries 14 and 15 run last, and their soft mutes are skipped because
    // batchMode is still true.
    setCsAuto(0, csAutoSrs[0]);
    setCsAuto(1, csAutoSrs[1]);
    setCsAuto(2, csAutoFocus[0]);
    setCsAuto(5, 1);
    setCsAuto(3, csAutoFocus[1]);
    setCsAuto(6, 1);
    setCsAuto(4, csAutoFocus[2]);
    setCsAuto(7, 1);
    setCsAuto(18, csAutoOthers[4]);
    setCsAuto(19, csAutoOthers[5]);
    setCsAuto(20, csAutoOthers[6]);
    setCsAuto(8, csAutoTruBass[0]);
    setCsAuto(9, csAutoTruBass[1]);
    setCsAuto(10, csAutoTruBass[2]);
    setCsAuto(11, 1);
    setCsAuto(12, 1);
    setCsAuto(13, 1);
    setCsAuto(17, csAutoOthers[3]);
    setCsAuto(16, csAutoOthers[2]);
    setCsAuto(14, csAutoOthers[0]);
    setCsAuto(15, csAutoOthers[1]);
    GainConverter gainConverter = new GainConverter();
    synchronized (this) {
      // -40 dB, the DEFAULT_OUTPUT_DB value, goes to bank-1 address 378 after the replay.
      writeBlock(1, 128, 378, new int[]{gainConverter.volumeToFixed(-40.0)});
    }
    this.batchMode = false;
  }

  /**
   * Reads one byte with command 64 and masks it to 0..255.
   */
  public int readRegister(int address) {
    return readBlock(64, address, 1)[0] & 0xff;
  }

  /**
   * Read-modify-write of registers 1 and 133. bit7 sets or clears bit 7 of register 1. bit4,
   * bits1to3 and bit0 set or clear bit 4, bits 1..3 (mask 0xe) and bit 0 of register 133. Both
   * registers are read before either is written. Example: register 133 at 0 with (1,1,1,1) becomes
   * 0x1f.
   */
  public void setControlBits(int bit7, int bit4, int bits1to3, int bit0) {
    byte control = (byte) readRegister(1);
    byte flags = (byte) readRegister(133);
    writeRegister(1, (byte) (bit7 != 0 ? control | 0xffffff80 : control & 0x7f));
    byte withBit4 = (byte) (bit4 != 0 ? flags | 0x10 : flags & ~0x10);
    byte withBits = (byte) (bits1to3 != 0 ? withBit4 | 0xe : withBit4 & ~0xe);
    writeRegister(133, (byte) (bit0 != 0 ? withBits | 1 : withBits & ~1));
  }

  /**
   * Updates one of the 21 flat mixer slots (slot is index mod 7), reporting and persisting on
   * change. It then writes the chip immediately, whatever the surround mode. Level and phase
   * indices rewrite the slot's gain pair with the signed level; tap indices rewrite its two tap
   * words. Indices 21 and above store and write nothing.
   */
  public void setDelayMixer(int index, int value) {
    new MuteCodeCalc();
    MixerLevelCalc levels = new MixerLevelCalc();
    int[] current = this.delayLevels;
    int slot = index % current.length;
    if (index < current.length) {
      if (current[slot] != value) {
        current[slot] = value;
        HandlerSound.update(69, index, value);
        persistArray(AudioDevice.STORE.DLY_MIXER_LVL, this.delayLevels);
      }
    } else if (index < current.length * 2) {
      int[] phases = delayPhases;
      if (phases[slot] != value) {
        phases[slot] = value;
        HandlerSound.update(69, index, value);
        persistArray(AudioDevice.STORE.DLY_MIXER_PHASE, delayPhases);
      }
    } else if (index < current.length * 3) {
      int[] taps = delayTaps;
      if (taps[slot] != value) {
        taps[slot] = value;
        HandlerSound.update(69, index, value);
        persistArray(AudioDevice.STORE.DLY_MIXER_TAP, delayTaps);
      }
    }
    synchronized (this) {
      int[] latest = this.delayLevels;
      if (index < latest.length * 2) {
        int db;
        int secondAddress;
        int firstAddress;
        // Slot 0 uses level table A at addresses 58 and 64; slot k ≥ 1 uses table B at 57+k and
        // 63+k. Slot 1 therefore shares 58 and 64 with slot 0.
        if (slot == 0) {
          db = levelTableA[latest[slot]];
          secondAddress = 64;
          firstAddress = 58;
        } else {
          firstAddress = slot + 58 - 1;
          secondAddress = slot + 64 - 1;
          db = levelTableB[latest[slot]];
        }
        // Only index 7, the phase entry of slot 0, is wrapped in a soft mute.
        if (index == latest.length) {
          softMute(true);
        }
        int[] values = new int[1];
        double level = db;
        values[0] = levels.convert(level, delayPhases[slot]);
        writeBlock(0, 128, firstAddress, values);
        writeBlock(0, 128, secondAddress, new int[]{levels.convert(level, delayPhases[slot])});
        if (index == this.delayLevels.length) {
          softMute(false);
        }
      } else if (index < latest.length * 3) {
        int secondAddress;
        int tap;
        int firstAddress;
        // Slot 0's tap step goes through tapTable; the other slots add tapOffsets. The words sent
        // are 499 − tap and 999 − tap. Example: step 2 on slot 0 gives tap 11 and words 488 and
        // 988. Tap addresses follow the same rule, with slots 0 and 1 both on 1 and 8.
        if (slot == 0) {
          tap = tapTable[delayTaps[0]];
          secondAddress = 8;
          firstAddress = 1;
        } else {
          firstAddress = slot + 1 - 1;
          secondAddress = slot + 8 - 1;
          tap = delayTaps[slot] + tapOffsets[slot];
        }
        writeBlockAlt(0, 144, firstAddress, new int[]{499 - tap});
        writeBlockAlt(0, 144, secondAddress, new int[]{999 - tap});
      }
    }
  }

  /**
   * Selects routing for source. Phone activity forces source 2, and a non-negative
   * DataMain.sAppIdForce overrides both. The channel is the low 4 bits of intParams for the
   * source. internal is 1 only for IN1 without customer analog forcing or, on source 1, an
   * extended chip. The final steps run in order: switch, input, source volume, then EQ re-apply.
   */
  @Override
  public void appId(int source) {
    if (DataBt.sPhoneWork == 1) {
      source = 2;
    }
    int forced = DataMain.sAppIdForce;
    if (forced >= 0) {
      source = forced;
    }
    lastSource = source;
    int channel = intParams.get(source) & 0xf;
    // When this system property reads "1", sources 2 and 3 go through IN1 whatever their stored
    // channel.
    if ("1".equals(Utils.getPropForString("sys.fyt.bluetooth_type", "0")) && (source == 2 || source == 3)) {
      channel = CHANNEL.IN1.index;
    }
    if (channel < 0) {
      channel = CHANNEL.IN1.index;
    }
    int internal;
    if (channel == CHANNEL.IN1.index) {
      internal = 1;
    } else {
      internal = 0;
    }
    CustomerBase external = DataCustomer.sCustomer;
    int externalActive;
    if (external != null && external.isForceArmAnalog()) {
      externalActive = 1;
      internal = 0;
    } else {
      externalActive = 0;
    }
    // The extended-chip check applies only to source 1 when customer forcing is not active; either
    // case clears internal.
    if (externalActive == 0 && source == 1) {
      ModeHandler chip = DataChip.sChip;
      if (chip != null && ((Chip) chip).isExtended()) {
        externalActive = 1;
        internal = 0;
      }
    }
    // While sound is lowered, AudioManager is told about the route. It calls two hidden methods
    // found by reflection, or else setWiredDeviceConnectionState with 8 and internal^1. Source 2
    // uses 0 for the call and keeps 0 afterwards. Other sources pass internal when it is 1, else
    // externalActive^1, and internal is restored afterwards.
    if (soundLowered) {
      int savedInternal;
      if (source == 2) {
        internal = 0;
        savedInternal = internal;
      } else if (internal == 0) {
        savedInternal = internal;
        internal = externalActive ^ 1;
      } else {
        savedInternal = internal;
      }
      String name = AudioManager.class.getName();
      Class[] types = new Class[1];
      Class<Boolean> booleanType = boolean.class;
      types[0] = booleanType;
      if (Reflection.getMethod(name, "setVoiceSwitch2iis", types) != null) {
        Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setVoiceSwitch2iis", new Class[]{booleanType}, internal != 0);
        Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setAudioSwitch2iis", new Class[]{booleanType}, internal != 0);
      } else {
        String managerName = AudioManager.class.getName();
        AudioManager manager = this.audioManager;
        Class[] stateTypes = new Class[4];
        stateTypes[1] = stateTypes[0] = int.class;
        stateTypes[2] = String.class;
        stateTypes[3] = String.class;
        Reflection.invokeObj(managerName, manager, "setWiredDeviceConnectionState", stateTypes, 8, internal ^ 1, "", "");
      }
      internal = savedInternal;
    }
    // internal picks setInputSwitch's code: 1 writes 32, 0 writes 16.
    setInputSwitch(internal != 0);
    selectInput(channel);
    int volumeChannel = DataSound.APP_ID_MAP_SB[source];
    if (volumeChannel >= 0 && volumeChannel < 48) {
      sb(volumeChannel, DataSound.SB_SRC[volumeChannel]);
    }
    // If the live EQ still equals the saved EQ for eqMode, the first eight bands are rewritten,
    // with each triple reordered to frequency, q, gain for applyEqBand.
    int[] saved = getSavedParams(eqMode);
    if (saved != null && Arrays.equals(eqData, saved)) {
      for (int band = 0; band < eqBandScales.length; band++) {
        int[] params = new int[3];
        int paramNum = this.eqParamNum;
        params[0] = saved[band * paramNum];
        params[1] = saved[band * paramNum + 2];
        params[2] = saved[paramNum * band + 1];
        applyEqBand(band, params);
      }
    }
  }

  /**
   * Writes one mixer slot from explicit values. The level in dB, signed by phase, goes to the gain
   * pair, and 499/999 minus tap goes to the tap pair. Addressing follows setDelayMixer: index 0
   * and index 1 both land on 58/64 and 1/8. Indices of 7 or more are ignored.
   */
  public void setBandParams2(int index, int phase, int level, int tap, int unused) {
    new MuteCodeCalc();
    MixerLevelCalc levels = new MixerLevelCalc();
    if (index >= delayLevels.length) {
      return;
    }
    synchronized (this) {
      int firstAddress = index + 58;
      int secondAddress = index + 64;
      if (index != 0) {
        firstAddress--;
        secondAddress--;
      }
      int[] values = new int[1];
      double db = level;
      values[0] = levels.convert(db, phase);
      writeBlock(0, 128, firstAddress, values);
      writeBlock(0, 128, secondAddress, new int[]{levels.convert(db, phase)});
      int firstTap = index + 1;
      int secondTap = index + 8;
      if (index != 0) {
        firstTap--;
        secondTap--;
      }
      writeBlockAlt(0, 144, firstTap, new int[]{499 - tap});
      writeBlockAlt(0, 144, secondTap, new int[]{999 - tap});
    }
  }

  /**
   * Ids 100..109 address speakers 0..9. Other ids give index -1, which updateSpeakerGain ignores,
   * so super is never reached for them. The stored gain is clamped to 0..20, but super receives
   * the value as passed.
   */
  @Override
  public void setDspParam(int id, int gain) {
    if (updateSpeakerGain(id >= 100 && id < 110 ? id - 100 : -1, ToolkitMath.clamp(gain, 0, 20))) {
      super.setDspParam(id, gain);
    }
  }

  /**
   * Selects a meter channel by writing (channel + 399) << 8 to bank-0 address 408 and waits 1 ms
   * outside the lock. It then reads one 24-bit word with command 118, drops its low 4 bits and
   * converts to dB. Example: channel 0 writes 102144.
   */
  public int readLevel(int channel) {
    LevelMeter meter = new LevelMeter();
    synchronized (this) {
      writeBlock(0, 128, 408, new int[]{channel + 399 << 8 & 0xffff00});
    }
    app.ToolkitApp.threadSleep(1L);
    return meter.toDb(readWords(1, 118, 0, 1)[0] >> 4 & 0xfffffff);
  }

  /**
   * Proceeds only when the requested value equals audioEnabled. It then stores the inverse and
   * forwards to super; otherwise the call is ignored.
   */
  @Override
  public void setDspFlag(boolean enabled) {
    if (audioEnabled != enabled) {
      return;
    }
    audioEnabled = !enabled;
    super.setDspFlag(enabled);
  }

  /**
   * A non-zero bypass writes code 32 to address 51 and nothing else. Otherwise it writes code 16,
   * the direct, front, rear and ambience gains, and the mix ratio and its complement at 49 and 48
   * with one integer bit. It then writes two filter pairs at freq with q 0.70711: the (1 − cos)
   * low-pass set to 27 and 32, and the (1 + cos) high-pass set to 38 and 43.
   */
  public void setStereoParam(int bypass, double directDb, double frontDb, double rearDb, double ambienceDb, double mix, int freq) {
    MuteCodeCalc codes = new MuteCodeCalc();
    StereoCalc calc = new StereoCalc();
    synchronized (this) {
      if (bypass != 0) {
        writeBlock(0, 128, 51, new int[]{codes.switchCode(1)});
      } else {
        writeBlock(0, 128, 51, new int[]{codes.switchCode(0)});
        writeBlock(0, 128, 25, new int[]{calc.directGain(directDb)});
        writeBlock(0, 128, 26, new int[]{calc.frontGain(frontDb)});
        writeBlock(0, 128, 37, new int[]{calc.rearGain(rearDb)});
        writeBlock(0, 128, 50, new int[]{calc.ambienceGain(ambienceDb)});
        writeBlock(0, 128, 49, new int[]{calc.mixRatio(mix)});
        writeBlock(0, 128, 48, new int[]{calc.mixRatioInverse(mix)});
        int[] highPass = calc.computeCoefs(1, freq, 0.70711, 1);
        writeBlock(0, 132, 27, highPass);
        writeBlock(0, 132, 32, highPass);
        int[] lowPass = calc.computeCoefs(0, freq, 0.70711, 1);
        writeBlock(0, 132, 38, lowPass);
        writeBlock(0, 132, 43, lowPass);
      }
    }
  }

  /**
   * Returns nine meter levels in dB, or null before loading. Any level above -140, or hasEffect,
   * counts as signal. While loweringNoise is on, silenceCount counts silent polls up to 21 and
   * drops to 0 on the next signal.
   */
  @Override
  public int[] buildSoundArray() {
    if (!loaded) {
      return null;
    }
    int[] levels = new int[9];
    int active = 0;
    for (int channel = 0; channel < 9; channel++) {
      levels[channel] = readLevel(channel);
      if (active == 0 && levels[channel] <= -140) {
        active = 0;
      } else {
        active = 1;
      }
    }
    int signal = active == 0 && !hasEffect() ? 0 : 1;
    if (loweringNoise) {
      if (signal == 0) {
        int count = this.silenceCount;
        if (count < 21) {
          this.silenceCount = count + 1;
        }
        if (this.silenceCount == 20) {
          synchronized (this) {}
        }
      } else {
        if (this.silenceCount >= 20) {
          synchronized (this) {}
        }
        this.silenceCount = 0;
      }
    }
    return levels;
  }

  /**
   * On rewrites the whole stereo block and then writes code 16 to address 51 through writeFlag.
   * Off writes code 32 there, the same code the bypass path uses.
   */
  public void applyStereo(int on) {
    new MuteCodeCalc();
    synchronized (this) {
      if (on != 0) {
        int bypass = surroundOn ? 0 : 1;
        int[] dbTable = eqDbTable;
        int[] params = this.stereoParams;
        setStereoParam(bypass, 0.0, dbTable[params[0]], dbTable[params[1]], dbTable[params[2]], params[3] / 10.0F,
            thresholdTable[params[4]]);
        writeFlag(0, 51, 1);
      } else {
        writeFlag(0, 51, 0);
      }
    }
  }

  /**
   * Converts level 0..100 to a delay of level × 384 / 100 (integer division) and writes
   * delayBases[index] + 575 − delay to bank-1 delayRegs[index]. Level 0 gives base + 575, 25 gives
   * base + 479 and 100 gives base + 191. The level is not range-checked here; setTone clamps it
   * before calling.
   */
  public void setSurroundLevelBand(int index, int level) {
    int delay = level * 384 / 100;
    new EmptyHolder();
    synchronized (this) {
      if (index >= 0 && index < surroundLevels.length) {
        writeBlockAlt(1, 144, delayRegs[index], new int[]{delayBases[index] + 575 - delay});
      }
    }
  }

  /**
   * Writes a switch word under its own soft mute: on writes MuteCodeCalc code 16, off writes 32.
   * Mutes are not counted, so a caller already inside softMute(true) is unmuted by this call
   * unless batchMode is set.
   */
  public void writeFlag(int bank, int address, int on) {
    MuteCodeCalc codes = new MuteCodeCalc();
    softMute(true);
    synchronized (this) {
      if (on != 0) {
        writeBlock(bank, 128, address, new int[]{codes.switchCode(0)});
      } else {
        writeBlock(bank, 128, address, new int[]{codes.switchCode(1)});
      }
    }
    softMute(false);
  }

  /**
   * Writes db as a linear gain with two integer bits to bank-0 address 8.
   */
  public void setVolumeGain(double db) {
    GainConverter gain = new GainConverter();
    synchronized (this) {
      writeBlock(0, 128, 8, new int[]{gain.volumeToFixed(db)});
    }
  }

  /**
   * Sends values as given, one byte each, after a command and two address bytes. Unlike
   * writeBlock, it ignores writesEnabled and sends no follow-up byte.
   */
  public int writeRegisterBlock(int command, int address, int[] values) {
    return dspDriver.write(dspAddress, new int[]{command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0)}, values);
  }

  // 写入DSP参数块（每个值拆成3字节），bank决定提交命令
  public synchronized int writeBlock(int bank, int command, int address, int[] values) {
    // Returns 0 without sending while writes are disabled. Otherwise each value's low 24 bits go
    // out most significant byte first after the header. A separate one-byte write follows, 164 for
    // bank 0 or 165 for bank 1, and its result is returned. Example: 2097152 becomes bytes 32, 0,
    // 0.
    if (!writesEnabled) {
      return 0;
    }
    int[] bytes = new int[values.length * 3];
    for (int index = 0; index < values.length; index++) {
      int offset = index * 3;
      bytes[offset + 0] = values[index] >> 16 & 0xff;
      bytes[offset + 1] = values[index] >> 8 & 0xff;
      bytes[offset + 2] = values[index] & 0xff;
    }
    dspDriver.write(dspAddress, new int[]{command, address >> 8 & 0xff, address & 0xff}, bytes);
    return bank == 0 ? dspDriver.write(dspAddress, new int[]{164}, 0, 0) : dspDriver.write(dspAddress, new int[]{165}, 0, 0);
  }

  /**
   * Same framing as writeBlock, but the follow-up byte is 162 for bank 0 or 163 for bank 1. It
   * carries the integer delay and tap words.
   */
  public synchronized int writeBlockAlt(int bank, int command, int address, int[] values) {
    if (!writesEnabled) {
      return 0;
    }
    int[] bytes = new int[values.length * 3];
    for (int index = 0; index < values.length; index++) {
      int offset = index * 3;
      bytes[offset + 0] = values[index] >> 16 & 0xff;
      bytes[offset + 1] = values[index] >> 8 & 0xff;
      bytes[offset + 2] = values[index] & 0xff;
    }
    dspDriver.write(dspAddress, new int[]{command, address >> 8 & 0xff, address & 0xff}, bytes);
    return bank == 0 ? dspDriver.write(dspAddress, new int[]{162}, 0, 0) : dspDriver.write(dspAddress, new int[]{163}, 0, 0);
  }

  /**
   * Returns 1 when the source's channel is IN1, with a negative stored channel counted as IN1, and
   * 0 otherwise. Unlike appId, it does not mask the channel to 4 bits.
   */
  @Override
  public int getSourceState(int source) {
    int channel = intParams.get(source);
    return (channel < 0 ? CHANNEL.IN1.index : channel) == CHANNEL.IN1.index ? 1 : 0;
  }

  /**
   * Handles speaker ids 100..109 only. A level outside 0..100 becomes 0; the level is stored and
   * written every time, but persisted and forwarded to super only when it changed.
   */
  @Override
  public void setTone(int speaker, int level) {
    Log.e("C7738FC", "surroundField 1 index: " + speaker + " level: " + level + " stereoOn: " + stereoOn);
    boolean changed = false;
    int value;
    if (level <= 100 && level >= 0) {
      value = level;
    } else {
      value = 0;
    }
    if (speaker >= 100 && speaker < 110) {
      int index = speaker - 100;
      int[] levels = this.surroundLevels;
      if (value != levels[index]) {
        changed = true;
      }
      levels[index] = value;
      Log.e("C7738FC", "surroundField 1 index: " + index + " level: " + level + " changed: " + changed);
      setSurroundLevelBand(index, value);
      if (!changed) {
        return;
      }
      persistArray(AudioDevice.STORE.SURRLEVEL, this.surroundLevels);
      super.setTone(index + 100, value);
    }
  }

  /**
   * Register writes use command 192 and one byte, and are not gated by writesEnabled.
   */
  public int writeRegister(int address, int value) {
    return writeRegisterBlock(192, address, new int[]{value});
  }

  /**
   * Only on == 1 counts as on; any other value turns loudness off.
   */
  @Override
  public void loud(int on) {
    loudnessOn = on == 1;
    super.loud(on);
    applyLoudness(loudnessOn ? 1 : 0);
  }

  /**
   * A mode above 2 becomes 0, and the chip is written on every call. Mode 0 turns flag 76 off.
   * Mode 1 turns it on, loads slot 0 from table A with its stored phase and tap, writes slot 2 at
   * 0 dB and silences slots 3..6. Mode 2 loads slots 1..6 from table B with tap offsets.
   */
  @Override
  public void setSurrMode(int mode) {
    new MuteCodeCalc();
    if (mode > 2) {
      mode = 0;
    }
    if (mode != 0) {
      if (mode != 1) {
        if (mode == 2) {
          writeFlag(0, 76, 1);
          ObjApp.getMsgView().msg(LogType.AUDIO, String.format("\u8fdb\u5165\u6df7\u54cd  2--- "));
          int phase1 = delayPhases[1];
          int level1 = levelTableB[delayLevels[1]];
          int tap1 = delayTaps[1];
          setBandParams2(1, phase1, level1, tapOffsets[1] + tap1, 0);
          int phase2 = delayPhases[2];
          int level2 = levelTableB[delayLevels[2]];
          int tap2 = delayTaps[2];
          setBandParams2(2, phase2, level2, tapOffsets[2] + tap2, 0);
          setBandParams2(3, delayPhases[3], levelTableB[delayLevels[3]], delayTaps[3] + tapOffsets[3], 0);
          setBandParams2(4, delayPhases[4], levelTableB[delayLevels[4]], delayTaps[4] + tapOffsets[4], 0);
          setBandParams2(5, delayPhases[5], levelTableB[delayLevels[5]], delayTaps[5] + tapOffsets[5], 0);
          setBandParams2(6, delayPhases[6], levelTableB[delayLevels[6]], delayTaps[6] + tapOffsets[6], 0);
        }
      } else {
        writeFlag(0, 76, 1);
        ObjApp.getMsgView().msg(LogType.AUDIO, String.format("\u8fdb\u5165\u6df7\u54cd  1--- "));
        setBandParams2(0, delayPhases[0], levelTableA[delayLevels[0]], tapTable[delayTaps[0]], 0);
        setBandParams2(2, 0, 0, 0, 0);
        setBandParams2(3, 0, levelTableA[0], 0, 0);
        setBandParams2(4, 0, levelTableA[0], 0, 0);
        setBandParams2(5, 0, levelTableA[0], 0, 0);
        setBandParams2(6, 0, levelTableA[0], 0, 0);
      }
    } else {
      writeFlag(0, 76, 0);
      ObjApp.getMsgView().msg(LogType.AUDIO, String.format(" \u5173\u95ed\u6df7\u54cd------"));
    }
    // The early return comes after the writes, so repeating the current mode reapplies its slots.
    // Only a real change updates surroundMode and super, and entering 1 or 2 clears P2B.
    if (surroundMode == mode) {
      return;
    }
    surroundMode = mode;
    super.setSurrMode(mode);
    int current = surroundMode;
    if (current == 1 || current == 2) {
      clearMixing();
    }
  }

  /**
   * Mode 0 always counts as changed. Otherwise the result is false only when current equals the
   * saved parameters; getSavedParams never returns null, so an unsaved mode compares against
   * zeros.
   */
  public boolean isEqChanged(int[] current, int mode) {
    boolean changed = true;
    if (mode == 0) {
      return true;
    }
    int[] saved = getSavedParams(mode);
    return saved != null && Arrays.equals(current, saved) ? false : changed;
  }

  /**
   * Acts only when channel is the one DataSound.APP_ID_MAP_SB maps the current app to. volume is
   * clamped to 0..10 for applyVolumeGain.
   */
  @Override
  public void sb(int channel, int volume) {
    if (channel >= 0 && channel < 48) {
      int source = DataMain.sAppId;
      if (source >= 0 && source < 20 && DataSound.APP_ID_MAP_SB[source] == channel) {
        applyVolumeGain(ToolkitMath.clamp(volume, 0, 10));
      }
    }
  }

  /**
   * Ignores repeats. The field is set before applyStereo, so the bypass value read inside already
   * reflects the new state.
   */
  @Override
  public void setSurrOn(boolean surroundOn) {
    if (this.surroundOn == surroundOn) {
      return;
    }
    this.surroundOn = surroundOn;
    applyStereo(surroundOn ? 1 : 0);
    super.setSurrOn(surroundOn);
  }

  /**
   * params must be {frequency, q×10, gain index}, a different order from eqData's triple, and its
   * length must equal eqParamNum. Bands 0..16 use the split format and 17 up the 24-bit format,
   * matching bandAddrs spacing. Example: {1000, 50, 15} gives 1000 Hz, q 5.0 and +5 dB.
   */
  public void applyEqBand(int band, int... params) {
    if (band >= 0 && band < eqBandCount && params.length == eqParamNum) {
      int gainIndex = Math.min(gainRange.length - 1, params[2]);
      if (band < 17) {
        writeEqBand(band, 1, params[0], params[1] / 10.0F, gainRange[gainIndex]);
      } else {
        writeEqBand(band, 0, params[0], params[1] / 10.0F, gainRange[gainIndex]);
      }
    }
  }

  /**
   * Restores persisted values over the defaults after super, keeping the current contents when
   * nothing is stored. Only fields change here; the chip is written by the replay in
   * scheduleDelayedPoll.
   */
  @Override
  public void loadSettings() {
    super.loadSettings();
    surroundOn = getPersistInt(AudioDevice.STORE.SURRON, 0) == 1;
    surroundLevels = getPersistArray(AudioDevice.STORE.SURRLEVEL, surroundLevels);
    iirA = getPersistInt(AudioDevice.STORE.IIRA, 8);
    surroundMode = getPersistInt(AudioDevice.STORE.SURRMOED, surroundMode);
    sbwLowFreq = getPersistInt(AudioDevice.STORE.SBWLFREQ, sbwLowFreq);
    sbwHighFreq = getPersistInt(AudioDevice.STORE.SBWHFREQ, sbwHighFreq);
    subwooferQ = getPersistInt(AudioDevice.STORE.SUBWOOF_QVAL, 50);
    stereoParams = getPersistArray(AudioDevice.STORE.STEREO_PAEAM, stereoParams);
    speakerGains = getPersistArray(AudioDevice.STORE.SPEAKER_GAINS, speakerGains);
    noiseGate = getPersistArray(AudioDevice.STORE.NOISE_GATE, noiseGate);
    p2bFront[0] = getPersistInt(AudioDevice.STORE.P2BFFREQ, 0);
    p2bFront[1] = getPersistInt(AudioDevice.STORE.P2BFGAIN, 0);
    p2bRear[0] = getPersistInt(AudioDevice.STORE.P2BRFREQ, 0);
    p2bRear[1] = getPersistInt(AudioDevice.STORE.P2BRGAIN, 0);
    hpfParams[0] = getPersistInt(AudioDevice.STORE.HPFFA, 20);
    hpfParams[1] = getPersistInt(AudioDevice.STORE.HPFFB, 200);
    hpfParams[2] = getPersistInt(AudioDevice.STORE.HPFRA, 20);
    hpfParams[3] = getPersistInt(AudioDevice.STORE.HPFRB, 200);
    surroundField = getPersistArray(AudioDevice.STORE.SURR_FIELD, surroundField);
    csAutoSrs = getPersistArray(AudioDevice.STORE.CSAUTO_SRS, csAutoSrs);
    csAutoFocus = getPersistArray(AudioDevice.STORE.CSAUTO_FOC, csAutoFocus);
    csAutoTruBass = getPersistArray(AudioDevice.STORE.CSAUTO_TRUBASS, csAutoTruBass);
    csAutoOthers = getPersistArray(AudioDevice.STORE.CSAUTO_OTHERS, csAutoOthers);
    delayLevels = getPersistArray(AudioDevice.STORE.DLY_MIXER_LVL, delayLevels);
    delayPhases = getPersistArray(AudioDevice.STORE.DLY_MIXER_PHASE, delayPhases);
    delayTaps = getPersistArray(AudioDevice.STORE.DLY_MIXER_TAP, delayTaps);
    speakerPhases = getPersistArray(AudioDevice.STORE.SPK_PHASE, speakerPhases);
    speakerLinks = getPersistArray(AudioDevice.STORE.SPK_LINK, speakerLinks);
    freqCutMode = getPersistInt(AudioDevice.STORE.FREQ_CUT_MODE, freqCutMode);
    int[][] tables = this.freqCutTables;
    tables[0] = getPersistArray(AudioDevice.STORE.FREQ_CUT_5_1CH, tables[0]);
    int[][] tables2 = this.freqCutTables;
    tables2[1] = getPersistArray(AudioDevice.STORE.FREQ_CUT_2WAY, tables2[1]);
    int[][] tables3 = this.freqCutTables;
    tables3[2] = getPersistArray(AudioDevice.STORE.FREQ_CUT_3WAY, tables3[2]);
  }

  /**
   * Applies every whole triple in data, reordering each from eqData order (frequency, gain, q) to
   * applyEqBand's (frequency, q, gain). A trailing partial triple is dropped by the integer
   * division.
   */
  public void applyEqBands(int[] data) {
    int bandCount = data.length / this.eqParamNum;
    for (int band = 0; band < bandCount; band++) {
      int[] params = new int[3];
      int paramNum = this.eqParamNum;
      params[0] = data[band * paramNum];
      params[1] = data[band * paramNum + 2];
      params[2] = data[paramNum * band + 1];
      applyEqBand(band, params);
    }
  }

  /**
   * Clamps gain to 0..20, stores and flushes SPEAKER_GAINS only on change, and always writes the
   * dB from speakerDbTable. The return value tells setDspParam whether to notify super.
   */
  public boolean updateSpeakerGain(int index, int gain) {
    boolean changed = false;
    if (index >= 0 && index < this.speakerGains.length) {
      int clamped = ToolkitMath.clamp(gain, 0, 20);
      int[] gains = this.speakerGains;
      if (gains[index] != clamped) {
        gains[index] = clamped;
        SharedPreferencesUtils store = this.settingStore;
        AudioDevice.STORE key = AudioDevice.STORE.SPEAKER_GAINS;
        store.putIntArray(key.ordinal(), this.speakerGains);
        this.settingStore.flush(key.ordinal());
        changed = true;
      }
      writeSpeakerGain(index, speakerDbTable[this.speakerGains[index]]);
    }
    return changed;
  }

  /**
   * Below main volume 25 the gain passes through unchanged. From 25 up it is limited to at most
   * min(10, (36 − volume)/2 + 4) and at least -10, using integer division. Volume 25 allows 9 dB,
   * 30 allows 7 and 36 allows 4.
   */
  public final double computeCenterGain(double gain) {
    int volume = mainVolume;
    return volume >= 25 ? Math.max(-10.0, Math.min((36 - volume) / 2 + 4, Math.min(10.0, gain))) : gain;
  }

  @Override
  public void applyModeEq(int preset) {
    super.applyModeEq(preset);
  }

  /**
   * Returns gainTable's last entry, 20.
   */
  @Override
  public int getFirstTableValue() {
    int[] table = this.gainTable;
    return table[table.length - 1];
  }

  /**
   * Clamps mode to 0..2. On change it stores and flushes the mode, reports it and resets the
   * selection to 0. It always rewrites every band of the active row by calling setFreqCut on each
   * even slot at mode×20 + slot.
   */
  public void setFreqCutMode(int mode) {
    int index = 0;
    int clamped = ToolkitMath.clamp(mode, 0, 2);
    if (this.freqCutMode != clamped) {
      this.freqCutMode = clamped;
      AudioDevice.STORE store = AudioDevice.STORE.FREQ_CUT_MODE;
      persistInt(store, clamped);
      settingStore.flush(store.ordinal());
      HandlerSound.update(75, clamped);
      freqCutSelection = 0;
      HandlerSound.update(76, 60, 0);
    }
    int current = this.freqCutMode;
    int base = current * this.freqCutTables[current].length;
    while (true) {
      int[][] tables = this.freqCutTables;
      int cutMode = this.freqCutMode;
      if (index >= tables[cutMode].length) {
        return;
      }
      setFreqCut(base + index, tables[cutMode][index]);
      index++;
      index++;
    }
  }

  /**
   * Indices 0..59 address one entry: table is index/20, slot is index%20 and band is slot/2. An
   * even slot holds the frequency index (clamped 0..35) and an odd slot the slope step (0..5). The
   * value goes into the row of the current freqCutMode; the table part of index only selects the
   * store key persisted. Index 60 holds the selection (0..4, else 0) and writes nothing to the
   * chip.
   */
  public void setFreqCut(int index, int value) {
    BiquadCoefficients coefs = new BiquadCoefficients();
    if (index >= 0 && index <= 60) {
      int table = index / 20;
      int slot = index % 20;
      int band = slot / 2;
      int isSlope = slot % 2;
      int oddBand = band % 2;
      int slopeMax = 5;
      if (index < 60) {
        int clamped = ToolkitMath.clamp(value, 0, isSlope == 0 ? 35 : slopeMax);
        int[][] tables = this.freqCutTables;
        int mode = this.freqCutMode;
        int changed;
        if (tables[mode][slot] != clamped) {
          tables[mode][slot] = clamped;
          changed = 1;
        } else {
          changed = -1;
        }
        int baseAddress = bandBases[band];
        // Even bands take their type from freqCutIndexA and odd bands from freqCutIndexB, both
        // indexed by the band's slope step.
        int filterType = oddBand == 0 ? this.freqCutIndexA[tables[mode][band * 2 + 1]] : freqCutIndexB[tables[mode][band * 2 + 1]];
        synchronized (this) {
          // All four stages are written each time, 5 words apart from bandBases[band], so stages a
          // lower slope no longer uses get pass-through words. Example: band 0 at index 12 (210
          // Hz) with slope 2 gives type 8, a second-order section in stage 0 and pass-through in
          // stages 1..3.
          for (int stage = 0; stage < 4; stage++) {
            writeBlock(1, 132, baseAddress + stage * 5,
                coefs.computeCrossover(0, filterType, stage, freqHzTable[this.freqCutTables[this.freqCutMode][band * 2]], 0.70711, 10.0, 1));
          }
        }
        HandlerSound.update(76, index, clamped);
        if (changed > 0) {
          if (table != 0) {
            if (table != 1) {
              if (table == 2) {
                persistArray(AudioDevice.STORE.FREQ_CUT_3WAY, this.freqCutTables[table]);
              }
            } else {
              persistArray(AudioDevice.STORE.FREQ_CUT_2WAY, this.freqCutTables[table]);
            }
          } else {
            persistArray(AudioDevice.STORE.FREQ_CUT_5_1CH, this.freqCutTables[table]);
          }
        }
        return;
      }
      // Index 60 only: the selection is reported when it changes.
      if (value < 0 || value >= 5) {
        value = 0;
      }
      if (this.freqCutSelection != value) {
        this.freqCutSelection = value;
        HandlerSound.update(76, index, value);
      }
    }
  }

  /**
   * level is clamped to 0..36 and kept in mixVolume. The table value divided by 10 becomes the
   * master dB passed to writeMasterVolume.
   */
  @Override
  public void setMixVolume(int level) {
    writeMasterVolume(1, getVolumeFromTable(mixVolume = Math.max(0, Math.min(level, maxTable.length - 1)), maxTable) / 10, 0);
  }

  /**
   * Always returns a new array of eqBandCount × eqParamNum values. A saved array of exactly that
   * length is copied. A shorter one is copied and then its start repeated into the remainder. A
   * longer one, or none, leaves zeros.
   */
  public int[] getSavedParams(int mode) {
    int[] result = new int[eqBandCount * this.eqParamNum];
    int[] saved = getCustomEq(mode);
    if (saved != null) {
      int length = saved.length;
      int count = eqBandCount;
      int paramNum = this.eqParamNum;
      if (length == count * paramNum) {
        System.arraycopy(saved, 0, result, 0, length);
      } else if (length < count * paramNum) {
        System.arraycopy(saved, 0, result, 0, length);
        System.arraycopy(saved, 0, result, length, eqBandCount * this.eqParamNum - length);
      }
    }
    return result;
  }

  /**
   * Reads both loudness tables at mainVolume, which must stay within 0..36. The 320 Hz filter is
   * type 4 (low-shelf formula) with one integer bit, and the 2000 Hz filter is type 3 (high-shelf
   * formula) with two. Both use q 0.70711 and are written to bank-0 addresses 14 and 19.
   */
  public final void updateCrossovers() {
    synchronized (this) {
      BiquadCoefficients coefs = new BiquadCoefficients();
      // 低音补偿（320Hz）
      this.writeBlock(0, 132, 14, coefs.computeCoefs(0, 4, 320, 0.70711, crossFreqTable[mainVolume], 1));
      // 高音补偿（2000Hz）
      this.writeBlock(0, 132, 19, coefs.computeCoefs(0, 3, 2000, 0.70711, crossQTable[mainVolume], 2));
    }
  }

  @Override
  public int getDeviceVolume() {
    return super.getDeviceVolume();
  }

  /**
   * Order matters because softMute does nothing while batchMode is true. Entering mutes before
   * setting the flag, and leaving clears the flag before unmuting. Does nothing before loading.
   */
  public void setBatchMode(boolean on) {
    if (!loaded) {
      return;
    }
    if (on) {
      softMute(true);
      batchMode = true;
    } else {
      batchMode = false;
      softMute(false);
    }
  }

  /**
   * Muting writes silence to every speaker's gain register while leaving speakerGains untouched.
   * Unmuting rewrites the stored gains, so the previous levels return.
   */
  @Override
  public void muteAmp(boolean mute) {
    super.muteAmp(mute);
    if (!loaded) {
      return;
    }
    int index = 0;
    if (!mute) {
      while (true) {
        int[] gains = this.speakerGains;
        if (index >= gains.length) {
          return;
        }
        writeSpeakerGain(index, speakerDbTable[gains[index]]);
        index++;
      }
    }
    for (int i = 0; i < this.speakerGains.length; i++) {
      writeSpeakerGain(i, speakerDbTable[0]);
    }
  }

  /**
   * Does nothing before loading or in batch mode. Mute writes 0 (from -145 dB) to bank-0 address
   * 342 and then waits 45 ms; unmute waits 3 ms and writes +8 dB. Calls are not counted, so one
   * softMute(false) ends all earlier softMute(true) calls.
   */
  public void softMute(boolean mute) {
    if (!loaded) {
      return;
    }
    if (batchMode) {
      return;
    }
    synchronized (this) {
      GainConverter gain = new GainConverter();
      if (mute) {
        writeBlock(0, 128, 342, new int[]{gain.volumeToFixed(-145.0)});
        app.ToolkitApp.threadSleep(45L);
      } else {
        app.ToolkitApp.threadSleep(3L);
        writeBlock(0, 128, 342, new int[]{gain.volumeToFixed(8.0)});
      }
    }
  }

  /**
   * When the saved EQ for mode differs from eqData, or mode is 0, the saved values replace eqData
   * and are written to the chip. The separated gains, frequencies and q values are then sent to
   * HandlerSound.eqSrc.
   */
  @Override
  public void onModeChanged(int mode) {
    int[] saved = getSavedParams(mode);
    if (isEqChanged(this.eqData, mode)) {
      int[] data = this.eqData;
      int length = saved.length;
      int band = 0;
      System.arraycopy(saved, 0, data, 0, length);
      int count = eqBandCount;
      int[] gains = new int[count];
      int[] freqs = new int[count];
      int[] qs = new int[count];
      for (; band < eqBandCount; band++) {
        int paramNum = this.eqParamNum;
        freqs[band] = saved[band * paramNum];
        gains[band] = saved[band * paramNum + 1];
        qs[band] = saved[paramNum * band + 2];
      }
      applyEqBands(saved);
      HandlerSound.eqSrc(gains, freqs, qs, eqBandCount, this);
    }
  }

  /**
   * Resets only the non-zero P2B fields, each through setP2bFreq or setP2bGain so flags, storage
   * and listeners follow. The new values are 0, so none of these calls re-enters setSurrMode.
   */
  public void clearMixing() {
    if (this.p2bFront[0] != 0) {
      this.setP2bFreq(65536, 0);
    }

    if (this.p2bRear[0] != 0) {
      this.setP2bFreq(131072, 0);
    }

    if (this.p2bFront[1] != 0) {
      this.setP2bGain(65536, 0);
    }

    if (this.p2bRear[1] != 0) {
      this.setP2bGain(131072, 0);
    }
  }

  /**
   * Returns the last value of the band's triple in eqData, which is q×10 in the layout
   * setRightEqGain writes. Returns 0 when eqData is null or too short.
   */
  @Override
  public int getEqBandGain(int band) {
    int[] offsets = eqData;
    if (offsets != null) {
      int next = band + 1;
      int paramNum = this.eqParamNum;
      if (next * paramNum <= offsets.length) {
        return offsets[next * paramNum - 1];
      }
    }
    return 0;
  }

  /**
   * Normalises value to 0 or 1, then stores, persists and reports it only on change; nothing is
   * written to the chip.
   */
  public void setSpeakerLink(int index, int value) {
    if (index >= 0) {
      int[] links = this.speakerLinks;
      if (index < links.length) {
        int linked;
        if (value == 0) {
          linked = 0;
        } else {
          linked = 1;
        }
        if (links[index] != linked) {
          links[index] = linked;
          persistArray(AudioDevice.STORE.SPK_LINK, links);
          HandlerSound.update(78, index, linked);
        }
      }
    }
  }

  /**
   * Normalises value to 0 or 1 and persists and reports it on change. It always writes the signed
   * unity word through setSpeakerDelaysAndGains, so a replay reaches the chip even when nothing
   * changed.
   */
  public void setSpeakerPhase(int index, int value) {
    if (index >= 0) {
      int[] phases = this.speakerPhases;
      if (index < phases.length) {
        int inverted;
        if (value == 0) {
          inverted = 0;
        } else {
          inverted = 1;
        }
        if (phases[index] != inverted) {
          phases[index] = inverted;
          persistArray(AudioDevice.STORE.SPK_PHASE, phases);
          HandlerSound.update(77, index, inverted);
        }
        setSpeakerDelaysAndGains(index, inverted);
      }
    }
  }

  public void setSubwooferFreqs(int channel, double low, int high, int q) {}

  @Override
  public void applyEq(int[] states) {}

  @Override
  public void setBalanceParam(int index, int value) {}

  @Override
  public int getLastTableValue() {
    return -1440;
  }

  /**
   * Percent to fraction: 50 gives 0.5.
   */
  public double toRatio(int value) {
    return value / 100.0;
  }

  /**
   * Turns doubles into 24-bit two's-complement words. intBits is the number of integer bits, so
   * the scale is 2^(23 − intBits). With intBits 2 the range is just under ±4.0, and 1.0 becomes
   * 2097152.
   */
  public class FixedPointConverter {
    public int toFixed(double value, int intBits) {
      // Clamps to the signed 24-bit range, wraps negatives by adding 2^24, then rounds by adding
      // 0.5 and truncating. Example: -1.0 with intBits 2 gives -2097152 + 16777216 = 14680064.
      double limited = max(-8.388608E06, min(8.388607E06, value * (float) Math.pow(2.0, 23 - intBits)));
      return (int) clamp((limited < 0.0 ? limited + 1.6777216E07 : limited) + 0.5, 0.0, 1.6777215E07);
    }

    /**
     * High part of the split format. It scales by 2^(15 − intBits) into a 16-bit range, wraps
     * negatives by adding 65536, truncates to an integer and multiplies by 256. Example: 1.0 with
     * intBits 1 gives 16384 × 256 = 4194304.
     */
    public int toHighWord(double value, int intBits) {
      double limited = max(-32768.0, min(32767.99998474, value * Math.pow(2.0, 15 - intBits)));
      return (int) (double) (int) clamp(limited < 0.0 ? limited + 65536.0 : limited, 0.0, 65535.0) * 256;
    }

    /**
     * Low part of the split format: the fractional part of the same scaled value, after wrapping,
     * times 2^23 and rounded into 0..8388607. An exactly integral scaled value gives 0.
     */
    public int toLowWord(double value, int intBits) {
      double limited = max(-32768.0, min(32767.99998474, value * Math.pow(2.0, 15 - intBits)));
      if (limited < 0.0) {
        limited += 65536.0;
      }
      return (int) clamp((limited - (int) limited) * 8.388608E06 + 0.5, 0.0, 8.388607E06);
    }

    public double max(double first, double second) {
      return Math.max(first, second);
    }

    public double min(double first, double second) {
      return Math.min(first, second);
    }

    public double clamp(double value, double low, double high) {
      return Math.max(Math.min(value, high), low);
    }
  }

  /**
   * dB to a linear word with two integer bits. -145 dB or less gives 0, and anything above 12 dB
   * is capped at 12, whose 3.98 stays under 4.0. 0 dB gives 2097152.
   */
  public class GainConverter {
    public int volumeToFixed(double db) {
      double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0);
      return C7738FC.this.converter.toFixed(linear, 2);
    }
  }

  /**
   * Input selections with indices 0..4; selectInput, appId and getSourceState compare channel
   * numbers against these indices.
   */
  public enum CHANNEL {
    IN1(0),
    IN2(1),
    IN3(2),
    IN4(3),
    IN5(4);

    public int index;

    CHANNEL(int index) {
      this.index = index;
    }

    public static CHANNEL[] list() {
      return new CHANNEL[]{IN1, IN2, IN3, IN4, IN5};
    }
  }

  /**
   * Converts a raw meter value to whole dB relative to 2^23. 0 gives -145, 2^23 gives 0, and 2^22
   * gives -6, truncated from -6.02.
   */
  public class LevelMeter {
    public int toDb(int raw) {
      return raw == 0 ? -145 : (int) (Math.log10(raw / Math.pow(2.0, 23.0)) * 20.0);
    }
  }

  /**
   * Argument 0 gives 16 and anything else gives 32. writeFlag maps on to 16.
   */
  public class MuteCodeCalc {
    public int switchCode(int on) {
      return (on == 0 ? 1 : 2) * 16;
    }
  }

  /**
   * Filter coefficients at 48 kHz. prepare or prepareCrossover stores omega, sin, cos, alpha and
   * the amplitude in fields that the compute methods then read. An instance therefore holds one
   * computation at a time.
   */
  public class BiquadCoefficients {
    public double omega;
    public double sinW;
    public double cosW;
    public double tanHalf;
    public double alpha;
    public double amp;
    public double sqrtRatio;

    /**
     * Returns normalised coefficients in the order first slot, b1, negated a2, negated a1, last
     * slot. Type 0 is the (1 + cos) high-pass, 1 the (1 − cos) low-pass, 2 peaking, 3 and 4 the
     * high and low shelves, and any other type pass-through. For peaking the first slot is (1 −
     * alpha·A)/a0 and the last (1 + alpha·A)/a0. Shelves use sqrt(A/q)·sin as slope term. Format 0
     * gives 5 words, others 10 split words.
     */
    public int[] computeCoefs(int format, int type, int freq, double q, double gain, int intBits) {
      prepare(type, freq, q, gain);
      double coefB0 = 0.0;
      double coefB2 = 1.0;
      double coefA2;
      double coefA1;
      double coefB1;
      double norm;
      double numerator;
      if (type != 0) {
        if (type != 1) {
          if (type != 2) {
            if (type != 3) {
              if (type != 4) {
                coefA2 = 0.0;
                coefA1 = 0.0;
                coefB1 = 0.0;
              } else {
                double sqrt = Math.sqrt(amp / q);
                sqrtRatio = sqrt;
                double shelfAmp = amp;
                double cos = cosW;
                double sin = sinW;
                double denom = shelfAmp + 1.0 + (shelfAmp - 1.0) * cos + sqrt * sin;
                coefB0 = (shelfAmp + 1.0 - (shelfAmp - 1.0) * cos - sqrt * sin) * shelfAmp / denom;
                coefA2 = -(shelfAmp + 1.0 + (shelfAmp - 1.0) * cos - sqrt * sin) / denom;
                coefB1 = 2.0 * shelfAmp * (shelfAmp - 1.0 - (shelfAmp + 1.0) * cos) / denom;
                coefA1 = -((shelfAmp - 1.0 + (shelfAmp + 1.0) * cos) * -2.0) / denom;
                coefB2 = shelfAmp * (shelfAmp + 1.0 - (shelfAmp - 1.0) * cos + sqrt * sin) / denom;
              }
            } else {
              double sqrt = Math.sqrt(amp / q);
              sqrtRatio = sqrt;
              double shelfAmp = amp;
              double cos = cosW;
              double sin = sinW;
              double denom = shelfAmp + 1.0 - (shelfAmp - 1.0) * cos + sqrt * sin;
              coefB2 = shelfAmp * (shelfAmp + 1.0 + (shelfAmp - 1.0) * cos + sqrt * sin) / denom;
              coefA2 = -(shelfAmp + 1.0 - (shelfAmp - 1.0) * cos - sqrt * sin) / denom;
              coefB1 = -2.0 * shelfAmp * (shelfAmp - 1.0 + (shelfAmp + 1.0) * cos) / denom;
              coefA1 = -((shelfAmp - 1.0 - (shelfAmp + 1.0) * cos) * 2.0) / denom;
              coefB0 = (shelfAmp + 1.0 + (shelfAmp - 1.0) * cos - sqrt * sin) * shelfAmp / denom;
            }
          } else {
            double alphaValue = alpha;
            double peakAmp = amp;
            double denom = alphaValue / peakAmp + 1.0;
            double cos = cosW;
            coefA1 = cos * 2.0 / denom;
            coefB0 = (1.0 - alphaValue * peakAmp) / denom;
            coefB1 = cos * -2.0 / denom;
            coefB2 = (alphaValue * peakAmp + 1.0) / denom;
            coefA2 = -(1.0 - alphaValue / peakAmp) / denom;
          }
        } else {
          double alphaValue = alpha;
          norm = alphaValue + 1.0;
          double cos = cosW;
          coefB0 = (1.0 - cos) / 2.0 / norm;
          coefB1 = (1.0 - cos) / norm;
          coefA2 = -(1.0 - alphaValue) / norm;
          coefA1 = cos * 2.0 / norm;
          numerator = 1.0 - cos;
          coefB2 = numerator / 2.0 / norm;
        }
      } else {
        double alphaValue = alpha;
        norm = alphaValue + 1.0;
        double cos = cosW;
        coefB0 = (cos + 1.0) / 2.0 / norm;
        coefB1 = -(cos + 1.0) / norm;
        coefA2 = -(1.0 - alphaValue) / norm;
        coefA1 = cos * 2.0 / norm;
        numerator = cos + 1.0;
        coefB2 = numerator / 2.0 / norm;
      }
      if (format == 0) {
        return new int[]{C7738FC.this.converter.toFixed(coefB0, intBits), C7738FC.this.converter.toFixed(coefB1, intBits),
            C7738FC.this.converter.toFixed(coefA2, intBits), C7738FC.this.converter.toFixed(coefA1, intBits),
            C7738FC.this.converter.toFixed(coefB2, intBits)};
      }
      return new int[]{C7738FC.this.converter.toHighWord(coefB0, intBits), C7738FC.this.converter.toLowWord(coefB0, intBits),
          C7738FC.this.converter.toHighWord(coefB1, intBits), C7738FC.this.converter.toLowWord(coefB1, intBits),
          C7738FC.this.converter.toHighWord(coefA2, intBits), C7738FC.this.converter.toLowWord(coefA2, intBits),
          C7738FC.this.converter.toHighWord(coefA1, intBits), C7738FC.this.converter.toLowWord(coefA1, intBits),
          C7738FC.this.converter.toHighWord(coefB2, intBits), C7738FC.this.converter.toLowWord(coefB2, intBits)};
    }

    /**
     * omega = 2π·freq/48000 and alpha = sin(omega)/(2q). Both amplitude branches yield
     * 10^(gain/40), since sqrt(10^(gain/20)) is the same value. Example: 1000 Hz gives omega ≈
     * 0.1309.
     */
    public void prepare(int type, int freq, double q, double gain) {
      sinW = Math.sin(omega = freq * 6.283185307179586 / 48000.0);
      cosW = Math.cos(omega);
      alpha = sinW / (q * 2.0);
      if (type != 2 && type != 3 && type != 4) {
        amp = Math.sqrt(Math.pow(10.0, gain / 20.0));
      } else {
        amp = Math.pow(10.0, gain / 40.0);
      }
    }

    /**
     * Same as prepare, plus tan(omega/2) for the bilinear sections of computeCrossover.
     */
    public void prepareCrossover(int type, int freq, double q, double gain) {
      sinW = Math.sin(omega = freq * 6.283185307179586 / 48000.0);
      cosW = Math.cos(omega);
      tanHalf = Math.tan(omega / 2.0);
      alpha = sinW / (q * 2.0);
      if (type != 2 && type != 3 && type != 4 && (type < 5 || type > 20)) {
        amp = Math.sqrt(Math.pow(10.0, gain / 20.0));
      } else {
        amp = Math.pow(10.0, gain / 40.0);
      }
    }

    /**
     * Returns one of up to four cascaded stages for a crossover band, always preparing with q
     * 0.70711 and gain 10.0, so those arguments do not change the result. Types 5/6 give a
     * first-order low/high-pass and 7/8 a second-order one, both in stage 0. 11/12, 15/16 and
     * 19/20 give Butterworth sections over 2, 3 and 4 stages at pole angles (2k+1)π/8, /12 and
     * /16. Everything else passes through.
     */
    public int[] computeCrossover(int format, int type, int stage, int freq, double q, double gain, int intBits) {
      prepareCrossover(type, freq, 0.70711, 10.0);
      double coefB2;
      double coefA2;
      double coefB1;
      double coefB0;
      double coefA1;
      compute: {
        if (type != 5) {
          if (type != 6) {
            double norm;
            double numerator;
            if (type != 7) {
              if (type != 8) {
                if (type != 11) {
                  if (type != 12) {
                    if (type != 15) {
                      if (type != 16) {
                        if (type == 19) {
                          // Each section's denominator is 1 + 2cos(angle)·t + t² with t =
                          // tan(omega/2). The low-pass numerator uses t² with b1 twice that, and
                          // the high-pass numerator uses 1 with b1 −2.
                          double angle = (stage * 2 + 1) * 3.141592653589793 / 16.0;
                          double twoCos = Math.cos(angle) * 2.0;
                          double tanValue = tanHalf;
                          double denom = twoCos * tanValue + 1.0 + Math.pow(tanValue, 2.0);
                          coefB2 = Math.pow(tanHalf, 2.0) / denom;
                          double twoCos2 = Math.cos(angle) * 2.0;
                          double tanValue2 = tanHalf;
                          coefA2 = (twoCos2 * tanValue2 - 1.0 - Math.pow(tanValue2, 2.0)) / denom;
                          coefA1 = (1.0 - Math.pow(tanHalf, 2.0)) * 2.0 / denom;
                          coefB0 = coefB2;
                          coefB1 = coefB2 * 2.0;
                          break compute;
                        }
                        if (type == 20) {
                          double angle = (stage * 2 + 1) * 3.141592653589793 / 16.0;
                          double twoCos = Math.cos(angle) * 2.0;
                          double tanValue = tanHalf;
                          double denom = twoCos * tanValue + 1.0 + Math.pow(tanValue, 2.0);
                          coefB2 = 1.0 / denom;
                          double twoCos2 = Math.cos(angle) * 2.0;
                          double tanValue2 = tanHalf;
                          coefA2 = (twoCos2 * tanValue2 - 1.0 - Math.pow(tanValue2, 2.0)) / denom;
                          coefA1 = (1.0 - Math.pow(tanHalf, 2.0)) * 2.0 / denom;
                          coefB1 = coefB2 * -2.0;
                          coefB0 = coefB2;
                          break compute;
                        }
                      } else if (stage <= 2) {
                        double angle = (stage * 2 + 1) * 3.141592653589793 / 12.0;
                        double twoCos = Math.cos(angle) * 2.0;
                        double tanValue = tanHalf;
                        double denom = twoCos * tanValue + 1.0 + Math.pow(tanValue, 2.0);
                        coefB2 = 1.0 / denom;
                        coefB1 = coefB2 * -2.0;
                        double twoCos2 = Math.cos(angle) * 2.0;
                        double tanValue2 = tanHalf;
                        coefA2 = (twoCos2 * tanValue2 - 1.0 - Math.pow(tanValue2, 2.0)) / denom;
                        coefA1 = (1.0 - Math.pow(tanHalf, 2.0)) * 2.0 / denom;
                        coefB0 = coefB2;
                        break compute;
                      }
                    } else if (stage <= 2) {
                      double angle = (stage * 2 + 1) * 3.141592653589793 / 12.0;
                      double twoCos = Math.cos(angle) * 2.0;
                      double tanValue = tanHalf;
                      double denom = twoCos * tanValue + 1.0 + Math.pow(tanValue, 2.0);
                      coefB2 = Math.pow(tanHalf, 2.0) / denom;
                      coefB1 = coefB2 * 2.0;
                      double twoCos2 = Math.cos(angle) * 2.0;
                      double tanValue2 = tanHalf;
                      coefA2 = (twoCos2 * tanValue2 - 1.0 - Math.pow(tanValue2, 2.0)) / denom;
                      coefA1 = (1.0 - Math.pow(tanHalf, 2.0)) * 2.0 / denom;
                      coefB0 = coefB2;
                      break compute;
                    }
                    coefB2 = 1.0;
                    coefA2 = 0.0;
                    coefB1 = 0.0;
                    coefB0 = 0.0;
                    coefA1 = 0.0;
                  } else if (stage <= 1) {
                    double angle = (stage * 2 + 1) * 3.141592653589793 / 8.0;
                    double twoCos = Math.cos(angle) * 2.0;
                    double tanValue = tanHalf;
                    double denom = twoCos * tanValue + 1.0 + Math.pow(tanValue, 2.0);
                    coefB0 = 1.0 / denom;
                    double twoCos2 = Math.cos(angle) * 2.0;
                    double tanValue2 = tanHalf;
                    coefA2 = (twoCos2 * tanValue2 - 1.0 - Math.pow(tanValue2, 2.0)) / denom;
                    coefA1 = (1.0 - Math.pow(tanHalf, 2.0)) * 2.0 / denom;
                    coefB1 = coefB0 * -2.0;
                    coefB2 = coefB0;
                  } else {
                    coefA2 = 0.0;
                    coefB2 = 1.0;
                    coefB1 = 0.0;
                    coefB0 = 0.0;
                    coefA1 = 0.0;
                  }
                } else if (stage <= 1) {
                  double angle = (stage * 2 + 1) * 3.141592653589793 / 8.0;
                  double twoCos = Math.cos(angle) * 2.0;
                  double tanValue = tanHalf;
                  double denom = twoCos * tanValue + 1.0 + Math.pow(tanValue, 2.0);
                  coefB2 = Math.pow(tanHalf, 2.0) / denom;
                  double twoCos2 = Math.cos(angle) * 2.0;
                  double tanValue2 = tanHalf;
                  coefA2 = (twoCos2 * tanValue2 - 1.0 - Math.pow(tanValue2, 2.0)) / denom;
                  coefA1 = (1.0 - Math.pow(tanHalf, 2.0)) * 2.0 / denom;
                  coefB1 = coefB2 * 2.0;
                  coefB0 = coefB2;
                } else {
                  coefA2 = 0.0;
                  coefB2 = 1.0;
                  coefB1 = 0.0;
                  coefB0 = 0.0;
                  coefA1 = 0.0;
                }
              } else if (stage != 0) {
                coefB2 = 1.0;
                coefA2 = 0.0;
                coefB1 = 0.0;
                coefB0 = 0.0;
                coefA1 = 0.0;
              } else {
                double alphaValue = alpha;
                norm = alphaValue + 1.0;
                double cos = cosW;
                coefB0 = (cos + 1.0) / 2.0 / norm;
                coefB1 = -(cos + 1.0) / norm;
                coefA2 = -(1.0 - alphaValue) / norm;
                coefA1 = cos * 2.0 / norm;
                numerator = cos + 1.0;
                coefB2 = numerator / 2.0 / norm;
              }
            } else if (stage != 0) {
              coefB2 = 1.0;
              coefA2 = 0.0;
              coefB1 = 0.0;
              coefB0 = 0.0;
              coefA1 = 0.0;
            } else {
              double alphaValue = alpha;
              norm = alphaValue + 1.0;
              double cos = cosW;
              coefB0 = (1.0 - cos) / 2.0 / norm;
              coefB1 = (1.0 - cos) / norm;
              coefA2 = -(1.0 - alphaValue) / norm;
              coefA1 = cos * 2.0 / norm;
              numerator = 1.0 - cos;
              coefB2 = numerator / 2.0 / norm;
            }
          } else if (stage == 0) {
            // First-order pole a = (1 − sin)/cos, equal to type 5's cos/(1 + sin). The high-pass
            // numerator is ±(1 + a)/2.
            coefA1 = (1.0 - sinW) / cosW;
            coefB2 = (coefA1 + 1.0) / 2.0;
            coefB1 = -coefB2;
            coefA2 = 0.0;
            coefB0 = 0.0;
          } else {
            coefB2 = 1.0;
            coefA2 = 0.0;
            coefB1 = 0.0;
            coefB0 = 0.0;
            coefA1 = 0.0;
          }
        } else if (stage == 0) {
          // First-order low-pass: a = cos/(1 + sin), with both numerator terms (1 − a)/2 in the b1
          // and last slots.
          coefA1 = cosW / (sinW + 1.0);
          coefB2 = (1.0 - coefA1) / 2.0;
          coefB1 = coefB2;
          coefB0 = 0.0;
          coefA2 = 0.0;
        } else {
          coefB2 = 1.0;
          coefA2 = 0.0;
          coefB1 = 0.0;
          coefB0 = 0.0;
          coefA1 = 0.0;
        }
      }
      if (format == 0) {
        return new int[]{C7738FC.this.converter.toFixed(coefB0, intBits), C7738FC.this.converter.toFixed(coefB1, intBits),
            C7738FC.this.converter.toFixed(coefA2, intBits), C7738FC.this.converter.toFixed(coefA1, intBits),
            C7738FC.this.converter.toFixed(coefB2, intBits)};
      }
      return new int[]{C7738FC.this.converter.toHighWord(coefB0, intBits), C7738FC.this.converter.toLowWord(coefB0, intBits),
          C7738FC.this.converter.toHighWord(coefB1, intBits), C7738FC.this.converter.toLowWord(coefB1, intBits),
          C7738FC.this.converter.toHighWord(coefA2, intBits), C7738FC.this.converter.toLowWord(coefA2, intBits),
          C7738FC.this.converter.toHighWord(coefA1, intBits), C7738FC.this.converter.toLowWord(coefA1, intBits),
          C7738FC.this.converter.toHighWord(coefB2, intBits), C7738FC.this.converter.toLowWord(coefB2, intBits)};
    }
  }

  public class EmptyHolder {}

  /**
   * dB to a signed linear word with two integer bits: -145 or less gives 0, the cap is 12 dB, and
   * a non-zero invert negates the value. writeMasterVolume uses it for unity or silence.
   */
  public class SignedGainCalc {
    public int toFixed(double db, int invert) {
      double linear;
      if (db <= -145.0) {
        linear = 0.0;
      } else {
        linear = Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0);
      }
      double signed = invert != 0 ? -linear : linear;
      return C7738FC.this.converter.toFixed(signed, 2);
    }
  }

  /**
   * Same conversion as SignedGainCalc; setSpeakerDelaysAndGains uses it to write ±1.0.
   */
  public class LevelCalc {
    public int toFixed(double db, int invert) {
      double linear;
      if (db <= -145.0) {
        linear = 0.0;
      } else {
        linear = Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0);
      }
      double signed = invert != 0 ? -linear : linear;
      return C7738FC.this.converter.toFixed(signed, 2);
    }
  }

  /**
   * Gain and filter helpers for setStereoParam. Unlike GainConverter, its dB conversions have no
   * 12 dB cap, while -145 dB or less still gives 0. Example: -5 dB becomes about 1.18 million with
   * two integer bits.
   */
  public class StereoCalc {
    public double omega;
    public double sinW;
    public double cosW;
    public double alpha;
    public final double zeroDb;
    public final double muteDb;

    public StereoCalc() {
      zeroDb = 0.0;
      muteDb = -145.0;
    }

    /**
     * Type 0 gives the (1 + cos) high-pass set, type 1 the (1 − cos) low-pass set, and others
     * pass-through. The result is always 5 words from toFixed.
     */
    public int[] computeCoefs(int type, int freq, double q, int intBits) {
      prepare(type, freq, q);
      double coefB0 = 0.0;
      double coefB1;
      double coefA1;
      double coefB2;
      double coefA2;
      if (type != 0) {
        if (type != 1) {
          coefB1 = 0.0;
          coefA1 = 0.0;
          coefB2 = 1.0;
          coefA2 = 0.0;
        } else {
          double alphaValue = alpha;
          double norm = alphaValue + 1.0;
          double cos = cosW;
          coefB0 = (1.0 - cos) / 2.0 / norm;
          coefA2 = -(1.0 - alphaValue) / norm;
          coefA1 = cos * 2.0 / norm;
          coefB2 = (1.0 - cos) / 2.0 / norm;
          coefB1 = (1.0 - cos) / norm;
        }
      } else {
        double alphaValue = alpha;
        double norm = alphaValue + 1.0;
        double cos = cosW;
        coefB0 = (cos + 1.0) / 2.0 / norm;
        coefB1 = -(cos + 1.0) / norm;
        coefA2 = -(1.0 - alphaValue) / norm;
        coefA1 = cos * 2.0 / norm;
        coefB2 = (cos + 1.0) / 2.0 / norm;
      }
      return new int[]{C7738FC.this.converter.toFixed(coefB0, intBits), C7738FC.this.converter.toFixed(coefB1, intBits),
          C7738FC.this.converter.toFixed(coefA2, intBits), C7738FC.this.converter.toFixed(coefA1, intBits),
          C7738FC.this.converter.toFixed(coefB2, intBits)};
    }

    /**
     * Four identical conversions follow: dB to linear with two integer bits, and 0 dB gives
     * 2097152.
     */
    public int ambienceGain(double db) {
      double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
      return C7738FC.this.converter.toFixed(linear, 2);
    }

    public int directGain(double db) {
      double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
      return C7738FC.this.converter.toFixed(linear, 2);
    }

    public int rearGain(double db) {
      double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
      return C7738FC.this.converter.toFixed(linear, 2);
    }

    /**
     * Uses one integer bit, so 1.0 gives 4194304. mixRatioInverse writes 1 − ratio, so the pair
     * always sums to 1.
     */
    public int mixRatio(double ratio) {
      return C7738FC.this.converter.toFixed(ratio, 1);
    }

    public int mixRatioInverse(double ratio) {
      return C7738FC.this.converter.toFixed(1.0 - ratio, 1);
    }

    public int frontGain(double db) {
      double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
      return C7738FC.this.converter.toFixed(linear, 2);
    }

    public void prepare(int type, int freq, double q) {
      sinW = Math.sin(omega = freq * 6.283185307179586 / 48000.0);
      cosW = Math.cos(omega);
      alpha = sinW / (q * 2.0);
    }
  }

  /**
   * Same signed conversion as SignedGainCalc, used for the delay-mixer gain pairs. A non-zero
   * phase negates the level.
   */
  public class MixerLevelCalc {
    public int convert(double db, int invert) {
      double linear;
      if (db <= -145.0) {
        linear = 0.0;
      } else {
        linear = Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0);
      }
      double signed = invert != 0 ? -linear : linear;
      return C7738FC.this.converter.toFixed(signed, 2);
    }
  }

  /**
   * toFixed uses no integer bits, so only values below 1.0 fit: 0.5 gives 4194304 and 1.0 is
   * clamped to 8388607.
   */
  public class CsAutoCalc {
    public int toFixed(double value) {
      return C7738FC.this.converter.toFixed(value, 0);
    }

    /**
     * Returns a new 24-word table for size 0..7 and null for any other size. setCsAuto splits it
     * into 16 and 8 words.
     */
    public int[] speakerSizeCoefs(int size) {
      switch (size) {
        case 0:
          return new int[]{8185950, 202657, 8185950, 202657, 8410368, 5655827, 8377344, 5991967, 15360,
              4270063, 8421376, 3584482, 8371712, 6523717, 19456, 2668149, 8432384, 1043987, 8366080,
              5417184, 21760, 4716297, 8406084, 8386860};
        case 1:
          return new int[]{8086477, 302130, 8086477, 302130, 8421376, 3584482, 8371712, 6523717, 23040,
              5907207, 8437760, 3792305, 8363264, 4250630, 29184, 3060681, 8454144, 2946610, 8354560,
              6691549, 32768, 1473305, 8406084, 8386860};
        case 2:
          return new int[]{7891195, 497412, 7891195, 497412, 8443136, 6423565, 8360448, 2675785, 38400,
              8187892, 8470528, 1049465, 8345856, 5469432, 48640, 1968813, 8497664, 1149006, 8331008,
              6508815, 54528, 574503, 8406084, 8386860};
        case 3:
          return new int[]{7653854, 734753, 7653854, 734753, 8470528, 1049465, 8345856, 5469432, 57856,
              791596, 8511232, 108640, 8323584, 3241763, 72704, 5485980, 8551680, 1029854, 8300544,
              3540650, 81408, 4709236, 8406084, 8386860};
        case 4:
          return new int[]{7423875, 964732, 7423875, 964732, 8497664, 1149006, 8331008, 6508815, 76800,
              8113766, 8551680, 1029854, 8300544, 3540650, 96768, 5124729, 8605184, 6141924, 8268800,
              2594156, 108288, 3070985, 8406084, 8386860};
        case 5:
          return new int[]{7201096, 1187511, 7201096, 1187511, 8524544, 6731710, 8315904, 5847835, 96000,
              4995304, 8591872, 3845064, 8276736, 6549509, 120832, 904057, 8658432, 8171931, 8235776,
              4107576, 134912, 4086036, 8406084, 8386860};
        case 6:
          return new int[]{6985350, 1403257, 6985350, 1403257, 8551680, 1029854, 8300544, 3540650, 114944,
              8220133, 8632064, 197465, 8252416, 4064410, 144640, 1231477, 8711424, 7194704, 8201728,
              134427, 161280, 7791831, 8406084, 8386860};
        case 7:
          return new int[]{6574299, 1814308, 6574299, 1814308, 8605184, 6141924, 8268800, 2594156, 153088,
              171943, 8711424, 7194704, 8201728, 134427, 191744, 7217171, 8816384, 4904041, 8129792,
              2681567, 213760, 6647057, 8406084, 8386860};
        default:
          return null;
      }
    }

    /**
     * Mode 0 gives 1<<20, mode 1 gives 2<<20 and any other mode 4<<20.
     */
    public int modeCode(int mode) {
      return (mode != 0 ? mode == 1 ? 2 : 4 : 1) << 20;
    }

    /**
     * 0 gives 0; anything else gives 1<<20 (1048576).
     */
    public int switchCode(int on) {
      return (on == 0 ? 0 : 1) << 20;
    }
  }
}
