/*
 * Connects a CAN-bus MCU link to the head unit in both directions. onInit sets the module
 * settings, loads the saved headlight value and posts refreshTask, which resends that value every
 * 5 seconds until onRelease removes it. Key switch commands and sendValues calls become outgoing
 * MCU frames, mostly through sendHeadlight. parseFrame dispatches each incoming frame on its first
 * byte to steering-angle output, per-corner values in MainControl, key events looked up in
 * modeMap, or CanbusFactory parameters. headlight, lightMode, selectedIndex and toggleState carry
 * state between these calls.
 */
package app.canbus;

import android.content.SharedPreferences;
import app.App;
import apps.AppPackages;
import app.settings.DataState;
import app.settings.MainControl;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.util.AppLauncher;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;

public class HeadlightPage extends BaseModule {
    /**
     * Persisted under the "headlight" key and resent by every refresh; it is cast to byte when
     * sent, so only its low 8 bits reach the MCU.
     */
    public int headlight;
    public SharedPreferences prefs;
    public int lightMode = 0;
    /**
     * Index into modeMap of the last nonzero mode that matched; a later mode-0 release reuses it.
     * Before any match it stays 0, so a release sends modeMap[0][1], which is 7.
     */
    public int selectedIndex;
    /**
     * Starts at -1 so that the first sendHeadlight call raises it to 0 and picks the first of the
     * two alternating bytes.
     */
    public int toggleState = -1;

    /**
     * Rows of {incoming mode byte, key code}. The search in parseFrame takes the first matching
     * row, so of the two 0x88 rows only the one at index 13 is ever selected; both map to key 8.
     */
    public int[][] modeMap = {
        {0x01, 7}, {0x02, 8}, {0x03, 3}, {0x04, 4},
        {0x07, 2}, {0x08, 13}, {0x09, 18}, {0x0A, 26},
        {0x13, 34}, {0x14, 35}, {0x15, 6}, {0x16, 29},
        {0x17, 12}, {0x88, 8}, {0x81, 5}, {0x82, 1},
        {0x83, 54}, {0x84, 1}, {0x85, 6}, {0x86, 58},
        {0x87, 19}, {0x88, 8}, {0x89, 7}
    };

