/*
 * Drives a set of numbered output channels from shared app, Bluetooth and equalizer state. Callers
 * push a value per channel through setVolume, which hands it to that channel's VolumeTask; the
 * task coalesces rapid updates and writes the latest value after a delay, retrying on a negative
 * result. onInit schedules pendingUpdate, a write sequence that, on success, re-sends channel
 * state through onSelect, onBatch and onPackets and unmutes the amplifier 200 ms later, and on
 * failure reschedules itself. onFinish is the main routing decision: it picks channel values and
 * mixer levels from call, voice, queue and app state, and posts fade runnables that finish the
 * change later. onReset starts a SpectrumThread and registers listeners that re-enter this logic,
 * and onPause stops the thread and removes the focus, call-state and timer listeners.
 */
package app.sound;

import android.os.SystemClock;
import android.util.Log;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.control2.VehicleState;
import app.core.AppConfig;
import app.core.AudioMixer;
import app.core.SystemController;
import app.core.SystemServices;
import app.settings.AppContext2;
import app.settings.DataState;
import app.radio2.TimeState;
import app.upgrade.CanState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.RemovableHandler;
import app.util.SparseObjectArray;
import app.util.VideoSwitchController;
import protocol.AudioDevice;
import protocol.SerialDeviceSetup;

public class VolumeController extends EqProcessor {
    /**
     * Lower bound that onFinish applies to the gainTable value it sends to channel 0x20 on the
     * normal routing path. Any value below 113 is raised to 113.
     */
    static final int GAIN_FLOOR = 113;
    /**
     * Delay in ms that each VolumeTask waits before writing. Several setVolume calls within this
     * window collapse into one write of the last value.
     */
    static final int TASK_DELAY_MS = 100;

    /**
     * Indexed by app id 0..19. initChannelVolumes fills indices 0..16, and 17..19 stay 0. onSelect
     * sends the entry to channel 0x05. onFinish treats an app whose entry equals index 8's entry
     * (11) as a default-channel app: that is apps 0, 2, 3, 8, 9, 10, 15 and 16.
     */
    public static final int[] channelVolumes = new int[20];
    /**
     * Created in the second static block and registered on EqChannels.timerT by onReset. It sets
     * suppressed from EqState.queueLength.
     */
    public static Runnable suppressRunnable;
    /**
     * Keyed by channel number. setVolume drops any channel that has no entry here.
     */
    public static final SparseObjectArray<VolumeTask> tasks;
    /**
     * Read by fadeRunnable, fadeInRunnable and several onFinish branches to hold back fade-ins and
     * player restores.
     */
    public static boolean suppressed;

    /**
     * Samples a level 14 times, about 45 ms apart, then sends the batch to SoundManager, and
     * repeats until stopThread. The constructor starts the thread itself, so creating an instance
     * is enough to run it.
     */
    public class SpectrumThread extends Thread {
        /**
         * Cleared by stopThread. It is checked after each sample, so the thread exits within one
         * sample period and drops the partial batch.
         */
        public boolean running = true;

        public SpectrumThread() {
            setName("SpectrumThread");
            start();
        }

        public void stopThread() {
            this.running = false;
        }

        @Override
        public void run() {
            int[] samples = new int[14];
            while (true) {
                int i = 0;
                while (i < samples.length) {
                    long start = SystemClock.uptimeMillis();
                    // Stores 0 instead of a reading when spectrumEnabled or unitStep is 0, so
                    // batches still go out at the same pace.
                    samples[i] = (DataState.spectrumEnabled == 0 || EqState.unitStep == 0) ? 0 : AudioDevice.eventBus.readLevel();
                    // Sleeps the rest of a 45 ms slot. For example, if the read took 10 ms, it
                    // sleeps 35 ms.
                    SystemController.sleepQuietly(45 - (SystemClock.uptimeMillis() - start));
                    // The stop check comes after the sleep, so a partly filled batch is discarded
                    // rather than sent.
                    if (this.running) {
                        i++;
                    } else {
                        return;
                    }
                }
                // 14 samples at about 45 ms each means one batch roughly every 630 ms.
                SoundManager.sendSoundArray(samples);
            }
        }
    }

