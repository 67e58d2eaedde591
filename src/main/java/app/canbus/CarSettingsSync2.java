/*
 * Exchanges data with an MCU over a serial link: it decodes incoming frames into numbered
 * parameters and settings, and sends clock, phone-state, level and speed values back out through
 * SerialDeviceSetup.sendMcuData. onInit attaches the Runnable fields to queues, timers and event
 * buses, and onRelease detaches the same set plus countdownTask, so none of them fires after
 * release. Incoming frames enter at parseFrame, which switches on the first byte and forwards
 * decoded fields to CanbusDispatcher.sendParam or CarSettingsBus. Outgoing level and speed values
 * are staged in static fields by setFanLevel, setRearLevel and setTempValue. pollTask then
 * compares those values and passes them through sendMessage to per-type DelayedSender instances,
 * which merge bursts into one frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.data.CarbusData;
import app.sound.EqChannels;
import app.sound.EqState;
import protocol.SerialDeviceSetup;
import app.state.CarSettingsBus;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SparseObjectArray;
import app.volume.VolumeEventBus;

public class CarSettingsSync2 extends BaseModule {
    /**
     * Static, so shared by every instance: valueN hold the latest computed outputs and lastValueN
     * the values pollTask compares them against; currentSpeed moves toward targetSpeed by one unit
     * per stepSpeed call.
     */
    public static int lastValue1 = 0, lastValue2 = 0, currentSpeed = 0, targetSpeed = 0, lastValue4 = 0, lastValue6 = 0, lastValue5 = 0, value1 = 0, value2 = 0, value4 = 0, value6 = 0, value5 = 0;
    /**
     * Maps an index clamped to 0..36 to an output value, rising by 3 up to 12, by 2 up to 50 and
     * by 1 up to 63; for example index 30 gives 57.
     */
    public static final int[] speedTable = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    /**
     * Indexed by a level halved and clamped to 0..10; for example level 9 halves to index 4 and
     * yields 6.
     */
    public static final int[] tempTable = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Indexed by a value clamped to 0..16; indices 0 and 1 both yield 0, and 15 and 16 both yield
     * 14.
     */
    public static final int[] levelTable = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14};
    /**
     * Registry of senders keyed by type, read by sendMessage; a type with no entry is dropped
     * without sending anything.
     */
    public static final SparseObjectArray<DelayedSender> listeners = new SparseObjectArray<>();
    /**
     * Row of modeTable matched by the last nonzero mode in a type-32 frame; it keeps its old value
     * when no row matches.
     */
    public int matchedIndex;
    /**
     * Registered on both timerD and timerE in onInit, so either timer triggers a volume-level
     * send.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendVolumeLevel();
        }
    };
    public int mode = 0;
    /**
     * Each row pairs a mode code received in a type-32 frame (column 0) with the key code that
     * parseFrame fires for it (column 1).
     */
    public int[][] modeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}};
    /**
     * Number of countdownTask runs left; it starts at 5 and is restored to 5 by resetTask and when
     * the countdown ends.
     */
    public byte countdown = (byte) 5;
    /**
     * Fired by ChannelTable.eventBus; it queues countdownTask and rearms the counter, so a
     * repeated event restarts the full countdown.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.addToQueue(countdownTask);
            countdown = (byte) 5;
        }
    };
    /**
     * Sends the clock frame only when the time bucket or the 24-hour setting has changed since the
     * last send, unlike sendClock, which sends every time it is called.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Integer division of milliseconds by 10000 gives a 10-second bucket, so at most one
            // frame goes out per bucket unless the 24-hour setting flips.
            long mTime = time.toMillis(false) / 10000;
            int is_24 = 0;
            if (DateFormat.is24HourFormat(App.getInstance())) {
                is_24 = 1;
            }
            if (CarSettingsSync2.this.lastClockStamp != mTime || CarSettingsSync2.this.lastHour24 != is_24) {
                CarSettingsSync2.this.lastClockStamp = mTime;
                CarSettingsSync2.this.lastHour24 = is_24;
                // Each field is BCD-encoded by toBcd; for example month index 11 becomes 12 and is
                // sent as 0x12. Seconds are always sent as zero.
                byte mYear = (byte) (time.year - 2000);
                byte mMonth = (byte) (time.month + 1);
                byte mDate = (byte) time.monthDay;
                byte mHour = (byte) time.hour;
                byte mMinute = (byte) time.minute;
                byte mSec = (byte) 0;
                SerialDeviceSetup.sendMcuData(227, 130, 6, toBcd(mYear), toBcd(mMonth), toBcd(mDate), toBcd(mHour), toBcd(mMinute), mSec);
            }
        }
    };
    /**
     * Both start at -1, which no real bucket or flag equals, so the first clockTask run always
     * sends.
     */
    public long lastClockStamp = -1;
    public int lastHour24 = -1;
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendTimeInfo();
        }
    };
    /**
     * Decrements first and then sends the clock on each run. While the count is still positive and
     * ACC is on, it also sends a 198 frame and the clock again. The run that brings the count from
     * 1 to 0 removes the task from the queue and restores 5, so a full cycle after resetTask has
     * four sending runs and a final cleanup run.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            CarSettingsSync2 carSettingsSync = CarSettingsSync2.this;
            carSettingsSync.countdown = (byte) (carSettingsSync.countdown - 1);
            CarSettingsSync2.this.sendClock();
            if (CarSettingsSync2.this.countdown > (byte) 0) {
                if (DataState.accOn == 1) {
                    SerialDeviceSetup.sendMcuData(227, 198, 2, 0, 1);
                    CarSettingsSync2.this.sendClock();
                    return;
                }
                return;
            }
            CanbusKeys.removeFromQueue(CarSettingsSync2.this.countdownTask);
            CarSettingsSync2.this.countdown = (byte) 5;
        }
    };
    /**
     * Starts at -1 so the first phone-state notification always counts as a change.
     */
    public int lastMode = -1;
    public boolean flagDirty = false;
    /**
     * Converts the Bluetooth phone state into a mode code and sends it through applyMode when it
     * differs from the last one; mode 0 is recorded but never sent.
     */
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            int phoneState = BtState.phoneState;
            boolean isCallActive = phoneState == 5 || phoneState == 3 || phoneState == 4;
            int mode = 0;
            // States 1, 2 and 6 map to 3, state 3 to 2, and states 4 and 5 to 1; any other state
            // leaves mode at 0.
            switch (phoneState) {
                case 1:
                case 2:
                case 6:
                    mode = 3;
                    break;
                case 3:
                    mode = 2;
                    break;
                case 4:
                case 5:
                    mode = 1;
                    break;
            }
            boolean shouldUpdate = false;
            if (CarSettingsSync2.this.getLastMode() != mode) {
                CarSettingsSync2.this.setLastMode(mode);
                shouldUpdate = true;
            }
            if (shouldUpdate) {
                if (CarSettingsSync2.this.getLastMode() != 0) {
                    CarSettingsSync2 carSettingsSync = CarSettingsSync2.this;
                    carSettingsSync.applyMode(carSettingsSync.getLastMode());
                }
                // When the active-call flag flips, lastMode is reset to 0, so the next
                // notification with a nonzero mode is treated as a change and sent again; for
                // example state 4 sends 1, and a repeated state 4 sends 1 once more.
                if (CarSettingsSync2.this.isFlagDirty() != isCallActive) {
                    CarSettingsSync2.this.setFlagDirty(isCallActive);
                    CarSettingsSync2.this.setLastMode(0);
                }
            }
        }
    };
    /**
     * At the initial 100 the skip branch in pollTask is never taken; for example a limit of 300
     * makes the counter reach 3 and skip every third run, resetting the counter to 0 on that
     * skipped run.
     */
    public int pollLimit = 100;
    public int pollCounter = 0;
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Above a limit of 100, every (pollLimit / 100)-th run is skipped.
            if (CarSettingsSync2.this.getPollLimit() > 100) {
                CarSettingsSync2.this.pollCounter = CarSettingsSync2.this.pollCounter + 1;
                if (CarSettingsSync2.this.pollCounter == CarSettingsSync2.this.getPollLimit() / 100) {
                    CarSettingsSync2.this.pollCounter = 0;
                    return;
                }
            }
            int accOn = DataState.accOn;
            int mcuOn = DataState.mcuOn;
            int enable2 = EqState.loopIndex;
            // The target falls to the first table entry (0) when ACC or the MCU is off or
            // loopIndex is 1; otherwise EqState.channelCount is clamped to 0..36 and looked up,
            // for example 30 gives 57.
            if (accOn == 0 || mcuOn == 0 || enable2 == 1) {
                targetSpeed = speedTable[0];
            } else {
                targetSpeed = speedTable[IntClamp.clamp(EqState.channelCount, 0, 36)];
            }
            // Only one step is taken per run, so going from 0 to 57 takes 57 runs that are not
            // skipped.
            if (CarSettingsSync2.this.settings.speedEnabled == 1 && CarSettingsSync2.getCurrentSpeed() != CarSettingsSync2.getTargetSpeed()) {
                CarSettingsSync2.this.stepSpeed();
            }
            // Each staged value is pushed only when it differs from its lastValueN counterpart,
            // and only while its feature flag is enabled.
            if (CarSettingsSync2.this.settings.fanEnabled == 1) {
                if (CarSettingsSync2.this.getLastValue4() != CarSettingsSync2.getValue4()) {
                    CarSettingsSync2.this.pushValue4();
                }
                if (CarSettingsSync2.lastValue6 != CarSettingsSync2.getValue6()) {
                    CarSettingsSync2.this.pushValue6();
                }
                if (CarSettingsSync2.this.getLastValue5() != CarSettingsSync2.getValue5()) {
                    CarSettingsSync2.this.pushValue5();
                }
            }
            if (CarSettingsSync2.this.settings.levelEnabled == 1) {
                if (CarSettingsSync2.this.getLastValue1() != CarSettingsSync2.getValue1()) {
                    CarSettingsSync2.this.pushValue1();
                }
                if (CarSettingsSync2.this.getLastValue2() != CarSettingsSync2.getValue2()) {
                    CarSettingsSync2.this.pushValue2();
                }
            }
        }
    };

    /**
     * Merges rapid updates for one type into a single delayed frame: firstValue selects the target
     * and secondValue holds the newest value. Both methods lock on the sender, so schedule and run
     * cannot interleave.
     */
    public static class DelayedSender implements Runnable {
        public int delayMillis;
        public int firstValue;
        public boolean scheduled;
        public int secondValue;

        /**
         * Always stores the newest value but posts only while nothing is pending; for example
         * three calls within delayMillis produce one frame carrying the third value.
         */
        public synchronized void schedule(int secondValue) {
            this.secondValue = secondValue;
            if (!this.scheduled) {
                this.scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMillis);
            }
        }

        @Override
        public synchronized void run() {
            // Sends the pair and then clears the pending flag, so a schedule call arriving after
            // this point posts a fresh frame.
            SerialDeviceSetup.sendMcuData(227, 132, 2, this.firstValue, this.secondValue);
            this.scheduled = false;
        }
    }

    private static int getValue2() {
        return value2;
    }

    // Hands the value to the sender registered for the given type, if any.
    public static void sendMessage(int type, int value) {
        DelayedSender sender = listeners.get(type);
        if (sender != null) {
            sender.schedule(value);
        }
    }

    private static int getTargetSpeed() {
        return targetSpeed;
    }

    private static int getCurrentSpeed() {
        return currentSpeed;
    }

    private static int getValue4() {
        return value4;
    }

    private static int getValue6() {
        return value6;
    }

    private static int getValue5() {
        return value5;
    }

    private static int getValue1() {
        return value1;
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.volumeEnabled = 1;
        this.settings.modeEnabled = 1;
        this.settings.lightEnabled = 1;
        this.settings.syncEnabled = 1;
        this.settings.resetEnabled = 1;
        CanbusKeys.addToQueue(this.refreshTask);
        EqChannels.timerD.register(this.updateTask, 1);
        EqChannels.timerE.register(this.updateTask, 1);
        VolumeEventBus.eventBus.register(this.refreshTask, 1);
        ChannelTable.channelA.register(this.refreshTask, 1);
        ChannelTable.channelS.register(this.refreshTask, 1);
        ChannelTable.channelT.register(this.refreshTask, 1);
        BtNotifiers.phoneStateNotifier.register(this.sourceTask, 1);
        CanbusDispatcher.addToQueueJ(this.clockTask);
        ChannelTable.eventBus.register(this.resetTask, 1);
    }

    @Override
    public void sendValues(int which, int[] ints, float[] floats, String[] strs) {
        switch (which) {
            case 0:
                if (ints != null && ints.length > 0) {
                    sendPair198(ints[0], ints[1]);
                }
                return;
            case 3:
                if (ints != null && ints.length > 0) {
                    sendPair113(ints[0], ints[1]);
                }
                return;
            case 4:
                if (ints != null && ints.length > 0) {
                    sendPair118(ints[0], ints[1]);
                }
                return;
            case 5:
                if (ints != null && ints.length > 0) {
                    sendPair138(ints[0], ints[1]);
                }
                return;
            case 6:
                if (ints != null && ints.length > 0) {
                    SerialDeviceSetup.sendMcuData(227, 196, 1, (byte) ints[0]);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public CarbusData queryState(int which, int[] ints, float[] floats, String[] strs) {
        return null;
    }

    @Override
    public void setFanLevel(int[] values) {
        if (this.settings.fanEnabled == 1) {
            int[] newData = tempTable;
            int[] conditioner = EqState.levels;
            value4 = newData[IntClamp.clamp(conditioner[0] >> 1, 0, 10)];
            value6 = newData[IntClamp.clamp(conditioner[1] >> 1, 0, 10)];
            value5 = newData[IntClamp.clamp(conditioner[2] >> 1, 0, 10)];
        }
    }

    @Override
    public void setRearLevel(int[] values) {
        if (this.settings.levelEnabled == 1) {
            int[] newData = levelTable;
            value1 = newData[IntClamp.clamp(EqState.lineWidth, 0, 16)];
            value2 = newData[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
        }
    }

    @Override
    public void setTempValue(int value) {
        if (this.settings.speedEnabled == 1) {
            targetSpeed = speedTable[IntClamp.clamp(value, 0, 36)];
        }
    }

    /**
     * This and the other push methods send nothing while their feature flag is 0; otherwise they
     * hand the static value to the sender for their own type number.
     */
    public final synchronized void pushValue2() {
        if (this.settings.levelEnabled == 0) {
            return;
        }
        sendMessage(2, value2);
    }

    public final synchronized void pushValue4() {
        if (this.settings.fanEnabled == 0) {
            return;
        }
        sendMessage(4, value4);
    }

    public final synchronized void pushValue6() {
        if (this.settings.fanEnabled == 0) {
            return;
        }
        sendMessage(6, value6);
    }

    public final synchronized void pushValue5() {
        if (this.settings.fanEnabled == 0) {
            return;
        }
        sendMessage(5, value5);
    }

    public final synchronized void pushValue1() {
        if (this.settings.levelEnabled == 0) {
            return;
        }
        sendMessage(1, value1);
    }

    public final void sendSetting(int value) {
        // Sends one byte on its own command; used by applyMode to report the phone-derived mode.
        SerialDeviceSetup.sendMcuData(-29, -59, 1, (byte) value);
    }

    public final void sendClock() {
        // Sends the current local date and time in BCD on every call, with no change check, and
        // seconds fixed at zero.
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        byte mYear = (byte) (time.year - 2000);
        byte mMonth = (byte) (time.month + 1);
        byte mDate = (byte) time.monthDay;
        byte mHour = (byte) time.hour;
        byte mMinute = (byte) time.minute;
        SerialDeviceSetup.sendMcuData(227, 130, 6, toBcd(mYear), toBcd(mMonth), toBcd(mDate), toBcd(mHour), toBcd(mMinute), 0);
    }

    // Packs a two-digit decimal value into BCD.
    public final int toBcd(int value) {
        // For example 59 becomes 5*16+9 = 89, which is 0x59. Inputs above 99 do not fit two BCD
        // digits.
        return ((value / 10) * 16) + (value % 10);
    }

    public final void sendPair113(int first, int second) {
        // This and the three pair senders below truncate both arguments to bytes, so only the low
        // 8 bits of each are sent.
        SerialDeviceSetup.sendMcuData(227, 113, 2, (byte) first, (byte) second);
    }

    public final void sendPair198(int first, int second) {
        SerialDeviceSetup.sendMcuData(227, 198, 2, (byte) first, (byte) second);
    }

    public final void sendPair138(int first, int second) {
        SerialDeviceSetup.sendMcuData(227, 138, 2, (byte) first, (byte) second);
    }

    public final void sendPair118(int first, int second) {
        SerialDeviceSetup.sendMcuData(227, 118, 2, (byte) first, (byte) second);
    }

    @Override
    public void parseFrame(byte[] data, int startIdx, int length) {
        int valB = data[startIdx];
        switch (valB) {
            case 22:
                // Little-endian 16-bit values: the high byte comes from the later offset; for
                // example bytes 0x34, 0x12 give 0x1234 = 4660. Parameters 99 and 1032 receive the
                // same value.
                CanbusDispatcher.sendParam(98, data[startIdx + 3] << 8 & 0xff00 | data[startIdx + 2] & 255);
                CanbusDispatcher.sendParam(99, data[startIdx + 5] << 8 & 0xff00 | data[startIdx + 4] & 255);
                CanbusDispatcher.sendParam(1032, 0xff00 & data[startIdx + 5] << 8 | data[startIdx + 4] & 255);
                return;
            case 28:
                // Only sub-type 2 is decoded; frames of type 28 with any other sub-type are
                // ignored.
                if (data[startIdx + 2] == (byte) 2) {
                    CanbusDispatcher.sendParam(109, data[startIdx + 4] & 255);
                    CanbusDispatcher.sendParam(110, data[startIdx + 5] & 255);
                    CanbusDispatcher.sendParam(112, data[startIdx + 8] & 255);
                    CanbusDispatcher.sendParam(111, data[startIdx + 9] & 255);
                }
                return;
            case 32: {
                int a = data[startIdx + 2];
                int id = data[startIdx + 3];
                // The loop leaves index equal to modeTable.length when no row matches, and the
                // check below uses that to skip the key press.
                this.mode = a & 255;
                int index;
                for (index = 0; index < this.modeTable.length; index++) {
                    if (this.mode == this.modeTable[index][0]) {
                        if (this.mode != 0) {
                            this.matchedIndex = index;
                        }
                        break;
                    }
                }
                // A nonzero second byte fires the mapped key as a release followed by a press; for
                // example mode 5 matches row 4 and fires key code 18.
                if ((id & 255) != 0 && index < this.modeTable.length) {
                    CanbusKeys.setKeyValue(this.modeTable[index][1], 0);
                    CanbusKeys.setKeyValue(this.modeTable[index][1], 1);
                }
                return;
            }
            case 33: {
                byte flags1 = data[startIdx + 2];
                byte flags2 = data[startIdx + 3];
                byte temp1Byte = data[startIdx + 4];
                byte temp2Byte = data[startIdx + 5];
                byte flags3 = data[startIdx + 6];
                byte flags4 = data[startIdx + 7];
                CanbusDispatcher.sendParam(10, flags1 >> 7 & 1);
                CanbusDispatcher.sendParam(11, flags1 >> 6 & 1);
                CanbusDispatcher.sendParam(12, flags1 >> 5 & 1);
                CanbusDispatcher.sendParam(14, flags1 >> 2 & 1);
                CanbusDispatcher.sendParam(15, flags1 >> 1 & 1);
                CanbusDispatcher.sendParam(38, flags1 & 1);
                // Bit 7 of flags3 is reported under both parameters 54 and 36.
                int boolFlag = flags3 >> 7 & 1;
                CanbusDispatcher.sendParam(54, boolFlag);
                CanbusDispatcher.sendParam(29, flags3 >> 4 & 3);
                CanbusDispatcher.sendParam(67, flags3 >> 3 & 1);
                CanbusDispatcher.sendParam(53, flags3 >> 2 & 1);
                CanbusDispatcher.sendParam(30, flags3 & 3);
                CanbusDispatcher.sendParam(36, boolFlag);
                CanbusDispatcher.sendParam(55, flags4 >> 3 & 1);
                // When this system property is true, the two temperature bytes are swapped before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1Byte = data[startIdx + 5];
                    temp2Byte = data[startIdx + 4];
                }
                int temp1Raw = temp1Byte & 255;
                // 0xFE is reported as -2 and 0xFF as -3; any other byte is reported as its
                // unsigned value, so these two codes never reach the raw range.
                if (temp1Byte == (byte) -2) {
                    CanbusDispatcher.sendParam(27, -2);
                } else if (temp1Byte == -1) {
                    CanbusDispatcher.sendParam(27, -3);
                } else {
                    CanbusDispatcher.sendParam(27, temp1Raw);
                }
                int temp2Raw = temp2Byte & 255;
                if (temp2Byte == (byte) -2) {
                    CanbusDispatcher.sendParam(28, -2);
                } else if (temp2Byte == -1) {
                    CanbusDispatcher.sendParam(28, -3);
                } else {
                    CanbusDispatcher.sendParam(28, temp2Raw);
                }
                CanbusDispatcher.sendParam(18, flags2 >> 7 & 1);
                CanbusDispatcher.sendParam(19, flags2 >> 6 & 1);
                CanbusDispatcher.sendParam(20, flags2 >> 5 & 1);
                CanbusDispatcher.sendParam(21, flags2 & 0xf);
                CanbusDispatcher.sendParam(22, flags4 >> 7 & 1);
                CanbusDispatcher.sendParam(23, flags4 >> 6 & 1);
                CanbusDispatcher.sendParam(24, flags4 >> 5 & 1);
                CanbusDispatcher.sendParam(13, flags1 >> 4 & 1);
                CanbusDispatcher.sendParam(26, flags1 >> 3 & 1);
                return;
            }
            case 34: {
                // Each value is read unsigned; values above 10 are capped at 10, and 0 becomes 15,
                // so 0 gives 15 and 12 gives 10.
                int bass1 = data[startIdx + 2] & 255;
                if (bass1 > 10) {
                    bass1 = 10;
                } else if (bass1 == 0) {
                    bass1 = 15;
                }
                CarSettingsBus.setBassLevel1(bass1);
                int bass2 = data[startIdx + 3] & 255;
                if (bass2 > 10) {
                    bass2 = 10;
                } else if (bass2 == 0) {
                    bass2 = 15;
                }
                CarSettingsBus.setBassLevel2(bass2);
                int bass3 = data[startIdx + 4] & 255;
                if (bass3 > 10) {
                    bass3 = 10;
                } else if (bass3 == 0) {
                    bass3 = 15;
                }
                CarSettingsBus.setBassLevel3(bass3);
                int bass4 = data[startIdx + 5] & 255;
                if (bass4 > 10) {
                    bass4 = 10;
                } else if (bass4 == 0) {
                    bass4 = 15;
                }
                CarSettingsBus.setBassLevel4(bass4);
                return;
            }
            case 35: {
                // The same mapping as the bass levels: above 10 caps at 10, 0 becomes 15, and
                // 1..10 pass through unchanged.
                int treble1 = data[startIdx + 2] & 255;
                if (treble1 > 10) {
                    treble1 = 10;
                } else if (treble1 == 0) {
                    treble1 = 15;
                }
                CarSettingsBus.setTrebleLevel1(treble1);
                int treble2 = data[startIdx + 3] & 255;
                if (treble2 > 10) {
                    treble2 = 10;
                } else if (treble2 == 0) {
                    treble2 = 15;
                }
                CarSettingsBus.setTrebleLevel2(treble2);
                int treble3 = data[startIdx + 4] & 255;
                if (treble3 > 10) {
                    treble3 = 10;
                } else if (treble3 == 0) {
                    treble3 = 15;
                }
                CarSettingsBus.setTrebleLevel3(treble3);
                int treble4 = data[startIdx + 5] & 255;
                if (treble4 > 10) {
                    treble4 = 10;
                } else if (treble4 == 0) {
                    treble4 = 15;
                }
                CarSettingsBus.setTrebleLevel4(treble4);
                return;
            }
            case 36: {
                int id = data[startIdx + 3];
                // Bits 0 and 1 go to parameters 1 and 2, and they are swapped when
                // CanBusState.reverseFlag is nonzero; bits 2..5 go to 3, 4, 5 and 0 in either
                // case.
                if (CanBusState.reverseFlag == 0) {
                    CanbusDispatcher.sendParam(1, id & 1);
                    CanbusDispatcher.sendParam(2, id >> 1 & 1);
                } else {
                    CanbusDispatcher.sendParam(1, id >> 1 & 1);
                    CanbusDispatcher.sendParam(2, id & 1);
                }
                CanbusDispatcher.sendParam(3, id >> 2 & 1);
                CanbusDispatcher.sendParam(4, id >> 3 & 1);
                CanbusDispatcher.sendParam(5, id >> 4 & 1);
                CanbusDispatcher.sendParam(0, id >> 5 & 1);
                return;
            }
            case 37:
                CanbusDispatcher.sendParam(117, data[startIdx + 2] & 1);
                return;
            case 38: {
                byte steeringHigh = data[startIdx + 2];
                byte steeringLow = data[startIdx + 3];
                // The two raw steering bytes are passed on as they are; all scaling is left to
                // CanbusDispatcher.
                CanbusDispatcher.sendSteerAngleMagnitude15(steeringHigh, steeringLow, false, 11436);
                return;
            }
            case 39:
                CanbusDispatcher.sendParam(116, data[startIdx + 3] & 255);
                return;
            case 49: {
                byte flags1 = data[startIdx + 2];
                byte flags2 = data[startIdx + 3];
                byte temp1Byte = data[startIdx + 4];
                byte temp2Byte = data[startIdx + 5];
                CanbusDispatcher.sendParam(81, flags1 >> 7 & 1);
                CanbusDispatcher.sendParam(43, flags1 >> 6 & 1);
                CanbusDispatcher.sendParam(84, flags1 >> 5 & 1);
                CanbusDispatcher.sendParam(82, flags1 >> 4 & 1);
                CanbusDispatcher.sendParam(83, flags1 >> 3 & 1);
                CanbusDispatcher.sendParam(48, flags1 >> 2 & 1);
                CanbusDispatcher.sendParam(46, flags1 >> 1 & 1);
                CanbusDispatcher.sendParam(47, flags1 & 1);
                CanbusDispatcher.sendParam(42, flags2 >> 7 & 1);
                int temp1Raw = temp1Byte & 255;
                // Uses the same -2 and -3 codes for 0xFE and 0xFF as frame 33.
                if (temp1Byte == (byte) -2) {
                    CanbusDispatcher.sendParam(40, -2);
                } else if (temp1Byte == -1) {
                    CanbusDispatcher.sendParam(40, -3);
                } else {
                    CanbusDispatcher.sendParam(40, temp1Raw);
                }
                int temp2Raw = temp2Byte & 255;
                if (temp2Byte == (byte) -2) {
                    CanbusDispatcher.sendParam(41, -2);
                } else if (temp2Byte == -1) {
                    CanbusDispatcher.sendParam(41, -3);
                } else {
                    CanbusDispatcher.sendParam(41, temp2Raw);
                }
                return;
            }
            case 65: {
                byte subType = data[startIdx + 2];
                if (subType == 2) {
                    // Big-endian fields, unlike frame 22: parameter 100 is 16-bit from offsets 7
                    // and 8, and parameter 101 is 24-bit from offsets 11 to 13.
                    CanbusDispatcher.sendParam(100, data[startIdx + 7] << 8 & 0xff00 | data[startIdx + 8] & 255);
                    CanbusDispatcher.sendParam(102, data[startIdx + 14] & 255);
                    CanbusDispatcher.sendParam(101, data[startIdx + 11] << 16 & 0xff0000 | data[startIdx + 12] << 8 & 0xff00 | data[startIdx + 13] & 255);
                    int offset = data[startIdx + 9] << 8 & 0xff00 | data[startIdx + 10] & 255;
                    // Signed 16-bit value, reported relative to 1000.
                    if ((offset & 0x8000) != 0) {
                        offset = 1000 - (65535 - offset + 1);
                    } else {
                        offset += 1000;
                    }
                    CarSettingsBus.setOffsetValue(offset);
                } else if (subType == 3) {
                    CanbusDispatcher.sendParam(103, data[startIdx + 3] >> 7 & 1);
                    CanbusDispatcher.sendParam(104, data[startIdx + 3] >> 6 & 1);
                }
                return;
            }
            case 116:
                // If the top bit of either byte is set, code 115 is dispatched to the widget slots
                // before the two fields are reported. The masks give 0..7 for parameter 114
                // whatever the sign of the byte.
                if ((data[startIdx + 3] >> 7 & 1) == 1 || (data[startIdx + 4] >> 7 & 1) == 1) {
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 115, new int[]{1}, null, null);
                }
                CanbusDispatcher.sendParam(114, data[startIdx + 3] >> 4 & 7);
                CanbusDispatcher.sendParam(113, data[startIdx + 4] >> 6 & 1);
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        CanbusKeys.removeFromQueue(this.refreshTask);
        EqChannels.timerD.unregister(this.updateTask);
        EqChannels.timerE.unregister(this.updateTask);
        VolumeEventBus.eventBus.unregister(this.refreshTask);
        ChannelTable.channelA.unregister(this.refreshTask);
        ChannelTable.channelS.unregister(this.refreshTask);
        ChannelTable.channelT.unregister(this.refreshTask);
        BtNotifiers.phoneStateNotifier.unregister(this.sourceTask);
        ChannelTable.eventBus.unregister(this.resetTask);
        CanbusKeys.removeFromQueue(this.countdownTask);
        CanbusDispatcher.removeFromQueueJ(this.clockTask);
    }

    /**
     * Moves currentSpeed one unit toward targetSpeed and sends the result as type 7 on every call,
     * including when the two are already equal.
     */
    public final synchronized void stepSpeed() {
        if (this.settings.speedEnabled != 0) {
            int currentValue = currentSpeed;
            if (currentValue < targetSpeed) {
                currentValue++;
            } else if (currentValue > targetSpeed) {
                currentValue--;
            }
            currentSpeed = currentValue;
            sendMessage(7, currentValue);
        }
    }

    private int getLastMode() {
        return this.lastMode;
    }

    private void setLastMode(int lastMode) {
        this.lastMode = lastMode;
    }

    /**
     * Mode codes 1..3 from sourceTask are sent unchanged as a single byte.
     */
    private void applyMode(int value) {
        sendSetting(value);
    }

    private boolean isFlagDirty() {
        return this.flagDirty;
    }

    private void setFlagDirty(boolean flagDirty) {
        this.flagDirty = flagDirty;
    }

    private int getLastValue2() {
        return lastValue2;
    }

    private int getLastValue4() {
        return lastValue4;
    }

    private int getLastValue5() {
        return lastValue5;
    }

    private int getLastValue1() {
        return lastValue1;
    }

    private int getPollLimit() {
        return this.pollLimit;
    }
}
