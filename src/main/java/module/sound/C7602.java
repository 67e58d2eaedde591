/*
 * Controls a four-channel audio DSP over I2C and keeps it in step with the persisted sound
 * settings and the selected source. Feature switches go out as rows of {word count, command byte,
 * address, 32-bit words}, which writeCmd expands into big-endian bytes. The rows come either from
 * fixed on/off tables or with one word shifted by the requested level. EQ, bass and high-pass
 * sections are computed by calcCoef and packed into 28-bit words by doubleToQ28. regShadow mirrors
 * the direct 0xC0..0xCC registers seeded by initCommands, so scheduleDelayedPoll must write that
 * table before initHardware and appId edit bits from it. Runnables on HandlerNotRemove poll
 * ii2s.on and trigger clock checks and full replays, while ampUnmuteTask on HandlerUI lifts the
 * channel 16 mute that cancelDelayedReset applies.
 */
package module.sound;

import android.media.AudioManager;
import android.os.SystemProperties;
import android.util.Log;

import app.App;

import module.bt.DataBt;

import com.valdetra.jni.ToolsJni;

import chip.DataChip;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;

import java.io.FileWriter;
import java.util.Arrays;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import module.main.DataMain;

import module.sound.DataSound;
import module.sound.HandlerSound;

import util.Print;
import util.I2c;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.HandlerUI;
import util.Reflection;
import util.Utils;

/**
 * AK7602 DSP四通道音频控制器
 * 控制音量、EQ、滤波器、环绕声、低音、动态范围等
 */
public class C7602 extends AudioDevice {
    /**
     * Static, so it is shared by every instance, as are bassActive and hpfActive.
     */
    public static int muteCounter;                               // 时钟检测计数器
    /**
     * Gates almost all logging in this class; the logs in i2sResetRunnable and setMuteIo are
     * written regardless of it.
     */
    public static boolean DEBUG;
    /**
     * Last on/off state applyBass wrote; a call whose requested state differs from it is wrapped
     * in setOutputMute.
     */
    public static boolean bassActive;
    /**
     * Same role for setHighPass: only a change against this value mutes the output around the
     * filter writes.
     */
    public static boolean hpfActive;

    // 初始化命令表（{长度, 命令, 地址, 数据...}，0xFF结束）
    public static final int[][] initCommands = {{0, 192, 9}, {0, 193, 145}, {0, 194, 3}, {0, 195, 255}, {0, 196, 255},
            {0, 197, 255}, {0, 198, 255}, {0, 199, 255}, {0, 200, 255}, {0, 201, 255}, {0, 203, 20}, {0, 204, 14},
            {2, 180, 0, 5242880, 5242880}, {5, 181, 5, 67108864, 67108864, 67108864, 67108864, 67108864},
            {3, 180, 31, 67108864, 0, 0}, {2, 180, 39, 0, 67108864}, {2, 180, 43, 67108864, 0},
            {5, 180, 26, 0, 0, 0, 0, 67108864}, {5, 180, 34, 0, 0, 0, 0, 67108864}, {1, 180, 89, 67108864},
            {2, 180, 65, 0, 0}, {1, 180, 69, 0}, {1, 180, 68, 0}, {5, 180, 45, 0, 0, 0, 0, 67108864},
            {3, 180, 72, 0, 0, 0}, {4, 180, 90, 0, 0, 0, 0}, {3, 180, 99, 67108864, 0, 0},
            {5, 180, 94, 0, 0, 0, 0, 67108864}, {2, 180, 102, 0, 0}, {2, 180, 109, 67108864, 67108864},
            {5, 180, 104, 0, 0, 0, 0, 67108864}, {2, 180, 116, 67108864, 0}, {5, 180, 111, 0, 0, 0, 0, 67108864},
            {3, 180, 118, 33554432, 33554432, 67108864}, {5, 180, 121, 0, 0, 0, 0, 67108864},
            {5, 180, 131, 0, 0, 0, 0, 67108864}, {5, 180, 141, 0, 0, 0, 0, 67108864},
            {5, 180, 151, 0, 0, 0, 0, 67108864}, {5, 180, 161, 0, 0, 0, 0, 67108864},
            {5, 180, 171, 0, 0, 0, 0, 67108864}, {5, 180, 181, 0, 0, 0, 0, 33554432},
            {5, 180, 191, 0, 0, 0, 0, 67108864}, {5, 180, 201, 0, 0, 0, 0, 67108864},
            {5, 180, 211, 0, 0, 0, 0, 67108864}, {5, 180, 221, 0, 0, 0, 0, 67108864},
            {5, 180, 231, 0, 0, 0, 0, 67108864}, {5, 180, 241, 0, 0, 0, 0, 67108864},
            {5, 180, 251, 0, 0, 0, 0, 33554432}, {5, 180, 126, 0, 0, 0, 0, 67108864},
            {5, 180, 136, 0, 0, 0, 0, 67108864}, {5, 180, 146, 0, 0, 0, 0, 67108864},
            {5, 180, 156, 0, 0, 0, 0, 67108864}, {5, 180, 166, 0, 0, 0, 0, 67108864},
            {5, 180, 176, 0, 0, 0, 0, 67108864}, {5, 180, 186, 0, 0, 0, 0, 33554432},
            {5, 180, 196, 0, 0, 0, 0, 67108864}, {5, 180, 206, 0, 0, 0, 0, 67108864},
            {5, 180, 216, 0, 0, 0, 0, 67108864}, {5, 180, 226, 0, 0, 0, 0, 67108864},
            {5, 180, 236, 0, 0, 0, 0, 67108864}, {5, 180, 246, 0, 0, 0, 0, 67108864}, {5, 181, 0, 0, 0, 0, 0, 33554432},
            {3, 181, 45, 67108864, 67108864, 67108864}, {5, 181, 10, 0, 0, 0, 0, 67108864},
            {5, 181, 15, 0, 0, 0, 0, 67108864}, {5, 181, 20, 0, 0, 0, 0, 67108864}, {5, 181, 25, 0, 0, 0, 0, 67108864},
            {5, 181, 30, 0, 0, 0, 0, 67108864}, {5, 181, 35, 0, 0, 0, 0, 67108864}, {5, 181, 40, 0, 0, 0, 0, 67108864},
            {4, 180, 2, 201366417, 134156624, 119434, 268316022}, {4, 180, 6, 267720480, 714976, 201565000, 133639501},
            {4, 180, 13, 202263262, 127906530, 2809031, 265626425},
            {4, 180, 17, 259495900, 8939556, 204307482, 54826813}, {3, 180, 10, 0, 67108864, 0}, {0, 204, 15}, {255}};

    // 输入增益表
    public static final int[] inputGainTable = {1638, 2062, 2596, 3269, 4115, 5181, 6522, 8211, 10337, 13014, 16384};

    // 四通道音量曲线（最后一项为静音）
    public static final int[] volumeCurve = {16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 13014,
            10337, 8211, 6522, 5181, 3667, 2314, 1};

    /**
     * Handed to applyVolumeTable by the constructor. It holds 37 entries, matching the 0..36 index
     * range the volume setters here accept, and falls from 0xFF at index 0 to 0x00 at index 36.
     */
    public static final int[] levelTable = { 0xFF, 0x7C, 0x72, 0x68, 0x60, 0x5A, 0x54, 0x4E, 0x48,
            0x44, 0x40, 0x3E, 0x3C, 0x3A, 0x38, 0x36, 0x34, 0x32, 0x30, 0x2E, 0x2C,
            0x2A, 0x28, 0x26, 0x24, 0x22, 0x20, 0x1E, 0x1C, 0x1A, 0x16, 0x12, 0x0E,
            0x0A, 0x06, 0x02, 0x00 };

    /**
     * Read only by setVolumeTable, which writes index 0 unchanged and offsets and clamps every
     * other entry; its index guard keeps lookups within 0..36.
     */
    public static final int[] ampTable = { 0xFF, 0x86, 0x78, 0x6C, 0x62, 0x5A, 0x54, 0x4E, 0x48,
            0x44, 0x40, 0x3C, 0x3A, 0x38, 0x36, 0x34, 0x32, 0x30, 0x2E, 0x2C, 0x2A,
            0x28, 0x26, 0x24, 0x22, 0x20, 0x1E, 0x1C, 0x1A, 0x18, 0x16, 0x14, 0x0E,
            0x12, 0x0C, 0x10, 0x0A, 0x0E, 0x08, 0x0C, 0x06, 0x05, 0x02, 0x01, 0x00,
            0x00, 0x00, 0x00 };

    // 高通滤波器关闭命令表
    public static final int[][] HPF_OFF_CMD_TABLE = {{3, 130, 31, 67108864, 0, 0}, {2, 129, 39, 0, 67108864},
            {2, 129, 43, 67108864, 0}, {5, 132, 26, 0, 0, 0, 0, 67108864}, {5, 132, 34, 0, 0, 0, 0, 67108864}, {255}};

    // 高通滤波器开启命令表
    public static final int[][] HPF_ON_CMD_TABLE = {{3, 130, 31, 26173440, 32882688, 0}, {2, 129, 39, 59097088, 67108864},
            {2, 129, 43, 67108864, 59097088}, {5, 132, 26, 16154624, 38559744, 226803712, 0, 41627648},
            {5, 132, 34, 207822848, 127393792, 63778816, 140869632, 63778816}, {255}};

    // 动态EQ关闭命令表
    public static final int[][] DRC_OFF_CMD_TABLE = {{1, 128, 89, 67108864}, {2, 129, 65, 0, 0}, {1, 128, 69, 0},
            {1, 128, 68, 0}, {5, 132, 45, 0, 0, 0, 0, 67108864}, {3, 130, 72, 0, 0, 0}, {255}};

    // 动态EQ开启命令表
    public static final int[][] DRC_ON_CMD_TABLE = {{1, 128, 89, 0}, {2, 129, 65, 42500096, 26173440},
            {1, 128, 69, 22814720}, {1, 128, 68, 23486464}, {5, 132, 45, 0, 0, 0, 0, 67108864},
            {3, 130, 72, 66895872, 102400, 102400}, {255}};

    // 环绕声关闭命令表
    public static final int[][] SURR_OFF_CMD_TABLE = {{4, 131, 90, 0, 0, 0, 0}, {3, 130, 99, 67108864, 0, 0},
            {5, 132, 94, 0, 0, 0, 0, 67108864}, {255}};

    // 环绕声开启命令表
    public static final int[][] SURR_ON_CMD_TABLE = {{4, 131, 90, 77824, 66437120, 59056128, 209379328},
            {3, 130, 99, 67108864, 77176832, 191258624},
            {5, 132, 94, 243998720, 90427392, 6946816, 228810752, 33771520}, {255}};

    // 低音关闭命令表
    public static final int[][] BASS_OFF_CMD_TABLE = {{2, 129, 102, 0, 0}, {2, 129, 109, 67108864, 67108864},
            {5, 132, 104, 0, 0, 0, 0, 67108864}, {255}};

    // 低音开启命令表
    public static final int[][] BASS_ON_CMD_TABLE = {{2, 129, 102, 100663296, 100663296},
            {2, 129, 109, 67108864, 67108864}, {5, 132, 104, 202532771, 133000613, 2733, 5467, 2733}, {255}};

    // 动态范围关闭命令表
    public static final int[][] RANGE_OFF_CMD_TABLE = {{2, 129, 116, 67108864, 0}, {5, 132, 111, 0, 0, 0, 0, 67108864},
            {255}};

    // 动态范围开启命令表
    public static final int[][] RANGE_ON_CMD_TABLE = {{2, 129, 116, 58716160, 29528064},
            {5, 132, 111, 2551808, 54349824, 250155008, 246693888, 44097536}, {255}};

    // 响度关闭命令表
    public static final int[][] LOUDNESS_OFF_CMD_TABLE = {{3, 130, 118, 33554432, 33554432, 67108864},
            {5, 132, 251, 0, 0, 0, 0, 33554432}, {5, 148, 0, 0, 0, 0, 0, 33554432}, {255}};

    // 响度开启命令表
    public static final int[][] LOUDNESS_ON_CMD_TABLE = {{3, 130, 118, 33554432, 33554432, 67108864},
            {5, 132, 251, 214683648, 119373824, 60538880, 143413248, 33972224},
            {5, 148, 0, 214683648, 119373824, 60538880, 143413248, 33972224}, {255}};

    /**
     * A single shared instance, so scheduleReset and cancelDelayedReset can remove a pending post
     * of it from HandlerUI before posting again or muting.
     */
    public final Runnable ampUnmuteTask = new Runnable() {
        @Override
        public void run() {
            // Releases the channel 16 mute that cancelDelayedReset set.
            HandlerSound.muteAmp(16, false);
        }
    };

