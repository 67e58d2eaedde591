/*
 * Sets up the board profile that registers as "HOJ" with store flag 65, and ties its audio streams
 * and a speech app to the rest of the system. in() sets identity flags, rebuilds the power-key
 * queue, reads system properties for the volume popup and slot table, and adds volumeWatcher to
 * NE_ACC_ON; out() removes it. config7731 puts the two VolumeControl objects into DataStream and
 * registers topListener, whose foreground state sets the shared muted flag that both controls read
 * in setVolume. onReleaseCanbus turns CAN key codes into setVolTable calls, and setAudioChannel
 * applies the stored volTable again.
 */
package module.customer;

import module.sound.DataSound;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import bsp.BspKeyFactory;
import bsp.DataBspKey;
import base.VolumeControl;
import module.bt.ICmdBt;
import module.bt.DataBt;
import module.canbus.DataCanbus;
import chip.Chip;
import chip.HandlerChip;
import app.control2.ModeHandler;
import chip.DataChip;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import app.DataStream;
import app.device.DeviceState;
import module.sound.AudioDevice;
import module.sound.C3702;
import dev.DataDev;
import dev.DevSerialInfo;
import dev.ToolkitDev;
import dev.HandlerDev;
import qin.reflex.ReflexMethod;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqState;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.sound.ModuleSound;
import store.DataStore;
import ui.VolumePopup2;
import util.ITopListener;
import util.IReceiver;
import util.GpsListener;
import app.util.ScheduledCallbackQueue;
import util.Utils;

import java.io.File;
import module.bt.DataBt;

/**
 * Board profile that drives two AudioManager streams through VolumeControl objects, follows one
 * speech app coming to the foreground, and picks chip setup and volume tables by model.
 */
public class C_041_HOG extends CustomerBase {

    /**
     * Stays null until setVolTable picks a table on a C3702 device; setAudioChannel applies it
     * again only when it is non-null.
     */
    public int[] volTable = null;
    /**
     * Only topListener writes this flag. Both controls' setVolume read it, so the speech app's
     * foreground state changes what the next volume write sends.
     */
    public boolean muted = false;

    /**
     * Sends the power key only when accOn changes to 1. lastValue starts at 0, so if accOn is
     * already 1 on the first run it fires once.
     */
    public final Runnable volumeWatcher = new Runnable() {
        public int lastValue = 0;

        @Override
        public void run() {
            // This is read on each notify. Example: values 0, 1, 1, 0, 1 send the power key twice,
            // on each change to 1.
            int value = DataMain.sAccOn;
            if (lastValue != value) {
                lastValue = value;
                if (value == 1) {
                    ToolkitApp.onKey(KeyEvent.KEYCODE_POWER);
                }
            }
        }
    };

    /**
     * On foreground it saves the current app id and switches to app 10. On leaving it restores
     * that id only if app 10 is still current. Clearing lastAppId stops a second restore.
     */
    public final ITopListener topListener = new ITopListener() {
        public Integer lastAppId = null;

        @Override
        public void topChanged(boolean isTop) {
            // Logged at error level on every foreground change.
            Log.e("Tavo", "=======================>>>>>  isTop   : " + isTop + "  mLast : " + lastAppId + "  DataMain.sAppId: " + DataMain.sAppId);
            // Both volume controls read muted in setVolume, so this flag also changes what they
            // write.
            muted = isTop;
            if (isTop) {
                // This is saved even when app 10 is already current; in that case leaving sends
                // app 10 again.
                lastAppId = DataMain.sAppId;
                if (DataMain.sAppId != 10) {
                    DataMain.sCmd.appId(10);
                }
            } else {
                Integer last = lastAppId;
                // If another app became current meanwhile, nothing is restored and lastAppId is
                // kept, so a later leave that finds app 10 current restores it then.
                if (last != null && DataMain.sAppId == 10) {
                    DataMain.sCmd.appId(last);
                    lastAppId = null;
                }
            }
        }
    };

    public final ITopListener screenListener = new ITopListener() {
        @Override
        public void topChanged(boolean isTop) {
            // Passes the foreground state to HandlerMain.update with key 198, as 1 or 0.
            HandlerMain.update(198, isTop ? 1 : 0);
        }
    };

