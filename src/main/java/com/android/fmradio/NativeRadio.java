/*
 * Drives an FM/AM tuner through FmNative. It opens and closes the device as accessory, screen and
 * app-id events change, and tunes frequencies. Scan, search and seek tasks run as Runnables on one
 * worker HandlerThread. It keeps a preset table of stations keyed by UI ids: FM ids start at
 * 0x00010000 and AM ids at 0. Each long operation sets mState on entry and puts it back to idle
 * only if nothing changed it meanwhile, so a stop issued elsewhere makes the pending result be
 * dropped. Changes are reported through HandlerRadio and persisted through SharedPreferencesUtils,
 * with the frequency stored per area and band.
 */
package com.android.fmradio;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.App;

import base.Configure;

import com.google.gson.Gson;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ms.R;

import dev.ToolkitDev;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.radio.HandlerRadio;
import module.radio.ICmdRadio;
import module.radio.ModuleRadio;
import module.sound.HandlerSound;
import module.sound.ModuleSound;

import util.ModuleCallbackList;
import util.SharedPreferencesUtils;
import util.Utils;

/**
 * Implements the ICmdRadio command set. The shared instance comes from me(). Commands other than
 * cmdIn/cmdOut do nothing useful until openRadio has moved mState out of RADIO_STATE_CLOSED,
 * because check() and the check* helpers refuse while closed.
 */
public class NativeRadio implements ICmdRadio {
    public static final String TAG = "NativeRadio";

    /**
     * System property keys read through Utils. PROP_FUNS_SUPPORT holds the feature bit mask
     * decoded in radioArea. PROP_RADS_STATE is compared with "on". PROP_SENS_CONFIG holds six
     * space-separated numbers that openRadio parses.
     */
    public static final String PROP_MODEL_NAME = "persist.fyt.fm.name";
    public static final String PROP_FUNS_SUPPORT = "persist.fyt.fm.surport";
    public static final String PROP_AREA_DEF = "persist.fyt.radio.area";
    public static final String PROP_RADS_STATE = "persist.fyt.fm.rdsstate";
    public static final String PROP_SENS_CONFIG = "persist.fyt.fm.default";
    public static final String PROP_AREA_NAMES = "persist.lsec.radio.areanames";
    public static final String PROP_DEF_CHANNELS = "persist.fyt.radio.defaultband";

    /**
     * Bundle keys exchanged with fm.systemCtrl. Depending on the call, they name either the single
     * input value or the field read back from the output Bundle.
     */
    public final static String FUN_SET_AREA = "setradioarea";
    public final static String FUN_GET_RANG = "radiorangs";
    public final static String FUN_GET_BAND = "defaultband";
    public final static String FUN_SET_FORCEMONO = "forcemono";
    public final static String FUN_GET_STERO = "monostero";
    public final static String FUN_GET_RDS_TEXT = "Text";
    public final static String FUN_GET_RDS_TEXTSIZE = "TextSize";
    public final static String FUN_GET_FORCEMONO = "isforcemono";
    public final static String FUN_SET_RDSENABLE = "rdsonoff";
    public final static String FUN_GET_PS_NAME = "PSname";
    public final static String FUN_SET_RDS_PARAM = "configdata";
    public final static String FUN_GET_RDS_AF = "AFconfig";
    public final static String FUN_GET_RDS_TA = "TAconfig";
    public final static String FUN_GET_RDS_PTY = "PTYconfig";
    public final static String FUN_SEEK_START_FREQ = "startfreq";
    public final static String FUN_SEEK_DIRECTION = "isup";
    public final static String FUN_SEEK_SENS = "sensitivity";
    public final static String FUN_GET_SEEK_FREQRSSI = "freqrssi";
    public final static String FUN_GET_STATE_TP = "TPstate";
    public final static String FUN_GET_STATE_TA = "TAstate";
    public final static String FUN_GET_STATE_PTY = "PTYstate";
    public final static String FUN_RDS_TYPE = "type";
    public final static String FUN_SEEK_AM = "isuseam";

    /**
     * Local band numbers. Values up to FM_BAND3 count as FM in isFmBand, and 4 and 5 are AM.
     * band2Mcu and band2Local convert them to and from the UI band values.
     */
    public static final int FM_BAND1 = 1;
    public static final int FM_BAND2 = 2;
    public static final int FM_BAND3 = 3;
    public static final int AM_BAND1 = 4;
    public static final int AM_BAND2 = 5;

    /**
     * Integer keys for shareUtils. KEY_FREQ is combined with area and band, so area 2 and band 1
     * store their frequency under 5 + 200 + 10 = 215.
     */
    public static final int KEY_BASE = 0;

    public static final int KEY_USED = 0;
    public static final int KEY_AM_SENS = KEY_BASE + 1;
    public static final int KEY_FM_SENS = KEY_BASE + 2;
    public static final int KEY_BAND = KEY_BASE + 3;
    public static final int KEY_AREA = KEY_BASE + 4;
    public static final int KEY_FREQ = KEY_BASE + 5;
    public static final int KEY_CHANNEL = KEY_BASE + 6;
    public static final int KEY_RDSENABLE = KEY_BASE + 7;
    public static final int KEY_PTY_INDEX = KEY_BASE + 8;
    public static final int KEY_CHANNELS_MAP = KEY_BASE + 10;
    public static final int KEY_CHANNELS_MAP_DEF = KEY_BASE + 11;
    public static final int KEY_TA_ENABLE = KEY_BASE + 12;
    public static final int KEY_AF_ENABLE = KEY_BASE + 13;


    /**
     * FM frequencies are kept as integers. The seek path turns 8750 into 87.502 before handing it
     * to the native side, and scan results arrive as 875 and are multiplied by 10.
     */
    public static final int DEFAULT_FREQ = 8750;
    /**
     * Offset that indexUi2Local adds to AM preset indices.
     */
    static final int REMOVE_PADDING = 18;
    /**
     * Added to the FM sensitivity by getFmSens while LOC is on. The constructor overrides it from
     * Configure, using this value as the fallback. These sensitivity defaults and limits are
     * static and are rewritten by loadData and by openRadio's PROP_SENS_CONFIG parse.
     */
    public static int LOC_FM_SENS_OFFSET = 10;
    public static int fmSensDef = 18;
    public static int FM_SENS_MIN = 0;
    public static int FM_SENS_MAX = 100;
    public static int amSensDef = 47;
    public static int AM_SENS_MIN = 0;
    public static int AM_SENS_MAX = 100;

    /**
     * Fixed band limits. The range actually used for clamping and stepping is mRang, which
     * radioArea and band2Local take from mAreaRang.
     */
    public static int HIGHEST_STATION_FM = 10800;
    public static int LOWEST_STATION_FM = 8750;
    public static int STEP_FM = 10;
    public static int HIGHEST_STATION_AM = 1620;
    public static int LOWEST_STATION_AM = 522;
    public static int STEP_AM = 9;
    public static int HIGHEST_STATION_OIRT = 0;
    public static int LOWEST_STATION_OIRT = 0;
    public static int STEP_OIRT = 0;

    /**
     * Values held in mState. Every check* helper returns false for RADIO_STATE_CLOSED, which
     * blocks seek, scan and search commands.
     */
    public static int RADIO_STATE_CLOSED = -1;
    public static int RADIO_STATE_IDLE = 0;
    public static int RADIO_STATE_SCANNING = 1;
    public static int RADIO_STATE_SEEKING = 2;
    public static int RADIO_STATE_SEEKING_TA = 3;
    public static int RADIO_STATE_SEEKING_PTY = 4;
    public static int RADIO_STATE_SEARCH = 5;

    /**
     * Created lazily by me() and reused afterwards.
     */
    static NativeRadio me = null;

    /**
     * Read and written by both the command methods and the worker-thread runners. seekStation,
     * findStation and autoScan compare it after their native call to learn whether a stop happened
     * meanwhile.
     */
    public volatile int mState = RADIO_STATE_CLOSED;
    public int mBand = FM_BAND1;
    public int mFreq = DEFAULT_FREQ;
    /**
     * Last frequency written to the hardware by toFreq. Setting it to 0 forces the next toFreq in
     * idle state to write again, even when mFreq is unchanged.
     */
    public int targetFreq = 0;
    /**
     * UI id of the selected preset, persisted under KEY_CHANNEL by updateChannel(int).
     */
    public int mChannelId = 0x00010000; // 0x00010000 fm 0x0000 am
    public int mArea = 2; // Area
    public int mFmSens = FM_SENS_MIN;// fm 0-100
    public int mAmSens = AM_SENS_MIN;
    int ptyIndex = 0;
    public boolean isAutoSens = true;
    public boolean isLoc = false;
    int mFuncs = 0;
    /**
     * mChannels maps a preset id to its Station. mChannelsMap maps the same id to its frequency
     * and is the form that saveChannels persists and openRadio reloads.
     */
    SparseArray<Station> mChannels = new SparseArray<Station>();
    SparseIntArray mChannelsMap = new SparseIntArray();
    /**
     * Counts recomputed by fixCount. nextChannelId, prevChannelId and ScanRunner assume FM ids run
     * contiguously from 0x00010000 and AM ids from 0.
     */
    int fmCnt = 0;
    int amCnt = 0;
    /**
     * mAreaRang holds the FM, AM and OIRT ranges reported for the current area. mRang is the range
     * of the selected band and is reported to the UI as min, max, step and step count.
     */
    FmRang.AreaRang mAreaRang = new FmRang.AreaRang(FmRang.CHINA, FmRang.AM);
    FmRang mRang = new FmRang(0, 0, 0);
    boolean isRdsSupport = false;
    boolean isAreaSupport = false;
    boolean isAmSupport = false;
    boolean isStereo = true;
    boolean isRdsEnable = false;
    boolean isRdsAfEnable = false;
    boolean isRdsTaEnable = false;
    boolean isRdsPtyEnable = false;
    boolean isRdsPs = false;
    boolean isRdsTp = false;
    int rdsTa = 0;
    RdsTextChars rdsTextChars = null;
    /**
     * Runners for the background tasks, each posted to mHandler. The check* helpers stop them and
     * clear the references, except taSeekRunner, which checkTaSeek stops but keeps so it can be
     * rescheduled.
     */
    SearchRunner searchRunner = null;
    SeekStationRunner taSeekRunner = null;
    SeekStationRunner ptySeekRunner = null;
    SeekStationRunner normalSeekRunner = null;
    ScanRunner scanRunner = null;
    /**
     * Handler bound to the "radio_work_thread" looper. Mute, unmute, stereo polling and all
     * runners execute on that thread.
     */
    Handler mHandler = null;
    /**
     * Updated on every seeking toFreq call. toFreq skips the mute step while calls arrive less
     * than 300 ms apart.
     */
    long mLastSeekTime = 0;

    FmNative fm = null;
    SharedPreferencesUtils shareUtils = null;

    boolean isInitialized = false;
    /**
     * Upper bound, exclusive, for area(). loadData reads it from a property and falls back to 4.
     */
    private int mAreaMaxLimit = 4;

    /**
     * Only prepares the worker thread, the preference store and the FmNative instance. The device
     * is opened later by openRadio.
     */
    public NativeRadio() {
        LOC_FM_SENS_OFFSET = Configure.Property.RADIO_LOC_FM_SENS_OFFSET.intValue(LOC_FM_SENS_OFFSET);

        HandlerThread mThThread = new HandlerThread("radio_work_thread");
        mThThread.start();
        mAreaRang = new FmRang.AreaRang(FmRang.CHINA, FmRang.AM);
        mRang = new FmRang(0, 0, 0);
        mHandler = new Handler(mThThread.getLooper());
        shareUtils = new SharedPreferencesUtils("native_radio");
        fm = FmNative.getInstance();
    }

