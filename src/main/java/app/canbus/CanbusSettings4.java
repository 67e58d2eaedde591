/*
 * Converts frames received from the vehicle bus into numbered parameter updates, key events and
 * display text, and converts settings requests, phone, clock, media, volume and power events into
 * command packets written through ToolkitDev.writeMcu. parseFrame dispatches on the first byte of
 * each frame and hands decoded values to CanbusFactory, HandlerMain or HandlerAnalysis. cmd
 * dispatches on a request id, and most of its cases funnel through sendCommand, which adds a fixed
 * header. onInit attaches the runnables below to timers, queues and notifiers, and onRelease
 * detaches the same set, so any hook added in one must be removed in the other. keyTable,
 * slotTable, zoneTable and currentText keep the last values published, so repeated frames publish
 * only changes and register can replay them to a newly attached callback.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.customer.DataCustomer;
import dev.ToolkitDev;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;
import module.dvd.DataDvd;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.tv.DataTv;
import module.canbus.analysis.HandlerAnalysis;

/**
 * Turns received CAN frames into params, key injections and text. Turns settings requests, phone,
 * clock and power events into packets sent through ToolkitDev.writeMcu.
 */
public class CanbusSettings4 extends BaseModule {

    /**
     * Preference store named after this class. In this class only slot 1 is read or written,
     * holding dimLevel; onInit and onRelease add and remove its tick.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Text from the most recent 0x63 subtype 0x00 frame. It is null until the first such frame
     * arrives, and register for id 179 replays it unchanged.
     */
    public String currentText;
    /**
     * Phone mode code last computed by airModeSyncTask, in the range 0 to 3. The starting value of
     * -1 matches no computed mode, so the first run always counts as a change.
     */
    public int modeState = -1;
    /**
     * Whether the phone state seen on the last mode change counted as an active call (states 3, 4
     * or 5).
     */
    public boolean flagState = false;
    /**
     * Last phone number seen by airModeSyncTask. It is kept non-null so that calling equals on it
     * cannot throw.
     */
    public String lastSource = "";
    /**
     * Ten-second stamp of the last clock packet. The starting value of -1 forces the first
     * clockSyncTask run to send.
     */
    public long lastClockStamp = -1;
    /**
     * 12/24-hour flag of the last clock packet, with 1 meaning 12-hour. The starting value of -1
     * forces the first send.
     */
    public int lastTimeFormat = -1;
    /**
     * Row of codeTable matched by the last 0x20 frame whose code was found. A release frame reuses
     * this row, so the release goes to the key that was last pressed.
     */
    public int codeIndex;
    /**
     * Unsigned code byte from the most recent 0x20 frame.
     */
    public int currentCode;
    /**
     * Countdown consumed by delayTickTask. It starts at 0, so while it stays 0 every tick sends
     * the display state.
     */
    public int delayCount;
    /**
     * Last night or dim value passed to setDimLevel. It is static, so all instances share it.
     */
    public static int dimLevel;
    /**
     * Unsigned code byte from the most recent 0x2F frame.
     */
    public int activeCode;
    /**
     * Row of mapTable chosen by a 0x2F frame. It is reset to 0 after each key event pair.
     */
    public int mapIndex;
    /**
     * Level from 0 to 5 derived from a 0x50 subtype 0x60 frame and published as param 113.
     */
    public static int tempLevel;
    /**
     * Percentage from 0 to 100 derived from the same frame and published as param 114.
     */
    public static int tempPercent;
    /**
     * Value currentText held before the latest text frame. It is passed together with the new text
     * to sendStringParamTrue.
     */
    public String lastText;

