/*
 * Translates the sound settings handled by AudioDevice into register writes for a DSP reached
 * through an I2c bridge at dspAddress. It covers master, mix and per-source gain, 36 parametric EQ
 * bands, high- and low-pass filters, bass and subwoofer, 3D, stereo widener, vocal cut and
 * exciter, and a four-corner balance/fade field. Setters clamp their input, cache it in fields
 * (several also persist it through settingStore and report to HandlerSound), then encode values as
 * 16-bit low/high byte pairs and send them with sendDspWrite, which feeds writeVerified.
 * scheduleDelayedPoll resets the chip, polls until a device ID matches, streams the init frames
 * from a raw resource and then replays the cached settings, so the fields are what survives a chip
 * reset. onEvent and dispatchCommand map numeric command IDs to setters and to client replies, and
 * many methods take a numeric target code that picks the cached slot and register a value belongs
 * to.
 */
package module.sound;

import android.media.AudioManager;
import android.os.Handler;

import app.App;

import module.bt.DataBt;

import module.canbus.DataCanbus;

import com.valdetra.jni.ToolsJni;

import app.ToolkitApp;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import module.main.DataMain;

import module.sound.DataSound;
import module.sound.HandlerSound;

import util.I2c;
import util.ToolkitMath;
import util.Reflection;
import util.Utils;

public class DU561NEW2 extends AudioDevice {
    /**
     * I2C device address handed to every dspBridge read and write in this class. It is static, so
     * all instances share one value.
     */
    public static int dspAddress = 90;
    public final boolean available = false;
    public final String modelName = "DU561";
    public final int modeIndex0 = 0;
    public final int modeIndex1 = 1;
    public final int modeIndex2 = 2;
    public final int modeIndex3 = 3;
    public final int modeIndex4 = 4;
    public final double minGainDb = -71.5f;
    public final double maxGainDb = 12.0f;
    public final double minLinearDb = -72.5f;
    public final double maxLinearDb = 12.0f;
    public final double minGainFloor = -90.0f;
    public final int[] emptyIntsA = new int[0];
    public int[] initData;
    public final int[] emptyIntsB = new int[0];
    public final int[] emptyIntsC = new int[0];
    public int[] freqTable;
    public final int maxVolumeIndex = 120;
    public final int maxToneIndex = 100;
    public final int maxSpeakerLevel = 120;
    public int dspRetries;
    public AudioManager audioManager;
    /**
     * 3D level held in 0..10 by set3dLevel; setSurround3dLevel sends ten times this value, so
     * level 4 goes to the chip as 40.
     */
    public int gain3d;
    /**
     * Cleared at the start of scheduleDelayedPoll and set again once all init frames are written,
     * so it is false while the chip is being reset and loaded.
     */
    public boolean dspReady;
    /**
     * Runs the posted band writes from onModeChanged, and keepAliveTask re-posts itself here.
     */
    public Handler handler;
    public int[] volumeTable;
    public int[] levelTable;
    public int[] speakerGainTable;
    public int[] subGainTable;
    public int[] bandGainTable;
    public int[] eqFreqTable;
    public int[] attenTable;
    public int[] bandTableA;
    public final int[] bandTableB;
    public final int[] bandTableC;
    public final int[] bandTableD;
    public final int[] bandTableE;
    public final int[] bandTableF;
    public final int[] bandTableG;
    public final int[] bandTableI;
    public final int[] bandTableH;
    public I2c dspBridge;
    public Runnable keepAliveTask;
    public int subwooferQ;
    public int subwooferFreq;
    /**
     * Six indices into speakerGainTable (0..16), ordered by target code: 69632, 73728, 135168,
     * 139264, then 65536 and 131072. The default 8 maps to 0 in that table.
     */
    public int[] speakerGains;
    /**
     * Cached filter settings for codes 65552, 65568, 131088 and 131104 in that order. Slots 0 and
     * 2 feed high-pass writes as given; slots 1 and 3 are multiplied by 100 in setFilterFreq
     * before the low-pass write.
     */
    public int[] filterFreqs;
    /**
     * Surround levels 0..100 in the same target order as speakerGains; setBalanceFade fills the
     * first four through setTone.
     */
    public int[] surroundLevels;
    /**
     * Holds [frequency 30..300, gain 0..10] for code 65536; rearBassParams holds the same pair for
     * code 131072.
     */
    public int[] bassParams;
    public int[] rearBassParams;
    public boolean stereoEnabled;
    public boolean initFlag;
    public boolean readyFlag;
    /**
     * Low-pass mode, 0, 2 or 3 after onEvent cleans it; applyLowPassMode turns it into a register
     * value.
     */
    public int sourceMode;
    /**
     * High-pass mode with the same 0, 2 or 3 range, written by applyHighPassMode.
     */
    public int highPassMode;
    /**
     * Last balance and fade given to setBalanceFade, each normally 0..100, reported by command 70
     * and persisted under SURR_FIELD.
     */
    public int[] balanceXY;
    /**
     * Holds [vocal cut 0..10, exciter dry 0..10, exciter wet 0..10, exciter frequency 300..10000]
     * as clamped by setVocalParam. The exciter is switched off when dry is 10 and wet is 0, and on
     * otherwise.
     */
    public int[] vocalParams;
    public double[] gainSteps;