    /**
     * This control drives STREAM_SYSTEM. onChipReady routes it to VolumeRouting.naviVolume.
     */
    public final VolumeControl musicVolume = new VolumeControl() {
        public int streamType = AudioManager.STREAM_SYSTEM;
        // -1 until getTargetVolume or applyVolume first sets it; afterwards it holds the cap that
        // setVolume and getTargetVolume use.
        public int cachedMax = -1;

        @Override
        public int getStreamType() {
            return streamType;
        }

        @Override
        public int getVolume() {
            // Read live from AudioManager on every call; only the maximum is cached.
            return ObjApp.getAudioManager().getStreamVolume(streamType);
        }

        @Override
        public boolean isMuted() {
            // The reflective result is unboxed, so the call must return a non-null Boolean.
            return (Boolean) new ReflexMethod("isStreamMute")
                    .target(ObjApp.getAudioManager())
                    .setupClass(AudioManager.class)
                    .params(streamType)
                    .call();
        }

        @Override
        public int getTargetVolume() {
            // -1 means "no cap yet", so the stream maximum is used until applyVolume sets a lower
            // cap.
            if (cachedMax < 0) {
                // Once set, a later change in the stream maximum is not seen until applyVolume
                // works out the cap again.
                cachedMax = getMaxVolume();
            }
            return cachedMax;
        }

        @Override
        public int setVolume(int volume) {
            int targetVolume = volume;
            // While muted this stream is written as 0, whatever volume was asked for.
            if (muted) {
                targetVolume = 0;
            }
            Log.e("sound", " audioType = " + streamType + "  current: " + getVolume() + " to :" + targetVolume + " mute : " + muted);
            // Flags 0 change the level without showing UI or playing a sound.
            ObjApp.getAudioManager().setStreamVolume(streamType, targetVolume, 0);
            // Always returns 0, whatever level was written.
            return 0;
        }

        @Override
        public void applyVolume(int limit) {
            if (limit < 0) {
                return;
            }
            // A negative limit is ignored. Otherwise the cap is the smaller of limit and the
            // stream max, and the volume is only ever lowered. Example: limit 20, max 15, current
            // 18 gives cap 15 and sets 15.
            cachedMax = Math.min(limit, getMaxVolume());
            int current = getVolume();
            int max = cachedMax;
            if (current > max) {
                // This goes through setVolume, so while muted the stream is written as 0, not max.
                setVolume(max);
            }
        }

        // Empty: activation does not affect this stream.
        @Override
        public void setActive(boolean active) {
        }

        public int getMaxVolume() {
            // Read fresh each time; it seeds cachedMax and bounds it in applyVolume.
            return ObjApp.getAudioManager().getStreamMaxVolume(streamType);
        }
    };

    /**
     * This control drives STREAM_MUSIC. onChipReady routes it to VolumeRouting.playerVolume.
     */
    public final VolumeControl navVolume = new VolumeControl() {
        // Same layout as the STREAM_SYSTEM control; only the stream and what a muted write sends
        // differ.
        public int streamType = AudioManager.STREAM_MUSIC;
        public int cachedMax = -1;

        @Override
        public int getStreamType() {
            return streamType;
        }

        @Override
        public int getVolume() {
            return ObjApp.getAudioManager().getStreamVolume(streamType);
        }

        @Override
        public boolean isMuted() {
            // As above, the reflective call must return a non-null Boolean for the unboxing to
            // succeed.
            return (Boolean) new ReflexMethod("isStreamMute")
                    .target(ObjApp.getAudioManager())
                    .setupClass(AudioManager.class)
                    .params(streamType)
                    .call();
        }

        @Override
        public int getTargetVolume() {
            if (cachedMax < 0) {
                cachedMax = getMaxVolume();
            }
            return cachedMax;
        }

        @Override
        public int setVolume(int volume) {
            int targetVolume = volume;
            // Unlike the system-stream control, muting here writes the current cap, not 0.
            if (muted) {
                // Example: with cachedMax still -1 and a stream maximum of 15, getTargetVolume
                // caches 15 and a muted write sends 15.
                targetVolume = getTargetVolume();
            }
            Log.e("sound", " audioType = " + streamType + "  current: " + getVolume() + " to :" + targetVolume + " mute : " + muted);
            ObjApp.getAudioManager().setStreamVolume(streamType, targetVolume, 0);
            return 0;
        }

        @Override
        public void applyVolume(int limit) {
            if (limit < 0) {
                return;
            }
            // Same capping rule as the system-stream control: negative limits are ignored and
            // volume only goes down.
            cachedMax = Math.min(limit, getMaxVolume());
            int current = getVolume();
            int max = cachedMax;
            if (current > max) {
                // While muted, setVolume swaps max for getTargetVolume, which equals max here, so
                // the written value is the same.
                setVolume(max);
            }
        }

        @Override
        public void setActive(boolean active) {
        }

        public int getMaxVolume() {
            return ObjApp.getAudioManager().getStreamMaxVolume(streamType);
        }
    };