    /**
     * Returns its argument so it can be used inside expressions.
     */
    public static boolean setSuppressed(boolean enabled) {
        suppressed = enabled;
        return enabled;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Static accessor that pendingUpdate uses to clear the instance flag, so the next onInit can
     * schedule again.
     */
    public static boolean setUpdatePending(VolumeController controller, boolean z) {
        controller.updatePending = z;
        return z;
    }

    /**
     * No-op override: list events have no effect here.
     */
    @Override
    public void onList(int[] argArray) {
    }

    /**
     * No-op override: set events have no effect here.
     */
    @Override
    public void onSet(int argCount) {
    }

    /**
     * Debounces writes to one channel. setValue stores the latest value and posts the task once,
     * and run writes whatever value is current when it fires. Both methods lock the task, so a
     * setValue that arrives during a write waits for it and then posts a new write.
     */
    public static class VolumeTask implements Runnable {
        public final int channel;
        public final int delayMs;
        public int value;
        public boolean scheduled = false;

        public VolumeTask(int chan, int delay) {
            channel = chan;
            delayMs = delay;
        }

        public synchronized void setValue(int v) {
            value = v;
            // Only the first call in a window posts. For example, setValue(10) then setValue(20)
            // within 100 ms gives one write of 20.
            if (!scheduled) {
                scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // Cleared before the write so that a failing write can re-arm below, and a later
            // setValue can post again.
            scheduled = false;
            // A negative result counts as failure. The task reposts itself every delayMs until a
            // write succeeds, and each retry uses the latest value.
            if (SerialDeviceSetup.readI2c(channel, value) < 0) {
                scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, delayMs);
            }
        }
    }

    static {
        // Registers the twelve channels this class writes. Each has its own task, so updates to
        // different channels never coalesce with each other.
        SparseObjectArray<VolumeTask> t = new SparseObjectArray<>();
        t.put(0x05, new VolumeTask(0x05, TASK_DELAY_MS));
        t.put(0x06, new VolumeTask(0x06, TASK_DELAY_MS));
        t.put(0x20, new VolumeTask(0x20, TASK_DELAY_MS));
        t.put(0x29, new VolumeTask(0x29, TASK_DELAY_MS));
        t.put(0x28, new VolumeTask(0x28, TASK_DELAY_MS));
        t.put(0x2b, new VolumeTask(0x2b, TASK_DELAY_MS));
        t.put(0x2a, new VolumeTask(0x2a, TASK_DELAY_MS));
        t.put(0x2c, new VolumeTask(0x2c, TASK_DELAY_MS));
        t.put(0x30, new VolumeTask(0x30, TASK_DELAY_MS));
        t.put(0x51, new VolumeTask(0x51, TASK_DELAY_MS));
        t.put(0x54, new VolumeTask(0x54, TASK_DELAY_MS));
        t.put(0x57, new VolumeTask(0x57, TASK_DELAY_MS));
        tasks = t;

        initChannelVolumes();
    }

    /**
     * Only index 8 (128) is read in this class: the fade runnables and one onFinish branch use it
     * for channels 0x28 to 0x2b.
     */
    public int[] baseLevels = {128, 128, 128, 128, 128, 128, 128, 128, 128, 131, 134, 137, 140, 143, 146, 149, 255};
    public SpectrumThread spectrum;
    public Runnable refreshRunnable;
    public Runnable focusRunnable;
    public Runnable pendingUpdate;
    public Runnable fadeRunnable;
    public Runnable fadeInRunnable;

    /**
     * Listener on the channel table's EventBus. When DataState.accOn is nonzero it schedules the
     * full reinit; otherwise it sets channels 0x20 and 0x30 to 255, the same pair that onFinish
     * sets on its early-exit paths.
     */
    public Runnable idleUpdate = new Runnable() {
        @Override
        public void run() {
            if (DataState.accOn != 0) {
                onInit();
            } else {
                VolumeController.setVolume(0x20, 255);
                VolumeController.setVolume(0x30, 255);
            }
        }
    };

    public VolumeController() {
        sustained = false;

        // Write sequence posted by onInit. It clears updatePending first, so an onInit arriving
        // during the run queues another pass. The amp is muted, then a chain of writes runs;
        // results are summed into val, and the chain stops as soon as the sum goes negative.
        pendingUpdate = new Runnable() {
            @Override
            public synchronized void run() {
                setUpdatePending(VolumeController.this, false);
                VideoSwitchController.muteAmp(1);
                SerialDeviceSetup.readI2c(254, 129);
                int val = SerialDeviceSetup.readI2c(1, 231);
                if (val >= 0) {
                    // The two branches differ only in the value written for 2: 3 when
                    // EqState.isRunning is set, 17 otherwise.
                    if (EqState.isRunning) {
                        val += SerialDeviceSetup.readI2c(2, 3);
                        if (val >= 0) {
                            val += SerialDeviceSetup.readI2c(3, 25);
                            if (val >= 0) {
                                SerialDeviceSetup.readI2c(144, 48);
                                val += SerialDeviceSetup.readI2c(65, 16);
                                if (val >= 0) {
                                    val += SerialDeviceSetup.readI2c(68, 17);
                                    if (val >= 0) {
                                        val += SerialDeviceSetup.readI2c(71, 1);
                                        if (val >= 0) {
                                            val += SerialDeviceSetup.readI2c(0x75, 96);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        val += SerialDeviceSetup.readI2c(2, 17);
                        if (val >= 0) {
                            val += SerialDeviceSetup.readI2c(3, 25);
                            if (val >= 0) {
                                SerialDeviceSetup.readI2c(144, 48);
                                val += SerialDeviceSetup.readI2c(65, 16);
                                if (val >= 0) {
                                    val += SerialDeviceSetup.readI2c(68, 17);
                                    if (val >= 0) {
                                        val += SerialDeviceSetup.readI2c(71, 1);
                                        if (val >= 0) {
                                            val += SerialDeviceSetup.readI2c(0x75, 96);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // On failure it retries through onInit, and the amp stays muted until a pass
                // succeeds.
                if (val < 0) {
                    onInit();
                } else {
                    if (EqState.isRunning) {
                        // viewState is clamped to 0..10 before indexing altitudeTable, so
                        // out-of-range states use the end entries.
                        int idx = IntClamp.clamp(EqState.viewState, 0, 10);
                        VolumeController.setVolume(0x2c, AltitudeFilter.altitudeTable[idx]);
                    } else {
                        VolumeController.setVolume(0x2c, 255);
                    }
                    // Re-sends the app channel through onSelect, the three band channels through
                    // onBatch(null), and the full routing through onPackets, which runs onFinish
                    // only while accOn is set.
                    VolumeController.this.onSelect(DataState.currentAppId);
                    SoundManager.scheduleRefresh();
                    onBatch(null);
                    onPackets(null);
                    // The unmute is posted 200 ms out, later than the 100 ms delay of the channel
                    // tasks queued just above.
                    RemovableHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VideoSwitchController.muteAmp(0);
                            SoundManager.scheduleRefresh();
                        }
                    }, 200L);
                }
            }
        };

        // Abandons audio focus for apps 8, 9 and 10, and for app 1 when TimeState.mode is 3 (the
        // same group onFinish handles together). It requests focus for all other apps. For the
        // Android AudioManager, 3 is STREAM_MUSIC and 2 is AUDIOFOCUS_GAIN_TRANSIENT.
        focusRunnable = new Runnable() {
            @Override
            public void run() {
                int appId = DataState.currentAppId;
                if (appId == 8 || appId == 9 || appId == 10 || (appId == 1 && TimeState.mode == 3)) {
                    SystemServices.getAudioManager().abandonAudioFocus(null);
                } else {
                    SystemServices.getAudioManager().requestAudioFocus(null, 3, 2);
                }
            }
        };

        // onReset registers this on the call-state notifier, so call-state events rerun the
        // routing through onPackets.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                onPackets(null);
            }
        };

        // Posted by onFinish's call, queue and voice paths. It zeroes the player volume. If
        // suppression, voice state or a call is still active when it runs, it sets 0x2b and 0x2a
        // to 255 and 0x29 and 0x28 to baseLevels[8], the reverse of fadeInRunnable.
        fadeRunnable = new Runnable() {
            @Override
            public void run() {
                AudioMixer.setPlayerVolume(0);
                if (isSuppressed() || DataState.vaState != 0 || BtState.callActive != 0) {
                    setVolume(0x2b, 255);
                    setVolume(0x2a, 255);
                    setVolume(0x29, baseLevels[8]);
                    setVolume(0x28, baseLevels[8]);
                }
            }
        };

        // Sets 0x29 and 0x28 to 255 and 0x2b and 0x2a to baseLevels[8], but only if neither
        // suppression nor voice state is active when it runs. A state change during the delay
        // therefore cancels the swap.
        fadeInRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isSuppressed() && DataState.vaState == 0) {
                    setVolume(0x29, 255);
                    setVolume(0x28, 255);
                    setVolume(0x2b, baseLevels[8]);
                    setVolume(0x2a, baseLevels[8]);
                }
            }
        };
    }

    public static void initChannelVolumes() {
        channelVolumes[0] = 11;
        channelVolumes[1] = 0;
        channelVolumes[2] = 11;
        channelVolumes[3] = 11;
        channelVolumes[4] = 3;
        channelVolumes[5] = 2;
        channelVolumes[6] = 1;
        channelVolumes[7] = 10;
        channelVolumes[8] = 11;
        channelVolumes[9] = 11;
        channelVolumes[10] = 11;
        channelVolumes[11] = 2;
        channelVolumes[12] = 2;
        channelVolumes[13] = 2;
        channelVolumes[14] = 3;
        channelVolumes[15] = 11;
        channelVolumes[16] = 11;
    }

    /**
     * Entry 0 of each table is 255. Entries 1..36 and 1..51 are 128 plus an offset taken from
     * initGainTables.
     */
    public static final int[] gainTable = new int[37];
    public static final int[] gainTableWide = new int[52];

    static {
        // This must run after the gainTable and gainTableWide declarations above. Static
        // initializers run in text order, so an earlier call would meet null arrays.
        initGainTables();
        suppressed = false;
        suppressRunnable = new Runnable() {
            @Override
            public void run() {
                // Suppressed exactly while EqState.queueLength is nonzero at the moment the timer
                // listener fires.
                if (EqState.queueLength != 0) {
                    setSuppressed(true);
                } else {
                    setSuppressed(false);
                }
            }
        };
    }

    public static void initGainTables() {
        // Element 0 of the source array is skipped; gainTable[0] is 255 instead. For example,
        // gainTable[1] = 128+54 = 182, gainTable[33] = 128+0 = 128 and gainTable[36] = 128-3 =
        // 125.
        int[] gainArray = {128, 54, 50, 46, 42, 38, 34, 32, 30, 28, 27, 25, 23, 21, 20, 19, 18, 17, 16, 15, 14, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3};
        gainTable[0] = 255;
        for (int i = 1; i <= 36; i++) {
            gainTable[i] = 128 + gainArray[i];
        }
        // From index 2 the wide offsets fall by one per step (index k gives 35-k) and flatten at
        // -7 from index 42. So gainTableWide[1] is 166, and gainTableWide[42..51] are all 121.
        int[] wideArray = {128, 38, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -6, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7};
        gainTableWide[0] = 255;
        for (int j = 1; j <= 51; j++) {
            gainTableWide[j] = 128 + wideArray[j];
        }
    }

    /**
     * A channel with no task is ignored. For a registered channel the write happens about 100 ms
     * later on the handler, and the caller gets no result.
     */
    public static void setVolume(int channel, int value) {
        VolumeTask task = tasks.get(channel);
        if (task != null) {
            task.setValue(value);
        }
    }

    /**
     * Same altitudeTable write as the running branch of pendingUpdate.
     */
    @Override
    public void onCount(int count) {
        int idx = IntClamp.clamp(EqState.viewState, 0, 10);
        setVolume(0x2c, AltitudeFilter.altitudeTable[idx]);
    }

    /**
     * Routing decision, reached through onPackets while accOn is set. It checks the hard-mute
     * conditions, derives a level from EqState.filteredValue, picks a branch by call, queue, app
     * and voice state, and then sets channels 0x20 and 0x30 unless a path returned early.
     */
    @Override
    public void onFinish() {
        int callActive = BtState.callActive;
        // debugFlag forces the call path whatever the real call state is.
        if (BtState.debugFlag) {
            callActive = 1;
        }

        int mode = EqState.filteredValue;
        // An active call overrides muteOutputs, but CanState.lastValue == 1 mutes even during a
        // call. Either way, both channels go to 255 and the amp is muted if ampMuteEnabled.
        if ((EqState.muteOutputs != 0 && callActive == 0) || CanState.lastValue == 1) {
            setVolume(0x20, 255);
            setVolume(0x30, 255);
            if (DataState.ampMuteEnabled) {
                VideoSwitchController.muteAmp(1);
            }
            return;
        }

        int appId = DataState.currentAppId;
        boolean isDefaultChannel = false;
        // The bounds check keeps ids outside 0..19 from indexing channelVolumes, and such ids
        // count as non-default. For example, app 3 has 11 == channelVolumes[8], so it is default,
        // while app 4 has 3, so it is not.
        if (appId >= 0 && appId < 20 && channelVolumes[appId] == channelVolumes[8]) {
            isDefaultChannel = true;
        }

        boolean skipNormalRouting = false;
        int value = mode;

        // Rounded scaling, value = round(mode*gainScale/spanLimit). For example, mode 20,
        // gainScale 3 and spanLimit 4 give (60+2)/4 = 15. A nonzero xPosition makes the level 0,
        // which leads to the final else branch unless a call is active.
        if (DataState.naviActive != 0 || DataState.naviActiveAlt != 0) {
            int gain = EqState.gainScale;
            if (EqState.xPosition == 0) {
                value = (mode * gain + (EqState.spanLimit >> 1)) / EqState.spanLimit;
            } else {
                value = 0;
            }
        }

        // Stays 255 unless a branch below picks a gainTableWide entry. The final block sends it to
        // channel 0x30.
        int activeGain = 255;
        if (callActive != 0) {
            int current = EqState.filteredValue;
            int max = EqState.modeIndex;
            // During a call the level is the larger of filteredValue and modeIndex, which discards
            // the scaling above.
            value = max < current ? current : max;

            setVolume(0x2b, 255);
            setVolume(0x2a, 255);
            AudioMixer.setNaviVolume(0);
            AudioMixer.setPlayerVolume(0);

            int chip = VehicleState.ModelConfig.getChipCode();
            if (chip == 4 || chip == 5 || chip == 7) {
                int vaMax = AudioMixer.getVaVolumeMax();
                // Rounded rescale of the A2DP volume to the mixer range. For example, a2dpVolume 8
                // of a2dpVolumeMax 15 with a Bluetooth max of 30 gives (240+7)/15 = 16.
                int btScale = (BtState.a2dpVolume * AudioMixer.getBtVolumeMax() + (BtState.a2dpVolumeMax >> 1)) / BtState.a2dpVolumeMax;
                AudioMixer.setVaVolume(vaMax);
                AudioMixer.setBtVolume(btScale);
            } else {
                AudioMixer.setBtVolume(AudioMixer.getBtVolumeMax());
            }

            // After posting fadeRunnable, the call path skips the branches below and goes straight
            // to the final channel writes.
            KeepAliveHandler.getInstance().postDelayed(fadeRunnable, 300L);
        } else if (value != 0) {
            // With a non-empty queue and no voice state, other mixer sources go to 0 and
            // navigation goes to max. Channel 0x30 gets gainTableWide at value +
            // widthTable[7]*15/stopTable[7]. For example, value 10, widthTable[7] 4 and
            // stopTable[7] 15 give offset 14 and gainTableWide[14] = 149.
            if (EqState.queueLength != 0 && DataState.vaState == 0) {
                setVolume(0x2b, 255);
                setVolume(0x2a, 255);
                AudioMixer.setBtVolume(0);
                AudioMixer.setPlayerVolume(0);
                AudioMixer.setRadioVolume(0);
                AudioMixer.setNaviVolume(AudioMixer.getNaviVolumeMax());
                setVolume(0x20, value);

                int offset = (value + (EqState.widthTable[7] * 15) / EqState.stopTable[7]);
                activeGain = gainTableWide[offset];
                int chip = VehicleState.ModelConfig.getChipCode();
                if (chip == 5 || chip == 7) {
                    setVolume(0x30, isDefaultChannel ? 255 : activeGain);
                } else {
                    setVolume(0x30, activeGain);
                }

                // Apps 5 and 13 recompute the same entry and set 0x20 to 255. They also set
                // skipNormalRouting, so the final block writes gainTable[0] (255) to 0x20 instead
                // of the level.
                if (appId == 5 || appId == 13) {
                    activeGain = gainTableWide[(value + (EqState.widthTable[7] * 15) / EqState.stopTable[7])];
                    setVolume(0x30, activeGain);
                    setVolume(0x20, 255);
                    skipNormalRouting = true;
                }

                synchronized (fadeRunnable) {
                    KeepAliveHandler.getInstance().postDelayed(fadeRunnable, 200L);
                }
            } else if (appId == 3 && DataState.vaState == 0) {
                setVolume(0x29, 255);
                setVolume(0x28, 255);
                AudioMixer.setPlayerVolume(0);
                AudioMixer.setNaviVolume(0);
                AudioMixer.setBtVolume(AudioMixer.getBtVolumeMax());
                synchronized (fadeInRunnable) {
                    RemovableHandler.getInstance().postDelayed(fadeInRunnable, 500L);
                }
            } else if (appId == 8 || appId == 9 || appId == 10 || (appId == 1 && TimeState.mode == 3)) {
                setVolume(0x29, 255);
                setVolume(0x28, 255);
                AudioMixer.setNaviVolume(0);
                AudioMixer.setBtVolume(0);
                if (DataState.vaState == 0 && !suppressed) {
                    synchronized (fadeInRunnable) {
                        RemovableHandler.getInstance().postDelayed(fadeInRunnable, 500L);
                    }
                    if (appId == 1 && TimeState.mode == 3) {
                        // Writes the radio volume back at its current reading.
                        AudioMixer.setRadioVolume(AudioMixer.getRadioVolume());
                    }
                    RemovableHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (DataState.vaState == 0 && !isSuppressed()) {
                                AudioMixer.setPlayerVolume(AudioMixer.getPlayerVolumeMax());
                            }
                        }
                    }, 500L);
                }
            } else if (appId == 16) {
                if (DataState.vaState == 0 && !suppressed) {
                    setVolume(0x29, 255);
                    setVolume(0x28, 255);
                    AudioMixer.setNaviVolume(0);
                    synchronized (fadeInRunnable) {
                        RemovableHandler.getInstance().postDelayed(fadeInRunnable, 200L);
                    }
                }
                AudioMixer.setPlayerVolume(AudioMixer.getPlayerVolumeMax());
                AudioMixer.setBtVolume(AudioMixer.getBtVolumeMax());
            } else if (DataState.vaState == 0) {
                setVolume(0x28, 255);
                setVolume(0x29, 255);
                AudioMixer.setPlayerVolume(0);
                AudioMixer.setNaviVolume(0);
                AudioMixer.setBtVolume(0);
                if (appId == 1 && TimeState.mode == 3) {
                    AudioMixer.setRadioVolume(0);
                }
                KeepAliveHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVolume(0x2b, baseLevels[8]);
                        setVolume(0x2a, baseLevels[8]);
                    }
                }, 100L);
            }

            // restoreLevels puts player and navigation back to max after whichever branch ran.
            // Non-default apps also take the wide-table gain for 0x30.
            if (EqState.restoreLevels != 0) {
                if (!isDefaultChannel) {
                    int offset = value + EqState.widthTable[7] * 15 / EqState.stopTable[7];
                    activeGain = gainTableWide[offset];
                }
                AudioMixer.setPlayerVolume(AudioMixer.getPlayerVolumeMax());
                AudioMixer.setNaviVolume(AudioMixer.getNaviVolumeMax());
            }

            // Voice state overrides the branch result: other sources are zeroed and voice goes to
            // max. Channel 0x30 gets a wide-table gain if none was picked yet (activeGain is still
            // 255), and fadeRunnable follows after 100 ms.
            if (DataState.vaState != 0) {
                setVolume(0x2b, 255);
                setVolume(0x2a, 255);
                if (activeGain == 255) {
                    int offset = value + EqState.widthTable[7] * 15 / EqState.stopTable[7];
                    activeGain = gainTableWide[offset];
                }
                AudioMixer.setBtVolume(0);
                AudioMixer.setNaviVolume(0);
                AudioMixer.setPlayerVolume(0);
                if (appId == 1 && TimeState.mode == 3) {
                    AudioMixer.setRadioVolume(0);
                }
                AudioMixer.setVaVolume(AudioMixer.getVaVolumeMax());
                synchronized (fadeRunnable) {
                    KeepAliveHandler.getInstance().postDelayed(fadeRunnable, 100L);
                }
            }

            // A positive EqState.position keeps the player at 0, whatever was set above.
            if (EqState.position > 0) {
                AudioMixer.setPlayerVolume(0);
            }
        } else {
            // Level 0 with no call: both channels go to 255 and the final block is skipped.
            setVolume(0x20, 255);
            setVolume(0x30, 255);
            return;
        }

