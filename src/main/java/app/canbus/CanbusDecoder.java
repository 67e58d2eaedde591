/*
 * Sends setting changes to the MCU and turns incoming CAN frames into numbered parameters, key
 * events and climate state. sendValues maps each event type to a group byte, an item byte and a
 * state byte, and sendCommand sends them after a fixed three-byte prefix. parseFrame switches on
 * the command byte at offset+1 and publishes results through CanbusFactory. It also caches the
 * arrays for parameters 115 and 116 in zones and slots, so registerCallbackWithMask can replay
 * them to a new listener. A level is kept in settings2 under key 1: onInit reapplies it, setLevel
 * updates it and onRelease flushes the store.
 */
package app.canbus;

import air.AirControl;
import android.os.SystemProperties;
import bus.BusBuffer;
import bus.CanResult;
import common.CanProtocol;
import common.TraceLog;
import app.canbus2.CanbusKeys;
import mcu.CommandSender;

public class CanbusDecoder extends BaseModule {
    public final int mode = 1;
    /**
     * Last array kept for parameter 115, one per zone, each as {zone index, value}. An entry stays
     * null until a 0x16 frame fills it.
     */
    public int[][] zones = new int[5][];
    /**
     * Last array kept for parameter 116, one per slot, each as {slot index, value}, filled from
     * 0x17 frames.
     */
    public int[][] slots = new int[30][];
    /**
     * Rows of {raw key code from a 0x11 frame, key value passed to CanbusKeys.sendKey}. A -1 value
     * is still matched and forwarded as -1.
     */
    public int[][] keymaps = {{0x01, 7},
            {0x02, 8},
            {0x03, -1},
            {0x04, 12},
            {0x05, 18},
            {0x06, 26},
            {0x07, -1},
            {0x08, 27},
            {0x09, 28},
            {0x0C, 2},
            {0x0D, 3},
            {0x0e, 4},
            {0x0f, 29},
            {0x10, 6}};
    public int mCurrentKey = 0xff;
    /**
     * Row index in keymaps of the last nonzero key that matched, or 0xff after a release. It
     * starts at 0, so a release frame before any press reports row 0's key.
     */
    public int mLastKey;


    /**
     * Persistent int store; key 1 holds the level written by setLevel.
     */
    public TraceLog settings2 = new TraceLog(getClass().getSimpleName(), 32);


