package module.canbus;

import module.sound.EventSound;

import module.main.HandlerMain;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.os.SystemClock;
import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CarDataNotifier;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import util.ToolkitMisc;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;

public class CanbusController3 extends BaseModule {
    /**
     * 37 levels indexed 0..36, rising from 0 to 63. The steps are 3 at first, then 2, then 1. For
     * example, index 24 gives 51.
     */
    public static final int[] levelTable = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    static final int CMD_VOLUME = 7;
    public static int cachedMode;
    public static int targetLevel;
    /**
     * Static, so it is shared by every instance and keyed by command id. It is empty until init()
     * registers the volume command.
     */
    public static final ConcurrentSparseArray<DelayedCommand> handlers = new ConcurrentSparseArray<>();
    public int TemCanKey = 255;
    public int TemCanKey2 = 255;
    public int counter;
    public int[][] cachedFrames = new int[5][];
    public int[][] cachedGroups = new int[15][];
    public int[] cachedValues = new int[7];
    public int CanKey = 0;
    public int[][] KeyCanKeyTable = {
            {1, 25},
            {2, 7},
            {3, 8},
            {4, 21},
            {5, 21},
            {6, 2},
            {7, 54},
            {8, 33},
            {9, 32},
            {10, 12},
            {11, 54},
            {12, 1},
            {13, 2},
            {14, 29},
            {15, 18},
            {16, 4},
            {17, 3},
            {18, 64},
            {19, 24},
            {20, 1},
            {21, 5},
            {32, 5},
            {33, 1},
            {34, 6},
            {35, 5},
            {36, 29},
            {37, 34},
            {38, 35},
            {39, 32},
            {40, 33},
            {41, 54},
            {42, 58},
            {43, 55},
            {48, 62},
    };
    public int CanKey2 = 0;
    public int[][] KeyCanKeyTable2 = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 2},
            {6, 18},
            {7, 26},
            {8, 13},
            {9, 12},
            {10, 6},
            {11, 5},
            {12, 29},
            {13, 18},
    };
    public int CanKey3 = 0;
    public int TemCanKey3 = 255;
    public int[][] KeyCanKeyTable3 = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {19, 34},
            {20, 35},
            {21, 6},
            {22, 29},
            {129, 7},
            {130, 8},
            {131, 3},
            {132, 4},
            {133, 3},
            {134, 4},
            {135, 25},
            {136, 2},
    };
    public Runnable modeSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while app 2 is current. Phone states 3..5 send 5, and any other state
            // sends 6.
            if (DataMain.sAppId == 2) {
                int phoneState = BtState.phoneState;
                if (phoneState == 3 || phoneState == 4 || phoneState == 5) {
                    ToolkitDev.writeMcu(227, 143, 3, 2, 5, 0);
                } else {
                    ToolkitDev.writeMcu(227, 143, 3, 2, 6, 0);
                }
            }
        }
    };
    public int lastLevelCode = 255;
    public Runnable levelChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // 255 is a sentinel, so the first run always sends. After that it sends only when the
            // app id changes: 11 gives 1, 13 gives 3, any other gives 4.
            if (CanbusController3.this.lastLevelCode == DataMain.sAppId) {
                return;
            }
            int appId = DataMain.sAppId;
            if (appId != 11) {
                if (appId != 13) {
                    ToolkitDev.writeMcu(227, 143, 3, 2, 4, 0);
                } else {
                    ToolkitDev.writeMcu(227, 143, 3, 2, 3, 0);
                }
            } else {
                ToolkitDev.writeMcu(227, 143, 3, 2, 1, 0);
            }
            CanbusController3.this.lastLevelCode = DataMain.sAppId;
        }
    };
    public int lastStateCode = 255;
    public Runnable stateChangeRunnable = new Runnable() {
        @Override
        public void run() {
            int last = CanbusController3.this.lastStateCode;
            int appId = DataMain.sAppId;
            if (last == appId) {
                return;
            }
            // Entering app 11 or 13 sends 1. Leaving either for another app sends 0. Moving
            // between two other apps sends nothing, and moving between 11 and 13 sends 1 again.
            if (appId != 11 && appId != 13) {
                if (last == 13 || last == 11) {
                    ToolkitDev.writeMcu(227, 202, 8, 0, 0, 0, 0, 0, 0, 0, 0);
                }
            } else {
                ToolkitDev.writeMcu(227, 202, 8, 1, 0, 0, 0, 0, 0, 0, 0);
            }
            CanbusController3.this.lastStateCode = DataMain.sAppId;
        }
    };
    public Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusController3.this.flushTargetLevel();
        }
    };
    public byte countdown = 15;
    public Runnable restartCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Restarts the countdown at 15, which also makes parseFrame ignore key frames until it
            // ends.
            CanbusKeys.schedule(CanbusController3.this.countdownRunnable);
            CanbusController3.this.countdown = (byte) 15;
        }
    };
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusController3 canbusController3 = CanbusController3.this;
            // The counter is decremented before the test, so a run starting at 15 sends on 14
            // passes (14 down to 1). The pass that reaches 0 cancels the timer and parks the
            // counter at 16. Only 16 lets key frames through.
            canbusController3.countdown = (byte) (canbusController3.countdown - 1);
            if (CanbusController3.this.countdown > 0) {
                // ACC 0 sends only this report and the 8, 1 command. ACC 1 also sends the
                // per-lock-state commands below. Any other ACC value sends only this report.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                int accOn = DataMain.sAccOn;
                if (accOn != 0) {
                    if (accOn == 1) {
                        ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                        switch (CanBusState.lockState) {
                            case 0:
                            case 4:
                                CanbusController3.this.sendFourValues(3, 2, 17, 2);
                                break;
                            case 1:
                                CanbusController3.this.sendFourValues(3, 2, 18, 2);
                                break;
                            case 2:
                            case 5:
                                CanbusController3.this.sendFourValues(3, 2, 18, 2);
                                break;
                            case 3:
                                CanbusController3.this.sendFourValues(3, 2, 19, 2);
                                break;
                            case 6:
                                CanbusController3.this.sendFourValues(3, 4, 1, 1);
                                break;
                            case 7:
                                CanbusController3.this.sendFourValues(3, 4, 2, 2);
                                break;
                            case 8:
                                CanbusController3.this.sendFourValues(3, 4, 1, 1);
                                break;
                            default:
                                // The outer switch covers 0..8, so this inner switch handles
                                // 17..19. Any other lock state sends nothing here.
                                switch (CanBusState.lockState) {
                                    case 17:
                                        CanbusController3.this.sendFourValues(3, 5, 1, 2);
                                        break;
                                    case 18:
                                        CanbusController3.this.sendFourValues(3, 5, 2, 2);
                                        break;
                                    case 19:
                                        ToolkitDev.writeMcu(227, 130, 2, 2, 2);
                                        break;
                                }
                        }
                        if (CanBusState.lockState == 13) {
                            ToolkitDev.writeMcu(227, 130, 2, 2, 1);
                        }
                        // Lock states 9..15 repeat the app-id code that levelChangeRunnable sends,
                        // but leave lastLevelCode unchanged.
                        switch (CanBusState.lockState) {
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                int appId = DataMain.sAppId;
                                if (appId != 11) {
                                    if (appId != 13) {
                                        ToolkitDev.writeMcu(227, 143, 3, 2, 4, 0);
                                        return;
                                    } else {
                                        ToolkitDev.writeMcu(227, 143, 3, 2, 3, 0);
                                        return;
                                    }
                                }
                                ToolkitDev.writeMcu(227, 143, 3, 2, 1, 0);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                return;
            }
            CanbusKeys.cancel(CanbusController3.this.countdownRunnable);
            CanbusController3.this.countdown = (byte) 16;
        }
    };
    public int threshold = 100;
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }

            CanbusController3.this.counter++;

            // Every tenth run re-reads the channel count through refreshValue().
            if (CanbusController3.this.counter == 10) {
                CanbusController3.this.counter = 0;
                CanbusController3.this.refreshValue();
            }

            // Only applies when threshold is above 100. Then every (threshold / 100)th run is
            // skipped. For example, with 300 one run in three returns early. At the default of 100
            // nothing is skipped.
            if (CanbusController3.this.threshold > 100) {
                CanbusController3.this.tickCount++;
                if (CanbusController3.this.tickCount == CanbusController3.this.threshold / 100) {
                    CanbusController3.this.tickCount = 0;
                    return;
                }
            }
            int accOn = DataMain.sAccOn;
            int mcuOn = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // Level 0 is used unless ACC and MCU are both on and loopIndex is not 1. The clamp
            // keeps the table index within 0..36.
            if (accOn != 0 && mcuOn != 0 && loopIndex != 1) {
                targetLevel = levelTable[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
            } else {
                targetLevel = levelTable[0];
            }
            if (CanbusController3.this.settings.volumeEnabled == 1) {
                int mode = cachedMode;
                int level = targetLevel;
            }
        }
    };
    public int tickCount = 0;

    /**
     * Coalesces value updates and sends the latest one after a delay.
     */
    public static class DelayedCommand implements Runnable {

        public int value;
        public boolean scheduled = false;
        public final int id;
        public final int delayMs;

        public DelayedCommand(int id, int delayMs) {
            this.id = id;
            this.delayMs = delayMs;
        }

        /**
         * Coalesces updates. Every call stores the newest value, but only the first call after a
         * send posts this runnable. For example, updates of 10, 12 and 15 within the delay produce
         * one send, carrying 15.
         */
        public void update(int newValue) {
            synchronized (this) {
                this.value = newValue;
                if (!scheduled) {
                    scheduled = true;
                    HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
                }
            }
        }

        @Override
        public void run() {
            // This holds the same monitor as update(), so the value that is sent and the cleared
            // flag stay consistent. An update that arrives after this block finishes posts a fresh
            // send.
            synchronized (this) {
                ToolkitDev.writeMcu(227, 132, 2, id, value);
                scheduled = false;
            }
        }
    }

    /**
     * Does nothing when no command is registered under the key, as before init() or when volume
     * was not enabled at startup.
     */
    public static void notifyHandler(int key, int value) {
        DelayedCommand command = handlers.get(key);
        if (command != null) {
            command.update(value);
        }
    }

    @Override
    public void calcVolDst() {
        // Only lock states 9 and 10 preset the filtered value, to 28. Other states leave it as is.
        switch (CanBusState.lockState) {
            case 9:
            case 10:
                DataSound.sVolDst = 28;
                return;
        }
    }

    @Override
    public void in() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.radarEnabled = 1;
        this.settings.carInfoEnabled = 1;
        this.settings.airPopupEnabled = 1;
        this.settings.keyEnabled = 0;
        this.settings.volumeEnabled = 0;
        this.settings.volumeSync = 0;
        this.settings.muteSync = 0;
        EventMain.NE_ACC_ON.addNotify(this.restartCountdownRunnable, 1);
        // Volume handling (init, polling and flush) is wired up only for lock states 2, 3, 5 and
        // 7, and only if CanbusState is already enabled when onInit runs.
        switch (CanBusState.lockState) {
            case 2:
            case 3:
            case 5:
            case 7:
                this.settings.volumeEnabled = 1;
                this.settings.volumeSync = 1;
                this.settings.muteSync = 0;
                if (CanBusState.isEnabled()) {
                    init();
                    CanbusKeys.post(this.pollRunnable);
                    EventSound.NE_VOL_SRC.addNotify(this.flushRunnable, 1);
                    break;
                }
                break;
            case 6:
                this.settings.packageNames = null;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                EventMain.NE_APP_ID.addNotify(this.levelChangeRunnable, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.modeSyncRunnable, 1);
                break;
            case 16:
                this.settings.keyEnabled = 1;
                EventMain.NE_APP_ID.addNotify(this.levelChangeRunnable, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.modeSyncRunnable, 1);
                break;
        }
        // stateChangeRunnable is registered for every lock state outside 9..18.
        switch (CanBusState.lockState) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                break;
            default:
                EventMain.NE_APP_ID.addNotify(this.stateChangeRunnable, 1);
                break;
        }
        if (CanBusState.lockState == 4 || CanBusState.lockState == 5) {
            this.settings.airPopupEnabled = 0;
        }
        // Portrait (orientation 1) always disables the air popup, whatever the lock state.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.airPopupEnabled = 0;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        if (what != 81) {
            if (what != 1029) {
                switch (what) {
                    case 0:
                        if (hasArgs(ints, 2)) {
                            ToolkitDev.writeMcu(227, 138, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 1:
                        if (hasArgs(ints, 1)) {
                            ToolkitDev.writeMcu(227, 144, 2, ints[0], 0);
                            return;
                        }
                        return;
                    case 2:
                        if (hasArgs(ints, 2)) {
                            ToolkitDev.writeMcu(227, 116, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 3:
                        if (hasArgs(ints, 2)) {
                            ToolkitDev.writeMcu(227, 113, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 4:
                        if (hasArgs(ints, 2)) {
                            ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 5:
                        if (hasArgs(ints, 2)) {
                            ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 6:
                        if (hasArgs(ints, 2)) {
                            ToolkitDev.writeMcu(227, 114, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    case 7:
                        if (intsOk(ints, 2)) {
                            ToolkitDev.writeMcu(227, 151, 2, ints[0], ints[1]);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            } else if (hasArgs(ints, 3)) {
                // Scales screen pixels to 0..1023 horizontally and 0..1000 vertically, then splits
                // each into high and low bytes. For example, x = 512 on a 1024-pixel screen gives
                // 511, which is sent as 1, 255.
                int width = (ints[1] * 1023) / ObjApp.getWidth();
                int height = (ints[2] * 1000) / ObjApp.getHeight();
                // In this path ints[0] == 0 sends flag 1 and ints[0] == 1 sends flag 0. That is
                // the opposite of the what == 81 path below, which passes raw coordinates.
                if (ints[0] == 0) {
                    ToolkitDev.writeMcu(227, 152, 6, 1, width >> 8, width & 255, height >> 8, height & 255, 0);
                    return;
                } else if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, 152, 6, 0, width >> 8, width & 255, height >> 8, height & 255, 0);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        // Needs at least three ints. Each coordinate is masked to 16 bits and sent high byte
        // first.
        if (ints == null || ints.length <= 2) {
            return;
        }
        if (ints[0] == 1) {
            ToolkitDev.writeMcu(227, 152, 6, 1, (ints[1] >> 8) & 255, ints[1] & 255, (ints[2] >> 8) & 255, ints[2] & 255, 0);
        } else if (ints[0] == 0) {
            ToolkitDev.writeMcu(227, 152, 6, 0, (ints[1] >> 8) & 255, ints[1] & 255, (ints[2] >> 8) & 255, ints[2] & 255, 0);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        // Always null. No state is served through this query.
        return null;
    }

    @Override
    public void onHandle(byte[] frame, int start, int length) {
        byte cmd = frame[start];
        if (cmd == 1) {
            this.CanKey2 = frame[start + 2] & 255;
            // find the key entry and remember it until release
            int index;
            for (index = 0; index < this.KeyCanKeyTable2.length; index++) {
                if (this.CanKey2 == this.KeyCanKeyTable2[index][0]) {
                    if (this.CanKey2 != 0) {
                        this.TemCanKey2 = index;
                    }
                    break;
                }
            }
            // Press (1) sends state 0 for the entry just matched. Release (0) sends state 1 for
            // the remembered entry and then clears it to 255. This way the release reaches the key
            // that was pressed, whatever code the release frame carries.
            int keyState = frame[start + 3] & 255;
            if (keyState == 1) {
                if (index < this.KeyCanKeyTable2.length) {
                    CanbusKeys.setKeyState(this.KeyCanKeyTable2[index][1], 0);
                }
            } else if (keyState == 0) {
                int selected = this.TemCanKey2;
                if (selected < this.KeyCanKeyTable2.length && selected != 255) {
                    CanbusKeys.setKeyState(this.KeyCanKeyTable2[selected][1], 1);
                }
                this.TemCanKey2 = 255;
            }
        } else if (cmd == 30) {
            HandlerMain.radarRl(CommandPackets.encodeDirection(frame[start + 2] & 255));
            HandlerMain.radarRml(CommandPackets.encodeDirection(frame[start + 3] & 255));
            HandlerMain.radarRmr(CommandPackets.encodeDirection(frame[start + 4] & 255));
            HandlerMain.radarRr(CommandPackets.encodeDirection(frame[start + 5] & 255));
        } else if (cmd == 64) {
            CarDataNotifier.sendParams(170, new int[]{(frame[start + 2] >> 5) & 3});
            CarDataNotifier.sendParam(171, (frame[start + 2] >> 4) & 1);
            CarDataNotifier.sendParam(172, (frame[start + 2] >> 2) & 1);
            CarDataNotifier.sendParams(173, new int[]{(frame[start + 3] >> 6) & 3});
            CarDataNotifier.sendParam(174, (frame[start + 3] >> 0) & 15);
            CarDataNotifier.sendParams(175, new int[]{(frame[start + 4] >> 7) & 1});
            CarDataNotifier.sendParam(176, (frame[start + 4] >> 6) & 1);
            CarDataNotifier.sendParam(177, (frame[start + 4] >> 5) & 1);
            CarDataNotifier.sendParam(178, (frame[start + 4] >> 3) & 3);
            CarDataNotifier.sendParam(179, (frame[start + 4] >> 1) & 3);
            CarDataNotifier.sendParam(180, (frame[start + 4] >> 0) & 1);
        } else if (cmd == 80) {
            CarDataNotifier.sendParams(153, new int[]{(frame[start + 2] >> 4) & 3});
            CarDataNotifier.sendParam(154, (frame[start + 2] >> 2) & 3);
            CarDataNotifier.sendParam(155, (frame[start + 2] >> 0) & 3);
        } else if (cmd == 82) {
            CarDataNotifier.sendParam(157, (frame[start + 2] >> 7) & 1);
            CarDataNotifier.sendParam(158, (frame[start + 3] >> 7) & 1);
            CarDataNotifier.sendParam(159, (frame[start + 4] >> 0) & 7);
        } else if (cmd == 90) {
            // Big-endian 16-bit words. Masking with 65280 removes the sign extension left by
            // shifting a signed byte. For example, bytes 0x01, 0x2C give 300, and 0xFF, 0xFF gives
            // 65535, not -1.
            CarDataNotifier.sendParam(160, ((frame[start + 2] << 8) & 65280) | (frame[start + 3] & 255));
            CarDataNotifier.sendParam(161, ((frame[start + 4] << 8) & 65280) | (frame[start + 5] & 255));
            CarDataNotifier.sendParam(162, ((frame[start + 6] << 8) & 65280) | (frame[start + 7] & 255));
            CarDataNotifier.sendParam(163, ((frame[start + 8] << 8) & 65280) | (frame[start + 9] & 255));
            CarDataNotifier.sendParams(164, new int[]{(frame[start + 11] & 255) | ((frame[start + 10] << 8) & 65280)});
            CarDataNotifier.sendParams(165, new int[]{(frame[start + 12] >> 6) & 3});
            CarDataNotifier.sendParam(166, (frame[start + 12] >> 4) & 3);
            CarDataNotifier.sendParam(167, (frame[start + 12] >> 3) & 1);
            CarDataNotifier.sendParam(168, (frame[start + 12] >> 2) & 1);
            CarDataNotifier.sendParam(169, (frame[start + 12] >> 1) & 1);
        } else if (cmd == 101) {
            CarDataNotifier.sendParam(1032, ToolkitMisc.makeInt(frame[start + 2], frame[start + 3]));
        } else if (cmd == 110) {
            // little-endian word values
            CarDataNotifier.sendParam(181, ((frame[start + 3] << 8) & 65280) | (frame[start + 2] & 255));
            CarDataNotifier.sendParam(182, ((frame[start + 5] << 8) & 65280) | (frame[start + 4] & 255));
            CarDataNotifier.sendParam(183, ((frame[start + 7] << 8) & 65280) | (frame[start + 6] & 255));
            CarDataNotifier.sendParams(184, new int[]{(frame[start + 8] & 255) | ((frame[start + 9] << 8) & 65280)});
            CarDataNotifier.sendParams(185, new int[]{(frame[start + 10] >> 4) & 15});
            CarDataNotifier.sendParam(186, (frame[start + 10] >> 0) & 15);
            CarDataNotifier.sendParams(187, new int[]{(frame[start + 11] >> 4) & 15});
            CarDataNotifier.sendParam(188, (frame[start + 11] >> 0) & 15);
        } else if (cmd == 16) {
            CarDataNotifier.sendParams(99, new int[]{frame[start + 2]});
            // Element 0 is the signed mode byte. Elements 1..6 are six byte pairs starting at
            // offset 3. All seven are dispatched on every frame; the comparison only skips writes
            // of an unchanged value.
            int[] values = this.cachedValues;
            if (values != null && values.length >= 7) {
                values[0] = frame[start + 2];
                for (int i = 1; i < 7; i = i + 1) {
                    int offset = (i - 1) * 2;
                    int bytesToShort = ToolkitMisc.makeInt(frame[start + 3 + offset], frame[start + 4 + offset]);
                    if (this.cachedValues[i] != bytesToShort) {
                        this.cachedValues[i] = bytesToShort;
                    }
                }
                ModuleCallbackList.update(CanBusState.callbacks, 103, this.cachedValues);
            }
        } else if (cmd == 17) {
            // Key frames are dropped while the countdown is running. The field starts at 15 and
            // the ACC notifier resets it to 15, so keys count only after a full countdown has
            // ended at 16.
            if (countdown == 16) {
                parseKeyFrame(frame[start + 2], frame[start + 3]);
            }
        } else if (cmd == 48) {
            // Payload bytes start at offset 2 and are decoded with the platform default charset.
            CarDataNotifier.sendText(new String(frame, start + 2, length - 2));
        } else if (cmd == 49) {
            if (CanBusState.isEnabled()) {
                int level = frame[start + 5] & 255;
                CarDataNotifier.sendParam(119, level);
                // The cached mode is kept within 0..63. Param 119 carries the raw unsigned byte.
                cachedMode = ToolkitMath.clamp(level, 0, 63);
                if (level == 1) {
                    cachedMode = 1;
                }
            }
            CarDataNotifier.sendParams(114, new int[]{(frame[start + 2] >> 4) & 15});
            CarDataNotifier.sendParam(115, (frame[start + 2] >> 0) & 15);
            CarDataNotifier.sendParams(116, new int[]{(frame[start + 3] >> 4) & 15});
            CarDataNotifier.sendParam(117, (frame[start + 3] >> 0) & 15);
            CarDataNotifier.sendParam(118, (frame[start + 4] >> 4) & 15);
            CarDataNotifier.sendParam(119, (frame[start + 5] >> 0) & 255);
            CarDataNotifier.sendParam(120, (frame[start + 6] >> 0) & 1);
        } else if (cmd == 25) {
            int frontLeft = frame[start + 2] & 255;
            int frontRight = frame[start + 3] & 255;
            int rearLeft = frame[start + 4] & 255;
            int rearRight = frame[start + 5] & 255;
            if (frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0) {
                HandlerMain.radar(0);
            } else if ((CommandPackets.RadarFl != frontLeft || CommandPackets.RadarFml != frontRight
                    || CommandPackets.RadarFmr != rearLeft || CommandPackets.RadarFr != rearRight)
                    && DataMain.sHostBackcar == 0) {
                HandlerMain.radar(1);
                // Sets the hide countdown before scheduling the hide runnable. A later change
                // restarts it at 4.
                CommandPackets.radarnum = 4;
                CanbusKeys.schedule(CommandPackets.countdownTask);
            }
            // The last-seen values are updated even while reversing. A change that arrives during
            // reverse therefore never raises the warning later. An all-zero frame always clears
            // it.
            CommandPackets.RadarFl = frontLeft;
            CommandPackets.RadarFml = frontRight;
            CommandPackets.RadarFmr = rearLeft;
            CommandPackets.RadarFr = rearRight;
            HandlerMain.radarFl(CommandPackets.encodeDirection(frame[start + 2] & 255));
            HandlerMain.radarFml(CommandPackets.encodeDirection(frame[start + 3] & 255));
            HandlerMain.radarFmr(CommandPackets.encodeDirection(frame[start + 4] & 255));
            HandlerMain.radarFr(CommandPackets.encodeDirection(frame[start + 5] & 255));
        } else if (cmd == 26) {
            byte b2 = frame[start + 2];
            CarDataNotifier.sendParam(17, (b2 >> 0) & 1);
            CarDataNotifier.sendParam(33, (b2 >> 1) & 1);
            CarDataNotifier.sendParam(35, (b2 >> 2) & 1);
            CarDataNotifier.sendParam(76, (b2 >> 3) & 1);
            if (CanBusState.isEnabled()) {
                int temp = frame[start + 3] & 255;
                int value;
                if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    // Bit 7 set marks a negative two's-complement byte. The default scale is 10
                    // per step around 1000, so 25 gives 1250 and 0xFB (-5) gives 950. With the
                    // property at 1 the step is 18 around 1320, and bit 28 is set to tag that
                    // scale.
                    value = ((temp & 0x80) != 0 ? 1320 - (256 - temp) * 18 : temp * 18 + 1320) | 0x10000000;
                } else {
                    value = (temp & 0x80) == 0 ? temp * 10 + 1000 : 1000 - (256 - temp) * 10;
                }
                HandlerMain.tempOut(value);
            }
        } else if (cmd == 27) {
            byte b2 = frame[start + 2];
            byte b3 = frame[start + 3];
            CarDataNotifier.sendParam(43, (b2 >> 4) & 1);
            CarDataNotifier.sendParam(78, (b2 >> 5) & 7);
            // Same coding as the clear-bit temperature case. b3 is signed, so bytes from 0x80 up,
            // and 30, fall through to -1.
            if (b3 != 0) {
                if (b3 == 31) {
                    CarDataNotifier.sendParam(40, -3);
                } else if (b3 >= 1 && b3 <= 29) {
                    CarDataNotifier.sendParam(40, (b3 & 255) + 35);
                } else {
                    CarDataNotifier.sendParam(40, -1);
                }
            } else {
                CarDataNotifier.sendParam(40, -2);
            }
            CarDataNotifier.sendParams(48, new int[]{(frame[start + 4] >> 7) & 1});
            CarDataNotifier.sendParam(46, (frame[start + 4] >> 6) & 1);
            CarDataNotifier.sendParam(47, (frame[start + 4] >> 5) & 1);
            CarDataNotifier.sendParam(44, (frame[start + 4] >> 0) & 15);
        } else if (cmd == 28) {
            byte byte4 = frame[start + 4];
            byte byte5 = frame[start + 5];
            byte byte6 = frame[start + 6];
            byte byte7 = frame[start + 7];
            byte byte8 = frame[start + 8];
            byte byte9 = frame[start + 9];
            CarDataNotifier.sendParams(98, new int[]{frame[start + 2]});
            // The byte at offset 2 selects the layout. Only 1 and 2 are decoded, and 98 is sent
            // for any value.
            if (frame[start + 2] == 1) {
                CarDataNotifier.sendParam(99, byte4);
                CarDataNotifier.sendParam(100, ToolkitMisc.makeInt(byte5, byte6));
                CarDataNotifier.sendParam(101, byte7 & 7);
                CarDataNotifier.sendParam(102, byte8 & 3);
            } else if (frame[start + 2] == 2) {
                CarDataNotifier.sendParam(105, byte4 & 255);
                CarDataNotifier.sendParam(106, byte5 & 255);
                CarDataNotifier.sendParam(107, byte6 & 255);
                CarDataNotifier.sendParam(108, byte7 & 1);
                CarDataNotifier.sendParam(109, (byte7 >> 1) & 1);
                CarDataNotifier.sendParam(110, (byte7 >> 4) & 1);
                CarDataNotifier.sendParam(111, (byte7 >> 5) & 1);
                CarDataNotifier.sendParam(112, ToolkitMisc.makeInt(byte8, byte9));
            }
        } else if (cmd == 32) {
            this.CanKey3 = frame[start + 2] & 255;
            int index;
            // Codes are read unsigned, so the entries 129..136 in KeyCanKeyTable3 can match. As with
            // KeyCanKeyTable2, a release sends state 1 to the entry saved on press.
            for (index = 0; index < this.KeyCanKeyTable3.length; index++) {
                if (this.CanKey3 == this.KeyCanKeyTable3[index][0]) {
                    if (this.CanKey3 != 0) {
                        this.TemCanKey3 = index;
                    }
                    break;
                }
            }
            int keyState = frame[start + 3] & 255;
            if (keyState == 1) {
                if (index < this.KeyCanKeyTable3.length) {
                    CanbusKeys.setKeyState(this.KeyCanKeyTable3[index][1], 0);
                }
            } else if (keyState == 0) {
                int selected = this.TemCanKey3;
                if (selected < this.KeyCanKeyTable3.length && selected != 255) {
                    CanbusKeys.setKeyState(this.KeyCanKeyTable3[selected][1], 1);
                }
                this.TemCanKey3 = 255;
            }
        } else if (cmd == 33) {
            // The byte at offset 8 is placed in bits 24..31 of params 125 and 127. Param 131
            // carries the same word without it. For example, a tag of 2 with bytes 0x00, 0x64
            // sends 0x02000064 and 100.
            int high = (frame[start + 8] & 255) << 24;
            CarDataNotifier.sendParam(125, ((frame[start + 2] & 255) << 8) | (frame[start + 3] & 255) | high);
            CarDataNotifier.sendParam(126, ((frame[start + 4] & 255) << 8) | (frame[start + 5] & 255));
            CarDataNotifier.sendParams(127, new int[]{high | (((frame[start + 6] & 255) << 8) | (frame[start + 7] & 255))});
            CarDataNotifier.sendParam(131, ((frame[start + 7] & 255) << 0) | ((frame[start + 6] & 255) << 8));
        } else if (cmd == 34) {
            int tag = (frame[start + 2] & 255) << 24;
            int word = ((frame[start + 3] & 255) << 8) | (frame[start + 4] & 255);
            // 0xFFFF is treated as 0 before the tag byte in bits 24..31 is merged in.
            if (word == 65535) {
                word = 0;
            }
            CarDataNotifier.sendParam(128, tag | word);
            CarDataNotifier.sendParam(132, frame[start + 2] & 255);
        } else if (cmd == 35) {
            int tag = (frame[start + 2] & 255) << 24;
            int word = ((frame[start + 3] & 255) << 8) | (frame[start + 4] & 255);
            if (word == 65535) {
                word = 0;
            }
            CarDataNotifier.sendParam(129, word | tag);
            // Five tagged big-endian words start at offset 5. A cache slot is replaced only when
            // sendCommand returns true, so each slot holds the last value it accepted, and it
            // starts as null.
            for (int i = 0; i < 5; i++) {
                int[] entry = {i, (frame[((i * 2) + start) + 6] & 255) | ((frame[((i * 2) + start) + 5] & 255) << 8) | tag};
                int[] cached = this.cachedFrames[i];
                if (CarDataNotifier.sendCommand(130, entry, cached)) {
                    this.cachedFrames[i] = entry;
                }
            }
        } else if (cmd == 36) {
            byte b17 = frame[start + 2];
            // reverseFlag swaps which of bits 7 and 6 goes to params 1 and 2. The other bits keep
            // fixed params.
            if (CanBusState.reverseFlag == 0) {
                CarDataNotifier.sendParam(2, (b17 >> 7) & 1);
                CarDataNotifier.sendParam(1, (b17 >> 6) & 1);
            } else {
                CarDataNotifier.sendParam(1, (b17 >> 7) & 1);
                CarDataNotifier.sendParam(2, (b17 >> 6) & 1);
            }
            CarDataNotifier.sendParam(4, (b17 >> 5) & 1);
            CarDataNotifier.sendParam(3, (b17 >> 4) & 1);
            CarDataNotifier.sendParam(5, (b17 >> 3) & 1);
        } else if (cmd == 38) {
            CarDataNotifier.sendParams(134, new int[]{(frame[start + 2] >> 7) & 1});
            CarDataNotifier.sendParam(135, (frame[start + 2] >> 4) & 3);
            CarDataNotifier.sendParam(136, (frame[start + 2] >> 2) & 3);
            CarDataNotifier.sendParam(137, (frame[start + 2] >> 0) & 3);
            CarDataNotifier.sendParams(138, new int[]{(frame[start + 3] >> 7) & 1});
            CarDataNotifier.sendParam(139, (frame[start + 3] >> 6) & 1);
            CarDataNotifier.sendParam(140, (frame[start + 3] >> 5) & 1);
            CarDataNotifier.sendParam(141, (frame[start + 3] >> 4) & 1);
            CarDataNotifier.sendParam(142, (frame[start + 3] >> 0) & 1);
            CarDataNotifier.sendParams(143, new int[]{(frame[start + 4] >> 7) & 1});
            CarDataNotifier.sendParam(144, (frame[start + 4] >> 6) & 1);
            CarDataNotifier.sendParam(145, (frame[start + 4] >> 5) & 1);
            CarDataNotifier.sendParam(146, (frame[start + 4] >> 4) & 1);
            CarDataNotifier.sendParam(147, (frame[start + 4] >> 3) & 1);
            CarDataNotifier.sendParam(148, (frame[start + 4] >> 0) & 7);
            CarDataNotifier.sendParams(149, new int[]{(frame[start + 5] >> 7) & 1});
            CarDataNotifier.sendParam(150, (frame[start + 5] >> 6) & 1);
            CarDataNotifier.sendParam(151, (frame[start + 5] >> 2) & 3);
            CarDataNotifier.sendParam(152, (frame[start + 5] >> 0) & 3);
        } else if (cmd == 39) {
            int tag = (frame[start + 2] & 255) << 24;
            // Fifteen tagged words, high byte first, start at offset 3. Each slot of cachedGroups
            // follows the same accept-then-cache rule as cachedFrames.
            for (int i = 0; i < 15; i++) {
                int[] entry = {i, (frame[((i * 2) + start) + 4] & 255) | ((frame[((i * 2) + start) + 3] & 255) << 8) | tag};
                int[] cached = this.cachedGroups[i];
                if (CarDataNotifier.sendCommand(133, entry, cached)) {
                    this.cachedGroups[i] = entry;
                }
            }
        } else if (cmd == 40) {
            byte byte2 = frame[start + 2];
            byte byte3 = frame[start + 3];
            byte byte4 = frame[start + 4];
            byte byte5 = frame[start + 5];
            byte byte6 = frame[start + 6];
            CarDataNotifier.sendParam(10, (byte2 >> 7) & 1);
            CarDataNotifier.sendParam(11, (byte2 >> 6) & 1);
            CarDataNotifier.sendParam(12, (byte2 >> 5) & 1);
            CarDataNotifier.sendParam(13, (byte2 >> 4) & 1);
            CarDataNotifier.sendParam(14, (byte2 >> 2) & 1);
            CarDataNotifier.sendParam(15, (byte2 >> 1) & 1);
            CarDataNotifier.sendParam(18, (byte3 >> 7) & 1);
            CarDataNotifier.sendParam(19, (byte3 >> 6) & 1);
            CarDataNotifier.sendParams(20, new int[]{(byte3 >> 5) & 1});
            CarDataNotifier.sendParam(77, (byte3 >> 5) & 7);
            CarDataNotifier.sendParam(21, byte3 & 15);
            // left/right temperatures swap when the property is set
            if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                // Bit 1 of byte6 selects the encoding. When it is clear, bytes are coded: 0 gives
                // -2, 31 gives -3, 1..29 gives the value plus 35 (1 gives 36, 29 gives 64), and
                // anything else gives -1. When it is set, the byte is sent unsigned, except 0
                // gives -2 and 0xFF gives -3.
                if ((byte6 >> 1 & 1) == 0) {
                    if (byte4 != 0) {
                        if (byte4 == 31) {
                            CarDataNotifier.sendParam(27, -3);
                        } else if (byte4 > 0 && byte4 <= 29) {
                            CarDataNotifier.sendParam(27, byte4 + 35);
                        } else {
                            CarDataNotifier.sendParam(27, -1);
                        }
                    } else {
                        CarDataNotifier.sendParam(27, -2);
                    }
                    if (byte5 != 0) {
                        if (byte5 == 31) {
                            CarDataNotifier.sendParam(28, -3);
                        } else if (byte5 > 0 && byte5 <= 29) {
                            CarDataNotifier.sendParam(28, byte5 + 35);
                        } else {
                            CarDataNotifier.sendParam(28, -1);
                        }
                    } else {
                        CarDataNotifier.sendParam(28, -2);
                    }
                } else {
                    if (byte4 != -1) {
                        if (byte4 != 0) {
                            CarDataNotifier.sendParam(27, byte4 & 255);
                        } else {
                            CarDataNotifier.sendParam(27, -2);
                        }
                    } else {
                        CarDataNotifier.sendParam(27, -3);
                    }
                    if (byte5 != -1) {
                        if (byte5 != 0) {
                            CarDataNotifier.sendParam(28, byte5 & 255);
                        } else {
                            CarDataNotifier.sendParam(28, -2);
                        }
                    } else {
                        CarDataNotifier.sendParam(28, -3);
                    }
                }
            } else if ((byte6 >> 1 & 1) == 0) {
                if (byte4 != 0) {
                    if (byte4 == 31) {
                        CarDataNotifier.sendParam(28, -3);
                    } else if (byte4 > 0 && byte4 <= 29) {
                        CarDataNotifier.sendParam(28, byte4 + 35);
                    } else {
                        CarDataNotifier.sendParam(28, -1);
                    }
                } else {
                    CarDataNotifier.sendParam(28, -2);
                }
                if (byte5 != 0) {
                    if (byte5 == 31) {
                        CarDataNotifier.sendParam(27, -3);
                    } else if (byte5 > 0 && byte5 <= 29) {
                        CarDataNotifier.sendParam(27, byte5 + 35);
                    } else {
                        CarDataNotifier.sendParam(27, -1);
                    }
                } else {
                    CarDataNotifier.sendParam(27, -2);
                }
            } else {
                if (byte4 != -1) {
                    if (byte4 != 0) {
                        CarDataNotifier.sendParam(28, byte4 & 255);
                    } else {
                        CarDataNotifier.sendParam(28, -2);
                    }
                } else {
                    CarDataNotifier.sendParam(28, -3);
                }
                if (byte5 != -1) {
                    if (byte5 != 0) {
                        CarDataNotifier.sendParam(27, byte5 & 255);
                    } else {
                        CarDataNotifier.sendParam(27, -2);
                    }
                } else {
                    CarDataNotifier.sendParam(27, -3);
                }
            }
            int bit2 = byte6 >> 2 & 1;
            CarDataNotifier.sendParams(67, new int[]{bit2});
            CarDataNotifier.sendParam(55, (byte6 >> 1) & 1);
            CarDataNotifier.sendParam(65, (byte6 >> 7) & 1);
            CarDataNotifier.sendParam(16, (byte6 >> 6) & 1);
            CarDataNotifier.sendParam(67, bit2);
        } else if (cmd == 41) {
            int carType = CanBusState.lockState;
            if (carType != 17 && carType != 18) {
                // Lock states 17 and 18 use the turn handler with the whole second byte. Other
                // lock states split it into the low 3 bits and bit 3.
                CarDataNotifier.handleKnob(frame[start + 2], frame[start + 3] & 7, (frame[start + 3] >> 3) & 1, 380);
            } else {
                CarDataNotifier.handleKnobTurn(frame[start + 2], frame[start + 3], false, 356);
            }
        }
    }

    private void parseKeyFrame(byte code, byte state) {
        // Orientation 1 is the portrait value of Android's Configuration, so this branch handles
        // every other orientation. Portrait is handled at the end.
        if (App.getInstance().getResources().getConfiguration().orientation != 1) {
            int appId = DataMain.sAppId;
            if (appId != 11 && appId != 13) {
                if (code != 4 && code != 5) {
                    if (code == 7) {
                        CarDataNotifier.sendParam(124, state);
                    } else {
                        if (CanBusState.isEnabled()) {
                            this.CanKey = code & 255;
                            int index = findKeyIndex();
                            // On press this sends state 0 then state 1 back to back, a full tap.
                            // The release frame sends nothing.
                            if (this.CanKey != 0 && state == 1 && index < this.KeyCanKeyTable.length) {
                                CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 0);
                                CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 1);
                            }
                            return;
                        }
                        // Codes above 3 become a pulse only when CanbusState is disabled. The
                        // enabled branch above always returns first.
                        if (code > 3) {
                            pulseCommand(code);
                        }
                    }
                } else {
                    CarDataNotifier.sendParam(123, state);
                }
            } else {
                int carType = CanBusState.lockState;
                if (carType != 9 && carType != 10 && carType != 11 && carType != 12 && carType != 13
                        && carType != 14 && carType != 15 && carType != 16) {
                    if (code != 4 && code != 5) {
                        if (code == 7) {
                            CarDataNotifier.sendParam(124, state);
                        } else {
                            // Codes 8, 9 and 16..18 are pulsed. Every other code goes through
                            // KeyCanKeyTable as a tap on press.
                            if (code != 8 && code != 9 && code != 16 && code != 17 && code != 18) {
                                this.CanKey = code & 255;
                                int index = findKeyIndex();
                                if (this.CanKey != 0 && state == 1 && index < this.KeyCanKeyTable.length) {
                                    CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 0);
                                    CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 1);
                                }
                                return;
                            }
                            pulseCommand(code);
                        }
                    } else {
                        CarDataNotifier.sendParam(123, state);
                    }
                } else if (code == 32 && state == 1) {
                    CanbusKeys.setKeyState(5, 0);
                    CanbusKeys.setKeyState(5, 1);
                    DataMain.sCmd.appId(0);
                } else if (code == 33 && state == 1) {
                    CanbusKeys.setKeyState(1, 0);
                    CanbusKeys.setKeyState(1, 1);
                } else if (code == 2 && state == 1) {
                    CanbusKeys.setKeyState(7, 0);
                    CanbusKeys.setKeyState(7, 1);
                } else if (code == 3 && state == 1) {
                    CanbusKeys.setKeyState(8, 0);
                    CanbusKeys.setKeyState(8, 1);
                } else if (code == 1 && state == 1) {
                    CanbusKeys.setKeyState(25, 0);
                    CanbusKeys.setKeyState(25, 1);
                } else if (code == 6 && state == 1) {
                    CanbusKeys.setKeyState(2, 0);
                    CanbusKeys.setKeyState(2, 1);
                } else if (code != 4 && code != 5) {
                    if (code == 7) {
                        CarDataNotifier.sendParam(124, state);
                    }
                } else {
                    CarDataNotifier.sendParam(123, state);
                }
            }
        } else if (CanBusState.isEnabled()) {
            this.CanKey = code & 255;
            int index = findKeyIndex();
            int keyCode = this.CanKey;
            if (keyCode == 2) {
                // Codes 2 and 3 treat the state byte as an unsigned repeat count. It sends that
                // many down states and then one up state, so a state of 3 gives three 0s followed
                // by a single 1.
                for (int n = 0; n < (state & 255); n++) {
                    CanbusKeys.setKeyState(7, 0);
                }
                CanbusKeys.setKeyState(7, 1);
                return;
            }
            if (keyCode == 3) {
                for (int n = 0; n < (state & 255); n++) {
                    CanbusKeys.setKeyState(8, 0);
                }
                CanbusKeys.setKeyState(8, 1);
                return;
            }
            int keyState = state & 255;
            if (keyState == 1) {
                if (index < this.KeyCanKeyTable.length) {
                    CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 0);
                }
                return;
            }
            if (keyState == 0) {
                // Release goes to the entry remembered by findKeyIndex() on press. 255 means
                // nothing is pending.
                int selected = this.TemCanKey;
                if (selected < this.KeyCanKeyTable.length && selected != 255) {
                    CanbusKeys.setKeyState(this.KeyCanKeyTable[selected][1], 1);
                }
                this.TemCanKey = 255;
            }
        }
    }

    // index of CanKey in KeyCanKeyTable, or KeyCanKeyTable.length when absent
    private int findKeyIndex() {
        // Side effect: a match on a nonzero code stores its index in TemCanKey for the next
        // release.
        int index;
        for (index = 0; index < this.KeyCanKeyTable.length; index++) {
            if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                if (this.CanKey != 0) {
                    this.TemCanKey = index;
                }
                break;
            }
        }
        return index;
    }

    @Override
    public void out() {
        // Undoes every registration made in onInit and stops a running countdown.
        CanbusKeys.removeTask(this.pollRunnable);
        EventSound.NE_VOL_SRC.removeNotify(this.flushRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.restartCountdownRunnable);
        CanbusKeys.cancel(this.countdownRunnable);
        EventMain.NE_APP_ID.removeNotify(this.levelChangeRunnable);
        EventMain.NE_APP_ID.removeNotify(this.stateChangeRunnable);
        BtNotifiers.phoneStateNotifier.removeNotify(this.modeSyncRunnable);
    }

    @Override
    public void vol2Ic(int value) {
        // The level changes only when the module is enabled and volume is on. Input outside 0..36
        // is clamped first.
        if (CanBusState.isEnabled() && this.settings.volumeEnabled == 1) {
            targetLevel = levelTable[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    /**
     * put() under the same key replaces any earlier DelayedCommand, so only one volume sender is
     * live.
     */
    public final void init() {
        handlers.put(CMD_VOLUME, new DelayedCommand(CMD_VOLUME, 100));
    }

    @Override
    public void register(IModuleCallback request, int what, int mask) {
        // Ids outside 0..188 are ignored and no reply is sent.
        if (what >= 0 && what < 189) {
            int values = CanBusState.slotValues[what];
            ModuleCallbackList.update(request, what, values);
        }
    }

    public final void refreshValue() {
        vol2Ic(DataSound.sVolSrc);
    }

    public final boolean hasArgs(int[] args, int minLength) {
        return args != null && args.length >= minLength;
    }

    /**
     * Blocks the calling thread for 100 ms between the on and off sends. Calling it from a frame
     * parser stalls parsing for that long.
     */
    public final void pulseCommand(int id) {
        ToolkitDev.writeMcu(227, 116, 2, id, 1);
        SystemClock.sleep(100);
        ToolkitDev.writeMcu(227, 116, 2, id, 0);
    }

    public final void sendFourValues(int first, int second, int third, int fourth) {
        // The nine values sent are the four arguments, the constant 3, then the bitwise complement
        // of each argument shifted left by two. For example, (3, 2, 17, 2) yields ~12, ~8, ~68,
        // ~8, which is -13, -9, -69, -9 as ints.
        ToolkitDev.writeMcu(227, 114, 9, first, second, third, fourth,
                3,
                ~(first << 2), ~(second << 2), ~(third << 2), ~(fourth << 2));
    }

    /**
     * Goes through the coalescing command, so a burst of timer ticks results in one send 100 ms
     * after the first tick.
     */
    public final synchronized void flushTargetLevel() {
        if (this.settings.volumeEnabled == 0) {
            return;
        }
        notifyHandler(CMD_VOLUME, targetLevel);
    }

}
