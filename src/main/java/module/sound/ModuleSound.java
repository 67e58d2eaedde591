/*
 * Singleton sound module that receives numbered commands from IPC clients and routes them to the
 * static sound handlers, or to the AudioDevice held in DataSound.sCmd when one is installed.
 * handleCmd validates each argument array and dispatches by command number, and the device-only
 * group goes through handleExpend. The get method answers parameter queries, and register pushes
 * the current DataSound, DataStream and module values to a newly registered callback when sync is
 * non-zero. The class also keeps per-app mute bitsets, whose aggregate on/off changes are reported
 * to HandlerSound.muteHandle, and a list plus regex of package names that isIgnored checks.
 */
package module.sound;

import android.os.RemoteException;
import android.util.Log;

import app.App;
import app.DataStream;
import app.ObjApp;

import base.BaseModule;
import base.Configure;

import bsp.support.AndroidSystemAdapter;
import bsp.support.AudioAdapterFactory;

import chip.DataChip;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.ToolsJni;

import dev.ToolkitDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

import module.amp.DataAmp;
import module.bt.HandlerBt;
import module.canbus.DataCanbus;
import module.main.DataMain;

import store.DataStore;
import store.HandlerStore;

import app.overlay.SharedHolder;

import util.HandlerHelper;
import util.ModuleCallbackList;
import util.SharedPreferencesUtils;
import util.Utils;
import util.log.FileUtils;

public class ModuleSound extends BaseModule {
    /**
     * Created lazily by the synchronized getInstance, so the constructor and its background
     * pattern load run once per process.
     */
    private static ModuleSound INSTANCE = null;

    /**
     * Starts at -1, so the first accepted value other than -1 counts as a change and is stored and
     * broadcast; registering for command 82 reports this field as-is, including -1 before any set.
     */
    public int mFmTransmissionVolume = -1;

    static boolean open = true;
    /**
     * Seeded from the APPID_IGNORE JSON list; later reads and writes synchronize on this list
     * object.
     */
    private List<String> ignoredApps = new ArrayList<>();
    /**
     * Null until the background thread compiles the asset pattern, and stays null if the asset is
     * empty or unreadable; isIgnored treats null as "no pattern match".
     */
    private Pattern ignoreMather = null;
    /**
     * Bit n set means app id n has requested a mute through command 91; any set bit makes
     * isAppMute true.
     */
    private BitSet mAppMuteState;
    /**
     * Bit n set means app id n has requested a volume mute through muteVolume; any set bit makes
     * isAppMuteVolume true.
     */
    private BitSet mAppMuteVolume;

