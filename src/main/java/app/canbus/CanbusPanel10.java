/*
 * Translates between one vehicle's CAN-bus frames and the rest of the app. parseFrame checks each
 * incoming frame against requiredBytes and then uses its first byte to choose a decoder. The
 * decoders turn the frame into sendParam values, key presses, radar updates, reverse-camera state
 * or an outside temperature. Outgoing data comes from sendValues and from Runnables driven by
 * timers, queues and notifiers, and every frame handed to CanSender.SerialDeviceSetup.sendMcuData
 * starts with 227 (written as -29 in the two text builders). onInit chooses which of those
 * Runnables to register based on CarConfig.carId, and onRelease undoes those registrations. Any
 * new registration therefore has to be added to both methods. Shared state lives in instance
 * fields (pending key rows, hold and retry counters, the last phone and clock values sent) and in
 * static level fields that the volume-sync path reads.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.core.AppContext;
import app.canbus2.ControlHub;
import app.control.CanControl;
import app.settings.AppContext2;
import app.bluetooth.AppState;
import app.sound.CarSettingsBus;
import app.radio2.AudioSettings;
import app.dvd.AlarmState;
import app.util.CallbackUtil;
import app.util.HandlerTask;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.PrefIntStringCache;
import app.util.RemovableHandler;
import app.util.SparseObjectArray;
import protocol.CanSender;

import java.io.UnsupportedEncodingException;

import util.log.LogType;

public class CanbusPanel10 extends BaseModule {
    /**
     * Reverse-camera grace counter. Frame 36 sets it to 20 when the reverse bit rises, and
     * countdownTask lowers it once per tick. A falling edge that arrives while it is still above 0
     * defers the camera release by 4000 ms.
     */
    public int countdown = 0;
    /**
     * Runs as a tick task from the rising reverse edge until the camera is released. It only
     * decrements, so the value can pass below zero, which the frame-36 check for countdown > 0
     * treats the same as zero.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            CanbusPanel10.this.countdown--;
        }
    };
    /**
     * Holds off status frames after a limit frame. holdResetTask sets it to 4, and each holdTask
     * run lowers it. Example: after a reset, runs bring it to 3, 2, 1 and then 0, and that fourth
     * run sends the status again. Once it is 0, every holdTask run sends a status frame.
     */
    public int holdCounter = 0;
    /**
     * Registered both on the J queue and on the status notifier, so the status frame is rebuilt
     * from whichever source fires.
     */
    public Runnable holdTask = new Runnable() {
        @Override
        public void run() {
            if (CanbusPanel10.this.holdCounter > 0) {
                CanbusPanel10.this.holdCounter--;
            }
            if (CanbusPanel10.this.holdCounter == 0) {
                CanbusPanel10.this.sendStatus();
            }
        }
    };
    /**
     * Fired by EQ timers D and E. It sends the current limit frame at once and sets holdCounter so
     * the next three holdTask runs skip sendStatus.
     */
    public Runnable holdResetTask = new Runnable() {
        @Override
        public void run() {
            CanbusPanel10.this.holdCounter = 4;
            CanbusPanel10.this.sendLimit();
        }
    };
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Maps BtState.phoneState to a tag index: states 1, 2 and 6 give 2, states 3, 4 and 5 give 1,
     * and anything else gives 0. It sends a tagged text frame only when the index or the phone
     * number differs from what was last sent.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            int callState = AppState.BtState.phoneState;
            // The flag is true for the same states 3, 4 and 5 that give index 1.
            boolean nightMode = callState == 5 || callState == 3 || callState == 4;
            int index = 0;
            if (callState == 1 || callState == 2 || callState == 6) {
                index = 2;
            } else if (callState == 3 || callState == 4 || callState == 5) {
                index = 1;
            }
            boolean changed = false;
            if (CanbusPanel10.this.lastTemp != index) {
                CanbusPanel10.this.lastTemp = index;
                changed = true;
            }
            // lastText is never null because a null number is stored as "", so equals can be
            // called on it safely. A null number alone does not mark a change.
            if (!CanbusPanel10.this.lastText.equals(AppState.BtState.phoneNumber)) {
                CanbusPanel10.this.lastText = AppState.BtState.phoneNumber;
                if (CanbusPanel10.this.lastText == null) {
                    CanbusPanel10.this.lastText = "";
                } else {
                    changed = true;
                }
            }
            if (changed) {
                CanbusPanel10 canbusPanel10 = CanbusPanel10.this;
                canbusPanel10.sendTaggedText(canbusPanel10.lastTemp, CanbusPanel10.this.lastText);
                // When the flag flips after a send, lastTemp is forced to 0. The next run with an
                // unchanged nonzero index then counts as a change and resends. Example: state 3
                // gives index 1 and flips the flag, and the following notification sees 1 != 0 and
                // sends again.
                if (CanbusPanel10.this.nightMode != nightMode) {
                    CanbusPanel10.this.nightMode = nightMode;
                    CanbusPanel10.this.lastTemp = 0;
                }
            }
        }
    };
    /**
     * Added as a tick task only for carId 10355143 in onInit. It recomputes targetLevel and, when
     * volume sync is on and the levels differ, nudges the level by one step.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Runs when CarConfig is active, or when it is inactive but subType is 32 or 34. Every
            // other case returns here.
            if (!CarConfig.isActive()) {
                int subType = CarConfig.subType;
                if (subType != 32 && subType != 34) {
                    return;
                }
            }
            // Skips one tick out of every pollInterval/100 ticks. With the default of 200 that
            // divisor is 2: pollCount goes 0 to 1 and the tick proceeds, then 1 to 2 and the tick
            // resets the count and returns, so every second tick is skipped. An interval of 100 or
            // less disables the skipping.
            if (CanbusPanel10.this.pollInterval > 100) {
                CanbusPanel10.this.pollCount++;
                if (CanbusPanel10.this.pollCount == CanbusPanel10.this.pollInterval / 100) {
                    CanbusPanel10.this.pollCount = 0;
                    return;
                }
            }
            // With ACC and MCU both on and loopIndex not 1, the target is channelCount clamped to
            // 0..36. levelValues is an identity table, so the clamp only keeps the index in range.
            // In every other case the target is level 0.
            if (AppContext2.DataState.accOn != 0 && AppContext2.DataState.mcuOn != 0 && CarSettingsBus.EqState.loopIndex != 1) {
                setTargetLevel(levelValues[IntClamp.clamp(CarSettingsBus.EqState.channelCount, 0, 36)]);
            } else {
                setTargetLevel(levelValues[0]);
            }
            // The static currentLevel is updated from frame -109. That makes this loop step toward
            // the target one change per poll until the bus reports the target level.
            if (CanbusPanel10.this.settings.volumeSync == 1 && currentLevel != targetLevel) {
                CanbusPanel10.this.applyLevelChange();
            }
        }
    };
    public int pollCount = 0;
    public int pollInterval = 200;
    /**
     * Counts how many refreshTask runs remain. startTask resets it to 5, and refreshTask resets it
     * to 5 again when it stops.
     */
    public int retryCount = 0;
    /**
     * Timer task armed by startTask. Each run first decrements retryCount, so starting from 5 the
     * runs at 4, 3, 2 and 1 transmit. The fifth run reaches 0, removes itself and sends nothing.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusPanel10 canbusPanel10 = CanbusPanel10.this;
            canbusPanel10.retryCount--;
            if (CanbusPanel10.this.retryCount <= 0) {
                ControlHub.CanbusKeys.removeTimerTask(CanbusPanel10.this.refreshTask);
                CanbusPanel10.this.retryCount = 5;
                return;
            }
            // Reports the current ACC state on every active run, whether it is on or off.
            CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 129, 1, AppContext2.DataState.accOn});
            if (AppContext2.DataState.accOn == 1) {
                // Re-publishes the power state saved in settings18 slot 1 (0 when nothing has been
                // saved), then sends a per-car code chosen by carId. A carId that is not listed
                // sends no code frame.
                CanbusPanel10.this.applyPowerStateValue(CanbusPanel10.this.settings18.loadInt(1, 0));
                switch (CarConfig.carId) {
                    case 1573316:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 1});
                        break;
                    case 1638852:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 2});
                        break;
                    case 1704388:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 3});
                        break;
                    case 1769924:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 4});
                        break;
                    case 1835460:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 5});
                        break;
                    case 1900996:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 6});
                        break;
                    case 1966532:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 7});
                        break;
                    case 2032068:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 8});
                        break;
                    case 3998148:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 9});
                        break;
                    case 4063684:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 10});
                        break;
                    case 4129220:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 11});
                        break;
                    case 5046724:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 12});
                        break;
                    case 5112260:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 13});
                        break;
                    case 6816199:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 21});
                        break;
                    case 6881735:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 22});
                        break;
                    case 6947271:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 32});
                        break;
                    case 7012807:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 33});
                        break;
                    case 7078343:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 14});
                        break;
                    case 10355143:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 34});
                        break;
                    case 11600327:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 15});
                        break;
                    case 11665863:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 16});
                        break;
                    case 11731399:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 17});
                        break;
                    case 11796935:
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 18});
                        break;
                }
            }
        }
    };
    /**
     * Notifier callback for either text line. In app 8 it sends both lines under descriptors -48
     * and -47. In any other app it sends a single space on both, so the display never keeps text
     * from app 8.
     */
    public Runnable sendAirTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (AppContext2.DataState.currentAppId == 8) {
                    CanbusPanel10.this.sendText((byte) -48, AppContext2.DataState.textLine1);
                    CanbusPanel10.this.sendText((byte) -47, AppContext2.DataState.textLine2);
                } else {
                    CanbusPanel10.this.sendText((byte) -48, " ");
                    CanbusPanel10.this.sendText((byte) -47, " ");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * EventBus callback registered in onInit. It arms refreshTask, publishes param 175 as 0 (frame
     * -109 sets it to 1 for cars other than 10355143) and gives refreshTask its five-step budget.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.addTimerTask(CanbusPanel10.this.refreshTask);
            CanbusFactory.sendParam(175, 0);
            CanbusPanel10.this.retryCount = 5;
        }
    };
    /**
     * Index of the subTable row for the last pressed steering key, or 255 after a release. A
     * release frame reads it to choose which key to let go.
     */
    public int subIndex;
    public int subValue = 0;
    /**
     * Each row pairs an incoming key code from frame 32 with the key code passed to sendKey. Rows
     * are searched in order, and the first match wins.
     */
    public int[][] subTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{21, 6}, new int[]{22, 16}, new int[]{23, 12}, new int[]{24, 13}};
    /**
     * Index of the mainTable row from the last press in frame 16, or 255 once that press has been
     * released.
     */
    public int mainIndex;
    public int mainValue = 0;
    /**
     * Incoming codes from frame 16 paired with outgoing key codes. Several incoming codes share an
     * output: 73 and 74 both give 58, and 75 and 76 both give 1. Codes 1, 2, 5 and 6 are listed,
     * but the repeat branch in parseFrame handles those before this table is used for sending.
     */
    public int[][] mainTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 30}, new int[]{6, 31}, new int[]{7, 16}, new int[]{8, 0}, new int[]{9, 21}, new int[]{10, 54}, new int[]{11, 53}, new int[]{12, 66}, new int[]{13, 65}, new int[]{14, 64}, new int[]{15, 6}, new int[]{16, 25}, new int[]{17, 1}, new int[]{49, 40}, new int[]{50, 41}, new int[]{51, 42}, new int[]{52, 43}, new int[]{53, 44}, new int[]{54, 45}, new int[]{63, 13}, new int[]{66, 72}, new int[]{67, 71}, new int[]{68, 31}, new int[]{69, 30}, new int[]{70, 62}, new int[]{72, 55}, new int[]{73, 58}, new int[]{74, 58}, new int[]{75, 1}, new int[]{76, 1}, new int[]{77, 5}, new int[]{78, 4}, new int[]{79, 3}, new int[]{80, 64}};
    /**
     * Flips between 0 and 1 on each press of key 241 and is published as param 165.
     */
    public int toggle = 0;
    /**
     * Per-class preference cache whose slot 1 holds the power state. It is registered in onInit
     * and released in onRelease, so it must not be read outside that window.
     */
    public PrefIntStringCache settings18 = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public boolean nightMode = false;
    /**
     * The -1 start value differs from every index modeTask can compute (0 to 2), so the first
     * phone update always counts as a change.
     */
    public int lastTemp = -1;
    public String lastText = "";
    /**
     * Queued for every carId except the three forced-landscape ones. It sends the clock at most
     * once per 10-second bucket, plus once whenever the 12/24-hour setting changes.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Changes every 10 seconds
            long timeBucket = now.toMillis(false) / 10000L;
            // Gives 1 when the user's system setting is 12-hour; the value doubles as bit 6 of the
            // flag byte.
            int is12Hour = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            if (CanbusPanel10.this.lastClockTick != timeBucket || CanbusPanel10.this.lastTimeFormat != is12Hour) {
                CanbusPanel10.this.lastClockTick = timeBucket;
                CanbusPanel10.this.lastTimeFormat = is12Hour;
                boolean isPm = false;
                // Hours above 12 are reduced, and the PM flag is set. Example: 15:07 in 12-hour
                // mode is sent as hour 3 with flags 128|64. Hour 12 stays 12 with no PM flag, and
                // hour 0 stays 0.
                if (is12Hour != 0 && now.hour > 12) {
                    now.hour -= 12;
                    isPm = true;
                }
                // The byte cast turns 192 into -64 and 128 into -128, so the flags reach
                // sendMcuData as a negative int whose low 8 bits carry them. In 24-hour mode the
                // flag value is 0.
                CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, -58, 4, 1, now.hour, now.minute, (byte) ((isPm ? 128 : 0) | (is12Hour << 6))});
            }
        }
    };
    /**
     * Static level the bus last reported in frame -109 for carId 10355143. pollTask and
     * applyLevelChange compare it with targetLevel.
     */
    public static int currentLevel = 0;
    /**
     * Level the volume sync is steering toward. It is set by pollTask through setTargetLevel and
     * by setTempValue, and it is shared by every instance because it is static.
     */
    public static int targetLevel = 0;
    public static final int[] levelValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
    /**
     * Last value given to applyPowerStateValue. Reverse-camera handling in frame 36 runs only
     * while this equals 1, the same value as stateOn.
     */
    public static int powerState;
    public final int stateOn = 1;
    public final int stateOff = 2;
    /**
     * Last reverse bit seen while powerState was 1. Frame 36 acts only when the bit differs from
     * this value.
     */
    public int lastFlag = 0;
    /**
     * Both start at -1 so that the first clockTask run always sends.
     */
    public long lastClockTick = -1;
    public int lastTimeFormat = -1;
    /**
     * Maps a level key to its DelayedLevel sender. notifyListener does nothing for a key with no
     * entry.
     */
    public static final SparseObjectArray<DelayedLevel> listenerRegistry = new SparseObjectArray<>();

    /**
     * Coalesces level changes. schedule stores the newest value and posts itself once after
     * delayMs, and later calls before the run only overwrite pendingValue. Example: schedule(33)
     * followed by schedule(49) within the delay produces one frame carrying 49.
     */
    public static class DelayedLevel implements Runnable {
        public int delayMs;
        public int level;
        public boolean queued;
        public int pendingValue;

        /**
         * Synchronized with run so that pendingValue and queued stay consistent when callers and
         * the handler thread differ.
         */
        public synchronized void schedule(int value) {
            this.pendingValue = value;
            if (!this.queued) {
                this.queued = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 131, 2, this.level, this.pendingValue});
            // Cleared after sending, so the next schedule posts a fresh run instead of only
            // updating the value.
            this.queued = false;
        }
    }

    @Override
    public void onInit() {
        // Must be registered before any slot is read; refreshTask and applyPowerStateValue both
        // read slot 1.
        this.settings18.register();
        AppContext2.ChannelTable.EventBus.addCallback(this.startTask, 1);
        // Defaults for every car: air, door and settings pages are enabled and radar is disabled.
        // Volume sync stays off unless carId 10355143 turns it on below.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.radarEnabled = 0;
        this.settings.settingsEnabled = 1;
        this.settings.volumeSync = 0;
        // Three carIds are forced into landscape and get no clock task. Every other carId follows
        // the screen: orientation 1 is Android's portrait constant, which gives landscape 0. Only
        // 10355143 also enables volume sync and the polling tick.
        switch (CarConfig.carId) {
            case 5046724:
            case 5112260:
            case 11600327:
                this.settings.landscape = 1;
                break;
            case 10355143:
                if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                    this.settings.landscape = 1;
                } else {
                    this.settings.landscape = 0;
                }
                CanbusFactory.addToQueueJ(this.clockTask);
                this.settings.volumeSync = 1;
                ControlHub.CanbusKeys.addTickTask(this.pollTask);
                break;
            default:
                if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                    this.settings.landscape = 1;
                } else {
                    this.settings.landscape = 0;
                }
                CanbusFactory.addToQueueJ(this.clockTask);
                break;
        }
        // Only these two carIds get the status, limit, phone-tag and text-line handlers.
        if (CarConfig.carId == 4063684 || CarConfig.carId == 1835460) {
            CanbusFactory.addToQueueJ(this.holdTask);
            CarSettingsBus.EqChannels.timerD.addCallback(this.holdResetTask, 1);
            CarSettingsBus.EqChannels.timerE.addCallback(this.holdResetTask, 1);
            AppState.BtNotifiers.numberNotifier.addCallback(this.modeTask, 1);
            AppState.BtNotifiers.phoneStateNotifier.addCallback(this.modeTask, 1);
            AppContext2.ChannelTable.statusNotifier.addCallback(this.holdTask, 1);
            AppContext2.ChannelTable.textLine1Notifier.addCallback(this.sendAirTask, 1);
            AppContext2.ChannelTable.textLine2Notifier.addCallback(this.sendAirTask, 1);
        }
    }

    /**
     * For carId 10355143 this seeds filteredValue with 20, the value sendLimit reports.
     */
    @Override
    public void initVolume() {
        if (CarConfig.carId == 10355143) {
            CarSettingsBus.EqState.filteredValue = 20;
        }
    }

    /**
     * Removes every registration onInit can make, whether or not this carId made it. The
     * refreshTask timer is included because startTask may have armed it.
     */
    @Override
    public void onRelease() {
        AppContext2.ChannelTable.EventBus.removeCallback(this.startTask);
        ControlHub.CanbusKeys.removeTimerTask(this.refreshTask);
        this.settings18.release();
        CanbusFactory.removeFromQueueJ(this.clockTask);
        CanbusFactory.removeFromQueueJ(this.holdTask);
        CarSettingsBus.EqChannels.timerD.removeCallback(this.holdResetTask);
        CarSettingsBus.EqChannels.timerE.removeCallback(this.holdResetTask);
        AppState.BtNotifiers.numberNotifier.removeCallback(this.modeTask);
        AppState.BtNotifiers.phoneStateNotifier.removeCallback(this.modeTask);
        AppContext2.ChannelTable.statusNotifier.removeCallback(this.holdTask);
        AppContext2.ChannelTable.textLine1Notifier.removeCallback(this.sendAirTask);
        AppContext2.ChannelTable.textLine2Notifier.removeCallback(this.sendAirTask);
        ControlHub.CanbusKeys.removeTickTask(this.pollTask);
    }

    /**
     * Takes effect only while CarConfig is active and volume sync is on. The value is clamped to
     * 0..36 before indexing levelValues.
     */
    @Override
    public void setTempValue(int value) {
        if (!CarConfig.isActive() || this.settings.volumeSync != 1) {
            return;
        }
        targetLevel = levelValues[IntClamp.clamp(value, 0, 36)];
    }

    /**
     * The key chooses the outgoing frame. Most keys read ints[0] and ints[1], so callers must
     * supply both. The value 255 under key 0 and the values 255 and 254 under key 3 are handled
     * locally instead of being forwarded.
     */
    @Override
    public void sendValues(int canbusKey, int[] ints, float[] floats, String[] strings) {
        switch (canbusKey) {
            case 0:
                // 255 is a local command that stores and publishes ints[1] as the power state.
                if (ints[0] == 255) {
                    applyPowerStateValue(ints[1]);
                    return;
                } else {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 228, 2, ints[0], ints[1]});
                    return;
                }
            case 1:
                CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 144, 1, ints[0]});
                return;
            case 2:
                CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 229, 1, ints[0]});
                return;
            case 3:
                // When ints[1] is 1, the values 255 and 254 become a tap of key 55 or key 5. The
                // tap uses the same 0-then-1 order that parseFrame uses for a press and then a
                // release.
                if (ints[0] == 255) {
                    if (ints[1] == 1) {
                        ControlHub.CanbusKeys.sendKey(55, 0);
                        ControlHub.CanbusKeys.sendKey(55, 1);
                        return;
                    }
                    return;
                } else if (ints[0] == 254) {
                    if (ints[1] == 1) {
                        ControlHub.CanbusKeys.sendKey(5, 0);
                        ControlHub.CanbusKeys.sendKey(5, 1);
                        return;
                    }
                    return;
                } else {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 232, 2, ints[0], ints[1]});
                    return;
                }
            case 4:
                CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 131, 2, ints[0], ints[1]});
                return;
            case 5:
                CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 140, 2, ints[0], ints[1]});
                return;
            case 6:
                CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, 138, 2, ints[0], ints[1]});
                return;
            // Camera mode 0 and camera mode 1 each send their own frame, and any other mode sends
            // nothing.
            case 1005:
                AppContext.SystemServices.getSettingsStore().log(LogType.CANBUS, "C_CAMERA_MODE =" + ints[0]);
                if (ints.length > 0) {
                    if (ints[0] != 0) {
                        if (ints[0] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, -26, 1, 22});
                            return;
                        }
                        return;
                    }
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{227, -26, 1, 0});
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The byte at offset is the frame type, compared as a signed byte (-109 is 147 unsigned), and
     * payload reads start at offset + 2. The length argument is used only by frame 48.
     */
    @Override
    public void parseFrame(byte[] can_bus_data, int offset, int length) {
        // requiredBytes gives one more than the highest index each type reads. Example: type 33
        // reads up to offset + 10, so it needs 11 bytes from offset.
        if (can_bus_data == null || offset < 0 || offset >= can_bus_data.length
                || can_bus_data.length - offset < requiredBytes(can_bus_data[offset])) {
            return;
        }
        switch (can_bus_data[offset]) {
            // Bytes 2 to 10 go to params 142 to 150 as signed bytes, so raw values above 127
            // arrive negative. For carId 10355143, byte 2 is also stored unsigned as currentLevel
            // for the volume-sync loop.
            case -109:
                if (CarConfig.carId != 10355143) {
                    CanbusFactory.sendParam(175, 1);
                } else {
                    currentLevel = can_bus_data[offset + 2] & 255;
                }
                CanbusFactory.sendParam(142, can_bus_data[offset + 2]);
                CanbusFactory.sendParam(143, can_bus_data[offset + 3]);
                CanbusFactory.sendParam(144, can_bus_data[offset + 4]);
                CanbusFactory.sendParam(145, can_bus_data[offset + 5]);
                CanbusFactory.sendParam(146, can_bus_data[offset + 6]);
                CanbusFactory.sendParam(147, can_bus_data[offset + 7]);
                CanbusFactory.sendParam(148, can_bus_data[offset + 8]);
                CanbusFactory.sendParam(149, can_bus_data[offset + 9]);
                CanbusFactory.sendParam(150, can_bus_data[offset + 10]);
                return;
            // Steering-key frame: byte 2 is the key code and byte 3 is its state. The lookup below
            // leaves i3 equal to the table length when the code is not found.
            case 16: {
                byte subKey = can_bus_data[offset + 2];
                byte subValue1 = can_bus_data[offset + 3];
                this.mainValue = subKey & 255;
                int i3 = 0;
                while (true) {
                    if (i3 >= this.mainTable.length) {
                        break;
                    } else if (this.mainValue != this.mainTable[i3][0]) {
                        i3++;
                    } else {
                        if (this.mainValue != 0) {
                            this.mainIndex = i3;
                        }
                        break;
                    }
                }
                // 241 is not in mainTable; each frame with state 1 flips toggle.
                int keyCode = this.mainValue;
                if (keyCode != 241) {
                    switch (keyCode) {
                        case 1:
                            // For keys 1, 2, 5 and 6, byte 3 is a repeat count. The mapped key is
                            // pressed that many times and then released once. Example: a count of
                            // 3 gives three presses of key 7 and one release, and a count of 0
                            // gives the release alone.
                            for (int i4 = 0; i4 < (subValue1 & 255); i4++) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                            return;
                        case 2:
                            for (int i5 = 0; i5 < (subValue1 & 255); i5++) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                            return;
                        default:
                            switch (keyCode) {
                                case 5:
                                    for (int i6 = 0; i6 < (subValue1 & 255); i6++) {
                                        ControlHub.CanbusKeys.sendKey(30, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(30, 1);
                                    return;
                                case 6:
                                    for (int i7 = 0; i7 < (subValue1 & 255); i7++) {
                                        ControlHub.CanbusKeys.sendKey(31, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(31, 1);
                                    return;
                                default:
                                    // For other keys, state 1 presses the matched row and state 0
                                    // releases the row held in mainIndex. Any other state is
                                    // ignored.
                                    int i8 = subValue1 & 255;
                                    if (i8 == 1) {
                                        // An unmatched code leaves i3 at the table length, so its
                                        // press sends nothing.
                                        if (i3 < this.mainTable.length) {
                                            ControlHub.CanbusKeys.sendKey(this.mainTable[i3][1], 0);
                                        }
                                        return;
                                    } else if (i8 == 0) {
                                        // The release uses mainIndex, which the lookup just
                                        // updated if the code was found and which otherwise still
                                        // holds the last matched row. 255 means no press is
                                        // pending, so a repeated release sends nothing.
                                        int i2 = this.mainIndex;
                                        if (i2 < this.mainTable.length && i2 != 255) {
                                            ControlHub.CanbusKeys.sendKey(this.mainTable[i2][1], 1);
                                        }
                                        this.mainIndex = 255;
                                        return;
                                    } else {
                                        return;
                                    }
                            }
                    }
                } else if ((subValue1 & 255) == 1) {
                    this.toggle++;
                    if (this.toggle > 1) {
                        this.toggle = 0;
                    }
                    CanbusFactory.sendParam(165, this.toggle);
                    return;
                } else {
                    return;
                }
            }
            // Second key frame. It uses the same press and release scheme with subTable, but
            // without repeat counts.
            case 32: {
                byte subKey2 = can_bus_data[offset + 2];
                byte subValue2 = can_bus_data[offset + 3];
                this.subValue = subKey2 & 255;
                int i9 = 0;
                while (true) {
                    if (i9 >= this.subTable.length) {
                        break;
                    } else if (this.subValue != this.subTable[i9][0]) {
                        i9++;
                    } else {
                        if (this.subValue != 0) {
                            this.subIndex = i9;
                        }
                        break;
                    }
                }
                int i10 = subValue2 & 255;
                if (i10 == 1) {
                    if (i9 < this.subTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.subTable[i9][1], 0);
                    }
                    return;
                } else if (i10 == 0) {
                    // Same release rule as frame 16: the remembered row is released once, and then
                    // 255 blocks further releases.
                    int tempValue = this.subIndex;
                    if (tempValue < this.subTable.length && tempValue != 255) {
                        ControlHub.CanbusKeys.sendKey(this.subTable[tempValue][1], 1);
                    }
                    this.subIndex = 255;
                    return;
                } else {
                    return;
                }
            }
            // Climate frame. Bytes 2, 3, 6, 8, 9 and 10 carry bit fields, bytes 4 and 5 are the
            // two set temperatures, and byte 7 is the outside temperature. tempValue3 and
            // tempValue4 hold byte positions, not temperatures.
            case 33: {
                int tempValue3 = offset + 2;
                byte keyState = can_bus_data[tempValue3];
                CanbusFactory.sendParam(10, (keyState >> 7) & 1);
                CanbusFactory.sendParam(11, (keyState >> 6) & 1);
                CanbusFactory.sendParam(12, (keyState >> 5) & 1);
                CanbusFactory.sendParam(16, (keyState >> 4) & 1);
                CanbusFactory.sendParam(13, (keyState >> 3) & 1);
                CanbusFactory.sendParam(14, (keyState >> 2) & 1);
                CanbusFactory.sendParam(15, (keyState >> 1) & 1);
                CanbusFactory.sendParam(36, (keyState >> 0) & 1);
                int tempValue4 = offset + 3;
                byte keyState2 = can_bus_data[tempValue4];
                CanbusFactory.sendParam(18, (keyState2 >> 7) & 1);
                CanbusFactory.sendParam(19, (keyState2 >> 6) & 1);
                CanbusFactory.sendParam(20, (keyState2 >> 5) & 1);
                CanbusFactory.sendParam(21, (keyState2 >> 0) & 15);
                // Publishes a five-value snapshot: both raw temperatures, the top three bits and
                // the low nibble of byte 3, and bit 6 of byte 2.
                CanbusFactory.sendIntArrayString(1044, new int[]{can_bus_data[offset + 4] & 255, can_bus_data[offset + 5] & 255, (can_bus_data[tempValue4] >> 5) & 7, (can_bus_data[tempValue4] >> 0) & 15, (can_bus_data[tempValue3] >> 6) & 1}, "");
                int temp1 = can_bus_data[offset + 4] & 255;
                int temp2 = can_bus_data[offset + 5] & 255;
                // When the reverse-temperature system property is true, the left and right
                // temperatures are swapped before publishing.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = can_bus_data[offset + 5] & 255;
                    temp2 = can_bus_data[offset + 4] & 255;
                }
                // A raw 0 is published as -2 and a raw 127 as -3. Every other raw value passes
                // through unchanged.
                if (temp1 != 0) {
                    if (temp1 != 127) {
                        CanbusFactory.sendParam(27, temp1);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (temp2 != 0) {
                    if (temp2 != 127) {
                        CanbusFactory.sendParam(28, temp2);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                CanbusFactory.sendParam(53, new int[]{(can_bus_data[offset + 6] >> 2) & 1});
                CanbusFactory.sendParam(72, (can_bus_data[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(17, (can_bus_data[offset + 6] >> 4) & 1);
                CanbusFactory.sendParam(37, (can_bus_data[offset + 6] >> 6) & 1);
                CanbusFactory.sendParam(42, (can_bus_data[offset + 6] >> 7) & 1);
                CanbusFactory.sendParam(43, (can_bus_data[offset + 6] >> 5) & 1);
                CanbusFactory.sendParam(46, (can_bus_data[offset + 6] >> 1) & 1);
                CanbusFactory.sendParam(47, (can_bus_data[offset + 6] >> 0) & 1);
                CanbusFactory.sendParam(44, new int[]{(can_bus_data[offset + 8] >> 5) & 7});
                CanbusFactory.sendParam(29, new int[]{(can_bus_data[offset + 9] >> 4) & 15});
                CanbusFactory.sendParam(30, (can_bus_data[offset + 9] >> 0) & 15);
                CanbusFactory.sendParam(22, new int[]{(can_bus_data[offset + 10] >> 7) & 1});
                CanbusFactory.sendParam(23, (can_bus_data[offset + 10] >> 6) & 1);
                CanbusFactory.sendParam(24, (can_bus_data[offset + 10] >> 5) & 1);
                CanbusFactory.sendParam(55, (can_bus_data[offset + 10] >> 4) & 1);
                CanbusFactory.sendParam(31, (can_bus_data[offset + 10] >> 2) & 3);
                CanbusFactory.sendParam(32, (can_bus_data[offset + 10] >> 0) & 3);
                // The low five bits of byte 8 use two marker values: 0 becomes -2 and 31 becomes
                // -3, while 1 to 30 pass through. The top three bits of the same byte went to
                // param 44 above.
                if ((can_bus_data[offset + 8] & 31) == 0) {
                    CanbusFactory.sendParam(40, -2);
                } else if ((can_bus_data[offset + 8] & 31) == 31) {
                    CanbusFactory.sendParam(40, -3);
                } else {
                    CanbusFactory.sendParam(40, can_bus_data[offset + 8] & 31);
                }
                // A raw 255 clears the outside-temperature flag and publishes no value.
                int outside_temp = can_bus_data[offset + 7] & 255;
                if (outside_temp == 255) {
                    AppContext2.MainControl.setOutsideTempFlag(0);
                    return;
                }
                int outside_temp2 = SystemProperties.getInt("persist.fyt.temperature", 0);
                // When the temperature system property is 1, the signed byte is scaled by 18,
                // offset by 1320, truncated to tens and ORed with bit 28 (268435456). Example: raw
                // 10 gives 1500, and raw 250 (-6) gives 1212, truncated to 1210.
                if (outside_temp2 == 1) {
                    int temp_calc = (outside_temp & 128) != 0 ? 1320 - ((256 - outside_temp) * 18) : outside_temp * 18 + 1320;
                    AppContext2.MainControl.setOutsideTemp(((temp_calc / 10) * 10) | 268435456);
                    return;
                } else if ((outside_temp & 128) != 0) {
                    AppContext2.MainControl.setOutsideTemp(1000 - ((256 - outside_temp) * 10));
                    return;
                } else {
                    AppContext2.MainControl.setOutsideTemp((outside_temp * 10) + 1000);
                    return;
                }
            }
            // Each of the four rear-radar bytes is passed unsigned through encodeTempSetting
            // before it is stored.
            case 34:
                AppContext2.MainControl.setRearRadar1(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 2] & 255));
                AppContext2.MainControl.setRearRadar2(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 3] & 255));
                AppContext2.MainControl.setRearRadar3(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 4] & 255));
                AppContext2.MainControl.setRearRadar4(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 5] & 255));
                return;
            // An all-zero frame hides the front radar. A frame whose values differ from the stored
            // ones shows the radar only when switchLocked is 0, and it also restarts countdownK at
            // 4 with its timer task.
            case 35: {
                int v1 = can_bus_data[offset + 2] & 255;
                int v2 = can_bus_data[offset + 3] & 255;
                int v3 = can_bus_data[offset + 4] & 255;
                int v4 = can_bus_data[offset + 5] & 255;
                if (v1 == 0 && v2 == 0 && v3 == 0 && v4 == 0) {
                    AppContext2.MainControl.setFrontRadarShown(0);
                } else if ((ControlHub.CommandPackets.defaultLevelG != v1 || ControlHub.CommandPackets.defaultLevelH != v2 || ControlHub.CommandPackets.defaultLevelI != v3 || ControlHub.CommandPackets.defaultLevelJ != v4) && AppContext2.DataState.switchLocked == 0) {
                    AppContext2.MainControl.setFrontRadarShown(1);
                    ControlHub.CommandPackets.countdownK = 4;
                    ControlHub.CanbusKeys.addTimerTask(ControlHub.CommandPackets.countdownTask);
                }
                // The values are stored after the comparison, so repeating an unchanged frame
                // neither re-shows the radar nor restarts its countdown.
                ControlHub.CommandPackets.defaultLevelG = v1;
                ControlHub.CommandPackets.defaultLevelH = v2;
                ControlHub.CommandPackets.defaultLevelI = v3;
                ControlHub.CommandPackets.defaultLevelJ = v4;
                AppContext2.MainControl.setFrontRadar1(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 2] & 255));
                AppContext2.MainControl.setFrontRadar2(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 3] & 255));
                AppContext2.MainControl.setFrontRadar3(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 4] & 255));
                AppContext2.MainControl.setFrontRadar4(ControlHub.CommandPackets.encodeTempSetting(can_bus_data[offset + 5] & 255));
                return;
            }
            case 36: {
                byte keyState3 = can_bus_data[offset + 2];
                // doorSwap exchanges which of bits 6 and 7 goes to param 1 and which goes to param
                // 2.
                if (CarConfig.doorSwap == 0) {
                    CanbusFactory.sendParam(1, (keyState3 >> 6) & 1);
                    CanbusFactory.sendParam(2, (keyState3 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (keyState3 >> 7) & 1);
                    CanbusFactory.sendParam(2, (keyState3 >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (keyState3 >> 5) & 1);
                CanbusFactory.sendParam(3, (keyState3 >> 4) & 1);
                CanbusFactory.sendParam(5, (keyState3 >> 3) & 1);
                CanbusFactory.sendParam(0, (keyState3 >> 2) & 1);
                CanbusFactory.sendParam(163, new int[]{(can_bus_data[offset + 3] >> 5) & 1});
                CanbusFactory.sendParam(164, (can_bus_data[offset + 3] >> 3) & 1);
                // Bit 0 of byte 3 is the reverse input. It is handled only while powerState is 1
                // and only when it differs from lastFlag, so steady frames do nothing.
                if (powerState == 1 && this.lastFlag != ((can_bus_data[offset + 3] >> 0) & 1)) {
                    int i11 = (can_bus_data[offset + 3] >> 0) & 1;
                    this.lastFlag = i11;
                    if (i11 == 1) {
                        CanbusFactory.setArmBackCar(1);
                        this.countdown = 20;
                        ControlHub.CanbusKeys.addTickTask(this.countdownTask);
                        return;
                    } else if (this.countdown > 0) {
                        HandlerTask.postCancelable(RemovableHandler.getInstance(), this.retryTask);
                        HandlerTask.post(RemovableHandler.getInstance(), this.retryTask, 4000L);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        HandlerTask.postCancelable(RemovableHandler.getInstance(), this.idleTask);
                        HandlerTask.post(RemovableHandler.getInstance(), this.idleTask, 500L);
                        ControlHub.CanbusKeys.removeTickTask(this.countdownTask);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Bytes 3 (low) and 4 (high) form a 16-bit value. Example: 0x34 and 0x12 give 0x1234 =
            // 4660, published to both 1032 and 162. Byte 2 goes to both 1031 and 161.
            case 40:
                CanbusFactory.sendParam(1032, new int[]{((can_bus_data[offset + 4] << 8) & 65280) | (can_bus_data[offset + 3] & 255)});
                CanbusFactory.sendParam(1031, new int[]{can_bus_data[offset + 2] & 255});
                CanbusFactory.sendParam(161, can_bus_data[offset + 2] & 255);
                CanbusFactory.sendParam(162, new int[]{((can_bus_data[offset + 4] << 8) & 65280) | (can_bus_data[offset + 3] & 255)});
                return;
            case 41:
                // The two raw angle bytes are passed on with the fixed arguments true and 540.
                CanbusFactory.sendSteerAngleMagnitude15(can_bus_data[offset + 2], can_bus_data[offset + 3], true, 540);
                return;
            // Name frame: requiredBytes lets it through with 1 byte, so it checks length itself.
            // The name uses length - 2 bytes starting at offset + 2, decoded with the platform
            // default charset. Example: a length of 6 gives a 4-byte name.
            case 48:
                if (length < 2 || length > can_bus_data.length - offset) {
                    return;
                }
                CanbusFactory.setDisplayName(new String(can_bus_data, offset + 2, length - 2));
                return;
            // Four little-endian 16-bit values, from byte pairs (3,4), (5,6), (7,8) and (9,10), go
            // to params 99, 98, 101 and 100 in that order. Single bytes 2 and 11 go to 102 and
            // 103.
            case 112:
                CanbusFactory.sendParam(99, ((can_bus_data[offset + 4] << 8) & 65280) | (can_bus_data[offset + 3] & 255));
                CanbusFactory.sendParam(98, ((can_bus_data[offset + 6] << 8) & 65280) | (can_bus_data[offset + 5] & 255));
                CanbusFactory.sendParam(101, ((can_bus_data[offset + 8] << 8) & 65280) | (can_bus_data[offset + 7] & 255));
                CanbusFactory.sendParam(100, ((can_bus_data[offset + 10] << 8) & 65280) | (can_bus_data[offset + 9] & 255));
                CanbusFactory.sendParam(102, can_bus_data[offset + 2] & 255);
                CanbusFactory.sendParam(103, can_bus_data[offset + 11] & 255);
                return;
            // Two 16-bit values and one 24-bit little-endian value. Example: bytes 6 to 8 holding
            // 1, 2 and 3 give 0x030201 = 197121.
            case 113:
                CanbusFactory.sendParam(105, ((can_bus_data[offset + 3] << 8) & 65280) | (can_bus_data[offset + 2] & 255));
                CanbusFactory.sendParam(106, ((can_bus_data[offset + 5] << 8) & 65280) | (can_bus_data[offset + 4] & 255));
                CanbusFactory.sendParam(107, new int[]{(((can_bus_data[offset + 8] << 16) & 16711680) | ((can_bus_data[offset + 7] << 8) & 65280)) | (can_bus_data[offset + 6] & 255)});
                return;
            case 114:
                CanbusFactory.sendParam(108, ((can_bus_data[offset + 3] << 8) & 65280) | (can_bus_data[offset + 2] & 255));
                CanbusFactory.sendParam(109, can_bus_data[offset + 4] & 255);
                return;
            // Settings bit fields. Some calls wrap the value in an int array and others pass a
            // plain int, and the two forms pick different sendParam overloads, so each call's form
            // must be kept as it is.
            case 116:
                CanbusFactory.sendParam(152, new int[]{(can_bus_data[offset + 2] >> 6) & 1});
                CanbusFactory.sendParam(110, (can_bus_data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(111, (can_bus_data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(112, (can_bus_data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(113, (can_bus_data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(114, (can_bus_data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(115, (can_bus_data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(116, new int[]{(can_bus_data[offset + 3] >> 0) & 7});
                CanbusFactory.sendParam(117, (can_bus_data[offset + 3] >> 3) & 7);
                CanbusFactory.sendParam(118, (can_bus_data[offset + 3] >> 6) & 3);
                CanbusFactory.sendParam(119, new int[]{(can_bus_data[offset + 4] >> 0) & 3});
                CanbusFactory.sendParam(120, (can_bus_data[offset + 4] >> 2) & 3);
                CanbusFactory.sendParam(121, (can_bus_data[offset + 4] >> 4) & 3);
                CanbusFactory.sendParam(122, (can_bus_data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(123, new int[]{(can_bus_data[offset + 5] >> 0) & 7});
                CanbusFactory.sendParam(153, (can_bus_data[offset + 5] >> 3) & 1);
                CanbusFactory.sendParam(154, (can_bus_data[offset + 5] >> 4) & 1);
                CanbusFactory.sendParam(155, (can_bus_data[offset + 5] >> 5) & 7);
                CanbusFactory.sendParam(156, new int[]{(can_bus_data[offset + 6] >> 5) & 7});
                CanbusFactory.sendParam(157, (can_bus_data[offset + 6] >> 4) & 1);
                CanbusFactory.sendParam(158, (can_bus_data[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(159, (can_bus_data[offset + 6] >> 2) & 1);
                CanbusFactory.sendParam(160, (can_bus_data[offset + 6] >> 1) & 1);
                CanbusFactory.sendParam(177, new int[]{(can_bus_data[offset + 7] >> 0) & 3});
                CanbusFactory.sendParam(178, (can_bus_data[offset + 7] >> 2) & 7);
                CanbusFactory.sendParam(179, (can_bus_data[offset + 7] >> 5) & 1);
                return;
            case 117:
                CanbusFactory.sendParam(124, new int[]{(can_bus_data[offset + 2] >> 5) & 3});
                CanbusFactory.sendParam(125, (can_bus_data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(126, (can_bus_data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(127, (can_bus_data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(128, (can_bus_data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(129, (can_bus_data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(130, can_bus_data[offset + 3] & 255);
                CanbusFactory.sendParam(131, can_bus_data[offset + 4] & 255);
                CanbusFactory.sendParam(132, can_bus_data[offset + 5] & 255);
                CanbusFactory.sendParam(133, new int[]{(can_bus_data[offset + 6] >> 6) & 1});
                CanbusFactory.sendParam(134, (can_bus_data[offset + 6] >> 5) & 1);
                CanbusFactory.sendParam(135, (can_bus_data[offset + 6] >> 4) & 1);
                CanbusFactory.sendParam(136, (can_bus_data[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(137, (can_bus_data[offset + 6] >> 2) & 1);
                CanbusFactory.sendParam(138, (can_bus_data[offset + 6] >> 1) & 1);
                CanbusFactory.sendParam(139, (can_bus_data[offset + 6] >> 0) & 1);
                CanbusFactory.sendParam(140, can_bus_data[offset + 7] & 255);
                return;
            case 118:
                CanbusFactory.sendParam(1013, (can_bus_data[offset + 3] >> 5) & 1);
                return;
            case 119:
                CanbusFactory.sendParam(173, new int[]{(can_bus_data[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(174, (can_bus_data[offset + 2] >> 5) & 1);
                return;
            case 122:
                CanbusFactory.sendParam(166, new int[]{(can_bus_data[offset + 2] >> 5) & 7});
                CanbusFactory.sendParam(167, (can_bus_data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(168, (can_bus_data[offset + 2] >> 0) & 7);
                CanbusFactory.sendParam(169, new int[]{(can_bus_data[offset + 3] >> 5) & 7});
                CanbusFactory.sendParam(170, (can_bus_data[offset + 3] >> 2) & 7);
                CanbusFactory.sendParam(171, (can_bus_data[offset + 3] >> 1) & 1);
                CanbusFactory.sendParam(172, (can_bus_data[offset + 3] >> 0) & 1);
                return;
            default:
                return;
        }
    }

    /**
     * Minimum frame size counted from offset, including the type byte. Each entry is one more than
     * the highest index that type's decoder reads. Unlisted types, including 48, return 1.
     */
    private static int requiredBytes(byte type) {
        switch (type) {
            case 112:
                return 12;
            case -109:
            case 33:
                return 11;
            case 113:
                return 9;
            case 116:
            case 117:
                return 8;
            case 34:
            case 35:
                return 6;
            case 40:
            case 114:
                return 5;
            case 16:
            case 32:
            case 36:
            case 41:
            case 118:
            case 122:
                return 4;
            case 119:
                return 3;
            default:
                return 1;
        }
    }

    public static int[] getLevelValues() {
        return levelValues;
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    public static int getTargetLevel() {
        return targetLevel;
    }

    /**
     * Returns the value it stored, so a caller can use the assignment inline.
     */
    public static int setTargetLevel(int value) {
        targetLevel = value;
        return value;
    }

    /**
     * Reports no module state: every query type returns null.
     */
    @Override
    public CanControl.ModuleState queryState(int tpye, int[] iValues, float[] fValues, String[] sValues) {
        return null;
    }

    /**
     * Deferred release of the reverse camera: it clears the arm flag and stops the countdown tick.
     * It uses the same steps as the immediate branch in frame 36.
     */
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            CanbusFactory.setArmBackCar(0);
            ControlHub.CanbusKeys.removeTickTask(CanbusPanel10.this.countdownTask);
            HandlerTask.postCancelable(RemovableHandler.getInstance(), CanbusPanel10.this.idleTask);
            HandlerTask.post(RemovableHandler.getInstance(), CanbusPanel10.this.idleTask, 500L);
        }
    };

    /**
     * Masks 0 to 179 pass the callback and canValues[mask] to CallbackUtil.update, and masks
     * outside that range are ignored.
     */
    @Override
    public void registerCallbackWithMask(CanControl.ICallbackObject callback, int mask, int flags) {
        if (mask >= 0 && mask < 180) {
            CallbackUtil.update(callback, mask, CarConfig.canValues[mask]);
        }
    }

    /**
     * Publishes the value as param 151 and writes it to settings18 slot 1 only when it differs
     * from the stored value. It is called from sendValues key 0 and, on every refreshTask run with
     * ACC on, with the stored value.
     */
    public final void applyPowerStateValue(int value) {
        powerState = value;
        CanbusFactory.sendParam(151, value);
        if (this.settings18.loadInt(1, 0) != powerState) {
            this.settings18.setCachedInt(1, powerState);
        }
    }

    /**
     * Builds ten fields: 192 and 8, then two fields from fillStatusFields, then six source fields
     * chosen by currentAppId. It prefixes 227 and sends the eleven values. Apps other than 1, 4, 8
     * and 9 leave fields 4 to 9 at 0.
     */
    public final void sendStatus() {
        int state = 0;
        int[] ints = new int[10];
        ints[0] = 192;
        ints[1] = 8;
        fillStatusFields(ints);
        switch (AppContext2.DataState.currentAppId) {
            case 1:
                int freq = AudioSettings.TimeState.frequency;
                int preset = AudioSettings.TimeState.presetIndex & 255;
                int mode = AudioSettings.TimeState.band;
                // Band codes 65536, 65537 and 65538 map to 1, 2 and 0, and codes 0 and 1 both map
                // to 16. Any other band leaves field 4 at 0.
                if (mode == 65536) {
                    ints[4] = 1;
                } else if (mode == 65537) {
                    ints[4] = 2;
                } else if (mode == 65538) {
                    ints[4] = 0;
                } else if (mode == 0) {
                    ints[4] = 16;
                } else if (mode == 1) {
                    ints[4] = 16;
                }
                // Frequency as two little-endian bytes. Example: 10170 gives 186 and 39.
                ints[5] = freq & 255;
                ints[6] = (freq >> 8) & 255;
                // The preset becomes a slot from 1 to 6. Nonzero multiples of 6 give 6 rather than
                // 0. Example: preset 7 gives 1, preset 12 gives 6, and preset 0 gives 0.
                int slot = preset % 6;
                if (slot == 0 && preset != 0) {
                    ints[7] = 6;
                } else {
                    ints[7] = slot;
                }
                ints[8] = 0;
                ints[9] = 0;
                break;
            case 4:
                // Play mode 1 sends single-byte track fields and splits seconds into hours,
                // minutes and seconds, so 3725 becomes 1, 2 and 5. Other modes send 16-bit
                // little-endian track fields and only minutes and seconds, so 3725 becomes 62 and
                // 5.
                if (AlarmState.TimeState.playMode == 1) {
                    ints[4] = 0;
                    ints[5] = AlarmState.TimeState.trackIndex & 255;
                    ints[6] = AlarmState.TimeState.trackTotal & 255;
                    ints[7] = AlarmState.TimeState.playSeconds / 3600;
                    ints[8] = (AlarmState.TimeState.playSeconds % 3600) / 60;
                    ints[9] = AlarmState.TimeState.playSeconds % 60;
                } else {
                    ints[4] = AlarmState.TimeState.trackTotal & 255;
                    ints[5] = (AlarmState.TimeState.trackTotal >> 8) & 255;
                    ints[6] = AlarmState.TimeState.trackIndex & 255;
                    ints[7] = (AlarmState.TimeState.trackIndex >> 8) & 255;
                    ints[8] = AlarmState.TimeState.playSeconds / 60;
                    ints[9] = AlarmState.TimeState.playSeconds % 60;
                }
                break;
            case 8:
            case 9:
                // Apps 8 and 9 send hour and minute bytes plus totalSeconds split into hours,
                // minutes and seconds.
                ints[5] = AppContext2.DataState.hourValue & 255;
                ints[6] = AppContext2.DataState.minuteValue & 255;
                ints[7] = AppContext2.DataState.totalSeconds / 3600;
                ints[8] = (AppContext2.DataState.totalSeconds % 3600) / 60;
                ints[9] = AppContext2.DataState.totalSeconds % 60;
                break;
        }
        int[] value = new int[(ints.length + 1)];
        value[0] = 227;
        while (state < 10) {
            value[state + 1] = ints[state];
            state++;
        }
        CanSender.SerialDeviceSetup.sendMcuData(value);
    }

    /**
     * Fills out[2] and out[3] with a pair chosen by currentAppId. Unknown apps get 0 and 0. App 4
     * with a play mode other than 1, 2 or 3 leaves both fields as they were.
     */
    public final void fillStatusFields(int[] out) {
        if (out != null && out.length >= 3) {
            switch (AppContext2.DataState.currentAppId) {
                case 1:
                    out[2] = 1;
                    out[3] = 1;
                    return;
                case 2:
                case 3:
                    out[2] = 5;
                    out[3] = 64;
                    return;
                case 4:
                    int mode = AlarmState.TimeState.playMode;
                    if (mode == 1) {
                        out[2] = 2;
                        out[3] = 16;
                        return;
                    } else if (mode == 2) {
                        out[2] = 8;
                        out[3] = 17;
                        return;
                    } else if (mode == 3) {
                        out[2] = 8;
                        out[3] = 17;
                        return;
                    } else {
                        return;
                    }
                case 5:
                    out[2] = 7;
                    out[3] = 48;
                    return;
                case 6:
                    out[2] = 3;
                    out[3] = 0;
                    return;
                case 7:
                    out[2] = 6;
                    out[3] = 18;
                    return;
                case 8:
                case 9:
                case 10:
                    out[2] = 8;
                    out[3] = 16;
                    return;
                default:
                    out[2] = 0;
                    out[3] = 0;
                    return;
            }
        }
    }

    /**
     * Header -29 (227), -59, then the length as characters + 2, then the key, then 1, followed by
     * one slot per character. Only key 1 fills those slots, using each character's low byte.
     * Example: key 1 with "123" sends -29, -59, 5, 1, 1, 49, 50, 51. A null value sends nothing.
     */
    public final void sendTaggedText(int key, String value) {
        if (value != null) {
            char[] buffer = value.toCharArray();
            int[] ints2 = new int[(buffer.length + 5)];
            ints2[0] = -29;
            ints2[1] = -59;
            ints2[2] = (byte) (buffer.length + 2);
            ints2[3] = (byte) key;
            ints2[4] = 1;
            if (key == 1) {
                for (int i = 0; i < value.length(); i++) {
                    ints2[i + 5] = (byte) buffer[i];
                }
            }
            CanSender.SerialDeviceSetup.sendMcuData(ints2);
        }
    }

    /**
     * Sends 227, 196, 1 and a limit. The 128 substitution for loopIndex 1 or a zero value runs
     * before the cap at 36. Example: filteredValue 50 gives 36 even when loopIndex is 1, 20 stays
     * 20, and 0 gives 128.
     */
    public final void sendLimit() {
        int[] ints2 = new int[3];
        ints2[0] = 196;
        ints2[1] = 1;
        ints2[2] = CarSettingsBus.EqState.filteredValue;
        if (CarSettingsBus.EqState.loopIndex == 1 || CarSettingsBus.EqState.filteredValue == 0) {
            ints2[2] = 128;
        }
        if (CarSettingsBus.EqState.filteredValue > 36) {
            ints2[2] = 36;
        }
        int[] value = new int[(ints2.length + 1)];
        value[0] = 227;
        for (int i = 0; i < 3; i++) {
            value[i + 1] = ints2[i];
        }
        CanSender.SerialDeviceSetup.sendMcuData(value);
    }

    public static void notifyListener(int level, int value) {
        DelayedLevel task = listenerRegistry.get(level);
        if (task != null) {
            task.schedule(value);
        }
    }

    /**
     * Sends 33 while currentLevel is below the target and 49 while it is above, and 0 when they
     * match. The value goes through the DelayedLevel registered under key 33, so rapid calls
     * collapse into one frame.
     */
    public final synchronized void applyLevelChange() {
        int value = 0;
        if (this.settings.volumeSync != 0) {
            if (currentLevel < targetLevel) {
                value = 33;
            } else if (currentLevel > targetLevel) {
                value = 49;
            }
            notifyListener(33, value);
        }
    }

    /**
     * Each char position contributes two big-endian bytes from codePointAt. The header is -29
     * (227), the descriptor, the byte count + 1, and 17. Example: "AB" sends -29, desc, 5, 17, 0,
     * 65, 0, 66. A null string sends nothing.
     */
    public final void sendText(byte desc, String ss) throws UnsupportedEncodingException {
        if (ss != null) {
            int len = ss.length();
            byte[] bs = new byte[(len << 1)];
            for (int i = 0; i < len; i++) {
                int code = ss.codePointAt(i);
                bs[i << 1] = (byte) ((code >> 8) & 255);
                bs[(i << 1) + 1] = (byte) (code & 255);
            }
            int[] dataPackage = new int[((bs.length & 255) + 4)];
            dataPackage[0] = -29;
            dataPackage[1] = desc;
            dataPackage[2] = (byte) (bs.length + 1);
            dataPackage[3] = 17;
            for (int i2 = 0; i2 < dataPackage.length - 4; i2++) {
                dataPackage[i2 + 4] = bs[i2];
            }
            CanSender.SerialDeviceSetup.sendMcuData(dataPackage);
        }
    }
}