    /**
     * Unmutes sound by calling muteVolume(0, 0). unMute posts it 300 ms after a frequency write.
     */
    private final Runnable restoreVolume = new Runnable() {
        @Override
        public void run() {
            ModuleSound mSound = ModuleSound.getInstance();
            mSound.muteVolume(0, 0);
        }
    };

    /**
     * Mutes only when the sound module is not already muted with 0, so the mute is not applied
     * twice.
     */
    private final Runnable muteVolume = new Runnable() {
        @Override
        public void run() {
            ModuleSound mSound = ModuleSound.getInstance();
            if (mSound != null) {
                if (!mSound.isMuteWith(0)) {
                    mSound.muteVolume(1, 0);
                }
            }
        }
    };

    /**
     * Removing any pending post first means repeated calls leave at most one mute queued on the
     * worker thread.
     */
    private void mute() {
        mHandler.removeCallbacks(muteVolume);
        mHandler.postDelayed(muteVolume, 0);
    }

    /**
     * Each call cancels the pending unmute and posts a new one, so a burst of tunings keeps sound
     * muted until 300 ms after the last one.
     */
    private void unMute() {
        mHandler.removeCallbacks(restoreVolume);
        mHandler.postDelayed(restoreVolume, 300);
    }

    /**
     * Registered in cmdIn for accessory, screen and app-id events. The radio is wanted when the
     * accessory flag is 1, the screen flag is not 0 and the app id is 1. It opens the radio when
     * wanted and closed, retrying every 800 ms while the open fails, and closes it when not wanted
     * and open.
     */
    final Runnable handleAppid = new Runnable() {
        boolean isOpen = false;
        int toMute = -1;

        @Override
        public void run() {
            isOpen = DataMain.sAccOn == 1 && DataMain.sScreenOn != 0 && DataMain.sAppId == 1;
            // Cancels any queued retry before deciding, so event-triggered runs and retries never
            // stack.
            mHandler.removeCallbacks(this);
            if (isOpen && !isInitialized) {
                openRadio();
                if (!isInitialized) {
                    mHandler.postDelayed(this, 800);
                }
            } else if (!isOpen && isInitialized) {
                closeRadio();
            }
        }
    };

    /**
     * Restores persisted settings after the device is open. The area and band are read before
     * radioArea, which refreshes the support flags and the range. The RDS flags depend on
     * isRdsSupport, so they are read after radioArea. The frequency key needs both area and band,
     * so it is read last.
     */
    void loadData() {
        mArea = shareUtils.getInt(KEY_AREA, Utils.getPropForInt("ro.fyt.area", 2));
        mBand = shareUtils.getInt(KEY_BAND, FM_BAND1);
        radioArea(mArea);
        isAutoSens = DataRadio.sAutoSensity == 1;
        // RDS counts as enabled only when the device supports it and the property reads "on". TA
        // then also needs native state 26 to report 1 for the TA key.
        isRdsEnable = (isRdsSupport && Utils.equals(Utils.getPropForString(PROP_RADS_STATE, ""), "on"));
        isRdsTaEnable = isRdsEnable && getSystemCtrlState(26, FUN_GET_RDS_TA) == 1;
        isRdsAfEnable = getSystemCtrlState(26, FUN_GET_RDS_AF) == 1;
        Log.e(TAG, "---->> NativeRadio  isRdsEnable: " + isRdsEnable + "  isRdsTaEnable : " + isRdsTaEnable);
        fmSensDef = Utils.getPropForInt("ro.fyt.fmsens", fmSensDef);
        amSensDef = Utils.getPropForInt("ro.fyt.amsens", amSensDef);
        mAreaMaxLimit = Utils.getPropForInt("persist.fyt.radio.area.size", 4);
        mFmSens = shareUtils.getInt(KEY_FM_SENS, fmSensDef);
        mAmSens = shareUtils.getInt(KEY_AM_SENS, amSensDef);
        Log.e(TAG, "---->> NativeRadio  mFmSens: " + mFmSens + "  mAmSens : " + mAmSens);
        // For area 2 and band 1 the key is 215. A missing value falls back to 8750.
        mFreq = shareUtils.getInt(KEY_FREQ + mArea * 100 + mBand * 10, DEFAULT_FREQ);
        mChannelId = shareUtils.getInt(KEY_CHANNEL, 0x00010000);
        ptyIndex = shareUtils.getInt(KEY_PTY_INDEX, 0);
        HandlerRadio.band(band2Mcu(mBand));
    }

    /**
     * FM presets are counted as keys at or above 0x00010000 and every other key as AM. The totals
     * bound the preset id ranges used by navigation and scanning.
     */
    private synchronized void fixCount() {
        int cnt = mChannels.size();
        fmCnt = 0;
        amCnt = 0;
        for (int index = 0; index < cnt; index++) {
            if (0x00010000 <= mChannels.keyAt(index))
                fmCnt++;
            else
                amCnt++;
        }
    }

    /**
     * Lazily creates the single shared instance on first use.
     */
    public static NativeRadio me() {
        if (me == null)
            me = new NativeRadio();
        return me;
    }

    public void setFreq(int freq) {
        mFreq = freq;
    }

    /**
     * Acts only when closed. It mutes handle 4096, opens the device at mFreq with 200 ms before
     * and 100 ms after, and unmutes. On success it parses sensitivity limits, rebuilds the preset
     * table from the persisted map, reloads settings, sets idle, reports every setting and tunes.
     * Returns whether the device is open.
     */
    public boolean openRadio() {
        boolean result = false;
        if (mState == RADIO_STATE_CLOSED) {
            // The RDS character tables are loaded once, on the first open.
            if (rdsTextChars == null)
                loadRdsTextChars();
            HandlerSound.muteHandle(4096, true);
            Utils.sleep(200);
            result = fm.openDev(mFreq);
            Utils.sleep(100);
            Log.e(TAG, "---->> OpenDev result: " + result + "  isRdsEnable: " + isRdsEnable);
            if (result) {
                Log.e(TAG, "---->> isRdsSupport: " + isRdsSupport + " isAreaSupport: " + isAreaSupport
                        + " isAmSupport: " + isAmSupport);
                String strSens = Utils.getPropForString(PROP_SENS_CONFIG, "");
                if (!Utils.isEmptyStr(strSens)) {
                    // Needs at least six fields. For example "20 5 90 40 0 80" sets fmSensDef 20,
                    // the FM range 5 to 90, amSensDef 40 and the AM range 0 to 80. Shorter strings
                    // leave the defaults.
                    String strs[] = strSens.split(" ");
                    if (strs != null && strs.length >= 6) {
                        fmSensDef = Integer.parseInt(strs[0]);
                        FM_SENS_MIN = Integer.parseInt(strs[1]);
                        FM_SENS_MAX = Integer.parseInt(strs[2]);
                        amSensDef = Integer.parseInt(strs[3]);
                        AM_SENS_MIN = Integer.parseInt(strs[4]);
                        AM_SENS_MAX = Integer.parseInt(strs[5]);
                    }
                }
                mChannelsMap = shareUtils.getSparseIntArray(KEY_CHANNELS_MAP);
                if (mChannelsMap != null && mChannelsMap.size() > 0) {
                    int cnt = mChannelsMap.size();
                    for (int index = 0; index < cnt; index++) {
                        int id = mChannelsMap.keyAt(index);
                        int freq = mChannelsMap.valueAt(index);
                        Station station = new Station(freq, 0);
                        // The band is recovered from the frequency, not the id. An FM id
                        // 0x00010003 gives index 3, and an AM id 5 keeps index 5.
                        boolean isFm = isFmFreq(freq);
                        station.index = isFm ? id - 0x00010000 : id;
                        station.id = id;
                        updateChannel(station);
                    }
                }
                // Counts must be right before loadData, because radioArea rebuilds default presets
                // only when the table is empty.
                fixCount();
                loadData();
                // Clearing targetFreq makes toFreq(mFreq) below write the frequency to the freshly
                // opened device.
                targetFreq = 0;
                // toFreq writes to the hardware only in idle state or while seeking or searching,
                // so the state must be idle before the tune below.
                mState = RADIO_STATE_IDLE;
                HandlerRadio.freq(mFreq);
                HandlerRadio.rdsEnable(isRdsEnable ? 1 : 0);
                HandlerRadio.sensityFm(mFmSens);
                HandlerRadio.sensityAm(mAmSens);
                HandlerRadio.ptyId(ptyIndex);
                HandlerRadio.stereo(isStereo ? 1 : 0);
                HandlerRadio.isSupportAm(isAmSupport ? 1 : 0);
                HandlerRadio.supportArea(isAreaSupport ? 1 : 0);
                HandlerRadio.rdsAfEnable(isRdsAfEnable ? 1 : 0);
                HandlerRadio.rdsTaEnable(isRdsTaEnable ? 1 : 0);
                HandlerRadio.rdsTp(isRdsTp ? 1 : 0);
                // Tunes first and then applies the stereo setting, which also starts the
                // one-second stereo polling when stereo is on.
                toFreq(mFreq);
                setStero(isStereo);
                HandlerRadio.channel(mChannelId);
            }
            // handleAppid and isInitialized() read this flag. A failed open leaves it false, so
            // handleAppid retries.
            isInitialized = result;
            HandlerRadio.power(isInitialized ? 1 : 0);
            HandlerSound.muteHandle(4096, false);
            result = isInitialized;
        }
        return result;
    }

    /**
     * Runs without checking the current state. check() first stops any scan, search or seek task
     * while the state still allows it. Then the device is closed under the same 200 ms/100 ms mute
     * window used by openRadio.
     */
    public boolean closeRadio() {
        check();
        HandlerSound.muteHandle(4096, true);
        Utils.sleep(200);
        boolean result = fm.closeDev(0);
        // Set right after closeDev, so runners that check mState afterwards see the closed state
        // and stop.
        mState = RADIO_STATE_CLOSED;
        Utils.sleep(100);
        HandlerSound.muteHandle(4096, false);
        Log.e(TAG, "---->> closeRadio result: " + result);
        isInitialized = false;
        HandlerRadio.power(0);
        return result;
    }

    /**
     * User-level tune. It also selects a matching preset and cancels running tasks.
     */
    public void toFreq(int freq) {
        toFreq(freq, false);
    }

    /**
     * Before tuning, it walks preset ids upward from mChannelId to the end of the current band's
     * ids and selects the first preset with exactly this frequency. With mChannelId 0x00010002 and
     * fmCnt 6, it checks ids 0x00010002 to 0x00010005.
     */
    public void toFreq(int freq, boolean seeking) {
        boolean isFm = isFmBand(mBand);
        int startId = isFm ? 0x00010000 : 0x0;
        int endId = startId + (isFm ? fmCnt : amCnt);
        int channel = mChannelId;
        while (channel < endId) {
            Station station = mChannels.get(channel, null);
            if (station != null && station.freq == freq) {
                updateChannel(station.id);
                break;
            }
            channel += 1;
        }
        toFreq(freq, seeking, false, true);
    }

