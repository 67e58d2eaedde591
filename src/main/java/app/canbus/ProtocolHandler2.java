/*
 * Decodes incoming bus frames by their type byte into key events, parameter updates, control
 * levels and light states, and sends a two-value outbound command for module 0. parseFrame is the
 * entry point for received data. Seat and light frames look their code up in a table and call
 * setKey with 0 when state 1 arrives; when state 0 arrives they call setKey with 1, using the row
 * remembered in a slot field. A state-0 frame therefore depends on an earlier state-1 frame having
 * set that slot. onInit registers a repeating task and onRelease unregisters it.
 */
package app.canbus;

import android.os.SystemProperties;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;

public class ProtocolHandler2 extends BaseModule {
    public int statusWord;

    @Override
    public void onInit() {
        // Keeps the upper 16 bits of lastSource; for example 0x00050003 gives 5.
        statusWord = (CanBusState.lastSource >> 16) & 0xFFFF;
        // The same task object is unregistered in onRelease, so the two calls stay paired.
        ChannelTable.EventBus.register(CommandPackets.repeatStartTask, 1);

        // The fields are written through an alias of this.settings, so they change the module's
        // own settings object.
        ModuleConfig settings1 = this.settings;
        settings1.listener = null;
        settings1.mode = 1;
        settings1.priority = 1;
        settings1.timeout = 0;
        settings1.flags = 0;
    }

    @Override
    public void onRelease() {
        ChannelTable.EventBus.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.sendState(CommandPackets.repeatTask);
    }

    @Override
    public ModuleData queryState(int module, int[] data, float[] floats, String[] extra) {
        // Always returns null, so this module answers no state query.
        return null;
    }

    @Override
    public void sendValues(int module, int[] params, float[] floats, String[] extra) {
        // Only module 0 is handled, and only when hasMinLength accepts params with 2. The first
        // two values follow the three fixed arguments.
        if (module == 0 && CanbusFactory.hasMinLength(params, 2)) {
            SerialDeviceSetup.sendMcuData(227, 149, 2, params[0], params[1]);
        }
    }

