/*
 * Drives an audio DSP over I2C. It keeps the user's sound settings (EQ bands, surround delays,
 * bass boost, stereo widening, reverb taps, CS auto values, speaker trims and filter corners),
 * persists them through the AudioDevice store and turns them into register bytes and 24-bit
 * coefficient words. A setter usually clamps its input and compares it with the stored copy. It
 * persists and reports through HandlerSound.update only on a change, but always encodes with one
 * of the inner coder classes and sends the result through writeDsp, writeDspDelay or writeRegister
 * on dspBus. writeDsp and writeDspDelay are synchronized on the instance, as are most of their
 * callers, and drop every word until initialized is set. scheduleDelayedPoll powers the chip up
 * through initChip, then replays every stored setting inside a batch so that setSoftMute does not
 * cycle once per write. buildSoundArray reads nine meter levels and runs the silence auto-mute
 * with clockCount and restorePending.
 */
package module.sound;

import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import app.App;

import app.ObjApp;
import module.bt.DataBt;

import module.canbus.DataCanbus;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import util.Print;
import util.I2c;
import util.ToolkitMath;
import util.Reflection;
import util.SharedPreferencesUtils;
import util.Utils;

import module.main.DataMain;
import chip.DataChip;

import app.control2.ModeHandler;


import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;



import util.log.LogType;



/**
 * AK7738 audio DSP driver.
 */
public class C7738 extends AudioDevice {

    // Loudness shelf gains (dB) indexed by volume step
    public static double[] bassLoudnessGains = {0.0, 10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 9.5, 9.0, 8.5, 8.0, 7.5,
            7.0, 6.5, 6.0, 5.5, 5.0, 4.5, 4.0, 3.5, 3.0, 2.5, 2.0, 1.5, 1.0, 0.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0, 0.0};
    /**
     * Both loudness tables hold 37 entries (steps 0-36), indexed by the volume step in
     * writeLoudnessCurve. Step 0 and steps 26 and up add no boost. For steps 1-6 the bass shelf
     * peaks at 10 dB and the treble shelf at 7 dB.
     */
    public static double[] trebleLoudnessGains = {0.0, 7.0, 7.0, 7.0, 7.0, 7.0, 7.0, 6.8, 6.5, 6.2, 5.9, 5.6, 5.2,
            4.8, 4.4, 4.0, 3.6, 3.2, 2.8, 2.4, 2.0, 1.6, 1.2, 0.8, 0.5, 0.3, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0};
    /**
     * This device address is used for every dspBus read and write in this class. It is static, so
     * changing it affects all instances.
     */
    public static int i2cAddress = 28;
    public static double[] gainCurve = null;

    public final boolean verbose = false;

    public final String tag = "C7738";

    public final int DSP1_REG_0 = 0;
    public final int DSP1_REG_1 = 1;
    public final int DSP1_REG_2 = 2;
    public final int DSP1_REG_4 = 4;
    public final int DSP1_REG_7 = 7;
    public final int DSP1_REG_8 = 8;
    public final int DSP1_REG_9 = 9;
    public final int DSP1_REG_11 = 11;
    public final int DSP1_REG_14 = 14;
    public final int DSP1_REG_19 = 19;
    public final int DSP1_REG_24 = 24;
    public final int DSP1_REG_25 = 25;
    public final int DSP1_REG_26 = 26;
    public final int DSP1_REG_27 = 27;
    public final int DSP1_REG_37 = 37;
    public final int DSP1_REG_38 = 38;
    public final int DSP1_REG_48 = 48;
    public final int DSP1_REG_49 = 49;
    public final int DSP1_REG_50 = 50;
    public final int DSP1_REG_51 = 51;
    public final int DSP1_REG_52 = 52;
    public final int DSP1_REG_53 = 53;
    public final int DSP1_REG_54 = 54;
    public final int DSP1_REG_55 = 55;
    public final int DSP1_REG_56 = 56;
    public final int DSP1_REG_57 = 57;
    public final int TAP_0 = 0;
    public final int TAP_1 = 1;
    public final int TAP_2 = 2;
    public final int TAP_3 = 3;
    public final int TAP_4 = 4;
    public final int TAP_5 = 5;
    public final int TAP_6 = 6;
    public final int DSP1_REG_58 = 58;
    public final int DSP1_REG_59 = 59;
    public final int DSP1_REG_60 = 60;
    public final int DSP1_REG_61 = 61;
    public final int DSP1_REG_62 = 62;
    public final int DSP1_REG_63 = 63;
    public final int TAP_7 = 7;
    public final int TAP_8 = 8;
    public final int TAP_9 = 9;
    public final int TAP_10 = 10;
    public final int TAP_11 = 11;
    public final int TAP_12 = 12;
    public final int TAP_13 = 13;
    public final int DSP1_REG_64 = 64;
    public final int DSP1_REG_65 = 65;
    public final int DSP1_REG_75 = 75;
    public final int DSP1_REG_85 = 85;
    public final int DSP1_REG_95 = 95;
    public final int DSP1_REG_105 = 105;
    public final int DSP1_REG_115 = 115;
    public final int DSP1_REG_125 = 125;
    public final int DSP1_REG_135 = 135;
    public final int DSP1_REG_145 = 145;
    public final int DSP1_REG_155 = 155;
    public final int DSP1_REG_165 = 165;
    public final int DSP1_REG_175 = 175;
    public final int DSP1_REG_185 = 185;
    public final int DSP1_REG_195 = 195;
    public final int DSP1_REG_205 = 205;
    public final int DSP1_REG_215 = 215;
    public final int DSP1_REG_225 = 225;
    public final int DSP1_REG_235 = 235;
    public final int DSP1_REG_240 = 240;
    public final int DSP1_REG_245 = 245;
    public final int DSP1_REG_250 = 250;
    public final int DSP1_REG_255 = 255;
    public final int DSP1_REG_260 = 260;
    public final int DSP1_REG_265 = 265;
    public final int DSP1_REG_270 = 270;
    public final int DSP1_REG_275 = 275;
    public final int DSP1_REG_280 = 280;
    public final int DSP1_REG_285 = 285;
    public final int DSP1_REG_290 = 290;
    public final int DSP1_REG_295 = 295;
    public final int DSP1_REG_300 = 300;
    public final int DSP1_REG_305 = 305;
    public final int DSP1_REG_310 = 310;
    public final int DSP1_REG_315 = 315;
    public final int DSP1_REG_320 = 320;
    public final int DSP1_REG_325 = 325;
    public final int DSP1_REG_330 = 330;
    public final int DSP1_REG_331 = 331;
    public final int DSP1_REG_333 = 333;
    public final int DSP1_REG_336 = 336;
    public final int DSP1_REG_337 = 337;
    public final int DSP1_REG_339 = 339;
    public final int DSP1_REG_342 = 342;
    public final int DSP1_REG_347 = 347;
    public final int DSP1_REG_352 = 352;
    public final int DSP1_REG_357 = 357;
    public final int DSP1_REG_362 = 362;
    public final int DSP1_REG_367 = 367;
    public final int DSP1_REG_372 = 372;
    public final int DSP1_REG_377 = 377;
    public final int DSP1_REG_382 = 382;
    public final int DSP1_REG_387 = 387;
    public final int DSP1_REG_388 = 388;
    public final int DSP1_REG_389 = 389;
    public final int DSP1_REG_390 = 390;
    public final int DSP1_REG_391 = 391;
    public final int DSP1_REG_392 = 392;
    public final int DSP1_REG_393 = 393;
    public final int DSP1_REG_394 = 394;
    public final int DSP1_REG_395 = 395;
    public final int DSP1_REG_396 = 396;
    public final int DSP1_REG_306 = 306;
    public final int DSP2_REG_0 = 0;
    public final int DSP2_REG_26 = 26;
    public final int DSP2_REG_53 = 53;
    public final int DSP2_REG_54 = 54;
    public final int DSP2_REG_68 = 68;
    public final int DSP2_REG_69 = 69;
    public final int DSP2_REG_70 = 70;
    public final int DSP2_REG_72 = 72;
    public final int DSP2_REG_86 = 86;
    public final int DSP2_REG_87 = 87;
    public final int DSP2_REG_88 = 88;
    public final int DSP2_REG_102 = 102;
    public final int DSP2_REG_103 = 103;
    public final int DSP2_REG_104 = 104;
    public final int DSP2_REG_106 = 106;
    public final int DSP2_REG_130 = 130;
    public final int DSP2_REG_154 = 154;
    public final int DSP2_REG_180 = 180;
    public final int DSP2_REG_181 = 181;
    public final int DSP2_REG_182 = 182;
    public final int DSP2_REG_203 = 203;
    public final int DSP2_REG_204 = 204;
    public final int DSP2_REG_205 = 205;
    public final int DSP2_REG_206 = 206;
    public final int DSP2_REG_305 = 305;
    public final int SLOT_0 = 0;
    public final int SLOT_1 = 1;
    public final int SLOT_2 = 2;
    public final int SLOT_3 = 3;
    public final int DSP2_REG_307 = 307;
    public final int DSP2_REG_312 = 312;
    public final int DSP2_REG_313 = 313;
    public final int DSP2_REG_318 = 318;
    public final int DSP2_REG_319 = 319;
    public final int DSP2_REG_324 = 324;
    public final int DSP2_REG_325 = 325;
    public final int DSP2_REG_326 = 326;
    public final int DSP2_REG_328 = 328;
    public final int DSP2_REG_331 = 331;
    public final int DSP2_REG_332 = 332;
    public final int DSP2_REG_334 = 334;
    public final int DSP2_REG_337 = 337;
    public final int DSP2_REG_338 = 338;
    public final int DSP2_REG_339 = 339;
    public final int DSP2_REG_341 = 341;
    public final int DSP2_REG_344 = 344;
    public final int DSP2_REG_345 = 345;
    public final int DSP2_REG_346 = 346;
    public final int DSP2_REG_348 = 348;
    public final int DSP2_REG_350 = 350;
    public final int DSP2_REG_351 = 351;
    public final int DSP2_REG_352 = 352;
    public final int DSP2_REG_353 = 353;
    public final int DSP2_REG_354 = 354;
    public final int DSP2_REG_355 = 355;
    public final int DSP2_REG_356 = 356;
    public final int DSP2_REG_357 = 357;
    public final int DSP2_REG_359 = 359;
    public final int SLOT_4 = 4;
    public final int SLOT_5 = 5;
    public final int SLOT_6 = 6;
    public final int SLOT_7 = 7;
    public final int DSP2_REG_362 = 362;
    public final int DSP2_REG_367 = 367;
    public final int DSP2_REG_368 = 368;
    public final int DSP2_REG_373 = 373;
    public final int DSP2_REG_374 = 374;
    public final int DSP2_REG_379 = 379;
    public final int DSP2_REG_380 = 380;
    public final int DSP2_REG_381 = 381;
    public final int DSP2_REG_382 = 382;
    public final int DSP2_REG_383 = 383;
    public final int DSP2_REG_384 = 384;
    public final int DSP2_REG_385 = 385;
    public final int DSP2_REG_386 = 386;
    public final int DSP2_REG_387 = 387;
    public final int DSP2_REG_389 = 389;
    public final int DSP2_REG_392 = 392;
    public final int DSP2_REG_393 = 393;
    public final int DSP2_REG_395 = 395;
    public final int DSP2_REG_398 = 398;
    public final int DSP2_REG_399 = 399;
    public final int DSP2_REG_400 = 400;
    public final int DSP2_REG_402 = 402;
    public final int DSP2_REG_405 = 405;
    public final int DSP2_REG_406 = 406;
    public final int SLOT_8 = 8;
    public final int SLOT_9 = 9;
    public final int DSP2_REG_407 = 407;
    public final int DSP2_REG_412 = 412;
    public final int DSP2_REG_417 = 417;
    public final int DSP2_REG_418 = 418;
    public final int DSP2_REG_420 = 420;
    public final int DSP2_REG_423 = 423;
    public final int DSP2_REG_424 = 424;
    public final int DSP2_REG_426 = 426;
    public final int DSP2_REG_429 = 429;
    public final int SLOT_10 = 10;
    public final int SLOT_11 = 11;
    public final int DSP2_REG_430 = 430;
    public final int DSP2_REG_435 = 435;
    public final int DSP2_REG_440 = 440;
    public final int DSP2_REG_441 = 441;
    public final int DSP2_REG_443 = 443;
    public final int DSP2_REG_446 = 446;
    public final int DSP2_REG_447 = 447;
    public final int DSP2_REG_449 = 449;
    public final int DSP2_REG_452 = 452;
    public final int DSP2_REG_453 = 453;
    /**
     * BiquadCoder and StereoCoder divide by the literal 48000.0, so editing this constant alone
     * retunes no filter.
     */
    public final int SAMPLE_RATE = 48000;
    /**
     * BiquadCoder.coefficients takes the same two values as its format argument. 0 returns five
     * words, one per coefficient. 1 returns ten words, a high and a low half for each coefficient.
     */
    public final int COEF_FORMAT_SHORT = 0;
    public final int COEF_FORMAT_LONG = 1;
    /**
     * These match the type argument of BiquadCoder.coefficients. StereoCoder only knows 0 and 1,
     * and in both coders any other number yields a pass-through filter with b0 = 1.
     */
    public final int FILTER_HIGH_PASS = 0;
    public final int FILTER_LOW_PASS = 1;
    public final int FILTER_PEAK = 2;
    public final int FILTER_HIGH_SHELF = 3;
    public final int FILTER_LOW_SHELF = 4;
    /**
     * MAX_DB matches the 12 dB cap that GainCoder, SignedGainCoder and DelayGainCoder apply before
     * encoding, so a louder request is written as 12 dB. MIN_DB matches getLastTableValue, which
     * reports -1440 in tenths of a dB.
     */
    public final double MIN_DB = -144.0;
    public final double MAX_DB = 12.0;
    /**
     * Every coder treats -145 dB or lower as exact zero gain, so the -145 and -1450 table entries
     * encode silence.
     */
    public final double MUTE_DB = -145.0;
    /**
     * The same 0/1 values are the invert argument of SignedGainCoder and DelayGainCoder. 1 negates
     * the linear gain before FixedPoint encodes it, and 0 keeps the sign.
     */
    public final int PHASE_NORMAL = 0;
    public final int PHASE_INVERT = 1;
    /**
     * The same two numbers appear as literals in the code. scheduleDelayedPoll writes -40 dB to
     * DSP1 address 356, and setSoftMute and scheduleDelayedPoll write 4 dB to DSP0 address 330, so
     * editing these fields changes neither write.
     */
    public final double INITIAL_TRIM_DB = -40.0;
    public final double MASTER_GAIN_DB = 4.0;

    // Register address / value pairs written at start-up
    public final int[] regInit = {
        0, 0x0F, 1, 0x87, 2, 3, 3, 0x10, 4, 0x27, 5, 0, 6, 0, 7, 0x90, 8, 0x27,
        9, 0x90, 10, 0x27, 11, 0x90, 12, 0x27, 13, 0x10, 14, 0x27, 15, 0x10,
        16, 0x27, 17, 0x10, 18, 4, 19, 8, 20, 0, 21, 0, 22, 7, 23, 0x57, 24,
        0x77, 25, 0x77, 26, 0x12, 27, 0x34, 28, 0, 29, 0x75, 30, 0x77, 31, 0,
        32, 0, 33, 0x77, 34, 0, 35, 0, 36, 0, 37, 0x13, 38, 0x14, 39, 0x1F,
        40, 0x20, 41, 0x13, 42, 0x14, 43, 0x19, 44, 0x1A, 45, 0x1E, 46, 0x1B,
        47, 0, 48, 0, 49, 0x0D, 50, 0x0E, 51, 0, 52, 0, 53, 0, 54, 0, 55, 1,
        56, 0x15, 57, 0x16, 58, 0, 59, 0, 60, 0, 61, 0, 62, 0, 63, 0, 64, 0,
        65, 0x16, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0x20,
        74, 2, 75, 2, 76, 0, 77, 0, 78, 0, 79, 0xAA, 80, 0, 81, 0, 82, 0, 83,
        0, 84, 0, 85, 0, 86, 0, 87, 0x22, 88, 0x3B, 89, 0, 90, 0, 91, 0, 92, 0,
        93, 0x33, 94, 0, 95, 0x30, 96, 0x30, 97, 0x30, 98, 0x30, 99, 0x30,
        100, 0, 101, 0, 102, 0x1D, 103, 0, 104, 0x18, 105, 0x18, 106, 0x18,
        107, 0x18, 108, 0, 109, 0, 110, 0, 111, 0, 112, 0, 113, 0, 114, 0, 115,
        0, 116, 0, 117, 0, 118, 0, 119, 0, 120, 0, 121, 0, 122, 0, 123, 0, 124,
        0, 125, 0, 126, 0, 127, 4, 128, 2, 129, 0, 130, 0, 131, 0x3E, 132,
        0xE2, 133, 0x1F, 134, 0, 135, 0,
        144, 0, 145, 0, 146, 0, 147, 0, 148, 0, 149, 0 };

    /**
     * Both tables stay null until loadDsp1Program fills them from raw text resources, and each
     * program load replaces both. dspBus.write sends the parsed ints as they are, without the
     * three-byte packing that writeDsp applies, so each entry must already be a byte value.
     */
    public int[] pramTable = null;

    public int[] cramTable = null;

    /**
     * coefTable2 is written by loadDsp1Program (command 178) and coefTable1 by loadDsp2Program
     * (command 179). Their entries are already byte values, unlike the 24-bit words given to
     * writeDsp.
     */
    public final int[] coefTable1 = { 0, 2, 0x3f, 0, 2, 0x3f, 0, 4, 0x7f, 0, 4, 0x7f, 0, 6, 0xbf, 0, 6, 0xbf,
        0, 8, 0xff, 0, 8, 0xff, 0, 11, 0x3f, 0, 11, 0x3f, 0, 13, 0x7f, 0, 13, 0x7f };
    public final int[] coefTable2 = { 0, 1, 0xf3, 0, 1, 0xf3, 0, 1, 0xf3, 0, 1, 0xf3, 0, 1, 0xf3, 0, 1, 0xf3,
        0, 1, 0xf3, 0, 3, 0xe7, 0, 3, 0xe7, 0, 3, 0xe7, 0, 3, 0xe7, 0, 3, 0xe7, 0, 3, 0xe7, 0, 3, 0xe7 };

    /**
     * Holds 36 frequencies in Hz, the same count as freqTableB and as the triples in each preset.
     * The presets carry their own frequency in every triple, which is what reaches the filters.
     */
    public int[] freqTable = {
        20, 24, 29, 36, 45, 53, 65, 80, 100, 120, 140, 170, 210, 260, 320, 390,
        470, 570, 700, 850, 1000, 1300, 1600, 1900, 2300, 2800, 3400, 4100,
        5000, 6100, 7500, 9000, 11000, 14000, 17000, 20000 };

    public final int levelRangeHigh = 160;
    public final int levelRangeLow = 70;

    /**
     * This level table is in tenths of a dB. -1450 is the mute entry, and getMaxLevel reports the
     * last entry (-40).
     */
    public int[] dbTableA = {
        -1450, -640, -560, -500, -450, -410, -370, -340, -320, -310, -300, -290,
        -280, -270, -260, -250, -240, -230, -220, -210, -200, -190, -180, -170,
        -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40
    };
    /**
     * setMixLevel indexes this table 0..36 and divides the entry by ten. Entry 0 gives -145 dB and
     * takes the muted branch of writeMixLevel; entry 31 gives 0 dB.
     */
    public int[] dbTableB = {
        -1450, -480, -420, -370, -330, -300, -270, -250, -230, -220, -210, -200,
        -190, -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80,
        -70, -60, -50, -40, -30, -20, -10, 0, 10, 20, 30, 40, 50
    };
    // EQ band register addresses
    public int[] freqTableB = {
        65, 75, 85, 95, 105, 115, 125, 135, 145, 155, 165, 175, 185, 195,
        205, 215, 225, 235, 240, 245, 250, 255, 260, 265, 270, 275, 280,
        285, 290, 295, 300, 305, 310, 315, 320, 325
    };

    public final int bandBase = 0;