    public C_041_HOG() {
        // Set at construction, before any lifecycle method of the profile runs.
        GpsListener.timeSyncPending = true;
    }

    @Override
    public void out() {
        // Removes the watcher that register2 posts on the same bus.
        EventMain.NE_ACC_ON.removeNotify(volumeWatcher);
        // The watcher is removed before the base teardown runs.
        super.out();
    }

    @Override
    void setAudioChannel(AudioDevice device) {
        // The base handling runs first; the C3702 channel settings below are written after it.
        super.setAudioChannel(device);
        // Only a C3702 device gets these channel parameters. The table last picked by setVolTable
        // is applied again so it survives a channel reapply.
        if (device instanceof C3702) {
            C3702 equalizer = (C3702) device;
            equalizer.setAudioChannel(1, C3702.CHANNEL.C.value);
            equalizer.setAudioChannel(5, C3702.CHANNEL.E1.value);
            // One CHANNEL.D value serves both slot 3 and slot 2.
            C3702.CHANNEL channel = C3702.CHANNEL.D;
            equalizer.setAudioChannel(3, channel.value);
            equalizer.setAudioChannel(2, channel.value);
            if (volTable != null) {
                int[] table = volTable;
                // Applied through the static AudioDevice setter, the same call setVolTable uses.
                AudioDevice.setStaticVolumeTable(table);
            }
        }
    }

    @Override
    public void bootReady() {
        super.bootReady();
        // Two package names are passed to setupIgnoreApp after the base boot step.
        ModuleSound.getInstance().setupIgnoreApp("com.iflytek.cutefly.speechclient");
        ModuleSound.getInstance().setupIgnoreApp("com.baidu.carlifevehicle");
    }

