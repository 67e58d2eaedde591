/*
 * Decodes a CAN frame format selected by byte 1 into key events, vehicle parameters and a display
 * name, and sends MCU packets for caller requests. Two kinds of key input use table-driven press
 * and release lookups (levelTable and gearTable), each remembering the held row. A step frame
 * turns changes in two counters into runs of key events. resetTask, registered for event 1 in
 * onInit and removed in onRelease, zeroes those counters. registerCallbackWithMask answers queries
 * for slots 0 to 113 from CanBusState.
 */
package app.canbus;

import android.os.SystemProperties;

import app.util.ModuleCallbackList;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;
import app.settings.ChannelTable;

public class ParamModule2 extends BaseModule
{
    /**
     * Last code read from a level key frame; code 5 takes the phone branch instead of the
     * press/release scheme.
     */
    public int levelValue = 0xff;
    /**
     * Row of levelTable held since the last press; set to 255 after its release.
     */
    public int levelIndex;
    // pairs of {CAN key code, key event code}
    public int[][] levelTable = {{1, 7}, {2, 8}, {4, 13}, {5, 18}, {8, 3}, {9, 4}, {11, 2}};
    public int gearValue = 0xff;
    /**
     * Row of gearTable held since the last press; set to 255 after its release.
     */
    public int gearIndex;
    // pairs of {CAN key code, key event code}
    public int[][] gearTable = {{1, 25}, {2, 3}, {3, 4}, {4, 21}, {10, 40}, {11, 41}, {12, 42}, {13, 43}, {14, 44}, {15, 45}, {31, 53}, {39, 9}, {67, 64}, {86, 22}, {95, 54}, {96, 39}};
    /**
     * Last levels of the two step channels in frame 34; the difference from these decides how many
     * key events are sent.
     */
    public int levelOne = 0;
    public int levelTwo = 0;

    @Override
    public void onInit() {
        ModuleConfig cfg = this.settings;
        cfg.packages = new String[]{"com.valdetra.canbus"};
        cfg.modelTag = 1;
        cfg.hasAirCtrl = 1;
        cfg.hasTpms = 0;
        cfg.enableLed = 0;
        // Sends one fixed MCU packet during init, then registers resetTask for event 1.
        CanSender.sendMcuData(227, 2, 36, 10, 4);
        ChannelTable.EventBus.register(this.resetTask, 1);
    }

