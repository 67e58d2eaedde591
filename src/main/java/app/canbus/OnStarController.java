/*
 * Turns frames read from the MCU into key events, numbered parameters and app switches for a car
 * head unit, and turns numbered commands back into MCU writes. parseFrame dispatches on the
 * frame's first byte. Key frames are looked up in one of three code tables, picked by
 * CanBusState.lastSource; climate, settings, radar, chassis and trip frames are split into bit
 * fields and passed to CanbusFactory.sendParam. A call-state frame can pull the unit to app 12 and
 * start an activity or broadcast, and the app is restored when the call ends. The key lookup
 * shares lastIndex, and the call handling shares callActive and savedMode, across successive
 * frames.
 */
package app.canbus;

import module.sound.HandlerSound;
import module.sound.DataSound;
import module.bt.DataBt;
import module.customer.DataCustomer;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import util.JumpPage;

public class OnStarController extends BaseModule {
    /**
     * Set to 1 only by handleCallState when it takes over the screen for a call, and cleared on
     * call state 0; while it is 1, further states 1 to 4 change nothing but parameter 116.
     */
    public int callActive = 0;
    /**
     * Key code of the latest 0x01 or 0x02 frame, kept only after the enabled check passes; for
     * 0x01 it always has bit 7 set.
     */
    public int commandCode = 0;
    /**
     * Row of the last table entry whose code matched a non-zero commandCode; it starts at 0 and is
     * read back when a frame reports a release.
     */
    public int lastIndex;
    /**
     * Last dial number accepted for parameter 115; null until decodeDialNumber first gets true
     * back from sendStringParamTrue, and it is passed as that call's third argument.
     */
    public String phoneNumber;
    /**
     * App id that was in front when a call took over the screen; call state 0 brings it back
     * unless it was 12.
     */
    public int savedMode;

    /**
     * Rows are {incoming key code, outgoing key id}, used when lastSource is 26, 253, 262462,
     * 327998 or 131097; the search is linear and the first match wins. Frame 0x01 can only reach
     * the 0x81 to 0x89 rows because it forces bit 7; frame 0x02 matches on the raw byte.
     */
    public int[][] mapTableA = {
            {0x81, 7}, {0x82, 8}, {0x83, 27}, {0x84, 28}, {0x85, 2}, {0x86, 13},
            {0x87, 12}, {0x88, 13}, {0x89, 12}, {1, 25}, {2, 3}, {3, 4}, {5, 38},
            {6, 6}, {7, 21}, {8, 22}, {9, 12}, {10, 40}, {11, 41}, {12, 42},
            {13, 43}, {14, 44}, {15, 45}, {16, 11}, {17, 11}, {18, 1}, {19, 56},
            {20, 2}, {21, 39}, {22, 5}, {23, 7}, {24, 8}, {25, 33}, {26, 32},
            {27, 16}, {28, 4}, {29, 3}, {52, 33}, {53, 32}, {64, 53}, {80, 5},
            {81, 2}, {82, 36}, {84, 2}, {85, 1}
    };

    /**
     * Same row layout as mapTableA, used only when lastSource is 65561.
     */
    public int[][] mapTableB = {
            {0x81, 7}, {0x82, 8}, {0x83, 27}, {0x84, 28}, {0x85, 2}, {0x86, 13},
            {0x87, 12}, {1, 41}, {2, 12}, {3, 6}, {5, 24}, {6, 4}, {7, 0},
            {9, 1}, {10, 42}, {11, 43}, {12, 44}, {13, 45}, {16, 39}, {17, 11},
            {20, 38}, {21, 40}, {22, 3}, {27, 36}, {54, 22}
    };

    /**
     * Same row layout, used when lastSource is 196633 or 393241.
     */
    public int[][] mapTableC = {
            {0x81, 33}, {0x82, 32}, {0x83, 4}, {0x84, 3}, {0x85, 13}, {0x86, 18},
            {0x87, 26}, {1, 4}, {2, 44}, {3, 43}, {4, 42}, {5, 0}, {6, 1},
            {7, 39}, {8, 40}, {9, 41}, {10, 3}, {12, 6}, {13, 38}, {14, 11},
            {15, 11}, {18, 13}, {19, 36}, {20, 24}, {21, 12}, {22, 45}, {23, 33},
            {24, 32}, {25, 27}, {52, 27}, {26, 28}, {53, 28}
    };

