/*
 * Bridges a vehicle CAN adapter and the head unit in both directions. parseFrame decodes incoming
 * MCU frames (steering keys, status bits, front and rear radar distances, steering angle) into key
 * events and parameter updates. Tasks registered in onInit push clock, media source and level data
 * back out through CanSender. Level and zone values flow from EqState, via setTempValue,
 * setFanLevel or tickTask, into static target fields; stepLevel walks currentLevel toward
 * targetLevel one step per call, and two DelayedSender instances merge bursts of updates into one
 * delayed send each. Until init has filled senders, sendHandlerValue and sendHandlerStatus do
 * nothing, and onRelease removes the tasks that onInit registers.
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
import app.canbus2.CommandPackets;

import core.CoreEvents;
import app.settings.DataState;
import app.settings.MainControl;

import dvd.TimeState;

import app.ipc.ModuleData;
import app.ipc.Request;

import protocol.CanSender;

import radio.RadioEvents;
import radio.RadioState;

import app.sound.EqState;

import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SparseObjectArray;

import java.util.Calendar;
import java.util.TimeZone;

public class CanbusClimateController extends BaseModule {
    /**
     * Last EqState.loopIndex forwarded by tickTask; when it is 1, stepLevel sets bit 7 (value 128)
     * of the level it sends.
     */
    public static int dualMode;
    /**
     * Passed as the first argument of sendHandlerStatus, where 0 becomes sync flag 1 and any other
     * value becomes 0.
     */
    public static int zoneMode;
    /**
     * Level most recently handed to the level sender; stepLevel moves it by exactly one toward
     * targetLevel per call.
     */
    public static int currentLevel;
    /**
     * Goal level, always a levelTable entry, set either by setTempValue or by tickTask from
     * EqState.channelCount.
     */
    public static int targetLevel;
    /**
     * leftLevel and rightLevel hold the zone values last sent; leftTarget and rightTarget hold the
     * latest values from setFanLevel, and tickTask copies targets into levels only when either
     * pair differs.
     */
    public static int leftLevel;
    public static int rightLevel;
    public static int leftTarget;
    public static int rightTarget;
    /**
     * Indexed by a value clamped to 0..36, so it has 37 entries; each entry equals its index up to
     * 35, and index 36 also yields 35, so a level never reaches 128 and cannot collide with the
     * dual-mode bit.
     */
    public static final int[] levelTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 35};
    /**
     * Indexed by a value clamped to 0..16 (17 entries), and the steps are uneven: index 2 gives 3,
     * index 13 gives 15, index 16 gives 20.
     */
    public static final int[] zoneLevelTable = {0, 1, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 19, 20};
    /**
     * Keyed by sender type: 1 is the zone sender and 2 is the level sender, both created by init.
     */
    public static final SparseObjectArray<DelayedSender> senders = new SparseObjectArray<>();
    /**
     * Row of keyMap for the last key press, or 255 after a release so that a repeated release
     * frame sends nothing.
     */
    public int lastKeyIndex;
    /**
     * Counts tickTask runs since the last refresh; stepLevel clears it whenever the level actually
     * moves.
     */
    public int tickCount;
    /**
     * Key code from the most recent key frame, kept as an unsigned byte value 0..255.
     */
    public int keyCode = 0;
    // Pairs of CAN key code and system key code
    public int[][] keyMap = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56},
            {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, 25}, {49, 1}, {50, 38}, {51, 24}, {52, 55},
            {53, 24}, {54, 21}, {55, 54}, {56, 18}, {57, 3}, {58, 4}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4},
            {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80},
            {129, 7}, {130, 8}, {138, 7}, {139, 8}};

    /**
     * Queued through addToQueueI and sends only while DataState.reverseState is 1: first a
     * one-byte packet under command 144, then a four-byte one.
     */
    public Runnable ackTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.reverseState == 1) {
                CanSender.sendMcuData(227, 144, 1, 38);
                CanSender.sendMcuData(227, 144, 4, 38, 0, 0, 0);
            }
        }
    };

    /**
     * Both queued and registered as a radio listener, so radio changes also resend the media
     * status.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CanbusClimateController.sendStatusPacket(CanbusClimateController.this);
        }
    };

    /**
     * Sends the single-byte request 39 under command 144; replies arrive as frame type 39 in
     * parseFrame.
     */
    public Runnable angleRequestTask = new Runnable() {
        @Override
        public void run() {
            CanSender.sendMcuData(227, 144, 1, 39);
        }
    };

    /**
     * Shared counter for accSendTask; resetting it to 5 means each burst sends at most four
     * packets.
     */
    public byte countdown = 5;

    /**
     * Registered as a core event listener; each event posts accSendTask and restarts the
     * countdown.
     */
    public Runnable accStartTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(CanbusClimateController.getAccSendTask(CanbusClimateController.this));
            CanbusClimateController.this.countdown = 5;
        }
    };

    /**
     * Pre-decrement trace from 5: values 4, 3, 2 and 1 each send the ACC state, then 0 cancels the
     * task and resets the counter for the next burst.
     */
    public Runnable accSendTask = new Runnable() {
        @Override
        public void run() {
            CanbusClimateController controller = CanbusClimateController.this;
            if (--controller.countdown > 0) {
                CanSender.sendMcuData(227, 129, 1, DataState.accOn);
            } else {
                CanbusKeys.cancel(CanbusClimateController.getAccSendTask(controller));
                CanbusClimateController.this.countdown = 5;
            }
        }
    };

    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Fills a Time from the current zone; Time.month is 0-based and year is the full year,
            // hence the +1 and -2000 below.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // h12 is 1 when the system clock setting is 12-hour; it ends up in bit 7 of the hour
            // byte.
            int h12 = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            int hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            byte second = (byte) time.second;
            // In 12-hour mode only hours above 12 are shifted: 15 becomes 3 and is sent as 1<<7|3
            // = 131, while hours 0 through 12 stay as they are.
            if (h12 != 0 && hour > 12) {
                hour -= 12;
                hour = (byte) hour;
            }
            // The AM/PM flag comes from Calendar in the default zone rather than from the Time
            // object, and goes into bit 7 of the last byte alongside a fixed 64.
            byte pm = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM) == 0 ? 0 : 1);
            CanSender.sendMcuData(227, 198, 8, 1, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay,
                    (byte) ((h12 << 7 | hour) & 255), (byte) (minute & 255), (byte) (second & 255), (byte) (pm << 7 | 64));
        }
    };

    /**
     * With the initial 100 the skip logic in tickTask is bypassed; for example, 300 makes every
     * third run return early.
     */
    public int threshold = 100;

    /**
     * Installed with CanbusKeys.addTicker only for lock states 2 and 9 with the bus enabled, and
     * does nothing while the bus is disabled.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // incTickCount returns the old value, so the count is re-read; after ten runs with no
            // level movement, refreshLevels resends level and zone even if nothing changed.
            CanbusClimateController.incTickCount(CanbusClimateController.this);
            if (CanbusClimateController.getTickCount(CanbusClimateController.this) == 10) {
                CanbusClimateController.setTickCount(CanbusClimateController.this, 0);
                CanbusClimateController.runTickUpdate(CanbusClimateController.this);
            }
            // subTick counts runs and, on reaching threshold/100, is reset and the rest of this
            // run is skipped.
            if (CanbusClimateController.getThreshold(CanbusClimateController.this) > 100) {
                CanbusClimateController.incSubTick(CanbusClimateController.this);
                if (CanbusClimateController.getSubTick(CanbusClimateController.this) == CanbusClimateController.getThreshold(CanbusClimateController.this) / 100) {
                    CanbusClimateController.setSubTick(CanbusClimateController.this, 0);
                    return;
                }
            }
            int accOn = DataState.accOn;
            int mcuOn = DataState.mcuOn;
            int loopIndex = EqState.loopIndex;
            // The target follows EqState.channelCount (clamped to 0..36) only while ACC and MCU
            // are on and the loop index is not 1; otherwise it drops to levelTable[0], which is 0.
            if (accOn != 0 && mcuOn != 0 && loopIndex != 1) {
                CanbusClimateController.setTargetLevel(CanbusClimateController.getLevelTable()[IntClamp.clamp(EqState.channelCount, 0, 36)]);
            } else {
                CanbusClimateController.setTargetLevel(CanbusClimateController.getLevelTable()[0]);
            }
            // Calls stepLevel only when the level is off target or the loop index changed, so a
            // large gap closes over several runs, one step each.
            if (CanbusClimateController.this.settings.levelEnabled == 1 && (CanbusClimateController.getCurrentLevel() != CanbusClimateController.getTargetLevel() || CanbusClimateController.getDualMode() != loopIndex)) {
                CanbusClimateController.setDualMode(loopIndex);
                CanbusClimateController.applyTemperatureStep(CanbusClimateController.this);
            }
            if (CanbusClimateController.this.settings.zoneEnabled == 1) {
                // Refreshes leftTarget and rightTarget from EqState before comparing; a changed
                // pair is copied and sent once.
                setFanLevel(null);
                if (CanbusClimateController.getLeftLevel() != CanbusClimateController.getLeftTarget() || CanbusClimateController.getRightLevel() != CanbusClimateController.getRightTarget()) {
                    CanbusClimateController.setLeftLevel(CanbusClimateController.getLeftTarget());
                    CanbusClimateController.setRightLevel(CanbusClimateController.getRightTarget());
                    CanbusClimateController.sendZoneUpdate(CanbusClimateController.this);
                }
            }
        }
    };

    public int subTick = 0;

    public static int getDualMode() {
        return dualMode;
    }

    public static int setDualMode(int dualMode) {
        CanbusClimateController.dualMode = dualMode;
        return dualMode;
    }

    /**
     * Looks up sender type i and is a no-op before init; i2 of 0 becomes sync flag 1 and any other
     * value becomes 0, and the remaining five values are passed on unchanged.
     */
    public static void sendHandlerStatus(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        DelayedSender sender = senders.get(i);
        if (sender != null) {
            sender.setValues(i2 == 0 ? 1 : 0, i3, i4, i5, i6, i7);
        }
    }

    /**
     * Sets the pending level on sender type i, which schedules a send if none is pending; a no-op
     * before init.
     */
    public static void sendHandlerValue(int i, int i2) {
        DelayedSender sender = senders.get(i);
        if (sender != null) {
            sender.setLevel(i2);
        }
    }

    public static void sendStatusPacket(CanbusClimateController controller) {
        controller.sendMediaStatus();
    }

    public static Runnable getAccSendTask(CanbusClimateController controller) {
        return controller.accSendTask;
    }

    public static void applyTemperatureStep(CanbusClimateController controller) {
        controller.stepLevel();
    }

    public static int getLeftLevel() {
        return leftLevel;
    }

    public static int setLeftLevel(int leftLevel) {
        CanbusClimateController.leftLevel = leftLevel;
        return leftLevel;
    }

    public static int getLeftTarget() {
        return leftTarget;
    }

    public static int getRightLevel() {
        return rightLevel;
    }

    public static int setRightLevel(int rightLevel) {
        CanbusClimateController.rightLevel = rightLevel;
        return rightLevel;
    }

    public static int getRightTarget() {
        return rightTarget;
    }

    public static void sendZoneUpdate(CanbusClimateController controller) {
        controller.sendZoneStatus();
    }

    public static int getTickCount(CanbusClimateController controller) {
        return controller.tickCount;
    }

    public static int setTickCount(CanbusClimateController controller, int tickCount) {
        controller.tickCount = tickCount;
        return tickCount;
    }

    /**
     * Post-increment: returns the count before adding one; the caller ignores the result and reads
     * the field again.
     */
    public static int incTickCount(CanbusClimateController controller) {
        return controller.tickCount++;
    }

    public static void runTickUpdate(CanbusClimateController controller) {
        controller.refreshLevels();
    }

    public static int getThreshold(CanbusClimateController controller) {
        return controller.threshold;
    }

    public static int getSubTick(CanbusClimateController controller) {
        return controller.subTick;
    }

    public static int setSubTick(CanbusClimateController controller, int subTick) {
        controller.subTick = subTick;
        return subTick;
    }

    /**
     * Post-increment like incTickCount; tickTask compares by reading subTick afterwards.
     */
    public static int incSubTick(CanbusClimateController controller) {
        return controller.subTick++;
    }

    public static int getTargetLevel() {
        return targetLevel;
    }

    public static int setTargetLevel(int targetLevel) {
        CanbusClimateController.targetLevel = targetLevel;
        return targetLevel;
    }

    public static int[] getLevelTable() {
        return levelTable;
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Periodic resend used by tickTask every tenth run; both calls return early when their setting
     * flag is 0.
     */
    public final void refreshLevels() {
        stepLevel();
        sendZoneStatus();
    }

    // Moves the current level one step toward the target on each call
    public final synchronized void stepLevel() {
        // levelEnabled is set to 1 in onInit only for lock states 2 and 9.
        if (this.settings.levelEnabled == 0) {
            return;
        }
        int current = currentLevel;
        int target = targetLevel;
        // Moving the level clears tickCount, which postpones the next periodic refresh while
        // stepping is in progress.
        if (current < target) {
            currentLevel = current + 1;
            this.tickCount = 0;
        } else if (current > target) {
            currentLevel = current - 1;
            this.tickCount = 0;
        } else {
            currentLevel = target;
        }
        // Bit 7 carries the dual mode: level 20 is sent as 148 when dualMode is 1 and as 20
        // otherwise; masking with 127 keeps the bit clear in the latter case.
        if (dualMode == 1) {
            sendHandlerValue(2, currentLevel | 128);
        } else {
            sendHandlerValue(2, currentLevel & 127);
        }
    }

    /**
     * Sends the zone pair through sender type 1 with fixed values 10 for the other three fields.
     */
    public final synchronized void sendZoneStatus() {
        if (this.settings.zoneEnabled == 0) {
            return;
        }
        sendHandlerStatus(1, zoneMode, leftLevel, rightLevel, 10, 10, 10);
    }

    /**
     * Frames data as [227, i, data length, data...]; for example, i = 245 with {3, 4} sends {227,
     * 245, 2, 3, 4}. Null data sends nothing.
     */
    public final void sendRawCommand(int i, int... data) {
        if (data == null) {
            return;
        }
        int length = data.length;
        int[] packet = new int[length + 3];
        packet[0] = 227;
        packet[1] = i;
        packet[2] = length;
        for (int i2 = 0; i2 < length; i2++) {
            packet[i2 + 3] = data[i2];
        }
        CanSender.sendMcuData(packet);
    }

    @Override
    public void initVolume() {
        // Lock states 2 and 9 are the same pair that enables level and zone handling in onInit;
        // they get 36 here, all others 18.
        int i = CanBusState.lockState;
        if (i == 2 || i == 9) {
            EqState.filteredValue = 36;
        } else {
            EqState.filteredValue = 18;
        }
    }

    @Override
    public void setFanLevel(int[] iArr) {
        // The argument is not read; targets come from EqState.lineWidth and EqState.jitterLimit,
        // each clamped to 0..16 before the table lookup.
        if (!CanBusState.isEnabled() || this.settings.zoneEnabled != 1) {
            return;
        }
        leftTarget = zoneLevelTable[IntClamp.clamp(EqState.lineWidth, 0, 16)];
        rightTarget = zoneLevelTable[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
    }

    @Override
    public void onInit() {
        // Bus-dependent tasks are registered only when the bus is enabled, while the clock task
        // below is queued in every case.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.statusTask);
            CanbusFactory.addToQueueJ(this.angleRequestTask);
            RadioEvents.listeners.add(this.statusTask, 1);
            CanbusFactory.addToQueueI(this.ackTask);
            CoreEvents.listeners.add(this.accStartTask, 1);
        }
        CanbusFactory.addToQueueJ(this.timeTask);
        int i = CanBusState.lockState;
        // Lock states 2 and 9 turn on level, zone and aux handling; any other state leaves only
        // keys, status and time enabled.
        if (i == 2 || i == 9) {
            this.settings.extra = null;
            this.settings.keysEnabled = 1;
            this.settings.statusEnabled = 1;
            this.settings.timeEnabled = 1;
            this.settings.levelEnabled = 1;
            this.settings.zoneEnabled = 1;
            this.settings.auxEnabled = 1;
            // init must run before the ticker, because tickTask ends up calling the senders that
            // init creates.
            if (CanBusState.isEnabled()) {
                init();
                CanbusKeys.addTicker(this.tickTask);
            }
        } else {
            this.settings.extra = null;
            this.settings.keysEnabled = 1;
            this.settings.statusEnabled = 1;
            this.settings.timeEnabled = 1;
            this.settings.levelEnabled = 0;
            this.settings.zoneEnabled = 0;
            this.settings.auxEnabled = 0;
        }
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Only request 0 with at least two ints is forwarded, as command 245 framed by
        // sendRawCommand.
        if (i == 0 && iArr != null && iArr.length > 1) {
            sendRawCommand(245, iArr);
        }
    }

    @Override
    public void parseFrame(byte[] data, int mcuDevice, int deviceCommand) {
        // data[mcuDevice] selects the frame type, and the payload starts at mcuDevice + 2; an
        // index past the array end throws ArrayIndexOutOfBoundsException.
        switch (data[mcuDevice]) {
            case 32:
                if (CanBusState.isEnabled()) {
                    // devAction is the key code; devIndex is read unsigned and serves either as a
                    // repeat count or as a nonzero/zero state, depending on the code.
                    byte devAction = data[mcuDevice + 2];
                    byte devIndex = data[mcuDevice + 3];
                    this.keyCode = devAction & 255;
                    int index = 0;
                    // The search leaves index equal to keyMap.length when the code has no row,
                    // which the default branch checks before use.
                    while (index < this.keyMap.length) {
                        if (this.keyCode != this.keyMap[index][0]) {
                            index++;
                            continue;
                        }
                        if (this.keyCode != 0) {
                            this.lastKeyIndex = index;
                        }
                        break;
                    }
                    switch (this.keyCode) {
                        // These codes send key 8 with action 0 devIndex times and then once with
                        // action 1; for example, devIndex 3 gives three 0 events and one 1 event.
                        // They do not touch lastKeyIndex on release.
                        case 50:
                        case 59:
                        case 61:
                        case 130:
                            for (int i5 = 0; i5 < (devIndex & 255); i5++) {
                                CanbusKeys.sendKey(8, 0);
                            }
                            CanbusKeys.sendKey(8, 1);
                            break;
                        case 60:
                        case 129:
                        case 138:
                            for (int i8 = 0; i8 < (devIndex & 255); i8++) {
                                CanbusKeys.sendKey(7, 0);
                            }
                            CanbusKeys.sendKey(7, 1);
                            break;
                        case 62:
                            for (int i6 = 0; i6 < (devIndex & 255); i6++) {
                                CanbusKeys.sendKey(31, 0);
                            }
                            CanbusKeys.sendKey(31, 1);
                            break;
                        case 63:
                            for (int i7 = 0; i7 < (devIndex & 255); i7++) {
                                CanbusKeys.sendKey(30, 0);
                            }
                            CanbusKeys.sendKey(30, 1);
                            break;
                        default:
                            // A nonzero state sends the mapped key with action 0; a zero state
                            // sends action 1 for the key remembered in lastKeyIndex.
                            if ((devIndex & 255) != 0) {
                                if (index < this.keyMap.length) {
                                    CanbusKeys.sendKey(this.keyMap[index][1], 0);
                                }
                                break;
                            }
                            // Key released: release the last pressed key
                            if (this.lastKeyIndex < this.keyMap.length && this.lastKeyIndex != 255) {
                                CanbusKeys.sendKey(this.keyMap[this.lastKeyIndex][1], 1);
                            }
                            this.lastKeyIndex = 255;
                            break;
                    }
                }
                break;
            case 33:
                // Each bit of the first byte goes to its own parameter; shifting the signed byte
                // and masking with 1 still yields 0 or 1 for bit 7.
                byte devStatus1 = data[mcuDevice + 2];
                CanbusFactory.sendParam(10, (devStatus1 >> 7) & 1);
                CanbusFactory.sendParam(53, (devStatus1 >> 6) & 1);
                CanbusFactory.sendParam(12, (devStatus1 >> 5) & 1);
                CanbusFactory.sendParam(13, (devStatus1 >> 3) & 1);
                CanbusFactory.sendParam(14, (devStatus1 >> 2) & 1);
                CanbusFactory.sendParam(65, (devStatus1 >> 0) & 1);
                byte devStatus2 = data[mcuDevice + 3];
                CanbusFactory.sendParam(18, (devStatus2 >> 7) & 1);
                CanbusFactory.sendParam(19, (devStatus2 >> 6) & 1);
                CanbusFactory.sendParam(20, (devStatus2 >> 5) & 1);
                // The low four bits of the second byte go out as one value in 0..15.
                CanbusFactory.sendParam(21, (devStatus2 >> 0) & 15);
                // When the persisted boolean property is true, payload bytes 4 and 5 are sent to
                // parameters 28 and 27 instead of 27 and 28.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, data[mcuDevice + 4] & 255);
                    CanbusFactory.sendParam(28, data[mcuDevice + 5] & 255);
                    break;
                } else {
                    CanbusFactory.sendParam(27, data[mcuDevice + 5] & 255);
                    CanbusFactory.sendParam(28, data[mcuDevice + 4] & 255);
                    break;
                }
            case 34:
                if (CanBusState.isEnabled()) {
                    // Each of the four rear distance bytes is converted by mapModeCode before
                    // display.
                    MainControl.setRearRadar1(mapModeCode(data[mcuDevice + 2] & 255));
                    MainControl.setRearRadar2(mapModeCode(data[mcuDevice + 3] & 255));
                    MainControl.setRearRadar3(mapModeCode(data[mcuDevice + 4] & 255));
                    MainControl.setRearRadar4(mapModeCode(data[mcuDevice + 5] & 255));
                    break;
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    int b6 = data[mcuDevice + 2] & 255;
                    int b7 = data[mcuDevice + 3] & 255;
                    int b8 = data[mcuDevice + 4] & 255;
                    int b9 = data[mcuDevice + 5] & 255;
                    // All four bytes at zero hide the front radar; any change from the last stored
                    // values while not reversing shows it and restarts
                    // CommandPackets.countdownTask with a count of 4.
                    if (b6 == 0 && b7 == 0 && b8 == 0 && b9 == 0) {
                        MainControl.setFrontRadarShown(0);
                    } else if ((CommandPackets.defaultLevelG != b6 || CommandPackets.defaultLevelH != b7 || CommandPackets.defaultLevelI != b8 || CommandPackets.defaultLevelJ != b9) && DataState.reverseState == 0) {
                        MainControl.setFrontRadarShown(1);
                        CommandPackets.countdownK = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                    // The values are stored after the comparison, so the next frame is compared
                    // with this one.
                    CommandPackets.defaultLevelG = b6;
                    CommandPackets.defaultLevelH = b7;
                    CommandPackets.defaultLevelI = b8;
                    CommandPackets.defaultLevelJ = b9;
                    MainControl.setFrontRadar1(mapModeCode(data[mcuDevice + 2] & 255));
                    MainControl.setFrontRadar2(mapModeCode(data[mcuDevice + 3] & 255));
                    MainControl.setFrontRadar3(mapModeCode(data[mcuDevice + 4] & 255));
                    MainControl.setFrontRadar4(mapModeCode(data[mcuDevice + 5] & 255));
                    break;
                }
                break;
            case 36:
                // Bits 5 through 2 map to parameters 0, 5, 4 and 3, and bits 0 and 1 go to
                // parameters 1 and 2, swapped when CanBusState.reverseFlag is nonzero.
                byte devStatus = data[mcuDevice + 3];
                CanbusFactory.sendParam(0, (devStatus >> 5) & 1);
                CanbusFactory.sendParam(5, (devStatus >> 4) & 1);
                CanbusFactory.sendParam(4, (devStatus >> 3) & 1);
                CanbusFactory.sendParam(3, (devStatus >> 2) & 1);
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (devStatus >> 0) & 1);
                    CanbusFactory.sendParam(2, (devStatus >> 1) & 1);
                    break;
                } else {
                    CanbusFactory.sendParam(1, (devStatus >> 1) & 1);
                    CanbusFactory.sendParam(2, (devStatus >> 0) & 1);
                    break;
                }
            case 38:
                CanbusFactory.sendSteerAngleSigned8(data[mcuDevice + 2], false, 100);
                break;
            case 39:
                if (CanBusState.isEnabled()) {
                    byte devLevel = data[mcuDevice + 2];
                    int dd = devLevel & 255;
                    // The result equals 1000 + 10 × the signed byte: 5 gives 1050, 251 (that is,
                    // -5) gives 1000 - (255 - 250) × 10 = 950, and 255 gives 990.
                    MainControl.setTrackAngle((devLevel & 128) != 0 ? 1000 - (255 - (dd - 1)) * 10 : dd * 10 + 1000);
                    break;
                }
                break;
            case 41:
                if (CanBusState.isEnabled()) {
                    byte channel = data[mcuDevice + 2];
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        // Also cancels any pending accSendTask, so an ACC burst cannot continue after release.
        CanbusFactory.removeFromQueueJ(this.timeTask);
        CanbusFactory.removeFromQueueJ(this.angleRequestTask);
        CanbusFactory.removeFromQueueJ(this.statusTask);
        RadioEvents.listeners.remove(this.statusTask);
        CanbusFactory.removeFromQueueI(this.ackTask);
        CanbusKeys.removeTicker(this.tickTask);
        CoreEvents.listeners.remove(this.accStartTask);
        CanbusKeys.cancel(this.accSendTask);
    }

    @Override
    public void setTempValue(int i) {
        if (CanBusState.isEnabled() && this.settings.levelEnabled == 1) {
            // Out-of-range input is clamped: 40 uses index 36 and sets the target to 35, and -3
            // sets it to 0.
            targetLevel = levelTable[IntClamp.clamp(i, 0, 36)];
        }
    }

    public final void sendMediaStatus() {
        // The layout is [192, 8, source, source detail, six data bytes], and 8 equals the count of
        // entries after it. Unset entries stay 0 from array creation.
        int[] bArr = new int[10];
        bArr[0] = 192;
        bArr[1] = 8;
        fillSourceCode(bArr);
        switch (DataState.currentAppId) {
            case 1: {
                int valueI = RadioState.frequency;
                int valueJ = RadioState.preset & 255;
                int mode = RadioState.band;
                // Band codes 65536..65538 are sent as 1..3, and 0 and 1 as 17 and 18; any other
                // band leaves byte 4 at 0.
                if (mode == 65536) {
                    bArr[4] = 1;
                } else if (mode == 65537) {
                    bArr[4] = 2;
                } else if (mode == 65538) {
                    bArr[4] = 3;
                } else if (mode == 0) {
                    bArr[4] = 17;
                } else if (mode == 1) {
                    bArr[4] = 18;
                }
                // Frequency goes out low byte first; the preset is sent as (preset % 6) + 1, so
                // preset 7 becomes 2.
                bArr[5] = valueI & 255;
                bArr[6] = (valueI >> 8) & 255;
                bArr[7] = (valueJ % 6) + 1;
                bArr[8] = 0;
                bArr[9] = 0;
                break;
            }
            case 2:
            case 5:
            case 6:
            case 7:
                bArr[4] = 0;
                bArr[5] = 0;
                bArr[6] = 0;
                bArr[7] = 0;
                bArr[8] = 0;
                bArr[9] = 0;
                break;
            case 4: {
                int valueC = TimeState.trackIndex;
                // Track index goes out high byte first, then low; seconds are split into hours,
                // minutes and seconds, so 3725 gives 1, 2 and 5.
                bArr[4] = (valueC >> 8) & 255;
                bArr[5] = valueC & 255;
                bArr[6] = 0;
                int remaining = TimeState.playSeconds;
                bArr[7] = remaining / 3600;
                bArr[8] = (remaining % 3600) / 60;
                bArr[9] = remaining % 60;
                break;
            }
            case 8:
            case 9: {
                int valueQ = DataState.trackIndex;
                bArr[4] = (valueQ >> 8) & 255;
                bArr[5] = valueQ & 255;
                bArr[6] = 0;
                int valueR = DataState.playSeconds;
                bArr[7] = valueR / 3600;
                bArr[8] = (valueR % 3600) / 60;
                bArr[9] = valueR % 60;
                break;
            }
            // Unlisted app ids send only the source pair from fillSourceCode, with zero data
            // bytes.
            default:
                break;
        }
        // Prefixes 227, giving an 11-entry packet.
        int[] packet = new int[bArr.length + 1];
        packet[0] = 227;
        for (int i4 = 0; i4 < bArr.length; i4++) {
            packet[i4 + 1] = bArr[i4];
        }
        CanSender.sendMcuData(packet);
    }

    public final void fillSourceCode(int[] bArr) {
        // Writes the source pair into entries 2 and 3; app id 9 falls to the default pair 12/48,
        // and app id 4 with a play mode outside 1..3 leaves both entries unchanged.
        if (bArr != null && bArr.length >= 3) {
            switch (DataState.currentAppId) {
                case 1:
                    bArr[2] = 1;
                    bArr[3] = 1;
                    break;
                case 2:
                    bArr[2] = 11;
                    bArr[3] = 0;
                    break;
                case 4: {
                    int mode = TimeState.playMode;
                    if (mode == 1) {
                        bArr[2] = 2;
                        bArr[3] = 19;
                        break;
                    }
                    if (mode == 2) {
                        bArr[2] = 8;
                        bArr[3] = 19;
                        break;
                    }
                    if (mode == 3) {
                        bArr[2] = 8;
                        bArr[3] = 19;
                    }
                    break;
                }
                case 5:
                    bArr[2] = 7;
                    bArr[3] = 48;
                    break;
                case 6:
                    bArr[2] = 12;
                    bArr[3] = 34;
                    break;
                case 7:
                    bArr[2] = 6;
                    bArr[3] = 18;
                    break;
                case 8:
                case 10:
                    bArr[2] = 8;
                    bArr[3] = 19;
                    break;
                default:
                    bArr[2] = 12;
                    bArr[3] = 48;
                    break;
            }
        }
    }

    public final void init() {
        // Both senders use the same delay of 100 and replace any senders stored earlier under the
        // same keys.
        senders.put(1, new DelayedSender(1, 100));
        senders.put(2, new DelayedSender(2, 100));
    }

    @Override
    public void registerCallbackWithMask(Request request, int parameter, int requestKey) {
        // Only parameters 0 through 98 are answered, each with its current CanBusState.slotValues
        // entry.
        if (parameter >= 0 && parameter < 99) {
            ModuleCallbackList.sendInts(request, parameter, CanBusState.slotValues[parameter]);
        }
    }

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Always null: this module exposes no state through queries.
        return null;
    }

    // Converts the 0..4 distance code into a display level; any other code shows as 15
    public final int mapModeCode(int i) {
        switch (i) {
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
            default:
                return 15;
        }
    }

    /**
     * Merges bursts of updates into one send: the first setter call posts run after the delay,
     * later calls before it fires only overwrite the stored values, and run sends the latest
     * values and clears the flag. All three methods synchronize on the instance.
     */
    public static class DelayedSender implements Runnable {
        public int syncFlag;
        public int rightValue;
        public int leftValue;
        public int fifthValue;
        public int thirdValue;
        public int fourthValue;
        public int level;
        /**
         * True while a run is posted and not yet executed; it prevents a second post for the same
         * sender.
         */
        public boolean flag = false;
        /**
         * Selects the packet run builds: 2 sends the level, and any other value sends the zone
         * packet.
         */
        public final int type;
        public final int delay;

        public DelayedSender(int i, int i2) {
            this.type = i;
            this.delay = i2;
        }

        public synchronized void setLevel(int i) {
            this.level = i;
            if (!this.flag) {
                this.flag = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delay);
            }
        }

        public synchronized void setValues(int sync, int left, int right, int third, int fourth, int fifth) {
            this.syncFlag = sync;
            this.rightValue = right;
            this.leftValue = left;
            this.thirdValue = third;
            this.fourthValue = fourth;
            this.fifthValue = fifth;
            if (!this.flag) {
                this.flag = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delay);
            }
        }

        @Override
        public synchronized void run() {
            if (this.type == 2) {
                // Type 2 sends the single level byte under command 196, including the dual-mode
                // bit set by stepLevel.
                CanSender.sendMcuData(227, 196, 1, this.level);
                this.flag = false;
            } else {
                // Other types send six bytes under command 199: 0, left, right, then three fixed
                // 10s.
                CanSender.sendMcuData(227, 199, 6, 0, this.leftValue, this.rightValue, 10, 10, 10);
                this.flag = false;
            }
        }
    }
}
