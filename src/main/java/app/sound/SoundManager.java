/*
 * Holds the sound state in static EqState fields and pushes it out to the audio hardware. Most
 * setters store a value, report the change through reportStateChange to the SoundController
 * callbacks, and sometimes persist it with BootConfig.writeByte. They then route it to the active
 * output path. EqState.zScale sets the order: with 0 a CAN bus module is tried before an external
 * amplifier, with 1 the amplifier is tried first, and the handler installed by switchSoundModule
 * is the fallback. Paired ...Cmd methods use an EqState.flagSlot value: 0 sends an MCU command, 1
 * updates local state. The static initializer registers tick tasks, and mute is a bit set in
 * EqState.levelIndex evaluated by refreshMuteState.
 */
package app.sound;

import android.util.Log;
import android.widget.Toast;

import app.App;

import com.valdetra.ms.R;

import app.amp.AmpController;
import app.amp.AmpState;
import app.bluetooth.BtState;
import app.cache.store.BaseTables;
import app.cache.store.BootConfig;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.core.SystemServices;
import app.core.VolumeControl;
import app.settings.DataState;
import app.settings.MainController;
import app.util.DebounceTask;
import app.util.IntClamp;
import app.util.IntervalTimer;
import app.util.KeepAliveHandler;
import app.util.ListenerSet;
import app.util.MainHandler;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;
import app.util.TickTimer;
import app.util.VideoSwitchController;

import base.VolumeChannel;

import protocol.AppState;
import protocol.SerialDeviceSetup;

import module.sound.Ak7602Device;
import module.sound.AudioDevice;
import module.sound.C2313;
import module.sound.C32107;
import module.sound.C32107S;
import module.sound.C3702;
import module.sound.C7604;
import module.sound.C7729;
import module.sound.C7738;
import module.sound.C7738FC;
import module.sound.C7738NOR7870;
import module.sound.C7738NOR7870TDM;
import module.sound.C7739;
import module.sound.C8288;
import module.sound.DU561;
import module.sound.DU561NEW;
import module.sound.DU561NEW2;

/**
 * 声音控制中心
 */
public class SoundManager {

    /**
     * Counts EqState.upperBound down by one per background tick. It calls setRefreshDelay(0) on
     * the tick that reaches zero.
     */
    public static final Runnable countdownTask;
    /**
     * Delay handed to KeepAliveHandler.postDelayed for every refreshTask post; set to 0x14 (20) in
     * the static initializer.
     */
    public static int hideDelay;

    /**
     * Ticks since the player volume was last re-applied by periodicTask. It is reset to 0 once it
     * passes 10.
     */
    public static int modeTickCount;
    /**
     * Monitor held by refreshMuteState, so mute decisions from different threads are evaluated one
     * at a time.
     */
    public static final Object lock;

    /**
     * Background tick task that runs three counters: the EqState.position countdown, the periodic
     * player-volume re-apply and the chip-temperature slot check. Any of them can request one
     * scheduleRefresh.
     */
    public static final Runnable periodicTask;

    /**
     * Posted by scheduleRefresh; it is the single point where EqState.defaultHandler.onFinish runs
     * after a batch of state changes.
     */
    public static final Runnable refreshTask;
    /**
     * Rate limiter consulted by sendSoundArray; its checkAndReset result decides when a pending
     * MCU send is allowed.
     */
    public static IntervalTimer sendThrottle;
    /**
     * Shows the current text field in the shared toast. It is posted by showStatusText, so the
     * text is read when the task runs, not when it is posted.
     */
    public static Runnable toastShowTask;
    /**
     * Ticks since the last temperature-based slot evaluation in periodicTask.
     */
    public static int tickCount;

    /**
     * Clears mute bit 0x400 and schedules a refresh; it is posted with a delay by
     * scheduleMuteReset.
     */
    public static final Runnable muteResetTask;
    /**
     * Set when sendThrottle allows a send and cleared only after a payload actually goes to the
     * MCU. A permitted send survives while DataState.extraEnabled is false.
     */
    public static boolean pendingSend;

    /**
     * Fast tick task that moves EqState.dialDelta one unit per run toward its target, so the value
     * ramps instead of jumping.
     */
    public static final Runnable balanceRampTask;
    /**
     * Created lazily by toastShowTask on first use and then reused, so successive messages replace
     * each other in the same toast.
     */
    public static Toast toast;
    /**
     * Message for the next toastShowTask run. Only one is kept, so a second showStatusText before
     * the task runs replaces the first message.
     */
    public static String text;
    /**
     * Debounced sender for EqState.prevPosition, scheduled by sendBalanceUpdate.
     */
    public static final DebounceTask toneSender;
    /**
     * Debounced sender for EqState.activeZone, scheduled by sendVolumeUpdate.
     */
    public static final DebounceTask volumeSender;

