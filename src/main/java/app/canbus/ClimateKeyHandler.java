/*
 * Turns incoming CAN frames into key events, climate-panel updates, numbered parameter values, a
 * steering angle and display text, and forwards outgoing commands to the MCU. parseFrame switches
 * on the frame's type byte at idx and reads data from idx+2 onward. Key frames look their code up
 * in a two-column table, send a press on state 1 and later send a release for the row remembered
 * at press time. Climate frame 37 compares four bytes with cached values held in CommandPackets
 * fields and writes the new values back there. onInit registers a start task with the event bus,
 * and onRelease unregisters it and cancels the repeat task, so the two calls are meant to come in
 * pairs.
 */
package app.canbus;

import android.os.SystemProperties;

import app.bus.BusBuffer;
import app.bus.CanResult;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.mcu.CommandSender;
import app.protocol.CanProtocol;
import app.registry.ModeState;

public class ClimateKeyHandler extends BaseModule {
    /**
     * Unsigned key code from the latest type-33 frame, in the range 0..255.
     */
    public int lastCode = 0;
    // Pairs of {CAN key code, system key code}
    public int[][] codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{9, 13}, new int[]{10, 18}};
    /**
     * Row of codeTable whose key is still pressed, or 255 once its release has been sent, so a
     * second release frame sends nothing. It starts at 0, so a release frame that arrives before
     * any press releases row 0's key, 7.
     */
    public int codeIndex;
    /**
     * Unsigned key code from the latest type-34 frame.
     */
    public int wheelCode = 0;
    /**
     * Row of wheelCodeTable whose key is still pressed, or 255 after its release; it works like
     * codeIndex.
     */
    public int tableIndex;
    // Pairs of {CAN key code, system key code}
    public int[][] wheelCodeTable = new int[][]{new int[]{1, 0}, new int[]{3, 12}, new int[]{4, 18}, new int[]{6, 2}, new int[]{14, 8}, new int[]{15, 7}, new int[]{17, 3}, new int[]{18, 4}, new int[]{20, 13}};

    @Override
    public void onInit() {
        // onRelease unregisters this same task object.
        EventBus.bus.register(CommandPackets.repeatStartTask, 1);
        this.settings.priority = 1;
        this.settings.autoStart = 1;
        this.settings.keepAlive = 0;
        // Only these two source values change hidden and packages; any other value leaves them as
        // they were before.
        switch (CanBusState.lastSource) {
            case 7209414:
                this.settings.hidden = 0;
                this.settings.packages = null;
                break;
            case 7274950:
                this.settings.hidden = 1;
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                break;
        }
    }

    @Override
    public void sendValues(int cmd, int[] ai, float[] af, String[] as) {
        switch (cmd) {
            case 0:
                CommandSender.sendMcuData(227, 128, 2, ai[0], ai[1]);
                break;
            case 1:
                CommandSender.sendMcuData(227, 224, 2, ai[0], ai[1]);
                break;
            case 2:
                CommandSender.sendMcuData(227, 144, 1, ai[0]);
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer disp, int id, int arg) {
        // Only ids 0..101 are answered with their slot values; any other id gets no reply.
        if (id >= 0 && id < 102) {
            CanProtocol.sendInts(disp, id, CanBusState.slotValues[id]);
        }

    }

    @Override
    public CanResult queryState(int cmd, int[] ai, float[] af, String[] as) {
        // Every query gets null.
        return null;
    }

    @Override
    public void parseFrame(byte[] array, int idx, int len) {
        // Frame bytes are signed in Java, so each value is masked with 255 to get 0..255 before it
        // is compared.
        switch (array[idx]) {
            case 33: {
                int code = array[idx + 2];
                int codeState = array[idx + 3];
                this.lastCode = code & 255;
                // Index of the matching table entry, or the table length when none matches
                int i = 0;
                for (; i < this.codeTable.length; i++) {
                    if (this.lastCode == this.codeTable[i][0]) {
                        if (this.lastCode != 0) {
                            this.codeIndex = i;
                        }
                        break;
                    }
                }
                // Code 9 does not use its table row to send a key. It still sets codeIndex to row
                // 4, and a release frame for code 9 takes the else branch below. That row
                // therefore stays pending until a release frame for another code sends key 13's
                // release.
                if (this.lastCode != 9) {
                    // State 1 is a press; a code with no table row sends nothing.
                    if ((codeState & 255) == 1) {
                        if (i < this.codeTable.length) {
                            CanbusKeys.sendKey(this.codeTable[i][1], 0);
                        }
                        break;
                    } else if ((codeState & 255) == 0 && this.codeIndex < this.codeTable.length && codeIndex != 255) {
                        CanbusKeys.sendKey(this.codeTable[this.codeIndex][1], 1);
                        codeIndex = 255;
                    }
                    break;
                } else if ((codeState & 255) == 1) {
                    int phone = ModeState.phoneState;
                    // Phone state 3 or 5 selects key 26 and any other state selects key 18. Each
                    // is sent as an immediate press and release, because this branch has no
                    // tracked release.
                    if (phone == 3 || phone == 5) {
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                    } else {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                    }
                }
                break;
            }
            case 34: {
                int code = array[idx + 2];
                int codeState = array[idx + 3];
                // Same press and release scheme as type 33, without a special code. Example: code
                // 17 matches row 6, so a press sends key 3.
                this.wheelCode = code & 255;
                // Index of the matching table entry, or the table length when none matches
                int i = 0;
                for (; i < this.wheelCodeTable.length; i++) {
                    if (this.wheelCode == this.wheelCodeTable[i][0]) {
                        if (this.wheelCode != 0) {
                            this.tableIndex = i;
                        }
                        break;
                    }
                }
                if ((codeState & 255) == 1) {
                    if (i < this.wheelCodeTable.length) {
                        CanbusKeys.sendKey(this.wheelCodeTable[i][1], 0);
                    }
                } else if ((codeState & 255) == 0 && this.tableIndex < this.wheelCodeTable.length && tableIndex != 255) {
                    CanbusKeys.sendKey(this.wheelCodeTable[this.tableIndex][1], 1);
                    tableIndex = 255;
                }
                break;
            }
            case 35: {
                // Bits 7, 6, 5, 4, 1 and 0 go to parameters 10, 11, 12, 53, 16 and 15; bits 3 and
                // 2 are not read. The byte is signed, but each shift is masked to a single bit.
                int state = array[idx + 2];
                CanbusFactory.sendParam(10, state >> 7 & 1);
                CanbusFactory.sendParam(11, state >> 6 & 1);
                CanbusFactory.sendParam(12, state >> 5 & 1);
                CanbusFactory.sendParam(53, state >> 4 & 1);
                CanbusFactory.sendParam(16, state >> 1 & 1);
                CanbusFactory.sendParam(15, state >> 0 & 1);
                int fan = array[idx + 3];
                // Fan byte mapping: 0 sets feet; 1 sets feet and wind; 2 sets wind; 3 sets auto
                // and wind; 4 sets auto. Any other value, including bytes above 127, which are
                // negative here, leaves all three flags at 0. Parameter 77 still gets the masked
                // raw byte.
                int auto = 0, feet = 0, wind = 0;
                if (fan != 0) {
                    if (fan == 1) {
                        feet = 1;
                        wind = 1;
                    } else if (fan == 2) {
                        wind = 1;
                    } else if (fan == 3) {
                        auto = 1;
                        wind = 1;
                    } else if (fan == 4) {
                        auto = 1;
                    }
                } else {
                    feet = 1;
                }

                CanbusFactory.sendParam(18, auto);
                CanbusFactory.sendParam(19, feet);
                CanbusFactory.sendParam(20, wind);
                CanbusFactory.sendParam(77, fan & 255);
                CanbusFactory.sendParam(21, array[idx + 4] & 255);
                int left = array[idx + 5] & 255;
                int right = array[idx + 6] & 255;
                // When this system property is true, the left and right source bytes are swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    left = array[idx + 6] & 255;
                    right = array[idx + 5] & 255;
                }
                // Temperature byte mapping: 0 sends -2, 254 sends -1, 255 sends -3, and any other
                // value is sent as it is. The right side below uses the same mapping on parameter
                // 28.
                if (left != 0) {
                    if (left != 254) {
                        if (left != 255) {
                            CanbusFactory.sendParam(27, left);
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (right != 0) {
                    if (right != 254) {
                        if (right != 255) {
                            CanbusFactory.sendParam(28, right);
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                break;
            }
            case 36: {
                AirControl.setFanLevel(CommandPackets.applyLightStatesPlaceholder(array[idx + 2] & 255));
                AirControl.setAirFlow(CommandPackets.encodeDirection(array[idx + 3] & 255));
                AirControl.setRearLevel(CommandPackets.encodeDirection(array[idx + 4] & 255));
                AirControl.setAcLevel(CommandPackets.applyLightStatesPlaceholder(array[idx + 5] & 255));
                break;
            }
            case 37: {
                // Any frame with all four bytes at 0 clears the blank state. A change from the
                // cached values sets blank state 1 and starts countdownTask with countdownK at 4,
                // but only while muteState is 0. The cache is overwritten afterwards on every
                // frame, so the next frame is compared with this one.
                int a = array[idx + 2] & 255;
                int b = array[idx + 3] & 255;
                int c = array[idx + 4] & 255;
                int d = array[idx + 5] & 255;
                if (a == 0 && b == 0 && c == 0 && d == 0) {
                    AirControl.setBlankState(0);
                } else if ((CommandPackets.defaultLevelG != a) || (CommandPackets.defaultLevelH != b) || (CommandPackets.defaultLevelI != c) || (CommandPackets.defaultLevelJ != d)) {
                    if (SourceState.muteState == 0) {
                        AirControl.setBlankState(1);
                        CommandPackets.countdownK = 4;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                }

                CommandPackets.defaultLevelG = a;
                CommandPackets.defaultLevelH = b;
                CommandPackets.defaultLevelI = c;
                CommandPackets.defaultLevelJ = d;
                AirControl.setTempLeft(CommandPackets.applyLightStatesPlaceholder(array[idx + 2] & 255));
                AirControl.setTempRight(CommandPackets.encodeDirection(array[idx + 3] & 255));
                AirControl.setSeatLeft(CommandPackets.encodeDirection(array[idx + 4] & 255));
                AirControl.setSeatRight(CommandPackets.applyLightStatesPlaceholder(array[idx + 5] & 255));
                break;
            }
            case 40: {
                int state = array[idx + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds parameter 1 and which feeds
                // parameter 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, state >> 6 & 1);
                    CanbusFactory.sendParam(2, state >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, state >> 7 & 1);
                    CanbusFactory.sendParam(2, state >> 6 & 1);
                }

                CanbusFactory.sendParam(4, state >> 5 & 1);
                CanbusFactory.sendParam(3, state >> 4 & 1);
                CanbusFactory.sendParam(5, state >> 3 & 1);
                break;
            }
            case 48: {
                byte aa = array[idx + 2];
                // Byte idx+3 is passed before byte idx+2. Both are passed signed, together with
                // fixed arguments.
                CanbusFactory.sendSteerAngleDelta(array[idx + 3], aa, 7784, false, 5943);
                break;
            }
            case 64: {
                // Parameter 98 goes through the int-array overload; the others send a single int.
                CanbusFactory.sendParam(98, new int[]{array[idx + 2] >> 5 & 1});
                CanbusFactory.sendParam(99, array[idx + 2] >> 3 & 3);
                CanbusFactory.sendParam(100, array[idx + 2] >> 2 & 1);
                CanbusFactory.sendParam(101, array[idx + 2] >> 0 & 3);
                break;
            }
            case 125:
                // Only subtype 1 is handled. It passes bits 3 and 4 of the next byte, and the
                // whole byte goes to the widget slots.
                if ((array[idx + 2] & 255) == 1) {
                    CommandPackets.applyLightStates(array[idx + 3] >> 3 & 1, array[idx + 3] >> 4 & 1, 0);
                    CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, array[idx + 3] & 255}, null, null);
                }
                break;
            case 127: {
                // The text runs from idx+2 for len-2 bytes and is decoded with the platform
                // default charset. len counts from the type byte, so len must be at least 2 and
                // must stay within the array, or the constructor throws.
                String text = new String(array, idx + 2, len - 2);
                CanbusFactory.setDisplayName(text);
                break;
            }
        }

    }

    @Override
    public void onRelease() {
        // Undoes the onInit registration and stops the repeat task if it is scheduled.
        EventBus.bus.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.cancel(CommandPackets.repeatTask);
    }
}
