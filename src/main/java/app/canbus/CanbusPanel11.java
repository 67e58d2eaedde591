/*
 * Connects a vehicle CAN adapter to the head unit. parseFrame switches on the first byte of each
 * incoming frame and turns key codes, climate, door, sensor, steering and text fields into
 * numbered parameters, key events or camera actions. In the other direction, onSwitchCommand and
 * sendValues turn UI requests into outgoing MCU frames through sendCommand, sendLevel and setMode.
 * Much of the decoding and command framing branches on CanBusState.lockState, so one frame type
 * can be read in different layouts. onInit chooses settings and installs the clock, sound and
 * switch-state hooks for the current lockState, and onRelease removes them. toggleIndex and
 * toggleCount make repeated commands alternate between the markers 34 and 204, and the static mode
 * is persisted through the log cache.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import app.canbus2.ControlHub;
import app.core.AppContext;
import app.ipc.CanbusMessages;
import app.settings.AppContext2;
import app.sound.CarSettingsBus;
import app.util.AudioControl;
import protocol.CanSender;

/**
 * Each key frame picks primaryTable or secondaryTable at the time it is parsed, so a change of
 * lockState takes effect on the next frame; both tables are public and mutable.
 */
public class CanbusPanel11 extends BaseModule {
    // Maps an incoming key code (first column) to the key id that is sent (second column).
    public int[][] primaryTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {9, 18},
            {10, 26},
            {32, 25},
            {33, 27},
            {34, 28},
            {35, 18},
            {36, 26},
            {37, 21},
            {38, 55},
            {39, 12},
            {40, 2},
            {41, 5},
            {42, 1},
            {43, 38},
            {44, 64},
            {45, 53},
            {240, 7},
            {241, 8}
    };
    // Key map used when the lock state is 5.
    public int[][] secondaryTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {9, 18},
            {10, 13},
            {32, 25},
            {33, 27},
            {34, 28},
            {35, 18},
            {36, 26},
            {37, 21},
            {38, 12},
            {39, 12},
            {40, 2},
            {41, 5},
            {42, 1},
            {43, 38},
            {44, 5},
            {45, 53},
            {240, 8},
            {241, 7}
    };
    /**
     * Static, so every instance shares it. setMode keeps it at 0 or 1, and a non-zero value lets
     * door frames (types 3 and 36) drive the right camera in lock states 0, 4 and 5.
     */
    public static int mode;
    public final int initialFlag = 1;
    /**
     * Preference-backed cache keyed by the simple class name; slot 1 holds the persisted mode.
     * onInit registers it before reading the mode, and onRelease releases it.
     */
    public AudioControl.PrefIntStringCache log = new AudioControl.PrefIntStringCache(getClass().getSimpleName(), 32);
    /**
     * Row of the key last reported held; the key-up path reads it and then sets it to 255, which
     * marks no held key. It starts at 0, not 255.
     */
    public int lastIndex;
    /**
     * Unsigned key code from the latest type-1 frame.
     */
    public int lastCode = 0;
    /**
     * Starts at -1, so the first sendCommand outside lock state 3 raises it to 0 and sends 34, the
     * next raises it to 1 and sends 204, and then it wraps back to 0.
     */
    public int toggleCount = -1;
    /**
     * Alternating marker values, chosen by the parity of toggleIndex, for the lock-state-3 bursts.
     */
    public int[] pattern = {34, 204};
    /**
     * Kept at 0 or 1. Each lock-state-3 burst uses pattern[toggleIndex % 2] for all three copies
     * and then flips it, so consecutive bursts alternate 34, 204, 34.
     */
    public int toggleIndex = 0;

    @Override
    public void onSwitchCommand(int[] values) {
        // The base class handles the command first; the switches below then act only on arrays of
        // length 2 or more.
        super.onSwitchCommand(values);
        if (values != null && values.length >= 2) {
            // values[0] picks the switch and values[1] the requested state. For ids 33 to 37 a
            // command goes out only when the matching slot in CanBusState.slotValues disagrees
            // with the request, so the command flips the current state rather than setting it.
            // Example: {33, 1} with slotValues[10] == 0 sends command 1, but if slotValues[10] is
            // already 1 nothing is sent.
            switch (values[0]) {
                case 33:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendCommand(1);
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendCommand(1);
                    }
                    break;
                case 34:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendCommand(16);
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendCommand(16);
                    }
                    break;
                case 35:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendCommand(2);
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        sendCommand(2);
                    }
                    break;
                case 36:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendCommand(38);
                        }
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendCommand(38);
                    }
                    break;
                case 37:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendCommand(4);
                        }
                    } else if (CanBusState.slotValues[16] == 1) {
                        sendCommand(4);
                    }
                    break;
                // Slot 12 is compared with 1 and 2 instead. A request of 1 sends command 35 only
                // when the slot reads 1, and a request of 0 sends it only when the slot reads 2;
                // any other request sends nothing.
                case 38:
                    if (values[1] == 1) {
                        if (CanBusState.slotValues[12] == 1) {
                            sendCommand(35);
                        }
                    } else if (values[1] == 0) {
                        if (CanBusState.slotValues[12] == 2) {
                            sendCommand(35);
                        }
                    }
                    break;
                // Only -1 sends command 20; every other value, including 0, sends 21.
                case 39:
                    if (values[1] == -1) {
                        sendCommand(20);
                    } else {
                        sendCommand(21);
                    }
                    break;
                // Switches 41 and 42 have separate on and off commands and do not look at the slot
                // state.
                case 41:
                    if (values[1] != 0) {
                        sendCommand(9);
                    } else {
                        sendCommand(10);
                    }
                    break;
                case 42:
                    if (values[1] != 0) {
                        sendCommand(11);
                    } else {
                        sendCommand(12);
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void onInit() {
        // The cache is registered before loadInt, so the stored mode (default 0) can be restored
        // and published again by setMode.
        log.register();
        setMode(log.loadInt(1, 0));
        // lockState chooses the package list, the three flags and the hooks to install. Lock
        // states 4, 5 and any unlisted value install the clock task, the sound callback and the
        // switch-state callback. States 2 and 3 install none of these; they set switchIds and send
        // a startup frame or burst instead.
        switch (CanBusState.lockState) {
            default:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                settings.primaryFlag = 0;
                settings.secondaryFlag = 1;
                settings.tertiaryFlag = 1;
                CanbusFactory.addToQueueJ(timeTask);
                CarSettingsBus.EqChannels.timerD.addCallback(sourceTask, 1);
                AppContext2.ChannelTable.switchStateChannel.addCallback(modeTask, 1);
                break;
            case 4:
            case 5:
                settings.packageNames = null;
                settings.primaryFlag = 1;
                settings.secondaryFlag = 1;
                settings.tertiaryFlag = 1;
                CanbusFactory.addToQueueJ(timeTask);
                CarSettingsBus.EqChannels.timerD.addCallback(sourceTask, 1);
                AppContext2.ChannelTable.switchStateChannel.addCallback(modeTask, 1);
                break;
            case 3:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                settings.primaryFlag = 1;
                settings.secondaryFlag = 0;
                settings.tertiaryFlag = 1;
                // Sends command 0 three times with the same marker, then flips toggleIndex so the
                // next burst uses the other marker.
                CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, 0, pattern[toggleIndex % 2], 37, 33, 170);
                CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, 0, pattern[toggleIndex % 2], 37, 33, 170);
                CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, 0, pattern[toggleIndex % 2], 37, 33, 170);
                toggleIndex = ++toggleIndex % 2;
                settings.switchIds = new int[]{33, 34, 36, 37, 38, 39, 41, 42};
                break;
            case 2:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                settings.primaryFlag = 1;
                settings.secondaryFlag = 0;
                settings.tertiaryFlag = 1;
                settings.switchIds = new int[]{33, 34, 36, 37, 38, 39, 41, 42};
                CanSender.SerialDeviceSetup.sendMcuData(227, 144, 2, 85, 0);
                break;
        }
        // Installed in every lock state, after the switch above.
        AppContext2.ChannelTable.repeatChannel.addCallback(ControlHub.CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void sendValues(int id, int[] values, float[] floats, String[] strings) {
        // Ids 0 to 2 clamp values[0] in place, which changes the caller's array, and pass it to
        // sendLevel on the channel that matches the id. Example: id 1 with 5 becomes 3 and sends
        // level 3 on channel 1; id 2 caps at 2 instead.
        switch (id) {
            case 0:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }
                    sendLevel(0, values[0]);
                    return;
                }
                return;
            case 1:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }
                    sendLevel(1, values[0]);
                    return;
                }
                return;
            case 2:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 2) {
                        values[0] = 2;
                    }
                    sendLevel(2, values[0]);
                    return;
                }
                return;
            // In lock state 3, values[0] goes straight out as a burst of three identical frames.
            // In other states it is sent through sendCommand only when values[1] is 0, and an
            // array shorter than two does nothing.
            case 3:
                if (CanBusState.lockState == 3 && values != null && values.length > 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, values[0], pattern[toggleIndex % 2], 37, 33, 170);
                    CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, values[0], pattern[toggleIndex % 2], 37, 33, 170);
                    CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, values[0], pattern[toggleIndex % 2], 37, 33, 170);
                    toggleIndex = ++toggleIndex % 2;
                    return;
                }
                if (values != null && values.length >= 2) {
                    switch (values[1]) {
                        case 0:
                            sendCommand(values[0]);
                    }
                    return;
                }
                return;
            case 4:
                if (values != null && values.length > 0) {
                    // setMode clamps, publishes and persists the value.
                    setMode(values[0]);
                    return;
                }
                return;
            // Opens the right camera when it is not in front and refreshes it when it already is,
            // but only while cameraBlockState is 0.
            case 1003:
                if (AppContext2.DataState.cameraBlockState == 0) {
                    if (!AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                        CanbusFactory.enableRightCamera();
                    } else if (AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int value;
        // Each frame type checks its own minimum byte count before indexing, so a short frame
        // stops at that check.
        if (data == null || !hasBytes(data, offset, length, 1)) {
            return;
        }
        // The first byte is the frame type. No type reads byte offset+1.
        switch (data[offset]) {
            // Key frame: byte offset+2 is the key code, and offset+3 is a held flag or, for codes
            // 240 and 241, a repeat count.
            case 1:
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                // Key frames are dropped while CanBusState.isEnabled() is false.
                if (CanBusState.isEnabled()) {
                    lastCode = data[offset + 2] & 0xff;
                    int index;
                    int[][] table;
                    // Linear search for the row whose first column equals lastCode. On a match,
                    // index stays on that row and lastIndex is set to it. With no match, index
                    // ends at table.length, which the branches below treat as no key.
                    if (CanBusState.lockState == 5) {
                        table = secondaryTable;
                        index = 0;
                        while (true) {
                            if (index < table.length) {
                                if (lastCode == table[index][0]) {
                                    if ((lastCode) != 0) {
                                        lastIndex = index;
                                    }
                                } else {
                                    ++index;
                                    continue;
                                }
                            }
                            break;
                        }
                    } else {
                        // Same search over primaryTable for every other lock state.
                        table = primaryTable;
                        index = 0;
                        while (true) {
                            if (index < table.length) {
                                if (lastCode == table[index][0]) {
                                    if ((lastCode) != 0) {
                                        lastIndex = index;
                                    }
                                } else {
                                    ++index;
                                    continue;
                                }
                            }
                            break;
                        }
                    }

                    // Codes 240 and 241 are handled here rather than through their table rows.
                    // Lock state 5 swaps the key ids they produce, matching the swapped rows at
                    // the end of secondaryTable.
                    switch (lastCode) {
                        case 240:
                            // The third byte is a repeat count for the step keys
                            if (CanBusState.lockState == 5) {
                                // Calls the key with 0 once for each count in data[offset + 3] (0
                                // to 255 after masking), then once with 1. Example: a count of 3
                                // gives three calls with 0 and one with 1; a count of 0 gives only
                                // the call with 1.
                                for (int repeat = 0; repeat < (data[offset + 3] & 255); ++repeat) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                            } else {
                                for (int repeat = 0; repeat < (data[offset + 3] & 255); ++repeat) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            }
                            break;
                        case 241:
                            if (CanBusState.lockState == 5) {
                                for (int repeat = 0; repeat < (data[offset + 3] & 255); ++repeat) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            } else {
                                for (int repeat = 0; repeat < (data[offset + 3] & 255); ++repeat) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                            }
                            break;
                        default:
                            // A non-zero fourth byte sends the mapped id from column two with 0.
                            // Example: code 38 is row 13 of primaryTable and gives key 55. A zero
                            // fourth byte sends the row held in lastIndex with 1 and then resets
                            // it to 255. The search above has already overwritten lastIndex when
                            // the code matches a row; otherwise it keeps the earlier row or 255.
                            if ((data[offset + 3]) != 0) {
                                if (index < table.length) {
                                    ControlHub.CanbusKeys.sendKey(table[index][1], 0);
                                }
                            } else {
                                int i = lastIndex;
                                if (i < table.length && i != 255) {
                                    ControlHub.CanbusKeys.sendKey(table[i][1], 1);
                                }
                                lastIndex = 255;
                            }
                    }
                } else {
                    return;
                }
                break;
            // Climate frame: six bytes carry the flags, fan and both set temperatures, and eight
            // bytes add the outside temperature.
            case 2:
                if (!hasBytes(data, offset, length, 6)) {
                    break;
                }
                // Bits 7 down to 0 of byte offset+2 go to parameters 10, 11, 12, 13, 14, 65 and
                // 16, and bit 4 is skipped. Each shift is masked with 1, so sign extension of the
                // byte cannot leak into the value.
                byte climateFlags = (byte) (data[offset + 2] & 255);
                CanbusFactory.sendParam(10, climateFlags >> 7 & 1);
                CanbusFactory.sendParam(11, climateFlags >> 6 & 1);
                if ((climateFlags & 0x20) != 0) {
                    value = 1;
                } else {
                    value = 0;
                }

                CanbusFactory.sendParam(12, value);
                CanbusFactory.sendParam(13, climateFlags >> 3 & 1);
                CanbusFactory.sendParam(14, climateFlags >> 2 & 1);
                CanbusFactory.sendParam(65, climateFlags >> 1 & 1);
                CanbusFactory.sendParam(16, climateFlags >> 0 & 1);
                byte fanFlags = data[offset + 3];
                // Bits 7 to 5 of byte offset+3 go to 18, 19 and 20, and its low five bits go to
                // 21, capped at 8. Example: 0x2C has low bits 12, so 21 receives 8 and 20 receives
                // 1.
                CanbusFactory.sendParam(18, fanFlags >> 7 & 1);
                CanbusFactory.sendParam(19, fanFlags >> 6 & 1);
                CanbusFactory.sendParam(20, fanFlags >> 5 & 1);
                CanbusFactory.sendParam(21, ((fanFlags) & 31) > 8 ? 8 : (fanFlags) & 31);
                int temperature;
                // When the boolean system property is true, parameter 27 takes byte offset+5 and
                // 28 takes offset+4; otherwise it is the reverse.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temperature = data[offset + 5] & 255;
                } else {
                    temperature = data[offset + 4] & 255;
                }
                // 0 and 255 are the low and high ends of the range
                if (temperature >= 1 && temperature <= 7) {
                    CanbusFactory.sendParam(27, temperature);
                } else if (temperature != 0) {
                    if (temperature != 255) {
                        CanbusFactory.sendParam(27, temperature);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }

                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temperature = data[offset + 4] & 255;
                } else {
                    temperature = data[offset + 5] & 255;
                }
                if (temperature >= 1 && temperature <= 7) {
                    CanbusFactory.sendParam(28, temperature);
                } else if (temperature != 0) {
                    if (temperature != 255) {
                        CanbusFactory.sendParam(28, temperature);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }

                // The outside temperature needs two more bytes. A six- or seven-byte frame still
                // delivers the climate parameters above.
                if (!hasBytes(data, offset, length, 8)) {
                    break;
                }
                if (CanBusState.isEnabled()) {
                    byte halfStepFlags = data[offset + 6];
                    byte outsideRaw = data[offset + 7];
                    // Bit 1 of byte offset+6 adds a half step of 5 to the magnitude.
                    if ((halfStepFlags & 2) != 0) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    // Bit 7 marks a value below zero; the result is offset by 1000
                    if ((outsideRaw & 0x80) != 0) {
                        // Example: 0x85 with the half-step bit set gives 1000 - 5 * 10 - 5 = 945,
                        // and 0x19 without it gives 1000 + 25 * 10 = 1250. Each raw step counts 10
                        // and the half step counts 5.
                        value = 1000 - (outsideRaw & 127) * 10 - value * 5;
                    } else {
                        value = 1000 + (outsideRaw & 255) * 10 + value * 5;
                    }

                    AppContext2.MainControl.setOutsideTemperature(value);
                    return;
                }
                break;
            // Types 3 and 36 share one door layout.
            case 3:
            case 36:
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                byte doorFlags = data[offset + 2];
                byte extraFlags = data[offset + 3];
                // With reverseFlag 0, bit 6 goes to parameter 1 and bit 7 to parameter 2; any
                // other value swaps them. Bits 5, 4 and 3 go to 4, 3 and 5 in either case.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doorFlags >> 6 & 1);
                    CanbusFactory.sendParam(2, doorFlags >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, doorFlags >> 7 & 1);
                    CanbusFactory.sendParam(2, doorFlags >> 6 & 1);
                }
                CanbusFactory.sendParam(4, doorFlags >> 5 & 1);
                CanbusFactory.sendParam(3, doorFlags >> 4 & 1);
                CanbusFactory.sendParam(5, doorFlags >> 3 & 1);
                // Bit 5 of byte offset+3 drives the right camera only in lock states 0, 4 and 5,
                // with mode non-zero and cameraBlockState 0. When the bit is set, the camera opens
                // if it is not on top; when clear, it is refreshed if it is on top.
                if (((CanBusState.lockState == 0 || CanBusState.lockState == 4 || CanBusState.lockState == 5) && mode != 0) && AppContext2.DataState.cameraBlockState == 0) {
                    if (((extraFlags >> 5) & 1) != 0) {
                        if (!AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                        return;
                    }
                }
                break;
            case 4:
                if (!hasBytes(data, offset, length, 5)) {
                    break;
                }
                // Three unsigned bytes go straight to parameters 98 to 100. Type 38 fills the same
                // parameters from packed two-bit fields.
                CanbusFactory.sendParam(98, ((data[offset + 2]) & 255));
                CanbusFactory.sendParam(99, ((data[offset + 3]) & 255));
                CanbusFactory.sendParam(100, ((data[offset + 4]) & 255));
                break;
            case 6:
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                // The two raw bytes are passed unmasked, together with false and 5400; the
                // conversion is done inside CanbusFactory.
                CanbusFactory.sendSteerAngleSigned16((data[offset + 2]), (data[offset + 3]), false, 5400);
                break;
            case 9:
                if (!hasBytes(data, offset, length, 11)) {
                    break;
                }
                if (CanBusState.isEnabled()) {
                    // Bytes offset+3 to offset+10 become sensor levels 1 to 8 through
                    // convertLevel; byte offset+2 is not read.
                    AppContext2.MainControl.setSensorLevel1(convertLevel(data[offset + 3] & 255));
                    AppContext2.MainControl.setSensorLevel2(convertLevel(data[offset + 4] & 255));
                    AppContext2.MainControl.setSensorLevel3(convertLevel(data[offset + 5] & 255));
                    AppContext2.MainControl.setSensorLevel4(convertLevel(data[offset + 6] & 255));
                    AppContext2.MainControl.setSensorLevel5(convertLevel(data[offset + 7] & 255));
                    AppContext2.MainControl.setSensorLevel6(convertLevel(data[offset + 8] & 255));
                    AppContext2.MainControl.setSensorLevel7(convertLevel(data[offset + 9] & 255));
                    AppContext2.MainControl.setSensorLevel8(convertLevel(data[offset + 10] & 255));
                    break;
                }
                break;
            case 38:
                if (!hasBytes(data, offset, length, 3)) {
                    break;
                }
                byte levelFlags = data[offset + 2];
                // Parameter 98 goes through the int-array overload, while 99 and 100 go through
                // the int one. Example: 0xB4 gives 2, 3 and 1.
                int[] firstLevel = new int[1];
                firstLevel[0] = (levelFlags >> 6) & 3;
                CanbusFactory.sendParam(98, firstLevel);
                CanbusFactory.sendParam(99, (levelFlags >> 4) & 3);
                CanbusFactory.sendParam(100, (levelFlags >> 2) & 3);
                break;
            case 48:
                // The name is every byte after the first two, decoded with the platform default
                // charset. A length of 2 gives an empty name.
                if (length < 2 || !hasBytes(data, offset, length, length)) {
                    break;
                }
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 53:
                if (!hasBytes(data, offset, length, 5)) {
                    break;
                }
                int[] wordValue = new int[1];
                // Bytes offset+2 and offset+3 form a big-endian unsigned 16-bit value. It is sent
                // twice: as an array to 102 and as an int to 1032. Example: 0x01, 0x2C gives 300.
                int high = (data[offset + 2] & 255) << 8;
                int low = data[offset + 3] & 255;
                wordValue[0] = high | low;
                CanbusFactory.sendParam(102, wordValue);
                CanbusFactory.sendParam(1032, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(101, (data[offset + 4] & 255));
                break;
            case 82:
                if (!hasBytes(data, offset, length, 3)) {
                    break;
                }
                // Bit 7 of byte offset+2 drives the right camera the same way as the door frame,
                // but in every lock state and regardless of mode.
                boolean cameraOn = ((data[offset + 2] >> 7) & 1) != 0;
                if (AppContext2.DataState.cameraBlockState == 0) {
                    if (cameraOn) {
                        if (!AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                break;
            case 85:
                // Type 85 is decoded only in lock states 2 and 3, whose layouts differ; in any
                // other state the frame is ignored.
                switch (CanBusState.lockState) {
                    case 2: {
                        if (!hasBytes(data, offset, length, 7)) {
                            break;
                        }
                        byte leftTemp = data[offset + 2];
                        byte rightTemp = data[offset + 3];
                        byte fanState = data[offset + 4];
                        byte statusFlags = data[offset + 6];
                        // 16 and 80 are the low and high ends of the range
                        value = leftTemp & 255;
                        if (value != 16) {
                            if (value != 80) {
                                CanbusFactory.sendParam(27, value);
                            } else {
                                CanbusFactory.sendParam(27, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }

                        value = rightTemp & 255;
                        if (value != 16) {
                            if (value != 80) {
                                CanbusFactory.sendParam(28, value);
                            } else {
                                CanbusFactory.sendParam(28, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }

                        // The low nibble of byte offset+4 is the fan level, sent unclamped (0 to
                        // 15). The high nibble selects the airflow flags for 18, 19 and 20 and is
                        // also sent as 77. Example: nibble 4 gives 18 = 1, 19 = 0, 20 = 1, and
                        // unlisted nibbles such as 5 clear all three.
                        value = (fanState & 15);
                        CanbusFactory.sendParam(21, value);
                        value = (fanState) >> 4 & 15;
                        if (value != 4) {
                            if (value != 6) {
                                if (value != 2) {
                                    if (value != 3) {
                                        if (value != 1) {
                                            CanbusFactory.sendParam(18, 0);
                                            CanbusFactory.sendParam(19, 0);
                                            CanbusFactory.sendParam(20, 0);
                                        } else {
                                            CanbusFactory.sendParam(18, 0);
                                            CanbusFactory.sendParam(19, 1);
                                            CanbusFactory.sendParam(20, 0);
                                        }
                                    } else {
                                        CanbusFactory.sendParam(18, 0);
                                        CanbusFactory.sendParam(19, 0);
                                        CanbusFactory.sendParam(20, 1);
                                    }
                                } else {
                                    CanbusFactory.sendParam(18, 0);
                                    CanbusFactory.sendParam(19, 1);
                                    CanbusFactory.sendParam(20, 1);
                                }
                            } else {
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                            }
                        } else {
                            CanbusFactory.sendParam(18, 1);
                            CanbusFactory.sendParam(19, 0);
                            CanbusFactory.sendParam(20, 1);
                        }

                        CanbusFactory.sendParam(77, value);
                        // Bits 0, 1, 2, 3, 6 and 7 of byte offset+6 go to 13, 11, 62, 12, 16 and
                        // 65. Bits 4 and 5 are not read, and byte offset+5 is skipped.
                        CanbusFactory.sendParam(13, statusFlags >> 0 & 1);
                        CanbusFactory.sendParam(11, statusFlags >> 1 & 1);
                        CanbusFactory.sendParam(62, statusFlags >> 2 & 1);
                        CanbusFactory.sendParam(12, statusFlags >> 3 & 1);
                        CanbusFactory.sendParam(16, statusFlags >> 6 & 1);
                        CanbusFactory.sendParam(65, statusFlags >> 7 & 1);
                        break;
                    }
                    case 3: {
                        // Needs nine bytes. The temperatures and fan level follow the lock-state-2
                        // rules, but the airflow table differs and bit 2 goes to 14 instead of 62.
                        if (!hasBytes(data, offset, length, 9)) {
                            break;
                        }
                        byte leftTemp = data[offset + 2];
                        byte rightTemp = data[offset + 3];
                        byte fanState = data[offset + 4];
                        byte reservedFirst = data[offset + 5];
                        byte statusFlags = data[offset + 6];
                        byte modeFlags = data[offset + 7];
                        byte reservedLast = data[offset + 8];
                        value = leftTemp & 255;
                        if (value != 16) {
                            if (value != 80) {
                                CanbusFactory.sendParam(27, value);
                            } else {
                                CanbusFactory.sendParam(27, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }

                        value = rightTemp & 255;
                        if (value != 16) {
                            if (value != 80) {
                                CanbusFactory.sendParam(28, value);
                            } else {
                                CanbusFactory.sendParam(28, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }

                        value = (fanState & 15);
                        CanbusFactory.sendParam(21, value);
                        value = (fanState) >> 4 & 15;
                        int blowBody;
                        int blowFoot;
                        int blowWindow;
                        // Each nibble from 1 to 6 sets its own mix of body, foot and window flags,
                        // sent to 19, 20 and 18. Example: 5 gives body 1, foot 0, window 1, while
                        // 0 or 7 to 15 clear all three.
                        switch (value) {
                            case 1:
                                blowBody = 1;
                                blowFoot = 0;
                                blowWindow = 0;
                                break;
                            case 2:
                                blowBody = 1;
                                blowFoot = 1;
                                blowWindow = 0;
                                break;
                            case 3:
                                blowBody = 0;
                                blowFoot = 1;
                                blowWindow = 0;
                                break;
                            case 4:
                                blowBody = 0;
                                blowFoot = 1;
                                blowWindow = 1;
                                break;
                            case 5:
                                blowBody = 1;
                                blowFoot = 0;
                                blowWindow = 1;
                                break;
                            case 6:
                                blowBody = 0;
                                blowFoot = 0;
                                blowWindow = 1;
                                break;
                            default:
                                blowBody = 0;
                                blowFoot = 0;
                                blowWindow = 0;
                        }

                        CanbusFactory.sendParam(19, blowBody);
                        CanbusFactory.sendParam(20, blowFoot);
                        CanbusFactory.sendParam(18, blowWindow);
                        CanbusFactory.sendParam(77, value);
                        CanbusFactory.sendParam(13, statusFlags >> 0 & 1);
                        CanbusFactory.sendParam(11, statusFlags >> 1 & 1);
                        CanbusFactory.sendParam(14, statusFlags >> 2 & 1);
                        CanbusFactory.sendParam(65, statusFlags >> 5 & 1);
                        CanbusFactory.sendParam(16, statusFlags >> 6 & 1);
                        // Parameter 12 takes two bits here (0 to 3) from byte offset+7, and 104
                        // and 105 take its bits 4 and 5.
                        CanbusFactory.sendParam(12, modeFlags >> 0 & 3);
                        CanbusFactory.sendParam(104, modeFlags >> 4 & 1);
                        CanbusFactory.sendParam(105, modeFlags >> 5 & 1);
                        break;
                    }
                    default:
                        break;
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void onRelease() {
        // Undoes onInit. Every hook that any lock state can install is removed, and the repeat
        // task is cancelled.
        log.release();
        CanbusFactory.removeFromQueueJ(timeTask);
        CarSettingsBus.EqChannels.timerD.removeCallback(sourceTask);
        AppContext2.ChannelTable.switchStateChannel.removeCallback(modeTask);
        AppContext2.ChannelTable.repeatChannel.removeCallback(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.cancelTask(ControlHub.CommandPackets.repeatTask);
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int id, int mask) {
        // Ids 0 to 106 are answered at once with the current slot value, and other ids get no
        // reply, so the index stays within the range read from slotValues.
        if (id < 0 || id >= 107) {
            return;
        }

        AudioControl.ModuleCallbackList.sendInts(request, id, CanBusState.slotValues[id]);
    }

    @Override
    public CanbusMessages.ModuleData queryState(int id, int[] values, float[] floats, String[] strings) {
        return null;
    }

    public final void sendCommand(int command) {
        // Lock state 3 sends three identical eight-value frames that use pattern and toggleIndex.
        // Other states send one seven-value frame whose marker comes from toggleCount. Example:
        // the first two commands outside state 3 carry 34 and then 204.
        if (CanBusState.lockState == 3) {
            CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, command, pattern[toggleIndex % 2], 37, 33, 170);
            CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, command, pattern[toggleIndex % 2], 37, 33, 170);
            CanSender.SerialDeviceSetup.sendMcuData(227, 51, 5, command, pattern[toggleIndex % 2], 37, 33, 170);
            toggleIndex = ++toggleIndex % 2;
        } else {
            CanSender.SerialDeviceSetup.sendMcuData(227, 51, 4, (byte) command, (toggleCount = (toggleCount + 1) % 2) == 0 ? 34 : 204, 0, 0);
        }
    }

    public final void sendToggle(int state) {
        // Lock states 0, 4 and 5 invert the state, so 1 sends 0 and anything else sends 1. Other
        // states send 1 only for 1.
        if (CanBusState.lockState == 0 || CanBusState.lockState == 4 || CanBusState.lockState == 5) {
            CanSender.SerialDeviceSetup.sendMcuData(227, 130, 2, 64, state == 1 ? 0 : 1);
        } else {
            CanSender.SerialDeviceSetup.sendMcuData(227, 130, 2, 64, state == 1 ? 1 : 0);
        }
    }

    public final void sendLevel(int channel, int level) {
        // Only lock state 2 uses -125 as the second value; every other state uses -126. Channel
        // and level are cast to bytes, and the clamping in sendValues keeps them small.
        if (CanBusState.lockState == 2) {
            CanSender.SerialDeviceSetup.sendMcuData(227, -125, 2, (byte) channel, (byte) level);
        } else {
            CanSender.SerialDeviceSetup.sendMcuData(227, -126, 2, (byte) channel, (byte) level);
        }
    }

    private boolean hasBytes(byte[] data, int offset, int length, int count) {
        // True when the reported length covers count bytes and offset to offset+count-1 lies
        // inside the array. Example: offset 3 and count 4 on an array of 6 fails, because 7 > 6.
        return length >= count && offset >= 0 && offset + count <= data.length;
    }

    public final int convertLevel(int raw) {
        // The even raw values 2 to 14 map to 0, 3, 5, 6, 7, 8 and 9. Zero, odd values and anything
        // above 14 give 10. Example: 6 gives 5.
        switch (raw) {
            case 0:
                return 10;
            case 2:
                return 0;
            case 4:
                return 3;
            case 6:
                return 5;
            case 8:
                return 6;
            case 10:
                return 7;
            case 12:
                return 8;
            case 14:
                return 9;
            default:
                return 10;
        }
    }

    public final void setMode(int newMode) {
        // Clamps to 0 or 1 before publishing the mode as parameter 106. The cache is written only
        // when the stored value differs, so restoring the mode in onInit does not write it again.
        if (newMode < 0) {
            newMode = 0;
        } else if (newMode > 1) {
            newMode = 1;
        }
        mode = newMode;
        CanbusFactory.sendParam(106, mode);
        if (log.loadInt(1, 0) != mode) {
            log.setCachedInt(1, mode);
        }
    }

    /**
     * Queued with CanbusFactory in lock states 4, 5 and any unlisted value.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Sends the current local hour and minute, one byte each.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            CanSender.SerialDeviceSetup.sendMcuData(227, 139, 2, (byte) time.hour, (byte) time.minute);
        }
    };
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            // Scales channelCount by 39/36 in integer arithmetic and puts a flag in bit 7. The
            // flag is set when channelCount is 0 or loopIndex is 1, and cleared otherwise.
            // Example: 36 gives 39, which is sent as 167 when the flag is set; 10 gives 390 / 36 =
            // 10.
            if (CarSettingsBus.EqState.channelCount == 0 || CarSettingsBus.EqState.loopIndex == 1) {
                CanSender.SerialDeviceSetup.sendMcuData(227, -124, 1, ((CarSettingsBus.EqState.channelCount * 39) / 36) | 0x80);
            } else {
                CanSender.SerialDeviceSetup.sendMcuData(227, -124, 1, ((CarSettingsBus.EqState.channelCount * 39) / 36) & 0x7F);
            }
        }
    };
    /**
     * Registered on the switch-state channel in the same lock states as timeTask.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            // Passes the current switchState to sendToggle, which applies the inversion that
            // depends on lockState.
            CanbusPanel11.this.sendToggle(AppContext2.DataState.switchState);
        }
    };
}
