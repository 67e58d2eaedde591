/*
 * Holds the live state of one connected Bluetooth phone: its identity, call state and numbers,
 * music metadata and playback position, signal, battery and phonebook download flags. Each setter
 * compares, stores and then publishes the change through update(), which puts the device index in
 * front of the string arguments and forwards to HandlerBt.update; register() replays the current
 * value for one update code to a single new callback. handleCmd maps numeric commands to ISlave
 * methods, which build text commands through send() (command, then mac, then parameter) or
 * send2A2dp() and pass them to the transmitter. Call durations are timed per number by CallTimer
 * tasks stored in mCallTimers, and every access to that map locks on the map itself. setHfpState
 * calls the transmitter directly, so setTransmitter must run before the call state can change.
 */
package module.bt.multi;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import module.bt.DataBt;
import module.bt.HandlerBt;
import module.bt.ModuleBt;
import module.bt.parser.ITransmitter;
import module.main.HandlerMain;

import plugins.CarLink;
import plugins.ZLink;

import util.ModuleCallbackList;
import util.TimerExecutor;
import util.Utils;

public class SlaveDevice implements ISlave {
    /**
     * Device type codes stored by setType and reported under update code 23; the values are 0, 1,
     * 2 and 4, so there is no 3.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ODB = 1;
    public static final int TYPE_HSP = 2;
    public static final int TYPE_A2DP = 4;

    /**
     * Call states are numbered 1 through 6, each one more than the previous; isCallWork treats
     * outgoing, incoming and talking (4, 5 and 6) as an active call.
     */
    public final static int HFP_STATE_IDLE = 1;
    public final static int HFP_STATE_CONNECTING = HFP_STATE_IDLE + 1;
    public final static int HFP_STATE_CONNECTED = HFP_STATE_CONNECTING + 1;
    public final static int HFP_STATE_OUTGOING = HFP_STATE_CONNECTED + 1;
    public final static int HFP_STATE_INCOMING = HFP_STATE_OUTGOING + 1;
    public final static int HFP_STATE_TALKING = HFP_STATE_INCOMING + 1;

    /**
     * A2DP states numbered 1 through 3, used only for a2dpState and published under code 62.
     */
    public final static int MUSIC_STATE_IDLE = 1;
    public final static int MUSIC_STATE_CONNECTED = MUSIC_STATE_IDLE + 1;
    public final static int MUSIC_STATE_PLAYING = MUSIC_STATE_CONNECTED + 1;

    /**
     * Placeholder mac used for a device slot with no phone; removeDeviceByIndex publishes it under
     * code 6 to free that slot.
     */
    public static final String MAC_EMPTY = "000000000000";

    private int type = TYPE_UNKNOWN;
    private String index = "";
    private String mac = MAC_EMPTY;
    private String name = "";

    /**
     * The number being typed, dialed or in progress; key() appends to it, clear() trims it, and
     * clearInvalidCallTimer keeps only this number's timer.
     */
    private String callingNumber;
    /**
     * Matches only strings made entirely of digits, so dial() silently drops "+123", "12*3" and
     * the empty string.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+$");
    private String waitingNumber;
    private String operator;
    private String musicTitle;
    private String musicArtist;
    private String musicAlbum;
    private String albumIconPath = "";
    private int playDuration;
    private int playTrack;
    private int totalTrack;
    private int playCurPosition;
    private int signalLevel;
    private int battery;
    private String messageHandle = "";

    /**
     * Call timers keyed by phone number, kept in insertion order; timer tasks and callers on other
     * threads share it, so every read or write locks on this map.
     */
    private final LinkedHashMap<String, CallTimer> mCallTimers = new LinkedHashMap<String, CallTimer>();

    private boolean isBookDownloading = false;
    private boolean isRecordsDownloading = false;
    private boolean isOnSpeakerPhone = false;
    private boolean isUsingVoice = false;

    private boolean isPlaying = false;

    private static final boolean DEBUG = true;

    /**
     * Outlet for every outgoing command; send and send2A2dp do nothing while it is null, but
     * setHfpState calls it without a check.
     */
    private ITransmitter transmitter;

    /**
     * Publishes code 6 with the same parameter layout that update() builds ({index, mac}), but
     * with MAC_EMPTY, and without needing an instance.
     */
    public static void removeDeviceByIndex(String index) {
        HandlerBt.update(6, null, null, new String[]{
                index, MAC_EMPTY
        });
    }

    public SlaveDevice(String mac) {
        this.mac = mac;
    }

    /**
     * Mixes mac and index, the same two fields equals compares, so equal devices hash alike;
     * changing either through its setter changes the hash, so an instance held in a hash-based
     * collection must be taken out before that.
     */
    public int hashCode() {
        int result = 17;
        if (mac != null) result += mac.hashCode() * 31;
        if (index != null) result += index.hashCode() * 31;
        return result;
    }

