/*
 * Turns incoming CAN frames into published values, key events and seat states, and sends the head
 * unit's own state back to the MCU through SerialDeviceSetup.sendMcuData. parseFrame chooses a
 * decoder by the command byte at offset + 1. The Runnable fields send clock, radio, volume and
 * phone frames when the notifiers that onInit attaches them to fire, and onRelease detaches them.
 * Settings that arrive through sendValues go to static fields, to the MCU, to CanbusHelper and to
 * prefs. After each ACC notification, retryTask reads those pref slots back and resends them.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.DisplayFrames;
import app.canbus2.TemperatureDecoder;
import app.canbus2.TurnSignals;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.EventBus;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqChannels;
import app.sound.EqState;
import app.util.CallbackUtil;
import app.util.PrefIntStringCache;
import protocol.SerialDeviceSetup;

public class CanbusSettings11 extends BaseModule {
    /**
     * Static, so every instance shares one copy; the initial 10 equals the default that loadInt
     * uses for pref slots 3 to 5.
     */
    public static int tempX = 10;
    public static int tempY = 10;
    public static int tempZ = 10;
    /**
     * Last door-pair values; the initial 7 equals the default used for pref slots 6 and 7.
     */
    public static int frontDoorLeft = 7;
    public static int frontDoorRight = 7;
    /**
     * The initial values match the pref defaults for slot 8 (0) and slot 9 (10).
     */
    public static int cachedVolume = 0;
    public static int cachedPosition = 10;
    /**
     * Backing store for the seven slots named by the final key fields below; registered in onInit
     * and released in onRelease.
     */
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Counts runs: tick reaches 6 on the sixth run, which unregisters this loop task and
            // resets tick, so a later registration counts from zero again.
            if (++CanbusSettings11.this.tick > 5) {
                CanbusKeys.removeLoopTask(CanbusSettings11.getPollTask(CanbusSettings11.this));
                CanbusSettings11.this.tick = 0;
            }
        }
    };
    public Runnable syncVolumeTask = new Runnable() {
        @Override
        public void run() {
            // Clamps the value to at most 35 before sending, so a channel count of 40 goes out as
            // 35; onInit registers this task only for subtype 2 when CarConfig.isSupported().
            int value = EqState.channelCount;
            if (value > 35) {
                value = 35;
            }
            SerialDeviceSetup.sendMcuData(227, 5, 5, value);
        }
    };
    public Runnable clockRadioTask = new Runnable() {
        @Override
        public void run() {
            DisplayFrames.sendClockAndRadio();
        }
    };
    public Runnable volumeLevelTask = new Runnable() {
        @Override
        public void run() {
            DisplayFrames.sendVolumeLevel();
        }
    };
    public Runnable phoneStateTask = new Runnable() {
        @Override
        public void run() {
            // The index is 14 for phone states up to 4 and 7 above 4. The code maps states 0, 2,
            // 3, 4 and 5 to 5, 4, 3, 1 and 2, and any other state, including 1, sends 0. Example:
            // state 5 sends index 7 with code 2.
            int index = 14;
            int state = BtState.phoneState;
            if (state > 4) {
                index = 7;
            }
            int code = 0;
            switch (state) {
                case 0:
                    code = 5;
                    break;
                case 2:
                    code = 4;
                    break;
                case 3:
                    code = 3;
                    break;
                case 4:
                    code = 1;
                    break;
                case 5:
                    code = 2;
                    break;
            }
            SerialDeviceSetup.sendMcuData(227, 6, 9, index, code);
        }
    };
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Sends minute, hour and a 1/0 flag from the device's 24-hour setting; the byte casts
            // lose nothing because minute is 0 to 59 and hour 0 to 23.
            int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            byte mins = (byte) now.minute;
            byte hours = (byte) now.hour;
            SerialDeviceSetup.sendMcuData(227, 7, 6, mins, hours, is24);
            // Subtypes 0 and 2 follow the clock frame with a second, fixed frame; other subtypes
            // send only the clock.
            switch (CarConfig.subType) {
                case 0:
                case 2:
                    SerialDeviceSetup.sendMcuData(227, 7, 238, 32, 133, 0);
                    break;
            }
        }
    };
    /**
     * Index into keyMap of the last pressed key, or 255 when no release is pending; starts at 0.
     */
    public int lastKeyIndex;
    public int keyCode = 0;
    // CAN key code -> system key code
    public int[][] keyMap = {new int[]{16, 29}, new int[]{17, 2}, new int[]{18, 3}, new int[]{19, 4}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 18}, new int[]{23, 26}, new int[]{24, 0}, new int[]{25, 7}, new int[]{26, 8}, new int[]{27, 21}, new int[]{28, 54}, new int[]{29, 18}, new int[]{30, 38}, new int[]{31, 3}, new int[]{32, 4}, new int[]{33, 1}, new int[]{34, 16}, new int[]{35, 64}, new int[]{36, 5}, new int[]{37, 29}, new int[]{38, 19}, new int[]{39, 20}, new int[]{40, 13}, new int[]{41, 5}, new int[]{42, 74}, new int[]{43, 75}, new int[]{44, 55}, new int[]{45, 9}, new int[]{46, 6}, new int[]{47, 34}, new int[]{49, 1}, new int[]{50, 58}, new int[]{51, 18}, new int[]{52, 35}, new int[]{53, 18}, new int[]{54, 53}, new int[]{55, 22}, new int[]{56, 66}, new int[]{57, 65}, new int[]{58, 78}, new int[]{59, 64}, new int[]{60, 16}, new int[]{48, 13}, new int[]{132, 7}, new int[]{133, 8}};
    /**
     * Passes left in the current retryTask cycle; set to 7 by each ACC notification and again when
     * the cycle ends.
     */
    public int retryCount = 0;
    public boolean active = false;
    public byte tick = 0;
    /**
     * Pref slot numbers for loadInt and setCachedInt; retryTask reads the same slots by literal
     * number, so renumbering must change both places.
     */
    public final int tempXKey = 3;
    public final int tempYKey = 4;
    public final int tempZKey = 5;
    public final int frontDoorLeftKey = 6;
    public final int frontDoorRightKey = 7;
    public final int volumeKey = 8;
    public final int positionKey = 9;

    /**
     * Static accessors that the inner Runnables use to reach this instance's fields.
     */
    public static Runnable getPollTask(CanbusSettings11 self) {
        return self.pollTask;
    }

    public static PrefIntStringCache getSettings(CanbusSettings11 self) {
        return self.prefs;
    }

    @Override
    public void sendValues(int i, int[] ints, float[] floats, String[] strings) {
        if (ints != null) {
            switch (i) {
                case 2:
                    setCachedTemperature(ints[0], ints[1], ints[2]);
                    return;
                case 3:
                    setFrontDoor(ints[0], ints[1]);
                    return;
                case 5:
                    setCachedPosition(ints[0]);
                    return;
                case 8:
                    setCachedVolume(ints[0]);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public ModuleData queryState(int i, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int i, int mask) {
        // Replies with the cached value only for ids 0 to 112; the mask argument is not consulted.
        if (i >= 0 && i < 113) {
            CallbackUtil.sendInts(request, i, CarConfig.values[i]);
        }
    }

    @Override
    public void initVolume() {
        // Takes the upper 16 bits of carId, so a carId of 0x0002xxxx sets the filtered EQ value to
        // 20 and any other carId leaves it unchanged.
        if ((CarConfig.carId >> 16 & 0xffff) == 2) {
            EqState.filteredValue = 20;
        }
    }

    @Override
    public void onInit() {
        // prefs is registered before any task is added, since retryTask and the setters read and
        // write it. clockRadioTask is attached both as a time listener and to the radio EventBus,
        // and onRelease removes each registration.
        prefs.register();
        CanbusHelper.addTimeListener(clockRadioTask);
        EqChannels.volumeNotifier.addRunnable(volumeLevelTask, 1);
        EqChannels.muteNotifier.addRunnable(volumeLevelTask, 1);
        EventBus.notifier.addRunnable(clockRadioTask, 1);
        BtNotifiers.phoneStateNotifier.addRunnable(phoneStateTask, 1);
        CanbusHelper.addTimeListener(clockTask);
        // Each ACC change starts the retry cycle that resends the persisted settings.
        ChannelTable.accNotifier.addRunnable(startRetryTask, 1);
        // Both branches set the same module settings except airPanel, which is 1 only for subtype
        // 2; that subtype also forwards volume changes to the MCU when CarConfig.isSupported().
        if (CarConfig.subType != 2) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.startMode = 0;
            this.settings.keyEnabled = 1;
            this.settings.infoEnabled = 1;
            this.settings.airPanel = 0;
            this.settings.doorPanel = 0;
            this.settings.radarPanel = 0;
        } else {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.startMode = 0;
            this.settings.keyEnabled = 1;
            this.settings.infoEnabled = 1;
            this.settings.airPanel = 1;
            this.settings.doorPanel = 0;
            this.settings.radarPanel = 0;
            if (CarConfig.isSupported()) {
                EqChannels.volumeNotifier.addRunnable(syncVolumeTask, 1);
            }
        }
    }

    @Override
    public void onRelease() {
        this.prefs.release();
        CanbusHelper.removeTimeListener(clockRadioTask);
        EqChannels.volumeNotifier.removeRunnable(volumeLevelTask);
        EqChannels.muteNotifier.removeRunnable(volumeLevelTask);
        EventBus.notifier.removeRunnable(clockRadioTask);
        BtNotifiers.phoneStateNotifier.removeRunnable(phoneStateTask);
        CanbusHelper.removeTimeListener(clockTask);
        EqChannels.volumeNotifier.removeRunnable(syncVolumeTask);
        ChannelTable.accNotifier.removeRunnable(startRetryTask);
        // Also stops a retry cycle that is still running, so no resend frames go out after
        // release.
        CanbusKeys.removeTimerTask(retryTask);
    }

    public Runnable startRetryTask = new Runnable() {
        @Override
        public void run() {
            // Each notification restarts the cycle at 7. retryTask decrements before it tests, so
            // it makes six sending passes and removes itself on the seventh run.
            CanbusKeys.addTimerTask(CanbusSettings11.this.retryTask);
            CanbusSettings11.this.retryCount = 7;
        }
    };
    // Resends the stored settings a limited number of times after ACC changes
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettings11 canbusSettings11 = CanbusSettings11.this;
            // Example: after a restart at 7, the passes see 6, 5, 4, 3, 2 and 1 and send; the pass
            // that sees 0 unregisters the task.
            int i = canbusSettings11.retryCount - 1;
            canbusSettings11.retryCount = i;
            if (i > 0) {
                // With ACC on, a pass sends two fixed frames and restores volume from slot 8;
                // subtype 2 also restores temperatures (slots 3 to 5), the door pair (slots 6 and
                // 7) and position (slot 9). With ACC off it sends one frame. Any other ACC value
                // sends nothing but still uses up a pass.
                int accState = DataState.accOn;
                if (accState == 1) {
                    SerialDeviceSetup.sendMcuData(227, 5, 4, 0);
                    SerialDeviceSetup.sendMcuData(227, 5, 255, 127);
                    // The values come from prefs, so the setters resend and republish them while
                    // their changed-value checks skip writing prefs again.
                    CanbusSettings11.applyModeValue(CanbusSettings11.this, CanbusSettings11.getSettings(CanbusSettings11.this).loadInt(8, 0));
                    if (CarConfig.subType == 2) {
                        CanbusSettings11.applyTempValues(CanbusSettings11.this, CanbusSettings11.getSettings(CanbusSettings11.this).loadInt(3, 10), CanbusSettings11.getSettings(CanbusSettings11.this).loadInt(4, 10), CanbusSettings11.getSettings(CanbusSettings11.this).loadInt(5, 10));
                        CanbusSettings11.applyLightValues(CanbusSettings11.this, CanbusSettings11.getSettings(CanbusSettings11.this).loadInt(6, 7), CanbusSettings11.getSettings(CanbusSettings11.this).loadInt(7, 7));
                        CanbusSettings11.applyVolumeLevel(CanbusSettings11.this, CanbusSettings11.getSettings(CanbusSettings11.this).loadInt(9, 10));
                        return;
                    }
                    return;
                } else if (accState == 0) {
                    SerialDeviceSetup.sendMcuData(227, 5, 4, 1);
                    return;
                } else {
                    return;
                }
            } else {
                CanbusKeys.removeTimerTask(CanbusSettings11.this.retryTask);
                CanbusSettings11.this.retryCount = 7;
            }
        }
    };

    /**
     * Updates the shared static fields, sends both values in one frame, publishes right as 102 and
     * left as 101, and writes each pref slot only when it differs from the stored value (default
     * 7).
     */
    public final void setFrontDoor(int left, int right) {
        frontDoorLeft = left;
        frontDoorRight = right;
        SerialDeviceSetup.sendMcuData(227, 6, 7, left, right);
        CanbusHelper.updateValue(102, frontDoorRight);
        if (prefs.loadInt(this.frontDoorRightKey, 7) != frontDoorRight) {
            prefs.setCachedInt(this.frontDoorRightKey, frontDoorRight);
        }
        CanbusHelper.updateValue(101, frontDoorLeft);
        if (prefs.loadInt(this.frontDoorLeftKey, 7) != frontDoorLeft) {
            prefs.setCachedInt(this.frontDoorLeftKey, frontDoorLeft);
        }
    }

    /**
     * Static entry point that retryTask uses to reach the instance setter.
     */
    public static void applyLightValues(CanbusSettings11 self, int a, int b) {
        self.setFrontDoor(a, b);
    }

    /**
     * Same pattern for three values: one frame, published as 98, 99 and 100, each persisted only
     * when changed (default 10).
     */
    public final void setCachedTemperature(int x, int y, int z) {
        tempX = x;
        tempY = y;
        tempZ = z;
        SerialDeviceSetup.sendMcuData(227, 7, 8, tempX, tempY, tempZ);
        CanbusHelper.updateValue(98, tempX);
        if (prefs.loadInt(tempXKey, 10) != tempX) {
            prefs.setCachedInt(tempXKey, tempX);
        }
        CanbusHelper.updateValue(99, tempY);
        if (prefs.loadInt(tempYKey, 10) != tempY) {
            prefs.setCachedInt(tempYKey, tempY);
        }
        CanbusHelper.updateValue(100, tempZ);
        if (prefs.loadInt(tempZKey, 10) != tempZ) {
            prefs.setCachedInt(tempZKey, tempZ);
        }
    }

    public static void applyTempValues(CanbusSettings11 self, int a, int b, int c) {
        self.setCachedTemperature(a, b, c);
    }

    /**
     * Sends the position with the same frame header that syncVolumeTask uses, publishes it as 112
     * and persists slot 9 when it has changed.
     */
    public final void setCachedPosition(int i) {
        cachedPosition = i;
        SerialDeviceSetup.sendMcuData(227, 5, 5, cachedPosition);
        CanbusHelper.updateValue(112, cachedPosition);
        if (prefs.loadInt(positionKey, 10) != cachedPosition) {
            prefs.setCachedInt(positionKey, cachedPosition);
        }
    }

    public static void applyVolumeLevel(CanbusSettings11 self, int a) {
        self.setCachedPosition(a);
    }

    /**
     * Publishes the value as 111 and persists slot 8 when changed; with default 0, a first value
     * of 0 is never written.
     */
    public final void setCachedVolume(int i) {
        cachedVolume = i;
        SerialDeviceSetup.sendMcuData(227, 6, 3, 1, cachedVolume);
        CanbusHelper.updateValue(111, cachedVolume);
        if (prefs.loadInt(volumeKey, 0) != cachedVolume) {
            prefs.setCachedInt(volumeKey, cachedVolume);
        }
    }

    public static void applyModeValue(CanbusSettings11 self, int a) {
        self.setCachedVolume(a);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int mosfetDeviceLatchA;
        int mosfetDeviceLatchB;
        int mosfetDeviceLatchC;
        int leftTemp;
        int rightTemp;
        switch (data[offset + 1]) {
            case 1:
                if (CarConfig.isSupported()) {
                    TemperatureDecoder.applyTemperatureMode(data[offset + 2]);
                    return;
                }
                return;
            case 2:
                if (CarConfig.isSupported()) {
                    // After the scan, i is the matching keyMap index, or keyMap.length for an
                    // unknown code; a match with a nonzero code also becomes lastKeyIndex for the
                    // later release.
                    this.keyCode = data[offset + 2] & 255;
                    int i = 0;
                    while (true) {
                        if (i >= this.keyMap.length) {
                            break;
                        } else if (this.keyCode != this.keyMap[i][0]) {
                            i++;
                        } else {
                            if (this.keyCode != 0) {
                                this.lastKeyIndex = i;
                            }
                            break;
                        }
                    }
                    // The byte at offset selects the encoding. With 5, a nonzero code sends a
                    // press (second argument 0) of the mapped key; code 0 sends a release (1) of
                    // lastKeyIndex and then sets it to 255, so a second release sends nothing.
                    if (data[offset] == 5) {
                        if (this.keyCode == 0) {
                            if (this.lastKeyIndex < this.keyMap.length && this.lastKeyIndex != 255) {
                                CanbusKeys.sendKey(this.keyMap[this.lastKeyIndex][1], 1);
                            }
                            this.lastKeyIndex = 255;
                            return;
                        } else if (i < this.keyMap.length) {
                            CanbusKeys.sendKey(this.keyMap[i][1], 0);
                            return;
                        } else {
                            return;
                        }
                    } else if (data[offset] == 6) {
                        // With 6, the byte at offset + 3 is a repeat count. Codes 25/132, 26/133,
                        // 38 and 39 send that many presses of a fixed key and then one release.
                        // Example: code 25 with count 3 sends three presses and one release of key
                        // 7.
                        int repeat = data[offset + 3] & 255;
                        switch (this.keyCode) {
                            case 25:
                            case 132:
                                for (int j = 0; j < (repeat & 255); j++) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                return;
                            case 26:
                            case 133:
                                for (int j = 0; j < (repeat & 255); j++) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                                return;
                            case 38:
                                for (int j = 0; j < (repeat & 255); j++) {
                                    CanbusKeys.sendKey(31, 0);
                                }
                                CanbusKeys.sendKey(31, 1);
                                return;
                            case 39:
                                for (int j = 0; j < (repeat & 255); j++) {
                                    CanbusKeys.sendKey(30, 0);
                                }
                                CanbusKeys.sendKey(30, 1);
                                return;
                            default:
                                // Other codes treat count 1 as a press of the mapped key and count
                                // 0 as the release of lastKeyIndex; any larger count is ignored.
                                if ((repeat & 255) == 1) {
                                    if (i < this.keyMap.length) {
                                        CanbusKeys.sendKey(this.keyMap[i][1], 0);
                                        return;
                                    }
                                    return;
                                } else if ((repeat & 255) == 0) {
                                    if (this.lastKeyIndex < this.keyMap.length && this.lastKeyIndex != 255) {
                                        CanbusKeys.sendKey(this.keyMap[this.lastKeyIndex][1], 1);
                                    }
                                    this.lastKeyIndex = 255;
                                    return;
                                } else {
                                    return;
                                }
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 3:
                // Temperatures keep only the low 7 bits; when the boolean system property is true,
                // the two bytes swap between left and right.
                int rawFirst = data[offset + 2] & 127;
                int rawSecond = data[offset + 3] & 127;
                int fanLevel = data[offset + 4] & 255;
                int flags = data[offset + 5] & 255;
                boolean isRearSwap = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (isRearSwap) {
                    leftTemp = data[offset + 3] & 127;
                    rightTemp = data[offset + 2] & 127;
                } else {
                    leftTemp = rawFirst;
                    rightTemp = rawSecond;
                }
                // Id 37 is 1 only when the left reading lies in 50..100 inclusive.
                CanbusHelper.updateValue(37, (leftTemp < 50 || leftTemp > 100) ? 0 : 1);
                // Raw readings 0 and 39 publish -2, 30 and 40 publish -3, 127 publishes -1, and
                // any other reading is published unchanged; the right side uses the same table.
                switch (leftTemp) {
                    case 0:
                        CanbusHelper.updateValue(27, -2);
                        break;
                    case 30:
                        CanbusHelper.updateValue(27, -3);
                        break;
                    case 39:
                        CanbusHelper.updateValue(27, -2);
                        break;
                    case 40:
                        CanbusHelper.updateValue(27, -3);
                        break;
                    case 127:
                        CanbusHelper.updateValue(27, -1);
                        break;
                    default:
                        CanbusHelper.updateValue(27, leftTemp);
                        break;
                }
                switch (rightTemp) {
                    case 0:
                        CanbusHelper.updateValue(28, -2);
                        break;
                    case 30:
                        CanbusHelper.updateValue(28, -3);
                        break;
                    case 39:
                        CanbusHelper.updateValue(28, -2);
                        break;
                    case 40:
                        CanbusHelper.updateValue(28, -3);
                        break;
                    case 127:
                        CanbusHelper.updateValue(28, -1);
                        break;
                    default:
                        CanbusHelper.updateValue(28, rightTemp);
                        break;
                }
                // The flags byte is split bit by bit, from bit 7 down to bit 0, into ids 12, 65,
                // 16, 20, 19, 13, 62 and 11. Example: flags 0x81 set 12 and 11 to 1 and the rest
                // to 0.
                CanbusHelper.updateValue(21, fanLevel & 255);
                CanbusHelper.updateValue(12, ((flags >> 7) & 1) == 1 ? 1 : 0);
                CanbusHelper.updateValue(65, (flags >> 6) & 1);
                CanbusHelper.updateValue(16, (flags >> 5) & 1);
                CanbusHelper.updateValue(20, (flags >> 4) & 1);
                CanbusHelper.updateValue(19, (flags >> 3) & 1);
                CanbusHelper.updateValue(13, (flags >> 2) & 1);
                CanbusHelper.updateValue(62, (flags >> 1) & 1);
                CanbusHelper.updateValue(11, (flags >> 0) & 1);
                return;
            case 4:
                if (CarConfig.isSupported()) {
                    // Each seat byte packs three 2-bit fields: bits 7-6 feed heat, bits 3-2 feed
                    // both vent and cool, and bits 1-0 feed massage. The right seat is read from
                    // offset + 3 and the left from offset + 2, and masking before the shift keeps
                    // the signed byte's extension bits out.
                    int leftHigh = (data[offset + 2] & 192) >> 6;
                    int rightHigh = data[offset + 3] & 192;
                    int rightMid = (12 & data[offset + 3]) >> 2;
                    int rightLow = data[offset + 3] & 3;
                    MainControl.setRightSeatHeat(DisplayFrames.mapModeCode((rightHigh >> 6) & 255, 1));
                    MainControl.setRightSeatVent(DisplayFrames.mapModeCode(rightMid & 255, 2));
                    MainControl.setRightSeatCool(DisplayFrames.mapModeCode(rightMid & 255, 2));
                    MainControl.setRightSeatMassage(DisplayFrames.mapModeCode(rightLow & 255, 1));
                    MainControl.setLeftSeatHeat(DisplayFrames.mapModeCode(leftHigh & 255, 1));
                    MainControl.setLeftSeatVent(DisplayFrames.mapModeCode(255 & ((12 & data[offset + 2]) >> 2), 2));
                    MainControl.setLeftSeatCool(DisplayFrames.mapModeCode(255 & ((12 & data[offset + 2]) >> 2), 2));
                    MainControl.setLeftSeatMassage(DisplayFrames.mapModeCode(data[offset + 2] & 3 & 255, 1));
                    return;
                }
                return;
            case 5:
                // b2 keeps the byte's sign, which has no effect because only bits 0 to 5 are read.
                int b2 = data[offset + 2];
                // doorLayout 0 publishes bit 0 as id 1 and bit 1 as id 2; any other layout swaps
                // those two. Bits 3, 2, 4 and 5 go to ids 4, 3, 5 and 0 in every layout.
                if (CarConfig.doorLayout == 0) {
                    mosfetDeviceLatchA = (b2 >> 0) & 1;
                    mosfetDeviceLatchB = (b2 >> 1) & 1;
                } else {
                    mosfetDeviceLatchA = (b2 >> 1) & 1;
                    mosfetDeviceLatchB = (b2 >> 0) & 1;
                }
                mosfetDeviceLatchC = (b2 >> 3) & 1;
                int mosfetDeviceLatchD = (b2 >> 2) & 1;
                int mosfetDeviceLatchE = (b2 >> 4) & 1;
                int mosfetDeviceLatchF = (b2 >> 5) & 1;
                CanbusHelper.updateValue(1, mosfetDeviceLatchA);
                CanbusHelper.updateValue(2, mosfetDeviceLatchB);
                CanbusHelper.updateValue(4, mosfetDeviceLatchC);
                CanbusHelper.updateValue(3, mosfetDeviceLatchD);
                CanbusHelper.updateValue(5, mosfetDeviceLatchE);
                CanbusHelper.updateValue(0, mosfetDeviceLatchF);
                return;
            case 6:
                // Published as an unsigned value, 0 to 255.
                CanbusHelper.updateValue(80, data[offset + 2] & 255);
                return;
            case 125:
                // Command 125 carries a subcommand at offset + 2 and its data from offset + 3.
                int subCommand = data[offset + 2] & 255;
                switch (subCommand) {
                    case 1:
                        // Bits 3 and 4 of the data byte go to TurnSignals: through update when the
                        // integer system property is 0, and through updateAlternate otherwise.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            TurnSignals.update((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        } else {
                            TurnSignals.updateAlternate((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        }
                        return;
                    case 3:
                        // Little-endian 16-bit value with the low byte at offset + 3, divided by
                        // 100 in integer division. Example: bytes 0x30, 0x75 give 30000, so 300 is
                        // published under 1031 and broadcast as {1, 300} under 1049.
                        int total = ((data[offset + 4] << 8) & 0xff00 | data[offset + 3] & 255) / 100;
                        CanbusHelper.updateValue(1031, total);
                        CallbackUtil.broadcast(CarConfig.callbacks, 1049, new int[]{1, total}, null, null);
                        return;
                    case 8:
                        CanbusHelper.updateBytePair(data[offset + 3], data[offset + 4], true, 540);
                        return;
                    case 9:
                        int level = data[offset + 4] & 255;
                        // A nonzero level maps to level * 10 + 600, so 5 gives 650; a zero level
                        // publishes 0, not 600.
                        if (level != 0) {
                            MainControl.setRangeValue(level * 10 + 600);
                            return;
                        }
                        MainControl.setRangeValue(0);
                        return;
                    case 10:
                        // Because << binds tighter than & and & tighter than |, this is the same
                        // little-endian value as subcommand 3, published without the division.
                        CanbusHelper.updateValue(1032, 0xff00 & data[offset + 4] << 8 | data[offset + 3] & 255);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