    /**
     * Index 12 is 0 dB and each step is 1 dB. Lookups always pass through fixGainIndex, whose
     * result for a boost lies in 13..18, giving at most +6 dB before limitGain.
     */
    public int[] gainSteps = { -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };  // 增益步进表

    // 自定义EQ参数表：每频段（频率, 增益档位, Q×10）
    public int[] customEqBands = {50, 12, 14, 80, 12, 14, 125, 12, 14, 200, 12, 14, 500, 12, 14, 800, 12, 14, 1000, 12,
            14, 2000, 12, 14, 3000, 12, 14, 5000, 12, 14, 8000, 12, 14, 12000, 12, 14, 16000, 12, 14};

    // DEFAULT原声平直模式
    public final int[] defaultEqBands = {50, 12, 14, 80, 12, 14, 125, 12, 14, 200, 12, 14, 500, 12, 14, 800, 12, 14,
            1000, 12, 14, 2000, 12, 14, 3000, 12, 14, 5000, 12, 14, 8000, 12, 14, 12000, 12, 14, 16000, 12, 14};

    // 预设EQ模式1
    public final int[] eqPresetMode1 = {50, 16, 14, 80, 17, 14, 125, 17, 14, 200, 14, 14, 500, 9, 14, 800, 9, 14, 1000,
            10, 14, 2000, 15, 14, 3000, 16, 14, 5000, 17, 14, 8000, 17, 14, 12000, 16, 14, 16000, 15, 14};

    // 预设EQ模式2
    public final int[] eqPresetMode2 = {50, 12, 14, 80, 11, 14, 125, 11, 14, 200, 10, 14, 500, 8, 14, 800, 9, 14, 1000,
            10, 14, 2000, 12, 14, 3000, 12, 14, 5000, 14, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};

    // 预设EQ模式3
    public final int[] eqPresetMode3 = {50, 14, 14, 80, 13, 14, 125, 14, 14, 200, 13, 14, 500, 12, 14, 800, 12, 14,
            1000, 12, 14, 2000, 12, 14, 3000, 12, 14, 5000, 13, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};

    // 预设EQ模式4
    public final int[] eqPresetMode4 = {50, 14, 14, 80, 15, 14, 125, 16, 14, 200, 17, 14, 500, 13, 14, 800, 12, 14,
            1000, 11, 14, 2000, 10, 14, 3000, 12, 14, 5000, 14, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};

    // 预设EQ模式5
    public final int[] eqPresetMode5 = {50, 8, 14, 80, 9, 14, 125, 11, 14, 200, 12, 14, 500, 14, 14, 800, 15, 14, 1000,
            16, 14, 2000, 16, 14, 3000, 16, 14, 5000, 16, 14, 8000, 16, 14, 12000, 16, 14, 16000, 16, 14};

    // 预设EQ模式6
    public final int[] eqPresetMode6 = {50, 17, 14, 80, 16, 14, 125, 17, 14, 200, 13, 14, 500, 10, 14, 800, 12, 14,
            1000, 12, 14, 2000, 13, 14, 3000, 14, 14, 5000, 13, 14, 8000, 15, 14, 12000, 16, 14, 16000, 14, 14};

    // 预设EQ模式7
    public final int[] eqPresetMode7 = {50, 11, 14, 80, 13, 14, 125, 16, 14, 200, 17, 14, 500, 17, 14, 800, 17, 14,
            1000, 16, 14, 2000, 14, 14, 3000, 14, 14, 5000, 13, 14, 8000, 13, 14, 12000, 12, 14, 16000, 12, 14};

    /**
     * Every register read and write in this class goes through this device with 0x18 as the device
     * argument; the constructor rejects null before assigning it.
     */
    public I2c i2cDevice = null;                           // I2C设备接口
    public boolean initDone = false;
    /**
     * Index n mirrors register 0xC0 + n. writeCommandTable and setChannelMode update it, but
     * writeReg does not.
     */
    public int[] regShadow = new int[15];                        // 寄存器影子缓冲（0xC0~0xCE）
    /**
     * Filled at indexes 0..3 by readSpectrum, or zeroed by buildSoundArray while the DSP is
     * asleep; checkClock and buildSoundArray read it.
     */
    public int[] spectrumData = new int[5];                      // 频谱数据
    /**
     * Snapshot of the previous four spectrum values that checkClock keeps to spot a reading that
     * has stopped changing.
     */
    public int[] spectrumPrev = new int[5];                      // 上一次频谱数据
    /**
     * Loaded from STORE.SURRON with on as the default; setSurrOn changes it after writing the
     * chip, and initHardware replays it.
     */
    public boolean surroundOn = false;                           // 环绕声开关
    public boolean mixOn = false;                                // 混音开关
    /**
     * Chooses whether setHighPass writes the on or off filter. Only setHighPitch changes it, and
     * setHpfFreq and setHpfSlope apply their values against it.
     */
    public boolean highPitchOn = false;                          // 高音增强开关
    /**
     * Persisted together under STORE.HPFFA. Slot 0 is clamped to 5..20 and multiplied by 1000 in
     * setHighPass to get the cutoff in Hz; slot 1 is a level clamped to 0..10.
     */
    public int[] hpfParams = { 0x05, 0x05 };                     // 高通滤波器参数（频率档位, 电平档位）
    /**
     * Persisted together under STORE.P2BASS. Slot 0 is the low-pass frequency in Hz, clamped to
     * 20..200, and 0x5A is 90, the value cancelTask restores. Slot 1 is a gain step clamped to
     * 0..10.
     */
    public int[] bassParams = { 0x5A, 0x05 };                    // 低音参数（频率, 增益档位）
    /**
     * Clamped to 0..10 by setTone; setSurround folds it into the third word of the 131/90 row.
     */
    public int surroundLevel = 5;                                // 环绕声强度
    /**
     * Clamped to 0..10 by setRangeLevelValue; setRangeCompression folds it into the first word of
     * the 129/116 row.
     */
    public int rangeLevel = 5;                                   // 动态范围电平
    /**
     * Loaded from STORE.RANGE with on as default. Only setRangeOn changes it, and it chooses
     * between the range on and off paths.
     */
    public boolean rangeOn = false;                              // 动态范围开关
    public final int INPUT_SEL_A = 1;
    public final int INPUT_SEL_B = 1;
    public final int OUTPUT_SEL_A = 1;
    public final int OUTPUT_SEL_B = 0;
    public final int CLOCK_SEL = 1;
    public final int MCLK_SEL = 1;
    /**
     * Chooses DRC_ON_CMD_TABLE or DRC_OFF_CMD_TABLE in setDynamicEq. It is loaded from
     * STORE.DYNAMIC with on as default and reported under query code 41.
     */
    public boolean eqOn = false;                                 // 动态EQ开关
    /**
     * Subwoofer level from the last subwoof call, 0..10, kept even when lastMixState forces the
     * value written to the chip to 0.
     */
    public int fadeValue = 0;                                    // 低音炮电平
    /**
     * Counts consecutive buildSoundArray calls without audio while loweringNoise is set. It stops
     * at 21, and any call with audio resets it to 0.
     */
    public int silenceCounter = 0;                               // 静音检测计数器
    /**
     * Cleared when buildSoundArray's silence detection pulls the channels down, and set again when
     * audio returns; setAudioGain writes nothing while it is false.
     */
    public boolean audioActive = true;                           // 音频活动标志
    /**
     * Marks that the chip may have lost stored settings since the last replay. Setting changes set
     * it and initHardware clears it; i2sResetRunnable and onLoudnessChanged replay settings only
     * while it is true.
     */
    public boolean needInit = false;
    public boolean switchApplied = false;
    /**
     * Taken from the platform service in the constructor; appId passes it as the target of the
     * reflective setWiredDeviceConnectionState call.
     */
    public AudioManager audioManager = null;

    /**
     * Posted on HandlerNotRemove by i2sResetPoller and onLoudnessChanged, and run inline by
     * i2sResetRunnable, so resetClock's sleeps fall on whichever thread runs it.
     */
    public Runnable i2sEventCheck = new Runnable() {
        @Override
        public void run() {
            // Acts only when ro.lsec.i2s_event is 1 and the chip is in the mode checkClock covers.
            // resetClock sleeps about 310 ms on the handler thread.
            int result = SystemProperties.getInt("ro.lsec.i2s_event", 0);
            boolean i2sEvent = (result == 1);
            if (DEBUG) Log.e("soundMute1", "========>>>  akClkRstDelay i2sEvent: " + i2sEvent);
            if (i2sEvent) {
                // Same mode test as checkClock and setChannelMode: 0xC0 bits 7:6 equal to 10 with
                // 0xCB bit 1 clear.
                if (((C7602.this.regShadow[0] & 0xC0) == 0x80) && ((C7602.this.regShadow[11] & 0x02) == 0)) {
                    C7602.this.resetClock();
                }
            }
        }
    };

    /**
     * Posted by onLoudnessChanged only while needInit is true, after cancelDelayedReset has muted
     * channel 16.
     */
    public Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // Full reinit while muted; audio returns 100 ms later and polling resumes after 500
            // ms.
            initHardware();

