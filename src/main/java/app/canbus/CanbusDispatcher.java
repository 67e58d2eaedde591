/*
 * Decodes frames of another CAN protocol into key presses, app launches, bit-level and multi-byte
 * parameters, temperatures, panel readings, alert state and a display name, and sends values from
 * the app side to the serial link as fixed packets. parseFrame switches on the frame type at
 * offset and reads the payload from offset+2; key handling keeps the held row in dIndex between a
 * press frame and its release frame. Alert levels go through the static fields in CommandPackets.
 * onInit registers the repeat start task, which onRelease unregisters along with removing the
 * repeat task.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;

public class CanbusDispatcher extends BaseModule {
    public int dKey = 0;
    /**
     * Row of the held key, set on a matched press and reset to 255 after each release.
     */
    public int dIndex;
    /**
     * Maps incoming key codes to the codes sent through CanbusKeys.sendKey. The -1 rows, keys 17
     * to 20 and 27, are never sent, because those keys take dedicated branches before the generic
     * path.
     */
    public int[][] tableD = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 2}, new int[]{6, 12}, new int[]{7, 76}, new int[]{8, 18}, new int[]{9, 26}, new int[]{10, 34}, new int[]{11, 35}, new int[]{12, 9}, new int[]{13, 29}, new int[]{14, 33}, new int[]{15, 32}, new int[]{16, 6}, new int[]{17, -1}, new int[]{18, -1}, new int[]{19, -1}, new int[]{20, -1}, new int[]{21, 24}, new int[]{22, 1}, new int[]{23, 54}, new int[]{24, 0}, new int[]{25, 13}, new int[]{26, 58}, new int[]{27, -1}, new int[]{28, 40}, new int[]{29, 41}, new int[]{30, 42}, new int[]{31, 43}, new int[]{32, 44}, new int[]{33, 45}, new int[]{34, 38}, new int[]{35, 32}, new int[]{36, 35}, new int[]{37, 34}, new int[]{38, 33}};

    /**
     * Fills the module settings, with one package name and key and launch modes on, then registers
     * the repeat start task with the value 1.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.autoStart = 0;
        this.settings.showStatus = 1;
        this.settings.timerMode = 0;
        this.settings.noticeMode = 0;
        this.settings.keyMode = 1;
        this.settings.launchMode = 1;
        ChannelTable.EventBus.register(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void parseFrame(byte[] frameBuf, int offset, int length) {
        // Each case reads fixed payload positions, and unknown frame types are ignored.
        switch (frameBuf[offset]) {
            case 1:
                // Launches only when launching is not disabled, bit 2 of payload byte 0 is set and
                // the checked package is not already on top, so repeated frames do not relaunch
                // it.
                if (DataState.launchDisabled == 0 && (frameBuf[offset + 2] & 4) == 4 && !AppLauncher.isTopPackage("com.valdetra.carui")) {
                    AppLauncher.launchPrimary();
                    return;
                }
                return;
            case 2:
                int PhoneKey = frameBuf[offset + 2] & 255;
                int PhoneState = frameBuf[offset + 3] & 255;
                int i = 0;
                this.dKey = PhoneKey;
                // Find the table row of the key; remember it so the release can be matched
                while (i < this.tableD.length) {
                    if (this.dKey != this.tableD[i][0]) {
                        i++;
                    } else {
                        if (this.dKey != 0) {
                            this.dIndex = i;
                        }
                        break;
                    }
                }
                switch (this.dKey) {
                    // Keys 17 to 20 carry a repeat count in the state byte
                    case 17:
                        // A state of 3 sends three presses of key 7 and then one release; a state
                        // of 0 sends only the release.
                        for (int i2 = 0; i2 < (frameBuf[offset + 3] & 255); i2++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    case 18:
                        for (int i3 = 0; i3 < (frameBuf[offset + 3] & 255); i3++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    case 19:
                        for (int i4 = 0; i4 < (frameBuf[offset + 3] & 255); i4++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        return;
                    case 20:
                        for (int i5 = 0; i5 < (frameBuf[offset + 3] & 255); i5++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        return;
                    case 27:
                        // Key 27 sends no key; a press launches the primary app unless the checked
                        // package is already on top.
                        if ((frameBuf[offset + 3] & 255) == 1 && !AppLauncher.isTopPackage("com.valdetra.carui")) {
                            AppLauncher.launchPrimary();
                            return;
                        }
                        return;
                    default:
                        // Example: key 6 finds row 5 and its press sends 12 with 0; the next
                        // release sends 12 with 1 through dIndex and resets it to 255.
                        if (PhoneState == 1) {
                            if (i < this.tableD.length) {
                                CanbusKeys.sendKey(this.tableD[i][1], 0);
                            }
                            return;
                        }
                        if (PhoneState == 0) {
                            if (this.dIndex < this.tableD.length && this.dIndex != 255) {
                                CanbusKeys.sendKey(this.tableD[this.dIndex][1], 1);
                            }
                            this.dIndex = 255;
                            return;
                        }
                        return;
                }
            case 3:
                // Byte 2 is spread over eight parameters, high bit first; byte 3 gives four flag
                // bits and its low nibble, 0 to 15, to parameter 21.
                CanbusFactory.sendParam(10, new int[]{(frameBuf[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(11, (frameBuf[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (frameBuf[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (frameBuf[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(26, (frameBuf[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(62, (frameBuf[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(15, (frameBuf[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(16, (frameBuf[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(18, new int[]{(frameBuf[offset + 3] >> 7) & 1});
                CanbusFactory.sendParam(19, (frameBuf[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (frameBuf[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(49, (frameBuf[offset + 3] >> 4) & 1);
                CanbusFactory.sendParam(21, (frameBuf[offset + 3] >> 0) & 15);
                int frontTemperature = frameBuf[offset + 4] & 255;
                int backTemperature = frameBuf[offset + 5] & 255;
                // The property swaps the two temperature bytes before decoding, so payload byte 3
                // becomes the front value.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    backTemperature = frameBuf[offset + 4] & 255;
                    frontTemperature = frameBuf[offset + 5] & 255;
                }
                // 0, 127 and 255 are special values, not temperatures
                switch (frontTemperature) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    case 127:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    default:
                        // Any other byte, such as 40, is sent unchanged.
                        CanbusFactory.sendParam(27, frontTemperature);
                        break;
                }
                // Same mapping as the front value, sent as parameter 28.
                switch (backTemperature) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    case 127:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    default:
                        CanbusFactory.sendParam(28, backTemperature);
                        break;
                }
                // Byte 6 bits 3 to 0 go to four parameters; its upper four bits are not read.
                CanbusFactory.sendParam(53, new int[]{(frameBuf[offset + 6] >> 3) & 1});
                CanbusFactory.sendParam(31, (frameBuf[offset + 6] >> 2) & 1);
                CanbusFactory.sendParam(32, (frameBuf[offset + 6] >> 1) & 1);
                CanbusFactory.sendParam(37, (frameBuf[offset + 6] >> 0) & 1);
                // Byte 7 splits into nibbles: 0x35 sends 3 to parameter 29 and 5 to parameter 30.
                CanbusFactory.sendParam(29, new int[]{(frameBuf[offset + 7] >> 4) & 15});
                CanbusFactory.sendParam(30, (frameBuf[offset + 7] >> 0) & 15);
                // Byte 8 gives its top four bits as flags and its low nibble to parameter 25.
                CanbusFactory.sendParam(22, new int[]{(frameBuf[offset + 8] >> 7) & 1});
                CanbusFactory.sendParam(23, (frameBuf[offset + 8] >> 6) & 1);
                CanbusFactory.sendParam(24, (frameBuf[offset + 8] >> 5) & 1);
                CanbusFactory.sendParam(50, (frameBuf[offset + 8] >> 4) & 1);
                CanbusFactory.sendParam(25, (frameBuf[offset + 8] >> 0) & 15);
                return;
            case 4:
                // Each of the four bytes is converted by encodeDirection into one reading.
                MainControl.setFirstReading(CommandPackets.encodeDirection(frameBuf[offset + 2] & 255));
                MainControl.setSecondReading(CommandPackets.encodeDirection(frameBuf[offset + 3] & 255));
                MainControl.setThirdReading(CommandPackets.encodeDirection(frameBuf[offset + 4] & 255));
                MainControl.setFourthReading(CommandPackets.encodeDirection(frameBuf[offset + 5] & 255));
                return;
            case 5:
                int initG = frameBuf[offset + 2] & 255;
                int initH = frameBuf[offset + 3] & 255;
                int initI = frameBuf[offset + 4] & 255;
                int initJ = frameBuf[offset + 5] & 255;
                // All zero clears the alert; a change of any level raises it again
                if (initG == 0 && initH == 0 && initI == 0 && initJ == 0) {
                    MainControl.setAlertState(0);
                } else if ((CommandPackets.defaultLevelG != initG || CommandPackets.defaultLevelH != initH || CommandPackets.defaultLevelI != initI || CommandPackets.defaultLevelJ != initJ) && DataState.alertMuted == 0) {
                    MainControl.setAlertState(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.postTask(CommandPackets.countdownTask);
                }
                CommandPackets.defaultLevelG = initG;
                CommandPackets.defaultLevelH = initH;
                CommandPackets.defaultLevelI = initI;
                CommandPackets.defaultLevelJ = initJ;
                MainControl.setFirstLevel(CommandPackets.encodeDirection(frameBuf[offset + 2] & 255));
                MainControl.setSecondLevel(CommandPackets.encodeDirection(frameBuf[offset + 3] & 255));
                MainControl.setThirdLevel(CommandPackets.encodeDirection(frameBuf[offset + 4] & 255));
                MainControl.setFourthLevel(CommandPackets.encodeDirection(frameBuf[offset + 5] & 255));
                return;
            case 6:
                // Masked to 0 to 255; bit 7 goes to parameter 2 and bit 6 to parameter 1, swapped
                // when reverseFlag is nonzero, so 0x80 normally sets parameter 2 to 1.
                int info = frameBuf[offset + 2] & 255;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (info >> 7) & 1);
                    CanbusFactory.sendParam(1, (info >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (info >> 6) & 1);
                    CanbusFactory.sendParam(1, (info >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (info >> 5) & 1);
                CanbusFactory.sendParam(3, (info >> 4) & 1);
                CanbusFactory.sendParam(5, (info >> 3) & 1);
                CanbusFactory.sendParam(0, (info >> 2) & 1);
                return;
            case 10:
                // Bit 0 of payload byte 0 picks the direction argument, 0 when set and 1 when
                // clear; payload bytes 1 and 2 are passed unmasked.
                CanbusFactory.sendSteerAngleRaw(frameBuf[offset + 3], frameBuf[offset + 4], (frameBuf[offset + 2] & 1) == 1 ? 0 : 1, 480);
                return;
            case 53:
                // Multi-byte fields are big-endian: payload bytes 2 and 3 form parameter 99 (0x01,
                // 0x2C gives 300), bytes 7 to 10 form parameter 100, negative when byte 7 is 0x80
                // or more, and bytes 4 and 5 form parameter 1032.
                CanbusFactory.sendParam(98, frameBuf[offset + 3] & 255);
                CanbusFactory.sendParam(99, ((frameBuf[offset + 4] << 8) & 65280) | (frameBuf[offset + 5] & 255));
                CanbusFactory.sendParam(100, ((frameBuf[offset + 9] << 24) & 0xff000000) | ((frameBuf[offset + 10] << 16) & 0xff0000) | ((frameBuf[offset + 11] << 8) & 65280) | (frameBuf[offset + 12] & 255));
                CanbusFactory.sendParam(1032, ((frameBuf[offset + 6] << 8) & 65280) | (frameBuf[offset + 7] & 255));
                // Payload byte 6 equal to 0 clears the reading; any other value v is sent as
                // v*5+600, so 10 gives 650.
                if ((frameBuf[offset + 8] & 255) == 0) {
                    MainControl.setScaledReading(0);
                    return;
                } else {
                    MainControl.setScaledReading(((frameBuf[offset + 8] & 255) * 5) + 600);
                    return;
                }
            case 65:
                // The low nibble of payload byte 0 is applied only when payload byte 1 is exactly
                // 1; any nonzero nibble passes 1 to setArmBackCar, and the raw nibble is published
                // as parameter 1013.
                int arm_back_car = frameBuf[offset + 2] & 15;
                if (frameBuf[offset + 3] == 1) {
                    if (arm_back_car != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                    CanbusFactory.sendParam(1013, arm_back_car);
                    return;
                }
                return;
            case 127:
                // The name is every byte after the two header bytes, so length counts those two
                // and must be at least 2; the bytes are decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(frameBuf, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    /**
     * Undoes the registration made in onInit and removes any pending repeat task.
     */
    @Override
    public void onRelease() {
        ChannelTable.EventBus.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }

    /**
     * Replies with the current slot value for keys 0 to 100 only.
     */
    @Override
    public void registerCallbackWithMask(Request who, int key, int callbackMask) {
        if (key >= 0 && key < 101) {
            ModuleCallbackList.sendInts(who, key, CanBusState.slotValues[key]);
        }
    }

    /**
     * No state query is served here; each call returns null.
     */
    @Override
    public ModuleData queryState(int resultCode, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

    /**
     * Each id sends a fixed packet whose third value is the count of values after it, read
     * straight from intArgs, so ids 0 to 3 need at least 3, 1, 5 and 2 ints. Other ids are
     * ignored.
     */
    @Override
    public void sendValues(int moduleId, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        switch (moduleId) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 130, 3, intArgs[0], intArgs[1], intArgs[2]);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 255, 1, intArgs[0]);
                return;
            case 2:
                SerialDeviceSetup.sendMcuData(227, 167, 5, intArgs[0], intArgs[1], intArgs[2], intArgs[3], intArgs[4]);
                return;
            case 3:
                SerialDeviceSetup.sendMcuData(227, 168, 2, intArgs[0], intArgs[1]);
                return;
            default:
                return;
        }
    }
}
