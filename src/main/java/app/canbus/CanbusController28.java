/*
 * Connects the head unit to a car's CAN-bus interface by building and parsing framed byte messages
 * that go through SerialDeviceSetup.sendMcuData. Outgoing frames come from settings switches
 * (onSwitchCommand), app requests (sendValues) and Runnable tasks that push phone, media, text and
 * clock data. Incoming frames are decoded in parseFrame into CanbusUtil values, MainControl zones
 * and key states. onInit registers each task with channels and notifiers, and onRelease
 * unregisters the same tasks, so the two must be kept in step. The tasks read shared static state
 * from BtState, DataState, TimeState and CarConfig rather than taking arguments.
 */
package app.canbus;

import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.EventBus;
import app.radio2.TimeState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

import java.io.UnsupportedEncodingException;

import util.log.LogType;

/**
 * Every outgoing frame built here starts with 227, except in the talk-time task, which passes -29,
 * the same value as a signed byte; the second value is the frame type and the third is the payload
 * length.
 */
public class CanbusController28 extends BaseModule {
    /**
     * Holds the unsigned mode byte from the most recent type-32 frame, in the range 0 to 255.
     */
    public int selectedMode = 0;

    // Pairs of (reported mode, key code)
    public int[][] modeTable = {
        {1, 7},
        {2, 8},
        {3, 4},
        {4, 3},
        {7, 2},
        {8, 13},
        {9, 18},
        {10, 26},
        {23, 12},
    };

    /**
     * Runs when durationNotifier fires and sends the call time as whole minutes; integer division
     * drops seconds, so 150000 ms gives 150 s and then 2 minutes, sent as the low byte 2.
     */
    public Runnable timezoneTask = new Runnable() {
        @Override
        public void run() {
            int minutes = BtState.talkTime / 1000 / 60;
            SerialDeviceSetup.sendMcuData(-29, 114, 2, (minutes >> 8) & 4, minutes & 255);
        }
    };

    /**
     * Row of modeTable remembered from the last matched nonzero mode; it starts at 0 and is set to
     * 255 after a type-32 release, and the parseFrame checks read 255 as no row.
     */
    public int matchIndex;

    /**
     * Runs on phone-state and number changes; states 1, 2 and 6 map to 128, 3 to 160, 4 to 192, 5
     * to 224, and anything else to 0, and the code goes out with the paired name and the number.
     */
    public Runnable displayTask = new Runnable() {
        @Override
        public void run() {
            int statusCode;
            switch (BtState.phoneState) {
                case 3:
                    statusCode = 160;
                    break;

                case 4:
                    statusCode = 192;
                    break;

                case 5:
                    statusCode = 224;
                    break;

                case 1:
                case 2:
                case 6:
                    statusCode = 128;
                    break;

                default:
                    statusCode = 0;
                    break;
            }

            // Only the GBK branch of sendDualText encodes text by charset name; the exception is
            // printed so that the task returns normally.
            try {
                CanbusController28.this.sendDualText(statusCode, BtState.pairedName, BtState.phoneNumber);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Sends three text lines with indexes 0, 1 and 2; unless currentAppId is 8, each line is the
     * fixed placeholder "Unknow".
     */
    public Runnable deviceInfoTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (DataState.currentAppId == 8) {
                    CanbusController28.this.sendText((byte) 0, DataState.line1);
                    CanbusController28.this.sendText((byte) 1, DataState.line2);
                    CanbusController28.this.sendText((byte) 2, DataState.line3);
                } else {
                    CanbusController28.this.sendText((byte) 0, "Unknow");
                    CanbusController28.this.sendText((byte) 1, "Unknow");
                    CanbusController28.this.sendText((byte) 2, "Unknow");
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Registered on channel A, the volume channel and the mode channel, so any of them re-sends
     * the status frame.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CanbusController28.sendStatus();
        }
    };

    /**
     * Starts at -1, which never equals the minute count for the current time, so the first clock
     * run always sends.
     */
    public long lastMinute = -1;

    /**
     * Counts whole minutes since the epoch and sends only when that count changes, so several runs
     * in the same minute send one frame; the year is sent minus 2000 and the month plus one
     * because Time months run from 0 to 11.
     */
    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();

            long minutes = time.toMillis(false) / 60000;
            if (CanbusController28.this.lastMinute != minutes) {
                CanbusController28.this.lastMinute = minutes;
                SerialDeviceSetup.sendMcuData(227, 132, 5, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute);
            }
        }
    };