    /**
     * Indexed by the values held in speakerGains (0..16) and written straight to the speaker
     * registers. Steps 0-8 all give 24, then each step adds 6 up to 66 at step 15. The last entry,
     * 0xff, is what setMute and auto-mute write.
     */
    public int[] speakerTrims = { 24, 24, 24, 24, 24, 24, 24, 24, 24, 30, 36, 42, 48, 54, 60, 66, 0xff };
    /**
     * Subwoofer level in dB, indexed by the level passed to writeSpeakerGain(5, ...). Index 0
     * (-145) silences it, as setMute does, and index 10 is 0 dB.
     */
    public int[] hpfLevels = { -145, -21, -18, -15, -12, -10, -8, -6, -4, -2, 0 };
    /**
     * EQ gain in dB per gain step; step 10 is flat.
     */
    public int[] eqGainRange = { -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    /**
     * Used as the low-shelf frequency in Hz for bass boost, indexed by p2bFront[0] or p2bRear[0].
     * Step 0 also switches the boost off.
     */
    public final int[] delayTimes = { 20, 68, 86, 108, 134, 172, 214, 260 };
    /**
     * applySourceGain subtracts a per-path offset. For example, step 3 (5.5) for source 1 off the
     * main channel gives 0 dB, and step 10 for other non-main sources gives 10 - 10 = 0 dB.
     */
    public double[] gainScale = { 0, 2, 4, 5.5, 6.5, 7.5, 8, 8.5, 9, 9.5, 10 };
    /**
     * writeStereo uses the entry as the crossover frequency in Hz of its low- and high-pass pairs.
     * It is indexed by stereoParams[4], whose default 12 selects 2100 Hz.
     */
    public int[] qValues = { 100, 150, 200, 250, 300, 360, 420, 500, 600, 720, 850, 1000, 1200, 1400, 1600, 1800, 2100, 2500, 3000, 3500, 4000 };

    /**
     * dB per step for stereoParams[0..2]. Step 20 is 0 dB, and step 0 (-145) silences that path.
     */
    public int[] eqLevels = { -145, -80, -48, -32, -25, -21, -18, -16, -14, -12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0 };
    public double unitGain = 1f;

    /**
     * 36 triples in eqValues order: frequency in Hz, gain step into eqGainRange (10 is flat) and Q
     * times ten (50 becomes Q 5.0 in applyEqBand). This is registered as preset 0, and presetA
     * holds the same values as preset 1.
     */
    public int[] surroundDefaults = {
        20, 10, 50, 24, 10, 50, 29, 10, 50, 36, 10, 50, 44, 10, 50, 54, 10, 50,
        66, 10, 50, 81, 10, 50, 100, 10, 50, 125, 10, 50, 152, 10, 50, 183, 10,
        50, 220, 10, 50, 270, 10, 50, 350, 10, 50, 440, 10, 50, 545, 10, 50,
        680, 10, 50, 850, 10, 50, 1050, 10, 50, 1360, 10, 50, 1770, 10, 50,
        2200, 10, 50, 2750, 10, 50, 3420, 10, 50, 4270, 10, 50, 5370, 10, 50,
        6550, 10, 50, 8130, 10, 50, 9750, 10, 50, 11350, 10, 50, 13000, 10, 50,
        14630, 10, 50, 16290, 10, 50, 18100, 10, 50, 20000, 10, 50
    };

    public final int[] presetA = {
        20, 10, 50, 24, 10, 50, 29, 10, 50, 36, 10, 50, 44, 10, 50, 54, 10, 50,
        66, 10, 50, 81, 10, 50, 100, 10, 50, 125, 10, 50, 152, 10, 50, 183, 10,
        50, 220, 10, 50, 270, 10, 50, 350, 10, 50, 440, 10, 50, 545, 10, 50,
        680, 10, 50, 850, 10, 50, 1050, 10, 50, 1360, 10, 50, 1770, 10, 50,
        2200, 10, 50, 2750, 10, 50, 3420, 10, 50, 4270, 10, 50, 5370, 10, 50,
        6550, 10, 50, 8130, 10, 50, 9750, 10, 50, 11350, 10, 50, 13000, 10, 50,
        14630, 10, 50, 16290, 10, 50, 18100, 10, 50, 20000, 10, 50
    };

    /**
     * presetB to presetH are registered as presets 2 to 8 in the constructor. Their middle values
     * are eqGainRange steps. In presetB the 20 Hz band at step 17 is +7 dB and the 440 Hz band at
     * step 6 is -4 dB, and every Q stays 50, which applyEqBand turns into 5.0.
     */
    public final int[] presetB = {
        20, 17, 50, 24, 17, 50, 29, 17, 50, 36, 17, 50, 44, 17, 50, 54, 17, 50,
        66, 16, 50, 81, 15, 50, 100, 14, 50, 125, 13, 50, 152, 12, 50, 183, 12,
        50, 220, 11, 50, 270, 9, 50, 350, 8, 50, 440, 6, 50, 545, 6, 50, 680,
        6, 50, 850, 6, 50, 1050, 6, 50, 1360, 7, 50, 1770, 8, 50, 2200, 9, 50,
        2750, 11, 50, 3420, 12, 50, 4270, 13, 50, 5370, 14, 50, 6550, 15, 50,
        8130, 16, 50, 9750, 17, 50, 11350, 17, 50, 13000, 17, 50, 14630, 17, 50,
        16290, 17, 50, 18100, 17, 50, 20000, 17, 50
    };

    /**
     * presetC, registered as preset 3, sits at step 4 (-6 dB) from 20 to 81 Hz and rises to step
     * 14 (+4 dB) at 440 and 3420 Hz.
     */
    public final int[] presetC = {
        20, 4, 50, 24, 4, 50, 29, 4, 50, 36, 4, 50, 44, 4, 50, 54, 4, 50,
        66, 4, 50, 81, 4, 50, 100, 5, 50, 125, 7, 50, 152, 8, 50, 183, 9, 50,
        220, 10, 50, 270, 11, 50, 350, 12, 50, 440, 14, 50, 545, 13, 50, 680,
        13, 50, 850, 12, 50, 1050, 12, 50, 1360, 12, 50, 1770, 12, 50, 2200,
        13, 50, 2750, 13, 50, 3420, 14, 50, 4270, 12, 50, 5370, 10, 50, 6550,
        10, 50, 8130, 10, 50, 9750, 10, 50, 11350, 10, 50, 13000, 10, 50, 14630,
        10, 50, 16290, 10, 50, 18100, 10, 50, 20000, 10, 50
    };

    /**
     * presetD, registered as preset 4, lifts the 66 and 81 Hz bands to step 17 (+7 dB) and falls
     * to step 3 (-7 dB) from 11350 Hz upward.
     */
    public final int[] presetD = {
        20, 16, 50, 24, 16, 50, 29, 16, 50, 36, 16, 50, 44, 16, 50, 54, 16, 50,
        66, 17, 50, 81, 17, 50, 100, 16, 50, 125, 15, 50, 152, 14, 50, 183, 13,
        50, 220, 12, 50, 270, 11, 50, 350, 10, 50, 440, 8, 50, 545, 9, 50, 680,
        11, 50, 850, 12, 50, 1050, 11, 50, 1360, 10, 50, 1770, 9, 50, 2200, 8,
        50, 2750, 7, 50, 3420, 6, 50, 4270, 6, 50, 5370, 6, 50, 6550, 5, 50,
        8130, 5, 50, 9750, 4, 50, 11350, 3, 50, 13000, 3, 50, 14630, 3, 50,
        16290, 3, 50, 18100, 3, 50, 20000, 3, 50
    };

    /**
     * presetE, registered as preset 5, peaks at step 16 (+6 dB) in the lowest bands and at 8130
     * Hz, and dips to step 6 (-4 dB) at 220 and 2750 Hz.
     */
    public final int[] presetE = {
        20, 16, 50, 24, 16, 50, 29, 16, 50, 36, 16, 50, 44, 15, 50, 54, 15, 50,
        66, 14, 50, 81, 14, 50, 100, 10, 50, 125, 9, 50, 152, 8, 50, 183, 7,
        50, 220, 6, 50, 270, 9, 50, 350, 11, 50, 440, 13, 50, 545, 14, 50, 680,
        14, 50, 850, 14, 50, 1050, 14, 50, 1360, 13, 50, 1770, 10, 50, 2200, 8,
        50, 2750, 6, 50, 3420, 7, 50, 4270, 9, 50, 5370, 11, 50, 6550, 14, 50,
        8130, 16, 50, 9750, 15, 50, 11350, 14, 50, 13000, 14, 50, 14630, 14, 50,
        16290, 14, 50, 18100, 14, 50, 20000, 14, 50
    };

    /**
     * presetF, registered as preset 6, holds step 16 (+6 dB) from 20 to 125 Hz and again at 545
     * and 680 Hz, sloping down to step 8 (-2 dB) from 11350 Hz.
     */
    public final int[] presetF = {
        20, 16, 50, 24, 16, 50, 29, 16, 50, 36, 16, 50, 44, 16, 50, 54, 16, 50,
        66, 16, 50, 81, 16, 50, 100, 16, 50, 125, 16, 50, 152, 15, 50, 183, 15,
        50, 220, 14, 50, 270, 14, 50, 350, 14, 50, 440, 15, 50, 545, 16, 50,
        680, 16, 50, 850, 15, 50, 1050, 14, 50, 1360, 13, 50, 1770, 12, 50,
        2200, 12, 50, 2750, 12, 50, 3420, 11, 50, 4270, 11, 50, 5370, 10, 50,
        6550, 10, 50, 8130, 10, 50, 9750, 9, 50, 11350, 8, 50, 13000, 8, 50,
        14630, 8, 50, 16290, 8, 50, 18100, 8, 50, 20000, 8, 50
    };

    /**
     * presetG, registered as preset 7, cuts to step 4 (-6 dB) at 220 Hz and boosts to step 16 (+6
     * dB) from 11350 Hz upward.
     */
    public final int[] presetG = {
        20, 14, 50, 24, 14, 50, 29, 14, 50, 36, 14, 50, 44, 13, 50, 54, 12, 50,
        66, 12, 50, 81, 12, 50, 100, 10, 50, 125, 8, 50, 152, 6, 50, 183, 5,
        50, 220, 4, 50, 270, 6, 50, 350, 7, 50, 440, 9, 50, 545, 10, 50, 680,
        10, 50, 850, 10, 50, 1050, 10, 50, 1360, 10, 50, 1770, 10, 50, 2200,
        11, 50, 2750, 12, 50, 3420, 12, 50, 4270, 12, 50, 5370, 12, 50, 6550,
        13, 50, 8130, 14, 50, 9750, 15, 50, 11350, 16, 50, 13000, 16, 50, 14630,
        16, 50, 16290, 16, 50, 18100, 16, 50, 20000, 16, 50
    };

    /**
     * presetH, registered as preset 8, is flat through 54 Hz and lifts the mid bands to step 17
     * (+7 dB) from 680 to 1360 Hz.
     */
    public final int[] presetH = {
        20, 10, 50, 24, 10, 50, 29, 10, 50, 36, 10, 50, 44, 10, 50, 54, 10, 50,
        66, 11, 50, 81, 12, 50, 100, 13, 50, 125, 14, 50, 152, 14, 50, 183, 14,
        50, 220, 15, 50, 270, 15, 50, 350, 16, 50, 440, 16, 50, 545, 16, 50,
        680, 17, 50, 850, 17, 50, 1050, 17, 50, 1360, 17, 50, 1770, 16, 50,
        2200, 16, 50, 2750, 16, 50, 3420, 16, 50, 4270, 16, 50, 5370, 16, 50,
        6550, 16, 50, 8130, 15, 50, 9750, 15, 50, 11350, 14, 50, 13000, 14, 50,
        14630, 14, 50, 16290, 14, 50, 18100, 14, 50, 20000, 14, 50
    };

    /**
     * The constructor sets this once from its argument. Every read and write in the class goes
     * through it to the static i2cAddress, so it must be set before scheduleDelayedPoll or any
     * register access runs.
     */
    public I2c dspBus = null;

    /**
     * Q in tenths, loaded from SUBWOOF_QVAL with a default of 50 and reported by query 61.
     * setSubwooferFreq passes it on divided by ten.
     */
    public int subwooferQ = 50;
    public int freqLimit = 200;
    /**
     * subwooferFreq is stored under which = 0 and drives filter 1, a low-pass at address 412.
     * subwooferFreqHigh is which = 256 and drives filter 0, a high-pass at 407.
     */
    public int subwooferFreq = 250;
    public int subwooferFreqHigh = 20;
    /**
     * Looked up in the constructor. Only appId uses it, as the target of its reflective calls that
     * carry the I2S flag.
     */
    public AudioManager audioManager = null;
    /**
     * Reported as 1 or 0 by query 55 and logged by field2Ic when that is called with values.
     */
    public boolean speakerLinkage = true;
    /**
     * Loaded from SURRON. setSurrOn writes it to DSP0 address 51 through writeSurroundSwitch, and
     * writeStereo's bypass writes the same address. The surround switch and the stereo bypass are
     * therefore one hardware switch, where on means not bypassed.
     */
    public boolean surroundOn = false;
    /**
     * Per-output values 0..16 used as speakerTrims indexes, in setSpeakerGain's slot order:
     * 69632→0, 73728→1, 135168→2, 139264→3, 65536→4, 131072→5.
     */
    public int[] speakerGains = {8, 8, 8, 8, 8, 8};
    /**
     * Loaded from NOISE_GATE and sent whole as the reply to query 62.
     */
    public int[] noiseGate = {-30, 2, 9};
    /**
     * [0] and [2] are high-pass corners in Hz (addresses 374, 319). [1] and [3] are low-pass
     * corners in hundreds of Hz (368, 313), so the default 200 means 20000 Hz, which writeLowPass
     * treats as off.
     */
    public int[] hpfCoefs = new int[4];
    public int iirOrder = 8;
    /**
     * Six delay percentages, each 0..100, in the same slot order as speakerGains. setTone stores
     * and persists them, and applySurroundLevel turns each one into a delay word through
     * writeSurroundDelay. Query 34 reports all six.
     */
    public int[] surroundLevels = {25, 12, 12, 0, 0, 0};
    /**
     * [0] is the frequency step into delayTimes (0..7) and [1] the boost gain in dB (0..12).
     */
    public int[] p2bFront = {0, 0};
    /**
     * The rear twin of p2bFront, used with channel 131072, boost address 307 and switch 312. The
     * front pair uses channel 65536, address 362 and switch 367.
     */
    public int[] p2bRear = {0, 0};
    /**
     * When false, scheduleDelayedPoll writes level 0 to the four main surround delays, while
     * surroundLevels keeps the stored values.
     */
    public boolean surroundEnabled = true;
    /**
     * [0] to [2] are eqLevels steps, [3] is the mix ratio in tenths (10 = 1.0) and [4] is a
     * qValues step.
     */
    public int[] stereoParams = {20, 20, 20, 10, 12};
    /**
     * Listening point (x, y), each in 0..100. setSurroundField stores it and persists it under
     * SURR_FIELD, and query 70 returns a copy.
     */
    public int[] surroundField = {50, 50};
    public final int flagOff = 0;
    public final int flagOn = 1;
    // Consecutive silent level reads
    public int clockCount = 0;
    public final int bandCountA = 9;
    public final int bandCountB = 9;
    /**
     * dB per delay level 0..10. coefRangeA serves tap 0 and coefRangeB the other taps, and level 0
     * (-145) mutes the tap.
     */
    public int[] coefRangeA = {-145, -49, -24, -14, -9, -8, -7, -6, -5, -4, -3};
    public int[] coefRangeB = {-145, -61, -36, -26, -21, -20, -19, -18, -17, -16, -15};
    /**
     * Tap 0's delay per delayTaps[0] step (0..10). Other taps use delayTaps plus delayOffset
     * directly.
     */
    public int[] delayLimit = {5, 8, 11, 15, 20, 25, 30, 35, 40, 45, 50};
    /**
     * Added to delayTaps for taps 1-6, both in setDelayMixer and in setSurrMode mode 2. Tap 0
     * ignores it and uses delayLimit instead. For example, tap 3 at step 2 gives a delay of 12,
     * which is written as 487 and 987.
     */
    public int[] delayOffset = {0, 0, 5, 10, 15, 25, 35};
    /**
     * One level 0..10 per tap. Tap 0 indexes coefRangeA and taps 1-6 index coefRangeB, so the
     * default 10 gives -3 dB on tap 0 and -15 dB on the others. setDelayMixer clamps new values to
     * 0..10.
     */
    public int[] delayLevels = {10, 10, 10, 10, 10, 10, 10};
    /**
     * One value per tap, passed as the invert flag of DelayGainCoder. setDelayMixer stores
     * whatever it receives, and any nonzero value inverts.
     */
    public int[] delayPhases = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Delay steps per tap. Tap 0's step indexes delayLimit, so it must stay within 0..10, yet
     * setDelayMixer stores the value without a clamp.
     */
    public int[] delayTaps = {0, 0, 0, 0, 0, 0, 0};
    public boolean ready = true;
    public final int linkOff = 0;
    public final int linkOn = 1;
    /**
     * These name the modes that setSurrMode accepts and mixMode holds: 0 off, and 1 or 2 for the
     * two tap layouts.
     */
    public final int reverbOff = 0;
    public final int reverbModeOne = 1;
    public final int reverbModeTwo = 2;
    /**
     * One default per setCsAuto index 0..20, in the layout query 68 reports: 0-1 csautoSrs, 2-7
     * csautoFoc, 8-13 csautoTru, 14-20 csautoOthers.
     */
    public final int[] defaultSlots = {50, 50, 50, 50, 50, 1, 1, 1, 50, 50, 50, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0};
    /**
     * Each array has its own store key. setCsAuto persists an array whole when one of its slots
     * changes, and cancelTask group 8 restores all of them from defaultSlots.
     */
    public int[] csautoSrs = {50, 50};
    public int[] csautoFoc = {50, 50, 50, 1, 1, 1};
    public int[] csautoTru = {50, 50, 50, 1, 1, 1};
    public int[] csautoOthers = {1, 1, 1, 1, 0, 0, 0};
    /**
     * Only 0, 2 and 3 are kept; 1 and anything outside 0..3 become 0. writeFilter maps mode 2 to Q
     * 0.58, mode 3 to 0.5 and mode 0 to 0.7079.
     */
    public int lowPassMode = 0;
    /**
     * Normalized like lowPassMode and persisted under HIGH_PASS_FILTERING. writeFilter turns it
     * into the high-pass Q: 0.58 for mode 2, 0.5 for mode 3 and 0.7079 otherwise.
     */
    public int highPassMode = 0;
    // Set while outputs are muted because of detected silence
    public boolean restorePending = false;

    /**
     * writeDsp and writeDspDelay drop every write until this is true. start() clears it before
     * initChip and sets it afterwards.
     */
    public boolean initialized = false;
    /**
     * While this is true setSoftMute does nothing, so a group of writes gets one mute cycle, not
     * one per write. start() keeps it set for the whole init.
     */
    public boolean batchActive = false;
    public Runnable clockRunnable = new Runnable() {
        public int index;
        public int[] buffer = new int[9];

        @Override
        public void run() {
            index = 0;
            while (index < bandCountA)
                index++;
        }
    };
    /**
     * new Handler() binds to the Looper of the constructing thread, so this device must be created
     * on a thread that has one.
     */
    public Handler pollHandler = new Handler();
    /**
     * This only reposts itself every 5000 ms. Once posted, it repeats until removed from
     * pollHandler.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollHandler.postDelayed(this, 5000L);
        }
    };

    /**
     * Equals the lowest value in speakerTrims, which steps 0 to 8 all map to.
     */
    public final int baseTrim = 24;

    /**
     * Reverb mode 0..2, persisted under SURRMOED and reported by query 33. A nonzero mode and a
     * nonzero bass boost exclude each other: setSurrMode clears the boost when a mode is entered,
     * and the bass boost setters turn reverb off.
     */
    public int mixMode = 0;

    public final int maxPercent = 100;

    public final int midPercent = 50;

    public final int CSAUTO_PARAM_0 = 0;
    public final int CSAUTO_PARAM_1 = 1;
    public final int CSAUTO_PARAM_2 = 2;
    public final int CSAUTO_PARAM_3 = 3;
    public final int CSAUTO_PARAM_4 = 4;
    public final int CSAUTO_PARAM_5 = 5;
    public final int CSAUTO_PARAM_6 = 6;
    public final int CSAUTO_PARAM_7 = 7;
    public final int CSAUTO_PARAM_8 = 8;
    public final int CSAUTO_PARAM_9 = 9;
    public final int CSAUTO_PARAM_10 = 10;
    public final int CSAUTO_PARAM_11 = 11;
    public final int CSAUTO_PARAM_12 = 12;
    public final int CSAUTO_PARAM_13 = 13;
    public final int CSAUTO_PARAM_14 = 14;
    public final int CSAUTO_PARAM_15 = 15;
    public final int CSAUTO_PARAM_16 = 16;
    public final int CSAUTO_PARAM_17 = 17;
    public final int CSAUTO_PARAM_18 = 18;
    public final int CSAUTO_PARAM_19 = 19;
    public final int CSAUTO_PARAM_20 = 20;

    /**
     * All the inner coder classes encode through this shared instance.
     */
    public FixedPoint converter = new FixedPoint();

    public final int OUTPUT_GROUP_0 = 0;
    public final int OUTPUT_GROUP_1 = 1;
    public final int OUTPUT_GROUP_2 = 2;

    public final int OUTPUT_INDEX_0 = 0;
    public final int OUTPUT_INDEX_1 = 1;
    public final int OUTPUT_INDEX_2 = 2;
    public final int OUTPUT_INDEX_3 = 3;
    public final int OUTPUT_INDEX_4 = 4;
    public final int OUTPUT_INDEX_5 = 5;
    public final int OUTPUT_INDEX_6 = 6;
    public final int OUTPUT_INDEX_7 = 7;
    public final int OUTPUT_SIDE_0 = 0;
    public final int OUTPUT_SIDE_1 = 1;

    public C7738(I2c bus) {
        // The 36 and 3 passed to the superclass match the 36 triples of three values in every
        // preset table, the stride the EQ methods use as eqParamNum.
        super(36, 3);
        // Presets 0-8 are registered before any setting is loaded. "audio" is the value of
        // Context.AUDIO_SERVICE.
        putCustomEq(0, surroundDefaults);
        // putCustomEq keys the tables 0 to 8, and onModeChanged later reads them back through
        // loadEqValues and getCustomEq.
        putCustomEq(1, presetA);
        putCustomEq(2, presetB);
        putCustomEq(3, presetC);
        putCustomEq(4, presetD);
        putCustomEq(5, presetE);
        putCustomEq(6, presetF);
        putCustomEq(7, presetG);
        putCustomEq(8, presetH);
        // dbTableA goes to applyVolumeTable in the superclass. getFirstTableValue reports its last
        // entry, -40.
        applyVolumeTable(dbTableA);
        // App.getInstance() must already exist when the device is built, since the system service
        // is fetched through it.
        audioManager = (AudioManager) App.getInstance().getSystemService("audio");
        // The constructor only stores the bus. No register or DSP word is touched until
        // scheduleDelayedPoll runs.
        dspBus = bus;
    }

    @Override
    public void onPrepare() {
        // The word goes to DSP1 address 346 only when mainVolume is nonzero and DataSound.sMuteSrc
        // is not 1. It goes through writeDsp, so before initialization the write is dropped.
        if (mainVolume != 0 && DataSound.sMuteSrc != 1) {
            synchronized (this) {
                writeDsp(1, 128, 346, new int[]{256});
            }
        }
    }

    public void setStereoParam(int index, int value) {
        if (index < 0 && index >= stereoParams.length) {
            return;
        }
        // Every index is clamped to 0..20, the range of eqLevels and qValues. For index 3 this
        // lets the mix ratio run from 0.0 to 2.0 after the division by ten below.
        int clamped = Math.max(0, Math.min(value, eqLevels.length - 1));
        if (index == 0 || index == 1 || index == 2 || index == 3 || index == 4) {
            int[] params = stereoParams;
            if (params[index] != clamped) {
                params[index] = clamped;
                // HandlerSound.update and the STEREO_PAEAM store run only when the clamped value
                // differs from the stored one. Repeating the same value still rewrites the DSP
                // below.
                HandlerSound.update(63, index, clamped);
                persistArray(AudioDevice.STORE.STEREO_PAEAM, stereoParams);
            }
            // The DSP is rewritten even when the value did not change. The stereo block is
            // bypassed whenever surround is off.
            int bypass = !surroundOn ? 1 : 0;
            int[] levels = eqLevels;
            int[] current = stereoParams;
            // With the defaults {20, 20, 20, 10, 12} this writes 0 dB for direct, side and center,
            // a mix ratio of 1.0, and qValues[12], which is 1200 Hz, as the crossover.
            writeStereo(bypass, 0.0, levels[current[0]], levels[current[1]], levels[current[2]], current[3] / 10.0F,
                    qValues[current[4]]);
        }
    }

    @Override
    public void applyVolume(int level, boolean force) {
        // The volume word is rewritten on every call, even for an unchanged level. The loudness
        // curve, indexed by volume, is recomputed only for a new level or when forced.
        if (level >= 0 && level < AudioDevice.mainVolTable.length) {
            // The table value is divided by ten before writeVolume encodes it for DSP0 address 8,
            // where GainCoder caps it at 12 dB and treats -145 dB or lower as silence.
            writeVolume(getVolumeForIndex(level) / 10.0F);
            if (!force && level == mainVolume) {
                return;
            }
            if (level != mainVolume) {
                mainVolume = level;
            }
            // writeLoudnessCurve indexes the 37-entry loudness tables with mainVolume, so while
            // loudness is on a level must stay below 37.
            if (loudnessOn) {
                writeLoudnessCurve();
            }
        }
    }

    public void applySurroundLevel(int speaker, int level) {
        int channel;
        // This is the same speaker-to-slot mapping as setSpeakerGain and surroundLevels. Any other
        // id, including 1073741824, writes nothing.
        switch (speaker) {
            case 65536:
                channel = 4;
                break;
            case 69632:
                channel = 0;
                break;
            case 73728:
                channel = 1;
                break;
            case 131072:
                channel = 5;
                break;
            case 135168:
                channel = 2;
                break;
            case 139264:
                channel = 3;
                break;
            default:
                channel = -1;
                break;
        }
        if (channel >= 0) {
            // writeSurroundDelay scales the 0..100 level into delay units and picks the DSP1 delay
            // address for the slot.
            writeSurroundDelay(channel, level);
        }
    }

    public void setSurroundField(int x, int y) {
        int fieldY = 50;
        // Either coordinate above 100 falls back to 50. Negative values are kept and enter the
        // distance sums as they are.
        if (x > 100) {
            x = 50;
        }
        if (y <= 100) {
            fieldY = y;
        }
        int[] field = surroundField;
        field[0] = x;
        field[1] = fieldY;
        // These are distances from (x, y) to the four corners of a 100×100 field. For (25, 25)
        // they are 35, 79, 79 and 106. Measured from the nearest corner that gives 0, 44, 44 and
        // 71, hence delays of 71, 27, 27 and 0. The levels are then 71·100/272 = 26, then 9, 9 and
        // 0 percent.
        double left = x;
        double leftSquared = Math.pow(left, 2.0);
        double front = fieldY;
        // Each distance is truncated to int, so every delta, delay and level below is a whole
        // number.
        int frontLeft = (int) Math.sqrt(leftSquared + Math.pow(front, 2.0));
        double right = 100 - x;
        int frontRight = (int) Math.sqrt(Math.pow(right, 2.0) + Math.pow(front, 2.0));
        double leftSquaredRear = Math.pow(left, 2.0);
        double rear = 100 - fieldY;
        int rearLeft = (int) Math.sqrt(leftSquaredRear + Math.pow(rear, 2.0));
        int rearRight = (int) Math.sqrt(Math.pow(right, 2.0) + Math.pow(rear, 2.0));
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
        // nearest ends up as the smallest of the four distances, so at least one corner's delta is
        // 0.
        if (nearest >= nearestRear) {
            nearest = nearestRear;
        }
        int frontLeftDelta = frontLeft - nearest;
        int frontRightDelta = frontRight - nearest;
        int rearLeftDelta = rearLeft - nearest;
        int rearRightDelta = rearRight - nearest;
        int farthest;
        if (frontLeftDelta > frontRightDelta) {
            farthest = frontLeftDelta;
        } else {
            farthest = frontRightDelta;
        }
        int farthestRear;
        if (rearLeftDelta > rearRightDelta) {
            farthestRear = rearLeftDelta;
        } else {
            farthestRear = rearRightDelta;
        }
        if (farthest <= farthestRear) {
            farthest = farthestRear;
        }
        // Each delay is farthest minus that corner's own delta. The corner nearest the point gets
        // the largest value and the farthest corner gets 0. At (0, 0) the deltas are 0, 100, 100
        // and 141, giving levels 51, 15, 15 and 0 percent; 51 is the most any point can reach.
        int frontRightDelay = farthest - frontRightDelta;
        int rearLeftDelay = farthest - rearLeftDelta;
        int rearRightDelay = farthest - rearRightDelta;
        int frontLeftLevel = (farthest - frontLeftDelta) * 100 / 272;
        int frontRightLevel = frontRightDelay * 100 / 272;
        int rearLeftLevel = rearLeftDelay * 100 / 272;
        int rearRightLevel = rearRightDelay * 100 / 272;
        // The four levels are written between a soft mute and an unmute. Each setSurroundLevel
        // call ends in a surround delay write.
        setSoftMute(true);
        setTone(69632, frontLeftLevel);
        setTone(73728, frontRightLevel);
        setTone(135168, rearLeftLevel);
        setTone(139264, rearRightLevel);
        setSoftMute(false);
        // The field is persisted after the four setTone calls, each of which has already persisted
        // surroundLevels if its slot changed. HandlerSound.update then reports the possibly
        // corrected x and y.
        persistArray(AudioDevice.STORE.SURR_FIELD, surroundField);
        HandlerSound.update(70, x, fieldY);
    }

    @Override
    public void setSpeakerParams(int channel, int freqIndex, int gain) {
        // Only 65536 (front, boost filter at 362) and 131072 (rear, at 307) map to a bass boost
        // filter.
        int address;
        if (channel == 65536) {
            address = 362;
        } else if (channel == 131072) {
            address = 307;
        } else {
            address = -1;
        }
        // Address 362 pairs with switch 367 and address 307 with switch 312.
        writeBassBoost(address, delayTimes[freqIndex], gain);
        int rearSwitch = 312;
        // The switch goes off when either the step or the gain is 0, and on when both are
        // positive. Negative inputs leave it as it is.
        if (freqIndex != 0 && gain != 0) {
            if (freqIndex > 0 && gain > 0) {
                writeSwitch(1, address != 307 ? 367 : rearSwitch, 1);
            }
        } else {
            writeSwitch(1, address != 307 ? 367 : rearSwitch, 0);
        }
    }

    public void setSurroundPreset(int preset) {
        int rightHand;
        // Presets 0 and 1 mirror each other by driving side. Preset 0 uses (25, 25) and preset 1
        // uses (75, 25), swapped when VehicleConfig.rightHandDrive is set. Preset 2 uses (50, 75),
        // and any other value uses (50, 50).
        if (DataCanbus.sDriverOnRight != 0) {
            rightHand = 1;
        } else {
            rightHand = 0;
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
            } else if (rightHand == 0) {
                setSurroundField(75, 25);
            } else {
                setSurroundField(25, 25);
            }
        } else if (rightHand == 0) {
            setSurroundField(25, 25);
        } else {
            setSurroundField(75, 25);
        }
    }