    @Override
    protected void config3188() {
        // Model 6 takes the serial 8288 path. Every other model starts the spectrogram source,
        // selects I2C and resets the button handlers.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            // The C3702 channel map is defined before the spectrogram device is opened.
            CmdSound3702.defChannelMapPx3FL();
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            int[] levels = DataMain.VIDEO_ID_MAP_PORT;
            // levels is the shared static array, so entries 7 and 5 change for every reader.
            levels[7] = 22;
            levels[5] = 20;
            ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_POWER;
            // Cancelling first keeps repeated chip starts from stacking the scheduled handlers.
            queue.clearEventHandler();
            // in() also clears this queue and adds only mcuOnSwitch, so whichever of the two runs
            // last decides which handlers remain.
            queue.addEventHandler(BspKeyFactory.getNaviHandler(), -500);
            queue.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);
        }
        // Also called from onChipReady, so each pass removes at most one more matching file.
        cleanMapKeyFiles();
    }

    // Deletes the first small "*key" file found in the map folder.
    @SuppressLint("SdCardPath")
    public void cleanMapKeyFiles() {
        // listFiles returns null when the folder is missing or can't be read.
        File[] array = new File("/mnt/sdcard/Target/Map").listFiles();
        if (array == null) {
            return;
        }
        // File.listFiles gives no order, so which matching file is deleted first is not fixed.
        for (File file : array) {
            // Only files under 100 bytes whose name ends in "key" match. The delete result is
            // ignored.
            if (file.isFile() && file.getName().endsWith("key") && file.length() < 100L) {
                file.delete();
                // The loop stops after the first match, even if delete failed.
                break;
            }
        }
    }

    @Override
    protected void config7731() {
        // 0xffffffff is -1 as an int.
        DataMain.pendingIndex = 0xffffffff;
        // These flags and stream controls are set before super.config7731(), so the base step sees
        // them.
        DataStore.localStore = true;
        // The STREAM_SYSTEM control goes to naviVolume and the STREAM_MUSIC control to
        // playerVolume.
        DataStream.navi.control = musicVolume;
        // The STREAM_MUSIC control goes to the player slot; both hold the anonymous objects
        // declared above.
        DataStream.player.control = navVolume;
        DataMain.sourceFlag = 1;
        DataMain.autoStart = true;
        super.config7731();
        cleanMapKeyFiles();
        // topListener, and through it the muted flag, follows this package's foreground state.
        DataApp.stateMap.put("com.iflytek.cutefly.speechclient", topListener);
        // sChip is typed as ModeHandler; only a Chip instance gets the reset listener.
        ModeHandler handler = DataChip.sChip;
        // On take-over the Bluetooth listener is reset, if one exists.
        if (handler != null && handler instanceof Chip) {
            ((Chip) handler).setResetListener(new Chip.ResetListener() {
                @Override
                public void onReset() {
                    // sCmd is read when the reset happens, not when the listener is built, and a
                    // null value is skipped.
                    ICmdBt listener = DataBt.sCmd;
                    if (listener != null) {
                        listener.reset();
                    }
                }
            });
        }
    }

    /**
     * Ids 0, 1 and 2 pick a table; any other id, a null device or a device other than C3702
     * changes nothing. The table is kept in volTable so applyAudioChannels can apply it again.
     */
    public final void setVolTable(int i) {
        int[] ints;
        Log.d("LG", "setVolTable3702 id =" + i);
        // With no device instance nothing is changed, and volTable keeps its earlier table.
        AudioDevice instance = AudioDevice.getInstance();
        if (instance == null) {
            return;
        }
        if (instance instanceof C3702) {
            if (i != 0) {
                if (i != 1) {
                    if (i == 2) {
                        // Id 2 sets gridSize and cellSpan to 40 and uses a 42-entry table from 255
                        // down to 123. It skips shiftValues, unlike ids 0 and 1.
                        Log.d("LG", "DataSound.sVolSrcMax =" + DataSound.sVolSrcMax);
                        // Unlike ids 0 and 1, the table here is stored as written, with no
                        // Utils.shiftValues pass.
                        DataSound.sVolSrcMax = 40;
                        EqState.cellSpan = 40;
                        // Needs attenuationA to have at least 41 entries and channelRouteBuffer at
                        // least 40.
                        System.arraycopy(CmdSound3702.VOL_MAIN_TABLE, 1, volMain, 0, 40);
                        ints = new int[]{255, 194, 190, 186, 182, 178, 174, 170, 166, 162, 160, 158, 156, 155, 153, 151, 149, 148, 147, 146, 145, 144, 143, 142, 140, 139, 138, 137, 136, 135, 134, 133, 132, 131, 130, 129, 128, 127, 126, 125, 124, 123};
                        // volTable holds the same array that is handed to setStaticVolumeTable.
                        volTable = ints;
                        AudioDevice.setStaticVolumeTable(ints);
                    }
                } else {
                    Log.d("LG", "DataSound.sVolSrcMax =" + DataSound.sVolSrcMax);
                    // Id 1 sets gridSize to 31 but uses a 37-entry table whose last six entries
                    // stay at 128.
                    DataSound.sVolSrcMax = 31;
                    ints = new int[]{255, 194, 188, 182, 176, 170, 164, 161, 158, 155, 152, 150, 148, 147, 146, 145, 144, 143, 142, 140, 139, 138, 137, 136, 135, 134, 133, 132, 131, 130, 129, 128, 128, 128, 128, 128, 128};
                    // The array returned by Utils.shiftValues, not ints, is what gets stored and
                    // applied.
                    int[] shiftValues = Utils.shiftValues(ints, 0);
                    volTable = shiftValues;
                    AudioDevice.setStaticVolumeTable(shiftValues);
                }
            } else {
                // Id 0 leaves gridSize as it is and uses a 37-entry table from 255 down to 128.
                Log.d("LG", "DataSound.sVolSrcMax000 =" + DataSound.sVolSrcMax);
                // sVolSrcMax is not touched, so it keeps the last value set by id 1 or 2. Example:
                // code 61446 (id 1) then code 61440 (id 0) leaves it at 31.
                int[] ints1 = {255, 194, 190, 186, 182, 178, 174, 170, 166, 162, 160, 158, 156, 155, 153, 151, 149, 148, 147, 146, 145, 144, 143, 142, 140, 139, 138, 137, 136, 135, 134, 133, 132, 131, 130, 129, 128};
                ints1 = Utils.shiftValues(ints1, 0);
                volTable = ints1;
                AudioDevice.setStaticVolumeTable(ints1);
            }
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        // These fields are set before super.register2(). DeviceState.state and the queue are set
        // after it.
        DataCustomer.sCustomerName = "HOJ";
        DataStore.sCustomerStoreFlag = 65;
        DataMain.fastBoot = true;
        DataMain.hasUi = true;
        DataBt.jumpBtPageEnable = true;
        super.in();
        // Set after super.in(), so it overrides anything the base step put there.
        DeviceState.state = 6;
        ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_POWER;
        // This drops every handler on the queue, including the ones config3188 adds.
        queue.clearEventHandler();
        queue.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);
        // When uivol is 1, the volume popup is installed unless canbus_id is 61446. The volume
        // limits are set and a fixed group of slots is set to -1. uiid 4 also sets slot 1 to -1
        // and slot 10 to 1.
        if (ToolkitApp.getSystemProperty("ro.fyt.uivol", 0) == 1) {
            if (ToolkitApp.getSystemProperty("ro.fyt.canbus_id", 0) != 61446) {
                ObjApp.setPrimaryCallback(new VolumePopup2());
            }
            // maxVol and midVol share 240, and lowVol is 95.
            DataMain.maxVol = 240;
            DataMain.midVol = 240;
            DataMain.lowVol = 95;
            if (ToolkitApp.getSystemProperty("ro.fyt.uiid", 0) == 4) {
                // Reached only when uivol is 1 and uiid is 4; the fixed slots below are set in
                // either case.
                int[] slots = DataMain.APP_ID_SEQUENCE;
                slots[1] = -1;
                slots[10] = 1;
            }
            // Slots 3, 4, 5, 6, 8, 12 and 13 are set to -1, so the array needs at least 14
            // entries.
            int[] slots = DataMain.APP_ID_SEQUENCE;
            slots[3] = -1;
            slots[4] = -1;
            slots[8] = -1;
            slots[5] = -1;
            slots[6] = -1;
            slots[12] = -1;
            slots[13] = -1;
        }
        // These sound defaults are set whatever the system properties say.
        DataSound.sBackcarPercentDef = 20;
        DataSound.yPosition = 1;
        DataSound.sBackcarMute = 1;
        // Removed again in unregisterListeners.
        EventMain.NE_ACC_ON.addNotify(volumeWatcher, 1);
    }

    /**
     * Codes in this method pick a volume table and are consumed. Any other code goes to the base
     * class.
     */
    @Override
    protected boolean onReleaseCanbus(int keyCode) {
        boolean handled = false;
        // Codes 61440 and 192517 both load table 0.
        if (keyCode == 61440) {
            setVolTable(0);
            handled = true;
        } else if (keyCode == 192517) {
            setVolTable(0);
            handled = true;
        } else {
            switch (keyCode) {
                case 61443:
                case 61444:
                case 126980:
                    // These codes are consumed in every mode, but table 1 is loaded only when
                    // activeMode is 1.
                    if (DataSound.sModuleId != 1) {
                        handled = true;
                    } else {
                        setVolTable(1);
                        handled = true;
                    }
                    break;
                case 61445:
                case 126981:
                    setVolTable(0);
                    handled = true;
                    break;
                case 61442:
                    // This entry is written before the serial check, so it changes even when no
                    // serial setup follows.
                    DataMain.VIDEO_ID_MAP_PORT[5] = 6;
                    // The CAN bus serial device is set up only when the base module takes byte
                    // arrays.
                    if (DataCanbus.sCanbus instanceof IReceiver) {
                        String port = HandlerCustomer.getPlatformThirdPort();
                        if (TextUtils.isEmpty(port)) {
                            // An empty tty path consumes the key without loading table 0.
                            return true;
                        }
                        // The lockDevSerial result goes to mSerialOld, and a 115200-baud
                        // DevSerialInfo for the CAN receiver goes to mCanbusSerial; both fields
                        // come from the base class.
                        mSerialOld = HandlerDev.lockDevSerial(port);
                        ToolkitDev.setupDevCanbus(port, 115200, (IReceiver) DataCanbus.sCanbus);
                        mCanbusSerial = new DevSerialInfo(DataDev.SERIAL_THREAD_OBD, DataDev.SERIAL_CANBUS, (IReceiver) DataCanbus.sCanbus, 115200);
                    }
                    // When sCanbus is not an IReceiver, the serial setup is skipped but table 0
                    // still loads.
                    setVolTable(0);
                    handled = true;
                    break;
                case 61446:
                    // modeFlag is set before table 1 is loaded.
                    DataMain.modeFlag = 1;
                    setVolTable(1);
                    handled = true;
                    break;
            }
        }
        // Matched codes return true here; only unmatched codes reach the base class.
        return !handled ? super.onReleaseCanbus(keyCode) : handled;
    }
}
