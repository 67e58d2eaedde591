/*
 * Mirrors volume, EQ and fade/balance settings from DataSound into target levels, resends any
 * target that differs from the level reported by frame type 0xA6, and maps key frames to
 * CanbusKeys. in() sets the enable flags from CanBusState.lockState; with lockState 1 and the bus
 * enabled it fills the shared senders map, seeds targets with refreshValues and adds tickTask.
 * tickTask compares three pairs of targets with reported values and dispatches through per-id
 * DelayedValueSender objects that coalesce repeats. The level fields and senders map are static
 * and shared by every instance, and out() removes the tasks and notifications in() added.
 */
package module.canbus;

import module.sound.DataSound;

import app.canbus.BaseModule;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import module.sound.EventSound;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub.DisplayCommands;
import dev.ToolkitDev;
import module.main.DataMain;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.NotifyEvent;
import util.ConcurrentSparseArray;

public class CanbusTimedModule extends BaseModule {

    /**
     * Target level for volume 0..36: steps of 3 up to 12, of 2 up to 50, then of 1 up to 63, so
     * volume 24 gives 51.
     */
    public static final int[] levelTable = {
            0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26,
            28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50,
            51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63
    };
    /**
     * EQ target by index 0 to 10, indexed by the halved EQ gain.
     */
    public static final int[] speedTable = {10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22};
    /**
     * Fade and balance target by index 0 to 16; each entry is its index plus 8.
     */
    public static final int[] tempTable = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * Level reported by frame 0xA6, clamped to 0..63 and compared with selectedLevel.
     */
    public static int mode = 0;
    public static int selectedLevel;
    /**
     * Reported values from frame 0xA6, clamped to 8..24: the speed pair is compared with tempLeft
     * and tempRight, the front and rear pair with lowLevel and highLevel.
     */
    public static int speedLeft = 0;
    public static int speedRight = 0;
    /**
     * EQ targets set by eq2Ic.
     */
    public static int tempLeft = 0;
    public static int tempRight = 0;
    public static int frontLevel = 0;
    public static int rearLevel = 0;
    /**
     * Fade and balance targets set by field2Ic.
     */
    public static int lowLevel = 0;
    public static int highLevel = 0;
    public static final ConcurrentSparseArray<DelayedValueSender> senders = new ConcurrentSparseArray<>();
    public static final NotifyEvent queue = new NotifyEvent();
    /**
     * Rows of {incoming key code, key code given to CanbusKeys}; codes 4 and 7 map to -1, which is
     * passed on as is.
     */
    public int[][] channelTable;
    // Index into channelTable of the key currently held; 255 when none
    public int lastIndex = 255;
    public int lastValue;
    public int timeout;
    public Runnable tickTask;
    public int counter;

