/*
 * Bridges the app and a vehicle MCU over the serial link. parseFrame turns incoming frames, chosen
 * by their first byte, into key events, numbered parameter slots, text, reverse state and cabin
 * pressure. The send methods and tasks build outgoing packets that start with 227. onInit hooks
 * runnables onto change channels and onRelease unhooks them. EQ level or mute changes run
 * requestStatus, which sends a level packet and sets the shared countdown to 4, so climate, app,
 * track and time events send nothing until the countdown runs out. An ACC change starts a short
 * resend loop in retryTask.
 */
package app.canbus;

import android.os.SystemProperties;
import app.core.AppConfig;
import app.canbus2.ControlHub.CanbusKeys;
import app.canbus2.ControlHub.CommandPackets;
import app.ipc.CanbusMessages.ModuleData;
import app.ipc.CanbusMessages.Request;
import app.radio2.AudioSettings.EventBus;
import app.radio2.AudioSettings.TimeState;
import app.settings.AppContext2.ChannelTable;
import app.settings.AppContext2.DataState;
import app.settings.AppContext2.MainControl;
import app.sound.CarSettingsBus.EqChannels;
import app.sound.CarSettingsBus.EqState;
import app.util.AudioControl.AppLauncher;
import app.util.AudioControl.ModuleCallbackList;
import protocol.CanSender.SerialDeviceSetup;

