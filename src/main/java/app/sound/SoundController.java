/*
 * Takes numbered sound commands, queries and callback registrations through the CommandService
 * interface and routes them to SoundManager, EqDispatcher, VolumeControl,
 * SerialDeviceSetup.sendMcuData or the AudioDevice currently held in EqState.defaultHandler.
 * onCommand handles most codes in place and passes the remaining ones to dispatchToDevice, which
 * does nothing unless that handler is an AudioDevice. Two 128-bit sets record which sources
 * request muting, and SoundManager.applyMuteAndRefresh is called only when a set switches between
 * empty and non-empty. registerCallbackWithMask registers a request and then pushes the current
 * value for its code, and getInstance lazily creates the one shared instance.
 */
package app.sound;

import android.util.Log;

import app.App;

import app.amp.AmpState;

import app.bluetooth.BtController;

import app.cache.store.BaseTables;

import app.cache.store.BootConfig;

import app.canbus.CanBusState;

import app.control2.ModelConfig;

import app.core.SystemServices;

import app.core.VolumeControl;

import app.fileio.FileUtils2;

import app.ipc.ModuleData;

import app.ipc.Request;

import app.overlay.SharedHolder;

import app.settings.DataState;

import app.util.HandlerTask;

import app.util.PrefsWorker;

import app.util.SystemUtil;

import base.CommandService;
import base.Configure;

import com.valdetra.jni.ToolsJni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

import module.sound.AudioDevice;

import protocol.SerialDeviceSetup;

public class SoundController extends CommandService {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    public static SoundController instance;
    /**
     * Mute requests from command 91, one bit per source index in 0..127; the range is enforced in
     * onCommand before any bit is touched.
     */
    public BitSet activeFlags;
    /**
     * Last FM transmitter volume accepted by setFmVolume; -1 means no value has been set yet, so
     * the first accepted value always differs and is persisted.
     */
    public int fmVolume;
    /**
     * Mute requests from command 92 through setFmFlag, one bit per index in 0..127; a change
     * between empty and non-empty also toggles app mute on AudioDevice.
     */
    public BitSet fmActiveFlags;
    /**
     * App ids matched exactly by isIgnoredApp; the constructor replaces this list with the parsed
     * configuration value, and callers synchronize on it.
     */
    public List<String> ignoredApps = new ArrayList<>();
    /**
     * Pattern loaded from assets by a background thread; it stays null until that thread finishes,
     * or for good if the file is missing, empty or fails to load.
     */
    public Pattern ignorePattern = null;

