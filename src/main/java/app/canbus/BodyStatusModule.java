/*
 * Turns incoming car frames into key events and status values, and sends two single-value commands
 * back to the MCU. parseFrame switches on the first byte of each frame and reads its payload from
 * offset+2. Button frames are looked up in levelTable and become press or release key events.
 * Other frames are split into numbered params, a packed pair of three-part values, a string or the
 * display name. currentLevel and selectedIndex carry the last button across frames so that a later
 * release frame can name the key that was pressed.
 */
package app.canbus;

import app.util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;

public class BodyStatusModule extends BaseModule {

    /**
     * Last button code read from a type-32 frame, stored unsigned (0..255).
     */
    public int currentLevel = 0x0;
    /**
     * levelTable row of the last matched non-zero button code; set to 0xff after a release so that
     * the same release is not sent twice.
     */
    public int selectedIndex;

    // Button code reported by the car -> key code
    public int[][] levelTable = new int[][]{
            new int[]{0x1, 0x7},
            new int[]{0x2, 0x8},
            new int[]{0x3, 0x3},
            new int[]{0x4, 0x4},
            new int[]{0x6, 0xc},
            new int[]{0x9, 0x12},
            new int[]{0xa, 0x1a},
            new int[]{0x8, 0xd}
    };

    @Override
    public void onInit() {
        settings.appPackages = new String[]{"com.valdetra.canbus"};
        settings.appFlag = 1;
        settings.eventFlag = 0;
        settings.climateFlag = 0;
        settings.orientationFlag = 0;
        settings.optionFlag = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                if (hasLength(ints, 1)) {
                    // Sends the first caller value as the fourth MCU argument; the hasLength check
                    // guards the read of ints[0].
                    SerialDeviceSetup.sendMcuData(227, 199, 2, ints[0], 0);
                    return;
                }
                return;
            case 1:
                if (hasLength(ints, 1)) {
                    SerialDeviceSetup.sendMcuData(227, 144, 2, ints[0], 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleData queryState(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // length counts from the command byte at offset, so each case checks that it covers the
        // highest index it reads; reading offset+3, for example, needs a length of at least 4.
        switch (data[offset]) {
            case 32:
                if (length < 4) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    int value_l = data[offset + 2] & 0xff;
                    int value_h = data[offset + 3] & 0xff;
                    currentLevel = value_l;

                    int i = 0;
                    // If no row matches, the loop ends with i equal to levelTable.length and no
                    // press is sent. Example: value_l 0x06 with value_h 1 stops at row 4 and sends
                    // key 0xc as pressed (0). A later frame with value_h 0 finds no row for code
                    // 0, but it still sends key 0xc as released (1) through selectedIndex.
                    for (i = 0; i < levelTable.length; i++) {
                        if (currentLevel == levelTable[i][0]) {
                            if (currentLevel != 0) {
                                selectedIndex = i;
                            }
                            break;
                        }
                    }

                    // Non-zero state presses the key, zero releases the last selected one
                    if (value_h != 0) {
                        if (i < levelTable.length) {
                            CanbusKeys.sendKey(levelTable[i][1], 0);
                        }
                        return;
                    } else if (selectedIndex < levelTable.length && selectedIndex != 0xff) {
                        CanbusKeys.sendKey(levelTable[selectedIndex][1], 1);
                    }
                    selectedIndex = 0xff;
                    return;
                }
                return;

            case 37:
                if (length < 4) {
                    return;
                }
                int i_131 = data[offset + 2] & 0xff;
                int i_132 = data[offset + 3] & 0xff;
                CanbusFactory.sendParam(101, i_131);
                CanbusFactory.sendParam(103, i_132);
                return;

            case 38:
                if (length < 10) {
                    return;
                }
                int i_1 = data[offset + 2];
                int i_2 = data[offset + 3];
                int i_3 = data[offset + 4];
                int i_4 = data[offset + 5];
                int i_5 = data[offset + 6];
                int i_6 = data[offset + 7];
                int i_7 = data[offset + 8];
                int i_8 = data[offset + 9];
                // Big-endian 16-bit value from offset+2 and offset+3; for example, 0x01, 0x2C
                // gives 300.
                CanbusFactory.sendParam(102, ((i_1 & 0xff) << 8) + (i_2 & 0xff));
                // Packs two values of the form a*3600 + b*60 + c, each cut to 16 bits. Bytes
                // offset+7..+9 fill the high half and offset+4..+6 the low half. The last byte of
                // each triple is added unmasked, so it enters as a signed byte. Example: bytes 1,
                // 2, 3 give 3600 + 120 + 3 = 3723 (0x0E8B).
                CanbusFactory.sendParam(100, ((((i_6 & 0xffff) * 60 * 60) + ((i_7 & 0xffff) * 60) + i_8) & 0xffff) << 16 | ((((i_3 & 0xffff) * 60 * 60) + ((i_4 & 0xffff) * 60) + i_5) & 0xffff));
                return;

            case 39:
                if (length < 4) {
                    return;
                }
                // The signed byte at offset+2 goes into the int array, and the bytes from offset+4
                // to the end become a string in the platform default charset; offset+3 is not
                // read.
                CanbusFactory.sendIntArrayString(99, new int[]{data[offset + 2]}, new String(data, offset + 4, length - 4));
                return;

            case 48:
                if (length < 2) {
                    return;
                }
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;

            case 36:
                if (length < 3) {
                    return;
                }
                int value_b = data[offset + 2];
                // The bit fields are sent only when bit 0 is set; otherwise the frame is dropped.
                if ((value_b & 0x1) == 0x1) {
                    // reverseFlag swaps which of bits 6 and 7 goes to params 1 and 2. For example,
                    // 0x41 with reverseFlag 0 sends param 1 = 1 and param 2 = 0.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (value_b >> 6) & 0x1);
                        CanbusFactory.sendParam(2, (value_b >> 7) & 0x1);
                    } else {
                        CanbusFactory.sendParam(1, (value_b >> 7) & 0x1);
                        CanbusFactory.sendParam(2, (value_b >> 6) & 0x1);
                    }
                    CanbusFactory.sendParam(3, (value_b >> 4) & 0x1);
                    CanbusFactory.sendParam(4, (value_b >> 5) & 0x1);
                    CanbusFactory.sendParam(5, (value_b >> 3) & 0x1);
                    CanbusFactory.sendParam(0, (value_b >> 2) & 0x1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request callback, int id, int mask) {
        // Only ids 0..103 are replayed with their stored slot value; mask is not used, and other
        // ids get no callback.
        if (id >= 0 && id < 104) {
            ModuleCallbackList.sendInts(callback, id, CanBusState.slotValues[id]);
        }
    }
}
