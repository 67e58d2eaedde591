/*
 * Carries data both ways between a CAN bus adapter on a serial link and the rest of the app.
 * Incoming chunks reach onBytes. It rebuilds frames of the form 0x2E, id, length, data, inverted
 * sum in a 1024-byte buffer and passes each frame whose checksum matches to parseFrame. parseFrame
 * turns frames into key events, parameters, camera state, dimmer level and steering angle.
 * Outgoing requests arrive through sendValues and onSwitchCommand, and keys leave as frames built
 * by sendFrame with the same checksum. onInit must run first, because for car types 1 and 2 it
 * registers the state cache that setMode reads and writes.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.AppConfig;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import protocol.SerialDeviceSetup;
import util.log.LogType;

public class CanbusHandler16 extends BaseModule implements ByteArrayListener {

    public final int version = 1;
    /**
     * Receive buffer for onBytes. Unparsed bytes are moved to index 0 at the end of each scan, and
     * everything is dropped when a new chunk would push the total past 1024 bytes.
     */
    public final byte[] buffer = new byte[1024];
    public int bufferLen = 0;
    /**
     * Scan position within buffer. It returns to 0 once the consumed bytes have been shifted out.
     */
    public int frameStart = 0;
    /**
     * Nonzero between calls only when the last chunk ended inside a frame. It then holds that
     * frame's checksum index counted from its header, which sits at buffer[0] after compaction.
     */
    public int frameEnd = 0;
    public int command = 0;
    /**
     * Pairs of {command byte of an id 32 frame, key code posted for it}. Command 10 maps to -1
     * because parseFrame handles it as a camera toggle, not a key.
     */
    public int[][] commandTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, new int[]{10, -1}, {18, 25}, {32, 7}, {33, 8}, {34, 6}, {35, 9}, {37, 54}, {38, 5}};
    /**
     * Row of commandTable matched most recently. A frame with count 0 posts this row's key even
     * when its own command byte matches no row.
     */
    public int matchIndex;
    /**
     * Set by an id 125 option 8 steering frame. After that, id 38 and id 41 frames no longer send
     * an angle, and nothing here clears it.
     */
    public boolean sentFlag = false;
    /**
     * Last value of payload byte 1 from an id 96 frame. sendValues type 1005 swaps its mapping of
     * camera modes 0 and 1 when this is 3 to 6.
     */
    public int screenMode = 0;
    /**
     * Shared by all instances and written only by setMode, which also reports it as parameter 111
     * and stores it in slot 1 of state.
     */
    public static int mode = 0;
    /**
     * Two values that alternate in the fifth byte of each outgoing key frame. keyIndex picks one
     * and flips after every key send.
     */
    public int[] keys = {34, 204};
    public int keyIndex = 0;
    /**
     * Slot 1 keeps the mode across restarts. onInit registers the cache only for car types 1 and
     * 2, and onRelease releases it.
     */
    public PrefIntStringCache state = new PrefIntStringCache(getClass().getSimpleName(), 32);

    /**
     * Drops null frames and frames of 2 bytes or fewer, otherwise writes the frame raw to the
     * serial device. Callers must leave a placeholder as the last byte, because the sum loop
     * includes that byte before it is overwritten.
     */
    public static void sendFrame(byte[] frameData) {
        if (frameData != null && frameData.length > 2) {
            // last byte carries the inverted sum of all bytes after the header
            byte checksum = 0;
            // Example: if bytes 1 onward sum to 0x12 with the placeholder at 0, the last byte
            // becomes 0x12 ^ 0xFF = 0xED.
            for (int i = 1; i <= frameData.length - 1; i++) {
                checksum += frameData[i];
            }
            frameData[frameData.length - 1] = (byte) ((byte) (checksum & 0xff) ^ 0xff);
            SerialDeviceSetup.sendRawBytes(frameData);
        }
    }

    /**
     * Turns a switch request {switch id, wanted state} into a toggle key. The key is sent only
     * when the wanted state differs from the state held in CarConfig.values, so a repeated request
     * does not flip the switch back. Arrays shorter than 2 and unknown ids are ignored, and the
     * ids match the switchIds set in onInit.
     */
    @Override
    public void onSwitchCommand(int[] commandArgs) {
        if (commandArgs != null && commandArgs.length >= 2) {
            switch (commandArgs[0]) {
                case 33:
                    sendKey(1);
                    break;
                case 34:
                    if (commandArgs[1] != 0) {
                        if (CarConfig.values[11] == 0) {
                            sendKey(16);
                        }
                        break;
                    } else if (CarConfig.values[11] == 1) {
                        sendKey(16);
                    }
                    break;
                case 35:
                    if (commandArgs[1] != 0) {
                        if (CarConfig.values[13] == 0) {
                            sendKey(2);
                        }
                        break;
                    } else if (CarConfig.values[13] == 1) {
                        sendKey(2);
                    }
                    break;
                case 36:
                    // This switch counts as on when values[77] is 6, so its test runs the other
                    // way from the 0/1 flags of the other switches.
                    if (commandArgs[1] != 0) {
                        if (CarConfig.values[77] != 6) {
                            sendKey(3);
                        }
                        break;
                    } else if (CarConfig.values[77] == 6) {
                        sendKey(3);
                    }
                    break;
                case 37:
                    if (commandArgs[1] != 0) {
                        if (CarConfig.values[16] == 0) {
                            sendKey(4);
                        }
                        break;
                    } else if (CarConfig.values[16] == 1) {
                        sendKey(4);
                    }
                    break;
                case 38:
                    // Only wanted states 1 and 0 act here. Any other value sends nothing.
                    if (commandArgs[1] == 1) {
                        if (CarConfig.values[12] == 0) {
                            sendKey(35);
                        }
                    } else if (commandArgs[1] == 0 && CarConfig.values[12] == 1) {
                        sendKey(35);
                    }
                    break;
                case 39:
                    // Only -1 sends key 20. Every other value, including 0, sends key 21.
                    if (commandArgs[1] == -1) {
                        sendKey(20);
                        break;
                    } else {
                        sendKey(21);
                        break;
                    }
                case 41:
                    if (commandArgs[1] != 0) {
                        sendKey(9);
                        break;
                    } else {
                        sendKey(10);
                        break;
                    }
            }
        }
    }

    /**
     * Writes default settings first, then overrides them by CarConfig.carType. Types other than 0,
     * 1, 2 and 12 keep the defaults.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.enableInput = 0;
        settings.inputPage = 0;
        settings.inputMode = 0;
        settings.linkType = 1;
        settings.ready = 1;
        switch (CarConfig.carType) {
            case 0:
            case 12:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                settings.enableInput = 0;
                settings.inputPage = 0;
                settings.inputMode = 0;
                settings.linkType = 2;
                // This is the same MCU message that sendValues type 1 builds, here with the value
                // 97.
                SerialDeviceSetup.sendMcuData(227, -112, 1, 97);
                return;
            case 1:
            case 2:
                // register must come before loadInt and before setMode, which reads and writes the
                // same cache.
                state.register();
                setMode(state.loadInt(1, 0));
                if (CarConfig.carType == 1) {
                    settings.packageNames = new String[]{"com.valdetra.canbus"};
                } else {
                    // Type 2 clears the package list, while type 1 keeps the single entry.
                    settings.packageNames = null;
                }
                settings.enableInput = 1;
                settings.inputPage = 0;
                settings.inputMode = 1;
                settings.linkType = 0;
                // These are exactly the ids that onSwitchCommand handles.
                settings.switchIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41};
                return;
            default:
                return;
        }
    }

    /**
     * Routes outgoing requests by type, and unknown types do nothing. Types 0 and 1 forward values
     * to the MCU, 18 sets the mode, 1003 and 1005 drive the camera, and 16 sends a key frame.
     */
    @Override
    public void sendValues(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        switch (type) {
            case 0:
                if (intValues != null && intValues.length > 1) {
                    // Each value is cut to its low byte, so 300 goes out as 44.
                    SerialDeviceSetup.sendMcuData(227, -125, 2, (byte) intValues[0], (byte) intValues[1]);
                    return;
                }
                return;
            case 1:
                if (intValues != null) {
                    SerialDeviceSetup.sendMcuData(227, -112, 1, intValues[0]);
                    return;
                }
                return;
            case 18:
                if (hasLength(intValues, 1)) {
                    setMode(intValues[0]);
                    return;
                }
                return;
            case 1003:
                // Toggles the camera: state 0 sends 1 and state 1 sends 0. Any other state sends
                // nothing.
                if (DataState.cameraState == 0) {
                    SerialDeviceSetup.sendMcuData(227, -126, 1, 1);
                    return;
                } else if (DataState.cameraState == 1) {
                    SerialDeviceSetup.sendMcuData(227, -126, 1, 0);
                    return;
                } else {
                    return;
                }
            case 1005:
                SystemServices.getLogger().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE = " + intValues[0]);
                if (intValues.length > 0) {
                    // Example: with screenMode 4, a request of 0 sends 5 and a request of 1 sends
                    // 2. With screenMode 0 the same requests send 2 and 5. Modes 2 and 3 map the
                    // same either way.
                    if (this.screenMode == 3 || this.screenMode == 4 || this.screenMode == 5 || this.screenMode == 6) {
                        switch (intValues[0]) {
                            case 0:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 5);
                                break;
                            case 1:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 2);
                                break;
                            case 2:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 4);
                                break;
                            case 3:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 3);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (intValues[0]) {
                            case 0:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 2);
                                break;
                            case 1:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 5);
                                break;
                            case 2:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 4);
                                break;
                            case 3:
                                SerialDeviceSetup.sendMcuData(227, -126, 1, 3);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // falls through: the key frame below is sent as well
            case 16:
                // Builds a frame with header 46, id 51 and length 5, the layout onBytes parses,
                // carrying intValues[0] and the current keys value. Each copy is its own array
                // because sendFrame overwrites the last byte. The frame goes out three times, then
                // keyIndex flips, so successive keys alternate 34 and 204. Type 1005 also reaches
                // this code by falling through, so its camera mode value is sent as a key code
                // too.
                if (intValues != null && intValues.length > 0) {
                    byte[] date1 = {46, 51, 5, (byte) intValues[0], (byte) keys[keyIndex % 2], 37, 13, -86, 0};
                    sendFrame(date1);
                    byte[] date2 = {46, 51, 5, (byte) intValues[0], (byte) keys[keyIndex % 2], 37, 13, -86, 0};
                    sendFrame(date2);
                    byte[] date3 = {46, 51, 5, (byte) intValues[0], (byte) keys[keyIndex % 2], 37, 13, -86, 0};
                    sendFrame(date3);
                    keyIndex = (keyIndex + 1) % 2;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Decodes one frame with its id at offset, its length byte at offset+1 and its payload from
     * offset+2. length counts the id and length bytes plus the payload. Bad bounds return at once,
     * and unknown ids are ignored. Results leave as CanbusUtil parameters, key posts, camera state
     * changes and the dimmer level.
     */
    @Override
    public void parseFrame(byte[] frameData, int offset, int length) {
        if (frameData == null || offset < 0 || length < 2 || offset + length > frameData.length) {
            return;
        }
        switch (frameData[offset]) {
            case 32:
                if (CarConfig.keysEnabled()) {
                    // Payload byte 0 is the command and payload byte 1 is the count.
                    int cmdValue = frameData[offset + 2] & 0xff;
                    this.command = cmdValue;
                    int i = 0;
                    int count = frameData[offset + 3] & 0xff;
                    // look up the key mapping for this command
                    while (i < this.commandTable.length) {
                        if (this.command == this.commandTable[i][0]) {
                            if (this.command != 0) {
                                this.matchIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // Command 10 with count 1 toggles the camera between states 0 and 1 instead of
                    // posting a key.
                    if (this.command == 10) {
                        if (count == 1) {
                            if (DataState.cameraState == 0) {
                                CanbusUtil.setCameraState(1);
                            } else if (DataState.cameraState == 1) {
                                CanbusUtil.setCameraState(0);
                            }
                        }
                    } else if (this.command == 32) {
                        // Posts key 7 with argument 0 once per count, then once with 1. A count of
                        // 3 gives three posts of 0 and one post of 1.
                        for (int k = 0; k < (frameData[offset + 3] & 0xff); k++) {
                            CanbusKeys.postKey(7, 0);
                        }
                        CanbusKeys.postKey(7, 1);
                    } else if (this.command == 33) {
                        for (int k2 = 0; k2 < (frameData[offset + 3] & 0xff); k2++) {
                            CanbusKeys.postKey(8, 0);
                        }
                        CanbusKeys.postKey(8, 1);
                    } else if (count == 1) {
                        if (i < this.commandTable.length) {
                            CanbusKeys.postKey(this.commandTable[i][1], 0);
                        }
                    } else if (count == 0 && i <= this.commandTable.length) {
                        CanbusKeys.postKey(this.commandTable[this.matchIndex][1], 1);
                    }
                    break;
                } else {
                    return;
                }
            case 36:
                // Bits 4 and 3 of payload byte 0, and bits 4 to 0 of payload byte 1, each go out
                // as a separate 0/1 parameter.
                CanbusUtil.sendParam(105, frameData[offset + 2] >> 4 & 1);
                CanbusUtil.sendParam(106, frameData[offset + 2] >> 3 & 1);
                CanbusUtil.sendParam(5, frameData[offset + 3] >> 4 & 1);
                CanbusUtil.sendParam(4, frameData[offset + 3] >> 3 & 1);
                CanbusUtil.sendParam(3, frameData[offset + 3] >> 2 & 1);
                // CarConfig.swapLights swaps which of bits 0 and 1 feeds parameters 1 and 2.
                if (CarConfig.swapLights == 0) {
                    CanbusUtil.sendParam(1, frameData[offset + 3] >> 0 & 1);
                    CanbusUtil.sendParam(2, frameData[offset + 3] >> 1 & 1);
                } else {
                    CanbusUtil.sendParam(1, frameData[offset + 3] >> 1 & 1);
                    CanbusUtil.sendParam(2, frameData[offset + 3] >> 0 & 1);
                }
                // When bit 1 of payload byte 0 is set, the right camera view is opened unless it
                // is already on top. When the bit clears while the view is on top, the view is
                // refreshed. Car types 1 and 8 skip this, and so does any camera state other than
                // 0.
                if (CarConfig.carType != 1 && CarConfig.carType != 8 && DataState.cameraState == 0) {
                    if (((frameData[offset + 2] >> 1) & 1) != 0) {
                        if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusUtil.enableRightCamera();
                        }
                    } else if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusUtil.refreshRightCamera();
                    }
                }
                // Car type 8 sets the camera state from bit 1 or bit 2 instead.
                if (CarConfig.carType == 8) {
                    if (((frameData[offset + 2] >> 1) & 1) != 0 || (((frameData[offset + 2] >> 2) & 1) != 0)) {
                        CanbusUtil.setCameraState(1);
                        break;
                    } else {
                        CanbusUtil.setCameraState(0);
                        break;
                    }
                }
                break;
            case 38:
                // Car type 12 takes its angle from id 41 frames and the other types from id 38.
                // Both stop once an id 125 option 8 frame has set sentFlag.
                if (CarConfig.carType != 12 && !this.sentFlag) {
                    CanbusUtil.sendSteerAngleMagnitude15(frameData[offset + 2], frameData[offset + 3], true, 540);
                    break;
                }
                break;
            case 41:
                if (CarConfig.carType == 12 && !this.sentFlag) {
                    CanbusUtil.sendSteerAngleSigned16(frameData[offset + 2], frameData[offset + 3], true, 19918);
                    break;
                }
                break;
            case 48:
                // The payload bytes become the display name through the platform default charset.
                CanbusUtil.setDisplayName(new String(frameData, offset + 2, length - 2));
                break;
            case 65:
                // Values are big-endian 16-bit pairs, so bytes 0x01, 0x2C give 300. Payload bytes
                // 9 to 11 form a 24-bit value the same way.
                if ((frameData[offset + 2] & 0xFF) == 2) {
                    CanbusUtil.sendParam(102, new int[]{((frameData[offset + 3] << 8) & 65280) | (frameData[offset + 4] & 255)});
                    CanbusUtil.sendParam(1032, ((frameData[offset + 3] << 8) & 65280) | (frameData[offset + 4] & 255));
                    CanbusUtil.sendParam(101, ((frameData[offset + 5] << 8) & 65280) | (frameData[offset + 6] & 255));
                    int highPart = 16711680 & (frameData[offset + 11] << 16);
                    int combined = (65280 & (frameData[offset + 12] << 8)) | highPart | (frameData[offset + 13] & 255);
                    CanbusUtil.sendParam(103, new int[]{combined});
                    break;
                }
                break;
            case 66:
                // Sub-type 1 carries three big-endian 16-bit values in payload bytes 1 to 6.
                if ((frameData[offset + 2]) == 1) {
                    CanbusUtil.sendParam(98, (frameData[offset + 3] << 8 & 65280) | (frameData[offset + 4] & 255));
                    CanbusUtil.sendParam(100, (frameData[offset + 5] << 8 & 65280) | (frameData[offset + 6] & 255));
                    CanbusUtil.sendParam(99, new int[]{(frameData[offset + 7] << 8 & 65280) | (frameData[offset + 8] & 255)});
                    break;
                }
                break;
            case 85:
                // These bytes stay signed, so raw values of 0x80 and above read as negative.
                byte psg_temp = frameData[offset + 2];
                byte driver_temp = frameData[offset + 3];
                byte temp_level = frameData[offset + 4];
                byte big_light = frameData[offset + 6];
                byte mode_flags = frameData[offset + 7];
                byte speed = frameData[offset + 9];

                // When this system property is true, the two temperature bytes trade places.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    psg_temp = frameData[offset + 3];
                    driver_temp = frameData[offset + 2];
                }

                // values outside 36..64 are reported as low / high markers
                if (psg_temp < 36) {
                    // Because the byte is signed, a raw 0xC8 reads as -56 and is reported as -2.
                    CanbusUtil.sendParam(27, -2);
                } else if (psg_temp > 64) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    CanbusUtil.sendParam(27, psg_temp & 255);
                }
                if (driver_temp < 36) {
                    CanbusUtil.sendParam(28, -2);
                } else if (driver_temp > 64) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    CanbusUtil.sendParam(28, driver_temp & 255);
                }

                // The low nibble goes out as parameter 21. The high nibble selects the air
                // outlets.
                CanbusUtil.sendParam(21, temp_level & 15);
                int level = (temp_level >> 4) & 15;
                int blowAuto = 0;
                int blowTop = 0;
                int blowMiddle = 0;
                int blowBottom = 0;
                // Levels 0 to 4 and 6 set outlet flags. Levels 5 and 7 to 15 leave all four flags
                // at 0 but are still reported as parameter 77.
                if (level == 0) {
                    blowAuto = 1;
                } else if (level == 1) {
                    blowMiddle = 1;
                } else if (level == 2) {
                    blowMiddle = 1;
                    blowBottom = 1;
                } else if (level == 3) {
                    blowBottom = 1;
                } else if (level == 4) {
                    blowTop = 1;
                    blowBottom = 1;
                } else if (level == 6) {
                    blowTop = 1;
                }
                CanbusUtil.sendParam(49, blowAuto);
                CanbusUtil.sendParam(18, blowTop);
                CanbusUtil.sendParam(19, blowMiddle);
                CanbusUtil.sendParam(20, blowBottom);
                CanbusUtil.sendParam(77, level);
                CanbusUtil.sendParam(13, big_light & 1);
                CanbusUtil.sendParam(11, (big_light >> 1) & 1);
                // Bit 2 is reported inverted.
                CanbusUtil.sendParam(14, ((big_light >> 2) & 1) == 0 ? 1 : 0);
                CanbusUtil.sendParam(16, (big_light >> 6) & 1);
                // Parameter 12 is 1 only when the low two bits are exactly 01.
                if ((mode_flags & 3) == 1) {
                    CanbusUtil.sendParam(12, 1);
                } else {
                    CanbusUtil.sendParam(12, 0);
                }
                // speed is signed, so dimmer runs from -1280 to 1270. Below 400 and from 400 to
                // 1250 the level is 600 + dimmer: 20 gives 800 and 50 gives 1100. The values 1260
                // and 1270 give 0.
                int dimmer = speed * 10;
                int dimmerValue = 0;
                if (dimmer < 400) {
                    dimmerValue = 1000 - (400 - dimmer);
                } else if (dimmer >= 400 && dimmer <= 1250) {
                    dimmerValue = (dimmer + 1000) - 400;
                }
                // The level is applied only above 600, which means a speed from 1 to 125. A speed
                // of 0 or below leaves the dimmer unchanged.
                if (dimmerValue > 600) {
                    MainControl.setDimmerLevel(dimmerValue);
                }
                break;
            case 87:
                CanbusUtil.setVersion(new String(frameData, offset + 2, length - 2));
                break;
            case 96:
                // A low nibble of 1 in payload byte 0 turns the camera state on. Any other value
                // turns it off.
                if ((frameData[offset + 2] & 15) == 1) {
                    CanbusUtil.setCameraState(1);
                } else {
                    CanbusUtil.setCameraState(0);
                }
                CanbusUtil.sendParam(1013, new int[]{frameData[offset + 3] & 0xFF});
                // Kept for the camera mode mapping in sendValues type 1005.
                this.screenMode = frameData[offset + 3] & 0xFF;
                break;
            case 97:
                // Each bit of payload byte 0 except bit 4 becomes its own parameter.
                CanbusUtil.sendParam(98, (frameData[offset + 2] >> 7) & 1);
                CanbusUtil.sendParam(99, (frameData[offset + 2] >> 6) & 1);
                CanbusUtil.sendParam(100, (frameData[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(107, (frameData[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(108, (frameData[offset + 2] >> 2) & 1);
                CanbusUtil.sendParam(109, (frameData[offset + 2] >> 1) & 1);
                CanbusUtil.sendParam(110, (frameData[offset + 2] >> 0) & 1);
                break;
            case 125:
                int opt = frameData[offset + 2] & 0xFF;
                switch (opt) {
                    case 1:
                        // This system property chooses between two ways of applying bits 3 and 4
                        // of payload byte 1.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((frameData[offset + 3] >> 3) & 1, (frameData[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((frameData[offset + 3] >> 3) & 1, (frameData[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // Little-endian: payload byte 1 is the low byte and byte 2 the high byte.
                        // For example, 0x10, 0x27 give 10000, which integer division turns into
                        // 100. The same value then goes to every registered callback as event 1049
                        // with {1, value}.
                        int highByte = (frameData[offset + 4] << 8) & 65280;
                        int consumption = ((255 & frameData[offset + 3]) | highByte) / 100;
                        CanbusUtil.sendParam(1031, consumption);
                        ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{1, consumption}, null, null);
                        break;
                    case 8:
                        // Uses the signed 16-bit form with 540, then sets sentFlag so that id 38
                        // and id 41 frames no longer send an angle.
                        CanbusUtil.sendSteerAngleSigned16(frameData[offset + 3], frameData[offset + 4], true, 540);
                        this.sentFlag = true;
                        return;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Appends each serial chunk to buffer and first completes a frame left pending by the previous
     * chunk. It then scans for more frames and passes each one whose checksum matches to
     * parseFrame. Finally it shifts the unconsumed bytes to the front.
     */
    @Override
    public void onBytes(byte[] bytes) {
        if (bytes != null) {
            SystemServices.getLogger().log(LogType.CANBUS, "OBD Rcv--> " + HexFormatter.toHexString(bytes, 0, bytes.length));
        }
        if (bytes != null && bytes.length > 0) {
            // A chunk that would overflow the buffer drops everything held before it is appended,
            // including any pending frame.
            if (this.bufferLen + bytes.length > 1024) {
                this.bufferLen = 0;
                this.frameStart = 0;
                this.frameEnd = 0;
            }
            System.arraycopy(bytes, 0, this.buffer, this.bufferLen, bytes.length);
            this.bufferLen += bytes.length;
            // finish a frame that was cut off by the previous chunk
            if (this.frameEnd != 0) {
                // Still incomplete: return without scanning or compacting, keeping frameEnd for
                // the next chunk.
                if (this.frameEnd >= this.bufferLen) {
                    return;
                }
                // The pending frame's header is at buffer[0], so the sum runs from index 1 up to
                // the checksum at frameEnd.
                byte checksum = this.buffer[1];
                for (int i = 2; i < this.frameEnd; i++) {
                    checksum = (byte) (this.buffer[i] + checksum);
                }
                if ((byte) (checksum ^ 255) == this.buffer[this.frameEnd]) {
                    parseFrame(this.buffer, 1, (this.buffer[2] & 0xff) + 2);
                    this.frameStart = this.frameEnd + 1;
                } else {
                    // On a mismatch, scanning resumes at index 2, past the header and id bytes.
                    this.frameStart = 2;
                }
                this.frameEnd = 0;
            }
            // frames start with 0x2E, followed by id, length, data and the inverted sum
            int looplen = this.bufferLen - 2;
            while (this.frameStart < looplen) {
                if (this.buffer[this.frameStart] == 46) {
                    if (this.frameEnd > 512) {
                        this.frameEnd = 0;
                    } else {
                        // Example: a header at 10 with length byte 2 gives frameEnd 15. The id is
                        // at 11, the length at 12, the data at 13 and 14, and the checksum at 15.
                        this.frameEnd = (this.buffer[this.frameStart + 2] & 0xff) + this.frameStart + 3;
                        if (this.frameEnd >= this.bufferLen) {
                            // incomplete: keep its end relative to the frame start
                            this.frameEnd -= this.frameStart;
                            // The break leaves frameStart on the header, so compaction moves the
                            // header to buffer[0] and the relative frameEnd then points at the
                            // checksum.
                            break;
                        }
                        byte checksum2 = this.buffer[this.frameStart + 1];
                        for (int pos = this.frameStart + 2; pos < this.frameEnd; pos++) {
                            checksum2 = (byte) (this.buffer[pos] + checksum2);
                        }
                        if ((byte) (checksum2 ^ 255) == this.buffer[this.frameEnd]) {
                            parseFrame(this.buffer, this.frameStart + 1, (this.buffer[this.frameStart + 2] & 0xff) + 2);
                            // Together with the increment below, scanning resumes just past the
                            // checksum byte.
                            this.frameStart = this.frameEnd;
                        } else {
                            this.frameStart++;
                        }
                        this.frameEnd = 0;
                    }
                }
                this.frameStart++;
            }
            // Bytes before frameStart were either parsed or skipped. An incomplete frame's header
            // becomes the new buffer[0].
            int consumed = this.frameStart;
            if (consumed != 0) {
                this.bufferLen -= consumed;
                if (this.bufferLen != 0) {
                    System.arraycopy(this.buffer, consumed, this.buffer, 0, this.bufferLen);
                }
                this.frameStart = 0;
            }
        }
    }

    /**
     * Answers no state queries: every command id returns null.
     */
    @Override
    public ModuleData queryState(int commandId, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void onRelease() {
        // Releases the cache that onInit registers.
        this.state.release();
    }

    /**
     * Keys always go out through the type 16 path of sendValues, so they share the keyIndex
     * alternation and the triple send.
     */
    public final void sendKey(int keyCode) {
        sendValues(16, new int[]{keyCode}, null, null);
    }

    /**
     * Reports the mode as parameter 111 on every call, but writes slot 1 of the cache only when
     * the new value differs from the stored one. onInit passes the stored value, so that call
     * writes nothing.
     */
    public final void setMode(int mode) {
        CanbusHandler16.mode = mode;
        CanbusUtil.sendParam(111, mode);
        int oldMode = this.state.loadInt(1, 0);
        if (oldMode != CanbusHandler16.mode) {
            this.state.setCachedInt(1, CanbusHandler16.mode);
        }
    }

    /**
     * Answers a registration by sending the current CarConfig.values entry for ids 0 to 111. Other
     * ids get no reply.
     */
    @Override
    public void registerCallbackWithMask(Request request, int id, int mask) {
        if (id >= 0 && id < 112) {
            ModuleCallbackList.sendInts(request, id, CarConfig.values[id]);
        }
    }
}