    /**
     * Rows of {frame code, key code} for 0x20 frames. Column 0 is matched against the frame's code
     * byte and column 1 is passed to HandlerAnalysis.keyEvent; for example, code 5 gives key 18.
     */
    public int[][] codeTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
    };
    /**
     * Rows of {frame code, key code} for 0x2F frames. Column 1 is sent as a key event; codes 5 and
     * 21 both give key 16.
     */
    public int[][] mapTable = {
            {1, 3},
            {2, 4},
            {3, 27},
            {4, 28},
            {5, 16},
            {17, 18},
            {18, 26},
            {21, 16},
    };

    /**
     * Last published rows of param 172, each {index, value}. The six rows stay null until a 0x60
     * frame fills them.
     */
    public int[][] keyTable = new int[6][];
    /**
     * Last published rows of param 171, each {index, value}. The seven rows stay null until a 0x61
     * frame fills them.
     */
    public int[][] slotTable = new int[7][];
    /**
     * Last published rows of param 173, each {index, value}. The three rows stay null until a 0x62
     * frame fills them.
     */
    public int[][] zoneTable = new int[3][];
    public final int sourceType = 1;

    /**
     * Sets the package name list and all four feature flags on the inherited settings object.
     */
    public CanbusSettings4() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.featureB = 1;
        settings.featureA = 1;
        settings.featureC = 1;
        settings.featureD = 1;
    }

    /**
     * Runs from queue J and on radio frequency and band notifications. It counts delayCount down
     * to 0 and sends the display state once the count is 0; with a count of 2, the second tick
     * sends.
     */
    public Runnable delayTickTask = new Runnable() {
        @Override
        public void run() {
            if (delayCount > 0) {
                delayCount--;
            }
            // The check comes after the decrement, so the tick that moves the count from 1 to 0
            // sends right away.
            if (delayCount == 0) {
                sendDisplayState();
            }
        }
    };

    /**
     * Runs on the ACC notification. The last byte is 1 only when DataMain.sAccOn is exactly 1, and
     * every other value sends 0.
     */
    public Runnable radarSyncTask = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sAccOn == 1) {
                ToolkitDev.writeMcu(0xe3, 0x81, 0x01, 1);
            } else {
                ToolkitDev.writeMcu(0xe3, 0x81, 0x01, 0);
            }
        }
    };
    /**
     * Runs from queue H. It sends the same packet whether the host reverse flag is 1, another
     * camera app is on top, or the named system property is true, and sends nothing otherwise.
     */
    public Runnable cameraSyncTask = new Runnable() {

        @Override
        public void run() {

            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x29, 0);
            } else if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x29, 0);
            }
        }
    };

    /**
     * Builds a ten-entry payload. Byte 0 is 0xc0 and byte 1 is 8, the count of bytes 2 to 9. Bytes
     * 2 and 3 come from fillDisplayFlags and bytes 4 to 9 depend on DataMain.sAppId. The payload
     * is written with a leading 227. App ids not handled below leave bytes 4 to 9 at the zeros of
     * the new array.
     */
    public final void sendDisplayState() {
        final int[] buffer = new int[10];
        buffer[0] = 0xc0;
        buffer[1] = 8;

        // Only bytes 2 and 3 are written here, so the per-app switch below can fill bytes 4 to 9
        // without overlap.
        fillDisplayFlags(buffer);

        switch (DataMain.sAppId) {
            case 1:
                // The frequency goes into bytes 5 and 6, low byte first. For example, 0x2A3C gives
                // 0x3C then 0x2A, and byte 7 carries the channel's low byte.
                int word = DataRadio.sFreq;
                // Band values other than the five listed leave byte 4 at 0.
                switch (DataRadio.sBand) {
                    case 65536:
                        buffer[4] = 1;
                        break;
                    case 65537:
                        buffer[4] = 2;
                        break;
                    case 65538:
                        buffer[4] = 3;
                        break;
                    case 0:
                        buffer[4] = 17;
                        break;
                    case 1:
                        buffer[4] = 18;
                        break;
                }
                buffer[5] = word & 0xFF;
                buffer[6] = (word >> 8) & 0xFF;
                buffer[7] = DataRadio.sChannel & 0xFF;
                buffer[8] = 0;
                buffer[9] = 0;
                break;
            case 8:
            // Customer 11 gets the track big-endian in bytes 4 and 5 and hours in byte 7. Others
            // get the track in bytes 6 and 7 and only minutes and seconds. A play time of 3725
            // gives 1, 2 and 5 in bytes 7 to 9, but only 2 and 5 in the other layout. For app id
            // 9, fillDisplayFlags takes its default branch and writes 0 into bytes 2 and 3.
            case 9: {
                if (DataCustomer.sCustomerId == 11) {
                    buffer[4] = (DataMain.sTrack >> 8) & 0xFF;
                    buffer[5] = DataMain.sTrack & 0xFF;
                    buffer[6] = 0;
                    buffer[7] = DataMain.sPlayTime / 3600;
                    buffer[8] = (DataMain.sPlayTime % 3600) / 60;
                    buffer[9] = DataMain.sPlayTime % 60;
                } else {
                    buffer[4] = 0;
                    buffer[5] = 0;
                    buffer[6] = (DataMain.sTrack >> 8) & 0xFF;
                    buffer[7] = DataMain.sTrack & 0xFF;
                    buffer[8] = (DataMain.sPlayTime % 3600) / 60;
                    buffer[9] = DataMain.sPlayTime % 60;
                }
                break;
            }
            // Phone state 0 maps to mode 0. Any other value up to 3, negatives included, maps to
            // 1, and anything above 3 maps to 2.
            case 2: {
                int mode;
                if (DataBt.sPhoneState == 0) {
                    mode = 0;
                } else if (DataBt.sPhoneState <= 3) {
                    mode = 1;
                } else {
                    mode = 2;
                }
                buffer[4] = mode;
                break;
            }
            // Only the low 16 bits of the play time go into bytes 4 and 5, low byte first. The
            // same time also appears as hours, minutes and seconds in bytes 7 to 9.
            case 4: {
                buffer[4] = DataDvd.sPlayTime & 0xFF;
                buffer[5] = (DataDvd.sPlayTime >> 8) & 0xFF;
                buffer[6] = 0;
                buffer[7] = DataDvd.sPlayTime / 3600;
                buffer[8] = (DataDvd.sPlayTime % 3600) / 60;
                buffer[9] = DataDvd.sPlayTime % 60;
                break;
            }
        }
        ToolkitDev.writeMcu(227, buffer[0], buffer[1], buffer[2], buffer[3], buffer[4], buffer[5], buffer[6], buffer[7], buffer[8], buffer[9]);
    }

    /**
     * Writes bytes 2 and 3 of the display payload from the current app id. The starting pair 0x07
     * and 48 is kept for app ids 5 and 11 to 14, and for DVD device types outside 1 to 3. App 6
     * sets only byte 2 and keeps 48 in byte 3. Ids that are not listed get 0 and 0. The only
     * caller here passes a ten-entry buffer.
     */
    public final void fillDisplayFlags(int[] buffer) {
        if (buffer == null || buffer.length < 3) return;
        buffer[2] = 0x07;
        buffer[3] = 48;
        switch (DataMain.sAppId) {
            case 0:
                buffer[2] = 0;
                buffer[3] = 0;
                break;
            case 1:
                buffer[2] = 1;
                buffer[3] = 1;
                break;
            case 2:
                buffer[2] = 5;
                buffer[3] = 64;
                break;
            case 3:
                buffer[2] = 11;
                buffer[3] = 0;
                break;
            case 4:
                switch (DataDvd.sDeviceType) {
                    case 1:
                        buffer[2] = 2;
                        buffer[3] = 19;
                        break;
                    case 2:
                        buffer[2] = 9;
                        buffer[3] = 19;
                        break;
                    case 3:
                        buffer[2] = 8;
                        buffer[3] = 17;
                        break;
                }
                break;
            case 5:
            case 11:
            case 12:
            case 13:
            case 14:
                break;
            case 7:
                buffer[2] = 6;
                buffer[3] = 18;
                break;
            case 6:
                if (DataTv.sTvType == 1) {
                    buffer[2] = 3;
                } else {
                    buffer[2] = 10;
                }
                break;
            case 8:
            case 10:
                if (DataCustomer.sCustomerId == 11) {
                    buffer[2] = 9;
                    buffer[3] = 19;
                } else {
                    buffer[2] = 9;
                    buffer[3] = 17;
                }
                break;
            default:
                buffer[2] = 0;
                buffer[3] = 0;
                break;
        }
    }

    /**
     * Runs when the ID3 artist changes and sends it as a text packet with type byte 0x71.
     */
    public Runnable settingSyncTaskA = new Runnable() {

        @Override
        public void run() {
            byte rawByte = (byte) 0x71;
            sendTextPacket(rawByte, DataMain.sId3Artist);
        }

    };
    /**
     * Runs when the ID3 album changes and sends it as a text packet with type byte 0x72.
     */
    public Runnable settingSyncTaskB = new Runnable() {

        @Override
        public void run() {
            byte kk = (byte) 0x72;
            sendTextPacket(kk, DataMain.sId3Album);
        }

    };


    /**
     * This sends the same packet as sendCommand(70, nightFlag). dimLevel is static and shared by
     * all instances. Slot 1 of mSph is rewritten only when its stored value differs.
     */
    public final void setDimLevel(int nightFlag) {
        dimLevel = nightFlag;
        ToolkitDev.writeMcu(227, 198, 2, 70, (byte) nightFlag);
        // The stored value, which defaults to 0, is rewritten only when it differs from the new
        // level.
        if (mSph.get(1, 0) != dimLevel) {
            mSph.putDelay(1, dimLevel);
        }
    }

    /**
     * Runs on phone number and phone state notifications. States 1, 2 and 6 map to mode 3, state 3
     * to mode 2, states 4 and 5 to mode 1, and all others to 0. The number is sent when the mode
     * or the number changed and the mode is nonzero.
     */
    public Runnable airModeSyncTask = new Runnable() {

        @Override
        public void run() {
            boolean callActive = DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4;
            int activeState;
            switch (DataBt.sPhoneState) {
                case 1:
                case 2:
                case 6:
                    activeState = 3;
                    break;
                case 3:
                    activeState = 2;
                    break;
                case 4:
                case 5:
                    activeState = 1;
                    break;
                default:
                    activeState = 0;
                    break;
            }
            boolean updated = false;
            if (modeState != activeState) {
                modeState = activeState;
                updated = true;
            }

            // A null number enters this branch on every run, but it only resets lastSource to
            // empty and does not mark an update.
            if (!lastSource.equals(DataBt.sPhoneNumber)) {
                lastSource = DataBt.sPhoneNumber;
                if (lastSource == null) {
                    lastSource = "";
                } else {
                    updated = true;
                }
            }
            // When the call-active flag flips, modeState is reset to 0, so the next run with the
            // same mode counts as a change again. Trace for state 4 arriving twice: the first run
            // sends and resets the mode to 0. The second run sees 0 against 1, sends again and
            // keeps mode 1. A third run sends nothing.
            if (updated) {
                if (modeState != 0) {
                    sendSourceText(modeState, lastSource);
                }
                if (flagState != callActive) {
                    flagState = callActive;
                    modeState = 0;
                }
            }
        }

    };
    /**
     * Runs on the time channel notification and sends the current power mode.
     */
    public Runnable cycleSyncTask = new Runnable() {

        @Override
        public void run() {
            sendPowerMode(DataMain.powerMode);
        }

    };
    /**
     * Runs from queue J. The stamp is milliseconds divided by 10000, so it changes once every ten
     * seconds. A packet goes out only when the stamp or the 12/24-hour setting has changed since
     * the last send.
     */
    public Runnable clockSyncTask = new Runnable() {

        @Override
        public void run() {
            Time nowTime = new Time(Time.getCurrentTimezone());
            nowTime.setToNow();
            long minuteStamp = nowTime.toMillis(false) / 10000L;
            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
            int format24hFlag = is24 ? 0 : 1;
            if (lastClockStamp != minuteStamp || lastTimeFormat != format24hFlag) {
                lastClockStamp = minuteStamp;
                lastTimeFormat = format24hFlag;
                // Bit 7 marks 12-hour display while the hour stays 0 to 23. For example, 14 in
                // 12-hour mode gives 14 | 0x80 = 142.
                int hourByte = (nowTime.hour | (format24hFlag << 7)) & 0xFF;
                byte year = (byte) (nowTime.year - 2000);
                // Time.month is zero-based, so 1 is added to send months 1 to 12. The year is sent
                // as its offset from 2000.
                byte month = (byte) (nowTime.month + 1);
                byte day = (byte) (nowTime.monthDay);
                byte hour = (byte) (hourByte);
                byte minute = (byte) (nowTime.minute);
                byte second = (byte) (nowTime.second);
                // The 7 after 166 counts the bytes that follow: six time fields and a trailing 1.
                ToolkitDev.writeMcu(227, 166, 7, year, month, day, hour, minute, second, 1);
            }
        }

    };
    /**
     * Runs on both EqChannels timers and resends the volume limit.
     */
    public Runnable refreshTask = new Runnable() {

        @Override
        public void run() {

            sendVolumeLimit();
        }

    };

    /**
     * Returns rawMinutes / 6 for inputs 1 to 60, giving 0 to 10, and returns 10 for 0 or anything
     * above 60. For example, 30 gives 5, 5 gives 0, and 0 gives 10. parseFrame passes unsigned
     * bytes for the outer radar sensors, so the input is never negative there.
     */
    public int convertMinutes(int rawMinutes) {
        int i = 10;
        if (rawMinutes != 0 && rawMinutes <= 60) {
            i = rawMinutes / 6;
        }
        return i;
    }

    /**
     * Returns rawDegrees / 16 for inputs 1 to 165, giving 0 to 10, and returns 10 for 0 or
     * anything above 165. For example, 80 gives 5. parseFrame uses it for the two middle radar
     * sensors.
     */
    public int convertDegrees(int rawDegrees) {
        int i = 10;
        if (rawDegrees != 0 && rawDegrees <= 165) {
            i = rawDegrees / 16;
        }
        return i;
    }

    /**
     * Writes 227, 198, 2, cmd, value, where 2 counts the two bytes that follow. Both arguments are
     * narrowed to signed bytes, so 200 becomes -56.
     */
    public final void sendCommand(int cmd, int value) {
        ToolkitDev.writeMcu(227, 198, 2, (byte) cmd, (byte) value);
    }

    /**
     * Power mode 1 sends value 0x17 and mode 3 sends 0x16 under command 0. Every other mode sends
     * 1.
     */
    public final void sendPowerMode(int mode) {
        if (mode == 1 || mode == 0x01) {
            sendCommand(0, 0x17);
        } else if (mode == 3) {
            sendCommand(0, 0x16);
        } else {
            sendCommand(0, 1);
        }
    }

    /**
     * Dispatches a settings request by id. Null or empty arrays are ignored, and ids not listed do
     * nothing. Most cases turn any nonzero ints[0] into 1, writing the result back into the
     * caller's array, before sending it under a fixed command id.
     */
    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strs) {
        switch (what) {
            case 0:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(137, ints[0]);
                }
                return;
            case 1:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(144, ints[0]);
                }
                return;
            case 2:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(145, ints[0]);
                }
                return;
            case 13:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(200, ints[0]);
                }
                return;
            case 30:
            case 44:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(171, ints[0]);
                }
                return;
            // Cases 31 to 37 need a non-empty array but always send 1, whatever ints[0] holds.
            case 31:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(199, 1);
                }
                return;
            case 32:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(193, 1);
                }
                return;
            case 33:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(194, 1);
                }
                return;
            case 34:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(195, 1);
                }
                return;
            case 35:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(196, 1);
                }
                return;
            case 36:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(197, 1);
                }
                return;
            case 37:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(198, 1);
                }
                return;
            case 38:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(178, ints[0]);
                }
                return;
            case 39:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(64, ints[0]);
                }
                return;
            // Cases 40 to 43 shift a zero-based value to one-based and clamp it to 1 to 9. For
            // example, 0 gives 1, 8 gives 9, 12 gives 9, and -5 gives 1.
            case 40:
                if (((ints != null) && ints.length > 0)) {
                    ints[0]++;
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 9) {
                        ints[0] = 0x9;
                    }
                    sendCommand(65, ints[0]);
                }
                return;
            case 41:
                if (((ints != null) && ints.length > 0)) {
                    ints[0]++;
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 9) {
                        ints[0] = 0x9;
                    }
                    sendCommand(66, ints[0]);
                }
                return;
            case 42:
                if (((ints != null) && ints.length > 0)) {
                    ints[0]++;
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 9) {
                        ints[0] = 0x9;
                    }
                    sendCommand(67, ints[0]);
                }
                return;
            case 43:
                if (((ints != null) && ints.length > 0)) {
                    ints[0]++;
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 9) {
                        ints[0] = 0x9;
                    }
                    sendCommand(68, ints[0]);
                }
                return;
            // Case 45 needs no arguments and sends a fixed 1.
            case 45:
                sendCommand(0x22, 1);
                return;
            case 46:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(32, ints[0]);
                }
                return;
            // Pass-through cases such as this one send ints[0] unchanged apart from the byte
            // narrowing in sendCommand.
            case 47:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x21, value2);
                }
                return;
            case 48:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x33, ints[0]);
                }
                return;
            case 49:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x34, ints[0]);
                }
                return;
            case 50:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x35, ints[0]);
                }
                return;
            case 51:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x30, ints[0]);
                }
                return;
            case 53:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(49, ints[0]);
                }
                return;
            // Clamped to 0 to 4 with no offset, so 7 gives 4.
            case 55:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 4) {
                        ints[0] = 4;
                    }
                    sendCommand(0x38, ints[0]);
                }
                return;
            // Clamped to 1 to 3 with no offset, so 0 gives 1.
            case 56:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 3) {
                        ints[0] = 0x3;
                    }
                    sendCommand(0x37, ints[0]);
                }
                return;
            case 57:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x32, ints[0]);
                }
                return;
            case 58:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x50, value2);
                }
                return;
            case 59:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x51, ints[0]);
                }
                return;
            case 60:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x52, ints[0]);
                }
                return;
            case 61:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x56, ints[0]);
                }
                return;
            case 62:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x53, value2);
                }
                return;
            case 63:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x57, value2);
                }
                return;
            case 64:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x58, value2);
                }
                return;
            case 65:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x54, value2);
                }
                return;
            case 66:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x55, value2);
                }
                return;
            case 67:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x60, ints[0]);
                }
                return;
            case 68:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x61, ints[0]);
                }
                return;
            case 69:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x64, ints[0]);
                }
                return;
            case 70:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x62, ints[0]);
                }
                return;
            case 71:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x63, ints[0]);
                }
                return;
            case 72:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x70, value2);
                }
                return;
            case 73:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x71, value2);
                }
                return;
            case 74:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x72, ints[0]);
                }
                return;
            case 75:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x80, ints[0]);
                }
                return;
            case 76:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x81, ints[0]);
                }
                return;
            case 77:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x82, ints[0]);
                }
                return;
            case 78:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x83, ints[0]);
                }
                return;
            case 79:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x84, ints[0]);
                }
                return;
            case 80:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x85, ints[0]);
                }
                return;
            case 81:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x86, ints[0]);
                }
                return;
            case 82:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x87, ints[0]);
                }
                return;
            case 83:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x88, ints[0]);
                }
                return;
            case 84:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x8a, value2);
                }
                return;
            case 85:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(0x8b, value2);
                }
                return;
            case 86:
                if (ints != null && ints.length > 0) {
                    int value2 = ints[0];
                    sendCommand(16, value2);
                }
                return;
            case 87:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x92, ints[0]);
                }
                return;
            case 88:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendCommand(0x93, ints[0]);
                }
                return;
            // Cases 88 and 90 clamp to 0 to 2, and case 89 clamps to 0 to 3.
            case 89:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 0x3;
                    }
                    sendCommand(0x94, ints[0]);
                }
                return;
            case 90:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendCommand(0x95, ints[0]);
                }
                return;
            // ints[0] selects a batch of packets 227, 144, 2, X, Y. Value 0 sends sixteen, 2 sends
            // fifteen, 3 sends five and 0xff sends one, while any other value sends nothing. Each
            // X and Y pair matches a frame type and subtype that parseFrame decodes, such as 64
            // with 16 for frame 0x40 subtype 0x10.
            case 98:
                if (ints != null && ints.length > 0) {
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 144, 2, 64, 0);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 16);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 32);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 48);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 49);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 64);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 80);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 81);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 82);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 96);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 112);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 128);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 144);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 160);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 176);
                        ToolkitDev.writeMcu(227, 144, 2, 64, 208);
                    } else if (ints[0] == 2) {
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x10);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x20);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x21);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x22);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x30);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x31);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x32);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x40);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x41);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x42);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x50);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x51);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x52);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x60);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x50, 0x61);
                    } else if (ints[0] == 3) {
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x63, 0x00);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x63, 0x10);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x63, 0x11);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x63, 0x20);
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x63, 0x21);
                    } else if (ints[0] == 0xff) {
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0xff, 0x00);
                    }
                }
                return;
            // Raw passthrough: ints[0] is the command id and ints[1] the value. At least two
            // elements are needed.
            case 103:
                if (ints != null && ints.length > 1) {
                    sendCommand(ints[0], ints[1]);
                }
                return;
            case 109:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(0x45, ints[0]);
                }
                return;
            case 112:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(57, ints[0]);
                }
                return;
            case 118:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendCommand(58, ints[0]);
                }
                return;
            // Clamped to 0 to 3, then sent through setDimLevel, which also stores the level in
            // slot 1 of mSph.
            case 1005:
                if (((ints != null) && ints.length > 0)) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 0x3;
                    }
                    setDimLevel(ints[0]);
                }
                return;
            // ints[0] selects the command id and ints[1] is sent unchanged. Sub-ids that are not
            // listed send nothing.
            case 105:
                if (((ints != null) && ints.length > 1)) {
                    if (ints[0] == 1) {
                        sendCommand(90, ints[1]);
                    } else if (ints[0] == 2) {
                        sendCommand(89, ints[1]);
                    } else if (ints[0] == 12) {
                        sendCommand(94, ints[1]);
                    } else if (ints[0] == 13) {
                        sendCommand(91, ints[1]);
                    } else if (ints[0] == 14) {
                        sendCommand(92, ints[1]);
                    } else if (ints[0] == 15) {
                        sendCommand(93, ints[1]);
                    } else if (ints[0] == 32) {
                        sendCommand(71, ints[1]);
                    } else if (ints[0] == 33) {
                        sendCommand(72, ints[1]);
                    } else if (ints[0] == 34) {
                        sendCommand(73, ints[1]);
                    }
                }
                return;
            // ints[1] is normalised to 0 or 1 in the caller's array before the sub-id is checked,
            // even when sub-id 4 or 5 does not match.
            case 106:
                if (((ints != null) && ints.length > 1)) {
                    if (ints[1] != 0) {
                        ints[1] = 1;
                    }

                    if (ints[0] == 4) {
                        sendCommand(202, ints[1]);
                    } else if (ints[0] == 5) {
                        sendCommand(0x73, ints[1]);
                    }
                }
                return;
            // Forwards both values to sendValuePair, each truncated to a byte there.
            case 107:
                if (((ints != null) && ints.length > 1)) {
                    sendValuePair(ints[0], ints[1]);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Header 0xe3, type, a length byte equal to the text byte count plus 1, and a 1, followed by
     * at most 44 bytes of the string in the platform default charset. For example, "Hello" gives a
     * nine-entry packet with 6 in the length byte. Null text sends an empty packet with length
     * byte 1.
     */
    public final void sendTextPacket(byte type, String text) {
        String displayText = text;
        if (displayText == null) {
            displayText = "";
        }
        byte[] raw = displayText.getBytes();
        // at most 44 bytes of text are sent
        int lineCount = 44;
        if (raw.length <= 44) {
            lineCount = raw.length;
        }
        int[] bytes = new int[lineCount + 4];
        bytes[0] = 0xe3;
        bytes[1] = type;
        bytes[2] = lineCount + 1;
        bytes[3] = 1;
        int i = 0;
        while (i < lineCount) {
            // Bytes from getBytes are signed, so any byte of 0x80 or above is stored as a negative
            // int.
            bytes[i + 4] = raw[i];
            i++;
        }
        ToolkitDev.writeMcu(bytes);
    }

    /**
     * Writes 0xE3 and 0xCA in their signed forms, -29 and -54, then a length of character count
     * plus 2, then 3 and 1, then each character. For example, "123" gives eight entries with
     * length byte 5. A null name sends nothing.
     */
    public final void sendSourceText(int sourceType, String name) {
        if (name == null) {
            return;
        }
        char[] chars = name.toCharArray();
        int[] buffer = new int[chars.length + 5];
        buffer[0] = -29;
        buffer[1] = -54;
        buffer[2] = (byte) (chars.length + 2);
        buffer[3] = 3;
        buffer[4] = 1;
        int i = 0;
        while (i < name.length()) {
            // Each char is narrowed to a byte, so a character above 0xFF loses its high bits.
            buffer[5 + i] = (byte) chars[i];
            i++;
        }
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Sends the EQ filtered value as the volume byte, or 128 when the source is muted or the value
     * is 0. The cap of 30 is checked afterwards, so a muted source with value 40 sends 30, while
     * one with value 10 sends 128.
     */
    public final void sendVolumeLimit() {
        int value = EqState.filteredValue;
        if (DataSound.sMuteSrc == 1 || EqState.filteredValue == 0) {
            value = 128;
        }
        if (EqState.filteredValue > 30) {
            value = 30;
        }
        int[] buffer = new int[3];
        buffer[0] = 0xc4;
        buffer[1] = 1;
        buffer[2] = value;
        ToolkitDev.writeMcu(227, buffer[0], buffer[1], buffer[2]);
    }

    /**
     * Writes 0xe3, 0xe0, 2 and the two values, each narrowed to a signed byte.
     */
    public final void sendValuePair(int field0, int field1) {
        byte byte0 = (byte) field0;
        byte byte1 = (byte) field1;
        ToolkitDev.writeMcu(0xe3, 0xe0, 0x02, byte0, byte1);
    }

    /**
     * frame[pos] is the type byte, frame[pos + 1] is read by no case, and payload fields start at
     * pos + 2. Each case checks with hasBytes that its last byte exists before reading it, and
     * types not listed are ignored. length is used only by the 0x30 and 0x63 text cases.
     */
    @Override
    public void parseFrame(byte[] frame, int pos, int length) {
        if (frame == null || !hasBytes(frame, pos, 1)) {
            return;
        }
        switch (frame[pos]) {
            case 0x16: {
                if (!hasBytes(frame, pos, 4)) {
                    break;
                }
                // A 16-bit value taken low byte first and divided by 16. For example, 0x40 then
                // 0x01 gives 320, which becomes 20.
                int ran = (0xff & frame[pos + 2]);
                ran |= (0xff & frame[pos + 3]) << 8;
                CanbusFactory.sendParam(1031, ran / 16);
            }
            break;
            case 0x27: {
                if (!hasBytes(frame, pos, 5)) {
                    break;
                }
                byte dataType = frame[pos + 2];
                byte dataSign = frame[pos + 3];
                // A 16-bit value built from byte 3 (low) and byte 4 (high), always in the range 0
                // to 0xFFFF. Bit 0 of byte 2 selects which encoding below is used.
                int valueB2 = (((dataSign & 0xFF)) | (0xFF00 & (frame[pos + 4] << 8)));
                // the value is reported around an offset of 1000, bit 15 carries the unit flag
                int result;
                // With bit 15 set, the value is a negative two's-complement number and ~v + 1
                // masked to 16 bits recovers its magnitude. For example, 0xFFF6 gives 10, so an
                // even type byte yields 990 and an odd one yields 0x8000 | 990. A positive 235
                // yields 1235, or (235 + 1000) | 0x8000 for an odd type byte.
                if ((valueB2 & 0x8000) != 0) {
                    if (((dataType & 1)) == 1) {
                        result = 0x8000 | (1000 - ((~valueB2 + 1) & 0xFFFF));
                    } else {
                        int magnitude = (~valueB2 + 1) & 0xFFFF;
                        result = 1000 - magnitude / 10 * 10 - magnitude % 10;
                    }
                } else if (((dataType & 1)) == 1) {
                    result = (valueB2 + 1000) | 0x8000;
                } else {
                    result = valueB2 / 10 * 10 + 1000 + valueB2 % 10;
                }
                HandlerMain.tempOut(result);
            }
            break;
            case 0x29:
                if (!hasBytes(frame, pos, 4)) {
                    break;
                }
                HandlerCanbus.HandguijNew(frame[pos + 2], frame[pos + 3], true, 19712);
                break;
            case 0x2F: {
                if (!hasBytes(frame, pos, 3)) {
                    break;
                }
                activeCode = frame[pos + 2] & 0xff;
                // Finds the row whose column 0 equals the code. For example, code 3 matches row 2
                // and its key 27 is sent with state 0, then with state 1.
                for (int index = 0; index < mapTable.length; index++) {
                    if (activeCode == mapTable[index][0]) {
                        if (activeCode != 0) {
                            mapIndex = index;
                        }
                        break;
                    }
                }
                if (mapIndex < mapTable.length) {
                    HandlerAnalysis.keyEvent(mapTable[mapIndex][1], 0);
                    HandlerAnalysis.keyEvent(mapTable[mapIndex][1], 1);
                    mapIndex = 0;
                }
            }
            break;
            case 0x30:
                // length counts the type and length bytes, so the name is the length - 2 bytes
                // after them, decoded with the platform default charset.
                if (length < 2 || !hasBytes(frame, pos, length)) {
                    break;
                }
                CanbusFactory.setDisplayName(new String(frame, pos + 2, length - 2));
                break;
            case 0x51: {
                if (!hasBytes(frame, pos, 4)) {
                    break;
                }
                // A 16-bit value taken low byte first and published unchanged as param 1032.
                int low = frame[pos + 2] & 0xff;
                CanbusFactory.sendParam(1032, ((frame[pos + 3] & 0xff) << 8) | low);
            }
            break;
            case 0x20: {
                if (!hasBytes(frame, pos, 4)) {
                    break;
                }
                byte code = frame[pos + 2];
                byte keyState = frame[pos + 3];
                // A nonzero state byte sends the matched key with state 0 and records its row. A
                // zero state sends state 1 for the row stored in codeIndex. Trace: {5, 1} sends
                // key 18 with state 0 and stores row 4. A following {0, 0} matches no row, so
                // codeIndex keeps 4 and key 18 is sent with state 1.
                currentCode = code & 0xff;
                int index = 0;
                while (index < codeTable.length) {
                    if (currentCode == codeTable[index][0]) {
                        if (currentCode != 0) {
                            codeIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                if ((keyState & 0xff) != 0) {
                    if (index < codeTable.length) {
                        HandlerAnalysis.keyEvent(codeTable[index][1], 0);
                    }
                    break;
                }
                if (index <= codeTable.length) {
                    HandlerAnalysis.keyEvent(codeTable[codeIndex][1], 1);
                }
            }
            break;
            case 0x21: {
                if (!hasBytes(frame, pos, 12)) {
                    break;
                }
                byte byte2 = frame[pos + 2];
                byte byte3 = frame[pos + 3];
                byte byte6 = frame[pos + 6];
                byte byte7 = frame[pos + 7];
                byte byte8 = frame[pos + 8];
                byte byte9 = frame[pos + 9];
                byte byte11 = frame[pos + 11];

                // Single bits of byte 2 from bit 7 down, skipping bit 4, go to separate params.
                // The low nibble of byte 3 is published as a whole as param 21.
                CanbusFactory.sendParam(10, (byte2 >> 7) & 0x01);
                CanbusFactory.sendParam(11, (byte2 >> 6) & 0x01);
                CanbusFactory.sendParam(12, (byte2 >> 5) & 0x01);
                CanbusFactory.sendParam(13, (byte2 >> 3) & 0x01);
                CanbusFactory.sendParam(14, (byte2 >> 2) & 0x01);
                CanbusFactory.sendParam(65, (byte2 >> 1) & 0x01);
                CanbusFactory.sendParam(67, (byte2 >> 0) & 0x01);

                CanbusFactory.sendParam(18, (byte3 >> 7) & 0x01);
                CanbusFactory.sendParam(19, (byte3 >> 6) & 0x01);
                CanbusFactory.sendParam(20, (byte3 >> 5) & 0x01);
                CanbusFactory.sendParam(80, (byte3 >> 4) & 0x01);
                CanbusFactory.sendParam(21, (byte3) & 0x0f);

                // Temperature bytes 4, 5 and 9 share one decoding. Raw 0 gives -2, 31 gives -3,
                // and values outside 1 to 28 give -1. Otherwise bit 0 of byte 6 picks the scale:
                // when it is clear the result is 160 + (v - 1) * 5, so 5 gives 180; when it is set
                // the result is 60 + v - 1, so 5 gives 64.
                int temp = 0;
                switch ((frame[pos + 4] & 0xFF)) {
                    case 0:
                        temp = -2;
                        break;
                    case 31:
                        temp = -3;
                        break;
                    default:
                        if ((frame[pos + 4] & 0xFF) > 0 && (frame[pos + 4] & 0xFF) <= 28) {
                            temp = ((byte6 & 1) == 0) ? (160 + ((frame[pos + 4] & 0xFF) - 1) * 5) : (60 + (frame[pos + 4] & 0xFF) - 1);
                        } else {
                            temp = -1;
                        }
                        break;
                }
                CanbusFactory.sendParam(27, temp);

                switch ((frame[pos + 5] & 0xFF)) {
                    case 0:
                        temp = -2;
                        break;
                    case 31:
                        temp = -3;
                        break;
                    default:
                        if ((frame[pos + 5] & 0xFF) > 0 && (frame[pos + 5] & 0xFF) <= 28) {
                            temp = ((byte6 & 1) == 0) ? (160 + ((frame[pos + 5] & 0xFF) - 1) * 5) : (60 + (frame[pos + 5] & 0xFF) - 1);
                        } else {
                            temp = -1;
                        }
                        break;
                }
                CanbusFactory.sendParam(28, temp);

                // Params 54 and 37 are sent as one-element arrays, while the rest are sent as
                // plain ints.
                CanbusFactory.sendParam(38, (byte6 >> 6) & 0x01);
                CanbusFactory.sendParam(54, new int[]{(byte6 >> 5) & 0x01});
                CanbusFactory.sendParam(36, (byte6 >> 5) & 0x01);
                CanbusFactory.sendParam(53, (byte6 >> 3) & 0x01);
                CanbusFactory.sendParam(37, new int[]{(byte6) & 0x01});

                // Byte 7 holds two 3-bit fields, bits 4 to 6 and bits 0 to 2.
                CanbusFactory.sendParam(29, (byte7 >> 4) & 0x07);
                CanbusFactory.sendParam(30, (byte7 >> 0) & 0x07);

                CanbusFactory.sendParam(80, (byte8 >> 2) & 0x01);
                CanbusFactory.sendParam(73, (byte8) & 0x03);

                switch ((byte9 & 0xFF)) {
                    case 0:
                        temp = -2;
                        break;
                    case 31:
                        temp = -3;
                        break;
                    default:
                        if ((byte9 & 0xFF) > 0 && (byte9 & 0xFF) <= 28) {
                            temp = (0 == (byte6 & 1)) ? (160 + ((byte9 & 0xFF) - 1) * 5) : (60 + (byte9 & 0xFF) - 1);
                        } else {
                            temp = -1;
                        }
                        break;
                }
                CanbusFactory.sendParam(40, temp);

                CanbusFactory.sendParam(76, (byte11 >> 7) & 0x01);
            }
            break;
            case 0x22:
                if (!hasBytes(frame, pos, 6)) {
                    break;
                }
                // The outer sensors (bytes 2 and 5) go through convertMinutes and the middle ones
                // (bytes 3 and 4) through convertDegrees. Frame 0x23 uses the same layout for the
                // front.
                HandlerMain.radarRl(convertMinutes(frame[pos + 2] & 0xff));
                HandlerMain.radarRml(convertDegrees(frame[pos + 3] & 0xff));
                HandlerMain.radarRmr(convertDegrees(frame[pos + 4] & 0xff));
                HandlerMain.radarRr(convertMinutes(frame[pos + 5] & 0xff));
                break;
            case 0x23:
                if (!hasBytes(frame, pos, 6)) {
                    break;
                }
                HandlerMain.radarFl(convertMinutes(frame[pos + 2] & 0xff));
                HandlerMain.radarFml(convertDegrees(frame[pos + 3] & 0xff));
                HandlerMain.radarFmr(convertDegrees(frame[pos + 4] & 0xff));
                HandlerMain.radarFr(convertMinutes(frame[pos + 5] & 0xff));
                break;
            case 0x24: {
                if (!hasBytes(frame, pos, 3)) {
                    break;
                }
                byte flags = frame[pos + 2];
                // Nothing is published unless bit 0 is set. Bits 5, 4, 3 and 2 go to params 4, 3,
                // 5 and 0.
                if ((flags & 1) == 1) {
                    // DataCanbus.sDriverOnRight decides which of bits 6 and 7 goes to param 1 and
                    // which to param 2.
                    if (DataCanbus.sDriverOnRight == 0) {
                        CanbusFactory.sendParam(1, (flags >> 6) & 1);
                        CanbusFactory.sendParam(2, (flags >> 7) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (flags >> 7) & 1);
                        CanbusFactory.sendParam(2, (flags >> 6) & 1);
                    }
                    CanbusFactory.sendParam(4, (flags >> 5) & 1);
                    CanbusFactory.sendParam(3, (flags >> 4) & 1);
                    CanbusFactory.sendParam(5, (flags >> 3) & 1);
                    CanbusFactory.sendParam(0, (flags >> 2) & 1);
                }
            }
            break;
            case 0x25:
                if (!hasBytes(frame, pos, 3)) {
                    break;
                }
                // Param 121 gets bit 1 left in place, so 0 or 2, inside an array. Param 122 gets
                // bit 0.
                CanbusFactory.sendParam(121, new int[]{frame[pos + 2] & 2});
                CanbusFactory.sendParam(122, frame[pos + 2] & 1);
                break;
            case 0x50: {
                if (!hasBytes(frame, pos, 8)) {
                    break;
                }
                int byte3 = frame[pos + 3] & 0xff;
                int byte4 = frame[pos + 4] & 0xff;
                int byte5 = frame[pos + 5] & 0xff;
                int byte6 = frame[pos + 6] & 0xff;
                int byte7 = frame[pos + 7] & 0xff;

                // Byte 2 selects the subtype and bytes 3 to 7 hold the data. Bit 0 of byte 3
                // usually ends up as bit 29 of the result.
                switch (frame[pos + 2]) {
                    case 0x10: {
                        // A 16-bit value taken low byte first plus a flag at bit 29, published
                        // under three params. For example, byte 3 = 1, byte 4 = 0x10 and byte 5 =
                        // 0x27 give 0x20000000 | 10000.
                        int val = (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) & 0x0000FFFF) | ((byte3 << 29) & 0x20000000);
                        CanbusFactory.sendParam(98, val);
                        CanbusFactory.sendParam(103, val);
                        CanbusFactory.sendParam(108, val);
                    }
                    break;
                    case 0x20: {
                        // A 32-bit value from bytes 4 to 7, low byte first, divided by 10 and cut
                        // to 29 bits. For example, 100 becomes 10. Subtypes 0x21 and 0x22 decode
                        // the same way.
                        int temp = (byte4 & 0xff);
                        temp |= ((byte5 << 8) & 0x0000FF00);
                        temp |= ((byte6 << 16) & 0x00FF0000);
                        temp |= ((byte7 << 24) & 0xFF000000);
                        temp /= 10;

                        int val = (byte3 << 29) & 0x20000000;
                        val |= temp & 0x1FFFFFFF;
                        CanbusFactory.sendParam(99, val);
                    }
                    break;
                    case 0x21: {
                        int temp = (byte4 & 0xff);
                        temp |= ((byte5 << 8) & 0x0000FF00);
                        temp |= ((byte6 << 16) & 0x00FF0000);
                        temp |= ((byte7 << 24) & 0xFF000000);
                        temp /= 10;

                        int val = (byte3 << 29) & 0x20000000;
                        val |= temp & 0x1FFFFFFF;
                        CanbusFactory.sendParam(109, val);
                    }
                    break;
                    case 0x22: {
                        int temp = (byte4 & 0xff);
                        temp |= ((byte5 << 8) & 0x0000FF00);
                        temp |= ((byte6 << 16) & 0x00FF0000);
                        temp |= ((byte7 << 24) & 0xFF000000);
                        temp /= 10;

                        int val = (byte3 << 29) & 0x20000000;
                        val |= temp & 0x1FFFFFFF;
                        CanbusFactory.sendParam(104, val);
                    }
                    break;
                    case 0x30: {
                        // Here the low three bits of byte 3 fill bits 29 to 31. A byte 3 of 5 sets
                        // 0xA0000000, which makes the int negative. The 16-bit value is divided by
                        // 10, and subtypes 0x31 and 0x32 match this one.
                        int val = (byte3 << 29) & 0xE0000000;
                        val |= (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) / 10) & 0xFFFF;
                        CanbusFactory.sendParam(97, val);
                    }
                    break;
                    case 0x31: {
                        int val = (byte3 << 29) & 0xE0000000;
                        val |= (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) / 10) & 0xFFFF;
                        CanbusFactory.sendParam(107, val);
                    }
                    break;
                    case 0x32: {
                        int val = (byte3 << 29) & 0xE0000000;
                        val |= (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) / 10) & 0xFFFF;
                        CanbusFactory.sendParam(102, val);
                    }
                    break;
                    case 0x40: {
                        // Subtypes 0x40 to 0x42 and 0x61 keep only bit 0 of byte 3 as the flag at
                        // bit 29, and divide the 16-bit value by 10.
                        int val = (byte3 << 29) & 0x20000000;
                        val |= (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) / 10) & 0xFFFF;
                        CanbusFactory.sendParam(101, val);
                    }
                    break;
                    case 0x41: {
                        int val = (byte3 << 29) & 0x20000000;
                        val |= (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) / 10) & 0xFFFF;
                        CanbusFactory.sendParam(111, val);
                    }
                    break;
                    case 0x42: {
                        int val = (byte3 << 29) & 0x20000000;
                        val |= (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) / 10) & 0xFFFF;
                        CanbusFactory.sendParam(106, val);
                    }
                    break;
                    case 0x50: {
                        // A 24-bit value from bytes 3 to 5, low byte first, with no scaling.
                        // Subtypes 0x51 and 0x52 match this one.
                        int temp = (byte3 & 0xff);
                        temp |= ((byte4 << 8) & 0x0000FF00);
                        temp |= ((byte5 << 16) & 0x00FF0000);
                        CanbusFactory.sendParam(100, temp & 0xFFFFFF);
                    }
                    break;
                    case 0x51: {
                        int temp = (byte3 & 0xff);
                        temp |= ((byte4 << 8) & 0x0000FF00);
                        temp |= ((byte5 << 16) & 0x00FF0000);
                        CanbusFactory.sendParam(110, temp & 0xFFFFFF);
                    }
                    break;
                    case 0x52: {
                        int temp = (byte3 & 0xff);
                        temp |= ((byte4 << 8) & 0x0000FF00);
                        temp |= ((byte5 << 16) & 0x00FF0000);
                        CanbusFactory.sendParam(105, temp & 0xFFFFFF);
                    }
                    break;
                    case 0x60: {
                        // Bit 0 of byte 3 picks the scale. When it is clear, levels step every 41
                        // up to a cap of 250, so 100 gives level 2 and 40 percent. When it is set,
                        // levels step every 166 up to 1000, so 500 gives level 3 and 50 percent,
                        // and 1200 gives level 5 and 100 percent. The value is masked to 0 to
                        // 0xFFFF, so it is never negative.
                        int heatState = byte3 & 1;
                        int toggle = heatState == 0 ? 0 : 1;
                        CanbusFactory.sendParam(115, heatState);
                        int tempValue = 0;
                        switch (toggle) {
                            case 0:
                                tempValue = (byte4 & 0xff) | ((byte5 << 8) & 0xff00);
                                tempValue &= 0xffff;
                                if ((tempValue > -1) && (tempValue < 41)) {
                                    tempLevel = 0;
                                } else if ((tempValue >= 41) && (tempValue < 82)) {
                                    tempLevel = 1;
                                } else if ((tempValue >= 82) && (tempValue < 123)) {
                                    tempLevel = 2;
                                } else if ((tempValue >= 123) && (tempValue < 164)) {
                                    tempLevel = 3;
                                } else if ((tempValue >= 164) && (tempValue < 205)) {
                                    tempLevel = 4;
                                } else if (tempValue >= 205) {
                                    tempLevel = 5;
                                }
                                CanbusFactory.sendParam(113, tempLevel);
                                int temp50 = (tempValue > 250 ? 250 : tempValue);
                                tempPercent = (temp50 * 100) / 250;
                                CanbusFactory.sendParam(114, tempPercent);
                                break;
                            case 1:
                                tempValue = (byte4 & 0xff) | ((byte5 << 8) & 0xff00);
                                tempValue &= 0xffff;
                                if ((tempValue > -1) && (tempValue < 166)) {
                                    tempLevel = 0;
                                } else if ((tempValue >= 166) && (tempValue < 332)) {
                                    tempLevel = 1;
                                } else if ((tempValue >= 332) && (tempValue < 498)) {
                                    tempLevel = 2;
                                } else if ((tempValue >= 498) && (tempValue < 664)) {
                                    tempLevel = 3;
                                } else if ((tempValue >= 664) && (tempValue < 830)) {
                                    tempLevel = 4;
                                } else if (tempValue >= 830) {
                                    tempLevel = 5;
                                }
                                CanbusFactory.sendParam(113, tempLevel);
                                int temp1000 = (tempValue > 1000 ? 1000 : tempValue);
                                tempPercent = (temp1000 * 100) / 1000;
                                CanbusFactory.sendParam(114, tempPercent);
                                break;
                        }
                    }
                    break;
                    case 0x61: {
                        int val = (byte3 << 29) & 0x20000000;
                        val |= (((byte4 & 0xff) | ((byte5 << 8) & 0x0000FF00)) / 10) & 0xFFFF;
                        CanbusFactory.sendParam(271, val);
                    }
                    break;
                }
            }
            break;
            case 0x40: {
                if (!hasBytes(frame, pos, 6)) {
                    break;
                }
                int data3 = frame[pos + 3] & 0xFF;
                int data4 = frame[pos + 4] & 0xFF;
                int data5 = frame[pos + 5] & 0xFF;

                // Byte 2 selects the subtype and bytes 3 to 5 hold the data. Subtypes 0xa0, 0xd0,
                // 0x50, 0x51 and 0x52 also read byte 6, so they check for seven bytes first.
                switch (frame[pos + 2]) {
                    case (byte) 0x80:
                        CanbusFactory.sendParam(153, data3 & 0x01);
                        CanbusFactory.sendParam(154, (data3 >> 1) & 0x01);
                        CanbusFactory.sendParam(155, (data3 >> 2) & 0x01);
                        CanbusFactory.sendParam(156, (data3 >> 3) & 0x01);
                        CanbusFactory.sendParam(157, (data3 >> 4) & 0x01);
                        CanbusFactory.sendParam(158, (data3 >> 5) & 0x01);
                        CanbusFactory.sendParam(159, (data3 >> 6) & 0x01);
                        CanbusFactory.sendParam(160, (data3 >> 7) & 0x01);
                        CanbusFactory.sendParam(161, data4 & 0x01);
                        CanbusFactory.sendParam(182, (data4 >> 1) & 0x01);
                        break;
                    case (byte) 0x90:
                        CanbusFactory.sendParam(180, data3 & 0x01);
                        CanbusFactory.sendParam(181, (data3 >> 1) & 0x01);
                        CanbusFactory.sendParam(163, (data3 >> 2) & 0x01);
                        CanbusFactory.sendParam(164, (data3 >> 4) & 0x0f);
                        CanbusFactory.sendParam(165, data4 & 0x0f);
                        CanbusFactory.sendParam(166, (data4 >> 4) & 0x0f);
                        break;
                    case (byte) 0xa0:
                        if (!hasBytes(frame, pos, 7)) {
                            break;
                        }
                        CanbusFactory.sendParam(201, (data3 >> 4) & 0x01);
                        CanbusFactory.sendParam(190, data3 & 0x0f);
                        CanbusFactory.sendParam(191, (data4 >> 4) & 0x0f);
                        CanbusFactory.sendParam(192, data4 & 0x0f);
                        CanbusFactory.sendParam(193, (data5 >> 4) & 0x0f);
                        CanbusFactory.sendParam(194, data5 & 0x0f);
                        CanbusFactory.sendParam(198, (frame[pos + 6] >> 4) & 0x0f);
                        break;
                    case (byte) 0xb0:
                        CanbusFactory.sendParam(208, data3 & 0x01);
                        break;
                    case (byte) 0xd0:
                        if (!hasBytes(frame, pos, 7)) {
                            break;
                        }
                        CanbusFactory.sendParam(1013, data3 & 0xff);
                        CanbusFactory.sendParam(213, data4 & 0xff);
                        CanbusFactory.sendParam(214, data5 & 0xff);
                        CanbusFactory.sendParam(215, frame[pos + 6] & 0xff);
                        break;
                    case 0x10:
                        CanbusFactory.sendParam(162, data3 & 3);
                        break;
                    case 0x20:
                        // A 9-bit value: byte 4 is the low eight bits and bit 1 of byte 3 is bit
                        // 8. For example, byte 3 = 2 and byte 4 = 0x2C give 300.
                        CanbusFactory.sendParam(125, (data4 & 0xff) | (((data3 >> 1) & 1) << 8));
                        CanbusFactory.sendParam(124, data3 & 1);
                        break;
                    case 0x40:
                        CanbusFactory.sendParam(116, data3 & 0x1);
                        // Each nibble is clamped to 1 to 9 and then lowered by one, giving 0 to 8.
                        // For example, nibble 0 gives 0 and nibble 12 gives 8.
                        CanbusFactory.sendParam(117, clampStep(data4 & 0x0f) - 1);
                        CanbusFactory.sendParam(118, clampStep((data4 >> 4) & 0x0f) - 1);
                        CanbusFactory.sendParam(119, clampStep(data5 & 0x0f) - 1);
                        CanbusFactory.sendParam(120, clampStep((data5 >> 4) & 0x0f) - 1);
                        break;
                    case 0x60:
                        CanbusFactory.sendParam(148, data3 & 1);
                        CanbusFactory.sendParam(149, (data3 >> 1) & 1);
                        CanbusFactory.sendParam(151, (data3 >> 2) & 1);
                        CanbusFactory.sendParam(152, (data3 >> 3) & 1);
                        CanbusFactory.sendParam(150, data4 & 1);
                        break;
                    case 0x70:
                        CanbusFactory.sendParam(136, data3 & 0x0f);
                        CanbusFactory.sendParam(137, (data3 >> 4) & 0x0f);
                        CanbusFactory.sendParam(138, data4 & 1);
                        CanbusFactory.sendParam(209, (data4 >> 1) & 1);
                        break;
                    case 0x30:
                        CanbusFactory.sendParam(132, data3 & 1);
                        CanbusFactory.sendParam(134, (data3 >> 1) & 1);
                        CanbusFactory.sendParam(245, (data3 >> 2) & 1);
                        CanbusFactory.sendParam(270, (data3 >> 3) & 1);
                        break;
                    case 0x31:
                        CanbusFactory.sendParam(127, data3 & 1);
                        CanbusFactory.sendParam(129, (data3 >> 1) & 1);
                        CanbusFactory.sendParam(130, (data3 >> 2) & 1);
                        CanbusFactory.sendParam(131, (data3 >> 3) & 1);
                        CanbusFactory.sendParam(126, data4 & 0x0f);
                        CanbusFactory.sendParam(128, (data4 >> 4) & 0x0f);
                        break;
                    case 0x50:
                        if (!hasBytes(frame, pos, 7)) {
                            break;
                        }
                        CanbusFactory.sendParam(139, data3 & 0x0f);
                        CanbusFactory.sendParam(140, (data3 >> 4) & 1);
                        CanbusFactory.sendParam(141, (data3 >> 5) & 1);
                        CanbusFactory.sendParam(175, (data3 >> 6) & 1);
                        CanbusFactory.sendParam(143, data4 & 0xff);
                        CanbusFactory.sendParam(146, data5 & 0xff);
                        CanbusFactory.sendParam(147, frame[pos + 6] & 0xff);
                        break;
                    case 0x51:
                        if (!hasBytes(frame, pos, 7)) {
                            break;
                        }
                        CanbusFactory.sendParam(142, data3 & 1);
                        CanbusFactory.sendParam(144, data4 & 0xff);
                        CanbusFactory.sendParam(145, data5 & 0xff);
                        CanbusFactory.sendParam(205, new int[]{(frame[pos + 6] >> 1) & 1});
                        CanbusFactory.sendParam(206, (frame[pos + 6] >> 0) & 1);
                        break;
                    case 0x52:
                        if (!hasBytes(frame, pos, 7)) {
                            break;
                        }
                        CanbusFactory.sendParam(203, data3 & 0xff);
                        CanbusFactory.sendParam(204, data4 & 0xff);
                        CanbusFactory.sendParam(202, data5 & 0xff);
                        CanbusFactory.sendParam(207, frame[pos + 6] & 0xff);
                        break;
                    default:
                        break;
                }
            }
            break;
            case 0x60: {
                if (!hasBytes(frame, pos, 10)) {
                    break;
                }
                // Byte 2 gives the row count, capped at 6. Row 0 is {0, 50} when byte 9 is 0 and
                // {0, 49} otherwise. Rows 1 to count - 1 are {i, byte (2 + i) + 1}, masked after
                // the add, so 0xFF becomes 0. Rows at or beyond count keep their last values.
                int start = pos + 2;
                int count = 6;
                int reported = frame[start] & 0xff;
                if (reported <= 6) {
                    count = reported;
                }
                int[] first = {0, (frame[pos + 9] & 0xff) == 0 ? 50 : 49};
                // A row is stored only when sendIfChanged returns true, which keeps the table in
                // step with what was last published.
                if (CanbusFactory.sendIfChanged(172, first, keyTable[0])) {
                    keyTable[0] = first;
                }
                for (int i = 1; i < count; i++) {
                    int[] entry = {i, (frame[start + i] + 1) & 0xff};
                    if (CanbusFactory.sendIfChanged(172, entry, keyTable[i])) {
                        keyTable[i] = entry;
                    }
                }
            }
            break;
            case 0x61: {
                if (!hasBytes(frame, pos, 4)) {
                    break;
                }
                int start = pos + 2;
                // The count is 16 bits, with byte 2 low and byte 3 high, capped at 7. The data for
                // row i sits at pos + 4 + 2i. Unlike frame 0x60, the +1 is added after masking, so
                // 0xFF becomes 256.
                int count = ((frame[pos + 3] & 0xff) << 8) | (frame[start] & 0xff);
                if (count > 7) {
                    count = 7;
                }
                if (count > 0 && !hasBytes(frame, start, count * 2 + 1)) {
                    break;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int[] entry = {i, (frame[(i + 1) * 2 + start] & 0xff) + 1};
                        if (CanbusFactory.sendIfChanged(171, entry, slotTable[i])) {
                            slotTable[i] = entry;
                        }
                    }
                    // Rows from count up to 6 are cleared to {i, 0}. For example, a count of 2
                    // fills rows 0 and 1 and clears rows 2 to 6.
                    for (; count < 7; count++) {
                        int[] entry = {count, 0};
                        if (CanbusFactory.sendIfChanged(171, entry, slotTable[count])) {
                            slotTable[count] = entry;
                        }
                    }
                } else {
                    for (int i = 0; i < 7; i++) {
                        int[] entry = {i, 0};
                        if (CanbusFactory.sendIfChanged(171, entry, slotTable[i])) {
                            slotTable[i] = entry;
                        }
                    }
                }
            }
            break;
            case 0x62: {
                if (!hasBytes(frame, pos, 3)) {
                    break;
                }
                // Byte 2 gives the count, capped at 3, and a count of 0 changes nothing. Values
                // follow from byte 3 and are stored unchanged. Rows that the count does not cover
                // are cleared to {i, 0}.
                int count = frame[pos + 2] & 0xff;
                if (count > 0) {
                    if (count > 3) {
                        count = 3;
                    }
                    if (!hasBytes(frame, pos, count + 3)) {
                        break;
                    }
                    if (count == 1) {
                        int[] entry = {0, frame[pos + 3] & 0xff};
                        if (CanbusFactory.sendIfChanged(173, entry, zoneTable[0])) {
                            zoneTable[0] = new int[]{0, frame[pos + 3] & 0xff};
                        }
                        for (int i = 1; i < 3; i++) {
                            int[] empty = {i, 0};
                            if (CanbusFactory.sendIfChanged(173, empty, zoneTable[i])) {
                                zoneTable[i] = empty;
                            }
                        }
                    } else if (count == 2) {
                        for (int i = 0; i < 2; i++) {
                            int[] entry = {i, frame[pos + 3 + i] & 0xff};
                            if (CanbusFactory.sendIfChanged(173, entry, zoneTable[i])) {
                                zoneTable[i] = entry;
                            }
                            if (CanbusFactory.sendIfChanged(173, new int[]{2, 0}, zoneTable[2])) {
                                zoneTable[2] = new int[]{2, 0};
                            }
                        }
                    } else if (count == 3) {
                        for (int i = 0; i < 3; i++) {
                            int[] entry = {i, frame[pos + 3 + i] & 0xff};
                            if (CanbusFactory.sendIfChanged(173, entry, zoneTable[i])) {
                                zoneTable[i] = entry;
                            }
                        }
                    } else {
                        for (int i = 0; i < 3; i++) {
                            int[] empty = {i, 0};
                            if (CanbusFactory.sendIfChanged(173, empty, zoneTable[i])) {
                                zoneTable[i] = empty;
                            }
                        }
                    }
                }
            }
            break;
            case 0x63: {
                StringBuilder text = new StringBuilder();
                if (!hasBytes(frame, pos, 3)) {
                    break;
                }
                // Byte 2 selects the subtype. Subtype 0x00 carries text, and the others carry
                // packed numeric fields.
                switch (frame[pos + 2]) {
                    case 0x00:
                        if (!hasBytes(frame, pos, Math.max(length, 3))) {
                            break;
                        }
                        // Text runs from pos + 3 for length - 3 bytes. Each signed byte is cast
                        // straight to a char, so a byte such as 0xE9 becomes char 0xFFE9.
                        for (int i = 0; i < (length - 3); ++i) {
                            text.append((char) (frame[pos + 3 + i]));
                        }
                        // The old text is captured before setCurrentText so that the change can be
                        // published with both values.
                        lastText = currentText;
                        setCurrentText(text.toString());
                        CanbusFactory.sendStringParamTrue(179, currentText, lastText);
                        break;
                    case 0x10:
                        if (!hasBytes(frame, pos, 6)) {
                            break;
                        }
                        // Result: bits 24 to 27 from the low nibble of byte 3, bits 8 to 15 from
                        // byte 5, and bits 0 to 7 from byte 4. For example, 0x12, 0x34 and 0x56
                        // give 0x02005634.
                        CanbusFactory.sendParam(167, ((frame[pos + 3] & 0x0f) << 24) | (frame[pos + 4] & 0xFF) | (frame[pos + 5] & 0xff) << 8);
                        break;
                    case 0x11:
                        if (!hasBytes(frame, pos, 6)) {
                            break;
                        }
                        // As subtype 0x10, but the high nibble of byte 3 also fills bits 16 to 19.
                        CanbusFactory.sendParam(168, ((frame[pos + 3] & 0x0f) << 24) | ((frame[pos + 3] & 0xf0) << 12) | (frame[pos + 4] & 0xFF) | (frame[pos + 5] & 0xff) << 8);
                        break;
                    case 0x20:
                        if (!hasBytes(frame, pos, 6)) {
                            break;
                        }
                        CanbusFactory.sendParam(169, ((frame[pos + 3] & 0x0f) << 24) | (frame[pos + 4] & 0xFF) | (frame[pos + 5] & 0xff) << 8);
                        break;
                    case 0x21:
                        if (!hasBytes(frame, pos, 6)) {
                            break;
                        }
                        // All eight bits of byte 3 land in bits 24 to 31 and its high nibble also
                        // fills bits 16 to 19. Bytes 4 and 5 go into the low 16 bits, as in the
                        // other subtypes.
                        CanbusFactory.sendParam(170, ((frame[pos + 3] << 24)) | ((frame[pos + 3] & 0xf0) << 12) | (frame[pos + 4] & 0xFF) | (frame[pos + 5] & 0xff) << 8);
                        break;
                }

            }
            break;
        }
    }

    /**
     * Starts the preference tick, then attaches thirteen hooks: two tasks on queue J, one on queue
     * H, and the rest to EQ timers, radio, time, Bluetooth, ID3 and ACC notifiers.
     */
    @Override
    public void onInit() {
        mSph.addTick();

        CanbusFactory.addToQueueJ(delayTickTask);
        EqChannels.timerD.addNotify(refreshTask, 0x01);
        EqChannels.timerE.addNotify(refreshTask, 0x01);
        EventRadio.NE_RADIO_FREQ.addNotify(delayTickTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(delayTickTask, 1);
        CanbusFactory.addToQueueJ(clockSyncTask);
        EventMain.timeChannel.addNotify(cycleSyncTask, 0x01);
        BtNotifiers.numberNotifier.addNotify(airModeSyncTask, 0x01);
        BtNotifiers.phoneStateNotifier.addNotify(airModeSyncTask, 0x01);
        EventMain.NE_ID3_ARTIST.addNotify(settingSyncTaskA, 0x01);
        EventMain.NE_ID3_ALBUM.addNotify(settingSyncTaskB, 0x01);
        EventMain.NE_ACC_ON.addNotify(radarSyncTask, 0x01);
        CanbusFactory.addToQueueH(cameraSyncTask);
    }

    /**
     * Detaches, one for one, each hook added in onInit, after stopping the preference tick.
     */
    @Override
    public void onRelease() {
        mSph.removeTick();

        CanbusFactory.removeFromQueueJ(delayTickTask);
        EqChannels.timerD.removeNotify(refreshTask);
        EqChannels.timerE.removeNotify(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(delayTickTask);
        EventRadio.NE_RADIO_BAND.removeNotify(delayTickTask);
        CanbusFactory.removeFromQueueJ(clockSyncTask);
        EventMain.timeChannel.removeNotify(cycleSyncTask);
        BtNotifiers.numberNotifier.removeNotify(airModeSyncTask);
        BtNotifiers.phoneStateNotifier.removeNotify(airModeSyncTask);
        EventMain.NE_ID3_ARTIST.removeNotify(settingSyncTaskA);
        EventMain.NE_ID3_ALBUM.removeNotify(settingSyncTaskB);
        EventMain.NE_ACC_ON.removeNotify(radarSyncTask);
        CanbusFactory.removeFromQueueH(cameraSyncTask);
    }

    /**
     * An updateCode outside 0..460 is ignored. Ids 171, 172 and 173 replay every row of slotTable,
     * keyTable and zoneTable, and a row stays null until a frame fills it. Id 179 replays
     * currentText, which may be null. Any other id replays CanBusState.slotValues[updateCode].
     */
    @Override
    public void register(IModuleCallback callback, final int updateCode, int update) {
        if (updateCode >= 0 && updateCode < 461) {
            switch (updateCode) {
                case 179: {
                    ModuleCallbackList.update(callback, updateCode, currentText);
                }
                break;
                case 171: {
                    // Each table row goes out as its own update, carrying its index in element 0
                    // once a frame has filled it.
                    for (int i = 0; i < 7; ++i) {
                        ModuleCallbackList.update(callback, updateCode, slotTable[i]);
                    }
                }
                break;
                case 172: {
                    for (int i = 0; i < 6; ++i) {
                        ModuleCallbackList.update(callback, updateCode, keyTable[i]);
                    }
                }
                break;
                case 173: {
                    for (int i = 0; i < 3; ++i) {
                        ModuleCallbackList.update(callback, updateCode, zoneTable[i]);
                    }
                }
                break;
                default: {
                    ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
                }
                break;
            }
        }
    }

    /**
     * No query is supported, and every call returns null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strs) {
        return null;
    }

    /**
     * Whatever the input, currentText equals value afterwards. The comparisons only skip the
     * assignment when nothing would change.
     */
    public final void setCurrentText(String value) {
        if (value == null) {
            if (currentText != value) {
                currentText = value;
            }
        } else if (!value.equals(currentText)) {
            currentText = value;
        }
    }

    /**
     * Clamps to 1 to 9. For example, 0 gives 1 and 15 gives 9.
     */
    public final int clampStep(int value) {
        if (value < 0x1) {
            return 0x1;
        } else if (value > 0x9) {
            return 0x9;
        }

        return value;
    }

    /**
     * True when count bytes starting at pos lie inside frame. It compares against frame.length -
     * count instead of adding pos + count, so a large pos cannot overflow. For example, with
     * length 10, pos 2 and count 8 it returns true, and with count 9 it returns false. frame must
     * not be null, which parseFrame checks first.
     */
    private static boolean hasBytes(byte[] frame, int pos, int count) {
        return pos >= 0 && count >= 0 && pos <= frame.length - count;
    }
}
