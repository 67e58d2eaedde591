/*
 * Decodes a family of bus frames by their first byte into climate, key, steering, light and widget
 * updates, and turns app requests into outgoing bus commands. parseFrame handles command 29 and 30
 * (climate levels and temperatures), 39 (15 band values), 41 (steering angle), 48 (display name),
 * 50 (a light bit), 125 (sub-commands) and 32 to 36 (keys and packed parameters). Volume set
 * through sendValues is stored in tagLogger. After a start event, tickTask resends the sync flag a
 * few times and, when the flag is 1, reapplies the stored volume.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbuslib.BusBuffer;
import app.canbuslib.CanResult;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.context.AirControl;
import app.context.EventBus;
import app.settings.MainController;
import app.context.SourceState;
import app.sender.CommandSender;
import app.util.CanProtocol;
import app.util.TraceLog;

public class SettingsControl extends BaseModule {
    /**
     * Last value of bit 3 of command-50 byte 2, shared by all instances and starting at 0.
     */
    public static int lightMode = 0;
    public static int volumeLevel = 1;
    public int countdown;
    public int currentValue;
    public int[][] presetTable;
    public int presetIndex;
    public TraceLog tagLogger;
    public final int fixedLevel = 1;
    /**
     * Last accepted entry per slot and per band; each element stays null until
     * CanbusFactory.sendCommand first returns true for it.
     */
    public int[][] slotSettings = new int[5][];
    public int[][] bandSettings = new int[15][];
    /**
     * Set by sub-command 8 of command 125. Once it is set, command 41 frames are dropped, and
     * nothing in this class sets it back to false.
     */
    public boolean ignoreInput = false;
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.post(SettingsControl.this.tickTask);
            SettingsControl.this.countdown = 5;
        }
    };
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            SettingsControl settingsControl = SettingsControl.this;
            // Starting from 5, runs see 4, 3, 2 and 1 and each resends the sync flag; the run that
            // reaches 0 removes the task and leaves countdown at 6.
            settingsControl.countdown = settingsControl.countdown - 1;
            if (SettingsControl.this.countdown > 0) {
                CommandSender.send(227, 129, 1, SourceState.syncFlag);
                // When the sync flag is 1, the volume stored in tagLogger is pushed again through
                // setVolume.
                if (SourceState.syncFlag == 1) {
                    SettingsControl.applyVolume(SettingsControl.this, SettingsControl.this.tagLogger.read(1, 1));
                }
            } else {
                BusSender.remove(SettingsControl.this.tickTask);
                SettingsControl.this.countdown = 6;
            }
        }
    };

    /**
     * Codes 129 to 136 can match because the key byte is masked to 0..255. Codes 131 and 133 both
     * give key 3, and 132 and 134 both give key 4.
     */
    public SettingsControl() {
        // Pairs of {bus key code, system key code}
        this.presetTable = new int[][]{
            {1, 7}, {2, 8}, {3, 33}, {4, 32}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {11, 15}, {19, 34},
            {20, 35}, {21, 6}, {22, 29}, {129, 7}, {130, 8}, {131, 3}, {132, 4}, {133, 3}, {134, 4}, {135, 0}, {136, 2}
        };
        this.currentValue = 0;
        // tagLogger is keyed by the class's simple name; setVolume and tickTask use its entry 1
        // for the stored volume.
        this.tagLogger = new TraceLog(getClass().getSimpleName(), 32);
    }

    @Override
    public void onInit() {
        EventBus.startListeners.add(this.startTask, 1);
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.typeFlag = 1;
        moduleConfig.levelFlag = 0;
        moduleConfig.stateFlag = 0;
        moduleConfig.orderFlag = 0;
        moduleConfig.modeFlag = 0;
        moduleConfig.styleFlag = 0;
        moduleConfig.layoutFlag = 0;
    }

    /**
     * Code 0 needs params[0] and params[1]: 57 sets the volume, and any other params[0] is
     * forwarded with params[1]. Codes 8, 9 and 10 send that command with value 0; other codes are
     * ignored.
     */
    @Override
    public void sendValues(int code, int[] params, float[] values, String[] strings) {
        if (code != 0) {
            switch (code) {
                case 8:
                    sendCommand(8, 0);
                    break;
                case 9:
                    sendCommand(9, 0);
                    break;
                case 10:
                    sendCommand(10, 0);
                    break;
            }
        } else if (params[0] == 57) {
            setVolume(params[1]);
        } else {
            CommandSender.send(227, 131, 2, params[0], params[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset];
        if (command != 29) {
            if (command == 30) {
                AirControl.setFrontLeftTemp(CanbusState.convertValue(data[offset + 2] & 255));
                AirControl.setFrontRightTemp(CanbusState.convertValue(data[offset + 3] & 255));
                AirControl.setRearLeftTemp(CanbusState.convertValue(data[offset + 4] & 255));
                AirControl.setRearRightTemp(CanbusState.convertValue(data[offset + 5] & 255));
            } else if (command == 39) {
                // Byte 2 becomes the top byte of all 15 values, and band b reads bytes offset+3+2b
                // and offset+4+2b, so the frame needs bytes up to offset+32. Example: byte 2 = 1
                // and band 0 bytes 0x00 0x0A give {0, 0x0100000A}.
                int high = (data[offset + 2] & 255) << 24;
                for (int band = 0; band < 15; band++) {
                    int position = (band * 2) + offset;
                    int[] entry = new int[]{band, high | ((data[position + 3] & 255) << 8) | (data[position + 4] & 255)};
                    // sendCommand gets the previous entry for the band, and only a true result
                    // lets the new entry replace it.
                    if (CanbusFactory.sendCommand(105, entry, this.bandSettings[band])) {
                        this.bandSettings[band] = entry;
                    }
                }
            } else if (command == 41) {
                if (this.ignoreInput) {
                    return;
                }
                CanbusFactory.sendSteerAngleSigned12(data[offset + 2] & 255, data[offset + 3] & 255, false, 500);
            } else if (command != 48) {
                if (command == 50) {
                    // Only a change of bit 3 acts. Example: byte 0x08 gives 1; with the 360 camera
                    // enabled, screen option 131072 is switched on, otherwise setArmBackCar(1) is
                    // called.
                    int bit = (data[offset + 2] >> 3) & 1;
                    if (lightMode != bit) {
                        lightMode = bit;
                        if (CanbusFactory.isCamera360Enabled()) {
                            if (lightMode == 1) {
                                MainController.getInstance().updateScreenOption(131072, true);
                            } else {
                                MainController.getInstance().updateScreenOption(131072, false);
                            }
                        } else if (lightMode == 1) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                } else if (command != 125) {
                    switch (command) {
                        case 32:
                            // Key event: look the key code up and press or release the mapped key
                            this.currentValue = data[offset + 2] & 255;
                            int index = 0;
                            int[][] table;
                            while (true) {
                                table = this.presetTable;
                                if (index >= table.length) {
                                    break;
                                }
                                if (this.currentValue == table[index][0]) {
                                    int value = this.currentValue;
                                    if (value != 0) {
                                        this.presetIndex = index;
                                    }
                                    break;
                                } else {
                                    index++;
                                }
                            }
                            // State 1 presses the matched key. State 0 releases the key of the
                            // remembered row and resets presetIndex to 255. Other states are
                            // ignored, and an unmatched code presses nothing.
                            int state = data[offset + 3] & 255;
                            if (state == 1) {
                                if (index < table.length) {
                                    BusSender.sendKey(table[index][1], 0);
                                    return;
                                }
                                return;
                            } else if (state != 0) {
                                return;
                            } else {
                                int lastIndex = this.presetIndex;
                                if (lastIndex < table.length && lastIndex != 255) {
                                    BusSender.sendKey(table[lastIndex][1], 1);
                                }
                                this.presetIndex = 255;
                                return;
                            }
                        case 33:
                            // Byte 8 supplies the top byte for params 98 and 100 but not for 99,
                            // and param 100 is sent as a one-element array. Example: bytes 2 and 3
                            // = 0x01 0x2C with byte 8 = 0 give param 98 = 300.
                            int highByte = (data[offset + 8] & 255) << 24;
                            CanbusFactory.sendParam(98, highByte | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                            CanbusFactory.sendParam(99, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                            int[] packed = new int[1];
                            packed[0] = highByte | ((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255);
                            CanbusFactory.sendParam(100, packed);
                            return;
                        case 34:
                            int unitHigh = (data[offset + 2] & 255) << 24;
                            int unitValue = ((data[offset + 3] & 255) << 8) | (data[offset + 4] & 255);
                            // 0xFFFF (65535) is sent as 0; param 104 carries byte 2 alone.
                            if (unitValue == 65535) {
                                unitValue = 0;
                            }
                            CanbusFactory.sendParam(101, unitHigh | unitValue);
                            CanbusFactory.sendParam(104, data[offset + 2] & 255);
                            return;
                        case 35:
                            // Param 102 follows the same 0xFFFF-to-0 rule. Slot s then reads bytes
                            // offset+5+2s and offset+6+2s, up to offset+14, each with byte 2 as
                            // its top byte.
                            int slotHigh = (data[offset + 2] & 255) << 24;
                            int slotValue = ((data[offset + 3] & 255) << 8) | (data[offset + 4] & 255);
                            if (slotValue == 65535) {
                                slotValue = 0;
                            }
                            CanbusFactory.sendParam(102, slotHigh | slotValue);
                            int slot = 0;
                            while (slot < 5) {
                                int position = (slot * 2) + offset;
                                int[] entry = new int[2];
                                entry[0] = slot;
                                entry[1] = slotHigh | ((data[position + 5] & 255) << 8) | (data[position + 6] & 255);
                                if (CanbusFactory.sendCommand(103, entry, this.slotSettings[slot])) {
                                    this.slotSettings[slot] = entry;
                                }
                                slot++;
                            }
                            return;
                        case 36:
                            // Bits 7 and 6 feed params 2 and 1, swapped when
                            // CanBusState.reverseFlag is nonzero; bits 5, 4 and 3 feed params 4, 3
                            // and 5. Example: 0x80 with reverseFlag 0 sets param 2 to 1 and the
                            // rest to 0.
                            int flags = data[offset + 2] & 255;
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
                            return;
                    }
                } else {
                    // Byte 2 selects the sub-command; 1, 3, 4, 6 and 8 are handled and the others
                    // are ignored.
                    int subCommand = data[offset + 2] & 255;
                    if (subCommand != 1) {
                        if (subCommand == 6) {
                            // Sub-command 6 broadcasts three widget events under 1049: {12, bit 6
                            // of byte 3}, {3, bit 0 of byte 3} and {4, the low four bits of byte
                            // 4}.
                            byte flags = data[offset + 3];
                            int[] event = new int[2];
                            event[0] = 12;
                            event[1] = (flags >> 6) & 1;
                            CanProtocol.broadcast(CanBusState.widgetSlots, 1049, event, null, null);
                            CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{3, (flags >> 0) & 1}, null, null);
                            CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{4, (data[offset + 4] >> 0) & 15}, null, null);
                        } else if (subCommand == 8) {
                            // Bytes 3 and 4 are passed signed, with true and 540, unlike command
                            // 41, which passes them masked.
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                            this.ignoreInput = true;
                        } else if (subCommand != 3) {
                            if (subCommand == 4) {
                                // Bytes 6 and 7 are little-endian, and the 65280 mask drops sign
                                // bits from the shifted byte 7. Example: 0x64 0x00 is 100,
                                // broadcast as 10.
                                CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{5, (((data[offset + 7] << 8) & 65280) | (data[offset + 6] & 255)) / 10}, null, null);
                            }
                        } else {
                            // Little-endian bytes 3 and 4 are divided by 100, truncating. Example:
                            // 0x10 0x27 is 10000, so 100 goes to param 1031 and to the widget.
                            int scaled = (((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)) / 100;
                            CanbusFactory.sendParam(1031, scaled);
                            CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{1, scaled}, null, null);
                        }
                    } else {
                        // Bits 3 and 4 of byte 3 go to setTurnLights, or to setTurnLightsAlt when
                        // the property is nonzero; the whole byte is then broadcast as widget
                        // event 11.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CanbusState.setTurnLights((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        } else {
                            CanbusState.setTurnLightsAlt((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        }
                        CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                    }
                }
            } else {
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            }
        } else {
            int first = data[offset + 2] & 255;
            int second = data[offset + 3] & 255;
            int third = data[offset + 4] & 255;
            int fourth = data[offset + 5] & 255;
            // All-zero levels hide the popup. Otherwise the popup is shown only when a level
            // differs from the stored one and the back-car state is 0. Example: stored {2, 2, 0,
            // 0} and new {3, 2, 0, 0} show it with a countdown of 4, while a repeat of the same
            // values does not repost displayTask.
            if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                AirControl.setPopupShown(0);
            } else if ((CanbusState.lastFrontLeft != first || CanbusState.lastFrontRight != second || CanbusState.lastRearLeft != third || CanbusState.lastRearRight != fourth) && SourceState.backCarState == 0) {
                // Values changed: show the popup for a while
                AirControl.setPopupShown(1);
                CanbusState.displayCountdown = 4;
                BusSender.post(CanbusState.displayTask);
            }
            // Stored after the comparison, whether or not the popup was shown, so the next frame
            // is compared with this one.
            CanbusState.lastFrontLeft = first;
            CanbusState.lastFrontRight = second;
            CanbusState.lastRearLeft = third;
            CanbusState.lastRearRight = fourth;
            AirControl.setFrontLeftLevel(CanbusState.convertValue(data[offset + 2] & 255));
            AirControl.setFrontRightLevel(CanbusState.convertValue(data[offset + 3] & 255));
            AirControl.setRearLeftLevel(CanbusState.convertValue(data[offset + 4] & 255));
            AirControl.setRearRightLevel(CanbusState.convertValue(data[offset + 5] & 255));
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer busBuffer, int index, int flags) {
        // Indices outside 0 to 106 are ignored.
        if (index >= 0 && index < 107) {
            CanProtocol.update(busBuffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public void onRelease() {
        // Cancels tickTask as well, so a countdown in progress stops at release.
        EventBus.startListeners.remove(this.startTask);
        BusSender.remove(this.tickTask);
    }

    @Override
    public CanResult queryState(int code, int[] params, float[] values, String[] strings) {
        return null;
    }

    /**
     * Frame used by sendValues codes 8, 9 and 10; the command and value are each cast to a byte.
     */
    public final void sendCommand(int command, int value) {
        CommandSender.send(227, -125, 2, (byte) command, (byte) value);
    }

    /**
     * Sends the level as param 106 and as the 57 bus command, and records it in volumeLevel. It
     * writes the level to tagLogger entry 1 only when that entry differs, and tickTask reads it
     * back from there.
     */
    public final void setVolume(int level) {
        CanbusFactory.sendParam(106, level);
        volumeLevel = level;
        CommandSender.send(227, 131, 2, 57, level);
        if (this.tagLogger.read(1, 1) != volumeLevel) {
            this.tagLogger.write(1, volumeLevel);
        }
    }

    /**
     * Static accessors through which the anonymous tasks reach tagLogger and setVolume.
     */
    public static TraceLog getLogger(SettingsControl settingsControl) {
        return settingsControl.tagLogger;
    }

    public static void applyVolume(SettingsControl settingsControl, int level) {
        settingsControl.setVolume(level);
    }
}
