/*
 * Keeps a CAN-bus audio unit's volume, preset and level values in step with the local sound state.
 * parseFrame stores the values the bus reports in targetVolume and the *Source fields.
 * setTempValue, setFanLevel and setRearLevel map local EqState values through the lookup tables
 * into the matching local fields. tickTask is registered in onInit after init has built the
 * senders; it compares each reported value with its local one and queues a send when they differ
 * and the feature is enabled. Sends go through sendLevel to a per-parameter DelayedLevelSender,
 * which waits 100 ms and then writes the latest value to the MCU over the serial link.
 */
package module.canbus;

import app.sound.EqState;
import app.canbus2.CanbusKeys;
import core.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.RunnableQueue;
import app.util.SparseObjectArray;

public class CanAudioController extends BaseModule {
    /**
     * Maps a local volume step to the value compared against the bus; callers clamp the index to
     * 0..36 first, so step 36 yields 62.
     */
    public static final int[] volumeTable = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 25, 26, 28, 30, 32, 34, 36, 38, 40, 42,
            44, 46, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    /**
     * Preset lookup: setFanLevel halves each EqState.targetValues entry and clamps it to 0..10
     * before indexing, so every preset lands in 6..26.
     */
    public static final int[] gainTable = {6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26};
    /**
     * Level lookup; setRearLevel clamps its indexes to 0..16, which gives values 6..26.
     */
    public static final int[] toneTable = {6, 7, 8, 9, 11, 12, 13, 15, 16, 17, 19, 20, 21, 23, 24, 25, 26};
    /**
     * Keyed by parameter id: 1 for volume, 2 and 3 for the levels, 4, 6 and 8 for the presets.
     * init fills it, and sendLevel drops any id that has no entry.
     */
    public static final SparseObjectArray<DelayedLevelSender> handlers = new SparseObjectArray<>();
    public static final RunnableQueue lock = new RunnableQueue();
    /**
     * The plain fields hold local values computed from EqState, while the *Source fields and
     * targetVolume hold what the last bus frame reported; tickTask compares each pair.
     */
    public static int centerPreset;
    public static int centerPresetSource;
    public static int currentVolume;
    public static int leftPreset;
    public static int leftPresetSource;
    public static int level2;
    public static int level2Source;
    public static int level3;
    public static int level3Source;
    public static int rightPreset;
    public static int rightPresetSource;
    public static int targetVolume;
    /**
     * Tick period in ms; above 100, tickTask skips every (interval / 100)-th call, so 200 makes it
     * act on every other call.
     */
    public int interval = 200;
    /**
     * Runs through CanbusKeys once registered in onInit, and does nothing while the CAN bus is
     * disabled.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.isEnabled()) {
                // With interval 200, the first call counts tick to 1 and carries on; the next call
                // reaches 2, resets tick to 0 and returns early.
                if (CanAudioController.this.getInterval() > 100) {
                    CanAudioController.this.incrementTick();
                    if (CanAudioController.this.getTick() == CanAudioController.this.getInterval() / 100) {
                        CanAudioController.this.setTick(0);
                        return;
                    }
                }
                // Volume is forced to volumeTable[0] whenever accOn or mcuOn is 0 or loopIndex is
                // 1; otherwise it follows channelCount, clamped to 0..36.
                if (!(DataState.accOn == 0 || DataState.mcuOn == 0 || EqState.loopIndex == 1)) {
                    CanAudioController.setCurrentVolume(CanAudioController.volumeTable[IntClamp.clamp(EqState.channelCount, 0, 36)]);
                } else {
                    CanAudioController.setCurrentVolume(CanAudioController.volumeTable[0]);
                }
                // Only a mismatch triggers a send, and sendVolumeDelta moves at most 5 steps per
                // send, so a larger gap takes several sends.
                if (CanAudioController.this.settings.volumeEnabled == 1 && CanAudioController.getTargetVolume() != CanAudioController.getCurrentVolume()) {
                    CanAudioController.this.notifyVolume();
                }
                // Each preset and level is sent again on every acting tick until the bus reports
                // back the same value.
                if (CanAudioController.this.settings.presetEnabled == 1) {
                    if (CanAudioController.getLeftPresetSource() != CanAudioController.getLeftPreset()) {
                        CanAudioController.this.notifyLeftPreset();
                    }
                    if (CanAudioController.getRightPresetSource() != CanAudioController.getRightPreset()) {
                        CanAudioController.this.notifyRightPreset();
                    }
                    if (CanAudioController.getCenterPresetSource() != CanAudioController.getCenterPreset()) {
                        CanAudioController.this.notifyCenterPreset();
                    }
                }
                if (CanAudioController.this.settings.levelEnabled == 1) {
                    if (CanAudioController.getLevel3Source() != CanAudioController.getLevel3()) {
                        CanAudioController.this.notifyLevel3();
                    }
                    if (CanAudioController.getLevel2Source() != CanAudioController.getLevel2()) {
                        CanAudioController.this.notifyLevel2();
                    }
                }
            }
        }
    };
    public int tick = 0;

    /**
     * Coalesces rapid updates for one parameter: only the first schedule call in a window posts a
     * delayed run, and later calls just replace the value, so one MCU write carries the newest
     * value.
     */
    public static class DelayedLevelSender implements Runnable {
        public final int channel;
        public boolean pending = false;
        public final int delay;
        public int value;

