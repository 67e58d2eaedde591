/*
 * Turns frames from the vehicle bus into key events, numbered settings parameters, a steering
 * angle, climate values and widget updates, and builds command frames back to the MCU. parseFrame
 * picks a handler by the byte after the offset; button and slider handlers keep state between
 * frames so that a release or a relative move can be rebuilt from absolute reports. onInit
 * registers startTask, which starts a five-count tickTask that repeats a request chosen by the
 * last source while ACC is on. onRelease undoes the registration and the schedule, so the two
 * calls must come in that order.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.protocol.CanSender;
import app.settings.AppContext2;
import app.util.AudioControl;

public class CanControl extends BaseModule {
    /**
     * Row in modeCodes of the last matched button from a 17 frame, or 255 after a release has been
     * handled; it starts at 0 as the Java default.
     */
    public int modeIndex;

    public int levelIndex;

    /**
     * Last raw button code read from a 17 frame; 0xFF until the first one arrives.
     */
    public int mode = 0xFF;

    /**
     * Each row is {reported code, key code given to sendKey}; the lookup is linear and the first
     * match wins, and codes 5 and 48 both give key 18.
     */
    public int[][] modeCodes = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 2}, {12, 25}, {23, 1}, {48, 18}};

    public int level = 0xFF;

    /**
     * Same layout as modeCodes, used by 33 frames; codes 40 and 52 both give key 18.
     */
    public int[][] levelCodes = {{1, 0}, {2, 3}, {3, 4}, {6, 6}, {9, 12}, {23, 34}, {24, 35}, {25, 32}, {26, 33}, {32, 1}, {36, 54}, {40, 18}, {42, 29}, {47, 9}, {51, 24}, {52, 18}, {53, 26}, {55, 55}, {57, 25}, {97, 63}};

    /**
     * Last absolute slide positions for move flags 1 and 2; each 34 frame sends keys for the
     * difference from these, and startTask sets both back to 0.
     */
    public int sliderLeft = 0;
    public int sliderRight = 0;

    /**
     * Ticks left in the current tickTask run; tickTask lowers it before it tests it.
     */
    public int countdown = 0;

    /**
     * Runs when the event registered in onInit fires. Because it zeroes the sliders, the next
     * slide report is counted from 0.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.schedule(tickTask);
            countdown = 5;
            sliderLeft = sliderRight = 0;
        }
    };

    /**
     * Starting from 5, the runs leave 4, 3, 2 and 1, and each of them may send; the fifth run
     * reaches 0, cancels itself and sets the count back to 5.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            int i = countdown - 1;
            countdown = i;
            if (i > 0) {
                // When ACC is not 1, a run only uses up a count and sends nothing.
                if (AppContext2.DataState.accOn == 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 3, 106, 5, 240, 1);
                    // The second frame carries 1 to 4 according to lastSource; any other source
                    // gets only the first frame.
                    switch (CanBusState.lastSource) {
                        case 459196:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 1, 83);
                            return;
                        case 5505468:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 2, 83);
                            return;
                        case 5571004:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 3, 83);
                            return;
                        case 5636540:
                            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 36, 4, 83);
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            // Both this line and startTask set the count to 5, so a later start always gets four
            // sending runs.
            ControlHub.CanbusKeys.cancel(tickTask);
            countdown = 5;
        }
    };

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enableMode = 1;
        this.settings.showMode = 1;
        this.settings.resetMode = 0;
        this.settings.extraA = 0;
        this.settings.extraB = 0;
        this.settings.variantFlag = 1;
        this.settings.variantZero = 0;
        // variantFlag is already 1, so of the listed sources only 5636540 changes it, to 0.
        switch (CanBusState.lastSource) {
            case 459196:
            case 5505468:
            case 5571004:
                this.settings.variantFlag = 1;
                break;
            case 5636540:
                this.settings.variantFlag = 0;
                break;
            default:
                break;
        }
        // The second argument 1 is passed to the event bus unchanged; onRelease must undo this
        // registration.
        AppContext2.ChannelTable.EventBus.register(this.startTask, 1);
    }

    @Override
    public void onRelease() {
        AppContext2.ChannelTable.EventBus.unregister(this.startTask);
        // Cancelling here stops a run that is still counting down after the module is released.
        ControlHub.CanbusKeys.cancel(this.tickTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The command is a signed byte, so case -16 matches the raw byte 0xF0. The caller must
        // pass a frame long enough for every index read by the chosen case.
        byte cmd = data[offset + 1];
        switch (cmd) {
            case -16:
                // Takes length-2 bytes from offset+2 and decodes them with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 17:
                this.mode = data[offset + 4] & 255;
                int i = data[offset + 5] & 255;
                int j = 0;
                // find the table row for the reported button code
                while (j < this.modeCodes.length) {
                    if (this.mode == this.modeCodes[j][0]) {
                        if (this.mode != 0) {
                            this.modeIndex = j;
                        }
                        break;
                    }
                    j++;
                }
                // State 1 sends the matched row's key with 0, and state 0 sends the remembered
                // row's key with 1. For example, code 3 at state 1 gives j=2 and sendKey(12,0);
                // then code 0 at state 0 does not match, keeps modeIndex 2 and sends
                // sendKey(12,1).
                switch (255 & i) {
                    case 0:
                        // The 255 sentinel keeps a second release from sending the same key again.
                        // A press whose code is not in the table leaves j equal to the table
                        // length, so no key is sent.
                        if (this.modeIndex < this.modeCodes.length && this.modeIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.modeCodes[this.modeIndex][1], 1);
                        }
                        this.modeIndex = 255;
                        break;
                    case 1:
                        if (j < this.modeCodes.length) {
                            ControlHub.CanbusKeys.sendKey(this.modeCodes[j][1], 0);
                        }
                        break;
                }
                // Bytes 9 and 8 are passed unsigned, in that order, along with the fixed arguments
                // true and 540.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
                // Bit 3 of byte 2 goes out on the same 1049 channel as the 50 frame; the first
                // array element, 3 here and 1 there, tells the two apart.
                int value = (data[offset + 2] >> 3) & 1;
                AudioControl.ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{3, value}, null, null);
                return;
            case 18:
                int value2 = (data[offset + 4] >> 0) & 255;
                // With reverseFlag 0 and byte 0x80, parameter 1 gets 1 and parameter 2 gets 0; any
                // other flag swaps them, so parameter 2 gets 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (value2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (value2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (value2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (value2 >> 7) & 1);
                }
                // Bits 5, 4 and 3 go to parameters 3, 4 and 5 whatever reverseFlag is.
                CanbusFactory.sendParam(3, (value2 >> 5) & 1);
                CanbusFactory.sendParam(4, (value2 >> 4) & 1);
                CanbusFactory.sendParam(5, (value2 >> 3) & 1);
                return;
            case 33:
                // Same press and release scheme as the 17 frame, but it reads levelCodes with the
                // code in byte 2 and the state in byte 3.
                this.level = data[offset + 2] & 255;
                int k = data[offset + 3] & 255;
                int j2 = 0;
                // find the table row for the reported button code
                while (j2 < this.levelCodes.length) {
                    if (this.level == this.levelCodes[j2][0]) {
                        if (this.level != 0) {
                            this.levelIndex = j2;
                        }
                        break;
                    }
                    j2++;
                }
                switch (255 & k) {
                    case 0:
                        if (this.levelIndex < this.levelCodes.length && this.levelIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.levelCodes[this.levelIndex][1], 1);
                        }
                        this.levelIndex = 255;
                        return;
                    case 1:
                        if (j2 < this.levelCodes.length) {
                            ControlHub.CanbusKeys.sendKey(this.levelCodes[j2][1], 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 34:
                // Both bytes stay signed, so the distance math below works on values from -128 to
                // 127.
                byte moveFlag = data[offset + 2];
                byte slideValue = data[offset + 3];
                switch (moveFlag) {
                    case 1:
                        // For example, sliderLeft 2 and a report of 5 send three sendKey(7,0) and
                        // then one sendKey(7,1); a report of 0 would send two sendKey(8,0) and
                        // then sendKey(8,1).
                        if (slideValue != this.sliderLeft) {
                            if (slideValue <= this.sliderLeft) {
                                if (slideValue < this.sliderLeft) {
                                    for (int i2 = 0; i2 < this.sliderLeft - slideValue; i2++) {
                                        ControlHub.CanbusKeys.sendKey(8, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(8, 1);
                                }
                            } else {
                                for (int i3 = 0; i3 < slideValue - this.sliderLeft; i3++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            }
                        }
                        // The new position is stored even when nothing was sent, so each report is
                        // measured from the last one.
                        this.sliderLeft = slideValue;
                        break;
                    case 2:
                        // Side 2 uses key 31 for an increase and key 30 for a decrease.
                        if (slideValue != this.sliderRight) {
                            if (slideValue <= this.sliderRight) {
                                if (slideValue < this.sliderRight) {
                                    for (int i4 = 0; i4 < this.sliderRight - slideValue; i4++) {
                                        ControlHub.CanbusKeys.sendKey(30, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(30, 1);
                                }
                            } else {
                                for (int i5 = 0; i5 < slideValue - this.sliderRight; i5++) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(31, 1);
                            }
                        }
                        this.sliderRight = slideValue;
                        break;
                }
                return;
            case 49:
                // Parameter 11 is a two-bit field, from 0 to 3; the others read here are single
                // bits.
                CanbusFactory.sendParam(10, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(11, (data[offset + 2] >> 0) & 3);
                CanbusFactory.sendParam(12, (data[offset + 3] >> 4) & 1);
                CanbusFactory.sendParam(13, (data[offset + 3] >> 3) & 1);
                CanbusFactory.sendParam(65, (data[offset + 4] >> 4) & 1);
                CanbusFactory.sendParam(16, (data[offset + 4] >> 5) & 1);
                int setting18;
                int setting19;
                int setting20;
                // one mode byte is spread over the three settings 18, 19 and 20
                switch (data[offset + 6]) {
                    case 1:
                        setting18 = 0;
                        setting19 = 1;
                        setting20 = 0;
                        break;
                    case 2:
                        setting18 = 0;
                        setting19 = 1;
                        setting20 = 1;
                        break;
                    case 3:
                        setting18 = 0;
                        setting19 = 0;
                        setting20 = 1;
                        break;
                    case 4:
                        setting18 = 1;
                        setting19 = 0;
                        setting20 = 1;
                        break;
                    default:
                        setting18 = 0;
                        setting19 = 0;
                        setting20 = 0;
                        break;
                }
                // For example, mode byte 2 gives 18=0, 19=1, 20=1, and any byte outside 1 to 4
                // gives all three 0.
                CanbusFactory.sendParam(18, setting18);
                CanbusFactory.sendParam(19, setting19);
                CanbusFactory.sendParam(20, setting20);
                CanbusFactory.sendParam(21, data[offset + 7] & 255);
                int value3 = data[offset + 8] & 255;
                // Byte values 254 and 255 become -2 and -3; any other value is multiplied by 5, so
                // 12 gives 60.
                if (value3 == 254) {
                    CanbusFactory.sendParam(27, -2);
                } else if (value3 == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, value3 * 5);
                }
                // The low four bits of byte 10, from bit 3 down to bit 0, go to parameters 98 to
                // 101.
                CanbusFactory.sendParam(98, (data[offset + 10] >> 3) & 1);
                CanbusFactory.sendParam(99, (data[offset + 10] >> 2) & 1);
                CanbusFactory.sendParam(100, (data[offset + 10] >> 1) & 1);
                CanbusFactory.sendParam(101, (data[offset + 10] >> 0) & 1);
                return;
            case 50:
                // The mask 0xFF00 removes the sign extension of byte 6; bytes 0x01 and 0x2C give
                // 300.
                int value4 = ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255);
                CanbusFactory.sendParam(1031, value4);
                AudioControl.ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, value4}, null, null);
                return;
            case 65:
                // Each raw byte goes through a ControlHub encoder before it reaches its
                // MainControl setter; bytes 2 and 5 use encodeModeSetting, and bytes 3 and 4 use
                // encodeDirection.
                AppContext2.MainControl.setFanLevel(ControlHub.CommandPackets.encodeModeSetting(data[offset + 2] & 255));
                AppContext2.MainControl.setAirFlow(ControlHub.CommandPackets.encodeDirection(data[offset + 3] & 255));
                AppContext2.MainControl.setRearLevel(ControlHub.CommandPackets.encodeDirection(data[offset + 4] & 255));
                AppContext2.MainControl.setTemperature(ControlHub.CommandPackets.encodeModeSetting(data[offset + 5] & 255));
                return;
            case 97:
                // Field widths differ: two-bit fields give 0 to 3, parameter 117 takes seven bits
                // (0 to 127), and parameters 120 and 126 to 128 take four-bit nibbles (0 to 15).
                CanbusFactory.sendParam(102, (data[offset + 2] >> 6) & 3);
                CanbusFactory.sendParam(118, (data[offset + 2] >> 4) & 3);
                CanbusFactory.sendParam(123, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(103, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(104, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(119, (data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(105, (data[offset + 3] >> 6) & 3);
                CanbusFactory.sendParam(106, (data[offset + 3] >> 4) & 3);
                CanbusFactory.sendParam(107, (data[offset + 3] >> 2) & 3);
                CanbusFactory.sendParam(108, (data[offset + 3] >> 1) & 1);
                CanbusFactory.sendParam(109, (data[offset + 3] >> 0) & 1);
                CanbusFactory.sendParam(124, (data[offset + 4] >> 7) & 1);
                CanbusFactory.sendParam(110, (data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(111, (data[offset + 4] >> 4) & 3);
                CanbusFactory.sendParam(112, (data[offset + 4] >> 3) & 1);
                CanbusFactory.sendParam(113, (data[offset + 4] >> 2) & 1);
                CanbusFactory.sendParam(114, (data[offset + 4] >> 1) & 1);
                CanbusFactory.sendParam(115, (data[offset + 4] >> 0) & 1);
                CanbusFactory.sendParam(116, (data[offset + 5] >> 7) & 1);
                CanbusFactory.sendParam(117, (data[offset + 5] >> 0) & 127);
                CanbusFactory.sendParam(120, (data[offset + 6] >> 4) & 15);
                CanbusFactory.sendParam(121, (data[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(122, (data[offset + 7] >> 6) & 3);
                CanbusFactory.sendParam(125, (data[offset + 7] >> 4) & 3);
                CanbusFactory.sendParam(126, (data[offset + 8] >> 4) & 15);
                CanbusFactory.sendParam(127, (data[offset + 8] >> 0) & 15);
                CanbusFactory.sendParam(128, (data[offset + 9] >> 4) & 15);
                return;
            case 99:
                // Two flag bits from byte 2 are followed by four whole unsigned bytes for
                // parameters 131 to 134.
                CanbusFactory.sendParam(129, (data[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(130, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(131, data[offset + 3] & 255);
                CanbusFactory.sendParam(132, data[offset + 4] & 255);
                CanbusFactory.sendParam(133, data[offset + 5] & 255);
                CanbusFactory.sendParam(134, data[offset + 6] & 255);
                return;
            default:
                return;
        }
    }

    @Override
    public void sendValues(int task, int[] ints, float[] floats, String[] strings) {
        // In every frame built here and in tickTask, the second argument equals the number of
        // bytes after the command byte. ints must hold as many entries as the task reads, and any
        // task other than 0 to 3 sends nothing.
        switch (task) {
            case 0:
                CanSender.SerialDeviceSetup.sendMcuData(227, 2, 61, ints[0], ints[1]);
                break;
            case 1:
                CanSender.SerialDeviceSetup.sendMcuData(227, 4, 111, ints[0], ints[1], ints[2], ints[3]);
                break;
            case 2:
                // This is the frame tickTask sends, with ints[0] in place of 240.
                CanSender.SerialDeviceSetup.sendMcuData(227, 3, 106, 5, ints[0], 1);
                break;
            case 3:
                // Five caller values are padded with three zeros to fill the stated length of 8.
                CanSender.SerialDeviceSetup.sendMcuData(227, 8, 109, ints[0], ints[1], ints[2], ints[3], ints[4], 0, 0, 0);
                break;
        }
    }

    @Override
    public CanbusMessages.QueryResult queryState(int task, int[] ints, float[] floats, String[] strings) {
        // This module answers no query; every task gets null.
        return null;
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Callback cb, int index, int mask) {
        // Only indices 0 to 134 get a reply, the current slot value, and the mask is not used; any
        // other index sends nothing.
        if (index >= 0 && index < 135) {
            AudioControl.ModuleCallbackList.sendInts(cb, index, CanBusState.slotValues[index]);
        }
    }
}
