/*
 * Translates between the host and a climate-control bus. parseFrame picks a decoder by the type
 * byte at offset and turns each frame into CanbusFactory parameters, AirControl values and
 * CanbusKeys presses. onSwitchCommand turns switch requests into two-byte MCU commands through
 * send. onInit registers the repeat-start task and the periodic clock task, and onRelease removes
 * both, so the two calls must come in pairs. climateMode and zoneIndex carry the last mode button
 * across type-33 frames, so a later release frame can end the key that a press frame began.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.BusBuffer;
import app.ipc.CanResult;
import app.protocol.CanSender;
import app.state.AirControl;
import app.state.EventHub;
import app.state.SourceState;
import app.util.ModuleCallbackList;

public class AirConditionModule extends BaseModule {
    /**
     * Last mode byte from a type-33 frame; parseFrame looks it up in column 0 of modeTable.
     */
    public int climateMode = 0;
    /**
     * Maps a mode byte (column 0) to the key code passed to CanbusKeys.setKey (column 1);
     * parseFrame searches it row by row.
     */
    public int[][] modeTable = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2}, {8, 13}, {9, 18}, {10, 62}
    };
    /**
     * Row of modeTable whose key was last pressed. It starts at 0 and is set to 255 after each
     * release.
     */
    public int zoneIndex;

    @Override
    public void onInit() {
        // Paired with the unregister in onRelease; the same Runnable instances must be passed to
        // both.
        EventHub.bus.register(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.startMode = 0;
        this.settings.endMode = 1;
        this.settings.pollMode = 1;
        this.settings.orientationFlag = 1;
        this.settings.priority = 0;
        this.settings.delay = 0;
        this.settings.interval = 0;
        this.settings.timeout = 0;
        this.settings.flag = 0;
        this.settings.extra = 0;
        // Configuration.ORIENTATION_PORTRAIT is 1, so orientationFlag ends as 0 in portrait and
        // stays 1 otherwise.
        int orientation = App.getInstance().getResources().getConfiguration().orientation;
        if (orientation == 1) {
            this.settings.orientationFlag = 0;
        }
        // Switch codes this module declares; onSwitchCommand has cases for 33 to 39, 41 and 42.
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
    }

    @Override
    public void onSwitchCommand(int[] cmd) {
        // cmd[0] picks the switch and cmd[1] the requested state; a null or one-element array is
        // ignored. For the toggle cases the current state is read from CanBusState.slotValues, and
        // a command goes out only when it differs, so a request that matches the present state
        // sends nothing.
        if (cmd != null && cmd.length >= 2) {
            switch (cmd[0]) {
                case 33:
                    // Both directions send the same (168, 1), so the key acts as a toggle press,
                    // and slot 10 decides whether a press is needed. Example: cmd {33, 1} with
                    // slot 10 at 0 sends (168, 1); with slot 10 at 1 nothing is sent.
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            send(168, 1);
                            return;
                        }
                        return;
                    } else {
                        if (CanBusState.slotValues[10] == 1) {
                            send(168, 1);
                            return;
                        }
                        return;
                    }
                case 34:
                    // Unlike case 33, on and off send distinct values, 1 and 0, for key 164; cases
                    // 35 and 37 follow the same pattern.
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            send(164, 1);
                            return;
                        }
                        return;
                    } else {
                        if (CanBusState.slotValues[11] == 1) {
                            send(164, 0);
                            return;
                        }
                        return;
                    }
                case 35:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            send(169, 1);
                            return;
                        }
                        return;
                    } else {
                        if (CanBusState.slotValues[13] == 1) {
                            send(169, 0);
                            return;
                        }
                        return;
                    }
                case 36:
                    // Like case 33, both directions send the same (163, 4), gated on slot 15.
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[15] == 0) {
                            send(163, 4);
                            return;
                        }
                        return;
                    } else {
                        if (CanBusState.slotValues[15] == 1) {
                            send(163, 4);
                            return;
                        }
                        return;
                    }
                case 37:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            send(167, 1);
                            return;
                        }
                        return;
                    } else {
                        if (CanBusState.slotValues[16] == 1) {
                            send(167, 0);
                            return;
                        }
                        return;
                    }
                case 38:
                    // The values are the reverse of cases 34, 35 and 37: turning on (slot 12 at 0)
                    // sends 0, and turning off (slot 12 at 1) sends 1.
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            send(165, 0);
                            return;
                        }
                        return;
                    } else {
                        if (CanBusState.slotValues[12] == 1) {
                            send(165, 1);
                            return;
                        }
                        return;
                    }
                case 39:
                    // Only a cmd[1] of -2 or -1 sends anything: -2 maps to 0 and -1 maps to 1. Any
                    // other value is ignored.
                    switch (cmd[1]) {
                        case -2:
                            send(160, 0);
                            return;
                        case -1:
                            send(160, 1);
                            return;
                        default:
                            return;
                    }
                case 41:
                    // Cases 41 and 42 do not consult slotValues, so every request is sent: nonzero
                    // as 1 and zero as 0.
                    if (cmd[1] != 0) {
                        send(161, 1);
                        return;
                    } else {
                        send(161, 0);
                        return;
                    }
                case 42:
                    if (cmd[1] != 0) {
                        send(162, 1);
                        return;
                    } else {
                        send(162, 0);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void sendValues(int type, int[] values, float[] floatValues, String[] stringValues) {
        // Only type 0 with at least two values is forwarded, as the two data bytes after command
        // 131 with a length of 2. Other types are dropped.
        if (type == 0) {
            if (values != null && values.length > 1) {
                CanSender.sendMcuData(227, 131, 2, values[0], values[1]);
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Byte 0 of the frame is the type and payload bytes start at offset + 2. The byte is
        // signed, so types above 127 match no case. The caller must supply every byte a case
        // reads, for example offset + 20 bytes for type 65.
        byte cmdType = data[offset];
        
        switch (cmdType) {
            case 33: {
                this.climateMode = data[offset + 2] & 0xFF;
                int mode = data[offset + 3] & 0xFF;
                // Linear search: after the loop, i is the matching row, or modeTable.length when
                // the mode is not listed. The later branches check for that before indexing.
                int i = 0;
                while (true) {
                    if (i >= this.modeTable.length) {
                        break;
                    } else if (this.climateMode == this.modeTable[i][0]) {
                        if (this.climateMode != 0) {
                            // Storing the row lets a following release frame (mode 0) whose own
                            // mode byte is unlisted still release this key.
                            this.zoneIndex = i;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
                // Mode 10 with mode byte 1 opens or refreshes a climate screen instead of pressing
                // a key. Mode 10 with any other mode byte does nothing.
                if (this.climateMode == 10) {
                    if (mode == 1) {
                        // In portrait (orientation 1) the target screen is ActivityNewAir: start
                        // it if it is not on top, otherwise pulse key 6. In landscape, key 62 is
                        // pulsed unless the HP screen is already on top, in which case key 6 is
                        // pulsed. A pulse is a 0 then a 1, the same order the press and release
                        // branches below use.
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
                                launchAirActivity();
                                break;
                            } else if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
                                CanbusKeys.setKey(6, 0);
                                CanbusKeys.setKey(6, 1);
                                break;
                            }
                        } else {
                            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                                CanbusKeys.setKey(62, 0);
                                CanbusKeys.setKey(62, 1);
                                break;
                            }
                            if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                                CanbusKeys.setKey(6, 0);
                                CanbusKeys.setKey(6, 1);
                                break;
                            }
                        }
                    }
                } else if (mode != 0) {
                    // A nonzero mode byte sends state 0 for the row's key, and an unlisted mode
                    // sends nothing. Example: climateMode 4 with mode 1 finds row 3 and calls
                    // setKey(4, 0).
                    if (i < this.modeTable.length) {
                        CanbusKeys.setKey(this.modeTable[i][1], 0);
                    }
                } else {
                    // Mode byte 0 sends state 1 for the stored row's key, then marks nothing
                    // pending with 255. Continuing the example: climateMode 4 with mode 0 calls
                    // setKey(4, 1) and sets zoneIndex to 255. A second such frame finds row 3
                    // again in the loop above and repeats the release.
                    if (this.zoneIndex < this.modeTable.length && this.zoneIndex != 255) {
                        CanbusKeys.setKey(this.modeTable[this.zoneIndex][1], 1);
                    }
                    this.zoneIndex = 255;
                }
                break;
            }
            case 34:
            case 36:
                // Types 34 and 36 share this decoder: four bytes, each passed through
                // CommandPackets.encodeDirection, fill zones 1 to 4.
                AirControl.setZone1(CommandPackets.encodeDirection(data[offset + 2] & 255));
                AirControl.setZone2(CommandPackets.encodeDirection(data[offset + 3] & 255));
                AirControl.setZone3(CommandPackets.encodeDirection(data[offset + 4] & 255));
                AirControl.setZone4(CommandPackets.encodeDirection(data[offset + 5] & 255));
                break;
            case 35: {
                // Type 35 reads six payload bytes, so the frame must hold offset + 8 bytes.
                int flags = data[offset + 2] & 255;
                int modeByte = data[offset + 3] & 255;
                int fanByte = data[offset + 4] & 255;
                int tempByteA = data[offset + 5] & 255;
                int tempByteB = data[offset + 6] & 255;
                int reservedByte = data[offset + 7] & 255;
                
                // The bits of flags, from the most significant down, go to parameters 10, 11, 12,
                // 53, 13, 62, 16 and 15. Example: flags 0x81 sends 1 to parameters 10 and 15 and 0
                // to the rest.
                CanbusFactory.sendParam(10, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 5) & 1);
                CanbusFactory.sendParam(53, (flags >> 4) & 1);
                CanbusFactory.sendParam(13, (flags >> 3) & 1);
                CanbusFactory.sendParam(62, (flags >> 2) & 1);
                CanbusFactory.sendParam(16, (flags >> 1) & 1);
                CanbusFactory.sendParam(15, (flags >> 0) & 1);
                
                // Only the low nibble is decoded. It becomes a three-flag pattern sent to 19, 20
                // and 18, and the raw nibble also goes to 77. Example: nibble 3 gives row 0, col
                // 1, state 1; nibbles 4 to 15 give all zeros.
                int modeValue = modeByte & 15;
                int row = 0, col = 0, stateVal = 0;
                switch (modeValue) {
                    case 0:
                        row = 1;
                        col = 0;
                        stateVal = 0;
                        break;
                    case 1:
                        row = 1;
                        col = 1;
                        stateVal = 0;
                        break;
                    case 2:
                        row = 0;
                        col = 1;
                        stateVal = 0;
                        break;
                    case 3:
                        row = 0;
                        col = 1;
                        stateVal = 1;
                        break;
                    default:
                        row = 0;
                        col = 0;
                        stateVal = 0;
                        break;
                }
                CanbusFactory.sendParam(19, row);
                CanbusFactory.sendParam(20, col);
                CanbusFactory.sendParam(18, stateVal);
                CanbusFactory.sendParam(77, modeValue);
                
                CanbusFactory.sendParam(21, fanByte & 255);
                
                int val27 = -2;
                int val28 = -2;
                // When the system property persist.fyt.reversetemp is true, the left and right
                // temperature bytes swap before decoding; it defaults to false.
                boolean swapTemps = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                int valLeft = swapTemps ? tempByteB : tempByteA;
                int valRight = swapTemps ? tempByteA : tempByteB;
                
                // Each side maps raw 0 to -2, 254 to -1, 255 to -3, and any other byte to itself,
                // so no raw reading from 1 to 253 collides with the negative results. Example:
                // 0x30 gives 48.
                if (valLeft != 0) {
                    if (valLeft == 254) {
                        val27 = -1;
                    } else if (valLeft != 255) {
                        val27 = valLeft;
                    } else {
                        val27 = -3;
                    }
                }
                CanbusFactory.sendParam(27, val27);
                
                if (valRight != 0) {
                    if (valRight == 254) {
                        val28 = -1;
                    } else if (valRight != 255) {
                        val28 = valRight;
                    } else {
                        val28 = -3;
                    }
                }
                CanbusFactory.sendParam(28, val28);
                break;
            }
            case 37: {
                // Type 37 carries four levels. CommandPackets.defaultLevelG to J hold the previous
                // frame's values for comparison.
                int level1 = data[offset + 2] & 255;
                int level2 = data[offset + 3] & 255;
                int level3 = data[offset + 4] & 255;
                int level4 = data[offset + 5] & 255;
                
                // All zeros turn power off. Otherwise power turns on, with countdownK set to 4 and
                // the countdown task sent, only when the levels differ from the previous frame and
                // SourceState.active is 0. Example: after 0,0,0,0, a frame of 2,0,0,0 with active
                // 0 sets power 1; repeating 2,0,0,0 then does nothing.
                if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                    AirControl.setPowerState(0);
                } else if ((CommandPackets.defaultLevelG == level1 && CommandPackets.defaultLevelH == level2 && CommandPackets.defaultLevelI == level3 && CommandPackets.defaultLevelJ == level4) || SourceState.active != 0) {
                    // no action
                } else {
                    AirControl.setPowerState(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.sendCode(CommandPackets.countdownTask);
                }
                
                // Saved after the check so the next frame compares against this one. The save
                // happens in every branch, including the all-zero one.
                CommandPackets.defaultLevelG = level1;
                CommandPackets.defaultLevelH = level2;
                CommandPackets.defaultLevelI = level3;
                CommandPackets.defaultLevelJ = level4;
                
                // The same four bytes also feed temps 1 to 4 through encodeDirection.
                AirControl.setTemp1(CommandPackets.encodeDirection(data[offset + 2] & 255));
                AirControl.setTemp2(CommandPackets.encodeDirection(data[offset + 3] & 255));
                AirControl.setTemp3(CommandPackets.encodeDirection(data[offset + 4] & 255));
                AirControl.setTemp4(CommandPackets.encodeDirection(data[offset + 5] & 255));
                break;
            }
            case 40: {
                // signByte keeps the byte's sign, but each shift is masked with & 1, so only the
                // single bit survives. reverseFlag swaps which of bits 7 and 6 goes to parameters
                // 2 and 1; bits 5, 4 and 3 always map to 4, 3 and 5.
                int signByte = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (signByte >> 7) & 1);
                    CanbusFactory.sendParam(1, (signByte >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (signByte >> 6) & 1);
                    CanbusFactory.sendParam(1, (signByte >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (signByte >> 5) & 1);
                CanbusFactory.sendParam(3, (signByte >> 4) & 1);
                CanbusFactory.sendParam(5, (signByte >> 3) & 1);
                break;
            }
            case 41:
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 1700);
                break;
            case 48: {
                byte valA = data[offset + 2];
                byte valB = data[offset + 3];
                // The arguments go in reverse byte order: the byte at offset + 3 is passed before
                // the byte at offset + 2.
                CanbusFactory.sendSteerAngleDelta(valB, valA, 7680, false, 5800);
                break;
            }
            case 56:
                // Type 56 starts reading at offset + 6; bytes offset + 2 to offset + 5 are not
                // decoded here.
                CanbusFactory.sendParam(107, data[offset + 6] & 255);
                CanbusFactory.sendParam(108, data[offset + 7] & 255);
                CanbusFactory.sendParam(109, data[offset + 8] & 255);
                CanbusFactory.sendParam(110, data[offset + 9] & 255);
                break;
            case 65: {
                // Parameters 98 and 104 are sent as one-element arrays and the rest as single
                // ints, all through CanbusFactory.sendParam.
                int[] v98 = new int[1];
                v98[0] = (data[offset + 2] >> 7) & 1;
                CanbusFactory.sendParam(98, v98);
                CanbusFactory.sendParam(99, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(100, (data[offset + 2] >> 5) & 1);
                // Words are big-endian. The high byte is shifted and masked with 65280 to drop the
                // sign extension from the byte, then ORed with the low byte. Example: bytes 0x01
                // and 0xF4 give 500.
                CanbusFactory.sendParam(101, ((data[offset + 3] << 8) & 65280) | (data[offset + 4] & 255));
                CanbusFactory.sendParam(102, ((data[offset + 5] << 8) & 65280) | (data[offset + 6] & 255));
                CanbusFactory.sendParam(103, ((data[offset + 7] << 8) & 65280) | (data[offset + 8] & 255));
                
                int[] v104 = new int[1];
                v104[0] = ((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255);
                CanbusFactory.sendParam(104, v104);
                
                // The same word as parameter 104, read as a signed 16-bit value plus 1000.
                // Example: 0x0014 gives 1020, and 0xFFF6 gives 1000 - 10 = 990.
                int tRaw = ((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255);
                if ((32768 & tRaw) != 0) {
                    tRaw = 1000 - (65536 - tRaw);
                } else {
                    tRaw += 1000;
                }
                AirControl.setTargetTemp(tRaw);
                
                // Parameter 105 is a 24-bit value from three bytes; 16711680 masks the top byte
                // after its shift.
                CanbusFactory.sendParam(105, ((data[offset + 11] << 16) & 16711680) | ((data[offset + 12] << 8) & 65280) | (data[offset + 13] & 255));
                CanbusFactory.sendParam(106, ((data[offset + 14] << 8) & 65280) | (data[offset + 15] & 255));
                CanbusFactory.sendParam(111, data[offset + 16] & 255);
                CanbusFactory.sendParam(112, data[offset + 17] & 255);
                // The byte at offset + 19 goes to 113, while the byte at offset + 18 supplies only
                // bits 4 and 5 for the light states.
                CanbusFactory.sendParam(113, data[offset + 19] & 255);
                CommandPackets.applyLightStates((data[offset + 18] >> 4) & 1, (data[offset + 18] >> 5) & 1, 0);
                break;
            }
            case 125:
                // Only subtype 1 is handled. Bits 3 and 4 of the next byte drive the light states,
                // and the byte, masked to 0..255, is passed with code 1049 to
                // ModuleCallbackList.dispatchAll for CanBusState.widgetSlots.
                if ((data[offset + 2] & 255) == 1) {
                    int lightFlags = data[offset + 3];
                    CommandPackets.applyLightStates((lightFlags >> 3) & 1, (lightFlags >> 4) & 1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, lightFlags & 255}, null, null);
                    break;
                }
                break;
            case 127:
                // length counts the whole frame, so length - 2 is the text after the two header
                // bytes. The text is decoded with the platform default charset, and a length below
                // 2 throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void onRelease() {
        // Reverses onInit and also removes CommandPackets.repeatTask from CanbusKeys.
        EventHub.bus.unregister(CommandPackets.repeatStartTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusKeys.removeKey(CommandPackets.repeatTask);
    }

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Sends the current local time as the data after command 130 with a length of 6: the
            // year minus 2000, the month as 1 to 12 (Time.month counts from 0), the day, hour and
            // minute, then a trailing 0. Each value is cast to byte.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            CanSender.sendMcuData(227, 130, 6, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, (byte) t.hour, (byte) t.minute, 0);
        }
    };

    public final void send(int key, int value) {
        // key and value are the two data bytes given by the length 2. The command is written as
        // -125, whose low eight bits equal 0x83.
        CanSender.sendMcuData(227, -125, 2, key, value);
    }

    public final void launchAirActivity() {
        // Starts the screen only when it is not already on top. 268435456 is
        // Intent.FLAG_ACTIVITY_NEW_TASK, needed because the start comes from the Application
        // context rather than an Activity.
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
            Intent i = new Intent();
            i.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.ActivityNewAir");
            i.addCategory("android.intent.category.DEFAULT");
            i.setFlags(268435456);
            App.getInstance().startActivity(i);
        }
    }

    @Override
    public CanResult queryState(int widgetId, int[] indices, float[] valFloat, String[] valString) {
        // BaseModule.get forwards here, so get returns null to its caller.
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int mask, int controlId) {
        // Masks 0 to 113 send the current slotValues entry to the buffer; any other mask is
        // ignored.
        if (mask >= 0 && mask < 114) {
            ModuleCallbackList.sendInts(buffer, mask, CanBusState.slotValues[mask]);
        }
    }
}
