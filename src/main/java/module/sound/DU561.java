/*
 * Drives an external audio DSP over I2C for the AudioDevice base class: requests for volume, EQ
 * bands, balance and fade, subwoofer, filters, 3D, stereo widening and vocal effects are kept in
 * fields and turned into register writes, most after clamping to a range. Nearly every write goes
 * through sendCommand, which packs a sub-register and a value split into low and high bytes and
 * hands it to sendAndVerify for the bus write. scheduleDelayedPoll brings the chip up: it polls
 * until the DSP identifies itself, streams framed init data from a raw resource, then replays the
 * stored settings. Multi-step register sequences run inside synchronized(this) so writes from
 * different threads do not interleave.
 */
package module.sound;

import android.media.AudioManager;
import android.os.Handler;

import app.App;

import module.bt.DataBt;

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

public class DU561 extends AudioDevice {
    /**
     * Bus address of the DSP; every write in sendAndVerify and every read in readResponse uses it.
     * It is static, so all instances share it.
     */
    public static int dspAddress = 90;

    /**
     * Input ids 0 to 3. initDevice assigns them to source slots, and getSourceState, appId,
     * setInputRouting and sb compare a slot's stored value with channelId to choose register
     * sequences. IN4 takes the fallback branch in setInputRouting and sends nothing in sb.
     */
    public enum CHANNEL {
        IN1(0),
        IN2(1),
        IN3(2),
        IN4(3);

        public int channelId;

        CHANNEL(int i) {
            this.channelId = i;
        }
    }

    /**
     * Maps a level in dB to the DSP's linear gain word, with 4096 as unity: input above 12 dB is
     * capped at 12 and anything at or below -72.5 dB becomes 0. Worked: -6 dB gives 10^(-0.3) =
     * 0.501 times 4096, truncated to 2052; 12 dB gives 16306, which still fits the two bytes
     * callers send.
     */
    public class GainConverter {
        public int toGain(double db) {
            return (int) ((db <= -72.5 ? 0.0 : Math.pow(10.0, (db > 12.0 ? 12.0 : db) / 20.0)) * 4096.0);
        }
    }