        // Default-channel apps with no hold, call, voice, focus mode or override id get 255 on
        // both channels, except apps 15, 2, 16 and 1. This test reads BtState.callActive directly,
        // so debugFlag does not affect it.
        if (isDefaultChannel && EqState.holdState == 0 && BtState.callActive == 0 && DataState.vaState == 0
                && AppConfig.focusMode == 0 && DataState.overrideId == -1
                && appId != 15 && appId != 2 && appId != 16 && appId != 1) {
            if (DataState.ampMuteEnabled) {
                VideoSwitchController.muteAmp(1);
            }
            setVolume(0x20, 255);
            setVolume(0x30, 255);
        } else {
            if (DataState.ampMuteEnabled) {
                // Here the amp mute state follows EqState.loopIndex instead of being forced to 1.
                VideoSwitchController.muteAmp(EqState.loopIndex);
            }
            if (skipNormalRouting) {
                setVolume(0x20, gainTable[0]);
            } else {
                // value is clamped to 0..36 for gainTable, and the result is floored at
                // GAIN_FLOOR. For example, value 10 gives gainTable[10] = 128+27 = 155.
                int g = gainTable[IntClamp.clamp(value, 0, 36)];
                setVolume(0x20, g < GAIN_FLOOR ? GAIN_FLOOR : g);
            }
            int chip = VehicleState.ModelConfig.getChipCode();
            // For chip codes 5 and 7, default-channel apps get 255 on 0x30 instead of activeGain.
            if (chip == 5 || chip == 7) {
                setVolume(0x30, isDefaultChannel ? 255 : activeGain);
            } else {
                setVolume(0x30, activeGain);
            }
        }

