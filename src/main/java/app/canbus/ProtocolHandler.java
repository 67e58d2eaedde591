/*
 * Decodes incoming vehicle-bus frames into radar, steering, key, settings, climate and
 * outside-temperature updates, and turns numbered commands into MCU writes. parseFrame switches on
 * the byte at offset and reads its payload from offset + 2 onward, forwarding decoded fields to
 * HandlerMain, CanbusFactory or CanbusKeys. cmd builds outgoing packets through
 * ToolkitDev.writeMcu, and command 0 alternates one byte using the toggle field. onInit registers
 * a start task on the ACC-on event and onRelease removes it along with a repeating tick, so the
 * two calls are meant to bracket the module's life.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;
import android.os.SystemProperties;
import module.main.HandlerMain;
import module.main.EventMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class ProtocolHandler extends BaseModule {

    /**
     * Last mode byte seen in a command 32 frame; it is overwritten on every such frame, even when
     * no mapping matches.
     */
    public int mode = 0;
    // Pairs of {reported mode, key code}
    public int[][] mappings = new int[][]{
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2},
        {9, 18}, {23, 12}, {24, 6}, {25, 16},
        {131, 3}, {132, 4}, {133, 2}, {134, 63}
    };
    // Alternated on every command 0 send
    public int[] values = {34, 204};
    /**
     * Index into values for the next command 0 send, kept at 0 or 1.
     */
    public int toggle = 0;
    /**
     * Row of mappings matched by the most recent command 32 frame whose mode was found; it keeps
     * its old value when a frame's mode is not in the table.
     */
    public int lastIndex;

    @Override
    public void onInit() {
        // Must be paired with the removeNotify in onRelease so the task is not left registered
        // after the module is released.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);

        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enableFlag = 1;
        settings.priority = 0;
        settings.active = 1;
        settings.timeout = 0;
        settings.retryCount = 0;
        settings.delayMs = 0;
        settings.counter = 0;
        settings.option = 0;
    }

    @Override
    public void cmd(int messageId, int[] intArgs, float[] floatArgs, String[] strArgs) {
        switch (messageId) {
            case 0: {
                // Sends intArgs[0] plus the current alternating byte; intArgs must hold at least
                // one element.
                ToolkitDev.writeMcu(0xE3, 0x33, 4,
                    intArgs[0],
                    values[toggle % 2],
                    0, 0);
                // Pre-increment then modulo: from 0 it becomes 1, so the next send uses 204; from
                // 1 it becomes 2 % 2 = 0, back to 34.
                toggle = ++toggle % 2;
                break;
            }
            case 1: {
                ToolkitDev.writeMcu(0xE3, 0x90, 2, intArgs[0], 0);
                break;
            }
            case 2: {
                // Needs at least three int arguments, sent in order.
                ToolkitDev.writeMcu(0xE3, 0x85, 3,
                    intArgs[0], intArgs[1], intArgs[2]);
                break;
            }
            case 3: {
                ToolkitDev.writeMcu(0xE3, 0x83, 2, intArgs[0], intArgs[1]);
                break;
            }
        }
    }

    @Override
    public ModuleObject get(int messageId, int[] intArgs, float[] floatArgs, String[] strArgs) {
        // No value is served through this path; callers always receive null.
        return null;
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // The command byte is read signed, so only values 0 to 127 can match the cases below; the
        // byte at offset + 1 is not read by any case.
        int commandId = buffer[offset];
        switch (commandId) {
            case 29: {
                // Front sensors, four bytes from offset + 2, each converted by encodeDirection
                // before being handed on.
                HandlerMain.radarFl(CommandPackets.encodeDirection(buffer[offset + 2] & 0xFF));
                HandlerMain.radarFml(CommandPackets.encodeDirection(buffer[offset + 3] & 0xFF));
                HandlerMain.radarFmr(CommandPackets.encodeDirection(buffer[offset + 4] & 0xFF));
                HandlerMain.radarFr(CommandPackets.encodeDirection(buffer[offset + 5] & 0xFF));
                break;
            }
            case 30: {
                // Rear sensors use the same four-byte layout as the front frame.
                HandlerMain.radarRl(
                    CommandPackets.encodeDirection(buffer[offset + 2] & 0xFF));
                HandlerMain.radarRml(
                    CommandPackets.encodeDirection(buffer[offset + 3] & 0xFF));
                HandlerMain.radarRmr(
                    CommandPackets.encodeDirection(buffer[offset + 4] & 0xFF));
                HandlerMain.radarRr(
                    CommandPackets.encodeDirection(buffer[offset + 5] & 0xFF));
                break;
            }
            case 41: {
                // Bit 7 of the high byte selects the raw form; otherwise the 12-bit value is taken from 4096
                if ((buffer[offset + 3] & 0x80) != 0) {
                    CanbusFactory.sendSteerAngleRaw(
                        buffer[offset + 2],
                        (buffer[offset + 3] >> 0) & 0xF, 0, 360);
                } else {
                    // Worked example: low byte 0x10 and high byte 0x02 give the 12-bit value 0x210
                    // = 528; 4096 - 528 = 3568 = 0xDF0, so 0xF0 is sent as the low byte and 0xD as
                    // the high nibble.
                    CanbusFactory.sendSteerAngleSigned16(
                        (4096 - ((buffer[offset + 2] & 0xFF) | ((buffer[offset + 3] << 8) & 0xF00))) & 0xFF,
                        ((4096 - ((buffer[offset + 2] & 0xFF) | ((buffer[offset + 3] << 8) & 0xF00))) >> 8) & 0xF,
                        true, 360);
                }
                break;
            }
            case 32: {
                int modeVal = buffer[offset + 2] & 0xFF;
                int keyState = buffer[offset + 3] & 0xFF;

                // mode is set before the table lookup, so an unknown mode still replaces the
                // previous one.
                mode = modeVal;

                int idx = 0;
                // Linear search; if nothing matches, idx ends equal to mappings.length and the
                // generic key branch below sends nothing.
                while (idx < mappings.length) {
                    if (mode == mappings[idx][0]) {
                        if (mode != 0) {
                            lastIndex = idx;
                        }
                        break;
                    }
                    idx++;
                }

                // Mode 7 is in the table but is handled here instead: the key sent on keyState 1
                // depends on the phone state rather than the mapped code.
                if (mode == 7) {
                    if (keyState == 1) {
                        // Phone states 3 and 5 share key 0x1A, state 4 uses 0x12 and any other
                        // state falls back to key 2.
                        switch (DataBt.sPhoneState) {
                            case 3:
                            case 5: {
                                CanbusKeys.setKeyState(0x1A, 0);
                                CanbusKeys.setKeyState(0x1A, 1);
                                break;
                            }
                            case 4: {
                                CanbusKeys.setKeyState(0x12, 0);
                                CanbusKeys.setKeyState(0x12, 1);
                                break;
                            }
                            default: {
                                CanbusKeys.setKeyState(2, 0);
                                CanbusKeys.setKeyState(2, 1);
                                break;
                            }
                        }
                    }
                } else if (keyState == 1 && idx < mappings.length) {
                    CanbusKeys.setKeyState(mappings[idx][1], 0);
                    CanbusKeys.setKeyState(mappings[idx][1], 1);
                }
                break;
            }
            case 36: {
                int modeVal = buffer[offset + 2] & 0xFF;
                // The reverse flag swaps which of bits 7 and 6 feeds parameters 2 and 1; bits 5, 4
                // and 3 map the same way in both cases.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (modeVal >> 7) & 1);
                    CanbusFactory.sendParam(1, (modeVal >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (modeVal >> 6) & 1);
                    CanbusFactory.sendParam(1, (modeVal >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (modeVal >> 5) & 1);
                CanbusFactory.sendParam(3, (modeVal >> 4) & 1);
                CanbusFactory.sendParam(5, (modeVal >> 3) & 1);
                break;
            }
            case 38: {
                // Byte offset + 2 holds single-bit flags in bits 0 to 3 and 7, with a 3-bit field
                // in bits 4 to 6 sent as parameter 102.
                CanbusFactory.sendParam(98, new int[]{(buffer[offset + 2] >> 0) & 1});
                CanbusFactory.sendParam(99, (buffer[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(100, (buffer[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(101, (buffer[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(102, (buffer[offset + 2] >> 4) & 7);
                CanbusFactory.sendParam(103, (buffer[offset + 2] >> 7) & 1);
                // Byte offset + 3 is read from bit 2 up, ending in a 2-bit field in bits 6 and 7
                // for parameter 108.
                CanbusFactory.sendParam(104, new int[]{(buffer[offset + 3] >> 2) & 1});
                CanbusFactory.sendParam(105, (buffer[offset + 3] >> 3) & 1);
                CanbusFactory.sendParam(106, (buffer[offset + 3] >> 4) & 1);
                CanbusFactory.sendParam(107, (buffer[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(108, (buffer[offset + 3] >> 6) & 3);
                break;
            }
            case 48: {
                // Text runs from offset + 2 to the end of the frame, decoded with the platform
                // default charset; length must be at least 2.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                break;
            }
            case 80: {
                // Each parameter is a big-endian 16-bit value from two bytes, for example 0x01 and
                // 0x2C give 300; the same layout repeats for commands 81 and 82.
                CanbusFactory.sendParam(110, ((buffer[offset + 2] << 8) & 0xFF00) | (buffer[offset + 3] & 0xFF));
                CanbusFactory.sendParam(111, ((buffer[offset + 4] << 8) & 0xFF00) | (buffer[offset + 5] & 0xFF));
                CanbusFactory.sendParam(112, new int[]{((buffer[offset + 6] << 8) & 0xFF00) | (buffer[offset + 7] & 0xFF)});
                break;
            }
            case 81: {
                CanbusFactory.sendParam(113, ((buffer[offset + 2] << 8) & 0xFF00) | (buffer[offset + 3] & 0xFF));
                CanbusFactory.sendParam(114, ((buffer[offset + 4] << 8) & 0xFF00) | (buffer[offset + 5] & 0xFF));
                CanbusFactory.sendParam(115, new int[]{((buffer[offset + 6] << 8) & 0xFF00) | (buffer[offset + 7] & 0xFF)});
                break;
            }
            case 82: {
                CanbusFactory.sendParam(116, ((buffer[offset + 2] << 8) & 0xFF00) | (buffer[offset + 3] & 0xFF));
                CanbusFactory.sendParam(117, ((buffer[offset + 4] << 8) & 0xFF00) | (buffer[offset + 5] & 0xFF));
                CanbusFactory.sendParam(118, new int[]{((buffer[offset + 6] << 8) & 0xFF00) | (buffer[offset + 7] & 0xFF)});
                break;
            }
            case 84: {
                // Sent as an unsigned value, 0 to 255.
                CanbusFactory.sendParam(119, buffer[offset + 2] & 0xFF);
                break;
            }
            case 85: {
                int driverTemp = buffer[offset + 2] & 0xFF;
                int passengerTemp = buffer[offset + 3] & 0xFF;
                int fanSpeed = buffer[offset + 4] & 0xFF;
                // The byte at offset + 5 is skipped; offset + 6 holds climate flag bits and offset
                // + 7 the outside-temperature byte.
                int cycleFlag = buffer[offset + 6] & 0xFF;
                int cycleValue = buffer[offset + 7] & 0xFF;

                // Swap driver and passenger temperatures when the property asks for it
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    driverTemp = buffer[offset + 3] & 0xFF;
                    passengerTemp = buffer[offset + 2] & 0xFF;
                }

                // Raw 16 and 80 are sent as the sentinels -2 and -3; every other byte passes
                // through unchanged, and the passenger side follows the same rule.
                if ((driverTemp & 0xFF) == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((driverTemp & 0xFF) == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, driverTemp & 0xFF);
                }

                if ((passengerTemp & 0xFF) == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((passengerTemp & 0xFF) == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, passengerTemp & 0xFF);
                }

                // The low nibble of the fan byte is the speed; the high nibble is a mode index,
                // sent as parameter 77 and then expanded into the three flags 18, 19 and 20.
                CanbusFactory.sendParam(21, fanSpeed & 0xF);
                int modeIdx = (fanSpeed >> 4) & 0xF;
                CanbusFactory.sendParam(77, new int[]{modeIdx});

                // Each index 1 to 7 selects a fixed on/off pattern for the three flags; 0 and 8 to
                // 15 fall to the default and clear all three.
                switch (modeIdx) {
                    case 1: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                    case 2: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    case 3: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    case 4: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    case 5: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                    case 6: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                    case 7: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    default: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                }

                // Parameters come from bits 0 to 4 and 6 to 7 of the flag byte; bit 5 is not read.
                CanbusFactory.sendParam(13, (cycleFlag >> 0) & 1);
                CanbusFactory.sendParam(11, (cycleFlag >> 1) & 1);
                CanbusFactory.sendParam(14, (cycleFlag >> 2) & 1);
                CanbusFactory.sendParam(12, (cycleFlag >> 3) & 1);
                CanbusFactory.sendParam(53, (cycleFlag >> 4) & 1);
                CanbusFactory.sendParam(16, (cycleFlag >> 6) & 1);
                CanbusFactory.sendParam(15, (cycleFlag >> 7) & 1);

                // 0 and 0xFF both report 0; otherwise the byte is scaled, for example 40 gives 600
                // + 400 = 1000.
                if (cycleValue == 0xFF || cycleValue == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(600 + cycleValue * 10);
                }
                break;
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int messageId, int caller) {
        // The range check keeps messageId within 0 to 119 before it indexes slotValues; ids
        // outside it are ignored without error.
        if (messageId >= 0 && messageId < 120) {
            // Passes the value currently held for this slot to the new callback.
            ModuleCallbackList.update(callback, messageId,
                CanBusState.slotValues[messageId]);
        }
    }

    @Override
    public void onRelease() {
        // Undoes the registration from onInit and also removes the repeating tick task.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
    }
}
