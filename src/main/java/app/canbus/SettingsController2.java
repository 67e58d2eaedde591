/*
 * Translates between a vehicle CAN adapter and the head unit in both directions. parseFrame
 * dispatches incoming frames on their first byte: air-control levels go to AirControl, bit fields
 * and values go to CanbusFactory.sendParam, key frames become BusSender key presses, and steering
 * angles go to CanbusFactory. UI commands arriving through onSwitchCommand and sendValues become
 * outgoing CommandSender frames. onInit registers the Runnable tasks with queues and event buses,
 * choosing some by CanBusState.lockState, and onRelease removes every one of them. The tasks share
 * countdown, cameraIndex/tempIndex, overrideActive and the light level kept in settingsStore.
 */
package app.canbus;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import canlib.BusBuffer;
import canlib.CanResult;
import commands.BusSender;
import commands.CanbusState;
import common.AppUtils;
import common.CanProtocol;
import app.util.PrefIntStringCache;
import core.LogManager;
import app.core.SystemController;
import messaging.CommandSender;
import mode.ModeState;
import sensors.SensorEvents;
import state.AirControl;
import state.EventBus;
import state.SourceState;
import util.log.LogType;

public class SettingsController2 extends BaseModule {
    /**
     * Last key code read from byte 2 of frame 32, already masked to 0..255.
     */
    public int cameraValue;
    /**
     * Row of cameraMap matched by the last key press in frame 32. The later release frame reads it
     * to send the matching key-up, then sets it to 255 to mean no press is pending. Its initial
     * value is 0.
     */
    public int cameraIndex;
    /**
     * Slot in settingsStore that setLevel reads and writes. tickTask reads slot 1 literally, which
     * is this same slot.
     */
    public final int channel = 1;
    /**
     * Static, so the value is shared by every instance of the class. setLevel only ever assigns
     * values from 1 to 3.
     */
    public static int lightLevel = 1;
    /**
     * Each row is {incoming key code from frame 32, key code passed to BusSender.sendKey}. The
     * lookup in parseFrame scans the rows in order and stops at the first match. Example: incoming
     * 3 finds row {3, 4}, so key 4 is pressed.
     */
    public int[][] cameraMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 7}, {9, 8}, {10, 25}, {16, 3}, {17, 4}, {22, 12}, {23, 9}, {24, 6}, {25, 1}, {32, 25}, {33, 54}, {34, 13}, {35, 29}};

    /**
     * Queued with addToQueueJ and also registered as a SensorEvents listener. Both registrations
     * only refresh the CanbusState mode timer.
     */
    public java.lang.Runnable updateTask = new java.lang.Runnable() {
        @Override public void run() {
            CanbusState.refreshModeTimer();
        }
    };

    /**
     * Sends one frame chosen by lockState. States 2 to 5 send the values 0 to 3 in a 194 frame,
     * and states 15 to 18 send the values 2 to 5 in a 238 frame. Every other state sends nothing.
     * The inner switch is reached only when the outer switch found no match.
     */
    public java.lang.Runnable modeTask = new java.lang.Runnable() {
        @Override public void run() {
            int mode = CanBusState.lockState;
            switch (mode) {
                case 2:
                    CommandSender.sendFrame(227, 194, 1, 0);
                    break;
                case 3:
                    CommandSender.sendFrame(227, 194, 1, 1);
                    break;
                case 4:
                    CommandSender.sendFrame(227, 194, 1, 2);
                    break;
                case 5:
                    CommandSender.sendFrame(227, 194, 1, 3);
                    break;
                default:
                    switch (mode) {
                        case 15:
                            CommandSender.sendFrame(227, 238, 2, 160, 2);
                            break;
                        case 16:
                            CommandSender.sendFrame(227, 238, 2, 160, 3);
                            break;
                        case 17:
                            CommandSender.sendFrame(227, 238, 2, 160, 4);
                            break;
                        case 18:
                            CommandSender.sendFrame(227, 238, 2, 160, 5);
                            break;
                    }
            }
        }
    };

    /**
     * Set once sub-frame 8 of frame 125 delivers a signed 16-bit steering angle. After that, the
     * angle in frame 41 is ignored so the two sources do not overwrite each other. Nothing in this
     * class clears the flag.
     */
    public boolean overrideActive = false;

    /**
     * Registered on statusEvents only in lock states 15 to 18. It pushes SourceState.statusText
     * out as text message 112 through sendText; a null text sends nothing.
     */
    public java.lang.Runnable sendStatusTask = new java.lang.Runnable() {
        @Override public void run() {
            sendText((byte)112, SourceState.statusText);
        }
    };

    /**
     * Sends the current local date and time. The year is sent as an offset from 2020, the 0-based
     * month of Time becomes 1-based, and the last byte is 1 for 24-hour format. Example:
     * 2025-03-07 14:05:09 with 24-hour format on sends 5, 3, 7, 14, 5, 9, 1.
     */
    public java.lang.Runnable timeTask = new java.lang.Runnable() {
        @Override public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long millis = time.toMillis(false);
            long datePart = millis / 60000L;
            // The 24-hour flag follows the system setting, read through the application context.
            Context ctx = App.getInstance();
            boolean is24Hour = DateFormat.is24HourFormat(ctx);
            CommandSender.sendFrame(227, 133, 7,
                    (byte)(time.year - 2020),
                    (byte)(time.month + 1),
                    (byte)time.monthDay,
                    (byte)time.hour,
                    (byte)time.minute,
                    (byte)time.second,
                    (byte)(is24Hour ? 1 : 0));
        }
    };

    /**
     * Queued with addToQueueI. It sends its frame only while a particular camera app is in the
     * foreground or a persistent system property says that app is shown; otherwise each run sends
     * nothing.
     */
    public java.lang.Runnable cameraCheckTask = new java.lang.Runnable() {
        @Override public void run() {
            if (AppUtils.isPackageTop("com.valdetra.fourcamera2")
                    || android.os.SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                CommandSender.sendFrame(227, 144, 2, 41, 0);
            }
        }
    };

    /**
     * Has the same layout as cameraMap but serves frame 37. Example: incoming 9 sends key 34. The
     * rows for 17 and 18 are matched by the lookup, but those two codes take the repeat branch, so
     * their mapped keys are not sent.
     */
    public int[][] tempMap = {{1, 1}, {6, 6}, {9, 34}, {10, 35}, {11, 32}, {12, 33}, {13, 34}, {14, 35}, {15, 32}, {16, 33}, {17, 30}, {18, 31}, {19, 29}, {20, 18}, {21, 54}, {22, 21}, {23, 5}, {24, 58}, {25, 0}};
    /**
     * Last key code read from byte 2 of frame 37, masked to 0..255.
     */
    public int tempValue;
    /**
     * Row of tempMap matched by the last press in frame 37. The release path reads it and then
     * sets it to 255.
     */
    public int tempIndex;
    /**
     * Number of tickTask runs left in the current sequence. Starting from 5, runs bring it to 4,
     * 3, 2 and 1, each sending a frame, and the fifth run reaches 0 and cancels the task. A
     * sequence therefore sends at most four ignition frames. Frame 48 sets it to 0, so the next
     * run goes to -1 and stops the sequence early.
     */
    public byte countdown = 5;

    /**
     * Integer cache keyed by this class's simple name. It is registered in onInit and released in
     * onRelease. Slot 1 holds the light level.
     */
    public PrefIntStringCache settingsStore = new PrefIntStringCache(getClass().getSimpleName(), 32);

    /**
     * Runs on each ignition event. It posts tickTask and restarts the count at 5, so a new
     * ignition event always begins a full sequence.
     */
    public java.lang.Runnable resetTask = new java.lang.Runnable() {
        @Override public void run() {
            BusSender.post(tickTask);
            countdown = 5;
        }
    };

    /**
     * Each run first decrements countdown. While the count is still positive it reports the
     * ignition state, and with ignition at 1 it reapplies settings for the current lock state.
     * Once the count reaches zero or below, the task cancels itself and restores 5 for the next
     * ignition event.
     */
    public java.lang.Runnable tickTask = new java.lang.Runnable() {
        @Override public void run() {
            countdown--;
            if (countdown > 0) {
                CommandSender.sendFrame(227, 129, 1, SourceState.ignitionState);
                if (SourceState.ignitionState == 1) {
                    switch (CanBusState.lockState) {
                        case 10:
                        case 16:
                        case 17:
                            // Reads the stored light level with 1 as the default, then reapplies
                            // it through setLevel, which also clamps it to 1..3.
                            int level = settingsStore.loadInt(1, 1);
                            setLevel(level);
                            break;
                        case 12:
                        case 13:
                            // States 12 and 13 send these two fixed frames on every tick instead
                            // of a stored level.
                            CommandSender.sendFrame(227, 130, 2, 3, 1);
                            CommandSender.sendFrame(227, 130, 2, 4, 1);
                            break;
                    }
                }
            } else {
                BusSender.cancel(tickTask);
                countdown = 5;
            }
        }
    };

    /**
     * Holds the signed value of byte 3 of frame 38, recorded only in lock states 13 and 14.
     */
    public int lastInputValue = 0;
    /**
     * Holds the signed value of byte 2 of frame 38, recorded only in lock states 13 and 14.
     */
    public int lastMode = 0;

    /**
     * intArr[0] is the key code and intArr[1] is the requested value. Keys 33, 34, 36, 37 and 38
     * compare the request with the matching CanBusState.slotValues entry and send a toggle only
     * when they differ, so requesting the current value sends nothing. Key 39 chooses between two
     * toggles by direction, and key 41 by zero versus nonzero.
     */
    @Override public void onSwitchCommand(int[] intArr) {
        super.onSwitchCommand(intArr);

        // Arrays without both a key and a value are ignored after the superclass has already
        // handled them.
        if (intArr == null || intArr.length < 2) return;

        int keyCode = intArr[0];
        int value = intArr[1];

        switch (keyCode) {
            case 33: {
                // Key 33 pairs with slot 10 and toggle 0. Example: value 1 while slotValues[10] is
                // 0 calls sendToggle(0), and value 0 sends nothing.
                int slot10 = CanBusState.slotValues[10];
                if (value != slot10) {
                    sendToggle(0);
                }
                break;
            }
            case 34: {
                int slot11 = CanBusState.slotValues[11];
                if (value != slot11) {
                    sendToggle(1);
                }
                break;
            }
            case 36: {
                // Key 36 reads slot 65, not a slot next to the others, and sends toggle 6.
                int slot65 = CanBusState.slotValues[65];
                if (value != slot65) {
                    sendToggle(6);
                }
                break;
            }
            case 37: {
                // Key 37 pairs with slot 16 and toggle 18.
                int slot16 = CanBusState.slotValues[16];
                if (value != slot16) {
                    sendToggle(18);
                }
                break;
            }
            case 38: {
                // Key 38 pairs with slot 12 and toggle 4.
                int slot12 = CanBusState.slotValues[12];
                if (value != slot12) {
                    sendToggle(4);
                }
                break;
            }
            case 39: {
                // Only exactly -1 selects toggle 11; any other value, including 0 and 1, selects
                // toggle 12.
                if (value == -1) {
                    sendToggle(11);
                } else {
                    sendToggle(12);
                }
                break;
            }
            case 41: {
                // Any nonzero value selects toggle 13, and 0 selects toggle 14.
                if (value != 0) {
                    sendToggle(13);
                } else {
                    sendToggle(14);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Registers the store, the ignition listener and the queued tasks. It then fills ModuleConfig
     * with defaults before the lockState switch, so each case only changes the fields that differ.
     * onRelease must undo every registration made here.
     */
    @Override public void onInit() {
        settingsStore.register();
        EventBus.ignitionEvents.register(resetTask, 1);
        CanbusFactory.addToQueueJ(modeTask);
        CanbusFactory.addToQueueJ(updateTask);
        SensorEvents.listeners.register(updateTask, 1);
        ModuleConfig config = settings;
        // Default package list. Lock states 11 and 14 and every unlisted state set it to null.
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.priority = 1;
        config.visible = 1;
        config.launchType = 0;
        config.silentMode = 0;
        config.requireAccOff = 0;

        // Lock state 1 sets silent mode, 10 sets override value 2, 11 and 14 drop the package list
        // and set launch type 1, and 12 and 13 require ACC off. States 15 to 18 also add the time
        // task and the status-text listener. State 16 additionally sets launch type 1 and silent
        // mode.
        int lockState = CanBusState.lockState;
        switch (lockState) {
            case 1:
                config.silentMode = 1;
                break;
            case 10:
                config.overrideValue = 2;
                break;
            case 11:
            case 14:
                config.packageNames = null;
                config.launchType = 1;
                break;
            case 12:
            case 13:
                config.requireAccOff = 1;
                break;
            case 16:
                config.launchType = 1;
                config.silentMode = 1;

                // State 16 registers the same two tasks as states 15, 17 and 18, in the reverse
                // order.
                CanbusFactory.addToQueueJ(timeTask);
                EventBus.statusEvents.register(sendStatusTask, 1);
                break;
            case 15:
            case 17:
            case 18:
                EventBus.statusEvents.register(sendStatusTask, 1);
                CanbusFactory.addToQueueJ(timeTask);
                break;
            default:
                config.packageNames = null;
                break;
        }
        // This list matches exactly the key codes that onSwitchCommand handles.
        config.keyCodes = new int[]{33, 34, 36, 37, 38, 39, 41};
        CanbusFactory.addToQueueI(cameraCheckTask);
    }

    /**
     * type selects the command and callback carries its integer parameters. Type 0 forwards two
     * values in the same frame that sendToggle uses, with a caller-chosen value. Type 1 passes the
     * second value to setLevel, which clamps it. Type 2 forwards four values. Types 1003 and 1005
     * depend on the lock state. Any other type sends nothing.
     */
    @Override public void sendValues(int type, int[] callback, float[] update, String[] intArr) {
        switch (type) {
            case 0:
                if (!hasLength(callback, 2)) {
                    break;
                }

                CommandSender.sendFrame(227, 168, 2, callback[0], callback[1]);
                break;

            case 1:
                if (!hasLength(callback, 2)) {
                    break;
                }
                // callback[0] is not read here; only the second element is used as the level.
                int lightMode = callback[1];
                setLevel(lightMode);
                break;

            case 2:
                if (!hasLength(callback, 4)) {
                    break;
                }
                CommandSender.sendFrame(227, -126, 4, callback[0], callback[1], callback[2], callback[3]);
                break;

            case 1003:
                if (callback != null && callback.length > 0) {
                    // In states 13 and 14, 0 arms the back-car view and 1 disarms it, each with
                    // its own frame; other values do nothing. Every other state sends a
                    // press-then-release pulse instead.
                    switch (CanBusState.lockState) {
                        case 13:
                        case 14:
                            if (callback[0] == 0) {
                                CanbusFactory.setArmBackCar(1);
                                CommandSender.sendFrame(227, -124, 2, 2, 0);
                            } else if (callback[0] == 1) {
                                CanbusFactory.setArmBackCar(0);
                                CommandSender.sendFrame(227, -124, 2, 0, 0);
                            }
                            break;
                        default:
                            CommandSender.sendFrame(227, -126, 2, 1, 1);
                            // The 100 ms sleep runs on the calling thread, so the caller is
                            // blocked between the 1 frame and the 0 frame.
                            SystemController.sleepQuietly(100L);
                            CommandSender.sendFrame(227, -126, 2, 1, 0);
                            break;
                    }
                }
                break;

            case 1005:
                if (!hasLength(callback, 1)) {
                    break;
                }
                LogManager.getLogger().log(LogType.CANBUS, "C_CAMERA_MODE ints[0] ==== " +
                        callback[0]);
                // States 10, 16 and 17 map the UI mode to a light level: 3 gives 1, 1 gives 2 and
                // 2 gives 3, and other values change nothing. States 13 and 14 map 0 to 3 and 3 to
                // 6, map 32 to 7 and 33 to 8, and send 3 for anything else. Every other state uses
                // the masked table below.
                switch (CanBusState.lockState) {
                    case 10:
                    case 16:
                    case 17:
                        if (callback[0] == 3) {
                            setLevel(1);
                        } else if (callback[0] == 1) {
                            setLevel(2);
                        } else if (callback[0] == 2) {
                            setLevel(3);
                        }
                        break;
                    case 13:
                    case 14:
                        if (callback[0] == 0) {
                            CommandSender.sendFrame(227, -124, 2, 2, 3);
                        } else if (callback[0] == 1) {
                            CommandSender.sendFrame(227, -124, 2, 2, 4);
                        } else if (callback[0] == 2) {
                            CommandSender.sendFrame(227, -124, 2, 2, 5);
                        } else if (callback[0] == 3) {
                            CommandSender.sendFrame(227, -124, 2, 2, 6);
                        } else if (callback[0] == 32) {
                            CommandSender.sendFrame(227, -124, 2, 2, 7);
                        } else if (callback[0] == 33) {
                            CommandSender.sendFrame(227, -124, 2, 2, 8);
                        } else {
                            CommandSender.sendFrame(227, -124, 2, 2, 3);
                        }
                        break;
                    default:
                        if (hasLength(callback, 1)) {
                            // Masking with 0xff lets both 255 and -1 match the 255 case, and both
                            // 254 and -2 match the 254 case.
                            switch (callback[0] & 0xff) {
                                case 255:
                                    CommandSender.sendFrame(227, -125, 1, 0);
                                    break;
                                case 254:
                                    CommandSender.sendFrame(227, -125, 1, 2);
                                    break;
                                default:
                                    // Values 0, 4, 5, 6 and 7 send 2, 3, 4, 5 and 6. Any other
                                    // value sends 1. Example: callback[0] of 9 sends 1.
                                    switch (callback[0]) {
                                        case 0:
                                            CommandSender.sendFrame(227, -124, 2, 2, 2);
                                            break;
                                        case 4:
                                            CommandSender.sendFrame(227, -124, 2, 2, 3);
                                            break;
                                        case 5:
                                            CommandSender.sendFrame(227, -124, 2, 2, 4);
                                            break;
                                        case 6:
                                            CommandSender.sendFrame(227, -124, 2, 2, 5);
                                            break;
                                        case 7:
                                            CommandSender.sendFrame(227, -124, 2, 2, 6);
                                            break;
                                        default:
                                            CommandSender.sendFrame(227, -124, 2, 2, 1);
                                            break;
                                    }
                            }
                        }
                        break;
                }
                break;
        }

    }

    /**
     * matrix[offset] is the frame type, and payload bytes are read from offset + 2 onward. devId
     * is used as the frame length only by frame 48, the only case that checks bounds. Types with
     * no case are ignored.
     */
    @Override
    public void parseFrame(byte[] matrix, int offset, int devId) {
        // The switch is on a signed byte; every case label here is below 128, so all are
        // reachable.
        switch (matrix[offset]) {
            case 34:
                if (CanBusState.isEnabled()) {
                    byte frontLeft = matrix[offset + 2];
                    byte frontRight = matrix[offset + 3];
                    byte rearLeft = matrix[offset + 4];
                    byte rearRight = matrix[offset + 5];
                    // Each of the four bytes is masked to 0..255 before CanbusState.decodeLevel
                    // turns it into the front, middle, back and foot levels.
                    AirControl.setFrontLevel(CanbusState.decodeLevel(frontLeft & 255));
                    AirControl.setMiddleLevel(CanbusState.decodeLevel(frontRight & 255));
                    AirControl.setBackLevel(CanbusState.decodeLevel(rearLeft & 255));
                    AirControl.setFootLevel(CanbusState.decodeLevel(rearRight & 255));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    byte zoneOneRaw = matrix[offset + 2];
                    byte zoneTwoRaw = matrix[offset + 3];
                    byte zoneThreeRaw = matrix[offset + 4];
                    byte zoneFourRaw = matrix[offset + 5];
                    int zoneOne = zoneOneRaw & 0xFF;
                    int zoneTwo = zoneTwoRaw & 0xFF;
                    int zoneThree = zoneThreeRaw & 0xFF;
                    int zoneFour = zoneFourRaw & 0xFF;

                    // All four zone bytes at zero clear the sync state. Otherwise any change from
                    // the saved values, while SourceState.sourceBusy is 0, sets sync, sets
                    // pendingMode to 4 and posts pendingTask. Example: saved 0,0,0,0 followed by
                    // 2,0,0,0 posts once, and a repeat of 2,0,0,0 posts nothing.
                    if (zoneOne == 0 && zoneTwo == 0 && zoneThree == 0 && zoneFour == 0) {
                        AirControl.setSyncState(0);
                    } else if (CanbusState.savedStateA != zoneOne
                            || CanbusState.savedStateB != zoneTwo
                            || CanbusState.savedStateC != zoneThree
                            || CanbusState.savedStateD != zoneFour) {
                        if (SourceState.sourceBusy == 0) {
                            AirControl.setSyncState(1);
                            CanbusState.pendingMode = 4;
                            BusSender.post(CanbusState.pendingTask);
                        }
                    }
                    // Saved values are updated on every frame, even when the source was busy, so a
                    // change seen while busy is not acted on later.
                    CanbusState.savedStateA = zoneOne;
                    CanbusState.savedStateB = zoneTwo;
                    CanbusState.savedStateC = zoneThree;
                    CanbusState.savedStateD = zoneFour;
                    AirControl.setZoneOneLevel(CanbusState.decodeLevel(zoneOne));
                    AirControl.setZoneTwoLevel(CanbusState.decodeLevel(zoneTwo));
                    AirControl.setZoneThreeLevel(CanbusState.decodeLevel(zoneThree));
                    AirControl.setZoneFourLevel(CanbusState.decodeLevel(zoneFour));
                }
                break;
            // Bytes 2 and 3 carry the steering angle. States 11 to 14 pass 7936 and every other
            // state passes 7808. The whole frame is skipped once overrideActive is set.
            case 41:
                if (!overrideActive) {
                    switch (CanBusState.lockState) {
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            CanbusFactory.sendSteerAngleDelta(matrix[offset + 2], matrix[offset + 3], 7936, true, 5400);
                            break;
                        default:
                            CanbusFactory.sendSteerAngleDelta(matrix[offset + 2], matrix[offset + 3], 7808, true, 5400);
                            break;
                    }
                }
                break;
            // Byte 2 is the key code. Byte 3 is 1 for press and 0 for release, except for keys 8
            // and 9, where it is a repeat count.
            case 32:
                if (CanBusState.isEnabled()) {
                    byte keyByte = matrix[offset + 2];
                    byte stateByte = matrix[offset + 3];
                    cameraValue = keyByte & 255;
                    // If no row matches, mapIndex ends equal to cameraMap.length, and cameraIndex
                    // keeps the value from the last match.
                    int mapIndex = 0;
                    while (mapIndex < cameraMap.length) {
                        if (cameraValue != cameraMap[mapIndex][0]) {
                            ++mapIndex;
                            continue;
                        }
                        if (cameraValue != 0) {
                            cameraIndex = mapIndex;
                        }
                        break;
                    }
                    int keyValue = cameraValue;
                    // Branches are tested in this order: key 5, key 6, key 8, key 9, key 16, key
                    // 17, then every other key through cameraMap.
                    if (keyValue != 5) {
                        if (keyValue != 6) {
                            // Key 8 sends key 7 down once per count in byte 3, then up once.
                            // Example: byte 3 of 3 gives three downs and one up. Key 9 does the
                            // same with key 8.
                            if (keyValue == 8) {
                                int repeat = 0;
                                while (repeat < (stateByte & 255)) {
                                    BusSender.sendKey(7, 0);
                                    ++repeat;
                                }
                                BusSender.sendKey(7, 1);
                            } else if (keyValue == 9) {
                                int repeat = 0;
                                while (repeat < (stateByte & 255)) {
                                    BusSender.sendKey(8, 0);
                                    ++repeat;
                                }
                                BusSender.sendKey(8, 1);
                            } else if (keyValue == 16) {
                                // Key 16 acts only on press. In state 12 it first sends key 26
                                // when the mode is 3, 4 or 5, and it always ends with key 4.
                                if ((stateByte & 255) == 1) {
                                    if (CanBusState.lockState != 12) {
                                        BusSender.sendKey(4, 0);
                                        BusSender.sendKey(4, 1);
                                    } else {
                                        if (ModeState.currentMode == 3 || ModeState.currentMode == 4 || ModeState.currentMode == 5) {
                                            BusSender.sendKey(26, 0);
                                            BusSender.sendKey(26, 1);
                                        }
                                        BusSender.sendKey(4, 0);
                                        BusSender.sendKey(4, 1);
                                    }
                                }
                            } else if (keyValue == 17) {
                                // Key 17 acts only on press. In state 12 with mode 4 it first
                                // sends key 18, and it always ends with key 3.
                                if ((stateByte & 255) == 1) {
                                    if (CanBusState.lockState != 12) {
                                        BusSender.sendKey(3, 0);
                                        BusSender.sendKey(3, 1);
                                    } else {
                                        if (ModeState.currentMode == 4) {
                                            BusSender.sendKey(18, 0);
                                            BusSender.sendKey(18, 1);
                                        }
                                        BusSender.sendKey(3, 0);
                                        BusSender.sendKey(3, 1);
                                    }
                                }
                            } else if ((stateByte & 255) != 1) {
                                if ((stateByte & 255) == 0) {
                                    int pressedIndex = cameraIndex;
                                    if (pressedIndex < cameraMap.length && pressedIndex != 255) {
                                        BusSender.sendKey(cameraMap[pressedIndex][1], 1);
                                    }
                                    cameraIndex = 255;
                                }
                            } else if (mapIndex < cameraMap.length) {
                                BusSender.sendKey(cameraMap[mapIndex][1], 0);
                            }
                        } else if ((stateByte & 255) == 1) {
                            switch (CanBusState.lockState) {
                                case 0:
                                case 7:
                                case 8:
                                case 10:
                                    if (ModeState.currentMode == 3 || ModeState.currentMode == 4 || ModeState.currentMode == 5) {
                                        BusSender.sendKey(26, 0);
                                        BusSender.sendKey(26, 1);
                                    }
                                    BusSender.sendKey(12, 0);
                                    BusSender.sendKey(12, 1);
                                    break;
                                default:
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                    break;
                            }
                        }
                    } else if ((stateByte & 255) == 1) {
                        // Key 5 on press: states 0, 1 and 10 always send key 18. Other states send
                        // key 26 in modes 3 and 5, and key 18 otherwise.
                        switch (CanBusState.lockState) {
                            case 0:
                            case 1:
                            case 10:
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                                break;
                            default:
                                if (ModeState.currentMode == 3 || ModeState.currentMode == 5) {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                                break;
                        }
                    }
                }
                break;
            // Bytes 2 to 9 carry climate flags, levels and temperatures. The low nibble of byte 3
            // is a level. In states 2 to 5, a level above 8 drops the whole frame; otherwise
            // control falls through to the default branch, which clamps the level to 8. Example:
            // in state 3 a level of 10 sends nothing, while in state 0 it sends 8.
            case 33:
                int fan = matrix[offset + 2] & 0xFF;
                int flagsByte = matrix[offset + 3] & 0xFF;
                int left = matrix[offset + 4] & 0xFF;
                int right = matrix[offset + 5] & 0xFF;
                int optionsByte = matrix[offset + 6] & 0xFF;
                int byte8 = matrix[offset + 7] & 0xFF;
                int byte9 = matrix[offset + 8] & 0xFF;
                int lowNibble = flagsByte & 0x0F;
                switch (CanBusState.lockState) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (lowNibble > 8) {
                            break;
                        }
                    default:
                        if (lowNibble > 8) {
                            lowNibble = 8;
                        }
                        CanbusFactory.sendParam(21, lowNibble);
                        // Bits 7, 6, 5, 3, 2, 1 and 0 of byte 2 go to params 10 to 15 and 67. Bit
                        // 4 is not forwarded.
                        CanbusFactory.sendParam(10, (fan >> 7) & 1);
                        CanbusFactory.sendParam(11, (fan >> 6) & 1);
                        CanbusFactory.sendParam(12, (fan >> 5) & 1);
                        CanbusFactory.sendParam(13, (fan >> 3) & 1);
                        CanbusFactory.sendParam(14, (fan >> 2) & 1);
                        CanbusFactory.sendParam(15, (fan >> 1) & 1);
                        CanbusFactory.sendParam(67, fan & 1);
                        // The top three bits of byte 3, above the nibble used for param 21, go to
                        // params 18, 19 and 20.
                        CanbusFactory.sendParam(18, (flagsByte >> 7) & 1);
                        CanbusFactory.sendParam(19, (flagsByte >> 6) & 1);
                        CanbusFactory.sendParam(20, (flagsByte >> 5) & 1);

                        int left2 = matrix[offset + 4] & 0xFF;
                        int right2 = matrix[offset + 5] & 0xFF;
                        // A persistent system property swaps the left and right temperature bytes
                        // before they are mapped.
                        if (android.os.SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            left2 = matrix[offset + 5] & 0xFF;
                            right2 = matrix[offset + 4] & 0xFF;
                        }

                        // Param 27 gets the left value, depending on the state. State 1 clamps it
                        // to 0..9. States 11 and 14 to 18 send 0 as -2, 255 as -3, 1..33 as is,
                        // and other values as -1. All other states clamp it to 0..15. Example: 40
                        // gives -1 in state 15 and 15 in state 0.
                        int ll = left2 & 0xFF;
                        switch (CanBusState.lockState) {
                            case 1:
                                CanbusFactory.sendParam(27, ll < 1 ? 0 : (ll > 9 ? 9 : ll));
                                break;
                            case 11:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                switch (ll) {
                                    case 0:
                                        CanbusFactory.sendParam(27, -2);
                                        break;
                                    case 255:
                                        CanbusFactory.sendParam(27, -3);
                                        break;
                                    default:
                                        if (ll < 1 || ll > 33) {
                                            CanbusFactory.sendParam(27, -1);
                                        } else {
                                            CanbusFactory.sendParam(27, ll);
                                        }
                                        break;
                                }
                                break;
                            default:
                                if (ll >= 1) {
                                    if (ll > 15) {
                                        ll = 15;
                                    }
                                } else {
                                    ll = 0;
                                }

                                CanbusFactory.sendParam(27, ll);
                                break;
                        }

                        // Param 28 follows the same rules as the left value, except that the
                        // pass-through range is 1..31. Example: 32 gives -1 for the right value in
                        // state 15, but 32 for the left.
                        int rl = right2 & 0xFF;
                        switch (CanBusState.lockState) {
                            case 1:
                                CanbusFactory.sendParam(28, rl < 1 ? 0 : (rl > 9 ? 9 : rl));
                                break;
                            case 11:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                switch (rl) {
                                    case 0:
                                        CanbusFactory.sendParam(28, -2);
                                        break;
                                    case 255:
                                        CanbusFactory.sendParam(28, -3);
                                        break;
                                    default:
                                        if (rl < 1 || rl > 31) {
                                            CanbusFactory.sendParam(28, -1);
                                        } else {
                                            CanbusFactory.sendParam(28, rl);
                                        }
                                        break;
                                }
                                break;
                            default:
                                if (rl >= 1) {
                                    if (rl > 15) {
                                        rl = 15;
                                    }
                                } else {
                                    rl = 0;
                                }

                                CanbusFactory.sendParam(28, rl);
                                break;
                        }

                        // Bits 7 to 2 and bit 0 of byte 6 each go to their own param. Bit 1 is not
                        // forwarded.
                        CanbusFactory.sendParam(65, (optionsByte >> 7) & 1);
                        CanbusFactory.sendParam(16, (optionsByte >> 6) & 1);
                        CanbusFactory.sendParam(54, (optionsByte >> 5) & 1);
                        CanbusFactory.sendParam(52, (optionsByte >> 4) & 1);
                        CanbusFactory.sendParam(53, (optionsByte >> 3) & 1);
                        CanbusFactory.sendParam(58, (optionsByte >> 2) & 1);
                        CanbusFactory.sendParam(37, (optionsByte >> 0) & 1);

                        // Byte 7 holds two 2-bit fields, at bits 4 to 5 and bits 0 to 1. Byte 8
                        // holds bit 2 and a 2-bit field at bits 0 to 1.
                        CanbusFactory.sendParam(29, (byte8 >> 4) & 3);
                        CanbusFactory.sendParam(30, byte8 & 3);

                        CanbusFactory.sendParam(55, (byte9 >> 2) & 1);
                        CanbusFactory.sendParam(73, byte9 & 3);

                        // Byte 9 is the target temperature. 255 gives 0, and any other raw value
                        // gives raw × 5 + 600. Example: raw 30 gives 750.
                        if (CanBusState.isEnabled()) {
                            int targetRaw = matrix[offset + 9] & 0xFF;
                            if (targetRaw == 255) {
                                AirControl.setTempTarget(0);
                            } else {
                                AirControl.setTempTarget((targetRaw & 0xFF) * 5 + 600);
                            }
                        }
                        break;
                }
                break;
            case 36:
                // When reverseFlag is nonzero, params 1 and 2 swap which of bits 7 and 6 of byte 2
                // they receive. Bits 5 to 2 always go to params 4, 3, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, new int[]{(matrix[offset + 2] >> 7) & 1});
                    CanbusFactory.sendParam(1, (matrix[offset + 2] >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, new int[]{(matrix[offset + 2] >> 7) & 1});
                    CanbusFactory.sendParam(2, (matrix[offset + 2] >> 6) & 1);
                }
                CanbusFactory.sendParam(4, new int[]{(matrix[offset + 2] >> 5) & 1});
                CanbusFactory.sendParam(3, (matrix[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(5, (matrix[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(0, (matrix[offset + 2] >> 2) & 1);
                break;
            // Uses the same press and release scheme as frame 32, but with tempMap and tempIndex.
            // Codes 17 and 18 repeat keys 8 and 7 by the count in byte 3 and then release once.
            // Other codes press the mapped key on 1 and release the saved row on 0.
            case 37:
                if (CanBusState.isEnabled()) {
                    byte keyByte = matrix[offset + 2];
                    byte stateByte = matrix[offset + 3];
                    tempValue = keyByte & 255;
                    int loopIndex = 0;
                    while (loopIndex < tempMap.length) {
                        if (tempValue != tempMap[loopIndex][0]) {
                            loopIndex++;
                            continue;
                        } else if (tempValue != 0)
                            tempIndex = loopIndex;
                        break;
                    }
                    int keyValue = tempValue;
                    if (keyValue == 17) {
                        int repeat = 0;
                        while (repeat < (stateByte & 255)) {
                            BusSender.sendKey(8, 0);
                            ++repeat;
                        }
                        BusSender.sendKey(8, 1);
                    } else if (keyValue == 18) {
                        int repeat = 0;
                        while (repeat < (stateByte & 255)) {
                            BusSender.sendKey(7, 0);
                            ++repeat;
                        }
                        BusSender.sendKey(7, 1);
                    } else if ((stateByte & 255) == 1) {
                        if (loopIndex < tempMap.length)
                            BusSender.sendKey(tempMap[loopIndex][1], 0);
                    } else if ((stateByte & 255) == 0) {
                        int index = tempIndex;
                        if (index < tempMap.length && index != 255)
                            BusSender.sendKey(tempMap[index][1], 1);
                        tempIndex = 255;
                    }
                }
                break;
            case 38:
                // Handled only in states 13 and 14. A nonzero byte 2 arms the back-car view, while
                // zero disarms it.
                if (CanBusState.lockState == 13 || CanBusState.lockState == 14) {


                    if (matrix[offset + 2] != 0)
                        CanbusFactory.setArmBackCar(1);
                    else
                        CanbusFactory.setArmBackCar(0);
                    lastMode = matrix[offset + 2];

                    // A byte 3 value of 0 sends 1 to param 1013, and 1 sends 0; other values leave
                    // param 1013 alone.
                    if (matrix[offset + 3] == 0) {
                        CanbusFactory.sendParam(1013, 1);
                    } else if (matrix[offset + 3] == 1) {
                        CanbusFactory.sendParam(1013, 0);
                    }
                    lastInputValue = matrix[offset + 3];
                }
                break;
            case 39:
                // Bits 7 and 6 of byte 2 go to params 99 and 100.
                CanbusFactory.sendParam(99, new int[]{(matrix[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(100, (matrix[offset + 2] >> 6) & 1);
                break;
            case 48:
                // devId is the frame length, so the name is the devId - 2 bytes that follow the
                // two header bytes, decoded with the platform default charset. Example: devId 10
                // gives an 8-byte name. The bounds check keeps the String constructor inside the
                // array.
                if (devId >= 2 && offset >= 0 && offset + devId <= matrix.length) {
                    CanbusFactory.setDisplayName(new String(matrix, offset + 2, devId - 2));
                }
                // Set even when no name is decoded. It ends the current tickTask sequence on its
                // next run.
                countdown = 0;
                break;
            case 57:
                // Sub-ids 1 to 15, 17 and 18 send byte 3 to param 100 + sub-id. Sub-id 16 sends
                // bytes 3, 4 and 5 to params 116, 117 and 118. Example: sub-id 5 with 200 sends
                // 200 to param 105. Other sub-ids are ignored.
                switch (matrix[offset + 2] & 255) {
                    case 1:
                        CanbusFactory.sendParam(101, matrix[offset + 3] & 255);
                        break;
                    case 2:
                        CanbusFactory.sendParam(102, matrix[offset + 3] & 255);
                        break;
                    case 3:
                        CanbusFactory.sendParam(103, matrix[offset + 3] & 255);
                        break;
                    case 4:
                        CanbusFactory.sendParam(104, matrix[offset + 3] & 255);
                        break;
                    case 5:
                        CanbusFactory.sendParam(105, matrix[offset + 3] & 255);
                        break;
                    case 6:
                        CanbusFactory.sendParam(106, matrix[offset + 3] & 255);
                        break;
                    case 7:
                        CanbusFactory.sendParam(107, matrix[offset + 3] & 255);
                        break;
                    case 8:
                        CanbusFactory.sendParam(108, matrix[offset + 3] & 255);
                        break;
                    case 9:
                        CanbusFactory.sendParam(109, matrix[offset + 3] & 255);
                        break;
                    case 10:
                        CanbusFactory.sendParam(110, matrix[offset + 3] & 255);
                        break;
                    case 11:
                        CanbusFactory.sendParam(111, matrix[offset + 3] & 255);
                        break;
                    case 12:
                        CanbusFactory.sendParam(112, matrix[offset + 3] & 255);
                        break;
                    case 13:
                        CanbusFactory.sendParam(113, matrix[offset + 3] & 255);
                        break;
                    case 14:
                        CanbusFactory.sendParam(114, matrix[offset + 3] & 255);
                        break;
                    case 15:
                        CanbusFactory.sendParam(115, matrix[offset + 3] & 255);
                        break;
                    case 16:
                        CanbusFactory.sendParam(116, matrix[offset + 3] & 255);
                        CanbusFactory.sendParam(117, matrix[offset + 4] & 255);
                        CanbusFactory.sendParam(118, matrix[offset + 5] & 255);
                        break;
                    case 17:
                        CanbusFactory.sendParam(119, matrix[offset + 3] & 255);
                        break;
                    case 18:
                        CanbusFactory.sendParam(120, matrix[offset + 3] & 255);
                        break;
                }
                break;
            case 125:
                switch (matrix[offset + 2] & 255) {
                    case 1:
                        // Bits 3 and 4 of byte 3 are the two turn lights. A persistent system
                        // property selects which CanbusState setter receives them.
                        if (android.os.SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CanbusState.setTurnLights(matrix[offset + 3] >> 3 & 1, matrix[offset + 3] >> 4 & 1, 0);
                        } else {
                            CanbusState.setTurnLightsAlternate(matrix[offset + 3] >> 3 & 1, matrix[offset + 3] >> 4 & 1, 0);
                        }
                        break;
                    case 3:
                        // Bytes 3 and 4 form a little-endian unsigned 16-bit value, divided by 100
                        // with integer division. Example: 0x10 and 0x27 give 10000, then 100. The
                        // result also goes to the widget slots under id 1049.
                        int value = ((matrix[offset + 3] & 255) | ((matrix[offset + 4] << 8) & 0xFF00)) / 100;
                        CanbusFactory.sendParam(1031, value);
                        CanProtocol.broadcastValues(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    case 8:
                        // Bytes 3 and 4 hold a signed 16-bit angle. Setting the flag here makes
                        // frame 41 stop sending angles.
                        CanbusFactory.sendSteerAngleSigned16(matrix[offset + 3], matrix[offset + 4], true, 540);
                        overrideActive = true;
                        break;
                }
                break;
        }
    }

    /**
     * Removes every registration made in onInit and cancels any running tick sequence. timeTask
     * and sendStatusTask are removed even in states where they were never added.
     */
    @Override public void onRelease() {
        settingsStore.release();
        EventBus.ignitionEvents.remove(resetTask);
        BusSender.cancel(tickTask);
        CanbusFactory.removeFromQueueJ(updateTask);
        CanbusFactory.removeFromQueueJ(modeTask);
        SensorEvents.listeners.remove(updateTask);
        CanbusFactory.removeFromQueueI(cameraCheckTask);
        CanbusFactory.removeFromQueueJ(timeTask);
        EventBus.statusEvents.remove(sendStatusTask);
    }

    /**
     * Builds a text frame from the string. Each char position gives two bytes, low byte first.
     * Example: "Hi" gives 0x48, 0x00, 0x69, 0x00. A null message sends nothing.
     */
    public final void sendText(byte messageId, String message) {
        if (message == null) {
            return;
        } else {
            int codePointCount = message.length();
            int byteLen = codePointCount << 1;
            byte[] newAry = new byte[byteLen];

            for (int index = 0; index < codePointCount; ++index) {
                int codePoint = message.codePointAt(index);
                int bufferIndex = index << 1;
                newAry[bufferIndex + 1] = (byte)(codePoint >> 8 & 255);
                newAry[bufferIndex] = (byte)(codePoint & 255);
            }

            // The header is -29 (227 as a signed byte), then the message id, a length byte, and
            // the marker 17, followed by the payload.
            int[] resultAry = new int[(byteLen & 0xff) + 4];
            resultAry[0] = -29;
            resultAry[1] = messageId;
            // The length byte counts the marker plus the payload. Example: "Hi" has 4 payload
            // bytes, so the length is 5.
            resultAry[2] = (byte)(byteLen + 1);
            resultAry[3] = 17;
            for (int i = 0; i < (byteLen & 0xff); ++i) {
                resultAry[4 + i] = newAry[i];
            }

            CommandSender.sendFrame(resultAry);
        }
    }

    /**
     * Sends the 168 frame with the given key and value 1. sendValues type 0 uses the same frame
     * with a caller-chosen value.
     */
    public final void sendToggle(int keyCode) {
        CommandSender.sendFrame(227, 168, 2, keyCode, 1);
    }

    /**
     * Clamps the level to 1..3, stores it in lightLevel, and sends it in a frame and as param 98.
     * Param 1013 gets 3, 1 or 2 for levels 1, 2 and 3. The level is persisted only when it differs
     * from the stored one. Example: setLevel(5) becomes 3 and sends 2 to param 1013.
     */
    public final void setLevel(int level) {
        if (level < 1) {
            level = 1;
        } else if (level > 3) {
            level = 3;
        }
        lightLevel = level;
        CommandSender.sendFrame(227, -126, 2, 2, lightLevel);
        CanbusFactory.sendParam(98, lightLevel);
        switch (lightLevel) {
            case 1:
                CanbusFactory.sendParam(1013, 3);
                break;
            case 2:
                CanbusFactory.sendParam(1013, 1);
                break;
            case 3:
                CanbusFactory.sendParam(1013, 2);
                break;
        }
        // Level is at least 1 here, so the default 0 makes the first call with an empty store
        // always write.
        int stored = settingsStore.loadInt(channel, 0);
        if (stored != lightLevel) {
            settingsStore.setCachedInt(channel, lightLevel);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer bb, int index, int mask) {
        // Only slots 0 to 120 are sent, each with its current value from CanBusState.slotValues.
        // Any other index sends nothing.
        if (index >= 0 && index < 121)
            CanProtocol.sendIntArray(bb, index, CanBusState.slotValues[index]);
    }

    /**
     * No state query is answered by this module; it always returns null.
     */
    @Override
    public CanResult queryState(int language, int[] ids, float[] distanceUnit, String[] timeFormat) {
        return null;
    }
}
