/*
 * Models one phone among several hands-free connections. It holds that phone's call and status
 * fields, turns app message ids into outgoing command strings, and announces every field change as
 * a numbered event. Commands leave through the ItemListener, most with the phone's address and an
 * optional argument appended. Live changes go through sendUpdate to BtController.sendEvent, while
 * replayStateTo resends current values to one Request through the callback registry; both put
 * index first among the event strings. Per-call CallTimer objects in callTimers count talk and
 * held time on a scheduler and report them as events 11 and 12.
 */
package app.bluetooth2;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.bluetooth.BluetoothController;
import app.bluetooth.BtController;
import app.bluetooth.BtState;
import app.carlink.CarlinkManager;
import app.ipc.Request;
import app.bt.parser.ItemListener;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;
import app.util.TimedTaskScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import plugins.ZLink;

/**
 * 多HFP连接特定的Slave设备功能
 */
public class SlaveDevice {

    /**
     * Sends free text as event 6, the same id used for address changes, with a fixed address
     * string second. It calls BtController directly rather than sendUpdate, so no index is put in
     * front of the text.
     */
    public static void reportDebug(String debug) {
        BtController.sendEvent(6, null, null, new String[]{debug, "000000000000"});
    }

    /**
     * Placed first among the strings of every event this object emits; setIndex changes it and
     * re-announces the address.
     */
    public String index;
    public String macAddress;
    public String lastName;
    public String subscriberNumber;
    public String callerNumber;
    public String callerName;
    public String callerUri;
    /**
     * Starts as "" rather than null, so an early setCarrierName("") finds no change and emits
     * nothing.
     */
    public String carrierName = "";
    public String dialedNumber;
    public String voiceRecogState = "";
    public String callKey;
    /**
     * Timers keyed by call URI, and insertion order decides the order in which replayStateTo
     * resends them. Every access in this class synchronizes on the map itself.
     */
    public final LinkedHashMap<String, CallTimer> callTimers = new LinkedHashMap<String, CallTimer>();
    public boolean voiceActive = false;
    public boolean inBandRingOn = false;
    public boolean holdEnabled = false;
    public boolean noiseReduction = false;
    public boolean micMuted = false;
    /**
     * 1 is the starting value and the one resetDefaults restores; isInCall counts 4, 5 and 6 as in
     * a call.
     */
    public int callState = 1;
    public int callMode = 1;
    public int batteryLevel;
    public int signalLevel;
    public int roamingState;
    public int serviceState;
    public int speakerVolume;
    public int micVolume;
    /**
     * setAudioRoute stores this without any event, so it is only reported through replayStateTo
     * command 23.
     */
    public int audioRoute = 0;


    /**
     * With both anchors, find() succeeds only when the whole string is one or more digits: "0123"
     * matches, while "+44", "12*" and "" do not.
     */
    public static final Pattern DIGITS_PATTERN = Pattern.compile("^\\d+$");

    /**
     * Receives every outgoing command. onItemAdded gets address-bearing commands, onItemRemoved
     * gets bare keys, and onCleared is called on each call-state change.
     */
    public ItemListener listener;

    public SlaveDevice(String deviceMac) {
        macAddress = deviceMac;
    }