    @Override
    public void sendValues(int ctrlCode, int[] i, float[] f, String[] s) {
        // Each code needs at least two ints in i, which become the packet's data bytes; code 1
        // adds two 255 bytes after them.
        switch (ctrlCode) {
            case 0:
                CanSender.sendMcuData(227, 2, 61, i[0], i[1]);
                return;
            case 1:
                CanSender.sendMcuData(227, 4, 111, i[0], i[1], 255, 255);
                return;
            case 2:
                CanSender.sendMcuData(227, 2, 173, i[0], i[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int i;
        int value;
        switch (frame[offset + 1] & 255) {
            case 17: {
                this.levelValue = frame[offset + 4] & 255;
                for (i = 0; i < this.levelTable.length && this.levelValue != this.levelTable[i][0]; i++) {
                }
                if (i < this.levelTable.length && this.levelValue != 0) {
                    this.levelIndex = i;
                }
                // Code 5 bypasses the table: a state byte of 1 sends a full press and release
                // whose key depends on BtState.phoneState (26 for states 3 and 5, 18 for state 4).
                // Other states send nothing, and levelIndex keeps the row set above.
                if (this.levelValue != 5) {
                    // non-zero state presses the key, zero releases the last pressed one
                    if (this.levelValue != 0) {
                        value = frame[offset + 5] & 255;
                        if (value != 0) {
                            if (i < this.levelTable.length) {
                                CanbusKeys.sendKeyEvent(this.levelTable[i][1], 0);
                                // The break leaves the outer switch, which ends the method without
                                // resetting levelIndex.
                                break;
                            }
                            return;
                        }
                    }
                    // Reached for a zero state byte or a code of 0; the release is sent only when
                    // the state byte is 0, but levelIndex is cleared either way.
                    if (this.levelIndex != 255) {
                        value = frame[offset + 5] & 255;
                        if (value == 0) {
                            CanbusKeys.sendKeyEvent(this.levelTable[this.levelIndex][1], 1);
                        }
                    }
                    this.levelIndex = 255;
                    return;
                }
                value = frame[offset + 5] & 255;
                if (value != 1) {
                    return;
                }
                switch (BtState.phoneState) {
                    case 3:
                    case 5:
                        CanbusKeys.sendKeyEvent(26, 0);
                        CanbusKeys.sendKeyEvent(26, 1);
                        return;
                    case 4:
                        CanbusKeys.sendKeyEvent(18, 0);
                        CanbusKeys.sendKeyEvent(18, 1);
                        return;
                    default:
                        return;
                }
            }
            case 26: {
                value = frame[offset + 3] & 255;

                // Here bits 7 and 6 are swapped only when reverseFlag is exactly 1.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(2, value >> 7 & 1);
                    CanbusFactory.sendParam(1, value >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, value >> 7 & 1);
                    CanbusFactory.sendParam(2, value >> 6 & 1);
                }
                CanbusFactory.sendParam(3, value >> 5 & 1);
                CanbusFactory.sendParam(4, value >> 4 & 1);
                CanbusFactory.sendParam(5, value >> 3 & 1);
                CanbusFactory.sendParam(0, value >> 2 & 1);
                // The steering angle is taken from bytes 9 and 8.
                CanbusFactory.sendSteerAngle(frame[offset + 9], frame[offset + 8], true, 540);
                return;
            }
            case 33: {
                // Uses the same press, hold and release scheme as the level keys, with byte 2 as
                // the code and byte 3 as the state, against gearTable.
                this.gearValue = frame[offset + 2] & 255;
                for (i = 0; i < this.gearTable.length && this.gearValue != this.gearTable[i][0]; i++) {
                }
                if (i < this.gearTable.length && this.gearValue != 0) {
                    this.gearIndex = i;
                }
                value = frame[offset + 3] & 255;
                if (this.gearValue != 0) {
                    if (value != 0) {
                        if (i < this.gearTable.length) {
                            CanbusKeys.sendKeyEvent(this.gearTable[i][1], 0);
                            break;
                        }
                        return;
                    }
                }
                if (this.gearIndex != 255) {
                    value = frame[offset + 3] & 255;
                    if (value == 0) {
                        CanbusKeys.sendKeyEvent(this.gearTable[this.gearIndex][1], 1);
                    }
                }
                this.gearIndex = 255;
                return;
            }
            case 34: {
                value = frame[offset + 2];
                // Byte 2 picks the channel and byte 3 holds the new signed level. For example,
                // levelOne 2 and level 5 send three presses of key 7 and one release, then store
                // 5; going back to 1 sends four presses of key 8. Channel 2 uses keys 31 and 30
                // the same way.
                int level = frame[offset + 3];
                // emit one key event per step of difference to the last level
                if (value == 1) {
                    if (level != this.levelOne) {
                        if (level > this.levelOne) {
                            for (i = 0; i < level - this.levelOne; i++) {
                                CanbusKeys.sendKeyEvent(7, 0);
                            }
                            CanbusKeys.sendKeyEvent(7, 1);
                        } else if (level < this.levelOne) {
                            for (i = 0; i < this.levelOne - level; i++) {
                                CanbusKeys.sendKeyEvent(8, 0);
                            }
                            CanbusKeys.sendKeyEvent(8, 1);
                        }
                        this.levelOne = level;
                        break;
                    }
                } else if (value == 2 && level != this.levelTwo) {
                    if (level > this.levelTwo) {
                        for (i = 0; i < level - this.levelTwo; i++) {
                            CanbusKeys.sendKeyEvent(31, 0);
                        }
                        CanbusKeys.sendKeyEvent(31, 1);
                    } else if (level < this.levelTwo) {
                        for (i = 0; i < this.levelTwo - level; i++) {
                            CanbusKeys.sendKeyEvent(30, 0);
                        }
                        CanbusKeys.sendKeyEvent(30, 1);
                    }
                    this.levelTwo = level;
                    return;
                }
                return;
            }
            case 49: {
                value = frame[offset + 2];
                int value2 = frame[offset + 3];
                int value4 = frame[offset + 4];
                int value6 = frame[offset + 6];
                int value7 = frame[offset + 7];
                int temp1 = frame[offset + 8];
                int temp2 = frame[offset + 9];

                CanbusFactory.sendParam(10, value >> 6 & 1);
                CanbusFactory.sendParam(13, value >> 3 & 1);
                CanbusFactory.sendParam(11, value2 >> 6 & 1);
                CanbusFactory.sendParam(12, value2 >> 4 & 1);
                CanbusFactory.sendParam(14, value2 >> 2 & 1);
                CanbusFactory.sendParam(16, value4 >> 5 & 1);
                CanbusFactory.sendParam(65, value4 >> 4 & 1);

                boolean auto = false;
                boolean dual = false;
                boolean sync = false;
                // Byte 6 selects the mode flags: 3 sets dual, 5 sets auto and dual, 6 sets auto,
                // and 12 sets sync and dual. Any other value clears all three, and the raw byte
                // also goes to parameter 77.
                switch (value6 & 255) {
                    case 3:
                        dual = true;
                        break;
                    case 5:
                        auto = true;
                        dual = true;
                        break;
                    case 6:
                        auto = true;
                        break;
                    case 12:
                        sync = true;
                        dual = true;
                        break;
                }
                CanbusFactory.sendParam(18, sync ? 1 : 0);
                CanbusFactory.sendParam(19, auto ? 1 : 0);
                CanbusFactory.sendParam(20, dual ? 1 : 0);
                CanbusFactory.sendParam(77, value6 & 255);
                CanbusFactory.sendParam(21, value7 & 255);

                // When this persisted property is true, the two temperature bytes are swapped
                // before they are reported.
                boolean tempReverseFlag = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (tempReverseFlag) {
                    i = temp1;
                    temp1 = temp2;
                    temp2 = i;
                }
                // 254 and 255 are reported as the special values -2 and -3
                i = temp1 & 255;
                if (i == 254) {
                    CanbusFactory.sendParam(27, -2);
                } else if (i == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    // Other values are reported unsigned; for example, a byte of 0x20 gives 32.
                    CanbusFactory.sendParam(27, i);
                }

                i = temp2 & 255;
                if (i == 254) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (i == 255) {
                    CanbusFactory.sendParam(28, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(28, i);
                    return;
                }
            }
            case 97: {
                int[] values = new int[1];
                // Byte 3 is split into bit 7, bits 6 to 4, bits 3 to 1 and bit 0; bit 7 is sent
                // through the array form of sendParams.
                values[0] = (frame[offset + 3] >> 7) & 1;
                CanbusFactory.sendParams(109, values);
                CanbusFactory.sendParam(110, (frame[offset + 3] >> 4) & 7);
                CanbusFactory.sendParam(111, (frame[offset + 3] >> 1) & 7);
                CanbusFactory.sendParam(112, (frame[offset + 3] >> 0) & 1);
                CanbusFactory.sendParam(113, (frame[offset + 4] >> 7) & 1);
                return;
            }
            case 166: {
                // These bytes are passed signed and unmasked. Byte 6 is not read, and byte 8
                // supplies bit 3 and its low three bits separately.
                CanbusFactory.sendParam(99, frame[offset + 2]);
                CanbusFactory.sendParam(100, frame[offset + 3]);
                CanbusFactory.sendParam(101, frame[offset + 4]);
                CanbusFactory.sendParam(103, frame[offset + 5]);

                CanbusFactory.sendParam(102, frame[offset + 7]);
                int[] values = new int[1];
                values[0] = frame[offset + 8] >> 3 & 1;
                CanbusFactory.sendParams(104, values);
                CanbusFactory.sendParam(105, 7 & (frame[offset + 8] >> 0));
                CanbusFactory.sendParam(106, frame[offset + 9]);
                return;
            }
            case 240: {
                // The len - 2 bytes starting at offset + 2 become the name, decoded with the
                // platform default charset; len is treated as counting from offset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, len - 2));
                return;
            }
            default:
                return;
        }
    }

    @Override
    public ModuleData queryState(int stateCode, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int what, int mask) {
        // Answers slots 0 to 113; mask is not read.
        if (what >= 0 && what < 114) {
            ModuleCallbackList.sendInts(request, what, CanBusState.slotValues[what]);
        }
    }

    /**
     * Runs on event 1; after it, the next frame 34 is measured from a level of 0 on both channels.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            ParamModule2.this.levelOne = 0;
            ParamModule2.this.levelTwo = 0;
        }
    };

    @Override
    public void onRelease() {
        // Removes the resetTask registration made in onInit.
        ChannelTable.EventBus.unregister(this.resetTask);
    }
}
