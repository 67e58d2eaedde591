/*
 * Connects this car module to the vehicle's CAN bus microcontroller in both directions. onHandle
 * dispatches each incoming frame by its first byte. The payload goes out as CanbusFactory
 * parameters, radar and outside-temperature updates, or key events chosen from per-car key maps.
 * Outgoing frames all go through ToolkitDev.writeMcu with a leading 227: the media status, the
 * clock, climate and wheel settings, and a volume level that moves one step at a time towards a
 * target. in() registers the timers and event tasks and out() removes them. Climate settings are
 * persisted in SharedPreferencesHelper slots 1 to 10, and countdownTask replays them after ACC
 * turns on.
 */
package module.canbus;

import module.radio.DataRadio;

import module.sound.DataSound;

import app.canbus.ModuleConfig;

import app.canbus.BaseModule;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import module.canbus.CanbusInfo;
import app.ToolkitApp;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.dvd.DataDvd;
import module.bt.DataBt;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.ToolkitMath;
import util.HandlerUI;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Car module that reacts to CAN bus traffic and user input to convey
 * climate, screen or status actions to the vehicle.
 */
public class CanbusHandler extends BaseModule {
    /**
     * Last DataSound.sMuteSrc value seen by levelUpdateTask; when it is 1, applyLevel sets bit 7
     * of the level it sends. Static, so it is shared by every instance.
     */
    public static int nightMode;
    /**
     * Level last sent; applyLevel moves it by at most one per call towards targetLevel.
     */
    public static int currentLevel;
    /**
     * Level to reach, always taken from levelTable; levelUpdateTask and vol2Ic set it.
     */
    public static int targetLevel;

    /**
     * Row of the key map whose key is currently held down; 255 means no key is held. findKeyIndex
     * sets it and a release resets it.
     */
    public int pressedIndex = 255;
    /**
     * Counted up on each enabled levelUpdateTask run; at 10 it is zeroed and the level is stepped.
     * applyLevel also zeroes it whenever the level actually moves.
     */
    public int tickCount;
    public int lastKeyCode = 0;
    /**
     * Only values above 100 enable the run-skipping branch in levelUpdateTask; with 100 that
     * branch is not entered.
     */
    public int tickLimit = 100;
    /**
     * Counts levelUpdateTask runs for the skipping branch and wraps to 0 when it reaches tickLimit
     * / 100.
     */
    public int retryCount = 0;
    /**
     * Last mute byte from frame -107, kept so only changes are acted on.
     */
    public int carMuteState = 0;

    /**
     * Maps a volume of 0 to 36 (37 entries, indexed after clamping) to a level of 0 to 30. For
     * example, volume 2 gives 1, volume 22 gives 20 and volume 36 gives 30. Entry 0 is used
     * whenever ACC, MCU power or mute forces the level down.
     */
    public static final int[] levelTable = new int[]{0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 20, 21, 21, 22, 22, 23, 24, 25, 26, 27, 27, 28, 28, 29, 30};

    /**
     * DelayedSender per slot. Only init() fills it, with slot 2, so sendToModule drops level
     * updates until init() has run.
     */
    public static final ConcurrentSparseArray<DelayedSender> senders = new ConcurrentSparseArray<>();

    /**
     * Last vent speed from setVentSpeed; persisted in slot 1.
     */
    public static int ventSpeed = 0;
    /**
     * param1 to param6 keep the last applyAirParams arguments, but not in argument order: param3
     * takes the second argument and param2 the third. The defaults of 10 match the defaults read
     * back from slots 3 to 7.
     */
    public static int param1 = 0;
    public static int param6 = 10;
    public static int param5 = 10;
    public static int param4 = 10;
    public static int param3 = 10;
    public static int param2 = 10;
    /**
     * Source bit sent in bit 7 of the wheel frame; persisted in slot 8.
     */
    public static int lastSource = 0;
    /**
     * Wheel value sent in the low 7 bits of the wheel frame; the default of 18 matches the default
     * read from slot 9.
     */
    public static int wheelIndex = 18;
    /**
     * Last index from applyTempIndex; persisted in slot 10.
     */
    public static int tempIndex = 0;

    /**
     * This and the static helpers down to callSetWheel let the anonymous Runnables reach instance
     * state and methods through an explicit handler argument. Each one only forwards the call or
     * reads or writes one field. The setters return the value they store.
     */
    public static void applyAirParamsRaw(CanbusHandler pHandler, int pWheel, int p2, int p3, int p4, int p5, int p6) {
        pHandler.applyAirParams(pWheel, p2, p3, p4, p5, p6);
    }

    public static void refreshLevel(CanbusHandler pHandler) {
        pHandler.applyLevel();
    }

    public static int getTick(CanbusHandler pHandler) {
        return pHandler.tickCount;
    }

    public static int setTick(CanbusHandler pHandler, int pI) {
        pHandler.tickCount = pI;
        return pI;
    }

    public static int nextTick(CanbusHandler pHandler) {
        // Post-increment, so it returns the count from before the increment; callers ignore the
        // result.
        return pHandler.tickCount++;
    }

    public static void stepLevelAfterTick(CanbusHandler pHandler) {
        pHandler.stepLevel();
    }

    public static int getTickLimit(CanbusHandler pHandler) {
        return pHandler.tickLimit;
    }

    /**
     * Looks up the sender for slot pI and coalesces pI1 into it; a slot with no sender is silently
     * ignored.
     */
    public static void sendToModule(int pI, int pI1) {
        DelayedSender pDelayedSender = senders.get(pI);
        if (pDelayedSender != null) {
            pDelayedSender.schedule(pI1);
        }
    }

    public static void runStatusTask(CanbusHandler pHandler) {
        pHandler.sendStatus();
    }

    /**
     * Returns countdownTask, the runnable that screenOffTask schedules and that countdownTask
     * cancels when its counter runs out.
     */
    public static Runnable getScreenOffTask(CanbusHandler pHandler) {
        return pHandler.countdownTask;
    }