    @Override
    public void onEvent(int id, int[] ints, float[] floats, String[] strings) {
        // Event 56 sets a filter mode, and the other ids forward to the matching setter. Events
        // 63, 68, 69 and 70 act only when Utils.checkIndex accepts index 1, and event 71 only when
        // it accepts index 0.
        if (id != 56) {
            switch (id) {
                case 61:
                    Utils.checkIndex(ints, 0);
                    break;
                case 62:
                    Utils.checkIndex(ints, 2);
                    break;
                case 63:
                    if (Utils.checkIndex(ints, 1)) {
                        setStereoParam(ints[0], ints[1]);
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
                default:
                    break;
            }
        } else if (Utils.checkIndex(ints, 1)) {
            // Bit 0x10 of ints[0] selects the high-pass mode; otherwise the low-pass mode is set.
            // A request equal to the current mode is ignored.
            if ((ints[0] & 0x10) == 0) {
                if (ints[1] != lowPassMode) {
                    int mode = ints[1];
                    lowPassMode = mode;
                    if (mode < 0 || mode > 3 || mode == 1) {
                        lowPassMode = 0;
                    }
                    // All four filters are rewritten, because writeFilter takes each filter's Q
                    // from these modes. The batch mutes once around the four rewrites.
                    setBatch(true);
                    // The four calls pass the stored corners, so hpfCoefs keeps its values and
                    // super.setHpfFreq is not called. Only the filter words are rewritten, now
                    // with the Q that writeFilter derives from the new mode.
                    setHpfFreq(65552, hpfCoefs[0]);
                    setHpfFreq(131088, hpfCoefs[2]);
                    setHpfFreq(65568, hpfCoefs[1]);
                    setHpfFreq(131104, hpfCoefs[3]);
                    setBatch(false);
                    // The low-pass report uses 0 as its first value and the high-pass report uses
                    // 16, the same 0x10 bit the request carries. Query 56 replies in the same
                    // form.
                    HandlerSound.update(56, 0, lowPassMode);
                    AudioDevice.STORE key = AudioDevice.STORE.LOW_PASS_FILTERING;
                    // persistInt is followed by an explicit flush of the same key, so the mode is
                    // committed at once rather than with the next flush.
                    persistInt(key, lowPassMode);
                    settingStore.flush(key.ordinal());
                }
            } else if ((ints[0] & 0x10) != 0 && ints[1] != highPassMode) {
                int mode = ints[1];
                highPassMode = mode;
                if (mode < 0 || mode > 3 || mode == 1) {
                    highPassMode = 0;
                }
                setBatch(true);
                setHpfFreq(65552, hpfCoefs[0]);
                setHpfFreq(131088, hpfCoefs[2]);
                setHpfFreq(65568, hpfCoefs[1]);
                setHpfFreq(131104, hpfCoefs[3]);
                setBatch(false);
                HandlerSound.update(56, 16, highPassMode);
                AudioDevice.STORE key = AudioDevice.STORE.HIGH_PASS_FILTERING;
                persistInt(key, highPassMode);
                settingStore.flush(key.ordinal());
            }
        }
    }

    @Override
    public void setP2bFreq(int channel, int freqIndex) {
        // The frequency step is clamped to 0..7, the range of delayTimes.
        int clamped = Math.max(0, Math.min(freqIndex, delayTimes.length - 1));
        // previous and changed are captured before the new step is stored, because the switch
        // logic below compares the old step with the new one.
        int address = -1;
        int changed;
        int previous;
        int gain;
        if (channel == 65536) {
            address = 362;
            int[] front = p2bFront;
            changed = front[0] != clamped ? 1 : 0;
            previous = front[0];
            front[0] = clamped;
            gain = front[1];
        } else if (channel == 131072) {
            int[] rear = p2bRear;
            changed = rear[0] != clamped ? 1 : 0;
            previous = rear[0];
            rear[0] = clamped;
            gain = rear[1];
            address = 307;
        } else {
            // Any other channel leaves address at -1, so nothing is stored, written or reported.
            changed = 0;
            clamped = -1;
            gain = -1;
            previous = -1;
        }
        if (address >= 0) {
            // The boost filter is rewritten on every call, even when the step is unchanged. For
            // example, with front step 0 and gain 6, a request for step 3 writes a 108 Hz shelf at
            // 362 and turns switch 367 on.
            writeBassBoost(address, delayTimes[clamped], gain);
            int rearSwitch = 312;
            // The switch goes off when the step drops from nonzero to 0 or the gain is 0. It goes
            // on when the step rises from 0. An unchanged nonzero step leaves it alone.
            if (previous > 0 && clamped == 0 || gain == 0) {
                writeSwitch(1, address != 307 ? 367 : rearSwitch, 0);
            } else if (previous == 0 && clamped > 0) {
                writeSwitch(1, address != 307 ? 367 : rearSwitch, 1);
            }
            if (changed != 0) {
                // super.setP2bFreq runs only on a change, after the stored step was already
                // updated above.
                super.setP2bFreq(channel, clamped);
                // Bass boost and reverb exclude each other. A nonzero boost turns reverb off here,
                // and setReverbMode(1 or 2) calls resetBassBoost.
                if (mixMode != 0 && (channel == 65536 && p2bFront[0] != 0 || channel == 131072 && p2bRear[0] != 0)) {
                    setSurrMode(0);
                }
            }
        }
    }

    public void writeBassBoost(int address, int freq, double gain) {
        // The shelf uses shift 1, so each coefficient must stay within about ±2.0. A gain of 0
        // makes the numerator equal the denominator, which is a flat response, so a zero gain
        // passes audio unchanged even with the switch on.
        BiquadCoder coder = new BiquadCoder();
        synchronized (this) {
            // Writes a low-shelf biquad (type 4) with Q 1.0 in the five-word short format.
            writeDsp(1, 132, address, coder.coefficients(0, 4, freq, 1.0, gain, 1));
        }
    }

    @Override
    public int getVolumeOffset(int level) {
        // target is the level that mapVolumeIndex gives for this one. The result is a difference
        // of mainVolTable entries, scaled down between speeds 60 and 120, or 0 when no
        // compensation applies.
        int target = mapVolumeIndex(level);
        int currentSpeed = speed.get();
        // Only a louder speed volume above speed 60 gets compensation. The Utils.log argument
        // grows from 1.0 at 60 to 75.0 at 120, the same value passed as its second argument. At 90
        // the argument is 30·74/60 + 1 = 38. From 120 up, the full table difference is used.
        if (currentSpeed > 60 && target > level) {
            if (currentSpeed >= 120) {
                int[] table = AudioDevice.mainVolTable;
                return table[target] - table[level];
            }
            int[] table = AudioDevice.mainVolTable;
            return (int) ((table[target] - table[level])
                    * Utils.log((currentSpeed - 60) * 74.0 / (float) 60 + 1.0, 75.0) + 0.5);
        }
        return 0;
    }

    @Override
    public void setP2bGain(int channel, int gain) {
        // Gain is clamped to 0..12 dB. Unlike setBassBoostFreq, the switch is touched only when
        // the gain actually changes.
        int clamped = Math.max(0, Math.min(gain, 12));
        // previous and freqIndex are read before the new gain is stored, because the switch
        // decision below compares the old gain with the new one.
        int address = -1;
        int changed;
        int freqIndex;
        int previous;
        if (channel == 65536) {
            address = 362;
            int[] front = p2bFront;
            changed = front[1] != clamped ? 1 : 0;
            freqIndex = front[0];
            previous = front[1];
            front[1] = clamped;
        } else if (channel == 131072) {
            int[] rear = p2bRear;
            changed = rear[1] != clamped ? 1 : 0;
            previous = rear[1];
            rear[1] = clamped;
            freqIndex = rear[0];
            address = 307;
        } else {
            changed = 0;
            clamped = -1;
            previous = -1;
            freqIndex = -1;
        }
        if (address >= 0) {
            // The filter is rewritten with the clamped gain on every call. freqIndex is the stored
            // step, which setP2bFreq keeps within 0..7 when it sets it.
            writeBassBoost(address, delayTimes[freqIndex], clamped);
            if (changed != 0) {
                int rearSwitch = 312;
                // The switch goes off when the gain drops to 0 or the step is 0, and on when the
                // gain rises from 0.
                if (previous > 0 && clamped == 0 || freqIndex == 0) {
                    writeSwitch(1, address != 307 ? 367 : rearSwitch, 0);
                } else if (previous == 0 && clamped > 0) {
                    writeSwitch(1, address != 307 ? 367 : rearSwitch, 1);
                }
                // For example, with front step 3 and gain 0, a request for 6 writes a 108 Hz, 6 dB
                // shelf, turns switch 367 on and then reports through super.setP2bGain.
                super.setP2bGain(channel, clamped);
                // Same exclusion as in setBassBoostFreq: a nonzero gain with reverb on turns
                // reverb off.
                if (mixMode != 0 && (channel == 65536 && p2bFront[1] != 0 || channel == 131072 && p2bRear[1] != 0)) {
                    setSurrMode(0);
                }
            }
        }
    }

    /**
     * Every handled index follows the same order. The value is normalized, then stored, reported
     * and persisted only when it differs, and the DSP is always written, so replaying a stored
     * value rewrites the chip without a report. Percent indexes 0-4 and 8-10 go through toGain and
     * encodeGain. Indexes 14, 15 and 17 wrap their writes in a soft mute, and 18-20 send a row of
     * speaker-size coefficients.
     */
    public void setCsAuto(int index, int value) {
        if (index < 0 && index >= stereoParams.length) {
            return;
        }
        // lowWords and highWords are filled only for indexes 18-20, where each 24-word row is
        // split into two writes.
        SwitchCoder switchCoder = new SwitchCoder();
        int[] lowWords = new int[16];
        int[] highWords = new int[8];
        CsAutoCoder coder = new CsAutoCoder();
        // The whole switch holds this instance's monitor, the same one writeDsp and setSoftMute
        // take, so a CS auto update is not interleaved with DSP writes from other threads.
        synchronized (this) {
            switch (index) {
                case 0: {
                    // Percent values above 100 fall back to 50.
                    if (value > 100) {
                        value = 50;
                    }
                    int[] srs = this.csautoSrs;
                    if (srs[0] != value) {
                        srs[0] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_SRS, this.csautoSrs);
                    }
                    // toGain maps percent to 0.0..1.0, and encodeGain uses shift 0. So 50 encodes
                    // as 0.5·2^23 = 4194304, and 100 saturates to 8388607.
                    double gain = toGain(value);
                    writeDsp(1, 128, 53, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" MixCenter2Rear-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 1: {
                    if (value > 100) {
                        value = 50;
                    }
                    int[] srs = this.csautoSrs;
                    if (srs[1] != value) {
                        srs[1] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_SRS, this.csautoSrs);
                    }
                    double gain = toGain(value);
                    // Indexes 1-4 and 8-10 repeat the pattern of index 0, each with its own array
                    // slot, store key and DSP1 address: 54, 69, 87, 103, 180, 181 and 182 in that
                    // order.
                    writeDsp(1, 128, 54, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" MixFront2Rear-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 2: {
                    if (value > 100) {
                        value = 50;
                    }
                    int[] focus = this.csautoFoc;
                    if (focus[0] != value) {
                        focus[0] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_FOC, this.csautoFoc);
                    }
                    double gain = toGain(value);
                    writeDsp(1, 128, 69, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" FocusCenterLevel-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 3: {
                    if (value > 100) {
                        value = 50;
                    }
                    int[] focus = this.csautoFoc;
                    if (focus[1] != value) {
                        focus[1] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_FOC, this.csautoFoc);
                    }
                    double gain = toGain(value);
                    writeDsp(1, 128, 87, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" FocusFrontlevel-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 4: {
                    if (value > 100) {
                        value = 50;
                    }
                    int[] focus = this.csautoFoc;
                    if (focus[2] != value) {
                        focus[2] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_FOC, this.csautoFoc);
                    }
                    double gain = toGain(value);
                    writeDsp(1, 128, 103, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" FocusRearlevel-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 8: {
                    if (value > 100) {
                        value = 50;
                    }
                    int[] truBass = this.csautoTru;
                    if (truBass[0] != value) {
                        truBass[0] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_TRUBASS, this.csautoTru);
                    }
                    double gain = toGain(value);
                    writeDsp(1, 128, 180, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" TruBassRearControl-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 9: {
                    if (value > 100) {
                        value = 50;
                    }
                    int[] truBass = this.csautoTru;
                    if (truBass[1] != value) {
                        truBass[1] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_TRUBASS, this.csautoTru);
                    }
                    double gain = toGain(value);
                    writeDsp(1, 128, 181, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" TruBassFrontControl-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 10: {
                    if (value > 100) {
                        value = 50;
                    }
                    int[] truBass = this.csautoTru;
                    if (truBass[2] != value) {
                        truBass[2] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_TRUBASS, this.csautoTru);
                    }
                    double gain = toGain(value);
                    writeDsp(1, 128, 182, new int[]{coder.encodeGain(gain)});
                    ObjApp.getMsgView().log(LogType.AUDIO,
                            String.format(" TruBassSubwooferControl-> index: %4d\uff0c value: %4d\uff0cgain: %2.3f",
                                    Integer.valueOf(index), Integer.valueOf(value), Double.valueOf(gain)));
                    break;
                }
                case 14: {
                    int[] others = this.csautoOthers;
                    if (others[0] != value) {
                        others[0] = value;
                        HandlerSound.update(68, index, value);
                        AudioDevice.STORE key = AudioDevice.STORE.CSAUTO_OTHERS;
                        persistArray(key, this.csautoOthers);
                        // CSAUTO_OTHERS is flushed at once only for indexes 14 and 15. Indexes
                        // 17-20 persist it without the explicit flush.
                        settingStore.flush(key.ordinal());
                    }
                    setSoftMute(true);
                    // value 0 writes encodeSwitch(1) to address 206, and any other value writes
                    // encodeSwitch(0).
                    if (value == 0) {
                        writeDsp(1, 128, 206, new int[]{coder.encodeSwitch(1)});
                        ObjApp.getMsgView().log(LogType.AUDIO, String.format(" CSAuto ON  \u6a21\u5f0f---"));
                    } else {
                        writeDsp(1, 128, 206, new int[]{coder.encodeSwitch(0)});
                        ObjApp.getMsgView().log(LogType.AUDIO, String.format(" CSAuto OFF  \u6a21\u5f0f---"));
                    }
                    // The two branches differ only in the word sent to DSP1 address 406. Value 1
                    // sends SwitchCoder.encode(0), which is 16, and any other value sends 32. Both
                    // rewrite the CS auto filters after the new csautoOthers[0].
                    if (value == 1) {
                        setSubwooferFreq(256, subwooferFreqHigh);
                        setSubwooferFreq(0, subwooferFreq);
                        // csautoOthers[0] sets the filter type used by writeCsAutoFilter and
                        // writeSubwooferFilter, so those filters are written again after it
                        // changes.
                        writeCsAutoFilter(0, 200, 0.70711);
                        writeCsAutoFilter(1, 5000, 0.70711);
                        writeDsp(1, 128, 406, new int[]{switchCoder.encode(0)});
                    } else {
                        setSubwooferFreq(256, subwooferFreqHigh);
                        setSubwooferFreq(0, subwooferFreq);
                        writeCsAutoFilter(0, 200, 0.70711);
                        writeCsAutoFilter(1, 5000, 0.70711);
                        writeDsp(1, 128, 406, new int[]{switchCoder.encode(1)});
                    }
                    setSoftMute(false);
                    break;
                }
                case 15: {
                    int[] others = this.csautoOthers;
                    if (others[1] != value) {
                        others[1] = value;
                        HandlerSound.update(68, index, value);
                        AudioDevice.STORE key = AudioDevice.STORE.CSAUTO_OTHERS;
                        persistArray(key, this.csautoOthers);
                        settingStore.flush(key.ordinal());
                    }
                    setSoftMute(true);
                    // Modes 2 and 1 map to encodeMode 2 and 1, and anything else to encodeMode 0.
                    if (value == 2) {
                        writeDsp(1, 128, 305, new int[]{coder.encodeMode(2)});
                        ObjApp.getMsgView().log(LogType.AUDIO, String.format("CSAuto ModeSelCinema \u6a21\u5f0f--- "));
                    } else if (value == 1) {
                        writeDsp(1, 128, 305, new int[]{coder.encodeMode(1)});
                        ObjApp.getMsgView().log(LogType.AUDIO, String.format("CSAuto ModeSelMusic \u6a21\u5f0f--- "));
                    } else {
                        writeDsp(1, 128, 305, new int[]{coder.encodeMode(0)});
                        ObjApp.getMsgView().log(LogType.AUDIO, String.format("CSAuto ModeSelMono \u6a21\u5f0f--- "));
                    }
                    setSoftMute(false);
                    break;
                }
                case 17: {
                    int[] others = this.csautoOthers;
                    if (others[3] != value) {
                        others[3] = value;
                        HandlerSound.update(68, index, value);
                        persistArray(AudioDevice.STORE.CSAUTO_OTHERS, this.csautoOthers);
                    }
                    setSoftMute(true);
                    if (value == 0) {
                        // Value 0 writes 0 to DSP1 address 72, and any other value writes 1 << 20.
                        writeDsp(1, 128, 72, new int[]{coder.encodeSwitch(0)});
                        ObjApp.getMsgView().log(LogType.AUDIO, String.format(" Phantom OFF  \u6a21\u5f0f---"));
                    } else {
                        writeDsp(1, 128, 72, new int[]{coder.encodeSwitch(1)});
                        ObjApp.getMsgView().log(LogType.AUDIO, String.format(" Phantom ON  \u6a21\u5f0f---"));
                    }
                    setSoftMute(false);
                    break;
                }
                case 18:
                    // Speaker size must be 0..7; outside that range nothing is stored or written.
                    if (value >= 0 && value <= 7) {
                        int[] others = this.csautoOthers;
                        if (others[4] != value) {
                            others[4] = value;
                            HandlerSound.update(68, index, value);
                            persistArray(AudioDevice.STORE.CSAUTO_OTHERS, this.csautoOthers);
                        }
                        // One row table serves all three speakers, and only the base address
                        // changes: 106 for index 18, 130 for 19 and 154 for 20. The second write
                        // always goes 16 addresses above the first.
                        int[] coefs = coder.speakerSizeCoefficients(value);
                        if (coefs == null) {
                            break;
                        }
                        // The 24 coefficient words go out in two writes: the first 16 at the base
                        // address (106) and the last 8 at base + 16 (122).
                        System.arraycopy(coefs, 0, lowWords, 0, 16);
                        System.arraycopy(coefs, 16, highWords, 0, 8);
                        writeDsp(1, 143, 106, lowWords);
                        writeDsp(1, 135, 122, highWords);
                        ObjApp.getMsgView().log(LogType.AUDIO,
                                String.format(" TruBassSubwooferSpeakSize-> index: %4d\uff0c value: %4d",
                                        Integer.valueOf(index), Integer.valueOf(value)));
                    }
                    break;
                case 19:
                    if (value >= 0 && value <= 7) {
                        int[] others = this.csautoOthers;
                        if (others[5] != value) {
                            others[5] = value;
                            HandlerSound.update(68, index, value);
                            persistArray(AudioDevice.STORE.CSAUTO_OTHERS, this.csautoOthers);
                        }
                        int[] coefs = coder.speakerSizeCoefficients(value);
                        if (coefs == null) {
                            break;
                        }
                        System.arraycopy(coefs, 0, lowWords, 0, 16);
                        System.arraycopy(coefs, 16, highWords, 0, 8);
                        writeDsp(1, 143, 130, lowWords);
                        writeDsp(1, 135, 146, highWords);
                        ObjApp.getMsgView().log(LogType.AUDIO,
                                String.format(" TruBassFrontSpeakSize-> index: %4d\uff0c value: %4d",
                                        Integer.valueOf(index), Integer.valueOf(value)));
                    }
                    break;
                case 20:
                    if (value >= 0 && value <= 7) {
                        int[] others = this.csautoOthers;
                        if (others[6] != value) {
                            others[6] = value;
                            HandlerSound.update(68, index, value);
                            persistArray(AudioDevice.STORE.CSAUTO_OTHERS, this.csautoOthers);
                        }
                        int[] coefs = coder.speakerSizeCoefficients(value);
                        if (coefs == null) {
                            break;
                        }
                        System.arraycopy(coefs, 0, lowWords, 0, 16);
                        System.arraycopy(coefs, 16, highWords, 0, 8);
                        writeDsp(1, 143, 154, lowWords);
                        writeDsp(1, 135, 170, highWords);
                        ObjApp.getMsgView().log(LogType.AUDIO,
                                String.format(" TruBassRearSpeakSize-> index: %4d\uff0c value: %4d",
                                        Integer.valueOf(index), Integer.valueOf(value)));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initDevice() {
        CHANNEL in1 = CHANNEL.IN1;
        // Sources 0 to 16 get these default inputs: IN1 for 0, 7-10 and 14-16, IN2 for 1, IN4 for
        // 2 and 3, IN3 for 4, 6 and 11-13, and IN5 for 5.
        setAudioChannel(0, in1.value);
        setAudioChannel(1, CHANNEL.IN2.value);
        CHANNEL in4 = CHANNEL.IN4;
        setAudioChannel(2, in4.value);
        setAudioChannel(3, in4.value);
        CHANNEL in3 = CHANNEL.IN3;
        setAudioChannel(4, in3.value);
        setAudioChannel(5, CHANNEL.IN5.value);
        setAudioChannel(6, in3.value);
        setAudioChannel(7, in1.value);
        setAudioChannel(8, in1.value);
        setAudioChannel(9, in1.value);
        setAudioChannel(10, in1.value);
        setAudioChannel(11, in3.value);
        setAudioChannel(12, in3.value);
        setAudioChannel(13, in3.value);
        setAudioChannel(14, in1.value);
        setAudioChannel(15, in1.value);
        setAudioChannel(16, in1.value);
    }

    public void writeCsAutoFilter(int filter, int freq, double q) {
        // Both CS auto filters use gain 0 and shift 1 in the five-word format. scheduleDelayedPoll
        // and setCsAuto index 14 always pass 200 Hz for the high-pass and 5000 Hz for the
        // low-pass.
        BiquadCoder coder = new BiquadCoder();
        int address;
        // Filter 0 is the high-pass at address 430 and filter 1 the low-pass at 435; any other
        // value writes nothing.
        if (filter == 0) {
            address = 430;
        } else {
            if (filter != 1) {
                return;
            }
            address = 435;
        }
        // csautoOthers[0] == 1 selects type 10, which BiquadCoder turns into a pass-through. Q
        // 0.70711 is 1/√2.
        int[] words = coder.coefficients(0, csautoOthers[0] == 1 ? 10 : filter, freq, q, 0.0, 1);
        synchronized (this) {
            writeDsp(1, 132, address, words);
        }
    }

    @Override
    public void cancelTask(int group) {
        // super.cancelTask runs first for every group. The switch then removes this class's store
        // keys for the group and writes defaults back. Group 7 and unknown groups do nothing more.
        super.cancelTask(group);
        switch (group) {
            case 1:
                this.settingStore.remove(AudioDevice.STORE.CUSTOMS_EQ_MODE1.ordinal());
                this.settingStore.remove(AudioDevice.STORE.CUSTOMS_EQ_MODE2.ordinal());
                this.settingStore.remove(AudioDevice.STORE.MODE.ordinal());
                this.settingStore.remove(AudioDevice.STORE.TYPE.ordinal());
                // Group 1 drops the stored EQ mode, type and custom tables, sets eqMode to -1,
                // re-registers the built-in presets through applyCustomModes and selects mode 1
                // again.
                eqMode = -1;
                clearCustomEqs();
                applyCustomModes();
                eqMode(1);
                break;
            case 2:
                // Group 2 centres balance and fader at 8 and calls setDspParam(65536, 16), which
                // stores 16 in speakerGains[4]. writeSpeakerGain writes nothing for slot 4, so
                // only the stored and reported value changes.
                HandlerSound.balFadeSrcCmd(8, 8);
                setDspParam(65536, 16);
                break;
            case 3: {
                this.settingStore.remove(AudioDevice.STORE.STEREO_ENABLE.ordinal());
                this.settingStore.remove(AudioDevice.STORE.SURRON.ordinal());
                this.settingStore.remove(AudioDevice.STORE.SURRLEVEL.ordinal());
                this.settingStore.remove(AudioDevice.STORE.SURRGAIN.ordinal());
                this.settingStore.remove(AudioDevice.STORE.SURRMOED.ordinal());
                // Group 3 restores the surround levels to 25, 12, 12, 0, 0 and 0, the field's
                // initial values. Each setTone call also rewrites the matching delay and persists
                // a change.
                setTone(69632, 25);
                setTone(73728, 12);
                setTone(135168, 12);
                setTone(139264, 0);
                setTone(65536, 0);
                setTone(131072, 0);
                int[] field = surroundField;
                field[0] = 25;
                field[1] = 25;
                HandlerSound.update(70, 25, 25);
                break;
            }
            case 4:
                this.settingStore.remove(AudioDevice.STORE.P2BASSON.ordinal());
                this.settingStore.remove(AudioDevice.STORE.P2BFFREQ.ordinal());
                this.settingStore.remove(AudioDevice.STORE.P2BRFREQ.ordinal());
                this.settingStore.remove(AudioDevice.STORE.P2BFGAIN.ordinal());
                this.settingStore.remove(AudioDevice.STORE.P2BRGAIN.ordinal());
                // Group 4 zeroes both steps before both gains. A zero step or a zero gain writes
                // the switch off, so both boosts end up off, and each call that changes a value
                // reports through super.
                setP2bFreq(65536, 0);
                setP2bFreq(131072, 0);
                setP2bGain(65536, 0);
                setP2bGain(131072, 0);
                break;
            case 5:
                this.settingStore.remove(AudioDevice.STORE.HPFFA.ordinal());
                this.settingStore.remove(AudioDevice.STORE.HPFFB.ordinal());
                this.settingStore.remove(AudioDevice.STORE.HPFRA.ordinal());
                this.settingStore.remove(AudioDevice.STORE.HPFRB.ordinal());
                // Group 5 puts both filter modes back to 0 and restores 20 Hz high-pass and 200
                // (20000 Hz, which is off) low-pass corners. The batch gives the four rewrites one
                // mute cycle.
                lowPassMode = 0;
                highPassMode = 0;
                setBatch(true);
                setHpfFreq(65552, 20);
                setHpfFreq(65568, 200);
                setHpfFreq(131088, 20);
                setHpfFreq(131104, 200);
                setBatch(false);
                HandlerSound.update(56, 0, lowPassMode);
                HandlerSound.update(56, 16, highPassMode);
                break;
            case 6: {
                SharedPreferencesUtils settings = this.settingStore;
                AudioDevice.STORE key = AudioDevice.STORE.STEREO_PAEAM;
                settings.remove(key.ordinal());
                // Group 6 writes the stereo defaults straight into the array rather than through
                // setStereoParam, and reports each of the five values itself.
                int[] params = stereoParams;
                params[0] = 20;
                params[1] = 20;
                params[2] = 20;
                params[3] = 10;
                params[4] = 12;
                HandlerSound.update(63, 0, 20);
                HandlerSound.update(63, 1, 20);
                HandlerSound.update(63, 2, 20);
                HandlerSound.update(63, 3, 10);
                HandlerSound.update(63, 4, 12);
                persistArray(key, stereoParams);
                // surroundOn is cleared directly, so setSurrOn and writeSurroundSwitch are not
                // involved. The bypassed writeStereo below writes the same DSP0 address 51
                // instead, and then the new state is persisted and reported as query 32.
                surroundOn = false;
                setSoftMute(true);
                int[] levels = this.eqLevels;
                int[] current = stereoParams;
                // The parameters are written in non-bypass form first, then bypassed, leaving
                // surround off as just stored.
                writeStereo(0, 0.0, levels[current[0]], levels[current[1]], levels[current[2]], current[3] / 10.0F,
                        qValues[current[4]]);
                int[] levelsAgain = this.eqLevels;
                int[] currentAgain = stereoParams;
                writeStereo(1, 0.0, levelsAgain[currentAgain[0]], levelsAgain[currentAgain[1]],
                        levelsAgain[currentAgain[2]], currentAgain[3] / 10.0F, qValues[currentAgain[4]]);
                setSoftMute(false);
                int on = surroundOn ? 1 : 0;
                persistInt(AudioDevice.STORE.SURRON, on);
                HandlerSound.update(32, on);
                break;
            }
            case 8: {
                this.settingStore.remove(AudioDevice.STORE.CSAUTO_SRS.ordinal());
                this.settingStore.remove(AudioDevice.STORE.CSAUTO_FOC.ordinal());
                this.settingStore.remove(AudioDevice.STORE.CSAUTO_TRUBASS.ordinal());
                this.settingStore.remove(AudioDevice.STORE.CSAUTO_OTHERS.ordinal());
                setBatch(true);
                // Inside the batch, the soft-mute cycles of setCsAuto indices 14, 15 and 17 are
                // skipped.
                for (int slot = 0; slot < defaultSlots.length; slot++) {
                    // setCsAuto runs for indexes 0 to 20 in order with the default for each slot.
                    // Inside the batch none of them cycles the soft mute.
                    setCsAuto(slot, defaultSlots[slot]);
                }
                setBatch(false);
                break;
            }
            case 9: {
                this.settingStore.remove(AudioDevice.STORE.DLY_MIXER_LVL.ordinal());
                this.settingStore.remove(AudioDevice.STORE.DLY_MIXER_PHASE.ordinal());
                this.settingStore.remove(AudioDevice.STORE.DLY_MIXER_TAP.ordinal());
                setSurrMode(0);
                // Positions run 0-6 for levels, 7-13 for phases and 14-20 for taps, the same
                // layout setDelayMixer and query 69 use. Only setReverbMode(0) touches the
                // hardware here.
                int position = 0;
                // Each reset value is reported at its position through HandlerSound.update. The
                // DSP taps are not rewritten here, since reverb is already off.
                for (int tap = 0; tap < delayLevels.length; tap++) {
                    delayLevels[tap] = 10;
                    HandlerSound.update(69, position, delayLevels[tap]);
                    position++;
                }
                for (int tap = 0; tap < delayPhases.length; tap++) {
                    if (tap == 0) {
                        // Tap 0 resets to inverted phase and the other taps to normal.
                        delayPhases[tap] = 1;
                    } else {
                        delayPhases[tap] = 0;
                    }
                    HandlerSound.update(69, position, delayPhases[tap]);
                    position++;
                }
                for (int tap = 0; tap < delayTaps.length; tap++) {
                    delayTaps[tap] = 0;
                    HandlerSound.update(69, position, delayTaps[tap]);
                    position++;
                }
                break;
            }
            default:
                break;
        }
    }

    public void selectInput(int input) {
        // The input word goes to DSP0 address 0 under the instance lock. The register 102 update
        // below runs after the lock is released, as a separate read and write.
        SwitchCoder coder = new SwitchCoder();
        CHANNEL in2;
        synchronized (this) {
            in2 = CHANNEL.IN2;
            // IN2, IN3 and IN5 select input 1. IN1 and IN4 select input 2 in aux mode and 0
            // otherwise. Anything else selects 0.
            if (input != in2.value && input != CHANNEL.IN3.value && input != CHANNEL.IN5.value) {
                if (input != CHANNEL.IN1.value && input != CHANNEL.IN4.value) {
                    writeDsp(0, 128, 0, new int[]{coder.encodeInput(0)});
                } else if (isFullFeatured()) {
                    writeDsp(0, 128, 0, new int[]{coder.encodeInput(2)});
                } else {
                    writeDsp(0, 128, 0, new int[]{coder.encodeInput(0)});
                }
            } else {
                writeDsp(0, 128, 0, new int[]{coder.encodeInput(1)});
            }
        }
        // Register 102 is read, modified and written back with only the low two bits changed: IN2
        // gives 1, IN3 gives 2, and IN1 or any other input gives 3.
        byte routing = (byte) ((byte) readRegister(102) & 0xfc);
        int value;
        if (input != CHANNEL.IN1.value) {
            if (input == in2.value) {
                value = routing | 1;
            } else if (input == CHANNEL.IN3.value) {
                value = routing | 2;
            } else {
                int input5 = CHANNEL.IN5.value;
                value = routing | 3;
            }
        } else {
            value = routing | 3;
        }
        // For example, a read of 0xA6 is masked to 0xA4 and written back as 0xA5 for IN2 or as
        // 0xA7 for IN1.
        writeRegister(102, (byte) value);
    }

    public void applySourceGain(int index) {
        // index is a gainScale step 0..10 that sb has already clamped. For example, the main
        // channel at step 10 gets 2.5 dB on DSP0 address 1. Source 1 off the main channel at step
        // 0 gets -5.5 dB, which writeSourceGain turns into register value 59.
        int current = DataMain.sAppId;
        // The main channel takes its gain on the DSP with a -7.5 dB offset. Source 1 and other
        // sources use the register path with offsets of -5.5 and -10 dB.
        if (getSourceState(current) != 1) {
            if (current == 1) {
                writeSourceGain(0, gainScale[index] - 5.5);
            } else {
                writeSourceGain(0, gainScale[index] - 10.0);
            }
        } else {
            writeSourceGain(1, gainScale[index] - 7.5);
        }
    }

    public void applyLoudness(int on) {
        if (on != 0) {
            writeLoudness(1);
        } else {
            writeLoudness(0);
        }
    }

    public void writeEqBand(int band, int longFormat, int freq, double q, double gain) {
        BiquadCoder coder = new BiquadCoder();
        synchronized (this) {
            // Long format sends ten words, each coefficient split into high and low halves, with
            // command 137; short format sends five words with command 132. band indexes
            // freqTableB, so it must stay below 36.
            if (longFormat == 1) {
                // Both formats use type 2 (peaking) and shift 1. The long format builds each
                // coefficient from encodeHigh and encodeLow, so it carries more fractional bits
                // than the single-word form.
                int[] words = coder.coefficients(1, 2, freq, q, gain, 1);
                writeDsp(0, 137, freqTableB[band], words);
            } else {
                int[] words = coder.coefficients(0, 2, freq, q, gain, 1);
                writeDsp(0, 132, freqTableB[band], words);
            }
        }
    }

    public void setHighPassEnabled(int address, int enabled) {
        SwitchCoder coder = new SwitchCoder();
        synchronized (this) {
            // Enabling writes SwitchCoder.encode(0), which is 16, and disabling writes encode(1),
            // which is 32. writeSwitch uses the same inverted mapping.
            if (enabled != 0) {
                writeDsp(1, 128, address, new int[]{coder.encode(0)});
            } else {
                writeDsp(1, 128, address, new int[]{coder.encode(1)});
            }
        }
    }

    @Override
    public void setEqBandValue(int band, int freq) {
        int base = eqParamNum * band;
        int[] values = this.eqTable;
        int length = values.length;
        int qIndex = base + 2;
        // The band's whole frequency/gain/Q triple must exist. The band is sent only while its
        // stored gain step is inside eqGainRange.
        if (length <= qIndex) {
            return;
        }
        // The new frequency is stored even when the band is not sent, and super.setEqBandValue
        // always runs afterwards.
        values[base] = freq;
        int gain = values[base + 1];
        if (gain < eqGainRange.length) {
            applyEqBand(band, values[base], values[qIndex], gain);
        }
        super.setEqBandValue(band, freq);
    }

    public void writeHighPass(int address, int freq, double q) {
        BiquadCoder coder = new BiquadCoder();
        // Corners at or below 20 Hz switch the high-pass off (379 pairs with 374, 324 with any
        // other address), and 20 Hz coefficients are still written. Corners are capped at 500 Hz.
        if (freq <= 20) {
            if (address == 374) {
                setHighPassEnabled(379, 0);
            } else {
                setHighPassEnabled(324, 0);
            }
            freq = 20;
        } else if (address == 374) {
            setHighPassEnabled(379, 1);
        } else {
            setHighPassEnabled(324, 1);
        }
        // The 500 Hz cap applies only to the coefficients. The enable switch was already chosen
        // above from the uncapped value.
        int clamped = freq >= 500 ? 500 : freq;
        synchronized (this) {
            // Type 0 with gain 0, shift 1 and the Q that writeFilter chose from highPassMode.
            writeDsp(1, 132, address, coder.coefficients(0, 0, clamped, q, 0.0, 1));
        }
    }

    @Override
    public void setLeftEqGain(int band, int gain) {
        int base = eqParamNum * band;
        int gainIndex = base + 1;
        int[] values = this.eqTable;
        // The band's Q slot is required too, the same bound setEqFreq and setEqQ use.
        if (values.length <= gainIndex + 1) {
            return;
        }
        // Unlike setEqBandValue and setRightEqGain, the band is sent whatever the stored step, and
        // applyEqBand only caps the step at 20.
        values[gainIndex] = gain;
        applyEqBand(band, values[base], values[base + 2], values[gainIndex]);
        super.setLeftEqGain(band, gain);
    }

    public void setDirectInput(boolean direct) {
        SwitchCoder coder = new SwitchCoder();
        synchronized (this) {
            // true writes SwitchCoder.encode(1), which is 32, to DSP0 address 7, and false writes
            // 16. appId calls this just before selectInput.
            if (direct) {
                writeDsp(0, 128, 7, new int[]{coder.encode(1)});
            } else {
                writeDsp(0, 128, 7, new int[]{coder.encode(0)});
            }
        }
    }

    public void initChip() {
        // Power-up sequence: everything powered down, then the defaults written, then the register
        // 1 bit set, then both programs loaded, then the three register 133 groups.
        // writeRegisterDefaults keeps the power bits clear so loading the defaults does not set
        // them early.
        setPowerBits(0, 0, 0, 0);
        // Each step is followed by a sleep: 10 ms between steps and 100 ms after the final power
        // bits. The sequence therefore blocks the calling thread for at least 140 ms plus the bus
        // time.
        Utils.sleep(10L);
        writeRegisterDefaults();
        Utils.sleep(10L);
        setPowerBits(1, 0, 0, 0);
        Utils.sleep(10L);
        synchronized (this) {
            // The program loads write through dspBus directly, so they work while initialized is
            // still false.
            loadDsp1Program();
            loadDsp2Program();
        }
        Utils.sleep(10L);
        setPowerBits(1, 1, 1, 1);
        Utils.sleep(100L);
    }

    @Override
    public void setRightEqGain(int band, int q) {
        int base = eqParamNum * band;
        int qIndex = base + 2;
        int[] values = this.eqTable;
        if (values.length <= qIndex) {
            return;
        }
        // The value is stored in the band's Q slot (base + 2). The band is resent only when its
        // stored gain step is inside eqGainRange.
        values[qIndex] = q;
        int gain = values[base + 1];
        if (gain < eqGainRange.length) {
            applyEqBand(band, values[base], values[qIndex], gain);
        }
        super.setRightEqGain(band, q);
    }

    public void loadDsp1Program() {
        // Both DSP loads reuse pramTable and cramTable, so after start() they hold the second
        // DSP's tables.
        pramTable = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738_pram_table1, 16);
        cramTable = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738_cram_table1, 16);
        // pramTable goes out with command 184, cramTable with 180 and coefTable2 with 178. Each
        // goes in one dspBus.write whose two address bytes are 0, in this fixed order.
        dspBus.write(i2cAddress, new int[]{184, 0, 0}, pramTable);
        dspBus.write(i2cAddress, new int[]{180, 0, 0}, cramTable);
        dspBus.write(i2cAddress, new int[]{178, 0, 0}, coefTable2);
    }

    public void loadDsp2Program() {
        // Same order as loadDsp1Program with commands 185, 181 and 179, reading the second pair of
        // raw resources.
        pramTable = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738_pram_table2, 16);
        cramTable = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.akm7738_cram_table2, 16);
        dspBus.write(i2cAddress, new int[]{185, 0, 0}, pramTable);
        dspBus.write(i2cAddress, new int[]{181, 0, 0}, cramTable);
        dspBus.write(i2cAddress, new int[]{179, 0, 0}, coefTable1);
    }

