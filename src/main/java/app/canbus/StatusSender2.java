/*
 * Links one CAN bus module and the head unit in both directions. A queued task calls
 * sendStatusText, which reads the active source and its figures from shared static state and
 * builds a 13-slot ASCII display line. That line is sent with command 227 in front. parseFrame
 * reads the frame type of incoming data and, by type, turns steering buttons into key states,
 * stores eight level values, or pushes status bits and bytes out as CanbusFactory parameters.
 * onInit queues the refresh task and resets the launch settings, and onRelease removes that same
 * task instance.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.dvd.AlarmState;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.settings.MainControl;
import app.sound.CarSettingsBus;
import protocol.CanSender;

public class StatusSender2 extends BaseModule {

    /**
     * Row of levelTable for the last pressed button, kept so the later code-0 frame knows which
     * key to report again; 255 marks that no button is held.
     */
    public int selectedIndex;
    /**
     * Raw button code taken from byte 3 of the latest type-0 frame.
     */
    public int currentValue;
    public int[][] levelTable;
    public Runnable refreshTask;

    {
        this.currentValue = 0;
        // pairs of {button code from the bus, key code to dispatch}
        this.levelTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 18}, new int[]{4, 12}, new int[]{5, 4}, new int[]{6, 3}, new int[]{7, 2}};
        // Calls the static refresh, so the queued task reads only shared static state and none of
        // this instance's fields.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                StatusSender2.refreshStatus();
            }
        };
    }

    @Override
    public void onInit() {
        // Adds the same Runnable instance that onRelease removes; a new instance would not match
        // in the removal.
        CanbusFactory.addToQueue(this.refreshTask);
        // Every launch field is zeroed first, so a car type outside 1 to 5 leaves the launch
        // settings empty and disabled.
        LaunchConfig config = this.launchConfig;
        config.packageNames = null;
        config.packageCount = 0;
        config.activityCount = 0;
        config.enabled = 0;
        config.mode = 0;
        config.option = 0;
        config.x = 0;
        config.y = 0;
        config.width = 0;
        config.height = 0;
        int carType = CarConfig.carType;
        // Only car types 1 to 5 get one package name with count 1 and the enabled flag set.
        if (carType == 1 || carType == 2 || carType == 3 || carType == 4 || carType == 5) {
            config.packageNames = new String[]{"com.valdetra.canbus"};
            config.packageCount = 1;
            config.enabled = 1;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.refreshTask);
    }

    public static void refreshStatus() {
        sendStatusText();
    }

    // Builds the text line for the current source (ASCII codes) and sends it prefixed with command 227.
    public static void sendStatusText() {
        // Slot 0 is fixed at 12, slot 1 holds a source code, slot 2 a value, slot 3 is fixed at 8,
        // slots 4 to 11 hold text, and slot 12 is 0; slots a case does not write stay 0.
        int[] line = new int[13];
        line[0] = 12;
        // Slot 2 is forced to 0 while loopIndex is 1, otherwise it copies filteredValue.
        line[2] = (CarSettingsBus.EqState.loopIndex == 1 || CarSettingsBus.EqState.filteredValue == 0) ? 0 : CarSettingsBus.EqState.filteredValue;
        line[3] = 8;
        line[12] = 0;
        switch (AppContext2.DataState.currentAppId) {
            case 1:
                // Modes 0 and 1 and modes 65536 to 65538 each pick their own code for slot 1; any
                // other mode leaves slot 1 at 0.
                int mode = AudioSettings.TimeState.displayMode;
                switch (mode) {
                    case 0:
                        line[1] = 20;
                        break;
                    case 1:
                        line[1] = 21;
                        break;
                    default:
                        switch (mode) {
                            case 65536:
                                line[1] = 17;
                                break;
                            case 65537:
                                line[1] = 18;
                                break;
                            case 65538:
                                line[1] = 19;
                                break;
                        }
                }
                // Any mode outside 65536 to 65538, including 0 and 1, uses four digits plus the
                // letters K h z, e.g. displayValue 1035 gives '1','0','3','5'. Adding 48 turns
                // each digit 0 to 9 into its ASCII character.
                if (mode < 65536 || mode > 65538) {
                    int volume2 = AudioSettings.TimeState.displayValue;
                    line[4] = volume2 / 1000 % 10 + 48;
                    line[5] = volume2 / 100 % 10 + 48;
                    line[6] = volume2 / 10 % 10 + 48;
                    line[7] = volume2 % 10 + 48;
                    line[8] = 'K';
                    line[9] = 'h';
                    line[10] = 'z';
                } else {
                    int volume = AudioSettings.TimeState.displayValue;
                    // Below 10000 the value shows as two digits, a point and two digits, e.g. 9850
                    // gives "98.50M". From 10000 up a third leading digit is added, e.g. 10350
                    // gives "103.50M" in slots 4 to 10.
                    if (volume / 10000 == 0) {
                        line[4] = volume / 1000 % 10 + 48;
                        line[5] = volume / 100 % 10 + 48;
                        line[6] = '.';
                        line[7] = volume / 10 % 10 + 48;
                        line[8] = volume % 10 + 48;
                        line[9] = 'M';
                    } else {
                        line[4] = volume / 10000 + 48;
                        line[5] = volume / 1000 % 10 + 48;
                        line[6] = volume / 100 % 10 + 48;
                        line[7] = '.';
                        line[8] = volume / 10 % 10 + 48;
                        line[9] = volume % 10 + 48;
                        line[10] = 'M';
                    }
                }
                break;
            case 2:
                line[1] = '@';
                line[4] = 'B';
                line[5] = 'T';
                line[6] = ' ';
                line[7] = 'P';
                line[8] = 'H';
                line[9] = 'O';
                line[10] = 'N';
                line[11] = 'E';
                break;
            case 3:
                line[1] = '@';
                line[4] = 'B';
                line[5] = 'T';
                line[6] = ' ';
                line[7] = 'M';
                line[8] = 'U';
                line[9] = 'S';
                line[10] = 'I';
                line[11] = 'C';
                break;
            case 4:
                line[1] = '\"';
                line[4] = 'D';
                line[5] = 'V';
                line[6] = 'D';
                line[7] = ' ';
                line[8] = ' ';
                // Written as three digits in slots 9 to 11, e.g. timeValue 123 gives '1','2','3'.
                int hours = AlarmState.TimeState.timeValue;
                line[9] = (hours / 100) + 48;
                line[10] = ((hours % 100) / 10) + 48;
                line[11] = (hours % 10) + 48;
                break;
            case 5:
                line[1] = 'S';
                line[4] = ' ';
                line[5] = ' ';
                line[6] = 'A';
                line[7] = 'U';
                line[8] = 'X';
                line[9] = ' ';
                line[10] = ' ';
                line[11] = ' ';
                break;
            case 6:
                line[1] = 'Q';
                line[4] = 'T';
                line[5] = 'V';
                break;
            case 8:
            case 10:
                line[1] = 'T';
                line[4] = 'M';
                line[5] = 'U';
                line[6] = 'S';
                line[7] = 'I';
                line[8] = 'C';
                // Same three-digit layout as the case above, e.g. thirdValue 45 gives '0','4','5'.
                int decade = AppContext2.DataState.thirdValue;
                line[9] = (decade / 100) + 48;
                line[10] = ((decade % 100) / 10) + 48;
                line[11] = (decade % 10) + 48;
                break;
            default:
                // Any other app id, including 7 and 9, shows NAVI.
                line[1] = '0';
                line[4] = 'N';
                line[5] = 'A';
                line[6] = 'V';
                line[7] = 'I';
                break;
        }
        // The message is the 13 line slots shifted by one, with command 227 in front, 14 ints in
        // all.
        int[] message = new int[line.length + 1];
        message[0] = 227;
        for (int i = 0; i < line.length; i++) {
            message[i + 1] = line[i];
        }
        CanSender.SerialDeviceSetup.sendMcuData(message);
    }

    // The frame type is taken from the top three bits of the first byte.
    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        // Types 0, 2 and 6 are handled; all other types are ignored.
        switch ((bytes[offset] >> 5) & 7) {
            case 0:
                if (CarConfig.isEnabled()) {
                    // Byte 3 is the button code; the whole block is skipped unless
                    // CarConfig.isEnabled() is true.
                    this.currentValue = bytes[3 + offset] & 255;
                    int i = 0;
                    // Finds the row whose first value equals the code. When none matches, i ends
                    // at the table length, so an unknown nonzero code sends no key and keeps
                    // selectedIndex.
                    while (i < this.levelTable.length) {
                        if (this.currentValue != this.levelTable[i][0]) {
                            i++;
                            continue;
                        }
                        if (this.currentValue != 0) {
                            this.selectedIndex = i;
                        }
                        break;
                    }
                    // Example: code 4 matches row 3 and sends key 12 with state 0. A later code 0
                    // sends key 12 with state 1 and resets selectedIndex to 255, so a second 0
                    // sends nothing.
                    if (this.currentValue != 0) {
                        if (i < this.levelTable.length) {
                            ControlHub.CanbusKeys.setKeyState(this.levelTable[i][1], 0);
                        }
                    } else {
                        // button released: release the key pressed last
                        if (this.selectedIndex < this.levelTable.length && this.selectedIndex != 255) {
                            ControlHub.CanbusKeys.setKeyState(this.levelTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                    }
                    // Bytes 6 and 5 are passed on whatever button code arrived, but only when the
                    // frame is type 0 and the car config is enabled.
                    CanbusFactory.sendSteerAngleMagnitude15(bytes[6 + offset], bytes[5 + offset], false, 12288);
                    return;
                }
                return;
            case 2:
                int level1 = bytes[1 + offset] & 255;
                int level2 = bytes[2 + offset] & 255;
                int level3 = bytes[3 + offset] & 255;
                int level4 = bytes[4 + offset] & 255;
                // All four bytes being 0 or 255 clears the sync flag. Otherwise a change in any of
                // them from the stored values sets the flag and starts the countdown task at 4,
                // but only when busyFlag is 0.
                if ((level1 == 0 || level1 == 255) && ((level2 == 0 || level2 == 255) && ((level3 == 0 || level3 == 255) && (level4 == 0 || level4 == 255)))) {
                    MainControl.setSyncFlag(0);
                } else if (ControlHub.CommandPackets.lastValue1 != level1 || ControlHub.CommandPackets.lastValue2 != level2 || ControlHub.CommandPackets.lastValue3 != level3 || ControlHub.CommandPackets.lastValue4 != level4) {
                    if (AppContext2.DataState.busyFlag == 0) {
                        MainControl.setSyncFlag(1);
                        ControlHub.CommandPackets.countdownK = 4;
                        ControlHub.CanbusKeys.dispatchTask(ControlHub.CommandPackets.countdownTask);
                    }
                }
                // Stored after the check in every case, so a repeated identical frame does not
                // restart the countdown.
                ControlHub.CommandPackets.lastValue1 = level1;
                ControlHub.CommandPackets.lastValue2 = level2;
                ControlHub.CommandPackets.lastValue3 = level3;
                ControlHub.CommandPackets.lastValue4 = level4;
                // Bytes 1 to 8 each become one of the eight levels after passing through
                // decrementLevel.
                MainControl.setLeftLevel(ControlHub.CommandPackets.decrementLevel(bytes[1 + offset] & 255));
                MainControl.setMidLevel(ControlHub.CommandPackets.decrementLevel(bytes[2 + offset] & 255));
                MainControl.setRightLevel(ControlHub.CommandPackets.decrementLevel(bytes[3 + offset] & 255));
                MainControl.setBackLevel(ControlHub.CommandPackets.decrementLevel(bytes[4 + offset] & 255));
                MainControl.setDriverLevel(ControlHub.CommandPackets.decrementLevel(bytes[5 + offset] & 255));
                MainControl.setPassengerLevel(ControlHub.CommandPackets.decrementLevel(bytes[6 + offset] & 255));
                MainControl.setRearLevel(ControlHub.CommandPackets.decrementLevel(bytes[offset + 7] & 255));
                MainControl.setRearRightLevel(ControlHub.CommandPackets.decrementLevel(bytes[offset + 8] & 255));
                return;
            case 6:
                // reverseFlag swaps which of bits 7 and 6 go to parameters 1 and 2.
                if (CarConfig.reverseFlag == 0) {
                    int[] status2 = new int[1];
                    status2[0] = (bytes[1 + offset] >> 7) & 1;
                    CanbusFactory.sendParam(1, status2);
                    CanbusFactory.sendParam(2, (bytes[1 + offset] >> 6) & 1);
                } else {
                    int[] status3 = new int[1];
                    status3[0] = (bytes[1 + offset] >> 6) & 1;
                    CanbusFactory.sendParam(1, status3);
                    CanbusFactory.sendParam(2, (bytes[1 + offset] >> 7) & 1);
                }
                // Bits 5, 4, 2 and 3 of byte 1 go to parameters 3, 4, 5 and 0, and bytes 2, 3 and
                // 5 go to parameters 7, 8 and 9.
                int[] status4 = new int[1];
                status4[0] = (bytes[1 + offset] >> 5) & 1;
                CanbusFactory.sendParam(3, status4);
                CanbusFactory.sendParam(4, (bytes[1 + offset] >> 4) & 1);
                CanbusFactory.sendParam(5, (bytes[1 + offset] >> 2) & 1);
                CanbusFactory.sendParam(0, (bytes[1 + offset] >> 3) & 1);
                CanbusFactory.sendParam(7, bytes[offset + 2] & 255);
                CanbusFactory.sendParam(8, bytes[offset + 3] & 255);
                CanbusFactory.sendParam(9, bytes[offset + 5] & 255);
                // Bytes 6, 7 and 8 form one 24-bit value, high byte first. The masks keep sign
                // bits out of each field, e.g. bytes 0x01, 0x02 and 0x03 give 66051.
                CanbusFactory.sendParam(10, (bytes[offset + 6] << 16) & 16711680 | (bytes[offset + 7] << 8) & 65280 | bytes[offset + 8] & 255);
                int temp = bytes[offset + 4] & 255;
                // A raw 0 is passed on as 0; any other raw value is scaled by 5 and offset by 500,
                // e.g. raw 20 gives 600.
                if (temp == 0) {
                    MainControl.setTempValue(0);
                    return;
                }
                MainControl.setTempValue((temp * 5) + 500);
                return;
            default:
                return;
        }
    }

    @Override
    public Response queryState(int mask, int[] ints, float[] floats, String[] strings) {
        // No query is answered; callers always get null.
        return null;
    }

    @Override
    public void sendValues(int mask, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(Request callback, int mask, int address) {
        // Masks 0 to 10 each send the matching slotValues entry to the callback; any other mask
        // sends nothing.
        if (mask >= 0 && mask < 11) {
            AudioSettings.ModuleCallbackList.sendInts(callback, mask, CarConfig.slotValues[mask]);
        }
    }
}
