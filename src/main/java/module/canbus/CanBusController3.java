/*
 * Decodes and answers one CAN-bus adapter protocol for the head unit. Incoming serial chunks go to
 * onReceive, which gathers them in a fixed buffer, checks each frame's inverted-sum checksum,
 * acknowledges the frame and hands the command bytes to parseFrame. parseFrame turns them into key
 * events, climate, radar, door and vehicle parameters, page switches and volume ducking. Outgoing
 * traffic goes either through ToolkitDev.writeMcu or through sendPacket, which appends the same
 * kind of checksum. onInit reads CanBusState.lockState once to choose feature flags and to
 * register the Runnable fields on timers, tickers, queues and notifiers, and onRelease removes
 * them, so those Runnables fire only between the two calls. Volume sync runs from pollingTask and
 * syncTask through sendCurrentValue into the coalescing DelayedSend that init() must have created
 * first.
 */
package module.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import android.util.Log;

import app.App;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import module.canbus.analysis.Type1Xp1Data;

import app.ToolkitApp;
import app.ObjApp;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.radio.EventRadio;
import module.radio.DataRadio;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import app.sound.EqChannels;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import util.EventUtil;

import dev.DataDev;
import dev.ToolkitDev;

import util.log.LogType;

/**
 * Instance fields carry parser, key and page state for one connection, while the static volume and
 * setting fields are shared, so every instance reads and overwrites the same values.
 */
