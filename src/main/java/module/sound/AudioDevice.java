/*
 * Drives a car-audio sound processor: it turns shared app, Bluetooth, canbus and sound state into
 * per-stream volumes, EQ tables, balance/fade presets and amp mute commands. The constructor
 * starts a private handler thread and builds the Runnable and INotify tasks. cmdIn hooks setupTask
 * to the ACC, MCU and screen events. On power-up setupTask posts initIc, which loads stored
 * settings and subscribes the EQ, app, phone, driver-side, speed and sleep tasks; on power-down it
 * unsubscribes them and marks the device unloaded. updateVolume computes every stream level,
 * pushes most of them into DataStream and hands the main and mix levels to the subclass through
 * applyVolume and setMixVolume, while settings are kept in settingStore under STORE ordinals.
 */
package module.sound;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import amp.AmpManager;

import bsp.HandlerBsp;

import module.bt.HandlerBt;
import module.bt.EventBt;
import module.bt.DataBt;

import module.canbus.EventCanbus;

import plugins.CarLink;

import chip.HandlerChip;

import app.ToolkitApp;
import app.ObjApp;
import app.DataStream;

import com.valdetra.ipc.IModuleCallback;

import module.radio.DataRadio;
import module.canbus.DataCanbus;

import module.main.EventMain;
import module.main.DataMain;
import module.main.ModuleMain;


import util.Print;
import util.HandlerNotRemove;
import util.INotify;
import util.SharedPreferencesUtils;
import util.EventUtil;
import util.Utils;
import util.Tick;

import base.Configure;

import plugins.BusKtv;

import dev.ToolkitDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频设备抽象类（音效处理器默认实现）
 */
public abstract class AudioDevice extends CmdSoundBase implements Runnable {
    /**
     * Shared table of device volume values indexed by volume step; index 0 is the bottom entry and
     * getVolumeDelta reads entries 1 and 2, so a non-empty table needs at least three entries.
     */
    public static int[] mainVolTable;
    /**
     * EQ mode numbers handled as user-editable custom modes; toEqStore maps each one to its own
     * EQ_CUSTOME_* store key, and isCustomMode compares by value.
     */
    public static ArrayList<Integer> customModes;
    /**
     * Balance/fade pair that applyFieldMode sends for mode 0; balFadeTask replaces this array and
     * balFadeRear whenever the driver side changes.
     */
    public static int[] balFadeFront;
    public static int[] balFadeRear;
    /**
     * Pairs sent by applyFieldMode for mode 2 (and any unlisted mode) and for mode 3.
     */
    public static final int[] fieldModeDefault;
    public static final int[] fieldModeThird;
    /**
     * Duration hint passed to requestAudioFocus; 2 is the platform's AUDIOFOCUS_GAIN_TRANSIENT.
     */
    public static int audioFocusGain;
    /**
     * Upper clamp for volOffsetLevel in envVolOffsetLevel and loadSettings.
     */
    public static int maxVolOffsetLevel;
    public static boolean flagEnabled;
    public final boolean active;
    /**
     * Stored EQ arrays keyed by mode number; nextMode uses the presence of a key to decide whether
     * the next mode exists.
     */
    public SparseArray<int[]> customEqs;
    public SparseArray<int[]> eqCache;
    /**
     * App id to channel value, written by setAudioChannel and read by getStoreInt; a missing key
     * reads as 0.
     */
    public final SparseIntArray intParams;
    /**
     * True from initIc until power-off, cmdOut or a run() reinit; persistInt, persistArray,
     * updateVolume, the mute methods and balFadeTask do nothing while it is false.
     */
    public boolean loaded;
    public boolean loudnessOn;
    /**
     * Last main and mix levels; refreshMute restores each on unmute only when it is above 0.
     */
    public int mainVolume;
    public int mixVolume;
    public int audioType;
    public int eqBandCount;
    public int eqMode;
    public int lastSource;
    /**
     * Current balance/fade pair, {8, 8} until loadSettings finds a stored pair of the same length.
     */
    public int[] balFade;
    /**
     * EQ values read by getEqBandGain and getRightEqGain, laid out as eqParamNum values per band.
     */
    public int[] eqData;
    /**
     * Last EQ given to setPendingEq; initIc applies it again so a value set before loading still
     * reaches the device.
     */
    public int[] pendingEqData;
    public int eqParamNum;
    /**
     * bandCount * paramCount working EQ values; custom EQ saves store a copy of it.
     */
    public int[] eqTable;
    /**
     * Handler on the private thread created in the constructor; the poll, EQ-save and setup work
     * run on it.
     */
    public Handler handler;
    public Looper looper;
    public SharedPreferencesUtils settingStore;
    public boolean available;
    public boolean mixEnabled;
    public boolean soundLowered;
    public boolean suspended;
    public boolean pendingFlag;
    public int subwooferGain;
    public boolean subwooferOn;
    public boolean subwooferSync;
    public boolean eqBypass;
    public boolean lastMixState;
    public boolean highFreqLimit;
    /**
     * Count of consecutive one-second ticks seen by run().
     */
    public int volumeTickCount;
    public Integer boxedValue;
    /**
     * volOffset is in device units, volOffsetUI is the same offset as a 0..100 percentage of
     * getTotalRange().
     */
    public int volOffset;
    public int volOffsetUI;
    public boolean loweringNoise;
    public boolean fullFeatured;
    public final Object lock;
    /**
     * Set on the first band edit made in a non-custom mode while eqMultiCustom is on; reported to
     * clients with update code 72.
     */
    public boolean customized;
    public boolean eqMultiCustom;
    public boolean buttonSoundEffectCustom;
    public int[] balanceOffsets;
    /**
     * Last volume the animator started from; Integer.MIN_VALUE means unknown, and
     * volumeAnimatorExec then starts from table index 0.
     */
    public int tempVolume;
    /**
     * While true, volumeAnimatorExec writes even when tempVolume already equals the target.
     */
    public boolean volumeDirty;
    public ValueAnimator volumeAnimator;
    /**
     * Frame counter for the animation listener, reset to -1 per animation: with animInterval 8 the
     * post-increment sees -1, 0, 1 … so frames at counter 0, 8, 16 … are written, plus the final
     * value.
     */
    public int animTick;
    /**
     * Target of the running animation; Integer.MIN_VALUE means none is pending.
     */
    public int targetVolume;
    /**
     * Bit 0 is the user mute from setUserMute and bit 1 the app mute; muteState holds the last
     * applied value, and 255 makes the next refreshMute apply unconditionally.
     */
    public int userMuteFlags;
    public int appMuteFlag;
    public int muteState;
    public int animInterval;
    public final ValueAnimator.AnimatorUpdateListener volumeUpdateListener;
    /**
     * Vehicle speed read by getVolumeOffset; the speed tasks set it from event callbacks or the
     * handler thread.
     */
    public AtomicInteger speed;
    public final int maxLevel;
    public final int speedBase;
    /**
     * Maximum number of table steps the speed boost may add; 0 turns the speed listeners off.
     */
    public int volOffsetLevel;
    public final Runnable speedSyncTask;
    public Runnable speedSimulateTask;
    public final Runnable muteAmpTask;
    public Runnable eqSaveTask;
    public INotify modeListener;
    public Runnable balFadeTask;
    public INotify gainListener;
    public INotify freqListener;
    public INotify eqBandListener;
    public final Runnable unmuteTask;
    public final Runnable setupTask;
    public Runnable audioFocusTask;
    public Runnable btPhoneTask;
    public Runnable pollTask;
    public Runnable wakeupTask;
    public final Runnable muteAmpOffTask;
    public final Runnable sleepStateTask;

    static {
        (customModes = new ArrayList<>()).add(Integer.valueOf(0));
        customModes.add(Integer.valueOf(9));
        customModes.add(Integer.valueOf(10));
        customModes.add(Integer.valueOf(11));
        customModes.add(Integer.valueOf(12));
        customModes.add(Integer.valueOf(13));
        // balFadeTask overwrites these two presets from the driver side, so they start as the
        // left-hand values.
        balFadeFront = new int[]{4, 4};
        balFadeRear = new int[]{12, 4};
        fieldModeDefault = new int[]{8, 8};
        fieldModeThird = new int[]{8, 12};
        audioFocusGain = 2;
        maxVolOffsetLevel = 10;
        flagEnabled = true;
    }

