/*
 * Turns incoming CAN frames into key events and climate parameters, and sends outgoing commands to
 * the MCU. parseFrame dispatches on the first byte of the frame. Key frames look the code up in
 * mappings and press or release keys through CanbusKeys. Status frames split bit fields into
 * CanbusFactory.sendParam calls. The fields code and matchIndex carry the held key from a press
 * frame to its release frame. onInit starts the repeat start task that onRelease removes, and
 * picks settings by CarConfig.code.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SourceState;
import app.core.TaskScheduler;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class ClimateFrameParser2 extends BaseModule {
    /**
     * Each row pairs a key code, read from byte 2 of a 32 frame, with the key passed to
     * CanbusKeys.sendKey, and the lookup takes the first row that matches. Codes 10, 32 and 33
     * take their own branches, so their right-hand values are never sent.
     */
    public int[][] mappings = {
        {1, 7},
        {2, 8},
        {3, 4},
        {4, 3},
        {7, 2},
        {8, 13},
        {10, -1},
        {18, 25},
        {32, 7},
        {33, 8},
        {34, 6},
        {35, 9},
        {37, 54},
        {38, 5},
        {39, 1}
    };
    public int code = 0;
    /**
     * Row index of the last pressed key, kept until a release frame arrives; 255 means no key is
     * held. A code with no row leaves it unchanged.
     */
    public int matchIndex;

    @Override
    public void onInit() {
        // The task posted here is removed again in onRelease.
        TaskScheduler.dispatcher.post(CommandPackets.repeatStartTask, 1);
        // Code 166 clears the package names and sets mode 1, codes 167 and 168 set one package
        // name and mode 0, and any other code leaves the settings as they are.
        switch (CarConfig.code) {
            case 166:
                this.settings.packageNames = null;
                this.settings.type = 0;
                this.settings.mode = 1;
                this.settings.level = 0;
                this.settings.value = 0;
                this.settings.option = 0;
                return;
            case 167:
            case 168:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.type = 0;
                this.settings.mode = 0;
                this.settings.level = 0;
                this.settings.value = 0;
                this.settings.option = 0;
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        TaskScheduler.dispatcher.remove(CommandPackets.repeatStartTask);
        CanbusKeys.stopTask(CommandPackets.repeatTask);
    }

    @Override
    public void sendValues(int what, int[] ints, float[] values, String[] strs) {
        switch (what) {
            case 0:
                if (ints != null && ints.length > 1) {
                    // Needs at least two ints, and each one is cut to its low byte, so 300 goes
                    // out as 44.
                    SerialDeviceSetup.sendMcuData(227, -125, 2, (byte) ints[0], (byte) ints[1]);
                    return;
                }
                return;
            case 1003:
                SerialDeviceSetup.sendMcuData(227, -126, 1, 1);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleData queryState(int what, int[] ints, float[] values, String[] strs) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request rq, int which, int mask) {
        // Ids outside 0 to 104 are ignored so that CarConfig.values is never indexed out of range;
        // mask is not used.
        if (which >= 0 && which < 105) {
            ModuleCallbackList.sendInts(rq, which, CarConfig.values[which]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int dataStart, int dataLength) {
        // Masking makes the command byte unsigned, so the cases compare against 0 to 255.
        switch (data[dataStart] & 255) {
            case 32:
                this.code = data[(dataStart + 2)] & 255;
                int i = 0;
                // After the search, i is either the matching row or mappings.length when the code
                // has no row, and the default branch below relies on this.
                while (i < this.mappings.length) {
                    if (this.code == this.mappings[i][0]) {
                        if (this.code != 0) {
                            this.matchIndex = i;
                            break;
                        }
                        break;
                    }
                    i++;
                }
                switch (this.code) {
                    case 10:
                        // When byte 3 is 1, the back-car state is set from the current source:
                        // source 0 gives 1, source 1 gives 0, and any other source does nothing.
                        if ((data[(dataStart + 3)] & 255) == 1) {
                            if (SourceState.sourceId == 0) {
                                CanbusFactory.setArmBackCar(1);
                                return;
                            } else if (SourceState.sourceId == 1) {
                                CanbusFactory.setArmBackCar(0);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    case 32:
                        int j = 0;
                        // Byte 3 is a repeat count: for example, 3 sends key 7 with state 0 three
                        // times and then once with state 1, while a count of 0 sends only the
                        // state 1 call.
                        while (j < (data[(dataStart + 3)] & 255)) {
                            CanbusKeys.sendKey(7, 0);
                            j++;
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    case 33:
                        int k = 0;
                        while (k < (data[(dataStart + 3)] & 255)) {
                            CanbusKeys.sendKey(8, 0);
                            k++;
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    default:
                        // A nonzero byte 3 is a press, which sends the mapped key with state 0. A
                        // zero byte 3 is a release, which sends state 1 for the row held in
                        // matchIndex and then resets it to 255, so a second release sends nothing.
                        if ((data[(dataStart + 3)] & 255) != 0) {
                            if (i < this.mappings.length) {
                                CanbusKeys.sendKey(this.mappings[i][1], 0);
                                return;
                            }
                            return;
                        } else if (this.matchIndex < this.mappings.length && this.matchIndex != 255) {
                            CanbusKeys.sendKey(this.mappings[this.matchIndex][1], 1);
                            this.matchIndex = 255;
                            return;
                        } else {
                            this.matchIndex = 255;
                            return;
                        }
                }
            case 97:
                // Bit 4 of byte 2 is not read: bits 7, 6 and 5 go to parameters 98 to 100, and
                // bits 3 to 0 go to 101 to 104.
                CanbusFactory.sendParam(98, (data[(dataStart + 2)] >> 7) & 1);
                CanbusFactory.sendParam(99, (data[(dataStart + 2)] >> 6) & 1);
                CanbusFactory.sendParam(100, (data[(dataStart + 2)] >> 5) & 1);
                CanbusFactory.sendParam(101, (data[(dataStart + 2)] >> 3) & 1);
                CanbusFactory.sendParam(102, (data[(dataStart + 2)] >> 2) & 1);
                CanbusFactory.sendParam(103, (data[(dataStart + 2)] >> 1) & 1);
                CanbusFactory.sendParam(104, (data[(dataStart + 2)] >> 0) & 1);
                return;
            case 48:
                // The text runs from byte 2 to the end of the frame and is decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, dataStart + 2, dataLength - 2));
                return;
            case 33:
                // These bytes stay signed, but each use either masks with 255 or shifts and masks
                // out one bit, so sign extension does not change the result; for example, -128 >>
                // 7 & 1 is 1.
                int flags = data[(dataStart + 2)];
                int windByte = data[(dataStart + 3)];
                int levelByte = data[(dataStart + 4)];
                int temp5 = data[(dataStart + 5)];
                int temp6 = data[(dataStart + 6)];
                CanbusFactory.sendParam(53, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 4) & 1);
                CanbusFactory.sendParam(14, (flags >> 2) & 1);
                CanbusFactory.sendParam(16, (flags >> 1) & 1);
                int wind = windByte & 255;
                int wind2 = 0;
                int wind3 = 0;
                int wind4 = 0;
                int wind5 = 0;
                // The wind byte is sent raw as parameter 77 and also split into four flags. Value
                // 1 sets 19, 2 sets 19 and 20, 3 sets 20, 4 sets 20 and 18, and 5 sets 65. Any
                // other value leaves all four flags at 0.
                switch (wind) {
                    case 1:
                        wind2 = 1;
                        break;
                    case 2:
                        wind2 = 1;
                        wind3 = 1;
                        break;
                    case 3:
                        wind3 = 1;
                        break;
                    case 4:
                        wind3 = 1;
                        wind4 = 1;
                        break;
                    case 5:
                        wind5 = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(77, wind);
                CanbusFactory.sendParam(19, wind2);
                CanbusFactory.sendParam(20, wind3);
                CanbusFactory.sendParam(18, wind4);
                CanbusFactory.sendParam(65, wind5);
                CanbusFactory.sendParam(21, levelByte & 255);
                // Swap the two temperature bytes when configured to do so
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp5 = data[(dataStart + 6)];
                    temp6 = data[(dataStart + 5)];
                }
                // Only values 1 to 15 pass through; 0, and 16 or more such as 0x20, are sent as
                // -1. The second temperature below follows the same rule.
                if ((temp5 & 255) <= 0 || (temp5 & 255) >= 16) {
                    CanbusFactory.sendParam(27, -1);
                } else {
                    CanbusFactory.sendParam(27, temp5 & 255);
                }
                if ((temp6 & 255) <= 0 || (temp6 & 255) >= 16) {
                    CanbusFactory.sendParam(28, -1);
                    return;
                } else {
                    CanbusFactory.sendParam(28, temp6 & 255);
                    return;
                }
            default:
                return;
        }
    }
}
