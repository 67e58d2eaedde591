/*
 * Connects one vehicle's CAN bus to the head unit in both directions. parseFrame reads incoming
 * frames whose type byte sits just after the start index, and republishes their fields through
 * CanbusFactory.sendParam, radar and handbrake handlers, key events, page jumps and phone actions.
 * Outgoing traffic goes through cmd, onSwitchCommand, sendCommand and sendParams, as MCU writes or
 * as checksummed frames written straight to the bus. onInit registers the periodic and event tasks
 * and onRelease removes them. The ACC-on task starts a short tick loop that reapplies
 * configureSource, while updateOnStarState keeps active and prevMode so it can switch apps and
 * later restore the previous one.
 */
package app.canbus;

import module.sound.EventSound;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.bt.DataBt;
import module.customer.DataCustomer;
import module.canbus.analysis.TypeWC2_Data;
import module.sound.HandlerSound;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import dev.EventReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import util.JumpPage;
import util.ToolkitPlatform;

public class VehicleControl extends BaseModule {
    /**
     * Last text sent as parameter 161. It is handed to sendStringParamTrue as the previous value
     * and is replaced only when that call returns true.
     */
    public String statusText = null;
    /**
     * Last text sent as parameter 159, kept in the same way as statusText.
     */
    public String ownerName = null;
    /**
     * Last text sent as parameter 160, kept in the same way as statusText.
     */
    public String ownerId = null;
    public int pending = 0;
    /**
     * Set to 1 by updateOnStarState when it takes over the screen, and back to 0 when the state
     * frame reports 0. The key handlers read it to choose between an MCU write and a plain mute.
     */
    public int active = 0;
    /**
     * App id saved when active becomes 1. It is restored on state 0 unless it was 12, the id this
     * class switches to.
     */
    public int prevMode = 0;
    /**
     * Rows of {incoming key code, outgoing key}; column 0 is matched and column 1 is sent. It
     * starts empty, so both key lookups in parseFrame find no row and send no mapped key until
     * rows are added.
     */
    public int[][] keyMap = new int[][]{};
    /**
     * Row index of the key last pressed in frame 33, or 255 when no press is pending release. It
     * is used to send the matching release later.
     */
    public int lastIndex = 255;
    /**
     * Raw key byte from the latest frame 33, compared against keyMap column 0.
     */
    public int lastKey;
    /**
     * Key byte from frame 17 with bit 7 forced on, so raw 3 becomes 131. That is why the switch in
     * parseFrame tests 131, 133 and 134.
     */
    public int keyCode;
    /**
     * 1 from the first press frame until a frame with a zero action byte arrives. This makes a
     * held key fire once instead of once per frame.
     */
    public int keyLatched = 0;
    public int flag = 0;
    /**
     * Row index of the key pressed in frame 17, or 255 when none is pending. It plays the same
     * role for frame 17 that lastIndex plays for frame 33.
     */
    public int pressedIndex = 255;
    public int tickA = 0;
    public int tickB = 0;
    public int tickC = 0;
    /**
     * Ticks left in the tickTask loop. startTask sets it to 5 and tickTask counts it down.
     */
    public int countdown = 0;

    // Maps a raw 0-255 value to a 0-10 level.
    public static int toLevel(int raw) {
        // The top three levels come from fixed thresholds rather than the linear formula. For
        // example, 226 and above give 10, 213 to 225 give 9, and 200 to 212 give 8.
        if (raw >= 226) {
            return 10;
        }
        if (raw >= 213) {
            return 9;
        }
        if (raw >= 200) {
            return 8;
        }
        // Below 200 the scale is linear with integer truncation. For example, 199 gives 1990 / 255
        // = 7, 100 gives 3, and 0 gives 0.
        return (raw * 10) / 255;
    }

    /**
     * Static bridge so the anonymous tickTask can call the instance method through an explicit
     * receiver.
     */
    public static void runConfigureSource(VehicleControl ctx) {
        ctx.configureSource();
    }

    /**
     * Static bridge used by modeTask to reach sendCommand.
     */
    public static void runSendCommand(VehicleControl ctx, int slot) {
        ctx.sendCommand(slot);
    }

    // Stores the byte sum of the frame in its last element and sends it.
    public static void sendWithChecksum(byte[] arr) {
        // Arrays of length 0 to 2 are neither changed nor written, so no checksum is stored and
        // nothing is sent.
        if (arr != null && arr.length > 2) {
            int sumLen = arr.length - 1;
            byte sum = arr[0];
            // The loop runs up to and including the last slot. Every caller in this class leaves 0
            // there, so the stored value is the sum of the bytes before it.
            for (int i = 1; i <= sumLen; i++) {
                sum = (byte) (sum + arr[i]);
            }
            // Example for {90, -91, 2, 61, 5, 1, 0}: 90 - 91 + 2 + 61 + 5 + 1 = 68, so 68 is
            // stored in the last slot before the frame is written.
            arr[sumLen] = (byte) (sum & 255);
            ToolkitDev.writeCanbusDirect(arr);
        }
    }