    @Override
    public void registerCallbackWithMask(Request listener, int module, int flags) {
        // Keeps module within 0..97 before it indexes slotValues; other module numbers get no
        // callback.
        if (module >= 0 && module < 98) {
            ModuleCallbackList.sendInts(listener, module, CanBusState.slotValues[module]);
        }

    }
    public int seatMode = 0;
    /**
     * Each row maps a seat code in column 0 to a key code in column 1, so code 3 gives key 4.
     * Codes 4 and 8 are handled by their own branches, so their rows only set seatSlot.
     */
    public int[][] seatModeTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, 
        {5, 18}, {6, 12}, {7, 2}, {8, 13}
    };
    /**
     * Row index saved when state 1 arrives and reset to 255 after state 0; before any frame it
     * holds Java's default of 0.
     */
    public int seatSlot;

    // data[start] is the frame type, the payload starts at start + 2; a slot of 255 means no key is held
    @Override
    public void parseFrame(byte[] data, int start, int len) {
        switch(data[start]) {
            case 32:
                this.seatMode = data[start + 2] & 255;
                int idx = 0;

                // Linear search; when no row matches, idx ends at 8, so code 9 selects no key.
                while(idx < this.seatModeTable.length && this.seatModeTable[idx][0] != this.seatMode) {
                    ++idx;
                }

                // Code 0 does not overwrite the slot, so a state-0 frame carrying code 0 still
                // reaches the row saved by the earlier state-1 frame.
                if (this.seatMode != 0 && idx < this.seatModeTable.length) {
                    this.seatSlot = idx;
                }

                switch(this.seatMode) {
                    case 4:
                        if ((data[start + 3] & 255) == 1) {
                            // With state 1, both setKey calls go out together: key 26 when
                            // phoneState is 3, 4 or 5, otherwise key 3. State 0 does nothing here.
                            if (BtState.phoneState == 3 || BtState.phoneState == 4 || BtState.phoneState == 5) {
                                CanbusKeys.setKey(26, 0);
                                CanbusKeys.setKey(26, 1);
                            } else {
                                CanbusKeys.setKey(3, 0);
                                CanbusKeys.setKey(3, 1);
                            }
                        }
                        break;
                    case 8:
                        if ((data[start + 3] & 255) == 1) {
                            // Same pattern as code 4: key 18 only when phoneState is 4, otherwise
                            // key 13.
                            if (BtState.phoneState == 4) {
                                CanbusKeys.setKey(18, 0);
                                CanbusKeys.setKey(18, 1);
                            } else {
                                CanbusKeys.setKey(13, 0);
                                CanbusKeys.setKey(13, 1);
                            }
                        }
                        break;
                    default:
                        // State 1 uses the row just matched; state 0 uses the saved slot and then
                        // sets it to 255, so a second state-0 frame sends nothing. Other state
                        // values are ignored.
                        if ((data[start + 3] & 255) == 1) {
                            if (idx < this.seatModeTable.length) {
                                CanbusKeys.setKey(this.seatModeTable[idx][1], 0);
                            }
                        } else if ((data[start + 3] & 255) == 0) {
                            if (this.seatSlot < this.seatModeTable.length && this.seatSlot != 255) {
                                CanbusKeys.setKey(this.seatModeTable[this.seatSlot][1], 1);
                            }

                            this.seatSlot = 255;
                        }
                }
                break;
            case 33:
                int byte2 = data[start + 2] & 255;
                int byte3 = data[start + 3] & 255;
                int byte4 = data[start + 4] & 255;
                int byte5 = data[start + 5] & 255;
                int byte6 = data[start + 6] & 255;
                // Byte 2 is unpacked one bit per parameter, most significant bit first; 0xA0 sends
                // 1 to parameters 10 and 12 and 0 to the other six.
                CanbusFactory.sendParam(10, byte2 >> 7 & 1);
                CanbusFactory.sendParam(11, byte2 >> 6 & 1);
                CanbusFactory.sendParam(12, byte2 >> 5 & 1);
                CanbusFactory.sendParam(13, byte2 >> 4 & 1);
                CanbusFactory.sendParam(26, byte2 >> 3 & 1);
                CanbusFactory.sendParam(14, byte2 >> 2 & 1);
                CanbusFactory.sendParam(65, byte2 >> 1 & 1);
                CanbusFactory.sendParam(16, byte2 >> 0 & 1);
                CanbusFactory.sendParam(18, byte3 >> 7 & 1);
                CanbusFactory.sendParam(19, byte3 >> 6 & 1);
                CanbusFactory.sendParam(20, byte3 >> 5 & 1);
                // The low nibble of byte 3 is sent as a value from 0 to 15.
                CanbusFactory.sendParam(21, byte3 & 15);
                // When this boolean system property is true, bytes 4 and 5 trade places between
                // parameters 27 and 28; an unset property reads as false.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, byte5 & 255);
                    CanbusFactory.sendParam(28, byte4 & 255);
                } else {
                    CanbusFactory.sendParam(27, byte4 & 255);
                    CanbusFactory.sendParam(28, byte5 & 255);
                }

                // Two 2-bit fields, bits 5-4 and bits 1-0; byte 6 = 0x21 sends 2 and 1.
                CanbusFactory.sendParam(29, byte6 >> 4 & 3);
                CanbusFactory.sendParam(30, byte6 >> 0 & 3);
                break;
            case 34:
                // Frames of this type are dropped unless CanBusState.isEnabled() is true.
                if (CanBusState.isEnabled()) {
                    MainControl.setLevel1(CommandPackets.previousIndex(data[start + 2] & 255));
                    MainControl.setLevel2(CommandPackets.previousIndex(data[start + 3] & 255));
                    MainControl.setLevel3(CommandPackets.previousIndex(data[start + 4] & 255));
                    MainControl.setLevel4(CommandPackets.previousIndex(data[start + 5] & 255));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    int knob0 = data[start + 2] & 255;
                    int knob1 = data[start + 3] & 255;
                    int knob2 = data[start + 4] & 255;
                    int knob3 = data[start + 5] & 255;
                    // All four zero sets linked to 0. Otherwise linked goes to 1 and a countdown
                    // of 4 starts, but only when some byte differs from the last frame and
                    // powerMode is 0.
                    if (knob0 == 0 && knob1 == 0 && knob2 == 0 && knob3 == 0) {
                        MainControl.setLinked(0);
                    } else if (CommandPackets.defaultLevelG != knob0 || CommandPackets.defaultLevelH != knob1 || CommandPackets.defaultLevelI != knob2 || CommandPackets.defaultLevelJ != knob3) {
                        if (DataState.powerMode == 0) {
                            MainControl.setLinked(1);
                            CommandPackets.countdownK = 4;
                            CanbusKeys.startCountdown(CommandPackets.countdownTask);
                        }
                    }

                    // The values are stored after the comparison, so the next frame is compared
                    // with this one.
                    CommandPackets.defaultLevelG = knob0;
                    CommandPackets.defaultLevelH = knob1;
                    CommandPackets.defaultLevelI = knob2;
                    CommandPackets.defaultLevelJ = knob3;
                    MainControl.setZone1(CommandPackets.previousIndex(data[start + 2] & 255));
                    MainControl.setZone2(CommandPackets.previousIndex(data[start + 3] & 255));
                    MainControl.setZone3(CommandPackets.previousIndex(data[start + 4] & 255));
                    MainControl.setZone4(CommandPackets.previousIndex(data[start + 5] & 255));
                }
                break;
            case 38:
                // Bytes 2 and 3 are passed raw, so they keep their signed byte values.
                CanbusFactory.sendSteerAngleSigned16(data[start + 2], data[start + 3], false, 780);
                break;
            case 48:
                // Decodes the len - 2 bytes after the type byte and the following byte, using the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, start + 2, len - 2));
                break;
            case 65:
                if (data[start + 2] == 1) {
                    byte flags = data[start + 3];
                    CanbusFactory.sendParam(5, flags >> 4 & 1);
                    CanbusFactory.sendParam(4, flags >> 3 & 1);
                    CanbusFactory.sendParam(3, flags >> 2 & 1);
                    // A nonzero reverseFlag swaps bits 0 and 1 between parameters 1 and 2.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, flags >> 0 & 1);
                        CanbusFactory.sendParam(2, flags >> 1 & 1);
                    } else {
                        CanbusFactory.sendParam(1, flags >> 1 & 1);
                        CanbusFactory.sendParam(2, flags >> 0 & 1);
                    }
                }
                break;
            case 80:
                byte byte1 = data[start + 2];
                byte keyState = data[start + 3];
                // Uses the same table-and-slot logic as the seat frame, without special codes; a
                // code that matches no row, such as 12, sends no key on state 1.
                lightMode = byte1 & 255;

                idx = 0;

                while(idx < this.lightModeTable.length && this.lightModeTable[idx][0] != this.lightMode) {
                    ++idx;
                }

                if (this.lightMode != 0 && idx < this.lightModeTable.length) {
                    this.lightSlot = idx;
                }

                if ((keyState & 255) == 1) {
                    if (idx < this.lightModeTable.length) {
                        CanbusKeys.setKey(this.lightModeTable[idx][1], 0);
                    }
                } else if ((keyState & 255) == 0) {
                    if (this.lightSlot < this.lightModeTable.length && this.lightSlot != 255) {
                        CanbusKeys.setKey(this.lightModeTable[this.lightSlot][1], 1);
                    }

                    this.lightSlot = 255;
                }
                break;
            case 125:
                // Only sub-type 1 is handled. Bits 3 and 4 of byte 3 go to applyLightStates, then
                // the whole byte goes to the widget slots as the second int after 11.
                if ((data[start + 2] & 255) == 1) {
                    byte lightFlags = data[start + 3];
                    int isRight = lightFlags >> 3 & 1;
                    int isLeft = lightFlags >> 4 & 1;
                    CommandPackets.applyLightStates(isRight, isLeft, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, data[start + 3] & 255}, null, null);
                }
        }

    }

    public int lightMode = 0;
    /**
     * Codes are ascending but sparse; key 18 is shared by codes 13 and 41.
     */
    public int[][] lightModeTable = {
        {1, 25}, {2, 54}, {3, 6}, {4, 5},
        {5, 21}, {6, 67}, {7, 68}, {8, 55}, {9, 12}, 
        {10, 1}, {11, 29}, {13, 18}, {14, 26},
        {16, 7}, {17, 8}, {18, 31}, {19, 30}, {33, 40},
        {34, 41}, {35, 42}, {36, 43}, {37, 44},
        {38, 45}, {39, 38}, {40, 64}, {41, 18}, {42, 13},
        {43, 4}, {44, 3}
    };
    /**
     * Plays the same role for light frames as seatSlot does for seat frames, including the 255
     * reset.
     */
    public int lightSlot;
}