    public int getCallState() {
        return callState;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getCallKey() {
        return callKey;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public boolean isNoiseReductionOn() {
        return noiseReduction;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Maps an app message id to one action. args and strs supply a parameter only where the id
     * needs one, and if element 0 is missing the call does nothing but still returns true. Returns
     * false only for ids with no case, so 39, 52 and 53 count as handled though they act on
     * nothing.
     */
    public boolean dispatchAppPushMessage(int appId, int[] args, float[] farr, String[] strs) {
        boolean ok = true;
        switch (appId) {
            case 0:
                sendMediaEnd();
                break;
            case 1:
                sendMediaDown();
                break;
            case 2:
                sendMediaAnswer();
                break;
            case 3:
                sendMediaBack();
                break;
            case 4:
                sendMediaConnect();
                break;
            case 6:
                if (SystemUtil.hasIndex(args, 0)) {
                    handleKeypress(args[0]);
                }
                break;
            case 7:
                if (SystemUtil.hasIndex(strs, 0)) {
                    handleDigitsInput(strs[0]);
                }
                break;
            case 8:
                sendCallAnswer();
                break;
            case 9:
                sendCallEnd();
                break;
            case 10:
                queryCalls();
                break;
            case 11:
                sendCallTransfer();
                break;
            case 12:
                if (SystemUtil.hasIndex(strs, 0)) {
                    setDialedNumber(strs[0]);
                }
                break;
            case 13:
                if (SystemUtil.hasIndex(args, 0)) {
                    handleCallToggle(args[0]);
                }
                break;
            case 14:
                if (SystemUtil.hasIndex(args, 0)) {
                    // Hold request: 0 toggles only while hold is on, 1 only while it is off, and 2
                    // toggles regardless. Repeating 0 or 1 therefore sends nothing after the
                    // first, because toggleHoldState flips holdEnabled before the next message is
                    // checked.
                    switch (args[0]) {
                        case 0:
                            if (holdEnabled) {
                                toggleHoldState(args[0]);
                            }
                            break;
                        case 1:
                            if (!holdEnabled) {
                                toggleHoldState(args[0]);
                            }
                            break;
                        case 2:
                            toggleHoldState(args[0]);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15:
                if (SystemUtil.hasIndex(args, 0)) {
                    handleDeleteKey(args[0]);
                }
                break;
            case 26:
                sendPhonePark();
                break;
            case 27:
                sendMediaStop();
                break;
            case 31:
                if (SystemUtil.hasIndex(args, 0)) {
                    sendCallUpdate(args[0]);
                }
                break;
            case 32:
                sendCallSwap();
                break;
            case 33:
                sendCallQuery();
                break;
            case 34:
                sendCallRedial();
                break;
            case 35:
                sendPhoneHoldRequest();
                break;
            case 36:
                sendPhoneIdle();
                break;
            case 37:
                sendPhoneJoin();
                break;
            case 39:
                noOp();
                break;
            case 40:
                if (SystemUtil.hasIndex(strs, 0)) {
                    sendVoiceTag(strs[0]);
                }
                break;
            case 41:
                sendVoiceTagClear();
                break;
            case 49:
                if (SystemUtil.hasIndex(strs, 0)) {
                    sendYgCommand(strs[0]);
                }
                break;
            case 52:
            case 53:
                break;
            case 56:
                sendPhoneStart();
                break;
            default:
                ok = false;
                break;
        }
        return ok;
    }


    /**
     * Resends one current value to a single requester, using the same command ids the setters emit
     * on change. Returns false only when there is no registry; an unknown id pushes nothing and
     * still returns true.
     */
    public boolean replayStateTo(Request request, int command) {
        ModuleCallbackList registry = BluetoothController.getInstance().getRegistry();
        if (registry == null) {
            return false;
        }

        switch (command) {
            case 0:
                pushStringsTo(request, command, callerNumber);
                break;
            case 1:
                pushStringsTo(request, command, callerName);
                break;
            case 2:
                pushUpdateTo(request, command, batteryLevel);
                break;
            case 6:
                pushStringsTo(request, command, macAddress);
                break;
            case 7:
                pushStringsTo(request, command, lastName);
                break;
            case 8:
                pushStringsTo(request, command, dialedNumber);
                break;
            case 11:
                // Each timer sends events 11 and 12 straight through request.onEvent instead of
                // the registry queue, in insertion order.
                synchronized (callTimers) {
                    Collection<CallTimer> values = callTimers.values();
                    for (CallTimer ct : values) {
                        ct.pushStateTo(request);
                    }
                }
                break;
            case 13:
                pushUpdateTo(request, command, micMuted ? 1 : 0);
                break;
            case 18:
                pushUpdateTo(request, command, holdEnabled ? 1 : 0);
                break;
            case 23:
                pushUpdateTo(request, command, audioRoute);
                break;
            case 26:
                pushStringsTo(request, command, callerUri);
                break;
            case 28:
                pushUpdateTo(request, command, signalLevel);
                break;
            case 29:
                // Only voiceActive is replayed on id 29, as 2 or 1; the in-band ring values 3 and
                // 4 that setInBandRing sends live on the same id are not replayed.
                pushUpdateTo(request, command, voiceActive ? 2 : 1);
                break;
            case 43:
                // Noise reduction is withheld while ZLink's isCarplayVisible or CarlinkManager's
                // isCarlinkConnected is true; the method still returns true.
                if (!ZLink.getInstance().isCarplayVisible() && !CarlinkManager.getInstance().isCarlinkConnected()) {
                    pushUpdateTo(request, command, noiseReduction ? 1 : 0);
                }
                break;
            case 44:
                pushUpdateTo(request, command, micVolume);
                break;
            case 45:
                pushUpdateTo(request, command, speakerVolume);
                break;
            case 46:
                pushStringsTo(request, command, subscriberNumber);
                break;
            case 51:
                pushStringsTo(request, command, carrierName);
                break;
            case 61:
                pushUpdateTo(request, command, callState);
                break;
            case 62:
                pushUpdateTo(request, command, callMode);
                break;
            case 63:
                pushStringsTo(request, command, callKey);
                break;
        }

        return true;
    }

    public void pushStringsTo(Request request, int cmd, String... strs) {
        sendCallbackUpdate(request, cmd, null, strs);
    }

    public void pushUpdateTo(Request request, int cmd, int... args) {
        sendCallbackUpdate(request, cmd, args, null);
    }

    /**
     * Prepends index to strs and hands the result to BtController.sendEvent with the float slot
     * null. Example: index "1" and strs {"abc"} give {"1","abc"}; null or empty strs give just
     * {"1"}. ints pass through unchanged.
     */
    public void sendUpdate(int command, int[] args, String[] strs) {
        String[] newStrs = null;
        boolean isNoStrings = strs == null || strs.length == 0;
        newStrs = new String[1 + (isNoStrings ? 0 : strs.length)];
        newStrs[0] = index;
        if (!isNoStrings) {
            System.arraycopy(strs, 0, newStrs, 1, strs.length);
        }
        Log.e("BT", "SlaveDevice update cmd:" + command + " ints:" + Arrays.toString(args)
                + " strs:" + Arrays.toString(newStrs));
        BtController.sendEvent(command, args, null, newStrs);
    }

    /**
     * Builds the same index-first string layout as sendUpdate, but queues it on the registry for
     * the given request only. It returns without sending when the registry is null.
     */
    public void sendCallbackUpdate(Request request, int command, int[] args, String[] strs) {
        ModuleCallbackList registry = BluetoothController.getInstance().getRegistry();
        if (registry == null) {
            return;
        }
        String[] newStrs = null;
        boolean isNoStrings = strs == null || strs.length == 0;
        newStrs = new String[1 + (isNoStrings ? 0 : strs.length)];
        newStrs[0] = index;
        if (!isNoStrings) {
            System.arraycopy(strs, 0, newStrs, 1, strs.length);
        }
        Log.e("BT", "SlaveDevice update callback cmd:" + command + " ints:" + Arrays.toString(args)
                + " strs:" + Arrays.toString(newStrs));
        registry.enqueue(request, command, args, null, newStrs);
    }

    /**
     * Only states 5 and 6 create a timer for an unseen URI; other states update an existing timer
     * or do nothing. A null or empty URI is ignored. Every update clears waiting before applying
     * the state, so a paused held count resumes.
     */
    public void updateCallTimer(String callUri, int callState) {
        if (SystemUtil.isNullOrEmpty(callUri)) return;
        CallTimer callTimer;
        synchronized (callTimers) {
            final boolean active = (callState == 5 || callState == 6);
            if (active && !callTimers.containsKey(callUri)) {
                callTimers.put(callUri, new CallTimer(callUri));
            }
            callTimer = callTimers.get(callUri);
            Log.e("BT", "callTime() ==> hfpState : " + callState + " " + callTimer);
            if (callTimer != null) {
                callTimer.setWaiting(false);
                callTimer.setHfpState(callState);
            }
        }
    }

    /**
     * Sets waiting so the held task freezes the reported held duration by growing offset; the task
     * itself keeps running.
     */
    public void pauseCallTimer2(String callUri) {
        CallTimer callTimer;
        synchronized (callTimers) {
            callTimer = callTimers.get(callUri);
            Log.e("BT", "pauseCallTimer() " + callTimer);
            if (callTimer != null) {
                callTimer.setWaiting(true);
            }
        }
    }

    /**
     * Removes the timer and clears it, which cancels its tasks and reports zero durations if they
     * were non-zero. An unknown URI does nothing.
     */
    public void removeCallTimer(String callUri) {
        CallTimer callTimer;
        synchronized (callTimers) {
            callTimer = callTimers.remove(callUri);
            Log.e("BT", "clearCallTimer() " + callTimer);
            if (callTimer != null) {
                callTimer.clear();
            }
        }
    }

    /**
     * Keeps only the timer whose key equals dialedNumber under SystemUtil.equalsNonNull. Keys are
     * collected first and removed in a second pass, because removing during the keySet loop would
     * throw ConcurrentModificationException.
     */
    public void clearInvalidCallTimers() {
        CallTimer callTimer;
        synchronized (callTimers) {
            ArrayList<String> invalidUris = new ArrayList<>();

            for (String callUri : callTimers.keySet()) {
                if (!SystemUtil.equalsNonNull(callUri, dialedNumber)) {
                    invalidUris.add(callUri);
                }
            }

            for (String callUri : invalidUris) {
                callTimer = callTimers.remove(callUri);
                Log.e("BT", "clearInvalidCallTimer() clear()" + callTimer);
                if (callTimer != null) {
                    callTimer.clear();
                }
            }
        }
    }

    /**
     * Clears each timer before emptying the map, so every scheduled task is cancelled, not just
     * dropped with the map entry.
     */
    public void clearAllCallTimers() {
        synchronized (callTimers) {
            Collection<CallTimer> values = callTimers.values();
            for (CallTimer ct : values) {
                ct.clear();
            }
            callTimers.clear();
        }
    }

    /**
     * States 4, 5 and the connecting state 6 count as in a call; 1 and 3 do not.
     */
    public boolean isInCall() {
        return (callState == 5 ||
                callState == 4 ||
                isCallConnecting());
    }

    public boolean isCallConnecting() {
        return (callState == 6);
    }

    /**
     * Emits event 6 with the unchanged macAddress. sendUpdate reads the index field, so the event
     * already carries the new index first.
     */
    public void setIndex(String index) {
        if (!SystemUtil.equalsNonNull(index, this.index)) {
            this.index = index;
            pushStrings(6, macAddress);
        }
    }

    /**
     * Compares before assigning, as every setter below does: an event goes out only on a real
     * change, so repeated equal values stay silent.
     */
    public void setMacAddress(String macAddress) {
        if (!SystemUtil.equalsNonNull(this.macAddress, macAddress)) {
            this.macAddress = macAddress;
            pushStrings(6, macAddress);
        }
    }

    /**
     * The log line comes before the comparison, so every call is logged even when nothing changes.
     */
    public void setLastName(String lastName) {
        Log.e("BT", " last name: " + this.lastName + "  to :" + lastName);
        if (!SystemUtil.equalsNonNull(lastName, this.lastName)) {
            this.lastName = lastName;
            pushStrings(7, lastName);
        }
    }

    public void setSubscriberNumber(String subscriberNumber) {
        if (!SystemUtil.equalsNonNull(subscriberNumber, this.subscriberNumber)) {
            this.subscriberNumber = subscriberNumber;
            pushStrings(46, subscriberNumber);
        }
    }

    /**
     * A non-empty new key also pauses the held count of the timer stored under the same URI, if
     * there is one. Clearing the key to empty pauses nothing.
     */
    public void setCallKey(String callKey) {
        if (!SystemUtil.equalsNonNull(callKey, this.callKey)) {
            this.callKey = callKey;
            pushStrings(63, callKey);
            if (!SystemUtil.isNullOrEmpty(callKey)) {
                pauseCallTimer2(callKey);
            }
        }
    }

    /**
     * Shares event 29 with setVoiceActive but uses the values 4 and 3, while setVoiceActive uses 2
     * and 1.
     */
    public void setInBandRing(boolean value) {
        if (value != this.inBandRingOn) {
            this.inBandRingOn = value;
            sendUpdateInts(29, value ? 4 : 3);
        }
    }

    public void setVoiceActive(boolean value) {
        if (value != this.voiceActive) {
            this.voiceActive = value;
            sendUpdateInts(29, value ? 2 : 1);
        }
    }

    public void setVoiceRecogState(String state) {
        if (!SystemUtil.equalsNonNull(state, this.voiceRecogState)) {
            this.voiceRecogState = state;
            pushStrings(49, state);
        }
    }

    public void setCarrierName(String carrierName) {
        if (!SystemUtil.equalsNonNull(carrierName, this.carrierName)) {
            this.carrierName = carrierName;
            pushStrings(51, carrierName);
        }
    }

    public void setDialedNumber(String dialedNumber) {
        if (!SystemUtil.equalsNonNull(dialedNumber, this.dialedNumber)) {
            this.dialedNumber = dialedNumber;
            pushStrings(8, dialedNumber);
        }
    }

    /**
     * The caller number, name and URI setters also forward the new value to MainControl, the URI
     * with an empty second argument.
     */
    public void setCallerNumber(String callerNumber) {
        if (!SystemUtil.equalsNonNull(callerNumber, this.callerNumber)) {
            this.callerNumber = callerNumber;
            pushStrings(0, callerNumber);
            MainControl.showCallerNumber(callerNumber);
        }
    }

    public void setCallerName(String callerName) {
        if (!SystemUtil.equalsNonNull(callerName, this.callerName)) {
            this.callerName = callerName;
            pushStrings(1, callerName);
            MainControl.showCallerName(callerName);
        }
    }

    public void setCallerUri(String callerUri) {
        if (!SystemUtil.equalsNonNull(callerUri, this.callerUri)) {
            this.callerUri = callerUri;
            pushStrings(26, callerUri);
            MainControl.showCallerUri(callerUri, "");
        }
    }

    public void setCallMode(int mode) {
        if (mode != this.callMode) {
            this.callMode = mode;
            sendUpdateInts(62, mode);
        }
    }

    /**
     * After event 61, listener.onCleared runs on every actual change, so setListener has to be
     * called before the first state change.
     */
    public void setCallState(int state) {
        if (state != this.callState) {
            this.callState = state;
            sendUpdateInts(61, state);
            listener.onCleared();
        }
    }

    /**
     * Emits event 18. toggleHoldState flips the same field directly and does not emit it.
     */
    public void setHoldEnabled(boolean holdEnabled) {
        if (holdEnabled != this.holdEnabled) {
            this.holdEnabled = holdEnabled;
            sendUpdateInts(18, holdEnabled ? 1 : 0);
        }
    }

    public void setAudioRoute(int audioRoute) {
        this.audioRoute = audioRoute;
    }

    /**
     * Besides event 13, passes 1 when muted or 0 otherwise to BtController.setMusicPlayState.
     */
    public void setMicMuted(boolean value) {
        if (value != this.micMuted) {
            this.micMuted = value;
            sendUpdateInts(13, value ? 1 : 0);
            BtController.setMusicPlayState(micMuted ? 1 : 0);
        }
    }

    public void setNoiseReduction(boolean value) {
        if (value != this.noiseReduction) {
            this.noiseReduction = value;
            sendUpdateInts(43, value ? 1 : 0);
        }
    }

    public void setMicVolume(int micVolume) {
        if (micVolume != this.micVolume) {
            this.micVolume = micVolume;
            sendUpdateInts(44, micVolume);
        }
    }

    public void setSpeakerVolume(int speakerVolume) {
        if (speakerVolume != this.speakerVolume) {
            this.speakerVolume = speakerVolume;
            sendUpdateInts(45, speakerVolume);
        }
    }

    public void setBatteryLevel(int level) {
        if (level != this.batteryLevel) {
            batteryLevel = level;
            sendUpdateInts(2, level);
        }
    }

    /**
     * Forwards to MainControl.updateSignalBars only for a non-negative level no higher than
     * batteryLevel: battery 3 with level 2 forwards, level 4 does not. A negative level is still
     * stored and sent as event 28.
     */
    public void setSignalLevel(int level) {
        if (level != this.signalLevel) {
            signalLevel = level;
            sendUpdateInts(28, level);
            if (level >= 0 && batteryLevel >= level) {
                MainControl.updateSignalBars(level, batteryLevel);
            }
        }
    }

    /**
     * Roaming (event 3) and service (event 4) are emitted on change, but replayStateTo has no case
     * for either.
     */
    public void setRoamingState(int state) {
        if (state != this.roamingState) {
            this.roamingState = state;
            sendUpdateInts(3, state);
        }
    }

    public void setServiceState(int state) {
        if (state != this.serviceState) {
            this.serviceState = state;
            sendUpdateInts(4, state);
        }
    }

    public void pushStrings(int messageId, String... strs) {
        sendUpdate(messageId, null, strs);
    }

    public void noOp() {
    }

    public void sendUpdateInts(int messageId, int... ints) {
        sendUpdate(messageId, ints, null);
    }

    /**
     * setMacAddress runs first so its event 6 still carries the current index. The direct
     * assignments after it emit nothing, and macAddress ends up empty rather than the fixed string
     * just announced.
     */
    public void releaseSlave() {
        Log.e("BT", " == release Slave: index = " + index + " mac: "
                + macAddress);

        setMacAddress("000000000000");

        lastName = "";
        macAddress = "";
        index = "";
    }

    /**
     * Each setter emits only when its value differs, so resetting a device that is already reset
     * sends nothing. Call timers, the dialed number and the call state are left to resetDefaults.
     */
    public void resetState() {
        setCallMode(1);
        setCallerName("");
        setCallerNumber("");
        setCallerUri("");
        setCarrierName("");
        setBatteryLevel(0);
        setSignalLevel(0);
        setRoamingState(0);
        setServiceState(0);

    }

    /**
     * Timers are cleared first, which cancels their tasks and reports zero durations before the
     * other fields reset. setCallKey("") pauses no timer, and setCallState(1) calls
     * listener.onCleared only if the state was not already 1.
     */
    public void resetDefaults() {
        clearAllCallTimers();
        setLastName("");
        setSubscriberNumber("");
        setHoldEnabled(false);
        setInBandRing(false);
        setDialedNumber("");
        setCallKey("");
        setCallState(1);
        setSpeakerVolume(0);
        setMicVolume(0);
        setAudioRoute(0);
        setNoiseReduction(false);
    }

    /**
     * The media commands go through sendRawCommand, which sends only the bare key to
     * onItemRemoved, with no address.
     */
    public void sendMediaBack() {
        sendRawCommand("MB");
    }

    public void sendMediaAnswer() {
        sendRawCommand("MA");
    }

    public void sendMediaDown() {
        sendRawCommand("MD");
    }

    public void sendMediaEnd() {
        sendRawCommand("ME");
    }

    public void sendMediaStop() {
        sendRawCommand("MS");
    }

    public void sendMediaConnect() {
        sendRawCommand("MC");
    }

    /**
     * These go through sendAtCommand, so each command string carries macAddress.
     */
    public void sendPhoneJoin() {
        sendAtCommand("PJ");
    }

    public void sendPhoneIdle() {
        sendAtCommand("PI");
    }

    public void sendPhonePark() {
        sendAtCommand("PK");
    }

    public void sendPhoneStart() {
        sendAtCommand("PS");
    }

    public void sendPhoneHoldRequest() {
        sendAtCommand("PH");
    }

    public void sendCallRedial() {
        sendAtCommand("CR");
    }

    public void sendCallAnswer() {
        sendAtCommand("CH");
    }

    /**
     * Acts only when both the requested mode and the current callMode are 1.
     */
    public void sendCallUpdate(int mode) {
        if (mode == 1 && callMode == 1) {
            sendAtCommand("CU");
        }
    }

    public void sendCallEnd() {
        sendAtCommand("CE");
    }

    public void queryCalls() {
        sendAtCommand("CG");
    }

    public void sendCallSwap() {
        sendAtCommand("CS");
    }

    public void sendCallTransfer() {
        sendAtCommand("CF");
    }

    public void sendCallQuery() {
        sendAtCommand("CQ");
    }

    public void sendVoiceTag(String tag) {
        sendAtCommandWithArg("CV", tag);
    }

    public void sendVoiceTagClear() {
        sendAtCommand("CV0");
    }

    public void sendYgCommand(String command) {
        sendAtCommandWithArg("YG", command);
    }

    /**
     * Joins command, macAddress and arg with no separators and hands the result to onItemAdded;
     * null or empty data adds nothing. Example: "CX", address "112233445566" and data "5" give
     * "CX1122334455665". Without a listener the command is dropped.
     */
    public void sendAtCommandWithArg(String command, String data) {
        final String arg = SystemUtil.isNullOrEmpty(data) ? "" : data;
        if (listener != null) {
            listener.onItemAdded(command + macAddress + arg);
        }
    }

    public void sendAtCommand(String command) {
        sendAtCommandWithArg(command, "");
    }

    public void sendRawCommand(String key) {
        if (listener != null) {
            listener.onItemRemoved(key);
        }
    }

    /**
     * Key 0 answers or ends depending on state, and 1 transfers in state 5 or queries otherwise.
     * Keys 2 to 11 append the digit value minus 2 (5 appends "3"), and 12 to 14 append "+", "*"
     * and "#". Other values are ignored.
     */
    public void handleKeypress(int value) {
        switch (value) {
            case 0:
                if (callState == 3) {
                    //answer the call
                    if (SystemUtil.isNullOrEmpty(dialedNumber)) {
                        sendCallAnswer();
                    } else {
                        handleDigitsInput(dialedNumber);
                    }
                } else if (callState == 5) {
                    //end the call
                    sendCallEnd();
                }
                break;
            case 1:
                if (callState == 5) {
                    sendCallTransfer();
                } else {
                    queryCalls();
                }
                break;
            case 2:
                appendDtmf("0");
                break;
            case 3:
                appendDtmf("1");
                break;
            case 4:
                appendDtmf("2");
                break;
            case 5:
                appendDtmf("3");
                break;
            case 6:
                appendDtmf("4");
                break;
            case 7:
                appendDtmf("5");
                break;
            case 8:
                appendDtmf("6");
                break;
            case 9:
                appendDtmf("7");
                break;
            case 10:
                appendDtmf("8");
                break;
            case 11:
                appendDtmf("9");
                break;
            case 12:
                appendDtmf("+");
                break;
            case 13:
                appendDtmf("*");
                break;
            case 14:
                appendDtmf("#");
                break;
        }
    }

    /**
     * Example: dialedNumber "12" plus "3" becomes "123" and is announced as event 8. The buffer is
     * emptied only when its length is exactly 1024 before appending. In state 6 every key except
     * "+" is also sent at once with command CX.
     */
    public final void appendDtmf(String dtmf) {
        if (dialedNumber == null) {
            dialedNumber = "";
        }

        if (dialedNumber.length() == 1024) {
            dialedNumber = "";
        }

        setDialedNumber(dialedNumber + dtmf);
        if (callState == 6 &&
                !"+".equals(dtmf)) {
            sendAtCommandWithArg("CX", dtmf);
        }
    }

    /**
     * Only whole-digit strings are sent, so "+123", "12*" and "" are dropped silently.
     */
    public void handleDigitsInput(String digits) {
        if (DIGITS_PATTERN.matcher(digits).find()) {
            sendAtCommandWithArg("CW", digits);
        }
    }

    /**
     * 0 drops the last character ("123" becomes "12") and does nothing when the number is null or
     * empty; 1 clears it; other values do nothing.
     */
    public void handleDeleteKey(int value) {
        if (value == 0 &&
                dialedNumber != null && !dialedNumber.isEmpty()) {
            setDialedNumber(dialedNumber.substring(0, dialedNumber.length() - 1));
        }

        if (value == 1) {
            setDialedNumber("");
        }
    }

    /**
     * Will toggle hold state for talking
     */
    public void toggleHoldState(int holdState) {
        // Flips holdEnabled directly, so no event 18 goes out, and then sends CO.
        holdEnabled = !holdEnabled;
        sendAtCommand("CO");
    }

    /**
     * 0 acts only while idle, 1 only during a call, 2 picks one of them by the call state.
     */
    public void handleCallToggle(int callToggle) {
        // Value 2 recurses once with 0 or 1, chosen to match the current state, so it always
        // reaches a command branch.
        if (callToggle == 0 && callState == 1) {
            sendAtCommand("CC");
        } else if (1 == callToggle && callState != 1) {
            sendAtCommand("CD");
        } else if (2 == callToggle) {
            if (callState == 1) {
                handleCallToggle(0);
            } else {
                handleCallToggle(1);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two devices are equal when both macAddress and index match under
        // SystemUtil.equalsNonNull. Any other type falls back to Object identity and is therefore
        // unequal.
        if (other instanceof SlaveDevice) {
            SlaveDevice that = (SlaveDevice) other;
            return SystemUtil.equalsNonNull(this.macAddress, that.macAddress)
                    && SystemUtil.equalsNonNull(this.index, that.index);
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Each non-null part adds its hash times 31: address "A" and index "B" give 65*31 + 66*31
        // = 4061. Null parts add nothing.
        int hashCode = 0;
        String mac = macAddress;
        if (mac != null) {
            hashCode += mac.hashCode() * 31;
        }
        String idx = index;
        return idx != null ? hashCode + idx.hashCode() * 31 : hashCode;
    }

    /**
     * Non-static inner class, so its events go through the outer sendUpdate and carry the device's
     * index, and its timeout ends the call through the outer sendCallEnd. A task id of -1 means no
     * task is scheduled.
     */
    public class CallTimer {
        public long callTimerTask = -1L;
        public long callDuration = 0L;
        public long heldTimerTask = -1L;
        public long heldDuration = 0L;
        public int hfpState = 1;
        public boolean waiting = false;
        /**
         * Milliseconds of held time left out of the count while waiting. It is reset to 0 when a
         * held task starts or the held duration is reset.
         */
        public long offset = 0L;
        public final String callId;

        public CallTimer(String id) {
            callId = id;
        }

        /**
         * Each duration is split into high and low 32-bit halves, so 5000 ms gives {0, 5000}. A
         * RemoteException from the first event skips the second.
         */
        public void pushStateTo(Request request) {
            try {
                request.onEvent(11, new int[]{
                        (int) (callDuration >> 32), (int) callDuration}, null, new String[]{callId});
                request.onEvent(12, new int[]{
                        (int) (heldDuration >> 32), (int) heldDuration}, null, new String[]{callId});
            } catch (RemoteException e) {
                // no-op
            }
        }

        public void setWaiting(boolean waiting) {
            this.waiting = waiting;
        }

        @Override
        public String toString() {
            // Prints the owning device's callState together with waiting.
            return "CallTimer: " + callId + " state: " + callState
                    + " isWaiting: " + waiting;
        }

        /**
         * Only a change of state acts. 3 stops both counters and zeroes them; 5 restarts the talk
         * count from zero elapsed time; 6 zeroes talk time and restarts the held count with offset
         * 0. Other states are only recorded.
         */
        public void setHfpState(int hfpState) {
            if (hfpState != this.hfpState) {
                this.hfpState = hfpState;
                switch (this.hfpState) {
                    case 3:
                        setHeldDuration(-1); // cancel held duration task and reset held duration
                        setDuration(-1); // reset call duration
                        break;
                    case 5:
                        // Cancelling first leaves a single talk task per timer. startMs is
                        // captured when the Runnable is built, so elapsed time is measured from
                        // this state change however the ticks are spaced.
                        if (callTimerTask >= 0) {
                            TimedTaskScheduler.getInstance().cancel(callTimerTask);
                        }
                        callTimerTask = TimedTaskScheduler.getInstance().schedule(new Runnable() {
                            public final long startMs = SystemClock.elapsedRealtime();

                            @Override
                            public void run() {
                                long callMs = SystemClock.elapsedRealtime() - startMs;
                                setDuration(callMs);
                                int timeoutSec = BtState.callTimeoutSec;
                                // A negative timeout disables the limit, and zero ends the call on
                                // the first tick. Otherwise the remaining time is sent as event
                                // 21.
                                if (timeoutSec < 0) {
                                    return;
                                } else if (timeoutSec == 0) {
                                    sendCallEnd();
                                    return;
                                }

                                // Example: a 30 s limit with 12000 ms elapsed sends 18000. From
                                // 30000 ms onward it sends 0 and ends the call on that tick and
                                // every later tick until the task is cancelled.
                                long timeoutMs = Math.max(timeoutSec * 1000L - callMs, 0L);
                                sendUpdateInts(21, (int) timeoutMs);
                                if (timeoutMs <= 0) {
                                    sendCallEnd();
                                }
                            }
                        }, 10L, 1000L, TimeUnit.MILLISECONDS);
                        break;
                    case 6:
                        setDuration(-1); // reset call duration

                        if (heldTimerTask >= 0) {
                            TimedTaskScheduler.getInstance().cancel(heldTimerTask);
                        }
                        offset = 0L;
                        heldTimerTask = TimedTaskScheduler.getInstance().schedule(new Runnable() {
                            public final long startMs = SystemClock.elapsedRealtime();

                            @Override
                            public void run() {
                                long heldMs = SystemClock.elapsedRealtime() - startMs;
                                // While waiting, offset absorbs elapsed time so the held duration
                                // stays frozen; on resume it continues from there. Example: frozen
                                // at 10000 and still waiting at 15000 gives offset 5000, and when
                                // unpaused at 16000 it reports 11000.
                                if (waiting) { //save offset
                                    offset = heldMs - heldDuration;
                                } else {
                                    setHeldDuration(heldMs - offset);
                                }
                            }
                        }, 10L, 1000L, TimeUnit.MILLISECONDS);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * A negative value cancels the talk task and is clamped to 0. The running task only passes
         * non-negative values, so it never cancels itself. Event 11 goes out only when the stored
         * value changes.
         */
        public final void setDuration(long callDuration) {
            if (callDuration < 0 && callTimerTask >= 0) {
                TimedTaskScheduler.getInstance().cancel(callTimerTask);
                callTimerTask = -1L;
            }

            callDuration = Math.max(callDuration, 0L);
            if (this.callDuration != callDuration) {
                this.callDuration = callDuration;
                sendUpdate(11, new int[]{
                                (int) (callDuration >> 32), (int) callDuration},
                        new String[]{callId});
            }
        }

        /**
         * Same contract as setDuration, for held time and event 12. A negative argument also zeroes
         * offset.
         */
        public final void setHeldDuration(long heldDuration) {
            if (heldDuration < 0 && heldTimerTask >= 0) {
                TimedTaskScheduler.getInstance().cancel(heldTimerTask);
                heldTimerTask = -1L;
            }

            if (heldDuration < 0) {
                offset = 0L;
            }
            // Clamping comes after the cancel check, so -1 both stops the task and reports 0,
            // once, if the duration was non-zero.
            heldDuration = Math.max(heldDuration, 0L);
            if (this.heldDuration != heldDuration) {
                this.heldDuration = heldDuration;
                sendUpdate(12, new int[]{
                        (int) (heldDuration >> 32), (int) heldDuration}, new String[]{callId});
            }
        }

        /**
         * Sends at most two events, 12 then 11, and only for durations that were non-zero.
         */
        public final void clear() {
            setHeldDuration(-1); // stop time counter, reset held duration
            setDuration(-1); // stop time counter, reset call duration
        }
    }
}
