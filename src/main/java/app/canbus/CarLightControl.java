/*
 * Decodes incoming bus frames by their first byte into key events, parameter updates, an
 * outside-temperature value, parking-sensor levels, light and speed updates, and steering angles.
 * parseFrame is the only entry point, and each frame type reads its payload from offset + 2
 * onward. Key handling keeps state across calls: TemCanKey remembers the table row of the last
 * pressed key, so the release frame can send the matching key. The sent flag links two frame
 * types: once a 0x7D/0x08 steering frame is handled, 0x26 frames stop reporting an angle.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import util.ModuleCallbackList;

public class CarLightControl extends BaseModule {
    /**
     * Set by the first 0x7D/0x08 steering frame, and while true, 0x26 frames report no angle;
     * nothing in this class clears it.
     */
    public boolean sent = false;

    public int CanKey = 0;

    /**
     * Rows pair a frame key code (column 0) with the key code sent for it (column 1). Lookup is a
     * linear scan on column 0.
     */
    public int[][] KeyCanKeyTable = {{
            0, -1
    }, {
            1, 7
    }, {
            2, 8
    }, {
            3, 4
    }, {
            4, 3
    }, {
            5, 18
    }, {
            6, 12
    }, {
            7, 2
    }};

    /**
     * Maps a raw sensor level to the value given to the radar setters: 0 gives 15, 1 gives 8, 2
     * gives 5, 3 gives 0, and any other level gives 15, the same as 0.
     */
    public final int setMode(int val) {
        switch (val) {
            default:
                return 15;
            case 0:
                return 15;
            case 1:
                return 8;
            case 2:
                return 5;
            case 3:
                return 0;
        }
    }

    /**
     * Table row of the key currently held, or 0xFF when none is; set on a matched non-zero code
     * and cleared after each release frame.
     */
    public int TemCanKey = 0xFF;

    @Override
    public void onInit() {
        settings.packages = null;
        settings.priority = 1;
        settings.visibility = 1;
        settings.enabled = 1;
        settings.mode = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte selects the frame type; offset + 1 is never read here.
        switch (data[offset]) {
            case (byte) 0xFF:
                // The name is the remaining length - 2 bytes, decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 0x20: // key press and release
                if (CanBusState.isEnabled()) {
                    // temp1 is the key code and temp2 the key state: 1 sends a press of the
                    // matched row (second argument 0), 0 sends a release (1) of the held row, and
                    // other states send nothing.
                    int temp1 = data[offset + 2] & 0xFF;
                    int temp2 = data[offset + 3] & 0xFF;
                    CanKey = temp1;
                    int i = 0;
                    // When the code is not in the table, i ends equal to KeyCanKeyTable.length.
                    for (i = 0; i < this.KeyCanKeyTable.length && CanKey != KeyCanKeyTable[i][0]; i++) {
                    }
                    // Code 0 never replaces the held row, so a release frame can still be matched
                    // to the earlier press.
                    if (CanKey != 0 && i < this.KeyCanKeyTable.length) {
                        TemCanKey = i;
                    }
                    // Example: a press of code 3 finds row 3 and sends key 4 with 0; a later
                    // release frame, even one carrying code 0, sends key 4 with 1 from the held
                    // row, then clears TemCanKey.
                    if (temp2 == 1) {
                        if (i < this.KeyCanKeyTable.length) {
                            CanbusKeys.sendKey(KeyCanKeyTable[i][1], 0);
                        }
                    } else if (temp2 == 0) {
                        if (TemCanKey < this.KeyCanKeyTable.length && TemCanKey != 0xFF) {
                            CanbusKeys.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 0xFF;
                    }
                }
                break;

            case 0x21: // status flags and left/right temperatures
                // l1 holds eight single-bit flags, highest bit first; masking with 0x01 after the
                // shift gives 0 or 1 even though the byte is signed.
                int l1 = data[offset + 2];
                int l2 = data[offset + 3];
                CanbusFactory.sendParam(10, (l1 >> 7) & 0x01);
                CanbusFactory.sendParam(11, (l1 >> 6) & 0x01);
                CanbusFactory.sendParam(12, (l1 >> 5) & 0x01);
                CanbusFactory.sendParam(13, (l1 >> 4) & 0x01);
                CanbusFactory.sendParam(55, (l1 >> 3) & 0x01);
                CanbusFactory.sendParam(14, (l1 >> 2) & 0x01);
                CanbusFactory.sendParam(65, (l1 >> 1) & 0x01);
                CanbusFactory.sendParam(16, (l1 >> 0) & 0x01);
                // The high nibble of l2 picks params 18, 19 and 20: 1 gives 0,1,0; 2 gives 0,1,1;
                // 3 gives 0,0,1; 4 gives 1,0,1; any other value leaves all three at 0.
                int _l2l = (l2 >> 4) & 0xFF;
                int range4 = 0;
                int range5 = 0;
                int range6 = 0;
                switch (_l2l) {
                    case 1:
                        range5 = 1;
                        break;
                    case 2:
                        range5 = 1;
                        range6 = 1;
                        break;
                    case 3:
                        range6 = 1;
                        break;
                    case 4:
                        range4 = 1;
                        range6 = 1;
                        break;
                }
                CanbusFactory.sendParam(18, range4);
                CanbusFactory.sendParam(19, range5);
                CanbusFactory.sendParam(20, range6);
                CanbusFactory.sendParam(21, (l2) & 0x07);
                int fLeft = data[offset + 4];
                int fRight = data[offset + 5];
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    fLeft = data[offset + 5];
                    fRight = data[offset + 4];
                }
                // Raw 0 and 31 are sent as the plain values -2 and -3; any other byte is sent as a
                // one-element array of 35 plus the signed byte, so raw 20 gives {55}.
                switch (fLeft & 0xFF) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 31:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, new int[]{35 + fLeft});
                        break;
                }
                switch (fRight & 0xFF) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 31:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, new int[]{35 + fRight});
                        break;
                }
                break;

            case 0x24: // status bits; 1 and 2 swap when reverseFlag is set
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data[offset + 3] >> 0) & 0x01);
                    CanbusFactory.sendParam(2, (data[offset + 3] >> 1) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (data[offset + 3] >> 1) & 0x01);
                    CanbusFactory.sendParam(2, (data[offset + 3] >> 0) & 0x01);
                }
                // Bits 2, 3 and 4 of the same byte feed params 3, 4 and 5 whatever reverseFlag is.
                CanbusFactory.sendParam(3, (data[offset + 3] >> 2) & 0x01);
                CanbusFactory.sendParam(4, (data[offset + 3] >> 3) & 0x01);
                CanbusFactory.sendParam(5, (data[offset + 3] >> 4) & 0x01);
                break;

            case 0x27:
                if (CanBusState.isEnabled()) {
                    int ssv = data[offset + 2] & 0xFF;
                    // The top bit marks a value below the 1000 baseline, and each unit of the low
                    // seven bits moves it by 10, so 0x85 gives 950 and 0x05 gives 1050.
                    int svv = (ssv & 0x80) != 0 ? (1000 - (ssv & 0x7F) * 10) : (1000 + (ssv) * 10);
                    HandlerMain.tempOut(svv);
                }
                break;

            case 0x22: // four sensor levels
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(setMode(data[offset + 2] & 0xFF));
                    HandlerMain.radarRml(setMode(data[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(setMode(data[offset + 4] & 0xFF));
                    HandlerMain.radarRr(setMode(data[offset + 5] & 0xFF));
                }
                break;

            case 0x7D:
                switch (data[offset + 2] & 0xFF) {
                    case 0x01:
                        // Bits 3 and 4 of offset + 3 go to one of two CommandPackets methods,
                        // chosen by the leftrightlighttype property, which defaults to 0 and so to
                        // updateLightTimers; the whole byte is then passed to the widget slots
                        // tagged 11.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(
                                    (data[offset + 3] >> 3) & 0x01,
                                    (data[offset + 3] >> 4) & 0x01,
                                    0);
                        } else {
                            CommandPackets.applyLightStates(
                                    (data[offset + 3] >> 3) & 0x01,
                                    (data[offset + 3] >> 4) & 0x01,
                                    0);
                        }
                        ModuleCallbackList.update(CanBusState.widgetSlots,
                                1049,
                                new int[]{11, data[offset + 3] & 0xFF}, null, null);
                        break;

                    case 0x03:
                        // Little-endian 16-bit value with its low byte at offset + 3, divided by
                        // 100 with truncation: bytes 0x10 and 0x27 give 10000, sent as 100.
                        int speedValue = ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 3] & 0xFF);
                        speedValue = speedValue / 100;
                        CanbusFactory.sendParam(0x407, speedValue);
                        ModuleCallbackList.update(CanBusState.widgetSlots,
                                1049, new int[]{1, speedValue}, null, null);
                        break;

                    case 0x08:
                        CanbusFactory.sendSteerAngleSigned16(
                                data[offset + 3], data[offset + 4], true, 540);
                        sent = true;
                        break;
                }
                break;

            case 0x26:
                if (!sent) {
                    // Bytes are passed as offset + 3 then offset + 2, reversed from their order in
                    // the frame.
                    CanbusFactory.sendSteerAngleMagnitude15(
                            data[offset + 3], data[offset + 2], false, 540);
                }
                break;
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 97 are answered with their stored slot value, other codes are ignored,
        // and update is never read.
        if (updateCode >= 0 && updateCode < 98) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void cmd(int cmd, int[] intValues, float[] floatValues, String[] stringValues) {
    }
}