    static {
        // Fills slotTable before any tick task is registered, so periodic code never sees the
        // array unset.
        initDefaultTable();

        volumeSender = new DebounceTask(new Runnable() {
            @Override
            public void run() {
                // zScale 0 gives the CAN bus priority (hornState) over the amplifier (outputI);
                // zScale 1 reverses that order. Any other zScale sends nothing.
                if (EqState.zScale == 0) {
                    if (CanBusState.hornState != 0) {
                        CanBusState.baseModule.syncSoundSource(EqState.activeZone);
                        return;
                    } else if (AmpState.outputI != 0) {
                        AmpState.currentAmp.applySoundSource(EqState.activeZone);
                        return;
                    } else {
                        // Fallback to the default handler only when it is not an AudioDevice; an
                        // AudioDevice handler gets no zone update from this task.
                        if (!(EqState.defaultHandler instanceof AudioDevice)) {
                            EqState.defaultHandler.onLevel(EqState.activeZone);
                            return;
                        }
                        return;
                    }
                } else if (EqState.zScale == 1) {
                    if (AmpState.outputI != 0) {
                        AmpState.currentAmp.applySoundSource(EqState.activeZone);
                        return;
                    } else if (CanBusState.hornState != 0) {
                        CanBusState.baseModule.syncSoundSource(EqState.activeZone);
                        return;
                    } else {
                        if (!(EqState.defaultHandler instanceof AudioDevice)) {
                            EqState.defaultHandler.onLevel(EqState.activeZone);
                            return;
                        }
                        return;
                    }
                } else {
                    return;
                }
            }
        });

        toneSender = new DebounceTask(new Runnable() {
            @Override
            public void run() {
                // Same routing order as volumeSender but gated by alarmState and outputP. The
                // fallback onSet is called for every handler type, AudioDevice included.
                if (EqState.zScale == 0) {
                    if (CanBusState.alarmState != 0) {
                        CanBusState.baseModule.syncSubState(EqState.prevPosition);
                        return;
                    } else if (AmpState.outputP != 0) {
                        AmpState.currentAmp.applySubState(EqState.prevPosition);
                        return;
                    } else {
                        EqState.defaultHandler.onSet(EqState.prevPosition);
                        return;
                    }
                } else if (EqState.zScale == 1) {
                    if (AmpState.outputP != 0) {
                        AmpState.currentAmp.applySubState(EqState.prevPosition);
                        return;
                    } else if (CanBusState.alarmState != 0) {
                        CanBusState.baseModule.syncSubState(EqState.prevPosition);
                        return;
                    } else {
                        EqState.defaultHandler.onSet(EqState.prevPosition);
                        return;
                    }
                } else {
                    return;
                }
            }
        });

        muteResetTask = new Runnable() {
            @Override
            public void run() {
                // Turns mute bit 0x400 off again once the delay from scheduleMuteReset expires.
                SoundManager.applyMuteAndRefresh(0x400, false);
            }
        };

        lock = new Object();
        hideDelay = 0x14;


        refreshTask = new Runnable() {
            @Override
            public synchronized void run() {
                // Drops any other queued posts of this task, so a burst of scheduleRefresh calls
                // within hideDelay ends in one onFinish call.
                KeepAliveHandler.getInstance().removeCallbacks(this);
                EqState.defaultHandler.onFinish();
            }
        };


        sendThrottle = new IntervalTimer();
        pendingSend = false;
        toastShowTask = new Runnable() {
            public void run() {
                // Builds the Toast on first show with an empty text and LENGTH_LONG; later shows
                // only swap the text.
                if (SoundManager.getToast() == null) {
                    SoundManager.setToast(Toast.makeText(App.getInstance(), "", Toast.LENGTH_LONG));
                }
                SoundManager.getToast().setText(SoundManager.getText());
                SoundManager.getToast().show();
            }
        };


        balanceRampTask = new Runnable() {
            @Override
            public void run() {
                // The target is 0 while any mute bit in levelIndex is set, otherwise
                // filteredValue. For example, dialDelta 3 and filteredValue 7 with no mute bits
                // reach 7 after four ticks.
                int target = EqState.levelIndex != 0 ? 0 : EqState.filteredValue;
                if (EqState.dialDelta < target) {
                    EqState.dialDelta++;
                } else if (EqState.dialDelta > target) {
                    EqState.dialDelta--;
                }
            }
        };
        // Registered on TickTimer.tick100Ms, while periodicTask and countdownTask go to tick1000Ms
        // below.
        postMainTask(balanceRampTask);

        modeTickCount = 0;
        tickCount = 0;

        periodicTask = new Runnable() {
            @Override
            public synchronized void run() {
                boolean needsRefresh = false;

                // EqState.position works as a countdown: the tick that brings it from 1 to 0
                // requests a refresh, and at 0 it stays idle.
                if (EqState.position > 0) {
                    EqState.position--;
                    if (EqState.position == 0) {
                        needsRefresh = true;
                    }
                }

                int modeCount = ++modeTickCount;
                // On every 11th tick the player volume is written back to itself to re-assert it,
                // except while module 5 is active.
                if (modeCount > 10 && EqState.activeMode != 5) {
                    modeTickCount = 0;
                    VolumeChannel player = VolumeControl.playerVolume;
                    player.setVolume(player.getVolume());
                }

                int tickNum = ++tickCount;
                if (tickNum > 10) {
                    tickCount = 0;
                    int targetSlot = -1;

                    // Temperature check, only for chip codes 4 and 8. Above widthFactor it selects
                    // offsetLimit. Below heightFactor it keeps a non-negative selectedSlot. In
                    // every other case, including other chip codes, targetSlot stays -1.
                    if (VehicleState.ModelConfig.getChipCode() == 4
                            || VehicleState.ModelConfig.getChipCode() == 8) {
                        float temp = VideoSwitchController.getChipTemperature();
                        if (temp > EqState.widthFactor) {
                            targetSlot = EqState.offsetLimit;
                        }
                        if (temp < EqState.heightFactor && EqState.selectedSlot >= 0) {
                            targetSlot = EqState.selectedSlot;
                        }
                    }

                    // A refresh is requested only when the slot actually changes. For example,
                    // selectedSlot 2 with a temperature between heightFactor and widthFactor
                    // becomes -1 and triggers one refresh.
                    if (EqState.selectedSlot != targetSlot) {
                        EqState.selectedSlot = targetSlot;
                        needsRefresh = true;
                    }
                }

                if (needsRefresh) {
                    SoundManager.scheduleRefresh();
                }
            }
        };

        countdownTask = new Runnable() {
            @Override
            public synchronized void run() {
                // A countdown that is already 0 stays 0, so setRefreshDelay(0) fires once per
                // countdown.
                if (EqState.upperBound > 0) {
                    EqState.upperBound--;
                    if (EqState.upperBound == 0) {
                        SoundManager.setRefreshDelay(0);
                    }
                }
            }
        };

        postBackgroundTask(periodicTask);
        postBackgroundTask(countdownTask);
    }

    /**
     * Default contents of the first 17 slotTable entries; entries past index 16 are left as they
     * are.
     */
    public static void initDefaultTable() {
        EqState.slotTable[0] = 6;
        EqState.slotTable[1] = 0;
        EqState.slotTable[2] = 2;
        EqState.slotTable[3] = 3;
        EqState.slotTable[4] = 1;
        EqState.slotTable[5] = 5;
        EqState.slotTable[6] = 8;
        EqState.slotTable[7] = 6;
        EqState.slotTable[8] = 6;
        EqState.slotTable[9] = 6;
        EqState.slotTable[10] = 6;
        EqState.slotTable[11] = 5;
        EqState.slotTable[12] = 5;
        EqState.slotTable[13] = 5;
        EqState.slotTable[14] = 5;
        EqState.slotTable[15] = 6;
        EqState.slotTable[16] = 6;
    }

    public static Toast getToast() {
        return toast;
    }

    public static Toast setToast(Toast toast2) {
        toast = toast2;
        return toast2;
    }

    public static String getText() {
        return text;
    }

    /**
     * The volume is always clamped, stored and pushed via clampVolume. The extra per-app level is
     * set only when BaseTables.debugMode is on. App id 15 goes to the rear level, 2 to the main
     * level, and any other id to the side level.
     */
    public static void applyVolumeToAudio(int volume) {
        int audioVol = clampVolume(volume);
        if (BaseTables.debugMode) {
            int appId = DataState.currentAppId;
            boolean isRear = appId == 15;
            boolean notMain = appId != 2;
            if (isRear) {
                SoundController.getInstance().setRearLevel(audioVol);
            } else if (notMain) {
                SoundController.getInstance().setSideLevel(audioVol);
            } else {
                SoundController.getInstance().setMainLevel(audioVol);
            }
        }
    }

    public static void setBalanceLevel(int vol) {
        // Clamps to [0, cellSpan] before comparing, so out-of-range input that clamps to the
        // current value changes nothing and reports nothing.
        int balance = IntClamp.clamp(vol, 0, EqState.cellSpan);
        if (EqState.bandHeight != balance) {
            EqState.bandHeight = balance;
            reportStateChange(6, balance);
            // Persisted only when flagSlotC is 1, meaning this side owns the balance value rather
            // than the MCU.
            if (EqState.flagSlotC == 1) {
                BootConfig.writeByte(163, balance);
            }
        }
    }

    public static void setBalanceCmd(int vol) {
        // flagSlotC 0 forwards the request to the MCU without touching local state; 1 applies it
        // locally via setBalanceLevel; any other value ignores it.
        switch (EqState.flagSlotC) {
            case 0:
                SerialDeviceSetup.sendMcuData(6, 2, vol);
                return;
            case 1:
                setBalanceLevel(vol);
                return;
            default:
                return;
        }
    }

    public static void setBassLevel(int vol) {
        // No clamping here: any value different from zoneId is stored, reported as type 5 and,
        // when flagSlotB is 1, persisted.
        if (EqState.zoneId != vol) {
            EqState.zoneId = vol;
            reportStateChange(5, EqState.zoneId);
            if (EqState.flagSlotB == 1) {
                BootConfig.writeByte(0xA2, EqState.zoneId);
            }
        }
    }

