/*
 * Bridges a car's bus adapter and the head unit in both directions. parseFrame dispatches on the
 * first byte of each incoming frame and unpacks key presses, doors, climate, outside temperature,
 * reverse state and level readings into numbered parameters and system calls. Listener tasks
 * registered in onInit push radio, mode, source, clock, phone-number and settings messages back
 * out through sendMcuData. onRelease undoes those registrations, so the two calls must be paired.
 * The static setting18 to setting22 fields and the settings11 cache hold five settings that
 * applySettings sends and stores and tickTask replays after a start event.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.bluetooth.AppState;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import app.core.AppContext;
import app.hardware.ChipHolder;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.util.AudioControl;
import app.volume.VolumeControl;
import app.volume.VolumeState;

import chip.Chip;

import protocol.CanSender;

import util.log.LogType;

public class CarSettingsModule2 extends BaseModule {
    // Pairs of {key code from the car, local key code}; -1 means no local key
    private int[][] codeTable = {new int[]{1, 1}, new int[]{2, 24}, new int[]{3, 54}, new int[]{4, 0}, new int[]{5, 63}, new int[]{6, 2}, new int[]{7, 32}, new int[]{8, 33}, new int[]{9, 34}, new int[]{10, 35}, new int[]{18, 3},
            new int[]{19, 4}, new int[]{20, 7}, new int[]{21, 8}, new int[]{80, 18}, new int[]{81, 26}, new int[]{32, 12}, new int[]{33, 13}, new int[]{48, 29}, new int[]{49, 30}, new int[]{50, 31}, new int[]{51, 34},
            new int[]{52, 35}, new int[]{53, 32}, new int[]{54, 33}, new int[]{55, -1}, new int[]{56, -1}, new int[]{57, -1}, new int[]{58, -1}, new int[]{59, 6}, new int[]{60, 5}, new int[]{61, -1}, new int[]{62, -1},
            new int[]{63, -1}, new int[]{64, 62}};
    /**
     * Last values passed to applySettings; the initial values match the defaults that tickTask
     * passes to loadInt.
     */
    public static int setting18;
    public static int setting19 = 50;
    public static int setting20 = 128;
    public static int setting21 = 128;
    public static int setting22 = 128;
    private final int settingKey18 = 18;
    private final int settingKey19 = 19;
    private final int settingKey20 = 20;
    private final int settingKey21 = 21;
    private final int settingKey22 = 22;
    /**
     * Stored settings under integer keys 18 to 22; it is registered in onInit and released in
     * onRelease.
     */
    private AudioControl.PrefIntStringCache settings11 = new AudioControl.PrefIntStringCache(getClass().getSimpleName(), 32);

    /**
     * Table row of the key currently held, or the sentinel 255 once a release has been sent.
     */
    private int lastMatchIndex;
    private int lastCode = 0;
    private Runnable modeTask;
    private Runnable radioTask;
    private Runnable sourceTask;
    private Runnable timeTask;
    /**
     * Last seen value of bit 7 of frame byte 3 in type 2 frames, kept so that reverse handling
     * runs only on a change.
     */
    private int acState = 0;
    /**
     * Volume saved before reverse lowered it, restored when reverse ends.
     */
    private int savedVolume = 0;
    /**
     * Set when reverse handling did the muting itself, so the unmute at the end of reverse happens
     * only in that case.
     */
    private boolean wasActive = false;
    /**
     * Last phone number seen, never null, so equals can compare against it without a null check.
     */
    private String lastText = "";
    /**
     * Runs on number notifications and sends a number only when it differs from the last one and
     * is non-empty. A null number resets lastText to "" without sending, so the same number
     * arriving again later is sent again.
     */
    private Runnable textTask = new Runnable() {
        @Override
        public void run() {
            boolean shouldSend = false;
            if (!CarSettingsModule2.this.lastText.equals(AppState.PhoneInfo.number)) {
                CarSettingsModule2.this.lastText = AppState.PhoneInfo.number;
                if (CarSettingsModule2.this.lastText == null) {
                    CarSettingsModule2.this.lastText = "";
                } else if (!CarSettingsModule2.this.lastText.isEmpty()) {
                    shouldSend = true;
                }
            }
            if (shouldSend) {
                CarSettingsModule2.this.sendText(CarSettingsModule2.this.lastText);
            }
        }
    };
    /**
     * Remaining ticks for tickTask; startTask and the final tick both set it to 5.
     */
    private int countdown = 0;
    /**
     * Starts a burst of tickTask runs by scheduling it and resetting the countdown.
     */
    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(CarSettingsModule2.this.tickTask);
            CarSettingsModule2.this.countdown = 5;
        }
    };
    /**
     * Each run decrements the countdown and sends the ACC state while it stays above zero.
     * Starting from 5, four runs send and the fifth cancels the task, then resets the count for
     * the next burst.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CarSettingsModule2 carSettingsModule2 = CarSettingsModule2.this;
            carSettingsModule2.countdown--;
            if (CarSettingsModule2.this.countdown > 0) {
                // The third argument of sendMcuData equals the number of values after it: here 1
                // value, the ACC flag.
                CanSender.SerialDeviceSetup.sendMcuData(227, 129, 1, AppContext2.DataState.accOn);
                // With ACC on, the five stored settings are reloaded and sent again, and a
                // source-specific value follows for three known source values.
                if (AppContext2.DataState.accOn == 1) {
                    int value18 = CarSettingsModule2.this.settings11.loadInt(18, 0);
                    int value19 = CarSettingsModule2.this.settings11.loadInt(19, 50);
                    int value20 = CarSettingsModule2.this.settings11.loadInt(20, 128);
                    int value21 = CarSettingsModule2.this.settings11.loadInt(21, 128);
                    int value22 = CarSettingsModule2.this.settings11.loadInt(22, 128);
                    CarSettingsModule2.this.applySettings(value18, value19, value20, value21, value22);
                    switch (CanBusState.lastSource) {
                        case 8257991:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 198, 2, 14, 1);
                            break;
                        case 8192455:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 198, 2, 14, 2);
                            break;
                        case 2359749:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 198, 2, 14, 0);
                            break;
                    }
                }
                // Returning here skips the cancel below, so the task keeps running while the count
                // lasts.
                return;
            }
            CanbusKeys.cancel(CarSettingsModule2.this.tickTask);
            CarSettingsModule2.this.countdown = 5;
        }
    };

    /**
     * Builds the four listener tasks that onInit registers; the constructor itself sends nothing.
     */
    public CarSettingsModule2() {
        // Maps the current app id to a mode: 1 gives 1, 4 gives 2, 8 to 10 give 3, anything else
        // stays 7.
        this.modeTask = new Runnable() {
            @Override
            public void run() {
                int mode = 7;
                switch (AppContext2.DataState.currentAppId) {
                    case 1:
                        mode = 1;
                        break;
                    case 4:
                        mode = 2;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        mode = 3;
                        break;
                }
                // With ACC off, 7 is sent whatever the app id.
                CanSender.SerialDeviceSetup.sendMcuData(227, -126, 1, AppContext2.DataState.accOn != 0 ? mode : 7);
            }
        };
        // Sends band, preset channel and frequency, but only while app id 1 is current.
        this.radioTask = new Runnable() {
            @Override
            public void run() {
                if (AppContext2.DataState.currentAppId == 1) {
                    // Folds the channel into 1 to 6: channel 7 gives 1, channel 12 gives 0 and is
                    // raised to 6, and channel 0 stays 0.
                    int channel = AudioSettings.TimeState.channel % 6;
                    if (channel == 0 && AudioSettings.TimeState.channel != 0) {
                        channel = 6;
                    }
                    int mode;
                    // Bands 0 and 1 are sent as mode 1, every other band as mode 0.
                    switch (AudioSettings.TimeState.band) {
                        case 0:
                        case 1:
                            mode = 1;
                            break;
                        default:
                            mode = 0;
                            break;
                    }
                    AppContext.SystemServices.getSettingsStore().log(LogType.CANBUS, "APP_ID_RADIO  --> band  = " + mode + "--- channel = " + channel + "--- DataRadio.sFreq = " + AudioSettings.TimeState.frequency);
                    // The frequency is split into a high and a low byte, for example 10110 gives
                    // 39 and 126, since 39 times 256 is 9984.
                    CanSender.SerialDeviceSetup.sendMcuData(227, -125, 4, mode, channel, (byte) ((AudioSettings.TimeState.frequency >> 8) & 255), (byte) (AudioSettings.TimeState.frequency & 255));
                }
            }
        };
        // For app ids 8 to 10 sends pairedValue as a high and a low byte; other ids send nothing.
        this.sourceTask = new Runnable() {
            @Override
            public void run() {
                switch (AppContext2.DataState.currentAppId) {
                    case 8:
                    case 9:
                    case 10:
                        CanSender.SerialDeviceSetup.sendMcuData(227, -122, 2, (AppContext2.DataState.pairedValue >> 8) & 255, AppContext2.DataState.pairedValue & 255);
                        return;
                    default:
                        return;
                }
            }
        };
        // Sends the local clock on each run of the queue that onInit adds it to.
        this.timeTask = new Runnable() {
            @Override
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                // Year is sent as an offset from 2000, the month is raised by one because Time
                // counts months from 0, and the last value is 0 for 24-hour format and 1 for
                // 12-hour.
                CanSender.SerialDeviceSetup.sendMcuData(227, -121, 6, t.year - 2000, (byte) (t.month + 1), (byte) t.monthDay, t.hour, t.minute, (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1));
            }
        };
    }

    /**
     * Sets the module's start and display flags and, for every source except 10027463, registers
     * the listener tasks.
     */
    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.autoStart = 1;
        this.settings.keepAlive = 1;
        this.settings.landscapeOnly = 0;
        this.settings.restartOnExit = 1;
        this.settings.hideStatus = 0;
        this.settings.skipWhenPaused = 0;
        // Two source values force landscape-only mode, and one of them also sets skipWhenPaused.
        switch (CanBusState.lastSource) {
            case 8192455:
                this.settings.landscapeOnly = 1;
                break;
            case 10027463:
                this.settings.landscapeOnly = 1;
                this.settings.skipWhenPaused = 1;
                break;
        }
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, and it overrides the source-based
        // landscape flag.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeOnly = 0;
        }
        this.settings11.register();

        // For source 10027463 no listeners are registered; onRelease still unregisters them all.
        if (CanBusState.lastSource != 10027463) {
            AudioSettings.EventBus.eventA.register(this.radioTask, 1);
            AudioSettings.EventBus.eventE.register(this.radioTask, 1);
            AudioSettings.EventBus.eventB.register(this.radioTask, 1);
            AppContext2.ChannelTable.modeChannel.register(this.sourceTask, 1);
            AppContext2.ChannelTable.channelA.register(this.modeTask, 1);
            AppContext2.ChannelTable.EventBus.register(this.startTask, 1);
            AppState.BtNotifiers.numberNotifier.register(this.textTask, 1);
            CanbusFactory.addToQueueJ(this.timeTask);
        }
    }

    /**
     * Forwards a settings request by index; ivalues must hold as many entries as the chosen case
     * reads, up to five for index 7.
     */
    @Override
    public void sendValues(int index, int[] ivalues, float[] fvalues, String[] svalues) {
        switch (index) {
            case 0:
                CanSender.SerialDeviceSetup.sendMcuData(227, 144, 2, ivalues[0], ivalues[1]);
                break;
            case 1:
                CanSender.SerialDeviceSetup.sendMcuData(227, 136, 1, ivalues[0]);
                break;
            case 2:
                CanSender.SerialDeviceSetup.sendMcuData(227, 198, 2, ivalues[0], ivalues[1]);
                break;
            case 3:
                CanSender.SerialDeviceSetup.sendMcuData(227, 192, 1, ivalues[0]);
                break;
            case 6:
                // Index 6 is only passed on to the widget callbacks when stepD is 1.
                if (CanBusState.stepD == 1) {
                    AudioControl.ModuleCallbackList.dispatchInt(CanBusState.widgetSlots, 1001, ivalues[0]);
                }
                break;
            case 7:
                applySettings(ivalues[0], ivalues[1], ivalues[2], ivalues[3], ivalues[4]);
                break;
        }
    }

    /**
     * Dispatches on data[off], the frame type; payload fields start at off + 2, and unknown types
     * are ignored.
     */
    @Override
    public void parseFrame(byte[] data, int off, int len) {
        switch (data[off]) {
            case 1:
                // Key frames are dropped entirely while keys are disabled.
                if (CanBusState.isKeyEnabled()) {
                    // The loop stops at the first row whose car code matches; car code 3, for
                    // example, stops at row 2 and sends local key 54 as a press (0).
                    int code = this.lastCode = data[off + 2] & 255;
                    int index = 0;
                    while (index < this.codeTable.length) {
                        if (this.lastCode == this.codeTable[index][0]) {
                            if (this.lastCode != 0) {
                                this.lastMatchIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // A nonzero code that is not in the table sends nothing and leaves the held
                    // key unchanged.
                    if (code != 0) {
                        if (index < this.codeTable.length) {
                            CanbusKeys.sendKey(this.codeTable[index][1], 0);
                        }
                        return;
                    }
                    // Key released: release the last pressed key
                    if (this.lastMatchIndex < this.codeTable.length && this.lastMatchIndex != 255) {
                        CanbusKeys.sendKey(this.codeTable[this.lastMatchIndex][1], 1);
                    }
                    this.lastMatchIndex = 255;
                }
                return;
            case 2:
                // With swapFrontDoors at 1, parameter 1 takes bit 6 and parameter 2 takes bit 7;
                // otherwise the other way round. Bits 5, 4 and 3 go to parameters 3, 4 and 5.
                byte doorBits = data[off + 2];
                if (CanBusState.swapFrontDoors == 1) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(3, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                ControlHub.CommandPackets.setIndicators((data[off + 2] >> 1) & 1, (data[off + 2] >> 2) & 1, 0);
                // The reverse path runs only when bit 7 of byte 3 changes. acState is updated even
                // while reverseBlocked is set, so a change made while blocked is absorbed and is
                // not replayed later.
                if (this.acState != ((data[off + 3] >> 7) & 1)) {
                    int reverseState = (data[off + 3] >> 7) & 1;
                    this.acState = reverseState;
                    if (AppContext2.DataState.reverseBlocked == 0) {
                        if (reverseState == 1) {
                            // Entering reverse sets a video property, waits 50 ms, then mutes only
                            // if audio was not already muted, so a user mute is left alone.
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            AppContext.Timing.sleep(50L);
                            if (!AudioControl.MuteControl.isMuted()) {
                                this.wasActive = true;
                                AudioControl.MuteControl.mute();
                                if ("6318".equals(AudioControl.SystemProps.get("ro.fyt.realplatform", ""))) {
                                    // On the matching platform the volume is also rescaled from
                                    // the input range to the output range, or set to 0 when
                                    // VolumeState.mute is nonzero, and the old volume is kept for
                                    // restoring later.
                                    int scaledVolume = (int) (VolumeState.mute == 0 ? VolumeState.volume * VolumeState.outputMax / VolumeState.inputMax + 0.5F : 0.0F);
                                    this.savedVolume = VolumeState.volume;
                                    VolumeControl.setVolume(scaledVolume);
                                }
                            }
                            AppContext2.MainControl.setLockState(0);
                            if (!"6318".equals(AudioControl.SystemProps.get("ro.fyt.realplatform", "")) && this.acState == 1) {
                                ((Chip) ChipHolder.instance).setOutput(2, true);
                            }
                        } else if (reverseState == 0) {
                            // Leaving reverse turns chip output 2 off on other platforms, waits
                            // 100 ms, then sends a press and release of key 6 only if this code
                            // did the muting and audio is still muted.
                            if (!"6318".equals(AudioControl.SystemProps.get("ro.fyt.realplatform", ""))) {
                                ((Chip) ChipHolder.instance).setOutput(2, false);
                            }
                            AppContext.Timing.sleep(100L);
                            if (this.wasActive && AudioControl.MuteControl.isMuted()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                                if ("6318".equals(AudioControl.SystemProps.get("ro.fyt.realplatform", ""))) {
                                    VolumeControl.setVolume(this.savedVolume);
                                }
                            }
                            SystemProperties.set("persist.lesc.video.ignore", "false");
                            this.wasActive = false;
                        }
                    }
                }
                return;
            case 3:
                // Byte 2 carries eight single-bit climate flags, sent as parameters from bit 7
                // down to bit 0.
                CanbusFactory.sendParam(10, new int[]{(data[off + 2] >> 7) & 1});
                CanbusFactory.sendParam(13, (data[off + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[off + 2] >> 5) & 1);
                CanbusFactory.sendParam(16, (data[off + 2] >> 4) & 1);
                CanbusFactory.sendParam(57, (data[off + 2] >> 3) & 1);
                CanbusFactory.sendParam(15, (data[off + 2] >> 2) & 1);
                CanbusFactory.sendParam(11, (data[off + 2] >> 1) & 1);
                CanbusFactory.sendParam(37, data[off + 2] & 1);
                int leftAuto;
                int leftUp;
                int leftBody;
                int leftFoot;
                // The high nibble of byte 3 picks the left air direction: for example 1 sets up,
                // body and foot, and 7 sets auto alone. Values above 7 clear all four flags.
                switch ((data[off + 3] >> 4) & 15) {
                    case 0:
                        leftAuto = 0;
                        leftUp = 1;
                        leftBody = 1;
                        leftFoot = 0;
                        break;
                    case 1:
                        leftAuto = 0;
                        leftUp = 1;
                        leftBody = 1;
                        leftFoot = 1;
                        break;
                    case 2:
                        leftAuto = 0;
                        leftUp = 1;
                        leftBody = 0;
                        leftFoot = 1;
                        break;
                    case 3:
                        leftAuto = 0;
                        leftUp = 0;
                        leftBody = 0;
                        leftFoot = 1;
                        break;
                    case 4:
                        leftAuto = 0;
                        leftUp = 0;
                        leftBody = 1;
                        leftFoot = 1;
                        break;
                    case 5:
                        leftAuto = 0;
                        leftUp = 0;
                        leftBody = 1;
                        leftFoot = 0;
                        break;
                    case 6:
                        leftAuto = 0;
                        leftUp = 1;
                        leftBody = 0;
                        leftFoot = 0;
                        break;
                    case 7:
                        leftAuto = 1;
                        leftUp = 0;
                        leftBody = 0;
                        leftFoot = 0;
                        break;
                    default:
                        leftAuto = 0;
                        leftUp = 0;
                        leftBody = 0;
                        leftFoot = 0;
                        break;
                }
                CanbusFactory.sendParam(49, leftAuto);
                CanbusFactory.sendParam(18, leftUp);
                CanbusFactory.sendParam(19, leftBody);
                CanbusFactory.sendParam(20, leftFoot);
                // The low nibble of byte 3 is sent as parameter 21 unchanged.
                CanbusFactory.sendParam(21, data[off + 3] & 15);
                int leftTemp = data[off + 4] & 255;
                int rightTemp = data[off + 5] & 255;
                // When the system property is true, bytes 4 and 5 are swapped before being sent as
                // left and right temperatures.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[off + 5] & 255;
                    rightTemp = data[off + 4] & 255;
                }
                // A raw temperature of 0 is sent as -2, 14 as -3, values 1 to 13 as they are, and
                // anything else as -1; the right side below follows the same rule.
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp != 14) {
                    if ((leftTemp >= 1) && (leftTemp <= 13)) {
                        CanbusFactory.sendParam(27, leftTemp);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }
                } else {
                    CanbusFactory.sendParam(27, -3);
                }
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp != 14) {
                    if ((rightTemp >= 1) && (rightTemp <= 13)) {
                        CanbusFactory.sendParam(28, rightTemp);
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }
                } else {
                    CanbusFactory.sendParam(28, -3);
                }
                int rightAuto;
                int rightUp;
                int rightBody;
                int rightFoot;
                // Byte 6 uses the same nibble-to-direction table for the right side.
                switch ((data[off + 6] >> 4) & 15) {
                    case 0:
                        rightAuto = 0;
                        rightUp = 1;
                        rightBody = 1;
                        rightFoot = 0;
                        break;
                    case 1:
                        rightAuto = 0;
                        rightUp = 1;
                        rightBody = 1;
                        rightFoot = 1;
                        break;
                    case 2:
                        rightAuto = 0;
                        rightUp = 1;
                        rightBody = 0;
                        rightFoot = 1;
                        break;
                    case 3:
                        rightAuto = 0;
                        rightUp = 0;
                        rightBody = 0;
                        rightFoot = 1;
                        break;
                    case 4:
                        rightAuto = 0;
                        rightUp = 0;
                        rightBody = 1;
                        rightFoot = 1;
                        break;
                    case 5:
                        rightAuto = 0;
                        rightUp = 0;
                        rightBody = 1;
                        rightFoot = 0;
                        break;
                    case 6:
                        rightAuto = 0;
                        rightUp = 1;
                        rightBody = 0;
                        rightFoot = 0;
                        break;
                    case 7:
                        rightAuto = 1;
                        rightUp = 0;
                        rightBody = 0;
                        rightFoot = 0;
                        break;
                    default:
                        rightAuto = 0;
                        rightUp = 0;
                        rightBody = 0;
                        rightFoot = 0;
                        break;
                }
                CanbusFactory.sendParam(50, rightAuto);
                CanbusFactory.sendParam(22, rightUp);
                CanbusFactory.sendParam(23, rightBody);
                CanbusFactory.sendParam(24, rightFoot);
                // For source 10027463 only bit 7 of byte 7 is sent, as parameter 55; every other
                // source sends the whole byte as parameter 80.
                switch (CanBusState.lastSource) {
                    case 10027463:
                        CanbusFactory.sendParam(55, (data[off + 7] >> 7) & 1);
                        break;
                    default:
                        CanbusFactory.sendParam(80, data[off + 7] & 255);
                        break;
                }
                return;
            case 5:
                int value = data[off + 2] & 255;
                // Values 0 and 255 clear the reading. Otherwise slot 37 or the system property
                // picks the scale: 40 gives 40 times 9 plus 600, that is 960, with bit 0x10000000
                // set, or 40 times 5 plus 600, that is 800.
                if (value != 255 && value != 0) {
                    AppContext2.MainControl.setTemperature(CanBusState.slotValues[37] == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1 ? ((value * 9) + 600) | 0x10000000 : value * 5 + 600);
                    return;
                } else {
                    AppContext2.MainControl.setTemperatureRaw(0);
                    return;
                }
            case 9:
                // The high and low nibbles of byte 2 are sent as parameters 29 and 30.
                int active = (data[off + 2] >> 4) & 15;
                int headWay = (data[off + 2] >> 0) & 15;
                CanbusFactory.sendParam(29, new int[]{active});
                CanbusFactory.sendParam(30, headWay);
                return;
            case 13:
                CanbusFactory.sendSteerAngleDelta(data[off + 2], 0, 128, true, 127);
                return;
            case 14:
                int frontLeftLevel = data[off + 2] & 255;
                int frontRightLevel = data[off + 2] & 255;
                int rearLeftLevel = data[off + 3] & 255;
                int rearRightLevel = data[off + 3] & 255;
                // When every level is 0, the lock state is cleared. Any change from the stored
                // levels while the state is 0 sets it to 1 and schedules the shared task with a
                // countdown of 4.
                if (frontLeftLevel == 0 && frontRightLevel == 0 && rearLeftLevel == 0 && rearRightLevel == 0) {
                    AppContext2.MainControl.setLockState(0);
                } else if ((ControlHub.CommandPackets.defaultLevelG != frontLeftLevel || ControlHub.CommandPackets.defaultLevelH != frontRightLevel || ControlHub.CommandPackets.defaultLevelI != rearLeftLevel || ControlHub.CommandPackets.defaultLevelJ != rearRightLevel) && AppContext2.DataState.lockState == 0) {
                    AppContext2.MainControl.setLockState(1);
                    ControlHub.CommandPackets.countdown = 4;
                    CanbusKeys.schedule(ControlHub.CommandPackets.task);
                }
                // The new levels are stored after the comparison, so the next frame is compared
                // against this one.
                ControlHub.CommandPackets.defaultLevelG = frontLeftLevel;
                ControlHub.CommandPackets.defaultLevelH = frontRightLevel;
                ControlHub.CommandPackets.defaultLevelI = rearLeftLevel;
                ControlHub.CommandPackets.defaultLevelJ = rearRightLevel;
                // Front left and front right both read byte 2, and rear left and rear right both
                // read byte 3; each value passes through mapLevel.
                AppContext2.MainControl.setFrontLeftLevel(mapLevel(data[off + 2] & 255));
                AppContext2.MainControl.setFrontRightLevel(mapLevel(data[off + 2] & 255));
                AppContext2.MainControl.setRearLeftLevel(mapLevel(data[off + 3] & 255));
                AppContext2.MainControl.setRearRightLevel(mapLevel(data[off + 3] & 255));
                AppContext2.MainControl.setTopLevel(mapLevel(data[off + 4] & 255));
                AppContext2.MainControl.setBottomLevel(mapLevel(data[off + 4] & 255));
                AppContext2.MainControl.setLeftLevel(mapLevel(data[off + 5] & 255));
                AppContext2.MainControl.setRightLevel(mapLevel(data[off + 5] & 255));
                return;
            case 48:
                // The name is the rest of the frame after the two header bytes, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, off + 2, len - 2));
                return;
            case 55:
                byte value5 = data[off + 2];
                // Any nonzero value turns the back-car flag on, and the raw byte is also sent as
                // parameter 117.
                if ((value5 & 255) != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                CanbusFactory.sendParam(117, value5 & 255);
                return;
            case 56:
                // Byte 2 splits into two single bits and two 3-bit fields; bytes 3 to 12 are sent
                // whole as parameters 107 to 116.
                CanbusFactory.sendParam(103, new int[]{(data[off + 2] >> 7) & 1});
                CanbusFactory.sendParam(104, (data[off + 2] >> 6) & 1);
                CanbusFactory.sendParam(105, (data[off + 2] >> 3) & 7);
                CanbusFactory.sendParam(106,  data[off + 2] & 7);
                CanbusFactory.sendParam(107, (data[off + 3] ) & 255);
                CanbusFactory.sendParam(108, (data[off + 4] ) & 255);
                CanbusFactory.sendParam(109, (data[off + 5] ) & 255);
                CanbusFactory.sendParam(110, (data[off + 6] ) & 255);
                CanbusFactory.sendParam(111, (data[off + 7] ) & 255);
                CanbusFactory.sendParam(112, data[off + 8] & 255);
                CanbusFactory.sendParam(113, (data[off + 9] ) & 255);
                CanbusFactory.sendParam(114, (data[off + 10] ) & 255);
                CanbusFactory.sendParam(115, (data[off + 11] ) & 255);
                CanbusFactory.sendParam(116, (data[off + 12] ) & 255);
                return;
            case 57:
                CanbusFactory.sendParam(118, new int[]{(data[off + 2] >> 7) & 1});
                CanbusFactory.sendParam(119, (data[off + 2] >> 6) & 1);
                CanbusFactory.sendParam(120, (data[off + 2] >> 5) & 1);
                CanbusFactory.sendParam(121, (data[off + 2] >> 4) & 1);
                CanbusFactory.sendParam(122, (data[off + 2] >> 3) & 1);
                CanbusFactory.sendParam(123, (data[off + 2] >> 2) & 1);
                CanbusFactory.sendParam(124, (data[off + 2] >> 1) & 1);
                CanbusFactory.sendParam(125, data[off + 2] & 1);
                CanbusFactory.sendParam(126, new int[]{(data[off + 3] >> 7) & 1});
                CanbusFactory.sendParam(127, (data[off + 3] >> 4) & 7);
                CanbusFactory.sendParam(128,  (data[off + 3] >> 2) & 3);
                // Parameter 129 joins the low two bits of byte 3 with bit 1 of byte 4 moved up to
                // bit 2. For example, low bits 01 with bit 1 of byte 4 set give 1 | 4, that is 5.
                CanbusFactory.sendParam(129, new int[]{((data[off + 3] >> 0) & 3) | (((data[off + 4] & 2) << 1) & 4)});
                CanbusFactory.sendParam(130, (data[off + 4] >> 5) & 7);
                CanbusFactory.sendParam(131, (data[off + 4] >> 2) & 7);
                return;
        }
    }

    /**
     * Reverses the onInit registrations and also cancels any tickTask burst still running.
     */
    @Override
    public void onRelease() {
        this.settings11.release();
        AppContext2.ChannelTable.EventBus.unregister(this.startTask);
        CanbusFactory.removeFromQueueJ(this.timeTask);
        CanbusKeys.cancel(this.tickTask);
        AudioSettings.EventBus.eventA.unregister(this.radioTask);
        AudioSettings.EventBus.eventE.unregister(this.radioTask);
        AudioSettings.EventBus.eventB.unregister(this.radioTask);
        AppContext2.ChannelTable.modeChannel.unregister(this.sourceTask);
        AppContext2.ChannelTable.channelA.unregister(this.modeTask);
        AppState.BtNotifiers.numberNotifier.unregister(this.textTask);
    }

    /**
     * Publishes the five values as parameters 98 to 102, sends them in one message, and then
     * updates the static fields. Each value is written to the cache only when it differs from what
     * the cache holds, with 0 as the default when a key is missing.
     */
    public final void applySettings(int value18, int value19, int value20, int value21, int value22) {
        CanbusFactory.sendParam(98, value18);
        CanbusFactory.sendParam(99, value19);
        CanbusFactory.sendParam(100, value20);
        CanbusFactory.sendParam(101, value21);
        CanbusFactory.sendParam(102, value22);

        CanSender.SerialDeviceSetup.sendMcuData(227, 153, 5, value18, value19, value20, value21, value22);
        setting18 = value18;
        if (this.settings11.loadInt(18, 0) != setting18) {
            this.settings11.setCachedInt(18, setting18);
        }
        setting19 = value19;
        if (this.settings11.loadInt(19, 0) != setting19) {
            this.settings11.setCachedInt(19, setting19);
        }
        setting20 = value20;
        if (this.settings11.loadInt(20, 0) != setting20) {
            this.settings11.setCachedInt(20, setting20);
        }
        setting21 = value21;
        if (this.settings11.loadInt(21, 0) != setting21) {
            this.settings11.setCachedInt(21, setting21);
        }
        setting22 = value22;
        if (this.settings11.loadInt(22, 0) != setting22) {
            this.settings11.setCachedInt(22, setting22);
        }
    }

    /**
     * Sends up to 30 bytes of text, and only while app id 12 is current; for any other id the
     * buffer is built and then dropped.
     */
    public final void sendText(String text) {
        if (text == null) {
            CanSender.SerialDeviceSetup.sendMcuData(227, -123, 2, 0, 0);
        } else {
            byte[] bytes = text.getBytes();
            // The byte count uses the platform default encoding, so a multi-byte character can be
            // cut off at the 30-byte limit.
            int count = bytes.length <= 30 ? bytes.length : 30;
            int[] values = new int[count + 5];
            values[0] = 227;
            values[1] = 133;
            // The length value counts the two header values plus the text bytes: for 10 bytes it
            // is 12, and the array holds 15 entries.
            values[2] = count + 2;
            values[3] = 1;
            // Byte 4 holds the length in its high nibble when the text is 15 bytes or fewer (10
            // gives 160). Longer text sets the high nibble to 15 and puts the excess in the low
            // nibble: 20 gives 245, and 30 gives 255.
            if (count > 15) {
                values[4] = (count - 15) & 15 | 240;
            } else {
                values[4] = count << 4 & 240;
            }
            for (int i = 0; i < count; i++) {
                values[i + 5] = bytes[i];
            }
            switch (AppContext2.DataState.currentAppId) {
                case 12:
                    CanSender.SerialDeviceSetup.sendMcuData(values);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Answers no queries; every call returns null.
     */
    @Override
    public ModuleData queryState(int sid, int[] ivalues, float[] fvalues, String[] svalues) {
        return null;
    }

    /**
     * Replies at once with the stored slot value for keys 0 to 131 and ignores any other key.
     */
    @Override
    public void registerCallbackWithMask(Request request, int key, int mask) {
        if (key < 0 || key >= 132) {
            return;
        }
        AudioControl.ModuleCallbackList.sendInts(request, key, CanBusState.slotValues[key]);
    }

    /**
     * Turns a raw level from 1 to 7 into 9, 7, 5, 3, 2, 1 or 0, so level 3 gives 5. Zero and any
     * value outside 1 to 7 give 15.
     */
    public static int mapLevel(int value) {
        int value2;
        switch (value) {
            case 0:
            default:
                value2 = 15;
                break;
            case 1:
                value2 = 9;
                break;
            case 2:
                value2 = 7;
                break;
            case 3:
                value2 = 5;
                break;
            case 4:
                value2 = 3;
                break;
            case 5:
                value2 = 2;
                break;
            case 6:
                value2 = 1;
                break;
            case 7:
                value2 = 0;
                break;
        }
        return value2;
    }
}
