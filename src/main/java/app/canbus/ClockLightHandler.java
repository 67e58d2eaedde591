/*
 * Decodes a second set of incoming frames into car values, direction values, bit parameters,
 * packed numeric parameters, widget-slot callbacks and a display name, and sends the local time to
 * the MCU through timeTask. onInit adds timeTask to CanbusFactory's J queue and posts ControlHub's
 * repeat start task. onRelease removes both, along with ControlHub's repeat task. parseFrame
 * dispatches on the command byte at index; for command 32 it keeps the last matched table row in
 * activeIndex, so a mode-0 frame can send 1 for the earlier key. sendValues forwards two caller
 * ints to the MCU for command 0.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import protocol.CanSender;

public class ClockLightHandler extends BaseModule {
    public int currentValue = 0;
    public int activeIndex = 0;
    /**
     * Each row pairs a received code with a car value key; the lookup matches on column 0.
     */
    public int[][] table = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 26},
            {20, 13}
    };

    /**
     * Packs year, month, day, hour and minute into one MCU message of six data ints after 227,
     * 130, 6; the last data int is 0.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int year_value = time.year;
            // The year is split into its low 8 bits and the next 4 bits; the high part shares a
            // byte with the month.
            byte year_low = (byte) (year_value & 255);
            byte year_high = (byte) ((year_value >> 8) & 15);
            // The shift applies after the addition, so month index 11 becomes 12 << 4 = 0xC0, the
            // high nibble beside year bits 8 to 11.
            byte month = (byte) ((time.month + 1 << 4) & 240);
            CanSender.SerialDeviceSetup.sendMcuData(227, 130, 6, year_low & 255,
                    (year_high | month) & 255,
                    time.monthDay & 255, time.hour & 255, time.minute & 255, 0);
        }
    };

    @Override
    public void onInit() {

        // The start task belongs to ControlHub; onRelease removes it together with ControlHub's
        // repeat task.
        ChannelTable.mainChannel.post(ControlHub.CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(timeTask);

        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.type = 1;
        settings.priority = 1;
        settings.level = 0;
        settings.hidden = 0;
        settings.ready = 0;
        settings.enabled = 0;

        // hidden is raised only for this one lastSource value; otherwise it stays 0 from above.
        if (CanBusState.lastSource == 10617286) {
            settings.hidden = 1;
        }
    }

    @Override
    public void sendValues(int command, int[] intArray, float[] floatArray, String[] strArray) {

        // Only command 0 is handled; it reads intArray[0] and intArray[1].
        if (command == 0) {
            CanSender.SerialDeviceSetup.sendMcuData(227, 224, 2, intArray[0], intArray[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int index, int length) {

        if (!hasByte(data, index)) {
            return;
        }

        byte command = data[index];
        if (command == 32) {
            if (!hasByte(data, index + 3)) {
                return;
            }
            byte value2 = data[index + 2];
            byte value3 = data[index + 3];
            this.currentValue = value2 & 255;

            // The lookup runs before the mode test, so a mode-0 frame whose code is in the table
            // moves activeIndex to that row before the 1 is sent.
            int pos = 0;
            while (true) {
                if (pos >= this.table.length) {
                    break;
                } else if (this.currentValue != this.table[pos][0]) {
                    pos++;
                } else if (this.currentValue != 0) {
                    this.activeIndex = pos;
                    break;
                } else {
                    break;
                }
            }

            // With mode 1 the matched key is sent with 0; with mode 0 the remembered key is sent
            // with 1 and activeIndex becomes 255; other modes only update the lookup. Example:
            // code 8 with mode 1 sends key 26 with 0.
            int mode = value3 & 255;
            if (mode == 1) {
                if (pos < this.table.length) {
                    CanbusKeys.setCarValue(this.table[pos][1], 0);
                }
            } else if (mode == 0) {
                if (this.activeIndex < this.table.length && this.activeIndex != 255) {
                    CanbusKeys.setCarValue(this.table[this.activeIndex][1], 1);
                }
                this.activeIndex = 255;
            }
        } else if (command != 34) {
            if (command != 36) {
                if (command != 49) {
                    if (command != 125) {
                        if (command != 127) {
                            if (command != 40) {
                                // Both bytes and the two constants are passed to CanbusFactory
                                // unchanged.
                                if (command == 41 && hasByte(data, index + 3)) {
                                    int value = data[index + 2] & 255;
                                    int value2 = data[index + 3] & 255;
                                    CanbusFactory.sendSteerAngleSigned16(value, value2, false, 7799);
                                }
                            } else {
                                if (!hasByte(data, index + 5)) {
                                    return;
                                }
                                int value = data[index + 2] & 255;
                                int value2 = data[index + 3] & 255;
                                int col2 = data[index + 4] & 255;
                                int col3 = data[index + 5] & 255;

                                // Byte 2 bits 7, 6, 5 and 1 feed parameters 10, 11, 12 and 65;
                                // byte 3 bits 7 to 5 feed 18 to 20, and its low nibble feeds 21.
                                CanbusFactory.sendParam(10, (value >> 7) & 1);
                                CanbusFactory.sendParam(11, (value >> 6) & 1);

                                CanbusFactory.sendParam(12, (value >> 5) & 1);
                                CanbusFactory.sendParam(65, (value >> 1) & 1);

                                CanbusFactory.sendParam(18, (value2 >> 7) & 1);
                                CanbusFactory.sendParam(19, (value2 >> 6) & 1);
                                CanbusFactory.sendParam(20, (value2 >> 5) & 1);
                                CanbusFactory.sendParam(21, value2 & 15);

                                // Byte 4 decodes to: 0 gives -2, 31 gives -3, 1 to 29 give 180
                                // plus 5 per step (3 gives 190, 29 gives 320), and 30 or anything
                                // above 31 leaves -1.
                                int angle = -1;
                                if (col2 == 0) {
                                    angle = -2;
                                } else if (col2 == 31) {
                                    angle = -3;
                                } else if (col2 >= 1 && col2 <= 29) {
                                    angle = (col2 - 1) * 5 + 180;
                                }
                                CanbusFactory.sendParam(27, angle);

                                // Byte 5 uses the same mapping and goes to parameter 28.
                                int value8 = -1;
                                if (col3 == 0) {
                                    value8 = -2;
                                } else if (col3 == 31) {
                                    value8 = -3;
                                } else if (col3 >= 1 && col3 <= 29) {
                                    value8 = (col3 - 1) * 5 + 180;
                                }
                                CanbusFactory.sendParam(28, value8);
                            }
                        } else {
                            // The name spans bytes index+2 through index+length-1 and is decoded
                            // with the platform default charset; the guard keeps that range inside
                            // data.
                            if (length < 2 || index + length > data.length) {
                                return;
                            }
                            String name = new String(data, index + 2, length - 2);
                            CanbusFactory.setDisplayName(name);
                        }
                    } else {
                        if (!hasByte(data, index + 2)) {
                            return;
                        }
                        // The sub-command sits in byte 2; only 1 and 3 are acted on, and anything
                        // else is ignored.
                        int commandId = data[index + 2] & 255;
                        switch (commandId) {
                            case 1:
                                if (!hasByte(data, index + 3)) {
                                    break;
                                }
                                int value = data[index + 3] & 255;
                                // Forwards byte 3 to widgetSlots under 1049, tagged 11, then
                                // passes its bits 3 and 4 on to ControlHub.
                                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, value}, null, null);
                                // The system property chooses which ControlHub method receives the
                                // two bits; an unset property reads as 0.
                                int leftrightlighttype = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                                if (leftrightlighttype == 0) {

                                    ControlHub.CommandPackets.updateLightTimers((data[index + 3] >> 3) & 1, (data[index + 3] >> 4) & 1, 0);
                                } else {
                                    ControlHub.CommandPackets.applyLightStates((data[index + 3] >> 3) & 1, (data[index + 3] >> 4) & 1, 0);
                                }
                                break;
                            case 3:
                                if (!hasByte(data, index + 4)) {
                                    break;
                                }
                                // Little-endian 16-bit value: bytes 0x10, 0x27 give 10000, and
                                // dividing by 100 gives 100, which goes both to parameter 1031 and
                                // to widgetSlots tagged 1.
                                int value8 = (data[index + 3] & 255) | ((data[index + 4] << 8) & 65280);
                                int value9 = value8 / 100;
                                CanbusFactory.sendParam(1031, value9);
                                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, value9}, null, null);
                                break;
                        }
                    }
                } else {
                    if (!hasByte(data, index + 8)) {
                        return;
                    }
                    // Bytes 2 to 4 go out as single-byte parameters; bytes 5–6 and 7–8 form
                    // big-endian 16-bit values (0x01, 0x2C gives 300), and parameter 102 is sent
                    // as a one-element array.
                    CanbusFactory.sendParam(98, data[index + 2] & 255);
                    CanbusFactory.sendParam(99, data[index + 3] & 255);
                    CanbusFactory.sendParam(100, data[index + 4] & 255);
                    CanbusFactory.sendParam(101, (data[index + 5] << 8 & 65280) | (data[index + 6] & 255));
                    CanbusFactory.sendParamArray(102, new int[]{(data[index + 7] << 8 & 65280) | (data[index + 8] & 255)});
                }
            } else {
                if (!hasByte(data, index + 2)) {
                    return;
                }
                byte value2 = data[index + 2];
                // With reverseFlag 0, bit 6 feeds parameter 1 and bit 7 feeds parameter 2; a
                // non-zero flag swaps them, the opposite pairing from AudioSettingsHandler.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (value2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (value2 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (value2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (value2 >> 6) & 1);
                }

                // Bits 4, 5, 3 and 2 go to parameters 3, 4, 5 and 0 whatever reverseFlag holds.
                CanbusFactory.sendParam(3, (value2 >> 4) & 1);
                CanbusFactory.sendParam(4, (value2 >> 5) & 1);
                CanbusFactory.sendParam(5, (value2 >> 3) & 1);
                CanbusFactory.sendParam(0, (value2 >> 2) & 1);
            }
        } else {
            if (!hasByte(data, index + 5)) {
                return;
            }
            int value = data[index + 2] & 255;
            int value2 = data[index + 3] & 255;
            int col2 = data[index + 4] & 255;
            int col3 = data[index + 5] & 255;
            // Each of bytes 2 to 5 passes through ControlHub's encodeDirection before reaching its
            // own MainControl setter.
            MainControl.setDirection1(ControlHub.CommandPackets.encodeDirection(value));
            MainControl.setDirection2(ControlHub.CommandPackets.encodeDirection(value2));
            MainControl.setDirection3(ControlHub.CommandPackets.encodeDirection(col2));
            MainControl.setDirection4(ControlHub.CommandPackets.encodeDirection(col3));
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask1, int mask2) {

        // Only slots 0 to 102 are answered.
        if (mask1 >= 0 && mask1 < 103) {
            ModuleCallbackList.sendInts(request, mask1, CanBusState.slotValues[mask1]);
        }
    }

    @Override
    public ModuleData queryState(int id, int[] intArray, float[] floatArray, String[] strArray) {

        return null;
    }

    @Override
    public void onRelease() {

        ChannelTable.mainChannel.remove(ControlHub.CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(ControlHub.CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(timeTask);
    }

    /**
     * True when index lies inside data; a null array counts as too short.
     */
    private static boolean hasByte(byte[] data, int index) {
        return data != null && index >= 0 && index < data.length;
    }
}