        // When AltitudeFilter.debugEnabled is set, the same line goes to both the settings-store
        // log and logcat.
        if (AltitudeFilter.debugEnabled) {
            SystemServices.getSettingsStore().appendLog("vaState = " + DataState.vaState + " "
                    + AudioMixer.describeVolumes() + " mutePlayer " + AudioMixer.isPlayerMuted());
            Log.d("sound", "vaState = " + DataState.vaState + " " + AudioMixer.describeVolumes() + " mutePlayer " + AudioMixer.isPlayerMuted());
        }
    }

    /**
     * Schedules the reinit, replaces any running SpectrumThread with a new one, and registers four
     * listeners, each with the argument 1.
     */
    @Override
    public void onReset() {
        onInit();
        if (spectrum != null) {
            spectrum.stopThread();
        }
        spectrum = new SpectrumThread();
        AppContext2.ChannelTable.channelA.addListener(focusRunnable, 1);
        BtNotifiers.callStateNotifier.addListener(refreshRunnable, 1);
        EqChannels.timerT.addListener(suppressRunnable, 1);
        AppContext2.ChannelTable.EventBus.addListener(idleUpdate, 1);
    }

    /**
     * Stops the spectrum thread and unregisters three listeners. idleUpdate stays registered, so
     * it can still schedule onInit.
     */
    @Override
    public void onPause() {
        spectrum.stopThread();
        AppContext2.ChannelTable.channelA.removeListener(focusRunnable);
        BtNotifiers.callStateNotifier.removeListener(refreshRunnable);
        EqChannels.timerT.removeListener(suppressRunnable);
    }

    /**
     * With null, it refreshes bands 0..2. Otherwise indices[0] is a count and indices[1..count]
     * are band numbers; for example, {2, 0, 2} refreshes bands 0 and 2. updateChannel ignores band
     * numbers other than 0..2.
     */
    @Override
    public void onBatch(int[] indices) {
        int count;
        int i;
        if (indices == null) {
            updateChannel(0);
            updateChannel(1);
            updateChannel(2);
        } else {
            count = indices[0];
            i = 1;
            while (i <= count) {
                updateChannel(indices[i]);
                i++;
            }
        }
    }

    /**
     * Picks a three-value envelope by level 0..8 (level 0 uses EqState.bufferC) and passes it to
     * SoundManager with mode 3. Any other level passes null.
     */
    @Override
    public void onLevel(int level) {
        int[] envelope = null;
        switch (level) {
            case 0:
                envelope = EqState.bufferC;
                break;
            case 1:
                envelope = envelopeOne;
                break;
            case 2:
                envelope = envelopeTwo;
                break;
            case 3:
                envelope = envelopeThree;
                break;
            case 4:
                envelope = envelopeFour;
                break;
            case 5:
                envelope = envelopeFive;
                break;
            case 6:
                envelope = envelopeSix;
                break;
            case 7:
                envelope = envelopeSeven;
                break;
            case 8:
                envelope = envelopeEight;
                break;
        }
        SoundManager.applyEqArrays(envelope, null, null, 3);
    }

    /**
     * Resets the three band values to half of baseScale without writing any channel; a later
     * onBatch sends them.
     */
    @Override
    public void onStop() {
        int i = 0;
        while (i < 3) {
            EqState.outputValues[i] = EqState.baseScale >> 1;
            i++;
        }
    }

    /**
     * Routing runs only while DataState.accOn is nonzero; otherwise the call does nothing.
     */
    @Override
    public void onPackets(int[] b) {
        if (DataState.accOn != 0) {
            onFinish();
        }
    }

    /**
     * Double-checked flag, so only one pendingUpdate is queued at a time. pendingUpdate clears the
     * flag when it starts, so calls made during its run queue another pass 100 ms later.
     */
    @Override
    public void onInit() {
        if (!updatePending) {
            synchronized (pendingUpdate) {
                if (!updatePending) {
                    updatePending = true;
                    KeepAliveHandler.getInstance().postDelayed(pendingUpdate, 100L);
                }
            }
        }
    }

    /**
     * Chooses the channelVolumes entry for 0x05. callActive 1 selects index 2, and a non-negative
     * overrideId takes precedence over both. For example, app 4 with no call or override sends 3.
     * It then passes the mode's slot and that slot's width to onPair.
     */
    @Override
    public void onSelect(int mode) {
        if (BtState.callActive == 1) {
            mode = 2;
        }
        int id = DataState.overrideId;
        if (id >= 0) {
            mode = id;
        }
        setVolume(0x05, channelVolumes[mode]);
        int idx = EqState.slotTable[mode];
        if (idx >= 0 && idx < 0x30) {
            int val = EqState.widthTable[idx];
            onPair(idx, val);
        }
    }

    /**
     * Ignores v and asks EqState.defaultHandler to refresh bands 0 and 2: a count of 2, then
     * indices 0 and 2.
     */
    @Override
    public void onValue(int v) {
        EqState.defaultHandler.onBatch(new int[]{2, 0, 2});
    }

    /**
     * Writes delta, clamped to 0..20, to channel 0x06 only when idx is the current app's slot or
     * slot 7. For example, delta 25 sends 20 and delta -3 sends 0.
     */
    @Override
    public void onPair(int idx, int delta) {
        if (idx >= 0 && idx < 0x30) {
            int appId = DataState.currentAppId;
            if (appId >= 0 && appId < 0x14) {
                int stopIdx = EqState.slotTable[appId];
                if (stopIdx == idx || idx == 7) {
                    setVolume(0x06, IntClamp.clamp(delta, 0, 0x14));
                }
            }
        }
    }

    /**
     * Maps a band value 0..20 to a sign-magnitude offset: index 0 gives 0x8a (-10), index 10 gives
     * 0 and index 20 gives 10.
     */
    public static final int[] offsetTable = {0x8a, 0x89, 0x88, 0x87, 0x86, 0x85, 0x84, 0x83, 0x82, 0x81, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public final boolean sustained;
    /**
     * Guards onInit. It is set there under pendingUpdate's lock and cleared by pendingUpdate
     * through setUpdatePending.
     */
    public boolean updatePending = false;

    /**
     * Per-band base offsets that updateChannel passes to clampVolume: volumeN when
     * EqState.errorCode is 0, altVolumeN otherwise.
     */
    public static int altVolume1 = 0;
    public static int volume0 = 0;
    public static int volume1 = 0;
    public static int volume2 = 0;
    public static int altVolume0 = 5;
    public static int altVolume2 = 5;

    /**
     * Three-value envelopes that onLevel selects for levels 1..8.
     */
    public static final int[] envelopeOne = {10, 10, 10};
    public static final int[] envelopeTwo = {16, 10, 16};
    public static final int[] envelopeThree = {16, 14, 16};
    public static final int[] envelopeFour = {14, 14, 8};
    public static final int[] envelopeFive = {14, 14, 12};
    public static final int[] envelopeSix = {10, 14, 14};
    public static final int[] envelopeSeven = {10, 14, 12};
    public static final int[] envelopeEight = {14, 12, 10};

    /**
     * Bands 0, 1 and 2 go to channels 0x51, 0x54 and 0x57. For example, outputValues[0] = 15 with
     * volume0 0 maps to offsetTable[15] = 5, and clampVolume returns 5.
     */
    public final void updateChannel(int chan) {
        switch (chan) {
            case 0: {
                int v = IntClamp.clamp(EqState.outputValues[chan], 0, 20);
                setVolume(0x51, clampVolume(offsetTable[v], EqState.errorCode == 0 ? volume0 : altVolume0));
                break;
            }
            case 1: {
                int v = IntClamp.clamp(EqState.outputValues[chan], 0, 20);
                setVolume(0x54, clampVolume(offsetTable[v], EqState.errorCode == 0 ? volume1 : altVolume1));
                break;
            }
            case 2: {
                int v = IntClamp.clamp(EqState.outputValues[chan], 0, 20);
                setVolume(0x57, clampVolume(offsetTable[v], EqState.errorCode == 0 ? volume2 : altVolume2));
                break;
            }
        }
    }

    // Values are sign-magnitude encoded: bit 7 set means negative, low 7 bits hold the magnitude.
    public static int clampVolume(int offset, int base) {
        // Decodes the offset, adds base, clamps to -20..20 and re-encodes. For example, offset
        // 0x8a (-10) with base 5 gives -5, returned as 0x85, and offset 10 with base 15 gives 25,
        // which clamps to 20.
        int v = offset;
        if ((v & 0x80) != 0) {
            v = -(v & 0x7f);
        }
        v += base;
        if (v < -20) {
            v = -20;
        } else if (v > 20) {
            v = 20;
        }
        // Only negative results get bit 7, so 0 is returned as 0 and never as 0x80.
        if (v < 0) {
            v = 0x80 | ((-v) & 0x7f);
        }
        return v;
    }
}