    public SoundController() {
        this.fmVolume = -1;
        // The session is started first, before the flag sets and the ignore list are set up.
        startSession("sound");
        this.activeFlags = new BitSet(128);
        this.fmActiveFlags = new BitSet(128);
        CanUpManager.setTag("Sound-TRAN");
        // CanUpManager is tagged and left disabled here; registration and updates still go through
        // it in registerCallback and registerCallbackWithMask.
        CanUpManager.enabled = false;
        // An empty string is the default when the APPID_IGNORE property is unset, and it goes
        // through the same parser as a set value.
        this.ignoredApps = SystemUtil.parseStringList(Configure.Property.APPID_IGNORE.getString(""));
        // Loads the ignore pattern from the assets in the background.
        new Thread() {
            @Override
            public void run() {
                // The null check keeps an already loaded pattern; a failed read or compile leaves
                // the field null, so isIgnoredApp falls back to the exact-match list.
                if (SoundController.this.ignorePattern == null) {
                    try {
                        String str = FileUtils2.readLines(App.getInstance().getAssets().open("app_category/ignore_audio_app.txt"));
                        if (str != null && !str.isEmpty()) {
                            // The whole text of the asset file becomes one regular expression, and
                            // isIgnoredApp later searches app ids with it using find.
                            SoundController.this.ignorePattern = Pattern.compile(str);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        Log.e("Qin", "ignore apps: " + Arrays.toString(ignoredApps.toArray()));
    }

    /**
     * The class lock is taken twice here, once by the synchronized modifier and once by the block,
     * so two threads can never create separate instances.
     */
    public static synchronized SoundController getInstance() {
        SoundController soundController;
        synchronized (SoundController.class) {
            if (instance == null) {
                instance = new SoundController();
            }
            soundController = instance;
        }
        return soundController;
    }

    @Override
    public void onSessionReady(PrefsWorker prefsWorker) {
    }

    @Override
    public void onNotify(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public ModuleData onQuery(int what, int[] ints, float[] floats, String[] strings) {
        if (what == 89 && EqState.defaultHandler instanceof AudioDevice && SystemUtil.hasIndex(ints, 1)) {
            ModuleData data = new ModuleData();
            data.ints = ((AudioDevice) EqState.defaultHandler).getBandExtra(ints[0], Arrays.copyOfRange(ints, 1, ints.length));
            return data;
        }
        return null;
    }

    @Override
    public void onCommand(int what, int[] ints, float[] floats, String[] strings) {
        Log.e("sound", "00 >>>>>>>>>>>>>>    cmd :  " + what + "  " + Arrays.toString(ints));

        switch (what) {
            case 35:
            case 36:
            case 57:
                break;
            case 60:
                // Any value other than 1 clears the flag; setAudioFlag reports only when the
                // stored state actually changes.
                if (SystemUtil.hasIndex(ints, 0)) {
                    setAudioFlag(ints[0] == 1);
                }
                return;
            case 67:
            case 73:
                break;
            case 79:
                // Sends one of two fixed MCU values depending on whether ints[0] is 1; command 80
                // below follows the same pattern with its own pair of values.
                if (SystemUtil.hasIndex(ints, 0)) {
                    if (ints[0] == 1) {
                        SerialDeviceSetup.sendMcuData(1, 0, 216);
                        return;
                    } else {
                        SerialDeviceSetup.sendMcuData(1, 0, 215);
                        return;
                    }
                }
                return;
            case 80:
                if (SystemUtil.hasIndex(ints, 0)) {
                    if (ints[0] == 1) {
                        SerialDeviceSetup.sendMcuData(1, 0, 217);
                        return;
                    } else {
                        SerialDeviceSetup.sendMcuData(1, 0, 218);
                        return;
                    }
                }
                return;
            case 82:
                if (SystemUtil.hasIndex(ints, 0)) {
                    setFmVolume(ints[0]);
                    return;
                }
                return;
            case 86:
                if (SystemUtil.hasIndex(ints, 1)) {
                    // The change runs on the worker thread with no delay, and the captured ints
                    // array is read there. ints[0] selects the stream: 0 is player, 1 is voice
                    // assistant, 2 is navigation, and any other value does nothing. The report
                    // that follows carries the stream's maximum from VolumeControl, not the value
                    // that was just set.
                    HandlerTask.postOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            switch (ints[0]) {
                                case 0:
                                    VolumeControl.playerVolume.setValue(ints[1]);
                                    SoundManager.reportStateChange(what, ints[0], VolumeControl.getPlayerVolumeMax());
                                    return;
                                case 1:
                                    VolumeControl.vaVolume.setValue(ints[1]);
                                    SoundManager.reportStateChange(what, ints[0], VolumeControl.getVaVolumeMax());
                                    return;
                                case 2:
                                    VolumeControl.naviVolume.setValue(ints[1]);
                                    SoundManager.reportStateChange(what, ints[0], VolumeControl.getNaviVolumeMax());
                                    return;
                                default:
                                    return;
                            }
                        }
                    }, 0L);
                    return;
                }
                return;
            case 89:
                // Layout is {isOn, count, bandIndex, values[count]..., params...}. Nothing happens
                // when isOn is false, when count is negative, or when count exceeds the entries
                // after the three header ints.
                if (SystemUtil.hasIndex(ints, 3)) {
                    boolean isOn = ints[0] == 1;
                    int count = ints[1];
                    int bandIndex = ints[2];
                    AudioDevice audioDevice = null;
                    BasicEffect handler = EqState.defaultHandler;
                    if (handler instanceof AudioDevice) {
                        audioDevice = (AudioDevice) handler;
                    }
                    if (audioDevice == null) {
                        return;
                    }
                    if (count < 0 || count > ints.length - 3) {
                        return;
                    }
                    // Exactly count values means a band query. For {1, 2, 5, 10, 20} with
                    // getBandExtra returning {7}, the report is {2, 10, 20, 7}: the count, the
                    // values, then the extra data. A null result reports nothing.
                    if (isOn && ints.length == count + 3) {
                        if (ints.length - 3 < count) {
                            return;
                        }
                        int[] values = Arrays.copyOfRange(ints, 3, count + 3);
                        if (values.length < count) {
                            return;
                        }
                        int[] bandExtra = audioDevice.getBandExtra(bandIndex, values);
                        if (bandExtra != null) {
                            int[] extraData = new int[(count + 1) + bandExtra.length];
                            extraData[0] = count;
                            System.arraycopy(values, 0, extraData, 1, count);
                            System.arraycopy(bandExtra, 0, extraData, count + 1, bandExtra.length);
                            SoundManager.reportStateChange(what, extraData);
                            return;
                        }
                        return;
                    } else if (isOn && ints.length > count + 3) {
                        if (ints.length - 3 < count) {
                            return;
                        }
                        int[] effect = Arrays.copyOfRange(ints, 3, count + 3);
                        int[] param = Arrays.copyOfRange(ints, count + 3, ints.length);
                        audioDevice.onSpecialEvent(ints[0], effect, param);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 91:
                if (SystemUtil.hasIndex(ints, 1)) {
                    // The index must fit the 128-bit set. Only a switch between no flags and some
                    // flags reaches applyMuteAndRefresh: setting bit 5 on an empty set calls it
                    // with true, and setting bit 6 afterwards does not call it again.
                    if (ints[1] < 0 || ints[1] >= 128) {
                        return;
                    }
                    boolean hasActiveFlags = hasActiveFlags();
                    if (ints[0] == 1) {
                        this.activeFlags.set(ints[1]);
                    } else {
                        this.activeFlags.clear(ints[1]);
                    }
                    boolean nowActive = hasActiveFlags();
                    if (hasActiveFlags != nowActive) {
                        SoundManager.applyMuteAndRefresh(16384, nowActive);
                    }
                    return;
                }
                return;
            case 92:
                break;
            default:
                switch (what) {
                    case 0:
                        if (hasMinLength(ints, 1)) {
                            // Key -6 is dropped whenever SharedHolder.instance.checkInterval(200)
                            // returns false; every other key goes straight to
                            // SoundManager.handleKeyCommand.
                            if (ints[0] == -6 && !SharedHolder.instance.checkInterval(200)) {
                                return;
                            }
                            SoundManager.handleKeyCommand(ints[0]);
                            return;
                        }
                        return;
                    case 1:
                        if (hasMinLength(ints, 2)) {
                            EqDispatcher.dispatchVolume(ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 2:
                        if (hasMinLength(ints, 1)) {
                            Log.e("c32107", "    notify   111  >>>>>>>>>>>>>>>>>>>>>>>>>>>MODE ints[0]  : " + ints[0]);
                            EqDispatcher.sendKeyPress(ints[0]);
                            return;
                        }
                        return;
                    case 3:
                        if (hasMinLength(ints, 2)) {
                            SoundManager.sendBalanceFadeToDevice(ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 4:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setLoudnessMode(ints[0]);
                            return;
                        }
                        return;
                    case 5:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setLoudCmd(ints[0]);
                            return;
                        }
                        return;
                    case 6:
                        if (hasMinLength(ints, 2)) {
                            // The index and value are recorded in the settings store before the
                            // channel level is applied.
                            SystemServices.getSettingsStore().record("index = " + ints[0] + " value = " + ints[1]);
                            SoundManager.setChannelLevel(ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 7:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.toggleHighPassCmd(ints[0]);
                            return;
                        }
                        return;
                    case 8:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setBeepCmd(ints[0]);
                            return;
                        }
                        return;
                    case 9:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setLoudnessCmd(ints[0]);
                            return;
                        }
                        return;
                    case 10:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setMidLevel(ints[0]);
                            return;
                        }
                        return;
                    case 11:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setTrebleLevel(ints[0]);
                            return;
                        }
                        return;
                    case 12:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setBassCmd(ints[0]);
                            return;
                        }
                        return;
                    case 13:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setFaderCmd(ints[0]);
                            return;
                        }
                        return;
                    case 14:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setBalanceCmd(ints[0]);
                            return;
                        }
                        return;
                    case 15:
                        if (hasMinLength(ints, 2)) {
                            // With an AudioDevice the band value goes straight to the device;
                            // otherwise, including when no handler is set, it is routed through
                            // EqDispatcher.dispatchGain.
                            BasicEffect handler = EqState.defaultHandler;
                            if (handler == null || !(handler instanceof AudioDevice)) {
                                EqDispatcher.dispatchGain(ints[0], ints[1]);
                                return;
                            }
                            ((AudioDevice) handler).setEqBandValue(ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 16:
                        if (hasMinLength(ints, 2)) {
                            EqDispatcher.dispatchLevel(ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 17:
                        if (hasMinLength(ints, 2)) {
                            EqDispatcher.dispatchWidth(ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 18:
                        if (hasMinLength(ints, 2)) {
                            EqDispatcher.dispatchHeight(ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 19:
                        // Model id 9 ignores this command completely.
                        if (ModelConfig.getModelId() == 9) {
                            return;
                        }
                        if (hasMinLength(ints, 1)) {
                            // EqState.position is changed while holding SoundManager.periodicTask.
                            // 0 resets position and schedules a refresh; any other value sets
                            // position 2, quality 0 and player volume 0.
                            synchronized (SoundManager.periodicTask) {
                                if (ints[0] == 0) {
                                    EqState.position = 0;
                                    SoundManager.scheduleRefresh();
                                } else {
                                    EqState.position = 2;
                                    EqState.quality = 0;
                                    VolumeControl.setPlayerVolume(0);
                                }
                            }
                            return;
                        }
                        return;
                    case 20:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setSurroundLevel(ints[0]);
                            return;
                        }
                        return;
                    case 21:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setRearLevel(ints[0]);
                            return;
                        }
                        return;
                    case 22:
                        if (hasMinLength(ints, 1)) {
                            // Held under SoundManager.countdownTask. 0 sets upper bound 0 with
                            // refresh delay 0; any other value sets upper bound 3 with delay 1.
                            synchronized (SoundManager.countdownTask) {
                                if (ints[0] == 0) {
                                    EqState.upperBound = 0;
                                    SoundManager.setRefreshDelay(0);
                                } else {
                                    EqState.upperBound = 3;
                                    SoundManager.setRefreshDelay(1);
                                }
                            }
                            return;
                        }
                        return;
                    case 23:
                        if (hasMinLength(ints, 1)) {
                            SoundManager.setPhaseLevel(ints[0]);
                            return;
                        }
                        return;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        break;
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                        break;
                    case 81:
                        break;
                    default: {
                        // Codes not listed above go to the device's generic onEvent with all four
                        // argument arrays, and are dropped when there is no AudioDevice.
                        BasicEffect handler = EqState.defaultHandler;
                        if (handler == null || !(handler instanceof AudioDevice)) {
                            return;
                        }
                        ((AudioDevice) handler).onEvent(what, ints, floats, strings);
                        return;
                    }
                }
                break;
        }
        // Reached only by codes that broke out of a switch; dispatchToDevice applies its own
        // length checks for each code.
        dispatchToDevice(what, ints);
    }

    /**
     * Acts only when the requested state differs from mute flag 2, and reports the flag as read
     * back after it is set, as 1 or 0 under code 60.
     */
    public void setAudioFlag(boolean z) {
        if (BtController.isMuteFlagSet(2) != z) {
            BtController.setMuteFlag(2, z);
            SoundManager.reportStateChange(60, BtController.isMuteFlagSet(2) ? 1 : 0);
        }
    }

    @Override
    public void registerCallback(Request request, int callback) {
        if (request != null) {
            CanUpManager.register(request, callback);
        }
    }

    /**
     * Does nothing for a null or empty value array or when the handler is not an AudioDevice. The
     * code selects the device setter, and each branch checks the length it needs before reading
     * value[0] or value[1]. Boolean setters receive value[0] == 1, except code 55, which passes
     * true for any value other than 1.
     */
    public void dispatchToDevice(int what, int... value) {
        if (value != null && value.length != 0) {
            BasicEffect Handler = EqState.defaultHandler;
            if (Handler != null && (Handler instanceof AudioDevice)) {
                AudioDevice device = (AudioDevice) Handler;
                boolean z = false;
                switch (what) {
                    case 24:
                        if (hasMinLength(value, 1)) {
                            device.cancelTasksForMode(value[0]);
                        }
                        return;
                    case 25:
                        if (hasMinLength(value, 2)) {
                            device.setSubwooferFreq(value[0], value[1]);
                        }
                        return;
                    case 26:
                        if (hasMinLength(value, 1)) {
                            if (value[0] == 1) {
                                z = true;
                            }
                            device.setP2bAssOn(z);
                        }
                        return;
                    case 27:
                        if (hasMinLength(value, 2)) {
                            device.setP2bGain(value[0], value[1]);
                        }
                        return;
                    case 28:
                        if (hasMinLength(value, 2)) {
                            device.setP2bFreq(value[0], value[1]);
                        }
                        return;
                    case 29:
                        if (hasMinLength(value, 2)) {
                            device.setHpfFreq(value[0], value[1]);
                        }
                        return;
                    case 30:
                        if (hasMinLength(value, 1)) {
                            if (value[0] == 1) {
                                z = true;
                            }
                            device.setSurrOn(z);
                        }
                        return;
                    case 31:
                        if (hasMinLength(value, 1)) {
                            device.setSurrMode(value[0]);
                        }
                        return;
                    case 32:
                        if (hasMinLength(value, 2)) {
                            device.setTone(value[0], value[1]);
                        }
                        return;
                    case 33:
                        if (hasMinLength(value, 2)) {
                            device.setIirParam(value[0], value[1]);
                        }
                        return;
                    default:
                        switch (what) {
                            case 35:
                                if (hasMinLength(value, 1)) {
                                    device.setType(value[0]);
                                    return;
                                }
                                return;
                            case 36:
                                if (hasMinLength(value, 1)) {
                                    device.setSubwooferOn(value[0] == 1);
                                    return;
                                }
                                return;
                            case 44:
                                if (hasMinLength(value, 1)) {
                                    device.setHighFreqLimit(value[0] == 1);
                                    return;
                                }
                                return;
                            case 52:
                                if (hasMinLength(value, 1)) {
                                    device.setVolOffsetUI(value[0]);
                                    return;
                                }
                                return;
                            case 53:
                                if (hasMinLength(value, 2)) {
                                    device.setDspParam(value[0], value[1]);
                                    return;
                                }
                                return;
                            case 54:
                                if (hasMinLength(value, 2)) {
                                    device.setBalanceParam(value[0], value[1]);
                                    return;
                                }
                                return;
                            case 55:
                                if (hasMinLength(value, 1)) {
                                    if (value[0] != 1) {
                                        z = true;
                                    }
                                    device.setDspFlag(z);
                                    return;
                                }
                                return;
                            case 57:
                                if (hasMinLength(value, 1)) {
                                    device.setOutputMode(value[0]);
                                    return;
                                }
                                return;
                            case 67:
                                if (hasMinLength(value, 2)) {
                                    // Channel levels are handled by setLevelByChannel in this
                                    // class, which applies them to EqState and may clamp volume,
                                    // rather than by a device setter.
                                    setLevelByChannel(value[0], value[1]);
                                    return;
                                }
                                return;
                            case 73:
                                if (hasMinLength(value, 1)) {
                                    device.setSubLevel(value[0]);
                                    return;
                                }
                                return;
                            case 81:
                                if (hasMinLength(value, 1)) {
                                    device.setLoweringNoise(value[0] == 1);
                                    return;
                                }
                                return;
                            case 92:
                                if (SystemUtil.hasIndex(value, 1)) {
                                    // value[0] is the state, where 1 sets the bit, and value[1] is
                                    // the bit index checked by setFmFlag.
                                    setFmFlag(value[0], value[1]);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                }
            }
        }
    }

    /**
     * A null array counts as too short, so callers need no separate null check.
     */
    public final boolean hasMinLength(int[] value, int length) {
        return value != null && value.length >= length;
    }

    public boolean hasActiveFlags() {
        return !this.activeFlags.isEmpty();
    }

    public boolean hasFmFlags() {
        return !this.fmActiveFlags.isEmpty();
    }

    /**
     * An exact list match wins first. Otherwise the pattern, if loaded, matches anywhere in the id
     * because find is used. Before the background load finishes, only the list is consulted.
     */
    public boolean isIgnoredApp(String appId) {
        synchronized (this.ignoredApps) {
            if (this.ignoredApps.contains(appId)) {
                return true;
            }

            Pattern pattern = this.ignorePattern;
            return pattern != null && pattern.matcher(appId).find();
        }
    }

    /**
     * No range check is made here; BitSet.get returns false for an index past the set's current
     * size but throws for a negative one.
     */
    public boolean isFmFlagSet(int flag) {
        return this.fmActiveFlags.get(flag);
    }

    /**
     * Mirrors command 91 but for the FM set. Only an empty-to-non-empty change or the reverse
     * updates AudioDevice app mute, when an instance exists, and calls applyMuteAndRefresh with
     * the new state.
     */
    public void setFmFlag(int state, int appMask) {
        if (appMask < 0 || appMask >= 128) {
            return;
        }
        boolean hasFmFlags = hasFmFlags();
        if (state == 1) {
            this.fmActiveFlags.set(appMask);
        } else {
            this.fmActiveFlags.clear(appMask);
        }
        boolean hasFmFlags2 = hasFmFlags();
        if (hasFmFlags != hasFmFlags2) {
            AudioDevice dev = AudioDevice.getInstance();
            if (dev != null) {
                dev.setAppMute(hasFmFlags2);
            }
            SoundManager.applyMuteAndRefresh(32768, hasFmFlags2);
        }
    }

    /**
     * Values above 5 are ignored, but there is no lower bound. The JNI call runs for every
     * accepted value, even an unchanged one; storing to BootConfig and reporting code 82 happen
     * only on change. Calling with 3 twice persists and reports once and makes two JNI calls.
     */
    public void setFmVolume(int vol) {
        Log.e("Qin", "setFMTransmissionVolume -------- vol: " + vol + " mFmTransmissionVolume : " + this.fmVolume);
        if (vol <= 5) {
            ToolsJni.callSystemCtrl(140, "fmsendervolume", vol);
            if (vol != this.fmVolume) {
                this.fmVolume = vol;
                BootConfig.writeInt(1000, vol);
                SoundManager.reportStateChange(82, vol);
            }
        }
    }

    /**
     * Accepts 0..EqState.gridSize and ignores an unchanged level. The value is stored only when
     * BaseTables.enabled is true, and is reported under code 67 as channel 1; the rear and main
     * setters follow the same pattern for channels 2 and 0.
     */
    public void setSideLevel(int level) {
        if (level >= 0 && level <= EqState.gridSize && EqState.defaultHeight != level) {
            EqState.defaultHeight = level;
            if (BaseTables.enabled) {
                BootConfig.writeInt(381, level);
            }
            SoundManager.reportStateChange(67, 1, EqState.defaultHeight);
        }
    }

    public void setRearLevel(int level) {
        if (level >= 0 && level <= EqState.gridSize && EqState.defaultWidth != level) {
            EqState.defaultWidth = level;
            if (BaseTables.enabled) {
                BootConfig.writeInt(388, level);
            }
            SoundManager.reportStateChange(67, 2, EqState.defaultWidth);
        }
    }

    /**
     * Keeps the list free of duplicates under the same lock isIgnoredApp uses.
     */
    public void addIgnoredApp(String str) {
        synchronized (this.ignoredApps) {
            if (!this.ignoredApps.contains(str)) {
                this.ignoredApps.add(str);
            }
        }
    }

    public void setMainLevel(int level) {
        if (level >= 0 && level <= EqState.gridSize && EqState.frameRate != level) {
            EqState.frameRate = level;
            if (BaseTables.enabled) {
                BootConfig.writeInt(380, level);
            }
            SoundManager.reportStateChange(67, 0, EqState.frameRate);
        }
    }

    /**
     * Levels outside 0..gridSize are ignored before any channel is touched. The clamp still runs
     * when the level equals the stored one, because the setters only skip storing and reporting.
     */
    public void setLevelByChannel(int channel, int level) {
        if (level < 0 || level > EqState.gridSize) {
            return;
        }
        // The current app id decides which channel also clamps the volume.
        int appId = DataState.currentAppId;
        // Exactly one channel clamps for each app id. App 15 clamps on channel 2. App 2 clamps on
        // channel 1. Any other id, for example 7, clamps on channel 0.
        boolean rearSource = appId == 15;
        boolean mainSource = appId != 2;

        if (channel == 0) {
            setMainLevel(level);
            if (!rearSource && mainSource) {
                SoundManager.clampVolume(level);
            }
        } else if (channel == 1) {
            setSideLevel(level);
            if (!rearSource && !mainSource) {
                SoundManager.clampVolume(level);
            }
        } else if (channel == 2) {
            setRearLevel(level);
            if (rearSource) {
                SoundManager.clampVolume(level);
            }
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int what, int mask) {
        if (request == null) {
            return;
        }
        super.registerCallbackWithMask(request, what, mask);
        CanUpManager.registerWithMask(request, what);
        if (mask == 0) {
            return;
        }
        BasicEffect handler = EqState.defaultHandler;
        boolean isDevice = handler instanceof AudioDevice;
        if (isDevice && ((AudioDevice) handler).dispatchCommand(what, request)) {
            return;
        }
        switch (what) {
            case 1:
                CanUpManager.sendUpdate(request, what, EqState.activeMode);
                break;
            case 2:
                CanUpManager.sendUpdate(request, what, EqState.channelCount);
                break;
            case 3:
                CanUpManager.sendUpdate(request, what, EqState.loopIndex);
                break;
            case 4:
                CanUpManager.sendUpdate(request, what, EqState.rollTarget);
                break;
            case 5:
                CanUpManager.sendUpdate(request, what, EqState.zoneId);
                break;
            case 6:
                CanUpManager.sendUpdate(request, what, EqState.bandHeight);
                break;
            case 7:
                CanUpManager.sendUpdate(request, what, EqState.xPosition);
                break;
            case 8:
                CanUpManager.sendUpdate(request, what, EqState.jitterLimit, EqState.lineWidth);
                break;
            case 9:
                // Codes 9, 10, 18 and 20 push nothing when the handler is an AudioDevice, even if
                // dispatchCommand declined the code.
                if (isDevice) {
                    break;
                }
                // One of three 48-entry tables is sent as index/value pairs: bufferA when the horn
                // state is nonzero and zScale is 0, otherwise bufferC when activeZone is 0,
                // otherwise targetValues.
                if (CanBusState.hornState != 0 && EqState.zScale == 0) {
                    for (int index = 0; index < 48; index++) {
                        CanUpManager.sendUpdate(request, what, index, EqState.bufferA[index]);
                    }
                    break;
                }
                if (EqState.activeZone == 0) {
                    for (int index = 0; index < 48; index++) {
                        CanUpManager.sendUpdate(request, what, index, EqState.bufferC[index]);
                    }
                    break;
                }
                for (int index = 0; index < 48; index++) {
                    CanUpManager.sendUpdate(request, what, index, EqState.targetValues[index]);
                }
                break;
            case 10:
                if (isDevice) {
                    break;
                }
                CanUpManager.sendUpdate(request, what, EqState.activeZone);
                break;
            case 11:
                CanUpManager.sendUpdate(request, what, EqState.errorCode);
                break;
            case 12:
                for (int index = 0; index < 48; index++) {
                    CanUpManager.sendUpdate(request, what, index, EqState.countTable[index]);
                }
                break;
            case 13:
                CanUpManager.sendUpdate(request, what, EqState.holdTarget);
                break;
            case 14:
                CanUpManager.sendUpdate(request, what, EqState.jumpCount);
                break;
            case 15:
                CanUpManager.sendUpdate(request, what, EqState.lastTarget);
                break;
            case 16:
                CanUpManager.sendUpdate(request, what, EqState.outputIndex);
                break;
            case 17:
                CanUpManager.sendUpdate(request, what, CanBusState.hornState);
                break;
            case 18:
                if (isDevice) {
                    break;
                }
                for (int index = 0; index < 48; index++) {
                    CanUpManager.sendUpdate(request, what, index, EqState.gainTable[index]);
                }
                break;
            case 19:
                CanUpManager.sendUpdate(request, what, AmpState.outputI);
                break;
            case 20:
                if (isDevice) {
                    break;
                }
                for (int index = 0; index < 48; index++) {
                    CanUpManager.sendUpdate(request, what, index, EqState.bankLevels[index]);
                }
                break;
            case 21:
                // The height and level tables are sent as 36 entries each, while the tables for
                // codes 9, 12, 18 and 20 use 48.
                for (int index = 0; index < 36; index++) {
                    CanUpManager.sendUpdate(request, what, index, EqState.heightTable[index]);
                }
                break;
            case 22:
                for (int index = 0; index < 36; index++) {
                    CanUpManager.sendUpdate(request, what, index, EqState.levelTable[index]);
                }
                break;
            case 23:
                CanUpManager.sendUpdate(request, what, EqState.phaseLevel);
                break;
            case 24:
                CanUpManager.sendUpdate(request, what, EqState.unitStep);
                break;
            case 25:
                CanUpManager.sendUpdate(request, what, EqState.noteCount);
                break;
            case 26:
                CanUpManager.sendUpdate(request, what, EqState.viewState);
                break;
            case 60:
                CanUpManager.sendUpdate(request, what, BtController.isMuteFlagSet(2) ? 1 : 0);
                break;
            case 67:
                // Sends all three channel levels as channel/value pairs in the same order
                // setLevelByChannel uses: 0 main, 1 side, 2 rear.
                CanUpManager.sendUpdate(request, what, 0, EqState.frameRate);
                CanUpManager.sendUpdate(request, what, 1, EqState.defaultHeight);
                CanUpManager.sendUpdate(request, what, 2, EqState.defaultWidth);
                break;
            case 82:
                CanUpManager.sendUpdate(request, what, this.fmVolume);
                break;
            case 86:
                // Sends the stream maximums in the order player, navigation, voice assistant, each
                // tagged with the same stream index that command 86 accepts.
                CanUpManager.sendUpdate(request, what, 0, VolumeControl.getPlayerVolumeMax());
                CanUpManager.sendUpdate(request, what, 2, VolumeControl.getNaviVolumeMax());
                CanUpManager.sendUpdate(request, what, 1, VolumeControl.getVaVolumeMax());
                break;
            case 91:
                CanUpManager.sendUpdate(request, what, hasActiveFlags() ? 1 : 0);
                break;
            case 92:
                CanUpManager.sendUpdate(request, what, hasFmFlags() ? 1 : 0);
                break;
            default:
                break;
        }
    }
}
