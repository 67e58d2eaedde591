/*
 * Turns incoming CAN frames into key events, radar levels, vehicle parameters and a display name,
 * and sends a single MCU command. parseFrame switches on the frame's first byte, and each case
 * reads its payload from start+2 onward. Key frames are looked up in codeTable when
 * CanBusState.isEnabled() is true, or in codeTableB when lockState is 2, and become
 * CanbusKeys.sendKey calls. selectedIndex, keyCode and pressCount carry state from one frame to
 * the next, so a release frame sends the key that its press frame matched. onInit registers the
 * ACC-on notification that onRelease removes.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.HandlerMain;
import dev.ToolkitDev;

public class CanStatusHandler2 extends BaseModule {

    /**
     * Row of the last matched table entry, with 255 meaning no key is held; release handling
     * checks it against the table length before indexing.
     */
    public int selectedIndex = 255;
    /**
     * Code of the most recent key frame; for command 1 it holds the code with bit 7 set.
     */
    public int keyCode = 0;
    public int noSelection = 255;

    /**
     * Each row maps an incoming key code (column 0) to the key passed to CanbusKeys.sendKey
     * (column 1); lookup is a linear scan that stops at the first match.
     */
    public int codeTable[][] = {
            { 1, 7 },
            { 2, 8 },
            { 3, 4 },
            { 4, 3 },
            { 7, 2 },
            { 8, 13 },
            { 9, 18 },
            { 10, 26 },
            { 23, 9 },
            { 24, 25 },

            { 41, -1 },

            { 48, 12 },
            { 49, 25 },
            { 50, 6 },
            { 51, 74 },
            { 52, 75 },
            { 53, 22 },
            { 54, 53 },
            { 55, 18 },
            { 56, 40 },
            { 57, 41 },
            { 58, 42 },
            { 59, 43 },
            { 60, 44 },
            { 61, 45 },
            { 62, 29 },
            { 63, 71 },
            };

    // entries 129..137 are the key codes of command 1 with the high bit set
    public int codeTableB[][] = {
            { 129, 7 },
            { 130, 8 },

            { 131, 3 },
            { 132, 4 },
            { 133, 2 },
            { 134, 18 },

            { 135, 26 },

            { 136, 18 },
            { 137, 6 },

            { 1, 40 },
            { 2, 41 },

            { 3, 42 },
            { 4, 43 },
            { 5, 44 },
            { 6, 45 },

            { 7, 25 },
            { 8, 3 },
            { 9, 4 },
            { 10, 29 },
            { 11, 6 },
            { 12, 21 },
            { 13, 5 },
            { 14, 74 },
            { 15, 75 },
            { 16, 22 },
            { 17, 53 },
            { 18, 18 },
            { 19, 14 },
            { 20, 70 },
            { 48, 7 },
            { 49, 8 },
            { 50, 31 },
            { 51, 30 },
            };

    /**
     * Nonzero while a press from command 0x20 is being held back; it gates repeated presses and is
     * advanced by resetTask.
     */
    public byte pressCount = 0;
    // removes itself after more than five runs
    public Runnable resetTask = new Runnable() {

        @Override
        public void run() {
            // After a command 0x20 press sets the count to 1, five ticks raise it to 6, which
            // removes the task and lets the next press frame through.
            if (++pressCount > 5) {
                HandlerAnalysis.remove1STick(resetTask);
                pressCount = 0;
            }
        }
    };

    @Override
    public void onInit() {
        // Package settings are filled only in lock state 2, the same state that selects codeTableB
        // in parseFrame.
        if (CanBusState.lockState == 2) {
            settings.packageNames = new String[] { "com.valdetra.canbus" };
            settings.packageCount = 1;
            settings.packageFlag = 0;
            settings.packageOption = 0;
        }
        // Paired with the removeNotify in onRelease, so each init and release must stay matched.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        settings.status = 0;
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
        case 1:
            // Writes ints[0] to the MCU; with no ints the case falls into the empty default and
            // does nothing.
            if (this.hasLength(ints, 1)) {
                ToolkitDev.writeMcu(227, 129, 1, ints[0]);
                return;
            }
        default:
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // The command byte is read signed, so 0xF0 arrives as -16 in the case below.
        int cmd = data[start];
        int code;
        int action;
        int index;
        int byte1;
        int byte2;
        int byte3;
        int byte4;
        int byte5;
        int byte6;
        int byte7;
        int byte8;
        switch (cmd) {
        case 2:
            code = data[start + 2] & 0xFF;
            action = data[start + 3] & 0xFF;
            if (CanBusState.isEnabled()) {
                this.keyCode = code;
                // When nothing matches, index ends equal to the table length, and the later bounds
                // checks use that to skip sending.
                for (index = 0; index < this.codeTable.length; index++) {
                    if (this.keyCode == this.codeTable[index][0]) {
                        // Code 0 never becomes the selection, so a release after it uses whatever
                        // row was selected before.
                        if (this.keyCode != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    }
                }
                // Action 1 sends the press (state 0), and action 0 sends the release (state 1) for
                // the stored row and clears it; for example, code 9 matches row 6 and sends key
                // 18. Any other action sends nothing.
                switch (action) {
                case 1:
                    if (index < this.codeTable.length) {
                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                    }
                    break;
                case 0:
                    if (this.selectedIndex < this.codeTable.length && this.selectedIndex != 255) {
                        CanbusKeys.sendKey(this.codeTable[this.selectedIndex][1], 1);
                    }
                    this.selectedIndex = 255;
                }
                return;
            }
            // Reached only when the enabled table is off; if lock state is not 2 either, the frame
            // is dropped.
            if (CanBusState.lockState == 2) {
                this.keyCode = code;
                for (index = 0; index < this.codeTableB.length; index++) {
                    if (this.keyCode == this.codeTableB[index][0]) {
                        if (this.keyCode != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    }
                }
                // codes 48..51 send the key once per step, then release it
                switch (this.keyCode) {
                // Here the action byte is a repeat count, so action 3 gives three presses of key 7
                // and then one release, and action 0 gives only the release.
                case 48:
                    for (int step = 0; step < action; step++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                case 49:
                    for (int step = 0; step < action; step++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                    return;
                case 50:
                    for (int step = 0; step < action; step++) {
                        CanbusKeys.sendKey(31, 0);
                    }
                    CanbusKeys.sendKey(31, 1);
                    return;
                case 51:
                    for (int step = 0; step < action; step++) {
                        CanbusKeys.sendKey(30, 0);
                    }
                    CanbusKeys.sendKey(30, 1);
                    return;
                default:
                    switch (action) {
                    case 1:
                        if (index < this.codeTableB.length) {
                            CanbusKeys.sendKey(this.codeTableB[index][1], 0);
                        }
                        break;
                    case 0:
                        // selectedIndex is 255 when nothing is held, which fails this check
                        // because the table has fewer rows.
                        if (this.selectedIndex < this.codeTableB.length && this.selectedIndex != 255) {
                            CanbusKeys.sendKey(this.codeTableB[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                    }
                    return;
                }
            }
            break;
        case 0x4:
            byte1 = data[start + 2];
            byte2 = data[start + 3];
            byte3 = data[start + 4];
            // When reverseFlag is nonzero, bits 7 and 6 swap between params 1 and 2; the other
            // bits feed fixed params. byte1 is signed here, but shifting and masking with 1 still
            // yields the correct bit.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, byte1 >> 7 & 0x1);
                CanbusFactory.sendParam(2, byte1 >> 6 & 0x1);
            } else {
                CanbusFactory.sendParam(1, byte1 >> 6 & 0x1);
                CanbusFactory.sendParam(2, byte1 >> 7 & 0x1);
            }
            CanbusFactory.sendParam(3, byte1 >> 5 & 0x1);
            CanbusFactory.sendParam(4, byte1 >> 4 & 0x1);
            CanbusFactory.sendParam(5, byte1 >> 3 & 0x1);
            CanbusFactory.sendParam(0, byte1 >> 2 & 0x1);

            CanbusFactory.sendParam(108, byte2 >> 7 & 0x1);
            CanbusFactory.sendParam(109, byte2 >> 6 & 0x1);
            CanbusFactory.sendParam(110, byte2 >> 5 & 0x1);
            CanbusFactory.sendParam(111, byte2 >> 4 & 0x1);
            CanbusFactory.sendParam(112, byte2 >> 3 & 0x1);
            CanbusFactory.sendParam(113, byte3);
            break;
        // Same lookup as command 2, but any nonzero action counts as a press, and repeated presses
        // are throttled through pressCount and resetTask.
        case 0x20:
            code = data[start + 2] & 0xFF;
            action = data[start + 3] & 0xFF;
            if (CanBusState.isEnabled()) {
                this.keyCode = code;
                for (index = 0; index < this.codeTable.length; index++) {
                    if (this.keyCode == this.codeTable[index][0]) {
                        if (this.keyCode != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    }
                }
                switch (action) {
                case 0:
                    // The release also stops resetTask and zeroes the counter, so the next press
                    // is sent at once.
                    if (this.selectedIndex < this.codeTable.length) {
                        if (this.selectedIndex != 255) {
                            CanbusKeys.sendKey(this.codeTable[this.selectedIndex][1], 1);
                            HandlerAnalysis.remove1STick(this.resetTask);
                            this.pressCount = 0;
                        }
                    }
                    this.selectedIndex = 255;
                    break;
                default:
                    if (index < this.codeTable.length) {
                        // Only the first press frame is sent; later ones are ignored until
                        // resetTask or a release zeroes pressCount.
                        if (this.pressCount == 0) {
                            this.pressCount++;
                            CanbusKeys.sendKey(this.codeTable[index][1], 0);
                            HandlerAnalysis.add1STick(this.resetTask);
                        }
                    }
                    break;
                }
                return;
            }
            break;
        case 1:
            code = data[start + 2] & 0xFF;
            action = data[start + 3] & 0xFF;
            if (CanBusState.lockState == 2) {
                // Setting bit 7 moves codes 1..9 into the 129..137 rows; for example, code 5
                // becomes 133, which is row 4 and sends key 2.
                this.keyCode = code | 0x80;
                for (index = 0; index < this.codeTableB.length; index++) {
                    if (this.keyCode == this.codeTableB[index][0]) {
                        if (this.keyCode != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    }
                }
                switch (action) {
                case 1:
                    if (index < this.codeTableB.length) {
                        CanbusKeys.sendKey(this.codeTableB[index][1], 0);
                    }
                    break;
                case 0:
                    // The index test always holds once the loop ends, so only selectedIndex
                    // decides; it is not reset here, so it keeps pointing at the last matched row.
                    if (index <= this.codeTableB.length && this.selectedIndex < this.codeTableB.length) {
                        CanbusKeys.sendKey(this.codeTableB[this.selectedIndex][1], 1);
                    }
                    break;
                }
                return;
            }
            break;
        case 0x35:
            if (CanBusState.isEnabled()) {
                // Each of the four bytes is converted by toVolumeIndexA, so level 2 becomes 3 and
                // an unknown level becomes 15.
                HandlerMain.radarRl(toVolumeIndexA(data[start + 2] & 0xFF));
                HandlerMain.radarRml(toVolumeIndexA(data[start + 3] & 0xFF));
                HandlerMain.radarRmr(toVolumeIndexA(data[start + 4] & 0xFF));
                HandlerMain.radarRr(toVolumeIndexA(data[start + 5] & 0xFF));
            }
            break;
        case 11:
            int[] values = new int[1];
            // The value is big-endian from bytes 2 and 3, and the 0xFF00 mask removes sign
            // extension; for example, 0x01 and 0x2C give 300.
            values[0] = data[start + 3] & 0xFF | data[start + 2] << 8 & 0xFF00;
            CanbusFactory.sendParams(107, values);
            break;
        case 28:
            // Only a value of exactly 1 turns radar on; every other value turns it off.
            if ((data[start + 2] & 0xFF) == 1) {
                HandlerMain.radar(1);
            } else {
                HandlerMain.radar(0);
            }
            byte1 = data[start + 3] & 0xFF;
            byte2 = data[start + 4] & 0xFF;
            byte3 = data[start + 5] & 0xFF;
            byte1 = toVolumeIndexB(byte1);
            byte2 = toVolumeIndexB(byte2);
            byte3 = toVolumeIndexB(byte3);
            HandlerMain.radarRl(byte1);
            HandlerMain.radarRml(byte2);
            // The frame carries three levels, so the middle byte feeds both middle sensors.
            HandlerMain.radarRmr(byte2);
            HandlerMain.radarRr(byte3);
            break;
        case 0x32:
            byte1 = data[start + 2] & 0xFF;
            byte2 = data[start + 3] & 0xFF;
            byte3 = data[start + 4] & 0xFF;
            byte4 = data[start + 5] & 0xFF;
            byte5 = data[start + 6] & 0xFF;
            byte6 = data[start + 7] & 0xFF;
            byte7 = data[start + 8] & 0xFF;
            byte8 = data[start + 9] & 0xFF;

            // Param 99 takes bit 7 of byte1, and that same bit is also the top bit of param 102.
            int value = byte1 >> 7 & 0x1;
            CanbusFactory.sendParam(99, value);

            value = (byte1 << 8 & 0xFF00) | (byte2 & 0xFF);
            CanbusFactory.sendParam(102, value);

            value = (byte3 << 8 & 0xFF00) | (byte4 & 0xFF);
            CanbusFactory.sendParam(103, value);

            // Byte order is reversed here: byte6 is the high byte and byte5 the low byte, unlike
            // the neighbouring pairs.
            value = (byte6 << 8 & 0xFF00) | (byte5 & 0xFF);
            CanbusFactory.sendParam(104, value);

            value = (byte7 << 8 & 0xFF00) | (byte8 & 0xFF);
            CanbusFactory.sendParam(105, value);
            break;
        case -16:
            // These conversions rewrite the caller's buffer in place before the string is built
            // from it.
            data[start + 4] = (byte) CanbusFactory.toBcd(data[start + 4] & 0xFF);
            data[start + 5] = (byte) CanbusFactory.toBcd(data[start + 5] & 0xFF);
            data[start + 6] = (byte) CanbusFactory.toBcd(data[start + 6] & 0xFF);
            // The name covers length-3 bytes from start+2, which ends at start+length-1, so the
            // last byte of the frame is left out; decoding uses the platform default charset.
            CanbusFactory.setDisplayName(new String(data, start + 2, length - 3));
            break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes the registration made in onInit and also detaches the repeat task from key
        // handling.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.detach(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback request, int index, int mask) {
        // Only slots 0 to 114 are reported, each with its current value from slotValues; any other
        // index is ignored.
        if (index >= 0 && index < 115) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        // No queries are answered; every call returns null.
        return null;
    }

    /**
     * Maps radar levels 1 to 4 onto 0, 3, 6 and 9, rising with the level; any other level,
     * including 0, maps to 15.
     */
    public final int toVolumeIndexA(int level) {
        switch (level) {
        case 1:
            return 0;
        case 2:
            return 3;
        case 3:
            return 6;
        case 4:
            return 9;
        default:
            return 15;
        }
    }

    /**
     * The reverse of toVolumeIndexA: levels 1 to 4 map to 9, 6, 3 and 0, and any other level maps
     * to 15.
     */
    public final int toVolumeIndexB(int level) {
        switch (level) {
        case 1:
            return 9;
        case 2:
            return 6;
        case 3:
            return 3;
        case 4:
            return 0;
        }
        return 15;
    }
}
