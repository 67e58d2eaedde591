/*
 * Decodes frames from the car bus into numbered parameter slots, key events, radar readings and
 * text, and turns panel and app requests into MCU writes. parseFrame switches on the first frame
 * byte and publishes decoded fields through CanbusFactory or HandlerMain; register later reads
 * those slots back from CanBusState.slotValues. onInit queues the clock task and hooks
 * sendFirstTask to ACC-on, and onRelease undoes both and drops any running countdownTask. Switch
 * commands compare the requested state with slots filled from frame 35 and pulse a key only when
 * they differ, so those slots must be current for the toggles to land right.
 */
package app.canbus;

import app.canbus2.CommandPackets;

import module.canbus.analysis.Type1Xp1Data;

import android.os.SystemProperties;
import android.text.format.Time;

import app.canbus2.BusSender;
import app.canbus.CanCommands;
import dev.ToolkitDev;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.DataMain;
import util.log.LogType;

/**
 * Maps the incoming frame types to numbered slots through CanbusFactory. Outgoing commands go
 * through ToolkitDev with code 227.
 */
public class AirControl extends BaseModule {
    /**
     * Index into KeyCanKeyTable of the last matched key code, kept so a release frame can send the
     * same key as its press. 255 means no key is held; it is set back after every release.
     */
    public int savedIndex = 255;
    /**
     * Unsigned key code of the most recent frame 32, overwritten on each one.
     */
    public int CanKey = 0;
    // received key code -> key sent to the system
    public int[][] KeyCanKeyTable = {
        {1, 7},
        {2, 8},
        {3, 3},
        {4, 4},
        {5, 12},
        {6, 16},
        {7, 2},
        {8, -1},
        {9, 18},
        {10, 26},
        {11, 13}
    };
    /**
     * Counter shared by the two runnables below; sendFirstTask resets it to 5 each time it posts
     * countdownTask.
     */
    public byte countdown = 10;
    /**
     * Runs on ACC-on (registered in onInit). It posts countdownTask and then sets the counter it
     * reads.
     */
    public Runnable sendFirstTask = new Runnable() {
        @Override
        public void run() {
            BusSender.post(countdownTask);
            AirControl.this.countdown = (byte) 5;
        }
    };
    /**
     * Each run lowers countdown by one. While the result is above zero it writes the current
     * sAccOn value under 129. The run that reaches zero removes this task and restores 5. Starting
     * from 5, four runs write before it stops.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            byte remaining = (byte) (AirControl.this.countdown - 1);
            AirControl.this.countdown = remaining;
            if (remaining > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // sAccOn 1 also sends the extra 238 command after the mode.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 238, 1, 0);
                    return;
                }
                return;
            }
            BusSender.remove(AirControl.this.countdownTask);
            AirControl.this.countdown = (byte) 5;
        }
    };
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Builds the local time in the device time zone and sends hour and minute as bytes,
            // with the first value fixed at 1, under the same 131 command that cmd action 1 sends.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            ToolkitDev.writeMcu(227, 131, 3, 1, (byte) t.hour, (byte) t.minute);
        }
    };

    @Override
    public void parseFrame(byte[] frame, int frameOffset, int length) {
        // Payload fields are read from frameOffset + 2 on; the byte at frameOffset + 1 is not read
        // here.
        int command = frame[frameOffset] & 255;
        switch (command) {
            case 32: {
                byte keyCode = frame[frameOffset + 2];
                byte keyState = frame[frameOffset + 3];
                // The code is unsigned (0..255). If nothing in KeyCanKeyTable matches, index ends at
                // KeyCanKeyTable.length, and the press branch checks for that before using the table.
                CanKey = keyCode & 255;
                // Linear search of the key table. Example: code 5 stops at index 4, so a press
                // sends key 12 with state 0, and the release sends key 12 with state 1 from
                // savedIndex 4.
                int index = 0;
                while (index < KeyCanKeyTable.length) {
                    if (CanKey == KeyCanKeyTable[index][0]) {
                        // KeyCanKeyTable has no code 0, so every match updates savedIndex. This
                        // includes a release frame, which means a release sends the key from its
                        // own code when that code is known.
                        if (CanKey != 0) {
                            savedIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Code 8 maps to -1 in KeyCanKeyTable, so it is handled here as a toggle on press
                // rather than as a key.
                if (CanKey != 8) {
                    // The state is compared unsigned; values other than 0 and 1 send nothing and
                    // leave savedIndex as it is.
                    int pressed = keyState & 255;
                    if (pressed == 1) {
                        if (index < KeyCanKeyTable.length) {
                            BusSender.sendKey(KeyCanKeyTable[index][1], 0);
                        }
                        return;
                    }
                    if (pressed == 0) {
                        int lastIndex = savedIndex;
                        if (lastIndex < KeyCanKeyTable.length && lastIndex != 255) {
                            BusSender.sendKey(KeyCanKeyTable[lastIndex][1], 1);
                        }
                        // Cleared even when nothing was sent, so a second release in a row sends
                        // no key.
                        savedIndex = 255;
                    }
                    return;
                }
                if (keyState == 1) {
                    // On press, the toggle is set to 1 when sHostBackcar is 0 and to 0 otherwise.
                    if (DataMain.sHostBackcar == 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    }
                    CanbusFactory.setArmBackCar(0);
                }
                return;
            }
            case 35: {
                // Byte 2 holds on/off flags, byte 3 the airflow mode, byte 4 the fan level in its
                // low nibble. Bit 2 of the flags is not read.
                byte flags = frame[frameOffset + 2];
                byte blowMode = frame[frameOffset + 3];
                byte fanLevel = frame[frameOffset + 4];
                CanbusFactory.sendParam(10, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 5) & 1);
                CanbusFactory.sendParam(72, (flags >> 4) & 1);
                CanbusFactory.sendParam(63, (flags >> 3) & 1);
                CanbusFactory.sendParam(16, (flags >> 1) & 1);
                CanbusFactory.sendParam(65, (flags >> 0) & 1);
                int blowUp = 0;
                int blowBody = 0;
                int blowFoot = 0;
                // Mode 1 sets body only, 2 body and foot, 3 foot only, 4 up and foot; any other
                // value leaves all three slots at 0.
                switch (blowMode & 255) {
                    case 1:
                        blowBody = 1;
                        break;
                    case 2:
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    case 3:
                        blowFoot = 1;
                        break;
                    case 4:
                        blowUp = 1;
                        blowFoot = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(18, blowUp);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(20, blowFoot);
                // Only the low four bits count: a raw 0x37 gives fan level 7.
                CanbusFactory.sendParam(21, fanLevel & 15);
                int leftTemp = frame[frameOffset + 5] & 255;
                int rightTemp = frame[frameOffset + 6] & 255;
                // With the property unset or false, the bytes are swapped: left comes from byte 6
                // and right from byte 5. Setting it true keeps byte 5 as left.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = frame[frameOffset + 6] & 255;
                    rightTemp = frame[frameOffset + 5] & 255;
                }
                // Raw 0 and 1 map to -2, raw 15 to -3, and any other value to value * 10 + 160.
                // Example: raw 6 gives 220.
                switch (leftTemp & 255) {
                    case 0:
                    case 1:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 15:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, (leftTemp * 10) + 160);
                        break;
                }
                switch (rightTemp & 255) {
                    case 0:
                    case 1:
                        CanbusFactory.sendParam(28, -2);
                        return;
                    case 15:
                        CanbusFactory.sendParam(28, -3);
                        return;
                    default:
                        CanbusFactory.sendParam(28, (rightTemp * 10) + 160);
                        return;
                }
            }
            case 38:
                // Front readings go straight through scaleValue on every frame, with no change
                // check as the rear sensors have.
                HandlerMain.radarFl(CommandPackets.scaleValue(frame[frameOffset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.scaleValue(frame[frameOffset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.scaleValue(frame[frameOffset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.scaleValue(frame[frameOffset + 5] & 255));
                return;
            case 39: {
                // Raw unsigned readings, kept for the change test below; the values passed to
                // HandlerMain are scaled separately further down.
                int rearLeft = frame[frameOffset + 2] & 255;
                int rearLeftCenter = frame[frameOffset + 3] & 255;
                int rearRightCenter = frame[frameOffset + 4] & 255;
                int rearRight = frame[frameOffset + 5] & 255;
                // Rear sensors react only when a reading changed since the last frame and
                // sHostBackcar is 0. Any nonzero reading shows the display. All zeros with radarAutoHide
                // set to 1 sets displayState to 2 and posts the hide task.
                if ((Type1Xp1Data.RadarRl != rearLeft || Type1Xp1Data.RadarRml != rearLeftCenter || Type1Xp1Data.RadarRmr != rearRightCenter || Type1Xp1Data.RadarRr != rearRight) && DataMain.sHostBackcar == 0) {
                    if (rearLeft != 0 || rearLeftCenter != 0 || rearRightCenter != 0 || rearRight != 0) {
                        HandlerMain.radar(1);
                    } else if (DataMain.radarAutoHide == 1) {
                        Type1Xp1Data.radarnum = 2;
                        BusSender.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // Stored on every frame, even when sHostBackcar blocks the reaction, so the next
                // frame compares against these values.
                Type1Xp1Data.RadarRl = rearLeft;
                Type1Xp1Data.RadarRml = rearLeftCenter;
                Type1Xp1Data.RadarRmr = rearRightCenter;
                Type1Xp1Data.RadarRr = rearRight;
                HandlerMain.radarRl(CommandPackets.scaleValue(frame[frameOffset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.scaleValue(frame[frameOffset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.scaleValue(frame[frameOffset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.scaleValue(frame[frameOffset + 5] & 255));
                return;
            }
            case 40: {
                byte doors = frame[frameOffset + 2];
                // Bits 7 and 6 go to slots 2 and 1, or crossed when CanBusState.reverseFlag is
                // nonzero. Bits 1 and 0 are not read.
                int highBit = (doors >> 7) & 1;
                int nextBit = (doors >> 6) & 1;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, highBit);
                    CanbusFactory.sendParam(1, nextBit);
                } else {
                    CanbusFactory.sendParam(2, nextBit);
                    CanbusFactory.sendParam(1, highBit);
                }
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                // Bit 2 feeds slot 0 and bit 3 feeds slot 5, out of bit order.
                CanbusFactory.sendParam(0, (doors >> 2) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                return;
            }
            case 48:
                // Shifting a signed byte keeps its sign, and the mask removes the extra bits.
                // Example: byte 0xF0 (-16) >> 4 is -1, and & 15 gives 15.
                CanbusFactory.sendParamArray(98, new int[]{(frame[frameOffset + 2] >> 5) & 1});
                // Some slots go out through sendParamArray as one-element arrays and the rest
                // through sendParam; both carry a single value.
                CanbusFactory.sendParam(99, (frame[frameOffset + 2] >> 4) & 1);
                // Two-bit field in bits 3..2, range 0..3.
                CanbusFactory.sendParam(100, (frame[frameOffset + 2] >> 2) & 3);
                CanbusFactory.sendParam(101, (frame[frameOffset + 2] >> 0) & 3);
                CanbusFactory.sendParam(102, (frame[frameOffset + 3] >> 0) & 255);
                CanbusFactory.sendParamArray(103, new int[]{(frame[frameOffset + 4] >> 7) & 1});
                CanbusFactory.sendParam(104, (frame[frameOffset + 4] >> 6) & 1);
                CanbusFactory.sendParam(105, (frame[frameOffset + 4] >> 5) & 1);
                CanbusFactory.sendParam(106, (frame[frameOffset + 4] >> 3) & 3);
                CanbusFactory.sendParam(107, (frame[frameOffset + 4] >> 2) & 1);
                CanbusFactory.sendParam(108, (frame[frameOffset + 4] >> 0) & 3);
                CanbusFactory.sendParamArray(109, new int[]{(frame[frameOffset + 5] >> 7) & 1});
                CanbusFactory.sendParam(110, (frame[frameOffset + 5] >> 6) & 1);
                CanbusFactory.sendParam(111, (frame[frameOffset + 5] >> 5) & 1);
                CanbusFactory.sendParam(112, (frame[frameOffset + 5] >> 4) & 1);
                CanbusFactory.sendParam(113, (frame[frameOffset + 5] >> 3) & 1);
                // Three-bit field in bits 2..0, range 0..7.
                CanbusFactory.sendParam(114, (frame[frameOffset + 5] >> 0) & 7);
                CanbusFactory.sendParamArray(115, new int[]{(frame[frameOffset + 6] >> 5) & 1});
                CanbusFactory.sendParam(116, (frame[frameOffset + 6] >> 4) & 1);
                CanbusFactory.sendParam(117, (frame[frameOffset + 6] >> 3) & 1);
                CanbusFactory.sendParam(118, (frame[frameOffset + 6] >> 2) & 1);
                CanbusFactory.sendParam(119, (frame[frameOffset + 6] >> 1) & 1);
                CanbusFactory.sendParam(120, (frame[frameOffset + 6] >> 0) & 1);
                CanbusFactory.sendParam(121, (frame[frameOffset + 7] >> 0) & 255);
                return;
            case 49:
                CanbusFactory.sendParam(122, frame[frameOffset + 2] & 255);
                CanbusFactory.sendParam(123, frame[frameOffset + 3] & 255);
                CanbusFactory.sendParam(124, frame[frameOffset + 4] & 255);
                // Little-endian 16-bit value: byte 6 is high, byte 5 low. Example: 0x34 then 0x12
                // gives 0x1234 = 4660.
                CanbusFactory.sendParam(125, ((frame[frameOffset + 6] << 8) & 65280) | (frame[frameOffset + 5] & 255));
                CanbusFactory.sendParam(126, ((frame[frameOffset + 8] << 8) & 65280) | (frame[frameOffset + 7] & 255));
                // This one is big-endian: byte 9 is high and byte 10 low.
                CanbusFactory.sendParamArray(127, new int[]{(frame[frameOffset + 10] & 255) | ((frame[frameOffset + 9] << 8) & 65280)});
                return;
            case 66:
                // Little-endian 24-bit value over bytes 2..4. Example: 0x01, 0x02, 0x03 give
                // 0x030201 = 197121. This case reads up to frameOffset + 25, so a shorter buffer
                // throws ArrayIndexOutOfBoundsException.
                CanbusFactory.sendParam(128, ((frame[frameOffset + 4] << 16) & 16711680) | ((frame[frameOffset + 3] << 8) & 65280) | (frame[frameOffset + 2] & 255));
                // Big-endian, unlike the other multi-byte fields in this frame: byte 5 is high,
                // byte 6 low.
                CanbusFactory.sendParam(129, ((frame[frameOffset + 5] << 8) & 65280) | (frame[frameOffset + 6] & 255));
                CanbusFactory.sendParam(130, frame[frameOffset + 7] & 255);
                CanbusFactory.sendParam(131, frame[frameOffset + 8] & 255);
                CanbusFactory.sendParam(132, frame[frameOffset + 9] & 255);
                CanbusFactory.sendParam(133, frame[frameOffset + 10] & 255);
                CanbusFactory.sendParam(134, ((frame[frameOffset + 13] << 16) & 16711680) | ((frame[frameOffset + 12] << 8) & 65280) | (frame[frameOffset + 11] & 255));
                CanbusFactory.sendParam(135, ((frame[frameOffset + 15] << 8) & 65280) | (frame[frameOffset + 14] & 255));
                CanbusFactory.sendParam(136, frame[frameOffset + 16] & 255);
                CanbusFactory.sendParam(137, frame[frameOffset + 17] & 255);
                CanbusFactory.sendParam(138, frame[frameOffset + 18] & 255);
                CanbusFactory.sendParam(139, frame[frameOffset + 19] & 255);
                CanbusFactory.sendParam(140, ((frame[frameOffset + 22] << 16) & 16711680) | ((frame[frameOffset + 21] << 8) & 65280) | (frame[frameOffset + 20] & 255));
                CanbusFactory.sendParam(141, ((frame[frameOffset + 24] << 8) & 65280) | (frame[frameOffset + 23] & 255));
                CanbusFactory.sendParam(142, frame[frameOffset + 25] & 255);
                return;
            case 67:
                // Each of bytes 2 and 3 splits into a high nibble and a low nibble, each in 0..15.
                CanbusFactory.sendParamArray(143, new int[]{(frame[frameOffset + 2] >> 4) & 15});
                CanbusFactory.sendParam(144, (frame[frameOffset + 2] >> 0) & 15);
                CanbusFactory.sendParamArray(145, new int[]{(frame[frameOffset + 3] >> 4) & 15});
                CanbusFactory.sendParam(146, (frame[frameOffset + 3] >> 0) & 15);
                CanbusFactory.sendParam(147, frame[frameOffset + 4] & 255);
                CanbusFactory.sendParam(148, frame[frameOffset + 5] & 255);
                CanbusFactory.sendParam(149, frame[frameOffset + 6] & 255);
                CanbusFactory.sendParam(150, frame[frameOffset + 7] & 255);
                return;
            case 82:
                // Hands the two raw bytes over with byte 3 first, together with the flag and limit
                // shown; the combining is done in CanbusFactory.
                CanbusFactory.sendSteerAngleSigned16(frame[frameOffset + 3], frame[frameOffset + 2], true, 5500);
                return;
            case 125:
                // Only subtype 1 carries light bits; other subtypes are ignored.
                if ((frame[frameOffset + 2] & 255) == 1) {
                    byte lights = frame[frameOffset + 3];
                    // Bits 3 and 4 of the light byte go either to the timer path (property 0 or
                    // unset) or straight to the light states; the third argument is always 0.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CommandPackets.updateLightTimers((lights >> 3) & 1, (lights >> 4) & 1, 0);
                        return;
                    } else {
                        CommandPackets.applyLightStates((lights >> 3) & 1, (lights >> 4) & 1, 0);
                        return;
                    }
                }
                return;
            case 127:
                // Treats length as the byte count from frameOffset, so the text spans frameOffset
                // + 2 up to frameOffset + length. It is decoded with the platform default charset.
                CanbusFactory.sendText(new String(frame, frameOffset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onInit() {
        // Queued here and removed in onRelease; the two calls must stay paired so the task is not
        // left running after release.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        // Each ACC-on event runs sendFirstTask, which starts a fresh countdown.
        EventMain.NE_ACC_ON.addNotify(this.sendFirstTask, 1);
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.panelEnabled = 1;
        this.settings.fanEnabled = 1;
        this.settings.tempEnabled = 1;
        this.settings.modeEnabled = 1;
        this.settings.rearEnabled = 0;
        this.settings.seatEnabled = 0;
        this.settings.wheelEnabled = 0;
        this.settings.autoEnabled = 0;
        this.settings.syncEnabled = 0;
        // Command codes announced to the host; onSwitchCommand acts on 33, 34, 36, 38, 39, 41 and
        // 42.
        this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Limits updateCode to 0..150. 150 is the highest slot parseFrame writes.
        if (updateCode >= 0 && updateCode < 151) {
            // The update argument is not used; the callback gets the stored value. Example:
            // updateCode 21 returns the last fan level from frame 35.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(this.sendFirstTask);
        // Stops a countdown that is still running, so no mode writes follow a release.
        BusSender.remove(this.countdownTask);
    }

    @Override
    public ModuleObject get(int action, int[] values, float[] floats, String[] texts) {
        // This module answers no queries; every call returns null.
        return null;
    }

    @Override
    public void onSwitchCommand(int[] cmd) {
        // Arrays shorter than two are ignored before anything is logged.
        if (cmd != null && cmd.length >= 2) {
            int opcode = cmd[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + cmd[0] + "      value = " + cmd[1]);
            switch (opcode) {
                // On/off requests are turned into key toggles. A nonzero value pulses only if the
                // slot reads 0, and zero pulses only if it reads 1. Example: {33, 1} with slot 10
                // at 0 pulses key 1; with slot 10 at 1 nothing is sent.
                case 33:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            pulseAirKey(1);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[10] == 1) {
                        pulseAirKey(1);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            pulseAirKey(2);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 1) {
                        pulseAirKey(2);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            pulseAirKey(5);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[65] == 1) {
                        pulseAirKey(5);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (cmd[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            pulseAirKey(3);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[12] == 1) {
                        pulseAirKey(3);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only exactly -1 selects key 10; every other value, including 0, selects key
                    // 11.
                    if (cmd[1] == -1) {
                        pulseAirKey(10);
                        return;
                    } else {
                        pulseAirKey(11);
                        return;
                    }
                case 41:
                    // Nonzero and zero choose between two keys, with no check against any slot.
                    if (cmd[1] != 0) {
                        pulseAirKey(12);
                        return;
                    } else {
                        pulseAirKey(13);
                        return;
                    }
                case 42:
                    if (cmd[1] != 0) {
                        pulseAirKey(14);
                        return;
                    } else {
                        pulseAirKey(15);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void cmd(int action, int[] values, float[] floats, String[] texts) {
        // Each action needs a minimum number of values; extra values are ignored and shorter or
        // null arrays send nothing.
        switch (action) {
            case 0:
                if (values != null && values.length >= 2) {
                    ToolkitDev.writeMcu(227, 144, 2, values[0], values[1]);
                    return;
                }
                return;
            case 1:
                if (values != null && values.length >= 3) {
                    ToolkitDev.writeMcu(227, 131, 3, values[0], values[1], values[2]);
                    return;
                }
                return;
            case 2:
                if (values != null && values.length >= 2) {
                    ToolkitDev.writeMcu(227, 132, 2, values[0], values[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // press and release an air panel key
    public final void pulseAirKey(int key) {
        // Writes state 1 and then state 0 for the same key, so the MCU sees a press and a release.
        ToolkitDev.writeMcu(227, -124, 2, key, 1);
        // Blocks the calling thread for about 200 ms between the two writes, so each switch
        // command that pulses a key takes at least that long.
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, -124, 2, key, 0);
    }
}