    /**
     * data[0] is the switch id and data[1] its new value, and input that is null or shorter than
     * two is ignored. Most cases send a toggle key only when the request differs from the stored
     * CarConfig flag. For example, switch 34 with value 1 and flagValues[11] at 0 sends key 16,
     * but with the flag already at 1 nothing is sent.
     */
    @Override
    public void onSwitchCommand(int[] data) {
        if (data == null || data.length < 2) {
            return;
        }
        switch (data[0]) {
            // Unlike the other toggles, this switch uses two keys: 20 to turn on when flag 21 is
            // 0, and 1 to turn off when it is nonzero.
            case 33: {
                if (data[1] != 0) {
                    if (CarConfig.flagValues[21] == 0) {
                        this.sendKey(20);
                        break;
                    }
                } else {
                    if (CarConfig.flagValues[21] != 0) {
                        this.sendKey(1);
                        break;
                    }
                }
                break;
            }
            case 34: {
                if (data[1] != 0) {
                    if (CarConfig.flagValues[11] == 0) {
                        this.sendKey(16);
                        break;
                    }
                } else {
                    if (CarConfig.flagValues[11] == 1) {
                        this.sendKey(16);
                        break;
                    }
                }
                break;
            }
            // Values 2 to 5 become 0 to 3 in a type-134 frame, and any other value sends nothing.
            case 67: {
                switch (data[1]) {
                    case 2: {
                        SerialDeviceSetup.sendMcuData(227, 134, 1, 0);
                        break;
                    }
                    case 3: {
                        SerialDeviceSetup.sendMcuData(227, 134, 1, 1);
                        break;
                    }
                    case 4: {
                        SerialDeviceSetup.sendMcuData(227, 134, 1, 2);
                        break;
                    }
                    case 5: {
                        SerialDeviceSetup.sendMcuData(227, 134, 1, 3);
                        break;
                    }
                }
                break;
            }
            case 38: {
                if (data[1] != 0) {
                    if (CarConfig.flagValues[12] == 0) {
                        this.sendKey(35);
                        break;
                    }
                } else {
                    if (CarConfig.flagValues[12] == 1) {
                        this.sendKey(35);
                        break;
                    }
                }
                break;
            }
            // This switch and switch 41 send a separate key for each direction with no flag check,
            // so a repeat sends the key again.
            case 42: {
                if (data[1] != 0) {
                    this.sendKey(11);
                } else {
                    this.sendKey(12);
                }
                break;
            }
            case 41: {
                if (data[1] != 0) {
                    this.sendKey(9);
                } else {
                    this.sendKey(10);
                }
                break;
            }
            case 36: {
                if (data[1] != 0) {
                    if (CarConfig.flagValues[65] == 0) {
                        this.sendKey(38);
                        break;
                    }
                } else {
                    if (CarConfig.flagValues[65] == 1) {
                        this.sendKey(38);
                        break;
                    }
                }
                break;
            }
            case 37: {
                if (data[1] != 0) {
                    if (CarConfig.flagValues[16] == 0) {
                        this.sendKey(4);
                        break;
                    }
                } else {
                    if (CarConfig.flagValues[16] == 1) {
                        this.sendKey(4);
                        break;
                    }
                }
                break;
            }
            // Only values -2 and -1 are acted on; any other value is ignored.
            case 39: {
                switch (data[1]) {
                    case -2: {
                        this.sendKey(21);
                        break;
                    }
                    case -1: {
                        this.sendKey(20);
                        break;
                    }
                }
                break;
            }
        }
    }

    // The marker byte alternates between 34 and 204 on every call
    public final void sendKey(int id) {
        // Frame of four bytes: key id (cast to byte, so ids above 127 wrap), marker, and two
        // zeros. toggle starts at -1, so the first call computes 0 and sends 34, then 204, then 34
        // again.
        SerialDeviceSetup.sendMcuData(227, 51, 4, (byte) id, (this.toggle = (this.toggle + 1) % 2) == 0 ? 34 : 204, 0, 0);
    }

    /**
     * Changed only in sendKey; its parity picks the next marker byte.
     */
    public int toggle = -1;

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.active = 1;

