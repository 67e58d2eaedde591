/*
 * Drives an audio chip that has a register bank at I2C address chipAddress and a DSP core at
 * dspAddress, turning user sound settings into register bytes and fixed-point filter coefficients.
 * scheduleDelayedPoll brings the chip up: it resets the chip, writes initRegisterTable, loads
 * program and parameter data into the DSP, sets dspReady, then replays every persisted setting
 * through the same setters the UI uses. Those setters compare the new value with a cached field
 * (eqTable, hpfParams, surrLevels, speakerGains and others), persist it through settingStore,
 * write the hardware, and usually call the superclass only when something really changed. DSP
 * parameters go through a safeload sequence: writeSafeloadParam stages up to five words and a
 * write of coreRegisterValue commits them, while writeDspBlock does both for a single word;
 * multi-step sequences run inside synchronized(this) so two threads cannot mix their staged words.
 * writeDspRegs sends nothing and returns 0 until dspReady is true.
 */
package module.sound;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.util.Log;

import app.App;

import module.sound.DataSound;
import module.sound.HandlerSound;

import module.bt.DataBt;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import app.ObjApp;
import app.ToolkitApp;

import module.main.DataMain;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import app.control2.ModeHandler;
import module.customer.CustomerBase;
import module.customer.DataCustomer;

import util.I2c;
import util.ToolkitMath;
import util.Reflection;
import util.Utils;

import app.control2.ModeHandler;
import chip.DataChip;

/**
 * Keeps both the in-memory copy of every sound setting and the chip state in step. Most setters
 * follow one pattern: clamp the input, compare it with the cached field, persist and notify only
 * on change, but write the hardware either way, so a replay during initialization still reaches
 * the chip.
 */
