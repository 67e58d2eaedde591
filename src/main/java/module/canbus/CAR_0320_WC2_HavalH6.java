/*
 * Bridges a vehicle bus and the head unit in both directions. parseFrame picks a decoder by frame
 * type and turns frames into UI params, key events, radar zone levels, camera and page switches
 * and volume changes. onSwitchCommand, sendValues and setTempValue turn UI requests into writeMcu
 * frames made of a header, a payload count and a command byte. onInit fills in the settings and
 * registers tasks on notifiers, and onRelease removes them all; those tasks send the clock, radio
 * or media text, level steps, the GPS angle and a short burst of requests after ACC on. Several
 * paths block their caller with threadSleep between paired writes.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusUtils;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import dev.ToolkitDev;
import util.JumpPage;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;
import util.EventUtil;
import base.event.KeyEventManager;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.KeySender;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.bt.DataBt;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.ModuleMain;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.HandlerSound;
import module.sound.EventSound;
import module.sound.DataSound;

import util.log.LogType;

/**
 * Decodes incoming frames by the type in bytes[offset + 1] and sends MCU frames that start with
 * 227. Most behaviour depends on CanBusState.lockState and CanBusState.lastSource. The static
 * fields are shared by every instance.
 */
public class CAR_0320_WC2_HavalH6 extends BaseModule {
    /**
     * Last byte 3 seen in a type -112 frame. It is compared on every such frame, and only a change
     * acts. Because it starts at 0, a first frame that carries 0 does nothing at all.
     */
    public static int airPowerState;
    /**
     * Last byte 4 seen in a type -112 frame. Each change is also passed to HandlerSound.volSrc.
     * Because it starts at 0, a first frame carrying 0 is not forwarded.
     */
    public static int fanSpeedLevel;

    // ── Current and requested level ─────────────────────────────
    public static int currentLevel;
    /**
     * Static and shared with the static helpers. currentLevel comes from type -90 frames;
     * targetLevel comes from setTempValue or levelSyncTask.
     */
    public static int targetLevel;

    // ── Per-ID pending command senders ──────────────────────────
    public static final ConcurrentSparseArray<DelayedSender> senders =
            new ConcurrentSparseArray<DelayedSender>();

    // ── Instance state ──────────────────────────────────────────
    public int secondaryMode;
    /**
     * Holds either byte 4 or byte 5 of the last type -24 frame, chosen by CanBusState.lastSource.
     * Both branches compare against it, so a switch of source can make the first frame after it
     * look like a change or hide one. It starts at 0, so an initial 0 triggers nothing.
     */
    public static int sourceState;
    /**
     * Key code from byte 4 of the latest type 17 frame; it stays set until the next such frame and
     * picks both the table row and the special cases 5, 6 and 31.
     */
    public int mainMode;
    /**
     * Row of mapTable recorded by the last matching type 17 frame; 255 means nothing is held. A
     * release frame sends the key of this row and then sets it back to 255.
     */
    public int tempIndex = 255;
    /**
     * 255 marks that no secondary key is held.
     */
    public int secondaryIndex = 255;
    // Pairs of {received key code, key sent to the system}
    public int[][] mapTable = {
            {1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, -1}, {6, -1},
            {7, -1}, {8, 3}, {9, 4}, {12, 2}, {13, 34}, {14, 35},
            {15, 29}, {16, 6}, {23, 1}, {24, 54}, {34, 5}, {44, 2},
            {129, 0}, {130, 3}, {131, 4}, {134, 6}, {135, 21}, {137, 12},
            {150, 29}, {151, 34}, {152, 35}, {153, 32}, {154, 33}, {155, 34},
            {156, 33}, {157, 35}, {158, 32}, {159, 53}, {160, 1}, {164, 54},
            {168, 18}, {170, 29}, {171, 5}, {172, 2}, {175, 5}, {176, 18},
            {179, 24}, {180, 18}, {181, 26}, {183, 55}, {185, 25}, {191, 5},
            {192, 25}, {193, 63}, {194, 38}, {195, 12}, {197, 7}, {198, 8},
            {199, 18}, {200, 26}, {201, 21}, {202, 55}, {203, 1}, {212, 2},
            {225, 63}
    };
    /**
     * The last per-side values from type 34 frames; resetTask sets them back to 0.
     */
    public int leftTemp = 0;
    /**
     * Both sides are per instance and only ever hold 0 or a value read from a signed byte, so they
     * stay within -128..127 even though they are ints.
     */
    public int rightTemp = 0;

    // ── Lifecycle ───────────────────────────────────────────────