    public void writeRegisterDefaults() {
        int[] defaults = this.regInit;
        // regInit holds address/value pairs, so its length must stay even. Address 1's default
        // 0x87 is sent as 0x07 and address 133's 0x1F as 0x00. These are exactly the bits
        // setPowerBits sets later.
        for (int i = 0; i < defaults.length; i += 2) {
            int address = defaults[i];
            // Registers 1 and 133 start with their power bits cleared
            int value = address != 1 ? address != 133 ? defaults[i + 1] : defaults[i + 1] & ~0x1f
                    : defaults[i + 1] & ~0x80;
            writeRegister(defaults[i], value);
        }
    }

    @Override
    public void setLoweringNoise(boolean on) {
        // super.setLoweringNoise runs first. Turning it on only sets DataMain.autoMuteActive; the
        // mute itself comes later, from buildSoundArray after six silent reads.
        super.setLoweringNoise(on);
        if (on) {
            // SoundState.standby is only ever set to true here.
            DataMain.autoMuteActive = on;
        }
        // Leaving standby undoes an auto-mute, using the same sequence readLevels uses when signal
        // returns.
        if (!on && restorePending) {
            restorePending = false;
            synchronized (this) {
                writeRegister(110, 0);
                writeSpeakerGain(0, speakerTrims[speakerGains[0]]);
                writeSpeakerGain(1, speakerTrims[speakerGains[1]]);
                writeSpeakerGain(2, speakerTrims[speakerGains[2]]);
                writeSpeakerGain(3, speakerTrims[speakerGains[3]]);
                GainCoder coder = new GainCoder();
                writeDsp(1, 128, 386, new int[]{coder.encode(0.0)});
                writeDsp(1, 128, 325, new int[]{coder.encode(0.0)});
                writeDsp(1, 128, 440, new int[]{coder.encode(0.0)});
                writeDsp(1, 128, 417, new int[]{coder.encode(0.0)});
            }
            // HandlerSound.muteAmp(16, false) releases the amplifier outside the lock, and
            // clockCount starts counting silence again from 0.
            HandlerSound.muteAmp(16, false);
            clockCount = 0;
        }
    }