        public DelayedLevelSender(int channel, int delayMs) {
            this.channel = channel;
            this.delay = delayMs;
        }

        /**
         * Synchronized with run, so value and pending are not changed mid-send; a schedule call
         * after run has cleared pending posts a fresh delay.
         */
        public synchronized void schedule(int value) {
            this.value = value;
            if (!this.pending) {
                this.pending = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delay);
            }
        }

        @Override
        public synchronized void run() {
            // channel is the parameter id this sender was created with, and value is whatever
            // schedule stored last.
            SerialDeviceSetup.sendMcuData(227, 2, 173, this.channel, this.value);
            this.pending = false;
        }
    }

    /**
     * Recomputes every local value from the current EqState, so the first ticks after onInit
     * compare against fresh values.
     */
    public final void resetLevels() {
        setTempValue(EqState.channelCount);
        setFanLevel(null);
        setRearLevel(null);
    }

    private int getInterval() {
        return this.interval;
    }

    private int getTick() {
        return this.tick;
    }

    /**
     * This and the other send methods check their settings flag again, then queue the value under
     * a fixed id through sendLevel.
     */
    public final synchronized void sendLevel2() {
        if (this.settings.levelEnabled != 0) {
            sendLevel(2, level2);
        }
    }

    private static int getCenterPreset() {
        return centerPreset;
    }

    private static int getRightPreset() {
        return rightPreset;
    }

    private static int getLevel3() {
        return level3;
    }

    private static int getLevel2() {
        return level2;
    }

    public final synchronized void sendLeftPreset() {
        if (this.settings.presetEnabled != 0) {
            sendLevel(4, leftPreset);
        }
    }

    public final synchronized void sendLevel3() {
        if (this.settings.levelEnabled != 0) {
            sendLevel(3, level3);
        }
    }

    public final synchronized void sendRightPreset() {
        if (this.settings.presetEnabled != 0) {
            sendLevel(8, rightPreset);
        }
    }

    public final synchronized void sendCenterPreset() {
        if (this.settings.presetEnabled != 0) {
            sendLevel(6, centerPreset);
        }
    }

    private static int getCurrentVolume() {
        return currentVolume;
    }

    // Sends the volume step as a signed byte, limited to 5 steps in either direction.
    public final synchronized void sendVolumeDelta() {
        int value;
        if (this.settings.volumeEnabled != 0) {
            int target = targetVolume;
            int current = currentVolume;
            // The bus value is moved toward the local one. A target above current sends the
            // negative difference as 256 - diff: target 30 and current 28 give 254 (-2), and a gap
            // of 5 or more gives 251 (-5).
            if (target > current) {
                int vol = target - current;
                if (vol >= 5) {
                    value = 251;
                } else {
                    value = 255 - vol + 1;
                }
                sendLevel(1, value);
            } else if (target <= current) {
                int vol2 = current - target;
                sendLevel(1, vol2 >= 5 ? 5 : vol2);
            }
        }
    }

    private static int getTargetVolume() {
        return targetVolume;
    }

    @Override
    public void setTempValue(int vv) {
        if (CanBusState.isEnabled() && this.settings.volumeEnabled == 1) {
            currentVolume = volumeTable[IntClamp.clamp(vv, 0, 36)];
        }
    }

    private static int getLeftPresetSource() {
        return leftPresetSource;
    }

    private static int getLeftPreset() {
        return leftPreset;
    }

    private static int getCenterPresetSource() {
        return centerPresetSource;
    }

    private static int getLevel3Source() {
        return level3Source;
    }

    private static int getLevel2Source() {
        return level2Source;
    }

    private static int getRightPresetSource() {
        return rightPresetSource;
    }

    private int incrementTick() {
        int i = this.tick;
        this.tick = i + 1;
        return i;
    }

    private int setTick(int tick) {
        this.tick = tick;
        return tick;
    }

    private static int setCurrentVolume(int volume) {
        currentVolume = volume;
        return volume;
    }

    private void notifyLevel3() {
        sendLevel3();
    }

    private void notifyLevel2() {
        sendLevel2();
    }

    private void notifyRightPreset() {
        sendRightPreset();
    }

    private void notifyCenterPreset() {
        sendCenterPreset();
    }

    private void notifyLeftPreset() {
        sendLeftPreset();
    }

    private void notifyVolume() {
        sendVolumeDelta();
    }

    @Override
    public void onInit() {
        this.settings.handler = null;
        this.settings.volumeEnabled = 1;
        this.settings.levelEnabled = 1;
        this.settings.presetEnabled = 1;
        if (CanBusState.isEnabled()) {
            init();
            CanbusKeys.register(this.tickTask);
            resetLevels();
        }
    }

    @Override
    public void onRelease() {
        // Unregisters only when the bus is enabled, matching the registration condition in onInit.
        if (CanBusState.isEnabled()) {
            CanbusKeys.unregister(this.tickTask);
        }
    }

    public final void init() {
        // Every sender waits 100 ms before writing, with one instance per id in the shared static
        // map.
        handlers.put(3, new DelayedLevelSender(3, 100));
        handlers.put(2, new DelayedLevelSender(2, 100));
        handlers.put(4, new DelayedLevelSender(4, 100));
        handlers.put(6, new DelayedLevelSender(6, 100));
        handlers.put(8, new DelayedLevelSender(8, 100));
        handlers.put(1, new DelayedLevelSender(1, 100));
    }

    @Override
    public void sendValues(int paramType, int[] intParams, float[] floatParams, String[] strParams) {
        // paramType 0 with two ints writes channel and value straight to the MCU, bypassing the
        // delayed senders.
        if (paramType == 0 && hasLength(intParams, 2)) {
            SerialDeviceSetup.sendMcuData(227, 2, 173, intParams[0], intParams[1]);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int paramType, int mask) {
        // Only paramType 0 is answered, with the first entry of CanBusState.slotValues.
        if (paramType >= 0 && paramType < 1) {
            ModuleCallbackList.sendInts(request, paramType, CanBusState.slotValues[paramType]);
        }
    }

    @Override
    public ModuleData queryState(int queryType, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // The case labels are negative because frame is a byte array; frame[offset + 1] selects
        // the frame kind.
        switch (frame[offset + 1]) {
            case -90:
                // Byte 9 is forwarded as parameter 0 whether or not the bus is enabled.
                CanbusFactory.sendParam(0, (frame[offset + 9] >> 0) & 255);
                if (CanBusState.isEnabled()) {
                    // Bytes are masked to 0..255 before clamping so values above 127 are not read
                    // as negative. Volume stays within 0 and the top volumeTable entry; the other
                    // values stay within 6..26, the span of gainTable and toneTable.
                    targetVolume = IntClamp.clamp(frame[offset + 2] & 255, 0, volumeTable[volumeTable.length - 1]);
                    level3Source = IntClamp.clamp(frame[offset + 4] & 255, 6, 26);
                    level2Source = IntClamp.clamp(frame[offset + 3] & 255, 6, 26);
                    leftPresetSource = IntClamp.clamp(frame[offset + 5] & 255, 6, 26);
                    rightPresetSource = IntClamp.clamp(frame[offset + 6] & 255, 6, 26);
                    centerPresetSource = IntClamp.clamp(frame[offset + 7] & 255, 6, 26);
                    return;
                }
                return;
            case -16:
                // The bytes from offset + 2, length - 2 of them, become the display name, decoded
                // with the platform default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    public static void sendLevel(int paramId, int value) {
        // Ids with no sender in handlers are ignored.
        DelayedLevelSender handler = handlers.get(paramId);
        if (handler != null) {
            handler.schedule(value);
        }
    }

    @Override
    public void setRearLevel(int[] params) {
        if (CanBusState.isEnabled() && this.settings.levelEnabled == 1) {
            level3 = toneTable[IntClamp.clamp(EqState.lineWidth, 0, 16)];
            level2 = toneTable[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
        }
    }

    @Override
    public void setFanLevel(int[] params) {
        if (CanBusState.isEnabled() && this.settings.presetEnabled == 1) {
            int[] table = gainTable;
            int[] targets = EqState.targetValues;
            leftPreset = table[IntClamp.clamp(targets[0] >> 1, 0, 10)];
            rightPreset = table[IntClamp.clamp(targets[1] >> 1, 0, 10)];
            centerPreset = table[IntClamp.clamp(targets[2] >> 1, 0, 10)];
        }
    }
}
