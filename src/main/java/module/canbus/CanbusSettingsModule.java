/*
 * Links the head unit to a vehicle bus in both directions: parseFrame decodes incoming frames into
 * parameters, key events, camera and door-warning states, and mirrors the local audio settings
 * onto the bus. Audio sync is a loop. setTempValue, setFanLevel and setRearLevel turn EqState
 * values into targets through lookup tables, and parseFrame stores the current values the bus
 * reports. pollTask compares the two, and the adjust methods step one unit toward the target
 * through a DelayedCommand that merges quick repeats into one send. onInit registers listeners,
 * tasks and the clock job according to CanBusState.lockState, and onRelease removes them. Levels
 * are static and shared, and init must run before dispatchCommand sends anything.
 */
package module.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.core.AppConfig;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import protocol.SerialDeviceSetup;
import app.sound.EqState;
import app.util.AppLauncher;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.SparseObjectArray;

public class CanbusSettingsModule extends BaseModule {

    /**
     * Targets taken from balanceTable in setRearLevel; pollTask compares them with currentFader
     * and currentBalance.
     */
    public static int targetFader;
    public static int targetBalance;
    /**
     * Kept at 0 or 1 by setAutoSwitch; while it is 0, parseFrame ignores frames of type -24.
     */
    public static int autoSwitch;
    /**
     * Kept at 0 or 1 by setSensorFlag.
     */
    public static int sensorFlag;
    /**
     * Volume reported by the bus (frame -90, clamped 0..38) and the target taken from levelTable;
     * adjustVolume sends the difference between them.
     */
    public static int currentVolume;
    public static int targetVolume;
    public int fallbackValue;
    /**
     * Lookup state for key frame 17; after a release lastKeyIndex is set to 255, which marks no
     * key waiting for its release.
     */
    public int lastKeyCode;
    public int lastKeyIndex;
    public int lastStatus;
    /**
     * Last knob counters seen in frame 34. sourceWatcher resets both to 0 on each ACC change, so
     * the next counter is compared against zero.
     */
    public int lastFrontLevel;
    public int lastRearLevel;
    /**
     * Lookup state for key frame 33, used the same way as lastKeyCode and lastKeyIndex.
     */
    public int lastCode;
    public int lastCodeIndex;
    /**
     * Set when ACC turns on, so the next front knob change is absorbed without key events and then
     * cleared; cleared when ACC turns off.
     */
    public boolean standby;

    /**
     * Start at -1 so the first clockTask run always sends the time.
     */
    public long lastClockSlot;
    public int lastTimeFormat;

    /**
     * With pollLimit above 100, pollTask skips every (pollLimit / 100)-th run; with 200, every
     * second run does nothing.
     */
    public int pollLimit;
    public int pollCount;

    /**
     * Compared with the first data byte of frame 34: 1 selects the front counter (keys 7/8), 2 the
     * rear counter (keys 31/30).
     */
    public final int modeOn;
    public final int modeOff;

    public Runnable sourceWatcher;
    public Runnable statusListener;
    public Runnable clockTask;
    public Runnable pollTask;

    /**
     * 37 entries, indexed 0..36 by a clamped value; for example channelCount 5 gives 6. Index 0
     * gives 0, which pollTask uses while ACC or MCU is off.
     */
    public static final int[] levelTable = {0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
    /**
     * 11 entries, indexed by an EQ target halved and clamped to 0..10; for example 7 >> 1 = 3
     * gives 7. Results stay within the 1..19 range used for the current tone values.
     */
    public static final int[] toneTable = {1, 3, 5, 7, 9, 10, 11, 13, 15, 17, 19};
    /**
     * 17 entries, indexed 0..16; for example lineWidth 8 gives 10. Results stay within the 1..19
     * range of currentFader and currentBalance.
     */
    public static final int[] balanceTable = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19};

    /**
     * Keyed by audio command id (1 volume, 2 balance, 3 fader, 4 bass, 5 middle, 6 treble). It
     * stays empty until init runs, so earlier dispatches are dropped.
     */
    public static final SparseObjectArray<DelayedCommand> delayedCommands = new SparseObjectArray<>();

    // Pairs of received key code and local key code.
    public int[][] codeTable;
    /**
     * Last byte 5 of a -24 frame under lockState 3 or 4; setArmBackCar is called only when it
     * changes.
     */
    public int lightState;
    /**
     * Stored settings: slot 1 holds autoSwitch and slot 2 holds sensorFlag. It is named after the
     * class's simple name.
     */
    public PrefIntStringCache canSettings;