    public final boolean enabled = false;
    public final String TAG = "DU561";
    public final int CODE_HPF_FRONT_A = 357;
    public final int CODE_HPF_FRONT_B = 368;
    public final int CODE_HPF_REAR_B = 404;
    public final int CODE_HPF_REAR_A = 415;
    public final int MODE_0 = 0;
    public final int MODE_1 = 1;
    public final int MODE_2 = 2;
    public final int MODE_3 = 3;
    public final int MODE_4 = 4;
    public final double MIN_DB = -71.5d;
    public final double MAX_DB = 12.0d;
    public final double SILENCE_DB = -72.5d;
    public final int[] EMPTY_INTS = new int[0];
    /**
     * Parsed from the du561_init_data raw resource on the first scheduleDelayedPoll and reused by
     * every later one.
     */
    public int[] initData = null;
    public final int[] emptyBandsA = new int[0];
    public final int[] emptyBandsB = new int[0];
    public int[] freqTable = {20, 24, 29, 36, 45, 53, 65, 80, 100, 120, 140, 170, 210, 260, 320, 390, 470, 570, 700, 850, 1000,
            1300, 1600, 1900, 2300, 2800, 3400, 4100, 5000, 6100, 7500, 9000, 11000, 14000, 17000, 20000};
    public final int DEFAULT_LOW_CUT = 110;
    public final int DEFAULT_HIGH_CUT = 110;
    public final int DEFAULT_LEVEL = 120;
    /**
     * Handed to applyVolumeTable by the constructor.
     */
    public int[] curvePresetA = {-720, -590, -510, -450, -400, -360, -320, -290, -270, -260, -250, -240, -230, -220, -210, -200,
            -190, -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -20, -10,
            0, 10};
    /**
     * Mix volume table: setMixVolume clamps its index to 0..36 by this table's length, reads an
     * entry through getVolumeFromTable and passes it divided by 10 as dB to setMainVolume.
     */
    public int[] curvePresetB = {-720, -520, -460, -410, -370, -340, -310, -290, -270, -260, -250, -240, -230, -220, -210, -200,
            -190, -180, -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -20, -10,
            0, 10};
    /**
     * Entries are tenths of dB, since setVolumeCurve divides by 10: 37 of them from -72.0 dB to 0
     * dB. setVolumeCurve picks index (int)(36 * ratio), so ratio 0.5 selects -140, that is -14.0
     * dB, sent as gain 817.
     */
    public int[] gainCurveTable = {-720, -600, -520, -450, -400, -360, -320, -290, -270, -250, -230, -220, -210, -200, -190, -180,
            -170, -160, -150, -140, -130, -120, -110, -100, -90, -80, -70, -60, -50, -40, -30, -25, -20, -15, -10,
            -5, 0};
    public int[] dbStepTable = {24, 24, 24, 24, 24, 24, 24, 24, 24, 30, 36, 42, 48, 54, 60, 66, 255};
    /**
     * Subwoofer levels in tenths of dB for levels 0 to 10. The first entry, -72.5 dB, is exactly
     * GainConverter's silence threshold, so level 0 sends gain 0.
     */
    public int[] subwooferLevelTable = {-725, -210, -180, -150, -120, -100, -80, -60, -40, -20, 0};
    /**
     * EQ gain in whole dB indexed 0..20, with index 10 meaning flat. setBandParams looks it up by
     * each band's gain index, switches the band off when the entry is 0, and sends the entry times
     * 256, so index 13 (+3 dB) becomes 768.
     */
    public int[] bandGainTable = {-10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public int[] bandFreqTable = {100, 150, 200, 250, 300, 360, 420, 500, 600, 720, 850, 1000, 1200, 1400, 1600, 1800, 2100, 2500,
            3000, 3500, 4000};
    public int[] dbTable = {-145, -80, -48, -32, -25, -21, -18, -16, -14, -12, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0};
    /**
     * Each preset holds 36 triples: frequency in Hz, gain index into bandGainTable, and a value of
     * 40 that setBandParams turns into 4096. In this one every gain index is 10, 0 dB, so every
     * band is written with its switch off.
     */
    public int[] bandPresetSoft = {20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 10, 40, 80, 10, 40,
            100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40,
            470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10,
            40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
    public final int[] bandPresetMid = {20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 10, 40, 80, 10, 40,
            100, 10, 40, 120, 10, 40, 140, 10, 40, 170, 10, 40, 210, 10, 40, 260, 10, 40, 320, 10, 40, 390, 10, 40,
            470, 10, 40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10,
            40, 2300, 10, 40, 2800, 10, 40, 3400, 10, 40, 4100, 10, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 10, 40, 11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
    /**
     * The triple order (frequency, gain index, 40) is what onModeChanged splits into freqs, gains
     * and qs; applyAllBands swaps the last two when calling setBandParams. Band 0 here, (20, 17,
     * 40), writes 20 Hz with gain index 17, +7 dB, sent as 1792.
     */
    public final int[] bandPresetWide = {20, 17, 40, 24, 17, 40, 29, 17, 40, 36, 17, 40, 45, 17, 40, 53, 17, 40, 65, 16, 40, 80, 15, 40,
            100, 14, 40, 120, 13, 40, 140, 12, 40, 170, 12, 40, 210, 11, 40, 260, 9, 40, 320, 8, 40, 390, 7, 40,
            470, 6, 40, 570, 6, 40, 700, 6, 40, 850, 6, 40, 1000, 6, 40, 1300, 7, 40, 1600, 7, 40, 1900, 8, 40,
            2300, 9, 40, 2800, 11, 40, 3400, 12, 40, 4100, 13, 40, 5000, 14, 40, 6100, 15, 40, 7500, 16, 40, 9000,
            17, 40, 11000, 17, 40, 14000, 17, 40, 17000, 17, 40, 20000, 17, 40};
    public final int[] bandPresetBass = {20, 4, 40, 24, 4, 40, 29, 4, 40, 36, 4, 40, 45, 4, 40, 53, 4, 40, 65, 4, 40, 80, 4, 40, 100, 5,
            40, 120, 7, 40, 140, 8, 40, 170, 9, 40, 210, 10, 40, 260, 11, 40, 320, 12, 40, 390, 13, 40, 470, 14, 40,
            570, 13, 40, 700, 13, 40, 850, 12, 40, 1000, 12, 40, 1300, 12, 40, 1600, 12, 40, 1900, 12, 40, 2300, 13,
            40, 2800, 13, 40, 3400, 14, 40, 4100, 12, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40, 9000, 10, 40,
            11000, 10, 40, 14000, 10, 40, 17000, 10, 40, 20000, 10, 40};
    public final int[] bandPresetVocal = {20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 16, 40, 53, 16, 40, 65, 17, 40, 80, 17, 40,
            100, 16, 40, 120, 15, 40, 140, 14, 40, 170, 13, 40, 210, 12, 40, 260, 11, 40, 320, 10, 40, 390, 9, 40,
            470, 8, 40, 570, 9, 40, 700, 11, 40, 850, 12, 40, 1000, 11, 40, 1300, 10, 40, 1600, 10, 40, 1900, 9, 40,
            2300, 8, 40, 2800, 7, 40, 3400, 6, 40, 4100, 6, 40, 5000, 6, 40, 6100, 5, 40, 7500, 5, 40, 9000, 4, 40,
            11000, 3, 40, 14000, 3, 40, 17000, 3, 40, 20000, 3, 40};
    public final int[] bandPresetTreble = {20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 15, 40, 53, 15, 40, 65, 14, 40, 80, 14, 40,
            100, 10, 40, 120, 9, 40, 140, 8, 40, 170, 7, 40, 210, 6, 40, 260, 9, 40, 320, 11, 40, 390, 12, 40, 470,
            13, 40, 570, 14, 40, 700, 14, 40, 850, 14, 40, 1000, 14, 40, 1300, 13, 40, 1600, 12, 40, 1900, 10, 40,
            2300, 8, 40, 2800, 6, 40, 3400, 7, 40, 4100, 9, 40, 5000, 11, 40, 6100, 13, 40, 7500, 16, 40, 9000, 15,
            40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
    public final int[] bandPresetPop = {20, 16, 40, 24, 16, 40, 29, 16, 40, 36, 16, 40, 45, 16, 40, 53, 16, 40, 65, 16, 40, 80, 16, 40,
            100, 16, 40, 120, 16, 40, 140, 15, 40, 170, 15, 40, 210, 14, 40, 260, 14, 40, 320, 14, 40, 390, 14, 40,
            470, 15, 40, 570, 16, 40, 700, 16, 40, 850, 15, 40, 1000, 14, 40, 1300, 13, 40, 1600, 13, 40, 1900, 12,
            40, 2300, 12, 40, 2800, 12, 40, 3400, 11, 40, 4100, 11, 40, 5000, 10, 40, 6100, 10, 40, 7500, 10, 40,
            9000, 9, 40, 11000, 8, 40, 14000, 8, 40, 17000, 8, 40, 20000, 8, 40};
    public final int[] bandPresetRock = {20, 14, 40, 24, 14, 40, 29, 14, 40, 36, 14, 40, 45, 13, 40, 53, 12, 40, 65, 12, 40, 80, 12, 40,
            100, 10, 40, 120, 8, 40, 140, 6, 40, 170, 5, 40, 210, 4, 40, 260, 6, 40, 320, 7, 40, 390, 8, 40, 470, 9,
            40, 570, 10, 40, 700, 10, 40, 850, 10, 40, 1000, 10, 40, 1300, 10, 40, 1600, 10, 40, 1900, 10, 40, 2300,
            11, 40, 2800, 12, 40, 3400, 12, 40, 4100, 12, 40, 5000, 12, 40, 6100, 13, 40, 7500, 14, 40, 9000, 15,
            40, 11000, 16, 40, 14000, 16, 40, 17000, 16, 40, 20000, 16, 40};
    public final int[] bandPresetJazz = {20, 10, 40, 24, 10, 40, 29, 10, 40, 36, 10, 40, 45, 10, 40, 53, 10, 40, 65, 11, 40, 80, 12, 40,
            100, 13, 40, 120, 14, 40, 140, 14, 40, 170, 14, 40, 210, 15, 40, 260, 15, 40, 320, 16, 40, 390, 16, 40,
            470, 16, 40, 570, 16, 40, 700, 17, 40, 850, 17, 40, 1000, 17, 40, 1300, 17, 40, 1600, 16, 40, 1900, 16,
            40, 2300, 16, 40, 2800, 16, 40, 3400, 16, 40, 4100, 16, 40, 5000, 16, 40, 6100, 16, 40, 7500, 15, 40,
            9000, 15, 40, 11000, 14, 40, 14000, 14, 40, 17000, 14, 40, 20000, 14, 40};
    /**
     * I2C device given to the constructor; sendAndVerify writes and readResponse reads through it,
     * always at dspAddress.
     */
    public I2c mDspCmd = null;
    /**
     * Loaded from STORE.SUBWOOF_QVAL and reported for command 61.
     */
    public int subwooferQ = 40;
    /**
     * Subwoofer frequency as last requested with selector 0. It is stored unclamped, while
     * setSubwooferFreq(int) caps what it sends at 250.
     */
    public int subwooferFreq = 200;
    public int volumeStep = 5;
    public AudioManager audioManager = null;
    /**
     * Filter frequencies by slot: 0 front A (selector 65552), 1 front B (65568), 2 rear A
     * (131088), 3 rear B (131104). Slot 1 is in hundreds of Hz, because dispatchHpfCommand
     * multiplies it by 100, so its default 200 means 20000 Hz and leaves that filter switched off.
     */
    public int[] hpfValues = new int[4];
    /**
     * Loaded from STORE.SURRLEVEL; only entry 0 is reported, for command 34.
     */
    public int[] surroundLevels = {25, 12, 12, 0};
    /**
     * Front values {frequency, gain} for the register-132 block written by applyDynamicParam and
     * setP2bParams. The rear pair below is loaded and reported, and setSpeakerParams ignores its
     * selector.
     */
    public int[] p2bFrontValues = {30, 0};
    public int[] p2bRearValues = {0, 0};
    public boolean stereoEnabled = true;
    /**
     * True while the mix volume is non-zero, see setMixVolume; refreshOutputMute then writes 0 to
     * register 7 sub-register 1 instead of 3.
     */
    public boolean muted = false;
    /**
     * Mirrors the last value refreshOutputMute wrote, so setMixVolume can skip the register-7
     * write when the state already matches.
     */
    public boolean outputMuted = false;
    /**
     * Filter modes, 0, 2 or 3 after onEvent normalizes them. lowPassMode picks the word
     * setMaxFreqParam writes and highPassMode the word setBassEnhance writes: 2 gives 593, 3 gives
     * 512, anything else 724.
     */
    public int lowPassMode = 0;
    public int highPassMode = 0;
    /**
     * Vocal settings: [0] cut level 0..10, [1] dry 0..10, [2] wet 0..10, [3] exciter frequency
     * 300..10000 Hz. The exciter switch is off only in the default state of dry 10 and wet 0.
     */
    public int[] vocalValues = {0, 10, 0, 1000};
    /**
     * 3D level 0..10; setMv3dIntensity sends ten times this.
     */
    public int soundField3dLevel = 0;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * this object; onModeChanged posts band writes to it.
     */
    public Handler bandHandler = new Handler();
    /**
     * Once posted, it re-posts itself on bandHandler every 5000 ms and does no other work.
     */
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            DU561.this.bandHandler.postDelayed(this, 5000L);
        }
    };

    @Override
    public int getFirstTableValue() {
        return -700;
    }

    @Override
    public int getLastTableValue() {
        return 20;
    }

    @Override
    public int[] buildSoundArray() {
        return null;
    }

    /**
     * Registers the nine preset tables as custom EQ ids 0..8, which buildBandArray later asks
     * getCustomEq for by mode. EQ_GAIN_SRC_MAX is set to 20, the last index of bandGainTable.
     */
    public DU561(I2c dspDevice) {
        super(36, 3);
        putCustomEq(0, this.bandPresetSoft);
        putCustomEq(1, this.bandPresetMid);
        putCustomEq(2, this.bandPresetWide);
        putCustomEq(3, this.bandPresetBass);
        putCustomEq(4, this.bandPresetVocal);
        putCustomEq(5, this.bandPresetTreble);
        putCustomEq(6, this.bandPresetPop);
        putCustomEq(7, this.bandPresetRock);
        putCustomEq(8, this.bandPresetJazz);
        DataMain.dspActive = true;
        applyVolumeTable(this.curvePresetA);
        DataSound.EQ_GAIN_SRC_MAX = 20;
        this.audioManager = (AudioManager) App.getInstance().getSystemService("audio");
        this.mDspCmd = dspDevice;
    }

    /**
     * After the base class handles the new index, the same ratio picks a step of gainCurveTable
     * for register 4.
     */
    @Override
    public void setVolume(int newVolume, float ratio) {
        super.setVolume(newVolume, ratio);
        setVolumeCurve(ratio);
    }

    /**
     * volume is an index into mainVolTable, and values outside it are ignored. An unchanged index
     * is skipped unless force is set, which scheduleDelayedPoll uses to resend after init. The
     * table value is divided by 10 to give the dB value setMainVolume expects.
     */
    @Override
    public void applyVolume(int volume, boolean force) {
        if (volume >= 0 && volume < AudioDevice.mainVolTable.length) {
            if (!force && volume == this.mainVolume) {
                return;
            }
            if (volume != this.mainVolume) {
                this.mainVolume = volume;
            }
            setMainVolume(getVolumeForIndex(volume) / 10.0F);
        }
    }

    /**
     * Only selector 65536 leads to a write; any other selector does nothing.
     */
    @Override
    public void setSpeakerParams(int selector, int freq, int gain) {
        if (selector == 65536) {
            setP2bParams(freq, gain);
        }
    }

    /**
     * Writes the register-132 group in order: switch, frequency, gain. A frequency at or below 30
     * switches it off and sends 30; otherwise the switch goes on and a 10 ms pause precedes the
     * frequency, which is not capped here. Gain is scaled by 30/12 and falls back to 30 above 30:
     * gain 4 sends 10, 12 sends 30, 20 also sends 30.
     */
    public void setP2bParams(int freq, double gain) {
        synchronized (this) {
            int gainValue = 30;
            if (freq <= 30) {
                sendCommand(132, 3, 0, 0, 0);
                freq = 30;
            } else {
                sendCommand(132, 3, 0, 1, 0);
                ToolkitApp.threadSleep(10L);
            }
            sendCommand(132, 3, 1, freq & 255, (freq >> 8) & 255);
            int scaledGain = (int) (gain * 30.0 / 12.0);
            if (scaledGain <= 30) {
                gainValue = scaledGain;
            }
            sendCommand(132, 3, 2, gainValue & 255, (gainValue >> 8) & 255);
        }
    }

    /**
     * Each value falls back to the given default when nothing is stored; stereoEnabled and
     * available become true only for a stored 1.
     */
    @Override
    public void loadSettings() {
        super.loadSettings();
        this.surroundLevels = getPersistArray(STORE.SURRLEVEL, this.surroundLevels);
        this.vocalValues = getPersistArray(STORE.VOCALS, this.vocalValues);
        this.soundField3dLevel = getPersistInt(STORE.SOUND_3D, 0);
        this.stereoEnabled = getPersistInt(STORE.STEREO_ENABLE, 0) == 1;
        this.available = getPersistInt(STORE.P2BASSON, 0) == 1;
        this.subwooferFreq = getPersistInt(STORE.SBWLFREQ, 200);
        this.subwooferQ = getPersistInt(STORE.SUBWOOF_QVAL, 40);
        this.p2bFrontValues[0] = getPersistInt(STORE.P2BFFREQ, 30);
        this.p2bFrontValues[1] = getPersistInt(STORE.P2BFGAIN, 0);
        this.p2bRearValues[0] = getPersistInt(STORE.P2BRFREQ, 0);
        this.p2bRearValues[1] = getPersistInt(STORE.P2BRGAIN, 0);
        this.hpfValues[0] = getPersistInt(STORE.HPFFA, 20);
        this.hpfValues[1] = getPersistInt(STORE.HPFFB, 200);
        this.hpfValues[2] = getPersistInt(STORE.HPFRA, 20);
        this.hpfValues[3] = getPersistInt(STORE.HPFRB, 200);
        this.lowPassMode = getPersistInt(STORE.LOW_PASS_FILTERING, 0);
        this.highPassMode = getPersistInt(STORE.HIGH_PASS_FILTERING, 0);
    }

    /**
     * The enable write on register 132 sub-register 3 goes out even when the state is unchanged,
     * so this also resends the switch.
     */
    @Override
    public void setP2bAssOn(boolean on) {
        if (this.available != on) {
            this.available = on;
        }
        applyDynamicParam(2, this.available ? 1 : 0);
        super.setP2bAssOn(on);
    }

    @Override
    public void setP2bFreq(int selector, int freq) {
        // Clamped to 30..300, so 10 becomes 30 and 500 becomes 300. Only the front selector stores
        // and writes; super is told only when the stored value changed, while the DSP write
        // happens either way.
        int max = Math.max(30, Math.min(freq, 300));
        int reported = -1;
        boolean changed = false;
        if (selector == 65536) {
            if (this.p2bFrontValues[0] != max) {
                changed = true;
            }
            this.p2bFrontValues[0] = max;
            applyDynamicParam(0, max);
            reported = max;
        }
        if (changed) {
            super.setP2bFreq(selector, reported);
        }
    }

    @Override
    public void setP2bGain(int selector, int gain) {
        // Clamped to 0..12. applyDynamicParam triples it and falls back to 30 above 30, so 4 sends
        // 12, 10 sends 30, and 11 or 12 also send 30.
        int max = Math.max(0, Math.min(gain, 12));
        int reported = -1;
        boolean changed = false;
        if (selector == 65536) {
            if (this.p2bFrontValues[1] != max) {
                changed = true;
            }
            this.p2bFrontValues[1] = max;
            applyDynamicParam(1, max);
            reported = max;
        }
        if (changed) {
            super.setP2bGain(selector, reported);
        }
    }

    /**
     * One register-132 field per call: selector 0 frequency (sub-register 1), 1 gain (sub-register
     * 2), 2 on/off (sub-register 3). sendValue starts at 30, the value sent when the frequency is
     * at or below 30 or the tripled gain exceeds 30.
     */
    public void applyDynamicParam(int selector, int value) {
        int sendValue = 30;
        if (selector == 0) {
            int min = Math.min(value, 300);
            // A frequency at or below 30 turns sub-register 0 off and still writes 30; above it,
            // sub-register 0 is switched on and a 10 ms pause comes before the frequency write.
            if (min <= 30) {
                setAgcEnabled(false);
            } else {
                setAgcEnabled(true);
                sendValue = min;
                ToolkitApp.threadSleep(10L);
            }
            synchronized (this) {
                sendCommand(132, 3, 1, sendValue & 255, (sendValue >> 8) & 255);
            }
            return;
        }
        if (selector == 1) {
            int scaledGain = value * 3;
            if (scaledGain <= 30) {
                sendValue = scaledGain;
            }
            synchronized (this) {
                sendCommand(132, 3, 2, sendValue & 255, (sendValue >> 8) & 255);
            }
            return;
        }
        if (selector == 2) {
            synchronized (this) {
                if (value == 0) {
                    sendCommand(132, 3, 3, 0, 0);
                } else {
                    sendCommand(132, 3, 3, 1, 0);
                }
            }
        }
    }

    /**
     * Drives sub-register 0 of register 132, the same switch setP2bParams and applyDynamicParam
     * use.
     */
    public void setAgcEnabled(boolean on) {
        synchronized (this) {
            if (on) {
                sendCommand(132, 3, 0, 1, 0);
            } else {
                sendCommand(132, 3, 0, 0, 0);
            }
        }
    }

    /**
     * Assigns an input to each source slot 0..16: slot 1 gets IN2, slots 4, 5, 6, 11, 12 and 13
     * get IN3, and every other slot gets IN1.
     */
    @Override
    public void initDevice() {
        CHANNEL channel = CHANNEL.IN1;
        setAudioChannel(0, channel.channelId);
        setAudioChannel(1, CHANNEL.IN2.channelId);
        setAudioChannel(2, channel.channelId);
        setAudioChannel(3, channel.channelId);
        CHANNEL channel1 = CHANNEL.IN3;
        setAudioChannel(4, channel1.channelId);
        setAudioChannel(5, channel1.channelId);
        setAudioChannel(6, channel1.channelId);
        setAudioChannel(7, channel.channelId);
        setAudioChannel(8, channel.channelId);
        setAudioChannel(9, channel.channelId);
        setAudioChannel(10, channel.channelId);
        setAudioChannel(11, channel1.channelId);
        setAudioChannel(12, channel1.channelId);
        setAudioChannel(13, channel1.channelId);
        setAudioChannel(14, channel.channelId);
        setAudioChannel(15, channel.channelId);
        setAudioChannel(16, channel.channelId);
    }

    /**
     * Resets one settings group by id: 1 EQ modes, 7 vocal values, 4 the register-132 block with
     * 3D, stereo and subwoofer, 5 the filters. Stored keys are removed first and the setters then
     * rewrite the chip.
     */
    @Override
    public void cancelTask(int i) {
        super.cancelTask(i);
        if (i == 1) {
            this.settingStore.remove(STORE.CUSTOMS_EQ_MODE1.ordinal());
            this.settingStore.remove(STORE.CUSTOMS_EQ_MODE2.ordinal());
            this.settingStore.remove(STORE.MODE.ordinal());
            this.settingStore.remove(STORE.TYPE.ordinal());
            this.eqMode = -1;
            clearCustomEqs();
            applyCustomModes();
            eqMode(1);
            return;
        }
        if (i == 7) {
            this.settingStore.remove(STORE.VOCALS.ordinal());
            // setVocalParam persists through persistArray only when a value changes, so the VOCALS
            // key is written again with 0, 10, 0, 1000 unless those were already the values.
            setVocalParam(0, 0);
            setVocalParam(1, 10);
            setVocalParam(2, 0);
            setVocalParam(3, 1000);
            return;
        }
        if (i == 4) {
            this.settingStore.remove(STORE.P2BASSON.ordinal());
            this.settingStore.remove(STORE.P2BFFREQ.ordinal());
            this.settingStore.remove(STORE.P2BRFREQ.ordinal());
            this.settingStore.remove(STORE.P2BFGAIN.ordinal());
            this.settingStore.remove(STORE.P2BRGAIN.ordinal());
            this.settingStore.remove(STORE.SOUND_3D.ordinal());
            this.settingStore.remove(STORE.STEREO_ENABLE.ordinal());
            // setStereoEnable and setSoundField3d return early when the value already matches, so
            // they write only if the setting was on. subwooferGain is zeroed directly before
            // HandlerSound.subwoof gets the system property value.
            setP2bAssOn(false);
            setStereoEnable(false);
            setSoundField3d(0);
            setP2bFreq(65536, 30);
            setP2bGain(65536, 0);
            this.subwooferGain = 0;
            HandlerSound.subwoof(ToolkitApp.getSystemProperty("ro.fyt.subwoof", DataSound.sSubWoofDef));
            setSubwooferFreq(0, 200);
            return;
        }
        if (i == 5) {
            this.settingStore.remove(STORE.HPFFA.ordinal());
            this.settingStore.remove(STORE.HPFFB.ordinal());
            this.settingStore.remove(STORE.HPFRA.ordinal());
            this.settingStore.remove(STORE.HPFRB.ordinal());
            this.settingStore.remove(STORE.LOW_PASS_FILTERING.ordinal());
            this.settingStore.remove(STORE.HIGH_PASS_FILTERING.ordinal());
            // Modes are reset before the frequencies, so both filters use the default mode word
            // 724. Frequency 20 makes setBassEnhance switch off and send 0, and 200 becomes 20000
            // Hz, which setMaxFreqParam replaces with 24000 with its filter off.
            this.lowPassMode = 0;
            this.highPassMode = 0;
            setHpfFreq(65552, 20);
            setHpfFreq(65568, 200);
            HandlerSound.update(56, 0, this.lowPassMode);
            HandlerSound.update(56, 16, this.highPassMode);
        }
    }

    /**
     * Sends [count, subRegister, values...] to register. Every call here passes count = 3, which is
     * the count of the sub-register and the two value bytes that follow. The result is always 1,
     * whatever the write returned.
     */
    public synchronized int sendCommand(int register, int count, int subRegister, int... values) {
        // With the two value bytes every caller passes, the payload has 4 entries and payload[0]
        // is 3, so sendAndVerify never reads these writes back.
        int[] payload = new int[values.length + 2];
        payload[0] = count;
        payload[1] = subRegister;
        int pos = 2;
        for (int value : values) {
            payload[pos] = value;
            pos++;
        }
        sendAndVerify(register, payload);
        return 1;
    }

    /**
     * Reads length bytes from the low byte of addr on the DSP at dspAddress.
     */
    public int[] readResponse(int addr, int length) {
        int[] buffer = new int[length];
        return this.mDspCmd.read(length, dspAddress, false, Utils.byteIndex(addr, 0));
    }

    /**
     * Register 133: level 0 only switches the effect off; otherwise it switches on and then sends
     * level times 10 clamped to 0..100, so 7 sends 70 and 15 sends 100. The value fits one byte,
     * so the high byte is always 0.
     */
    public void setMv3dIntensity(int level) {
        int intensity = level * 10;
        synchronized (this) {
            if (level == 0) {
                sendCommand(133, 3, 0, 0, 0);
            } else {
                sendCommand(133, 3, 0, 1, 0);
                if (intensity > 100) {
                    intensity = 100;
                }
                if (intensity < 0) {
                    intensity = 0;
                }
                sendCommand(133, 3, 1, intensity & 255, 0);
            }
        }
        ObjApp.getMsgView().log("MV3D inten value: " + level + " para:" + intensity);
    }

    /**
     * Register 134 sub-register 0: 0 turns it off, any other value turns it on.
     */
    public void setStereoWidener(int i) {
        synchronized (this) {
            if (i == 0) {
                sendCommand(134, 3, 0, 0, 0);
            } else {
                sendCommand(134, 3, 0, 1, 0);
            }
        }
        ObjApp.getMsgView().log("ST widener swflag: " + i);
    }

    /**
     * Register 135 follows the setMv3dIntensity pattern: level 0 turns it off; otherwise it is
     * switched on and then sent level times 10 capped to 0..100, so level 4 sends 40.
     */
    public void setVocalCut(int level) {
        int cut = level * 10;
        synchronized (this) {
            if (level == 0) {
                sendCommand(135, 3, 0, 0, 0);
            } else {
                if (cut > 100) {
                    cut = 100;
                }
                if (cut < 0) {
                    cut = 0;
                }
                sendCommand(135, 3, 0, 1, 0);
                sendCommand(135, 3, 1, cut & 255, 0);
            }
        }
        ObjApp.getMsgView().log("vocal cut value: " + level + " para:" + cut);
    }

    /**
     * Returns a fresh array of eqBandCount * eqParamNum values. No stored table gives all zeros, a
     * table of exact size is copied, and a shorter one is copied and the rest filled again from
     * its start: for a size of 108, a 105-value table gets its first 3 values repeated at the end.
     * A longer table leaves the result all zeros.
     */
    public int[] buildBandArray(int mode) {
        int[] bands = new int[this.eqBandCount * this.eqParamNum];
        int[] customEq = getCustomEq(mode);
        if (customEq == null) {
            return bands;
        }
        if (customEq.length == this.eqBandCount * this.eqParamNum) {
            System.arraycopy(customEq, 0, bands, 0, customEq.length);
        } else if (customEq.length < this.eqBandCount * this.eqParamNum) {
            System.arraycopy(customEq, 0, bands, 0, customEq.length);
            System.arraycopy(customEq, 0, bands, customEq.length, (this.eqBandCount * this.eqParamNum) - customEq.length);
        }
        return bands;
    }

    /**
     * Mode 0 always counts as changed, so onModeChanged rewrites it every time; other modes
     * compare the given bands with the mode's table element by element.
     */
    public boolean isBandDataChanged(int[] bands, int mode) {
        if (mode == 0) {
            return true;
        }
        int[] preset = buildBandArray(mode);
        return preset == null || !Arrays.equals(bands, preset);
    }

    /**
     * Reads the table as (frequency, gain index, third value) triples and passes them to
     * setBandParams as frequency, third value, gain index, the order it expects. A trailing
     * partial triple is dropped by the integer division.
     */
    public void applyAllBands(int[] bands) {
        int length = bands.length / this.eqParamNum;
        for (int i = 0; i < length; i++) {
            setBandParams(i, bands[this.eqParamNum * i], bands[(this.eqParamNum * i) + 2], bands[(this.eqParamNum * i) + 1]);
        }
    }

    /**
     * Code 368 goes to setBassEnhance unscaled, and 357 goes to setMaxFreqParam multiplied by 100,
     * so a stored 150 becomes 15000 Hz.
     */
    public void dispatchHpfCommand(int code, int freq) {
        int scale;
        if (code != 357 && code != 404) {
            scale = 1;
        } else {
            scale = 100;
        }
        if (code == 368) {
            setBassEnhance(freq * scale);
        } else if (code == 357) {
            setMaxFreqParam(freq * scale);
        }
    }

    public void setVolumeCurve(float ratio) {
        // ratio 0 or less uses index 0; a ratio of 37/36 or more gives index 37 or beyond and
        // returns with no write. Index 0 is -72.0 dB, just above the silence threshold, so it
        // sends gain 1 (10^-3.6 times 4096, truncated).
        int length = ratio > 0.0f ? (int) ((this.gainCurveTable.length - 1) * ratio) : 0;
        if (length > this.gainCurveTable.length - 1 || length < 0) {
            return;
        }
        synchronized (this) {
            int gain = new GainConverter().toGain(this.gainCurveTable[length] / 10.0F);
            // The same gain goes to sub-registers 2 and 3 of register 4, skipped while the current
            // app's source state is 1, the state refreshOutputMute treats as muted.
            if (getSourceState(DataMain.sAppId) != 1) {
                sendCommand(4, 3, 2, gain & 255, (gain >> 8) & 255);
                sendCommand(4, 3, 3, gain & 255, (gain >> 8) & 255);
            }
        }
    }

    /**
     * Register 141 sub-register 0; setVocalParam and scheduleDelayedPoll switch it from the vocal
     * dry and wet values.
     */
    public void setExciterEnabled(boolean on) {
        synchronized (this) {
            if (on) {
                sendCommand(141, 3, 0, 1, 0);
            } else {
                sendCommand(141, 3, 0, 0, 0);
            }
        }
    }

    /**
     * Writes one EQ band. Registers 145 to 148 each hold 10 bands, and each band has 5
     * sub-registers: +0 on/off, +2 frequency, +3 the fields[1] value, +4 gain. The +1 slot is never
     * written. Band 23 lands on register 147 at sub-registers 18, 20, 21, 22. fields must hold
     * exactly eqParamNum values, or nothing is sent.
     */
    public void setBandParams(int band, int... fields) {
        if (band < 0 || band >= this.eqBandCount || fields.length != this.eqParamNum) {
            return;
        }
        // fields[2] is an index into bandGainTable (0..20, where 10 means 0). Values above 20 use
        // the last entry.
        int min = Math.min(this.bandGainTable.length - 1, fields[2]);
        synchronized (this) {
            int register = (band / 10) + 145;
            int subRegister = ((band % 10) * 5) + 3;
            // A table entry of 0 (gain index 10) writes the band's switch off; the frequency,
            // third value and gain words are still sent.
            if (this.bandGainTable[min] == 0) {
                sendCommand(register, 3, subRegister + 0, 0, 0);
            } else {
                sendCommand(register, 3, subRegister + 0, 1, 0);
            }
            sendCommand(register, 3, subRegister + 2, fields[0] & 255, (fields[0] >> 8) & 255);
            // fields[1] times 102.4, so 40 becomes 4096 and 10 becomes 1024.
            int qWord = (int) ((fields[1] * 1024.0d) / 10.0d);
            sendCommand(register, 3, subRegister + 3, qWord & 255, (qWord >> 8) & 255);
            // Gain in dB times 256 as a two's-complement word: -3 dB is -768, sent as low byte 0
            // and high byte 253.
            int gainWord = (int) (this.bandGainTable[min] * 256.0d);
            sendCommand(register, 3, subRegister + 4, gainWord & 255, (gainWord >> 8) & 255);
        }
    }

    /**
     * Register 3 sub-registers 0..3 and register 4 sub-register 0 select the input path. For IN2
     * and IN3 refreshOutputMute runs before the switch, for IN1 and any other id after it. IN2 and
     * IN3 write 3 to register 4 sub-register 0, the rest write 0 and leave register 3
     * sub-registers 2 and 3 as they were.
     */
    public void setInputRouting(int channel) {
        synchronized (this) {
            if (channel == CHANNEL.IN1.channelId) {
                sendCommand(4, 3, 0, 0, 0);
                sendCommand(3, 3, 0, 0, 0);
                sendCommand(3, 3, 1, 0, 0);
                refreshOutputMute();
            } else if (channel == CHANNEL.IN3.channelId) {
                refreshOutputMute();
                sendCommand(3, 3, 2, 0, 0);
                sendCommand(3, 3, 3, 0, 0);
                sendCommand(3, 3, 0, 1, 0);
                sendCommand(3, 3, 1, 1, 0);
                sendCommand(4, 3, 0, 3, 0);
            } else if (channel == CHANNEL.IN2.channelId) {
                refreshOutputMute();
                sendCommand(3, 3, 0, 0, 0);
                sendCommand(3, 3, 1, 0, 0);
                sendCommand(3, 3, 2, 1, 0);
                sendCommand(3, 3, 3, 1, 0);
                sendCommand(4, 3, 0, 3, 0);
            } else {
                sendCommand(4, 3, 0, 0, 0);
                sendCommand(3, 3, 0, 0, 0);
                sendCommand(3, 3, 1, 0, 0);
                refreshOutputMute();
            }
        }
    }

    /**
     * Register 131 sub-register 0; any non-zero value turns it on.
     */
    public void setEqEnabled(final int on) {
        synchronized (this) {
            if (on != 0) {
                sendCommand(131, 3, 0, 1, 0);
            } else {
                sendCommand(131, 3, 0, 0, 0);
            }
        }
    }

    /**
     * loud calls this, so the loudness setting switches register 131.
     */
    public void setEqEnabledFromMode(int on) {
        if (on != 0) {
            setEqEnabled(1);
        } else {
            setEqEnabled(0);
        }
    }

    /**
     * Returns the write result. Read-back runs only when payload[0] exceeds 3, which no
     * sendCommand call reaches and init frames with a length above 3 do. Each of up to 10 tries
     * re-points the read, reads payload[0] + 2 bytes, masks them to 0..255 and compares with
     * [addr, payload...]; on a mismatch it waits 6 ms and writes again. After ten failures the
     * last rewrite's result is returned.
     */
    public synchronized int sendAndVerify(int addr, int... payload)
    {
        int ret = this.mDspCmd.write(dspAddress, new int[] { Utils.byteIndex(addr, 0) }, payload);

        // Initial delay before verify
        Utils.sleep(3L);

        // Only verify when payload is larger than 3 bytes (index 0 = length)
        if (payload[0] > 3)
        {
            // Expected read-back buffer: [addr] + payload
            int[] expected = new int[payload[0] + 2];
            // For an init frame of length 4, payload is [4, d0, d1, d2, d3] and expected is [addr,
            // 4, d0, d1, d2, d3], six values.
            expected[0] = addr;
            System.arraycopy(payload, 0, expected, 1, payload.length);

            // Retry loop max 10 times
            for (int retry = 0; retry < 10; retry++)
            {
                if (addr == 128)
                    this.mDspCmd.write(dspAddress, new int[] { Utils.byteIndex(addr, 0) }, 1, payload[1]);
                else
                    this.mDspCmd.write(dspAddress, new int[] { Utils.byteIndex(addr, 0) }, 0);

                // Read response data with length = expected.length
                int[] actual = new int[expected.length];
                // readResponse returns its own array, so the allocation above only supplies the
                // length.
                actual = readResponse(addr, actual.length);

                // Mask to unsigned 0-255
                for (int i = 0; i < actual.length; i++)
                    actual[i] &= 0xFF;

                // Compare arrays
                if (Arrays.equals(expected, actual))
                    return ret;

                Utils.sleep(6L);
                ret = this.mDspCmd.write(dspAddress, new int[] { Utils.byteIndex(addr, 0) }, payload);
            }
        }

        return ret;
    }

    /**
     * mixVolume is clamped to 0..36 by curvePresetB's length and any non-zero value sets muted.
     * Register 7 is rewritten only when its state must change: muting while output is live, or
     * unmuting while output is muted and the source state is not 1. The main volume comes from
     * curvePresetB only while muted; at 0 it stays as it was.
     */
    @Override
    public void setMixVolume(int volume) {
        this.mixVolume = Math.max(0, Math.min(volume, this.curvePresetB.length - 1));
        int scaleTableVolume = getVolumeFromTable(this.mixVolume, this.curvePresetB);
        if (this.mixVolume != 0) {
            this.muted = true;
        } else {
            this.muted = false;
        }
        if ((this.muted && !this.outputMuted) || (!this.muted && getSourceState(DataMain.sAppId) != 1 && this.outputMuted)) {
            refreshOutputMute();
        }
        if (this.muted) {
            setMainVolume(scaleTableVolume / 10.0F);
        }
    }

    /**
     * Register 7 sub-register 1 gets 0 while muted is set or the current app's source state is 1,
     * otherwise 3, and outputMuted records which.
     */
    public void refreshOutputMute() {
        synchronized (this) {
            if (this.muted || getSourceState(DataMain.sAppId) == 1) {
                sendCommand(7, 3, 1, 0, 0);
                this.outputMuted = true;
            } else {
                sendCommand(7, 3, 1, 3, 0);
                this.outputMuted = false;
            }
        }
    }

    /**
     * The same gain goes to sub-register 2 of registers 130 and 136. 0 dB gives 4096, sent as low
     * byte 0 and high byte 16.
     */
    public void setMainVolume(double db) {
        synchronized (this) {
            int gain = new GainConverter().toGain(db);
            sendCommand(130, 3, 2, gain & 255, (gain >> 8) & 255);
            sendCommand(136, 3, 2, gain & 255, (gain >> 8) & 255);
        }
    }

    /**
     * Stores the frequency in the band's first slot. The band is written only when its stored gain
     * index is below bandGainTable's length of 21; super is told either way.
     */
    @Override
    public void setEqBandValue(int band, int freq) {
        int base = band * this.eqParamNum;
        if (this.eqTable.length > base + 2) {
            this.eqTable[base + 0] = freq;
            if (this.eqTable[base + 1] < this.bandGainTable.length) {
                setBandParams(band, this.eqTable[base + 0], this.eqTable[base + 2], this.eqTable[base + 1]);
            }
            super.setEqBandValue(band, freq);
        }
    }

    /**
     * Stores the gain index in the band's middle slot and writes the band in every case;
     * setBandParams caps an index above 20 to the last table entry.
     */
    @Override
    public void setLeftEqGain(int band, int value) {
        int base = band * this.eqParamNum;
        if (this.eqTable.length > base + 1 + 1) {
            this.eqTable[base + 1] = value;
            setBandParams(band, this.eqTable[base + 0], this.eqTable[base + 2], this.eqTable[base + 1]);
            super.setLeftEqGain(band, value);
        }
    }

    /**
     * Stores the third value, the one setBandParams turns into the +3 word, and writes the band
     * when the stored gain index is below 21.
     */
    @Override
    public void setRightEqGain(int band, int value) {
        int base = band * this.eqParamNum;
        if (this.eqTable.length > base + 2) {
            this.eqTable[base + 2] = value;
            if (this.eqTable[base + 1] < this.bandGainTable.length) {
                setBandParams(band, this.eqTable[base + 0], this.eqTable[base + 2], this.eqTable[base + 1]);
            }
            super.setRightEqGain(band, value);
        }
    }

    /**
     * Register 143 sub-registers 8 (switch), 10 (frequency), 11 (mode word from highPassMode). 20
     * or less switches it off and writes frequency 0; the value comes unscaled from hpfValues[0],
     * so 80 sends 80.
     */
    public void setBassEnhance(int freq) {
        synchronized (this) {
            if (freq <= 20) {
                sendCommand(143, 3, 8, 0, 0);
                freq = 0;
            } else {
                sendCommand(143, 3, 8, 1, 0);
            }
            sendCommand(143, 3, 10, freq & 255, (freq >> 8) & 255);
            int modeWord = this.highPassMode == 2 ? 593 : this.highPassMode == 3 ? 512 : 724;
            sendCommand(143, 3, 11, modeWord & 255, (modeWord >> 8) & 255);
        }
    }

    /**
     * Register 141 fields: selector 0 frequency clamped to 300..10000, 1 dry and 2 wet capped at
     * 100 with no lower bound. setVocalParam passes dry and wet as level times 10, so dry 10 sends
     * 100.
     */
    public void setExciterParam(int selector, int value) {
        synchronized (this) {
            if (selector == 0) {
                if (value > 10000) {
                    value = 10000;
                }
                if (value < 300) {
                    value = 300;
                }
                sendCommand(141, 3, 1, value & 255, (value >> 8) & 255);
                ObjApp.getMsgView().log("vocal Exciter FREQ value: " + value);
            } else if (selector == 1) {
                if (value > 100) {
                    value = 100;
                }
                sendCommand(141, 3, 2, value & 255, 0);
                ObjApp.getMsgView().log("Harmonic Exciter DRY value: " + value);
            } else if (selector == 2) {
                if (value > 100) {
                    value = 100;
                }
                sendCommand(141, 3, 3, value & 255, 0);
                ObjApp.getMsgView().log("Harmonic Exciter WET value: " + value);
            }
        }
    }

    /**
     * Register 143 sub-registers 3 (switch), 5 (frequency), 6 (mode word from lowPassMode). 20000
     * or more switches it off and sends 24000 instead; below that it is on and sent as is, so
     * 15000 writes low byte 152 and high byte 58.
     */
    public void setMaxFreqParam(int freq) {
        synchronized (this) {
            if (freq >= 20000) {
                freq = 24000;
                sendCommand(143, 3, 3, 0, 0);
            } else {
                sendCommand(143, 3, 3, 1, 0);
            }
            sendCommand(143, 3, 5, freq & 255, (freq >> 8) & 255);
            int modeWord = this.lowPassMode == 2 ? 593 : this.lowPassMode == 3 ? 512 : 724;
            sendCommand(143, 3, 6, modeWord & 255, (modeWord >> 8) & 255);
        }
    }

    /**
     * Clamps to 0..10 and does nothing for an unchanged level; otherwise it writes the chip,
     * reports through HandlerSound.update(65, ...), then persists and flushes the level.
     */
    public void setSoundField3d(int level) {
        int max = Math.max(0, Math.min(10, level));
        if (this.soundField3dLevel != max) {
            this.soundField3dLevel = max;
            setMv3dIntensity(max);
            HandlerSound.update(65, this.soundField3dLevel);
            this.settingStore.putInt(STORE.SOUND_3D.ordinal(), max);
            this.settingStore.flush(STORE.SOUND_3D.ordinal());
        }
    }

    /**
     * A repeat of the current state returns early, so neither the chip nor the base class sees it.
     */
    @Override
    public void setStereoEnable(boolean enable) {
        if (this.stereoEnabled == enable) {
            return;
        }
        this.stereoEnabled = enable;
        setStereoWidener(this.stereoEnabled ? 1 : 0);
        super.setStereoEnable(enable);
    }

    /**
     * Index 3 is clamped to 300..10000, the others to 0..10. A changed value is stored, reported
     * through HandlerSound.update(66, ...) and persisted; the chip write below happens even when
     * the value is unchanged.
     */
    public void setVocalParam(int index, int value) {
        if (index < 0 && index >= this.vocalValues.length) {
            return;
        }
        int max = Math.max(index != 3 ? 0 : 300, Math.min(value, index != 3 ? 10 : 10000));
        int[] vocals = this.vocalValues;
        // The old dry and wet are kept so the exciter switch is turned on only when leaving the
        // default dry 10, wet 0 state, and off when entering it.
        int oldWet = vocals[2];
        int oldDry = vocals[1];
        if (index == 0 || index == 1 || index == 2 || index == 3) {
            if (vocals[index] != max) {
                vocals[index] = max;
                HandlerSound.update(66, index, max);
                persistArray(STORE.VOCALS, this.vocalValues);
            }
            // Only dry (1) and wet (2) affect the switch. Example: from dry 10, wet 0, setting wet
            // to 3 leaves the default state, so the exciter is enabled, a 10 ms pause follows, and
            // wet is sent as 30.
            if (index != 0 && index != 3) {
                int[] iArr3 = this.vocalValues;
                if (iArr3[2] == 0 && iArr3[1] == 10) {
                    setExciterEnabled(false);
                } else if (oldWet == 0 && oldDry == 10) {
                    setExciterEnabled(true);
                    ToolkitApp.threadSleep(10L);
                }
            }
            if (index == 0) {
                setVocalCut(max);
            } else if (index == 1) {
                setExciterParam(1, max * 10);
            } else if (index == 2) {
                setExciterParam(2, max * 10);
            } else if (index == 3) {
                setExciterParam(0, max);
            }
        }
    }

    /**
     * Only selector 0 stores and counts as a change; the chip write runs for any selector and
     * super is told only on a change. A request of 300 stores 300 but sends 250.
     */
    @Override
    public void setSubwooferFreq(int selector, int freq) {
        boolean changed;
        if (selector == 0 && this.subwooferFreq != freq) {
            changed = true;
            this.subwooferFreq = freq;
        } else {
            changed = false;
        }
        setSubwooferFreq(freq);
        if (changed) {
            super.setSubwooferFreq(selector, freq);
        }
    }

    /**
     * Register 137 sub-register 5; values above 250 are capped and low values pass through.
     */
    public void setSubwooferFreq(int freq) {
        if (freq > 250) {
            freq = 250;
        }
        synchronized (this) {
            sendCommand(137, 3, 5, freq & 255, (freq >> 8) & 255);
        }
        ObjApp.getMsgView().log("subwoof freq: " + freq);
    }

    /**
     * level indexes the 11-entry table (0..10) with no bounds check. Index 0 (-725) gives silence (0).
     * Index 4 (-12 dB) gives 1028.
     */
    public void setSubwooferLevel(int level) {
        synchronized (this) {
            int gain = new GainConverter().toGain(this.subwooferLevelTable[level] / 10.0d);
            sendCommand(10, 3, 3, gain & 255, (gain >> 8) & 255);
        }
        ObjApp.getMsgView().log("subwoof value: " + level);
    }

    @Override
    public void subwoof(int i) {
        setSubwooferLevel(i);
        super.subwoof(i);
    }

    /**
     * Selectors 65536 and 131072 fan out to their two slots and write nothing themselves.
     * Single-slot selectors store the frequency, choose the code for dispatchHpfCommand and tell
     * super only on a change, though the chip write happens regardless. Other selectors do
     * nothing.
     */
    @Override
    public void setHpfFreq(int selector, int freq) {
        boolean changed = true;
        int code;
        switch (selector) {
            case 65536:
                setHpfFreq(65552, freq);
                setHpfFreq(65568, freq);
                code = -1;
                changed = false;
                break;
            case 65552:
                if (this.hpfValues[0] == freq) {
                    changed = false;
                }
                code = 368;
                this.hpfValues[0] = freq;
                break;
            case 65568:
                changed = this.hpfValues[1] != freq;
                code = 357;
                this.hpfValues[1] = freq;
                break;
            case 131072:
                setHpfFreq(131088, freq);
                setHpfFreq(131104, freq);
                code = -1;
                changed = false;
                break;
            case 131088:
                if (this.hpfValues[2] == freq) {
                    changed = false;
                }
                code = 415;
                this.hpfValues[2] = freq;
                break;
            case 131104:
                if (this.hpfValues[3] == freq) {
                    changed = false;
                }
                code = 404;
                this.hpfValues[3] = freq;
                break;
            default:
                code = -1;
                changed = false;
                break;
        }
        if (code > 0) {
            dispatchHpfCommand(code, freq);
            if (changed) {
                super.setHpfFreq(selector, freq);
            }
        }
    }

    /**
     * Does nothing until loaded. Balance and fade come clamped to 0..16 from DataSound, or
     * unclamped from the customer's balfadeOfCalling during a phone call with useModeSoundField.
     * Each of the four ids gets the larger of a balance term and a fade term: with balance 4 and
     * fade 10, 69632 gets 10, 73728 gets 12, 135168 gets 6 and 139264 gets 12.
     */
    @Override
    public void field2Ic(int[] iArr) {
        if (!this.loaded) {
            return;
        }
        int balance = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
        int fader = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
        if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] soundField = DataCustomer.sCustomer.balfadeOfCalling();
            balance = soundField[0];
            fader = soundField[1];
        }
        int oppBalance = 16 - balance;
        int oppFader = 16 - fader;
        setDspParam(69632, Math.max(balance, fader));
        setDspParam(73728, Math.max(oppBalance, fader));
        setDspParam(135168, Math.max(balance, oppFader));
        setDspParam(139264, Math.max(oppBalance, oppFader));
        super.field2Ic(null);
    }