    /**
     * Reposts itself after each run, so a single post in onInit keeps it cycling until onRelease
     * removes it.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            SerialDeviceSetup.sendMcuData(227, 135, 1, (byte) headlight);
            SerialDeviceSetup.sendMcuData(227, 144, 2, 48, 0);
            KeepAliveHandler.getInstance().postDelayed(this, 5000L);
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.featureEnabled = 1;
        this.settings.uiEnabled = 1;
        this.settings.extendedEnabled = 0;
        this.settings.keysEnabled = 1;
        this.settings.reportEnabled = 1;
        this.settings.keyCodes = new int[]{33, 34, 36, 37, 38, 39, 41, 42};

        // The preferences file is named after the class, and mode 0 is Context.MODE_PRIVATE.
        this.prefs = App.getInstance().getSharedPreferences(HeadlightPage.class.getSimpleName(), 0);
        // Falls back to 0 when nothing has been saved yet.
        this.headlight = this.prefs.getInt("headlight", 0);
        KeepAliveHandler.getInstance().post(this.refreshTask);
    }

    @Override
    public void onSwitchCommand(int[] data) {
        super.onSwitchCommand(data);
        // super still runs for short or null input. Every code then needs data[1], because codes
        // 39, 41 and 42 read it.
        if (data == null || data.length < 2) return;

        // data[0] is one of the key codes set in onInit; 35 and 40 are not listed. Codes 41 and 42
        // are handled identically. For 39, 41 and 42, any data[1] value other than the two tested
        // sends nothing.
        switch (data[0]) {
            case 33:
                sendHeadlight(0x01);
                break;
            case 34:
                sendHeadlight(0x10);
                break;
            case 36:
                sendHeadlight(0x26);
                break;
            case 37:
                sendHeadlight(0x04);
                break;
            case 38:
                sendHeadlight(0x23);
                break;
            case 39:
                if (data[1] == -2) {
                    sendHeadlight(0x15);
                } else if (data[1] == -1) {
                    sendHeadlight(0x14);
                }
                break;
            case 41:
                if (data[1] == 0) {
                    sendHeadlight(0x0A);
                } else if (data[1] == 1) {
                    sendHeadlight(0x09);
                }
                break;
            case 42:
                if (data[1] == 0) {
                    sendHeadlight(0x0A);
                } else if (data[1] == 1) {
                    sendHeadlight(0x09);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        // Only stops the refresh loop; headlight has already been persisted whenever it was
        // changed through sendValues.
        KeepAliveHandler.getInstance().removeCallbacks(this.refreshTask);
    }

    @Override
    public void sendValues(int type, int[] intValues, float[] floatValues, String[] strValues) {
        // Type 0 forwards intValues[0] only when intValues[1] is 0. Type 1 saves and sends the
        // value at once, and the refresh loop keeps resending it. Type 1003 toggles the right
        // camera view.
        switch (type) {
            case 0:
                if (intValues != null && intValues.length >= 2 && intValues[1] == 0) {
                    sendHeadlight(intValues[0]);
                    break;
                }
                break;
            case 1:
                if (intValues != null && intValues.length > 0) {
                    this.headlight = intValues[0];
                    saveInt("headlight", intValues[0]);
                    SerialDeviceSetup.sendMcuData(227, 135, 1, (byte) intValues[0]);
                }
                break;
            case 1003:
                if (DataState.state == 0) {
                    if (!AppLauncher.isPackageOnTop(AppPackages.rightCameraPackage)) {
                        CanbusFactory.enableRightCamera();
                    } else if (AppLauncher.isPackageOnTop(AppPackages.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte sits at data[offset], and payload fields start at offset + 2. No case
        // checks length before reading its fixed offsets.
        switch (data[offset]) {
            case 41:
                if (CanBusState.isEnabled()) {
                    // lastSource selects how the two angle bytes are decoded and which scaling
                    // constants go to CanbusFactory.
                    switch (CanBusState.lastSource) {
                        case 326:
                            CanbusFactory.sendSteerAngleDelta(data[offset + 3], data[offset + 2], 32795, false, 5180);
                            return;
                        case 329:
                            byte steeringBLow = data[offset + 2];
                            byte steeringBHigh = data[offset + 3];
                            CanbusFactory.sendSteerAngleSigned16(steeringBHigh, steeringBLow, false, 540);
                            return;
                        case 406:
                        case 65942:
                        case 131478:
                            byte angleLow = data[offset + 2];
                            byte angleHigh = data[offset + 3];
                            // With bit 7 of the high byte set, the raw low byte and the high
                            // byte's low nibble are passed on directly. Otherwise the 12-bit value
                            // is subtracted from 4096 and split again. For example, high 0x01 and
                            // low 0x00 give 256, then 3840 (0xF00), which sends low 0x00 and
                            // nibble 0x0F. An input of 0 gives 4096, which masks back to 0 and 0.
                            if ((angleHigh & 128) != 0) {
                                CanbusFactory.sendSteerAngleRaw(angleLow, angleHigh & 15, 0, 360);
                                return;
                            }
                            int angleVal = 4096 - (((angleHigh << 8) & 3840) | (angleLow & 255));
                            CanbusFactory.sendSteerAngleSigned16(angleVal & 255, (angleVal >> 8) & 15, true, 360);
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 29:
                if (CanBusState.isEnabled()) {
                    // Source 65942 never updates these four front values; the same skip applies to
                    // frame types 30, 34 and 35.
                    if (CanBusState.lastSource == 65942) return;
                    MainControl.setFrontLeft(CommandPackets.encodeRotation(data[offset + 2] & 255));
                    MainControl.setFrontLeftMid(CommandPackets.encodeRotation(data[offset + 3] & 255));
                    MainControl.setFrontRightMid(CommandPackets.encodeRotation(data[offset + 4] & 255));
                    MainControl.setFrontRight(CommandPackets.encodeRotation(data[offset + 5] & 255));
                    return;
                }
                break;
            case 30:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 65942) return;
                    MainControl.setRearLeft(CommandPackets.encodeRotation(data[offset + 2] & 255));
                    MainControl.setRearLeftMid(CommandPackets.encodeRotation(data[offset + 3] & 255));
                    MainControl.setRearRightMid(CommandPackets.encodeRotation(data[offset + 4] & 255));
                    MainControl.setRearRight(CommandPackets.encodeRotation(data[offset + 5] & 255));
                    return;
                }
                break;
            case 32:
                if (CanBusState.isEnabled()) {
                    // For example, mode 0x03 matches row 2, stores selectedIndex 2 and sends key 3
                    // with 0. A following mode 0 then sends key 3 with 1. An unmatched nonzero
                    // mode such as 0x05 sends nothing, but lightMode is still overwritten.
                    int mode = data[offset + 2] & 255;
                    this.lightMode = mode;
                    int matchIndex = this.modeMap.length;
                    for (int i = 0; i < this.modeMap.length; i++) {
                        if (mode == this.modeMap[i][0]) {
                            matchIndex = i;
                            if (mode != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        }
                    }
                    if (mode == 0) {
                        // matchIndex never exceeds the table length, so a mode-0 frame always
                        // sends the release for selectedIndex.
                        if (matchIndex <= this.modeMap.length) {
                            CanbusKeys.sendKey(this.modeMap[this.selectedIndex][1], 1);
                            return;
                        }
                        return;
                    } else if (matchIndex < this.modeMap.length) {
                        CanbusKeys.sendKey(this.modeMap[matchIndex][1], 0);
                        return;
                    } else {
                        return;
                    }
                }
                break;
            case 33:
                // This byte is read before the enabled check. OR-ing in bit 7 maps it onto the
                // 0x8x rows: 0x01 becomes 0x81, which is row 14, key 5. Because the result is
                // never 0, a match always updates selectedIndex, and the press/release choice
                // depends on the flag byte at offset + 3 instead.
                int modeBase = data[offset + 2];
                if (CanBusState.isEnabled()) {
                    int flagByte = data[offset + 3];
                    this.lightMode = (modeBase | 128) & 255;
                    int matchIndex2 = this.modeMap.length;
                    for (int i2 = 0; i2 < this.modeMap.length; i2++) {
                        if (this.lightMode == this.modeMap[i2][0]) {
                            matchIndex2 = i2;
                            if (this.lightMode != 0) {
                                this.selectedIndex = i2;
                            }
                            break;
                        }
                    }
                    if ((flagByte & 255) == 0) {
                        if (matchIndex2 <= this.modeMap.length) {
                            CanbusKeys.sendKey(this.modeMap[this.selectedIndex][1], 1);
                            return;
                        }
                        return;
                    } else if (matchIndex2 < this.modeMap.length) {
                        CanbusKeys.sendKey(this.modeMap[matchIndex2][1], 0);
                        return;
                    } else {
                        return;
                    }
                }
                break;
            case 34:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 65942) return;
                    // Same layout as type 30, but the rear values are encoded with encodeHeatMode
                    // instead of encodeRotation. Type 35 does the same for the front values.
                    MainControl.setRearLeft(CommandPackets.encodeHeatMode(data[offset + 2] & 255));
                    MainControl.setRearLeftMid(CommandPackets.encodeHeatMode(data[offset + 3] & 255));
                    MainControl.setRearRightMid(CommandPackets.encodeHeatMode(data[offset + 4] & 255));
                    MainControl.setRearRight(CommandPackets.encodeHeatMode(data[offset + 5] & 255));
                    return;
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 65942) return;
                    MainControl.setFrontLeft(CommandPackets.encodeHeatMode(data[offset + 2] & 255));
                    MainControl.setFrontLeftMid(CommandPackets.encodeHeatMode(data[offset + 3] & 255));
                    MainControl.setFrontRightMid(CommandPackets.encodeHeatMode(data[offset + 4] & 255));
                    MainControl.setFrontRight(CommandPackets.encodeHeatMode(data[offset + 5] & 255));
                    return;
                }
                break;
            case 36:
                // The arm-back state is set only for source 65942, from bit 1 of the fourth byte.
                // The bit fields below are sent whether or not the bus is enabled.
                if (CanBusState.isEnabled() && CanBusState.lastSource == 65942) {
                    if ((data[offset + 3] & 2) != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                int value = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. Sign extension of
                // the byte does not affect these single-bit reads: 0x80 becomes -128, and shifting
                // by 7 and masking with 1 still gives 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, value >> 6 & 1);
                    CanbusFactory.sendParam(2, value >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, value >> 7 & 1);
                    CanbusFactory.sendParam(2, value >> 6 & 1);
                }
                CanbusFactory.sendParam(4, value >> 5 & 1);
                CanbusFactory.sendParam(3, value >> 4 & 1);
                CanbusFactory.sendParam(5, value >> 3 & 1);
                CanbusFactory.sendParam(0, value >> 0 & 1);
                return;
            case 48:
                // length counts from offset and includes the two header bytes, hence the
                // subtraction. The bytes are decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 53:
                int[] values = new int[1];
                // Big-endian 16-bit value, with the high byte at offset + 2; for example 0x01 and
                // 0x2C give 300. The same value is sent twice, once as an array under 99 and once
                // as an int under 1032.
                values[0] = (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
                CanbusFactory.sendParam(99, values);
                CanbusFactory.sendParam(1032, (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255));
                CanbusFactory.sendParam(98, data[offset + 4] & 255);
                return;
            case 82:
                // Bit 7 of the first payload byte. It is acted on only while lockState is 2 and
                // DataState.state is 0: the camera is enabled if it is not already on top, or
                // refreshed if it is on top while the bit is clear.
                int accOn = (data[offset + 2] >> 7) & 1;
                if (CanBusState.lockState == 2 && DataState.state == 0) {
                    if (accOn != 0) {
                        if (!AppLauncher.isPackageOnTop(AppPackages.rightCameraPackage)) {
                            CanbusFactory.enableRightCamera();
                            return;
                        }
                        return;
                    } else if (AppLauncher.isPackageOnTop(AppPackages.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 85:
                // The gear byte's low nibble goes to param 21. Its high nibble goes to param 77
                // and is also mapped to three flags, 18, 19 and 20. Nibble 5 and any unlisted
                // value clear all three. Bits 1, 3, 6 and 7 of the steering byte go to params 11,
                // 12, 16 and 65. The bytes at offset + 3 and offset + 5 are not read.
                int gear = data[offset + 4];
                int steering = data[offset + 6];
                CanbusFactory.sendParam(27, data[offset + 2] & 255);
                CanbusFactory.sendParam(21, gear & 15);
                switch ((gear >> 4) & 15) {
                    case 1:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 4:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 5:
                    default:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 6:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                }
                CanbusFactory.sendParam(77, (gear >> 4) & 15);
                CanbusFactory.sendParam(11, (steering >> 1) & 1);
                CanbusFactory.sendParam(12, (steering >> 3) & 1);
                CanbusFactory.sendParam(16, (steering >> 6) & 1);
                CanbusFactory.sendParam(65, (steering >> 7) & 1);
                return;
            default:
                return;
        }
    }

    public final void sendHeadlight(int level) {
        // Alternates between 34 and 204 on every call
        this.toggleState = (this.toggleState + 1) % 2;
        SerialDeviceSetup.sendMcuData(227, 51, 4, (byte) level, this.toggleState == 0 ? 34 : 204, 0, 0);
    }

    /**
     * Does nothing while prefs is null, which is the case before onInit runs. commit() writes
     * synchronously, so the value is stored on disk by the time this returns.
     */
    public final void saveInt(String key, int value) {
        if (this.prefs != null) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    @Override
    public ModuleData queryState(int type, int[] intValues, float[] floatValues, String[] strValues) {
        // Returns null for every query type.
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int mask) {
        // Indexes outside 0 to 101 are dropped without any reply. The mask argument is not used;
        // the current slotValues entry is sent once.
        if (index >= 0 && index < 102) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }
}