    /**
     * Two devices are equal when both mac and index match; Utils.equals handles the null
     * comparisons.
     */
    public boolean equals(Object object) {
        return object instanceof SlaveDevice ?
                Utils.equals(mac, ((SlaveDevice) object).mac) && Utils.equals(index, ((SlaveDevice) object).index)
                : super.equals(object);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIndex() {
        return index;
    }

    /**
     * The index changes before update runs, so the published code 6 already carries the new index
     * as its first parameter, followed by the mac.
     */
    public void setIndex(String index) {
        if (!Utils.equals(index, this.index)) {
            this.index = index;
            update(6, new String[]{mac});
        }
    }

    public String getMac() {
        return mac;
    }

    /**
     * Publishes code 6 with the new mac; release depends on this to announce the empty mac while
     * the index is still set.
     */
    public void setMac(String mac) {
        if (!Utils.equals(this.mac, mac)) {
            this.mac = mac;
            update(6, new String[]{mac});
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Logs every call, even when the name is unchanged and nothing is published.
     */
    public void setName(String name) {
        Log.e("BT", " last name: " + this.name + "  to :" + name);
        if (!Utils.equals(name, this.name)) {
            this.name = name;
            update(7, new String[]{name});
        }
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        if (!Utils.equals(operator, this.operator)) {
            this.operator = operator;
            update(46, new String[]{operator});
        }
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        if (signalLevel != this.signalLevel) {
            this.signalLevel = signalLevel;
            update(45, new int[]{signalLevel});
        }
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        if (battery != this.battery) {
            this.battery = battery;
            update(44, new int[]{battery});
        }
    }

    public int getHfpState() {
        return hfpState;
    }

    /**
     * Creates a timer only when the number reaches the incoming or talking state; for other states
     * it just moves an existing timer, and a number with no timer is ignored.
     */
    public void callTime(String callingNumber, int hfpState) {
        if (!Utils.isEmptyStr(callingNumber)) {
            synchronized (mCallTimers) {
                if ((hfpState == HFP_STATE_INCOMING || hfpState == HFP_STATE_TALKING)
                        && !mCallTimers.containsKey(callingNumber)) {
                    mCallTimers.put(callingNumber, new CallTimer(callingNumber));
                }
                CallTimer call = mCallTimers.get(callingNumber);
                Log.e("BT", "callTime() ==> hfpState : " + hfpState + " " + call);
                if (call != null) {
                    // Any state report for the number counts as the call no longer being on hold,
                    // so a timer paused by setWaitingNumber starts counting talk time again.
                    call.setWaiting(false);
                    call.setNumberHfpState(hfpState);
                }
            }
        }
    }

    /**
     * Drops every timer whose number differs from callingNumber and stops its tasks; with
     * callingNumber null or empty, all timers go.
     */
    public void clearInvalidCallTimer() {
        synchronized (mCallTimers) {
            // Keys are copied first because removing entries while iterating keySet would throw
            // ConcurrentModificationException.
            List<String> remainNumbers = new ArrayList<String>();
            Set<String> numbers = mCallTimers.keySet();
            for (String number : numbers) {
                if (!Utils.equals(number, callingNumber)) {
                    remainNumbers.add(number);
                }
            }
            for (String number : remainNumbers) {
                CallTimer callTimer = mCallTimers.remove(number);
                Log.e("BT", "clearInvalidCallTimer() clear()" + callTimer);
                if (callTimer != null) {
                    callTimer.clear();
                }
            }
        }
    }

    public void clearCallTimer(String key) {
        synchronized (mCallTimers) {
            CallTimer call = mCallTimers.remove(key);
            Log.e("BT", "clearCallTimer() " + call);
            if (call != null) {
                call.clear();
            }
        }
    }

    /**
     * Freezes talk time for the number: the talking task counts held time as waiting time until
     * setWaiting(false).
     */
    public void pauseCallTimer(String key) {
        synchronized (mCallTimers) {
            CallTimer call = mCallTimers.get(key);
            Log.e("BT", "pauseCallTimer() " + call);
            if (call != null) {
                call.setWaiting(true);
            }
        }
    }

    /**
     * Package-visible and read directly by key(), linkOrCut and the isCall checks; it changes only
     * through setHfpState.
     */
    int hfpState = HFP_STATE_IDLE;

    public void setHfpState(int hfpState) {
        if (hfpState != this.hfpState) {
            this.hfpState = hfpState;
            update(61, new int[]{hfpState});
            // Runs on every real state change, so transmitter must be non-null by then or this
            // throws NullPointerException; clearHfp can reach here too.
            transmitter.syncCallWork();
        }
    }

    int a2dpState = MUSIC_STATE_IDLE;

    public int getA2dpState() {
        return a2dpState;
    }

    public void setA2dpState(int a2dpState) {
        if (a2dpState != this.a2dpState) {
            this.a2dpState = a2dpState;
            update(62, new int[]{a2dpState});
        }
    }

    public void setCallingNumber(String number) {
        if (!Utils.equals(number, this.callingNumber)) {
            this.callingNumber = number;
            update(8, new String[]{this.callingNumber});
        }
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    /**
     * Publishes the held number under code 63 and pauses its timer; an empty or null number clears
     * the field without pausing anything.
     */
    public void setWaitingNumber(String number) {
        if (!Utils.equals(number, this.waitingNumber)) {
            this.waitingNumber = number;
            update(63, new String[]{this.waitingNumber});
            if (!Utils.isEmptyStr(number)) {
                pauseCallTimer(number);
            }
        }
    }

    public String getWaitingNumber() {
        return waitingNumber;
    }

    /**
     * Phonebook and records downloads share code 29: the book reports 2 while downloading and 1
     * when done, the records 4 and 3.
     */
    public void setBookDownloading(boolean bookDownloading) {
        if (bookDownloading != isBookDownloading) {
            isBookDownloading = bookDownloading;
            update(29, new int[]{isBookDownloading ? 2 : 1});
        }
    }

    public boolean isBookDownloading() {
        return isBookDownloading;
    }

    public void setRecordsDownloading(boolean recordsDownloading) {
        if (recordsDownloading != isRecordsDownloading) {
            isRecordsDownloading = recordsDownloading;
            update(29, new int[]{isRecordsDownloading ? 4 : 3});
        }
    }

    public boolean isRecordsDownloading() {
        return isRecordsDownloading;
    }

    public void setOnSpeakerPhone(boolean onSpeakerPhone) {
        if (onSpeakerPhone != isOnSpeakerPhone) {
            isOnSpeakerPhone = onSpeakerPhone;
            update(18, new int[]{isOnSpeakerPhone ? 1 : 0});
        }
    }

    public boolean isOnSpeakerPhone() {
        return isOnSpeakerPhone;
    }

    public void setUsingVoice(boolean usingVoice) {
        if (usingVoice != isUsingVoice) {
            isUsingVoice = usingVoice;
            update(43, new int[]{isUsingVoice ? 1 : 0});
        }
    }

    public boolean isUsingVoice() {
        return isUsingVoice;
    }

    public String getMusicTitle() {
        return musicTitle;
    }

    /**
     * Besides the per-device update, copies the text to HandlerMain, and setMusicArtist and
     * setMusicAlbum do the same for their fields.
     */
    public void setMusicTitle(String string) {
        if (!Utils.equals(string, this.musicTitle)) {
            this.musicTitle = string;
            update(0, new String[]{string});
            HandlerMain.id3Title(string);
        }
    }

    public String getMusicArtist() {
        return musicArtist;
    }

    public void setMusicArtist(String string) {
        if (!Utils.equals(string, this.musicArtist)) {
            this.musicArtist = string;
            update(1, new String[]{string});
            HandlerMain.id3Artist(string);
        }
    }

    public void setMusicAlbum(String album) {
        if (!Utils.equals(album, this.musicAlbum)) {
            this.musicAlbum = album;
            update(26, new String[]{album});
            HandlerMain.id3Album(album, "");
        }
    }

    public String getMusicAlbum() {
        return musicAlbum;
    }

    public void setAlbumIconPath(String albumIconPath) {
        if (!Utils.equals(albumIconPath, this.albumIconPath)) {
            this.albumIconPath = albumIconPath;
            update(51, new String[]{this.albumIconPath});
        }
    }

    public int getPlayCurPosition() {
        return playCurPosition;
    }

    /**
     * Always publishes code 28 on change, but passes the position to HandlerMain only when it lies
     * between 0 and playDuration; with duration 200 and position 250 only code 28 goes out, so set
     * the duration before the position.
     */
    public void setPlayCurPosition(int time) {
        if (time != playCurPosition) {
            playCurPosition = time;
            update(28, new int[]{playCurPosition});
            if (playCurPosition >= 0 && playDuration >= playCurPosition) {
                HandlerMain.playTimes(playCurPosition, playDuration);
            }
        }
    }

    public int getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(int playDuration) {
        if (playDuration != this.playDuration) {
            this.playDuration = playDuration;
            update(2, new int[]{this.playDuration});
        }
    }

    public void setPlayTrack(int nTrack) {
        if (nTrack != playTrack) {
            this.playTrack = nTrack;
            update(3, new int[]{playTrack});
        }
    }

    public int getPlayTrack() {
        return playTrack;
    }

    public void setTotalTrack(int totalTrack) {
        if (totalTrack != this.totalTrack) {
            this.totalTrack = totalTrack;
            update(4, new int[]{this.totalTrack});
        }
    }

    public int getTotalTrack() {
        return totalTrack;
    }

    public String getMessageHandle() {
        return messageHandle;
    }

    public void setMessageHandle(String handle) {
        if (!Utils.equals(handle, this.messageHandle)) {
            this.messageHandle = handle;
            update(49, new String[]{this.messageHandle});
        }
    }

    public void cleanCallTimers() {
        synchronized (mCallTimers) {
            for (CallTimer call : mCallTimers.values()) {
                call.clear();
            }
            mCallTimers.clear();
        }
    }

    public boolean isCalling() {
        return hfpState == HFP_STATE_TALKING;
    }

    /**
     * True for outgoing, incoming and talking; idle, connecting and connected all count as no
     * call.
     */
    public boolean isCallWork() {
        return hfpState == HFP_STATE_INCOMING
                || hfpState == HFP_STATE_OUTGOING
                || isCalling();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Publishes code 13 for this device and also reports the play state, 1 or 0, globally through
     * HandlerBt.btAvPlayState.
     */
    public void setPlaying(boolean playing) {
        if (isPlaying != playing) {
            isPlaying = playing;
            update(13, new int[]{isPlaying ? 1 : 0});
            HandlerBt.btAvPlayState(isPlaying ? 1 : 0);
        }
    }

    public ITransmitter getTransmitter() {
        return transmitter;
    }

    public void setTransmitter(ITransmitter transmitter) {
        this.transmitter = transmitter;
    }

    /**
     * Varargs overloads for ints-only or strings-only updates; both pass through the
     * three-argument form, which always prepends the index.
     */
    public void update(int updateCode, int... ints) {
        update(updateCode, ints, null);
    }

    public void update(int updateCode, String... strings) {
        update(updateCode, null, strings);
    }

    /**
     * Builds params as the index followed by the given strings; for example, with index "1",
     * update(7, new String[]{"Phone"}) sends ints null and params {"1", "Phone"}, and with no
     * strings params is just {"1"}.
     */
    public void update(int updateCode, int[] ints, String[] strings) {
        boolean isEmptyStrings = strings == null || strings.length == 0;
        String[] params = new String[(isEmptyStrings ? 0 : strings.length) + 1];
        params[0] = index;
        if (!isEmptyStrings) {
            System.arraycopy(strings, 0, params, 1, strings.length);
        }
        if (DEBUG) {
            Log.e("BT", "SlaveDevice update cmd:" + updateCode + " ints:" + Arrays.toString(ints) + " strs:" + Arrays.toString(params));
        }
        HandlerBt.update(updateCode, ints, null, params);
    }

    protected void update(IModuleCallback callback, int updateCode, int... ints) {
        update(callback, updateCode, ints, null);
    }

    protected void update(IModuleCallback callback, int updateCode, String... strings) {
        update(callback, updateCode, null, strings);
    }

    /**
     * Same parameter layout as update(), but delivered to one callback through the module's
     * callback list instead of to HandlerBt, and skipped entirely when that list is null.
     */
    protected void update(IModuleCallback callback, int updateCode, int[] ints, String[] strings) {
        ModuleCallbackList list = ModuleBt.getInstance().getCallbackList();
        if (list != null) {
            boolean isEmptyStrings = strings == null || strings.length == 0;
            String[] params = new String[(isEmptyStrings ? 0 : strings.length) + 1];
            params[0] = index;
            if (!isEmptyStrings) {
                System.arraycopy(strings, 0, params, 1, strings.length);
            }
            if (DEBUG) {
                Log.e("BT", "SlaveDevice update callback cmd:" + updateCode + " ints:" + Arrays.toString(ints) + " strs:" + Arrays.toString(params));
            }
            list.updateForCallBack(callback, updateCode, ints, null, params);
        }
    }

    protected void send(String command) {
        send(command, "");
    }

    /**
     * Joins the command, this device's mac and the parameter with no separators, so send("CW",
     * "123") transmits "CW" + mac + "123"; a null or empty parameter adds nothing, and nothing is
     * sent without a transmitter.
     */
    protected void send(String command, String para) {
        String param = Utils.isEmptyStr(para) ? "" : para;
        if (transmitter != null) {
            transmitter.send(command + mac + param);
        }
    }

    /**
     * Unlike send, passes the command alone through sendCommon, with no mac appended.
     */
    protected void send2A2dp(String command) {
        if (transmitter != null) {
            transmitter.sendCommon(command);
        }
    }

    /**
     * Every setter only publishes when its value differs, so calling this on an already idle
     * device sends no updates.
     */
    public void clearA2dp() {
        setA2dpState(MUSIC_STATE_IDLE);
        setMusicArtist("");
        setMusicTitle("");
        setMusicAlbum("");
        setAlbumIconPath("");
        setPlayDuration(0);
        setPlayCurPosition(0);
        setPlayTrack(0);
        setTotalTrack(0);
    }

    /**
     * Timers are stopped before the call fields are reset, so their final zero times go out first;
     * setHfpState here still needs a transmitter if the state was not idle.
     */
    public void clearHfp() {
        cleanCallTimers();

        setName("");
        setOperator("");
        setOnSpeakerPhone(false);
        setRecordsDownloading(false);
        setCallingNumber("");
        setWaitingNumber("");
        setHfpState(HFP_STATE_IDLE);
        setSignalLevel(0);
        setBattery(0);
        setType(TYPE_UNKNOWN);
        setUsingVoice(false);
    }

    /**
     * setMac runs first so its code 6 update still carries the old index; the later plain
     * assignments clear the fields without publishing anything.
     */
    public void release() {
        Log.e("BT", " == release Slave: index = " + index + " mac: " + mac);
        setMac(MAC_EMPTY);
        name = "";
        mac = "";
        index = "";
    }

    /**
     * Sends the current value for the requested code to this callback only; it returns false only
     * when the callback list is missing, and codes it does not know still return true without
     * sending anything.
     */
    public boolean register(IModuleCallback cb, int updateCode) {
        boolean ret = true;
        ModuleCallbackList list = ModuleBt.getInstance().getCallbackList();
        if (list != null) {
            switch (updateCode) {
                case 0:
                    update(cb, updateCode, new String[]{musicTitle});
                    break;

                case 1:
                    update(cb, updateCode, new String[]{musicArtist});
                    break;

                case 2:
                    update(cb, updateCode, new int[]{playDuration});
                    break;

                case 28:
                    update(cb, updateCode, new int[]{playCurPosition});
                    break;

                case 13:
                    update(cb, updateCode, new int[]{isPlaying ? 1 : 0});
                    break;

                case 26:
                    update(cb, updateCode, new String[]{musicAlbum});
                    break;

                case 23:
                    update(cb, updateCode, new int[]{type});
                    break;

                case 29:
                    update(cb, updateCode, new int[]{isBookDownloading ? 2 : 1});
                    break;

                case 7:
                    update(cb, updateCode, new String[]{name});
                    break;

                case 6:
                    update(cb, updateCode, new String[]{mac});
                    break;

                case 51:
                    update(cb, updateCode, new String[]{albumIconPath});
                    break;

                default:
                    // The voice state is withheld from the callback while ZLink is in use or
                    // CarLink reports voice available.
                    if (updateCode == 43) {
                        boolean isCheck = (ZLink.getInstance().isUsing()
                                || CarLink.getInstance().isVoiceAvailable());

                        if (!isCheck) {
                            update(cb, updateCode, new int[]{isUsingVoice ? 1 : 0});
                        }
                    } else if (updateCode == 18) {
                        update(cb, updateCode, new int[]{isOnSpeakerPhone ? 1 : 0});

                    } else if (updateCode == 11) {
                        // Code 11 replays both times of every timer through updateCurrent, so one
                        // registration produces a code 11 and a code 12 message per tracked
                        // number.
                        synchronized (mCallTimers) {
                            for (CallTimer callTimer : mCallTimers.values()) {
                                callTimer.updateCurrent(cb);
                            }
                        }

                    } else if (updateCode == 8) {
                        update(cb, updateCode, new String[]{callingNumber});

                    } else if (updateCode == 63) {
                        update(cb, updateCode, new String[]{waitingNumber});

                    } else if (updateCode == 61) {
                        update(cb, updateCode, new int[]{hfpState});

                    } else if (updateCode == 62) {
                        update(cb, updateCode, new int[]{a2dpState});

                    } else if (updateCode == 45) {
                        update(cb, updateCode, new int[]{signalLevel});

                    } else if (updateCode == 44) {
                        update(cb, updateCode, new int[]{battery});

                    } else if (updateCode == 46) {
                        update(cb, updateCode, new String[]{operator});
                    }
                    break;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Dispatches a command number to the matching action, reading ints[0] or strings[0] only after
     * Utils.checkIndex confirms it exists; it returns false only for command numbers it does not
     * handle.
     */
    public boolean handleCmd(int cmd, int[] ints, float[] floats,
                             String[] strings) {
        boolean ret = true;
        switch (cmd) {
            case 0:
                btavPrev();
                break;

            case 1:
                btavNext();
                break;

            case 2:
                btavPlayPause();
                break;

            case 3:
                btavPause();
                break;

            case 4:
                btavStop();
                break;

            case 6:
                if (Utils.checkIndex(ints, 0)) key(ints[0]);
                break;

            case 7:
                if (Utils.checkIndex(strings, 0)) dial(strings[0]);
                break;

            case 8:
                redial();
                break;

            case 9:
                pickup();
                break;

            case 10:
                hang();
                break;

            case 11:
                rejectRing();
                break;

            case 12:
                if (Utils.checkIndex(strings, 0)) setCallingNumber(strings[0]);
                break;

            case 13:
                if (Utils.checkIndex(ints, 0)) linkOrCut(ints[0]);
                break;

            case 14:
                // Mode 0 is forwarded only while isOnSpeakerPhone is true, 1 only while it is
                // false, and 2 always.
                if (Utils.checkIndex(ints, 0)) {
                    switch (ints[0]) {
                        case 0:
                            if (isOnSpeakerPhone) hfp(ints[0]);
                            break;

                        case 1:
                            if (!isOnSpeakerPhone) hfp(ints[0]);
                            break;

                        case 2:
                            hfp(ints[0]);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 15:
                if (Utils.checkIndex(ints, 0)) clear(ints[0]);
                break;

            case 26:
                downloadBook();
                break;

            case 27:
                btavPlay();
                break;

            case 31:
                if (Utils.checkIndex(ints, 0)) btAvLinkCut(ints[0]);
                break;

            case 32:
                btHold();
                break;

            case 33:
                btHoldHang();
                break;

            case 34:
                btCurTalkHang();
                break;

            case 35:
                queryDial();
                break;

            case 36:
                queryRing();
                break;

            case 37:
                queryHang();
                break;

            case 39:
                consolidatedCall();
                break;

            case 40:
                if (Utils.checkIndex(strings, 0)) {
                    delPairRecord(strings[0]);
                }
                break;

            case 41:
                delPairRecords();
                break;

            case 49:
                if (Utils.checkIndex(strings, 0)) {
                    requestMessage(strings[0]);
                }
                break;

            // Commands 52 and 53 are accepted and reported as handled but trigger nothing.
            case 52:
            case 53:
                break;

            case 56:
                stopDownloadBook();
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void btavNext() {
        send2A2dp("MD");
    }

    @Override
    public void btavPrev() {
        send2A2dp("ME");
    }

    @Override
    public void btavPlayPause() {
        send2A2dp("MA");
    }

    @Override
    public void btavPlay() {
        send2A2dp("MS");
    }

    @Override
    public void btavPause() {
        send2A2dp("MB");
    }

    @Override
    public void btavStop() {
        send2A2dp("MC");
    }

    /**
     * Keys 0 and 1 act on the call depending on hfpState; keys 2 to 14 append the characters "0"
     * to "9", then "+", "*" and "#", so key 2 gives "0" and key 14 gives "#".
     */
    @Override
    public void key(int key) {
        switch (key) {
            case 0://  call
                // Call key: answers an incoming call, or when merely connected either redials (no
                // number typed) or dials the typed number; in any other state it does nothing.
                if (hfpState == HFP_STATE_INCOMING) {
                    pickup();
                } else if (hfpState == HFP_STATE_CONNECTED) {
                    if (Utils.isEmptyStr(callingNumber)) {
                        redial();
                    } else {
                        dial(callingNumber);
                    }
                }
                break;

            case 1: // hang up
                if (hfpState == HFP_STATE_INCOMING) {
                    rejectRing();
                } else {
                    hang();
                }
                break;

            case 2:
                key("0");
                break;

            case 3:
                key("1");
                break;

            case 4:
                key("2");
                break;

            case 5:
                key("3");
                break;

            case 6:
                key("4");
                break;

            case 7:
                key("5");
                break;

            case 8:
                key("6");
                break;

            case 9:
                key("7");
                break;

            case 10:
                key("8");
                break;

            case 11:
                key("9");
                break;

            case 12:
                key("+");
                break;

            case 13:
                key("*");
                break;

            case 14:
                key("#");
                break;

            default:
                break;
        }
    }

    /**
     * Appends the key to callingNumber and publishes it; during a talking call the key is also
     * sent with CX, except "+".
     */
    private void key(String key) {
        if (callingNumber == null)
            callingNumber = "";
        // start over once the typed number reaches 1024 characters
        if (callingNumber.length() == 1024) {
            callingNumber = "";
        }
        setCallingNumber(callingNumber + key);
        if (hfpState == HFP_STATE_TALKING && !"+".equals(key)) {
            send("CX", key);
        }
    }

    /**
     * Sends CW with the number only when the whole string is digits; otherwise nothing is sent and
     * no error is reported.
     */
    @Override
    public void dial(String callingNumber) {
        //check request number
        Matcher matcher = NUMBER_PATTERN.matcher(callingNumber);
        if (matcher.find()) {
            send("CW", callingNumber);
        }
    }

    @Override
    public void redial() {
        send("CH"); //ch redial
    }

    @Override
    public void pickup() {
        send("CE");  //pickup
    }

    @Override
    public void hang() {
        send("CG");  //hang
    }

    @Override
    public void rejectRing() {
        send("CF");  //reject Ring
    }

    @Override
    public void hfp(int state) {
        send("CO");
    }

    /**
     * Type 0 deletes the last typed character, so "1234" becomes "123" and an empty number is left
     * alone; type 1 clears the whole number; other types do nothing.
     */
    @Override
    public void clear(int type) {
        if (type == 0 && callingNumber != null && !callingNumber.isEmpty()) {
            setCallingNumber(callingNumber.substring(0, callingNumber.length() - 1));
        } else if (type == 1) {
            setCallingNumber("");
        }
    }

    /**
     * Times one phone number's call: an incoming task counts ringing time and may auto-answer, and
     * a talking task counts talk time minus time spent on hold, each publishing its time in
     * milliseconds.
     */
    private class CallTimer {
        private final String number;
        /**
         * This timer's own call state, separate from the device-wide hfpState, so two numbers can
         * be in different states at once.
         */
        private int numberHfpState = HFP_STATE_IDLE; // current state
        public long inComingTime = 0;
        /**
         * A value of -1 means no task is scheduled; otherwise it holds the id returned by
         * TimerExecutor.schedule, used later to cancel.
         */
        public long inComingTask = -1;
        public long talkingTime = 0;
        public long talkingTask = -1;
        private boolean isWaiting = false; // is hold
        /**
         * Milliseconds spent on hold since talking began; it is subtracted from the elapsed time
         * to get talk time.
         */
        private long waitingTime = 0;

        public CallTimer(String number) {
            this.number = number;
        }

        /**
         * Repeated reports of the same state are ignored, so a running task is not restarted;
         * connected stops and zeroes both times, while incoming and talking each start a fresh
         * task.
         */
        public void setNumberHfpState(int numberHfpState) {
            if (numberHfpState != this.numberHfpState) {
                this.numberHfpState = numberHfpState;

                switch (this.numberHfpState) {
                    case HFP_STATE_CONNECTED:
                        setTalkingTime(-1);
                        setInComingTime(-1);
                        break;

                    case HFP_STATE_INCOMING:
                        // Any earlier incoming task is cancelled first so only one ringing counter
                        // runs for this number.
                        if (inComingTask >= 0) {
                            TimerExecutor.getmExecutor().cancel(inComingTask);
                        }
                        inComingTask = TimerExecutor.getmExecutor().schedule(new Runnable() {
                            // Captured when the Runnable is created, so elapsed time counts from
                            // the state change, not from the first run.
                            final long startTime = SystemClock.elapsedRealtime();

                            @Override
                            public void run() {
                                long currentTime = SystemClock.elapsedRealtime() - startTime;
                                setInComingTime(currentTime);

                                // DataBt.sAutoPick is in seconds: negative disables auto-answer,
                                // zero answers on the first run, and positive counts down.
                                int deltaTime = DataBt.sAutoPick; // s
                                if (deltaTime >= 0) {
                                    if (deltaTime == 0) {
                                        pickup();
                                    } else {
                                        // Remaining milliseconds before auto-answer, never below
                                        // zero; with sAutoPick 5 and 3010 ms elapsed, 5000 - 3010
                                        // = 1990 is published under code 21.
                                        currentTime = Math.max((deltaTime * 1000L - currentTime), 0);

                                        update(21, new int[]{(int) currentTime});

                                        // The task keeps running until setInComingTime(-1) cancels
                                        // it, which the connected and talking transitions and
                                        // clear() do.
                                        if (currentTime <= 0) pickup();
                                    }
                                }
                            }
                        }, 10, 1000, TimeUnit.MILLISECONDS);
                        break;

                    // Starting to talk stops the ringing counter and restarts talk timing with no
                    // hold time.
                    case HFP_STATE_TALKING:
                        setInComingTime(-1);
                        if (talkingTask >= 0) {
                            TimerExecutor.getmExecutor().cancel(talkingTask);
                        }
                        waitingTime = 0;
                        talkingTask = TimerExecutor.getmExecutor().schedule(new Runnable() {
                            final long startTime = SystemClock.elapsedRealtime();

                            @Override
                            public void run() {
                                long currentTime = SystemClock.elapsedRealtime() - startTime;
                                // while on hold, the elapsed time counts as waiting instead of talking
                                if (isWaiting) {
                                    // Talk time is frozen while waitingTime grows; for example, 10
                                    // s of talking, then 5 s on hold gives waitingTime 15000 -
                                    // 10000 = 5000, and at 20 s after resuming talk time is 20000
                                    // - 5000 = 15000.
                                    waitingTime = currentTime - talkingTime;
                                } else {
                                    setTalkingTime(currentTime - waitingTime);
                                }
                            }
                        }, 10, 1000, TimeUnit.MILLISECONDS);
                        break;

                    default:
                        break;
                }
            }
        }

        public void setWaiting(boolean waiting) {
            isWaiting = waiting;
        }

        public boolean isWaiting() {
            return isWaiting;
        }

        // calling time
        private void setInComingTime(long time) {
            // A negative time is the stop signal: it cancels the task, then publishes 0 if the
            // time was not already 0.
            if (time < 0 && inComingTask >= 0) {
                TimerExecutor.getmExecutor().cancel(inComingTask);
                inComingTask = -1;
            }

            time = Math.max(time, 0);
            if (inComingTime != time) {
                inComingTime = time;
                // The long time is split into its high and low 32 bits so it fits in the int
                // array; 90000 ms goes out as {0, 90000}, with the number as the string after the
                // index.
                update(11,
                        new int[]{(int) (inComingTime >> 32), (int) (inComingTime)},
                        new String[]{number});
            }
        }

        // talk time
        private void setTalkingTime(long time) {
            // Stopping also resets waitingTime so the next talking period does not subtract hold
            // time from the previous call.
            if (time < 0 && talkingTask >= 0) {
                TimerExecutor.getmExecutor().cancel(talkingTask);
                talkingTask = -1;
            }
            if (time < 0) {
                waitingTime = 0;
            }

            time = Math.max(time, 0);
            if (talkingTime != time) {
                talkingTime = time;
                update(12,
                        new int[]{(int) (talkingTime >> 32), (int) (talkingTime)},
                        new String[]{number});
            }
        }

        /**
         * Stops both tasks and publishes zero times; cleanCallTimers and the remove paths call it
         * before dropping the timer.
         */
        private void clear() {
            setTalkingTime(-1);
            setInComingTime(-1);
        }

        private void clearInComing() {
            setInComingTime(-1);
        }

        /**
         * Sends both current times straight to one callback; unlike update(), the strings hold
         * only the number, with no device index in front.
         */
        public void updateCurrent(IModuleCallback cb) {
            try {
                cb.update(11,
                        new int[]{(int) (inComingTime >> 32), (int) (inComingTime)},
                        null, new String[]{number});
                cb.update(12,
                        new int[]{(int) (talkingTime >> 32), (int) (talkingTime)},
                        null, new String[]{number});
            } catch (RemoteException e) {
            }
        }

        @Override
        public String toString() {
            return "CallTimer: " + number + " state: " + hfpState + " isWaiting: " + isWaiting;
        }
    }

    @Override
    public void downloadBook() {
        send("PK");
    }

    /**
     * Sends CU only for state 1 and only while A2DP is idle; other states do nothing.
     */
    @Override
    public void btAvLinkCut(int state) {
        if (state == 1 && a2dpState == MUSIC_STATE_IDLE) {
            send("CU");
        }
    }

    @Override
    public void btHold() {
        send("CS");
    }

    @Override
    public void btHoldHang() {
        send("CQ");
    }

    @Override
    public void btCurTalkHang() {
        send("CR");
    }

    @Override
    public void queryDial() {
        send("PH");
    }

    @Override
    public void queryRing() {
        send("PI");
    }

    @Override
    public void queryHang() {
        send("PJ");
    }

    @Override
    public void consolidatedCall() {
    }

    /**
     * Sends CJ only when voice is in use and 0 is requested, and CI only when it is not and 1 is
     * requested; requests matching the current state send nothing.
     */
    @Override
    public void voiceSwitch(int on) {
        if (isUsingVoice && on == 0) {
            send("CJ"); //voice off
        } else if (!isUsingVoice && on == 1) {
            send("CI"); //voice on
        }
    }

    @Override
    public void requestMessage(String messageHandle) {
        send("YG", messageHandle);
    }

    @Override
    public void stopDownloadBook() {
        send("PS");
    }

    /**
     * State 0 sends CC only while idle, 1 sends CD only while not idle, and 2 picks whichever of
     * those applies to the current hfpState and recurses once.
     */
    @Override
    public void linkOrCut(int state) {
        if (state == 0 && hfpState == HFP_STATE_IDLE) {
            send("CC"); // connect
        } else if (1 == state && hfpState != HFP_STATE_IDLE) {
            send("CD"); // disconnect
        } else if (2 == state) {
            if (hfpState == HFP_STATE_IDLE) {
                linkOrCut(0);
            } else {
                linkOrCut(1);
            }
        }
    }

    @Override
    public void delPairRecord(String macs) {
        send("CV", macs); // del dev record
    }

    @Override
    public void delPairRecords() {
        send("CV0");   // del all dev
    }

    @Override
    public String toString() {
        return "SlaveDevice: [ name:" + name + " mac:" + mac + " index:" + index
                + " hfpState:" + hfpState
                + " a2dpState:" + a2dpState
                + " callingNumber:" + callingNumber
                + " waitingNumber:" + waitingNumber
                + " battery:" + battery
                + " signalLevel" + signalLevel + "]";
    }
}
