/*
 * Decodes checksummed frames arriving over a vehicle bus serial link into app state, and sends
 * brightness and clock data back out. Raw chunks reach onBytes, which collects them in a fixed
 * buffer, finds frames that start with 0x2E and pass their checksum, and hands each one to
 * parseFrame. A frame split across chunks is resumed on a later call. parseFrame dispatches on the
 * command byte to radar, key, name and numbered parameter updates through AirControl,
 * CanbusFactory and CanbusKeys. onInit registers the refresh, time sync and repeat tasks and
 * onRelease removes them, so the two calls must be paired.
 */
package app.canbus;

import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.AudioEventBus;
import app.core.SystemController;
import app.core.SystemServices;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import protocol.AppState;
import protocol.SerialDeviceSetup;
import util.log.LogType;

/**
 * The parser state lives in instance fields, so one instance must be fed bytes from a single
 * stream, in order.
 */
public class CanbusDataHandler2 extends BaseModule implements ByteArrayListener {
    // maps incoming key codes (column 0) to key ids (column 1)
    public int[][] codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{16, 1}, new int[]{17, 55}, new int[]{18, 9}, new int[]{19, 54}, new int[]{20, 62}};

    /**
     * Receive buffer that holds chunks from onBytes until whole frames can be cut out of it. Its
     * size is fixed at 1024 bytes, and onBytes discards the buffered contents rather than growing
     * it.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Scan position in buffer, the index of the next byte tested for the 0x2E marker. It is reset
     * to 0 after each compaction.
     */
    public int wLimit = 0;
    /**
     * Number of valid bytes held in buffer, counted from index 0.
     */
    public int bufferLength = 0;
    /**
     * 0 when no frame is pending. Otherwise it is the checksum index of a frame whose tail had not
     * yet arrived, valid once compaction has moved that frame's marker to index 0. A real value is
     * at least 3, so 0 cannot be mistaken for one.
     */
    public int uLimit = 0;
    /**
     * Table index of the last pressed key, kept so the release reports the same key. 255 means no
     * press is outstanding.
     */
    public int uData = 0;
    public int keyCode = 0;
    /**
     * Suffix set by frame 87 and appended to the name from frame 48. It stays empty until such a
     * frame arrives.
     */
    public String ueData = "";

    /**
     * Arrays shorter than three bytes are dropped without being sent. The array is changed in
     * place: its last byte is overwritten with the checksum before it is sent and logged.
     */
    public static void sendFrame(byte[] buf) {
        if (buf == null || buf.length <= 2) {
            return;
        }
        // checksum over bytes 1..last, stored inverted in the last byte
        int lastIndex = buf.length - 1;
        byte val = 0;
        // The loop also adds the last byte, so callers leave that slot at 0. Any other value there
        // would shift the checksum.
        for (int i = 1; i <= lastIndex; i = i + 1) {
            byte b = buf[i];
            val = (byte) (val + b);
        }
        buf[lastIndex] = (byte) (val ^ 255);
        SerialDeviceSetup.sendRawBytes(buf);
        SystemServices.getSettingsStore().log(LogType.CANBUS, "WR OBD---->: " + HexFormatter.toHexString(buf, 0, buf.length));
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.type = 1;
        this.settings.displayMode = 1;
        this.settings.audioMode = 0;
        this.settings.priority = 1;
        this.settings.resetMode = 0;

        this.settings.orientationFlag = 1;
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.settings.orientationFlag = 0;
        }


        EventBus.listeners.add(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.refreshTask);
        AudioEventBus.volumeListeners.add(this.refreshTask, 1);
        AudioEventBus.modeListeners.add(this.refreshTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
    }

    @Override
    public void sendValues(int cmd, int[] intVals, float[] floatVals, String[] strVals) {
        switch (cmd) {
            case 0: {
                this.sendBrightness(intVals[0]);
                break;
            }
            case 1: {
                SerialDeviceSetup.sendMcuData(227, 144, 2, intVals[0], intVals[1]);
                break;
            }
            case 2: {
                SerialDeviceSetup.sendMcuData(227, 200, 2, intVals[0], intVals[1]);
                break;
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset];
        switch (command) {
            case 34: {
                // Each of the four unsigned payload bytes is a rear sensor reading, mapped through
                // decrementLevel before it is stored.
                int d1 = CommandPackets.decrementLevel(data[offset + 2] & 255);
                int d2 = CommandPackets.decrementLevel(data[offset + 3] & 255);
                int d3 = CommandPackets.decrementLevel(data[offset + 4] & 255);
                int d4 = CommandPackets.decrementLevel(data[offset + 5] & 255);
                AirControl.setRadarRear1(d1);
                AirControl.setRadarRear2(d2);
                AirControl.setRadarRear3(d3);
                AirControl.setRadarRear4(d4);
                break;
            }
            case 35: {
                int s1 = data[offset + 2] & 255;
                int s2 = data[offset + 3] & 255;
                int s3 = data[offset + 4] & 255;
                int s4 = data[offset + 5] & 255;

                // All four readings at 0 hide the radar view. Because && binds tighter than ||,
                // the middle branch is taken when the readings equal the stored ones or when
                // source mode is nonzero. Only a change while source mode is 0 shows the view,
                // resets the timeout to 4 and posts the radar task.
                if (s1 == 0 && s2 == 0 && s3 == 0 && s4 == 0) {
                    AirControl.setRadarVisible(0);

                } else if ((CommandPackets.lastRadarFront1 == s1)
                        && (CommandPackets.lastRadarFront2 == s2)
                        && (CommandPackets.lastRadarFront3 == s3) && (CommandPackets.lastRadarFront4 == s4)
                        || SourceState.sourceMode != 0) {
                    // do nothing
                } else {
                    AirControl.setRadarVisible(1);
                    CommandPackets.radarTimeout = 4;
                    CanbusKeys.sendKey(CommandPackets.radarTask);
                }
                // The readings are stored in every case, so the next frame is compared with this
                // one even when this frame hid the view.
                CommandPackets.lastRadarFront1 = s1;
                CommandPackets.lastRadarFront2 = s2;
                CommandPackets.lastRadarFront3 = s3;
                CommandPackets.lastRadarFront4 = s4;

                AirControl.setRadarFront1(CommandPackets.decrementLevel(data[offset + 2] & 255));
                AirControl.setRadarFront2(CommandPackets.decrementLevel(data[offset + 3] & 255));
                AirControl.setRadarFront3(CommandPackets.decrementLevel(data[offset + 4] & 255));
                AirControl.setRadarFront4(CommandPackets.decrementLevel(data[offset + 5] & 255));
                break;
            }
            case 36: { // 24
                byte flags = (byte) data[offset + 2];
                // reverseFlag swaps which of bits 0 and 1 feeds params 1 and 2. For flags 0x01, a
                // reverseFlag of 0 gives param 1 = 1 and param 2 = 0; any other value gives param
                // 1 = 0 and param 2 = 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flags >> 0) & 1);
                    CanbusFactory.sendParam(2, (flags >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 1) & 1);
                    CanbusFactory.sendParam(2, (flags >> 0) & 1);
                }

                CanbusFactory.sendParam(3, (flags >> 2) & 1);
                CanbusFactory.sendParam(4, (flags >> 3) & 1);
                break;
            }
            case 38: { // 26
                // The two payload bytes are passed unmasked, so their sign bits reach
                // sendSteerAngleSigned16.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 540);
                break;
            }
            case 48: { // 30
                // The whole payload is decoded with the platform default charset. The suffix
                // appears only if a frame 87 arrived earlier; a null or empty suffix leaves the
                // name bare.
                String name = new String(data, offset + 2, length - 2);
                if (this.ueData != null && !this.ueData.equals("")) {
                    CanbusFactory.setDisplayName(name + "_" + this.ueData);
                } else {
                    CanbusFactory.setDisplayName(name);
                }

                break;
            }
            case 65: { // 41
                // Three groups, each a little-endian 16-bit word followed by one byte, feed params
                // 99 to 104. The & 65280 mask strips sign extension from the shifted high byte, so
                // bytes 0x34, 0xFF give 65332 instead of a negative value.
                int word = (data[offset + 3] << 8 & 65280) + (data[offset + 2] & 255);
                CanbusFactory.sendParam(99, word);
                CanbusFactory.sendParam(100, data[offset + 4] & 255);
                word = (data[offset + 6] << 8 & 65280) + (data[offset + 5] & 255);
                CanbusFactory.sendParam(101, word);
                CanbusFactory.sendParam(102, data[offset + 7] & 255);
                word = (data[offset + 9] << 8 & 65280) + (data[offset + 8] & 255);
                CanbusFactory.sendParam(103, word);
                CanbusFactory.sendParam(104, data[offset + 10] & 255);
                break;
            }
            case 66: { // 42
                CanbusFactory.sendParam(106, data[offset + 2] & 255);
                CanbusFactory.sendParam(107, data[offset + 3] & 255);
                CanbusFactory.sendParam(108, data[offset + 4] & 255);
                CanbusFactory.sendParam(109, data[offset + 5] & 255);
                break;
            }
            case 85: { // 85
                // The system property swaps which payload byte goes to param 27 and which to param
                // 28. In either order, a byte below 10 is reported as -1 instead of its value.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((data[offset + 2] & 0xFF) < 0xA) {
                        CanbusFactory.sendParam(28, -1);
                    } else {
                        CanbusFactory.sendParam(28, (data[offset + 2] & 0xFF));
                    }
                    if ((data[offset + 3] & 0xFF) < 0xA) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        CanbusFactory.sendParam(27, (data[offset + 3] & 0xFF));
                    }
                } else {
                    if ((data[offset + 2] & 0xFF) < 0xA) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        CanbusFactory.sendParam(27, (data[offset + 2] & 0xFF));
                    }
                    if ((data[offset + 3] & 0xFF) < 0xA) {
                        CanbusFactory.sendParam(28, -1);
                    } else {
                        CanbusFactory.sendParam(28, (data[offset + 3] & 0xFF));
                    }
                }
                // The upper nibble of payload byte 2 selects a three-flag pattern for params 18,
                // 19 and 20. Mode 4 sends 1, 0, 1, and mode 0 or any value above 7 sends all
                // zeros. Masking after the shift keeps the byte's sign bits out of the result.
                int mode = data[offset + 4] >> 4 & 0xF;
                int value18;
                int value19;
                int value20;
                switch (mode) {
                    case 1:
                        value18 = 0;
                        value19 = 1;
                        value20 = 0;
                        break;
                    case 2:
                        value18 = 0;
                        value19 = 1;
                        value20 = 1;
                        break;
                    case 3:
                        value18 = 0;
                        value19 = 0;
                        value20 = 1;
                        break;
                    case 4:
                        value18 = 1;
                        value19 = 0;
                        value20 = 1;
                        break;
                    case 5:
                        value18 = 1;
                        value19 = 1;
                        value20 = 0;
                        break;
                    case 6:
                        value18 = 1;
                        value19 = 0;
                        value20 = 0;
                        break;
                    case 7:
                        value18 = 1;
                        value19 = 1;
                        value20 = 1;
                        break;
                    default:
                        value18 = 0;
                        value19 = 0;
                        value20 = 0;
                        break;
                }

                CanbusFactory.sendParam(18, value18);
                CanbusFactory.sendParam(19, value19);
                CanbusFactory.sendParam(20, value20);
                CanbusFactory.sendParam(21, (data[offset + 4] >> 0) & 0xF);
                // Params 29 and 13 go through the int array overload and the rest as plain ints.
                // Bits 0 to 1 and bits 4 to 5 of payload byte 3 feed params 29 and 30.
                CanbusFactory.sendParam(29, new int[]{(data[offset + 5] >> 0) & 0x3});
                CanbusFactory.sendParam(30, (data[offset + 5] >> 4) & 0x3);
                // Bits 0, 1, 2, 5 and 6 of payload byte 4 feed params 13, 11, 14, 15 and 16. Bits
                // 3, 4 and 7 are not read.
                CanbusFactory.sendParam(13, new int[]{(data[offset + 6] >> 0) & 0x1});
                CanbusFactory.sendParam(11, (data[offset + 6] >> 1) & 0x1);
                CanbusFactory.sendParam(14, (data[offset + 6] >> 2) & 0x1);
                CanbusFactory.sendParam(15, (data[offset + 6] >> 5) & 0x1);
                CanbusFactory.sendParam(16, (data[offset + 6] >> 6) & 0x1);

                CanbusFactory.sendParam(12, data[offset + 7]  >> 0 & 3);
                // Payload byte 7 is scaled as raw * 10 + 600, so raw 20 becomes 800. Raw 0 and raw
                // 255 both report 0. Payload byte 6 is not read.
                int raw = 255 & data[offset + 9];
                int scaled = raw * 10 + 600;
                if (raw == 0xff || raw == 0x0) {
                    AirControl.setScaledValue(0);
                } else {
                    AirControl.setScaledValue(scaled);
                }

                break;
            }
            default: {
                switch (command) {
                    case 125: { // 7D
                        // Acts only when payload byte 0 is 1. Bits 3 and 4 of payload byte 1 go to
                        // applyLightStates, and the whole byte goes to the widget slots after the
                        // value 11.
                        if ((data[offset + 2] & 0xFF) == 1) {
                            CommandPackets.applyLightStates(((data[offset + 3] >> 3) & 1), ((data[offset + 3] >> 4) & 1), 0);
                            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 0x419, new int[]{11, data[offset + 3] & 0xFF}, null, null);
                        }
                        break;
                    }
                    case 32: { // 20
                        byte cmd_data2 = (byte) data[offset + 2];
                        byte cmd_data3 = (byte) data[offset + 3];
                        // keyCode is unsigned payload byte 0, and cmd_data3 is the state: 1 for
                        // press, 0 for release. If the code is not in the table, index ends equal
                        // to codeTable.length and uData keeps its old value.
                        keyCode = cmd_data2 & 0xFF;
                        int index;
                        for (index = 0; index < codeTable.length; index++) {
                            if (keyCode == codeTable[index][0]) {
                                if (keyCode != 0) {
                                    uData = index;
                                }
                                break;
                            }
                        }
                        switch (keyCode) {
                            // Code 5 bypasses its table entry. On state 1 it sends a complete
                            // 0-then-1 pair at once: key 18, or key 26 when BtState.phoneState is
                            // 3 or 5. State 0 sends nothing for it.
                            case 5: {
                                if ((cmd_data3 & 0xFF) == 1) {
                                    int phoneState = BtState.phoneState;
                                    if (phoneState != 3 && phoneState != 5) {
                                        CanbusKeys.setKeyState(18, 0);
                                        CanbusKeys.setKeyState(18, 1);
                                        break;
                                    } else {
                                        CanbusKeys.setKeyState(26, 0);
                                        CanbusKeys.setKeyState(26, 1);
                                        break;
                                    }
                                }

                                break;
                            }
                            default: {
                                // State 1 reports the mapped key with 0. State 0 reports the key
                                // remembered in uData with 1 and then sets uData to 255, so the
                                // release frame's own code does not matter. Example: code 0x10
                                // with state 1 sends key 1 with 0 and stores index 8; a later
                                // frame with code 0 and state 0 sends key 1 with 1.
                                if ((cmd_data3 & 0xFF) == 1) {
                                    if (index < codeTable.length) {
                                        CanbusKeys.setKeyState(codeTable[index][1], 0);
                                    }
                                } else if ((cmd_data3 & 0xFF) == 0) {
                                    if (uData < codeTable.length && uData != 255) {
                                        CanbusKeys.setKeyState(codeTable[uData][1], 1);
                                    }

                                    uData = 255;
                                }

                                break;
                            }
                        }

                        break;
                    }
                    case 86: {
                        // Only the low nibble of payload byte 2 is used; payload bytes 0 and 1 are
                        // not read.
                        CanbusFactory.sendParam(105, (data[offset + 4] & 0x0F));
                        break;
                    }
                    case 87: {
                        // Only stores the payload text for later name frames and reports nothing
                        // itself.
                        ueData = new String(data, offset + 2, length - 2);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onRelease() {
        EventBus.listeners.remove(CommandPackets.repeatStartTask);
        CanbusKeys.sendRepeat(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.refreshTask);
        AudioEventBus.volumeListeners.remove(this.refreshTask);
        AudioEventBus.modeListeners.remove(this.refreshTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public void onBytes(byte[] data) {
        int idx;
        if (data != null) {
            String message = "OBD Rcv--> " + HexFormatter.toHexString(data, 0, data.length);
            SystemServices.getSettingsStore().log(LogType.CANBUS, message);
        }

        // A null or empty chunk leaves the buffer and parser state untouched and pauses 100 ms
        // before returning.
        if (data == null || data.length <= 0) {
            SystemController.sleepQuietly(100L);
            return;
        }

        // When the chunk does not fit, all buffered bytes and any pending frame are dropped, and
        // the new chunk starts at index 0.
        if (this.bufferLength + data.length > 1024) {
            this.bufferLength = 0;
            this.wLimit = 0;
            this.uLimit = 0;
        }

        System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
        this.bufferLength = this.bufferLength + data.length;
        // finish a frame that was incomplete on the previous call
        if (this.uLimit != 0) {
            // The checksum byte has still not arrived, so the appended bytes wait for a later
            // call. Nothing is compacted on this path.
            if (this.uLimit >= this.bufferLength) {
                return;
            }

            // The pending frame's marker is at index 0, so the sum starts at the command byte at
            // index 1. On a match, scanning continues after the checksum; on a mismatch, it
            // restarts at index 1, just past the marker.
            int sum = this.buffer[1];
            for (idx = 2; idx < this.uLimit; ++idx) {
                sum = (byte)(sum + this.buffer[idx]);
            }

            if (((byte)(sum ^ 255)) == this.buffer[this.uLimit]) {
                this.parseFrame(this.buffer, 1, this.uLimit - 1);
                AppState.routeQueue.enqueue(new byte[] { -1});
                this.wLimit = this.uLimit + 1;
            }
            else {
                this.wLimit = 1;
            }

            this.uLimit = 0;
        }

        // scan for frames starting with 0x2E: marker, command, length, payload, checksum
        idx = this.bufferLength - 2;
        while (this.wLimit < idx) {
            if (this.buffer[this.wLimit] == 46) {
                // uLimit becomes the checksum index: marker index + 3 + payload length. A marker
                // at 4 with length 2 gives 9, so the command is at 5, the length at 6 and the
                // payload at 7 and 8.
                this.uLimit = this.buffer[this.wLimit + 2] & 255;
                this.uLimit = this.uLimit + (this.wLimit + 3);
                if (this.uLimit >= this.bufferLength) {
                    // The frame is incomplete, so uLimit is kept relative to the marker.
                    // Compaction below moves the marker to index 0, which turns this value into
                    // the absolute checksum index for the next call.
                    this.uLimit -= this.wLimit;
                    break;
                }
                else {
                    // The command, length and payload bytes are summed, wrapped to a byte and
                    // inverted, the same rule sendFrame uses. For 20 02 05 01 the sum is 0x28, so
                    // the checksum byte must be 0xD7.
                    byte frameSum = this.buffer[this.wLimit + 1];
                    int pos = this.wLimit + 2;
                    while (pos < this.uLimit) {
                        frameSum = (byte)(frameSum + this.buffer[pos]);
                        ++pos;
                    }

                    if (((byte)(frameSum ^ 255)) == this.buffer[this.uLimit]) {
                        // The length passed excludes the marker and checksum: 9 - 4 - 1 = 4 for
                        // the example above. Each accepted frame also enqueues a one-byte array
                        // holding -1 on the route queue.
                        int start = this.wLimit;
                        this.parseFrame(this.buffer, start + 1, this.uLimit - start - 1);
                        AppState.routeQueue.enqueue(new byte[] { -1});
                        // Together with the increment below, scanning resumes right after the
                        // checksum. After a mismatch, the two increments move two bytes past the
                        // marker.
                        this.wLimit = this.uLimit;
                    }
                    else {
                        ++this.wLimit;
                    }

                    this.uLimit = 0;
                }
            }

            ++this.wLimit;
        }

        // Drops the first wLimit bytes: consumed frames, skipped bytes, or everything before a
        // pending frame's marker. When the scan runs out, up to two trailing bytes remain, so a
        // frame head split across chunks is kept.
        if (this.wLimit != 0) {
            this.bufferLength -= this.wLimit;
            if (this.bufferLength != 0) {
                byte[] buf = this.buffer;
                System.arraycopy(buf, this.wLimit, buf, 0, this.bufferLength);
            }

            this.wLimit = 0;
        }
    }


    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Time.month is zero-based, hence the + 1. The year is sent as an offset from 2000,
            // along with the day, hour, minute and a 24-hour flag from the system setting.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte is24H = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            byte year = (byte) (time.year - 2000);
            SerialDeviceSetup.sendMcuData(227, -58, 7, (year >> 8) & 255, year & 255, (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, is24H);
        }
    };


    public final void sendBrightness(int brightness) {
        // The brightness values go out two ways: through sendMcuData and as a checksummed marker
        // frame sent by sendFrame. frameA[7] = -86 is the byte 0xAA, the same as 170 in the MCU
        // call.
        SerialDeviceSetup.sendMcuData(227, 51, 5, brightness, alternateValues[toggle % 2], 37, 0, 170);


        byte[] frameA = new byte[9];

        frameA[0] = NMEA_FRAME_MARKER;                      // 0x2E frame marker
        frameA[1] = (byte)0x33;                            // command ID
        frameA[2] = 5;                                     // payload length
        frameA[3] = (byte) brightness;                     // the brightness value
        frameA[4] = (byte) alternateValues[toggle % 2];
        frameA[5] = 37;
        frameA[6] = 0;
        frameA[7] = -86;
        // The checksum slot is left at 0 for sendFrame to fill. With brightness 10 and toggle 0,
        // bytes 1 to 8 sum to 307, which wraps to 0x33, so sendFrame writes 0xCC.
        frameA[8] = 0;

        sendFrame(frameA);
        // In portrait both forms are sent two more times, three each in total. All of them carry
        // the same alternating value, because toggle changes only at the end.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            SerialDeviceSetup.sendMcuData(227, 51, 5, brightness, alternateValues[toggle % 2], 37, 0, 170);
            SerialDeviceSetup.sendMcuData(227, 51, 5, brightness, alternateValues[toggle % 2], 37, 0, 170);

            sendFrame(new byte[]{NMEA_FRAME_MARKER, (byte)0x33,5,
                    (byte) brightness,(byte) alternateValues[toggle % 2],37,0,-86,0
            });
            sendFrame(new byte[]{NMEA_FRAME_MARKER, (byte)0x33,5,
                    (byte) brightness,(byte) alternateValues[toggle % 2],37,0,-86,0
            });

        }
        // Incrementing and then taking modulo 2 keeps toggle at 0 or 1, so successive calls
        // alternate between 0x22 and 0xCC.
        toggle = ++toggle % 2;
    }

    /**
     * The same 0x2E byte that onBytes scans for at the start of each incoming frame.
     */
    private static final byte NMEA_FRAME_MARKER = 0x2E;

    public int[] alternateValues = {0x22, 0xCC};

    public int toggle = 0;

    /**
     * Resends the time info. It is queued in onInit and also registered on the volume and mode
     * listener lists.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendTimeInfo();
        }
    };

    @Override
    public void registerCallbackWithMask(Request request, int channel, int mask) {
        if (channel >= 0 && channel < 110) {
            ModuleCallbackList.sendInts(request, channel, CanBusState.slotValues[channel]);
        }
    }

    @Override
    public ModuleData queryState(int cmd, int[] intVals, float[] floatVals, String[] strVals) {
        return null;
    }


}
