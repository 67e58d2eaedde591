/*
 * Decodes incoming bus frames whose first byte selects the kind, turning them into key events, a
 * temperature reading, steering-angle reports, a display name, light states, a parameter value and
 * radar distances. parseFrame is the single entry point. Two of its branches translate button
 * codes through primaryTable into CanbusKeys.sendKey calls, remembering the last matched row in
 * selectedIndex so that a later release frame names the same key. The hasExtendedSteer flag
 * couples two branches: once a type-125 sub-code-8 frame arrives, type-38 steering frames are
 * ignored. register answers subscribers for keys 0 to 5 from CanBusState.slotValues.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.HandlerMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.JumpPage;
import util.ModuleCallbackList;

public class MessageDispatcher extends BaseModule {
    /**
     * Code from the most recent key frame; case 1 forces its top bit, so there it always lies in
     * 128..255.
     */
    public int currentCode = 0;
    /**
     * Row of primaryTable matched by the last non-zero code, kept across frames so a release
     * (state 0) sends the same key that the press did.
     */
    public int selectedIndex;
    /**
     * Each row is {incoming code, key passed to CanbusKeys.sendKey}; rows are scanned in order and
     * the first row whose code matches wins.
     */
    public int[][] primaryTable = {
            {129, 7}, {130, 8}, {131, 4}, {132, 3}, {133, 2}, {134, 13}, {135, 12}, 
            {1, 25}, {2, 3}, {3, 4}, {5, 38}, {6, 6}, {7, 21}, {8, 22}, {9, 12}, 
            {10, 40}, {11, 41}, {12, 42}, {13, 43}, {14, 44}, {15, 45}, {16, 11}, 
            {17, 11}, {18, 1}, {19, 56}, {20, 2}, {21, 39}, {22, 5}, {23, 7}, 
            {24, 8}, {25, 33}, {26, 32}, {27, 16}, {28, 33}, {29, 32}, {52, 33}, 
            {53, 32}, {64, 53}, {80, 5}, {81, 2}, {82, 36}, {83, 5}, {84, 2}, {85, 1}
    };
    /**
     * Same {code, key} row layout as primaryTable.
     */
    public int[][] secondaryTable = {
            {129, 7}, {130, 8}, {131, 27}, {132, 28}, {133, 2}, {134, 13}, {135, 12}, 
            {1, 41}, {2, 12}, {3, 6}, {5, 24}, {6, 4}, {7, 0}, {9, 1}, {10, 42}, 
            {11, 43}, {12, 44}, {13, 45}, {16, 39}, {17, 11}, {20, 38}, {21, 40}, 
            {22, 3}, {27, 36}, {54, 22}
    };
    public int[][] tertiaryTable = {
            {129, 33}, {130, 32}, {131, 4}, {132, 3}, {133, 13}, {134, 18}, {135, 26}, 
            {1, 4}, {2, 44}, {3, 43}, {4, 42}, {5, 0}, {6, 1}, {7, 39}, {8, 40}, 
            {9, 41}, {10, 3}, {12, 6}, {13, 38}, {14, 11}, {15, 11}, {18, 13}, 
            {19, 36}, {20, 24}, {21, 12}, {22, 45}, {23, 33}, {24, 32}, {25, 27}, 
            {52, 27}, {26, 28}, {53, 28}
    };
    /**
     * Set by a type-125 sub-code-8 steering frame and never cleared in this class; while true,
     * type-38 steering frames are dropped.
     */
    public boolean hasExtendedSteer = false;

    @Override
    public void onInit() {
        ModuleConfig config = settings;
        config.packageNames = null;
        config.inputMode = 1;
        config.externalSource = 0;
        config.directInput = 1;
        config.auxMode = 0;
        config.optionMode = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte of the frame chooses the branch; payload bytes begin at offset + 2.
        switch (data[offset]) {
            case 1:
                if (CanBusState.isEnabled()) {
                    byte keyCode = data[offset + 2];
                    byte keyState = data[offset + 3];
                    // OR-ing in 128 confines lookups to the 129..135 rows; e.g. key code 3 becomes
                    // 131, which matches {131, 4}, so key 4 is sent.
                    this.currentCode = (keyCode | 128) & 255;
                    int index = 0;
                    while (true) {
                        if (index >= this.primaryTable.length) {
                            break;
                        } else if (this.currentCode != this.primaryTable[index][0]) {
                            index++;
                        } else {
                            if (this.currentCode != 0) {
                                this.selectedIndex = index;
                            }
                            break;
                        }
                    }
                    // A non-zero state is a press: the matched row's key goes out with 0, and an
                    // unmatched code sends nothing. A zero state is a release and resends the key
                    // at selectedIndex with 1, even when this frame's code found no row.
                    if ((keyState & 255) != 0) {
                        if (index < this.primaryTable.length) {
                            CanbusKeys.sendKey(this.primaryTable[index][1], 0);
                            return;
                        }
                        return;
                    } else if (index <= this.primaryTable.length) {
                        CanbusKeys.sendKey(this.primaryTable[this.selectedIndex][1], 1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                int code = data[offset + 2] & 255;
                // Code 4 with state 1 calls JumpPage.canbus() before the enabled check, so it runs
                // even when CanBusState.isEnabled() is false.
                if ((data[offset + 3] & 255) == 1 && code == 4) {
                    JumpPage.canbus();
                }
                if (CanBusState.isEnabled()) {
                    byte keyCode = data[offset + 2];
                    byte keyState = data[offset + 3];
                    // Unlike case 1, the code is used as received, so it can match the 1..85 rows;
                    // e.g. code 2 with a non-zero state sends key 3.
                    this.currentCode = keyCode & 255;
                    int index2 = 0;
                    while (true) {
                        if (index2 >= this.primaryTable.length) {
                            break;
                        } else if (this.currentCode != this.primaryTable[index2][0]) {
                            index2++;
                        } else {
                            if (this.currentCode != 0) {
                                this.selectedIndex = index2;
                            }
                            break;
                        }
                    }
                    if ((keyState & 255) != 0) {
                        if (index2 < this.primaryTable.length) {
                            CanbusKeys.sendKey(this.primaryTable[index2][1], 0);
                            return;
                        }
                        return;
                    } else if (index2 <= this.primaryTable.length) {
                        CanbusKeys.sendKey(this.primaryTable[this.selectedIndex][1], 1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 3:
                if (CanBusState.isEnabled()) {
                    byte rawValue = data[offset + 7];
                    // signed byte in steps of 10 around 1000
                    HandlerMain.tempOut((rawValue & 128) > 0 ? 1000 - ((~(rawValue & 255) + 1) & 255) * 10 : ((rawValue & 255) * 10) + 1000);
                    return;
                }
                return;
            case 38:
                if (!this.hasExtendedSteer) {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 7700);
                    return;
                }
                return;
            case 48:
                // The bytes after the two header bytes become the name, decoded with the platform
                // default charset; a length below 2 gives a negative count and the String
                // constructor throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 125:
                // Byte 2 is a sub-code; its payload starts at byte 3.
                switch (data[offset + 2] & 255) {
                    case 1:
                        // A system property, defaulting to 0, selects which CommandPackets method
                        // receives bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // Little-endian 16-bit value with byte 4 high and byte 3 low, divided by
                        // 100 with truncation; e.g. bytes 0x10, 0x27 give 0x2710 = 10000, so 100.
                        // The result goes out as parameter 1031 and to CanBusState.widgetSlots
                        // under 1049 as {1, value}.
                        int value = (((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        return;
                    case 8:
                        // Sends the signed angle with true and 540, then sets hasExtendedSteer so
                        // later type-38 frames no longer report.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        this.hasExtendedSteer = true;
                        return;
                    default:
                        return;
                }
            case 34:
                if (CanBusState.isEnabled()) {
                    // Type 34 feeds the four radarR* setters and type 35 the four radarF* setters,
                    // from bytes 2 to 5 in order, each through scaleValue.
                    HandlerMain.radarRl(scaleValue(data[offset + 2] & 255));
                    HandlerMain.radarRml(scaleValue(data[offset + 3] & 255));
                    HandlerMain.radarRmr(scaleValue(data[offset + 4] & 255));
                    HandlerMain.radarRr(scaleValue(data[offset + 5] & 255));
                    return;
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(scaleValue(data[offset + 2] & 255));
                    HandlerMain.radarFml(scaleValue(data[offset + 3] & 255));
                    HandlerMain.radarFmr(scaleValue(data[offset + 4] & 255));
                    HandlerMain.radarFr(scaleValue(data[offset + 5] & 255));
                    return;
                }
                return;
            case 36:
                byte flags = data[offset + 2];
                // With reverseFlag 0, bit 7 goes to parameter 2 and bit 6 to parameter 1; any
                // other value swaps them. Bits 5, 4 and 3 go to parameters 4, 3 and 5 either way.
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
                return;
            default:
        }
    }

    public final int scaleValue(int v) {
        // Zero maps to 10; otherwise v * 10 / 7 minus 1 with integer division, e.g. 7 gives 9, 1
        // gives 0 and 255 gives 363.
        return v != 0 ? ((v * 10) / 7) - 1 : 10;
    }

    @Override
    public ModuleObject get(int id, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int key, int mask) {
        // Only keys 0 to 5 are answered, with the current CanBusState.slotValues entry; other keys
        // get no reply.
        if (key >= 0 && key < 6) {
            ModuleCallbackList.update(request, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public void cmd(int id, int[] intParams, float[] floatParams, String[] stringParams) {
    }

    @Override
    public void onRelease() {
    }

}
