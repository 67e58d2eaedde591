/*
 * Maps a large set of car button codes to key events and spreads climate status frames over
 * numbered params and AirControl. onInit registers CommandPackets.eventHandler on the event bus,
 * and onRelease removes it together with CommandPackets.keyHandler, so the two calls belong
 * together. In parseFrame, type 0x1 frames are button events, and type 0x2 frames carry flag bits,
 * two zone temperature bytes and a further temperature byte for AirControl. Type 0x7f frames carry
 * the display name. currentLevel and selectedIndex hold the last button across frames, so a
 * release frame can name the pressed key.
 */
package app.canbus;

import android.os.SystemProperties;

import appcontext.AirControl;
import appcontext.EventBus;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.CallbackDispatcher;
import app.ipc.ModuleData;
import app.ipc.Request;

public class ClimateStatusModule extends BaseModule {

    /**
     * Last button code from a type 0x1 frame, unsigned 0..255.
     */
    public int currentLevel = 0x0;
    /**
     * levelTable row of the last matched non-zero code; set to 0xff after a release.
     */
    public int selectedIndex;

    // Button code reported by the car -> key code
    public int[][] levelTable = new int[][]{
            new int[]{0x1, 0x7},
            new int[]{0x2, 0x8},
            new int[]{0x3, 0x3},
            new int[]{0x4, 0x4},
            new int[]{0x7, 0x2},
            new int[]{0x9, 0x12},
            new int[]{0xa, 0x1a},
            new int[]{0x11, 0x42},
            new int[]{0x12, 0x41},
            new int[]{0x13, 0x1a},
            new int[]{0x14, 0x12},
            new int[]{0x15, 0x22},
            new int[]{0x16, 0x23},
            new int[]{0x20, 0x0},
            new int[]{0x21, 0x44},
            new int[]{0x22, 0x43},
            new int[]{0x25, 0x15},
            new int[]{0x26, 0x37},
            new int[]{0x27, 0xc},
            new int[]{0x28, 0x2},
            new int[]{0x2b, 0x40},
            new int[]{0x2d, 0x26},
            new int[]{0x2e, 0xb},
            new int[]{0x31, 0x28},
            new int[]{0x32, 0x29},
            new int[]{0x33, 0x2a},
            new int[]{0x34, 0x2b},
            new int[]{0x35, 0x2c},
            new int[]{0x36, 0x2d},
            new int[]{0x40, 0x1a},
            new int[]{0x41, 0x12},
            new int[]{0x42, 0x36},
            new int[]{0x43, 0x7},
            new int[]{0x44, 0x8},
            new int[]{0x45, 0x6},
            new int[]{0x46, 0x1},
            new int[]{0x47, 0x1d},
            new int[]{0x48, 0x5}
    };

    @Override
    public void onInit() {
        EventBus.instance.register(CommandPackets.eventHandler, 1);
        settings.appPackages = null;
        settings.appFlag = 0;
        settings.eventFlag = 1;
        settings.climateFlag = 1;
        settings.orientationFlag = 0;
        settings.layoutFlag = 0;
        settings.optionFlag = 0;
    }

    @Override
    public void onRelease() {
        EventBus.instance.unregister(CommandPackets.eventHandler);
        CanbusKeys.remove(CommandPackets.keyHandler);
    }