    /**
     * Builds every task object first, then reads configuration, starts the handler thread and
     * sizes eqTable; initDevice runs last so a subclass finds the table and handler ready. Both
     * counts must be positive or a RuntimeException is thrown.
     */
    public AudioDevice(int bandCount, int paramCount) {
        this.active = true;
        this.customEqs = new SparseArray<>();
        this.eqCache = new SparseArray<>();
        this.intParams = new SparseIntArray();
        this.loaded = false;
        this.loudnessOn = false;
        this.mainVolume = 0;
        this.mixVolume = 0;
        this.audioType = -1;
        this.eqBandCount = -1;
        this.eqMode = -1;
        this.lastSource = -1;
        this.balFade = new int[]{8, 8};
        this.eqData = null;
        this.pendingEqData = null;
        this.eqParamNum = -1;
        this.eqTable = null;
        this.handler = null;
        this.looper = null;
        this.settingStore = null;
        this.available = false;
        this.mixEnabled = false;
        this.soundLowered = false;
        this.suspended = false;
        this.pendingFlag = false;
        this.subwooferGain = 0;
        this.subwooferOn = true;
        this.subwooferSync = false;
        this.eqBypass = false;
        this.lastMixState = false;
        this.highFreqLimit = false;
        this.volumeTickCount = 0;
        this.boxedValue = null;
        this.volOffset = 0;
        this.volOffsetUI = 0;
        this.loweringNoise = false;
        this.fullFeatured = true;
        this.lock = new Object();
        this.customized = false;
        this.eqMultiCustom = true;
        this.buttonSoundEffectCustom = false;
        this.balanceOffsets = null;
        this.tempVolume = Integer.MIN_VALUE;
        this.volumeDirty = true;
        this.volumeAnimator = null;
        this.animTick = -1;
        this.targetVolume = Integer.MIN_VALUE;
        this.userMuteFlags = 0;
        this.appMuteFlag = 0;
        this.muteState = 255;
        this.animInterval = 8;
        // volumeAnimatorExec attaches this listener to every animation it starts.
        this.volumeUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                // Only every animInterval-th step (and the final value) is written to the device
                if (value == AudioDevice.this.targetVolume || AudioDevice.this.animTick++ % AudioDevice.this.animInterval == 0) {
                    AudioDevice.this.writeVolume(value);
                    // Clearing targetVolume marks the animation finished, so a later
                    // volumeAnimatorExec does not write it again as a leftover target.
                    if (value == AudioDevice.this.targetVolume) {
                        AudioDevice.this.targetVolume = Integer.MIN_VALUE;
                    }
                }
            }
        };
        this.speed = new AtomicInteger();
        this.maxLevel = 26;
        this.speedBase = 60;
        this.volOffsetLevel = 5;
        // Canbus speed wins when it is 0 or more, otherwise GPS speed is used; the main volume is
        // then reapplied at once so the speed boost follows, except while source mute state is 1.
        this.speedSyncTask = new Runnable() {
            @Override
            public void run() {
                int carSpeed = DataCanbus.sCanbusSpeed;
                if (carSpeed >= 0) {
                    AudioDevice.this.speed.set(carSpeed);
                } else {
                    AudioDevice.this.speed.set(DataMain.sGpsSpeed);
                }
                if (DataSound.sMuteSrc != 1) {
                    AudioDevice.this.applyVolume(AudioDevice.this.mainVolume, true);
                }
            }
        };
        // Speed sweep for testing the boost, reposting itself every second: below 60 it jumps to
        // 60 and climbs; from 60 to 130 it moves 5 per step; above 130 it turns down. Example:
        // 125, 130, 135, then 130, 125 … 60, 55, then back to 60 climbing.
        this.speedSimulateTask = new Runnable() {
            public int direction = 1;

            @Override
            public void run() {
                int current = AudioDevice.this.speed.get();
                if (current < 60) {
                    AudioDevice.this.speed.set(60);
                    direction = 1;
                } else if (current >= 0 && current <= 130) {
                    AudioDevice.this.speed.set(current + direction * 5);
                } else {
                    direction = -1;
                    AudioDevice.this.speed.set(current + -1 * 5);
                }
                Log.e("sound", "=============>>> speed : " + AudioDevice.this.speed.get());
                AudioDevice.this.applyVolume(AudioDevice.this.mainVolume, true);
                // Removing before posting keeps a single pending copy even if the task was also
                // posted elsewhere.
                AudioDevice.this.handler.removeCallbacks(this);
                AudioDevice.this.handler.postDelayed(this, 1000L);
            }
        };
        // Releases amp mute bit 16 through HandlerSound.
        this.muteAmpTask = new Runnable() {
            @Override
            public void run() {
                HandlerSound.muteAmp(16, false);
            }
        };
        // Runs 300 ms after the last EQ edit via scheduleEqSave. Without multi-custom, edits in a
        // preset mode go to custom mode 0 through saveCustomEq, which also switches to mode 0; in
        // a custom mode a copy of eqTable is kept in customEqs and written to that mode's key;
        // multi-custom edits in a preset mode are not saved here.
        this.eqSaveTask = new Runnable() {
            @Override
            public void run() {
                if (!AudioDevice.this.eqMultiCustom && !AudioDevice.this.isCustomMode(AudioDevice.this.eqMode)) {
                    AudioDevice.this.saveCustomEq(0);
                } else if (AudioDevice.this.isCustomMode(AudioDevice.this.eqMode)) {
                    int[] table = AudioDevice.this.eqTable;
                    int[] data = Arrays.copyOf(table, table.length);
                    AudioDevice.this.customEqs.put(AudioDevice.this.eqMode, data);
                    int ordinal = AudioDevice.this.toEqStore(AudioDevice.this.eqMode).ordinal();
                    AudioDevice.this.settingStore.putIntArray(ordinal, data);
                    AudioDevice.this.settingStore.flush(ordinal);
                }
            }
        };
        // values[0] is the requested EQ mode.
        this.modeListener = new INotify() {
            @Override
            public void onNotify(Object obj) {
                int[] values = (int[]) obj;
                AudioDevice.this.eqMode(values[0]);
            }
        };
        // Runs on driver-side changes. It classifies the current source balance/fade against the
        // old presets (front 0, rear 1, other -1), rebuilds the presets for the new side and,
        // unless other, resends the same field with the new values. Example: left-hand drive at
        // {4,4} gives 0; after switching to right-hand drive mode 0 sends {12,4}.
        this.balFadeTask = new Runnable() {
            @Override
            public void run() {
                if (!AudioDevice.this.loaded) {
                    return;
                }
                int driverState = DataCanbus.sDriverOnRight != 0 ? 1 : 0;
                int fieldMode = 1;
                AudioDevice.this.onPrepare();
                AudioDevice.this.balFade[0] = DataSound.sBalSrc;
                AudioDevice.this.balFade[1] = DataSound.sFadeSrc;
                Log.e("c32107", " =====>>   balFade   : " + Arrays.toString(AudioDevice.this.balFade) + " DataCanbus.sDriverOnRight: " + DataCanbus.sDriverOnRight);
                // Classification must happen before the presets below are replaced, or the
                // comparison would use the new side's values.
                if (Arrays.equals(AudioDevice.this.balFade, AudioDevice.balFadeFront)) {
                    fieldMode = 0;
                } else if (!Arrays.equals(AudioDevice.this.balFade, AudioDevice.balFadeRear)) {
                    fieldMode = -1;
                }
                int[] fieldModeFront = new int[2];
                if (driverState != 0) {
                    fieldModeFront[0] = 12;
                    fieldModeFront[1] = 4;
                } else {
                    fieldModeFront[0] = 4;
                    fieldModeFront[1] = 4;
                }
                AudioDevice.balFadeFront = fieldModeFront;
                int[] fieldModeRear = new int[2];
                if (driverState != 0) {
                    fieldModeRear[0] = 4;
                    fieldModeRear[1] = 4;
                } else {
                    fieldModeRear[0] = 12;
                    fieldModeRear[1] = 4;
                }
                AudioDevice.balFadeRear = fieldModeRear;
                if (fieldMode != -1) {
                    Log.e("c32107", " =====>>   fieldMode   : " + fieldMode + "   " + DataSound.sBalDst + "  DataSound.sFadeDst : " + DataSound.sFadeDst);
                    AudioDevice.this.applyFieldMode(fieldMode);
                }
            }
        };
        // values[1] is an absolute gain; setLeftEqGain adds the band's base gain back, so the
        // difference is passed. Example: base 3, target 5 gives delta 2, the device receives 5 and
        // EQ_GAIN_SRC keeps 2.
        this.gainListener = new INotify() {
            @Override
            public void onNotify(Object obj) {
                int[] values = (int[]) obj;
                AudioDevice.this.setLeftEqGain(values[0], values[1] - AudioDevice.this.getEqBandGain(values[0]));
            }
        };
        // Same absolute-to-delta conversion as gainListener, for the value read by getRightEqGain.
        this.freqListener = new INotify() {
            @Override
            public void onNotify(Object obj) {
                int[] values = (int[]) obj;
                AudioDevice.this.setRightEqGain(values[0], values[1] - AudioDevice.this.getRightEqGain(values[0]));
            }
        };
        // Passes band index and value unchanged to setEqBandValue.
        this.eqBandListener = new INotify() {
            @Override
            public void onNotify(Object obj) {
                int[] values = (int[]) obj;
                AudioDevice.this.setEqBandValue(values[0], values[1]);
            }
        };
        // Five seconds after power-up it releases mute source 4 only if MCU, screen (== 1) and ACC
        // are all on; otherwise the mute stays.
        this.unmuteTask = new Runnable() {
            @Override
            public void run() {
                boolean isExitSystem;
                if (DataMain.sMcuOn != 0 && DataMain.sScreenOn == 1 && DataMain.sAccOn != 0) {
                    isExitSystem = true;
                } else {
                    isExitSystem = false;
                }
                Log.e("soundMute", "  >>>>>>>>>>>>>>>>>>>>>>>>>>> enterSystemUnmute to: " + isExitSystem);
                HandlerSound.muteHandle(4, !isExitSystem);
            }
        };
        // Triggered by ACC, MCU and screen events and synchronized because any of them can fire
        // it. lastAccOn holds the last full-power state; only a change of that state powers the
        // device down or starts initIc, while every run with power incomplete reasserts mute
        // source 4.
        this.setupTask = new Runnable() {
            public volatile boolean lastAccOn = false;

            @Override
            public synchronized void run() {
                boolean isExitSystem;
                if (DataMain.sMcuOn != 0 && DataMain.sScreenOn == 1 && DataMain.sAccOn != 0) {
                    isExitSystem = true;
                } else {
                    isExitSystem = false;
                }
                Log.e("Audio", " >>>>>> AUDIO SETUP START >>>>>> old " + this.lastAccOn + " to: " + isExitSystem);
                if (!isExitSystem) {
                    HandlerSound.muteHandle(4, true);
                }
                Log.e("Audio", " load >>>>>>>>>>>>>>>>>>>>>>>>>>> AUDIO  DataMain.sMcuOn: " + DataMain.sMcuOn + " DataMain.sScreenOn : " + DataMain.sScreenOn + "  DataMain.sAccOn: " + DataMain.sAccOn);
                if (this.lastAccOn != isExitSystem) {
                    // A pending unmute from an earlier power-up is dropped so it cannot fire after
                    // this change.
                    HandlerNotRemove.getInstance().removeCallbacks(AudioDevice.this.unmuteTask);
                    this.lastAccOn = isExitSystem;
                    if (!this.lastAccOn) {
                        Log.e("Audio", " load >>>>>>>>>>>>>>>>>>>>>>>>>>> AUDIO DEVICE OFF");
                        AudioDevice.this.muteAmp(true);
                        // Going unloaded stops persistence and volume writes until initIc runs
                        // again; the listeners removed below are the ones initIc adds.
                        AudioDevice.this.loaded = false;
                        DataSound.sIcInited = 0;
                        EventSound.NE_ICINITED.onNotify();
                        EventSound.NEP_EQ_MODE_CMD.removeNotify(AudioDevice.this.modeListener);
                        EventSound.NEP_EQ_GAIN_SRC_CMD.removeNotify(AudioDevice.this.gainListener);
                        EventSound.NEP_EQ_Q_SRC_CMD.removeNotify(AudioDevice.this.freqListener);
                        EventMain.NE_APP_ID.removeNotify(AudioDevice.this.audioFocusTask);
                        EventBt.NE_PHONE_WORK.removeNotify(AudioDevice.this.btPhoneTask);
                        EventCanbus.NE_DRIVER_RIGHT.removeNotify(AudioDevice.this.balFadeTask);
                        HandlerSound.fixVol();
                        // Forces the next volumeAnimatorExec to write rather than skip as already
                        // at target.
                        AudioDevice.this.volumeDirty = true;
                        AudioDevice.this.tempVolume = Integer.MIN_VALUE;
                    } else {
                        Handler currentHandler = AudioDevice.this.handler;
                        // Without a handler neither initIc nor the delayed unmute is scheduled.
                        if (currentHandler != null) {
                            currentHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("Audio", " load >>>>>>>>>>>>>>>>>>>>>>>>>>> AUDIO SETUP START");
                                    ObjApp.getMsgView().msg(" load >>>>>>>>>>>>>>>>>>>>>>>>>>>SETUP START  MCUON  ENTER !! ");
                                    // Cleared so initIc does not return early.
                                    AudioDevice.this.loaded = false;
                                    AudioDevice.this.initIc();
                                }
                            });
                            Log.e("Audio", " load >>>>>>>>>>>>>>>>>>>>>>>>>>> Post enterSystemUnmute");
                            HandlerNotRemove.getInstance().postDelayed(AudioDevice.this.unmuteTask, 5000L);
                        }
                    }
                }
            }
        };
        // Registered on app-id changes; skipped while the named system property is true. Source
        // state 1 drops audio focus, otherwise focus is requested on stream 3 (STREAM_MUSIC) with
        // audioFocusGain.
        this.audioFocusTask = new Runnable() {
            public int focusState = 0;

            @Override
            public void run() {
                if (Utils.getPropForBoolean("persist.fyt.ui.txz", false)) {
                    return;
                }
                int currentSource = DataMain.sAppId;
                if (AudioDevice.this.getSourceState(currentSource) == 1) {
                    ObjApp.getAudioManager().abandonAudioFocus(null);
                } else {
                    ObjApp.getAudioManager().requestAudioFocus(null, 3, AudioDevice.audioFocusGain);
                }
            }
        };
        // On phone-work changes it stores the current source balance/fade and applies EQ mode 1
        // while sPhoneWork is 1, else the current eqMode, through onModeChanged without changing
        // eqMode.
        this.btPhoneTask = new Runnable() {
            @Override
            public void run() {
                AudioDevice.this.field2Ic(null);
                AudioDevice.this.onModeChanged(DataBt.sPhoneWork != 1 ? AudioDevice.this.eqMode : 1);
                Log.e("c32107", " =====>>   mNotifyBtPhoneWork : " + DataSound.sBalDst + "  DataSound.sFadeDst : " + DataSound.sFadeDst);
            }
        };
        // Polls every 50 ms on the device handler: spectrum data from buildSoundArray is sent when
        // the system is awake with spectrum enabled, or whenever loweringNoise is on (the && binds
        // before ||). cmdOut removes it.
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sSleepWakeup != 0 && DataSound.sSpectrumEnable != 0 || AudioDevice.this.loweringNoise) {
                    HandlerSound.spectrum(AudioDevice.this.buildSoundArray());
                }
                Handler currentHandler = AudioDevice.this.handler;
                if (currentHandler != null) {
                    currentHandler.removeCallbacks(this);
                    AudioDevice.this.handler.postDelayed(this, 50L);
                }
            }
        };
        // Mutes the amp unless MCU, ACC and wakeup are all on; it does not unmute.
        this.wakeupTask = new Runnable() {
            @Override
            public void run() {
                boolean armWakeUpFlag;
                if (DataMain.sMcuOn != 0 && DataMain.sAccOn != 0 && DataMain.sSleepWakeup != 0) {
                    armWakeUpFlag = false;
                } else {
                    armWakeUpFlag = true;
                }
                Log.e("mute", String.format(">>>>>>>>>>>>>>>>>>>>>>  wakeup  DataMain.sMcuOn = %d,  DataMain.sAccOn = %d,  DataMain.sSleepWakeup = %d", Integer.valueOf(DataMain.sMcuOn), Integer.valueOf(DataMain.sAccOn), Integer.valueOf(DataMain.sSleepWakeup)));
                if (armWakeUpFlag) {
                    AudioDevice.this.muteAmp(armWakeUpFlag);
                }
            }
        };
        // Posted 500 ms after initIc; muteAmp(false) clears amp mute bit 256 only while loaded.
        this.muteAmpOffTask = new Runnable() {
            @Override
            public void run() {
                AudioDevice.this.muteAmp(false);
            }
        };
        // On sleep-state changes app ids 12, 13 and 11 all take the channel stored under key 5
        // when awake (0), else under key 6.
        this.sleepStateTask = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sleepState == 0) {
                    AudioDevice.this.setAudioChannel(12, AudioDevice.this.getStoreInt(5));
                    AudioDevice.this.setAudioChannel(13, AudioDevice.this.getStoreInt(5));
                    AudioDevice.this.setAudioChannel(11, AudioDevice.this.getStoreInt(5));
                } else {
                    AudioDevice.this.setAudioChannel(12, AudioDevice.this.getStoreInt(6));
                    AudioDevice.this.setAudioChannel(13, AudioDevice.this.getStoreInt(6));
                    AudioDevice.this.setAudioChannel(11, AudioDevice.this.getStoreInt(6));
                }
            }
        };
        AmpManager.instance.selectAmp("default");
        // setBalanceOffset skips index 0, but its first call still allocates the 20-entry array.
        for (int i = 0; i < 20; i++) {
            setBalanceOffset(i, Configure.Property.VOLUME_BALANCE_OFFSET.getIntWithSuffixOffset(i, 0));
        }
        this.buttonSoundEffectCustom = Configure.Property.BUTTON_SOUND_EFFECT_CUSTOM.getBoolean(false);
        this.eqMultiCustom = Configure.Property.EQ_MULTI_CUSTOME.getBoolean(HandlerChip.fromChip(11));
        // Settings live in a store created with the runtime subclass's simple name.
        this.settingStore = new SharedPreferencesUtils(getClass().getSimpleName());
        // handler was set to null above, so a new thread and handler are always created here.
        if (this.handler == null) {
            HandlerThread thread = new HandlerThread("i2c-path-${i2c.path}-thread");
            thread.start();
            this.looper = thread.getLooper();
            this.handler = new Handler(this.looper);
        }
        this.eqBandCount = bandCount;
        this.eqParamNum = paramCount;
        if (bandCount <= 0 || paramCount <= 0) {
            throw new RuntimeException("EQ   :   band  < = 0 or  eqParamNum <= 0!!");
        }
        // Allocated only after both counts pass the check above.
        this.eqTable = new int[(bandCount * paramCount)];
        initDevice();
    }

    /**
     * Stores the table for all instances and, when the active sound command is an AudioDevice,
     * recomputes its volume offsets.
     */
    public static void setStaticVolumeTable(int[] table) {
        mainVolTable = table;
        AudioDevice device = getInstance();
        if (device != null) {
            device.applyVolumeTable(table);
        }
    }

    /**
     * Returns DataSound.sCmd when it is an AudioDevice, else null.
     */
    public static AudioDevice getInstance() {
        CmdSoundBase handler = DataSound.sCmd;
        if (handler != null && handler instanceof AudioDevice) {
            return (AudioDevice) handler;
        }
        return null;
    }

    /**
     * ratio is unused here; the level goes to applyVolume without the immediate flag.
     */
    public void setVolume(int newVolume, float ratio) {
        this.applyVolume(newVolume, false);
    }

    /**
     * Plays the key feedback sound, either through the amp, the MCU or the subclass hook.
     */
    public void beep(boolean custom) {
        // Does nothing while sBeep is 0; the custom button effect takes priority over the MCU
        // beep, and custom beeps without it go to onIdle.
        if (DataSound.sBeep != 0) {
            if (this.buttonSoundEffectCustom) {
                HandlerSound.update(88);
            } else if (!custom) {
                ToolkitDev.writeMcu(1, 0, 82);
            } else {
                this.onIdle();
            }
        }
    }

    public void markUnloaded() {
        this.loaded = false;
    }

    /**
     * Moves the output volume to the given level, animated unless immediate is set.
     */
    public void volumeAnimatorExec(int volume, boolean immediate) {
        // Table value for the step, including the offset delta and speed boost.
        int target = getVolumeForIndex(volume);
        Log.e("Sound", "=====>>>volumeAnimatorExec vol : " + volume + " this.vol:" + mainVolume + " target:" + target + " tempVol:" + tempVolume + " targetVol:" + targetVolume);
        // Same step and same target while an animation is running: let it finish instead of
        // restarting.
        if (mainVolume == volume && targetVolume == target) {
            ValueAnimator running = volumeAnimator;
            if (running != null && running.isRunning()) {
                return;
            }
        }
        // Any earlier animation is stopped and animTick reset so frame sampling restarts with this
        // ramp.
        ValueAnimator animator = volumeAnimator;
        if (animator != null) {
            animator.cancel();
        }
        volumeAnimator = null;
        animTick = -1;
        int current = tempVolume;
        // Already at the target with nothing dirty: no write.
        if (current == target && !volumeDirty && !immediate) {
            return;
        }
        if (current == Integer.MIN_VALUE) {
            tempVolume = getVolumeForIndex(0);
        }
        // Immediate writes skip the ramp; tempVolume is cleared when it already equals the target,
        // so the next ramp starts again from index 0.
        if (immediate) {
            if (tempVolume == target) {
                tempVolume = Integer.MIN_VALUE;
            }
            writeVolume(target);
            targetVolume = Integer.MIN_VALUE;
            return;
        }
        // A target left by a cancelled animation is written at once so the device does not stay
        // between levels.
        int pending = targetVolume;
        if (pending != Integer.MIN_VALUE && tempVolume != pending) {
            writeVolume(pending);
            targetVolume = Integer.MIN_VALUE;
        }
        // Ramp length from the step distance divided by 5: 1 step gives 0.2 and a direct write; 2
        // or 3 steps give 500 ms; 4 or 5 give 800 ms; 6 or more give 1200 ms.
        float space = Math.abs(mainVolume - volume) / 5.0F;
        long duration = 1200L;
        if (space < 0.4) {
            writeVolume(target);
            return;
        }
        if (space <= 0.6F) {
            duration = 500L;
        } else if (space <= 1.0F) {
            duration = 800L;
        }
        Log.e("Sound", "=====>>>  volumeAnimatorExec value:" + volume + " space :" + space + " duration:" + duration);
        targetVolume = target;
        volumeAnimator = ValueAnimator.ofInt(tempVolume, target);
        volumeAnimator.addUpdateListener(volumeUpdateListener);
        volumeAnimator.setDuration(duration);
        volumeAnimator.start();
    }

    /**
     * Clears the customized flag (notifying 0) and deletes the stored EQ of every custom mode;
     * customEqs in memory is left as is.
     */
    public void clearCustomEqs() {
        if (customized) {
            customized = false;
            HandlerSound.update(72, 0);
        }
        for (Integer mode : customModes) {
            STORE store = toEqStore(mode);
            settingStore.remove(store.ordinal());
        }
    }

    public void setSpeakerParams(int selector, int freq, int gain) {
        HandlerSound.update(36, selector, freq, gain);
    }

    /**
     * Only logs the value here.
     */
    public void writeVolume(int value) {
        Log.e("C2313", "=====>>>  writeVolume value:" + value);
    }

    /**
     * Selector 0x10000 is stored under P2BFFREQ and 0x20000 under P2BRFREQ; any other selector is
     * still forwarded with code 0x1E but not stored.
     */
    public void setP2bFreq(final int selector, final int freq) {
        STORE key = null;
        if (selector == 0x10000) {
            key = AudioDevice.STORE.P2BFFREQ;
        } else if (selector == 0x20000) {
            key = AudioDevice.STORE.P2BRFREQ;
        }

        if (key != null) {
            this.persistInt(key, freq);
        }
        HandlerSound.update(0x1E, selector, freq);
    }

    /**
     * Speed-dependent volume boost: starts above 60, reaches the full offset-level step at 120.
     */
    public int getVolumeOffset(int volumeTabIndex) {
        int mapped = mapVolumeIndex(volumeTabIndex);
        int speedVal = speed.get();
        if (speedVal > 60 && mapped > volumeTabIndex) {
            if (speedVal >= 120) {
                return mainVolTable[mapped] - mainVolTable[volumeTabIndex];
            }
            // Linear between 60 and 120. Example: table values 40 and 50 at the two indexes, speed
            // 90: 10 * 30 / 60 + 0.5 = 5.5, cast to 5. A descending table gives a negative step,
            // e.g. -4.5 cast to -4.
            return (int) ((mainVolTable[mapped] - mainVolTable[volumeTabIndex]) * (speedVal - 60) / 60.0F + 0.5F);
        }
        return 0;
    }

    /**
     * Same selector-to-key rule as setP2bFreq, with P2BFGAIN/P2BRGAIN and code 0x1D.
     */
    public void setP2bGain(final int selector, final int gain) {
        STORE key = null;
        if (selector == 0x10000) {
            key = AudioDevice.STORE.P2BFGAIN;
        } else if (selector == 0x20000) {
            key = AudioDevice.STORE.P2BRGAIN;
        }

        if (key != null) {
            this.persistInt(key, gain);
        }
        HandlerSound.update(0x1D, selector, gain);
    }

    /**
     * Stores 1 or 0 under P2BASSON and sends it with code 28.
     */
    public void setP2bAssOn(final boolean on) {
        this.persistInt(STORE.P2BASSON, on ? 1 : 0);
        HandlerSound.update(28, on ? 1 : 0);
    }

    /**
     * Only id 1, the pending EQ save, is cancelled here; other ids are ignored.
     */
    public void cancelTask(int task) {
        if (task == 1) {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.removeCallbacks(eqSaveTask);
            }
        }
    }

    /**
     * Sign follows the table direction between entries 1 and 2 (descending gives -1). Example:
     * ascending table starting 0, 10, 12, default offset 10, volOffset 4: delta 6, which
     * getVolumeForIndex subtracts from every non-zero step.
     */
    public int getVolumeDelta() {
        if (mainVolTable == null || mainVolTable.length == 0) {
            return 0;
        }
        return (mainVolTable[1] > mainVolTable[2] ? -1 : 1) * (getDefaultOffset() - volOffset);
    }

    /**
     * Distance between table entries 1 and 0; needs a non-null table.
     */
    public int getDefaultOffset() {
        return Math.abs(mainVolTable[1] - getFirstTableValue());
    }

    /**
     * Ignored until loaded; it does not flush, so callers that need the value written at once call
     * flush themselves.
     */
    public void persistInt(STORE key, int value) {
        if (!loaded) {
            return;
        }
        settingStore.putInt(key.ordinal(), value);
    }

    /**
     * remove(Object) is used so the mode is removed by value, not as a list position.
     */
    public void removeCustomMode(int mode) {
        Integer boxed = new Integer(mode);
        if (customModes.contains(boxed)) {
            customModes.remove(boxed);
        }
    }

    /**
     * Ignored until loaded, like persistInt.
     */
    public void persistArray(STORE key, int[] data) {
        if (!loaded) {
            return;
        }
        settingStore.putIntArray(key.ordinal(), data);
    }

    /**
     * Adds up to volOffsetLevel steps without passing the last entry. Example, 31 entries and
     * level 5: index 10 gives 15, index 28 gives 30, index 30 stays 30.
     */
    public int mapVolumeIndex(int volumeTabIndex) {
        int i;
        int newVol = (mainVolTable.length - 1) - volumeTabIndex;
        if (newVol >= volOffsetLevel) {
            i = volOffsetLevel;
        } else if (newVol > 0) {
            i = newVol;
        } else {
            return volumeTabIndex;
        }
        return volumeTabIndex + i;
    }

    public void removeStoreKey(STORE key) {
        settingStore.remove(key.ordinal());
    }

    /**
     * Clamps to 0..maxVolOffsetLevel (15 becomes 10); on change it reapplies the main volume at
     * once unless source mute is 1, persists and flushes the level and reports it with code 57.
     */
    public void envVolOffsetLevel(final int level) {
        final int oldLevel = this.volOffsetLevel;
        final int clamped = Math.max(0, Math.min(level, AudioDevice.maxVolOffsetLevel));
        Log.e("sound", "envVolOffsetLevel === > ");
        if (this.volOffsetLevel != clamped) {
            this.volOffsetLevel = clamped;
            if (DataSound.sMuteSrc != 1) {
                this.applyVolume(this.mainVolume, true);
            }
            this.persistInt(STORE.VOL_OFFSET_LEVEL, clamped);
            this.settingStore.flush();

            HandlerSound.update(57, clamped);
        }

        // Registration changes only when the level crosses zero, so repeated positive levels do
        // not add speedSyncTask twice. level > 0 matches clamped > 0 because the clamp's upper bound
        // is positive.
        if (oldLevel > 0 && level <= 0) {
            EventUtil.NE_GPS_SPEED.removeNotify(this.speedSyncTask);
            EventCanbus.NE_CANBUS_SPEED.removeNotify(this.speedSyncTask);
        } else if (oldLevel <= 0 && level > 0) {
            EventCanbus.NE_CANBUS_SPEED.addNotify(this.speedSyncTask, 0);
            EventUtil.NE_GPS_SPEED.addNotify(this.speedSyncTask, 1);
        }
    }

    /**
     * Runs under lock; 0 cancels ids 1 to 11, any single id from 1 to 11 is cancelled alone, other
     * values do nothing.
     */
    public void cancelTasks(int task) {
        synchronized (lock) {
            switch (task) {
                case 0:
                    cancelTask(1);
                    cancelTask(4);
                    cancelTask(2);
                    cancelTask(3);
                    cancelTask(5);
                    cancelTask(6);
                    cancelTask(7);
                    cancelTask(8);
                    cancelTask(9);
                    cancelTask(10);
                    cancelTask(11);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    cancelTask(task);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indexes at or past the table end are ignored. The first edit of a preset mode under
     * multi-custom marks the EQ customized once; the value is sent with code 18, mirrored into
     * EQ_CF_SRC and saved 300 ms after the last edit.
     */
    public void setEqBandValue(int bandIndex, int value) {
        if (eqTable == null || eqTable.length <= bandIndex) {
            return;
        }

        if (eqMultiCustom && !isCustomMode(eqMode) && !customized) {
            customized = true;
            HandlerSound.update(72, 1);
            onEqChanged();
        }
        HandlerSound.update(18, bandIndex, value);

        DataSound.EQ_CF_SRC[bandIndex] = value;
        scheduleEqSave();
    }

    /**
     * Saves the current EQ data as the custom EQ of the given mode.
     */
    public void saveCustomEq(final int forMode) {
        // Under lock because eqSaveTask calls this from the handler thread. Under multi-custom
        // only a customized EQ is saved; the copy goes into customEqs, the mode is selected (which
        // clears customized and cancels pending saves), then the array is written and flushed
        // under that mode's key.
        synchronized (this.lock) {
            Log.e("C2313", " saveCustomEq to customMode : " + forMode + " isCustomized : " + this.customized);
            if (!this.eqMultiCustom || this.customized) {
                int[] eqData = Arrays.copyOf(this.eqTable, this.eqTable.length);
                this.putCustomEq(forMode, eqData);
                this.eqMode(forMode);
                STORE store = this.toEqStore(forMode);
                int key = store.ordinal();
                AudioDevice.this.settingStore.putIntArray(key, eqData);
                AudioDevice.this.settingStore.flush(key);
                Log.e("C2313", " saveCustomEq data : " + Arrays.toString(eqData) + " customMode : " + forMode + " current mode: " + this.eqMode);
            }
        }
    }

    /**
     * gain is a delta: the device receives base band gain plus gain, while EQ_GAIN_SRC keeps the
     * delta.
     */
    public void setLeftEqGain(int index, int gain) {
        if (eqTable == null || eqTable.length <= index) {
            return;
        }
        Log.e("C2313", " 11  index == " + index + " gain : " + gain + " eqData : " + this.eqTable + " size:" + (this.eqTable == null ? 0 : eqTable.length) + "  isCustomized: " + customized);
        if (eqMultiCustom && !isCustomMode(eqMode) && !customized) {
            customized = true;
            HandlerSound.update(72, 1);
            onEqChanged();
        }
        HandlerSound.update(9, index, getEqBandGain(index) + gain);
        DataSound.EQ_GAIN_SRC[index] = gain;
        scheduleEqSave();
    }

    public void setAudioChannel(final int appId, final int channel) {
        this.intParams.put(appId, channel);
    }

    /**
     * Moves to the next mode number and wraps to 0 when customEqs has no entry for it. Example:
     * from 13 with no entry for 14 the mode becomes 0.
     */
    public void nextMode() {
        int newMode = this.eqMode + 1;
        if (this.customEqs.indexOfKey(newMode) < 0) {
            newMode = 0;
        }
        this.eqMode(newMode);
        HandlerSound.eqMode(newMode);
    }

    /**
     * Kept even while unloaded so initIc can apply it later; applied at once only when loaded.
     */
    public final void setPendingEq(int... eqData) {
        pendingEqData = eqData;
        if (loaded) {
            applyEq(eqData);
        }
    }

    /**
     * Delta semantics like setLeftEqGain, sent with code 0x14 on the base from getRightEqGain and
     * mirrored into EQ_Q_SRC.
     */
    public void setRightEqGain(final int index, final int gain) {
        if (eqTable == null) {
            return;
        }
        if (eqTable.length <= index) {
            return;
        }

        if (eqMultiCustom && !isCustomMode(eqMode) && !customized) {
            customized = true;
            HandlerSound.update(72, 1);
            onEqChanged();
        }
        HandlerSound.update(0x14, index, getRightEqGain(index) + gain);

        DataSound.EQ_Q_SRC[index] = gain;
        scheduleEqSave();
    }

    /**
     * Stored only; isSoundLowered reads it back.
     */
    public void setBtDspFix(final boolean soundLowered) {
        this.soundLowered = soundLowered;
    }

    /**
     * 0 sends the front preset, 1 the rear preset, 3 the third pair, and 2 or any other value the
     * default pair.
     */
    public void applyFieldMode(int sound_source) {
        int[] mode = fieldModeDefault;
        if (sound_source != 0) {
            if (sound_source != 1) {
                if (sound_source == 2) {
                    mode = fieldModeDefault;
                } else if (sound_source == 3) {
                    mode = fieldModeThird;
                }
            } else {
                mode = balFadeRear;
            }
        } else {
            mode = balFadeFront;
        }
        HandlerSound.balFadeSrc(mode[0], mode[1]);
    }

    /**
     * Read by updateVolume for call mixing and for app id 2.
     */
    public void setCallingMix(boolean mixEnabled) {
        this.mixEnabled = mixEnabled;
    }

    /**
     * Mode 0 and any unlisted mode map to EQ_CUSTOME_ONE; 9 to 14 map to TWO to SEVEN, skipping
     * the _EX keys.
     */
    public STORE toEqStore(int mode) {
        STORE key = STORE.EQ_CUSTOME_ONE;
        if (mode == 0) {
            return STORE.EQ_CUSTOME_ONE;
        }
        switch (mode) {
            case 9: {
                key = STORE.EQ_CUSTOME_TWO;
                break;
            }
            case 10: {
                key = STORE.EQ_CUSTOME_THREE;
                break;
            }
            case 11: {
                key = STORE.EQ_CUSTOME_FOUR;
                break;
            }
            case 12: {
                key = STORE.EQ_CUSTOME_FIVE;
                break;
            }
            case 13: {
                key = STORE.EQ_CUSTOME_SIX;
                break;
            }
            case 14: {
                key = STORE.EQ_CUSTOME_SEVEN;
                break;
            }
        }
        return key;
    }

    /**
     * Apply volume from current app state. No return.
     */
    public void updateVolume() {
        if (!this.loaded) {
            return;
        }
        int currentAppId = DataMain.sAppId;
        int callState = DataBt.sPhoneWork;
        boolean naviAudio = true;
        boolean callActive;
        // A call counts as active on phone work 1, weCatState, or an extra call while app 15 is in
        // front.
        if (callState != 1 && !DataBt.weCatState && (!ModuleMain.getInstance().isExtraCalling() || currentAppId != 15)) {
            callActive = false;
        } else {
            callActive = true;
        }
        // Ducking applies when EqState.isLocked is set or when either backcar flag (host or car)
        // is set.
        int muteFlag = DataMain.sHostBackcar == 0 && DataMain.sCarBackcar == 0 ? 0 : 1;
        // 1 when the sound-lowering flag or a backcar flag is set.
        int needVoiceDuck = !DataSound.isLowerTheSound && muteFlag == 0 ? 0 : 1;
        int baseVol = DataSound.sVolDst;
        int volumeLimit = DataSound.sVolDstMax;
        if (volumeLimit >= 0 && baseVol > volumeLimit) {
            baseVol = volumeLimit;
        }
        boolean sourceIdle = isSourceNone();
        // Same test as sourceIdle, kept as 0/1 for the navi mix check.
        int mixActive = getSourceState(DataMain.sAppId) == 0 ? 1 : 0;
        int naviVol = DataStream.volNaviMax();
        int vaVol = DataStream.volVaMax();
        DataStream.volRingMax();
        Log.e("sound", "  ==============>>>  DataBt.mMuteFlag: " + Integer.toBinaryString(DataBt.mMuteFlag & 0xffff));
        int maxVol = DataSound.sVolDstMax;
        // Also floors at 0; with a negative maximum no clamp applies.
        if (maxVol >= 0) {
            baseVol = Math.max(0, Math.min(baseVol, maxVol));
        }
        // Any set bit of the low 16 bits other than 0x10 and 0x100 mutes and ends here before any
        // stream is written. Example: 0x110 passes, 0x01 mutes.
        if ((DataSound.sMuteDst & ~0x100 & ~0x10 & 0xffff) != 0) {
            setUserMute(true);
            return;
        }
        int mainVol;
        boolean mixOn;
        int mixVol;
        int btVol;
        int radioVol;
        int playerVol;
        // During a call the main level is at least sVolDstMinByBtPhoneWork, is zeroed when the
        // phone audio mode is neither 0 nor 1 with a live call and Bluetooth muted, and mixes only
        // when mixEnabled; Bluetooth follows the ring percentage while radio, player and navi are
        // silenced.
        if (callActive) {
            mainVol = DataSound.sVolDstMinByBtPhoneWork;
            if (baseVol >= mainVol) {
                mainVol = baseVol;
            }
            int audioMode = ModuleMain.getInstance().phoneAudioMode;
            boolean mcuAudio = audioMode == 1 || audioMode == 0;
            if (!mcuAudio && DataBt.sPhoneState != 0 && HandlerBt.isMute()) {
                mainVol = 0;
            }
            if (mixEnabled) {
                mixOn = mainVol > 0;
                mixVol = mainVol;
            } else {
                mixOn = false;
                mixVol = 0;
            }
            btVol = (int) (DataStream.volBtMax() * DataBt.sRingPercent / DataBt.sRingPercentMax + 0.5F);
            radioVol = 0;
            playerVol = 0;
            naviVol = 0;
        } else {
            int vol;
            if (needVoiceDuck != 0) {
                // Backcar ducking scales the base level by sBackcarPercent over its maximum, or
                // zeroes it when sBackcarMute is set.
                vol = (int) (DataSound.sBackcarMute == 0 ? DataSound.sBackcarPercent * baseVol / DataSound.sBackcarPercentMax + 0.5F : 0.0F);
            } else {
                vol = baseVol;
            }
            // A zero level mutes and returns before any stream is written.
            if (vol == 0) {
                setUserMute(true);
                return;
            }
            boolean tipAudio = DataSound.sTipSoundOn != 0;
            boolean voiceAudio = DataSound.sVoiceOn != 0;
            if (DataSound.sNaviSoundOn == 0) {
                naviAudio = false;
            }
            // hasMix is 1 only when the source is idle and at least one of tip, voice, navi or KTV
            // radio is active.
            int hasMix = !tipAudio && !voiceAudio && !naviAudio && !BusKtv.radioOpen || !sourceIdle ? 0 : 1;
            // Mix level: app 2 with call mixing takes vol; otherwise the navi case shifts vol by
            // SB_SRC[7] around half its maximum. Example: maximum 20, value 15, vol 10: offset 5,
            // 5 * 10 / 20 = 2 in integers, 12.5 cast to 12.
            if (mixEnabled && currentAppId == 2) {
                mixVol = vol;
            } else if (hasMix != 0) {
                int mixScale = DataSound.SB_SRC_MAX[7];
                int mixOffset = DataSound.SB_SRC[7] - mixScale / 2;
                mixVol = (int) (!naviAudio ? vol : vol + mixOffset * vol / mixScale + 0.5F);
            } else {
                mixVol = 0;
            }
            mixOn = mixVol > 0;
            Log.e("sound", "===========>>>>>   002   tipAudio = " + tipAudio + "  voiceAudio = " + voiceAudio + "  naviAudio = " + naviAudio + "  DataSound.isLowerTheSound = " + DataSound.isLowerTheSound + "  DataMain.sArmMuteAndAmpMute = " + DataMain.sArmMuteAndAmpMute + " vol = " + vol);
            // Each labeled break picks which trailing assignments run: leaving resolved keeps
            // btVol, leaving mixResolved zeroes it, leaving tipResolved sets main to vol and radio
            // to -1, leaving naviMixResolved sets radio and player to -1, and leaving
            // analogResolved or analogPartial sets main to vol. A -1 level is not written to its
            // stream later.
            resolved: {
                mixResolved: {
                    // Priority is voice, then tip sound, then navi mixing, then the
                    // source-specific cases.
                    if (!voiceAudio) {
                        tipResolved: {
                            if (!tipAudio) {
                                naviMixResolved: {
                                    if (!mixOn || mixActive == 0 || !naviAudio) {
                                        analogPartial: {
                                            analogResolved: {
                                                // App 1 is handled after this block; apps 2, 3 and
                                                // 15 use the Bluetooth path, 8 to 10 and unlisted
                                                // ids the player path, 16 Bluetooth with player, 17
                                                // the analog helper.
                                                if (currentAppId != 1) {
                                                    if (currentAppId != 2 && currentAppId != 3) {
                                                        switch (currentAppId) {
                                                            case 8:
                                                            case 9:
                                                            case 10: {
                                                                int playerMax = getDeviceVolume();
                                                                playerVol = naviAudio ? scaleToLevel(playerMax) : playerMax;
                                                                mainVol = vol;
                                                                radioVol = 0;
                                                                break mixResolved;
                                                            }
                                                            default:
                                                                switch (currentAppId) {
                                                                    case 15:
                                                                        break;
                                                                    case 16:
                                                                        btVol = getDeviceMaxVolume();
                                                                        playerVol = getDeviceVolume();
                                                                        if (naviAudio) {
                                                                            btVol = Math.min(btVol, scaleToLevel(btVol));
                                                                        }
                                                                        if (naviAudio) {
                                                                            playerVol = Math.min(playerVol, scaleToLevel(playerVol));
                                                                        }
                                                                        break tipResolved;
                                                                    case 17: {
                                                                        // In this class computeVolumes gives radio 0 and the
                                                                        // player level, so this takes the analogResolved
                                                                        // branch.
                                                                        int[] analogVols = computeVolumes(-1, getDeviceVolume(), -1, naviAudio);
                                                                        if (analogVols[0] >= 0) {
                                                                            radioVol = analogVols[0];
                                                                        } else {
                                                                            radioVol = -1;
                                                                        }
                                                                        if (analogVols[1] >= 0) {
                                                                            playerVol = analogVols[1];
                                                                            break analogResolved;
                                                                        }
                                                                        playerVol = -1;
                                                                        break analogPartial;
                                                                    }
                                                                    default:
                                                                        playerVol = getDeviceVolume();
                                                                        if (naviAudio) {
                                                                            playerVol = scaleToLevel(playerVol);
                                                                        }
                                                                        mainVol = vol;
                                                                        radioVol = -1;
                                                                        break mixResolved;
                                                                }
                                                                // Reached from case 15, leaving both switches for
                                                                // the Bluetooth path below.
                                                                break;
                                                        }
                                                    }
                                                    // Bluetooth path: the level is capped by the navi
                                                    // scaling, zeroed by the wifi tick or stream flag,
                                                    // and both Bluetooth and main go to 0 when Bluetooth
                                                    // is muted, unless app 15 uses a channel other than
                                                    // app 2's.
                                                    int btMax = getDeviceMaxVolume();
                                                    btVol = naviAudio ? Math.min(btMax, scaleToLevel(btMax)) : btMax;
                                                    if (DataMain.sMuteBtMusicTickByWifi > 0 || DataMain.sMuteBtMusicStream) {
                                                        btVol = 0;
                                                    }
                                                    if ((currentAppId != 15 || getStoreInt(currentAppId) == getStoreInt(2)) && HandlerBt.isMute()) {
                                                        btVol = 0;
                                                        vol = 0;
                                                    }
                                                    naviVol = ModuleMain.getInstance().isExtraCalling() ? 0 : naviVol;
                                                    mainVol = vol;
                                                    radioVol = -1;
                                                    playerVol = 0;
                                                    break resolved;
                                                }
                                                // Radio module 3 drives both player and radio
                                                // levels; other modules use the player level when
                                                // KTV radio is open, otherwise leave radio and
                                                // player unwritten.
                                                if (DataRadio.sModuleId != 3) {
                                                    if (BusKtv.radioOpen) {
                                                        playerVol = getDeviceVolume();
                                                        if (naviAudio) {
                                                            playerVol = Math.min(playerVol, scaleToLevel(playerVol));
                                                        }
                                                        mainVol = vol;
                                                        radioVol = -1;
                                                        break mixResolved;
                                                    }
                                                    mainVol = vol;
                                                    break naviMixResolved;
                                                }
                                                playerVol = getDeviceVolume();
                                                radioVol = getDeviceLimitA();
                                                if (naviAudio) {
                                                    playerVol = Math.min(playerVol, scaleToLevel(playerVol));
                                                }
                                                if (naviAudio) {
                                                    radioVol = Math.min(radioVol, scaleToLevel(radioVol));
                                                }
                                            }
                                        }
                                        mainVol = vol;
                                        break mixResolved;
                                    }
                                    // Navi mixing lowers the main level via scaleToLevel except on
                                    // devices that are not full-featured or are C2313.
                                    if (isFullFeatured() && !(this instanceof C2313)) {
                                        mainVol = scaleToLevel(vol);
                                    } else {
                                        mainVol = vol;
                                    }
                                }
                                radioVol = -1;
                                playerVol = -1;
                                break mixResolved;
                            }
                            // Tip sound: Bluetooth takes the ring maximum, player its maximum and
                            // main vol, and btVol survives because resolved is left.
                            btVol = DataStream.volRingMax();
                            playerVol = getDeviceVolume();
                            DataStream.volRingMax();
                        }
                        mainVol = vol;
                        radioVol = -1;
                        break resolved;
                    }
                    // Navi keeps its level during voice only for link type 2 with an active
                    // extra-voice tick.
                    if (CarLink.getInstance().getLinkType() == 2 && HandlerBsp.sExtraVoiceTick > 0) {
                        naviVol = DataStream.volNaviMax();
                    } else {
                        naviVol = 0;
                    }
                    // Outside call mixing on app 2, a full-featured device moves the whole level
                    // into the mix channel and silences main; others give main and mix the same
                    // level.
                    if (mixOn && (!mixEnabled || currentAppId != 2)) {
                        if (!isFullFeatured() || this instanceof C2313) {
                            mainVol = vol;
                            radioVol = 0;
                            playerVol = 0;
                            mixVol = mainVol;
                        } else {
                            radioVol = 0;
                            playerVol = 0;
                            mainVol = 0;
                            mixVol = vol;
                        }
                    } else {
                        mainVol = mixEnabled && mixOn && naviAudio ? scaleToLevel(vol) : vol;
                        radioVol = 0;
                        playerVol = 0;
                        mixVol = vol;
                    }
                }
                btVol = 0;
            }
            // The player stream is silenced while its lose tick runs; this check applies only
            // outside a call.
            if (DataSound.sStreamPlayerLoseTick > 0) {
                Log.e("sound", "========================>>>>>   002   DataSound.sStreamPlayerLoseTick > 0  musicStream = 0");
                playerVol = 0;
            }
        }
        boolean muteAfter = DataSound.sMuteSrc == 1;
        boolean hasMainVol;
        boolean applyVolumes;
        // An analog source without audio forces mute and skips all main and mix writes.
        if (isAnalogWithoutAudio(currentAppId)) {
            Log.e("sound", "analogChannelWithoutAudio =========  mute");
            muteAfter = true;
            hasMainVol = true;
            applyVolumes = false;
        } else {
            Log.e("sound", "fix Stream =========  <<<<< *** >>>>>>  vol");
            Log.e("sound", "========================>>>>>   002  mixOn = " + mixOn + "  mixVol = " + mixVol + " vol = " + mainVol);
            // Main stays on for call mixing on app 2 or an idle source; otherwise it is only on
            // when no mix is active.
            if (mixEnabled && currentAppId == 2 || sourceIdle) {
                hasMainVol = true;
            } else {
                hasMainVol = !mixOn;
            }
            Log.e("sound", "========================>>>>>   hasMainVol = " + hasMainVol);
            applyVolumes = true;
        }

        if (!applyVolumes && muteAfter) {
            setUserMute(muteAfter);
        }
        if (btVol != -1) {
            DataStream.volBt(btVol);
        }
        if (playerVol != -1) {
            DataStream.volPlayer(playerVol);
        }
        if (radioVol != -1) {
            DataStream.volFm(radioVol);
        }
        // subwoof is called only when the call state flips, with the unchanged gain, which this
        // class's subwoof ignores.
        if (lastMixState != callActive) {
            lastMixState = callActive;
            subwoof(subwooferGain);
        }
        DataStream.volNavi(naviVol);
        DataStream.volVa(vaVol);
        if (applyVolumes) {
            Log.e("sound", "========================>>>>>   003  mixOn = " + mixOn + "  mixVol = " + mixVol + " vol = " + mainVol + " hasMainVol = " + hasMainVol);
            // Main, mix, user unmute and amp state are applied in this order so the levels are in
            // place before refreshMute runs.
            setVolume(hasMainVol ? mainVol : 0, (float) mainVol / baseVol);
            setMixVolume(mixOn ? mixVol : 0);
            setUserMute(false);
            muteAmp(muteAfter);
        }
        Log.d("sound", "vol = " + mainVol + "    " + DataStream.msgVol() + " mutePlayer " + DataStream.isPlayerMute() + "   appid : " + currentAppId);
    }

    /**
     * Acts only on a change: it reports code 0x51, stores and flushes the flag; pollTask also
     * keeps sending spectrum data while it is on.
     */
    public void setLoweringNoise(boolean mode) {
        if (AudioDevice.this.loweringNoise != mode) {
            AudioDevice.this.loweringNoise = mode;
            HandlerSound.update(0x51, (mode ? 1 : 0));
            STORE key = STORE.LOWERING_NOISE;
            AudioDevice.this.persistInt(key, mode ? 1 : 0);

            AudioDevice.this.settingStore.flush(key.ordinal());
        }
    }

    /**
     * The three int arguments are unused here; entry 0 is the radio level (0) and entry 1 the
     * player maximum, navi-scaled when navi audio is on.
     */
    public int[] computeVolumes(int i, int i2, int i3, boolean naviAudio) {
        int[] filledArray = Utils.ints(3, -1);
        int deviceVolume = getDeviceVolume();
        if (naviAudio) {
            deviceVolume = scaleToLevel(deviceVolume);
        }
        filledArray[1] = deviceVolume;
        filledArray[0] = 0;
        return filledArray;
    }

    public void setSupportNaviMix(boolean fullFeatured) {
        this.fullFeatured = fullFeatured;
    }

    /**
     * A stored or configured UI percentage of 0 or more wins and is converted to volOffset;
     * otherwise the absolute offset is used, falling back to the default when missing or above
     * getTotalRange() (the stored key is then removed), and the percentage is derived from it.
     * Clients get the 0..100 range (51) and the percentage (52).
     */
    public void initVolumeOffset() {
        int totalRange = getTotalRange();
        volOffsetUI = getPersistInt(STORE.VOLUME_OFFSET_UI, Configure.Property.MAIN_VOLUME_OFFSET_UI.getInt(-1));
        Log.e("c32107", String.format("00 ======>> total: %d, offset: %d, volOffsetUI: %d", totalRange, volOffset, volOffsetUI));

        if (volOffsetUI >= 0) {
            volOffset = computeOffsetFromUI();
            Log.e("c32107", String.format("01 ======>> total: %d, offset: %d, volOffsetUI: %d", totalRange, volOffset, volOffsetUI));
        } else {
            volOffset = getPersistInt(STORE.VOLUME_OFFSET, Configure.Property.MAIN_VOLUME_OFFSET.getInt(Integer.MIN_VALUE));
            if (volOffset == Integer.MIN_VALUE) {
                volOffset = getDefaultOffset();
            } else if (volOffset > totalRange) {
                removeStoreKey(STORE.VOLUME_OFFSET);
                volOffset = getDefaultOffset();
            }
            volOffsetUI = computeVolOffsetUI();
            Log.e("c32107", String.format("02 ======>> total: %d, offset: %d, volOffsetUI: %d", totalRange, volOffset, volOffsetUI));
        }
        HandlerSound.update(51, 0, 100);
        HandlerSound.update(52, volOffsetUI);
    }

    /**
     * Set the device type. No return.
     */
    public void setType(int path) {
        // Reinitialises and persists only on a change; code 37 is reported every time.
        if (this.audioType != path) {
            this.audioType = path;
            persistInt(STORE.TYPE, path);
            initIc();
        }
        HandlerSound.update(37, path);
    }

    /**
     * Answers client queries with the current value; code 87 is forwarded to AmpManager, and
     * unhandled codes return false.
     */
    public boolean dispatchCommand(int code, IModuleCallback request) {
        switch (code) {
            case 51:
                sendToClient(request, code, 0, 100);
                break;
            case 52:
                Log.e("c32107", String.format(" flush ======>> offset: %d, volOffsetUI: %d", volOffset, volOffsetUI));
                sendToClient(request, code, volOffsetUI);
                break;
            case 57:
                sendToClient(request, code, volOffsetLevel);
                break;
            case 72:
                sendToClient(request, code, customized ? 1 : 0);
                break;
            case 74:
                sendToClient(request, code, eqMultiCustom ? 1 : 0);
                break;
            case 81:
                sendToClient(request, code, loweringNoise ? 1 : 0);
                break;
            case 87:
                return AmpManager.instance.forwardMessage(code, request);
            case 27:
                sendToClient(request, code, highFreqLimit ? 1 : 0);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Clamps to 0..100 and ignores repeats; volOffset is the truncated share of the range, e.g. 33
     * of 40 gives 13.2, stored as 13. Both values are stored and flushed and the main volume
     * reapplied at once.
     */
    public void setVolOffsetUI(int offsetUI) {
        int clamped = Math.max(0, Math.min(offsetUI, 100));
        if (volOffsetUI == clamped) {
            return;
        }
        int totalRange = getTotalRange();
        volOffsetUI = clamped;
        volOffset = (int) ((clamped / 100.0f) * totalRange);
        persistInt(STORE.VOLUME_OFFSET_UI, clamped);
        settingStore.flush(STORE.VOLUME_OFFSET_UI.ordinal());

        persistInt(STORE.VOLUME_OFFSET, volOffset);
        settingStore.flush(STORE.VOLUME_OFFSET.ordinal());
        Log.e("c32107", String.format("======>> total: %d, offset: %d, volOffsetUI: %d", totalRange, volOffset, volOffsetUI));
        HandlerSound.update(52, volOffsetUI);
        applyVolume(mainVolume, true);
    }

    /**
     * Reads intParams, 0 when the key was never set.
     */
    public int getStoreInt(int key) {
        return this.intParams.get(key);
    }

    /**
     * The array is created with 20 zeros on first use; index 0 and indexes from 20 are ignored,
     * others take the VOLUME_BALANCE_OFFSET value for that index with offset as the second
     * argument.
     */
    public void setBalanceOffset(int index, int offset) {
        if (balanceOffsets == null) {
            balanceOffsets = Utils.ints(20, 0);
        }
        if (index <= 0 || index >= 20) {
            return;
        }
        balanceOffsets[index] = Configure.Property.VOLUME_BALANCE_OFFSET.getIntWithSuffixOffset(index, offset);
    }

    /**
     * Restarts the 50 ms poll chain, dropping any pending run first so only one chain exists.
     */
    public void scheduleDelayedPoll() {
        if (AudioDevice.this.handler != null) {
            AudioDevice.this.handler.removeCallbacks(AudioDevice.this.pollTask);
            AudioDevice.this.handler.postDelayed(AudioDevice.this.pollTask, 50L);
        }
    }

    /**
     * Null when the mode has no EQ.
     */
    public int[] getCustomEq(int mode) {
        return this.customEqs.get(mode);
    }

    public int getPersistInt(STORE key, int defaultValue) {
        return settingStore.getInt(key.ordinal(), defaultValue);
    }

    public void setEqData(int[] data) {
        eqData = data;
    }

    /**
     * defaults are used only when nothing is stored; with null defaults a missing entry returns
     * null.
     */
    public int[] getPersistArray(STORE key, int[] defaults) {
        int[] result = settingStore.getIntArray(key.ordinal());
        if (result == null && defaults != null) {
            return defaults;
        }
        return result;
    }

    /**
     * Storing the current mode's EQ triggers onModeChanged so the new data takes effect.
     */
    public void putCustomEq(int mode, int[] data) {
        this.customEqs.put(mode, data);
        if (mode == this.eqMode) {
            this.onModeChanged(mode);
        }
    }

    /**
     * Integer scaling with rounding: maximum 30 and sNonNaviMixPercent 10 give (300 + 10) / 20 =
     * 15. When sNaviMix is not 1 the result is 0, so navi-scaled streams fall silent.
     */
    public int scaleToLevel(int maxVol) {
        int scaled = (maxVol * DataSound.sNonNaviMixPercent + 10) / 20;
        return DataSound.sNaviMix == 1 ? scaled : 0;
    }

    public void setDspParam(int type, int data) {
        HandlerSound.update(53, type, data);
    }

    /**
     * The flag is sent inverted: true sends 0.
     */
    public void setDspFlag(final boolean b) {
        HandlerSound.update(0x37, b ? 0 : 1);
    }

    /**
     * Muting cancels the animation, sets bit 1 and writes the index-0 volume directly, bypassing
     * refreshMute and the amp. Unmuting goes through refreshMute, which clears bit 1 while
     * appMuteFlag is 0.
     */
    public void setAppMute(boolean mute) {
        if (!loaded) {
            return;
        }
        Log.e("soundMute", "AudioDevice App Mute   mute = " + mute + " loaded:" + loaded);
        appMuteFlag = mute ? 1 : 0;
        if (mute) {
            if (volumeAnimator != null) {
                volumeAnimator.cancel();
            }
            targetVolume = Integer.MIN_VALUE;
            userMuteFlags |= 2;
            muteState = userMuteFlags;
            writeVolume(getVolumeForIndex(0));
            return;
        }
        refreshMute();
    }

    /**
     * setupTask then follows ACC, MCU and screen changes until cmdOut.
     */
    @Override
    public void cmdIn() {
        super.cmdIn();
        Log.e("c32107", " load >>>>>>>>>>>>>>>>>>>>>>>>>>>SETUP START  IN()  ENTER !! ");
        ObjApp.getMsgView().msg(" load >>>>>>>>>>>>>>>>>>>>>>>>>>>SETUP START IN()  ENTER !! ");
        this.lastSource = -1;
        EventMain.NE_ACC_ON.addNotify(this.setupTask, 0);
        EventMain.NE_MCU_ON.addNotify(this.setupTask, 0);
        EventMain.NE_SCREEN_ON.addNotify(this.setupTask, 1);
    }

    /**
     * Debounces EQ edits: each call replaces the pending save, so edits within 300 ms give one
     * save.
     */
    public void scheduleEqSave() {
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(eqSaveTask);
        handler.postDelayed(eqSaveTask, 300L);
    }

    /**
     * Stores 1 or 0 under STEREO_ENABLE and reports it with code 64.
     */
    public void setStereoEnable(final boolean enable) {
        this.persistInt(STORE.STEREO_ENABLE, enable ? 1 : 0);
        HandlerSound.update(64, enable ? 1 : 0);
    }

    /**
     * Clearing loaded first makes later persist calls no-ops; the poll chain is stopped as well.
     */
    @Override
    public void cmdOut() {
        this.loaded = false;
        this.lastSource = -1;
        super.cmdOut();
        EventMain.NE_ACC_ON.removeNotify(this.setupTask);
        EventMain.NE_MCU_ON.removeNotify(this.setupTask);
        EventMain.NE_SCREEN_ON.removeNotify(this.setupTask);
        if (this.handler != null) {
            this.handler.removeCallbacks(this.pollTask);
        }
    }

    /**
     * True when tip, voice or navi sound is on or KTV radio is open.
     */
    public boolean hasEffect() {
        return !(DataSound.sTipSoundOn == 0 && DataSound.sVoiceOn == 0 && DataSound.sNaviSoundOn == 0 && !BusKtv.radioOpen);
    }

    /**
     * Only type 0 (SBWLFREQ) and 0x100 (SBWHFREQ) are stored and forwarded; other types are
     * dropped.
     */
    public void setSubwooferFreq(final int type, final int freq) {
        STORE key = null;
        if (type == 0x0) {
            key = AudioDevice.STORE.SBWLFREQ;
        } else if (type == 0x100) {
            key = AudioDevice.STORE.SBWHFREQ;
        }

        if (key != null) {
            this.persistInt(key, freq);
            HandlerSound.update(27, type, freq);
        }
    }

    /**
     * Acts only on a change; the flag is stored and sent with code 27.
     */
    public void setHighFreqLimit(final boolean enable) {
        if (this.highFreqLimit != enable) {
            this.highFreqLimit = enable;
            this.persistInt(STORE.HIGH_FREQ_LIMITE, enable ? 1 : 0);
            HandlerSound.update(27, enable ? 1 : 0);
        }
    }

    /**
     * Stores 1 or 0 under SUBWOOFON and sends it with code 38.
     */
    public void setSubwooferOn(final boolean on) {
        this.persistInt(STORE.SUBWOOFON, on ? 1 : 0);
        HandlerSound.update(38, on ? 1 : 0);
    }

    /**
     * Resolve EQ mode and persist. No return.
     */
    @Override
    public void eqMode(int mode) {
        // Reselecting the same mode still runs while customized, which discards the customization.
        // The pending save is removed first because eqSaveTask reads eqMode when it runs and would
        // save the old edits under the new mode.
        if (eqMode != mode || customized) {
            if (handler != null) {
                handler.removeCallbacks(eqSaveTask);
            }
            eqMode = mode;
            if (eqMultiCustom && customized) {
                customized = false;
                HandlerSound.update(72, 0);
            }
            persistInt(STORE.MODE, mode);
            HandlerSound.eqMode(mode);
            onModeChanged(eqMode);
        }
    }

    /**
     * 0x10000 and 0x20000 each set both of their sub-selectors (0x10 and 0x20 added) and keys; the
     * four sub-selectors set one key each; other selectors are ignored.
     */
    public void setHpfFreq(final int selector, final int freq) {
        STORE key = null;
        switch (selector) {
            case 65536:
                this.persistInt(AudioDevice.STORE.HPFFA, freq);
                HandlerSound.update(0x1F, 65552, freq);

                this.persistInt(AudioDevice.STORE.HPFFB, freq);
                HandlerSound.update(0x1F, 65568, freq);
                break;
            case 65552:
                key = AudioDevice.STORE.HPFFA;
                break;
            case 65568:
                key = AudioDevice.STORE.HPFFB;
                break;
            case 131072:
                this.persistInt(AudioDevice.STORE.HPFRA, freq);
                HandlerSound.update(0x1F, 131088, freq);

                this.persistInt(AudioDevice.STORE.HPFRB, freq);
                HandlerSound.update(0x1F, 131104, freq);
                break;
            case 131088:
                key = AudioDevice.STORE.HPFRA;
                break;
            case 131104:
                key = AudioDevice.STORE.HPFRB;
                break;
            default:
                break;
        }

        if (key != null) {
            this.persistInt(key, freq);
            HandlerSound.update(0x1F, selector, freq);
        }
    }

    public boolean isFullFeatured() {
        return this.fullFeatured;
    }

    /**
     * Forwards the type and level with code 54.
     */
    public void setBalanceParam(final int type, final int level) {
        HandlerSound.update(54, type, level);
    }

    @Override
    public void field2Ic(final int... array) {
        this.settingStore.putIntArray(STORE.BAL_FADE.ordinal(), new int[]{DataSound.sBalSrc, DataSound.sFadeSrc});
        this.settingStore.flush(STORE.BAL_FADE.ordinal());
    }

    public final boolean hasMinLength(int[] arr, int minLen) {
        return arr != null && arr.length >= minLen;
    }

    /**
     * 16 maps to IIRA and 32 to IIRB; 0x40000000 writes the same value to both; other types are
     * ignored.
     */
    public void setIirParam(int type, int val) {
        final STORE key = (type != 1073741824) ? ((type == 16) ? STORE.IIRA : ((type != 32) ? null : STORE.IIRB)) : null;
        if (key != null) {
            this.persistInt(key, val);
            HandlerSound.update(0x23, type, val);
        } else if (type == 1073741824) {
            this.persistInt(STORE.IIRA, val);
            HandlerSound.update(0x23, 16, val);

            this.persistInt(STORE.IIRB, val);
            HandlerSound.update(0x23, 32, val);
        }
    }

    /**
     * Loads the stored settings and wires hardware events to this class's callbacks. No return.
     */
    @Override
    public void initIc() {
        ObjApp.getMsgView().msg(" load >>>>>>>>>>>>>SETUP START !!  +    DataMain.sAccOn=  " + DataMain.sAccOn + "   loaded : " + this.loaded);
        Log.e("c32107", " load >>>>>>>>>>>>>SETUP START !!  +    DataMain.sAccOn=  " + DataMain.sAccOn + "   loaded : " + this.loaded);
        // Returns at once while loaded, so repeated triggers do not reload.
        if (loaded) {
            return;
        }
        Log.e("c32107", " load >>>>>>>>>>>>>>>>>>>>>>>>>>>SETUP START !! ");
        ObjApp.getMsgView().msg(" load >>>>>>>>>>>>>>>>>>>>>>>>>>>SETUP START !! ");
        // The amp stays muted under bit 2048 for the 200 ms wait and the loading, and any pending
        // release from an earlier load is cancelled.
        HandlerNotRemove.getInstance().removeCallbacks(AudioDevice.this.muteAmpOffTask);
        HandlerSound.muteAmp(2048, true);
        Utils.sleep(200L);
        // loaded is set before loading so persist calls made while loading take effect.
        this.loaded = true;
        loadSettings();
        AudioDevice.this.applyCustomModes();
        AmpManager.instance.configure();
        scheduleDelayedPoll();
        AmpManager.instance.applySettings();
        if (pendingEqData != null) {
            applyEq(pendingEqData);
        }
        int nl = AudioDevice.this.loaded ? 1 : 0;
        // Listeners of NE_ICINITED are notified only when the value changes.
        if (DataSound.sIcInited != nl) {
            DataSound.sIcInited = nl;
            EventSound.NE_ICINITED.onNotify();
        }
        Log.e("c32107", " load >>>>>>>>>>>>>>>>>>>>>>>>>>>MODE   : " + AudioDevice.this.eqMode + "  " + AudioDevice.this.loaded);
        ObjApp.getMsgView().msg(" load >>>>>>>>>>>>>>>>>>>>>>>>>>>SETUP SUCCESS !! ");
        Log.e("c32107", " load >>>>>>>>>>>>>>>>>>>>>>>>>>>SETUP SUCCESS !! ");
        EventSound.NEP_EQ_MODE_CMD.addNotify(AudioDevice.this.modeListener);
        EventSound.NEP_EQ_GAIN_SRC_CMD.addNotify(AudioDevice.this.gainListener);
        EventSound.NEP_EQ_Q_SRC_CMD.addNotify(AudioDevice.this.freqListener);
        EventMain.NE_APP_ID.addNotify(AudioDevice.this.audioFocusTask, 1);
        EventBt.NE_PHONE_WORK.addNotify(AudioDevice.this.btPhoneTask, 1);
        EventCanbus.NE_DRIVER_RIGHT.addNotify(AudioDevice.this.balFadeTask, 1);
        // Adds run() to the one-second tick.
        Tick.$1S.addTick(this);
        HandlerNotRemove.getInstance().postDelayed(this.muteAmpOffTask, 500L);

        EventMain.NE_SLEEP_WAKEUP.addNotify(this.sleepStateTask, 1);
        // Speed listeners are added only while the boost is enabled; envVolOffsetLevel adds or
        // removes them later.
        if (AudioDevice.this.volOffsetLevel > 0) {
            EventCanbus.NE_CANBUS_SPEED.addNotify(AudioDevice.this.speedSyncTask, 0);
            EventUtil.NE_GPS_SPEED.addNotify(AudioDevice.this.speedSyncTask, 1);
        }
        if (AudioDevice.this.loaded) {
            HandlerSound.muteAmp(2048, false);
            HandlerSound.fixVol();
        }
    }

    public void setTone(final int speaker, final int level) {
        HandlerSound.update(0x22, speaker, level);
    }

    /**
     * Only persists the value.
     */
    @Override
    public void loud(final int loudness) {
        this.persistInt(STORE.LOUDON, loudness);
    }

    public boolean isSoundLowered() {
        return this.soundLowered;
    }

    /**
     * Stores the mode under SURRMOED and sends it with code 0x21.
     */
    public void setSurrMode(final int mode) {
        this.persistInt(STORE.SURRMOED, mode);
        HandlerSound.update(0x21, mode);
    }

    /**
     * The int is boxed, so contains compares by value.
     */
    public boolean isCustomMode(int mode) {
        return customModes.contains(mode);
    }

    /**
     * Stores 1 or 0 under SURRON and sends it with code 0x20.
     */
    public void setSurrOn(final boolean on) {
        final STORE key = STORE.SURRON;
        this.persistInt(key, on ? 1 : 0);
        HandlerSound.update(0x20, (on ? 1 : 0));
    }

    /**
     * Reads the stored values into fields and DataSound mirrors; the EQ mode falls back to the
     * sys.syu.eqmode property or 1, and the offset level to a property defaulting to 0, clamped to
     * 0..maxVolOffsetLevel.
     */
    public void loadSettings() {
        final STORE mode = STORE.MODE;
        DataSound.sEqMode = eqMode = getPersistInt(mode, ToolkitApp.getSystemProperty("sys.syu.eqmode", 1));
        loudnessOn = (DataSound.sLoud = getPersistInt(STORE.LOUDON, DataSound.sLoud)) == 1;

        int[] storedBalFade = settingStore.getIntArray(STORE.BAL_FADE.ordinal());
        if (storedBalFade != null && storedBalFade.length == balFade.length) {
            balFade = storedBalFade;
        }
        Log.e("c32107", " =====>>   loadCustom");
        int level = volOffsetLevel = getPersistInt(STORE.VOL_OFFSET_LEVEL, Utils.getPropForInt("ro.syu.env_voloffset_level", 0));
        volOffsetLevel = Math.min(AudioDevice.maxVolOffsetLevel, Math.max(level, 0));

        int[] fade = balFade;
        DataSound.sBalDst = DataSound.sBalSrc = fade[0];
        DataSound.sFadeDst = DataSound.sFadeSrc = fade[1];
        DataSound.beepTypeSetting = true;
        DataSound.sSubWoof = subwooferGain = getPersistInt(STORE.SBWHGAIN, ToolkitApp.getSystemProperty("ro.fyt.subwoof", DataSound.sSubWoofDef));
        subwooferOn = getPersistInt(STORE.SUBWOOFON, 1) == 1;
        subwooferSync = getPersistInt(STORE.SUBWOOF_SYNC, 0) == 1;
        highFreqLimit = getPersistInt(STORE.HIGH_FREQ_LIMITE, 0) == 1;
        loweringNoise = getPersistInt(STORE.LOWERING_NOISE, loweringNoise ? 1 : 0) == 1;
    }

    /**
     * Maps a volume step to the device value of the main volume table, including offsets.
     */
    public int getVolumeForIndex(int volume) {
        // Step 0 returns the raw table entry without delta or speed boost. Example: table 0, 10,
        // 12, 14 with volOffset 10 and default offset 10: delta 0, step 2 gives 12 plus the speed
        // boost.
        int index = Math.max(0, Math.min(volume, mainVolTable.length - 1));
        if (index == 0) {
            return mainVolTable[index];
        }
        Log.e("c32107", String.format("index : %d,  TabVol: %2X, mainVolTob[1] - mainVolTob[2]: %d, defOffset(): %d, volTableOffset: %d",
                index, mainVolTable[index], mainVolTable[1] - mainVolTable[2], getDefaultOffset(), volOffset));
        int result = mainVolTable[index] - getVolumeDelta() + getVolumeOffset(index);
        Log.e("c32107", String.format("mainVolTob[index] : %02X,  result: %02X", Integer.valueOf(mainVolTable[index] & 0xffff), Integer.valueOf(result & 0xffff)));
        return result;
    }

    /**
     * Restores every custom mode's stored EQ into customEqs.
     */
    public void applyCustomModes() {
        Iterator it = AudioDevice.customModes.iterator();
        while (it.hasNext()) {
            applyModeEq(((Integer) it.next()).intValue());
        }
    }

    /**
     * Rounded percentage clamped to 0..100; volOffset 13 of 40 gives 32.5 + 0.5, i.e. 33.
     */
    public final int computeVolOffsetUI() {
        int totalRange = getTotalRange();
        return Math.max(0, Math.min((int) (((float) volOffset / totalRange * 100.0f) + 0.5f), 100));
    }

    /**
     * Mode 1's in-memory EQ serves as the default and as the length check: a stored array of
     * another length is ignored, and with nothing stored this mode gets mode 1's array.
     */
    public void applyModeEq(int mode) {
        int[] defaultEq = getCustomEq(1);
        STORE store = toEqStore(mode);
        int[] saved = getPersistArray(store, defaultEq);
        if (saved == null || defaultEq.length != saved.length) {
            return;
        }
        putCustomEq(mode, saved);
    }

    /**
     * Full span that volOffset percentages refer to.
     */
    public int getTotalRange() {
        return Math.abs(mainVolTable[mainVolTable.length - 1] - getLastTableValue()) + getDefaultOffset();
    }

    /**
     * Persists only when the gain changes and writes nothing to the device.
     */
    @Override
    public void subwoof(final int gain) {
        if (this.subwooferGain != gain) {
            this.subwooferGain = gain;
            this.persistInt(STORE.SBWHGAIN, gain);
        }
    }

    /**
     * 0 when no table is set, like getFirstTableValue.
     */
    public int getLastTableValue() {
        int[] table = mainVolTable;
        return table == null ? 0 : table[table.length - 1];
    }

    @Override
    public void vol2Ic() {
        this.updateVolume();
    }

    public int getFirstTableValue() {
        int[] table = mainVolTable;
        return table != null ? table[0] : 0;
    }

    /**
     * Truncated value clamped to 0..getTotalRange(); 25 percent of 40 gives 10.
     */
    public final int computeOffsetFromUI() {
        int totalRange = getTotalRange();
        return Math.max(0, Math.min((int) ((volOffsetUI / 100.0f) * totalRange), totalRange));
    }

    // Reinitialises the device after it reported instability for 4 consecutive ticks
    @Override
    public void run() {
        // The count grows on consecutive ticks where isStable() is true and resets on any false;
        // this class's isStable returns false.
        if (isStable()) {
            volumeTickCount++;
        } else {
            volumeTickCount = 0;
        }
        if (volumeTickCount >= 4) {
            // The tick is removed and loaded cleared so initIc does not return early; initIc adds
            // the tick again.
            Tick.$1S.removeTick(this);
            this.loaded = false;
            initIc();
            volumeTickCount = 0;
        }
    }

    public void sendToClient(IModuleCallback request, int cmd, int... data) {
        invokeCallback(request, cmd, data, null, null);
    }

    public boolean isSourceNone() {
        return getSourceState(DataMain.sAppId) == 0;
    }

    /**
     * A null request is ignored; synchronizing on the callback keeps updates to it one at a time,
     * and a RemoteException is printed and swallowed.
     */
    public final void invokeCallback(IModuleCallback request, int cmd, int[] ints, float[] floats, String[] strings) {
        if (request != null) {
            synchronized (request) {
                try {
                    request.update(cmd, ints, floats, strings);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void refreshMute() {
        if (!loaded) {
            return;
        }
        int flags = userMuteFlags;
        // Bit 1 (value 2) follows appMuteFlag and -3 clears it. Example: userMuteFlags 2 left by
        // setAppMute with appMuteFlag 0 gives 0.
        int muteTo = appMuteFlag > 0 ? flags | 2 : flags & -3;
        // 255 forces the first call through; afterwards only changes are applied.
        if (muteState == 255 || muteTo != muteState) {
            Log.e("Sound", "AudioDevice mute() from: " + muteState + " to: " + muteTo);
            muteState = muteTo;
            boolean muted = muteTo > 0;
            if (muted) {
                setVolumeNoAnim(0);
                setMixVolume(0);
            } else {
                // Levels of 0 are not restored.
                if (mainVolume > 0) {
                    setVolumeNoAnim(mainVolume);
                }
                if (mixVolume > 0) {
                    setMixVolume(mixVolume);
                }
            }
            // The amp is also muted while the main level is 0.
            muteAmp(muted || mainVolume == 0);
        }
    }

    public int getDeviceMaxVolume() {
        return DataStream.volBtMax();
    }

    public void setUserMute(boolean mute) {
        if (!loaded) {
            return;
        }
        Log.e("soundMute", "AudioDevice User Mute   mute = " + mute + " loaded:" + loaded);
        userMuteFlags = mute ? 1 : 0;
        refreshMute();
    }

    public int getDeviceVolume() {
        return DataStream.volPlayerMax();
    }

    public void muteAmp(boolean mute) {
        boolean dstMute;
        // While loaded, a mute request reaches the amp only when sArmMuteAndAmpMute is set; while
        // unloaded bit 256 is always set.
        if (loaded && (!mute || !DataMain.sArmMuteAndAmpMute)) {
            dstMute = false;
        } else {
            dstMute = true;
        }
        Log.e("soundMute", " ----- >>>> AudioDevice MuteAmp dstMuet : " + dstMute + "   mute = " + mute + " loaded:" + loaded + " vol : " + mainVolume);
        HandlerSound.muteAmp(256, dstMute);
    }

    public int getDeviceLimitA() {
        return DataStream.volFmMax();
    }

    public int getDeviceLimitB() {
        return DataStream.volVaMax();
    }

    /**
     * With forced mute on, apps 2 and 3 count as silent when their source state is not 1 and no
     * phone, voice, tip, navi or Bluetooth playback is active; other sources need state 1, ARM
     * sound off and no forced app id.
     */
    public boolean isAnalogWithoutAudio(int sourceId) {
        boolean analogOn = DataMain.noAudioForcedMute;
        if (analogOn && (sourceId == 2 || sourceId == 3) && getSourceState(sourceId) != 1) {
            return DataBt.sPhoneWork == 0 && DataSound.sVoiceOn == 0 && DataSound.sTipSoundOn == 0 && DataSound.sNaviSoundOn == 0
                    && DataBt.sBtAvPlayState != 1;
        }
        return DataMain.noAudioForcedMute && getSourceState(sourceId) == 1 && DataSound.sArmSoundOn == 0 && DataBt.sPhoneWork == 0
                && DataSound.sVoiceOn == 0 && DataSound.sTipSoundOn == 0 && DataSound.sNaviSoundOn == 0
                && DataBt.sBtAvPlayState != 1 && DataMain.sAppIdForce == -1;
    }

    /**
     * With 1 value per band the gain is that value, with 2 the second, with 3 the middle one.
     * Example: 3 values, band 2 reads index 3 * 3 - 2 = 7.
     */
    public int getEqBandGain(int bandIndex) {
        if (eqData == null) {
            return 0;
        }
        return (bandIndex * eqParamNum > eqData.length) ? 0
                : (eqParamNum == 1 ? eqData[bandIndex] : (eqParamNum == 2 ? eqData[((bandIndex + 1) * eqParamNum) - 1] : (eqParamNum == 3 ? eqData[((bandIndex + 1) * eqParamNum) - 2] : 0)));
    }

    /**
     * Same as getVolumeForIndex but on the given table; delta and speed boost still come from
     * mainVolTable.
     */
    public int getVolumeFromTable(int volume, int[] table) {
        int index = Math.max(0, Math.min(volume, table.length - 1));
        if (index == 0) {
            return table[index];
        }
        Log.e("c32107", String.format("index : %d,  TabVol: %2X, table[1] - table[2]: %d, defOffset(): %d, volTableOffset: %d",
                Integer.valueOf(index), Integer.valueOf(table[index]), Integer.valueOf(table[1] - table[2]), Integer.valueOf(getDefaultOffset()),
                Integer.valueOf(volOffset)));
        int result = table[index] - getVolumeDelta() + getVolumeOffset(index);
        Log.e("c32107", String.format("table[index] : %2X,  result: %2X", Integer.valueOf(table[index]), Integer.valueOf(result)));
        return result;
    }

    /**
     * The table is replaced only when its contents differ, then volume offsets are recomputed.
     */
    public void applyVolumeTable(int[] mainVolTab) {
        if (!Arrays.equals(mainVolTable, mainVolTab)) {
            mainVolTable = mainVolTab;
        }
        int[] arr = mainVolTable;
        Log.e("sound", Print.hex(arr, 0, arr.length));

        initVolumeOffset();
    }

    /**
     * Only with 3 values per band: the last of the triple, e.g. band 2 reads index 8; otherwise 0.
     */
    public int getRightEqGain(int bandIndex) {
        if (eqData == null) {
            return 0;
        }
        return (bandIndex * eqParamNum > eqData.length) ? 0
                : (eqParamNum < 3 ? 0 : eqData[((bandIndex + 1) * eqParamNum) - 1]);
    }

    /**
     * Same call as setVolume; refreshMute uses it.
     */
    public void setVolumeNoAnim(int newVolume) {
        applyVolume(newVolume, false);
    }

    /**
     * Called by beep for custom beeps without the custom button effect.
     */
    public void onIdle() {
    }

    /**
     * Called by balFadeTask before it reads the source balance/fade.
     */
    public void onPrepare() {
    }

    /**
     * Called once when a preset EQ becomes customized.
     */
    public void onEqChanged() {
    }

    /**
     * immediate is true from the speed, offset-level and offset-UI paths.
     */
    public abstract void applyVolume(int volume, boolean immediate);

    /**
     * Polled every second by run() once loaded.
     */
    public boolean isStable() {
        return false;
    }

    public void onEvent(int code, int[] ints, float[] floats, String[] strings) {
    }

    /**
     * Called at the end of the constructor after eqTable and the handler exist.
     */
    public abstract void initDevice();

    /**
     * Called by setPendingEq while loaded and by initIc with the pending EQ.
     */
    public void applyEq(int... eqData) {
    }

    public int[] getParams(int type, int... args) {
        return null;
    }

    /**
     * Supplies the spectrum data sent by pollTask.
     */
    public abstract int[] buildSoundArray();

    public void onLoudnessChanged(boolean enable) {
    }

    /**
     * 0 is treated as no source (isSourceNone, mix checks) and 1 drops audio focus and counts for
     * the no-audio mute check.
     */
    public abstract int getSourceState(int sourceId);

    public void onSpecialEvent(int evt, int[] args, int... data) {
    }

    public abstract void setMixVolume(int volume);

    public abstract void onModeChanged(int mode);

    /**
     * Ordinals are the storage keys, so inserting or reordering constants changes which stored
     * value each setting reads.
     */
    public enum STORE {
        MODE,
        LOUDON,
        P2BASSON,
        SURRON,
        SURRMOED,
        SURRLEVEL,
        SURRGAIN,
        HPFFA,
        HPFFB,
        HPFRA,
        HPFRB,
        SBWLFREQ,
        SBWHFREQ,
        SBWLGAIN,
        SBWHGAIN,
        P2BFGAIN,
        P2BFFREQ,
        P2BRGAIN,
        P2BRFREQ,
        IIRA,
        IIRB,
        MIXON,
        TYPE,
        SUBWOOFON,
        RANGE,
        RANGE_LEVEL,
        DYNAMIC,
        HIGH_PITCH,
        CUSTOMS_EQ,
        CUSTOMS_EQ_MODE1,
        CUSTOMS_EQ_MODE2,
        CUSTOMS_EQ_MODE3,
        BAL_FADE,
        P2BASS,
        HIGH_FREQ_LIMITE,
        VOLUME_OFFSET,
        SPEAKER_GAINS,
        SURR_MODE0,
        SURR_MODE1,
        SURR_MODE2,
        SURR_MODE3,
        LOW_PASS_FILTERING,
        HIGH_PASS_FILTERING,
        VOL_OFFSET_LEVEL,
        SUBWOOF_SYNC,
        SUBWOOF_PHASE,
        SUBWOOF_QVAL,
        NOISE_GATE,
        STEREO_PAEAM,
        STEREO_ENABLE,
        SOUND_3D,
        VOCALS,
        CSAUTO_SRS,
        CSAUTO_FOC,
        CSAUTO_TRUBASS,
        CSAUTO_OTHERS,
        DLY_MIXER_LVL,
        DLY_MIXER_PHASE,
        DLY_MIXER_TAP,
        SURR_FIELD,
        EQ_CUSTOME_ONE,
        EQ_CUSTOME_ONE_EX,
        EQ_CUSTOME_TWO,
        EQ_CUSTOME_TWO_EX,
        EQ_CUSTOME_THREE,
        EQ_CUSTOME_THREE_EX,
        EQ_CUSTOME_FOUR,
        EQ_CUSTOME_FOUR_EX,
        EQ_CUSTOME_FIVE,
        EQ_CUSTOME_FIVE_EX,
        EQ_CUSTOME_SIX,
        EQ_CUSTOME_SIX_EX,
        EQ_CUSTOME_SEVEN,
        EQ_CUSTOME_SEVEN_EX,
        FREQ_CUT_MODE,
        FREQ_CUT_5_1CH,
        FREQ_CUT_2WAY,
        FREQ_CUT_3WAY,
        SPK_PHASE,
        SPK_LINK,
        LOWERING_NOISE,
        FILTER_CEN,
        FILTER_FRT,
        FILTER_REAR,
        FILTER_SUB,
        OPTICAL_DIRECT,
        OPTICAL_TYPE,
        VOLUME_OFFSET_UI,
        SIZE
    }
}
