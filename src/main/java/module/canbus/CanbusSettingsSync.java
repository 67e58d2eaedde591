/*
 * Links the head unit with a CAN-bus MCU in both directions. parseFrame reads the command byte of
 * each incoming frame and turns it into key events, radar distances, engine speed, status bits,
 * gear and park state. Every outgoing frame starts with FRAME_SYNC and goes through
 * SerialDeviceSetup.sendMcuData. A tick-driven pollTask works out a target level from the EQ state
 * and two band values through bandTable, and stepLevel and sendBalance pass them to the two
 * DelayedCommand entries in the static commandQueue, which merge quick updates into one delayed
 * send each. onInit registers the runnables and must call init before any level or balance is
 * queued; onRelease unregisters them.
 */
package module.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;

import dvd.TimeState;

import app.ipc.ModuleData;
import app.ipc.Request;

import radio.EventBus;

import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;

import app.sound.EqChannels;
import app.sound.EqState;

import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.SparseObjectArray;

import protocol.SerialDeviceSetup;

import java.util.Calendar;
import java.util.TimeZone;

public class CanbusSettingsSync extends BaseModule {
    /**
     * Leading value of every outgoing MCU frame in this class, including the ones DelayedCommand
     * sends.
     */
    private static final int FRAME_SYNC = 227;

    /**
     * Source value last passed to sendSource; being static, it is shared by all instances.
     */
    public static int lastSent = 0;
    /**
     * Last EQ loopIndex seen by pollTask; when it is 1, stepLevel sets bit 7 of the queued level
     * value.
     */
    public static int flagBit = 0;
    /**
     * Read only by sendBalance, where zero makes queueCommand pass mode 1 and any other value mode
     * 0; no method in this class assigns it.
     */
    public static int level = 0;
    /**
     * Level last handed to queueLevel, without bit 7; stepLevel moves it by exactly one per call
     * toward targetLevel.
     */
    public static int currentLevel = 0;
    /**
     * Value currentLevel moves toward, looked up in levelTable by pollTask or setTempValue.
     */
    public static int targetLevel = 0;
    /** Last front balance value sent. */
    public static int frontBalance = 0;
    /** Last rear balance value sent. */
    public static int rearBalance = 0;
    /** Front-band level source (set in {@link #setRearLevel}). */
    public static int highBand = 0;
    /** Rear-band level source. */
    public static int lowBand = 0;

    /**
     * 37 entries for indexes 0..36, which every caller clamps to: steps of 2 up to index 9 (value
     * 18), then steps of 1 up to 45; for example index 12 gives 21.
     */
    public static final int[] levelTable = {
            0, 2, 4, 6, 8, 10, 12, 14, 16, 18,
            19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
            29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
            39, 40, 41, 42, 43, 44, 45
    };

    // UI slider (17 steps, 0-16) -> wire value 0..0x14
    public static final int[] bandTable = {
            0, 1, 3, 5, 6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 17, 19, 20
    };

    /** Delayed commands keyed by id (1 = balance, 2 = level). */
    public static final SparseObjectArray<DelayedCommand> commandQueue = new SparseObjectArray<>();

    /** Last key code byte received from the MCU. */
    public int statusByte = 0;

    /**
     * Index into keyMap of the key currently held, used to send the release for it; parseKeyLight
     * sets it to 255 after a release, and it starts at 0.
     */
    public int matchedIndex;
    /**
     * Counts pollTask ticks and triggers refreshAll at 10; stepLevel also resets it whenever it
     * moves the level, so the forced resend only comes after 10 ticks without a step.
     */
    public int tickCounter;

