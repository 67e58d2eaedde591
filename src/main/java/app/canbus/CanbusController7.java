/*
 * Bridges a vehicle-bus microcontroller and the head unit. onInit fills the module settings and
 * registers four tasks: a local-time packet, an air-status report and a camera-screen check.
 * onRelease takes the same tasks off the same queues. Outgoing requests from onSwitchCommand and
 * sendValues become packets through SerialDeviceSetup.sendMcuData. Incoming frames reach
 * parseFrame, which decodes them by their first byte and publishes the results through
 * CanbusFactory.sendParam, AirControl, BusSender and CanProtocol. Key frames keep the held key's
 * row in dIndex or gIndex between the press frame and the release frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.core.SystemServices;
import commands.BusSender;
import commands.CanbusState;
import common.AppUtils;
import common.CanProtocol;
import model.BusBuffer;
import model.CanResult;
import protocol.SerialDeviceSetup;
import sensors.SensorEvents;
import app.radio2.TimeState;
import state.AirControl;
import state.SourceState;
import util.log.LogType;

public class CanbusController7 extends BaseModule {
    /**
     * Pairs of {key code read from a case-33 frame, command passed to BusSender.sendCmd}.
     * parseFrame searches the first column and sends the second.
     */
    public int[][] levelMap = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2}, {8, 13}, {9, 18}, {10, 62}};
    public int dValue = 0;
    /**
     * Row of levelMap for the key currently held. The release branch of parseFrame resets it to
     * 255, so a repeated release sends nothing.
     */
    public int dIndex;
    /**
     * Same {frame key code, BusSender command} layout as levelMap, used by case-34 frames, with
     * the held row kept in gIndex.
     */
    public int[][] tempMap = {{1, 25}, {2, 1}, {3, 12}, {4, 18}, {5, 2}, {6, 5}, {7, 6}, {8, 21}, {9, 54}, {10, 29}, {11, 3}, {12, 4}, {13, 38}, {14, 8}, {15, 7}, {16, 55}, {17, 3}, {18, 4}, {19, 1}, {20, 18}};
    public int gValue = 0;
    public int gIndex;
    /**
     * Queued through CanbusFactory.addToQueueH. It sends its packet only while the named package
     * is on top or the persist property is true, and otherwise does nothing.
     */
    public Runnable fourCameraTask = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                SerialDeviceSetup.sendMcuData(227, 144, 1, 48);
            }
        }
    };
    /**
     * Kept as a field so that onRelease can pass the same instance that onInit registered with
     * SensorEvents.bus and BusSender.
     */
    public Runnable sendAirStatusTask = new Runnable() {
        @Override
        public void run() {
            CanbusController7.this.sendAirStatus();
        }
    };
    public Runnable sendTimeTask = new Runnable() {
        @Override
        public void run() {
            // Reads the wall clock in the current local time zone on each run, so a time-zone
            // change shows up in the next packet.
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            byte hour = (byte) today.hour;
            byte minute = (byte) today.minute;
            // Time.month is zero-based, hence the +1. The year is sent as an offset from 2000, so
            // a year of 2000+n goes out as n.
            SerialDeviceSetup.sendMcuData(227, 130, 6, today.year - 2000, today.month + 1, today.monthDay, hour, minute, 0);
        }
    };

    /**
     * Has two packet shapes. Outside displayMode 1 it sends a two-byte payload whose first byte is
     * 0 when accOn is 0 and 255 otherwise. In displayMode 1 it sends five bytes ending with a flag
     * and TimeState.seconds.
     */
    public final void sendAirStatus() {
        if (SourceState.displayMode != 1) {
            if (SourceState.accOn == 0) {
                SerialDeviceSetup.sendMcuData(227, 192, 2, 0, 0);
                return;
            } else {
                SerialDeviceSetup.sendMcuData(227, 192, 2, 255, 0);
                return;
            }
        }
        int loopMode = TimeState.mode;
        // TimeState.mode 0 or 1 gives flag 16, and any other mode gives 0.
        int flag = loopMode != 0 ? loopMode != 1 ? 0 : 16 : 16;
        // Seconds are split into a low byte and then a high byte, so 300 is sent as 44, 1. Bits
        // above 16 are dropped.
        SerialDeviceSetup.sendMcuData(new int[]{227, 192, 5, 1, 1, flag, TimeState.seconds & 255, (TimeState.seconds >> 8) & 255});
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.priority = 1;
        this.settings.level = 1;
        this.settings.landscape = 1;
        this.settings.delay = 0;
        this.settings.retries = 0;
        this.settings.order = 0;
        // Configuration orientation 1 is portrait, so landscape is cleared only when the app
        // starts in portrait.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscape = 0;
        }
        // Each registration here has a matching removal in onRelease. A new task must be added to
        // both methods.
        CanbusFactory.addToQueueJ(this.sendTimeTask);
        SensorEvents.bus.register(this.sendAirStatusTask, 1);
        BusSender.register(this.sendAirStatusTask);
        CanbusFactory.addToQueueH(this.fourCameraTask);
        // Input codes the module accepts. onSwitchCommand acts only on 33, 34, 35, 38, 39, 41 and
        // 42 among them.
        this.settings.inputCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 39, 41, 42, 55, 56, 67};
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.sendTimeTask);
        SensorEvents.bus.unregister(this.sendAirStatusTask);
        BusSender.unregister(this.sendAirStatusTask);
        CanbusFactory.removeFromQueueH(this.fourCameraTask);
    }

    /**
     * values[0] is the command id and values[1] the requested state. Arrays shorter than two
     * entries are ignored before anything is logged.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values == null || values.length < 2) {
            return;
        }
        int cmdId = values[0];
        // Logged before dispatch, so ids that fall to the default branch still appear in the log.
        SystemServices.getSettingsStore().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
        switch (cmdId) {
            // Cases 33, 34, 35 and 38 compare the request with the state in CanBusState.slotValues
            // and send only when they differ. For example, turning on while slot 10 already reads
            // 1 sends nothing. Case 33 uses different second bytes for on (160) and off (168).
            case 33:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 131, 2, 160, 1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[10] == 1) {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 168, 1);
                    return;
                } else {
                    return;
                }
            case 34:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 131, 2, 164, 1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 1) {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 164, 0);
                    return;
                } else {
                    return;
                }
            case 35:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 131, 2, 169, 1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[13] == 1) {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 169, 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
            // The payload value is inverted here: a nonzero request sends 0 and a zero request
            // sends 1, checked against slot 12.
            case 38:
                if (values[1] != 0) {
                    if (CanBusState.slotValues[12] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 131, 2, 165, 0);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[12] == 1) {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 165, 1);
                    return;
                } else {
                    return;
                }
            // Only the values -2 and -1 produce a packet. Any other value is ignored.
            case 39:
                switch (values[1]) {
                    case -2:
                        SerialDeviceSetup.sendMcuData(227, 131, 2, 160, 0);
                        return;
                    case -1:
                        SerialDeviceSetup.sendMcuData(227, 131, 2, 160, 1);
                        return;
                    default:
                        return;
                }
            // Cases 41 and 42 send without checking slotValues, so each call produces a packet.
            // Any nonzero value maps to 1.
            case 41:
                if (values[1] != 0) {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 161, 1);
                    return;
                } else {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 161, 0);
                    return;
                }
            case 42:
                if (values[1] != 0) {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 162, 1);
                    return;
                } else {
                    SerialDeviceSetup.sendMcuData(227, 131, 2, 162, 0);
                    return;
                }
        }
    }

    @Override
    public void sendValues(int id, int[] values, float[] values2, String[] values3) {
        switch (id) {
            case 0:
                if (values == null || values.length < 2) {
                    return;
                }
                SerialDeviceSetup.sendMcuData(227, 131, 2, values[0], values[1]);
                return;
            case 1:
                if (values == null || values.length < 2) {
                    return;
                }
                SerialDeviceSetup.sendMcuData(227, 128, 2, values[0], values[1]);
                return;
            case 2:
                if (values == null || values.length < 1) {
                    return;
                }
                SerialDeviceSetup.sendMcuData(227, 144, 1, values[0]);
                return;
            // Unlike the other ids, there is no null or length check here. values needs at least
            // three entries, and the screen size must be nonzero.
            case 1029:
                // Scale the touch point from screen pixels to the unit's 1024 x 1000 grid
                int value = (values[1] * 1024) / SystemServices.getWidth();
                // Integer division truncates. For example, on a 1920 x 720 screen the point (960,
                // 360) becomes (512, 500).
                int valueY = (values[2] * 1000) / SystemServices.getHeight();
                // Only action 1 is forwarded. Each coordinate is sent as a high byte and then a
                // low byte, so 512 goes out as 2, 0.
                switch (values[0]) {
                    case 1:
                        SerialDeviceSetup.sendMcuData(227, 152, 6, 1, value >> 8, value & 255, valueY >> 8, valueY & 255, 0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int cmdId = data[offset + 0] & 255;
        switch (cmdId) {
            case 33:
                // Key frames of type 33 are handled only while CanBusState.isEnabled() is true.
                // Otherwise the frame is dropped.
                if (CanBusState.isEnabled()) {
                    int sourcePos = data[offset + 2] & 255;
                    byte cmd = data[offset + 3];
                    this.dValue = sourcePos;
                    int i = 0;
                    // Linear search over levelMap. If the code is not found, i ends equal to
                    // levelMap.length, which the press branch checks before indexing.
                    while (i < this.levelMap.length) {
                        if (this.dValue == this.levelMap[i][0]) {
                            if (sourcePos != 0) {
                                this.dIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    int cmd2 = cmd & 255;
                    // A press (1) sends the row's command with 0. A release (0) sends the stored
                    // dIndex row's command with 1, so a release frame does not need the key code.
                    // For example, key 6 maps to row 4: the press sends sendCmd(12, 0) and the
                    // release sends sendCmd(12, 1).
                    if (cmd2 == 1) {
                        if (i < this.levelMap.length) {
                            BusSender.sendCmd(this.levelMap[i][1], 0);
                        }
                    } else if (cmd2 == 0) {
                        // 255 marks that no key is held
                        if (this.dIndex < this.levelMap.length && this.dIndex != 255) {
                            BusSender.sendCmd(this.levelMap[this.dIndex][1], 1);
                        }
                        this.dIndex = 255;
                    }
                    return;
                }
                return;
            case 34:
                // Same press and release scheme as case 33, using tempMap and gIndex but without
                // the isEnabled check. For example, key 16 maps to row 15, which sends command 55.
                int sourcePos2 = data[offset + 2] & 255;
                byte cmd3 = data[offset + 3];
                this.gValue = sourcePos2;
                int i2 = 0;
                while (i2 < this.tempMap.length) {
                    if (this.gValue == this.tempMap[i2][0]) {
                        if (sourcePos2 != 0) {
                            this.gIndex = i2;
                        }
                        break;
                    }
                    i2++;
                }
                int cmd4 = cmd3 & 255;
                if (cmd4 == 1) {
                    if (i2 < this.tempMap.length) {
                        BusSender.sendCmd(this.tempMap[i2][1], 0);
                        return;
                    }
                    return;
                } else if (cmd4 == 0) {
                    if (this.gIndex < this.tempMap.length && this.gIndex != 255) {
                        BusSender.sendCmd(this.tempMap[this.gIndex][1], 1);
                    }
                    this.gIndex = 255;
                    return;
                } else {
                    return;
                }
            case 35:
                // Each bit of this byte is published as its own parameter, from bit 7 to parameter
                // 10 down to bit 0 to parameter 15.
                int channel = (data[offset + 2] & 255) << 0;
                int mode = (data[offset + 3] & 255) & 255;
                int fan = data[offset + 4] & 255;
                int temp1 = data[offset + 5] & 255;
                int temp2 = data[offset + 6] & 255;
                byte config = data[offset + 7];
                CanbusFactory.sendParam(10, channel >> 7);
                CanbusFactory.sendParam(11, (channel >> 6) & 1);
                CanbusFactory.sendParam(12, (channel >> 5) & 1);
                CanbusFactory.sendParam(53, (channel >> 4) & 1);
                CanbusFactory.sendParam(13, (channel >> 3) & 1);
                CanbusFactory.sendParam(62, (channel >> 2) & 1);
                CanbusFactory.sendParam(16, (channel >> 1) & 1);
                CanbusFactory.sendParam(15, (channel >> 0) & 1);
                int face = 0;
                int foot = 0;
                int glass = 0;
                // Mode values outside 0 to 3 leave face, foot and glass all at 0.
                switch (mode) {
                    case 0:
                        face = 1;
                        break;
                    case 1:
                        face = 1;
                        foot = 1;
                        break;
                    case 2:
                        foot = 1;
                        break;
                    case 3:
                        glass = 1;
                        foot = 1;
                        break;
                }
                CanbusFactory.sendParam(19, face);
                CanbusFactory.sendParam(20, foot);
                CanbusFactory.sendParam(18, glass);
                CanbusFactory.sendParam(21, fan);
                // When the property is set, the two temperature bytes trade places before they are
                // mapped to parameters 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[offset + 6] & 255;
                    temp2 = data[offset + 5] & 255;
                }
                // 0, 254 and 255 are reserved codes that map to -2, -1 and -3. Any other value is
                // scaled by 10, so 36 becomes 360.
                switch (temp1) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, temp1 * 10);
                        break;
                }
                switch (temp2) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, temp2 * 10);
                        break;
                }
                // config is a signed byte, but masking with 15 after the shift removes the sign
                // extension. For example, 0xA3 gives 10 for parameter 29 and 3 for parameter 30.
                CanbusFactory.sendParam(29, (config >> 4) & 15);
                CanbusFactory.sendParam(30, (config >> 0) & 15);
                // Parameter 54 is passed as a one-element int array, while the other parameters
                // are passed as plain ints.
                int[] flagArray = new int[1];
                flagArray[0] = (data[offset + 8] >> 1) & 1;
                CanbusFactory.sendParam(54, flagArray);
                CanbusFactory.sendParam(58, (data[offset + 8] >> 0) & 1);
                return;
            case 36:
                // Each of the four bytes is converted through CanbusState.encodeDirection before
                // it is stored.
                AirControl.setLevelA(CanbusState.encodeDirection(data[offset + 2] & 255));
                AirControl.setLevelB(CanbusState.encodeDirection(data[offset + 3] & 255));
                AirControl.setLevelC(CanbusState.encodeDirection(data[offset + 4] & 255));
                AirControl.setLevelD(CanbusState.encodeDirection(data[offset + 5] & 255));
                return;
            case 37:
                // An all-zero frame clears the sync flag. If any side differs from the previous
                // frame and SourceState.locked is 0, the sync flag is set, countdownK is set to 4
                // and countdownTask is registered. An identical frame leaves the flag unchanged.
                int sideA = data[offset + 2] & 255;
                int sideB = data[offset + 3] & 255;
                int sideC = data[offset + 4] & 255;
                int sideD = data[offset + 5] & 255;
                if (sideA == 0 && sideB == 0 && sideC == 0 && sideD == 0) {
                    AirControl.setSyncFlag(0);
                } else if ((CanbusState.defaultLevelG != sideA || CanbusState.defaultLevelH != sideB || CanbusState.defaultLevelI != sideC || CanbusState.defaultLevelJ != sideD) && SourceState.locked == 0) {
                    AirControl.setSyncFlag(1);
                    CanbusState.countdownK = 4;
                    BusSender.register(CanbusState.countdownTask);
                }
                // The stored values are updated on every frame, so the next frame is compared with
                // this one and not with the first frame seen.
                CanbusState.defaultLevelG = sideA;
                CanbusState.defaultLevelH = sideB;
                CanbusState.defaultLevelI = sideC;
                CanbusState.defaultLevelJ = sideD;
                AirControl.setZoneA(CanbusState.encodeDirection(data[offset + 2] & 255));
                AirControl.setZoneB(CanbusState.encodeDirection(data[offset + 3] & 255));
                AirControl.setZoneC(CanbusState.encodeDirection(data[offset + 4] & 255));
                AirControl.setZoneD(CanbusState.encodeDirection(data[offset + 5] & 255));
                return;
            case 40:
                int channel3 = ((data[offset + 2] & 255) << 0) & 255;
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 2 and 1. Bits 1 and 0
                // are not read.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (channel3 >> 7) & 1);
                    CanbusFactory.sendParam(1, (channel3 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (channel3 >> 6) & 1);
                    CanbusFactory.sendParam(1, (channel3 >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (channel3 >> 5) & 1);
                CanbusFactory.sendParam(3, (channel3 >> 4) & 1);
                CanbusFactory.sendParam(0, (channel3 >> 2) & 1);
                CanbusFactory.sendParam(5, (channel3 >> 3) & 1);
                return;
            case 48:
                // Passes the byte at offset+3 before the byte at offset+2, followed by fixed
                // numeric arguments.
                CanbusFactory.sendSteerAngleDelta(data[offset + 3], data[offset + 2], 7680, false, 5800);
                return;
            case 54:
                // 0 and 255 both reset the value to 0. Other values are scaled by 10 and offset by
                // 600, so 20 becomes 800.
                int status = data[offset + 2] & 255;
                if (status == 0 || status == 255) {
                    AirControl.setTempValue(0);
                    return;
                } else {
                    AirControl.setTempValue((status * 10) + 600);
                    return;
                }
            case 64:
                // The byte is signed, so each shift is masked to its field width (3 for two bits,
                // 1 for one bit) to drop the sign extension.
                CanbusFactory.sendParam(98, (data[offset + 2] >> 6) & 3);
                CanbusFactory.sendParam(99, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(100, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(101, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(102, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(103, data[offset + 3] & 255);
                CanbusFactory.sendParam(104, data[offset + 4] & 255);
                CanbusFactory.sendParam(105, (data[offset + 5] >> 7) & 1);
                CanbusFactory.sendParam(106, (data[offset + 5] >> 5) & 3);
                CanbusFactory.sendParam(107, (data[offset + 5] >> 3) & 3);
                CanbusFactory.sendParam(108, (data[offset + 5] >> 2) & 1);
                CanbusFactory.sendParam(109, data[offset + 6] & 255);
                return;
            case 125:
                // The subtype sits at offset+2. Subtype 1 passes bits 3 and 4 of offset+3 to one
                // of two light handlers, chosen by the property. Subtype 3 builds a little-endian
                // 16-bit value from offset+3 and offset+4 and divides it by 100. Subtype 4 builds
                // one from offset+6 and offset+7 and divides it by 10.
                switch (data[offset + 2] & 255) {
                    case 1:
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CanbusState.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CanbusState.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    default:
                        return;
                    case 3:
                        // Masking with 65280 drops the sign extension of the shifted high byte.
                        // For example, bytes 0x10 and 0x27 give 10000, and 10000 / 100 is 100.
                        int speed = (((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, speed);
                        CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, speed}, null, null);
                        return;
                    case 4:
                        CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{5, ((((data[offset + 7] << 8) & 65280) | (data[offset + 6] & 255)) / 10)}, null, null);
                        return;
                }
            case 127:
                // length counts the two header bytes, so the text is the remaining length - 2
                // bytes, decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public CanResult queryState(int queryId, int[] values, float[] values2, String[] values3) {
        // Every query returns null.
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer callback, int stateId, int delayMs) {
        if (stateId >= 0 && stateId < 110) {
            CanProtocol.sendInts(callback, stateId, CanBusState.slotValues[stateId]);
        }
    }
}
