/*
 * Decodes incoming bus frames for steering keys and climate status, and turns outgoing switch
 * requests into timed key frames. parseFrame dispatches on the frame's first byte and reads its
 * payload from offset + 2. Key frames go through keyTable to BusSender press and release calls,
 * status frames are split into bits and pushed to CanbusFactory parameters, and a text frame sets
 * the display name. onSwitchCommand compares a requested on/off state with CanBusState.slotValues
 * and calls sendKeyCode when they differ. onInit registers the listener that onRelease removes.
 */
package app.canbus;

import app.canbuslib.BusBuffer;
import app.canbuslib.CanResult;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.context.EventBus;
import app.message.CommandSender;
import app.service.CanProtocol;
import app.core.SystemController;

public class CanbusButtonPanel extends BaseModule {

    /**
     * Key byte of the most recent key frame, stored whether or not keyTable has a row for it.
     */
    public int lastKey = 0;
    /**
     * Each row pairs a bus key code with the code passed to BusSender.sendKey, and lookups scan
     * rows in order until the first match.
     */
    public int[][] keyTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 12}, {6, 18}, {7, 2}, {8, 26}};
    /**
     * Row of the key still held, with 255 meaning none; it starts at 0 because the field has no
     * initializer, and only the release branch sets it to 255.
     */
    public int selectedIndex;

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // The frame type is the first byte and byte offset + 1 is skipped, so every case assumes
        // the array holds enough bytes past offset.
        switch (data[offset] & 255) {
            case 32:
                int key = data[offset + 2] & 255;
                int down = data[offset + 3] & 255;
                this.lastKey = key;
                // After the scan, i is the matching row or keyTable.length when nothing matches;
                // key 8, for example, stops at row 7 and sends code 26.
                int i = 0;
                while (true) {
                    if (i >= this.keyTable.length) {
                        break;
                    } else if (key == this.keyTable[i][0]) {
                        if (key != 0) {
                            this.selectedIndex = i;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
                // Only 1 counts as press and 0 as release, and other state bytes are ignored. A
                // press of an unknown key sends nothing and leaves selectedIndex on the earlier
                // key.
                if (down == 1) {
                    if (i < this.keyTable.length) {
                        BusSender.sendKey(this.keyTable[i][1], 0);
                        return;
                    }
                    return;
                } else if (down == 0) {
                    // Release uses the remembered row, not this frame's key, so it releases
                    // whatever was pressed last; resetting to 255 makes a second release frame
                    // send nothing.
                    if (this.selectedIndex < this.keyTable.length && this.selectedIndex != 255) {
                        BusSender.sendKey(this.keyTable[this.selectedIndex][1], 1);
                    }
                    this.selectedIndex = 255;
                    return;
                } else {
                    return;
                }
            case 33:
                int status = data[offset + 2] & 255;
                int fanInfo = data[offset + 3] & 255;
                int leftTemp = data[offset + 4] & 255;
                int rightTemp = data[offset + 5] & 255;
                // Each status bit becomes a parameter value of 0 or 1; bit 2 of the status byte is
                // not reported.
                CanbusFactory.sendParam(10, (status >> 7) & 1);
                CanbusFactory.sendParam(11, (status >> 6) & 1);
                CanbusFactory.sendParam(12, (status >> 5) & 1);
                CanbusFactory.sendParam(68, (status >> 4) & 1);
                CanbusFactory.sendParam(13, (status >> 3) & 1);
                CanbusFactory.sendParam(65, (status >> 1) & 1);
                CanbusFactory.sendParam(53, (status >> 0) & 1);
                CanbusFactory.sendParam(18, (fanInfo >> 7) & 1);
                CanbusFactory.sendParam(19, (fanInfo >> 6) & 1);
                CanbusFactory.sendParam(20, (fanInfo >> 5) & 1);
                CanbusFactory.sendParam(21, fanInfo & 15);
                // Byte 0 maps to -2, 16 to -3, 1 to 15 pass through, and anything else (17 to 255)
                // becomes -1, so a byte of 20 is sent as -1.
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 16) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftTemp < 1 || leftTemp > 15) {
                    CanbusFactory.sendParam(27, -1);
                } else {
                    CanbusFactory.sendParam(27, leftTemp);
                }
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (rightTemp == 16) {
                    CanbusFactory.sendParam(28, -3);
                    return;
                } else if (rightTemp < 1 || rightTemp > 15) {
                    CanbusFactory.sendParam(28, -1);
                    return;
                } else {
                    CanbusFactory.sendParam(28, rightTemp);
                    return;
                }
            case 36:
                int value = data[offset + 2] & 255;
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 2 and 1; with 0, bit 7
                // goes to parameter 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (value >> 7) & 1);
                    CanbusFactory.sendParam(1, (value >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (value >> 6) & 1);
                    CanbusFactory.sendParam(1, (value >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (value >> 5) & 1);
                CanbusFactory.sendParam(3, (value >> 4) & 1);
                return;
            case 41:
                // The two payload bytes are passed unchanged with fixed arguments; how they
                // combine is left to CanbusFactory.sendSteerAngleDelta.
                CanbusFactory.sendSteerAngleDelta(data[offset + 2] & 255, data[offset + 3] & 255, 15616, true, 9248);
                return;
            case 125:
                // Acts only when the first payload byte is 1: bits 3 and 4 of the next byte become
                // status flags, and the whole byte is dispatched alongside 11.
                if ((data[offset + 2] & 255) == 1) {
                    CanbusState.updateStatus((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                    return;
                }
                return;
            case 48:
                // The rest of the frame becomes text in the platform default charset; a len below
                // 2 gives a negative length, and the String constructor throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int type, int flags) {
        // Types outside 0 to 97 are ignored, so only those indices of slotValues are read.
        if (type >= 0 && type < 98) {
            CanProtocol.sendInts(buffer, type, CanBusState.slotValues[type]);
        }
    }

    @Override
    public void onSwitchCommand(int[] args) {
        // Null or fewer than two arguments does nothing. For controls 33 to 38 a key is sent only
        // when the stored slot differs from args[1]: a request of 1 for 33 with slotValues[10] at
        // 0 sends key 128 in slot 0, and repeating it sends nothing.
        if (args != null && args.length >= 2) {
            switch (args[0]) {
                case 33:
                    if (args[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendKeyCode(128, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendKeyCode(128, 0);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (args[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendKeyCode(2, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendKeyCode(2, 0);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (args[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendKeyCode(16, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendKeyCode(16, 0);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (args[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendKeyCode(8, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[12] == 1) {
                        sendKeyCode(8, 0);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only -2 and -1 are acted on, sending key 1 or key 2 in slot 1.
                    switch (args[1]) {
                        case -2:
                            sendKeyCode(1, 1);
                            return;
                        case -1:
                            sendKeyCode(2, 1);
                            return;
                        default:
                            return;
                    }
                // Controls 41 and 42 send key 2 for nonzero and key 1 for zero, in slots 3 and 4,
                // without checking any stored state.
                case 41:
                    if (args[1] != 0) {
                        sendKeyCode(2, 3);
                        return;
                    } else {
                        sendKeyCode(1, 3);
                        return;
                    }
                case 42:
                    if (args[1] != 0) {
                        sendKeyCode(2, 4);
                        return;
                    } else {
                        sendKeyCode(1, 4);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void sendValues(int type, int[] args, float[] vals, String[] strs) {
        // Only type 0 with at least six values is forwarded, and just the first six are sent.
        if (type == 0 && args != null && args.length >= 6) {
            CommandSender.sendMcuData(227, 199, 6, args[0], args[1], args[2], args[3], args[4], args[5]);
        }
    }

    @Override
    public CanResult queryState(int type, int[] args, float[] vals, String[] strs) {
        return null;
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.airSupport = 0;
        // extraSupport is on only for this lockState value and off for any other.
        if (CanBusState.lockState == 173) {
            this.settings.extraSupport = 1;
        } else {
            this.settings.extraSupport = 0;
        }
        // onRelease undoes this registration through the same CanbusState.cbId.
        EventBus.listeners.add(CanbusState.cbId, 1);
        this.settings.switchCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
    }

    @Override
    public void onRelease() {
        EventBus.listeners.remove(CanbusState.cbId);
        BusSender.releaseState(CanbusState.stateId);
    }

    // Puts the key into the byte slot given by cmd, then clears all slots after 50 ms.
    public final void sendKeyCode(int key, int cmd) {
        // A cmd outside 0 to 5 sends no key frame, only the clearing frame. The caller returns
        // only after the clearing frame is sent.
        switch (cmd) {
            case 0:
                CommandSender.sendMcuData(227, -57, 6, key, 0, 0, 0, 0, 0);
                break;
            case 1:
                CommandSender.sendMcuData(227, -57, 6, 0, key, 0, 0, 0, 0);
                break;
            case 2:
                CommandSender.sendMcuData(227, -57, 6, 0, 0, key, 0, 0, 0);
                break;
            case 3:
                CommandSender.sendMcuData(227, -57, 6, 0, 0, 0, key, 0, 0);
                break;
            case 4:
                CommandSender.sendMcuData(227, -57, 6, 0, 0, 0, 0, key, 0);
                break;
            case 5:
                CommandSender.sendMcuData(227, -57, 6, 0, 0, 0, 0, 0, key);
                break;
        }
        SystemController.sleepQuietly(50L);
        CommandSender.sendMcuData(227, -57, 6, 0, 0, 0, 0, 0, 0);
    }
}