    /**
     * Pairs of {key code from the MCU frame, key code passed to CanbusKeys.sendKey}; parseKeyLight
     * scans them in order and stops at the first match, and the codes 50, 59 to 63, 129, 130, 138
     * and 139 are handled by explicit switch cases before the table is used.
     */
    public int[][] keyMap = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18},
            {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56},
            {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25},
            {16, 26}, {18, 13}, {48, 25}, {49, 1}, {50, 38},
            {51, 24}, {52, 55}, {53, 24}, {54, 21}, {55, 54},
            {56, 18}, {57, 3}, {58, 4}, {59, 25}, {64, 25},
            {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67},
            {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7},
            {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8},
            {138, 7}, {139, 8}
    };

    /**
     * Resends the media status frame; onInit queues it once and also hooks it to radio updates, so
     * each update sends a fresh frame.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettingsSync.this.sendStatusReport();
        }
    };

    /**
     * Fixed one-byte frame, queued once from onInit when the CAN bus is enabled.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            SerialDeviceSetup.sendMcuData(CanbusSettingsSync.FRAME_SYNC, 144, 1, 39);
        }
    };

    /** Steps the level toward its target when notified. */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettingsSync.this.stepLevel();
        }
    };

    /**
     * Repeats left for countdownTask; set back to 8 both when brightnessTask arms the task and
     * when the task removes itself.
     */
    public byte countdown = 8;

    /**
     * Runs on ChannelTable events; it registers countdownTask as a repeat task and resets the
     * counter, so an event during a countdown starts the full run again.
     */
    public Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.addRepeatTask(CanbusSettingsSync.this.countdownTask);
            CanbusSettingsSync.this.countdown = (byte) 8;
        }
    };

    /** Repeats the ACC state to the MCU a few times, then removes itself. */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettingsSync canbusSettingsSync = CanbusSettingsSync.this;
            // The decrement comes before the test, so starting from 8 the ACC frame goes out 7
            // times and the eighth run removes the task.
            canbusSettingsSync.countdown = (byte) (canbusSettingsSync.countdown - 1);
            if (CanbusSettingsSync.this.countdown > 0) {
                SerialDeviceSetup.sendMcuData(CanbusSettingsSync.FRAME_SYNC, 129, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    CanbusSettingsSync canbusSettingsSync2 = CanbusSettingsSync.this;
                    // With ACC on, each repeat also resends the persisted source.
                    canbusSettingsSync2.sendSource(canbusSettingsSync2.pollTimer.loadInt(1, 1));
                    return;
                }
                return;
            }
            CanbusKeys.removeRepeatTask(CanbusSettingsSync.this.countdownTask);
            CanbusSettingsSync.this.countdown = (byte) 8;
        }
    };

    /**
     * Sends the current local date and time in one 8-byte frame; onInit queues it once.
     */
    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();

            boolean is12h = !DateFormat.is24HourFormat(App.getInstance());
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            byte second = (byte) time.second;
            // In 12-hour mode hours 13..23 become 1..11, while 0 and 12 stay as they are; for
            // example 15:05 gives hour 3.
            if (is12h && hour > 12) {
                hour = (byte) (hour - 12);
            }

            byte pm = 0;
            // Field 9 is Calendar.AM_PM, which is 1 for PM.
            int ampm = Calendar.getInstance(TimeZone.getDefault()).get(9);
            if (ampm == 1) {
                pm = 1;
            }

            // Payload: a leading 1, year minus 2000, month made 1-based (Time.month counts from
            // 0), day, hour with bit 7 marking 12-hour mode, minute, second, then PM in bit 7 with
            // bit 6 always set; 14:30:05 in 12-hour mode gives hour byte 128|2 = 130 and last byte
            // 1<<7|64 = 192.
            SerialDeviceSetup.sendMcuData(CanbusSettingsSync.FRAME_SYNC, 198, 8, 1,
                    (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay,
                    (byte) ((is12h ? 128 : 0) | (hour & 255)),
                    (byte) (minute & 255),
                    (byte) (second & 255),
                    (byte) (pm << 7 | 64));
        }
    };

    /** Persists the last sent source value. */
    public PrefIntStringCache pollTimer = new PrefIntStringCache(getClass().getSimpleName(), 32);

    public final int channelId = 1;

    /** Poll interval setting; above 100 every (period / 100)-th cycle is skipped. */
    public int period = 100;

    /** Periodic worker: steps the level and resends the balance when they change. */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // While the CAN bus is disabled nothing runs, not even the tick counter.
            if (!CanBusState.isEnabled()) {
                return;
            }
            // Every 10th tick forces refreshAll, so level and balance are resent even when nothing
            // changed; this check comes before the period skip.
            CanbusSettingsSync.this.tickCounter++;
            if (CanbusSettingsSync.this.tickCounter == 10) {
                CanbusSettingsSync.this.tickCounter = 0;
                CanbusSettingsSync.this.refreshAll();
            }

            // Skip every (period / 100)-th cycle.
            if (CanbusSettingsSync.this.period > 100) {
                CanbusSettingsSync canbusSettingsSync = CanbusSettingsSync.this;
                // Example: period 300 gives 300/100 = 3, so every third counted tick returns here;
                // with period 150 the quotient is 1, so every tick above 100 returns.
                canbusSettingsSync.cycleCount = canbusSettingsSync.cycleCount + 1;
                if (CanbusSettingsSync.this.cycleCount == CanbusSettingsSync.this.period / 100) {
                    CanbusSettingsSync.this.cycleCount = 0;
                    return;
                }
            }

            // The target follows the EQ setting only while ACC and MCU are on and loopIndex is not 1.
            int acc = DataState.accOn;
            int mcuOn = DataState.mcuOn;
            int loopIndex = EqState.loopIndex;
            if (acc != 0 && mcuOn != 0 && loopIndex != 1) {
                // EQ channelCount is clamped to 0..36 and used as a levelTable index; channelCount
                // 40 becomes index 36, which gives 45.
                CanbusSettingsSync.targetLevel = CanbusSettingsSync.levelTable[IntClamp.clamp(EqState.channelCount, 0, 36)];
            } else {
                // levelTable[0] is 0, so the level falls to zero when ACC or the MCU is off or
                // loopIndex is 1.
                CanbusSettingsSync.targetLevel = CanbusSettingsSync.levelTable[0];
            }

            // Level target or flag changed -> step the level.
            if (CanbusSettingsSync.this.settings.levelEnabled == 1
                    && (CanbusSettingsSync.currentLevel != CanbusSettingsSync.targetLevel
                    || CanbusSettingsSync.flagBit != loopIndex)) {
                // The flag is stored before stepLevel so that stepLevel sets or clears bit 7 using
                // the new loopIndex.
                CanbusSettingsSync.flagBit = loopIndex;
                CanbusSettingsSync.this.stepLevel();
            }

            // Band change -> resend balance.
            if (CanbusSettingsSync.this.settings.balanceEnabled == 1) {
                // Refreshes highBand and lowBand from the EQ state; setRearLevel ignores its
                // argument, so null is allowed.
                CanbusSettingsSync.this.setRearLevel(null);
                // Balance is queued only on a change here; the forced refreshAll every 10 ticks
                // covers repeats.
                if (CanbusSettingsSync.frontBalance != CanbusSettingsSync.highBand
                        || CanbusSettingsSync.rearBalance != CanbusSettingsSync.lowBand) {
                    CanbusSettingsSync.frontBalance = CanbusSettingsSync.highBand;
                    CanbusSettingsSync.rearBalance = CanbusSettingsSync.lowBand;
                    CanbusSettingsSync.this.sendBalance();
                }
            }
        }
    };
    /**
     * Counter for the period skip in pollTask, reset to 0 each time a tick is skipped.
     */
    public int cycleCount = 0;

    /**
     * Sets EqState.filteredValue from the upper 16 bits of CanBusState.lastSource: 30 when they
     * equal 2, otherwise 18; for example 0x00020005 gives 2 and so 30.
     */
    @Override
    public void initVolume() {
        if (((CanBusState.lastSource >> 16) & 0xFFFF) != 2) {
            EqState.filteredValue = 18;
        } else {
            EqState.filteredValue = 30;
        }
    }

    /**
     * Clamps EQ lineWidth and jitterLimit to 0..16 and maps them through bandTable into highBand
     * and lowBand, so lineWidth 14 gives 17; nothing changes unless the bus is enabled and balance
     * is on, and the array argument is not read.
     */
    @Override
    public void setRearLevel(int[] r) {
        if (CanBusState.isEnabled() && this.settings.balanceEnabled == 1) {
            highBand = bandTable[IntClamp.clamp(EqState.lineWidth, 0, 16)];
            lowBand = bandTable[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
        }
    }

    /**
     * Registers the tasks and sets the settings flags from CanBusState.lockState: only lockState 2
     * turns on level, balance and EQ, and only then, with the bus enabled, does it seed
     * commandQueue, start pollTask and listen for EQ channel updates. init runs before addTickTask
     * and refreshAll so that the first queued values find their DelayedCommand.
     */
    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.refreshTask);
            CanbusFactory.addToQueueJ(this.resetTask);
            EventBus.radioUpdates.addListener(this.refreshTask, 1);
        }
        // The cache is registered before its first loadInt, and sendSource then restores the
        // persisted source at startup.
        this.pollTimer.register();
        sendSource(this.pollTimer.loadInt(1, 1));
        ChannelTable.eventBus.addListener(this.brightnessTask, 1);
        if (CanBusState.lockState != 2) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.mode = 0;
            this.settings.version = 1;
            this.settings.type = 0;
            this.settings.levelEnabled = 0;
            this.settings.balanceEnabled = 0;
            this.settings.eqEnabled = 0;
        } else {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.mode = 0;
            this.settings.version = 1;
            this.settings.type = 0;
            this.settings.levelEnabled = 1;
            this.settings.balanceEnabled = 1;
            this.settings.eqEnabled = 1;
            if (CanBusState.isEnabled()) {
                init();
                CanbusKeys.addTickTask(this.pollTask);
                refreshAll();
                EqChannels.updates.addListener(this.updateTask, 1);
            }
        }
        this.settings.status = 0;
        // Clock sync is queued whatever the lock state or bus state.
        CanbusFactory.addToQueueJ(this.clockSyncTask);
    }

    /**
     * what 1 sends two ints as a 2-byte frame when hasLength accepts the array; what 1005 moves
     * ints[0] by 4, adding for values up to 4 and subtracting above, so 2 becomes 6 and 7 becomes
     * 3; what 2 passes ints[0] to sendSource; any other code is ignored. The type -124 has the
     * same low byte as 132.
     */
    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] str) {
        if (what == 1) {
            if (hasLength(ints, 2)) {
                SerialDeviceSetup.sendMcuData(FRAME_SYNC, 132, 2, ints[0], ints[1]);
                return;
            }
            return;
        }
        switch (what) {
            case 1005:
                if (ints != null && ints.length > 0) {
                    if (ints[0] <= 4) {
                        SerialDeviceSetup.sendMcuData(FRAME_SYNC, -124, 2, 1, ints[0] + 4);
                        return;
                    } else {
                        SerialDeviceSetup.sendMcuData(FRAME_SYNC, -124, 2, 1, ints[0] - 4);
                        return;
                    }
                }
                return;
            case 2:
                sendSource(ints[0]);
                return;
            default:
                return;
        }
    }

    /**
     * data[length] is the command byte and the payload starts at length + 2; count is used as the
     * payload size plus 2 when the name string is read, and unknown commands are ignored.
     */
    @Override
    public void parseFrame(byte[] data, int length, int count) {
        int cmd = data[length] & 255;
        switch (cmd) {
            case 32:
                parseKeyLight(data, length, count);
                return;
            case 33:
                parseMcuStatus(data, length, count);
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Rear sectors from left to right, each raw code converted by mapSourceCode.
                    MainControl.setRearRadarLeft(mapSourceCode(data[length + 2] & 255));
                    MainControl.setRearRadarLeftMid(mapSourceCode(data[length + 3] & 255));
                    MainControl.setRearRadarRightMid(mapSourceCode(data[length + 4] & 255));
                    MainControl.setRearRadarRight(mapSourceCode(data[length + 5] & 255));
                    return;
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    MainControl.setFrontRadarLeft(mapSourceCode(data[length + 2] & 255));
                    MainControl.setFrontRadarLeftMid(mapSourceCode(data[length + 3] & 255));
                    MainControl.setFrontRadarRightMid(mapSourceCode(data[length + 4] & 255));
                    MainControl.setFrontRadarRight(mapSourceCode(data[length + 5] & 255));
                    return;
                }
                return;
            case 36:
                // wheelKeys keeps the sign of the byte, but only bits 0..5 are read, so the sign
                // extension has no effect.
                int wheelKeys = data[length + 3];
                // When reverseFlag is set, bits 0 and 1 go to params 2 and 1 instead of 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, wheelKeys & 1);
                    CanbusFactory.sendParam(2, (wheelKeys >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (wheelKeys >> 1) & 1);
                    CanbusFactory.sendParam(2, wheelKeys & 1);
                }
                CanbusFactory.sendParam(3, (wheelKeys >> 2) & 1);
                CanbusFactory.sendParam(4, (wheelKeys >> 3) & 1);
                CanbusFactory.sendParam(5, (wheelKeys >> 4) & 1);
                CanbusFactory.sendParam(0, (wheelKeys >> 5) & 1);
                return;
            default:
                switch (cmd) {
                    case 39:
                        if (CanBusState.isEnabled()) {
                            // Raw byte as a signed offset of 10 per step around 1000: 0x05 gives
                            // 1050, while 0xFB (251, bit 7 set) gives (251-256)*10+1000 = 950.
                            int rpm = data[length + 2] & 255;
                            if ((rpm & 128) != 0) {
                                rpm = (rpm - 256) * 10 + 1000;
                            } else {
                                rpm = (rpm * 10) + 1000;
                            }
                            MainControl.setEngineSpeed(rpm);
                            return;
                        }
                        return;
                    default:
                        return;
                    case 41:
                        if (CanBusState.isEnabled()) {
                            byte value = data[length + 2];
                            return;
                        }
                        return;
                    case 48:
                        // The name covers count - 2 bytes from length + 2 and is decoded with the
                        // platform default charset.
                        CanbusFactory.setDisplayName(new String(data, length + 2, count - 2));
                        return;
                    case 80:
                        // The top two bits of payload byte 0; the & 3 removes the sign extension
                        // of the byte shift, so gear is 0..3, and any nonzero value sets the
                        // reverse state.
                        int gear = (data[length + 2] >> 6) & 3;
                        if (gear != 0) {
                            CanbusFactory.setArmBackCar(1);
                        } else if (gear == 0) {
                            CanbusFactory.setArmBackCar(0);
                        }
                        // The same two-bit value also goes out raw as param 1013.
                        CanbusFactory.sendParam(1013, (data[length + 2] >> 6) & 3);
                        int[] usPark = new int[1];
                        // Payload byte 1 is split into bit 7 (sent as a one-element array on 100),
                        // bit 6, bits 3..4 and bits 0..1.
                        usPark[0] = (data[length + 3] >> 7) & 1;
                        CanbusFactory.sendParams(100, usPark);
                        CanbusFactory.sendParam(101, (data[length + 3] >> 6) & 1);
                        CanbusFactory.sendParam(102, (data[length + 3] >> 3) & 3);
                        CanbusFactory.sendParam(103, (data[length + 3] >> 0) & 3);
                        return;
                }
        }
    }

    /** Maps steering-wheel key frames to key press and release events. */
    private void parseKeyLight(byte[] data, int length, int count) {
        // p is the key code and q the press count, both as unsigned bytes.
        if (CanBusState.isEnabled()) {
            int p = data[length + 2] & 255;
            int q = data[length + 3] & 255;
            this.statusByte = p;
            // Linear search; with no match, i ends at keyMap.length and matchedIndex keeps its old
            // value.
            int i = 0;
            while (i < keyMap.length) {
                if (statusByte != keyMap[i][0]) {
                    i++;
                    continue;
                }
                if (statusByte != 0) {
                    this.matchedIndex = i;
                }
                break;
            }

            // Send the key q times pressed (0), then once released (1).
            switch (statusByte) {
                // These codes skip keyMap and send key 7 directly; q = 3 gives three presses and
                // one release, q = 0 only the release.
                case 129:
                case 138:
                    for (int i3 = 0; i3 < (q & 255); i3++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                case 50:
                case 59:
                case 61:
                case 130:
                case 139:
                    for (int i3 = 0; i3 < (q & 255); i3++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                    return;
                case 60:
                    for (int i3 = 0; i3 < (q & 255); i3++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                case 62:
                    for (int i3 = 0; i3 < (q & 255); i3++) {
                        CanbusKeys.sendKey(31, 0);
                    }
                    CanbusKeys.sendKey(31, 1);
                    return;
                case 63:
                    for (int i3 = 0; i3 < (q & 255); i3++) {
                        CanbusKeys.sendKey(30, 0);
                    }
                    CanbusKeys.sendKey(30, 1);
                    return;
                default:
                    // For other codes a nonzero count sends a single press of the mapped key, and
                    // only when the code was found; the release comes later from a frame with
                    // count 0.
                    if ((q & 255) != 0) {
                        if (i < keyMap.length) {
                            CanbusKeys.sendKey(keyMap[i][1], 0);
                            return;
                        }
                        return;
                    }
                    // Count 0 releases the key stored in matchedIndex, then sets it to 255, which
                    // is past the 47 keyMap entries, so a second count-0 frame sends nothing.
                    boolean isRelevant = this.matchedIndex < keyMap.length;
                    if (isRelevant && this.matchedIndex != 255) {
                        CanbusKeys.sendKey(keyMap[this.matchedIndex][1], 1);
                    }
                    this.matchedIndex = 255;
                    return;
            }
        }
    }

    /**
     * Copies status bits from two payload bytes to numbered params: byte 0 bits 7, 6, 5, 3, 2 and
     * 0, and byte 1 bits 7, 6, 5 and its low nibble. Payload bytes 2 and 3 go to params 27 and 28,
     * swapped when the boolean system property read here is true.
     */
    private void parseMcuStatus(byte[] data, int length, int count) {
        byte firstByte = data[length + 2];
        CanbusFactory.sendParam(10, (firstByte >> 7) & 1);
        CanbusFactory.sendParam(53, (firstByte >> 6) & 1);
        CanbusFactory.sendParam(12, (firstByte >> 5) & 1);
        CanbusFactory.sendParam(13, (firstByte >> 3) & 1);
        CanbusFactory.sendParam(14, (firstByte >> 2) & 1);
        CanbusFactory.sendParam(65, (firstByte >> 0) & 1);
        byte secondByte = data[length + 3];
        CanbusFactory.sendParam(18, (secondByte >> 7) & 1);
        CanbusFactory.sendParam(19, (secondByte >> 6) & 1);
        CanbusFactory.sendParam(20, (secondByte >> 5) & 1);
        CanbusFactory.sendParam(21, (secondByte >> 0) & 0xf);
        if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            CanbusFactory.sendParam(27, data[length + 4] & 255);
            CanbusFactory.sendParam(28, data[length + 5] & 255);
            return;
        }
        CanbusFactory.sendParam(27, data[length + 5] & 255);
        CanbusFactory.sendParam(28, data[length + 4] & 255);
    }

    /**
     * Undoes each registration made in onInit, including countdownTask in case a countdown is
     * running.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.refreshTask);
        CanbusFactory.removeFromQueueJ(this.resetTask);
        EventBus.radioUpdates.removeListener(this.refreshTask);
        CanbusFactory.removeFromQueueJ(this.clockSyncTask);
        CanbusKeys.removeTickTask(this.pollTask);
        EqChannels.updates.removeListener(this.updateTask);
        ChannelTable.eventBus.removeListener(this.brightnessTask);
        CanbusKeys.removeRepeatTask(this.countdownTask);
    }

    /**
     * Same clamp and lookup as pollTask; the next tick pollTask does not skip sets targetLevel
     * again, so this value holds only until then.
     */
    @Override
    public void setTempValue(int value) {
        if (CanBusState.isEnabled() && this.settings.levelEnabled == 1) {
            targetLevel = levelTable[IntClamp.clamp(value, 0, 36)];
        }
    }

    /** Builds and sends the media status frame for the current source. */
    public final void sendStatusReport() {
        // Bytes 0..1 are a fixed header, 2..3 come from fillStatusBytes, and 4..9 depend on
        // DataState.currentAppId; the ten values are then put behind FRAME_SYNC.
        int[] state = new int[10];
        state[0] = 192;
        state[1] = 8;
        fillStatusBytes(state);
        int source = DataState.currentAppId;
        // For app id 1, bands 65536..65538 become 1..3 and have 65536 taken off the preset value,
        // bands 0 and 1 become 17 and 18, and any other band leaves byte 4 at 0.
        if (source == 1) {
            int bcd = radio.TimeState.frequency;
            int freq = radio.TimeState.preset;
            int band = radio.TimeState.band;
            if (band == 65536) {
                state[4] = 1;
                freq -= 65536;
            } else if (band == 65537) {
                state[4] = 2;
                freq -= 65536;
            } else if (band == 65538) {
                state[4] = 3;
                freq -= 65536;
            } else if (band == 0) {
                state[4] = 17;
            } else if (band == 1) {
                state[4] = 18;
            }
            // The frequency value goes out low byte first.
            state[5] = bcd & 255;
            state[6] = (bcd >> 8) & 255;
            // The preset becomes 1..6: 8 gives 2, 12 gives 0 and then 6, while 0 stays 0.
            int track = freq % 6;
            if (track == 0 && freq != 0) {
                track = 6;
            }
            state[7] = track;
            state[8] = 0;
            state[9] = 0;
        } else if (source != 2 && source != 5 && source != 6 && source != 7) {
            switch (source) {
                case 4:
                    int elapsed = TimeState.track;
                    // Track number high byte first; total seconds are split into hours, minutes
                    // and seconds, so 3725 gives 1, 2, 5.
                    state[4] = (elapsed >> 8) & 255;
                    state[5] = elapsed & 255;
                    state[6] = 0;
                    int total = TimeState.playTime;
                    state[7] = total / 3600;
                    state[8] = (total % 3600) / 60;
                    state[9] = total % 60;
                    break;
                case 8:
                case 9:
                    int st = DataState.musicTrack;
                    state[4] = (st >> 8) & 255;
                    state[5] = st & 255;
                    state[6] = 0;
                    int total2 = DataState.musicTime;
                    state[7] = total2 / 3600;
                    state[8] = (total2 % 3600) / 60;
                    state[9] = total2 % 60;
                    break;
            }
        } else {
            state[4] = 0;
            state[5] = 0;
            state[6] = 0;
            state[7] = 0;
            state[8] = 0;
            state[9] = 0;
        }

        // The ten state values are copied behind the sync byte and sent as one 11-int frame.
        int[] frame = new int[11];
        frame[0] = FRAME_SYNC;
        for (int i = 0; i < 10; i++) {
            frame[i + 1] = state[i];
        }
        SerialDeviceSetup.sendMcuData(frame);
    }

    /**
     * Writes bytes 2 and 3 from the current app id, so the array needs at least four elements;
     * sendStatusReport passes ten.
     */
    public final void fillStatusBytes(int[] frame) {
        if (frame != null && frame.length >= 3) {
            switch (DataState.currentAppId) {
                case 1:
                    frame[2] = 1;
                    frame[3] = 1;
                    return;
                case 2:
                    frame[2] = 11;
                    frame[3] = 0;
                    return;
                case 4:
                    // For app 4, media types 2 and 3 give the same pair as ids 8 and 10, type 1
                    // gives its own pair, and any other type leaves bytes 2..3 as they were.
                    int subBand = TimeState.mediaType;
                    if (subBand == 1) {
                        frame[2] = 2;
                        frame[3] = 19;
                        return;
                    } else if (subBand != 2) {
                        if (subBand == 3) {
                            frame[2] = 8;
                            frame[3] = 19;
                            return;
                        }
                        return;
                    } else {
                        frame[2] = 8;
                        frame[3] = 19;
                        return;
                    }
                case 5:
                    frame[2] = 7;
                    frame[3] = 48;
                    return;
                case 6:
                    frame[2] = 12;
                    frame[3] = 34;
                    return;
                case 7:
                    frame[2] = 6;
                    frame[3] = 18;
                    return;
                case 8:
                case 10:
                    frame[2] = 8;
                    frame[3] = 19;
                    return;
                default:
                    frame[2] = 12;
                    frame[3] = 48;
                    return;
            }
        }
    }

    /**
     * Records the source, publishes it as param 98, writes it to the cache only when the cached
     * value differs, then sends an 8-byte frame with a leading 2, the source and six zeros.
     */
    public void sendSource(int source) {
        lastSent = source;
        CanbusFactory.sendParam(98, source);
        int saved = this.pollTimer.loadInt(1, 1);
        if (saved != lastSent) {
            this.pollTimer.setCachedInt(1, lastSent);
        }
        SerialDeviceSetup.sendMcuData(FRAME_SYNC, 198, 8, 2, source, 0, 0, 0, 0, 0, 0);
    }

    /** Seeds the two command-queue entries (balance + level). */
    public final void init() {
        // Both commands post with a 100 ms delay; id 1 carries balance and id 2 the level,
        // matching the ids used by sendBalance and stepLevel.
        commandQueue.put(1, new DelayedCommand(1, 100));
        commandQueue.put(2, new DelayedCommand(2, 100));
    }

    /**
     * Replies with the cached slot values for masks 0..103; a mask outside that range sends
     * nothing.
     */
    @Override
    public void registerCallbackWithMask(Request request, int callbackMask, int dataMask) {
        if (callbackMask >= 0 && callbackMask < 104) {
            ModuleCallbackList.sendInts(request, callbackMask, CanBusState.slotValues[callbackMask]);
        }
    }

    /**
     * Returns null for every query.
     */
    @Override
    public ModuleData queryState(int sourceCode, int[] codes, float[] floats, String[] names) {
        return null;
    }

    /**
     * Converts a raw radar sector code for MainControl: 1 to 4 give 0, 3, 6 and 9, while 0, 5 and
     * any other value give 15.
     */
    public final int mapSourceCode(int value) {
        switch (value) {
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            case 5:
            default:
                return 15;
        }
    }

    /**
     * Both calls only queue values; the DelayedCommand entries send them after their delay.
     */
    public final void refreshAll() {
        stepLevel();
        sendBalance();
    }

    /** Moves the current level one step toward the target and queues it. */
    public final synchronized void stepLevel() {
        // No step is made while the level is off or ACC is off; currentLevel then keeps its value.
        if (settings.levelEnabled == 0) {
            return;
        }
        if (DataState.accOn == 0) {
            return;
        }
        // One unit per call, so going from 0 to a target of 21 takes 21 calls; each step resets
        // tickCounter.
        if (CanbusSettingsSync.currentLevel < CanbusSettingsSync.targetLevel) {
            CanbusSettingsSync.currentLevel = CanbusSettingsSync.currentLevel + 1;
            tickCounter = 0;
        } else if (CanbusSettingsSync.currentLevel > CanbusSettingsSync.targetLevel) {
            CanbusSettingsSync.currentLevel = CanbusSettingsSync.currentLevel - 1;
            tickCounter = 0;
        } else {
            CanbusSettingsSync.currentLevel = CanbusSettingsSync.targetLevel;
        }
        // Bit 7 carries the flag.
        if (CanbusSettingsSync.flagBit == 1) {
            // Level 21 with the flag gives 21|128 = 149; levelTable tops out at 45, so & 127
            // leaves the level unchanged.
            queueLevel(2, CanbusSettingsSync.currentLevel | 128);
        } else {
            queueLevel(2, CanbusSettingsSync.currentLevel & 127);
        }
    }

    /** Queues the front/rear balance values. */
    public final synchronized void sendBalance() {
        if (settings.balanceEnabled == 0) {
            return;
        }
        // A level of 0 gives mode 1 in queueCommand; the last three arguments are fixed at 10.
        queueCommand(1, CanbusSettingsSync.level,
                CanbusSettingsSync.frontBalance, CanbusSettingsSync.rearBalance, 10, 10, 10);
    }

    /** Schedules a value change on key {@code id}. */
    public static void queueLevel(int id, int mode) {
        // Does nothing for an id that init has not seeded.
        DelayedCommand command = commandQueue.get(id);
        if (command != null) {
            command.schedulePending(mode);
        }
    }

    /** Schedules a 6-param change on key {@code id}. */
    public static void queueCommand(int id, int levelValue, int front, int rear, int mid, int low, int high) {
        DelayedCommand command = commandQueue.get(id);
        if (command != null) {
            // Mode is inverted: a levelValue of zero gives subMode 1, any other value 0.
            command.scheduleParams(levelValue == 0 ? 1 : 0, front, rear, mid, low, high);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Inner class: debounced command posted through KeepAliveHandler
    // ─────────────────────────────────────────────────────────────────────
    public static class DelayedCommand implements Runnable {
        public final int kind;           // 1 = balance params, 2 = level value
        public final int delayMs;        // post delay
        /**
         * Level byte sent by kind 2; when several calls come within one delay, the last value
         * written is the one sent.
         */
        public int pendingValue;
        public int subMode;
        public int frontValue, rearValue, midValue, lowValue, highValue;
        /**
         * True while a post is pending; run clears it, so the next schedule call posts again,
         * while calls before that only update the stored values.
         */
        public boolean scheduled = false;

        public DelayedCommand(int kind, int delayMs) {
            this.kind = kind;
            this.delayMs = delayMs;
        }

        /** Stores a new value and posts the handler (de-bounced). */
        public synchronized void schedulePending(int value) {
            // Example: calls with 5, 6 and 7 within one delay post once, and the frame carries 7.
            pendingValue = value;
            if (!scheduled) {
                scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, delayMs);
            }
        }

        /** Stores 6 params and posts the handler (de-bounced). */
        public synchronized void scheduleParams(int mode, int front, int rear, int mid, int low, int high) {
            subMode = mode;
            rearValue = rear;
            frontValue = front;
            midValue = mid;
            lowValue = low;
            highValue = high;
            if (!scheduled) {
                scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, delayMs);
            }
        }

        /**
         * Synchronized like the schedule methods, so values and the flag change together; kind 2
         * sends pendingValue as one byte, and any other kind sends six bytes: 0, front, rear and
         * three fixed 10s.
         */
        @Override
        public synchronized void run() {
            if (kind == 2) {
                SerialDeviceSetup.sendMcuData(CanbusSettingsSync.FRAME_SYNC, 196, 1, pendingValue);
                scheduled = false;
                return;
            }
            SerialDeviceSetup.sendMcuData(CanbusSettingsSync.FRAME_SYNC, 199, 6, 0, frontValue, rearValue, 10, 10, 10);
            scheduled = false;
        }
    }
}
