/*
 * Turns climate frames from the CAN bus into clamped fan and temperature values and key events,
 * and sends the fan level and temperature targets back to the MCU. onInit sets everything up only
 * when the high 16 bits of CanBusState.lastSource equal 2 and the bus is enabled. In that case it
 * creates the per-channel delayed senders, then registers a start listener, a tick task and a fan
 * timer listener, all of which onRelease removes again. Reported temperatures and targets live in
 * static fields. The tick task recomputes the fan level and resends a target whenever it differs
 * from the reported temperature. Every outgoing value passes through a ClimateDelayedSender, which
 * collapses bursts into one frame.
 */
package module.canbus;

import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.sound.EqChannels;
import app.sound.EqState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.SparseObjectArray;

public class ClimateCanbus extends BaseModule {
    /**
     * Row in leftKeyMap of the key last pressed; a release stores 255 so that a second release
     * sends nothing.
     */
    public int lastLeftIndex;
    /**
     * Row in rightKeyMap of the key last pressed, with the same 255 convention as lastLeftIndex.
     */
    public int lastRightIndex;
    public int leftKeyCode;
    /**
     * Counts down the remaining request rounds in pollTask; startTask sets it to 5.
     */
    public int retryCounter = 0;
    public int rightKeyCode = 255;
    public int updateCount = 0;
    /**
     * Registered on EqChannels.timerD; in this class sendFanLevel is called only from here.
     */
    public Runnable fanTask = new Runnable() {
        @Override
        public void run() {
            ClimateCanbus.this.sendFanLevel();
        }
    };
    /**
     * Runs when ChannelTable.EventBus fires; it starts a fresh burst of polling rounds.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public final void run() {
            CanbusKeys.addPollTask(ClimateCanbus.this.pollTask);
            retryCounter = 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // With the counter at 5, rounds 4, 3, 2 and 1 send the request pair and the round
            // reaching 0 unregisters the task. Each start therefore yields at most four request
            // pairs, and fewer while ACC is off.
            int remaining = --retryCounter;
            if (remaining > 0) {
                if (DataState.accOn == 1) {
                    SerialDeviceSetup.sendMcuData(227, 2, 36, 32, 9);
                    SerialDeviceSetup.sendMcuData(227, 2, 173, 7, 0);
                    return;
                }
                return;
            }
            CanbusKeys.removePollTask(pollTask);
            retryCounter = 5;
        }
    };
    /**
     * When above 100, updateTask skips every (maxTicks / 100)-th tick; with 200 it skips every
     * second tick.
     */
    public int maxTicks = 200;
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // Because of short-circuit evaluation, updateCount only advances while maxTicks is
            // above 100.
            if (maxTicks > 100 && ++updateCount == (maxTicks / 100)) {
                updateCount = 0;
                return;
            }
            int accState = DataState.accOn;
            int mcuState = DataState.mcuOn;
            int eqLoop = EqState.loopIndex;
            // With ACC or MCU off, or EqState.loopIndex equal to 1, the fan drops to
            // fanLevelTable[0], which is 0.
            if (accState == 0 || mcuState == 0 || eqLoop == 1) {
                fanLevel = getLevelMap()[0];
            } else {
                // Example: a channelCount of 10 gives fanLevelTable[10] = 8; anything above 36
                // clamps to 36 and gives 30.
                int index = IntClamp.clamp(EqState.channelCount, 0, 36);
                fanLevel = getLevelMap()[index];
            }
            if (settings.fanEnabled == 1) {
                int currentAirflow = airflowLevel;
                int currentFan = fanLevel;
            }
            if (settings.tempEnabled == 1) {
                // While the reported temperature differs from its target, the target is resent on
                // every tick that is not skipped; the delayed sender collapses these into one
                // frame per 100 ms.
                if (passengerTemp != passengerTarget) {
                    sendPassengerTarget();
                }
                if (driverTemp != driverTarget) {
                    sendDriverTarget();
                }
            }
        }
    };
    /**
     * Airflow and temperatures hold the values last reported by parseFrame, the targets come from
     * setRearLevel, and fanLevel is set on ticks and at startup.
     */
    public static int airflowLevel;
    public static int fanLevel;
    public static int driverTemp;
    public static int passengerTemp;
    public static int driverTarget;
    public static int passengerTarget;
    /**
     * Holds 37 entries for indices 0 to 36, matching the clamps in updateTask and setTempValue.
     */
    public static final int[] fanLevelTable = new int[]{0, 1, 2, 3, 3, 4, 5, 5, 6, 7, 8, 8, 9, 10, 11, 12, 12, 13, 14, 15, 16, 16, 17, 18, 19, 20, 21, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    /**
     * Holds 17 entries for indices 0 to 16; the values span 6 to 26, the same range parseFrame
     * clamps reported temperatures to.
     */
    public static final int[] targetTempTable = new int[]{6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 20, 22, 23, 24, 25, 26};
    /**
     * Keyed by channel: 1 is the fan, 2 the driver target and 3 the passenger target. It stays
     * empty until init runs.
     */
    public static final SparseObjectArray<ClimateDelayedSender> pendingSenders = new SparseObjectArray<>();
    /**
     * Each pair maps an incoming key code to the key passed to CanbusKeys.sendKey.
     */
    public int[][] leftKeyMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, -1}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}};
    public int lastKeyIndex = 0;
    public int lastSteerAngle = 255;
    /**
     * Looked up with codes whose bit 7 parseFrame case 17 forces on.
     */
    public int[][] rightKeyMap = new int[][]{new int[]{129, 7}, new int[]{130, 8}, new int[]{131, 12}, new int[]{132, 13}, new int[]{133, 18}, new int[]{134, 26}, new int[]{136, 3}, new int[]{137, 4}, new int[]{138, 2}, new int[]{139, 2}, new int[]{160, 27}, new int[]{161, 28}, new int[]{197, 76}, new int[]{198, 1}, new int[]{199, 18}, new int[]{1, 0}, new int[]{2, 3}, new int[]{3, 4}, new int[]{6, 6}, new int[]{22, 29}, new int[]{36, 2}, new int[]{40, 18}, new int[]{43, 5}, new int[]{47, 5}, new int[]{53, 25}, new int[]{54, 55}, new int[]{55, 16}, new int[]{56, 39}, new int[]{57, 1}, new int[]{71, 74}, new int[]{72, 75}, new int[]{73, 15}, new int[]{74, 38}, new int[]{75, 21}, new int[]{91, 3}, new int[]{92, 4}};

    @Override
    public void onInit() {
        // Only the high 16 bits of lastSource select the setup.
        switch ((CanBusState.lastSource >> 16) & 0xFFFF) {
            case 2:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                settings.stepMin = 0;
                settings.stepMax = 0;
                settings.singleZone = 1;
                settings.fanEnabled = 1;
                settings.tempEnabled = 1;
                settings.zoneEnabled = 0;
                if (CanBusState.isEnabled()) {
                    ChannelTable.EventBus.addListener(startTask, 1);
                    // init must run before the tick and timer tasks can send anything, because
                    // dispatchToSender finds no sender until it has.
                    init();
                    CanbusKeys.addTickTask(updateTask);
                    initDefaults();
                    EqChannels.timerD.addListener(fanTask, 1);
                    break;
                }
                break;
            default:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                settings.stepMin = 0;
                settings.stepMax = 0;
                settings.singleZone = 1;
                break;
        }
    }

    public final void init() {
        pendingSenders.put(3, new ClimateDelayedSender(3, 100));
        pendingSenders.put(2, new ClimateDelayedSender(2, 100));
        pendingSenders.put(1, new ClimateDelayedSender(1, 100));
    }

    public final void initDefaults() {
        // Computes the fan level from the current channel count, and both temperature targets,
        // once before the first tick.
        setTempValue(EqState.channelCount);
        setFanLevel(null);
        setRearLevel(null);
    }

    @Override
    public ModuleData queryState(int queryType, int[] args, float[] floatArgs, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request callback, int commandId, int accessMask) {
    }

    @Override
    public void sendValues(int range, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int index, int length) {
        // The command id is the second byte. Java bytes are signed, so case -90 matches 0xA6 and
        // case -16 matches 0xF0.
        switch (data[index + 1]) {
            case -90:
                if (CanBusState.isEnabled()) {
                    int airflowRaw = data[index + 2] & 0xFF;
                    int driverRaw = data[index + 3] & 0xFF;
                    int passengerRaw = data[index + 4] & 0xFF;
                    int reserved5 = data[index + 5] & 0xFF;
                    int reserved6 = data[index + 6] & 0xFF;
                    int reserved7 = data[index + 7] & 0xFF;
                    // Out-of-range raw values are clamped: an airflow of 200 becomes 30, and a
                    // temperature of 3 becomes 6.
                    airflowLevel = IntClamp.clamp(airflowRaw, 0, 30);
                    passengerTemp = IntClamp.clamp(passengerRaw, 6, 26);
                    driverTemp = IntClamp.clamp(driverRaw, 6, 26);
                    return;
                }
                return;
            case -16:
                // Uses the bytes from index + 2 onward, decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, index + 2, length - 2));
                return;
            case 17: {
                byte keyState = data[index + 5];
                // Bit 7 is forced on, so key byte 0x05 becomes 133. That matches rightKeyMap row 4
                // and sends key 18.
                this.rightKeyCode = (data[index + 4] & 0xFF) | 0x80;
                int rightKeyMapIdx = 0;
                int[][] keyTable = this.rightKeyMap;
                while (rightKeyMapIdx < keyTable.length) {
                    if (this.rightKeyCode == keyTable[rightKeyMapIdx][0]) {
                        if (this.rightKeyCode != 0) {
                            this.lastRightIndex = rightKeyMapIdx;
                        }
                        break;
                    }
                    rightKeyMapIdx++;
                }
                // A non-zero state byte is a press and sends the mapped key with 0; a zero state
                // byte is a release.
                if ((keyState & 0xFF) != 0) {
                    if (rightKeyMapIdx < keyTable.length) {
                        CanbusKeys.sendKey(keyTable[rightKeyMapIdx][1], 0);
                        return;
                    }
                    return;
                }
                // A release sends the key remembered from the last press with 1, then stores 255
                // so that a repeated release sends nothing.
                int lastIndex = this.lastRightIndex;
                if (lastIndex < keyTable.length && lastIndex != 255) {
                    CanbusKeys.sendKey(keyTable[lastIndex][1], 1);
                }
                this.lastRightIndex = 255;
                return;
            }
            case 114:
                if (CanBusState.isEnabled()) {
                    int leftKeyMapIdx = 0;
                    // This frame carries no state byte: a non-zero code is a press and code 0 a
                    // release. Example: code 5 sends key 18 with 0, and a following code 0 sends
                    // key 18 with 1.
                    this.leftKeyCode = data[index + 4] & 0xFF;
                    int[][] keyTable = this.leftKeyMap;
                    while (leftKeyMapIdx < keyTable.length) {
                        if (this.leftKeyCode == keyTable[leftKeyMapIdx][0]) {
                            if (this.leftKeyCode != 0) {
                                this.lastLeftIndex = leftKeyMapIdx;
                            }
                            break;
                        }
                        leftKeyMapIdx++;
                    }
                    if (this.leftKeyCode != 0) {
                        if (leftKeyMapIdx < keyTable.length) {
                            CanbusKeys.sendKey(keyTable[leftKeyMapIdx][1], 0);
                            return;
                        }
                        return;
                    }
                    int lastIndex = this.lastLeftIndex;
                    if (lastIndex < keyTable.length && lastIndex != 255) {
                        CanbusKeys.sendKey(keyTable[lastIndex][1], 1);
                    }
                    this.lastLeftIndex = 255;
                    return;
                } else {
                    return;
                }
            case 115: {
                byte keyCode = data[index + 8];
                int sourceUnit = (CanBusState.lastSource >> 16) & 0xFFFF;
                // Acts only when the high half of lastSource is 2 and bit 7 of byte index + 8 is
                // set.
                if (sourceUnit == 2 && (keyCode & 128) != 0) {
                    settings.singleZone = 1;
                    if (CanBusState.isEnabled()) {
                        applyTempCode(data[index + 8] & 0xFF);
                        return;
                    }
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    // Codes from 128 up carry the value above 128; lower codes count as zero.
    public static void applyTempCode(int temp) {
        // Either branch works out to 600 + raw * 10. Code 133 gives raw 5 and 650, while codes up
        // to 128 give 600 and are not passed on.
        int raw = temp & 255;
        if (raw >= 128) {
            raw -= 128;
        } else {
            raw = 0;
        }
        int adjusted = raw <= 40 ? 1000 - (400 - (raw * 10)) : (raw * 10) + 1000 - 400;
        if (adjusted > 600) {
            MainControl.setTemperature(adjusted);
        }
    }

    @Override
    public void onRelease() {
        // Undoes every registration made in onInit; the static senders and values stay as they
        // are.
        CanbusKeys.removeTickTask(updateTask);
        ChannelTable.EventBus.removeListener(startTask);
        CanbusKeys.removePollTask(pollTask);
        EqChannels.timerD.removeListener(fanTask);
    }

    @Override
    public void setTempValue(int value) {
        // Maps value through fanLevelTable into fanLevel. It does nothing unless the bus is
        // enabled and fanEnabled is 1.
        if (CanBusState.isEnabled() && settings.fanEnabled == 1) {
            int clampedFan = IntClamp.clamp(value, 0, 36);
            int[] map = getLevelMap();
            fanLevel = map[clampedFan];
        }
    }

    @Override
    public void setRearLevel(int[] levelSet) {
        if (CanBusState.isEnabled() && settings.tempEnabled == 1) {
            // The passenger target comes from EqState.lineWidth and the driver target from
            // EqState.jitterLimit; a lineWidth of 5 gives targetTempTable[5] = 12.
            int clampedPassenger = IntClamp.clamp(EqState.lineWidth, 0, 16);
            int[] map = targetTempTable;
            passengerTarget = map[clampedPassenger];
            int clampedDriver = IntClamp.clamp(EqState.jitterLimit, 0, 16);
            driverTarget = map[clampedDriver];
        }
    }

    /**
     * Channel 1 carries the fan level; nothing is sent while fanEnabled is 0.
     */
    public final synchronized void sendFanLevel() {
        if (settings.fanEnabled == 0) {
            return;
        }
        dispatchToSender(1, fanLevel);
    }

    public final synchronized void sendDriverTarget() {
        if (settings.tempEnabled == 0) {
            return;
        }
        dispatchToSender(2, driverTarget);
    }

    public final synchronized void sendPassengerTarget() {
        if (settings.tempEnabled == 0) {
            return;
        }
        dispatchToSender(3, passengerTarget);
    }

    /**
     * Does nothing when init has not created a sender for the channel.
     */
    public static void dispatchToSender(int channel, int value) {
        ClimateDelayedSender sender = pendingSenders.get(channel);
        if (sender != null) {
            sender.schedule(value);
        }
    }

    // Keeps only the latest value per channel and sends it once after the delay.
    public static class ClimateDelayedSender implements Runnable {
        public final int channel;
        public final int delayMs;
        public int pendingValue;
        public boolean scheduled = false;

        public ClimateDelayedSender(int channel, int delayMs) {
            this.channel = channel;
            this.delayMs = delayMs;
        }

        /**
         * Calls within the delay overwrite pendingValue without posting again, so schedule(5)
         * followed by schedule(7) inside 100 ms sends only 7.
         */
        public synchronized void schedule(int value) {
            this.pendingValue = value;
            if (!this.scheduled) {
                this.scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // Clearing scheduled after the send lets the next schedule call post a new run. Both
            // methods are synchronized, so a schedule call during the send waits and then posts a
            // fresh run.
            SerialDeviceSetup.sendMcuData(227, 2, 173, this.channel, this.pendingValue);
            this.scheduled = false;
        }
    }

    /**
     * Returns the shared table itself, so callers must not write to it.
     */
    public static int[] getLevelMap() {
        return fanLevelTable;
    }
}
