/*
 * Keeps target levels taken from the sound state in step with the levels the bus reports back, and
 * turns incoming bus frames into key, parameter, steering, name and light events. onInit picks a
 * path from CanBusState.lockState; on 49 it fills the static senders map, seeds the targets with
 * refreshValues and adds pollTask. On each tick pollTask recomputes selectedLevel and dispatches
 * any target that differs from the last reported value. parseFrame writes the reported levelValue,
 * speedLeft and speedRight that pollTask compares against. The level fields and the senders map
 * are static, so every instance shares them, and onRelease removes what onInit registered.
 */
package module.canbus;

import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.sound.EqChannels;
import app.sound.EqState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.bluetooth.BtState;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SparseObjectArray;

public class CanbusPollingModule extends BaseModule {
    /**
     * Target level by index 0 to 36; values rise by one up to 32, then index 33 gives 34, index 34
     * gives 36 and index 36 gives 38.
     */
    public static final int[] levelTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 34, 36, 37, 38};
    /**
     * Target speed by index 0 to 16; the gaps mean index 6 gives 8 and index 14 gives 17.
     */
    public static  final int[] speedTable = {1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19};
    /**
     * Level last reported by frame 23, clamped to 0..38; pollTask resends selectedLevel while the
     * two differ.
     */
    public static    int levelValue;
    /**
     * Target level, rewritten on every enabled poll tick and by setTempValue.
     */
    public static   int selectedLevel;
    /**
     * Speeds reported by frame 23, clamped to 0..19, which pollTask compares against tempLeft and
     * tempRight.
     */
    public static int speedLeft = 0;
    public static int speedRight = 0;
    /**
     * Targets set by setFanValue from speedTable, changed only while enableC is 1.
     */
    public static int tempLeft = 0;
    public static int tempRight = 0;
    /**
     * Coalescing senders keyed by the id they send, filled by init; dispatch drops values for any
     * id with no sender.
     */
    public static final SparseObjectArray<DelayedValueSender> senders = new SparseObjectArray<>();
    /**
     * Rows of {incoming key code, key code given to CanbusKeys}; frame 32 matches column 0 and
     * sets the key in column 1.
     */
    public int[][] valueTable;
    // Index into valueTable of the key currently held; 255 when none
    public int lastIndex;
    public int lastValue;
    public Runnable refreshTask;
    public Runnable sendTask;
    /**
     * Sends left for countdownTask; it runs down from 5 and goes back to 5 when it reaches 0 or
     * when timeoutTask fires.
     */
    public byte countdown;
    public Runnable timeoutTask;
    public Runnable countdownTask;
    /**
     * pollTask skips the last tick of every timeout / 100 ticks; at 100 or below it skips nothing.
     */
    public int timeout;
    public Runnable pollTask;
    public int counter;
    public Runnable resetTask;

    public CanbusPollingModule() {
        this.lastValue = 0;
        this.valueTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 12}, {7, 2}, {8, 13}, {9, 18}};
        // Queued through CanbusFactory.addToQueueJ in onInit and taken off again in onRelease.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                CommandPackets.refresh();
            }
        };
        // Posted once from onInit; it sends the same message shape as DelayedValueSender.run, with
        // id 1 and the current acc state as the value.
        this.sendTask = new Runnable() {
            @Override
            public void run() {
                SerialDeviceSetup.sendMcuData(227, 132, 2, 1, DataState.accOn);
            }
        };
        this.countdown = (byte) 5;
        // Registered on ChannelTable.eventBus; each firing posts countdownTask and restores a full
        // count of 5.
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                CanbusKeys.postTask(CanbusPollingModule.this.countdownTask);
                CanbusPollingModule.this.countdown = (byte) 5;
            }
        };
        // From a count of 5, runs one to four see 4, 3, 2 and 1 and send; run five sees 0, cancels
        // itself and resets the count.
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                CanbusPollingModule canbusPollingModule = CanbusPollingModule.this;
                CanbusPollingModule canbusPollingModule2 = CanbusPollingModule.this;
                byte b = (byte) (canbusPollingModule.countdown - 1);
                canbusPollingModule2.countdown = b;
                if (b > 0) {
                    // The three extra messages go out only when lockState is 49, the same value
                    // that turns polling on in onInit.
                    if (CanBusState.lockState == 49) {
                        SerialDeviceSetup.sendMcuData(227, 132, 5, 10);
                        SerialDeviceSetup.sendMcuData(227, 132, 6, 10);
                        SerialDeviceSetup.sendMcuData(227, 132, 7, 10);
                    }
                    SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                    return;
                }
                // The next timeoutTask firing starts a new round of four sends.
                CanbusKeys.cancelTask(CanbusPollingModule.this.countdownTask);
                CanbusPollingModule.this.countdown = (byte) 5;
            }
        };
        this.timeout = 100;
        // Runs as a repeating CanbusKeys task added in onInit, and does nothing while the bus is
        // disabled.
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                if (CanBusState.isEnabled()) {
                    // Skips one tick out of every timeout / 100 when the timeout exceeds 100
                    if (CanbusPollingModule.this.timeout > 100) {
                        // Example: with timeout 300 the counter reads 1 and 2 on working ticks and
                        // 3 on the third, which resets it and returns, so two of every three ticks
                        // do the work.
                        CanbusPollingModule.this.counter++;
                        if (CanbusPollingModule.this.counter == CanbusPollingModule.this.timeout / 100) {
                            CanbusPollingModule.this.counter = 0;
                            return;
                        }
                    }
                    int accOn = DataState.accOn;
                    int mcuOn = DataState.mcuOn;
                    int loopIndex = EqState.loopIndex;
                    // With acc or mcu off, or loopIndex at 1, the target drops to levelTable[0],
                    // which is 0.
                    if (accOn == 0 || mcuOn == 0 || loopIndex == 1) {
                        CanbusPollingModule.selectedLevel = CanbusPollingModule.levelTable[0];
                    } else {
                        // channelCount is clamped to the last index, so a count of 50 picks
                        // levelTable[36], 38.
                        CanbusPollingModule.selectedLevel = CanbusPollingModule.levelTable[IntClamp.clamp(EqState.channelCount, 0, 36)];
                    }
                    // A mismatch resends on every tick until frame 23 reports the target; the 100
                    // ms sender folds those repeats into one message per window.
                    if (CanbusPollingModule.this.settings.enableB == 1 && levelValue != CanbusPollingModule.selectedLevel) {
                        sendSelectedLevel();
                    }
                    if (CanbusPollingModule.this.settings.enableC == 1) {
                        if (speedLeft != tempLeft) {
                            CanbusPollingModule.this.sendTempLeft();
                        }
                        if (speedRight != tempRight) {
                            CanbusPollingModule.this.sendTempRight();
                        }
                    }
                }
            }
        };
        this.counter = 0;
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                // Registered on EqChannels.timerD; it resends the current target whether or not it
                // matches the reported level.
                sendSelectedLevel();
            }
        };
    }

    public static void dispatch(int id, int value) {
        DelayedValueSender sender = senders.get(id);
        if (sender != null) {
            sender.schedule(value);
        }
    }

    /**
     * Sets up a 100 ms sender for each id: 2 carries selectedLevel, 3 tempLeft and 4 tempRight.
     */
    public final void init() {

        senders.put(3, new DelayedValueSender(3, 100));
        senders.put(4, new DelayedValueSender(4, 100));
        senders.put(2, new DelayedValueSender(2, 100));
    }

    /**
     * The send methods check their enable flag again, so direct calls do nothing while it is 0.
     */
    public final synchronized void sendTempLeft() {
        if (this.settings.enableC == 0) {
            return;
        }

        dispatch(3, tempLeft);
    }

    public final synchronized void sendTempRight() {
        if (this.settings.enableC == 0) {
            return;
        }

        dispatch(4, tempRight);
    }

    public final synchronized void sendSelectedLevel() {
        if (this.settings.enableB == 0) {
            return;
        }

        dispatch(2, selectedLevel);
    }

    /**
     * Seeds selectedLevel from channelCount and both speed targets from EqState; setFanValue does
     * not read its argument, so null is passed.
     */
    public final void refreshValues() {
        setTempValue(EqState.channelCount);
        setFanValue(null);
    }

    @Override
    public void onInit() {
        // timeoutTask and sendTask are set up for every lockState; only the settings and polling
        // below depend on it.
        ChannelTable.eventBus.addRunnable(this.timeoutTask, 1);
        CanbusKeys.postTask(this.sendTask);

            this.settings.packages = null;
            this.settings.valueE = 1;
            this.settings.valueF = 0;
            this.settings.valueG = 0;
            this.settings.valueO = 0;
            // 48 turns level, speed and D handling off, 49 turns level and speed on, and any other
            // value leaves the enable flags as they were.
            int i = CanBusState.lockState;
            if (i == 48) {
                this.settings.enableB = 0;
                this.settings.enableC = 0;
                this.settings.enableD = 0;
            } else if (i == 49) {
                this.settings.enableB = 1;
                this.settings.enableC = 1;
                this.settings.enableD = 0;
                // init comes before pollTask is added so the first tick finds senders for ids 2, 3
                // and 4, and refreshValues comes after the flags because its setters check them.
                init();
                CanbusKeys.addTask(this.pollTask);
                refreshValues();
                EqChannels.timerD.addRunnable(this.resetTask, 1);
            }

        CanbusFactory.addToQueueJ(this.refreshTask);
    }

    @Override
    public void parseFrame(byte[] data, int start, int end) {

        // The first byte gives the frame type; frames of any other type are ignored.
        switch (data[start]) {


            case (byte) 23:
                // Bytes are read unsigned and clamped, so a raw 200 stores 38 for the level and 19
                // for each speed.
                levelValue = IntClamp.clamp(data[(start + 3)] & 255, 0, 38);
                speedLeft = IntClamp.clamp(data[(start + 4)] & 255, 0, 19);
                speedRight = IntClamp.clamp(data[(start + 5)] & 255, 0, 19);

                break;
            case (byte) 32:

                // Byte 2 is the key code and byte 3 its state: 1 on press, 0 on release.
                int flag1 = data[(start + 2)] & 255;
                int flag2 = data[(start + 3)] & 255;
                this.lastValue = flag1;
                int FC = 0;
                // When no row matches, FC ends at valueTable.length, which the press branch
                // checks, and lastIndex keeps the earlier key.
                while (FC < this.valueTable.length) {
                    if (this.lastValue == this.valueTable[FC][0]) {
                        if (this.lastValue != 0) {
                            this.lastIndex = FC;
                            break;
                        }
                        break;
                    }
                    FC++;
                }
                // Code 9 bypasses the table: on state 1 it sends a full press and release of key
                // 26 when BtState.phoneState is 3 or 5, otherwise of key 18.
                if (this.lastValue == 9) {
                    if ((data[(start + 3)] & 255) == 1) {
                        if (BtState.phoneState == 3 || BtState.phoneState == 5) {
                            CanbusKeys.setKeyState(26, 0);
                            CanbusKeys.setKeyState(26, 1);
                        } else {
                            CanbusKeys.setKeyState(18, 0);
                            CanbusKeys.setKeyState(18, 1);
                        }
                    }
                } else if (flag2 == 0) {
                    // Releases the key saved at press time rather than the code in this frame,
                    // then clears lastIndex to 255.
                    if (this.lastIndex < this.valueTable.length && this.lastIndex != 255) {
                        CanbusKeys.setKeyState(this.valueTable[this.lastIndex][1], 1);
                    }
                    this.lastIndex = 255;
                } else if (flag2 == 1 && FC < this.valueTable.length) {
                    CanbusKeys.setKeyState(this.valueTable[FC][1], 0);
                }

                break;
            case (byte) 36:
                byte left_right = data[(start + 2)];

                // Bits 6 and 7 feed params 1 and 2, swapped when reverseFlag is not 0: byte 0x40
                // gives param 1 the value 1 with reverseFlag 0, and param 2 the value 1 otherwise;
                // masking with 1 after the shift makes the sign extension of the byte harmless.
                if(CanBusState.reverseFlag ==0){
                    CanbusFactory.sendParam(1, (left_right >> 6) & 1);
                    CanbusFactory.sendParam(2, (left_right >> 7) & 1);

                }else{
                    CanbusFactory.sendParam(1, (left_right >> 7) & 1);
                    CanbusFactory.sendParam(2, (left_right >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (left_right >> 5) & 1);
                CanbusFactory.sendParam(3, (left_right >> 4) & 1);
                CanbusFactory.sendParam(5, (left_right >> 3) & 1);

                break;
            case (byte) 41:
                // Bytes 2 and 3 are passed as raw signed bytes.
                CanbusFactory.sendSteerAngleSigned16(data[(start + 2)], data[(start + 3)], true, 1000);

                break;
            case (byte) 48:
                // The bytes from start + 2 are decoded with the platform default charset.
                String tmpName = new String(data, start + 2, end - 2);
                CanbusFactory.setDisplayName(tmpName);
                break;
            case (byte) 125:

                // Only when byte 2 is 1: bits 3 and 4 of byte 3 go to applyLightStates, and the
                // whole byte, read unsigned, goes to the widget slots under 1049 after a leading
                // 11.
                if ((data[start + 2] & 0xFF) == 1) {
                    CommandPackets.applyLightStates(data[(start + 3)] >> 3 & 1, data[(start + 3)] >> 4 & 1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, data[(start + 3)] & 0xFF}, null, null);
                }
                break;
        }

    }

    @Override
    public void onRelease() {
        // Removes everything onInit can register, whichever path lockState took.
        ChannelTable.eventBus.removeRunnable(this.timeoutTask);
        CanbusKeys.cancelTask(this.countdownTask);
        CanbusKeys.cancelTask(this.sendTask);
        CanbusKeys.removeTask(this.pollTask);
        EqChannels.timerD.removeRunnable(this.resetTask);

        CanbusFactory.removeFromQueueJ(this.refreshTask);
    }

    @Override
    public ModuleData queryState(int cmd, int[] ivalues, float[] fvalues, String[] svalues) {

        return null;
    }

    @Override
    public void registerCallbackWithMask(Request subscriber, int cmd, int value) {

        // Only cmd 0 passes the range check, and that subscriber is sent CanBusState.slotValues[0]
        // at once.
        if (cmd >= 0 && cmd < 1) {
            ModuleCallbackList.sendInts(subscriber, cmd, CanBusState.slotValues[cmd]);
        }
    }


    @Override
    public void setFanValue(int[] ivalue) {
        if (this.settings.enableC == 1) {
            // The argument is not read; example: lineWidth 6 maps to speedTable[6], 8, and any
            // value above 16 uses index 16, which is 19.
            tempLeft = speedTable[IntClamp.clamp(EqState.lineWidth, 0, 16)];
            tempRight = speedTable[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
        }
    }

    @Override
    public void setTempValue(int value) {

        if (this.settings.enableB == 1) {
            // Example: a value of 33 gives levelTable[33], 34, and a negative value gives 0.
            selectedLevel = levelTable[IntClamp.clamp(value, 0, 36)];
        }
    }

    @Override
    public void sendValues(int cmd, int[] ivalues, float[] fvalues, String[] svalues) {
    }

    // Sends only the latest value per id once the delay has passed
    public static class DelayedValueSender implements Runnable {
        public final int delayMs;
        public final int id;
        public boolean scheduled = false;
        public int value;

        public DelayedValueSender(int id2, int delay) {
            this.id = id2;
            this.delayMs = delay;
        }

        @Override
        public synchronized void run() {
            // Both methods lock the sender, so value cannot change during a send; clearing
            // scheduled lets the next schedule call post again.
            SerialDeviceSetup.sendMcuData(227, 132, 2, this.id, this.value);
            this.scheduled = false;
        }

        public synchronized void schedule(int newValue) {
            this.value = newValue;
            if (!this.scheduled) {
                this.scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMs);
            }
        }
    }
}