    public void writeSourceGain(int mode, double db) {
        GainCoder coder = new GainCoder();
        synchronized (this) {
            if (mode == 0) {
                // Registers 95-99 take 48 - 2·dB, which is half-dB steps with 48 at 0 dB. For
                // example, -10 dB gives 68 and +2 dB gives 44.
                int value = (int) (48.0 - db * 2.0);
                writeRegister(95, value);
                writeRegister(96, value);
                writeRegister(97, value);
                writeRegister(98, value);
                writeRegister(99, value);
            } else {
                // Mode 1 writes the gain as one GainCoder word to DSP0 address 1, capped at 12 dB.
                writeDsp(0, 128, 1, new int[]{coder.encode(db)});
            }
        }
    }

    public void writeLoudness(int on) {
        new SwitchCoder();
        synchronized (this) {
            if (on != 0) {
                // The curve is written before the switch, so loudness comes on with coefficients
                // for the current volume. Turning it off only flips switch 24 and leaves the last
                // curve in place. Both go through writeSwitch, which mutes around the change
                // unless a batch is active.
                writeLoudnessCurve();
                writeSwitch(0, 24, 1);
            } else {
                writeSwitch(0, 24, 0);
            }
        }
    }

    public void setLowPassEnabled(int address, int enabled) {
        SwitchCoder coder = new SwitchCoder();
        synchronized (this) {
            if (enabled != 0) {
                writeDsp(1, 128, address, new int[]{coder.encode(0)});
            } else {
                writeDsp(1, 128, address, new int[]{coder.encode(1)});
            }
        }
    }

    @Override
    public boolean dispatchCommand(int id, IModuleCallback reply) {
        // handled starts true and only the default case clears it, so every id not listed falls
        // through to super.dispatchCommand.
        boolean handled = true;
        switch (id) {
            case 9: {
                int[] values = this.eqTable;
                for (int band = 0; band < eqBandCount; band++) {
                    // Gains are reported with getGainOffset added and Qs with getQOffset added;
                    // frequencies are reported as stored.
                    sendToClient(reply, id, band, values[eqParamNum * band + 1] + getEqBandGain(band));
                }
                break;
            }
            case 10:
                sendToClient(reply, id, eqMode);
                break;
            case 18: {
                int[] values = this.eqTable;
                for (int band = 0; band < eqBandCount; band++) {
                    // Query 18 reports each band's stored frequency with no offset.
                    sendToClient(reply, id, band, values[eqParamNum * band]);
                }
                break;
            }
            case 20: {
                int[] values = this.eqTable;
                for (int band = 0; band < eqBandCount; band++) {
                    sendToClient(reply, id, band, values[eqParamNum * band + 2] + getRightEqGain(band));
                }
                break;
            }
            case 53:
                // Query 53 reports five of the six speakerGains slots. Slot 5 (131072) is not
                // sent.
                sendToClient(reply, id, 69632, speakerGains[0]);
                sendToClient(reply, id, 73728, speakerGains[1]);
                sendToClient(reply, id, 135168, speakerGains[2]);
                sendToClient(reply, id, 139264, speakerGains[3]);
                sendToClient(reply, id, 65536, speakerGains[4]);
                break;
            case 26:
                sendToClient(reply, id, this.subwooferGain);
                break;
            case 27:
                // Query 27 keys the low-pass corner with 0 and the high-pass corner with 256, the
                // same which values that setSubwooferFreq takes.
                sendToClient(reply, id, 0, subwooferFreq);
                sendToClient(reply, id, 256, subwooferFreqHigh);
                break;
            case 55:
                sendToClient(reply, id, speakerLinkage ? 1 : 0);
                break;
            case 56:
                sendToClient(reply, id, 0, lowPassMode);
                sendToClient(reply, id, 16, highPassMode);
                break;
            case 29:
                sendToClient(reply, id, 65536, p2bFront[1]);
                sendToClient(reply, id, 131072, p2bRear[1]);
                break;
            case 30:
                sendToClient(reply, id, 65536, p2bFront[0]);
                sendToClient(reply, id, 131072, p2bRear[0]);
                break;
            case 31:
                // Query 31 reports the corners as setHpfFreq stores them: high-pass in Hz and
                // low-pass in hundreds of Hz.
                sendToClient(reply, id, 65552, hpfCoefs[0]);
                sendToClient(reply, id, 65568, hpfCoefs[1]);
                sendToClient(reply, id, 131088, hpfCoefs[2]);
                sendToClient(reply, id, 131104, hpfCoefs[3]);
                break;
            case 32:
                sendToClient(reply, id, surroundOn ? 1 : 0);
                break;
            case 33:
                sendToClient(reply, id, mixMode);
                break;
            case 34:
                sendToClient(reply, id, 69632, surroundLevels[0]);
                sendToClient(reply, id, 73728, surroundLevels[1]);
                sendToClient(reply, id, 135168, surroundLevels[2]);
                sendToClient(reply, id, 139264, surroundLevels[3]);
                sendToClient(reply, id, 65536, surroundLevels[4]);
                sendToClient(reply, id, 131072, surroundLevels[5]);
                break;
            case 61:
                sendToClient(reply, id, subwooferQ);
                break;
            case 62:
                sendToClient(reply, id, noiseGate);
                break;
            case 63: {
                int[] params = stereoParams;
                if (params != null && params.length > 0) {
                    for (int index = 0; index < stereoParams.length; index++) {
                        sendToClient(reply, id, index, stereoParams[index]);
                    }
                }
                break;
            }
            case 68: {
                // The 21 values are in setCsAuto index order: srs from 0, focus from 2, TruBass
                // from 8 and others from 14.
                int[] all = new int[21];
                System.arraycopy(csautoSrs, 0, all, 0, csautoSrs.length);
                System.arraycopy(csautoFoc, 0, all, 2, csautoFoc.length);
                System.arraycopy(csautoTru, 0, all, 8, csautoTru.length);
                System.arraycopy(csautoOthers, 0, all, 14, csautoOthers.length);
                for (int index = 0; index < 21; index++) {
                    sendToClient(reply, id, index, all[index]);
                }
                break;
            }
            case 69: {
                int position = 0;
                for (int tap = 0; tap < delayLevels.length; tap++) {
                    sendToClient(reply, id, position, delayLevels[tap]);
                    position++;
                }
                for (int tap = 0; tap < delayPhases.length; tap++) {
                    sendToClient(reply, id, position, delayPhases[tap]);
                    position++;
                }
                for (int tap = 0; tap < delayTaps.length; tap++) {
                    sendToClient(reply, id, position, delayTaps[tap]);
                    position++;
                }
                break;
            }
            case 70: {
                // A fresh two-element array is sent, so the reply does not hand out surroundField
                // itself.
                int[] field = new int[2];
                field[0] = surroundField[0];
                field[1] = surroundField[1];
                sendToClient(reply, id, field);
                break;
            }
            default:
                handled = false;
                break;
        }
        return !handled ? super.dispatchCommand(id, reply) : handled;
    }

    public void writeLowPass(int address, int freq, double q) {
        BiquadCoder coder = new BiquadCoder();
        // At 20000 Hz or above the low-pass is switched off (373 pairs with 368, 318 with any
        // other address), and 20000 Hz coefficients are still written.
        if (freq >= 20000) {
            if (address == 368) {
                setLowPassEnabled(373, 0);
            } else {
                setLowPassEnabled(318, 0);
            }
            freq = 20000;
        } else if (address == 368) {
            setLowPassEnabled(373, 1);
        } else {
            setLowPassEnabled(318, 1);
        }
        synchronized (this) {
            // Type 1 with gain 0, shift 1 and the Q that writeFilter chose from lowPassMode.
            writeDsp(1, 132, address, coder.coefficients(0, 1, freq, q, 0.0, 1));
        }
    }

    public void writeMixLevel(int dsp, double db, int phase) {
        new SwitchCoder();
        GainCoder coder = new GainCoder();
        SignedGainCoder signedCoder = new SignedGainCoder();
        synchronized (this) {
            // DSP0 address 336 takes the level itself. DSP1 addresses 382 and 385 only switch
            // between 0 dB and silence.
            writeDsp(0, 128, 336, new int[]{coder.encode(db)});
            if (db <= -145.0) {
                writeDsp(1, 128, 382, new int[]{signedCoder.encode(-145.0, 0)});
                writeDsp(1, 128, 385, new int[]{signedCoder.encode(-145.0, 0)});
            } else {
                writeDsp(1, 128, 382, new int[]{signedCoder.encode(0.0, 0)});
                writeDsp(1, 128, 385, new int[]{signedCoder.encode(0.0, 0)});
            }
        }
    }

    @Override
    public void scheduleDelayedPoll() {
        // super.scheduleDelayedPoll runs first. Everything after it runs on the calling thread and
        // blocks it through the sleeps and the bus traffic.
        super.scheduleDelayedPoll();
        // With auto-mute on, start comes up with restorePending set and setMute(true). applyField
        // then leaves the speakers alone until readLevels sees signal.
        restorePending = loweringNoise;
        initialized = false;
        batchActive = true;
        // The I/O line is held low for 140 ms, then set high, with 20 ms allowed before the first
        // register access.
        ToolsJni.cmd_251_Normal_Io_Set(0, 0);
        Utils.sleep(140L);
        ToolsJni.cmd_251_Normal_Io_Set(0, 1);
        Utils.sleep(20L);
        // initialized is false during initChip, so every writeDsp and writeDspDelay call made
        // there is dropped. batchActive keeps setSoftMute from writing or sleeping until the end
        // of start.
        initChip();
        // From here on writeDsp and writeDspDelay reach the chip, so every stored setting is
        // replayed below in a fixed order.
        initialized = true;
        // EQ goes first: the mode's table is loaded and applied if it differs, then the stored
        // bands are written again through applyEqBands.
        onModeChanged(eqMode);
        applyEqBands(eqTable);
        loud(loudnessOn ? 1 : 0);
        field2Ic(null);
        appId(DataMain.sAppId);
        // muteAmp runs before the volume and the speaker trims are written. With restorePending
        // set it mutes, and the later field2Ic calls leave the speakers alone.
        muteAmp(restorePending);
        // force true makes applyVolume rewrite the loudness curve even when mainVolume already
        // equals DataSound.sVolDst.
        applyVolume(DataSound.sVolDst, true);
        setDspParam(65536, speakerGains[4]);
        subwoof(subwooferGain);
        setSubwooferFreq(256, subwooferFreqHigh);
        setSubwooferFreq(0, subwooferFreq);
        // With surroundEnabled false the four main delays are written at level 0, while
        // surroundLevels keeps its stored values.
        applySurroundLevel(69632, surroundEnabled ? surroundLevels[0] : 0);
        applySurroundLevel(73728, surroundEnabled ? surroundLevels[1] : 0);
        applySurroundLevel(135168, surroundEnabled ? surroundLevels[2] : 0);
        applySurroundLevel(139264, surroundEnabled ? surroundLevels[3] : 0);
        setHpfFreq(65552, hpfCoefs[0]);
        setHpfFreq(65568, hpfCoefs[1]);
        setHpfFreq(131088, hpfCoefs[2]);
        setHpfFreq(131104, hpfCoefs[3]);
        int[] front = p2bFront;
        // Each call writes the boost shelf and sets its switch from the stored step and gain.
        setSpeakerParams(65536, front[0], front[1]);
        int[] rear = p2bRear;
        setSpeakerParams(131072, rear[0], rear[1]);
        int bypass = !surroundOn ? 1 : 0;
        int[] levels = this.eqLevels;
        int[] params = stereoParams;
        writeStereo(bypass, 0.0, levels[params[0]], levels[params[1]], levels[params[2]], params[3] / 10.0F,
                qValues[params[4]]);
        writeCsAutoFilter(0, 200, 0.70711);
        writeCsAutoFilter(1, 5000, 0.70711);
        synchronized (this) {
            // 4 dB at address 330 is the same master value setSoftMute restores on unmute.
            writeDsp(0, 128, 330, new int[]{new GainCoder().encode(4.0)});
        }
        // mixMode already equals the argument, so setSurrMode only rewrites switch 64 and the
        // taps. The bass boost reset it performs on a change is skipped.
        setSurrMode(mixMode);
        // The CS auto values are replayed in this order, ending with 14 and 15. Index 14 rewrites
        // the CS auto filters after the stored csautoOthers[0].
        setCsAuto(0, csautoSrs[0]);
        setCsAuto(1, csautoSrs[1]);
        setCsAuto(2, csautoFoc[0]);
        setCsAuto(5, 1);
        setCsAuto(3, csautoFoc[1]);
        setCsAuto(6, 1);
        setCsAuto(4, csautoFoc[2]);
        setCsAuto(7, 1);
        setCsAuto(18, csautoOthers[4]);
        setCsAuto(19, csautoOthers[5]);
        setCsAuto(20, csautoOthers[6]);
        setCsAuto(8, csautoTru[0]);
        setCsAuto(9, csautoTru[1]);
        setCsAuto(10, csautoTru[2]);
        setCsAuto(11, 1);
        setCsAuto(12, 1);
        setCsAuto(13, 1);
        setCsAuto(17, csautoOthers[3]);
        setCsAuto(16, csautoOthers[2]);
        setCsAuto(14, csautoOthers[0]);
        setCsAuto(15, csautoOthers[1]);
        GainCoder coder = new GainCoder();
        synchronized (this) {
            // Init ends with -40 dB on DSP1 address 356.
            writeDsp(1, 128, 356, new int[]{coder.encode(-40.0)});
        }
        // setSoftMute wrote nothing during the batch, and address 330 already holds 4 dB from the
        // write above, so the batch ends without a mute write.
        batchActive = false;
        // The property is parsed as hex. An empty or unparsable value leaves register 93 at its
        // default.
        String btInputVolume = Utils.getPropForString("persist.syu.audio.bt_input_volume", "");
        if (!Utils.isEmptyStr(btInputVolume)) {
            try {
                writeRegister(93, Integer.parseInt(btInputVolume, 16));
            } catch (Exception e) {}
        }
    }

