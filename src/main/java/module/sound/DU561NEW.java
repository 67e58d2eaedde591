/*
 * Drives a DSP audio chip through the I2c link dspLink at bus address 0x5A, turning volume, EQ,
 * balance and fade, surround, filter, bass, vocal and 3D settings into register writes. Nearly
 * every setter ends in writeDspRegister, which packs [opsType, sub-register, bytes...] and passes
 * it to sendDspCommand for the bus write; a read-back retry runs only for payloads whose first
 * byte exceeds 3. loadSettings fills the cached fields from the store, and scheduleDelayedPoll
 * then resets the chip, waits for it to answer, streams the init packets from a raw resource and
 * replays every cached value. Most setters write the chip on every call but persist the value and
 * notify the base class and HandlerSound only when it changed. dispatchCommand answers client
 * queries from the cached fields alone.
 */
package module.sound;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import app.App;

import module.bt.DataBt;

import module.canbus.DataCanbus;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import app.ToolkitApp;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.customer.DataCustomer;

import module.main.DataMain;

import module.sound.DataSound;
import module.sound.HandlerSound;

import util.I2c;
import util.ToolkitMath;
import util.Reflection;
import util.Utils;

/**
 * DU561 音效设备.
 */
public class DU561NEW extends AudioDevice {

    /**
     * 设备总线地址.
     */
    public static int deviceAddr = 0x5A;
    public final boolean ready = false;
    public final String modelName = "DU561";
    public final int indexZero = 0;
    public final int indexOne = 1;
    public final int indexTwo = 2;
    public final int indexThree = 3;
    public final int indexFour = 4;
    public final double minGainDbA = -71.5;
    public final double maxGainDbA = 12.0;
    /**
     * GainConverter.toLinearGain turns any level at or below this into a linear value of 0, so the
     * first volumeTable entry, -725 tenths or -72.5 dB, writes silence.
     */
    public final double silenceThresholdDb = -72.5;
    public final double maxGainDbB = 12.0;
    public final double minDb = -90.0;
    public final int[] emptyIntsA = {};
    public final int[] emptyIntsB = {};
    public final int[] emptyIntsC = {};
    public final int levelLimitA = 120;
    public final int levelLimitB = 100;
    public final int levelLimitC = 120;
    /**
     * Indexed by the front or rear bass frequency setting in applyBassParam, where the index is
     * clamped to 0–7; a stored setting of 8, 9 or 10 therefore still writes 214.
     */
    public final int[] qTable = {20, 51, 68, 86, 108, 134, 172, 214};
    public int[] sliderDbTable = {-145, -80, -48, -32, -25, -21, -18, -16, -14,
            -12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0};

    /**
     * I2C设备操作类.
     */
    public I2c dspLink = null;

    /**
     * 是否已经初始化过EQ数据,默认false.
     */
    public boolean initialized = false;

    /**
     * 当前低通滤波器模式.
     */
    public int lowPassMode = 0;

    /**
     * 当前高通滤波器模式.
     */
    public int highPassMode = 0;

    /**
     * 低音增强参数(频率、增益).
     */
    public int[] frontBassParams = new int[]{0, 0};
    /**
     * Same layout as frontBassParams for the 0x20000 target: [0] is the qTable index setting and
     * [1] the gain 0–10. applyBassParam sends the front pair to DEMO_eq2 and the rear pair to
     * DEMO_eq1.
     */
    public int[] rearBassParams = new int[]{0, 0};
    /**
     * Parsed from the raw init resource on the first scheduleDelayedPoll and reused on every later
     * one.
     */
    public int[] initData = null;

    /**
     * Step table for sb: a level 0–10 selects an entry and sb subtracts 6 dB before adding the
     * per-input offset, so level 0 gives -6 dB and level 10 gives 4 dB.
     */
    public double[] gainSteps = {0.0, 2.0, 4.0, 5.5, 6.5, 7.5, 8.0, 8.5, 9.0, 9.5, 10.0};

    /**
     * Holds the same 36 frequencies that open each triple of the eqPreset arrays.
     */
    public int[] freqTable = new int[]{20, 24, 29, 36, 45, 53, 65, 80, 100, 120, 140, 170,
            210, 260, 320, 390, 470, 570, 700, 850, 1000, 1300, 1600, 1900, 2300, 2800, 3400,
            4100, 5000, 6100, 7500, 9000, 11000, 14000, 17000, 20000};

    /**
     * Installed by the constructor through applyVolumeTable; getLastTableValue returns its last
     * entry, and its first entry equals the -900 that getFirstTableValue returns.
     */
    public int[] dbTable = new int[]{-900, -600, -520, -460, -410, -370, -330, -300, -280, -270,
            -260, -250, -240, -230, -220, -210, -200, -190, -180, -170, -160, -150, -140, -130,
            -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -20, -10, 0};

    /**
     * Sets the range for setMixVolume, which clamps the mix volume index to 0–36, this table's
     * bounds, before the lookup.
     */
    public int[] dbTableAlt = new int[]{-900, -510, -450, -400, -360, -330, -300, -280, -260, -250,
            -240, -230, -220, -210, -200, -190, -180, -170, -160, -150, -140, -130, -120, -110, -100,
            -90, -80, -70, -60, -50, -40, -30, -20, -10, 0, 10, 20};

