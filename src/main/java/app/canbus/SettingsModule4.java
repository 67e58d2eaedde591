/*
 * Translates one vehicle bus protocol into app events and MCU writes. parseFrame dispatches each
 * frame on its first byte and reads its payload from the third byte on, forwarding keys, setting
 * bits, radar levels, steering and a display name. Setting changes flow the other way:
 * onSwitchCommand compares a requested on/off state with the matching slotValues entry and calls
 * sendSetting, which writes a six-byte frame and then a zeroed one. onInit queues a clock runnable
 * that onRelease dequeues, so the two must be called as a pair. CanKey and selectedIndex carry a
 * held key from its press frame to its release frame.
 */
package app.canbus;

import android.text.format.Time;
import app.canbus2.BusSender;
import app.canbus2.BusState;
import app.ToolkitApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import module.bt.DataBt;
import module.canbus.analysis.Type1Xp1Data;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.DataMain;
import util.ModuleCallbackList;

public class SettingsModule4 extends BaseModule {

    // Pairs of key value received in frame 32 and the key code to send for it.
    public int[][] KeyCanKeyTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 12}, {6, 18}, {7, 2}, {8, 26}, {9, 0}, {10, 1},
            {11, 6}, {12, 24}, {13, 54}, {14, 5}, {15, 63}, {16, 18}, {17, 2}, {18, 62}, {20, 13}
    };

    /**
     * Unsigned key byte of the latest frame 32, stored even when the code has no row in the table.
     */
    public int CanKey = 0;
    /**
     * Table row of the key last pressed, with 255 marking none; it is reset to 255 after each
     * state 0 frame, so a second release in a row sends nothing.
     */
    public int selectedIndex = 255;

    public Runnable m_TimeRunnable = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Example for March 2024: the first data byte is 2024 & 255 = 232. The second is (2024
            // >> 8 & 15) | (3 << 4) = 7 | 48 = 55, because Time.month counts from 0 and gets 1
            // added. Day, hour and minute follow unchanged, then a zero.
            byte yearByte = (byte) now.year;
            // Low byte of the year, then the year's high nibble packed with the month.
            ToolkitDev.writeMcu(227, 130, 6, yearByte & 255, now.year >> 8 & 15 | (byte) (now.month + 1) << 4 & 240, (byte) now.monthDay, (byte) now.hour, (byte) now.minute, 0);
        }
    };

    public SettingsModule4() {
    }

    @Override
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.canbusMode = 1;
        config.airMode = 1;
        config.settingsMode = 1;
        config.displayMode = 0;
        config.settingIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // Paired with removeFromQueueJ in onRelease, which is given this same m_TimeRunnable
        // instance.
        CanbusFactory.addToQueueJ(this.m_TimeRunnable);
    }

    @Override
    public ModuleObject get(int command, int[] ints, float[] floats, String[] strings) {
        // Returns null for every command, so callers never get a data object from this module.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int slot, int mask) {
        // Only slots 0 to 105 are read from slotValues; any other slot is ignored without updating
        // the callback.
        if (slot >= 0 && slot < 106) {
            ModuleCallbackList.update(callback, slot, CanBusState.slotValues[slot]);
        }

    }

    @Override
    public void parseFrame(byte[] frame, int start, int length) {
        // Rejects a null buffer, a negative start, and a length that is zero or runs past the end.
        // After this, each case checks its own minimum length before reading from start + 2
        // onward; the byte at start + 1 is never read.
        if (frame == null || start < 0 || length < 1 || length > frame.length - start) {
            return;
        }

        // The type byte is masked to 0 to 255 so values above 127 compare as unsigned; unlisted
        // types fall through without effect.
        switch (frame[start] & 255) {
            case 32: {
                if (length < 4) {
                    break;
                }

                // Byte 2 is the key code and byte 3 its state. State 1 sends the mapped code with
                // 0, state 0 sends the remembered key's code with 1, and any other state sends
                // nothing.
                byte modeByte = frame[start + 2];
                byte stateByte = frame[start + 3];
                this.CanKey = modeByte & 255;
                int index = 0;

                // Single-pass search: index ends at KeyCanKeyTable.length when the code is not listed.
                // selectedIndex then keeps its earlier value.
                while (true) {
                    if (index < this.KeyCanKeyTable.length) {
                        if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                            ++index;
                            continue;
                        }

                        if (this.CanKey != 0) {
                            this.selectedIndex = index;
                        }
                    }

                    // Key 5 bypasses the table send path. On state 1 it sends both events of code
                    // 12, or of code 26 when DataBt.sPhoneState is 3, 4 or 5, within this one
                    // frame.
                    if (this.CanKey == 5) {
                        if ((stateByte & 255) == 1) {
                            if (DataBt.sPhoneState != 3 && DataBt.sPhoneState != 4 && DataBt.sPhoneState != 5) {
                                BusSender.sendKeyEvent(12, 0);
                                BusSender.sendKeyEvent(12, 1);
                            } else {
                                BusSender.sendKeyEvent(26, 0);
                                BusSender.sendKeyEvent(26, 1);
                            }
                        }
                    } else {
                        // Example: key 3 with state 1 finds row 2, stores selectedIndex 2 and
                        // sends 4 with 0. A later frame with key 0 and state 0 finds no row, keeps
                        // 2, sends 4 with 1 and resets to 255. So the release works even when its
                        // frame carries an unlisted key.
                        int state = stateByte & 255;
                        if (state != 1) {
                            if (state == 0) {
                                int last = this.selectedIndex;
                                if (last < this.KeyCanKeyTable.length && last != 255) {
                                    BusSender.sendKeyEvent(this.KeyCanKeyTable[last][1], 1);
                                }

                                this.selectedIndex = 255;
                            }
                        } else if (index < this.KeyCanKeyTable.length) {
                            // Uses the row found in this frame rather than selectedIndex, so a
                            // state 1 frame with an unlisted key sends nothing.
                            BusSender.sendKeyEvent(this.KeyCanKeyTable[index][1], 0);
                        }
                    }
                    break;
                }
                break;
            }
            case 33: {
                if (length < 6) {
                    break;
                }

                int flags1 = frame[start + 2] & 255;
                int flags2 = frame[start + 3] & 255;
                int value1 = frame[start + 4] & 255;
                int value2 = frame[start + 5] & 255;
                // Flags1 bits 7, 6, 5, 4, 1 and 0 go to params 10, 11, 12, 68, 65 and 16, while
                // bits 3 and 2 are not read. Params 10, 11, 12, 65 and 16 are the slot numbers
                // onSwitchCommand checks for ids 33, 34, 38, 36 and 37.
                CanbusFactory.sendParam(10, flags1 >> 7 & 1);
                CanbusFactory.sendParam(11, flags1 >> 6 & 1);
                CanbusFactory.sendParam(12, flags1 >> 5 & 1);
                CanbusFactory.sendParam(68, flags1 >> 4 & 1);
                CanbusFactory.sendParam(65, flags1 >> 1 & 1);
                CanbusFactory.sendParam(16, flags1 & 1);
                CanbusFactory.sendParam(18, flags2 >> 7 & 1);
                CanbusFactory.sendParam(19, flags2 >> 6 & 1);
                CanbusFactory.sendParam(20, flags2 >> 5 & 1);
                // The low nibble is passed as a 0 to 15 value, not a single bit. For example,
                // flags2 = 0xA3 gives params 18 = 1, 19 = 0, 20 = 1 and 21 = 3; bit 4 is not read.
                CanbusFactory.sendParam(21, flags2 & 15);
                // Bytes 4 and 5 are passed whole as unsigned 0 to 255 values.
                CanbusFactory.sendParam(27, value1);
                CanbusFactory.sendParam(28, value2);
                break;
            }
            case 34:
                if (length < 6) {
                    break;
                }

                // Bytes 2 to 5 go in order to radarRl, radarRml, radarRmr and radarRr, each
                // converted by CarGetRadarDistance. In this module only frame 35 calls
                // HandlerMain.radar to show or hide the display.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(frame[start + 2]));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(frame[start + 3]));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(frame[start + 4]));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(frame[start + 5]));
                break;
            case 35: {
                if (length < 6) {
                    break;
                }

                int level1 = frame[start + 2] & 255;
                int level2 = frame[start + 3] & 255;
                int level3 = frame[start + 4] & 255;
                int level4 = frame[start + 5] & 255;
                // All four levels at zero hides the radar display. Otherwise it pops up only when a
                // level differs from the previous frame and DataMain.sHostBackcar is 0.
                if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                    HandlerMain.radar(0);
                } else if ((BusState.RadarFl != level1 || BusState.RadarFml != level2 || BusState.RadarFmr != level3 || BusState.RadarFr != level4) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    // Every detected change sets radarnum back to 4 and posts countdownTask again.
                    BusState.radarnum = 4;
                    BusSender.postTask(BusState.countdownTask);
                }

                // The raw levels are saved only after the comparison above, so the next frame is
                // compared with this one. They are saved unconverted, so the change test works on
                // raw bytes, not on distances.
                BusState.RadarFl = level1;
                BusState.RadarFml = level2;
                BusState.RadarFmr = level3;
                BusState.RadarFr = level4;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(frame[start + 2]));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(frame[start + 3]));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(frame[start + 4]));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(frame[start + 5]));
                break;
            }
            case 36: {
                if (length < 3) {
                    break;
                }

                int flags = frame[start + 2] & 255;
                // A nonzero reverseFlag swaps the targets of bits 7 and 6 between params 2 and 1.
                // Bits 5, 4, 3 and 2 map the same either way, and bits 1 and 0 are not read.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, flags >> 7 & 1);
                    CanbusFactory.sendParam(1, flags >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, flags >> 6 & 1);
                    CanbusFactory.sendParam(1, flags >> 7 & 1);
                }

                CanbusFactory.sendParam(4, flags >> 5 & 1);
                CanbusFactory.sendParam(3, flags >> 4 & 1);
                CanbusFactory.sendParam(0, flags >> 2 & 1);
                CanbusFactory.sendParam(5, flags >> 3 & 1);
                break;
            }
            case 41:
                if (length < 4) {
                    break;
                }

                // Bytes 2 and 3 are passed unsigned as the first two arguments, with fixed values
                // for the rest.
                CanbusFactory.sendSteerAngleDelta(frame[start + 2] & 255, frame[start + 3] & 255, 32768, false, 8874);
                break;
            case 48:
                if (length < 2) {
                    break;
                }

                // Decodes bytes 2 to the end with the platform default charset; a length of 2
                // yields an empty name.
                CanbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
                break;
            case 65:
                if (length < 10) {
                    break;
                }

                // Bytes 2 to 9 map in order onto params 98 to 105, each unsigned.
                CanbusFactory.sendParam(98, frame[start + 2] & 255);
                CanbusFactory.sendParam(99, frame[start + 3] & 255);
                CanbusFactory.sendParam(100, frame[start + 4] & 255);
                CanbusFactory.sendParam(101, frame[start + 5] & 255);
                CanbusFactory.sendParam(102, frame[start + 6] & 255);
                CanbusFactory.sendParam(103, frame[start + 7] & 255);
                CanbusFactory.sendParam(104, frame[start + 8] & 255);
                CanbusFactory.sendParam(105, frame[start + 9] & 255);
                break;
            case 125:
                // Only sub-type 1 with a status byte is handled. The shifts act on a sign-extended
                // byte, but masking with 1 still picks bits 3 and 4; the widget update sends the
                // status masked to 0 to 255.
                if (length >= 4 && (frame[start + 2] & 255) == 1) {
                    byte status = frame[start + 3];
                    BusState.applyLightStates(status >> 3 & 1, status >> 4 & 1, 0);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, frame[start + 3] & 255}, null, null);
                }
        }

    }

    @Override
    public void cmd(int command, int[] values, float[] floats, String[] strings) {
        // Command 0 writes three values with code 198, command 1 writes two with code 144, and
        // command 2 writes six with code 199. Any other command, a null array or a too-short array
        // sends nothing, and extra elements are ignored.
        if (command != 0) {
            if (command != 1) {
                if (command == 2 && values != null && values.length >= 6) {
                    ToolkitDev.writeMcu(227, 199, 6, values[0], values[1], values[2], values[3], values[4], values[5]);
                }
            } else if (values != null && values.length >= 2) {
                ToolkitDev.writeMcu(227, 144, 2, values[0], values[1]);
            }
        } else if (values != null && values.length >= 3) {
            ToolkitDev.writeMcu(227, 198, 3, values[0], values[1], values[2]);
        }

    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.m_TimeRunnable);
    }

    @Override
    public void onSwitchCommand(int[] values) {
        // values[0] selects the setting and values[1] the requested state. A null array, an array
        // shorter than two, or an id without a branch returns without sending.
        if (values != null) {
            if (values.length < 2) {
                return;
            }

            int command = values[0];
            int[] states;
            byte requested;
            if (command != 33) {
                if (command != 34) {
                    if (command != 36) {
                        if (command != 37) {
                            if (command != 38) {
                                if (command != 39) {
                                    if (command != 41) {
                                        if (command != 42) {
                                            return;
                                        }

                                        if (values[1] != 0) {
                                            this.sendSetting(2, 4);
                                        } else {
                                            this.sendSetting(1, 4);
                                        }

                                        return;
                                    }

                                    // Id 41 sends 2 for a nonzero request and 1 for zero, in byte
                                    // 3, without checking slotValues. Id 42 above does the same in
                                    // byte 4.
                                    if (values[1] != 0) {
                                        this.sendSetting(2, 3);
                                    } else {
                                        this.sendSetting(1, 3);
                                    }

                                    return;
                                }

                                // For id 39, values[1] is an action code rather than a state: -2
                                // sends 1 and -1 sends 2 in byte 1, and any other value sends
                                // nothing.
                                command = values[1];
                                if (command != -2) {
                                    if (command != -1) {
                                        return;
                                    }

                                    this.sendSetting(2, 1);
                                    return;
                                }

                                this.sendSetting(1, 1);
                                return;
                            }

                            states = CanBusState.slotValues;
                            if (values[1] == 0) {
                                requested = 0;
                            } else {
                                requested = 1;
                            }

                            // The XOR is 1 only when the slot holds 0 or 1 and differs from the
                            // request, so nothing is sent if the setting already matches or if the
                            // slot holds another value. Example: slotValues[12] = 0 and values[1]
                            // = 5 give requested 1, and 0 ^ 1 = 1, so 8 is sent in byte 0.
                            if ((states[12] ^ requested) == 1) {
                                this.sendSetting(8, 0);
                                return;
                            }

                            return;
                        }

                        states = CanBusState.slotValues;
                        if (values[1] == 0) {
                            requested = 0;
                        } else {
                            requested = 1;
                        }

                        // Id 37 checks slot 16 and sends 1 in byte 0.
                        if ((states[16] ^ requested) == 1) {
                            this.sendSetting(1, 0);
                            return;
                        }

                        return;
                    }

                    states = CanBusState.slotValues;
                    if (values[1] == 0) {
                        requested = 0;
                    } else {
                        requested = 1;
                    }

                    // Id 36 checks slot 65 and sends 16 in byte 0.
                    if ((states[65] ^ requested) == 1) {
                        this.sendSetting(16, 0);
                        return;
                    }

                    return;
                }

                states = CanBusState.slotValues;
                if (values[1] == 0) {
                    requested = 0;
                } else {
                    requested = 1;
                }

                // Id 34 checks slot 11 and sends 2 in byte 0.
                if ((states[11] ^ requested) == 1) {
                    this.sendSetting(2, 0);
                    return;
                }

                return;
            }

            states = CanBusState.slotValues;
            if (values[1] == 0) {
                requested = 0;
            } else {
                requested = 1;
            }

            // Id 33 checks slot 10 and sends 128 in byte 0. Ids 33, 34, 36, 37 and 38 thus each
            // set a different single bit of byte 0.
            if ((states[10] ^ requested) == 1) {
                this.sendSetting(128, 0);
                return;
            }

        }
    }

    // Sends the value in the given slot, then clears all slots after 50 ms.
    public final void sendSetting(int value, int slot) {
        // slot is a position among the six data bytes, 0 to 5; any other slot skips the first
        // write and sends only the zero frame. Example: sendSetting(16, 0) sends 16, 0, 0, 0, 0, 0
        // and then six zeros. The code -57 has the same low eight bits as 199, the code that cmd
        // uses for command 2.
        if (slot == 0) {
            ToolkitDev.writeMcu(227, -57, 6, value, 0, 0, 0, 0, 0);
        } else if (slot == 1) {
            ToolkitDev.writeMcu(227, -57, 6, 0, value, 0, 0, 0, 0);
        } else if (slot == 2) {
            ToolkitDev.writeMcu(227, -57, 6, 0, 0, value, 0, 0, 0);
        } else if (slot == 3) {
            ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, value, 0, 0);
        } else if (slot == 4) {
            ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, value, 0);
        } else if (slot == 5) {
            ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, 0, value);
        }

        ToolkitApp.threadSleep(50L);
        // The zero frame is written even when slot was out of range and nothing else was sent.
        ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, 0, 0);
    }
}
