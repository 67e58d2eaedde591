/*
 * Bridges a CAN-bus adapter and the head unit in both directions. onHandle decodes MCU frames
 * (keys, climate, doors, radar, trip data, car volume level) into CanbusFactory params, widget
 * slot updates and key events. onReceive reassembles raw bytes into checksummed frames for
 * decodeStatusFrame. The other way, runnables that in() registers on notifiers, timers and the
 * CanbusFactory queue push media source, volume, clock, ID3 text, call state and navigation
 * guidance to the MCU through ToolkitDev.writeMcu. in() must run first and out() undoes each
 * registration; CanBusState.lockState decides which features, timers and receivers are set up.
 */
package module.canbus;

import util.NotifyEvent;

import module.main.EventMain;

import module.sound.EventSound;

import module.radio.EventRadio;

import module.radio.DataRadio;

import module.sound.DataSound;

import app.canbus.ModuleConfig;

import app.canbus.BaseModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import module.canbus.CanbusInfo;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import util.EventUtil;
import util.Utils;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import ui.DebugView;
import module.dvd.DataDvd;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.HandlerMain;

import util.log.LogType;

public class CAR_0080_RZC_XP1_QiJun extends BaseModule implements IReceiver {
    /**
     * Set only by setPersistedValue, which mirrors it to param 107, preference key 1 and the MCU;
     * in() restores it from the preference.
     */
    public static int persistedValue;
    /**
     * Set by applyPersistedMode (preference key 4, param 188); pendingRequestTask resends it to
     * the MCU while pendingRequest is true.
     */
    public static int persistedMode;
    /**
     * Level the car reports in -109 frames, clamped to 0..40. pollTask and adjustLevel compare it
     * with targetLevel to decide whether another volume step is needed.
     */
    public static int currentLevel;
    /**
     * Level the car should reach, looked up in sectorTable from the head unit volume by pollTask
     * and vol2Ic; sectorTable[0] is 0, which is the target when ACC is off, the MCU is off or the
     * source is muted.
     */
    public static int targetLevel;
    // Navigation icon codes, indexed by the navigation app's ICON value
    public static int[] iconTable = {1, 1, 2, 3, 4, 5, 8, 9, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1};
    // Level sent to the MCU for each volume step 0..36
    public static final int[] sectorTable = {0, 2, 3, 5, 6, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
    /**
     * Static map from id to its DelayedValueTask, shared by all instances. Only init() adds an
     * entry (id 33), so notifyCallback is a no-op until init() has run.
     */
    public static final ConcurrentSparseArray<DelayedValueTask> callbacks = new ConcurrentSparseArray<>();
    /**
     * Row of routeTable for the key currently held, kept so the release frame can send the
     * matching key-up. 255 means no key is held and is never a valid row.
     */
    public int currentRouteIndex = 255;
    /**
     * Created and registered only for lockState 16 to 21 and 24 to 43; out() unregisters it when
     * non-null and clears it, so a second out() does not unregister twice.
     */
    public NavBroadcastReceiver moduleHandler;
    /**
     * Key code from the latest 32 frame; previousCode holds the one before, and a change from 7, 9
     * or 10 to 0 while the countdown is running cancels the pending long press.
     */
    public int currentCode = 0;
    public int previousCode = 0;
    public int lastEvent = 0;
    // Pairs of {key code from the car, key sent to the system}
    public int[][] routeTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {21, 6}, {22, 29}, {135, 25}, {32, 56}, {33, 56}, {34, -1}, {35, -1}, {36, 74}, {37, -1}, {38, 75}, {39, 40}, {40, 41}, {41, 42}, {42, 43}, {43, 44}, {44, 45}, {45, 8}, {46, 7}, {47, 30}, {48, 31}, {49, 3}, {50, 4}, {51, 12}, {64, 53}, {65, 66}, {66, 64}, {67, 1}, {68, 25}, {69, 9}, {70, 81}, {71, 1}, {72, 80}, {73, 12}, {74, 72}, {75, 58}, {76, 14}, {77, 55}, {78, 71}, {79, 12}, {80, 38}, {81, 11}, {82, 1}, {96, 34}, {97, -1}, {98, 33}, {99, -1}, {100, 35}, {101, -1}, {102, 32}, {103, -1}, {112, 29}, {113, 6}, {114, 1}, {115, 9}, {116, 30}, {117, 31}, {145, 16}, {146, 4}, {147, 3}, {148, 37}, {149, 28}, {150, 27}};
    /**
     * True once countdownTask has sent the long-press command for the held key, so the following
     * release sends no short-press key and only clears the flag.
     */
    public boolean parked = false;
    /**
     * Last state byte seen for keys 7, 9 and 10; a repeated state is ignored, so only transitions
     * such as 2 to 0 act.
     */
    public int keyState = 0;
    /**
     * Ticks left before a long press fires. A hold (state 2) sets 25; -1 marks it idle, and
     * because -1 is neither above nor equal to zero, a running timer then does nothing.
     */
    public int countdown = 0;
    // Counts down while a key is held; fires a long press once it reaches zero
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Example: after a hold sets 25, the 25th run decrements to 0 and fires. A value of -1
            // never reaches the firing branch.
            if (countdown > 0) {
                countdown--;
            }
            // The timer keeps running until it is stopped, so parked ensures the command is
            // written once per hold rather than on every later tick.
            if (countdown == 0 && !parked) {
                parked = true;
                ToolkitDev.writeMcu(227, -57, 1, 1);
            }
        }
    };
    /**
     * Last status byte from a -111 frame; a change is needed before the mute key or param 112 is
     * sent.
     */
    public int lastStatus = 0;
    /**
     * Runs sendRouteData from the CanbusFactory queue and whenever radio band, frequency or app id
     * changes, so the MCU always has the current source details.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendRouteData();
        }
    };
    /**
     * Registered on volume and mute source changes so the car receives the new volume at once.
     */
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            sendVehicleStatus();
        }
    };
    /**
     * Preferences named after this class; key 1 stores persistedValue and key 4 stores
     * persistedMode. addTick and removeTick in in() and out() bracket its use.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int versionMajor = 1;
    public final int versionMinor = 4;
    /**
     * Set only when a 125/8 steering frame arrives; after that, 41 frames on unsupported models no
     * longer send the magnitude-format steering angle.
     */
    public boolean sleepMode = false;
    /**
     * Set by cmd widget 6 and cleared by resetTask on the next play status change; while it is
     * true, every queue pass resends persistedMode.
     */
    public boolean pendingRequest = false;
    /**
     * Writes the same MCU frame applyPersistedMode writes, repeating it as long as pendingRequest
     * holds.
     */
    public Runnable pendingRequestTask = new Runnable() {
        @Override
        public void run() {
            if (pendingRequest) {
                ToolkitDev.writeMcu(227, -30, 2, 0, persistedMode);
            }
        }
    };
    /**
     * Remaining sends in the burst retryTask makes. resetTask sets 5 and retryTask pre-decrements,
     * so the sequence 4, 3, 2, 1 gives four sends, and the fifth run reaches 0 and stops the
     * timer.
     */
    public int retryCount = 0;
    /**
     * Fires on play status changes: starts the fast retry burst and ends any pending mode resend.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.startFastTimer(retryTask);
            retryCount = 5;
            pendingRequest = false;
        }
    };
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Each burst step sends the ACC state; when ACC is on, two more frames follow. At zero
            // the timer stops itself and the count is reset to 5 so a later burst starts full.
            if (--retryCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 2, 34, 3);
                    ToolkitDev.writeMcu(227, 144, 2, 35, 3);
                }
            } else {
                CanbusKeys.stopFastTimer(retryTask);
                retryCount = 5;
            }
        }
    };
    /**
     * Last road name sent; sendRoadName is called only when the broadcast carries a different
     * non-null name.
     */
    public String currentRoadName = "";
    public String nextRoadName = "";
    /**
     * Distances, direction, time and icon below are copied from navigation broadcasts.
     * segmentRemainDis and iconIndex go to the MCU in sendNavStatus; the others only decide
     * whether an update is due.
     */
    public int routeRemainDis = 0;
    public int segmentRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    /**
     * Percent of the route covered, computed in the receiver from total and remaining distance; no
     * shown method sends it.
     */
    public int routeProgressPercent = 0;
    public int iconIndex = 0;
    public int navActive = 0;
    public int navStatus = 0;
    /**
     * Both start at 255, which angleToSector never returns, so the first GPS angle always counts
     * as a change.
     */
    public int previousSector = 255;
    public int currentSector = 255;
    /**
     * Runs on each GPS angle change. It sends the compass sector only when the sector differs from
     * the last one and no guidance is active (navStatus 0), because during guidance sendNavStatus
     * carries the sector.
     */
    public Runnable bearingTask = new Runnable() {
        @Override
        public void run() {
            currentSector = angleToSector(DataMain.sGpsAngle);
            // Example: 30 degrees gives sector 2; if the previous sector was already 2, nothing is
            // written. previousSector is updated even when navStatus blocks the send.
            if (currentSector != previousSector) {
                int status = navStatus;
                if (status == 0) {
                    ToolkitDev.writeMcu(227, -55, 5, status, currentSector, 0, 0, 0);
                }
                previousSector = currentSector;
            }
        }
    };
    /**
     * Performs one volume step; out() removes it from the volume notifier together with stateTask.
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            adjustLevel();
        }
    };
    /**
     * Last time and format sent; -1 ensures the first run of clockTask always writes.
     */
    public int lastHour = -1;
    public int lastMinute = -1;
    public int lastFormat = -1;
    /**
     * Queued task that sends minute, hour and the 24-hour flag (1 or 0) only when any of them
     * differs from the last values sent. This keeps MCU traffic to about one frame per minute.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int format = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (lastHour != t.hour || lastMinute != t.minute || lastFormat != format) {
                ToolkitDev.writeMcu(227, -56, 4, t.minute, t.hour, format, 0);
                lastHour = t.hour;
                lastMinute = t.minute;
                lastFormat = format;
            }
        }
    };
    /**
     * Sends the ID3 title as frame type 112 on every title change, without the deduplication
     * tickTask uses.
     */
    public Runnable dateTask = new Runnable() {
        @Override
        public void run() {
            sendTextFrame((byte) 112, DataMain.sId3Title);
        }
    };
    public Runnable noopTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Cycles through 1, 2, 3 and back to 0, so the text check below runs on two of every three
     * queue passes.
     */
    public int tickCount = 0;
    public String lastDate = "";
    public String lastSecondLine = "";
    /**
     * Queued task that resends media text and a lockState-specific MCU frame on each pass.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Trace: tickCount 0 becomes 1 (odd, send), then 2 (even, skip), then 3 (odd, send,
            // reset to 0), then 1 again.
            if (++tickCount % 2 == 1) {
                int source = DataMain.sAppId;
                // App ids 3, 8 and 9 are the same media sources sendRouteData fills with track
                // data; other sources send no text.
                if (source == 9 || source == 8 || source == 3) {
                    String title = DataMain.sId3Title;
                    // lastDate and lastSecondLine hold the title and artist last sent, so
                    // unchanged text is not resent; a null value is skipped and the last sent text
                    // is kept.
                    if (title != null && !lastDate.equals(title)) {
                        sendTextFrame((byte) 112, DataMain.sId3Title);
                        lastDate = DataMain.sId3Title;
                    }
                    String artist = DataMain.sId3Artist;
                    if (artist != null && !lastSecondLine.equals(artist)) {
                        sendTextFrame((byte) 113, DataMain.sId3Artist);
                        lastSecondLine = DataMain.sId3Artist;
                    }
                }
            }
            if (tickCount > 2) {
                tickCount = 0;
            }
            // lockState 5, 6 and 7 write one value and 22 and 23 another on every pass; all other
            // lock states write nothing.
            int type = CanBusState.lockState;
            if (type != 5 && type != 6 && type != 7) {
                if (type == 22 || type == 23) {
                    ToolkitDev.writeMcu(227, -18, 2, 89, 17);
                }
            } else {
                ToolkitDev.writeMcu(227, -18, 2, 89, 22);
            }
        }
    };
    // Sends the call state and number when the Bluetooth phone state changes
    public Runnable climateTask = new Runnable() {
        // Runs on phone number and phone state notifications and decides whether a new frame is
        // worth sending.
        @Override
        public void run() {
            int phoneState = DataBt.sPhoneState;
            boolean send = true;
            // States 3, 4 and 5 map to mode 1 and mark the call active; 1, 2 and 6 map to mode 2;
            // anything else is mode 0. Only mode 1 puts the number text into the frame.
            boolean climateActive = phoneState == 5 || phoneState == 3 || phoneState == 4;
            int mode;
            switch (phoneState) {
                case 1:
                case 2:
                case 6:
                    mode = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    mode = 1;
                    break;
                default:
                    mode = 0;
                    break;
            }
            boolean modeChanged;
            if (climateMode != mode) {
                climateMode = mode;
                modeChanged = true;
            } else {
                modeChanged = false;
            }
            // A new non-null number always sends. A number that became null is stored as "" and,
            // like an unchanged number, sends only when the mode changed. Example: state stays 4
            // and the number changes from "" to "123", so a frame is sent with mode 1.
            if (!climateText.equals(DataBt.sPhoneNumber)) {
                climateText = DataBt.sPhoneNumber;
                if (climateText == null) {
                    climateText = "";
                    send = modeChanged;
                }
            } else {
                send = modeChanged;
            }
            if (send) {
                sendClimateText(climateMode, climateText);
                // When a send flips the active flag, climateMode is reset to 0. The next event in
                // the same state then compares 0 with 1, counts it as a mode change and sends
                // again.
                if (climateRequired != climateActive) {
                    climateRequired = climateActive;
                    climateMode = 0;
                }
            }
        }
    };
    public boolean initialized = false;
    /**
     * -1 matches no computed mode, so the first notification always counts as a mode change.
     */
    public int climateMode = -1;
    public boolean climateRequired = false;
    public String climateText = "";
    /**
     * cmd widget 1 puts one of these two bytes into each frame, chosen by the parity of
     * sequenceIndex.
     */
    public int[] keyBytes = {34, 204};
    public int sequenceIndex = 0;
    // Staging buffer that reassembles frames split across several onBytes calls
    public final byte[] rxBuffer = new byte[1024];
    /**
     * Number of valid bytes in rxBuffer.
     */
    public int rxLength = 0;
    /**
     * Scan position within rxBuffer during one onReceive pass; compaction resets it to 0.
     */
    public int rxReadPos = 0;
    /**
     * Nonzero while a frame is only partly received. It then holds the checksum index counted from
     * the frame start, which compaction moves to index 0.
     */
    public int rxExpectedEnd = 0;
    /**
     * Poll throttle in hundredths of a poll. At 100 or below no poll is skipped; at 300,
     * pollCounter reaches 3 on every third run, which resets it and returns early.
     */
    public int countdownLimit = 100;
    /**
     * Timer task started by in() only for lockState 4 with CAN enabled. It recomputes targetLevel
     * and asks for a step when the car level differs.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            if (countdownLimit > 100) {
                pollCounter++;
                if (pollCounter == countdownLimit / 100) {
                    pollCounter = 0;
                    return;
                }
            }
            int playState = DataMain.sAccOn;
            int powerState = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // Example: ACC and MCU on, not muted, volume 10 gives sectorTable[10] = 14. A volume
            // of 50 is clamped to 36 and gives 40.
            if (playState != 0 && powerState != 0 && loopIndex != 1) {
                targetLevel = sectorTable[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
            } else {
                targetLevel = sectorTable[0];
            }
            // adjustLevel moves only one notch per call, and the car reports the new currentLevel
            // in a -109 frame, so repeated polls bring the level to the target step by step.
            if (settings.volumeSyncEnabled == 1 && currentLevel != targetLevel) {
                adjustLevel();
            }
        }
    };
    public int pollCounter = 0;

    /**
     * Hands a value to the delayed sender registered for id; an unknown id is silently ignored.
     */
    public static void notifyCallback(int id, int value) {
        DelayedValueTask task = callbacks.get(id);
        if (task != null) {
            task.scheduleValue(value);
        }
    }

    // The last byte receives the inverted sum of all bytes after the header
    public static void sendChecksummed(byte[] frame) {
        // Frames that are null or shorter than 3 bytes are dropped without a write. The loop also
        // adds the last slot, so callers must leave it 0, as cmd widget 1 does. Example: {46, 1,
        // 2, 0} sums to 3, and 3 ^ 0xff stores 252 (-4 as a byte) in the last slot.
        if (frame != null && frame.length > 2) {
            int last = frame.length - 1;
            byte sum = 0;
            for (int i = 1; i <= last; i++) {
                sum += frame[i];
            }
            frame[last] = (byte) ((byte) (sum & 0xff) ^ 0xff);
            ToolkitDev.writeCanbusDirect(frame);
        }
    }

    /**
     * The destination volume is 30 for lockState 4 and 18 for every other lock state;
     * sendVehicleStatus reports this value.
     */
    @Override
    public void calcVolDst() {
        if (CanBusState.lockState != 4) {
            DataSound.sVolDst = 18;
        } else {
            DataSound.sVolDst = 30;
        }
    }

    /**
     * switchControls[0] is one of the switch ids in settings.switchIds and [1] is the requested
     * state. Most switches first compare the request with the slot value the car last reported,
     * and send only when they differ. Supported models get a direct command frame; the others get
     * a panel key sent through cmd widget 1.
     */
    @Override
    public void cmdAirToCanbus(int[] switchControls) {
        if (switchControls != null && switchControls.length >= 2) {
            switch (switchControls[0]) {
                // Only supported models act here; on other models the request is consumed without
                // sending anything.
                case 33:
                    if (switchControls[1] != 0) {
                        if (CanBusState.slotValues[10] == 0 && isSupportedModel()) {
                            sendCommandFrame(169, 1);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[10] == 1 && isSupportedModel()) {
                        sendCommandFrame(168, 1);
                        return;
                    }
                    return;
                case 34:
                    // Switches 34, 35, 36 and 37 send the same panel key for both directions, so
                    // on unsupported models the slot check is what stops a repeated request from
                    // flipping the switch back.
                    if (switchControls[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            if (isSupportedModel()) {
                                sendCommandFrame(164, 1);
                                return;
                            } else {
                                sendPanelKey(16);
                                return;
                            }
                        }
                        return;
                    }
                    if (CanBusState.slotValues[11] == 1) {
                        if (isSupportedModel()) {
                            sendCommandFrame(164, 0);
                            return;
                        } else {
                            sendPanelKey(16);
                            return;
                        }
                    }
                    return;
                case 35:
                    if (switchControls[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            if (isSupportedModel()) {
                                sendCommandFrame(169, 1);
                                return;
                            } else {
                                sendPanelKey(2);
                                return;
                            }
                        }
                        return;
                    }
                    if (CanBusState.slotValues[13] == 1) {
                        if (isSupportedModel()) {
                            sendCommandFrame(169, 0);
                            return;
                        } else {
                            sendPanelKey(2);
                            return;
                        }
                    }
                    return;
                // On supported models slot 65 is checked first; when it already matches, the panel
                // key 3 path runs only if slot 15 is still in the other state. Unsupported models
                // get nothing here. Switch 37 does the same with slots 16 and 38 and key 4.
                case 36:
                    if (switchControls[1] != 0) {
                        if (isSupportedModel()) {
                            if (CanBusState.slotValues[65] == 0) {
                                sendCommandFrame(166, 1);
                                return;
                            } else {
                                if (CanBusState.slotValues[15] == 0) {
                                    sendPanelKey(3);
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    if (isSupportedModel()) {
                        if (CanBusState.slotValues[65] == 1) {
                            sendCommandFrame(166, 0);
                            return;
                        } else {
                            if (CanBusState.slotValues[15] == 1) {
                                sendPanelKey(3);
                                return;
                            }
                            return;
                        }
                    }
                    return;
                case 37:
                    if (switchControls[1] != 0) {
                        if (isSupportedModel()) {
                            if (CanBusState.slotValues[16] == 0) {
                                sendCommandFrame(167, 1);
                                return;
                            } else {
                                if (CanBusState.slotValues[38] == 0) {
                                    sendPanelKey(4);
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    if (isSupportedModel()) {
                        if (CanBusState.slotValues[16] == 1) {
                            sendCommandFrame(167, 0);
                            return;
                        } else {
                            if (CanBusState.slotValues[38] == 1) {
                                sendPanelKey(4);
                                return;
                            }
                            return;
                        }
                    }
                    return;
                // Only the exact values 1 and 0 act, and the command values are inverted relative
                // to the request (1 sends 0); any other value is ignored.
                case 38:
                    if (switchControls[1] == 1) {
                        if (CanBusState.slotValues[12] == 0) {
                            if (isSupportedModel()) {
                                sendCommandFrame(165, 0);
                                return;
                            } else {
                                sendPanelKey(6);
                                return;
                            }
                        }
                        return;
                    }
                    if (switchControls[1] == 0 && CanBusState.slotValues[12] == 1) {
                        if (isSupportedModel()) {
                            sendCommandFrame(165, 1);
                            return;
                        } else {
                            sendPanelKey(5);
                            return;
                        }
                    }
                    return;
                // -1 selects one direction; any other value, including 0 and 1, selects the other.
                // No slot state is checked.
                case 39:
                    if (switchControls[1] == -1) {
                        if (isSupportedModel()) {
                            sendCommandFrame(160, 1);
                            return;
                        } else {
                            sendPanelKey(20);
                            return;
                        }
                    }
                    if (isSupportedModel()) {
                        sendCommandFrame(160, 0);
                        return;
                    } else {
                        sendPanelKey(21);
                        return;
                    }
                case 40:
                default:
                    return;
                // Switches 41 and 42 send on every request without checking the slot, so
                // duplicates reach the car. Switch 40 and unknown ids are ignored.
                case 41:
                    if (switchControls[1] != 0) {
                        if (isSupportedModel()) {
                            sendCommandFrame(161, 1);
                            return;
                        } else {
                            sendPanelKey(9);
                            return;
                        }
                    }
                    if (isSupportedModel()) {
                        sendCommandFrame(161, 0);
                        return;
                    } else {
                        sendPanelKey(10);
                        return;
                    }
                case 42:
                    if (switchControls[1] != 0) {
                        if (isSupportedModel()) {
                            sendCommandFrame(162, 1);
                            return;
                        } else {
                            sendPanelKey(11);
                            return;
                        }
                    }
                    if (isSupportedModel()) {
                        sendCommandFrame(162, 0);
                        return;
                    } else {
                        sendPanelKey(12);
                        return;
                    }
            }
        }
    }

    /**
     * Restores the persisted value, registers every notifier and queue task, then builds the
     * module configuration from lockState. out() must remove each registration made here.
     */
    @Override
    public void in() {
        prefs.addTick();
        // setPersistedValue also writes to the MCU, so the stored value is resent to the car on
        // every in(); the preference write is skipped because the value is unchanged.
        setPersistedValue(prefs.get(1, 0));
        EventMain.NE_PLAY_STATUS.addNotify(resetTask, 1);
        CanbusFactory.addToQueue(refreshTask);
        EventSound.NE_VOL_SRC.addNotify(stateTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(stateTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
        EventMain.NE_APP_ID.addNotify(refreshTask, 1);
        CanbusFactory.addToQueue(tickTask);
        CanbusFactory.addToQueue(pendingRequestTask);
        CanbusFactory.addToQueue(clockTask);
        EventMain.NE_ID3_TITLE.addNotify(dateTask, 1);
        BtNotifiers.numberNotifier.addNotify(climateTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(climateTask, 1);
        // Defaults: media, radio and phone info on, everything else off. The lockState branches
        // below only override some of these.
        ModuleConfig config = settings;
        config.displayMode = 0;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.mediaInfoEnabled = 1;
        config.radioInfoEnabled = 1;
        config.phoneInfoEnabled = 1;
        config.volumeSyncEnabled = 0;
        config.balanceEnabled = 0;
        config.faderEnabled = 0;
        config.clockSyncEnabled = 0;
        config.navInfoEnabled = 0;
        int type = CanBusState.lockState;
        if (type == 1 || type == 2) {
            config.navInfoEnabled = 1;
        } else if (type == 3) {
            config.clockSyncEnabled = 1;
        } else if (type == 4) {
            config.mediaInfoEnabled = 1;
            config.radioInfoEnabled = 1;
            config.phoneInfoEnabled = 0;
            config.volumeSyncEnabled = 1;
            config.balanceEnabled = 0;
            config.faderEnabled = 0;
            config.clockSyncEnabled = 0;
            config.clockSyncEnabled = 1;
            config.packageNames = new String[]{"com.valdetra.canbus"};
            if (CanBusState.isEnabled()) {
                init();
                CanbusKeys.startTimer(pollTask);
                refreshDisplay();
            }
        } else if (type == 11 || type == 13) {
            config.navInfoEnabled = 1;
        } else {
            switch (type) {
                case 15:
                    config.navInfoEnabled = 1;
                    break;
                // These lock states keep navigation info off but still register the GPS bearing
                // task and the navigation receiver. sendNavStatus sends nothing here until a
                // broadcast has set iconIndex above zero.
                case 16:
                case 18:
                case 20: {
                    config.radioInfoEnabled = 0;
                    config.phoneInfoEnabled = 0;
                    config.navInfoEnabled = 0;
                    config.packageNames = new String[]{"com.valdetra.canbus"};
                    EventUtil.NE_GPS_ANGLE.addNotify(bearingTask, 1);
                    moduleHandler = new NavBroadcastReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                    App.getInstance().registerReceiver(moduleHandler, filter);
                    sendNavStatus();
                    break;
                }
                // Same as the previous group except navigation info is enabled.
                case 17:
                case 19:
                case 21: {
                    config.radioInfoEnabled = 0;
                    config.phoneInfoEnabled = 0;
                    config.navInfoEnabled = 1;
                    config.packageNames = new String[]{"com.valdetra.canbus"};
                    EventUtil.NE_GPS_ANGLE.addNotify(bearingTask, 1);
                    moduleHandler = new NavBroadcastReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                    App.getInstance().registerReceiver(moduleHandler, filter);
                    sendNavStatus();
                    break;
                }
                case 22:
                case 23:
                    config.clockSyncEnabled = 1;
                    break;
                // These lock states keep the default info flags, turn on clock sync and register
                // the navigation receiver. onHandle gives them their own climate layout and the 67
                // frame.
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43: {
                    EventUtil.NE_GPS_ANGLE.addNotify(bearingTask, 1);
                    moduleHandler = new NavBroadcastReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                    App.getInstance().registerReceiver(moduleHandler, filter);
                    sendNavStatus();
                    settings.clockSyncEnabled = 1;
                    break;
                }
                default:
                    break;
            }
        }
        // For lockState 0 or 2 this overrides the package list set above: portrait
        // (Configuration.ORIENTATION_PORTRAIT, 1) keeps it, any other orientation clears it.
        int layoutType = CanBusState.lockState;
        if (layoutType == 0 || layoutType == 2) {
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                settings.packageNames = new String[]{"com.valdetra.canbus"};
            } else {
                settings.packageNames = null;
            }
        }
        // cmdAirToCanbus handles ids 33 to 42 except 40; the last four ids are not handled there.
        settings.switchIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    // Sends up to 29 characters as UTF-16 little-endian text
    public final void sendTextFrame(byte frameType, String fText) {
        // A null text sends nothing. Longer text is cut to 29 characters, so at most 58 text bytes
        // follow the 4-byte header.
        if (fText != null) {
            int nTextLen = fText.length();
            if (nTextLen > 29) {
                nTextLen = 29;
            }
            // Each character takes two bytes, low byte first. Example: "AB" gives {65, 0, 66, 0}.
            byte[] btTextData = new byte[nTextLen << 1];
            for (int i = 0; i < nTextLen; i++) {
                int j = i << 1;
                btTextData[j + 1] = (byte) ((fText.codePointAt(i) >> 8) & 255);
                btTextData[j + 0] = (byte) (fText.codePointAt(i) & 255);
            }
            // Layout: -29, frameType, text byte count plus one, 17, then the text. For "AB" the
            // frame is {-29, frameType, 5, 17, 65, 0, 66, 0}.
            int[] frame = new int[((btTextData.length & 255) + 4) + 0];
            frame[0] = -29;
            frame[1] = frameType;
            frame[2] = (byte) (btTextData.length + 1);
            frame[3] = 17;
            for (int i = 0; i < btTextData.length; i++) {
                frame[i + 4] = btTextData[i];
            }
            ToolkitDev.writeMcu(frame);
        }
    }

    /**
     * Recomputes targetLevel from the current head unit volume so the next poll can act on it.
     */
    public final void refreshDisplay() {
        vol2Ic(DataSound.sVolSrc);
        eq2Ic(null);
    }

    /**
     * Entry point for widget commands. Widget ids 111 and 1003 are handled first; the switch then
     * covers 0 to 6. Cases 2 to 6 expect intValues to hold at least as many entries as they read.
     */
    @Override
    public void cmd(int widgetId, int[] intValues, float[] floatValues, String[] strValues) {
        if (widgetId == 111) {
            if (intsOk(intValues, 6)) {
                ToolkitDev.writeMcu(227, 239, 8, 125, 240, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4], intValues[5]);
            }
            return;
        }
        // Any non-empty array sends the same command countdownTask sends on a long press.
        if (widgetId == 1003) {
            if (intValues != null && intValues.length > 0) {
                ToolkitDev.writeMcu(227, -57, 1, 1);
            }
            return;
        }
        switch (widgetId) {
            // Sub-id 49 goes through setPersistedValue so it is stored and mirrored to param 107;
            // any other sub-id is passed straight to the MCU.
            case 0:
                if (intsOk(intValues, 2)) {
                    if (intValues[0] == 49) {
                        setPersistedValue(intValues[1]);
                        break;
                    }
                    ToolkitDev.writeMcu(227, 131, 2, intValues[0], intValues[1]);
                }
                break;
            // Sends the same checksummed frame three times with intValues[0] as the key;
            // sendPanelKey routes through here.
            case 1:
                sendChecksummed(new byte[]{46, 51, 5, (byte) intValues[0], (byte) keyBytes[sequenceIndex % 2], 37, 2, -86, 0});
                sendChecksummed(new byte[]{46, 51, 5, (byte) intValues[0], (byte) keyBytes[sequenceIndex % 2], 37, 2, -86, 0});
                sendChecksummed(new byte[]{46, 51, 5, (byte) intValues[0], (byte) keyBytes[sequenceIndex % 2], 37, 2, -86, 0});
                break;
            case 2:
                ToolkitDev.writeMcu(227, -31, 6, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4], intValues[5]);
                break;
            case 3:
                ToolkitDev.writeMcu(227, -31, 2, intValues[0], intValues[1]);
                break;
            case 4:
                ToolkitDev.writeMcu(227, -112, 2, intValues[0], intValues[1]);
                break;
            case 5:
                ToolkitDev.writeMcu(227, -32, 2, intValues[0], intValues[1]);
                break;
            // Applies and stores the mode, then keeps resending it on each queue pass until the
            // next play status change clears pendingRequest.
            case 6:
                applyPersistedMode(intValues[0]);
                pendingRequest = true;
                break;
            default:
                break;
        }
    }

    /**
     * data[offset] selects the command and payload fields start at offset + 2. length counts from
     * offset, so string payloads span length - 2 bytes.
     */
    @Override
    public void onHandle(byte[] data, int offset, int length) {
        byte code = data[offset];
        switch (code) {
            // Only a change of status acts. Key 12 is sent when the status becomes nonzero while
            // DataSound.sMuteSrc is not 1, and when it drops from 1 to 0 while sMuteSrc is 1. A
            // drop from 2 to 0 sends no key, but param 112 is updated on every change.
            case -111: {
                int statusIndex = offset + 2;
                int status = data[statusIndex] & 0xff;
                int previous = lastStatus;
                if (previous != status) {
                    if (status != 0) {
                        if (DataSound.sMuteSrc != 1) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                    } else if (previous == 1 && status == 0 && DataSound.sMuteSrc == 1) {
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                    }
                    CanbusFactory.sendParam(112, data[statusIndex] & 0xff);
                    lastStatus = status;
                }
                break;
            }
            case 48:
                CanbusFactory.updateVersionText(new String(data, offset + 2, length - 2));
                break;
            // Four bytes at offsets 6 to 9 go out unscaled as params 123 to 126 and scaled as
            // widget values. value * 68 / 100 is at most 173, so it fits under the 0x21 to 0x24
            // tag in the high byte; example: 100 gives 68, sent as 0x2144.
            case 56: {
                int flIndex = offset + 6;
                CanbusFactory.sendParam(123, new int[]{data[flIndex] & 0xff});
                int frIndex = offset + 7;
                CanbusFactory.sendParam(124, new int[]{data[frIndex] & 0xff});
                int rlIndex = offset + 8;
                CanbusFactory.sendParam(125, new int[]{data[rlIndex] & 0xff});
                int rrIndex = offset + 9;
                CanbusFactory.sendParam(126, new int[]{data[rrIndex] & 0xff});
                int fFL = data[flIndex] & 0xff;
                int fFR = data[frIndex] & 0xff;
                int fRL = data[rlIndex] & 0xff;
                int fRR = data[rrIndex] & 0xff;
                ModuleCallbackList[] slots = CanBusState.widgetSlots;
                ModuleCallbackList.update(slots, 1049, new int[]{8, fFL * 68 / 100 | 0x2100}, null, null);
                ModuleCallbackList.update(slots, 1049, new int[]{8, fFR * 68 / 100 | 0x2200}, null, null);
                ModuleCallbackList.update(slots, 1049, new int[]{8, fRL * 68 / 100 | 0x2300}, null, null);
                ModuleCallbackList.update(slots, 1049, new int[]{8, fRR * 68 / 100 | 0x2400}, null, null);
                break;
            }
            // Only a 48 in byte 2 carries the value for param 150; other sub-types are ignored.
            case 96:
                if ((data[offset + 2] & 0xff) == 48) {
                    CanbusFactory.sendParam(150, data[offset + 3] & 0xff);
                }
                break;
            // Multi-purpose frame; byte 2 selects the sub-type and the remaining layout.
            case 125: {
                int eventType = data[offset + 2] & 0xff;
                switch (eventType) {
                    case 1: {
                        int lightIndex = offset + 3;
                        // The light-type system property chooses between the two light handlers;
                        // both get bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(data[lightIndex] >> 3 & 1, data[lightIndex] >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(data[lightIndex] >> 3 & 1, data[lightIndex] >> 4 & 1, 0);
                        }
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 0xff}, null, null);
                        break;
                    }
                    // Six bytes go to params 193 to 198; cmd widget 111 writes the same 125/240
                    // layout towards the car.
                    case 240:
                        CanbusFactory.sendParam(193, data[offset + 3] & 0xff);
                        CanbusFactory.sendParam(194, data[offset + 4] & 0xff);
                        CanbusFactory.sendParam(195, data[offset + 5] & 0xff);
                        CanbusFactory.sendParam(196, data[offset + 6] & 0xff);
                        CanbusFactory.sendParam(197, data[offset + 7] & 0xff);
                        CanbusFactory.sendParam(198, data[offset + 8] & 0xff);
                        break;
                    // Little-endian 16-bit value divided by 100. Example: bytes 0x10, 0x27 give
                    // 10000, reported as 100.
                    case 3: {
                        int highPart = data[offset + 4] << 8 & 0xff00;
                        int value = (data[offset + 3] & 0xff | highPart) / 100;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    }
                    // Speed is little-endian 16-bit at bytes 6 and 7 divided by 10 (0xE8, 0x03
                    // gives 100). Three 24-bit little-endian values at bytes 3 to 5, 8 to 10 and
                    // 11 to 13 go to widget ids 20, 21 and 22.
                    case 4: {
                        int nSpeed = (data[offset + 7] << 8 & 0xff00 | data[offset + 6] & 0xff) / 10;
                        ModuleCallbackList[] slots = CanBusState.widgetSlots;
                        ModuleCallbackList.update(slots, 1049, new int[]{5, nSpeed}, null, null);
                        ModuleCallbackList.update(slots, 1049,
                                new int[]{20, data[offset + 5] << 16 & 0xff0000 | data[offset + 4] << 8 & 0xff00
                                        | data[offset + 3] & 0xff}, null, null);
                        ModuleCallbackList.update(slots, 1049,
                                new int[]{21, data[offset + 10] << 16 & 0xff0000 | data[offset + 9] << 8 & 0xff00
                                        | data[offset + 8] & 0xff}, null, null);
                        int[] values = new int[2];
                        values[0] = 22;
                        int highPart = data[offset + 13] << 16 & 0xff0000 | data[offset + 12] << 8 & 0xff00;
                        values[1] = data[offset + 11] & 0xff | highPart;
                        ModuleCallbackList.update(slots, 1049, values, null, null);
                        break;
                    }
                    // Same door bits as the 40 frame; reverseFlag swaps which of params 1 and 2
                    // gets bit 6 and bit 7.
                    case 5: {
                        int doorIndex = offset + 3;
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(1, new int[]{data[doorIndex] >> 6 & 1});
                            CanbusFactory.sendParam(2, data[doorIndex] >> 7 & 1);
                        } else {
                            CanbusFactory.sendParam(2, new int[]{data[doorIndex] >> 6 & 1});
                            CanbusFactory.sendParam(1, data[doorIndex] >> 7 & 1);
                        }
                        CanbusFactory.sendParam(3, new int[]{data[doorIndex] >> 4 & 1});
                        CanbusFactory.sendParam(4, data[doorIndex] >> 5 & 1);
                        CanbusFactory.sendParam(5, data[doorIndex] >> 3 & 1);
                        CanbusFactory.sendParam(0, data[doorIndex] >> 2 & 1);
                        break;
                    }
                    // Bit 6 and bit 0 of byte 3 and the low nibble of byte 4 go to widget ids 12,
                    // 3 and 4.
                    case 6: {
                        ModuleCallbackList[] slots = CanBusState.widgetSlots;
                        int flagIndex = offset + 3;
                        int[] values = new int[2];
                        values[0] = 12;
                        values[1] = data[flagIndex] >> 6 & 1;
                        ModuleCallbackList.update(slots, 1049, values, null, null);
                        ModuleCallbackList.update(slots, 1049, new int[]{3, data[flagIndex] >> 0 & 1}, null, null);
                        ModuleCallbackList.update(slots, 1049, new int[]{4, data[offset + 4] >> 0 & 0xf}, null, null);
                        break;
                    }
                    // Signed 16-bit steering angle with a range of 540. Setting sleepMode stops
                    // the 41 frame from sending the magnitude format on unsupported models.
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        sleepMode = true;
                        break;
                    // Byte 4 carries a -40 offset: 0 reports -40 and 65 reports 25.
                    case 9: {
                        int value = (data[offset + 4] & 0xff) - 40;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{2, value}, null, null);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Params get the raw signed bytes, so values above 127 arrive negative. Only byte 2 is
            // also read unsigned as currentLevel, clamped to 0..40; example: 0xC8 sends -56 as
            // param 113 and sets currentLevel to 40.
            case -109: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte5 = data[offset + 5];
                byte byte6 = data[offset + 6];
                byte byte7 = data[offset + 7];
                byte byte8 = data[offset + 8];
                byte byte9 = data[offset + 9];
                byte byte10 = data[offset + 10];
                CanbusFactory.sendParam(113, byte2);
                CanbusFactory.sendParam(108, byte3);
                CanbusFactory.sendParam(109, byte4);
                CanbusFactory.sendParam(110, byte5);
                CanbusFactory.sendParam(111, byte6);
                CanbusFactory.sendParam(103, byte7);
                CanbusFactory.sendParam(104, byte8);
                CanbusFactory.sendParam(105, byte9);
                CanbusFactory.sendParam(106, byte10);
                if (CanBusState.isEnabled()) {
                    currentLevel = ToolkitMath.clamp(byte2 & 0xff, 0, 40);
                }
                break;
            }
            // The bytes are unsigned here, and byte 4 goes to param 98 ahead of bytes 2 and 3.
            case -108: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte5 = data[offset + 5];
                CanbusFactory.sendParam(98, byte4 & 0xff);
                CanbusFactory.sendParam(99, byte2 & 0xff);
                CanbusFactory.sendParam(100, byte3 & 0xff);
                CanbusFactory.sendParam(101, byte5 & 0xff);
                break;
            }
            // The key byte is signed, so values above 127 reach handleKeyEvent negative and fall
            // to its default.
            case 64:
                handleKeyEvent(data[offset + 2]);
                break;
            // Bits 7, 6 and 5 of byte 2 are flags. Bytes 3 to 10 hold four big-endian 16-bit
            // values, bytes 11 to 13 one 24-bit value and bytes 14 and 15 another 16-bit value;
            // bytes 16, 17 and 19 are single values and byte 18 carries light bits.
            case 65: {
                int flagIndex = offset + 2;
                CanbusFactory.sendParam(114, new int[]{data[flagIndex] >> 7 & 1});
                CanbusFactory.sendParam(115, data[flagIndex] >> 6 & 1);
                CanbusFactory.sendParam(116, data[flagIndex] >> 5 & 1);
                CanbusFactory.sendParam(117, data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 0xff);
                CanbusFactory.sendParam(118, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                CanbusFactory.sendParam(119, data[offset + 7] << 8 & 0xff00 | data[offset + 8] & 0xff);
                int angleHigh = offset + 9;
                int angleLow = offset + 10;
                CanbusFactory.sendParam(120, new int[]{data[angleHigh] << 8 & 0xff00 | data[angleLow] & 0xff});
                // Signed 16-bit outside temperature, shifted by 1000
                int angle = data[angleHigh] << 8 & 0xff00 | data[angleLow] & 0xff;
                // Example: 0xFFF6 (65526) gives 1000 - 10 = 990, and 0x0014 gives 1020, so the
                // result is the signed value plus 1000.
                if ((0x8000 & angle) != 0) {
                    angle = 1000 - (65536 - angle);
                } else {
                    angle += 1000;
                }
                HandlerMain.tempOut(angle);
                CanbusFactory.sendParam(121,
                        data[offset + 11] << 16 & 0xff0000 | data[offset + 12] << 8 & 0xff00
                                | data[offset + 13] & 0xff);
                CanbusFactory.sendParam(122, data[offset + 14] << 8 & 0xff00 | data[offset + 15] & 0xff);
                CanbusFactory.sendParam(152, data[offset + 16] & 0xff);
                CanbusFactory.sendParam(153, data[offset + 17] & 0xff);
                CanbusFactory.sendParam(154, data[offset + 19] & 0xff);
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    int lightIndex = offset + 18;
                    CommandPackets.updateLightTimers(data[lightIndex] >> 4 & 1, data[lightIndex] >> 5 & 1, 0);
                } else {
                    int lightIndex = offset + 18;
                    CommandPackets.applyLightStates(data[lightIndex] >> 4 & 1, data[lightIndex] >> 5 & 1, 0);
                }
                break;
            }
            // Only lockState 24 to 43 decodes this frame. Flags are taken from bit 7; the 7-bit
            // values from bits 0 to 6.
            case 67: {
                int type = CanBusState.lockState;
                if (type == 24 || type == 25 || type == 26 || type == 27 || type == 28 || type == 29
                        || type == 30 || type == 31 || type == 32 || type == 33 || type == 34
                        || type == 35 || type == 36 || type == 37 || type == 38 || type == 39
                        || type == 40 || type == 41 || type == 42 || type == 43) {
                    int index2 = offset + 2;
                    CanbusFactory.sendParam(133, new int[]{data[index2] >> 7 & 1});
                    CanbusFactory.sendParam(134, data[index2] >> 5 & 1);
                    CanbusFactory.sendParam(135, data[index2] >> 4 & 1);
                    int index3 = offset + 3;
                    CanbusFactory.sendParam(136, new int[]{data[index3] >> 7 & 1});
                    CanbusFactory.sendParam(137, data[index3] >> 0 & 0x7f);
                    int index4 = offset + 4;
                    CanbusFactory.sendParam(138, new int[]{data[index4] >> 7 & 1});
                    CanbusFactory.sendParam(139, data[index4] >> 0 & 0x7f);
                    int index5 = offset + 5;
                    CanbusFactory.sendParam(140, new int[]{data[index5] >> 7 & 1});
                    CanbusFactory.sendParam(141, data[index5] >> 0 & 0x7f);
                    int index6 = offset + 6;
                    CanbusFactory.sendParam(142, new int[]{data[index6] >> 7 & 1});
                    CanbusFactory.sendParam(143, data[index6] >> 6 & 1);
                    CanbusFactory.sendParam(144, data[index6] >> 5 & 1);
                    CanbusFactory.sendParam(145, data[index6] >> 4 & 1);
                }
                break;
            }
            case 68:
                CanbusFactory.sendStringParam(155, new String(data, offset + 2, length - 2));
                break;
            // Steering wheel keys: byte 2 is the key code and byte 3 the state (1 press, 2 hold, 0
            // release). Nothing happens unless CAN is enabled.
            case 32:
                if (CanBusState.isEnabled()) {
                    byte keyCode = data[offset + 2];
                    byte state = data[offset + 3];
                    currentCode = keyCode & 0xff;
                    int index = 0;
                    // If the code is not in routeTable, index ends at routeTable.length, and the
                    // default branch below then sends no press.
                    while (index < routeTable.length) {
                        if (currentCode == routeTable[index][0]) {
                            if (currentCode != 0) {
                                currentRouteIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // Releasing to code 0 after holding 7, 9 or 10 cancels a running countdown so
                    // no long press fires afterwards.
                    if (previousCode != currentCode) {
                        if (currentCode == 0 && (previousCode == 9 || previousCode == 10 || previousCode == 7)
                                && countdown > 0) {
                            countdown = -1;
                            CanbusKeys.stopTimer(countdownTask);
                            parked = false;
                        }
                        previousCode = currentCode;
                    }
                    // Keys 7, 9 and 10 separate short from long presses. A hold starts a 25-tick
                    // countdown; a release sends the short-press key only if the long press has
                    // not fired. Example: code 9 held past 25 ticks sends the long-press command;
                    // the release then only clears parked.
                    switch (currentCode) {
                        case 7:
                            if (keyState != state) {
                                keyState = state;
                                if (state == 1) {
                                    parked = false;
                                    countdown = -1;
                                    CanbusKeys.stopTimer(countdownTask);
                                } else if (state == 2) {
                                    countdown = 25;
                                    CanbusKeys.startTimer(countdownTask);
                                } else if (state == 0) {
                                    if (!parked) {
                                        CanbusKeys.sendKey(2, 0);
                                        CanbusKeys.sendKey(2, 1);
                                    } else {
                                        parked = false;
                                    }
                                    countdown = -1;
                                    CanbusKeys.stopTimer(countdownTask);
                                }
                            }
                            break;
                        // Acts on press only. For the listed CanBusState.lastSource values it
                        // sends the MCU command; otherwise it sends key 29, or key 12 when the app
                        // id is 1.
                        case 22:
                            if ((state & 0xff) == 1) {
                                switch (CanBusState.lastSource) {
                                    case 131152:
                                    case 393296:
                                    case 458832:
                                    case 589904:
                                    case 720976:
                                    case 852048:
                                    case 983120:
                                    case 1114192:
                                    case 1245264:
                                    case 1376336:
                                        ToolkitDev.writeMcu(227, -57, 1, 1);
                                        break;
                                    default:
                                        if (DataMain.sAppId != 1) {
                                            CanbusKeys.sendKey(29, 0);
                                            CanbusKeys.sendKey(29, 1);
                                            break;
                                        }
                                        CanbusKeys.sendKey(12, 0);
                                        CanbusKeys.sendKey(12, 1);
                                        break;
                                }
                            }
                            break;
                        // On a short press, key 13 is sent, or key 18 when the phone state is 4.
                        case 9:
                            if (keyState != state) {
                                keyState = state;
                                if (state == 1) {
                                    parked = false;
                                    countdown = -1;
                                    CanbusKeys.stopTimer(countdownTask);
                                } else if (state == 2) {
                                    countdown = 25;
                                    CanbusKeys.startTimer(countdownTask);
                                } else if (state == 0) {
                                    if (!parked) {
                                        if (DataBt.sPhoneState != 4) {
                                            CanbusKeys.sendKey(13, 0);
                                            CanbusKeys.sendKey(13, 1);
                                        } else {
                                            CanbusKeys.sendKey(18, 0);
                                            CanbusKeys.sendKey(18, 1);
                                        }
                                    } else {
                                        parked = false;
                                    }
                                    countdown = -1;
                                    CanbusKeys.stopTimer(countdownTask);
                                }
                            }
                            break;
                        // On a short press, phone states 3, 4 and 5 always send key 26; otherwise
                        // supported models send 26 and others 18.
                        case 10:
                            if (keyState != state) {
                                keyState = state;
                                if (state == 1) {
                                    parked = false;
                                    countdown = -1;
                                    CanbusKeys.stopTimer(countdownTask);
                                } else if (state == 2) {
                                    countdown = 25;
                                    CanbusKeys.startTimer(countdownTask);
                                } else if (state == 0) {
                                    if (!parked) {
                                        int phoneState = DataBt.sPhoneState;
                                        if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                            if (isSupportedModel()) {
                                                CanbusKeys.sendKey(26, 0);
                                                CanbusKeys.sendKey(26, 1);
                                            } else {
                                                CanbusKeys.sendKey(18, 0);
                                                CanbusKeys.sendKey(18, 1);
                                            }
                                        } else {
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                        }
                                    } else {
                                        parked = false;
                                    }
                                    countdown = -1;
                                    CanbusKeys.stopTimer(countdownTask);
                                }
                            }
                            break;
                        // A press sends the mapped key down using this frame's lookup. A release
                        // sends key up for the remembered row, so a release frame with code 0
                        // still releases the held key. Example: code 1 pressed sends key 7 down; a
                        // later code 0 release sends key 7 up. Mapped values, including -1, are
                        // passed as they stand.
                        default: {
                            int pressed = state & 0xff;
                            if (pressed == 1) {
                                if (index < routeTable.length) {
                                    CanbusKeys.sendKey(routeTable[index][1], 0);
                                }
                            } else if (pressed == 0) {
                                // Resetting to 255 after the release means a second release frame
                                // sends nothing.
                                int lastIndex = currentRouteIndex;
                                if (lastIndex < routeTable.length && lastIndex != 255) {
                                    CanbusKeys.sendKey(routeTable[lastIndex][1], 1);
                                }
                                currentRouteIndex = 255;
                            }
                            break;
                        }
                    }
                }
                break;
            // Two climate layouts: lock states outside 24 to 43 use packed bit fields in bytes 2
            // to 6; 24 to 43 use the byte-per-field layout further down.
            case 33: {
                int type = CanBusState.lockState;
                if (type != 24 && type != 25 && type != 26 && type != 27
                        && type != 28 && type != 29 && type != 30 && type != 31
                        && type != 32 && type != 33 && type != 34 && type != 35
                        && type != 36 && type != 37 && type != 38 && type != 39
                        && type != 40 && type != 41 && type != 42 && type != 43) {
                    // Byte 2 carries the air direction mode and flags, byte 3 the fan level and
                    // flags, bytes 4 and 5 the temperatures and byte 6 an outside value.
                    int flags = data[offset + 2] & 0xff;
                    int fanByte = data[offset + 3] & 0xff;
                    int extra = data[offset + 6] & 0xff;
                    // Bits 5 to 7 select the airflow: 1 body, 2 body and foot, 3 foot, 4 window
                    // and foot, 5 window; any other value clears all three.
                    int mode = flags >> 5 & 7;
                    int blowWindow;
                    int blowBody;
                    int blowFoot;
                    if (mode == 1) {
                        blowWindow = 0;
                        blowFoot = 0;
                        blowBody = 1;
                    } else if (mode == 2) {
                        blowWindow = 0;
                        blowBody = 1;
                        blowFoot = 1;
                    } else if (mode == 3) {
                        blowWindow = 0;
                        blowBody = 0;
                        blowFoot = 1;
                    } else if (mode == 4) {
                        blowBody = 0;
                        blowWindow = 1;
                        blowFoot = 1;
                    } else if (mode == 5) {
                        blowBody = 0;
                        blowFoot = 0;
                        blowWindow = 1;
                    } else {
                        blowWindow = 0;
                        blowBody = 0;
                        blowFoot = 0;
                    }
                    CanbusFactory.sendParam(18, blowWindow);
                    CanbusFactory.sendParam(19, blowBody);
                    CanbusFactory.sendParam(20, blowFoot);
                    CanbusFactory.sendParam(13, flags >> 4 & 1);
                    // Bit 3 reports 0 and bit 2 reports 1; with neither bit set, param 12 is not
                    // sent and keeps its previous value.
                    if ((flags >> 3 & 1) != 0) {
                        CanbusFactory.sendParam(12, 0);
                    } else if ((flags >> 2 & 1) != 0) {
                        CanbusFactory.sendParam(12, 1);
                    }
                    CanbusFactory.sendParam(11, flags >> 1 & 1);
                    CanbusFactory.sendParam(10, flags >> 0 & 1);
                    CanbusFactory.sendParam(21, fanByte >> 4 & 0xf);
                    CanbusFactory.sendParam(65, fanByte >> 2 & 1);
                    CanbusFactory.sendParam(16, fanByte >> 1 & 1);
                    CanbusFactory.sendParam(14, fanByte >> 0 & 1);
                    int leftIndex = offset + 4;
                    int nLTmp = data[leftIndex] & 0xff;
                    int rightIndex = offset + 5;
                    int nRTmp = data[rightIndex] & 0xff;
                    // The reverse-temperature system property swaps the sides before decoding.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        nLTmp = data[rightIndex] & 0xff;
                        nRTmp = data[leftIndex] & 0xff;
                    }
                    // Temperature is the upper six bits: 0 sends -1, 1 to 15 send -2, 49 to 63
                    // send -3 and anything else is sent as is. Example: byte 0x50 gives 20.
                    int leftTemp = nLTmp >> 2 & 0x3f;
                    if (leftTemp == 0) {
                        CanbusFactory.sendParam(27, -1);
                    } else if (leftTemp <= 15) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (leftTemp >= 49) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, leftTemp);
                    }
                    int rightTemp = nRTmp >> 2 & 0x3f;
                    if (rightTemp == 0) {
                        CanbusFactory.sendParam(28, -1);
                    } else if (rightTemp <= 15) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (rightTemp >= 49) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, rightTemp);
                    }
                    CanbusFactory.sendParam(72, data[leftIndex] >> 1 & 1);
                    CanbusFactory.sendParam(76, data[leftIndex] >> 0 & 1);
                    CanbusFactory.sendParam(37, data[rightIndex] >> 1 & 1);
                    // A zero outside byte reports 0. Otherwise 400 is applied around the 1000 base
                    // the 65 frame also uses; example: 50 takes the low branch and gives 1000 -
                    // 400 = 600.
                    if (extra == 0) {
                        HandlerMain.tempOut(0);
                        break;
                    }
                    boolean low = false;
                    int balance;
                    if (extra < 80) {
                        balance = 400;
                        low = true;
                    } else {
                        balance = -400;
                    }
                    if (low) {
                        balance = 1000 - balance;
                    } else {
                        balance += 1000;
                    }
                    HandlerMain.tempOut(balance);
                    break;
                }
                // Byte-per-field layout for lockState 24 to 43. Byte 2 holds eight one-bit flags
                // for params 10 to 65.
                int flagIndex = offset + 2;
                CanbusFactory.sendParam(10, new int[]{data[flagIndex] >> 7 & 1});
                CanbusFactory.sendParam(11, data[flagIndex] >> 6 & 1);
                CanbusFactory.sendParam(12, data[flagIndex] >> 5 & 1);
                CanbusFactory.sendParam(53, data[flagIndex] >> 4 & 1);
                CanbusFactory.sendParam(13, data[flagIndex] >> 3 & 1);
                CanbusFactory.sendParam(62, data[flagIndex] >> 2 & 1);
                CanbusFactory.sendParam(16, data[flagIndex] >> 1 & 1);
                CanbusFactory.sendParam(65, data[flagIndex] >> 0 & 1);
                // Modes 0 body, 1 body and foot, 2 foot, 3 window and foot; other values clear all
                // three. The codes are shifted by one against the packed layout.
                int airMode = data[offset + 3] & 0xff;
                int blowWindow;
                int blowBody;
                int blowFoot;
                if (airMode == 0) {
                    blowWindow = 0;
                    blowFoot = 0;
                    blowBody = 1;
                } else if (airMode == 1) {
                    blowWindow = 0;
                    blowBody = 1;
                    blowFoot = 1;
                } else if (airMode == 2) {
                    blowWindow = 0;
                    blowBody = 0;
                    blowFoot = 1;
                } else if (airMode == 3) {
                    blowBody = 0;
                    blowWindow = 1;
                    blowFoot = 1;
                } else {
                    blowWindow = 0;
                    blowBody = 0;
                    blowFoot = 0;
                }
                CanbusFactory.sendParam(18, blowWindow);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(20, blowFoot);
                CanbusFactory.sendParam(21, data[offset + 4] & 0xff);
                int leftIndex = offset + 5;
                int nLTmp = data[leftIndex] & 0xff;
                int rightIndex = offset + 6;
                int nRTmp = data[rightIndex] & 0xff;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    nLTmp = data[rightIndex] & 0xff;
                    nRTmp = data[leftIndex] & 0xff;
                }
                // Special values differ from the packed layout: 0 sends -2, 255 sends -3 and 254
                // sends -1; everything else is passed as is.
                if (nLTmp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (nLTmp == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else if (nLTmp == 254) {
                    CanbusFactory.sendParam(27, -1);
                } else {
                    CanbusFactory.sendParam(27, nLTmp);
                }
                if (nRTmp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (nRTmp == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else if (nRTmp == 254) {
                    CanbusFactory.sendParam(28, -1);
                } else {
                    CanbusFactory.sendParam(28, nRTmp);
                }
                // Four 2-bit fields in byte 7 for params 29 to 32, then 2-bit and 4-bit fields in
                // bytes 8 and 9 for params 127 to 132.
                int seatIndex = offset + 7;
                CanbusFactory.sendParam(29, new int[]{data[seatIndex] >> 4 & 3});
                CanbusFactory.sendParam(30, data[seatIndex] >> 0 & 3);
                CanbusFactory.sendParam(31, data[seatIndex] >> 6 & 3);
                CanbusFactory.sendParam(32, data[seatIndex] >> 2 & 3);
                CanbusFactory.sendParam(66, data[offset + 10] >> 7 & 1);
                int leftSeatIndex = offset + 8;
                CanbusFactory.sendParam(127, new int[]{data[leftSeatIndex] >> 6 & 3});
                CanbusFactory.sendParam(128, data[leftSeatIndex] >> 4 & 3);
                CanbusFactory.sendParam(129, data[leftSeatIndex] >> 0 & 0xf);
                int rightSeatIndex = offset + 9;
                CanbusFactory.sendParam(130, new int[]{data[rightSeatIndex] >> 6 & 3});
                CanbusFactory.sendParam(131, data[rightSeatIndex] >> 4 & 3);
                CanbusFactory.sendParam(132, data[rightSeatIndex] >> 0 & 0xf);
                break;
            }
            // Rear radar distances from bytes 2 to 5, each converted by
            // CommandPackets.encodeSpeedLevel.
            case 34:
                HandlerMain.radarRl(CommandPackets.encodeSpeedLevel(data[offset + 2] & 0xff));
                HandlerMain.radarRml(CommandPackets.encodeSpeedLevel(data[offset + 3] & 0xff));
                HandlerMain.radarRmr(CommandPackets.encodeSpeedLevel(data[offset + 4] & 0xff));
                HandlerMain.radarRr(CommandPackets.encodeSpeedLevel(data[offset + 5] & 0xff));
                break;
            // Front radar. All zeros hides the display. A change against the stored CommandPackets
            // readings while not reversing (sHostBackcar 0) shows it and starts the fast countdown
            // with radarnum 4.
            case 35: {
                int flIndex = offset + 2;
                int fl = data[flIndex] & 0xff;
                int frIndex = offset + 3;
                int fr = data[frIndex] & 0xff;
                int rlIndex = offset + 4;
                int rl = data[rlIndex] & 0xff;
                int rrIndex = offset + 5;
                int rr = data[rrIndex] & 0xff;
                if (fl == 0 && fr == 0 && rl == 0 && rr == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != fl || CommandPackets.RadarFml != fr
                        || CommandPackets.RadarFmr != rl || CommandPackets.RadarFr != rr)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.startFastTimer(CommandPackets.countdownTask);
                }
                HandlerMain.radarFl(CommandPackets.encodeSpeedLevel(data[flIndex] & 0xff));
                HandlerMain.radarFml(CommandPackets.encodeSpeedLevel(data[frIndex] & 0xff));
                HandlerMain.radarFmr(CommandPackets.encodeSpeedLevel(data[rlIndex] & 0xff));
                HandlerMain.radarFr(CommandPackets.encodeSpeedLevel(data[rrIndex] & 0xff));
                break;
            }
            // Two flags from byte 2, a big-endian 24-bit value from bytes 3 to 5 and a big-endian
            // 16-bit value from bytes 6 and 7.
            case 39: {
                int flagIndex = offset + 2;
                CanbusFactory.sendParam(146, new int[]{data[flagIndex] >> 1 & 1});
                CanbusFactory.sendParam(147, data[flagIndex] >> 0 & 1);
                CanbusFactory.sendParam(148,
                        data[offset + 3] << 16 & 0xff0000
                                | data[offset + 4] << 8 & 0xff00
                                | data[offset + 5] & 0xff);
                int highPart = data[offset + 6] << 8 & 0xff00;
                CanbusFactory.sendParam(149, new int[]{data[offset + 7] & 0xff | highPart});
                break;
            }
            // Door bits from byte 2: bits 6 and 7 for params 1 and 2 (swapped by reverseFlag),
            // then bits 4, 5, 3 and 2 for params 3, 4, 5 and 0.
            case 40: {
                byte doors = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doors >> 6 & 1);
                    CanbusFactory.sendParam(2, doors >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(2, doors >> 6 & 1);
                    CanbusFactory.sendParam(1, doors >> 7 & 1);
                }
                CanbusFactory.sendParam(3, doors >> 4 & 1);
                CanbusFactory.sendParam(4, doors >> 5 & 1);
                CanbusFactory.sendParam(5, doors >> 3 & 1);
                CanbusFactory.sendParam(0, doors >> 2 & 1);
                break;
            }
            // Supported models send a signed 16-bit angle with range 1700. Others send a 15-bit
            // magnitude with range 5400, with the byte order reversed, and only until a 125/8
            // frame has set sleepMode.
            case 41:
                if (isSupportedModel()) {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 1700);
                    break;
                }
                if (!sleepMode) {
                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 3], data[offset + 2], false, 5400);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Accepts only frames whose id byte at offset is 85 and whose offset + 8 lies inside the
     * array; len is not read. onReceive passes the index of the id byte, so payload bytes start at
     * offset + 2.
     */
    public void decodeStatusFrame(byte[] data, int offset, int len) {
        if (offset >= 0 && offset + 8 < data.length && data[offset] == 85) {
            byte leftByte = data[offset + 2];
            byte rightByte = data[offset + 3];
            byte fanByte = data[offset + 4];
            byte seatByte = data[offset + 5];
            byte flagsByte = data[offset + 6];
            byte extraByte = data[offset + 7];
            byte reservedByte = data[offset + 8];
            int leftTemp = leftByte & 0xff;
            // 16 sends -2 and 80 sends -3, 17 to 79 are sent as is, and values outside 16 to 80
            // send nothing, keeping the previous param. The right side follows the same rule.
            if (leftTemp == 16) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 80) {
                CanbusFactory.sendParam(27, -3);
            } else if (leftTemp > 16 && leftTemp < 80) {
                CanbusFactory.sendParam(27, leftTemp);
            }
            int rightTemp = rightByte & 0xff;
            if (rightTemp == 16) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 80) {
                CanbusFactory.sendParam(28, -3);
            } else if (rightTemp > 16 && rightTemp < 80) {
                CanbusFactory.sendParam(28, rightTemp);
            }
            int fanLevel = fanByte & 0xf;
            CanbusFactory.sendParam(21, fanLevel & 0xff);
            int blowBody;
            int blowFoot;
            int blowWindow;
            // The high nibble of the fan byte selects airflow 1 to 7; this layout adds body and
            // window (5) and all three (7).
            switch (fanByte >> 4 & 0xf) {
                case 1:
                    blowFoot = 0;
                    blowWindow = 0;
                    blowBody = 1;
                    break;
                case 2:
                    blowWindow = 0;
                    blowBody = 1;
                    blowFoot = 1;
                    break;
                case 3:
                    blowBody = 0;
                    blowWindow = 0;
                    blowFoot = 1;
                    break;
                case 4:
                    blowBody = 0;
                    blowFoot = 1;
                    blowWindow = 1;
                    break;
                case 5:
                    blowFoot = 0;
                    blowBody = 1;
                    blowWindow = 1;
                    break;
                case 6:
                    blowBody = 0;
                    blowFoot = 0;
                    blowWindow = 1;
                    break;
                case 7:
                    blowBody = 1;
                    blowFoot = 1;
                    blowWindow = 1;
                    break;
                default:
                    blowBody = 0;
                    blowFoot = 0;
                    blowWindow = 0;
                    break;
            }
            CanbusFactory.sendParam(19, blowBody);
            CanbusFactory.sendParam(20, blowFoot);
            CanbusFactory.sendParam(18, blowWindow);
            // Each seat value is a 2-bit field; the bit pairs go to params 29, 31, 30 and 32 in
            // that order.
            CanbusFactory.sendParam(29, seatByte & 3);
            CanbusFactory.sendParam(31, seatByte >> 2 & 3);
            CanbusFactory.sendParam(30, seatByte >> 4 & 3);
            CanbusFactory.sendParam(32, seatByte >> 6 & 3);
            CanbusFactory.sendParam(13, flagsByte & 1);
            CanbusFactory.sendParam(11, flagsByte >> 1 & 1);
            CanbusFactory.sendParam(14, flagsByte >> 2 & 1);
            CanbusFactory.sendParam(53, flagsByte >> 4 & 1);
            CanbusFactory.sendParam(65, flagsByte >> 5 & 1);
            CanbusFactory.sendParam(38, flagsByte >> 6 & 1);
            CanbusFactory.sendParam(15, flagsByte >> 7 & 1);
            CanbusFactory.sendParam(12, extraByte >> 0 & 3);
            CanbusFactory.sendParam(67, extraByte >> 3 & 1);
        }
    }

    /**
     * Sends the mode to the MCU and param 188 on every call, but writes preference key 4 only when
     * the value differs from the stored one.
     */
    public final void applyPersistedMode(int v) {
        persistedMode = v;
        ToolkitDev.writeMcu(227, -30, 2, 0, v);
        CanbusFactory.sendParam(188, persistedMode);
        int stored = prefs.get(4, 0);
        int mode = persistedMode;
        if (stored != mode) {
            prefs.putDelay(4, mode);
        }
    }

    /**
     * Undoes in() step by step. It stops the retry and poll timers, removes queue tasks and
     * notifiers, and unregisters the navigation receiver if one was created.
     */
    @Override
    public void out() {
        prefs.removeTick();
        EventMain.NE_PLAY_STATUS.removeNotify(resetTask);
        CanbusKeys.stopFastTimer(retryTask);
        CanbusFactory.removeFromQueue(refreshTask);
        NotifyEvent valueNotifier = EventSound.NE_VOL_SRC;
        valueNotifier.removeNotify(stateTask);
        EventSound.NE_MUTE_SRC.removeNotify(stateTask);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
        CanbusFactory.removeFromQueue(tickTask);
        CanbusKeys.stopTimer(pollTask);
        CanbusFactory.removeFromQueue(clockTask);
        EventMain.NE_ID3_TITLE.removeNotify(dateTask);
        BtNotifiers.numberNotifier.removeNotify(climateTask);
        BtNotifiers.phoneStateNotifier.removeNotify(climateTask);
        // valueNotifier is the volume source notifier, so syncTask is removed from the same list
        // as stateTask.
        valueNotifier.removeNotify(syncTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(bearingTask);
        CanbusFactory.removeFromQueue(pendingRequestTask);
        // The receiver exists only for lock states that registered it; the null check avoids
        // unregistering one that was never registered.
        if (moduleHandler != null) {
            App.getInstance().unregisterReceiver(moduleHandler);
            moduleHandler = null;
        }
    }

    /**
     * Updates param 107 and preference key 1 (only when changed), then writes sub-id 49 to the
     * MCU, the same sub-id cmd widget 0 routes here.
     */
    public final void setPersistedValue(int v) {
        persistedValue = v;
        CanbusFactory.sendParam(107, v);
        int stored = prefs.get(1, 0);
        int value = persistedValue;
        if (stored != value) {
            prefs.putDelay(1, value);
        }
        ToolkitDev.writeMcu(227, 131, 2, 49, persistedValue);
    }

    // Steps the car volume one notch towards the target level
    public final synchronized void adjustLevel() {
        // With sync disabled, no step is sent, even if pollTask or syncTask calls this.
        if (settings.volumeSyncEnabled == 0) {
            return;
        }
        int current = currentLevel;
        int target = targetLevel;
        // Value 33 asks for a step up and 49 for a step down; equal levels send nothing. The id 33
        // task turns both into an MCU write 100 ms later, so rapid calls collapse into one write
        // carrying the latest direction.
        if (current < target) {
            notifyCallback(33, 33);
        } else if (current > target) {
            notifyCallback(33, 49);
        }
    }

    /**
     * A null text sends nothing. Layout: -29, -59, char count plus 2, mode, 1, then one byte per
     * character.
     */
    public final void sendClimateText(int mode, String str) {
        if (str != null) {
            char[] chars = str.toCharArray();
            int[] packet = new int[(chars.length + 0) + 4 + 1];
            packet[0] = -29;
            packet[1] = -59;
            packet[2] = (byte) (chars.length + 1 + 1);
            packet[3] = (byte) mode;
            packet[4] = 1;
            // Only mode 1 copies the text, keeping the low byte of each char; other modes send
            // zeros of the same length. Example: "12" in mode 1 gives {-29, -59, 4, 1, 1, 49, 50};
            // in mode 2, {-29, -59, 4, 2, 1, 0, 0}.
            if (mode == 1) {
                for (int i = 0; i < str.length(); i++) {
                    packet[i + 4 + 1] = (byte) chars[i];
                }
            }
            ToolkitDev.writeMcu(packet);
        }
    }

    @Override
    public void vol2Ic(int byVal) {
        // Only updates the target; the actual stepping happens when pollTask next runs.
        if (CanBusState.isEnabled() && settings.volumeSyncEnabled == 1) {
            targetLevel = sectorTable[ToolkitMath.clamp(byVal, 0, 36)];
        }
    }

    // Frames start with 0x2E, followed by an id byte, a length byte, the payload and an inverted checksum
    @Override
    public void onReceive(byte[] bytes) {
        // Appends each chunk to rxBuffer, first completes any frame left partial by the previous
        // call, then scans for new frames and moves the unread tail to the buffer start.
        if (bytes != null) {
            DebugView.getInstance().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(bytes, 0, bytes.length));
        }
        if (bytes != null && bytes.length > 0) {
            // When the chunk would overflow the buffer, everything held is discarded, including a
            // partial frame, and reassembly restarts with this chunk.
            if (rxLength + bytes.length > 1024) {
                rxLength = 0;
                rxReadPos = 0;
                rxExpectedEnd = 0;
            }
            System.arraycopy(bytes, 0, rxBuffer, rxLength, bytes.length);
            rxLength += bytes.length;
            int filled = rxLength;
            // A partial frame from the last call now starts at index 0 with its checksum at
            // rxExpectedEnd; the method waits until that index is filled. Example: a chunk of just
            // 46, 85, 7 leaves rxExpectedEnd at 10; once 11 bytes are held, bytes 1 to 9 are
            // summed and compared with byte 10.
            if (rxExpectedEnd != 0) {
                if (rxExpectedEnd >= filled) {
                    return;
                }
                // On a match the frame is decoded with its id at index 1 and scanning resumes
                // after the checksum; on a mismatch scanning restarts at index 2, skipping the
                // header.
                byte sum = rxBuffer[1];
                for (int i = 2; i < rxExpectedEnd; i++) {
                    sum += rxBuffer[i];
                }
                if ((byte) (sum ^ 0xff) == rxBuffer[rxExpectedEnd]) {
                    decodeStatusFrame(rxBuffer, 1, (rxBuffer[2] & 0xff) + 2);
                    rxReadPos = rxExpectedEnd + 1;
                } else {
                    rxReadPos = 2;
                }
                rxExpectedEnd = 0;
            }
            // Scanning stops two bytes short of the end so the length byte at pos + 2 can always
            // be read.
            int iEnd = rxLength - 2;
            int pos;
            while (true) {
                pos = rxReadPos;
                if (pos >= iEnd) {
                    break;
                }
                if (rxBuffer[pos] == 46) {
                    if (rxExpectedEnd <= 512) {
                        // The checksum index is the header position plus 3 plus the payload
                        // length: header, id, length, payload, checksum. Example: header at 0 with
                        // length 7 puts the checksum at 10.
                        int frameEnd = (rxBuffer[pos + 2] & 0xff) + pos + 3;
                        rxExpectedEnd = frameEnd;
                        if (frameEnd >= rxLength) {
                            // Incomplete frame: keep its length relative to the frame start
                            rxExpectedEnd = frameEnd - pos;
                            break;
                        }
                        byte sum = rxBuffer[pos + 1];
                        pos += 2;
                        while (pos < rxExpectedEnd) {
                            sum += rxBuffer[pos];
                            pos++;
                        }
                        // After a match rxReadPos jumps to the checksum and the loop increment
                        // moves past it. After a mismatch it moves two positions, so a false 46
                        // inside data does not stall the scan.
                        if ((byte) (sum ^ 0xff) == rxBuffer[rxExpectedEnd]) {
                            int start = rxReadPos;
                            decodeStatusFrame(rxBuffer, start + 1, (rxBuffer[start + 2] & 0xff) + 2);
                            rxReadPos = rxExpectedEnd;
                        } else {
                            rxReadPos++;
                        }
                        rxExpectedEnd = 0;
                    } else {
                        rxExpectedEnd = 0;
                    }
                }
                rxReadPos++;
            }
            // Unread bytes from pos onward move to the buffer start, including a partial frame or
            // up to two trailing bytes that may begin the next frame.
            if (pos != 0) {
                int remaining = rxLength - pos;
                rxLength = remaining;
                if (remaining != 0) {
                    System.arraycopy(rxBuffer, pos, rxBuffer, 0, remaining);
                }
                rxReadPos = 0;
            }
        }
    }

    // Sends the current media source details to the MCU
    public final void sendRouteData() {
        // Packet: 227, 192, 8, two source bytes from fillModeFields, then six detail bytes that
        // depend on the app id. Other app ids leave the details zero.
        int[] route = new int[10];
        route[0] = 192;
        route[1] = 8;
        fillModeFields(route);
        switch (DataMain.sAppId) {
            case 1: {
                int frequency = DataRadio.sFreq;
                int preset = DataRadio.sChannel & 0xff;
                int band = DataRadio.sBand;
                // Band codes map to 1, 2, 0, 17 and 18; an unlisted band leaves byte 4 at 0. The
                // frequency is sent little-endian in bytes 5 and 6.
                if (band == 65536) {
                    route[4] = 1;
                } else if (band == 65537) {
                    route[4] = 2;
                } else if (band == 65538) {
                    route[4] = 0;
                } else if (band == 0) {
                    route[4] = 17;
                } else if (band == 1) {
                    route[4] = 18;
                }
                route[5] = frequency & 0xff;
                route[6] = frequency >> 8 & 0xff;
                // Presets fold into slots 1 to 6: 7 gives 1, and 12 gives 6 because a nonzero
                // multiple of 6 maps to 6. Preset 0 stays 0.
                int presetSlot = preset % 6;
                if (presetSlot == 0 && preset != 0) {
                    route[7] = 6;
                } else {
                    route[7] = presetSlot;
                }
                route[8] = 0;
                route[9] = 0;
                break;
            }
            case 3:
            case 8:
            case 9: {
                // Track number and count go little-endian, then minutes and seconds; example: 125
                // seconds gives 2 and 5.
                int trackNumber = DataMain.sTrack;
                route[4] = trackNumber & 0xff;
                route[5] = trackNumber >> 8 & 0xff;
                int trackTotal = DataMain.sTrackCnt;
                route[6] = trackTotal & 0xff;
                route[7] = trackTotal >> 8 & 0xff;
                int playSeconds = DataMain.sPlayTime;
                route[8] = playSeconds / 60;
                route[9] = playSeconds % 60;
                break;
            }
            case 4: {
                // Device type 1 sends a one-byte track and count with hours, minutes and seconds
                // (3725 gives 1, 2, 5). Other types send a 16-bit count before the 16-bit track,
                // the reverse of the media order.
                if (DataDvd.sDeviceType == 1) {
                    route[4] = 0;
                    route[5] = DataDvd.sPlayTrack & 0xff;
                    route[6] = DataMain.sTrackCnt & 0xff;
                    int playSeconds = DataMain.sPlayTime;
                    route[7] = playSeconds / 3600;
                    route[8] = playSeconds % 3600 / 60;
                    route[9] = playSeconds % 60;
                    break;
                }
                int trackCount = DataMain.sTrackCnt;
                route[4] = trackCount & 0xff;
                route[5] = trackCount >> 8 & 0xff;
                int trackIndex = DataDvd.sPlayTrack;
                route[6] = trackIndex & 0xff;
                route[7] = trackIndex >> 8 & 0xff;
                int playSeconds = DataMain.sPlayTime;
                route[8] = playSeconds / 60;
                route[9] = playSeconds % 60;
                break;
            }
            default:
                break;
        }
        int[] packet = new int[11];
        packet[0] = 227;
        for (int i = 0; i < 10; i++) {
            packet[i + 1] = route[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    // Fills the source type bytes of the media packet
    public final void fillModeFields(int[] out) {
        // Writes bytes 2 and 3 of the media packet from the app id. A DVD device type other than 1
        // to 3 leaves them zero.
        if (out != null && out.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    out[2] = 1;
                    out[3] = 1;
                    break;
                case 2:
                    out[2] = 11;
                    out[3] = 0;
                    break;
                case 3:
                    out[2] = 11;
                    out[3] = 16;
                    break;
                case 4: {
                    int playerType = DataDvd.sDeviceType;
                    if (playerType == 1) {
                        out[2] = 2;
                        out[3] = 16;
                        break;
                    }
                    if (playerType == 2) {
                        out[2] = 9;
                        out[3] = 16;
                        break;
                    }
                    if (playerType == 3) {
                        out[2] = 9;
                        out[3] = 16;
                    }
                    break;
                }
                case 5:
                    out[2] = 7;
                    out[3] = 48;
                    break;
                case 6:
                    out[2] = 3;
                    out[3] = 48;
                    break;
                case 7:
                    out[2] = 6;
                    out[3] = 18;
                    break;
                case 8:
                case 9:
                case 10:
                    out[2] = 8;
                    out[3] = 255;
                    break;
                // Unlisted app ids report by ACC state: 0 sends zeros, 1 sends the same bytes as
                // app 5, and any other ACC value leaves them unchanged.
                default: {
                    int playState = DataMain.sAccOn;
                    if (playState == 0) {
                        out[2] = 0;
                        out[3] = 0;
                        break;
                    }
                    if (playState == 1) {
                        out[2] = 7;
                        out[3] = 48;
                    }
                    break;
                }
            }
            // Checked last so it overrides every source code above while the projection app is on
            // top and the carlink type property is positive.
            if (Utils.getPropForInt("sys.carlink.type", 0) > 0 && JumpPage.isAppTop("com.valdetra.carlink")) {
                out[2] = 18;
                out[3] = 0;
            }
        }
    }

    // Sends the volume to the MCU; 128 means muted
    public final void sendVehicleStatus() {
        // Packet 227, 196, 1, value. Example: sVolDst 20 sends 20, muted or 0 sends 128. The cap
        // is applied after the mute check, so 40 sends 36 either way.
        int[] packet = new int[3];
        packet[0] = 196;
        packet[1] = 1;
        packet[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            packet[2] = 128;
        }
        if (DataSound.sVolDst > 36) {
            packet[2] = 36;
        }
        int[] frame = new int[4];
        frame[0] = 227;
        for (int i = 0; i < 3; i++) {
            frame[i + 1] = packet[i];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Maps action codes from 64 frames to system keys, sending each as a key down (0) and then a
     * key up (1).
     */
    public final void handleKeyEvent(int action) {
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 9:
                if (DataMain.sAppId != 1) {
                    CanbusKeys.sendKey(24, 0);
                    CanbusKeys.sendKey(24, 1);
                    return;
                }
                if (action == 1) {
                    CanbusKeys.sendKey(75, 0);
                    CanbusKeys.sendKey(75, 1);
                    return;
                } else if (action == 2) {
                    CanbusKeys.sendKey(74, 0);
                    CanbusKeys.sendKey(74, 1);
                    return;
                } else if (action == 3) {
                    CanbusKeys.sendKey(74, 0);
                    CanbusKeys.sendKey(74, 1);
                    return;
                } else if (action == 9) {
                    CanbusKeys.sendKey(74, 0);
                    CanbusKeys.sendKey(74, 1);
                    return;
                } else {
                    return;
                }
            case 4:
                CanbusKeys.sendKey(22, 0);
                CanbusKeys.sendKey(22, 1);
                return;
            case 5:
            case 6:
            case 10:
                CanbusKeys.sendKey(54, 0);
                CanbusKeys.sendKey(54, 1);
                return;
            case 7:
                CanbusKeys.sendKey(76, 0);
                CanbusKeys.sendKey(76, 1);
                return;
            case 8:
                CanbusKeys.sendKey(53, 0);
                CanbusKeys.sendKey(53, 1);
                return;
            case 11:
                CanbusKeys.sendKey(5, 0);
                CanbusKeys.sendKey(5, 1);
                return;
            // Opens the projection app only when it is not already on top, so a repeated press
            // does not restart it.
            case 12:
                if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                    JumpPage.activityByPackageName("com.valdetra.carlink");
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Goes through cmd widget 1, so the key frame is checksummed and sent three times.
     */
    public final void sendPanelKey(int key) {
        cmd(1, new int[]{key}, null, null);
    }

    /**
     * Sends a control command to the MCU over the serial bus.
     *
     * @param buttonId Button identifier.
     * @param state    Command value.
     */
    public final void sendCommandFrame(int buttonId, int state) {
        ToolkitDev.writeMcu(227, 224, 2, (byte) buttonId, (byte) state);
    }

    // Maps a heading in degrees to one of eight compass sectors (1..8), 15 if none matches
    public final int angleToSector(int angle) {
        // Angles above 360 wrap (370 gives 10, sector 1) and negatives count back from 360 (-30
        // gives 330, sector 8). Exactly 360 is not reduced but falls in sector 1; 22 gives sector
        // 1 and 23 gives sector 2.
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }
        if (angle > 22.5d && angle < 67.5d) {
            return 2;
        }
        if (angle >= 67.5d && angle <= 112.5d) {
            return 3;
        }
        if (angle > 112.5d && angle < 157.5d) {
            return 4;
        }
        if (angle >= 157.5d && angle <= 202.5d) {
            return 5;
        }
        if (angle > 202.5d && angle < 247.5d) {
            return 6;
        }
        if (angle >= 247.5d && angle <= 292.5d) {
            return 7;
        }
        if (angle > 292.5d && angle < 337.5d) {
            return 8;
        }
        if (angle >= 337.5d && angle <= 360) {
            return 1;
        }
        if (angle <= 22.5d && angle >= 0) {
            return 1;
        }
        return 15;
    }

    /**
     * True for lockState 8 to 21 and 24 to 43. It decides between direct command frames and panel
     * keys, and between steering angle formats.
     */
    public final boolean isSupportedModel() {
        switch (CanBusState.lockState) {
            case 8:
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
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates the id 33 sender with a 100 ms delay; in() calls it only for lockState 4 with CAN
     * enabled.
     */
    public final void init() {
        callbacks.put(33, new DelayedValueTask(33, 100));
    }

    // Sends the road name as UTF-16 big-endian text
    public final void sendRoadName(String roadName) {
        // A null name is sent as two spaces. Unlike sendTextFrame there is no length cap.
        if (roadName == null) {
            roadName = "  ";
        }
        // Each character is written high byte first. Example: "A" gives the packet {-29, -54, 3,
        // 17, 0, 65}.
        byte[] btRoadName = new byte[roadName.length() << 1];
        for (int i = 0; i < roadName.length(); i++) {
            int j = i << 1;
            btRoadName[j] = (byte) ((roadName.codePointAt(i) >> 8) & 255);
            btRoadName[j + 1] = (byte) (roadName.codePointAt(i) & 255);
        }
        int[] packet = new int[btRoadName.length + 4];
        packet[0] = -29;
        packet[1] = -54;
        packet[2] = (byte) (btRoadName.length + 1);
        packet[3] = 17;
        for (int i = 0; i < btRoadName.length; i++) {
            packet[i + 4] = btRoadName[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Sends nothing until iconIndex is between 1 and 20. Layout: 227, 201, 6, navStatus,
     * currentSector, three distance bytes low byte first, then the mapped icon. Example: distance
     * 70000 (0x011170) gives 112, 17, 1, and icon 6 maps to 8.
     */
    public final void sendNavStatus() {
        int icon = iconIndex;
        if (icon > 0) {
            int[] icons = iconTable;
            if (icon < icons.length) {
                int distance = segmentRemainDis;
                ToolkitDev.writeMcu(227, 201, 6, navStatus, currentSector, distance & 0xff, distance >> 8 & 0xff, distance >> 16 & 0xff, icons[icon]);
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int id, int flags) {
        // Ids 0 to 198 get the current slot value pushed to the callback; other ids are ignored.
        if (id >= 0 && id < 199) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * Always returns null; this module answers no queries.
     */
    @Override
    public ModuleObject get(int id, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }

    /**
     * Receives the navigation app's broadcasts and forwards guidance state,
     * road name and route progress to the MCU.
     */
    public class NavBroadcastReceiver extends BroadcastReceiver {
        public NavBroadcastReceiver() {
        }

        /**
         * Ignores other actions and intents without extras; every bundle read is wrapped so a
         * malformed broadcast cannot throw out of onReceive.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                try {
                    int keyType = bundle.getInt("KEY_TYPE");
                    boolean update = false;
                    // Type 10019 carries the guidance state: 2 and 39 end guidance, 8 and 10 start
                    // it, 9, 11 and 12 stop it, and other states leave it unchanged.
                    if (keyType == 10019) {
                        int state = bundle.getInt("EXTRA_STATE");
                        if (state != 2 && state != 39) {
                            switch (state) {
                                case 8:
                                case 10:
                                    navStatus = 1;
                                    navActive = 1;
                                    update = true;
                                    break;
                                case 9:
                                case 11:
                                case 12:
                                    navStatus = 0;
                                    navActive = 0;
                                    update = true;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            navStatus = 0;
                            navActive = 0;
                            update = true;
                        }
                    }
                    // Type 10001 carries route details. The road name goes out at once through
                    // sendRoadName; the other fields only mark an update for sendNavStatus.
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        if (!currentRoadName.equals(bundle.getString("CUR_ROAD_NAME"))
                                && bundle.getString("CUR_ROAD_NAME") != null) {
                            currentRoadName = bundle.getString("CUR_ROAD_NAME");
                            sendRoadName(currentRoadName);
                        }
                        // A changed segment distance is stored without marking an update, so it
                        // reaches the MCU only with the next frame some other field triggers.
                        if (segmentRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                            segmentRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Skipped when the total is 0 to avoid dividing by zero. Example:
                            // total 10000 and remaining 2500 give (10000 - 2500) * 100 / 10000 =
                            // 75.
                            if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
                                routeProgressPercent = (bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100
                                        / bundle.getInt("ROUTE_ALL_DIS");
                            }
                            update = true;
                        }
                        if (carDirection != bundle.getInt("CAR_DIRECTION")) {
                            carDirection = bundle.getInt("CAR_DIRECTION");
                            update = true;
                        }
                        if (routeAllTime != bundle.getInt("ROUTE_ALL_TIME")) {
                            routeAllTime = bundle.getInt("ROUTE_ALL_TIME");
                            update = true;
                        }
                        if (iconIndex != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            iconIndex = bundle.getInt("ICON");
                            update = true;
                        }
                    }
                    // One frame covers every change in this broadcast, carrying the latest state,
                    // sector, distance and icon.
                    if (update) {
                        sendNavStatus();
                    }
                } catch (Exception navEx) {
                    // Any failure reading the bundle is printed and the broadcast is dropped;
                    // fields already updated keep their new values.
                    navEx.printStackTrace();
                }
            }
        }
    }

    // Coalesces values for one id and sends only the latest after a delay
    public static class DelayedValueTask implements Runnable {
        /**
         * Latest value requested; only the value present when run executes is written.
         */
        public int lastValue;
        /**
         * True from the first scheduleValue until run has written, so only one post is pending at
         * a time.
         */
        public boolean kickedOff = false;
        public final int id;
        public final int delayMs;

        public DelayedValueTask(int id, int delayMs) {
            this.id = id;
            this.delayMs = delayMs;
        }

        /**
         * Example: 33 and then 49 within 100 ms post once and write only 49. Both methods are
         * synchronized, so a value arriving during run waits and then starts a new post.
         */
        public synchronized void scheduleValue(int value) {
            this.lastValue = value;
            if (!this.kickedOff) {
                this.kickedOff = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        /**
         * Writes 227, 131, 2, id, value, the same layout cmd widget 0 uses, then allows the next
         * value to schedule a new post.
         */
        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 131, 2, this.id, this.lastValue);
            this.kickedOff = false;
        }
    }
}
