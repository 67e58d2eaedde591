/*
 * Bridges this car's frames and the head unit in both directions. parseFrame dispatches on the
 * first byte of each frame: key frames become ControlHub key events, climate, door and settings
 * frames are unpacked into CanbusFactory parameters, and one frame becomes a steering-angle delta.
 * In the other direction, sendValues and onSwitchCommand turn app requests into MCU frames through
 * CanSender, with sendKeyPress sending a button frame twice. onInit registers periodic tasks for
 * source text, clock sync and compass heading, and onRelease removes them. Climate values set
 * locally are kept in static fields and echoed to parameters 110 to 118, which frame 112 from the
 * car later overwrites.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub;
import app.core.AppContext;
import app.core.SystemController;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.TimeState;
import app.state.AirControl;
import app.state.EventBus;
import app.state.SourceState;
import app.util.AudioControl;
import app.util.SyncLocks;
import app.util.UpdateNotifier;
import protocol.CanSender;
import util.log.LogType;

public class CarStatusModule extends BaseModule {

    public int keyCode = 0;
    /**
     * Steering-wheel rows: the first column is the key byte at start + 2 of frame 1, and the
     * second column is the key id passed to ControlHub.sendKey.
     */
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 2}, new int[]{6, 21}, new int[]{7, 13}, new int[]{8, 18}};
    public int panelKeyIndex;
    /**
     * Row of the held steering key; 255 means none and is set after each release.
     */
    public int pressedKeyIndex;
    public int panelKeyCode = 0;
    /**
     * Panel rows for frame 4. Codes 5 to 8 are sent as repeated steps with ids 8, 7, 30 and 31
     * taken from their rows, and the other codes are sent as a press and release.
     */
    public int[][] panelKeyMap = {new int[]{1, 25}, new int[]{4, 29}, new int[]{5, 8}, new int[]{6, 7}, new int[]{7, 30}, new int[]{8, 31}, new int[]{9, 11}};
    /**
     * High nibble of byte start + 4 of frame 5. onSwitchCommand case 59 reads it to skip a mode
     * request that is already in effect.
     */
    public int airMode = 0;
    public float heading = 0.0f;
    /**
     * Starts at 255, outside the sector range 0 to 7, so the first direction computed with a
     * location fix is always sent.
     */
    public int lastDirection = 255;
    public int direction = 255;
    /**
     * Static climate values are shared by every instance and written only by setClimateState and
     * the two zone setters.
     */
    public static int acOn = 0;
    public static int zoneOneTemp = 0;
    public static int zoneTwoTemp = 0;
    public static int modeLevel = 0;
    public static int ventOn = 0;
    public static int recirc = 0;
    public static int ventLevel = 0;
    public static int fanLevel = 0;
    public static int autoMode = 0;
    public Runnable headingTask = new HeadingTask(this);
    /**
     * Payload of four bytes under 227/152: 1 for a 24-hour clock or 0 otherwise, then the local
     * hour, minute and second.
     */
    public Runnable timeSync = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            CanSender.sendMcuData(227, 152, 4, (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0), (byte) t.hour, (byte) t.minute, (byte) t.second);
        }
    };
    public Runnable sourceInfoTask = new SourceInfoTask(this);

    class HeadingTask implements Runnable {
        public final CarStatusModule module;

        HeadingTask(CarStatusModule carStatusModule) {
            this.module = carStatusModule;
        }

        @Override
        public void run() {
            // Eight 45-degree sectors are centred on 0, 45, ... 315, e.g. 100 degrees gives 2. A
            // boundary value such as 67.5 or 112.5 goes to sector 2 because of the inclusive
            // comparisons, and any heading outside 0 to 360 falls through to 0.
            this.module.heading = SourceState.heading;
            // Map the compass heading to one of eight directions.
            if (this.module.heading <= 22.5 && this.module.heading >= 0.0f || this.module.heading >= 337.5 && this.module.heading <= 360.0f) {
                this.module.direction = 0;
            } else if (this.module.heading > 22.5 && this.module.heading < 67.5) {
                this.module.direction = 1;
            } else if (this.module.heading >= 67.5 && this.module.heading <= 112.5) {
                this.module.direction = 2;
            } else if (this.module.heading > 112.5 && this.module.heading < 157.5) {
                this.module.direction = 3;
            } else if (this.module.heading >= 157.5 && this.module.heading <= 202.5) {
                this.module.direction = 4;
            } else if (this.module.heading > 202.5 && this.module.heading < 247.5) {
                this.module.direction = 5;
            } else if (this.module.heading >= 247.5 && this.module.heading <= 292.5) {
                this.module.direction = 6;
            } else if (this.module.heading > 292.5 && this.module.heading < 337.5) {
                this.module.direction = 7;
            } else {
                this.module.direction = 0;
            }
            // lastDirection changes only after a send, so a change made while there is no fix is
            // still sent once the fix returns.
            if (this.module.direction != this.module.lastDirection && SyncLocks.getInstance().locationFixed) {
                CanSender.sendMcuData(227, 153, 1, this.module.direction);
                this.module.lastDirection = this.module.direction;
            }
        }
    }

    class SourceInfoTask implements Runnable {
        public final CarStatusModule module;

        SourceInfoTask(CarStatusModule carStatusModule) {
            this.module = carStatusModule;
        }

        @Override
        public void run() {
            // Each branch sends one text for display id 0, 1, 2, 4 or 7; audio that is not on
            // always gets the "AUDIO OFF" text with id 0.
            if (SourceState.audioState == 1) {
                switch (SourceState.currentSource) {
                    case 1:
                        byte[] b = new byte[15];
                        // Offsets 0, 1 and 2 from 65536 take the MHz path below; any other band
                        // takes the kHz path.
                        if (TimeState.band - 65536 != 0 && 1 != TimeState.band - 65536 && 2 != TimeState.band - 65536) {
                            String format = "";
                            // kHz path: five digits, where a zero ten-thousands or thousands digit
                            // becomes a space, e.g. 1530 gives " 1530Khz" and 531 gives "
                            // 531Khz".
                            if (TimeState.frequency / 10000 == 0) {
                                format = format + " ";
                            } else {
                                format = format + (TimeState.frequency / 10000);
                            }
                            if (TimeState.frequency % 10000 / 1000 == 0) {
                                format = format + " ";
                            } else {
                                format = format + (TimeState.frequency % 10000 / 1000);
                            }
                            // b only holds single digits for building the string; only the string
                            // is sent.
                            b[2] = (byte) ((TimeState.frequency % 1000) / 100);
                            format = format + b[2];
                            b[3] = (byte) ((TimeState.frequency % 100) / 10);
                            format = format + b[3];
                            b[4] = (byte) (TimeState.frequency % 10);
                            format = format + b[4];
                            String fre = format + "Khz";
                            this.module.sendDisplayText((byte) 2, fre);
                            return;
                        }
                        // MHz path: only the ten-thousands digit is blanked and the point goes
                        // before the last two digits, e.g. 10110 gives "101.10Mhz" and 8750 gives
                        // " 87.50Mhz".
                        String format = "";
                        if (TimeState.frequency / 10000 == 0) {
                            format = format + " ";
                        } else {
                            format = format + (TimeState.frequency / 10000);
                        }
                        b[1] = (byte) ((TimeState.frequency % 10000) / 1000);
                        format = format + b[1];
                        b[2] = (byte) ((TimeState.frequency % 1000) / 100);
                        format = format + b[2];
                        format = format + ".";
                        b[4] = (byte) ((TimeState.frequency % 100) / 10);
                        format = format + b[4];
                        b[5] = (byte) (TimeState.frequency % 10);
                        String s = (format + b[5]) + "Mhz";
                        this.module.sendDisplayText((byte) 1, s);
                        return;
                    // Sources 8, 9 and 10 all show the track number, e.g. "Track : 3".
                    case 8:
                    case 9:
                    case 10:
                        StringBuilder append = new StringBuilder().append("Track : ");
                        append.append(SourceState.trackNumber);
                        String output = append.toString();
                        this.module.sendDisplayText((byte) 4, output);
                        return;
                }
                // Any other source shows this 15-character text under display id 7.
                this.module.sendDisplayText((byte) 7, "      AUX      ");
                return;
            }
            this.module.sendDisplayText((byte) 0, "   AUDIO OFF   ");
        }
    }

    @Override
    public void sendValues(int codeCmd, int[] values, float[] floats, String[] strings) {
        // codeCmd 0 takes seven climate values in order: ac, vent, mode level, vent level,
        // recirculation, fan level, auto.
        switch (codeCmd) {
            case 0:
                setClimateState(values[0], values[1], values[2], values[3], values[4], values[5], values[6]);
                return;
            case 1:
                // Selectors 82 and 83 go through the zone setters, which also store and echo the
                // value; any other selector is sent as is under 151.
                if (values[0] == 82) {
                    setZoneOneTemp(values[1]);
                    return;
                } else if (values[0] == 83) {
                    setZoneTwoTemp(values[1]);
                    return;
                } else {
                    CanSender.sendMcuData(227, 151, 2, values[0], values[1]);
                    return;
                }
            case 2:
                // Codes 2 and 3 pass two values through unchanged under MCU commands 149 and 150.
                CanSender.sendMcuData(227, 149, 2, values[0], values[1]);
                return;
            case 3:
                CanSender.sendMcuData(227, 150, 2, values[0], values[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void onSwitchCommand(int[] commandData) {
        // Needs at least a code and a value; shorter or null input is ignored before anything is
        // logged.
        if (commandData != null && commandData.length >= 2) {
            int code = commandData[0];
            LogType logType = LogType.CANBUS;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Air codeCmd = ");
            stringBuilder.append(commandData[0]);
            stringBuilder.append("      value = ");
            stringBuilder.append(commandData[1]);
            AppContext.getSettingsStore().log(logType, stringBuilder.toString());
            // For cases 33 to 37 a key is sent only when the requested state differs from the
            // current slot value, so repeating a request sends nothing. For example, case 33 with
            // value 1 sends key 4 while slot 10 is 0, and with value 0 sends key 0 while slot 10
            // is 1.
            switch (code) {
                case 33:
                    if (commandData[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            this.sendKeyPress(4);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[10] == 1) {
                        this.sendKeyPress(0);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (commandData[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            this.sendKeyPress(1);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 1) {
                        this.sendKeyPress(1);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (commandData[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            this.sendKeyPress(4);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 1) {
                        this.sendKeyPress(4);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (commandData[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            this.sendKeyPress(5);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[65] == 1) {
                        this.sendKeyPress(5);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (commandData[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            this.sendKeyPress(6);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[16] == 1) {
                        this.sendKeyPress(6);
                        return;
                    } else {
                        return;
                    }
                // Here the comparison runs the other way: value 1 sends key 3 only while slot 12
                // is 1, and value 0 only while it is 0.
                case 38:
                    if (commandData[1] == 1) {
                        if (CanBusState.slotValues[12] == 1) {
                            this.sendKeyPress(3);
                            return;
                        }
                        return;
                    } else if (commandData[1] == 0 && CanBusState.slotValues[12] == 0) {
                        this.sendKeyPress(3);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Cases 39, 41 and 42 map the value straight to a key with no state check: -1
                    // to 13 and -2 to 12; for 41, 0 to 15 and 1 to 14; for 42, 0 to 17 and 1 to
                    // 16.
                    if (commandData[1] == -1) {
                        this.sendKeyPress(13);
                        return;
                    } else if (commandData[1] == -2) {
                        this.sendKeyPress(12);
                        return;
                    } else {
                        return;
                    }
                case 41:
                    if (commandData[1] == 0) {
                        this.sendKeyPress(15);
                        return;
                    } else if (commandData[1] == 1) {
                        this.sendKeyPress(14);
                        return;
                    } else {
                        return;
                    }
                case 42:
                    if (commandData[1] == 0) {
                        this.sendKeyPress(17);
                        return;
                    } else if (commandData[1] == 1) {
                        this.sendKeyPress(16);
                        return;
                    } else {
                        return;
                    }
                case 59:
                    // The requested mode is compared with airMode: 1 sends key 10 unless airMode
                    // is 2, 2 sends 8 unless 1, 3 sends 9 unless 3, and 5 sends 11 unless 6.
                    switch (commandData[1]) {
                        case 1:
                            if (this.airMode != 2) {
                                this.sendKeyPress(10);
                                return;
                            }
                            return;
                        case 2:
                            if (this.airMode != 1) {
                                this.sendKeyPress(8);
                                return;
                            }
                            return;
                        case 3:
                            if (this.airMode != 3) {
                                this.sendKeyPress(9);
                                return;
                            }
                            return;
                        case 5:
                            if (this.airMode != 6) {
                                this.sendKeyPress(11);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        int i = start;
        int i2;
        // Kind byte is at start here, unlike the secondary module, which reads it at start + 1.
        if (data[i] == 1) {
            byte b = data[i + 2];
            byte b2 = data[i + 3];
            this.keyCode = b & 255;
            i2 = 0;
            while (i2 < this.keyMap.length) {
                if (this.keyCode == this.keyMap[i2][0]) {
                    if (this.keyCode != 0) {
                        this.pressedKeyIndex = i2;
                    }
                    break;
                }
                i2++;
            }
            // A state of 1 is a press and 0 is a release of the remembered key; any other state
            // sends nothing.
            int state = b2 & 255;
            if (state == 1) {
                if (i2 < this.keyMap.length) {
                    ControlHub.sendKey(this.keyMap[i2][1], 0);
                }
            } else if (state == 0) {
                if (this.pressedKeyIndex < this.keyMap.length && this.pressedKeyIndex != 255) {
                    ControlHub.sendKey(this.keyMap[this.pressedKeyIndex][1], 1);
                }
                this.pressedKeyIndex = 255;
            }
        } else if (data[i] == (byte) 4) {
            byte b = data[i + 2];
            byte b3 = data[i + 3];
            this.panelKeyCode = b & 255;
            i2 = 0;
            while (i2 < this.panelKeyMap.length) {
                if (this.panelKeyCode == this.panelKeyMap[i2][0]) {
                    if (this.panelKeyCode != 0) {
                        this.panelKeyIndex = i2;
                    }
                    break;
                }
                i2++;
            }
            int code = this.panelKeyCode;
            // Codes 5 to 8 carry a step count in b3 instead of a press state. For example, code 7
            // with count 3 sends sendKey(30, 0) three times, then sendKey(30, 1) once.
            if (code != 5) {
                if (code != 6) {
                    if (code != 7) {
                        if (code != 8) {
                            // Any other panel code works like a steering key: a nonzero b3 presses
                            // the matched row, and zero releases the row stored in panelKeyIndex.
                            if ((b3 & 255) != 0) {
                                if (i2 < this.panelKeyMap.length) {
                                    ControlHub.sendKey(this.panelKeyMap[i2][1], 0);
                                }
                            } else {
                                if (this.panelKeyIndex < this.panelKeyMap.length && this.panelKeyIndex != 255) {
                                    ControlHub.sendKey(this.panelKeyMap[this.panelKeyIndex][1], 1);
                                }
                                this.panelKeyIndex = 255;
                            }
                        } else {
                            for (i2 = 0; i2 < (b3 & 255); i2++) {
                                ControlHub.sendKey(31, 0);
                            }
                            ControlHub.sendKey(31, 1);
                        }
                    } else {
                        for (i2 = 0; i2 < (b3 & 255); i2++) {
                            ControlHub.sendKey(30, 0);
                        }
                        ControlHub.sendKey(30, 1);
                    }
                } else {
                    for (i2 = 0; i2 < (b3 & 255); i2++) {
                        ControlHub.sendKey(7, 0);
                    }
                    ControlHub.sendKey(7, 1);
                }
            } else {
                for (i2 = 0; i2 < (b3 & 255); i2++) {
                    ControlHub.sendKey(8, 0);
                }
                ControlHub.sendKey(8, 1);
            }
        } else {
            i2 = i + 2;
            byte b4;
            int[] iArr;
            // Frame 5 unpacks bit fields from bytes start + 2 to start + 8 and the outside
            // temperature from start + 9.
            if (data[i] == (byte) 5) {
                byte b5 = data[i2];
                b4 = data[i + 3];
                byte b6 = data[i + 4];
                iArr = new int[1];
                iArr[0] = b5 >> 7 & 1;
                CanbusFactory.sendParam(10, iArr);
                CanbusFactory.sendParam(11, b5 >> 6 & 1);
                CanbusFactory.sendParam(53, b5 >> 5 & 1);
                CanbusFactory.sendParam(13, b5 >> 4 & 1);
                CanbusFactory.sendParam(12, b5 >> 2 & 3);
                CanbusFactory.sendParam(16, b5 >> 1 & 1);
                CanbusFactory.sendParam(65, b5 >> 0 & 1);
                iArr = new int[1];
                iArr[0] = b4 >> 6 & 3;
                CanbusFactory.sendParam(62, iArr);
                CanbusFactory.sendParam(21, b4 >> 0 & 15);
                iArr = new int[1];
                iArr[0] = b6 >> 6 & 1;
                CanbusFactory.sendParam(18, iArr);
                CanbusFactory.sendParam(19, b6 >> 4 & 1);
                CanbusFactory.sendParam(20, b6 >> 5 & 1);
                // Bits 4 to 7 together, so this nibble overlaps the single bits 4 and 5 sent as
                // parameters 19 and 20.
                this.airMode = (b6 >> 4) & 15;
                i2 = i + 5;
                int temp = data[i2] & 255;
                // With this property true, bytes start + 5 and start + 6 swap roles, so parameters
                // 27 and 28 trade sources.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp = data[i + 6] & 255;
                }
                // Raw 0 is sent as marker -2 and raw 127 as -3; other values pass through
                // unsigned.
                if (temp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp == 127) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, temp);
                }
                temp = data[i + 6] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp = data[i2] & 255;
                }
                if (temp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp == 127) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, temp);
                }
                iArr = new int[1];
                // Byte start + 7 holds four two-bit fields, sent high pair first as parameters 29,
                // 31, 30 and 32.
                iArr[0] = data[i + 7] >> 6 & 3;
                CanbusFactory.sendParam(29, iArr);
                CanbusFactory.sendParam(31, data[i + 7] >> 4 & 3);
                CanbusFactory.sendParam(30, data[i + 7] >> 2 & 3);
                CanbusFactory.sendParam(32, data[i + 7] >> 0 & 3);
                CanbusFactory.sendParam(66, data[i + 8] >> 7 & 1);
                // Outside temperature; values above 125 are treated as invalid.
                temp = data[i + 9] & 255;
                // With property value 0 the result is raw * 10 + 600, e.g. 25 gives 850. Otherwise
                // raw * 18 + 600 is sent with bit 28 set, e.g. 25 gives 1050 | 0x10000000.
                if (temp > 125) {
                    AirControl.setOutsideTemp(0);
                } else if (SystemProperties.getInt("persist.fyt.temperature", 0) == 0) {
                    AirControl.setOutsideTemp(temp * 10 + 600);
                } else {
                    AirControl.setOutsideTemp((temp * 18 + 600 | 0x10000000) & ~0);
                }
            } else if (data[i] == (byte) 6) {
                iArr = new int[1];
                // Frame 6 fills parameters 42 to 47 and 67 from bytes start + 2 and + 3, and the
                // reading at start + 4 uses the same 0 and 127 markers as frame 5.
                iArr[0] = data[i2] >> 7 & 1;
                CanbusFactory.sendParam(42, iArr);
                CanbusFactory.sendParam(43, data[i2] >> 6 & 1);
                CanbusFactory.sendParam(67, data[i2] >> 5 & 1);
                CanbusFactory.sendParam(44, data[i2] >> 0 & 15);
                iArr = new int[1];
                iArr[0] = data[i + 3] >> 7 & 1;
                CanbusFactory.sendParam(47, iArr);
                CanbusFactory.sendParam(46, data[i + 3] >> 6 & 1);
                int newTemp = data[i + 4] & 255;
                if (newTemp == 0) {
                    CanbusFactory.sendParam(40, -2);
                } else if (newTemp == 127) {
                    CanbusFactory.sendParam(40, -3);
                } else {
                    CanbusFactory.sendParam(40, newTemp);
                }
            } else if (data[i] == (byte) 7) {
                // Frame 7 spreads one- and two-bit fields from bytes start + 2 to start + 6 over
                // parameters 99 to 108.
                CanbusFactory.sendParam(99, data[i2] >> 6 & 3);
                CanbusFactory.sendParam(100, data[i + 3] >> 0 & 1);
                iArr = new int[1];
                iArr[0] = data[i + 4] >> 6 & 3;
                CanbusFactory.sendParam(101, iArr);
                CanbusFactory.sendParam(102, data[i + 4] >> 4 & 3);
                CanbusFactory.sendParam(103, data[i + 4] >> 3 & 1);
                CanbusFactory.sendParam(104, data[i + 4] >> 1 & 1);
                iArr = new int[1];
                iArr[0] = data[i + 5] >> 6 & 1;
                CanbusFactory.sendParam(105, iArr);
                CanbusFactory.sendParam(106, data[i + 5] >> 3 & 1);
                CanbusFactory.sendParam(107, data[i + 5] >> 2 & 1);
                CanbusFactory.sendParam(108, data[i + 6] >> 5 & 3);
            } else if (data[i] == (byte) 9) {
                // The steering value is the signed byte at start + 2.
                CanbusFactory.sendSteerAngleDelta(data[i2], 0, 128, true, 127);
            } else if (data[i] == (byte) 10) {
                int bits = data[i + 3] & 255;
                // When reverseFlag is nonzero, bits 6 and 7 trade places between parameters 1 and
                // 2; the other three bits keep the same mapping.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (bits >> 6) & 1);
                    CanbusFactory.sendParam(1, (bits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(2, (bits >> 7) & 1);
                    CanbusFactory.sendParam(1, (bits >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (bits >> 4) & 1);
                CanbusFactory.sendParam(3, (bits >> 5) & 1);
                CanbusFactory.sendParam(5, (bits >> 3) & 1);
            } else if (data[i] == (byte) 112) {
                // Frame 112 writes parameters 110 to 118, the same slots setClimateState and the
                // zone setters fill, so a report from the car replaces the local echo. Parameter
                // 116 takes bits 1 and 2, matching how setClimateState stores autoMode.
                CanbusFactory.sendParam(110, data[i + 2] & 255);
                CanbusFactory.sendParam(111, data[i + 3] & 255);
                CanbusFactory.sendParam(112, data[i + 4] & 255);
                CanbusFactory.sendParam(113, data[i + 5] & 255);
                CanbusFactory.sendParam(114, data[i + 6] & 255);
                CanbusFactory.sendParam(115, data[i + 7] & 255);
                CanbusFactory.sendParam(116, data[i + 8] >> 1 & 3);
                CanbusFactory.sendParam(117, data[i + 9] & 255);
                CanbusFactory.sendParam(118, data[i + 10] & 255);
            } else if (data[i] == (byte) 113) {
                // Name text starts at start + 2 and is decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, i + 2, length - 2));
            }
        }
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.radarEnabled = 1;
        this.settings.steerEnabled = 1;
        this.settings.tireEnabled = 0;
        this.settings.amplifierEnabled = 0;
        this.settings.cameraEnabled = 0;
        // Every registration here has a matching removal in onRelease. A new task added here needs
        // one there too, or it stays registered after the module is released.
        EventBus.listeners.add(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.sourceInfoTask);
        CanbusFactory.addToQueueJ(this.timeSync);
        UpdateNotifier.listeners.add(this.headingTask, 1);
        // Switch codes the air screen may route to onSwitchCommand; only 33 to 42 and 59 of the
        // codes handled there appear, and listed codes without a case do nothing.
        this.settings.airCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 55, 56};
    }

    @Override
    public void onRelease() {
        EventBus.listeners.remove(CommandPackets.repeatStartTask);
        // repeatTask is cancelled here as well, although onInit does not start it.
        ControlHub.cancelTask(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.sourceInfoTask);
        CanbusFactory.removeFromQueueJ(this.timeSync);
        UpdateNotifier.listeners.remove(this.headingTask);
    }

    public final void sendKeyPress(int keyCode) {
        // The same frame is sent twice, 100 ms apart. As a byte, -107 has the same bits as 149,
        // the command sendValues code 2 uses.
        CanSender.sendMcuData(227, -107, 2, keyCode, 1);
        SystemController.sleepQuietly(100L);
        CanSender.sendMcuData(227, -107, 2, keyCode, 1);
    }

    public final void sendDisplayText(byte displayId, String text) {
        if (text == null) {
            text = "";
        }
        // Layout of 34 values: 227, 144, 31, the display id, then 15 two-value character slots.
        // Unused slots stay 0, so text longer than 15 characters is cut off and null text sends
        // all zeros.
        int[] msg = new int[34];
        for (int i = 0; i < 34; i++) {
            msg[i] = 0;
        }
        msg[0] = 227;
        msg[1] = 144;
        msg[2] = 31;
        msg[3] = displayId;
        int len = text.length();
        if (len > 15) {
            len = 15;
        }
        int i2 = 0;
        while (i2 < len) {
            // Each character is sent high byte first, e.g. 'A' gives 0 then 65.
            int code = text.codePointAt(i2);
            msg[4 + (i2 << 1)] = (code >> 8) & 255;
            msg[5 + (i2 << 1)] = code & 255;
            i2++;
        }
        CanSender.sendMcuData(msg);
    }

    public final void setZoneTwoTemp(int temp) {
        // Stores the value, sends it with selector 83 under 151, then echoes it to parameter 118;
        // setZoneOneTemp does the same with 82 and 117.
        zoneTwoTemp = temp;
        CanSender.sendMcuData(227, 151, 2, 83, temp);
        CanbusFactory.sendParam(118, zoneTwoTemp);
    }

    public final void setZoneOneTemp(int temp) {
        zoneOneTemp = temp;
        CanSender.sendMcuData(227, 151, 2, 82, temp);
        CanbusFactory.sendParam(117, zoneOneTemp);
    }

    public final void setClimateState(int acOn, int ventOn, int modeLevel, int ventLevel, int recirc, int fanLevel, int autoMode) {
        CarStatusModule.acOn = acOn;
        CarStatusModule.ventOn = ventOn;
        CarStatusModule.modeLevel = modeLevel;
        CarStatusModule.ventLevel = ventLevel;
        CarStatusModule.recirc = recirc;
        CarStatusModule.fanLevel = fanLevel;
        // The MCU frame gets the full autoMode argument, but the stored field and parameter 116
        // keep only bits 1 and 2, e.g. an argument of 6 stores 3.
        CarStatusModule.autoMode = (autoMode >> 1) & 3;
        CanSender.sendMcuData(227, 147, 7, acOn, ventOn, modeLevel, ventLevel, recirc, fanLevel, autoMode);
        CanbusFactory.sendParam(110, CarStatusModule.acOn);
        CanbusFactory.sendParam(111, CarStatusModule.ventOn);
        CanbusFactory.sendParam(112, CarStatusModule.modeLevel);
        CanbusFactory.sendParam(113, CarStatusModule.ventLevel);
        CanbusFactory.sendParam(114, CarStatusModule.recirc);
        CanbusFactory.sendParam(115, CarStatusModule.fanLevel);
        CanbusFactory.sendParam(116, CarStatusModule.autoMode);
    }

    @Override
    public ModuleData queryState(int codeCmd, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request callback, int i, int i2) {
        // Only slots 0 to 118 get a reply; any other index is ignored.
        if (i >= 0 && i < 119) {
            AudioControl.sendInts(callback, i, CanBusState.slotValues[i]);
        }
    }
}
