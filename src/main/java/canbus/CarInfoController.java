/*
 * Turns numbered commands carrying int values into writes to the MCU through ToolkitDev.writeMcu,
 * or into updates passed to HandlerCanbus. For most codes, cmd reads only intArr[0]. It either
 * normalizes that value to 0/1, shifts and clamps a zero-based choice into a 1-based range, or
 * passes it through unchanged. It then hands a code, sub-code and value to sendCommand. A few
 * codes build longer writeMcu frames themselves or call the level helpers at the bottom. Codes 49,
 * 103 and 1005 also depend on the fields mode, active, groupType, groupIndex and switchState,
 * which cmd only reads; the only field cmd writes is finished, and the float and string arrays are
 * never read.
 */
package canbus;

import dev.ToolkitDev;
import module.canbus.HandlerCanbus;

// Handles incoming command codes for car information: turns each code and its values
// into the matching bus command.
public class CarInfoController extends module.canbus.CanbusBase {
    /**
     * Static, so one value is shared by every instance. cmd reads it to pick the sub-code in code
     * 49, where 3 and 9 select sub-code 12, and to pick the whole branch taken in code 1005, where
     * 11 and 21 select the selector table.
     */
    public static int mode;
    public int status = 0;
    /**
     * Read only by code 103, where it decides whether values from 6 to 31 are written at all.
     */
    public boolean active;
    public int level;
    public int setting;
    /**
     * Compared with 1 in code 1005. A value of 1 makes the direct selectors send 1 and the toggle
     * selector send 0; any other value, such as 0 or 2, gives the opposite.
     */
    public int switchState;
    /**
     * Used with groupIndex in code 1005. The value 2 switches selectors 0, 2 and 3 to sub-codes
     * 28, 30 and 31. In the toggle selector, 0, 1 or 3, and 2 each accept a different set of
     * indexes.
     */
    public int groupType;
    /**
     * Read only by toggle selector 7 of code 1005; an index outside the table of the current
     * groupType sends nothing.
     */
    public int groupIndex;
    /**
     * Handed as it stands to HandlerCanbus.addSecondTick by code 140; cmd never assigns it.
     */
    public Runnable cancelTask;
    /**
     * Set to true by code 140 and never reset within cmd.
     */
    public boolean finished;