    /**
     * Registered in onInit on NE_PLAY_STATUS; on each run it sends the same MCU command as cmd
     * case 8, with the value 38, but only while DataMain.sHostBackcar is 1.
     */
    public Runnable delayedAction = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(0xe3, 0x90, 1, 38);
            }
        }
    };

    @Override
    public void onInit() {
        // Fills the settings inherited from BaseModule: one package name, and every flag set to 1.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.active = 1;
        this.settings.available = 1;
        this.settings.supported = 1;
        // onRelease removes the listener under this same check, so the add and the removal follow
        // the same condition.
        if (CanBusState.isEnabled()) {
            EventMain.NE_PLAY_STATUS.addNotify(this.delayedAction, 1);
        }
    }

    @Override
    public void cmd(int command, int[] data, float[] f, String[] strData) {
        switch (command) {
            case 1:
                if (hasLength(data, 2)) {
                    ToolkitDev.writeMcu(0xe3, 0x82, 2, data[0], data[1]);
                    return;
                }
                return;
            // A default placed in the middle of a switch still matches only the values no case
            // names, such as command 2, so its place here changes nothing.
            default:
                return;
            case 3:
                if (hasLength(data, 2)) {
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, data[0], data[1]);
                    return;
                }
                return;
            case 4:
                if (hasLength(data, 1)) {
                    ToolkitDev.writeMcu(0xe3, 0x84, 1, data[0]);
                    return;
                }
                return;
            case 5:
                if (hasLength(data, 1)) {
                    ToolkitDev.writeMcu(0xe3, 0x85, 1, data[0]);
                    return;
                }
                return;
            case 6:
                // Passes the whole array as the varargs, padded to a 10-byte payload; more than 10
                // values throws IllegalArgumentException, and a null array throws at
                // params.length.
                sendCommandPacket(0x86, (byte) 10, data);
                return;
            case 7:
                if (hasLength(data, 1)) {
                    ToolkitDev.writeMcu(0xe3, 0x88, 1, data[0]);
                    return;
                }
                return;
            case 8:
                if (hasLength(data, 1)) {
                    ToolkitDev.writeMcu(0xe3, 0x90, 1, data[0]);
                    return;
                }
                return;
            case 9:
                if (hasLength(data, 1)) {
                    ToolkitDev.writeMcu(0xe3, 0x8b, 1, data[0]);
                    return;
                }
                return;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int index, int length) {
        switch (buffer[index]) {
            case 0x01:
                if (CanBusState.isEnabled()) {
                    // OR-ing 0x80 maps a raw 0x05 to 0x85 and a raw 0x85 to itself, so commandCode
                    // is never 0 here and any match updates lastIndex.
                    this.commandCode = ((buffer[index + 2] | 0x80) & 0xff);
                    int idx;
                    // Look up the key code in the table of the current car type;
                    // a release reuses the last matched entry
                    if (CanBusState.lastSource == 26 || CanBusState.lastSource == 253 ||
                            CanBusState.lastSource == 262462 || CanBusState.lastSource == 327998 ||
                            CanBusState.lastSource == 131097) {
                        // When the loop ends, idx is the matching row, or the table length if no
                        // row matched.
                        idx = 0;
                        while (idx < mapTableA.length && this.commandCode != mapTableA[idx][0]) {
                            idx++;
                        }
                        if (idx < mapTableA.length && this.commandCode != 0) {
                            lastIndex = idx;
                        }
                        // A non-zero byte 3 is a press and sends the matched key id with 0; a
                        // press with no match sends nothing. Example: code 0x83 stops at row 2, so
                        // lastIndex becomes 2 and sendKey(27, 0) is called.
                        if ((buffer[index + 3] & 0xff) != 0) {
                            if (idx < mapTableA.length) {
                                CanCommands.BusSender.sendKey(mapTableA[idx][1], 0);
                                break;
                            }
                        } else if (idx <= mapTableA.length) {
                            CanCommands.BusSender.sendKey(mapTableA[lastIndex][1], 1);
                            break;
                        }
                    } else if (CanBusState.lastSource == 65561) {
                        idx = 0;
                        while (idx < mapTableB.length && this.commandCode != mapTableB[idx][0]) {
                            idx++;
                        }
                        if (idx < mapTableB.length && this.commandCode != 0) {
                            lastIndex = idx;
                        }
                        if ((buffer[index + 3] & 0xff) != 0) {
                            if (idx < mapTableB.length) {
                                CanCommands.BusSender.sendKey(mapTableB[idx][1], 0);
                                break;
                            }
                        } else if (idx <= mapTableB.length) {
                            CanCommands.BusSender.sendKey(mapTableB[lastIndex][1], 1);
                        }
                    } else if (CanBusState.lastSource == 196633 || CanBusState.lastSource == 393241) {
                        idx = 0;
                        while (idx < mapTableC.length && this.commandCode != mapTableC[idx][0]) {
                            idx++;
                        }
                        if (idx < mapTableC.length && this.commandCode != 0) {
                            lastIndex = idx;
                        }
                        if ((buffer[index + 3] & 0xff) != 0) {
                            if (idx < mapTableC.length) {
                                CanCommands.BusSender.sendKey(mapTableC[idx][1], 0);
                                break;
                            }
                        } else if (idx <= mapTableC.length) {
                            CanCommands.BusSender.sendKey(mapTableC[lastIndex][1], 1);
                            break;
                        }
                    }
                }
                break;
            case 0x02:
                // Byte 2 = 4 with byte 3 = 1 opens the canbus app before the enabled check and
                // the table lookup, and regardless of their outcome.
                if ((buffer[index + 3] & 0xff) == 1 && (buffer[index + 2] & 0xff) == 4) {
                    JumpPage.canbus();
                }
                if (CanBusState.isEnabled()) {
                    // Unlike 0x01, the raw byte is kept, so the low-numbered rows can match. A
                    // code of 0 matches no row and leaves lastIndex unchanged, so a release still
                    // replays the previous key.
                    this.commandCode = buffer[index + 2] & 0xff;
                    int idx;
                    if (CanBusState.lastSource == 26 || CanBusState.lastSource == 253 ||
                            CanBusState.lastSource == 262462 || CanBusState.lastSource == 327998 ||
                            CanBusState.lastSource == 131097) {
                        idx = 0;
                        while (idx < mapTableA.length && this.commandCode != mapTableA[idx][0]) {
                            idx++;
                        }
                        if (idx < mapTableA.length && this.commandCode != 0) {
                            lastIndex = idx;
                        }
                        if ((buffer[index + 3] & 0xff) != 0) {
                            if (idx < mapTableA.length) {
                                CanCommands.BusSender.sendKey(mapTableA[idx][1], 0);
                                break;
                            }
                        } else if (idx <= mapTableA.length) {
                            CanCommands.BusSender.sendKey(mapTableA[lastIndex][1], 1);
                            break;
                        }
                    } else if (CanBusState.lastSource == 65561) {
                        idx = 0;
                        while (idx < mapTableB.length && this.commandCode != mapTableB[idx][0]) {
                            idx++;
                        }
                        if (idx < mapTableB.length && this.commandCode != 0) {
                            lastIndex = idx;
                        }
                        if ((buffer[index + 3] & 0xff) != 0) {
                            if (idx < mapTableB.length) {
                                CanCommands.BusSender.sendKey(mapTableB[idx][1], 0);
                                break;
                            }
                        } else if (idx <= mapTableB.length) {
                            CanCommands.BusSender.sendKey(mapTableB[lastIndex][1], 1);
                            break;
                        }
                    } else if (CanBusState.lastSource == 196633 || CanBusState.lastSource == 393241) {
                        idx = 0;
                        while (idx < mapTableC.length && this.commandCode != mapTableC[idx][0]) {
                            idx++;
                        }
                        if (idx < mapTableC.length && this.commandCode != 0) {
                            lastIndex = idx;
                        }
                        if ((buffer[index + 3] & 0xff) != 0) {
                            if (idx < mapTableC.length) {
                                CanCommands.BusSender.sendKey(mapTableC[idx][1], 0);
                                break;
                            }
                        } else if (idx <= mapTableC.length) {
                            CanCommands.BusSender.sendKey(mapTableC[lastIndex][1], 1);
                            break;
                        }
                    }
                }
                break;
            case 0x03: {
                // Byte 2 carries flag bits, byte 3 mode bits, bytes 4 and 5 the two temperatures,
                // byte 6 two nibbles and byte 7 the outside temperature.
                int acStatus = buffer[index + 2] & 0xFF;
                int acMode = buffer[index + 3] & 0xFF;
                int acLevel = buffer[index + 6] & 0xFF;
                CanbusFactory.sendParam(10, (acStatus >> 7) & 1);
                CanbusFactory.sendParam(11, (acStatus >> 6) & 1);
                // Parameter 12 is bit 5 inverted. Example acStatus 0xA5: 10 gets 1, 11 gets 0, 12
                // gets 0, 16 and 54 get 0, and 21 gets 5 when acMode bit 4 is clear.
                CanbusFactory.sendParam(12, ((acStatus >> 5) & 1) == 0 ? 1 : 0);
                CanbusFactory.sendParam(16, (acStatus >> 4) & 1);
                CanbusFactory.sendParam(54, (acStatus >> 3) & 1);
                // acMode bit 4 overrides the level: parameter 21 is then 8 instead of acStatus
                // bits 0 to 2 (0 to 7).
                if (((acMode >> 4) & 1) == 0) {
                    CanbusFactory.sendParam(21, acStatus & 7);
                } else {
                    CanbusFactory.sendParam(21, 8);
                }
                CanbusFactory.sendParam(52, (acMode >> 6) & 1);

                // Air flow direction: combinations of the up, body and foot outlets
                int autoFlow = 0;
                int defrostFlow = 0;
                int upFlow = 0;
                int bodyFlow = 0;
                int footFlow = 0;
                // The low nibble of acMode picks the outlets. Values 0 and 10 to 15 set none, and
                // all five flags are sent in every frame, so flags from an earlier mode are
                // cleared.
                switch (acMode & 0x0F) {
                    case 1:
                        autoFlow = 1;
                        break;
                    case 2:
                        defrostFlow = 1;
                        break;
                    case 3:
                        footFlow = 1;
                        break;
                    case 4:
                        bodyFlow = 1;
                        footFlow = 1;
                        break;
                    case 5:
                        bodyFlow = 1;
                        break;
                    case 6:
                        upFlow = 1;
                        bodyFlow = 1;
                        break;
                    case 7:
                        upFlow = 1;
                        break;
                    case 8:
                        upFlow = 1;
                        footFlow = 1;
                        break;
                    case 9:
                        upFlow = 1;
                        bodyFlow = 1;
                        footFlow = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(49, autoFlow);
                CanbusFactory.sendParam(15, defrostFlow);
                CanbusFactory.sendParam(18, upFlow);
                CanbusFactory.sendParam(19, bodyFlow);
                CanbusFactory.sendParam(20, footFlow);

                int driver = buffer[index + 4] & 0xFF;
                int passenger = buffer[index + 5] & 0xFF;
                // With the system property set, bytes 4 and 5 swap before the mapping below, so
                // parameter 27 takes byte 5.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    driver = buffer[index + 5] & 0xFF;
                    passenger = buffer[index + 4] & 0xFF;
                }

                // Raw 1 to 28 become raw × 5 + 165 (1 gives 170, 28 gives 305), 29 to 34 use fixed
                // values, and 30 is sent unchanged. A raw 0 or 0xFF is passed through as is, and
                // 35 to 254 send nothing, so parameter 27 keeps its last value.
                if (driver != 0 && driver != 0xFF) {
                    switch (driver) {
                        case 29:
                            CanbusFactory.sendParam(27, 160);
                            break;
                        case 30:
                            CanbusFactory.sendParam(27, driver);
                            break;
                        case 31:
                            CanbusFactory.sendParam(27, 165);
                            break;
                        case 32:
                            CanbusFactory.sendParam(27, 150);
                            break;
                        case 33:
                            CanbusFactory.sendParam(27, 155);
                            break;
                        case 34:
                            CanbusFactory.sendParam(27, 310);
                            break;
                        default:
                            if (driver >= 1 && driver <= 28) {
                                CanbusFactory.sendParam(27, driver * 5 + 165);
                            }
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(27, driver);
                }

                // Same mapping as for the driver side, written to parameter 28.
                if (passenger != 0 && passenger != 0xFF) {
                    switch (passenger) {
                        case 29:
                            CanbusFactory.sendParam(28, 160);
                            break;
                        case 30:
                            CanbusFactory.sendParam(28, passenger);
                            break;
                        case 31:
                            CanbusFactory.sendParam(28, 165);
                            break;
                        case 32:
                            CanbusFactory.sendParam(28, 150);
                            break;
                        case 33:
                            CanbusFactory.sendParam(28, 155);
                            break;
                        case 34:
                            CanbusFactory.sendParam(28, 310);
                            break;
                        default:
                            if (passenger >= 1 && passenger <= 28) {
                                CanbusFactory.sendParam(28, passenger * 5 + 165);
                            }
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(28, passenger);
                }
                // The high nibble of byte 6 goes to 29 and the low nibble to 30; 0x3A gives 3 and
                // 10.
                CanbusFactory.sendParam(29, (acLevel >> 4) & 15);
                CanbusFactory.sendParam(30, acLevel & 15);
                if (CanBusState.isEnabled()) {
                    // Signed outside temperature, sent as 1000 + value * 10
                    int outTemp = buffer[index + 7] & 0xFF;
                    // The two's-complement byte is made negative by hand: 0xF6 gives (~0xF6 + 1) &
                    // 0xFF = 10, so 1000 − 100 = 900; 0x19 gives 25 × 10 + 1000 = 1250.
                    HandlerMain.tempOut((outTemp & 0x80) > 0
                            ? 1000 - ((~outTemp + 1) & 0xFF) * 10
                            : outTemp * 10 + 1000);
                }
                break;
            }
            case 0x05:
                int p1 = buffer[index + 2] & 0xFF;
                int p2 = buffer[index + 3] & 0xFF;
                // Byte 2 holds three 2-bit fields (bits 7-6, 5-4, 3-2) and two single bits (1 and
                // 0).
                CanbusFactory.sendParam(97, (p1 >> 6) & 3);
                CanbusFactory.sendParam(98, (p1 >> 4) & 3);
                CanbusFactory.sendParam(99, (p1 >> 2) & 3);
                CanbusFactory.sendParam(100, (p1 >> 1) & 1);
                CanbusFactory.sendParam(101, p1 & 1);
                // Bit 6 of byte 3 picks the width of parameter 102: clear gives bit 3 alone, set
                // gives bits 5-4. 0x08 gives 1 and 0x70 gives 3.
                if (((p2 >> 6) & 1) == 0) {
                    CanbusFactory.sendParam(102, (p2 >> 3) & 1);
                } else {
                    CanbusFactory.sendParam(102, (p2 >> 4) & 3);
                }
                CanbusFactory.sendParam(103, p2 & 3);
                break;
            case 0x06:
                // Each byte mixes single bits with 2-bit fields; only the high byte's bits 2-1 and
                // 6-5, and the low byte's bits 6-5, are 2 bits wide.
                int chassisHi = buffer[index + 2] & 0xFF;
                int chassisLo = buffer[index + 3] & 0xFF;
                CanbusFactory.sendParam(104, (chassisHi >> 7) & 1);
                CanbusFactory.sendParam(105, (chassisHi >> 5) & 3);
                CanbusFactory.sendParam(106, (chassisHi >> 4) & 1);
                CanbusFactory.sendParam(107, (chassisHi >> 3) & 1);
                CanbusFactory.sendParam(108, (chassisHi >> 1) & 3);
                CanbusFactory.sendParam(109, chassisHi & 1);
                CanbusFactory.sendParam(110, (chassisLo >> 7) & 1);
                CanbusFactory.sendParam(111, (chassisLo >> 5) & 3);
                CanbusFactory.sendParam(112, (chassisLo >> 4) & 1);
                CanbusFactory.sendParam(113, (chassisLo >> 3) & 1);
                CanbusFactory.sendParam(114, chassisLo & 1);
                break;
            case 0x07:
                CanbusFactory.sendParam(184, buffer[index + 2] & 1);
                break;
            case 0x08:
                // Passes the payload from index + 2 with the two header bytes subtracted from the
                // count.
                decodeDialNumber(buffer, index + 2, length - 2);
                break;
            case 0x09:
                // Without sExistSync the call state is dropped, and parameter 116 is not sent
                // either.
                if (DataCanbus.sExistSync == 0) {
                    break;
                }
                // The byte reaches handleCallState signed, so 0x80 to 0xFF arrive as negative ints
                // and only update parameter 116.
                handleCallState(buffer[index + 2]);
                break;
            case 0x0a:
                int engine1 = buffer[index + 2] & 0xFF;
                int engine2 = buffer[index + 3] & 0xFF;
                CanbusFactory.sendParam(117, (engine1 >> 7) & 1);
                CanbusFactory.sendParam(118, (engine1 >> 6) & 1);
                CanbusFactory.sendParam(119, (engine1 >> 5) & 1);
                CanbusFactory.sendParam(120, (engine1 >> 4) & 1);
                CanbusFactory.sendParam(121, (engine1 >> 3) & 1);
                CanbusFactory.sendParam(122, (engine1 >> 2) & 1);
                // The low two bits of each byte form one 2-bit field (123 and 185); the other bits
                // are single flags.
                CanbusFactory.sendParam(123, engine1 & 3);
                CanbusFactory.sendParam(124, (engine2 >> 7) & 1);
                CanbusFactory.sendParam(125, (engine2 >> 6) & 1);
                CanbusFactory.sendParam(126, (engine2 >> 5) & 1);
                CanbusFactory.sendParam(127, (engine2 >> 4) & 1);
                CanbusFactory.sendParam(128, (engine2 >> 3) & 1);
                CanbusFactory.sendParam(129, (engine2 >> 2) & 1);
                CanbusFactory.sendParam(185, engine2 & 3);
                break;
            case 0x0b:
                // A big-endian 16-bit value divided by 16 with the remainder dropped; 0x01 0x40 is
                // 320, which sends 20.
                int mileageVal = (((buffer[index + 2] & 0xFF) << 8) | (buffer[index + 3] & 0xFF)) / 16;
                CanbusFactory.sendParam(130, mileageVal);
                break;
            case 0x0d:
                // The byte is sent signed, so 0x80 to 0xFF arrive as −128 to −1.
                CanbusFactory.sendParam(131, buffer[index + 2]);
                break;
            case 0x1a:
                int busCtrl = buffer[index + 2] & 0xFF;
                int byte3 = buffer[index + 3] & 0xFF;
                // Byte 2 picks a group of settings and byte 3 holds its flags; selectors other
                // than 0 to 5 send nothing. Each "== 0 ? 0 : 1" gives the same 0 or 1 as the bit
                // itself.
                switch (busCtrl) {
                    case 0:
                        CanbusFactory.sendParam(154, byte3 & 1);
                        CanbusFactory.sendParam(155, (byte3 >> 1) & 1);
                        CanbusFactory.sendParam(156, (byte3 >> 2) & 1);
                        CanbusFactory.sendParam(157, (byte3 >> 3) & 1);
                        CanbusFactory.sendParam(158, (byte3 >> 4) & 1);
                        CanbusFactory.sendParam(159, (byte3 >> 5) & 1);
                        CanbusFactory.sendParam(160, (byte3 >> 6) & 1);
                        CanbusFactory.sendParam(161, (byte3 >> 7) & 1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(162, (byte3 & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(163, ((byte3 >> 1) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(186, ((byte3 >> 2) & 1) == 0 ? 0 : 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(164, (byte3 & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(165, ((byte3 >> 1) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(166, ((byte3 >> 2) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(167, ((byte3 >> 3) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(168, ((byte3 >> 4) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(169, ((byte3 >> 5) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(170, ((byte3 >> 6) & 1) == 0 ? 0 : 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(171, (byte3 & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(172, ((byte3 >> 1) & 1) == 0 ? 0 : 1);
                        break;
                    case 4:
                        CanbusFactory.sendParam(173, (byte3 & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(174, ((byte3 >> 1) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(175, ((byte3 >> 2) & 1) == 0 ? 0 : 1);
                        // Parameter 172 is also set by group 3, bit 1, so whichever group arrives
                        // last sets it.
                        CanbusFactory.sendParam(172, ((byte3 >> 3) & 1) == 0 ? 0 : 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(177, (byte3 & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(178, ((byte3 >> 1) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(179, ((byte3 >> 2) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(180, ((byte3 >> 3) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(181, ((byte3 >> 4) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(182, ((byte3 >> 5) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(183, ((byte3 >> 6) & 1) == 0 ? 0 : 1);
                        break;
                }
                break;
            case 0x22:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 5 run left to right across the rear and go through scaleLevel,
                    // whose result depends on the customer id.
                    HandlerMain.radarRl(scaleLevel(buffer[index + 2] & 0xFF));
                    HandlerMain.radarRml(scaleLevel(buffer[index + 3] & 0xFF));
                    HandlerMain.radarRmr(scaleLevel(buffer[index + 4] & 0xFF));
                    HandlerMain.radarRr(scaleLevel(buffer[index + 5] & 0xFF));
                }
                break;
            case 0x23:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(scaleLevel(buffer[index + 2] & 0xFF));
                    HandlerMain.radarFml(scaleLevel(buffer[index + 3] & 0xFF));
                    HandlerMain.radarFmr(scaleLevel(buffer[index + 4] & 0xFF));
                    HandlerMain.radarFr(scaleLevel(buffer[index + 5] & 0xFF));
                }
                break;
            case 0x24:
                int p7 = buffer[index + 2] & 0xFF;
                // With reverseFlag set, bits 7 and 6 swap targets; bits 5, 4 and 3 always go to 4,
                // 3 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (p7 >> 7) & 1);
                    CanbusFactory.sendParam(1, (p7 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (p7 >> 6) & 1);
                    CanbusFactory.sendParam(1, (p7 >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (p7 >> 5) & 1);
                CanbusFactory.sendParam(3, (p7 >> 4) & 1);
                CanbusFactory.sendParam(5, (p7 >> 3) & 1);
                break;
            case 0x26:
                // The two raw signed bytes go to the factory together with its fixed arguments
                // false and 7700.
                CanbusFactory.sendSteerAngleSigned16(buffer[index + 2], buffer[index + 3], false, 7700);
                break;
            case 0x31: {
                // Byte 2 and byte 5 are not read.
                int levelValue = buffer[index + 3] & 0xFF;
                int signedValue = buffer[index + 4] & 0xFF;
                int magnitude = signedValue & 0x7F;
                CanbusFactory.sendParam(132, levelValue);
                // Byte 4 is sign and magnitude: 0x85 has bit 7 set and magnitude 5, so it gives
                // 255 − 5 = 250, while 0x05 gives 5.
                CanbusFactory.sendParam(133, ((signedValue >> 7) & 1) == 1 ? 255 - magnitude : magnitude);
                // Bytes 6 to 9 form a big-endian 32-bit int; a first byte of 0x80 or more makes it
                // negative.
                CanbusFactory.sendParam(134, (buffer[index + 6] & 0xFF) << 24 | (buffer[index + 7] & 0xFF) << 16
                        | (buffer[index + 8] & 0xFF) << 8 | buffer[index + 9] & 0xFF);
                break;
            }
            case 0x32:
                int c0 = buffer[index + 2] & 0xFF;
                int c1 = buffer[index + 3] & 0xFF;
                int c2 = buffer[index + 4] & 0xFF;
                int c3 = buffer[index + 5] & 0xFF;
                int c4 = buffer[index + 6] & 0xFF;
                int mileageVal2 = (c0 << 8) | c1;
                int tirepressure = (c2 << 8) | c3;
                // The same 16-bit value goes out twice: as a one-element array to 135 and as a
                // plain int to 1032.
                CanbusFactory.sendParam(135, new int[]{mileageVal2});
                CanbusFactory.sendParam(1032, mileageVal2);
                CanbusFactory.sendParam(136, tirepressure);
                CanbusFactory.sendParam(137, c4);
                break;
            case 0x33:
                // Offsets 0 to 7 form four big-endian 16-bit values; offsets 8 and 9 are not read,
                // and from each of offsets 10 to 13 only bits 0 to 2 are used.
                int chassisOff = index + 2;
                int d0 = buffer[chassisOff] & 0xFF;
                int d1 = buffer[chassisOff + 1] & 0xFF;
                int d2 = buffer[chassisOff + 2] & 0xFF;
                int d3 = buffer[chassisOff + 3] & 0xFF;
                int d4 = buffer[chassisOff + 4] & 0xFF;
                int d5 = buffer[chassisOff + 5] & 0xFF;
                int d6 = buffer[chassisOff + 6] & 0xFF;
                int d7 = buffer[chassisOff + 7] & 0xFF;
                int d8 = buffer[chassisOff + 10] & 0xFF;
                int d9 = buffer[chassisOff + 11] & 0xFF;
                int d10 = buffer[chassisOff + 12] & 0xFF;
                int d11 = buffer[chassisOff + 13] & 0xFF;
                CanbusFactory.sendParam(138, (d0 << 8) | d1);
                CanbusFactory.sendParam(139, (d2 << 8) | d3);
                CanbusFactory.sendParam(140, (d4 << 8) | d5);
                CanbusFactory.sendParam(141, (d6 << 8) | d7);
                CanbusFactory.sendParam(142, d8 & 1);
                CanbusFactory.sendParam(143, (d8 >> 1) & 1);
                CanbusFactory.sendParam(144, (d8 >> 2) & 1);
                CanbusFactory.sendParam(145, d9 & 1);
                CanbusFactory.sendParam(146, (d9 >> 1) & 1);
                CanbusFactory.sendParam(147, (d9 >> 2) & 1);
                CanbusFactory.sendParam(148, d10 & 1);
                CanbusFactory.sendParam(149, (d10 >> 1) & 1);
                CanbusFactory.sendParam(150, (d10 >> 2) & 1);
                CanbusFactory.sendParam(151, d11 & 1);
                CanbusFactory.sendParam(152, (d11 >> 1) & 1);
                CanbusFactory.sendParam(153, (d11 >> 2) & 1);
                break;
        }
        super.parseFrame(buffer, index, length);
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            EventMain.NE_PLAY_STATUS.removeNotify(delayedAction);
        }
    }

    /**
     * Customer 21 gets 0 for levels 1 to 7 and 10 for anything else. Other customers get level ×
     * 10 / 7 − 1 in integer math, so 1 gives 0, 3 gives 3, 7 gives 9 and 14 gives 19. A level of 0
     * gives 10 in both branches.
     */
    public final int scaleLevel(int level) {
        int modeId = DataCustomer.sCustomerId;
        int value = 10;
        if (modeId == 21) {
            if (level != 0 && level < 8) {
                value = 0;
            }
        } else if (level != 0) {
            value = level * 10 / 7 - 1;
        }
        return value;
    }

    // Digits are BCD-packed, two per byte; 0xA is '*', 0xB is '#', 0xF ends the number
    public final void decodeDialNumber(byte[] buffer, int offset, int count) {
        // The high nibble is read before the low one. Nibbles 12 to 14 are skipped without output,
        // a 15 stops the whole number even in the middle of a byte, and a count of 0 gives an
        // empty string. Bytes 0x13 0x8F give "138".
        StringBuffer stringBuffer = new StringBuffer();
        for (int n = 0; n < count; n++) {
            int pos = offset + n;
            int high = ((buffer[pos] & 240) >> 4) & 255;
            if (high == 15) {
                break;
            }
            if (high > -1 && high < 10) {
                // Adding 48 turns a digit 0 to 9 into the characters '0' to '9'; the masks keep
                // high and low in 0 to 15, so the > -1 test always holds.
                stringBuffer.append((char) (high + 48));
            } else if (high == 10) {
                stringBuffer.append('*');
            } else if (high == 11) {
                stringBuffer.append('#');
            }
            int low = 255 & (buffer[pos] & 15);
            if (low == 15) {
                break;
            }
            if (low > -1 && low < 10) {
                stringBuffer.append((char) (low + 48));
            } else if (low == 10) {
                stringBuffer.append('*');
            } else if (low == 11) {
                stringBuffer.append('#');
            }
        }
        String number = stringBuffer.toString();
        // phoneNumber changes only when the factory call returns true.
        if (CanbusFactory.sendStringParamTrue(115, number, this.phoneNumber)) {
            this.phoneNumber = number;
        }
    }

    public final void handleCallState(int state) {
        // Parameter 116 gets every state, including ones that trigger nothing below.
        CanbusFactory.sendParam(116, state);
        switch (state) {
            case 0:
                // The app is restored only if this controller switched it for the call, and not
                // when app 12 was already in front at that time.
                if (this.callActive == 1 && this.savedMode != 12) {
                    DataMain.sCmd.appId(this.savedMode);
                }
                this.callActive = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // A call only takes over the screen when the Bluetooth phone is idle and no call
                // is active; savedMode is taken before the switch to app 12, so it holds the app
                // to return to.
                if (DataBt.sPhoneWork == 0 && this.callActive == 0) {
                    this.callActive = 1;
                    this.savedMode = DataMain.sAppId;
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    if (DataMain.sAppId == 12 && this.callActive != 0 &&
                            DataSound.sMuteSrc != 0) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    if (DataMain.sAppId != 12) {
                        DataMain.sCmd.appId(12);
                    }
                    // If currentPackage is on top, an ordered broadcast asks it to show the
                    // picture-in-picture view. Only receivers holding the "com.valdetra.canbus"
                    // permission get it, and the activity is not started.
                    if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                        Intent intent2 = new Intent("com.valdetra.onstar.xp.yinglang.showpip");
                        App.getInstance().sendOrderedBroadcast(intent2, "com.valdetra.canbus");
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
                    intent.putExtra("onstar", "on");
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity needs when
                    // it is called outside an activity; the mask clears bit 0x00200000. Any
                    // exception from the start is dropped, and callActive stays 1.
                    intent.setFlags((intent.getFlags() | 268435456) & -2097153);
                    try {
                        App.getInstance().startActivity(intent);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } else if (DataBt.sPhoneWork != 0 && this.callActive == 0) {
                    // While the Bluetooth phone is busy, sub-command 0xba is written with 3 and 0
                    // and callActive stays 0, so each later state 1 to 4 writes it again.
                    ToolkitDev.writeMcu(0xe3, 0xba, 2, 3, 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The packet is laid out as 0xe3 (stored as −29), dataLength, command, params, then zeros, in
     * dataLength + 4 slots; each value is cast to a signed byte, so 200 is stored as −56.
     * dataLength is masked with 0xFF, so (byte) 200 asks for 204 payload bytes.
     */
    public final void sendCommandPacket(int command, byte dataLength, int... params) {
        int totalLength = (dataLength & 0xFF) + 4;
        if (params.length > (totalLength + -4)) {
            throw new IllegalArgumentException("params data length > size!");
        }
        // Params fill slots 3 onward and the rest is zeroed; with dataLength 10 the packet has 14
        // slots, so 10 params fill slots 3 to 12 and slot 13 stays 0.
        int[] packet = new int[totalLength];
        packet[0] = -29;
        packet[1] = dataLength;
        packet[2] = (byte) command;
        int i = 0;
        while (i < params.length) {
            packet[i + 3] = (byte) (params[i] & 0xFF);
            i++;
        }
        while (i + 3 < packet.length) {
            packet[i + 3] = 0;
            i++;
        }
        ToolkitDev.writeMcu(packet);
    }

    @Override
    public void register(IModuleCallback callback, int idx, int callbackId) {
        // Only slots 0 to 123 of slotValues are given to the callback; any other idx registers
        // nothing.
        if (idx >= 0 && idx < 124) {
            ModuleCallbackList.update(callback, idx, CanBusState.slotValues[idx]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