    /**
     * Fills the lookup tables and state defaults, registers nine EQ presets with putCustomEq and
     * keeps the bridge for all later reads and writes. Register programming is left to
     * scheduleDelayedPoll, which needs dspBridge set here.
     */
    public DU561NEW2(I2c dspBridge) {
        // Each band table below holds 36 triples of frequency, gain index and q, which these two
        // arguments match.
        super(36, 3);
        // Volume curve in tenths, 37 steps from -900 to 0, passed to applyVolumeTable;
        // getLastTableValue reads its top entry and getFirstTableValue returns the same -900 as
        // its bottom.
        this.volumeTable = new int[]{-900, -600, -520, -460, -410, -370, -330, -300, -280, -270, -260, -250, -240, -230, -220, -210, -200, -190, -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -20, -10, 0};
        // Mix level curve in tenths, 37 steps from -900 up to +20; setMixVolume clamps its index
        // to 0..36 before reading it.
        this.levelTable = new int[]{-900, -510, -450, -400, -360, -330, -300, -280, -260, -250, -240, -230, -220, -210, -200, -190, -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -20, -10, 0, 10, 20};
        // Indexed by speakerGains (0..16): indices 0 through 8 all give 0, then the values fall to
        // -90 at index 16. setSpeakerGainIndex passes the looked-up value to onSpeakerGainChanged.
        this.speakerGainTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -6, -9, -12, -16, -21, -30, -90};
        // Subwoofer levels in tenths for levels 0..10; setSubwooferLevel divides by 10, so index 5
        // becomes -10.0 before conversion. A levelIndex outside 0..10 throws
        // ArrayIndexOutOfBoundsException.
        this.subGainTable = new int[]{-725, -210, -180, -150, -120, -100, -80, -60, -40, -20, 0};
        // Maps an EQ gain index 0..20 to -10..+10; setEqBandCoefs multiplies the result by 256.
        // Index 10 is 0, which is why the flat presets store 10.
        this.bandGainTable = new int[]{-10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        this.eqFreqTable = new int[]{100, 150, 200, 250, 300, 360, 420, 500, 600, 720, 850, 1000, 1200, 1400, 1600, 1800, 2100, 2500, 3000, 3500, 4000};
        this.attenTable = new int[]{-145, -80, -48, -32, -25, -21, -18, -16, -14, -12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0};
        // The 36 band frequencies; each band table below repeats them as the first value of every
        // triple.
        this.freqTable = new int[]{20, 24, 29, 36, 45, 53, 65, 80, 100, 120, 140, 170, 210, 260, 320, 390, 470, 570, 700, 850, 1000, 1300, 1600, 1900, 2300, 2800, 3400, 4100, 5000, 6100, 7500, 9000, 11000, 14000, 17000, 20000};
        // Preset 0, as triples of (frequency, gain index, q). Gain index 10 in every band maps to
        // 0 in bandGainTable, so this preset is flat; bandTableB is identical and becomes preset
        // 1.
        this.bandTableA = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 10, 40, 80, 10, 40, 100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40, 470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10, 40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
        this.bandTableB = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 10, 40, 80, 10, 40, 100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40, 470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10, 40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
        // Presets C to H keep the same frequencies and a q of 40 and differ only in the gain index
        // per band, which stays within 3..17, that is -7 to +7 after bandGainTable.
        this.bandTableC = new int[]{20, 17, 40, 24, 17, 40, 29, 17, 40, 36, 17, 40, 45, 17, 40, 53, 17, 40, 65, 16, 40, 80, 15, 40, 100, 14, 40, 120, 13, 40, 140, 12, 40, 170, 12, 40, 210, 11, 40, 260, 9, 40, 320, 8, 40, 390, 7, 40, 470, 6, 40, 570, 6, 40, 700, 6, 40, 850, 6, 40, 1000, 6, 40, 1300, 7, 40, 1600, 7, 40, 1900, 8, 40, 2300, 9, 40, 2800, 11, 40, 3400, 12, 40, 4100, 13, 40, 5000, 14, 40, 6100, 15, 40, 7500, 16, 40, 9000, 17, 40, 11000, 17, 40, 14000, 17, 40, 17000, 17, 40, 20000, 17, 40};
        this.bandTableD = new int[]{20, 4, 40, 24, 4, 40, 29, 4, 40, 36, 4, 40, 45, 4, 40, 53, 4, 40, 65, 4, 40, 80, 4, 40, 100, 5, 40, 120, 7, 40, 140, 8, 40, 170, 9, 40, 210, 10, 40, 260, 11, 40, 320, 12, 40, 390, 13, 40, 470, 14, 40, 570, 13, 40, 700, 13, 40, 850, 12, 40, 1000, 12, 40, 1300, 12, 40, 1600, 12, 40, 1900, 12, 40, 2300, 13, 40, 2800, 13, 40, 3400, 14, 40, 4100, 12, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
        this.bandTableE = new int[]{20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 16, 40, 53, 16, 40, 65, 17, 40, 80, 17, 40, 100, 16, 40, 120, 15, 40, 140, 14, 40, 170, 13, 40, 210, 12, 40, 260, 11, 40, 320, 10, 40, 390, 9, 40, 470, 8, 40, 570, 9, 40, 700, 11, 40, 850, 12, 40, 1000, 11, 40, 1300, 10, 40, 1600, 10, 40, 1900, 9, 40, 2300, 8, 40, 2800, 7, 40, 3400, 6, 40, 4100, 6, 40, 5000, 6, 40, 6100, 5, 40, 7500, 5, 40, 9000, 4, 40, 11000, 3, 40, 14000, 3, 40, 17000, 3, 40, 20000, 3, 40};
        this.bandTableF = new int[]{20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 15, 40, 53, 15, 40, 65, 14, 40, 80, 14, 40, 100, 10, 40, 120, 9, 40, 140, 8, 40, 170, 7, 40, 210, 6, 40, 260, 9, 40, 320, 11, 40, 390, 12, 40, 470, 13, 40, 570, 14, 40, 700, 14, 40, 850, 14, 40, 1000, 14, 40, 1300, 13, 40, 1600, 12, 40, 1900, 10, 40, 2300, 8, 40, 2800, 6, 40, 3400, 7, 40, 4100, 9, 40, 5000, 11, 40, 6100, 13, 40, 7500, 16, 40, 9000, 15, 40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
        this.bandTableG = new int[]{20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 16, 40, 53, 16, 40, 65, 16, 40, 80, 16, 40, 100, 16, 40, 120, 16, 40, 140, 15, 40, 170, 15, 40, 210, 14, 40, 260, 14, 40, 320, 14, 40, 390, 14, 40, 470, 15, 40, 570, 16, 40, 700, 16, 40, 850, 15, 40, 1000, 14, 40, 1300, 13, 40, 1600, 13, 40, 1900, 12, 40, 2300, 12, 40, 2800, 12, 40, 3400, 11, 40, 4100, 11, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 9, 40, 11000, 8, 40, 14000, 8, 40, 17000, 8, 40, 20000, 8, 40};
        this.bandTableI = new int[]{20, 14, 40, 24, 14, 40, 29, 14, 40, 36, 14, 40, 45, 13, 40, 53, 12, 40, 65, 12, 40, 80, 12, 40, 100, 10, 40, 120, 8, 40, 140, 6, 40, 170, 5, 40, 210, 4, 40, 260, 6, 40, 320, 7, 40, 390, 8, 40, 470, 9, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10, 40, 2300, 11, 40, 2800, 12, 40, 3400, 12, 40, 4100, 12, 40, 5000, 12, 40, 6100, 13, 40, 7500, 14, 40, 9000, 15, 40, 11000, 16, 40, 14000, 16, 40, 17000, 16, 40, 20000, 16, 40};
        this.bandTableH = new int[]{20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 11, 40, 80, 12, 40, 100, 13, 40, 120, 14, 40, 140, 14, 40, 170, 14, 40, 210, 15, 40, 260, 15, 40, 320, 16, 40, 390, 16, 40, 470, 16, 40, 570, 16, 40, 700, 17, 40, 850, 17, 40, 1000, 17, 40, 1300, 17, 40, 1600, 16, 40, 1900, 16, 40, 2300, 16, 40, 2800, 16, 40, 3400, 16, 40, 4100, 16, 40, 5000, 16, 40, 6100, 16, 40, 7500, 15, 40, 9000, 15, 40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
        this.initData = null;
        this.dspBridge = null;
        this.dspRetries = 5;
        // Re-posts itself on handler every 5000 ms and does no other work when it runs.
        this.keepAliveTask = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                DU561NEW2.this.handler.postDelayed(this, 5000L);
            }
        };
        this.audioManager = null;
        this.speakerGains = new int[]{8, 8, 8, 8, 8, 8};
        this.subwooferQ = 40;
        this.subwooferFreq = 200;
        this.filterFreqs = new int[4];
        this.surroundLevels = new int[]{25, 12, 12, 0, 0, 0};
        this.bassParams = new int[]{30, 0};
        this.rearBassParams = new int[]{30, 0};
        this.stereoEnabled = false;
        this.initFlag = false;
        this.readyFlag = false;
        this.sourceMode = 0;
        this.highPassMode = 0;
        this.balanceXY = new int[]{50, 50};
        this.vocalParams = new int[]{0, 10, 0, 1000};
        this.gain3d = 0;
        this.dspReady = false;
        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be built on a thread that has one.
        this.handler = new Handler();
        this.gainSteps = new double[]{0.0d, 2.0d, 4.0d, 5.5d, 6.5d, 7.5d, 8.0d, 8.5d, 9.0d, 9.5d, 10.0d};
        // Slots 0..8 get the presets in field order except that slot 7 takes bandTableI and slot 8
        // bandTableH; loadCoefs reads them back through getCustomEq.
        putCustomEq(0, this.bandTableA);
        putCustomEq(1, this.bandTableB);
        putCustomEq(2, this.bandTableC);
        putCustomEq(3, this.bandTableD);
        putCustomEq(4, this.bandTableE);
        putCustomEq(5, this.bandTableF);
        putCustomEq(6, this.bandTableG);
        putCustomEq(7, this.bandTableI);
        putCustomEq(8, this.bandTableH);
        DataMain.dspActive = true;
        applyVolumeTable(this.volumeTable);
        // Matches the highest gain index, 20, that bandGainTable accepts.
        DataSound.EQ_GAIN_SRC_MAX = 20;
        this.audioManager = (AudioManager) App.getInstance().getSystemService("audio");
        // Stored last, after the tables and defaults; readDspData and writeVerified go through it,
        // so it must be set before scheduleDelayedPoll runs.
        this.dspBridge = dspBridge;
    }

    @Override // module.sound.AudioDevice
    public void applyVolume(int tableIndex, boolean force) {
        if (tableIndex >= 0 && tableIndex < mainVolTable.length) {
            if (!force && tableIndex == this.mainVolume) {
                return;
            }
            if (tableIndex != this.mainVolume) {
                this.mainVolume = tableIndex;
            }
            // The value from getVolumeForIndex is divided by 10.0, so a value of -600 reaches
            // setMasterGain as -60.0 dB and goes out as -6000 (low 144, high 232).
            setMasterGain(getVolumeForIndex(tableIndex) / 10.0f);
        }
    }

    @Override // module.sound.AudioDevice
    public void setSpeakerParams(int which, int freq, int gain) {
        // Frequency first, then gain; each setter acts only on the target codes it handles and
        // calls the superclass only when its cached value changed.
        setP2bFreq(which, freq);
        setP2bGain(which, gain);
    }

    @Override // module.sound.AudioDevice
    public void onEvent(int eventId, int[] ints, float[] floats, String[] strings) {
        // Handles events 56, 64, 65, 66, 70 and 71; each needs ints long enough for the highest
        // index it reads, checked by Utils.checkIndex, and any other event id is ignored.
        switch (eventId) {
            case 56:
                if (Utils.checkIndex(ints, 1)) {
                    int mode = ints[1];
                    // Bit 16 of ints[0] picks the filter: clear means the low-pass mode in
                    // sourceMode, set means the high-pass mode in highPassMode. The HandlerSound
                    // report uses 0 or 16 as the same selector.
                    if ((ints[0] & 16) == 0) {
                        if (mode != this.sourceMode) {
                            int cleaned = mode;
                            this.sourceMode = cleaned;
                            // Only 0, 2 and 3 survive; 1, negatives and values above 3 become 0.
                            // The raw value is compared before cleaning, so sending 1 while the
                            // mode is 0 still rewrites, reports and persists 0.
                            if (cleaned < 0 || cleaned > 3 || cleaned == 1) {
                                this.sourceMode = 0;
                            }
                            applyLowPassMode();
                            HandlerSound.update(56, 0, this.sourceMode);
                            STORE storeKey = STORE.LOW_PASS_FILTERING;
                            // The cleaned mode is written to the chip, persisted and flushed at
                            // once so it survives a restart.
                            persistInt(storeKey, this.sourceMode);
                            this.settingStore.flush(storeKey.ordinal());
                            break;
                        }
                    } else {
                        if ((ints[0] & 16) != 0 && mode != this.highPassMode) {
                            int clean2 = mode;
                            this.highPassMode = clean2;
                            if (clean2 < 0 || clean2 > 3 || clean2 == 1) {
                                this.highPassMode = 0;
                            }
                            applyHighPassMode();
                            HandlerSound.update(56, 16, this.highPassMode);
                            STORE storeKey2 = STORE.HIGH_PASS_FILTERING;
                            persistInt(storeKey2, this.highPassMode);
                            this.settingStore.flush(storeKey2.ordinal());
                        }
                        break;
                    }
                }
                break;
            case 64:
                if (Utils.checkIndex(ints, 0)) {
                    // Only 1 enables the widener; any other value disables it.
                    setStereoEnable(ints[0] == 1);
                    break;
                }
                break;
            case 65:
                if (Utils.checkIndex(ints, 0)) {
                    set3dLevel(ints[0]);
                    break;
                }
                break;
            case 66:
                if (Utils.checkIndex(ints, 1)) {
                    setVocalParam(ints[0], ints[1]);
                    break;
                }
                break;
            case 70:
                if (Utils.checkIndex(ints, 1)) {
                    setBalanceFade(ints[0], ints[1]);
                    break;
                }
                break;
            case 71:
                if (Utils.checkIndex(ints, 0)) {
                    setSurroundPreset(ints[0]);
                    break;
                }
                break;
        }
    }

    @Override // module.sound.AudioDevice
    public void setP2bFreq(int which, int freq) {
        // Clamps to 30..300 and, for code 65536, stores the result in bassParams[0] and writes it;
        // the superclass is told only when the stored frequency changed. Example: 500 becomes 300.
        int clamped = Math.max(30, Math.min(freq, 300));
        boolean changed = false;
        if (which == 65536) {
            if (this.bassParams[0] != clamped) {
                changed = true;
            }
            this.bassParams[0] = clamped;
            sendEqParam(which, 0, clamped);
        }
        if (changed) {
            super.setP2bFreq(which, clamped);
        }
    }

    public void sendEqParam(int which, int type, int value) {
        // Code 65536 writes to DEMO_eq2_ADDR and every other code to DEMO_eq1_ADDR. Type 0 sends a
        // frequency to sub-address 15, type 1 a gain to sub-address 17, and other types send
        // nothing.
        dsp_reg reg = which == 65536 ? dsp_reg.DEMO_eq2_ADDR : dsp_reg.DEMO_eq1_ADDR;
        if (type == 0) {
            int freq = Math.max(30, Math.min(value, 300));
            synchronized (this) {
                sendDspWrite(reg.address, 3, 15, freq & 255, (freq >> 8) & 255);
            }
        } else if (type == 1) {
            // Gain 0..10 is scaled by 256, then halved while super.available is false. Example:
            // gain 10 gives 2560 (low 0, high 10) with the flag on and 1280 (low 0, high 5) with
            // it off.
            int gain = Math.max(0, Math.min(value, 10)) * 256;
            int adjusted = super.available ? gain : gain / 2;
            synchronized (this) {
                sendDspWrite(reg.address, 3, 17, adjusted & 255, (adjusted >> 8) & 255);
            }
        }
    }

    @Override // module.sound.AudioDevice
    public void setP2bGain(int which, int gain) {
        // Clamps to 0..10, stores into bassParams[1] for 65536 or rearBassParams[1] for 131072 and
        // writes it; other codes do nothing. The write happens even when the value is unchanged,
        // which setP2bAssOn relies on to re-scale, while the superclass is called only on change.
        int clamped = Math.min(gain, 10);
        int clamped2 = Math.max(0, clamped);
        boolean changed = false;
        if (which == 65536) {
            if (this.bassParams[1] != clamped2) {
                changed = true;
            }
            this.bassParams[1] = clamped2;
            sendEqParam(which, 1, clamped2);
        } else if (which == 131072) {
            if (this.rearBassParams[1] != clamped2) {
                changed = true;
            }
            this.rearBassParams[1] = clamped2;
            sendEqParam(which, 1, clamped2);
        }
        if (changed) {
            super.setP2bGain(which, clamped2);
        }
    }

    /**
     * Routes one input by writing enable words to DEMO_gain_control11_ADDR and
     * DEMO_gain_control2_ADDR, plus four words on register 3 for IN2 or IN3. IN2 and IN3 set
     * opposite halves of register 3 (sub-addresses 0 and 1 versus 2 and 3). IN1 and any other
     * value, such as IN4, get the same two writes, and the lock keeps the sequence from being
     * split by another thread.
     */
    public void selectInputChannel(int channel) {
        synchronized (this) {
            if (channel == CHANNEL.IN1.index) {
                sendDspWrite(dsp_reg.DEMO_gain_control11_ADDR.address, 3, 1, 0, 0);
                sendDspWrite(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 1, 0);
            } else if (channel == CHANNEL.IN3.index) {
                sendDspWrite(dsp_reg.DEMO_gain_control11_ADDR.address, 3, 1, 1, 0);
                sendDspWrite(3, 3, 2, 0, 0);
                sendDspWrite(3, 3, 3, 0, 0);
                sendDspWrite(3, 3, 0, 1, 0);
                sendDspWrite(3, 3, 1, 1, 0);
                sendDspWrite(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 0, 0);
            } else if (channel == CHANNEL.IN2.index) {
                sendDspWrite(dsp_reg.DEMO_gain_control11_ADDR.address, 3, 1, 1, 0);
                sendDspWrite(3, 3, 0, 0, 0);
                sendDspWrite(3, 3, 1, 0, 0);
                sendDspWrite(3, 3, 2, 1, 0);
                sendDspWrite(3, 3, 3, 1, 0);
                sendDspWrite(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 0, 0);
            } else {
                sendDspWrite(dsp_reg.DEMO_gain_control11_ADDR.address, 3, 1, 0, 0);
                sendDspWrite(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 1, 1, 0);
            }
        }
    }

    @Override // module.sound.AudioDevice
    public void initDevice() {
        // Assigns sources 0..16 to inputs: source 1 to IN2, sources 4, 5, 6, 11, 12 and 13 to IN3,
        // and the rest to IN1.
        setAudioChannel(0, CHANNEL.IN1.index);
        setAudioChannel(1, CHANNEL.IN2.index);
        setAudioChannel(2, CHANNEL.IN1.index);
        setAudioChannel(3, CHANNEL.IN1.index);
        setAudioChannel(4, CHANNEL.IN3.index);
        setAudioChannel(5, CHANNEL.IN3.index);
        setAudioChannel(6, CHANNEL.IN3.index);
        setAudioChannel(7, CHANNEL.IN1.index);
        setAudioChannel(8, CHANNEL.IN1.index);
        setAudioChannel(9, CHANNEL.IN1.index);
        setAudioChannel(10, CHANNEL.IN1.index);
        setAudioChannel(11, CHANNEL.IN3.index);
        setAudioChannel(12, CHANNEL.IN3.index);
        setAudioChannel(13, CHANNEL.IN3.index);
        setAudioChannel(14, CHANNEL.IN1.index);
        setAudioChannel(15, CHANNEL.IN1.index);
        setAudioChannel(16, CHANNEL.IN1.index);
    }

    /**
     * p2bAssOn decides the gain scale in sendEqParam, so the front and rear gains are re-sent even
     * when the flag did not change.
     */
    @Override // module.sound.AudioDevice
    public void setP2bAssOn(boolean on) {
        if (super.available != on) {
            super.available = on;
        }
        setP2bGain(65536, this.bassParams[1]);
        setP2bGain(131072, this.rearBassParams[1]);
        super.setP2bAssOn(on);
    }

    public void setExciterEnable(boolean enable) {
        synchronized (this) {
            if (enable) {
                sendDspWrite(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 0, 1, 0);
            } else {
                sendDspWrite(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 0, 0, 0);
            }
        }
    }

    @Override // module.sound.AudioDevice
    public void cancelTask(int taskId) {
        // Runs the superclass first, then resets a group by task id: 1 the EQ, 4 bass, stereo, 3D
        // and subwoofer, 5 the filters, 7 the vocal settings; other ids do nothing more here. Each
        // group removes its stored keys before writing defaults.
        super.cancelTask(taskId);
        switch (taskId) {
            case 1:
                STORE customEqKey = STORE.CUSTOMS_EQ_MODE1;
                settingStore.remove(customEqKey.ordinal());
                settingStore.remove(STORE.CUSTOMS_EQ_MODE2.ordinal());
                STORE modeKey = STORE.MODE;
                settingStore.remove(modeKey.ordinal());
                settingStore.remove(STORE.TYPE.ordinal());
                // eqMode is set to -1 before eqMode(1), so the current mode differs from 1 when
                // that call runs.
                this.eqMode = -1;
                clearCustomEqs();
                applyCustomModes();
                eqMode(1);
                break;
            case 2:
            case 3:
            case 6:
            default:
                break;
            case 4:
                settingStore.remove(STORE.P2BASSON.ordinal());
                settingStore.remove(STORE.P2BFFREQ.ordinal());
                settingStore.remove(STORE.P2BRFREQ.ordinal());
                settingStore.remove(STORE.P2BFGAIN.ordinal());
                settingStore.remove(STORE.P2BRGAIN.ordinal());
                settingStore.remove(STORE.SOUND_3D.ordinal());
                settingStore.remove(STORE.STEREO_ENABLE.ordinal());
                // Defaults match loadSettings: bass frequency 30, gain 0, subwoofer frequency 200,
                // with 3D and stereo off. setP2bAssOn(false) runs first so the gain writes that
                // follow use the halved scale.
                setP2bAssOn(false);
                setStereoEnable(false);
                set3dLevel(0);
                setP2bFreq(65536, 30);
                setP2bFreq(131072, 30);
                setP2bGain(65536, 0);
                setP2bGain(131072, 0);
                this.subwooferGain = 0;
                HandlerSound.subwoof(ToolkitApp.getSystemProperty("ro.fyt.subwoof", DataSound.sSubWoofDef));
                setSubwooferFreq(0, 200);
                break;
            case 5:
                settingStore.remove(STORE.HPFFA.ordinal());
                settingStore.remove(STORE.HPFFB.ordinal());
                settingStore.remove(STORE.HPFRA.ordinal());
                settingStore.remove(STORE.HPFRB.ordinal());
                settingStore.remove(STORE.LOW_PASS_FILTERING.ordinal());
                settingStore.remove(STORE.HIGH_PASS_FILTERING.ordinal());
                // Both filter modes go to 0 and the filter frequencies to the loadSettings
                // defaults of 20 and 200. setHpfFreq writes only values that differ from the
                // cache, so slots already at the defaults are not rewritten.
                this.sourceMode = 0;
                this.highPassMode = 0;
                setHpfFreq(65552, 20);
                setHpfFreq(65568, 200);
                setHpfFreq(131088, 20);
                setHpfFreq(131104, 200);
                applyHighPassMode();
                applyLowPassMode();
                HandlerSound.update(56, 0, this.sourceMode);
                HandlerSound.update(56, 16, this.highPassMode);
                break;
            case 7:
                settingStore.remove(STORE.VOCALS.ordinal());
                // Restores the constructor defaults 0, 10, 0 and 1000; dry 10 with wet 0 leaves
                // the exciter switched off.
                setVocalParam(0, 0);
                setVocalParam(1, 10);
                setVocalParam(2, 0);
                setVocalParam(3, 1000);
                break;
        }
    }

    public void setExciterParam(int param, int value) {
        synchronized (this) {
            if (param == 0) {
                // Exciter frequency is held in 300..10000 and sent as a 16-bit word to sub-address
                // 1; 1000 goes out as low 232, high 3.
                int clamped = Math.min(value, 10000);
                if (clamped < 300) {
                    clamped = 300;
                }
                sendDspWrite(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 1, clamped & 255, (clamped >> 8) & 255);
                ObjApp.getMsgView().log("vocal Exciter FREQ value: " + clamped);
            } else if (param == 1) {
                // Dry and wet are capped at 100 and sent as one byte with a zero high byte;
                // setVocalParam passes ten times its 0..10 value.
                final int dry = value > 100 ? 100 : value;
                sendDspWrite(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 2, dry & 255, 0);
                ObjApp.getMsgView().log("Harmonic Exciter DRY value: " + dry);
            } else if (param == 2) {
                int wet = Math.min(value, 100);
                sendDspWrite(dsp_reg.DEMO_harmonic_exciter0_ADDR.address, 3, 3, wet & 255, 0);
                ObjApp.getMsgView().log("Harmonic Exciter WET value: " + wet);
            }
        }
    }

    public void setHpfFreq2(int filterCode, int freq) {
        // HPF1 writes to DEMO_eq2_ADDR and any other code to DEMO_eq1_ADDR. A frequency of 20 or
        // less turns the filter off (flag 0, frequency 0); above that the flag is 1 and the
        // frequency goes to sub-address 10, so 200 is sent as low 200, high 0.
        final dsp_reg reg = filterCode == FILTER.HPF1.code ? dsp_reg.DEMO_eq2_ADDR : dsp_reg.DEMO_eq1_ADDR;
        final int flag = freq <= 20 ? 0 : 1;
        final int freqValue = freq <= 20 ? 0 : freq;
        synchronized (this) {
            sendDspWrite(reg.address, 3, 8, flag, 0);
            sendDspWrite(reg.address, 3, 10, freqValue & 255, (freqValue >> 8) & 255);
        }
    }

    public void applyHighPassMode() {
        synchronized (this) {
            // Mode 2 sends 593, mode 3 sends 512 and every other mode 724, to sub-address 11 on
            // both eq1 and eq2. 724 goes out as low 212, high 2.
            int hpf = 724;
            if (this.highPassMode == 2) {
                hpf = 593;
            } else if (this.highPassMode == 3) {
                hpf = 512;
            }
            final dsp_reg eq1 = dsp_reg.DEMO_eq1_ADDR;
            final dsp_reg eq2 = dsp_reg.DEMO_eq2_ADDR;
            sendDspWrite(eq1.address, 3, 11, hpf & 255, (hpf >> 8) & 255);
            sendDspWrite(eq2.address, 3, 11, hpf & 255, (hpf >> 8) & 255);
        }
    }

    public void setEq6Enable(final int enable) {
        synchronized (this) {
            final dsp_reg reg = dsp_reg.DEMO_eq6_ADDR;
            // Any non-zero value writes 1 to both sub-addresses 33 and 38; zero writes 0 to both.
            if (enable != 0) {
                sendDspWrite(reg.address, 3, 33, 1, 0);
                sendDspWrite(reg.address, 3, 38, 1, 0);
            } else {
                sendDspWrite(reg.address, 3, 33, 0, 0);
                sendDspWrite(reg.address, 3, 38, 0, 0);
            }
        }
    }

    public void setLpfFreq(int filterCode, int freq) {
        final dsp_reg reg = filterCode == FILTER.LPF1.code ? dsp_reg.DEMO_eq2_ADDR : dsp_reg.DEMO_eq1_ADDR;
        // At 20000 or above the flag is 0 and 24000 is sent (low 192, high 93); below it the flag
        // is 3 and the frequency is sent as is. Example: setFilterFreq's 150 becomes 15000, sent
        // as low 152, high 58. LPF1 writes to eq2, any other code to eq1.
        final int freqValue = freq >= 20000 ? 24000 : freq;
        final int flag = freq >= 20000 ? 0 : 3;
        synchronized (this) {
            sendDspWrite(reg.address, 3, 4, flag, 0);
            sendDspWrite(reg.address, 3, 5, freqValue & 255, (freqValue >> 8) & 255);
        }
    }

    @Override // module.sound.AudioDevice
    public void setEqBandValue(int band, int freq) {
        // Band n owns eqTable slots n*eqParamNum onward (frequency, gain index, q), so with 3 per
        // band band 2 uses 6, 7 and 8. The method returns without storing when the band's last
        // slot is past the end, and writes the band only when its stored gain index is below 21;
        // the superclass is told either way.
        int valueIndex = band * this.eqParamNum;
        if (this.eqTable.length <= valueIndex + 2) {
            return;
        }
        this.eqTable[valueIndex] = freq;
        int gainIndex = this.eqTable[valueIndex + 1];
        if (gainIndex < this.bandGainTable.length) {
            setEqBandCoefs(band, this.eqTable[valueIndex], this.eqTable[2 + valueIndex], gainIndex);
        }
        super.setEqBandValue(band, freq);
    }

    public void applyLowPassMode() {
        synchronized (this) {
            // Same mapping as applyHighPassMode: 593 for mode 2, 512 for mode 3, 724 otherwise,
            // but written to sub-address 6 on eq1 and eq2.
            int lpf = 724;
            if (this.sourceMode == 2) {
                lpf = 593;
            } else if (this.sourceMode == 3) {
                lpf = 512;
            }
            final dsp_reg eq1 = dsp_reg.DEMO_eq1_ADDR;
            final dsp_reg eq2 = dsp_reg.DEMO_eq2_ADDR;
            sendDspWrite(eq1.address, 3, 6, lpf & 255, (lpf >> 8) & 255);
            sendDspWrite(eq2.address, 3, 6, lpf & 255, (lpf >> 8) & 255);
        }
    }

    @Override // module.sound.AudioDevice
    public void setLeftEqGain(int band, int gain) {
        // Stores the value in slot 1 of the band, the gain index, and writes the whole band; an
        // index above 20 is capped by setEqBandCoefs.
        int base = this.eqParamNum * band;
        if (this.eqTable.length <= base + 1 + 1) {
            return;
        }
        this.eqTable[base + 1] = gain;
        setEqBandCoefs(band, this.eqTable[base], this.eqTable[base + 2], this.eqTable[base + 1]);
        super.setLeftEqGain(band, gain);
    }

    public void setSurround3dLevel(int level) {
        // Zero only turns the effect off. Any other level turns it on and sends ten times the
        // level, limited to 0..100, as one byte; level 4 sends 40.
        int inten2 = level * 10;
        synchronized (this) {
            if (level == 0) {
                sendDspWrite(dsp_reg.DEMO_three_d0_ADDR.address, 3, 0, 0, 0);
            } else {
                sendDspWrite(dsp_reg.DEMO_three_d0_ADDR.address, 3, 0, 1, 0);
                if (inten2 > 100) {
                    inten2 = 100;
                }
                if (inten2 < 0) {
                    inten2 = 0;
                }
                sendDspWrite(dsp_reg.DEMO_three_d0_ADDR.address, 3, 1, inten2 & 255, 0);
            }
        }
        ObjApp.getMsgView().log("MV3D inten value: " + level + " para:" + inten2);
    }

    /**
     * Builds [length, subAddr, payload...] and hands it to writeVerified. Callers pass length = 3, the number
     * of ints after it, then a sub-address and a low/high byte pair: sendDspWrite(145, 3, 10, 200,
     * 0) sends [3, 10, 200, 0] to register 145. Callers wrap several writes in synchronized
     * (this); the lock is reentrant, so a sequence is not interleaved with other threads.
     */
    public synchronized int sendDspWrite(int addr, int length, int subAddr, int... payload) {
        int[] tx = new int[payload.length + 2];
        int i = 0;
        int idx = 0 + 1;
        tx[0] = length;
        int idx2 = idx + 1;
        tx[idx] = subAddr;
        int[] source = payload;
        int startPos = idx2;
        for (int count = source.length; i < count; ) {
            tx[startPos] = source[i];
            i++;
            startPos++;
        }
        // Every call in this class passes 3 as the first int, so writeVerified's read-back check,
        // which needs a first value above 3, does not run for these writes. The return value is
        // always 1.
        writeVerified(addr, tx);
        return 1;
    }

    @Override // module.sound.AudioDevice
    public void setRightEqGain(int band, int gain) {
        // Stores into slot 2 of the band, the q slot, so this setter changes q and not gain. The
        // band is rewritten only when its stored gain index is below 21.
        int base = this.eqParamNum * band;
        if (this.eqTable.length <= 2 + base) {
            return;
        }
        this.eqTable[2 + base] = gain;
        int gainIndex = this.eqTable[base + 1];
        if (gainIndex < this.bandGainTable.length) {
            setEqBandCoefs(band, this.eqTable[base], this.eqTable[base + 2], gainIndex);
        }
        super.setRightEqGain(band, gain);
    }

    public int[] readDspData(int baseAddr, int length) {
        int[] buffer = new int[length];
        // Returns the array from dspBridge.read as is; scheduleDelayedPoll and writeVerified index
        // into it directly.
        return this.dspBridge.read(length, dspAddress, false, Utils.byteIndex(baseAddr, 0));
    }

    public void setStereoWidener(final int sw) {
        synchronized (this) {
            // Zero disables the widener and any other value enables it; there is no separate
            // strength setting.
            if (sw == 0) {
                sendDspWrite(dsp_reg.DEMO_stereo_widener0_ADDR.address, 3, 0, 0, 0);
            } else {
                sendDspWrite(dsp_reg.DEMO_stereo_widener0_ADDR.address, 3, 0, 1, 0);
            }
        }
        ObjApp.getMsgView().log("ST widener swflag: " + sw);
    }

    public void setSubwooferFreqParam(final int freq) {
        // Caps the frequency at 250 with no lower bound and writes it to sub-address 5 of
        // DEMO_eq3_ADDR.
        int clamped = freq > 250 ? 250 : freq;
        synchronized (this) {
            sendDspWrite(dsp_reg.DEMO_eq3_ADDR.address, 3, 5, clamped & 255, (clamped >> 8) & 255);
        }
        ObjApp.getMsgView().log("subwoof freq: " + clamped);
    }

    public void setSubwooferLevel(final int levelIndex) {
        synchronized (this) {
            // Converts the table entry in tenths to a linear gain: index 10 (0 dB) gives 4096,
            // sent as low 0, high 16; index 5 (-10 dB) gives 1295; index 0 (-72.5) hits the floor
            // and gives 0. Written to register 10, sub-address 3.
            int gain = new GainConverter().toLinearGain(this.subGainTable[levelIndex] / 10.0d);
            sendDspWrite(10, 3, 3, gain & 255, (gain >> 8) & 255);
        }
    }

    public void setVocalCut(final int inten3) {
        // Works like setSurround3dLevel on DEMO_vocal_cut0_ADDR: zero only disables, otherwise it
        // enables and then sends ten times the level limited to 0..100.
        int para = inten3 * 10;
        synchronized (this) {
            if (inten3 == 0) {
                sendDspWrite(dsp_reg.DEMO_vocal_cut0_ADDR.address, 3, 0, 0, 0);
            } else {
                if (para > 100) {
                    para = 100;
                }
                if (para < 0) {
                    para = 0;
                }
                sendDspWrite(dsp_reg.DEMO_vocal_cut0_ADDR.address, 3, 0, 1, 0);
                sendDspWrite(dsp_reg.DEMO_vocal_cut0_ADDR.address, 3, 1, para & 255, 0);
            }
        }
        ObjApp.getMsgView().log("vocal cut value: " + inten3 + " para:" + para);
    }

    public void setMasterGain(final double gain_value) {
        synchronized (this) {
            // Converts to hundredths clamped to -90..12, so -12.5 becomes -1250 and 20 becomes
            // 1200, and writes it to sub-address 2 of DEMO_gain_control1_ADDR.
            int value = new GainConverter().toFixedPoint(gain_value);
            sendDspWrite(dsp_reg.DEMO_gain_control1_ADDR.address, 3, 2, value & 255, (value >> 8) & 255);
        }
    }

    @Override // module.sound.AudioDevice
    public boolean dispatchCommand(int commandId, IModuleCallback req) {
        int i = 0;
        boolean handled = true;
        // Answers a client query by sending cached values through sendToClient; ids not listed are
        // passed to the superclass. Multi-value replies tag each value with its target code or
        // index, in the same order as the cached arrays.
        switch (commandId) {
            case 9:
                while (i < eqBandCount) {
                    // Reports each band's stored gain index plus getEqBandGain for that band; ids
                    // 18 and 20 report slots 0 and 2 of each band instead.
                    sendToClient(req, commandId, i, this.eqTable[(eqParamNum * i) + 1] + getEqBandGain(i));
                    i++;
                }
                break;
            case 10:
                sendToClient(req, commandId, eqMode);
                break;
            case 18:
                while (i < eqBandCount) {
                    sendToClient(req, commandId, i, this.eqTable[eqParamNum * i]);
                    i++;
                }
                break;
            case 20:
                while (i < eqBandCount) {
                    sendToClient(req, commandId, i, this.eqTable[(eqParamNum * i) + 2]);
                    i++;
                }
                break;
            case 26:
                sendToClient(req, commandId, this.subwooferGain);
                break;
            case 27:
                sendToClient(req, commandId, 0, this.subwooferFreq);
                break;
            case 28:
                sendToClient(req, commandId, super.available ? 1 : 0);
                break;
            case 29:
                sendToClient(req, commandId, 65536, this.bassParams[1]);
                sendToClient(req, commandId, 131072, this.rearBassParams[1]);
                break;
            case 30:
                sendToClient(req, commandId, 65536, this.bassParams[0]);
                sendToClient(req, commandId, 131072, this.rearBassParams[0]);
                break;
            case 31:
                sendToClient(req, commandId, 65552, this.filterFreqs[0]);
                sendToClient(req, commandId, 65568, this.filterFreqs[1]);
                sendToClient(req, commandId, 131088, this.filterFreqs[2]);
                sendToClient(req, commandId, 131104, this.filterFreqs[3]);
                break;
            case 34:
                sendToClient(req, commandId, 69632, this.surroundLevels[0]);
                sendToClient(req, commandId, 73728, this.surroundLevels[1]);
                sendToClient(req, commandId, 135168, this.surroundLevels[2]);
                sendToClient(req, commandId, 139264, this.surroundLevels[3]);
                sendToClient(req, commandId, 65536, this.surroundLevels[4]);
                sendToClient(req, commandId, 131072, this.surroundLevels[5]);
                break;
            case 53:
                sendToClient(req, commandId, 69632, this.speakerGains[0]);
                sendToClient(req, commandId, 73728, this.speakerGains[1]);
                sendToClient(req, commandId, 135168, this.speakerGains[2]);
                sendToClient(req, commandId, 139264, this.speakerGains[3]);
                break;
            case 56:
                sendToClient(req, commandId, 0, this.sourceMode);
                sendToClient(req, commandId, 16, this.highPassMode);
                break;
            case 61:
                sendToClient(req, commandId, this.subwooferQ);
                break;
            case 64:
                sendToClient(req, commandId, this.stereoEnabled ? 1 : 0);
                break;
            case 65:
                sendToClient(req, commandId, this.gain3d);
                break;
            case 66:
                if (this.vocalParams != null && this.vocalParams.length > 0) {
                    for (int i2 = 0; i2 < this.vocalParams.length; i2++) {
                        sendToClient(req, commandId, i2, this.vocalParams[i2]);
                    }
                    break;
                }
                break;
            case 70:
                sendToClient(req, commandId, this.balanceXY[0], this.balanceXY[1]);
                break;
            default:
                handled = false;
                break;
        }
        // handled is true for every listed id, so the superclass sees only ids this switch does
        // not know.
        return handled ? handled : super.dispatchCommand(commandId, req);
    }

    public synchronized int writeVerified(final int reg, final int... data) {
        // Writes the whole frame, then waits 3 ms. data[0] is the frame's length byte, and only
        // frames whose length is above 3 are read back.
        int ret = this.dspBridge.write(dspAddress, new int[]{Utils.byteIndex(reg, 0)}, data);
        Utils.sleep(3L);
        int length = data[0];
        if (length > 3) {
            // The expected read-back is the register followed by data: for data [4, a, b, c, d] on
            // register 150 it is [150, 4, a, b, c, d], six bytes.
            int[] expected = new int[length + 2];
            expected[0] = reg;
            System.arraycopy(data, 0, expected, 1, data.length);
            boolean verified = false;
            for (int i = 0; i < 10; i++) {
                // Before each read a short write sets where the read starts: register 128 gets 1
                // and data[1], any other register gets 0.
                if (reg == 128) {
                    this.dspBridge.write(dspAddress, new int[]{Utils.byteIndex(reg, 0)}, 1, data[1]);
                } else {
                    this.dspBridge.write(dspAddress, new int[]{Utils.byteIndex(reg, 0)}, 0);
                }
                int[] actual = new int[length + 2];
                int[] actual2 = readDspData(reg, length + 2);
                // Each returned int is masked to 8 bits, so only its low byte takes part in the
                // compare.
                for (int j = 0; j < actual2.length; j++) {
                    actual2[j] = actual2[j] & 255;
                }
                // Up to ten rounds: on a match the loop stops, otherwise it waits 6 ms and
                // rewrites the frame. The method returns the bridge result of the last write, not
                // whether the read-back matched.
                if (Arrays.equals(expected, actual2)) {
                    verified = true;
                }
                if (verified) {
                    break;
                }
                Utils.sleep(6L);
                ret = this.dspBridge.write(dspAddress, new int[]{Utils.byteIndex(reg, 0)}, data);
            }
        }
        return ret;
    }

    public void setEq6Mode(int mode) {
        // Any non-zero mode enables the EQ6 stage; loud passes 1 or 0.
        if (mode != 0) {
            setEq6Enable(1);
        } else {
            setEq6Enable(0);
        }
    }

    @Override // module.sound.AudioDevice
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();
        // The raw init data is parsed once and kept in initData, so later polls reuse the same
        // array.
        if (this.initData == null) {
            this.initData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.du561_init_data_new2, 16);
        }
        int[] deviceId = null;
        int length = this.initData.length;
        // dspReady stays false until every init frame has been written.
        this.dspReady = false;
        // Calls cmd_251_Normal_Io_Set with 0 and then 1 as its second argument, pausing 30 ms
        // after the first and 700 ms after the second, before the chip is polled.
        ToolsJni.cmd_251_Normal_Io_Set(0, 0);
        ToolkitApp.threadSleep(30L);
        ToolsJni.cmd_251_Normal_Io_Set(0, 1);
        ToolkitApp.threadSleep(700L);
        int workflowPass = -1;
        // Polls every 50 ms by writing register 0 and reading 12 bytes back, and leaves only when
        // bytes 3, 4 and 5 read 3, 13 and 9. There is no attempt limit, so the calling thread
        // stays here until that ID is seen.
        do {
            if (workflowPass < 0) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            writeVerified(0, 0);
            deviceId = readDspData(0, 12);
            if (deviceId[3] == 3 && deviceId[4] == 13 && deviceId[5] == 9) {
                workflowPass = 1;
            } else {
                workflowPass = -1;
            }
        } while (workflowPass < 0);
        // Init data frames: 0xA5 0x5A reg len payload... 0x16
        int[] frame = new int[255];
        // Scans initData for frames; for example 165, 90, 150, 2, x, y, 22 is a 7-int frame that
        // writes [2, x, y] to register 150.
        int i = 0;
        do {
            if (this.initData[i] == 165) {
                int next = i + 1;
                if (this.initData[next] == 90) {
                    int reg = this.initData[i + 2];
                    int payloadLength = this.initData[i + 3];
                    // A frame counts only when the int at offset length + 4 from its start is 22;
                    // then the whole frame is copied and i ends just past it.
                    if (this.initData[i + 4 + payloadLength] == 22) {
                        int frameLength = payloadLength + 5;
                        for (int j = 0; j < frameLength; j++) {
                            frame[j] = this.initData[i];
                            i++;
                        }
                        // The payload keeps the length byte in front, the same layout sendDspWrite
                        // builds, and goes through writeVerified, so frames with more than three
                        // payload bytes are read back and checked.
                        int[] payload = new int[frameLength - 4];
                        System.arraycopy(frame, 3, payload, 0, payload.length);
                        synchronized (this) {
                            writeVerified(reg, payload);
                        }
                        continue;
                    }
                    // A missing terminator moves only one int ahead, so a 165 inside the rejected
                    // bytes can still start a frame; a 165 not followed by 90 falls through to the
                    // single-step advance below.
                    i = next;
                    continue;
                }
            }
            i++;
        } while (i < this.initData.length);
        // With the chip loaded, the cached settings are written back in order: EQ preset and
        // bands, loudness, source routing, volume, subwoofer, widener, 3D, vocal and exciter,
        // surround hooks, filters and bass.
        this.dspReady = true;
        // onModeChanged may post its own applyAllEq to handler, so the bands can be written twice,
        // once directly below and once later on the handler thread.
        onModeChanged(this.eqMode);
        applyAllEq(this.eqTable);
        loud(this.loudnessOn ? 1 : 0);
        appId(DataMain.sAppId);
        // force is true so the volume is written even when the index has not changed.
        applyVolume(DataSound.sVolDst, true);
        subwoof(this.subwooferGain);
        setSubwooferFreq(0, this.subwooferFreq);
        setStereoWidener(this.stereoEnabled ? 1 : 0);
        setSurround3dLevel(this.gain3d);
        // The exciter is switched on before its parameters whenever dry or wet differs from the
        // neutral pair (10 and 0), with a 10 ms pause before the parameters follow.
        setExciterEnable(this.vocalParams[2] != 0 || this.vocalParams[1] != 10);
        ToolkitApp.threadSleep(10L);
        setVocalParam(0, this.vocalParams[0]);
        setVocalParam(1, this.vocalParams[1]);
        setVocalParam(2, this.vocalParams[2]);
        setVocalParam(3, this.vocalParams[3]);
        setSurroundChannel(69632, this.surroundLevels[0]);
        setSurroundChannel(73728, this.surroundLevels[1]);
        setSurroundChannel(135168, this.surroundLevels[2]);
        setSurroundChannel(139264, this.surroundLevels[3]);
        // Filter slots 0 and 2 are high-pass values as stored; slots 1 and 3 are multiplied by 100
        // inside setFilterFreq.
        setFilterFreq(FILTER.HPF1.code, this.filterFreqs[0]);
        setFilterFreq(FILTER.LPF1.code, this.filterFreqs[1]);
        setFilterFreq(FILTER.HPF2.code, this.filterFreqs[2]);
        setFilterFreq(FILTER.LPF2.code, this.filterFreqs[3]);
        applyHighPassMode();
        applyLowPassMode();
        setSpeakerParams(65536, this.bassParams[0], this.bassParams[1]);
        setSpeakerParams(131072, this.rearBassParams[0], this.rearBassParams[1]);
        // Closing writes under one lock: sub-address 1 of DEMO_gain_control1_ADDR gets 0, and
        // register 6 gets 1 at sub-addresses 4 and 5.
        synchronized (this) {
            sendDspWrite(dsp_reg.DEMO_gain_control1_ADDR.address, 3, 1, 0, 0);
            sendDspWrite(6, 3, 4, 1, 0);
            sendDspWrite(6, 3, 5, 1, 0);
        }
    }

    public void setGainControl4(int target, final double db, final int eq) {
        synchronized (this) {
            // Writes the gain in hundredths to sub-address 2 and a flag to sub-address 1: 1 at -90
            // or lower, 0 above.
            int fixedPoint = new GainConverter().toFixedPoint(db);
            sendDspWrite(dsp_reg.DEMO_gain_control4_ADDR.address, 3, 2, fixedPoint & 255, (fixedPoint >> 8) & 255);
            if (db <= -90.0f) {
                sendDspWrite(dsp_reg.DEMO_gain_control4_ADDR.address, 3, 1, 1, 0);
            } else {
                sendDspWrite(dsp_reg.DEMO_gain_control4_ADDR.address, 3, 1, 0, 0);
            }
        }
    }

    @Override // module.sound.AudioDevice
    public void appId(int sourceId) {
        // Picks the active source: DataBt.sPhoneWork equal to 1 forces 2, and a non-negative
        // DataMain.sAppIdForce overrides both. Only the low four bits of its intParams entry are
        // used as the channel.
        int appId = sourceId;
        if (DataBt.sPhoneWork == 1) {
            appId = 2;
        }
        int forced = DataMain.sAppIdForce;
        if (forced >= 0) {
            appId = forced;
        }
        this.lastSource = appId;
        int channel = this.intParams.get(appId) & 15;
        if (channel < 0) {
            channel = CHANNEL.IN1.index;
        }
        if (channel == CHANNEL.IN1.index) {
        }
        CustomerBase mode = DataCustomer.sCustomer;
        if (mode != null && mode.isForceArmAnalog()) {
        }
        // While soundLowered is set, calls AudioManager methods found by reflection:
        // setVoiceSwitch2iis and setAudioSwitch2iis with false when the first one exists,
        // otherwise setWiredDeviceConnectionState with the arguments shown.
        if (this.soundLowered) {
            if (Reflection.getMethod(AudioManager.class.getName(), "setVoiceSwitch2iis", new Class[]{Boolean.TYPE}) != null) {
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setVoiceSwitch2iis", new Class[]{Boolean.TYPE}, false);
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setAudioSwitch2iis", new Class[]{Boolean.TYPE}, false);
            } else {
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setWiredDeviceConnectionState", new Class[]{Integer.TYPE, Integer.TYPE, String.class, String.class}, 8, 1, "", "");
            }
        }
        selectInputChannel(channel);
        // Applies the per-source gain for the source's slot when the slot is within 0..47; sb
        // itself returns unless the slot belongs to DataMain.sAppId.
        int slot = DataSound.APP_ID_MAP_SB[appId];
        if (slot >= 0 && slot < 48) {
            sb(slot, DataSound.SB_SRC[slot]);
        }
    }

    public boolean isCoefChanged(int[] coefs, int mode) {
        // Mode 0 always counts as changed; other modes compare against the preset loadCoefs
        // builds.
        if (mode == 0) {
            return true;
        }
        int[] modeCoefs = loadCoefs(mode);
        return modeCoefs == null || !Arrays.equals(coefs, modeCoefs);
    }

    @Override // module.sound.AudioDevice
    public void setDspParam(int target, int value) {
        // Inverts the value to 16 - value, and setSpeakerGainIndex inverts it again, so
        // speakerGains stores the original value: 12 becomes 4 here and 12 again there, giving -12
        // from speakerGainTable. Unknown targets give index -1 and nothing is stored.
        int adjusted = 16 - value;
        int index;
        switch (target) {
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
        // The superclass hears about it only when the stored index changed.
        if (setSpeakerGainIndex(index, adjusted)) {
            super.setDspParam(target, value);
        }
    }

    /**
     * Writes one band as two words. Each group of ten bands shares a register counted up from
     * DEMO_eq0_ADDR, and each band in a group uses five sub-addresses starting at 3. Band 12 goes
     * to register 138, sub-addresses 15 (frequency word), 16 (coefs[1] word) and 17 (gain word).
     * With 36 bands the highest sub-address is 32, below the 33 and 38 that setEq6Enable writes on
     * the same register 140.
     */
    public void setEqBandCoefs(final int band, int... coefs) {
        if (band < 0 || band >= eqBandCount) {
            return;
        }
        if (coefs.length != eqParamNum) {
            return;
        }
        // The gain index is capped at 20, the last bandGainTable entry.
        int gainIndex = Math.min(this.bandGainTable.length - 1, coefs[2]);
        synchronized (this) {
            int regAddr = dsp_reg.DEMO_eq0_ADDR.address + (band / 10);
            int subAddr = 3 + (band % 10) * 5;
            sendDspWrite(regAddr, 3, subAddr + 2, coefs[0] & 255, (coefs[0] >> 8) & 255);
            // q is scaled by 1024/10: the preset value 40 becomes 4096, sent as low 0, high 16.
            int qVal = (int) ((coefs[1] * 1024.0d) / 10.0d);
            sendDspWrite(regAddr, 3, subAddr + 3, qVal & 255, (qVal >> 8) & 255);
            // Gain goes out as the table value times 256 in 16-bit two's complement: index 13 (+3)
            // gives 768 (low 0, high 3), index 0 (-10) gives -2560 (low 0, high 246).
            int gainVal = (int) (this.bandGainTable[gainIndex] * 256.0d);
            sendDspWrite(regAddr, 3, subAddr + 4, gainVal & 255, (gainVal >> 8) & 255);
        }
    }

    public void applyAllEq(int[] coefs) {
        // Swaps eqTable's (frequency, gain, q) order into the (frequency, q, gain) order
        // setEqBandCoefs expects. Only whole bands are written; leftover ints past the last full
        // band are ignored.
        int bandCount = coefs.length / this.eqParamNum;
        for (int i = 0; i < bandCount; i++) {
            int[] params = new int[3];
            params[0] = coefs[this.eqParamNum * i];
            params[1] = coefs[(this.eqParamNum * i) + 2];
            params[2] = coefs[(this.eqParamNum * i) + 1];
            setEqBandCoefs(i, params);
        }
    }

    public boolean setSpeakerGainIndex(int outputIndex, int userValue) {
        boolean changed = false;
        // userValue is already 16 minus the caller's value, so storeValue returns to that original
        // value. The array is persisted and flushed only on change, but onSpeakerGainChanged runs
        // for every valid index, and storeValue must be 0..16 for the table lookup.
        int storeValue = 16 - userValue;
        if (outputIndex >= 0 && outputIndex < this.speakerGains.length) {
            if (this.speakerGains[outputIndex] != storeValue) {
                this.speakerGains[outputIndex] = storeValue;
                STORE storeKey = STORE.SPEAKER_GAINS;
                this.settingStore.putIntArray(storeKey.ordinal(), this.speakerGains);
                this.settingStore.flush(storeKey.ordinal());
                changed = true;
            }
            onSpeakerGainChanged(outputIndex, this.speakerGainTable[this.speakerGains[outputIndex]]);
        }
        return changed;
    }

    /**
     * Receives the speakerGainTable value for an output index; empty in this class.
     */
    public void onSpeakerGainChanged(int outputIndex, int gainDb) {
    }

    @Override // module.sound.AudioDevice
    public void setStereoEnable(boolean enable) {
        // An unchanged value returns early, so neither the chip nor the superclass is touched.
        if (this.stereoEnabled == enable) {
            return;
        }
        this.stereoEnabled = enable;
        setStereoWidener(enable ? 1 : 0);
        super.setStereoEnable(enable);
    }

    @Override // module.sound.AudioDevice
    public int[] buildSoundArray() {
        return null;
    }

    public int[] loadCoefs(int mode) {
        // Returns a fresh array of eqBandCount * eqParamNum ints. A missing preset yields all
        // zeros, a preset of exactly that size is copied, and a shorter one is copied and then its
        // start repeated to fill the rest: 54 ints into 108 fill both halves with the same 54. A
        // longer preset is ignored, leaving zeros.
        int[] coefs = new int[this.eqBandCount * this.eqParamNum];
        int[] custom = getCustomEq(mode);
        if (custom != null) {
            if (custom.length == this.eqBandCount * this.eqParamNum) {
                System.arraycopy(custom, 0, coefs, 0, custom.length);
            } else if (custom.length < this.eqBandCount * this.eqParamNum) {
                System.arraycopy(custom, 0, coefs, 0, custom.length);
                System.arraycopy(custom, 0, coefs, custom.length, (this.eqBandCount * this.eqParamNum) - custom.length);
            }
        }
        return coefs;
    }

    @Override // module.sound.AudioDevice
    public void setSubwooferFreq(int mode, int subfreq) {
        // Only mode 0 updates the cache and notifies the superclass, and only on a change; the
        // frequency is written in every case.
        boolean changed = mode == 0 && this.subwooferFreq != subfreq;
        if (changed) {
            this.subwooferFreq = subfreq;
        }
        setSubwooferFreqParam(subfreq);
        if (changed) {
            super.setSubwooferFreq(mode, subfreq);
        }
    }

    public void setFilterFreq(int filterCode, int freq) {
        // Low-pass codes multiply the value by 100 and high-pass codes pass it as is, so an LPF
        // value of 200 becomes 20000 and is sent as the off state (flag 0, 24000), while an HPF
        // value of 200 stays 200.
        int freq2 = freq * ((filterCode == FILTER.LPF1.code || filterCode == FILTER.LPF2.code) ? 100 : 1);
        if (filterCode == FILTER.HPF1.code || filterCode == FILTER.HPF2.code) {
            setHpfFreq2(filterCode, freq2);
        } else {
            setLpfFreq(filterCode, freq2);
        }
    }

    public void set3dLevel(int level) {
        // Clamps to 0..10 and does nothing when the result equals gain3d; otherwise it writes,
        // reports through HandlerSound and persists.
        int clamped = Math.max(0, Math.min(10, level));
        if (this.gain3d != clamped) {
            this.gain3d = clamped;
            setSurround3dLevel(clamped);
            HandlerSound.update(65, this.gain3d);
            STORE storeKey = STORE.SOUND_3D;
            this.settingStore.putInt(storeKey.ordinal(), clamped);
            this.settingStore.flush(storeKey.ordinal());
        }
    }

    @Override // module.sound.AudioDevice
    public void setHpfFreq(int which, int value) {
        int code = -1;
        boolean changed = true;
        // 65552 and 131088 are the high-pass slots (HPF1, HPF2), 65568 and 131104 the low-pass
        // slots (LPF1, LPF2). 65536 and 131072 set both slots of their pair by recursion and then
        // stop with code -1.
        switch (which) {
            case 65536:
                setHpfFreq(65552, value);
                setHpfFreq(65568, value);
                code = -1;
                changed = false;
                break;
            case 65552:
                changed = this.filterFreqs[0] != value;
                code = FILTER.HPF1.code;
                this.filterFreqs[0] = value;
                break;
            case 65568:
                changed = this.filterFreqs[1] != value;
                code = FILTER.LPF1.code;
                this.filterFreqs[1] = value;
                break;
            case 131072:
                setHpfFreq(131088, value);
                setHpfFreq(131104, value);
                code = -1;
                changed = false;
                break;
            case 131088:
                changed = this.filterFreqs[2] != value;
                code = FILTER.HPF2.code;
                this.filterFreqs[2] = value;
                break;
            case 131104:
                changed = this.filterFreqs[3] != value;
                code = FILTER.LPF2.code;
                this.filterFreqs[3] = value;
                break;
        }
        // Writing and notifying happen only when the stored value changed; an unknown code keeps
        // code -1 and does nothing.
        if (code > 0) {
            if (changed) {
                setFilterFreq(code, value);
            }
            if (changed) {
                super.setHpfFreq(which, value);
            }
        }
    }

    public void setSurroundChannel(int target, int percent) {
        // Maps a target code to the same index order as surroundLevels and passes it to
        // onSurroundChanged; unknown codes are dropped.
        int index = -1;
        switch (target) {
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
        }
        if (index >= 0) {
            onSurroundChanged(index, percent);
        }
    }

    /**
     * Receives a surround level 0..100 by index; empty in this class.
     */
    public void onSurroundChanged(int channelIndex, int percent) {
    }

    public void setBalanceFade(int balance, int fade) {
        // Values above 100 reset to the centre 50 rather than clamping; values below 0 are left as
        // given.
        if (balance > 100) {
            balance = 50;
        }
        if (fade > 100) {
            fade = 50;
        }
        this.balanceXY[0] = balance;
        this.balanceXY[1] = fade;
        // Distances from the point (balance, fade) to the four corners (0,0), (100,0), (0,100) and
        // (100,100), truncated to int.
        int distFL = (int) Math.sqrt(Math.pow(balance, 2.0d) + Math.pow(fade, 2.0d));
        int distFR = (int) Math.sqrt(Math.pow(100 - balance, 2.0d) + Math.pow(fade, 2.0d));
        int distRL = (int) Math.sqrt(Math.pow(balance, 2.0d) + Math.pow(100 - fade, 2.0d));
        int distRR = (int) Math.sqrt(Math.pow(100 - balance, 2.0d) + Math.pow(100 - fade, 2.0d));
        int min1 = distFL < distFR ? distFL : distFR;
        int min2 = distRL < distRR ? distRL : distRR;
        int minDist = min1 < min2 ? min1 : min2;
        int normFL = distFL - minDist;
        int normFR = distFR - minDist;
        int normRL = distRL - minDist;
        int normRR = distRR - minDist;
        int max1 = normFL > normFR ? normFL : normFR;
        int max2 = normRL > normRR ? normRL : normRR;
        int max = max1 > max2 ? max1 : max2;
        // Each level is how much closer that corner is than the farthest, scaled by 100/272. At
        // (25,25) the distances are 35, 79, 79, 106; minus 35 they are 0, 44, 44, 71, and (71 - n)
        // * 100 / 272 gives 26, 9, 9, 0. At the centre all four are 0.
        int levelFL = ((max - normFL) * 100) / 272;
        int levelFR = ((max - normFR) * 100) / 272;
        int levelRL = ((max - normRL) * 100) / 272;
        int levelRR = ((max - normRR) * 100) / 272;
        setTone(69632, levelFL);
        setTone(73728, levelFR);
        setTone(135168, levelRL);
        setTone(139264, levelRR);
        // Balance and fade are persisted once here, while setTone persists surroundLevels
        // separately when they change.
        persistArray(STORE.SURR_FIELD, this.balanceXY);
        HandlerSound.update(70, balance, fade);
    }

    @Override // module.sound.AudioDevice
    public void field2Ic(int[] values) {
        if (!this.loaded) {
            return;
        }
        // Balance and fade are clamped to 0..16. While DataBt.sPhoneWork is non-zero and
        // useModeSoundField is set, the customer's balfadeOfCalling values replace them unclamped.
        int left0 = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
        int right0 = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
        if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] soundField = DataCustomer.sCustomer.balfadeOfCalling();
            left0 = soundField[0];
            right0 = soundField[1];
        }
        // Each output takes the larger of its two distances from the balance and fade ends. With
        // balance 16 and fade 8, targets 69632 and 135168 get 16 (-90 in speakerGainTable) and the
        // other two get 8 (0).
        int maxLeft = Math.max(left0, right0);
        int maxRight = Math.max(16 - left0, right0);
        int maxRear = Math.max(left0, 16 - right0);
        int maxRearRight = Math.max(16 - left0, 16 - right0);
        setDspParam(69632, maxLeft);
        setDspParam(73728, maxRight);
        setDspParam(135168, maxRear);
        setDspParam(139264, maxRearRight);
        super.field2Ic(null);
    }

    public void setSurroundPreset(int preset) {
        // Presets 0 and 1 place the point at (25,25) or (75,25), swapped when
        // DataCanbus.sDriverOnRight is non-zero; preset 2 uses (50,75) and any other preset the
        // centre.
        boolean reverse = DataCanbus.sDriverOnRight != 0;
        switch (preset) {
            case 0:
                if (reverse) {
                    setBalanceFade(75, 25);
                    return;
                } else {
                    setBalanceFade(25, 25);
                    return;
                }
            case 1:
                if (reverse) {
                    setBalanceFade(25, 25);
                    return;
                } else {
                    setBalanceFade(75, 25);
                    return;
                }
            case 2:
                setBalanceFade(50, 75);
                return;
            case 3:
                setBalanceFade(50, 50);
                return;
            default:
                setBalanceFade(50, 50);
                return;
        }
    }

    @Override // module.sound.AudioDevice
    public int getSourceState(int appId) {
        // Returns 1 when the source's channel equals stored int 8 and 0 otherwise; a negative
        // channel counts as IN1.
        int channel = this.intParams.get(appId);
        if (channel < 0) {
            channel = CHANNEL.IN1.index;
        }
        return channel != getStoreInt(8) ? 0 : 1;
    }

    /**
     * A level outside 0..100 becomes 0, not the nearest limit. Code 1073741824 sets all six
     * levels by recursion. Each inner call persists on its own, and the outer call persists once
     * more if any level differed. setSurroundChannel has no case for that code.
     */
    @Override // module.sound.AudioDevice
    public void setTone(int speaker, int level) {
        boolean changed = false;
        int clamped = (level > 100 || level < 0) ? 0 : level;
        // Codes map to surroundLevels slots: 69632 to 0, 73728 to 1, 135168 to 2, 139264 to 3,
        // 65536 to 4, 131072 to 5.
        switch (speaker) {
            case 65536:
                changed = this.surroundLevels[4] != clamped;
                this.surroundLevels[4] = clamped;
                break;
            case 69632:
                changed = clamped != this.surroundLevels[0];
                this.surroundLevels[0] = clamped;
                break;
            case 73728:
                changed = this.surroundLevels[1] != clamped;
                this.surroundLevels[1] = clamped;
                break;
            case 131072:
                changed = this.surroundLevels[5] != clamped;
                this.surroundLevels[5] = clamped;
                break;
            case 135168:
                changed = this.surroundLevels[2] != clamped;
                this.surroundLevels[2] = clamped;
                break;
            case 139264:
                changed = this.surroundLevels[3] != clamped;
                this.surroundLevels[3] = clamped;
                break;
            case 1073741824:
                changed = (this.surroundLevels[0] == clamped && this.surroundLevels[1] == clamped && this.surroundLevels[2] == clamped && this.surroundLevels[3] == clamped && this.surroundLevels[4] == clamped && this.surroundLevels[5] == clamped) ? false : true;
                setTone(69632, clamped);
                setTone(73728, clamped);
                setTone(135168, clamped);
                setTone(139264, clamped);
                setTone(65536, clamped);
                setTone(131072, clamped);
                break;
        }
        // Runs whether or not the level changed, so the hook also hears unchanged levels.
        setSurroundChannel(speaker, clamped);
        if (changed) {
            persistArray(STORE.SURRLEVEL, this.surroundLevels);
            super.setTone(speaker, clamped);
        }
    }

    public void setVocalParam(int index, int value) {
        if (index < 0 && index >= this.vocalParams.length) {
            return;
        }
        // Index 3 (exciter frequency) is held in 300..10000, the others in 0..10.
        int val = Math.max(index == 3 ? 300 : 0, Math.min(value, index == 3 ? 10000 : 10));
        // Dry and wet as they were before this call, used below to detect leaving the neutral
        // pair.
        int cut = this.vocalParams[1];
        int exc = this.vocalParams[2];
        if (index == 0 || index == 1 || index == 2 || index == 3) {
            if (this.vocalParams[index] != val) {
                this.vocalParams[index] = val;
                persistArray(STORE.VOCALS, this.vocalParams);
            }
            HandlerSound.update(66, index, val);
            if (index != 0 && index != 3) {
                // After the update, dry 10 with wet 0 switches the exciter off. Otherwise it is
                // switched on, with a 10 ms pause, only when the old pair was neutral, so it is
                // not re-enabled on every change: dry 10, wet 0, then wet 3 enables it once.
                if (this.vocalParams[2] == 0 && this.vocalParams[1] == 10) {
                    setExciterEnable(false);
                } else if (exc == 0 && cut == 10) {
                    setExciterEnable(true);
                    ToolkitApp.threadSleep(10L);
                }
            }
            // Index 0 drives the vocal cut; 1 and 2 send ten times the value as dry and wet; 3
            // sends the frequency unscaled.
            if (index == 0) {
                setVocalCut(val);
            } else if (index == 1) {
                setExciterParam(1, val * 10);
            } else if (index == 2) {
                setExciterParam(2, val * 10);
            } else if (index == 3) {
                setExciterParam(0, val);
            }
        }
    }

    @Override // module.sound.AudioDevice
    public void loud(int loudnessOn) {
        // Only 1 counts as on; the EQ6 stage follows the flag after the superclass has been told.
        this.loudnessOn = loudnessOn == 1;
        super.loud(loudnessOn);
        setEq6Mode(this.loudnessOn ? 1 : 0);
    }

    @Override // module.sound.AudioDevice
    public void sb(int slot, int value) {
        // Acts only for the slot that DataMain.sAppId maps to, with sAppId in 0..19 and slot in
        // 0..47.
        if (slot < 0 || slot >= 48 || DataMain.sAppId < 0 || DataMain.sAppId >= 20 || DataSound.APP_ID_MAP_SB[DataMain.sAppId] != slot) {
            return;
        }
        int clamped = ToolkitMath.clamp(value, 0, 10);
        // The 0..10 setting becomes -7..+3, then each input adds its own offset.
        final double db = clamped - 7.0d;
        int channel = this.intParams.get(DataMain.sAppId);
        if (channel < 0) {
            channel = CHANNEL.IN1.index;
        }
        final int ch = channel;
        synchronized (this) {
            GainConverter conv = new GainConverter();
            conv.toFixedPoint(db);
            // IN1 writes db - 4 to both DEMO_gain_control0_ADDR and DEMO_gain_control3_ADDR; IN2
            // writes db + 6 and IN3 db - 5 to DEMO_gain_control2_ADDR. With value 7 (db 0), IN1
            // sends -400 (low 112, high 254) and IN2 sends 600 (low 88, high 2).
            if (ch == CHANNEL.IN1.index) {
                int fixed = conv.toFixedPoint(db - 4.0d);
                sendDspWrite(dsp_reg.DEMO_gain_control0_ADDR.address, 3, 2, fixed & 255, (fixed >> 8) & 255);
                int fixed2 = conv.toFixedPoint(db - 4.0d);
                sendDspWrite(dsp_reg.DEMO_gain_control3_ADDR.address, 3, 2, fixed2 & 255, (fixed2 >> 8) & 255);
            } else if (ch == CHANNEL.IN2.index) {
                int fixed3 = conv.toFixedPoint(6.0d + db);
                sendDspWrite(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 2, fixed3 & 255, (fixed3 >> 8) & 255);
            } else if (ch == CHANNEL.IN3.index) {
                int fixed4 = conv.toFixedPoint(db - 5.0d);
                sendDspWrite(dsp_reg.DEMO_gain_control2_ADDR.address, 3, 2, fixed4 & 255, (fixed4 >> 8) & 255);
            }
        }
    }

    @Override // module.sound.AudioDevice
    public void loadSettings() {
        // Reads the cached values with the constructor's defaults as fallbacks; nothing is written
        // to the chip here, scheduleDelayedPoll's replay does that.
        super.loadSettings();
        this.surroundLevels = getPersistArray(STORE.SURRLEVEL, this.surroundLevels);
        this.vocalParams = getPersistArray(STORE.VOCALS, this.vocalParams);
        this.gain3d = getPersistInt(STORE.SOUND_3D, 0);
        this.stereoEnabled = getPersistInt(STORE.STEREO_ENABLE, 0) == 1;
        super.available = getPersistInt(STORE.P2BASSON, 0) == 1;
        this.subwooferFreq = getPersistInt(STORE.SBWLFREQ, 200);
        this.subwooferQ = getPersistInt(STORE.SUBWOOF_QVAL, 40);
        this.speakerGains = getPersistArray(STORE.SPEAKER_GAINS, this.speakerGains);
        this.bassParams[0] = getPersistInt(STORE.P2BFFREQ, 30);
        this.bassParams[1] = getPersistInt(STORE.P2BFGAIN, 0);
        this.rearBassParams[0] = getPersistInt(STORE.P2BRFREQ, 30);
        this.rearBassParams[1] = getPersistInt(STORE.P2BRGAIN, 0);
        this.filterFreqs[0] = getPersistInt(STORE.HPFFA, 20);
        this.filterFreqs[1] = getPersistInt(STORE.HPFFB, 200);
        this.filterFreqs[2] = getPersistInt(STORE.HPFRA, 20);
        this.filterFreqs[3] = getPersistInt(STORE.HPFRB, 200);
        this.sourceMode = getPersistInt(STORE.LOW_PASS_FILTERING, 0);
        this.highPassMode = getPersistInt(STORE.HIGH_PASS_FILTERING, 0);
    }

    @Override // module.sound.AudioDevice
    public void subwoof(int level) {
        setSubwooferLevel(level);
        super.subwoof(level);
    }

    @Override // module.sound.AudioDevice
    public int getDeviceVolume() {
        return super.getDeviceVolume();
    }

    /**
     * Does nothing before loaded. A differing preset replaces eqTable at once, but the band writes
     * are posted to handler and happen later on its thread. The arrays for SoundManager are split
     * by slot: slot 0 to freqs, 1 to gains, 2 to qs.
     */
    @Override // module.sound.AudioDevice
    public void onModeChanged(int mode) {
        if (!this.loaded) {
            return;
        }
        final int[] coefs = loadCoefs(mode);
        // Mode 0 always reloads; other modes reload only when eqTable differs from the preset.
        if (isCoefChanged(this.eqTable, mode)) {
            System.arraycopy(coefs, 0, this.eqTable, 0, coefs.length);
            int[] qs = new int[this.eqBandCount];
            int[] freqs = new int[this.eqBandCount];
            int[] gains = new int[this.eqBandCount];
            for (int i = 0; i < this.eqBandCount; i++) {
                freqs[i] = coefs[this.eqParamNum * i];
                gains[i] = coefs[(this.eqParamNum * i) + 1];
                qs[i] = coefs[(this.eqParamNum * i) + 2];
            }
            // HandlerSound.eqSrc takes gains, freqs and qs in that argument order.
            HandlerSound.eqSrc(gains, freqs, qs, this.eqBandCount, this);
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        DU561NEW2.this.applyAllEq(coefs);
                    }
                });
            } else {
                applyAllEq(coefs);
            }
        }
    }

    @Override // module.sound.AudioDevice
    public int getLastTableValue() {
        return this.volumeTable[this.volumeTable.length - 1];
    }

    @Override // module.sound.AudioDevice
    public int getFirstTableValue() {
        return -900;
    }

    @Override // module.sound.AudioDevice
    public void setMixVolume(int volIndex) {
        // Clamps the index to levelTable's 0..36 and passes the looked-up value divided by 10 to
        // setGainControl4.
        this.mixVolume = Math.max(0, Math.min(volIndex, this.levelTable.length - 1));
        setGainControl4(1, getVolumeFromTable(this.mixVolume, this.levelTable) / 10, 0);
    }

    /**
     * Two encodings of a dB value: a linear factor scaled by 4096, and a count of hundredths.
     */
    public class GainConverter {
        public int toLinearGain(double dB) {
            // At or below -72.5 returns 0, and above 12 is capped. 0 dB gives 4096, -6 dB gives
            // 2052 and 12 dB gives 16306.
            if (dB <= -72.5d) {
                return 0;
            }
            if (dB > 12.0d) {
                dB = 12.0d;
            }
            return (int) (Math.pow(10.0d, dB / 20.0d) * 4096.0d);
        }

        /**
         * Clamps to -90..12 and returns hundredths, so results run from -9000 to 1200 and fit the
         * 16-bit byte pair sendDspWrite sends.
         */
        public int toFixedPoint(double dB) {
            if (dB <= -90.0d) {
                dB = -90.0d;
            }
            if (dB > 12.0d) {
                dB = 12.0d;
            }
            return (int) (100.0d * dB);
        }
    }

    /**
     * setHpfFreq acts only on codes above 0; setHpfFreq2 and setLpfFreq use the code only to
     * choose between eq2 (HPF1 or LPF1) and eq1.
     */
    public enum FILTER {
        LPF1(1),
        HPF1(2),
        LPF2(3),
        HPF2(4);
        
        public int code;

        FILTER(int codeValue) {
            this.code = codeValue;
        }

        public static FILTER[] allFilters() {
            return new FILTER[]{LPF1, HPF1, LPF2, HPF2};
        }
    }

    /**
     * index is compared with the channel values read from intParams and with stored int 8.
     */
    public enum CHANNEL {
        IN1(0),
        IN2(1),
        IN3(2),
        IN4(3);
        
        public int index;

        CHANNEL(int index) {
            this.index = index;
        }

        public static CHANNEL[] allChannels() {
            return new CHANNEL[]{IN1, IN2, IN3, IN4};
        }
    }

    /**
     * Register addresses 129..173 in declaration order; setEqBandCoefs counts up from
     * DEMO_eq0_ADDR (137) into the next three entries.
     */
    public enum dsp_reg {
        DEMO_gain_control0_ADDR(129),
        DEMO_gain_control5_ADDR(130),
        DEMO_noise_suppressor_expander0_ADDR(131),
        DEMO_gain_control1_ADDR(132),
        DEMO_vocal_cut0_ADDR(133),
        DEMO_harmonic_exciter0_ADDR(134),
        DEMO_three_d0_ADDR(135),
        DEMO_stereo_widener0_ADDR(136),
        DEMO_eq0_ADDR(137),
        DEMO_eq4_ADDR(138),
        DEMO_eq5_ADDR(139),
        DEMO_eq6_ADDR(140),
        DEMO_route_selector0_ADDR(141),
        DEMO_gain_control4_ADDR(142),
        DEMO_channel_selector0_ADDR(143),
        DEMO_channel_selector1_ADDR(144),
        DEMO_eq1_ADDR(145),
        DEMO_channel_selector2_ADDR(146),
        DEMO_gain_control6_ADDR(147),
        DEMO_pcm_delay0_ADDR(148),
        DEMO_phase_inverter0_ADDR(149),
        DEMO_channel_combiner1_ADDR(150),
        DEMO_eq2_ADDR(151),
        DEMO_channel_selector4_ADDR(152),
        DEMO_gain_control8_ADDR(153),
        DEMO_pcm_delay2_ADDR(154),
        DEMO_phase_inverter2_ADDR(155),
        DEMO_channel_combiner2_ADDR(156),
        DEMO_downmix_2to1_0_ADDR(157),
        DEMO_eq3_ADDR(158),
        DEMO_gain_control10_ADDR(159),
        DEMO_pcm_delay4_ADDR(160),
        DEMO_phase_inverter4_ADDR(161),
        DEMO_channel_selector5_ADDR(162),
        DEMO_gain_control9_ADDR(163),
        DEMO_pcm_delay3_ADDR(164),
        DEMO_phase_inverter3_ADDR(165),
        DEMO_channel_selector3_ADDR(166),
        DEMO_gain_control7_ADDR(167),
        DEMO_pcm_delay1_ADDR(168),
        DEMO_phase_inverter1_ADDR(169),
        DEMO_gain_control2_ADDR(170),
        DEMO_gain_control3_ADDR(171),
        DEMO_gain_control11_ADDR(172),
        DEMO_COUNT_ADDR(173);
        
        public int address;

        dsp_reg(int addr) {
            this.address = addr;
        }

        /**
         * Returns a new array on each call, in the same order as the declarations.
         */
        public static dsp_reg[] allRegs() {
            return new dsp_reg[]{DEMO_gain_control0_ADDR, DEMO_gain_control5_ADDR, DEMO_noise_suppressor_expander0_ADDR, DEMO_gain_control1_ADDR, DEMO_vocal_cut0_ADDR, DEMO_harmonic_exciter0_ADDR, DEMO_three_d0_ADDR, DEMO_stereo_widener0_ADDR, DEMO_eq0_ADDR, DEMO_eq4_ADDR, DEMO_eq5_ADDR, DEMO_eq6_ADDR, DEMO_route_selector0_ADDR, DEMO_gain_control4_ADDR, DEMO_channel_selector0_ADDR, DEMO_channel_selector1_ADDR, DEMO_eq1_ADDR, DEMO_channel_selector2_ADDR, DEMO_gain_control6_ADDR, DEMO_pcm_delay0_ADDR, DEMO_phase_inverter0_ADDR, DEMO_channel_combiner1_ADDR, DEMO_eq2_ADDR, DEMO_channel_selector4_ADDR, DEMO_gain_control8_ADDR, DEMO_pcm_delay2_ADDR, DEMO_phase_inverter2_ADDR, DEMO_channel_combiner2_ADDR, DEMO_downmix_2to1_0_ADDR, DEMO_eq3_ADDR, DEMO_gain_control10_ADDR, DEMO_pcm_delay4_ADDR, DEMO_phase_inverter4_ADDR, DEMO_channel_selector5_ADDR, DEMO_gain_control9_ADDR, DEMO_pcm_delay3_ADDR, DEMO_phase_inverter3_ADDR, DEMO_channel_selector3_ADDR, DEMO_gain_control7_ADDR, DEMO_pcm_delay1_ADDR, DEMO_phase_inverter1_ADDR, DEMO_gain_control2_ADDR, DEMO_gain_control3_ADDR, DEMO_gain_control11_ADDR, DEMO_COUNT_ADDR};
        }
    }
}
