/*
 * Turns frames received from the vehicle bus into numbered parameters and key events, and turns
 * numbered commands into MCU writes. parseFrame picks a branch from the command byte at
 * data[offset] and reads its payload from offset + 2 on; cmd picks a branch from its command
 * number. The two halves share currentMode: frame 40 stores it and cmd 1005 reads it to choose a
 * byte table. Frame 33 keeps slotValue and currentSlot between a press frame and its release
 * frame. onInit registers CommandPackets.repeatStartTask with NE_ACC_ON, and onRelease removes
 * that notify and the repeat tick.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.main.EventMain;

public class LightingSettingsModule extends BaseModule {
    /**
     * Last code read from byte 2 of frame 33, taken unsigned (0..255).
     */
    public int slotValue = 0;
    /**
     * Each row is {code from frame 33, key passed to CanbusKeys.setKey}; currentSlot stores a row
     * index into this table, not a code.
     */
    public int[][] slotTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 5}, new int[]{6, 13}, new int[]{7, 18}, new int[]{8, 26}};
    /**
     * Row index of the held key, or 255 for none; a release frame sends a key only when this is a
     * valid row.
     */
    public int currentSlot = 255;
    /**
     * Bit 7 of frame 40's byte 2, so parseFrame only ever stores 0 or 1; cmd 1005 uses it to
     * choose its mapping.
     */
    public int currentMode = 0;

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.subMode = 1;
        this.settings.enabled = 1;
        this.settings.defaultValue = 0;
        this.settings.lockState = 0;
        // Registered with a second argument of 1; onRelease removes the same task, so onInit and
        // onRelease must come in pairs.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void cmd(int command, int[] parameters, float[] fParameters, String[] sParameters) {
        int param;
        // Command 0 writes two values plus a 0 with code 131, command 1 writes five values with
        // code 130, and command 1005 writes one mapped byte with code 132; any other command sends
        // nothing.
        if (command != 0) {
            if (command == 1) {
                // Commands 0 and 1 check the array length first, but command 1005 reads
                // parameters[0] with no such check.
                if (hasLength(parameters, 5)) {
                    // The third argument matches the number of payload values after it: 5 here, 3
                    // for code 131 and 1 for code 132.
                    ToolkitDev.writeMcu(227, 130, 5, parameters[0], parameters[1], parameters[2], parameters[3], parameters[4]);
                }
            } else if (command == 1005) {
                // Example: with currentMode 0, parameters[0] = 4 gives 3 and 1 gives 2; with
                // currentMode 1, 4 gives 13 and 0 gives 1. Any input with no entry, or a mode
                // other than 0 and 1, gives 0.
                int mode = this.currentMode;
                if (mode != 0) {
                    if (mode != 1) {
                        param = 0;
                    } else if (parameters[0] == 4) {
                        param = 13;
                    } else if (parameters[0] == 5) {
                        param = 12;
                    } else if (parameters[0] == 6) {
                        param = 9;
                    } else if (parameters[0] == 7) {
                        param = 10;
                    } else if (parameters[0] == 8) {
                        param = 8;
                    } else if (parameters[0] == 9) {
                        param = 11;
                    } else if (parameters[0] == 0) {
                        param = 1;
                    } else {
                        param = 0;
                    }
                } else if (parameters[0] == 4) {
                    param = 3;
                } else if (parameters[0] == 5) {
                    param = 4;
                } else if (parameters[0] == 6) {
                    param = 5;
                } else if (parameters[0] == 7) {
                    param = 6;
                } else if (parameters[0] == 1) {
                    param = 2;
                } else {
                    param = 0;
                }
                // Every mapped value is between 0 and 13, so the byte cast leaves it unchanged.
                ToolkitDev.writeMcu(227, 132, 1, (byte) param);
            }
        } else if (hasLength(parameters, 2)) {
            ToolkitDev.writeMcu(227, 131, 3, parameters[0], parameters[1], 0);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The command byte is kept signed, so each case below compares against a value from 0 to
        // 127.
        byte command = data[offset];
        if (command == 39) {
            // Sign extension of the byte does not change the result, because each shift is masked
            // with 1: byte 0x80 becomes -128, -128 >> 7 is -1, and -1 & 1 is 1.
            int flags = data[offset + 2];
            CanbusFactory.sendParam(139, new int[]{(flags >> 7) & 1});
            CanbusFactory.sendParam(140, (flags >> 6) & 1);
            CanbusFactory.sendParam(141, (flags >> 5) & 1);
            CanbusFactory.sendParam(142, (flags >> 4) & 1);
            CanbusFactory.sendParam(143, (flags >> 3) & 1);
            CanbusFactory.sendParam(144, (flags >> 2) & 1);
            // Byte 3 is sent unsigned as a whole value from 0 to 255.
            CanbusFactory.sendParam(145, data[offset + 3] & 255);
        } else if (command == 40) {
            int modeByte = data[offset + 2];
            CanbusFactory.sendParam(146, new int[]{(modeByte >> 7) & 1});
            // Storing the bit here changes how the next cmd 1005 maps its argument.
            this.currentMode = (modeByte >> 7) & 1;
            // The low seven bits give a value from 0 to 127.
            CanbusFactory.sendParam(147, modeByte & 0x7f);
            CanbusFactory.sendParam(1013, (modeByte >> 7) & 1);
        } else if (command != 127) {
            switch (command) {
                case 33: {
                    // Example: code 6 matches row 5, so a press sends key 13. An unmatched code
                    // leaves row at 8, so a press sends nothing and currentSlot keeps its earlier
                    // row.
                    this.slotValue = data[offset + 2] & 255;
                    // find the table row whose first column matches the received code
                    int row = 0;
                    while (row < this.slotTable.length) {
                        if (this.slotValue == this.slotTable[row][0]) {
                            if (this.slotValue != 0) {
                                this.currentSlot = row;
                            }
                            break;
                        }
                        row++;
                    }
                    int keyState = data[offset + 3] & 255;
                    // A press sends the key with 0 and a release sends it with 1; any other state
                    // byte does nothing.
                    if (keyState == 1) {
                        if (row < this.slotTable.length) {
                            CanbusKeys.setKey(this.slotTable[row][1], 0);
                        }
                    } else if (keyState == 0) {
                        // Release sends the remembered row's key, then 255 marks nothing held, so
                        // repeat releases send nothing. Before any press currentSlot is 255.
                        int slot = this.currentSlot;
                        if (slot < this.slotTable.length && slot != 255) {
                            CanbusKeys.setKey(this.slotTable[slot][1], 1);
                        }
                        this.currentSlot = 255;
                    }
                    return;
                }
                case 34: {
                    // Bits 7 and 6 go to parameters 1 and 2, swapped when CanBusState.reverseFlag
                    // is nonzero. Example: bits 0x80 with flag 0 gives 1 = 1 and 2 = 0; with flag
                    // 1 it gives 1 = 0 and 2 = 1.
                    int bits = data[offset + 2] & 255;
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (bits >> 7) & 1);
                        CanbusFactory.sendParam(2, (bits >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (bits >> 6) & 1);
                        CanbusFactory.sendParam(2, (bits >> 7) & 1);
                    }
                    CanbusFactory.sendParam(3, (bits >> 5) & 1);
                    CanbusFactory.sendParam(4, (bits >> 4) & 1);
                    CanbusFactory.sendParam(5, (bits >> 3) & 1);
                    return;
                }
                case 35: {
                    byte flags = data[offset + 2];
                    byte modeByte = data[offset + 3];
                    byte levelByte = data[offset + 4];
                    byte valueByte = data[offset + 5];
                    // Bits 7, 6, 5, 3 and 0 go to parameters 10, 11, 12, 13 and 15; bits 4, 2 and
                    // 1 are not read.
                    CanbusFactory.sendParam(10, (flags >> 7) & 1);
                    CanbusFactory.sendParam(11, (flags >> 6) & 1);
                    CanbusFactory.sendParam(12, (flags >> 5) & 1);
                    CanbusFactory.sendParam(13, (flags >> 3) & 1);
                    CanbusFactory.sendParam(15, flags & 1);
                    // The low nibble sets three flags, listed as (18, 19, 20): 1 gives (0,1,0), 2
                    // gives (0,1,1), 3 gives (0,0,1), 4 gives (1,0,1), 5 gives (1,0,0), and any
                    // other value clears all three.
                    int modeNibble = modeByte & 15;
                    if (modeNibble == 1) {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                    } else if (modeNibble == 2) {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                    } else if (modeNibble == 3) {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                    } else if (modeNibble == 4) {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                    } else if (modeNibble == 5) {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                    } else {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                    }
                    // Only the low nibble is kept, giving a value from 0 to 15.
                    CanbusFactory.sendParam(21, levelByte & 15);
                    int value = valueByte & 255;
                    // Two raw values are replaced by sentinels: 1 becomes -2 and 31 becomes -3.
                    // Every other value, 0 included, is passed through unchanged from 0 to 255.
                    if (value == 1) {
                        CanbusFactory.sendParam(27, -2);
                        return;
                    } else if (value != 31) {
                        CanbusFactory.sendParam(27, value);
                        return;
                    } else {
                        CanbusFactory.sendParam(27, -3);
                        return;
                    }
                }
                case 36: {
                    // Bytes 2 to 9 go, in order and unsigned, to parameters 98 to 105, so this
                    // frame must hold at least offset + 10 bytes.
                    byte data2 = data[offset + 2];
                    byte data3 = data[offset + 3];
                    byte data4 = data[offset + 4];
                    byte data5 = data[offset + 5];
                    byte data6 = data[offset + 6];
                    byte data7 = data[offset + 7];
                    byte data8 = data[offset + 8];
                    byte data9 = data[offset + 9];
                    CanbusFactory.sendParam(98, data2 & 255);
                    CanbusFactory.sendParam(99, data3 & 255);
                    CanbusFactory.sendParam(100, data4 & 255);
                    CanbusFactory.sendParam(101, data5 & 255);
                    CanbusFactory.sendParam(102, data6 & 255);
                    CanbusFactory.sendParam(103, data7 & 255);
                    CanbusFactory.sendParam(104, data8 & 255);
                    CanbusFactory.sendParam(105, data9 & 255);
                    return;
                }
                case 37: {
                    byte stateByte1 = data[offset + 2];
                    byte stateByte2 = data[offset + 3];
                    byte flagByte1 = data[offset + 4];
                    byte flagByte2 = data[offset + 5];
                    // Each nibble picks one of four flags and sets it to 1, clearing the other
                    // three. Nibble values other than 2, 4, 6 and 8 send nothing, so the earlier
                    // flags stay as they were. Example: high nibble 4 sets 107 and clears 106, 108
                    // and 109.
                    int highNibble1 = (stateByte1 >> 4) & 15;
                    if (highNibble1 == 2) {
                        CanbusFactory.sendParam(108, 1);
                        CanbusFactory.sendParam(107, 0);
                        CanbusFactory.sendParam(109, 0);
                        CanbusFactory.sendParam(106, 0);
                    } else if (highNibble1 == 4) {
                        CanbusFactory.sendParam(108, 0);
                        CanbusFactory.sendParam(107, 1);
                        CanbusFactory.sendParam(109, 0);
                        CanbusFactory.sendParam(106, 0);
                    } else if (highNibble1 == 6) {
                        CanbusFactory.sendParam(108, 0);
                        CanbusFactory.sendParam(107, 0);
                        CanbusFactory.sendParam(109, 1);
                        CanbusFactory.sendParam(106, 0);
                    } else if (highNibble1 == 8) {
                        CanbusFactory.sendParam(108, 0);
                        CanbusFactory.sendParam(107, 0);
                        CanbusFactory.sendParam(109, 0);
                        CanbusFactory.sendParam(106, 1);
                    }
                    // The low nibble of byte 2 drives parameters 114 to 117 in the same
                    // one-of-four way.
                    int lowNibble1 = (stateByte1 >> 0) & 15;
                    if (lowNibble1 == 2) {
                        CanbusFactory.sendParam(116, 1);
                        CanbusFactory.sendParam(115, 0);
                        CanbusFactory.sendParam(117, 0);
                        CanbusFactory.sendParam(114, 0);
                    } else if (lowNibble1 == 4) {
                        CanbusFactory.sendParam(116, 0);
                        CanbusFactory.sendParam(115, 1);
                        CanbusFactory.sendParam(117, 0);
                        CanbusFactory.sendParam(114, 0);
                    } else if (lowNibble1 == 6) {
                        CanbusFactory.sendParam(116, 0);
                        CanbusFactory.sendParam(115, 0);
                        CanbusFactory.sendParam(117, 1);
                        CanbusFactory.sendParam(114, 0);
                    } else if (lowNibble1 == 8) {
                        CanbusFactory.sendParam(116, 0);
                        CanbusFactory.sendParam(115, 0);
                        CanbusFactory.sendParam(117, 0);
                        CanbusFactory.sendParam(114, 1);
                    }
                    // Byte 3's high nibble drives 130 to 133 and its low nibble drives 122 to 125.
                    int highNibble2 = (stateByte2 >> 4) & 15;
                    if (highNibble2 == 2) {
                        CanbusFactory.sendParam(132, 1);
                        CanbusFactory.sendParam(131, 0);
                        CanbusFactory.sendParam(133, 0);
                        CanbusFactory.sendParam(130, 0);
                    } else if (highNibble2 == 4) {
                        CanbusFactory.sendParam(132, 0);
                        CanbusFactory.sendParam(131, 1);
                        CanbusFactory.sendParam(133, 0);
                        CanbusFactory.sendParam(130, 0);
                    } else if (highNibble2 == 6) {
                        CanbusFactory.sendParam(132, 0);
                        CanbusFactory.sendParam(131, 0);
                        CanbusFactory.sendParam(133, 1);
                        CanbusFactory.sendParam(130, 0);
                    } else if (highNibble2 == 8) {
                        CanbusFactory.sendParam(132, 0);
                        CanbusFactory.sendParam(131, 0);
                        CanbusFactory.sendParam(133, 0);
                        CanbusFactory.sendParam(130, 1);
                    }
                    int lowNibble2 = (stateByte2 >> 0) & 15;
                    if (lowNibble2 == 2) {
                        CanbusFactory.sendParam(124, 1);
                        CanbusFactory.sendParam(123, 0);
                        CanbusFactory.sendParam(125, 0);
                        CanbusFactory.sendParam(122, 0);
                    } else if (lowNibble2 == 4) {
                        CanbusFactory.sendParam(124, 0);
                        CanbusFactory.sendParam(123, 1);
                        CanbusFactory.sendParam(125, 0);
                        CanbusFactory.sendParam(122, 0);
                    } else if (lowNibble2 == 6) {
                        CanbusFactory.sendParam(124, 0);
                        CanbusFactory.sendParam(123, 0);
                        CanbusFactory.sendParam(125, 1);
                        CanbusFactory.sendParam(122, 0);
                    } else if (lowNibble2 == 8) {
                        CanbusFactory.sendParam(124, 0);
                        CanbusFactory.sendParam(123, 0);
                        CanbusFactory.sendParam(125, 0);
                        CanbusFactory.sendParam(122, 1);
                    }
                    // Each flag byte sets eight single-bit parameters: bits 4 to 7 go in pairs to
                    // 118/119 and 110/111 (byte 4) or 120/121 and 112/113 (byte 5), and bits 0 to
                    // 3 go to 126/127 and 134/135, or 128/129 and 136/137.
                    CanbusFactory.sendParam(118, (flagByte1 >> 4) & 1);
                    CanbusFactory.sendParam(119, (flagByte1 >> 5) & 1);
                    CanbusFactory.sendParam(110, (flagByte1 >> 6) & 1);
                    CanbusFactory.sendParam(111, (flagByte1 >> 7) & 1);
                    CanbusFactory.sendParam(126, (flagByte1 >> 0) & 1);
                    CanbusFactory.sendParam(127, (flagByte1 >> 1) & 1);
                    CanbusFactory.sendParam(134, (flagByte1 >> 2) & 1);
                    CanbusFactory.sendParam(135, (flagByte1 >> 3) & 1);
                    CanbusFactory.sendParam(120, (flagByte2 >> 4) & 1);
                    CanbusFactory.sendParam(121, (flagByte2 >> 5) & 1);
                    CanbusFactory.sendParam(112, (flagByte2 >> 6) & 1);
                    CanbusFactory.sendParam(113, (flagByte2 >> 7) & 1);
                    CanbusFactory.sendParam(128, (flagByte2 >> 0) & 1);
                    CanbusFactory.sendParam(129, (flagByte2 >> 1) & 1);
                    CanbusFactory.sendParam(136, (flagByte2 >> 2) & 1);
                    CanbusFactory.sendParam(137, (flagByte2 >> 3) & 1);
                    return;
                }
                // Command bytes that are not handled are ignored.
                default:
                    return;
            }
        } else {
            // Frame 127 decodes the payload after the two header bytes with the platform default
            // charset; length counts those header bytes, which is why 2 is subtracted.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit's registration and also removes the repeat tick.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
    }

    @Override
    public ModuleObject get(int command, int[] parameters, float[] fParameters, String[] sParameters) {
        // No command has a value to return, so every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int startCommand, int endCommand) {
        // Sends the stored value back only for indices 0 to 147; endCommand is not read, so one
        // call replays a single index.
        if (startCommand >= 0 && startCommand < 148) {
            ModuleCallbackList.update(request, startCommand, CanBusState.slotValues[startCommand]);
        }
    }
}