        // Any orientation other than portrait, including undefined, gives 1.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.settings.orientation = 0;
        } else {
            this.settings.orientation = 1;
        }

        // panelType is 1 only for car types 165 and 163; every other type gets 0.
        if (CarConfig.carType == 165 || CarConfig.carType == 163) {
            this.settings.panelType = 1;
        } else {
            this.settings.panelType = 0;
        }
        this.settings.layoutMode = 0;
        this.settings.styleMode = 0;
        this.settings.optionMode = 0;
        // Each registration here has an unregister in onRelease; clockSyncTask goes on queue J
        // instead of a channel.
        ChannelTable.channelM.register(CommandPackets.repeatStartTask, 1);
        CanbusUtil.addToQueueJ(clockSyncTask);
        ChannelTable.channelA.register(statusTask, 1);
        EventBus.volumeChannel.register(statusTask, 1);
        EventBus.modeChannel.register(statusTask, 1);
        ChannelTable.channelO.register(deviceInfoTask, 1);
        ChannelTable.channelP.register(deviceInfoTask, 1);
        ChannelTable.channelQ.register(deviceInfoTask, 1);
        BtNotifiers.phoneStateNotifier.register(displayTask, 1);
        BtNotifiers.numberNotifier.register(displayTask, 1);
        BtNotifiers.durationNotifier.register(timezoneTask, 1);
        // The switch ids this module declares for onSwitchCommand.
        this.settings.switchIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 67};
    }

    /**
     * Id 0 sends ints[0] and ints[1] as a type-131 frame and id 1 as a type-144 frame, so both
     * need at least two ints. Id 2 sends ints[0] as a raw key. Id 1003 sends a fixed 4 in the same
     * type-134 frame that switch 67 uses for 0 to 3. Id 1005 stores the value under 1013 before
     * sending it. Other ids are ignored.
     */
    @Override
    public void sendValues(int id, int[] ints, float[] floats, String[] strings) {
        switch (id) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 131, 2, ints[0], ints[1]);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 144, 2, ints[0], ints[1]);
                break;
            case 2:
                this.sendKey(ints[0]);
                break;
            case 1003:
                SystemServices.getSettingsStore().log(LogType.CANBUS, "C_CHANGE_PANORAMA  ==== " + ints[0]);
                SerialDeviceSetup.sendMcuData(227, 134, 1, 4);
                break;
            case 1005:
                SystemServices.getSettingsStore().log(LogType.CANBUS, "C_CAMERA_MODE  ==== " + ints[0]);
                if (ints.length >= 1) {
                    CanbusUtil.updateValue(1013, ints[0]);
                    SerialDeviceSetup.sendMcuData(227, 134, 1, ints[0]);
                }
                break;
        }
    }

    // Car types 162 and 163 take GBK bytes, the others two bytes per character, low byte first
    public final void sendDualText(int id, String line1, String line2) throws UnsupportedEncodingException {
        // Frame type 113 has this layout: 227, 113, payload length plus 3, id, first length, first
        // bytes, second length, second bytes. The length field counts the id and both length
        // bytes. For example, in the two-byte branch "AB" and "Hello" give counts 2 and 5, a
        // 20-slot buffer and a length field of 17.
        byte[] bytes;
        int buffer = 0;
        if (CarConfig.carType == 162 || CarConfig.carType == 163) {
            if (line1 == null) {
                line1 = "";
            }
            if (line2 == null) {
                line2 = "";
            }

            // Each line is cut to its first 28 characters before encoding, so the byte count can
            // be larger than the character count when characters need two bytes.
            bytes = line1.substring(0, 28 > line1.length() ? line1.length() : 28).getBytes("Windows-936");
            byte len1 = (byte) bytes.length;
            byte[] bytes2 = line2.substring(0, 28 > line2.length() ? line2.length() : 28).getBytes("Windows-936");
            byte len2 = (byte) bytes2.length;
            byte totalLen = (byte) (len1 + len2);

            int[] buf = new int[totalLen + 6];
            buf[buffer++] = 227;
            buf[buffer++] = 113;
            buf[buffer++] = totalLen + 3;

            buf[buffer++] = id;
            buf[buffer++] = len1 & 255;

            for (int i = 0; i < len1; i++) {
                // Bytes are copied as signed Java values, so encoded bytes above 127 are stored in
                // the int buffer as negative numbers.
                buf[buffer++] = bytes[i];
            }

            buf[buffer++] = len2 & 255;
            for (int i = 0; i < len2; i++) {
                buf[buffer++] = bytes2[i];
            }

            SerialDeviceSetup.sendMcuData(buf);
            return;
        }

        if (line1 == null) {
            line1 = "";
        }

        if (line2 == null) {
            line2 = "";
        }

        // This branch sends at most 14 characters per line, each as two bytes with the low byte
        // first; 'A' (65) becomes 65, 0, and code point bits above 16 are masked off.
        byte charCount1 = (byte) (14 > line1.length() ? line1.length() : 14);
        byte charCount2 = (byte) (14 > line2.length() ? line2.length() : 14);

        int[] buf = new int[(charCount1 * 2) + (charCount2 * 2) + 6];
        buf[buffer++] = 227;
        buf[buffer++] = 113;
        buf[buffer++] = (charCount1 * 2) + (charCount2 * 2) + 3;

        buf[buffer++] = id;
        buf[buffer++] = charCount1 & 255;

        for (int i = 0; i < charCount1; i++) {
            int cp = line1.codePointAt(i);
            buf[buffer++] = cp & 255;
            buf[buffer++] = (cp >> 8) & 255;
        }

        buf[buffer++] = charCount2 & 255;

        for (int i = 0; i < charCount2; i++) {
            int cp = line2.codePointAt(i);
            buf[buffer++] = cp & 255;
            buf[buffer++] = (cp >> 8) & 255;
        }

        SerialDeviceSetup.sendMcuData(buf);
    }

    /**
     * Frame type 112 carries one text line: 227, 112, text length plus 1, index, then the text. A
     * null text becomes "Unknow", so the line is never empty for null input.
     */
    public final void sendText(byte index, String text) throws UnsupportedEncodingException {
        int position = 0;
        if (CarConfig.carType == 162 || CarConfig.carType == 163) {
            if (text == null) {
                text = "Unknow";
            }

            // textLen is the character count capped at 28, and exactly that many encoded bytes are
            // copied.
            byte textLen = (byte) (28 > text.length() ? text.length() : 28);
            byte[] bytes = text.getBytes("Windows-936");

            int[] buf = new int[textLen + 4];
            buf[position++] = 227;
            buf[position++] = 112;
            buf[position++] = textLen + 1;
            buf[position++] = index;

            for (int i = 0; i < textLen; i++) {
                buf[position++] = bytes[i];
            }

            SerialDeviceSetup.sendMcuData(buf);
            return;
        }

        if (text == null) {
            text = "Unknow";
        }

        // In this branch "Unknow" has 6 characters, which gives a 16-slot buffer and a length
        // field of 13.
        byte textLen = (byte) (14 > text.length() ? text.length() : 14);
        int[] buf = new int[textLen * 2 + 4];
        buf[position++] = 227;
        buf[position++] = 112;
        buf[position++] = textLen * 2 + 1;
        buf[position++] = index;

        for (int i = 0; i < textLen; i++) {
            int cp = text.codePointAt(i);
            buf[position++] = cp & 255;
            buf[position++] = (cp >> 8) & 255;
        }

        SerialDeviceSetup.sendMcuData(buf);
    }

    /**
     * Builds a type-133 frame of state followed by a 16-bit time with the high byte first. For app
     * 1, time modes 0 and 1 give state 1 with the raw time, and modes 65536 to 65538 give state 2
     * with the time divided by 10. For example, 12345 becomes 1234, sent as 4 and 210. Any other
     * time mode gives state 0. App 3 gives state 4, other apps state 3, and both send zero time.
     */
    public static void sendStatus() {
        int timeByte1;
        int timeByte0;

        int state = 3;

        switch (DataState.currentAppId) {
            case 1: {
                switch (TimeState.timeMode) {
                    case 0:
                    case 1: {
                        state = 1;
                        timeByte0 = TimeState.timeValue >> 8 & 255;
                        timeByte1 = TimeState.timeValue & 255;
                        break;
                    }
                    case 65536:
                    case 65537:
                    case 65538: {
                        state = 2;
                        timeByte0 = (TimeState.timeValue / 10 >> 8) & 255;
                        timeByte1 = (TimeState.timeValue / 10) & 255;
                        break;
                    }
                    default:
                        state = 0;
                        timeByte0 = 0;
                        timeByte1 = 0;
                        break;
                }
                break;
            }

            case 3: {
                state = 4;
                timeByte0 = 0;
                timeByte1 = 0;
                break;
            }

            default:
                timeByte0 = 0;
                timeByte1 = 0;
                break;
        }

        // When accOn is 0 the state is forced to 0, but any time bytes already computed are still
        // sent.
        if (DataState.accOn == 0) {
            state = 0;
        }

        SerialDeviceSetup.sendMcuData(new int[]{227, 133, 3, state, timeByte0, timeByte1});
    }

    /**
     * data[offset] selects the frame type and the fields start at offset+2; only type 48 checks
     * the array length before reading.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int arg) {
        switch (data[0 + offset]) {
            // Looks up the reported mode in modeTable. If byte 3 is 1, the matching row's key gets
            // state 0. If byte 3 is 0, the remembered row's key gets state 1 and matchIndex is
            // cleared. For example, mode 3 matches row 2, which holds key 4. When nothing matches,
            // i ends at the table length and matchIndex keeps its old value.
            case 32: {
                this.selectedMode = data[2 + offset] & 255;
                int b3 = data[3 + offset] & 255;

                int i = 0;
                while (true) {
                    if (i >= modeTable.length) {
                        break;
                    }
                    if (this.selectedMode == modeTable[i][0]) {
                        if (this.selectedMode != 0) {
                            matchIndex = i;
                        }
                        break;
                    }
                    i++;
                }

                if (b3 == 1) {
                    if (i < modeTable.length) {
                        CanbusKeys.setKeyState(modeTable[i][1], 0);
                    }
                } else if (b3 == 0) {
                    // Both checks skip the cleared value 255, so a second release frame in a row
                    // changes no key.
                    if (matchIndex < modeTable.length) {
                        if (matchIndex != 255) {
                            CanbusKeys.setKeyState(modeTable[matchIndex][1], 1);
                        }
                    }
                    matchIndex = 255;
                }
                break;
            }
            case 30: {
                // The four bytes go through encodeAngle and are stored in zones 1 to 4.
                MainControl.setZone1(CommandPackets.encodeAngle(data[2 + offset] & 255));
                MainControl.setZone2(CommandPackets.encodeAngle(data[3 + offset] & 255));
                MainControl.setZone3(CommandPackets.encodeAngle(data[4 + offset] & 255));
                MainControl.setZone4(CommandPackets.encodeAngle(data[5 + offset] & 255));
                break;
            }
            case 36: {
                // Bits 6 and 7 go to values 1 and 2 and swap places when reverseFlag is nonzero.
                // For example, byte 65 with reverseFlag 0 sets value 1 and value 0 to 1 and the
                // rest to 0.
                if (CarConfig.reverseFlag == 0) {
                    CanbusUtil.updateValue(1, data[2 + offset] >> 6 & 1);
                    CanbusUtil.updateValue(2, data[2 + offset] >> 7 & 1);
                } else {
                    CanbusUtil.updateValue(1, data[2 + offset] >> 7 & 1);
                    CanbusUtil.updateValue(2, data[2 + offset] >> 6 & 1);
                }
                CanbusUtil.updateValue(3, data[2 + offset] >> 4 & 1);
                CanbusUtil.updateValue(4, data[2 + offset] >> 5 & 1);
                CanbusUtil.updateValue(5, data[2 + offset] >> 3 & 1);
                CanbusUtil.updateValue(0, data[2 + offset] >> 0 & 1);
                break;
            }
            case 83: {
                // Bytes 2 to 10 go unchanged to ids 99 to 107; bytes 11 and 12 are split into bit
                // fields, and the masks keep the fields right even though the bytes are signed and
                // sign-extend on shift.
                CanbusUtil.updateValue(99, data[2 + offset] & 255);
                CanbusUtil.updateValue(100, data[3 + offset] & 255);
                CanbusUtil.updateValue(101, data[4 + offset] & 255);
                CanbusUtil.updateValue(102, data[5 + offset] & 255);
                CanbusUtil.updateValue(103, data[6 + offset] & 255);
                CanbusUtil.updateValue(104, data[7 + offset] & 255);
                CanbusUtil.updateValue(105, data[8 + offset] & 255);
                CanbusUtil.updateValue(106, data[9 + offset] & 255);
                CanbusUtil.updateValue(107, data[10 + offset] & 255);
                CanbusUtil.updateValue(108, data[11 + offset] >> 0 & 15);
                CanbusUtil.updateValue(109, data[11 + offset] >> 4 & 1);
                CanbusUtil.updateValue(110, data[11 + offset] >> 5 & 1);
                CanbusUtil.updateValue(111, data[11 + offset] >> 6 & 3);
                CanbusUtil.updateValue(112, data[12 + offset] >> 0 & 7);
                CanbusUtil.updateValue(113, data[12 + offset] >> 3 & 1);
                CanbusUtil.updateValue(114, data[12 + offset] >> 4 & 1);
                CanbusUtil.updateValue(115, data[12 + offset] >> 5 & 3);
                break;
            }
            case 48: {
                // The length comes from byte 1 and is cut down to the bytes left after offset+2.
                // For example, a claimed 10 with 6 bytes left reads 6. The String constructor
                // decodes with the platform default charset.
                int nameLen = data[1 + offset] & 255;
                int available = data.length - (2 + offset);
                if (nameLen > available) {
                    nameLen = Math.max(available, 0);
                }
                String name = new String(data, 2 + offset, nameLen);
                CanbusUtil.setDisplayName(name);
                break;
            }
            case 29: {
                int zoneA = data[2 + offset] & 255;
                int zoneB = data[3 + offset] & 255;
                int zoneC = data[4 + offset] & 255;
                int zoneD = data[5 + offset] & 255;

                // When all four bytes are zero the mute state is cleared. Otherwise a change from
                // the stored bytes sets mute state 1 and starts countdownTask with a count of 4,
                // but only while DataState.busy is 0.
                if (zoneA == 0 && zoneB == 0 && zoneC == 0 && zoneD == 0) {
                    MainControl.setMuteState(0);
                } else {
                    if (CommandPackets.lastZoneA != zoneA || CommandPackets.lastZoneB != zoneB
                            || CommandPackets.lastZoneC != zoneC || CommandPackets.lastZoneD != zoneD) {
                        if (DataState.busy == 0) {
                            MainControl.setMuteState(1);
                            CommandPackets.countdownK = 4;
                            CanbusKeys.sendPacket(CommandPackets.countdownTask);
                        }
                    }
                }

                // The stored bytes are updated after the comparison in every case, so a repeated
                // identical frame does not start the countdown again.
                CommandPackets.lastZoneA = zoneA;
                CommandPackets.lastZoneB = zoneB;
                CommandPackets.lastZoneC = zoneC;
                CommandPackets.lastZoneD = zoneD;

                MainControl.setZoneA(CommandPackets.encodeAngle(data[2 + offset] & 255));
                MainControl.setZoneB(CommandPackets.encodeAngle(data[3 + offset] & 255));
                MainControl.setZoneC(CommandPackets.encodeAngle(data[4 + offset] & 255));
                MainControl.setZoneD(CommandPackets.encodeAngle(data[5 + offset] & 255));
                break;
            }
            case 85: {
                int leftTemp;
                int rightTemp;
                // A system boolean property swaps which byte counts as left and which as right; 16
                // is stored as -2, 80 as -3, and other values as they are.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[3 + offset] & 255;
                    rightTemp = data[2 + offset] & 255;
                } else {
                    leftTemp = data[2 + offset] & 255;
                    rightTemp = data[3 + offset] & 255;
                }

                if (leftTemp == 16) {
                    CanbusUtil.updateValue(27, -2);
                } else if (leftTemp == 80) {
                    CanbusUtil.updateValue(27, -3);
                } else {
                    CanbusUtil.updateValue(27, leftTemp);
                }

                if (rightTemp == 16) {
                    CanbusUtil.updateValue(28, -2);
                } else if (rightTemp == 80) {
                    CanbusUtil.updateValue(28, -3);
                } else {
                    CanbusUtil.updateValue(28, rightTemp);
                }

                CanbusUtil.updateValue(21, data[4 + offset] >> 0 & 15);

                int upperFlow = 0;
                int middleFlow = 0;
                int lowerFlow = 0;

                // The high nibble of byte 4 picks the three flow flags: 1 gives middle, 2 middle
                // and lower, 3 lower, 4 upper and lower, 5 upper and middle, 6 upper, 7 all three.
                // Any other value leaves all three at their initial 0.
                switch (data[4 + offset] >> 4 & 15) {
                    case 1: {
                        lowerFlow = 0;
                        upperFlow = 0;
                        middleFlow = 1;
                        break;
                    }

                    case 2: {
                        middleFlow = 1;
                        lowerFlow = 1;
                        break;
                    }
                    case 3: {
                        upperFlow = 0;
                        middleFlow = 0;
                        lowerFlow = 1;
                        break;
                    }
                    case 4: {
                        upperFlow = 1;
                        lowerFlow = 1;
                        break;
                    }
                    case 5: {
                        lowerFlow = 0;
                        upperFlow = 1;
                        middleFlow = 1;
                        break;
                    }
                    case 6: {
                        middleFlow = 0;
                        lowerFlow = 0;
                        upperFlow = 1;
                        break;
                    }
                    case 7: {
                        lowerFlow = 1;
                        middleFlow = 1;
                        upperFlow = 1;
                        break;
                    }

                    default:
                        break;
                }

                CanbusUtil.updateValue(18, upperFlow);
                CanbusUtil.updateValue(19, middleFlow);
                CanbusUtil.updateValue(20, lowerFlow);
                CanbusUtil.updateValue(29, data[5 + offset] >> 0 & 3);
                CanbusUtil.updateValue(30, data[5 + offset] >> 4 & 3);
                CanbusUtil.updateValue(13, data[6 + offset] >> 0 & 1);
                CanbusUtil.updateValue(11, data[6 + offset] >> 1 & 1);
                CanbusUtil.updateValue(62, data[6 + offset] >> 2 & 1);
                CanbusUtil.updateValue(12, data[6 + offset] >> 3 & 1);
                CanbusUtil.updateValue(53, data[6 + offset] >> 4 & 1);
                CanbusUtil.updateValue(16, data[6 + offset] >> 6 & 1);
                CanbusUtil.updateValue(65, data[6 + offset] >> 7 & 1);
                // A byte of 255 sets the delay to 0; any other value v gives 600 + 10·v, so 20
                // gives 800.
                int radius = data[7 + offset] & 255;
                if (radius != 255) {
                    int delay = radius * 10;
                    MainControl.setDelay(600 + delay);
                } else {
                    MainControl.setDelay(0);
                }
                break;
            }
            case 41: {
                // With bit 7 of byte 3 set, byte 2 and the low nibble of byte 3 pass straight to
                // setAngle. Otherwise the 12-bit value from those same bits is subtracted from
                // 4096 and split into a low byte and the next nibble. For example, nibble 1 and
                // byte 0 give 256, then 3840, sent as 0 and 15; a raw value of 0 gives 4096, sent
                // as 0 and 0.
                if ((data[3 + offset] & 128) != 0) {
                    int b1 = data[3 + offset] & 15;
                    CanbusUtil.setAngle(data[2 + offset], b1, 0, 360);
                } else {
                    int rawAngle = data[3 + offset] << 8 & 3840 | data[2 + offset] & 255;
                    int b2 = 4096 - rawAngle;
                    int b3 = b2 >> 8 & 15;
                    CanbusUtil.setAngleInverted(b2 & 255, b3, true, 360);
                }
                break;
            }
        }
    }

    /**
     * Undoes each registration made in onInit and also applies CommandPackets.repeatTask through
     * CanbusKeys.
     */
    @Override
    public void onRelease() {
        ChannelTable.channelM.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.applyKeys(CommandPackets.repeatTask);
        CanbusUtil.removeFromQueueJ(clockSyncTask);
        ChannelTable.channelA.unregister(statusTask);
        EventBus.volumeChannel.unregister(statusTask);
        EventBus.modeChannel.unregister(statusTask);
        ChannelTable.channelO.unregister(deviceInfoTask);
        ChannelTable.channelP.unregister(deviceInfoTask);
        ChannelTable.channelQ.unregister(deviceInfoTask);
        BtNotifiers.phoneStateNotifier.unregister(displayTask);
        BtNotifiers.numberNotifier.unregister(displayTask);
        BtNotifiers.durationNotifier.unregister(timezoneTask);
    }

    /**
     * The mask is used as an index into CarConfig.flagValues, and only 0 to 115 get a reply with
     * that single stored value; any other mask sends nothing.
     */
    @Override
    public void registerCallbackWithMask(Request request, int mask, int arg) {
        if (mask >= 0) {
            if (mask < 116) {
                ModuleCallbackList.sendInts(request, mask, CarConfig.flagValues[mask]);
            }
        }
    }

    /**
     * Returns null for every id, so this module gives no state through queries.
     */
    @Override
    public ModuleData queryState(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