    public void writeSpeakerGain(int speaker, int value) {
        GainCoder coder = new GainCoder();
        // Speakers 0 and 1 use registers 106-107 and speakers 2 and 3 use 104-105. Speaker 5 goes
        // to DSP1 address 423, in dB from hpfLevels. Speaker 4 writes nothing.
        if (speaker <= 1) {
            writeRegister(speaker + 106, value);
        } else if (speaker <= 3) {
            writeRegister(speaker + 104 - 2, value);
        } else if (speaker != 4 && speaker == 5) {
            synchronized (this) {
                // For speaker 5, value indexes hpfLevels and so must be 0..10. For speakers 0-3 it
                // is the raw trim byte taken from speakerTrims.
                writeDsp(1, 128, 423, new int[]{coder.encode(hpfLevels[value])});
            }
        }
    }

    public int[] readRegisters(int command, int address, int count) {
        int[] buffer = new int[count];
        // The read sends the command, the address high byte and the address low byte, and returns
        // count bytes from dspBus.read. readRegister uses command 64 with a count of 1.
        return dspBus.read(count, i2cAddress, false, command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0));
    }

    public int[] readWords(int enabled, int command, int address, int count) {
        int byteCount = count * 3;
        int[] raw = new int[byteCount];
        int[] words = new int[count];
        int index = 0;
        if (enabled != 0) {
            // readLevel calls this with command 118, address 0 and one word, right after selecting
            // the meter.
            raw = dspBus.read(byteCount, i2cAddress, false, command, Utils.byteIndex(address, 1),
                    Utils.byteIndex(address, 0));
        }
        for (; index < count; index++) {
            int base = index * 3;
            // Each word is three bytes, big-endian: 0x12, 0x34, 0x56 gives 0x123456. With enabled
            // 0 nothing is read and every word is 0.
            words[index] = (raw[base + 0] << 16 & 0xff0000) + (raw[base + 1] << 8 & 0xff00) + (raw[base + 2] & 0xff);
        }
        return words;
    }

    @Override
    public void appId(int newSource) {
        // During a call (DataBt.sPhoneWork == 1) source 2 is played, and a DataMain.sAppIdForce of 0 or more overrides even that.
        if (DataBt.sPhoneWork == 1) {
            newSource = 2;
        }
        int forced = DataMain.sAppIdForce;
        if (forced >= 0) {
            newSource = forced;
        }
        // lastSource records the source after the call and force overrides have been applied.
        lastSource = newSource;
        // Only the low four bits of the source's stored value select the input.
        int input = intParams.get(newSource) & 0xf;
        if (input < 0) {
            input = CHANNEL.IN1.value;
        }
        int direct;
        // Direct input applies only to IN1, and not while the CAN handler owns audio or the chip
        // for source 1 is playing.
        if (input == CHANNEL.IN1.value) {
            direct = 1;
        } else {
            direct = 0;
        }
        CustomerBase handler = DataCustomer.sCustomer;
        int external;
        // isForceArmAnalog on the current customer, or an extended chip while source 1 plays,
        // marks the source external and turns direct input off.
        if (handler != null && handler.isForceArmAnalog()) {
            external = 1;
            direct = 0;
        } else {
            external = 0;
        }
        if (external == 0 && newSource == 1) {
            ModeHandler chip = DataChip.sChip;
            if (chip != null && ((Chip) chip).isExtended()) {
                external = 1;
                direct = 0;
            }
        }
        // The I2S flag is false for source 2 and true for direct sources. For other sources it is
        // true unless external. Afterwards direct gets back its earlier value, which is 0 for
        // source 2.
        if (soundLowered) {
            int saved;
            if (newSource == 2) {
                direct = 0;
                saved = direct;
            } else if (direct == 0) {
                saved = direct;
                direct = external ^ 1;
            } else {
                saved = direct;
            }
            String name = AudioManager.class.getName();
            Class[] types = new Class[1];
            Class<Boolean> booleanType = boolean.class;
            types[0] = booleanType;
            // The setVoiceSwitch2iis/setAudioSwitch2iis pair is used when AudioManager has it.
            // Otherwise setWiredDeviceConnectionState is called with the inverted flag.
            if (Reflection.getMethod(name, "setVoiceSwitch2iis", types) != null) {
                Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setVoiceSwitch2iis",
                        new Class[]{booleanType}, direct != 0);
                Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setAudioSwitch2iis",
                        new Class[]{booleanType}, direct != 0);
            } else {
                String managerName = AudioManager.class.getName();
                AudioManager manager = audioManager;
                Class[] stateTypes = new Class[4];
                stateTypes[1] = stateTypes[0] = int.class;
                stateTypes[2] = String.class;
                stateTypes[3] = String.class;
                // setWiredDeviceConnectionState receives 8 and the inverted flag as its two int
                // arguments.
                Reflection.invokeObj(managerName, manager, "setWiredDeviceConnectionState", stateTypes, 8, direct ^ 1,
                        "", "");
            }
            direct = saved;
        }
        // Direct input is written first, then selectInput writes DSP0 address 0 and register 102.
        setDirectInput(direct != 0);
        selectInput(input);
        int gainIndex = DataSound.APP_ID_MAP_SB[newSource];
        // Source gain indexes are valid only in 0..47.
        if (gainIndex >= 0 && gainIndex < 48) {
            sb(gainIndex, DataSound.SB_SRC[gainIndex]);
        }
    }

    public int readRegister(int address) {
        // One byte is read with command 64 and masked to 0..255, so a sign-extended byte never
        // reaches callers.
        return readRegisters(64, address, 1)[0] & 0xff;
    }

    @Override
    public void setDspParam(int speaker, int gain) {
        // This passes 16 - gain, and updateSpeakerGain subtracts it from 16 again. So speakerGains
        // ends up holding the gain as given here. For example, gain 12 becomes 4 here and 12 again
        // there, and speakerTrims[12] = 48 is written.
        int attenuation = 16 - gain;
        int index;
        switch (speaker) {
            case 65536:
                index = 4;
                break;
            case 69632:
                index = 0;
                break;
            case 73728:
                index = 1;
                break;
            case 131072:
                index = 5;
                break;
            case 135168:
                index = 2;
                break;
            case 139264:
                index = 3;
                break;
            default:
                index = -1;
                break;
        }
        if (updateSpeakerGain(index, attenuation)) {
            super.setDspParam(speaker, gain);
        }
    }

    public void setPowerBits(int first, int second, int third, int fourth) {
        byte reg1 = (byte) readRegister(1);
        byte reg133 = (byte) readRegister(133);
        // Register 1 bit 0x80 is the first power bit. In register 133, bit 0x10 is the second,
        // 0x0E the third and 0x01 the fourth. Both registers are read first, so their other bits
        // survive. 0xffffff80 becomes 0x80 once cast to byte.
        writeRegister(1, (byte) (first != 0 ? reg1 | 0xffffff80 : reg1 & 0x7f));
        // The three register 133 bits are applied one after another to the same byte, which is
        // then written once.
        byte withSecond = (byte) (second != 0 ? reg133 | 0x10 : reg133 & ~0x10);
        byte withThird = (byte) (third != 0 ? withSecond | 0xe : withSecond & ~0xe);
        writeRegister(133, (byte) (fourth != 0 ? withThird | 1 : withThird & ~1));
    }

    @Override
    public void setDspFlag(boolean linked) {
        if (speakerLinkage != linked) {
            return;
        }
        if (speakerLinkage = !linked) {
            field2Ic(null);
        }
        super.setDspFlag(linked);
    }

    public void setDelayMixer(int index, int value) {
        new SwitchCoder();
        DelayGainCoder coder = new DelayGainCoder();
        int[] levels = this.delayLevels;
        // index 0-6 sets levels, 7-13 phases and 14-20 delay steps. tap is the slot within its
        // group.
        int tap = index % levels.length;
        if (index < levels.length) {
            if (levels[tap] != value) {
                // Only levels are clamped (0..10); phases and delay steps are stored as given.
                int clamped = Math.max(0, Math.min(value, 10));
                // For example, setDelayMixer(3, 12) stores 10 in delayLevels[3] and writes
                // coefRangeB[10], which is -15 dB, to DSP0 addresses 54 and 60 with tap 3's phase.
                this.delayLevels[tap] = clamped;
                HandlerSound.update(69, index, clamped);
                persistArray(AudioDevice.STORE.DLY_MIXER_LVL, this.delayLevels);
            }
        } else if (index < levels.length * 2) {
            int[] phases = this.delayPhases;
            if (phases[tap] != value) {
                phases[tap] = value;
                HandlerSound.update(69, index, value);
                persistArray(AudioDevice.STORE.DLY_MIXER_PHASE, this.delayPhases);
            }
        } else if (index < levels.length * 3) {
            int[] taps = this.delayTaps;
            if (taps[tap] != value) {
                taps[tap] = value;
                HandlerSound.update(69, index, value);
                persistArray(AudioDevice.STORE.DLY_MIXER_TAP, this.delayTaps);
            }
        }
        // The hardware is rewritten even when the value was unchanged. An index of 21 or more
        // stores nothing and writes nothing.
        synchronized (this) {
            int[] currentLevels = this.delayLevels;
            if (index < currentLevels.length * 2) {
                int level;
                int secondAddress;
                int firstAddress;
                // Taps 0 and 1 resolve to the same addresses: 52/58 here and 1/8 for delays.
                // Reverb mode 1 drives this slot as tap 0 and mode 2 drives it as tap 1.
                if (tap == 0) {
                    level = coefRangeA[currentLevels[tap]];
                    secondAddress = 58;
                    firstAddress = 52;
                } else {
                    firstAddress = tap + 52 - 1;
                    secondAddress = tap + 58 - 1;
                    level = coefRangeB[currentLevels[tap]];
                }
                // Soft mute wraps only a change to tap 0's phase (index 7).
                if (index == currentLevels.length) {
                    setSoftMute(true);
                }
                int[] words = new int[1];
                double gain = level;
                // Both addresses get the same word: the tap's level encoded with its current
                // phase.
                words[0] = coder.encode(gain, this.delayPhases[tap]);
                writeDsp(0, 128, firstAddress, words);
                writeDsp(0, 128, secondAddress, new int[]{coder.encode(gain, this.delayPhases[tap])});
                if (index == this.delayLevels.length) {
                    setSoftMute(false);
                }
            } else if (index < currentLevels.length * 3) {
                int secondAddress;
                int delay;
                int firstAddress;
                if (tap == 0) {
                    delay = delayLimit[this.delayTaps[0]];
                    secondAddress = 8;
                    firstAddress = 1;
                } else {
                    firstAddress = tap + 1 - 1;
                    secondAddress = tap + 8 - 1;
                    delay = this.delayTaps[tap] + this.delayOffset[tap];
                }
                // Delays are written as 499 - d and 999 - d. For example, tap 0 at step 2 gives d
                // = 11 and writes 488 and 988.
                writeDspDelay(0, 144, firstAddress, new int[]{499 - delay});
                writeDspDelay(0, 144, secondAddress, new int[]{999 - delay});
            }
        }
    }

    @Override
    public int[] buildSoundArray() {
        // Before loaded is set no meter is read, and the caller gets null instead of levels.
        if (!loaded) {
            return null;
        }
        int[] levels = new int[9];
        int active = 0;
        // A channel above -140 dB, or isPlaying() being true, counts as signal.
        for (int channel = 0; channel < 9; channel++) {
            // All nine channels are read even after signal is found. Each readLevel sleeps 1 ms,
            // so one call takes at least 9 ms.
            levels[channel] = readLevel(channel);
            if (active == 0 && levels[channel] <= -140) {
                active = 0;
            } else {
                active = 1;
            }
        }
        // hasEffect returning true counts as signal even when every meter is silent.
        int playing = active == 0 && !hasEffect() ? 0 : 1;
        // With loweringNoise off the levels are returned and clockCount is left untouched.
        if (loweringNoise) {
            if (playing == 0) {
                int count = this.clockCount;
                // The count stops at 7, so the mute at exactly 6 fires once per silent stretch.
                // Any signal resets the count and undoes the mute.
                if (count < 7) {
                    this.clockCount = count + 1;
                }
                if (this.clockCount == 6) {
                    restorePending = true;
                    synchronized (this) {
                        GainCoder coder = new GainCoder();
                        // Auto-mute sets four DSP1 outputs to -145 dB, the speakers to the 0xff
                        // trim and register 110 to 96. The branch below and setStandby undo these
                        // steps in reverse order.
                        writeDsp(1, 128, 386, new int[]{coder.encode(-145.0)});
                        writeDsp(1, 128, 325, new int[]{coder.encode(-145.0)});
                        writeDsp(1, 128, 440, new int[]{coder.encode(-145.0)});
                        writeDsp(1, 128, 417, new int[]{coder.encode(-145.0)});
                        writeSpeakerGain(0, speakerTrims[speakerTrims.length - 1]);
                        writeSpeakerGain(1, speakerTrims[speakerTrims.length - 1]);
                        writeSpeakerGain(2, speakerTrims[speakerTrims.length - 1]);
                        writeSpeakerGain(3, speakerTrims[speakerTrims.length - 1]);
                        writeRegister(110, 96);
                    }
                    HandlerSound.muteAmp(16, true);
                }
            } else {
                if (restorePending) {
                    restorePending = false;
                    synchronized (this) {
                        writeRegister(110, 0);
                        writeSpeakerGain(0, this.speakerTrims[speakerGains[0]]);
                        writeSpeakerGain(1, this.speakerTrims[speakerGains[1]]);
                        writeSpeakerGain(2, this.speakerTrims[speakerGains[2]]);
                        writeSpeakerGain(3, this.speakerTrims[speakerGains[3]]);
                        GainCoder coder = new GainCoder();
                        writeDsp(1, 128, 386, new int[]{coder.encode(0.0)});
                        writeDsp(1, 128, 325, new int[]{coder.encode(0.0)});
                        writeDsp(1, 128, 440, new int[]{coder.encode(0.0)});
                        writeDsp(1, 128, 417, new int[]{coder.encode(0.0)});
                    }
                    HandlerSound.muteAmp(16, false);
                }
                this.clockCount = 0;
            }
        }
        return levels;
    }

    public void writeDelayTap(int tap, int phase, int level, int delay, int flags) {
        new SwitchCoder();
        DelayGainCoder coder = new DelayGainCoder();
        // Taps 7 and above are ignored. For example, tap 3 with delay 12 writes its gain to DSP0
        // addresses 54 and 60 and writes 487 and 987 to delay addresses 3 and 10.
        if (tap >= delayLevels.length) {
            return;
        }
        synchronized (this) {
            // This uses the same address mapping as setDelayMixer, so tap 0 and tap 1 share the
            // first slot.
            int firstAddress = tap + 52;
            int secondAddress = tap + 58;
            if (tap != 0) {
                firstAddress--;
                secondAddress--;
            }
            int[] words = new int[1];
            double gain = level;
            // level is in dB and phase is the invert flag, and both gain addresses get the same
            // word.
            words[0] = coder.encode(gain, phase);
            writeDsp(0, 128, firstAddress, words);
            writeDsp(0, 128, secondAddress, new int[]{coder.encode(gain, phase)});
            int firstDelayAddress = tap + 1;
            int secondDelayAddress = tap + 8;
            if (tap != 0) {
                firstDelayAddress--;
                secondDelayAddress--;
            }
            writeDspDelay(0, 144, firstDelayAddress, new int[]{499 - delay});
            writeDspDelay(0, 144, secondDelayAddress, new int[]{999 - delay});
        }
    }

    public int readLevel(int channel) {
        // For example, a full-scale word near 0x7FFFFF shifted right by four is about 2^19, which
        // toDb reports as -24 dB.
        LevelDecoder decoder = new LevelDecoder();
        synchronized (this) {
            // + binds tighter than <<, so channel 0 writes 387 << 8 = 0x18300 to select the meter.
            // One word is read back after 1 ms.
            writeDsp(0, 128, 396, new int[]{channel + 387 << 8 & 0xffff00});
        }
        Utils.sleep(1L);
        // The low four bits are dropped before the dB conversion, and a raw 0 reads as -145.
        return decoder.toDb(readWords(1, 118, 0, 1)[0] >> 4 & 0xfffffff);
    }

    @Override
    public void setSubwooferFreq(int which, int freq) {
        int changed;
        int filter;
        // An unchanged frequency leaves filter at -1, which writeSubwooferFilter ignores, so
        // nothing is written.
        if (which == 0 && subwooferFreq != freq) {
            subwooferFreq = freq;
            changed = 1;
            filter = 1;
        } else if (which == 256 && subwooferFreqHigh != freq) {
            subwooferFreqHigh = freq;
            filter = 0;
            changed = 1;
        } else {
            filter = -1;
            changed = 0;
        }
        // q is subwooferQ divided by ten, and level is subwooferGain.
        writeSubwooferFilter(filter, freq, subwooferQ / 10.0F, subwooferGain);
        if (changed != 0) {
            AudioDevice.STORE key = null;
            // Persisting and the report through HandlerSound.update happen only on a change. which
            // selects the store key: SBWLFREQ for 0 and SBWHFREQ for 256.
            if (which == 0) {
                key = AudioDevice.STORE.SBWLFREQ;
            } else if (which == 256) {
                key = AudioDevice.STORE.SBWHFREQ;
            }
            if (key != null) {
                persistInt(key, freq);
                HandlerSound.update(27, which, freq);
            }
        }
    }

    public void writeStereo(int bypass, double reserved, double direct, double side, double center, double mix,
            int freq) {
        SwitchCoder switchCoder = new SwitchCoder();
        StereoCoder coder = new StereoCoder();
        synchronized (this) {
            // Bypass writes only the switch; the other parameters stay as they were last written.
            if (bypass != 0) {
                // encode(1), which is 32, bypasses the block. encode(0), which is 16, enables it,
                // the same word writeSurroundSwitch writes when surround is on.
                writeDsp(0, 128, 51, new int[]{switchCoder.encode(1)});
            } else {
                writeDsp(0, 128, 51, new int[]{switchCoder.encode(0)});
                // Input is fixed at -6 dB. encodeMix and encodeMixInverse split the ratio between
                // two paths, for example 1.0 and 0.0.
                writeDsp(0, 128, 25, new int[]{coder.encodeInput(-6.0)});
                writeDsp(0, 128, 26, new int[]{coder.encodeDirect(direct)});
                writeDsp(0, 128, 37, new int[]{coder.encodeSide(side)});
                writeDsp(0, 128, 50, new int[]{coder.encodeCenter(center)});
                // For example, mix 1.0 encodes as 0x400000 for address 49 and 0 for address 48,
                // and mix 0.5 sends 0x200000 to both.
                writeDsp(0, 128, 49, new int[]{coder.encodeMix(mix)});
                writeDsp(0, 128, 48, new int[]{coder.encodeMixInverse(mix)});
                // The same low-pass goes to addresses 27 and 32, and the same high-pass to 38 and
                // 43, both at Q 1/√2.
                int[] lowPass = coder.coefficients(1, freq, 0.70711, 1);
                writeDsp(0, 132, 27, lowPass);
                writeDsp(0, 132, 32, lowPass);
                int[] highPass = coder.coefficients(0, freq, 0.70711, 1);
                writeDsp(0, 132, 38, highPass);
                writeDsp(0, 132, 43, highPass);
            }
        }
    }

    @Override
    public void setStereoEnable(boolean enabled) {
        super.setStereoEnable(enabled);
    }

    public void writeSubwooferFilter(int filter, int freq, double q, double level) {
        BiquadCoder coder = new BiquadCoder();
        int address;
        if (filter == 0) {
            // Filter 0 is the high-pass at 407 and filter 1 the low-pass at 412.
            address = 407;
        } else {
            if (filter != 1) {
                return;
            }
            address = 412;
        }
        // Corners below 20 Hz are raised to 20. When csautoOthers[0] == 1, both subwoofer filters
        // become pass-through.
        int clamped = freq <= 20 ? 20 : freq;
        int type = csautoOthers[0] == 1 ? 10 : filter;
        synchronized (this) {
            writeDsp(1, 132, address, coder.coefficients(0, type, clamped, 0.70711, 0.0, 1));
        }
    }

    @Override
    public void setHpfFreq(int which, int freq) {
        int changed = 1;
        int address;
        switch (which) {
            // 65536 and 131072 fan out to their two filters. The per-filter ids always rewrite the
            // hardware and report to super only on a change.
            case 65536:
                setHpfFreq(65552, freq);
                setHpfFreq(65568, freq);
                address = -1;
                changed = 0;
                break;
            case 65552: {
                int[] freqs = hpfCoefs;
                if (freqs[0] == freq) {
                    changed = 0;
                }
                address = 374;
                freqs[0] = freq;
                break;
            }
            case 65568: {
                int[] freqs = hpfCoefs;
                changed = freqs[1] != freq ? 1 : 0;
                address = 368;
                freqs[1] = freq;
                break;
            }
            case 131072:
                setHpfFreq(131088, freq);
                setHpfFreq(131104, freq);
                address = -1;
                changed = 0;
                break;
            case 131088: {
                int[] freqs = hpfCoefs;
                if (freqs[2] == freq) {
                    changed = 0;
                }
                address = 319;
                freqs[2] = freq;
                break;
            }
            case 131104: {
                int[] freqs = hpfCoefs;
                if (freqs[3] == freq) {
                    changed = 0;
                }
                address = 313;
                freqs[3] = freq;
                break;
            }
            default:
                address = -1;
                changed = 0;
                break;
        }
        // For example, setHpfFreq(65568, 200) writes through address 368, where writeFilter scales
        // 200 to 20000 Hz and writeLowPass switches that low-pass off.
        if (address > 0) {
            writeFilter(address, freq);
            if (changed != 0) {
                super.setHpfFreq(which, freq);
            }
        }
    }

    public void writeSurroundSwitch(int on) {
        new SwitchCoder();
        synchronized (this) {
            if (on != 0) {
                // Address 51 on DSP0 is the switch that writeStereo also drives. On writes 16, the
                // non-bypass word, and off writes 32, the bypass word.
                writeSwitch(0, 51, 1);
            } else {
                writeSwitch(0, 51, 0);
            }
        }
    }

    public void writeSurroundDelay(int channel, int percent) {
        // percent 0..100 becomes 0..384, subtracted from a per-channel base of 576·k - 1 (k =
        // 1..6). For example, 50% on channel 0 writes 1727 - 192 = 1535.
        int delay = percent * 384 / 100;
        new DelayCoder();
        synchronized (this) {
            // Channels 0 to 5 map to DSP1 delay addresses 5, 7, 1, 3, 11 and 9, and each base is
            // 576 above the one at the address two lower. For example, channel 4 at 25 percent
            // writes 3455 - 96 = 3359. Other channels write nothing.
            switch (channel) {
                case 0:
                    writeDspDelay(1, 144, 5, new int[]{1727 - delay});
                    break;
                case 1:
                    writeDspDelay(1, 144, 7, new int[]{2303 - delay});
                    break;
                case 2:
                    writeDspDelay(1, 144, 1, new int[]{575 - delay});
                    break;
                case 3:
                    writeDspDelay(1, 144, 3, new int[]{1151 - delay});
                    break;
                case 4:
                    writeDspDelay(1, 144, 11, new int[]{3455 - delay});
                    break;
                case 5:
                    writeDspDelay(1, 144, 9, new int[]{2879 - delay});
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void field2Ic(int[] values) {
        // values is only logged. The speaker levels always come from DataSound's balance and
        // fader.
        if (values != null) {
            Log.e("ak7738", "  field2Ic: " + Print.hex(values, 0, values.length));
        }
        if (values != null) {
            Log.e("ak7738", " field2Ic1------ loaded: " + loaded + "  speakerLinkage: " + speakerLinkage);
        }
        // This is skipped while auto-mute holds the outputs. Each speaker takes the larger of its
        // balance and fader terms. For example, balance 0 and fader 8 give 8 for 69632 and 135168,
        // and 16 (trim 0xff) for 73728 and 139264.
        if (loaded && !restorePending) {
            int balance = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
            int fader = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
            // During a call with DataMain.useModeSoundField set, the customer's balfadeOfCalling
            // pair replaces them without the 0..16 clamp.
            if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
                int[] canValues = DataCustomer.sCustomer.balfadeOfCalling();
                balance = canValues[0];
                fader = canValues[1];
            }
            int frontLeft = Math.max(balance, fader);
            int inverseBalance = 16 - balance;
            int frontRight = Math.max(inverseBalance, fader);
            int inverseFader = 16 - fader;
            int rearLeft = Math.max(balance, inverseFader);
            int rearRight = Math.max(inverseBalance, inverseFader);
            // setDspParam stores each value in speakerGains and writes the trim from speakerTrims,
            // so a term of 16 gives 0xff. The two subwoofer slots are left as they are.
            setDspParam(69632, frontLeft);
            setDspParam(73728, frontRight);
            setDspParam(135168, rearLeft);
            setDspParam(139264, rearRight);
            super.field2Ic(null);
        }
    }

    public void writeSwitch(int dsp, int address, int on) {
        SwitchCoder coder = new SwitchCoder();
        // The switch write is wrapped in a soft mute, which is skipped inside a batch.
        setSoftMute(true);
        synchronized (this) {
            if (on != 0) {
                writeDsp(dsp, 128, address, new int[]{coder.encode(0)});
            } else {
                writeDsp(dsp, 128, address, new int[]{coder.encode(1)});
            }
        }
        setSoftMute(false);
    }

    @Override
    public int getSourceState(int source) {
        int input = intParams.get(source);
        // A negative stored input counts as IN1. The result is 1 only for IN1, which
        // applySourceGain treats as the main channel and sends to the DSP gain.
        return (input < 0 ? CHANNEL.IN1.value : input) == CHANNEL.IN1.value ? 1 : 0;
    }

    @Override
    public void setTone(int speaker, int level) {
        int changed = 0;
        // Levels outside 0..100 become 0.
        if (level > 100 || level < 0) {
            level = 0;
        }
        int[] levels = surroundLevels;
        switch (speaker) {
            case 65536:
                if (level != levels[4]) {
                    changed = 1;
                }
                levels[4] = level;
                break;
            case 69632:
                changed = level == levels[0] ? 0 : 1;
                levels[0] = level;
                break;
            case 73728:
                if (level != levels[1]) {
                    changed = 1;
                }
                levels[1] = level;
                break;
            case 131072:
                if (level != levels[5]) {
                    changed = 1;
                }
                levels[5] = level;
                break;
            case 135168:
                if (level != levels[2]) {
                    changed = 1;
                }
                levels[2] = level;
                break;
            case 139264:
                if (level != levels[3]) {
                    changed = 1;
                }
                levels[3] = level;
                break;
            case 1073741824:
                // 1073741824 sets all six slots. The applySurroundLevel call that follows for this
                // id writes nothing.
                if (level != levels[0] || level != levels[1] || level != levels[2] || level != levels[3]
                        || level != levels[4] || level != levels[5]) {
                    changed = 1;
                }
                setTone(69632, level);
                setTone(73728, level);
                setTone(135168, level);
                setTone(139264, level);
                setTone(65536, level);
                setTone(131072, level);
                break;
            default:
                break;
        }
        // applySurroundLevel runs on every call, so the delay is rewritten even for an unchanged
        // level. Persistence and super.setTone follow only a change.
        applySurroundLevel(speaker, level);
        if (changed == 0) {
            return;
        }
        persistArray(AudioDevice.STORE.SURRLEVEL, surroundLevels);
        super.setTone(speaker, level);
    }

    public void writeVolume(double db) {
        GainCoder coder = new GainCoder();
        synchronized (this) {
            // Main volume sits at DSP0 address 8. GainCoder caps it at 12 dB and encodes -145 dB
            // or lower as exact zero.
            writeDsp(0, 128, 8, new int[]{coder.encode(db)});
        }
    }

    @Override
    public void loud(int on) {
        // loudnessOn is set before super.loud and applyLoudness so that both see the new state.
        // Only 1 counts as on.
        loudnessOn = on == 1;
        super.loud(on);
        applyLoudness(loudnessOn ? 1 : 0);
    }

    @Override
    public void setSurrMode(int mode) {
        new SwitchCoder();
        // Modes above 2 become 0. The hardware is rewritten on every call, but mixMode, super and
        // the bass boost reset follow only a change.
        if (mode > 2) {
            mode = 0;
        }
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    // For example, mode 2 with every tap at level 10, phase 0 and step 0 writes
                    // -15 dB to taps 1-6 with delays 0, 5, 10, 15, 25 and 35.
                    writeSwitch(0, 64, 1);
                    ObjApp.getMsgView().log(LogType.AUDIO, String.format("\u8fdb\u5165\u6df7\u54cd  2--- "));
                    // Mode 2 drives taps 1-6 from the stored levels, phases and delays, using
                    // coefRangeB.
                    writeDelayTap(1, delayPhases[1], coefRangeB[delayLevels[1]], delayOffset[1] + delayTaps[1], 0);
                    writeDelayTap(2, delayPhases[2], coefRangeB[delayLevels[2]], delayOffset[2] + delayTaps[2], 0);
                    writeDelayTap(3, delayPhases[3], coefRangeB[delayLevels[3]], delayTaps[3] + delayOffset[3], 0);
                    writeDelayTap(4, delayPhases[4], coefRangeB[delayLevels[4]], delayOffset[4] + delayTaps[4], 0);
                    writeDelayTap(5, delayPhases[5], coefRangeB[delayLevels[5]], delayTaps[5] + delayOffset[5], 0);
                    writeDelayTap(6, delayPhases[6], coefRangeB[delayLevels[6]], delayTaps[6] + delayOffset[6], 0);
                }
            } else {
                writeSwitch(0, 64, 1);
                ObjApp.getMsgView().log(LogType.AUDIO, String.format("\u8fdb\u5165\u6df7\u54cd  1--- "));
                // Mode 1 drives tap 0 with coefRangeA, sets tap 2 to -9 dB and mutes taps 3-6. Tap
                // 1 is not written because it shares tap 0's slot.
                writeDelayTap(0, delayPhases[0], coefRangeA[delayLevels[0]], delayLimit[delayTaps[0]], 0);
                writeDelayTap(2, 0, coefRangeA[4], 0, 0);
                writeDelayTap(3, 0, coefRangeA[0], 0, 0);
                writeDelayTap(4, 0, coefRangeA[0], 0, 0);
                writeDelayTap(5, 0, coefRangeA[0], 0, 0);
                writeDelayTap(6, 0, coefRangeA[0], 0, 0);
            }
        } else {
            writeSwitch(0, 64, 0);
            ObjApp.getMsgView().log(LogType.AUDIO, String.format(" \u5173\u95ed\u6df7\u54cd------"));
        }
        if (mixMode == mode) {
            return;
        }
        mixMode = mode;
        super.setSurrMode(mode);
        int current = mixMode;
        // Entering either reverb mode clears any bass boost.
        if (current == 1 || current == 2) {
            resetBassBoost();
        }
    }

    public int writeRegisterBlock(int command, int address, int[] values) {
        // The header is the command byte followed by the address as high and low bytes.
        // writeRegister uses it with command 192 and one value.
        return dspBus.write(i2cAddress, new int[]{command, Utils.byteIndex(address, 1), Utils.byteIndex(address, 0)},
                values);
    }

    @Override
    public void sb(int index, int value) {
        if (index >= 0 && index < 48) {
            int current = DataMain.sAppId;
            // Gain applies only when index is the gain slot of the current source. The value is
            // clamped to 0..10, the range of gainScale.
            if (current >= 0 && current < 20 && DataSound.APP_ID_MAP_SB[current] == index) {
                applySourceGain(ToolkitMath.clamp(value, 0, 10));
            }
        }
    }

    @Override
    public void setSurrOn(boolean on) {
        if (surroundOn == on) {
            return;
        }
        surroundOn = on;
        // writeSurroundSwitch flips DSP0 address 51 inside writeSwitch's soft mute, and
        // super.setSurrOn then reports the change.
        writeSurroundSwitch(on ? 1 : 0);
        super.setSurrOn(on);
    }

    // Sends 24-bit words to the DSP, then triggers the write on the chosen DSP
    public synchronized int writeDsp(int dsp, int command, int address, int[] values) {
        // Writes are dropped, returning 0, until start() has run initChip. Each word goes out as
        // three big-endian bytes, so only its low 24 bits count: 0x123456 is sent as 0x12, 0x34,
        // 0x56. Negative values must already be in 24-bit two's complement, as FixedPoint produces
        // them. Command 164 follows for DSP0 and 165 for any other dsp.
        if (!initialized) {
            return 0;
        }
        // Every caller here pairs the command with the number of words: 128 with one, 132 with
        // five, 135 with eight, 137 with ten and 143 with sixteen.
        int[] bytes = new int[values.length * 3];
        for (int index = 0; index < values.length; index++) {
            int base = index * 3;
            bytes[base + 0] = values[index] >> 16 & 0xff;
            bytes[base + 1] = values[index] >> 8 & 0xff;
            bytes[base + 2] = values[index] & 0xff;
        }
        // The header carries the command and the address as two bytes. Address 330, for example,
        // goes out as 0x01, 0x4A.
        dspBus.write(i2cAddress, new int[]{command, address >> 8 & 0xff, address & 0xff}, bytes);
        // The return value of this second write, not of the data write, is what writeDsp returns.
        return dsp == 0 ? dspBus.write(i2cAddress, new int[]{164}, 0, 0)
                : dspBus.write(i2cAddress, new int[]{165}, 0, 0);
    }

    @Override
    public void loadSettings() {
        // super.loadSettings runs first. Each field then takes its stored value, or the second
        // argument when the store has none.
        super.loadSettings();
        // Only a stored 1 turns surround on; any other stored value leaves it off.
        surroundOn = getPersistInt(AudioDevice.STORE.SURRON, 0) == 1;
        surroundLevels = getPersistArray(AudioDevice.STORE.SURRLEVEL, surroundLevels);
        iirOrder = getPersistInt(AudioDevice.STORE.IIRA, 8);
        mixMode = getPersistInt(AudioDevice.STORE.SURRMOED, mixMode);
        subwooferFreq = getPersistInt(AudioDevice.STORE.SBWLFREQ, subwooferFreq);
        subwooferFreqHigh = getPersistInt(AudioDevice.STORE.SBWHFREQ, subwooferFreqHigh);
        subwooferQ = getPersistInt(AudioDevice.STORE.SUBWOOF_QVAL, 50);
        stereoParams = getPersistArray(AudioDevice.STORE.STEREO_PAEAM, stereoParams);
        speakerGains = getPersistArray(AudioDevice.STORE.SPEAKER_GAINS, speakerGains);
        noiseGate = getPersistArray(AudioDevice.STORE.NOISE_GATE, noiseGate);
        // The bass boost defaults to off (step 0, gain 0) and the filter corners to a 20 Hz
        // high-pass and a 200 low-pass, the same values cancelTask groups 4 and 5 restore.
        p2bFront[0] = getPersistInt(AudioDevice.STORE.P2BFFREQ, 0);
        p2bFront[1] = getPersistInt(AudioDevice.STORE.P2BFGAIN, 0);
        p2bRear[0] = getPersistInt(AudioDevice.STORE.P2BRFREQ, 0);
        p2bRear[1] = getPersistInt(AudioDevice.STORE.P2BRGAIN, 0);
        hpfCoefs[0] = getPersistInt(AudioDevice.STORE.HPFFA, 20);
        hpfCoefs[1] = getPersistInt(AudioDevice.STORE.HPFFB, 200);
        hpfCoefs[2] = getPersistInt(AudioDevice.STORE.HPFRA, 20);
        hpfCoefs[3] = getPersistInt(AudioDevice.STORE.HPFRB, 200);
        surroundField = getPersistArray(AudioDevice.STORE.SURR_FIELD, surroundField);
        csautoSrs = getPersistArray(AudioDevice.STORE.CSAUTO_SRS, csautoSrs);
        csautoFoc = getPersistArray(AudioDevice.STORE.CSAUTO_FOC, csautoFoc);
        csautoTru = getPersistArray(AudioDevice.STORE.CSAUTO_TRUBASS, csautoTru);
        csautoOthers = getPersistArray(AudioDevice.STORE.CSAUTO_OTHERS, csautoOthers);
        delayLevels = getPersistArray(AudioDevice.STORE.DLY_MIXER_LVL, delayLevels);
        delayPhases = getPersistArray(AudioDevice.STORE.DLY_MIXER_PHASE, delayPhases);
        delayTaps = getPersistArray(AudioDevice.STORE.DLY_MIXER_TAP, delayTaps);
        lowPassMode = getPersistInt(AudioDevice.STORE.LOW_PASS_FILTERING, lowPassMode);
        highPassMode = getPersistInt(AudioDevice.STORE.HIGH_PASS_FILTERING, highPassMode);
    }

    public synchronized int writeDspDelay(int dsp, int command, int address, int[] values) {
        // This uses the same packing as writeDsp, followed by command 162 for DSP0 or 163
        // otherwise.
        if (!initialized) {
            return 0;
        }
        int[] bytes = new int[values.length * 3];
        for (int index = 0; index < values.length; index++) {
            int base = index * 3;
            bytes[base + 0] = values[index] >> 16 & 0xff;
            bytes[base + 1] = values[index] >> 8 & 0xff;
            bytes[base + 2] = values[index] & 0xff;
        }
        // Header and packing match writeDsp. Callers here always use command 144 with one word.
        dspBus.write(i2cAddress, new int[]{command, address >> 8 & 0xff, address & 0xff}, bytes);
        return dsp == 0 ? dspBus.write(i2cAddress, new int[]{162}, 0, 0)
                : dspBus.write(i2cAddress, new int[]{163}, 0, 0);
    }

    public int writeRegister(int address, int value) {
        // There is no initialized check, so register writes reach the chip as soon as dspBus is
        // set. That is why setPowerBits and writeRegisterDefaults work inside initChip while
        // writeDsp calls are dropped.
        return writeRegisterBlock(192, address, new int[]{value});
    }

    public boolean isEqChanged(int[] current, int mode) {
        boolean changed = true;
        // Mode 0 always counts as changed; other modes count only when their stored table differs.
        if (mode == 0) {
            return true;
        }
        // loadEqValues returns a zero-filled table when no custom table is stored. An unstored
        // mode therefore counts as changed unless eqTable is all zeros too.
        int[] stored = loadEqValues(mode);
        return stored != null && Arrays.equals(current, stored) ? false : changed;
    }

    @Override
    public void subwoof(int level) {
        // level indexes hpfLevels, so it must stay within 0..10. It goes to DSP1 address 423
        // before super.subwoof runs.
        writeSpeakerGain(5, level);
        super.subwoof(level);
    }

    @Override
    public int getFirstTableValue() {
        int[] table = this.dbTableA;
        return table[table.length - 1];
    }

    public void applyEqBand(int band, int... values) {
        if (band >= 0 && band < eqBandCount && values.length == eqParamNum) {
            // values arrive as frequency, Q×10, gain step, not in the frequency, gain, Q order of
            // eqValues. The step is clamped from above only. Bands 0-16 use the long coefficient
            // format.
            int gainIndex = Math.min(eqGainRange.length - 1, values[2]);
            if (band < 17) {
                // For example, band 5 with (54, 50, 13) is sent in the long format as a 54 Hz peak
                // with Q 5.0 and +3 dB.
                writeEqBand(band, 1, values[0], values[1] / 10.0F, eqGainRange[gainIndex]);
            } else {
                writeEqBand(band, 0, values[0], values[1] / 10.0F, eqGainRange[gainIndex]);
            }
        }
    }

    public void applyEqBands(int[] values) {
        int bands = values.length / this.eqParamNum;
        for (int band = 0; band < bands; band++) {
            int[] entry = new int[3];
            int stride = this.eqParamNum;
            // Each eqValues triple (frequency, gain, Q) is reordered into applyEqBand's
            // (frequency, Q, gain).
            entry[0] = values[band * stride];
            entry[1] = values[band * stride + 2];
            entry[2] = values[stride * band + 1];
            applyEqBand(band, entry);
        }
    }

    @Override
    public void setMixVolume(int level) {
        // The index is clamped to 0..36, and the table's tenths of a dB are divided by ten.
        writeMixLevel(1, getVolumeFromTable(mixVolume = Math.max(0, Math.min(level, dbTableB.length - 1)), dbTableB) / 10, 0);
    }

    public boolean updateSpeakerGain(int speaker, int gain) {
        boolean changed = false;
        // A negative or out-of-range speaker index does nothing and returns false, which keeps
        // setDspParam from calling super.
        if (speaker >= 0) {
            int[] gains = speakerGains;
            if (speaker < gains.length) {
                int current = gains[speaker];
                int attenuation = 16 - gain;
                // The store is written and committed only on a change, but the trim register is
                // written every time.
                if (current != attenuation) {
                    gains[speaker] = attenuation;
                    SharedPreferencesUtils settings = this.settingStore;
                    AudioDevice.STORE key = AudioDevice.STORE.SPEAKER_GAINS;
                    // Unlike persistArray, the array is put and flushed at once under
                    // SPEAKER_GAINS.
                    settings.putIntArray(key.ordinal(), speakerGains);
                    this.settingStore.flush(key.ordinal());
                    changed = true;
                }
                writeSpeakerGain(speaker, speakerTrims[speakerGains[speaker]]);
            }
        }
        return changed;
    }

    public int[] loadEqValues(int mode) {
        int[] values = new int[eqBandCount * this.eqParamNum];
        int[] stored = getCustomEq(mode);
        // getCustomEq gives the table registered for the mode, such as the presets put in the
        // constructor. A stored table of exactly half the size ends up repeated twice.
        if (stored != null) {
            int length = stored.length;
            int bands = eqBandCount;
            int stride = this.eqParamNum;
            // A stored table of the exact size is copied. A shorter one is copied and then
            // repeated from its start. A longer one is ignored, and the result stays all zeros.
            if (length == bands * stride) {
                System.arraycopy(stored, 0, values, 0, length);
            } else if (length < bands * stride) {
                System.arraycopy(stored, 0, values, 0, length);
                System.arraycopy(stored, 0, values, length, eqBandCount * this.eqParamNum - length);
            }
        }
        return values;
    }

    @Override
    public int getDeviceVolume() {
        return super.getDeviceVolume();
    }

    public void writeFilter(int address, int value) {
        int scale;
        // Low-pass addresses 368 and 313 take values in hundreds of Hz (200 becomes 20000). 374
        // and 319 go to writeHighPass, and every other address goes to writeLowPass.
        if (address != 368 && address != 313) {
            scale = 1;
        } else {
            scale = 100;
        }
        int highMode = this.highPassMode;
        double lowQ = 0.5;
        // For example, highPassMode 2 gives Q 0.58 for addresses 374 and 319, and lowPassMode 3
        // keeps the initial 0.5 for the low-pass addresses.
        double highQ = highMode == 2 ? 0.58 : highMode == 3 ? 0.5 : 0.7079;
        int lowMode = this.lowPassMode;
        if (lowMode == 2) {
            lowQ = 0.58;
        } else if (lowMode != 3) {
            lowQ = 0.7079;
        }
        if (address != 374 && address != 319) {
            writeLowPass(address, value * scale, lowQ);
        } else {
            writeHighPass(address, value * scale, highQ);
        }
    }

    @Override
    public void muteAmp(boolean mute) {
        super.muteAmp(mute);
        // super.muteAmp always runs, but the chip is touched only once loaded is set.
        if (!loaded) {
            return;
        }
        int unmuted = 0;
        // Mute sends the speakers to the 0xff trim and the subwoofer to hpfLevels[0] (-145 dB).
        // Unmute restores nothing while auto-mute holds. Register 65 gets 0 when muted and 22
        // otherwise.
        if (mute) {
            writeSpeakerGain(0, speakerTrims[speakerTrims.length - 1]);
            writeSpeakerGain(1, speakerTrims[speakerTrims.length - 1]);
            writeSpeakerGain(2, speakerTrims[speakerTrims.length - 1]);
            writeSpeakerGain(3, speakerTrims[speakerTrims.length - 1]);
            writeSpeakerGain(5, 0);
        } else if (!restorePending) {
            field2Ic(null);
            subwoof(DataSound.sSubWoof);
        }
        writeRegister(65, !mute ? 22 : unmuted);
    }

    public final void writeLoudnessCurve() {
        synchronized (this) {
            BiquadCoder coder = new BiquadCoder();
            // Bass uses a low shelf at 320 Hz with shift 1, and treble a high shelf at 2000 Hz
            // with shift 2. Both use Q 1/√2, and their gains are indexed by volume.
            writeDsp(0, 132, 14, coder.coefficients(0, 4, 320, 0.70711, bassLoudnessGains[mainVolume], 1));
            // For example, mainVolume 10 gives an 8.0 dB bass shelf and a 5.9 dB treble shelf, and
            // volumes from 26 up write flat shelves.
            writeDsp(0, 132, 19, coder.coefficients(0, 3, 2000, 0.70711, trebleLoudnessGains[mainVolume], 2));
        }
    }

    @Override
    public void onModeChanged(int mode) {
        int[] values = loadEqValues(mode);
        if (isEqChanged(this.eqTable, mode)) {
            int[] current = this.eqTable;
            int length = values.length;
            int band = 0;
            // The new table overwrites eqTable in place before the bands are sent.
            // HandlerSound.eqSrc then receives the gains, frequencies and Qs as three separate
            // per-band arrays split from the triples.
            System.arraycopy(values, 0, current, 0, length);
            int bands = eqBandCount;
            int[] gains = new int[bands];
            int[] freqs = new int[bands];
            int[] qs = new int[bands];
            for (; band < eqBandCount; band++) {
                int stride = this.eqParamNum;
                freqs[band] = values[band * stride];
                gains[band] = values[band * stride + 1];
                qs[band] = values[stride * band + 2];
            }
            applyEqBands(values);
            HandlerSound.eqSrc(gains, freqs, qs, eqBandCount, this);
        }
    }

    public void setBatch(boolean begin) {
        if (!loaded) {
            return;
        }
        // Entering a batch mutes before setting the flag, and leaving clears the flag before
        // unmuting, because setSoftMute does nothing while batchActive is set. Batches do not
        // nest: the first setBatch(false) ends them.
        if (begin) {
            setSoftMute(true);
            batchActive = true;
        } else {
            batchActive = false;
            setSoftMute(false);
        }
    }

    @Override
    public int getEqBandGain(int band) {
        int[] offsets = eqData;
        if (offsets != null) {
            int next = band + 1;
            int stride = this.eqParamNum;
            // The offset is the last element of the band's stride block, at index (band +
            // 1)·stride - 1.
            if (next * stride <= offsets.length) {
                return offsets[next * stride - 1];
            }
        }
        return 0;
    }

    public void setSoftMute(boolean mute) {
        // Soft mute does nothing until loaded, and does nothing inside a batch.
        if (!loaded) {
            return;
        }
        if (batchActive) {
            return;
        }
        synchronized (this) {
            GainCoder coder = new GainCoder();
            if (mute) {
                // Soft mute sets the master gain at DSP0 address 330. Muting writes -145 dB and
                // waits 45 ms; unmuting waits 3 ms and writes 4 dB.
                writeDsp(0, 128, 330, new int[]{coder.encode(-145.0)});
                Utils.sleep(45L);
            } else {
                Utils.sleep(3L);
                writeDsp(0, 128, 330, new int[]{coder.encode(4.0)});
            }
        }
    }

    public void resetBassBoost() {
        // Each reset runs only for a nonzero value, and the steps go before the gains. Because the
        // new values are 0, setP2bFreq and setP2bGain never call setSurrMode back from here.
        if (p2bFront[0] != 0) {
            setP2bFreq(65536, 0);
        }
        if (p2bRear[0] != 0) {
            setP2bFreq(131072, 0);
        }
        if (p2bFront[1] != 0) {
            setP2bGain(65536, 0);
        }
        if (p2bRear[1] != 0) {
            setP2bGain(131072, 0);
        }
    }

    @Override
    public void setBalanceParam(int channel, int value) {}

    @Override
    public int getLastTableValue() {
        // -1440 tenths of a dB is -144 dB, the MIN_DB value. The mute entry -1450 in the tables
        // lies below it.
        return -1440;
    }

    public double toGain(int percent) {
        // There is no clamp here. setCsAuto turns values above 100 into 50 first, and CsAutoCoder
        // saturates at 1.0.
        return percent / 100.0;
    }

    // Converts values to the DSP's 24-bit two's complement fixed-point words
    public class FixedPoint {
        /**
         * For example, -0.5 with shift 0 gives -4194304, which the 2^24 offset turns into
         * 0xC00000. -1.0 with shift 0 lands exactly on 0x800000.
         */
        public int encode(double value, int shift) {
            // value·2^(23-shift) is clipped to the signed 24-bit range, and negatives are offset
            // by 2^24. With shift 2, 1.0 encodes as 0x200000 and -1.0 as 0xE00000, and the range
            // is just under ±4.0.
            double clipped = max(-8.388608E06, min(8.388607E06, value * (float) Math.pow(2.0, 23 - shift)));
            return (int) clamp((clipped < 0.0 ? clipped + 1.6777216E07 : clipped) + 0.5, 0.0, 1.6777215E07);
        }

        public int encodeHigh(double value, int shift) {
            // encodeHigh puts the 16-bit integer part of value·2^(15-shift) at the top of a 24-bit
            // word. encodeLow carries the fractional part scaled by 2^23. With shift 1, 1.0 gives
            // 0x400000 and 0.
            double clipped = max(-32768.0, min(32767.99998474, value * Math.pow(2.0, 15 - shift)));
            // The cast to int happens before the multiply by 256, so the fraction is dropped here
            // and carried only by encodeLow. For example, 1/3 with shift 1 scales to 5461.33,
            // giving 0x155500 here and 0x2AAAAB from encodeLow.
            return (int) clamp(clipped < 0.0 ? clipped + 65536.0 : clipped, 0.0, 65535.0) * 256;
        }

        public int encodeLow(double value, int shift) {
            double clipped = max(-32768.0, min(32767.99998474, value * Math.pow(2.0, 15 - shift)));
            // A negative value is offset by 65536 before its fraction is taken, so the fraction
            // always lies in 0..1 and matches the offset integer part that encodeHigh produces.
            if (clipped < 0.0) {
                clipped += 65536.0;
            }
            return (int) clamp((clipped - (int) clipped) * 8.388608E06 + 0.5, 0.0, 8.388607E06);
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

    public class GainCoder {
        public int encode(double db) {
            // Gain is capped at 12 dB (×3.98) so it fits the ±4.0 range of shift 2. -145 dB or
            // below encodes as exact zero.
            double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0);
            // For example, 0 dB encodes as 0x200000, and 4 dB, the master level, as about 3.32
            // million.
            return converter.encode(linear, 2);
        }
    }

    public enum CHANNEL {
        /**
         * selectInput, appId and getSourceState compare against these values 0 to 4. The low four
         * bits of a source's stored input hold one of them.
         */
        IN1(0),
        IN2(1),
        IN3(2),
        IN4(3),
        IN5(4);

        public int value;

        CHANNEL(int value) {
            this.value = value;
        }
    }

    public class LevelDecoder {
        public int toDb(int raw) {
            // 2^23 is taken as full scale, so a raw value of 2^22 reads as -6 dB.
            return raw == 0 ? -145 : (int) (Math.log10(raw / Math.pow(2.0, 23.0)) * 20.0);
        }
    }

    public class SwitchCoder {
        public int encode(int state) {
            // State 0 encodes as 16 and anything else as 32; callers pass 0 to enable.
            return (state == 0 ? 1 : 2) * 16;
        }

        public int encodeInput(int input) {
            // Input 0 encodes as 16, 1 as 32, 2 as 64 and anything else as 128.
            int flag = 2;
            if (input == 0) {
                flag = 1;
            } else if (input != 1) {
                flag = input == 2 ? 4 : 8;
            }
            return flag * 16;
        }
    }

    // Biquad coefficient calculator; output order is b2, b1, -a2, -a1, b0
    public class BiquadCoder {
        /**
         * prepare fills these fields and coefficients reads them in the same call. Each writer in
         * this class therefore makes its own instance.
         */
        public double omega;
        public double sin;
        public double cos;
        public double alpha;
        public double amplitude;
        public double shelfSlope;

        public int[] coefficients(int format, int type, int freq, double q, double gain, int shift) {
            // prepare must run first, because the branches below read sin, cos, alpha and
            // amplitude from the fields it sets.
            prepare(type, freq, q, gain);
            double b2 = 0.0;
            double b0 = 1.0;
            double negA2;
            double negA1;
            double b1;
            // Type 0 is high-pass, 1 low-pass, 2 peaking, 3 high shelf and 4 low shelf. Any other
            // type, such as the 10 used elsewhere, falls through to a pass-through with b0 = 1 and
            // the rest 0.
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type != 3) {
                            if (type != 4) {
                                negA2 = 0.0;
                                negA1 = 0.0;
                                b1 = 0.0;
                            } else {
                                double slope = Math.sqrt(amplitude / q);
                                shelfSlope = slope;
                                double amp = amplitude;
                                double cosValue = cos;
                                double sinValue = sin;
                                double a0 = amp + 1.0 + (amp - 1.0) * cosValue + slope * sinValue;
                                b2 = (amp + 1.0 - (amp - 1.0) * cosValue - slope * sinValue) * amp / a0;
                                negA2 = -(amp + 1.0 + (amp - 1.0) * cosValue - slope * sinValue) / a0;
                                b1 = 2.0 * amp * (amp - 1.0 - (amp + 1.0) * cosValue) / a0;
                                negA1 = -((amp - 1.0 + (amp + 1.0) * cosValue) * -2.0) / a0;
                                b0 = amp * (amp + 1.0 - (amp - 1.0) * cosValue + slope * sinValue) / a0;
                            }
                        } else {
                            double slope = Math.sqrt(amplitude / q);
                            shelfSlope = slope;
                            double amp = amplitude;
                            double cosValue = cos;
                            double sinValue = sin;
                            double a0 = amp + 1.0 - (amp - 1.0) * cosValue + slope * sinValue;
                            b0 = amp * (amp + 1.0 + (amp - 1.0) * cosValue + slope * sinValue) / a0;
                            negA2 = -(amp + 1.0 - (amp - 1.0) * cosValue - slope * sinValue) / a0;
                            b1 = -2.0 * amp * (amp - 1.0 + (amp + 1.0) * cosValue) / a0;
                            negA1 = -((amp - 1.0 - (amp + 1.0) * cosValue) * 2.0) / a0;
                            b2 = (amp + 1.0 + (amp - 1.0) * cosValue - slope * sinValue) * amp / a0;
                        }
                    } else {
                        // With gain 0 the amplitude is 1, so the peaking numerator equals the
                        // denominator: b0 = 1, b1 = a1 and b2 = a2, a flat band. That is what
                        // eqGainRange step 10 produces.
                        double alphaValue = alpha;
                        double amp = amplitude;
                        double a0 = alphaValue / amp + 1.0;
                        double cosValue = cos;
                        negA1 = cosValue * 2.0 / a0;
                        b2 = (1.0 - alphaValue * amp) / a0;
                        b1 = cosValue * -2.0 / a0;
                        b0 = (alphaValue * amp + 1.0) / a0;
                        negA2 = -(1.0 - alphaValue / amp) / a0;
                    }
                } else {
                    double alphaValue = alpha;
                    double a0 = alphaValue + 1.0;
                    double cosValue = cos;
                    b2 = (1.0 - cosValue) / 2.0 / a0;
                    b1 = (1.0 - cosValue) / a0;
                    negA2 = -(1.0 - alphaValue) / a0;
                    negA1 = cosValue * 2.0 / a0;
                    double numerator = 1.0 - cosValue;
                    b0 = numerator / 2.0 / a0;
                }
            } else {
                double alphaValue = alpha;
                double a0 = alphaValue + 1.0;
                double cosValue = cos;
                b2 = (cosValue + 1.0) / 2.0 / a0;
                b1 = -(cosValue + 1.0) / a0;
                negA2 = -(1.0 - alphaValue) / a0;
                negA1 = cosValue * 2.0 / a0;
                double numerator = cosValue + 1.0;
                b0 = numerator / 2.0 / a0;
            }
            // Format 0 gives five words. Format 1 gives ten: the high half, then the low half, of
            // each coefficient.
            if (format == 0) {
                return new int[]{converter.encode(b2, shift), converter.encode(b1, shift),
                        converter.encode(negA2, shift), converter.encode(negA1, shift), converter.encode(b0, shift)};
            }
            return new int[]{converter.encodeHigh(b2, shift), converter.encodeLow(b2, shift),
                    converter.encodeHigh(b1, shift), converter.encodeLow(b1, shift),
                    converter.encodeHigh(negA2, shift), converter.encodeLow(negA2, shift),
                    converter.encodeHigh(negA1, shift), converter.encodeLow(negA1, shift),
                    converter.encodeHigh(b0, shift), converter.encodeLow(b0, shift)};
        }

        public void prepare(int type, int freq, double q, double gain) {
            // omega uses a fixed 48 kHz rate, and alpha = sin/(2Q).
            sin = Math.sin(omega = freq * 6.283185307179586 / 48000.0);
            cos = Math.cos(omega);
            alpha = sin / (q * 2.0);
            if (type != 2 && type != 3 && type != 4) {
                // Both branches compute the same 10^(gain/40).
                amplitude = Math.sqrt(Math.pow(10.0, gain / 20.0));
            } else {
                amplitude = Math.pow(10.0, gain / 40.0);
            }
        }
    }

    public class DelayCoder {}

    public class SignedGainCoder {
        /**
         * writeMixLevel uses it with invert 0 to write either 0 dB, which is 0x200000, or exact
         * zero.
         */
        public int encode(double db, int invert) {
            double linear;
            if (db <= -145.0) {
                linear = 0.0;
            } else {
                linear = Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0);
            }
            // invert flips the sign, which is how a tap or output is phase-inverted.
            double signed = invert != 0 ? -linear : linear;
            return converter.encode(signed, 2);
        }
    }

    public class StereoCoder {
        public double omega;
        public double sin;
        public double cos;
        public double alpha;
        public final double baseGain = 0.0;
        public final double muteDb = -145.0;

        /**
         * Uses the same high-pass and low-pass formulas as BiquadCoder types 0 and 1, always in
         * the five-word format.
         */
        public int[] coefficients(int type, int freq, double q, int shift) {
            prepare(type, freq, q);
            double b2 = 0.0;
            double b1;
            double negA1;
            double b0;
            double negA2;
            // Type 0 is high-pass and 1 low-pass; any other type is pass-through.
            if (type != 0) {
                if (type != 1) {
                    b1 = 0.0;
                    negA1 = 0.0;
                    b0 = 1.0;
                    negA2 = 0.0;
                } else {
                    double alphaValue = alpha;
                    double a0 = alphaValue + 1.0;
                    double cosValue = cos;
                    b2 = (1.0 - cosValue) / 2.0 / a0;
                    negA2 = -(1.0 - alphaValue) / a0;
                    negA1 = cosValue * 2.0 / a0;
                    b0 = (1.0 - cosValue) / 2.0 / a0;
                    b1 = (1.0 - cosValue) / a0;
                }
            } else {
                double alphaValue = alpha;
                double a0 = alphaValue + 1.0;
                double cosValue = cos;
                b2 = (cosValue + 1.0) / 2.0 / a0;
                b1 = -(cosValue + 1.0) / a0;
                negA2 = -(1.0 - alphaValue) / a0;
                negA1 = cosValue * 2.0 / a0;
                b0 = (cosValue + 1.0) / 2.0 / a0;
            }
            return new int[]{converter.encode(b2, shift), converter.encode(b1, shift), converter.encode(negA2, shift),
                    converter.encode(negA1, shift), converter.encode(b0, shift)};
        }

        /**
         * encodeCenter, encodeInput, encodeSide and encodeDirect share one formula with no 12 dB
         * cap. The eqLevels steps they receive are at most 0 dB, and anything beyond about 12 dB
         * would saturate in FixedPoint.
         */
        public int encodeCenter(double db) {
            double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
            return converter.encode(linear, 2);
        }

        public int encodeInput(double db) {
            double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
            return converter.encode(linear, 2);
        }

        public int encodeSide(double db) {
            double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
            return converter.encode(linear, 2);
        }

        /**
         * encodeMix uses shift 1, so the ratio range is just under ±2.0.
         */
        public int encodeMix(double ratio) {
            return converter.encode(ratio, 1);
        }

        public int encodeMixInverse(double ratio) {
            return converter.encode(1.0 - ratio, 1);
        }

        public int encodeDirect(double db) {
            double linear = db <= -145.0 ? 0.0 : Math.pow(10.0, db / 20.0);
            return converter.encode(linear, 2);
        }

        public void prepare(int type, int freq, double q) {
            sin = Math.sin(omega = freq * 6.283185307179586 / 48000.0);
            cos = Math.cos(omega);
            alpha = sin / (q * 2.0);
        }
    }

    public class DelayGainCoder {
        public int encode(double db, int invert) {
            double linear;
            if (db <= -145.0) {
                linear = 0.0;
            } else {
                linear = Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0);
            }
            // For example, -15 dB becomes about 0.178, which encodes as about 373000, or about
            // 16.40 million when inverted.
            double signed = invert != 0 ? -linear : linear;
            return converter.encode(signed, 2);
        }
    }

    public class CsAutoCoder {
        public int encodeGain(double gain) {
            // With shift 0, 0.0..1.0 maps to 0..8388607, and 1.0 itself saturates.
            return converter.encode(gain, 0);
        }

        public int[] speakerSizeCoefficients(int size) {
            // Each size row holds 24 words, which setCsAuto sends as words 0-15 and 16-23 in
            // separate writes. The last two words are the same in every row.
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

        public int encodeMode(int mode) {
            // Mode 0 encodes as 1 << 20, mode 1 as 2 << 20, and any other mode as 4 << 20.
            return (mode != 0 ? mode == 1 ? 2 : 4 : 1) << 20;
        }

        public int encodeSwitch(int on) {
            // Only bit 20 carries the state.
            return (on == 0 ? 0 : 1) << 20;
        }
    }
}
