/*
 * Turns incoming bus frames into key events, parameter updates and climate display values, and
 * sends packets back to the MCU through CanSender.SerialDeviceSetup. parseFrame switches on the
 * frame type byte at base + 1 and reads its payload from base + 2 onward. sendValues turns
 * requests from the UI side into outgoing packets. onInit queues timeTask and registers resetTask
 * on the event bus, and onRelease undoes both and also cancels sendTask. resetTask clears the two
 * knob levels and posts sendTask, which sends a packet picked by the current source until
 * syncCounter runs out.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ipc.CanbusMessages;
import app.canbus2.ControlHub;
import app.util.AudioControl;
import protocol.CanSender;

public class CanbusHandler18 extends BaseModule {

    /**
     * Row of codeTable for the key now held down; set on a frame 17 press and reset to 255 after
     * its release is sent, so a later release frame with no press before it sends nothing.
     */
    public int codeIndex;
    public int mode;
    public int code = 0;
    /**
     * Pairs of {raw key code from frame 17, key value passed to ControlHub.CanbusKeys.sendKey},
     * searched in order with the first match winning; two raw codes may share one key value.
     */
    public int[][] codeTable = {
            { 1, 7 },
            { 2, 8 },
            { 3, 12 },
            { 5, 18 },
            { 6, 26 },
            { 8, 3 },
            { 9, 4 },
            { 11, 2 },
            { 12, 2 }
    };
    /**
     * Row of modeTable for the mode key now held down, handled by frame 33 the same way codeIndex
     * is by frame 17, with 255 meaning none.
     */
    public int modeIndex = 0;
    /**
     * Pairs of {raw mode byte from frame 33, key value sent}, searched linearly like codeTable.
     */
    public int[][] modeTable = {
            { 1, 0 },
            { 2, 3 },
            { 3, 4 },
            { 6, 6 },
            { 9, 12 },
            { 32, 1 },
            { 36, 54 },
            { 37, 1 },
            { 40, 18 },
            { 47, 9 },
            { 51, 21 },
            { 55, 55 },
            { 57, 25 }
    };
    /**
     * Last level seen for frame 34 sub-type 1 (lastLevelA) and sub-types 2 and 3 (lastLevelB);
     * each new level is turned into as many key steps as it differs from these.
     */
    public int lastLevelA = 0;
    public int lastLevelB = 0;
    /**
     * Counts down the runs of sendTask; it starts at 5 and is set back to 5 when sendTask finishes
     * and when resetTask fires.
     */
    public int syncCounter = 0;
    /**
     * Registered with the event bus under 1 in onInit; it clears both knob levels so the next
     * frame 34 is counted from zero, then posts sendTask.
     */
    public Runnable resetTask = new Runnable() {

        @Override

        public void run() {
            CanbusHandler18.this.lastLevelA = 0;
            CanbusHandler18.this.lastLevelB = 0;
            ControlHub.CanbusKeys.postTask(CanbusHandler18.this.sendTask);
            // Restoring the counter here makes each reset give sendTask a full count, even if an
            // earlier run was cut short.
            CanbusHandler18.this.syncCounter = 5;
        }
    };
    public Runnable sendTask = new Runnable() {

        @Override

        public void run() {
            CanbusHandler18 canbusHandler18 = CanbusHandler18.this;
            // The counter is decremented before the test, so from 5 the runs at 4, 3, 2 and 1 may
            // send a packet and the run that reaches 0 stops the task.
            canbusHandler18.syncCounter--;
            if (CanbusHandler18.this.syncCounter > 0) {
                // Nothing is sent unless syncMode is 1, but the count still runs down, so the task
                // ends on schedule either way.
                if (AppContext.SourceState.syncMode == 1) {
                    // The source picks the fourth argument: 6 or 7 for the two pairs of sources, 5
                    // for the next pair, 4 for the last; any other source sends nothing.
                    switch (CanBusState.lastSource) {
                        case 4391356:
                        case 4456892:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 6, 31);
                            return;
                        case 4522428:
                        case 4587964:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 7, 31);
                            return;
                        case 5636539:
                        case 5702075:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 5, 31);
                            return;
                        case 1114555:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 4, 31);
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            // Removing the task and restoring 5 leaves it ready for the next reset.
            ControlHub.CanbusKeys.removeTask(CanbusHandler18.this.sendTask);
            CanbusHandler18.this.syncCounter = 5;
        }
    };
    /**
     * Sends the clock to the MCU, but only when the 10-second slot or the 24-hour setting differs
     * from the last send, so many runs inside one slot give one packet.
     */
    public Runnable timeTask = new Runnable() {

        @Override

        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Whole 10-second steps since the epoch; for example 1,234,567 ms gives slot 123, and
            // every time up to 1,239,999 ms gives the same slot.
            long timeSlot = time.toMillis(false) / 10000;
            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
            int format24 = is24 ? 1 : 0;
            if (CanbusHandler18.this.lastTimeSlot != timeSlot || CanbusHandler18.this.lastFormat24 != format24) {
                CanbusHandler18.this.lastTimeSlot = timeSlot;
                CanbusHandler18.this.lastFormat24 = format24;
                // Hour and minute come from the local-time Time object; the 24-hour flag goes in
                // as 1 or 0.
                CanSender.SerialDeviceSetup.sendMcuData(227, 10, -53, 0, (byte) time.hour, (byte) time.minute, 0, 0, is24 ? 1 : 0, 0, 0, 0, 0);
            }
        }
    };
    /**
     * The -1 start values differ from any slot of the current time and from the 0 or 1 format
     * flag, so the first run of timeTask always sends.
     */
    public long lastTimeSlot = -1;
    public int lastFormat24 = -1;

    @Override

    public void onInit() {
        this.settings.packageNames = new String[] {
                "com.valdetra.canbus"
        };
        this.settings.activeFlag = 1;
        this.settings.visibleFlag = 1;
        this.settings.readyFlag = 1;
        this.settings.statusFlag = 0;
        this.settings.reserveFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.optionFlag = 0;
        this.settings.variantFlag = 0;
        // timeTask is queued here and removed with removeFromQueueJ in onRelease; the two calls
        // must stay paired.
        CanbusFactory.addToQueueJ(this.timeTask);
        AppContext.EventBus.notifier.register(this.resetTask, 1);
        // variantFlag becomes 1 only for the first four sources, the same ones that sendTask maps
        // to arguments 6 and 7; for all others it keeps the 0 set above.
        switch (CanBusState.lastSource) {
            case 4391356:
            case 4456892:
            case 4522428:
            case 4587964:
                this.settings.variantFlag = 1;
                break;
        }
    }

    @Override

    public void sendValues(int what, int[] codeValues, float[] floatValues, String[] stringValues) {
        switch (what) {
            case 0:
                if (!CanbusFactory.hasMinLength(codeValues, 2)) {
                    return;
                }
                CanSender.SerialDeviceSetup.sendMcuData(227, 2, 61, codeValues[0], codeValues[1]);
                return;
            case 1:
                if (!CanbusFactory.hasMinLength(codeValues, 2)) {
                    return;
                }
                CanSender.SerialDeviceSetup.sendMcuData(227, 2, 253, codeValues[0], codeValues[1]);
                return;
            case 2:
                if (codeValues == null || codeValues.length < 2) {
                    return;
                }
                CanSender.SerialDeviceSetup.sendMcuData(227, 2, -116, codeValues[0], codeValues[1]);
                return;
            case 1005:
                if (codeValues == null || codeValues.length < 1) {
                    return;
                }
                int mask = 255;
                // Only the low byte counts, so 256 acts as 0; low bytes 0 to 3 map to final
                // arguments 4 to 7, and any other byte sends nothing.
                switch (codeValues[0] & mask) {
                    case 0:
                        CanSender.SerialDeviceSetup.sendMcuData(227, 2, -3, 3, 4);
                        return;
                    case 1:
                        CanSender.SerialDeviceSetup.sendMcuData(227, 2, -3, 3, 5);
                        return;
                    case 2:
                        CanSender.SerialDeviceSetup.sendMcuData(227, 2, -3, 3, 6);
                        return;
                    case 3:
                        CanSender.SerialDeviceSetup.sendMcuData(227, 2, -3, 3, 7);
                        return;
                }
                return;
            case 1029:
                if (!hasValues(codeValues, 2)) {
                    return;
                }
                // Scales a screen point into an 800 by 480 grid; at 1280 by 720, x 640 becomes 400
                // and y 360 becomes 240, then each is split into a high and a low byte, so 400
                // goes as 1 and 144.
                int x = codeValues[1] * 800 / AppContext.SystemServices.getWidth();
                int y = codeValues[2] * 480 / AppContext.SystemServices.getHeight();
                // codeValues[0] of 0 sends the point with flag 1, 1 sends it with flag 0, and any
                // other value sends nothing.
                if (codeValues[0] == 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 6, 0x2C, 1, x >> 8 & 255, x & 255, y >> 8 & 255, y & 255, 0);
                    return;
                }
                if (codeValues[0] != 1) {
                    return;
                }
                CanSender.SerialDeviceSetup.sendMcuData(227, 6, 0x2C, 0, x >> 8 & 255, x & 255, y >> 8 & 255, y & 255, 0);
                return;
        }
    }

    @Override

    public CanbusMessages.ModuleData queryState(int what, int[] codeValues, float[] floatValues, String[] stringValues) {
        // Returns no state for any request.
        return null;
    }

    @Override

    public void parseFrame(byte[] data, int base, int length) {
        // The frame type byte is signed, so types above 127 appear below as negative case labels
        // such as -24, -121 and -16.
        switch (data[base + 1]) {
            // Key frame: byte 4 is the key code and byte 5 the status, 1 for press and 0 for
            // release.
            case 17: {
                byte canCode = data[base + 4];
                byte canStatus = data[base + 5];
                code = canCode & 255;
                int i = 0;
                // Stops at the first matching row, or with i equal to the table length when none
                // matches; codeIndex changes only on a match.
                while (true) {
                    if (i >= codeTable.length) {
                        break;
                    }
                    if (code != codeTable[i][0]) {
                        i++;
                    } else if (code != 0) {
                        codeIndex = i;
                        break;
                    } else {
                        break;
                    }
                }
                // A press sends the matched key with 0; a release sends the key of the remembered
                // row with 1, so the release matches the earlier press even when the release frame
                // carries another code.
                switch (canStatus & 255) {
                    case 1:
                        if (i < codeTable.length) {
                            ControlHub.CanbusKeys.sendKey(codeTable[i][1], 0);
                        }
                        break;
                    case 0:
                        if (codeIndex < codeTable.length && codeIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(codeTable[codeIndex][1], 1);
                        }
                        codeIndex = 255;
                        break;
                }
                // Runs for every frame 17, whatever the key status, passing bytes 9 and 8 with
                // true and 540.
                CanbusFactory.sendSteerAngleSigned16(data[base + 9], data[base + 8], true, 540);
                break;
            }

            // For byte 4 = 0xA0, bit 7 is 1 and bit 6 is 0, so params 1 and 2 get 1 and 0 when
            // reverseFlag is 0 and 0 and 1 otherwise.
            case 18:
                byte tmp = data[base + 4];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, tmp >> 7 & 1);
                    CanbusFactory.sendParam(2, tmp >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, tmp >> 6 & 1);
                    CanbusFactory.sendParam(2, tmp >> 7 & 1);
                }
                CanbusFactory.sendParam(3, tmp >> 5 & 1);
                CanbusFactory.sendParam(4, tmp >> 4 & 1);
                CanbusFactory.sendParam(5, tmp >> 3 & 1);
                CanbusFactory.sendParam(113, data[base + 2] & 255);
                CanbusFactory.sendParam(114, data[base + 3] & 255);
                break;
            case 26:
                // Bit 1 of byte 2 gates the two low bits of byte 4, and bit 5 gates bit 1 of byte
                // 3; the two parts are handled independently.
                if ((data[base + 2] >> 1 & 1) == 1) {
                    byte modeRaw = data[base + 4];
                    // Moves byte 4 bit 0 to 0x08, bit 1 to 0x10 and the low bit of modeBit to
                    // 0x40; byte 4 = 3 with modeBit 1 gives 0x58.
                    int momentaryMask = (((modeRaw >> 0) & 1) << 3) & 0x08
                            | (((modeRaw >> 1) & 1) << 4) & 0x10
                            | (AppContext.SourceState.modeBit << 6) & 0x40;
                    AudioControl.ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[] { 11, momentaryMask }, null, null);
                    ControlHub.CommandPackets.updateStates((data[base + 4] >> 0) & 1, (data[base + 4] >> 1) & 1, 0);
                }
                if ((data[base + 2] >> 5 & 1) == 1) {
                    CanbusFactory.setArmBackCar(data[base + 3] >> 1 & 1);
                }
                break;
            // Byte 2 picks the knob: sub-type 1 steps keys 7 and 8 against lastLevelA, sub-types 2
            // and 3 share lastLevelB and keys 31 and 30.
            case 34:
                byte ttt = data[base + 2];
                switch (ttt) {
                    case 1:
                        // The level is a signed byte, so raw values above 127 are read as
                        // negatives.
                        int canLevel = data[base + 3];
                        if (canLevel != lastLevelA) {
                            // From 2 to 5 this sends three sendKey(7, 0) calls and then one
                            // sendKey(7, 1); from 5 to 3 it sends two sendKey(8, 0) calls and one
                            // sendKey(8, 1).
                            if (canLevel > lastLevelA) {
                                for (int i = 0; i < canLevel - lastLevelA; i++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            } else if (canLevel < lastLevelA) {
                                for (int i = 0; i < lastLevelA - canLevel; i++) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                            }
                            lastLevelA = canLevel;
                        }
                        break;
                    case 2:
                    case 3:
                        canLevel = data[base + 3];
                        if (canLevel != lastLevelB) {
                            if (canLevel > lastLevelB) {
                                for (int i = 0; i < canLevel - lastLevelB; i++) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(31, 1);
                            } else if (canLevel < lastLevelB) {
                                for (int i = 0; i < lastLevelB - canLevel; i++) {
                                    ControlHub.CanbusKeys.sendKey(30, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(30, 1);
                            }
                            lastLevelB = canLevel;
                        }
                        break;
                }
                break;

            // Mode keys follow the same press and release logic as frame 17, with byte 2 as the
            // mode code, byte 3 as the status and modeTable as the lookup.
            case 33: {
                byte canMode = data[base + 3];
                mode = data[base + 2] & 255;
                int i = 0;
                while (true) {
                    if (i >= modeTable.length) {
                        break;
                    }
                    if (mode != modeTable[i][0]) {
                        i++;
                    } else if (mode != 0) {
                        modeIndex = i;
                        break;
                    } else {
                        break;
                    }
                }
                switch (canMode & 255) {
                    case 1:
                        if (i < modeTable.length) {
                            ControlHub.CanbusKeys.sendKey(modeTable[i][1], 0);
                        }
                        break;
                    case 0:
                        if (modeIndex < modeTable.length && modeIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(modeTable[modeIndex][1], 1);
                        }
                        modeIndex = 255;
                        break;
                }
                break;
            }

            case 49:
                byte radarFlag = data[base + 2];
                byte radarMode = data[base + 3];
                byte radarLeftFront = data[base + 4];
                byte radarLeftRear = data[base + 6];
                byte radarRightFront = data[base + 7];
                byte radarRearA = data[base + 8];
                byte radarRearB = data[base + 9];
                CanbusFactory.sendParam(10, radarFlag >> 6 & 1);
                CanbusFactory.sendParam(62, radarFlag >> 2 & 1);
                CanbusFactory.sendParam(11, radarFlag >> 0 & 3);
                CanbusFactory.sendParam(12, radarMode >> 4 & 1);
                CanbusFactory.sendParam(13, radarMode >> 3 & 1);
                CanbusFactory.sendParam(16, radarLeftFront >> 5 & 1);
                CanbusFactory.sendParam(65, radarLeftFront >> 4 & 1);
                CanbusFactory.sendParam(30, radarLeftFront >> 2 & 3);
                CanbusFactory.sendParam(29, radarLeftFront >> 0 & 3);
                int bit1 = 0;
                int bit2 = 0;
                int bit3 = 0;
                int bit4 = 0;
                // Only the listed codes set any of the four flags, such as 14 setting the last
                // three; any other value sends all four as 0.
                switch (radarLeftRear) {
                    case 1:
                        bit1 = 1;
                        break;
                    case 3:
                        bit3 = 1;
                        break;
                    case 5:
                        bit2 = 1;
                        bit3 = 1;
                        break;
                    case 6:
                        bit2 = 1;
                        break;
                    case 11:
                        bit4 = 1;
                        break;
                    case 12:
                        bit3 = 1;
                        bit4 = 1;
                        break;
                    case 13:
                        bit2 = 1;
                        bit4 = 1;
                        break;
                    case 14:
                        bit2 = 1;
                        bit3 = 1;
                        bit4 = 1;
                        break;
                }
                CanbusFactory.sendParam(49, bit1);
                CanbusFactory.sendParam(19, bit2);
                CanbusFactory.sendParam(20, bit3);
                CanbusFactory.sendParam(18, bit4);
                CanbusFactory.sendParam(21, radarRightFront & 255);
                int front = radarRearA;
                int rear = radarRearB;
                // When this system property is true, bytes 8 and 9 swap roles before the
                // conversion below.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    front = radarRearB;
                    rear = radarRearA;
                }
                // The raw values 254 and 255 are passed on as -2 and -3, and any other byte as its
                // unsigned value 0 to 253.
                if ((front & 255) == 254) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((front & 255) == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, front & 255);
                }
                if ((rear & 255) == 254) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((rear & 255) == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rear & 255);
                }
                // Byte 13 is scaled by 5 and offset by 600, so 20 gives 700.
                AppContext.AirControl.setScaledValue((data[base + 13] & 255) * 5 + 600);
                break;
            case 62:
                // Bytes 2 to 4 form a big-endian 24-bit number and the masks stop sign extension,
                // so 0x01 0x02 0x03 gives 66051; bytes 5 and 6 form a 16-bit number the same way.
                CanbusFactory.sendParam(117, ((data[base + 2] << 16) & 0xFF0000 | (data[base + 3] << 8) & 0xFF00 | (data[base + 4] & 0xFF)) & 0xFFFFFF);
                CanbusFactory.sendParam(118, (((data[base + 5] << 8) & 0xFF00 | data[base + 6] & 0xFF) & 0xFFFF));
                CanbusFactory.sendParam(119, data[base + 7] & 255);
                CanbusFactory.sendParam(120, data[base + 8] & 255);
                CanbusFactory.sendParam(121, data[base + 9] & 255);
                CanbusFactory.sendParam(122, data[base + 10] & 255);
                CanbusFactory.sendParam(123, data[base + 11] & 255);
                CanbusFactory.sendParam(124, data[base + 12] & 255);
                CanbusFactory.sendParam(125, data[base + 13] & 255);
                break;
            case 63:
                CanbusFactory.sendParam(115, data[base + 2] & 255);
                int[] value = new int[1];
                // Byte 3 is the high byte and byte 4 the low, so 0x12 0x34 gives 4660, which is
                // sent wrapped in a one-element array.
                value[0] = ((data[base + 4] & 255) | ((data[base + 3] << 8) & 65280)) & 65535;
                CanbusFactory.sendParam(116, value);
                break;
            case 65:
                // Modes pass through mapLevel while values go through unchanged.
                AppContext.AirControl.setLeftMode(mapLevel(data[base + 2] & 255));
                AppContext.AirControl.setLeftValue(data[base + 3] & 255);
                AppContext.AirControl.setRightValue(data[base + 4] & 255);
                AppContext.AirControl.setRightMode(mapLevel(data[base + 5] & 255));

                int ac = data[base + 6] & 255;
                int driver = data[base + 7] & 255;
                int passanger = data[base + 8] & 255;
                int defrost = data[base + 9] & 255;

                // Bytes 6 to 9 are compared with the four stored levels; only when one of them
                // changes are they saved and, if panelState is 0, the panel is shown with
                // countdownK set to 4 and countdownTask posted, so repeated identical frames do
                // not reopen it.
                if (ControlHub.CommandPackets.defaultLevelG != ac || ControlHub.CommandPackets.defaultLevelH != driver || ControlHub.CommandPackets.defaultLevelI != passanger || ControlHub.CommandPackets.defaultLevelJ != defrost) {
                    ControlHub.CommandPackets.defaultLevelG = ac;
                    ControlHub.CommandPackets.defaultLevelH = driver;
                    ControlHub.CommandPackets.defaultLevelI = passanger;
                    ControlHub.CommandPackets.defaultLevelJ = defrost;
                    if (AppContext.SourceState.panelState == 0) {
                        AppContext.AirControl.showPanel(1);
                        ControlHub.CommandPackets.countdownK = 4;
                        ControlHub.CanbusKeys.postTask(ControlHub.CommandPackets.countdownTask);
                    }
                }
                // The same bytes 6 to 9 also feed the rear setters, with bytes 6 and 9 mapped as
                // modes.
                AppContext.AirControl.setRearLeftMode(mapLevel(data[base + 6] & 255));
                AppContext.AirControl.setRearLeftValue(data[base + 7] & 255);
                AppContext.AirControl.setRearRightValue(data[base + 8] & 255);
                AppContext.AirControl.setRearRightMode(mapLevel(data[base + 9] & 255));
                break;
            case 72:
                CanbusFactory.sendParam(99, data[base + 2] & 255);
                CanbusFactory.sendParam(100, data[base + 3] & 255);
                CanbusFactory.sendParam(101, data[base + 4] & 255);
                CanbusFactory.sendParam(102, data[base + 5] & 255);
                CanbusFactory.sendParam(103, data[base + 6] & 255);
                CanbusFactory.sendParam(104, data[base + 7] & 255);
                CanbusFactory.sendParam(105, data[base + 8] & 255);
                CanbusFactory.sendParam(106, data[base + 9] & 255);
                break;
            // Only the even offsets after byte 3 are read, in the order 5, 7, 9.
            case 73:
                CanbusFactory.sendParam(111, data[base + 2] & 255);
                CanbusFactory.sendParam(107, data[base + 3] & 255);
                CanbusFactory.sendParam(108, data[base + 5] & 255);
                CanbusFactory.sendParam(109, data[base + 7] & 255);
                CanbusFactory.sendParam(110, data[base + 9] & 255);
                break;
            // The masks remove sign extension: the top four bits of byte 2 go as a one-element
            // array, bits 3 and 2 as a two-bit value.
            case -24:
                int[] data1 = new int[1];
                data1[0] = (data[base + 2] >> 4) & 15;
                CanbusFactory.sendParam(130, data1);
                CanbusFactory.sendParam(131, (data[base + 2] >> 2) & 3);
                CanbusFactory.sendParam(132, (data[base + 3] >> 0) & 255);
                // setArmBackCar gets 1 when any of bytes 4 to 8 is nonzero and 0 only when all
                // five are zero.
                if (data[base + 4] == 0 && data[base + 5] == 0 && data[base + 6] == 0 && data[base + 7] == 0 && data[base + 8] == 0) {
                    CanbusFactory.setArmBackCar(0);
                } else {
                    CanbusFactory.setArmBackCar(1);
                }
                break;
            // Splits bytes 2 to 9 into bit fields for params 126 to 151; some of them are sent
            // wrapped in one-element arrays.
            case -121:
                int[] data7 = new int[1];
                data7[0] = (data[base + 2] >> 5) & 7;
                CanbusFactory.sendParam(133, data7);
                CanbusFactory.sendParam(134, (data[base + 2] >> 2) & 7);
                CanbusFactory.sendParam(135, (data[base + 2] >> 0) & 3);
                int[] data8 = new int[1];
                data8[0] = (data[base + 3] >> 7) & 1;
                CanbusFactory.sendParam(136, data8);
                CanbusFactory.sendParam(137, (data[base + 3] >> 5) & 3);
                CanbusFactory.sendParam(138, (data[base + 3] >> 4) & 1);
                CanbusFactory.sendParam(139, (data[base + 3] >> 3) & 1);
                CanbusFactory.sendParam(140, (data[base + 3] >> 2) & 1);
                CanbusFactory.sendParam(141, (data[base + 3] >> 1) & 1);
                CanbusFactory.sendParam(142, (data[base + 3] >> 0) & 1);
                int[] data9 = new int[1];
                data9[0] = (data[base + 4] >> 4) & 15;
                CanbusFactory.sendParam(143, data9);
                CanbusFactory.sendParam(144, (data[base + 4] >> 3) & 1);
                CanbusFactory.sendParam(145, (data[base + 4] >> 2) & 1);
                CanbusFactory.sendParam(146, (data[base + 4] >> 1) & 1);
                CanbusFactory.sendParam(147, (data[base + 4] >> 0) & 1);
                int[] data10 = new int[1];
                data10[0] = (data[base + 5] >> 7) & 1;
                CanbusFactory.sendParam(148, data10);
                CanbusFactory.sendParam(149, (data[base + 5] >> 6) & 1);
                CanbusFactory.sendParam(150, (data[base + 5] >> 5) & 1);
                CanbusFactory.sendParam(151, (data[base + 5] >> 4) & 1);
                int[] data11 = new int[1];
                data11[0] = (data[base + 7] >> 4) & 15;
                CanbusFactory.sendParam(126, data11);
                CanbusFactory.sendParam(127, (data[base + 7] >> 0) & 15);
                CanbusFactory.sendParam(128, data[base + 8] & 255);
                CanbusFactory.sendParam(129, data[base + 9] & 255);
                break;
            case -16:
                // Takes length - 2 bytes from base + 2, treating length as counting the two bytes
                // at base and base + 1, and decodes them with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, base + 2, length - 2));
                break;
        }
    }

    // Maps a raw level code from the frame to the displayed level.
    public static int mapLevel(int level) {
        // 1 to 4 map to 0, 4, 7 and 9; any other code, 0 included, gives 15.
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 7;
            case 4:
                return 9;
            default:
                return 15;
        }
    }

    @Override

    public void onRelease() {
        // Undoes the registrations made in onInit and also cancels a pending sendTask, so the
        // module sends no more packets after release.
        CanbusFactory.removeFromQueueJ(this.timeTask);
        AppContext.EventBus.notifier.unregister(this.resetTask);
        ControlHub.CanbusKeys.removeTask(this.sendTask);
    }

    @Override

    public void registerCallbackWithMask(CanbusMessages.Request request, int index, int mask) {
        // Indexes outside 0 to 151 are ignored, which keeps reads of slotValues within the
        // parameter numbers this module sends.
        if (index >= 0 && index < 152) {
            AudioControl.ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }
}