    public CanbusTimedModule() {
        this.lastValue = 0;
        this.channelTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, -1}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 2}};
        // At 200, tickTask skips every second tick.
        this.timeout = 200;
        this.tickTask = new Runnable() {
            @Override
            public void run() {
                if (CanBusState.isEnabled()) {
                    // Skips one tick out of every timeout / 100 when the timeout exceeds 100
                    if (CanbusTimedModule.this.timeout > 100) {
                        // With timeout 200 the first tick raises counter to 1 and works; the
                        // second raises it to 2, resets it and returns.
                        CanbusTimedModule.this.counter = CanbusTimedModule.this.counter + 1;
                        if (CanbusTimedModule.this.counter == CanbusTimedModule.this.timeout / 100) {
                            CanbusTimedModule.this.counter = 0;
                            return;
                        }
                    }
                    int accOn = DataMain.sAccOn;
                    int mcuOn = DataMain.sMcuOn;
                    int loopIndex = DataSound.sMuteSrc;
                    if (accOn == 0 || mcuOn == 0 || loopIndex == 1) {
                        // With acc or mcu off, or the mute source at 1, the target drops to 0.
                        CanbusTimedModule.selectedLevel = CanbusTimedModule.levelTable[0];
                    } else {
                        CanbusTimedModule.selectedLevel = CanbusTimedModule.levelTable[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                    }
                    // A mismatch resends on each working tick until a frame reports the target.
                    if (CanbusTimedModule.this.settings.enableB == 1 && CanbusTimedModule.mode != CanbusTimedModule.selectedLevel) {
                        CanbusTimedModule.this.sendSelectedLevel();
                    }
                    // enableD guards the EQ pair and enableC the fade and balance pair, matching
                    // the checks in the send methods.
                    if (CanbusTimedModule.this.settings.enableD == 1) {
                        if (CanbusTimedModule.speedLeft != CanbusTimedModule.tempLeft) {
                            CanbusTimedModule.this.sendTempLeft();
                        }
                        if (CanbusTimedModule.speedRight != CanbusTimedModule.tempRight) {
                            CanbusTimedModule.this.sendTempRight();
                        }
                    }
                    if (CanbusTimedModule.this.settings.enableC == 1) {
                        if (CanbusTimedModule.frontLevel != CanbusTimedModule.lowLevel) {
                            CanbusTimedModule.this.sendLowLevel();
                        }
                        if (CanbusTimedModule.rearLevel != CanbusTimedModule.highLevel) {
                            CanbusTimedModule.this.sendHighLevel();
                        }
                    }
                }
            }
        };
        this.counter = 0;
    }

    /**
     * Hands the value to the sender for id; an id with no sender is dropped.
     */
    public static void dispatch(int id, int value) {
        DelayedValueSender sender = senders.get(id);
        if (sender != null) {
            sender.schedule(value);
        }
    }

    public final void init() {
        // Each sender waits 100 ms: 1 carries selectedLevel, 2 highLevel, 3 lowLevel, 4 tempLeft
        // and 6 tempRight.
        senders.put(3, new DelayedValueSender(3, 100));
        senders.put(2, new DelayedValueSender(2, 100));
        senders.put(4, new DelayedValueSender(4, 100));
        senders.put(6, new DelayedValueSender(6, 100));
        senders.put(1, new DelayedValueSender(1, 100));
    }

    public final synchronized void sendLowLevel() {
        if (this.settings.enableC == 0) {
            return;
        }
        dispatch(3, lowLevel);
    }

    public final synchronized void sendHighLevel() {
        if (this.settings.enableC == 0) {
            return;
        }
        dispatch(2, highLevel);
    }

    public final synchronized void sendTempLeft() {
        if (this.settings.enableD == 0) {
            return;
        }
        dispatch(4, tempLeft);
    }

    public final synchronized void sendTempRight() {
        if (this.settings.enableD == 0) {
            return;
        }
        dispatch(6, tempRight);
    }

    public final synchronized void sendSelectedLevel() {
        if (this.settings.enableB == 0) {
            return;
        }
        dispatch(1, selectedLevel);
    }

    /**
     * eq2Ic and field2Ic ignore their argument, so passing null is fine.
     */
    public final void refreshValues() {
        // Called only after the enable flags are set, since each setter checks them.
        vol2Ic(DataSound.sVolSrc);
        eq2Ic(null);
        field2Ic(null);
    }

    @Override
    public void calcVolDst() {
        // Only with lockState 1 is sVolDst forced to 10; otherwise it is left unchanged.
        if (CanBusState.lockState == 1) {
            DataSound.sVolDst = 10;
        }
    }

    @Override
    public void in() {

        // Both branches set the same package list and values; only the three enable flags differ.
        if (CanBusState.lockState != 1) {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.valueE = 0;
            this.settings.valueF = 0;
            this.settings.valueG = 0;
            this.settings.enableB = 0;
            this.settings.enableC = 0;
            this.settings.enableD = 0;
            this.settings.valueO = 0;
        } else {

            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.valueE = 0;
            this.settings.valueF = 0;
            this.settings.valueG = 0;
            this.settings.enableB = 1;
            this.settings.enableC = 1;
            this.settings.enableD = 1;
            this.settings.valueO = 0;
            // With lockState 1 but the bus disabled the flags are on, yet no senders are made and
            // nothing polls.
            if (CanBusState.isEnabled()) {
                init();
                CanbusKeys.addTask(tickTask);
                refreshValues();
            }

        }


        // timeTask is queued and tied to volume and mute source changes whenever the bus is
        // enabled, whatever the lockState.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(DisplayCommands.timeTask);
            EventSound.NE_VOL_SRC.addNotify(DisplayCommands.timeTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(DisplayCommands.timeTask, 1);
        }
    }

    public final void sendCommand(int cmd) {
        // Only the fourth value varies, cmd cast to a byte, followed by twelve zeros.
        ToolkitDev.writeMcu(227, 13, -46, (byte) cmd, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void cmd(int cmd, int[] ivalues, float[] fvalues, String[] svalues) {
        // Commands 0, 1 and 2 send 129, 130 and 131; any other command is ignored.
        switch (cmd) {
            case 0:
                sendCommand(129);
                return;
            case 1:
                sendCommand(130);
                return;
            case 2:
                sendCommand(131);
                return;
        }
    }

    @Override
    public void onHandle(byte[] data, int start, int end) {

        int FC;
        // Here the frame type sits in byte 1; the casts let the signed byte match, and unlisted
        // types are ignored.
        switch (data[start + 1]) {


            case (byte) 0xA6:
                if (CanBusState.isEnabled()) {
                    // Byte 2 is the level; bytes 3, 4, 5 and 7 carry rear, front, left and right,
                    // read unsigned and clamped to 8..24, so a raw 0 stores 8.
                    mode = ToolkitMath.clamp(data[(start + 2)] & 255, 0, 63);
                    speedLeft = ToolkitMath.clamp(data[(start + 5)] & 255, 8, 24);
                    speedRight = ToolkitMath.clamp(data[(start + 7)] & 255, 8, 24);
                    frontLevel = ToolkitMath.clamp(data[(start + 4)] & 255, 8, 24);
                    rearLevel = ToolkitMath.clamp(data[(start + 3)] & 255, 8, 24);
                    return;
                }
                // With the bus disabled the frame is dropped.
                break;
            case (byte) 114:
                if (CanBusState.isEnabled()) {
                    // Byte 4 is the key code, with 0 meaning release.
                    this.lastValue = data[start + 4] & 255;
                    FC = 0;
                    while (FC < this.channelTable.length) {
                        if (this.lastValue == this.channelTable[FC][0]) {
                            if (this.lastValue != 0) {
                                this.lastIndex = FC;
                                break;
                            }
                            break;
                        }
                        FC++;
                    }
                    // A value of 0 releases the key pressed last
                    if (this.lastValue == 0) {
                        if (this.lastIndex < this.channelTable.length && this.lastIndex != 255) {
                            CanbusKeys.setKeyState(this.channelTable[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                        return;
                    } else if (FC < this.channelTable.length) {
                        CanbusKeys.setKeyState(this.channelTable[FC][1], 0);
                        return;
                    } else {
                        return;
                    }
                }
                break;
        }

    }

    @Override
    public void out() {
        // Undoes the registrations in() makes, whichever branch ran.
        CanbusFactory.removeFromQueueJ(DisplayCommands.timeTask);
        EventSound.NE_VOL_SRC.removeNotify(DisplayCommands.timeTask);
        EventSound.NE_MUTE_SRC.removeNotify(DisplayCommands.timeTask);
        CanbusKeys.removeTask(tickTask);
    }

    @Override
    public ModuleObject get(int cmd, int[] ivalues, float[] fvalues, String[] svalues) {
        return null;
    }

    @Override
    public void register(IModuleCallback subscriber, int cmd, int value) {


    }


    @Override
    public void eq2Ic(int[] ivalue) {
        if (CanBusState.isEnabled() && this.settings.enableD == 1) {
            // Gains are halved before lookup: gain 14 gives index 7, 18, and gains of 20 or more
            // use index 10, 22.
            tempLeft = speedTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
            tempRight = speedTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
        }
    }

    @Override
    public void field2Ic(int[] ivalue) {
        if (CanBusState.isEnabled() && this.settings.enableC == 1) {
            // Fade 5 gives 13, and balance 16 gives 24.
            lowLevel = tempTable[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            highLevel = tempTable[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    @Override
    public void vol2Ic(int value) {

        if (CanBusState.isEnabled() && this.settings.enableB == 1) {
            // Example: volume 24 gives 51, and volume 40 clamps to index 36, 63.
            selectedLevel = levelTable[ToolkitMath.clamp(value, 0, 36)];
        }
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
            // Clearing scheduled after the write lets the next schedule call post again, and the
            // shared lock keeps value steady during the write.
            ToolkitDev.writeMcu(227, 2, 173, this.id, this.value);
            this.scheduled = false;
        }

        public synchronized void schedule(int newValue) {
            this.value = newValue;
            if (!this.scheduled) {
                this.scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }
    }


}