    /**
     * Outgoing commands are ignored by this module.
     */
    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public ModuleData queryState(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x1:
                if (length < 4) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    int value_l = data[offset + 2];
                    int value_h = data[offset + 3];
                    currentLevel = value_l & 0xff;
                    int i = 0;
                    // A code with no row leaves i at levelTable.length. Codes 0xf0..0xf4 have no
                    // row, so their handling below does not depend on i.
                    for (i = 0; i < levelTable.length; i++) {
                        if (currentLevel == levelTable[i][0]) {
                            if (currentLevel != 0) {
                                selectedIndex = i;
                            }
                            break;
                        }
                    }
                    // Codes 0xf0..0xf4 repeat a key press value_h times before releasing it
                    switch (currentLevel) {
                        case 0xf0:
                            int i07 = 0;
                            // value_h is read unsigned, so up to 255 presses are sent. For
                            // example, 0xf0 with value_h 3 sends three presses of key 0x7 and then
                            // one release; a value_h of 0 sends only the release.
                            while (i07 < (value_h & 0xff)) {
                                CanbusKeys.sendKey(0x7, 0);
                                i07++;
                            }
                            CanbusKeys.sendKey(0x7, 1);
                            return;
                        case 0xf1:
                            int i08 = 0;
                            while (i08 < (value_h & 0xff)) {
                                CanbusKeys.sendKey(0x8, 0);
                                i08++;
                            }
                            CanbusKeys.sendKey(0x8, 1);
                            return;
                        case 0xf3:
                            int i31eb = 0;
                            while (i31eb < (value_h & 0xff)) {
                                CanbusKeys.sendKey(0x1f, 0);
                                i31eb++;
                            }
                            CanbusKeys.sendKey(0x1f, 1);
                            return;
                        case 0xf4:
                            int i30eb = 0;
                            while (i30eb < ((value_h & 0xff))) {
                                CanbusKeys.sendKey(0x1e, 0);
                                i30eb++;
                            }
                            CanbusKeys.sendKey(0x1e, 1);
                            return;
                        default:
                            // Covers every other code, including 0xf2, which has no case above.
                            // Only status 1 (press) and status 0 (release) act; any other status
                            // sends nothing and leaves selectedIndex as it is.
                            int status = value_h & 0xff;
                            if (status == 1) {
                                if (i < levelTable.length) {
                                    CanbusKeys.sendKey(levelTable[i][1], 0);
                                }
                            } else if (status == 0) {
                                // Example: pressing code 0x27 stores row 18, so the zero-status
                                // frame releases key 0xc; 0xff then blocks a second release.
                                if (selectedIndex < levelTable.length && selectedIndex != 0xff) {
                                    CanbusKeys.sendKey(levelTable[selectedIndex][1], 1);
                                }
                                selectedIndex = 0xff;
                            }
                            return;
                    }
                }
                return;


            case 0x2:
                // Requires bytes up to offset+7; no step reads offset+6.
                if (length < 8) {
                    return;
                }
                int i_L_2 = data[offset + 2];
                int i_H_2 = data[offset + 3];

                // Bits 7, 6, 5, 3, 1 and 0 of the first flag byte each go to a separate param;
                // bits 4 and 2 are not used.
                CanbusFactory.sendParam(10, (i_L_2 >> 7) & 1);
                CanbusFactory.sendParam(11, (i_L_2 >> 6) & 1);
                CanbusFactory.sendParam(12, (i_L_2 >> 5) & 1);
                CanbusFactory.sendParam(13, (i_L_2 >> 3) & 1);
                CanbusFactory.sendParam(65, (i_L_2 >> 1) & 1);
                CanbusFactory.sendParam(16, (i_L_2 >> 0) & 1);

                CanbusFactory.sendParam(18, (i_H_2 >> 7) & 1);
                CanbusFactory.sendParam(19, (i_H_2 >> 6) & 1);
                CanbusFactory.sendParam(20, (i_H_2 >> 5) & 1);

                // The low 5 bits of the second flag byte are sent as one value from 0 to 31.
                CanbusFactory.sendParam(21, (i_H_2 & 0b011111));

                int i_left_temp = data[offset + 4];
                int i_right_temp = data[offset + 5];

                // When this boolean system property (default false) is set, the two temperature
                // bytes swap sides.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    i_left_temp = data[offset + 5];
                    i_right_temp = data[offset + 4];
                }

                // Each zone byte is sent raw, except that 0x00 is sent as -2 and 0xff as -3.
                if ((i_left_temp & 0xff) == 0x00) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((i_left_temp & 0xff) != 0xff) {
                    CanbusFactory.sendParam(27, i_left_temp & 0xff);
                } else {
                    CanbusFactory.sendParam(27, -3);
                }

                if ((i_right_temp & 0xff) == 0x00) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((i_right_temp & 0xff) != 0xff) {
                    CanbusFactory.sendParam(28, i_right_temp & 0xff);
                } else {
                    CanbusFactory.sendParam(28, -3);
                }

                int air_val = data[offset + 7] & 0xff;
                // A value of 0 is passed through as 0. Otherwise bit 7 picks the sign and steps of
                // 10 are taken around 1000; for example, 0x83 gives 970 and 0x03 gives 1030.
                if (air_val == 0) {
                    AirControl.setTemperature(0x0);
                } else {
                    if ((air_val & 0x80) != 0) {
                        AirControl.setTemperature(1000 - (air_val & 0x7f) * 10);
                    } else {
                        AirControl.setTemperature(1000 + (air_val * 10));
                    }
                }
                return;

            case 0x7f:
                if (length < 2) {
                    return;
                }
                // With length 2 the name is an empty string; the bytes are decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request callback, int id, int mask) {
        // Ids 0..97 are replayed through CallbackDispatcher; mask is not used.
        if (id >= 0 && id < 98) {
            CallbackDispatcher.notifyValue(callback, id, CanBusState.slotValues[id]);
        }
    }
}
