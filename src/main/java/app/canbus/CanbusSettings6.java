/*
 * Handles a second CAN protocol covering keys, switches, balance, doors, climate, camera, source
 * and display text. onInit sets the feature flags, sends two setup frames to the MCU and registers
 * the status and text tasks. The status listeners are added only when CanBusState.isEnabled() is
 * true at that moment, while onRelease removes all of them. parseFrame turns incoming frames into
 * key events, MainControl balance values, CanbusFactory slot values, and camera or app launches.
 * onSwitchCommand and sendValues go the other way, building MCU frames whose toggle byte
 * alternates through toggleValues.
 */
package app.canbus;

import android.os.SystemProperties;
import app.core.AppConfig;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import audiosettings.EventBus;
import app.radio2.RadioCommands;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

public class CanbusSettings6 extends BaseModule {
    /**
     * Sends the extended status frame each time one of the status listeners attached in onInit
     * fires.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendExtendedStatus2();
        }
    };
    // pairs of {CAN key code, local key code}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 34}, new int[]{4, 35}, new int[]{6, 35}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{21, 6}, new int[]{22, 29}, new int[]{135, 25}, new int[]{193, 30}, new int[]{194, 31}, new int[]{195, 34}, new int[]{196, 35}, new int[]{197, 32}, new int[]{198, 33}, new int[]{199, 16}, new int[]{200, 6}, new int[]{202, 5}, new int[]{203, 1}};
    /**
     * text1Task, text2Task and text3Task send DataState.displayText1 to 3 with command types 112,
     * 113 and 114 whenever the matching ChannelTable notifier fires.
     */
    public Runnable text1Task = new Runnable() {
        @Override
        public void run() {
            CanbusSettings6.this.sendText((byte) 112, DataState.displayText1);
        }
    };
    public Runnable text2Task = new Runnable() {
        @Override
        public void run() {
            CanbusSettings6.this.sendText((byte) 113, DataState.displayText2);
        }
    };
    public Runnable text3Task = new Runnable() {
        @Override
        public void run() {
            CanbusSettings6.this.sendText((byte) 114, DataState.displayText3);
        }
    };
    /**
     * Key code of the last key frame. Command 49 stores it with the 192 bits set.
     */
    public int keyCode = 0;
    /**
     * keyMap row of the held key. A release sets it to 255, which the release check treats as no
     * key held.
     */
    public int pressedKeyIndex = 0;
    /**
     * sendSwitch and sendValues command 0 put toggleValues[toggleIndex] in the frame and then flip
     * the index. Successive frames therefore carry 34, 204, 34 and so on.
     */
    public int[] toggleValues = {34, 204};
    public int toggleIndex = 0;

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.keyEnabled = 1;
        this.settings.radioEnabled = 0;
        this.settings.mediaEnabled = 0;
        this.settings.panelEnabled = 1;
        this.settings.steerEnabled = 1;
        // These codes match the cases onSwitchCommand acts on. Code 40 is absent, and that method
        // ignores it.
        this.settings.switchCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // The enabled check runs only here, so the status listeners are attached only if the
        // module is enabled when onInit runs.
        if (CanBusState.isEnabled()) {
            EventBus.changeNotifier.addListener(this.statusTask, 1);
            CanbusFactory.addUpdateListener(this.statusTask);
            ChannelTable.modeNotifier.addListener(this.statusTask, 1);
            ChannelTable.stateNotifier.addListener(this.statusTask, 1);
            ChannelTable.statusNotifier.addListener(this.statusTask, 1);
        }
        SerialDeviceSetup.sendMcuData(227, 144, 2, 85, 0);
        SerialDeviceSetup.sendMcuData(227, 144, 2, 48, 0);
        // The text listeners are attached whether or not the module is enabled.
        ChannelTable.text1Notifier.addListener(this.text1Task, 1);
        ChannelTable.text2Notifier.addListener(this.text2Task, 1);
        ChannelTable.text3Notifier.addListener(this.text3Task, 1);
    }

    @Override
    public void onRelease() {
        // Removes every listener onInit may have added, including those skipped when the module
        // was not enabled.
        EventBus.changeNotifier.removeListener(this.statusTask);
        CanbusFactory.removeUpdateListener(this.statusTask);
        ChannelTable.modeNotifier.removeListener(this.statusTask);
        ChannelTable.stateNotifier.removeListener(this.statusTask);
        ChannelTable.statusNotifier.removeListener(this.statusTask);
        ChannelTable.text1Notifier.removeListener(this.text1Task);
        ChannelTable.text2Notifier.removeListener(this.text2Task);
        ChannelTable.text3Notifier.removeListener(this.text3Task);
    }

    @Override
    public void onSwitchCommand(int[] values) {
        // values[0] is the switch code and values[1] the requested state. Anything shorter than
        // two entries is dropped.
        if (values == null || values.length < 2) {
            return;
        }
        // Most cases compare the request with the current slot and send only when they differ,
        // using one code for both directions. Example for code 34: request 1 with slot 11 at 0
        // sends 16, while request 1 with slot 11 at 1 sends nothing.
        switch (values[0]) {
            case 33:
                // Code 33 works differently. Turning off sends 1 only when slot 21 is above 1, and
                // turning on sends 20 only when slot 21 is 0. So an off request with slot 21 at
                // exactly 1 sends nothing.
                if (values[1] == 0) {
                    if (CanBusState.slotValues[21] > 1) {
                        sendSwitch(1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[21] == 0) {
                    sendSwitch(20);
                    return;
                } else {
                    return;
                }
            case 34:
                if (values[1] == 0) {
                    if (CanBusState.slotValues[11] == 1) {
                        sendSwitch(16);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 0) {
                    sendSwitch(16);
                    return;
                } else {
                    return;
                }
            case 35:
                if (values[1] == 0) {
                    if (CanBusState.slotValues[13] == 1) {
                        sendSwitch(2);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[13] == 0) {
                    sendSwitch(2);
                    return;
                } else {
                    return;
                }
            case 36:
                if (values[1] == 0) {
                    if (CanBusState.slotValues[65] == 1) {
                        sendSwitch(38);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[65] == 0) {
                    sendSwitch(38);
                    return;
                } else {
                    return;
                }
            case 37:
                if (values[1] == 0) {
                    if (CanBusState.slotValues[16] == 1) {
                        sendSwitch(4);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[16] == 0) {
                    sendSwitch(4);
                    return;
                } else {
                    return;
                }
            case 38:
                if (values[1] == 0) {
                    if (CanBusState.slotValues[12] == 1) {
                        sendSwitch(35);
                        return;
                    }
                    return;
                } else if (values[1] != 1 || CanBusState.slotValues[12] != 0) {
                    return;
                } else {
                    sendSwitch(35);
                    return;
                }
            case 39:
                // -1 sends 20 and every other value sends 21, with no state check.
                if (values[1] == -1) {
                    sendSwitch(20);
                    return;
                } else {
                    sendSwitch(21);
                    return;
                }
            case 40:
            default:
                return;
            case 41:
                // Codes 41 and 42 send a fixed code per direction with no state check. 0 gives 10
                // or 12, and anything else gives 9 or 11.
                if (values[1] == 0) {
                    sendSwitch(10);
                    return;
                } else {
                    sendSwitch(9);
                    return;
                }
            case 42:
                if (values[1] == 0) {
                    sendSwitch(12);
                    return;
                } else {
                    sendSwitch(11);
                    return;
                }
        }
    }

    /**
     * The frame carries the code and the current toggle byte. The index flips after each send, so
     * two consecutive calls never carry the same toggle byte.
     */
    public final void sendSwitch(int code) {
        SerialDeviceSetup.sendMcuData(227, 51, 4, code, this.toggleValues[this.toggleIndex % 2], 0, 0);
        this.toggleIndex = (this.toggleIndex + 1) % 2;
    }

    @Override
    public void sendValues(int command, int[] values, float[] floats, String[] strings) {
        switch (command) {
            case 0:
                // Command 0 builds the same frame as sendSwitch with values[0] as the code and
                // advances the same toggle index, so both paths share one alternation.
                if (CanbusFactory.hasMinLength(values, 1)) {
                    SerialDeviceSetup.sendMcuData(227, 51, 4, values[0], this.toggleValues[this.toggleIndex % 2], 0, 0);
                    this.toggleIndex = (this.toggleIndex + 1) % 2;
                    return;
                }
                return;
            case 1:
                // Command 1 needs at least two values and forwards the first two.
                if (values != null && values.length > 1) {
                    SerialDeviceSetup.sendMcuData(227, -124, 2, values[0], values[1]);
                    return;
                }
                return;
            case 1003:
                // Command 1003 only checks that values is non-empty. The frame it sends is fixed
                // and carries none of them.
                if (values != null && values.length > 0) {
                    SerialDeviceSetup.sendMcuData(227, -57, 1, 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int mask) {
        // Indices 0 to 108 are answered, which covers slots 98 to 108 filled by commands 65, 104
        // and 106.
        if (index >= 0 && index < 109) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleData queryState(int moduleCode, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // The switch uses the signed command byte, so ids of 128 and above arrive negative and
        // fall to default.
        switch (data[start]) {
            case 29:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Commands 29 and 30 are ignored while the module is disabled. Each of the four
                // bytes is scaled by scaleLevel into a front left, front right, rear left and rear
                // right value.
                MainControl.setFrontLeftValue(CommandPackets.scaleLevel(data[start + 2] & 255));
                MainControl.setFrontRightValue(CommandPackets.scaleLevel(data[start + 3] & 255));
                MainControl.setRearLeftValue(CommandPackets.scaleLevel(data[start + 4] & 255));
                MainControl.setRearRightValue(CommandPackets.scaleLevel(data[start + 5] & 255));
                return;
            case 30:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                MainControl.setFrontLeftExtra(CommandPackets.scaleLevel(data[start + 2] & 255));
                MainControl.setFrontRightExtra(CommandPackets.scaleLevel(data[start + 3] & 255));
                MainControl.setRearLeftExtra(CommandPackets.scaleLevel(data[start + 4] & 255));
                MainControl.setRearRightExtra(CommandPackets.scaleLevel(data[start + 5] & 255));
                return;
            case 32: {
                if (!CanBusState.isEnabled()) {
                    return;
                }
                byte code = data[start + 2];
                byte state = data[start + 3];
                this.keyCode = code & 255;
                int i = 0;
                // As in command 49, i ends at the matching row or at keyMap.length.
                while (i < this.keyMap.length) {
                    if (this.keyCode != this.keyMap[i][0]) {
                        i++;
                        continue;
                    }
                    if (this.keyCode != 0) {
                        this.pressedKeyIndex = i;
                    }
                    break;
                }
                // A press sends the mapped local code with 0, and a release sends the remembered
                // row with 1 and clears it. Other states send nothing.
                if ((state & 255) == 1) {
                    if (i < this.keyMap.length) {
                        CanbusKeys.sendKey(this.keyMap[i][1], 0);
                        return;
                    }
                    return;
                } else if ((state & 255) != 0) {
                    return;
                } else {
                    if (this.pressedKeyIndex < this.keyMap.length && this.pressedKeyIndex != 255) {
                        CanbusKeys.sendKey(this.keyMap[this.pressedKeyIndex][1], 1);
                    }
                    this.pressedKeyIndex = 255;
                    return;
                }
            }
            case 36: {
                byte doors = data[start + 2];
                // reverseFlag swaps bits 7 and 6 between slots 1 and 2. Bits 5, 4 and 3 go to
                // slots 4, 3 and 5 either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(2, (doors >> 7) & 1);
                    CanbusFactory.updateValue(1, (doors >> 6) & 1);
                } else {
                    CanbusFactory.updateValue(1, (doors >> 7) & 1);
                    CanbusFactory.updateValue(2, (doors >> 6) & 1);
                }
                CanbusFactory.updateValue(4, (doors >> 5) & 1);
                CanbusFactory.updateValue(3, (doors >> 4) & 1);
                CanbusFactory.updateValue(5, (doors >> 3) & 1);
                return;
            }
            case 41:
                // Both raw steering bytes are passed on, with 5600 as the last argument.
                CanbusFactory.sendSteerAngle(data[start + 2], data[start + 3], true, 5600);
                return;
            case 65: {
                byte first = data[start + 2];
                byte second = data[start + 3];
                byte third = data[start + 4];
                byte fourth = data[start + 5];
                byte fifth = data[start + 6];
                // Slot 98 gets the first byte signed, so 0xFF stores -1. The following bytes are
                // split into four-bit fields and single bits.
                CanbusFactory.updateValue(98, first);
                CanbusFactory.updateValue(99, (second >> 4) & 15);
                CanbusFactory.updateValue(100, second & 15);
                CanbusFactory.updateValue(101, (third >> 4) & 15);
                CanbusFactory.updateValue(102, third & 15);
                CanbusFactory.updateValue(103, fourth & 7);
                CanbusFactory.updateValue(104, (fourth >> 3) & 1);
                CanbusFactory.updateValue(105, fifth & 15);
                CanbusFactory.updateValue(106, (fifth >> 4) & 1);
                return;
            }
            case 82: {
                // Only bit 7 is used, and only when DataState.cameraMode is 0. The foreground
                // check avoids reopening a camera that is already shown or closing one that is
                // not.
                int cameraOn = (data[start + 2] >> 7) & 1;
                if (DataState.cameraMode == 0) {
                    if (cameraOn != 0) {
                        if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusFactory.openRightCamera();
                            return;
                        }
                        return;
                    } else if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.closeRightCamera();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            case 85: {
                byte leftTemp = data[start + 2];
                byte rightTemp = data[start + 3];
                byte fanInfo = data[start + 4];
                byte acFlags = data[start + 6];
                // When the system property is true, the two temperature bytes swap sides.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[start + 3];
                    rightTemp = data[start + 2];
                }
                // Temperatures compare as signed bytes. Values below 32, which include any byte of
                // 0x80 or more, store -2; values above 64 store -3; values from 32 to 64 are
                // stored as is.
                if (leftTemp < 32) {
                    CanbusFactory.updateValue(27, -2);
                } else if (leftTemp > 64) {
                    CanbusFactory.updateValue(27, -3);
                } else {
                    CanbusFactory.updateValue(27, leftTemp);
                }
                if (rightTemp < 32) {
                    CanbusFactory.updateValue(28, -2);
                } else if (rightTemp > 64) {
                    CanbusFactory.updateValue(28, -3);
                } else {
                    CanbusFactory.updateValue(28, rightTemp);
                }
                // The low nibble is the fan level in slot 21, and slot 10 is 1 whenever that level
                // is above 0. Example: 0x23 gives level 3, slot 10 = 1 and mode 2.
                int fanLevel = fanInfo & 15;
                CanbusFactory.updateValue(21, new int[]{fanLevel});
                CanbusFactory.updateValue(10, fanLevel > 0 ? 1 : 0);
                int mode = (fanInfo >> 4) & 15;
                int blowFace = 0;
                int blowFoot = 0;
                int blowWindow = 0;
                // Mode 1 sets face, 2 face and foot, 3 foot, 4 foot and window, and 6 window.
                // Modes 0, 5 and 7 to 15 set none, and the raw mode still goes to slot 77.
                switch (mode) {
                    case 1:
                        blowFace = 1;
                        break;
                    case 2:
                        blowFace = 1;
                        blowFoot = 1;
                        break;
                    case 3:
                        blowFoot = 1;
                        break;
                    case 4:
                        blowFoot = 1;
                        blowWindow = 1;
                        break;
                    case 6:
                        blowWindow = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.updateValue(19, blowFace);
                CanbusFactory.updateValue(20, blowFoot);
                CanbusFactory.updateValue(18, blowWindow);
                CanbusFactory.updateValue(77, mode);
                // Bits 0, 1, 2, 3, 6 and 7 of acFlags feed slots 13, 11, 14, 12, 16 and 65. Bits 4
                // and 5, and the byte at start + 5, are not read.
                CanbusFactory.updateValue(13, acFlags & 1);
                CanbusFactory.updateValue(11, (acFlags >> 1) & 1);
                CanbusFactory.updateValue(14, (acFlags >> 2) & 1);
                CanbusFactory.updateValue(12, (acFlags >> 3) & 1);
                CanbusFactory.updateValue(16, (acFlags >> 6) & 1);
                CanbusFactory.updateValue(65, (acFlags >> 7) & 1);
                return;
            }
            case 104:
                // The two bytes form an unsigned little-endian 16-bit value: 0x34 then 0x12 give
                // 0x1234 = 4660. The 65280 mask drops sign bits from the shifted high byte.
                CanbusFactory.updateValue(107, new int[]{(data[start + 2] & 255) | ((data[start + 3] << 8) & 65280)});
                return;
            case 106:
                // The same 16-bit value is stored in both slot 108 and slot 1032.
                CanbusFactory.updateValue(108, new int[]{((data[start + 3] << 8) & 65280) | (data[start + 2] & 255)});
                CanbusFactory.updateValue(1032, new int[]{(data[start + 2] & 255) | (65280 & (data[start + 3] << 8))});
                return;
            case 48:
                // Decodes length - 2 bytes from start + 2 with the platform default charset, so
                // the text ends at start + length.
                CanbusFactory.updateText(new String(data, start + 2, length - 2));
                return;
            case 49: {
                if (!CanBusState.isEnabled()) {
                    return;
                }
                int code = data[start + 2] & 255;
                int state = data[start + 3] & 255;
                // OR with 192 moves codes into the 192 to 255 range of keyMap: code 5 becomes 197,
                // which is row 15 and local key 32.
                this.keyCode = code | 192;
                int i = 0;
                while (i < this.keyMap.length) {
                    if (this.keyCode != this.keyMap[i][0]) {
                        i++;
                        continue;
                    }
                    if (this.keyCode != 0) {
                        this.pressedKeyIndex = i;
                    }
                    break;
                }
                if ((state & 255) == 1) {
                    if (i < this.keyMap.length) {
                        CanbusKeys.sendKey(this.keyMap[i][1], 0);
                        return;
                    }
                    return;
                } else if ((state & 255) != 0) {
                    return;
                } else {
                    if (this.pressedKeyIndex < this.keyMap.length && this.pressedKeyIndex != 255) {
                        CanbusKeys.sendKey(this.keyMap[this.pressedKeyIndex][1], 1);
                    }
                    this.pressedKeyIndex = 255;
                    return;
                }
            }
            case 50:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // The source byte is passed signed, so values of 128 and above match no case in
                // launchSource.
                launchSource(data[start + 2]);
                return;
            default:
                return;
        }
    }

    /**
     * Picks an app by source. 0 launches the startup app, and 1 does the same and then sends radio
     * command (0, 0). 2 calls launchNaviApp, 3 and 4 call launchZApp, 5 calls launchBtAv and 6
     * calls launchVApp. Other values do nothing.
     */
    public final void launchSource(int source) {
        switch (source) {
            case 0:
            case 1:
                AppLauncher.launchStartupApp();
                if (source == 1) {
                    RadioCommands.sendCommand(0, 0);
                    break;
                }
                if (source == 2) {
                    RadioCommands.sendCommand(0, 65536);
                    break;
                }
                if (source == 3) {
                    RadioCommands.sendCommand(0, 65537);
                    break;
                }
                if (source == 9) {
                    RadioCommands.sendCommand(0, 65536);
                }
                break;
            case 2:
                if (source != 5) {
                    AppLauncher.launchNaviApp();
                    break;
                }
                AppLauncher.launchZApp();
                break;
            case 3:
            case 4:
                AppLauncher.launchZApp();
                break;
            case 5:
                AppLauncher.launchBtAv();
                break;
            case 6:
                AppLauncher.launchVApp();
                break;
            default:
                break;
        }
    }

    // sends the text as two bytes per character, high byte first
    public final void sendText(byte commandType, String text) {
        // The log line is written before the null check, so a null text is logged but not sent.
        HexFormatter.log("cmd:" + ((int) commandType) + " value:" + text);
        if (text == null) {
            return;
        }
        int textLength = text.length();
        // At most 127 characters are sent, giving up to 254 payload bytes, so the & 255 below
        // never changes the length.
        if (textLength > 127) {
            textLength = 127;
        }
        int byteArrayLength = textLength << 1;
        byte[] textBytes = new byte[byteArrayLength];
        for (int i = 0; i < textLength; i++) {
            // codePointAt reads by char index, and only the low 16 bits are written, high byte
            // first. Example: "Hi" gives 00 48 00 69, a 4-byte payload, an 8-element frame and
            // result[2] = 5.
            int codePoint = text.codePointAt(i);
            int pos = i << 1;
            textBytes[pos] = (byte) ((codePoint >> 8) & 255);
            textBytes[pos + 1] = (byte) (codePoint & 255);
        }
        int[] result = new int[(byteArrayLength & 255) + 4];
        result[0] = -29;
        result[1] = commandType;
        // For the 254-byte maximum, 255 cast to byte stores -1.
        result[2] = (byte) (byteArrayLength + 1);
        result[3] = 16;
        for (int i = 0; i < byteArrayLength; i++) {
            // Payload bytes are copied signed, so 0x80 and above appear as negative ints.
            result[i + 4] = textBytes[i];
        }
        SerialDeviceSetup.sendMcuData(result);
    }
}