    public static int getRetryCount(CanbusHandler pHandler) {
        return pHandler.retryCount;
    }

    public static int setRetryCount(CanbusHandler pHandler, int pI) {
        pHandler.retryCount = pI;
        return pI;
    }

    public static int incrementRetry(CanbusHandler pHandler) {
        return pHandler.retryCount++;
    }

    public static int getTargetLevel() {
        return targetLevel;
    }

    public static int setTargetLevel(int pI) {
        targetLevel = pI;
        return pI;
    }

    public static int[] getLevelTable() {
        return levelTable;
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    public static int getNightMode() {
        return nightMode;
    }

    public static int setNightMode(int pI) {
        nightMode = pI;
        return pI;
    }

    public static long getLastMinute(CanbusHandler pHandler) {
        return pHandler.lastMinute;
    }

    public static long setLastMinute(CanbusHandler pHandler, long pL) {
        pHandler.lastMinute = pL;
        return pL;
    }

    public static int getHour24Flag(CanbusHandler pHandler) {
        return pHandler.hour24Flag;
    }

    public static int setHour24Flag(CanbusHandler pHandler, int pI) {
        pHandler.hour24Flag = pI;
        return pI;
    }

    public static SharedPreferencesHelper getSettings(CanbusHandler pHandler) {
        return pHandler.mSph;
    }

    public static void callSetTempIndex(CanbusHandler pHandler, int pI) {
        pHandler.applyTempIndex(pI);
    }

    public static void callSetWheel(CanbusHandler pHandler, int pI, int pI1) {
        pHandler.applyWheelParams(pI, pI1);
    }

    /** Coalesces repeated values and sends only the latest one after a delay. */
    public static class DelayedSender implements Runnable {
        /**
         * Latest scheduled value; each schedule call overwrites it, so only the last value before
         * the delay elapses is written.
         */
        public int value;
        /**
         * True from posting until run completes its write; it stops a second post while one is
         * outstanding.
         */
        public boolean pending = false;
        /**
         * Slot tag; run writes only when it is 2.
         */
        public final int what;
        /**
         * Delay in milliseconds passed to postDelayed.
         */
        public final int delay;

        public DelayedSender(int pWhat, int pDelay) {
            this.what = pWhat;
            this.delay = pDelay;
        }

        /**
         * Synchronized with run so value and pending change together. For example, schedule(5)
         * followed by schedule(6) within 100 ms posts once, and run writes 6.
         */
        public synchronized void schedule(int pValue) {
            value = pValue;
            if (!pending) {
                pending = true;
                HandlerUI.getInstance().postDelayed(this, delay);
            }
        }

        @Override
        public synchronized void run() {
            if (this.what == 2) {
                // Writes the value as a one-byte 196 frame; the same frame header is used by
                // applyWheelParams.
                ToolkitDev.writeMcu(227, 196, 1, value);
                // Clearing the flag after the write lets the next schedule call post again.
                pending = false;
            }
        }
    }

    /**
     * Each row pairs a key code from frame 32 (column 0) with the key given to CanbusKeys.sendKey
     * (column 1). findKeyIndex uses the first row with a matching code. handleKey chooses one map
     * per lockState, and the maps differ mainly in codes 48 to 59.
     */
    public int[][] levelMapEu = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, 58}, {49, 1}, {50, -1}, {51, -1}, {52, 55}, {53, 29}, {54, 21}, {55, 54}, {56, 18}, {57, 3}, {58, 4}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapBmw = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, 25}, {49, 1}, {50, 18}, {51, 55}, {52, 55}, {53, 24}, {54, 21}, {55, 53}, {56, 54}, {57, 4}, {58, 3}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapAudi = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, -1}, {49, 1}, {50, 3}, {51, 55}, {52, 4}, {53, 29}, {54, 21}, {55, 21}, {56, 38}, {57, 1}, {58, 54}, {59, -1}, {64, 25}, {65, 55}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapToyota = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, -1}, {49, 54}, {50, 25}, {51, -1}, {52, 55}, {53, 29}, {54, 5}, {55, 21}, {56, 18}, {57, 3}, {58, 4}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapHonda = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, -1}, {49, 5}, {50, 18}, {51, 55}, {52, -1}, {53, 29}, {54, 21}, {55, 54}, {56, 1}, {57, 4}, {58, 3}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    /**
     * Unlike the other maps, the first seven codes point to different keys here and code 18 maps
     * to 26. That row sits before code 8, so it wins the lookup over any later row.
     */
    public int[][] levelMapKia = {{1, 4}, {2, 18}, {3, 8}, {4, 7}, {5, 13}, {6, 3}, {7, 2}, {18, 26}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {48, 25}, {49, 1}, {50, 18}, {51, 55}, {52, 55}, {53, 24}, {54, 21}, {55, 53}, {56, 54}, {57, 4}, {58, 3}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapGm = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, -1}, {49, 1}, {50, 58}, {51, 55}, {52, -1}, {53, 29}, {54, 21}, {55, 54}, {56, 18}, {57, 3}, {58, 4}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapFord = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, 38}, {49, 54}, {50, -1}, {51, -1}, {52, 4}, {53, 29}, {54, 1}, {55, 1}, {56, 55}, {57, 21}, {58, 3}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapVw = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, -1}, {49, 1}, {50, 1}, {51, 55}, {52, -1}, {53, 29}, {54, 21}, {55, 54}, {56, 38}, {57, 3}, {58, 4}, {59, -1}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
    public int[][] levelMapDefault = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, 25}, {49, 1}, {50, 38}, {51, 24}, {52, 55}, {53, 24}, {54, 21}, {55, 54}, {56, 18}, {57, 3}, {58, 4}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};

    /**
     * Registered both as a timer and on radio-frequency changes, so the status frame is sent
     * periodically and again at once after tuning.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CanbusHandler.runStatusTask(CanbusHandler.this);
        }
    };

    /**
     * Counter for countdownTask; it starts at 8 and screenOffTask resets it on every ACC-on event.
     */
    public byte screenOffCountdown = (byte) 8;
    /**
     * Runs on each ACC-on event (registered in in()). It schedules countdownTask through
     * CanbusKeys and restarts its count at 8.
     */
    public Runnable screenOffTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(CanbusHandler.getScreenOffTask(CanbusHandler.this));
            screenOffCountdown = (byte) 8;
        }
    };
    /**
     * Each run decrements the counter. While it stays above 0, the run writes the ACC state and,
     * with ACC on, replays the stored settings. The run that brings it to 0 cancels the task and
     * resets it to 8. If the task keeps running, the settings are resent on seven runs, from 7
     * down to 1.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            screenOffCountdown = (byte) (screenOffCountdown - 1);
            if (screenOffCountdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 1, 48);
                    ToolkitDev.writeMcu(227, 144, 1, 39);
                    // Vent speed is restored from slot 1, with 1 as the default.
                    setVentSpeed(getSettings(CanbusHandler.this).get(1, 1));
                    CanbusHandler.callSetTempIndex(CanbusHandler.this, getSettings(CanbusHandler.this).get(10, 0));
                    // Wheel and air settings are replayed only for the lockState values listed;
                    // all other states get only the vent speed and temperature index.
                    switch (CanBusState.lockState) {
                        case 7:
                        case 8:
                        case 16:
                        case 17:
                        case 30:
                        case 31:
                        case 2:
                        case 10:
                        case 13:
                        case 21:
                        case 25:
                        case 28:
                            CanbusHandler.callSetWheel(CanbusHandler.this, getSettings(CanbusHandler.this).get(9, 18), getSettings(CanbusHandler.this).get(8, 0));
                            // The slots are read in the order applyAirParams stores them: 2, 6, 7,
                            // 5, 4, 3. Each value therefore returns to the argument position it
                            // was saved from.
                            CanbusHandler.applyAirParamsRaw(CanbusHandler.this, getSettings(CanbusHandler.this).get(2, 0), getSettings(CanbusHandler.this).get(6, 10), getSettings(CanbusHandler.this).get(7, 10), getSettings(CanbusHandler.this).get(5, 10), getSettings(CanbusHandler.this).get(4, 10), getSettings(CanbusHandler.this).get(3, 10));
                            break;
                        default:
                            break;
                    }
                }
                // Returning keeps the task scheduled; only the branch below, reached when the
                // counter hits 0, cancels it.
                return;
            }
            CanbusKeys.cancel(CanbusHandler.getScreenOffTask(CanbusHandler.this));
            screenOffCountdown = (byte) 8;
        }
    };
    /**
     * Posted once from in(). It writes the two 144 frames only while reversing, while the named
     * camera app is on top, or when the system property is true.
     */
    public Runnable fourCameraTask = new Runnable() {
        public void run() {
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 1, 38);
                ToolkitDev.writeMcu(227, 144, 4, 38, 0, 0, 0);
            }
        }
    };
    /**
     * Triggered by EQ-mode notifications; it moves the level one step through applyLevel.
     */
    public Runnable levelTask = new Runnable() {
        public void run() {
            CanbusHandler.refreshLevel(CanbusHandler.this);
        }
    };
    /**
     * Added as a periodic task only for lockState 25. It recomputes targetLevel from the source
     * volume and pushes a level step when the level or the mute state differs. Every 10th run also
     * steps the level, so the level keeps moving towards the target without a change event.
     */
    public Runnable levelUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            CanbusHandler.nextTick(CanbusHandler.this);
            if (CanbusHandler.getTick(CanbusHandler.this) == 10) {
                CanbusHandler.setTick(CanbusHandler.this, 0);
                CanbusHandler.stepLevelAfterTick(CanbusHandler.this);
            }
            // Only when tickLimit exceeds 100: every (tickLimit / 100)th run returns early. For
            // example, a tickLimit of 300 skips every third run.
            if (CanbusHandler.getTickLimit(CanbusHandler.this) > 100) {
                CanbusHandler.incrementRetry(CanbusHandler.this);
                if (CanbusHandler.getRetryCount(CanbusHandler.this) == (CanbusHandler.getTickLimit(CanbusHandler.this) / 100)) {
                    CanbusHandler.setRetryCount(CanbusHandler.this, 0);
                    return;
                }
            }
            int accOn = DataMain.sAccOn;
            int powerState = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // ACC off, MCU off or source mute all force the target to levelTable[0], which is 0.
            if (accOn == 0 || powerState == 0 || loopIndex == 1) {
                CanbusHandler.setTargetLevel(CanbusHandler.getLevelTable()[0]);
            } else {
                // The volume is clamped to the table range. For example, sVolSrc 40 uses index 36
                // and gives 30.
                CanbusHandler.setTargetLevel(CanbusHandler.getLevelTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
            }
            // Records the mute state in nightMode before the step, so applyLevel sets or clears
            // bit 7 according to the mute state just read.
            if (CanbusHandler.this.settings.volumeControl == 1 && (CanbusHandler.getCurrentLevel() != CanbusHandler.getTargetLevel() || CanbusHandler.getNightMode() != loopIndex)) {
                CanbusHandler.setNightMode(loopIndex);
                CanbusHandler.refreshLevel(CanbusHandler.this);
            }
        }
    };
    public int retryCountPlaceholderUnused;
    /**
     * Runs on reverse-gear events. Parameter 123 is 1 only when the 360 camera is disabled and the
     * host reports reversing; otherwise it is 0.
     */
    public Runnable powerTask = new Runnable() {
        public void run() {
            if (!CanbusFactory.isCamera360Enabled()) {
                if (DataMain.sHostBackcar == 1) {
                    CanbusFactory.sendParam(123, 1);
                } else {
                    CanbusFactory.sendParam(123, 0);
                }
            } else {
                CanbusFactory.sendParam(123, 0);
            }
        }
    };
    /**
     * Timer task that sends the clock frame only when the minute or the 12/24-hour setting
     * changes. The minute is the local time in milliseconds divided by 60000. Because lastMinute
     * and hour24Flag start at -1, the first run always sends.
     */
    public Runnable clockTask = new Runnable() {
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long timeInMillis = (time.toMillis(false) / 60000);
            // Despite its name, the flag is 1 when the system uses 12-hour format and 0 for
            // 24-hour.
            int hour24Flag = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (CanbusHandler.getLastMinute(CanbusHandler.this) != timeInMillis || CanbusHandler.getHour24Flag(CanbusHandler.this) != hour24Flag) {
                CanbusHandler.setLastMinute(CanbusHandler.this, timeInMillis);
                CanbusHandler.setHour24Flag(CanbusHandler.this, hour24Flag);
                byte year = (byte) time.year;
                byte month = (byte) time.month;
                byte day = (byte) time.monthDay;
                byte hour = (byte) time.hour;
                byte minute = (byte) time.minute;
                byte second = (byte) time.second;
                // In 12-hour mode, only hours above 12 are reduced: 15 becomes 3, while 12 and 0
                // stay unchanged.
                if (hour24Flag != 0 && hour > 12) {
                    hour = (byte) (hour - 12);
                }
                // Calendar.AM_PM is 0 before noon and 1 after; it becomes bit 7 of the last byte,
                // which also always carries bit 6 (64).
                int amPmIndex = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM);
                // Month is zero-based in Time, hence the +1. The byte casts keep (year − 2000)
                // modulo 256. The hour byte puts the 12-hour flag in bit 7 over the hour, so 3
                // o'clock in 12-hour mode gives 128 | 3 = 131.
                ToolkitDev.writeMcu(227, 198, 8, 1, (byte) (year - 2000), (byte) (month + 1), day, (byte) ((hour24Flag << 7) | hour & 255), (byte) (minute & 255), (byte) (second & 255), (byte) (((amPmIndex == 0 ? 0 : 1) << 7) | 64));
            }
        }
    };
    /**
     * The -1 starting values can never equal a real minute or flag, so the first clockTask run
     * always sends.
     */
    public long lastMinute = -1;
    public int hour24Flag = -1;
    /**
     * Holds the persisted settings in slots 1 to 10, read and written by the apply methods and
     * read by countdownTask; in() and out() call addTick and removeTick.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * slot2 selects the DelayedSender used for level updates in applyLevel.
     */
    public final int slot1 = 1, slot2 = 2, slot3 = 3, slot4 = 4, slot5 = 5, slot6 = 6, slot7 = 7, slot8 = 8, slot9 = 9, slot10 = 10;

    /**
     * The destination volume is 34 for lockState 25 and 18 for every other state.
     */
    @Override
    public void calcVolDst() {
        if (CanBusState.lockState != 25) {
            DataSound.sVolDst = 18;
        } else {
            DataSound.sVolDst = 34;
        }
    }

    /**
     * Status, camera and ACC tasks are registered only when the bus is enabled. The clock and
     * reverse tasks are registered unconditionally. For lockState 25, init() must run before the
     * periodic task and the first stepLevel, so the slot 2 sender exists when the first level is
     * sent.
     */
    @Override
    public void in() {
        this.mSph.addTick();
        if (CanBusState.isEnabled()) {
            CanbusFactory.addTimer(statusTask);
            EventRadio.NE_RADIO_FREQ.addNotify(statusTask, 1);
            CanbusFactory.postTask(fourCameraTask);
            EventMain.NE_ACC_ON.addNotify(screenOffTask, 1);
        }
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.keyControl = 1;
        config.climateControl = 1;
        config.infoControl = 1;
        config.volumeControl = 0;
        config.mediaControl = 0;
        config.radarControl = 0;
        if (CanBusState.lockState == 25) {
            config.volumeControl = 1;
            if (CanBusState.isEnabled()) {
                init();
                CanbusKeys.addPeriodic(levelUpdateTask);
                stepLevel();
                EventSound.NE_EQ_MODE.addNotify(levelTask, 1);
            }
        }
        CanbusFactory.addTimer(clockTask);
        EventMain.NE_BACKCAR.addNotify(powerTask, 1);
    }

    /**
     * Removes everything in() may have added, including the countdown that screenOffTask may have
     * started, whatever lockState was in effect.
     */
    @Override
    public void out() {
        this.mSph.removeTick();
        CanbusFactory.removeTimer(statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(statusTask);
        CanbusFactory.removeTask(fourCameraTask);
        CanbusFactory.removeTimer(clockTask);
        EventMain.NE_ACC_ON.removeNotify(screenOffTask);
        CanbusKeys.cancel(countdownTask);
        EventMain.NE_BACKCAR.removeNotify(powerTask);
        EventSound.NE_EQ_MODE.removeNotify(levelTask);
        CanbusKeys.removePeriodic(levelUpdateTask);
    }

    /**
     * Case 0 writes a press (1) and then a release (0) for the key in ints[0], with a 100 ms sleep
     * on the calling thread in between. Case 1005 shifts the value by 4: 2 becomes 6 and 7 becomes
     * 3.
     */
    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                if (intsOk(ints, 1)) {
                    ToolkitDev.writeMcu(227, 224, 2, ints[0], 1);
                    ToolkitApp.threadSleep(100L);
                    ToolkitDev.writeMcu(227, 224, 2, ints[0], 0);
                }
                break;
            case 1:
                if (intsOk(ints, 2)) {
                    ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                }
                break;
            case 2:
                // Cases 2 to 5 index ints directly, so they expect the array to hold at least 1,
                // 2, 6 and 1 values respectively.
                setVentSpeed(ints[0]);
                break;
            case 3:
                applyWheelParams(ints[0], ints[1]);
                break;
            case 4:
                applyAirParams(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                break;
            case 5:
                applyTempIndex(ints[0]);
                break;
            case 1005:
                if (ints != null && ints.length > 0) {
                    if (ints[0] <= 4) {
                        ToolkitDev.writeMcu(227, -124, 2, 1, ints[0] + 4);
                    } else {
                        ToolkitDev.writeMcu(227, -124, 2, 1, ints[0] - 4);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * data[offset] selects the frame type and payloads start at offset + 2; offset + 1 is not read
     * here, and length counts from offset.
     */
    @Override
    public void onHandle(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case -107: {
                // Edge-triggered on the mute byte. Going from 0 to non-zero while the source is
                // not muted sends a key 12 press and release. Going from 1 or 2 back to 0 while
                // muted sends them again. Parameter 111 is updated only on a change.
                int state = data[offset + 2] & 0xff;
                int previous = this.carMuteState;
                if (previous != state) {
                    if (state != 0) {
                        if (DataSound.sMuteSrc != 1) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                    } else if ((previous == 1 || previous == 2) && DataSound.sMuteSrc == 1) {
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                    }
                    CanbusFactory.sendParam(111, data[offset + 2] & 0xff);
                    this.carMuteState = state;
                }
                break;
            }
            // Only the low nibble of each of the two bytes is passed on.
            case 42:
                CanbusFactory.sendParam(29, data[offset + 2] & 0xf);
                CanbusFactory.sendParam(30, data[offset + 3] & 0xf);
                break;
            case 48:
                // The text is the payload after the two header bytes, decoded with the platform
                // default charset.
                CanbusFactory.showText(new String(data, offset + 2, length - 2));
                break;
            case 50: {
                byte type = data[offset + 2];
                int value1 = data[offset + 3] & 0xff;
                int value2 = data[offset + 4] & 0xff;
                int value3 = data[offset + 5] & 0xff;
                switch (type) {
                    case 1:
                        CanbusFactory.sendParam(104, value1);
                        break;
                    case 2:
                        // Hours, minutes and seconds are combined into seconds: 1, 2, 3 gives 3600
                        // + 120 + 3 = 3723.
                        CanbusFactory.sendParam(105, value1 * 3600 + value2 * 60 + value3);
                        break;
                    case 3:
                        // Text types take everything from offset + 3, starting with the byte also
                        // read as value1.
                        CanbusFactory.sendText(106, new String(data, offset + 3, length - 3));
                        break;
                    case 4:
                        CanbusFactory.sendText(107, new String(data, offset + 3, length - 3));
                        break;
                    case 5:
                        CanbusFactory.sendText(108, new String(data, offset + 3, length - 3));
                        break;
                    case 6:
                        CanbusFactory.sendText(109, new String(data, offset + 3, length - 3));
                        break;
                    case 7:
                        CanbusFactory.sendParam(110, value1);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 80: {
                // The top two bits give the mode and any non-zero mode arms reversing. For
                // example, 0xC5 gives mode 3 and a low nibble of 5. The & 3 mask discards the sign
                // bits from the byte shift.
                int mode = data[offset + 2] >> 6 & 3;
                HandlerCanbus.ArmBackCar(mode != 0 ? 1 : 0);
                CanbusFactory.sendParam(1013, data[offset + 2] >> 6 & 3);
                CanbusFactory.sendParam(121, data[offset + 2] >> 6 & 3);
                CanbusFactory.sendParam(122, data[offset + 2] & 0xf);
                CanbusFactory.sendParams(100, new int[]{data[offset + 3] >> 7 & 1});
                CanbusFactory.sendParam(101, data[offset + 3] >> 6 & 1);
                CanbusFactory.sendParam(102, data[offset + 3] >> 3 & 3);
                CanbusFactory.sendParam(103, data[offset + 3] & 3);
                break;
            }
            case 108:
                // The byte is passed signed, so values of 128 and above arrive as negative
                // numbers.
                CanbusFactory.sendParam(76, data[offset + 2]);
                break;
            case 32:
                if (CanBusState.isEnabled()) {
                    // The second payload byte is the press count; 0 means release (see handleKey).
                    handleKey(data[offset + 2] & 0xff, data[offset + 3] & 0xff);
                }
                break;
            case 33: {
                byte flags1 = data[offset + 2];
                byte flags2 = data[offset + 3];
                byte temp1 = data[offset + 4];
                byte temp2 = data[offset + 5];
                // Each bit of the two flag bytes becomes its own parameter; bits 4 of flags1 and 3
                // to 0 of flags2 are handled differently, with the low nibble of flags2 sent whole
                // as parameter 21.
                CanbusFactory.sendParam(10, flags1 >> 7 & 1);
                CanbusFactory.sendParam(11, flags1 >> 6 & 1);
                CanbusFactory.sendParam(12, flags1 >> 5 & 1);
                CanbusFactory.sendParam(13, flags1 >> 3 & 1);
                CanbusFactory.sendParam(14, flags1 >> 2 & 1);
                CanbusFactory.sendParam(15, flags1 >> 1 & 1);
                CanbusFactory.sendParam(65, flags1 & 1);
                CanbusFactory.sendParam(18, flags2 >> 7 & 1);
                CanbusFactory.sendParam(19, flags2 >> 6 & 1);
                CanbusFactory.sendParam(20, flags2 >> 5 & 1);
                CanbusFactory.sendParam(80, flags2 >> 4 & 1);
                CanbusFactory.sendParam(21, flags2 & 0xf);
                // The system property swaps which of the two signed temperature bytes goes to
                // parameters 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, temp2);
                    CanbusFactory.sendParam(28, temp1);
                } else {
                    CanbusFactory.sendParam(27, temp1);
                    CanbusFactory.sendParam(28, temp2);
                }
                // The extra bytes read depend on lockState. States 6 to 10 use offset + 6, while
                // every other state reads offset + 7 and offset + 8, so those frames must be at
                // least nine bytes long.
                switch (CanBusState.lockState) {
                    case 6:
                    case 7:
                    case 8:
                        CanbusFactory.sendParam(16, data[offset + 6] >> 2 & 1);
                        break;
                    case 9:
                    case 10:
                        CanbusFactory.sendParams(54, new int[]{data[offset + 6] >> 7 & 1});
                        CanbusFactory.sendParam(16, data[offset + 6] >> 2 & 1);
                        CanbusFactory.sendParam(38, data[offset + 6] >> 1 & 1);
                        break;
                    default:
                        CanbusFactory.sendParams(42, new int[]{data[offset + 7] >> 7 & 1});
                        CanbusFactory.sendParam(44, data[offset + 7] & 0xf);
                        CanbusFactory.sendParam(40, data[offset + 8] & 0xff);
                        break;
                }
                break;
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    // Front sensor steps are converted by toRadarDistance before display.
                    HandlerMain.radarFl(toRadarDistance(data[offset + 2] & 0xff));
                    HandlerMain.radarFml(toRadarDistance(data[offset + 3] & 0xff));
                    HandlerMain.radarFmr(toRadarDistance(data[offset + 4] & 0xff));
                    HandlerMain.radarFr(toRadarDistance(data[offset + 5] & 0xff));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    int distance1 = data[offset + 2] & 0xff;
                    int distance2 = data[offset + 3] & 0xff;
                    int distance3 = data[offset + 4] & 0xff;
                    int distance4 = data[offset + 5] & 0xff;
                    // All four rear distances at 0 hide the radar. Any change while not reversing
                    // shows it, sets radarnum to 4 and schedules the CommandPackets countdown.
                    if (distance1 == 0 && distance2 == 0 && distance3 == 0 && distance4 == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarRl != distance1 || CommandPackets.RadarRml != distance2 || CommandPackets.RadarRmr != distance3 || CommandPackets.RadarRr != distance4) && DataMain.sHostBackcar == 0) {
                        // show the radar briefly while not reversing
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                    // The readings are stored only after the comparison, so the next frame is
                    // compared with this one.
                    CommandPackets.RadarRl = distance1;
                    CommandPackets.RadarRml = distance2;
                    CommandPackets.RadarRmr = distance3;
                    CommandPackets.RadarRr = distance4;
                    HandlerMain.radarRl(toRadarDistance(distance1));
                    HandlerMain.radarRml(toRadarDistance(distance2));
                    HandlerMain.radarRmr(toRadarDistance(distance3));
                    HandlerMain.radarRr(toRadarDistance(distance4));
                }
                break;
            case 36: {
                byte doors = data[offset + 3];
                // When reverseFlag is set, bits 0 and 1 are swapped between parameters 1 and 2;
                // bits 2 to 5 always map the same way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doors & 1);
                    CanbusFactory.sendParam(2, doors >> 1 & 1);
                } else {
                    CanbusFactory.sendParam(1, doors >> 1 & 1);
                    CanbusFactory.sendParam(2, doors & 1);
                }
                CanbusFactory.sendParam(3, doors >> 2 & 1);
                CanbusFactory.sendParam(4, doors >> 3 & 1);
                CanbusFactory.sendParam(5, doors >> 4 & 1);
                CanbusFactory.sendParam(0, doors >> 5 & 1);
                break;
            }
            case 37:
                // Only bits 2 and 3 are passed on, giving a value from 0 to 3.
                CanbusFactory.sendParam(1040, data[offset + 2] >> 2 & 3);
                break;
            case 38:
                CanbusFactory.showAlert(data[offset + 2], data[offset + 3], true, 4600);
                break;
            case 39:
                if (CanBusState.isEnabled()) {
                    // The byte is sign and magnitude, not two's complement, so 0x80 (negative
                    // zero) gives the same result as 0.
                    int negative = data[offset + 2] & 0x80;
                    int value = data[offset + 2] & 0x7f;
                    if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                        // Bit 7 is the sign and the low 7 bits the magnitude. In this mode, 25
                        // becomes 1320 + 450 = 1770, with bit 28 set. A negative 25 gives 870.
                        HandlerMain.tempOut(((negative != 0 ? 1320 - value * 90 / 5 : value * 90 / 5 + 1320) / 10 * 10) | 0x10000000);
                    } else {
                        // Default mode: 25 gives 1250 and negative 25 gives 750; the values are
                        // centred on 1000 in steps of 10.
                        HandlerMain.tempOut(negative != 0 ? 1000 - value * 10 : value * 10 + 1000);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Maps a steering wheel key code to local key events for the current car type. */
    private void handleKey(int code, int count) {
        // Stored before any lookup, because findKeyIndex matches against lastKeyCode.
        lastKeyCode = code;
        switch (code) {
            // Step keys bypass the maps: the key is pressed count times and then released once.
            // For example, a count of 3 gives three presses of 7 and one release.
            case 60:
            case 129:
            case 138:
                repeatKey(7, count);
                return;
            case 61:
            case 130:
            case 139:
                repeatKey(8, count);
                return;
            case 62:
                repeatKey(31, count);
                return;
            case 63:
                repeatKey(30, count);
                return;
            default:
                break;
        }
        // For mapped keys, pressMappedKey treats any non-zero count as a press and 0 as a release.
        switch (CanBusState.lockState) {
            case 1:
            case 2:
                pressMappedKey(levelMapEu, findKeyIndex(levelMapEu), count);
                break;
            case 23:
            case 24:
            case 25: {
                int index = findKeyIndex(levelMapFord);
                // For lockState 23 to 25, codes 5 and 48 act on press only. They launch the voice
                // assistant when its audio is free, or else tap key 18. Other codes press only on
                // a count of exactly 1, so a count of 2 or more does nothing here.
                if (lastKeyCode != 5 && lastKeyCode != 48) {
                    if (count == 1) {
                        if (index < levelMapFord.length) {
                            CanbusKeys.sendKey(levelMapFord[index][1], 0);
                        }
                    } else if (count == 0) {
                        if (pressedIndex < levelMapFord.length && pressedIndex != 255) {
                            CanbusKeys.sendKey(levelMapFord[pressedIndex][1], 1);
                        }
                        pressedIndex = 255;
                    }
                } else if (count == 1) {
                    if (DataMain.sVaAudioOccupeid == 0) {
                        JumpPage.launchVoiceAssistant(DataMain.sVoicePkg);
                    } else {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                    }
                }
                break;
            }
            case 27:
                pressMappedKey(levelMapToyota, findKeyIndex(levelMapToyota), count);
                break;
            case 28:
            case 34:
                pressMappedKey(levelMapGm, findKeyIndex(levelMapGm), count);
                break;
            case 29:
                pressMappedKey(levelMapHonda, findKeyIndex(levelMapHonda), count);
                break;
            case 30:
                pressMappedKey(levelMapVw, findKeyIndex(levelMapVw), count);
                break;
            case 32:
                pressMappedKey(levelMapAudi, findKeyIndex(levelMapAudi), count);
                break;
            case 33:
                pressMappedKey(levelMapBmw, findKeyIndex(levelMapBmw), count);
                break;
            case 35: {
                int index = findKeyIndex(levelMapKia);
                // Code 18 acts on press only. It taps key 26 during phone states 3, 4 and 5 and
                // key 12 otherwise.
                if (lastKeyCode != 18) {
                    pressMappedKey(levelMapKia, index, count);
                } else if (count == 1) {
                    int uiMode = DataBt.sPhoneState;
                    if (uiMode != 3 && uiMode != 4 && uiMode != 5) {
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                    } else {
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                    }
                }
                break;
            }
            default:
                pressMappedKey(levelMapDefault, findKeyIndex(levelMapDefault), count);
                break;
        }
    }

    /** Returns the row of the last key code in the map (or its length) and remembers a match as pressed. */
    private int findKeyIndex(int[][] map) {
        // Linear search on column 0. In the default map, code 9 is found at row 8. An unknown code
        // returns map.length, which callers check before indexing. A lastKeyCode of 0 never
        // updates pressedIndex.
        int index = 0;
        while (index < map.length && map[index][0] != lastKeyCode) {
            index++;
        }
        if (index < map.length && lastKeyCode != 0) {
            pressedIndex = index;
        }
        return index;
    }

    /** A non-zero count presses the mapped key, zero releases the last pressed one. */
    private void pressMappedKey(int[][] map, int index, int count) {
        // A press uses the row found for this frame. A release uses pressedIndex from the earlier
        // press, so the release goes to the key that was pressed even if the release frame carries
        // another code. A release with nothing held sends nothing.
        if (count != 0) {
            if (index < map.length) {
                CanbusKeys.sendKey(map[index][1], 0);
            }
            return;
        }
        if (pressedIndex < map.length && pressedIndex != 255) {
            CanbusKeys.sendKey(map[pressedIndex][1], 1);
        }
        pressedIndex = 255;
    }

    /**
     * A count of 0 sends only the release.
     */
    private void repeatKey(int key, int count) {
        for (int i = 0; i < count; i++) {
            CanbusKeys.sendKey(key, 0);
        }
        CanbusKeys.sendKey(key, 1);
    }

    /**
     * Only sets the target; the level itself moves later through applyLevel, one step per call.
     */
    @Override
    public void vol2Ic(int volume) {
        if (CanBusState.isEnabled() && settings.volumeControl == 1) {
            targetLevel = levelTable[ToolkitMath.clamp(volume, 0, 36)];
        }
    }

    /**
     * Builds the 10-byte status frame: header 192 and 8, two source bytes from fillSourceInfo,
     * then six bytes depending on DataMain.sAppId. It is sent with 227 prepended as 11 ints. App
     * ids with no case leave bytes 4 to 9 at 0.
     */
    public final void sendStatus() {
        int[] data = new int[10];
        data[0] = 192;
        data[1] = 8;
        fillSourceInfo(data);
        switch (DataMain.sAppId) {
            case 1: {
                int frequency = DataRadio.sFreq;
                int preset = DataRadio.sChannel & 0xff;
                int band = DataRadio.sBand;
                // A band with no match leaves data[4] at 0.
                if (band == 65536) {
                    data[4] = 1;
                } else if (band == 65537) {
                    data[4] = 2;
                } else if (band == 65538) {
                    data[4] = 3;
                } else if (band == 0) {
                    data[4] = 17;
                } else if (band == 1) {
                    data[4] = 18;
                }
                // The frequency is sent low byte first, and the preset is folded into 1 to 6:
                // channel 7 gives 2.
                data[5] = frequency & 0xff;
                data[6] = frequency >> 8 & 0xff;
                data[7] = preset % 6 + 1;
                data[8] = 0;
                data[9] = 0;
                break;
            }
            case 2:
            case 5:
            case 6:
            case 7:
                data[4] = 0;
                data[5] = 0;
                data[6] = 0;
                data[7] = 0;
                data[8] = 0;
                data[9] = 0;
                break;
            case 4: {
                int track = DataDvd.sPlayTrack;
                data[4] = track >> 8 & 0xff;
                data[5] = track & 0xff;
                data[6] = 0;
                int time = DataDvd.sPlayTime;
                // The play time in seconds is split into hours, minutes and seconds: 3725 gives 1,
                // 2, 5.
                data[7] = time / 3600;
                data[8] = time % 3600 / 60;
                data[9] = time % 60;
                break;
            }
            case 8:
            case 9: {
                int track = DataMain.sTrack;
                data[4] = track >> 8 & 0xff;
                data[5] = track & 0xff;
                data[6] = 0;
                int time = DataMain.sPlayTime;
                data[7] = time / 3600;
                data[8] = time % 3600 / 60;
                data[9] = time % 60;
                break;
            }
            default:
                break;
        }
        int[] packet = new int[11];
        packet[0] = 227;
        for (int i = 0; i < 10; i++) {
            packet[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Writes the two source bytes at indexes 2 and 3. App id 4 with a device type other than 1, 2
     * or 3 leaves both bytes unchanged. Unlisted ids get 12 and 48.
     */
    public final void fillSourceInfo(int[] data) {
        if (data != null && data.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    data[2] = 1;
                    data[3] = 1;
                    break;
                case 2:
                    data[2] = 11;
                    data[3] = 0;
                    break;
                case 4: {
                    int storage = DataDvd.sDeviceType;
                    if (storage == 1) {
                        data[2] = 2;
                        data[3] = 19;
                    } else if (storage == 2 || storage == 3) {
                        data[2] = 8;
                        data[3] = 19;
                    }
                    break;
                }
                case 5:
                    data[2] = 7;
                    data[3] = 48;
                    break;
                case 6:
                    data[2] = 12;
                    data[3] = 34;
                    break;
                case 7:
                    data[2] = 6;
                    data[3] = 18;
                    break;
                case 8:
                case 10:
                    data[2] = 8;
                    data[3] = 19;
                    break;
                default:
                    data[2] = 12;
                    data[3] = 48;
                    break;
            }
        }
    }

    /**
     * Broadcasts parameter 98 and writes the slot only when the stored value differs. The MCU
     * frame shares header 198 with clockTask but has 2 as its first data byte, where the clock
     * uses 1.
     */
    public void setVentSpeed(int pValue) {
        ventSpeed = pValue;
        CanbusFactory.sendParam(98, pValue);
        if (this.mSph.get(1, 1) != ventSpeed) {
            this.mSph.put(1, ventSpeed);
        }
        ToolkitDev.writeMcu(227, 198, 8, 2, pValue, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The MCU frame carries the arguments in call order. The broadcasts map them as follows: first
     * to 112 (slot 2), second to 116 (slot 6), third to 117 (slot 7), fourth to 115 (slot 5),
     * fifth to 114 (slot 4) and sixth to 113 (slot 3). Slots are rewritten only on change.
     */
    public final void applyAirParams(int pWheel, int p2, int p3, int p4, int p5, int p6) {
        param1 = pWheel;
        param3 = p2;
        param2 = p3;
        param4 = p4;
        param5 = p5;
        param6 = p6;
        ToolkitDev.writeMcu(227, 199, 6, pWheel, p2, p3, p4, p5, p6);
        CanbusFactory.sendParam(112, param1);
        if (this.mSph.get(2, 0) != param1) {
            this.mSph.put(2, param1);
        }
        CanbusFactory.sendParam(117, param2);
        if (this.mSph.get(7, 10) != param2) {
            this.mSph.put(7, param2);
        }
        CanbusFactory.sendParam(116, param3);
        if (this.mSph.get(6, 10) != param3) {
            this.mSph.put(6, param3);
        }
        CanbusFactory.sendParam(113, param6);
        if (this.mSph.get(3, 10) != param6) {
            this.mSph.put(3, param6);
        }
        CanbusFactory.sendParam(114, param5);
        if (this.mSph.get(4, 10) != param5) {
            this.mSph.put(4, param5);
        }
        CanbusFactory.sendParam(115, param4);
        if (this.mSph.get(5, 10) != param4) {
            this.mSph.put(5, param4);
        }
    }

    public final void applyWheelParams(int pWheel, int pSource) {
        wheelIndex = pWheel;
        lastSource = pSource;
        // Packs the wheel into bits 0 to 6 and bit 0 of the source into bit 7: wheel 18 with
        // source 1 gives 146. Higher wheel bits and other source bits are dropped.
        ToolkitDev.writeMcu(227, 196, 1, pWheel & 0x7f | pSource << 7 & 0x80);
        CanbusFactory.sendParam(119, lastSource);
        CanbusFactory.sendParam(118, wheelIndex);
        if (this.mSph.get(9, 18) != wheelIndex) {
            this.mSph.put(9, wheelIndex);
        }
        if (this.mSph.get(8, 0) != lastSource) {
            this.mSph.put(8, lastSource);
        }
    }

    /**
     * Only broadcasts parameter 120 and persists slot 10; no MCU frame is written.
     */
    public final void applyTempIndex(int pIndex) {
        tempIndex = pIndex;
        CanbusFactory.sendParam(120, pIndex);
        if (this.mSph.get(10, 0) != tempIndex) {
            this.mSph.put(10, tempIndex);
        }
    }

    /**
     * Creates the slot 2 sender with a 100 ms delay, replacing any sender already in that slot.
     */
    public final void init() {
        senders.put(2, new DelayedSender(2, 100));
    }

    @Override
    public void register(IModuleCallback callback, int id, int extra) {
        if (id >= 0 && id < 124) {
            ModuleCallbackList.update(callback, id, CanBusState.values[id]);
        }
    }

    /**
     * Returns null for every request.
     */
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /** Converts a raw radar step into the display distance. */
    public final int toRadarDistance(int step) {
        // Step 1 is the closest and gives 0, and each further step adds 3 up to 9 for step 4; step
        // 0 and anything above 4 give 15.
        switch (step) {
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            default:
                return 15;
        }
    }

    /** Moves the current level one step towards the target and sends it. */
    public final synchronized void applyLevel() {
        // Synchronized so that the read-modify-write of currentLevel is serialized between
        // callers. Nothing is sent when volumeControl is 0 or ACC is off. For example, current 5
        // and target 8 send 6, or 134 when nightMode is 1. Levels stay at or below 30, so bit 7 is
        // free for the mute flag.
        if (this.settings.volumeControl == 0) {
            return;
        }
        if (DataMain.sAccOn == 0) {
            return;
        }
        int current = currentLevel;
        int target = targetLevel;
        if (current < target) {
            currentLevel = current + 1;
            tickCount = 0;
        } else if (current > target) {
            currentLevel = current - 1;
            tickCount = 0;
        } else {
            currentLevel = target;
        }
        if (nightMode == 1) {
            sendToModule(this.slot2, currentLevel | 128);
        } else {
            sendToModule(this.slot2, currentLevel & 127);
        }
    }

    /**
     * The entry point used by in(), the every-10th-run step and stepLevelAfterTick; it only
     * delegates to applyLevel.
     */
    public final void stepLevel() {
        applyLevel();
    }
}