    public static void setBassCmd(int vol) {
        switch (EqState.flagSlotB) {
            case 0:
                switch (vol) {
                    case 0:
                        // -9 is the bitwise complement of 8, so this clears bit 3 of statusBits;
                        // case 1 sets the same bit. Either way the whole statusBits value is sent
                        // to the MCU.
                        DataState.statusBits &= -9;
                        SerialDeviceSetup.sendMcuData(10, DataState.statusBits, 0, 0);
                        return;
                    case 1:
                        DataState.statusBits |= 8;
                        SerialDeviceSetup.sendMcuData(10, DataState.statusBits, 0, 0);
                        return;
                    case 2:
                        // Value 2 toggles: it recurses with 1 when zoneId is 0 and with 0
                        // otherwise, so the toggle follows the last zoneId stored.
                        if (EqState.zoneId == 0) {
                            setBassCmd(1);
                            return;
                        } else {
                            setBassCmd(0);
                            return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (vol) {
                    case 0:
                        setBassLevel(0);
                        return;
                    case 1:
                        setBassLevel(1);
                        return;
                    case 2:
                        if (EqState.zoneId == 0) {
                            setBassCmd(1);
                            return;
                        } else {
                            setBassCmd(0);
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public static void setEqBand(int index, int val) {
        // Accepts band indices 0 to 47 only; anything else is silently ignored.
        if (index >= 0 && index < 48) {
            int value = IntClamp.clamp(val, 0, EqState.baseScale);
            if (EqState.targetValues[index] != value) {
                EqState.targetValues[index] = value;
                reportStateChange(9, index, value);
                // The array uses the slot-list layout expected by sendSoundToModule: element 0 is
                // the count of changed indices, followed by the indices themselves.
                sendSoundToModule(new int[]{1, index});
            }
        }
    }

    public static void setSoundSource(int zone) {
        // A changed zone is reported, and the hardware send is debounced through volumeSender,
        // which reads activeZone when it runs.
        if (EqState.activeZone != zone) {
            EqState.activeZone = zone;
            reportStateChange(10, EqState.activeZone);
            sendVolumeUpdate();
            EqChannels.timerI.notifyChanged();
        }
    }

    public static void applyEqArrays(int[] a1, int[] a2, int[] a3, int count) {
        // Slot list sized for the worst case where every index changes: element 0 is the count and
        // the rest are changed indices.
        int[] updatedSlots = new int[(count + 1)];
        for (int idx = 0; idx < count; idx++) {
            boolean changed = false;

            if (a1 != null && a1.length > idx && EqState.targetValues[idx] != a1[idx]) {
                EqState.targetValues[idx] = a1[idx];
                changed = true;
                reportStateChange(9, idx, a1[idx]);
                // All three writes for one idx target the same position, because the count is
                // bumped only after the checks. So an index is listed once even when several
                // arrays change. For example, count 3 with a1 differing at 0 and 2 gives {2, 0, 2,
                // 0}.
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (a2 != null && a2.length > idx && EqState.bankGains[idx] != a2[idx]) {
                EqState.bankGains[idx] = a2[idx];
                changed = true;
                reportStateChange(18, idx, a2[idx]);
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (a3 != null && a3.length > idx && EqState.bankLevels[idx] != a3[idx]) {
                EqState.bankLevels[idx] = a3[idx];
                changed = true;
                reportStateChange(20, idx, a3[idx]);
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (changed) {
                updatedSlots[0]++;
            }
        }

        // Nothing is sent to the module when no entry changed.
        if (updatedSlots[0] > 0) {
            sendSoundToModule(updatedSlots);
        }
    }

    /**
     * Behaves like applyEqArrays, but the values reported for the target and level arrays include
     * the device's per-index offsets. The stored values stay raw.
     */
    public static void applyEqArraysForDevice(int[] a1, int[] a2, int[] a3, int count, AudioDevice device) {
        int[] updatedSlots = new int[(count + 1)];
        for (int idx = 0; idx < count; idx++) {
            boolean changed = false;

            if (a1 != null && a1.length > idx && EqState.targetValues[idx] != a1[idx]) {
                EqState.targetValues[idx] = a1[idx];
                changed = true;
                reportStateChange(9, idx, a1[idx] + device.eqOffset(idx));
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (a2 != null && a2.length > idx && EqState.bankGains[idx] != a2[idx]) {
                EqState.bankGains[idx] = a2[idx];
                changed = true;
                reportStateChange(18, idx, a2[idx]);
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (a3 != null && a3.length > idx && EqState.bankLevels[idx] != a3[idx]) {
                EqState.bankLevels[idx] = a3[idx];
                changed = true;
                reportStateChange(20, idx, a3[idx] + device.levelOffset(idx));
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (changed) {
                updatedSlots[0]++;
            }
        }

        if (updatedSlots[0] > 0) {
            sendSoundToModule(updatedSlots);
        }
    }

    public static void setLoudnessMode(int mode) {
        // Modes 0 to 3 each send their own MCU byte. Other values send nothing but are still
        // passed on to an AudioDevice handler.
        switch (mode) {
            case 0:
                SerialDeviceSetup.sendMcuData(1, 0xA, 128);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(1, 0xA, 130);
                break;
            case 2:
                SerialDeviceSetup.sendMcuData(1, 0xA, 131);
                break;
            case 3:
                SerialDeviceSetup.sendMcuData(1, 0xA, 129);
                break;
        }

        EqProcessor handler = EqState.defaultHandler;
        if (handler != null && (handler instanceof AudioDevice)) {
            ((AudioDevice) handler).applyFieldMode(mode);
        }
    }

    public static void sendVolumeUpdate() {
        volumeSender.schedule(100);
    }

    public static void refreshMuteState() {
        synchronized (lock) {
            // While a call is active only the low six mute bits count. The amp is unmuted only if
            // it is currently muted and those bits are clear, and muted as soon as any of them is
            // set.
            boolean phoneActive = (BtState.callActive == 1);
            boolean shouldMute;

            if (phoneActive) {
                boolean btNotMuted = ((EqState.levelIndex & 0x3f) == 0);
                boolean needBtUnmute = btNotMuted && phoneActive;

                if (VideoSwitchController.muteAmpState == 1 && needBtUnmute) {
                    VideoSwitchController.muteAmp(0);
                } else if (!needBtUnmute) {
                    VideoSwitchController.muteAmp(1);
                }
            } else {
                // Outside a call, only the bits in mask 0x4f1d mute in normal mode. CarPlay
                // additionally honours bit 0x40, and altMode mutes on any of the low 16 bits. For
                // example, levelIndex 0x80 stays unmuted in normal mode but mutes in altMode.
                boolean shouldMuteFinal = (EqState.levelIndex & 0x4f1d & 0xffff) != 0;

                if (DataState.altMode) {
                    VideoSwitchController.muteAmp(isMuteActive());
                } else {
                    if (DataState.inCarplay && (EqState.levelIndex & 0x40) != 0) {
                        shouldMute = true;
                    } else if (shouldMuteFinal) {
                        shouldMute = true;
                    } else {
                        shouldMute = false;
                    }

                    VideoSwitchController.muteAmp(shouldMute ? 1 : 0);
                }
            }
        }
    }

    public static void sendBalanceUpdate() {
        toneSender.schedule(100);
    }

    public static void scheduleRefresh() {
        // Each call queues another refreshTask post; refreshTask removes the rest when the first
        // one runs.
        KeepAliveHandler.getInstance().postDelayed(refreshTask, (long) hideDelay);
    }

    public static final void scheduleMuteReset(int delay) {
        // Cancels any earlier reset before clearing bit 0x400 immediately and arming a new delayed
        // clear. Repeated calls therefore extend the delay instead of stacking timers.
        KeepAliveHandler.getInstance().removeCallbacks(muteResetTask);
        applyMuteAndRefresh(0x400, false);
        KeepAliveHandler.getInstance().postDelayed(muteResetTask, (long) delay);
    }

    public static void hideToast() {
        if (SystemServices.getPrimaryCallback() != null) {
            SystemServices.getPrimaryCallback().hide();
        }
    }

    public static void releaseModule() {
        // AudioDevice handlers are skipped entirely; other handlers are re-initialised and timerU
        // listeners are notified.
        EqProcessor handler = EqState.defaultHandler;
        if (handler instanceof AudioDevice) {
            return;
        }
        handler.onInit();
        EqChannels.timerU.notifyChanged();
    }


    public static int isMuteActive() {
        // Any of the low 16 levelIndex bits counts as muted; bits above 16 are ignored.
        return (EqState.levelIndex & 0xffff) != 0 ? 1 : 0;
    }

    public static void setSourceLevel(int value) {
        if (EqState.noteCount != value) {
            EqState.noteCount = value;
            reportStateChange(25, EqState.noteCount);
        }
    }

    public static void setLoudState(int state) {
        SystemServices.getSettingsStore().log("loud状态 = " + state);
        // A changed state is also handed to the handler via onValue. It is persisted only when
        // flagSlotG is 1.
        if (EqState.errorCode != state) {
            EqState.errorCode = state;
            reportStateChange(11, EqState.errorCode);
            EqState.defaultHandler.onValue(EqState.errorCode);

            if (EqState.flagSlotG == 1) {
                BootConfig.writeByte(166, EqState.errorCode);
            }
        }
    }

    public static void setLoudCmd(int cmd) {
        SystemServices.getSettingsStore().log("loudCmd = " + cmd);
        // In MCU mode the same byte 0x40 is sent for every command and acts as a toggle. Cmd 0
        // sends it only when errorCode is non-zero, cmd 1 only when it is zero, and cmd 2 always.
        // Local mode sets the state directly and toggles by recursion.
        switch (EqState.flagSlotG) {
            case 0:
                switch (cmd) {
                    case 0:
                        if (EqState.errorCode != 0) {
                            SerialDeviceSetup.sendMcuData(1, 10, 0x40);
                            return;
                        }
                        return;
                    case 1:
                        if (EqState.errorCode == 0) {
                            SerialDeviceSetup.sendMcuData(1, 10, 0x40);
                            return;
                        }
                        return;
                    case 2:
                        SerialDeviceSetup.sendMcuData(1, 10, 0x40);
                        return;
                    default:
                        return;
                }
            case 1:
                switch (cmd) {
                    case 0:
                        setLoudState(0);
                        return;
                    case 1:
                        setLoudState(1);
                        return;
                    case 2:
                        if (EqState.errorCode != 0) {
                            setLoudCmd(0);
                            return;
                        } else {
                            setLoudCmd(1);
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public static void setFlagAndRefresh(boolean flag) {
        // Only a real change of isLocked triggers a refresh.
        if (flag != EqState.isLocked) {
            EqState.isLocked = flag;
            scheduleRefresh();
        }
    }

    public static synchronized void switchSoundModule(int moduleId) {
        SystemServices.getSettingsStore().log("Sound moduleId = " + moduleId);
        Log.e("sound", "Sound moduleId = " + moduleId);
        Log.e("audio", " moduleId  Audio Module Id  : " + moduleId);
        // Nothing happens when the id is already active. Otherwise the old handler is paused
        // before being replaced, so defaultHandler must be non-null on the first switch.
        if (EqState.activeMode != moduleId) {
            EqState.defaultHandler.onPause();
            EqState.activeMode = moduleId;
            switch (moduleId) {
                case 1:
                    EqState.defaultHandler = new C3702(AppState.deviceLink);
                    break;
                case 2:
                    EqState.defaultHandler = new C8288(AppState.voiceQueue);
                    break;
                case 4:
                    EqState.defaultHandler = new VolumeController2();
                    break;
                case 5:
                    EqState.defaultHandler = new VolumeController();
                    break;
                case 6:
                    EqState.defaultHandler = new C32107(0x10, 3, AppState.deviceLink);
                    break;
                case 7:
                    EqState.defaultHandler = new Ak7602Device(13, 3, AppState.deviceLink);
                    break;
                case 8:
                    EqState.defaultHandler = new C2313(AppState.deviceLink);
                    break;
                case 9:
                    EqState.defaultHandler = new C7729(AppState.deviceLink);
                    break;
                case 10:
                    EqState.defaultHandler = new C32107S(27, 3, AppState.deviceLink);
                    break;
                case 11:
                    EqState.defaultHandler = new C7604(AppState.deviceLink);
                    break;
                case 12:
                    EqState.defaultHandler = new DU561(AppState.deviceLink);
                    break;
                case 13:
                    EqState.defaultHandler = new C7738(AppState.deviceLink);
                    break;
                case 14:
                    EqState.defaultHandler = new C7738FC(AppState.deviceLink);
                    break;
                case 15:
                    // Id 15 picks the TDM variant only when both system properties are true;
                    // otherwise it falls back to the plain variant.
                    if (SystemUtil.getBooleanProperty("sys.lsec.tdm", false) && SystemUtil.getBooleanProperty("sys.lsec.tdm_record", false)) {
                        EqState.defaultHandler = new C7738NOR7870TDM(AppState.deviceLink);
                        break;
                    } else {
                        EqState.defaultHandler = new C7738NOR7870(AppState.deviceLink);
                        break;
                    }
                case 16:
                    EqState.defaultHandler = new C7739(AppState.deviceLink);
                    break;
                case 17:
                    EqState.defaultHandler = new DU561NEW(AppState.deviceLink);
                    break;
                case 18:
                    EqState.defaultHandler = new DU561NEW2(AppState.deviceLink);
                    break;
                // Any id without a case, such as 0 or 3, installs the base EqProcessor.
                default:
                    EqState.defaultHandler = new EqProcessor();
                    break;
            }
            // After the swap the new handler is reset, the change is reported as type 1, and
            // resetSoundState re-sends volume, zone, sub state and balance so the new hardware
            // starts in the current state.
            EqState.defaultHandler.onReset();
            reportStateChange(1, moduleId);
            EqChannels.timerA.notifyChanged();
            resetSoundState();
        }
    }

    public static final synchronized void muteOn(int flag) {
        int old = EqState.levelIndex;
        // Mute bits are OR-ed in, and the amp decision is always re-evaluated, even if the bit was
        // already set.
        old &= 0xff;

        EqState.levelIndex |= flag;

        old = flag | EqState.levelIndex & 0xff;
        refreshMuteState();
    }

    public static final void applyMute(int muteFlag, boolean isMute) {
        // Logs the low 16 mute bits in binary before and after the change for tracing.
        Log.e("soundMute", "  ==============>>> muteAmp flag : " + Integer.toBinaryString(muteFlag & 0xffff)
                + " mute "
                + isMute
                + " old DataSound.sMuteDst: "
                + Integer.toBinaryString(EqState.levelIndex & 0xffff));
        if (isMute) {
            muteOn(muteFlag);
        } else {
            clearMuteBits(muteFlag);
        }
        Log.e("soundMute", "  ==============>>> muteAmp DataSound.sMuteDst: " + Integer.toBinaryString(EqState.levelIndex & 0xffff));
    }

    public static final void applyMuteAndRefresh(int flag, boolean isMute) {
        applyMute(flag, isMute);
        // Every mute change is followed by a refresh, whether or not the overall mute state
        // flipped.
        scheduleRefresh();
    }

    public static void setVolumeSource(int type) {
        if (EqState.loopIndex != type) {
            EqState.loopIndex = type;
            reportStateChange(3, EqState.loopIndex);
            // Mute bit 0x80 follows the source type: set while loopIndex is 1, cleared for any
            // other value.
            applyMuteAndRefresh(0x80, EqState.loopIndex == 1);
            // The volume view is updated only when no call is active.
            if (BtState.callActive != 1) {
                hideVolumeView();
            }
            EqChannels.timerE.notifyChanged();
        }
    }

    public static void showVolumeView() {
        if (SystemServices.getPrimaryCallback() != null) {
            SystemServices.getPrimaryCallback().show();
        }
    }

    public static void setLoudnessState(int state) {
        if (EqState.jumpCount != state) {
            EqState.jumpCount = state;
            reportStateChange(14, EqState.jumpCount);
            EqChannels.timerH.notifyChanged();
            scheduleRefresh();
            if (EqState.flagSlotE == 1) {
                BootConfig.writeByte(164, EqState.jumpCount);
            }
        }
    }

    public static void setLoudnessCmd(int cmd) {
        // flagSlotE 0 sends MCU bytes 0x90 or 0x91 without changing jumpCount; 1 stores the state
        // locally. Cmd 2 toggles on the current jumpCount in both modes.
        switch (EqState.flagSlotE) {
            case 0:
                switch (cmd) {
                    case 0:
                        SerialDeviceSetup.sendMcuData(1, 0, 0x90);
                        return;
                    case 1:
                        SerialDeviceSetup.sendMcuData(1, 0, 0x91);
                        return;
                    case 2:
                        if (EqState.jumpCount == 0) {
                            setLoudnessCmd(1);
                            return;
                        } else {
                            setLoudnessCmd(0);
                            return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (cmd) {
                    case 0:
                        setLoudnessState(0);
                        return;
                    case 1:
                        setLoudnessState(1);
                        return;
                    case 2:
                        if (EqState.jumpCount == 0) {
                            setLoudnessCmd(1);
                            return;
                        } else {
                            setLoudnessCmd(0);
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public static void setTrebleLevel(int level) {
        // Clamped to [0, peakLevel]; unlike the flag-gated setters, a change is always persisted
        // to byte 0x86.
        int value = IntClamp.clamp(level, 0, EqState.peakLevel);

        if (EqState.outputIndex != value) {
            EqState.outputIndex = value;
            reportStateChange(16, EqState.outputIndex);
            scheduleRefresh();
            BootConfig.writeByte(0x86, value);
        }
    }

    public static void setMidLevel(int level) {
        // Clamped to [0, minLevel]. A change notifies timerB, schedules a refresh and is always
        // persisted to byte 135.
        int value = IntClamp.clamp(level, 0, EqState.minLevel);

        if( EqState.lastTarget != value) {
            EqState.lastTarget = value;
            reportStateChange(15, EqState.lastTarget);
            EqChannels.timerB.notifyChanged();
            scheduleRefresh();
            BootConfig.writeByte(135, value);
        }
    }

    public static void hideVolumeView() {
        if (SystemServices.getPrimaryCallback() != null) {
            SystemServices.getPrimaryCallback().update();
        }
    }

    public static void postMainTask(Runnable task) {
        // Used for the balance ramp; background tasks go to the tick1000Ms timer instead.
        TickTimer.tick100Ms.addTask(task);
    }

    public static void postBackgroundTask(Runnable task) {
        TickTimer.tick1000Ms.addTask(task);
    }

    public static void sendVolumeToModule() {
        // For zScale 0 a CAN bus connection is preferred, and a non-null topPanel returning true
        // from onResult takes over the send. An amp also gets its init scheduled, and the default
        // handler applies the filter only when neither path is present.
        if (EqState.zScale == 0) {
            if (CanBusState.windowState != 0) {
                if (CanBusState.topPanel == null || !CanBusState.topPanel.onResult(CanBusState.lastSource, null, null, null, null)) {
                    CanBusState.baseModule.sendVolume();
                }
                CanbusFactory.refreshIfReady();
                if (AmpState.inputG != 0) {
                    AmpController.scheduleInit();
                }
            } else if (AmpState.inputG != 0) {
                if (AmpState.filterF == null || !AmpState.filterF.onResult(AmpState.ampMode, null, null, null, null)) {
                    AmpState.currentAmp.writeVolume();
                }
                AmpController.scheduleInit();
            } else {
                EqState.defaultHandler.applyFilter();
            }
            scheduleRefresh();
        } else if (EqState.zScale == 1) {
            if (CanBusState.windowState != 0) {
                if (CanBusState.topPanel == null || !CanBusState.topPanel.onResult(CanBusState.lastSource, null, null, null, null)) {
                    CanBusState.baseModule.sendVolume();
                }
                CanbusFactory.refreshIfReady();
                if (AmpState.inputG != 0) {
                    if (AmpState.filterF == null || !AmpState.filterF.onResult(AmpState.ampMode, null, null, null, null)) {
                        AmpState.currentAmp.writeVolume();
                    }
                    AmpController.scheduleInit();
                }
            } else if (AmpState.inputG != 0) {
                if (AmpState.filterF == null || !AmpState.filterF.onResult(AmpState.ampMode, null, null, null, null)) {
                    AmpState.currentAmp.writeVolume();
                }
                AmpController.scheduleInit();
            } else {
                EqState.defaultHandler.applyFilter();
            }
            scheduleRefresh();
        }
    }

    public static int clampVolume(int volume) {
        // Clamps to [0, gridSize] and returns the clamped value even when it matches the current
        // one. For example, gridSize 40 and input 55 return 40 and push only if channelCount was
        // not already 40.
        int value = IntClamp.clamp(volume, 0, EqState.gridSize);
        Log.e("soundMute", "================>>> volume value : " + value);
        if (EqState.channelCount != value) {
            EqState.channelCount = value;
            reportStateChange(2, EqState.channelCount);
            sendVolumeToModule();
            hideVolumeView();
            EqChannels.timerD.notifyChanged();
        }
        return value;
    }

    public static void logMainVolume() {
        Log.e("Rowan",
                "checkMainVolume --- DataStore.sCustomerCfgOk : "
                        + BaseTables.ready
                        + " DataStore.localStore : "
                        + BaseTables.debugMode
                        + " DataSound.mSysVol: "
                        + EqState.frameRate
                        + " DataMain.sAppId : "
                        + DataState.currentAppId);
        // The volume is applied only once BaseTables is ready, debugMode is on and an app id is
        // known. App 15 uses defaultWidth, app 2 defaultHeight, and any other app frameRate.
        if (BaseTables.ready && BaseTables.debugMode && DataState.currentAppId >= 0) {
            boolean isRear = DataState.currentAppId == 15;
            boolean isMain = DataState.currentAppId == 2;
            int vol = EqState.frameRate;
            if (isRear) {
                vol = EqState.defaultWidth;
            } else if (isMain) {
                vol = EqState.defaultHeight;
            }
            applyVolumeToAudio(vol);
        }
    }

    public static void setChannelLevel(int channel, int level) {
        if (channel >= 0 && channel < 48) {
            // Levels are clamped to 0..20, and each channel is persisted at byte offset channel +
            // 82, which covers 82 to 129.
            int value = IntClamp.clamp(level, 0, 0x14);
            if (EqState.countTable[channel] != value) {
                EqState.countTable[channel] = value;
                reportStateChange(12, channel, EqState.countTable[channel]);
                if (channel < 48) {
                    BootConfig.writeByte(channel + 82, value);
                }
            }
            // The handler is notified and a refresh scheduled even when the value did not change,
            // so the hardware can be re-sent the same level.
            EqState.defaultHandler.onPair(channel, value);
            scheduleRefresh();
        }
    }

    public static void resetDataPointers() {
        // Zeroes three counters and refreshes unconditionally, even if they were already zero.
        EqState.pendingPitch = 0;
        EqState.queueLength = 0;
        EqState.rowSpan = 0;
        scheduleRefresh();
    }

    public static void setHighPassState(int state) {
        // Stores a changed state, notifies timerJ and reports type 13; persists only when
        // flagSlotH is 1.
        if (EqState.holdTarget != state) {
            EqState.holdTarget = state;
            EqChannels.timerJ.notifyChanged();
            reportStateChange(13, EqState.holdTarget);
            if (EqState.flagSlotH == 1) {
                BootConfig.writeByte(167, EqState.holdTarget);
            }
        }
    }

    public static void toggleHighPassCmd(int cmd) {
        // Commands 0 and 1 always go to the MCU. Command 2 resolves to one of them via recursion
        // and returns, so the code below only ever sees 0 or 1.
        switch (cmd) {
            case 0:
                SerialDeviceSetup.sendMcuData(1, 0, 86);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(1, 0, 87);
                break;
            case 2:
                if (EqState.holdTarget == 0) {
                    toggleHighPassCmd(1);
                } else {
                    toggleHighPassCmd(0);
                }
                return;
        }

        int current = EqState.holdTarget;
        // In local mode the state is updated as well as sending the MCU byte, so holdTarget does
        // not wait for an MCU report.
        if (EqState.flagSlotH == 1) {
            int target = cmd;
            if (cmd == 2) {
                target = current == 1 ? 0 : 1;
            }

            if (target != current) {
                setHighPassState(target);
            }
        }
    }

    public static void sendSoundArray(int[] data) {
        // The full array is always reported as type 0, even when the MCU send is skipped.
        reportStateChange(0, data);
        if (sendThrottle.checkAndReset(EqState.ceiling)) {
            pendingSend = true;
        }

        if (DataState.extraEnabled && pendingSend) {
            // The payload is 0x77 followed by the first nine data entries, so data must hold at
            // least nine values or arraycopy throws.
            int[] payload = new int[10];
            payload[0] = 0x77;
            System.arraycopy(data, 0, payload, 1, 9);
            SerialDeviceSetup.sendMcuData(payload);
            pendingSend = false;
        }
    }

    public static void setFaderState(int state) {
        // A changed fader state is reported as type 7, persisted to byte 0xA1 when flagSlotD is 1,
        // refreshed and sent to timerF listeners.
        if (EqState.xPosition != state) {
            EqState.xPosition = state;
            reportStateChange(7, EqState.xPosition);
            if (EqState.flagSlotD == 1) {
                BootConfig.writeByte(0xA1, EqState.xPosition);
            }
            scheduleRefresh();
            EqChannels.timerF.notifyChanged();
        }
    }

    public static void setRearLevel(int state) {
        if (EqState.unitStep != state) {
            EqState.unitStep = state;
            reportStateChange(24, EqState.unitStep);
            // Persisted on every change regardless of any flag slot.
            BootConfig.writeByte(0x99, EqState.unitStep);
        }
    }

    public static void setFaderCmd(int fader) {
        // flagSlotD 0 sends MCU bytes 147 or 146; 1 sets xPosition directly. Value 2 toggles on
        // the current xPosition in both modes.
        switch (EqState.flagSlotD) {
            case 0:
                switch (fader) {
                    case 0:
                        SerialDeviceSetup.sendMcuData(1, 0, 147);
                        return;
                    case 1:
                        SerialDeviceSetup.sendMcuData(1, 0, 146);
                        return;
                    case 2:
                        if (EqState.xPosition == 0) {
                            setFaderCmd(1);
                            return;
                        } else {
                            setFaderCmd(0);
                            return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (fader) {
                    case 0:
                        setFaderState(0);
                        return;
                    case 1:
                        setFaderState(1);
                        return;
                    case 2:
                        setFaderCmd(EqState.xPosition == 0 ? 1 : 0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public static void resetSoundState() {
        sendVolumeUpdate();
        sendBalanceUpdate();
        // {2, 0, 1} marks both balance (0) and fade (1) as changed, so the module rewrites both.
        sendBalanceToModule(new int[]{2, 0, 1});
        sendVolumeToModule();
    }

    public static void setSubLevel(int state) {
        // A changed value is only stored and debounced out through toneSender; it is not reported.
        if (EqState.prevPosition != state) {
            EqState.prevPosition = state;
            sendBalanceUpdate();
        }
    }

    public static void setSurroundLevel(int value) {
        // Clamped to [0, spanLimit]; a change is reported, refreshed, persisted to byte 0x92 and
        // sent to timerG listeners.
        int level = IntClamp.clamp(value, 0, EqState.spanLimit);
        if (EqState.surroundLevel != level) {
            EqState.surroundLevel = level;
            reportStateChange(23, EqState.surroundLevel);
            scheduleRefresh();
            BootConfig.writeByte(0x92, EqState.surroundLevel);
            EqChannels.timerG.notifyChanged();
        }
    }

    public static void applyDelayArrays(int[] sizeData, int[] levelData, int[] heightData, int count) {
        int[] updatedSlots = new int[(count + 1)];
        for (int idx = 0; idx < count; idx++) {
            boolean changed = false;

            if (sizeData != null && sizeData.length > idx && EqState.gainTable[idx] != sizeData[idx]) {
                EqState.gainTable[idx] = sizeData[idx];
                changed = true;
                // Gain changes are reported only for the first six indices, but every changed
                // index is still listed for the module.
                if (idx < 6) {
                    reportStateChange(22, idx, EqState.gainTable[idx]);
                }
                // Same dedup as applyEqArrays: both writes for one idx land in the same slot until
                // the count is bumped.
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (levelData != null && levelData.length > idx && EqState.heightTable[idx] != levelData[idx]) {
                EqState.heightTable[idx] = levelData[idx];
                changed = true;
                reportStateChange(21, idx, EqState.heightTable[idx]);
                updatedSlots[updatedSlots[0] + 1] = idx;
            }

            if (changed) {
                updatedSlots[0]++;
            }
        }

        if (updatedSlots[0] > 0) {
            sendDelayToModule(updatedSlots);
        }
    }

    public static void setBalanceFade(int balance, int fade) {
        // Balance is clamped to [0, kernelSize] and fade to [0, matrixSize] before comparison.
        int bal = IntClamp.clamp(balance, 0, EqState.kernelSize);
        int fad = IntClamp.clamp(fade, 0, EqState.matrixSize);
        int[] updatedSlots = new int[3];

        if (EqState.jitterLimit != bal) {
            EqState.jitterLimit = bal;
            // Builds the slot list: index 0 stands for balance and 1 for fade. For example, only a
            // fade change gives {1, 1, 0}, and both together give {2, 0, 1}.
            updatedSlots[++updatedSlots[0]] = 0;
        }

        if (EqState.lineWidth != fad) {
            EqState.lineWidth = fad;
            updatedSlots[++updatedSlots[0]] = 1;
        }

        if (updatedSlots[0] > 0) {
            Log.e("c32107",
                    " =====>>   bal : "
                            + bal
                            + " fade : "
                            + fad
                            + "   DataSound.sBalDst: "
                            + EqState.scaledLevel
                            + "  DataSound.sFadeDst : "
                            + EqState.scaledLevelAlt);
            reportStateChange(8, bal, fad);
            sendBalanceToModule(updatedSlots);
        }
    }

    // Writes the changed entries of the gain and height tables to the boot config
    public static void storeDelayTables() {
        // Nothing is saved while prevPosition is 0. Otherwise gain entries go to offsets 266 to
        // 301 and height entries to 302 to 337.
        if (EqState.prevPosition == 0) {
            return;
        }
        for (int i = 0; i < 36; i++) {
            // The saved copies track what was last written, so only entries that differ cost a
            // write.
            if (EqState.savedGainTable[i] != EqState.gainTable[i]) {
                EqState.savedGainTable[i] = EqState.gainTable[i];
                if (i < 36) {
                    BootConfig.writeByte(i + 266, EqState.savedGainTable[i]);
                }
            }
            if (EqState.savedHeightTable[i] != EqState.heightTable[i]) {
                EqState.savedHeightTable[i] = EqState.heightTable[i];
                if (i < 36) {
                    BootConfig.writeByte(i + 302, EqState.savedHeightTable[i]);
                }
            }
        }
    }

    public static void setPhaseLevel(int state) {
        // Clamped to 0..10. AudioDevice handlers always get onCount; other handlers get it only
        // while isRunning is true.
        int value = IntClamp.clamp(state, 0, 10);
        if (EqState.viewState != value) {
            EqState.viewState = value;
            reportStateChange(26, EqState.viewState);
            BootConfig.writeByte(0xAA, EqState.viewState);
            if (EqState.defaultHandler instanceof AudioDevice) {
                EqState.defaultHandler.onCount(EqState.viewState);
            } else if (EqState.isRunning && EqState.defaultHandler != null) {
                EqState.defaultHandler.onCount(EqState.viewState);
            }
        }
    }

    public static void setBeepState(int state) {
        Log.e("Beep", "=================>>MCU to value :" + state);
        // The rollTarget value comes from the MCU side and is persisted to byte 0xA5 only when
        // flagSlotF is 1.
        if (EqState.rollTarget != state) {
            EqState.rollTarget = state;
            reportStateChange(4, EqState.rollTarget);
            if (EqState.flagSlotF == 1) {
                BootConfig.writeByte(0xA5, EqState.rollTarget);
            }
        }
    }

    public static void setDelayEnabled(int enabled) {
        // Any non-zero value enables; an AudioDevice handler gets the new subwoofer state
        // immediately.
        EqState.isRunning = enabled != 0;
        EqProcessor handler = EqState.defaultHandler;
        if (handler != null && (handler instanceof AudioDevice)) {
            AudioDevice device = (AudioDevice) handler;
            device.setSubwooferOn(EqState.isRunning);
        }
    }

    public static void setBeepCmd(int cmd) {
        // Sends MCU bytes 83 or 84 without changing rollTarget; value 2 toggles on the last
        // rollTarget stored.
        switch (cmd) {
            case 0:
                Log.e("Beep", "=================>>53 to MCU value :" + cmd);
                SerialDeviceSetup.sendMcuData(1, 0, 83);
                break;
            case 1:
                Log.e("Beep", "=================>>54 to MCU value :" + cmd);
                SerialDeviceSetup.sendMcuData(1, 0, 84);
                break;
            case 2:
                if (EqState.rollTarget == 0) {
                    setBeepCmd(1);
                    break;
                } else {
                    setBeepCmd(0);
                    break;
                }
        }
    }

    public static void setRefreshDelay(int delay) {
        // A change of rowSpan triggers a refresh; countdownTask uses this with 0 when its
        // countdown ends.
        if (EqState.rowSpan != delay) {
            EqState.rowSpan = delay;
            scheduleRefresh();
        }
    }

    public static void noopDelayHook(int[] data) {
    }

    public static void showLoudStatus(int state) {
        // Any non-zero state shows the on text, and 0 shows the off text.
        if (state != 0) {
            showStatusText(App.getInstance().getString(R.string.loud_on));
        } else {
            showStatusText(App.getInstance().getString(R.string.loud_off));
        }
    }

    public static void setBalanceFadeToDevice(int balance, int fade) {
        // Always sent to the MCU and to any dataQueue listeners; the local balance and fade are
        // updated only for an AudioDevice handler.
        SerialDeviceSetup.sendMcuData(232, balance, fade, 1);

        ListenerSet list = EqChannels.dataQueue;
        if (list.count() > 0) {
            list.dispatch(new int[]{balance, fade});
        }

        EqProcessor handler = EqState.defaultHandler;
        if (handler != null && (handler instanceof AudioDevice)) {
            setBalanceFade(balance, fade);
        }
    }

    public static void showStatusText(String show) {
        text = show;
        // The toast is shown by toastShowTask on the handler returned by
        // MainHandler.closeVideo2().
        MainHandler.closeVideo2().post(toastShowTask);
    }

    public static void sendSoundToModule(int[] data) {
        // zScale 0 prefers the CAN bus (brakeState) and zScale 1 the amplifier (inputI). A panel
        // returning true from onResult consumes the send. The default handler commits the data
        // only when neither path takes it, and other zScale values send nothing.
        switch (EqState.zScale) {
            case 0:
                if (CanBusState.brakeState != 0) {
                    if (CanBusState.leftPanel == null
                            || !CanBusState.leftPanel.onResult(CanBusState.lastSource, data, null, null, null)) {
                        CanBusState.baseModule.sendEqData(data);
                    }
                    CanBusState.baseModule.afterEqData(data);
                    if (AmpState.inputI != 0) {
                        AmpState.currentAmp.refreshEqData(null);
                    }
                    AmpState.currentAmp.refreshEqData(null);
                    return;
                } else {
                    if (AmpState.inputI != 0) {
                        if (AmpState.filterH == null
                                || !AmpState.filterH.onResult(AmpState.ampMode, data, null, null, null)) {
                            AmpState.currentAmp.writeEqData(data);
                        }
                        AmpState.currentAmp.refreshEqData(data);
                        // When the amplifier takes the data, the default handler's onBatch still
                        // runs but with null instead of the slot list.
                        EqState.defaultHandler.onBatch(null);
                        return;
                    }
                    EqState.defaultHandler.commitPending(data);
                    EqState.defaultHandler.onBatch(data);
                    return;
                }
            case 1:
                if (AmpState.inputI != 0) {
                    if (AmpState.filterH == null
                            || !AmpState.filterH.onResult(AmpState.ampMode, data, null, null, null)) {
                        AmpState.currentAmp.writeEqData(data);
                    }
                    AmpState.currentAmp.refreshEqData(data);
                    EqState.defaultHandler.onBatch(null);
                    return;
                } else if (CanBusState.brakeState != 0) {
                    if (CanBusState.leftPanel == null
                            || !CanBusState.leftPanel.onResult(CanBusState.lastSource, data, null, null, null)) {
                        CanBusState.baseModule.sendEqData(data);
                    }
                    CanBusState.baseModule.afterEqData(data);
                    if (AmpState.inputI != 0) {
                        AmpState.currentAmp.refreshEqData(null);
                    }
                    AmpState.currentAmp.refreshEqData(null);
                    return;
                } else {
                    EqState.defaultHandler.commitPending(data);
                    EqState.defaultHandler.onBatch(data);
                    return;
                }
            default:
        }
    }

    public static String logSourceChange(int source) {
        // Turns source ids 0 to 11 into short names; any other id yields the text "null", not a
        // null reference.
        String str;
        switch (source) {
            case 0:
                str = "radio";
                break;
            case 1:
                str = "dvd";
                break;
            case 2:
                str = "btphone";
                break;
            case 3:
                str = "btav";
                break;
            case 4:
                str = "ipod";
                break;
            case 5:
                str = "aux";
                break;
            case 6:
                str = "player";
                break;
            case 7:
                str = "navi";
                break;
            case 8:
                str = "tv";
                break;
            case 9:
                str = "car.btphone";
                break;
            case 10:
                str = "car.usb";
                break;
            case 11:
                str = "car.radio";
                break;
            default:
                str = "null";
                break;
        }
        return str;
    }

    public static final synchronized void clearMuteBits(int flag) {
        boolean oldState = ((EqState.levelIndex & 0xffff) != 0);
        // Builds a mask of the low 16 bits with the flag bits cleared. Bits above bit 15 of
        // levelIndex are dropped as well.
        int flagInv = (flag & 0xffff) ^ 0xffff;
        EqState.levelIndex = (EqState.levelIndex & flagInv);
        boolean newState = ((EqState.levelIndex & 0xffff) != 0);
        // The amp is re-evaluated only when the overall mute state flips. For example, levelIndex
        // 0x480 minus flag 0x80 leaves 0x400, which is still muted, so no re-evaluation.
        if (oldState != newState) {
            refreshMuteState();
        }
    }

    public static void sendBalanceToModule(int[] data) {
        // Same routing scheme as sendSoundToModule, using trunkState for the CAN bus, inputH for
        // the amplifier and bottomPanel and filterG as interceptors. The amplifier filter is given
        // null instead of data.
        switch (EqState.zScale) {
            case 0:
                if (CanBusState.trunkState != 0) {
                    if (CanBusState.bottomPanel == null
                            || !CanBusState.bottomPanel.onResult(CanBusState.lastSource, data, null, null, null)) {
                        CanBusState.baseModule.sendBalanceData(data);
                    }
                    CanBusState.baseModule.afterBalanceData(data);
                    if (AmpState.inputI != 0) {
                        AmpState.currentAmp.refreshBalanceData(null);
                    }
                    // After a CAN bus send the handler is told about the packets with null, so it
                    // does not write them itself.
                    EqState.defaultHandler.onPackets(null);
                    return;
                } else {
                    if (AmpState.inputH != 0) {
                        if (AmpState.filterG == null
                                || !AmpState.filterG.onResult(AmpState.ampMode, null, null, null, null)) {
                            AmpState.currentAmp.writeBalanceData(data);
                        }
                        AmpState.currentAmp.refreshBalanceData(data);
                        EqState.defaultHandler.onPackets(null);
                        return;
                    }
                    EqState.defaultHandler.updateOutputs(data);
                    EqState.defaultHandler.onPackets(data);
                    return;
                }

            case 1:
                if (AmpState.inputH != 0) {
                    if (AmpState.filterG == null
                            || !AmpState.filterG.onResult(AmpState.ampMode, null, null, null, null)) {
                        AmpState.currentAmp.writeBalanceData(data);
                    }
                    AmpState.currentAmp.refreshBalanceData(data);
                    EqState.defaultHandler.onPackets(null);
                    return;
                } else if (CanBusState.trunkState != 0) {
                    if (CanBusState.bottomPanel == null
                            || !CanBusState.bottomPanel.onResult(CanBusState.lastSource, data, null, null, null)) {
                        CanBusState.baseModule.sendBalanceData(data);
                    }
                    CanBusState.baseModule.afterBalanceData(data);
                    EqState.defaultHandler.onPackets(null);
                    return;
                } else {
                    EqState.defaultHandler.updateOutputs(data);
                    EqState.defaultHandler.onPackets(data);
                    return;
                }
            default:
        }
    }

    public static void reportStateChange(int type, int... data) {
        // Does nothing when SoundController has no callback list. Otherwise the type code and
        // values go out as one update.
        ModuleCallbackList bus = SoundController.getInstance().getCallbacks();
        if (bus != null) {
            bus.dispatchUpdate(type, data, null, null);
        }
    }

    public static void sendDelayToModule(int[] delayType) {
        // Same routing scheme for delay data, with wiperState for the CAN bus, inputP for the
        // amplifier and rightPanel and filterI as interceptors.
        switch (EqState.zScale) {
            case 0:
                if (CanBusState.wiperState != 0) {
                    if (CanBusState.rightPanel == null
                            || !CanBusState.rightPanel.onResult(CanBusState.lastSource, delayType, null, null, null)) {
                        CanBusState.baseModule.sendDelayData(delayType);
                    }
                    if (AmpState.inputP != 0) {
                        AmpState.currentAmp.refreshDelayData(null);
                    }
                    EqState.defaultHandler.onList(null);
                    return;
                } else {
                    if (AmpState.inputP != 0) {
                        if (AmpState.filterI == null
                                || !AmpState.filterI.onResult(AmpState.ampMode, delayType, null, null, null)) {
                            AmpState.currentAmp.writeDelayData(delayType);
                        }
                        AmpState.currentAmp.refreshDelayData(delayType);
                        EqState.defaultHandler.onList(null);
                        return;
                    }
                    // The default-handler path receives the real slot list via onList, while the
                    // CAN bus and amplifier paths pass it null.
                    noopDelayHook(delayType);
                    EqState.defaultHandler.onList(delayType);
                    return;
                }
                
            case 1:
                if (AmpState.inputP != 0) {
                    if (AmpState.filterI == null
                            || !AmpState.filterI.onResult(AmpState.ampMode, delayType, null, null, null)) {
                        AmpState.currentAmp.writeDelayData(delayType);
                    }
                    AmpState.currentAmp.refreshDelayData(delayType);
                    EqState.defaultHandler.onList(null);
                    return;
                } else if (CanBusState.wiperState != 0) {
                    if (CanBusState.rightPanel == null
                            || !CanBusState.rightPanel.onResult(CanBusState.lastSource, delayType, null, null, null)) {
                        CanBusState.baseModule.sendDelayData(delayType);
                    }
                    if (AmpState.inputP != 0) {
                        AmpState.currentAmp.refreshDelayData(null);
                    }
                    EqState.defaultHandler.onList(null);
                    return;
                } else {
                    noopDelayHook(delayType);
                    EqState.defaultHandler.onList(delayType);
                    return;
                }
                
            default:
        }
    }

    public static void handleKeyCommand(int value) {
        // Key commands are ignored in CarPlay unless the MCU is on and the model type is not 1.
        if (DataState.inCarplay && (DataState.mcuOn != 1 || DataState.modelType == 1)) {
            return;
        }

        switch (value) {
            case -2:
                // Volume down and up step by heightScale within [0, gridSize] and recurse with the
                // absolute result. For example, channelCount 10 and heightScale 2 lead to
                // handleKeyCommand(8), which takes the default branch.
                if (EqState.channelCount > 0) {
                    handleKeyCommand(Math.max(EqState.channelCount - EqState.heightScale, 0));
                }
                return;

            case -1:
                if (EqState.channelCount < EqState.gridSize) {
                    handleKeyCommand(Math.min(EqState.channelCount + EqState.heightScale, EqState.gridSize));
                    return;
                }
                return;

            case -5: {
                boolean extraCalling = MainController.getInstance().isExtraCalling();
                // Toggles the source type: 1 only when it is 0 and no call is active, 0 otherwise.
                // Either way primaryTimer restarts and the matching MCU byte is sent.
                if (EqState.loopIndex == 0 && BtState.callActive == 0 && !extraCalling) {
                    setVolumeSource(1);
                    EqState.primaryTimer.reset();
                    SerialDeviceSetup.sendMcuData(1, 0, 0xA1);
                    return;
                } else {
                    setVolumeSource(0);
                    EqState.primaryTimer.reset();
                    SerialDeviceSetup.sendMcuData(1, 0, 0xA0);
                    return;
                }
            }

            case -4:
                // -4 forces loopIndex back to 0 through the toggle; -3 toggles only from 0, which
                // still ends at 0 during a call.
                if (EqState.loopIndex != 0) {
                    handleKeyCommand(-5);
                    return;
                }
                return;

            case -3:
                if (EqState.loopIndex == 0) {
                    handleKeyCommand(-5);
                    return;
                }
                return;

            case -6:
                showVolumeView();
                return;

            case -7:
                hideToast();
                return;

            default:
                // Any non-negative value is an absolute volume. It is applied, echoed to the MCU
                // with the clamped channelCount, and loopIndex is returned to 0 through -4.
                applyVolumeToAudio(value);
                SerialDeviceSetup.sendMcuData(231, EqState.channelCount, 0);
                handleKeyCommand(-4);
                return;
        }
    }
}