    /**
     * Dispatches one command, and each path ends in a return; unknown codes do nothing. Where a
     * value is normalized or clamped, the result is written back into intArr before sending, so
     * the caller's array ends up holding the value that went out. Codes that read values check
     * intArr for null and length first and do nothing when it is short. The exceptions are 108,
     * 136, 145, 147 and 148, which index the array directly and so need it filled.
     */
    @Override // canbus.BaseModule
    public void cmd(int command, int[] intArr, float[] floatArr, String[] strArr) {
        switch (command) {
            // Any nonzero value is sent as 1: 0 stays 0, while 5 or -1 become 1.
            case 0:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 10, intArr[0]);
                    return;
                }
                return;
            // Shifts the zero-based choice to one-based and clamps it to 1..2. So 0 sends 1 and 1
            // sends 2; 7 becomes 8 and then 2; -4 becomes -3 and then 1.
            case 1:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 2) {
                        intArr[0] = 2;
                    }
                    sendCommand(202, 1, intArr[0]);
                    return;
                }
                return;
            // Same shift and 1..2 clamp as code 1, sent on sub-code 2.
            case 2:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 2) {
                        intArr[0] = 2;
                    }
                    sendCommand(202, 2, intArr[0]);
                    return;
                }
                return;
            // The value is passed through with no normalization or clamp.
            case 13:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 16, intArr[0]);
                    return;
                }
                return;
            // Normalized to 0/1 and sent under code 74. Codes 39, 44, 110 and 111 do the same with
            // sub-codes 1, 7, 9 and 10.
            case 30:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(74, 8, intArr[0]);
                    return;
                }
                return;
            // Each of the seven codes sets one bit of the code 26 sub-code, from bit 7 for code 31
            // down to bit 1 for code 37; bit 0 is never set by these codes.
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                if (intArr != null && intArr.length > 0) {
                    // Each code sets one bit of the same byte
                    int bit = intArr[0];
                    if (bit != 0) {
                        bit = 1;
                    }
                    switch (command) {
                        case 31:
                            // With a nonzero value, code 31 sends sub-code 1 << 7 = 128 and code
                            // 37 sends 1 << 1 = 2; a zero value sends 0 for any of them. The
                            // trailing 0 is dropped, because sendCommand writes only the sub-code
                            // for code 26.
                            sendCommand(26, bit << 7, 0);
                            return;
                        case 32:
                            sendCommand(26, bit << 6, 0);
                            return;
                        case 33:
                            sendCommand(26, bit << 5, 0);
                            return;
                        case 34:
                            sendCommand(26, bit << 4, 0);
                            return;
                        case 35:
                            sendCommand(26, bit << 3, 0);
                            return;
                        case 36:
                            sendCommand(26, bit << 2, 0);
                            return;
                        case 37:
                            sendCommand(26, bit << 1, 0);
                            return;
                        default:
                            return;
                    }
                }
                return;
            // After normalization the value is 0 or 1, which the byte cast leaves unchanged.
            case 38:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(58, 2, (byte) intArr[0]);
                    return;
                }
                return;
            case 39:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(74, 1, intArr[0]);
                    return;
                }
                return;
            // A zero-based level, shifted and clamped to 1..9: 0 sends 1, 8 sends 9, and 12
            // becomes 13 and then 9.
            case 40:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 9) {
                        intArr[0] = 9;
                    }
                    sendCommand(74, 2, intArr[0]);
                    return;
                }
                return;
            // Codes 41 to 43 repeat the 1..9 clamp of code 40 for sub-codes 3, 4 and 5.
            case 41:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 9) {
                        intArr[0] = 9;
                    }
                    sendCommand(74, 3, intArr[0]);
                    return;
                }
                return;
            case 42:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 9) {
                        intArr[0] = 9;
                    }
                    sendCommand(74, 4, intArr[0]);
                    return;
                }
                return;
            case 43:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 9) {
                        intArr[0] = 9;
                    }
                    sendCommand(74, 5, intArr[0]);
                    return;
                }
                return;
            case 44:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(74, 7, intArr[0]);
                    return;
                }
                return;
            // Takes no values and always sends 1, so intArr may be null here.
            case 45:
                sendCommand(75, 1, 1);
                return;
            // Sub-codes 2 to 4 of code 75: code 46 normalizes to 0/1, while codes 47 and 114 pass
            // the value as given.
            case 46:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(75, 2, intArr[0]);
                    return;
                }
                return;
            case 47:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(75, 3, intArr[0]);
                    return;
                }
                return;
            // Codes 48, 50 to 54, 57 and 112 normalize to 0/1 under code 76, with sub-codes 1, 3,
            // 10, 5, 6, 7, 11 and 13 in that order.
            case 48:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 1, intArr[0]);
                    return;
                }
                return;
            // In modes 3 and 9, the raw value goes to sub-code 12 without normalization; in any
            // other mode it is normalized to 0/1 and goes to sub-code 2. For example, value 4
            // sends 4 on sub-code 12 in mode 3, but 1 on sub-code 2 in mode 0.
            case 49:
                if (intArr != null && intArr.length > 0) {
                    if (mode != 3 && mode != 9) {
                        if (intArr[0] != 0) {
                            intArr[0] = 1;
                        }
                        sendCommand(76, 2, intArr[0]);
                        return;
                    }
                    sendCommand(76, 12, intArr[0]);
                    return;
                }
                return;
            case 50:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 3, intArr[0]);
                    return;
                }
                return;
            case 51:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 10, intArr[0]);
                    return;
                }
                return;
            case 52:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 5, intArr[0]);
                    return;
                }
                return;
            case 53:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 6, intArr[0]);
                    return;
                }
                return;
            case 54:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 7, intArr[0]);
                    return;
                }
                return;
            // Shifted by one, so that 0 sends 1 and 3 sends 4; anything below 1 after the shift is
            // raised to 1.
            case 55:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 4) {
                        intArr[0] = 5;
                    }
                    sendCommand(76, 8, intArr[0]);
                    return;
                }
                return;
            // Shift and 1..3 clamp: 0 sends 1, 2 sends 3, and 9 becomes 10 and then 3.
            case 56:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 3) {
                        intArr[0] = 3;
                    }
                    sendCommand(76, 9, intArr[0]);
                    return;
                }
                return;
            case 57:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 11, intArr[0]);
                    return;
                }
                return;
            // Codes 58 to 66 forward the raw value under code 109, with sub-codes 3 to 11 in
            // order.
            case 58:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 3, intArr[0]);
                    return;
                }
                return;
            case 59:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 4, intArr[0]);
                    return;
                }
                return;
            case 60:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 5, intArr[0]);
                    return;
                }
                return;
            case 61:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 6, intArr[0]);
                    return;
                }
                return;
            case 62:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 7, intArr[0]);
                    return;
                }
                return;
            case 63:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 8, intArr[0]);
                    return;
                }
                return;
            case 64:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 9, intArr[0]);
                    return;
                }
                return;
            case 65:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 10, intArr[0]);
                    return;
                }
                return;
            case 66:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 11, intArr[0]);
                    return;
                }
                return;
            // Codes 67 to 71 send 0/1 under code 110, with sub-codes 1 to 5.
            case 67:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(110, 1, intArr[0]);
                    return;
                }
                return;
            case 68:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(110, 2, intArr[0]);
                    return;
                }
                return;
            case 69:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(110, 3, intArr[0]);
                    return;
                }
                return;
            case 70:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(110, 4, intArr[0]);
                    return;
                }
                return;
            case 71:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(110, 5, intArr[0]);
                    return;
                }
                return;
            // Codes 72 and 73 forward the raw value under code 111, while code 74 normalizes it to
            // 0/1 first.
            case 72:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(111, 1, intArr[0]);
                    return;
                }
                return;
            case 73:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(111, 2, intArr[0]);
                    return;
                }
                return;
            case 74:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(111, 3, intArr[0]);
                    return;
                }
                return;
            // Codes 75 to 83 normalize to 0/1 and use code 123 with sub-codes 1 to 9. Code 0 uses
            // sub-code 10 of the same code, and codes 84 and 85 send raw values on sub-codes 11
            // and 12.
            case 75:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 1, intArr[0]);
                    return;
                }
                return;
            case 76:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 2, intArr[0]);
                    return;
                }
                return;
            case 77:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 3, intArr[0]);
                    return;
                }
                return;
            case 78:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 4, intArr[0]);
                    return;
                }
                return;
            case 79:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 5, intArr[0]);
                    return;
                }
                return;
            case 80:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 6, intArr[0]);
                    return;
                }
                return;
            case 81:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 7, intArr[0]);
                    return;
                }
                return;
            case 82:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 8, intArr[0]);
                    return;
                }
                return;
            case 83:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(123, 9, intArr[0]);
                    return;
                }
                return;
            case 84:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(123, 11, intArr[0]);
                    return;
                }
                return;
            case 85:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(123, 12, intArr[0]);
                    return;
                }
                return;
            case 86:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(138, 3, intArr[0]);
                    return;
                }
                return;
            case 87:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 2) {
                        intArr[0] = 2;
                    }
                    sendCommand(202, 3, intArr[0]);
                    return;
                }
                return;
            // Shift and 1..3 clamp, sent on sub-code 4 of code 202.
            case 88:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 3) {
                        intArr[0] = 3;
                    }
                    sendCommand(202, 4, intArr[0]);
                    return;
                }
                return;
            // Shift and 1..4 clamp: 0 sends 1, 3 sends 4, and 6 becomes 7 and then 4.
            case 89:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 4) {
                        intArr[0] = 4;
                    }
                    sendCommand(202, 5, intArr[0]);
                    return;
                }
                return;
            case 90:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 3) {
                        intArr[0] = 3;
                    }
                    sendCommand(202, 6, intArr[0]);
                    return;
                }
                return;
            case 96:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(154, 1, intArr[0]);
                    return;
                }
                return;
            // The raw value goes into frame 139 followed by two zero bytes. Values of 32 or more,
            // and values below 6 including negatives, are always written. Values from 6 to 31 are
            // written only while active is true; otherwise nothing is sent. For example, 10 sends
            // nothing when active is false, while 40 is sent either way.
            case 103:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] >= 32) {
                        ToolkitDev.writeMcu(227, 3, 139, intArr[0], 0, 0);
                        return;
                    } else if (intArr[0] >= 6) {
                        if (active) {
                            ToolkitDev.writeMcu(227, 3, 139, intArr[0], 0, 0);
                            return;
                        }
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 3, 139, intArr[0], 0, 0);
                        return;
                    }
                } else {
                    return;
                }
            // Needs two values, and writes a fixed 5 ahead of them in the same frame 139 that code
            // 103 uses. The result matches code 103 with value 5, except that the two trailing
            // bytes come from the caller.
            case 104:
                if (intArr != null && intArr.length > 1) {
                    ToolkitDev.writeMcu(227, 3, 139, 5, intArr[0], intArr[1]);
                    return;
                }
                return;
            // intArr[0] is the sub-code under code 109 and intArr[1] is the value, sent raw.
            // Sub-code 15 first passes the value to setLevelB, so in that case both the update and
            // the write happen.
            case 105:
                if (intArr != null && intArr.length > 1) {
                    if (intArr[0] == 15) {
                        setLevelB(intArr[1]);
                    }
                    sendCommand(109, intArr[0], intArr[1]);
                    return;
                }
                return;
            // The sub-code comes from intArr[0]; only the value in intArr[1] is normalized to 0/1.
            case 106:
                if (intArr != null && intArr.length > 1) {
                    if (intArr[1] != 0) {
                        intArr[1] = 1;
                    }
                    sendCommand(111, intArr[0], intArr[1]);
                    return;
                }
                return;
            // Both the sub-code and the value go to code 58 exactly as given.
            case 107:
                if (intArr != null && intArr.length > 1) {
                    sendCommand(58, intArr[0], intArr[1]);
                    return;
                }
                return;
            // Takes the sub-code and value straight from intArr[0] and intArr[1] into a code 58
            // frame without going through sendCommand, so the caller must supply both.
            case 108:
                ToolkitDev.writeMcu(227, 2, 58, intArr[0], intArr[1]);
                return;
            case 110:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(74, 9, intArr[0]);
                    return;
                }
                return;
            case 111:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(74, 10, intArr[0]);
                    return;
                }
                return;
            case 112:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] != 0) {
                        intArr[0] = 1;
                    }
                    sendCommand(76, 13, intArr[0]);
                    return;
                }
                return;
            // Three caller bytes go into frame 139, the same frame that codes 103 and 104 fill.
            case 113:
                if (intArr != null && intArr.length > 2) {
                    ToolkitDev.writeMcu(227, 3, 139, intArr[0], intArr[1], intArr[2]);
                    return;
                }
                return;
            case 114:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(75, 4, intArr[0]);
                    return;
                }
                return;
            // Codes 115 to 117 forward raw values under code 242, with sub-codes 10 to 12.
            case 115:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(242, 10, intArr[0]);
                    return;
                }
                return;
            case 116:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(242, 11, intArr[0]);
                    return;
                }
                return;
            case 117:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(242, 12, intArr[0]);
                    return;
                }
                return;
            // Sub-code 4 of code 76 receives the value without normalization or clamp.
            case 120:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(76, 4, intArr[0]);
                    return;
                }
                return;
            case 130:
                // Takes no values, so intArr may be null here.
                initAudioControl();
                return;
            // Codes 132, 133 and 135 forward raw values: to sub-code 11 of code 74, and to
            // sub-codes 17 and 18 of code 109.
            case 132:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(74, 11, intArr[0]);
                    return;
                }
                return;
            case 133:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 17, intArr[0]);
                    return;
                }
                return;
            case 135:
                if (intArr != null && intArr.length > 0) {
                    sendCommand(109, 18, intArr[0]);
                    return;
                }
                return;
            // Sends fixed sub-code 36 under code 58. intArr[0] is read without a check, so it must
            // hold a value.
            case 136:
                ToolkitDev.writeMcu(227, 2, 58, 36, intArr[0]);
                return;
            case 137:
                if (intArr != null && intArr.length > 0) {
                    // setLevelC clamps the value to 0..4 before it is passed on.
                    setLevelC(intArr[0]);
                    return;
                }
                return;
            case 139:
                if (intArr != null && intArr.length > 0) {
                    // setVolumeLevel clamps the value to 0..6 before it is passed on.
                    setVolumeLevel(intArr[0]);
                    return;
                }
                return;
            // Takes no values. The flag is raised before cancelTask is handed on, so it already
            // reads true whenever that task runs.
            case 140:
                this.finished = true;
                HandlerCanbus.addSecondTick(this.cancelTask);
                return;
            // Two caller values go into a code 77 frame, so intArr must have at least two entries.
            case 145:
                ToolkitDev.writeMcu(227, 2, 77, intArr[0], intArr[1]);
                return;
            // Shift and 1..2 clamp, sent on sub-code 7 of code 202.
            case 146:
                if (intArr != null && intArr.length > 0) {
                    intArr[0] = intArr[0] + 1;
                    if (intArr[0] < 1) {
                        intArr[0] = 1;
                    } else if (intArr[0] > 2) {
                        intArr[0] = 2;
                    }
                    sendCommand(202, 7, intArr[0]);
                    return;
                }
                return;
            // Builds a 19-value payload under code 78, copied from intArr[0] through intArr[18],
            // so the array must hold at least 19 values.
            case 147:
                ToolkitDev.writeMcu(227, 19, 78, intArr[0], intArr[1], intArr[2], intArr[3],
                        intArr[4], intArr[5], intArr[6], intArr[7], intArr[8],
                        intArr[9], intArr[10], intArr[11], intArr[12], intArr[13],
                        intArr[14], intArr[15], intArr[16], intArr[17], intArr[18]);
                return;
            // Builds six values under code 79 from intArr[0] through intArr[5].
            case 148:
                ToolkitDev.writeMcu(227, 6, 79, intArr[0], intArr[1], intArr[2], intArr[3],
                        intArr[4], intArr[5]);
                return;
            // Outside modes 11 and 21, the value is a zero-based level, shifted and clamped to
            // 1..4 and handed to setLevelA. In modes 11 and 21 it is instead a selector for one
            // entry of the table below. Each entry sends a fixed sub-code with a 0/1 derived from
            // switchState, and selectors outside 0..12 send nothing.
            case 1005:
                if (intArr != null && intArr.length > 0) {
                    if (mode != 11 && mode != 21) {
                        // For example, 0 becomes 1, and 3 becomes 4, which setLevelA then sends as
                        // 9; 10 becomes 11 and is clamped to 4.
                        intArr[0] = intArr[0] + 1;
                        if (intArr[0] < 1) {
                            intArr[0] = 1;
                        } else if (intArr[0] > 4) {
                            intArr[0] = 4;
                        }
                        setLevelA(intArr[0]);
                        return;
                    }
                    switch (intArr[0]) {
                        // Selectors 0, 2 and 3 each have two sub-codes: groupType 2 picks 28, 30
                        // and 31, and any other groupType picks 25, 27 and 26. Selector 1 always
                        // uses 29.
                        case 0:
                            if (groupType == 2) {
                                ToolkitDev.writeMcu(227, 2, -14, 28, switchState == 1 ? 1 : 0);
                                return;
                            }
                            ToolkitDev.writeMcu(227, 2, -14, 25, switchState == 1 ? 1 : 0);
                            return;
                        case 1:
                            ToolkitDev.writeMcu(227, 2, -14, 29, switchState == 1 ? 1 : 0);
                            return;
                        case 2:
                            if (groupType == 2) {
                                ToolkitDev.writeMcu(227, 2, -14, 30, switchState == 1 ? 1 : 0);
                                return;
                            }
                            ToolkitDev.writeMcu(227, 2, -14, 27, switchState == 1 ? 1 : 0);
                            return;
                        case 3:
                            if (groupType == 2) {
                                ToolkitDev.writeMcu(227, 2, -14, 31, switchState == 1 ? 1 : 0);
                                return;
                            }
                            ToolkitDev.writeMcu(227, 2, -14, 26, switchState == 1 ? 1 : 0);
                            return;
                        // Selectors 4 and 11 both send sub-code 23, and selectors 5 and 9 both
                        // send 22, so each pair writes the same frame.
                        case 4:
                            ToolkitDev.writeMcu(227, 2, -14, 23, switchState == 1 ? 1 : 0);
                            return;
                        case 5:
                            ToolkitDev.writeMcu(227, 2, -14, 22, switchState == 1 ? 1 : 0);
                            return;
                        case 6:
                            ToolkitDev.writeMcu(227, 2, -14, 24, switchState == 1 ? 1 : 0);
                            return;
                        case 7:
                            // Toggles the current entry: sends the inverse of the stored state
                            switch (groupType) {
                                // groupType 0 accepts indexes 0, 2 and 3, which match the
                                // sub-codes selectors 0, 2 and 3 send when groupType is not 2.
                                case 0:
                                    switch (groupIndex) {
                                        case 0:
                                            ToolkitDev.writeMcu(227, 2, -14, 25, switchState == 1 ? 0 : 1);
                                            return;
                                        case 2:
                                            ToolkitDev.writeMcu(227, 2, -14, 27, switchState == 1 ? 0 : 1);
                                            return;
                                        case 3:
                                            ToolkitDev.writeMcu(227, 2, -14, 26, switchState == 1 ? 0 : 1);
                                            return;
                                        default:
                                            return;
                                    }
                                // groupTypes 1 and 3 share indexes 4 to 6 and sub-codes 23, 22 and
                                // 24, the same sub-codes selectors 4 to 6 send.
                                case 1:
                                case 3:
                                    switch (groupIndex) {
                                        case 4:
                                            ToolkitDev.writeMcu(227, 2, -14, 23, switchState == 1 ? 0 : 1);
                                            return;
                                        case 5:
                                            ToolkitDev.writeMcu(227, 2, -14, 22, switchState == 1 ? 0 : 1);
                                            return;
                                        case 6:
                                            ToolkitDev.writeMcu(227, 2, -14, 24, switchState == 1 ? 0 : 1);
                                            return;
                                        default:
                                            return;
                                    }
                                // groupType 2 accepts indexes 0 to 3 and uses sub-codes 28 to 31,
                                // the same set that selectors 0 to 3 send when groupType is 2.
                                case 2:
                                    switch (groupIndex) {
                                        case 0:
                                            ToolkitDev.writeMcu(227, 2, -14, 28, switchState == 1 ? 0 : 1);
                                            return;
                                        case 1:
                                            ToolkitDev.writeMcu(227, 2, -14, 29, switchState == 1 ? 0 : 1);
                                            return;
                                        case 2:
                                            ToolkitDev.writeMcu(227, 2, -14, 30, switchState == 1 ? 0 : 1);
                                            return;
                                        case 3:
                                            ToolkitDev.writeMcu(227, 2, -14, 31, switchState == 1 ? 0 : 1);
                                            return;
                                        default:
                                            return;
                                    }
                                default:
                                    return;
                            }
                        case 8:
                            ToolkitDev.writeMcu(227, 2, -14, 20, switchState == 1 ? 1 : 0);
                            return;
                        case 9:
                            ToolkitDev.writeMcu(227, 2, -14, 22, switchState == 1 ? 1 : 0);
                            return;
                        case 10:
                            ToolkitDev.writeMcu(227, 2, -14, 21, switchState == 1 ? 1 : 0);
                            return;
                        case 11:
                            ToolkitDev.writeMcu(227, 2, -14, 23, switchState == 1 ? 1 : 0);
                            return;
                        // Ignores switchState and always sends 255 on sub-code 16.
                        case 12:
                            ToolkitDev.writeMcu(227, 2, -14, 16, 255);
                            return;
                        default:
                            return;
                    }
                }
                return;
            // Maps 1 to a value of 1 and 2 to a value of 0 on sub-code 12 of code 74; any other
            // value, or none at all, sends nothing.
            case 1031:
                if (intArr != null && intArr.length > 0) {
                    if (intArr[0] == 1) {
                        ToolkitDev.writeMcu(227, 2, 74, 12, 1);
                    } else if (intArr[0] == 2) {
                        ToolkitDev.writeMcu(227, 2, 74, 12, 0);
                    }
                }
                return;
            default:
                return;
        }
    }

    // No file of the tree holds these; written from their callers. The bodies are those of the same
    // members of app.canbus.CarInfoController2 (its sendKey, setLevelA/B/C, setVolumeLevel), whose
    // command codes this cmd handles; the values it caches there are not kept here.
    private static void sendCommand(int code, int sub, int value) {
        // Code 26 carries one value only, so the frame length drops from 2 to 1.
        if (code != 26) {
            // The leading 227 is the same value written as 0xE3 in setLevelA. The second argument
            // equals the count of values after the code byte: 2 here, as in every writeMcu call of
            // this class, such as 3 for code 139 and 19 for code 78.
            ToolkitDev.writeMcu(227, 2, code, sub, value);
        } else {
            ToolkitDev.writeMcu(227, 1, code, sub);
        }
    }

    /**
     * Writes the level on the same code as the selector table of code 1005 (-14), with -1 as the
     * second value. Level 4 is sent as 9 and every other level as is, so the 1..4 from code 1005
     * becomes 1, 2, 3 or 9.
     */
    private void setLevelA(int level) {
        ToolkitDev.writeMcu(0xE3, 0x02, -14, level == 4 ? 9 : level, -1);
    }

    /**
     * Passes the value to HandlerCanbus.update under key 0xCF with no clamp.
     */
    private void setLevelB(int level) {
        HandlerCanbus.update(0xCF, level);
    }

    /**
     * Clamps the level into 0..4 before updating key 0xB7: 7 becomes 4 and -2 becomes 0.
     */
    private void setLevelC(int level) {
        HandlerCanbus.update(0xB7, Math.max(0, Math.min(4, level)));
    }

    /**
     * Clamps the level into 0..6 before updating key 0x127: 9 becomes 6, and -1 becomes 0.
     */
    private void setVolumeLevel(int volumeLevel) {
        HandlerCanbus.update(0x127, Math.max(0, Math.min(6, volumeLevel)));
    }

    // No file of the tree holds this; written from its callers (code 130: what it initializes is not shown).
    private static void initAudioControl() {
    }
}
