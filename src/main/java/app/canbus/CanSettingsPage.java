/*
 * Handles the settings side of the vehicle bus link. parseFrame switches on the type byte at
 * offset and turns zone, key, flag, steering, camera, name and status frames into calls on
 * MainControl, CanbusFactory and CanbusKeys. In the other direction, onSwitchCommand and
 * sendValues turn user requests into commands through sendSetting, which alternates a toggle value
 * on each call. For the on/off switch codes, onSwitchCommand checks CanBusState.slotValues first,
 * so a command goes out only when the reported state differs from the request. The key frames
 * share mode and lastIndex, so a release frame acts on the key found by the earlier press.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.AppConfig;
import app.ipc.CommandSender;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;

public class CanSettingsPage extends BaseModule {

    /**
     * Last key code read from a key frame, masked to 0..255; type-33 frames also force bit 7 on.
     */
    public int mode = 0;
    /**
     * Row in settingTable of the last pressed key. It has no initializer, so it starts at 0 rather
     * than 255, and a release frame seen before any press acts on row 0.
     */
    public int lastIndex;
    /**
     * Rows of {received key code, key id for CanbusKeys.setKeyState}. Type-33 frames always yield
     * codes 128 and up, so only the 129 to 137 rows serve them. Lookups stop at the first match,
     * so for code 136, which appears twice, row 13 is used.
     */
    public int[][] settingTable = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {19, 34},
            {20, 35},
            {21, 6},
            {22, 29},
            {23, 12},
            {136, 8},
            {129, 5},
            {130, 1},
            {131, 54},
            {132, 1},
            {133, 6},
            {134, 58},
            {135, 19},
            {136, 8},
            {137, 7}
    };
    /**
     * Parity for sendSetting; starting at -1 makes the first call send 34.
     */
    public int toggleCounter = -1;

    @Override
    public void onSwitchCommand(int[] args) {
        super.onSwitchCommand(args);
        // args[0] is the switch code and args[1] the requested value; null or shorter input is
        // ignored.
        if (args == null || args.length < 2) {
            return;
        }
        // For codes 33 to 38 a command is sent only when the request differs from the reported
        // slot: turning on when the slot is 0, or off when it is 1. Code 33 sends 16 to turn on
        // and 1 to turn off, and treats any slot value of 1 or more as on. Codes 34 to 38 send the
        // same setting in both directions.
        switch (args[0]) {
            case 33:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[21] == 0) {
                        sendSetting(16);
                    }
                    return;
                } else if (CanBusState.slotValues[21] >= 1) {
                    sendSetting(1);
                    return;
                } else {
                    return;
                }
            case 34:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendSetting(16);
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 1) {
                    sendSetting(16);
                    return;
                } else {
                    return;
                }
            case 35:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendSetting(2);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[13] == 1) {
                    sendSetting(2);
                    return;
                } else {
                    return;
                }
            case 36:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[15] == 0) {
                        sendSetting(38);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[15] == 1) {
                    sendSetting(38);
                    return;
                } else {
                    return;
                }
            case 37:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendSetting(4);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[16] == 1) {
                    sendSetting(4);
                    return;
                } else {
                    return;
                }
            case 38:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendSetting(35);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[12] == 1) {
                    sendSetting(35);
                    return;
                } else {
                    return;
                }
            case 39:
                // Only -2 and -1 are acted on, mapped to settings 21 and 20; other values are
                // dropped.
                if (args[1] == -2) {
                    sendSetting(21);
                    return;
                } else if (args[1] == -1) {
                    sendSetting(20);
                    return;
                } else {
                    return;
                }
            case 41:
                // Codes 41 and 42 map 0 and 1 to settings 10/9 and 12/11 without consulting
                // slotValues; other values are dropped.
                if (args[1] == 0) {
                    sendSetting(10);
                    return;
                } else if (args[1] == 1) {
                    sendSetting(9);
                    return;
                } else {
                    return;
                }
            case 42:
                if (args[1] == 0) {
                    sendSetting(12);
                    return;
                } else if (args[1] == 1) {
                    sendSetting(11);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onInit() {
        // With lockState 1, the package list is set only when the configuration reports
        // orientation 1 (portrait) and is cleared otherwise; any other lockState always sets it.
        if (CanBusState.lockState == 1) {
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            } else {
                this.settings.packageNames = null;
            }
        } else {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        }
        this.settings.priority = 1;
        this.settings.defaultVisible = 1;
        this.settings.keepAlive = 0;
        // These codes are the ones onSwitchCommand handles.
        this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // The fourth values, 85 and 48, are frame types that parseFrame handles.
        CommandSender.sendCommand(new int[]{227, 144, 2, 85, 0});
        CommandSender.sendCommand(new int[]{227, 144, 2, 48, 0});
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] strs) {
        switch (what) {
            case 0:
                // what 0 sends ints[0] as a setting only when ints[1] is 0; any other ints[1] is
                // ignored.
                if (ints != null && ints.length >= 2 && ints[1] == 0) {
                    sendSetting(ints[0]);
                    return;
                }
                return;
            case 1003:
                // Acts only when powerState is 0: it starts the right camera if its package is not
                // on top and refreshes it otherwise.
                if (DataState.powerState == 0) {
                    if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.enableRightCamera();
                        return;
                    } else if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int callbackId, int value) {
        // The bound requires slotValues to hold at least 102 entries.
        if (callbackId >= 0 && callbackId < 102) {
            ModuleCallbackList.sendInts(request, callbackId, CanBusState.slotValues[callbackId]);
        }
    }

    @Override
    public ModuleData queryState(int what, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Payload fields are read relative to offset, starting at offset + 2.
        switch (data[offset]) {
            case 29:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 65942) {
                        return;
                    }
                    // Zone frames are skipped while lastSource is 65942. Bytes offset + 2 to + 5
                    // map in order to zones 5 to 8; type 30 feeds zones 1 to 4 the same way, and
                    // types 34 and 35 repeat this with encodeHeatMode.
                    MainControl.setZone5(CommandPackets.encodeRotation(data[offset + 2] & 255));
                    MainControl.setZone6(CommandPackets.encodeRotation(data[offset + 3] & 255));
                    MainControl.setZone7(CommandPackets.encodeRotation(data[offset + 4] & 255));
                    MainControl.setZone8(CommandPackets.encodeRotation(data[offset + 5] & 255));
                    return;
                }
                return;
            case 30:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 65942) {
                        return;
                    }
                    MainControl.setZone1(CommandPackets.encodeRotation(data[offset + 2] & 255));
                    MainControl.setZone2(CommandPackets.encodeRotation(data[offset + 3] & 255));
                    MainControl.setZone3(CommandPackets.encodeRotation(data[offset + 4] & 255));
                    MainControl.setZone4(CommandPackets.encodeRotation(data[offset + 5] & 255));
                    return;
                }
                return;
            case 32:
                if (CanBusState.isEnabled()) {
                    // A non-zero code found in the table sets its key to 0 and becomes lastIndex.
                    // Code 0 sets the remembered key to 1 and resets lastIndex to 255, and an
                    // unknown non-zero code does nothing.
                    this.mode = data[offset + 2] & 255;
                    int i = 0;
                    // Look up the received code; a non-zero code is remembered for the later release
                    while (i < this.settingTable.length) {
                        if (this.mode != this.settingTable[i][0]) {
                            i++;
                            continue;
                        }
                        if (this.mode != 0) {
                            this.lastIndex = i;
                        }
                        break;
                    }
                    if (this.mode != 0) {
                        if (i < this.settingTable.length) {
                            CanbusKeys.setKeyState(this.settingTable[i][1], 0);
                            return;
                        }
                        return;
                    } else {
                        if (this.lastIndex < this.settingTable.length && this.lastIndex != 255) {
                            CanbusKeys.setKeyState(this.settingTable[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                        return;
                    }
                }
                return;
            case 33:
                byte keyCode = data[offset + 2];
                if (CanBusState.isEnabled()) {
                    byte keyState = data[offset + 3];
                    // Forcing bit 7 puts codes in 128..255; e.g. raw 3 becomes 131, which is row
                    // 16 and key 54.
                    this.mode = (keyCode | 128) & 255;
                    int i2 = 0;
                    while (i2 < this.settingTable.length) {
                        if (this.mode != this.settingTable[i2][0]) {
                            i2++;
                            continue;
                        }
                        if (this.mode != 0) {
                            this.lastIndex = i2;
                        }
                        break;
                    }
                    // Press or release comes from the separate state byte: non-zero sets the
                    // matched key to 0, and zero sets the key at lastIndex to 1. lastIndex is not
                    // reset here, so the release of an unknown code reuses the previous row.
                    if ((keyState & 255) != 0) {
                        if (i2 < this.settingTable.length) {
                            CanbusKeys.setKeyState(this.settingTable[i2][1], 0);
                            return;
                        }
                        return;
                    } else if (i2 <= this.settingTable.length && this.lastIndex >= 0 && this.lastIndex < this.settingTable.length) {
                        CanbusKeys.setKeyState(this.settingTable[this.lastIndex][1], 1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 34:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 65942) {
                        return;
                    }
                    MainControl.setZone1(CommandPackets.encodeHeatMode(data[offset + 2] & 255));
                    MainControl.setZone2(CommandPackets.encodeHeatMode(data[offset + 3] & 255));
                    MainControl.setZone3(CommandPackets.encodeHeatMode(data[offset + 4] & 255));
                    MainControl.setZone4(CommandPackets.encodeHeatMode(data[offset + 5] & 255));
                    return;
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 65942) {
                        return;
                    }
                    MainControl.setZone5(CommandPackets.encodeHeatMode(data[offset + 2] & 255));
                    MainControl.setZone6(CommandPackets.encodeHeatMode(data[offset + 3] & 255));
                    MainControl.setZone7(CommandPackets.encodeHeatMode(data[offset + 4] & 255));
                    MainControl.setZone8(CommandPackets.encodeHeatMode(data[offset + 5] & 255));
                    return;
                }
                return;
            case 36:
                // Only when enabled and lastSource is 65942 does bit 1 of offset + 3 drive
                // setArmBackCar; the flag bits below are forwarded in every case.
                if (CanBusState.isEnabled() && CanBusState.lastSource == 65942) {
                    if ((data[offset + 3] & 2) != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                byte doorFlags = data[offset + 2];
                // Bits 6 and 7 go to params 1 and 2, swapped when reverseFlag is non-zero; bit 5
                // goes to param 4, bit 4 to param 3 and bit 3 to param 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorFlags >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorFlags >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorFlags >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorFlags >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (doorFlags >> 5) & 1);
                CanbusFactory.sendParam(3, (doorFlags >> 4) & 1);
                CanbusFactory.sendParam(5, (doorFlags >> 3) & 1);
                return;
            case 41:
                if (CanBusState.isEnabled()) {
                    // The steering encoding depends on lastSource. Each branch passes the bytes at
                    // offset + 2 and + 3 in its own order with its own constants, and other
                    // sources are ignored.
                    if (CanBusState.lastSource == 326) {
                        CanbusFactory.sendSteerAngleDelta(data[offset + 3], data[offset + 2], 32795, false, 5180);
                        return;
                    } else if (CanBusState.lastSource == 329) {
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 2], false, 540);
                        return;
                    } else if (CanBusState.lastSource == 406 || CanBusState.lastSource == 65942 || CanBusState.lastSource == 131478) {
                        // With bit 7 of offset + 3 set, the 12-bit value is passed raw. Otherwise
                        // it becomes 4096 minus the 12-bit value, built from the low byte and the
                        // low nibble of offset + 3 (mask 3840 keeps bits 8-11). Example: bytes 16
                        // and 1 give 272, then 3824, sent as low byte 240 and high nibble 14; a
                        // raw 0 gives 4096, which masks to 0 and 0.
                        if ((data[offset + 3] & 128) != 0) {
                            CanbusFactory.sendSteerAngleRaw(data[offset + 2], data[offset + 3] & 15, 0, 360);
                            return;
                        }
                        int value = 4096 - ((data[offset + 2] & 255) | ((data[offset + 3] << 8) & 3840));
                        CanbusFactory.sendSteerAngleSigned16(value & 255, (value >> 8) & 15, true, 360);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 48:
                // Decoded with the platform default charset; length must be at least 2 and stay
                // within data, or the String constructor throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 53:
                // Bytes offset + 2 and + 3 form a big-endian 16-bit value, sent both as a
                // one-element array to param 99 and as param 1032; e.g. 1 and 44 give 300.
                CanbusFactory.sendParamArray(99, new int[]{(data[offset + 2] & 255) << 8 | (data[offset + 3] & 255)});
                CanbusFactory.sendParam(1032, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(98, data[offset + 4] & 255);
                return;
            case 82:
                // Only with powerState 0: a set bit 7 starts the right camera if its package is
                // not on top, and a clear bit refreshes it only if it is on top.
                int cameraBit = (data[offset + 2] >> 7) & 1;
                if (DataState.powerState == 0) {
                    if (cameraBit != 0) {
                        if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusFactory.enableRightCamera();
                            return;
                        }
                        return;
                    } else if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 85:
                byte firstTemp = data[offset + 2];
                byte secondTemp = data[offset + 3];
                byte modeByte = data[offset + 4];
                byte levelByte = data[offset + 5];
                byte statusBits = data[offset + 6];
                // A persisted boolean system property, false by default, swaps which temperature
                // byte feeds params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, secondTemp & 255);
                    CanbusFactory.sendParam(28, firstTemp & 255);
                } else {
                    CanbusFactory.sendParam(27, firstTemp & 255);
                    CanbusFactory.sendParam(28, secondTemp & 255);
                }
                // The low nibble goes to param 21. The high nibble goes to param 77 and, through
                // the switch, to flags 18, 19 and 20. For example, modeByte 0x52 gives 2, then 5,
                // which yields flags 1, 1, 0; nibble values 0 and 8 to 15 clear all three flags.
                CanbusFactory.sendParam(21, modeByte & 15);
                int modeValue = (modeByte >> 4) & 15;
                int firstFlag;
                int secondFlag;
                int thirdFlag;
                // Expand the mode value into the three separate flags
                switch (modeValue) {
                    case 1:
                        firstFlag = 0;
                        secondFlag = 1;
                        thirdFlag = 0;
                        break;
                    case 2:
                        firstFlag = 0;
                        secondFlag = 1;
                        thirdFlag = 1;
                        break;
                    case 3:
                        firstFlag = 0;
                        secondFlag = 0;
                        thirdFlag = 1;
                        break;
                    case 4:
                        firstFlag = 1;
                        secondFlag = 0;
                        thirdFlag = 1;
                        break;
                    case 5:
                        firstFlag = 1;
                        secondFlag = 1;
                        thirdFlag = 0;
                        break;
                    case 6:
                        firstFlag = 1;
                        secondFlag = 0;
                        thirdFlag = 0;
                        break;
                    case 7:
                        firstFlag = 1;
                        secondFlag = 1;
                        thirdFlag = 1;
                        break;
                    default:
                        firstFlag = 0;
                        secondFlag = 0;
                        thirdFlag = 0;
                        break;
                }
                CanbusFactory.sendParam(18, firstFlag);
                CanbusFactory.sendParam(19, secondFlag);
                CanbusFactory.sendParam(20, thirdFlag);
                CanbusFactory.sendParam(77, modeValue);
                // Two-bit fields from bits 1-0 and bits 5-4, each 0 to 3.
                CanbusFactory.sendParam(29, (levelByte >> 0) & 3);
                CanbusFactory.sendParam(30, (levelByte >> 4) & 3);
                // Each status bit feeds one param; bit 5 is not forwarded.
                CanbusFactory.sendParam(13, (statusBits >> 0) & 1);
                CanbusFactory.sendParam(11, (statusBits >> 1) & 1);
                CanbusFactory.sendParam(62, (statusBits >> 2) & 1);
                CanbusFactory.sendParam(12, (statusBits >> 3) & 1);
                CanbusFactory.sendParam(53, (statusBits >> 4) & 1);
                CanbusFactory.sendParam(16, (statusBits >> 6) & 1);
                CanbusFactory.sendParam(15, (statusBits >> 7) & 1);
                return;
            default:
                return;
        }
    }

    /**
     * Sends the setting, cast to byte, in a fixed command followed by a value that alternates 34,
     * 204, 34 across calls as toggleCounter flips between 0 and 1. The counter is shared by every
     * caller, so the sequence spans different settings.
     */
    public final void sendSetting(int value) {
        CommandSender.sendCommand(227, 51, 4, (byte) value, (this.toggleCounter = (this.toggleCounter + 1) % 2) == 0 ? 34 : 204, 0, 0);
    }
}
