/*
 * Bridges a vehicle bus adapter and the head unit. Incoming frames arrive through parseFrame and
 * are turned into parameter updates, radar, steering, temperature and camera calls. Outgoing
 * settings and keys are written to the MCU through ToolkitDev.writeMcu. onInit restores persisted
 * settings and configures the module from CanBusState.lockState; when the bus is enabled it also
 * starts the recurring pollTask. pollTask moves the static level, fader and balance values toward
 * the current sound state, and DelayedCommand coalesces those sends into writes 100 ms apart.
 * onRelease cancels the tasks and listeners that onInit registered.
 */
package module.canbus;

import module.sound.DataSound;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import util.JumpPage;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import app.DataApp;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;

public class CanbusModule2 extends BaseModule {
    /**
     * Level last handed to command 7; stepTowardTarget moves it one unit per call toward
     * targetLevel. It is static, so every instance shares it.
     */
    public static int currentLevel;
    /**
     * 37 entries, indexed 0..36 by a clamped volume; for example index 8 gives 10, and index 36
     * gives 40.
     */
    public static final int[] levelSteps;
    /**
     * 17 entries, indexed 0..16 by a clamped fade or balance value; for example index 1 gives 2,
     * and index 16 gives 18.
     */
    public static final int[] levelValues;
    /**
     * Maps command ids 1 (fader), 2 (balance) and 7 (level) to their DelayedCommand; entries exist
     * only after init() has run, and until then dispatchCommand drops sends.
     */
    public static final ConcurrentSparseArray<DelayedCommand> commandQueue;
    /**
     * Recomputed from DataSound on every pollTask run; setTempValue can also set it between runs.
     */
    public static int targetLevel;
    /**
     * Fader value most recently passed to sendFader by pollTask; it is compared with faderLevel so
     * a send happens only on change.
     */
    public static int lastSentFader;
    public static int faderLevel;
    /**
     * Balance counterpart of lastSentFader, compared with balanceLevel in pollTask.
     */
    public static int lastSentBalance;
    public static int balanceLevel;
    /**
     * Holds the caller's value while it is persisted, then the 0/1-inverted form that is written
     * to the MCU.
     */
    public static int toggleState;
    /**
     * Each of settingA, settingB and settingC is persisted under keys 2, 3 and 4 and written to
     * MCU sub-ids 12, 14 and 13.
     */
    public static int settingA;
    public static int settingB;
    public static int settingC;
    /**
     * Persists toggleState and the three settings under int keys 1..4; onInit reads them back and
     * re-applies them.
     */
    public SharedPreferencesHelper settingsStore;
    /**
     * Counts pollTask runs; at 10 it triggers syncAll, and any actual level step resets it, so a
     * full resync only follows ten runs without a step.
     */
    public int tickCounter;
    /**
     * Last flag sent by timeSyncTask (0 when the system uses 24-hour format, 1 otherwise); -1
     * forces the first send.
     */
    public int hourFormat;
    /**
     * Run counter for countdownTask; resetTask and the last countdown run both set it back to 5.
     */
    public byte countdown;
    public int sourceId;
    /**
     * Pairs of {incoming source id, key code} used by frame 32; the row index found for a source
     * is kept in presetIndex.
     */
    public int[][] presetTable;
    public final int stateCodeOne;
    public final int stateCodeTwo;
    public final int stateCodeThree;
    public final int stateCodeFour;
    public Runnable countdownTask;
    /**
     * Holds the current time in milliseconds divided by 6000, so it changes every six seconds; -1
     * forces the first send.
     */
    public long lastTimeMinutes;
    /**
     * Starts at -1, so the first sendKey computes (−1+1)%2 = 0.
     */
    public int alternator;
    /**
     * 0xFF means no remembered row; any other value indexes presetTable.
     */
    public int presetIndex = 0xFF;
    /**
     * At 100 or below no pollTask runs are skipped; above 100, one run out of every pollLimit/100
     * returns early.
     */
    public int pollLimit;
    /**
     * Counts pollTask runs toward the pollLimit/100 skip point.
     */
    public int retryCount;
    static {
        levelSteps = new int[]{0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
                24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40};
        levelValues = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18};
        commandQueue = new ConcurrentSparseArray<>();
    }

    public CanbusModule2() {
        // The store is named after the runtime class's simple name, so a subclass gets its own
        // store.
        this.settingsStore = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
        this.stateCodeOne = 1;
        this.stateCodeTwo = 2;
        this.stateCodeThree = 3;
        this.stateCodeFour = 4;
        this.sourceId = 0;
        this.presetTable = new int[][]{{0x1, 0x7}, {0x2, 0x8}, {0x3, 0x4}, {0x4, 0x3}, {0x8, 0xd}, {0x9, 0x12},
                {0xa, 0x1a}, {0x13, 0x3}, {0x14, 0x4}, {0x16, 0x1d}, {0x17, 0xa}, {0x88, 0x2}};
        this.countdown = 10;
        // Registered for the ACC-on event in onInit; it posts countdownTask and resets the counter
        // to 5 so each ACC-on gets a fresh countdown.
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                CanbusKeys.postOnce(CanbusModule2.getCountdownTask(CanbusModule2.this));
                CanbusModule2.this.countdown = 5;
            }
        };
        // Each run lowers countdown and writes the MCU request while it stays above zero; starting
        // from 5 that is four writes on runs 1–4, and run 5 cancels the task and resets countdown
        // to 5.
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                CanbusModule2 module = CanbusModule2.this;
                --module.countdown;
                if (module.countdown > 0) {
                    ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
                    return;
                } else {
                    CanbusKeys.cancelTask(CanbusModule2.getCountdownTask(module));
                    CanbusModule2.this.countdown = 5;
                    return;
                }
            }
        };
        // Posted once from onInit; it sends four requests in a fixed order, with sub-ids 8, 4, 5
        // and 6.
        this.initRequest = new Runnable() {
            @Override
            public void run() {
                ToolkitDev.writeMcu(0xe3, 0x84, 2, 8, 1);
                ToolkitDev.writeMcu(0xe3, 0x84, 2, 4, 7);
                ToolkitDev.writeMcu(0xe3, 0x84, 2, 5, 7);
                ToolkitDev.writeMcu(0xe3, 0x84, 2, 6, 7);
            }
        };
        // Added to factory queue J in onInit; it sends the clock only when the six-second bucket
        // or the 12/24-hour flag has changed since the last send.
        this.timeSyncTask = new Runnable() {
            @Override
            public void run() {
                int is24Hour;
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                long millis = time.toMillis(false);
                // The flag is inverted relative to its name: 24-hour format yields 0, and 12-hour
                // format yields 1.
                if(DateFormat.is24HourFormat(App.getInstance())) {
                    is24Hour = 0;
                }
                else {
                    is24Hour = 1;
                }

                // Comparing both cached values avoids writing the same time repeatedly while still
                // reacting to a format switch.
                if(CanbusModule2.getLastTimeMinutes(CanbusModule2.this) != millis / 6000L || CanbusModule2.getHourFormat(CanbusModule2.this) != is24Hour) {
                    CanbusModule2.setLastTimeMinutes(CanbusModule2.this, millis / 6000L);
                    CanbusModule2.setHourFormat(CanbusModule2.this, is24Hour);
                    // The flag goes into bit 7 of the hour byte; for example, 14:05 in 12-hour
                    // mode gives 14 | 128 = 142.
                    ToolkitDev.writeMcu(0xe3, 0x83, 4, 80, (byte) (time.hour) | is24Hour << 7, (byte) time.minute, time.second);
                }
            }
        };
        this.lastTimeMinutes = -1L;
        this.hourFormat = -1;
        this.alternator = -1;
        this.pollLimit = 100;
        // Recurring loop started by onInit when the bus is enabled. On each run it may resync, may
        // skip, recomputes targetLevel, steps the level, and refreshes fader and balance.
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                // When the bus is disabled the run does nothing at all, so tickCounter does not
                // advance either.
                if(!CanBusState.isEnabled()) {
                    return;
                }

                // incrementTickCounter returns the old value, but only the field's new value is
                // tested on the next line.
                CanbusModule2.incrementTickCounter(CanbusModule2.this);
                if(CanbusModule2.getTickCounter(CanbusModule2.this) == 10) {
                    CanbusModule2.setTickCounter(CanbusModule2.this, 0);
                    CanbusModule2.refreshAll(CanbusModule2.this);
                }

                // Example: with pollLimit 300, retryCount reaches 3 on every third run, is reset,
                // and that run returns before any level work.
                if(CanbusModule2.getPollLimit(CanbusModule2.this) > 100) {
                    CanbusModule2.incrementRetryCount(CanbusModule2.this);
                    if(CanbusModule2.getRetryCount(CanbusModule2.this) == CanbusModule2.getPollLimit(CanbusModule2.this) / 100) {
                        CanbusModule2.setRetryCount(CanbusModule2.this, 0);
                        return;
                    }
                }

                // ACC off, MCU off or a muted source drives the target to levelSteps[0] = 0, so
                // the level ramps down one step per run.
                if(DataMain.sAccOn == 0 || DataMain.sMcuOn == 0 || DataSound.sMuteSrc == 1) {
                    CanbusModule2.setTargetLevel(CanbusModule2.getLevelTable()[0]);
                }

                else {
                    CanbusModule2.setTargetLevel(CanbusModule2.getLevelTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
                }

                // Stepping only happens in active mode (lockState 1 or 2), which matches the guard
                // inside stepTowardTarget.
                if(settings.active == 1) {
                    if(CanbusModule2.getCurrentLevel() != CanbusModule2.getTargetLevel()) {
                        CanbusModule2.stepLevel(CanbusModule2.this);
                    }
                }

                // setRearLevel ignores its argument and reads DataSound directly, so passing null
                // is enough to refresh faderLevel and balanceLevel.
                if(settings.bound == 1) {
                    CanbusModule2.this.setRearLevel(null);
                    if(CanbusModule2.getLastSentFader() != CanbusModule2.getFaderLevel()) {
                        CanbusModule2.setLastSentFader(CanbusModule2.getFaderLevel());
                        CanbusModule2.sendFaderLevel(CanbusModule2.this);
                    }

                    if(CanbusModule2.getLastSentBalance() != CanbusModule2.getBalanceLevel()) {
                        CanbusModule2.setLastSentBalance(CanbusModule2.getBalanceLevel());
                        CanbusModule2.sendBalanceLevel(CanbusModule2.this);
                    }
                }
            }
        };
        this.retryCount = 0;
    }

    public Runnable resetTask;
    public Runnable timeSyncTask;
    public Runnable initRequest;
    public Runnable pollTask;

    /**
     * Returns the shared levelSteps array itself, so writes through the result change the table
     * for every caller.
     */
    public static int[] getLevelTable() {
        return CanbusModule2.levelSteps;
    }

    public static int getCurrentLevel() {
        return CanbusModule2.currentLevel;
    }

    /**
     * Looks up the DelayedCommand for the id and hands it the value; if init() has not registered
     * the id, the value is silently dropped.
     */
    public static void dispatchCommand(int commandId, int value) {
        DelayedCommand command = CanbusModule2.commandQueue.get(commandId);
        if(command != null) {
            command.schedule(value);
        }
    }

    /**
     * These static accessors let the anonymous Runnables read and write instance fields; setters
     * return the assigned value, and the increment helpers return the value before incrementing.
     */
    public static Runnable getCountdownTask(CanbusModule2 iqueue) {
        return iqueue.countdownTask;
    }

    public static long getLastTimeMinutes(CanbusModule2 iqueue) {
        return iqueue.lastTimeMinutes;
    }

    public static void stepLevel(CanbusModule2 iqueue) {
        iqueue.stepTowardTarget();
    }

    public static long setLastTimeMinutes(CanbusModule2 iqueue, long value) {
        iqueue.lastTimeMinutes = value;
        return value;
    }

    public static int getLastSentFader() {
        return CanbusModule2.lastSentFader;
    }

    public static int setLastSentFader(int lastSentFader) {
        CanbusModule2.lastSentFader= lastSentFader;
        return lastSentFader;
    }

    public static int getFaderLevel() {
        return CanbusModule2.faderLevel;
    }

    public static void sendFaderLevel(CanbusModule2 iqueue) {
        iqueue.sendFader();
    }

    public static int getLastSentBalance() {
        return CanbusModule2.lastSentBalance;
    }

    public static int setLastSentBalance(int value) {
        CanbusModule2.lastSentBalance = value;
        return value;
    }

    public static int getBalanceLevel() {
        return CanbusModule2.balanceLevel;
    }

    public static void sendBalanceLevel(CanbusModule2 iqueue) {
        iqueue.sendBalance();
    }

    public static int getHourFormat(CanbusModule2 iqueue) {
        return iqueue.hourFormat;
    }

    public static int setHourFormat(CanbusModule2 iqueue, int value) {
        iqueue.hourFormat = value;
        return value;
    }

    public static int getTickCounter(CanbusModule2 iqueue) {
        return iqueue.tickCounter;
    }

    public static int setTickCounter(CanbusModule2 iqueue, int value) {
        iqueue.tickCounter = value;
        return value;
    }

    public static int incrementTickCounter(CanbusModule2 iqueue) {
        return iqueue.tickCounter++;
    }

    public static void refreshAll(CanbusModule2 iqueue) {
        iqueue.syncAll();
    }

    public static int getPollLimit(CanbusModule2 iqueue) {
        return iqueue.pollLimit;
    }

    public static int getRetryCount(CanbusModule2 iqueue) {
        return iqueue.retryCount;
    }

    public static int setRetryCount(CanbusModule2 iqueue, int value) {
        iqueue.retryCount = value;
        return value;
    }

    public static int incrementRetryCount(CanbusModule2 iqueue) {
        return iqueue.retryCount++;
    }

    public static int getTargetLevel() {
        return CanbusModule2.targetLevel;
    }

    public static int setTargetLevel(int value) {
        CanbusModule2.targetLevel = value;
        return value;
    }

    /**
     * Periodic full resend called every tenth pollTask run; each step relies on its own active or
     * bound guard and on DelayedCommand coalescing.
     */
    public final void syncAll() {
        this.stepTowardTarget();
        this.sendFader();
        this.sendBalance();
    }

    /**
     * Skipped unless bound (lockState 1 or 2); the value goes out through DelayedCommand id 2
     * after its 100 ms delay.
     */
    public final synchronized void sendBalance() {
        if(settings.bound == 0) {
            return;
        }

        CanbusModule2.dispatchCommand(2, CanbusModule2.balanceLevel);
    }

    /**
     * Persists the raw value only when it differs from the stored one, then writes the inverted
     * value to the MCU and reports the raw value as parameter 1013.
     */
    public final void setToggleState(int v) {
        CanbusModule2.toggleState = v;
        if(this.settingsStore.get(1, 0) != CanbusModule2.toggleState) {
            this.settingsStore.putDelay(1, CanbusModule2.toggleState);
        }

        // 0 and 1 swap before the MCU write (0 sends 1, 1 sends 0); any other value, such as 2
        // from cmd 1005, is sent unchanged.
        if(CanbusModule2.toggleState == 0) {
            CanbusModule2.toggleState = 1;
        }

        else if(CanbusModule2.toggleState == 1) {
            CanbusModule2.toggleState = 0;
        }

        ToolkitDev.writeMcu(0xe3, 0x83, 2, 64, (byte) CanbusModule2.toggleState);
        CanbusFactory.sendParam(1013, v);
    }

    /**
     * Writes MCU sub-id 13 and reports parameter 117; it persists under key 4 only on change,
     * which onInit relies on when restoring the stored value.
     */
    public final void setSettingC(int v) {
        CanbusModule2.settingC = v;
        ToolkitDev.writeMcu(0xe3, 0x84, 2, 13, (byte) CanbusModule2.settingC);
        CanbusFactory.sendParam(117, CanbusModule2.settingC);
        if(this.settingsStore.get(4, 0) != CanbusModule2.settingC) {
            this.settingsStore.putDelay(4, CanbusModule2.settingC);
        }
    }

    /**
     * Skipped unless bound; the value goes out through DelayedCommand id 1, so rapid changes
     * collapse into one write.
     */
    public final synchronized void sendFader() {
        if(settings.bound == 0) {
            return;
        }

        CanbusModule2.dispatchCommand(1, CanbusModule2.faderLevel);
    }

    /**
     * Writes MCU sub-id 12 and reports parameter 115; it persists under key 2 only when the value
     * differs.
     */
    public final void setSettingA(int v) {
        CanbusModule2.settingA = v;
        ToolkitDev.writeMcu(0xe3, 0x84, 2, 12, (byte) CanbusModule2.settingA);
        CanbusFactory.sendParam(115, CanbusModule2.settingA);
        if(this.settingsStore.get(2, 0) != CanbusModule2.settingA) {
            this.settingsStore.putDelay(2, CanbusModule2.settingA);
        }
    }

    /**
     * Writes MCU sub-id 14 and reports parameter 116; it persists under key 3 only when the value
     * differs.
     */
    public final void setSettingB(int v) {
        CanbusModule2.settingB = v;
        ToolkitDev.writeMcu(0xe3, 0x84, 2, 14, (byte) CanbusModule2.settingB);
        CanbusFactory.sendParam(116, CanbusModule2.settingB);
        if(this.settingsStore.get(3, 0) != CanbusModule2.settingB) {
            this.settingsStore.putDelay(3, CanbusModule2.settingB);
        }
    }

    /**
     * Moves currentLevel one unit toward targetLevel per call; for example, going from 3 to 10
     * takes seven pollTask runs, each scheduling command 7.
     */
    public final synchronized void stepTowardTarget() {
        if (settings.active == 0) {
            return;
        }

        if (CanbusModule2.currentLevel < CanbusModule2.targetLevel) {
            CanbusModule2.currentLevel++;
            CanbusModule2.this.tickCounter = 0;
        } else if (CanbusModule2.currentLevel > CanbusModule2.targetLevel) {
            CanbusModule2.currentLevel--;
            CanbusModule2.this.tickCounter = 0;
        } else {
            // Even when already at the target, command 7 is dispatched, so syncAll always resends
            // the current level.
            CanbusModule2.currentLevel = CanbusModule2.targetLevel;
        }

        // DelayedCommand keeps only the latest value, so several steps within 100 ms produce one
        // MCU write.
        CanbusModule2.dispatchCommand(7, CanbusModule2.currentLevel);
    }

    @Override
    public void onSwitchCommand(int[] values) {
        int toggleKey = 16;
        super.onSwitchCommand(values);
        if(values != null) {
            if(values.length < 2) {
                return;
            }

            // For ids 33–38 a key is sent only when the slot value in CanBusState disagrees with
            // the requested state, so a repeated request does not toggle the function back.
            switch(values[0]) {
                // The on request sends key 16 when slot 21 is 0; the off request sends key 1 when
                // slot 21 is 1 or more.
                case 33: {
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[21] == 0) {
                            this.sendKey(toggleKey);
                        }

                        break;
                    }

                    if(CanBusState.slotValues[21] >= 1) {
                        this.sendKey(1);
                    }

                    break;
                }
                // Both directions send key 16; only the slot 11 check decides whether to send.
                case 34: {
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[11] == 0) {
                            this.sendKey(16);
                        }

                        break;
                    }

                    if(CanBusState.slotValues[11] == 1) {
                        this.sendKey(toggleKey);
                    }

                    break;
                }
                case 35: {
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[13] == 0) {
                            this.sendKey(2);
                        }

                        break;
                    }

                    if(CanBusState.slotValues[13] == 1) {
                        this.sendKey(2);
                    }

                    break;
                }
                case 36: {
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[15] == 0) {
                            this.sendKey(38);
                        }

                        break;
                    }

                    if(CanBusState.slotValues[15] == 1) {
                        this.sendKey(38);
                    }

                    break;
                }
                case 37: {
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[16] == 0) {
                            this.sendKey(4);
                        }

                        break;
                    }

                    if(CanBusState.slotValues[16] == 1) {
                        this.sendKey(4);
                    }

                    break;
                }
                case 38: {
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[12] == 0) {
                            this.sendKey(35);
                        }

                        break;
                    }

                    if(CanBusState.slotValues[12] == 1) {
                        this.sendKey(35);
                    }

                    break;
                }
                // Only -2 (key 21) and -1 (key 20) are acted on; other values are ignored.
                case 39: {
                    if(values[1] == -2) {
                        this.sendKey(21);
                    }

                    else if(values[1] == -1) {
                        this.sendKey(20);
                    }

                    break;
                }
                // Cases 41 and 42 map state 0 and state 1 to a pair of keys; other states send
                // nothing.
                case 41: {
                    if(values[1] == 0) {
                        this.sendKey(10);
                    }

                    else if(values[1] == 1) {
                        this.sendKey(9);
                    }

                    break;
                }
                case 42: {
                    if(values[1] == 0) {
                        this.sendKey(12);
                    }

                    else if(values[1] == 1) {
                        this.sendKey(11);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void setRearLevel(int[] values) {
        if(CanBusState.isEnabled() && settings.bound == 1) {
            CanbusModule2.faderLevel = CanbusModule2.levelValues[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            CanbusModule2.balanceLevel = CanbusModule2.levelValues[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    @Override
    public void onInit() {
        this.settingsStore.addTick();
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        this.setToggleState(this.settingsStore.get(1, 0));
        this.setSettingA(this.settingsStore.get(2, 0));
        this.setSettingB(this.settingsStore.get(3, 0));
        this.setSettingC(this.settingsStore.get(4, 0));

        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.subMode = 0;
        this.settings.priority = 1;
        this.settings.visible = 1;
        this.settings.ready = 1;
        // These are the switch ids that onSwitchCommand handles.
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};

        // Lock states 1 and 2 enable active and bound mode and start the bus tasks, with 2 also
        // setting hidden. State 4 and all other states leave active and bound at 0, which turns
        // stepping, fader and balance sends into no-ops.
        switch(CanBusState.lockState) {
            case 1: {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.mode = 1;
                this.settings.subMode = 0;
                this.settings.started = 0;
                this.settings.priority = 1;
                this.settings.active = 1;
                this.settings.bound = 1;
                this.settings.paused = 1;
                // A disabled bus leaves commandQueue unfilled and pollTask unposted, even though
                // active and bound are set.
                if(CanBusState.isEnabled()) {
                    CanbusKeys.postOnce(this.initRequest);
                    this.init();
                    CanbusKeys.postTask(this.pollTask);
                }
                break;
            }
            case 2: {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.mode = 1;
                this.settings.subMode = 0;
                this.settings.started = 0;
                this.settings.priority = 1;
                this.settings.active = 1;
                this.settings.bound = 1;
                this.settings.paused = 1;
                this.settings.hidden = 1;
                if(CanBusState.isEnabled()) {
                    CanbusKeys.postOnce(this.initRequest);
                    this.init();
                    CanbusKeys.postTask(this.pollTask);
                }
                break;
            }
            case 4: {
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; in landscape no package
                // names are set.
                if(App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                }
                else {
                    this.settings.packageNames = null;
                }

                this.settings.mode = 1;
                this.settings.subMode = 0;
                this.settings.started = 0;
                this.settings.priority = 1;
                this.settings.active = 0;
                this.settings.bound = 0;
                this.settings.paused = 0;
                this.settings.hidden = 0;
                break;
            }
            default: {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.mode = 1;
                this.settings.subMode = 0;
                this.settings.priority = 1;
                this.settings.active = 0;
                this.settings.bound = 0;
                this.settings.paused = 0;
                this.settings.started = 0;
                break;
            }
        }

        // flag is 1 only for lockState 4.
        if(CanBusState.lockState == 4) {
            this.settings.flag = 1;
        }
        else {
            this.settings.flag = 0;
        }

        // The ACC-on listener is registered only when the bus is enabled; onRelease removes it in
        // either case.
        if(CanBusState.isEnabled()) {
            EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch(frame[offset]) {
            // Bytes +2..+5 each pass through encodeTimerMode to one of four HandlerMain radar
            // calls; frame 30 does the same for the other group of four.
            case 29: {
                if(CanBusState.isEnabled()) {
                    HandlerMain.radarFl(CommandPackets.encodeTimerMode(frame[offset + 2] & 0xFF));
                    HandlerMain.radarFml(CommandPackets.encodeTimerMode(frame[offset + 3] & 0xFF));
                    HandlerMain.radarFmr(CommandPackets.encodeTimerMode(frame[offset + 4] & 0xFF));
                    HandlerMain.radarFr(CommandPackets.encodeTimerMode(frame[offset + 5] & 0xFF));
                }

                break;
            }
            case 30: {
                if(CanBusState.isEnabled()) {
                    HandlerMain.radarRl(CommandPackets.encodeTimerMode(frame[offset + 2] & 0xFF));
                    HandlerMain.radarRml(CommandPackets.encodeTimerMode(frame[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(CommandPackets.encodeTimerMode(frame[offset + 4] & 0xFF));
                    HandlerMain.radarRr(CommandPackets.encodeTimerMode(frame[offset + 5] & 0xFF));
                }

                break;
            }
            // Runs only when enabled. The loop leaves index equal to presetTable.length when
            // sourceId has no row, and that value makes the press branch skip.
            case 32: {
                if(CanBusState.isEnabled()) {
                    this.sourceId = frame[offset + 2] & 0xFF;
                    int index;
                    // Example: source 9 matches row 5, so presetIndex becomes 5 and the key code
                    // is 0x12.
                    for(index = 0; index < this.presetTable.length; ++index) {
                        if(this.sourceId == this.presetTable[index][0]) {
                            if(this.sourceId == 0) {
                                break;
                            }

                            this.presetIndex = index;
                            break;
                        }
                    }

                    // State 1 marks the key as 0 and keeps presetIndex. State 0 marks the
                    // remembered row's key as 1 and clears presetIndex, so the row used on release
                    // is the one recorded at the last match.
                    int keyState = frame[offset + 3] & 0xFF;
                    if(keyState == 1) {
                        if(index < this.presetTable.length) {
                            CanbusKeys.setKeyState(this.presetTable[index][1], 0);
                        }

                        return;
                    }

                    // If the release frame carries an unknown source, presetIndex still holds the
                    // previously matched row, and that row's key is the one released.
                    if(keyState == 0) {
                        if(this.presetIndex < this.presetTable.length && this.presetIndex != 0xFF) {
                            CanbusKeys.setKeyState(this.presetTable[this.presetIndex][1], 1);
                        }

                        this.presetIndex = 0xFF;
                    }

                    return;
                }

                break;
            }
            case 36: {
                // Unpacks bit fields into parameters; sign extension of negative bytes is harmless
                // because every value is masked. Example: data2 = 0x5A gives param 0x65 = 5, 0x76
                // = 2 and 0x77 = 2.
                int data2 = frame[offset + 2];
                int data3 = frame[offset + 3];
                int data4 = frame[offset + 4];
                int data5 = frame[offset + 5];
                int data6 = frame[offset + 6];
                int data7 = frame[offset + 7];
                CanbusFactory.sendParam(0x65, data2 >> 4 & 15);
                CanbusFactory.sendParam(0x76, data2 >> 2 & 3);
                CanbusFactory.sendParam(0x77, data2 >> 0 & 3);
                CanbusFactory.sendParam(0x66, data3 >> 2 & 3);
                CanbusFactory.sendParam(0x67, data3 >> 0 & 3);
                CanbusFactory.sendParam(104, data4 >> 7 & 1);
                CanbusFactory.sendParam(105, data4 >> 6 & 1);
                CanbusFactory.sendParam(106, data4 >> 4 & 3);
                CanbusFactory.sendParam(107, data4 >> 2 & 3);
                CanbusFactory.sendParam(108, data4 >> 0 & 3);
                CanbusFactory.sendParam(0x6d, data5 >> 7 & 1);
                CanbusFactory.sendParam(110, data5 >> 6 & 1);
                CanbusFactory.sendParam(111, data5 >> 5 & 1);
                CanbusFactory.sendParam(112, data5 >> 4 & 1);
                CanbusFactory.sendParam(0x71, data6 >> 7 & 1);
                CanbusFactory.sendParam(0x72, data6 >> 6 & 3);
                CanbusFactory.sendParam(120, data7 >> 6 & 3);
                CanbusFactory.sendParam(121, data7 >> 5 & 1);
                CanbusFactory.sendParam(122, data7 >> 4 & 1);
                CanbusFactory.sendParam(123, data7 >> 3 & 1);
                CanbusFactory.sendParam(124, data7 >> 2 & 1);
                break;
            }
            case 38: {
                // reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2; bits 5, 4 and
                // 3 always feed parameters 4, 3 and 5.
                int statusBits = frame[offset + 2];
                if(CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, statusBits >> 6 & 1);
                    CanbusFactory.sendParam(2, statusBits >> 7 & 1);
                }

                else {
                    CanbusFactory.sendParam(1, statusBits >> 7 & 1);
                    CanbusFactory.sendParam(2, statusBits >> 6 & 1);
                }

                CanbusFactory.sendParam(4, statusBits >> 5 & 1);
                CanbusFactory.sendParam(3, statusBits >> 4 & 1);
                CanbusFactory.sendParam(5, statusBits >> 3 & 1);
                break;
            }
            case 41: {
                // Bit 7 of the high byte picks the path: when set, the raw low byte and the high
                // nibble are passed straight through.
                int highIndex = offset + 3;
                if((frame[highIndex] & 0x80) != 0) {
                    CanbusFactory.sendSteerAngleRaw(frame[offset + 2], frame[highIndex] & 15, 0, 360);
                }

                else {
                    // The 12-bit value is subtracted from 4096. Example: low 0x10 and high 0x01
                    // give 272, so 4096 − 272 = 3824 = 0xEF0, sent as 240 and 14; a raw value of 0
                    // gives 4096, which is sent as 0 and 0.
                    int highBits = frame[highIndex] << 8 & 0xF00;
                    int angle = 4096 - (frame[offset + 2] & 0xFF | highBits);
                    CanbusFactory.sendSteerAngleSigned16(angle & 255, angle >> 8 & 15, true, 360);
                }

                break;
            }
            case 48: {
                // Builds the name from length − 2 bytes starting at offset + 2, using the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                break;
            }
            case 53: {
                // Bytes +2 and +3 form a big-endian 16-bit value that is sent both as an array
                // (parameter 100) and as an int (parameter 1032); for example, 0x01 0x2C gives
                // 300.
                CanbusFactory.sendParam(100, new int[]{(frame[offset + 2] & 0xFF) << 8 | frame[offset + 3] & 0xFF});
                CanbusFactory.sendParam(1032, (((frame[offset + 2] & 0xFF) << 8) | frame[offset + 3] & 0xFF));
                CanbusFactory.sendParam(99, frame[offset + 4] & 0xFF);
                break;
            }
            case 82: {
                // Ignored in lockState 4 or while the host reversing flag is set. Bit 7 set opens
                // the camera app if it is not on top; bit 7 clear refreshes it only when it is on
                // top.
                if(CanBusState.lockState != 4) {
                    int cameraRequest = frame[offset + 2] >> 7 & 1;
                    if(DataMain.sHostBackcar == 0) {
                        if(cameraRequest != 0) {
                            if(!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        }

                        else if(JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                }

                break;
            }
            case 85: {
                int firstIndex = offset + 2;
                int secondIndex = offset + 3;
                byte firstTemp = frame[firstIndex];
                byte secondTemp = frame[secondIndex];
                byte modeData = frame[offset + 4];
                byte windData = frame[offset + 5];
                byte statusData = frame[offset + 6];
                byte rearData = frame[offset + 8];
                // A boolean system property, defaulting to false, swaps the two temperature bytes
                // before they become parameters 27 and 28.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    firstTemp = frame[secondIndex];
                    secondTemp = frame[firstIndex];
                }

                CanbusFactory.sendParam(27, firstTemp & 0xFF);
                CanbusFactory.sendParam(28, secondTemp & 0xFF);
                CanbusFactory.sendParam(21, modeData & 15);
                // The high nibble of the mode byte maps to three flags for parameters 18, 19 and
                // 20: 1 gives (0,1,0), 2 gives (0,1,1), 3 gives (0,0,1), 4 gives (1,0,1), and
                // anything else gives all zeros. The raw nibble also goes to parameter 0x4d.
                int airMode = modeData >> 4 & 15;
                int param18Value;
                int param19Value;
                int param20Value;
                if(airMode == 1) {
                    param18Value = 0;
                    param19Value = 1;
                    param20Value = 0;
                }

                else if(airMode == 2) {
                    param18Value = 0;
                    param19Value = 1;
                    param20Value = 1;
                }

                else if(airMode == 3) {
                    param18Value = 0;
                    param19Value = 0;
                    param20Value = 1;
                }

                else if(airMode == 4) {
                    param18Value = 1;
                    param19Value = 0;
                    param20Value = 1;
                }

                else {
                    param18Value = 0;
                    param19Value = 0;
                    param20Value = 0;
                }

                CanbusFactory.sendParam(18, param18Value);
                CanbusFactory.sendParam(19, param19Value);
                CanbusFactory.sendParam(20, param20Value);
                CanbusFactory.sendParam(0x4d, airMode);
                CanbusFactory.sendParam(29, windData >> 0 & 3);
                CanbusFactory.sendParam(30, windData >> 4 & 3);
                CanbusFactory.sendParam(13, statusData >> 0 & 1);
                CanbusFactory.sendParam(11, statusData >> 1 & 1);
                CanbusFactory.sendParam(62, statusData >> 2 & 1);
                CanbusFactory.sendParam(12, statusData >> 3 & 1);
                CanbusFactory.sendParam(16, statusData >> 6 & 1);
                CanbusFactory.sendParam(15, statusData >> 7 & 1);
                if(CanBusState.isEnabled()) {
                    int outsideRaw = frame[offset + 7] & 0xFF;
                    // 0xFF marks an unavailable outside temperature
                    if(outsideRaw == 0xFF) {
                        HandlerMain.tempOut(0);
                    }

                    else {
                        // Scaled as raw × 10 + 600; for example, raw 40 gives 1000.
                        HandlerMain.tempOut(outsideRaw * 10 + 600);
                    }
                }

                // The high nibble of byte +8 maps to the flags for parameters 22 and 24: 1 gives
                // (1,0), 2 gives (1,1), 3 gives (0,1), and anything else gives (0,0). The raw
                // nibble goes to parameter 87.
                int rearMode = rearData >> 4 & 15;
                int param22Value;
                int param24Value;
                if(rearMode == 1) {
                    param22Value = 1;
                    param24Value = 0;
                }

                else if(rearMode == 2) {
                    param22Value = 1;
                    param24Value = 1;
                }

                else if(rearMode == 3) {
                    param22Value = 0;
                    param24Value = 1;
                }

                else {
                    param22Value = 0;
                    param24Value = 0;
                }

                CanbusFactory.sendParam(22, param22Value);
                CanbusFactory.sendParam(24, param24Value);
                CanbusFactory.sendParam(87, rearMode);
                break;
            }
        }
    }

    @Override
    public void onRelease() {
        this.settingsStore.removeTick();
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusKeys.cancelRecurring(this.pollTask);
        CanbusKeys.cancelTask(this.initRequest);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusKeys.cancelTask(this.countdownTask);
    }

    @Override
    public void setTempValue(int value) {
        if(CanBusState.isEnabled() && settings.active == 1) {
            CanbusModule2.targetLevel = CanbusModule2.levelSteps[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    // The second byte alternates between 0x22 and 0xCC on each send
    public final void sendKey(int v) {
        // The second byte alternates between 34 (0x22) and 0xCC, starting with 34, and the two
        // trailing bytes are always 0.
        ToolkitDev.writeMcu(0xe3, 51, 4, (byte) v, (this.alternator = (this.alternator + 1) % 2) == 0 ? 34 : 0xCC, 0, 0);
    }

    /**
     * Creates the three coalescing senders used by dispatchCommand; calling it again replaces the
     * shared static entries with fresh, unscheduled ones.
     */
    public final void init() {
        CanbusModule2.commandQueue.put(1, new DelayedCommand(1, 100));
        CanbusModule2.commandQueue.put(2, new DelayedCommand(2, 100));
        CanbusModule2.commandQueue.put(7, new DelayedCommand(7, 100));
    }

    @Override
    public void cmd(int what, int[] values, float[] floats, String[] strings) {
        switch(what) {
            case 0: {
                // The key is sent only when values[1] is 0; other states are ignored.
                if(values != null && values.length >= 2 && values[1] == 0) {
                    this.sendKey(values[0]);
                }

                break;
            }
            case 1: {
                if(values != null && values.length >= 2) {
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, (byte) values[0], values[1]);
                }

                break;
            }
            case 2: {
                // Sub-ids 12, 13 and 14 match the MCU ids that setSettingA, setSettingC and
                // setSettingB write; other ids are ignored.
                if(values == null || values.length < 2) {
                    return;
                }

                if(values[0] == 12) {
                    this.setSettingA(values[1]);
                }

                else if(values[0] == 13) {
                    this.setSettingC(values[1]);
                }

                else if(values[0] == 14) {
                    this.setSettingB(values[1]);
                }

                break;
            }
            // Same camera logic as frame 82 but without a request bit: it opens the camera app
            // when it is not on top and refreshes it otherwise.
            case 1003: {
                if(DataMain.sHostBackcar == 0) {
                    if(!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                    }

                    else if(JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }

                break;
            }
            case 1005: {
                // Clamps values[0] to 0..2 in the caller's own array before applying it; for
                // example, 5 becomes 2.
                if(values != null && values.length > 0) {
                    if(values[0] < 0) {
                        values[0] = 0;
                    }
                    else if(values[0] > 2) {
                        values[0] = 2;
                    }
                    this.setToggleState(values[0]);
                }

                break;
            }
        }
    }

    @Override
    public ModuleObject get(int stateCode, int[] arguments, float[] factor, String[] updateType) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int stateCode, int index) {
        if(stateCode >= 0 && stateCode < 125) {
            ModuleCallbackList.update(request, stateCode, CanBusState.slotValues[stateCode]);
        }
    }

    /**
     * Coalescing sender: calls made before the delay expires overwrite pendingValue, and a single
     * write then carries the latest value. The write uses MCU sub-id commandId.
     */
    public static class DelayedCommand implements Runnable {
        public int pendingValue;
        public boolean isScheduled;
        public final int delayMillis;
        public final int commandId;

        public DelayedCommand(int commandId, int delayMillis) {
            this.isScheduled = false;
            this.commandId = commandId;
            this.delayMillis = delayMillis;
        }

        /**
         * Posts to HandlerNotRemove only when nothing is pending. Example: three calls within 100
         * ms produce one post and one write with the third value.
         */
        public synchronized void schedule(int value) {
            this.pendingValue = value;
            if(!this.isScheduled) {
                this.isScheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMillis);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(0xe3, 0x84, 2, this.commandId, this.pendingValue);
            this.isScheduled = false;
        }
    }
}
