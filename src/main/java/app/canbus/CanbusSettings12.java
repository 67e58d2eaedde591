/*
 * Bridges head-unit audio, clock and settings state to a vehicle microcontroller, and turns
 * incoming bus frames into radar distances, numbered parameters, reverse and camera app switching,
 * steering angles and key events. onInit restores four persisted settings, registers a clock task
 * and a poll task with CanbusFactory, and sends power state 1; onRelease removes these and sends
 * power state 0. On each tick the poll task maps the current volume, EQ, balance and fader through
 * lookup tables into static fields. It moves volume one step per tick and pushes changed tone and
 * balance values through DelayedSend objects, which merge writes per parameter over 100 ms. Switch
 * commands and cmd calls become key or setting frames, and parseFrame dispatches on the first byte
 * of each received frame. Most level state is static, so every instance shares it.
 */
package app.canbus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.sound.DataSound;
import app.canbus2.BusSender;
import module.canbus.analysis.Type1Xp1Data;
import app.DataApp;
import module.canbus.DataCanbus;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;

public class CanbusSettings12 extends BaseModule {
    /**
     * Volume level last stepped and sent as command parameter 7; stepLevel moves it one unit per
     * call toward targetLevel.
     */
    public static int currentLevel = 0;
    /**
     * Mapped level the volume aims for. It is a levelTable entry, not the raw source volume, and
     * is set by the poll task and setTempValue.
     */
    public static int targetLevel = 0;
    public static int lampLevel = 0;
    /**
     * Reverse bit last seen in frame 36; the video app is opened or left only when the bit
     * changes.
     */
    public static int reverseFlag = 0;
    /**
     * Holds the byte applyToggle actually sent, which is inverted for 0 and 1: a request of 0
     * stores 1, 1 stores 0, and 2 stays 2.
     */
    public static int toggleState = 0;
    public static int optionLevel = 0;
    /**
     * Maps a source volume 0..36 to the level sent to the MCU; there are 37 entries, so the clamp
     * to 36 keeps the index in range. Volume 4 gives 5 and volume 36 gives 40.
     */
    public static final int[] levelTable = new int[]{0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40};
    /**
     * Eleven entries for index 0..10, used for bass, mid and treble. EQ gain 7 is halved to 3 and
     * gives 4.
     */
    public static final int[] levelTableA = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    /**
     * Seventeen entries for index 0..16, used for balance and fader. A balance of 10 gives 11 and
     * 16 gives 18.
     */
    public static final int[] levelTableB = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18};
    public final int modeOne = 1;
    public final int modeTwo = 2;
    public final int modeThree = 3;
    public final int modeFour = 4;
    public static int modeValue = 0;
    /**
     * Raw key code from the last frame 32 handled.
     */
    public int lastKey = 0;
    /**
     * Row of the last keyMapA match. Release and repeat frames use it even when their own code
     * matches nothing; it is 0 before any match.
     */
    public int mapIndexA;
    /**
     * Rows of {code from frame 32, key code handed to BusSender.sendKeyEvent}, searched linearly
     * by the first column.
     */
    public int[][] keyMapA = new int[][]{
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {8, 13},
            {21, 6},
            {22, 29},
            {32, 30},
            {33, 31}
    };
    /**
     * Raw command byte from the last frame 64 handled.
     */
    public int lastCommand = 0;
    /**
     * Row of the last keyMapB match, used by release frames whose code matches nothing; it is 0
     * before any match.
     */
    public int mapIndexB;
    /**
     * Rows of {code from frame 64, key code for BusSender.sendKeyEvent}, searched linearly. Codes
     * 13, 16 and 17 are handled before this table is searched.
     */
    public int[][] keyMapB = new int[][]{
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 32},
            {6, 33},
            {7, 11},
            {8, 0},
            {9, 38},
            {10, 29},
            {11, 6},
            {12, 1},
            {13, 24},
            {14, 2},
            {15, 18},
            {16, 60},
            {17, 39},
            {18, 40},
            {19, 41},
            {20, 42},
            {21, 43},
            {22, 44},
            {23, 45},
            {24, 46},
            {25, 47},
            {26, 48},
            {27, 50},
            {28, 49},
            {29, 51}
    };
    // Set when the main app was already on top as reverse started
    public boolean appWasOpen;
    /**
     * Frames 32 and 64 are acted on only while this is 0; syncRunnable sets it back to 0.
     */
    public int keyState = 0;
    /**
     * DelayedSend value of DataMain.sAppId recorded at the last change that syncRunnable saw.
     */
    public int lastClockMode = 0;
    public Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // Registered as an app-id listener only when lockState is 2. It acts only on a real
            // change; leaving app id 13 writes the same frame cmd code 3 sends with argument 0,
            // and clears keyState.
            if (DataMain.sAppId != CanbusSettings12.this.lastClockMode) {
                if (CanbusSettings12.this.lastClockMode == 13) {
                    ToolkitDev.writeMcu(227, 130, 2, 0, 0);
                    CanbusSettings12.setKeyState(CanbusSettings12.this, 0);
                }
                CanbusSettings12.this.lastClockMode = DataMain.sAppId;
            }
        }
    };
    /**
     * Store named after the class; keys 1 to 4 hold the toggle, option, lamp and mode values, each
     * defaulting to 0.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Static and keyed by command parameter, so all instances share it; onInit fills it, and
     * sendCommand drops any parameter with no entry.
     */
    public static final ConcurrentSparseArray<DelayedSend> registry = new ConcurrentSparseArray<>();
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The value is only compared, never sent: it changes every 6000 ms, and together with
            // the 12/24-hour flag it stops the clock frame from being written on every tick.
            long minute = time.toMillis(false) / 6000L;
            // 1 in 12-hour display mode and 0 in 24-hour mode; it becomes bit 7 of the hour byte.
            int hour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (CanbusSettings12.getLastMinute(CanbusSettings12.this) != minute || CanbusSettings12.getLastFormat(CanbusSettings12.this) != hour) {
                CanbusSettings12.setLastMinute(CanbusSettings12.this, minute);
                CanbusSettings12.setLastFormat(CanbusSettings12.this, hour);
                // The cast applies only to time.hour, and the flag is ORed in afterwards. At 14:05
                // in 12-hour mode the hour byte is 14 | 128 = 142 and the minute byte is 5.
                ToolkitDev.writeMcu(227, 131, 4, 80, (byte) time.hour | (hour << 7), (byte) time.minute, time.second);
            }
        }
    };
    /**
     * Both start at -1, so the first clock tick finds a difference and sends.
     */
    public long lastMinute = -1;
    public int lastFormat = -1;
    /**
     * Starts at -1, so the first sendKey uses 0 (marker 34), the next uses 1 (marker 204), and
     * they alternate from there.
     */
    public int toggleCounter = -1;
    /**
     * Counts poll ticks since the last full push or volume step; pushAll runs when it reaches 10.
     */
    public int stepCounter;
    /**
     * At 100 or below, tick skipping is off. Above 100, every (maxCounter / 100)th tick returns
     * early; 300 skips every third tick.
     */
    public int maxCounter = 100;
    public int subCounter = 0;
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // While the bus is disabled, nothing runs and the counters stay frozen.
            if (!CanBusState.isEnabled()) {
                return;
            }
            CanbusSettings12.nextStepCounter(CanbusSettings12.this);
            // stepLevel resets stepCounter on each real step, so the full resend waits until the
            // volume has held still for 10 ticks.
            if (CanbusSettings12.getStepCounter(CanbusSettings12.this) == 10) {
                CanbusSettings12.setStepCounter(CanbusSettings12.this, 0);
                CanbusSettings12.callPushAll(CanbusSettings12.this);
            }
            if (CanbusSettings12.getMaxCounter(CanbusSettings12.this) > 100) {
                CanbusSettings12.nextSubCounter(CanbusSettings12.this);
                // At the skipping tick, subCounter resets and the rest of the tick is skipped,
                // including volume, tone and balance.
                if (CanbusSettings12.getSubCounter(CanbusSettings12.this) == CanbusSettings12.getMaxCounter(CanbusSettings12.this) / 100) {
                    CanbusSettings12.setSubCounter(CanbusSettings12.this, 0);
                    return;
                }
            }
            // With ACC off, the MCU off, or the source muted, the target becomes levelTable[0],
            // which is 0.
            if (DataMain.sAccOn == 0 || DataMain.sMcuOn == 0 || DataSound.sMuteSrc == 1) {
                CanbusSettings12.setTargetLevel(CanbusSettings12.getLevelTable()[0]);
            } else {
                CanbusSettings12.setTargetLevel(CanbusSettings12.getLevelTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
            }
            // Volume moves only one unit per tick, so going from level 3 to 9 takes six ticks,
            // each scheduling a command 7 write.
            if (CanbusSettings12.this.settings.volumeEnabled == 1 && CanbusSettings12.getCurrentLevel() != CanbusSettings12.getTargetLevel()) {
                CanbusSettings12.callStepLevel(CanbusSettings12.this);
            }
            if (CanbusSettings12.this.settings.toneEnabled == 1) {
                // The argument is ignored; this call refreshes bassLevel, midLevel and trebleLevel
                // from the current EQ gains.
                CanbusSettings12.this.setFanLevel(null);
                // sent* values remember what was last pushed, so each tone value is scheduled only
                // when it changes between ticks.
                if (CanbusSettings12.getSentBass() != CanbusSettings12.getBassLevel()) {
                    CanbusSettings12.setSentBass(CanbusSettings12.getBassLevel());
                    CanbusSettings12.callPushBass(CanbusSettings12.this);
                }
                if (CanbusSettings12.getSentMid() != CanbusSettings12.getMidLevel()) {
                    CanbusSettings12.setSentMid(CanbusSettings12.getMidLevel());
                    CanbusSettings12.callPushMid(CanbusSettings12.this);
                }
                if (CanbusSettings12.sentTreble != CanbusSettings12.getTrebleLevel()) {
                    CanbusSettings12.setSentTreble(CanbusSettings12.getTrebleLevel());
                    CanbusSettings12.callPushTreble(CanbusSettings12.this);
                }
            }
            if (CanbusSettings12.this.settings.balanceEnabled == 1) {
                // Refreshes balanceLevel and faderLevel before comparing them with the last pushed
                // values.
                CanbusSettings12.this.setRearLevel(null);
                if (CanbusSettings12.getSentBalance() != CanbusSettings12.getBalanceLevel()) {
                    CanbusSettings12.setSentBalance(CanbusSettings12.getBalanceLevel());
                    CanbusSettings12.callPushBalance(CanbusSettings12.this);
                }
                if (CanbusSettings12.getSentFader() != CanbusSettings12.getFaderLevel()) {
                    CanbusSettings12.setSentFader(CanbusSettings12.getFaderLevel());
                    CanbusSettings12.callPushFader(CanbusSettings12.this);
                }
            }
        }
    };
    /**
     * sent* fields hold the last values pushed; the *Level fields hold the newest mapped values
     * from setFanLevel and setRearLevel.
     */
    public static int sentBass = 0;
    public static int sentMid = 0;
    public static int sentTreble = 0;
    public static int bassLevel = 0;
    public static int midLevel = 0;
    public static int trebleLevel = 0;
    public static int sentBalance = 0;
    public static int sentFader = 0;
    public static int balanceLevel = 0;
    public static int faderLevel = 0;

    @Override
    public void onSwitchCommand(int[] paramArrayOfint) {
        super.onSwitchCommand(paramArrayOfint);
        // Null arrays and arrays shorter than two are ignored.
        if (paramArrayOfint == null || paramArrayOfint.length < 2) {
            return;
        }
        switch (paramArrayOfint[0]) {
            case 33:
                // Id 33 reacts only to a value of 0, and only when slot 21 is at least 1.
                if (paramArrayOfint[1] == 0 && CanBusState.slotValues[21] >= 1) {
                    sendKey(1);
                    return;
                }
                return;
            case 34:
                if (paramArrayOfint[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendKey(16);
                        return;
                    }
                    return;
                }
                if (CanBusState.slotValues[11] == 1) {
                    sendKey(16);
                    return;
                }
                return;
            case 35:
                if (paramArrayOfint[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendKey(2);
                        return;
                    }
                    return;
                }
                if (CanBusState.slotValues[13] == 1) {
                    sendKey(2);
                    return;
                }
                return;
            case 36:
                if (paramArrayOfint[1] != 0) {
                    if (CanBusState.slotValues[15] == 0) {
                        sendKey(38);
                        return;
                    }
                    return;
                }
                if (CanBusState.slotValues[15] == 1) {
                    sendKey(38);
                    return;
                }
                return;
            case 37:
                if (paramArrayOfint[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendKey(4);
                        return;
                    }
                    return;
                }
                if (CanBusState.slotValues[16] == 1) {
                    sendKey(4);
                    return;
                }
                return;
            case 38:
                if (paramArrayOfint[1] != 0) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendKey(35);
                        return;
                    }
                    return;
                }
                if (CanBusState.slotValues[12] == 1) {
                    sendKey(35);
                    return;
                }
                return;
            case 39:
                // Id 39 maps -2 to key 21 and -1 to key 20; any other value does nothing.
                if (paramArrayOfint[1] == -2) {
                    sendKey(21);
                    return;
                } else if (paramArrayOfint[1] == -1) {
                    sendKey(20);
                    return;
                } else {
                    return;
                }
            default:
                // Ids 41 and 42 choose between two keys using the values 0 and 1; other values and
                // ids are ignored.
                switch (paramArrayOfint[0]) {
                    case 41:
                        if (paramArrayOfint[1] == 0) {
                            sendKey(10);
                            return;
                        } else if (paramArrayOfint[1] == 1) {
                            sendKey(9);
                            return;
                        } else {
                            return;
                        }
                    case 42:
                        if (paramArrayOfint[1] == 0) {
                            sendKey(12);
                            return;
                        } else if (paramArrayOfint[1] == 1) {
                            sendKey(11);
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
        }
    }

    @Override
    public void setFanLevel(int[] paramArrayOfint) {
        if (CanBusState.isEnabled() && this.settings.toneEnabled == 1) {
            bassLevel = levelTableA[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
            midLevel = levelTableA[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
            trebleLevel = levelTableA[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
            return;
        }
    }

    @Override
    public void setRearLevel(int[] paramArrayOfint) {
        if (CanBusState.isEnabled() && this.settings.balanceEnabled == 1) {
            balanceLevel = levelTableB[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
            faderLevel = levelTableB[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            return;
        }
    }

    @Override
    public void setTempValue(int paramInt) {
        if (CanBusState.isEnabled() && this.settings.volumeEnabled == 1) {
            targetLevel = levelTable[ToolkitMath.clamp(paramInt, 0, 36)];
            return;
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        switch (cmdCode) {
            case 0:
                // Code 0 sends the key in ints[0] only when ints[1] is 0.
                if (ints != null && ints.length >= 2 && ints[1] == 0) {
                    sendKey(ints[0]);
                    return;
                }
                return;
            case 1:
                if (ints != null && ints.length >= 2) {
                    // Code 1 keeps only the low byte of ints[0].
                    ToolkitDev.writeMcu(227, 131, 2, (byte) ints[0], ints[1]);
                    return;
                }
                return;
            case 3:
                if (ints != null && ints.length >= 1) {
                    ToolkitDev.writeMcu(227, 130, 2, (byte) ints[0], 0);
                    return;
                }
                return;
            case 4:
                if (ints != null && ints.length >= 1) {
                    ToolkitDev.writeMcu(227, 144, 2, (byte) ints[0], 0);
                    return;
                }
                return;
            case 1003:
                // Ignored while sHostBackcar is set. Otherwise the camera app is enabled if it is
                // not on top and refreshed if it is.
                if (DataMain.sHostBackcar != 0) {
                    return;
                }
                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusFactory.enableRightCamera();
                    return;
                } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusFactory.refreshRightCamera();
                    return;
                } else {
                    return;
                }
            case 1005:
                // Clamps ints[0] to 0..2 in the caller's own array before applying it.
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    applyToggle(ints[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onInit() {
        // Starts the preference store's tick; onRelease removes it.
        this.prefs.addTick();
        this.settings.packageNames = null;
        this.settings.enabled = 1;
        this.settings.active = 0;
        this.settings.volumeEnabled = 1;
        this.settings.toneEnabled = 1;
        this.settings.balanceEnabled = 1;
        this.settings.switchCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // Six parameters, each merged over 100 ms. The map is static, so a later onInit replaces
        // these objects.
        registry.put(7, new DelayedSend(7, 100));
        registry.put(4, new DelayedSend(4, 100));
        registry.put(6, new DelayedSend(6, 100));
        registry.put(5, new DelayedSend(5, 100));
        registry.put(1, new DelayedSend(1, 100));
        registry.put(2, new DelayedSend(2, 100));
        // The clock and poll tasks are queued here and removed in onRelease.
        CanbusFactory.addToQueueJ(this.clockRunnable);
        CanbusFactory.addToQueueJ(this.pollRunnable);
        // Each setter writes its value to the MCU, so the stored settings are re-sent at start;
        // the comparison inside each setter stops the same value from being stored again.
        applyToggle(this.prefs.get(1, 0));
        setOptionLevel(this.prefs.get(2, 0));
        setLampLevel(this.prefs.get(3, 0));
        setModeValue(this.prefs.get(4, 0));
        // Only lockState 2 sets a package name and listens for app-id changes; onRelease removes
        // the listener either way.
        if (CanBusState.lockState == 2) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            EventMain.NE_APP_ID.addNotify(this.syncRunnable, 1);
        } else {
            this.settings.packageNames = null;
        }
        this.settings.enabled = 1;
        this.settings.active = 1;
        this.settings.startDelay = 0;
        // Power state 1 is sent before initDone is raised.
        sendPowerState(1);
        this.settings.initDone = 1;
    }

    @Override
    public void onRelease() {
        // Stops the tick, drops the clock task and poll callback, sends power state 0, and removes
        // the app-id listener.
        this.prefs.removeTick();
        CanbusFactory.removeFromQueueJ(this.clockRunnable);
        BusSender.removeCallback(this.pollRunnable);
        sendPowerState(0);
        EventMain.NE_APP_ID.removeNotify(this.syncRunnable);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0..125 receive the current slot value at once; other codes get nothing.
        if (updateCode >= 0 && updateCode < 126) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // Returns null for every code.
        return null;
    }

    // Sends the latest value for one setting after a delay, coalescing repeated updates
    public static class DelayedSend implements Runnable {
        public int cmdParam;
        public int delayMs;
        /**
         * True from the first scheduleSend until run executes; while true, further calls only
         * replace value.
         */
        public boolean pending;
        public int value;

        public DelayedSend(int cmdParam, int delayMs) {
            this.cmdParam = cmdParam;
            this.delayMs = delayMs;
        }

        /**
         * Replaces value on every call but posts only once per pending window. Values 5, 6 and 7
         * arriving within 100 ms produce one write of 7.
         */
        public synchronized void scheduleSend(int v) {
            this.value = v;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 132, 2, this.cmdParam, this.value);
            this.pending = false;
        }
    }

    public final void applyToggle(int paramInt) {
        toggleState = paramInt;
        if (this.prefs.get(1, 0) != toggleState) {
            this.prefs.putDelay(1, toggleState);
        }
        // The persisted and broadcast value is the requested one, while the MCU byte is inverted
        // for 0 and 1. A request of 0 stores 0, broadcasts 0 on 1013 and writes 1.
        if (toggleState == 0) {
            toggleState = 1;
        } else if (toggleState == 1) {
            toggleState = 0;
        }
        ToolkitDev.writeMcu(227, 131, 2, 64, (byte) toggleState);
        CanbusFactory.sendParam(1013, paramInt);
    }

    public final void setOptionLevel(int paramInt) {
        // Writes the MCU first, then broadcasts on 115, then stores only if the value differs from
        // the stored one.
        optionLevel = paramInt;
        ToolkitDev.writeMcu(227, 132, 2, 12, (byte) optionLevel);
        CanbusFactory.sendParam(115, optionLevel);
        if (this.prefs.get(2, 0) != optionLevel) {
            this.prefs.putDelay(2, optionLevel);
        }
    }

    public final void sendPowerState(int paramInt) {
        // onInit calls this with 1 and onRelease with 0.
        ToolkitDev.writeMcu(227, 129, 1, paramInt);
    }

    public final void sendKey(int paramInt) {
        // The last byte pair alternates between 34 and 204 on successive calls, so two presses of
        // the same key differ on the wire.
        this.toggleCounter = (this.toggleCounter + 1) % 2;
        ToolkitDev.writeMcu(227, 51, 4, (byte) paramInt, this.toggleCounter == 0 ? 34 : 204, 0, 0);
    }

    public static void sendCommand(int paramInt1, int paramInt2) {
        // Schedules through the parameter's DelayedSend; a parameter not registered in onInit is
        // dropped without error.
        DelayedSend delayedSend = registry.get(paramInt1);
        if (delayedSend != null) {
            delayedSend.scheduleSend(paramInt2);
        }
    }

    public final void setLampLevel(int paramInt) {
        // Same order as setOptionLevel, using MCU sub-code 14 and broadcast 116.
        lampLevel = paramInt;
        ToolkitDev.writeMcu(227, 132, 2, 14, (byte) lampLevel);
        CanbusFactory.sendParam(116, lampLevel);
        if (this.prefs.get(3, 0) != lampLevel) {
            this.prefs.putDelay(3, lampLevel);
        }
    }

    public final void setModeValue(int paramInt) {
        // Same order as setOptionLevel, using MCU sub-code 13 and broadcast 117.
        modeValue = paramInt;
        ToolkitDev.writeMcu(227, 132, 2, 13, (byte) modeValue);
        CanbusFactory.sendParam(117, modeValue);
        if (this.prefs.get(4, 0) != modeValue) {
            this.prefs.putDelay(4, modeValue);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch (frame[offset]) {
            case 29:
                // Front sensors come from payload bytes 2 to 5 in order; each byte is read
                // unsigned before conversion.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(frame[offset + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(frame[offset + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 5] & 255));
                return;
            case 30:
                // Rear sensors use the same byte layout as frame 29.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(frame[offset + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(frame[offset + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 5] & 255));
                return;
            case 82:
                // Bit 7 of the first payload byte drives the camera. It is ignored entirely while
                // sHostBackcar is set.
                int cameraBit = frame[offset + 2] >> 7 & 1;
                if (DataMain.sHostBackcar == 0) {
                    if (cameraBit != 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                return;
            case 85:
                // Byte offset + 7 is not read.
                int n = frame[offset + 2] & 255;
                int n2 = frame[offset + 3] & 255;
                int n3 = frame[offset + 4] & 255;
                int n4 = frame[offset + 5] & 255;
                // n5 and n6 stay signed, but only their low bits are extracted, so the sign has no
                // effect.
                int n5 = frame[offset + 6];
                int n6 = frame[offset + 8];
                // When this system property is true, the first two values are swapped before they
                // are broadcast.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    n = frame[offset + 3] & 255;
                    n2 = frame[offset + 2] & 255;
                }
                CanbusFactory.sendParam(27, n);
                CanbusFactory.sendParam(28, n2);
                // The low five bits go out as a one-element array, and parameter 77 is 1 only when
                // all five bits are set (value 31).
                CanbusFactory.sendParam(21, new int[]{n3 & 31});
                CanbusFactory.sendParam(18, n3 >> 5 & 1);
                CanbusFactory.sendParam(19, n3 >> 6 & 1);
                CanbusFactory.sendParam(20, n3 >> 7 & 1);
                CanbusFactory.sendParam(77, (n3 & 31) == 31 ? 1 : 0);
                // n4 holds two 2-bit fields, at bits 0-1 and bits 4-5.
                CanbusFactory.sendParam(29, n4 >> 0 & 3);
                CanbusFactory.sendParam(30, n4 >> 4 & 3);
                CanbusFactory.sendParam(13, n5 >> 0 & 1);
                CanbusFactory.sendParam(12, n5 >> 3 & 1);
                CanbusFactory.sendParam(15, n5 >> 5 & 1);
                CanbusFactory.sendParam(37, n6 >> 0 & 1);
                CanbusFactory.sendParam(52, n6 >> 1 & 1);
                return;
            case 38:
                byte b3 = frame[offset + 2];
                byte b4 = frame[offset + 3];
                byte b5 = frame[offset + 4];
                byte b6 = frame[offset + 5];
                byte b7 = frame[offset + 6];
                byte b8 = frame[offset + 7];
                // Right shifts sign-extend these bytes, but each mask keeps only the wanted bits:
                // b3 = 0xA5 (-91) gives (-91 >> 4) & 15 = 10.
                CanbusFactory.sendParam(101, b3 >> 4 & 15);
                CanbusFactory.sendParam(118, b3 >> 2 & 3);
                CanbusFactory.sendParam(119, b3 >> 0 & 3);
                CanbusFactory.sendParam(102, b4 >> 2 & 3);
                CanbusFactory.sendParam(103, b4 >> 0 & 3);
                CanbusFactory.sendParam(104, b5 >> 7 & 1);
                CanbusFactory.sendParam(105, b5 >> 6 & 1);
                CanbusFactory.sendParam(106, b5 >> 4 & 3);
                CanbusFactory.sendParam(107, b5 >> 2 & 3);
                CanbusFactory.sendParam(108, b5 >> 0 & 3);
                CanbusFactory.sendParam(109, b6 >> 7 & 1);
                CanbusFactory.sendParam(110, b6 >> 6 & 1);
                CanbusFactory.sendParam(111, b6 >> 5 & 1);
                CanbusFactory.sendParam(112, b6 >> 4 & 1);
                CanbusFactory.sendParam(113, b7 >> 7 & 1);
                CanbusFactory.sendParam(114, b7 >> 6 & 3);
                CanbusFactory.sendParam(120, b8 >> 6 & 3);
                CanbusFactory.sendParam(121, b8 >> 5 & 1);
                CanbusFactory.sendParam(122, b8 >> 4 & 1);
                CanbusFactory.sendParam(123, b8 >> 3 & 1);
                CanbusFactory.sendParam(124, b8 >> 2 & 1);
                return;
            case 36:
                byte b9 = frame[offset + 2];
                // Bits 6 and 7 trade places between parameters 1 and 2 depending on which side the
                // driver sits.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, b9 >> 6 & 1);
                    CanbusFactory.sendParam(2, b9 >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, b9 >> 7 & 1);
                    CanbusFactory.sendParam(2, b9 >> 6 & 1);
                }
                CanbusFactory.sendParam(4, b9 >> 5 & 1);
                CanbusFactory.sendParam(3, b9 >> 4 & 1);
                CanbusFactory.sendParam(5, b9 >> 3 & 1);
                // The reverse flag is bit 1 of payload byte 3, and only a change acts on it.
                int n8 = frame[offset + 3] >> 1 & 1;
                if (reverseFlag != n8) {
                    reverseFlag = n8;
                    // With sHostbackcarEnable set, the flag is still tracked but no app is launched or
                    // left.
                    if (DataMain.sHostbackcarEnable == 0) {
                        // When reverse starts, the video app is launched unless it is already on
                        // top; appWasOpen records which case happened.
                        if (reverseFlag != 0) {
                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                appWasOpen = false;
                                JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                                return;
                            } else {
                                appWasOpen = true;
                                return;
                            }
                        } else if (!appWasOpen && DataMain.foregroundApp != 13 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            JumpPage.bringFrontToBack();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 64:
                if (keyState == 0) {
                    byte b10 = frame[offset + 2];
                    byte b11 = frame[offset + 3];
                    lastCommand = b10 & 255;
                    // Codes 16, 17 and 13 act only when the state byte is 1, each opening a fixed
                    // activity; any other state is ignored.
                    if (lastCommand == 16) {
                        if ((b11 & 255) == 1) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("net.easyconn", "net.easyconn.WelcomeActivity"));
                            JumpPage.activityByIntent(intent);
                            return;
                        }
                        return;
                    } else if (lastCommand == 13) {
                        if ((b11 & 255) == 1) {
                            JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                            return;
                        }
                        return;
                    } else if (lastCommand == 17) {
                        if ((b11 & 255) == 1) {
                            Intent intent2 = new Intent();
                            intent2.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
                            JumpPage.activityByIntent(intent2);
                            return;
                        }
                        return;
                    } else {
                        // When the search ends, n10 is the matching row, or keyMapB.length if none
                        // matches; mapIndexB changes only on a match.
                        int n10 = 0;
                        while (true) {
                            if (n10 >= keyMapB.length) {
                                break;
                            } else if (lastCommand != keyMapB[n10][0]) {
                                n10++;
                            } else {
                                if (lastCommand != 0) {
                                    mapIndexB = n10;
                                }
                                break;
                            }
                        }
                        // State 1 sends action 0 for the matched row, and state 2 sends action 2
                        // unless the code is 8. Any other state sends action 1 for mapIndexB. For
                        // example, code 5 with state 1 sends key 32 with action 0; a later code 0
                        // with state 0 matches no row and still sends key 32 with action 1.
                        switch (b11 & 255) {
                            case 1:
                                if (n10 < keyMapB.length) {
                                    BusSender.sendKeyEvent(keyMapB[n10][1], 0);
                                    return;
                                }
                                return;
                            case 2:
                                if (n10 < keyMapB.length && lastCommand != 8) {
                                    BusSender.sendKeyEvent(keyMapB[n10][1], 2);
                                    return;
                                }
                                return;
                            default:
                                if (n10 <= keyMapB.length) {
                                    BusSender.sendKeyEvent(keyMapB[mapIndexB][1], 1);
                                    return;
                                }
                                return;
                        }
                    }
                } else {
                    return;
                }
            case 32:
                // Same lookup as frame 64, but here both state 2 and the other states use
                // mapIndexA.
                if (keyState == 0) {
                    byte b2 = frame[offset + 2];
                    byte b12 = frame[offset + 3];
                    lastKey = b2 & 255;
                    int n12 = 0;
                    while (true) {
                        if (n12 >= keyMapA.length) {
                            break;
                        } else if (lastKey != keyMapA[n12][0]) {
                            n12++;
                        } else {
                            if (lastKey != 0) {
                                mapIndexA = n12;
                            }
                            break;
                        }
                    }
                    switch (b12 & 255) {
                        case 1:
                            if (n12 < keyMapA.length) {
                                BusSender.sendKeyEvent(keyMapA[n12][1], 0);
                                return;
                            }
                            return;
                        case 2:
                            if (n12 > keyMapA.length) {
                                return;
                            }
                            BusSender.sendKeyEvent(keyMapA[mapIndexA][1], 2);
                            return;
                        default:
                            if (n12 > keyMapA.length) {
                                return;
                            }
                            BusSender.sendKeyEvent(keyMapA[mapIndexA][1], 1);
                            return;
                    }
                } else {
                    return;
                }
            case 53:
                int[] slotValues = new int[1];
                // Big-endian 16-bit value from payload bytes 2 and 3; 0x01, 0x2C gives 300. It is
                // sent both as an array on 100 and as a plain value on 1032.
                slotValues[0] = ((frame[offset + 2] & 255) << 8) | (frame[offset + 3] & 255);
                CanbusFactory.sendParam(100, slotValues);
                CanbusFactory.sendParam(1032, ((frame[offset + 2] & 255) << 8) | (frame[offset + 3] & 255));
                CanbusFactory.sendParam(99, frame[offset + 4] & 255);
                return;
            case 48:
                // Decodes length - 2 bytes after the header with the platform default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            case 41:
                // Bit 7 of byte 3 picks the path; on the raw path, byte 2 is passed signed, with
                // the low nibble of byte 3.
                if ((frame[offset + 3] & 128) != 0) {
                    CanbusFactory.sendSteerAngleRaw(frame[offset + 2], frame[offset + 3] & 15, 0, 360);
                    return;
                } else {
                    // Builds a 12-bit value from byte 2 and the low nibble of byte 3 and subtracts
                    // it from 4096. Bytes 0x10 and 0x01 give 272, then 3824, which is sent as low
                    // 240 and high 14.
                    int i = 4096 - ((frame[offset + 2] & 255) | ((frame[offset + 3] << 8) & 3840));
                    CanbusFactory.sendSteerAngleSigned16(i & 255, (i >> 8) & 15, true, 360);
                    return;
                }
            case 96:
                CanbusFactory.sendParam(125, frame[offset + 2] & 255);
                return;
            default:
                return;
        }
    }

    /**
     * These static helpers give the anonymous Runnables above access to instance and class state.
     */
    public static int getFaderLevel() {
        return faderLevel;
    }

    public static void callPushFader(CanbusSettings12 canbusSettings12) {
        canbusSettings12.pushFader();
    }

    public static int getStepCounter(CanbusSettings12 canbusSettings12) {
        return canbusSettings12.stepCounter;
    }

    public static int setStepCounter(CanbusSettings12 canbusSettings12, int paramInt) {
        canbusSettings12.stepCounter = paramInt;
        return paramInt;
    }

    public static int nextStepCounter(CanbusSettings12 canbusSettings12) {
        int i = canbusSettings12.stepCounter;
        canbusSettings12.stepCounter = i + 1;
        return i;
    }

    public static void callPushAll(CanbusSettings12 canbusSettings12) {
        canbusSettings12.pushAll();
    }

    public static int getMaxCounter(CanbusSettings12 canbusSettings12) {
        return canbusSettings12.maxCounter;
    }

    public static int getSubCounter(CanbusSettings12 canbusSettings12) {
        return canbusSettings12.subCounter;
    }

    public static int setSubCounter(CanbusSettings12 canbusSettings12, int paramInt) {
        canbusSettings12.subCounter = paramInt;
        return paramInt;
    }

    public static int nextSubCounter(CanbusSettings12 canbusSettings12) {
        int i = canbusSettings12.subCounter;
        canbusSettings12.subCounter = i + 1;
        return i;
    }

    public static int getTargetLevel() {
        return targetLevel;
    }

    public static int setTargetLevel(int paramInt) {
        targetLevel = paramInt;
        return paramInt;
    }

    public static int[] getLevelTable() {
        return levelTable;
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    public static int setKeyState(CanbusSettings12 canbusSettings12, int paramInt) {
        canbusSettings12.keyState = paramInt;
        return paramInt;
    }

    public static long getLastMinute(CanbusSettings12 canbusSettings12) {
        return canbusSettings12.lastMinute;
    }

    public static void callStepLevel(CanbusSettings12 canbusSettings12) {
        canbusSettings12.stepLevel();
    }

    public static long setLastMinute(CanbusSettings12 canbusSettings12, long paramLong) {
        canbusSettings12.lastMinute = paramLong;
        return paramLong;
    }

    public static int getSentBass() {
        return sentBass;
    }

    public static int setSentBass(int paramInt) {
        sentBass = paramInt;
        return paramInt;
    }

    public static int getBassLevel() {
        return bassLevel;
    }

    public static void callPushBass(CanbusSettings12 canbusSettings12) {
        canbusSettings12.pushBass();
    }

    public static int getSentMid() {
        return sentMid;
    }

    public static int setSentMid(int paramInt) {
        sentMid = paramInt;
        return paramInt;
    }

    public static int getMidLevel() {
        return midLevel;
    }

    public static void callPushMid(CanbusSettings12 canbusSettings12) {
        canbusSettings12.pushMid();
    }

    public static int setSentTreble(int paramInt) {
        sentTreble = paramInt;
        return paramInt;
    }

    public static int getTrebleLevel() {
        return trebleLevel;
    }

    public static void callPushTreble(CanbusSettings12 canbusSettings12) {
        canbusSettings12.pushTreble();
    }

    public static int getSentBalance() {
        return sentBalance;
    }

    public static int setSentBalance(int paramInt) {
        sentBalance = paramInt;
        return paramInt;
    }

    public static int setLastFormat(CanbusSettings12 canbusSettings12, int paramInt) {
        canbusSettings12.lastFormat = paramInt;
        return paramInt;
    }

    public static int getBalanceLevel() {
        return balanceLevel;
    }

    public static void callPushBalance(CanbusSettings12 canbusSettings12) {
        canbusSettings12.pushBalance();
    }

    public static int getSentFader() {
        return sentFader;
    }

    public static int setSentFader(int paramInt) {
        sentFader = paramInt;
        return paramInt;
    }

    public static int getLastFormat(CanbusSettings12 canbusSettings12) {
        return canbusSettings12.lastFormat;
    }

    // Moves the current level one step toward the target and sends it
    public final synchronized void stepLevel() {
        // Does nothing while volume control is off. Otherwise it sends command 7 even when the
        // level is already at the target, which pushAll relies on to resend volume.
        if (this.settings.volumeEnabled != 0) {
            if (currentLevel < targetLevel) {
                currentLevel++;
                this.stepCounter = 0;
            } else if (currentLevel > targetLevel) {
                currentLevel--;
                this.stepCounter = 0;
            } else {
                currentLevel = targetLevel;
            }
            sendCommand(7, currentLevel);
        }
    }

    public final synchronized void pushBass() {
        // Skipped while tone control is off; bass goes out through DelayedSend parameter 4.
        if (this.settings.toneEnabled != 0) {
            sendCommand(4, bassLevel);
        }
    }

    public final synchronized void pushMid() {
        if (this.settings.toneEnabled != 0) {
            sendCommand(6, midLevel);
        }
    }

    public final synchronized void pushTreble() {
        if (this.settings.toneEnabled != 0) {
            sendCommand(5, trebleLevel);
        }
    }

    public final synchronized void pushBalance() {
        // Skipped while balance control is off; balance goes out through DelayedSend parameter 1.
        if (this.settings.balanceEnabled != 0) {
            sendCommand(1, balanceLevel);
        }
    }

    public final synchronized void pushFader() {
        if (this.settings.balanceEnabled != 0) {
            sendCommand(2, faderLevel);
        }
    }

    public final void pushAll() {
        // Resends all six values whether or not they changed. Because stepLevel runs first, this
        // can also move the volume one step.
        stepLevel();
        pushBalance();
        pushFader();
        pushBass();
        pushMid();
        pushTreble();
    }
}
