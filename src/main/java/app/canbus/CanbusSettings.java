/*
 * Connects a vehicle bus protocol to the app in both directions. Incoming frames go to parseFrame,
 * which switches on the byte after the offset. It turns each frame into parameter updates through
 * CanbusFactory, into air-control and display calls, or into key presses looked up in keyMap.
 * Outgoing requests come through sendValues, which normalizes the first value and hands it to
 * small helpers; each one calls CommandSender.sendCommand with 227 as its first argument. onInit
 * registers a clock task, a timer-driven status request and, when the bus state is enabled at that
 * moment, a flag sender; onRelease removes all three.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.can.CanBuffer;
import app.can.CanResult;
import app.commands.BusSender;
import app.canbus2.DisplayController;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.message.CommandSender;
import app.service.CanProtocol;

public class CanbusSettings extends BaseModule {
    /**
     * The settings and extended fields are static, so every instance shares them and they keep
     * their values after release; each setter case in sendValues updates one field and then
     * resends the whole packet, so the other fields go out with their last values.
     */
    public static int extendedValue6 = 0;
    public static int settingsBit7 = 0;
    public static int settingsBit6 = 0;
    public static int settingsValue1 = 0;
    public static int settingsBit5 = 0;
    public static int settingsValue2 = 0;
    public static int settingsBit4 = 0;
    public static int settingsValue3 = 0;
    public static int settingsBit3 = 0;
    public static int settingsValue4 = 0;
    public static int settingsBit2 = 0;
    public static int settingsValue5 = 0;
    public static int settingsBit1 = 0;
    public static int settingsValue6 = 0;
    /**
     * The extendedBit fields are kept at 0 or 1 by sendValues before sendExtendedSettings shifts
     * them into bits 7 down to 1 of one byte; the extendedValue fields are stored unclamped and
     * only masked to their low 8 bits when sent.
     */
    public static int extendedBit7 = 0;
    public static int extendedBit6 = 0;
    public static int extendedValue1 = 0;
    public static int extendedBit5 = 0;
    // Pairs of { bus key code, key id handed to BusSender.sendKey }
    public int[][] keyMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{5, 18}, new int[]{6, 26}, new int[]{8, 4}, new int[]{9, 3}, new int[]{10, 55}, new int[]{11, 2}, new int[]{12, 9}, new int[]{13, 34}, new int[]{14, 35}, new int[]{15, 29}, new int[]{16, -1}, new int[]{17, 3}, new int[]{18, 4}, new int[]{19, 18}, new int[]{20, -1}, new int[]{21, -1}, new int[]{22, 25}, new int[]{64, 18}, new int[]{129, 40}, new int[]{130, 41}, new int[]{131, 42}, new int[]{132, 43}, new int[]{133, 44}, new int[]{134, 45}, new int[]{135, -1}, new int[]{136, 12}, new int[]{137, 2}, new int[]{138, -1}, new int[]{139, -1}, new int[]{140, 3}, new int[]{141, 4}, new int[]{142, 27}, new int[]{143, 28}, new int[]{144, 6}, new int[]{145, 21}, new int[]{146, 58}, new int[]{147, 18}, new int[]{148, 29}, new int[]{149, 11}, new int[]{150, -1}, new int[]{151, 0}};
    public static int extendedValue2 = 0;
    public static int extendedBit4 = 0;
    public static int extendedValue3 = 0;
    public static int extendedBit3 = 0;
    public static int extendedValue4 = 0;
    public static int extendedBit2 = 0;
    public static int extendedValue5 = 0;
    public static int extendedBit1 = 0;
    /**
     * Unsigned key code from the last frame of type 17, reread on every such frame and used only
     * for the keyMap lookup.
     */
    public int currentCode;
    /**
     * Sends the current local date and time in one command: the year as an offset from 2000, the
     * month shifted from Time's 0-based month to 1..12, then day, hour and minute as bytes,
     * followed by a 24-hour flag of 1 or 0.
     */
    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int is24HourFormat = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // With a time of 14:05 on 3 March 2025 in 24-hour mode, the bytes after -53 are 25, 3,
            // 3, 14, 5, then 1, with four trailing zeros.
            CommandSender.sendCommand(227, 10, -53, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, is24HourFormat, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }
    };
    public int counter = 0;
    /**
     * Runs on each tick of EventBus.timer and asks for a status update built from
     * SourceState.statusValue at that moment.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettings.dispatchStatus(CanbusSettings.this, SourceState.statusValue);
        }
    };
    /**
     * Builds the same frame that sendConfigOne(11, value) would, with a value of -128 (bit 7 set)
     * when SourceState.activeState is 1 and 0 for any other state.
     */
    public Runnable sendFlagTask = new Runnable() {
        @Override
        public void run() {
            if (SourceState.activeState == 1) {
                CommandSender.sendCommand(227, 2, 123, 11, -128);
                return;
            }
            CommandSender.sendCommand(227, 2, 123, 11, 0);
        }
    };
    /**
     * Index into keyMap of the last matched code from a frame of type 33; 255 means no press is
     * waiting for its release, and it is reset to 255 after each release frame.
     */
    public int lastIndex = 255;
    /**
     * Key code from a frame of type 33 with bit 7 forced on, so these codes fall in the 128..255
     * range and match the keyMap entries 129..151 rather than the low codes used by frames of type
     * 17.
     */
    public int pendingCode;
    /**
     * Index into keyMap of the last matched code from a frame of type 17, which lets a release
     * frame send the release of the key that was pressed; it is set to 255 after a release is
     * handled.
     */
    public int savedIndex;

    // Maps a raw level 0..7 onto 0..10; anything above 7 becomes 15
    public static int toLevel15(int value) {
        if (value > 7) {
            return 15;
        }
        return (value * 10) / 7;
    }

    /**
     * Static bridge used by refreshTask to reach this instance's sendStatusRequest from inside the
     * anonymous Runnable.
     */
    public static void dispatchStatus(CanbusSettings settings, int value) {
        settings.sendStatusRequest(value);
    }

    @Override
    public void onInit() {
        // Sets the package names and four option values on the inherited settings object before
        // any task or listener is registered.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};

        this.settings.primaryOption = 1;
        this.settings.secondaryOption = 0;
        this.settings.tertiaryOption = 1;
        this.settings.extraOption = 0;
        // The clock task is handed to CanbusFactory, while the two Runnables below are attached to
        // EventBus channels; onRelease has to undo each of these registrations.
        CanbusFactory.addTask(this.clockSyncTask);
        EventBus.timer.addListener(this.refreshTask, 1);
        // The flag listener is added only if the bus state is enabled when onInit runs, so
        // enabling it later does not register it until the next init.
        if (CanBusState.isEnabled()) {
            EventBus.flagBus.addListener(this.sendFlagTask, 1);
        }
    }

    @Override
    public void onRelease() {
        // Removes all three registrations even when the flag listener was never added in onInit.
        CanbusFactory.removeTask(this.clockSyncTask);
        EventBus.timer.removeListener(this.refreshTask);
        EventBus.flagBus.removeListener(this.sendFlagTask);
    }

    @Override
    public void registerCallbackWithMask(CanBuffer canBuffer, int index, int mask) {
        // Sends the stored slot value only for indices 0..138; any other index is ignored without
        // error.
        if (index >= 0 && index < 139) {
            CanProtocol.sendInts(canBuffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public CanResult queryState(int what, int[] values, float[] floats, String[] strings) {
        // Answers every query with null, so callers get no state back from this module.
        return null;
    }

    @Override
    public void sendValues(int what, int[] values, float[] floats, String[] strings) {
        // Every case that reads values does nothing when the array is null or empty, and most
        // cases first rewrite values[0] in the caller's array (nonzero to 1, or clamped to 0..3)
        // before sending it; a what code with no case here is ignored.
        switch (what) {
            // Cases 0 to 10 send one key and value through sendConfigOne; for example, what 3 with
            // values {5} becomes values {1} and sends key 4 with value 1.
            case 0:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(1, values[0]);
                    return;
                }
                return;
            case 1:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(2, values[0]);
                    return;
                }
                return;
            case 2:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(11, 0);
                    return;
                }
                return;
            case 3:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(4, values[0]);
                    return;
                }
                return;
            case 4:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(5, values[0]);
                    return;
                }
                return;
            // Clamps to 0..3 so that -2 is sent as 0 and 9 is sent as 3.
            case 5:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }
                    sendConfigOne(6, values[0]);
                    return;
                }
                return;
            case 6:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(8, values[0]);
                    return;
                }
                return;
            case 7:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }
                    sendConfigOne(9, values[0]);
                    return;
                }
                return;
            // Sends the value as given, with no normalization; sendConfigOne keeps only its low 8
            // bits, so 300 is sent as 44.
            case 8:
                if (values != null && values.length > 0) {
                    sendConfigOne(10, values[0]);
                    return;
                }
                return;
            case 9:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(12, values[0]);
                    return;
                }
                return;
            case 10:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigOne(13, values[0]);
                    return;
                }
                return;
            // Cases 11 to 15 send keys 1 to 5 through sendConfigTwo, which differs from
            // sendConfigOne only in the command byte it uses.
            case 11:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigTwo(1, values[0]);
                    return;
                }
                return;
            case 12:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigTwo(2, values[0]);
                    return;
                }
                return;
            case 13:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigTwo(3, values[0]);
                    return;
                }
                return;
            case 14:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigTwo(4, values[0]);
                    return;
                }
                return;
            case 15:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendConfigTwo(5, values[0]);
                    return;
                }
                return;
            // Cases 16, 17, 26, 28, 30, 32 and 34 set one extended bit, and cases 25, 27, 29, 31,
            // 33 and 35 set one extended value; each one resends the whole extended packet.
            case 16:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    extendedBit7 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 17:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    extendedBit6 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            // Cases 18, 19, 37, 39, 41, 43 and 45 set one settings bit, and cases 36, 38, 40, 42,
            // 44 and 46 set one settings value; each one resends the whole settings packet.
            case 18:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    settingsBit7 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 19:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    settingsBit6 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 20:
                // Ignores the values array and sends a fixed command.
                CommandSender.sendCommand(227, 2, -116, 1, -1);
                return;
            case 24:
                // Hands the raw value to sendLevelCommand, which sends it twice as a byte.
                if (values != null && values.length > 0) {
                    sendLevelCommand(values[0]);
                    return;
                }
                return;
            case 25:
                if (values != null && values.length > 0) {
                    extendedValue1 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 26:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    extendedBit5 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 27:
                if (values != null && values.length > 0) {
                    extendedValue2 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 28:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    extendedBit4 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 29:
                if (values != null && values.length > 0) {
                    extendedValue3 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 30:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    extendedBit3 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 31:
                if (values != null && values.length > 0) {
                    extendedValue4 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 32:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    extendedBit2 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 33:
                if (values != null && values.length > 0) {
                    extendedValue5 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 34:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    extendedBit1 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 35:
                if (values != null && values.length > 0) {
                    extendedValue6 = values[0];
                    sendExtendedSettings();
                    return;
                }
                return;
            case 36:
                if (values != null && values.length > 0) {
                    settingsValue1 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 37:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    settingsBit5 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 38:
                if (values != null && values.length > 0) {
                    settingsValue2 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 39:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    settingsBit4 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 40:
                if (values != null && values.length > 0) {
                    settingsValue3 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 41:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    settingsBit3 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 42:
                if (values != null && values.length > 0) {
                    settingsValue4 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 43:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    settingsBit2 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 44:
                if (values != null && values.length > 0) {
                    settingsValue5 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 45:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    settingsBit1 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 46:
                if (values != null && values.length > 0) {
                    settingsValue6 = values[0];
                    sendSettingsPacket();
                    return;
                }
                return;
            case 51:
                if (values != null && values.length > 0) {
                    // Cases 51 and 53 send the value truncated to a byte, with 5 or 3 as the
                    // sub-key.
                    CommandSender.sendCommand(227, 2, -54, 5, (byte) values[0]);
                    return;
                }
                return;
            case 53:
                if (values != null && values.length > 0) {
                    CommandSender.sendCommand(227, 2, -54, 3, (byte) values[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The frame type is the byte just after offset; fields are read at fixed positions from
        // offset + 2 on, and each case assumes the frame is long enough for the bytes it reads.
        switch (data[offset + 1]) {
            case (byte) -127: {
                // Bits 7 down to 1 of this byte go to parameters 132 to 138 in order, and the next
                // six bytes are sent as unsigned values 0..255 to parameters 120 to 125.
                byte flags = data[offset + 2];
                CanbusFactory.sendParam(132, (flags >> 7) & 1);
                CanbusFactory.sendParam(133, (flags >> 6) & 1);
                CanbusFactory.sendParam(134, (flags >> 5) & 1);
                CanbusFactory.sendParam(135, (flags >> 4) & 1);
                CanbusFactory.sendParam(136, (flags >> 3) & 1);
                CanbusFactory.sendParam(137, (flags >> 2) & 1);
                CanbusFactory.sendParam(138, (flags >> 1) & 1);
                CanbusFactory.sendParam(120, data[offset + 3] & 255);
                CanbusFactory.sendParam(121, data[offset + 4] & 255);
                CanbusFactory.sendParam(122, data[offset + 5] & 255);
                CanbusFactory.sendParam(123, data[offset + 6] & 255);
                CanbusFactory.sendParam(124, data[offset + 7] & 255);
                CanbusFactory.sendParam(125, data[offset + 8] & 255);
                return;
            }
            case (byte) -63:
                // Builds one value from a bit of each byte: bit 5 of the first byte moves to bit
                // 7, and bit 5 of the second byte moves to bit 0; if both are set, the result is
                // 0x81 (129).
                CanbusFactory.sendParam(130, new int[]{((data[offset + 2] & 32) << 2) | ((data[offset + 3] & 32) >> 5)});
                // Bit 3 of the first byte moves to bit 7, and bits 2..1 of the second byte move to
                // bits 1..0; for example, 0x08 and 0x06 give 0x83 (131).
                CanbusFactory.sendParam(131, new int[]{((data[offset + 2] & 8) << 4) | ((data[offset + 3] & 6) >> 1)});
                return;
            case (byte) 17: {
                // This check runs before the enabled test, so slot 115 is triggered by code 20
                // pressed even while the bus state is disabled.
                if (data[offset + 4] == 20 && data[offset + 5] == 1) {
                    CanBusState.widgetSlots[115].handleCommand(115, new int[]{1}, null, null);
                }
                if (CanBusState.isEnabled()) {
                    // Bit 5 of the first data byte sets the air-control status flag to 1 or 0.
                    if ((data[offset + 2] & 255 & 32) == 32) {
                        AirControl.setStatusFlag(1);
                    } else {
                        AirControl.setStatusFlag(0);
                    }
                    byte code = data[offset + 4];
                    byte pressed = data[offset + 5];
                    this.currentCode = code & 255;
                    // Stays at keyMap.length when the code is not in the table
                    int matchIndex = keyMap.length;
                    // The linear search stops at the first entry whose code matches; a match also
                    // overwrites savedIndex, so a release frame that carries a known code releases
                    // that code's key rather than the one pressed before.
                    for (int idx = 0; idx < keyMap.length; idx++) {
                        if (this.currentCode == keyMap[idx][0]) {
                            if (this.currentCode != 0) {
                                this.savedIndex = idx;
                            }
                            matchIndex = idx;
                            break;
                        }
                    }
                    // A nonzero press byte sends the mapped key with 0, and only when the code was
                    // found. For example, pressing code 9 (index 7) sends key 3 with 0; a later
                    // release frame with an unmatched code then finds savedIndex 7 and sends key 3
                    // with 1.
                    if ((pressed & 255) != 0) {
                        if (matchIndex < keyMap.length) {
                            BusSender.sendKey(keyMap[matchIndex][1], 0);
                        }
                    } else if (this.savedIndex < keyMap.length && this.savedIndex != 255) {
                        BusSender.sendKey(keyMap[this.savedIndex][1], 1);
                        this.savedIndex = 255;
                    } else {
                        this.savedIndex = 255;
                    }
                    // Passes byte 9 and then byte 8 to the steering helper, together with the
                    // signed flag and the limit of 540.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
                    return;
                }
                return;
            }
            case (byte) 18: {
                byte flags = data[offset + 4];
                // The reverse flag swaps which of bits 7 and 6 feeds parameters 1 and 2; bits 5..3
                // always go to parameters 3 to 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (flags >> 5) & 1);
                CanbusFactory.sendParam(4, (flags >> 4) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                return;
            }
            case (byte) 19:
                // Cases 19 to 21 each read three big-endian 16-bit values from byte pairs 2-3, 4-5
                // and 6-7; for example, 0x01 and 0x2C give 300. The third value in each is passed
                // as a one-element array.
                CanbusFactory.sendParam(102, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(103, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(98, new int[]{((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255)});
                return;
            case (byte) 20:
                CanbusFactory.sendParam(104, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(99, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(100, new int[]{((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255)});
                return;
            case (byte) 21:
                CanbusFactory.sendParam(101, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(105, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(106, new int[]{((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255)});
                return;
            case (byte) 33: {
                if (CanBusState.isEnabled()) {
                    // Unlike frames of type 17, this path sends only the key and does not touch
                    // the steering or status outputs.
                    this.pendingCode = (data[offset + 2] & 255) | 128;
                    byte pressed = data[offset + 3];
                    // Stays at keyMap.length when the code is not in the table
                    int matchIndex = keyMap.length;
                    for (int idx = 0; idx < keyMap.length; idx++) {
                        if (this.pendingCode == keyMap[idx][0]) {
                            if (this.pendingCode != 0) {
                                this.lastIndex = idx;
                            }
                            matchIndex = idx;
                            break;
                        }
                    }
                    // A press sends the mapped key with 0 when the code is in the table; a release
                    // sends the saved key with 1 when lastIndex is below keyMap.length (it has 45
                    // entries, so 255 never passes), and either way resets lastIndex to 255.
                    if ((pressed & 255) != 0) {
                        if (matchIndex < keyMap.length) {
                            BusSender.sendKey(keyMap[matchIndex][1], 0);
                            return;
                        }
                        return;
                    } else if (this.lastIndex < keyMap.length && this.lastIndex != 255) {
                        BusSender.sendKey(keyMap[this.lastIndex][1], 1);
                        this.lastIndex = 255;
                        return;
                    } else {
                        this.lastIndex = 255;
                        return;
                    }
                }
                return;
            }
            case (byte) 34:
                if (CanBusState.isEnabled()) {
                    // Knob type 1 or 2/3; a step below 128 turns forward, otherwise backward
                    if (data[offset + 2] == (byte) 1 && data[offset + 3] != (byte) 0) {
                        if ((data[offset + 3] & 255) < 128) {
                            AirControl.firstKnobForward();
                            return;
                        }
                        AirControl.firstKnobBackward();
                        return;
                    }
                    if ((data[offset + 2] == (byte) 2 || data[offset + 2] == (byte) 3) && data[offset + 3] != (byte) 0) {
                        if ((data[offset + 3] & 255) < 128) {
                            AirControl.secondKnobForward();
                        } else {
                            AirControl.secondKnobBackward();
                        }
                    }
                }
                return;
            case (byte) 49:
                if (CanBusState.isEnabled()) {
                    // Reads the unsigned byte at offset + 13, so this frame needs at least 14
                    // bytes from offset.
                    DisplayController.setTemperature(data[offset + 13] & 255);
                    return;
                }
                return;
            case (byte) 65:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 9 are scaled by toLevel15 and sent to the eight level setters in
                    // order.
                    AirControl.setFirstLevel(toLevel15(data[offset + 2] & 255));
                    AirControl.setSecondLevel(toLevel15(data[offset + 3] & 255));
                    AirControl.setThirdLevel(toLevel15(data[offset + 4] & 255));
                    AirControl.setFourthLevel(toLevel15(data[offset + 5] & 255));
                    AirControl.setFifthLevel(toLevel15(data[offset + 6] & 255));
                    AirControl.setSixthLevel(toLevel15(data[offset + 7] & 255));
                    AirControl.setSeventhLevel(toLevel15(data[offset + 8] & 255));
                    AirControl.setEighthLevel(toLevel15(data[offset + 9] & 255));
                    return;
                }
                return;
            case (byte) 66:
                // The first byte is the high byte; masking with 0xff00 after the shift removes the
                // sign extension of a negative byte, so 0xFF and 0x10 give 0xFF10 (65296).
                CanbusFactory.sendParam(114, (data[offset + 3] & 255) | ((data[offset + 2] << 8) & 0xff00));
                return;
            case (byte) 118: {
                byte flags = data[offset + 2];
                // From the first byte, bits 7, 6 and 3 become 0/1 flags, bits 5..4 become a value
                // from 0 to 3 for parameter 110, and bits 2..0 become a value from 0 to 7 for
                // parameter 119.
                CanbusFactory.sendParam(109, (flags >> 7) & 1);
                CanbusFactory.sendParam(117, (flags >> 6) & 1);
                CanbusFactory.sendParam(110, ((flags & 48) >> 4) & 255);
                CanbusFactory.sendParam(118, (flags >> 3) & 1);
                CanbusFactory.sendParam(119, (flags & 7) & 255);
                flags = data[offset + 3];
                // From the second byte, bits 7, 6, 3 and 2 become 0/1 flags, and bits 1..0 become
                // a value from 0 to 3 for parameter 113.
                CanbusFactory.sendParam(107, (flags >> 7) & 1);
                CanbusFactory.sendParam(108, (flags >> 6) & 1);
                CanbusFactory.sendParam(111, (flags >> 3) & 1);
                CanbusFactory.sendParam(112, (flags >> 2) & 1);
                CanbusFactory.sendParam(113, (flags >> 0) & 3);
                return;
            }
            case (byte) 121: {
                byte flags = data[offset + 2];
                // Bits 7 down to 4 of the first data byte go to parameters 126 to 129 in order.
                CanbusFactory.sendParam(126, (flags >> 7) & 1);
                CanbusFactory.sendParam(127, (flags >> 6) & 1);
                CanbusFactory.sendParam(128, (flags >> 5) & 1);
                CanbusFactory.sendParam(129, (flags >> 4) & 1);
                return;
            }
            case (byte) -16:
                // Decodes everything after the two header bytes with the platform default charset,
                // so this case expects length to count from offset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    /**
     * Packs settingsBit7..settingsBit1 into bits 7..1 of one byte, with bit 0 left at 0, then
     * sends the six values masked to 8 bits and three zero bytes; with only bits 7 and 1 set, the
     * flag byte is 0x82 (-126 as a byte).
     */
    public final void sendSettingsPacket() {
        CommandSender.sendCommand(227, 10, -117, (byte) (((((((((settingsBit7 << 7) | (settingsBit6 << 6)) | (settingsBit5 << 5)) | (settingsBit4 << 4)) | (settingsBit3 << 3)) | (settingsBit2 << 2)) | (settingsBit1 << 1)) | 0) & 255), (byte) (settingsValue1 & 255), (byte) (settingsValue2 & 255), (byte) (settingsValue3 & 255), (byte) (settingsValue4 & 255), (byte) (settingsValue5 & 255), (byte) (settingsValue6 & 255), (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * A nonzero value requests with 2, and zero requests with 1.
     */
    public final void sendStatusRequest(int value) {
        CommandSender.sendCommand(227, 2, -102, 1, value != 0 ? 2 : 1);
    }

    /**
     * Key and value are cast to bytes, so only their low 8 bits reach the frame.
     */
    public final void sendConfigOne(int key, int value) {
        CommandSender.sendCommand(227, 2, 123, (byte) key, (byte) value);
    }

    public final void sendConfigTwo(int key, int value) {
        CommandSender.sendCommand(227, 2, 125, (byte) key, (byte) value);
    }

    /**
     * The value is truncated to a byte and sent twice, followed by the fixed bytes 1 and -1.
     */
    public final void sendLevelCommand(int value) {
        CommandSender.sendCommand(227, 4, 27, (byte) value, (byte) value, 1, -1);
    }

    /**
     * Uses the same layout as sendSettingsPacket, with the extended fields and command byte -118:
     * bits 7..1 in one byte with bit 0 at 0, then six 8-bit values and three zero bytes.
     */
    public final void sendExtendedSettings() {
        CommandSender.sendCommand(227, 10, -118, (byte) (((((((((extendedBit7 << 7) | (extendedBit6 << 6)) | (extendedBit5 << 5)) | (extendedBit4 << 4)) | (extendedBit3 << 3)) | (extendedBit2 << 2)) | (extendedBit1 << 1)) | 0) & 255), (byte) (extendedValue1 & 255), (byte) (extendedValue2 & 255), (byte) (extendedValue3 & 255), (byte) (extendedValue4 & 255), (byte) (extendedValue5 & 255), (byte) (extendedValue6 & 255), (byte) 0, (byte) 0, (byte) 0);
    }
}
