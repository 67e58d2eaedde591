/*
 * Handles frames identified by their first byte: camera trigger bits, button codes, two sets of
 * air-control levels, single-bit status parameters, two blocks of multi-byte values, angle values
 * and light or level readings. It republishes them through CanbusFactory, AirControl and
 * BusSender. A level setting 0..2 is restored from the log cache in onInit, clamped and sent to
 * the MCU by setLevel, and published as parameter 1013. onInit also queues clockTask to send the
 * date and time, and registers powerTask and refreshTask on speed, sensor and event sources when
 * the bus is enabled; onRelease undoes these. Several Runnables share counters (timeoutTicks,
 * retryCount, countdown) that decide when the camera app closes and when a held button is
 * released.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.util.AppLauncher;
import app.util.HandlerTask;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.RemovableHandler;
import app.canbus.CanState.SpeedListeners;
import app.canbus.CanSensors.SensorEvents;
import app.canbus.CanRegistry.ModeState;
import app.canbus.AppContext.EventBus;

public class CarSettings extends BaseModule {

    /**
     * Parameter id that setLevel publishes the clamped level on.
     */
    private static final int SPEED_PARAM_2 = 1013;

    // Preference keys
    private static final int PREF_KEY_LEVEL = 1;

    /**
     * Bounds for the clamp in setLevel. The MCU payload for these levels is 1, 0 and 2
     * respectively.
     */
    private static final int SPEED_LEVEL_0 = 0;
    private static final int SPEED_LEVEL_1 = 1;
    private static final int SPEED_LEVEL_2 = 2;

    // MCU command bytes
    private static final int MCU_CMD_BYTE1 = 227;
    /**
     * Second bytes of MCU commands: -112 precedes the value sent for action 100, and -58 precedes
     * the level payload in setLevel.
     */
    private static final int SPEED_SETTING_ALT = -112;
    private static final int SPEED_SETTING_EXT = -58;

    private static final int LIGHT_OFF = 0;

    /**
     * Third payload bytes of those commands: 51 for action 100 and 64 for setLevel.
     */
    private static final int RADIO_MODULE_ID = 51;
    private static final int LIGHT_PARAM = 64;

    /**
     * powerTask only lowers this while it is positive and sends the time info once it reads zero.
     */
    public int countdown = 0;
    /**
     * Holds the level under PREF_KEY_LEVEL. It is registered in onInit before setLevel reads it.
     */
    public PrefIntStringCache log = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public final int sourceId = 1;
    /**
     * Lookup for parameter 0x6D in 0x33 frames, indexed by a step byte 0..11. Step 3 gives 200,
     * and steps above 11 fall back to index 11, giving 1000.
     */
    public final int[] timeSteps = new int[]{
            600,
            100,
            120,
            200,
            300,
            400,
            500,
            600,
            700,
            800,
            900,
            1000
    };
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Time stores the month zero-based, hence the + 1, and the year is sent as an offset
            // from 2000. The 7 before the payload counts the seven bytes that follow; the last is
            // 1 for 12-hour display and 0 for 24-hour.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte monthDay = (byte) time.monthDay;
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            byte second = (byte) time.second;
            int is12Hour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            MessageSender.CommandSender.sendMcuData(227, -124, 7, year, month, monthDay, hour, minute, second, is12Hour);
        }
    };
    /**
     * Static, so the last clamped level is shared by all instances.
     */
    public static int level;
    /**
     * Unsigned button code of the latest 0x20 frame.
     */
    public int currentCode = 0;
    /**
     * buttonsTable row of the last nonzero code found, so a release frame with code 0 still knows
     * which button to release. 255 marks no held button.
     */
    public int lastIndex;

    // Buttons code table
    public int[][] buttonsTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {0x17, 12},
            {0x30, 12}
    };

    /**
     * Last value of the camera trigger bit: bit 7 of byte 3 when reverseFlag is 0, bit 2
     * otherwise. Only a change of this bit acts.
     */
    public int lightState = LIGHT_OFF;
    /**
     * Set to 20 when the trigger turns on and lowered by one on each timeoutTask run. While it is
     * still above zero, a trigger release waits 4 s through offTask instead of closing at once.
     */
    public int timeoutTicks = 0;
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            timeoutTicks--;
        }
    };

    /**
     * Delayed close: leaves the camera app if it is on top and stops the countdown task.
     */
    public Runnable offTask = new Runnable() {
        @Override
        public void run() {
            if (AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                AppLauncher.returnToPreviousApp();
            }
            CanCommands.BusSender.removeFromQueue(timeoutTaskOf(CarSettings.this));
        }
    };

    /**
     * Nonzero while a button press is held, which blocks a second press send. retryTask raises it
     * on each run; past 5 it resets it to 0 and dequeues itself, letting a repeated press frame
     * send again.
     */
    public byte retryCount = 0;
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            if (retryCount > 5) {
                CanCommands.BusSender.removeFromQueue(retryTaskOf(CarSettings.this));
                retryCount = 0;
            }
        }
    };

    /**
     * Static accessors that let the anonymous Runnables reach this instance's own tasks.
     */
    public static Runnable timeoutTaskOf(CarSettings module) {
        return module.timeoutTask;
    }

    public static Runnable retryTaskOf(CarSettings module) {
        return module.retryTask;
    }

    /**
     * The log cache is registered before setLevel reads the saved level, which resends the MCU
     * level command and republishes 1013 at start-up. Listeners are attached only when the bus is
     * enabled.
     */
    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.flag = 1;

        log.register();

        CanbusFactory.addToQueueJ(clockTask);
        setLevel(log.loadInt(PREF_KEY_LEVEL, 0));

        // Register listeners if car bus is enabled
        if (CanBusState.isEnabled()) {
            SpeedListeners.listenerD.register(refreshTask, 1);
            SpeedListeners.listenerE.register(refreshTask, 1);
            SensorEvents.sensorA.register(powerTask, 1);
            SensorEvents.sensorE.register(powerTask, 1);

            EventBus.eventA.register(powerTask, 1);
            EventBus.eventS.register(powerTask, 1);
            EventBus.eventT.register(powerTask, 1);
        }
    }

    /**
     * Action 100 sends the low byte of the first int to the MCU as 227, -112, 2, 51, value, then
     * returns. Action 1005 goes through setLevel, so out-of-range values are clamped. Other
     * actions are ignored.
     */
    @Override
    public void sendValues(int what, int[] intValue, float[] floatValues, String[] stringValues) {
        if (what == 100) {
            if (intValue != null && intValue.length > 0) {
                MessageSender.CommandSender.sendMcuData(MCU_CMD_BYTE1, SPEED_SETTING_ALT, 0x2, RADIO_MODULE_ID, (byte) intValue[0]);
            }
            return;
        }

        if (what == 1005) {
            if (hasLength(intValue, 1)) {
                setLevel(intValue[0]);
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // The frame kind is byte 0, matched as a signed byte, so -47 is 0xD1.
        switch(data[offset + 0]) {
            case -47:
            {
                // Camera handling needs cameraMode 1 and a current mode other than 4 or 5.
                if (CanBusState.cameraMode != 1) {
                    return;
                }
                int mode = ModeState.currentMode;
                if (mode == 4 || mode == 5) {
                    return;
                }
                byte flags = data[offset + 3];
                if (CanBusState.cameraMode == 1) {
                    // On a rise to 1, the camera app opens if not on top and a 20-tick countdown
                    // is queued. On a fall before the countdown ends, offTask is reposted 4000 ms
                    // later, with any pending one removed first so only one close is scheduled. On
                    // a fall after it ends, the app closes at once and the countdown is dequeued.
                    if (CanBusState.reverseFlag == 0) {
                        if (lightState != (flags >> 7 & 1)) {
                            if ((lightState = flags >> 7 & 1) == 1) {
                                if (!AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                                    CanbusFactory.openCameraApp();
                                }
                                timeoutTicks = 20;
                                CanCommands.BusSender.addToQueue(timeoutTask);
                            } else if (timeoutTicks > 0) {
                                HandlerTask.removeCallbacks(RemovableHandler.get(), offTask);
                                HandlerTask.postDelayed(RemovableHandler.get(), offTask, 4000L);
                            } else {
                                if (AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                                    AppLauncher.returnToPreviousApp();
                                }
                                CanCommands.BusSender.removeFromQueue(timeoutTask);
                            }
                        }
                    } else if (lightState != (flags >> 2 & 1)) {
                        if ((lightState = flags >> 2 & 1) == 1) {
                            if (!AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                                CanbusFactory.openCameraApp();
                            }
                            timeoutTicks = 20;
                            CanCommands.BusSender.addToQueue(timeoutTask);
                        } else if (timeoutTicks > 0) {
                            HandlerTask.removeCallbacks(RemovableHandler.get(), offTask);
                            HandlerTask.postDelayed(RemovableHandler.get(), offTask, 4000L);
                        } else {
                            if (AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                                AppLauncher.returnToPreviousApp();
                            }
                            CanCommands.BusSender.removeFromQueue(timeoutTask);
                        }
                    }
                }

                // Bit 6 toggles the camera app when reverseState is 0. It is tested on every such
                // frame, not only on change, so each frame with the bit set toggles again.
                if (AppContext.VehicleState.reverseState == 0 && (flags >> 6 & 1) == 1) {
                    if (AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                        CanbusFactory.closeCameraApp();
                    } else if (!AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                        CanbusFactory.openCameraApp();
                    }
                }
                return;
            }

            case 0x20:
            {
                byte data_2 = data[offset + 2];
                byte data_3 = data[offset + 3];
                // Code 24 with byte 3 equal to 1 switches between the canbus app and the previous
                // app, even with the bus disabled.
                if (data_2 == 24 && data_3 == 1) {
                    final String topAppName = AppLauncher.getTopPackage();
                    if (topAppName.equals("com.valdetra.canbus")) {
                        AppLauncher.returnToPreviousApp();
                    } else {
                        AppLauncher.launchDApp();
                    }
                }

                if (!CanBusState.isEnabled()) {
                    return;
                }

                byte buttonCode = data[offset + 2];
                byte subCode = data[offset + 3];
                currentCode = 255 & buttonCode;
                // Linear search of column 0. An unknown code leaves index equal to the table
                // length (10), which the press branch ignores.
                int index = 0;
                while (index < buttonsTable.length) {
                    if (currentCode != buttonsTable[index][0]) {
                        ++index;
                        continue;
                    }
                    if (currentCode != 0) {
                        lastIndex = index;
                    }
                    break;
                }

                // On sub-code 1, code 10 sends press and release together (0 then 1), bypassing
                // the table. The value is 26 in modes 3, 4 and 5 and 6 otherwise.
                if (currentCode == 10) {
                    if ((255 & subCode) == 1) {
                        if (ModeState.currentMode == 3 || ModeState.currentMode == 4 || ModeState.currentMode == 5) {
                            CanCommands.BusSender.sendValue(26, 0);
                            CanCommands.BusSender.sendValue(26, 1);
                        } else {
                            CanCommands.BusSender.sendValue(6, 0);
                            CanCommands.BusSender.sendValue(6, 1);
                        }
                    }
                } else if ((255 & subCode) != 0) {
                    // A press sends the mapped value with 0 once per hold, gated by retryCount,
                    // and queues retryTask. Example: code 0x17 finds row 8 and sends (12, 0).
                    if (index < buttonsTable.length && retryCount == 0) {
                        ++retryCount;
                        CanCommands.BusSender.sendValue(buttonsTable[index][1], 0);
                        CanCommands.BusSender.addToQueue(retryTask);
                    }
                } else {
                    // A release sends the held row's value with 1, stops retryTask and clears
                    // retryCount. Example: after 0x17, a frame with code 0 and sub-code 0 sends
                    // (12, 1). Setting lastIndex to 255 makes repeated release frames do nothing.
                    if (lastIndex < buttonsTable.length && lastIndex != 255) {
                        CanCommands.BusSender.sendValue(buttonsTable[lastIndex][1], 1);
                        CanCommands.BusSender.removeFromQueue(retryTask);
                        retryCount = 0;
                    }

                    lastIndex = 255;
                }
                return;
            }

            case 0x22:
            {
                if (CanBusState.isEnabled()) {
                    // Bytes 2..5 feed fan, air flow, rear and temperature through toLevelIndex.
                    AppContext.AirControl.setFanLevel(toLevelIndex(data[offset + 2] & 0xFF));
                    AppContext.AirControl.setAirFlow(toLevelIndex(data[offset + 3] & 0xFF));
                    AppContext.AirControl.setRearLevel(toLevelIndex(data[offset + 4] & 0xFF));
                    AppContext.AirControl.setTempLevel(toLevelIndex(data[offset + 5] & 0xFF));
                }

                return;
            }
            case 0x23:
            {
                if (CanBusState.isEnabled()) {
                    // Same layout as 0x22, written to the Alt setters.
                    AppContext.AirControl.setFanLevelAlt(toLevelIndex(data[offset + 2] & 0xFF));
                    AppContext.AirControl.setAirFlowAlt(toLevelIndex(data[offset + 3] & 0xFF));
                    AppContext.AirControl.setRearLevelAlt(toLevelIndex(data[offset + 4] & 0xFF));
                    AppContext.AirControl.setTempLevelAlt(toLevelIndex(data[offset + 5] & 0xFF));
                }

                return;
            }
            case 0x24: {
                byte undoBtn = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2. Example: byte
                // 0x44 with reverseFlag 0 sets parameter 1 to 1, parameter 2 to 0 and parameter 0
                // to 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (undoBtn >> 6) & 1);
                    CanbusFactory.sendParam(2, (undoBtn >> 7) & 0x1);
                } else {
                    CanbusFactory.sendParam(1, (undoBtn >> 7) & 0x1);
                    CanbusFactory.sendParam(2, (undoBtn >> 6) & 0x1);
                }

                CanbusFactory.sendParam(3, (undoBtn >> 4) & 0x1);
                CanbusFactory.sendParam(4, (undoBtn >> 5) & 0x1);
                CanbusFactory.sendParam(5, (undoBtn >> 3) & 0x1);
                CanbusFactory.sendParam(0, (undoBtn >> 2) & 0x1);

                return;
            }

            case 0x33:
            {
                byte subCmd = data[offset + 2];
                int rearDefroster = 11;
                // Sub-command 1 reads big-endian 16-bit values into 99..101 and 103, and a 24-bit
                // one into 102. Masking after each shift strips sign extension, so bytes 0x81 0x00
                // give 0x8100 rather than a negative number.
                if (subCmd == 1) {
                    CanbusFactory.sendParam(98, (data[offset + 3] & 0xFF));
                    CanbusFactory.sendParam(99, ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0xFF));
                    CanbusFactory.sendParam(100, ((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xFF));
                    CanbusFactory.sendParam(101, ((data[offset + 8] << 8) & 0xFF00) | (data[offset + 9] & 0xFF));
                    CanbusFactory.sendParam(102, ((data[offset + 10] << 16) & 0xFF0000) | ((data[offset + 11] << 8) & 0xFF00) | (data[offset + 12] & 0xFF));
                    CanbusFactory.sendParam(103, ((data[offset + 13] << 8) & 0xFF00) | (data[offset + 14] & 0xFF));
                    // The flags byte splits into three 2-bit fields (bits 0-1, 2-3, 4-5) and two
                    // single bits (6 and 7).
                    byte flags = data[offset + 15];
                    CanbusFactory.sendParam(104, (flags & 3));
                    CanbusFactory.sendParam(105, (flags >> 2) & 3);
                    CanbusFactory.sendParam(106, (flags >> 4) & 3);
                    CanbusFactory.sendParam(107, (flags >> 6) & 1);
                    CanbusFactory.sendParam(108, (flags >> 7) & 1);
                    // The masked step is 0..255. Values up to 11 index timeSteps directly; larger
                    // ones keep the default 11.
                    int step = data[offset + 16] & 0xFF;
                    if (step < 0) {
                        rearDefroster = 0;
                    } else if (step <= 11) {
                        rearDefroster = step;
                    }
                    CanbusFactory.sendParam(0x6D, timeSteps[rearDefroster]);
                } else if (subCmd == 2) {
                    // Sub-command 2 moves every field by three bytes, alternating 24-bit and
                    // 16-bit values into 0x6E..0x73. Its flag byte 18 and step byte 19 land on the
                    // same parameters 0x68..0x6D that sub-command 1 writes as 104..109.
                    CanbusFactory.sendParam(0x6E, ((data[offset + 3] << 16) & 0xFF0000) | ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0xFF));
                    CanbusFactory.sendParam(0x6F, ((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xFF));
                    CanbusFactory.sendParam(0x70, ((data[offset + 8] << 16) & 0xFF0000) | ((data[offset + 9] << 8) & 0xFF00) | (data[offset + 10] & 0xFF));
                    CanbusFactory.sendParam(0x71, ((data[offset + 11] << 8) & 0xFF00) | (data[offset + 12] & 0xFF));
                    CanbusFactory.sendParam(0x72, ((data[offset + 13] << 16) & 0xFF0000) | ((data[offset + 14] << 8) & 0xFF00) | (data[offset + 15] & 0xFF));
                    CanbusFactory.sendParam(0x73, ((data[offset + 16] << 8) & 0xFF00) | (data[offset + 17] & 0xFF));
                    byte flags = data[offset + 18];
                    CanbusFactory.sendParam(0x68, (flags & 3));
                    CanbusFactory.sendParam(0x69, (flags >> 2) & 3);
                    CanbusFactory.sendParam(0x6A, (flags >> 4) & 3);
                    CanbusFactory.sendParam(0x6B, (flags >> 6) & 1);
                    CanbusFactory.sendParam(0x6C, (flags >> 7) & 1);
                    int step = data[offset + 19] & 0xFF;
                    if (step < 0) {
                        rearDefroster = 0;
                    } else if (step <= 11) {
                        rearDefroster = step;
                    }
                    CanbusFactory.sendParam(0x6D, timeSteps[rearDefroster]);
                }

                return;
            }

            case 0x29:
            {
                // Once a 0x7D sub-command 8 frame sets ignoreLights, these angle frames are
                // dropped for the rest of the instance's life, since no code here resets the flag.
                if (!ignoreLights) {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 4600);
                }

                return;
            }

            case 0x7D:
            {
                int subCmd = data[offset + 2] & 0xFF;
                switch (subCmd) {
                    case 1: {
                        // A system property read with default 0 chooses between updating light
                        // timers and applying light states. Both use bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            byte byte_3 = data[offset + 3];
                            CanCommands.CanbusState.updateLightTimers(byte_3 >> 3 & 1, byte_3 >> 4 & 1, 0);
                        } else {
                            byte byte_3 = data[offset + 3];
                            CanCommands.CanbusState.applyLightStates(byte_3 >> 3 & 1, byte_3 >> 4 & 1, 0);
                        }
                        break;
                    }

                    case 3: {
                        // Little-endian: byte 3 is low and byte 4 high, and the result is divided
                        // by 100. For example, 0x10 0x27 is 10000, giving 100. This local shadows
                        // the static level field.
                        int level = (((data[offset + 4] << 8) & 0xFF00) | (data[offset + 3] & 0xFF)) / 100;
                        CanbusFactory.sendParam(1031, level);

                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[] {1,
                                level}, null, null);
                        break;
                    }

                    case 8: {
                        // Angle from bytes 3 and 4 with 540 instead of 4600. From then on, 0x29
                        // frames are ignored.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        ignoreLights = true;
                        break;
                    }
                }

                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit: frees the cache, dequeues clockTask and detaches both task listeners.
        log.release();
        CanbusFactory.removeFromQueueJ(clockTask);

        // Unregister listeners
        SpeedListeners.listenerD.unregister(refreshTask);
        SpeedListeners.listenerE.unregister(refreshTask);

        SensorEvents.sensorA.unregister(powerTask);
        SensorEvents.sensorE.unregister(powerTask);

        EventBus.eventA.unregister(powerTask);
        EventBus.eventS.unregister(powerTask);
        EventBus.eventT.unregister(powerTask);
    }

    public final void setLevel(int level) {
        // Clamped to 0..2, so 5 becomes 2 and -1 becomes 0. The MCU payload is 1 for level 0, 0
        // for level 1 and 2 for level 2.
        if (level < SPEED_LEVEL_0) {
            level = SPEED_LEVEL_0;
        } else if (level > SPEED_LEVEL_2) {
            level = SPEED_LEVEL_2;
        }
        CarSettings.level = level;

        if (level == SPEED_LEVEL_0) {
            MessageSender.CommandSender.sendMcuData(MCU_CMD_BYTE1, SPEED_SETTING_EXT, 0x2, LIGHT_PARAM, 1);
        } else if (level == SPEED_LEVEL_1) {
            MessageSender.CommandSender.sendMcuData(MCU_CMD_BYTE1, SPEED_SETTING_EXT, 0x2, LIGHT_PARAM, 0);
        }

        if (level == SPEED_LEVEL_2) {
            MessageSender.CommandSender.sendMcuData(MCU_CMD_BYTE1, SPEED_SETTING_EXT, 0x2, LIGHT_PARAM, 2);
        }

        // Published on every call, but the cache is written only when the stored value differs.
        CanbusFactory.sendParam(SPEED_PARAM_2, CarSettings.level);

        int oldLevel = log.loadInt(PREF_KEY_LEVEL, 0);
        if (oldLevel != CarSettings.level) {
            log.setCachedInt(PREF_KEY_LEVEL, CarSettings.level);
        }
    }

    @Override
    public void registerCallbackWithMask(final CanbusLib.BusBuffer buffer, final int index, final int mask) {
        // Slots 0..117 are answered with their stored value; other indexes are ignored.
        if (index >= 0 && index < 118) {
            ModuleCallbackList.sendInts(buffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int index, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    /**
     * Maps 1, 2 and 3 to 0, 4 and 8, and both 0 and 4 to 15; any other value yields 0.
     */
    public final int toLevelIndex(int value) {
        if (value == 0) {
            return 15;
        } else if (value == 1) {
            return 0;
        } else if (value == 2) {
            return 4;
        } else if (value == 3) {
            return 8;
        } else {
            return value == 4 ? 15 : 0;
        }
    }

    /**
     * Set by a 0x7D sub-command 8 frame. While true, 0x29 frames are skipped.
     */
    public boolean ignoreLights = false;

    /**
     * Run by the sensor and event sources registered in onInit. It counts countdown down while
     * positive and sends the time info once it reads zero, so at the initial 0 every run sends.
     */
    public Runnable powerTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                --countdown;
            }

            if (countdown == 0) {
                CanCommands.CanbusState.sendTimeInfo();
            }
        }
    };

    /**
     * Run on speed listener D and E events; it resends the volume level.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanCommands.CanbusState.sendVolumeLevel();
        }
    };

}
