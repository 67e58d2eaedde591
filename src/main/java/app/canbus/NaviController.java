/*
 * Connects a CAN box to the head unit in both directions. onInit picks module settings from
 * CanBusState.lockState and registers runnables with event hubs, notifiers and queues; on
 * lockState 2 or 3 it also registers a broadcast receiver and the navigation text and compass
 * tasks. onRelease undoes these registrations. parseFrame decodes incoming frames by their first
 * byte into key presses, parameter updates, air-control values, steering angle and a display name.
 * Outgoing data goes through CanSender.sendMcuData as values that start with 227 and a command
 * value.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import bus.BusBuffer;
import bus.CanResult;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import events.ListenerHub;
import protocol.CanSender;
import state.AirControl;
import state.EventBus;
import state.SourceState;
import app.core.SystemController;
import app.util.HandlerTask;
import app.util.ModuleCallbackList;
import app.util.RemovableHandler;
import app.util.SyncLocks;

import java.io.UnsupportedEncodingException;

/**
 * Fields below hold state shared between parseFrame, the runnables and the broadcast receiver.
 * Most runnables are registered in onInit and fire from outside this class.
 */
public class NaviController extends BaseModule {
    // Navigation icon id -> turn code understood by the CAN box
    public static int[] ICON_CODES = {0, 0, 2, 3, 4, 5, 8, 9, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0};
    /**
     * Row of commandTable that matched the last nonzero key code. The release path in parseFrame
     * reads it when state is 0, so the release goes to the key that was last pressed.
     */
    public int matchedIndex;
    public NaviBroadcastReceiver receiver;
    /**
     * Key code taken from byte 2 of the last type-2 frame.
     */
    public int command = 0;
    /**
     * Starts at 0xff so the first release check cannot match. Code 0 has no row in commandTable,
     * so a release frame leaves this at the last matched code. That is how "previous 18, current
     * 0" is detected.
     */
    public int previousCommand = 0xff;
    // Pairs of CAN key code and the key sent for it
    public int[][] commandTable = {{0x01, 7}, {0x02, 8}, {0x03, 4}, {0x04, 3}, {0x05, 2}, {0x06, 12}, {0x07, 18}, {0x08, 26}, {0x09, 13}, {0x0a, 18}, {0x10, 9}, {0x11, 54}, {0x12, 25}, {0x13, 21}, {0x14, 18}, {0x15, 7}, {0x16, 8}};
    /**
     * Set when key 18 arrives with state 2. It makes the next release of key 18 send nothing and
     * then clears itself.
     */
    public boolean suppressNext = false;
    /**
     * Last state byte seen for key 18. Repeated frames with the same state are ignored.
     */
    public int lastStatus = 0;
    /**
     * Registered and scheduled only when CanBusState.isEnabled() is true. It delegates to
     * CommandPackets.refresh.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.refresh();
        }
    };
    /**
     * Last heading read from SourceState by directionTask.
     */
    public float heading = 0.0F;
    /**
     * Starts at 255, which is no sector value, so the first computed sector is always sent.
     */
    public int lastDirection = 255;
    public int direction = 255;
    /**
     * Runs only while scheduled is 0, which the receiver sets when guidance is not active. It
     * sends a sector only when it changes. Example: heading 100 falls in 67.5..112.5 and gives
     * sector 3, so it sends (227, 2, 1, 3) once and stays silent until the sector changes. A
     * negative heading falls to the final else and gives sector 1.
     */
    public Runnable directionTask = new Runnable() {
        @Override
        public void run() {
            // Skip the compass update while guidance is active.
            if (scheduled == 0) {
                heading = SourceState.heading;
                // Map the heading in degrees to one of eight compass sectors
                if (heading <= 22.5 && heading >= 0.0F
                        || heading >= 337.5 && heading <= 360.0F) {
                    direction = 1;
                } else if (heading > 22.5 && heading < 67.5) {
                    direction = 2;
                } else if (heading >= 67.5 && heading <= 112.5) {
                    direction = 3;
                } else if (heading > 112.5 && heading < 157.5) {
                    direction = 4;
                } else if (heading >= 157.5 && heading <= 202.5) {
                    direction = 5;
                } else if (heading > 202.5 && heading < 247.5) {
                    direction = 6;
                } else if (heading >= 247.5 && heading <= 292.5) {
                    direction = 7;
                } else if (heading > 292.5 && heading < 337.5) {
                    direction = 8;
                } else {
                    direction = 1;
                }
                if (direction != lastDirection) {
                    CanSender.sendMcuData(227, 2, 1, direction);
                    lastDirection = direction;
                }
            }
        }
    };
    /**
     * Sends the three navigation text lines with types 112, 113 and 114 when naviMode is 8. In any
     * other mode it sends a single space on each line so the box overwrites the old text. It is
     * registered on three event hubs only for lockState 2 or 3.
     */
    public Runnable nameTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SourceState.naviMode == 8) {
                    sendText((byte) 112, SourceState.naviText1);
                    sendText((byte) 113, SourceState.naviText2);
                    sendText((byte) 114, SourceState.naviText3);
                } else {
                    sendText((byte) 112, " ");
                    sendText((byte) 113, " ");
                    sendText((byte) 114, " ");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };
    public String pendingText = "";
    public String lastText = "";
    /**
     * Route fields 105-110 are written only by NaviBroadcastReceiver. Each is compared with the
     * incoming extra to decide whether a refresh is due.
     */
    public int routeRemainDistance = 0;
    public int segmentRemainDistance = 0;
    public int carDirection = 0;
    public int routeTotalTime = 0;
    public int routeProgress = 0;
    public int iconId = 0;
    /**
     * 1 while guidance is active and 0 otherwise; it gates directionTask. The receiver sets it
     * together with navigationState.
     */
    public int scheduled = 0;
    public int navigationState = 0;
    public int lastIcon = 255;
    /**
     * Resends the current turn with flag 0. The receiver queues it 10 s after each refresh.
     */
    public final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            sendRouteInfo(0);
        }
    };
    /**
     * Countdown budget for countdownTask. It is reset to 5 both on start and on finish.
     */
    public byte retryCount = 5;
    /**
     * Runs on countdown events. It schedules countdownTask and resets the budget, so a new event
     * restarts a full run.
     */
    public Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(countdownTask);
            retryCount = 5;
        }
    };
    /**
     * Pre-decrements before sending. Starting from 5 it sends at 4, 3, 2 and 1, which is four
     * sends of SourceState.countdownValue. On the fifth run it cancels itself and resets to 5.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (--retryCount > 0) {
                CanSender.sendMcuData(227, 129, 1, SourceState.countdownValue);
            } else {
                CanbusKeys.cancel(countdownTask);
                retryCount = 5;
            }
        }
    };
    public Runnable sendOrientationTask = new Runnable() {
        @Override
        public void run() {
            sendOrientation(SourceState.orientation);
        }
    };
    /**
     * Maps BtState.phoneState to the box's call status: 0 gives 15, 3 gives 2, 4 gives 1, 5 gives
     * 3, and anything else gives 0. It then sends one 62-value packet with status, call time and
     * number.
     */
    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            int state;
            switch (BtState.phoneState) {
                case 0:
                    state = 15;
                    break;
                case 3:
                    state = 2;
                    break;
                case 4:
                    state = 1;
                    break;
                case 5:
                    state = 3;
                    break;
                default:
                    state = 0;
                    break;
            }
            int[] packet = new int[62];
            // -29 and -120 are the signed forms of 227 and 136. The low byte is the same as the
            // 227 used elsewhere.
            packet[0] = -29;
            packet[1] = -120;
            // In every send here, the third value equals the count of values that follow it. The
            // packet has 62 slots and 3 leading values, so 59 follow.
            packet[2] = 59;
            packet[3] = 0;
            packet[4] = (byte) state;
            // callDuration is in milliseconds. Example: 125000 gives 125 s, so slot 5 gets 2
            // minutes and slot 6 gets 5 seconds.
            int seconds = BtState.callDuration / 1000;
            packet[5] = seconds / 60;
            packet[6] = (byte) (seconds % 60);
            packet[7] = 2;
            try {
                // The phone number text starts at slot 36, after the fixed fields. Slots 8-35 stay
                // 0.
                putText(packet, 36, BtState.phoneNumber);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            CanSender.sendMcuData(packet);
        }
    };
    /**
     * Starts at -1 so the first run of timeTask always sends.
     */
    public long lastTimeSlot = -1L;
    public int lastHourFormat = -1;
    /**
     * Sends date and time only when the slot number or the 12/24-hour setting changes, so repeated
     * runs within one slot send nothing.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long timeSlot = time.toMillis(false) / 6000L;
            // 1 means the device uses 12-hour format, 0 means 24-hour.
            int hourFormat = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (lastTimeSlot != timeSlot || lastHourFormat != hourFormat) {
                lastTimeSlot = timeSlot;
                lastHourFormat = hourFormat;
                byte hour = (byte) time.hour;
                byte minute = (byte) time.minute;
                // Time.month is 0-based, hence the +1.
                CanSender.sendMcuData(227, -123, 7, (byte) time.year - 2000, (byte) (time.month + 1), (byte) time.monthDay, hour, minute,
                        hourFormat, 0);
            }
        }
    };

    /**
     * Registration depends on lockState, and every registration has a matching unregister in
     * onRelease.
     */
    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            ListenerHub.listeners.register(this.refreshTask, 1);
            CanbusKeys.schedule(this.refreshTask);
        }
        // Cases 2 and 3 differ from case 1 only in their orientation choice, key codes and the
        // extra registrations.
        switch (CanBusState.lockState) {
            case 1:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.mode = 1;
                this.settings.type = 1;
                this.settings.priority = 0;
                this.settings.orientation = 0;
                break;
            case 2:
            case 3:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.mode = 1;
                this.settings.type = 1;
                this.settings.priority = 0;
                // Configuration.orientation 1 is portrait, so any other orientation selects
                // settings.orientation 1.
                if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                    this.settings.orientation = 1;
                } else {
                    this.settings.orientation = 0;
                }
                // Switch ids that onSwitchCommand mostly handles.
                this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67};
                // The receiver is kept in a field so onRelease can unregister it; the other
                // lockState paths leave it null.
                this.receiver = new NaviBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(this.receiver, filter);
                EventBus.naviEventsA.register(this.nameTask, 1);
                EventBus.naviEventsB.register(this.nameTask, 1);
                EventBus.naviEventsC.register(this.nameTask, 1);
                SyncLocks.readLock.register(this.directionTask, 1);
                break;
            default:
                this.settings.packageNames = null;
                this.settings.mode = 1;
                this.settings.type = 1;
                this.settings.priority = 0;
                this.settings.orientation = 0;
                break;
        }
        // The registrations from here on happen for every lockState.
        EventBus.countdownEvents.register(this.stopTask, 1);
        CanbusFactory.addToQueueJ(this.timeTask);
        EventBus.orientationEvents.register(this.sendOrientationTask, 1);
        BtNotifiers.phoneStateNotifier.register(this.sendStatusTask, 1);
        BtNotifiers.numberNotifier.register(this.sendStatusTask, 1);
    }

    /**
     * Forwards values from the head unit to the box by source id. A null or too-short array is
     * ignored, which keeps the fixed indexes in bounds.
     */
    @Override
    public void sendValues(int sourceId, int[] data, float[] aux1, String[] aux2) {
        switch (sourceId) {
            case 0:
                if (data != null && data.length > 1) {
                    // Two values with command -58.
                    CanSender.sendMcuData(227, -58, 2, data[0], data[1]);
                    return;
                } else {
                    return;
                }
            case 1:
                if (data != null && data.length > 5) {
                    // Six values with command -57, the same command that sendStatusValue pulses.
                    CanSender.sendMcuData(227, -57, 6, data[0], data[1], data[2], data[3], data[4], data[5]);
                    return;
                } else {
                    return;
                }
            case 1005:
                if (data != null && data.length > 0) {
                    // One value with command -56.
                    CanSender.sendMcuData(227, -56, 1, data[0]);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Handles switch commands as {id, value}. Arrays shorter than 2 are ignored. For the toggle
     * ids it compares the wanted state, cmd[1] nonzero meaning on, with the stored slot value. It
     * sends a pulse only when they differ. Example: {33, 1} with slotValues[10] == 0 calls
     * sendStatusValue(128, 0); {33, 1} with slotValues[10] == 1 sends nothing.
     */
    @Override
    public void onSwitchCommand(int[] cmd) {
        if (cmd != null && cmd.length >= 2) {
            switch (cmd[0]) {
                case 33:
                    // A nonzero value asks for on, so pulse only while the slot reads 0. A zero
                    // value pulses only while it reads 1.
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendStatusValue(128, 0);
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendStatusValue(128, 0);
                    }
                    return;
                case 34:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendStatusValue(2, 0);
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendStatusValue(2, 0);
                    }
                    return;
                case 36:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendStatusValue(16, 0);
                        }
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendStatusValue(16, 0);
                    }
                    return;
                case 37:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendStatusValue(4, 1);
                        }
                    } else if (CanBusState.slotValues[16] == 1) {
                        sendStatusValue(4, 1);
                    }
                    return;
                case 38:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendStatusValue(1, 2);
                        }
                    } else if (CanBusState.slotValues[12] == 1) {
                        sendStatusValue(1, 2);
                    }
                    return;
                // Step control: -2 pulses type 1 and -1 pulses type 2 at position 1. Any other
                // value is ignored.
                case 39: {
                    int currentValue = CanBusState.slotValues[21];
                    switch (cmd[1]) {
                        case -2:
                            sendStatusValue(1, 1);
                            return;
                        case -1:
                            sendStatusValue(2, 1);
                            return;
                        default:
                            return;
                    }
                }
                // Both ids map on to type 2 and off to type 1 at position 3, with no slot check.
                case 41:
                    if (cmd[1] != 0) {
                        sendStatusValue(2, 3);
                        return;
                    } else {
                        sendStatusValue(1, 3);
                        return;
                    }
                case 42:
                    if (cmd[1] != 0) {
                        sendStatusValue(2, 3);
                        return;
                    } else {
                        sendStatusValue(1, 3);
                        return;
                    }
                // Values 2 to 5 are sent as 0 to 3, which is the value minus 2. Other values are
                // ignored.
                case 67:
                    switch (cmd[1]) {
                        case 2:
                            CanSender.sendMcuData(227, 200, 1, 0);
                            return;
                        case 3:
                            CanSender.sendMcuData(227, 200, 1, 1);
                            return;
                        case 4:
                            CanSender.sendMcuData(227, 200, 1, 2);
                            return;
                        case 5:
                            CanSender.sendMcuData(227, 200, 1, 3);
                            return;
                        default:
                            return;
                    }
                // Each value from 1 to 12 sends a fixed sequence. The odd and even values of a
                // pair differ only in the last value, 1 or 11. Values 9 and 10 send the same
                // three-value packet.
                case 68:
                    switch (cmd[1]) {
                        case 1:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 2, 1);
                            return;
                        case 2:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 2, 11);
                            return;
                        case 3:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 0, 1);
                            return;
                        case 4:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 0, 11);
                            return;
                        case 5:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 3, 1);
                            return;
                        case 6:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 3, 11);
                            return;
                        case 7:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 1, 1);
                            return;
                        case 8:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 1, 11);
                            return;
                        case 9:
                            CanSender.sendMcuData(227, -17, 3, 125, 1, 1);
                            return;
                        case 10:
                            CanSender.sendMcuData(227, -17, 3, 125, 1, 1);
                            return;
                        case 11:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 16, 1);
                            return;
                        case 12:
                            CanSender.sendMcuData(227, -17, 4, 125, 2, 16, 11);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Reverses onInit. Unregistering runs even for hubs that were only registered on some
     * lockState paths.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.timeTask);
        BtNotifiers.phoneStateNotifier.unregister(this.sendStatusTask);
        BtNotifiers.numberNotifier.unregister(this.sendStatusTask);
        EventBus.orientationEvents.unregister(this.sendOrientationTask);
        EventBus.countdownEvents.unregister(this.stopTask);
        // Stops a countdown that may still be running, so it cannot keep sending after release.
        CanbusKeys.cancel(this.countdownTask);
        EventBus.naviEventsA.unregister(this.nameTask);
        EventBus.naviEventsB.unregister(this.nameTask);
        EventBus.naviEventsC.unregister(this.nameTask);
        SyncLocks.readLock.unregister(this.directionTask);
        // The receiver exists only for lockState 2 or 3. Clearing the field keeps a second release
        // from unregistering it twice.
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        ListenerHub.listeners.unregister(this.refreshTask);
        CanbusKeys.cancel(this.refreshTask);
    }

    /**
     * Answers a request with the stored slot value at destinationType. Indexes outside 0..115 send
     * nothing.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer outRequest, int destinationType, int destinationAddress) {
        if (destinationType >= 0 && destinationType < 116) {
            ModuleCallbackList.sendInts(outRequest, destinationType, CanBusState.slotValues[destinationType]);
        }
    }

    /**
     * Sends a press-then-release pulse on command -57. The first packet carries type at position
     * packetIdx (0-5) of the six values; the second, 50 ms later, is all zeros. Example: (128, 0)
     * sends 128,0,0,0,0,0 and then six zeros. A packetIdx outside 0..5 sends only the zero packet.
     * The sleep blocks the calling thread.
     */
    public final void sendStatusValue(int type, int packetIdx) {
        switch (packetIdx) {
            case 0:
                CanSender.sendMcuData(227, -57, 6, type, 0, 0, 0, 0, 0);
                break;
            case 1:
                CanSender.sendMcuData(227, -57, 6, 0, type, 0, 0, 0, 0);
                break;
            case 2:
                CanSender.sendMcuData(227, -57, 6, 0, 0, type, 0, 0, 0);
                break;
            case 3:
                CanSender.sendMcuData(227, -57, 6, 0, 0, 0, type, 0, 0);
                break;
            case 4:
                CanSender.sendMcuData(227, -57, 6, 0, 0, 0, 0, type, 0);
                break;
            case 5:
                CanSender.sendMcuData(227, -57, 6, 0, 0, 0, 0, 0, type);
                break;
        }
        SystemController.sleepQuietly(50L);
        CanSender.sendMcuData(227, -57, 6, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Orientation 0 is sent as 1, and any other value is sent as 0.
     */
    public final void sendOrientation(int orientation) {
        CanSender.sendMcuData(227, 198, 2, 0, orientation == 0 ? 1 : 0);
    }

    /**
     * Sends the current turn icon and segment distance. It sends nothing when iconId is 0 or
     * below, or when it is not below 21, the length of ICON_CODES. The distance goes out as three
     * bytes, high byte first. Example: 70000 (0x011170) gives 1, 17, 112. flag is 1 for a live
     * update and 0 from clearTask.
     */
    public final void sendRouteInfo(int flag) {
        int icon = this.iconId;
        if (icon > 0) {
            int[] codes = ICON_CODES;
            if (icon < codes.length) {
                int distance = this.segmentRemainDistance;
                CanSender.sendMcuData(227, 148, 5, codes[icon], distance >> 16 & 0xff, distance >> 8 & 0xff, distance & 0xff, flag);
            }
        }
    }

    /**
     * Frames start with a type byte at offset, and the payload is read from offset + 2. Each case
     * checks length before reading fixed indexes, so short frames are dropped. Null buffers and
     * ranges past the array end are rejected up front.
     */
    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        if (buffer == null || length < 1 || offset < 0 || offset + length > buffer.length) {
            return;
        }
        switch (buffer[offset]) {
            // Steering key frame: byte 2 is the key code and byte 3 is the press state.
            case 2:
                if (CanBusState.isEnabled() && length > 3) {
                    int keyword = buffer[offset + 2] & 255;
                    byte state = buffer[offset + 3];
                    this.command = keyword;
                    // Linear search. It leaves i at the matching row, or at commandTable.length
                    // when nothing matches.
                    int i = 0;
                    while (i < this.commandTable.length) {
                        if (this.command != this.commandTable[i][0]) {
                            i++;
                            continue;
                        }
                        if (this.command != 0) {
                            this.matchedIndex = i;
                        }
                        this.previousCommand = this.command;
                        break;
                    }
                    // Release of key 18. Unless suppressNext is set, it sends a full press and
                    // release of key 25 when sourceType is 1, or of key 12 otherwise.
                    // previousCommand then becomes 0, so later zero frames do not repeat this.
                    if (this.previousCommand == 18 && this.command == 0) {
                        if (!this.suppressNext) {
                            if (SourceState.sourceType == 1) {
                                CanbusKeys.sendKey(25, 0);
                                CanbusKeys.sendKey(25, 1);
                            } else {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        } else {
                            this.suppressNext = false;
                        }
                        this.previousCommand = this.command;
                        return;
                    }
                    switch (this.command) {
                        // On press it sends key 26 when phoneState is 3 or 5, and key 18
                        // otherwise.
                        case 10:
                            if ((state & 0xff) == 1) {
                                if (BtState.phoneState != 3 && BtState.phoneState != 5) {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                } else {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }
                            }
                            return;
                        case 18:
                            // Only a change of state acts. State 1 arms the release handler above.
                            // State 2 sends key 25 at once and sets suppressNext, so the later
                            // release adds nothing.
                            if (this.lastStatus != state) {
                                this.lastStatus = state;
                                if (state == 1) {
                                    this.suppressNext = false;
                                } else if (state == 2) {
                                    this.suppressNext = true;
                                    CanbusKeys.sendKey(25, 0);
                                    CanbusKeys.sendKey(25, 1);
                                }
                            }
                            return;
                        case 21:
                            // The state byte is a repeat count. Example: state 3 sends three key-7
                            // downs and then one up; state 0 sends only the up.
                            for (int i2 = 0; i2 < (state & 0xff); i2++) {
                                CanbusKeys.sendKey(7, 0);
                            }
                            CanbusKeys.sendKey(7, 1);
                            return;
                        case 22:
                            for (int i2 = 0; i2 < (state & 0xff); i2++) {
                                CanbusKeys.sendKey(8, 0);
                            }
                            CanbusKeys.sendKey(8, 1);
                            return;
                        default:
                            // A nonzero state presses the mapped key, but only if a row matched. A
                            // zero state releases the key of the last matched row.
                            if ((state & 0xff) != 0) {
                                if (i < this.commandTable.length) {
                                    CanbusKeys.sendKey(this.commandTable[i][1], 0);
                                }
                                return;
                            }
                            if (i <= this.commandTable.length) {
                                CanbusKeys.sendKey(this.commandTable[this.matchedIndex][1], 1);
                            }
                            return;
                    }
                }
                return;
            // Settings frame: bits of bytes 2 and 3 become parameters 10-21 and 65. Bit 5 of byte
            // 2 is inverted for parameter 12.
            case 3: {
                if (length < 6) {
                    break;
                }
                int arg0 = buffer[offset + 2];
                int arg1 = buffer[offset + 3];
                CanbusFactory.sendParam(10, (arg0 >> 7) & 1);
                CanbusFactory.sendParam(11, (arg0 >> 6) & 1);
                CanbusFactory.sendParam(12, ((arg0 >> 5) & 1) == 1 ? 0 : 1);
                CanbusFactory.sendParam(13, (arg0 >> 4) & 1);
                CanbusFactory.sendParam(14, (arg0 >> 3) & 1);
                CanbusFactory.sendParam(65, (arg0 >> 1) & 1);
                CanbusFactory.sendParam(16, (arg0 >> 0) & 1);
                CanbusFactory.sendParam(18, (arg1 >> 7) & 1);
                CanbusFactory.sendParam(19, (arg1 >> 6) & 1);
                CanbusFactory.sendParam(20, (arg1 >> 5) & 1);
                CanbusFactory.sendParam(21, arg1 & 15);
                // Byte 4 has three fixed codes, 0, 14 and 127, which become -2, -3 and -1. Any
                // other value is offset by 16 except on lockState 2 or 3. Example: 5 becomes 21 on
                // lockState 1 and stays 5 on lockState 2.
                switch (buffer[offset + 4] & 255) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 14:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    case 127:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    default:
                        if (CanBusState.lockState != 2 && CanBusState.lockState != 3) {
                            CanbusFactory.sendParam(27, (buffer[offset + 4] & 255) + 16);
                            break;
                        } else {
                            CanbusFactory.sendParam(27, buffer[offset + 4] & 255);
                            break;
                        }
                }
                // Parameter 28 comes from byte 4 again for this one lastSource value, and from
                // byte 5 otherwise. The byte-4 path always adds 16.
                if (CanBusState.lastSource == 65843) {
                    switch (buffer[offset + 4] & 255) {
                        case 0:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 14:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 127:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        default:
                            CanbusFactory.sendParam(28, (buffer[offset + 4] & 255) + 16);
                            break;
                    }
                } else {
                    switch (buffer[offset + 5] & 255) {
                        case 0:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 14:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 127:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        default:
                            if (CanBusState.lockState != 2 && CanBusState.lockState != 3) {
                                CanbusFactory.sendParam(28, (buffer[offset + 5] & 255) + 16);
                                break;
                            } else {
                                CanbusFactory.sendParam(28, buffer[offset + 5] & 255);
                                break;
                            }
                    }
                }
                // Byte 7 is read only on lockState 2 or 3 and only when the frame holds it.
                if ((CanBusState.lockState == 2 || CanBusState.lockState == 3) && length > 7) {
                    CanbusFactory.sendParam(53, (buffer[offset + 7] >> 7) & 1);
                }
                break;
            }
            case 4: {
                // Reads up to offset + 8, so it needs at least 9 bytes.
                if (length < 9) {
                    break;
                }
                int flags1 = buffer[offset + 3];
                int flags2 = buffer[offset + 4];
                CanbusFactory.sendParam(100, flags1 & 1);
                CanbusFactory.sendParam(99, (flags1 >> 1) & 1);
                CanbusFactory.sendParam(101, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(102, (flags1 >> 3) & 1);
                CanbusFactory.sendParam(103, (flags1 >> 4) & 1);
                CanbusFactory.sendParam(104, (flags1 >> 5) & 1);
                CanbusFactory.sendParam(105, (flags1 >> 6) & 1);
                CanbusFactory.sendParam(106, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(107, flags2 & 15);
                // Parameters 108 and 111 are passed as one-element arrays. The others are passed
                // as plain ints.
                CanbusFactory.sendParam(108, new int[]{(buffer[offset + 5] >> 7) & 1});
                CanbusFactory.sendParam(109, (buffer[offset + 5] >> 6) & 1);
                CanbusFactory.sendParam(110, (buffer[offset + 5] >> 4) & 3);
                CanbusFactory.sendParam(111, new int[]{(buffer[offset + 6] >> 7) & 1});
                CanbusFactory.sendParam(114, (buffer[offset + 6] >> 4) & 7);
                CanbusFactory.sendParam(115, (buffer[offset + 6] >> 2) & 3);
                CanbusFactory.sendParam(112, buffer[offset + 7] & 255);
                CanbusFactory.sendParam(113, buffer[offset + 8] & 255);
                break;
            }
            case 6: {
                if (length < 3) {
                    break;
                }
                int bits = buffer[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (bits >> 7) & 1);
                    CanbusFactory.sendParam(1, (bits >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (bits >> 6) & 1);
                    CanbusFactory.sendParam(1, (bits >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (bits >> 4) & 1);
                CanbusFactory.sendParam(4, (bits >> 5) & 1);
                CanbusFactory.sendParam(5, (bits >> 3) & 1);
                CanbusFactory.sendParam(0, (bits >> 2) & 1);
                break;
            }
            case 7:
                if (length < 6) {
                    break;
                }
                // Bytes 2-5 go to left and right seat heating and then cooling. Each byte passes
                // through CommandPackets.encodeDryMode.
                AirControl.setSeatHeatLeft(CommandPackets.encodeDryMode(buffer[offset + 2] & 255));
                AirControl.setSeatHeatRight(CommandPackets.encodeDryMode(buffer[offset + 3] & 255));
                AirControl.setSeatCoolLeft(CommandPackets.encodeDryMode(buffer[offset + 4] & 255));
                AirControl.setSeatCoolRight(CommandPackets.encodeDryMode(buffer[offset + 5] & 255));
                break;
            case 8: {
                if (length < 6) {
                    break;
                }
                int level0 = buffer[offset + 2] & 255;
                int level1 = buffer[offset + 3] & 255;
                int level2 = buffer[offset + 4] & 255;
                int level3 = buffer[offset + 5] & 255;
                // Four zero levels switch the AC state off. A set of levels different from the
                // stored one switches it on and restarts CommandPackets.countdownTask from 4, but
                // only while SourceState.busy is 0. The stored levels are updated afterwards, so a
                // repeated identical frame triggers nothing.
                if (level0 == 0 && level1 == 0 && level2 == 0 && level3 == 0) {
                    AirControl.setAcState(0);
                } else if (!(CommandPackets.defaultLevelG == level0 && CommandPackets.defaultLevelH == level1 && CommandPackets.defaultLevelI == level2 && CommandPackets.defaultLevelJ == level3) && SourceState.busy == 0) {
                    AirControl.setAcState(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.schedule(CommandPackets.countdownTask);
                }
                CommandPackets.defaultLevelG = level0;
                CommandPackets.defaultLevelH = level1;
                CommandPackets.defaultLevelI = level2;
                CommandPackets.defaultLevelJ = level3;
                AirControl.setTempLeft(CommandPackets.encodeDryMode(buffer[offset + 2] & 255));
                AirControl.setTempRight(CommandPackets.encodeDryMode(buffer[offset + 3] & 255));
                AirControl.setFanLeft(CommandPackets.encodeDryMode(buffer[offset + 4] & 255));
                AirControl.setFanRight(CommandPackets.encodeDryMode(buffer[offset + 5] & 255));
                break;
            }
            case 10:
                if (length < 5) {
                    break;
                }
                // Bytes 3 and 4 are passed raw. The third argument is 1 when bit 0 of byte 2 is
                // clear, and 0 when it is set.
                CanbusFactory.sendSteerAngleRaw(buffer[offset + 3], buffer[offset + 4], (buffer[offset + 2] & 1) != 1 ? 1 : 0, 5408);
                break;
            case 32:
                // Only lockState 3 acts. Byte 2 equal to 1 gives 1, and any other value gives 0.
                if (CanBusState.lockState == 3 && length > 2) {
                    if ((buffer[offset + 2] & 255) == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;
            case 127:
                if (length < 2) {
                    break;
                }
                // The bytes after the header become the display name using the platform default
                // charset. A length of 2 gives an empty name.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                break;
            default:
                break;
        }
    }

    /**
     * Sends one navigation text line. The text is encoded as code page 936 and cut to 30 bytes in
     * slots 4-33, and a zero follows the last byte. Example: "abc" fills slots 4-6 and puts 0 at
     * slot 7. Null is sent as empty text, which leaves only the zero at slot 4. Unused slots stay
     * 0.
     */
    public final void sendText(byte type, String text) throws UnsupportedEncodingException {
        byte[] bytes = (text == null ? "" : text).getBytes("Windows-936");
        int[] packet = new int[36];
        packet[0] = 227;
        packet[1] = type;
        packet[2] = 33;
        packet[3] = 2;
        int count = 30;
        if (bytes.length <= 30) {
            count = bytes.length;
        }
        for (int i = 0; i < count; i++) {
            packet[i + 4] = bytes[i];
        }
        count += 4;
        packet[count] = 0;
        CanSender.sendMcuData(packet);
    }

    /**
     * Copies up to 26 encoded bytes into packet from start and writes a zero after them. The
     * caller supplies an array large enough for start + count + 1.
     */
    public final void putText(int[] packet, int start, String text) throws UnsupportedEncodingException {
        byte[] bytes = (text == null ? "" : text).getBytes("Windows-936");
        int count = 26;
        if (bytes.length <= 26) {
            count = bytes.length;
        }
        for (int i = 0; i < count; i++) {
            packet[i + start] = bytes[i];
        }
        packet[count + start] = 0;
    }

    /**
     * Offers no queryable state; callers receive null.
     */
    @Override
    public CanResult queryState(int pageIdx, int[] index, float[] result, String[] filename) {
        return null;
    }

    /**
     * Reacts only to its own navigation action when extras are present. Guidance-state broadcasts
     * toggle scheduled and navigationState. Route broadcasts update the route fields. Any change
     * sends the turn packet with flag 1 and then queues the clear.
     */
    public class NaviBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                try {
                    boolean needRefresh = false;
                    // State 8 or 10 marks guidance active, which pauses directionTask. States 2,
                    // 39, 9, 11 and 12 mark it inactive. Other states change nothing.
                    if (bundle.getInt("KEY_TYPE") == 10019) {
                        switch (bundle.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                NaviController.this.navigationState = 0;
                                NaviController.this.scheduled = 0;
                                needRefresh = true;
                                break;
                            case 8:
                            case 10:
                                NaviController.this.navigationState = 1;
                                NaviController.this.scheduled = 1;
                                needRefresh = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                NaviController.this.navigationState = 0;
                                NaviController.this.scheduled = 0;
                                needRefresh = true;
                                break;
                        }
                    }
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        // A segment distance change alone does not request a refresh, but the new
                        // value goes out with the next refresh.
                        if (NaviController.this.segmentRemainDistance != bundle.getInt("SEG_REMAIN_DIS")) {
                            NaviController.this.segmentRemainDistance = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (NaviController.this.routeRemainDistance != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            NaviController.this.routeRemainDistance = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Progress is a whole-number percentage. Example: total 10000 and
                            // remaining 2500 give (7500 * 100) / 10000 = 75.
                            NaviController.this.routeProgress = ((bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100) / bundle.getInt("ROUTE_ALL_DIS");
                            needRefresh = true;
                        }
                        if (NaviController.this.carDirection != bundle.getInt("CAR_DIRECTION")) {
                            NaviController.this.carDirection = bundle.getInt("CAR_DIRECTION");
                            needRefresh = true;
                        }
                        if (NaviController.this.routeTotalTime != bundle.getInt("ROUTE_ALL_TIME")) {
                            NaviController.this.routeTotalTime = bundle.getInt("ROUTE_ALL_TIME");
                            needRefresh = true;
                        }
                        if (NaviController.this.iconId != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            NaviController.this.iconId = bundle.getInt("ICON");
                            needRefresh = true;
                        }
                    }
                    // The clear task is handed to postCancelable and then posted with a 10000 ms
                    // delay. The flag-0 resend therefore follows 10 s after an update.
                    if (needRefresh == true) {
                        NaviController.this.sendRouteInfo(1);
                        HandlerTask.postCancelable(RemovableHandler.getInstance(), NaviController.this.clearTask);
                        HandlerTask.post(RemovableHandler.getInstance(), NaviController.this.clearTask, 10000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