public class CanBusController3 extends BaseModule implements IReceiver
{
    /**
     * Last values applied by setSettingOne, setSettingTwo and setSettingThree after clamping, kept
     * in step with the MCU write and the persisted copy in mSph.
     */
    public static int settingOne;
    public static int settingTwo;
    public static int settingThree;
    /**
     * currentIndex is the level the bus last reported in a frame 39 whose length byte is 8,
     * clamped to 0..30; currentValue is the level wanted from the local source volume. pollingTask
     * calls sendCurrentValue whenever the two differ.
     */
    public static int currentIndex;
    public static int currentValue;
    /**
     * Indexed by slotIndex in sendSlotPacket, which first checks the index against this array's
     * length; with the empty array set in the static block that check fails and no slot packet is
     * written.
     */
    public static int[] slotValues;
    /**
     * Maps a source volume 0..36 to a bus level: indices 0..30 map to themselves and 31..36 all
     * map to 30, so volume 34 is sent as 30. Every lookup clamps to 0..36 first because the table
     * has exactly 37 entries.
     */
    public static final int[] levelTable;
    /**
     * Coalescing senders keyed by id. Only id 0 is created, by init(), and sendDelayed drops
     * values for an id with no entry, so volume sync has no effect until init() has run.
     */
    public static final ConcurrentSparseArray<DelayedSend> pendingSends = new ConcurrentSparseArray<>();
    /**
     * Row index into the matching key table of the last matched key code, or 255 when none is
     * remembered. A state-0 frame uses it to send action 1 for that same row even if its own code
     * differs, then resets it to 255.
     */
    public int TemCanKey = 255;
    public int TemCanKey2 = 255;
    public int TemCanKey3 = 255;
    /**
     * Each table row is {bus key code, local key code}; the decoder scans column 0 linearly and
     * sends column 1. With the empty tables set here the lookups find no row and only the
     * hard-coded key cases in parseFrame produce keys.
     */
    public int CanKey = 0;
    public int[][] KeyCanKeyTable = {};
    public int CanKey2 = 0;
    public int[][] KeyCanKeyTable2 = {};
    public int CanKey3 = 0;
    public int[][] KeyCanKeyTable3 = {};
    /**
     * Last bit 0 of frame 36's first data byte; that frame acts only when the bit changes.
     */
    public int lastFlag = 0;
    /**
     * Last level byte of frame 64. Starting at -1 makes the first frame count as a change unless
     * its byte is 0xFF, which also reads as -1.
     */
    public int lastLevel = -1;
    /**
     * Set when frame 36 or 64 opened the page itself; only then may the later off signal close it
     * with key 6.
     */
    public boolean wasActive = false;
    /**
     * High nibble of the last frame 65 sub 4 seen on lockState 81; volume is ducked or restored
     * only when it changes.
     */
    public int duckState = 0;
    /**
     * Receive assembly area for onReceive. bufferLength counts valid bytes from index 0, scanPos
     * is the next index to test for a frame header, and frameEnd is 0 when no frame is pending or
     * else the checksum index of a frame whose tail has not arrived, counted from the buffer start
     * after compaction.
     */
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    public int scanPos = 0;
    public int frameEnd = 0;
    /**
     * Set once frame 125 sub 8 delivers a steering angle; from then on frame 38 is ignored, so the
     * angle comes from one frame type only.
     */
    public boolean ready = false;
    /**
     * Remaining countdownTask runs before the next status report; resendTask sets it to 4.
     */
    public int countdown = 0;
    /**
     * Runs from queue J and on every radio frequency change. Each run lowers countdown by one,
     * stopping at 0, and outside lockState 68 also repeats one MCU write. On a run where countdown
     * is 0 it calls sendStatusReport on lockState 68 or Type1Xp1Data.CarDisNormal39 otherwise.
     * Trace: after resendTask sets 4, runs take it to 3, 2, 1 and 0 and the fourth run reports;
     * while it stays at 0 every later run reports again.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            final CanBusController3 controller = CanBusController3.this;
            final int remaining = controller.countdown;
            if (remaining > 0) {
                controller.countdown = remaining - 1;
            }
            if (CanBusState.lockState != 68) {
                ToolkitDev.writeMcu(227, 144, 2, 65, 2);
            }
            if (controller.countdown == 0) {
                if (CanBusState.lockState == 68) {
                    controller.sendStatusReport();
                }
                else {
                    Type1Xp1Data.CarDisNormal39();
                }
            }
        }
    };
    /**
     * Fires on timerD and timerE notifications. It sends the volume at once through sendSpeedLimit
     * on lockState 68 or Type1Xp1Data.CarDisVolume6 otherwise, then sets countdown to 4 so
     * countdownTask holds the next status report back for four of its runs.
     */
    public Runnable resendTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.lockState == 68) {
                CanBusController3.this.sendSpeedLimit();
            }
            else {
                Type1Xp1Data.CarDisVolume6();
            }
            CanBusController3.this.countdown = 4;
        }
    };
    /**
     * Lock-out counter for repeated key frames: a state-1 frame is accepted only while it is 0,
     * acceptance sets it to 1 and starts timeoutTask, and it returns to 0 on a state-0 frame of
     * the table path or when timeoutTask expires.
     */
    public byte tickCounter = 0;
    /**
     * Timer that ends the key lock-out. Starting from 1 after an accepted frame, its eleventh run
     * raises tickCounter to 12, above 11, so it removes itself and resets the counter to 0.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            final CanBusController3 controller = CanBusController3.this;
            if (++controller.tickCounter > 11) {
                CanbusKeys.removeTimer(controller.timeoutTask);
                controller.tickCounter = 0;
            }
        }
    };
    /**
     * Pushes currentValue to the bus on every timerD notification; registered only in the
     * lockState cases that turn volume sync on.
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            CanBusController3.this.sendCurrentValue();
        }
    };
    /**
     * Persists the three settings under keys 1, 2 and 3; onInit reads them back with default 0 and
     * the setters store only values that differ from what is saved.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int typeOne;
    public final int typeTwo;
    public final int typeThree;
    /**
     * Source volume saved when ducking starts in frame 65 sub 4 and restored when ducking ends.
     */
    public int savedVolume;
    public Runnable cameraCheck;
    public Runnable modeCheck;
    /**
     * Last absolute position of knob 2 from frame 41; prepareTask resets it to 0 on ACC on, so the
     * first position after start-up is measured from 0.
     */
    public int lastCount;
    public byte repeatCount;
    public Runnable prepareTask;
    public Runnable repeatTask;
    public Runnable clockTask;
    /**
     * Last DataSound.sNaviSoundOn seen by sourceTask; sourceTask and lightTask both place it in
     * bit 7 of the same MCU byte.
     */
    public int lightState;
    public Runnable sourceTask;
    /**
     * 1 while BtState.phoneState is 3, 4 or 5 and 0 otherwise, as set by lightTask; both tasks
     * place it in bit 6 of that shared byte.
     */
    public int lastSourceState;
    public Runnable lightTask;
    public String titleText;
    public String artistText;
    /**
     * posX, posY, direction, slotIndex, navActive and brightFlag feed sendSlotPacket; navActive
     * also pauses headingTask while non-zero.
     */
    public int posY;
    public int posX;
    public int direction;
    public int routeDistance;
    public int routeTime;
    public int slotIndex;
    public int navActive;
    public int brightFlag;
    public int lastSlot;
    public final Runnable resetNavTask;
    /**
     * headingDegrees is the last folded GPS angle; sector and lastSector start at 255 so the first
     * computed sector always differs and is written.
     */
    public float headingDegrees;
    public int lastSector;
    public int sector;
    public Runnable headingTask;
    public Runnable trackTask;
    /**
     * Set by sendValues id 3; while true, enableTask repeats two MCU writes on every tick.
     */
    public boolean isEnabled;
    public Runnable enableTask;
    /**
     * Bit 1 of the status byte in frame 37, updated only on change; its changes drive page opening
     * and closing, and modeCheck reopens the page when the back-car state clears while it is still
     * 1.
     */
    public int activeFlag;
    /**
     * Bit 1 of the latest frame 37 status byte, written on every such frame; frame 35 hides the
     * radar view only while it is 0.
     */
    public int lastMode;
    /**
     * True when this class opened the car UI or aux page from frame 37 or modeCheck; only then
     * does a drop of activeFlag send key 6.
     */
    public boolean autoStarted;
    /**
     * Ticks of emptyPacketTask to stay silent; sendValues id 4 sets it to 1.
     */
    public int pendingCount;
    public Runnable queryTask;
    public Runnable emptyPacketTask;
    public Runnable refreshTask;
    /**
     * App id last handled by stateTask; starting at -1 makes the first run write unless
     * DataMain.sAppId is itself -1.
     */
    public int lastAppId;
    public Runnable stateTask;
    /**
     * When threshold is above 100, pollingTask skips every (threshold / 100)-th run, counted in
     * counter; at the initial 100 nothing is skipped.
     */
    public int threshold;
    public Runnable pollingTask;
    public int counter;
    
    /**
     * Builds every Runnable up front; each captures this instance, and none runs until onInit
     * registers it on a timer, ticker, queue or notifier.
     */
    public CanBusController3() {
        this.typeOne = 1;
        this.typeTwo = 2;
        this.typeThree = 3;
        this.savedVolume = 0;
        // Queue H task: while the camera package checked here is on top, or the system property is
        // true, it repeats one MCU write on each run.
        this.cameraCheck = new Runnable() {
            @Override
            public void run() {
                if (JumpPage.isAppTop("com.valdetra.fourcamera2")
                        || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                    ToolkitDev.writeMcu(227, 144, 2, 38, 0);
                }
            }
        };
        // Runs on each back-car event but acts only for the listed lockState values. Once neither
        // CanbusFactory nor DataMain reports the back car and activeFlag is still 1, it brings the
        // car UI (portrait) or aux page back to the top and sets autoStarted, so a later drop in
        // frame 37 can close it again.
        this.modeCheck = new Runnable() {
            @Override
            public void run() {
                switch (CanBusState.lockState) {
                    case 44:
                    case 45:
                    case 57:
                    case 58:
                    case 59:
                    case 67:
                    case 70:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79: {
                        break;
                    }
                    default: {
                        return;
                    }
                }
                if (!CanbusFactory.isBackCarActive() && DataMain.sHostBackcar == 0) {
                    final CanBusController3 controller = CanBusController3.this;
                    if (controller.settings.portrait == 1) {
                        if (controller.activeFlag == 1 && !JumpPage.isCarUiTop()) {
                            controller.autoStarted = true;
                            JumpPage.carUI();
                        }
                    }
                    else if (controller.activeFlag == 1 && !JumpPage.isAuxTop()) {
                        controller.autoStarted = true;
                        JumpPage.aux();
                    }
                }
            }
        };
        this.lastCount = 0;
        this.repeatCount = 5;
        // On each ACC-on event, starts repeatTask with a fresh count of 5 and resets the knob
        // position lastCount to 0.
        this.prepareTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                CanbusKeys.addTicker(controller.repeatTask);
                controller.repeatCount = 5;
                controller.lastCount = 0;
            }
        };
        // Pre-decrements repeatCount, so from 5 it writes the two MCU commands on the runs where
        // it becomes 4, 3, 2 and 1, four times in all; the fifth run reaches 0, removes the ticker
        // and restores 5 for the next ACC on.
        this.repeatTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                if (--controller.repeatCount > 0) {
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    ToolkitDev.writeMcu(227, 144, 1, 48);
                }
                else {
                    CanbusKeys.removeTicker(controller.repeatTask);
                    controller.repeatCount = 5;
                }
            }
        };
        // Sends local time after sub-code 16 as year minus 2000, month plus 1 because
        // android.text.format.Time months start at 0, then day, hour, minute and second, each cast
        // to a byte.
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                final Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                ToolkitDev.writeMcu(227, -90, 7, 16, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, (byte)time.second);
            }
        };
        this.lightState = 0;
        // On timerT, writes only when DataSound.sNaviSoundOn changes. The byte gets bit 7 when the
        // new mode is 1 and bit 6 copied from lastSourceState, so this task and lightTask keep
        // each other's bit. Example: mode 1 with lastSourceState 1 gives 0x40 | 0x80 = 0xC0; mode
        // 0 with it gives 0x40.
        this.sourceTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                final int mode = DataSound.sNaviSoundOn;
                if (controller.lightState != mode) {
                    controller.lightState = mode;
                    if (mode == 1) {
                        ToolkitDev.writeMcu(227, 161, 1, controller.lastSourceState << 6 & 0x40 | 0x80);
                    }
                    else {
                        ToolkitDev.writeMcu(227, 161, 1, controller.lastSourceState << 6 & 0x40 & 0x7F);
                    }
                }
            }
        };
        this.lastSourceState = 0;
        // On each phone state change, sets lastSourceState to 1 for phoneState 3, 4 or 5 and to 0
        // otherwise, then writes the shared byte with bit 6 from that and bit 7 from bit 0 of
        // lightState. Example: lightState 1 and phoneState 4 give 0x80 | 0x40 = 0xC0, while
        // phoneState 0 gives 0x80.
        this.lightTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                final int phoneState = BtState.phoneState;
                if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                    controller.lastSourceState = 0;
                    ToolkitDev.writeMcu(227, 161, 1, controller.lightState << 7 & 0x80 & 0xBF);
                }
                else {
                    controller.lastSourceState = 1;
                    ToolkitDev.writeMcu(227, 161, 1, controller.lightState << 7 & 0x80 | 0x40);
                }
            }
        };
        this.titleText = "";
        this.artistText = "";
        this.posY = 0;
        this.posX = 0;
        this.direction = 0;
        this.routeDistance = 0;
        this.routeTime = 0;
        this.slotIndex = 0;
        this.navActive = 0;
        this.brightFlag = 1;
        this.lastSlot = 255;
        // Clears brightFlag and navActive before sending, so sendSlotPacket writes only if
        // direction is non-zero; clearing navActive also lets headingTask run again.
        this.resetNavTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                controller.brightFlag = 0;
                controller.navActive = 0;
                controller.sendSlotPacket();
            }
        };
        this.headingDegrees = 0.0F;
        this.lastSector = 255;
        this.sector = 255;
        // Runs on GPS angle events only while navActive is 0. It folds the angle into 0..360, maps
        // it to one of eight 45-degree sectors numbered 0, 2, ..., 14, and writes only when the
        // sector changes. Example: 100 gives 4, -30 folds to 330 and gives 14, and exactly 22.5
        // stays in sector 0.
        this.headingTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                if (controller.navActive == 0) {
                    controller.headingDegrees = DataMain.sGpsAngle;
                    if (controller.headingDegrees > 360.0F) {
                        controller.headingDegrees %= 360.0F;
                    }
                    if (controller.headingDegrees < 0.0F) {
                        // A negative angle leaves a remainder in (-360, 0], so 360 minus its
                        // magnitude falls in 0..360; -400 gives -40 and then 320.
                        controller.headingDegrees %= 360.0F;
                        controller.headingDegrees = 360.0F - Math.abs(controller.headingDegrees);
                    }
                    final float degrees = controller.headingDegrees;
                    if (degrees <= 22.5 && degrees >= 0.0F || degrees >= 337.5 && degrees <= 360.0F) {
                        controller.sector = 0;
                    }
                    else if (degrees > 22.5 && degrees < 67.5) {
                        controller.sector = 2;
                    }
                    else if (degrees >= 67.5 && degrees <= 112.5) {
                        controller.sector = 4;
                    }
                    else if (degrees > 112.5 && degrees < 157.5) {
                        controller.sector = 6;
                    }
                    else if (degrees >= 157.5 && degrees <= 202.5) {
                        controller.sector = 8;
                    }
                    else if (degrees > 202.5 && degrees < 247.5) {
                        controller.sector = 10;
                    }
                    else if (degrees >= 247.5 && degrees <= 292.5) {
                        controller.sector = 12;
                    }
                    else if (degrees > 292.5 && degrees < 337.5) {
                        controller.sector = 14;
                    }
                    else {
                        controller.sector = 0;
                    }
                    if (controller.sector != controller.lastSector) {
                        ToolkitDev.writeMcu(227, 162, 8, 128, controller.sector, 0, 0, 0, 0, 0, 0);
                        controller.lastSector = controller.sector;
                    }
                }
            }
        };
        // Ticker that writes one MCU byte chosen by lockState on every tick; several lockState
        // values share a byte, and values not listed write nothing.
        this.trackTask = new Runnable() {
            @Override
            public void run() {
                switch (CanBusState.lockState) {
                    case 37:
                    case 46:
                    case 47: {
                        ToolkitDev.writeMcu(227, 133, 1, 1);
                        break;
                    }
                    case 38:
                    case 48:
                    case 49: {
                        ToolkitDev.writeMcu(227, 133, 1, 2);
                        break;
                    }
                    case 39:
                    case 54: {
                        ToolkitDev.writeMcu(227, 133, 1, 3);
                        break;
                    }
                    case 44:
                    case 50:
                    case 51:
                    case 52:
                    case 55: {
                        ToolkitDev.writeMcu(227, 133, 1, 4);
                        break;
                    }
                    case 45:
                    case 56: {
                        ToolkitDev.writeMcu(227, 133, 1, 5);
                        break;
                    }
                    case 57:
                    case 64: {
                        ToolkitDev.writeMcu(227, 133, 1, 6);
                        break;
                    }
                    case 63: {
                        ToolkitDev.writeMcu(227, 133, 1, 7);
                        break;
                    }
                    case 67: {
                        ToolkitDev.writeMcu(227, 133, 1, 8);
                        break;
                    }
                    case 69: {
                        ToolkitDev.writeMcu(227, 133, 1, 9);
                        break;
                    }
                    case 70: {
                        ToolkitDev.writeMcu(227, 133, 1, 7);
                        break;
                    }
                    case 71: {
                        ToolkitDev.writeMcu(227, 133, 1, 10);
                        break;
                    }
                    case 72: {
                        ToolkitDev.writeMcu(227, 133, 1, 11);
                        break;
                    }
                    case 73: {
                        ToolkitDev.writeMcu(227, 133, 1, 12);
                        break;
                    }
                    case 74:
                    case 77: {
                        ToolkitDev.writeMcu(227, 133, 1, 8);
                        break;
                    }
                    case 75: {
                        ToolkitDev.writeMcu(227, 133, 1, 9);
                        break;
                    }
                    case 76: {
                        ToolkitDev.writeMcu(227, 133, 1, 10);
                        break;
                    }
                    case 78: {
                        ToolkitDev.writeMcu(227, 133, 1, 11);
                        break;
                    }
                    case 79: {
                        ToolkitDev.writeMcu(227, 133, 1, 12);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
        this.isEnabled = false;
        this.enableTask = new Runnable() {
            @Override
            public void run() {
                if (CanBusController3.this.isEnabled) {
                    ToolkitDev.writeMcu(227, 144, 2, 65, 1);
                    ToolkitDev.writeMcu(227, 144, 2, 65, 3);
                }
            }
        };
        this.activeFlag = 0;
        this.lastMode = 0;
        this.autoStarted = false;
        this.pendingCount = 0;
        // On each ACC-on event adds emptyPacketTask to the ticker list, where it stays until
        // onRelease removes it.
        this.queryTask = new Runnable() {
            @Override
            public void run() {
                CanbusKeys.addTicker(CanBusController3.this.emptyPacketTask);
            }
        };
        // Each tick sends the fixed query packet unless pendingCount is positive, in which case it
        // counts down instead. After sendValues id 4 sets pendingCount to 1, the next tick is
        // silent and the one after sends again; sendPacket fills the checksum into the trailing 0.
        this.emptyPacketTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                if (controller.pendingCount == 0) {
                    sendPacket(new byte[] { 46, -112, 1, 33, 0 });
                }
                if (controller.pendingCount > 0) {
                    controller.pendingCount--;
                }
            }
        };
        // Three MCU writes that differ only in their last byte, 1, 2 and 3; onRelease takes it off
        // queue J.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                ToolkitDev.writeMcu(227, 144, 2, 65, 1);
                ToolkitDev.writeMcu(227, 144, 2, 65, 2);
                ToolkitDev.writeMcu(227, 144, 2, 65, 3);
            }
        };
        this.lastAppId = -1;
        // On each app id event, writes only when DataMain.sAppId changes: last byte 1 for app ids
        // 5 and 13, 0 for any other id.
        this.stateTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                final int appId = DataMain.sAppId;
                if (controller.lastAppId != appId) {
                    controller.lastAppId = appId;
                    if (appId != 5 && appId != 13) {
                        ToolkitDev.writeMcu(227, 198, 2, 1, 0);
                    }
                    else {
                        ToolkitDev.writeMcu(227, 198, 2, 1, 1);
                    }
                }
            }
        };
        this.threshold = 100;
        // Timer task for the volume-sync lockState cases. It does nothing while the bus is
        // disabled, derives currentValue from the source volume through levelTable, with level 0
        // when ACC or MCU is off or the source is muted, and sends only when the result differs
        // from the level in currentIndex.
        this.pollingTask = new Runnable() {
            @Override
            public void run() {
                if (!CanBusState.isEnabled()) {
                    return;
                }
                final CanBusController3 controller = CanBusController3.this;
                // Example with threshold 300: counter reaches 1 and 2 on two runs that go on, and
                // on the third it equals 300 / 100, is reset to 0 and that run returns early.
                if (controller.threshold > 100) {
                    controller.counter++;
                    if (controller.counter == controller.threshold / 100) {
                        controller.counter = 0;
                        return;
                    }
                }
                if (DataMain.sAccOn != 0 && DataMain.sMcuOn != 0 && DataSound.sMuteSrc != 1) {
                    currentValue = levelTable[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                }
                else {
                    currentValue = levelTable[0];
                }
                if (controller.settings.syncVolume == 1 && currentIndex != currentValue) {
                    controller.sendCurrentValue();
                }
            }
        };
        this.counter = 0;
    }
    
    /**
     * Takes the upper 16 bits of CanBusState.lastSource; a value such as 0x20033 gives 2 and sets
     * the destination volume to 30, any other result leaves it unchanged.
     */
    @Override
    public void initVolume() {
        final int val = CanBusState.lastSource >> 16 & 0xFFFF;
        if (val == 2) {
            DataSound.sVolDst = 30;
        }
    }
    
    /**
     * Maps a volume through levelTable like pollingTask but without the ACC, MCU or mute checks,
     * and only when the bus is enabled and volume sync is on. It updates currentValue and sends
     * nothing itself.
     */
    @Override
    public void setTempValue(final int temp) {
        if (CanBusState.isEnabled() && this.settings.syncVolume == 1) {
            CanBusController3.currentValue = CanBusController3.levelTable[ToolkitMath.clamp(temp, 0, 36)];
        }
    }
    
    /**
     * Synchronized so concurrent callers hand values to the DelayedSend one at a time. Returns at
     * once when volume sync is off; otherwise schedules currentValue on unit 0, which writes it
     * after its delay.
     */
    public final synchronized void sendCurrentValue() {
        if (this.settings.syncVolume == 0) {
            return;
        }
        sendDelayed(0, CanBusController3.currentValue);
    }
    
    /**
     * Forwards to the DelayedSend registered for id and does nothing if there is none, as before
     * init() has run.
     */
    public static void sendDelayed(final int id, final int p2) {
        final DelayedSend unit = CanBusController3.pendingSends.get(id);
        if (unit != null) {
            unit.scheduleValue(p2);
        }
    }
    
    public static void sendPacket(final byte[] data) {
        // Needs at least three bytes: a header, data and the trailing checksum slot; shorter or
        // null arrays are dropped without a write.
        if (data == null || data.length <= 2) {
            return;
        }
        // last byte carries the inverted sum of everything after the header byte
        final int checksumIndex = data.length - 1;
        byte checksum = 0;
        // The loop also adds the trailing slot itself, so callers must pass 0 there, as every call
        // in this class does. Example: {46, -112, 1, 33, 0} sums 0x90 + 0x01 + 0x21 = 0xB2, and
        // 0xB2 ^ 0xFF = 0x4D is stored in the last byte.
        for (int i = 1; i <= checksumIndex; ++i) {
            checksum += data[i];
        }
        data[checksumIndex] = (byte)(checksum ^ 0xFF);
        ToolkitDev.writeCanbusDirect(data);
        ObjApp.getMsgView().msg(LogType.CANBUS, "" + Print.hex(data, 0, data.length));
    }
    
    /**
     * All choices here depend on CanBusState.lockState as read at this moment; only the tasks that
     * read lockState on every run follow a later change.
     */
    @Override
    public void onInit() {
        // Every lockState other than 81 gets the status countdown, volume resend, enable and track
        // tickers, back-car and GPS handlers and the camera check; lockState 81 gets only the
        // ACC-on handler and the default flags below.
        if (CanBusState.lockState != 81) {
            CanbusFactory.addToQueueJ(this.countdownTask);
            EqChannels.timerD.addNotify(this.resendTask, 1);
            EqChannels.timerE.addNotify(this.resendTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTask, 1);
            CanbusKeys.addTicker(this.enableTask);
            EventMain.NE_BACKCAR.addNotify(this.modeCheck, 1);
            CanbusKeys.addTicker(this.trackTask);
            EventUtil.NE_GPS_ANGLE.addNotify(this.headingTask, 1);
            CanbusFactory.addToQueueH(this.cameraCheck);
        }
        EventMain.NE_ACC_ON.addNotify(this.prepareTask, 1);
        // Key mode: legacyKeys becomes 1 for 3, 4 and 7 and 0 for every other value except 35 and
        // 36, which set altKeys and leave legacyKeys as it was.
        switch (CanBusState.lockState) {
            case 3:
            case 4:
            case 7: {
                this.settings.legacyKeys = 1;
                break;
            }
            case 35:
            case 36: {
                this.settings.altKeys = 1;
                break;
            }
            default: {
                this.settings.legacyKeys = 0;
                break;
            }
        }
        // Capability flags per lockState. The branches with syncVolume 1 (2, 6, 47, 4, 42 and 49)
        // also start volume sync when the bus is enabled: init() first so sendDelayed has a unit,
        // then the polling timer, an immediate syncSource and the timerD hook.
        switch (CanBusState.lockState) {
            case 2:
            case 6:
            case 47: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 1;
                this.settings.showVolume = 1;
                this.settings.showExtra = 0;
                if (CanBusState.isEnabled()) {
                    this.init();
                    CanbusKeys.addTimer(this.pollingTask);
                    this.syncSource();
                    EqChannels.timerD.addNotify(this.syncTask, 1);
                }
                break;
            }
            case 3:
            case 7: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                // Sends the fixed packet once at init and, through queryTask, starts
                // emptyPacketTask on each ACC on.
                sendPacket(new byte[] { 46, -127, 1, 1, 0 });
                EventMain.NE_ACC_ON.addNotify(this.queryTask, 1);
                break;
            }
            case 4: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 1;
                this.settings.showVolume = 1;
                this.settings.showExtra = 0;
                sendPacket(new byte[] { 46, -127, 1, 1, 0 });
                EventMain.NE_ACC_ON.addNotify(this.queryTask, 1);
                if (CanBusState.isEnabled()) {
                    this.init();
                    CanbusKeys.addTimer(this.pollingTask);
                    this.syncSource();
                    EqChannels.timerD.addNotify(this.syncTask, 1);
                }
                break;
            }
            case 41:
            case 48: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                // These lockState values keep the shared source byte up to date from navigation
                // sound and phone state.
                EqChannels.timerT.addNotify(this.sourceTask, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.lightTask, 1);
                break;
            }
            case 42:
            case 49: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 1;
                this.settings.showVolume = 1;
                this.settings.showExtra = 0;
                EqChannels.timerT.addNotify(this.sourceTask, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.lightTask, 1);
                if (CanBusState.isEnabled()) {
                    this.init();
                    CanbusKeys.addTimer(this.pollingTask);
                    this.syncSource();
                    EqChannels.timerD.addNotify(this.syncTask, 1);
                }
                break;
            }
            case 37:
            case 38:
            case 39:
            case 44:
            case 45:
            case 64:
            case 70:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                // Restores the persisted settings; each setter clamps, publishes, writes to the
                // MCU and stores back only a changed value, so a start with an unchanged store
                // writes nothing to mSph.
                EventMain.NE_APP_ID.addNotify(this.stateTask, 1);
                this.mSph.addTick();
                setSettingOne(this.mSph.get(1, 0));
                setSettingThree(this.mSph.get(3, 0));
                break;
            }
            case 56:
            case 57:
            case 58:
            case 59:
            case 63:
            case 67: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                // Orientation 1 is Android's ORIENTATION_PORTRAIT; with portrait 1, frame 37 and
                // modeCheck open the car UI instead of the aux page.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.portrait = 1;
                }
                else {
                    this.settings.portrait = 0;
                }
                EventMain.NE_APP_ID.addNotify(this.stateTask, 1);
                this.mSph.addTick();
                setSettingOne(this.mSph.get(1, 0));
                setSettingTwo(this.mSph.get(2, 0));
                setSettingThree(this.mSph.get(3, 0));
                break;
            }
            case 53: {
                // lockState 53 is the only branch that leaves labels null; the others use a
                // one-element array.
                this.settings.labels = null;
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                break;
            }
            case 54:
            case 55:
            case 69:
            case 71:
            case 72:
            case 73: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                // These lockState values also receive the local time through clockTask on queue J.
                CanbusFactory.addToQueueJ(this.clockTask);
                break;
            }
            case 75: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                // lockState 75 forces portrait whatever the screen orientation.
                this.settings.portrait = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                EventMain.NE_APP_ID.addNotify(this.stateTask, 1);
                this.mSph.addTick();
                setSettingOne(this.mSph.get(1, 0));
                setSettingThree(this.mSph.get(3, 0));
                break;
            }
            default: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                break;
            }
        }
    }
    
    /**
     * Recomputes currentValue from the present source volume, then calls the inherited
     * setRearLevel with null.
     */
    public final void syncSource() {
        this.setTempValue(DataSound.sVolSrc);
        this.setRearLevel(null);
    }
    
    /**
     * Dispatches UI requests by id to MCU writes or checksummed packets. Most branches index ints
     * without a length check, so callers must pass enough values for the id: one for 5, three for
     * 6, two for 7 to 12, five for 13 and six for 4.
     */
    @Override
    public void sendValues(final int id, final int[] ints, final float[] floats, final String[] strings) {
        switch (id) {
            case 0: {
                ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                break;
            }
            case 1: {
                ToolkitDev.writeMcu(227, 198, 2, 2, 1);
                break;
            }
            case 2: {
                if (this.hasLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 198, 2, 0, ints[0]);
                    break;
                }
                break;
            }
            case 3: {
                if (ints != null) {
                    // isEnabled only switches enableTask's two writes on or off.
                    this.isEnabled = ints[0] == 1;
                }
                break;
            }
            case 4: {
                // Example: ints {1, 2, 3, 4, 5, 6} sends 2E C7 06 01 02 03 04 05 06 and a checksum
                // of 0x1D, since 0xC7 + 0x06 + 0x15 = 0xE2 and 0xE2 ^ 0xFF = 0x1D.
                sendPacket(new byte[] { 46, -57, 6, (byte)ints[0], (byte)ints[1], (byte)ints[2], (byte)ints[3], (byte)ints[4], (byte)ints[5], 0 });
                // An all-zero payload is followed, after a 100 ms sleep on the calling thread, by
                // the same query packet emptyPacketTask sends; pendingCount 1 then keeps
                // emptyPacketTask from repeating it on its next tick.
                if (ints[0] == 0 && ints[1] == 0 && ints[2] == 0 && ints[3] == 0 && ints[4] == 0 && ints[5] == 0) {
                    ToolkitApp.threadSleep(100L);
                    sendPacket(new byte[] { 46, -112, 1, 33, 0 });
                }
                this.pendingCount = 1;
                break;
            }
            case 5: {
                ToolkitDev.writeMcu(227, 239, 3, 125, 75, ints[0]);
                break;
            }
            case 6: {
                ToolkitDev.writeMcu(227, 166, 3, ints[0], ints[1], ints[2]);
                break;
            }
            case 7: {
                // Sub-ids 0, 2 and 3 go through the setters, which clamp, publish and persist; any
                // other sub-id is written raw. The setters use -58, whose low byte equals the 198
                // used here.
                switch (ints[0]) {
                    case 0: {
                        this.setSettingOne(ints[1]);
                        break;
                    }
                    case 2: {
                        this.setSettingTwo(ints[1]);
                        break;
                    }
                    case 3: {
                        this.setSettingThree(ints[1]);
                        break;
                    }
                    default: {
                        ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                        break;
                    }
                }
                break;
            }
            case 8: {
                ToolkitDev.writeMcu(227, 160, 2, ints[0], ints[1]);
                break;
            }
            case 9: {
                ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                break;
            }
            case 10: {
                sendPacket(new byte[] { 46, -88, 2, (byte)ints[0], (byte)ints[1], 0 });
                break;
            }
            case 11: {
                ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
                break;
            }
            case 12: {
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                break;
            }
            case 13: {
                ToolkitDev.writeMcu(227, 152, 9, ints[0], ints[1], ints[2], ints[3], ints[4], 0, 0, 0, 0);
                break;
            }
            case 1029: {
                // Example: on a 1920x1080 screen a touch at (960, 540) scales to (640, 360) and is
                // sent big-endian as 2, 128, 1, 104; ints[0] 0 sends leading byte 1, ints[0] 1
                // sends 0, other values send nothing.
                if (this.hasLength(ints, 3)) {
                    // scale touch coordinates to a 1280x720 grid
                    final int x = ints[1] * 1280 / ObjApp.getWidth();
                    final int y = ints[2] * 720 / ObjApp.getHeight();
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 152, 9, 1, x >> 8, x & 0xFF, y >> 8, y & 0xFF, 0, 0, 0, 0);
                        break;
                    }
                    if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227, 152, 9, 0, x >> 8, x & 0xFF, y >> 8, y & 0xFF, 0, 0, 0, 0);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Always returns null; no state is answered through this call.
     */
    @Override
    public ModuleObject queryState(final int id, final int[] ints, final float[] floats, final String[] strings) {
        return null;
    }
    
    /**
     * Pushes the stored value for mask at once to the new callback; masks outside 0..161 are
     * ignored.
     */
    @Override
    public void registerCallbackWithMask(final IModuleCallback request, final int mask, final int flags) {
        if (mask >= 0 && mask < 162) {
            ModuleCallbackList.update(request, mask, CanBusState.paramValues[mask]);
        }
    }
    
    /**
     * data[start] is the command byte, data[start + 1] the payload length, and payload bytes begin
     * at data[start + 2]; count covers command, length and payload but not the checksum. Frames
     * are chosen by command and unknown commands are dropped. The 16-bit fields built here are
     * big-endian except in frame 125 sub 3.
     */
    @Override
    public void parseFrame(final byte[] data, final int start, final int count) {
        switch (data[start]) {
            case 32: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                // Key frame 32: byte 2 is the key code and byte 3 its state; table keys send
                // action 0 for state 1 and action 1 for state 0.
                final byte keyCode = data[start + 2];
                final byte keyState = data[start + 3];
                this.CanKey = (keyCode & 0xFF);
                int index;
                // Linear lookup: index ends at the matching row, or at the table length when
                // nothing matches; TemCanKey keeps the row only for a match with a non-zero code.
                for (index = 0; index < this.KeyCanKeyTable.length && this.CanKey != this.KeyCanKeyTable[index][0]; ++index) {}
                if (index < this.KeyCanKeyTable.length && this.CanKey != 0) {
                    this.TemCanKey = index;
                }
                switch (this.CanKey) {
                    // Codes 3 and 4 act only on state 1 and send an action 0 then action 1 pair.
                    // On lockState 81, phoneState 3 to 5 or an extra call reported by ModuleMain
                    // sends key 18 for code 3 or key 26 for code 4 instead of the code itself.
                    case 3: {
                        if ((keyState & 0xFF) == 0x1) {
                            if (CanBusState.lockState == 81) {
                                switch (BtState.phoneState) {
                                    case 3:
                                    case 4:
                                    case 5: {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                        break;
                                    }
                                    default: {
                                        if (ModuleMain.getInstance().isExtraCalling()) {
                                            CanbusKeys.sendKey(18, 0);
                                            CanbusKeys.sendKey(18, 1);
                                            break;
                                        }
                                        CanbusKeys.sendKey(3, 0);
                                        CanbusKeys.sendKey(3, 1);
                                        break;
                                    }
                                }
                                break;
                            }
                            CanbusKeys.sendKey(3, 0);
                            CanbusKeys.sendKey(3, 1);
                        }
                        break;
                    }
                    case 4: {
                        if ((keyState & 0xFF) == 0x1) {
                            if (CanBusState.lockState == 81) {
                                switch (BtState.phoneState) {
                                    case 3:
                                    case 4:
                                    case 5: {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                        break;
                                    }
                                    default: {
                                        if (ModuleMain.getInstance().isExtraCalling()) {
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                            break;
                                        }
                                        CanbusKeys.sendKey(4, 0);
                                        CanbusKeys.sendKey(4, 1);
                                        break;
                                    }
                                }
                                break;
                            }
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                        }
                        break;
                    }
                    case 5: {
                        // Code 5 is accepted only while tickCounter is 0 and starts timeoutTask,
                        // so later code 5 frames are ignored until the lock-out expires.
                        // phoneState 3 and 5 send key 26; any other state, 4 included, sends key
                        // 18.
                        if ((keyState & 0xFF) == 0x1 && this.tickCounter == 0) {
                            ++this.tickCounter;
                            switch (BtState.phoneState) {
                                case 3: {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                    break;
                                }
                                case 4: {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    break;
                                }
                                case 5: {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                    break;
                                }
                                default: {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    break;
                                }
                            }
                            CanbusKeys.addTimer(this.timeoutTask);
                        }
                        break;
                    }
                    case 6: {
                        if ((keyState & 0xFF) == 0x1) {
                            // Code 6 sends key 13 on lockState 33 and 35 and key 12 otherwise.
                            switch (CanBusState.lockState) {
                                case 33:
                                case 35: {
                                    CanbusKeys.sendKey(13, 0);
                                    CanbusKeys.sendKey(13, 1);
                                    break;
                                }
                                default: {
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        final int carType = CanBusState.lockState;
                        // For lockState 46 to 59, 8 and 9, any non-zero state sends a complete
                        // action 0 then action 1 pair for the remembered row, and state 0 does
                        // nothing. TemCanKey at 255 fails the length check, so no pair goes out
                        // before a first match.
                        if ((carType >= 46 && carType <= 59) || carType == 8 || carType == 9) {
                            if ((keyState & 0xFF) != 0 && this.TemCanKey < this.KeyCanKeyTable.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 0);
                                CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            break;
                        }
                        // Other lockState values split the pair: state 1 sends action 0 under the
                        // tickCounter lock-out and starts timeoutTask; state 0 sends action 1 for
                        // the remembered row, stops the timer, clears the lock-out and forgets the
                        // row. Other states are ignored.
                        switch (keyState & 0xFF) {
                            case 1: {
                                if (index < this.KeyCanKeyTable.length && this.tickCounter == 0) {
                                    ++this.tickCounter;
                                    CanbusKeys.sendKey(this.KeyCanKeyTable[index][1], 0);
                                    CanbusKeys.addTimer(this.timeoutTask);
                                }
                                break;
                            }
                            case 0: {
                                if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                    CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                                    CanbusKeys.removeTimer(this.timeoutTask);
                                    this.tickCounter = 0;
                                }
                                this.TemCanKey = 255;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 33: {
                // Climate frame 33 has two byte layouts, chosen by CanBusState.lastSource.
                switch (CanBusState.lastSource) {
                    case 196659:
                    case 458803:
                    case 262195: {
                        ObjApp.getMsgView().msg(LogType.CANBUS, "" + Print.hex(data, start - 1, count + 2));
                        final int airBits = data[start + 2] & 0xFF;
                        // Bits 7..5 give the air direction: 1 body, 2 body and foot, 3 foot, 4
                        // window and foot, 5 window; 0, 6 and 7 clear all three. Example: 0x45
                        // gives mode 2 (params 19 and 20 set), bit 4 clear so param 13 is 0, bit 3
                        // clear and bit 2 set so param 12 is 1, bit 1 clear so param 11 is 0, and
                        // bit 0 set so param 10 is 0.
                        final int airMode = airBits >> 5 & 0x7;
                        int toWindow = 0;
                        int toBody = 0;
                        int toFoot = 0;
                        switch (airMode) {
                            case 1: {
                                toBody = 1;
                                break;
                            }
                            case 2: {
                                toBody = 1;
                                toFoot = 1;
                                break;
                            }
                            case 3: {
                                toFoot = 1;
                                break;
                            }
                            case 4: {
                                toWindow = 1;
                                toFoot = 1;
                                break;
                            }
                            case 5: {
                                toWindow = 1;
                                break;
                            }
                        }
                        CanbusFactory.sendParam(18, toWindow);
                        CanbusFactory.sendParam(19, toBody);
                        CanbusFactory.sendParam(20, toFoot);
                        CanbusFactory.sendParam(77, airMode);
                        CanbusFactory.sendParam(13, airBits >> 4 & 0x1);
                        // Param 12 is written only when bit 3 or bit 2 is set, bit 3 taking
                        // precedence; with both clear the previous value stays. Param 10 is the
                        // inverse of bit 0.
                        if ((airBits >> 3 & 0x1) == 0x1) {
                            CanbusFactory.sendParam(12, 0);
                        }
                        else if ((airBits >> 2 & 0x1) == 0x1) {
                            CanbusFactory.sendParam(12, 1);
                        }
                        CanbusFactory.sendParam(11, airBits >> 1 & 0x1);
                        if ((airBits >> 0 & 0x1) == 0x1) {
                            CanbusFactory.sendParam(10, 0);
                        }
                        else {
                            CanbusFactory.sendParam(10, 1);
                        }
                        // Fan byte: the high nibble is the fan level and bits 3..0 are single
                        // flags.
                        final int fanBits = data[start + 3] & 0xFF;
                        CanbusFactory.sendParam(21, fanBits >> 4 & 0xF);
                        CanbusFactory.sendParam(53, fanBits >> 3 & 0x1);
                        CanbusFactory.sendParam(15, fanBits >> 2 & 0x1);
                        CanbusFactory.sendParam(38, fanBits >> 1 & 0x1);
                        CanbusFactory.sendParam(14, fanBits >> 0 & 0x1);
                        // The system property swaps which byte goes to param 27 and which to param
                        // 28; the low two bits of each byte still go to params 29 and 30
                        // unswapped.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            CanbusFactory.sendParam(27, data[start + 5] >> 2 & 0x3F);
                            CanbusFactory.sendParam(28, data[start + 4] >> 2 & 0x3F);
                        }
                        else {
                            CanbusFactory.sendParam(27, data[start + 4] >> 2 & 0x3F);
                            CanbusFactory.sendParam(28, data[start + 5] >> 2 & 0x3F);
                        }
                        CanbusFactory.sendParam(29, data[start + 4] >> 0 & 0x3);
                        CanbusFactory.sendParam(30, data[start + 5] >> 0 & 0x3);
                        break;
                    }
                    default: {
                        // Default layout: byte 2 bits 7..0 and byte 3 bits 7..5 are single flags,
                        // byte 3's low nibble is the fan level, bytes 4 and 5 are whole
                        // temperatures swapped by the same property, and byte 6 holds seat and
                        // extra flags.
                        final byte switchBits = data[start + 2];
                        CanbusFactory.sendParam(10, switchBits >> 7 & 0x1);
                        CanbusFactory.sendParam(11, switchBits >> 6 & 0x1);
                        CanbusFactory.sendParam(12, switchBits >> 5 & 0x1);
                        CanbusFactory.sendParam(13, switchBits >> 4 & 0x1);
                        CanbusFactory.sendParam(49, switchBits >> 3 & 0x1);
                        CanbusFactory.sendParam(14, switchBits >> 2 & 0x1);
                        CanbusFactory.sendParam(15, switchBits >> 1 & 0x1);
                        CanbusFactory.sendParam(38, switchBits >> 0 & 0x1);
                        final byte windBits = data[start + 3];
                        CanbusFactory.sendParam(18, windBits >> 7 & 0x1);
                        CanbusFactory.sendParam(19, windBits >> 6 & 0x1);
                        CanbusFactory.sendParam(20, windBits >> 5 & 0x1);
                        CanbusFactory.sendParam(21, windBits & 0xF);
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            CanbusFactory.sendParam(27, data[start + 5] & 0xFF);
                            CanbusFactory.sendParam(28, data[start + 4] & 0xFF);
                        }
                        else {
                            CanbusFactory.sendParam(27, data[start + 4] & 0xFF);
                            CanbusFactory.sendParam(28, data[start + 5] & 0xFF);
                        }
                        final byte seatBits = data[start + 6];
                        CanbusFactory.sendParam(54, seatBits >> 7 & 0x1);
                        // For lastSource 589875, params 29 and 30 come from frame 40 as 3-bit
                        // values, so they are not written here.
                        if (CanBusState.lastSource != 589875) {
                            CanbusFactory.sendParam(29, seatBits >> 4 & 0x3);
                            CanbusFactory.sendParam(30, seatBits >> 0 & 0x3);
                        }
                        CanbusFactory.sendParam(67, seatBits >> 3 & 0x1);
                        // Param 53 is bit 6 of the seat byte for these lockState values and bit 2
                        // for all others.
                        switch (CanBusState.lockState) {
                            case 46:
                            case 47:
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                            case 63:
                            case 67:
                            case 69:
                            case 71:
                            case 72:
                            case 73: {
                                CanbusFactory.sendParam(53, seatBits >> 6 & 0x1);
                                break;
                            }
                            default: {
                                CanbusFactory.sendParam(53, seatBits >> 2 & 0x1);
                                break;
                            }
                        }
                        // Only lastSource 2949171 reads bytes 7 and 8 for the extra fields.
                        if (CanBusState.lastSource == 2949171) {
                            CanbusFactory.sendParamArray(22, new int[] { data[start + 8] >> 7 & 0x1 });
                            CanbusFactory.sendParam(23, data[start + 8] >> 6 & 0x1);
                            CanbusFactory.sendParam(24, data[start + 8] >> 5 & 0x1);
                            CanbusFactory.sendParam(25, data[start + 8] >> 0 & 0xF);
                            CanbusFactory.sendParamArray(26, new int[] { data[start + 7] >> 0 & 0x1 });
                            CanbusFactory.sendParam(50, data[start + 7] >> 1 & 0x1);
                        }
                        break;
                    }
                }
                break;
            }
            case 34: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                // Rear radar: four unsigned bytes, each converted by
                // Type1Xp1Data.CarGetRadarDistance9 before it reaches HandlerMain.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance9(data[start + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance9(data[start + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance9(data[start + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance9(data[start + 5] & 0xFF));
                break;
            }
            case 35: {
                // With the system property checked here on (default true), a change in any front
                // distance while at least one is non-zero and no back car is reported shows the
                // radar view, sets radarnum to 6 and starts the CONTROL_CAR_RADAR ticker. All four
                // at zero hides it only while lastMode is 0. The new values are stored either way,
                // and the distances are forwarded below whatever the property says.
                if (SystemProperties.getBoolean("persist.fyt.radar_click", true)) {
                    final int left = data[start + 2] & 0xFF;
                    final int midLeft = data[start + 3] & 0xFF;
                    final int midRight = data[start + 4] & 0xFF;
                    final int right = data[start + 5] & 0xFF;
                    if (left != 0 || midLeft != 0 || midRight != 0 || right != 0) {
                        if ((Type1Xp1Data.RadarFl != left || Type1Xp1Data.RadarFml != midLeft || Type1Xp1Data.RadarFmr != midRight || Type1Xp1Data.RadarFr != right) && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 6;
                            CanbusKeys.addTicker(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                    else if (this.lastMode == 0) {
                        HandlerMain.radar(0);
                    }
                    Type1Xp1Data.RadarFl = left;
                    Type1Xp1Data.RadarFml = midLeft;
                    Type1Xp1Data.RadarFmr = midRight;
                    Type1Xp1Data.RadarFr = right;
                }
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance9(data[start + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance9(data[start + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance9(data[start + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance9(data[start + 5] & 0xFF));
                break;
            }
            case 36: {
                // Gated by paramValues[119], the index setSettingTwo publishes to, and by
                // DataMain.sHostbackcarEnable being 0; then acts only on a change of bit 0. Bit 1
                // opens the aux page if it is not on top; bit 0 sends key 6 only if this class
                // opened the page and aux is still on top.
                final int flag = data[start + 2] & 0x1;
                if (CanBusState.paramValues[119] != 1 || DataMain.sHostbackcarEnable != 0) {
                    break;
                }
                if (this.lastFlag == flag) {
                    break;
                }
                this.lastFlag = flag;
                if (flag == 1) {
                    if (!JumpPage.isAuxTop()) {
                        this.wasActive = true;
                        JumpPage.aux();
                    }
                    break;
                }
                if (flag == 0 && this.wasActive && JumpPage.isAuxTop()) {
                    CanbusKeys.sendKey(6, 0);
                    CanbusKeys.sendKey(6, 1);
                }
                break;
            }
            case 37: {
                // Frame 37: bit 1 of the status byte becomes lastMode on every frame and
                // activeFlag on change; bits 3..2, 1 and 0 are published as params 122, 107 and
                // 108 after the page handling. Example: status 0x06 gives param 122 = 1, param 107
                // = 1 and param 108 = 0.
                final byte status = data[start + 2];
                final int cameraBit = this.lastMode = (status >> 1 & 0x1);
                switch (CanBusState.lockState) {
                    case 44:
                    case 45:
                    case 70:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79: {
                        // First group: on a change of the flag and with no back car, 1 opens the
                        // car UI (portrait) or aux page, and 0 sends key 6 only if this class
                        // opened that page and it is still on top.
                        if (this.activeFlag == (status >> 1 & 0x1)) {
                            break;
                        }
                        this.activeFlag = (status >> 1 & 0x1);
                        if (CanbusFactory.isBackCarActive()) {
                            break;
                        }
                        if (this.settings.portrait == 1) {
                            if (this.activeFlag == 1) {
                                if (!JumpPage.isCarUiTop()) {
                                    this.autoStarted = true;
                                    JumpPage.carUI();
                                }
                            }
                            else if (JumpPage.isCarUiTop() && this.autoStarted) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                                this.autoStarted = false;
                            }
                        }
                        else if (this.activeFlag == 1) {
                            if (!JumpPage.isAuxTop()) {
                                this.autoStarted = true;
                                JumpPage.aux();
                            }
                        }
                        else if (JumpPage.isAuxTop() && this.autoStarted) {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                            this.autoStarted = false;
                        }
                        break;
                    }
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 63:
                    case 67:
                    case 69:
                    case 71:
                    case 72:
                    case 73: {
                        // Second group: a drop to 0 sets all eight front and rear radar zones to
                        // 10 in HandlerMain; only 57, 58, 59 and 67 also switch pages as in the
                        // first group.
                        if (this.activeFlag == (status >> 1 & 0x1)) {
                            break;
                        }
                        this.activeFlag = (status >> 1 & 0x1);
                        if (this.activeFlag == 0) {
                            HandlerMain.radarRl(10);
                            HandlerMain.radarRml(10);
                            HandlerMain.radarRmr(10);
                            HandlerMain.radarRr(10);
                            HandlerMain.radarFl(10);
                            HandlerMain.radarFml(10);
                            HandlerMain.radarFmr(10);
                            HandlerMain.radarFr(10);
                        }
                        switch (CanBusState.lockState) {
                            case 57:
                            case 58:
                            case 59:
                            case 67: {
                                if (CanbusFactory.isBackCarActive()) {
                                    break;
                                }
                                if (this.settings.portrait == 1) {
                                    if (this.activeFlag == 1) {
                                        if (!JumpPage.isCarUiTop()) {
                                            this.autoStarted = true;
                                            JumpPage.carUI();
                                        }
                                    }
                                    else if (JumpPage.isCarUiTop() && this.autoStarted) {
                                        CanbusKeys.sendKey(6, 0);
                                        CanbusKeys.sendKey(6, 1);
                                        this.autoStarted = false;
                                    }
                                }
                                else if (this.activeFlag == 1) {
                                    if (!JumpPage.isAuxTop()) {
                                        this.autoStarted = true;
                                        JumpPage.aux();
                                    }
                                }
                                else if (JumpPage.isAuxTop() && this.autoStarted) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                    this.autoStarted = false;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                CanbusFactory.sendParam(122, status >> 2 & 0x3);
                CanbusFactory.sendParam(107, cameraBit);
                CanbusFactory.sendParam(108, status >> 0 & 0x1);
                break;
            }
            case 38: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                if (this.ready) {
                    break;
                }
                // Steering from two unsigned bytes; skipped once frame 125 sub 8 has set ready.
                CanbusFactory.sendSteerAngleSigned16(data[start + 2] & 0xFF, data[start + 3] & 0xFF, false, 540);
                break;
            }
            case 39: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                // A length byte of 8 marks a settings report: byte 3, clamped to 0..30, becomes
                // currentIndex for volume sync, and bytes 2..9 are published raw as params
                // 123..130. Other lengths are key frames on table 2.
                if (data[start + 1] == 8) {
                    CanBusController3.currentIndex = ToolkitMath.clamp(data[start + 3] & 0xFF, 0, 30);
                    CanbusFactory.sendParam(123, data[start + 2]);
                    CanbusFactory.sendParam(124, data[start + 3]);
                    CanbusFactory.sendParam(125, data[start + 4]);
                    CanbusFactory.sendParam(126, data[start + 5]);
                    CanbusFactory.sendParam(127, data[start + 6]);
                    CanbusFactory.sendParam(128, data[start + 7]);
                    CanbusFactory.sendParam(129, data[start + 8]);
                    CanbusFactory.sendParam(130, data[start + 9]);
                    break;
                }
                final byte keyCode = data[start + 2];
                final byte keyState = data[start + 3];
                this.CanKey2 = (keyCode & 0xFF);
                int index;
                for (index = 0; index < this.KeyCanKeyTable2.length && this.CanKey2 != this.KeyCanKeyTable2[index][0]; ++index) {}
                if (index < this.KeyCanKeyTable2.length && this.CanKey2 != 0) {
                    this.TemCanKey2 = index;
                }
                switch (this.CanKey2) {
                    // Codes 17 and 18 send action 0 of key 30 or 31 as many times as the state
                    // byte says, then one action 1. Example: state 3 sends three action 0 events
                    // and one action 1; state 0 sends only the action 1.
                    case 17: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }
                    case 18: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }
                    default: {
                        // Other codes: state 1 sends action 0 for the matched row with no lock-out
                        // here, and state 0 sends action 1 for the remembered row and forgets it.
                        switch (keyState & 0xFF) {
                            case 1: {
                                if (index < this.KeyCanKeyTable2.length) {
                                    CanbusKeys.sendKey(this.KeyCanKeyTable2[index][1], 0);
                                }
                                break;
                            }
                            case 0: {
                                if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                                    CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                                }
                                this.TemCanKey2 = 255;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 40: {
                // For lastSource 589875 this frame carries params 29 and 30 as two 3-bit fields of
                // byte 2, bits 5..3 and 2..0, instead of keys.
                if (CanBusState.lastSource == 589875) {
                    CanbusFactory.sendParamArray(29, new int[] { data[start + 2] >> 3 & 0x7 });
                    CanbusFactory.sendParam(30, data[start + 2] >> 0 & 0x7);
                    break;
                }
                final byte keyCode = data[start + 2];
                final byte keyState = data[start + 3];
                this.CanKey3 = (keyCode & 0xFF);
                int index;
                for (index = 0; index < this.KeyCanKeyTable3.length && this.CanKey3 != this.KeyCanKeyTable3[index][0]; ++index) {}
                if (index < this.KeyCanKeyTable3.length && this.CanKey3 != 0) {
                    this.TemCanKey3 = index;
                }
                // Codes 64, 65, 80 and 81 send keys 7, 8, 31 and 30, repeated by the state byte
                // the same way as codes 17 and 18 of frame 39.
                switch (this.CanKey3) {
                    case 64: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    }
                    case 65: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    }
                    case 80: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }
                    case 81: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }
                    default: {
                        switch (keyState & 0xFF) {
                            case 1: {
                                if (index < this.KeyCanKeyTable3.length) {
                                    CanbusKeys.sendKey(this.KeyCanKeyTable3[index][1], 0);
                                }
                                break;
                            }
                            case 0: {
                                if (this.TemCanKey3 < this.KeyCanKeyTable3.length && this.TemCanKey3 != 255) {
                                    CanbusKeys.sendKey(this.KeyCanKeyTable3[this.TemCanKey3][1], 1);
                                }
                                this.TemCanKey3 = 255;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 41: {
                final byte knob = data[start + 2];
                final byte position = data[start + 3];
                // Only knob 2 is handled. Its position is absolute, so the difference from
                // lastCount gives the repeat count: key 7 when it grew, key 8 when it shrank.
                // Example: lastCount 3 and position 5 send key 7 twice with action 0 and once with
                // action 1, then store 5. The position is a signed byte, so 0x80 and above count
                // as negative.
                if (knob != 2) {
                    break;
                }
                if (position != this.lastCount) {
                    if (position > this.lastCount) {
                        for (int i = 0; i < position - this.lastCount; ++i) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                    }
                    else if (position < this.lastCount) {
                        for (int i = 0; i < this.lastCount - position; ++i) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                    }
                    this.lastCount = position;
                }
                break;
            }
            case 48: {
                // Version frame: count minus 2 is the payload length, decoded with the platform
                // default charset.
                CanbusFactory.updateVersion(new String(data, start + 2, count - 2));
                break;
            }
            case -48: {
                // Frame 0xD0 takes its sub-code from byte 3, not byte 2 as other frames do; for
                // the key sub-codes byte 4 must be 1.
                switch (data[start + 3]) {
                    case -91: {
                        if (data[start + 4] == 1) {
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                        }
                        break;
                    }
                    case -86: {
                        Log.v("", "rev D0 0xaa2222 .DataMain.sBlackScreen = " + DataMain.sBlackScreen);
                        // Sub-codes -86 and -16 forward a command to the MCU with leading bytes 1,
                        // 0; -16 adds a further write while DataMain.sBlackScreen is 1.
                        ToolkitDev.writeMcu(1, 0, 14);
                        final int blackScreen = DataMain.sBlackScreen;
                        break;
                    }
                    case -16: {
                        Log.v("", "rev D0 0xf0333 .DataMain.sBlackScreen = " + DataMain.sBlackScreen);
                        ToolkitDev.writeMcu(1, 0, 15);
                        if (DataMain.sBlackScreen == 1) {
                            ToolkitDev.writeMcu(1, 0, 6);
                        }
                        break;
                    }
                    case 85: {
                        if (data[start + 4] == 1) {
                            CanbusKeys.sendKey(16, 0);
                            CanbusKeys.sendKey(16, 1);
                        }
                        break;
                    }
                    case 90: {
                        if (data[start + 4] == 1) {
                            CanbusKeys.sendKey(3, 0);
                            CanbusKeys.sendKey(3, 1);
                        }
                        break;
                    }
                }
                break;
            }
            case 125: {
                // Sub-code 1 passes bits 3 and 4 of byte 3 to a 360-view handler,
                // CanbusRightAndLeft360View when the system property is 0 (default) and
                // CanbusRZCONOFFRightAndLeft360View otherwise, and updates widget id 11 with the
                // raw byte.
                switch (data[start + 2] & 0xFF) {
                    case 1: {
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View(data[start + 3] >> 3 & 0x1, data[start + 3] >> 4 & 0x1, 0);
                        }
                        else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[start + 3] >> 3 & 0x1, data[start + 3] >> 4 & 0x1, 0);
                        }
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] { 11, data[start + 3] & 0xFF }, null, null);
                        break;
                    }
                    case 3: {
                        // Speed is little-endian here: bytes 0x10 and 0x27 give 0x2710 = 10000,
                        // divided by 100 to 100, published as param 1031 and as widget id 1.
                        final int speed = (data[start + 3] & 0xFF | data[start + 4] << 8 & 0xFF00) / 100;
                        CanbusFactory.sendParam(1031, speed);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] { 1, speed }, null, null);
                        break;
                    }
                    case 8: {
                        CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                        // Marks that this frame supplies steering, which silences frame 38 from
                        // now on.
                        this.ready = true;
                        break;
                    }
                }
                break;
            }
            case 50: {
                // Frames 50 and 51 are side radars, left then right, four zones each, passed to
                // CarGetRadarDistance9 as signed bytes.
                final byte front = data[start + 2];
                final byte frontMid = data[start + 3];
                final byte rearMid = data[start + 4];
                final byte rear = data[start + 5];
                HandlerMain.radarLSF(Type1Xp1Data.CarGetRadarDistance9(front));
                HandlerMain.radarLSMF(Type1Xp1Data.CarGetRadarDistance9(frontMid));
                HandlerMain.radarLSMB(Type1Xp1Data.CarGetRadarDistance9(rearMid));
                HandlerMain.radarLSB(Type1Xp1Data.CarGetRadarDistance9(rear));
                break;
            }
            case 51: {
                final byte front = data[start + 2];
                final byte frontMid = data[start + 3];
                final byte rearMid = data[start + 4];
                final byte rear = data[start + 5];
                HandlerMain.radarRSF(Type1Xp1Data.CarGetRadarDistance9(front));
                HandlerMain.radarRSMF(Type1Xp1Data.CarGetRadarDistance9(frontMid));
                HandlerMain.radarRSMB(Type1Xp1Data.CarGetRadarDistance9(rearMid));
                HandlerMain.radarRSB(Type1Xp1Data.CarGetRadarDistance9(rear));
                break;
            }
            case 64: {
                // Frame 64 reacts to a change of byte 2: level 0 opens the aux page, or the car UI
                // for lockState 75, and marks wasActive; level 1 sends key 6 only if that page was
                // opened here and is still on top. Other levels only update lastLevel.
                switch (CanBusState.lockState) {
                    case 44:
                    case 45:
                    case 74:
                    case 76:
                    case 77:
                    case 78:
                    case 79: {
                        if (this.lastLevel != data[start + 2]) {
                            final byte level = data[start + 2];
                            this.lastLevel = level;
                            if (level == 0) {
                                if (!JumpPage.isAuxTop()) {
                                    this.wasActive = true;
                                    JumpPage.aux();
                                }
                            }
                            else if (level == 1 && this.wasActive && JumpPage.isAuxTop()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                    case 75: {
                        if (this.lastLevel != data[start + 2]) {
                            final byte level = data[start + 2];
                            this.lastLevel = level;
                            if (level == 0) {
                                if (!JumpPage.isCarUiTop()) {
                                    this.wasActive = true;
                                    JumpPage.carUI();
                                }
                            }
                            else if (level == 1 && this.wasActive && JumpPage.isCarUiTop()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 65: {
                switch (data[start + 2]) {
                    case -128: {
                        // Sub 0x80 publishes six unsigned bytes as they are.
                        CanbusFactory.sendParam(136, data[start + 3] & 0xFF);
                        CanbusFactory.sendParam(137, data[start + 4] & 0xFF);
                        CanbusFactory.sendParam(138, data[start + 5] & 0xFF);
                        CanbusFactory.sendParam(139, data[start + 6] & 0xFF);
                        CanbusFactory.sendParam(151, data[start + 7] & 0xFF);
                        CanbusFactory.sendParam(152, data[start + 8] & 0xFF);
                        break;
                    }
                    case -127: {
                        // Bits 1..0 and 3..2 are compared with local state: key 25 goes out for
                        // value 1 while DataMain.sBlackScreen is 1 or value 2 while it is 0, and
                        // key 12 for value 2 while the source is muted or value 1 while it is not.
                        CanbusFactory.sendParamArray(161, new int[] { data[start + 3] >> 4 & 0x3 });
                        if ((data[start + 3] & 0x3) == 1) {
                            if (DataMain.sBlackScreen == 1) {
                                CanbusKeys.sendKey(25, 0);
                                CanbusKeys.sendKey(25, 1);
                            }
                        }
                        else if ((data[start + 3] & 0x3) == 2 && DataMain.sBlackScreen == 0) {
                            CanbusKeys.sendKey(25, 0);
                            CanbusKeys.sendKey(25, 1);
                        }
                        if ((data[start + 3] >> 2 & 0x3) == 2) {
                            if (DataSound.sMuteSrc == 1) {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                        else if ((data[start + 3] >> 2 & 0x3) == 1 && DataSound.sMuteSrc == 0) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                        break;
                    }
                    case -88: {
                        CanbusFactory.sendParamArray(153, new int[] { data[start + 3] >> 5 & 0x1 });
                        CanbusFactory.sendParam(154, data[start + 3] >> 4 & 0x1);
                        CanbusFactory.sendParam(155, data[start + 3] >> 2 & 0x3);
                        CanbusFactory.sendParam(156, data[start + 3] >> 0 & 0x3);
                        break;
                    }
                    case 64: {
                        // Sub 64 splits bytes 3 and 4 into nibbles; the low nibble of byte 4 is
                        // published twice, as param 133 and param 135.
                        CanbusFactory.sendParamArray(131, new int[] { data[start + 3] >> 0 & 0xF });
                        CanbusFactory.sendParam(132, data[start + 3] >> 4 & 0xF);
                        CanbusFactory.sendParamArray(133, new int[] { data[start + 4] >> 0 & 0xF });
                        CanbusFactory.sendParam(134, data[start + 4] >> 4 & 0xF);
                        CanbusFactory.sendParam(135, data[start + 4] >> 0 & 0xF);
                        break;
                    }
                    case 1: {
                        // Door byte: bits 7..2 go to fixed params, while bits 0 and 1 go to params
                        // 1 and 2 in that order, swapped when DataCanbus.sDriverOnRight is
                        // non-zero.
                        final byte doorBits = data[start + 3];
                        CanbusFactory.sendParam(101, doorBits >> 7 & 0x1);
                        CanbusFactory.sendParam(102, doorBits >> 6 & 0x1);
                        CanbusFactory.sendParam(103, doorBits >> 5 & 0x1);
                        CanbusFactory.sendParam(5, doorBits >> 4 & 0x1);
                        CanbusFactory.sendParam(4, doorBits >> 3 & 0x1);
                        CanbusFactory.sendParam(3, doorBits >> 2 & 0x1);
                        if (DataCanbus.sDriverOnRight == 0) {
                            CanbusFactory.sendParam(1, doorBits >> 0 & 0x1);
                            CanbusFactory.sendParam(2, doorBits >> 1 & 0x1);
                        }
                        else {
                            CanbusFactory.sendParam(1, doorBits >> 1 & 0x1);
                            CanbusFactory.sendParam(2, doorBits >> 0 & 0x1);
                        }
                        break;
                    }
                    case 2: {
                        // Bytes 5-6 divided by 100 give the speed also sent to the widget; bytes
                        // 11-13 form a 24-bit value; bytes 9-10 are published as param 121 and
                        // reused below as the outside temperature.
                        CanbusFactory.sendParamArray(110, new int[] { data[start + 3] << 8 & 0xFF00 | data[start + 4] << 0 & 0xFF });
                        CanbusFactory.sendParam(1032, data[start + 3] << 8 & 0xFF00 | data[start + 4] << 0 & 0xFF);
                        CanbusFactory.sendParamArray(109, new int[] { data[start + 5] << 8 & 0xFF00 | data[start + 6] << 0 & 0xFF });
                        final int speed = (data[start + 5] << 8 & 0xFF00 | data[start + 6] & 0xFF) / 100;
                        CanbusFactory.sendParam(1031, speed);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] { 1, speed }, null, null);
                        CanbusFactory.sendParam(105, data[start + 7] << 8 & 0xFF00 | data[start + 8] << 0 & 0xFF);
                        CanbusFactory.sendParamArray(121, new int[] { data[start + 9] << 8 & 0xFF00 | data[start + 10] << 0 & 0xFF });
                        CanbusFactory.sendParam(106, data[start + 11] << 16 & 0xFF0000 | data[start + 12] << 8 & 0xFF00 | data[start + 13] << 0 & 0xFF);
                        CanbusFactory.sendParam(104, data[start + 14] & 0xFF);
                        if (CanBusState.isEnabled()) {
                            // The temperature is read as a signed 16-bit value and offset by 1000.
                            // Example in the default branch: 0x00FA (250) gives 1250 and 0xFF9C
                            // (-100) gives 900.
                            int temperature = data[start + 10] & 0xFF | data[start + 9] << 8 & 0xFF00;
                            // With the temperature property 1 the value becomes v * 9 / 5 + 1320,
                            // where 1320 is the 1000 offset plus 320, then cut down to a multiple
                            // of 10. Example: 251 gives 451 + 1320 = 1771, cut to 1770; -100 gives
                            // 1320 - 180 = 1140.
                            if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                                // Fahrenheit, flagged with 0x10000000
                                temperature = ((temperature & 0x8000) != 0 ? 1320 - (65536 - temperature) * 9 / 5 : temperature * 9 / 5 + 1320) / 10 * 10 | 0x10000000;
                            }
                            else if ((temperature & 0x8000) != 0) {
                                temperature = 1000 - (65536 - temperature);
                            }
                            else {
                                temperature += 1000;
                            }
                            HandlerMain.tempOut2(temperature);
                        }
                        break;
                    }
                    case 3: {
                        final byte lightBits = data[start + 3];
                        CanbusFactory.sendParam(99, lightBits >> 7 & 0x1);
                        CanbusFactory.sendParam(100, lightBits >> 6 & 0x1);
                        break;
                    }
                    case 4: {
                        if (CanBusState.lockState == 81) {
                            // On lockState 81 the high nibble of byte 3 ducks the source volume:
                            // when it turns non-zero and the source is not muted, the volume is
                            // saved and one fifth of it is set, at least 1, so 12 gives 2 and 3
                            // gives 1. When it returns to 0, savedVolume is restored, which is the
                            // earlier saved value if ducking began while muted.
                            final int duck = data[start + 3] >> 4 & 0xF;
                            if (this.duckState != duck) {
                                if (duck != 0) {
                                    if (DataSound.sMuteSrc != 1) {
                                        final int reduced = (this.savedVolume = DataSound.sVolSrc) / 5;
                                        HandlerSound.volSrc((reduced < 1) ? 1 : reduced);
                                    }
                                }
                                else {
                                    HandlerSound.volSrc(this.savedVolume);
                                }
                                this.duckState = duck;
                            }
                            CanbusFactory.sendParam(157, data[start + 3] >> 7 & 0x1);
                            CanbusFactory.sendParam(158, data[start + 3] >> 6 & 0x1);
                            CanbusFactory.sendParam(159, data[start + 3] >> 5 & 0x1);
                            CanbusFactory.sendParam(160, data[start + 3] >> 4 & 0x1);
                        }
                        else {
                            // Other lockState values read five big-endian 16-bit values from bytes
                            // 3..12.
                            CanbusFactory.sendParam(146, data[start + 3] << 8 & 0xFF00 | data[start + 4] & 0xFF);
                            CanbusFactory.sendParam(147, data[start + 5] << 8 & 0xFF00 | data[start + 6] & 0xFF);
                            CanbusFactory.sendParam(148, data[start + 7] << 8 & 0xFF00 | data[start + 8] & 0xFF);
                            CanbusFactory.sendParam(149, data[start + 9] << 8 & 0xFF00 | data[start + 10] & 0xFF);
                            CanbusFactory.sendParamArray(150, new int[] { data[start + 11] << 8 & 0xFF00 | data[start + 12] & 0xFF });
                        }
                        break;
                    }
                    case 17: {
                        CanbusFactory.sendParamArray(113, new int[] { data[start + 3] >> 6 & 0x3 });
                        CanbusFactory.sendParam(114, data[start + 3] >> 5 & 0x1);
                        CanbusFactory.sendParam(115, data[start + 3] >> 4 & 0x1);
                        CanbusFactory.sendParam(116, data[start + 3] >> 3 & 0x1);
                        CanbusFactory.sendParam(117, data[start + 3] >> 0 & 0x7);
                        CanbusFactory.sendParamArray(140, new int[] { data[start + 4] >> 7 & 0x1 });
                        CanbusFactory.sendParam(141, data[start + 4] >> 6 & 0x1);
                        CanbusFactory.sendParam(142, data[start + 4] >> 5 & 0x1);
                        break;
                    }
                    case 18: {
                        // The second value is 12 bits, the low nibble of byte 3 above byte 4: 0x0A
                        // and 0x10 give 0xA10 = 2576.
                        CanbusFactory.sendParamArray(143, new int[] { data[start + 3] >> 7 & 0x1 });
                        CanbusFactory.sendParamArray(144, new int[] { data[start + 4] & 0xFF | (data[start + 3] & 0xF) << 8 & 0xFF00 });
                        break;
                    }
                    case 19: {
                        // 14 bits: the low six bits of byte 3 above byte 4.
                        CanbusFactory.sendParamArray(145, new int[] { data[start + 4] & 0xFF | (data[start + 3] & 0x3F) << 8 & 0xFF00 });
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Receives raw serial chunks that may hold several frames or part of one. Every non-null chunk
     * is logged; an empty or null chunk only sleeps 100 ms on the calling thread. Each valid frame
     * is parsed and then acknowledged with one 0xFF byte, and consumed bytes are shifted out so
     * the unconsumed tail always starts at index 0.
     */
    @Override
    public void onReceive(final byte[] bytes) {
        if (bytes != null) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "" + Print.hex(bytes, 0, bytes.length));
        }
        if (bytes == null || bytes.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        // If the new chunk would not fit, everything buffered is dropped, a half-received frame
        // included.
        if (this.bufferLength + bytes.length > 1024) {
            this.bufferLength = 0;
            this.scanPos = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(bytes, 0, this.buffer, this.bufferLength, bytes.length);
        this.bufferLength += bytes.length;
        // finish a frame left incomplete by the previous chunk
        if (this.frameEnd != 0) {
            // Still incomplete, so keep waiting. Otherwise the pending frame starts at index 0
            // after the last compaction, so its checksum runs from index 1 and it is parsed from
            // index 1 like any other frame.
            if (this.frameEnd >= this.bufferLength) {
                return;
            }
            byte checksum = this.buffer[1];
            for (int pos = 2; pos < this.frameEnd; ++pos) {
                checksum += this.buffer[pos];
            }
            if ((byte)(checksum ^ 0xFF) == this.buffer[this.frameEnd]) {
                this.parseFrame(this.buffer, 1, this.frameEnd - 1);
                DataDev.SERIAL_CANBUS.write(new byte[] { -1 });
                this.scanPos = this.frameEnd + 1;
            }
            else {
                // On a checksum mismatch scanning restarts at index 1, one past the dropped header
                // byte.
                this.scanPos = 1;
            }
            this.frameEnd = 0;
        }
        // frames start with 0x2E, byte 2 holds the payload length, the last byte the inverted sum
        for (int limit = this.bufferLength - 2; this.scanPos < limit; ++this.scanPos) {
            if (this.buffer[this.scanPos] == 46) {
                // frameEnd becomes scanPos + 3 + length, the index of the checksum byte. Example:
                // 2E 90 01 21 4D at scanPos 0 gives frameEnd 4; 0x90 + 0x01 + 0x21 = 0xB2 inverts
                // to 0x4D and matches, so parseFrame gets start 1 and count 3.
                this.frameEnd = (this.buffer[this.scanPos + 2] & 0xFF);
                if ((this.frameEnd += this.scanPos + 3) >= this.bufferLength) {
                    // The tail has not arrived: frameEnd is made relative to the header, which the
                    // compaction below moves to index 0, and the next call finishes the frame.
                    this.frameEnd -= this.scanPos;
                    break;
                }
                byte checksum = this.buffer[this.scanPos + 1];
                for (int pos = this.scanPos + 2; pos < this.frameEnd; ++pos) {
                    checksum += this.buffer[pos];
                }
                if ((byte)(checksum ^ 0xFF) == this.buffer[this.frameEnd]) {
                    this.parseFrame(this.buffer, this.scanPos + 1, this.frameEnd - this.scanPos - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[] { -1 });
                    // On success scanPos moves to the checksum byte and the loop increment steps
                    // past it.
                    this.scanPos = this.frameEnd;
                }
                else {
                    ++this.scanPos;
                }
                this.frameEnd = 0;
            }
        }
        // Shifts the unconsumed tail to index 0; when everything was consumed bufferLength becomes
        // 0 and nothing is copied.
        if (this.scanPos != 0) {
            if ((this.bufferLength -= this.scanPos) != 0) {
                System.arraycopy(this.buffer, this.scanPos, this.buffer, 0, this.bufferLength);
            }
            this.scanPos = 0;
        }
    }
    
    /**
     * Whole-degree form of the mapping in headingTask, used by sendSlotPacket: folds degrees into
     * 0..360 and returns an even sector 0..14. Because degrees is whole, 22 maps to 0 and 23 to 2,
     * and -90 folds to 270 and gives 12.
     */
    public final int angleToSector(int degrees) {
        if (degrees > 360) {
            degrees %= 360;
        }
        if (degrees < 0) {
            degrees = 360 - Math.abs(degrees % 360);
        }
        return (degrees <= 22.5 && degrees >= 0) || (degrees >= 337.5 && degrees <= 360) ? 0 : ((degrees > 22.5 && degrees < 67.5) ? 2 : ((degrees >= 67.5 && degrees <= 112.5) ? 4 : ((degrees > 112.5 && degrees < 157.5) ? 6 : ((degrees >= 157.5 && degrees <= 202.5) ? 8 : ((degrees > 202.5 && degrees < 247.5) ? 10 : ((degrees >= 247.5 && degrees <= 292.5) ? 12 : ((degrees > 292.5 && degrees < 337.5) ? 14 : 15)))))));
    }
    
    /**
     * Writes navigation state only while slotIndex indexes slotValues and navActive or direction
     * is non-zero. The first byte holds navActive in bit 6 and brightFlag in bit 7, followed by
     * the direction sector, posX and posY times 10 as big-endian pairs, the slot value and zero
     * padding. Example: posX 123 gives 1230 = 0x04CE, sent as 4 and 206.
     */
    public final void sendSlotPacket() {
        if (this.slotIndex >= 0 && this.slotIndex < CanBusController3.slotValues.length && (this.navActive != 0 || this.direction != 0)) {
            final int x = this.posX * 10;
            final int y = this.posY * 10;
            ToolkitDev.writeMcu(227, 162, 16, this.navActive << 6 & 0x40 | this.brightFlag << 7 & 0x80, this.angleToSector(this.direction), x >> 8 & 0xFF, x & 0xFF, y >> 8 & 0xFF, y & 0xFF, CanBusController3.slotValues[this.slotIndex], 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }
    
    /**
     * Creates the id 0 sender with a 100 ms delay, replacing any earlier one; sendCurrentValue has
     * no effect before this has run.
     */
    public final void init() {
        CanBusController3.pendingSends.put(0, new DelayedSend(0, 100));
    }
    
    /**
     * Removes the timers, tickers, queue entries and notifiers that onInit, prepareTask and
     * queryTask register, and stops the tick of mSph.
     */
    @Override
    public void onRelease() {
        CanbusKeys.removeTimer(this.pollingTask);
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        EqChannels.timerD.removeNotify(this.resendTask);
        EqChannels.timerE.removeNotify(this.resendTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
        CanbusFactory.removeFromQueueJ(this.refreshTask);
        EventMain.NE_ACC_ON.removeNotify(this.queryTask);
        EventMain.NE_BACKCAR.removeNotify(this.modeCheck);
        EventMain.NE_ACC_ON.removeNotify(this.prepareTask);
        CanbusKeys.removeTicker(this.emptyPacketTask);
        CanbusKeys.removeTicker(this.repeatTask);
        EqChannels.timerD.removeNotify(this.syncTask);
        CanbusKeys.removeTicker(this.enableTask);
        CanbusKeys.removeTicker(this.trackTask);
        EqChannels.timerT.removeNotify(this.sourceTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.lightTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventMain.NE_APP_ID.removeNotify(this.stateTask);
        this.mSph.removeTick();
        CanbusFactory.removeFromQueueH(this.cameraCheck);
    }
    
    /**
     * Clamps to 0..1, so 5 becomes 1 and -2 becomes 0, stores the static value, publishes it as
     * param 118, writes it to the MCU and persists it under key 1 only when the saved value
     * differs.
     */
    public final void setSettingOne(final int value) {
        int clamped = value;
        if (clamped < 0) {
            clamped = 0;
        }
        else if (clamped > 1) {
            clamped = 1;
        }
        CanBusController3.settingOne = clamped;
        CanbusFactory.sendParam(118, clamped);
        ToolkitDev.writeMcu(227, -58, 2, 0, CanBusController3.settingOne);
        if (this.mSph.get(1, 0) != CanBusController3.settingOne) {
            this.mSph.putDelay(1, CanBusController3.settingOne);
        }
    }
    
    /**
     * Same steps as setSettingOne with param 119 and key 2; param 119 is also the index frame 36
     * checks before switching pages.
     */
    public final void setSettingTwo(final int value) {
        int clamped = value;
        if (clamped < 0) {
            clamped = 0;
        }
        else if (clamped > 1) {
            clamped = 1;
        }
        CanBusController3.settingTwo = clamped;
        CanbusFactory.sendParam(119, clamped);
        ToolkitDev.writeMcu(227, -58, 2, 2, CanBusController3.settingTwo);
        if (this.mSph.get(2, 0) != CanBusController3.settingTwo) {
            this.mSph.putDelay(2, CanBusController3.settingTwo);
        }
    }
    
    /**
     * Same steps with range 0..3, param 120 and key 3.
     */
    public final void setSettingThree(final int value) {
        int clamped = value;
        if (clamped < 0) {
            clamped = 0;
        }
        else if (clamped > 3) {
            clamped = 3;
        }
        CanBusController3.settingThree = clamped;
        CanbusFactory.sendParam(120, clamped);
        ToolkitDev.writeMcu(227, -58, 2, 3, CanBusController3.settingThree);
        if (this.mSph.get(3, 0) != CanBusController3.settingThree) {
            this.mSph.putDelay(3, CanBusController3.settingThree);
        }
    }
    
    /**
     * Reports the current source with sub-code 17. An active host back car takes precedence over
     * everything; otherwise DataMain.sAppId picks the layout, with numbers split into base-100
     * digit pairs, lowest first.
     */
    public final void sendStatusReport() {
        if (DataMain.sHostBackcar == 1) {
            ToolkitDev.writeMcu(227, 208, 2, 17, 8);
            return;
        }
        switch (DataMain.sAppId) {
            case 1: {
                // Radio: bands 0 and 1 send the frequency as it is, bands 65536 to 65538 send it
                // times 10, and other bands send nothing. Example: 8750 gives 50, 87, 0; 1000 in
                // the second group becomes 10000 and gives 0, 0, 1.
                final int frequency = DataRadio.sFreq;
                switch (DataRadio.sBand) {
                    case 0:
                    case 1: {
                        ToolkitDev.writeMcu(227, 208, 5, 17, 5, frequency % 100, frequency % 10000 / 100, frequency / 10000);
                        break;
                    }
                    case 65536:
                    case 65537:
                    case 65538: {
                        final int scaled = DataRadio.sFreq * 10;
                        ToolkitDev.writeMcu(227, 208, 5, 17, 4, scaled % 100, scaled % 10000 / 100, scaled / 10000);
                        break;
                    }
                }
                break;
            }
            case 2:
            case 3: {
                ToolkitDev.writeMcu(227, 208, 2, 17, 1);
                break;
            }
            case 8:
            case 10: {
                // Media: track number as its low two digits then the hundreds, play time as hours,
                // minutes and seconds; track 123 gives 23, 1 and 3725 seconds give 1, 2, 5. App id
                // 9 differs only in its type byte.
                final int track = DataMain.sTrackCnt;
                final int seconds = DataMain.sPlayTime;
                ToolkitDev.writeMcu(227, 208, 7, 17, 3, track % 100, track / 100, seconds / 3600, seconds % 3600 / 60, seconds % 60);
                break;
            }
            case 9: {
                final int track = DataMain.sTrackCnt;
                final int seconds = DataMain.sPlayTime;
                ToolkitDev.writeMcu(227, 208, 7, 17, 6, track % 100, track / 100, seconds / 3600, seconds % 3600 / 60, seconds % 60);
                break;
            }
            default: {
                ToolkitDev.writeMcu(227, 208, 2, 17, 7);
                break;
            }
        }
    }
    
    /**
     * Writes DataSound.sVolDst, or 0 when the source is muted, with sub-code 17 and type 2;
     * resendTask calls it on lockState 68.
     */
    public final void sendSpeedLimit() {
        int speed = 0;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            speed = 0;
        }
        else {
            speed = DataSound.sVolDst;
        }
        ToolkitDev.writeMcu(227, 208, 3, 17, 2, speed);
    }
    
    static {
        slotValues = new int[0];
        levelTable = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 30, 30, 30, 30, 30, 30 };
        CanBusController3.settingOne = 0;
        CanBusController3.settingTwo = 0;
        CanBusController3.settingThree = 0;
        CanBusController3.currentIndex = 0;
    }
    
    /**
     * Coalesces rapid updates into one MCU write: scheduleValue always stores the newest value but
     * posts itself only when no post is pending, and run writes the current value and then clears
     * pending. Example: with delayMs 100, values 10, 11 and 12 arriving within that time give a
     * single write of 12. Both methods lock the instance, so a value set while run holds the lock
     * posts again afterwards.
     */
    public static class DelayedSend implements Runnable
    {
        public int value;
        public boolean pending = false;
        /**
         * code goes out as the byte before the value; delayMs is the wait between the first
         * scheduleValue and the write.
         */
        public final int code;
        public final int delayMs;
        
        public DelayedSend(final int code, final int delayMs) {
            this.code = code;
            this.delayMs = delayMs;
        }
        
        public synchronized void scheduleValue(final int nextValue) {
            this.value = nextValue;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }
        
        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 160, 2, this.code, this.value);
            this.pending = false;
        }
    }
}