    /**
     * Looks up the app's input (IN1 when negative) and returns 1 when it equals getStoreInt(8),
     * else 0; refreshOutputMute, setMixVolume and setVolumeCurve treat 1 as the mute state.
     */
    @Override
    public int getSourceState(int appId) {
        int channel = this.intParams.get(appId);
        if (channel < 0) {
            channel = CHANNEL.IN1.channelId;
        }
        return channel == getStoreInt(8) ? 1 : 0;
    }

    /**
     * Answers the types this class owns from its fields and hands every other type to the base
     * class. Reply selectors match those setHpfFreq accepts: 0x10010 is 65552, 0x10020 65568,
     * 0x20010 131088, 0x20020 131104.
     */
    @Override
    public boolean dispatchCommand(int type, IModuleCallback request) {
        boolean handled = true;
        int loop;

        switch (type) {
            case 9:
                for (loop = 0; loop < this.eqBandCount; loop++) {
                    // The reported gain is the stored gain index plus getEqBandGain for that band.
                    sendToClient(request, type, loop, this.eqTable[(this.eqParamNum * loop) + 1] + getEqBandGain(loop));
                }
                break;
            case 10:
                sendToClient(request, type, this.eqMode);
                break;
            case 18:
                for (loop = 0; loop < this.eqBandCount; loop++) {
                    sendToClient(request, type, loop, this.eqTable[loop * this.eqParamNum]);
                }
                break;
            case 20:
                for (loop = 0; loop < this.eqBandCount; loop++) {
                    sendToClient(request, type, loop, this.eqTable[(this.eqParamNum * loop) + 2]);
                }
                break;
            case 26:
                sendToClient(request, type, this.subwooferGain);
                break;
            case 27:
                sendToClient(request, type, 0, this.subwooferFreq);
                break;
            case 28:
                sendToClient(request, type, this.available ? 1 : 0);
                break;
            case 29:
                sendToClient(request, type, 65536, this.p2bFrontValues[1]);
                sendToClient(request, type, 131072, this.p2bRearValues[1]);
                break;
            case 30:
                sendToClient(request, type, 65536, this.p2bFrontValues[0]);
                sendToClient(request, type, 131072, this.p2bRearValues[0]);
                break;
            case 31:
                sendToClient(request, type, 0x10010, this.hpfValues[0]);
                sendToClient(request, type, 0x10020, this.hpfValues[1]);
                sendToClient(request, type, 0x20010, this.hpfValues[2]);
                sendToClient(request, type, 0x20020, this.hpfValues[3]);
                break;
            case 34:
                sendToClient(request, type, 1073741824, this.surroundLevels[0]);
                break;
            case 56:
                sendToClient(request, type, 0, this.lowPassMode);
                sendToClient(request, type, 16, this.highPassMode);
                break;
            case 61:
                sendToClient(request, type, this.subwooferQ);
                break;
            case 64:
                sendToClient(request, type, this.stereoEnabled ? 1 : 0);
                break;
            case 65:
                sendToClient(request, type, this.soundField3dLevel);
                break;
            case 66:
                if (this.vocalValues != null && this.vocalValues.length > 0) {
                    for (loop = 0; loop < this.vocalValues.length; loop++) {
                        sendToClient(request, type, loop, this.vocalValues[loop]);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.dispatchCommand(type, request);
        }
        return handled;
    }

    /**
     * Handles filter modes (56), stereo (64), 3D (65) and vocal values (66); other event ids are
     * ignored.
     */
    @Override
    public void onEvent(int eventId, int[] intArgs, float[] floatArgs, String[] strArgs) {
        switch (eventId) {
            case 56:
                // Bit 16 of intArgs[0] chooses the filter: clear for the low-pass mode, set for
                // the high-pass mode.
                if (Utils.checkIndex(intArgs, 1)) {
                    //LPF
                    if ((intArgs[0] & 16) == 0) {
                        int mode = intArgs[1];
                        // The comparison uses the raw mode, so a request of 1 while the mode is 0
                        // still normalizes to 0 and is rewritten, reported and persisted. Both
                        // front filters are reapplied so the new mode word reaches register 143.
                        if (mode != this.lowPassMode) {
                            this.lowPassMode = mode;
                            if (this.lowPassMode < 0 || this.lowPassMode > 3 || this.lowPassMode == 1)
                                this.lowPassMode = 0;

                            setHpfFreq(65552, this.hpfValues[0]);
                            setHpfFreq(65568, this.hpfValues[1]);
                            HandlerSound.update(56, 0, this.lowPassMode);
                            persistInt(STORE.LOW_PASS_FILTERING, this.lowPassMode);
                            this.settingStore.flush(STORE.LOW_PASS_FILTERING.ordinal());
                        }
                        break;
                    } else if ((intArgs[0] & 16) != 0) {
                        //HPF
                        int mode = intArgs[1];
                        if (mode != this.highPassMode) {
                            this.highPassMode = mode;
                            if (this.highPassMode < 0 || this.highPassMode > 3 || this.highPassMode == 1) {
                                this.highPassMode = 0;
                            }

                            setHpfFreq(65552, this.hpfValues[0]);
                            setHpfFreq(65568, this.hpfValues[1]);
                            HandlerSound.update(56, 16, this.highPassMode);
                            persistInt(STORE.HIGH_PASS_FILTERING, this.highPassMode);
                            this.settingStore.flush(STORE.HIGH_PASS_FILTERING.ordinal());
                        }
                        break;
                    }
                    break;
                }
                break;
            case 64: {
                if (Utils.checkIndex(intArgs, 0)) {
                    boolean value = intArgs[0] == 1;
                    if (intArgs[0] != 1) {
                        value = false;
                    }
                    setStereoEnable(value);
                }
                break;
            }
            case 65: {
                if (Utils.checkIndex(intArgs, 0)) {
                    setSoundField3d(intArgs[0]);
                }
                break;
            }
            case 66: {
                if (Utils.checkIndex(intArgs, 1)) {
                    setVocalParam(intArgs[0], intArgs[1]);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Blocks the calling thread until the chip answers, loads the init data into it, then replays
     * every setting this class keeps for the chip.
     */
    @Override
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();
        if (this.initData == null) {
            this.initData = Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.du561_init_data, 16);
        }
        int length = this.initData.length;
        // -1 means no valid answer yet. Because the loop runs only while state is negative, every
        // attempt, the first included, starts with a 50 ms wait.
        int state = -1;
        // Wait until the DSP answers with its expected identification bytes
        do {
            if (state < 0) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The one-value payload [0] is not read back; the 9 bytes read must carry 0, 2, 30, 2
            // at positions 2 to 5. The loop has no attempt limit and ends only after a matching
            // answer.
            sendAndVerify(0, 0);
            int[] response = readResponse(0, 9);
            state = (response[2] == 0 && response[3] == 2 && response[4] == 30 && response[5] == 2) ? 1 : -1;
        } while (state < 0);

        // Init data frames: 0xA5 0x5A addr len data... 0x16
        int[] frame = new int[255];
        int pos = 0;
        do {
            // When the value at pos + 4 + len is not 22, the scan moves on by one. Worked: 165 90
            // a 2 x y 22 has length 2, a 7-value frame and payload [2, x, y], which is not read
            // back because 2 is not above 3.
            if (this.initData[pos] == 165 && this.initData[pos + 1] == 90) {
                int addr = this.initData[pos + 2];
                int len = this.initData[pos + 3];
                if (this.initData[pos + 4 + len] == 22) {
                    int frameLength = len + 5;
                    for (int i6 = 0; i6 < frameLength; i6++) {
                        frame[i6] = this.initData[pos];
                        pos++;
                    }
                    int payloadLength = frameLength - 4;
                    int[] payload = new int[payloadLength];
                    System.arraycopy(frame, 3, payload, 0, payloadLength);
                    int result;
                    synchronized (this) {
                        result = sendAndVerify(addr, payload);
                    }
                    // A negative write result waits 10 ms and restarts from the first value of the
                    // init data, so frames already sent are sent again.
                    if (result < 0) {
                        Utils.sleep(10L);
                        pos = 0;
                    }
                    // pos already points past the copied frame, so the usual single-byte step is
                    // skipped.
                    continue;
                }
            }
            pos++;
        } while (pos < this.initData.length);
        // onModeChanged writes nothing when eqTable already matches the mode's table, so
        // applyAllBands then sends the current table directly.
        onModeChanged(this.eqMode);
        applyAllBands(this.eqTable);
        loud(this.loudnessOn ? 1 : 0);
        appId(DataMain.sAppId);
        // force is true so the volume is written even if mainVolume already holds this index.
        applyVolume(DataSound.sVolDst, true);
        subwoof(this.subwooferGain);
        setSubwooferFreq(0, this.subwooferFreq);
        setStereoWidener(this.stereoEnabled ? 1 : 0);
        setMv3dIntensity(this.soundField3dLevel);
        // The exciter switch is set from the stored dry and wet before the vocal values are sent,
        // with a 10 ms pause between.
        setExciterEnabled(this.vocalValues[2] != 0 || this.vocalValues[1] != 10);
        ToolkitApp.threadSleep(10L);
        setVocalParam(0, this.vocalValues[0]);
        setVocalParam(1, this.vocalValues[1]);
        setVocalParam(2, this.vocalValues[2]);
        setVocalParam(3, this.vocalValues[3]);
        setHpfFreq(65552, this.hpfValues[0]);
        setHpfFreq(65568, this.hpfValues[1]);
        // setSpeakerParams acts only on 65536, so the rear call below sends nothing.
        setSpeakerParams(65536, this.p2bFrontValues[0], this.p2bFrontValues[1]);
        setSpeakerParams(131072, this.p2bRearValues[0], this.p2bRearValues[1]);
    }

    /**
     * Chooses the active source, switches the input path for it and applies that source's channel
     * gain.
     */
    @Override
    public void appId(int appId) {
        // During a call (DataBt.sPhoneWork == 1) source 2 is used, and DataMain.sAppIdForce overrides both. The
        // result is kept in lastSource.
        int source = DataBt.sPhoneWork == 1 ? 2 : appId;
        if (DataMain.sAppIdForce >= 0) {
            source = DataMain.sAppIdForce;
        }
        this.lastSource = source;
        // Only the low 4 bits of the stored value are used as the channel.
        int channel = this.intParams.get(source) & 15;
        if (channel < 0) {
            channel = CHANNEL.IN1.channelId;
        }
        if (channel == CHANNEL.IN1.channelId) {
            channel = CHANNEL.IN1.channelId;
        }
        if (DataCustomer.sCustomer != null && DataCustomer.sCustomer.isForceArmAnalog()) {
        }
        // While soundLowered is set, AudioManager is switched through reflection: when
        // setVoiceSwitch2iis(boolean) exists, it and setAudioSwitch2iis are called with false;
        // otherwise setWiredDeviceConnectionState is called with 8, 1 and two empty strings.
        if (this.soundLowered) {
            if (Reflection.getMethod(AudioManager.class.getName(), "setVoiceSwitch2iis", new Class[]{Boolean.TYPE}) != null) {
                Class cls2 = Boolean.TYPE;
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setVoiceSwitch2iis", new Class[]{cls2}, Boolean.FALSE);
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setAudioSwitch2iis", new Class[]{cls2}, Boolean.FALSE);
            } else {
                Class cls = Integer.TYPE;
                Reflection.invokeObj(AudioManager.class.getName(), this.audioManager, "setWiredDeviceConnectionState", new Class[]{cls, cls, String.class, String.class}, 8, 1, "", "");
            }
        }
        setInputRouting(channel);
        // Slots outside 0..47 get no channel gain, the same bound that sb checks.
        int slot = DataSound.APP_ID_MAP_SB[source];
        if (slot >= 0 && slot < 48) {
            sb(slot, DataSound.SB_SRC[slot]);
        }
    }

    /**
     * Applied only when slot is the current app's slot and that app id is in 0..19. The level is
     * clamped to 0..8. Offsets differ per input: IN1 sends 40..48, IN2 50..58, IN3 39..47. IN4
     * sends nothing.
     */
    @Override
    public void sb(int slot, int level) {
        if (slot < 0 || slot >= 48 || DataMain.sAppId < 0 || DataMain.sAppId >= 20) {
            return;
        }
        if (DataSound.APP_ID_MAP_SB[DataMain.sAppId] != slot) {
            return;
        }
        // Levels are clamped to 0..10 and then capped at 8, so 9 and 10 both act like 8.
        int clamp = ToolkitMath.clamp(level, 0, 10);
        if (clamp > 8) {
            clamp = 8;
        }
        int channel = this.intParams.get(DataMain.sAppId);
        if (channel < 0) {
            channel = CHANNEL.IN1.channelId;
        }
        // Both sub-registers of a pair get the same value: with level 5, IN1 writes 45 to register
        // 6 sub-registers 12 and 13, IN2 writes 55 to register 3 sub-registers 8 and 9, and IN3
        // writes 44 to register 3 sub-registers 6 and 7.
        synchronized (this) {
            if (channel == CHANNEL.IN1.channelId) {
                int value = clamp + 40;
                sendCommand(6, 3, 12, value, 0);
                sendCommand(6, 3, 13, value, 0);
            } else if (channel == CHANNEL.IN2.channelId) {
                int value = clamp + 50;
                sendCommand(3, 3, 8, value, 0);
                sendCommand(3, 3, 9, value, 0);
            } else if (channel == CHANNEL.IN3.channelId) {
                int value = clamp + 39;
                sendCommand(3, 3, 6, value, 0);
                sendCommand(3, 3, 7, value, 0);
            }
        }
    }

    /**
     * Only 1 counts as on; the state goes to the base class and then switches the EQ block on
     * register 131.
     */
    @Override
    public void loud(int i) {
        this.loudnessOn = i == 1;
        super.loud(i);
        setEqEnabledFromMode(this.loudnessOn ? 1 : 0);
    }

    @Override
    public int getDeviceVolume() {
        return super.getDeviceVolume();
    }

    /**
     * Copies the preset into eqTable, reports it, and then writes the bands. The band writes are
     * posted to bandHandler, so the many I2C writes run on that handler's thread instead of the
     * caller's.
     */
    @Override
    public void onModeChanged(final int mode) {
        if (!this.loaded) {
            return;
        }
        // bands is final, so the posted Runnable writes this snapshot even if eqTable changes
        // before it runs.
        final int[] bands = buildBandArray(mode);
        if (isBandDataChanged(this.eqTable, mode)) {
            // eqTable is updated before the report and the post, so dispatchCommand answers with
            // the new values while the band writes are still queued.
            System.arraycopy(bands, 0, this.eqTable, 0, bands.length);
            int[] freqs = new int[this.eqBandCount];
            int[] gains = new int[this.eqBandCount];
            int[] qs = new int[this.eqBandCount];
            for (int i = 0; i < this.eqBandCount; i++) {
                freqs[i] = bands[this.eqParamNum * i];
                gains[i] = bands[(this.eqParamNum * i) + 1];
                qs[i] = bands[(this.eqParamNum * i) + 2];
            }
            // HandlerSound.eqSrc gets the triples split into separate frequency, gain-index and
            // third-value arrays.
            HandlerSound.eqSrc(gains, freqs, qs, this.eqBandCount, this);
            if (this.bandHandler != null) {
                this.bandHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DU561.this.applyAllBands(bands);
                    }
                });
            } else {
                // With no handler the bands are written on the caller's thread.
                applyAllBands(bands);
            }
        }
    }
}
