/*
 * Handles CAN bus traffic for the head unit. onHandle decodes each incoming frame by its first
 * byte into key events, parameter updates, radar levels or outside temperature, and every outgoing
 * frame is written to the MCU with 227 as its first value. in() and out() attach and detach the
 * queued, periodic and event-driven tasks. Only when CanBusState.lockState is 2 and the bus is
 * enabled does in() register the two DelayedCommand entries, start pollTask and send the current
 * levels. pollTask turns DataSound volume, fade and balance into static level fields and sends
 * them only when they change, plus a full resend every tenth run; sendClockInfo and clockTask
 * report the active source and the current time.
 */
package module.canbus;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.dvd.DataDvd;

import module.radio.EventRadio;
import module.radio.DataRadio;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;


import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;

import dev.ToolkitDev;

public class CanbusPanel extends BaseModule {
    /**
     * Keyed by command type (1 = fade/balance frame, 2 = volume frame). The entries are added only
     * by init(), so until then sendCommand and sendCommandValue find nothing and send nothing.
     * Being static, the registry is shared by every instance and is not cleared by out().
     */
    public static final ConcurrentSparseArray<DelayedCommand> commandRegistry = new ConcurrentSparseArray<>();

    /**
     * These static level fields are shared by all instances. seatHeatLevel and seatHeatState hold
     * the volume level and mute flag pollTask has just computed, and zoneCode holds the last
     * volume level that was sent. levelLeft and levelRight hold the fade and balance levels from
     * field2Ic, while zoneLevel and fanLevel hold the last ones sent.
     */
    public static int seatHeatState = 0;
    public static int seatHeatLevel = 0;
    public static int airMode = 0;
    public static int zoneCode = 0;
    public static int fanLevel = 0;
    public static int zoneLevel = 0;
    public static int levelLeft = 0;
    public static int levelRight = 0;
    /**
     * The key byte of the most recent frame 32, used as the search key in the active command
     * table.
     */
    public int lastCommand = 0;
    /**
     * Index of the matched row in the active command table, kept between frames so a later
     * action-0 frame can find it; 255 means no row is pending.
     */
    public int lastIndex = 255;
    /**
     * Counts pollTask runs; at 10 it is reset to 0 and refreshAll resends both level frames.
     */
    public int repeatCount;
    /**
     * Each row is {incoming key byte, key code passed to CanbusKeys.sendKey}, and rows are matched
     * by a linear search that stops at the first hit. This table is used for any lockState other
     * than 0, 1 and 10 to 13. The sibling tables below have the same rows and differ only in the
     * values for keys 48 to 59.
     */
    public int[][] defaultCommandMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {10, 56},
            {11, 56},
            {12, 6},
            {13, 35},
            {14, 34},
            {15, 25},
            {16, 26},
            {18, 13},
            {48, 25},
            {49, 1},
            {50, 38},
            {51, 24},
            {52, 55},
            {53, 24},
            {54, 21},
            {55, 54},
            {56, 18},
            {57, 3},
            {58, 4},
            {59, 0},
            {64, 25},
            {65, 3},
            {66, 4},
            {131, 4},
            {132, 3},
            {133, 67},
            {134, 68},
            {135, 25},
            {136, 2},
            {137, 12},
            {60, 7},
            {61, 8},
            {62, 81},
            {63, 80},
            {129, 7},
            {130, 8},
            {138, 7},
            {139, 8},
    };
    /**
     * Table used when lockState is 1.
     */
    public int[][] modeCommandMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {10, 56},
            {11, 56},
            {12, 6},
            {13, 35},
            {14, 34},
            {15, 25},
            {16, 26},
            {18, 13},
            {48, 18},
            {49, 1},
            {50, 1},
            {51, 58},
            {52, 55},
            {53, 29},
            {54, 21},
            {55, 54},
            {56, 18},
            {57, 3},
            {58, 4},
            {59, 0},
            {64, 25},
            {65, 3},
            {66, 4},
            {131, 4},
            {132, 3},
            {133, 67},
            {134, 68},
            {135, 25},
            {136, 2},
            {137, 12},
            {60, 7},
            {61, 8},
            {62, 81},
            {63, 80},
            {129, 7},
            {130, 8},
            {138, 7},
            {139, 8}
    };
    /**
     * Table used when lockState is 0.
     */
    public int[][] windCommandMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {10, 56},
            {11, 56},
            {12, 6},
            {13, 35},
            {14, 34},
            {15, 25},
            {16, 26},
            {18, 13},
            {48, 25},
            {49, 1},
            {50, 5},
            {51, 38},
            {52, 55},
            {53, 29},
            {54, 21},
            {55, 54},
            {56, 18},
            {57, 3},
            {58, 4},
            {59, 0},
            {64, 25},
            {65, 3},
            {66, 4},
            {131, 4},
            {132, 3},
            {133, 67},
            {134, 68},
            {135, 25},
            {136, 2},
            {137, 12},
            {60, 7},
            {61, 8},
            {62, 81},
            {63, 80},
            {129, 7},
            {130, 8},
            {138, 7},
            {139, 8}
    };
    /**
     * Table used when lockState is 10.
     */
    public int[][] sideCommandMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {10, 56},
            {11, 56},
            {12, 6},
            {13, 35},
            {14, 34},
            {15, 25},
            {16, 26},
            {18, 13},
            {48, -1},
            {49, -1},
            {50, 29},
            {51, -1},
            {52, 55},
            {53, -1},
            {54, 21},
            {55, 54},
            {56, 18},
            {57, 3},
            {58, 4},
            {59, -1},
            {64, 25},
            {65, 3},
            {66, 4},
            {131, 4},
            {132, 3},
            {133, 67},
            {134, 68},
            {135, 25},
            {136, 2},
            {137, 12},
            {60, 7},
            {61, 8},
            {62, 81},
            {63, 80},
            {129, 7},
            {130, 8},
            {138, 7},
            {139, 8}
    };
    /**
     * Table used when lockState is 11.
     */
    public int[][] airCommandMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {10, 56},
            {11, 56},
            {12, 6},
            {13, 35},
            {14, 34},
            {15, 25},
            {16, 26},
            {18, 13},
            {48, -1},
            {49, 3},
            {50, 18},
            {51, 25},
            {52, 55},
            {53, 29},
            {54, 21},
            {55, 75},
            {56, 54},
            {57, -1},
            {58, 4},
            {59, 0},
            {64, 25},
            {65, 3},
            {66, 4},
            {131, 4},
            {132, 3},
            {133, 67},
            {134, 68},
            {135, 25},
            {136, 2},
            {137, 12},
            {60, 7},
            {61, 8},
            {62, 81},
            {63, 80},
            {129, 7},
            {130, 8},
            {138, 7},
            {139, 8}
    };
    /**
     * Table used when lockState is 12.
     */
    public int[][] recircCommandMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {10, 56},
            {11, 56},
            {12, 6},
            {13, 35},
            {14, 34},
            {15, 25},
            {16, 26},
            {18, 13},
            {48, -1},
            {49, -1},
            {50, 29},
            {51, 3},
            {52, 4},
            {53, -1},
            {54, 54},
            {55, 18},
            {56, 6},
            {57, 9},
            {58, 55},
            {59, 21},
            {64, 25},
            {65, 3},
            {66, 4},
            {131, 4},
            {132, 3},
            {133, 67},
            {134, 68},
            {135, 25},
            {136, 2},
            {137, 12},
            {60, 7},
            {61, 8},
            {62, 81},
            {63, 80},
            {129, 7},
            {130, 8},
            {138, 7},
            {139, 8}
    };
    /**
     * Table used when lockState is 13.
     */
    public int[][] seatCommandMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {10, 56},
            {11, 56},
            {12, 6},
            {13, 35},
            {14, 34},
            {15, 25},
            {16, 26},
            {18, 13},
            {48, -1},
            {49, 3},
            {50, 1},
            {51, 25},
            {52, 55},
            {53, 29},
            {54, 21},
            {55, 54},
            {56, 18},
            {57, -1},
            {58, 4},
            {59, 0},
            {64, 25},
            {65, 3},
            {66, 4},
            {131, 4},
            {132, 3},
            {133, 67},
            {134, 68},
            {135, 25},
            {136, 2},
            {137, 12},
            {60, 7},
            {61, 8},
            {62, 81},
            {63, 80},
            {129, 7},
            {130, 8},
            {138, 7},
            {139, 8}
    };
    public int resetState = 0;
    /**
     * Queued by in() and also hooked to the radio-frequency notification, so a frequency change
     * resends the source frame.
     */
    public Runnable sendInfoTask = new Runnable() {
        @Override
        public void run() {
            sendClockInfo();
        }
    };
    public Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 144, 1, 39);
        }
    };
    /**
     * Countdown for retryTask; a byte is enough because it only ranges over 0 to 5.
     */
    public byte retryCount = 5;
    /**
     * Runs on the ACC-on notification. It re-arms the retry sequence by posting retryTask and
     * restoring the countdown to 5.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(retryTask);
            CanbusPanel.this.retryCount = (byte) 5;
            CanbusPanel.this.resetState = 0;
        }
    };
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            CanbusPanel canbusPanel = CanbusPanel.this;
            // The count is decremented before the test, so starting from 5 the runs that see 4, 3,
            // 2 and 1 write the ACC state (and the extra request when ACC is on), which makes at
            // most four writes per reset.
            canbusPanel.retryCount = (byte) (canbusPanel.retryCount - 1);
            if (CanbusPanel.this.retryCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 1, 41);
                    return;
                }
                return;
            }
            // The run that brings the count to 0 removes the task and restores 5, ready for the
            // next resetTask.
            CanbusKeys.removeTask(retryTask);
            CanbusPanel.this.retryCount = (byte) 5;
        }
    };
    /**
     * Sends the current local date and time as an 8-value payload with subtype 1.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            boolean is12Hour = !DateFormat.is24HourFormat(App.getInstance());
            // The high bit of the hour byte flags 12-hour display.
            int hour = (is12Hour ? 1 : 0) << 7 | now.hour;
            // Year is sent as an offset from 2000 and month as 1 to 12, because Time.month counts
            // from 0. Example: 12-hour display at 14:05 on the 3rd of March 2024 gives 24, 3, 3,
            // hour byte 128 | 14 = 142, then 5.
            ToolkitDev.writeMcu(227, 198, 8, 1, (byte) (now.year - 2000), (byte) (now.month + 1), (byte) now.monthDay, (byte) (hour & 255), (byte) now.minute, (byte) now.second, 1);
        }
    };
    /**
     * tickCount and tickLimit drive an optional skip inside pollTask, which is active only while
     * tickLimit is above 100.
     */
    public int tickCount = 0;
    public int tickLimit = 100;
    /**
     * Periodic poll added by in() only in lockState 2, and it does nothing while the bus is
     * disabled. Each run recomputes the volume and fade/balance levels and sends a frame only when
     * a value differs from the last one sent.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            CanbusPanel.nextRepeatCount(CanbusPanel.this);
            // nextRepeatCount increments first, so the tenth run sees 10, resets the count and
            // resends both level frames whatever their state.
            if (CanbusPanel.getRepeatCount(CanbusPanel.this) == 10) {
                CanbusPanel.setRepeatCount(CanbusPanel.this, 0);
                CanbusPanel.refreshAllOf(CanbusPanel.this);
            }
            if (CanbusPanel.getTickLimit(CanbusPanel.this) > 100) {
                CanbusPanel.nextTickCount(CanbusPanel.this);
                // nextTickCount increments before this comparison. With tickLimit 300, runs 1 and
                // 2 go on, and run 3 reaches 300 / 100 = 3, resets the count and returns, so every
                // third run is skipped.
                if (CanbusPanel.getTickCount(CanbusPanel.this) == CanbusPanel.getTickLimit(CanbusPanel.this) / 100) {
                    CanbusPanel.setTickCount(CanbusPanel.this, 0);
                    return;
                }
            }
            int accOn = DataMain.sAccOn;
            int mcuOn = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // When ACC is off, the MCU is off or DataSound.sMuteSrc is 1, the level is forced to
            // levelTable[0], which is 0.
            if (accOn == 0 || mcuOn == 0 || loopIndex == 1) {
                CanbusPanel.setSeatHeatLevel(CanbusPanel.getLevelTable()[0]);
            } else {
                int channelCount = DataSound.sVolSrc;
                // The volume is clamped to 0..36 before indexing the 37-entry table. Example: 36
                // maps to 35 and 10 maps to 10.
                CanbusPanel.setSeatHeatLevel(CanbusPanel.getLevelTable()[ToolkitMath.clamp(channelCount, 0, 36)]);
            }
            if (CanbusPanel.this.settings.volumeEnabled == 1) {
                // zoneCode stands for the last volume level sent. The frame goes out only when the
                // level or the mute flag has changed, and both are stored first because
                // sendSeatHeatState reads the static fields.
                if (CanbusPanel.getZoneCode() != CanbusPanel.getSeatHeatLevel() || CanbusPanel.getSeatHeatState() != loopIndex) {
                    CanbusPanel.setSeatHeatState(loopIndex);
                    CanbusPanel.zoneCode = CanbusPanel.getSeatHeatLevel();
                    CanbusPanel.refreshSeatHeatOf(CanbusPanel.this);
                }
            }
            if (CanbusPanel.this.settings.toneEnabled == 1) {
                // field2Ic ignores its argument, so passing null is allowed; it refreshes
                // levelLeft and levelRight from DataSound before they are compared with the last
                // values sent.
                CanbusPanel.this.field2Ic((int[]) null);
                if (CanbusPanel.getZoneLevel() != CanbusPanel.getLevelLeft() || CanbusPanel.getFanLevel() != CanbusPanel.getLevelRight()) {
                    CanbusPanel.setZoneLevel(CanbusPanel.getLevelLeft());
                    CanbusPanel.setFanLevel(CanbusPanel.getLevelRight());
                    CanbusPanel.refreshAirOf(CanbusPanel.this);
                }
            }
        }
    };
    /**
     * Volume lookup indexed 0..36: identity up to 35, with the last entry repeating 35.
     */
    public static final int[] levelTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 35};
    /**
     * Fade/balance lookup indexed 0..16. Example: 0→0, 2→3, 13→15, 16→20.
     */
    public static final int[] levelMap = {0, 1, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 19, 20};

    /**
     * Static accessors used by the anonymous tasks. The set* methods return the value they store,
     * and the next* methods return the old value and then add one.
     */
    public static Runnable getRetryTask(CanbusPanel canbusPanel) {
        return canbusPanel.retryTask;
    }

    public static int getTickLimit(CanbusPanel canbusPanel) {
        return canbusPanel.tickLimit;
    }

    public static int getTickCount(CanbusPanel canbusPanel) {
        return canbusPanel.tickCount;
    }

    public static int setTickCount(CanbusPanel canbusPanel, int i) {
        canbusPanel.tickCount = i;
        return i;
    }

    public static int nextTickCount(CanbusPanel canbusPanel) {
        int i = canbusPanel.tickCount;
        canbusPanel.tickCount = i + 1;
        return i;
    }

    public static int getSeatHeatLevel() {
        return seatHeatLevel;
    }

    public static int setSeatHeatState(int i) {
        seatHeatState = i;
        return i;
    }

    public static int getSeatHeatState() {
        return seatHeatState;
    }

    public static int setSeatHeatLevel(int i) {
        seatHeatLevel = i;
        return i;
    }

    public static int[] getLevelTable() {
        return levelTable;
    }

    public static int getZoneCode() {
        return zoneCode;
    }

    public static int setZoneLevel(int i) {
        zoneLevel = i;
        return i;
    }

    public static int getLevelLeft() {
        return levelLeft;
    }

    public static int getFanLevel() {
        return fanLevel;
    }

    public static int setFanLevel(int i) {
        fanLevel = i;
        return i;
    }

    public static int getLevelRight() {
        return levelRight;
    }

    public static int getZoneLevel() {
        return zoneLevel;
    }

    public static int getRepeatCount(CanbusPanel canbusPanel) {
        return canbusPanel.repeatCount;
    }

    public static int setRepeatCount(CanbusPanel canbusPanel, int i) {
        canbusPanel.repeatCount = i;
        return i;
    }

    public static int nextRepeatCount(CanbusPanel canbusPanel) {
        int i = canbusPanel.repeatCount;
        canbusPanel.repeatCount = i + 1;
        return i;
    }

    public static void refreshAirOf(CanbusPanel canbusPanel) {
        canbusPanel.sendAirState();
    }

    public static void refreshAllOf(CanbusPanel canbusPanel) {
        canbusPanel.refreshAll();
    }

    public static void refreshSeatHeatOf(CanbusPanel canbusPanel) {
        canbusPanel.sendSeatHeatState();
    }

    public static void runSendInfo(CanbusPanel canbusPanel) {
        canbusPanel.sendClockInfo();
    }

    /**
     * Coalesces repeated requests into one MCU write. The first schedule call posts the command
     * after delayMs, and later calls before it runs only overwrite the values, so the write
     * carries the latest ones. All methods are synchronized, so values set from another thread are
     * seen by run().
     */
    public static class DelayedCommand implements Runnable {
        public int arg1;
        public int arg2;
        public int arg3;
        public int arg4;
        public int arg5;
        public int arg6;
        public final int delayMs;
        /**
         * True from posting until run() finishes; while set, a further schedule call must not post
         * a second copy.
         */
        public boolean scheduled = false;
        public final int type;
        public int value;

        public DelayedCommand(int type, int delayMs) {
            this.type = type;
            this.delayMs = delayMs;
        }

        public synchronized void scheduleValue(int value) {
            this.value = value;
            if (!this.scheduled) {
                this.scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        /**
         * The parameters are declared in the order arg1, arg3, arg2, arg5, arg6, arg4, so the
         * second positional argument lands in arg3 and the third in arg2.
         */
        public synchronized void scheduleArgs(int arg1, int arg3, int arg2, int arg5, int arg6, int arg4) {
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.arg3 = arg3;
            this.arg4 = arg4;
            this.arg5 = arg5;
            this.arg6 = arg6;
            if (!this.scheduled) {
                this.scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // Type 2 writes the single-value volume frame. Every other type writes the 6-value
            // frame with arg3 and arg2 in the second and third places and three fixed 10s after
            // them.
            if (this.type == 2) {
                ToolkitDev.writeMcu(227, 196, 1, this.value);
                this.scheduled = false;
            } else {
                ToolkitDev.writeMcu(227, 199, 6, 0, this.arg3, this.arg2, 10, 10, 10);
                this.scheduled = false;
            }
        }
    }

    public static void sendCommand(int type, int course, int fanLv, int circle, int touch, int sloopFrontRight, int sloopRearRight) {
        DelayedCommand cmd = commandRegistry.get(type);
        if (cmd != null) {
            // course 0 becomes 1 and any other value becomes 0. Via scheduleArgs' parameter order,
            // fanLv ends up in arg3 and circle in arg2. Example: sendAirState with zoneLevel 3 and
            // fanLevel 5 writes 227,199,6,0,3,5,10,10,10.
            cmd.scheduleArgs(course == 0 ? 1 : 0, fanLv, circle, touch, sloopFrontRight, sloopRearRight);
        }
    }

    /**
     * Nothing is sent when the registry yields null for type, which is the case before init() has
     * run.
     */
    public static void sendCommandValue(int type, int value) {
        DelayedCommand cmd = commandRegistry.get(type);
        if (cmd != null) {
            cmd.scheduleValue(value);
        }
    }

    /**
     * The request, source and ACC hooks are added only while the bus is enabled, while clockTask
     * is always queued. Any lockState other than 2 leaves volume and tone disabled and returns
     * early, so init, polling and the first refresh are skipped.
     */
    @Override
    public void in() {
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.requestTask);
            CanbusFactory.addToQueueJ(this.sendInfoTask);
            EventRadio.NE_RADIO_FREQ.addNotify(this.sendInfoTask, 1);
            EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        }
        CanbusFactory.addToQueueJ(this.clockTask);
        if (CanBusState.lockState != 2) {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.keyEnabled = 1;
            this.settings.airEnabled = 1;
            this.settings.doorEnabled = 1;
            this.settings.volumeEnabled = 0;
            this.settings.toneEnabled = 0;
            this.settings.balanceEnabled = 0;
            return;
        }
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.keyEnabled = 1;
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        // lockState 2 turns on the volume and fade/balance paths that pollTask, sendSeatHeatState
        // and sendAirState check.
        this.settings.volumeEnabled = 1;
        this.settings.toneEnabled = 1;
        this.settings.balanceEnabled = 0;
        // init() must run before refreshAll, because refreshAll schedules through commandRegistry,
        // which is empty until init() fills it.
        if (CanBusState.isEnabled()) {
            init();
            CanbusKeys.addPeriodicTask(this.pollTask);
            refreshAll();
        }
    }

    /**
     * Undoes every registration in(), including the retryTask a reset may have posted. Removal is
     * attempted even for tasks in() did not add, and commandRegistry entries stay in place.
     */
    @Override
    public void out() {
        CanbusFactory.removeFromQueueJ(this.requestTask);
        CanbusFactory.removeFromQueueJ(this.sendInfoTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sendInfoTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusKeys.removeTask(this.retryTask);
        CanbusKeys.removePeriodicTask(this.pollTask);
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            // Command 0 forwards ints as the payload of an outgoing 245 frame, and it needs at
            // least two values. Example: {1, 2} is written as 227,245,2,1,2.
            case 0:
                if (ints != null && ints.length > 1) {
                    sendPacket(245, ints);
                    return;
                }
                return;
            // Command 1 sends the 8-value clock frame with subtype 2, carrying ints[0] and six
            // zeros.
            case 1:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 198, 8, 2, ints[0], 0, 0, 0, 0, 0, 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Builds {227, cmd, count, values...}. The count is the number of payload values, so an empty
     * array still sends the three-value header, and null sends nothing.
     */
    public final void sendPacket(int cmd, int... values) {
        if (values == null) {
            return;
        }
        int length = values.length;
        int[] data = new int[length + 3];
        data[0] = 227;
        data[1] = cmd;
        data[2] = length;
        for (int index = 0; index < length; index++) {
            data[index + 3] = values[index];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Only masks 0 to 98 are answered, with the matching CanBusState.slotValues entry; other masks
     * are ignored.
     */
    @Override
    public void register(IModuleCallback request, int mask, int obj) {
        if (mask >= 0 && mask < 99) {
            ModuleCallbackList.update(request, mask, CanBusState.slotValues[mask]);
        }
    }

    /**
     * frame[offset] selects the message type and the payload starts at offset + 2, while offset +
     * 1 and length are not read. Type 33 and type 36 are decoded even while the bus is disabled;
     * the other types return early in that state.
     */
    @Override
    public void onHandle(byte[] frame, int offset, int length) {
        int count = 0;
        switch (frame[offset]) {
            case 32:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Masked to 0..255 so the Java signed byte compares correctly against keys such as
                // 129 or 138.
                int key = frame[offset + 2] & 255;
                int mode = frame[offset + 3] & 255;
                this.lastCommand = key;
                // The eight keys here skip the tables. The mode byte acts as a repeat count: mode
                // 3 gives three sendKey calls with 0 and then one with 1.
                if (key == 129 || key == 138 || key == 60) {
                    while (count < (mode & 255)) {
                        CanbusKeys.sendKey(7, 0);
                        count++;
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                } else if (key == 130 || key == 139 || key == 61) {
                    while (count < (mode & 255)) {
                        CanbusKeys.sendKey(8, 0);
                        count++;
                    }
                    CanbusKeys.sendKey(8, 1);
                    return;
                } else if (key == 62) {
                    while (count < (mode & 255)) {
                        CanbusKeys.sendKey(31, 0);
                        count++;
                    }
                    CanbusKeys.sendKey(31, 1);
                    return;
                } else if (key == 63) {
                    while (count < (mode & 255)) {
                        CanbusKeys.sendKey(30, 0);
                        count++;
                    }
                    CanbusKeys.sendKey(30, 1);
                    return;
                } else {
                    // Look the key up in the table for the current car type:
                    // action 1 presses the mapped key, action 0 releases the last pressed one.
                    switch (CanBusState.lockState) {
                        case 0: {
                            // The search below is the same in every lockState branch: a hit stores
                            // its row in lastIndex, and a miss leaves index at the table length,
                            // so nothing is sent for a press.
                            int index = 0;
                            while (true) {
                                int[][] table = this.windCommandMap;
                                if (index < table.length) {
                                    if (this.lastCommand != table[index][0]) {
                                        index++;
                                    } else {
                                        if (this.lastCommand != 0) {
                                            this.lastIndex = index;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // On an action-0 frame the search has already run, so if that frame's
                            // key is in the table lastIndex points to its row; otherwise the row
                            // saved by the earlier action-1 frame is used. Example: press key 5
                            // (row 4) and then release key 0 both send code 18 with 1.
                            int action = mode & 255;
                            if (action == 1) {
                                if (index < this.windCommandMap.length) {
                                    CanbusKeys.sendKey(this.windCommandMap[index][1], 0);
                                }
                            } else if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.windCommandMap.length && last != 255) {
                                    CanbusKeys.sendKey(this.windCommandMap[last][1], 1);
                                }
                                // Cleared after every action-0 frame, so a second action-0 frame
                                // without a matching key sends nothing.
                                this.lastIndex = 255;
                            }
                            return;
                        }
                        case 1: {
                            int index = 0;
                            while (true) {
                                int[][] table = this.modeCommandMap;
                                if (index < table.length) {
                                    if (this.lastCommand != table[index][0]) {
                                        index++;
                                    } else {
                                        if (this.lastCommand != 0) {
                                            this.lastIndex = index;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int action = mode & 255;
                            if (action == 1) {
                                if (index < this.modeCommandMap.length) {
                                    CanbusKeys.sendKey(this.modeCommandMap[index][1], 0);
                                }
                            } else if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.modeCommandMap.length && last != 255) {
                                    CanbusKeys.sendKey(this.modeCommandMap[last][1], 1);
                                }
                                this.lastIndex = 255;
                            }
                            return;
                        }
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        default: {
                            int index = 0;
                            while (true) {
                                int[][] table = this.defaultCommandMap;
                                if (index < table.length) {
                                    if (this.lastCommand != table[index][0]) {
                                        index++;
                                    } else {
                                        if (this.lastCommand != 0) {
                                            this.lastIndex = index;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int action = mode & 255;
                            if (action == 1) {
                                if (index < this.defaultCommandMap.length) {
                                    CanbusKeys.sendKey(this.defaultCommandMap[index][1], 0);
                                }
                            } else if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.defaultCommandMap.length && last != 255) {
                                    CanbusKeys.sendKey(this.defaultCommandMap[last][1], 1);
                                }
                                this.lastIndex = 255;
                            }
                            return;
                        }
                        case 10: {
                            int index = 0;
                            while (true) {
                                int[][] table = this.sideCommandMap;
                                if (index < table.length) {
                                    if (this.lastCommand != table[index][0]) {
                                        index++;
                                    } else {
                                        if (this.lastCommand != 0) {
                                            this.lastIndex = index;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int action = mode & 255;
                            if (action == 1) {
                                if (index < this.sideCommandMap.length) {
                                    CanbusKeys.sendKey(this.sideCommandMap[index][1], 0);
                                }
                            } else if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.sideCommandMap.length && last != 255) {
                                    CanbusKeys.sendKey(this.sideCommandMap[last][1], 1);
                                }
                                this.lastIndex = 255;
                            }
                            return;
                        }
                        case 11: {
                            int index = 0;
                            while (true) {
                                int[][] table = this.airCommandMap;
                                if (index < table.length) {
                                    if (this.lastCommand != table[index][0]) {
                                        index++;
                                    } else {
                                        if (this.lastCommand != 0) {
                                            this.lastIndex = index;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int action = mode & 255;
                            if (action == 1) {
                                if (index < this.airCommandMap.length) {
                                    CanbusKeys.sendKey(this.airCommandMap[index][1], 0);
                                }
                            } else if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.airCommandMap.length && last != 255) {
                                    CanbusKeys.sendKey(this.airCommandMap[last][1], 1);
                                }
                                this.lastIndex = 255;
                            }
                            return;
                        }
                        case 12: {
                            int index = 0;
                            while (true) {
                                int[][] table = this.recircCommandMap;
                                if (index < table.length) {
                                    if (this.lastCommand != table[index][0]) {
                                        index++;
                                    } else {
                                        if (this.lastCommand != 0) {
                                            this.lastIndex = index;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int action = mode & 255;
                            if (action == 1) {
                                if (index < this.recircCommandMap.length) {
                                    CanbusKeys.sendKey(this.recircCommandMap[index][1], 0);
                                }
                            } else if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.recircCommandMap.length && last != 255) {
                                    CanbusKeys.sendKey(this.recircCommandMap[last][1], 1);
                                }
                                this.lastIndex = 255;
                            }
                            return;
                        }
                        case 13: {
                            int index = 0;
                            while (true) {
                                int[][] table = this.seatCommandMap;
                                if (index < table.length) {
                                    if (this.lastCommand != table[index][0]) {
                                        index++;
                                    } else {
                                        if (this.lastCommand != 0) {
                                            this.lastIndex = index;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int action = mode & 255;
                            if (action == 1) {
                                if (index < this.seatCommandMap.length) {
                                    CanbusKeys.sendKey(this.seatCommandMap[index][1], 0);
                                }
                            } else if (action == 0) {
                                int last = this.lastIndex;
                                if (last < this.seatCommandMap.length && last != 255) {
                                    CanbusKeys.sendKey(this.seatCommandMap[last][1], 1);
                                }
                                this.lastIndex = 255;
                            }
                            return;
                        }
                    }
                }
            case 33:
                // Each flag is one bit of the byte masked after the shift, so the sign extension
                // of a Java byte cannot leak in. Example: 0xA0 gives param 10 = 1, 53 = 0 and 12 =
                // 1.
                byte b = frame[offset + 2];
                CanbusFactory.sendParam(10, (b >> 7) & 1);
                CanbusFactory.sendParam(53, (b >> 6) & 1);
                CanbusFactory.sendParam(12, (b >> 5) & 1);
                CanbusFactory.sendParam(13, (b >> 3) & 1);
                CanbusFactory.sendParam(14, (b >> 2) & 1);
                CanbusFactory.sendParam(65, (b >> 0) & 1);
                byte b2 = frame[offset + 3];
                CanbusFactory.sendParam(18, (b2 >> 7) & 1);
                CanbusFactory.sendParam(19, (b2 >> 6) & 1);
                CanbusFactory.sendParam(20, (b2 >> 5) & 1);
                // The low four bits give a value from 0 to 15.
                CanbusFactory.sendParam(21, (b2 >> 0) & 15);
                // When the system property is true, the two temperature bytes swap between params
                // 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, frame[offset + 5] & 255);
                    CanbusFactory.sendParam(28, frame[offset + 4] & 255);
                    return;
                }
                CanbusFactory.sendParam(27, frame[offset + 4] & 255);
                CanbusFactory.sendParam(28, frame[offset + 5] & 255);
                return;
            // Rear sensors, from left to middle-left, middle-right and right, each converted by
            // toCanbusLevel.
            case 34:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                HandlerMain.radarRl(toCanbusLevel(frame[offset + 2] & 255));
                HandlerMain.radarRml(toCanbusLevel(frame[offset + 3] & 255));
                HandlerMain.radarRmr(toCanbusLevel(frame[offset + 4] & 255));
                HandlerMain.radarRr(toCanbusLevel(frame[offset + 5] & 255));
                return;
            case 35:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                int first = frame[offset + 2] & 255;
                int second = frame[offset + 3] & 255;
                int third = frame[offset + 4] & 255;
                int fourth = frame[offset + 5] & 255;
                // All four front bytes at zero clears the radar display.
                if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                    HandlerMain.radar(0);
                } else if (((CommandPackets.RadarFl != first) | (CommandPackets.RadarFml != second) | (CommandPackets.RadarFmr != third) | (CommandPackets.RadarFr != fourth)) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.postTask(CommandPackets.countdownTask);
                }
                // The values are stored whichever branch ran, including the all-zero case, so the
                // next comparison is against this frame.
                CommandPackets.RadarFl = first;
                CommandPackets.RadarFml = second;
                CommandPackets.RadarFmr = third;
                CommandPackets.RadarFr = fourth;
                HandlerMain.radarFl(toCanbusLevel(frame[offset + 2] & 255));
                HandlerMain.radarFml(toCanbusLevel(frame[offset + 3] & 255));
                HandlerMain.radarFmr(toCanbusLevel(frame[offset + 4] & 255));
                HandlerMain.radarFr(toCanbusLevel(frame[offset + 5] & 255));
                return;
            // Bits 5, 4 and 3 and 2 go to params 0, 5, 4 and 3. Bits 0 and 1 go to params 1 and 2
            // unless CanBusState.reverseFlag is nonzero, in which case they are swapped.
            case 36:
                byte b3 = frame[offset + 3];
                CanbusFactory.sendParam(0, (b3 >> 5) & 1);
                CanbusFactory.sendParam(5, (b3 >> 4) & 1);
                CanbusFactory.sendParam(4, (b3 >> 3) & 1);
                CanbusFactory.sendParam(3, (b3 >> 2) & 1);
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b3 >> 0) & 1);
                    CanbusFactory.sendParam(2, (b3 >> 1) & 1);
                    return;
                }
                CanbusFactory.sendParam(1, (b3 >> 1) & 1);
                CanbusFactory.sendParam(2, (b3 >> 0) & 1);
                return;
            case 39:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Signed byte in steps of 10, offset by 1000.
                if (((frame[offset + 2] & 255) & 128) != 0) {
                    // 1000 - (255 - (v - 1)) * 10 equals 1000 - (256 - v) * 10. Example: 0xFE
                    // (254) gives 980, and 25 on the other branch gives 1250.
                    HandlerMain.tempOut(1000 - (255 - ((frame[offset + 2] & 255) - 1)) * 10);
                    return;
                } else {
                    HandlerMain.tempOut((frame[offset + 2] & 255) * 10 + 1000);
                    return;
                }
            case 41:
                CanBusState.isEnabled();
                return;
            default:
                return;
        }
    }

    /**
     * Maps a raw sensor byte to a display level: 1→0, 2→3, 3→6, 4→9, and 0 or any other value→15.
     */
    public final int toCanbusLevel(int i) {
        switch (i) {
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

    /**
     * Maximum volume: 36 when lockState is 2, otherwise 18.
     */
    @Override
    public void calcVolDst() {
        if (CanBusState.lockState != 2) {
            DataSound.sVolDst = 18;
        } else {
            DataSound.sVolDst = 36;
        }
    }

    @Override
    public void vol2Ic(int value) {
        if (CanBusState.isEnabled() && this.settings.volumeEnabled == 1) {
            // Same clamp and lookup as pollTask, but it only stores the level; pollTask decides
            // whether to send it.
            seatHeatLevel = levelTable[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    /**
     * values is not read. The levels come from DataSound.sFadeSrc and jitterLimit through levelMap.
     * Example: a lineWidth of 2 gives levelLeft 3.
     */
    @Override
    public void field2Ic(int[] values) {
        // sFadeSrc and sBalSrc are clamped to 0..16, the index range of levelMap.
        if (CanBusState.isEnabled() && this.settings.toneEnabled == 1) {
            levelLeft = levelMap[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            levelRight = levelMap[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    /**
     * Both commands use a 100 ms coalescing delay. put replaces any earlier entries, so a repeated
     * in() discards pending state held in the old objects.
     */
    public final void init() {
        commandRegistry.put(1, new DelayedCommand(1, 100));
        commandRegistry.put(2, new DelayedCommand(2, 100));
    }

    /**
     * Sends both level frames unconditionally, subject to their own enable and ACC checks.
     */
    public final void refreshAll() {
        sendSeatHeatState();
        sendAirState();
    }

    public final synchronized void sendSeatHeatState() {
        if (this.settings.volumeEnabled == 0) {
            return;
        }
        if (DataMain.sAccOn == 0) {
            return;
        }
        // Bit 7 carries the mute flag and the low seven bits carry the level. Example: level 20
        // gives 148 when seatHeatState is 1 and 20 otherwise.
        if (seatHeatState == 1) {
            sendCommandValue(2, seatHeatLevel | 128);
        } else {
            sendCommandValue(2, seatHeatLevel & 127);
        }
    }

    public final synchronized void sendAirState() {
        if (this.settings.toneEnabled == 0) {
            return;
        }
        // airMode is passed as course, so it becomes 1 in the frame's arg1 when it is 0. The three
        // 10s land in arg4 to arg6, which the DelayedCommand write does not read.
        sendCommand(1, airMode, zoneLevel, fanLevel, 10, 10, 10);
    }

    /**
     * Builds a 10-value source frame, {192, 8, two source bytes from fillClockBytes, six detail
     * bytes}, and writes it prefixed with 227. Detail bytes left unset by the source switch stay
     * 0, which covers sAppId 3 and any value not listed.
     */
    public final void sendClockInfo() {
        int[] data = new int[10];
        data[0] = 192;
        data[1] = 8;
        fillClockBytes(data);
        switch (DataMain.sAppId) {
            case 1:
                // Despite their names, time holds the radio frequency, date the channel and date2
                // the band.
                int time = DataRadio.sFreq;
                int date = DataRadio.sChannel & 255;
                int date2 = DataRadio.sBand;
                // A band value not listed leaves data[4] at 0.
                if (date2 == 65536) {
                    data[4] = 1;
                } else if (date2 == 65537) {
                    data[4] = 2;
                } else if (date2 == 65538) {
                    data[4] = 3;
                } else if (date2 == 0) {
                    data[4] = 17;
                } else if (date2 == 1) {
                    data[4] = 18;
                }
                // The frequency is sent little-endian. Example: 10170 (0x27BA) gives 186 then 39.
                data[5] = time & 255;
                data[6] = (time >> 8) & 255;
                // The channel is folded into 1..6. Example: channel 7 gives 2.
                data[7] = (date % 6) + 1;
                data[8] = 0;
                data[9] = 0;
                break;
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
            // The track number is sent high byte first, and play time in seconds becomes hours,
            // minutes and seconds. Example: track 300 and 3725 s give 1, 44, 0, 1, 2, 5.
            case 4:
                int time2 = DataDvd.sPlayTrack;
                data[4] = (time2 >> 8) & 255;
                data[5] = time2 & 255;
                data[6] = 0;
                int origin = DataDvd.sPlayTime;
                data[7] = origin / 3600;
                data[8] = (origin % 3600) / 60;
                data[9] = origin % 60;
                break;
            case 8:
            case 9:
                int time3 = DataMain.sTrack;
                data[4] = (time3 >> 8) & 255;
                data[5] = time3 & 255;
                data[6] = 0;
                int origin2 = DataMain.sPlayTime;
                data[7] = origin2 / 3600;
                data[8] = (origin2 % 3600) / 60;
                data[9] = origin2 % 60;
                break;
        }
        // Prepends 227 to the 10 data values, making an 11-value write.
        int[] packet = new int[11];
        packet[0] = 227;
        for (int index = 0; index < 10; index++) {
            packet[index + 1] = data[index];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Sets packet[2] and packet[3] from the active source (DataMain.sAppId). sAppId 3, 9 and any
     * value not listed fall to default.
     */
    public final void fillClockBytes(int[] packet) {
        if (packet == null || packet.length < 3) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                packet[2] = 1;
                packet[3] = 1;
                break;
            case 2:
                packet[2] = 11;
                packet[3] = 0;
                break;
            case 3:
            case 9:
            default:
                packet[2] = 12;
                packet[3] = 48;
                break;
            // For sAppId 4 the pair depends on the DVD device type. Types 2 and 3 give the same
            // pair, and any other type leaves both bytes as they were.
            case 4:
                int second = DataDvd.sDeviceType;
                if (second == 1) {
                    packet[2] = 2;
                    packet[3] = 19;
                    break;
                } else if (second == 2) {
                    packet[2] = 8;
                    packet[3] = 19;
                    break;
                } else if (second == 3) {
                    packet[2] = 8;
                    packet[3] = 19;
                    break;
                } else {
                    break;
                }
            case 5:
                packet[2] = 7;
                packet[3] = 48;
                break;
            case 6:
                packet[2] = 12;
                packet[3] = 34;
                break;
            case 7:
                packet[2] = 6;
                packet[3] = 18;
                break;
            case 8:
            case 10:
                packet[2] = 8;
                packet[3] = 19;
                break;
        }
    }
}