            // Replaces any pending unmute, so the channel 16 mute set before this runnable was
            // posted lifts 100 ms after the replay.
            scheduleReset(100);
            HandlerNotRemove.getInstance().removeCallbacks(i2sResetPoller);
            HandlerNotRemove.getInstance().postDelayed(i2sResetPoller, 500L);
        }
    };

    // 轮询 ii2s.on 属性，置位时触发时钟检测
    public Runnable i2sResetPoller = new Runnable() {
        // Edge memory belonging to this runnable instance; it survives between polls because the
        // same object is reposted each time.
        public int lastResult = 0;

        @Override
        public void run() {
            // Removes any queued copy first, so there is only ever one pending poll.
            HandlerNotRemove.getInstance().removeCallbacks(this);

            final int result = Utils.getPropForInt("ii2s.on", 0);

            // Acts only on a rising edge of ii2s.on. It writes the property back to 0, so the next
            // poll clears lastResult and a later 1 counts as a new edge.
            if (result == 1 && lastResult != result) {
                lastResult = result;
                HandlerNotRemove.getInstance().removeCallbacks(i2sEventCheck);
                // With needInit cleared, a following onLoudnessChanged(true) posts initRunnable
                // only if some setting change sets it again in between.
                needInit = false;
                // Replaces any pending check, so several edges close together lead to a single
                // check 500 ms after the last one.
                HandlerNotRemove.getInstance().postDelayed(i2sEventCheck, 500L);

                Utils.writeSystemProperties("ii2s.on", "0");
            } else if (result == 0) {
                lastResult = 0;
            }
            // Polls once per second until onI2sAudioOn removes it.
            HandlerNotRemove.getInstance().postDelayed(this, 1000L);
        }
    };

    /**
     * Replays settings only when needInit is set. It then schedules the channel 16 unmute for 300
     * ms, runs the clock check on the current thread and restarts polling 500 ms later.
     */
    public Runnable i2sResetRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("soundMute1", "  i2sResetClk ============>> needInit : " + needInit);
            if (needInit) {
                initHardware();
            }
            scheduleReset(300);
            // Called directly rather than posted, so a resetClock it triggers sleeps about 310 ms
            // before this runnable continues.
            i2sEventCheck.run();
            HandlerNotRemove.getInstance().removeCallbacks(i2sResetPoller);
            HandlerNotRemove.getInstance().postDelayed(i2sResetPoller, 500L);
        }
    };

    /**
     * writeMuteConfig replaces this file's contents with "1" or "0" on each call.
     */
    public String muteConfigPath = "/sys/lsecinfo/i2s_ampmute_enable";

    /**
     * param and init go straight to AudioDevice before any setup here.
     */
    public C7602(int param, int init, I2c device) {
        super(param, init);
        // Slot 0 is the editable customEqBands; slots 1..8 are the fixed tables. Each table holds
        // 13 bands as {frequency, gain index, Q×10}.
        this.putCustomEq(0, this.customEqBands);
        this.putCustomEq(1, this.defaultEqBands);
        this.putCustomEq(2, this.eqPresetMode1);
        this.putCustomEq(3, this.eqPresetMode2);
        this.putCustomEq(4, this.eqPresetMode3);
        this.putCustomEq(5, this.eqPresetMode4);
        this.putCustomEq(6, this.eqPresetMode5);
        this.putCustomEq(7, this.eqPresetMode6);
        this.putCustomEq(8, this.eqPresetMode7);

        // Writes a global DataMain flag as a side effect of construction.
        DataMain.fastMode = false;
        // Registers levelTable with the base class through applyVolumeTable.
        this.applyVolumeTable(levelTable);
        // 24 is the last index of gainSteps, the top of the gain index range this class feeds to
        // fixGainIndex.
        DataSound.EQ_GAIN_SRC_MAX = 24;
        // "audio" is the same service name as Context.AUDIO_SERVICE, so the cast to AudioManager
        // holds.
        this.audioManager = (AudioManager) App.getInstance().getSystemService("audio");
        // The device check comes after the base constructor and preset registration have already
        // run.
        if (device == null) {
            throw new RuntimeException("C7602 i2c " + " Device Can't be NULL");
        }

        this.i2cDevice = device;
    }

    /**
     * Stores the index, writes the four channel registers, scales the subwoofer register and, at
     * high volume, recomputes the EQ. mainVolume is set before reapplyEq because limitGain reads
     * the field, not the argument.
     */
    @Override
    public void applyVolume(int volume, boolean animate) {
        if (DEBUG) Log.e("c7602", "set volume =====" + volume);
        // Out-of-range indexes are ignored entirely.
        if (volume >= 0 && volume < AudioDevice.mainVolTable.length) {
            if (volume != this.mainVolume) {
                this.mainVolume = volume;
            }
            // mainVolume already holds the new index even when setAudioGain writes nothing now.
            setAudioGain(volume);
            // The subwoofer index scales with volume and is 0 when the subwoofer is off. For
            // example, level 5 at volume 20 gives 10.
            setVolumeIndex((int) ((!subwooferOn ? 0 : DataSound.sSubWoof) * volume / 10.0F));
            // limitGain depends on mainVolume only from 25 up, so the EQ is rebuilt on those
            // steps.
            if (volume >= 25) {
                reapplyEq();
            }
        }
    }

    // 寄存器0x40/0x4B与影子缓冲不一致时返回true
    @Override
    public boolean isStable() {
        boolean changed = false;
        // Returns true when either register differs from regShadow. With DSP, MCU or ACC off it
        // returns false without reading.
        if (DataMain.sSleepWakeup != 0 && DataMain.sMcuOn != 0 && DataMain.sAccOn != 0) {
            // Each call reads one byte. The shadow slots compared are 0x0B and 0x00, the same pair
            // setChannelMode writes to 0xCB and 0xC0.
            int[] reg4B = readRegs(0x01, 0x4B);
            int[] reg40 = readRegs(0x01, 0x40);
            // Only the low byte of each read is compared, since regShadow holds byte values seeded
            // from initCommands and edited bit by bit.
            if (regShadow[0x0B] != (reg4B[0] & 0xFF) || regShadow[0x00] != (reg40[0] & 0xFF)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The base class handles every code first; codes 37..41 then reach the range, dynamic EQ,
     * high-pitch and slope setters. Short or missing arrays are ignored through hasMinLength.
     */
    @Override
    public void onEvent(int cmd, int[] ints, float[] floats, String[] strings) {
        super.onEvent(cmd, ints, floats, strings);
        switch (cmd) {
            case 37:
                if (hasMinLength(ints, 1)) {
                    setRangeOn(ints[0]);
                }
                break;
            case 38:
                if (hasMinLength(ints, 1)) {
                    setRangeLevelValue(ints[0]);
                }
                break;
            case 39:
                if (hasMinLength(ints, 1)) {
                    onDynamicCommand(ints[0]);
                }
                break;
            case 40:
                if (hasMinLength(ints, 1)) {
                    setHighPitch(ints[0]);
                }
                break;
            case 41:
                // ints[0] is passed as the target, so only a first value of 1073741824 changes the
                // slope; ints[1] is the level.
                if (hasMinLength(ints, 2)) {
                    setHpfSlope(ints[0], ints[1]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setP2bFreq(int target, int value) {
        // Only target 1073741824 is handled. The chip is written even when the value is unchanged;
        // persisting and reporting happen only on change.
        if (target == 1073741824) {
            // Clamped to 20..200 Hz, so 10 becomes 20 and 250 becomes 200.
            int freq = Math.max(20, Math.min(value, 200));
            // Uses the current available flag. With bass off this rewrites BASS_OFF_CMD_TABLE, and
            // the new frequency reaches the chip only once bass is turned on.
            applyBass(available, freq, bassParams[1]);
            if (bassParams[0] != freq) {
                bassParams[0] = freq;
                needInit = true;
                persistArray(AudioDevice.STORE.P2BASS, bassParams);
                // Code 30 matches the query code dispatchCommand answers with bassParams[0].
                HandlerSound.update(30, target, freq);
            }
        }
    }

    /**
     * Writes the four channel attenuation words from volumeCurve in one command. field2Ic supplies
     * the balance and fade indexes, and buildSoundArray supplies the mute index.
     */
    public void applyVolumeCurve(int flIndex, int frIndex, int rlIndex, int rrIndex) {
        // Shifting the 14-bit curve value left by 12 makes a 28-bit word: 16384 << 12 = 67108864.
        // Indexes must be 0..16.
        int[] args = { volumeCurve[flIndex] << 12, volumeCurve[frIndex] << 12,
                volumeCurve[rlIndex] << 12, volumeCurve[rrIndex] << 12, };
        // initCommands seeds the same address, 181 with address 5, with 67108864 words, which is
        // curve value 16384 shifted left by 12.
        this.writeCarmCommand(false, 0x0105, args);
    }

    /**
     * Mirrors setP2bFreq for the bass gain step. It clamps to 0..10, writes the chip with the
     * current frequency and on state, and persists and reports only on change.
     */
    @Override
    public void setP2bGain(int target, int value) {
        if (target == 1073741824) {
            int gain = Math.max(0, Math.min(value, 10));
            applyBass(available, bassParams[0], gain);
            if (bassParams[1] != gain) {
                bassParams[1] = gain;
                needInit = true;
                persistArray(AudioDevice.STORE.P2BASS, bassParams);
                // Code 29 matches the query code dispatchCommand answers with bassParams[1].
                HandlerSound.update(29, target, gain);
            }
        }
    }

    /**
     * Register 199 is seeded with 255 by initCommands. applyVolume and subwoof pass indexes
     * already scaled by the subwoofer level; for example, volume 30 at level 10 gives 30.
     */
    public void setVolumeIndex(int value) {
        // Indexes above 36 are ignored; a negative index fails the table lookup.
        if (value > 36) {
            return;
        }
        this.writeReg(199, AudioDevice.mainVolTable[value]);
    }

    /**
     * Assigns a value to each entry 0..16 through setAudioChannel in one fixed pass. Entry 2 is
     * the only one given a value with a nonzero tens digit.
     */
    @Override
    public void initDevice() {
        this.setAudioChannel(0, 5);
        this.setAudioChannel(1, 3);
        this.setAudioChannel(2, 15);
        this.setAudioChannel(3, 5);
        this.setAudioChannel(4, 2);
        this.setAudioChannel(5, 1);
        this.setAudioChannel(6, 4);
        this.setAudioChannel(7, 5);
        this.setAudioChannel(8, 5);
        this.setAudioChannel(9, 5);
        this.setAudioChannel(10, 5);
        this.setAudioChannel(11, 5);
        this.setAudioChannel(12, 5);
        this.setAudioChannel(13, 1);
        this.setAudioChannel(14, 1);
        this.setAudioChannel(15, 5);
        this.setAudioChannel(16, 5);
    }

    /**
     * The chip is rewritten even when the state is unchanged; the field, needInit and the base
     * class update only on a real change.
     */
    @Override
    public void setP2bAssOn(boolean on) {
        applyBass(on, bassParams[0], bassParams[1]);
        if (this.available == on) {
            return;
        }
        this.available = on;
        needInit = true;
        super.setP2bAssOn(on);
    }

    /**
     * Opens the file fresh on each call without appending. Any exception is printed and swallowed,
     * so setChannelMode carries on when the file cannot be written.
     */
    public void writeMuteConfig(String value) {
        if (DEBUG) Log.d("soundMute1", "BspHardMuteConfig():" + value);
        try {
            FileWriter writer = new FileWriter(muteConfigPath, false);
            writer.write(value);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets one settings group to defaults after the base class runs. Group 1 drops stored EQ
     * keys and reselects mode 1; group 3 turns surround and range back on at level 5. Group 4
     * restores bass on at 90 Hz with gain 5, and group 5 turns high pitch off with frequency and
     * slope 5. Other groups only reach the base class.
     */
    @Override
    public void cancelTask(int group) {
        super.cancelTask(group);
        if (group == 1) {
            removeStoreKey(AudioDevice.STORE.CUSTOMS_EQ);
            removeStoreKey(AudioDevice.STORE.MODE);
            eqMode = -1;
            clearCustomEqs();
            applyCustomModes();
            eqMode(1);
        } else if (group == 3) {
            removeStoreKey(AudioDevice.STORE.SURRON);
            removeStoreKey(AudioDevice.STORE.SURRLEVEL);
            removeStoreKey(AudioDevice.STORE.RANGE);
            removeStoreKey(AudioDevice.STORE.RANGE_LEVEL);
            // The setters below write the chip even when the value already matches, so the
            // defaults are always reapplied to the hardware.
            setSurrOn(true);
            setTone(1073741824, 5);
            setRangeOn(1);
            setRangeLevelValue(5);
        } else if (group == 4) {
            removeStoreKey(AudioDevice.STORE.P2BASSON);
            removeStoreKey(AudioDevice.STORE.P2BASS);
            setP2bAssOn(true);
            // 90 Hz matches the 0x5A default in bassParams.
            setP2bFreq(1073741824, 90);
            setP2bGain(1073741824, 5);
        } else if (group == 5) {
            removeStoreKey(AudioDevice.STORE.HPFFA);
            removeStoreKey(AudioDevice.STORE.HIGH_PITCH);
            setHighPitch(0);
            setHpfFreq(1073741824, 5);
            setHpfSlope(1073741824, 5);
        }
    }

    /**
     * Converts to a 28-bit two's-complement word, with expo as the power-of-two headroom. Expo 1
     * covers [-2, 2) and expo 2 covers [-4, 4). For example, 1.0 at expo 1 becomes 2^26 =
     * 67108864, and -0.5 at expo 1 becomes 268435456 - 33554432 = 234881024.
     */
    public int doubleToQ28(double in, int expo) {
        // minDouble returns the larger argument and maxDouble the smaller, so this clamps to
        // [-2^27, 2^27 - 1].
        double out = minDouble(-1.34217728E08, maxDouble(1.34217727E08, in * 1.34217728E08 * Math.pow(2.0, -expo)));
        // Negative values are shifted up by 2^28 to form the unsigned bit pattern, and the + 0.5
        // rounds to nearest.
        return (int) clampDouble((out < 0.0 ? out + 2.68435456E08 : out) + 0.5, 0.0, 2.68435456E08);
    }

    /**
     * 16-bit version of doubleToQ28. 1.0 at expo 1 gives 16384. Results above 32767 wrap negative
     * in the short cast but keep the same bit pattern.
     */
    public short doubleToQ16(double data, int expo) {
        double out = minDouble(-32768.0, maxDouble(32767.0, data * 32768.0 * Math.pow(2.0, -expo)));
        // For -1.0 at expo 1, out is -16384, which is shifted to 49152 and cast back to the short
        // -16384.
        return (short) (int) clampDouble((out < 0.0 ? out + 65536.0 : out) + 0.5, 0.0, 65536.0);
    }

    /**
     * Writes the bass low-pass block at addresses 102, 109 and 104, or the off table, for the
     * given state, frequency and gain step.
     */
    public void applyBass(boolean on, int freq, int gain) {
        // The output is muted only around an on/off change. Parameter-only updates are written
        // while audio plays.
        if (bassActive != on) {
            // setOutputMute sleeps 50 ms on each side, so a state change costs about 100 ms on the
            // calling thread.
            setOutputMute(true);
        }
        if (!on) {
            writeCommandTable(BASS_OFF_CMD_TABLE);
        } else {
            int[] cmd = new int[5];
            cmd[0] = 2;
            cmd[1] = 129;
            cmd[2] = 102;
            // Each gain step is 2^22, centred at step 5. Gain 5 gives 100663296, the
            // BASS_ON_CMD_TABLE value, while 0 gives 79691776 and 10 gives 121634816.
            cmd[4] = cmd[3] = gain * 4194304 - 20971520 + 100663296;
            // Command 129 is 0x81, so writeCmd sends two words, both carrying the same gain.
            writeCmd(cmd);
            // Unity words at 109, the same pair BASS_OFF_CMD_TABLE writes there.
            writeCmd(2, 129, 109, 67108864, 67108864);
            // Type 2 is the low-pass section, with Q 0.707 at the chosen frequency.
            writeCarmCommand(false, 104, calcCoef(48000, 2, freq, 0.707, 0, 0));
        }
        if (bassActive != on) {
            setOutputMute(false);
        }
        // Recorded after the writes, so the next call compares against what was actually sent.
        bassActive = on;
    }

    /**
     * Blocks the calling thread for about 310 ms. Callers include checkClock through
     * buildSoundArray, i2sEventCheck and setChannelMode.
     */
    public void resetClock() {
        if (DEBUG) Log.e("soundMute1", "========>>>  akClkReset START ");
        // Mutes and drops any pending unmute first, so the 300 ms wait and the ~10 ms bit-7 pulse
        // on 0xC1 happen silent. Unmute comes 300 ms afterwards.
        cancelDelayedReset();
        ToolkitApp.threadSleep(300L);
        setSoftMute(true);
        ToolkitApp.threadSleep(10L);
        setSoftMute(false);

        scheduleReset(300);
        if (DEBUG) Log.e("soundMute1", "========>>>  akClkReset END ");
    }

    /**
     * Stores the gain index for one band and rewrites both of its filter sections; the base class
     * is told only after the chip writes.
     */
    @Override
    public void setLeftEqGain(int band, int gain) {
        // With the three values per band that the EQ tables use, band 2 starts at index 6:
        // frequency, gain index, then Q in tenths.
        int base = eqParamNum * band;
        this.eqData[base + 1] = gain;
        needInit = true;
        // Gain index 24 becomes fixGainIndex 18, which is +6 dB in gainSteps; at volume 32,
        // limitGain lowers it to 36 - 32 = 4 dB.
        int limited = limitGain(gainSteps[fixGainIndex(gain)]);
        int[] eq = this.eqData;
        // Q is stored as tenths, so 14 means 1.4. Bands 6 and 13 use expo 2 for A0.
        int[] coef = calcCoef(48000, 1, eq[base], eq[base + 2] / 10.0, limited, band != 6 && band != 13 ? 0 : 1);
        // Each band has two filter addresses 5 apart, band*10 + 121 and band*10 + 126, and both
        // get the same coefficients. For bands 0..12 this gives 121/126 up to 241/246.
        int reg = band * 10;
        writeCarmCommand(false, reg + 121, coef);
        writeCarmCommand(false, reg + 126, coef);
        super.setLeftEqGain(band, gain);
    }

    public void setSoftMute(boolean mute) {
        // Clearing bit 7 of 0xC1 mutes and setting it unmutes, always starting from the init value
        // kept in regShadow[1].
        writeReg(193, mute ? regShadow[1] & 0x7F : regShadow[1] | 0x80);
    }

    /**
     * Writes the whole table with no output mute, unlike the bass and high-pass paths.
     */
    public void setDynamicEq(boolean on) {
        writeCommandTable(on ? DRC_ON_CMD_TABLE : DRC_OFF_CMD_TABLE);
    }

    /**
     * Stores the value in the band's third slot, the Q in tenths, and recomputes the section with
     * the band's stored gain index.
     */
    @Override
    public void setRightEqGain(int band, int q) {
        int base = eqParamNum * band;
        int qIndex = base + 2;
        int[] eq = this.eqData;
        eq[qIndex] = q;
        int gain = eq[base + 1];
        int[] steps = gainSteps;
        // The section is recomputed only while the stored gain index is inside gainSteps; the Q
        // value itself is always stored.
        if (gain < steps.length) {
            needInit = true;
            int limited = limitGain(steps[fixGainIndex(gain)]);
            int[] current = this.eqData;
            // A stored 14 becomes Q 1.4, and 7 would give 0.7.
            int[] coef = calcCoef(48000, 1, current[base], current[qIndex] / 10.0, limited,
                    band != 6 && band != 13 ? 0 : 1);
            int reg = band * 10;
            writeCarmCommand(false, reg + 121, coef);
            writeCarmCommand(false, reg + 126, coef);
        }
        super.setRightEqGain(band, q);
    }

    /**
     * Records that a subwoofer switch was applied, after the base class has handled it.
     */
    @Override
    public void setSubwooferOn(boolean on) {
        super.setSubwooferOn(on);
        switchApplied = true;
    }

    /**
     * With range on, writes the level-shifted gain and fixed coefficient words; with range off,
     * writes RANGE_OFF_CMD_TABLE.
     */
    public void setRangeCompression(boolean on, int level) {
        if (!on) {
            this.writeCommandTable(RANGE_OFF_CMD_TABLE);
        } else {
            // Only the enable path toggles the mute pin, with 100 ms on each side of the writes;
            // the disable path writes the off table unmuted.
            setMuteIo(true);
            Utils.sleep(100L);
            // Level 5 gives 58716160, the RANGE_ON_CMD_TABLE value; each step is 2^22.
            this.writeCmd(2, 129, 116, level * 4194304 - 20971520 + 58716160, 29528064);
            // Command 132 is 0x84, so five coefficient words go to address 111, the same ones
            // RANGE_ON_CMD_TABLE holds.
            this.writeCmd(5, 132, 111, 2551808, 54349824, 250155008, 246693888, 44097536);
            // Restores sound 100 ms after the writes. With the level math above, level 0 gives
            // 37744640 and level 10 gives 79687680 as the first word.
            Utils.sleep(100L);
            setMuteIo(false);
        }
    }

    /**
     * Writes the high-pass block at addresses 31, 39..44, 26 and 34, or HPF_OFF_CMD_TABLE when
     * off.
     */
    public void setHighPass(boolean on, int freq, int level) {
        // The incoming 5..20 is scaled to Hz and clamped to 5000..20000.
        int freqHz = freq * 1000;
        if (hpfActive != on) {
            setOutputMute(true);
        }
        if (!on) {
            writeCommandTable(HPF_OFF_CMD_TABLE);
        } else {
            // Same 2^23-per-step scheme centred on level 5, so level 5 writes 59097088 as in
            // HPF_ON_CMD_TABLE.
            int levelOffset = level * 8388608 - 41943040;
            // setHpfFreq clamps to 5..20 first, so values that came through it pass unchanged.
            // hpfParams loaded by loadSettings are not clamped before reaching here.
            int cutoff = freqHz < 5000 ? 5000 : freqHz > 20000 ? 20000 : freqHz;
            // Identical to the first row of HPF_ON_CMD_TABLE.
            writeCmd(3, 130, 31, 26173440, 32882688, 0);
            int[] cmd = new int[4];
            // Four one-word rows replace the table's two two-word rows. 39 and 44 get the level
            // word and 40 and 43 get unity, so at level 5 the words match the table's rows at 39
            // and 43 in the same order.
            cmd[0] = 1;
            cmd[1] = 128;
            cmd[2] = 39;
            int gain = cmd[3] = levelOffset + 59097088;
            writeCmd(cmd);
            writeCmd(1, 128, 40, 67108864);
            writeCmd(1, 128, 43, 67108864);
            writeCmd(1, 128, 44, gain);
            // A type 6 section at the cutoff with Q 0.2, followed by a fixed type 8 shelf at 200
            // Hz and -30 dB.
            writeCarmCommand(false, 26, calcCoef(48000, 6, cutoff, 0.2, 0, 0));
            writeCarmCommand(false, 34, calcCoef(48000, 8, 200, 0.707, -30, 0));
        }
        if (hpfActive != on) {
            setOutputMute(false);
        }
        hpfActive = on;
    }

    // 内部时钟模式下频谱数据连续不变时复位时钟
    public void checkClock() {
        // Runs only in the clock mode where register 0xC0 bits 7:6 are 10 and 0xCB bit 1 is clear;
        // setChannelMode labels this the internal clock. Any other mode clears the counter.
        int[] regs = regShadow;
        if ((regs[0] & 0xC0) == 0x80 && (regs[11] & 0x02) == 0) {
            int[] current = spectrumData;
            // break compare skips the counter increment when the reading changed.
            compare: {
                // A reading that is all zero or identical to the previous one counts as stale. Any
                // change resets the counter. Only the first four values are compared.
                if (current[0] != 0 || current[1] != 0 || current[2] != 0 || current[3] != 0) {
                    int[] prev = spectrumPrev;
                    if (current[0] != prev[0] || current[1] != prev[1] || current[2] != prev[2] || current[3] != prev[3]) {
                        if (muteCounter != 0) {
                            muteCounter = 0;
                        }
                        break compare;
                    }
                }
                // The cap at 10000 keeps the counter from overflowing during a long stall.
                if (muteCounter < 10000) {
                    muteCounter++;
                }
            }
            // The previous reading is saved on both paths, so staleness is always judged against
            // the latest sample.
            int[] prev = spectrumPrev;
            prev[0] = current[0];
            prev[1] = current[1];
            prev[2] = current[2];
            prev[3] = current[3];
            // A reset fires on the third consecutive stale reading. The counter restarts at 1, so
            // the next reset needs two more stale readings.
            if (muteCounter > 2) {
                muteCounter = 1;
                // When ro.lsec.i2s_event is 1, i2sEventCheck drives the reset instead, so it is
                // skipped here.
                if (SystemProperties.getInt("ro.lsec.i2s_event", 0) != 1) {
                    resetClock();
                    if (DEBUG) Log.d("ak7602", "AKM7602 RST for no bits or LR clk!!!");
                }
            }
        } else if (muteCounter != 0) {
            muteCounter = 0;
        }
    }

    /**
     * Rebuilds the channel bits of 0xC0 and 0xCB in regShadow from a path number and writes both
     * registers only when the chip holds different values. For 3, the input port sets 0xCB bits 4
     * and 1 and bits 6:5 to 10. For 15, the output port clears bits 4 and 1 and leaves 0xC0 bits
     * 7:6 at 00.
     */
    public void setChannelMode(int channel) {
        // Tens digit nonzero means the output-port variant; the units digit selects the path.
        boolean isOutputPort = ((channel / 10) != 0) ? true : false;
        channel %= 10;
        // Bits 7:6 and 5:4 of 0xC0 are cleared before being rebuilt, so earlier selections do not
        // accumulate.
        regShadow[0x00] &= (~0xC0);
        regShadow[0x00] &= (~0x30);
        if (DEBUG) Log.e("init", " appId  000  =================>>>    Audio Channel:  " + channel);

        if (isOutputPort) {
            // The output-port variant clears 0xCB bit 4; the input-port variant sets it.
            regShadow[0x0B] &= (~0x10);
        } else {
            regShadow[0x0B] |= (0x10);
        }

        // Path 5 clears 0xCB bit 1. For an input port it also sets 0xC0 bits 7:6 to 10, which is
        // the mode checkClock watches.
        if (channel == 5) {
            regShadow[0x0B] &= (~0x02);
            if (!isOutputPort) {
                regShadow[0x00] |= 0x80;
            }
        } else {
            regShadow[0x0B] |= (0x02);
            regShadow[0x0B] &= (~0x60);
            // Paths 1..4 select 00, 01, 10 and 11 in bits 6:5 of 0xCB. Any other value returns
            // before reading or writing the chip, leaving regShadow already edited.
            switch (channel) {
                case 1:
                    break;
                case 2:
                    regShadow[0x0B] |= (0x20);
                    break;
                case 3:
                    regShadow[0x0B] |= (0x40);
                    break;
                case 4:
                    regShadow[0x0B] |= (0x60);
                    break;
                default:
                    return;
            }
        }

        // Both flags are true when the chip differs from regShadow; the code treats reads at
        // 0x40/0x4B as the contents of 0xC0/0xCB.
        boolean regStable = (readRegs(0x01, new int[] { 0x40 })[0] & 0xFF) != regShadow[0x00];
        boolean regStable2 = (readRegs(0x01, new int[] { 0x4B })[0] & 0xFF) != regShadow[0x0B];

        // On builds with this property nonzero, the sysfs mute enable is rewritten on every call,
        // "1" for the watched clock mode and "0" for any other path, even when nothing else
        // changes.
        if (SystemProperties.getInt("ro.lsec.i2s_event", 0) != 0) {
            // 内部时钟
            if (((regShadow[0x00] & 0xC0) == 0x80) && ((regShadow[0x0B] & 0x02) == 0)) {
                writeMuteConfig("1");
            } else {
                writeMuteConfig("0");
            }
        }

        // Writes and the clock reset happen only on a real change, so reselecting the same path
        // does not interrupt audio.
        if (regStable || regStable2) {
            writeReg(0xC0, regShadow[0x00]);
            writeReg(0xCB, regShadow[0x0B]);
            // resetClock sleeps about 310 ms, so a real path change blocks the caller that long.
            resetClock();
        }
    }

    /**
     * Index 0 gives 1638 << 11 = 3354624. initCommands seeds the same address through the row {2,
     * 180, 0, ...}.
     */
    public void setInputGain(int gainindex) {
        // Indexes 0..10 only; 16384 << 11 = 33554432. The same word goes to both channels.
        int[] inputGainCmdBuf = {inputGainTable[gainindex] << 11, inputGainTable[gainindex] << 11}; //Lch/ Rch
        if (DEBUG) Log.e("c7602", "akInputGainSet   index =  " + gainindex);
        // Two words with address 0 become command byte 0x81 through writeCarmCommand.
        writeCarmCommand(false, 0x0000, inputGainCmdBuf);
    }

    /**
     * No output mute is applied around the write, and the off and on tables share their first row.
     */
    public void setLoudnessMode(boolean loudness) {
        writeCommandTable(loudness ? LOUDNESS_ON_CMD_TABLE : LOUDNESS_OFF_CMD_TABLE);
    }

    /**
     * Answers query codes from this class's fields through sendToClient and returns true; any
     * other code returns whatever the base class returns.
     */
    @Override
    public boolean dispatchCommand(int cmd, IModuleCallback request) {
        boolean send = true;
        switch (cmd) {
            case 9:
                for (int band = 0; band < eqBandCount; ++band) {
                    sendToClient(request, cmd, band, eqData[eqParamNum * band + 1] + getEqBandGain(band));
                }
                break;

            case 10:
                sendToClient(request, cmd, eqMode);
                break;

            case 18:
                for (int band = 0; band < eqBandCount; ++band) {
                    sendToClient(request, cmd, band, eqData[eqParamNum * band]);
                }
                break;

            case 20:
                for (int band = 0; band < eqBandCount; ++band) {
                    sendToClient(request, cmd, band, eqData[eqParamNum * band + 2] + getRightEqGain(band));
                }
                break;

            case 26:
                sendToClient(request, cmd, subwooferGain);
                break;

            case 28:
                // available is the bass on flag that setP2bAssOn maintains.
                sendToClient(request, cmd, this.available ? 1 : 0);
                break;

            case 29:
                sendToClient(request, cmd, 1073741824, bassParams[1]);
                break;

            case 30:
                sendToClient(request, cmd, 1073741824, bassParams[0]);
                break;

            case 31:
                sendToClient(request, cmd, 1073741824, hpfParams[0]);
                break;

            case 32:
                sendToClient(request, cmd, surroundOn ? 1 : 0);
                break;

            case 34:
                sendToClient(request, cmd, 1073741824, surroundLevel);
                break;

            case 38:
                sendToClient(request, cmd, subwooferOn ? 1 : 0);
                break;

            case 39:
                sendToClient(request, cmd, rangeOn ? 1 : 0);
                break;

            case 40:
                sendToClient(request, cmd, rangeLevel);
                break;

            case 41:
                sendToClient(request, cmd, this.eqOn ? 1 : 0);
                break;

            case 42:
                sendToClient(request, cmd, highPitchOn ? 1 : 0);
                break;

            case 43:
                sendToClient(request, cmd, 1073741824, hpfParams[1]);
                break;

            default:
                send = false;
                break;
        }
        // Unhandled codes fall through to the base class.
        if (!send) {
            return super.dispatchCommand(cmd, request);
        }
        return send;
    }

    public void setVolumeTable(int value) {
        if (value > 36) {
            return;
        }

        // Index 0 writes 0xFF as is. Other indexes subtract getVolumeDelta and clamp to [0, 0xF0];
        // for example, index 10 with delta 4 gives 0x40 - 4 = 0x3C.
        int volume = (value == 0) ? C7602.ampTable[value]
                : Math.max(getLastTableValue(),
                        Math.min(C7602.ampTable[value] - this.getVolumeDelta(), this.getFirstTableValue()));
        // The same value goes to registers 200 and 201, both seeded with 255 by initCommands.
        this.writeReg(200, volume);
        this.writeReg(201, volume);
    }

    /**
     * Works on 0xC2 from its init value in regShadow[2]. With the init row {0, 194, 3}, mute
     * writes 0xF3 and unmute writes 0x03.
     */
    public void setOutputMute(boolean mute) {
        // Mute sets the high nibble of 0xC2, then waits 50 ms before callers rewrite filters.
        // Unmute waits first, then clears the high nibble.
        if (mute) {
            writeReg(194, regShadow[2] | 0xF0);
            ToolkitApp.threadSleep(50L);
        } else {
            ToolkitApp.threadSleep(50L);
            writeReg(194, regShadow[2] & 0x0F);
        }
    }

    /**
     * Runs the base poll setup, then brings the chip up from scratch: IO pulse, init table, full
     * settings replay, source selection, subwoofer and volume.
     */
    @Override
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();
        if (DEBUG) Log.e("c7602", " C7602    init   START!!");
        // Drives IO 0 low, then high, with 20 ms at each level before any register write.
        ToolsJni.cmd_251_Normal_Io_Set(0, 0x0);
        ToolkitApp.threadSleep(20L);
        ToolsJni.cmd_251_Normal_Io_Set(0, 0x1);
        ToolkitApp.threadSleep(20L);

        // The init table must come first, because it seeds regShadow before initHardware and
        // onSelect edit bits from it.
        C7602.this.writeCommandTable(C7602.this.initCommands);
        initHardware();
        // appId may reset the clock, and it schedules the 500 ms unmute when the source changes.
        appId(DataMain.sAppId);

        this.subwoof(subwooferGain);

        // Volume is applied after the path and filters are set up.
        this.setVolumeNoAnim(DataSound.sVolDst);
        if (DEBUG) Log.e("c7602", " C7602    init   END!!");
    }

    /**
     * One two-byte read per register 96..99; index 4 of spectrumData is never written here.
     */
    public void readSpectrum() {
        spectrumData[0] = readWord(96);
        spectrumData[1] = readWord(97);
        spectrumData[2] = readWord(98);
        spectrumData[3] = readWord(99);
    }

    /**
     * Off writes SURR_OFF_CMD_TABLE; on writes the three surround rows with the level folded into
     * one word. No output mute is applied either way.
     */
    public void setSurround(boolean surron, int level) {
        if (!surron) {
            writeCommandTable(C7602.SURR_OFF_CMD_TABLE);
        } else {
            // Identical to the second row of SURR_ON_CMD_TABLE.
            writeCmd(3, 130, 99, 67108864, 77176832, 191258624);
            // Each level step is 6291456. Level 5 reproduces 59056128 from SURR_ON_CMD_TABLE, and
            // level 0 gives 27598848.
            writeCmd(4, 131, 90, 77824, 66437120, level * 6291456 - 31457280 + 59056128, 209379328);
            // Fixed coefficients, the same five words as the third row of SURR_ON_CMD_TABLE; with
            // the formula above, level 10 gives 90513408.
            writeCmd(5, 132, 94, 243998720, 90427392, 6946816, 228810752, 33771520);
        }
    }

    /**
     * Writes one level, looked up by getVolumeForIndex, to the four channel registers 195..198,
     * each seeded with 255 by initCommands.
     */
    public void setAudioGain(int value) {
        // While auto-mute holds audio inactive, volume changes are not written; getSpectrum
        // reapplies mainVolume when signal returns.
        if (!audioActive) {
            return;
        }
        if (value > 36) {
            return;
        }
        int level = getVolumeForIndex(value);
        this.writeReg(195, level);//fl
        this.writeReg(196, level);//fc
        this.writeReg(197, level);//fr
        this.writeReg(198, level);//rl
    }

    /**
     * Switches the audio path for a source id. It applies the call and override rules, reprograms
     * the channel bits, sets the input gain for that source and replays all settings, muting
     * channel 16 across a real change.
     */
    @Override
    public void appId(int appId) {
        if (DEBUG) Log.e("soundMute1", "========>>>  appId() START ");
        // pendingFlag stays true for the whole switch and is cleared only at the end.
        pendingFlag = true;

        // An active call forces source 2, but a non-negative override wins over both.
        if (DataBt.sPhoneWork == 1) {
            appId = 2;
        }

        if (DataMain.sAppIdForce >= 0) {
            appId = DataMain.sAppIdForce;
        }

        // Compared after the call and override rules, so forcing the same effective source counts
        // as no change.
        final boolean changed = (this.lastSource != appId);                  // 是否切换音源

        this.lastSource = appId;

        // A real source change mutes now and schedules an unmute 500 ms after setup at the end.
        if (changed) {
            cancelDelayedReset();
        }

        // The low 4 bits of the stored parameter give the path number.
        int channel = intParams.get(appId) & 0xF;                            // 音频通道
        if (channel < 0) {
            channel = 5;
        }

        // Path 5 is what needInit and the wired-connection call track as I2S audio; when the board
        // mode's isForceArmAnalog returns true it is treated as off.
        boolean i2sAudioOn = channel == 5;
        CustomerBase curMode = DataCustomer.sCustomer;                    // 当前板卡模式
        if (curMode != null && curMode.isForceArmAnalog()) {
            i2sAudioOn = false;
        }

        // needInit follows the path before the soundLowered adjustment below changes i2sAudioOn.
        needInit = i2sAudioOn;
        // Runs only on a real change with soundLowered set: source 2 forces I2S off, and any other
        // source forces it on.
        if (this.soundLowered && changed) {
            if (appId == 2) {
                i2sAudioOn = false;
            } else if (!i2sAudioOn) {
                i2sAudioOn = true;
            }

            // Only when AudioManager has no setVoiceSwitch2iis is setWiredDeviceConnectionState
            // called, with state 0 while I2S audio is on and 1 otherwise.
            if (null == Reflection.getMethod(AudioManager.class.getName(), "setVoiceSwitch2iis", boolean.class)) {
                if (DEBUG) Log.e("soundMute1", "========>>>  appId() setWiredDeviceConnectionState  sdsp: " + i2sAudioOn);
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setWiredDeviceConnectionState", new Class[]{int.class, int.class, String.class, String.class}, 8, i2sAudioOn ? 0 : 1, "", "");
            }
        }

        // May rewrite 0xC0 and 0xCB and reset the clock, sleeping about 310 ms, before the
        // settings replay below.
        setChannelMode(channel);

        int eqBand = DataSound.APP_ID_MAP_SB[appId];
        // Only slots 0..47 carry input gains, matching the range sb accepts.
        if (eqBand >= 0 && eqBand < 48) {
            sb(eqBand, DataSound.SB_SRC[eqBand]);
        }

        // Runs on every call, changed or not, so every feature table and EQ section is rewritten
        // each time a source is set.
        initHardware();

        if (changed) {
            // Replaces any pending unmute, so channel 16 lifts 500 ms after the replay has
            // finished.
            scheduleReset(500);
        }

        pendingFlag = false;
        if (DEBUG) Log.e("soundMute1", "========>>>  appId() END ");
    }

    // 计算双二阶滤波器系数，返回 {B2, B1, A2, A1, A0}
    public int[] calcCoef(int rate, int type, int freq, double q, int dbGain, int sflag) {
        // Builds one biquad section at sample rate rate. The B terms are negated before
        // conversion, and the words come back in the order {B2, B1, A2, A1, A0}, which is the
        // order the filter addresses are written in.
        if (DEBUG) Log.d("c7602", String.format("\r\n\t Type:%d,\tFreq:%d,\tQ:%f,\tGain:%d,\tsflag:%d.", type, freq, q, dbGain, sflag));
        // fs, f and gain are double copies, so the math below runs in floating point; every caller
        // here passes 48000 for rate.
        double fs = rate;
        double f = freq;
        double w0 = 2 * Math.PI * f / fs;
        double sinW = Math.sin(w0);
        // For the high-pass section at 5000 Hz with Q 0.2, w0 is about 0.654 and alpha is about
        // 0.609 / 0.4, or 1.52.
        double alpha = sinW / (q * 2.0);
        double cosW = Math.cos(w0);
        double gain = dbGain;
        // amp is 10^(|dbGain|/20) - 1, so 6 dB gives about 0.995 and 0 dB gives 0.
        double amp = (dbGain > 0 ? Math.pow(10.0, gain / 20.0) : Math.pow(10.0, -dbGain / 20.0)) - 1.0;
        double a2;
        double a1;
        double b2;
        double b1;
        double a0;
        coefs:
        {
            lowPass:
            {
                double lpNum0;
                double lpNum1;
                switch (type) {
                    case 1: {
                        // Reduces to tan(pi * f / fs), the prewarped frequency term.
                        double k = fs / Math.PI * Math.tan(f * Math.PI / fs) * Math.PI / fs;
                        // kq scales the bandwidth terms, and kqA widens them by amp + 1, which is
                        // 10^(|g|/20) for a gain of g dB.
                        double kq = k / q;
                        double den = kq + 1.0 + Math.pow(k, 2.0);
                        // mid is the shared linear term 2k² - 2, used for both b1 and a1.
                        double mid = Math.pow(k, 2.0) * 2.0 + -2.0;
                        double low = 1.0 - kq + Math.pow(k, 2.0);
                        double kqA = kq * (amp + 1.0);
                        double denA = kqA + 1.0 + Math.pow(k, 2.0);
                        double lowA = 1.0 - kqA + Math.pow(k, 2.0);
                        // A cut swaps numerator and denominator, so -g dB is the exact inverse of
                        // +g dB. At 0 dB both sides are equal, a0 is 1 and a2 equals b2, which
                        // gives a flat section.
                        if (dbGain < 0) {
                            a0 = den / denA;
                            b1 = mid / denA;
                            a2 = low / denA;
                            b2 = lowA / denA;
                        } else {
                            a0 = denA / den;
                            b1 = mid / den;
                            a2 = lowA / den;
                            b2 = low / den;
                        }
                        a1 = b1;
                        break coefs;
                    }
                    // Low-pass numerator; the shared tail below supplies the denominator and sets
                    // a2 equal to a0.
                    case 2:
                        // For bass at 90 Hz with Q 0.707, 1 - cosW is about 6.94e-5 and alpha is
                        // about 0.00833. a0 = a2 is then about 3.44e-5, which doubleToQ28 turns
                        // into about 2309, and a1 becomes about 4619.
                        lpNum1 = 1.0 - cosW;
                        lpNum0 = lpNum1 / 2.0;
                        break;
                    // First-order section with zero second-order terms; types 3 and 5 ignore q and
                    // dbGain.
                    case 3:
                        b1 = (Math.sin(w0) - 1.0) / Math.cos(w0);
                        a1 = (b1 + 1.0) / 2.0;
                        a0 = a1;
                        a2 = 0.0;
                        b2 = 0.0;
                        break coefs;
                    // High-pass numerator, finished by the same shared tail as type 2.
                    case 4: {
                        double c = cosW + 1.0;
                        lpNum0 = c / 2.0;
                        lpNum1 = -c;
                        break;
                    }
                    case 5: {
                        b1 = (Math.sin(w0) - 1.0) / Math.cos(w0);
                        double c = 1.0 - b1;
                        a1 = -c / 2.0;
                        a0 = c / 2.0;
                        b2 = 0.0;
                        a2 = 0.0;
                        break coefs;
                    }
                    // Band section with a1 = 0 and a2 = -a0; dbGain is not used.
                    case 6: {
                        double n = alpha + 1.0;
                        // 0.0 / n is 0 for any alpha, so the numerator is alpha/n, 0, -alpha/n.
                        a1 = 0.0 / n;
                        a2 = -alpha / n;
                        b2 = (1.0 - alpha) / n;
                        b1 = cosW * -2.0 / n;
                        a0 = alpha / n;
                        break coefs;
                    }
                    case 7: {
                        double n = alpha + 1.0;
                        a1 = cosW * -2.0 / n;
                        b1 = a1;
                        a0 = 1.0 / n;
                        b2 = (1.0 - alpha) / n;
                        // Skips the shared low/high-pass tail but still reaches a2 = a0, which
                        // gives the symmetric numerator this type needs.
                        break lowPass;
                    }
                    // Shelf section. sqrtA is 10^(dbGain/40) and q sets the slope through beta.
                    // Type 9 is the mirror of type 8, with the signs of the (A-1)cos terms
                    // exchanged.
                    case 8: {
                        // At -30 dB, as setHighPass requests at 200 Hz, sqrtA is 10^(-0.75), about
                        // 0.178.
                        double sqrtA = Math.sqrt(Math.pow(10.0, gain / 20.0));
                        // With Q 0.707 and sqrtA 0.178, beta is about 0.422 / 0.707, or 0.596.
                        double beta = Math.sqrt(sqrtA) / q;
                        double ap = sqrtA + 1.0;
                        double am = sqrtA - 1.0;
                        double amCos = am * cosW;
                        double t = ap - amCos;
                        double bs = beta * sinW;
                        double apCos = cosW * ap;
                        double num0 = sqrtA * (t - bs);
                        double u = ap + amCos;
                        double norm = u + bs;
                        double num1 = (am + apCos) * -2.0;
                        double num2 = u - bs;
                        a0 = (t + bs) * sqrtA / norm;
                        a1 = 2.0 * sqrtA * (am - apCos) / norm;
                        a2 = num0 / norm;
                        b1 = num1 / norm;
                        b2 = num2 / norm;
                        break coefs;
                    }
                    case 9: {
                        double sqrtA = Math.sqrt(Math.pow(10.0, gain / 20.0));
                        double beta = Math.sqrt(sqrtA) / q;
                        double ap = sqrtA + 1.0;
                        double am = sqrtA - 1.0;
                        double amCos = am * cosW;
                        double t = ap + amCos;
                        double bs = beta * sinW;
                        double apCos = cosW * ap;
                        double num0 = sqrtA * (t - bs);
                        double u = ap - amCos;
                        double norm = u + bs;
                        double num1 = (am - apCos) * 2.0;
                        double num2 = u - bs;
                        a0 = (t + bs) * sqrtA / norm;
                        a1 = -2.0 * sqrtA * (am + apCos) / norm;
                        a2 = num0 / norm;
                        b1 = num1 / norm;
                        b2 = num2 / norm;
                        break coefs;
                    }
                    // An unknown type returns all-zero words.
                    default:
                        a2 = 0.0;
                        a1 = 0.0;
                        b2 = 0.0;
                        b1 = 0.0;
                        a0 = 0.0;
                        break coefs;
                }
                // Reached only from types 2 and 4.
                double den = alpha + 1.0;
                b2 = (1.0 - alpha) / den;
                b1 = cosW * -2.0 / den;
                a0 = lpNum0 / den;
                a1 = lpNum1 / den;
            }
            // Runs for types 2, 4 and 7; every other type leaves through break coefs with a2
            // already set.
            a2 = a0;
        }
        // The short values only feed the debug log; the hardware receives the 28-bit words.
        short a2Short = doubleToQ16(a2, 1);
        short a1Short = doubleToQ16(a1, 1);
        // The B terms are stored with the sign flipped, so a b1 of -1.98 is written as +1.98.
        double negB2 = -b2;
        short b2Short = doubleToQ16(negB2, 1);
        double negB1 = -b1;
        short b1Short = doubleToQ16(negB1, 1);
        // sflag selects expo 2 for A0, doubling its range for bands whose gain can push A0 past
        // 2.0.
        short a0Short = sflag != 0 ? doubleToQ16(a0, 2) : doubleToQ16(a0, 1);
        // Expo 1 gives the range [-2, 2), which covers these coefficients except a boosted A0 on
        // the bands that pass sflag.
        int a2Data = doubleToQ28(a2, 1);
        int a1Data = doubleToQ28(a1, 1);
        int b2Data = doubleToQ28(negB2, 1);
        int b1Data = doubleToQ28(negB1, 1);
        int a0Data;
        if (sflag != 0) {
            a0Data = doubleToQ28(a0, 2);
        } else {
            a0Data = doubleToQ28(a0, 1);
        }

        if (DEBUG) Log.d("c7602", String.format("\t AK7602_Calc(A2:%04X,A1:%04X,A0:%04X,B2:%04X,B1:%04X)", a2Short, a1Short, a0Short, b2Short, b1Short));
        if (DEBUG) Log.d("c7602", String.format("\t Data<DA2:%08X,DA1:%08X,DA0:%08X,DB2:%08X,DB1:%08X>\r\n", a2Data, a1Data, a0Data, b2Data, b1Data));

        // This is the word order writeCarmCommand sends to each five-word filter address.
        return new int[]{b2Data, b1Data, a2Data, a1Data, a0Data};
    }

    public boolean eqChanged(int[] current, int mode) {
        // Mode 0 always counts as changed. Other modes compare against the stored preset or, if
        // none is stored, the default table.
        if (mode == 0) {
            return true;
        }
        int[] preset = loadEqPreset(mode);
        return preset == null || !Arrays.equals(current, preset);
    }

    public void cancelDelayedReset() {
        // Mutes mixer channel 16 and cancels any scheduled unmute; also sets muteCounter to 1.
        muteCounter = 1;
        HandlerUI.getInstance().removeCallbacks(ampUnmuteTask);
        HandlerSound.muteAmp(16, true);
    }

    @Override
    public int[] buildSoundArray() {
        // With the DSP off, the spectrum is reported as silence and the clock check does not run.
        if (DataMain.sSleepWakeup != 0) {
            // checkClock runs right after the read, so every sound-array poll also acts as the
            // clock watchdog.
            readSpectrum();
            checkClock();
        } else {
            spectrumData[0] = 0;
            spectrumData[1] = 0;
            spectrumData[2] = 0;
            spectrumData[3] = 0;
        }
        if (DEBUG) Log.e("c7602", "=============>>>> spectrumData : " + Arrays.toString(spectrumData));
        boolean hasSignal = false;
        // Any value of 2 or more counts as signal. Index 4 is never written by readSpectrum and
        // stays at its initial 0.
        for (int i = 0; i < spectrumData.length; i++) {
            if (hasSignal || spectrumData[i] >= 2) {
                hasSignal = true;
            }
        }
        // hasEffect can keep the channels up even when the spectrum shows no signal.
        boolean hasAudio = hasSignal || hasEffect();
        // Silence handling runs only while loweringNoise is set; otherwise silenceCounter and
        // audioActive are left as they are.
        if (loweringNoise) {
            if (!hasAudio) {
                // The counter stops at 21, so the == 20 step fires once per silent stretch.
                if (silenceCounter < 21) {
                    silenceCounter++;
                }
                if (silenceCounter == 20) {
                    if (DEBUG) Log.e("c7602", "=========================>>>> AUDIO STOP <<<<<");
                    // The last volumeCurve entry is the mute value 1, applied to all four
                    // channels.
                    int last = volumeCurve.length - 1;
                    applyVolumeCurve(last, last, last, last);
                    // Must run before audioActive is cleared, because setAudioGain does nothing
                    // while it is false.
                    setAudioGain(0);
                    audioActive = false;
                }
            } else {
                // Reactivation must precede setAudioGain. onPackets then restores the balance and
                // fade curve that silence overwrote.
                if (silenceCounter >= 20) {
                    if (DEBUG) Log.e("c7602", "=========================>>>> AUDIO  START <<<<<");
                    audioActive = true;
                    setAudioGain(mainVolume);
                    field2Ic(null);
                }
                silenceCounter = 0;
            }
            if (DEBUG) Log.e("c7602", "=============******  >>>>   hasAudio : " + hasAudio + "  checkAudioCnt:" + silenceCounter);
        }
        // Seven bars: even slots are the four bands and odd slots the average of their neighbours.
        // With scale 255, band values 100 and 200 give 25, 38 and 51.
        int[] result = new int[7];
        int scale;
        // Source 4 uses scale 1500 instead of 255, so a raw 100 is reported as 150.
        if (DataMain.sAppId == 4) {
            scale = 1500;
        } else {
            scale = 255;
        }
        for (int i = 0; i < 4; i++) {
            int index = i * 2;
            result[index] = spectrumData[i] * scale / 1000;
            int between = index + 1;
            if (between < 7) {
                int next = i + 1;
                if (next < 4) {
                    // At i = 3 the odd slot would be 7, so result[6] holds band 3 alone with no
                    // average after it.
                    result[between] = (spectrumData[i] + spectrumData[next]) * scale / 2000;
                }
            }
        }
        return result;
    }

    public void scheduleReset(int delay) {
        // Removes any pending unmute first, so only the latest delay takes effect.
        HandlerUI.getInstance().removeCallbacks(ampUnmuteTask);
        HandlerUI.getInstance().postDelayed(ampUnmuteTask, delay);
    }

    /**
     * Any value other than 1 counts as off, but the raw value is what gets persisted and reported.
     */
    public void onDynamicCommand(int value) {
        boolean on = value == 1;
        if (this.eqOn == on) {
            return;
        }
        this.eqOn = on;

        setDynamicEq(on);

        this.persistInt(AudioDevice.STORE.DYNAMIC, value);
        HandlerSound.update(41, value);
    }

    // 大音量时限制EQ增益
    public final int limitGain(int gain) {
        // From volume 25 up, a boost is capped at 36 - volume dB and the result is floored at -12.
        // Volume 30 allows at most +6 dB, and volume 36 allows no boost. Below 25 the gain is
        // returned untouched.
        int volume = this.mainVolume;
        return volume >= 25 ? Math.max(-12, Math.min(36 - volume, Math.min(12, gain))) : gain;
    }

    /**
     * Cuts pass through unchanged, while boosts are halved and rounded into 12..18. Index 24 maps
     * to 18 (+6 dB), 17 to 15 (+3 dB) and 13 to 13 (+1 dB). A negative index makes the later
     * gainSteps lookup fail.
     */
    public int fixGainIndex(int index) {
        // With 25 steps, last is 24 and mid is 12.
        int last = gainSteps.length - 1;
        int mid = last / 2;
        int result;
        if (index > mid) {
            // Index 20 gives 8 * 6 / 12 + 0.5 = 4.5, truncated to 4, plus 12 = 16, which is +4 dB
            // in gainSteps.
            result = (int) ((index - mid) * 6.0F / (last - mid) + 0.5F) + 12;
        } else {
            result = index;
        }
        if (DEBUG) Log.e("c7602", "fixGainIndex ==== > index : " + index + " gindex: " + result);
        return result;
    }

    /**
     * Clamps to 5..20 and rewrites the high-pass block with the current on state and level. Only a
     * change is stored, flagged for reinit and reported under code 31.
     */
    @Override
    public void setHpfFreq(int target, int value) {
        if (target == 1073741824) {
            int freq = Math.max(5, Math.min(value, 20));
            // With high pitch off this writes HPF_OFF_CMD_TABLE, so the new frequency reaches the
            // chip only once high pitch is turned on.
            setHighPass(highPitchOn, freq, hpfParams[1]);
            if (hpfParams[0] != freq) {
                hpfParams[0] = freq;
                needInit = true;
                persistArray(AudioDevice.STORE.HPFFA, hpfParams);
                HandlerSound.update(31, target, freq);
            }
        }
    }

    /**
     * Recomputes every band from eqData with the current limitGain and writes both sections of
     * each band; unlike applyEqMode, it does not notify HandlerSound.
     */
    public void reapplyEq() {
        int[] eq = Arrays.copyOf(eqData, eqData.length);
        int bands = this.eqBandCount;
        int[] gains = new int[bands];
        int[] freqs = new int[bands];
        int[] qs = new int[bands];
        for (int i = 0; i < this.eqBandCount; i++) {
            int step = this.eqParamNum;
            freqs[i] = eq[i * step];
            gains[i] = eq[i * step + 1];
            qs[i] = eq[step * i + 2];
            if (DEBUG) Log.e("c7602", "   <<<>>>> eq index: " + i + "  freq : " + freqs[i] + "  gain : " + gains[i] + "   fq : " + qs[i]);
            int[] coef = calcCoef(48000, 1, freqs[i], qs[i] / 10.0, limitGain(gainSteps[fixGainIndex(gains[i])]), i != 6 && i != 13 ? 0 : 1);
            int reg = i * 10;
            writeCarmCommand(false, reg + 121, coef);
            writeCarmCommand(false, reg + 126, coef);
        }
    }

    /**
     * Reacts to the I2S audio state. Off schedules a clock check, and on with needInit set
     * schedules a full replay under mute.
     */
    @Override
    public void onLoudnessChanged(boolean on) {
        if (DEBUG) Log.e("soundMute1", "  i2sAudioOn ============>>  " + on + "  needInit : " + needInit);
        // Polling stops here. Only the non-7 branch restarts it directly; on chip code 7 it
        // resumes through initRunnable.
        HandlerNotRemove.getInstance().removeCallbacks(i2sResetPoller);

        // Chip code 7 uses 1000 ms delays. Other chips check at once and reinit after 500 ms.
        if (DataChip.getChipId() == 7) {
            // With on true and needInit false nothing is scheduled, and on chip code 7 polling
            // then stays stopped.
            if (!on) {
                needInit = false;
                HandlerNotRemove.getInstance().removeCallbacks(i2sEventCheck);
                HandlerNotRemove.getInstance().postDelayed(i2sEventCheck, 1000L);
            } else if (needInit) {
                cancelDelayedReset();
                HandlerNotRemove.getInstance().postDelayed(initRunnable, 1000L);
            }
        } else {
            if (DEBUG) Log.e("soundMute1", "  7862 i2sAudioOn ============>>  " + on + "  needInit : " + needInit);
            if (!on) {
                needInit = false;
                HandlerNotRemove.getInstance().removeCallbacks(i2sEventCheck);
                HandlerNotRemove.getInstance().postDelayed(i2sEventCheck, 0L);
            } else if (needInit) {
                cancelDelayedReset();
                HandlerNotRemove.getInstance().postDelayed(initRunnable, 500L);
            }
            // Restarts polling on this branch in every case, including when nothing else was
            // scheduled.
            HandlerNotRemove.getInstance().postDelayed(i2sResetPoller, 500L);
        }
    }

    /**
     * Loads the preset for a mode, replaces eqData with it and rewrites all bands. It then passes
     * the raw gain indexes, frequencies and Qs to HandlerSound.eqSrc.
     */
    public void applyEqMode(int mode, boolean force) {
        int[] preset = loadEqPreset(mode);
        // force rewrites all bands even when eqData already matches the preset.
        if (eqChanged(eqData, mode) || force) {
            // eqData gets its own copy, so later band edits do not change the array loadEqPreset
            // returned.
            eqData = Arrays.copyOf(preset, preset.length);
            int bands = this.eqBandCount;
            int[] gains = new int[bands];
            int[] freqs = new int[bands];
            int[] qs = new int[bands];
            for (int i = 0; i < this.eqBandCount; i++) {
                int step = this.eqParamNum;
                freqs[i] = preset[i * step];
                gains[i] = preset[i * step + 1];
                qs[i] = preset[step * i + 2];
                if (DEBUG) Log.e("c7602", "   <<<>>>> eq index: " + i + "  freq : " + freqs[i] + "  gain : " + gains[i] + "   fq : " + qs[i]);
                int[] coef = calcCoef(48000, 1, freqs[i], qs[i] / 10.0, limitGain(gainSteps[fixGainIndex(gains[i])]), i != 6 && i != 13 ? 0 : 1);
                int reg = i * 10;
                writeCarmCommand(false, reg + 121, coef);
                writeCarmCommand(false, reg + 126, coef);
            }
            if (DEBUG) {
                Log.e("c7602", "   <<<>>>> eqGain  last  bands: " + this.eqBandCount);
                Log.e("c7602", "   <<<>>>> eqGain  last  mode: " + mode);
                Log.e("c7602", "   <<<>>>> eqGain  last  EQ_CUSTOM: " + Arrays.toString(customEqBands));
                Log.e("c7602", "   <<<>>>> eqGain  last  eqCustom: " + Arrays.toString(eqData));
                Log.e("c7602", "    <<<>>>>eqGain  last  eq: " + Arrays.toString(preset));
                Log.e("c7602", "gains: " + Arrays.toString(gains));
            }
            // The gain indexes here are the stored ones, taken before fixGainIndex and limitGain.
            HandlerSound.eqSrc(gains, freqs, qs, this.eqBandCount, this);
        }
    }

    // 按平衡/衰减计算四通道音量
    @Override
    public void field2Ic(int[] packets) {
        if (DEBUG) Log.e("c7602", "===============>> field2Ic  DataSound.sBalDst = " + DataSound.sBalDst + "  DataSound.sFadeDst =" + DataSound.sFadeDst);
        // Nothing is written until fieldReady is set.
        if (!loaded) {
            return;
        }
        // Set before the write, so any balance or fade change also marks settings for replay.
        needInit = true;
        // Balance and fade are 0..16 with 8 as centre. Each channel takes the larger of its two
        // indexes into volumeCurve, where a higher index is quieter. For example, balance 0 with
        // fade 8 gives fl 8 (full level) and fr 16 (muted).
        int balance = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
        int fade = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
        // During a call with board balance enabled, the board's pair replaces the clamped values
        // and is used as given.
        if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            // balfadeOfCalling's pair skips the 0..16 clamp, so it has to be a valid volumeCurve
            // index already.
            int[] balanceFade = DataCustomer.sCustomer.balfadeOfCalling();
            balance = balanceFade[0];
            fade = balanceFade[1];
        }
        int fl = Math.max(balance, fade);
        int invBalance = 16 - balance;
        int fr = Math.max(invBalance, fade);
        int invFade = 16 - fade;
        int rl = Math.max(balance, invFade);
        // Balance 12 with fade 4 gives fl 12, fr 4, rl 12 and rr 12, so the front right stays at
        // 16384 and the other three use 6522.
        int rr = Math.max(invBalance, invFade);
        if (DEBUG) Log.e("c7602", "=============>>>  field2Ic: " + String.format("fl = %d, fr = %d, rl = %d, rr = %d", fl, fr, rl, rr));
        applyVolumeCurve(fl, fr, rl, rr);
        super.field2Ic(null);
    }

    public int[] loadEqPreset(int mode) {
        // Returns a copy, so edits to eqData never touch the stored preset or defaultEqBands.
        int[] result = Arrays.copyOf(defaultEqBands, defaultEqBands.length);
        // Slots 0..8 are registered by the constructor; a mode without a stored table falls back
        // to the copy of defaultEqBands above.
        int[] stored = getCustomEq(mode);
        if (stored != null) {
            result = Arrays.copyOf(stored, stored.length);
        }
        if (DEBUG) Log.e("c7602", "   load  eq: " + Arrays.toString(stored));
        if (DEBUG) Log.e("c7602", "   load  array: " + Arrays.toString(result));
        return result;
    }

    @Override
    public int getSourceState(int appId) {
        // There is no 0xF mask here, unlike appId, so a stored 15 reports 0 even though
        // setChannelMode reads its units digit as 5.
        int value = intParams.get(appId);
        // A negative stored value counts as path 5; only path 5 reports 1.
        return (value < 0 ? 5 : value) == 5 ? 1 : 0;
    }

    /**
     * Only target 1073741824 is handled: the level is clamped to 0..10 and written with the
     * current surround state, while storage and the base class see only a change.
     */
    @Override
    public void setTone(int speaker, int level) {
        if (speaker == 1073741824) {
            int clamped = Math.max(0, Math.min(level, 10));
            setSurround(surroundOn, clamped);
            if (surroundLevel != clamped) {
                surroundLevel = clamped;
                needInit = true;
                persistInt(AudioDevice.STORE.SURRLEVEL, clamped);
                super.setTone(speaker, clamped);
            }
        }
    }

    /**
     * Unlike the frequency and slope setters, this writes the chip only when the state changes,
     * using the stored frequency and level.
     */
    public void setHighPitch(int value) {
        boolean on = value == 1;
        if (on != highPitchOn) {
            highPitchOn = on;
            setHighPass(on, hpfParams[0], hpfParams[1]);
            // The raw value is persisted, so anything other than 1 is stored as given while
            // meaning off.
            persistInt(AudioDevice.STORE.HIGH_PITCH, value);
            HandlerSound.update(42, value);
        }
    }

    /**
     * No change check: every call sets needInit and rewrites the whole loudness table.
     */
    @Override
    public void loud(int value) {
        boolean on = value == 1;
        loudnessOn = on;
        this.needInit = true;
        this.setLoudnessMode(on);
        super.loud(value);
    }

    /**
     * Clamps the level and rewrites the high-pass block with the current on state; it persists and
     * reports under code 43 only on change.
     */
    public void setHpfSlope(int target, int value) {
        if (target == 1073741824) {
            // Levels are clamped to 0..10, and the chip is written with the current frequency
            // before the change check.
            int level = Math.max(0, Math.min(value, 10));
            setHighPass(highPitchOn, hpfParams[0], level);
            if (hpfParams[1] != level) {
                hpfParams[1] = level;
                persistArray(AudioDevice.STORE.HPFFA, hpfParams);
                HandlerSound.update(43, target, level);
            }
        }
    }

    /**
     * Sets the input gain for slot ch only when ch is the slot mapped to the current source; other
     * slots are ignored here.
     */
    @Override
    public void sb(int ch, int count) {
        if (DEBUG) Log.e("c7602", "  sb===================>>  index   " + ch + "  value " + count);
        if (ch < 0 || ch >= 48) {
            return;
        }
        final int appId = DataMain.sAppId; // 音源
        if (appId >= 0 && appId < 20 && DataSound.APP_ID_MAP_SB[appId] == ch) {
            // Counts above 10 become 10 and negatives become 0, which keeps the inputGainTable
            // lookup in range.
            int index = ToolkitMath.clamp(count, 0, inputGainTable.length - 1);
            this.needInit = true;
            setInputGain(index);
        }
    }

    /**
     * Writes the chip with the stored level on every call; the state, needInit and the base class
     * change only when the state differs.
     */
    @Override
    public void setSurrOn(boolean on) {
        setSurround(on, surroundLevel);
        if (surroundOn == on) {
            return;
        }
        surroundOn = on;
        needInit = true;
        super.setSurrOn(on);
    }

    public void initHardware() {
        if (DEBUG) Log.e("soundMute1", "========>>>  init() START ");
        // Replays every stored setting to the chip, in the order shown, from fields loaded by
        // loadSettings.
        needInit = false;
        setDynamicEq(eqOn);
        setLoudnessMode(loudnessOn);
        // setRangeCompression sleeps 200 ms with range on, and setHighPass and applyBass each add
        // about 100 ms when their state flips, so a replay can block for several hundred
        // milliseconds.
        setRangeCompression(rangeOn, rangeLevel);
        setHighPass(highPitchOn, hpfParams[0], hpfParams[1]);
        applyBass(available, bassParams[0], bassParams[1]);
        setSurround(surroundOn, surroundLevel);
        // Reloads eqData from the current mode's preset, so band edits held only in eqData are
        // replaced here.
        applyEqMode(eqMode, true);
        field2Ic(null);

        int slot = DataSound.APP_ID_MAP_SB[DataMain.sAppId];
        if (slot >= 0 && slot < 48) {
            sb(slot, DataSound.SB_SRC[slot]);
        }
        if (DEBUG) Log.e("soundMute1", "========>>>  init() END ");
    }

    /**
     * Feature switches default to on except high pitch. Arrays and levels fall back to the current
     * field values when nothing is stored, and nothing read here is clamped.
     */
    @Override
    public void loadSettings() {
        super.loadSettings();
        surroundOn = getPersistInt(AudioDevice.STORE.SURRON, 1) == 1;
        mixOn = getPersistInt(AudioDevice.STORE.MIXON, 1) == 1;
        available = getPersistInt(AudioDevice.STORE.P2BASSON, 1) == 1;
        rangeOn = getPersistInt(AudioDevice.STORE.RANGE, 1) == 1;
        eqOn = getPersistInt(AudioDevice.STORE.DYNAMIC, 1) == 1;
        highPitchOn = getPersistInt(AudioDevice.STORE.HIGH_PITCH, 0) == 1;
        hpfParams = getPersistArray(AudioDevice.STORE.HPFFA, hpfParams);
        bassParams = getPersistArray(AudioDevice.STORE.P2BASS, bassParams);
        rangeLevel = getPersistInt(AudioDevice.STORE.RANGE_LEVEL, rangeLevel);
        surroundLevel = getPersistInt(AudioDevice.STORE.SURRLEVEL, surroundLevel);
    }

    public void setMuteIo(boolean mute) {
        // This log is written even with DEBUG off.
        Log.e("soundMute1", "  i2sAudioOn ============>>  mute7602 mute " + mute);
        // IO 2 is driven 1 for sound and 0 for mute.
        ToolsJni.cmd_251_Normal_Io_Set(2, !mute ? 1 : 0);
    }

    /**
     * Scales the subwoofer register by the main volume; for example, volume 20 at level 5 gives
     * index 10.
     */
    @Override
    public void subwoof(int value) {
        int localValue = 0;
        // With the subwoofer off the level is 0. lastMixState zeroes only the chip value, while
        // fadeValue keeps the real level.
        if (this.subwooferOn) {
            localValue = ToolkitMath.clamp(value, 0, 10);
        }
        this.fadeValue = localValue;
        if (lastMixState)
            localValue = 0;
        this.setVolumeIndex((int) (this.mainVolume * (localValue / 10.0f)));
        // The base class gets fadeValue, the real level, not the chip value that lastMixState may
        // have zeroed.
        super.subwoof(fadeValue);
    }

    /**
     * Writes the chip with the current on state before the change check; with range off this
     * writes RANGE_OFF_CMD_TABLE, and the level waits in rangeLevel.
     */
    public void setRangeLevelValue(int value) {
        final int target = Math.max(0, Math.min(value, 10));
        this.setRangeCompression(this.rangeOn, target);
        if (this.rangeLevel != target) {
            this.rangeLevel = target;
            this.persistInt(AudioDevice.STORE.RANGE_LEVEL, target);
            HandlerSound.update(40, target);
        }
    }

    /**
     * Returns before touching the chip when unchanged; the raw state is what gets persisted and
     * reported.
     */
    public void setRangeOn(int state) {
        boolean boolValue = (state == 1);
        if (boolValue == this.rangeOn)
            return;
        this.rangeOn = boolValue;
        this.setRangeCompression(this.rangeOn, this.rangeLevel);
        this.persistInt(AudioDevice.STORE.RANGE, state);
        HandlerSound.update(39, state);
    }

    /**
     * Stores the level and writes it to registers 200 and 201, subject to setVolumeTable's guard
     * and clamp.
     */
    @Override
    public void setMixVolume(int level) {
        this.mixVolume = level;
        setVolumeTable(level);
    }

    /**
     * Passes the first argument and the varargs to the device read together with 0x18 and false;
     * callers here pass 1 or 2 as the first value and a single register.
     */
    public int[] readRegs(int reg, final int... datas) {
        return i2cDevice.read(reg, 0x18, false, datas);
    }

    /**
     * Because of the swapped helper names, this evaluates as max(min(value, max), min).
     */
    public double clampDouble(double value, double min, double max) {
        return minDouble(maxDouble(value, max), min);
    }

    /**
     * Called with registers 96..99 by readSpectrum.
     */
    public int readWord(int reg) {
        int[] data = readRegs(2, reg);
        // Reads two consecutive bytes and combines them with makeWord.
        return Utils.make16Int(data[0], data[1]);
    }

    /**
     * Reports three steps below the base class maximum.
     */
    @Override
    public int getDeviceMaxVolume() {
        return super.getDeviceMaxVolume() - 3;
    }

    /**
     * Wraps one to five coefficient words into a writeCmd row. Commands above 255 switch the
     * prefix from 0x8x/0xBx to 0x9x/0xB5 and send only command % 256 as the address. For example,
     * command 0x0105 with four words becomes {4, 0x93, 0x05, ...}.
     */
    public int writeCarmCommand(boolean reset, int command, int... params) {
        // For command 104 with five words and reset false, the row is {5, 0x84, 104, ...}, the
        // same form as the bass rows in the tables.
        if (params == null || params.length == 0) {
            return -1;
        }
        int[] newData = null;
        // Empty, null or longer-than-five parameter lists return -1 and write nothing.
        if (params.length > 5) {
            return -1;
        }

        newData = new int[params.length + 3];
        newData[0] = params.length;

        if (command <= 255) {
            // With reset false, the low nibble carries count minus one, which writeCmd decodes
            // back into the count. With reset true, writeCmd takes the count from newData[0]
            // instead.
            newData[1] = reset ? 0xB4 : (0x80 | ((params.length - 1) & 0x0F));
        } else {
            // 0xB5 and 0x9x are the prefixes used for commands above 255, as in the 181 rows of
            // initCommands and in applyVolumeCurve.
            newData[1] = reset ? 0xB5 : (0x90 | ((params.length - 1) & 0x0F));
        }
        newData[2] = (command % 256);
        System.arraycopy(params, 0, newData, 3, params.length);
        if (DEBUG) Log.e("c7602", " writeCarm:  resetFlag: " + reset + "      " + Integer.toHexString(command) + "    " + Print.hex(params, 0, params.length));
        if (DEBUG) Log.e("c7602", " writeCarm  data: " + Print.hex(newData, 0, newData.length));
        return writeCmd(newData);
    }

    /**
     * Mirrors the base class mute onto IO 2 through setMuteIo.
     */
    @Override
    public void muteAmp(boolean mute) {
        super.muteAmp(mute);
        setMuteIo(mute);
    }

    /**
     * Turns a command row {count, command byte, address, words...} into bytes. Each 32-bit word is
     * sent as 4 bytes, most significant first. For example, 67108864 (0x04000000) goes out as 04
     * 00 00 00.
     */
    public int writeCmd(int... data) {
        if (DEBUG) Log.e("c7602", " writeCmd: " + Print.hex(data, 0, data.length));

        if (data == null || data.length < 3) {
            return -1;
        }

        int len = 0;
        // For 0x8x and 0x9x commands, the word count comes from the low nibble plus one; for 0xBx
        // it comes from data[0]. For any other high nibble the count stays 0, so only the command
        // byte and address are written. The {0, 192, 9} rows of initCommands take this path.
        if ((data[1] & 0xF0) == 0x80 || (data[1] & 0xF0) == 0x90) {
            // 0x84 gives 5 words and 0x81 gives 2; the count in data[0] is ignored on this path.
            len = (data[1] & 0x0F) + 1;
        } else if ((data[1] & 0xF0) == 0xB0) {
            // For 0xB4 and 0xB5 rows, such as those in initCommands, data[0] holds the word count.
            len = data[0];
        }

        // The loop reads data[3..len+2], so a row must hold at least as many words as its command
        // byte or count declares.
        int[] newData = new int[len * 4];
        for (int i = 0; i < len; i++) {
            int d = data[i + 3];
            int index = i * 4;
            newData[index++] = Utils.byteIndex(d, 3);
            newData[index++] = Utils.byteIndex(d, 2);
            newData[index++] = Utils.byteIndex(d, 1);
            newData[index++] = Utils.byteIndex(d, 0);
        }

        if (DEBUG) Log.e("c7602", " i2c write data: len  " + newData.length + "   Cmd: " + Integer.toHexString(data[1]) + "   " + Integer.toHexString(data[2]) + " " + Print.hex(newData, 0, newData.length));
        // The command byte and address go out as the two-byte register prefix, followed by the
        // packed bytes.
        return writeRegPair(data[1], data[2], newData);
    }

    /**
     * Every mode change marks settings for replay, then rewrites the EQ only if the new preset
     * differs from eqData or the mode is 0.
     */
    @Override
    public void onModeChanged(int mode) {
        if (DEBUG) Log.e("soundMute1", "  ===================>>  notifyEqMode   START   ");
        this.needInit = true;
        applyEqMode(mode, false);
        if (DEBUG) Log.e("soundMute1", "  ===================>>  notifyEqMode   END   ");
    }

    /**
     * Rows whose first value is 0xFF are skipped rather than ending the loop, so a row placed
     * after the {255} marker would still be written.
     */
    public void writeCommandTable(int[][] cmdTable) {
        // Writes rows in table order; a null or empty table writes nothing.
        if ((cmdTable == null) || (cmdTable.length == 0)) {
            return;
        }
        for (int i = 0; i < cmdTable.length; ++i) {
            int[] cmd = cmdTable[i];
            if (cmd[0] != 0xFF) {
                // A direct register row (count 0, command 0xC0..0xCC) also stores its value in
                // regShadow. The bit edits in setSoftMute, setOutputMute and setChannelMode start
                // from these stored values.
                if ((cmd[0] == 0x00) && (cmd[1] >= 0xC0 && cmd[1] <= 0xCC)) {
                    // The init row {0, 194, 3} stores 3 in regShadow[2], the value setOutputMute
                    // builds on.
                    regShadow[cmd[1] - 0xC0] = cmd[2];
                }
                int writeRe = writeCmd(cmd);
                if (DEBUG) Log.e("init", "  write DATA: " + Print.hex(cmd, 0, cmd.length) + "    result: " + writeRe);
            }
        }
    }

    /**
     * Sends one register byte followed by the data bytes; every caller here passes a register in
     * 0xC0..0xCB.
     */
    public int writeReg(int reg, int... datas) {
        int result = i2cDevice.write(0x18, new int[] { reg }, datas);
        if (DEBUG) Log.e("init", "  write DATA: " + Print.hex(new int[] { reg }, 0, 1) + "  " + Print.hex(datas, 0, datas.length) + "  result :  " + result);
        return result;
    }

    /**
     * Sends two prefix bytes, the command byte and the address from writeCmd, followed by the
     * data.
     */
    public int writeRegPair(int reg1, int reg2, int... data) {
        int result = i2cDevice.write(0x18, new int[] { reg1, reg2 }, data);
        if (DEBUG) Log.e("init", "  write DATA: " + Print.hex(new int[] { reg1, reg2 }, 0, 2) + "  " + Print.hex(data, 0, data.length) + "  result :  " + result);
        return result;
    }

    /**
     * Returns the larger of a and b.
     */
    public double minDouble(double a, double b) {
        return a > b ? a : b;
    }

    /**
     * Returns the smaller of a and b.
     */
    public double maxDouble(double a, double b) {
        return a < b ? a : b;
    }

    /**
     * Lower bound for setVolumeTable's clamp.
     */
    @Override
    public int getLastTableValue() {
        return 0x0;
    }

    /**
     * Upper bound for setVolumeTable's clamp, so only index 0 can write 0xFF.
     */
    @Override
    public int getFirstTableValue() {
        return 0xF0;
    }
}
