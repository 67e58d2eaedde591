/*
 * Links the head unit and a CAN box over the MCU link. Runnables registered as event listeners in
 * onInit, and removed in onRelease, push phone, media, clock, volume and status frames through
 * ToolkitDev.writeMcu. parseFrame decodes incoming frames by type and passes their fields on as
 * CanbusFactory parameters, widget slot updates, radar values, camera switches and key states. cmd
 * turns numbered setting requests into clamped sendCommand or sendPair frames, and sendCommand
 * records the id that a later acknowledge frame is matched against. Audio settings live in static
 * fields mirrored into mSph, which refreshTask reads back after an ACC event.
 */
package app.canbus;

import module.bt.EventBt;
import module.bt.DataBt;
import module.sound.DataSound;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import app.DataApp;
import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;
import module.sound.AudioDevice;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.sound.EventSound;

/**
 * Event callbacks, scheduled Runnables and parseFrame all read and write the fields below.
 * parseFrame also reads the static sourceMode and loudness to decide how camera frames are
 * handled.
 */
public class VehicleSettings2 extends BaseModule {
    /**
     * These audio settings are static, so all instances share them. mSph stores them under
     * keys 1 bass, 2 treble, 3 fader, 4 output level, 5 source mode and 6 loudness.
     */
    public static int bass = 10;
    public static int treble = 10;
    public static int fader = 10;
    public static int loudness = 0;
    public static int outputLevel = 0;
    public static int sourceMode = 0;
    /**
     * parseFrame indexes this with a level byte from type 51 frames, clamped to 0..11, and
     * forwards the entry as parameter 109. For example, level 3 sends 200 and any level above 11
     * sends 1000.
     */
    public final int[] frequencyTable = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Filled by mode-3 segment frames. A position of 12 or more is still reported to widget slot
     * 140 but is not stored here.
     */
    public static final int[] segmentValues = new int[12];
    /**
     * Filled by mode-2 segment frames. Positions come from an unsigned byte, so 0..255 always fits
     * the 256 slots.
     */
    public static final int[] segmentDelays = new int[256];
    /**
     * Set by sendCommand to the id of the last command written, so that an acknowledge frame of
     * type -48 is only honoured when it echoes that same id.
     */
    public int lastCommand = -1;
    /**
     * Persistent store for the audio settings, keyed 1 to 6 as listed above. onInit starts its
     * tick with addTick and onRelease stops it with removeTick, and putDelay writes go through
     * this helper.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int stateOne = 1;
    public final int stateTwo = 2;
    public final int stateThree = 3;
    public final int stateFour = 4;
    public final int stateFive = 5;
    public final int stateSix = 6;
    /**
     * Unsigned source byte from the latest type 32 frame, looked up in the first column of
     * presetTable.
     */
    public int sourceId = 0;
    /**
     * Row index in presetTable of the last nonzero source that matched. 255 means none is
     * remembered; it is reset to 255 once the matching zero-state frame has been handled.
     */
    public int lastSource = 255;
    /**
     * Each row pairs a source id received in a type 32 frame with the key code passed to
     * BusSender.setKeyState. For example, source 8 maps to key 13 and source 24 maps to key 22.
     */
    public int[][] presetTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3},
            {7, 2}, {8, 13}, {9, 18}, {10, 26},
            {23, 9}, {24, 22}
    };
    public int reserved = 0;
    /**
     * Number of status-triggering events still to swallow after a volume or mute change.
     * startCountdown sets it to 4 and countdownTask counts it down.
     */
    public int countdown = 0;
    /**
     * Runs on radio frequency or band, app id, track and play-time events. It decrements countdown
     * and only acts once countdown is 0. Starting from 4, the first three events only count down
     * (3, 2, 1) and the fourth one sends, so frequent updates right after a volume change do not
     * flood the bus.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Stops at zero, so once the countdown is over each later event goes straight to the
            // send below.
            if (countdown > 0) {
                countdown--;
            }
            if (countdown == 0) {
                int lockState = CanBusState.lockState;
                // Lock states 2 to 5 get a full status frame built here. Any other state hands the
                // refresh to CanbusState instead.
                if (lockState == 2 || lockState == 3 || lockState == 4 || lockState == 5) {
                    VehicleSettings2.this.sendStatus();
                } else {
                    CanbusState.refreshStatus();
                }
            }
        }
    };
    /**
     * Fires on volume or mute source changes. It sends the current volume at once and arms the
     * countdown that holds off the next status frames.
     */
    public Runnable startCountdown = new Runnable() {
        @Override
        public void run() {
            VehicleSettings2.this.countdown = 4;
            VehicleSettings2.this.sendMaxVolume();
        }
    };
    public Runnable cameraCheck = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1 || VehicleSettings2.this.screenState == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(new int[]{227, 144, 2, 41, 0});
            }
        }
    };
    /**
     * Bit 0 of the second data byte of the latest type 36 frame. cameraCheck reads it.
     */
    public int screenState = 0;
    /**
     * Last reverse bit seen in type 112 frames while the camera mode bit is clear. Comparing
     * against it makes the camera react only when the bit changes, not on every frame.
     */
    public int reverseState = 0;
    /**
     * Count of runs left for refreshTask. A byte is enough because it never goes above 10.
     */
    public byte retryCount = 10;
    /**
     * Registered on ACC changes. It restarts the refresh cycle, resetting the retry budget so that
     * a new ACC event always gets the full count of runs.
     */
    public Runnable sourceSwitch = new Runnable() {
        @Override
        public void run() {
            BusSender.schedule(refreshTask);
            VehicleSettings2.this.retryCount = (byte) 10;
        }
    };
    /**
     * Across successive runs it decrements retryCount and writes once per run while the count
     * stays positive. Starting from 10, that gives nine writes (9 down to 1), and at 0 it cancels
     * itself and restores 10 for the next ACC event.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            VehicleSettings2.this.retryCount--;
            if (VehicleSettings2.this.retryCount <= 0) {
                BusSender.cancelCallback(refreshTask);
                VehicleSettings2.this.retryCount = (byte) 10;
                return;
            }
            // Reports the current ACC state to the MCU on every run, whether ACC is on or off.
            ToolkitDev.writeMcu(new int[]{227, 129, 1, DataMain.sAccOn});
            // Settings are only replayed while ACC is on. They are read from mSph, not from the
            // static fields, so values persisted before a restart are restored.
            if (DataMain.sAccOn == 1) {
                int lockState = CanBusState.lockState;
                if (lockState == 2 || lockState == 3 || lockState == 4 || lockState == 5) {
                    VehicleSettings2.this.sendStatus();
                }
                VehicleSettings2.this.setLoudness(VehicleSettings2.this.mSph.get(6, 0));
                VehicleSettings2.this.setSourceMode(VehicleSettings2.this.mSph.get(5, 0));
                // The stored output level is sent both as command 65 to the box and, through
                // setOutputLevel, as parameter 132.
                VehicleSettings2.this.sendCommand(65, VehicleSettings2.this.mSph.get(4, outputLevel));
                VehicleSettings2.this.setOutputLevel(VehicleSettings2.this.mSph.get(4, outputLevel));
            }
        }
    };
    /**
     * Placed on CanbusFactory queue J. Each run reads local time and writes it in two frame
     * layouts.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is24HourFormat = DateFormat.is24HourFormat(App.getInstance());
            int hour = time.hour;
            int minute = time.minute;
            byte second = (byte) time.second;
            // In 24-hour mode bit 7 of the hour byte is set. For example, 14:05 in 24-hour mode
            // sends hour byte 14 | 128 = 142 and minute 5; in 12-hour mode the hour byte is plain
            // 14.
            int format = is24HourFormat ? 128 : 0;
            ToolkitDev.writeMcu(new int[]{227, 137, 2, hour | format, minute});
            // Second layout of the same time, with seconds added. The hour byte is masked to 8
            // bits after the format bit is combined.
            ToolkitDev.writeMcu(227, -58, 4, 80, (byte) ((format | (byte) hour) & 255), (byte) minute, second);
        }
    };
    /**
     * Runs on phone state and app id changes. It packs both into a single status byte.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            // Bit 6 is set when the active app id is 8, 9 or 10.
            boolean isMediaActive = (DataMain.sAppId == 8 || DataMain.sAppId == 9 || DataMain.sAppId == 10);
            int mode = DataBt.sPhoneState;
            // The low bits map phone state 3 to 2, 4 to 1 and 5 to 4, and any other state to 0.
            // For example, app 9 with phone state 4 gives 64 | 1 = 65.
            ToolkitDev.writeMcu(-29, -59, 2, 0, (byte) ((isMediaActive ? 1 : 0) << 6 | 0 | 0 | 0 | 0 | (mode == 3 ? 2 : mode == 4 ? 1 : mode == 5 ? 4 : 0)));
        }
    };
    /**
     * Registered only when lockState is 0 at init. It forwards the car reverse flag as parameter
     * 1021.
     */
    public Runnable valueTask = new Runnable() {
        @Override
        public void run() {
            CanbusFactory.sendParam(1021, DataMain.sCarBackcar);
        }
    };
    /**
     * These four ID3 senders share sendString and differ only in the slot id they use: 2 title, 4
     * artist, 3 album, 5 genre.
     */
    public Runnable sendTitle = new Runnable() {
        @Override
        public void run() {
            VehicleSettings2.this.sendString((byte) 2, DataMain.sId3Title);
        }
    };
    public Runnable sendArtist = new Runnable() {
        @Override
        public void run() {
            VehicleSettings2.this.sendString((byte) 4, DataMain.sId3Artist);
        }
    };
    public Runnable sendAlbum = new Runnable() {
        @Override
        public void run() {
            VehicleSettings2.this.sendString((byte) 3, DataMain.sId3Album);
        }
    };
    public Runnable sendGenre = new Runnable() {
        @Override
        public void run() {
            VehicleSettings2.this.sendString((byte) 5, DataMain.genreText);
        }
    };
    /**
     * Sends the paired phone name as a one-byte-per-character text through sendShortText.
     */
    public Runnable sendDeviceName = new Runnable() {
        @Override
        public void run() {
            VehicleSettings2.this.sendShortText(DataBt.sPhoneName);
        }
    };
    /**
     * Last phone number sent by syncText. It starts empty, so the first non-empty number is always
     * sent.
     */
    public String pendingText = "";
    public Runnable syncText = new Runnable() {
        @Override
        public void run() {
            // Only resend when the text actually changed
            if (!VehicleSettings2.this.pendingText.equals(DataBt.sPhoneNumber)) {
                // A null number never equals pendingText, so each notification while the number is
                // null sends an empty text again.
                VehicleSettings2.this.pendingText = DataBt.sPhoneNumber;
                if (VehicleSettings2.this.pendingText == null) {
                    VehicleSettings2.this.pendingText = "";
                }
                VehicleSettings2.this.sendLongText(VehicleSettings2.this.pendingText);
            }
        }
    };

    // Resolves \\uXXXX sequences and the escapes \\t, \\r, \\n and \\f
    public static String unescapeUnicode(String str) {
        int length = str.length();
        StringBuffer sb = new StringBuffer(length);
        int pos = 0;
        while (pos < length) {
            int next = pos + 1;
            char charAt = str.charAt(pos);
            if (charAt == '\\') {
                pos = next + 1;
                char escaped = str.charAt(next);
                if (escaped == 'u') {
                    int code = 0;
                    for (int digit = 0; digit < 4; digit++) {
                        next = pos + 1;
                        char hex = str.charAt(pos);
                        switch (hex) {
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                // Upper-case A to F map to 10 to 15: shift left, add 10, then add
                                // the distance from 'A'.
                                code = ((code << 4) + 10) + hex - 65;
                                break;
                            default:
                                switch (hex) {
                                    case '0':
                                    case '1':
                                    case '2':
                                    case '3':
                                    case '4':
                                    case '5':
                                    case '6':
                                    case '7':
                                    case '8':
                                    case '9':
                                        code = (code << 4) + hex - 48;
                                        break;
                                    default:
                                        switch (hex) {
                                            case 'a':
                                            case 'b':
                                            case 'c':
                                            case 'd':
                                            case 'e':
                                            case 'f':
                                                // Lower-case a to f: adding '\n', which is 10, and
                                                // subtracting 'a' gives 10 to 15, the same as for
                                                // upper case.
                                                code = ((hex + '\n') - 97) + (code << 4);
                                                break;
                                            default:
                                                // Any character that is not a hex digit aborts the
                                                // whole conversion rather than skipping the digit.
                                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                                        }
                                }
                        }
                        pos = next;
                    }
                    // The folded value becomes a single UTF-16 unit, so four digits cover 0x0000
                    // to 0xFFFF.
                    sb.append((char) code);
                } else {
                    // Only t, r, n and f are translated. Any other escaped character is appended
                    // as written, so a doubled backslash yields one backslash.
                    if (escaped != 't') {
                        if (escaped == 'r') {
                            escaped = '\r';
                        } else if (escaped == 'n') {
                            escaped = '\n';
                        } else if (escaped == 'f') {
                            escaped = '\f';
                        }
                    } else {
                        escaped = '\t';
                    }
                    sb.append(escaped);
                }
            } else {
                sb.append(charAt);
                pos = next;
            }
        }
        return sb.toString();
    }

    /**
     * Sets module settings, then attaches the Runnables to their events. Every listener and queue
     * entry added here, including the conditional ones, is removed in onRelease, so a new
     * registration must be paired there.
     */
    @Override
    public void onInit() {
        // Starts the mSph tick that onRelease stops with removeTick, the counterpart of the
        // putDelay writes done by the setters.
        this.mSph.addTick();
        this.settings.packageNames = (new String[]{"com.valdetra.canbus", "com.valdetra.carradio"});
        this.settings.startMode = 1;
        this.settings.stopMode = 1;
        this.settings.priority = 0;
        this.settings.autoStart = 1;
        this.settings.delayMs = 0;
        EventBt.NE_PHONE_NAME.addNotify(this.sendDeviceName, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(this.syncText, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sendTitle, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendArtist, 1);
        EventMain.NE_ID3_ALBUM.addNotify(this.sendAlbum, 1);
        EventMain.genreRegistry.addNotify(this.sendGenre, 1);
        EventBt.NE_PHONE_STATE.addNotify(this.modeTask, 1);
        // modeTask and countdownTask are both attached to NE_APP_ID, so an app change triggers
        // both the mode byte and a countdown step.
        EventMain.NE_APP_ID.addNotify(this.modeTask, 1);
        // The reverse-flag forwarder is only attached in lock state 0. onRelease removes it
        // unconditionally, which is harmless when it was never added.
        if (CanBusState.lockState == 0) {
            EventMain.NE_CAR_BACKCAR.addNotify(this.valueTask, 1);
        }
        int lockState = CanBusState.lockState;
        // Lock states 4 and 5 turn auto start off after it was set to 1 above, so the order of
        // these two assignments matters.
        if (lockState == 4 || lockState == 5) {
            this.settings.autoStart = 0;
        }
        AudioDevice.getInstance().setLoweringNoise(true);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        // Volume, radio, playback and camera hooks are only installed when the CAN bus state is
        // enabled at init time. A later enable does not add them.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(this.startCountdown, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.startCountdown, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.countdownTask, 1);
            EventMain.NE_APP_ID.addNotify(this.countdownTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.countdownTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.countdownTask, 1);
            CanbusFactory.addToQueueI(this.cameraCheck);
            EventMain.NE_ACC_ON.addNotify(this.sourceSwitch, 1);
        }
    }

    @Override
    public void onRelease() {
        // Mirrors onInit in removal order. It also cancels refreshTask, which may still be
        // rescheduling itself after an ACC event.
        this.mSph.removeTick();
        EventBt.NE_PHONE_NAME.removeNotify(this.sendDeviceName);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.syncText);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendTitle);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendArtist);
        EventMain.NE_ID3_ALBUM.removeNotify(this.sendAlbum);
        EventMain.genreRegistry.removeNotify(this.sendGenre);
        EventBt.NE_PHONE_STATE.removeNotify(this.modeTask);
        EventMain.NE_APP_ID.removeNotify(this.modeTask);
        EventMain.NE_CAR_BACKCAR.removeNotify(this.valueTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        EventSound.NE_VOL_SRC.removeNotify(this.startCountdown);
        EventSound.NE_MUTE_SRC.removeNotify(this.startCountdown);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.countdownTask);
        EventMain.NE_APP_ID.removeNotify(this.countdownTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.countdownTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.countdownTask);
        CanbusFactory.removeFromQueueI(this.cameraCheck);
        EventMain.NE_ACC_ON.removeNotify(this.sourceSwitch);
        BusSender.cancelCallback(this.refreshTask);
    }

    /**
     * Stores the value in the shared static and persists it only when it differs from mSph key 1.
     * Because the default there is 10, a first call with 10 writes nothing.
     */
    public final void setBass(int value) {
        bass = value;
        int cachedBass = this.mSph.get(1, 10);
        if (cachedBass != bass) {
            this.mSph.putDelay(1, bass);
        }
    }

    /**
     * A missing key 2 reads as -2, which differs from any treble value that parseFrame passes here
     * (0 to 10), so the first call always persists.
     */
    public final void setTreble(int value) {
        treble = value;
        int power = this.mSph.get(2, -2);
        if (power != treble) {
            this.mSph.putDelay(2, treble);
        }
    }

    /**
     * Same pattern as setTreble, using key 3 and the same -2 default.
     */
    public final void setFader(int fader2) {
        fader = fader2;
        int power = this.mSph.get(3, -2);
        if (power != fader) {
            this.mSph.putDelay(3, fader);
        }
    }

    /**
     * Does no clamping itself. cmd method 65 clamps to 0..3 before calling it, while refreshTask
     * passes the stored value as is.
     */
    public final void setOutputLevel(int value) {
        outputLevel = value;
        CanbusFactory.sendParam(132, outputLevel);
        int cachedOutputLevel = this.mSph.get(4, 0);
        if (cachedOutputLevel != outputLevel) {
            this.mSph.putDelay(4, outputLevel);
        }
    }

    /**
     * Forces the value to 0 or 1; for example, 5 becomes 1 and -3 becomes 0. It then sends
     * parameter 151 and persists under key 6 when the value changed.
     */
    public final void setLoudness(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        loudness = value;
        CanbusFactory.sendParam(151, loudness);
        int cachedLoudness = this.mSph.get(6, 0);
        if (cachedLoudness != loudness) {
            this.mSph.putDelay(6, loudness);
        }
    }

    /**
     * Same clamp to 0 or 1 as setLoudness, sent as parameter 150 and persisted under key 5.
     * parseFrame reads sourceMode to pick the camera rule for type 112 frames.
     */
    public final void setSourceMode(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        sourceMode = value;
        CanbusFactory.sendParam(150, sourceMode);
        int cachedSourceMode = this.mSph.get(5, 0);
        if (cachedSourceMode != sourceMode) {
            this.mSph.putDelay(5, sourceMode);
        }
    }

    /**
     * Queries are not served by this module: the result is null for every method.
     */
    @Override
    public ModuleObject get(int method, int[] values, float[] floatValues, String[] strings) {
        return null;
    }

    /**
     * Maps a method id and its first value to an outgoing frame. Most ids clamp values[0] in
     * place, writing the clamped value back into the caller's array, and send it as the same
     * command id; a few ids are aliases that translate the value and send a different command. A
     * null or empty values array is ignored for every id, and ids with no case here are dropped.
     */
    @Override
    public void cmd(int method, int[] values, float[] floatValues, String[] strings) {
        if (method > 999) {
            // Method 1005 maps 0 to 1, 1 to 0 and 2 to 2 for command 64. Any other value sends
            // nothing.
            if (method == 1005 && values != null && values.length > 0) {
                if (values[0] == 0) {
                    sendCommand(64, 1);
                } else if (values[0] == 1) {
                    sendCommand(64, 0);
                } else if (values[0] == 2) {
                    sendCommand(64, 2);
                }
            }
        } else if (method != 100) {
            // Method 1005 is already handled by the branch above, so in practice only ids up to
            // 999 other than 100 reach the switches below.
            if (method != 1005) {
                if (method == 102) {
                    if (values != null && values.length > 0) {
                        setSourceMode(values[0]);
                        return;
                    }
                    return;
                } else if (method == 103) {
                    if (values != null && values.length > 0) {
                        setLoudness(values[0]);
                    }
                    return;
                } else {
                    switch (method) {
                        case 0:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 10) {
                                values[0] = 10;
                            }
                            // Command 0 accepts 0..10; for example, 14 is sent as 10.
                            sendCommand(0, values[0]);
                            return;
                        case 1:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            // Commands 1, 9, 10, 12, 13, 18 and 19 are on/off: any nonzero value
                            // is sent as 1.
                            if (values[0] != 0) {
                                values[0] = 1;
                            }
                            sendCommand(1, values[0]);
                            return;
                        case 2:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 2) {
                                values[0] = 2;
                            }
                            sendCommand(2, values[0]);
                            return;
                        case 3:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 2) {
                                values[0] = 2;
                            }
                            sendCommand(3, values[0]);
                            return;
                        case 4:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 2) {
                                values[0] = 2;
                            }
                            sendCommand(4, values[0]);
                            return;
                        case 5:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 3) {
                                values[0] = 3;
                            }
                            sendCommand(5, values[0]);
                            return;
                        case 6:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 4) {
                                values[0] = 4;
                            }
                            sendCommand(6, values[0]);
                            return;
                        case 7:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 2) {
                                values[0] = 2;
                            }
                            sendCommand(7, values[0]);
                            return;
                        case 8:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 3) {
                                values[0] = 3;
                            }
                            sendCommand(8, values[0]);
                            return;
                        case 9:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] != 0) {
                                values[0] = 1;
                            }
                            sendCommand(9, values[0]);
                            return;
                        case 10:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] != 0) {
                                values[0] = 1;
                            }
                            sendCommand(10, values[0]);
                            return;
                        case 11:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] < 0) {
                                values[0] = 0;
                            } else if (values[0] > 2) {
                                values[0] = 2;
                            }
                            sendCommand(11, values[0]);
                            return;
                        case 12:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] != 0) {
                                values[0] = 1;
                            }
                            sendCommand(12, values[0]);
                            return;
                        case 13:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            if (values[0] != 0) {
                                values[0] = 1;
                            }
                            sendCommand(13, values[0]);
                            return;
                        case 14:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            // Commands 14, 15 and 17 always send 0. They only need a non-empty
                            // array to fire, and its contents are ignored.
                            sendCommand(14, 0);
                            return;
                        case 15:
                            if (values == null || values.length <= 0) {
                                return;
                            }
                            sendCommand(15, 0);
                            return;
                        default:
                            switch (method) {
                                case 17:
                                    if (values == null || values.length <= 0) {
                                        return;
                                    }
                                    sendCommand(17, 0);
                                    return;
                                case 18:
                                    if (values == null || values.length <= 0) {
                                        return;
                                    }
                                    if (values[0] != 0) {
                                        values[0] = 1;
                                    }
                                    sendCommand(18, values[0]);
                                    return;
                                case 19:
                                    if (values == null || values.length <= 0) {
                                        return;
                                    }
                                    if (values[0] != 0) {
                                        values[0] = 1;
                                    }
                                    sendCommand(19, values[0]);
                                    return;
                                default:
                                    switch (method) {
                                        case 48:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            // Commands 48 to 56 have one-based ranges except 50,
                                            // 54 and 55. Out-of-range values are pulled to the
                                            // nearest bound.
                                            if (values[0] < 1) {
                                                values[0] = 1;
                                            } else if (values[0] > 3) {
                                                values[0] = 3;
                                            }
                                            sendCommand(48, values[0]);
                                            return;
                                        case 49:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 1) {
                                                values[0] = 1;
                                            } else if (values[0] > 2) {
                                                values[0] = 2;
                                            }
                                            sendCommand(49, values[0]);
                                            return;
                                        case 50:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 0) {
                                                values[0] = 0;
                                            } else if (values[0] > 11) {
                                                values[0] = 11;
                                            }
                                            sendCommand(50, values[0]);
                                            return;
                                        case 51:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 1) {
                                                values[0] = 1;
                                            } else if (values[0] > 2) {
                                                values[0] = 2;
                                            }
                                            sendCommand(51, values[0]);
                                            return;
                                        case 52:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 1) {
                                                values[0] = 1;
                                            } else if (values[0] > 2) {
                                                values[0] = 2;
                                            }
                                            sendCommand(52, values[0]);
                                            return;
                                        case 53:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 1) {
                                                values[0] = 1;
                                            } else if (values[0] > 2) {
                                                values[0] = 2;
                                            }
                                            sendCommand(53, values[0]);
                                            return;
                                        case 54:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 0) {
                                                values[0] = 0;
                                            } else if (values[0] > 126) {
                                                values[0] = 126;
                                            }
                                            sendCommand(54, values[0]);
                                            return;
                                        case 55:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 0) {
                                                values[0] = 0;
                                            } else if (values[0] > 11) {
                                                values[0] = 11;
                                            }
                                            sendCommand(55, values[0]);
                                            return;
                                        case 56:
                                            if (values == null || values.length <= 0) {
                                                return;
                                            }
                                            if (values[0] < 1) {
                                                values[0] = 1;
                                            } else if (values[0] > 2) {
                                                values[0] = 2;
                                            }
                                            sendCommand(56, values[0]);
                                            return;
                                        default:
                                            switch (method) {
                                                case 64:
                                                    // Method 64 leaves the switch and falls to the
                                                    // shared mapping after the switches, the same 0 to
                                                    // 1, 1 to 0, 2 to 2 translation as method 1005.
                                                    break;
                                                case 65:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    if (values[0] < 0) {
                                                        values[0] = 0;
                                                    } else if (values[0] > 3) {
                                                        values[0] = 3;
                                                    }
                                                    // Output level takes a longer path. setOutputLevel
                                                    // updates the static, sends parameter 132 and
                                                    // persists key 4, and then command 65 is sent to the
                                                    // box.
                                                    int value = values[0];
                                                    outputLevel = value;
                                                    setOutputLevel(value);
                                                    sendCommand(65, values[0]);
                                                    return;
                                                case 66:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    if (values[0] < 0) {
                                                        values[0] = 0;
                                                    } else if (values[0] > 2) {
                                                        values[0] = 2;
                                                    }
                                                    sendCommand(66, values[0]);
                                                    return;
                                                case 67:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    if (values[0] < 0) {
                                                        values[0] = 0;
                                                    } else if (values[0] > 10) {
                                                        values[0] = 10;
                                                    }
                                                    sendCommand(67, values[0]);
                                                    return;
                                                case 68:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    if (values[0] < 0) {
                                                        values[0] = 0;
                                                    } else if (values[0] > 10) {
                                                        values[0] = 10;
                                                    }
                                                    sendCommand(68, values[0]);
                                                    return;
                                                case 69:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    if (values[0] < 0) {
                                                        values[0] = 0;
                                                    } else if (values[0] > 10) {
                                                        values[0] = 10;
                                                    }
                                                    sendCommand(69, values[0]);
                                                    return;
                                                case 70:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    // Alias for command 53: 0 becomes 1 and any nonzero
                                                    // value becomes 2.
                                                    if (values[0] != 0) {
                                                        values[0] = 2;
                                                    } else {
                                                        values[0] = 1;
                                                    }
                                                    sendCommand(53, values[0]);
                                                    return;
                                                case 71:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    // Alias for command 48: 2 and 1 pass through, and
                                                    // everything else, including 0, becomes 3.
                                                    if (values[0] == 2) {
                                                        values[0] = 2;
                                                    } else if (values[0] == 1) {
                                                        values[0] = 1;
                                                    } else {
                                                        values[0] = 3;
                                                    }
                                                    sendCommand(48, values[0]);
                                                    return;
                                                case 72:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    // Alias for command 56 that only reacts to the two
                                                    // exact values 0 and 10000. Any other value sends
                                                    // nothing.
                                                    if (values[0] == 0) {
                                                        sendCommand(56, 1);
                                                        return;
                                                    } else if (values[0] == 10000) {
                                                        sendCommand(56, 2);
                                                        return;
                                                    } else {
                                                        return;
                                                    }
                                                case 73:
                                                    if (values == null || values.length <= 0) {
                                                        return;
                                                    }
                                                    // Alias for command 49: nonzero becomes 1 and 0
                                                    // becomes 2.
                                                    if (values[0] != 0) {
                                                        sendCommand(49, 1);
                                                        return;
                                                    } else {
                                                        sendCommand(49, 2);
                                                        return;
                                                    }
                                                default:
                                                    switch (method) {
                                                        case 80:
                                                            if (values == null || values.length <= 0) {
                                                                return;
                                                            }
                                                            if (values[0] < 0) {
                                                                values[0] = 0;
                                                            } else if (values[0] > 11) {
                                                                values[0] = 11;
                                                            }
                                                            // Methods 80 to 84 forward to commands 50, 51, 55,
                                                            // 52 and 54 with the same ranges those commands use
                                                            // directly. 81 and 83 invert the flag: nonzero
                                                            // becomes 1 and 0 becomes 2.
                                                            sendCommand(50, values[0]);
                                                            return;
                                                        case 81:
                                                            if (values == null || values.length <= 0) {
                                                                return;
                                                            }
                                                            if (values[0] != 0) {
                                                                values[0] = 1;
                                                            } else {
                                                                values[0] = 2;
                                                            }
                                                            sendCommand(51, values[0]);
                                                            return;
                                                        case 82:
                                                            if (values == null || values.length <= 0) {
                                                                return;
                                                            }
                                                            if (values[0] < 0) {
                                                                values[0] = 0;
                                                            } else if (values[0] > 11) {
                                                                values[0] = 11;
                                                            }
                                                            sendCommand(55, values[0]);
                                                            return;
                                                        case 83:
                                                            if (values == null || values.length <= 0) {
                                                                return;
                                                            }
                                                            if (values[0] != 0) {
                                                                values[0] = 1;
                                                            } else {
                                                                values[0] = 2;
                                                            }
                                                            sendCommand(52, values[0]);
                                                            return;
                                                        case 84:
                                                            if (values == null || values.length <= 0) {
                                                                return;
                                                            }
                                                            if (values[0] < 0) {
                                                                values[0] = 0;
                                                            } else if (values[0] > 126) {
                                                                values[0] = 126;
                                                            }
                                                            sendCommand(54, values[0]);
                                                            return;
                                                        default:
                                                            return;
                                                    }
                                            }
                                    }
                            }
                    }
                }
            }
            // Reached only from method 64. Values outside 0 to 2 send nothing.
            if (values != null && values.length > 0) {
                if (values[0] == 0) {
                    sendCommand(64, 1);
                } else if (values[0] == 1) {
                    sendCommand(64, 0);
                } else if (values[0] == 2) {
                    sendCommand(64, 2);
                }
            }
        } else if (values != null) {
            // Method 100 sends a raw pair. A single value goes to id 51, and two or more use the
            // first two as id and value. An empty array sends nothing.
            if (values.length == 1) {
                sendPair(51, values[0]);
            } else if (values.length > 1) {
                sendPair(values[0], values[1]);
            }
        }
    }

    /**
     * Pushes the cached slot value for indexes 0 to 151 to the callback. Other indexes are
     * ignored, so no read goes past the slot table.
     */
    @Override
    public void register(IModuleCallback callback, int index, int updateMask) {
        if (index >= 0 && index < 152) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    // Dispatches one frame received from the CAN box; data[offset] is the frame type
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Field bytes are read from offset + 2 onward, and the byte right after the type is not
        // used by any branch. Every multi-bit field is masked after shifting, so the sign of a
        // Java byte never leaks into a value.
        byte cmd = data[offset];
        if (cmd == 41) {
            // Type 41 hands the two data bytes to CanbusFactory for signed 16-bit conversion.
            CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 4608);
        } else if (cmd == 112) {
            // Bit 6 of the second data byte selects the camera mode. The reverse bit comes from
            // bit 7 when CanBusState.reverseFlag is 0, and from bit 3 otherwise.
            int mode = ((data[offset + 3] >> 6) & 1);
            // With sourceMode 1, frames are ignored while the host itself reports reverse.
            if (sourceMode == 1) {
                if (DataMain.sHostBackcar != 0) {
                    return;
                }
                // In camera mode 1, each frame with the reverse bit set opens the right camera if
                // it is not already on top. With the bit clear, the camera is opened if absent or
                // refreshed if already on top.
                if (mode == 1) {
                    if (CanBusState.reverseFlag == 0) {
                        if (((data[offset + 3] >> 7) & 1) == 1) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.enableRightCamera();
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    } else if (((data[offset + 3] >> 3) & 1) == 1) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                } else if (CanBusState.reverseFlag == 0) {
                    // Outside camera mode 1, only a change of the reverse bit acts. A rising edge
                    // opens the camera and a falling edge refreshes it when it is on top, so
                    // repeated identical frames do nothing.
                    if (this.reverseState != ((data[offset + 3] >> 7) & 1)) {
                        int state = (data[offset + 3] >> 7) & 1;
                        this.reverseState = state;
                        if (state == 1) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else if (state == 0 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                } else if (this.reverseState != ((data[offset + 3] >> 3) & 1)) {
                    int state2 = (data[offset + 3] >> 3) & 1;
                    this.reverseState = state2;
                    if (state2 == 1) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (state2 == 0 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
            } else if (DataMain.sHostBackcar == 0 && loudness == 1 && mode == 1) {
                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusFactory.enableRightCamera();
                } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusFactory.refreshRightCamera();
                }
            }
        } else if (cmd == 50) {
            byte first = data[offset + 2];
            // Unpacks bit fields of four bytes. For example, a first byte of 0xA5 gives 2 for bits
            // 7 and 6, 2 for bits 5 and 4, and 5 for the low nibble.
            CanbusFactory.sendParam(116, (first >> 6) & 3);
            CanbusFactory.sendParam(117, (first >> 4) & 3);
            CanbusFactory.sendParam(118, first & 15);
            byte second = data[offset + 3];
            CanbusFactory.sendParam(119, (second >> 7) & 1);
            CanbusFactory.sendParam(120, (second >> 4) & 7);
            CanbusFactory.sendParam(121, (second >> 2) & 3);
            CanbusFactory.sendParam(122, (second >> 0) & 3);
            byte third = data[offset + 4];
            CanbusFactory.sendParam(123, (third >> 7) & 1);
            CanbusFactory.sendParam(124, (third >> 4) & 3);
            byte fourth = data[offset + 5];
            CanbusFactory.sendParam(125, (fourth >> 7) & 1);
            CanbusFactory.sendParam(126, (fourth >> 6) & 1);
        } else if (cmd == 51) {
            byte page = data[offset + 2];
            if (page == 1) {
                CanbusFactory.sendParam(98, data[offset + 3] & 255);
                // Multi-byte values are big-endian. For example, bytes 0x01 and 0xF4 give (1 << 8)
                // | 244 = 500, and the 65280 mask keeps a high byte such as 0x80 at 32768 rather
                // than negative.
                CanbusFactory.sendParam(99, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(100, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                CanbusFactory.sendParam(101, ((data[offset + 8] << 8) & 65280) | (data[offset + 9] & 255));
                // Three-byte value: the 16711680 mask keeps only bits 16 to 23 of the shifted high
                // byte.
                CanbusFactory.sendParam(102, ((data[offset + 10] << 16) & 16711680) | ((data[offset + 11] << 8) & 65280) | (data[offset + 12] & 255));
                CanbusFactory.sendParam(103, ((data[offset + 13] << 8) & 65280) | (data[offset + 14] & 255));
                byte flags = data[offset + 15];
                CanbusFactory.sendParam(104, flags & 3);
                CanbusFactory.sendParam(105, (flags >> 2) & 3);
                CanbusFactory.sendParam(106, (flags >> 4) & 3);
                CanbusFactory.sendParam(107, (flags >> 6) & 1);
                CanbusFactory.sendParam(108, (flags >> 7) & 1);
                int level = data[offset + 16] & 255;
                // An unsigned level above 11 uses the last table entry; for example, 200 sends
                // 1000.
                CanbusFactory.sendParam(109, frequencyTable[level < 0 ? 0 : level > 11 ? 11 : level]);
            } else if (page == 2) {
                // Page 2 carries three 24-bit and three 16-bit values in alternation, then the
                // same flag byte layout and level lookup as page 1, shifted three bytes later.
                CanbusFactory.sendParam(110, ((data[offset + 3] << 16) & 16711680) | ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(111, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                CanbusFactory.sendParam(112, ((data[offset + 8] << 16) & 16711680) | ((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255));
                CanbusFactory.sendParam(113, ((data[offset + 11] << 8) & 65280) | (data[offset + 12] & 255));
                CanbusFactory.sendParam(114, ((data[offset + 13] << 16) & 16711680) | ((data[offset + 14] << 8) & 65280) | (data[offset + 15] & 255));
                CanbusFactory.sendParam(115, ((data[offset + 16] << 8) & 65280) | (data[offset + 17] & 255));
                byte flags = data[offset + 18];
                CanbusFactory.sendParam(104, flags & 3);
                CanbusFactory.sendParam(105, (flags >> 2) & 3);
                CanbusFactory.sendParam(106, (flags >> 4) & 3);
                CanbusFactory.sendParam(107, (flags >> 6) & 1);
                CanbusFactory.sendParam(108, (flags >> 7) & 1);
                int level = data[offset + 19] & 255;
                CanbusFactory.sendParam(109, frequencyTable[level < 0 ? 0 : level > 11 ? 11 : level]);
            }
        } else {
            switch (cmd) {
                case -48: {
                    byte command = data[offset + 2];
                    byte result = data[offset + 3];
                    // An acknowledge is only applied when it echoes the id last written by
                    // sendCommand. Result 2 sets widget slot 133 and result 1 sets slot 134, each
                    // to 1.
                    if (lastCommand == command) {
                        if (result == 2) {
                            CanBusState.widgetSlots[133].update(133, new int[]{1}, (float[]) null, (String[]) null);
                        } else if (result == 1) {
                            CanBusState.widgetSlots[134].update(134, new int[]{1}, (float[]) null, (String[]) null);
                        }
                    }
                    break;
                }
                case -47: {
                    int mode = data[offset + 2] & 255;
                    int unit = data[offset + 3] & 255;
                    int low = data[offset + 4] & 255;
                    int high = data[offset + 5] & 255;
                    int flags = data[offset + 6] & 255;
                    int index = data[offset + 7] & 255;
                    int count = data[offset + 8] & 255;
                    int unitValue;
                    // Unit code 0 is reported as 0 and 16 as 10000, and any other code passes
                    // through unchanged. Slot 138 receives it only when it changed.
                    if (unit == 0) {
                        unitValue = 0;
                    } else if (unit == 16) {
                        unitValue = 10000;
                    } else {
                        unitValue = unit;
                    }
                    int[] slotValues = CanBusState.slotValues;
                    if (slotValues[138] != unitValue) {
                        slotValues[138] = unitValue;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 138, new int[]{unitValue}, (float[]) null, (String[]) null);
                    }
                    // Flag bits 7, 5 and 4 go to slots 147, 145 and 146, each only on change, so
                    // unchanged frames cause no widget traffic.
                    int bit7 = (flags & 128) == 0 ? 0 : 1;
                    if (slotValues[147] != bit7) {
                        slotValues[147] = bit7;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 147, new int[]{bit7}, (float[]) null, (String[]) null);
                    }
                    int bit5 = (flags & 32) == 0 ? 0 : 1;
                    if (slotValues[145] != bit5) {
                        slotValues[145] = bit5;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 145, new int[]{bit5}, (float[]) null, (String[]) null);
                    }
                    int bit4 = (flags & 16) == 0 ? 0 : 1;
                    if (slotValues[146] != bit4) {
                        slotValues[146] = bit4;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 146, new int[]{bit4}, (float[]) null, (String[]) null);
                    }
                    if (mode == 1) {
                        // Mode 1 carries one current value. For example, low 0x2C and high 0x01
                        // give 300, or 3000 when the unit code is 0. A low nibble of 0 in flags
                        // reports level -1.
                        int value = (high << 8) | low;
                        if (unit == 0) {
                            value *= 10;
                        }
                        if (slotValues[137] != value) {
                            slotValues[137] = value;
                            ModuleCallbackList.update(CanBusState.widgetSlots, 137, new int[]{value}, (float[]) null, (String[]) null);
                        }
                        int level = (flags & 15) - 1;
                        if (slotValues[139] != level) {
                            slotValues[139] = level;
                            ModuleCallbackList.update(CanBusState.widgetSlots, 139, new int[]{level}, (float[]) null, (String[]) null);
                        }
                    }
                    if (mode == 3) {
                        // Mode 3 carries one segment of a list. A count of 0 skips the frame,
                        // larger counts are capped at 127, and the position is capped at count -
                        // 1.
                        int total = count;
                        if (total > 0) {
                            if (total < 0) {
                                total = 0;
                            } else if (total > 127) {
                                total = 127;
                            }
                            if (slotValues[142] != total) {
                                slotValues[142] = total;
                                ModuleCallbackList.update(CanBusState.widgetSlots, 142, new int[]{total}, (float[]) null, (String[]) null);
                            }
                            int position = index;
                            if (position < 0) {
                                position = 0;
                            } else if (position > total - 1) {
                                position = total - 1;
                            }
                            int value = (high << 8) | low;
                            if (unit == 0) {
                                value *= 10;
                            }
                            // Only positions below 12 are stored locally, but slot 140 still gets
                            // every position and value pair.
                            if (position < segmentValues.length) {
                                segmentValues[position] = value;
                            }
                            ModuleCallbackList.update(CanBusState.widgetSlots, 140, new int[]{position, value}, (float[]) null, (String[]) null);
                        }
                    }
                    if (mode == 2) {
                        int total = count;
                        if (total > 0) {
                            if (total < 0) {
                                total = 0;
                            } else if (total > 127) {
                                total = 127;
                            }
                            // Mode 2 writes the list length to slot 144 on every frame, unlike the
                            // change-only slots above. The position has no upper clamp because an
                            // unsigned byte cannot exceed the 256-slot array.
                            slotValues[144] = total;
                            ModuleCallbackList.update(CanBusState.widgetSlots, 144, new int[]{total}, (float[]) null, (String[]) null);
                            int position = index;
                            if (position < 0) {
                                position = 0;
                            }
                            // The flags low nibble becomes an active flag, 1 for any nonzero
                            // nibble, sent with position and value to slot 143.
                            int active = flags & 15;
                            if (active != 0) {
                                active = 1;
                            }
                            int value = low | (high << 8);
                            if (unit == 0) {
                                value *= 10;
                            }
                            segmentDelays[position] = value;
                            ModuleCallbackList.update(CanBusState.widgetSlots, 143, new int[]{position, value, active}, (float[]) null, (String[]) null);
                        }
                    }
                    break;
                }
                case -46: {
                    byte flags = data[offset + 2];
                    // Bit 7 goes to parameter 131. Bits 6 and 5 map 0 to 1, 1 to 0 and 2 to 2 for
                    // parameter 135, and 3 sends nothing.
                    CanbusFactory.sendParam(131, (flags >> 7) & 1);
                    int unit = (flags >> 5) & 3;
                    if (unit == 0) {
                        CanbusFactory.sendParam(135, 1);
                    } else if (unit == 1) {
                        CanbusFactory.sendParam(135, 0);
                    } else if (unit == 2) {
                        CanbusFactory.sendParam(135, 2);
                    }
                    break;
                }
                case -45: {
                    int raw = data[offset + 2] & 255;
                    // Level defaults to 2, so any raw value above 2 is reported as 2.
                    int level = 2;
                    if (raw < 0) {
                        level = 0;
                    } else if (raw <= 2) {
                        level = raw;
                    }
                    CanbusFactory.sendParam(127, level);
                    int bassValue = data[offset + 3] & 255;
                    if (bassValue < 0) {
                        bassValue = 0;
                    } else if (bassValue > 10) {
                        bassValue = 10;
                    }
                    // Bass and fader are clamped to 0..10, stored through the setters, which
                    // persist only on change, and also forwarded as parameters 128 and 129.
                    setBass(bassValue);
                    CanbusFactory.sendParam(128, bassValue);
                    int faderValue = data[offset + 4] & 255;
                    if (faderValue < 0) {
                        faderValue = 0;
                    } else if (faderValue > 10) {
                        faderValue = 10;
                    }
                    setFader(faderValue);
                    CanbusFactory.sendParam(129, faderValue);
                    int rawTreble = data[offset + 5] & 255;
                    // Treble uses the same 0..10 range, written as a default of 10 for anything
                    // above it.
                    int trebleValue = 10;
                    if (rawTreble < 0) {
                        trebleValue = 0;
                    } else if (rawTreble <= 10) {
                        trebleValue = rawTreble;
                    }
                    setTreble(trebleValue);
                    CanbusFactory.sendParam(130, trebleValue);
                    break;
                }
                case 32:
                    // Source-key frames are only handled while the CAN bus state is enabled.
                    if (CanBusState.isEnabled()) {
                        byte source = data[offset + 2];
                        byte state = data[offset + 3];
                        this.sourceId = source & 255;
                        int presetIndex = 0;
                        // Finds the presetTable row for the source. When nothing matches,
                        // presetIndex ends at the table length and the nonzero-state branch below
                        // sends nothing.
                        while (presetIndex < this.presetTable.length) {
                            if (this.sourceId != this.presetTable[presetIndex][0]) {
                                presetIndex++;
                                continue;
                            }
                            if (this.sourceId != 0) {
                                this.lastSource = presetIndex;
                            }
                            break;
                        }
                        if (this.sourceId != 10) {
                            // A nonzero state sends the mapped key with state 0. A zero state
                            // sends state 1 for the remembered row, then forgets it, so one zero
                            // frame acts only once.
                            if ((state & 255) != 0) {
                                if (presetIndex < this.presetTable.length) {
                                    BusSender.setKeyState(this.presetTable[presetIndex][1], 0);
                                }
                            } else {
                                if (this.lastSource < this.presetTable.length && this.lastSource != 255) {
                                    BusSender.setKeyState(this.presetTable[this.lastSource][1], 1);
                                }
                                this.lastSource = 255;
                            }
                        } else if ((state & 255) == 1) {
                            // Source 10 with state 1 sends key 26 during phone states 3, 4 and 5,
                            // and key 12 otherwise. Each is sent as state 0 followed by state 1 in
                            // the same frame.
                            int mode = DataBt.sPhoneState;
                            if (mode == 3 || mode == 4 || mode == 5) {
                                BusSender.setKeyState(26, 0);
                                BusSender.setKeyState(26, 1);
                            } else {
                                BusSender.setKeyState(12, 0);
                                BusSender.setKeyState(12, 1);
                            }
                        }
                    }
                    break;
                case 33: {
                    byte first = data[offset + 2];
                    CanbusFactory.sendParam(10, (first >> 7) & 1);
                    CanbusFactory.sendParam(11, (first >> 6) & 1);
                    CanbusFactory.sendParam(12, (first & 32) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(13, (first >> 3) & 1);
                    CanbusFactory.sendParam(14, (first >> 2) & 1);
                    CanbusFactory.sendParam(16, (first >> 0) & 1);
                    byte second = data[offset + 3];
                    CanbusFactory.sendParam(18, (second >> 7) & 1);
                    CanbusFactory.sendParam(19, (second >> 6) & 1);
                    CanbusFactory.sendParam(20, (second >> 5) & 1);
                    int level = second & 15;
                    // The low nibble is capped at 7; for example, 12 is sent as 7.
                    CanbusFactory.sendParam(21, level <= 7 ? level : 7);
                    byte left = data[offset + 4];
                    byte right = data[offset + 5];
                    // The system property swaps which of the two bytes feeds parameter 27 and
                    // which feeds 28.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        left = data[offset + 5];
                        right = data[offset + 4];
                    }
                    // Both values are skipped while bit 1 of the following byte is set. Otherwise
                    // a byte of -1 (0xFF) sends -3, 0 sends -2, and anything else sends its
                    // unsigned value.
                    if ((data[offset + 6] & 2) == 0) {
                        if (left != -1) {
                            if (left != 0) {
                                CanbusFactory.sendParam(27, left & 255);
                            } else {
                                CanbusFactory.sendParam(27, -2);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    }
                    if ((data[offset + 6] & 2) == 0) {
                        if (right != -1) {
                            if (right != 0) {
                                CanbusFactory.sendParam(28, right & 255);
                            } else {
                                CanbusFactory.sendParam(28, -2);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    }
                    byte third = data[offset + 6];
                    CanbusFactory.sendParam(65, (third >> 7) & 1);
                    CanbusFactory.sendParam(37, (third >> 0) & 1);
                    break;
                }
                case 34:
                    // Rear radar: each of the four bytes is converted by CarGetRadarDistance and
                    // passed to its own HandlerMain setter.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 255));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 255));
                    break;
                case 35: {
                    int valueA = data[offset + 2] & 255;
                    int valueB = data[offset + 3] & 255;
                    int valueC = data[offset + 4] & 255;
                    int valueD = data[offset + 5] & 255;
                    // Four zero bytes turn the radar display off. Any change from the stored front
                    // values while the host is not reversing turns it on and schedules the radar
                    // task with a count of 4. The stored values are then updated, so an unchanged
                    // frame does not reschedule.
                    if (valueA == 0 && valueB == 0 && valueC == 0 && valueD == 0) {
                        HandlerMain.radar(0);
                    } else if ((Type1Xp1Data.RadarFl != valueA || Type1Xp1Data.RadarFml != valueB || Type1Xp1Data.RadarFmr != valueC || Type1Xp1Data.RadarFr != valueD) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        BusSender.schedule(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                    Type1Xp1Data.RadarFl = valueA;
                    Type1Xp1Data.RadarFml = valueB;
                    Type1Xp1Data.RadarFmr = valueC;
                    Type1Xp1Data.RadarFr = valueD;
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 255));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 255));
                    break;
                }
                case 36: {
                    byte doors = data[offset + 2];
                    // reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2. Bits 4, 5,
                    // 3 and 2 always go to parameters 3, 4, 5 and 0.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (doors >> 6) & 1);
                        CanbusFactory.sendParam(2, (doors >> 7) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (doors >> 7) & 1);
                        CanbusFactory.sendParam(2, (doors >> 6) & 1);
                    }
                    CanbusFactory.sendParam(3, (doors >> 4) & 1);
                    CanbusFactory.sendParam(4, (doors >> 5) & 1);
                    CanbusFactory.sendParam(5, (doors >> 3) & 1);
                    CanbusFactory.sendParam(0, (doors >> 2) & 1);
                    this.screenState = data[offset + 3] & 1;
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void sendPair(int id, int value) {
        // Both arguments are narrowed to a byte, so values above 255 keep only their low 8 bits.
        ToolkitDev.writeMcu(227, -112, 2, (byte) id, (byte) value);
    }

    public final void sendCommand(int id, int value) {
        // The id is recorded before the write so that an acknowledge frame of type -48 can be
        // matched against it. The trailing 0 byte is always sent.
        this.lastCommand = id;
        ToolkitDev.writeMcu(227, -58, 3, (byte) id, (byte) value, 0);
    }

    /**
     * Unescapes the text first; a malformed escape is logged and nothing is sent. Up to 15
     * characters are packed as two bytes each, low byte first, from slot 5, and the unused slots
     * of the 38-slot packet stay 0. For example, "A" puts 0x41 and 0x00 in slots 5 and 6.
     */
    public final void sendLongText(String str) {
        String text;
        try {
            text = unescapeUnicode(str);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (text != null) {
            int count = 15;
            if (text.length() <= 15) {
                count = text.length();
            }
            int[] packet = new int[38];
            // The header values -29 and -53 have the same low 8 bits as the 227 and 203 used by
            // sendString.
            packet[0] = -29;
            packet[1] = -53;
            packet[2] = 34;
            packet[3] = 5;
            packet[4] = 3;
            for (int i = 0; i < count; i++) {
                // Casting to byte turns a low half of 128 or more into a negative int in the
                // packet.
                packet[(i << 1) + 5] = (byte) (text.charAt(i) & 255);
                packet[(i << 1) + 6] = (byte) ((text.charAt(i) >> 8) & 255);
            }
            ToolkitDev.writeMcu(packet);
        }
    }

    public final void sendShortText(String str) {
        if (str != null) {
            // Text plus terminator must fit into the 37-slot packet
            int count = 31;
            if (str.length() <= 31) {
                count = str.length();
            }
            int[] packet = new int[37];
            packet[0] = -29;
            packet[1] = -53;
            packet[2] = 34;
            packet[3] = 1;
            packet[4] = 1;
            for (int i = 0; i < count; i++) {
                // Only the low 8 bits of each character are kept. For example, "Phone" fills slots
                // 5 to 9 and the -1 terminator lands in slot 10; at the 31-character cap the
                // terminator uses the last slot, 36.
                packet[i + 5] = (byte) (str.charAt(i) & 255);
            }
            packet[count + 5] = -1;
            ToolkitDev.writeMcu(packet);
        }
    }

    public final void sendMaxVolume() {
        int volume;
        int[] volumeData = new int[3];
        volumeData[0] = 196;
        volumeData[1] = 1;
        // A muted source or a target volume of 0 is sent as 128 instead of a volume.
        if (DataSound.sMuteSrc == 1 || (volume = DataSound.sVolDst) == 0) {
            volumeData[2] = 128;
        } else {
            volumeData[2] = volume;
        }
        // The clamp changes the shared volume only after volumeData was filled, so this packet
        // carries the value read before the clamp.
        if (DataSound.sVolDst > 36) {
            DataSound.sVolDst = 36;
        }
        // The final packet is 227 followed by the three volume bytes.
        int[] packet = new int[4];
        packet[0] = 227;
        for (int i = 0; i < 3; i++) {
            packet[i + 1] = volumeData[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Null is sent as empty text. Up to 15 characters are written two bytes each, low byte in the
     * odd slot from 5 and high byte after it, in a 37-slot packet whose unused slots stay 0.
     */
    public final void sendString(byte id, String name) {
        if (name == null) {
            name = "";
        }
        int[] packet = new int[37];
        packet[0] = 227;
        packet[1] = 203;
        packet[2] = 34;
        packet[3] = id;
        packet[4] = 2;
        int count = 15;
        if (name.length() <= 15) {
            count = name.length();
        }
        for (int i = 0; i < count; i++) {
            int codePointAt = name.codePointAt(i);
            packet[(i << 1) + 6] = (codePointAt >> 8) & 255;
            packet[(i << 1) + 5] = codePointAt & 255;
        }
        ToolkitDev.writeMcu(packet);
    }

    public final void sendStatus() {
        // Builds ten status bytes, fills the source pair through fillSourceCodes, then adds
        // app-specific fields. It prefixes 227 and writes 11 values.
        int[] status = new int[10];
        status[0] = 192;
        status[1] = 8;
        fillSourceCodes(status);
        switch (DataMain.sAppId) {
            case 2:
                // For app 2, phone states 1, 4 and 5 map to 0, 1 and 2, and any other state leaves
                // the slot at 0.
                if (DataBt.sPhoneState == 1) {
                    status[4] = 0;
                } else if (DataBt.sPhoneState == 4) {
                    status[4] = 1;
                } else if (DataBt.sPhoneState == 5) {
                    status[4] = 2;
                }
                break;
            case 4:
                if (DataDvd.sDeviceType != 1) {
                    // Track numbers are split little-endian. Play time is reduced to minutes
                    // within the hour and seconds; for example, 3725 seconds gives minutes 2 and
                    // seconds 5.
                    status[4] = DataDvd.sPlayTrack & 255;
                    status[5] = (DataDvd.sPlayTrack >> 8) & 255;
                    status[6] = DataDvd.sTotalTrack;
                    status[7] = (status[6] >> 8) & 255;
                    status[8] = (DataDvd.sPlayTime % 3600) / 60;
                    status[9] = DataDvd.sPlayTime % 60;
                } else {
                    status[4] = DataDvd.sPlayTrack & 255;
                    status[5] = (DataDvd.sPlayTrack >> 8) & 255;
                    status[6] = 0;
                    // Device type 1 reports no total track count and puts the hours into slot 7,
                    // so 3725 seconds gives 1, 2 and 5.
                    status[7] = DataDvd.sPlayTime / 3600;
                    status[8] = (DataDvd.sPlayTime % 3600) / 60;
                    status[9] = DataDvd.sPlayTime % 60;
                }
                break;
            case 8:
            case 9:
                // Apps 8 and 9 report the shared track number and track count little-endian, with
                // the same minutes and seconds split.
                status[4] = DataMain.sTrack & 255;
                status[5] = (DataMain.sTrack >> 8) & 255;
                status[6] = DataMain.sTrackCnt & 255;
                status[7] = (DataMain.sTrackCnt >> 8) & 255;
                status[8] = (DataMain.sPlayTime % 3600) / 60;
                status[9] = DataMain.sPlayTime % 60;
                break;
            default:
                break;
        }
        int[] packet = new int[11];
        packet[0] = 227;
        for (int i = 0; i < 10; i++) {
            packet[i + 1] = status[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    // Writes the source codes for the active app into slots 2 and 3
    public final void fillSourceCodes(int[] status) {
        // Arrays shorter than 4 are left untouched. Every app id writes both slots 2 and 3, except
        // app 4 with a device type other than 1, 2 or 3, which leaves them as they were;
        // sendStatus then keeps its zeros.
        if (status != null && status.length >= 4) {
            switch (DataMain.sAppId) {
                case 0:
                case 1:
                    status[2] = 0;
                    status[3] = 0;
                    break;
                case 2: {
                    int mode = DataBt.sPhoneState;
                    // App 2 reports one pair for phone states 1, 4, 5 and 6 and another for all
                    // other states.
                    if (mode == 1 || mode == 4 || mode == 5 || mode == 6) {
                        status[2] = 5;
                        status[3] = 64;
                    } else {
                        status[2] = 12;
                        status[3] = 48;
                    }
                    break;
                }
                case 3:
                    status[2] = 11;
                    status[3] = 0;
                    break;
                case 4:
                    if (DataDvd.sDeviceType == 1) {
                        status[2] = 17;
                        status[3] = 33;
                    } else if (DataDvd.sDeviceType == 2) {
                        status[2] = 8;
                        status[3] = 17;
                    } else if (DataDvd.sDeviceType == 3) {
                        status[2] = 8;
                        status[3] = 17;
                    }
                    break;
                case 5:
                    status[2] = 7;
                    status[3] = 0;
                    break;
                case 6:
                    status[2] = 12;
                    status[3] = 10;
                    break;
                case 7:
                    status[2] = 6;
                    status[3] = 48;
                    break;
                case 8:
                case 10:
                    status[2] = 8;
                    status[3] = 17;
                    break;
                case 11:
                    status[2] = 34;
                    status[3] = 0;
                    break;
                // Any app id not listed reports 0 and 0, the same as ids 0 and 1.
                default:
                    status[2] = 0;
                    status[3] = 0;
                    break;
            }
        }
    }
}
