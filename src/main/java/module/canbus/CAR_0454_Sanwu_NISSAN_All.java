/*
 * Links the head unit to a car's CAN adapter through MCU frames whose first byte is 0xE3.
 * Runnables driven by queues and notifiers send the clock, the phone mode and Bluetooth name, the
 * ID3 title and artist, the volume, a per-source media status and the saved side level. parseFrame
 * turns incoming frames into params, key events, radar, climate and outside-temperature updates.
 * onInit registers every runnable and onRelease removes each one, so the two lists must stay
 * paired. Shared fields tie the tasks together: countdown lets volumeTask hold off timerTask,
 * currentMode, sourceName and nightMode gate modeSync, matchIndex pairs key presses with releases,
 * and pageState gates the SOS page.
 */
package module.canbus;

import app.canbus.*;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.radio.HandlerRadio;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.sound.EqChannels;
import app.sound.EqState;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

import java.util.Calendar;
import java.util.TimeZone;
import module.dvd.DataDvd;
import module.sound.DataSound;
import dev.ToolkitDev;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.EventSound;

/**
 * The runnables below are instance fields, so they already exist when onInit registers them.
 */
public class CAR_0454_Sanwu_NISSAN_All extends BaseModule {
    /**
     * Static, so it is shared by every instance. Only setMode writes it.
     */
    public static int sideLevel;
    /**
     * Last 10-second bucket that timeSync sent. It is compared together with lastFormat, so a
     * change to either one sends the clock again.
     */
    public long lastTimeStamp = -1L;
    /**
     * Hour format last sent, as 0 for 24-hour or 1 for 12-hour. timeSync sends again whenever the
     * system setting no longer matches it.
     */
    public int lastFormat = -1;
    /**
     * -1 lies outside 0-2, so the first modeSync run always sends.
     */
    public int currentMode = -1;
    /**
     * Bluetooth name last sent through modeSync. modeSync stores an empty string in place of null,
     * so equals can always be called on it.
     */
    public String sourceName = "";
    /**
     * Holds the sleepChg result of the last modeSync run that sent a frame. A mismatch after a
     * send makes modeSync reset currentMode.
     */
    public boolean nightMode = false;

    /**
     * Registers all periodic and event-driven work. Each registration here has a matching removal
     * in onRelease.
     */
    @Override
    public void onInit() {
        mPrefs.addTick();
        CanbusUtil.addToQueueJ(this.timeSync);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.restartMode = 0;
        settings.resumeMode = 0;
        settings.launchMode = 0;
        settings.priorityLevel = 1;
        settings.hiddenFlag = 0;
        // This is the same id that sends 11 in pollTask.
        if (DataCanbus.sCanbusId == 3473862) {
            settings.hiddenFlag = 1;
        }
        // ACC on starts the poll burst, the ID3 events push title and artist text, and both
        // Bluetooth notifiers rerun modeSync, so a change in call state or name reaches the car.
        EventMain.NE_ACC_ON.addNotify(this.startPoll, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sendTextOneTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendTextTwoTask, 1);
        BtNotifiers.numberNotifier.addNotify(this.modeSync, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.modeSync, 1);

        // timerTask is both queued and hooked to radio frequency and band changes, so a tuning
        // change also sends status, still subject to countdown.
        CanbusUtil.addToQueueJ(this.timerTask);
        // Volume and mute changes send the level at once through volumeTask.
        EventSound.NE_VOL_SRC.addNotify(this.volumeTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(this.volumeTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.timerTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.timerTask, 1);
    }

    /**
     * Undoes each registration from onInit. Any registration added there needs a matching removal
     * here.
     */
    @Override
    public void onRelease() {
        mPrefs.removeTick();
        CanbusUtil.removeFromQueueJ(this.timeSync);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendTextOneTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendTextTwoTask);
        BtNotifiers.numberNotifier.removeNotify(this.modeSync);
        BtNotifiers.phoneStateNotifier.removeNotify(this.modeSync);
        CanbusUtil.removeFromQueueJ(this.timerTask);
        EventSound.NE_VOL_SRC.removeNotify(this.volumeTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.volumeTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.timerTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.timerTask);
        EventMain.NE_ACC_ON.removeNotify(this.startPoll);
        // Removes any poll still queued so it cannot run after release.
        CanbusKeys.removeCallbacks(this.pollTask);
    }