    /**
     * seeking marks calls from a seek, searching marks calls from ScanRunner, and setTo tells a
     * seeking call to adopt the frequency as mFreq. A plain call first stops every task and pushes
     * the TA seek 20 s away. When allowed, it clamps to mRang, persists, reports, and writes the
     * hardware only if mFreq differs from the last written targetFreq.
     */
    public void toFreq(int freq, boolean seeking, boolean searching, boolean setTo) {
        if (!seeking) {
            Log.e(TAG, "---->> toFreq : " + freq + " seeking:" + seeking + " searching:" + searching
                    + " mState : " + mState);
        }
        if (seeking) {
            mLastSeekTime = SystemClock.elapsedRealtime();
        }
        // Evaluated before the stops below. checkTaSeek keeps taSeekRunner, so it can still be
        // rescheduled afterwards.
        boolean hasTaTask = isRdsTaEnable && taSeekRunner != null;
        if (!seeking && !searching) {
            checkSearch();
            checkScan();
            checkNormalSeek();
            checkPtySeek();
            checkTaSeek();
            if (hasTaTask && taSeekRunner != null) {
                taSeekRunner.continueNextDelay();
            }
        }
        // Outside seeking or searching, nothing happens unless the state is idle. For example, a
        // toFreq call while a search is running is dropped.
        if (seeking || searching || mState == RADIO_STATE_IDLE) {
            // With mRang 8750–10800, a request for 10850 becomes 10800 and one for 8700 becomes
            // 8750.
            freq = Math.max(mRang.min, Math.min(mRang.max, freq));
            if (!seeking && mFreq != freq) {
                mFreq = freq;
                shareUtils.putInt(KEY_FREQ + mArea * 100 + mBand * 10, mFreq);
            } else if (seeking) {
                if (hasTaTask) {
                    taSeekRunner.continueNextDelay();
                }
                if (setTo) {
                    mFreq = freq;
                    shareUtils.putInt(KEY_FREQ + mArea * 100 + mBand * 10, mFreq);
                } else if (mFreq == targetFreq) {
                    // The seek did not adopt the frequency. Clearing targetFreq makes canSet false
                    // below, so the hardware write still happens.
                    targetFreq = 0;
                }
            }
            HandlerRadio.freq(freq);
            // A seeking call writes to the hardware only once the state is back to idle.
            if (!seeking || mState == RADIO_STATE_IDLE) {
                boolean canSet = mFreq == targetFreq;
                if (searching && hasTaTask) {
                    if (taSeekRunner != null) {
                        taSeekRunner.continueNextDelay();
                    }
                }
                if (!canSet) {
                    long now = SystemClock.elapsedRealtime();
                    // Mutes only when more than 300 ms have passed since the last seek call and
                    // sound is not already muted. It then waits 100 ms before writing the
                    // frequency.
                    if (now - mLastSeekTime > 300
                            && !ModuleSound.getInstance().isMuteWith(0)) {
                        mute();
                        Utils.sleep(100);
                    }
                    fm.setFreq(freq);
                    // Records the value just written, so repeating the same frequency skips the
                    // hardware call.
                    targetFreq = freq;
                    unMute();
                }
            }

        }
    }

    /**
     * Sends area + 1 to native command 20. On success it reads the feature bits and the per-band
     * ranges, and rebuilds the default preset list when the area changed or the list is empty. It
     * then stores the area, picks the range for the current band, and retunes only if that range
     * changed.
     */
    public void radioArea(int area) {
        Log.e(TAG, "-----------------radioArea  area: " + area);
        Bundle inparam = new Bundle();
        inparam.putInt(FUN_SET_AREA, area + 1);
        Bundle outparam = new Bundle();
        int ret = fm.systemCtrl(20, inparam, outparam);
        if (ret == 0) {
            // Bit 2 is RDS, bit 3 area selection and bit 4 AM. A mask of 0x1C enables all three,
            // and 0x04 enables only RDS.
            mFuncs = Utils.getPropForInt(PROP_FUNS_SUPPORT, mFuncs);
            isRdsSupport = (mFuncs & (1 << 2)) != 0;
            isAreaSupport = (mFuncs & (1 << 3)) != 0;
            isAmSupport = (mFuncs & (1 << 4)) != 0;
            int[] range = outparam.getIntArray(FUN_GET_RANG);
            int[] freqs = outparam.getIntArray(FUN_GET_BAND);
            Log.e(TAG, Arrays.toString(range));
            Log.e(TAG, Arrays.toString(freqs));
            // Nine values form three triples for FM, AM and OIRT. Each triple is passed to FmRang
            // as elements 1, 0, 2, the same min, max, step order used when FM is merged with OIRT
            // below.
            if (range != null && range.length >= 9) {
                mAreaRang.fm = new FmRang(range[1], range[0], range[2]);
                mAreaRang.am = new FmRang(range[4], range[3], range[5]);
                mAreaRang.oirt = new FmRang(range[7], range[6], range[8]);
            }
            // Rebuilding clears both maps and sends {-1, -1} under update code 4 before the new
            // entries. Fewer than 30 default frequencies leave the table empty.
            if (mArea != area || mChannels.size() <= 0) {
                mChannelsMap.clear();
                mChannels.clear();
                HandlerRadio.update(4, new int[]{-1, -1});
                if (freqs != null && freqs.length >= 30) {
                    // startIndex becomes the position of the first non-FM frequency. With 24 FM
                    // entries followed by 6 AM, the FM ids run 0x00010000 to 0x00010017 and the AM
                    // ids 0 to 5.
                    int startIndex = 0;
                    for (int index = 0; index < freqs.length; index++) {
                        Station station = new Station(freqs[index], 0);

                        if (!isFmFreq(station.freq) && startIndex == 0)
                            startIndex = index;
                        station.index = index - startIndex;
                        station.id = indexLocal2Ui(station.index, isFmFreq(station.freq));
                        Log.e(TAG, "---->>>  add Station : " + station);
                        updateChannel(station);
                    }
                    fixCount();
                    EventRadio.NE_RADIO_LIST.onNotify();
                    saveChannels();
                }
            }
        }
        // The area is stored and reported even when the native call failed. The range logic below
        // then uses whatever mAreaRang already holds.
        mArea = area;
        FmRang rang;
        targetFreq = 0;
        shareUtils.putInt(KEY_AREA, mArea);
        shareUtils.flush(KEY_AREA);
        HandlerRadio.area(area);
        // When the area has a valid OIRT range, the FM range spans OIRT min through FM max, so
        // stepping and clamping cover both.
        if (isFmBand(mBand)) {
            if (mAreaRang.oirt.isValid())
                rang = new FmRang(mAreaRang.oirt.min, mAreaRang.fm.max, mAreaRang.fm.step);
            else
                rang = mAreaRang.fm;
        } else
            rang = mAreaRang.am;
        if (!rang.equals(mRang)) {
            mRang = rang;
            HandlerRadio.update(16, new int[]{mRang.min, mRang.max, mRang.step,
                    mRang.stepCnt});
            // The stored frequency for the new area and band is loaded, falling back to the
            // current mFreq, and is tuned only when the range actually changed.
            mFreq = shareUtils.getInt(KEY_FREQ + mArea * 100 + mBand * 10, mFreq);
            toFreq(mFreq);
        }
        Log.e(TAG, "mRang : " + mRang + " oirt :" + mAreaRang.oirt);
    }

    /**
     * State 19 reporting 0 for the force-mono key means stereo is allowed. Command 10 is sent only
     * when that state differs from the request, and the state is read back to learn the real
     * result. When stereo is on, stereo polling starts after 100 ms; otherwise 0 is reported and
     * polling stops.
     */
    public boolean setStero(boolean isOpen) {
        boolean result = getSystemCtrlState(19, FUN_GET_FORCEMONO) == 0;
        if (result != isOpen) {
            callSystemCtrl(10, FUN_SET_FORCEMONO, isOpen ? 0 : 1);
        }
        result = getSystemCtrlState(19, FUN_GET_FORCEMONO) == 0;
        isStereo = result;
        mHandler.removeCallbacks(handleStMono);
        if (result) {
            mHandler.postDelayed(handleStMono, 100);
        } else
            HandlerRadio.stereo(0);
        return result;
    }

    /**
     * Shared body for the TA and PTY seek commands. It returns {-1, -1} when closed. It returns
     * null when the native call fails or when mState changed during the call, so a seek stopped
     * meanwhile yields no result.
     */
    private float[] seekStation(int band, float freq, int fState, int cmdid) {
        if (mState == RADIO_STATE_CLOSED)
            return new float[]{-1, -1};
        mState = fState;
        float fRet[] = null;
        Bundle inparam = new Bundle();
        Bundle outparam = new Bundle();
        inparam.putFloat(FUN_SEEK_START_FREQ, freq);
        // Bands from AM_BAND1 up use mAmSens directly. FM uses getFmSens, which applies auto mode
        // and LOC.
        int sens = band >= AM_BAND1 ? mAmSens : getFmSens();
        inparam.putInt(FUN_SEEK_SENS, sens);
        if (!isFmBand(band))
            inparam.putInt(FUN_SEEK_AM, 1);
        int ret = fm.systemCtrl(cmdid, inparam, outparam);
        if (ret == 0) {
            fRet = outparam.getFloatArray(FUN_GET_SEEK_FREQRSSI);
        }
        if (mState == fState)
            mState = RADIO_STATE_IDLE;
        else
            fRet = null;
        return fRet;
    }

    private float[] seekStationTa(int band, float freq) {
        return seekStation(band, freq, RADIO_STATE_SEEKING_TA, 28);
    }

    private float[] seekStationPty(int band, float freq) {
        return seekStation(band, freq, RADIO_STATE_SEEKING_PTY, 29);
    }

    /**
     * Seek used by SeekStationRunner, with type as the native command id. A null up omits the
     * direction key, which is how TA and PTY seeks call it. The output array is read whatever the
     * native call returns, and it is dropped when the state left SEEKING during the call.
     */
    private float[] findStation(int band, float startFreq, Boolean up, int type) {
        if (mState == RADIO_STATE_CLOSED)
            return new float[]{-1, -1};
        Log.e(TAG, "---->> findStation band : " + band + " startFreq:" + startFreq + " up:" + up
                + " type:" + type + " mState: " + mState);
        mState = RADIO_STATE_SEEKING;
        float[] fRet = null;
        Bundle inparam = new Bundle();
        Bundle outparam = new Bundle();
        inparam.putFloat(FUN_SEEK_START_FREQ, startFreq);
        if (up != null) {
            inparam.putInt(FUN_SEEK_DIRECTION, up ? 1 : 0);
        }
        int sens = band >= AM_BAND1 ? mAmSens : getFmSens();
        inparam.putInt(FUN_SEEK_SENS, sens);
        if (band > FM_BAND3) {
            inparam.putInt(FUN_SEEK_AM, 1);
        }
        fm.systemCtrl(type, inparam, outparam);
        fRet = outparam.getFloatArray(FUN_GET_SEEK_FREQRSSI);
        Log.e(TAG, "---->> findStation fRet : " + Arrays.toString(fRet) + " mState: " + mState);
        if (mState == RADIO_STATE_SEEKING) {
            mState = RADIO_STATE_IDLE;
        } else {
            fRet = null;
        }
        return fRet;
    }

