/*
 * Links the head unit to a vehicle MCU over serial. It decodes incoming CAN frames into key
 * presses, climate levels and numbered parameters, and encodes navigation guidance, source/clock
 * status and text into outgoing MCU messages that start with 0xe3. onInit attaches runnables to
 * several event queues and registers a broadcast receiver for navigation updates, and onRelease
 * detaches the same objects. The receiver caches the latest guidance fields and calls sendDistance
 * only when one of them changed. parseFrame switches on the second byte of each frame, and
 * lastIndex and segIndex carry a held key from its press frame to its release frame.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;
import bus.BusSender;
import bus.ClimateState;
import core.AirControl;
import core.EventBus;
import core.SourceState;
import core.VoiceControl;
import media.SensorEvents;
import media.TimeState;
import mode.ModeState;
import app.core.SystemServices;
import player.MediaState;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import util.AppUtils;
import util.CanProtocol;

public class NavGuide extends BaseModule {

    /**
     * Indexed by iconCode in sendDistance. It has 29 entries, so only icon codes 0..28 produce a
     * guidance frame, and any other code sends nothing.
     */
    public static int[] segmentCodes = new int[]{1, 1, 7, 3,
            8, 2, 6, 4,
            6, 1, 9, 9,
            9, 9, 9, 14,
            9, 9, 9, 4,
            1, 9, 9, 9,
            9, 9, 9, 9,
            9};
    /**
     * statusMap index of the key last pressed through a 0x11 frame; set to 255 after its release
     * has been sent.
     */
    public int segIndex;
    /**
     * Unsigned type byte of the most recent 0x11 frame, matched against the first column of
     * statusMap.
     */
    public int cmdType;
    /**
     * Unsigned command byte of the most recent 0x21 frame, matched against the first column of
     * iconMap.
     */
    public int lastCmd;
    public NavReceiver receiver;
    /**
     * iconMap index of the key held through 0x21 frames; 255 means no key is held, and the release
     * path checks for it before sending.
     */
    public int lastIndex = 255;
    /**
     * Pairs of {frame type byte, key code}. parseFrame finds the first row whose first column
     * equals the type, then sends the second column with 0 on press and 1 on release.
     */
    public int[][] statusMap = {{0x01, 0x07}, {0x02, 0x08}, {0x03, 0x0c},
            {0x04, 0x0d}, {0x05, 0x12}, {0x06, 0x1a}, {0x08, 0x03},
            {0x09, 0x04}, {0x0b, 0x02}};
    /**
     * Pairs of {frame command byte, key code} for 0x21 frames. The (byte) casts leave these values
     * unchanged because all are below 0x80, so they still compare equal to the unsigned lastCmd.
     */
    public int[][] iconMap = {{0x01, 0x00}, {0x02, 0x03}, {0x03, 0x04},
            {0x09, 0x0c}, {0x20, 0x01}, {(byte) 0x2b, 0x05}, {(byte) 0x33, 0x15},
            {(byte) 0x3e, -1}, {(byte) 0x45, 0x07}, {(byte) 0x46, 0x08}};
    public String lastText = "";
    /**
     * Last road name forwarded. Starting as an empty string means the first non-null name that
     * differs from it is sent.
     */
    public String nextRoadName = "";
    /**
     * Distances, time, progress and icon are cached so the receiver can tell a real change from a
     * repeated broadcast.
     */
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int routeRemainTime = 0;
    public int routeProgress = 0;
    public int iconCode = 0;
    /**
     * Shifted into the top bit of the fourth payload byte in sendDistance. Every assignment in
     * this class sets it to 1.
     */
    public int guideState = 1;
    public int lastState = 255;

    @Override
    public void onInit() {
        // These settings are filled in before any queue registration, so the module is configured
        // by the time its runnables are attached.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.flagF = 1;
        this.settings.flagG = 0;
        this.settings.flagO = 1;
        this.settings.flagQ = 1;
        this.settings.flagI = 1;
        EventBus.eventBus.addRunnable(this.startRunnable, 1);
        CanbusFactory.addToQueueJ(this.timeRunnable);
        // navRunnable is attached to five queues, so the status/clock frame from sendNavInfo is
        // sent again whenever any of them runs it.
        EventBus.eventBus.addRunnable(this.navRunnable, 1);
        EventBus.channelA.addRunnable(this.navRunnable, 1);
        SensorEvents.sourceQueue.addRunnable(this.navRunnable, 1);
        SensorEvents.clockQueue.addRunnable(this.navRunnable, 1);
        EventBus.busQueue.addRunnable(this.navRunnable, 1);
        EventBus.timerQueue.addRunnable(this.statusRunnable, 1);
        // The receiver is kept in a field so onRelease can unregister the same instance that was
        // registered here.
        this.receiver = new NavReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.receiver, filter);
        // Sends one guidance frame from the initial field values (iconCode 0, guideState 1) before
        // any navigation broadcast has arrived.
        this.sendDistance();
    }

    @Override
    public void onRelease() {
        // Removes everything onInit attached. It also cancels timerRunnable, which startRunnable
        // may have posted.
        EventBus.eventBus.removeRunnable(this.startRunnable);
        BusSender.cancel(this.timerRunnable);
        CanbusFactory.removeFromQueueJ(this.timeRunnable);
        EventBus.eventBus.removeRunnable(this.navRunnable);
        EventBus.channelA.removeRunnable(this.navRunnable);
        SensorEvents.sourceQueue.removeRunnable(this.navRunnable);
        SensorEvents.clockQueue.removeRunnable(this.navRunnable);
        EventBus.busQueue.removeRunnable(this.navRunnable);
        EventBus.timerQueue.removeRunnable(this.statusRunnable);
        // The null check skips unregistering when onInit never created a receiver.
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
        }
    }

    /**
     * Runs from the timer queue. Only while the current source is 8 or 9 does it push
     * SourceState.navText to the MCU as a text frame of type 0x92.
     */
    public Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            if (SourceState.currentSource == 9 || SourceState.currentSource == 8) {
                NavGuide.this.sendByteText((byte) (0x92 & 0xff), SourceState.navText);
            }
        }
    };

    @Override
    public void sendValues(int flag, int[] intValues, float[] floatValues, String[] strValues) {
        // Flag 0 forwards two ints and flag 1 forwards four into fixed MCU headers. Flag 1029
        // rescales a touch point, and any other flag sends nothing.
        switch (flag) {
            case 0:
                SerialDeviceSetup.sendMcuData(0xe3, 0x02, 0x3d, intValues[0], intValues[1]);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(0xe3, 0x04, 0x6f, intValues[0], intValues[1], intValues[2], intValues[3]);
                break;
            case 1029:
                if (NavGuide.this.hasLength(intValues, 2)) {
                    // The screen coordinates are scaled to a 160 by 90 grid. With a width of 1280,
                    // x = 640 gives 640 * 160 / 1280 = 80, and with a height of 720, y = 360 gives
                    // 45.
                    final int x = intValues[1] * 160 / SystemServices.getWidth();
                    final int y = intValues[2] * 90 / SystemServices.getHeight();
                    // A first value of 0 sends 1 in the state byte and a value of 1 sends 0. Any
                    // other value sends nothing, and x and y go out as high byte then low byte.
                    if (intValues[0] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 6, 0x2c, 1, x >> 8 & 0xFF, x & 0xFF, y >> 8 & 0xFF, y & 0xFF, 0);
                    } else if (intValues[0] == 1) {
                        SerialDeviceSetup.sendMcuData(227, 6, 0x2c, 0, x >> 8 & 0xFF, x & 0xFF, y >> 8 & 0xFF, y & 0xFF, 0);
                    }
                }
                break;

            default:
                break;
        }

    }

    public Runnable navRunnable = new Runnable() {
        @Override
        public void run() {
            // Delegates to the static builder so every queue shares one frame layout.
            sendNavInfo();
        }
    };

    // Sends the 15-character source display text (space padded) to the MCU
    public static void sendNavInfo() {
        // Every position starts as a space (0x20), so any digit or mark not written below shows as
        // blank.
        final int[] gpsMsgs = new int[15];
        for (int i = 0; i < gpsMsgs.length; i++) {
            gpsMsgs[i] = 0x20;
        }
        // The first two bytes are a fixed header, and the third carries the code chosen by
        // getStatusCode.
        gpsMsgs[0] = 0x0d;
        gpsMsgs[1] = 0x91;
        gpsMsgs[2] = getStatusCode();
        switch (SourceState.currentSource) {
            case 8:
            case 9:
            case 10:
                // For sources 8, 9 and 10, position 3 becomes '0' only when screenMode is 0.
                // Otherwise the text stays blank after the header.
                if (SourceState.screenMode == 0) {
                    gpsMsgs[3] = '0';
                    break;
                }
                break;
            case 1:
                // This branch covers timeFormat 65536 to 65538. The hour fills positions 3 and 4,
                // for example hour 9 gives '0' and '9'.
                if (TimeState.timeFormat - 65536 == 0 || 1 == TimeState.timeFormat - 65536 || 2 == TimeState.timeFormat - 65536) {
                    gpsMsgs[3] = (byte) ((TimeState.hour & 0xff) / 10 + 48);
                    gpsMsgs[4] = (byte) ((TimeState.hour & 0xff) % 10 + 48);
                    if (TimeState.timeValue > 10000) {
                        // timeValue 12345 writes '1','2','3','.','4' into positions 10 to 14.
                        // Values of 10000 or less leave position 10 blank.
                        gpsMsgs[10] = (byte) (TimeState.timeValue % 100000 / 10000 + 48);
                    }
                    gpsMsgs[11] = (byte) (TimeState.timeValue % 10000 / 1000 + 48);
                    gpsMsgs[12] = (byte) (TimeState.timeValue % 1000 / 100 + 48);
                    gpsMsgs[13] = '.';
                    gpsMsgs[14] = (byte) (TimeState.timeValue % 100 / 10 + 48);
                } else {
                    // For any other timeFormat, the four low digits of timeValue fill positions 11
                    // to 14 with no decimal point. For example 1234 gives '1','2','3','4', and
                    // position 11 stays blank unless the value exceeds 1000.
                    gpsMsgs[3] = (byte) (TimeState.hour / 10 + 48);
                    gpsMsgs[4] = (byte) (TimeState.hour % 10 + 48);
                    if (TimeState.timeValue > 1000) {
                        gpsMsgs[11] = (byte) (TimeState.timeValue % 10000 / 1000 + 48);
                    }
                    gpsMsgs[12] = (byte) (TimeState.timeValue % 1000 / 100 + 48);
                    gpsMsgs[13] = (byte) (TimeState.timeValue % 100 / 10 + 48);
                    gpsMsgs[14] = (byte) (TimeState.timeValue % 10 + 48);
                }
                break;
        }
        // Prepends 0xe3, giving a 16-value message.
        final int[] buffer = new int[gpsMsgs.length + 1];
        buffer[0] = 0xe3;
        for (int i = 0; i < gpsMsgs.length; ++i) {
            // The (byte) cast keeps the low 8 bits as a signed value, so header 0x91 is passed as
            // -111 and status 133 as -123.
            buffer[i + 1] = (byte) gpsMsgs[i];
        }
        SerialDeviceSetup.sendMcuData(buffer);
    }

    public static int getStatusCode() {
        // The initial 2 survives only for source 1 with timeFormat 65537. Every other path assigns
        // its own code.
        int result = 2;
        switch (SourceState.currentSource) {
            case 13:
                result = 12;
                break;
            case 1:
                switch (TimeState.timeFormat) {
                    case 65536:
                        result = 1;
                        break;
                    case 65536 + 1:
                        break;
                    case 65536 + 2:
                        result = 3;
                        break;
                    case 0:
                        result = 4;
                        break;
                    case 1:
                        result = 5;
                        break;
                    default:
                        result = 0;
                        break;
                }
                break;
            case 2:
                result = 10;
                break;
            case 3:
                result = 133;
                break;
            case 4:
                // Source 4 gives 6 only when mediaFlag is 1. Otherwise it falls through and shares
                // code 13 with sources 8 to 10.
                if (MediaState.mediaFlag == 1) {
                    result = 6;
                    break;
                }
            case 8:
            case 9:
            case 10:
                result = 13;
                break;
            case 5:
                result = 12;
                break;
            case 6:
                result = 8;
                break;
            case 7:
                result = 11;
                break;
            default:
                result = 0;
                break;
        }
        // While navigation is active, 0x10 replaces whatever the source mapping chose.
        return SourceState.navActive == 1 ? 0b00010000 : result;
    }

    public Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads local wall-clock time and sends its hour and minute in a frame of type 0xcb.
            // All other payload bytes are zero.
            final Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            DateFormat.is24HourFormat(App.getInstance());
            SerialDeviceSetup.sendMcuData(0xe3, 0x0a, (byte) (0xcb & 0xff), 0, (byte) time.hour, (byte) time.minute, 0, 0, 0, 0, 0, 0, 0);
        }
    };

    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // Posts the countdown task and arms it with 5.
            BusSender.post(timerRunnable);
            countdown = 5;
        }
    };

    public int countdown = 0;
    public Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run decrements the counter. From 5, runs one to four leave it at 4, 3, 2, 1,
            // and the fifth run reaches 0, cancels the task and restores 5 for the next start.
            NavGuide.this.countdown--;
            if (NavGuide.this.countdown > 0) {
                final int accOn = SourceState.accOn;
            } else {
                BusSender.cancel(timerRunnable);
                countdown = 5;
            }
        }
    };

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Every frame needs at least a header byte and a command byte at offset+1. Each case then
        // checks its own span with hasBytes and ignores a frame that is too short.
        if (data == null || offset < 0 || !hasBytes(data, offset, 2)) {
            return;
        }
        switch (data[offset + 1]) {
            case (byte) 0xF0:
                if (length < 2 || !hasBytes(data, offset, length)) {
                    break;
                }
                // The bytes after the two-byte header become the display name, decoded with the
                // platform default charset.
                String str = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(str);
                break;
            case 0x21:
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                lastCmd = data[offset + 2] & 0xff;
                byte value = data[offset + 3];
                int i;
                // If nothing matches, the loop leaves i equal to iconMap.length, which the press
                // path treats as no key.
                for (i = 0; i < iconMap.length; ++i) {
                    if (lastCmd == iconMap[i][0]) {
                        if (lastCmd != 0) {
                            lastIndex = i;
                        }
                        break;
                    }
                }
                // 0x3e maps to -1 in iconMap, so it never goes through sendKey. Value 1 brings
                // com.valdetra.carlink to the front unless it already is.
                if (lastCmd != 0x3e) {
                    // A nonzero value is a press and sends the mapped key with 0. A zero value
                    // releases the key recorded in lastIndex. For example, command 0x02 with value
                    // 1 sends key 3 with 0, and a following 0x02 frame with value 0 sends key 3
                    // with 1 and resets lastIndex to 255.
                    if ((value & 0xff) != 0) {
                        if (i < iconMap.length) {
                            BusSender.sendKey(iconMap[i][1], 0);
                        }
                    } else {
                        if (lastIndex < iconMap.length && lastIndex != 255) {
                            BusSender.sendKey(iconMap[lastIndex][1], 1);
                        }
                        lastIndex = 255;
                    }
                } else {
                    if ((value & 0xff) == 1 && !AppUtils.isTopPackage("com.valdetra.carlink")) {
                        AppUtils.launchPackage("com.valdetra.carlink");
                    }
                }
                break;
            case 0x41:
                if (!hasBytes(data, offset, 10)) {
                    break;
                }
                // Payload bytes 2 to 5 are converted by encodeTempRange into the four levels in
                // the order left, right, rear, defrost.
                AirControl.setLeftLevel(ClimateState.encodeTempRange(data[offset + 2] & 0xff));
                AirControl.setRightLevel(ClimateState.encodeTempRange(data[offset + 3] & 0xff));
                AirControl.setRearLevel(ClimateState.encodeTempRange(data[offset + 4] & 0xff));
                AirControl.setDefrostLevel(ClimateState.encodeTempRange(data[offset + 5] & 0xff));
                int a = data[offset + 6] & 0xff;
                int b = data[offset + 6] & 0xff;
                int c = data[offset + 9] & 0xff;
                int d = data[offset + 9] & 0xff;
                // All four key bytes at 0xff turn sync off. Otherwise a change from the stored
                // keys, while navigation is inactive, turns sync on, sets countdownK to 4 and
                // posts the climate countdown task.
                if (a == 0xff && b == 0xff && c == 0xff && d == 0xff) {
                    AirControl.setSyncState(0);
                } else {
                    if ((ClimateState.lastKeyA != a || ClimateState.lastKeyB != b
                            || ClimateState.lastKeyC != c || ClimateState.lastKeyD != d)
                            && SourceState.navActive == 0) {
                        AirControl.setSyncState(1);
                        ClimateState.countdownK = 4;
                        BusSender.post(ClimateState.countdownTask);
                    }
                }
                // The keys are stored whether or not sync changed, so the next frame is compared
                // with this one.
                ClimateState.lastKeyA = a;
                ClimateState.lastKeyB = b;
                ClimateState.lastKeyC = c;
                ClimateState.lastKeyD = d;

                AirControl.setFanModeA(ClimateState.encodeModeSetting(data[offset + 6] & 0xff));
                AirControl.setFanModeB(ClimateState.encodeModeSetting(data[offset + 6] & 0xff));
                AirControl.setFanModeC(ClimateState.encodeModeSetting(data[offset + 9] & 0xff));
                AirControl.setFanModeD(ClimateState.encodeModeSetting(data[offset + 9] & 0xff));
                break;
            case 0x48:
                if (!hasBytes(data, offset, 10)) {
                    break;
                }
                // Payload bytes 2 to 9 map in order to parameters 103 to 110 as unsigned values.
                CanbusFactory.sendParam(103, data[offset + 2] & 0xff);
                CanbusFactory.sendParam(104, data[offset + 3] & 0xff);
                CanbusFactory.sendParam(105, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(106, data[offset + 5] & 0xff);
                CanbusFactory.sendParam(107, data[offset + 6] & 0xff);
                CanbusFactory.sendParam(108, data[offset + 7] & 0xff);
                CanbusFactory.sendParam(109, data[offset + 8] & 0xff);
                CanbusFactory.sendParam(110, data[offset + 9] & 0xff);
                break;
            case 0x61:
                if (!hasBytes(data, offset, 5)) {
                    break;
                }
                // Shifting a signed byte and then masking still gives the right bit. For byte 0x90
                // (-112), >> 7 gives -1 and & 1 gives 1.
                CanbusFactory.sendParam(111, new int[]{(data[offset + 2] >> 7) & 0b00000001});
                CanbusFactory.sendParam(112, (data[offset + 2] >> 6) & 0b00000001);
                CanbusFactory.sendParam(113, (data[offset + 2] >> 5) & 0b00000001);
                CanbusFactory.sendParam(114, (data[offset + 2] >> 4) & 0b00000001);
                CanbusFactory.sendParam(115, new int[]{(data[offset + 3] >> 7) & 0b00000001});
                // Byte 3 bits 5 to 3 form a 0..7 field for parameter 117. Byte 4 bits 7 to 5 form
                // a 0..7 field for 118, and bit 4 goes to 119.
                CanbusFactory.sendParam(117, (data[offset + 3] >> 3) & 0b00000111);
                CanbusFactory.sendParam(118, new int[]{(data[offset + 4] >> 5) & 0b00000111});
                CanbusFactory.sendParam(119, (data[offset + 4] >> 4) & 0b00000001);
                break;
            case 0x11:
                if (!hasBytes(data, offset, 10)) {
                    break;
                }
                byte typeByte = data[offset + 4];
                byte valueByte = data[offset + 5];
                // The key type comes from offset+4 and its value from offset+5, but the frame must
                // still reach offset+9 because the angle bytes are read at the end.
                cmdType = typeByte & 0xff;
                int j;
                for (j = 0; j < statusMap.length; ++j) {
                    if (cmdType == statusMap[j][0]) {
                        if (cmdType != 0) {
                            segIndex = j;
                        }
                        break;
                    }
                }
                // For types other than 6, value 1 presses and value 0 releases the key saved in
                // segIndex, and any other value sends no key. For example, type 0x03 with value 1
                // sends key 0x0c with 0 and leaves segIndex at 2.
                if (cmdType != 6) {
                    int v = valueByte & 0xff;
                    if (v == 1) {
                        if (j < statusMap.length) {
                            BusSender.sendKey(statusMap[j][1], 0);
                        }
                    } else if (v == 0) {
                        if (segIndex < statusMap.length && segIndex != 255) {
                            BusSender.sendKey(statusMap[segIndex][1], 1);
                        }
                        segIndex = 255;
                    }
                } else {
                    // Type 6 with value 1 sends a full press-and-release pair: key 26 while voice
                    // control is active or modeCode is 3 to 5, and key 12 otherwise.
                    if ((valueByte & 0xff) == 1) {
                        if (VoiceControl.getInstance().isActive()) {
                            BusSender.sendKey(26, 0);
                            BusSender.sendKey(26, 1);
                        } else {
                            switch (ModeState.modeCode) {
                                case 3:
                                case 4:
                                case 5:
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                    break;
                                default:
                                    BusSender.sendKey(12, 0);
                                    BusSender.sendKey(12, 1);
                                    break;
                            }
                        }
                    }
                }
                // Runs for every 0x11 frame that passes the length check, whatever happened with
                // the key, using bytes 9 and 8 in that order.
                CanbusFactory.sendSteerAngleSigned16((data[offset + 9] & 0xff), (data[offset + 8] & 0xff), true, 540);
                break;
            case 0x12:
                if (!hasBytes(data, offset, 5)) {
                    break;
                }
                // reverseFlag swaps which of bits 7 and 6 of byte 4 feed parameters 1 and 2. Bits
                // 5, 4, 3 and 2 always feed parameters 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, data[offset + 4] >> 7 & 0b00000001);
                    CanbusFactory.sendParam(2, data[offset + 4] >> 6 & 0b00000001);
                } else {
                    CanbusFactory.sendParam(1, data[offset + 4] >> 6 & 0b00000001);
                    CanbusFactory.sendParam(2, data[offset + 4] >> 7 & 0b00000001);
                }
                CanbusFactory.sendParam(3, data[offset + 4] >> 5 & 0b00000001);
                CanbusFactory.sendParam(4, data[offset + 4] >> 4 & 0b00000001);
                CanbusFactory.sendParam(5, data[offset + 4] >> 3 & 0b00000001);
                CanbusFactory.sendParam(0, data[offset + 4] >> 2 & 0b00000001);
                break;
            case 0x31:
                if (!hasBytes(data, offset, 9)) {
                    break;
                }
                byte b0 = data[offset + 2];
                byte b1 = data[offset + 3];
                byte b2 = data[offset + 4];
                byte b3 = data[offset + 6];
                byte b4 = data[offset + 7];
                CanbusFactory.sendParam(0x0a, (b0 >> 6) & 0b00000001);
                CanbusFactory.sendParam(0x0d, (b0 >> 3) & 0b00000001);
                CanbusFactory.sendParam(0x0b, (b1 >> 6) & 0b00000001);
                CanbusFactory.sendParam(0x0c, (b1 >> 4) & 0b00000001);
                CanbusFactory.sendParam(0x10, (b2 >> 5) & 0b00000001);
                CanbusFactory.sendParam(0x41, (b2 >> 4) & 0b00000001);
                // Bits 1-0 and 3-2 of b2 are two-bit fields with values 0..3.
                CanbusFactory.sendParam(0x1d, (b2 >> 0) & 0b00000011);
                CanbusFactory.sendParam(0x1e, (b2 >> 2) & 0b00000011);

                // b3 is signed, so any byte of 0x80 or above lands in the default case with all
                // three flags cleared.
                switch (b3) {
                    case 3:
                        CanbusFactory.sendParam(0x12, 0);
                        CanbusFactory.sendParam(0x13, 0);
                        CanbusFactory.sendParam(0x14, 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(0x12, 0);
                        CanbusFactory.sendParam(0x13, 1);
                        CanbusFactory.sendParam(0x14, 1);
                        break;
                    case 6:
                        CanbusFactory.sendParam(0x12, 0);
                        CanbusFactory.sendParam(0x13, 1);
                        CanbusFactory.sendParam(0x14, 0);
                        break;
                    case 12:
                        CanbusFactory.sendParam(0x12, 1);
                        CanbusFactory.sendParam(0x13, 0);
                        CanbusFactory.sendParam(0x14, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(0x12, 0);
                        CanbusFactory.sendParam(0x13, 0);
                        CanbusFactory.sendParam(0x14, 0);
                        break;
                }
                CanbusFactory.sendParam(0x15, b4 & 0xFF);
                // 0xfe and 0xff are passed on as -2 and -3. Every other byte is passed as its
                // unsigned value.
                if ((data[offset + 8] & 0xff) == 0xfe) {
                    CanbusFactory.sendParam(0x1b, -2);
                } else if ((data[offset + 8] & 0xff) == 0xff) {
                    CanbusFactory.sendParam(0x1b, -3);
                } else {
                    CanbusFactory.sendParam(0x1b, data[offset + 8] & 0xff);
                }
                break;
            case 0x32:
                // This case reads up to offset+15, so sixteen bytes are required.
                if (!hasBytes(data, offset, 16)) {
                    break;
                }
                int Left = data[offset + 4] & 0xFF;
                int Right = data[offset + 5] & 0xFF;
                int Left2 = data[offset + 6] & 0xFF;
                int Right2 = data[offset + 7] & 0xFF;
                // Bytes 4 and 5 are joined big-endian, so 0x01 and 0x2c give 300.
                CanbusFactory.sendParam(0x408, Left << 8 | Right);
                int combined = Left2 << 8 | Right2;
                CanbusFactory.sendParam(0x407, new int[]{combined});
                // The same 16-bit value from bytes 6 and 7 is also dispatched to the registered
                // callbacks under code 1049.
                CanProtocol.dispatch(CanBusState.callbacks, 1049, new int[]{1, combined}, null, null);

                CanbusFactory.sendParam(0x62, data[offset + 3] & 0xFF);

                // & 0xFF00 drops the sign extension of the shifted byte. For example, 0x80 (-128)
                // << 8 is -32768, and the mask turns it into 0x8000.
                CanbusFactory.sendParam(0x63, (data[offset + 8] << 8 & 0xFF00) | (data[offset + 9] & 0x00FF));
                CanbusFactory.sendParam(0x64, (data[offset + 10] << 8 & 0xFF00) | (data[offset + 11] & 0x00FF));

                // Bytes 12 to 14 are joined into one unsigned 24-bit value.
                CanbusFactory.sendParam(0x65, (data[offset + 12] << 16 & 0xFF0000) | (0x00FF00 & (data[offset + 13] << 8)) | (data[offset + 14] & 0x00FF));

                CanbusFactory.sendParam(0x66, (data[offset + 15] & 0xFF));

                break;
        }
    }


    private static boolean hasBytes(byte[] data, int offset, int count) {
        // Written as offset <= length - count rather than offset + count <= length so a large
        // count cannot overflow. With length 10 and offset 0, count 10 passes and count 11 fails.
        // A negative offset is rejected by the caller.
        return count >= 0 && offset <= data.length - count;
    }

    @Override
    public void registerCallbackWithMask(Request request, int callbackMask, int extra) {
        // Only masks 0 to 119 are answered, with the stored slot values. Any other mask sends no
        // reply.
        if (callbackMask >= 0 && callbackMask < 120) {
            CanProtocol.sendInts(request, callbackMask, CanBusState.slotValues[callbackMask]);
        }
    }

    @Override
    public ModuleData queryState(int command, int[] intParams, float[] floatParams, String[] strParams) {
        // No query is answered by this module, and callers always receive null.
        return null;
    }

    /**
     * An inner class, so each broadcast updates this module's guidance fields directly.
     */
    public class NavReceiver extends BroadcastReceiver {

        public NavReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();
            // Only the one navigation action with a non-null extras bundle is handled. A missing
            // int extra reads as Bundle's default of 0.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                // Any exception from reading the extras is printed here instead of propagating out
                // of onReceive.
                try {
                    boolean k = false;
                    // For KEY_TYPE 10019, states 2, 8 to 12 and 39 mark a resend with guideState
                    // 1. Every other state changes nothing.
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        final int i = extras.getInt("EXTRA_STATE");
                        if (i != 39) {
                            if (i != 2) {
                                switch (i) {
                                    default:
                                        break;
                                    case 8:
                                    case 10:
                                        k = true;
                                        guideState = 1;
                                        break;
                                    case 9:
                                    case 11:
                                    case 12:
                                        k = true;
                                        guideState = 1;
                                        break;
                                }
                            } else {
                                k = true;
                                guideState = 1;
                            }
                        } else {
                            k = true;
                            guideState = 1;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        // A null road name is skipped. Otherwise a name that differs is stored and
                        // sent as a text frame of type 0xe5.
                        if (!NavGuide.this.nextRoadName.equals(extras.getString("NEXT_ROAD_NAME")) && extras.getString("NEXT_ROAD_NAME") != null) {
                            // This logs the previous name, because the field is replaced on the
                            // next line.
                            Log.d("LG", "NEXT_ROAD_NAME = " + nextRoadName);
                            nextRoadName = extras.getString("NEXT_ROAD_NAME");
                            NavGuide.this.sendTypedText(0xe5, nextRoadName);
                        }
                        if (NavGuide.this.segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
                            NavGuide.this.segRemainDis = extras.getInt("SEG_REMAIN_DIS");
                            k = true;
                        }
                        if (NavGuide.this.routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
                            NavGuide.this.routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
                            // guideState is raised here only if it was 0, the remaining route is
                            // over 100 and ACC is on.
                            if (NavGuide.this.guideState == 0 && NavGuide.this.routeRemainDis > 0x64 && SourceState.accOn == 1) {
                                NavGuide.this.guideState = 1;
                            }
                            final int allDis = extras.getInt("ROUTE_ALL_DIS");
                            if (allDis != 0) {
                                // Progress is the covered share in percent, for example (5000 -
                                // 1250) * 100 / 5000 = 75. A total of 0 skips the division and
                                // keeps the old progress.
                                NavGuide.this.routeProgress = (allDis - extras.getInt("ROUTE_REMAIN_DIS")) * 0x64 / allDis;
                            }
                            k = true;
                        }
                        if (NavGuide.this.routeRemainTime != extras.getInt("ROUTE_REMAIN_TIME")) {
                            NavGuide.this.routeRemainTime = extras.getInt("ROUTE_REMAIN_TIME");
                            k = true;
                        }
                        if (NavGuide.this.iconCode != extras.getInt("ICON")) {
                            NavGuide.this.iconCode = extras.getInt("ICON");
                            if (iconCode >= 0x2) {
                                NavGuide.this.guideState = 1;
                            }
                            k = true;
                        }
                    }
                    // At most one guidance frame goes out per broadcast, however many fields
                    // changed.
                    if (k) {
                        NavGuide.this.sendDistance();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void sendDistance() {
        // Icon codes outside segmentCodes send nothing, which keeps the table lookup in range.
        if (iconCode < 0 || iconCode >= segmentCodes.length) {
            return;
        }
        // The distance is multiplied by 10, and anything above 10000 is divided by 1000 with unit
        // 1. segRemainDis 500 gives 5000 with unit 0, and 1500 gives 15000 and then 15 with unit
        // 1.
        int dis = segRemainDis * 0xa;
        int unit = 0;
        if (dis > 0x2710) {
            dis /= 0x3e8;
            unit = 1;
        }
        // guideState 1 becomes 0x80 in its byte. The distance goes out as four big-endian bytes,
        // and the icon is translated through segmentCodes.
        SerialDeviceSetup.sendMcuData(0xe3, 0x13, 0xe4, (byte) (guideState << 7 & 0xff), 0, dis >> 24 & 0xff, dis >> 16 & 0xff, dis >> 8 & 0xff, dis & 0xff, unit, 0, 0, 0, 0, 0, 0, 0, 0, 0, segmentCodes[iconCode], 0, 0);
    }

    public final void sendTypedText(int type, String str) {
        if (str == null) {
            str = "";
        }
        // The 35 slots hold a 3-value header, 15 characters of two bytes each and two trailing
        // zeros. A null or short string leaves the unused slots at 0.
        final int[] msgs = new int[35];
        msgs[0] = 0xe3;
        msgs[1] = 0x20;
        msgs[2] = type;
        int min = 0xf;
        if (str.length() <= 0xf) {
            min = str.length();
        }
        for (int i = 0; i < min; ++i) {
            // Each character is written as two bytes, high first, so "A" becomes 0x00, 0x41.
            // Characters beyond the fifteenth are dropped.
            final int codepoint = str.codePointAt(i);
            msgs[3 + (i << 1)] = codepoint >> 8 & 0xff;
            msgs[4 + (i << 1)] = codepoint & 0xff;
        }
        SerialDeviceSetup.sendMcuData(msgs);
    }

    public final void sendByteText(byte type, String str) {
        if (str == null) {
            str = "";
        }
        final int[] msgs = new int[35];
        msgs[0] = 0xe3;
        msgs[1] = 0x20;
        // The same layout as sendTypedText, except that the byte type is widened with its sign, so
        // a value above 0x7f is stored as a negative int.
        msgs[2] = type;
        int min = 0xf;
        if (str.length() <= 0xf) {
            min = str.length();
        }
        for (int i = 0; i < min; ++i) {
            final int codepoint = str.codePointAt(i);
            msgs[3 + (i << 1)] = codepoint >> 8 & 0xff;
            msgs[4 + (i << 1)] = codepoint & 0xff;
        }
        SerialDeviceSetup.sendMcuData(msgs);
    }
}