    /**
     * Maps a UI command to one MCU frame with header 227, a command byte, and a length byte that
     * counts the values that follow. When ints is too short for a case, nothing is sent, and the
     * same holds for which values with no case.
     */
    @Override
    public void cmd(int which, int[] ints, float[] floats, String[] strings) {
        switch (which) {
            case 0:
                if (hasLength(ints, 2)) {
                    // -32 is command byte 0xE0, followed by the two ints unchanged.
                    ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 2:
                if (hasLength(ints, 1)) {
                    // -112 is 0x90, the same command byte that pollTask sends as 144 with the
                    // value 48 while ACC is on.
                    ToolkitDev.writeMcu(227, -112, 1, ints[0]);
                    return;
                }
                return;
            case 1:
                if (hasLength(ints, 2)) {
                    // -125 is command byte 0x83, carrying two values.
                    ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 3:
                if (hasLength(ints, 2)) {
                    // Sub-code 15 is routed to setMode, which clamps it and saves it, instead of
                    // being forwarded raw.
                    if (ints[0] == 15) {
                        setMode(ints[1]);
                        return;
                    } else {
                        // -28 is 0xE4, the byte setMode writes as 228, so every other sub-code
                        // reaches the same command unchanged and unclamped.
                        ToolkitDev.writeMcu(227, -28, 2, ints[0], ints[1]);
                        return;
                    }
                }
                return;
            case 1003:
                // Any nonzero first value sends 2 and zero sends 1. Command -58 (198) is shared
                // with timeSync, and the byte after the length picks the sub-command: 2 here, 1
                // for the clock.
                if (ints != null && ints.length > 0) {
                    int value = ints[0] != 0 ? 2 : 1;
                    // The length byte 2 counts the sub-command 2 and the value.
                    ToolkitDev.writeMcu(227, -58, 2, 2, (byte) value);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs on each ID3 title event and sends the title under code 112 (0x70).
     */
    public Runnable sendTextOneTask = new Runnable() {
        @Override
        public void run() {
            sendString((byte) 112, DataMain.sId3Title);
        }
    };

    /**
     * Runs on each ID3 artist event and sends the artist under code 113 (0x71) in the same frame
     * layout.
     */
    public Runnable sendTextTwoTask = new Runnable() {
        @Override
        public void run() {
            sendString((byte) 113, DataMain.sId3Artist);
        }
    };

    // Sends the text as two bytes per code point
    public final void sendString(byte code, String text) {
        int i;
        // A null text sends no frame at all.
        if (text == null) {
            return;
        }
        int size = text.length();
        int width = size << 1;
        byte[] buf = new byte[width];
        for (i = 0; i < size; i = i + 1) {
            // For "Hi", 'H' (0x48) fills slots 0 and 1 with 0x00 and 0x48, and 'i' (0x69) fills
            // slots 2 and 3 with 0x00 and 0x69.
            int codePoint = text.codePointAt(i);
            // High byte first. Anything above 0xFFFF keeps only its low 16 bits.
            int index = i << 1;
            buf[index] = (byte) ((codePoint >> 8) & 255);
            buf[index + 1] = (byte) (codePoint & 255);
        }
        // The frame is the header 0xE3 (-29 as a signed byte), the code, a length byte of width +
        // 1, the value 17, and then the text bytes. For example, "AB" gives width 4, length byte 5
        // and a 9-slot array. The last slot stays 0. Text bytes of 0x80 and above come from a byte
        // array, so they are stored as negative ints.
        int[] data = new int[width + 5];
        data[0] = -29;
        data[1] = code;
        data[2] = (byte) (width + 1);
        data[3] = 17;
        for (i = 0; i < width; i++) {
            data[4 + i] = buf[i];
        }
        // Sends the whole frame in one write, with the header as the signed value -29 rather than
        // 227.
        ToolkitDev.writeMcu(data);
    }

    /**
     * Rebuilds the call mode from DataBt.sPhoneState. It resends the mode with the Bluetooth name
     * only when one of them changed since the last send.
     */
    public Runnable modeSync = new Runnable () {
        @Override
        public void run() {
            boolean sleepChg = false;
            // The phone state is read once, so the flag and the mode below come from the same
            // value.
            int instantPhoneState = DataBt.sPhoneState;
            int mode = 0;
            // States 3, 4 and 5 give mode 1 and set the flag. States 1, 2 and 6 give mode 2, and
            // anything else gives 0.
            if (instantPhoneState == 5 || instantPhoneState == 3 || instantPhoneState == 4) {
                sleepChg = true;
            }
            switch (instantPhoneState) {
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
            }
            boolean needUpdate = false;
            // For example, state 4 after state 0 gives mode 1, which differs from currentMode 0
            // and forces a send.
            if (currentMode != mode) {
                currentMode = mode;
                needUpdate = true;
            }
            // A null name never equals sourceName, so each run with a null name resets it to ""
            // without sending.
            if (!sourceName.equals(BtState.btName)) {
                sourceName = BtState.btName;
                if (sourceName == null) {
                    sourceName = "";
                } else {
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                sendText(currentMode, sourceName);
                // Resetting currentMode to 0 when the call state crosses in or out of states 3-5
                // makes the next run see a mode change and send again. If the mode really is 0, no
                // resend happens.
                if (nightMode != sleepChg) {
                    nightMode = sleepChg;
                    currentMode = 0;
                }
            }
        }
    };

    /**
     * Builds the phone frame as 0xE3, -59 (0xC5), length, status, 1 and then one byte per char,
     * and sends it in one write. A null text sends nothing.
     */
    public final void sendText(int status, String text) {
        if (text == null ) {
            return;
        }
        // Each char is cut to its low byte. The length byte counts the status byte and the 1 as
        // well, so "Phone" gives 7.
        char[] cArray = text.toCharArray();
        int TEXT_CODE = -59;
        int[] buf = new int[5 + cArray.length];
        buf[0] = -29;
        buf[1] = TEXT_CODE;
        buf[2] = (byte) (cArray.length + 2);
        // status is the mode 0, 1 or 2 that modeSync chose.
        buf[3] = (byte) status;
        buf[4] = 1;
        for (int i = 0; i < text.length(); i++) {
            buf[5 + i] = (byte) cArray[i];
        }
        ToolkitDev.writeMcu(buf);
    }

    /**
     * Queued in onInit and removed in onRelease. Each run reads the current local time and sends
     * the clock frame only when the 10-second bucket or the hour format has changed.
     */
    public Runnable timeSync = new Runnable () {
        @Override
        public void run() {
            // Time uses the current time zone, so hour and minute are local time.
            Time nowTime = new Time(Time.getCurrentTimezone());
            nowTime.setToNow();
            // Dividing by 10000 ms makes the stamp change every 10 seconds. So the clock frame
            // goes out at most once per 10 s, plus whenever the 12/24-hour setting flips. The -1
            // starting values force the first send.
            long timeStamp =  nowTime.toMillis(false) / 10000L;
            int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            if (lastTimeStamp != timeStamp || lastFormat != format) {
                lastTimeStamp = timeStamp;
                lastFormat = format;

                // Time.hour is 0-23 and minute is 0-59, so both fit in a signed byte unchanged.
                byte hour = (byte)nowTime.hour;
                byte minute = (byte)nowTime.minute;
                // Field 9 is Calendar.AM_PM, where 0 means AM. The flag byte keeps PM in bit 7 and
                // 12-hour format in bit 6. For example, 2 PM in 12-hour mode gives 0x80 | 0x40 =
                // 0xC0. The hour byte stays 0-23 whatever the format.
                int x = (Calendar.getInstance(TimeZone.getDefault()).get(9) == 0 ? 0 : 1);
                byte ampm = (byte) (x << 7);
                byte d4 = (byte) (format << 6);
                byte data = (byte) (ampm | d4);

                // Sub-command 1 of command -58 (0xC6). The length 4 covers the sub-command, the
                // hour, the minute and the flag byte.
                ToolkitDev.writeMcu(227, -58, 4,
                        1,
                        hour,
                        minute,
                        data
                );
            }
        }
    };

    /**
     * Clamps the level to 0 or 1, writes it to the car, publishes it as param 121 and saves it in
     * slot 2 of mPrefs. For example, 5 becomes 1 and -3 becomes 0.
     */
    public final void setMode(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 1) {
            level = 1;
        }
        // 228 and the -28 used in sendValues are the same byte (228 - 256 = -28), so both paths
        // drive one command with sub-code 15.
        ToolkitDev.writeMcu(227, 228, 2,
                15, // command code
                (byte) level
        );
        sideLevel = level; 
        CanbusUtil.sendParam(121, level);
        // The level is stored only when it changed. pollTask reads it back, so the saved level is
        // reapplied on every poll while ACC is on.
        if (mPrefs.get(2, 0) != sideLevel) {
            mPrefs.put(2, sideLevel);
        }
    }

    /**
     * Runs on volume and mute source events and sends the level right away.
     */
    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            sendLevel();
            // Holding countdown at 4 keeps timerTask from sending the status frame until four
            // ticks pass with no volume change.
            countdown = 4;
        }
    };

    /**
     * Sends the volume under command 196 (0xC4) as one byte. The byte is the filtered value, or
     * 128 when muted or at 0, and never more than 36. For example, 20 sends 20, 20 while muted
     * sends 128, and 50 sends 36 whether muted or not.
     */
    public final void sendLevel() {
        int vol = EqState.filteredValue;
        // The cap of 36 is checked last. A value above 36 therefore sends 36 even when loopIndex
        // is 1.
        if (DataSound.sMuteSrc == 1
            || EqState.filteredValue == 0) 
            { vol = 128; }
        if (EqState.filteredValue > 36)
            { vol = 36; }
        ToolkitDev.writeMcu(227, 196, 1, vol);
    }


    /**
     * For example, after volumeTask sets countdown to 4, runs one to three leave it at 3, 2 and 1,
     * and the fourth run brings it to 0 and sends status.
     */
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // With countdown at 0, the status frame goes out on every tick.
            if (countdown > 0) {
                --countdown;
            }
            if (countdown == 0) {
                sendStatus();
            }
        }
    };

    /**
     * Builds a 10-value status body: 192 (0xC0), 8, two status bytes from fillStatus, and six
     * payload bytes chosen by DataMain.sAppId. It then puts 227 in front and sends the 11 values
     * in one write.
     */
    public final void sendStatus() {
        int[] data = new int[10];
        data[0] = 192;
        // 8 is the number of bytes after it (indices 2-9). App ids with no branch below keep bytes
        // 4-9 at 0.
        data[1] = 8;
        fillStatus(data);

        switch (DataMain.sAppId) {
            case 1:
                // The frequency goes out little-endian. For example, 10170 (0x27BA) gives 0xBA and
                // then 0x27.
                int timeInt = DataRadio.sFreq;
                int timeByte = DataRadio.sChannel & 0xFF;
                int type = DataRadio.sBand;
                // Band codes 65536, 65537 and 65538 map to 1, 2 and 0, and bands 0 and 1 both map
                // to 16. Any other band leaves byte 4 at 0.
                if (type == 65536) { data[4] = 1; }
                else if (type == 65537) { data[4] = 2; }
                else if (type == 65538) { data[4] = 0; }
                else if (type == 0) { data[4] = 16; }
                else if (type == 1) { data[4] = 16; }
                data[5] = timeInt & 0xFF;
                data[6] = (timeInt >> 8) & 0xFF;
                // Gives 1 to 6 for any non-negative index.
                data[7] = (timeByte % 6) +1;
                data[8] = 0;
                data[9] = 0;
                break;
            case 4:
                // Device type 1 sends only the low byte of each track number. The other types send
                // the total and the current track as little-endian 16-bit values.
                if (DataDvd.sDeviceType == 1) {
                    data[4] = 0;
                    data[5] = DataDvd.sPlayTrack & 0xFF;             
                    data[6] = DataDvd.sTotalTrack & 0xFF;           
                    // For example, 3725 seconds gives 1, 2, 5 as hours, minutes and seconds. The
                    // other states send 62, 5 as minutes and seconds instead.
                    data[7] = DataDvd.sPlayTime / 3600;
                    data[8] = (DataDvd.sPlayTime % 3600) / 60;
                    data[9] = DataDvd.sPlayTime % 60;
                } else {
                    data[4] = DataDvd.sTotalTrack & 0xFF;
                    data[5] = (DataDvd.sTotalTrack >> 8) & 0xFF;
                    data[6] = DataDvd.sPlayTrack & 0xFF;
                    data[7] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                    data[8] = DataDvd.sPlayTime / 60;
                    data[9] = DataDvd.sPlayTime % 60;
                }
                break;
            case 8:
            case 9:
                // Track and track count go out little-endian, so track 300 (0x012C) gives 0x2C and
                // then 0x01.
                data[4] = DataMain.sTrack & 0xFF;
                data[5] = (DataMain.sTrack >> 8) & 0xFF;
                data[6] = DataMain.sTrackCnt & 0xFF;
                data[7] = (DataMain.sTrackCnt >> 8) & 0xFF;
                // For example, 135 minutes gives 2 and 15. fillStatus has no case for 9, so app id
                // 9 gets status bytes 0, 0 but this payload.
                data[8] = DataMain.sPlayTime /60;
                data[9] = DataMain.sPlayTime % 60;
                break;
        }
        // Copies data behind the 227 header, which gives an 11-value frame.
        int[] groupedData = new int[data.length + 1];
        groupedData[0] = 227;
        for (int i = 0; i < data.length; i++) {
            groupedData[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(groupedData);
    }

    /**
     * Writes the source code into index 2 and a sub-code into index 3 for the current
     * DataMain.sAppId. A null array, or one shorter than 3, is left untouched, and unlisted app
     * ids write 0, 0.
     */
    public final void fillStatus(int[] status) {
        if (status == null || status.length < 3) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                status[2] = 1;
                status[3] = 1;
                break;
            // App ids 2 and 3 both report 11, 0.
            case 2:
                status[2] = 11;
                status[3] = 0;
                break;
            case 3:
                status[2] = 11; 
                status[3] = 0;
                break;
            case 4:
                // Device types other than 1, 2 and 3 write nothing here, so sendStatus keeps its
                // 0, 0.
                if (DataDvd.sDeviceType == 1) {
                    status[2] = 2;
                    status[3] = 16;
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
                status[3] = 48;
                break;
            case 6:
                status[2] = 3;
                status[3] = 0;
                break;
            case 7:
                status[2] = 6;
                status[3] = 18;
                break;
            // App ids 8 and 10 report the same 8, 16 pair.
            case 8:
            case 10:
                status[2] = 8;
                status[3] = 16;
                break;
            default:
                status[2] = 0;
                status[3] = 0;
                break;
        }
    }

    /**
     * Ticks that timerTask must still wait before it sends status. volumeTask sets it to 4 and
     * timerTask counts it down to 0.
     */
    public int countdown = 0;

    /**
     * Last alert value seen in frame -111. parseFrame compares each new value with it.
     */
    public int pageState = 0;

    /**
     * Dispatches one incoming frame on its id byte at data[offset] and reads each field at a fixed
     * position after it. Only case 48 uses length, so every other frame must carry at least the
     * bytes its case reads. Unknown ids are ignored.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data is a byte array, so the ids above 127 appear as negative labels: -109 is 0x93 and
        // -111 is 0x91. Payload bytes start at offset + 2.
        switch (data[offset]) {
            case 32: {
                // Payload byte 2 is the key code and byte 3 is the action: 1 means press, 0 means
                // release, and anything else is ignored.
                byte pressedKey = data[offset + 2];
                byte keyAction = data[offset + 3];
                keyCode = pressedKey & 0xff;
                int i = 0;
                // Linear search in which i ends at pairTable.length when the code has no row. For
                // example, code 0x18 stops at row 10, and a press then sends key event 0x0C.
                while (true) {
                    if (i >= pairTable.length) {
                        break;
                    }
                    if (keyCode != pairTable[i][0]) {
                        i++;
                    } else {
                        // Key code 0 is never stored as the pressed key.
                        if (keyCode != 0) {
                            matchIndex = i; 
                        }
                        break;
                    }
                }
                int action = keyAction & 0xff;
                if (action == 1) {
                    if (i < pairTable.length) {
                        // A press sends the mapped event with 0, and the release below sends the
                        // same event with 1.
                        CanbusKeys.sendKey(pairTable[i][1], 0);
                    }
                    return;
                }
                // A release uses the stored index, not the code in the release frame. 255 is the
                // "nothing pressed" marker.
                if (action == 0) {
                    // Release the key that was pressed last
                    if (matchIndex < pairTable.length && matchIndex != 255) {
                        CanbusKeys.sendKey(pairTable[matchIndex][1], 1);
                    }
                    matchIndex = 255;
                }
                return;
            }
            case 33: {
                // Bits 7 to 1 of byte 2 go to params 10, 11, 12, 16, 13, 14 and 15, in that order.
                // Bit 0 is not read.
                byte flags1 = data[offset + 2];
                CanbusUtil.sendParam(10, (flags1 >> 7) & 1);
                CanbusUtil.sendParam(11, (flags1 >> 6) & 1);
                CanbusUtil.sendParam(12, (flags1 >> 5) & 1);
                CanbusUtil.sendParam(16, (flags1 >> 4) & 1);
                CanbusUtil.sendParam(13, (flags1 >> 3) & 1);
                CanbusUtil.sendParam(14, (flags1 >> 2) & 1);
                CanbusUtil.sendParam(15, (flags1 >> 1) & 1);
                byte flags2 = data[offset + 3];
                // Bits 7-5 of byte 3 go to params 18-20, and its low nibble is combined into param
                // 21 below.
                CanbusUtil.sendParam(18, (flags2 >> 7) & 1);
                CanbusUtil.sendParam(19, (flags2 >> 6) & 1);
                CanbusUtil.sendParam(20, (flags2 >> 5) & 1);
                byte flags3 = data[offset + 6];
                // Byte 6 gives a 2-bit value in bits 7-6 for param 37, and single bits 4 and 2 for
                // params 65 and 53. Param 37 is sent before the temperatures below read
                // DataCanbus.DATA[37].
                CanbusUtil.sendParam(37, 3 & (flags3 >> 6));
                CanbusUtil.sendParam(65, (flags3 >> 4) & 1);
                CanbusUtil.sendParam(53, (flags3 >> 2) & 1);
                // Low nibble of flags2 plus bit 4 of flags3. For example, 0x05 and 0x10 give 0x15.
                CanbusUtil.sendParam(21, (0xf & flags2) | (0x10 & flags3));
                // The left and right set temperatures are the unsigned bytes 4 and 5.
                int leftIndex = offset + 4;
                int leftTemp = data[leftIndex] & 255;
                int rightIndex = offset + 5;
                int rightTemp = data[rightIndex] & 255;
                // Optionally swap left and right temperatures
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[rightIndex] & 255;
                    rightTemp = data[leftIndex] & 255;
                }
                // 0 sends -2 and 127 sends -3. Other raw values are scaled by 10 or by 5 depending
                // on config slot 37, so 44 becomes 440 or 220.
                if (leftTemp != 0) {
                    if (leftTemp != 127) {
                        if (DataCanbus.DATA[37] == 1) {
                            CanbusUtil.sendParam(27, leftTemp * 10);
                        } else {
                            CanbusUtil.sendParam(27, leftTemp * 5);
                        }
                    } else {
                        CanbusUtil.sendParam(27, -3);
                    }
                } else {
                    CanbusUtil.sendParam(27, -2);
                }
                if (rightTemp != 0) {
                    if (rightTemp != 127) {
                        if (DataCanbus.DATA[37] == 1) {
                            CanbusUtil.sendParam(28, rightTemp * 10);
                        } else {
                            CanbusUtil.sendParam(28, rightTemp * 5);
                        }
                    } else {
                        CanbusUtil.sendParam(28, -3);
                    }
                } else {
                    CanbusUtil.sendParam(28, -2);
                }
                // The byte is a signed whole-degree Celsius reading, sent as degrees times ten
                // plus 1000. For example, 0xFB (-5) gives 950 and 25 gives 1250. In the Fahrenheit
                // branch, 1320 is 1000 plus 32 times ten, so 25 gives 1320 + 450 = 1770 (77).
                // Dividing and multiplying by 10 drops the tenths, so 1 gives 1338 and then 1330.
                // Bit 28 (0x10000000) is set only in that branch.
                int outside = data[offset + 7] & 255;
                // Signed temperature byte, converted to Fahrenheit when configured
                HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                        ? (((outside & 0x80) != 0 ? 1320 - (256 - outside) * 18
                        : outside * 18 + 1320) / 10 * 10 | 0x10000000)
                        : (outside & 0x80) != 0 ? 1000 - (256 - outside) * 10
                        : (outside & 0xff) * 10 + 1000);
                return;
            }
            case 34:
                // Rear sensors: bytes 2-5 go to left, middle-left, middle-right and right, each
                // passed through CommandPackets.encodeTurbo as an unsigned value.
                HandlerMain.radarRl(CommandPackets.encodeTurbo(data[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeTurbo(data[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeTurbo(data[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeTurbo(data[offset + 5] & 255));
                return;
            case 35:
                // Front sensors use the same byte order as frame 34.
                int radarFl = data[offset + 2] & 255;
                int radarFml = data[offset + 3] & 255;
                int radarFmr = data[offset + 4] & 255;
                int radarFr = data[offset + 5] & 255;
                // All four zero clears the warning. A warning is raised only when some value
                // differs from the previous frame and busyFlag is 0. Repeats of the same values
                // are ignored because the last values are always stored.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != radarFl || CommandPackets.RadarFml != radarFml || CommandPackets.RadarFmr != radarFmr || CommandPackets.RadarFr != radarFr) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    // Each new warning rearms CommandPackets.countdown to 4 and posts its
                    // countdownTask.
                    CommandPackets.countdown = 4;
                    CanbusKeys.post(CommandPackets.countdownTask);
                }
                CommandPackets.RadarFl = radarFl;
                CommandPackets.RadarFml = radarFml;
                CommandPackets.RadarFmr = radarFmr;
                CommandPackets.RadarFr = radarFr;
                // The distances are published on every frame, whether or not a warning was raised.
                HandlerMain.radarFl(CommandPackets.encodeTurbo(data[offset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeTurbo(data[offset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeTurbo(data[offset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeTurbo(data[offset + 5] & 255));
                return;
            case 36:
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, (data[offset + 2] >> 6) & 1);
                    CanbusUtil.sendParam(2, (data[offset + 2] >> 7) & 1);
                } else {
                    CanbusUtil.sendParam(1, (data[offset + 2] >> 7) & 1);
                    CanbusUtil.sendParam(2, (data[offset + 2] >> 6) & 1);
                }
                // Bits 5, 4 and 3 go to params 4, 3 and 5. Bits 2-0 are not read.
                CanbusUtil.sendParam(4, (data[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(3, (data[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(5, (data[offset + 2] >> 3) & 1);
                return;
            case 41:
                CanbusUtil.sendSteerAngleSigned16((data[offset + 2] & 255), (data[offset + 3] & 255), true, 5824);
                return;
            case 47:
                // The key byte is passed unsigned, so codes above 127 stay positive.
                handleKey(data[offset + 2] & 255);
                return;
            case 48:
                // Uses the platform default charset over the remaining length - 2 bytes.
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 104:
                // Little-endian 16-bit value. The mask drops the sign extension of the high byte,
                // so 0x34, 0x12 gives 0x1234.
                CanbusUtil.sendParam(1032, ((data[offset + 2] & 255) + ((data[offset + 3] << 8) & 65280)));
                return;
            case 106:
                // Same little-endian layout as frame 104, published as param 1031.
                CanbusUtil.sendParam(1031, ((data[offset + 2] & 255) + ((data[offset + 3] << 8) & 65280)));
                return;
            case 116:
                // Byte 2 bits 4-0 become params 107-111, one bit each.
                int[] iArr = new int[1];
                iArr[0] = (data[offset + 2] >> 4) & 1;
                CanbusUtil.sendParam(107, iArr);
                CanbusUtil.sendParam(108, (data[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(109, (data[offset + 2] >> 2) & 1);
                CanbusUtil.sendParam(110, (data[offset + 2] >> 1) & 1);
                CanbusUtil.sendParam(111, (data[offset + 2] >> 0) & 1);
                int[] iArr2 = new int[1];
                // Byte 3 splits into fields of 3, 3 and 2 bits. For example, 0xD5 gives 5, 2 and 3
                // for params 112, 113 and 114.
                iArr2[0] = (data[offset + 3] >> 0) & 7;
                CanbusUtil.sendParam(112, iArr2);
                CanbusUtil.sendParam(113, (data[offset + 3] >> 3) & 7);
                CanbusUtil.sendParam(114, (data[offset + 3] >> 6) & 3);
                int[] iArr3 = new int[1];
                // Byte 4 gives three 2-bit fields for params 115-117 and bit 6 for param 118. Byte
                // 5 gives bits 0-2 for param 119 and bit 3 for param 120.
                iArr3[0] = (data[offset + 4] >> 0) & 3;
                CanbusUtil.sendParam(115, iArr3);
                CanbusUtil.sendParam(116, (data[offset + 4] >> 2) & 3);
                CanbusUtil.sendParam(117, (data[offset + 4] >> 4) & 3);
                CanbusUtil.sendParam(118, (data[offset + 4] >> 6) & 1);
                int[] iArr4 = new int[1];
                iArr4[0] = (data[offset + 5] >> 0) & 7;
                CanbusUtil.sendParam(119, iArr4);
                CanbusUtil.sendParam(120, (data[offset + 5] >> 3) & 1);
                return;
            case -109:
                // These bytes are passed unmasked, so values of 0x80 and above arrive negative.
                CanbusUtil.sendParam(98, data[offset + 2]);
                CanbusUtil.sendParam(99, data[offset + 3]);
                CanbusUtil.sendParam(100, data[offset + 4]);
                CanbusUtil.sendParam(101, data[offset + 5]);
                CanbusUtil.sendParam(102, data[offset + 6]);
                CanbusUtil.sendParam(103, data[offset + 7]);
                CanbusUtil.sendParam(104, data[offset + 8]);
                CanbusUtil.sendParam(105, data[offset + 9]);
                CanbusUtil.sendParam(106, data[offset + 10]);
                return;
            case -111:
                // Unsigned alert value. 1 opens the SOS page, 0 acts only when that page is in
                // front, and any other value only updates pageState.
                int onOffAlert = data[offset + 2] & 0xFF;
                // Acts only on a change of state. Repeated frames with the same value do nothing,
                // and a first frame of 0 does nothing.
                if (pageState != onOffAlert) {
                    if (onOffAlert == 1) {
                        // The page is opened only if it is not already in front. Key 12 is sent as
                        // a press-then-release pair unless loopIndex is 1. Closing sends key 6 and
                        // sends key 12 only when loopIndex is 1.
                        if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                            openSosPage();
                            if (DataSound.sMuteSrc != 1) {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                    } else if (onOffAlert == 0 && CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                        if (DataSound.sMuteSrc == 1) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                    }
                    pageState = onOffAlert;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int value, int mask) {
        // Matches the size of DataCanbus.DATA. 121 is the highest param this module sends, from
        // setMode. Out-of-range ids get no reply.
        if (value < 0 || value >= 122) {
            return;
        }
        // Replies at once with the stored value. mask is not read.
        ModuleCallbackList.update(callback, value, DataCanbus.DATA[value]);
    }

    /**
     * Starts the SOS page activity from the application object unless it is already in front.
     * parseFrame checks the same condition before calling, so the check here repeats it.
     */
    public final void openSosPage() {
        try {
            if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
                intent.addCategory("android.intent.category.DEFAULT");
                // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed to start an
                // activity from a non-activity context. Any failure to start is printed and
                // ignored.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each ACC-on event. It posts pollTask and sets retryCount back to 5.
     */
    public Runnable startPoll = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(pollTask);
            retryCount = 5;
        }
    };

    /**
     * Preferences named after this class. Slot 2 holds the side level that setMode writes and
     * pollTask reads back, with 0 as the default.
     */
    public SharedPreferencesHelper mPrefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    // Incoming key code and the key event it is sent as
    public int[][] pairTable = {
        {0x01, 0x07}, {0x02, 0x08}, {0x03, 0x04}, {0x04, 0x03},
        {0x07, 0x02}, {0x09, 0x12}, {0x0A, 0x1A}, {0x15, 0x06}, 
        {0x16, 0x1D}, {0x17, 0x15}, {0x18, 0x0C}, {0x19, 0x36}, 
        {0x87, 0x19}, {0x60, 0x03}, {0x64, 0x04}, {0x66, 0x03}, 
        {0x62, 0x04}, {0x67, 0x20}, {0x65, 0x21}, {0x63, 0x21}, 
        {0x61, 0x20}, {0x70, 0x10}, {0x71, 0x06}, {0x72, 0x01}, 
        {0x73, 0x05}, {0x74, 0x1F}, {0x75, 0x1E}
    };
    /**
     * Raw code of the last key frame. Inside handleKey, the parameter of the same name hides this
     * field.
     */
    public int keyCode = 0;
    /**
     * Row of the pressed key that awaits release, or 255 when there is none. A press sets it and a
     * release clears it.
     */
    public int matchIndex = 255;
    /**
     * Handles the key codes 1-18 from frame 47. Radio codes call HandlerRadio.update with
     * sub-values 30, 28, 29 or 27; the other codes open a page, send the mute key through
     * HandlerMain or send a Bluetooth key.
     */
    public final void handleKey(int keyCode) 
    {
        // Unlisted codes are ignored. Radio keys only act when app id 1 is current; otherwise they
        // open the startup app.
        switch (keyCode) {
            case 1:
                if (DataMain.sAppId != 1) {
                    JumpPage.radio();
                    return;
                } else {
                    HandlerRadio.update(28, 30);
                    return;
                }
            case 2:
                if (DataMain.sAppId != 1) {
                    JumpPage.radio();
                    return;
                } else {
                    HandlerRadio.update(28, 28);
                    return;
                }
            case 3:
                if (DataMain.sAppId != 1) {
                    JumpPage.radio();
                    return;
                } else {
                    HandlerRadio.update(28, 29);
                    return;
                }
            case 4:
                JumpPage.navi();
                break;
            case 5:
            case 6:
                JumpPage.audioPlayer();
                return;
            case 7:
                JumpPage.btPageBtAvForce();
                return;
            case 8:
                JumpPage.aux();
                return;
            case 9:
                if (DataMain.sAppId != 1) {
                    JumpPage.radio();
                    return;
                } else {
                    HandlerRadio.update(28, 27);
                    return;
                }
            case 10:
                JumpPage.audioPlayer();
                return;
            case 14:
                JumpPage.tv();
                return;
            case 15:
                HandlerMain.mcuKeyVolMute();
                return;
            case 17:
                // Only phone state 5 sends 1; every other state sends 0. Key 18 always sends 1.
                if (DataBt.sPhoneState == 5) {
                    DataBt.sCmd.key(1);
                    return;
                } else {
                    DataBt.sCmd.key(0);
                    return;
                }
            case 18:
                DataBt.sCmd.key(1);
                return;
        }
        return;
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement: with retryCount at 5, runs 1-4 send and run 5 stops the task and
            // rearms the count at 5.
            if (--retryCount > 0) {
                // Command 129 (0x81) reports the ACC state on every counted run, whether ACC is on
                // or off.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Everything from here on runs only while ACC is on.
                    ToolkitDev.writeMcu(227, 144, 1, 48);
                    // Reapplies the saved side level on each poll.
                    setMode(mPrefs.get(2, 0));
                    switch (DataCanbus.sCanbusId) {
                            case  2752966:
                                ToolkitDev.writeMcu(227, 226, 1, 0);
                                break;
                            case  2818502:
                                ToolkitDev.writeMcu(227, 226, 1, 1);
                                break;
                            case  2884038:
                                ToolkitDev.writeMcu(227, 226, 1, 2);
                                break;
                            case  2949574:
                                ToolkitDev.writeMcu(227, 226, 1, 3);
                                // The car ids differ by 65536 each (only the upper 16 bits
                                // change), and the value sent is the step index. For example,
                                // 2818502 = 2752966 + 65536 sends 1, and 3473862 (also hidden in
                                // onInit) sends 11. Other ids send nothing here.
                                break;
                            case  3015110:
                                ToolkitDev.writeMcu(227, 226, 1, 4);
                                break;
                            case  3080646:
                                ToolkitDev.writeMcu(227, 226, 1, 5);
                                break;
                            case  3146182:
                                ToolkitDev.writeMcu(227, 226, 1, 6);
                                break;
                            case  3211718:
                                ToolkitDev.writeMcu(227, 226, 1, 7);
                                break;
                            case  3277254:
                                ToolkitDev.writeMcu(227, 226, 1, 8);
                                break; 
                            case  3342790:
                                ToolkitDev.writeMcu(227, 226, 1, 9);
                                break; 
                            case  3408326:
                                ToolkitDev.writeMcu(227, 226, 1, 10);
                                break; 
                            case  3473862:
                                ToolkitDev.writeMcu(227, 226, 1, 11);
                                break; 
                    }
                }
            } else {
                // Removes any further queued run and rearms the count at 5 for the next burst.
                CanbusKeys.removeCallbacks(pollTask);
                retryCount = 5;
            }
        }
    };   
    
    public final int version = 2;
    /**
     * Starts at 0, so a pollTask run before any ACC-on event takes the else branch: 0 becomes -1,
     * nothing is sent, and the count is set to 5.
     */
    public int retryCount = 0;
}