    /**
     * Native command 1 with the start frequency under "param0". The returned "param0" frequencies
     * and "param1" strengths are appended to fmList or amList as chosen by mBand, with FM values
     * multiplied by 10 (875 becomes 8750). Both lists are then renumbered from 0 and written into
     * the preset table. Returns true when at least one frequency came back.
     */
    private boolean scan(int band, int start_freq, List<Station> fmList, List<Station> amList) {
        boolean isSuccess = false;
        Bundle inparam = new Bundle();
        Bundle outparam = new Bundle();
        inparam.putInt("param0", start_freq);
        int sens = band >= AM_BAND1 ? getAmSens() : getFmSens();
        inparam.putInt(FUN_SEEK_SENS, sens);
        Log.e(TAG, "------------------->>>>scan  isFm " + isFmBand(band) + "  sens: " + sens);
        if (!isFmBand(band)) {
            inparam.putInt(FUN_SEEK_AM, 1);
        }
        int ret = fm.systemCtrl(1, inparam, outparam);
        Log.e(TAG, "scan XXXXXXX  ------------------->>>> systemCtrl start_freq: " + start_freq
                + " ret: " + ret + " outparam : " + outparam);
        if (ret != -1 && outparam != null) {
            short[] freqsInShort = outparam.getShortArray("param0");
            short[] strengthInShort = outparam.getShortArray("param1");
            Log.e(TAG, "-------------------->>> scan result size :  "
                    + (freqsInShort == null ? 0 : freqsInShort.length) + " start_freq: "
                    + start_freq);
            if (freqsInShort != null) {
                int size = freqsInShort.length;
                Log.e(TAG, "-------------------->>>scan size :  " + size + " start_freq: "
                        + start_freq);
                if (size > 0) {
                    isSuccess = true;
                    for (int i = 0; i < size; i++) {
                        boolean isAm = !isFmBand(mBand);
                        int freq = isAm ? freqsInShort[i] : freqsInShort[i] * 10;
                        int strength = strengthInShort[i];
                        Station station = new Station(freq, strength);
                        if (isAm) {
                            station.index = amList.size();
                            station.id = indexLocal2Ui(station.index, false);
                            amList.add(station);
                        } else {
                            station.index = fmList.size();
                            station.id = indexLocal2Ui(station.index, true);
                            fmList.add(station);
                        }
                    }
                }
            }
            // The lists can carry entries from an earlier call, so renumbering from 0 keeps ids
            // contiguous. updateChannel reports only presets whose frequency changed.
            if (fmList.size() > 0) {
                for (int index = 0; index < fmList.size(); index++) {
                    Station station = fmList.get(index);
                    station.index = index;
                    station.id = indexLocal2Ui(station.index, true);
                    updateChannel(station);
                }
            }
            if (amList.size() > 0) {
                for (int index = 0; index < amList.size(); index++) {
                    Station station = amList.get(index);
                    station.index = index;
                    station.id = indexLocal2Ui(station.index, false);
                    updateChannel(station);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Full-band search in state SEARCH. For FM, a start below 740 is followed by a second pass
     * from 875 unless the search was stopped. A start of 650 from an OIRT range minimum of 6500
     * scans twice. Existing presets not found are reset, and the result is false if the state was
     * changed during the search.
     */
    public boolean autoScan(int band, int start_freq) {
        Log.e(TAG, "autoScan ------------------->>>> start_freq " + start_freq);
        boolean isAdjusted = false;
        if (mState == RADIO_STATE_CLOSED)
            return isAdjusted;
        mState = RADIO_STATE_SEARCH;
        ArrayList<Station> fmList = new ArrayList<Station>();
        ArrayList<Station> amList = new ArrayList<Station>();

        if (band >= AM_BAND1) {
            isAdjusted = scan(band, start_freq, fmList, amList);
        } else {
            isAdjusted = scan(band, start_freq, fmList, amList);
            if (start_freq < 740 && mState == RADIO_STATE_SEARCH) {
                isAdjusted = scan(band, 875, fmList, amList);
            }
        }
        Log.e(TAG, "autoScan -------->>>> fmList.size() " + fmList.size() + "  amList.size() : "
                + amList.size());
        if (fmList.size() > 0 || amList.size() > 0) {
            int index = 0;
            int cnt = mChannels.size();
            if (fmList.size() > 0) {
                // Each existing FM preset takes the found station with the same id, or resets to
                // 8750 with strength 0. Ids beyond the old table were already added by scan, and
                // the loop count cnt was taken before.
                while (index < cnt) {
                    Station item = mChannels.valueAt(index);
                    Station station = new Station(item);
                    if (isFmFreq(station.freq)) {
                        boolean findStation = false;
                        for (Station fmStation : fmList) {
                            if (fmStation.id == station.id) {
                                station = new Station(fmStation);
                                findStation = true;
                                break;
                            }
                        }
                        if (!findStation) {
                            station.freq = DEFAULT_FREQ;
                            station.strength = 0;
                        }
                        Log.e(TAG, "----->>> fm station:  " + station);
                        updateChannel(station);
                    }
                    index++;
                }
            }
            index = 0;
            if (amList.size() > 0) {
                while (index < cnt) {
                    Station item = mChannels.valueAt(index);
                    Station station = new Station(item);
                    if (!isFmFreq(station.freq)) {
                        boolean findStation = false;
                        for (Station amStation : amList) {
                            if (amStation.id == station.id) {
                                station = new Station(amStation);
                                findStation = true;
                                break;
                            }
                        }
                        // AM presets without a match are reset to 522 with strength 0.
                        if (!findStation) {
                            station.freq = 522;
                            station.strength = 0;
                        }
                        Log.e(TAG, "----->>> fm station:  " + station);
                        updateChannel(station);
                    }
                    index++;
                }
            }
            fixCount();
            EventRadio.NE_RADIO_LIST.onNotify();
            saveChannels();
        }
        // SearchRunner.stop sets the state to idle, so reaching here in any state other than
        // SEARCH means the search was cancelled.
        if (mState != RADIO_STATE_SEARCH)
            isAdjusted = false;
        else {
            mState = RADIO_STATE_IDLE;
            HandlerRadio.searchState(0);
        }
        return isAdjusted;
    }

    /**
     * Sends one int under funKey with no output Bundle and returns the native result code.
     */
    public int callSystemCtrl(int cmdid, String funKey, int param) {
        Bundle inparam = new Bundle();
        inparam.putInt(funKey, param);
        int ret = fm.systemCtrl(cmdid, inparam, null);
        return ret;
    }

    /**
     * Returns the int under funKey from the output Bundle, or def when the key is missing. The
     * two-argument overload uses 0 as def.
     */
    public int getSystemCtrlState(int cmdid, String funKey, int def) {
        int result = def;
        Bundle outparam = new Bundle();
        fm.systemCtrl(cmdid, null, outparam);
        if (outparam != null) {
            result = outparam.getInt(funKey, def);
        }
        return result;
    }

    /**
     * Decodes the byte array under funKey with the given charset. An unsupported charset is logged
     * and leaves "".
     */
    public String getString(int cmdid, String funKey, String charset) {
        String result = "";
        Bundle outparam = new Bundle();
        fm.systemCtrl(cmdid, null, outparam);
        if (outparam != null) {
            try {
                result = new String(outparam.getByteArray(funKey), charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Turns the returned bytes into ints through Utils.bytes2Ints. A missing or empty array gives
     * a zero-length result.
     */
    public int[] getRdsCodes(int cmdid, String funKey) {
        Bundle outParam = new Bundle();
        fm.systemCtrl(cmdid, null, outParam);
        byte[] array = outParam.getByteArray(funKey);
        if (array != null && array.length > 0)
            return Utils.bytes2Ints(array);
        else
            return new int[0];
    }

    public int getSystemCtrlState(int cmdid, String funKey) {
        return getSystemCtrlState(cmdid, funKey, 0);
    }

    /**
     * Returns the int array under funKey, or null when the key is missing.
     */
    public int[] getSystemCtrlArray(int cmdid, String funKey) {
        int[] result = null;
        Bundle outparam = new Bundle();
        fm.systemCtrl(cmdid, null, outparam);
        if (outparam != null) {
            result = outparam.getIntArray(funKey);
        }
        return result;
    }

    /**
     * Auto mode uses fmSensDef instead of the user value, and LOC adds the offset. With fmSensDef
     * 18, auto on and LOC on, the result is 28.
     */
    int getFmSens() {
        int fm = isAutoSens ? fmSensDef : mFmSens;
        if (isLoc)
            fm += LOC_FM_SENS_OFFSET;
        return fm;
    }

    /**
     * Unlike FM, AM gets no LOC offset.
     */
    int getAmSens() {
        int am = isAutoSens ? amSensDef : mAmSens;
        return am;
    }

    boolean isFmBand(int band) {
        return band <= FM_BAND3;
    }

    /**
     * Classifies a frequency as FM when it lies between FmRang.OIRT.min and FmRang.CHINA.max. The
     * rest of the code uses this to recover a station's band from its frequency alone.
     */
    boolean isFmFreq(int freq) {
        return freq >= FmRang.OIRT.min && freq <= FmRang.CHINA.max;
    }

    /**
     * Moves to the next preset id of the current band and wraps. With fmCnt 6, 0x00010005 goes to
     * 0x00010000, and an id outside the band also goes to the first FM id.
     */
    int nextChannelId() {
        int nextId;
        boolean isFm = isFmBand(mBand);
        nextId = mChannelId;
        if (isFm) {
            if (mChannelId >= 0x00010000 && mChannelId < 0x00010000 + fmCnt - 1)
                nextId = mChannelId + 1;
            else
                nextId = 0x00010000;
        } else {
            if (mChannelId >= 0 && mChannelId < 0 + amCnt - 1)
                nextId = mChannelId + 1;
            else
                nextId = 0;
        }
        return nextId;
    }

    /**
     * Moves to the previous preset id and wraps. With fmCnt 6, 0x00010000 goes to 0x00010005. With
     * amCnt 0, the AM branch returns -1.
     */
    int prevChannelId() {
        int prevId;
        boolean isFm = isFmBand(mBand);
        prevId = mChannelId;
        if (isFm) {
            if (mChannelId > 0x00010000 && mChannelId < 0x00010000 + fmCnt)
                prevId = mChannelId - 1;
            else
                prevId = 0x00010000 + fmCnt - 1;
        } else {
            if (mChannelId > 0 && mChannelId < 0 + amCnt)
                prevId = mChannelId - 1;
            else
                prevId = 0 + amCnt - 1;
        }
        return prevId;
    }

    /**
     * The frequency map is always updated. The Station object is stored and reported under code 4
     * only when the id is new or its frequency differs from the stored one. Nothing is persisted
     * until saveChannels runs.
     */
    void updateChannel(Station station) {
        int index = mChannels.indexOfKey(station.id);
        boolean isNew = index < 0;
        mChannelsMap.put(station.id, station.freq);
        if (!isNew) {
            Station old = mChannels.valueAt(index);
            isNew = old.freq != station.freq;
        }
        if (isNew) {
            mChannels.put(station.id, station);
            HandlerRadio.update(4, new int[]{station.id, station.freq});
        }
    }

    /**
     * Writes the id-to-frequency map and flushes it, so the table survives a restart and is
     * reloaded by openRadio.
     */
    void saveChannels() {
        shareUtils.putSparseIntArray(KEY_CHANNELS_MAP, mChannelsMap);
        shareUtils.flush(KEY_CHANNELS_MAP);
    }

    /**
     * Local index 3 becomes id 0x00010003 for FM and 3 for AM.
     */
    int indexLocal2Ui(int index, boolean isFM) {
        int id = isFM ? 0x00010000 + index : 0x0 + index;
        Log.e(TAG, ">>> indexLocal2Ui index : " + index + " to ui station id: " + id);
        return id;
    }

    /**
     * FM id 0x00010003 gives 3. AM id 2 gives 20, because REMOVE_PADDING is added. Ids at or above
     * 0x00020000, and negative ids, give 0.
     */
    int indexUi2Local(int index) {
        int localIndex = 0;
        if (index >= 0x00010000 && index < 0x00020000) {
            localIndex = index - 0x00010000;
        } else if (index >= 0x0 && index < 0x00010000) {
            localIndex = index - 0x0 + REMOVE_PADDING;
        }
        Log.e(TAG, "--------------->>> indexUi2Local index : " + index + " to local: " + localIndex);
        return localIndex;
    }

    /**
     * Starts following the accessory, screen and app-id events. Each event reruns handleAppid,
     * which opens or closes the radio as needed.
     */
    @Override
    public void cmdIn() {
        mHandler.removeCallbacks(handleAppid);
        EventMain.NE_ACC_ON.addNotify(handleAppid, 0);
        EventMain.NE_SCREEN_ON.addNotify(handleAppid, 0);
        EventMain.NE_APP_ID.addNotify(handleAppid, 1);
    }

    /**
     * Stops following those events and closes the device, whatever state it is in.
     */
    @Override
    public void cmdOut() {
        mHandler.removeCallbacks(handleAppid);
        EventMain.NE_ACC_ON.removeNotify(handleAppid);
        EventMain.NE_SCREEN_ON.removeNotify(handleAppid);
        EventMain.NE_APP_ID.removeNotify(handleAppid);
        closeRadio();
    }

    /**
     * Steps up by one step and wraps. Inside a valid OIRT range it uses the OIRT step and jumps
     * from the OIRT max to FmRang.CHINA.min. Otherwise, with mRang 8750–10800 step 10, 9000 goes
     * to 9010 and 10800 wraps to 8750.
     */
    @Override
    public void freqUp() {
        if (check()) {
            int freq = mFreq;
            if (isFmBand(mBand) && mAreaRang.oirt.isValid() && mAreaRang.oirt.contain(mFreq)) {
                if (mFreq >= mAreaRang.oirt.max)
                    freq = FmRang.CHINA.min;
                else
                    freq = Math.max(mAreaRang.oirt.min,
                            Math.min(mAreaRang.oirt.max, mFreq + mAreaRang.oirt.step));
            } else {
                if (mFreq >= mRang.max)
                    freq = mRang.min;
                else
                    freq = Math.max(mRang.min, Math.min(mRang.max, mFreq + mRang.step));
            }
            toFreq(freq);
        }
    }

    @Override
    public void freqDown() {
        if (check()) {
            int freq = mFreq;
            if (isFmBand(mBand) && mAreaRang.oirt.isValid() && mAreaRang.oirt.contain(mFreq)) {
                if (mFreq <= mAreaRang.oirt.min)
                    freq = FmRang.CHINA.max;
                else
                    freq = Math.max(mAreaRang.oirt.min,
                            Math.min(mAreaRang.oirt.max, mFreq - mAreaRang.oirt.step));
            } else {
                // At or below the range minimum it wraps to the maximum. With an OIRT range
                // present, a result outside FmRang.RUSSIA is replaced by the OIRT max, so stepping
                // down leaves the upper FM block into the OIRT block.
                if (mRang.min >= mFreq)
                    freq = mRang.max;
                else
                    freq = Math.min(mRang.max, Math.max(mRang.min, mFreq - mRang.step));
                if (isFmBand(mBand) && mAreaRang.oirt.isValid()
                        && !FmRang.RUSSIA.contain(freq))
                    freq = mAreaRang.oirt.max;
            }
            toFreq(freq);
        }
    }

    /**
     * On an FM band, an id below 0x00010000 is taken as a 1-based preset number, so 1 selects id
     * 0x00010000. The preset's frequency is tuned and its id becomes current. Unknown ids are
     * ignored.
     */
    @Override
    public void selectChannel(int stationId) {
        Log.e(TAG, "selectChannel----->>> mState : " + mState);
        if (check()) {
            if (isFmBand(mBand) && stationId < 0x00010000)
                stationId = indexLocal2Ui(stationId - 1, true);
            Station station = mChannels.get(stationId, null);
            Log.e(TAG, "selectChannel stationId : " + stationId + " station: " + station);
            if (station != null) {
                toFreq(station.freq);
                Log.e(TAG, "-------------------->>>station:  station.id: " + station.id);
                updateChannel(station.id);
            }
        }
    }

    /**
     * Stores the current frequency under the given id and persists the table at once.
     */
    @Override
    public void saveChannel(int stationId) {
        if (check()) {
            Station station = new Station(mFreq, 0);
            station.id = stationId;
            updateChannel(station);
            saveChannels();
        }
    }

    @Override
    public void seekUp() {
        // Pressing seek while a normal seek runs cancels it. Otherwise every other task is
        // stopped, and a new seek starts from mFreq 200 ms later. Nothing starts while closed,
        // because the checks return false.
        if (normalSeekRunner != null && mState == RADIO_STATE_SEEKING) {
            mHandler.removeCallbacks(normalSeekRunner);
            normalSeekRunner.stop();
            Utils.sleep(150);
            normalSeekRunner = null;
        } else if (checkScan() && checkSearch() && checkPtySeek() && checkTaSeek()) {
            normalSeekRunner = new SeekStationRunner(mFreq, true);
            normalSeekRunner.delay(200);
        }
    }

    @Override
    public void seekDown() {
        if (normalSeekRunner != null && mState == RADIO_STATE_SEEKING) {
            mHandler.removeCallbacks(normalSeekRunner);
            normalSeekRunner.stop();
            Utils.sleep(150);
            normalSeekRunner = null;
        } else if (checkScan() && checkSearch() && checkPtySeek() && checkTaSeek()) {
            normalSeekRunner = new SeekStationRunner(mFreq, false);
            normalSeekRunner.delay(200);
        }
    }

    @Override
    public void nextChannel() {
        // updateChannel(int) moves mChannelId first, so selectChannel tunes the new preset.
        updateChannel(nextChannelId());
        selectChannel(mChannelId);
    }

    @Override
    public void prevChannel() {
        updateChannel(prevChannelId());
        selectChannel(mChannelId);
    }

    /**
     * Overwrites the selected preset with the current frequency in memory only. The map is written
     * to storage by the next saveChannels call.
     */
    @Override
    public void save() {
        if (check()) {
            Station station = mChannels.get(mChannelId, null);
            if (station == null)
                return;
            // A copy, so updateChannel sees the changed frequency and reports it.
            station = new Station(station);
            station.freq = mFreq;
            station.strength = 0;
            Log.e(TAG, "----------------->>> save station : " + station);
            updateChannel(station);
        }
    }

    @Override
    public void scan() {
        if (mState != RADIO_STATE_CLOSED) {
            // A second call stops the running preset scan. Otherwise other tasks are stopped and
            // the scan starts 300 ms later.
            if (scanRunner != null) {
                checkScan();
            } else if (checkTaSeek() && checkSearch() && checkNormalSeek() && checkPtySeek()) {
                Log.e(TAG, "----------------->>> scan");
                scanRunner = new ScanRunner();
                mHandler.postDelayed(scanRunner, 300);
            }
        }
    }

    @Override
    public void band(int band) {
        if (check()) {
            Log.e(TAG, "---->> band value: " + band);
            int toBand = mBand;
            // -2 selects AM, -3 selects FM, and -4 (also reached from -1) toggles between FM_BAND1
            // and AM_BAND1. Each case calls band again with a UI value, which lands in band2Local.
            // For example, -2 gives band2Mcu(4) = 0, then band2Local(0), which selects AM_BAND1.
            switch (band) {
                case -1:
                    band(-4);
                    break;
                case -2:
                    toBand = AM_BAND1;
                    band(band2Mcu(toBand));
                    break;
                case -3:
                    toBand = FM_BAND1;
                    band(band2Mcu(toBand));
                    break;
                case -4:
                    toBand = mBand < AM_BAND1 ? AM_BAND1 : FM_BAND1;
                    band(band2Mcu(toBand));
                    break;
                default:
                    band2Local(band);
            }
        }
    }

    @Override
    public void area(int area) {
        // Accepts only 0 to mAreaMaxLimit - 1, and only a change. radioArea then rebuilds ranges
        // and presets.
        if (check() && area >= 0 && area < mAreaMaxLimit
                && mArea != area) {
            radioArea(area);
        }
    }

    @Override
    public void freq(int freqType, int value) {
        switch (freqType) {
            case 0:
                if (value >= 0 && value <= mRang.stepCnt) {
                    // Type 0 is a step index. With min 8750 and step 10, value 5 tunes 8800. Types
                    // 1 and 3 take an absolute frequency within mRang. Types 2 and 4 are ignored.
                    value = mRang.min + value * mRang.step;
                    toFreq(value);
                }
                break;
            case 1:
                if (value >= mRang.min && value <= mRang.max) {
                    toFreq(value);
                }
                break;
            case 2:
                break;
            case 3:
                if (value >= mRang.min && value <= mRang.max)
                    toFreq(value);
                break;
            case 4:
                break;

            default:
                break;
        }
    }

    @Override
    public void sensity(int sensType, int value) {
        switch (sensType) {
            case 0:
                int toAm = 0;
                // For AM, -1 raises and -2 lowers the value by one within the AM limits. With
                // mAmSens 47, -1 gives 48. A new value is persisted, flushed and reported.
                if (value == -1) {
                    toAm = Math.max(AM_SENS_MIN, Math.min(mAmSens + 1,
                            AM_SENS_MAX));
                } else if (value == -2) {
                    toAm = Math.min(AM_SENS_MAX, Math.max(mAmSens - 1,
                            AM_SENS_MIN));
                } else if (value >= AM_SENS_MIN && value <= AM_SENS_MAX) {
                    toAm = value;
                }
                Log.e(TAG, "------------AM mAmSens : " + mAmSens + " to value: " + toAm);
                if (toAm != mAmSens) {
                    mAmSens = toAm;
                    shareUtils.putInt(KEY_AM_SENS, toAm);
                    shareUtils.flush(KEY_AM_SENS);
                    HandlerRadio.sensityAm(toAm);
                }
                break;
            case 1:
                int toFm = 0;

                // without LOC the FM sensitivity never goes below 1
                if (value >= FM_SENS_MIN && value <= FM_SENS_MAX) {
                    if (value == 0 && !isLoc) {
                        value = 1;
                    }
                    // The clamp keeps an explicit value inside FM_SENS_MIN to FM_SENS_MAX. The -1
                    // and -2 branches below step by one with the same raised minimum.
                    toFm = Math.min(FM_SENS_MAX, Math.max(value, FM_SENS_MIN));
                } else if (value == -1) {
                    int min = FM_SENS_MIN;
                    if (min == 0 && !isLoc) {
                        min = 1;
                    }
                    toFm = Math.max(min, Math.min(mFmSens + 1, FM_SENS_MAX));
                } else if (value == -2) {
                    int min = FM_SENS_MIN;
                    if (min == 0 && !isLoc) {
                        min = 1;
                    }
                    toFm = Math.min(FM_SENS_MAX, Math.max(mFmSens - 1, min));
                }
                Log.e(TAG, "------------FM mFmSens : " + mFmSens + " to value: " + toFm);
                if (toFm != mFmSens) {
                    mFmSens = toFm;
                    shareUtils.putInt(KEY_FM_SENS, toFm);
                    shareUtils.flush(KEY_FM_SENS);
                    HandlerRadio.sensityFm(toFm);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the flag changes. getFmSens and getAmSens pick it up at the next seek or scan, and it
     * is not persisted.
     */
    @Override
    public void autoSensity(int onOff) {
        boolean isAuto = onOff == 1;
        if (isAutoSens != isAuto) {
            isAutoSens = isAuto;
            HandlerRadio.autoSensity(isAutoSens ? 1 : 0);
        }
    }

    @Override
    public void rdsEnable(int onOff) {
        if (check()) {
            int toRds = (onOff == 1) ? 1 : 0;
            callSystemCtrl(21, FUN_SET_RDSENABLE, toRds);
            // The flag follows what the device reports after command 21, not the requested value.
            boolean result = getRdsEnable();
            if (isRdsEnable != result) {
                isRdsEnable = result;
            }
            HandlerRadio.rdsEnable(isRdsEnable ? 1 : 0);
        }
    }

    /**
     * A missing key reads back as -1, and the PROP_RADS_STATE property is used instead. Any other
     * value counts as enabled only when it is 1.
     */
    boolean getRdsEnable() {
        int ret = getSystemCtrlState(22, FUN_SET_RDSENABLE, -1);
        Log.e(TAG, "------------------>>>  getRdsEnable  ret: " + ret);
        boolean result = false;
        if (ret == -1)
            result = Utils.equals("on", Utils.getPropForString(PROP_RADS_STATE, ""));
        else
            result = ret == 1;
        return result;
    }

    @Override
    public void stero(int onOff) {
        Log.e(TAG, "---->> stero: to value: " + onOff);
        // 2 toggles the current stereo setting. Other values are ignored.
        switch (onOff) {
            case 0:
                setStero(false);
                break;
            case 1:
                setStero(true);
                break;
            case 2:
                setStero(!isStereo);
                break;
            default:
                break;
        }
    }

    @Override
    public void loc(int onOff) {
        if (check()) {
            boolean isOpen = false;
            // 2 toggles. Values other than 0, 1 and 2 leave isOpen false, which turns LOC off.
            switch (onOff) {
                case 0:
                    isOpen = false;
                    break;
                case 1:
                    isOpen = true;
                    break;
                case 2:
                    isOpen = !isLoc;
                    break;
                default:
                    break;
            }
            if (isLoc != isOpen) {
                isLoc = isOpen;
                HandlerRadio.loc(isLoc ? 1 : 0);
            }
        }
    }

    @Override
    public void rdsAfEnable(int onOff) {
        // Compares against the device's AF state, not the cached flag. It reports and records the
        // new value before sending command 24.
        if (isRdsSupport && isRdsEnable) {
            final int toAf = onOff == 1 ? 1 : 0;
            int state = getSystemCtrlState(26, FUN_GET_RDS_AF);
            Log.e(TAG, "---->> rdsAfEnable: to value: " + onOff + " toVar: " + toAf + " state: "
                    + state);
            if (toAf != state) {
                HandlerRadio.rdsAfEnable(toAf);
                isRdsAfEnable = toAf == 1;
                callSystemCtrl(24, FUN_SET_RDS_PARAM, toAf);
            }
        }
    }

    @Override
    public void rdsTaEnable(int onOff) {
        if (isRdsSupport && isRdsEnable) {
            final int toVar;
            switch (onOff) {
                case 0:
                    toVar = 0;
                    break;
                case 1:
                    toVar = 1;
                    break;
                case 2:
                    toVar = isRdsTaEnable ? 0 : 1;
                    break;
                default:
                    toVar = 0;
                    break;
            }
            Log.e(TAG, "-------------->>> rdsTaEnable toVar : " + toVar);
            // Only sends command 23. isRdsTaEnable is left alone here; setTaEnable is what updates
            // it and starts or stops the TA seek task.
            if (toVar != (isRdsTaEnable ? 1 : 0))
                callSystemCtrl(23, FUN_SET_RDS_PARAM, toVar);
        }
    }

    /**
     * Disabling stops the TA runner through checkTaSeek when DataRadio.sRdsTaSeek is 1, otherwise
     * just unschedules it, and then drops it. Enabling stops the other tasks, reuses an enabled
     * runner or makes a new TA seek (cmdid 28), and runs it after 300 ms.
     */
    public void checkTaTask(boolean isEnable) {
        Log.e(TAG, "-------------->>> checkTaTask enable : " + isEnable);
        if (!isEnable && taSeekRunner != null) {
            if (DataRadio.sRdsTaSeek == 1)
                checkTaSeek();
            else
                mHandler.removeCallbacks(taSeekRunner);
            taSeekRunner = null;
        } else if (isEnable) {
            check();
            Log.e(TAG, "-------------->>> 01 checkTaTask enable : " + isEnable);
            if (taSeekRunner == null || !taSeekRunner.isEnable)
                taSeekRunner = new SeekStationRunner(mFreq, 28);
            taSeekRunner.delay(300);
        }
    }

    @Override
    public void rdsPtyEnable(int value) {
        if (check()) {
            if (isRdsSupport && isRdsEnable) {
                setPtyEnable(value);
            }
        }
    }

    @Override
    public void search(int onOff) {
        if (searchRunner != null) {
            checkSearch();
        } else if (checkScan() && checkTaSeek() && checkNormalSeek() && checkPtySeek()) {
            Log.e(TAG, "----------------->>> search");
            // A second call stops the running search. Otherwise the search covers the whole
            // current band family from mRang.min after 300 ms; onOff is not read.
            searchRunner = new SearchRunner(isFmBand(mBand) ? FM_BAND1 : AM_BAND1, mRang.min);
            mHandler.postDelayed(searchRunner, 300);
        }
    }

    @Override
    public void sortType(int type) {

    }

    @Override
    public void airLine(int onOff) {
        switch (onOff) {
            case 0:
                ToolkitDev.writeMcu(1, 0, 0x62);
                break;
            case 1:
                ToolkitDev.writeMcu(1, 0, 0x63);
                break;
            case 2:
                // 2 flips the value based on DataRadio.sAirLine and sends the result through the 0
                // or 1 case.
                airLine(DataRadio.sAirLine == 0 ? 1 : 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void powerOn(int onOff) {

    }

    @Override
    public void freq(int freq) {
        if (check())
            toFreq(freq);
    }

    /**
     * Every FM shortcut passes 0x00010000, which band2Local maps to FM_BAND1. The AM shortcuts
     * pass 0, which maps to AM_BAND1.
     */
    @Override
    public void fm1() {
        band(0x00010000);
    }

    @Override
    public void fm2() {
        band(0x00010000);
    }

    @Override
    public void fm3() {
        band(0x00010000);
    }

    @Override
    public void am1() {
        band(0x0);
    }

    @Override
    public void am2() {
        band(0x0);
    }

    @Override
    public void transit(int update, int[] ints, float[] floats, String[] strings) {

    }

    /**
     * Replays the current preset table to a newly registered callback. Code 4 sends id and
     * frequency pairs, and code 14 sends id and RDS text. Other codes return false.
     */
    @Override
    public boolean onRegister(IModuleCallback callback, int updateCode) {
        boolean result = true;
        ModuleCallbackList callbackList = ModuleRadio.getInstnace().getCallbackList();
        switch (updateCode) {
            case 4:
                int cnt = mChannels.size();
                for (int index = 0; index < cnt; index++) {
                    Station s = mChannels.valueAt(index);
                    if (s != null) {
                        callbackList.updateForCallBack(callback, updateCode, new int[]{
                                s.id, s.freq});
                    }
                }
                break;
            case 14:
                cnt = mChannels.size();
                for (int index = 0; index < cnt; index++) {
                    Station s = mChannels.valueAt(index);
                    if (s != null) {
                        callbackList.updateForCallBack(callback, updateCode, s.id, s.rdsText);
                    }
                }
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * FM_BAND1 to FM_BAND3 map to 0x00010000 to 0x00010002, and AM_BAND1 and AM_BAND2 map to 0 and
     * 1. Any other value gives 0x00010000.
     */
    int band2Mcu(int local) {
        int mcu = 0x00010000;
        if (local >= FM_BAND1 && local <= FM_BAND3)
            mcu += local - 1;
        else if (local >= AM_BAND1 && local <= AM_BAND2)
            mcu = local - 0x0 - 4;
        return mcu;
    }

    void band2Local(int mcu) {
        int toBand = FM_BAND1;
        // Inverse of band2Mcu. UI values 0 and 1 give AM bands 4 and 5, and 0x00010000 to
        // 0x00010002 give FM bands 1 to 3. Anything else falls back to FM_BAND1.
        if (mcu >= 0 && mcu < 0 + 2)
            toBand = mcu + 0x0 + 4;
        else if (mcu >= 0x00010000 && mcu < 0x00010000 + 3)
            toBand = mcu - 0x00010000 + 1;
        Log.e(TAG, "---->> band2Local mBand = " + mBand + " to localBand = " + toBand
                + " to UI value: " + mcu);
        if (toBand != mBand) {
            mBand = toBand;
            shareUtils.putInt(KEY_BAND, mBand);
            shareUtils.flush(KEY_BAND);
            // Selects the first preset id of the new band family.
            updateChannel(isFmBand(mBand) ? 0x00010000 : 0x0);

            HandlerRadio.band(mcu);
            FmRang rang;
            if (isFmBand(mBand)) {
                if (mAreaRang.oirt.isValid())
                    rang = new FmRang(mAreaRang.oirt.min, mAreaRang.fm.max, mAreaRang.fm.step);
                else
                    rang = mAreaRang.fm;
            } else
                rang = mAreaRang.am;
            // FM1 and FM2 share a range, so switching between them keeps mFreq. Switching between
            // FM and AM loads that band's stored frequency, with the range minimum as default, and
            // tunes it.
            if (!rang.equals(mRang)) {
                mRang = rang;
                HandlerRadio.update(16, new int[]{mRang.min, mRang.max,
                        mRang.step, mRang.stepCnt});
                mFreq = shareUtils.getInt(KEY_FREQ + mArea * 100 + mBand * 10, mRang.min);
                toFreq(mFreq);
            }
        }
    }

    void setTpState(int state) {
        isRdsTp = state == 1;
        HandlerRadio.rdsTp(isRdsTp ? 1 : 0);
    }

    /**
     * The flag is updated before checkTaTask, which starts or stops the TA seek based on it, and
     * before the value is reported.
     */
    void setTaEnable(int state) {
        boolean isOpen = state == 1;
        if (isRdsTaEnable != isOpen) {
            isRdsTaEnable = isOpen;
        }
        checkTaTask(isRdsTaEnable);
        HandlerRadio.rdsTaEnable(isRdsTaEnable ? 1 : 0);
    }

    /**
     * Acts only on a change while RDS and TA are both enabled. When the state drops to 0, an idle
     * radio's TA runner is stopped and dropped unless DataRadio.sRdsTaSeek is 1; when that setting
     * is 0, a TA seek is scheduled 20 s later. When the state becomes 1, a pending TA seek is
     * unscheduled. The state is reported in every case.
     */
    void setTaState(int state) {
        if (rdsTa != state) {
            rdsTa = state;
            if (isRdsEnable && isRdsTaEnable) {
                Log.e(TAG, "-------------->>> setTaState state : " + state);
                if (rdsTa == 0) {
                    if (mState == RADIO_STATE_IDLE && DataRadio.sRdsTaSeek != 1) {
                        checkTaSeek();
                        taSeekRunner = null;
                    }
                    if (DataRadio.sRdsTaSeek == 0) {
                        Log.e(TAG, "-------------->>> 00 setTaState state : " + state);
                        if (taSeekRunner == null || !taSeekRunner.isEnable)
                            taSeekRunner = new SeekStationRunner(mFreq, 28);
                        taSeekRunner.delay(20000);
                    }
                } else if (rdsTa == 1 && taSeekRunner != null) {
                    mHandler.removeCallbacks(taSeekRunner);
                }
            }
        }
        HandlerRadio.rdsTa(state);
    }

    void setPtyId(int pty, boolean isSeek) {
        Log.e(TAG, "---->> setPtyId ptyIndex = " + ptyIndex + " to pty = " + pty + "  mState: "
                + mState);
        if (mState == RADIO_STATE_CLOSED)
            return;
        int value = getSystemCtrlState(22, "PTYconfig", ptyIndex);
        Log.e(TAG, "---->> setPtyId ptyIndex = " + ptyIndex + " to pty = " + pty + "  value: "
                + value);
        // A nonzero index turns PTY on. The index is persisted without a flush.
        if (ptyIndex != pty) {
            ptyIndex = pty;
            isRdsPtyEnable = ptyIndex > 0;
            shareUtils.putInt(KEY_PTY_INDEX, ptyIndex);
        }
        Log.e(TAG, "setPtyId ptyIndex = " + ptyIndex + " to pty = " + pty + "  toSeek: " + isSeek
                + " isRdsPtyEnable :" + isRdsPtyEnable);
        // With isSeek and RDS on, other tasks are stopped, the TA seek is pushed back 20 s, and a
        // PTY seek (cmdid 29) starts 300 ms later if PTY is enabled.
        if (isSeek && isRdsEnable) {
            check();
            if (isRdsTaEnable && taSeekRunner != null)
                taSeekRunner.continueNextDelay();
            if (isRdsEnable && isRdsPtyEnable) {
                ptySeekRunner = new SeekStationRunner(mFreq, 29);
                ptySeekRunner.delay(300);
            }
        }
        HandlerRadio.ptyId(ptyIndex);
    }

    /**
     * 0 clears the index, 1 keeps it, and 2 advances it, wrapping to 0 at 41. Values above 2
     * select value - 3, so 10 selects 7; results of 41 or more keep the current index. The change
     * applies only when native command 25 returns 0.
     */
    void setPtyEnable(int value) {
        int toVar = ptyIndex;
        switch (value) {
            case 0:
                toVar = 0;
                break;
            case 1:
                break;
            case 2:
                toVar++;
                if ((toVar) >= 41)
                    toVar = 0;
                break;
            default:
                toVar = value > 2 ? value - 3 : ptyIndex;
                if ((toVar) >= 41)
                    toVar = ptyIndex;
                break;
        }
        Log.e(TAG, "------------>>> ptyIndex to value : " + toVar);
        if (toVar != ptyIndex) {
            Log.e(TAG, "------------>>> ptyIndex to value : " + toVar);
            if (callSystemCtrl(25, FUN_SET_RDS_PARAM, toVar) == 0)
                setPtyId(toVar, true);
        }
    }

    String getPsNameByFreq(int freq) {
        return "";
    }

    /**
     * The "PS:" prefix is added only for non-empty text with RDS on and an FM band. Otherwise an
     * empty string is sent, which clears the display.
     */
    void setPsName(String psName) {
        psName = isRdsEnable && isFmBand(mBand) && !Utils.isEmptyStr(psName) ? "PS:" + psName : "";
        HandlerRadio.psText(psName);
    }

    /**
     * Reads the text through native command 31 and maps the bytes through the FmService.rdsTable
     * character table, with "ascii" for direct decoding. Any exception during mapping leaves the
     * empty string.
     */
    String getRdsText() {
        String text = "";
        Bundle inparam = new Bundle();
        Bundle outparam = new Bundle();
        int ret = fm.systemCtrl(31, inparam, outparam);
        if (ret == 0) {
            int textsize = outparam.getInt(FUN_GET_RDS_TEXTSIZE);
            if (textsize == 0) {
                text = "";
            }
            try {
                byte[] codes = outparam.getByteArray(FUN_GET_RDS_TEXT);
                if (codes != null) {
                    text = fixRdsText(Utils.bytes2Ints(codes), FmService.rdsTable, "ascii");
                } else {
                    text = "";
                }
            } catch (Exception e) {
            }
        }
        Log.e(TAG, "------------>>> RdsText : " + text);
        return text;
    }

    void notifyPtyText() {
        HandlerRadio.rdsText(getRdsText());
    }

    /**
     * Polls stereo state every second on the worker thread once started by setStero. It reposts
     * itself even while closed, and setStero(false) removes it.
     */
    final Runnable handleStMono = new Runnable() {

        @Override
        public void run() {
            if (mState != RADIO_STATE_CLOSED)
                notifyStMono();
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * FM only. It reports 0 while force-mono is set. Otherwise it reports 1 when command 9 returns
     * 1 for the stereo key and 2 for any other value.
     */
    void notifyStMono() {
        if (isFmBand(mBand)) {
            int stState = 0;
            int stOpen = getSystemCtrlState(19, FUN_GET_FORCEMONO);
            if (stOpen == 0) {
                int monoState = getSystemCtrlState(9, FUN_GET_STERO);
                if (monoState == 1)
                    stState = 1;
                else
                    stState = 2;
            }
            HandlerRadio.stereo(stState);
        }
    }

    boolean check() {
        // Each checker returns false only when closed, so a closed radio stops at the first one.
        // When open, all four run and each stops its task. The result is true when any reported
        // closed.
        boolean result = !checkScan() || !checkSearch() || !checkNormalSeek() || !checkPtySeek();
        if (!result) {
            // A live TA task is halted only when DataRadio.sRdsTaSeek is 1 and is then rescheduled
            // 20 s out. Without one, checkTaSeek runs.
            boolean hasTaTask = isRdsTaEnable && taSeekRunner != null;
            if (hasTaTask) {
                if (DataRadio.sRdsTaSeek == 1)
                    taSeekRunner.stop();
                Utils.sleep(150);
                taSeekRunner.continueNextDelay();
            } else
                checkTaSeek();
        }
        return !result;
    }

    /**
     * Returns false only when closed. Otherwise it stops and drops the search runner, then waits
     * 150 ms. The other check* helpers follow the same pattern.
     */
    boolean checkSearch() {
        boolean isEnable = true;
        if (mState == RADIO_STATE_CLOSED) {
            isEnable = false;
        } else if (searchRunner != null) {
            mHandler.removeCallbacks(searchRunner);
            searchRunner.stop();
            searchRunner = null;
            Utils.sleep(150);
        }
        return isEnable;
    }

    boolean checkScan() {
        boolean isEnable = true;
        if (mState == RADIO_STATE_CLOSED) {
            isEnable = false;
        } else if (scanRunner != null) {
            mHandler.removeCallbacks(scanRunner);
            scanRunner.stop();
            scanRunner = null;
            Utils.sleep(150);
        }
        return isEnable;
    }

    boolean checkTaSeek() {
        boolean isEnable = true;
        if (mState == RADIO_STATE_CLOSED) {
            isEnable = false;
        } else if (taSeekRunner != null) {
            // The TA runner is stopped but kept, so check() and toFreq can reschedule it with
            // continueNextDelay.
            mHandler.removeCallbacks(taSeekRunner);
            taSeekRunner.stop();
            Utils.sleep(150);
        }
        return isEnable;
    }

    boolean checkNormalSeek() {
        boolean isEnable = true;
        if (mState == RADIO_STATE_CLOSED) {
            isEnable = false;
        } else if (normalSeekRunner != null) {
            mHandler.removeCallbacks(normalSeekRunner);
            normalSeekRunner.stop();
            normalSeekRunner = null;
            Utils.sleep(150);
        }
        return isEnable;
    }

    boolean checkPtySeek() {
        boolean isEnable = true;
        if (mState == RADIO_STATE_CLOSED) {
            isEnable = false;
        } else if (ptySeekRunner != null) {
            mHandler.removeCallbacks(ptySeekRunner);
            ptySeekRunner.stop();
            ptySeekRunner = null;
            Utils.sleep(150);
        }
        return isEnable;
    }

    /**
     * Sends the current range to one callback under update code 16, the same format radioArea and
     * band2Local broadcast.
     */
    public void radioInfo(IModuleCallback cmdBack) throws RemoteException {
        cmdBack.update(16, new int[]{mRang.min, mRang.max, mRang.step,
                mRang.stepCnt}, null, null);
    }

    /**
     * Base for the background runners. stop() returns whether it changed anything.
     */
    class Task implements Runnable {
        @Override
        public void run() {
        }

        public boolean stop() {
            return false;
        }
    }

    /**
     * Preset preview. Every 3 s it advances to the next preset of its band, tunes it and reports
     * the id, and stops after returning to the starting mChannelId. With fmCnt 3 and a start at
     * 0x00010001, it plays 0x00010002, 0x00010000 and then 0x00010001 before stopping.
     */
    class ScanRunner extends Task {
        /**
         * Captured when the runner is created, so it starts from the preset selected at that
         * moment.
         */
        int channelId = mChannelId;
        boolean isFm = false;

        ScanRunner() {
            isFm = isFmBand(mBand);
        }

        @Override
        public void run() {
            if (mState != RADIO_STATE_SCANNING)
                mState = RADIO_STATE_SCANNING;
            HandlerRadio.scan(1);
            mHandler.removeCallbacks(this);
            if (isFm) {
                if (channelId >= 0x00010000 && channelId < 0x00010000 + fmCnt - 1)
                    channelId = channelId + 1;
                else
                    channelId = 0x00010000;
            } else {
                if (channelId >= 0 && channelId < 0 + amCnt - 1)
                    channelId = channelId + 1;
                else
                    channelId = 0;
            }
            Station station = mChannels.get(channelId, null);
            Log.e(TAG, "Scan Channel nextId : " + channelId + " station: " + station);
            if (station != null) {
                // Passing searching lets the tune through while the state is SCANNING rather than
                // idle, and it skips cancelling tasks, which would stop this runner.
                toFreq(station.freq, false, mState == RADIO_STATE_SCANNING, true);
                HandlerRadio.channel(station.id);
            }
            if (channelId == mChannelId) {
                stop();
            } else {
                if (mState == RADIO_STATE_SCANNING)
                    mHandler.postDelayed(this, 3000);
            }
        }

        @Override
        public boolean stop() {
            boolean result = false;
            Log.e(TAG, "Scan Channel stop!! mState : " + mState);
            mHandler.removeCallbacks(this);
            if (mState != RADIO_STATE_CLOSED) {
                HandlerRadio.scan(0);
                // Stopping mid-scan makes the last previewed preset current and returns the state
                // to idle.
                if (mState != RADIO_STATE_IDLE) {
                    updateChannel(channelId);
                    mState = RADIO_STATE_IDLE;
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * One-shot full-band search through autoScan. stop() sets isEnable false and state idle, which
     * also makes a running autoScan discard its result.
     */
    class SearchRunner extends Task {
        int band = FM_BAND1;
        boolean isEnable = true;
        int cmdid = -1;
        float startFreq;

        public SearchRunner(int band, float startFreq) {
            super();
            this.band = band;
            this.startFreq = startFreq;
        }

        @Override
        public void run() {
            if (isEnable) {
                // FM starts are divided by 10, so a range minimum of 8750 becomes 875. AM starts
                // are passed unchanged.
                int start = (int) (isFmBand(band) ? startFreq / 10f : startFreq);
                HandlerRadio.searchState(1);
                boolean result = autoScan(band, start);
                Log.e(TAG, "-------------------->>>>  SearchRunner start: " + start
                        + " result: " + result);
                // On success the first preset of the band is selected. Otherwise the previous
                // frequency is retuned.
                if (result) {
                    selectChannel(isFmBand(band) ? 0x00010000 : 0x0);
                } else {
                    toFreq(mFreq);
                }
            }
        }

        @Override
        public boolean stop() {
            boolean result = false;
            if (mState != RADIO_STATE_CLOSED) {
                mHandler.removeCallbacks(this);
                isEnable = false;
                Log.e(TAG, "-------------- remove SearchRunner : " + this + " mState : " + mState);
                // Stops the native scan only while a task holds the state, then resets it to idle
                // and reports searchState 0.
                if (mState != RADIO_STATE_IDLE) {
                    fm.opStopScan();
                    Log.e(TAG, "-------------- opStopScan SearchRunner : " + this);
                    mState = RADIO_STATE_IDLE;
                    HandlerRadio.searchState(0);
                    result = true;
                }
            }
            return result;
        }
    }

    // cmdid: 6 normal seek, 28 TA seek, 29 PTY seek
    class SeekStationRunner extends SearchRunner {
        /**
         * Seek direction. It is null for TA and PTY seeks, which findStation then sends without a
         * direction.
         */
        Boolean up = null;

        /**
         * The band is taken from mBand when the runner is created.
         */
        public SeekStationRunner(float startFreq, Boolean up, int cmdid) {
            super(mBand, startFreq);
            this.up = up;
            this.cmdid = cmdid;
        }

        public SeekStationRunner(float startFreq, boolean up) {
            this(startFreq, up, 6);
        }

        public SeekStationRunner(float startFreq, int cmdid) {
            this(startFreq, null, cmdid);
        }

        @Override
        public void run() {
            if (isEnable && DataMain.sAppId == 1) {
                // Starts from the current mFreq rather than startFreq. FM 8750 becomes (87500 + 2)
                // / 1000 = 87.502, and values of 5000 or less are passed as they are.
                float start = mFreq > 5000 ? (mFreq * 10 + 2) / 1000f : mFreq;
                mHandler.removeCallbacks(this);
                // TA and PTY seeks that were switched off in the meantime only retune mFreq.
                if (cmdid == 28 && !isRdsTaEnable) {
                    toFreq(mFreq);
                    return;
                }
                if (cmdid == 29 && !isRdsPtyEnable) {
                    toFreq(mFreq);
                    return;
                }
                Log.e(TAG, "---->> SeekStationRunner startFreq : " + startFreq + " cmdid : " + cmdid
                        + "  task:" + this);
                float[] stations = findStation(mBand, start, up, cmdid);
                Log.e(TAG, "---->> findStation stations : "
                        + (stations == null ? "NULL" : stations.length) + " isEnable: " + isEnable
                        + " ptySeekRunner: " + ptySeekRunner);
                if (Utils.checkIndex(stations, 0)) {
                    // Results below 2000 are multiplied by 100, so 98.5 becomes 9850. Larger
                    // values are used as they are.
                    int freq = (int) (stations[0] < 2000 ? stations[0] * 100 : stations[0]);
                    Log.e(TAG, "---->> findStation findStation : " + freq);
                    toFreq(freq);
                    // After a normal or PTY hit with TA on, this runner is disabled and a TA seek
                    // (reused or new) is scheduled 20 s later.
                    if (cmdid != 28 && isRdsTaEnable) {
                        isEnable = false;
                        if (taSeekRunner == null)
                            taSeekRunner = new SeekStationRunner(mFreq, 28);
                        taSeekRunner.delay(20000);
                    }
                } else if (!isEnable) {
                    // A stopped runner with no result returns without retuning.
                    return;
                } else {
                    // With no station found, the old frequency is retuned unless another seek kind
                    // is pending. A TA seek then reschedules itself if it is the current TA
                    // runner; otherwise it is disabled and replaced.
                    boolean ptyToSeek = cmdid == 29
                            && normalSeekRunner == null;
                    boolean normalToSeek = cmdid == 6 && ptySeekRunner == null;
                    boolean taToSeek = cmdid == 28 && ptySeekRunner == null
                            && normalSeekRunner == null;
                    if (ptyToSeek || normalToSeek || taToSeek) {
                        toFreq(mFreq);
                    }
                    if (DataMain.sAppId == 1 && isRdsTaEnable && cmdid == 28) {
                        if (taSeekRunner == this) {
                            continueNextDelay();
                        } else {
                            isEnable = false;
                            taSeekRunner = new SeekStationRunner(mFreq, 28);

                            taSeekRunner.delay(20000);
                        }
                    }
                }

            }
        }

        /**
         * Pushes the next run of this seek to 20 s from now.
         */
        public void continueNextDelay() {
            mHandler.removeCallbacks(this);
            delay(20000);
        }

        /**
         * Posts the runner on the worker handler after the given delay.
         */
        public void delay(long time) {
            Log.e(TAG, "---->> Seek Task:" + this + " id: : " + cmdid + " isEnable:" + isEnable
                    + " delay time: " + time);
            mHandler.postDelayed(this, time);
        }

        /**
         * Unlike SearchRunner.stop, isEnable stays true and no search state is reported, so a
         * stopped TA runner can be rescheduled.
         */
        @Override
        public boolean stop() {
            boolean result = false;
            if (mState != RADIO_STATE_CLOSED) {
                mHandler.removeCallbacks(this);
                Log.e(TAG, "-------------- remove SeekStationRunner : " + this + " cmdId: " + cmdid
                        + " mState : " + mState);
                if (mState != RADIO_STATE_IDLE) {
                    fm.opStopScan();
                    Log.e(TAG, "-------------- opStopScan SeekStationRunner : " + this + " cmdId: "
                            + cmdid);
                    mState = RADIO_STATE_IDLE;
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Changes the current preset, persists it without a flush and notifies the UI. The same id is
     * ignored.
     */
    private void updateChannel(int channelId) {
        if (mChannelId != channelId) {
            mChannelId = channelId;
            shareUtils.putInt(KEY_CHANNEL, mChannelId);
            HandlerRadio.channel(channelId);
        }
    }

    /**
     * Stops tasks, wipes every stored preference and the preset table, and turns the RDS and
     * stereo flags off. loadData then re-reads defaults, and because the table is empty radioArea
     * rebuilds the default presets. Auto sensitivity is switched on, every setting is reported and
     * mFreq is retuned.
     */
    @Override
    public void reset() {
        check();
        shareUtils.clear();
        targetFreq = 0;
        isStereo = false;
        isRdsEnable = false;
        isRdsAfEnable = false;
        isRdsTaEnable = false;
        isRdsPtyEnable = false;
        isRdsPs = false;
        isRdsTp = false;
        mChannels.clear();
        mChannelsMap.clear();
        HandlerRadio.update(4, new int[]{-1, -1});
        loadData();
        // Pushes the reloaded RDS setting to the device only when RDS is supported.
        if (isRdsSupport)
            rdsEnable(isRdsEnable ? 1 : 0);
        autoSensity(1);
        HandlerRadio.rdsEnable(isRdsEnable ? 1 : 0);
        HandlerRadio.sensityFm(mFmSens);
        HandlerRadio.sensityAm(mAmSens);
        HandlerRadio.ptyId(ptyIndex);
        HandlerRadio.stereo(isStereo ? 1 : 0);
        HandlerRadio.isSupportAm(isAmSupport ? 1 : 0);
        HandlerRadio.supportArea(isAreaSupport ? 1 : 0);
        HandlerRadio.rdsAfEnable(isRdsAfEnable ? 1 : 0);
        HandlerRadio.rdsTaEnable(isRdsTaEnable ? 1 : 0);
        HandlerRadio.rdsTp(isRdsTp ? 1 : 0);
        toFreq(mFreq);
        HandlerRadio.channel(mChannelId);
    }

    /**
     * Parses the raw JSON resource into RdsTextChars with Gson. Any error leaves it null. Each
     * table then rebuilds its lookup map.
     */
    private void loadRdsTextChars() {
        InputStream is = null;
        try {
            is = App.getInstance().getResources().openRawResource(R.raw.rds_chars_table);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            Gson gson = new Gson();
            rdsTextChars = gson.fromJson(br, RdsTextChars.class);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        if (rdsTextChars != null) {
            Log.e(TAG, "---->> RdsTextChars size : " + rdsTextChars.tables.size());
            for (RdsTextChars.CharTable tb : rdsTextChars.tables) {
                tb.rebuildMap();
                Log.e(TAG, "---->> RdsTextChar : " + tb);
            }
        } else
            Log.e(TAG, "---->> RdsTextChars is NULL ");
    }

    /**
     * Each character becomes a two-digit upper-case hex key looked up in the named table, so 'A'
     * looks up "41". Empty text gives "", an empty table name returns the text unchanged, and an
     * unknown table name gives "".
     */
    protected String fixRdsText(String text, String table) {
        String rdsStr = "";
        if (Utils.isEmptyStr(text))
            return rdsStr;
        if (Utils.isEmptyStr(table)) {
            rdsStr = text;
            return rdsStr;
        }
        StringBuffer rdsText = new StringBuffer();
        RdsTextChars.CharTable charTable = null;
        for (RdsTextChars.CharTable tb : rdsTextChars.tables) {
            if (Utils.equals(tb.table, table)) {
                charTable = tb;
                break;
            }
        }
        if (charTable != null) {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                rdsText.append(charTable.getValue(String.format("%02X", (int) ch)));
            }
        }
        rdsStr = rdsText.toString();
        return rdsStr;
    }

    protected String fixRdsText(int[] codes, String table, String charset) {
        String rdsStr = "";
        // An empty code array or empty table name falls back to plain decoding with the charset. A
        // decoding failure leaves "".
        if (!Utils.checkIndex(codes, 0) || Utils.isEmptyStr(table)) {
            try {
                rdsStr = new String(Utils.ints2Bytes(codes), charset);
            } catch (Exception e) {
            }
            return rdsStr;
        }
        StringBuffer rdsText = new StringBuffer();
        RdsTextChars.CharTable charTable = null;
        for (RdsTextChars.CharTable tb : rdsTextChars.tables) {
            if (Utils.equals(tb.table, table)) {
                charTable = tb;
                break;
            }
        }
        if (charTable != null) {
            for (int i = 0; i < codes.length; i++) {
                int code = codes[i];
                // %02X pads to at least two digits, so code 10 looks up "0A" and code 300 looks up
                // "12C".
                rdsText.append(charTable.getValue(String.format("%02X", code)));
            }
        }
        rdsStr = rdsText.toString();
        return rdsStr;
    }

    /**
     * Mirrors the last openRadio or closeRadio outcome.
     */
    public boolean isInitialized() {
        return isInitialized;
    }
}
