/*
 * Derives a position target and four level codes from EQ and power state. On each tick it compares
 * them with the values the device reported in frame 64 and sends those that differ to the MCU
 * through per-channel delayed senders. parseFrame also turns incoming frames into key events, a
 * temperature and steering angle calls. onInit enables these features, creates the senders and
 * installs tickTask only when the upper half of CanBusState.lastSource is 2; otherwise it turns
 * every feature flag off. Positions and levels are static fields shared by the setters, tickTask
 * and parseFrame.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.ModuleSwitch;
import app.sound.EqState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.EventBus;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.SparseObjectArray;
import protocol.SerialDeviceSetup;

public class SettingsCanModule extends BaseModule {
    /**
     * currentPosition holds what frame 64 last reported (0..63); targetPosition is set from
     * positionSteps by tickTask and setTempValue.
     */
    public static int currentPosition;
    public static int targetPosition;
    /**
     * 37 steps indexed 0..36: one per index up to 33, then 35, 37 and 40. Example: index 35 gives
     * 37, index 36 gives 40.
     */
    public static final int[] positionSteps = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 35, 37, 40};
    /**
     * levelA to levelC come from the first three EQ target values via levelTableA; levelD and
     * levelE come from line width and jitter limit via levelTableB.
     */
    public static int levelA;
    public static int levelB;
    public static int levelC;
    public static int levelD;
    public static int levelE;
    /**
     * Filled from frame 64: cachedLevelA and cachedLevelB are clamped to 2..12, rangeMaxA and
     * rangeMaxB to 0..14.
     */
    public static int cachedLevelA;
    public static int cachedLevelB;
    public static int rangeMaxA;
    public static int rangeMaxB;
    /**
     * Rows of {command byte from frame 1, key code}; the first match wins.
     */
    public int[][] commandTable = {{1, 2}, {2, 67}, {3, 68}, {4, 7}, {5, 8}, {6, 12}, {7, 18}, {8, 26}, {9, 5}, {10, 64}};


    /**
     * Registered in onInit on the main event, three channel tables and a CanbusKeys callback.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendSettings();
        }
    };
    /**
     * At 100 no tick is skipped; above 100 every (timeoutTicks / 100)-th tick returns early.
     * Example: 200 skips every second tick.
     */
    public int timeoutTicks = 100;

    // Periodic task: follows the target position and sends levels that differ from the reported ones.
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) return;
            int i = timeoutTicks;
            if (i > 100) {
                int i2 = tickCounter + 1;
                tickCounter = i2;
                if (i2 == i / 100) {
                    tickCounter = 0;
                    return;
                }
            }
            // With ACC or MCU off, or loopIndex at 1, the target drops to step 0; otherwise
            // channelCount clamped to 0..36 picks the step. The target set by setTempValue is
            // overwritten here on every tick.
            if (DataState.accOn == 0 || DataState.mcuOn == 0 || EqState.loopIndex == 1) {
                setTargetPosition(positionSteps[0]);
            } else {
                setTargetPosition(positionSteps[IntClamp.clamp(EqState.channelCount, 0, 36)]);
            }

            // At most one step per tick; the device's next frame 64 moves currentPosition, which
            // the following tick compares again.
            if (settings.tempValueEnabled == 1 && getCurrentPosition() != getTargetPosition()) {
                stepPosition();
            }

            // The comparison is against what the device reported, not against the last value sent,
            // so a mismatch is dispatched again on every tick until frame 64 reports a matching
            // value. levelC is checked against cachedLevelB.
            if (settings.fanLevelEnabled == 1) {
                if (getCachedLevelA() != getLevelA()) sendLevelA();
                if (getCachedLevelB() != getLevelC()) sendLevelC();
            }

            if (settings.rearLevelEnabled == 1) {
                if (getRangeMaxA() != getLevelD()) sendLevelD();
                if (getRangeMaxB() != getLevelE()) sendLevelE();
            }
        }
    };
    /**
     * Counts ticks for the timeoutTicks skip.
     */
    public int tickCounter = 0;

    /**
     * Index 0..10 gives a level code. Example: targetValues[0] = 4 gives 4 >> 1 = 2, giving 253;
     * 20 gives 10, giving 6.
     */
    public static final int[] levelTableA = {250, 251, 253, 254, 255, 0, 1, 2, 3, 5, 6};
    /**
     * Index 0..16 gives a level code, with neighbouring indexes sharing codes: 0 and 1 give 250, 2
     * and 3 give 251, 13 and 14 give 5, 15 and 16 give 6. Example: lineWidth 8 gives 0.
     */
    public static final int[] levelTableB = {250, 250, 251, 251, 252, 253, 254, 255, 0, 1, 2, 3, 4, 5, 5, 6, 6};
    /**
     * One sender per channel 1 to 5, created by init; dispatchValue drops values until then.
     */
    public static final SparseObjectArray<SettingsSender> senderMap = new SparseObjectArray<>();

    public int lastCommand = 0;
    /**
     * Starts at 0 and is never reset, so an unmatched state-0 frame reuses the last matched row,
     * or row 0 before any match.
     */
    public int tableIndex;

    @Override
    public void registerCallbackWithMask(Request request, int targetValue, int updateMask) {

    }

    @Override
    public void sendValues(int counters, int[] params, float[] states, String[] floats) {

    }

    @Override
    public ModuleData queryState(int maxCounters, int[] allCounters, float[] allParams, String[] allStates) {
        return null;
    }

    /**
     * Channel map: levelE to 4, levelA to 2, levelD to 5, levelC to 3, position to 1. The rear
     * pair needs rearLevelEnabled, the fan pair fanLevelEnabled.
     */
    public final synchronized void sendLevelE() {
        if (settings.rearLevelEnabled == 0) return;
        dispatchValue(4, levelE);
    }

    public final synchronized void sendLevelA() {
        if (settings.fanLevelEnabled == 0) return;
        dispatchValue(2, levelA);
    }

    public final synchronized void sendLevelD() {
        if (settings.rearLevelEnabled == 0) return;
        dispatchValue(5, levelD);
    }

    public final synchronized void sendLevelC() {
        if (settings.fanLevelEnabled == 0) return;
        dispatchValue(3, levelC);
    }

    // Sends one step towards the target; the current position itself only changes through frame 64.
    public final synchronized void stepPosition() {
        if (settings.tempValueEnabled == 0) return;
        int i = currentPosition;
        int i2 = targetPosition;
        // Example: current 10 and target 14 send 11; equal values send the current position
        // unchanged.
        if (i < i2) {
            i++;
        } else if (i > i2) {
            i--;
        }
        dispatchValue(1, i);
    }

    @Override
    public void setFanLevel(int[] fanLevel) {
        if (!CanBusState.isEnabled()) return;
        if (settings.fanLevelEnabled != 1) return;
        // The parameter is ignored; values come from EqState.targetValues, halved and clamped to
        // 0..10.
        levelA = levelTableA[IntClamp.clamp(EqState.targetValues[0] >> 1, 0, 10)];
        levelB = levelTableA[IntClamp.clamp(EqState.targetValues[1] >> 1, 0, 10)];
        levelC = levelTableA[IntClamp.clamp(EqState.targetValues[2] >> 1, 0, 10)];
    }

    @Override
    public void setRearLevel(int[] rearLevel) {
        if (!CanBusState.isEnabled()) return;
        if (settings.rearLevelEnabled != 1) return;
        // lineWidth feeds levelD and jitterLimit feeds levelE, each clamped to 0..16.
        levelD = levelTableB[IntClamp.clamp(EqState.lineWidth, 0, 16)];
        levelE = levelTableB[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
    }

    /**
     * Each setter returns early unless the bus and its flag are on, so onInit sets the flags
     * before calling this.
     */
    public final void applyDefaults() {
        setTempValue(EqState.channelCount);
        setFanLevel(null);
        setRearLevel(null);
    }

    @Override
    public void onInit() {
        // ModuleSwitch and listener registration happen only with the bus enabled.
        if (CanBusState.isEnabled()) {
            ModuleSwitch.setState(1);
            EventBus.mainEvent.addListener(refreshTask, 1);
            ChannelTable.channelA.addListener(refreshTask, 1);
            ChannelTable.secondChannel.addListener(refreshTask, 1);
            ChannelTable.thirdChannel.addListener(refreshTask, 1);
            CanbusKeys.addCallback(refreshTask);
        }
        // The upper 16 bits of lastSource select the mode, and only 2 enables temperature, rear
        // and fan handling. Example: 0x00020005 >> 16 = 2.
        int i2 = (CanBusState.lastSource >> 16) & 0xFFFF;
        settings.moduleActive = 1;
        settings.optionFlags = 0;
        if (i2 != 2) {
            settings.auxEnabled = 0;
            settings.extEnabled = 0;
            settings.tempValueEnabled = 0;
            settings.rearLevelEnabled = 0;
            settings.fanLevelEnabled = 0;
            return;
        }
        settings.listener = null;
        settings.auxEnabled = 0;
        settings.extEnabled = 0;
        settings.subEnabled = 0;
        settings.tempValueEnabled = 1;
        settings.rearLevelEnabled = 1;
        settings.fanLevelEnabled = 1;
        // init comes before addPeriodicTask, so the first dispatches from tickTask find senders.
        if (CanBusState.isEnabled()) {
            init();
            CanbusKeys.addPeriodicTask(tickTask);
            applyDefaults();
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Switch on the signed type byte; types 1 and 64 need the bus enabled, 2 and 5 run
        // regardless.
        switch (data[offset]) {
            case 1:
                if (!CanBusState.isEnabled()) break;
                // Byte 2 is the command and byte 3 the state: non-zero sends the matched key with
                // 0, zero sends row tableIndex's key with 1. Every path returns, so case 1 never
                // falls into case 2.
                byte b = data[offset + 2];
                byte b2 = data[offset + 3];
                lastCommand = b & 0xFF;
                int i = 0;
                while (true) {
                    if (i < commandTable.length) {
                        if (lastCommand != commandTable[i][0]) {
                            i++;
                        } else {
                            if (lastCommand != 0) tableIndex = i;
                            if ((b2 & 0xFF) != 0) {
                                if (i < commandTable.length) CanbusKeys.sendKey(commandTable[i][1], 0);
                                return;
                            }
                            if (i > commandTable.length) return;
                            CanbusKeys.sendKey(commandTable[tableIndex][1], 1);
                            return;
                        }
                    } else {
                        // No row matched: a non-zero state sends nothing, and a zero state uses
                        // the remembered tableIndex.
                        if ((b2 & 0xFF) != 0) {
                            if (i < commandTable.length) CanbusKeys.sendKey(commandTable[i][1], 0);
                            return;
                        }
                        if (i > commandTable.length) return;
                        CanbusKeys.sendKey(commandTable[tableIndex][1], 1);
                        return;
                    }
                }
            case 2:
                byte b3 = data[offset + 4];
                byte b4 = data[offset + 5];
                // Byte 4 is the high byte and byte 5 the low byte of a 16-bit value. Example: 0x00
                // and 0xFA give 250, then 1250.
                int w = (b3 << 8) & 0xFF00;
                int temp = (b4 << 0) & 0xFF | w;
                // Values with the top bit set are counted down from 1000, others up from 1000
                if ((temp & 0x8000) != 0) {
                    temp = 1000 - temp;
                } else {
                    temp += 1000;
                }
                // Only the low 11 bits are kept; 1250 passes unchanged.
                MainControl.setTemperature(temp & 2047);
                break;
            case 5:
                // The top bit of byte 2 picks the delta call, otherwise the raw call; both pass
                // 0x28 as the last argument.
                if ((data[offset + 2] & 0x80) != 0) {
                    CanbusFactory.sendSteerAngleDelta(data[offset + 2], 0, 128, true, 0x28);
                    break;
                } else {
                    CanbusFactory.sendSteerAngleRaw(data[offset + 2], 0, 0, 0x28);
                    break;
                }
            case 64:
                if (!CanBusState.isEnabled()) break;
                byte b5 = data[offset + 2];
                byte b6 = data[offset + 3];
                byte b7 = data[offset + 4];
                byte b8 = data[offset + 5];
                // Byte 2 goes to currentPosition, 3 to cachedLevelA, 4 to cachedLevelB, 5 to
                // rangeMaxB and 6 to rangeMaxA, each clamped before tickTask compares it.
                rangeMaxA = IntClamp.clamp(data[offset + 6] & 0xFF, 0, 14);
                rangeMaxB = IntClamp.clamp(b8 & 0xFF, 0, 14);
                cachedLevelA = IntClamp.clamp(b6 & 0xFF, 2, 12);
                cachedLevelB = IntClamp.clamp(b7 & 0xFF, 2, 12);
                currentPosition = IntClamp.clamp(b5 & 0xFF, 0, 63);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Unlike onInit, these removals run whether or not the bus is enabled.
        ModuleSwitch.setState(0);
        ChannelTable.channelA.removeListener(refreshTask);
        EventBus.mainEvent.removeListener(refreshTask);
        EventBus.extraEvent.removeListener(refreshTask);
        ChannelTable.secondChannel.removeListener(refreshTask);
        ChannelTable.thirdChannel.removeListener(refreshTask);
        CanbusKeys.removeCallback(refreshTask);
        CanbusKeys.removePeriodicTask(tickTask);
    }

    @Override
    public void setTempValue(int param) {
        if (!CanBusState.isEnabled()) return;
        if (settings.tempValueEnabled != 1) return;
        // Example: param 40 clamps to 36 and gives 40; param 10 gives 10. tickTask replaces this
        // target on its next run.
        targetPosition = positionSteps[IntClamp.clamp(param, 0, 36)];
    }

    public final void init() {

        // Each sender waits 100 before writing. init runs only in mode 2 with the bus enabled.
        senderMap.put(5, new SettingsSender(5, 100));
        senderMap.put(4, new SettingsSender(4, 100));
        senderMap.put(2, new SettingsSender(2, 100));
        senderMap.put(3, new SettingsSender(3, 100));
        senderMap.put(1, new SettingsSender(1, 100));
    }

    /**
     * Drops the value silently when no sender exists for the channel.
     */
    public static void dispatchValue(int i, int param) {
        SettingsSender s = senderMap.get(i);
        if (s != null) {
            s.schedule(param);
        }
    }

    /**
     * Coalesces writes per channel like ClimateSender: later schedules before the post runs only
     * replace pendingValue, and run sends the newest value through SerialDeviceSetup.sendMcuData.
     */
    public static class SettingsSender implements Runnable {
        public final int command;
        public final int delayMs;
        public int pendingValue;
        public boolean scheduled = false;

        public SettingsSender(int command, int delayMs) {
            this.command = command;
            this.delayMs = delayMs;
        }

        public synchronized void schedule(int value) {
            pendingValue = value;
            if (!scheduled) {
                scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            SerialDeviceSetup.sendMcuData(227, 133, 2, command, pendingValue);
            // Clearing scheduled under the same lock as schedule makes a value that arrives during
            // the write post a new run instead of being lost.
            scheduled = false;
        }
    }

    /**
     * Static accessors read by tickTask's comparisons.
     */
    private static int getLevelC() {
        return levelC;
    }

    private static int getRangeMaxA() {
        return rangeMaxA;
    }

    private static int getLevelD() {
        return levelD;
    }

    private static int getRangeMaxB() {
        return rangeMaxB;
    }

    private static int getLevelE() {
        return levelE;
    }

    private static int getTargetPosition() {
        return targetPosition;
    }

    private static void setTargetPosition(int v) {
        targetPosition = v;
    }

    private static int getCurrentPosition() {
        return currentPosition;
    }

    private static int getCachedLevelA() {
        return cachedLevelA;
    }

    private static int getLevelA() {
        return levelA;
    }

    private static int getCachedLevelB() {
        return cachedLevelB;
    }
}
