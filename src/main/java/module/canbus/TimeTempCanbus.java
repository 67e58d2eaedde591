/*
 * Drives the MCU's 15-character text display and keeps six numeric settings, a mode and five
 * levels, in step with values reported back in frames. sendTimeDisplay builds text for the source
 * chosen by DataState.currentAppId. sendStatusText replaces that text for a while, and
 * countdownTask switches back after four of its runs. pollTask compares each locally computed
 * target with the last reported value and, where they differ, sends it through a PendingCommand
 * that coalesces writes for each id over 100 ms. onInit must run init before anything is sent,
 * because sendCommand ignores ids with no entry; parseFrame updates the reported values and
 * forwards other parameters.
 */
package module.canbus;

import android.os.SystemProperties;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import app.dvd.AlarmState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.EventBus;
import app.radio2.TimeState;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqChannels;
import app.sound.EqState;
import app.tuner.TempState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.RunnableQueue;
import app.util.SparseObjectArray;
import protocol.SerialDeviceSetup;

public class TimeTempCanbus extends BaseModule {
    /**
     * 37 entries for inputs clamped to 0–36: steps of 2 up to 18, then steps of 1 up to 45. The
     * top value matches the 0–45 clamp applied to reportedMode.
     */
    public static final int[] modeTable = {
            0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
            39, 40, 41, 42, 43, 44, 45
    };
    /**
     * Eleven levels for an input that is halved and then clamped to 0–10; both tables span 6–26,
     * the same range parseFrame clamps reported levels to.
     */
    public static final int[] levelTableA = {6, 8, 10, 13, 15, 16, 17, 19, 22, 24, 26};
    public static final int[] levelTableB = {6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 20, 22, 23, 24, 25, 26};
    /**
     * Mode last computed for sending; pollTask resends it while it differs from reportedMode, the
     * value decoded from incoming frames.
     */
    public static int sentMode = 0;
    public static int reportedMode = 0;
    /**
     * Targets for command ids 4, 5, 6, 3 and 2 in that order, each compared with one reported
     * sensorLevel field in pollTask.
     */
    public static int levelA = 0;
    public static int levelB = 0;
    public static int levelC = 0;
    public static int levelD = 0;
    public static int levelE = 0;
    /**
     * Last levels reported in a frame, already clamped to 6–26; sensorLevel6/7/8 pair with
     * levelA/B/C, and sensorLevel5/4 pair with levelD/E.
     */
    public static int sensorLevel6 = 0;
    public static int sensorLevel7 = 0;
    public static int sensorLevel8 = 0;
    public static int sensorLevel5 = 0;
    public static int sensorLevel4 = 0;
    /**
     * Filled by init with ids 1–6, each with a 100 ms delay; because it is static, all instances
     * share it.
     */
    public static final SparseObjectArray<PendingCommand> pendingCommands = new SparseObjectArray<>();
    public static final RunnableQueue canSender = new RunnableQueue();
    /**
     * Set to 4 by sendStatusText; countdownTask counts it down and restores the source display
     * when it reaches 0.
     */
    public int countdown = 0;
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Once at 0 the count stays there, so every later run resends the source display;
            // after sendStatusText it takes four runs to get back.
            if (countdown > 0) {
                countdown--;
            }
            if (countdown == 0) {
                sendTimeDisplay();
            }
        }
    };

    // Builds the 15-character text frame for the current source and sends it to the MCU.
    public static void sendTimeDisplay() {
        // Unused positions stay spaces (32); bytes 0–1 are fixed and byte 2 holds the code from
        // computeDisplayCode.
        int[] rawBytes = new int[15];
        for (int i = 0; i < rawBytes.length; i++) {
            rawBytes[i] = 32;
        }
        rawBytes[0] = 13;
        rawBytes[1] = 210;
        rawBytes[2] = computeDisplayCode();
        switch (DataState.currentAppId) {
            case 1:
                int audioMode = TimeState.mode;
                int hour12 = TimeState.count;
                // Puts a digit 1–6 in byte 12 for a positive count, wrapping every six: count 12
                // gives '6', count 7 gives '1', and count 0 gives '0'.
                if (hour12 % 6 == 0 && hour12 != 0) {
                    rawBytes[12] = 54;
                } else {
                    rawBytes[12] = ((hour12 & 255) % 6) + 48;
                }
                rawBytes[13] = 32;
                rawBytes[14] = 32;
                // Modes 65536–65538 format value as five digits with a point after the third:
                // 10150 becomes "101.50MHZ", and 8750 becomes " 87.50MHZ" with a leading space
                // instead of a zero.
                if (audioMode - 65536 == 0 || 1 == audioMode - 65536 || 2 == audioMode - 65536) {
                    int value = TimeState.value;
                    rawBytes[3] = value / 10000 == 0 ? (value / 10000) + 32 : (value / 10000) + 48;
                    rawBytes[4] = ((value % 10000) / 1000) + 48;
                    rawBytes[5] = ((value % 1000) / 100) + 48;
                    rawBytes[6] = 46;
                    rawBytes[7] = ((value % 100) / 10) + 48;
                    rawBytes[8] = ((value % 100) % 10) + 48;
                    // "MHZ"
                    rawBytes[9] = 77;
                    rawBytes[10] = 72;
                    rawBytes[11] = 90;
                } else {
                    // Other modes show four digits at bytes 4–7 and blank a zero thousands digit:
                    // 1008 gives "1008KHZ" and 531 gives " 531KHZ".
                    int value = TimeState.value;
                    rawBytes[4] = ((value % 10000) / 1000 == 0 ? (value % 10000) / 1000 + 32 : ((value % 10000) / 1000) + 48);
                    rawBytes[5] = ((value % 1000) / 100) + 48;
                    rawBytes[6] = ((value % 100) / 10) + 48;
                    rawBytes[7] = (value % 10) + 48;
                    // "KHZ"
                    rawBytes[8] = 75;
                    rawBytes[9] = 72;
                    rawBytes[10] = 90;
                    rawBytes[11] = 32;
                }
                break;
            case 4:
                if (AlarmState.active != 0) {
                    // Three digits of value, a space, then totalSeconds as minutes and seconds
                    // without a separator: 125 seconds gives "0205".
                    int value = AlarmState.value;
                    rawBytes[3] = (value / 100) % 10 + 48;
                    rawBytes[4] = (value / 10) % 10 + 48;
                    rawBytes[5] = value % 10 + 48;
                    rawBytes[6] = 32;
                    int totalSeconds = AlarmState.totalSeconds;
                    rawBytes[7] = (totalSeconds / 60 / 10) + 48;
                    rawBytes[8] = totalSeconds / 60 % 10 + 48;
                    rawBytes[9] = totalSeconds % 60 / 10 + 48;
                    rawBytes[10] = totalSeconds % 60 % 10 + 48;
                }
                break;
            case 6:
                if (TempState.enabled == 1) {
                    // The tens digit appears only when the integer part is 10 or more; scaledValue
                    // is divided by 100 and printed with two decimals, e.g. 1234500 gives
                    // "123.45".
                    int intPart = TempState.integerPart;
                    if (intPart / 10 > 0) {
                        rawBytes[3] = (intPart / 10) + 48;
                    }
                    rawBytes[4] = (intPart % 10) + 48;
                    rawBytes[5] = 45;
                    int decimalValue = TempState.scaledValue / 100;
                    if ((decimalValue / 10000) > 0) {
                        rawBytes[6] = (decimalValue / 10000) + 48;
                    }
                    rawBytes[7] = ((decimalValue % 10000) / 1000) + 48;
                    rawBytes[8] = ((decimalValue % 1000) / 100) + 48;
                    rawBytes[9] = 46;
                    rawBytes[10] = ((decimalValue % 100) / 10) + 48;
                    rawBytes[11] = ((decimalValue % 10) / 1) + 48;
                }
                break;
            case 8:
            case 9:
                if (DataState.timerActive != 0) {
                    int timerValue = DataState.countdownValue;
                    // Counts above 999 show "999" rather than spilling past the three digit
                    // positions 9–11.
                    if (timerValue <= 999) {
                        int hundreds = timerValue / 100;
                        rawBytes[9] = (timerValue / 100) + 48;
                        timerValue %= 100;
                        int tens = timerValue / 10;
                        rawBytes[10] = (timerValue / 10) + 48;
                        rawBytes[11] = (timerValue % 10) + 48;
                    } else {
                        rawBytes[9] = 57;
                        rawBytes[10] = 57;
                        rawBytes[11] = 57;
                    }
                    // Elapsed seconds as H MM SS in bytes 3–7 without separators: 3725 gives
                    // "10205".
                    int totalElapsed = DataState.elapsedSeconds;
                    rawBytes[3] = (totalElapsed / 3600) + 48;
                    rawBytes[4] = (totalElapsed % 3600 / 60 / 10) + 48;
                    rawBytes[5] = (totalElapsed % 3600 / 60 % 10) + 48;
                    rawBytes[6] = (totalElapsed % 60 / 10) + 48;
                    rawBytes[7] = (totalElapsed % 10) + 48;
                }
                break;
        }

        // Byte 227 leads; the byte cast keeps each character but stores values above 127 as
        // negatives, e.g. 210 becomes -46.
        int[] payload = new int[16];
        payload[0] = 227;
        for (int k = 0; k < 15; k = k + 1) {
            payload[k + 1] = (byte) rawBytes[k];
        }
        SerialDeviceSetup.sendMcuData(payload);
    }

    public static byte computeDisplayCode() {
        int stateVal = 0;
        // App ids and sub-states not listed return 0, e.g. app 1 in a mode other than 0, 1 or
        // 65536–65538.
        switch (DataState.currentAppId) {
            case 0:
                stateVal = 9;
                break;
            case 1:
                int audioMode = TimeState.mode;
                // Uses the same mode split as sendTimeDisplay: 65536–65538 give 1–3, and plain
                // modes 0 and 1 give 4 and 5.
                if (audioMode - 65536 == 0) {
                    stateVal = 1;
                    break;
                } else if (1 == audioMode - 65536) {
                    stateVal = 2;
                    break;
                } else if (2 == audioMode - 65536) {
                    stateVal = 3;
                    break;
                } else if (0 + audioMode == 0) {
                    stateVal = 4;
                    break;
                } else if (1 == audioMode - 0) {
                    stateVal = 5;
                    break;
                }
                break;
            case 2:
            case 3:
                stateVal = 10;
                break;
            case 4:
                int alarmState = AlarmState.state;
                if (alarmState == 1) {
                    stateVal = 7;
                } else if (alarmState == 2) {
                    stateVal = 14;
                } else if (alarmState == 3) {
                    stateVal = 13;
                }
                break;
            case 5:
                stateVal = 12;
                break;
            case 6:
                stateVal = 8;
                break;
            case 7:
                stateVal = 11;
                break;
            case 8:
            case 10:
                stateVal = 13;
                break;
        }
        // overrideFlag 1 replaces any state-derived code with 16.
        return (byte) (DataState.overrideFlag == 1 ? 16 : stateVal);
    }

    public int tickCounter = 0;
    public int pollInterval = 200;
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // The default of 200 makes tickCounter reach 2 on every second run, so the comparisons
            // below run on alternate calls only.
            if (pollInterval > 100) {
                tickCounter++;
                if (tickCounter == pollInterval / 100) {
                    tickCounter = 0;
                    return;
                }
            }
            int accState = DataState.accOn;
            int mcuState = DataState.mcuOn;
            int equalizerTarget = EqState.loopIndex;
            // channelCount is used only while acc and MCU are on and loopIndex is not 1; otherwise
            // the mode falls back to modeTable[0], which is 0. This recomputation replaces any
            // value setTempValue stored.
            if (accState != 0 && mcuState != 0 && equalizerTarget != 1) {
                sentMode = modeTable[IntClamp.clamp(EqState.channelCount, 0, 36)];
            } else {
                sentMode = modeTable[0];
            }
            // Each run resends while the reported value differs; coalescing in PendingCommand
            // keeps at most one write pending per id.
            if (TimeTempCanbus.this.settings.flagB == 1 && reportedMode != sentMode) {
                flushMode();
            }
            if (TimeTempCanbus.this.settings.flagD == 1) {
                if (sensorLevel6 != levelA) {
                    flushLevelA();
                }
                if (sensorLevel7 != levelB) {
                    flushLevelB();
                }
                if (sensorLevel8 != levelC) {
                    flushLevelC();
                }
            }
            if (TimeTempCanbus.this.settings.flagC == 1) {
                if (sensorLevel5 != levelD) {
                    flushLevelD();
                }
                if (sensorLevel4 != levelE) {
                    flushLevelE();
                }
            }
        }
    };

    @Override
    public void setFanLevel(int[] fanLevels) {
        if (CanBusState.isEnabled() && this.settings.flagD == 1) {
            // Each target is halved and clamped before lookup, e.g. 7 gives 3, which gives 13, and
            // anything from 20 up gives 26.
            levelA = levelTableA[IntClamp.clamp(EqState.targetValues[0] >> 1, 0, 10)];
            levelB = levelTableA[IntClamp.clamp(EqState.targetValues[1] >> 1, 0, 10)];
            levelC = levelTableA[IntClamp.clamp(EqState.targetValues[2] >> 1, 0, 10)];
        }
    }

    @Override
    public void setTempValue(int i) {
        if (CanBusState.isEnabled() && this.settings.flagB == 1) {
            // e.g. i = 12 gives 21; values outside 0–36 are clamped first.
            sentMode = modeTable[IntClamp.clamp(i, 0, 36)];
        }
    }

    @Override
    public void setRearLevel(int[] rearLevels) {
        if (CanBusState.isEnabled() && this.settings.flagC == 1) {
            // lineWidth 5 gives 12 from levelTableB; levelD and levelE go out as ids 3 and 2.
            levelD = levelTableB[IntClamp.clamp(EqState.lineWidth, 0, 16)];
            levelE = levelTableB[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
        }
    }

    // Holds the latest value for one command id and sends it once after a delay.
    public static class PendingCommand implements Runnable {

        public final int id;
        public final int delayMs;
        public int value;
        public boolean scheduled = false;

        public PendingCommand(int id, int delayMs) {
            this.id = id;
            this.delayMs = delayMs;
        }

        /**
         * Only the first update after a send posts the task; later ones within the delay just
         * replace value, so run sends the newest value once.
         */
        public synchronized void update(int newValue) {
            value = newValue;
            if (!scheduled) {
                scheduled = true;
                long delay = delayMs;
                KeepAliveHandler.getInstance().postDelayed(this, delay);
            }
        }

        /**
         * Writes the id with its value, then clears scheduled so the next update posts again;
         * synchronized with update so value cannot change mid-write.
         */
        @Override
        public synchronized void run() {
            SerialDeviceSetup.sendMcuData(227, 2, 173, id, value);
            scheduled = false;
        }
    }

    /**
     * The flag is checked here because sendTask calls flushMode from a timer without checking
     * flagB itself.
     */
    public final synchronized void flushMode() {
        if (this.settings.flagB == 0) {
            return;
        }
        sendCommand(1, sentMode);
    }

    public final synchronized void flushLevelD() {
        if (this.settings.flagC == 0) {
            return;
        }
        sendCommand(3, levelD);
    }

    public final synchronized void flushLevelE() {
        if (this.settings.flagC == 0) {
            return;
        }
        sendCommand(2, levelE);
    }

    public final synchronized void flushLevelB() {
        if (this.settings.flagD == 0) {
            return;
        }
        sendCommand(5, levelB);
    }

    public final synchronized void flushLevelA() {
        if (this.settings.flagD == 0) {
            return;
        }
        sendCommand(4, levelA);
    }

    public final synchronized void flushLevelC() {
        if (this.settings.flagD == 0) {
            return;
        }
        sendCommand(6, levelC);
    }

    /**
     * Ids without an entry from init are ignored, so calls made before onInit has run init send
     * nothing.
     */
    public static void sendCommand(int id, int value) {
        PendingCommand command = pendingCommands.get(id);
        if (command != null) {
            command.update(value);
        }
    }

    /**
     * Only refreshes the target fields; sending happens when pollTask sees a difference.
     */
    public final void refreshSettings() {
        setTempValue(EqState.channelCount);
        setFanLevel(null);
        setRearLevel(null);
    }

    @Override
    public void onInit() {
        // Reads the upper 16 bits of lastSource; only the value 2 sets the three flags and starts
        // polling, while other values clear all flags.
        if ((CanBusState.lastSource >> 16 & 65535) != 2) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.valueE = 0;
            this.settings.valueF = 1;
            this.settings.valueG = 1;
            this.settings.flagB = 0;
            this.settings.flagC = 0;
            this.settings.flagD = 0;
        } else {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.valueE = 0;
            this.settings.valueF = 1;
            this.settings.valueG = 1;
            this.settings.flagB = 1;
            this.settings.flagC = 1;
            this.settings.flagD = 1;
            if (CanBusState.isEnabled()) {
                // init comes before the poll task is registered, since the sends from pollTask go
                // through pendingCommands.
                this.init();
                CanbusKeys.register(this.pollTask);
                this.refreshSettings();
                EqChannels.timerD.addRunnable(this.sendTask, 1);
            }
        }
        // The countdown hooks are added for any enabled source, outside the flag branch, and
        // onRelease removes them along with the others.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.countdownTask);
            EventBus.eventsA.addRunnable(this.countdownTask, 1);
            EventBus.eventsE.addRunnable(this.countdownTask, 1);
        }
        // Sent on every onInit, whatever the branch or enabled state.
        SerialDeviceSetup.sendMcuData(227, 2, 36, 36, 9);
    }

    @Override
    public void onRelease() {
        // Unregisters everything onInit may have added; entries in pendingCommands stay in place.
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        EventBus.eventsA.removeRunnable(this.countdownTask);
        EventBus.eventsE.removeRunnable(this.countdownTask);
        CanbusKeys.unregister(this.pollTask);
        EqChannels.timerD.removeRunnable(this.sendTask);
    }

    public final void init() {
        this.pendingCommands.put(3, new PendingCommand(3, 100));
        this.pendingCommands.put(2, new PendingCommand(2, 100));
        this.pendingCommands.put(4, new PendingCommand(4, 100));
        this.pendingCommands.put(6, new PendingCommand(6, 100));
        this.pendingCommands.put(5, new PendingCommand(5, 100));
        this.pendingCommands.put(1, new PendingCommand(1, 100));
    }

    @Override
    public void registerCallbackWithMask(Request request, int key, int mask) {
        // Keys outside 0–97 are ignored, which keeps the slotValues index in range.
        if (key < 0 || key >= 98) {
            return;
        }
        ModuleCallbackList.sendInts(request, key, CanBusState.slotValues[key]);
    }

    @Override
    public ModuleData queryState(int stateId, int[] args, float[] results, String[] extra) {
        return null;
    }

    @Override
    public void sendValues(int stateId, int[] args, float[] results, String[] extra) {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        byte msgType = frame[offset + 1];
        switch (msgType) {
            // The bytes after the type are a mode and then five levels; each is made unsigned with
            // & 255 and clamped, the mode to 0–45 and the levels to 6–26. Offsets +3 and +4 feed
            // sensorLevel4 and sensorLevel5, and +5 to +7 feed sensorLevel6 to 8.
            case -90:
                if (CanBusState.isEnabled()) {
                    int mode = frame[offset + 2];
                    int levelA5 = frame[offset + 3];
                    int levelA6 = frame[offset + 4];
                    int levelA7 = frame[offset + 5];
                    int levelA8 = frame[offset + 6];
                    int levelA9 = frame[offset + 7];
                    int decodedMode = mode & 255;
                    reportedMode = IntClamp.clamp(decodedMode, 0, 45);
                    sensorLevel5 = IntClamp.clamp(levelA6 & 255, 6, 26);
                    sensorLevel4 = IntClamp.clamp(levelA5 & 255, 6, 26);
                    sensorLevel6 = IntClamp.clamp(levelA7 & 255, 6, 26);
                    sensorLevel7 = IntClamp.clamp(levelA8 & 255, 6, 26);
                    sensorLevel8 = IntClamp.clamp(levelA9 & 255, 6, 26);
                    return;
                }
                return;
            case 49:
                // Bits of byte +2: bit 6 goes to 10, bit 3 to 13, bit 2 to 14, and the low two
                // bits to 53. These and the following parameters are sent even when the bus is not
                // enabled.
                int sw1 = frame[offset + 2];
                CanbusFactory.sendParam(10, sw1 >> 6 & 1);
                CanbusFactory.sendParam(13, sw1 >> 3 & 1);
                CanbusFactory.sendParam(14, sw1 >> 2 & 1);
                CanbusFactory.sendParam(53, 3 & sw1);

                // The function byte switches parameters 18, 19 and 20 on or off.
                int param18 = 0;
                int param19 = 0;
                int param20 = 0;
                // Any other value leaves all three at 0; all three are sent on every frame, so
                // earlier settings are cleared.
                int func = frame[offset + 6];
                if (func == 12) {
                    param18 = 1;
                    param20 = 1;
                } else if (func == 2) {
                    param18 = 1;
                } else if (func == 3) {
                    param20 = 1;
                } else if (func == 5) {
                    param19 = 1;
                    param20 = 1;
                } else if (func == 6) {
                    param19 = 1;
                }
                CanbusFactory.sendParam(18, param18);
                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(21, frame[offset + 7] & 15);
                // When the property is true, bytes +8 and +9 are swapped before going to
                // parameters 27 and 28.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int tempA2 = frame[offset + 8] & 255;
                    int tempB2 = frame[offset + 9] & 255;
                    CanbusFactory.sendParam(27, tempA2);
                    CanbusFactory.sendParam(28, tempB2);
                } else {
                    int tempA = frame[offset + 9] & 255;
                    int tempB = frame[offset + 8] & 255;
                    CanbusFactory.sendParam(27, tempA);
                    CanbusFactory.sendParam(28, tempB);
                }
                if (CanBusState.isEnabled()) {
                    // Raw value counts half steps from -40; the result carries a +1000 offset.
                    int tempRaw = frame[offset + 13] & 255;
                    int temp;
                    // Both branches compute 600 + 5 × raw: raw 130 gives 1250 and raw 51 gives
                    // 855. Only raw 0, which gives 600, fails the > 600 check.
                    if (tempRaw >= 80) {
                        temp = (tempRaw / 2 * 10) + (tempRaw % 2 * 5) - 400 + 1000;
                    } else {
                        temp = 1000 - (400 - ((tempRaw / 2 * 10) + (tempRaw % 2 * 5)));
                    }
                    if (temp > 600) {
                        MainControl.setTemperature(temp);
                    }
                }
                break;
            case -16:
                // The remaining length - 2 bytes are decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                break;
        }
    }

    /**
     * Shows the status text; the countdown started by sendStatusText later returns to the source
     * display.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendStatusText();
        }
    };
    /**
     * Added to EqChannels.timerD in onInit; it resends the mode whether or not pollTask found a
     * difference.
     */
    public Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            flushMode();
        }
    };

    // Sends "VOL" with the volume, or "MUTE", as a text frame.
    public void sendStatusText() {
        int i = 0;
        int[] rawBytes = new int[15];
        // Setting countdown to 4 keeps this text until countdownTask has run four times.
        this.countdown = 4;
        while (i < (rawBytes).length) {
            rawBytes[i] = 32;
            i++;
        }
        rawBytes[0] = 13;
        rawBytes[1] = 210;
        rawBytes[2] = computeDisplayCode();
        int volume;
        // Because of the short-circuit, volume is assigned only when loopIndex is not 1, and the
        // else branch relies on that, so the two tests must keep this order.
        if (EqState.loopIndex == 1 || (volume = EqState.filteredValue) == 0) {
            rawBytes[3] = 77;
            rawBytes[4] = 85;
            rawBytes[5] = 84;
            rawBytes[6] = 69;
        } else {
            rawBytes[3] = 86;
            rawBytes[4] = 79;
            rawBytes[5] = 76;
            // e.g. volume 25 gives "VOL 25" with byte 6 left blank; a single digit leaves byte 7
            // blank as well.
            if (volume >= 10) {
                rawBytes[7] = (volume / 10) + 48;
            }
            rawBytes[8] = (volume % 10) + 48;
        }
        // Built the same way as the payload in sendTimeDisplay: 227 first, then the 15 byte-cast
        // characters.
        int[] payload = new int[16];
        payload[0] = 227;
        int index = 0;
        while (index < (rawBytes.length)) {
            payload[index + 1] = (byte) rawBytes[index];
            index++;
        }
        SerialDeviceSetup.sendMcuData(payload);
    }


}