    /**
     * Sets the module settings, then re-sends the level saved under key 1, so the MCU gets the
     * stored level again on every init.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.typeE = 1;
        settings.typeF = 1;
        settings.typeG = 1;
        settings.typeO = 0;
        settings2.init();
        int light = settings2.readInt(1, 0);
        setLevel(light);
    }

    /**
     * Most events send one command through sendCommand with a fixed group and item byte. For
     * events 0 to 12, a null or empty i sends nothing.
     */
    @Override
    public void sendValues(int eventType, int[] i, float[] f, String[] s) {
        switch (eventType) {
            case 0:
                if (i != null && i.length > 0) {
                    // Any nonzero input becomes 1, e.g. 5 sends 1, and the normalised value is
                    // written back into the caller's array.
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x01, (byte) 0x01, (byte) i[0]);
                }
                break;
            case 1:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x01, (byte) 0x02, (byte) i[0]);
                }
                break;
            case 2:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x01, (byte) 0x03, (byte) i[0]);
                }
                break;
            case 3:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x01, (byte) 0x04, (byte) i[0]);
                }
                break;
            case 4:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x01, (byte) 0x05, (byte) i[0]);
                }
                break;
            case 5:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x02, (byte) 0x01, (byte) i[0]);
                }
                break;
            case 6:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x02, (byte) 0x02, (byte) i[0]);
                }
                break;
            case 7:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x02, (byte) 0x03, (byte) i[0]);
                }
                break;
            case 8:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x02, (byte) 0x04, (byte) i[0]);
                }
                break;
            case 9:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x01, (byte) 0x06, (byte) i[0]);
                }
                break;
            case 10:
                if (i != null && i.length > 0) {
                    if (i[0] != 0) {
                        i[0] = 1;
                    }
                    sendCommand((byte) 0x01, (byte) 0x07, (byte) i[0]);
                }
                break;
            case 11:
                if (i != null && i.length > 0) {
                    // Clamps to 0..4 before sending, e.g. 7 sends 4 and -2 sends 0. Event 12 does
                    // the same with an upper limit of 3.
                    if (i[0] < 0) {
                        i[0] = 0;
                    } else if (i[0] > 4) {
                        i[0] = 4;
                    }
                    sendCommand((byte) 0x03, (byte) 0x01, (byte) i[0]);
                }
                break;
            case 12:
                if (i != null && i.length > 0) {
                    if (i[0] < 0) {
                        i[0] = 0;
                    } else if (i[0] > 3) {
                        i[0] = 3;
                    }
                    sendCommand((byte) 0x03, (byte) 0x02, (byte) i[0]);
                }
                break;
            case 13:
                sendCommand((byte) 0x03, (byte) 0x02, (byte) i[0]);
                break;
            case 14:
                // Events 14 to 16 ignore their arguments and always send a fixed state byte.
                sendCommand((byte) 0x04, (byte) 0x01, (byte) 0x01);
                break;
            case 15:
                sendCommand((byte) 0x04, (byte) 0x02, (byte) 0x02);
                break;

            case 16:
                sendCommand((byte) 0x04, (byte) 0x02, (byte) 0x01);
                break;
            // Routes event 1005 to setLevel, which both sends and stores the level.
            case 1005:
                setLevel(i[0]);

                break;
            default:
                break;
        }

    }

    /**
     * The byte at offset+1 selects the message and data starts at offset+2. Every branch reads
     * fixed positions, so a frame must be long enough for its command.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int dex = offset + 1;
        switch (frame[dex]) {
            case (byte) 0x82:
                // Flags here are sent as the masked bit value rather than 0 or 1, e.g. a set 0x40
                // bit sends 64.
                CanbusFactory.sendParam(13, frame[offset + 2] & 0x08);
                int[] param11 = new int[1];
                param11[0] = frame[offset + 3] & 0x40;
                CanbusFactory.sendParam(11, param11);
                CanbusFactory.sendParam(65, frame[offset + 3] & 0x10);
                CanbusFactory.sendParam(16, frame[offset + 3] & 0x20);
                int[] param20 = new int[1];
                param20[0] = frame[offset + 6] & 0x40;
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(19, frame[offset + 6] & 0x20);
                CanbusFactory.sendParam(18, frame[offset + 6] & 0x10);
                CanbusFactory.sendParam(21, frame[offset + 6] & 0x0f);

                // Temperature bytes are coded as follows: 1 sends -2, 255 sends -3, and 116..144
                // sends raw*5-400 (e.g. 120 gives 200). Any other value sends -1.
                int leftTemp = frame[offset + 4] & 0xff;
                // When the system property is true, the two temperature bytes swap sides, so byte
                // offset+5 feeds parameter 27 and byte offset+4 feeds parameter 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = frame[offset + 5] & 0xff;
                }
                if (leftTemp == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftTemp != 0 && leftTemp >= 116 && leftTemp <= 144) {
                    CanbusFactory.sendParam(27, leftTemp * 5 - 400);
                } else {
                    CanbusFactory.sendParam(27, -1);
                }
                int rightTemp = (SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? frame[offset + 4] : frame[offset + 5]) & 0xff;
                if (rightTemp == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else if (rightTemp != 0 && rightTemp >= 116 && rightTemp <= 144) {
                    CanbusFactory.sendParam(28, rightTemp * 5 - 400);
                } else {
                    CanbusFactory.sendParam(28, -1);
                }
                break;
            case (byte) 0xE8:
                // Reverse state is only taken from the bus while CanBusState is enabled.
                if (!CanBusState.isEnabled()) {
                    return;
                }
                if ((frame[offset + 5] & 0xff) != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            case (byte) 0xF0:
                // The name is bytes offset+2 up to len-2 long, decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, len - 2));
                break;
            case 0x13:
                // Each pair of bytes forms a big-endian 16-bit value, e.g. 0x01, 0x02 gives
                // 0x0102.
                int infoChange_code = ((frame[offset + 2] & 255) << 8) | (frame[offset + 3] & 255);
                int infoChange_state = ((frame[offset + 4] & 255) << 8) | (frame[offset + 5] & 255);
                int infoChange_State = ((frame[offset + 6] & 255) << 8) | (frame[offset + 7] & 255);
                int infoChange_param = ((frame[offset + 8] & 255) << 8) | (frame[offset + 9] & 255);
                int infoChange_param1 = ((frame[offset + 10] & 255) << 8) | (frame[offset + 11] & 255);
                // Byte offset+12 goes into the top 8 bits above the 16-bit code, e.g. 0x03 with
                // code 0x0102 gives 0x03000102.
                int infoChangeic = ((frame[offset + 12] & 255) << 24) | infoChange_code;
                CanbusFactory.sendParam(98, infoChangeic);
                int infoChangeic2 = ((frame[offset + 13] & 255) << 24) | infoChange_state;
                CanbusFactory.sendParam(99, infoChangeic2);
                int infoChangeic3 = ((frame[offset + 12] & 255) << 24) | infoChange_State;
                CanbusFactory.sendParam(117, infoChangeic3);
                CanbusFactory.sendParam(100, infoChange_param);
                int[] infoChangeic1 = new int[1];
                infoChangeic1[0] = infoChange_param1;
                CanbusFactory.sendParam(99, infoChangeic1);
                break;
            case 0x17:
                // Byte offset+62 goes into the top 8 bits of every one of the 30 slot values.
                int test = ((frame[offset + 62] & 255) << 24);
                for (int i = 0; i < 30; i++) {
                    // Slot i is read big-endian from bytes offset+2+2i and offset+3+2i, so the
                    // slots cover bytes offset+2 to offset+61.
                    int zone_value = ((frame[(i * 2) + offset + 2] & 255) << 8) | (frame[(i * 2) + offset + 3] & 255);
                    int[] params = {i, zone_value | test};
                    // The previous array for this slot is passed in, and the new one replaces it
                    // only when CanbusFactory.sendCommand returns true.
                    if (CanbusFactory.sendCommand(116, params, slots[i])) { //0x74
                        slots[i] = params;
                    }
                }
                break;

            case 0x16:
                // Byte offset+14 goes into the top 8 bits of both the info value (bytes 2 to 3)
                // and the five zone values (bytes 4 to 13).
                int t1 = ((frame[offset + 14] & 255) << 24);
                int info = ((frame[offset + 2] & 255) << 8) | (frame[offset + 3] & 255);
                int infosum = info | t1;
                CanbusFactory.sendParam(114, infosum);
                for (int i = 0; i < 5; i++) {
                    int zone = ((frame[(i * 2) + offset + 4] & 255) << 8) | (frame[(i * 2) + offset + 5] & 255);
                    int[] params = {i, zone | t1};
                    if (CanbusFactory.sendCommand(115, params, zones[i])) {
                        zones[i] = params;
                    }
                }
                break;
            case 0x11:
                // Bits 3 to 7 of byte offset+6 each give one door parameter as 0 or 1.
                int doorStatus = frame[offset + 6] & 255;
                CanbusFactory.sendParam(5, (doorStatus >> 3) & 1);
                CanbusFactory.sendParam(3, (doorStatus >> 4) & 1);
                CanbusFactory.sendParam(4, (doorStatus >> 5) & 1);

                // reverseFlag swaps which of parameters 1 and 2 gets bit 6 and which gets bit 7.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorStatus >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorStatus >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(2, (doorStatus >> 6) & 1);
                    CanbusFactory.sendParam(1, (doorStatus >> 7) & 1);
                }
                // Door states above are published even when disabled; keys and the steering angle
                // are not.
                if (!CanBusState.isEnabled()) {
                    return;
                }
                int key = frame[offset + 4] & 255;
                int KeyStatus = frame[offset + 5] & 255;

                mCurrentKey = key;

                int j = 0;
                // No row has code 0, so a zero key leaves j equal to keymaps.length and keeps
                // mLastKey from the earlier press.
                for (j = 0; j < keymaps.length; j++) {
                    if (mCurrentKey != keymaps[j][0]) {
                        continue;
                    } else {
                        if (key != 0) {
                            mLastKey = j;
                        }

                        break;
                    }
                }
                // A nonzero status sends a press for a known code. A zero status sends a release
                // for the remembered row and then clears it with 0xff.
                if (KeyStatus != 0) {
                    if (j < keymaps.length) {
                        CanbusKeys.sendKey(keymaps[j][1], 0);
                    }
                } else {
                    if (mLastKey < keymaps.length && mLastKey != 0xff) {
                        CanbusKeys.sendKey(keymaps[mLastKey][1], 1);
                    }
                    mLastKey = 0xff;
                }

                // Passes byte offset+9 and then byte offset+8 to CanbusFactory.
                CanbusFactory.sendSteerAngleSigned16(frame[offset + 9], frame[offset + 8], true, 540);
                break;
            case 0x41:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Each raw byte is turned into a level code by toLevelCode before it reaches
                // AirControl.
                AirControl.setFrontLeftHeat(toLevelCode(frame[offset + 2] & 0xff));
                AirControl.setFrontRightHeat(toLevelCode(frame[offset + 3] & 0xff));
                AirControl.setRearLeftHeat(toLevelCode(frame[offset + 3] & 0xff));
                AirControl.setRearRightHeat(toLevelCode(frame[offset + 5] & 0xff));
                AirControl.setFrontLeftVent(toLevelCode(frame[offset + 6] & 0xff));
                AirControl.setFrontRightVent(toLevelCode(frame[offset + 7] & 0xff));
                AirControl.setRearLeftVent(toLevelCode(frame[offset + 7] & 0xff));
                AirControl.setRearRightVent(toLevelCode(frame[offset + 9] & 0xff));
                break;
            case 0x62:
                // The byte is sign-extended, but each value is masked before use, so only the
                // selected bits matter.
                int value0 = frame[offset + 2];
                CanbusFactory.sendParam(118, value0 & 0x80);
                // Three-bit field in bits 4 to 6, giving 0..7.
                CanbusFactory.sendParam(119, (value0 & 0x70) >> 4);
                CanbusFactory.sendParam(121, (value0 & 0x0C) >> 2);
                CanbusFactory.sendParam(122, value0 & 0x03);

                int value01 = frame[offset + 3];
                CanbusFactory.sendParam(102, value01 & 0x40);
                // Only parameter 112 is reduced to 0 or 1; the other flags in this byte send the
                // masked bit value.
                CanbusFactory.sendParam(112, ((value01 & 0x20) != 0) ? 1 : 0);
                CanbusFactory.sendParam(110, value01 & 0x10);
                CanbusFactory.sendParam(104, value01 & 0x08);
                CanbusFactory.sendParam(103, value01 & 0x04);
                CanbusFactory.sendParam(105, value01 & 0x02);
                CanbusFactory.sendParam(106, value01 & 0x01);

                int value02 = frame[offset + 4];
                CanbusFactory.sendParam(111, value02 & 0x80);
                CanbusFactory.sendParam(107, value02 & 0x40);
                CanbusFactory.sendParam(113, value02 & 0x20);
                CanbusFactory.sendParam(109, value02 & 0x10);

                byte value3 = frame[offset + 5];
                // The low three bits give 0..7.
                int level = (value3 & 0x07) & 0xff;
                // values above 4 are capped at 4
                CanbusFactory.sendParam(108, level <= 4 ? level : 4);
                CanbusFactory.sendParam(101, (value3 & 0x18) >> 3);
                // Two-bit field minus one, giving -1..2.
                CanbusFactory.sendParam(1013, (frame[offset + 6] & 0x03) - 1);
                break;
            default:
                break;
        }

    }

    @Override
    public void onRelease() {
        // Writes pending settings2 changes when the module is released.
        settings2.flush();
    }

    public final void setLevel(int lights) {
        // lastLevel is static, so every instance shares the level most recently set.
        lastLevel = lights;
        // The MCU gets the level plus one, e.g. level 0 is sent as 1.
        CommandSender.sendMcuData(0xe3, 0x03, 0x6a, 0x06, 0x01, lights + 1);
        int ori = settings2.readInt(1, 0);
        // Writes to the store only when the value differs from what is already saved.
        if (ori != lastLevel) {
            settings2.writeInt(1, lastLevel);
        }
    }

    public final void sendCommand(byte one, byte two, byte state) {
        // Every command shares the prefix 0xe3, 0x03, 0x6a, followed by the group, item and state
        // bytes.
        CommandSender.sendMcuData(0xe3, 0x03, 0x6a, one, two, state);
    }



    @Override
    public void registerCallbackWithMask(BusBuffer q, int val, int mask) {
        // Parameters outside 0..124 are ignored.
        if (val < 0 || val >= 125) {
            return;
        }

        // Parameters 115 and 116 are replayed as one message per zone or slot from the local
        // caches. Other parameters are replayed from CanBusState.slotValues.
        switch (val) {
            case 115:
                for (int i = 0; i < 5; i++) {
                    CanProtocol.sendInts(q, val, zones[i]);
                }
                break;

            case 116:
                for (int i = 0; i < 30; i++) {
                    CanProtocol.sendInts(q, val, slots[i]);
                }
                break;

            default:
                CanProtocol.sendInts(q, val, CanBusState.slotValues[val]);
                break;
        }

    }

    public static int lastLevel = 0;

    /**
     * Maps raw levels 0..4 to codes: 0 gives 0x0f, 1 gives 0, 2 gives 3, 3 gives 6 and 4 gives 9.
     * Any other value also gives 0x0f.
     */
    public static int toLevelCode(int value) {
        int res = 0x0f;
        switch (value) {
            case 0x00:
                res = 0x0f;
                break;
            case 0x01:
                res = 0x00;
                break;
            case 0x02:
                res = 0x03;
                break;
            case 0x03:
                res = 0x06;
                break;
            case 0x04:
                res = 0x09;
                break;
            default:
                res = 0x0f;
                break;
        }
        return res;
    }

    /**
     * Always returns null.
     */
    @Override
    public CanResult queryState(int i, int[] intArray, float[] floatArray, String[] strArray) {
        return null;
    }
}
