/*
 * Connects head-unit audio and clock state to a CAN interface in both directions. setTempValue,
 * setFanLevel and setRearLevel turn EqState and caller input into target values held in static
 * fields, and parseFrame stores the values the car reports into the matching static fields.
 * pollTask compares each target with its reported value and calls the send methods. These forward
 * through sendCommand to a per-function DelayedSender, which sends only the latest value after a
 * short delay. Listener and queue tasks registered in onInit send mode, clock, preset and lamp
 * frames, and onRelease removes each of those registrations.
 */
package module.canbus;

import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import canbus.ModuleConfig;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.canbus2.CanbusKeys;
import mode.ModeState;
import protocol.CanSender;
import radio.EventBus;
import app.sound.EqChannels;
import app.sound.EqState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SparseObjectArray;

public class EqualizerCanModule extends BaseModule {
    /**
     * Target for function 0, recomputed by pollTask on every tick and by setTempValue. It is
     * always an entry of volumeTable, so it stays in 0..30. Like the other static fields it is
     * shared by every instance.
     */
    public static int targetLevel;
    /**
     * Level last reported by the car in byte 3 of a command-39 frame. sendCurrentLevel steps from
     * this value towards targetLevel.
     */
    public static int currentLevel;
    /**
     * Targets computed from EqState by setFanLevel and setRearLevel, taken from the scale tables
     * as unsigned byte encodings of -9..9.
     */
    public static int bass;
    public static int bandLow;
    public static int bandMid;
    public static int bandHigh;
    public static int treble;
    /**
     * Values reported by the car in a command-39 frame. pollTask compares them with the targets
     * above: loudness with bandHigh, fader with bandMid, subwoofer with bandLow, gain with treble
     * and balance with bass.
     */
    public static int balance;
    public static int gain;
    public static int loudness;
    public static int fader;
    public static int subwoofer;
    /**
     * Counts polls towards the skip in pollTask; reset to 0 whenever a poll is skipped.
     */
    public int tickCount = 0;
    public int lastSourceValue = 0;
    // Pairs of {source code reported by the car, key code to send}
    public int[][] sourceMapping = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}};
    /**
     * Row of sourceMapping whose key was last pressed, or 255 once it has been released. It starts
     * at 0 because Java zero-initialises int fields.
     */
    public int selectedPairIndex;
    /**
     * Runs on ChannelTable events and sends 1 while accessory power is on, otherwise 0.
     */
    public Runnable sourceSwitchTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.accOn == 1) {
                CanSender.sendMcuData(227, 129, 1, 1);
            } else {
                CanSender.sendMcuData(227, 129, 1, 0);
            }
        }
    };
    /**
     * Runs on EventBus changes and from queue J, and sends the mode frame followed by the clock or
     * time frame.
     */
    public Runnable levelsTask = new Runnable() {
        @Override
        public void run() {
            EqualizerCanModule.this.sendClockInfo();
        }
    };
    public Runnable settingsTask = new Runnable() {
        @Override
        public void run() {
            EqualizerCanModule.this.sendPresetSettings();
        }
    };
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.lampOn == 1) {
                CanSender.sendMcuData(227, 144, 2, 38, 0);
            }
        }
    };
    public int tickLimit = 100;
    /**
     * Periodic poll, registered only when lockState is 1. It refreshes targetLevel and, for each
     * enabled function group, sends only those values whose reported copy differs from the target.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.lockState == 1 || CanBusState.isEnabled()) {
                // With a limit above 100, skip one poll every tickLimit / 100 ticks
                if (EqualizerCanModule.this.tickLimit > 100) {
                    EqualizerCanModule.this.tickCount++;
                    if (EqualizerCanModule.this.tickCount == EqualizerCanModule.this.tickLimit / 100) {
                        EqualizerCanModule.this.tickCount = 0;
                        return;
                    }
                }
                int accOn = DataState.accOn;
                int mcuOn = DataState.mcuOn;
                int loopIndex = EqState.loopIndex;
                // The channel-count level is used only when accessory and MCU power are both on
                // and loopIndex is not 1. Otherwise the target falls to volumeTable[0], which is
                // 0.
                if (accOn != 0 && mcuOn != 0 && loopIndex != 1) {
                    EqualizerCanModule.targetLevel = EqualizerCanModule.volumeTable[IntClamp.clamp(EqState.channelCount, 0, 36)];
                } else {
                    EqualizerCanModule.targetLevel = EqualizerCanModule.volumeTable[0];
                }
                // Sending only on a mismatch avoids repeating a frame each tick. Once the car
                // reports the new level the values match and sending stops.
                if (EqualizerCanModule.this.settings.tempEnabled == 1 && EqualizerCanModule.currentLevel != EqualizerCanModule.targetLevel) {
                    EqualizerCanModule.this.sendCurrentLevel();
                }
                if (EqualizerCanModule.this.settings.fanEnabled == 1) {
                    if (EqualizerCanModule.loudness != EqualizerCanModule.bandHigh) {
                        EqualizerCanModule.this.sendBandHigh();
                    }
                    if (EqualizerCanModule.fader != EqualizerCanModule.bandMid) {
                        EqualizerCanModule.this.sendBandMid();
                    }
                    if (EqualizerCanModule.subwoofer != EqualizerCanModule.bandLow) {
                        EqualizerCanModule.this.sendBandLow();
                    }
                }
                if (EqualizerCanModule.this.settings.rearEnabled == 1) {
                    if (EqualizerCanModule.gain != EqualizerCanModule.treble) {
                        EqualizerCanModule.this.sendTreble();
                    }
                    if (EqualizerCanModule.balance != EqualizerCanModule.bass) {
                        EqualizerCanModule.this.sendBass();
                    }
                }
            }
        }
    };
    /**
     * Maps indexes 0..36 to levels 0..30. Every index from 30 up gives 30, so callers clamp to
     * 0..36 before indexing.
     */
    public static final int[] volumeTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 30, 30, 30, 30, 30, 30};
    // Step 0..18 to a signed byte value -9..9
    public static final int[] bandScaleTable = {247, 248, 249, 250, 251, 252, 253, 254, 255, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Same contents as bandScaleTable, used for the treble and bass targets.
     */
    public static final int[] trebleScaleTable = {247, 248, 249, 250, 251, 252, 253, 254, 255, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Static map from function number (0..5) to its sender. It is filled only by init(), so until
     * then sendCommand silently drops every value.
     */
    public static final SparseObjectArray<DelayedSender> delayedSenders = new SparseObjectArray<>();

    /**
     * Recomputes every target from current state. The null arrays are accepted because setFanLevel
     * and setRearLevel read EqState instead of their parameter.
     */
    public final void refreshAll() {
        setTempValue(EqState.channelCount);
        setFanLevel(null);
        setRearLevel(null);
    }

    /**
     * Bass, treble and the three bands use function numbers 1, 2, 3, 5 and 4, and each returns
     * early when its group flag is 0. The synchronized modifier serialises them on this instance.
     */
    public final synchronized void sendBass() {
        if (this.settings.rearEnabled == 0) {
            return;
        }
        sendCommand(1, bass);
    }

    public final synchronized void sendBandHigh() {
        if (this.settings.fanEnabled == 0) {
            return;
        }
        sendCommand(3, bandHigh);
    }

    public final synchronized void sendTreble() {
        if (this.settings.rearEnabled == 0) {
            return;
        }
        sendCommand(2, treble);
    }

    public final synchronized void sendBandMid() {
        if (this.settings.fanEnabled == 0) {
            return;
        }
        sendCommand(5, bandMid);
    }

    public final synchronized void sendBandLow() {
        if (this.settings.fanEnabled == 0) {
            return;
        }
        sendCommand(4, bandLow);
    }

    // Moves the car's level one step towards the target
    public final synchronized void sendCurrentLevel() {
        if (this.settings.tempEnabled == 0) {
            return;
        }
        int currentLevel_new = currentLevel;
        if (currentLevel_new < targetLevel) {
            currentLevel_new++;
        } else if (currentLevel_new > targetLevel) {
            currentLevel_new--;
        }
        sendCommand(0, currentLevel_new);
    }

    /**
     * Unknown function numbers and calls made before init() find no sender and are ignored without
     * error.
     */
    public static void sendCommand(int function, int value) {
        DelayedSender delayedSender = delayedSenders.get(function);
        if (delayedSender != null) {
            delayedSender.update(value);
        }
    }

    // Keeps only the latest value and sends it once after the delay
    public static class DelayedSender implements Runnable {
        public final int delayMillis;
        public int pendingValue;
        /**
         * True from the first update until run sends; it keeps a burst of updates down to one
         * post.
         */
        public boolean scheduled = false;
        public final int type;

        public DelayedSender(int type2, int delay) {
            this.type = type2;
            this.delayMillis = delay;
        }

        /**
         * For example, updates 5 then 7 within 100 ms post once, and run later sends only 7.
         */
        public synchronized void update(int value) {
            this.pendingValue = value;
            if (!this.scheduled) {
                this.scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMillis);
            }
        }

        @Override
        public synchronized void run() {
            CanSender.sendMcuData(227, 160, 2, this.type, this.pendingValue);
            this.scheduled = false;
        }
    }

    @Override
    public void setTempValue(int level) {
        // Proceeds when CAN is enabled, or when tempEnabled is 1 and lockState is 1. The same
        // guard, each with its own group flag, sits in setFanLevel and setRearLevel.
        if (!CanBusState.isEnabled() && (this.settings.tempEnabled != 1 || CanBusState.lockState != 1)) {
            return;
        }
        // Level 40 is clamped to 36 and maps to 30. A negative level maps to 0.
        targetLevel = volumeTable[IntClamp.clamp(level, 0, 36)];
    }

    @Override
    public void setFanLevel(int[] levels) {
        if (!CanBusState.isEnabled() && (this.settings.fanEnabled != 1 || CanBusState.lockState != 1)) {
            return;
        }
        int[] values = EqState.targetValues;
        // Each EqState value is scaled by 18/20 to a step of 0..18. For example, 20 gives 18 and
        // then 9; 10 gives 9 and then 0. A value of -5 gives -4, which the byte cast keeps
        // negative, so the clamp moves it to step 0 (247, that is -9).
        bandHigh = bandScaleTable[IntClamp.clamp((byte) (((values[0] * 18) / 20) & 255), 0, 18)];
        bandMid = bandScaleTable[IntClamp.clamp((byte) (((values[1] * 18) / 20) & 255), 0, 18)];
        bandLow = bandScaleTable[IntClamp.clamp((byte) (((values[2] * 18) / 20) & 255), 0, 18)];
    }

    @Override
    public void setRearLevel(int[] levels) {
        if (!CanBusState.isEnabled() && (this.settings.rearEnabled != 1 || CanBusState.lockState != 1)) {
            return;
        }
        // Scaled by 18/16 instead. For example, lineWidth 16 gives step 18 and then 9; 8 gives
        // step 9 and then 0.
        treble = trebleScaleTable[IntClamp.clamp((byte) (((EqState.lineWidth * 18) / 16) & 255), 0, 18)];
        bass = trebleScaleTable[IntClamp.clamp((byte) (((EqState.jitterLimit * 18) / 16) & 255), 0, 18)];
    }

    @Override
    public void onInit() {
        // A lockState of 3 clears this package list again right below.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.displayFlag = 1;
        this.settings.panelFlag = 1;
        this.settings.reportFlag = 1;
        this.settings.extraFlag = 1;
        if (CanBusState.lockState == 3) {
            this.settings.packageNames = null;
        }
        // The three 144/2/65 requests use subtypes 1, 2 and 3, matching the command-65 subtypes
        // that parseFrame decodes. sendValues key 3 sends the same trio.
        CanSender.sendMcuData(227, 144, 2, 65, 1);
        CanSender.sendMcuData(227, 144, 2, 65, 2);
        CanSender.sendMcuData(227, 144, 2, 65, 3);
        // Order matters here. The group flags are set and init() fills the senders before pollTask
        // starts, and refreshAll sets the targets so the first poll compares real values.
        if (CanBusState.lockState == 1) {
            ModuleConfig moduleConfig = this.settings;
            moduleConfig.fanEnabled = 1;
            moduleConfig.rearEnabled = 1;
            moduleConfig.tempEnabled = 1;
            init();
            CanbusKeys.addTask(this.pollTask);
            refreshAll();
            CanbusFactory.addToQueueJ(this.levelsTask);
        }
        EqChannels.valueListeners.addListener(this.settingsTask, 1);
        EqChannels.stateListeners.addListener(this.settingsTask, 1);
        EventBus.changeListeners.addListener(this.levelsTask, 1);
        EventBus.stateListeners.addListener(this.levelsTask, 1);
        CanbusFactory.addToQueueI(this.eqTask);
        ChannelTable.eventBus.addListener(this.sourceSwitchTask, 1);
    }

    @Override
    public void sendValues(int key, int[] values, float[] values2, String[] values3) {
        // Key 0 sends 198/2/2/0 and key 1 sends 198/2/2/1. Key 2 forwards values[0] when hasLength
        // accepts values, key 3 repeats the three status requests from onInit, and any other key
        // does nothing.
        if (key != 0) {
            if (key != 1) {
                if (key == 2) {
                    if (hasLength(values, 1)) {
                        CanSender.sendMcuData(227, 198, 2, 0, values[0]);
                        return;
                    }
                    return;
                } else if (key != 3) {
                    return;
                } else {
                    CanSender.sendMcuData(227, 144, 2, 65, 1);
                    CanSender.sendMcuData(227, 144, 2, 65, 2);
                    CanSender.sendMcuData(227, 144, 2, 65, 3);
                    return;
                }
            }
            CanSender.sendMcuData(227, 198, 2, 2, 1);
            return;
        }
        CanSender.sendMcuData(227, 198, 2, 2, 0);
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int size) {
        // The command is at offset and its payload starts at offset + 2. Each branch reads fixed
        // positions, so the frame must be long enough for the command it carries.
        byte command = frame[offset];
        if (command == 16) {
            byte value = frame[offset + 2];
        } else if (command == 22) {
            // Little-endian 16-bit value divided by 16. For example, payload bytes 0x40, 0x01 give
            // 0x0140 = 320 and then 20.
            CanbusFactory.sendParam(1031, (((frame[offset + 3] & 255) << 8) | (frame[offset + 2] & 255)) / 16);
        } else if (command == 48) {
            // Uses the size - 2 bytes after the command header, decoded with the platform default
            // charset.
            CanbusFactory.setDisplayName(new String(frame, offset + 2, size - 2));
        } else if (command == 65) {
            byte subType = frame[offset + 2];
            if (subType == 1) {
                byte flags = frame[offset + 3];
                CanbusFactory.sendParam(101, (flags >> 7) & 1);
                CanbusFactory.sendParam(102, (flags >> 6) & 1);
                CanbusFactory.sendParam(103, (flags >> 5) & 1);
                CanbusFactory.sendParam(5, (flags >> 4) & 1);
                CanbusFactory.sendParam(4, (flags >> 3) & 1);
                CanbusFactory.sendParam(3, (flags >> 2) & 1);
                // Both branches report bits 0 and 1 as params 1 and 2. A non-zero reverseFlag
                // swaps which bit goes to which param; command 36 does the same.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flags >> 0) & 1);
                    CanbusFactory.sendParam(2, (flags >> 1) & 1);
                    return;
                }
                CanbusFactory.sendParam(1, (flags >> 1) & 1);
                CanbusFactory.sendParam(2, (flags >> 0) & 1);
            } else if (subType == 2) {
                int[] firstWord = new int[1];
                // Big-endian 16-bit words. Params 110, 1031 and 113 receive them wrapped in
                // one-element arrays, while 1032 and 109 receive the same words as plain ints.
                firstWord[0] = ((frame[offset + 3] << 8) & 65280) | ((frame[offset + 4] << 0) & 255);
                CanbusFactory.sendParam(110, firstWord);
                CanbusFactory.sendParam(1032, ((frame[offset + 3] << 8) & 65280) | ((frame[offset + 4] << 0) & 255));
                int[] secondWord = new int[1];
                secondWord[0] = ((frame[offset + 5] << 8) & 65280) | ((frame[offset + 6] << 0) & 255);
                CanbusFactory.sendParam(1031, secondWord);
                CanbusFactory.sendParam(109, ((frame[offset + 5] << 8) & 65280) | ((frame[offset + 6] << 0) & 255));
                CanbusFactory.sendParam(105, ((frame[offset + 7] << 8) & 65280) | ((frame[offset + 8] << 0) & 255));
                int[] fourthWord = new int[1];
                fourthWord[0] = ((frame[offset + 9] << 8) & 65280) | ((frame[offset + 10] << 0) & 255);
                CanbusFactory.sendParam(113, fourthWord);
                int status = ((frame[offset + 9] << 8) & 65280) | ((frame[offset + 10] << 0) & 255);
                // Signed 16-bit value, shifted by 1000
                if ((status & 0x8000) != 0) {
                    status = 1000 - (65535 - status + 1);
                } else {
                    status += 1000;
                }
                MainControl.setDistance(status);
                // 24-bit big-endian value built from bytes 11 to 13.
                CanbusFactory.sendParam(106, ((frame[offset + 11] << 16) & 16711680) | ((frame[offset + 12] << 8) & 65280) | ((frame[offset + 13] << 0) & 255));
                CanbusFactory.sendParam(104, frame[offset + 14] & 255);
            } else if (subType == 3) {
                byte flags = frame[offset + 3];
                CanbusFactory.sendParam(99, (flags >> 7) & 1);
                CanbusFactory.sendParam(100, (flags >> 6) & 1);
            }
        } else if (command == 33) {
            byte byte2 = frame[offset + 2];
            byte byte3 = frame[offset + 3];
            byte byte4 = frame[offset + 4];
            byte byte5 = frame[offset + 5];
            byte byte6 = frame[offset + 6];
            byte byte7 = frame[offset + 7];
            byte byte8 = frame[offset + 8];
            // Bit 7 of byte 7 selects between two layouts. The first also reports params 13, 26
            // and 14 and an optional param 40; the second omits those.
            int typeFlag = (byte7 >> 7) & 1;
            // Raw 0 gives -2, 31 gives -3, 1..limit gives 180 + 5 per step, else -1
            if (typeFlag == 0) {
                CanbusFactory.sendParam(10, (byte2 >> 7) & 1);
                CanbusFactory.sendParam(11, (byte2 >> 6) & 1);
                CanbusFactory.sendParam(12, (byte2 >> 5) & 1);
                CanbusFactory.sendParam(13, (byte2 >> 4) & 1);
                CanbusFactory.sendParam(26, (byte2 >> 3) & 1);
                CanbusFactory.sendParam(14, (byte2 >> 2) & 1);
                CanbusFactory.sendParam(15, (byte2 >> 1) & 1);
                CanbusFactory.sendParam(67, (byte2 >> 0) & 1);
                CanbusFactory.sendParam(18, (byte3 >> 7) & 1);
                CanbusFactory.sendParam(19, (byte3 >> 6) & 1);
                CanbusFactory.sendParam(20, (byte3 >> 5) & 1);
                CanbusFactory.sendParam(21, (byte3 >> 0) & 15);
                int first = byte4 & 255;
                // In this layout raw values 1..17 are valid. For example, raw 3 gives (2 * 5) +
                // 180 = 190, while 18..30 give -1.
                CanbusFactory.sendParam(27, first == 0 ? -2 : first == 31 ? -3 : (first <= 0 || first >= 18) ? -1 : ((first - 1) * 5) + 180);
                int second = byte5 & 255;
                CanbusFactory.sendParam(28, second == 0 ? -2 : second == 31 ? -3 : (second <= 0 || second >= 18) ? -1 : ((second - 1) * 5) + 180);
                CanbusFactory.sendParam(54, (byte6 >> 7) & 1);
                CanbusFactory.sendParam(16, (byte6 >> 6) & 1);
                CanbusFactory.sendParam(29, (byte6 >> 4) & 3);
                CanbusFactory.sendParam(53, (byte6 >> 2) & 1);
                CanbusFactory.sendParam(30, (byte6 >> 0) & 3);
                CanbusFactory.sendParam(67, (byte7 >> 6) & 1);
                CanbusFactory.sendParam(64, (byte7 >> 0) & 15);
                // Param 40 is reported only when bit 5 of byte 7 is set.
                if (((byte7 >> 5) & 1) == 1) {
                    int third = byte8 & 255;
                    CanbusFactory.sendParam(40, third == 0 ? -2 : third == 31 ? -3 : (third <= 0 || third >= 18) ? -1 : ((third - 1) * 5) + 180);
                }
            } else if (typeFlag == 1) {
                CanbusFactory.sendParam(10, (byte2 >> 7) & 1);
                CanbusFactory.sendParam(11, (byte2 >> 6) & 1);
                CanbusFactory.sendParam(12, (byte2 >> 5) & 1);
                CanbusFactory.sendParam(15, (byte2 >> 1) & 1);
                CanbusFactory.sendParam(67, (byte2 >> 0) & 1);
                CanbusFactory.sendParam(18, (byte3 >> 7) & 1);
                CanbusFactory.sendParam(19, (byte3 >> 6) & 1);
                CanbusFactory.sendParam(20, (byte3 >> 5) & 1);
                CanbusFactory.sendParam(21, (byte3 >> 0) & 15);
                int first = byte4 & 255;
                // This layout accepts raw values 1..30. For example, raw 25 gives 300.
                CanbusFactory.sendParam(27, first == 0 ? -2 : first == 31 ? -3 : (first <= 0 || first >= 31) ? -1 : ((first - 1) * 5) + 180);
                int second = byte5 & 255;
                CanbusFactory.sendParam(28, second == 0 ? -2 : second == 31 ? -3 : (second <= 0 || second >= 31) ? -1 : ((second - 1) * 5) + 180);
                CanbusFactory.sendParam(54, (byte6 >> 7) & 1);
                CanbusFactory.sendParam(16, (byte6 >> 6) & 1);
                CanbusFactory.sendParam(29, (byte6 >> 4) & 3);
                CanbusFactory.sendParam(53, (byte6 >> 2) & 1);
                CanbusFactory.sendParam(30, (byte6 >> 0) & 3);
                CanbusFactory.sendParam(67, (byte7 >> 6) & 1);
                CanbusFactory.sendParam(64, (byte7 >> 0) & 15);
            }
        } else if (command == 38) {
            CanbusFactory.sendSteerAngleSigned16(frame[offset + 2], frame[offset + 3], true, 11000);
        } else if (command == 39) {
            byte byte2 = frame[offset + 2];
            byte byte3 = frame[offset + 3];
            byte byte4 = frame[offset + 4];
            byte byte5 = frame[offset + 5];
            byte byte6 = frame[offset + 6];
            byte byte7 = frame[offset + 7];
            byte byte8 = frame[offset + 8];
            // Only stores the reported values; pollTask reacts to them on its next tick. Byte 2 is
            // read but unused.
            currentLevel = byte3 & 255;
            gain = byte5 & 255;
            balance = byte4 & 255;
            loudness = byte6 & 255;
            fader = byte7 & 255;
            subwoofer = byte8 & 255;
        } else if (command == 36) {
            byte flags = frame[offset + 3];
            CanbusFactory.sendParam(0, (flags >> 5) & 1);
            CanbusFactory.sendParam(5, (flags >> 4) & 1);
            CanbusFactory.sendParam(4, (flags >> 3) & 1);
            CanbusFactory.sendParam(3, (flags >> 2) & 1);
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, (flags >> 0) & 1);
                CanbusFactory.sendParam(2, (flags >> 1) & 1);
                return;
            }
            CanbusFactory.sendParam(1, (flags >> 1) & 1);
            CanbusFactory.sendParam(2, (flags >> 0) & 1);
        } else if (command == 37) {
            byte flags = frame[offset + 2];
            int value_u38_carstate_ret_0 = (flags >> 1) & 1;
            int value_u38_carstate_ret_1 = (flags >> 0) & 1;
            CanbusFactory.sendParam(107, new int[]{value_u38_carstate_ret_0});
            CanbusFactory.sendParam(108, value_u38_carstate_ret_1);
            // Param 107 is always sent, but the aux flag is applied to MainControl only while CAN
            // is enabled.
            if (CanBusState.isEnabled()) {
                MainControl.setAuxFlag(value_u38_carstate_ret_0);
            }
        } else if (command == 35) {
            // Each byte passes through mapIndex, so raw 0 becomes 10 and raw 4 becomes 3.
            MainControl.setRearA(mapIndex(frame[offset + 2] & 255));
            MainControl.setRearB(mapIndex(frame[offset + 3] & 255));
            MainControl.setRearC(mapIndex(frame[offset + 4] & 255));
            MainControl.setRearD(mapIndex(frame[offset + 5] & 255));
        } else if (command == 34) {
            MainControl.setFanLevelA(mapIndex(frame[offset + 2] & 255));
            MainControl.setFanLevelB(mapIndex(frame[offset + 3] & 255));
            MainControl.setFanLevelC(mapIndex(frame[offset + 4] & 255));
            MainControl.setFanLevelD(mapIndex(frame[offset + 5] & 255));
        } else if (command == 32) {
            byte sourceByte = frame[offset + 2];
            byte stateByte = frame[offset + 3];
            this.lastSourceValue = sourceByte & 255;
            int sourceIndex = this.lastSourceValue;
            int[][] mapping = this.sourceMapping;
            int index = 0;
            // Linear search by source code. When nothing matches, index ends at mapping.length, so
            // no key is pressed and selectedPairIndex keeps its old value.
            while (true) {
                if (index >= mapping.length) {
                    break;
                } else if (sourceIndex != mapping[index][0]) {
                    index++;
                } else {
                    if (sourceIndex != 0) {
                        this.selectedPairIndex = index;
                    }
                    break;
                }
            }
            // A non-zero state presses the mapped key, zero releases the last pressed one
            if ((stateByte & 255) != 0) {
                if (index < mapping.length) {
                    CanbusKeys.sendKey(mapping[index][1], 0);
                    return;
                }
                return;
            }
            int pairIndex = this.selectedPairIndex;
            if (pairIndex < mapping.length && pairIndex != 255) {
                CanbusKeys.sendKey(mapping[pairIndex][1], 1);
            }
            this.selectedPairIndex = 255;
        }
    }

    @Override
    public ModuleData queryState(int stateId, int[] params, float[] values, String[] labels) {
        return null;
    }

    @Override
    public void onRelease() {
        CanbusKeys.removeTask(this.pollTask);
        CanbusFactory.removeFromQueueJ(this.levelsTask);
        EqChannels.valueListeners.removeListener(this.settingsTask);
        EqChannels.stateListeners.removeListener(this.settingsTask);
        EventBus.changeListeners.removeListener(this.levelsTask);
        EventBus.stateListeners.removeListener(this.levelsTask);
        CanbusFactory.removeFromQueueI(this.eqTask);
        ChannelTable.eventBus.removeListener(this.sourceSwitchTask);
    }

    @Override
    public void registerCallbackWithMask(Request request, int requestSubType, int requestMask) {
        // The bounds check keeps requestSubType inside slotValues, which this code indexes from 0
        // to 113.
        if (requestSubType >= 0 && requestSubType < 114) {
            ModuleCallbackList.sendInts(request, requestSubType, CanBusState.slotValues[requestSubType]);
        }
    }

    /**
     * The mode frame is always sent first. App 1 then sends a 194 time frame, apps 4, 8 and 9 send
     * a 195 frame with their own fields, app 6 sends nothing more, and any other app sends an
     * all-zero 195 frame.
     */
    public void sendClockInfo() {
        sendModeSetting();
        int appMode = DataState.currentAppId;
        if (appMode != 1) {
            if (appMode == 4) {
                int[] data = new int[8];
                data[0] = 195;
                data[1] = 6;
                // With modeId 8 the hour and minute fields swap places in the frame.
                if (ModeState.modeId == 8) {
                    data[3] = dvd.TimeState.hourValue;
                    data[2] = dvd.TimeState.minuteValue;
                } else {
                    data[2] = dvd.TimeState.hourValue;
                    data[3] = dvd.TimeState.minuteValue;
                }
                data[4] = 0;
                data[5] = 0;
                int time = dvd.TimeState.totalMinutes;
                // For example, totalMinutes 125 gives 2 and 5.
                data[6] = time / 60;
                data[7] = time % 60;
                int[] frame = new int[9];
                frame[0] = 227;
                for (int index = 0; index < 8; index++) {
                    frame[index + 1] = data[index];
                }
                CanSender.sendMcuData(frame);
            } else if (appMode == 8 || appMode == 9) {
                int[] data = new int[8];
                data[0] = 195;
                data[1] = 6;
                int startT = DataState.tempStart;
                // Start and end values are split low byte first. For example, 300 gives 44 and 1.
                data[2] = startT & 255;
                data[3] = (startT >> 8) & 255;
                int endT = DataState.tempEnd;
                data[4] = endT & 255;
                data[5] = (endT >> 8) & 255;
                int time2 = DataState.durationSeconds;
                data[6] = time2 / 60;
                data[7] = time2 % 60;
                int[] frame = new int[9];
                frame[0] = 227;
                for (int index = 0; index < 8; index++) {
                    frame[index + 1] = data[index];
                }
                CanSender.sendMcuData(frame);
            } else if (appMode != 6) {
                int[] data = {195, 6, 0, 0, 0, 0, 0, 0};
                int[] frame = new int[9];
                frame[0] = 227;
                for (int index = 0; index < 8; index++) {
                    frame[index + 1] = data[index];
                }
                CanSender.sendMcuData(frame);
            }
        } else {
            int[] data = new int[6];
            data[0] = 194;
            data[1] = 4;
            int color = radio.TimeState.timeValue;
            int day = radio.TimeState.weekDay & 255;
            int mode = radio.TimeState.dateMode;
            // Each dateMode value listed maps to its code; any other value leaves data[2] at 0.
            if (mode == 65536) {
                data[2] = 1;
            } else if (mode == 65537) {
                data[2] = 2;
            } else if (mode == 65538) {
                data[2] = 3;
            } else if (mode == 0) {
                data[2] = 17;
            } else if (mode == 1) {
                data[2] = 18;
            }
            data[3] = color & 255;
            data[4] = (color >> 8) & 255;
            // Weekday 0 gives 1 and 5 gives 6, while 6 wraps back to 1.
            data[5] = (day % 6) + 1;
            int[] frame = new int[7];
            frame[0] = 227;
            for (int index = 0; index < 6; index++) {
                frame[index + 1] = data[index];
            }
            CanSender.sendMcuData(frame);
        }
    }

    /**
     * Starts from modeCode 9 and submode 48, and each case overrides only what it sets. For
     * example, app 4 with alarmType 3 and modeId 8 sends (8, 33); alarmType 2 keeps 9. An unlisted
     * app id sends 12 with 48.
     */
    public void sendModeSetting() {
        int modeCode = 9;
        int submodeCode = 48;
        switch (DataState.currentAppId) {
            case 0:
                modeCode = 0;
                break;
            case 1:
                modeCode = 1;
                submodeCode = 1;
                break;
            case 2:
                modeCode = 5;
                submodeCode = 64;
                break;
            case 3:
                modeCode = 11;
                break;
            case 4:
                int type = dvd.TimeState.alarmType;
                if (type == 1) {
                    modeCode = 2;
                } else if (type != 2) {
                    if (type == 3) {
                        modeCode = 8;
                    } else {
                        modeCode = 0;
                    }
                }
                submodeCode = ModeState.modeId == 8 ? 33 : 16;
                break;
            case 5:
                modeCode = 7;
                break;
            case 6:
                modeCode = 3;
                break;
            case 7:
                modeCode = 6;
                submodeCode = 18;
                break;
            case 8:
            case 10:
                // Apps 8 and 10 keep modeCode 9 unless modeId is 32.
                if (ModeState.modeId == 32) {
                    modeCode = 8;
                }
                submodeCode = 17;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                modeCode = 0;
                submodeCode = 0;
                break;
            default:
                modeCode = 12;
                break;
        }
        CanSender.sendMcuData(227, 192, 2, modeCode, submodeCode);
    }

    public void sendPresetSettings() {
        // The frame is 227 followed by 196, 1 and the encoded value.
        int[] data = new int[3];
        data[0] = 196;
        data[1] = 1;
        data[2] = EqState.filteredValue;
        // Bit 7 is added when loopIndex is 1 or the value is 0. For example, 0 gives 128, and 12
        // with loopIndex 1 gives 140. Values above 30 are sent as 30, with the flag kept.
        if (EqState.loopIndex == 1 || EqState.filteredValue == 0) {
            data[2] |= 0x80;
        }
        if (EqState.filteredValue > 30) {
            data[2] = (data[2] & 0x80) | 30;
        }
        int[] frame = new int[4];
        frame[0] = 227;
        for (int index = 0; index < 3; index++) {
            frame[index + 1] = data[index];
        }
        CanSender.sendMcuData(frame);
    }

    /**
     * Creates one 100 ms sender for each function 0..5. put replaces any earlier sender for the
     * same number, so calling this again drops senders that are still pending.
     */
    public final void init() {
        delayedSenders.put(2, new DelayedSender(2, 100));
        delayedSenders.put(1, new DelayedSender(1, 100));
        delayedSenders.put(3, new DelayedSender(3, 100));
        delayedSenders.put(4, new DelayedSender(4, 100));
        delayedSenders.put(5, new DelayedSender(5, 100));
        delayedSenders.put(0, new DelayedSender(0, 100));
    }

    /**
     * Raw 0 maps to 10 and other values shift down by one, so 1 gives 0 and 11 gives 10.
     */
    public int mapIndex(int raw) {
        if (raw == 0) {
            return 10;
        }
        return raw - 1;
    }
}