    /**
     * Sets the defaults and builds the Runnables; nothing is registered until onInit.
     */
    public CanbusSettingsModule() {
        this.fallbackValue = 255;
        this.lastStatus = 0;
        this.lastFrontLevel = 0;
        this.lastRearLevel = 0;
        this.modeOn = 1;
        this.modeOff = 2;
        this.lightState = 0;
        this.standby = false;
        // Listens on the ACC channel. Each change resets the knob baselines and updates standby.
        // On ACC on, it sends the same lockState-dependent frame as onInit, and for lockState 2, 3
        // and 4 it also reapplies the stored sensor flag.
        this.sourceWatcher = new Runnable() {
            @Override 
            public void run() {
                lastFrontLevel = 0;
                lastRearLevel = 0;
                int acc = DataState.accOn;
                if (acc == 0) {
                    standby = false;
                } else if (acc == 1 && !standby) {
                    standby = true;
                }
                if (acc == 1) {
                    switch (CanBusState.lockState) {
                        case 2:
                        case 3:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 7, 17);
                            // The stored flag is read with default 1, so it is enabled when
                            // nothing is stored yet.
                            applySensorFlag(CanbusSettingsModule.this, getCanSettings(CanbusSettingsModule.this).loadInt(2, 1));
                            break;
                        case 4:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 7, 17);
                            applySensorFlag(CanbusSettingsModule.this, getCanSettings(CanbusSettingsModule.this).loadInt(2, 1));
                            break;
                        case 5:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 3, 17);
                            break;
                        default:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 3, 17);
                            break;
                    }
                }
            }
        };
        // Forwards DataState.statusFlag to the bus through sendFlag each time the status channel
        // fires.
        this.statusListener = new Runnable() {
            @Override 
            public void run() {
                applyFlag(CanbusSettingsModule.this, DataState.statusFlag);
            }
        };
        // Queued by onInit through addToQueueJ; sends the hour and minute, but only after a change
        // (see below).
        this.clockTask = new Runnable() {
            @Override 
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                // The clock is sent again only when the ten-second slot or the hour format changes.
                long slot = t.toMillis(false) / 10000;
                int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                if (getLastClockSlot(CanbusSettingsModule.this) != slot || getLastTimeFormat(CanbusSettingsModule.this) != is24Hour) {
                    CanbusSettingsModule.setLastClockSlot(CanbusSettingsModule.this, slot);
                    CanbusSettingsModule.setLastTimeFormat(CanbusSettingsModule.this, is24Hour);
                    // Hour 0..23 and minute 0..59 fit in a byte, so the casts keep their values.
                    SerialDeviceSetup.sendMcuData(227, 10, -53, 0, (byte) t.hour, (byte) t.minute, 0, 0, 0, 0, 0, 0, 0);
                }
            }
        };
        this.lastClockSlot = -1L;
        this.lastTimeFormat = -1;
        this.pollLimit = 200;
        // Added to the CanbusKeys tasks by onInit when the bus is enabled. Each run sets the
        // volume target and triggers an adjust for every enabled group whose current value differs
        // from its target. Because each adjust moves only one step, later runs repeat it after the
        // bus reports the new current value.
        this.pollTask = new Runnable() {
            @Override 
            public void run() {
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Trace with pollLimit 200: the count goes 0→1 (run continues), then 1→2, which
                // equals 200 / 100, so it resets to 0 and this run is skipped.
                if (getPollLimit(CanbusSettingsModule.this) > 100) {
                    incrementPollCount(CanbusSettingsModule.this);
                    if (getPollCount(CanbusSettingsModule.this) == getPollLimit(CanbusSettingsModule.this) / 100) {
                        setPollCount(CanbusSettingsModule.this, 0);
                        return;
                    }
                }
                int acc = DataState.accOn;
                int mcu = DataState.mcuOn;
                int loop = EqState.loopIndex;
                // While ACC is off, MCU is off or loopIndex is 1, the target is levelTable[0],
                // which is 0.
                if (acc == 0 || mcu == 0 || loop == 1) {
                    setTargetVolume(getLevelTable()[0]);
                } else {
                    // The clamp keeps the index inside levelTable's 37 entries.
                    setTargetVolume(getLevelTable()[IntClamp.clamp(EqState.channelCount, 0, 36)]);
                }
                if (CanbusSettingsModule.this.settings.volumeEnabled == 1 && getCurrentVolume() != getTargetVolume()) {
                    triggerVolumeAdjust(CanbusSettingsModule.this);
                }
                if (CanbusSettingsModule.this.settings.toneEnabled == 1) {
                    if (getCurrentBass() != getTargetBass()) {
                        triggerBassAdjust(CanbusSettingsModule.this);
                    }
                    if (getCurrentMiddle() != getTargetMiddle()) {
                        triggerMiddleAdjust(CanbusSettingsModule.this);
                    }
                    if (currentTreble != getTargetTreble()) {
                        triggerTrebleAdjust(CanbusSettingsModule.this);
                    }
                }
                if (CanbusSettingsModule.this.settings.balanceEnabled == 1) {
                    if (getCurrentFader() != getTargetFader()) {
                        triggerFaderAdjust(CanbusSettingsModule.this);
                    }
                    if (getCurrentBalance() != getTargetBalance()) {
                        triggerBalanceAdjust(CanbusSettingsModule.this);
                    }
                }
            }
        };
        this.pollCount = 0;
        this.codeTable = new int[][]{{1, 7}, {2, 8}, new int[]{3, -1}, {4, 12}, {5, 18}, {6, 26}, new int[]{7, -1}, {8, 3}, {9, 4}, {12, 2}, {13, 3}, {14, 4}, {15, 29}, {16, 6}, {10, 2}, {103, 13}, {129, 0}, {130, 28}, {131, 27}, {134, 6}, {137, 12}, {160, 1}, {165, 1}, {172, 2}, {191, 55}, {192, 5}, {193, 2}, {194, 38}, {195, 12}, {197, 7}, {198, 8}, {199, 18}, {200, 26}, {201, 21}, {202, 55}, {203, 1}};
        this.canSettings = new PrefIntStringCache(getClass().getSimpleName(), 32);
    }

    /**
     * Static accessors and trigger helpers that take the module as a parameter; the Runnables
     * above use them to reach instance state.
     */
    public static int setLastTimeFormat(CanbusSettingsModule m, int value) {
        m.lastTimeFormat = value;
        return value;
    }

    public static int getPollLimit(CanbusSettingsModule m) {
        return m.pollLimit;
    }

    public static int getPollCount(CanbusSettingsModule m) {
        return m.pollCount;
    }

    public static int setPollCount(CanbusSettingsModule m, int value) {
        m.pollCount = value;
        return value;
    }

    /**
     * Returns the value from before the increment; pollTask ignores it and reads pollCount again.
     */
    public static int incrementPollCount(CanbusSettingsModule m) {
        int current = m.pollCount;
        m.pollCount = current + 1;
        return current;
    }

    public static int getTargetVolume() {
        return targetVolume;
    }

    public static int setTargetVolume(int value) {
        targetVolume = value;
        return value;
    }

    public static int[] getLevelTable() {
        return levelTable;
    }

    public static int getCurrentVolume() {
        return currentVolume;
    }

    /**
     * Does nothing when no DelayedCommand exists for the id, which is the case for every id before
     * init runs.
     */
    public static void dispatchCommand(int id, int value) {
        DelayedCommand cmd = delayedCommands.get(id);
        if (cmd != null) {
            cmd.scheduleSend(value);
        }
    }

    public static PrefIntStringCache getCanSettings(CanbusSettingsModule m) {
        return m.canSettings;
    }

    public static void applySensorFlag(CanbusSettingsModule m, int value) {
        m.setSensorFlag(value);
    }

    public static void triggerVolumeAdjust(CanbusSettingsModule m) {
        m.adjustVolume();
    }

    /**
     * Current tone values reported by frame -90 and clamped to 1..19; targets come from toneTable
     * in setFanLevel.
     */
    public static int currentBass;

    public static int getCurrentBass() {
        return currentBass;
    }

    public static int targetBass;

    public static int getTargetBass() {
        return targetBass;
    }

    public static void triggerBassAdjust(CanbusSettingsModule m) {
        m.adjustBass();
    }

    public static int currentMiddle;

    public static int getCurrentMiddle() {
        return currentMiddle;
    }

    public static int targetMiddle;

    public static int getTargetMiddle() {
        return targetMiddle;
    }

    public static void triggerMiddleAdjust(CanbusSettingsModule m) {
        m.adjustMiddle();
    }

    public static int currentTreble;

    public static int targetTreble;

    public static int getTargetTreble() {
        return targetTreble;
    }

    public static void triggerTrebleAdjust(CanbusSettingsModule m) {
        m.adjustTreble();
    }

    public static void applyFlag(CanbusSettingsModule m, int value) {
        m.sendFlag(value);
    }

    public static int currentFader;

    public static int getCurrentFader() {
        return currentFader;
    }

    public static int getTargetFader() {
        return targetFader;
    }

    public static void triggerFaderAdjust(CanbusSettingsModule m) {
        m.adjustFader();
    }

    public static int currentBalance;

    public static int getCurrentBalance() {
        return currentBalance;
    }

    public static int getTargetBalance() {
        return targetBalance;
    }

    public static void triggerBalanceAdjust(CanbusSettingsModule m) {
        m.adjustBalance();
    }

    public static long getLastClockSlot(CanbusSettingsModule m) {
        return m.lastClockSlot;
    }

    public static long setLastClockSlot(CanbusSettingsModule m, long value) {
        m.lastClockSlot = value;
        return value;
    }

    public static int getLastTimeFormat(CanbusSettingsModule m) {
        return m.lastTimeFormat;
    }

    /**
     * Merges quick updates for one command id. Calls to scheduleSend made before the delay passes
     * only overwrite pendingValue, so one frame carries the latest value. Both methods lock the
     * command, which keeps the value and the flag consistent between the caller and the handler
     * thread.
     */
    public static class DelayedCommand implements Runnable {
        public final int commandId;
        public final int delayMs;
        public boolean scheduled;
        public int pendingValue;

        public DelayedCommand(int id, int delay) {
            this.scheduled = false;
            this.commandId = id;
            this.delayMs = delay;
        }

        public synchronized void scheduleSend(int value) {
            this.pendingValue = value;
            if (!this.scheduled) {
                this.scheduled = true;
                // Posts only when nothing is pending; even the 0 ms volume command goes through
                // the handler rather than being sent inline.
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override 
        public synchronized void run() {
            // Clearing the flag after the send lets the next scheduleSend post again.
            SerialDeviceSetup.sendMcuData(227, 2, 173, this.commandId, this.pendingValue);
            this.scheduled = false;
        }
    }

    /**
     * Recomputes every audio target: volume from channelCount, tone and balance from EqState. The
     * null arguments are fine because both setters ignore them.
     */
    public final void refreshSettings() {
        setTempValue(EqState.channelCount);
        setFanLevel(null);
        setRearLevel(null);
    }

    /**
     * Returns false for null or too-short arrays; sendValues calls it before indexing.
     */
    public final boolean hasMinLength(int[] arr, int min) {
        if (arr == null || arr.length < min) {
            return false;
        }
        return true;
    }

    /**
     * Moves one step toward the target; for example, current 5 and target 9 sends 6. When they are
     * equal, the current value is sent unchanged. The next step waits for frame -90 to update
     * currentBalance.
     */
    public final synchronized void adjustBalance() {
        if (this.settings.balanceEnabled == 0) {
            return;
        }
        int value = currentBalance;
        if (value < targetBalance) {
            value = currentBalance + 1;
        } else if (value > targetBalance) {
            value = currentBalance - 1;
        }
        dispatchCommand(2, value);
    }

    /**
     * Same single-step rule as adjustBalance, sent as command id 4.
     */
    public final synchronized void adjustBass() {
        if (this.settings.toneEnabled == 0) {
            return;
        }
        int value = currentBass;
        if (value < targetBass) {
            value = currentBass + 1;
        } else if (value > targetBass) {
            value = currentBass - 1;
        }
        dispatchCommand(4, value);
    }

    /**
     * Same single-step rule, sent as command id 3.
     */
    public final synchronized void adjustFader() {
        if (this.settings.balanceEnabled == 0) {
            return;
        }
        int value = currentFader;
        if (value < targetFader) {
            value = currentFader + 1;
        } else if (value > targetFader) {
            value = currentFader - 1;
        }
        dispatchCommand(3, value);
    }

    /**
     * For lockState 1 and 5, sets filteredValue to 36, the highest index that levelTable accepts;
     * other states leave it as it is.
     */
    @Override 
    public void initVolume() {
        switch (CanBusState.lockState) {
            case 1:
            case 5:
                EqState.filteredValue = 36;
                break;
            case 2:
            case 3:
            case 4:
            default:
                break;
        }
    }

    /**
     * Clamps to 0..1, sends it as parameter 19 and in an MCU frame, and writes slot 2 only when it
     * differs from the stored value (read with default 0).
     */
    public final void setSensorFlag(int flag) {
        if (flag < 0) {
            flag = 0;
        } else if (flag > 1) {
            flag = 1;
        }
        sensorFlag = flag;
        CanbusFactory.sendParam(19, sensorFlag);
        SerialDeviceSetup.sendMcuData(227, 4, 109, 0, (byte) sensorFlag, 255, 255);
        if (this.canSettings.loadInt(2, 0) != sensorFlag) {
            this.canSettings.setCachedInt(2, sensorFlag);
        }
    }

    /**
     * Ignores its argument and reads EqState.targetValues. Each value is halved and clamped to
     * 0..10; for example 20 → 10 → 19, and -3 → -2 → 0 → 1.
     */
    @Override 
    public void setFanLevel(int[] values) {
        if (!CanBusState.isEnabled()) {
            return;
        }
        if (this.settings.toneEnabled == 1) {
            int[] table = toneTable;
            int[] vals = EqState.targetValues;
            targetBass = table[IntClamp.clamp(vals[0] >> 1, 0, 10)];
            targetMiddle = table[IntClamp.clamp(vals[1] >> 1, 0, 10)];
            targetTreble = table[IntClamp.clamp(vals[2] >> 1, 0, 10)];
        }
    }

    /**
     * Clamps to 0..1, sends it as parameter 18, and stores it in slot 1 only when it changed.
     */
    public final void setAutoSwitch(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        autoSwitch = value;
        CanbusFactory.sendParam(18, autoSwitch);
        if (this.canSettings.loadInt(1, 0) != autoSwitch) {
            this.canSettings.setCachedInt(1, autoSwitch);
        }
    }

    /**
     * Same single-step rule, sent as command id 5.
     */
    public final synchronized void adjustMiddle() {
        if (this.settings.toneEnabled == 0) {
            return;
        }
        int value = currentMiddle;
        if (value < targetMiddle) {
            value = currentMiddle + 1;
        } else if (value > targetMiddle) {
            value = currentMiddle - 1;
        }
        dispatchCommand(5, value);
    }

    /**
     * Ignores its argument; fader comes from lineWidth and balance from jitterLimit, each clamped
     * to 0..16 before the balanceTable lookup.
     */
    @Override 
    public void setRearLevel(int[] values) {
        if (!CanBusState.isEnabled()) {
            return;
        }
        if (this.settings.balanceEnabled == 1) {
            int[] table = balanceTable;
            targetFader = table[IntClamp.clamp(EqState.lineWidth, 0, 16)];
            targetBalance = table[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
        }
    }

    /**
     * Same single-step rule, sent as command id 6.
     */
    public final synchronized void adjustTreble() {
        if (this.settings.toneEnabled == 0) {
            return;
        }
        int value = currentTreble;
        if (value < targetTreble) {
            value = currentTreble + 1;
        } else if (value > targetTreble) {
            value = currentTreble - 1;
        }
        dispatchCommand(6, value);
    }

    /**
     * The cache is registered first so that loadInt sees stored values, and autoSwitch is restored
     * with default 1. Each lockState sets which audio groups are enabled. Only lockState 1, 4 and
     * 5 start audio sync, and only when the bus is enabled at this moment. Every branch starts the
     * clock task and the status listener.
     */
    @Override 
    public void onInit() {
        this.canSettings.register();
        setAutoSwitch(this.canSettings.loadInt(1, 1));
        ChannelTable.accChannel.addListener(this.sourceWatcher, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.activeFlag = 1;
        this.settings.levelFlag = 0;
        this.settings.modeFlag = 0;
        this.settings.stateFlag = 0;
        this.settings.optionFlag = 1;
        // The branches differ only in the enable flags and in byte 3 versus 7 of the first frame;
        // the byte matches the one sourceWatcher sends for the same state.
        switch (CanBusState.lockState) {
            case 1:
            case 5:
                this.settings.activeFlag = 1;
                this.settings.modeFlag = 0;
                this.settings.stateFlag = 0;
                this.settings.volumeEnabled = 1;
                this.settings.balanceEnabled = 1;
                this.settings.toneEnabled = 1;
                if (CanBusState.isEnabled()) {
                    // init must come before pollTask and refreshSettings, or their first
                    // dispatches would find no DelayedCommand.
                    init();
                    CanbusKeys.addTask(this.pollTask);
                    refreshSettings();
                }
                SerialDeviceSetup.sendMcuData(227, 2, 36, 3, 17);
                SerialDeviceSetup.sendMcuData(227, 3, 106, 5, 166, 1);
                CanbusFactory.addToQueueJ(this.clockTask);
                ChannelTable.statusChannel.addListener(this.statusListener, 1);
                return;
            case 2:
            case 3:
                this.settings.activeFlag = 1;
                this.settings.modeFlag = 0;
                this.settings.stateFlag = 0;
                this.settings.volumeEnabled = 0;
                this.settings.balanceEnabled = 0;
                this.settings.toneEnabled = 0;
                SerialDeviceSetup.sendMcuData(227, 2, 36, 7, 17);
                SerialDeviceSetup.sendMcuData(227, 3, 106, 5, 166, 1);
                CanbusFactory.addToQueueJ(this.clockTask);
                ChannelTable.statusChannel.addListener(this.statusListener, 1);
                return;
            case 4:
                this.settings.activeFlag = 1;
                this.settings.modeFlag = 0;
                this.settings.stateFlag = 0;
                this.settings.volumeEnabled = 1;
                this.settings.balanceEnabled = 1;
                this.settings.toneEnabled = 1;
                if (CanBusState.isEnabled()) {
                    init();
                    CanbusKeys.addTask(this.pollTask);
                    refreshSettings();
                }
                SerialDeviceSetup.sendMcuData(227, 2, 36, 7, 17);
                SerialDeviceSetup.sendMcuData(227, 3, 106, 5, 166, 1);
                CanbusFactory.addToQueueJ(this.clockTask);
                ChannelTable.statusChannel.addListener(this.statusListener, 1);
                return;
            default:
                this.settings.activeFlag = 1;
                this.settings.modeFlag = 0;
                this.settings.stateFlag = 0;
                this.settings.volumeEnabled = 0;
                this.settings.balanceEnabled = 0;
                this.settings.toneEnabled = 0;
                SerialDeviceSetup.sendMcuData(227, 2, 36, 3, 17);
                SerialDeviceSetup.sendMcuData(227, 3, 106, 5, 166, 1);
                CanbusFactory.addToQueueJ(this.clockTask);
                ChannelTable.statusChannel.addListener(this.statusListener, 1);
                return;
        }
    }

    public final synchronized void adjustVolume() {
        if (this.settings.volumeEnabled == 0) {
            return;
        }
        // Steps up are sent as 1..5, steps down as 256 - n (at most 5 steps).
        int value = 0;
        // Equal levels send 0, so no step is made.
        if (currentVolume <= targetVolume) {
            value = targetVolume - currentVolume;
            if (value >= 5) {
                value = 5;
            }
        } else if (currentVolume > targetVolume) {
            int diff = currentVolume - targetVolume;
            // For example, current 20 and target 17 gives diff 3, so 255 - 3 + 1 = 253; a diff of
            // 8 is capped at 251, which is five steps down.
            value = diff >= 5 ? 251 : 255 - diff + 1;
        }
        // Volume uses the 0 ms DelayedCommand, so it is posted immediately.
        dispatchCommand(1, value);
    }

    /**
     * Requests from outside. Index 0 sends a raw id/value pair in the same frame format that
     * DelayedCommand uses, index 1 sends a pair in another frame, 2 sets autoSwitch and 3 sets
     * sensorFlag from values[1]. Indexes that match no case are ignored.
     */
    @Override 
    public void sendValues(int index, int[] values, float[] fValues, String[] sValues) {
        switch (index) {
            case 0:
                if (hasMinLength(values, 2)) {
                    // The casts keep only the low 8 bits of each value.
                    SerialDeviceSetup.sendMcuData(227, 2, 173, (byte) values[0], (byte) values[1]);
                    break;
                }
                break;
            case 1:
                if (hasMinLength(values, 2)) {
                    SerialDeviceSetup.sendMcuData(227, 4, 111, (byte) values[0], (byte) values[1], 255, 255);
                    break;
                }
                break;
            case 2:
                if (values != null && values.length > 0) {
                    setAutoSwitch(values[0]);
                    break;
                }
                break;
            case 3:
                if (hasMinLength(values, 2)) {
                    setSensorFlag(values[1]);
                    break;
                }
                break;
            case 1005:
                SerialDeviceSetup.sendMcuData(227, 2, 253, 3, (byte) values[0]);
                break;
        }
    }

    /**
     * packet[start + 1] is the frame type, compared as a signed byte. The first switch handles
     * types -90, -24, -16, 50, 65 and 98 and returns; any other type falls through to the second
     * switch (17, 18, 33, 34).
     */
    @Override 
    public void parseFrame(byte[] packet, int start, int length) {
        switch (packet[start + 1]) {
            case -90:
                // Bits 0-1 go to parameter 11 and bits 2-3 to parameter 12, even while the bus is
                // disabled.
                byte data = packet[start + 8];
                CanbusFactory.sendParam(11, data & 3);
                CanbusFactory.sendParam(12, (data >> 2) & 3);
                if (CanBusState.isEnabled()) {
                    byte b1 = packet[start + 2];
                    byte b2 = packet[start + 3];
                    byte b3 = packet[start + 4];
                    byte b4 = packet[start + 5];
                    byte b5 = packet[start + 6];
                    byte b6 = packet[start + 7];
                    // Byte 2 is balance and byte 3 is fader. The clamp ranges match the table
                    // outputs, so pollTask's comparisons can reach equality.
                    currentVolume = IntClamp.clamp(b1 & 255, 0, 38);
                    currentFader = IntClamp.clamp(b3 & 255, 1, 19);
                    currentBalance = IntClamp.clamp(b2 & 255, 1, 19);
                    currentBass = IntClamp.clamp(b4 & 255, 1, 19);
                    currentMiddle = IntClamp.clamp(b5 & 255, 1, 19);
                    currentTreble = IntClamp.clamp(b6 & 255, 1, 19);
                    return;
                }
                return;
            case -24:
                // The camera auto switch works only while autoSwitch is on.
                if (autoSwitch == 0) {
                    return;
                }
                // For lockState other than 3 and 4, byte 4 drives the right camera: a nonzero
                // value enables it when it is not on top, and 0 refreshes it when it is. Nothing
                // happens while cameraState is nonzero.
                if (CanBusState.isEnabled() && CanBusState.lockState != 3 && CanBusState.lockState != 4) {
                    int status = packet[start + 4] & 255;
                    if (DataState.cameraState != 0) {
                        return;
                    }
                    if (status == 0) {
                        if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusFactory.refreshRightCamera();
                            return;
                        }
                        return;
                    } else if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.enableRightCamera();
                        return;
                    } else {
                        return;
                    }
                } else if (CanBusState.isEnabled() && (CanBusState.lockState == 3 || CanBusState.lockState == 4)) {
                    // Under lockState 3 or 4, byte 5 is a light state, and only a change calls
                    // setArmBackCar with 1 or 0.
                    if (this.lightState != (packet[start + 5] & 255)) {
                        this.lightState = packet[start + 5] & 255;
                        if (this.lightState != 0) {
                            CanbusFactory.setArmBackCar(1);
                            return;
                        } else {
                            CanbusFactory.setArmBackCar(0);
                            return;
                        }
                    }
                    return;
                } else {
                    return;
                }
            case -16:
                // Decodes the length - 2 bytes after the type byte as a String using the
                // platform's default charset.
                CanbusFactory.setDisplayName(new String(packet, start + 2, length - 2));
                return;
            case 50:
                int[] tmp = new int[1];
                // Bytes 4 and 5 form a big-endian 16-bit value, and the mask removes sign
                // extension; for example 0x01 and 0x2C give 256 | 44 = 300. The same value goes to
                // parameters 8 and 1032, and bytes 6-7 go to parameter 7.
                tmp[0] = (packet[start + 4] << 8) & 65280 | (packet[start + 5] & 255);
                CanbusFactory.sendParams(8, tmp);
                CanbusFactory.sendParam(1032, (packet[start + 4] << 8) & 65280 | (packet[start + 5] & 255));
                int[] tmp2 = new int[1];
                tmp2[0] = (packet[start + 6] << 8) & 65280 | (packet[start + 7] & 255);
                CanbusFactory.sendParams(7, tmp2);
                return;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Front-left and rear-right use the two-step map, and front-right and
                    // rear-left use the four-step map.
                    MainControl.setFrontLeftLevel(mapTwoStepLevel(packet[start + 2] & 255));
                    MainControl.setFrontRightLevel(mapFourStepLevel(packet[start + 3] & 255));
                    MainControl.setRearLeftLevel(mapFourStepLevel(packet[start + 4] & 255));
                    MainControl.setRearRightLevel(mapTwoStepLevel(packet[start + 5] & 255));
                    int tura = packet[start + 6] & 255;
                    int turb = packet[start + 7] & 255;
                    int turc = packet[start + 8] & 255;
                    int turd = packet[start + 9] & 255;
                    // Four bytes of 255 hide the warning. Otherwise the warning shows and a
                    // countdown of 4 starts when any byte differs from the previous frame and no
                    // camera is active. The stored values are updated after the comparison, so the
                    // next frame is compared with this one.
                    if (tura == 255 && turb == 255 && turc == 255 && turd == 255) {
                        MainControl.setWarningShown(0);
                    } else if ((CommandPackets.defaultLevelG != tura || CommandPackets.defaultLevelH != turb || CommandPackets.defaultLevelI != turc || CommandPackets.defaultLevelJ != turd) && DataState.cameraState == 0) {
                        MainControl.setWarningShown(1);
                        CommandPackets.countdownK = 4;
                        CanbusKeys.runTask(CommandPackets.countdownTask);
                    }
                    CommandPackets.defaultLevelG = tura;
                    CommandPackets.defaultLevelH = turb;
                    CommandPackets.defaultLevelI = turc;
                    CommandPackets.defaultLevelJ = turd;
                    MainControl.setFrontLeftWarning(mapTwoStepLevel(packet[start + 6] & 255));
                    MainControl.setFrontRightWarning(mapThreeStepLevel(packet[start + 7] & 255));
                    MainControl.setRearLeftWarning(mapThreeStepLevel(packet[start + 8] & 255));
                    MainControl.setRearRightWarning(mapTwoStepLevel(packet[start + 9] & 255));
                    return;
                }
                return;
            case 98:
                byte warn = packet[start + 2];
                byte data2 = packet[start + 6];
                // Each parameter takes a bit field of byte 6 and one bit of byte 2 as bit 8; for
                // example, byte 6 = 0xC0 with bit 7 of byte 2 set gives parameter 13 = 3 | 256 =
                // 259.
                CanbusFactory.sendParam(13, data2 >> 6 & 3 | (((warn >> 7) & 1) << 8));
                CanbusFactory.sendParam(14, data2 >> 4 & 3 | (((warn >> 6) & 1) << 8));
                CanbusFactory.sendParam(15, data2 >> 2 & 3 | (((warn >> 5) & 1) << 8));
                CanbusFactory.sendParam(16, data2 >> 1 & 1 | (((warn >> 4) & 1) << 8));
                CanbusFactory.sendParam(17, data2 >> 0 & 1 | (((warn >> 3) & 1) << 8));
                return;
            default:
                break;
        }
        switch (packet[start + 1]) {
            case 17:
                if (CanBusState.isEnabled()) {
                    byte key = packet[start + 4];
                    byte key_new = packet[start + 5];
                    lastKeyCode = key & 255;
                    int i = 0;
                    // Linear scan where the first match wins; when nothing matches, i ends at
                    // codeTable.length and the press sends nothing.
                    while (i < this.codeTable.length) {
                        if (this.lastKeyCode != this.codeTable[i][0]) {
                            i++;
                            continue;
                        }
                        if (this.lastKeyCode != 0) {
                            this.lastKeyIndex = i;
                        }
                        break;
                    }
                    // A non-zero state is a press, zero releases the last pressed key.
                    if ((key_new & 255) != 0) {
                        if (i < this.codeTable.length) {
                            CanbusKeys.sendKey(this.codeTable[i][1], 0);
                        }
                    } else {
                        // The release goes to the entry remembered at the last matched press,
                        // whatever code this frame carries.
                        if (this.lastKeyIndex < this.codeTable.length && this.lastKeyIndex != 255) {
                            CanbusKeys.sendKey(this.codeTable[this.lastKeyIndex][1], 1);
                        }
                        this.lastKeyIndex = 255;
                    }
                    // Steering bytes are forwarded on every frame 17 while enabled, whether or not
                    // a key matched.
                    CanbusFactory.sendSteerAngleSigned16(packet[start + 9], packet[start + 8], true, 540);
                    return;
                }
                return;
            case 18:
                byte data3 = packet[start + 4];
                // reverseFlag swaps which of bits 7 and 6 goes to parameters 1 and 2; bits 5 to 2
                // go to parameters 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data3 >> 7) & 1);
                    CanbusFactory.sendParam(2, (data3 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data3 >> 6) & 1);
                    CanbusFactory.sendParam(2, (data3 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (data3 >> 5) & 1);
                CanbusFactory.sendParam(4, (data3 >> 4) & 1);
                CanbusFactory.sendParam(5, (data3 >> 3) & 1);
                CanbusFactory.sendParam(0, (data3 >> 2) & 1);
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    byte key = packet[start + 2];
                    byte key_new = packet[start + 3];
                    // Codes of this frame are looked up with the high bit set.
                    lastCode = (key & 255) | 128;
                    // For example, key byte 1 becomes 129, which maps to local key 0; this is how
                    // the table entries from 129 up are reached.
                    int j = 0;
                    while (j < codeTable.length) {
                        if (lastCode != codeTable[j][0]) {
                            j++;
                            continue;
                        }
                        if (lastCode != 0) {
                            lastCodeIndex = j;
                        }
                        break;
                    }
                    
                    if ((key_new & 255) != 0) {
                        if (j < codeTable.length) {
                            CanbusKeys.sendKey(codeTable[j][1], 0);
                        }
                    } else if (lastCodeIndex >= codeTable.length || lastCodeIndex == 255) {
                        lastCodeIndex = 255;
                    } else {
                        CanbusKeys.sendKey(codeTable[lastCodeIndex][1], 1);
                        lastCodeIndex = 255;
                    }
                    return;
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Knob counters: each step difference is replayed as key events.
                    byte level = packet[start + 2];
                    byte num = packet[start + 3];
                    // Each counter step becomes one press (0), followed by a single release (1);
                    // for example, a baseline of 3 and num 5 sends key 7 twice and then releases
                    // it.
                    if (level == modeOn && num != lastFrontLevel) {
                        // While standby is set or ACC is not 1, the change is absorbed, but the
                        // baseline still moves to num.
                        if (standby || DataState.accOn != 1) {
                            if (standby) {
                                standby = false;
                            }
                        } else if (num > lastFrontLevel) {
                            for (int i2 = 0; i2 < num - lastFrontLevel; i2++) {
                                CanbusKeys.sendKey(7, 0);
                            }
                            CanbusKeys.sendKey(7, 1);
                        } else if (num < lastFrontLevel) {
                            for (int i3 = 0; i3 < lastFrontLevel - num; i3++) {
                                CanbusKeys.sendKey(8, 0);
                            }
                            CanbusKeys.sendKey(8, 1);
                        }
                        lastFrontLevel = num;
                        return;
                    } else if (level == modeOff && num != lastRearLevel) {
                        if (num > lastRearLevel) {
                            for (int i4 = 0; i4 < num - lastRearLevel; i4++) {
                                CanbusKeys.sendKey(31, 0);
                            }
                            CanbusKeys.sendKey(31, 1);
                        } else if (num < lastRearLevel) {
                            for (int i5 = 0; i5 < lastRearLevel - num; i5++) {
                                CanbusKeys.sendKey(30, 0);
                            }
                            CanbusKeys.sendKey(30, 1);
                        }
                        lastRearLevel = num;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Mirrors onInit's registrations: releases the settings cache and removes the clock task, both
     * listeners and the poll task.
     */
    @Override 
    public void onRelease() {
        this.canSettings.release();
        CanbusFactory.removeFromQueueJ(this.clockTask);
        ChannelTable.statusChannel.removeListener(this.statusListener);
        ChannelTable.accChannel.removeListener(this.sourceWatcher);
        CanbusKeys.removeTask(this.pollTask);
    }

    /**
     * Sets the volume target only when volume sync is enabled; for example, 40 is clamped to 36,
     * which gives 38.
     */
    @Override 
    public void setTempValue(int value) {
        if (!CanBusState.isEnabled()) {
            return;
        }
        if (this.settings.volumeEnabled == 1) {
            targetVolume = levelTable[IntClamp.clamp(value, 0, 36)];
        }
    }

    /**
     * Sends 2 for any nonzero flag and 1 for zero.
     */
    public final void sendFlag(int flag) {
        SerialDeviceSetup.sendMcuData(227, 2, -102, 1, flag != 0 ? 2 : 1);
    }

    /**
     * Creates one DelayedCommand per audio id: volume is sent without delay, and the tone, fader
     * and balance commands wait 100 ms so several steps merge into one frame.
     */
    public final void init() {
        delayedCommands.put(3, new DelayedCommand(3, 100));
        delayedCommands.put(2, new DelayedCommand(2, 100));
        delayedCommands.put(4, new DelayedCommand(4, 100));
        delayedCommands.put(6, new DelayedCommand(6, 100));
        delayedCommands.put(5, new DelayedCommand(5, 100));
        delayedCommands.put(1, new DelayedCommand(1, 0));
    }

    /**
     * Indexes outside 0..19 are ignored; otherwise the slot's values are sent back to the
     * requester.
     */
    @Override 
    public void registerCallbackWithMask(Request request, int index, int mask) {
        if (index < 0 || index >= 20) {
            return;
        }
        ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
    }

    /**
     * Returns null for every index.
     */
    @Override 
    public ModuleData queryState(int index, int[] values, float[] fValues, String[] sValues) {
        return null;
    }

    /**
     * 1 → 0, 2 → 8, and any other value (including 0 and 255) → 15.
     */
    public static int mapTwoStepLevel(int arg) {
        switch (arg) {
            case 1:
                return 0;
            case 2:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * 1 → 0, 2 → 4, 3 → 8, and anything else → 15.
     */
    public static int mapThreeStepLevel(int arg) {
        switch (arg) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * 1 → 0, 2 → 3, 3 → 6, 4 → 8, and anything else → 15.
     */
    public static int mapFourStepLevel(int arg) {
        switch (arg) {
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 8;
            default:
                return 15;
        }
    }
}