    @Override
    public void onSwitchCommand(int[] args) {
        // args[0] is the setting code and args[1] the requested value. Shorter or null input is
        // ignored.
        if (args == null || args.length < 2) {
            return;
        }
        // Codes 33 to 37 are toggles. A command is sent only when the requested on or off state
        // differs from the current slot value, because sendCommand reverses the vehicle's state
        // rather than setting it.
        switch (args[0]) {
            case 33:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendCommand(1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[10] == 1) {
                    sendCommand(1);
                    return;
                } else {
                    return;
                }
            case 34:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendCommand(2);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 1) {
                    sendCommand(2);
                    return;
                } else {
                    return;
                }
            case 35:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[36] == 0) {
                        sendCommand(4);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[36] == 1) {
                    sendCommand(4);
                    return;
                } else {
                    return;
                }
            case 36:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendCommand(5);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[65] == 1) {
                    sendCommand(5);
                    return;
                } else {
                    return;
                }
            case 37:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendCommand(6);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[16] == 1) {
                    sendCommand(6);
                    return;
                } else {
                    return;
                }
            case 38:
                // Unlike the toggles above, only 1 or exactly 0 count here. Any other value sends
                // nothing.
                if (args[1] == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendCommand(7);
                        return;
                    }
                    return;
                } else if (args[1] == 0 && CanBusState.slotValues[12] == 1) {
                    sendCommand(7);
                    return;
                } else {
                    return;
                }
            case 39:
                // Direction setting: -1 sends command 11 and any other value sends 12.
                if (args[1] == -1) {
                    sendCommand(11);
                    return;
                } else {
                    sendCommand(12);
                    return;
                }
            case 41:
                // Non-zero sends 13 and zero sends 14. Code 42 below does the same with 15 and 16.
                if (args[1] != 0) {
                    sendCommand(13);
                    return;
                } else {
                    sendCommand(14);
                    return;
                }
            case 42:
                if (args[1] != 0) {
                    sendCommand(15);
                    return;
                } else {
                    sendCommand(16);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onInit() {
        // Describes a single unnamed setting with a fixed range of 1, for the base class's
        // settings model.
        this.settings.labels = new String[]{""};
        this.settings.minValue = 1;
        this.settings.maxValue = 1;
        this.settings.step = 1;
        this.settings.defaultValue = 0;
        this.settings.visible = 1;
        // Same code list as the default branch of configureSource. It holds until configureSource
        // replaces it for the detected source.
        this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // The periodic query runs only on this platform variant, and onRelease removes it from the
        // queue again.
        if (ToolkitPlatform.isScreenPort()) {
            CanbusFactory.addToQueueJ(this.queryTask);
        }
        // The MCU air-key event drives modeTask, and ACC-on starts the tick loop through
        // startTask.
        EventReceiver.NE_MCUAIR.addNotify(this.modeTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        this.settings.supportsQuery = 1;
        // The display and volume feeds are wired only when CanBusState reports the bus enabled.
        // Radio frequency and band changes refresh the same display task.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(TypeWC2_Data.mCarDisNormal);
            EventSound.NE_VOL_SRC.addNotify(TypeWC2_Data.refreshVolume, 0);
            EventSound.NE_MUTE_SRC.addNotify(TypeWC2_Data.refreshVolume, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // Offers no queryable objects; every call returns null.
        return null;
    }

    @Override
    public void cmd(int code, int[] ia, float[] fa, String[] sa) {
        // Each case forwards integer arguments in an MCU frame that starts with 227. The second
        // value matches the number of data bytes that follow, and the third selects the vehicle
        // function. Cases with too few arguments do nothing.
        switch (code) {
            case 0:
                if (ia != null && ia.length > 0) {
                    // Only one argument is used here, so the second data byte is padded with 0.
                    ToolkitDev.writeMcu(227, 2, 42, ia[0], 0);
                }
                break;
            case 2:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 58, ia[0], ia[1]);
                }
                break;
            case 3:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 74, ia[0], ia[1]);
                }
                break;
            case 4:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 90, ia[0], ia[1]);
                }
                break;
            case 5:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 106, ia[0], ia[1]);
                }
                break;
            case 6:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 107, ia[0], ia[1]);
                }
                break;
            case 7:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 108, ia[0], ia[1]);
                }
                break;
            case 8:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 122, ia[0], ia[1]);
                }
                break;
            case 9:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 138, ia[0], ia[1]);
                }
                break;
            case 11:
                if (ia != null && ia.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 186, ia[0], ia[1]);
                }
                break;
            case 12:
                if (ia != null && ia.length > 0) {
                    // Parameter-list command: sendParams pads the given values with zeros up to 32
                    // data bytes after command 187.
                    sendParams(187, (byte) 32, ia);
                }
                break;
            case 13:
                if (ia != null && ia.length > 0) {
                    // Single-byte frame: the length value is 1 and only ia[0] follows the function
                    // byte.
                    ToolkitDev.writeMcu(227, 1, 202, ia[0]);
                }
                break;
            case 14:
                if (ia != null && ia.length > 1) {
                    // ia[0] is the on or off flag and ia[1] the slot. Values of ia[0] other than 0
                    // or 1 send neither the bus frame nor the MCU frame.
                    if (ia[0] == 1) {
                        sendWithChecksum(new byte[]{90, -91, 2, 61, (byte) ia[1], 1, 0});
                    } else if (ia[0] == 0) {
                        sendWithChecksum(new byte[]{90, -91, 2, 61, (byte) ia[1], 0, 0});
                    }
                    if (ia[0] == 1) {
                        ToolkitDev.writeMcu(227, 2, 61, ia[1], 1);
                    } else if (ia[0] == 0) {
                        ToolkitDev.writeMcu(227, 2, 61, ia[1], 0);
                    }
                }
                break;
            case 96:
                if (ia != null && ia.length > 0) {
                    // The first data byte is fixed at 1 and the caller supplies only the second.
                    ToolkitDev.writeMcu(227, 2, 154, 1, ia[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // The range check keeps updateCode inside the indexes this method reads from slotValues.
        // Out-of-range codes send no update.
        if (updateCode >= 0 && updateCode < 198) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void parseFrame(byte[] _data, int index, int length) {
        // Layout: _data[index + 1] is the frame type and the payload starts at index + 2. The
        // types are signed byte values, so -123 is 0x85 unsigned.
        byte data0 = _data[index + 1];
        if (data0 == -123) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            // Packed form used by many types: bit 8 comes from the first payload byte and the low
            // bits from the second. Example: data1 = 0x80 and data2 = 0x80 give (1 << 8) | 1 =
            // 257.
            CanbusFactory.sendParam(145, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            CanbusFactory.sendParam(146, ((data2 >> 6) & 1) | (((data1 >> 6) & 1) << 8));
            return;
        } else if (data0 == 65) {
            if (CanBusState.isEnabled()) {
                // Eight radar bytes, rear four then front four. Each is masked to 0-255 and scaled
                // to a 0-10 level by toLevel.
                HandlerMain.radarRl(toLevel(_data[index + 2] & 255));
                HandlerMain.radarRml(toLevel(_data[index + 3] & 255));
                HandlerMain.radarRmr(toLevel(_data[index + 4] & 255));
                HandlerMain.radarRr(toLevel(_data[index + 5] & 255));
                HandlerMain.radarFl(toLevel(_data[index + 6] & 255));
                HandlerMain.radarFml(toLevel(_data[index + 7] & 255));
                HandlerMain.radarFmr(toLevel(_data[index + 8] & 255));
                HandlerMain.radarFr(toLevel(_data[index + 9] & 255));
                return;
            }
            return;
        } else if (data0 == 117) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            CanbusFactory.sendParam(142, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            CanbusFactory.sendParam(143, (((data1 >> 6) & 1) << 8) | ((data2 >> 6) & 1));
            CanbusFactory.sendParam(144, ((data2 >> 5) & 1) | (((data1 >> 5) & 1) << 8));
            return;
        } else if (data0 == -62) {
            // String frames are ignored while isLocked is true. The string runs from index + 2 for
            // length - 2 bytes, so length counts the two bytes before it.
            if (!isLocked()) {
                updateOwnerId(_data, index + 2, length - 2);
            }
            return;
        } else if (data0 == -61) {
            if (!isLocked()) {
                updateStatusText(_data, index + 2, length - 2);
            }
            return;
        } else if (data0 == 17) {
            // Bit 1 of the first payload byte turns the radar display on or off.
            if (CanBusState.isEnabled()) {
                if ((_data[index + 2] & 2) != 0) {
                    CanbusFactory.setRadarState(1);
                } else {
                    CanbusFactory.setRadarState(0);
                }
            }
            // Bytes 4 and 5 serve two purposes. When the bus is enabled they are a key code and
            // action; otherwise they are read as gear and a gear-valid state.
            int gear = _data[index + 4] & 255;
            int prndState = _data[index + 5] & 255;
            CanbusFactory.sendParam(110, _data[index + 3] & 255);
            if (CanBusState.isEnabled()) {
                int cmd = _data[index + 5] & 255;
                // OR-ing with 128 puts codes from this frame in a different range from frame 33
                // keys. So one keyMap can hold both, and cases 131, 133 and 134 match raw 3, 5 and
                // 6.
                this.keyCode = (_data[index + 4] & 255) | 128;
                int j = 0;
                // Linear search for the key code in column 0. j ends equal to keyMap.length when
                // nothing matches, and the default branch tests for that.
                while (true) {
                    if (j >= this.keyMap.length) {
                        break;
                    } else if (this.keyCode != this.keyMap[j][0]) {
                        j++;
                    } else {
                        if (this.keyCode != 0) {
                            this.pressedIndex = j;
                        }
                        break;
                    }
                }
                switch (this.keyCode) {
                    case 131:
                        // Phone-aware keys act once per hold: a press with action 1 fires while
                        // keyLatched is 0. Any other frame clears the latch, so the next press can
                        // fire.
                        if ((cmd & 255) == 1 && this.keyLatched == 0) {
                            // Phone states 3 to 5 choose key 26 instead of key 12. Each key is
                            // sent as a 0 then 1 pair within the same frame.
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    CanCommands.BusSender.sendKey(26, 0);
                                    CanCommands.BusSender.sendKey(26, 1);
                                    break;
                                default:
                                    CanCommands.BusSender.sendKey(12, 0);
                                    CanCommands.BusSender.sendKey(12, 1);
                                    break;
                            }
                            this.keyLatched = 1;
                            break;
                        } else {
                            this.keyLatched = 0;
                            break;
                        }
                    case 133:
                        if ((cmd & 255) == 1 && this.keyLatched == 0) {
                            if (DataBt.sPhoneState != 4) {
                                CanCommands.BusSender.sendKey(13, 0);
                                CanCommands.BusSender.sendKey(13, 1);
                            } else {
                                CanCommands.BusSender.sendKey(18, 0);
                                CanCommands.BusSender.sendKey(18, 1);
                            }
                            this.keyLatched = 1;
                            break;
                        } else {
                            this.keyLatched = 0;
                            break;
                        }
                    case 134:
                        if ((cmd & 255) == 1 && this.keyLatched == 0) {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                    CanCommands.BusSender.sendKey(26, 0);
                                    CanCommands.BusSender.sendKey(26, 1);
                                    break;
                                case 4:
                                    CanCommands.BusSender.sendKey(18, 0);
                                    CanCommands.BusSender.sendKey(18, 1);
                                    break;
                                case 5:
                                    CanCommands.BusSender.sendKey(26, 0);
                                    CanCommands.BusSender.sendKey(26, 1);
                                    break;
                                default:
                                    CanCommands.BusSender.sendKey(12, 0);
                                    CanCommands.BusSender.sendKey(12, 1);
                                    break;
                            }
                            this.keyLatched = 1;
                            break;
                        } else {
                            this.keyLatched = 0;
                            break;
                        }
                    default:
                        // Mapped keys are split: press (0) when the action byte is non-zero,
                        // release (1) on the next zero frame. The release uses pressedIndex, so it
                        // reaches the key that was pressed even after keyCode has changed.
                        if ((cmd & 255) != 0 && this.keyLatched == 0) {
                            if (j < this.keyMap.length) {
                                CanCommands.BusSender.sendKey(this.keyMap[j][1], 0);
                                this.keyLatched = 1;
                            }
                        } else {
                            if (this.pressedIndex < this.keyMap.length && this.pressedIndex != 255) {
                                CanCommands.BusSender.sendKey(this.keyMap[this.pressedIndex][1], 1);
                            }
                            this.pressedIndex = 255;
                            this.keyLatched = 0;
                        }
                        break;
                }
                // Steering angle from bytes 9 and 8 as a signed 16-bit value, with 540 passed as
                // the limit. It is sent only when the bus is enabled.
                CanbusFactory.sendSteerAngleSigned16(_data[index + 9], _data[index + 8], true, 540);
            } else if (prndState == 1) {
                switch (gear) {
                    case 3:
                    case 6:
                        switch (DataBt.sPhoneState) {
                            case 3:
                            case 4:
                            case 5:
                                DataBt.sCmd.hang();
                                break;
                            default:
                                // While active is 1, the mute request becomes MCU function 186
                                // with value 1 instead of a local mute.
                                if (this.active == 1) {
                                    ToolkitDev.writeMcu(227, 2, 186, 1, 0);
                                } else {
                                    HandlerMain.mcuKeyVolMute();
                                }
                                break;
                        }
                        break;
                    case 4:
                        JumpPage.va();
                        break;
                    case 5:
                        switch (DataBt.sPhoneState) {
                            case 4:
                                DataBt.sCmd.pickup();
                                break;
                            default:
                                JumpPage.va();
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Bit 3 of the first payload byte is always published as parameter 190. It is fed to
            // the handbrake handler only when handbrake sensing is enabled.
            CanbusFactory.sendParam(190, (_data[index + 2] >> 3) & 1);
            if (DataMain.sHandbrakeEnable == 1) {
                DataMain.scanbusHandbrake = (_data[index + 2] >> 3) & 1;
                HandlerMain.handbrake((_data[index + 2] >> 3) & 1);
                return;
            }
            return;
        } else if (data0 == 18) {
            byte data3 = _data[index + 4];
            // reverseFlag swaps which of bits 7 and 6 is reported as parameter 1 and which as
            // parameter 2.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, (data3 >> 7) & 1);
                CanbusFactory.sendParam(2, (data3 >> 6) & 1);
            } else {
                CanbusFactory.sendParam(1, (data3 >> 6) & 1);
                CanbusFactory.sendParam(2, (data3 >> 7) & 1);
            }
            CanbusFactory.sendParam(3, (data3 >> 5) & 1);
            CanbusFactory.sendParam(4, (data3 >> 4) & 1);
            CanbusFactory.sendParam(5, (data3 >> 3) & 1);
            CanbusFactory.sendParam(0, (data3 >> 2) & 1);
            // Payload byte 7 goes out unsigned as parameter 191, the same parameter that frame 50
            // sets from its byte 6.
            CanbusFactory.sendParam(191, _data[index + 9] & 255);
            return;
        } else if (data0 == 49) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            byte data3 = _data[index + 4];
            byte data4 = _data[index + 5];
            byte data5 = _data[index + 6];
            byte data6 = _data[index + 7];
            byte data7 = _data[index + 8];
            byte data8 = _data[index + 9];
            // Single-bit flags from the first three payload bytes, each published as 0 or 1.
            CanbusFactory.sendParam(10, (data1 >> 6) & 1);
            CanbusFactory.sendParam(62, (data1 >> 2) & 1);
            CanbusFactory.sendParam(11, (data1 >> 0) & 1);
            CanbusFactory.sendParam(12, (data2 >> 4) & 1);
            CanbusFactory.sendParam(36, (data2 >> 3) & 1);
            CanbusFactory.sendParam(37, (data3 >> 7) & 1);
            CanbusFactory.sendParam(16, (data3 >> 5) & 1);
            // Bit 7 of data2 picks which of parameters 30 and 32 receives the two-bit value from
            // data3 bits 2-3; the other is sent 0. Bit 6 does the same for 29 and 31 with bits
            // 0-1.
            if (((data2 >> 7) & 1) == 1) {
                CanbusFactory.sendParam(30, 0);
                CanbusFactory.sendParam(32, (data3 >> 2) & 3);
            } else {
                CanbusFactory.sendParam(32, 0);
                CanbusFactory.sendParam(30, (data3 >> 2) & 3);
            }
            if (((data2 >> 6) & 1) == 1) {
                CanbusFactory.sendParam(29, 0);
                CanbusFactory.sendParam(31, (data3 >> 0) & 3);
            } else {
                CanbusFactory.sendParam(31, 0);
                CanbusFactory.sendParam(29, (data3 >> 0) & 3);
            }
            CanbusFactory.sendParam(32, (data4 >> 6) & 3);
            CanbusFactory.sendParam(31, (data4 >> 4) & 3);
            boolean v65 = false;
            boolean v15 = false;
            boolean v18 = false;
            boolean v19 = false;
            boolean v20 = false;
            boolean v49 = false;
            // data5 is one code that stands for a combination of flags. For example, 14 sets 18,
            // 19 and 20, and 2 sets 65 and 15. Codes not listed leave all six flags at 0.
            switch (data5 & 255) {
                case 1:
                    v49 = true;
                    break;
                case 2:
                    v65 = true;
                    v15 = true;
                    break;
                case 3:
                    v20 = true;
                    break;
                case 5:
                    v19 = true;
                    v20 = true;
                    break;
                case 6:
                    v19 = true;
                    break;
                case 11:
                    v18 = true;
                    break;
                case 12:
                    v18 = true;
                    v20 = true;
                    break;
                case 13:
                    v18 = true;
                    v19 = true;
                    break;
                case 14:
                    v18 = true;
                    v19 = true;
                    v20 = true;
                    break;
            }
            CanbusFactory.sendParam(65, v65 ? 1 : 0);
            CanbusFactory.sendParam(15, v15 ? 1 : 0);
            CanbusFactory.sendParam(18, v18 ? 1 : 0);
            CanbusFactory.sendParam(19, v19 ? 1 : 0);
            CanbusFactory.sendParam(20, v20 ? 1 : 0);
            CanbusFactory.sendParam(49, v49 ? 1 : 0);
            CanbusFactory.sendParam(77, data5);
            CanbusFactory.sendParam(21, data6 & 255);
            byte temp27 = data7;
            byte temp28 = data8;
            // Swaps the two temperature bytes when the system asks for it.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                temp27 = data8;
                temp28 = data7;
            }
            // Raw 254 and 255 are reported as -2 and -3 instead of as temperatures. Every other
            // byte value is passed through unchanged.
            switch (temp27 & 255) {
                case 254:
                    CanbusFactory.sendParam(27, -2);
                    break;
                case 255:
                    CanbusFactory.sendParam(27, -3);
                    break;
                default:
                    CanbusFactory.sendParam(27, temp27 & 255);
                    break;
            }
            switch (temp28 & 255) {
                case 254:
                    CanbusFactory.sendParam(28, -2);
                    break;
                case 255:
                    CanbusFactory.sendParam(28, -3);
                    break;
                default:
                    CanbusFactory.sendParam(28, temp28 & 255);
                    break;
            }
            // When the bus is enabled, payload byte 11 goes to the display data handler.
            if (CanBusState.isEnabled()) {
                TypeWC2_Data.CarTemperature(_data[index + 13] & 255);
                return;
            }
            return;
        } else if (data0 == 50) {
            // Big-endian 16-bit value from bytes 4 and 5, sent both as an array parameter and as a
            // plain one. Example: 0x01 and 0x2C give 256 + 44 = 300.
            CanbusFactory.sendParam(197, new int[]{((_data[index + 4] << 8) & 65280) | (_data[index + 5] & 255)});
            CanbusFactory.sendParam(1032, ((_data[index + 4] << 8) & 65280) | (_data[index + 5] & 255));
            CanbusFactory.sendParam(196, new int[]{((_data[index + 6] << 8) & 65280) | (_data[index + 7] & 255)});
            CanbusFactory.sendParam(110, ((_data[index + 6] << 8) & 65280) | (_data[index + 7] & 255));
            CanbusFactory.sendParam(191, _data[index + 8] & 255);
            return;
        } else if (data0 == 52) {
            // A 16-bit value from the first two payload bytes. The next line builds a 24-bit value
            // from bytes 6, 7 and 8, most significant first, so 0x01, 0x00, 0x05 give 65541.
            CanbusFactory.sendParam(106, ((_data[index + 2] << 8) & 65280) | ((_data[index + 3] << 0) & 255));
            CanbusFactory.sendParam(192, new int[]{(_data[index + 8] << 0) & 255 | ((_data[index + 6] << 16) & 16711680) | ((_data[index + 7] << 8) & 65280)});
            return;
        } else if (data0 == 53) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            byte data3 = _data[index + 4];
            byte data4 = _data[index + 5];
            byte data5 = _data[index + 6];
            // Each parameter pairs bit 8 from data1 or data2 with a one- or two-bit value from
            // data3 to data5. Values therefore range up to 256 + 3.
            CanbusFactory.sendParam(97, (((data1 >> 7) & 1) << 8) | ((data3 >> 6) & 3));
            CanbusFactory.sendParam(98, (((data1 >> 6) & 1) << 8) | ((data3 >> 4) & 3));
            CanbusFactory.sendParam(99, (((data1 >> 5) & 1) << 8) | ((data3 >> 2) & 3));
            CanbusFactory.sendParam(101, (((data1 >> 4) & 1) << 8) | (data3 & 3));
            CanbusFactory.sendParam(102, (((data1 >> 3) & 1) << 8) | ((data4 >> 7) & 1));
            CanbusFactory.sendParam(103, (((data1 >> 2) & 1) << 8) | ((data4 >> 6) & 1));
            CanbusFactory.sendParam(104, (((data1 >> 1) & 1) << 8) | ((data4 >> 5) & 1));
            CanbusFactory.sendParam(105, (((data1 >> 0) & 1) << 8) | ((data4 >> 4) & 1));
            CanbusFactory.sendParam(107, (((data2 >> 7) & 1) << 8) | ((data4 >> 2) & 3));
            CanbusFactory.sendParam(108, (((data2 >> 6) & 1) << 8) | ((data4 >> 1) & 1));
            CanbusFactory.sendParam(109, (((data2 >> 5) & 1) << 8) | (data4 & 1));
            CanbusFactory.sendParam(111, (((data2 >> 4) & 1) << 8) | ((data5 >> 7) & 1));
            CanbusFactory.sendParam(100, (((data2 >> 3) & 1) << 8) | ((data5 >> 5) & 3));
            CanbusFactory.sendParam(165, (((data2 >> 2) & 1) << 8) | ((data5 >> 3) & 3));
            return;
        } else if (data0 == 69) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            CanbusFactory.sendParam(112, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            CanbusFactory.sendParam(113, (((data1 >> 6) & 1) << 8) | ((data2 >> 6) & 1));
            CanbusFactory.sendParam(114, (((data1 >> 5) & 1) << 8) | ((data2 >> 5) & 1));
            CanbusFactory.sendParam(115, (((data1 >> 4) & 1) << 8) | ((data2 >> 3) & 3));
            CanbusFactory.sendParam(116, (((data1 >> 3) & 1) << 8) | ((data2 >> 2) & 1));
            CanbusFactory.sendParam(163, (((data1 >> 2) & 1) << 8) | ((data2 >> 0) & 3));
            return;
        } else if (data0 == 70) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            CanbusFactory.sendParam(164, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            CanbusFactory.sendParam(194, (((data1 >> 6) & 1) << 8) | ((data2 >> 6) & 1));
            CanbusFactory.sendParam(195, (((data1 >> 5) & 1) << 8) | ((data2 >> 5) & 1));
            return;
        } else if (data0 == 85) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            CanbusFactory.sendParam(117, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            CanbusFactory.sendParam(118, (((data1 >> 6) & 1) << 8) | ((data2 >> 5) & 3));
            CanbusFactory.sendParam(119, (((data1 >> 5) & 1) << 8) | ((data2 >> 4) & 1));
            CanbusFactory.sendParam(120, (((data1 >> 4) & 1) << 8) | ((data2 >> 3) & 1));
            CanbusFactory.sendParam(121, (((data1 >> 3) & 1) << 8) | ((data2 >> 2) & 1));
            CanbusFactory.sendParam(122, (((data1 >> 2) & 1) << 8) | ((data2 >> 1) & 1));
            CanbusFactory.sendParam(123, (((data1 >> 1) & 1) << 8) | ((data2 >> 0) & 1));
            return;
        } else if (data0 == 86) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            CanbusFactory.sendParam(166, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            return;
        } else if (data0 == -79) {
            if (!isLocked()) {
                byte data = _data[index + 2];
                byte data22 = _data[index + 3];
                byte data32 = _data[index + 4];
                // The state frame is used only when DataCanbus reports that the feature exists.
                // Otherwise the whole frame is dropped.
                if (DataCanbus.sExistSync != 0) {
                    updateOnStarState(data & 255);
                    CanbusFactory.sendParam(149, data22 & 255);
                    CanbusFactory.sendParam(150, data32 & 1);
                    return;
                }
                return;
            }
            return;
        } else if (data0 == -78) {
            if (!isLocked()) {
                byte data16 = _data[index + 2];
                byte data17 = _data[index + 3];
                byte data18 = _data[index + 4];
                byte data19 = _data[index + 5];
                byte data20 = _data[index + 6];
                byte data21 = _data[index + 7];
                byte data222 = _data[index + 8];
                byte data23 = _data[index + 9];
                byte data24 = _data[index + 10];
                CanbusFactory.sendParam(151, data16 & 255);
                CanbusFactory.sendParam(152, data17 & 255);
                CanbusFactory.sendParam(153, data18 & 255);
                // Two big-endian 16-bit values built from byte pairs 3-4 and 5-6 of the payload.
                CanbusFactory.sendParam(154, ((data19 & 255) << 8) | (data20 & 255));
                CanbusFactory.sendParam(155, ((data21 & 255) << 8) | (data222 & 255));
                CanbusFactory.sendParam(156, data23 & 255);
                CanbusFactory.sendParam(157, data24 & 255);
                return;
            }
            return;
        } else if (data0 == -77) {
            if (!isLocked()) {
                byte data15_ = _data[index + 2];
                // The low 7 bits stay in place and bit 7 moves to bit 8. Example: 0x85 gives 5 |
                // 256 = 261.
                CanbusFactory.sendParam(158, (data15_ & Byte.MAX_VALUE) | (((data15_ >> 7) & 1) << 8));
                return;
            }
            return;
        } else if (data0 == -76) {
            if (!isLocked()) {
                updateOwnerName(_data, index + 2, length - 2);
            }
            return;
        } else if (data0 == 33) {
            // Panel buttons act only on a frame whose second payload byte is 1, so a release frame
            // with 0 does nothing here. The first byte selects the page, navigation key or phone
            // action.
            if ((_data[index + 3] & 255) == 1) {
                switch (_data[index + 2] & 255) {
                    case 4:
                        JumpPage.carSettings();
                        break;
                    case 5:
                        JumpPage.videoPlayer();
                        break;
                    case 9:
                        switch (DataBt.sPhoneState) {
                            case 4:
                                DataBt.sCmd.pickup();
                                break;
                            default:
                                if (this.active != 1) {
                                    HandlerMain.mcuKeyVolMute();
                                    break;
                                } else {
                                    ToolkitDev.writeMcu(227, 2, 186, 1, 0);
                                    break;
                                }
                        }
                        break;
                    case 18:
                        JumpPage.go2AndroidInfo();
                        break;
                    case 19:
                        JumpPage.timeSetting();
                        break;
                    case 23:
                        HandlerMain.mcuKeyUp();
                        break;
                    case 24:
                        HandlerMain.mcuKeyDown();
                        break;
                    case 25:
                        HandlerMain.mcuKeyLeft();
                        break;
                    case 26:
                        HandlerMain.mcuKeyRight();
                        break;
                    case 37:
                        JumpPage.changeMusicPlayMode();
                        break;
                    default:
                        break;
                }
            }
            // Same press and release scheme as the default key branch of frame 17. Here lastKey is
            // the raw byte, without the 128 flag, and lastIndex holds the row so the release can
            // be sent.
            if (CanBusState.isEnabled()) {
                this.lastKey = _data[index + 2] & 255;
                byte data26 = _data[index + 3];
                int row = 0;
                while (true) {
                    if (row >= this.keyMap.length) {
                        break;
                    } else if (this.lastKey != this.keyMap[row][0]) {
                        row++;
                    } else {
                        if (this.lastKey != 0) {
                            this.lastIndex = row;
                        }
                        break;
                    }
                }
                // A press with no keyMap row sends nothing and leaves lastIndex as it was.
                if ((data26 & 255) != 0) {
                    if (row < this.keyMap.length) {
                        CanCommands.BusSender.sendKey(this.keyMap[row][1], 0);
                        return;
                    }
                    return;
                } else if (this.lastIndex < this.keyMap.length && this.lastIndex != 255) {
                    CanCommands.BusSender.sendKey(this.keyMap[this.lastIndex][1], 1);
                    this.lastIndex = 255;
                    return;
                } else {
                    this.lastIndex = 255;
                    return;
                }
            }
            return;
        } else if (data0 == 34) {
            if (CanBusState.isEnabled()) {
                byte data1 = _data[index + 2];
                byte data2 = _data[index + 3];
                // Knob turns: data2 is a signed step count. Each step sends a press of one key,
                // followed by a single release of that key. Example: data2 = -3 sends three
                // presses of key 8 and then one release of key 8.
                switch (data1) {
                    case 1:
                        int left = 0 + data2;
                        if (data2 != 0) {
                            if (data2 > 0) {
                                for (int step = 0; step < left; step++) {
                                    CanCommands.BusSender.sendKey(7, 0);
                                }
                                CanCommands.BusSender.sendKey(7, 1);
                                return;
                            } else if (data2 < 0) {
                                int right = 0 - data2;
                                for (int step = 0; step < right; step++) {
                                    CanCommands.BusSender.sendKey(8, 0);
                                }
                                CanCommands.BusSender.sendKey(8, 1);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    case 2:
                        int up = 0 + data2;
                        if (data2 != 0) {
                            if (data2 > 0) {
                                for (int step = 0; step < up; step++) {
                                    CanCommands.BusSender.sendKey(31, 0);
                                }
                                CanCommands.BusSender.sendKey(31, 1);
                                return;
                            } else if (data2 < 0) {
                                int down = 0 - data2;
                                for (int step = 0; step < down; step++) {
                                    CanCommands.BusSender.sendKey(30, 0);
                                }
                                CanCommands.BusSender.sendKey(30, 1);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            } else {
                return;
            }
        } else if (data0 == 35) {
            // One unsigned byte published as parameter 162.
            CanbusFactory.sendParam(162, _data[index + 2] & 255);
            return;
        } else if (data0 == 101) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            CanbusFactory.sendParam(124, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            CanbusFactory.sendParam(125, (((data1 >> 6) & 1) << 8) | ((data2 >> 6) & 1));
            CanbusFactory.sendParam(126, ((data2 >> 4) & 3) | (((data1 >> 5) & 1) << 8));
            CanbusFactory.sendParam(127, (((data1 >> 4) & 1) << 8) | ((data2 >> 3) & 1));
            CanbusFactory.sendParam(128, (((data1 >> 3) & 1) << 8) | (data2 & 3));
            // In this and the next two types, some parameters put the bit 8 source in the second
            // half of the OR. The packed value is the same either way.
            CanbusFactory.sendParam(185, ((data2 >> 2) & 1) | (((data1 >> 2) & 1) << 8));
        } else if (data0 == 102) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            byte data3 = _data[index + 4];
            byte data4 = _data[index + 5];
            CanbusFactory.sendParam(129, (((data1 >> 7) & 1) << 8) | ((data3 >> 6) & 3));
            CanbusFactory.sendParam(130, (((data1 >> 6) & 1) << 8) | ((data3 >> 5) & 1));
            CanbusFactory.sendParam(131, (((data1 >> 5) & 1) << 8) | ((data3 >> 4) & 1));
            CanbusFactory.sendParam(132, (((data1 >> 4) & 1) << 8) | ((data3 >> 3) & 1));
            CanbusFactory.sendParam(133, (((data1 >> 3) & 1) << 8) | ((data3 >> 2) & 1));
            CanbusFactory.sendParam(134, (((data1 >> 2) & 1) << 8) | ((data3 >> 1) & 1));
            CanbusFactory.sendParam(135, (data3 & 1) | (((data1 >> 1) & 1) << 8));
            CanbusFactory.sendParam(136, ((data1 & 1) << 8) | ((data4 >> 7) & 1));
            CanbusFactory.sendParam(137, ((data4 >> 4) & 3) | (((data2 >> 7) & 1) << 8));
            CanbusFactory.sendParam(138, (((data2 >> 6) & 1) << 8) | ((data4 >> 6) & 1));
            CanbusFactory.sendParam(139, (((data2 >> 5) & 1) << 8) | ((data4 >> 3) & 1));
            CanbusFactory.sendParam(167, ((data4 >> 2) & 1) | (((data2 >> 4) & 1) << 8));
        } else if (data0 == 103) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            CanbusFactory.sendParam(140, (((data1 >> 7) & 1) << 8) | ((data2 >> 7) & 1));
            CanbusFactory.sendParam(141, ((data2 >> 5) & 3) | (((data1 >> 6) & 1) << 8));
            CanbusFactory.sendParam(186, ((data2 >> 2) & 1) | (((data1 >> 4) & 1) << 8));
        } else if (data0 == 104) {
            byte data1 = _data[index + 2];
            byte data2 = _data[index + 3];
            byte data3 = _data[index + 4];
            byte data4 = _data[index + 5];
            byte data5 = _data[index + 6];
            byte data6 = _data[index + 7];
            byte data7 = _data[index + 8];
            byte data8 = _data[index + 9];
            byte data9 = _data[index + 10];
            // Payload bytes 9 and 10, at index + 11 and + 12, are skipped. Bytes 11 to 14 each
            // supply three flags from bits 0 to 2.
            byte data10 = _data[index + 13];
            byte data11 = _data[index + 14];
            byte data12 = _data[index + 15];
            byte data13 = _data[index + 16];
            CanbusFactory.sendParam(184, data1 & 255);
            CanbusFactory.sendParam(168, ((data2 & 255) << 8) | (data3 & 255));
            CanbusFactory.sendParam(169, ((data4 & 255) << 8) | (data5 & 255));
            CanbusFactory.sendParam(170, ((data6 & 255) << 8) | (data7 & 255));
            CanbusFactory.sendParam(171, ((data8 & 255) << 8) | (data9 & 255));
            CanbusFactory.sendParam(172, (data10 >> 0) & 1);
            CanbusFactory.sendParam(173, (data10 >> 1) & 1);
            CanbusFactory.sendParam(174, (data10 >> 2) & 1);
            CanbusFactory.sendParam(175, (data11 >> 0) & 1);
            CanbusFactory.sendParam(176, (data11 >> 1) & 1);
            CanbusFactory.sendParam(177, (data11 >> 2) & 1);
            CanbusFactory.sendParam(178, (data12 >> 0) & 1);
            CanbusFactory.sendParam(179, (data12 >> 1) & 1);
            CanbusFactory.sendParam(180, (data12 >> 2) & 1);
            CanbusFactory.sendParam(181, (data13 >> 0) & 1);
            CanbusFactory.sendParam(182, (data13 >> 1) & 1);
            CanbusFactory.sendParam(183, (data13 >> 2) & 1);
        }
    }

    @Override
    public void onRelease() {
        // Removes the queued tasks, event listeners and tick task that onInit and startTask set
        // up.
        CanbusFactory.removeFromQueueJ(this.queryTask);
        EventReceiver.NE_MCUAIR.removeNotify(this.modeTask);
        CanbusFactory.removeFromQueueJ(TypeWC2_Data.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.refreshVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.refreshVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        CanCommands.BusSender.unschedule(this.tickTask);
    }


    /**
     * The bus frame carries the slot and value 1. The MCU write follows with value 1 and then 0,
     * so the vehicle sees a press followed by a release.
     */
    public final void sendCommand(int onArgs) {
        byte[] commands;
        commands = new byte[]{90, -91, 2, 61, (byte) onArgs, 1, 0};
        sendWithChecksum(commands);
        sendWithChecksum(new byte[]{});
        ToolkitDev.writeMcu(227, 2, 61, onArgs, 1);
        ToolkitDev.writeMcu(227, 2, 61, onArgs, 0);
    }

    public final void configureSource() {
        // The upper 16 bits of lastSource select which setting codes are offered and which code
        // sendSourceCode writes. Example: 0x00030000 selects case 3, which offers eight codes and
        // sends 40.
        switch ((CanBusState.lastSource >> 16) & '\uffff') {
            case 1:
                this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
                sendWithChecksum(new byte[]{});
                this.sendSourceCode(32);
                break;
            case 2:
                this.settings.codes = new int[]{34, 36, 37, 38, 39, 41};
                sendWithChecksum(new byte[]{});
                this.sendSourceCode(14);
                break;
            case 3:
                this.settings.codes = new int[]{34, 35, 36, 37, 38, 39, 41, 42};
                sendWithChecksum(new byte[]{});
                this.sendSourceCode(40);
                break;
            case 4:
                this.settings.codes = new int[]{34, 35, 36, 37, 38, 39, 41, 42};
                sendWithChecksum(new byte[]{});
                this.sendSourceCode(41);
                break;
            case 5:
                this.settings.codes = new int[]{34, 35, 36, 37, 38, 39, 41};
                sendWithChecksum(new byte[]{});
                this.sendSourceCode(42);
                break;
            case 7:
                this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
                sendWithChecksum(new byte[]{});
                this.sendSourceCode(5);
                break;
            case 9:
                this.settings.codes = new int[]{34, 35, 36, 37, 38, 39, 41};
                this.sendSourceCode(45);
                break;
            default:
                this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
                sendWithChecksum(new byte[]{});
                this.sendSourceCode(32);
                break;
        }
    }

    public final void sendSourceCode(int onArgs) {
        // The value is cast to byte before it is written and is followed by the fixed byte 7.
        // Every value passed by configureSource fits in 0-127.
        ToolkitDev.writeMcu(227, 2, 36, (byte) onArgs, 7);
    }

    public final boolean isLocked() {
        // A customer id of 3 turns off every handler in parseFrame that checks isLocked.
        return DataCustomer.sCustomerId == 3;
    }

    public final void updateStatusText(byte[] sourceBytes, int readOffset, int copyLength) {
        // Copies up to copyLength bytes, stopping at the first zero byte, and turns each byte into
        // one char with no character set decoding.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < copyLength; i++) {
            if (sourceBytes[readOffset + i] == 0) {
                break;
            }
            buf.append((char) sourceBytes[readOffset + i]);
        }
        String text = buf.toString();
        // An empty string is never sent, so a frame that starts with a zero byte leaves the cached
        // text as it was.
        if (!text.equals("") && CanbusFactory.sendStringParamTrue(161, text, this.statusText)) {
            this.statusText = text;
        }
    }

    public final void updateOwnerId(byte[] sourceBytes, int readOffset, int copyLength) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < copyLength; i++) {
            if (sourceBytes[readOffset + i] == 0) {
                break;
            }
            buf.append((char) sourceBytes[readOffset + i]);
        }
        String text = buf.toString();
        if (!text.equals("") && CanbusFactory.sendStringParamTrue(160, text, this.ownerId)) {
            this.ownerId = text;
        }
    }

    public final void updateOwnerName(byte[] sourceBytes, int readOffset, int copyLength) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < copyLength; i++) {
            if (sourceBytes[readOffset + i] == 0) {
                break;
            }
            buf.append((char) sourceBytes[readOffset + i]);
        }
        String text = buf.toString();
        // Unlike the two methods above, this one still passes an empty name to
        // sendStringParamTrue.
        if (CanbusFactory.sendStringParamTrue(159, text, this.ownerName)) {
            this.ownerName = text;
        }
    }

    public final void updateOnStarState(int onArgs) {
        CanbusFactory.sendParam(148, onArgs);
        // State 0 ends the takeover: the saved app is restored if this class switched away from
        // it, and then both flags are cleared.
        if (onArgs == 0) {
            if (this.active == 1 && this.prevMode != 12) {
                DataMain.sCmd.appId(this.prevMode);
            }
            this.active = 0;
            this.pending = 0;
        } else if (onArgs == 1 || onArgs == 2 || onArgs == 3 || onArgs == 4) {
            int lockFlag = DataBt.sPhoneWork;
            if (lockFlag == 0 && this.active == 0) {
                this.active = 1;
                this.prevMode = DataMain.sAppId;
                if (DataMain.sBlackScreen != 0) {
                    HandlerMain.blackScreen(0);
                }
                // Runs after active is set to 1, so it depends only on the current app being 12
                // and the source being muted.
                if (DataMain.sAppId == 12 && this.active != 0 && DataSound.sMuteSrc != 0) {
                    HandlerSound.volSrcCmd(-4);
                }
                if (DataMain.sAppId != 12) {
                    DataMain.sCmd.appId(12);
                }
                // When the navigation app is in front, a broadcast is sent and the method returns,
                // so the activity below is not started.
                if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                    App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.showpip"), "");
                    return;
                }
                Intent orintent = new Intent();
                orintent.setComponent(new ComponentName("", ""));
                orintent.putExtra("onstar", "");
                // Clears bit 2097152 of the intent flags and sets bit 268435456.
                orintent.setFlags((orintent.getFlags() & (-2097153)) | 268435456);
                // Any exception from starting the activity is caught and ignored, so the frame
                // handler carries on.
                try {
                    App.getInstance().startActivity(orintent);
                } catch (Exception e) {
                }
            } else if (lockFlag != 0 && this.active == 0) {
                // The phone is busy, so nothing takes over the screen. MCU function 186 gets value
                // 3 instead.
                ToolkitDev.writeMcu(227, 2, 186, 3, 0);
            }
        }
    }

    /**
     * Runs on ACC-on: it schedules tickTask and restarts its countdown at 5. The three tick
     * counters are also reset to 0.
     */
    public Runnable startTask = new Runnable() {
        public void run() {
            CanCommands.BusSender.schedule(VehicleControl.this.tickTask);
            VehicleControl.this.countdown = 5;
            VehicleControl.this.tickA = 0;
            VehicleControl.this.tickB = 0;
            VehicleControl.this.tickC = 0;
        }
    };
    /**
     * Example from countdown 5: ticks with 4, 3, 2 and 1 left call configureSource while ACC is
     * on. The tick that reaches 0 unschedules the task and sets the countdown back to 5.
     */
    public Runnable tickTask = new Runnable() {
        public void run() {
            VehicleControl.this.countdown = VehicleControl.this.countdown - 1;
            if (VehicleControl.this.countdown > 0) {
                if (DataMain.sAccOn == 1) {
                    VehicleControl.runConfigureSource(VehicleControl.this);
                }
            } else {
                CanCommands.BusSender.unschedule(VehicleControl.this.tickTask);
                VehicleControl.this.countdown = 5;
            }
        }
    };
    /**
     * Maps the MCU air-key function 0 to 3 onto commands 12, 11, 14 and 13. Other values send
     * nothing.
     */
    public Runnable modeTask = new Runnable() {
        public void run() {
            switch (DataMain.sMcuAirKeyfunction) {
                case 0:
                    VehicleControl.runSendCommand(VehicleControl.this, 12);
                    return;
                case 1:
                    VehicleControl.runSendCommand(VehicleControl.this, 11);
                    return;
                case 2:
                    VehicleControl.runSendCommand(VehicleControl.this, 14);
                    return;
                case 3:
                    VehicleControl.runSendCommand(VehicleControl.this, 13);
                    return;
                default:
                    return;
            }
        }
    };
    public Runnable queryTask = new Runnable() {
        public void run() {
            // Two MCU writes whose last bytes, 50 and 52, are the same values as two frame types
            // handled in parseFrame.
            ToolkitDev.writeMcu(227, 3, 96, 5, 1, 50);
            ToolkitDev.writeMcu(227, 3, 96, 5, 1, 52);
        }
    };

    /**
     * Builds an MCU frame as {-29, count, command, params..., zero padding}. -29 is the same byte
     * as the 227 header used by the other writeMcu calls.
     */
    public final void sendParams(int command, byte paramCount, int... params) {
        // More values than paramCount allows throws IllegalArgumentException before anything is
        // sent. Fewer values are allowed and padded with zeros.
        if ((paramCount & 255) < params.length) {
            throw new IllegalArgumentException("params data length > size!");
        }
        // Example from cmd case 12: a count of 32 gives a 35-element array with 32 data slots
        // after the three header slots.
        int[] data = new int[((paramCount & 255) + 3)];
        // The cast keeps only the low byte as a signed value, so command 187 is stored as -69.
        data[2] = (byte) command;
        data[0] = -29;
        data[1] = paramCount;
        int datalen = (paramCount & 255) + 3;
        int plen = params.length;
        int i = 0;
        while (i < plen) {
            // Each value is cut to its low 8 bits and then cast to a signed byte. So 200 is stored
            // as -56.
            data[i + 3] = (byte) (params[i] & 255);
            i++;
        }
        // Fills the slots after the last given value up to datalen with 0. These slots already
        // hold 0 in a new int array.
        for (int i2 = i + 3; i2 < datalen; i2++) {
            data[i2] = 0;
        }
        ToolkitDev.writeMcu(data);
    }
}
