/*
 * Bridges the head unit and a CAN adapter reached through serial MCU packets. onInit registers a
 * repeat task and fills the inherited settings with the command ids this handler accepts;
 * onRelease unregisters that task and applies repeatTask. onSwitchCommand turns user commands into
 * MCU packets, most of them as a timed press-and-release pulse. parseFrame decodes incoming frames
 * by their type byte into key events, air-control updates and numbered parameter slots through
 * CanbusFactory. Key handling spans frames: a press frame stores its table row in matchIndex and a
 * later release frame reads it back. registerCallbackWithMask replays a slot's current value to a
 * newly registered callback.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.state.AirControl;
import app.state.BusRegistry;
import app.state.SourceState;
import app.core.SystemController;
import app.util.ModuleCallbackList;

public class CanMessageHandler extends BaseModule {
    /**
     * Key code taken from the most recent type-32 frame.
     */
    public int code = 0;
    // Pairs of key code from the frame and the key id handed to CanbusKeys
    public int[][] levelTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 18}, {7, 26}, {8, 13}, {9, 12}, {10, 62}, {11, 7}, {12, 8}};
    /**
     * Row of levelTable for the key last reported pressed; 255 means no press is waiting for its
     * release. It starts at 0, so a release frame before any press sends key id 7.
     */
    public int matchIndex;

    @Override
    public void onInit() {
        // Registers repeatStartTask on the bus. onRelease unregisters the same task, so the two
        // calls must stay paired.
        BusRegistry.bus.register(CommandPackets.repeatStartTask, 1);
        // These ids are exactly the cases onSwitchCommand handles: 33 to 39, 41, 42 and 68. A new
        // id needs both an entry here and a case there.
        int[] codes = new int[10];
        codes[0] = 33;
        codes[1] = 34;
        codes[2] = 35;
        codes[3] = 36;
        codes[4] = 37;
        codes[5] = 38;
        codes[6] = 39;
        codes[7] = 41;
        codes[8] = 42;
        codes[9] = 68;
        ModuleConfig config = this.settings;
        config.packages = new String[]{"com.valdetra.canbus"};
        config.enableFlag = 1;
        config.activeFlag = 1;
        config.readyFlag = 1;
        config.visibleFlag = 1;
        config.modeValue = 0;
        config.typeValue = 0;
        config.levelValue = 0;
        config.extraValue = 0;
        config.styleValue = 0;
        config.optionValue = 0;
        config.commandCodes = codes;
    }

    @Override
    public void onRelease() {
        BusRegistry.bus.unregister(CommandPackets.repeatStartTask);
        // Runs after the unregister, so repeatStartTask is already off the bus when repeatTask is
        // applied.
        CanbusKeys.applyState(CommandPackets.repeatTask);
    }

    @Override
    public void onSwitchCommand(int[] params) {
        // A null array or one with fewer than two ints is ignored. params[0] picks the command and
        // params[1] carries its value.
        if (params != null && params.length >= 2) {
            switch(params[0]) {
                // Cases 33 to 38 send a pulse only when the requested state differs from the
                // slot's current value. The pairs are: 33 with slot 10 and pulse 7, 34 with slot
                // 11 and pulse 9, 35 with slot 13 and pulse 11, 36 with slot 65 and pulse 12, 37
                // with slot 16 and pulse 13, 38 with slot 12 and pulse 10. For example, {33, 1}
                // with slot 10 at 0 sends pulse 7, while slot 10 at 1 sends nothing. A slot
                // holding anything other than 0 or 1 blocks both directions.
                case 33:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendPulse(7);
                        }
                        return;
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendPulse(7);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendPulse(9);
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendPulse(9);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendPulse(11);
                        }
                        return;
                    } else if (CanBusState.slotValues[13] == 1) {
                        sendPulse(11);
                        return;
                    } else {
                        return;
                    }
                // Slot 65 is filled by parseFrame from bit 1 of the first data byte of a type-39
                // frame.
                case 36:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendPulse(12);
                        }
                        return;
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendPulse(12);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendPulse(13);
                        }
                        return;
                    } else if (CanBusState.slotValues[16] == 1) {
                        sendPulse(13);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendPulse(10);
                        }
                        return;
                    } else if (CanBusState.slotValues[12] == 1) {
                        sendPulse(10);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only -2 (pulse 6) and -1 (pulse 5) send anything; every other value is
                    // dropped.
                    switch(params[1]) {
                        case -2:
                            sendPulse(6);
                            return;
                        case -1:
                            sendPulse(5);
                            return;
                        default:
                            return;
                    }
                case 41:
                    // Two-way commands: 41 sends pulse 1 for nonzero and 2 for zero; 42 sends 3
                    // and 4 the same way.
                    if (params[1] != 0) {
                        sendPulse(1);
                        return;
                    } else {
                        sendPulse(2);
                        return;
                    }
                case 42:
                    if (params[1] != 0) {
                        sendPulse(3);
                        return;
                    } else {
                        sendPulse(4);
                        return;
                    }
                case 68:
                    // Values 9 and 10 send one packet each, with 5 in the fourth field and 0 or 1
                    // last. No release packet follows, unlike sendPulse.
                    if (params[1] == 9) {
                        SerialDeviceSetup.sendMcuData(227, -58, 2, 5, 0);
                        return;
                    } else if (params[1] == 10) {
                        SerialDeviceSetup.sendMcuData(227, -58, 2, 5, 1);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    // Sends the given code, waits 200 ms and then sends the release code 0
    public final void sendPulse(int levelCode) {
        SerialDeviceSetup.sendMcuData(227, -58, 2, 0, levelCode);
        SystemController.sleepQuietly(200L);
        SerialDeviceSetup.sendMcuData(227, -58, 2, 0, 0);
    }

    @Override
    public void registerCallbackWithMask(Request callback, int slot, int mask) {
        // Only slots 0 to 106 are replayed; 106 is the highest slot that parseFrame writes. Other
        // slots send nothing to the callback.
        if (slot >= 0 && slot < 107) {
            ModuleCallbackList.sendInts(callback, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public ModuleData queryState(int mode, int[] params, float[] floats, String[] strings) {
        // Returns null for every input.
        return null;
    }

    @Override
    public void sendValues(int level, int[] params, float[] floats, String[] strings) {
        // Forwarded only for level 0 with at least two ints; params[0] and params[1] become the
        // last two fields of the packet.
        if (level == 0 && params != null && params.length > 1) {
            SerialDeviceSetup.sendMcuData(227, 198, 2, params[0], params[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Switches on the frame type byte at offset; payload bytes start at offset + 2. Each case
        // reads fixed positions, so a frame must be long enough for its type.
        switch(data[offset]) {
            case 32:
                this.code = data[offset + 2] & 255;
                int i = 0;
                // Linear search: afterwards i is the matching row, or levelTable.length (12) if
                // the code is not in the table.
                while (i < this.levelTable.length) {
                    if (this.code != this.levelTable[i][0]) {
                        i++;
                    } else {
                        if (this.code != 0) {
                            this.matchIndex = i;
                        }
                        break;
                    }
                }
                int i2;
                switch(this.code) {
                    // For codes 11 and 12, the byte at offset + 3 is a repeat count. A count of 3
                    // sends setKeyState(7, 0) three times and then setKeyState(7, 1) once. Code 12
                    // does the same with key id 8, and matchIndex is not cleared.
                    case 11:
                        i2 = 0;
                        while (i2 < (data[offset + 3] & 255)) {
                            CanbusKeys.setKeyState(7, 0);
                            i2++;
                        }
                        CanbusKeys.setKeyState(7, 1);
                        return;
                    case 12:
                        i2 = 0;
                        while (i2 < (data[offset + 3] & 255)) {
                            CanbusKeys.setKeyState(8, 0);
                            i2++;
                        }
                        CanbusKeys.setKeyState(8, 1);
                        return;
                    default:
                        // A frame value of 1 sends state 0 for the row just matched. A value of 0
                        // sends state 1 for the row saved in matchIndex. Any other value does
                        // nothing.
                        int p = data[offset + 3] & 255;
                        if (p == 1) {
                            if (i < this.levelTable.length) {
                                CanbusKeys.setKeyState(this.levelTable[i][1], 0);
                                return;
                            }
                            return;
                        }
                        if (p == 0) {
                            // The release uses matchIndex, not i, so it works even when the
                            // release frame carries code 0, which is not in the table. For
                            // example, code 3 with value 1 sets matchIndex to 2 and sends key 4
                            // state 0; a later frame with code 0 and value 0 sends key 4 state 1
                            // and resets matchIndex to 255.
                            if (this.matchIndex < this.levelTable.length && this.matchIndex != 255) {
                                CanbusKeys.setKeyState(this.levelTable[this.matchIndex][1], 1);
                            }
                            this.matchIndex = 255;
                            return;
                        }
                        return;
                }
            case 34:
                // The four bytes at offset + 2 to + 5 and the four level bytes at + 6 to + 9 each
                // pass through encodeProfile before reaching AirControl.
                AirControl.setSlotOne(CommandPackets.encodeProfile(data[offset + 2] & 255));
                AirControl.setSlotTwo(CommandPackets.encodeProfile(data[offset + 3] & 255));
                AirControl.setSlotThree(CommandPackets.encodeProfile(data[offset + 4] & 255));
                AirControl.setSlotFour(CommandPackets.encodeProfile(data[offset + 5] & 255));
                int d1 = data[offset + 6] & 255;
                int d2 = data[offset + 7] & 255;
                int d3 = data[offset + 8] & 255;
                int d4 = data[offset + 9] & 255;
                // All four levels at zero turn power off. Otherwise power goes on, and the
                // countdown restarts at 4, only when a level differs from the previous frame and
                // sourceLock is 0. A repeat of the same nonzero levels leaves power unchanged.
                if (d1 == 0 && d2 == 0 && d3 == 0 && d4 == 0) {
                    AirControl.setPowerState(0);
                } else if ((CommandPackets.lastLevelOne != d1 || CommandPackets.lastLevelTwo != d2 || CommandPackets.lastLevelThree != d3 || CommandPackets.lastLevelFour != d4) && SourceState.sourceLock == 0) {
                    AirControl.setPowerState(1);
                    CommandPackets.countdown = 4;
                    CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                }
                // The levels are stored after the comparison, so the next frame is compared
                // against this one.
                CommandPackets.lastLevelOne = d1;
                CommandPackets.lastLevelTwo = d2;
                CommandPackets.lastLevelThree = d3;
                CommandPackets.lastLevelFour = d4;
                AirControl.setSlotOneLevel(CommandPackets.encodeProfile(d1));
                AirControl.setSlotTwoLevel(CommandPackets.encodeProfile(d2));
                AirControl.setSlotThreeLevel(CommandPackets.encodeProfile(d3));
                AirControl.setSlotFourLevel(CommandPackets.encodeProfile(d4));
                return;
            case 36:
                byte flags = data[offset + 2];
                // Bits 7 and 6 go to parameters 2 and 1, swapped when reverseFlag is nonzero.
                // Shifting the signed byte and masking with 1 keeps one bit, so sign extension
                // does not matter here.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (flags >> 5) & 1);
                CanbusFactory.sendParam(3, (flags >> 4) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                CanbusFactory.sendParam(0, (flags >> 2) & 1);
                return;
            case 39:
                int b0 = data[offset + 2] & 255;
                int b1 = data[offset + 3] & 255;
                int b2 = data[offset + 4] & 255;
                int b3 = data[offset + 5] & 255;
                int b4 = data[offset + 6] & 255;
                CanbusFactory.sendParam(10, (b0 >> 7) & 1);
                CanbusFactory.sendParam(11, (b0 >> 6) & 1);
                CanbusFactory.sendParam(12, (b0 >> 5) & 1);
                CanbusFactory.sendParam(13, (b0 >> 4) & 1);
                CanbusFactory.sendParam(65, (b0 >> 1) & 1);
                CanbusFactory.sendParam(16, b0 & 1);
                CanbusFactory.sendParam(18, (b1 >> 7) & 1);
                CanbusFactory.sendParam(19, (b1 >> 6) & 1);
                CanbusFactory.sendParam(20, (b1 >> 5) & 1);
                // Parameter 21 takes the low four bits, a range of 0 to 15. Bit 3 of the byte at
                // offset + 6 becomes slot 37, which case 53 reads to choose the temperature unit.
                CanbusFactory.sendParam(21, b1 & 15);
                CanbusFactory.sendParam(37, (b4 >> 3) & 1);
                // The property swaps the driver and passenger bytes
                boolean reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                int driverVal = reversed ? b3 : b2;
                int passVal = reversed ? b2 : b3;
                // Raw values 0, 127 and 255 become -2, -1 and -3. Any other value is multiplied by
                // 5, so 44 becomes 220. Parameter 28 below follows the same rule.
                switch(driverVal) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 127:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, driverVal * 5);
                        break;
                }
                switch(passVal) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 127:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, passVal * 5);
                        break;
                }
                return;
            case 41:
                // Passes the bytes at offset + 3 and offset + 2, in that order, with the flag
                // false and 555.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 2], false, 555);
                return;
            case 48:
                // Decodes length - 2 bytes from offset + 2 with the platform default charset, so
                // length must be at least 2.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 53:
                // Bits 5 and 4 of the byte at offset + 2 go to applyLightStates, with 0 as the
                // third argument.
                CommandPackets.applyLightStates((data[offset + 2] >> 5) & 1, (data[offset + 2] >> 4) & 1, 0);
                int temp = data[offset + 8] & 255;
                // A raw 0 or 255 clears the temperature. With raw 40, the default encoding is 600
                // + 200 = 800. When slot 37 is 1 or the property is 1, it is 600 + 360 = 960 with
                // bit 28 set.
                if (temp == 255 || temp == 0) {
                    AirControl.clearTemperature(0);
                } else {
                    // The alternate unit is sent as temp * 9 + 600 with bit 28 set
                    AirControl.setTemperature(CanBusState.slotValues[37] != 1 && SystemProperties.getInt("persist.fyt.temperature", 0) != 1 ? 600 + (temp * 5) : ((600 + (temp * 9)) | 268435456));
                }
                // Parameters 98 to 100 take the raw bytes at offset + 12 to + 14. Parameter 101
                // gets bit 7 of offset + 15 through the array form of the call, and 102 gets bit 6
                // of that byte.
                CanbusFactory.sendParam(98, data[offset + 12] & 255);
                CanbusFactory.sendParam(99, data[offset + 13] & 255);
                CanbusFactory.sendParam(100, data[offset + 14] & 255);
                CanbusFactory.sendParams(101, new int[]{(data[offset + 15] >> 7) & 1});
                CanbusFactory.sendParam(102, (data[offset + 15] >> 6) & 1);
                return;
            case 56:
                // Bit 7 goes to parameter 103 through the array form. Three 2-bit fields, bits
                // 6-5, 4-3 and 2-1, each with values 0 to 3, go to 104, 105 and 106.
                CanbusFactory.sendParams(103, new int[]{(data[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(104, (data[offset + 2] >> 5) & 3);
                CanbusFactory.sendParam(105, (data[offset + 2] >> 3) & 3);
                CanbusFactory.sendParam(106, (data[offset + 2] >> 1) & 3);
                return;
            default:
                return;
        }
    }
}
