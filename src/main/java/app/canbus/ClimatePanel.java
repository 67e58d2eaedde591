/*
 * Decodes level, status, key, climate, door and text frames through parseFrame, which dispatches
 * on the first byte and reads the payload from offset + 2. Key frames either go through keyTable
 * to BusSender press and release calls, repeat a key by a count, or pick a numbered preset through
 * selectLevel, whose action depends on SourceState.currentSource. Climate frames are unpacked into
 * CanbusFactory parameters, and outside temperature goes to AirControl. onInit registers
 * tempRunnable as a timer along with a listener, and onRelease removes both, so the same
 * tempRunnable instance must be kept between the two calls.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbuslib.BusBuffer;
import app.canbuslib.CanResult;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.message.CommandSender;
import app.mode.ModeState;
import app.service.CanProtocol;
import app.dvd.TimeState;

public class ClimatePanel extends BaseModule {

    /**
     * Set only for keys that reach the keyTable lookup; preset, track and repeat keys leave it
     * unchanged.
     */
    public int lastKey = 0;
    /**
     * Each row maps a bus key code to a BusSender key code; the scan stops at the first matching
     * row.
     */
    public int[][] keyTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 18}, {8, 13}, {18, 29}, {20, 2},
            {32, 49}, {33, 40}, {34, 41}, {35, 42}, {36, 43}, {37, 44}, {38, 45}, {39, 46},
            {40, 47}, {41, 48}, {42, 50}, {43, 51}, {49, 9}, {50, 1}, {51, 13}, {52, 1},
            {53, 58}, {54, 18}, {55, 62}, {56, 11}, {57, 24}, {58, 54}, {59, 0}, {60, 67},
            {61, 68}, {62, 65}, {63, 25}, {64, 29}, {65, 8}, {66, 7}, {67, 30}, {68, 31},
            {69, 6}, {70, 5}, {71, 2}, {72, 16}
    };
    /**
     * Row of the key currently held, with 255 meaning none; it starts at 0 because it has no
     * initializer.
     */
    public int selectedIndex;
    /**
     * Timer task that sends one of two fixed commands for sourceValue 0 or 1 and nothing for any
     * other value.
     */
    public Runnable tempRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (SourceState.sourceValue == 0) {
                CommandSender.sendMcuData(227, 198, 2, 162, 0);
            } else if (SourceState.sourceValue == 1) {
                CommandSender.sendMcuData(227, 198, 2, 162, 2);
            }
        }
    };

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset] & 255) {
            case 20:
                // Integer scaling to a percentage: 128 gives 12800 / 255 = 50, and 255 gives 100.
                AirControl.setLevelPercent((data[offset + 2] & 255) * 100 / 255);
                return;
            case 23:
                // Parameter 100 gets bit 7 wrapped in a one-element array, while 101 gets the low
                // four bits of the same byte; byte offset + 3 is not read.
                int[] bits = new int[1];
                bits[0] = (data[offset + 2] >> 7) & 1;
                CanbusFactory.sendParam(100, bits);
                CanbusFactory.sendParam(101, (data[offset + 2] >> 0) & 15);
                CanbusFactory.sendParam(102, data[offset + 4] & 255);
                CanbusFactory.sendParam(103, data[offset + 5] & 255);
                CanbusFactory.sendParam(104, data[offset + 6] & 255);
                CanbusFactory.sendParam(105, data[offset + 7] & 255);
                return;
            case 32:
                int key = data[offset + 2] & 255;
                int down = data[offset + 3] & 255;
                // Keys 32 to 41 are presets that act on press only and pass 0 to 9 to selectLevel,
                // so pressing key 35 selects level 3.
                switch (key) {
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        if (down == 1) {
                            selectLevel(key - 32);
                            return;
                        }
                        return;
                    // Keys 42 and 43 act on press by source: source 2 goes to the mode handler, 12
                    // and 13 send a byte command, and any other source does nothing.
                    case 42:
                        if (down == 1) {
                            int source = SourceState.currentSource;
                            if (source == 2) {
                                ModeState.modeHandler.handleCommand(13);
                                return;
                            } else if (source == 12 || source == 13) {
                                sendByteCommand(198, 161, 23);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    case 43:
                        if (down == 1) {
                            int source = SourceState.currentSource;
                            if (source == 2) {
                                ModeState.modeHandler.handleCommand(14);
                                return;
                            } else if (source == 12 || source == 13) {
                                sendByteCommand(198, 161, 24);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    default:
                        switch (key) {
                            case 65:
                                // For keys 65 to 68 the state byte is a repeat count, not a press
                                // flag: 3 sends three presses and then one release, and 0 sends
                                // only the release.
                                for (int n = 0; n < (down & 255); n++) {
                                    BusSender.sendKey(8, 0);
                                }
                                BusSender.sendKey(8, 1);
                                return;
                            case 66:
                                for (int n = 0; n < (down & 255); n++) {
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                                return;
                            case 67:
                                for (int n = 0; n < (down & 255); n++) {
                                    BusSender.sendKey(30, 0);
                                }
                                BusSender.sendKey(30, 1);
                                return;
                            case 68:
                                for (int n = 0; n < (down & 255); n++) {
                                    BusSender.sendKey(31, 0);
                                }
                                BusSender.sendKey(31, 1);
                                return;
                            default:
                                this.lastKey = key;
                                // index ends on the matching row or at keyTable.length for an
                                // unknown key, and key 0 never updates selectedIndex.
                                int index = 0;
                                while (true) {
                                    if (index >= this.keyTable.length) {
                                        break;
                                    } else if (key == this.keyTable[index][0]) {
                                        if (key != 0) {
                                            this.selectedIndex = index;
                                        }
                                        break;
                                    } else {
                                        index++;
                                    }
                                }
                                if (down == 1) {
                                    if (index < this.keyTable.length) {
                                        BusSender.sendKey(this.keyTable[index][1], 0);
                                        return;
                                    }
                                    return;
                                } else if (down == 0) {
                                    // Release sends the remembered row whatever this frame's key
                                    // is, then marks nothing as held so a repeated release is
                                    // silent.
                                    if (this.selectedIndex < this.keyTable.length && this.selectedIndex != 255) {
                                        BusSender.sendKey(this.keyTable[this.selectedIndex][1], 1);
                                    }
                                    this.selectedIndex = 255;
                                    return;
                                } else {
                                    return;
                                }
                        }
                }
            case 33:
                int status = data[offset + 2] & 255;
                int fanInfo = data[offset + 3] & 255;
                int leftTemp = data[offset + 4] & 255;
                int rightTemp = data[offset + 5] & 255;
                int extra = data[offset + 6] & 255;
                CanbusFactory.sendParam(10, (status >> 7) & 1);
                CanbusFactory.sendParam(11, (status >> 6) & 1);
                CanbusFactory.sendParam(12, (status >> 5) & 1);
                // Bits 4, 1 and 0 of the status byte are not reported here.
                CanbusFactory.sendParam(13, (status >> 3) & 1);
                CanbusFactory.sendParam(14, (status >> 2) & 1);
                CanbusFactory.sendParam(18, (fanInfo >> 7) & 1);
                CanbusFactory.sendParam(19, (fanInfo >> 6) & 1);
                CanbusFactory.sendParam(20, (fanInfo >> 5) & 1);
                CanbusFactory.sendParam(21, fanInfo & 15);
                // A persisted system property swaps the left and right temperature bytes before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 5] & 255;
                    rightTemp = data[offset + 4] & 255;
                }
                // 0 maps to -2 and 255 to -3. Otherwise bit 0 of the extra byte picks the scale,
                // so a byte of 44 is sent as 440 when the bit is set and as 220 when it is clear.
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else if (((extra >> 0) & 1) != 0) {
                    CanbusFactory.sendParam(27, leftTemp * 10);
                } else {
                    CanbusFactory.sendParam(27, leftTemp * 5);
                }
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else if (((extra >> 0) & 1) != 0) {
                    CanbusFactory.sendParam(28, rightTemp * 10);
                } else {
                    CanbusFactory.sendParam(28, rightTemp * 5);
                }
                CanbusFactory.sendParam(15, (extra >> 7) & 1);
                CanbusFactory.sendParam(16, (extra >> 6) & 1);
                CanbusFactory.sendParam(53, (extra >> 3) & 1);
                CanbusFactory.sendParam(37, (extra >> 0) & 1);
                // Byte offset + 8 holds four 2-bit fields, each 0 to 3, lowest bits first, for
                // parameters 29 to 32; parameter 29 gets its value wrapped in an array.
                int[] levels = new int[1];
                levels[0] = (data[offset + 8] >> 0) & 3;
                CanbusFactory.sendParam(29, levels);
                CanbusFactory.sendParam(30, (data[offset + 8] >> 2) & 3);
                CanbusFactory.sendParam(31, (data[offset + 8] >> 4) & 3);
                CanbusFactory.sendParam(32, (data[offset + 8] >> 6) & 3);
                int outsideTemp = data[offset + 7] & 255;
                // 0 and 255 both reset the outside temperature. A byte of 40 becomes 40 * 10 + 600
                // = 1000 with a high flag bit ORed in when slot 37 or the temperature property is
                // 1, and 40 * 5 + 605 = 805 otherwise.
                if (outsideTemp == 255 || outsideTemp == 0) {
                    AirControl.resetOutsideTemp(0);
                    return;
                } else if (CanBusState.slotValues[37] == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    int tempValue = ((outsideTemp * 10) + 600) | 268435456;
                    AirControl.setOutsideTemp(tempValue & -1 & -1);
                    return;
                } else {
                    AirControl.setOutsideTemp((outsideTemp * 5) + 605);
                    return;
                }
            case 36:
                int doors = data[offset + 2] & 255;
                // A reverseFlag of 1 sends bit 7 to parameter 1 and bit 6 to parameter 2, and any
                // other value swaps them.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                // Bits 7 and 6 of the second payload byte go to the indicator update, and bit 5
                // becomes parameter 99.
                CanbusState.updateIndicators((data[offset + 3] >> 7) & 1, (data[offset + 3] >> 6) & 1, 0);
                CanbusFactory.sendParam(99, (data[offset + 3] >> 5) & 1);
                return;
            case 48:
                // The rest of the frame becomes text in the default charset; a len below 2 makes
                // the String constructor throw.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int type, int flags) {
        // Types 0 to 99 are answered from slotValues, and any other type sends nothing.
        if (type >= 0 && type < 100) {
            CanProtocol.sendInts(buffer, type, CanBusState.slotValues[type]);
        }
    }

    @Override
    public CanResult queryState(int type, int[] args, float[] vals, String[] strs) {
        return null;
    }

    @Override
    public void sendValues(int type, int[] args, float[] vals, String[] strs) {
        // Runs only when hasLength accepts args for 2. Type 0 forwards the first two values, type
        // 1 only the first, and other types nothing.
        if (hasLength(args, 2)) {
            switch (type) {
                case 0:
                    CommandSender.sendMcuData(227, 198, 2, args[0], args[1]);
                    return;
                case 1:
                    CommandSender.sendMcuData(227, 144, 1, args[0]);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.airSupport = 1;
        this.settings.timerSupport = 1;
        this.settings.extraSupport = 1;
        // onRelease removes the timer and listener added here, using the same references.
        EventBus.timers.add(this.tempRunnable, 1);
        EventBus.listeners.add(CanbusState.cbId, 1);
    }

    @Override
    public void onRelease() {
        EventBus.timers.remove(this.tempRunnable);
        EventBus.listeners.remove(CanbusState.cbId);
        BusSender.releaseState(CanbusState.stateId);
    }

    public void selectLevel(int level) {
        // Sources 8 and 9 forward the level unchanged, and source 4 uses level - 1, so level 0
        // does nothing there. Source 1 accepts only levels 1 to 6. Source 2 sends
        // handleCommand(level + 2), and sources 12 and 13 send byte level + 13, so level 3 gives
        // command 5 or byte 16.
        int source = SourceState.currentSource;
        if (source == 8 || source == 9) {
            AirControl.sendSourceCommand(37, source, 8, level);
        } else if (source == 4 && level > 0) {
            TimeState.timeModule.selectIndex(level - 1);
        } else if (source == 1 && level > 0 && level < 7) {
            app.radio2.RadioCommands.setRdsMode(level);
        } else if (source == 2) {
            switch (level) {
                case 0:
                    ModeState.modeHandler.handleCommand(2);
                    return;
                case 1:
                    ModeState.modeHandler.handleCommand(3);
                    return;
                case 2:
                    ModeState.modeHandler.handleCommand(4);
                    return;
                case 3:
                    ModeState.modeHandler.handleCommand(5);
                    return;
                case 4:
                    ModeState.modeHandler.handleCommand(6);
                    return;
                case 5:
                    ModeState.modeHandler.handleCommand(7);
                    return;
                case 6:
                    ModeState.modeHandler.handleCommand(8);
                    return;
                case 7:
                    ModeState.modeHandler.handleCommand(9);
                    return;
                case 8:
                    ModeState.modeHandler.handleCommand(10);
                    return;
                case 9:
                    ModeState.modeHandler.handleCommand(11);
                    return;
                default:
                    return;
            }
        } else if (source == 12 || source == 13) {
            switch (level) {
                case 0:
                    sendByteCommand(198, 161, 13);
                    return;
                case 1:
                    sendByteCommand(198, 161, 14);
                    return;
                case 2:
                    sendByteCommand(198, 161, 15);
                    return;
                case 3:
                    sendByteCommand(198, 161, 16);
                    return;
                case 4:
                    sendByteCommand(198, 161, 17);
                    return;
                case 5:
                    sendByteCommand(198, 161, 18);
                    return;
                case 6:
                    sendByteCommand(198, 161, 19);
                    return;
                case 7:
                    sendByteCommand(198, 161, 20);
                    return;
                case 8:
                    sendByteCommand(198, 161, 21);
                    return;
                case 9:
                    sendByteCommand(198, 161, 22);
                    return;
                default:
                    return;
            }
        }
    }

    // Values are narrowed to signed bytes before sending.
    public final void sendByteCommand(int cmd, int sub, int value) {
        // For example, 198 is sent as -58 and 161 as -95.
        CommandSender.sendMcuData(227, (byte) cmd, 2, (byte) sub, (byte) value);
    }
}