    @Override
    public void onInit() {
        // resetTask runs on ACC on. modeChangeTask is added to three notifiers, so a change of
        // radio band, radio frequency or app id each resends the display frame that matches the
        // lockState.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.modeChangeTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.modeChangeTask, 1);
        EventMain.NE_APP_ID.addNotify(this.modeChangeTask, 1);
        // initState stays 0 while the settings are filled in and is set to 1 only after the base
        // flags.
        this.settings.initState = 0;
        // A single package name is the default; only lockState 13 below replaces it with null.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.panelEnabled = 1;
        this.settings.syncEnabled = 1;
        // enabled starts at 0. sendFadeStep needs it not 0, and setTempValue and levelSyncTask
        // need it to be 1, so no level command goes out until it is set elsewhere.
        this.settings.enabled = 0;
        this.settings.initState = 1;
        // Default for every state; only lockStates 33 and 38 set it to 1 in the switch below.
        this.settings.rearPanel = 0;
        // clockSyncTask is added to the tick for every lockState; the task itself skips its frame
        // for lockStates 34 and 35.
        HandlerCanbus.addSecondTick(this.clockSyncTask);
        // lockState picks the float window, the extra tasks and the panel layout; unlisted states
        // get floatWindow 0.
        switch (CanBusState.lockState) {
            case 2: // fall through
            case 30: // fall through
            case 31: // fall through
            case 32: // fall through
            case 10: // fall through
            case 11: // fall through
            case 12: // fall through
            case 21: // fall through
            case 39: // fall through
            case 40: // fall through
            case 36: // fall through
            case 37: // fall through
            case 9: // fall through
            case 16: // fall through
            case 22: // fall through
            case 23: // fall through
            case 29: // fall through
            case 34: // fall through
            case 35: // fall through
            case 15: // fall through
            case 14: // fall through
            case 18:
                // These states set only the float window; they add no notifiers and leave
                // packageNames, rearPanel and panelStyle at their defaults.
                this.settings.floatWindow = 1;
                break;
            case 13:
                // lockState 13 is the only state that clears packageNames after it was set to one
                // entry above.
                this.settings.packageNames = null;
                this.settings.floatWindow = 1;
                break;
            case 5:
            case 24: // fall through
            case 6:
            case 25: // fall through
            case 7:
            case 26:
                // Only these six states set steeringEnabled; the other states leave it as it was
                // before onInit, since nothing else in this class writes it.
                this.settings.steeringEnabled = 1;
                this.settings.floatWindow = 1;
                // Portrait (orientation 1) turns the float window back off.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.floatWindow = 0;
                }
                // windTask is registered only for these six states and seatStatusTask only for 33
                // and 38; onRelease unregisters both whatever the state.
                EventUtil.NE_GPS_ANGLE.addNotify(this.windTask, 1);
                EventUtil.NE_GPS_ALTITUDE.addNotify(this.windTask, 1);
                break;
            case 33:
            case 38:
                this.settings.floatWindow = 1;
                this.settings.rearPanel = 1;
                // panelStyle is written only here. seatStatusTask is then added to the volume and
                // mute source notifiers, so each change of either resends its -95 frame.
                this.settings.panelStyle = 2;
                EventSound.NE_VOL_SRC.addNotify(this.seatStatusTask, 1);
                EventSound.NE_MUTE_SRC.addNotify(this.seatStatusTask, 1);
                break;
            default:
                this.settings.floatWindow = 0;
                break;
        }
        // These codes are exactly the cases onSwitchCommand handles, no more and no fewer; when a
        // case is added there, it needs to be listed here as well, and the other way round.
        this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 59, 60, 61, 55, 56};
        // Runs after the switch, so portrait turns off the float window in every state.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.floatWindow = 0;
        }
    }

    /**
     * Mirrors onInit: every addNotify and addSecondTick made there has a matching removal here,
     * including those made only for some lockStates.
     */
    @Override
    public void onRelease() {
        // Removes every task that onInit may have registered, plus any pending refreshTask.
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        HandlerCanbus.removeSecondTick(this.clockSyncTask);
        // refreshTask is never added in onInit; resetTask posts it. Removing it here stops a burst
        // that may still be counting down when the module is released.
        KeySender.removeTask(this.refreshTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.windTask);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(this.windTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.modeChangeTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.modeChangeTask);
        EventMain.NE_APP_ID.removeNotify(this.modeChangeTask);
        EventSound.NE_VOL_SRC.removeNotify(this.seatStatusTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.seatStatusTask);
    }

    /**
     * Sets DataSound.sVolDst, the value that seatStatusTask sends in its -95 frame, to 30 for
     * lockState 26 only; every other state keeps the value it already had.
     */
    @Override
    public void initVolume() {
        // lockState 26 starts filteredValue at 30.
        if (CanBusState.lockState == 26) {
            DataSound.sVolDst = 30;
        }
    }

    // ── Reset task ──────────────────────────────────────────────

    public byte retryCounter = 10;
    /**
     * Clears the stored per-side temperatures, so the next type 34 frame is stepped up from 0. The
     * refresh is posted only while accOn is 1.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // After this, a type 34 frame reporting 5 on the left side is compared against 0,
            // which sends key 7 five times and then one release.
            CAR_0320_WC2_HavalH6.this.leftTemp = 0;
            CAR_0320_WC2_HavalH6.this.rightTemp = 0;
            if (DataMain.sAccOn == 1) {
                KeySender.postTask(CAR_0320_WC2_HavalH6.this.refreshTask);
                // The counter is set to 5 just after the post, which gives the four sends that
                // refreshTask counts down. The field's starting value of 10 would instead give
                // nine sends, falling from 9 to 1, before the task removes itself.
                CAR_0320_WC2_HavalH6.this.retryCounter = 5;
            }
        }
    };

    // ── Refresh task ────────────────────────────────────────────

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CAR_0320_WC2_HavalH6 airControl = CAR_0320_WC2_HavalH6.this;
            // The counter is a byte. resetTask sets it to 5, which gives four sends while it falls
            // from 5 to 1; on the fifth run the task is removed.
            airControl.retryCounter = (byte) (airControl.retryCounter - 1);
            if (CAR_0320_WC2_HavalH6.this.retryCounter > 0) {
                // Each lockState chooses the fourth value of the same 227/2/36 frame. States 5, 6,
                // 7, 24, 25 and 26 send nothing here. Unlisted states, including 0, 1, 3, 4 and 8,
                // send 2.
                switch (CanBusState.lockState) {
                    // States 2, 14, 15, 16 and 18 share the value 5, so a change for one of them
                    // needs checking against the others.
                    case 2:
                        ToolkitDev.writeMcu(227, 2, 36, 5, 17);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        break;
                    case 9:
                    case 11:
                        ToolkitDev.writeMcu(227, 2, 36, 8, 17);
                        break;
                    case 10:
                    case 12:
                        ToolkitDev.writeMcu(227, 2, 36, 9, 17);
                        break;
                    case 13:
                        ToolkitDev.writeMcu(227, 2, 36, 10, 17);
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                        ToolkitDev.writeMcu(227, 2, 36, 5, 17);
                        break;
                    case 17:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 17);
                        break;
                    case 19:
                    case 20:
                        ToolkitDev.writeMcu(227, 2, 36, 3, 17);
                        break;
                    case 21:
                    case 22:
                        ToolkitDev.writeMcu(227, 2, 36, 13, 17);
                        break;
                    case 23:
                        ToolkitDev.writeMcu(227, 2, 36, 12, 17);
                        break;
                    case 24:
                    case 25:
                    case 26:
                        break;
                    case 27:
                    case 28:
                        ToolkitDev.writeMcu(227, 2, 36, 7, 17);
                        break;
                    case 29:
                    case 30:
                        ToolkitDev.writeMcu(227, 2, 36, 15, 17);
                        break;
                    case 31:
                    case 32:
                        ToolkitDev.writeMcu(227, 2, 36, 16, 17);
                        break;
                    case 33:
                        // States 33 and 38, the two that also get the rear panel in onInit, are
                        // the only states that send values above 19 here, namely 64 and 65.
                        ToolkitDev.writeMcu(227, 2, 36, 64, 17);
                        break;
                    case 34:
                    case 35:
                        ToolkitDev.writeMcu(227, 2, 36, 18, 17);
                        break;
                    case 36:
                    case 37:
                        ToolkitDev.writeMcu(227, 2, 36, 19, 17);
                        break;
                    case 38:
                        ToolkitDev.writeMcu(227, 2, 36, 65, 17);
                        break;
                    case 39:
                    case 40:
                        ToolkitDev.writeMcu(227, 2, 36, 17, 17);
                        break;
                    default:
                        ToolkitDev.writeMcu(227, 2, 36, 2, 17);
                        break;
                }
                // Runs even when the lockState sent nothing above. The fifth value is 1 when the
                // current page is on top and 0 when it is not.
                if (DataMain.sAccOn == 1
                        && (CanBusState.lastSource == 2163008
                        || CanBusState.lastSource == 2490688)) {
                    if (JumpPage.isCarUiTop()) {
                        // -96 is the same command that sendValues id 11 uses; there the caller
                        // supplies the fifth value, while here it is fixed to 1 or 0.
                        ToolkitDev.writeMcu(227, 3, -96, 0, 1, 0);
                    } else {
                        ToolkitDev.writeMcu(227, 3, -96, 0, 0, 0);
                    }
                }
            } else {
                // Re-arms the counter so that a later post without resetTask still gets four
                // sends.
                KeySender.removeTask(CAR_0320_WC2_HavalH6.this.refreshTask);
                CAR_0320_WC2_HavalH6.this.retryCounter = 5;
            }
        }
    };

    /**
     * True only while this class has started the page on video entry.
     */
    public boolean videoIgnored = false;
    /**
     * Holds DataSound.sVolSrc as it was when byte 5 of a type -24 frame turned to 1, and is handed
     * back to HandlerSound.volSrc when the byte returns to 0. It starts at 0.
     */
    public int savedLevel = 0;

    /**
     * The 16-bit GPS angle word that windTask compares against lastRaw. Before sending, it is
     * replaced by its magnitude and sign form.
     */
    public int rawAngle = 0;

    // ── Raw command ─────────────────────────────────────────────

    public void sendRawCommand(int command, int value) {
        // -29 is 227 as a signed byte, so this frame has the same header as the others. In every
        // frame built in this class, the second value equals the number of values after the third,
        // for example 2 here for command and value. Keep that count in step whenever a payload
        // changes.
        ToolkitDev.writeMcu(-29, 2, 108, (byte) command, (byte) value);
    }

    // ── App launch helpers ──────────────────────────────────────

    public final void launchAirActivity() {
        // Errors from getTopActivity or startActivity are caught and printed, so a failed launch
        // goes unnoticed by the caller.
        try {
            // The activity is started only when it is not already the top activity, so a repeated
            // call while it is on top does nothing.
            if (!CanbusUtils.getTopActivity().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus",
                        "com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity
                // from the application context.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends 1, then 0 after a 100 ms pause; the calling thread blocks for that pause.
     */
    public final void sendPulseCommand(int id) {
        // 253 and -3 are the same byte, so this pulse shares its command byte with the -3 frames
        // in onSwitchCommand case 67 and handleCommand 1005.
        ToolkitDev.writeMcu(227, 2, 253, id, 1);
        // The sleep runs on the caller's thread, so a sendValues 1003 call in lockStates 33 and 38
        // holds that thread for 100 ms between the two writes.
        ToolkitApp.threadSleep(100);
        ToolkitDev.writeMcu(227, 2, 253, id, 0);
    }

    // ── Steering angle and direction state ──────────────────────

    public int lastRaw = 0;
    /**
     * The GPS angle as a float. windTask folds it into 0..360 before looking up the sector.
     */
    public float angle = 0.0f;
    /**
     * Last sector sent. 255 matches none of the sectors 0..7, so the first windTask run always
     * counts as a change.
     */
    public int prevDirection = 255;
    /**
     * Sector chosen by the latest windTask run, from 0 to 7; 255 only until the first run.
     */
    public int direction = 255;

    // ── Send quantized level command ────────────────────────────

    public final synchronized void sendFadeStep() {
        // Moves currentLevel toward targetLevel by at most 5 per call and sends the step as a
        // signed byte. For example, current 3 and target 5 gives 2, current 10 and target 8 gives
        // 256 - 2 = 254 (that is, -2), and current 10 and target 3 gives d = 7, which is capped to
        // 251.
        if (this.settings.enabled != 0) {
            int diff = 0;
            if (currentLevel <= targetLevel) {
                diff = targetLevel - currentLevel;
                if (diff >= 5) {
                    diff = 5;
                }
            } else if (currentLevel > targetLevel) {
                int d = currentLevel - targetLevel;
                // The cap of 5 holds in both directions, and 251 is the byte for -5, so changing
                // one limit means changing the other.
                diff = d >= 5 ? 251 : (255 - d) + 1;
            }
            // The step goes out only through the DelayedSender stored in senders under key 1,
            // which keeps the latest value and sends it after its delay.
            dispatchToHandler(1, diff);
        }
    }

    // ── Handler send (buffers latest value, dispatches after a delay) ──

    public static void dispatchToHandler(int id, int value) {
        // When no sender is stored under the id, the value is dropped without any error.
        DelayedSender sender = senders.get(id);
        if (sender != null) {
            sender.schedule(value);
        }
    }

    // ── Command dispatch ────────────────────────────────────────

    public static final int[] levelTable = {0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
    /**
     * pulseLimit / 100 sets how often levelSyncTask skips a run.
     */
    public int pulseLimit = 200;
    /**
     * Counts levelSyncTask runs up to pulseLimit / 100. It is set back to 0 on the run that is
     * skipped.
     */
    public int pulseCount = 0;

    @Override
    public void onSwitchCommand(int[] values) {
        // Requests that are null or have fewer than two values are ignored. values[0] picks the
        // command and values[1] is its argument. Each case returns at once; only cases 61 and 68
        // write more than one frame per call.
        if (values != null && values.length >= 2) {
            int code = values[0];
            // The log entry is written for every request, including codes that fall to default.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
            switch (code) {
                // An on request sends pulse 11 when slot 10 is 0, and an off request sends pulse 1
                // when slot 10 is 1.
                case 33:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            // sendLevelCommand sleeps 100 ms between its two writes, so every
                            // pulse sent from this method holds the calling thread for that time.
                            sendLevelCommand(11);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[10] == 1) {
                        sendLevelCommand(1);
                    }
                    return;
                // Cases 34 to 37 use one pulse id for both on and off, and send it only when the
                // stored slot differs from the request. For example, a request of 1 while
                // slotValues[11] is already 1 sends nothing. Slots 11, 13, 65 and 16 go with
                // pulses 2, 4, 5 and 6.
                case 34:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendLevelCommand(2);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[11] == 1) {
                        sendLevelCommand(2);
                    }
                    return;
                case 35:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendLevelCommand(4);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[13] == 1) {
                        sendLevelCommand(4);
                    }
                    return;
                case 36:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendLevelCommand(5);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[65] == 1) {
                        sendLevelCommand(5);
                    }
                    return;
                case 37:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendLevelCommand(6);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[16] == 1) {
                        sendLevelCommand(6);
                    }
                    return;
                // Pulse 7 goes out only when the request equals slot 12, that is 1 with 1 or 0
                // with 0; any other argument is ignored.
                case 38:
                    if (values[1] != 1) {
                        if (values[1] != 0) {
                            return;
                        }
                        if (CanBusState.slotValues[12] != 0) {
                            return;
                        }
                        sendLevelCommand(7);
                        return;
                    } else if (CanBusState.slotValues[12] != 1) {
                        return;
                    } else {
                        sendLevelCommand(7);
                        return;
                    }
                // Arguments -1 and -2 become pulses 11 and 12; every other argument is forwarded
                // as the value for sub-command 39.
                case 39:
                    if (values[1] != -1) {
                        if (values[1] != -2) {
                            ToolkitDev.writeMcu(227, 2, 61, 39, values[1]);
                            return;
                        } else {
                            sendLevelCommand(12);
                            return;
                        }
                    } else {
                        sendLevelCommand(11);
                        return;
                    }
                // Cases 41 and 42 read no stored state: a nonzero argument sends pulse 13 or 15,
                // and zero sends 14 or 16.
                case 41:
                    if (values[1] != 0) {
                        sendLevelCommand(13);
                        return;
                    } else {
                        sendLevelCommand(14);
                        return;
                    }
                case 42:
                    if (values[1] != 0) {
                        sendLevelCommand(15);
                        return;
                    } else {
                        sendLevelCommand(16);
                        return;
                    }
                // Arguments up to 16 send 254 and arguments of 32 or more send 255. Arguments
                // 17..31 are doubled to 34..62, so 20 sends 40.
                case 55:
                    if (values[1] <= 16) {
                        ToolkitDev.writeMcu(227, 2, 61, 37, 254);
                        return;
                    } else if (values[1] >= 32) {
                        ToolkitDev.writeMcu(227, 2, 61, 37, 255);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 2, 61, 37, values[1] * 2);
                        return;
                    }
                // Same mapping as case 55, on sub-command 38 instead of 37: 10 sends 254, 25 sends
                // 50 and 40 sends 255.
                case 56:
                    if (values[1] <= 16) {
                        ToolkitDev.writeMcu(227, 2, 61, 38, 254);
                        return;
                    } else if (values[1] >= 32) {
                        ToolkitDev.writeMcu(227, 2, 61, 38, 255);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 2, 61, 38, values[1] * 2);
                        return;
                    }
                // Only a nonzero argument sends pulse 21; zero is accepted and nothing happens.
                case 59:
                    if (values[1] != 0) {
                        sendLevelCommand(21);
                        return;
                    }
                    return;
                case 60:
                    {
                        // Follows the case 34 pattern with slot 58 and pulse 78 for both
                        // directions.
                        if (values[1] != 0) {
                            if (CanBusState.slotValues[58] == 0) {
                                sendLevelCommand(78);
                            }
                        } else if (CanBusState.slotValues[58] == 1) {
                            sendLevelCommand(78);
                        }
                    }
                    return;
                // Sets sub-commands 37 and 38 to 255 and 39 to 7, in that order; an argument of 0
                // does nothing.
                case 61:
                    if (values[1] != 0) {
                        ToolkitDev.writeMcu(227, 2, 61, 37, 255);
                        ToolkitDev.writeMcu(227, 2, 61, 38, 255);
                        ToolkitDev.writeMcu(227, 2, 61, 39, 7);
                        return;
                    }
                    return;
                // Arguments 2..5 are sent as 4..7; all other arguments are dropped.
                case 67:
                    switch (values[1]) {
                        case 2:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 4);
                            return;
                        case 3:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 5);
                            return;
                        case 4:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 6);
                            return;
                        case 5:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 7);
                            return;
                        default:
                            return;
                    }
                // For the two listed sources, sub-commands 16..20 each take a pair of arguments.
                // The odd argument of a pair sends 0 and the even one sends 1, so 3 sends 17,0 and
                // 4 sends 17,1. Argument 11 sets all five to 0 and 12 sets all five to 1.
                case 68:
                {
                    int source = CanBusState.lastSource;
                    if (source == 2163008 || source == 2490688) {
                        if (values[1] == 1) {
                            // The trailing 255 and 255 fill out the four values that the count 4
                            // announces after command 111.
                            ToolkitDev.writeMcu(227, 4, 111, 16, 0, 255, 255);
                            return;
                        } else if (values[1] == 2) {
                            ToolkitDev.writeMcu(227, 4, 111, 16, 1, 255, 255);
                            return;
                        } else if (values[1] == 3) {
                            ToolkitDev.writeMcu(227, 4, 111, 17, 0, 255, 255);
                            return;
                        } else if (values[1] == 4) {
                            ToolkitDev.writeMcu(227, 4, 111, 17, 1, 255, 255);
                            return;
                        } else if (values[1] == 5) {
                            ToolkitDev.writeMcu(227, 4, 111, 18, 0, 255, 255);
                            return;
                        } else if (values[1] == 6) {
                            ToolkitDev.writeMcu(227, 4, 111, 18, 1, 255, 255);
                            return;
                        } else if (values[1] == 7) {
                            ToolkitDev.writeMcu(227, 4, 111, 19, 0, 255, 255);
                            return;
                        } else if (values[1] == 8) {
                            ToolkitDev.writeMcu(227, 4, 111, 19, 1, 255, 255);
                            return;
                        } else if (values[1] == 9) {
                            ToolkitDev.writeMcu(227, 4, 111, 20, 0, 255, 255);
                            return;
                        } else if (values[1] == 10) {
                            ToolkitDev.writeMcu(227, 4, 111, 20, 1, 255, 255);
                            return;
                        } else if (values[1] == 11) {
                            ToolkitDev.writeMcu(227, 4, 111, 16, 0, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 17, 0, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 18, 0, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 19, 0, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 20, 0, 255, 255);
                            return;
                        } else if (values[1] == 12) {
                            ToolkitDev.writeMcu(227, 4, 111, 16, 1, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 17, 1, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 18, 1, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 19, 1, 255, 255);
                            ToolkitDev.writeMcu(227, 4, 111, 20, 1, 255, 255);
                            return;
                        } else {
                            return;
                        }
                    } else if (values[1] == 1) {
                        // Other sources use command 109 with sub-commands 2 to 6 and 21 in the
                        // same odd-sends-0, even-sends-1 pattern. Here arguments 9 and 10 address
                        // 21, and 11 and 12 address sub-command 6 as one frame each, instead of
                        // setting all of them at once.
                        ToolkitDev.writeMcu(227, 4, 109, 2, 0, 255, 255);
                        return;
                    } else if (values[1] == 2) {
                        ToolkitDev.writeMcu(227, 4, 109, 2, 1, 255, 255);
                        return;
                    } else if (values[1] == 3) {
                        ToolkitDev.writeMcu(227, 4, 109, 3, 0, 255, 255);
                        return;
                    } else if (values[1] == 4) {
                        ToolkitDev.writeMcu(227, 4, 109, 3, 1, 255, 255);
                        return;
                    } else if (values[1] == 5) {
                        ToolkitDev.writeMcu(227, 4, 109, 4, 0, 255, 255);
                        return;
                    } else if (values[1] == 6) {
                        ToolkitDev.writeMcu(227, 4, 109, 4, 1, 255, 255);
                        return;
                    } else if (values[1] == 7) {
                        ToolkitDev.writeMcu(227, 4, 109, 5, 0, 255, 255);
                        return;
                    } else if (values[1] == 8) {
                        ToolkitDev.writeMcu(227, 4, 109, 5, 1, 255, 255);
                        return;
                    } else if (values[1] == 9) {
                        ToolkitDev.writeMcu(227, 4, 109, 21, 0, 255, 255);
                        return;
                    } else if (values[1] == 10) {
                        ToolkitDev.writeMcu(227, 4, 109, 21, 1, 255, 255);
                        return;
                    } else if (values[1] == 11) {
                        ToolkitDev.writeMcu(227, 4, 109, 6, 0, 255, 255);
                        return;
                    } else if (values[1] == 12) {
                        ToolkitDev.writeMcu(227, 4, 109, 6, 1, 255, 255);
                        return;
                    } else {
                        return;
                    }
                }
                default:
                    return;
            }
        }
    }

    @Override
    public void sendValues(int id, int[] ints, float[] floats, String[] strings) {
        // id picks a raw command. The int arguments are checked with CanbusUtils.hasLength before
        // use, or with a null and length check for 1005; floats and strings are never read, and
        // unknown ids do nothing.
        switch (id) {
            // Outside lockStates 33 and 38 this toggles the camera package, and only when lockFlag
            // is 0. In 33 and 38 it sends pulse 1 on command 253 instead.
            case 1003: {
                int lockState = CanBusState.lockState;
                if (lockState != 33 && lockState != 38) {
                    // The camera is toggled only while DataMain.sHostBackcar is 0; otherwise the
                    // request is dropped.
                    if (DataMain.sHostBackcar == 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.OpenRightCamera();
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.CloseRightCamera();
                        }
                    }
                } else {
                    sendPulseCommand(1);
                }
                break;
            }
            case 1005:
                // Sends ints[0] + 4 on the same command that onSwitchCommand case 67 uses with +
                // 2, so 1 here and 3 there both send 5.
                if (ints != null && ints.length >= 1) {
                    ToolkitDev.writeMcu(227, 2, -3, 3, ints[0] + 4);
                }
                break;
            case 1:
                // Ids 1, 2 and 3 go out through sendRawCommand as sub-commands 6, 5 and 7 of
                // command 108, each with ints[0] narrowed to a byte.
                if (CanbusUtils.hasLength(ints, 1)) {
                    sendRawCommand(6, ints[0]);
                }
                break;
            case 2:
                if (CanbusUtils.hasLength(ints, 1)) {
                    sendRawCommand(5, ints[0]);
                }
                break;
            case 3:
                if (CanbusUtils.hasLength(ints, 1)) {
                    sendRawCommand(7, ints[0]);
                }
                break;
            case 4:
                if (CanbusUtils.hasLength(ints, 2)) {
                    // Ids 4 to 9 pass the caller's ints straight into fixed headers. Id 4 uses
                    // command 61 like the pulse helpers, ids 5 and 7 build the same 109 and 111
                    // frames as onSwitchCommand case 68, and id 9 builds the frame sendRawCommand
                    // makes, without narrowing.
                    ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                }
                break;
            case 5:
                if (CanbusUtils.hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 4, 109, ints[0], ints[1], 255, 255);
                }
                break;
            case 6:
                if (CanbusUtils.hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, -102, ints[0], ints[1]);
                }
                break;
            case 7:
                if (CanbusUtils.hasLength(ints, 4)) {
                    ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], ints[2], ints[3]);
                }
                break;
            case 8:
                if (CanbusUtils.hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, -83, ints[0], ints[1]);
                }
                break;
            case 9:
                if (CanbusUtils.hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, 108, ints[0], ints[1]);
                }
                break;
            case 10:
                if (CanbusUtils.hasLength(ints, 5)) {
                    // Count 25 covers everything after command 44: the five values from ints and
                    // twenty zeros.
                    ToolkitDev.writeMcu(227, 25, 44, ints[0], ints[1], ints[2], ints[3], ints[4], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0);
                }
                break;
            case 11:
                if (CanbusUtils.hasLength(ints, 1)) {
                    // Same -96 frame as in refreshTask, with ints[0] in place of its fixed 1 or 0.
                    ToolkitDev.writeMcu(227, 3, -96, 0, ints[0], 0);
                }
                break;
            case 12:
                // Forwarded only while callbackEnabled is 1.
                if (DataCanbus.sAirWindowEnable == 1 && CanbusUtils.hasLength(ints, 1)) {
                    // Only while DataCanbus.sAirWindowEnable is 1, ints[0] is reported to the
                    // callbacks in DataCanbus.MCLS under index 1001.
                    ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setTempValue(int value) {
        // Only targetLevel changes here; the level is sent later, when levelSyncTask finds it
        // differs from currentLevel. For example, 0 gives 0, 2 gives 4, 5 gives 7, and 100 is
        // clamped to 36, which gives 38. While either check fails, targetLevel keeps its old
        // value.
        if (CanBusState.isEnabled() && this.settings.enabled == 1) {
            // Uses the same 0..36 clamp as levelSyncTask; both must follow the length of
            // levelTable.
            targetLevel = levelTable[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    // ── Module callbacks ────────────────────────────────────────

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        // Always returns null; nothing is queried through this path.
        return null;
    }

    /**
     * Answers a registration with the slot's current value at once, so the listener does not
     * depend on the next frame to learn it.
     */
    @Override
    public void register(IModuleCallback request, int index, int mask) {
        // Only indices 0..195 answer with their stored slot value; other indices get no reply. The
        // mask is not used.
        if (index >= 0 && index < 196) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    // ── Frame parsing ───────────────────────────────────────────

    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        // bytes[offset + 1] selects the frame type. Each case reads fixed positions, so the frame
        // must reach the highest index that case uses, for example offset + 15 for type 50.
        switch (bytes[offset + 1]) {
            case -112: {
                // Acts only when byte 3 changes. A value of 1 brings the primary app forward if it
                // is not on top. A value of 0 sends key 6, press then release, if it is on top.
                if (airPowerState != (bytes[offset + 3] & 255)) {
                    int power = bytes[offset + 3] & 255;
                    airPowerState = power;
                    if (power == 1) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            JumpPage.carUI();
                        }
                    } else if (power == 0 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        // The key goes out as press (0) then release (1), the pattern used for
                        // every key pair in this class.
                        KeySender.sendKey(6, 0);
                        KeySender.sendKey(6, 1);
                    }
                }
                if (fanSpeedLevel != (bytes[offset + 4] & 255)) {
                    // The assignment inside the call stores the new fan level before it is
                    // applied.
                    HandlerSound.volSrc(fanSpeedLevel = bytes[offset + 4] & 255);
                }
                return;
            }
            case -90: {
                // Byte 2 goes to param 142 and, while the bus is enabled, also into currentLevel,
                // which levelSyncTask compares with targetLevel. Byte 8 packs two 2-bit fields:
                // bits 3..2 go to param 148 and bits 1..0 to param 149, so 0x0E gives 3 and 2.
                CanbusUtils.sendParam(142, new int[]{bytes[offset + 2] & 255});
                CanbusUtils.sendParam(143, bytes[offset + 3] & 255);
                CanbusUtils.sendParam(144, bytes[offset + 4] & 255);
                CanbusUtils.sendParam(145, bytes[offset + 5] & 255);
                CanbusUtils.sendParam(146, bytes[offset + 6] & 255);
                CanbusUtils.sendParam(147, bytes[offset + 7] & 255);
                CanbusUtils.sendParam(148, new int[]{(bytes[offset + 8] >> 2) & 3});
                CanbusUtils.sendParam(149, (bytes[offset + 8] >> 0) & 3);
                if (CanBusState.isEnabled()) {
                    // The clamp to 0..38 keeps currentLevel within the range of levelTable values.
                    // The update is skipped while the bus is disabled.
                    currentLevel = ToolkitMath.clamp(bytes[offset + 2] & 255, 0, 38);
                }
                return;
            }
            case -24: {
                int lockState = CanBusState.lockState;
                // Frames of this type are ignored for lockStates 0, 2 and 3.
                if (lockState != 3 && lockState != 0 && lockState != 2) {
                    int cameraState = bytes[offset + 4] & 255;
                    int auxState = bytes[offset + 5] & 255;
                    int source = CanBusState.lastSource;
                    // For other sources, byte 4 drives the camera; for the two listed sources,
                    // byte 5 drives the video mode below. sourceState is static and shared by both
                    // branches, and each branch stores a different byte in it.
                    if (source != 2163008 && source != 2490688) {
                        if (HandlerCanbus.has360()) {
                            // In key mode, 591 is dispatched for camera state 1 and 614 for any
                            // other state, and only when the value changes.
                            if (sourceState != cameraState) {
                                sourceState = cameraState;
                                if (cameraState == 1) {
                                    KeyEventManager.getInstance().disphandleEvent(591);
                                } else {
                                    KeyEventManager.getInstance().disphandleEvent(614);
                                }
                            }
                        } else {
                            if (auxState != 0) {
                                // Byte 5 is passed to updateReverseCarplayState on every frame, as
                                // 1 for any nonzero value and 0 for zero, not only when it
                                // changes.
                                ModuleMain.getInstance().updateReverseCarplayState(1);
                            } else {
                                ModuleMain.getInstance().updateReverseCarplayState(0);
                            }
                            // The camera is opened only when its package is not already on top and
                            // closed only when it is, so repeated frames do nothing.
                            if (cameraState != 0) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    HandlerCanbus.OpenRightCamera();
                                }
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                HandlerCanbus.CloseRightCamera();
                            }
                        }
                    } else if (sourceState != (bytes[offset + 5] & 255)) {
                        // sourceState is updated before the DataMain.sHostbackcarEnable check, so
                        // a change that arrives while that flag is not 0 is used up, and later
                        // frames with the same value do not replay it.
                        sourceState = bytes[offset + 5] & 255;
                        // While videoLock is not 0, the new state is stored but not acted on.
                        if (DataMain.sHostbackcarEnable == 0) {
                            int state = sourceState;
                            // On entering, and only if the page is not already on top, this sets
                            // param 192 and the video-ignore property, waits 200 ms and then
                            // starts the primary app. videoIgnored records that this happened.
                            if (state == 1) {
                                if (!JumpPage.isCarUiTop()) {
                                    CanbusUtils.sendParam(192, 1);
                                    SystemProperties.set("persist.lesc.video.ignore", "true");
                                    // This sleep blocks the thread running parseFrame for 200 ms
                                    // before the page is started.
                                    ToolkitApp.threadSleep(200);
                                    this.videoIgnored = true;
                                    JumpPage.carUI();
                                }
                                // radar(0) is sent on every entry, whether or not the page was
                                // started just above.
                                HandlerMain.radar(0);
                                // With xPosition 0, the volume is channelCount scaled by
                                // ratioNum/ratioDen; any other xPosition mutes it to 0. The
                                // channelCount from before entry is kept in savedLevel for the
                                // restore.
                                int volume = (int) (DataSound.sBackcarMute == 0
                                        ? DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5F
                                        : 0.0F);
                                this.savedLevel = DataSound.sVolSrc;
                                HandlerSound.volSrc(volume);
                            } else if (state == 0) {
                                // On leaving, savedLevel is restored first. Only if this class
                                // started the page, and it is still on top, does it send key 6
                                // after 100 ms, wait 350 ms, and then clear the property and param
                                // 192. Keep that order.
                                HandlerSound.volSrc(this.savedLevel);
                                if (this.videoIgnored && JumpPage.isCarUiTop()) {
                                    ToolkitApp.threadSleep(100);
                                    KeySender.sendKey(6, 0);
                                    KeySender.sendKey(6, 1);
                                    ToolkitApp.threadSleep(350);
                                    SystemProperties.set("persist.lesc.video.ignore", "false");
                                    CanbusUtils.sendParam(192, 0);
                                }
                                // Cleared on every leave, so a later leave does not send the back
                                // key again.
                                this.videoIgnored = false;
                            }
                        }
                    }
                }
                return;
            }
            case -16:
                // The text starts at offset + 2 and is length - 2 bytes long, decoded with the
                // platform default charset. length must be at least 2.
                HandlerCanbus.canbusVer(new String(bytes, offset + 2, length - 2));
                return;
            case 24:
                // Bits 7, 6 and 3 of byte 3 are passed as three 0/1 values. Case 26 passes bits 0,
                // 1 and 2 of byte 4 to the same method, so either frame type can update it.
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((bytes[offset + 3] >> 7) & 1, (bytes[offset + 3] >> 6) & 1, (bytes[offset + 3] >> 3) & 1);
                return;
            case 26:
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((bytes[offset + 4] >> 0) & 1, (bytes[offset + 4] >> 1) & 1, (bytes[offset + 4] >> 2) & 1);
                return;
            case 65: {
                // There are three layouts. lockStates 5-7 and 24-26 use the rear and step mappers.
                // States 33 and 38 use mapBlowLevel for zones 2, 3, 6 and 7. All other states use
                // the foot and right mappers.
                int lockState = CanBusState.lockState;
                if (lockState != 5 && lockState != 6 && lockState != 7 && lockState != 24 && lockState != 25 && lockState != 26) {
                    if (lockState != 33 && lockState != 38) {
                        // frontLevel turns codes 1 to 3 into 0, 4 and 8 and everything else,
                        // including 0, into 15. So in this layout a raw 0 shows as 15, while the
                        // check further down reads the raw bytes and turns the radar off when all
                        // four are 0.
                        HandlerMain.radarRl(frontLevel(bytes[offset + 2] & 255));
                        HandlerMain.radarRml(mapFootLevel(bytes[offset + 3] & 255));
                        HandlerMain.radarRmr(mapFootLevel(bytes[offset + 4] & 255));
                        HandlerMain.radarRr(frontLevel(bytes[offset + 5] & 255));
                        HandlerMain.radarFl(frontLevel(bytes[offset + 6] & 255));
                        HandlerMain.radarFml(mapRightLevel(bytes[offset + 7] & 255));
                        HandlerMain.radarFmr(mapRightLevel(bytes[offset + 8] & 255));
                        HandlerMain.radarFr(frontLevel(bytes[offset + 9] & 255));
                    } else {
                        HandlerMain.radarRl(frontLevel(bytes[offset + 2] & 255));
                        HandlerMain.radarRml(mapBlowLevel(bytes[offset + 3] & 255));
                        HandlerMain.radarRmr(mapBlowLevel(bytes[offset + 4] & 255));
                        HandlerMain.radarRr(frontLevel(bytes[offset + 5] & 255));
                        HandlerMain.radarFl(frontLevel(bytes[offset + 6] & 255));
                        HandlerMain.radarFml(mapBlowLevel(bytes[offset + 7] & 255));
                        HandlerMain.radarFmr(mapBlowLevel(bytes[offset + 8] & 255));
                        HandlerMain.radarFr(frontLevel(bytes[offset + 9] & 255));
                    }
                } else {
                    HandlerMain.radarRl(mapRearLevel(bytes[offset + 2] & 255));
                    HandlerMain.radarRml(mapTempStep(bytes[offset + 3] & 255));
                    HandlerMain.radarRmr(mapTempStep(bytes[offset + 4] & 255));
                    HandlerMain.radarRr(mapRearLevel(bytes[offset + 5] & 255));
                    HandlerMain.radarFl(mapRearLevel(bytes[offset + 6] & 255));
                    HandlerMain.radarFml(mapFootLevel(bytes[offset + 7] & 255));
                    HandlerMain.radarFmr(mapFootLevel(bytes[offset + 8] & 255));
                    HandlerMain.radarFr(mapRearLevel(bytes[offset + 9] & 255));
                }
                int state = CanBusState.lockState;
                // In lockStates 14 and 18, byte 12 sets the aux flag and the active flag is left
                // unchanged.
                if (state == 14 || state == 18) {
                    if (bytes[offset + 12] != 1) {
                        ModuleMain.getInstance().updateReverseCarplayState(0);
                        return;
                    } else {
                        ModuleMain.getInstance().updateReverseCarplayState(1);
                        return;
                    }
                } else if (state == 5 || state == 6 || state == 7 || state == 24 || state == 25 || state == 26) {
                    // The thresholds are the first codes each mapper leaves unlisted: above 4 for
                    // mapRearLevel and above 7 for mapFootLevel. So all four zones reading 15
                    // counts as inactive. Change these thresholds together with the mappers.
                    if ((bytes[offset + 6] & 255) > 4 && (bytes[offset + 7] & 255) > 7 && (bytes[offset + 8] & 255) > 7 && (bytes[offset + 9] & 255) > 4) {
                        HandlerMain.radar(0);
                        return;
                    } else if (DataMain.sHostBackcar == 0) {
                        // The radar is switched on, radarnum set to 4 and CONTROL_CAR_RADAR posted
                        // only while DataMain.sHostBackcar is 0; otherwise an active reading
                        // leaves the radar state unchanged.
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        KeySender.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                        return;
                    } else {
                        return;
                    }
                } else if (state == 33 || state == 38) {
                    // In these states, 255 in all four bytes counts as inactive.
                    if ((bytes[offset + 6] & 255) == 255 && (bytes[offset + 7] & 255) == 255 && (bytes[offset + 8] & 255) == 255 && (bytes[offset + 9] & 255) == 255) {
                        HandlerMain.radar(0);
                        return;
                    } else if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        KeySender.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                        return;
                    } else {
                        return;
                    }
                } else if (bytes[offset + 6] == 0 && bytes[offset + 7] == 0 && bytes[offset + 8] == 0 && bytes[offset + 9] == 0) {
                    // Unlike the 15 and 255 used by the other layouts, the default layout treats
                    // four raw zero bytes as inactive.
                    HandlerMain.radar(0);
                    return;
                } else if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    KeySender.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                    return;
                } else {
                    return;
                }
            }
            case 17: {
                byte keyByte = bytes[offset + 4];
                byte stateByte = bytes[offset + 5];
                // Byte 4 is the key code and byte 5 the state, with 1 for pressed and 0 for
                // released. The search stops at the first match; if nothing matches, index ends up
                // equal to mapTable.length.
                this.mainMode = keyByte & 255;
                int index = 0;
                // A linear search over the 61 rows. The received codes in mapTable are all
                // different, so the first match is the only one.
                while (index < this.mapTable.length) {
                    if (this.mainMode != this.mapTable[index][0]) {
                        index++;
                        continue;
                    }
                    // Code 0 never matches and leaves tempIndex alone, so a release frame carrying
                    // 0 still releases the key stored at press time.
                    if (this.mainMode != 0) {
                        this.tempIndex = index;
                    }
                    break;
                }
                switch (this.mainMode) {
                    // Codes 5, 6 and 31 act only on press. They send a full press/release pair
                    // chosen from the source and the phone state; their release frames send
                    // nothing.
                    case 5:
                        if ((stateByte & 255) == 1) {
                            int source = CanBusState.lastSource;
                            // The seven listed sources always get key 18. Any other source gets
                            // key 18 only when DataBt.sPhoneState is 4, and key 13 otherwise.
                            if (source != 655680 && source != 786752 && source != 1245504 && source != 1311040
                                    && source != 1114432 && source != 2163008 && source != 2490688) {
                                if (DataBt.sPhoneState != 4) {
                                    KeySender.sendKey(13, 0);
                                    KeySender.sendKey(13, 1);
                                } else {
                                    KeySender.sendKey(18, 0);
                                    KeySender.sendKey(18, 1);
                                }
                            } else {
                                KeySender.sendKey(18, 0);
                                KeySender.sendKey(18, 1);
                            }
                        }
                        break;
                    case 6:
                        if ((stateByte & 255) == 1) {
                            // Six listed sources get key 26, and source 1114432 gets key 13.
                            // Sources 1900864 and 1966400 get 26 when sPhoneState is 3 or 5, and
                            // 18 otherwise. Every other source gets 18 when sPhoneState is 4 or
                            // isExtraCalling is true, and 26 otherwise.
                            int source = CanBusState.lastSource;
                            if (source != 655680 && source != 786752 && source != 1245504 && source != 1311040
                                    && source != 2163008 && source != 2490688) {
                                if (source == 1114432) {
                                    KeySender.sendKey(13, 0);
                                    KeySender.sendKey(13, 1);
                                } else if (source != 1900864 && source != 1966400) {
                                    if (DataBt.sPhoneState != 4) {
                                        if (ModuleMain.getInstance().isExtraCalling()) {
                                            KeySender.sendKey(18, 0);
                                            KeySender.sendKey(18, 1);
                                        } else {
                                            KeySender.sendKey(26, 0);
                                            KeySender.sendKey(26, 1);
                                        }
                                    } else {
                                        KeySender.sendKey(18, 0);
                                        KeySender.sendKey(18, 1);
                                    }
                                } else {
                                    int phoneState = DataBt.sPhoneState;
                                    if (phoneState != 3 && phoneState != 5) {
                                        KeySender.sendKey(18, 0);
                                        KeySender.sendKey(18, 1);
                                    } else {
                                        KeySender.sendKey(26, 0);
                                        KeySender.sendKey(26, 1);
                                    }
                                }
                            } else {
                                KeySender.sendKey(26, 0);
                                KeySender.sendKey(26, 1);
                            }
                        }
                        break;
                    case 31:
                        if ((stateByte & 255) == 1) {
                            // Only the two sources singled out throughout this class get key 18;
                            // all others get key 53.
                            int source = CanBusState.lastSource;
                            if (source != 2163008 && source != 2490688) {
                                KeySender.sendKey(53, 0);
                                KeySender.sendKey(53, 1);
                            } else {
                                KeySender.sendKey(18, 0);
                                KeySender.sendKey(18, 1);
                            }
                        }
                        break;
                    default:
                        // Pressed: press the mapped key; released: release the last pressed one
                        if ((stateByte & 255) == 1) {
                            // index equals mapTable.length when no row matched. A press of such a
                            // code sends nothing and leaves tempIndex at whatever row it held
                            // before.
                            if (index < this.mapTable.length) {
                                KeySender.sendKey(this.mapTable[index][1], 0);
                            }
                        } else if ((stateByte & 255) == 0) {
                            // Releases the key saved at press time, not the key in this frame; 255
                            // means nothing is held.
                            int pressed = this.tempIndex;
                            if (pressed < this.mapTable.length && pressed != 255) {
                                KeySender.sendKey(this.mapTable[pressed][1], 1);
                            }
                            // Set back after every release frame, so a second release in a row
                            // sends nothing.
                            this.tempIndex = 255;
                        }
                        break;
                }
                // Byte 8 is the high half and byte 9 the low half of the angle. The six listed
                // sources use a limit of 540 and all others 5500. This runs for every type 17
                // frame, whatever the key.
                int source = CanBusState.lastSource;
                if (source != 328000 && source != 393536 && source != 459072 && source != 1573184
                        && source != 1638720 && source != 1704256 && source != 2163008 && source != 2490688) {
                    // The eight sources listed in the condition use 540. updateAngle gets byte 9
                    // first and byte 8 second.
                    CanbusUtils.updateAngle(bytes[offset + 9] & 255, bytes[offset + 8] & 255, true, 5500);
                } else {
                    CanbusUtils.updateAngle(bytes[offset + 9] & 255, bytes[offset + 8] & 255, true, 540);
                }
                // Sends the 16-bit big-endian word; for example, byte 8 = 0x12 and byte 9 = 0x34
                // give 4660.
                CanbusUtils.sendParam(156, new int[]{bytes[offset + 9] & 255 | (bytes[offset + 8] << 8) & 65280});
                return;
            }
            case 18:
                // reverseFlag swaps which of bits 7 and 6 feed params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusUtils.sendParam(1, (bytes[offset + 4] >> 7) & 1);
                    CanbusUtils.sendParam(2, (bytes[offset + 4] >> 6) & 1);
                } else {
                    CanbusUtils.sendParam(1, (bytes[offset + 4] >> 6) & 1);
                    CanbusUtils.sendParam(2, (bytes[offset + 4] >> 7) & 1);
                }
                CanbusUtils.sendParam(3, (bytes[offset + 4] >> 5) & 1);
                CanbusUtils.sendParam(4, (bytes[offset + 4] >> 4) & 1);
                CanbusUtils.sendParam(5, (bytes[offset + 4] >> 3) & 1);
                // Param 0 takes bit 2, and bits 1 and 0 of byte 4 are not read. For example, byte
                // 4 = 0x84 with reverseFlag 0 gives param 1 = 1, param 2 = 0 and param 0 = 1;
                // reverseFlag 1 gives params 1 and 2 the values 0 and 1.
                CanbusUtils.sendParam(0, (bytes[offset + 4] >> 2) & 1);
                return;
            case 33: {
                // OR-ing with 128 puts the code in 128..255, so this path only reaches the upper
                // table entries. For example, 1 becomes 129 and maps to key 0, while 5 becomes
                // 133, has no entry and sends nothing on press. secondaryIndex is kept apart from
                // tempIndex, so a key from each path can be held at once.
                this.secondaryMode = (bytes[offset + 2] & 255) | 128;
                byte stateByte = bytes[offset + 3];
                int index = 0;
                while (index < this.mapTable.length) {
                    if (this.secondaryMode != this.mapTable[index][0]) {
                        index++;
                        continue;
                    }
                    if (this.secondaryMode != 0) {
                        this.secondaryIndex = index;
                    }
                    break;
                }
                int state = stateByte & 255;
                // A press of a code with no row sends nothing, and secondaryIndex keeps the row it
                // held before.
                if (state == 1) {
                    if (index < this.mapTable.length) {
                        KeySender.sendKey(this.mapTable[index][1], 0);
                    }
                    return;
                }
                if (state == 0) {
                    int pressed = this.secondaryIndex;
                    if (pressed < this.mapTable.length && pressed != 255) {
                        KeySender.sendKey(this.mapTable[pressed][1], 1);
                    }
                    // Set back after every release, so a second release in a row sends nothing.
                    this.secondaryIndex = 255;
                }
                return;
            }
            case 34:
                // Byte 2 picks the side, 1 for left and 2 for right; any other value is ignored.
                // Byte 3 is compared, as a signed value, against the last value stored for that
                // side.
                if (bytes[offset + 2] != 1) {
                    if (bytes[offset + 2] != 2) {
                        return;
                    }
                    // Sends one press per step of difference and a single release at the end. For
                    // example, right 2 to 5 sends key 31 three times and then releases it; falling
                    // values use key 30. The new value is stored afterwards.
                    if (bytes[offset + 3] != this.rightTemp) {
                        // Both sides of the comparison are signed, so a byte of 200 reads as -56
                        // and counts as lower than a stored 0. The loop count is the signed
                        // difference, so going from -56 up to 2 sends 58 presses.
                        if (bytes[offset + 3] > this.rightTemp) {
                            for (int step = 0; step < bytes[offset + 3] - this.rightTemp; step++) {
                                KeySender.sendKey(31, 0);
                            }
                            // The single release follows the loop even for a one-step change, so
                            // every change ends with exactly one release.
                            KeySender.sendKey(31, 1);
                        } else if (bytes[offset + 3] < this.rightTemp) {
                            for (int step = 0; step < this.rightTemp - bytes[offset + 3]; step++) {
                                KeySender.sendKey(30, 0);
                            }
                            KeySender.sendKey(30, 1);
                        }
                        this.rightTemp = bytes[offset + 3];
                        return;
                    }
                    return;
                } else if (bytes[offset + 3] == this.leftTemp) {
                    return;
                } else {
                    // The left side uses key 7 to rise and key 8 to fall; for example, 6 to 4
                    // sends key 8 twice and then one release.
                    if (bytes[offset + 3] > this.leftTemp) {
                        for (int step = 0; step < bytes[offset + 3] - this.leftTemp; step++) {
                            KeySender.sendKey(7, 0);
                        }
                        KeySender.sendKey(7, 1);
                    } else if (bytes[offset + 3] < this.leftTemp) {
                        for (int step = 0; step < this.leftTemp - bytes[offset + 3]; step++) {
                            KeySender.sendKey(8, 0);
                        }
                        KeySender.sendKey(8, 1);
                    }
                    this.leftTemp = bytes[offset + 3];
                    return;
                }
            case 49: {
                // All twelve bytes are read before the layout is chosen, so the frame must reach
                // offset + 13 even though the second layout never uses byte 13.
                int byte2 = bytes[offset + 2] & 255;
                int byte3 = bytes[offset + 3] & 255;
                int byte4 = bytes[offset + 4] & 255;
                int byte5 = bytes[offset + 5] & 255;
                int byte6 = bytes[offset + 6] & 255;
                int byte7 = bytes[offset + 7] & 255;
                int firstTemp = bytes[offset + 8] & 255;
                int secondTemp = bytes[offset + 9] & 255;
                int byte10 = bytes[offset + 10] & 255;
                int byte11 = bytes[offset + 11] & 255;
                int byte12 = bytes[offset + 12] & 255;
                int byte13 = bytes[offset + 13] & 255;
                int source = CanBusState.lastSource;
                // The eight listed sources use the second layout below and every other source uses
                // the first. The two layouts place params 11, 13, 14, 29 and 30 in different bits.
                if (source != 328000 && source != 393536 && source != 459072 && source != 1573184
                        && source != 1638720 && source != 1704256 && source != 2163008
                        && source != 2490688) {
                    // In this layout, bit 6 of byte 2 goes to param 10, bit 2 to param 14 and bits
                    // 1..0 to param 11; for example 0x45 gives 1, 1 and 1.
                    CanbusUtils.sendParam(10, (byte2 >> 6) & 1);
                    CanbusUtils.sendParam(14, (byte2 >> 2) & 1);
                    CanbusUtils.sendParam(11, (byte2 >> 0) & 3);
                    CanbusUtils.sendParam(12, (byte3 >> 4) & 1);
                    CanbusUtils.sendParam(13, (byte3 >> 3) & 1);
                    CanbusUtils.sendParam(71, (byte3 >> 1) & 3);
                    CanbusUtils.sendParam(58, (byte3 >> 0) & 1);
                    CanbusUtils.sendParam(16, (byte4 >> 5) & 1);
                    CanbusUtils.sendParam(65, (byte4 >> 4) & 1);
                    // Param 29 takes bits 1..0 and param 30 bits 3..2 of byte 4. The second layout
                    // for most of its sources swaps these two positions.
                    CanbusUtils.sendParam(29, (byte4 >> 0) & 3);
                    CanbusUtils.sendParam(30, (byte4 >> 2) & 3);
                    int currentSource = CanBusState.lastSource;
                    if (currentSource != 2163008 && currentSource != 2490688) {
                        // Bit 7 of byte 5 opens the air activity, or sends key 6 if that activity
                        // is already on top.
                        if (((byte5 >> 7) & 1) == 1) {
                            if (!CanbusUtils.getTopActivity().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                                launchAirActivity();
                            } else {
                                KeySender.sendKey(6, 0);
                                KeySender.sendKey(6, 1);
                            }
                        }
                    } else if (((byte5 >> 0) & 1) == 1) {
                        if (!CanbusUtils.getTopActivity().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                            launchAirActivity();
                        } else {
                            KeySender.sendKey(6, 0);
                            KeySender.sendKey(6, 1);
                        }
                    }
                    // Param 31 takes bits 1..0 and param 32 bits 3..2 of byte 5.
                    CanbusUtils.sendParam(31, (byte5 >> 0) & 3);
                    CanbusUtils.sendParam(32, (byte5 >> 2) & 3);
                    int param18 = 0;
                    int param19 = 0;
                    int param20 = 0;
                    // byte6 values 1..4 set params 19, 19+20, 20 and 18+20 respectively; other
                    // values clear all three.
                    switch (byte6) {
                        case 1:
                            param19 = 1;
                            break;
                        case 2:
                            param19 = 1;
                            param20 = 1;
                            break;
                        case 3:
                            param20 = 1;
                            break;
                        case 4:
                            param18 = 1;
                            param20 = 1;
                            break;
                        default:
                            break;
                    }
                    CanbusUtils.sendParam(18, param18);
                    CanbusUtils.sendParam(19, param19);
                    CanbusUtils.sendParam(20, param20);
                    // Byte 7 goes to param 21 unchanged, in both layouts.
                    CanbusUtils.sendParam(21, byte7);
                    // When the reverse-temperature property is true, bytes 8 and 9 swap roles.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        firstTemp = bytes[offset + 9] & 255;
                        secondTemp = bytes[offset + 8] & 255;
                    }
                    // 254 and 255 are passed as -2 and -3; other values are multiplied by 5, so 46
                    // gives 230.
                    if (firstTemp == 254) {
                        CanbusUtils.sendParam(27, -2);
                    } else if (firstTemp == 255) {
                        CanbusUtils.sendParam(27, -3);
                    } else {
                        CanbusUtils.sendParam(27, firstTemp * 5);
                    }
                    if (secondTemp == 254) {
                        CanbusUtils.sendParam(28, -2);
                    } else if (secondTemp == 255) {
                        CanbusUtils.sendParam(28, -3);
                    } else {
                        CanbusUtils.sendParam(28, secondTemp * 5);
                    }
                    // 0 and 255 both give 0; other values give byte13 * 5 + 600, so 10 gives 650.
                    if (byte13 == 255) {
                        HandlerMain.tempOut2(0);
                    } else if (byte13 == 0) {
                        HandlerMain.tempOut2(0);
                    } else {
                        HandlerMain.tempOut2(byte13 * 5 + 600);
                    }
                } else {
                    // Params 43 and 42 exist only in this layout, from bits 5 and 4 of byte 2.
                    // Param 11 here is the single bit 6 of byte 3 instead of the two low bits of
                    // byte 2.
                    CanbusUtils.sendParam(10, (byte2 >> 6) & 1);
                    CanbusUtils.sendParam(43, (byte2 >> 5) & 1);
                    CanbusUtils.sendParam(42, (byte2 >> 4) & 1);
                    CanbusUtils.sendParam(13, (byte2 >> 3) & 1);
                    CanbusUtils.sendParam(11, (byte3 >> 6) & 1);
                    CanbusUtils.sendParam(12, (byte3 >> 4) & 1);
                    CanbusUtils.sendParam(14, (byte3 >> 2) & 1);
                    CanbusUtils.sendParam(58, (byte3 >> 0) & 1);
                    CanbusUtils.sendParam(16, (byte4 >> 5) & 1);
                    CanbusUtils.sendParam(65, (byte4 >> 4) & 1);
                    int currentSource = CanBusState.lastSource;
                    if (currentSource != 2163008 && currentSource != 2490688) {
                        CanbusUtils.sendParam(29, (byte4 >> 2) & 3);
                        CanbusUtils.sendParam(30, (byte4 >> 0) & 3);
                    } else {
                        // Bit 6 (for param 29) or bit 7 (for param 30) of byte 4 is moved to bit
                        // 4, above the 2-bit value. For example, byte4 = 0x42 gives 16 | 2 = 18
                        // for param 29.
                        CanbusUtils.sendParam(29, ((byte4 >> 6) & 1) << 4 | (byte4 >> 0) & 3);
                        CanbusUtils.sendParam(30, ((byte4 >> 7) & 1) << 4 | (byte4 >> 2) & 3);
                    }
                    int param18 = 0;
                    int param19 = 0;
                    int param20 = 0;
                    // Only these seven byte6 values set bits; all others clear params 18..20.
                    switch (byte6) {
                        // The values do not follow a bit pattern and need to be read from the
                        // table; for example 13 gives params 18, 19 and 20 as 1, 1 and 0, and 4
                        // gives all three 0.
                        case 3:
                            param19 = 0;
                            param20 = 1;
                            param18 = 0;
                            break;
                        case 5:
                            param19 = 1;
                            param20 = 1;
                            param18 = 0;
                            break;
                        case 6:
                            param19 = 1;
                            param20 = 0;
                            param18 = 0;
                            break;
                        case 11:
                            param19 = 0;
                            param20 = 0;
                            param18 = 1;
                            break;
                        case 12:
                            param19 = 0;
                            param20 = 1;
                            param18 = 1;
                            break;
                        case 13:
                            param19 = 1;
                            param20 = 0;
                            param18 = 1;
                            break;
                        case 14:
                            param19 = 1;
                            param20 = 1;
                            param18 = 1;
                            break;
                        default:
                            break;
                    }
                    CanbusUtils.sendParam(18, param18);
                    CanbusUtils.sendParam(19, param19);
                    CanbusUtils.sendParam(20, param20);
                    CanbusUtils.sendParam(21, byte7);
                    // The swap again happens before params 27 and 28 are computed. Param 40 from
                    // byte 12 is never swapped.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        firstTemp = bytes[offset + 9] & 255;
                        secondTemp = bytes[offset + 8] & 255;
                    }
                    if (firstTemp == 254) {
                        CanbusUtils.sendParam(27, -2);
                    } else if (firstTemp == 255) {
                        CanbusUtils.sendParam(27, -3);
                    } else {
                        CanbusUtils.sendParam(27, firstTemp * 5);
                    }
                    if (secondTemp == 254) {
                        CanbusUtils.sendParam(28, -2);
                    } else if (secondTemp == 255) {
                        CanbusUtils.sendParam(28, -3);
                    } else {
                        CanbusUtils.sendParam(28, secondTemp * 5);
                    }
                    int param46 = 0;
                    int param47 = 0;
                    // byte10 values 2, 3 and 4 set params 46/47 to 0/1, 1/1 and 1/0; other values
                    // clear both.
                    switch (byte10) {
                        case 2:
                            param46 = 0;
                            param47 = 1;
                            break;
                        case 3:
                            param46 = 1;
                            param47 = 1;
                            break;
                        case 4:
                            param46 = 1;
                            param47 = 0;
                            break;
                        default:
                            break;
                    }
                    CanbusUtils.sendParam(46, param46);
                    CanbusUtils.sendParam(47, param47);
                    // Byte 11 goes to param 44 unchanged.
                    CanbusUtils.sendParam(44, byte11);
                    // Uses the same coding as the temperature params: 254 gives -2, 255 gives -3,
                    // and other values are multiplied by 5.
                    if (byte12 == 254) {
                        CanbusUtils.sendParam(40, -2);
                    } else if (byte12 == 255) {
                        CanbusUtils.sendParam(40, -3);
                    } else {
                        CanbusUtils.sendParam(40, byte12 * 5);
                    }
                }
                return;
            }
            case 50:
                // These are big-endian 16-bit values; for example, bytes 0x01 and 0x2C give 300.
                // Params 106 and 1032 receive the same value, and byte 10 is not read.
                CanbusUtils.sendParam(106, new int[]{(65280 & (bytes[offset + 4] << 8)) | (bytes[offset + 5] & 255)});
                CanbusUtils.sendParam(1032, (65280 & (bytes[offset + 4] << 8)) | (bytes[offset + 5] & 255));
                CanbusUtils.sendParam(105, (65280 & (bytes[offset + 6] << 8)) | (bytes[offset + 7] & 255));
                // Bytes 11 to 15 are read out of order: 11 to param 100, 14 to 101, 12 to 111, 13
                // to 113 and 15 to 112.
                CanbusUtils.sendParam(99, bytes[offset + 8] & 255);
                CanbusUtils.sendParam(110, bytes[offset + 9] & 255);
                CanbusUtils.sendParam(100, bytes[offset + 11] & 255);
                CanbusUtils.sendParam(101, bytes[offset + 14] & 255);
                CanbusUtils.sendParam(111, bytes[offset + 12] & 255);
                CanbusUtils.sendParam(113, bytes[offset + 13] & 255);
                CanbusUtils.sendParam(112, bytes[offset + 15] & 255);
                return;
            case 97:
                // Bits 1 and 0 of byte 2 go to params 194 and 193. Byte 3 goes whole to param 195,
                // since the shift by 0 and mask 255 change nothing.
                CanbusUtils.sendParam(194, new int[]{(bytes[offset + 2] >> 1) & 1});
                CanbusUtils.sendParam(193, (bytes[offset + 2] >> 0) & 1);
                CanbusUtils.sendParam(195, (bytes[offset + 3] >> 0) & 255);
                return;
            case 98:
                // Byte 4 packs bits 7..6 into param 157, bits 5..4 into 158 and bits 3..1 into
                // 159; for 0xB6 that gives 2, 3 and 3, and bit 0 is 0, so the activity is left
                // alone.
                CanbusUtils.sendParam(157, new int[]{(bytes[offset + 4] >> 6) & 3});
                CanbusUtils.sendParam(158, (bytes[offset + 4] >> 4) & 3);
                CanbusUtils.sendParam(159, (bytes[offset + 4] >> 1) & 7);
                // Bit 0 of byte 4 opens the named seat activity, or sends key 6 if it is already
                // on top.
                if (((bytes[offset + 4] >> 0) & 1) == 1) {
                    if (!CanbusUtils.getTopActivity().equals("com.valdetra.carinfo.havah6.WC_0320_HavalH9SeatSetAct")) {
                        Intent intent = new Intent();
                        intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.havah6.WC_0320_HavalH9SeatSetAct");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setFlags(268435456);
                        App.getInstance().startActivity(intent);
                    } else if (CanbusUtils.getTopActivity().equals("com.valdetra.carinfo.havah6.WC_0320_HavalH9SeatSetAct")) {
                        KeySender.sendKey(6, 0);
                        KeySender.sendKey(6, 1);
                    }
                }
                // Byte 5 is split like byte 4 (bits 7..6, 5..4 and 3..1), and its bit 0 is not
                // read. Byte 6 gives two 2-bit fields and then two single bits.
                CanbusUtils.sendParam(160, new int[]{(bytes[offset + 5] >> 6) & 3});
                CanbusUtils.sendParam(161, (bytes[offset + 5] >> 4) & 3);
                CanbusUtils.sendParam(162, (bytes[offset + 5] >> 1) & 7);
                CanbusUtils.sendParam(163, new int[]{(bytes[offset + 6] >> 6) & 3});
                CanbusUtils.sendParam(164, (bytes[offset + 6] >> 4) & 3);
                CanbusUtils.sendParam(165, (bytes[offset + 6] >> 2) & 3);
                CanbusUtils.sendParam(166, (bytes[offset + 6] >> 1) & 1);
                CanbusUtils.sendParam(167, (bytes[offset + 6] >> 0) & 1);
                CanbusUtils.sendParam(168, new int[]{(bytes[offset + 7] >> 7) & 1});
                CanbusUtils.sendParam(169, (bytes[offset + 7] >> 5) & 3);
                CanbusUtils.sendParam(170, (bytes[offset + 7] >> 4) & 1);
                CanbusUtils.sendParam(171, (bytes[offset + 7] >> 3) & 1);
                CanbusUtils.sendParam(172, (bytes[offset + 7] >> 2) & 1);
                // Only the top three bits of byte 8 are read.
                CanbusUtils.sendParam(173, new int[]{(bytes[offset + 8] >> 7) & 1});
                CanbusUtils.sendParam(174, (bytes[offset + 8] >> 6) & 1);
                CanbusUtils.sendParam(175, (bytes[offset + 8] >> 5) & 1);
                return;
            case 104:
                // Most bits of bytes 2 to 7 each go to their own param. The multi-bit fields are
                // bits 5..4 of byte 3 to param 135, bits 1..0 and 7..4 of byte 4 to 139 and 190,
                // bits 3..2 of byte 5 to 155, bits 5..4 and 2..0 of byte 6 to 178 and 180, and
                // bits 7..5 and 1..0 of byte 7 to 184 and 188. Bit 3 of byte 4 and bits 7..6 of
                // byte 5 are not read.
                CanbusUtils.sendParam(150, (bytes[offset + 2] >> 7) & 1);
                CanbusUtils.sendParam(151, (bytes[offset + 2] >> 6) & 1);
                CanbusUtils.sendParam(152, (bytes[offset + 2] >> 5) & 1);
                CanbusUtils.sendParam(130, (bytes[offset + 2] >> 4) & 1);
                CanbusUtils.sendParam(131, (bytes[offset + 2] >> 3) & 1);
                CanbusUtils.sendParam(132, (bytes[offset + 2] >> 2) & 1);
                CanbusUtils.sendParam(107, (bytes[offset + 2] >> 1) & 1);
                CanbusUtils.sendParam(108, (bytes[offset + 2] >> 0) & 1);
                CanbusUtils.sendParam(133, new int[]{(bytes[offset + 3] >> 7) & 1});
                CanbusUtils.sendParam(134, (bytes[offset + 3] >> 6) & 1);
                CanbusUtils.sendParam(135, (bytes[offset + 3] >> 4) & 3);
                CanbusUtils.sendParam(136, (bytes[offset + 3] >> 3) & 1);
                CanbusUtils.sendParam(137, (bytes[offset + 3] >> 2) & 1);
                CanbusUtils.sendParam(138, (bytes[offset + 3] >> 1) & 1);
                CanbusUtils.sendParam(153, (bytes[offset + 3] >> 0) & 1);
                CanbusUtils.sendParam(139, new int[]{(bytes[offset + 4] >> 0) & 3});
                CanbusUtils.sendParam(182, (bytes[offset + 4] >> 2) & 1);
                CanbusUtils.sendParam(190, (bytes[offset + 4] >> 4) & 15);
                CanbusUtils.sendParam(189, new int[]{(bytes[offset + 5] >> 5) & 1});
                CanbusUtils.sendParam(154, (bytes[offset + 5] >> 4) & 1);
                CanbusUtils.sendParam(155, (bytes[offset + 5] >> 2) & 3);
                CanbusUtils.sendParam(140, (bytes[offset + 5] >> 1) & 1);
                CanbusUtils.sendParam(141, (bytes[offset + 5] >> 0) & 1);
                CanbusUtils.sendParam(191, new int[]{(bytes[offset + 6] >> 7) & 1});
                CanbusUtils.sendParam(183, (bytes[offset + 6] >> 6) & 1);
                CanbusUtils.sendParam(178, (bytes[offset + 6] >> 4) & 3);
                CanbusUtils.sendParam(179, (bytes[offset + 6] >> 3) & 1);
                CanbusUtils.sendParam(180, (bytes[offset + 6] >> 0) & 7);
                CanbusUtils.sendParam(184, new int[]{(bytes[offset + 7] >> 5) & 7});
                CanbusUtils.sendParam(185, (bytes[offset + 7] >> 4) & 1);
                CanbusUtils.sendParam(186, (bytes[offset + 7] >> 3) & 1);
                CanbusUtils.sendParam(187, (bytes[offset + 7] >> 2) & 1);
                CanbusUtils.sendParam(188, (bytes[offset + 7] >> 0) & 3);
                return;
            case 103:
                // Byte 3 splits into 3, 3 and 2 bits for params 102, 103 and 104, so 0xFF gives 7,
                // 7 and 3. Bits 4..2 of byte 2 are not read.
                CanbusUtils.sendParam(176, new int[]{(bytes[offset + 2] >> 6) & 3});
                CanbusUtils.sendParam(177, (bytes[offset + 2] >> 5) & 1);
                CanbusUtils.sendParam(181, (bytes[offset + 2] >> 0) & 3);
                CanbusUtils.sendParam(102, (bytes[offset + 3] >> 5) & 7);
                CanbusUtils.sendParam(103, (bytes[offset + 3] >> 2) & 7);
                CanbusUtils.sendParam(104, bytes[offset + 3] & 3);
                return;
            default:
                return;
        }
    }

    // ── Status packets ──────────────────────────────────────────

    public static void sendStatusPacket() {
        // A 34-byte packet padded with spaces (32). packet[0] = 32 is the count after the first
        // two values, 34 - 2, which matches the length rule of the other frames.
        int[] packet = new int[34];
        // Every slot starts as an ASCII space, so slots not written below stay blank, such as 6
        // and 11 in the first radio layout and all of 4 to 11 when sAppId is not 1.
        for (int index = 0; index < 34; index++) {
            packet[index] = 32;
        }
        packet[0] = 32;
        // 145 is the command value, shared with the packet that sendLevelDisplay builds.
        packet[1] = 145;
        // Only bit 7 carries the accessory state; the other bits stay 0.
        packet[2] = (DataMain.sAccOn << 7) & 128;
        // The code from mapChannelCode, which becomes 16 whenever DataMain.sHostBackcar is 1.
        packet[3] = mapChannelCode();
        // Text digits are written only while DataMain.sAppId is 1; for any other app, the body
        // after the code stays spaces.
        if (DataMain.sAppId == 1) {
            int mode = DataRadio.sBand;
            // Outside clock modes 65536..65538, the hour goes out as two ASCII digits and the
            // value's last four digits as four more, so 1530 gives "1530". Inside those modes the
            // value is shown as three digits, a dot and one digit, with the units digit dropped,
            // so 10170 gives "101.7". packet[6] stays a space.
            if (mode - 65536 != 0 && 1 != mode - 65536 && 2 != mode - 65536) {
                int hour = DataRadio.sChannel;
                packet[4] = hour / 10 + 48;
                packet[5] = hour % 10 + 48;
                int minute = DataRadio.sFreq;
                packet[7] = minute % 10000 / 1000 + 48;
                packet[8] = minute % 1000 / 100 + 48;
                packet[9] = minute % 100 / 10 + 48;
                packet[10] = minute % 10 + 48;
            } else {
                // Only this layout masks DataRadio.sChannel to its low byte before splitting it
                // into two digits.
                int hour = DataRadio.sChannel & 255;
                packet[4] = hour / 10 + 48;
                packet[5] = hour % 10 + 48;
                int minute = DataRadio.sFreq;
                packet[7] = minute % 100000 / 10000 + 48;
                packet[8] = minute % 10000 / 1000 + 48;
                packet[9] = minute % 1000 / 100 + 48;
                packet[10] = 46;
                packet[11] = minute % 100 / 10 + 48;
            }
        }
        int[] message = new int[35];
        message[0] = 227;
        for (int index = 0; index < 34; index++) {
            // Each value is narrowed to a byte, so 145 goes out as -111.
            message[index + 1] = (byte) packet[index];
        }
        // The message is 227 followed by the 34 packet values, 35 values in all.
        ToolkitDev.writeMcu(message);
    }

    /**
     * lockFlag 1 overrides everything with 16. For app 1, clockMode 65536, 65537 and 65538 give
     * 1..3, modes 0 and 1 give 4 and 5, and any other mode gives 0. Unlisted app ids, including 9,
     * give 0.
     */
    public static int mapChannelCode() {
        // In the switch, app 3 gives 133, app 4 gives 6 when DataDvd.sDeviceType is 1 and 13
        // otherwise, and app 12 gives 254. Case 1 returns early, but it applies the same
        // DataMain.sHostBackcar override as the final return.
        int code = 0;
        switch (DataMain.sAppId) {
            case 1: {
                int mode = DataRadio.sBand;
                if (mode - 65536 == 0) {
                    code = 1;
                } else if (1 == mode - 65536) {
                    code = 2;
                } else if (2 == mode - 65536) {
                    code = 3;
                } else if (mode + 0 == 0) {
                    // mode + 0 == 0 and 1 == mode - 0 are plain tests for sBand 0 and 1.
                    code = 4;
                } else if (1 == mode - 0) {
                    code = 5;
                }
                return DataMain.sHostBackcar == 1 ? 16 : code;
            }
            case 0:
                break;
            case 2:
                code = 10;
                break;
            case 3:
                code = 133;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    code = 6;
                    break;
                } else {
                    code = 13;
                    break;
                }
            case 5:
                code = 12;
                break;
            case 6:
                code = 8;
                break;
            case 7:
                code = 11;
                break;
            case 8:
                code = 13;
                break;
            case 10:
                code = 13;
                break;
            case 12:
                code = 254;
                break;
            case 13:
                code = 12;
                break;
        }
        return DataMain.sHostBackcar == 1 ? 16 : code;
    }

    /**
     * Uses the same codes as mapChannelCode with these differences: app 0 gives 9, app 3 gives 10,
     * app 9 gives 13, and apps 11 and 12 give 0. App 4 gives 7 for displayMode 1, 13 for 2 or 3,
     * and 0 otherwise. With mcuOn 0 the result is 0 unless lockFlag is 1.
     */
    public static int computeLevelCode() {
        // Every branch ends with the same test: DataMain.sHostBackcar 1 gives 16, otherwise
        // DataMain.sMcuOn 0 gives none (0), and otherwise the app's code. For example, app 6 with
        // sMcuOn 1 gives 8, and an unlisted app keeps code 0.
        int none = 0;
        int code = 0;
        switch (DataMain.sAppId) {
            case 0:
                code = 9;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 1: {
                int mode = DataRadio.sBand;
                if (mode - 65536 == 0) {
                    code = 1;
                } else if (1 == mode - 65536) {
                    code = 2;
                } else if (2 == mode - 65536) {
                    code = 3;
                } else if (mode + 0 == 0) {
                    code = 4;
                } else if (1 == mode - 0) {
                    code = 5;
                }
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            }
            case 2:
                code = 10;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 3:
                code = 10;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 4: {
                int displayMode = DataDvd.sDeviceType;
                if (displayMode == 1) {
                    code = 7;
                } else if (displayMode == 2) {
                    code = 13;
                } else if (displayMode == 3) {
                    code = 13;
                }
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            }
            case 5:
                code = 12;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 6:
                code = 8;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 7:
                code = 11;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 8:
                code = 13;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 9:
                code = 13;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 10:
                code = 13;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 11:
            case 12:
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            case 13:
                code = 12;
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
            default:
                return DataMain.sHostBackcar == 1 ? 16 : DataMain.sMcuOn != 0 ? code : none;
        }
    }

    /**
     * A 15-byte frame; packet[0] = 13 is the count after the first two values. Digits are filled
     * in only while mcuOn is 1; otherwise the body stays spaces.
     */
    public void sendLevelDisplay() {
        // The body starts as fifteen spaces. packet[2] holds the code from computeLevelCode, and
        // only packet[3] onward carries the text.
        int[] packet = new int[15];
        for (int index = 0; index < 15; index++) {
            packet[index] = 32;
        }
        packet[0] = 13;
        packet[1] = 145;
        packet[2] = computeLevelCode();
        if (DataMain.sMcuOn == 1) {
            switch (DataMain.sAppId) {
                case 1: {
                    // For the radio, packet[3] is always '0' and packet[5] stays a space.
                    packet[3] = 48;
                    // The hour is folded into 1..6, so hour 8 gives '3'.
                    packet[4] = (DataRadio.sChannel & 255) % 6 + 1 + 48;
                    int mode = DataRadio.sBand;
                    if (mode - 65536 != 0 && 1 != mode - 65536 && 2 != mode - 65536) {
                        int minute = DataRadio.sFreq;
                        // The thousands digit is shown only when it is 1 and as '0' otherwise, so
                        // 1530 gives "1530" and 2530 gives "0530".
                        if (minute % 10000 / 1000 == 1) {
                            packet[6] = (minute % 10000 / 1000) + 48;
                            packet[7] = (minute % 1000 / 100) + 48;
                            packet[8] = (minute % 100 / 10) + 48;
                            packet[9] = (minute % 10) + 48;
                        } else {
                            packet[6] = 48;
                            packet[7] = (minute % 1000 / 100) + 48;
                            packet[8] = (minute % 100 / 10) + 48;
                            packet[9] = (minute % 10) + 48;
                        }
                    } else {
                        // For example, sFreq 9750 gives a space, '9', '7', '.', '5', that is "
                        // 97.5"; the units digit is not shown.
                        int minute = DataRadio.sFreq;
                        // A leading zero digit is shown as a space
                        packet[6] = minute / 10000 == 0 ? minute / 10000 + 32 : minute / 10000 + 48;
                        packet[7] = (minute % 10000 / 1000) + 48;
                        packet[8] = (minute % 1000 / 100) + 48;
                        packet[9] = 46;
                        packet[10] = (minute % 100 / 10) + 48;
                    }
                    break;
                }
                case 4:
                    // Numbers above 999 show as "999". Seconds show as mm:ss, so 125 gives
                    // "02:05".
                    if (DataDvd.sPlayTrack > 999) {
                        packet[4] = 57;
                        packet[5] = 57;
                        packet[6] = 57;
                    } else {
                        // For example, track 45 gives "045".
                        packet[4] = (DataDvd.sPlayTrack / 100) + 48;
                        packet[5] = (DataDvd.sPlayTrack % 100 / 10) + 48;
                        packet[6] = (DataDvd.sPlayTrack % 10) + 48;
                    }
                    packet[7] = 32;
                    packet[8] = (DataDvd.sPlayTime / 60 / 10) + 48;
                    packet[9] = (DataDvd.sPlayTime / 60 % 10) + 48;
                    packet[10] = 58;
                    packet[11] = (DataDvd.sPlayTime % 60 / 10) + 48;
                    packet[12] = (DataDvd.sPlayTime % 60 % 10) + 48;
                    break;
                case 8:
                    // Same layout as case 4, with DataMain.sTrack and DataMain.sPlayTime in place
                    // of the disc values.
                    if (DataMain.sTrack > 999) {
                        packet[4] = 57;
                        packet[5] = 57;
                        packet[6] = 57;
                    } else {
                        packet[4] = (DataMain.sTrack / 100) + 48;
                        packet[5] = (DataMain.sTrack % 100 / 10) + 48;
                        packet[6] = (DataMain.sTrack % 10) + 48;
                    }
                    packet[7] = 32;
                    packet[8] = (DataMain.sPlayTime / 60 / 10) + 48;
                    packet[9] = (DataMain.sPlayTime / 60 % 10) + 48;
                    packet[10] = 58;
                    packet[11] = (DataMain.sPlayTime % 60 / 10) + 48;
                    packet[12] = (DataMain.sPlayTime % 60 % 10) + 48;
                    break;
            }
        }
        int[] message = new int[16];
        message[0] = 227;
        for (int index = 0; index < 15; index++) {
            message[index + 1] = (byte) packet[index];
        }
        ToolkitDev.writeMcu(message);
    }

    /**
     * The same press/release pulse as sendPulseCommand, but on command 61. Each call blocks its
     * caller for 100 ms.
     */
    public final void sendLevelCommand(int id) {
        // Writes value 1 and then value 0 for the given id on command 61. Most onSwitchCommand
        // cases from 33 to 60 send their requests through this.
        ToolkitDev.writeMcu(227, 2, 61, id, 1);
        ToolkitApp.threadSleep(100);
        ToolkitDev.writeMcu(227, 2, 61, id, 0);
    }

    /**
     * Sends only the latest value per channel. Only the last value given within delayMs of the
     * first one goes out, as one frame with header 227 and command 173. schedule and run share the
     * object lock, so a value that arrives during run waits for it and then opens a new window.
     */
    public static class DelayedSender implements Runnable {
        /**
         * Sub-command written in each frame. The key under which the sender sits in senders is
         * separate from this field.
         */
        public int channel;
        /**
         * Length of the collecting window in milliseconds, passed to postDelayed.
         */
        public int delayMs;
        /**
         * True from the first schedule call until run finishes; read and written only under the
         * object lock.
         */
        public boolean scheduled;
        /**
         * The latest value; every schedule call overwrites it, and run sends whatever it holds.
         */
        public int pendingValue;

        public synchronized void schedule(int value) {
            pendingValue = value;
            // Only the first call in a window posts the task; later calls just overwrite
            // pendingValue. For example, 3, 5 and then 2 within the delay send 2 once.
            if (!scheduled) {
                scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // pendingValue is read under the lock, so it is the last value stored before run
            // began.
            ToolkitDev.writeMcu(227, 2, 173, channel, pendingValue);
            // The flag is cleared after the send, so the next schedule call opens a new window
            // instead of riding on this one.
            scheduled = false;
        }
    }

    // ── Level sync task ─────────────────────────────────────────

    public Runnable levelSyncTask = new Runnable() {
        @Override
        public void run() {
            // While the bus is disabled the run returns at once, before pulseCount is touched.
            if (!CanBusState.isEnabled()) {
                return;
            }
            // When pulseLimit is above 100, every (pulseLimit / 100)-th run is skipped and the
            // count restarts. With the default of 200, every second run is skipped. Because the &&
            // short-circuits, the count only advances while pulseLimit is above 100.
            if (CAR_0320_WC2_HavalH6.this.pulseLimit > 100
                    && ++CAR_0320_WC2_HavalH6.this.pulseCount == CAR_0320_WC2_HavalH6.this.pulseLimit / 100) {
                CAR_0320_WC2_HavalH6.this.pulseCount = 0;
                return;
            }

            // Accessory off, MCU off or loopIndex 1 drive the target to levelTable[0], which is 0.
            if (DataMain.sAccOn == 0
                    || DataMain.sMcuOn == 0
                    || DataSound.sMuteSrc == 1) {
                CAR_0320_WC2_HavalH6.targetLevel = CAR_0320_WC2_HavalH6.levelTable[0];
            } else {
                // The clamp to 0..36 keeps the index inside the 37-entry levelTable. For example,
                // channelCount 3 gives 5 and channelCount 50 gives 38.
                CAR_0320_WC2_HavalH6.targetLevel = CAR_0320_WC2_HavalH6.levelTable[
                        ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
            }

            // A step is sent only when the levels differ; sendFadeStep itself would send a zero
            // step for equal levels.
            if (CAR_0320_WC2_HavalH6.this.settings.enabled == 1
                    && CAR_0320_WC2_HavalH6.currentLevel != CAR_0320_WC2_HavalH6.targetLevel) {
                CAR_0320_WC2_HavalH6.this.sendFadeStep();
            }
        }
    };

    // ── Clock sync task ─────────────────────────────────────────

    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            // android.text.format.Time in the current time zone, refreshed by setToNow on every
            // run.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // 1 when the system uses the 24-hour format, 0 otherwise.
            int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Time.hour runs from 0 to 23 and is sent as is, whatever is24Hour says.
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            // The year is sent as an offset from 2000, and the month is made 1-based because
            // Time.month counts from 0; March is sent as 3.
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte day = (byte) time.monthDay;
            // The clock is not sent for lockStates 34 and 35.
            if (CanBusState.lockState != 34 && CanBusState.lockState != 35) {
                // Count 10 matches the ten values after -53: 0, hour, minute, 0, 0, is24Hour,
                // year, month, day and 0.
                ToolkitDev.writeMcu(227, 10, -53, 0,
                        hour, minute, 0,
                        0, is24Hour, year, month, day,
                        0);
            }
        }
    };

    // ── Seat status task ────────────────────────────────────────

    public Runnable seatStatusTask = new Runnable() {
        @Override
        public void run() {
            // Sends 0 when loopIndex is 1 or the value is 0.
            if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0) {
                // The -95 frame carries two zeros and then DataSound.sVolDst; while
                // DataSound.sMuteSrc is 1 the last value is forced to 0.
                ToolkitDev.writeMcu(227, 3, -95, 0, 0, DataSound.sVolDst);
            } else {
                ToolkitDev.writeMcu(227, 3, -95, 0, 0, 0);
            }
        }
    };

    // ── Mode change task ────────────────────────────────────────

    public Runnable modeChangeTask = new Runnable() {
        @Override
        public void run() {
            // lockStates 33 and 38 get the 34-byte status packet; all other states get the 15-byte
            // level display.
            if (CanBusState.lockState == 33 || CanBusState.lockState == 38) {
                // Run by the radio band, radio frequency and app id notifiers that onInit
                // registers.
                CAR_0320_WC2_HavalH6.sendStatusPacket();
            } else {
                CAR_0320_WC2_HavalH6.this.sendLevelDisplay();
            }
        }
    };

    // ── Wind / steering task ────────────────────────────────────

    public Runnable windTask = new Runnable() {
        @Override
        public void run() {
            // rawAngle keeps the low 16 bits of DataMain.sGpsAngle, while angle keeps the full
            // value for the sector lookup. For example, an angle of 90 gives rawAngle 90 and
            // sector 0, and is sent as the bytes 0 and 90.
            CAR_0320_WC2_HavalH6.this.rawAngle = 65535 & DataMain.sGpsAngle;
            CAR_0320_WC2_HavalH6.this.angle = DataMain.sGpsAngle;
            // Brings the angle into 0..360. Values above 360 wrap, and negative values wrap and
            // then count back from 360, so -30 and -390 both give 330.
            if (CAR_0320_WC2_HavalH6.this.angle > 360.0f) {
                // Exactly 360 is left as it is and falls into the sector that gives 3.
                CAR_0320_WC2_HavalH6.this.angle %= 360.0f;
            }
            if (CAR_0320_WC2_HavalH6.this.angle < 0.0f) {
                CAR_0320_WC2_HavalH6.this.angle %= 360.0f;
                CAR_0320_WC2_HavalH6.this.angle = 360.0f - Math.abs(CAR_0320_WC2_HavalH6.this.angle);
            }
            // 45-degree sectors centred on 0, 45, ..., 315 map to 3, 6, 0, 4, 1, 5, 2 and 7. The
            // sectors around 0, 90, 180 and 270 include their 22.5-degree edges. The final else
            // catches any value the ranges miss, such as NaN.
            if ((CAR_0320_WC2_HavalH6.this.angle <= 22.5d && CAR_0320_WC2_HavalH6.this.angle >= 0.0f)
                    || (CAR_0320_WC2_HavalH6.this.angle >= 337.5d && CAR_0320_WC2_HavalH6.this.angle <= 360.0f)) {
                CAR_0320_WC2_HavalH6.this.direction = 3;
            } else if (CAR_0320_WC2_HavalH6.this.angle > 22.5d && CAR_0320_WC2_HavalH6.this.angle < 67.5d) {
                CAR_0320_WC2_HavalH6.this.direction = 6;
            } else if (CAR_0320_WC2_HavalH6.this.angle >= 67.5d && CAR_0320_WC2_HavalH6.this.angle <= 112.5d) {
                CAR_0320_WC2_HavalH6.this.direction = 0;
            } else if (CAR_0320_WC2_HavalH6.this.angle > 112.5d && CAR_0320_WC2_HavalH6.this.angle < 157.5d) {
                CAR_0320_WC2_HavalH6.this.direction = 4;
            } else if (CAR_0320_WC2_HavalH6.this.angle >= 157.5d && CAR_0320_WC2_HavalH6.this.angle <= 202.5d) {
                CAR_0320_WC2_HavalH6.this.direction = 1;
            } else if (CAR_0320_WC2_HavalH6.this.angle > 202.5d && CAR_0320_WC2_HavalH6.this.angle < 247.5d) {
                CAR_0320_WC2_HavalH6.this.direction = 5;
            } else if (CAR_0320_WC2_HavalH6.this.angle >= 247.5d && CAR_0320_WC2_HavalH6.this.angle <= 292.5d) {
                CAR_0320_WC2_HavalH6.this.direction = 2;
            } else if (CAR_0320_WC2_HavalH6.this.angle > 292.5d && CAR_0320_WC2_HavalH6.this.angle < 337.5d) {
                CAR_0320_WC2_HavalH6.this.direction = 7;
            } else {
                CAR_0320_WC2_HavalH6.this.direction = 0;
            }
            // Sends only when the raw word or the sector has changed, and only above speed level
            // 2. The last values are stored even when nothing was sent.
            if (CAR_0320_WC2_HavalH6.this.rawAngle != CAR_0320_WC2_HavalH6.this.lastRaw
                    || CAR_0320_WC2_HavalH6.this.direction != CAR_0320_WC2_HavalH6.this.prevDirection) {
                if (DataMain.sGpsSpeed > 2) {
                    // A word with bit 15 set is turned into its magnitude. Magnitudes above 100
                    // get bit 15 back as a sign flag, and smaller ones go out unsigned. For
                    // example, 0xFFF6 gives 10 and 0xFF00 gives 256 | 0x8000 = 33024.
                    if ((CAR_0320_WC2_HavalH6.this.rawAngle & 32768) != 0) {
                        CAR_0320_WC2_HavalH6.this.rawAngle = (65536 - CAR_0320_WC2_HavalH6.this.rawAngle) & 65535;
                        if (CAR_0320_WC2_HavalH6.this.rawAngle > 100) {
                            CAR_0320_WC2_HavalH6.this.rawAngle |= 32768;
                        }
                    }
                    // Count 5 covers 0, 0, the high and low bytes of rawAngle, and the direction,
                    // all after command -28.
                    ToolkitDev.writeMcu(227, 5, -28, 0, 0,
                            (CAR_0320_WC2_HavalH6.this.rawAngle >> 8) & 255, (255 & CAR_0320_WC2_HavalH6.this.rawAngle),
                            CAR_0320_WC2_HavalH6.this.direction);
                    // Param 115 receives the converted word, not the raw GPS angle.
                    CanbusUtils.sendParam(115, CAR_0320_WC2_HavalH6.this.rawAngle);
                }
                CAR_0320_WC2_HavalH6.this.lastRaw = CAR_0320_WC2_HavalH6.this.rawAngle;
                CAR_0320_WC2_HavalH6.this.prevDirection = CAR_0320_WC2_HavalH6.this.direction;
            }
        }
    };

    // ── Zone level mappings ─────────────────────────────────────

    public static int frontLevel(int code) {
        // Codes 1 to 3 give 0, 4 and 8; every other code, including 0, gives 15. Used for the
        // corner zones of type 65 frames in every lockState except 5 to 7 and 24 to 26.
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..4 give 0, 3, 6 and 8; unlisted codes give 15.
     */
    public static int mapRearLevel(int code) {
        // Used for the four corner zones of type 65 frames only in lockStates 5 to 7 and 24 to 26,
        // where any value above 4 counts toward inactive.
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..5 give 0, 2, 4, 6 and 8; unlisted codes give 15.
     */
    public static int mapRightLevel(int code) {
        // Used only for bytes 7 and 8 of type 65 frames in the default layout.
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..6 give 0, 2, 4, 6, 7 and 9; unlisted codes give 15.
     */
    public static int mapBlowLevel(int code) {
        // Used only in lockStates 33 and 38, where the inactive check looks at raw 255 values
        // instead of the mapped ones.
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 7;
            case 6:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..7 give 0, 2, 3, 4, 6, 7 and 9; unlisted codes give 15.
     */
    public static int mapFootLevel(int code) {
        // Used for bytes 3 and 4 in the default layout, and for bytes 7 and 8 in lockStates 5 to 7
        // and 24 to 26.
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..10 give 0..9; any other code gives 10.
     */
    public static int mapTempStep(int code) {
        // Used for bytes 3 and 4 of type 65 frames in lockStates 5 to 7 and 24 to 26. Unlike the
        // other mappers, its fallback is 10 instead of 15.
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            default:
                return 10;
        }
    }
}