    /**
     * Maps a speaker gain index 0–16 to dB: indices 0 to 8 all give 0 dB, then the level falls to
     * -90 dB at index 16. setSpeakerGainIndex reads it, and setSpeakerGain compares against its
     * last entry.
     */
    public int[] thresholdTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0,
            0, -3, -6, -9, -12, -16, -21, -30, -90};

    /**
     * Subwoofer gain levels 0–10 in tenths of a dB; setSubwooferGain divides by ten, so level 0 is
     * -72.5 dB, which toLinearGain turns into 0, and level 10 is 0 dB, linear 4096.
     */
    public int[] volumeTable = new int[]{-725, -210, -180, -150, -120, -100, -80, -60, -40, -20, 0};
    /**
     * EQ boost by index 0–20, with 0 at index 10. setEqBand multiplies the entry by 256, so index
     * 17 writes 1792 and index 0 writes -2560. The constructor sets DataSound.EQ_GAIN_SRC_MAX to
     * 20, the last index here.
     */
    public int[] boostTable = new int[]{-10, -9, -8, -7, -6, -5, -4, -3, -2,
            -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public int[] sweepFreqTable = new int[]{100, 150, 200, 250, 300, 360, 420,
            500, 600, 720, 850, 1000, 1200, 1400, 1600, 1800, 2100, 2500, 3000, 3500, 4000};

    /**
     * 低音Q值.
     */
    public int lpfQ = 40;
    /**
     * Crossover frequency for subwoofer slot 0, persisted under SBWLFREQ; setSubwooferFreq(int)
     * caps the value that reaches the chip at 250 but leaves this field as given.
     */
    public int subwooferFreq = 200;
    public int volumeStep = 5;
    /**
     * Used only by appId, to call AudioManager methods through reflection.
     */
    public AudioManager audioManager = null;

    /**
     * 扬声器增益值,默认值:8.
     */
    public int[] speakerGains = new int[]{8, 8, 8, 8, 8, 8};

    /**
     * 高通和低通滤波的频率.
     */
    public int[] hpfLpfFreqs = new int[4];

    /**
     * 默认环绕音效值.
     */
    public int[] surroundLevels = new int[]{25, 12, 12, 0, 0, 0};

    /**
     * Cached so that setStereoEnable can skip unchanged requests; scheduleDelayedPoll passes it
     * straight to setStereoWidener to get past that check after a reset.
     */
    public boolean stereoEnabled = false;

    public boolean pendingUpdate = false;
    public boolean suspended2 = false;
    /**
     * Listening point x, y in 0–100 for setSurroundPosition; the default 50, 50 is the centre,
     * where all four corner levels come out as 0.
     */
    public int[] surroundPosition = new int[]{50, 50};
    /**
     * Vocal settings by index: 0 is the vocal cut level, 1 the exciter dry level and 2 the wet
     * level (all 0–10, the last two scaled by ten), 3 the exciter frequency 300–10000. Dry 10 with
     * wet 0 is the pair that switches the exciter off.
     */
    public int[] vocalParams = new int[]{0, 10, 0, 1000};
    /**
     * 3D intensity 0–10; set3dIntensity writes ten times the level, capped at 100.
     */
    public int soundMode3d = 0;

    /**
     * Bound to the looper of the thread that constructs the object, as the no-argument Handler
     * constructor does; onModeChanged posts its EQ writes through it.
     */
    public Handler handler7 = new Handler();
    /**
     * Once posted, reposts itself on handler7 every 5000 ms and does nothing else.
     */
    public Runnable heartbeat = new Runnable() {

        @Override
        public void run() {
            handler7.postDelayed(this, 5000L);
        }
    };

    /**
     * Speaker gain register for each setSpeakerGain channel: 0 is 0x99, 1 is 0xA3, 2 is 0x93, 3 is
     * 0xA7, and 4 and 5 both 0x9F. setSpeakerGain writes only channels 0–3.
     */
    public int[] filterBankAddrs;


    /**
     * EQ配置DATA1.
     */
	public int[] eqPresetA = {
			20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40,
			45, 10, 40, 53, 10, 40, 65, 10, 40, 80, 10, 40,
			100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40,
			210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40,
			470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40,
			1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10, 40,
			2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40,
			5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40,
			11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40
	};

    /**
     * EQ配置DATA2.
     */
	public final int[] eqPresetB = {
			20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40,
			45, 10, 40, 53, 10, 40, 65, 10, 40, 80, 10, 40,
			100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40,
			210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40,
			470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40,
			1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10, 40,
			2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40,
			5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40,
			11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40
	};

    /**
     * EQ配置DATA3.
     */
	public final int[] eqPresetC = {
			20, 17, 40, 24, 17, 40, 29, 17, 40, 36, 17, 40,
			45, 17, 40, 53, 17, 40, 65, 16, 40, 80, 15, 40,
			100, 14, 40, 120, 13, 40, 140, 12, 40, 170, 12, 40,
			210, 11, 40, 260, 9, 40, 320, 8, 40, 390, 7, 40,
			470, 6, 40, 570, 6, 40, 700, 6, 40, 850, 6, 40,
			1000, 6, 40, 1300, 7, 40, 1600, 7, 40, 1900, 8, 40,
			2300, 9, 40, 2800, 11, 40, 3400, 12, 40, 4100, 13, 40,
			5000, 14, 40, 6100, 15, 40, 7500, 16, 40, 9000, 17, 40,
			11000, 17, 40, 14000, 17, 40, 17000, 17, 40, 20000, 17, 40
	};

    /**
     * EQ配置DATA4.
     */
	public final int[] eqPresetD = {
			20, 4, 40, 24, 4, 40, 29, 4, 40, 36, 4, 40,
			45, 4, 40, 53, 4, 40, 65, 4, 40, 80, 4, 40,
			100, 5, 40, 120, 7, 40, 140, 8, 40, 170, 9, 40,
			210, 10, 40, 260, 11, 40, 320, 12, 40, 390, 13, 40,
			470, 14, 40, 570, 13, 40, 700, 13, 40, 850, 12, 40,
			1000, 12, 40, 1300, 12, 40, 1600, 12, 40, 1900, 12, 40,
			2300, 13, 40, 2800, 13, 40, 3400, 14, 40, 4100, 12, 40,
			5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40,
			11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40
	};

    /**
     * EQ配置DATA5.
     */
	public final int[] eqPresetE = {
			20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40,
			45, 16, 40, 53, 16, 40, 65, 17, 40, 80, 17, 40,
			100, 16, 40, 120, 15, 40, 140, 14, 40, 170, 13, 40,
			210, 12, 40, 260, 11, 40, 320, 10, 40, 390, 9, 40,
			470, 8, 40, 570, 9, 40, 700, 11, 40, 850, 12, 40,
			1000, 11, 40, 1300, 10, 40, 1600, 10, 40, 1900, 9, 40,
			2300, 8, 40, 2800, 7, 40, 3400, 6, 40, 4100, 6, 40,
			5000, 6, 40, 6100, 5, 40, 7500, 5, 40, 9000, 4, 40,
			11000, 3, 40, 14000, 3, 40, 17000, 3, 40, 20000, 3, 40
	};

    /**
     * EQ配置DATA6.
     */
	public final int[] eqPresetF = {
			20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40,
			45, 15, 40, 53, 15, 40, 65, 14, 40, 80, 14, 40,
			100, 10, 40, 120, 9, 40, 140, 8, 40, 170, 7, 40,
			210, 6, 40, 260, 9, 40, 320, 11, 40, 390, 12, 40,
			470, 13, 40, 570, 14, 40, 700, 14, 40, 850, 14, 40,
			1000, 14, 40, 1300, 13, 40, 1600, 12, 40, 1900, 10, 40,
			2300, 8, 40, 2800, 6, 40, 3400, 7, 40, 4100, 9, 40,
			5000, 11, 40, 6100, 13, 40, 7500, 16, 40, 9000, 15, 40,
			11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40
	};

    /**
     * EQ配置DATA7.
     */
	public final int[] eqPresetG = {
			20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40,
			45, 16, 40, 53, 16, 40, 65, 16, 40, 80, 16, 40,
			100, 16, 40, 120, 16, 40, 140, 15, 40, 170, 15, 40,
			210, 14, 40, 260, 14, 40, 320, 14, 40, 390, 14, 40,
			470, 15, 40, 570, 16, 40, 700, 16, 40, 850, 15, 40,
			1000, 14, 40, 1300, 13, 40, 1600, 13, 40, 1900, 12, 40,
			2300, 12, 40, 2800, 12, 40, 3400, 11, 40, 4100, 11, 40,
			5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 9, 40,
			11000, 8, 40, 14000, 8, 40, 17000, 8, 40, 20000, 8, 40
	};

    /**
     * EQ配置DATA8.
     */
	public final int[] eqPresetH = {
			20, 14, 40, 24, 14, 40, 29, 14, 40, 36, 14, 40,
			45, 13, 40, 53, 12, 40, 65, 12, 40, 80, 12, 40,
			100, 10, 40, 120, 8, 40, 140, 6, 40, 170, 5, 40,
			210, 4, 40, 260, 6, 40, 320, 7, 40, 390, 8, 40,
			470, 9, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40,
			1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10, 40,
			2300, 11, 40, 2800, 12, 40, 3400, 12, 40, 4100, 12, 40,
			5000, 12, 40, 6100, 13, 40, 7500, 14, 40, 9000, 15, 40,
			11000, 16, 40, 14000, 16, 40, 17000, 16, 40, 20000, 16, 40
	};

    /**
     * EQ配置DATA9.
     */
	public final int[] eqPresetI = {
			20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40,
			45, 10, 40, 53, 10, 40, 65, 11, 40, 80, 12, 40,
			100, 13, 40, 120, 14, 40, 140, 14, 40, 170, 14, 40,
			210, 15, 40, 260, 15, 40, 320, 16, 40, 390, 16, 40,
			470, 16, 40, 570, 16, 40, 700, 17, 40, 850, 17, 40,
			1000, 17, 40, 1300, 17, 40, 1600, 16, 40, 1900, 16, 40,
			2300, 16, 40, 2800, 16, 40, 3400, 16, 40, 4100, 16, 40,
			5000, 16, 40, 6100, 16, 40, 7500, 15, 40, 9000, 15, 40,
			11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40
	};

    public DU561NEW(I2c dev) {
        super(0x24, 3);
        filterBankAddrs = new int[]{
                dsp_reg.DEMO_gain_control8_ADDR.address,
                dsp_reg.DEMO_gain_control9_ADDR.address,
                dsp_reg.DEMO_gain_control6_ADDR.address,
                dsp_reg.DEMO_gain_control7_ADDR.address,
                dsp_reg.DEMO_gain_control10_ADDR.address,
                dsp_reg.DEMO_gain_control10_ADDR.address
        };
        putCustomEq(0, eqPresetA);
        putCustomEq(1, eqPresetB);
        putCustomEq(2, eqPresetC);
        putCustomEq(3, eqPresetD);
        putCustomEq(4, eqPresetE);
        putCustomEq(5, eqPresetF);
        putCustomEq(6, eqPresetG);
        putCustomEq(7, eqPresetH);
        putCustomEq(8, eqPresetI);
        // These calls set global sound state and the volume table before dspLink is stored at the
        // end of the constructor.
        DataMain.dspActive = true;
        applyVolumeTable(dbTable);
        DataSound.EQ_GAIN_SRC_MAX = 20;
        audioManager = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        dspLink = dev;
    }

    /**
     * Ignores an index outside mainVolTable. A forced call rewrites the chip even when the index
     * equals mainVolume, which scheduleDelayedPoll relies on after a reset. The looked-up value is
     * divided by ten to get dB before setMainGain.
     */
    @Override
    public void applyVolume(int volume, boolean force) {
        if (!(volume >= 0 && volume < mainVolTable.length)) {
            return;
        }
        if (force || volume != mainVolume) {
            if (volume != mainVolume) {
                mainVolume = volume;
            }
            setMainGain(getVolumeForIndex(volume) / 10.0F);
        }
    }

    /**
     * Applies the bass frequency setting and then the gain for one target, each through its own
     * setter, so both are clamped, cached and written; only targets 0x10000 and 0x20000 have any
     * effect.
     */
    @Override
    public void setSpeakerParams(int targetAddr, int paramA, int paramB) {
        int targetId = targetAddr;
        setP2bFreq(targetId, paramA);
        setP2bGain(targetId, paramB);
    }

    /**
     * Handles the keys this device adds (64, 65, 66, 70, 71 and 56); every other key falls through
     * without effect. Each case first asks Utils.checkIndex about the highest index of ints it
     * reads.
     */
    @Override
    public void onEvent(int key, int[] ints, float[] floats, String[] strings) {
        int keyId = key;
        boolean isValid;
        int valueData;
        switch (keyId) {
            case 65: // 3D模式设置
                if (Utils.checkIndex(ints, 0)) {
                    setSoundMode3d(ints[0]);
                }
                break;
            case 71: // 环绕音效设置
                if (Utils.checkIndex(ints, 0)) {
                    setSurroundMode(ints[0]);
                }
                break;
            case 70: // 环绕位置设定
                if (Utils.checkIndex(ints, 1)) {
                    setSurroundPosition(ints[0], ints[1]);
                }
                break;
            case 66: // 人声管理
                if (Utils.checkIndex(ints, 1)) {
                    setVocalParam(ints[0], ints[1]);
                }
                break;
            case 64: // 立体声开关
                if (Utils.checkIndex(ints, 0)) {
                    isValid = ints[0] == 1 ? true : false;
                    setStereoEnable(isValid);
                }
                break;
            case 56: // 滤波器启用模式
                if (!Utils.checkIndex(ints, 1)) {
                    return;
                }
                // Bit 0x10 of the first int selects the high-pass mode; without it the low-pass
                // mode is set. The second int is the mode itself.
                valueData = ints[0];
                if ((valueData & 0x10) != 0) {
                    if (ints[1] != highPassMode) {
                        highPassMode = ints[1];
                        // Modes outside 0–3 and mode 1 both fall back to 0, so only 0, 2 and 3 are
                        // ever stored. A request for 1 while 0 is stored still passes the change
                        // test and rewrites and persists 0.
                        if (highPassMode < 0 || highPassMode > 3) {
                            highPassMode = 0;
                        }
                        if (highPassMode == 1) {
                            highPassMode = 0;
                        }
                        applyHighPassMode();
                        // Reported with sub-key 16, the 0x10 that dispatchCommand also uses for
                        // the high-pass mode, and then persisted and flushed.
                        HandlerSound.update(56, 16, highPassMode);
                        persistInt(STORE.HIGH_PASS_FILTERING, highPassMode);
                        settingStore.flush(STORE.HIGH_PASS_FILTERING.ordinal());
                    }
                } else if (ints[1] != lowPassMode) {
                    lowPassMode = ints[1];
                    if (lowPassMode < 0 || lowPassMode > 3) {
                        lowPassMode = 0;
                    }
                    if (lowPassMode == 1) {
                        lowPassMode = 0;
                    }
                    applyLowPassMode();
                    HandlerSound.update(56, 0, lowPassMode);
                    persistInt(STORE.LOW_PASS_FILTERING, lowPassMode);
                    settingStore.flush(STORE.LOW_PASS_FILTERING.ordinal());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clamps the setting to 0–10 and writes it for the front (0x10000) or rear (0x20000) target on
     * every call, but notifies the base class only when the cached value changed. Any other target
     * writes nothing.
     */
    @Override
    public void setP2bFreq(int addr, int value) {
        int targetAddr = addr;
        int targetValue = value;
        int freq = Math.max(0, Math.min(targetValue, 10));
        boolean isNeedSet = false;
        if (targetAddr == 65536) {
            if (frontBassParams[0] != freq) {
                isNeedSet = true;
            }
            frontBassParams[0] = freq;
            applyBassParam(targetAddr, 0, freq);
        } else if (targetAddr == 131072) {
            if (rearBassParams[0] != freq) {
                isNeedSet = true;
            }
            rearBassParams[0] = freq;
            applyBassParam(targetAddr, 0, freq);
        } else {
            freq = -1;
        }
        if (isNeedSet) {
            super.setP2bFreq(targetAddr, freq);
        }
    }

    /**
     * 应用低音参数配置.
     *
     * @param bassAddr 低音地址
     * @param paramId  参数ID
     * @param gordId   参数值
     */
    public void applyBassParam(int bassAddr, int paramId, int gordId) {
        // The front target (65536, which is 0x10000) goes to DEMO_eq2 and any other target to
        // DEMO_eq1. Type 0 writes the qTable entry to sub-register 0x0F as low then high byte,
        // e.g. setting 3 writes 86 as (86, 0). Type 1 writes the gain 0–10 to sub-register 0x11 as
        // the high byte over a zero low byte, so 5 is sent as (0, 5).
        int bassType = bassAddr;
        int paramType = paramId;
        int gord = gordId;
        int subVal;
        int i;
        int address = bassType == 65536 ? dsp_reg.DEMO_eq2_ADDR.address : dsp_reg.DEMO_eq1_ADDR.address;
        if (paramType == 0) {
            subVal = Math.max(0, Math.min(gord, qTable.length - 1));
            i = qTable[subVal];
            synchronized (this) {
                writeDspRegister(address, 3, 0x0f, i & 0xFF, (i >> 8) & 0xFF);
            }
        } else if (paramType == 1) {
            subVal = Math.max(0, Math.min(gord, 10));
            synchronized (this) {
                writeDspRegister(address, 3, 0x11, 0, subVal & 0xFF);
            }
        }
    }

    /**
     * Same flow as setP2bFreq for the gain half: clamp to 0–10, store in slot 1, write the chip,
     * and notify the base class only when the value changed.
     */
    @Override
    public void setP2bGain(int addr, int value) {
        int capped = addr;
        int gord = value;
        int freq = Math.min(gord, 10);
        boolean isNeedSet = false;
        gord = Math.max(0, freq);
        if (capped == 65536) {
            if (frontBassParams[1] != gord) {
                isNeedSet = true;
            }
            frontBassParams[1] = gord;
            applyBassParam(capped, 1, gord);
        } else if (capped == 131072) {
            if (rearBassParams[1] != gord) {
                isNeedSet = true;
            }
            rearBassParams[1] = gord;
            applyBassParam(capped, 1, gord);
        } else {
            gord = -1;
        }
        if (isNeedSet) {
            super.setP2bGain(capped, gord);
        }
    }

    /**
     * 选择输入通道并配置DSP矩阵.
     *
     * @param channelAddress 通道地址
     */
    public void selectInputChannel(int channelAddress) {
        // IN1 and any unknown channel, IN4 included, give the same writes: sub-register 1 of
        // gain_control5 set to 0 and of gain_control2 set to 1. IN2 and IN3 swap those two values
        // and also set sub-registers 0–3 of raw register 3, with IN2 setting 2 and 3 to 1 and IN3
        // setting 0 and 1 to 1.
        synchronized (this) {
            if (channelAddress == CHANNEL.IN1.address) {
                // 路由到通道1
                writeDspRegister(dsp_reg.DEMO_gain_control5_ADDR.address, 3, 1, 0, 0);
                writeDspRegister(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 1, 0);
            } else if (channelAddress == CHANNEL.IN3.address) {
                // 路由到通道3
                writeDspRegister(dsp_reg.DEMO_gain_control5_ADDR.address, 3, 1, 1, 0);
                writeDspRegister(3, 3, 2, 0, 0);
                writeDspRegister(3, 3, 3, 0, 0);
                writeDspRegister(3, 3, 0, 1, 0);
                writeDspRegister(3, 3, 1, 1, 0);
                writeDspRegister(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 0, 0);
            } else if (channelAddress == CHANNEL.IN2.address) {
                // 路由到通道2
                writeDspRegister(dsp_reg.DEMO_gain_control5_ADDR.address, 3, 1, 1, 0);
                writeDspRegister(3, 3, 0, 0, 0);
                writeDspRegister(3, 3, 1, 0, 0);
                writeDspRegister(3, 3, 2, 1, 0);
                writeDspRegister(3, 3, 3, 1, 0);
                writeDspRegister(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 0, 0);
            } else {
                // 默认状态
                writeDspRegister(dsp_reg.DEMO_gain_control5_ADDR.address, 3, 1, 0, 0);
                writeDspRegister(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 1, 0);
            }
        }
    }

    @Override
    public void initDevice() {
        // Assigns source slots 0–16 to inputs: slot 1 to IN2, slots 4–6 and 11–13 to IN3, and all
        // the others to IN1.
        setAudioChannel(0, CHANNEL.IN1.address);
        setAudioChannel(1, CHANNEL.IN2.address);
        setAudioChannel(2, CHANNEL.IN1.address);
        setAudioChannel(3, CHANNEL.IN1.address);
        setAudioChannel(4, CHANNEL.IN3.address);
        setAudioChannel(5, CHANNEL.IN3.address);
        setAudioChannel(6, CHANNEL.IN3.address);
        setAudioChannel(7, CHANNEL.IN1.address);
        setAudioChannel(8, CHANNEL.IN1.address);
        setAudioChannel(9, CHANNEL.IN1.address);
        setAudioChannel(10, CHANNEL.IN1.address);
        setAudioChannel(11, CHANNEL.IN3.address);
        setAudioChannel(12, CHANNEL.IN3.address);
        setAudioChannel(13, CHANNEL.IN3.address);
        setAudioChannel(14, CHANNEL.IN1.address);
        setAudioChannel(15, CHANNEL.IN1.address);
        setAudioChannel(16, CHANNEL.IN1.address);
    }

    /**
     * 设置谐波激励器开关.
     *
     * @param flag 设置开关
     */
    public void setHarmonicExciterEnabled(boolean flag) {
        synchronized (this) {
            if (flag) {
                writeDspRegister(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 0, 1, 0);
            } else {
                writeDspRegister(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 0, 0, 0);
            }
        }
    }

    /**
     * 重置指定类别的设置.
     *
     * @param taskType 类别
     */
    @Override
    public void cancelTask(int taskType) {
        // Runs the base reset first, then removes this device's persisted keys for the category
        // and rewrites the defaults through the normal setters, so the chip, the cached fields and
        // HandlerSound all follow.
        int taskId = taskType;
        super.cancelTask(taskId);
        switch (taskId) {
            case 1: // EQ模式
                settingStore.remove(STORE.CUSTOMS_EQ_MODE1.ordinal());
                settingStore.remove(STORE.CUSTOMS_EQ_MODE2.ordinal());
                settingStore.remove(STORE.MODE.ordinal());
                settingStore.remove(STORE.TYPE.ordinal());
                eqMode = -1;
                clearCustomEqs();
                applyCustomModes();
                eqMode(1);
                break;
            case 2: // 平衡
                // Balance and fade both return to 8, the midpoint of the 0–16 range that field2Ic
                // clamps to.
                HandlerSound.balFadeSrcCmd(0x08, 0x08);
                break;
            case 3: // 环绕音效
                settingStore.remove(STORE.SURRLEVEL.ordinal());
                // Restores surroundLevels entries 0–3 and 5 to the values the field starts with
                // (25, 12, 12, 0 and 0) and reports 25, 25 under key 70.
                setTone(0x11000, 0x19);
                setTone(0x12000, 0x0C);
                setTone(0x21000, 0x0C);
                setTone(0x22000, 0x00);
                setTone(0x20000, 0x00);
                surroundPosition[0] = 0x19;
                surroundPosition[1] = 0x19;
                HandlerSound.update(70, 0x19, 0x19);
                break;
            case 4: // 低音管理
                settingStore.remove(STORE.P2BASSON.ordinal());
                settingStore.remove(STORE.P2BFFREQ.ordinal());
                settingStore.remove(STORE.P2BRFREQ.ordinal());
                settingStore.remove(STORE.P2BFGAIN.ordinal());
                settingStore.remove(STORE.P2BRGAIN.ordinal());
                settingStore.remove(STORE.SOUND_3D.ordinal());
                settingStore.remove(STORE.STEREO_ENABLE.ordinal());
                // setStereoEnable and setSoundMode3d write only when their cached value differs
                // from the default, while setP2bFreq, setP2bGain and setSubwooferFreq always
                // rewrite the chip.
                setStereoEnable(false);
                setSoundMode3d(0);
                setP2bFreq(0x10000, 0);
                setP2bFreq(0x20000, 0);
                setP2bGain(0x10000, 0);
                setP2bGain(0x20000, 0);
                subwooferGain = 0;
                // The subwoofer state comes from the system property ro.fyt.subwoof, with
                // DataSound.sSubWoofDef passed as the fallback.
                HandlerSound.subwoof(ToolkitApp.getSystemProperty("ro.fyt.subwoof", DataSound.sSubWoofDef));
                setSubwooferFreq(0, 200);
                break;
            case 5: // 滤波器管理
                settingStore.remove(STORE.HPFFA.ordinal());
                settingStore.remove(STORE.HPFFB.ordinal());
                settingStore.remove(STORE.HPFRA.ordinal());
                settingStore.remove(STORE.HPFRB.ordinal());
                settingStore.remove(STORE.LOW_PASS_FILTERING.ordinal());
                settingStore.remove(STORE.HIGH_PASS_FILTERING.ordinal());
                // The modes are reset before applyHighPassMode and applyLowPassMode read them. The
                // frequencies go back to 20 for high-pass and 200 for low-pass, which
                // setFilterFreq scales by 100 to 20000 Hz.
                lowPassMode = 0;
                highPassMode = 0;
                setHpfFreq(0x10010, 20);
                setHpfFreq(0x10020, 200);
                setHpfFreq(0x20010, 20);
                setHpfFreq(0x20020, 200);
                applyHighPassMode();
                applyLowPassMode();
                HandlerSound.update(0x38, 0, lowPassMode);
                HandlerSound.update(0x38, 16, highPassMode);
                break;
            case 7: // 人声管理
                settingStore.remove(STORE.VOCALS.ordinal());
                // Restores the vocalParams defaults 0, 10, 0, 1000; once index 2 is back at 0 with
                // index 1 at 10, setVocalParam switches the exciter off.
                setVocalParam(0, 0);
                setVocalParam(1, 0xA);
                setVocalParam(2, 0);
                setVocalParam(3, 0x3E8);
                break;
            default:
                break;
        }
    }

    /**
     * 设置谐波激励器参数.
     *
     * @param type  参数类型
     * @param value 参数值
     */
    public void setExciterParam(int type, int value) {
        // Type 0 is the frequency, clamped to 300–10000 and written as two bytes to sub-register
        // 1. Types 1 and 2 are capped at 100 and written as one byte to sub-registers 2 and 3;
        // setVocalParam(1, 7) arrives here as 70.
        int paramType = type;
        int targetValue = value;
        synchronized (this) {
            if (paramType == 0) {
                if (targetValue > 10000) {
                    targetValue = 10000;
                }
                if (targetValue < 300) {
                    targetValue = 300;
                }
                writeDspRegister(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 1,
                        targetValue & 0xFF, (targetValue >> 8) & 0xFF);
                ObjApp.getMsgView().log("vocal Exciter FREQ value: " + targetValue);
            } else if (paramType == 1) {
                if (targetValue > 100) {
                    targetValue = 100;
                }
                writeDspRegister(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 2,
                        targetValue & 0xFF, 0);
                ObjApp.getMsgView().log("Harmonic Exciter DRY value: " + targetValue);
            } else if (paramType == 2) {
                if (targetValue > 100) {
                    targetValue = 100;
                }
                writeDspRegister(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 3,
                        targetValue & 0xFF, 0);
                ObjApp.getMsgView().log("Harmonic Exciter WET value: " + targetValue);
            }
        }
    }

    /**
     * 设置高通滤波器.
     *
     * @param type  滤波器类型
     * @param value 滤波器频率
     */
    public void setHighPassFilter(int type, int value) {
        // HPF1 targets DEMO_eq2 and any other type DEMO_eq1. A frequency of 20 or less writes 0 to
        // sub-register 8 and 0 as the frequency; a higher one sets sub-register 8 to 1 and writes
        // the frequency to sub-register 10, e.g. 80 as (80, 0).
        int filterType = type;
        int filterValue = value;
        int targetIndex = filterType == FILTER.HPF1.address ? dsp_reg.DEMO_eq2_ADDR.address : dsp_reg.DEMO_eq1_ADDR.address;
        synchronized (this) {
            int filterVal = filterValue;
            if (filterVal <= 20) {
                filterVal = 0;
                writeDspRegister(targetIndex, 3, 8, 0, 0);
            } else {
                writeDspRegister(targetIndex, 3, 8, 1, 0);
            }
            writeDspRegister(targetIndex, 3, 10, filterVal & 0xFF, (filterVal >> 8) & 0xFF);
        }
    }

    /**
     * 应用高通模式.
     */
    public void applyHighPassMode() {
        // Mode 0, and 1 or any unknown mode, writes 724; mode 2 writes 593 and mode 3 writes 512.
        // The value goes as low and high byte to sub-register 0x0B of both DEMO_eq1 and DEMO_eq2,
        // so front and rear always share one mode.
        int baseValue = 0;
        switch (highPassMode) {
            case 0:
                baseValue = 724;
                break;
            case 2:
                baseValue = 593;
                break;
            case 3:
                baseValue = 512;
                break;
            case 1:
            default:
                baseValue = 724;
                break;
        }
        synchronized (this) {
            writeDspRegister(dsp_reg.DEMO_eq1_ADDR.address, 3, 0x0B, baseValue & 0xFF,
                    (baseValue >> 8) & 0xFF);
            writeDspRegister(dsp_reg.DEMO_eq2_ADDR.address, 3, 0x0B, baseValue & 0xFF,
                    (baseValue >> 8) & 0xFF);
        }
    }

    /**
     * 设置EQ旁路.
     *
     * @param bypassType 旁路类型
     */
    public void setEq6Bypass(int bypassType) {
        // Any non-zero type writes 1 to both sub-registers 0x21 and 0x26 of DEMO_eq6, and zero
        // writes 0 to both; loud reaches this through setEq6Mode.
        int type = bypassType;
        synchronized (this) {
            if (type != 0) {
                writeDspRegister(dsp_reg.DEMO_eq6_ADDR.address, 3, 0x21, 1, 0);
                writeDspRegister(dsp_reg.DEMO_eq6_ADDR.address, 3, 0x26, 1, 0);
            } else {
                writeDspRegister(dsp_reg.DEMO_eq6_ADDR.address, 3, 0x21, 0, 0);
                writeDspRegister(dsp_reg.DEMO_eq6_ADDR.address, 3, 0x26, 0, 0);
            }
        }
    }

    /**
     * 设置低通滤波器.
     *
     * @param type  滤波器类型
     * @param value 滤波器频率
     */
    public void setLowPassFilter(int type, int value) {
        // LPF1 targets DEMO_eq2 and any other type DEMO_eq1. At 20000 or more the frequency
        // becomes 24000, sent as (0xC0, 0x5D), and sub-register 4 is set to 0; lower values set
        // sub-register 4 to 3. The default 200, scaled to 20000 by setFilterFreq, takes the first
        // path.
        int filterType = type;
        int valueData = value;
        int targetType = filterType == FILTER.LPF1.address ? dsp_reg.DEMO_eq2_ADDR.address : dsp_reg.DEMO_eq1_ADDR.address;
        synchronized (this) {
            if (valueData >= 20000) {
                valueData = 24000;
                writeDspRegister(targetType, 3, 4, 0, 0);
            } else {
                writeDspRegister(targetType, 3, 4, 3, 0);
            }
            writeDspRegister(targetType, 3, 5, valueData & 0xFF, (valueData >> 8) & 0xFF);
        }
    }

    /**
     * 设置均衡器频段数值.
     *
     * @param band  频段索引
     * @param gain  增益
     */
    @Override
    public void setEqBandValue(int band, int gain) {
        // Stores the value in the first slot of the band's triple, the slot setEqBand writes as
        // frequency. The band is reprogrammed only when its boost index (the next slot) is below
        // boostTable's 21 entries, and the base class is notified whenever the band exists.
        int bandIndex = band;
        int gainIndex = gain;
        int EQpos = eqParamNum * bandIndex;
        if (eqTable.length > EQpos + 2) {
            eqTable[EQpos] = gainIndex;
            int gordId = eqTable[EQpos + 1];
            if (gordId < boostTable.length) {
                setEqBand(bandIndex, eqTable[EQpos], eqTable[EQpos + 2], gordId);
            }
            super.setEqBandValue(bandIndex, gainIndex);
        }
    }

    /**
     * 应用低通模式.
     */
    public void applyLowPassMode() {
        // Same mode-to-value mapping as applyHighPassMode, written to sub-register 6 of both EQ
        // blocks instead of 0x0B.
        int baseValue = 0;
        switch (lowPassMode) {
            case 0:
                baseValue = 724;
                break;
            case 2:
                baseValue = 593;
                break;
            case 3:
                baseValue = 512;
                break;
            case 1:
            default:
                baseValue = 724;
                break;
        }
        synchronized (this) {
            writeDspRegister(dsp_reg.DEMO_eq1_ADDR.address, 3, 6, baseValue & 0xFF,
                    (baseValue >> 8) & 0xFF);
            writeDspRegister(dsp_reg.DEMO_eq2_ADDR.address, 3, 6, baseValue & 0xFF,
                    (baseValue >> 8) & 0xFF);
        }
    }

    /**
     * 设置左声道均衡器增益.
     *
     * @param band  频段索引
     * @param value 增益
     */
    @Override
    public void setLeftEqGain(int band, int value) {
        // Updates the boost index slot of the band and reprograms the band with its current
        // frequency and Q. There is no boostTable check here, but setEqBand caps the index at 20.
        int bandIndex = band;
        int gainValue = value;
        int EQpos = (eqParamNum * bandIndex) + 1;
        if (eqTable.length > EQpos + 1) {
            eqTable[EQpos] = gainValue;
            setEqBand(bandIndex, eqTable[EQpos - 1], eqTable[EQpos + 1], eqTable[EQpos]);
            super.setLeftEqGain(bandIndex, gainValue);
        }
    }

    /**
     * 设置3D强度.
     *
     * @param value 强度值
     */
    public void set3dIntensity(int value) {
        // Level 0 only clears sub-register 0 of DEMO_three_d0. Any other level sets it to 1 and
        // writes ten times the level, clamped to 0–100, to sub-register 1, so level 7 sends 70 and
        // 12 sends 100. The log line runs outside the lock.
        int intensity = value;
        int realValue = intensity * 0x0A;
        synchronized (this) {
            if (intensity == 0) {
                writeDspRegister(dsp_reg.DEMO_three_d0_ADDR.address, 3, 0, 0, 0);
            } else {
                writeDspRegister(dsp_reg.DEMO_three_d0_ADDR.address, 3, 0, 1, 0);
                if (realValue > 0x64) {
                    realValue = 0x64;
                }
                if (realValue < 0) {
                    realValue = 0;
                }
                writeDspRegister(dsp_reg.DEMO_three_d0_ADDR.address, 3, 1, realValue & 0xFF, 0);
            }
        }
        ObjApp.getMsgView().log("MV3D inten value: " + intensity + " para:" + realValue);
    }

    /**
     * 写入DSP寄存器.
     *
     * @param deviceId 设备ID
     * @param opsType  操作类型
     * @param device   设备标识
     * @param args     参数数组
     * @return 固定为1
     */
    public synchronized int writeDspRegister(int deviceId, int opsType, int device, int... args) {
        // Builds [opsType, sub-register, args...] and sends it to the register through
        // sendDspCommand, discarding that call's result. Every call in this class passes 3 as
        // opsType, so the read-back check in sendDspCommand, which needs a first byte above 3,
        // never runs for these writes. The lock is the same monitor that callers take, so nesting
        // is reentrant.
        int regId = deviceId;
        int opsTypeta = opsType;
        int deviceParam = device;
        int[] params = args;
        int[] buffer = new int[params.length + 2];
        int offset = 0;
        buffer[offset++] = opsTypeta;
        buffer[offset++] = deviceParam;
        for (int param : params) {
            buffer[offset++] = param;
        }
        sendDspCommand(regId, buffer);
        return 1;
    }

    /**
     * 设置RightEqGain.
     *
     * @param band  频段索引
     * @param value 右声道增益
     */
    @Override
    public void setRightEqGain(int band, int value) {
        // Updates the band's last slot, which setEqBand receives as the Q value, and reprograms
        // the band only when its boost index lies within boostTable.
        int bandIndex = band;
        int value2 = value;
        int EQpos = (eqParamNum * bandIndex) + 2;
        if (eqTable.length > EQpos) {
            eqTable[EQpos] = value2;
            int gordId = eqTable[EQpos - 1];
            if (gordId < boostTable.length) {
                setEqBand(bandIndex, eqTable[EQpos - 2], eqTable[EQpos], gordId);
            }
            super.setRightEqGain(bandIndex, value2);
        }
    }

    /**
     * 读取指定地址的寄存器数据.
     *
     * @param addr 起始地址
     * @param len  读取长度
     * @return 寄存器数据数组
     */
    public int[] readDspBlock(int addr, int len) {
        int srcAddr = addr;
        int requestLen = len;
        int[] result = new int[requestLen];
        // Reads len values from the chip at deviceAddr, with the same Utils.byteIndex(addr, 0)
        // register prefix that sendDspCommand writes with.
        int requestReg = Utils.byteIndex(srcAddr, 0);
        result = dspLink.read(requestLen, deviceAddr, false, requestReg);
        return result;
    }

    /**
     * 设置立体声扩展.
     *
     * @param flag 设置开关
     */
    public void setStereoWidener(int flag) {
        int enableFlag = flag;
        synchronized (this) {
            // Any non-zero flag sets sub-register 0 of DEMO_stereo_widener0 to 1, and zero sets it
            // to 0.
            if (enableFlag == 0) {
                writeDspRegister(dsp_reg.DEMO_stereo_widener0_ADDR.address, 3, 0, 0, 0);
            } else {
                writeDspRegister(dsp_reg.DEMO_stereo_widener0_ADDR.address, 3, 0, 1, 0);
            }
        }
        ObjApp.getMsgView().log("ST widener swflag: " + enableFlag);
    }

    /**
     * 设置低音炮频率.
     *
     * @param freq 频率
     */
    public void setSubwooferFreq(int freq) {
        // Caps at 250 before writing the frequency as two bytes to sub-register 5 of DEMO_eq3; the
        // cached subwooferFreq keeps the uncapped value set by the two-argument overload.
        int inputFreq = freq;
        if (inputFreq > 250) {
            inputFreq = 250;
        }
        synchronized (this) {
            writeDspRegister(dsp_reg.DEMO_eq3_ADDR.address, 3, 5, inputFreq & 0xFF,
                    (inputFreq >> 8) & 0xFF);
        }
        ObjApp.getMsgView().log("subwoof freq: " + inputFreq);
    }

    /**
     * 设置低音炮增益.
     *
     * @param level 增益级别
     */
    public void setSubwooferGain(int level) {
        // level indexes volumeTable and must be 0–10. The dB value becomes a 4096-based linear
        // gain; for example level 5 is -10 dB, and 10^(-0.5) × 4096 ≈ 1295 is written to
        // sub-register 3 of register 0x0A.
        int gainLevel = level;
        synchronized (this) {
            double volume = volumeTable[gainLevel] / 10.0;
            int currentAddr = 0x0A;
            int gainValTwo = new GainConverter().toLinearGain(volume);
            writeDspRegister(currentAddr, 3, 0x03, gainValTwo & 0xFF, (gainValTwo >> 8) & 0xFF);
        }
    }

    /**
     * 设置人声消除.
     *
     * @param level 消除级别
     */
    public void setVocalCut(int level) {
        // Same scheme as set3dIntensity, on DEMO_vocal_cut0: level 0 disables the block, and any
        // other level enables it and writes ten times the level, clamped to 0–100, to sub-register
        // 1.
        int cutEnable = level;
        int realValue = cutEnable * 0x0A;
        synchronized (this) {
            if (cutEnable == 0) {
                writeDspRegister(dsp_reg.DEMO_vocal_cut0_ADDR.address, 3, 0, 0, 0);
            } else {
                if (realValue > 100) {
                    realValue = 100;
                }
                if (realValue < 0) {
                    realValue = 0;
                }
                writeDspRegister(dsp_reg.DEMO_vocal_cut0_ADDR.address, 3, 0, 1, 0);
                writeDspRegister(dsp_reg.DEMO_vocal_cut0_ADDR.address, 3, 1, realValue & 0xFF, 0);
            }
        }
        ObjApp.getMsgView().log("vocal cut value: " + cutEnable + " para:" + realValue);
    }

    /**
     * 设置主增益.
     *
     * @param gain 增益
     */
    public void setMainGain(double gain) {
        // Clamps to -90…12 dB and writes hundredths of a dB as a 16-bit two's-complement pair to
        // sub-register 2 of DEMO_gain_control1; -6.5 dB becomes -650, sent as (0x76, 0xFD).
        double db = gain;
        synchronized (this) {
            GainConverter gc = new GainConverter();
            int value = gc.toHundredths(db);
            writeDspRegister(dsp_reg.DEMO_gain_control1_ADDR.address, 3, 2, value & 0xFF,
                    (value >> 8) & 0xFF);
        }
    }

    /**
     * Answers a client query from cached values only, without reading the chip; codes it does not
     * handle go to the base class. Replies for several channels use the same addresses the setters
     * take, e.g. 0x10010 for the front high-pass frequency.
     */
    @Override
    public boolean dispatchCommand(int cmd, IModuleCallback request) {
        int command = cmd;
        IModuleCallback req = request;
        boolean handled = true;
        // 根据命令类型分发，发送对应的状态
        switch (command) {
            case 9: // EQ增益
                for (int m = 0; m < eqBandCount; m++) {
                    // Each reply is the stored boost index plus getEqBandGain for that band.
                    sendToClient(req, command, m, eqTable[eqParamNum * m + 1] + getEqBandGain(m));
                }
                break;
            case 10: // EQ模式
                sendToClient(req, command, eqMode);
                break;
            case 18: // EQ频率
                for (int m = 0; m < eqBandCount; m++) {
                    sendToClient(req, command, m, eqTable[eqParamNum * m]);
                }
                break;
            case 20:
                for (int m = 0; m < eqBandCount; m++) {
                    sendToClient(req, command, m, eqTable[eqParamNum * m + 2]);
                }
                break;
            case 26: // 低音增益
                sendToClient(req, command, subwooferGain);
                break;
            case 27: // 低音频率
                sendToClient(req, command, 0, subwooferFreq);
                break;
            case 29:
                // Code 29 reports the gains (slot 1) and code 30 the frequency settings (slot 0),
                // each for front and rear.
                sendToClient(req, command, 0x10000, frontBassParams[1]);
                sendToClient(req, command, 0x20000, rearBassParams[1]);
                break;
            case 30:
                sendToClient(req, command, 0x10000, frontBassParams[0]);
                sendToClient(req, command, 0x20000, rearBassParams[0]);
                break;
            case 31: // 高通和低通滤波频率
                sendToClient(req, command, 0x10010, hpfLpfFreqs[0]);
                sendToClient(req, command, 0x10020, hpfLpfFreqs[1]);
                sendToClient(req, command, 0x20010, hpfLpfFreqs[2]);
                sendToClient(req, command, 0x20020, hpfLpfFreqs[3]);
                break;
            case 34:
                sendToClient(req, command, 0x11000, surroundLevels[0]);
                sendToClient(req, command, 0x12000, surroundLevels[1]);
                sendToClient(req, command, 0x21000, surroundLevels[2]);
                sendToClient(req, command, 0x22000, surroundLevels[3]);
                sendToClient(req, command, 0x10000, surroundLevels[4]);
                sendToClient(req, command, 0x20000, surroundLevels[5]);
                break;
            case 53: // 扬声器增益
                // Only entries 0–3 of speakerGains are reported here.
                sendToClient(req, command, 0x11000, speakerGains[0]);
                sendToClient(req, command, 0x12000, speakerGains[1]);
                sendToClient(req, command, 0x21000, speakerGains[2]);
                sendToClient(req, command, 0x22000, speakerGains[3]);
                break;
            case 56: // 滤波器启用模式
                // Sub-key 0x00 carries the low-pass mode and 0x10 the high-pass mode, the same
                // split that onEvent key 56 uses.
                sendToClient(req, command, 0x00, lowPassMode);
                sendToClient(req, command, 0x10, highPassMode);
                break;
            case 61: // 低音Q值
                sendToClient(req, command, lpfQ);
                break;
            case 64: // 立体声开关
                sendToClient(req, command, stereoEnabled ? 1 : 0);
                break;
            case 65: // 3D模式设置
                sendToClient(req, command, soundMode3d);
                break;
            case 66: // 人声管理
                if (vocalParams != null && vocalParams.length > 0) {
                    for (int m = 0; m < vocalParams.length; m++) {
                        sendToClient(req, command, m, vocalParams[m]);
                    }
                }
                break;
            case 70: // 环绕位置设定
                sendToClient(req, command, new int[]{surroundPosition[0], surroundPosition[1]});
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.dispatchCommand(cmd, request);
        }
        return handled;
    }

    /**
     * 发送DSP命令.
     *
     * @param registerAddr 寄存器地址
     * @param data         数据
     * @return 发送结果
     */
    public synchronized int sendDspCommand(int registerAddr, int... data) {
        // Writes the payload once, waits 3 ms and returns the result of the last write. When the
        // first payload byte exceeds 3, as it does for init packets with more than three data
        // bytes, the register is read back and rewritten until it matches, for at most ten tries.
        int addr = registerAddr;
        int[] payload = data;
        int result = dspLink.write(deviceAddr, new int[]{
                Utils.byteIndex(addr, 0)
        }, payload);
        Utils.sleep(3L);
        boolean needVerification = payload[0] > 3;
        if (needVerification) {
            // The expected readback is the register followed by the payload, payload[0] + 2 values
            // in all; for an init packet, where payload[0] counts the bytes after it, that is
            // payload.length + 1, so six values for four data bytes.
            int[] expectedData = new int[payload[0] + 2];
            expectedData[0] = addr;
            System.arraycopy(payload, 0, expectedData, 1, payload.length);
            int retryCount = 10;
            while (retryCount-- > 0) {
                // Before each readback a short command goes to the register: for register 128 it
                // carries 1 and the second payload byte, for any other register just 0.
                if (addr == 128) {
                    dspLink.write(deviceAddr, new int[]{
                            Utils.byteIndex(addr, 0)
                    }, 1, payload[1]);
                } else {
                    dspLink.write(deviceAddr, new int[]{
                            Utils.byteIndex(addr, 0)
                    }, 0);
                }
                int[] xa = new int[expectedData.length];
                int[] xb = readDspBlock(addr, xa.length);
                // Each value read is masked to 0–255 before the comparison, because the expected
                // values are byte values.
                for (int k = 0; k < xb.length; k++) {
                    xb[k] &= 0xFF;
                }
                if (!Arrays.equals(expectedData, xb)) { // 验证数据
                    // On a mismatch waits 6 ms, rewrites the full payload and tries again; a match
                    // ends the loop.
                    Utils.sleep(6L);
                    result = dspLink.write(deviceAddr, new int[]{
                            Utils.byteIndex(addr, 0)
                    }, payload);
                    continue;
                }
                break;
            }
        }
        return result;
    }

    /**
     * 设置EQ6模式.
     *
     * @param type 启用标志
     */
    public void setEq6Mode(int type) {
        int mode = type;
        if (mode != 0) {
            setEq6Bypass(1);
        } else {
            setEq6Bypass(0);
        }
    }

    /**
     * After the base call, brings the chip up from scratch: it caches the init resource, calls
     * ToolsJni.cmd_251_Normal_Io_Set(0, 0) and then (0, 1) 30 ms apart, waits 700 ms, polls until
     * the chip answers, streams the init packets and replays every cached setting. initialized
     * stays false for the whole sequence.
     */
    @Override
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();
        if (initData == null) {
            initData = Utils.parseIntArray(App.getInstance(), R.raw.du561_init_data_new, 16);
        }
        final int dataup = initData.length;
        initialized = false;
        ToolsJni.cmd_251_Normal_Io_Set(0, 0);
        ToolkitApp.threadSleep(30L);
        ToolsJni.cmd_251_Normal_Io_Set(0, 1);
        ToolkitApp.threadSleep(700L);
        int i = -1;
        // Repeats every 50 ms, with no limit, until bytes 3, 4 and 5 of a 12-value read from
        // register 0 equal 0x3, 0xD and 0x9; the sendDspCommand(0, 0) before each read writes [0]
        // to register 0.
        while (i < 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendDspCommand(0, 0);
            int[] mR = readDspBlock(0, 12);
            i = (mR[3] == 0x3 && mR[4] == 0xD && mR[5] == 0x9) ? 1 : -1;
        }
        int qPos = 0, xi = 0;
        int len = 0;
        int start = 0;
        int[] qData = new int[255];
        int x = 0;
        // 解析初始化数据包: 0xA5 0x5A 地址 长度 数据... 0x16
        do {
            // If the value len + 4 places after the A5 5A pair is not 0x16, the scan moves on by
            // one. A valid packet is copied from its header into qData while x advances past it,
            // and the length field plus the data become the payload: A5 5A r 02 d1 d2 16 sends {2,
            // d1, d2} to register r.
            if (initData[x] == 0xA5 && initData[x + 1] == 0x5A) {
                qPos = initData[x + 2];
                len = initData[x + 3];
                if (initData[x + 4 + len] != 0x16) {
                    x++;
                    continue;
                }
                xi = 5 + len;
                start = 0;
                while (start < xi) {
                    qData[start] = initData[x];
                    start++;
                    x++;
                }
                // dw is len + 1, the length byte plus the data bytes, leaving out the two header
                // bytes, the register and the closing 0x16.
                int dw = xi - 4;
                int[] xf = new int[dw];
                System.arraycopy(qData, 3, xf, 0, dw);
                synchronized (this) {
                    sendDspCommand(qPos, xf);
                }
                // continue in a do-while jumps to the x < length test, so the scan resumes at the
                // byte after the packet.
                continue;
            }
            x++;
        } while (x < initData.length);
        // Everything below replays cached state, and each call writes the chip even when the
        // cached value has not changed. Setters such as setStereoEnable and setSoundMode3d would
        // skip unchanged values, so setStereoWidener and set3dIntensity are called directly.
        initialized = true;
        onModeChanged(eqMode);
        // onModeChanged returns early when loaded is false or when eqTable already matches the
        // stored mode, so the table is also written directly here.
        applyEqTable(eqTable);
        loud(loudnessOn ? 1 : 0);
        appId(DataMain.sAppId);
        // Forced, so the volume is rewritten even though mainVolume already holds that index.
        applyVolume(DataSound.sVolDst, true);
        subwoof(subwooferGain);
        setSubwooferFreq(0, subwooferFreq);
        setStereoWidener(stereoEnabled ? 1 : 0);
        set3dIntensity(soundMode3d);
        // Enables the exciter unless vocalParams holds the off pair (index 2 at 0, index 1 at 10).
        // The setVocalParam calls below see no change between the old and new values and so never
        // enable it themselves; the 10 ms pause comes before their parameter writes.
        setHarmonicExciterEnabled(vocalParams[2] != 0 || vocalParams[1] != 10);
        ToolkitApp.threadSleep(10L);
        setVocalParam(0, vocalParams[0]);
        setVocalParam(1, vocalParams[1]);
        setVocalParam(2, vocalParams[2]);
        setVocalParam(3, vocalParams[3]);
        setSurroundLevel(0x11000, surroundLevels[0]);
        setSurroundLevel(0x12000, surroundLevels[1]);
        setSurroundLevel(0x21000, surroundLevels[2]);
        setSurroundLevel(0x22000, surroundLevels[3]);
        // Low-pass settings are stored in hundreds of Hz, and setFilterFreq scales them, so 200
        // becomes 20000.
        setFilterFreq(FILTER.HPF1.address, hpfLpfFreqs[0]);
        setFilterFreq(FILTER.LPF1.address, hpfLpfFreqs[1]);
        setFilterFreq(FILTER.HPF2.address, hpfLpfFreqs[2]);
        setFilterFreq(FILTER.LPF2.address, hpfLpfFreqs[3]);
        applyHighPassMode();
        applyLowPassMode();
        setSpeakerParams(0x10000, frontBassParams[0], frontBassParams[1]);
        setSpeakerParams(0x20000, rearBassParams[0], rearBassParams[1]);
        synchronized (this) {
            // Fixed closing writes after the replay: sub-register 1 of DEMO_gain_control1, then
            // sub-registers 4 and 5 of raw register 6.
            writeDspRegister(dsp_reg.DEMO_gain_control1_ADDR.address, 3, 1, 0, 0);
            writeDspRegister(6, 0x03, 0x04, 0x01, 0x00);
            writeDspRegister(6, 0x03, 0x05, 0x01, 0x00);
        }
    }

    /**
     * Writes the gain in hundredths of a dB, clamped to -90…12, to sub-register 2 of
     * DEMO_gain_control4, then sets sub-register 1 to 1 at -90 dB or below and to 0 above it.
     * setMixVolume is the caller here.
     */
    public void setGainControl4(int flag, double gain, int count) {
        double gainValue = gain;
        synchronized (this) {
            int value = new GainConverter().toHundredths(gainValue);
            writeDspRegister(dsp_reg.DEMO_gain_control4_ADDR.address, 3, 2, value & 0xFF,
                    (value >> 8) & 0xFF);
            if (gainValue <= -90.0) {
                writeDspRegister(dsp_reg.DEMO_gain_control4_ADDR.address, 3, 1, 1, 0);
            } else {
                writeDspRegister(dsp_reg.DEMO_gain_control4_ADDR.address, 3, 1, 0, 0);
            }
        }
    }

    /**
     * 设置SpeakerGain.
     *
     * @param index 通道索引
     * @param value 增益值
     */
    public void setSpeakerGain(int index, int value) {
        // Channels 0 and 1 get 2.5 dB less unless the value is already at the -90 floor, the last
        // thresholdTable entry; for example channel 0 at -9 dB writes -1150. Only channels 0–3 are
        // written, through filterBankAddrs; 4 and 5 are converted but not written.
        int channel = index;
        GainConverter gc = new GainConverter();
        double db = value;
        if (channel >= 0 && channel <= 1 && value > thresholdTable[thresholdTable.length - 1]) {
            db -= 2.5;
        }
        int gain = gc.toHundredths(db);
        synchronized (this) {
            if (channel >= 0 && channel <= 3) {
                int addr = filterBankAddrs[channel];
                writeDspRegister(addr, 3, 2, gain & 0xFF, (gain >> 8) & 0xFF);
            }
        }
    }

    /**
     * 设置PcmDelay.
     *
     * @param index 通道索引
     * @param value 延迟值
     */
    public void setPcmDelay(int index, int value) {
        // Scales the value by 384/100 with integer division, so 26 becomes 99, and channels 2 and
        // 3 add 11 to that. Channel 0 goes to pcm_delay2, 1 to pcm_delay3, 2 to pcm_delay0, 3 to
        // pcm_delay1 and 5 to pcm_delay4; channel 4 writes nothing.
        int channel = index;
        int val = value * 384 / 100;
        synchronized (this) {
            switch (channel) {
                case 0:
                    writeDspRegister(dsp_reg.DEMO_pcm_delay2_ADDR.address, 3, 1, val & 0xFF,
                            (val >> 8) & 0xFF);
                    break;
                case 1:
                    writeDspRegister(dsp_reg.DEMO_pcm_delay3_ADDR.address, 3, 1, val & 0xFF,
                            (val >> 8) & 0xFF);
                    break;
                case 2:
                    val += 11;
                    writeDspRegister(dsp_reg.DEMO_pcm_delay0_ADDR.address, 3, 1, val & 0xFF,
                            (val >> 8) & 0xFF);
                    break;
                case 3:
                    val += 11;
                    writeDspRegister(dsp_reg.DEMO_pcm_delay1_ADDR.address, 3, 1, val & 0xFF,
                            (val >> 8) & 0xFF);
                    break;
                case 4:
                    break;
                case 5:
                    writeDspRegister(dsp_reg.DEMO_pcm_delay4_ADDR.address, 3, 1, val & 0xFF,
                            (val >> 8) & 0xFF);
                    break;
            }
        }
    }

    /**
     * Picks the source in effect, records it in lastSource, routes its input and reapplies that
     * source's stored input gain. An active call (DataBt.sPhoneWork == 1) forces source 2, and
     * DataMain.sAppIdForce overrides both when it is non-negative.
     */
    @Override
    public void appId(int select) {
        int selectedValue = select;
        // 处理通话状态
        if (DataBt.sPhoneWork == 1) {
            selectedValue = 2;
        }

        if (DataMain.sAppIdForce >= 0) {
            selectedValue = DataMain.sAppIdForce;
        }

        lastSource = selectedValue;
        // The low four bits of the source's intParams entry give the CHANNEL address that
        // selectInputChannel receives.
        int channel = intParams.get(selectedValue) & 0xF;
        if (channel < 0) {
            channel = CHANNEL.IN1.address;
        }
        if (channel == CHANNEL.IN1.address) {
        }
        // 处理模式状态
        if (DataCustomer.sCustomer != null) {
            if (DataCustomer.sCustomer.isForceArmAnalog()) {
            }
        }

        // When soundLowered is set, AudioManager methods are called through reflection:
        // setVoiceSwitch2iis and setAudioSwitch2iis with false if the first exists, otherwise
        // setWiredDeviceConnectionState(0x08, 0x01, "", "").
        if (soundLowered) {
            if (Reflection.getMethod
                    (AudioManager.class.getName(), "setVoiceSwitch2iis", new Class[]{Boolean.TYPE}) != null) {
                Reflection.invokeObj(
                        AudioManager.class.getName(), audioManager, "setVoiceSwitch2iis",
                        new Class[]{boolean.class}, false);
                Reflection.invokeObj(
                        AudioManager.class.getName(), audioManager, "setAudioSwitch2iis",
                        new Class[]{boolean.class}, false);
            } else {
                Reflection.invokeObj(
                        AudioManager.class.getName(), audioManager, "setWiredDeviceConnectionState",
                        new Class[]{int.class, int.class, String.class, String.class}, 0x08, 0x01, "", "");
            }
        }

        // 总是执行通道设置
        selectInputChannel(channel);

        // The slot must be 0–47 to index SB_SRC; sb then writes only if the current
        // DataMain.sAppId maps to that same slot.
        int slot = DataSound.APP_ID_MAP_SB[selectedValue];
        if (slot >= 0 && slot < 48) {
            sb(slot, DataSound.SB_SRC[slot]);
        }
    }

    /**
     * 检查是否需要更新.
     *
     * @param eqtable   eq数据
     * @param operation 操作类型
     * @return 是否需要更新
     */
    public boolean needsUpdate(int eqtable[], int operation) {
        // Mode 0 always counts as changed. Any other mode compares the given table element by
        // element with loadParams for that mode, and an equal table means no update.
        int eq[] = eqtable;
        int o = operation;
        if (o == 0) {
            return true;
        }
        int[] currentEq = loadParams(o);
        if (currentEq != null && Arrays.equals(eq, currentEq)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps the speaker address to a channel (0x11000 to 0, 0x12000 to 1, 0x21000 to 2, 0x22000 to
     * 3, 0x10000 to 4, 0x20000 to 5) and passes 16 - val, which setSpeakerGainIndex inverts again,
     * so speakerGains stores val itself. An unknown address gives channel -1, which
     * setSpeakerGainIndex rejects, and the base class is not called.
     */
    @Override
    public void setDspParam(int type, int val) {
        int addr = type;
        int vp = val;
        int v = 0x10 - vp;
        int channel = -1;

        switch (addr) {
            case 0x10000:
                channel = 4;
                break;
            case 0x11000:
                channel = 0;
                break;
            case 0x12000:
                channel = 1;
                break;
            case 0x20000:
                channel = 5;
                break;
            case 0x21000:
                channel = 2;
                break;
            case 0x22000:
                channel = 3;
                break;
            default:
                break;
        }
        boolean needsUpdate = setSpeakerGainIndex(channel, v);
        if (needsUpdate) {
            super.setDspParam(addr, vp);
        }
    }

    /**
     * 设置EQ频段.
     *
     * @param band   频段索引
     * @param params 参数
     */
    public void setEqBand(int band, int... params) {
        // Needs a band below eqBandCount and exactly eqParamNum values, read as frequency, Q and
        // boost index. Q is scaled by 1024/10, so 40 becomes 4096; the boost index, capped at 20,
        // selects a boostTable entry times 256; every value goes out as a low and high byte pair.
        int bandIndex = band;
        int[] paramList = params;
        if (bandIndex >= 0 && bandIndex < eqBandCount && paramList.length == eqParamNum) {
            int boostIndex = Math.min(boostTable.length - 1, paramList[2]);
            synchronized (this) {
                // Ten bands share a register, five sub-registers per band starting at 3. Band 13
                // goes to register 0x8A with base 18, so the frequency lands in sub-register 20, Q
                // in 21 and boost in 22.
                int baseAddr = dsp_reg.DEMO_eq0_ADDR.address + bandIndex / 10;
                int offset = bandIndex % 10 * 5;
                int addr = baseAddr;
                int baseReg = 3 + offset;
                writeDspRegister(addr, 3, baseReg + 2, paramList[0] & 0xFF, (paramList[0] >> 8) & 0xFF);
                int qValue = (int) (paramList[1] * 1024.0 / 10.0);
                writeDspRegister(addr, 3, baseReg + 3, qValue & 0xFF, (qValue >> 8) & 0xFF);
                int boostValue = (int) (boostTable[boostIndex] * 256.0);
                writeDspRegister(addr, 3, baseReg + 4, boostValue & 0xFF, (boostValue >> 8) & 0xFF);
            }
        }
    }

    /**
     * 应用EQ表到设备.
     *
     * @param eqtable 表数据
     */
    public void applyEqTable(int[] eqtable) {
        // eqTable stores each band as frequency, boost index, Q, while setEqBand takes frequency,
        // Q, boost index, so the last two are swapped here. setEqBand rejects bands at or beyond
        // eqBandCount.
        int[] table = eqtable;
        int bands = table.length / eqParamNum;
        for (int band = 0; band < bands; band++) {
            int[] params = new int[]{
                    table[band * eqParamNum],
                    table[band * eqParamNum + 2],
                    table[band * eqParamNum + 1]
            };
            setEqBand(band, params);
        }
    }

    /**
     * 设置SpeakerGainIndex.
     *
     * @param index 通道索引
     * @param value 增益索引
     * @return 是否有变化
     */
    public boolean setSpeakerGainIndex(int index, int value) {
        // Stores 16 - value as the index and persists all of speakerGains when it changes, then
        // always writes the thresholdTable level for that index, so value must leave an index
        // within 0–16. Called from setDspParam with 4 for a value of 12, this stores 12 and writes
        // -9 dB.
        boolean isNeedSet = false;
        if (index >= 0 && index < speakerGains.length) {
            int val = 16 - value;
            if (speakerGains[index] != val) {
                isNeedSet = true;
                speakerGains[index] = val;
                settingStore.putIntArray(STORE.SPEAKER_GAINS.ordinal(), speakerGains);
                settingStore.flush(STORE.SPEAKER_GAINS.ordinal());
            }
            setSpeakerGain(index, thresholdTable[speakerGains[index]]);
        }
        return isNeedSet;
    }

    /**
     * 设置STEREO使能.
     *
     * @param enable 使能开关
     */
    @Override
    public void setStereoEnable(boolean enable) {
        if (!(stereoEnabled == enable)) {
            stereoEnabled = enable;
            setStereoWidener(enable ? 1 : 0);
            super.setStereoEnable(enable);
        }
    }

    /**
     * 加载参数.
     *
     * @param mode 模式
     * @return 参数数组
     */
    public int[] loadParams(int mode) {
        // Returns a fresh array of eqBandCount × eqParamNum values. It is all zeros when no custom
        // EQ exists for the mode or the stored one is longer. A shorter one is copied and then
        // repeated from its start, so 60 stored values in 90 slots fill slots 60–89 with values
        // 0–29.
        int[] out = new int[eqBandCount * eqParamNum];
        int[] src = getCustomEq(mode);
        if (src != null) {
            int mLen = src.length;
            if (mLen == eqBandCount * eqParamNum) {
                System.arraycopy(src, 0, out, 0, mLen);
            } else if (mLen < eqBandCount * eqParamNum) {
                System.arraycopy(src, 0, out, 0, mLen);
                System.arraycopy(src, 0, out, mLen, eqBandCount * eqParamNum - mLen);
            }
        }
        return out;
    }

    @Override
    public void setSubwooferFreq(int freq, int val) {
        // Only slot 0 updates the cached frequency, and the base class hears of it only when it
        // changes; the chip receives val on every call, whatever the slot.
        int freqThreshold = freq;
        int value = val;
        boolean isNeedSet = false;
        if (freqThreshold == 0 && subwooferFreq != value) {
            isNeedSet = true;
            subwooferFreq = value;
        }
        setSubwooferFreq(value);
        if (isNeedSet) {
            super.setSubwooferFreq(freqThreshold, value);
        }
    }

    /**
     * 设置滤波器频率.
     *
     * @param type  滤波器类型
     * @param value 频率
     */
    public void setFilterFreq(int type, int value) {
        // Low-pass values are in hundreds of Hz and are multiplied by 100 (200 becomes 20000),
        // while high-pass values pass through as Hz. Any type other than HPF1 or HPF2 goes to
        // setLowPassFilter.
        int type2 = type;
        int value2 = value;
        int k = 1;
        if (type2 == FILTER.LPF1.address || type2 == FILTER.LPF2.address) {
            k = 100;
        }
        int freq = value2 * k;
        if (type2 == FILTER.HPF1.address || type2 == FILTER.HPF2.address) {
            setHighPassFilter(type2, freq);
        } else {
            setLowPassFilter(type2, freq);
        }
    }

    /**
     * 设置3D音效级别.
     *
     * @param value 级别
     */
    public void setSoundMode3d(int value) {
        // Clamps to 0–10 and, only when the value changes, writes the intensity, reports key 65
        // and persists SOUND_3D.
        int soundMode3d = Math.max(0, Math.min(value, 10));
        if (!(this.soundMode3d == soundMode3d)) {
            this.soundMode3d = soundMode3d;
            set3dIntensity(soundMode3d);
            HandlerSound.update(65, this.soundMode3d);
            settingStore.putInt(STORE.SOUND_3D.ordinal(), soundMode3d);
            settingStore.flush(STORE.SOUND_3D.ordinal());
        }
    }

    /**
     * 设置高通和低通滤波的频率.
     *
     * @param source 滤波器地址
     * @param value  频率
     */
    @Override
    public void setHpfFreq(int source, int value) {
        // 0x10000 and 0x20000 pass the value on to both filters of that side and do nothing more
        // themselves. The four single-filter addresses map to hpfLpfFreqs 0–3 and to FILTER HPF1,
        // LPF1, HPF2 and LPF2; the chip and the base class are touched only when the stored value
        // changed.
        int srcAddr = source;
        int srcFreq = value;
        boolean isValueSet = true;
        int ftype = -1;
        switch (srcAddr) {
            case 0x10000:
                setHpfFreq(0x10010, srcFreq);
                setHpfFreq(0x10020, srcFreq);
                isValueSet = false;
                break;
            case 0x10010:
                isValueSet = hpfLpfFreqs[0] != srcFreq;
                hpfLpfFreqs[0] = srcFreq;
                ftype = FILTER.HPF1.address;
                break;
            case 0x10020:
                isValueSet = hpfLpfFreqs[1] != srcFreq;
                hpfLpfFreqs[1] = srcFreq;
                ftype = FILTER.LPF1.address;
                break;
            case 0x20000:
                setHpfFreq(0x20010, srcFreq);
                setHpfFreq(0x20020, srcFreq);
                isValueSet = false;
                break;
            case 0x20010:
                isValueSet = hpfLpfFreqs[2] != srcFreq;
                hpfLpfFreqs[2] = srcFreq;
                ftype = FILTER.HPF2.address;
                break;
            case 0x20020:
                isValueSet = hpfLpfFreqs[3] != srcFreq;
                hpfLpfFreqs[3] = srcFreq;
                ftype = FILTER.LPF2.address;
                break;
            default:
                isValueSet = false;
                break;
        }
        if (ftype > 0) {
            if (isValueSet) {
                setFilterFreq(ftype, srcFreq);
            }
            if (isValueSet) {
                super.setHpfFreq(srcAddr, srcFreq);
            }
        }
    }

    /**
     * 按通道地址设置延迟.
     *
     * @param index 通道地址
     * @param value 延迟值
     */
    public void setSurroundLevel(int index, int value) {
        // Uses the same address-to-channel map as setDspParam and hands the value to setPcmDelay;
        // any other address, including setTone's 0x40000000, writes nothing.
        int addr = index;
        int vp = value;
        int channel = -1;
        switch (addr) {
            case 0x10000:
                channel = 4;
                break;
            case 0x11000:
                channel = 0;
                break;
            case 0x12000:
                channel = 1;
                break;
            case 0x20000:
                channel = 5;
                break;
            case 0x21000:
                channel = 2;
                break;
            case 0x22000:
                channel = 3;
                break;
            default:
                break;
        }
        if (channel >= 0) {
            setPcmDelay(channel, vp);
        }
    }

    /**
     * 设置环绕位置.
     *
     * @param pos 横向位置
     * @param vol 纵向位置
     */
    public void setSurroundPosition(int pos, int vol) {
        // Values above 100 become 50. The truncated distance from (x, y) to each corner is reduced
        // by the smallest one, and each level is (largest delta - delta) × 100 / 272, so the
        // farthest corner gets 0. At (25, 25) the distances are 35, 79, 79 and 106, the deltas 0,
        // 44, 44 and 71, and the levels 26, 9, 9 and 0; at (50, 50) every level is 0.
        int x = pos;
        int y = vol;
        if (x > 100) {
            x = 50;
        }
        if (y > 100) {
            y = 50;
        }
        surroundPosition[0] = x;
        surroundPosition[1] = y;
        // distFL is measured from (0, 0), distFR from (100, 0), distRL from (0, 100) and distRR
        // from (100, 100); they feed 0x11000, 0x12000, 0x21000 and 0x22000 in turn.
        int distFL = (int) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        int distFR = (int) Math.sqrt(Math.pow(100 - x, 2) + Math.pow(y, 2));
        int distRL = (int) Math.sqrt(Math.pow(x, 2) + Math.pow(100 - y, 2));
        int distRR = (int) Math.sqrt(Math.pow(100 - x, 2) + Math.pow(100 - y, 2));
        int minDistVal =
                Math.min(distFL, distFR) < Math.min(distRL, distRR) ? Math.min(distFL, distFR) : Math.min(distRL, distRR);
        int deltaFL = distFL - minDistVal;
        int deltaFR = distFR - minDistVal;
        int deltaRL = distRL - minDistVal;
        int deltaRR = distRR - minDistVal;
        int maxDeltaVal =
                Math.max(deltaFL, deltaFR) > Math.max(deltaRL, deltaRR) ? Math.max(deltaFL, deltaFR) : Math.max(deltaRL, deltaRR);
        int surroundFL = (maxDeltaVal - deltaFL) * 100 / 272;
        int surroundFR = (maxDeltaVal - deltaFR) * 100 / 272;
        int surroundRL = (maxDeltaVal - deltaRL) * 100 / 272;
        int surroundRR = (maxDeltaVal - deltaRR) * 100 / 272;
        setTone(0x11000, surroundFL);
        setTone(0x12000, surroundFR);
        setTone(0x21000, surroundRL);
        setTone(0x22000, surroundRR);
        // Persists the position; each setTone call persists the levels itself when they change.
        persistArray(STORE.SURR_FIELD, surroundPosition);
        HandlerSound.update(70, x, y);
    }

    /**
     * 根据声场平衡设置扬声器增益.
     *
     * @param packed 未使用
     */
    @Override
    public void field2Ic(int[] packed) {
        // Does nothing until loaded is set. Balance and fade, clamped to 0–16, or during a call
        // with useModeSoundField set the values from balfadeOfCalling, give each corner the larger
        // of two indices, and a larger index is a lower thresholdTable level. With balance 12 and
        // fade 8, 0x11000 and 0x21000 get 12 (-9 dB) and 0x12000 and 0x22000 get 8 (0 dB).
        int[] data = packed;
        if (!loaded) {
            return;
        }
        int fr = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
        int fl = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
        if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] value = DataCustomer.sCustomer.balfadeOfCalling();
            fr = value[0];
            fl = value[1];
        }
        int trh = Math.max(fr, fl);
        int avh = Math.max(0x10 - fr, fl);
        int trl = Math.max(fr, 0x10 - fl);
        int avl = Math.max(0x10 - fr, 0x10 - fl);
        setDspParam(0x11000, trh);
        setDspParam(0x12000, avh);
        setDspParam(0x21000, trl);
        setDspParam(0x22000, avl);
        super.field2Ic(null);
    }

    /**
     * 设置环绕模式.
     *
     * @param mode 模式值
     */
    public void setSurroundMode(int mode) {
        // Modes 0 and 1 select (25, 25) and (75, 25), swapped when DataCanbus.sDriverOnRight is
        // non-zero; mode 2 uses (50, 75), and mode 3 or any other value uses the centre (50, 50).
        int modeValue = mode;
        boolean isLaterMode = DataCanbus.sDriverOnRight != 0;
        switch (modeValue) {
            case 0:
                if (isLaterMode) {
                    setSurroundPosition(75, 25);
                    break;
                } else {
                    setSurroundPosition(25, 25);
                    break;
                }
            case 1:
                if (isLaterMode) {
                    setSurroundPosition(25, 25);
                    break;
                } else {
                    setSurroundPosition(75, 25);
                    break;
                }
            case 2:
                setSurroundPosition(50, 75);
                break;
            case 3:
                setSurroundPosition(50, 50);
                break;
            default:
                setSurroundPosition(50, 50);
                break;
        }
    }

    /**
     * 获取源状态.
     *
     * @param source 源标识
     * @return 状态值
     */
    @Override
    public int getSourceState(int source) {
        // Returns 1 when the source's channel from intParams equals the stored int under key 8 and
        // 0 otherwise; a negative channel counts as IN1.
        int flag = source;
        int channel = intParams.get(flag);
        if (channel < 0) {
            channel = CHANNEL.IN1.address;
        }
        int state = 0;
        if (channel == getStoreInt(8)) {
            state = 0x01;
        }
        return state;
    }

    /**
     * 设置音调.
     *
     * @param speaker 音调索引
     * @param level 参数
     */
    @Override
    public void setTone(int speaker, int level) {
        // Levels outside 0–100 become 0. The chip is written on every call through
        // setSurroundLevel, but surroundLevels is persisted and the base class notified only on a
        // change. 0x40000000 sets all six entries through recursive calls, each of which persists
        // on its own, and is reported once more if any entry differed.
        int idx = speaker;
        int para = level;
        if (para > 100 || para < 0) {
            para = 0;
        }
        boolean isChanged = false;
        switch (idx) {
            case 0x10000:
                isChanged = para != surroundLevels[4];
                surroundLevels[4] = para;
                break;
            case 0x11000:
                isChanged = para != surroundLevels[0];
                surroundLevels[0] = para;
                break;
            case 0x12000:
                isChanged = para != surroundLevels[1];
                surroundLevels[1] = para;
                break;
            case 0x20000:
                isChanged = para != surroundLevels[5];
                surroundLevels[5] = para;
                break;
            case 0x21000:
                isChanged = para != surroundLevels[2];
                surroundLevels[2] = para;
                break;
            case 0x22000:
                isChanged = para != surroundLevels[3];
                surroundLevels[3] = para;
                break;
            case 0x40000000:
                boolean allChanged = para != surroundLevels[0] || para != surroundLevels[1] || para != surroundLevels[2] || para != surroundLevels[3] || para != surroundLevels[4] || para != surroundLevels[5];
                isChanged = allChanged;
                setTone(0x11000, para);
                setTone(0x12000, para);
                setTone(0x21000, para);
                setTone(0x22000, para);
                setTone(0x10000, para);
                setTone(0x20000, para);
                break;
            default:
                break;
        }
        setSurroundLevel(idx, para);
        if (!isChanged) {
            return;
        }
        persistArray(STORE.SURRLEVEL, surroundLevels);
        super.setTone(idx, para);
    }

    /**
     * 设置人声管理.
     *
     * @param key   索引
     * @param value 参数
     */
    public void setVocalParam(int key, int value) {
        int idx = key;
        int param = value;
        if (idx < 0 && idx >= vocalParams.length) {
            return;
        }
        // Index 3 is the exciter frequency, clamped to 300–10000; the other indices are clamped to
        // 0–10.
        int rawMax = param;
        int min = 0;
        int max = idx == 0x03 ? 10000 : 10;
        if (idx == 0x03) {
            min = 300;
        }
        param = Math.max(min, Math.min(rawMax, max));
        // Indices 2 and 1 are read before the update, so a move away from the off pair (index 2 at
        // 0, index 1 at 10) can be detected.
        int prevMode = vocalParams[2];
        int prevHp = vocalParams[1];
        if (idx == 0 || idx == 1 || idx == 2 || idx == 3) {
            if (vocalParams[idx] != param) {
                vocalParams[idx] = param;
                persistArray(STORE.VOCALS, vocalParams);
            }
            HandlerSound.update(66, idx, param);
            // Only changes to indices 1 and 2 switch the exciter: reaching the off pair disables
            // it, and leaving it enables it and waits 10 ms before the parameter write. From the
            // defaults, setVocalParam(2, 4) enables the exciter and then writes 40 through
            // setExciterParam(2, …).
            if (idx != 0 && idx != 3) {
                if (vocalParams[2] == 0 && vocalParams[1] == 0xA) {
                    setHarmonicExciterEnabled(false);
                } else if (prevMode == 0 && prevHp == 0xA) {
                    setHarmonicExciterEnabled(true);
                    ToolkitApp.threadSleep(10L);
                }
            }
            if (idx == 0) {
                setVocalCut(param);
            } else if (idx == 1) {
                setExciterParam(1, param * 10);
            } else if (idx == 2) {
                setExciterParam(2, param * 10);
            } else if (idx == 3) {
                setExciterParam(0, param);
            }
        }
    }

    @Override
    public void loud(int value) {
        // Stores the loudness flag, lets the base class handle the value, then sets both DEMO_eq6
        // sub-registers through setEq6Mode; any value other than 1 counts as off.
        boolean isEnabled = value == 1;
        loudnessOn = isEnabled;
        super.loud(value);
        setEq6Mode(loudnessOn ? 1 : 0);
    }

    /**
     * 设置音源的输入增益.
     *
     * @param taskId 索引
     * @param value  增益级别
     */
    @Override
    public void sb(int taskId, int value) {
        // Writes only for the source that is currently active: DataMain.sAppId must be below 20
        // and map to this slot, otherwise nothing is written. The 0–10 level selects a gainSteps
        // entry minus 6 dB plus a per-input offset: IN1 writes -5.5 dB to gain_control0 and +4 dB
        // to gain_control3, IN2 writes +5 dB and IN3 -3.5 dB to gain_control2. Level 5 on IN1
        // gives 1.5 dB, so -400 and 550.
        int slot = taskId;
        int countIndex = value;
        if (slot >= 0 && slot < 48) {
            int appId = DataMain.sAppId;
            if (appId >= 0 && appId < 20 && DataSound.APP_ID_MAP_SB[appId] == slot) {
                int clamped = ToolkitMath.clamp(countIndex, 0, 10);
                double baseGain = gainSteps[clamped];
                double desiredDb = baseGain - 6.0;
                int channel = intParams.get(DataMain.sAppId);
                if (channel < 0) {
                    channel = CHANNEL.IN1.address;
                }
                synchronized (this) {
                    GainConverter gc = new GainConverter();
                    gc.toHundredths(desiredDb);
                    if (channel == CHANNEL.IN1.address) {
                        int control0Gain = gc.toHundredths(desiredDb - 5.5);
                        writeDspRegister(dsp_reg.DEMO_gain_control0_ADDR.address, 3, 2, control0Gain & 0xFF, (control0Gain >> 8) & 0xFF);
                        int control3Gain = gc.toHundredths(desiredDb + 4.0);
                        writeDspRegister(dsp_reg.DEMO_gain_control3_ADDR.address, 3, 2, control3Gain & 0xFF, (control3Gain >> 8) & 0xFF);
                    } else if (channel == CHANNEL.IN2.address) {
                        int control2Gain = gc.toHundredths(desiredDb + 5.0);
                        writeDspRegister(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 2, control2Gain & 0xFF, (control2Gain >> 8) & 0xFF);
                    } else if (channel == CHANNEL.IN3.address) {
                        int control2Gain = gc.toHundredths(desiredDb - 3.5);
                        writeDspRegister(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 2, control2Gain & 0xFF, (control2Gain >> 8) & 0xFF);
                    }
                }
            }
        }
    }

    @Override
    public void loadSettings() {
        // Runs after the base load and fills the fields that scheduleDelayedPoll replays. Every
        // default matches the field's starting value except for hpfLpfFreqs, which starts as zeros
        // and defaults here to 20, 200, 20 and 200.
        super.loadSettings();
        surroundLevels = getPersistArray(STORE.SURRLEVEL, surroundLevels);
        vocalParams = getPersistArray(STORE.VOCALS, vocalParams);
        soundMode3d = getPersistInt(STORE.SOUND_3D, 0);
        stereoEnabled = getPersistInt(STORE.STEREO_ENABLE, 0) == 1;
        subwooferFreq = getPersistInt(STORE.SBWLFREQ, 200);
        lpfQ = getPersistInt(STORE.SUBWOOF_QVAL, 40);
        speakerGains = getPersistArray(STORE.SPEAKER_GAINS, speakerGains);
        frontBassParams[0] = getPersistInt(STORE.P2BFFREQ, 0);
        frontBassParams[1] = getPersistInt(STORE.P2BFGAIN, 0);
        rearBassParams[0] = getPersistInt(STORE.P2BRFREQ, 0);
        rearBassParams[1] = getPersistInt(STORE.P2BRGAIN, 0);
        hpfLpfFreqs[0] = getPersistInt(STORE.HPFFA, 20);
        hpfLpfFreqs[1] = getPersistInt(STORE.HPFFB, 200);
        hpfLpfFreqs[2] = getPersistInt(STORE.HPFRA, 20);
        hpfLpfFreqs[3] = getPersistInt(STORE.HPFRB, 200);
        lowPassMode = getPersistInt(STORE.LOW_PASS_FILTERING, 0);
        highPassMode = getPersistInt(STORE.HIGH_PASS_FILTERING, 0);
    }

    @Override
    public void subwoof(int value) {
        // Writes the gain to the chip before the base class handles the value; the value indexes
        // volumeTable, so it must be 0–10.
        setSubwooferGain(value);
        super.subwoof(value);
    }

    @Override
    public int[] buildSoundArray() {
        return null;
    }

    /**
     * 获取第一个表值.
     *
     * @return 第一个表值
     */
    @Override
    public int getFirstTableValue() {
        return -900;
    }

    /**
     * 获取最后一个系列的值.
     *
     * @return 最后一个系列的值
     */
    @Override
    public int getLastTableValue() {
        int lastValue = dbTable[dbTable.length - 1];
        return lastValue;
    }

    @Override
    public void setMixVolume(int v) {
        // Clamps the index to dbTableAlt's range, 0–36, and hands the looked-up value divided by
        // ten to setGainControl4 as dB.
        mixVolume = Math.max(0, Math.min(v, dbTableAlt.length - 1));
        setGainControl4(1, getVolumeFromTable(mixVolume, dbTableAlt) / 10, 0);
    }

    @Override
    public int getDeviceVolume() {
        return super.getDeviceVolume();
    }

    /**
     * 更新EQ模式.
     */
    @Override
    public void onModeChanged(final int mode) {
        // Does nothing before loaded is set, or when eqTable already equals the stored table for a
        // mode other than 0. Otherwise the table is copied into eqTable, split into per-band
        // frequency, gain and Q arrays for HandlerSound.eqSrc, and the register writes are posted
        // to handler7 to run later on its thread.
        if (!loaded) {
            return;
        }
        final int eqMode = mode;
        final int[] params = loadParams(eqMode);
        boolean isUpdate = needsUpdate(eqTable, eqMode);
        if (!isUpdate) {
            return;
        }
        System.arraycopy(params, 0, eqTable, 0, params.length);
        final int[] freq = new int[eqBandCount], g = new int[eqBandCount], q = new int[eqBandCount];
        for (int i = 0; i < eqBandCount; i++) {
            freq[i] = params[i * eqParamNum];
            g[i] = params[i * eqParamNum + 1];
            q[i] = params[i * eqParamNum + 2];
        }
        HandlerSound.eqSrc(g, freq, q, eqBandCount, this);
        if (handler7 != null) {
            handler7.post(new Runnable() {

                @Override
                public void run() {
                    applyEqTable(params);
                }
            });
        } else {
            applyEqTable(params);
        }
    }

    /**
     * I2C操作寄存器地址表.
     */
    public enum dsp_reg {

        /**
         * DEMO_gain_control0_ADDR.
         * 0x81
         */
        DEMO_gain_control0_ADDR(0x81),
        /**
         * DEMO_gain_control5_ADDR.
         * 0x82
         */
        DEMO_gain_control5_ADDR(0x82),
        /**
         * DEMO_noise_suppressor_expander0_ADDR.
         * 0x83
         */
        DEMO_noise_suppressor_expander0_ADDR(0x83),
        /**
         * DEMO_gain_control1_ADDR.
         * 0x84
         */
        DEMO_gain_control1_ADDR(0x84),
        /**
         * DEMO_vocal_cut0_ADDR.
         * 0x85
         */
        DEMO_vocal_cut0_ADDR(0x85),
        /**
         * DEMO_harmonic_exciter0_ADDR.
         * 0x86
         */
        DEMO_harmonic_exciter0_ADDR(0x86),
        /**
         * DEMO_three_d0_ADDR.
         * 0x87
         */
        DEMO_three_d0_ADDR(0x87),
        /**
         * DEMO_stereo_widener0_ADDR.
         * 0x88
         */
        DEMO_stereo_widener0_ADDR(0x88),
        /**
         * DEMO_eq0_ADDR.
         * 0x89
         */
        DEMO_eq0_ADDR(0x89),
        /**
         * DEMO_eq4_ADDR.
         * 0x8A
         */
        DEMO_eq4_ADDR(0x8A),
        /**
         * DEMO_eq5_ADDR.
         * 0x8B
         */
        DEMO_eq5_ADDR(0x8B),
        /**
         * DEMO_eq6_ADDR.
         * 0x8C
         */
        DEMO_eq6_ADDR(0x8C),
        /**
         * DEMO_route_selector0_ADDR.
         * 0x8D
         */
        DEMO_route_selector0_ADDR(0x8D),
        /**
         * DEMO_gain_control4_ADDR.
         * 0x8E
         */
        DEMO_gain_control4_ADDR(0x8E),
        /**
         * DEMO_channel_selector0_ADDR.
         * 0x8F
         */
        DEMO_channel_selector0_ADDR(0x8F),
        /**
         * DEMO_channel_selector1_ADDR.
         * 0x90
         */
        DEMO_channel_selector1_ADDR(0x90),
        /**
         * DEMO_eq1_ADDR.
         * 0x91
         */
        DEMO_eq1_ADDR(0x91),
        /**
         * DEMO_channel_selector2_ADDR.
         * 0x92
         */
        DEMO_channel_selector2_ADDR(0x92),
        /**
         * 扬声器增益 0.
         * 0x93
         */
        DEMO_gain_control6_ADDR(0x93),
        /**
         * 延迟时间 0.
         * 0x94
         */
        DEMO_pcm_delay0_ADDR(0x94),
        /**
         * DEMO_phase_inverter0_ADDR.
         * 0x95
         */
        DEMO_phase_inverter0_ADDR(0x95),
        /**
         * DEMO_channel_combiner1_ADDR.
         * 0x96
         */
        DEMO_channel_combiner1_ADDR(0x96),
        /**
         * DEMO_eq2_ADDR.
         * 0x97
         */
        DEMO_eq2_ADDR(0x97),
        /**
         * DEMO_channel_selector4_ADDR.
         * 0x98
         */
        DEMO_channel_selector4_ADDR(0x98),
        /**
         * 扬声器增益 2.
         * 0x99
         */
        DEMO_gain_control8_ADDR(0x99),
        /**
         * 延迟时间 2.
         * 0x9A
         */
        DEMO_pcm_delay2_ADDR(0x9A),
        /**
         * DEMO_phase_inverter2_ADDR.
         * 0x9B
         */
        DEMO_phase_inverter2_ADDR(0x9B),
        /**
         * DEMO_channel_combiner2_ADDR.
         * 0x9C
         */
        DEMO_channel_combiner2_ADDR(0x9C),
        /**
         * DEMO_downmix_2to1_0_ADDR.
         * 0x9D
         */
        DEMO_downmix_2to1_0_ADDR(0x9D),
        /**
         * DEMO_eq3_ADDR.
         * 0x9E
         */
        DEMO_eq3_ADDR(0x9E),
        /**
         * 扬声器增益 4.
         * 0x9F
         */
        DEMO_gain_control10_ADDR(0x9F),
        /**
         * 延迟时间 4.
         * 0xA0
         */
        DEMO_pcm_delay4_ADDR(0xA0),
        /**
         * DEMO_phase_inverter4_ADDR.
         * 0xA1
         */
        DEMO_phase_inverter4_ADDR(0xA1),
        /**
         * DEMO_channel_selector5_ADDR.
         * 0xA2
         */
        DEMO_channel_selector5_ADDR(0xA2),
        /**
         * 扬声器增益 3.
         * 0xA3
         */
        DEMO_gain_control9_ADDR(0xA3),
        /**
         * 延迟时间 3.
         * 0xA4
         */
        DEMO_pcm_delay3_ADDR(0xA4),
        /**
         * DEMO_phase_inverter3_ADDR.
         * 0xA5
         */
        DEMO_phase_inverter3_ADDR(0xA5),
        /**
         * DEMO_channel_selector3_ADDR.
         * 0xA6
         */
        DEMO_channel_selector3_ADDR(0xA6),
        /**
         * 扬声器增益1.
         * 0xA7
         */
        DEMO_gain_control7_ADDR(0xA7),
        /**
         * 延迟时间1.
         * 0xA8
         */
        DEMO_pcm_delay1_ADDR(0xA8),
        /**
         * DEMO_phase_inverter1_ADDR.
         * 0xA9
         */
        DEMO_phase_inverter1_ADDR(0xA9),
        /**
         * DEMO_gain_control2_ADDR.
         * 0xAA
         */
        DEMO_gain_control2_ADDR(0xAA),
        /**
         * DEMO_gain_control3_ADDR.
         * 0xAB
         */
        DEMO_gain_control3_ADDR(0xAB),
        /**
         * DEMO_gain_control11_ADDR.
         * 0xAC
         */
        DEMO_gain_control11_ADDR(0xAC),
        /**
         * DEMO_COUNT_ADDR.
         * 0xAD
         */
        DEMO_COUNT_ADDR(0xAD);
        /**
         * Register number passed to writeDspRegister and sendDspCommand; the constants run
         * consecutively from 0x81 to 0xAD.
         */
        public int address;

        dsp_reg(int reg) {
            this.address = reg;
        }

        /**
         * Returns a new array holding every constant in declaration order.
         */
        public static dsp_reg[] allRegs() {
            return new dsp_reg[]{
                    DEMO_gain_control0_ADDR,
                    DEMO_gain_control5_ADDR,
                    DEMO_noise_suppressor_expander0_ADDR,
                    DEMO_gain_control1_ADDR,
                    DEMO_vocal_cut0_ADDR,
                    DEMO_harmonic_exciter0_ADDR,
                    DEMO_three_d0_ADDR,
                    DEMO_stereo_widener0_ADDR,
                    DEMO_eq0_ADDR,
                    DEMO_eq4_ADDR,
                    DEMO_eq5_ADDR,
                    DEMO_eq6_ADDR,
                    DEMO_route_selector0_ADDR,
                    DEMO_gain_control4_ADDR,
                    DEMO_channel_selector0_ADDR,
                    DEMO_channel_selector1_ADDR,
                    DEMO_eq1_ADDR,
                    DEMO_channel_selector2_ADDR,
                    DEMO_gain_control6_ADDR,
                    DEMO_pcm_delay0_ADDR,
                    DEMO_phase_inverter0_ADDR,
                    DEMO_channel_combiner1_ADDR,
                    DEMO_eq2_ADDR,
                    DEMO_channel_selector4_ADDR,
                    DEMO_gain_control8_ADDR,
                    DEMO_pcm_delay2_ADDR,
                    DEMO_phase_inverter2_ADDR,
                    DEMO_channel_combiner2_ADDR,
                    DEMO_downmix_2to1_0_ADDR,
                    DEMO_eq3_ADDR,
                    DEMO_gain_control10_ADDR,
                    DEMO_pcm_delay4_ADDR,
                    DEMO_phase_inverter4_ADDR,
                    DEMO_channel_selector5_ADDR,
                    DEMO_gain_control9_ADDR,
                    DEMO_pcm_delay3_ADDR,
                    DEMO_phase_inverter3_ADDR,
                    DEMO_channel_selector3_ADDR,
                    DEMO_gain_control7_ADDR,
                    DEMO_pcm_delay1_ADDR,
                    DEMO_phase_inverter1_ADDR,
                    DEMO_gain_control2_ADDR,
                    DEMO_gain_control3_ADDR,
                    DEMO_gain_control11_ADDR,
                    DEMO_COUNT_ADDR,
            };
        }
    }

    /**
     * 过滤器类型.
     */
    public enum FILTER {

        /**
         * 过滤器类型 L.
         */
        LPF1(1),
        /**
         * 过滤器类型 H.
         */
        HPF1(2),
        /**
         * 过滤器类型_L2.
         */
        LPF2(3),
        /**
         * 过滤器类型_H2.
         */
        HPF2(4);
        /**
         * Filter selector: setFilterFreq scales LPF1 and LPF2 values by 100, and HPF1 and LPF1 are
         * written to DEMO_eq2 while HPF2 and LPF2 go to DEMO_eq1.
         */
        public int address;

        FILTER(int address) {
            this.address = address;
        }

        /**
         * Returns a new array of all four constants in declaration order.
         */
        public static FILTER[] allFilters() {
            return new FILTER[]{
                    LPF1,
                    HPF1,
                    LPF2,
                    HPF2,
            };
        }
    }

    /**
     * 通道定义.
     */
    public enum CHANNEL {

        /**
         * 通道 1.
         */
        IN1(0),
        /**
         * 通道 2.
         */
        IN2(1),
        /**
         * 通道 3.
         */
        IN3(2),
        /**
         * 通道 4.
         */
        IN4(3);
        /**
         * Input number compared with the low four bits of an intParams entry in appId and passed
         * to selectInputChannel, which has no branch for IN4 and routes it like IN1.
         */
        public int address;

        CHANNEL(int address) {
            this.address = address;
        }

        public static CHANNEL[] allChannels() {
            return new CHANNEL[]{
                    IN1,
                    IN2,
                    IN3,
                    IN4,
            };
        }
    }

    /**
     * DB参数转换工具.
     */
    public class GainConverter {

        /**
         * 线性增益系数与百分比系数.
         */
        private final static int negativeCountA = 4096, positiveCountB = 100;

        /**
         * 获取转换为线性.
         *
         * @param db 根据增益值DB
         * @return 线性值
         */
        public int toLinearGain(double db) {
            // At or below -72.5 dB returns 0. Otherwise the level is capped at 12 dB and
            // 10^(dB/20) × 4096 is returned truncated, so 0 dB gives 4096, -6 dB gives 2052 and 12
            // dB gives 16306.
            if (db <= silenceThresholdDb) {
                db = 0;
            } else {
                if (db > 12.0) {
                    db = 12.0;
                }
                db = Math.pow(10, db / 20.0);
            }
            return (int) (db * negativeCountA);
        }

        /**
         * 获取转换为百分之一DB值.
         *
         * @param db 原始值
         * @return 整数值
         */
        public int toHundredths(double db) {
            // Clamps to -90…12 dB and truncates toward zero in hundredths, so -90 gives -9000,
            // 1.234 gives 123 and anything above 12 gives 1200.
            if (db <= -90.0) {
                db = -90.0;
            }
            if (db > 12.0) {
                db = 12.0;
            }
            int value = (int) (db * positiveCountB);
            return value;
        }
    }
}
