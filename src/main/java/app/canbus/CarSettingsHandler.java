/*
 * Translates frames received from a vehicle bus into local key events, parameter updates and radar
 * and outside-temperature display values, and sends clock, source and raw values back out through
 * CommandSender. parseFrame dispatches on the first byte of each frame. Command 2 is looked up in
 * commandTable to emit key presses, and the other commands are unpacked into bit fields passed to
 * CanbusFactory.sendParam or AirControl. onInit registers a timer task that sends the date and
 * time when they change and, depending on CanBusState.lockState, listeners that report the current
 * source and refresh banner text; onRelease removes them. fahrenheitFlag is written by command 56
 * frames and read when command 53 frames are decoded, so the outside temperature follows the last
 * 56 frame seen.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import command.CommandSender;
import control.BusSender;
import control.CanbusController;
import protocol.CanProtocol;
import remote.BusBuffer;
import remote.CanResult;
import sensor.SensorEvents;
import state.AirControl;
import state.EventBus;
import state.SourceState;

public class CarSettingsHandler extends BaseModule {
    /**
     * Last command code taken from a command 2 frame, read as an unsigned byte (0 to 255).
     */
    public int currentCommand = 0;
    /**
     * Row of commandTable matched by the last command 2 frame; parseFrame writes it only when a
     * row matches.
     */
    public int selectedIndex;
    /**
     * Bit 6 of byte 3 of the last command 56 frame; 1 switches the command 53 outside-temperature
     * formula to the Fahrenheit form.
     */
    public int fahrenheitFlag = 0;

    // pairs of {bus command code, local key code}
    public int[][] commandTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 2},
            {6, 12},
            {7, 76},
            {8, 18},
            {9, 26},
            {10, 34},
            {11, 35},
            {13, 29},
            {25, 13},
            {16, 6},
            {17, 7},
            {18, 8},
            {19, 30},
            {20, 31},
            {21, 24},
            {22, 1},
            {23, 54},
            {24, 25},
            {27, 5},
            {31, 16},
            {32, 58},
            {33, 38},
            {34, 11},
    };

    /**
     * Run by the CanbusFactory timer; each run builds a fresh Time in the current timezone.
     */
    public Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();

            // Milliseconds divided by 10000 change every ten seconds (for example 123456 ms gives
            // 12), so an unchanged minute is still re-sent about every ten seconds.
            long pack = time.toMillis(false) / 10000L;
            // Reads the system 12/24-hour setting through the application context as 1 for 24-hour
            // and 0 for 12-hour.
            byte is24Hour = (byte)(DateFormat.is24HourFormat(App.getInstance())? 1 : 0);
            // only send when the time or the 12/24 hour format changed
            if (lastMinuteStamp != pack || last24HourFlag != is24Hour) {
                lastMinuteStamp = pack;
                last24HourFlag = is24Hour;
                // The year is sent as a single byte counted from 2000, and Time months run 0 to
                // 11, hence the +1.
                byte year = (byte) (time.year - 2000);
                byte month = (byte) (time.month + 1);
                byte monthDay = (byte) time.monthDay;
                byte hour = (byte) time.hour;
                byte minute = (byte) time.minute;
                // The format frame goes out before the date-time frame; its fifth value is 0 for
                // 24-hour and 1 for 12-hour.
                if (is24Hour == 1) {
                    CommandSender.send(227, 198, 6, 0, 0, 0, 0, 0, 0);
                } else if (is24Hour == 0) {
                    CommandSender.send(227, 198, 6, 0, 1, 0, 0, 0, 0);
                }

                CommandSender.send(227, 198, 6, 1, year, month, monthDay, hour, minute);
            }
        }
    };

    /**
     * Both start at -1, which no real stamp or 0/1 flag can equal, so the first clock tick always
     * sends.
     */
    public long lastMinuteStamp = -1L;
    public byte last24HourFlag = -1;

    /**
     * Registered on source events only when lockState is 30; reports the current source as a
     * mapped code.
     */
    public Runnable dataTask = new Runnable() {
        @Override
        public void run() {
            sendMappedCode(SourceState.currentSource);
        }
    };

    /**
     * One task shared by the sensor, play and media listeners, each of which triggers a banner
     * text resend.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusController.sendBannerText();
        }
    };

    @Override
    public void onInit() {
        EventBus.canbusEvents.addListener(CanbusController.repeatStartTask, 1);
        CanbusFactory.addTimerTask(clockTick);
        this.settings.modeFlag = 1;
        this.settings.styleFlag = 0;
        this.settings.layoutFlag = 0;
        this.settings.alertFlag = 0;
        this.settings.syncFlag = 1;
        if (CanBusState.lockState == 30) {
            EventBus.sourceEvents.addListener(dataTask, 1);
            SensorEvents.updates.addListener(refreshTask, 1);
            EventBus.playEvents.addListener(refreshTask, 1);

            EventBus.mediaEvents.addListener(refreshTask, 1);

            this.settings.foregroundPackages = new String[]{"com.valdetra.canbus"};
        } else if (CanBusState.lockState == 193) {
            this.settings.foregroundPackages = null;
        }

    }

    @Override
    public void onRelease() {
        CanbusFactory.removeTimerTask(clockTick);
        EventBus.canbusEvents.removeListener(CanbusController.repeatStartTask);
        BusSender.removeTask(CanbusController.repeatTask);
        EventBus.sourceEvents.removeListener(dataTask);
        SensorEvents.updates.removeListener(refreshTask);
        EventBus.playEvents.removeListener(refreshTask);
        EventBus.mediaEvents.removeListener(refreshTask);
    }

    @Override
    public void sendValues(int id, int[] data_int, float[] data_float, String[] data_string) {
        if (id == 0) {
            CommandSender.send(227, 198, 2, data_int[0], data_int[1]);
        }
    }

    @Override
    public CanResult queryState(int id, int[] data_int, float[] data_float, String[] data_string) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset];
        byte cmdVal;
        int i;
        int tmp;
        int acH;
        int acL;
        int ch2L;
        int ch2H;
        int ch3L;
        int ch3H;
        if (command == 2) {
            cmdVal = data[offset + 2];
            byte actionFlag = data[offset + 3];
            currentCommand = cmdVal & 255;

            int k;
            // If nothing matches, i ends equal to commandTable.length, which the default case
            // below uses to skip unknown codes.
            for (i = 0; i < commandTable.length; ++i) {
                if (currentCommand != commandTable[i][0]) continue;
                if (currentCommand != 0) {
                    selectedIndex = i;
                }
                break;
            }

            k = 0;
            // for these commands the action byte is a repeat count
            switch (currentCommand) {
                case 17:
                    // For example, code 17 with an action byte of 3 sends three key 7 events with
                    // state 0 and then one with state 1; an action byte of 0 sends only the final
                    // event.
                    for (; k < (actionFlag & 255); ++k) {
                        BusSender.sendKey(7, 0);
                    }
                    BusSender.sendKey(7, 1);
                    return;
                case 18:
                    for (; k < (actionFlag & 255); ++k) {
                        BusSender.sendKey(8, 0);
                    }
                    BusSender.sendKey(8, 1);
                    return;
                case 19:
                    for (; k < (actionFlag & 255); ++k) {
                        BusSender.sendKey(31, 0);
                    }
                    BusSender.sendKey(31, 1);
                    return;
                case 20:
                    for (; k < (actionFlag & 255); ++k) {
                        BusSender.sendKey(30, 0);
                    }
                    BusSender.sendKey(30, 1);
                    return;
                default:
                    // Other codes fire only when the action byte is 1 and a row matched, sending a
                    // press (0) then a release (1) of the local key; for example, bus code 3 gives
                    // key 4.
                    if ((actionFlag & 255) == 1 && i < commandTable.length) {
                        BusSender.sendKey(commandTable[i][1], 0);
                        BusSender.sendKey(commandTable[i][1], 1);
                        return;
                    }
            }
        } else if (command != 10) {
            if (command != 53) {
                if (command != 127) {
                    if (command != 4) {
                        if (command != 5) {
                            if (command != 6) {
                                if (command != 55) {
                                    if (command == 56) {
                                        // Command 56 carries settings spread over bytes 2 to 12.
                                        // Byte 3 is split into bit fields: for example, 0x5A gives
                                        // 0 for bit 7, 1 for bit 6 (also stored in
                                        // fahrenheitFlag), 1 for bits 5-4, 1 for bit 3, 0 for bit
                                        // 2 and 2 for bits 1-0.
                                        i = data[offset + 2] & 255;
                                        tmp = data[offset + 3] & 255;
                                        acH = data[offset + 4] & 255;
                                        acL = data[offset + 5];
                                        ch2L = data[offset + 6] & 255;
                                        ch2H = data[offset + 7] & 255;
                                        ch3L = data[offset + 8] & 255;
                                        ch3H = data[offset + 9] & 255;
                                        int ch3Level = data[offset + 10] & 255;
                                        int ch4Level = data[offset + 11] & 255;
                                        CanbusFactory.sendParam(14, i);
                                        CanbusFactory.sendParam(15, tmp >> 7 & 1);
                                        CanbusFactory.sendParam(16, new int[]{tmp >> 6 & 1});
                                        fahrenheitFlag = tmp >> 6 & 1;
                                        CanbusFactory.sendParam(17, tmp >> 4 & 3);
                                        CanbusFactory.sendParam(18, tmp >> 3 & 1);
                                        CanbusFactory.sendParam(19, tmp >> 2 & 1);
                                        CanbusFactory.sendParam(20, tmp >> 0 & 3);
                                        CanbusFactory.sendParam(21, acH);
                                        // Byte 6 is split into its high and low nibble, each 0 to
                                        // 15.
                                        CanbusFactory.sendParam(22, ch2L >> 4 & 15);
                                        CanbusFactory.sendParam(23, ch2L >> 0 & 15);
                                        CanbusFactory.sendParam(28, ch2H & 255);
                                        CanbusFactory.sendParam(24, ch3L);
                                        CanbusFactory.sendParam(25, ch3H);
                                        CanbusFactory.sendParam(26, ch3Level);
                                        CanbusFactory.sendParam(27, ch4Level);
                                        // Byte 12 is a signed byte, so each shift is masked to
                                        // keep only the wanted bits; bit 7, bits 6-5 and bit 4 go
                                        // to params 30, 31 and 32.
                                        CanbusFactory.sendParam(30, new int[]{data[offset + 12] >> 7 & 1});
                                        CanbusFactory.sendParam(31, data[offset + 12] >> 5 & 3);
                                        CanbusFactory.sendParam(32, data[offset + 12] >> 4 & 1);
                                    }
                                } else {
                                    // Command 55 holds three big-endian 16-bit values. Masking
                                    // with 0xff00 drops the sign extension of the high byte, so
                                    // bytes 0x12, 0x34 give 4660.
                                    i = data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
                                    tmp = data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255;
                                    int rr = data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255;
                                    CanbusFactory.sendParam(10, i);
                                    CanbusFactory.sendParam(11, tmp);
                                    CanbusFactory.sendParam(12, new int[]{rr});
                                }
                            } else {
                                // Command 6 reports six single-bit flags from byte 2; when
                                // reverseFlag is nonzero, bits 7 and 6 are swapped between params
                                // 2 and 1.
                                i = data[offset + 2] & 255;
                                if (CanBusState.reverseFlag == 0) {
                                    CanbusFactory.sendParam(2, i >> 7 & 1);
                                    CanbusFactory.sendParam(1, i >> 6 & 1);
                                } else {
                                    CanbusFactory.sendParam(2, i >> 6 & 1);
                                    CanbusFactory.sendParam(1, i >> 7 & 1);
                                }

                                CanbusFactory.sendParam(4, i >> 5 & 1);
                                CanbusFactory.sendParam(3, i >> 4 & 1);
                                CanbusFactory.sendParam(5, i >> 3 & 1);
                                CanbusFactory.sendParam(0, i >> 2 & 1);
                            }
                        } else {
                            // Command 5 carries four rear radar levels in bytes 2 to 5.
                            int fl = data[offset + 2] & 255;
                            int fr = data[offset + 3] & 255;
                            int rl = data[offset + 4] & 255;
                            int rr = data[offset + 5] & 255;
                            // show the radar when a level changed, hide it when all are zero
                            if (fl == 0 && fr == 0 && rl == 0 && rr == 0) {
                                AirControl.showRadar(0);
                            } else if ((CanbusController.lastFrontLeft != fl || CanbusController.lastFrontRight != fr || CanbusController.lastRearLeft != rl || CanbusController.lastRearRight != rr) && SourceState.displayMode == 0) {
                                AirControl.showRadar(1);
                                // Shows the radar only when a level differs from the previous
                                // frame and displayMode is 0, then posts countdownTask with a
                                // count of 4.
                                CanbusController.countdown = 4;
                                BusSender.postTask(CanbusController.countdownTask);
                            }

                            // Stored after the comparison so the next frame is measured against
                            // this one, including an all-zero frame.
                            CanbusController.lastFrontLeft = fl;
                            CanbusController.lastFrontRight = fr;
                            CanbusController.lastRearLeft = rl;
                            CanbusController.lastRearRight = rr;
                            // lockState 193 converts each level with levelFromCode; every other
                            // state uses encodeTimerIndex.
                            if (CanBusState.lockState == 193) {
                                AirControl.setRearLeft(CanbusController.levelFromCode(data[offset + 2] & 255));
                                AirControl.setRearMidLeft(CanbusController.levelFromCode(data[offset + 3] & 255));
                                AirControl.setRearMidRight(CanbusController.levelFromCode(data[offset + 4] & 255));
                                AirControl.setRearRight(CanbusController.levelFromCode(data[offset + 5] & 255));
                            } else {
                                AirControl.setRearLeft(CanbusController.encodeTimerIndex(data[offset + 2] & 255));
                                AirControl.setRearMidLeft(CanbusController.encodeTimerIndex(data[offset + 3] & 255));
                                AirControl.setRearMidRight(CanbusController.encodeTimerIndex(data[offset + 4] & 255));
                                AirControl.setRearRight(CanbusController.encodeTimerIndex(data[offset + 5] & 255));
                            }
                        }
                    } else if (CanBusState.lockState == 193) {
                        // Command 4 sets the four front levels from bytes 2 to 5, with the same
                        // lockState choice of conversion as the rear levels.
                        AirControl.setFrontLeft(CanbusController.levelFromCode(data[offset + 2] & 255));
                        AirControl.setFrontMidLeft(CanbusController.levelFromCode(data[offset + 3] & 255));
                        AirControl.setFrontMidRight(CanbusController.levelFromCode(data[offset + 4] & 255));
                        AirControl.setFrontRight(CanbusController.levelFromCode(data[offset + 5] & 255));
                    } else {
                        AirControl.setFrontLeft(CanbusController.encodeTimerIndex(data[offset + 2] & 255));
                        AirControl.setFrontMidLeft(CanbusController.encodeTimerIndex(data[offset + 3] & 255));
                        AirControl.setFrontMidRight(CanbusController.encodeTimerIndex(data[offset + 4] & 255));
                        AirControl.setFrontRight(CanbusController.encodeTimerIndex(data[offset + 5] & 255));
                    }
                } else {
                    // Command 127 treats the payload after the two header bytes as a name, decoded
                    // with the platform default charset; length must be at least 2.
                    String name = new String(data, offset + 2, length - 2);
                    CanbusFactory.setDisplayName(name);
                }
            } else {
                // Command 53 reads a big-endian 16-bit value from bytes 4-5 and one from bytes
                // 6-7, which goes to both param 8 and param 1032.
                i = data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255;
                tmp = data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255;
                acH = data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255;
                acL = data[offset + 8] & 255;
                // Fahrenheit values carry bit 15
                ch3L = fahrenheitFlag == 1 ? 32768 | (acL * 9 + 600 & '\uffff') : acL * 5 + 600;
                // Bytes 9 to 12 form a big-endian 32-bit value; each byte is masked after shifting
                // so sign extension cannot leak into higher bytes.
                ch3H = data[offset + 9] << 24 & -16777216 | data[offset + 10] << 16 & 16711680 | data[offset + 11] << 8 & '\uff00' | data[offset + 12] << 0 & 255;
                CanbusFactory.sendParam(7, i);
                CanbusFactory.sendParam(8, new int[]{tmp});
                CanbusFactory.sendParam(1032, acH);
                AirControl.setOutsideTemp(ch3L);
                CanbusFactory.sendParam(9, new int[]{ch3H});
            }
        } else {
            // Command 10 reads a little-endian 16-bit angle from bytes 3-4 and puts bit 0 of byte
            // 2 at bit 16. For example, bytes 0x10, 0x02 with bit 0 set give 0x10210.
            i = data[offset + 2];
            tmp = (data[offset + 3] & 255 | data[offset + 4] << 8 & '\uff00') & '\uffff';
            acH = (i & 1) << 16;
            CanbusFactory.sendParam(29, tmp | acH);
            // The third argument is 1 when bit 0 of byte 2 is clear and 0 when it is set.
            CanbusFactory.sendSteerAngleRaw(data[offset + 3], data[offset + 4], (i & 1) != 1? 1 : 0, 480);
        }

    }

    /**
     * Maps a source id to the code sent as the last byte after 12. For example, 8 and 15 both
     * become 10. Ids without a case get -1, and nothing is sent for them.
     */
    public final void sendMappedCode(int rawCode) {
        byte mappedCode;
        switch (rawCode) {
            case 0:
                mappedCode = 1;
                break;
            case 3:
                mappedCode = 16;
                break;
            case 4:
                mappedCode = 2;
                break;
            case 5:
                mappedCode = 5;
                break;
            case 6:
                mappedCode = 4;
                break;
            case 7:
                mappedCode = 3;
                break;
            case 8:
            case 15:
                mappedCode = 10;
                break;
            case 12:
                mappedCode = 7;
                break;
            case 13:
                mappedCode = 11;
                break;
            case 14:
                mappedCode = 9;
                break;
            case 16:
                mappedCode = 8;
                break;
            case 18:
                mappedCode = 6;
                break;
            default:
                mappedCode = -1;
        }

        if (mappedCode != -1) {
            CommandSender.send(227, 198, 2, 12, mappedCode);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int masterCode, int slaveCode) {
        // Accepts only masterCode 0 to 32, which keeps the slotValues index in range; other codes
        // do nothing.
        if (masterCode >= 0 && masterCode < 33) {
            CanProtocol.updateCallback(buffer, masterCode, CanBusState.slotValues[masterCode]);
        }
    }
}