    private ModuleSound() {
        init("sound");
        // Sized for ids 0 to 127, the same range that command 91 and muteVolume check before
        // touching a bit.
        mAppMuteState = new BitSet(128);
        mAppMuteVolume = new BitSet(128);
        mCallbackList.setDebugTag("Sound-TRAN");
        mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX.booleanValueWithSuffix("sound", false);
        // Replaces the empty list from the field initializer with the parsed configuration before
        // any other thread can use the instance.
        ignoredApps = (Utils.jsonToList(Configure.Property.APPID_IGNORE.strValue("")));
        // The asset is read off the calling thread, so until this finishes isIgnored consults only
        // ignoredApps.
        new Thread() {
            @Override
            public void run() {
                if (ignoreMather == null) {
                    try {
                        // The file contents are compiled directly as one regular expression.
                        String files = FileUtils.readPattern(App.getInstance().getAssets().open("app_category/ignore_audio_app.txt"));
                        if (files != null && !files.isEmpty()) {
                            ignoreMather = Pattern.compile(files);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        Log.e("SoundLog", "ignore apps: " + Arrays.toString(ignoredApps.toArray()));
    }

    /**
     * Synchronized so concurrent first callers cannot build two instances and start two loader
     * threads.
     */
    public synchronized static ModuleSound getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModuleSound();
        }
        return INSTANCE;
    }

    /**
     * True when the array is non-null and holds at least length elements, e.g. intsOk({5}, 2) is
     * false, so a case reading ints[1] is skipped.
     */
    private boolean intsOk(int[] ins, int length) {
        return ins != null && ins.length >= length;
    }

    @Override
    public void handleCmd(int cmd, int[] ints, float[] flts, String[] strs) {
        Log.e("sound", "00 >>>>>>>>>>>>>>    cmd :  " + cmd + "  " + Arrays.toString(ints));
        switch (cmd) {
            case 0:
                if (intsOk(ints, 1)) {
                    // Source -6 is applied only when SharedHolder.instance.unlock(200) returns
                    // true; otherwise the command is dropped.
                    if (ints[0] == -6 && !SharedHolder.instance.unlock(200)) {
                        break;
                    }
                    HandlerSound.volSrcCmd(ints[0]);
                }
                break;
            case 1:
                if (intsOk(ints, 2)) {
                    HandlerSoundCmd.eqGainSrcCmd(ints[0], ints[1]);
                }
                break;
            case 2:
                if (intsOk(ints, 1)) {
                    Log.e("c32107", "    notify   111  >>>>>>>>>>>>>>>>>>>>>>>>>>>MODE ints[0]  : " + ints[0]);
                    HandlerSoundCmd.eqModeCmd(ints[0]);
                }
                break;
            case 3:
                if (intsOk(ints, 2)) {
                    HandlerSound.balFadeSrcCmd(ints[0], ints[1]);
                }
                break;
            case 4:
                if (intsOk(ints, 1)) {
                    HandlerSound.fieldModeCmd(ints[0]);
                }
                break;
            case 5:
                if (intsOk(ints, 1)) {
                    HandlerSound.loudCmd(ints[0]);
                }
                break;
            case 6:
                if (intsOk(ints, 2)) {
                    // Shows the index and value on the message view before HandlerSound applies
                    // them.
                    ObjApp.getMsgView().msg("index = " + ints[0] + " value = " + ints[1]);
                    HandlerSound.sbSrc(ints[0], ints[1]);
                }
                break;
            case 7:
                if (intsOk(ints, 1)) {
                    HandlerSound.ampCmd(ints[0]);
                }
                break;
            case 8:
                if (intsOk(ints, 1)) {
                    HandlerSound.beepCmd(ints[0]);
                }
                break;
            case 9:
                if (intsOk(ints, 1)) {
                    HandlerSound.naviMixCmd(ints[0]);
                }
                break;
            case 10:
                if (intsOk(ints, 1)) {
                    HandlerSound.nonNaviMixPercent(ints[0]);
                }
                break;
            case 11:
                if (intsOk(ints, 1)) {
                    HandlerSound.naviMixPercent(ints[0]);
                }
                break;
            case 12:
                if (intsOk(ints, 1)) {
                    HandlerSound.defVolOnBootCmd(ints[0]);
                }
                break;
            case 13:
                if (intsOk(ints, 1)) {
                    HandlerSound.backcarMuteCmd(ints[0]);
                }
                break;
            case 14:
                if (intsOk(ints, 1)) {
                    HandlerSound.defVolCmd(ints[0]);
                }
                break;
            case 15:
                if (intsOk(ints, 2)) {
                    // An installed AudioDevice takes band values directly; otherwise the
                    // HandlerSoundCmd path is used.
                    if (DataSound.sCmd == null || !(DataSound.sCmd instanceof AudioDevice)) {
                        HandlerSoundCmd.eqCfSrcCmd(ints[0], ints[1]);
                    } else {
                        ((AudioDevice) DataSound.sCmd).setEqBandValue(ints[0], ints[1]);
                    }
                }
                break;
            case 16:
                if (intsOk(ints, 2)) {
                    HandlerSoundCmd.eqQSrcCmd(ints[0], ints[1]);
                }
                break;
            case 17:
                if (intsOk(ints, 2)) {
                    HandlerSoundCmd.srsCfSrcCmd(ints[0], ints[1]);
                }
                break;
            case 18:
                if (intsOk(ints, 2)) {
                    HandlerSoundCmd.srsGainSrcCmd(ints[0], ints[1]);
                }
                break;
            case 19:
                // Ignored on platform id 9. The lock is HandlerSound.TICK_MODULE_SOUND, so the
                // tick and volume writes are serialized with any other code synchronizing on that
                // object; 0 clears the tick and restores volume via fixVol, while non-zero sets
                // the tick to 2 and forces player volume to 0.
                if (DataChip.getPlatformId() != 9 && intsOk(ints, 1)) {
                    synchronized (HandlerSound.TICK_MODULE_SOUND) {
                        if (ints[0] == 0) {
                            DataSound.sStreamPlayerLoseTick = 0;
                            HandlerSound.fixVol();
                        } else {
                            DataSound.sStreamPlayerLoseTick = 2;
                            DataSound.sVolPlayer = 0;
                            DataStream.volPlayer(0);
                        }
                    }
                }
                break;
            case 20:
                if (intsOk(ints, 1)) {
                    HandlerSound.backcarPercent(ints[0]);
                }
                break;
            case 21:
                if (intsOk(ints, 1)) {
                    HandlerSound.spectrumEnable(ints[0]);
                }
                break;
            case 22:
                if (intsOk(ints, 1)) {
                    // Same pattern under the tips lock: 0 clears the tick and turns tip sound off,
                    // while any other value sets the tick to 3 and turns it on.
                    synchronized (HandlerSound.TICK_MODULE_SOUND_TIPS) {
                        if (ints[0] == 0) {
                            DataSound.sTipSoundOnLoseTick = 0;
                            HandlerSound.tipSoundOn(0);
                        } else {
                            DataSound.sTipSoundOnLoseTick = 3;
                            HandlerSound.tipSoundOn(1);
                        }
                    }
                }
                break;
            case 23:
                if (intsOk(ints, 1)) {
                    HandlerSound.subwoof(ints[0]);
                }
                break;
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
            case 35:
            case 36:
            case 52:
            case 53:
            case 54:
            case 55:
            case 57:
            case 67:
            case 73:
            case 81:
            case 92:
                // These numbers are forwarded to handleExpend, which does nothing unless an
                // AudioDevice is installed and ints is non-empty.
                handleExpend(cmd, ints);
                break;
            case 60:
                if (Utils.checkIndex(ints, 0)) {
                    // Exactly 1 mutes; any other value unmutes.
                    bluetoothMute(ints[0] == 1);
                }
                break;
            case 79:
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] == 1) {
                        // The MCU code written depends only on whether ints[0] is 1.
                        ToolkitDev.writeMcu(1, 0, 216);
                    } else {
                        ToolkitDev.writeMcu(1, 0, 215);
                    }
                }
                break;
            case 80:
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] == 1) {
                        ToolkitDev.writeMcu(1, 0, 217);
                    } else {
                        ToolkitDev.writeMcu(1, 0, 218);
                    }
                }
                break;
            case 82:
                if (Utils.checkIndex(ints, 0)) {
                    setFMTransmissionVolume(ints[0]);
                }
                break;
            case 86:
                if (Utils.checkIndex(ints, 1)) {
                    final int ins0 = ints[0];
                    final int ins1 = ints[1];
                    final int Code = cmd;
                    // Posted with zero delay through HandlerHelper, so the change and the reply
                    // run there rather than on the caller's thread. ins0 selects the stream (0
                    // player, 1 voice, 2 navi), and other values are ignored; the reply carries
                    // the maximum read back from DataStream, not the requested ins1.
                    HandlerHelper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch (ins0) {
                                case 0:
                                    DataStream.player.setMaxVolume(ins1);
                                    HandlerSound.update(Code, ins0, DataStream.volPlayerMax());
                                    break;
                                case 1:
                                    DataStream.voice.setMaxVolume(ins1);
                                    HandlerSound.update(Code, ins0, DataStream.volVaMax());
                                    break;
                                case 2:
                                    DataStream.navi.setMaxVolume(ins1);
                                    HandlerSound.update(Code, ins0, DataStream.volNaviMax());
                                    break;
                            }
                        }
                    }, 0);
                }
                break;
            case 89:
                // Layout: ints[0] is 1 for a get, ints[1] is the address count len, ints[2] is the
                // slave, then len addresses and optional trailing data. E.g. {1,2,5,10,11} reads
                // slave 5 at {10,11}; {1,2,5,10,11,7} instead calls onSpecialEvent(1, {10,11},
                // {7}).
                if (Utils.checkIndex(ints, 3)) {
                    final boolean isGet = ints[0] == 1;
                    final int len = ints[1];
                    final int slave = ints[2];
                    final AudioDevice device = (DataSound.sCmd instanceof AudioDevice) ? ((AudioDevice) DataSound.sCmd) : null;

                    // Bounding len to 0..ints.length-3 keeps both copyOfRange calls inside the
                    // array.
                    if (device != null && len >= 0 && len <= ints.length - 3) {
                        if (isGet && ints.length == len + 3) {
                            int[] addr = Arrays.copyOfRange(ints, 3, len + 3);
                            int[] array = device.getParams(slave, addr);
                            if (array != null && len <= addr.length) {
                                // Reply layout is [len, addresses..., values...], e.g. len 2, addr
                                // {10,11}, values {3,4} gives {2,10,11,3,4}.
                                int[] results = new int[array.length + len + 1];
                                results[0] = len;
                                System.arraycopy(addr, 0, results, 1, len);
                                System.arraycopy(array, 0, results, len + 1, array.length);
                                HandlerSound.update(cmd, results);
                            }
                        } else if (isGet && ints.length > len + 3) {
                            int[] addr = Arrays.copyOfRange(ints, 3, len + 3);
                            device.onSpecialEvent(ints[0], addr, Arrays.copyOfRange(ints, len + 3, ints.length));
                        }
                    }
                }
                break;
            case 91:
                // Only ids 0 to 127 are accepted; ints[0] == 1 sets the bit and anything else
                // clears it.
                if (Utils.checkIndex(ints, 1) && (ints[1] >= 0 && ints[1] < 128)) {
                    boolean before = isAppMute();
                    if (ints[0] == 1) {
                        mAppMuteState.set(ints[1]);
                    } else {
                        mAppMuteState.clear(ints[1]);
                    }
                    boolean after = isAppMute();
                    // muteHandle is called only when the aggregate state flips: with apps 3 and 7
                    // muted, clearing 3 leaves isAppMute true and sends nothing.
                    if (before != after) {
                        HandlerSound.muteHandle(16384, after);
                    }
                }
                break;
            default:
                // Unlisted commands are passed whole, including floats and strings, to the
                // AudioDevice, or dropped if none is installed.
                if (DataSound.sCmd == null || !(DataSound.sCmd instanceof AudioDevice)) {
                    break;
                }
                ((AudioDevice) DataSound.sCmd).onEvent(cmd, ints, flts, strs);
                break;
        }
    }

    /**
     * Returns before the switch when ins is null or empty or no AudioDevice is installed, so
     * commands 67 and 92 also need a device here even though subtypeVolume and muteVolume do not
     * use it.
     */
    void handleExpend(int cmd, int... ins) {
        if (ins == null || ins.length == 0 || DataSound.sCmd == null || !(DataSound.sCmd instanceof AudioDevice))
            return;
        AudioDevice device = (AudioDevice) DataSound.sCmd;
        switch (cmd) {
            case 24:
                if (intsOk(ins, 1)) {
                    device.cancelTasks(ins[0]);
                }
                break;
            case 25:
                if (intsOk(ins, 2)) {
                    device.setSubwooferFreq(ins[0], ins[1]);
                }
                break;
            case 26:
                if (intsOk(ins, 1)) {
                    // Flags passed to the device are true only when ins[0] is exactly 1.
                    device.setP2bAssOn(ins[0] == 1);
                }
                break;
            case 27:
                if (intsOk(ins, 2)) {
                    device.setP2bGain(ins[0], ins[1]);
                }
                break;
            case 28:
                if (intsOk(ins, 2)) {
                    device.setP2bFreq(ins[0], ins[1]);
                }
                break;
            case 29:
                if (intsOk(ins, 2)) {
                    device.setHpfFreq(ins[0], ins[1]);
                }
                break;
            case 30:
                if (intsOk(ins, 1)) {
                    device.setSurrOn(ins[0] == 1);
                }
                break;
            case 31:
                if (intsOk(ins, 1)) {
                    device.setSurrMode(ins[0]);
                }
                break;
            case 32:
                if (intsOk(ins, 2)) {
                    device.setTone(ins[0], ins[1]);
                }
                break;
            case 33:
                if (intsOk(ins, 2)) {
                    device.setIirParam(ins[0], ins[1]);
                }
                break;
            case 35:
                if (intsOk(ins, 1)) {
                    device.setType(ins[0]);
                }
                break;
            case 36:
                if (intsOk(ins, 1)) {
                    device.setSubwooferOn(ins[0] == 1);
                }
                break;
            case 44:
                if (intsOk(ins, 1)) {
                    device.setHighFreqLimit(ins[0] == 1);
                }
                break;
            case 52:
                if (intsOk(ins, 1)) {
                    device.setVolOffsetUI(ins[0]);
                }
                break;
            case 53:
                if (intsOk(ins, 2)) {
                    device.setDspParam(ins[0], ins[1]);
                }
                break;
            case 54:
                if (intsOk(ins, 2)) {
                    device.setBalanceParam(ins[0], ins[1]);
                }
                break;
            case 55:
                if (intsOk(ins, 1)) {
                    // Inverted relative to the other flags: the device receives true for any value
                    // except 1.
                    device.setDspFlag(ins[0] != 1);
                }
                break;
            case 57:
                if (intsOk(ins, 1)) {
                    device.envVolOffsetLevel(ins[0]);
                }
                break;
            case 67:
                if (intsOk(ins, 2)) {
                    // Delegates to this class's own volume logic rather than the device.
                    subtypeVolume(ins[0], ins[1]);
                }
                break;
            case 73:
                if (intsOk(ins, 1)) {
                    device.saveCustomEq(ins[0]);
                }
                break;
            case 81:
                if (intsOk(ins, 1)) {
                    device.setLoweringNoise(ins[0] == 1);
                }
                break;
            case 92:
                // Uses Utils.checkIndex(ins, 1) before reading ins[1], unlike the intsOk checks in
                // the other cases.
                if (Utils.checkIndex(ins, 1)) {
                    muteVolume(ins[0], ins[1]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] flts, String[] strs) throws RemoteException {
        ModuleObject object = null;
        if (cmd == 89 && DataSound.sCmd instanceof AudioDevice && Utils.checkIndex(ints, 1)) {
            object = new ModuleObject();
            object.ints = ((AudioDevice) DataSound.sCmd).getParams(ints[0], Arrays.copyOfRange(ints, 1, ints.length));
        }
        return object;
    }

    @Override
    public void register(IModuleCallback cb, int cmd, int sync) throws RemoteException {
        if (cb != null) {
            super.register(cb, cmd, sync);
            mCallbackList.register(cb, cmd);
            if (sync != 0) {
                boolean isSupTeachDev = DataSound.sCmd instanceof AudioDevice;
                if (isSupTeachDev) {
                    // A device that returns true from dispatchCommand has answered the sync
                    // itself, so no value below is sent.
                    boolean isSupFlush2 = ((AudioDevice) DataSound.sCmd).dispatchCommand(cmd, cb);
                    if (isSupFlush2) return;
                }
                switch (cmd) {
                    case 1:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sModuleId});
                        break;
                    case 2:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sVolSrc});
                        break;
                    case 3:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sMuteSrc});
                        break;
                    case 4:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sBeep});
                        break;
                    case 5:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sDefVolOnBoot});
                        break;
                    case 6:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sDefVol});
                        break;
                    case 7:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sBackcarMute});
                        break;
                    case 8:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sBalSrc, DataSound.sFadeSrc});
                        break;
                    case 9:
                        // The 48 gains are sent one {index, value} pair at a time. The source is
                        // the MCU table when car EQ is in use and sAmpFirst is 0, the custom table
                        // when sEqMode is 0, and the preset table otherwise; an installed
                        // AudioDevice suppresses all of them.
                        if (!isSupTeachDev) {
                            if (DataCanbus.sUseCarEq != 0 && DataSound.sAmpFirst == 0) {
                                for (int i = 0; i < 48; i++) {
                                    mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.EQ_GAIN_MCU[i]});
                                }
                            } else if (DataSound.sEqMode == 0) {
                                for (int i = 0; i < 48; i++) {
                                    mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.EQ_GAIN_SRC_CUSTOM[i]});
                                }
                            } else {
                                for (int i = 0; i < 48; i++) {
                                    mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.EQ_GAIN_SRC[i]});
                                }
                            }
                        }
                        break;
                    case 10:
                        if (!isSupTeachDev) {
                            mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sEqMode});
                        }
                        break;
                    case 11:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sLoud});
                        break;
                    case 12:
                        for (int i = 0; i < 48; i++) {
                            mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.SB_SRC[i]});
                        }
                        break;
                    case 13:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sAmp});
                        break;
                    case 14:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sNaviMix});
                        break;
                    case 15:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sNonNaviMixPercent});
                        break;
                    case 16:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sNaviMixPercent});
                        break;
                    case 17:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataCanbus.sUseCarEq});
                        break;
                    case 18:
                        if (!isSupTeachDev) {
                            for (int i = 0; i < 48; i++) {
                                mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.EQ_CF_SRC[i]});
                            }
                        }
                        break;
                    case 19:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataAmp.sUseAmpEq});
                        break;
                    case 20:
                        if (!isSupTeachDev) {
                            for (int i = 0; i < 48; i++) {
                                mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.EQ_Q_SRC[i]});
                            }
                        }
                        break;
                    case 21:
                        for (int i = 0; i < 36; i++) {
                            mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.SRS_CF_SRC[i]});
                        }
                        break;
                    case 22:
                        for (int i = 0; i < 36; i++) {
                            mCallbackList.updateForCallBack(cb, cmd, new int[]{i, DataSound.SRS_GAIN_SRC[i]});
                        }
                        break;
                    case 23:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sBackcarPercent});
                        break;
                    case 24:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sSpectrumEnable});
                        break;
                    case 25:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sIsVolUiShow});
                        break;
                    case 26:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{DataSound.sSubWoof});
                        break;
                    case 60:
                        // Reports 1 while Bluetooth mute flag 2 is set, matching what
                        // bluetoothMute broadcasts.
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{HandlerBt.checkMuteFlag(2) ? 1 : 0});
                        break;
                    case 67:
                        // Indexes 0, 1 and 2 match the type numbers subtypeVolume and the setup
                        // methods use in their command 67 broadcasts.
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{0, DataSound.mSysVol});
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{1, DataSound.sBtVol});
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{2, DataSound.sExtraCallVol});
                        break;
                    case 82:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{mFmTransmissionVolume});
                        break;
                    case 86:
                        // Sent in index order 0, 2, 1; each pair names its stream, so receivers
                        // should key on the index rather than arrival order.
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{0, DataStream.volPlayerMax()});
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{2, DataStream.volNaviMax()});
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{1, DataStream.volVaMax()});
                        break;
                    case 91:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{isAppMute() ? 1 : 0});
                        break;
                    case 92:
                        mCallbackList.updateForCallBack(cb, cmd, new int[]{isAppMuteVolume() ? 1 : 0});
                        break;
                    case 111:
                        // 1 when the audio adapter is the Android system one
                        int[] is = new int[]{AudioAdapterFactory.mFactory.mAdapter instanceof AndroidSystemAdapter ? 1 : 0};
                        // Uses the static ModuleCallbackList.update with the callback directly
                        // rather than the mCallbackList instance.
                        ModuleCallbackList.update(cb, cmd, is);
                        break;
                }
            }
        }
    }

    @Override
    protected void loadConfigure(SharedPreferencesUtils sp) {

    }

    @Override
    protected void handleUpdate(int cmd, int[] ins, float[] fins, String[] extra) {

    }

    @Override
    public void unregister(IModuleCallback cb, int cmd) throws RemoteException {
        // Null callbacks are ignored; removal goes through mCallbackList only.
        if (cb != null) {
            mCallbackList.unregister(cb, cmd);
        }
    }

    /**
     * Adding a name already present leaves the list unchanged, so each name appears at most once.
     */
    public void setupIgnoreApp(String pckName) {
        synchronized (ignoredApps) {
            if (!ignoredApps.contains(pckName)) {
                ignoredApps.add(pckName);
            }
        }
    }

    public void removeIgnoreApp(String pckName) {
        synchronized (ignoredApps) {
            if (ignoredApps.contains(pckName)) {
                ignoredApps.remove(pckName);
            }
        }
    }

    /**
     * Matches an exact list entry or a regex hit anywhere in the name, since find rather than
     * matches is used, so a partial match counts.
     */
    public boolean isIgnored(String pckName) {
        synchronized (ignoredApps) {
            return ignoredApps.contains(pckName) || (ignoreMather != null && ignoreMather.matcher(pckName).find());
        }
    }

    /**
     * Acts only when the requested state differs from Bluetooth mute flag 2; the broadcast value
     * is read back from the flag after muteHandle.
     */
    public void bluetoothMute(boolean mute) {
        if (HandlerBt.checkMuteFlag(2) != mute) {
            HandlerBt.muteHandle(2, mute);
            HandlerSound.update(60, HandlerBt.checkMuteFlag(2) ? 1 : 0);
        }
    }

    /**
     * Values outside 0..sVolSrcMax are ignored. Type 0 is media, 1 Bluetooth and 2 extra call; the
     * value is always stored, but live volume changes only for the type matching DataMain.sAppId
     * (15 selects type 2, 2 selects type 1, any other id selects type 0). E.g. with sAppId 2, type
     * 0 value 10 stores mSysVol without changing the volume.
     */
    public void subtypeVolume(int mType, int value) {
        if (value >= 0
                && value <= DataSound.sVolSrcMax) {
            boolean dmIsCall = DataMain.sAppId == 15;
            boolean setBt = DataMain.sAppId != 2;
            if (mType == 0) {
                setupMediaVolume(value);
                if (!dmIsCall && setBt) {
                    HandlerSound.volume(value);
                }
            } else if (mType == 1) {
                setupBtVolume(value);
                if (!dmIsCall && !setBt) {
                    HandlerSound.volume(value);
                }
            } else if (mType == 2) {
                setupExtraCallVolume(value);
                if (dmIsCall) {
                    HandlerSound.volume(value);
                }
            }
        }
    }

    /**
     * Skips out-of-range or unchanged values, so no persist or broadcast repeats; persistence
     * under key 380 happens only with local storage enabled, and the broadcast is {0, value} on
     * command 67.
     */
    public void setupMediaVolume(int value) {
        if (value >= 0 && value <= DataSound.sVolSrcMax && DataSound.mSysVol != value) {
            DataSound.mSysVol = value;
            if (DataStore.localStore) {
                HandlerStore.armStore(380, value);
            }

            HandlerSound.update(67, 0, DataSound.mSysVol);
        }
    }

    /**
     * Same rules as the media setter, with key 381 and broadcast {1, value}.
     */
    public void setupBtVolume(int value) {
        if (value >= 0 && value <= DataSound.sVolSrcMax && DataSound.sBtVol != value) {
            DataSound.sBtVol = value;
            if (DataStore.localStore) {
                HandlerStore.armStore(381, value);
            }

            HandlerSound.update(67, 1, DataSound.sBtVol);
        }
    }

    /**
     * Same rules as the media setter, with key 388 and broadcast {2, value}.
     */
    public void setupExtraCallVolume(int value) {
        if (value >= 0 && value <= DataSound.sVolSrcMax && DataSound.sExtraCallVol != value) {
            DataSound.sExtraCallVol = value;
            if (DataStore.localStore) {
                HandlerStore.armStore(388, value);
            }

            HandlerSound.update(67, 2, DataSound.sExtraCallVol);
        }
    }

    /**
     * FM 发射音量，大于 5 的值被忽略
     */
    public void setFMTransmissionVolume(int value) {
        Log.e("SoundLog", "setFMTransmissionVolume -------- vol: " + value + " mFmTransmissionVolume : " + mFmTransmissionVolume);
        // The bound is checked only from above, so negative values pass too. Every accepted value
        // is sent to the system control even when unchanged, while storing and broadcasting happen
        // only on change.
        if (value <= 5) {
            ToolsJni.callSystemCtrl(140, "fmsendervolume", value);
            if (value != mFmTransmissionVolume) {
                mFmTransmissionVolume = value;
                // Persisted regardless of DataStore.localStore, unlike the three volume setters
                // above.
                HandlerStore.armStore(1000, value);
                HandlerSound.update(82, value);
            }
        }
    }

    /**
     * True while at least one app id holds a command 91 mute.
     */
    public boolean isAppMute() {
        return !mAppMuteState.isEmpty();
    }

    public boolean isAppMuteVolume() {
        return !mAppMuteVolume.isEmpty();
    }

    /**
     * Ids outside 0..127 are ignored. Only a flip of the aggregate state reaches the AudioDevice,
     * skipped when getInstance returns null, and muteHandle with 32768.
     */
    public void muteVolume(int mute, int app_id) {
        if (app_id >= 0 && app_id < 128) {
            boolean before = isAppMuteVolume();
            if (mute == 1) {
                mAppMuteVolume.set(app_id);
            } else {
                mAppMuteVolume.clear(app_id);
            }
            boolean after = isAppMuteVolume();
            if (before != after) {
                AudioDevice device = AudioDevice.getInstance();
                if (device != null) {
                    device.setAppMute(after);
                }
                HandlerSound.muteHandle(32768, after);
            }
        }
    }

    /**
     * BitSet.get returns false for ids 128 and above and throws IndexOutOfBoundsException for
     * negative ids, since there is no range check here.
     */
    public boolean isMuteWith(int app_id) {
        return mAppMuteVolume.get(app_id);
    }
}