public class C32107S extends AudioDevice {
    /**
     * Offset subtracted from 128 for every boost register in loud(). At its initial 0 the boost
     * registers get 128 when loudness is off, 122 for the RL register and 117 for the SL register.
     */
    public static int volumeBoost;
    //芯片的i2c地址
    public static int chipAddress = 64;
    //芯片内置dsp的i2c地址
    public static int dspAddress = 52;
    /**
     * Default high-pass frequency in Hz. setHpfCoef treats exactly 20 as pass-through and writes
     * an identity filter. updateDspState compares hpfParams against this value to decide whether
     * everything is at defaults.
     */
    public static int defaultHpfFreq = 20;
    //低通滤波器的参数
    public static int defaultSubLpf = 11;
    //高通滤波器的参数
    public static int defaultSubHpf = 2;
    /**
     * Added to volumeBoost in loud() when AudioDevice.flagEnabled is set, indexed by mainVolume.
     * It has 37 entries, so mainVolume must stay within 0..36. Example: mainVolume 1 gives 26, so
     * maxGain becomes 128 - 26 = 102.
     */
    public static int[] volumeBoostTable = {0, 26, 25, 24, 23, 21, 20, 19, 18, 17, 16, 15, 14, 12, 11, 10, 9, 8, 7, 6,
            5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Set by appId when the selected source uses the MUSIC channel, unless a forced analog
     * customer mode or an extended chip on source 1 clears it. setOutputMute and onIdle pick
     * between the mix-switch and mute-switch DSP words based on it.
     */
    public boolean musicChannel;
    public final String TAG = "C32107S";
    /**
     * isStable compares the SETUP1 register readback with this value. The value equals the one
     * that initRegisterTable writes to register 1 (the pair 1, 28), so a mismatch means the
     * register no longer holds its initialized content.
     */
    public final int setupDefault = 28;
    //寄存器地址和数值成对写入，65535/255 为跳过标记
    public int[] initRegisterTable = new int[]{1, 28, 2, 72, 3, 0, 4, 0, 5, 0, 6, 51, 7, 255, 8, 243, 16, 6, 17, 0, 18,
            0, 19, 0, 20, 0, 21, 0, 22, 12, 23, 0, 24, 0, 25, 192, 26, 0, 27, 0, 28, 0, 29, 0, 30, 192, 31, 0, 32, 192,
            33, 52, 34, 5, 257, 0, 258, 0, 259, 0, 260, 17, 261, 1, 262, 128, 263, 128, 264, 128, 265, 176, 266, 160,
            512, 1, 513, 65, 514, 39, 515, 0, 516, 0, 517, 5, 518, 49, 519, 0, 520, 32, 1024, 0, 1025, 0, 1026, 0, 1027,
            0, 1028, 0, 1029, 0, 1030, 0, 1031, 0, 1032, 0, 1033, 0, 1034, 0, 1035, 0, 1036, 0, 1037, 0, 1280, 4, 1281,
            0, 1536, 128, 1552, 128, 1553, 128, 1554, 128, 1555, 128, 1556, 128, 1557, 128, 1558, 128, 1559, 128, 1560,
            128, 1561, 128, 1562, 128, 1563, 128, 1564, 128, 1565, 128, 1566, 128, 1567, 128, 1568, 0, 1569, 0, 1570, 0,
            1571, 0, 1572, 0, 1573, 0, 1574, 0, 1575, 0, 1576, 0, 1577, 0, 1578, 0, 1579, 0, 1580, 0, 1581, 0, 1582, 0,
            1583, 0, 1792, 0, 1793, 22, 1794, 150, 1795, 128, 1796, 0, 1797, 128, 1798, 128, 1799, 16, 1800, 0, 1801, 0,
            2048, 128, 2049, 11, 2050, 1, 2051, 4, 2052, 0, 2053, 64, 2304, 0, 2305, 0, 2306, 0, 2307, 0, 2308, 0, 2309,
            0, 2310, 128, 2311, 128, 2312, 128, 2313, 128, 2314, 128, 2315, 122, 2560, 128, 2561, 128, 2562, 128, 2563,
            128, 2564, 128, 2565, 128, 65535, 255};
    /**
     * Handed to applyVolumeTable in the constructor. It holds 37 entries that fall from 180 at
     * step 1 to 64 at step 36, with 0 for step 0.
     */
    public int[] volumeCurve = new int[]{0, 180, 168, 158, 150, 143, 137, 131, 126, 122, 118, 114, 112, 110, 108, 106,
            104, 102, 100, 98, 96, 94, 92, 90, 88, 86, 84, 82, 80, 78, 76, 74, 72, 70, 68, 66, 64};
    //混音音量和寄存器数值的对照
    public final int[] volumeLevelTable = new int[]{0, 159, 152, 146, 141, 136, 132, 128, 125, 122, 119, 116, 114,
            112, 110, 108, 106, 104, 102, 100, 98, 96, 94, 92, 90, 88, 86, 84, 82, 80, 78, 76, 74, 72, 70, 68, 66};
    /**
     * Written to the SWL register, indexed by subwoofer level 0..10, so it has 11 entries. Index 0
     * (128) is used when muting and when lastMixState is set. Index 10 (160) is used when
     * subwooferSync forces the full level.
     */
    public int[] swlTable = new int[]{128, 181, 178, 175, 172, 170, 168, 166, 164, 162, 160};
    /**
     * writeVolume writes mixVolTable[value] to the VOL_SL register. Its 37 entries match
     * eqCoefTable, which the same call indexes, so the volume value must be 0..36.
     */
    public int[] mixVolTable = new int[]{0, 160, 146, 134, 124, 116, 110, 106, 102, 100, 98, 97, 96, 95, 94, 93, 92,
            91, 90, 89, 88, 87, 86, 85, 84, 83, 82, 81, 80, 79, 78, 76, 74, 72, 70, 68, 66};
    /**
     * The first entry (160) is written to FR, RL, RR and SWR at the end of initialization. The
     * last entry (128) is written to FL..RR when muteAmp mutes or buildSoundArray detects
     * sustained silence.
     */
    public int[] mutedGainTable = new int[]{160, 160, 160, 160, 160, 160, 160, 160, 160, 162, 164, 166, 168, 170, 175,
            181, 128};
    public int[] channelOrder = new int[]{13, 14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 29, 30, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 31};
    /**
     * Maps a stored gain index 0..20 to a gain offset of -10..+10 passed to setEqCoef. Index 10
     * gives 0, which setEqCoef turns into an exact pass-through filter.
     */
    public int[] gainOffsetTable = new int[]{-10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Registered as custom preset 0. It holds 27 triples of frequency, gain index and q index.
     * Gain index 10 maps to 0 through gainOffsetTable, and q index 24 becomes Q = (24 + 6) / 10 =
     * 3.0 in qFromIndex, so every band starts flat.
     */
    public int[] eqDefaultBands = new int[]{20, 10, 24, 27, 10, 24, 35, 10, 24, 46, 10, 24, 60, 10, 24, 79, 10, 24,
            103, 10, 24, 134, 10, 24, 176, 10, 24, 229, 10, 24, 298, 10, 24, 388, 10, 24, 506, 10, 24, 658, 10, 24, 856,
            10, 24, 1113, 10, 24, 1448, 10, 24, 1884, 10, 24, 2450, 10, 24, 3186, 10, 24, 4142, 10, 24, 5385, 10, 24,
            7001, 10, 24, 9103, 10, 24, 11834, 10, 24, 15385, 10, 24, 20000, 10, 24};
    /**
     * Same values as eqDefaultBands, registered as preset 1. getEqCoefs and applyModeEq fall back
     * to it when no stored preset of the right size exists.
     */
    public final int[] eqDefaultParams = new int[]{20, 10, 24, 27, 10, 24, 35, 10, 24, 46, 10, 24, 60, 10, 24, 79, 10,
            24, 103, 10, 24, 134, 10, 24, 176, 10, 24, 229, 10, 24, 298, 10, 24, 388, 10, 24, 506, 10, 24, 658, 10, 24,
            856, 10, 24, 1113, 10, 24, 1448, 10, 24, 1884, 10, 24, 2450, 10, 24, 3186, 10, 24, 4142, 10, 24, 5385, 10,
            24, 7001, 10, 24, 9103, 10, 24, 11834, 10, 24, 15385, 10, 24, 20000, 10, 24};
    /**
     * Custom preset 2. Only the middle value of each triple, the gain index, differs from the
     * defaults. For example the 20 Hz band uses 17, which gainOffsetTable turns into +7, while the
     * q index stays 24.
     */
    public final int[] eqTableQ = new int[]{20, 17, 24, 27, 17, 24, 35, 17, 24, 46, 17, 24, 60, 16, 24, 79, 16, 24,
            103, 14, 24, 134, 12, 24, 176, 12, 24, 229, 10, 24, 298, 9, 24, 388, 7, 24, 506, 6, 24, 658, 6, 24, 856, 6,
            24, 1113, 6, 24, 1448, 7, 24, 1884, 8, 24, 2450, 9, 24, 3186, 12, 24, 4142, 13, 24, 5385, 14, 24, 7001, 16,
            24, 9103, 17, 24, 11834, 17, 24, 15385, 17, 24, 20000, 17, 24};
    /**
     * Custom preset 3. The low bands use gain index 4, which gainOffsetTable maps to -6. The gain
     * index rises to 14 (+4) around 506 Hz and 3186 Hz.
     */
    public final int[] eqTableGain = new int[]{20, 4, 24, 27, 4, 24, 35, 4, 24, 46, 4, 24, 60, 4, 24, 79, 4, 24, 103,
            5, 24, 134, 7, 24, 176, 9, 24, 229, 10, 24, 298, 12, 24, 388, 13, 24, 506, 14, 24, 658, 13, 24, 856, 12, 24,
            1113, 12, 24, 1448, 12, 24, 1884, 12, 24, 2450, 13, 24, 3186, 14, 24, 4142, 12, 24, 5385, 10, 24, 7001, 10,
            24, 9103, 10, 24, 11834, 10, 24, 15385, 10, 24, 20000, 10, 24};
    /**
     * Custom preset 4. Gain index 16 (+6) on the lowest bands falls to 3 (-7) at the top three
     * bands.
     */
    public final int[] eqTableWidth = new int[]{20, 16, 24, 27, 16, 24, 35, 16, 24, 46, 16, 24, 60, 17, 24, 79, 17, 24,
            103, 16, 24, 134, 14, 24, 176, 12, 24, 229, 11, 24, 298, 10, 24, 388, 9, 24, 506, 8, 24, 658, 10, 24, 856,
            12, 24, 1113, 11, 24, 1448, 10, 24, 1884, 9, 24, 2450, 7, 24, 3186, 6, 24, 4142, 6, 24, 5385, 5, 24, 7001, 5,
            24, 9103, 4, 24, 11834, 3, 24, 15385, 3, 24, 20000, 3, 24};
    /**
     * Custom preset 5, built from the same triple layout. Its middle values dip to 6 (-4) at 229
     * Hz and 3186 Hz.
     */
    public final int[] eqTableHold = new int[]{20, 16, 24, 27, 16, 24, 35, 16, 24, 46, 15, 24, 60, 14, 24, 79, 14, 24,
            103, 10, 24, 134, 8, 24, 176, 7, 24, 229, 6, 24, 298, 10, 24, 388, 12, 24, 506, 14, 24, 658, 14, 24, 856, 14,
            24, 1113, 14, 24, 1448, 12, 24, 1884, 10, 24, 2450, 8, 24, 3186, 6, 24, 4142, 9, 24, 5385, 12, 24, 7001, 16,
            24, 9103, 15, 24, 11834, 14, 24, 15385, 14, 24, 20000, 14, 24};
    /**
     * Custom preset 6. Gain index 16 (+6) up to 134 Hz, tapering to 8 (-2) at the highest bands.
     */
    public final int[] eqTableDecay = new int[]{20, 16, 24, 27, 16, 24, 35, 16, 24, 46, 16, 24, 60, 16, 24, 79, 16, 24,
            103, 16, 24, 134, 16, 24, 176, 15, 24, 229, 14, 24, 298, 14, 24, 388, 14, 24, 506, 16, 24, 658, 16, 24, 856,
            15, 24, 1113, 14, 24, 1448, 13, 24, 1884, 12, 24, 2450, 12, 24, 3186, 12, 24, 4142, 11, 24, 5385, 10, 24,
            7001, 10, 24, 9103, 9, 24, 11834, 8, 24, 15385, 8, 24, 20000, 8, 24};
    /**
     * Custom preset 7. Gain index falls to 4 (-6) at 229 Hz and climbs back to 16 (+6) at the top
     * bands.
     */
    public final int[] eqTableAttack = new int[]{20, 14, 24, 27, 14, 24, 35, 14, 24, 46, 13, 24, 60, 12, 24, 79, 12,
            24, 103, 10, 24, 134, 7, 24, 176, 5, 24, 229, 4, 24, 298, 6, 24, 388, 8, 24, 506, 10, 24, 658, 10, 24, 856,
            10, 24, 1113, 10, 24, 1448, 10, 24, 1884, 10, 24, 2450, 11, 24, 3186, 12, 24, 4142, 12, 24, 5385, 12, 24,
            7001, 13, 24, 9103, 15, 24, 11834, 16, 24, 15385, 16, 24, 20000, 16, 24};
    /**
     * Custom preset 8. Flat gain index 10 up to 60 Hz, rising to 17 (+7) between 658 Hz and 1448
     * Hz.
     */
    public final int[] eqTableRelease = new int[]{20, 10, 24, 27, 10, 24, 35, 10, 24, 46, 10, 24, 60, 10, 24, 79, 12,
            24, 103, 13, 24, 134, 14, 24, 176, 14, 24, 229, 14, 24, 298, 15, 24, 388, 16, 24, 506, 16, 24, 658, 17, 24,
            856, 17, 24, 1113, 17, 24, 1448, 17, 24, 1884, 16, 24, 2450, 16, 24, 3186, 16, 24, 4142, 16, 24, 5385, 16,
            24, 7001, 16, 24, 9103, 15, 24, 11834, 14, 24, 15385, 14, 24, 20000, 14, 24};
    public int[] defaultFlags = new int[]{1, 1, 1, 1};
    /**
     * Parsed once from a raw resource on the first scheduleDelayedPoll and kept, so later
     * reinitializations and the retry loop reuse the same array instead of reparsing.
     */
    public int[] programData = null;
    /**
     * Same lazy loading as programData. It is written to PARAM_ADDR_IC_1 during each
     * initialization attempt.
     */
    public int[] paramData = null;
    /**
     * Written to the core register before the program and parameter blocks are loaded.
     * dspParamBlock and then dspInitBlock go to the same core register address afterwards.
     */
    public final int[] zeroCurve = new int[]{0, 24};
    public final int[] dspParamBlock = new int[]{0, 24, 8, 8, 0, 0, 68, 0, 4, 68, 0, 4, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0,
            0, 1};
    /**
     * The last of the five DSP writes in initialization. The attempt counts as successful only if
     * this write also returns its expected count.
     */
    public final int[] dspInitBlock = new int[]{0, 28};
    /**
     * Four-byte volume words, 37 rows, indexed by the volume value in writeVolume and written to
     * VOL_ADDR1. Rows grow monotonically from {0,0,0,84} to {3,3,70,186}.
     */
    public final int[][] eqCoefTable = new int[][]{{0, 0, 0, 84}, {0, 1, 206, 220}, {0, 4, 12, 55}, {0, 7, 182, 120},
            {0, 12, 57, 82}, {0, 17, 171, 62}, {0, 24, 99, 208}, {0, 32, 38, 243}, {0, 42, 98, 129}, {0, 53, 91, 250},
            {0, 64, 38, 231}, {0, 77, 32, 172}, {0, 84, 145, 154}, {0, 92, 186, 81}, {0, 101, 172, 140},
            {0, 111, 123, 188}, {0, 122, 61, 50}, {0, 134, 8, 79}, {0, 146, 246, 179}, {0, 161, 36, 120},
            {0, 176, 176, 110}, {0, 193, 188, 96}, {0, 212, 109, 88}, {0, 232, 235, 245}, {0, 255, 100, 193},
            {1, 24, 8, 147}, {1, 51, 12, 245}, {1, 80, 172, 159}, {1, 113, 39, 242}, {1, 148, 197, 132},
            {1, 187, 210, 187}, {1, 230, 164, 118}, {2, 21, 151, 194}, {2, 73, 18, 168}, {2, 129, 133, 8},
            {2, 191, 105, 142}, {3, 3, 70, 186}};
    /**
     * setSurrMode writes one of these words to SPEC_EFFACT_ADDR: mode 0 writes directEffect, mode
     * 1 writes phatEffect and mode 2 writes sphatEffect. Only the last byte differs between them.
     */
    public final int[] phatEffect = new int[]{0, 0, 0, 0};
    public final int[] sphatEffect = new int[]{0, 0, 0, 1};
    public final int[] directEffect = new int[]{0, 0, 0, 2};
    public final int[] effectSlot3 = new int[]{0, 0, 0, 3};
    public final int[] effectSlot4 = new int[]{0, 0, 0, 4};
    public final int[] effectSlot5 = new int[]{0, 0, 0, 5};
    /**
     * Eleven rows indexed by level 0..10. setIirParam type 1 writes phatGainTable[level] to
     * PHAT_GAIN_ADDR. setBalanceParam type 1 stages surrMode1Params[0]'s row in slot 0.
     */
    public final int[][] phatGainTable = new int[][]{{0, 0, 3, 71}, {0, 1, 71, 174}, {0, 12, 204, 205},
            {0, 40, 122, 39}, {0, 128, 0, 0}, {0, 143, 158, 77}, {0, 161, 36, 120}, {0, 180, 206, 8},
            {0, 202, 221, 200}, {0, 227, 158, 169}, {0, 255, 100, 193}};
    /**
     * Eleven rows indexed by surrMode1Params[1]. They are written to PHAT_FREQ_ADDR directly by
     * setIirParam, or as safeload slot 1 after PHAT_GAIN_ADDR by setBalanceParam.
     */
    public final int[][] phatFreqTable = new int[][]{{0, 8, 13, 106}, {0, 10, 94, 43}, {0, 12, 163, 123},
            {0, 14, 221, 146}, {0, 17, 12, 167}, {0, 19, 48, 242}, {0, 21, 74, 168}, {0, 23, 89, 252}, {0, 25, 95, 34},
            {0, 27, 90, 77}, {0, 29, 75, 173}};
    //每三个为一组
    public final int[][] sphatGainTable = new int[][]{{0, 64, 0, 0}, {0, 44, 78, 197}, {2, 227, 142, 57},
            {0, 102, 102, 102}, {0, 70, 228, 110}, {1, 32, 227, 142}, {0, 140, 204, 205}, {0, 97, 122, 24},
            {0, 152, 204, 253}, {0, 179, 51, 51}, {0, 124, 15, 193}, {0, 94, 84, 193}, {0, 217, 153, 154},
            {0, 150, 165, 106}, {0, 63, 249, 179}, {1, 0, 0, 0}, {0, 177, 59, 20}, {0, 46, 56, 228}, {1, 25, 153, 154},
            {0, 194, 244, 47}, {0, 38, 51, 63}, {1, 51, 51, 51}, {0, 212, 173, 75}, {0, 32, 25, 73}, {1, 76, 204, 205},
            {0, 230, 102, 102}, {0, 27, 89, 182}, {1, 102, 102, 102}, {0, 248, 31, 130}, {0, 23, 149, 48},
            {1, 128, 0, 0}, {1, 9, 216, 158}, {0, 20, 139, 16}};
    /**
     * Eleven rows indexed by level 0..10. setBalanceParam type 2 writes one row to
     * SPHAT_FREQ_ADDR.
     */
    public final int[][] sphatFreqTable = new int[][]{{0, 4, 23, 115}, {0, 5, 75, 26}, {0, 6, 123, 198},
            {0, 7, 169, 126}, {0, 8, 212, 72}, {0, 9, 252, 45}, {0, 11, 33, 51}, {0, 12, 67, 97}, {0, 13, 98, 191},
            {0, 14, 127, 83}, {0, 15, 153, 37}};
    public final int[] surrDelayTable = new int[]{500, 650, 800, 950, 1100, 1250, 1400, 1550, 1700, 1850, 2000};
    public final int[] surrGainTable = new int[]{-80, -40, -20, -10, 0, 1, 2, 3, 4, 5, 6};
    public final int[] surrDelayTableMs = new int[]{250, 325, 400, 475, 550, 625, 700, 775, 850, 925, 1000};
    public final double[] surrGainScale = new double[]{0.5, 0.8, 1.1, 1.4, 1.7, 2.0, 2.2, 2.4, 2.6, 2.8, 3.0};
    /**
     * bassEnhanceTable0..5 hold eight rows each, indexed by the bass frequency index 0..7
     * (P2BFreq). setBassEnhance writes one row from each table for the selected side.
     */
    public final int[][] bassEnhanceTable0 = new int[][]{{0, 0, 85, 201}, {0, 0, 214, 119}, {0, 1, 14, 58},
            {0, 1, 87, 37}, {0, 1, 172, 238}, {0, 2, 24, 41}, {0, 2, 174, 71}, {0, 3, 89, 215}};
    public final int[][] bassEnhanceTable1 = new int[][]{{0, 0, 0, 57}, {0, 0, 1, 100}, {0, 0, 2, 52}, {0, 0, 3, 138},
            {0, 0, 5, 131}, {0, 0, 8, 147}, {0, 0, 13, 245}, {0, 0, 21, 167}};
    public final int[][] bassEnhanceTable2 = new int[][]{{0, 0, 0, 115}, {0, 0, 2, 200}, {0, 0, 4, 104},
            {0, 0, 7, 21}, {0, 0, 11, 6}, {0, 0, 17, 38}, {0, 0, 27, 235}, {0, 0, 43, 78}};
    public final int[][] bassEnhanceTable3 = new int[][]{{0, 0, 0, 57}, {0, 0, 1, 100}, {0, 0, 2, 52}, {0, 0, 3, 138},
            {0, 0, 5, 131}, {0, 0, 8, 147}, {0, 0, 13, 245}, {0, 0, 21, 167}};
    public final int[][] bassEnhanceTable4 = new int[][]{{0, 255, 13, 83}, {0, 253, 161, 83}, {0, 253, 3, 154},
            {0, 252, 53, 93}, {0, 251, 66, 193}, {0, 250, 19, 138}, {0, 248, 107, 36}, {0, 246, 134, 77}};
    public final int[][] bassEnhanceTable5 = new int[][]{{255, 128, 241, 200}, {255, 130, 89, 29},
            {255, 130, 243, 150}, {255, 131, 188, 121}, {255, 132, 167, 50}, {255, 133, 202, 42}, {255, 135, 93, 7},
            {255, 137, 35, 23}};
    /**
     * Thirteen rows indexed by the bass gain level 0..12 (P2BGain). setBassEnhance writes it to
     * BASS_ENHANCE_ADDR1 or BASS_ENHANCE_ADDR21.
     */
    public final int[][] bassEnhanceTable6 = new int[][]{{0, 128, 0, 0}, {0, 106, 119, 60}, {0, 90, 157, 248},
            {0, 75, 95, 59}, {0, 64, 38, 231}, {0, 53, 91, 250}, {0, 45, 106, 134}, {0, 37, 198, 134},
            {0, 32, 38, 243}, {0, 26, 190, 53}, {0, 22, 195, 17}, {0, 18, 238, 190}, {0, 16, 29, 63}};
    public final int[][] eqBandTable = new int[][]{{0, 128, 0, 0}, {0, 161, 36, 120}, {0, 227, 158, 169},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 114, 155, 80}, {0, 144, 72, 2}, {0, 227, 158, 169},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 102, 157, 99}, {0, 129, 47, 51}, {0, 227, 158, 169},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 91, 224, 175}, {0, 115, 170, 201}, {0, 227, 158, 169},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 80, 195, 54}, {0, 101, 172, 140}, {0, 202, 221, 200},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 72, 79, 219}, {0, 91, 9, 11}, {0, 181, 163, 173},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 64, 190, 221}, {0, 81, 130, 132}, {0, 162, 162, 44},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 57, 248, 140}, {0, 72, 251, 37}, {0, 145, 157, 197},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 50, 245, 45}, {0, 64, 38, 231}, {0, 128, 0, 0},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 45, 160, 49}, {0, 57, 112, 125}, {0, 114, 155, 80},
            {0, 227, 158, 169}, {0, 227, 158, 169}, {0, 25, 198, 146}, {0, 51, 109, 226}, {0, 102, 157, 99},
            {0, 204, 190, 81}, {0, 227, 158, 169}};
    /**
     * 41 rows indexed by 0..40 in setSpeakerGainRegs. Rows 0..20 are all {0,128,0,0}, and from 21
     * the words shrink. A balance value that reaches index 20 or below therefore leaves the
     * speaker untouched, and only larger indexes attenuate.
     */
    public final int[][] speakerGainTable = new int[][]{{0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0},
            {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0},
            {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0},
            {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0}, {0, 128, 0, 0},
            {0, 114, 20, 131}, {0, 101, 172, 140}, {0, 90, 157, 248}, {0, 80, 195, 54}, {0, 71, 250, 205},
            {0, 64, 38, 231}, {0, 57, 44, 238}, {0, 50, 245, 45}, {0, 45, 106, 134}, {0, 40, 122, 39},
            {0, 36, 19, 71}, {0, 32, 38, 243}, {0, 28, 167, 215}, {0, 25, 138, 19}, {0, 22, 195, 17},
            {0, 20, 73, 97}, {0, 18, 20, 154}, {0, 16, 29, 63}, {0, 14, 92, 161}, {0, 12, 204, 205}};
    /**
     * Written as the second word after a gain or volume word, to VOL_ADDR2 in writeVolume and to
     * safeload slot 1 in setSpeakerGainRegs.
     */
    public final int[] zeroCoefs = new int[]{0, 0, 8, 0};
    //Safeload方式写入后需要写入核心寄存器才能生效
    public final int[] coreRegisterValue = new int[]{0, 60};
    /**
     * Starts as BIT_16, but the constructor and loadSettings both set BIT_27. setType switches it
     * and resizes eqTable. setEqCoef uses it to map bands 11 and above to chip register selectors.
     */
    public EQType eqType = EQType.BIT_16;
    /**
     * 0, 1 or 2 as chosen in setSurrMode. Besides the effect word, it changes the level scaling in
     * writeSurroundLevel and writeTimeAlignment: mode 1 multiplies by 384/160 and every other mode
     * by 192/160.
     */
    public int surrMode = 1;
    /**
     * Every register and DSP transfer goes through this device. The constructor throws if it is
     * null.
     */
    public I2c i2cDevice = null;
    /**
     * Mirrors bits 4..6 (0x70) of the MIXON register as set by setSurround. When it is true,
     * onIdle leaves MIXON alone because those bits are already set.
     */
    public boolean mixMuted = false;
    /**
     * Toggled through setSurrOn. true writes the five saved surround levels and false writes the
     * minimum word to all four time-alignment slots. loadSettings forces it to true instead of
     * reading it from storage.
     */
    public boolean outputMuted = true;
    /**
     * True lets setSpeakerParams write bass enhance. Set by setP2bAssOn and restored from
     * P2BASSON with default 1.
     */
    public boolean bypassed = true;
    /**
     * {bass frequency index 0..7, bass gain index 0..12} for the P2B_FRONT side. rearFilterParams
     * holds the same pair for P2B_REAR. Each is persisted under its own STORE key.
     */
    public int[] frontFilterParams = new int[]{0, 0};
    public int[] rearFilterParams = new int[]{0, 0};
    /**
     * {FA frequency in Hz, FB frequency in 100 Hz units, RA in Hz, RB in 100 Hz units}. Callers
     * multiply FB and RB by 100 before setLpfCoef. The defaults 20 and 200 therefore become 20 Hz
     * high-pass and 20000 Hz low-pass, both of which are written as pass-through.
     */
    public int[] hpfParams = new int[4];
    /**
     * Five speaker gain values on the UI scale 0..40. Indexes 0..3 follow the 69632, 73728, 135168
     * and 139264 speaker codes, and index 4 belongs to code 65536. They are persisted as one array
     * under SPEAKER_GAINS.
     */
    public int[] speakerGains = new int[]{20, 20, 20, 20, 20};
    /**
     * Passed to setIirGain at initialization, which writes gain - 10 as decibels. The default 8
     * therefore becomes -2 dB, a linear factor of about 0.794.
     */
    public int iirParamA = 8;
    public int iirParamB = 8;
    /**
     * Surround levels 0..160 per speaker code, using the same index order as speakerGains.
     * Defaults {40, 20, 20, 0, 0} match what cancelTask case 3 restores.
     */
    public int[] surrLevels = new int[]{40, 20, 20, 0, 0};
    /**
     * {phat gain level, phat frequency index}, each 0..10. surrMode2Params holds the matching
     * sphat pair.
     */
    public int[] surrMode1Params = new int[]{5, 5};
    public int[] surrMode2Params = new int[]{5, 5};
    /**
     * Low nibble written to the SUBLPF register by setSubFilter. subHpfIndex plays the same role
     * for SUBHPF. Both are reported by dispatchCommand 27 and persisted.
     */
    public int subLpfIndex = defaultSubLpf;
    public int subHpfIndex = defaultSubHpf;
    public AudioManager audioManager = null;
    /**
     * Counts consecutive silent spectrum reads in buildSoundArray. It is capped at 7, so the mute
     * at count 6 fires once per silent stretch, and it resets to 0 when sound returns.
     */
    public int spectrumCounter = 0;
    public Boolean spectrumFlag = null;
    public Integer pendingValue = null;
    public boolean initialized = true;
    //芯片是否准备好，可以进行dsp通讯
    public boolean dspReady = false;
    /**
     * Gate for field2Ic: balance gains are written only while it is true. setDspFlag sets it to
     * the inverse of its argument. cancelTask case 3 raises it briefly to force a balance write.
     */
    public boolean surroundOn = false;
    /**
     * 2 selects the divisor 2/sqrt(3) (about 1.155) in setLpfCoef, and any other value selects
     * sqrt(2) (about 1.414). onEvent stores only 0 or 2. highPassFilterMode does the same for
     * setHpfCoef.
     */
    public int lowPassFilterMode = 0;
    public int highPassFilterMode = 0;
    /**
     * true while buildSoundArray holds the outputs muted for silence. It blocks field2Ic and the
     * unmute restore in muteAmp. scheduleDelayedPoll copies loweringNoise into it.
     */
    public boolean fadeActive = false;
    public boolean subwooferPhase = false;
    /**
     * Reapplies balance gains and then the current main volume with force set. Forcing makes
     * writeVolume run even if tempVolume already equals mainVolume.
     */
    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            C32107S.this.field2Ic(null);
            C32107S dsp = C32107S.this;
            dsp.applyVolume(dsp.mainVolume, true);
        }
    };

    public C32107S(int output, int bufferSize, I2c i2cDevice) {
        // Registers presets 0..8, installs the volume curve and sets the DataSound limits before
        // the null check. A null device therefore throws only after these side effects have
        // happened.
        super(output, bufferSize);
        initialized = true;
        putCustomEq(0, eqDefaultBands);
        putCustomEq(1, eqDefaultParams);
        putCustomEq(2, eqTableQ);
        putCustomEq(3, eqTableGain);
        putCustomEq(4, eqTableWidth);
        putCustomEq(5, eqTableHold);
        putCustomEq(6, eqTableDecay);
        putCustomEq(7, eqTableAttack);
        putCustomEq(8, eqTableRelease);
        loweringNoise = false;
        applyVolumeTable(volumeCurve);
        DataSound.EQ_GAIN_SRC_MAX = 20;
        DataSound.mBeepType = 1;
        // Kept for appId, which switches audio routing through AudioManager methods found by
        // reflection.
        audioManager = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        eqType = EQType.BIT_27;
        if (i2cDevice == null) {
            throw new RuntimeException("C32107S i2c  Device Can't be NULL");
        }
        this.i2cDevice = i2cDevice;
    }

    @Override
    public void onIdle() {
        // Plays the beep. The mix bits 4..6 of MIXON are raised and later cleared, and the DSP
        // output is muted around the pulse. On a non-music channel the mute happens first, with a
        // 20 ms settle, so the switch is not heard. Example: MIXON 0x05 becomes 0x75 and
        // afterwards returns to 0x05.
        if (!mixMuted) {
            if (!musicChannel) {
                setOutputMute(true);
                Utils.sleep(20L);
            }
            REG reg = REG.MIXON;
            int data = readReg(reg.value);
            writeReg(reg.value, data | 0x70);
            if (musicChannel) {
                setOutputMute(true);
            }
        }
        // Pulses BEEP_SETUP from 5 back to 4 with a 50 ms gap. 4 is also the value the init table
        // leaves there, which isStable checks for.
        REG reg = REG.BEEP_SETUP;
        writeReg(reg.value, 5);
        Utils.sleep(50L);
        writeReg(reg.value, 4);
        if (!mixMuted) {
            reg = REG.MIXON;
            int data = readReg(reg.value);
            writeReg(reg.value, data & 0x8f);
            setOutputMute(false);
        }
    }

    @Override
    public void applyVolume(int vol, boolean force) {
        // Out-of-range volumes are ignored entirely. FL, FR and RR always get the step-25 value
        // (or step 0 when the volume is 0), and only VOL_RL follows the requested step.
        if (vol >= 0 && vol < AudioDevice.mainVolTable.length) {
            int fixedVolume = getVolumeForIndex(vol == 0 ? 0 : 25);
            writeReg(REG.VOL_FL.value, fixedVolume);
            writeReg(REG.VOL_FR.value, fixedVolume);
            writeReg(REG.VOL_RL.value, getVolumeForIndex(vol));
            writeReg(REG.VOL_RR.value, fixedVolume);
            volumeAnimatorExec(vol, force);
            if (force || vol != mainVolume) {
                mainVolume = vol;
            }
            // Runs after mainVolume is updated because subwooferIndex and the loudness boost table
            // both read mainVolume. When loudness is on, loud(1) recomputes the boost for the new
            // step.
            applySubwooferFreq();
            int boostVal = loudnessOn ? 1 : 0;
            if (boostVal != 0) {
                loud(boostVal);
            }
        }
    }

    @Override
    public boolean isStable() {
        boolean powerOn = false;
        // Reads the two registers only when the ACC, MCU and wakeup flags are all nonzero. It
        // reports true only when SETUP1 no longer equals 28 and BEEP_SETUP no longer equals 4,
        // both values that the initialization table writes.
        if (DataMain.sAccOn != 0 && DataMain.sMcuOn != 0 && DataMain.sSleepWakeup != 0) {
            int setup1 = readReg(REG.SETUP1.value);
            int beepSetup = readReg(REG.BEEP_SETUP.value);
            if (setup1 != setupDefault && beepSetup != 4) {
                powerOn = true;
            }
        }
        return powerOn;
    }

    @Override
    public void volumeAnimatorExec(int vol, boolean force) {
        // An animation already heading to the same value keeps running. Otherwise any previous
        // animator is cancelled and animTick is reset before deciding.
        if (mainVolume == vol && targetVolume == vol && volumeAnimator != null && volumeAnimator.isRunning()) {
            return;
        }
        if (volumeAnimator != null) {
            volumeAnimator.cancel();
        }
        volumeAnimator = null;
        animTick = -1;
        if (tempVolume == vol && !volumeDirty && !force) {
            return;
        }
        // Integer.MIN_VALUE marks tempVolume as unknown. The animation then starts from 0.
        if (tempVolume == Integer.MIN_VALUE) {
            tempVolume = 0;
        }
        // A forced write bypasses animation. Clearing tempVolume to MIN_VALUE when it already
        // equals vol makes writeVolume's unchanged check fail, so the registers are really
        // rewritten.
        if (force) {
            if (tempVolume == vol) {
                tempVolume = Integer.MIN_VALUE;
            }
            writeVolume(vol);
            targetVolume = Integer.MIN_VALUE;
            return;
        }
        // If an earlier animation was interrupted before reaching its target, that target is
        // written first so the new ramp starts from a consistent value.
        if (targetVolume != Integer.MIN_VALUE) {
            if (tempVolume != targetVolume) {
                writeVolume(targetVolume);
                targetVolume = Integer.MIN_VALUE;
            }
        }
        // The duration is chosen from the step distance divided by 5, measured from mainVolume. A
        // 1-step change (0.2) is written at once, 2..3 steps take 500 ms, 4..5 steps take 800 ms
        // and 6 or more take 1200 ms.
        float fPercent = Math.abs(mainVolume - vol) / 5.0f;
        long animationTimeMill = 1200;
        if (fPercent < 0.4) {
            writeVolume(vol);
            return;
        } else if (fPercent <= 0.6f) {
            animationTimeMill = 500;
        } else if (fPercent <= 1.0f) {
            animationTimeMill = 800;
        }
        targetVolume = vol;
        volumeAnimator = ValueAnimator.ofInt(tempVolume, vol);
        volumeAnimator.addUpdateListener(volumeUpdateListener);
        volumeAnimator.setDuration(animationTimeMill);
        volumeAnimator.start();
    }

    @Override
    public void setSpeakerParams(int selector, int freqIndex, int gain) {
        // When bypassed is false, no bass enhance is written and the superclass is not informed.
        // Selectors other than 65536 and 131072 are ignored.
        if (!bypassed) {
            return;
        }
        REG reg = null;
        if (selector == 65536) {
            //前置
            reg = REG.P2B_FRONT;
        } else if (selector == 131072) {
            //后置
            reg = REG.P2B_REAR;
        }
        if (reg != null) {
            setBassEnhance(reg, freqIndex, gain);
            super.setSpeakerParams(selector, freqIndex, gain);
        }
    }

    @Override
    public void writeVolume(int value) {
        // Skips the I2C traffic when the value was already written and nothing marked it dirty.
        // The value must be 0..36 to index both mixVolTable and eqCoefTable.
        if (tempVolume == value && !volumeDirty) {
            return;
        }
        volumeDirty = false;
        tempVolume = value;
        writeReg(REG.VOL_SL.value, mixVolTable[value]);
        // The two DSP words go in one synchronized block so a concurrent safeload sequence cannot
        // slip between them.
        synchronized (this) {
            writeDspBlock(REG_ADI.VOL_ADDR1.value, eqCoefTable[value]);
            writeDspBlock(REG_ADI.VOL_ADDR2.value, zeroCoefs);
        }
    }

    @Override
    public void onEvent(int what, int[] msgs, float[] floats, String[] strings) {
        switch (what) {
            case 56:
                // Code 56 switches the filter shape. When bit 4 of msgs[0] is clear the low-pass
                // mode changes, and when it is set the high-pass mode changes. Any value other
                // than 2 is stored as 0.
                if (!Utils.checkIndex(msgs, 1)) {
                    return;
                }
                if ((msgs[0] & 0x10) == 0) {
                    if (msgs[1] != lowPassFilterMode) {
                        lowPassFilterMode = msgs[1] != 2 ? 0 : 2;
                        // These setHpfFreq calls pass the values already in hpfParams, so they
                        // only reach updateDspState. The setLpfCoef calls that follow recompute
                        // both low-pass filters with the new divisor.
                        setHpfFreq(65552, hpfParams[0]);
                        setHpfFreq(131088, hpfParams[2]);
                        setLpfCoef(hpfParams[1] * 100, HPF.FB.value);
                        setLpfCoef(hpfParams[3] * 100, HPF.RB.value);
                        HandlerSound.update(56, 0, lowPassFilterMode);
                        STORE store = STORE.LOW_PASS_FILTERING;
                        persistInt(store, lowPassFilterMode);
                        settingStore.flush(store.ordinal());
                    }
                } else if (msgs[1] != highPassFilterMode) {
                    highPassFilterMode = msgs[1] != 2 ? 0 : 2;
                    // The high-pass coefficients are recomputed directly because setHpfFreq skips
                    // unchanged frequencies. Persisting and flushing happen only after the chip
                    // was written.
                    setHpfCoef(hpfParams[0], HPF.FA.value);
                    setHpfCoef(hpfParams[2], HPF.RA.value);
                    setHpfFreq(65568, hpfParams[1]);
                    setHpfFreq(131104, hpfParams[3]);
                    HandlerSound.update(56, 16, highPassFilterMode);
                    STORE store = STORE.HIGH_PASS_FILTERING;
                    persistInt(store, highPassFilterMode);
                    settingStore.flush(store.ordinal());
                }
                break;
            case 58:
                if (!Utils.checkIndex(msgs, 0)) {
                    return;
                }
                // Code 58 turns volume-tied subwoofer level on or off. subwoof then recomputes the
                // level, which is forced to 0 or 10 while sync is on.
                boolean sync = msgs[0] == 1;
                if (sync == subwooferSync) {
                    break;
                }
                subwooferSync = sync;
                persistInt(STORE.SUBWOOF_SYNC, sync ? 1 : 0);
                HandlerSound.update(58, subwooferSync ? 1 : 0);
                subwoof(subwooferGain);
                break;
            case 59:
                if (!Utils.checkIndex(msgs, 0)) {
                    return;
                }
                // Code 59 flips bit 6 of SUBLPF through setSubwooferPhase, after the new value has
                // been persisted and reported.
                boolean phase = msgs[0] == 1;
                if (phase == subwooferPhase) {
                    break;
                }
                subwooferPhase = phase;
                persistInt(STORE.SUBWOOF_PHASE, phase ? 1 : 0);
                HandlerSound.update(59, subwooferPhase ? 1 : 0);
                setSubwooferPhase(subwooferPhase);
                break;
            default:
                break;
        }
    }

    @Override
    public void setP2bFreq(int type, int index) {
        REG reg = null;
        if (type == 65536) {
            reg = REG.P2B_FRONT;
        } else if (type == 131072) {
            reg = REG.P2B_REAR;
        }
        if (reg != null) {
            // Clamps the index to 0..7. Example: 9 becomes 7 and -1 becomes 0. Only the side whose
            // stored index differs is rewritten, and the superclass is told only then.
            index = Math.max(P2BFreq.THROUGH.value, Math.min(index, P2BFreq.HZ214.value));
            boolean success = false;
            if (reg == REG.P2B_FRONT && index != frontFilterParams[0]) {
                frontFilterParams[0] = index;
                setBassEnhance(reg, frontFilterParams[0], frontFilterParams[1]);
                success = true;
            } else if (reg == REG.P2B_REAR && index != rearFilterParams[0]) {
                rearFilterParams[0] = index;
                setBassEnhance(reg, rearFilterParams[0], rearFilterParams[1]);
                success = true;
            }
            if (success) {
                super.setP2bFreq(type, index);
            }
        }
    }

    /**
     * safe load模式向32107写入一个系数，需要另行写入核心寄存器
     */
    public synchronized void writeSafeloadParam(int addr, int index, int... data) {
        // Each safeload data slot takes five bytes: a leading zero and then the four coefficient
        // bytes. Index selects consecutive data and address slots, so up to five words (index
        // 0..4) can be staged before one core register write commits them together. data must hold
        // at least four values.
        int[] param = new int[]{0, 0, 0, 0, 0};
        param[1] = data[0];
        param[2] = data[1];
        param[3] = data[2];
        param[4] = data[3];
        writeDspRegs(REG_ADI.SAFELOAD_DATA_0.value + index, param);
        // The target parameter address is sent as high byte then low byte. Example: EQCOEF 0 with
        // band 2 gives base 10, and index 3 targets 13, sent as 0, 13.
        int target = addr + index;
        writeDspRegs(REG_ADI.SAFELOAD_ADDRESS_0.value + index, Utils.byteIndex(target, 1),
                Utils.byteIndex(target, 0));
    }

    @Override
    public void setP2bGain(int type, int index) {
        REG reg = null;
        if (type == 65536) {
            reg = REG.P2B_FRONT;
        } else if (type == 131072) {
            reg = REG.P2B_REAR;
        }
        if (reg != null) {
            // Clamps the gain index to 0..12 before comparing, with the same change-only write and
            // notify as setP2bFreq.
            index = Math.max(P2BGain.DB00.value, Math.min(index, P2BGain.DB12.value));
            boolean success = false;
            if (reg == REG.P2B_FRONT && index != frontFilterParams[1]) {
                frontFilterParams[1] = index;
                setBassEnhance(reg, frontFilterParams[0], frontFilterParams[1]);
                success = true;
            } else if (reg == REG.P2B_REAR && index != rearFilterParams[1]) {
                rearFilterParams[1] = index;
                setBassEnhance(reg, rearFilterParams[0], rearFilterParams[1]);
                success = true;
            }
            if (success) {
                super.setP2bGain(type, index);
            }
        }
    }

    /**
     * safe load模式写入一个系数并立即生效
     */
    public synchronized void writeDspBlock(int addr, int... param) {
        // Uses safeload slot 0 and commits it immediately with the core register write. Callers
        // that also stage several slots wrap both in synchronized(this), since this call would
        // otherwise commit their half-staged words.
        int[] data = new int[]{0, 0, 0, 0, 0};
        data[1] = param[0];
        data[2] = param[1];
        data[3] = param[2];
        data[4] = param[3];
        writeDspRegs(REG_ADI.SAFELOAD_DATA_0.value, data);
        writeDspRegs(REG_ADI.SAFELOAD_ADDRESS_0.value, Utils.byteIndex(addr, 1), Utils.byteIndex(addr, 0));
        writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
    }

    @Override
    public void initDevice() {
        // Assigns an input channel to each source id 0..16. Source 1 gets RADIO, source 4 gets
        // DVD, source 6 gets TV, sources 5 and 11..14 get AUX, and all others get MUSIC.
        CHANNEL music = CHANNEL.MUSIC;
        setAudioChannel(0, music.value);
        setAudioChannel(1, CHANNEL.RADIO.value);
        setAudioChannel(2, music.value);
        setAudioChannel(3, music.value);
        setAudioChannel(4, CHANNEL.DVD.value);
        CHANNEL aux = CHANNEL.AUX;
        setAudioChannel(5, aux.value);
        setAudioChannel(6, CHANNEL.TV.value);
        setAudioChannel(7, music.value);
        setAudioChannel(8, music.value);
        setAudioChannel(9, music.value);
        setAudioChannel(10, music.value);
        setAudioChannel(11, aux.value);
        setAudioChannel(12, aux.value);
        setAudioChannel(13, aux.value);
        setAudioChannel(14, aux.value);
        setAudioChannel(15, music.value);
        setAudioChannel(16, music.value);
    }

    @Override
    public void setP2bAssOn(boolean enabled) {
        // This is the same bypassed flag that setSpeakerParams checks.
        if (bypassed == enabled) {
            // A repeated value returns early, so the persisted value and the superclass are
            // updated only on a real change.
            return;
        }
        bypassed = enabled;
        onBypassChanged(enabled);
        super.setP2bAssOn(enabled);
    }

    /**
     * 数字混音的控制开关
     */
    public final void applyMuteSwitch(boolean flag) {
        // With flag false (not the music channel) it sets MIX_SWITCH_ADDR to 0x80 in byte 1 and
        // MIX_SWITCH_ADDR2 to zeros. With flag true it writes 0x80 to MUTE_SW_ADDR1 and {0,0,32,0}
        // to MUTE_SW_ADDR2. appId calls it with musicChannel after setDspEnabled.
        int[] data = new int[]{0, 0, 0, 0};
        if (!flag) {
            data[1] = 0x80;
            synchronized (this) {
                writeDspBlock(REG_ADI.MIX_SWITCH_ADDR.value, data);
                data[1] = 0;
                writeDspBlock(REG_ADI.MIX_SWITCH_ADDR2.value, data);
            }
        } else {
            data[1] = 0x80;
            synchronized (this) {
                writeDspBlock(REG_ADI.MUTE_SW_ADDR1.value, data);
                writeDspBlock(REG_ADI.MUTE_SW_ADDR2.value, 0, 0, 32, 0);
            }
        }
    }

    @Override
    public void cancelTask(int taskId) {
        // Resets one group of settings to defaults: 1 for EQ, 3 for surround and speaker gains, 4
        // for P2B bass and 5 for filters. Stored keys are removed first, and then the normal
        // setters rewrite chip state and persist the defaults again.
        super.cancelTask(taskId);
        switch (taskId) {
            case 1:
                settingStore.remove(STORE.CUSTOMS_EQ_MODE1.ordinal());
                settingStore.remove(STORE.CUSTOMS_EQ_MODE2.ordinal());
                settingStore.remove(STORE.MODE.ordinal());
                settingStore.remove(STORE.TYPE.ordinal());
                // eqMode is cleared to -1 and the type reset to BIT_27 before presets are rebuilt,
                // so the final eqMode(1) applies preset 1 to a freshly sized table.
                eqMode = -1;
                setType(EQType.BIT_27.value);
                clearCustomEqs();
                applyCustomModes();
                eqMode(1);
                break;
            case 3:
                settingStore.remove(STORE.SURRON.ordinal());
                settingStore.remove(STORE.SURRLEVEL.ordinal());
                settingStore.remove(STORE.SURRGAIN.ordinal());
                settingStore.remove(STORE.SURRMOED.ordinal());
                settingStore.remove(STORE.SPEAKER_GAINS.ordinal());
                setSurrOn(true);
                setTone(69632, 40);
                setTone(73728, 20);
                setTone(135168, 20);
                setTone(139264, 0);
                setTone(65536, 0);
                // field2Ic does nothing unless surroundOn is true, so it is raised just long
                // enough to write centered balance gains and then lowered again.
                surroundOn = true;
                field2Ic(new int[]{8, 8});
                setDspParam(65536, 20);
                surroundOn = false;
                subwooferGain = 0;
                setAmpEnabled(true);
                HandlerSound.subwoof(
                        ToolkitApp.getSystemProperty("ro.fyt.subwoof", DataSound.sSubWoofDef));
                // Restores the subwoofer filter nibbles to defaultSubHpf and defaultSubLpf. The
                // stored subLpfIndex and subHpfIndex are left unchanged.
                setSubFilter(REG.SUBHPF, defaultSubHpf);
                setSubFilter(REG.SUBLPF, defaultSubLpf);
                updateDspState();
                break;
            case 4:
                settingStore.remove(STORE.P2BASSON.ordinal());
                settingStore.remove(STORE.P2BFFREQ.ordinal());
                settingStore.remove(STORE.P2BRFREQ.ordinal());
                settingStore.remove(STORE.P2BFGAIN.ordinal());
                settingStore.remove(STORE.P2BRGAIN.ordinal());
                // setP2bFreq and setP2bGain write only when the cached index differs from 0, so a
                // side already at 0 gets no chip write here.
                onBypassChanged(true);
                setP2bFreq(65536, 0);
                setP2bFreq(131072, 0);
                setP2bGain(65536, 0);
                setP2bGain(131072, 0);
                break;
            case 5:
                settingStore.remove(STORE.HPFFA.ordinal());
                settingStore.remove(STORE.HPFFB.ordinal());
                settingStore.remove(STORE.HPFRA.ordinal());
                settingStore.remove(STORE.HPFRB.ordinal());
                // The 65568 and 131104 codes take 100 Hz units, so 200 means a 20000 Hz low-pass,
                // which setLpfCoef writes as pass-through.
                setHpfFreq(65552, defaultHpfFreq);
                setHpfFreq(131088, defaultHpfFreq);
                setHpfFreq(65568, 200);
                setHpfFreq(131104, 200);
                break;
            default:
                break;
        }
    }

    /**
     * 写入对应的强制静音的模式
     */
    public final void setOutputMute(boolean flag) {
        // On a non-music channel the mute word goes to MUTE_SW_ADDR1, and MUTE_SW_ADDR2 always
        // gets {0,0,32,0}. On the music channel the two mix-switch words are written as
        // complements: muting puts 0x80 in the first and 0 in the second, and unmuting does the
        // reverse.
        int[] data = new int[]{0, 0, 0, 0};
        int[] data2 = new int[]{0, 0, 32, 0};
        if (!musicChannel) {
            data[1] = flag ? 0x80 : 0;
            synchronized (this) {
                writeDspBlock(REG_ADI.MUTE_SW_ADDR1.value, data);
                writeDspBlock(REG_ADI.MUTE_SW_ADDR2.value, data2);
                return;
            }
        }
        data[1] = flag ? 0x80 : 0;
        synchronized (this) {
            writeDspBlock(REG_ADI.MIX_SWITCH_ADDR.value, data);
            data[1] = flag ? 0 : 0x80;
            writeDspBlock(REG_ADI.MIX_SWITCH_ADDR2.value, data);
        }
    }

    public void applyTimeAlignment(boolean on) {
        int[] data = new int[]{0, 0, 0, 1};
        // Turning on rewrites all five saved levels. Turning off stages {0,0,0,1} into four slots
        // starting at TIME_ALIGNMENT_FR (154..157), which is the same word writeSurroundLevel
        // produces for level 0.
        if (on) {
            writeSurroundLevel(69632, surrLevels[0]);
            writeSurroundLevel(73728, surrLevels[1]);
            writeSurroundLevel(135168, surrLevels[2]);
            writeSurroundLevel(139264, surrLevels[3]);
            writeSurroundLevel(65536, surrLevels[4]);
        } else {
            synchronized (this) {
                REG_ADI adi = REG_ADI.TIME_ALIGNMENT_FR;
                writeSafeloadParam(adi.value, 0, data);
                writeSafeloadParam(adi.value, 1, data);
                writeSafeloadParam(adi.value, 2, data);
                writeSafeloadParam(adi.value, 3, data);
                writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
            }
        }
    }

    public boolean needsEqUpdate(int[] current, int mode) {
        // Mode 0 always needs a refresh. For other modes the refresh is skipped only when the
        // current table already equals that preset value for value.
        if (mode == 0) {
            return true;
        }
        int[] stored = getEqCoefs(mode);
        return !(stored != null && Arrays.equals(current, stored));
    }

    public final boolean checkInitResult(int result, int step) {
        // A negative result pushes an on-screen failure message naming the step. The return value
        // tells the caller whether to continue.
        if (result < 0) {
            ObjApp.getInfoView().pushInfo(1, "Audio Init", "Audio initialization(" + step + ") failed! !",
                    Paint.Align.CENTER, 35, -65536, 60, 2147483392);
        }
        return result >= 0;
    }

    public void setDspEnabled(boolean enabled) {
        REG reg = REG.DSP1;
        // Read-modify-write of bit 7 of DSP1, leaving the other bits intact. Example: 0x12 becomes
        // 0x92 when enabling and stays 0x12 when disabling.
        int status = readReg(reg.value);
        writeReg(reg.value, enabled ? status | 0x80 : status & 0x7f);
    }

    @Override
    public void setEqBandValue(int band, int freq) {
        // eqTable stores eqParamNum values per band: frequency, gain index, q index. The bounds
        // check uses the q slot, so a band whose triple is incomplete is ignored. With three
        // values per band, band 3 uses slots 9, 10 and 11.
        int base = eqParamNum * band;
        int[] eq = this.eqTable;
        int qIndex = base + 2;
        if (eq.length <= qIndex) {
            return;
        }
        eq[base] = freq;
        int gainIndex = eq[base + 1];
        // A gain index of 21 or more would run past gainOffsetTable, so the coefficients are not
        // rewritten. The frequency is still stored and reported to the superclass.
        if (gainIndex < gainOffsetTable.length) {
            setEqCoef(band, eq[base], qFromIndex(eq[qIndex]), gainOffsetTable[gainIndex]);
        }
        super.setEqBandValue(band, freq);
        updateDspState();
    }

    public void applyEqBand(int band, int... params) {
        if (eqParamNum == params.length) {
            // Applies only when params has exactly eqParamNum values. The gain index is clamped to
            // 0..20, so an out-of-range stored value still produces a valid offset.
            int gainIndex = Math.max(0, Math.min(params[1], gainOffsetTable.length - 1));
            setEqCoef(band, params[0], qFromIndex(params[2]), gainOffsetTable[gainIndex]);
        }
    }

    @Override
    public void setLeftEqGain(int band, int gain) {
        int base = eqParamNum * band;
        int gainIndex = base + 1;
        int[] eq = this.eqTable;
        if (eq.length <= gainIndex + 1) {
            return;
        }
        // Despite the method name, this stores the band's gain index. gain must be 0..20 because
        // it indexes gainOffsetTable without clamping.
        eq[gainIndex] = gain;
        double freq = eq[base];
        setEqCoef(band, freq, qFromIndex(eq[base + 2]), gainOffsetTable[this.eqTable[gainIndex]]);
        super.setLeftEqGain(band, gain);
        updateDspState();
    }

    public void applyEqAll(int[] values) {
        // Integer division drops a trailing partial band. Each band goes through applyEqBand,
        // which computes and writes its coefficients.
        int bands = values.length / this.eqParamNum;
        for (int i = 0; i < bands; i++) {
            int[] params = new int[3];
            int paramNum = this.eqParamNum;
            params[0] = values[i * paramNum];
            params[1] = values[i * paramNum + 1];
            params[2] = values[paramNum * i + 2];
            applyEqBand(i, params);
        }
    }

    /**
     * 计算峰值滤波器的系数，前11段写入dsp，其余写入芯片的EQ寄存器
     */
    public final void setEqCoef(int band, double freq, double q, int gain) {
        // Bands 0..10 go to the DSP in 2^23 fixed point as five words at EQCOEF + band * 5.
        // Example: band 4 occupies addresses 20..24.
        if (band < 11) {
            // pow is 10^(gain/40), the square root of the linear gain ratio. Example: gain 6 gives
            // about 1.413. w is 2*pi*freq/48000, so 1000 Hz gives about 0.1309 rad.
            double pow = Math.pow(10.0, gain / 40.0);
            double w = 6.283185307179586 * freq / 48000.0;
            double cos = Math.cos(w);
            double alpha = Math.sin(w) / (q * 2.0);
            double alphaDiv = alpha / pow;
            double addOne = alphaDiv + 1.0;
            // a1 and a2 are stored with the sign opposite to b1's denominator form: a1 is +2*cos
            // and a2 is -(1 - alpha/A), both normalized by 1 + alpha/A.
            int a1 = (int) (2.0 * cos / addOne * 8.388608E06);
            int a2 = (int) (-(1.0 - alphaDiv) / addOne * 8.388608E06);
            double alphaMul = pow * alpha;
            int b0 = (int) ((alphaMul + 1.0) / addOne * 8.388608E06);
            int b1 = (int) (cos * -2.0 / addOne * 8.388608E06);
            int b2 = (int) ((1.0 - alphaMul) / addOne * 8.388608E06);
            // A gain of 0 skips the rounding of the formula and writes an exact identity: b0 =
            // 2^23 (1.0) and every other coefficient 0.
            if (gain == 0) {
                b0 = 8388608;
                b2 = 0;
                a1 = 0;
                b1 = 0;
                a2 = 0;
            }
            int addr = REG_ADI.EQCOEF.value + band * 5;
            synchronized (this) {
                writeSafeloadParam(addr, 0, Utils.byteIndex(b0, 3), Utils.byteIndex(b0, 2),
                        Utils.byteIndex(b0, 1), Utils.byteIndex(b0, 0));
                writeSafeloadParam(addr, 1, Utils.byteIndex(b1, 3), Utils.byteIndex(b1, 2),
                        Utils.byteIndex(b1, 1), Utils.byteIndex(b1, 0));
                writeSafeloadParam(addr, 2, Utils.byteIndex(b2, 3), Utils.byteIndex(b2, 2),
                        Utils.byteIndex(b2, 1), Utils.byteIndex(b2, 0));
                writeSafeloadParam(addr, 3, Utils.byteIndex(a1, 3), Utils.byteIndex(a1, 2),
                        Utils.byteIndex(a1, 1), Utils.byteIndex(a1, 0));
                writeSafeloadParam(addr, 4, Utils.byteIndex(a2, 3), Utils.byteIndex(a2, 2),
                        Utils.byteIndex(a2, 1), Utils.byteIndex(a2, 0));
                writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
            }
            Log.e("C32107S", " EQ Coef--> freq : " + freq + " gain : " + gain + " index : " + band);
            return;
        }
        // Bands 27 and above are ignored. Bands 11..26 are written to the chip's own EQ registers
        // through a selector.
        if (band >= 27) {
            return;
        }
        int selector;
        // BIT_27 maps band 11..26 to selector 0x20..0x2F. Example: band 11 gives 0x20 and band 26
        // gives 0x2F. With BIT_16 only bands 11..15 reach this point, giving 0x2B..0x2F.
        switch (eqType) {
            case BIT_16:
                if (band >= 0 && band < 16) {
                    selector = band | 0x20;
                    break;
                }
                selector = -1;
                break;
            case BIT_27:
                if (band >= 11 && band < 27) {
                    selector = band - 11 | 0x20;
                    break;
                }
                selector = -1;
                break;
            default:
                selector = band;
                break;
        }
        if (selector < 0) {
            return;
        }
        // This path uses 2^27 scaling. alpha is also multiplied by 10^(|gain|/40), so larger
        // boosts or cuts widen the band. Example: gain -6 gives powAbs about 1.413 and pow about
        // 0.708.
        double pow = Math.pow(10.0, gain / 40.0);
        double powAbs = Math.pow(10.0, Math.abs(gain) / 40.0);
        double w = 6.283185307179586 * freq / 48000.0;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (q * 2.0 / powAbs);
        double alphaDiv = alpha / pow;
        double addOne = alphaDiv + 1.0;
        int a1 = (int) (cos * 2.0 / addOne * 1.34217728E08);
        int a2 = (int) (-(1.0 - alphaDiv) / addOne * 1.34217728E08);
        double alphaMul = alpha * pow;
        int b0 = (int) ((alphaMul + 1.0) / addOne * 1.34217728E08);
        int b1 = (int) (cos * -2.0 / addOne * 1.34217728E08);
        int b2 = (int) ((1.0 - alphaMul) / addOne * 1.34217728E08);
        Log.e("C32107S", "11 EQ Coef--> freq : " + freq + " gain : " + gain + " index : " + band);
        // The selector must be written before the 20 coefficient bytes: b0, b1, b2, a1, a2, each
        // most significant byte first.
        writeReg(REG.EQCOEFSELECTOR.value, selector);
        writeReg(REG.EQCOEF.value,
                Utils.byteIndex(b0, 3), Utils.byteIndex(b0, 2), Utils.byteIndex(b0, 1), Utils.byteIndex(b0, 0),
                Utils.byteIndex(b1, 3), Utils.byteIndex(b1, 2), Utils.byteIndex(b1, 1), Utils.byteIndex(b1, 0),
                Utils.byteIndex(b2, 3), Utils.byteIndex(b2, 2), Utils.byteIndex(b2, 1), Utils.byteIndex(b2, 0),
                Utils.byteIndex(a1, 3), Utils.byteIndex(a1, 2), Utils.byteIndex(a1, 1), Utils.byteIndex(a1, 0),
                Utils.byteIndex(a2, 3), Utils.byteIndex(a2, 2), Utils.byteIndex(a2, 1), Utils.byteIndex(a2, 0));
    }

    @Override
    public void setRightEqGain(int band, int q) {
        int base = eqParamNum * band;
        int qIndex = base + 2;
        int[] eq = this.eqTable;
        if (eq.length <= qIndex) {
            return;
        }
        // Despite the method name, this stores the band's q index, which qFromIndex turns into Q.
        // The coefficients are rewritten only if the stored gain index is within gainOffsetTable.
        eq[qIndex] = q;
        int gainIndex = eq[base + 1];
        if (gainIndex < gainOffsetTable.length) {
            setEqCoef(band, eq[base], qFromIndex(eq[qIndex]), gainOffsetTable[gainIndex]);
        }
        super.setRightEqGain(band, q);
        updateDspState();
    }

    /**
     * 默认EQ且HPF都为默认值时置位SETUP的bit7
     */
    public void updateDspState() {
        // Bit 7 of SETUP is set only when preset 1 is active and all four filter values equal {20,
        // 200, 20, 200}. The register is written only when the bit must flip, which avoids
        // redundant I2C writes.
        int flags = readReg(REG.SETUP.value);
        int[] flag = new int[]{
                defaultHpfFreq, 200, defaultHpfFreq, 200
        };
        boolean isZ = eqMode == 1 && Arrays.equals(hpfParams, flag);
        if ((isZ && ((flags & 0x80) == 0)) || (!isZ && ((flags & 0x80) != 0))) {
            writeReg(REG.SETUP.value, isZ ? flags | 0x80 : flags & 0x7f);
        }
    }

    public void clearEqGain(EQType type) {
        // Clears bit 6 of the 16 registers from EQ_FRONT_GAIN_BASE (1552..1567), keeping their
        // other bits.
        for (int i = 0; i < 16; i++) {
            int out = readReg(REG.EQ_FRONT_GAIN_BASE.value + i);
            writeReg(REG.EQ_FRONT_GAIN_BASE.value + i, out & 0xBF);
        }
    }

    public boolean setSpeakerGainRegs(int addr, int speakerIndex, int gain) {
        boolean result = false;
        // An address of 0 or less means no DSP target, and nothing happens. setDspParam passes -1
        // for code 65536 and unknown codes. The gain arriving here is already 40 minus the UI
        // value, so subtracting it from 40 again stores the UI value.
        if (addr > 0) {
            int lastGain = speakerGains[speakerIndex];
            if (lastGain != (40 - gain)) {
                speakerGains[speakerIndex] = 40 - gain;
                STORE store = STORE.SPEAKER_GAINS;
                settingStore.putIntArray(store.ordinal(), speakerGains);
                settingStore.flush(store.ordinal());
                result = true;
            }
            Log.e("C32107S", "fieldToSpeaker index: " + speakerIndex + " gain: " + gain + " reg: "
                    + String.format("%04X", Integer.valueOf(addr)));
            // The DSP is written even when the stored value did not change. Example: UI value 15
            // gives gain 25, so speakerGainTable[25] goes to slot 0 and zeroCoefs to slot 1, then
            // the core register commits both.
            synchronized (this) {
                writeSafeloadParam(addr, 0, speakerGainTable[gain]);
                writeSafeloadParam(addr, 1, zeroCoefs);
                writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
            }
        }
        return result;
    }

    @Override
    public void setLoweringNoise(boolean loweringNoise) {
        super.setLoweringNoise(loweringNoise);
        // Turning noise lowering off while outputs are faded restores balance gains and resets the
        // silence counter.
        if (!loweringNoise && fadeActive) {
            fadeActive = false;
            field2Ic(null);
            spectrumCounter = 0;
        }
    }

    public void applySubwooferFreq() {
        // Only with the subwoofer on and sync enabled. The level is then 0 at volume 0 and 10
        // otherwise, so SWL gets 128 or 160.
        if (subwooferOn && subwooferSync) {
            int level = subwooferIndex(subwooferGain);
            writeReg(REG.SWL.value, swlTable[level]);
        }
    }

    public int subwooferIndex(int level) {
        // With sync enabled the requested level is replaced by 0 or 10 depending on whether
        // mainVolume is 0.
        if (subwooferSync) {
            level = mainVolume == 0 ? 0 : 10;
        }
        return level;
    }

    @Override
    public void setType(int id) {
        EQType type = null;
        // Id 0 selects BIT_16 with 16 bands and id 1 selects BIT_27 with 27 bands. Other ids, or
        // the current type, leave the table alone but are still passed to the superclass.
        if (id == EQType.BIT_16.value) {
            type = EQType.BIT_16;
        } else if (id == EQType.BIT_27.value) {
            type = EQType.BIT_27;
        }
        if (type != null && type != eqType) {
            eqType = type;
            int bands = type == EQType.BIT_16 ? 16 : 27;
            eqBandCount = bands;
            // eqTable is reallocated at the new size before getEqCoefs pads or cuts the current
            // preset to fit. The gain bits are cleared and every band rewritten.
            this.eqTable = new int[bands * eqParamNum];
            applyCustomModes();
            int[] eq = getEqCoefs(eqMode);
            int[] table = this.eqTable;
            System.arraycopy(eq, 0, table, 0, table.length);
            clearEqGain(eqType);
            applyEqAll(eq);
        }
        super.setType(id);
    }

    @Override
    public boolean dispatchCommand(int audiostate, IModuleCallback request) {
        int[] eq = this.eqTable;
        // Answers UI queries by code. Multi-value answers send a key (band number, speaker code or
        // filter code) with each value. Codes not listed go to the superclass, and handled codes
        // return true.
        switch (audiostate) {
            case 9:
                for (int i = 0; i < eqBandCount; i++) {
                    // Code 9 reports each band's gain index plus getEqBandGain(i). Code 20 adds
                    // getRightEqGain(i) to the q index in the same way.
                    sendToClient(request, audiostate, i, eq[eqParamNum * i + 1] + getEqBandGain(i));
                }
                break;
            case 10:
                sendToClient(request, audiostate, eqMode);
                break;
            case 18:
                for (int i = 0; i < eqBandCount; i++) {
                    sendToClient(request, audiostate, i, eq[eqParamNum * i]);
                }
                break;
            case 20:
                for (int i = 0; i < eqBandCount; i++) {
                    sendToClient(request, audiostate, i, eq[eqParamNum * i + 2] + getRightEqGain(i));
                }
                break;
            case 26:
                sendToClient(request, audiostate, subwooferGain);
                break;
            case 27:
                sendToClient(request, audiostate, 0, subLpfIndex);
                sendToClient(request, audiostate, 256, subHpfIndex);
                break;
            case 28:
                sendToClient(request, audiostate, bypassed ? 1 : 0);
                break;
            case 29:
                sendToClient(request, audiostate, 65536, frontFilterParams[1]);
                sendToClient(request, audiostate, 131072, rearFilterParams[1]);
                break;
            case 30:
                sendToClient(request, audiostate, 65536, frontFilterParams[0]);
                sendToClient(request, audiostate, 131072, rearFilterParams[0]);
                break;
            case 31:
                sendToClient(request, audiostate, 65552, hpfParams[0]);
                sendToClient(request, audiostate, 65568, hpfParams[1]);
                sendToClient(request, audiostate, 131088, hpfParams[2]);
                sendToClient(request, audiostate, 131104, hpfParams[3]);
                break;
            case 32:
                sendToClient(request, audiostate, outputMuted ? 1 : 0);
                break;
            case 33:
                sendToClient(request, audiostate, surrMode);
                break;
            case 34:
                sendToClient(request, audiostate, 69632, surrLevels[0]);
                sendToClient(request, audiostate, 73728, surrLevels[1]);
                sendToClient(request, audiostate, 135168, surrLevels[2]);
                sendToClient(request, audiostate, 139264, surrLevels[3]);
                sendToClient(request, audiostate, 65536, surrLevels[4]);
                break;
            case 35:
                sendToClient(request, audiostate, 1, surrMode1Params[0]);
                sendToClient(request, audiostate, 2, surrMode2Params[0]);
                break;
            case 36:
                sendToClient(request, audiostate, new int[]{65536, frontFilterParams[0], frontFilterParams[1]});
                sendToClient(request, audiostate, new int[]{131072, rearFilterParams[0], rearFilterParams[1]});
                break;
            case 37:
                sendToClient(request, audiostate, eqType.value);
                break;
            case 38:
                sendToClient(request, audiostate, subwooferOn ? 1 : 0);
                break;
            case 53:
                sendToClient(request, audiostate, 69632, speakerGains[0]);
                sendToClient(request, audiostate, 73728, speakerGains[1]);
                sendToClient(request, audiostate, 135168, speakerGains[2]);
                sendToClient(request, audiostate, 139264, speakerGains[3]);
                sendToClient(request, audiostate, 65536, speakerGains[4]);
                break;
            case 54:
                sendToClient(request, audiostate, 1, surrMode1Params[1]);
                sendToClient(request, audiostate, 2, surrMode2Params[1]);
                break;
            case 55:
                sendToClient(request, audiostate, surroundOn ? 1 : 0);
                break;
            case 56:
                sendToClient(request, audiostate, 0, lowPassFilterMode);
                sendToClient(request, audiostate, 16, highPassFilterMode);
                break;
            case 58:
                sendToClient(request, audiostate, subwooferSync ? 1 : 0);
                break;
            case 59:
                sendToClient(request, audiostate, subwooferPhase ? 1 : 0);
                break;
            default:
                return super.dispatchCommand(audiostate, request);
        }
        return true;
    }

    public int[] getEqCoefs(int customId) {
        // Returns a copy sized for the current type. A shorter source is padded by repeating from
        // its start: 48 values for 27 bands gives those 48, then the first 33 again. A longer
        // source is cut to the current size.
        int band = eqType == EQType.BIT_16 ? 16 : 27;
        int[] data = null;
        int[] eqCoefs = getCustomEq(customId);
        // No stored preset for this id falls back to eqDefaultParams, so the result is never null.
        if (eqCoefs == null) {
            eqCoefs = eqDefaultParams;
        }
        if (eqCoefs != null) {
            int length = eqCoefs.length;
            int paramNum = this.eqParamNum;
            if (length == band * paramNum) {
                data = Arrays.copyOf(eqCoefs, eqCoefs.length);
            } else if (length < band * paramNum) {
                data = new int[paramNum * band];
                System.arraycopy(eqCoefs, 0, data, 0, length);
                System.arraycopy(eqCoefs, 0, data, length, band * this.eqParamNum - length);
            } else {
                data = Arrays.copyOf(eqCoefs, band * paramNum);
            }
        }
        return data;
    }

    public void setHpfCoef(int freq, int index) {
        Log.e(TAG, " 32107 HpfCoefSet selector : " + index + " set freq : " + freq);
        // Only selectors 0..3 are accepted. FA writes to EQ1940Dual30B1 and every other selector
        // to EQ1940Dual40B1.
        if (index < HPF.FA.value || index > HPF.RB.value) {
            return;
        }
        // High-pass coefficients in 2^23 fixed point, with b2 equal to b0. Example: 80 Hz gives w
        // = 2*pi*80/48000, about 0.0105 rad.
        double radianFreq = freq * 6.283185307179586 / 48000.0;
        double cosFre = Math.cos(radianFreq);
        double sinFre = Math.sin(radianFreq);
        double q = highPassFilterMode == 2 ? (2.0 / Math.sqrt(3.0)) : Math.sqrt(2.0);
        double alpha = sinFre / q;
        double addOne = 1 + alpha;
        int b0 = (int) (((1.0 + cosFre) / 2) / addOne * 8.388608E06);
        int b1 = (int) (-(1.0 + cosFre) / addOne * 8.388608E06);
        int b2 = b0;
        int a1 = (int) ((2 * cosFre) / addOne * 8.388608E06);
        int a2 = (int) ((alpha - 1) / addOne * 8.388608E06);
        // Exactly 20 Hz is written as an identity filter (b0 = 1 << 23, all else 0), which is why
        // 20 serves as the off value.
        if (freq == 20) {
            b0 = 1 << 23;
            b1 = 0;
            b2 = 0;
            a1 = 0;
            a2 = 0;
        }
        int addr = index == HPF.FA.value ? REG_ADI.EQ1940Dual30B1.value : REG_ADI.EQ1940Dual40B1.value;
        synchronized (this) {
            writeSafeloadParam(addr, 0, Utils.byteIndex(b0, 3), Utils.byteIndex(b0, 2),
                    Utils.byteIndex(b0, 1), Utils.byteIndex(b0, 0));
            writeSafeloadParam(addr, 1, Utils.byteIndex(b1, 3), Utils.byteIndex(b1, 2),
                    Utils.byteIndex(b1, 1), Utils.byteIndex(b1, 0));
            writeSafeloadParam(addr, 2, Utils.byteIndex(b2, 3), Utils.byteIndex(b2, 2),
                    Utils.byteIndex(b2, 1), Utils.byteIndex(b2, 0));
            writeSafeloadParam(addr, 3, Utils.byteIndex(a1, 3), Utils.byteIndex(a1, 2),
                    Utils.byteIndex(a1, 1), Utils.byteIndex(a1, 0));
            writeSafeloadParam(addr, 4, Utils.byteIndex(a2, 3), Utils.byteIndex(a2, 2),
                    Utils.byteIndex(a2, 1), Utils.byteIndex(a2, 0));
            writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
        }
    }

    /**
     * 芯片初始化：复位后写入寄存器表和dsp程序，失败时复位芯片重试
     */
    @Override
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();
        // Silence-fade state restarts from the current noise-lowering flag, so a fade active
        // before reinitialization stays active.
        fadeActive = loweringNoise;
        if (programData == null) {
            programData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.c32107s_program_data_ic_1, 16);
        }
        if (paramData == null) {
            paramData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.c32107s_param_data_ic_1, 16);
        }
        int attempt = 0;
        int result = 0;
        // Retries up to 50 times. dspReady is cleared first so DSP writes from other calls are
        // dropped while the chip is reset.
        while (true) {
            attempt++;
            dspReady = false;
            writeReg(REG.RESET.value, 129);
            // Walks the table as address/value pairs. The 65535/255 pair is skipped, and the first
            // negative I2C result stops the pass.
            int count = initRegisterTable.length / 2;
            for (int n = 0; n < count; n++) {
                int addr = initRegisterTable[n * 2];
                int value = initRegisterTable[n * 2 + 1];
                if (addr == 65535 && value == 255) {
                    continue;
                }
                result = writeReg(addr, value);
                if (result < 0) {
                    break;
                }
            }
            // A register failure before the 50th attempt resets the chip and retries. On the 50th
            // attempt the failure no longer resets, and the DSP load below is still tried.
            if (result < 0 && attempt < 50) {
                resetChip();
            } else {
                // Sets up the chip's four register-side IIR filters at 20 Hz with Q 0.7.
                // setIirCoef replaces any frequency of 20 or less with 1 Hz.
                setIirCoef(defaultHpfFreq, HPF.FA.value, 0.7);
                setIirCoef(defaultHpfFreq, HPF.FB.value, 0.7);
                setIirCoef(defaultHpfFreq, HPF.RA.value, 0.7);
                setIirCoef(defaultHpfFreq, HPF.RB.value, 0.7);
                setIirGain(IIR.A, iirParamA);
                setIirGain(IIR.B, iirParamB);
                loud(loudnessOn ? 1 : 0);
                Utils.sleep(100L);
                // dspReady must be true before these writes, since writeDspRegs returns 0
                // otherwise and every comparison below would fail.
                dspReady = true;
                REG_ADI core = REG_ADI.REG_COREREGISTER_IC_1_ADDR;
                // Each write is compared with its data length plus 2, the count of the two address
                // bytes plus data that writeDspRegs hands to i2cDevice.write. The first mismatch
                // fails the attempt.
                if (writeDspRegs(core.value, zeroCurve) == zeroCurve.length + 2
                        && writeDspRegs(REG_ADI.PROGRAM_ADDR_IC_1.value, programData) == programData.length + 2
                        && writeDspRegs(REG_ADI.PARAM_ADDR_IC_1.value, paramData) == paramData.length + 2
                        && writeDspRegs(core.value, dspParamBlock) == dspParamBlock.length + 2
                        && writeDspRegs(core.value, dspInitBlock) == dspInitBlock.length + 2) {
                    result = 1;
                } else {
                    result = -1;
                }
                if (result < 0 && attempt < 50) {
                    resetChip();
                }
            }
            // A failed attempt loops again. After 50 attempts the negative result goes to
            // checkInitResult, which shows a message and stops initialization.
            if (attempt < 50 && result < 0) {
                continue;
            }
            if (!checkInitResult(result, 1)) {
                return;
            }
            // Replays persisted state in order: EQ preset, the four filters, bass enhance,
            // surround and time alignment, phat and sphat, default gains, speaker gains, source
            // routing, subwoofer, SETUP bit 7 and finally the volume. setSurrOn returns at once
            // here because its argument equals outputMuted, so applyTimeAlignment does the write.
            onModeChanged(eqMode);
            setHpfCoef(hpfParams[0], HPF.FA.value);
            setLpfCoef(hpfParams[1] * 100, HPF.FB.value);
            setHpfCoef(hpfParams[2], HPF.RA.value);
            setLpfCoef(hpfParams[3] * 100, HPF.RB.value);
            setSpeakerParams(65536, frontFilterParams[0], frontFilterParams[1]);
            setSpeakerParams(131072, rearFilterParams[0], rearFilterParams[1]);
            setSurrOn(outputMuted);
            setSurrMode(surrMode);
            applyTimeAlignment(outputMuted);
            setIirParam(1, surrMode1Params[0]);
            setIirParam(2, surrMode2Params[0]);
            setBalanceParam(2, surrMode2Params[1]);
            writeReg(REG.FR.value, mutedGainTable[0]);
            writeReg(REG.RL.value, mutedGainTable[0]);
            writeReg(REG.RR.value, mutedGainTable[0]);
            writeReg(REG.SWR.value, mutedGainTable[0]);
            setDspParam(69632, speakerGains[0]);
            setDspParam(73728, speakerGains[1]);
            setDspParam(135168, speakerGains[2]);
            setDspParam(139264, speakerGains[3]);
            setDspParam(65536, speakerGains[4]);
            appId(DataMain.sAppId);
            setAmpEnabled(subwooferOn);
            subwoof(subwooferGain);
            setSubFilter(REG.SUBHPF, subHpfIndex);
            setSubFilter(REG.SUBLPF, subLpfIndex);
            setSubwooferPhase(subwooferPhase);
            updateDspState();
            setVolumeNoAnim(DataSound.sVolDst);
            return;
        }
    }

    /**
     * 计算高通滤波器的系数并写入IIR寄存器
     */
    public void setIirCoef(int freq, int index, double q) {
        // Selectors 0..3 only, in 2^27 fixed point. Unlike setHpfCoef, alpha divides by 2*q, and
        // b0 is sent again in the b2 position.
        if (index >= 0 && index <= 3) {
            double radianFreq = (freq <= 20 ? 1 : freq) * 6.283185307179586 / 48000.0;
            double cosFre = Math.cos(radianFreq);
            double alpha = Math.sin(radianFreq) / (q * 2.0);
            double onePlusCos = cosFre + 1.0;
            double addOne = alpha + 1.0;
            int b0 = (int) (onePlusCos / 2.0 / addOne * 1.34217728E08);
            int b1 = (int) (-onePlusCos / addOne * 1.34217728E08);
            int a1 = (int) (cosFre * 2.0 / addOne * 1.34217728E08);
            int a2 = (int) ((alpha - 1.0) / addOne * 1.34217728E08);
            writeReg(REG.IIRCOEFSELECTOR.value, index);
            writeReg(REG.IIRCOEF.value,
                    Utils.byteIndex(b0, 3), Utils.byteIndex(b0, 2), Utils.byteIndex(b0, 1), Utils.byteIndex(b0, 0),
                    Utils.byteIndex(b1, 3), Utils.byteIndex(b1, 2), Utils.byteIndex(b1, 1), Utils.byteIndex(b1, 0),
                    Utils.byteIndex(b0, 3), Utils.byteIndex(b0, 2), Utils.byteIndex(b0, 1), Utils.byteIndex(b0, 0),
                    Utils.byteIndex(a1, 3), Utils.byteIndex(a1, 2), Utils.byteIndex(a1, 1), Utils.byteIndex(a1, 0),
                    Utils.byteIndex(a2, 3), Utils.byteIndex(a2, 2), Utils.byteIndex(a2, 1), Utils.byteIndex(a2, 0));
        }
    }

    @Override
    public void applyEq(int... values) {
        // Only a two-value call does anything: it writes the first value to BEEP_LEVEL and the
        // second to BEEP_TYPE.
        if (values != null && values.length == 2) {
            writeReg(REG.BEEP_LEVEL.value, values[0]);
            writeReg(REG.BEEP_TYPE.value, values[1]);
        }
    }

    public void selectIirCoef(int index) {
        // The next IIRCOEF write lands in the coefficient set chosen here. setIirGain relies on
        // this order.
        writeReg(REG.IIRCOEFSELECTOR.value, index);
    }

    public void setLpfCoef(int freq, int index) {
        // freq is in Hz, and callers pass hpfParams times 100. FB writes to EQ1940Dual10B1 and
        // every other selector to EQ1940Dual20B1.
        if (index < HPF.FA.value || index > HPF.RB.value) {
            return;
        }
        Log.e(TAG, " 32107 lpfCoefSet selector : " + index + " set freq : " + freq);
        double radianFreq = freq * 6.283185307179586 / 48000.0;
        double cosFre = Math.cos(radianFreq);
        double sinFre = Math.sin(radianFreq);
        double q = lowPassFilterMode == 2 ? (2.0 / Math.sqrt(3.0)) : Math.sqrt(2.0);
        double alpha = sinFre / q;
        double addOne = 1 + alpha;
        // Low-pass form with b0 = b2 = (1 - cos)/2 and b1 = 1 - cos, normalized by 1 + alpha and
        // scaled by 2^23. Exactly 20000 Hz is written as an identity filter.
        int b0 = (int) (((1.0 - cosFre) / 2) / addOne * 8.388608E06);
        int b1 = (int) ((1.0 - cosFre) / addOne * 8.388608E06);
        int b2 = b0;
        int a1 = (int) ((2 * cosFre) / addOne * 8.388608E06);
        int a2 = (int) ((alpha - 1) / addOne * 8.388608E06);
        if (freq == 20000) {
            b0 = 1 << 23;
            b1 = 0;
            b2 = 0;
            a1 = 0;
            a2 = 0;
        }
        int addr = index == HPF.FB.value ? REG_ADI.EQ1940Dual10B1.value : REG_ADI.EQ1940Dual20B1.value;
        synchronized (this) {
            writeSafeloadParam(addr, 0, Utils.byteIndex(b0, 3), Utils.byteIndex(b0, 2),
                    Utils.byteIndex(b0, 1), Utils.byteIndex(b0, 0));
            writeSafeloadParam(addr, 1, Utils.byteIndex(b1, 3), Utils.byteIndex(b1, 2),
                    Utils.byteIndex(b1, 1), Utils.byteIndex(b1, 0));
            writeSafeloadParam(addr, 2, Utils.byteIndex(b2, 3), Utils.byteIndex(b2, 2),
                    Utils.byteIndex(b2, 1), Utils.byteIndex(b2, 0));
            writeSafeloadParam(addr, 3, Utils.byteIndex(a1, 3), Utils.byteIndex(a1, 2),
                    Utils.byteIndex(a1, 1), Utils.byteIndex(a1, 0));
            writeSafeloadParam(addr, 4, Utils.byteIndex(a2, 3), Utils.byteIndex(a2, 2),
                    Utils.byteIndex(a2, 1), Utils.byteIndex(a2, 0));
            writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
        }
    }

    @Override
    public void appId(int source) {
        // The source is overridden in order: an active phone call forces 2, then
        // DataMain.sAppIdForce, if 0 or more, wins over both.
        if (DataBt.sPhoneWork == 1) {
            source = 2;
        }
        int fixedSource = DataMain.sAppIdForce;
        if (fixedSource >= 0) {
            source = fixedSource;
        }
        this.lastSource = source;
        //获取透传通道
        int signal = intParams.get(source) & 0xf;
        if (signal < 0) {
            signal = CHANNEL.MUSIC.value;
        }
        musicChannel = signal == CHANNEL.MUSIC.value;
        CustomerBase mode = DataCustomer.sCustomer;
        boolean customSwitching;
        if (mode != null && mode.isForceArmAnalog()) {
            musicChannel = false;
            customSwitching = true;
        } else {
            customSwitching = false;
        }
        if (!customSwitching && source == 1) {
            ModeHandler module = DataChip.sChip;
            if (module != null && ((Chip) module).isExtended()) {
                musicChannel = false;
                customSwitching = true;
            }
        }
        // Only while sound is lowered does the code switch the Android audio route. Source 2
        // always gets 0, and a non-music source without custom switching gets 1.
        if (soundLowered) {
            int audioSelect = musicChannel ? 1 : 0;
            if (source == 2) {
                musicChannel = false;
                audioSelect = 0;
            } else if (audioSelect == 0) {
                audioSelect = customSwitching ? 0 : 1;
            }
            //通过AudioManager的隐藏接口切换音频输出
            if (Reflection.getMethod(AudioManager.class.getName(), "setVoiceSwitch2iis",
                    new Class[]{boolean.class}) != null) {
                Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setVoiceSwitch2iis",
                        new Class[]{boolean.class}, audioSelect != 0);
                Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setAudioSwitch2iis",
                        new Class[]{boolean.class}, audioSelect != 0);
            } else {
                Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setWiredDeviceConnectionState",
                        new Class[]{int.class, int.class, String.class, String.class}, 8, audioSelect ^ 1, "", "");
            }
        }
        // The DSP enable bit, the mute switch and the channel register are written after the route
        // is chosen. All three follow musicChannel and signal.
        setDspEnabled(musicChannel);
        //开启数字混音
        applyMuteSwitch(musicChannel);
        //设置对应的信道
        writeReg(REG.CHANNEL.value, signal);
        // Applies the stored level for the source's mapped slot. Sources without a slot in 0..47
        // get no write.
        int slotIndex = DataSound.APP_ID_MAP_SB[source];
        if (slotIndex >= 0 && slotIndex < 48) {
            sb(slotIndex, DataSound.SB_SRC[slotIndex]);
        }
    }

    public void setSurround(boolean on) {
        // Sets or clears the same MIXON bits 4..6 as onIdle and mutes the DSP output to match.
        if (mixMuted == on) {
            return;
        }
        mixMuted = on;
        REG reg = REG.MIXON;
        int value = readReg(reg.value);
        writeReg(reg.value, on ? value | 0x70 : value & 0x8f);
        setOutputMute(on);
        // When isFullFeatured is false, routing is moved: turning on switches to source 0 unless
        // the last source is on MUSIC, and turning off returns to the current app's source under
        // the same rule.
        if (!isFullFeatured()) {
            int sourceId = DataMain.sAppId;
            if (on && getSourceState(lastSource) != 1) {
                appId(0);
            } else if (!on && getSourceState(sourceId) != 1) {
                appId(sourceId);
            }
        }
    }

    @Override
    public void setDspParam(int speakerIndex, int gain) {
        // UI gain 0..40 is inverted for the DSP table. Example: UI 15 gives 25.
        int gainUiConvert = 40 - gain;
        Log.e("C32107S", "speakerGain index: " + speakerIndex + " gain: " + gain + " value: " + gainUiConvert);
        int addr = -1;
        int outputId = 1;
        switch (speakerIndex) {
            case 65536: {
                if (speakerGains[4] != gain) {
                    speakerGains[4] = gain;
                    STORE store = STORE.SPEAKER_GAINS;
                    settingStore.putIntArray(store.ordinal(), speakerGains);
                    settingStore.flush(store.ordinal());
                    super.setDspParam(speakerIndex, gain);
                }
                // Code 65536 writes the FL and RL registers with 180 - gain. Example: 20 gives
                // 160, 0 gives 180 and 40 gives 140. addr stays -1, so setSpeakerGainRegs does
                // nothing for this code.
                int value = 20 - gain + 160;
                writeReg(REG.FL.value, value);
                writeReg(REG.RL.value, value);
                outputId = -1;
                break;
            }
            // outputId is the speakerGains index for each DSP balance address. 73728 keeps the
            // initial outputId of 1.
            case 69632:
                addr = REG_ADI.BAL_GAIN_FL_ADDRL.value;
                outputId = 0;
                break;
            case 73728:
                addr = REG_ADI.BAL_GAIN_FR_ADDRL.value;
                break;
            case 135168:
                outputId = 2;
                addr = REG_ADI.BAL_GAIN_RL_ADDRL.value;
                break;
            case 139264:
                outputId = 3;
                addr = REG_ADI.BAL_GAIN_RR_ADDRL.value;
                break;
            default:
                outputId = -1;
                break;
        }
        if (setSpeakerGainRegs(addr, outputId, gainUiConvert)) {
            super.setDspParam(speakerIndex, gain);
        }
    }

    public void setBassEnhance(REG reg, int index, int level) {
        // An out-of-range frequency index or level becomes 0.
        if (index > 7) {
            index = 0;
        }
        if (level > 12) {
            level = 0;
        }
        // The switch word's last byte is 0 only when both index and level are nonzero, and 1
        // otherwise.
        int[] value = new int[]{0, 0, 0, 0};
        if (level != 0 && index != 0) {
            value[3] = 0;
        } else {
            value[3] = 1;
        }
        synchronized (this) {
            // Coefficients are written only for a nonzero level. The front side stages five words
            // from BASS_ENHANCE_ADDR2 (115..119) and the rear side from BASS_ENHANCE_ADDR22
            // (124..128). Each side's switch word is written last, so it is written even when no
            // coefficients were.
            if (reg == REG.P2B_FRONT) {
                if (level != 0) {
                    writeDspBlock(REG_ADI.BASS_ENHANCE_ADDR0.value, bassEnhanceTable0[index]);
                    writeDspBlock(REG_ADI.BASS_ENHANCE_ADDR1.value, bassEnhanceTable6[level]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR2.value, 0, bassEnhanceTable1[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR2.value, 1, bassEnhanceTable2[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR2.value, 2, bassEnhanceTable3[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR2.value, 3, bassEnhanceTable4[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR2.value, 4, bassEnhanceTable5[index]);
                    writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
                }
                writeDspBlock(REG_ADI.SWITCH_BASS_ENHANCE_ADDR_F.value, value);
            } else {
                if (level != 0) {
                    writeDspBlock(REG_ADI.BASS_ENHANCE_ADDR20.value, bassEnhanceTable0[index]);
                    writeDspBlock(REG_ADI.BASS_ENHANCE_ADDR21.value, bassEnhanceTable6[level]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR22.value, 0, bassEnhanceTable1[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR22.value, 1, bassEnhanceTable2[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR22.value, 2, bassEnhanceTable3[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR22.value, 3, bassEnhanceTable4[index]);
                    writeSafeloadParam(REG_ADI.BASS_ENHANCE_ADDR22.value, 4, bassEnhanceTable5[index]);
                    writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
                }
                writeDspBlock(REG_ADI.SWITCH_BASS_ENHANCE_ADDR_R.value, value);
            }
        }
    }

    @Override
    public void setDspFlag(boolean flag) {
        // Acts only when flag equals surroundOn, then sets surroundOn to its inverse. Ending with
        // surroundOn true reapplies balance gains at once.
        if (surroundOn != flag) {
            return;
        }
        surroundOn = !flag;
        if (surroundOn) {
            field2Ic(null);
        }
        super.setDspFlag(flag);
    }

    @Override
    public int[] buildSoundArray() {
        int[] datas = new int[16];
        // Reads 32 bytes from SPECTRUM and combines each pair into a 16-bit value, high byte
        // first. Any value of 5 or more, or an active effect, counts as sound.
        int[] spectrumData = readDspBlock(REG.SPECTRUM.value, 32);
        boolean hasVol = false;
        for (int i = 0; i < 16; i++) {
            datas[i] = ((spectrumData[i * 2] & 0xff) << 8) | (spectrumData[i * 2 + 1] & 0xff);
            hasVol = hasVol || datas[i] >= 5;
        }
        hasVol = hasVol || hasEffect();
        if (loweringNoise) {
            if (!hasVol) {
                //持续无声时静音输出
                if (spectrumCounter < 7) {
                    spectrumCounter++;
                }
                // After six consecutive silent reads with noise lowering on, FL..RR are set to the
                // last muted gain (128) once. The counter stops at 7, so this does not repeat.
                if (spectrumCounter == 6) {
                    fadeActive = true;
                    int[] mutedGains = mutedGainTable;
                    int g = mutedGains.length - 1;
                    writeReg(REG.FL.value, mutedGains[g]);
                    writeReg(REG.FR.value, mutedGainTable[g]);
                    writeReg(REG.RL.value, mutedGainTable[g]);
                    writeReg(REG.RR.value, mutedGainTable[g]);
                }
            } else {
                // The first read with sound after a fade restores balance gains and the 65536
                // speaker gain, then restarts the silence count.
                if (fadeActive) {
                    fadeActive = false;
                    field2Ic(null);
                    setDspParam(65536, speakerGains[4]);
                }
                spectrumCounter = 0;
            }
        }
        // Returns seven bars from values 2, 4, ..., 14, scaled by 255/65535, or by 1500/65535 for
        // app id 4. Example: 32768 with scale 255 gives 127.
        int deningGain = 255;
        if (DataMain.sAppId == 4) {
            deningGain = 1500;
        }
        int[] cuveBands = new int[7];
        for (int i = 0; i < 7; i++) {
            cuveBands[i] = (int) (datas[i * 2 + 2] * deningGain / 65535.0F);
        }
        return cuveBands;
    }

    public int[] readDspBlock(int addr, int len) {
        // Reads len bytes through the chip address, sending the READBACKH and READBACKL bytes
        // followed by the target address high byte and low byte.
        return i2cDevice.read(len, chipAddress, true, REG.READBACKH.value, REG.READBACKL.value,
                Utils.byteIndex(addr, 1), Utils.byteIndex(addr, 0));
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
    }

    public int readReg(int addr) {
        // Single-register read built on readDspBlock, returning the first byte.
        return readDspBlock(addr, 1)[0];
    }

    @Override
    public void eqStandard() {
        super.eqStandard();
    }

    @Override
    public void setSubwooferFreq(int type, int freq) {
        // Ignored while the subwoofer is off. Type 0 sets the LPF nibble and type 256 the HPF
        // nibble, and only changed values are written and reported.
        if (!subwooferOn) {
            return;
        }
        REG reg = null;
        if (type == 0 && subLpfIndex != freq) {
            reg = REG.SUBLPF;
            subLpfIndex = freq;
        } else if (type == 256 && subHpfIndex != freq) {
            reg = REG.SUBHPF;
            subHpfIndex = freq;
        }
        if (reg != null) {
            setSubFilter(reg, freq);
            super.setSubwooferFreq(type, freq);
        }
    }

    public final void resetChip() {
        ToolsJni.cmd_251_Normal_Io_Set(2, 0);
        Utils.sleep(100L);
        ToolsJni.cmd_251_Normal_Io_Set(2, 1);
        Utils.sleep(500L);
    }

    @Override
    public void setSubwooferOn(boolean on) {
        // Repeated values return early. Otherwise SETUP bit 5 is flipped through setAmpEnabled
        // before the superclass is told.
        if (subwooferOn == on) {
            return;
        }
        subwooferOn = on;
        setAmpEnabled(on);
        super.setSubwooferOn(on);
    }

    public void writeSetup(int flag) {
        writeReg(REG.SETUP.value, flag);
    }

    @Override
    public void eqMode(int mode) {
        // The superclass changes the mode first, and SETUP bit 7 is then recomputed from the new
        // eqMode.
        super.eqMode(mode);
        updateDspState();
    }

    /**
     * bit4表示高通，bit5表示低通（频率以100Hz为单位）
     */
    @Override
    public void setHpfFreq(int param, int freq) {
        Log.e("C32107S", " 32107 set index : " + param + " set freq : " + freq);
        HPF hpf;
        // 65536 and 131072 are shorthands that recurse with bit 4 set (65552, 131088), which
        // selects the FA or RA high-pass. Bit 5 (65568, 131104) selects FB or RB low-pass in 100
        // Hz units. Example: 65568 with 150 leads to setLpfCoef(15000, FB).
        switch (param) {
            case 65536:
                setHpfFreq(65552, freq);
                hpf = null;
                break;
            case 65552:
                if (hpfParams[0] == freq) {
                    hpf = null;
                    break;
                }
                hpf = HPF.FA;
                hpfParams[0] = freq;
                break;
            case 65568:
                if (hpfParams[1] == freq) {
                    hpf = null;
                    break;
                }
                hpf = HPF.FB;
                hpfParams[1] = freq;
                break;
            case 131072:
                setHpfFreq(131088, freq);
                hpf = null;
                break;
            case 131088:
                if (hpfParams[2] == freq) {
                    hpf = null;
                    break;
                }
                hpf = HPF.RA;
                hpfParams[2] = freq;
                break;
            case 131104:
                if (hpfParams[3] == freq) {
                    hpf = null;
                    break;
                }
                hpf = HPF.RB;
                hpfParams[3] = freq;
                break;
            default:
                hpf = null;
                break;
        }
        // Unchanged values and unknown codes skip the coefficient write and the superclass, but
        // updateDspState still runs.
        if (hpf != null) {
            if ((param & 0x10) != 0) {
                setHpfCoef(freq, hpf.value);
            } else if ((param & 0x20) != 0) {
                setLpfCoef(freq * 100, hpf.value);
            }
            super.setHpfFreq(param, freq);
        }
        updateDspState();
    }

    @Override
    public boolean isFullFeatured() {
        return initialized;
    }

    public void setAmpEnabled(boolean enabled) {
        REG reg = REG.SETUP;
        int setup = readReg(reg.value);
        // Bit 5 of SETUP is cleared to enable and set to disable. Example: 0x2A becomes 0x0A when
        // enabling.
        writeReg(reg.value, enabled ? setup & 0xdf : setup | 0x20);
    }

    @Override
    public void setBalanceParam(int type, int level) {
        // Only the upper bound is clamped, so level must not be negative. The DSP is written even
        // when the stored value is unchanged.
        if (level > 10) {
            level = 10;
        }
        boolean changed = false;
        if (type == 1) {
            if (surrMode1Params[1] != level) {
                surrMode1Params[1] = level;
                STORE store = STORE.SURR_MODE1;
                settingStore.putIntArray(store.ordinal(), surrMode1Params);
                settingStore.flush(store.ordinal());
                changed = true;
            }
            synchronized (this) {
                // Stages the current phat gain in slot 0 and the new frequency in slot 1, which
                // targets PHAT_FREQ_ADDR (58), then commits both together.
                REG_ADI adi = REG_ADI.PHAT_GAIN_ADDR;
                writeSafeloadParam(adi.value, 0, phatGainTable[surrMode1Params[0]]);
                writeSafeloadParam(adi.value, 1, phatFreqTable[level]);
                writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
            }
        } else if (type == 2) {
            if (surrMode2Params[1] != level) {
                surrMode2Params[1] = level;
                STORE store = STORE.SURR_MODE2;
                settingStore.putIntArray(store.ordinal(), surrMode2Params);
                settingStore.flush(store.ordinal());
                changed = true;
            }
            synchronized (this) {
                // Type 2 writes only the sphat frequency word. Other types do nothing and report
                // no change.
                writeDspBlock(REG_ADI.SPHAT_FREQ_ADDR.value, sphatFreqTable[level]);
            }
        }
        if (changed) {
            super.setBalanceParam(type, level);
        }
    }

    public void setSubwooferPhase(boolean phase) {
        REG reg = REG.SUBLPF;
        int value = readReg(reg.value);
        // Bit 6 of SUBLPF is cleared when phase is true and set when it is false, keeping the
        // filter nibble intact.
        writeReg(reg.value, phase ? value & 0xbf : value | 0x40);
    }

    /**
     * 根据声场平衡计算四个喇叭的增益
     */
    @Override
    public void field2Ic(int[] arrays) {
        // Writes only after the device has loaded, while surroundOn is true and no silence fade
        // holds the outputs.
        if (loaded && surroundOn && !fadeActive) {
            // Balance and fade are clamped to 0..16 with 8 as center. During a call a
            // customer-supplied pair may replace them.
            int balLR = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
            int balFB = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
            if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
                int[] values = DataCustomer.sCustomer.balfadeOfCalling();
                balLR = values[0];
                balFB = values[1];
            }
            // Each speaker takes the larger of its two distances from the favored side. Example:
            // balLR 0 and balFB 8 give FL 8 and FR 16.
            int balFL = Math.max(balLR, balFB);
            int balFR = Math.max(16 - balLR, balFB);
            int balRL = Math.max(balLR, 16 - balFB);
            int balRR = Math.max(16 - balLR, 16 - balFB);
            // setDspParam receives 40 minus the scaled value and inverts it again, so
            // speakerGainTable[round(bal * 2.5)] is written. A value of 8 gives index 20, which is
            // still unity, while 16 gives index 40, the strongest attenuation.
            setDspParam(69632, 40 - Math.min(40, (int) (balFL * 2.5f + 0.5)));
            setDspParam(73728, 40 - Math.min(40, (int) (balFR * 2.5f + 0.5)));
            setDspParam(135168, 40 - Math.min(40, (int) (balRL * 2.5f + 0.5)));
            setDspParam(139264, 40 - Math.min(40, (int) (balRR * 2.5f + 0.5)));
            super.field2Ic(null);
        }
    }

    @Override
    public void setIirParam(int type, int level) {
        // Levels outside 0..10 are rejected before anything is stored or written.
        if (level < 0 || level > 10) {
            return;
        }
        boolean changed;
        if (type == 1) {
            if (surrMode1Params[0] != level) {
                surrMode1Params[0] = level;
                STORE store = STORE.SURR_MODE1;
                settingStore.putIntArray(store.ordinal(), surrMode1Params);
                settingStore.flush(store.ordinal());
                changed = true;
            } else {
                changed = false;
            }
            synchronized (this) {
                // Type 1 writes the gain row and the frequency row for the stored index, capped at
                // 10, as two separate immediate blocks.
                writeDspBlock(REG_ADI.PHAT_GAIN_ADDR.value, phatGainTable[level]);
                int freqIndex = surrMode1Params[1];
                writeDspBlock(REG_ADI.PHAT_FREQ_ADDR.value, phatFreqTable[freqIndex <= 10 ? freqIndex : 10]);
            }
        } else if (type == 2) {
            if (surrMode2Params[0] != level) {
                surrMode2Params[0] = level;
                STORE store = STORE.SURR_MODE2;
                settingStore.putIntArray(store.ordinal(), surrMode2Params);
                settingStore.flush(store.ordinal());
                changed = true;
            } else {
                changed = false;
            }
            synchronized (this) {
                REG_ADI adi = REG_ADI.SPHAT_GAIN_ADDR;
                // Type 2 stages three consecutive rows for the level into SPHAT_GAIN_ADDR slots
                // 0..2 (69..71). Example: level 5 uses rows 15, 16 and 17.
                writeSafeloadParam(adi.value, 0, sphatGainTable[level * 3]);
                writeSafeloadParam(adi.value, 1, sphatGainTable[level * 3 + 1]);
                writeSafeloadParam(adi.value, 2, sphatGainTable[level * 3 + 2]);
                writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
            }
        } else {
            changed = false;
        }
        // The UI is notified through HandlerSound only when the stored level changed. The
        // superclass is not called here.
        if (changed) {
            HandlerSound.update(35, type, level);
        }
    }

    public void setSubFilter(REG reg, int freq) {
        int bit7b6 = readReg(reg.value);
        // Keeps the upper nibble and replaces the lower nibble with freq, so freq must be 0..15.
        // Example: register 0x4B with freq 2 becomes 0x42.
        writeReg(reg.value, freq | bit7b6 & 0xf0);
    }

    @Override
    public int getSourceState(int source) {
        int channel = intParams.get(source);
        // An unset (negative) channel counts as MUSIC. The result is 1 for MUSIC and 0 for any
        // other channel.
        return (channel < 0 ? CHANNEL.MUSIC.value : channel) == CHANNEL.MUSIC.value ? 1 : 0;
    }

    @Override
    public void setTone(int speaker, int level) {
        boolean changed = false;
        // Levels outside 0..160 are replaced by 0 rather than clamped.
        if (level > 160 || level < 0) {
            level = 0;
        }
        switch (speaker) {
            case 65536:
                if (level != surrLevels[4]) {
                    changed = true;
                }
                surrLevels[4] = level;
                break;
            case 69632:
                changed = level != surrLevels[0];
                surrLevels[0] = level;
                break;
            case 73728:
                if (level != surrLevels[1]) {
                    changed = true;
                }
                surrLevels[1] = level;
                break;
            case 135168:
                if (level != surrLevels[2]) {
                    changed = true;
                }
                surrLevels[2] = level;
                break;
            case 139264:
                if (level != surrLevels[3]) {
                    changed = true;
                }
                surrLevels[3] = level;
                break;
            // Code 1073741824 sets all five speakers through recursive calls. Each of those calls
            // persists its own change, before the combined write and persist below.
            case 1073741824:
                if (level != surrLevels[0] || level != surrLevels[1] || level != surrLevels[2]
                        || level != surrLevels[3] || level != surrLevels[4]) {
                    changed = true;
                }
                setTone(69632, level);
                setTone(73728, level);
                setTone(135168, level);
                setTone(139264, level);
                setTone(65536, level);
                break;
            default:
                break;
        }
        // The hardware is written even when nothing changed. Persisting and the superclass call
        // happen only on change.
        writeSurroundLevel(speaker, level);
        if (!changed) {
            return;
        }
        Log.e("C32107S", "   <<<>>>> flush data start  surroundLevel :  " + Arrays.toString(surrLevels));
        persistArray(STORE.SURRLEVEL, surrLevels);
        super.setTone(speaker, level);
    }

    public void writeSurroundLevel(int index, int level) {
        synchronized (this) {
            int[] data = new int[]{0, 0, 0, 1};
            Log.e("C32107S", "    surrLevel  index :  " + index + "   level: " + level);
            //防止出现0的数值
            int gain = (surrMode == 1 ? level * 384 / 160 : level * 192 / 160) + 1;
            data[2] = Utils.byteIndex(gain, 1);
            data[3] = Utils.byteIndex(gain, 0);
            switch (index) {
                // Code 65536 goes to the register-side path in writeTimeAlignment instead of a DSP
                // word.
                case 65536:
                    writeTimeAlignment(index, level);
                    break;
                case 69632:
                    writeDspBlock(REG_ADI.TIME_ALIGNMENT_FL.value, data);
                    break;
                case 73728:
                    writeDspBlock(REG_ADI.TIME_ALIGNMENT_FR.value, data);
                    break;
                case 135168:
                    writeDspBlock(REG_ADI.TIME_ALIGNMENT_RL.value, data);
                    break;
                case 139264:
                    writeDspBlock(REG_ADI.TIME_ALIGNMENT_RR.value, data);
                    break;
                case 1073741824: {
                    // The all-speaker code stages the same word into the four slots from
                    // TIME_ALIGNMENT_FR (154..157) and commits them together.
                    REG_ADI adi = REG_ADI.TIME_ALIGNMENT_FR;
                    writeSafeloadParam(adi.value, 0, data);
                    writeSafeloadParam(adi.value, 1, data);
                    writeSafeloadParam(adi.value, 2, data);
                    writeSafeloadParam(adi.value, 3, data);
                    writeDspRegs(REG_ADI.REG_COREREGISTER_IC_1_ADDR.value, coreRegisterValue);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void loud(int value) {
        // SETUP is read before the flag changes. Bit 3 is cleared for loudness on and set for off.
        int data = readReg(REG.SETUP.value);
        boolean b = value == 1;
        boolean loudanessChange = b != loudnessOn;
        loudnessOn = b;
        super.loud(value);
        // Turning on writes SETUP first and then the boosts. Example: volumeBoost 0 at volume step
        // 1 gives gain 26 and maxGain 102, so RL gets 96, SL gets 91 and register 1794 gets 13 |
        // 0x90 = 0x9D.
        if (loudnessOn) {
            writeSetup(b ? data & 0xf7 : data | 0x08);
            int gain = volumeBoost + (AudioDevice.flagEnabled ? volumeBoostTable[mainVolume] : 12);
            int maxGain = 128 - gain;
            writeReg(REG.VOL_FL_BOOST.value, maxGain);
            writeReg(REG.VOL_FR_BOOST.value, maxGain);
            writeReg(REG.VOL_RL_BOOST.value, maxGain - 6);
            writeReg(REG.VOL_RR_BOOST.value, maxGain);
            writeReg(REG.VOL_SL_BOOST.value, maxGain - 11);
            writeReg(1794, (gain - volumeBoost) / 2 | 0x90);
        } else {
            // Turning off restores the boost registers first. It waits 200 ms, only if the state
            // actually changed, before SETUP bit 3 is set.
            writeReg(REG.VOL_FL_BOOST.value, 128 - volumeBoost);
            writeReg(REG.VOL_FR_BOOST.value, 128 - volumeBoost);
            writeReg(REG.VOL_RL_BOOST.value, 128 - volumeBoost - 6);
            writeReg(REG.VOL_RR_BOOST.value, 128 - volumeBoost);
            writeReg(REG.VOL_SL_BOOST.value, 128 - volumeBoost - 11);
            if (loudanessChange) {
                Utils.sleep(200L);
            }
            writeSetup(b ? data & 0xf7 : data | 0x08);
        }
    }

    @Override
    public void setSurrMode(int mode) {
        // The effect word and a status message are written even for the current mode. Unknown
        // modes write nothing but are still stored if they differ.
        synchronized (this) {
            switch (mode) {
                case 0:
                    writeDspBlock(REG_ADI.SPEC_EFFACT_ADDR.value, directEffect);
                    ObjApp.getMsgView().msg("进入直通模式--- ");
                    break;
                case 1:
                    writeDspBlock(REG_ADI.SPEC_EFFACT_ADDR.value, phatEffect);
                    ObjApp.getMsgView().msg("进入phat模式--- ");
                    break;
                case 2:
                    writeDspBlock(REG_ADI.SPEC_EFFACT_ADDR.value, sphatEffect);
                    ObjApp.getMsgView().msg("进入SPhat----");
                    break;
                default:
                    break;
            }
        }
        // surrMode is updated after the effect write, so levels scaled by writeSurroundLevel keep
        // their old scaling until they are rewritten.
        if (surrMode == mode) {
            return;
        }
        surrMode = mode;
        super.setSurrMode(mode);
    }

    public void writeTimeAlignment(int index, int level) {
        // Register-side variant with the same scaling as writeSurroundLevel but without the +1.
        // Code 65536 maps to the FL register, rear codes also write their second register, and
        // 69632 has no case.
        int gain = surrMode == 1 ? level * 384 / 160 : level * 192 / 160;
        int high = Utils.byteIndex(gain, 1);
        int low = Utils.byteIndex(gain, 0);
        switch (index) {
            case 65536:
                writeReg(REG.TIME_ALIGNMENT_FL.value, high, low);
                break;
            case 73728:
                writeReg(REG.TIME_ALIGNMENT_FR.value, high, low);
                break;
            case 135168:
                writeReg(REG.TIME_ALIGNMENT_RL.value, high, low);
                writeReg(REG.TIME_ALIGNMENT_RL2.value, high, low);
                break;
            case 139264:
                writeReg(REG.TIME_ALIGNMENT_RR.value, high, low);
                writeReg(REG.TIME_ALIGNMENT_RR2.value, high, low);
                break;
            case 1073741824:
                writeReg(REG.TIME_ALIGNMENT_FL.value, high, low);
                writeReg(REG.TIME_ALIGNMENT_FR.value, high, low);
                writeReg(REG.TIME_ALIGNMENT_RL.value, high, low);
                writeReg(REG.TIME_ALIGNMENT_RR.value, high, low);
                writeReg(REG.TIME_ALIGNMENT_RL2.value, high, low);
                writeReg(REG.TIME_ALIGNMENT_RR2.value, high, low);
                break;
            default:
                break;
        }
    }

    @Override
    public void sb(int slotIndex, int value) {
        // Writes only when the foreground app's mapped slot equals slotIndex. The value is clamped
        // to 0..20, plus 2 when that app's stored channel is DVD. Example: 25 on DVD gives 22.
        if (slotIndex >= 0 && slotIndex < 48) {
            int source = DataMain.sAppId;
            if (source >= 0 && source < 20 && DataSound.APP_ID_MAP_SB[source] == slotIndex) {
                int level = ToolkitMath.clamp(value, 0, 20)
                        + (getStoreInt(source) == CHANNEL.DVD.value ? 2 : 0);
                writeReg(REG.SB.value, level);
            }
        }
    }

    @Override
    public void setSurrOn(boolean on) {
        // Repeated values return early. Otherwise applyTimeAlignment writes levels or the minimum
        // word before the superclass is told.
        if (outputMuted == on) {
            return;
        }
        outputMuted = on;
        applyTimeAlignment(on);
        super.setSurrOn(on);
    }

    public void setIirGain(IIR iir, int gain) {
        // Selects coefficient set 6 or 7 first, then writes gain - 10 as decibels into it.
        selectIirCoef(iir.value);
        writeIirGain(gain - 10);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // The type is forced to BIT_27 and eqTable resized before persisted values are read. The
        // filter, surround and speaker arrays fall back to their current contents when nothing is
        // stored.
        eqType = EQType.BIT_27;
        int eqLength = eqType == EQType.BIT_16 ? 16 : 27;
        eqBandCount = eqLength;
        eqTable = new int[eqLength * eqParamNum];
        frontFilterParams[0] = getPersistInt(STORE.P2BFFREQ, 0);
        frontFilterParams[1] = getPersistInt(STORE.P2BFGAIN, 0);
        rearFilterParams[0] = getPersistInt(STORE.P2BRFREQ, 0);
        rearFilterParams[1] = getPersistInt(STORE.P2BRGAIN, 0);
        outputMuted = true;
        mixMuted = getPersistInt(STORE.MIXON, 0) == 1;
        bypassed = getPersistInt(STORE.P2BASSON, 1) == 1;
        surrMode = getPersistInt(STORE.SURRMOED, surrMode);
        surrLevels = getPersistArray(STORE.SURRLEVEL, surrLevels);
        hpfParams[0] = getPersistInt(STORE.HPFFA, defaultHpfFreq);
        hpfParams[1] = getPersistInt(STORE.HPFFB, 200);
        hpfParams[2] = getPersistInt(STORE.HPFRA, defaultHpfFreq);
        hpfParams[3] = getPersistInt(STORE.HPFRB, 200);
        STORE iirStore = STORE.IIRA;
        iirParamA = getPersistInt(iirStore, iirParamA);
        iirParamB = getPersistInt(iirStore, iirParamB);
        subLpfIndex = getPersistInt(STORE.SBWLFREQ, subLpfIndex);
        subHpfIndex = getPersistInt(STORE.SBWHFREQ, subHpfIndex);
        speakerGains = getPersistArray(STORE.SPEAKER_GAINS, speakerGains);
        surrMode1Params = getPersistArray(STORE.SURR_MODE1, surrMode1Params);
        surrMode2Params = getPersistArray(STORE.SURR_MODE2, surrMode2Params);
        lowPassFilterMode = getPersistInt(STORE.LOW_PASS_FILTERING, lowPassFilterMode);
        highPassFilterMode = getPersistInt(STORE.HIGH_PASS_FILTERING, highPassFilterMode);
        subwooferPhase = getPersistInt(STORE.SUBWOOF_PHASE, subwooferPhase ? 1 : 0) == 1;
    }

    public void writeIirGain(int gain) {
        // Converts decibels to a linear factor scaled by 2^27. Example: -2 dB gives about 0.794 *
        // 134217728, roughly 1.066e8, sent in the first four bytes of a 20-byte block, most
        // significant byte first.
        int value = (int) (Math.pow(10.0, gain / 20.0) * 1.34217728E08);
        int[] data = Utils.array(20);
        data[0] = Utils.byteIndex(value, 3);
        data[1] = Utils.byteIndex(value, 2);
        data[2] = Utils.byteIndex(value, 1);
        data[3] = Utils.byteIndex(value, 0);
        writeReg(REG.IIRCOEF.value, data);
    }

    public int writeReg(int addr, int... param) {
        // Sends the register address high byte then low byte, followed by the data bytes. The
        // result is returned, and initialization treats a negative value as failure.
        return i2cDevice.write(chipAddress, new int[]{Utils.byteIndex(addr, 1), Utils.byteIndex(addr, 0)},
                param);
    }

    @Override
    public void applyModeEq(int customMode) {
        // Always builds 27-band data. A stored array is used only if its length is exactly 27 *
        // eqParamNum. Otherwise eqDefaultParams is copied, and repeated from its start if shorter.
        this.eqBandCount = 27;
        int size = 27 * this.eqParamNum;
        int[] data = new int[size];
        STORE store = toEqStore(customMode);
        int[] stored = settingStore.getIntArray(store.ordinal());
        if (stored != null && stored.length == size) {
            data = Arrays.copyOf(stored, stored.length);
        } else {
            int[] defaults = eqDefaultParams;
            int length = defaults.length;
            Log.e("c32107", "   loadCustomData  size :  " + length + "    band  *  eqParamNum  = "
                    + this.eqBandCount * this.eqParamNum + " customMode: " + customMode);
            int bands = this.eqBandCount;
            int paramNum = this.eqParamNum;
            if (length == bands * paramNum) {
                System.arraycopy(defaults, 0, data, 0, length);
            } else if (length < bands * paramNum) {
                System.arraycopy(defaults, 0, data, 0, length);
                System.arraycopy(defaults, 0, data, length, this.eqBandCount * this.eqParamNum - length);
            }
        }
        putCustomEq(customMode, data);
    }

    public int writeDspRegs(int addr, int... param) {
        // Returning 0 before the DSP is ready makes every initialization length check fail instead
        // of sending data to a DSP without a program.
        if (!dspReady) {
            return 0;
        }
        return i2cDevice.write(dspAddress, new int[]{Utils.byteIndex(addr, 1), Utils.byteIndex(addr, 0)},
                param);
    }

    @Override
    public void subwoof(int freq) {
        // The argument is not used for the level: DataSound.sSubWoof, clamped to 0..10, is read
        // instead. lastMixState forces swlTable[0].
        if (!subwooferOn) {
            return;
        }
        int level = subwooferIndex(ToolkitMath.clamp(DataSound.sSubWoof, 0, 10));
        int index = lastMixState ? 0 : level;
        writeReg(REG.SWL.value, swlTable[index]);
        // The superclass is informed only without sync, since sync mode derives the level from
        // volume.
        if (!subwooferSync) {
            super.subwoof(level);
        }
    }

    @Override
    public void run() {
        // Periodic work is skipped until initialization has set dspReady.
        if (!dspReady) {
            return;
        }
        super.run();
    }

    @Override
    public void setMixVolume(int vol) {
        // Any nonzero mix volume sets the mix bits through setSurround, and 0 clears them.
        setSurround(vol != 0);
        // Clamps to 0..36. Nonzero steps subtract getVolumeDelta() and keep the result within
        // 64..240. Example: step 5 gives 136, and with a delta of 80 the result is raised to 64.
        vol = Math.max(0, Math.min(vol, volumeLevelTable.length - 1));
        mixVolume = vol;
        int value = (vol == 0) ? volumeLevelTable[vol]
                : Math.max(getLastTableValue(), Math.min(volumeLevelTable[vol] - getVolumeDelta(), getFirstTableValue()));
        writeReg(REG.MIXVOL.value, value);
    }

    @Override
    public int getDeviceVolume() {
        return super.getDeviceVolume();
    }

    @Override
    public void muteAmp(boolean mute) {
        super.muteAmp(mute);
        // The superclass is always told, but registers are touched only after loading. Muting sets
        // FL..RR to 128 and SWL to swlTable[0].
        if (!loaded) {
            return;
        }
        if (mute) {
            writeReg(REG.FL.value, mutedGainTable[mutedGainTable.length - 1]);
            writeReg(REG.FR.value, mutedGainTable[mutedGainTable.length - 1]);
            writeReg(REG.RL.value, mutedGainTable[mutedGainTable.length - 1]);
            writeReg(REG.RR.value, mutedGainTable[mutedGainTable.length - 1]);
            writeReg(REG.SWL.value, swlTable[0]);
        } else if (!fadeActive) {
            field2Ic(null);
            subwoof(DataSound.sSubWoof);
            setDspParam(65536, speakerGains[4]);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // The preset is copied into eqTable and split into gain, frequency and q arrays for
        // HandlerSound only when it differs. The coefficients are always rewritten, which
        // initialization relies on after a chip reset.
        int[] eq = getEqCoefs(mode);
        if (needsEqUpdate(this.eqTable, mode)) {
            int[] table = this.eqTable;
            System.arraycopy(eq, 0, table, 0, eq.length);
            int bands = this.eqBandCount;
            int[] gains = new int[bands];
            int[] freqs = new int[bands];
            int[] qs = new int[bands];
            int i = 0;
            int count;
            while (true) {
                count = this.eqBandCount;
                if (i >= count) {
                    break;
                }
                int paramNum = this.eqParamNum;
                freqs[i] = eq[i * paramNum];
                gains[i] = eq[i * paramNum + 1];
                qs[i] = eq[paramNum * i + 2];
                i++;
            }
            HandlerSound.eqSrc(gains, freqs, qs, count, this);
        }
        applyEqAll(eq);
    }

    public double qFromIndex(int index) {
        // Maps a stored q index to Q. Example: 24 gives 3.0, 4 gives 1.0 and 0 gives 0.6.
        return (index + 6.0) / 10.0;
    }

    /**
     * Empty here. It is called from setP2bAssOn and from cancelTask case 4.
     */
    public void onBypassChanged(boolean bypassed) {
    }

    @Override
    public int getLastTableValue() {
        return 64;
    }

    @Override
    public int getFirstTableValue() {
        return 240;
    }

    /**
     * value is the id accepted by setType and reported by dispatchCommand code 37.
     */
    public enum EQType {
        BIT_16(0),
        BIT_27(1);

        public int value;

        EQType(int value) {
            this.value = value;
        }

        public static EQType[] getAll() {
            return new EQType[]{BIT_16, BIT_27};
        }
    }

    /**
     * Chip register addresses used with writeReg and readReg at chipAddress. READBACKH and
     * READBACKL are the prefix bytes of every read, and MIXVOL and VOL_SR share address 2309.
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
        MIXVOL(2309),
        DSP1(515),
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

        REG(int value) {
            this.value = value;
        }

        public static REG[] getAll() {
            return new REG[]{SLAVE, SPECTRUM, RESET, SETUP1, SETUP, SB, CHANNEL, MIXON, MIXVOL, DSP1, DSP4, DSP5,
                    TIME_ALIGNMENT_FL, TIME_ALIGNMENT_FR, TIME_ALIGNMENT_RL, TIME_ALIGNMENT_RR, TIME_ALIGNMENT_S,
                    TIME_ALIGNMENT_RL2, TIME_ALIGNMENT_RR2, EQ_FRONT_GAIN_BASE, EQ_REAR_GAIN_BASE, HPF_FRONT, HPF_REAR,
                    P2B_FRONT, P2B_REAR, SUBLPF, SUBHPF, IIR_DIRCOEF_SET, BEEP_LEVEL, BEEP_TYPE, BEEP_SETUP, VOL_FL,
                    VOL_FR, VOL_RL, VOL_RR, VOL_SL, VOL_SR, VOL_FL_BOOST, VOL_FR_BOOST, VOL_RL_BOOST, VOL_RR_BOOST,
                    VOL_SL_BOOST, VOL_SR_BOOST, FL, FR, RL, RR, SWL, SWR, EQCOEFSELECTOR, EQCOEF, IIRCOEFSELECTOR,
                    IIRCOEF, READBACKH, READBACKL};
        }
    }

    /**
     * Filter slot selectors 0..3. setHpfCoef and setLpfCoef reject any other value, and
     * initialization also passes them to setIirCoef as IIR selectors.
     */
    public enum HPF {
        FA(0),
        FB(1),
        RA(2),
        RB(3);

        public int value;

        HPF(int value) {
            this.value = value;
        }

        public static HPF[] getAll() {
            return new HPF[]{FA, FB, RA, RB};
        }
    }

    /**
     * IIR gain selectors 6 and 7, just past the four filter slots 0..3 used by setIirCoef.
     */
    public enum IIR {
        A(6),
        B(7);

        public int value;

        IIR(int value) {
            this.value = value;
        }

        public static IIR[] getAll() {
            return new IIR[]{A, B};
        }
    }

    /**
     * Parameter addresses inside the DSP, reached through writeDspRegs, writeSafeloadParam and
     * writeDspBlock. The address order does not follow the declaration order; for example
     * BASS_ENHANCE_ADDR1 (122) lies after ADDR2..ADDR6 (115..119).
     */
    public enum REG_ADI {
        EQCOEF(0),
        MUTE_SW_ADDR1(55),
        MUTE_SW_ADDR2(56),
        PHAT_GAIN_ADDR(57),
        PHAT_FREQ_ADDR(58),
        SPHAT_GAIN_ADDR(69),
        SPHAT_GAIN_ADDR2(70),
        SPHAT_GAIN_ADDR3(71),
        SPHAT_FREQ_ADDR(109),
        SPEC_EFFACT_ADDR(111),
        VOL_ADDR1(112),
        VOL_ADDR2(113),
        BASS_ENHANCE_ADDR0(114),
        BASS_ENHANCE_ADDR1(122),
        BASS_ENHANCE_ADDR2(115),
        BASS_ENHANCE_ADDR3(116),
        BASS_ENHANCE_ADDR4(117),
        BASS_ENHANCE_ADDR5(118),
        BASS_ENHANCE_ADDR6(119),
        BASS_ENHANCE_ADDR20(123),
        BASS_ENHANCE_ADDR21(131),
        BASS_ENHANCE_ADDR22(124),
        BASS_ENHANCE_ADDR23(125),
        BASS_ENHANCE_ADDR24(126),
        BASS_ENHANCE_ADDR25(127),
        BASS_ENHANCE_ADDR26(128),
        SWITCH_BASS_ENHANCE_ADDR_F(132),
        SWITCH_BASS_ENHANCE_ADDR_R(133),
        EQ1940Dual10B1(134),
        EQ1940Dual20B1(139),
        EQ1940Dual30B1(144),
        EQ1940Dual40B1(149),
        TIME_ALIGNMENT_FL(155),
        TIME_ALIGNMENT_FR(154),
        TIME_ALIGNMENT_RL(156),
        TIME_ALIGNMENT_RR(157),
        BAL_GAIN_FL_ADDRL(158),
        BAL_GAIN_FL_ADDRH(159),
        BAL_GAIN_FR_ADDRL(164),
        BAL_GAIN_FR_ADDRH(165),
        BAL_GAIN_RL_ADDRL(160),
        BAL_GAIN_RL_ADDRH(161),
        BAL_GAIN_RR_ADDRL(162),
        BAL_GAIN_RR_ADDRH(163),
        MIX_SWITCH_ADDR(170),
        MIX_SWITCH_ADDR2(171),
        MUTE_SWITCH_ADDR1(172),
        MUTE_SWITCH_ADDR2(173),
        REG_COREREGISTER_IC_1_ADDR(2076),
        PROGRAM_ADDR_IC_1(1024),
        PARAM_ADDR_IC_1(0),
        SAFELOAD_DATA_0(2064),
        SAFELOAD_ADDRESS_0(2069);

        public int value;

        REG_ADI(int value) {
            this.value = value;
        }

        public static REG_ADI[] getAll() {
            return new REG_ADI[]{EQCOEF, MUTE_SW_ADDR1, MUTE_SW_ADDR2, PHAT_GAIN_ADDR, PHAT_FREQ_ADDR, SPHAT_GAIN_ADDR,
                    SPHAT_GAIN_ADDR2, SPHAT_GAIN_ADDR3, SPHAT_FREQ_ADDR, SPEC_EFFACT_ADDR, VOL_ADDR1, VOL_ADDR2,
                    BASS_ENHANCE_ADDR0, BASS_ENHANCE_ADDR1, BASS_ENHANCE_ADDR2, BASS_ENHANCE_ADDR3, BASS_ENHANCE_ADDR4,
                    BASS_ENHANCE_ADDR5, BASS_ENHANCE_ADDR6, BASS_ENHANCE_ADDR20, BASS_ENHANCE_ADDR21,
                    BASS_ENHANCE_ADDR22, BASS_ENHANCE_ADDR23, BASS_ENHANCE_ADDR24, BASS_ENHANCE_ADDR25,
                    BASS_ENHANCE_ADDR26, SWITCH_BASS_ENHANCE_ADDR_F, SWITCH_BASS_ENHANCE_ADDR_R, EQ1940Dual10B1,
                    EQ1940Dual20B1, EQ1940Dual30B1, EQ1940Dual40B1, TIME_ALIGNMENT_FL, TIME_ALIGNMENT_FR,
                    TIME_ALIGNMENT_RL, TIME_ALIGNMENT_RR, BAL_GAIN_FL_ADDRL, BAL_GAIN_FL_ADDRH, BAL_GAIN_FR_ADDRL,
                    BAL_GAIN_FR_ADDRH, BAL_GAIN_RL_ADDRL, BAL_GAIN_RL_ADDRH, BAL_GAIN_RR_ADDRL, BAL_GAIN_RR_ADDRH,
                    MIX_SWITCH_ADDR, MIX_SWITCH_ADDR2, MUTE_SWITCH_ADDR1, MUTE_SWITCH_ADDR2, REG_COREREGISTER_IC_1_ADDR,
                    PROGRAM_ADDR_IC_1, PARAM_ADDR_IC_1, SAFELOAD_DATA_0, SAFELOAD_ADDRESS_0};
        }
    }

    /**
     * 通道配置
     */
    public enum CHANNEL {
        MUSIC(0),
        TV(1),
        DVD(2),
        RADIO(3),
        AUX(4);

        public int value;

        CHANNEL(int value) {
            this.value = value;
        }

        public static CHANNEL[] getAll() {
            return new CHANNEL[]{MUSIC, TV, DVD, RADIO, AUX};
        }
    }

    /**
     * Bass frequency index range. setP2bFreq clamps to THROUGH..HZ214 (0..7), which also bounds
     * the rows used from bassEnhanceTable0..5.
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

        P2BFreq(int value) {
            this.value = value;
        }

        public static P2BFreq[] getAll() {
            return new P2BFreq[]{THROUGH, HZ54, HZ68, HZ86, HZ108, HZ134, HZ172, HZ214};
        }
    }

    /**
     * Bass gain index range. setP2bGain clamps to DB00..DB12 (0..12), which matches the 13 rows of
     * bassEnhanceTable6.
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

        P2BGain(int value) {
            this.value = value;
        }

        public static P2BGain[] getAll() {
            return new P2BGain[]{DB00, DB01, DB02, DB03, DB04, DB05, DB06, DB07, DB08, DB09, DB10, DB11, DB12};
        }
    }
}