public class CarSettingsModule7 extends BaseModule {
    /**
     * Shared by tempSyncTask and timeSyncTask. Each run of either task lowers it by one, and the
     * task sends only when it reaches 0. After requestStatus sets it to 4, the first three events
     * from any of the hooked channels send nothing and the fourth sends.
     */
    public int countdown = 0;
    /**
     * Row in codeMap of the key from the last press frame. It is set to 255 after a release to
     * mean no held key. It starts at 0, so a release with no earlier press sends row 0's code, 7.
     */
    public int lastIndex;
    /**
     * Raw key byte from the most recent frame of type 32, kept whether or not codeMap holds it.
     */
    public int lastValue = 0;
    // Pairs of {key code in the frame, key code to send}
    public int[][] codeMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{7, 2}, new int[]{14, 34}, new int[]{15, 35}, new int[]{16, 32}, new int[]{17, 33}, new int[]{18, 29}, new int[]{24, 13}, new int[]{90, 12}};

    /**
     * Hooked onto the climate, mode and app channels in onInit. It sends the climate packet once
     * the countdown is at 0.
     */
    public Runnable tempSyncTask = new Runnable() {
        @Override
        public void run() {
            if (CarSettingsModule7.this.countdown > 0) {
                CarSettingsModule7.this.countdown--;
            }
            if (CarSettingsModule7.this.countdown == 0) {
                CarSettingsModule7.sendClimateSettings();
            }
        }
    };
    /**
     * Hooked onto the track, time and app channels. Like tempSyncTask, it decrements the same
     * countdown before it checks it.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            if (CarSettingsModule7.this.countdown > 0) {
                CarSettingsModule7.this.countdown--;
            }
            if (CarSettingsModule7.this.countdown == 0) {
                CarSettingsModule7.sendTimeSettings();
            }
        }
    };
    /**
     * Run on EQ level and mute changes. It sends the current level and restarts the countdown.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CarSettingsModule7.this.requestStatus();
        }
    };
    /**
     * Number of runs left in retryTask. startTask sets it to 5, and retryTask puts it back to 5
     * when it stops.
     */
    public int retryCounter = 0;
    /**
     * Runs on ACC channel changes. It hands retryTask to CanbusKeys and arms the run counter.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(CarSettingsModule7.this.retryTask);
            CarSettingsModule7.this.retryCounter = 5;
        }
    };
    /**
     * Pre-decrements the counter, so from 5 the runs that see 4, 3, 2 and 1 send data. The run
     * that sees 0 removes the task and resets the counter for the next ACC change.
     */
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (--CarSettingsModule7.this.retryCounter > 0) {
                // The ACC state is sent on every counted run, whether ACC is on or off.
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    // This sends the same command that sendValues action 0 sends, here with value
                    // 0. It is skipped while the car UI package is in front or app id 13 is
                    // current.
                    if (!AppLauncher.isTopPackage(AppConfig.carUiPackage) && DataState.currentAppId != 13) {
                        SerialDeviceSetup.sendMcuData(227, 198, 2, 167, 0);
                    }
                    // Lock states 69 to 100 pick a sub-code for command 139, sent with lockValue.
                    // The mapping is not a fixed offset: 69 gives 2, 70 gives 3, and 71 and 72
                    // both give 5. Any other state sends nothing.
                    switch (CanBusState.lockState) {
                        case 69:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 2, DataState.lockValue);
                            break;
                        case 70:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 3, DataState.lockValue);
                            break;
                        case 71:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 5, DataState.lockValue);
                            break;
                        case 72:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 5, DataState.lockValue);
                            break;
                        case 73:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 6, DataState.lockValue);
                            break;
                        case 74:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 7, DataState.lockValue);
                            break;
                        case 75:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 8, DataState.lockValue);
                            break;
                        case 76:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 9, DataState.lockValue);
                            break;
                        case 77:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 10, DataState.lockValue);
                            break;
                        case 78:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 11, DataState.lockValue);
                            break;
                        case 79:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 12, DataState.lockValue);
                            break;
                        case 80:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 13, DataState.lockValue);
                            break;
                        case 81:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 14, DataState.lockValue);
                            break;
                        case 82:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 15, DataState.lockValue);
                            break;
                        case 83:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 16, DataState.lockValue);
                            break;
                        case 84:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 17, DataState.lockValue);
                            break;
                        case 85:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 18, DataState.lockValue);
                            break;
                        case 86:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 19, DataState.lockValue);
                            break;
                        case 87:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 20, DataState.lockValue);
                            break;
                        case 88:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 21, DataState.lockValue);
                            break;
                        case 89:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 22, DataState.lockValue);
                            break;
                        case 90:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 23, DataState.lockValue);
                            break;
                        case 91:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 24, DataState.lockValue);
                            break;
                        case 92:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 25, DataState.lockValue);
                            break;
                        case 93:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 26, DataState.lockValue);
                            break;
                        case 94:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 26, DataState.lockValue);
                            break;
                        case 95:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 27, DataState.lockValue);
                            break;
                        case 96:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 28, DataState.lockValue);
                            break;
                        case 97:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 29, DataState.lockValue);
                            break;
                        case 98:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 30, DataState.lockValue);
                            break;
                        case 99:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 31, DataState.lockValue);
                            break;
                        case 100:
                            SerialDeviceSetup.sendMcuData(227, 139, 2, 32, DataState.lockValue);
                            break;
                    }
                    // Returns early so the task stays registered until the counter runs down.
                    return;
                }
                return;
            }
            // Reached when the decrement gives 0 or less.
            CanbusKeys.removeTask(CarSettingsModule7.this.retryTask);
            CarSettingsModule7.this.retryCounter = 5;
        }
    };

    /**
     * Sends playback position only while app id 8 or 10 is current; otherwise it does nothing.
     * Track number and track count each go out as two bytes, low byte first. playSeconds is split
     * into hours, minutes and seconds. Example: track 300 gives 44 then 1, and 3725 seconds gives
     * 1, 2, 5.
     */
    public static void sendTimeSettings() {
        int[] packet = new int[10];
        packet[0] = 192;
        int currentAppId = DataState.currentAppId;
        if (currentAppId == 8 || currentAppId == 10) {
            packet[1] = 8;
            packet[2] = 2;
            packet[3] = (DataState.trackNumber >> 0) & 255;
            packet[4] = (DataState.trackNumber >> 8) & 255;
            packet[5] = (DataState.trackCount >> 0) & 255;
            packet[6] = (DataState.trackCount >> 8) & 255;
            packet[7] = DataState.playSeconds / 3600;
            packet[8] = (DataState.playSeconds % 3600) / 60;
            packet[9] = DataState.playSeconds % 60;
            // The frame is 227 followed by the ten packet bytes. The loop copies packet[i] into
            // data[i + 1].
            int[] data = new int[11];
            data[0] = 227;
            int i = 0;
            while (i < packet.length) {
                int i2 = i + 1;
                data[i2] = packet[i];
                i = i2;
            }
            SerialDeviceSetup.sendMcuData(data);
        }
    }

    /**
     * Sends climate state only while app id 1 is current. Loop modes 65536, 65537 and 65538 map to
     * 0, 1 and 2, and modes 0 or 1 map to 16. Any other mode leaves that byte 0. Fan speed goes
     * out low byte first.
     */
    public static void sendClimateSettings() {
        if (DataState.currentAppId == 1) {
            int[] packet = new int[7];
            packet[0] = 192;
            packet[1] = 5;
            packet[2] = 1;
            int temperature = TimeState.temperature & 255;
            int fanSpeed = TimeState.fanSpeed;
            int loopMode = TimeState.loopMode;
            if (loopMode == 65536) {
                packet[3] = 0;
            } else if (loopMode == 65537) {
                packet[3] = 1;
            } else if (loopMode == 65538) {
                packet[3] = 2;
            } else if (loopMode == 0 || loopMode == 1) {
                packet[3] = 16;
            }
            packet[4] = fanSpeed & 255;
            packet[5] = (fanSpeed >> 8) & 255;
            // Folds the low byte of temperature into 1 to 6, and uses 0 only when the byte is 0.
            // Examples: 7 gives 1, 12 gives 6, 6 gives 6, and 0 gives 0.
            int temp = temperature % 6;
            if (temp != 0 || temperature == 0) {
                packet[6] = temp;
            } else {
                packet[6] = 6;
            }
            int[] data = new int[8];
            data[0] = 227;
            int i = 0;
            while (i < packet.length) {
                int i2 = i + 1;
                data[i2] = packet[i];
                i = i2;
            }
            SerialDeviceSetup.sendMcuData(data);
        }
    }

    /**
     * Sets every module flag to 1 and registers each task on its channels with the argument 1. The
     * pairing here must match the removals in onRelease, or a task keeps firing after release.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.enabled = 1;
        moduleConfig.active = 1;
        moduleConfig.visible = 1;
        moduleConfig.persistent = 1;
        moduleConfig.supported = 1;
        // The ACC channel only starts the resend loop. The loop's own runs are scheduled through
        // CanbusKeys.
        ChannelTable.accChannel.addRunnable(this.startTask, 1);
        EventBus.climateChannel.addRunnable(this.tempSyncTask, 1);
        EventBus.modeChannel.addRunnable(this.tempSyncTask, 1);
        ChannelTable.trackChannel.addRunnable(this.timeSyncTask, 1);
        ChannelTable.timeChannel.addRunnable(this.timeSyncTask, 1);
        ChannelTable.appChannel.addRunnable(this.timeSyncTask, 1);
        // The app channel drives both sync tasks, so one app change decrements the countdown
        // twice.
        ChannelTable.appChannel.addRunnable(this.tempSyncTask, 1);
        EqChannels.levelChannel.addRunnable(this.resetTask, 1);
        EqChannels.muteChannel.addRunnable(this.resetTask, 1);
    }

    /**
     * Removes each runnable added in onInit. It also removes CommandPackets.repeatTask from
     * CanbusKeys.
     */
    @Override
    public void onRelease() {
        ChannelTable.accChannel.removeRunnable(this.startTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
        EqChannels.levelChannel.removeRunnable(this.resetTask);
        EqChannels.muteChannel.removeRunnable(this.resetTask);
        EventBus.climateChannel.removeRunnable(this.tempSyncTask);
        EventBus.modeChannel.removeRunnable(this.tempSyncTask);
        ChannelTable.trackChannel.removeRunnable(this.timeSyncTask);
        ChannelTable.timeChannel.removeRunnable(this.timeSyncTask);
        ChannelTable.appChannel.removeRunnable(this.timeSyncTask);
        ChannelTable.appChannel.removeRunnable(this.tempSyncTask);
    }

    /**
     * Action 0 sends the first int under sub-code 167. Action 2 sends it under sub-code 172.
     * Action 1 needs at least five ints and sends the first five as command 204, ignoring any
     * extras. Every other action, and null or short arrays, sends nothing.
     */
    @Override
    public void sendValues(int actionType, int[] intValues, float[] floatValues, String[] strValues) {
        if (actionType == 0) {
            if (intValues != null && intValues.length > 0) {
                int value = intValues[0];
                SerialDeviceSetup.sendMcuData(227, 198, 2, 167, value);
                return;
            }
            return;
        }
        if (actionType != 1) {
            if (actionType == 2 && intValues != null && intValues.length > 0) {
                int value2 = intValues[0];
                SerialDeviceSetup.sendMcuData(227, 198, 2, 172, value2);
                return;
            }
            return;
        }
        if (intValues != null && intValues.length >= 5) {
            int first = intValues[0];
            int second = intValues[1];
            int third = intValues[2];
            int fourth = intValues[3];
            int fifth = intValues[4];
            SerialDeviceSetup.sendMcuData(227, 204, 5, first, second, third, fourth, fifth);
        }
    }

    /**
     * The frame type is at data[offset]. Payload fields are read from offset + 2 onward, and the
     * byte at offset + 1 is not read. length is used only by the text frame.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset] & 255) {
            case 32:
                // Key code is at +2 and press state at +3.
                byte data2 = data[offset + 2];
                byte bit = data[offset + 3];
                this.lastValue = data2 & 255;
                int index = 0;
                // Linear search of codeMap's first column. If the code is not found, index ends at
                // codeMap.length. No row has code 0, so the nonzero check never blocks a match.
                while (true) {
                    if (index < this.codeMap.length) {
                        if (this.lastValue == this.codeMap[index][0]) {
                            int i = this.lastValue;
                            if (i != 0) {
                                this.lastIndex = index;
                            }
                            break;
                        } else {
                            index++;
                        }
                    } else {
                        break;
                    }
                }
                int action2 = bit & 255;
                // A press (state 1) sends the mapped code with 0, or nothing if the code is
                // unknown. A release (state 0) uses the remembered lastIndex rather than the
                // frame's key. Example: press of 24 sends 13 with 0, and a later release with any
                // key byte sends 13 with 1. Other states are ignored.
                if (action2 == 1) {
                    if (index < this.codeMap.length) {
                        CanbusKeys.sendKey(this.codeMap[index][1], 0);
                        return;
                    }
                    return;
                } else {
                    if (action2 == 0) {
                        int i2 = this.lastIndex;
                        if (i2 < this.codeMap.length && i2 != 255) {
                            CanbusKeys.sendKey(this.codeMap[i2][1], 1);
                        }
                        // Clears the held key so a second release does not resend.
                        this.lastIndex = 255;
                        return;
                    }
                    return;
                }
            // Bits of bytes +2, +3 and +6 go one per slot. Bytes +4 and +5 are two readings in
            // which 0 becomes -2 and 127 becomes -3. Byte +7 carries cabin pressure.
            case 33:
                int temperature = data[offset + 2] & 255;
                int airCondition = data[offset + 3] & 255;
                int pm25 = data[offset + 4] & 255;
                int carbonMonoxide = data[offset + 5] & 255;
                CanbusFactory.sendParam(10, (temperature >> 7) & 1);
                CanbusFactory.sendParam(11, (temperature >> 6) & 1);
                CanbusFactory.sendParam(12, (temperature >> 5) & 1);
                CanbusFactory.sendParam(16, (temperature >> 4) & 1);
                CanbusFactory.sendParam(13, (temperature >> 3) & 1);
                CanbusFactory.sendParam(14, (temperature >> 2) & 1);
                CanbusFactory.sendParam(15, (temperature >> 1) & 1);
                CanbusFactory.sendParam(18, (airCondition >> 7) & 1);
                CanbusFactory.sendParam(19, (airCondition >> 6) & 1);
                CanbusFactory.sendParam(20, (airCondition >> 5) & 1);
                CanbusFactory.sendParam(21, airCondition & 15);
                CanbusFactory.sendParam(37, (data[offset + 6] >> 6) & 1);
                // When this persistent property is true, bytes +4 and +5 swap, so slot 27 is fed
                // from +5 and slot 28 from +4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    pm25 = data[offset + 5] & 255;
                    carbonMonoxide = data[offset + 4] & 255;
                }
                if (pm25 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (pm25 == 127) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, pm25);
                }
                if (carbonMonoxide == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (carbonMonoxide == 127) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, carbonMonoxide);
                }
                CanbusFactory.sendParam(53, (data[offset + 6] >> 7) & 1);
                CanbusFactory.sendParam(26, (data[offset + 6] >> 5) & 1);
                CanbusFactory.sendParam(43, (data[offset + 6] >> 4) & 1);
                // Bit 7 marks a negative offset of 256 minus the byte; 0 clears the value instead
                // of setting it.
                int cabinPressure = data[offset + 7] & 255;
                if (cabinPressure == 0) {
                    MainControl.clearCabinPressure(0);
                    return;
                }
                boolean cabinPressureSign = (cabinPressure & 128) != 0;
                // Slot 37 picks the scale. When it is 1, the base is 1320 with steps of 18 and bit
                // 28 is set: byte 2 gives 1356 and byte 254 gives 1284, both with the flag.
                // Otherwise the base is 1000 with steps of 10, so 2 gives 1020 and 254 gives 980.
                if (CanBusState.slotValues[37] == 1) {
                    int cabinPressure2 = (cabinPressureSign ? 1320 - ((256 - cabinPressure) * 18) : (cabinPressure * 18) + 1320) | 268435456;
                    MainControl.setCabinPressure(cabinPressure2);
                    return;
                } else {
                    if (cabinPressureSign) {
                        cabinPressure = 1000 - ((256 - cabinPressure) * 10);
                    } else {
                        cabinPressure = (cabinPressure * 10) + 1000;
                    }
                    MainControl.setCabinPressure(cabinPressure);
                    return;
                }
            // Bits 7 and 6 of byte +2 feed slots 2 and 1. When reverseFlag is nonzero they are
            // swapped. Bits 5, 4 and 3 always go to slots 4, 3 and 5.
            case 36:
                int value = data[offset + 2] & 255;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (value >> 7) & 1);
                    CanbusFactory.sendParam(1, (value >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (value >> 6) & 1);
                    CanbusFactory.sendParam(1, (value >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (value >> 5) & 1);
                CanbusFactory.sendParam(3, (value >> 4) & 1);
                CanbusFactory.sendParam(5, (value >> 3) & 1);
                return;
            // Text starts at offset + 2 and is decoded with the platform default charset. A length
            // below 2 gives a negative count, and the String constructor then throws.
            case 48:
                CanbusFactory.sendText(new String(data, offset + 2, length - 2));
                return;
            // Only a byte value of exactly 1 sets the reverse state. Any other value clears it.
            case 80:
                byte b = data[offset + 2];
                if (b == 1) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            // The byte is sign-extended, but only bits 1 and 0 are passed on, so the sign has no
            // effect.
            case 103:
                int buttonState = data[offset + 3];
                CommandPackets.handleButtons((buttonState >> 1) & 1, (buttonState >> 0) & 1, 0);
                return;
            // Byte +2 splits into four 2-bit fields for slots 29 to 32. Bytes +3 and +4 give
            // single bits, plus a low nibble for slot 44. Every shift is masked, so byte sign does
            // not leak in.
            case 107:
                CanbusFactory.sendParam(29, (data[offset + 2] >> 0) & 3);
                CanbusFactory.sendParam(30, (data[offset + 2] >> 2) & 3);
                CanbusFactory.sendParam(31, (data[offset + 2] >> 4) & 3);
                CanbusFactory.sendParam(32, (data[offset + 2] >> 6) & 3);
                CanbusFactory.sendParam(65, (data[offset + 3] >> 0) & 1);
                CanbusFactory.sendParam(67, (data[offset + 4] >> 7) & 1);
                CanbusFactory.sendParam(42, (data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(44, data[offset + 4] & 15);
                // The top two bits of byte +5 select how slot 40 is set. 0 gives 5, 1 gives 5
                // minus the low six bits, and 2 gives 5 plus them. Example: 0x43 gives 2 and 0x83
                // gives 8. When the top bits are 3, nothing is sent.
                if (((data[offset + 5] >> 6) & 3) == 0) {
                    CanbusFactory.sendParam(40, 5);
                    return;
                }
                if (((data[offset + 5] >> 6) & 3) == 1) {
                    CanbusFactory.sendParam(40, 5 - (data[offset + 5] & 63));
                    return;
                } else {
                    if (((data[offset + 5] >> 6) & 3) == 2) {
                        CanbusFactory.sendParam(40, (data[offset + 5] & 63) + 5);
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Restarts the countdown before sending, so the level packet is followed by a pause in climate
     * and playback packets. The level sent is 0 when muted or when the filtered value is 0, and
     * values of 30 or more are sent as 30.
     */
    public void requestStatus() {
        this.countdown = 4;
        if (EqState.muteState != 1) {
            if (EqState.filteredValue != 0) {
                if (EqState.filteredValue >= 30) {
                    SerialDeviceSetup.sendMcuData(227, -62, 1, 30);
                    return;
                } else {
                    SerialDeviceSetup.sendMcuData(227, -62, 1, EqState.filteredValue);
                    return;
                }
            }
            SerialDeviceSetup.sendMcuData(227, -62, 1, 0);
            return;
        }
        SerialDeviceSetup.sendMcuData(227, -62, 1, 0);
    }

    /**
     * Answers with the stored slot value only for tasks 0 to 97. Any other task gets no reply.
     */
    @Override
    public void registerCallbackWithMask(Request request, int task, int mask) {
        if (task >= 0 && task < 98) {
            ModuleCallbackList.sendInts(request, task, CanBusState.slotValues[task]);
        }
    }

    /**
     * Returns no data for any query type.
     */
    @Override
    public ModuleData queryState(int msgType, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }
}
