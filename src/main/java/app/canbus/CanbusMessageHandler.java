/*
 * Decodes incoming bus frames by their first byte and forwards what they carry. Frame 32 turns a
 * code into key press and release events through levelMap. Frames 33 and 36 send single bits and
 * small fields to CanbusFactory.sendParam. Frames 34 and 35 push four rear and four front levels
 * to AirControl, and frames 96 and 125 report steering angle and other values. matchedIndex
 * carries the held key from a press frame to the later release frame, and stateFlag lets frame 125
 * sub-command 8 take over steering from frame 96.
 */
package app.canbus;

import android.os.SystemProperties;
import appcontext.AirControl;
import bus.BusBuffer;
import bus.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import messagesender.CommandSender;
import servicehub.CanProtocol;

public class CanbusMessageHandler extends BaseModule {
    /**
     * Index into levelMap of the key last reported pressed; 255 means none. It starts at 0, not
     * 255, until the first release frame resets it.
     */
    public int matchedIndex;
    public int level = 0;
    /**
     * Pairs of {incoming code, key code}, searched linearly on the first column.
     */
    public int[][] levelMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {23, 9}, {25, 12}};
    /**
     * Set once frame 125 sub-command 8 arrives; from then on frame 96 sends nothing, and no code
     * here clears it.
     */
    public boolean stateFlag = false;

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.modeE = 1;
        settings.modeF = 1;
        settings.modeG = 0;
        settings.modeO = 0;
        // Only a lockState of exactly 1 gives 1; any other value gives 0.
        settings.modeI = (CanBusState.lockState == 1) ? 1 : 0;
    }

    @Override
    public void sendValues(int mode, int[] ints, float[] floats, String[] strings) {
        // Mode 1 reads ints[0] and ints[1] with no length check, so callers must pass two values;
        // mode 2 checks for at least one. Other modes do nothing.
        switch (mode) {
            case 1:
                sendCommandPair(ints[0], ints[1]);
                break;
            case 2:
                if (hasLength(ints, 1)) {
                    CommandSender.send(227, -122, 2, 7, (byte) ints[0]);
                }
                break;
        }
    }

    public final void sendCommandPair(int param, int value) {
        // The byte casts keep only the low 8 bits, so 300 is sent as 44.
        CommandSender.send(227, -125, 2, (byte) param, (byte) value);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data holds signed bytes, so any command byte above 127 arrives negative and falls to
        // default.
        int cmd = data[offset];
        int mappedIndex;
        switch (cmd) {
            case 32:
                if (!CanBusState.isEnabled()) return;
                level = (data[offset + 2] & 255);
                int i = 0;
                // When no row matches, i ends equal to levelMap.length and no key is sent for a
                // press.
                while (i < levelMap.length && level != levelMap[i][0]) {
                    i++;
                }
                if (i < levelMap.length && level != 0) matchedIndex = i;
                // A nonzero byte 3 is a press of the found key; zero is a release of the
                // remembered key. Example: bytes 9,1 give i=6 and sendKey(18,0); then bytes 0,0
                // find no row, keep matchedIndex 6, send sendKey(18,1) and reset it to 255.
                mappedIndex = data[offset + 3] & 255;
                if (mappedIndex != 0) {
                    if (i < levelMap.length) {
                        BusSender.sendKey(levelMap[i][1], 0);
                    }
                } else {
                    if (matchedIndex < levelMap.length && matchedIndex != 255) {
                        BusSender.sendKey(levelMap[matchedIndex][1], 1);
                    }
                    matchedIndex = 255;
                }
                break;
            case 33:
                int glang = data[offset + 2];
                int gdnrm = data[offset + 3];
                int gac = data[offset + 6];
                int gvacc = data[offset + 7];
                // The bytes are sign-extended, but shifting right and masking with 1 still picks
                // the intended bit 0 to 7.
                CanbusFactory.sendParam(10, (glang >> 7) & 1);
                CanbusFactory.sendParam(11, (glang >> 6) & 1);
                CanbusFactory.sendParam(12, (glang >> 5) & 1);
                CanbusFactory.sendParam(13, (glang >> 3) & 1);

                CanbusFactory.sendParam(18, (gdnrm >> 7) & 1);
                CanbusFactory.sendParam(19, (gdnrm >> 6) & 1);
                CanbusFactory.sendParam(20, (gdnrm >> 5) & 1);
                // The low three bits give a value from 0 to 7.
                CanbusFactory.sendParam(21, (gdnrm & 7));
                int temp2 = 0;
                int temp1 = 0;
                // The property swaps which of bytes 4 and 5 feeds param 27 and which feeds param
                // 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[offset + 5] & 255;
                    temp2 = data[offset + 4] & 255;
                } else {
                    temp2 = data[offset + 5] & 255;
                    temp1 = data[offset + 4] & 255;
                }
                // 0 sends -2, 28 sends -3, and 1 to 27 step by 5 from 185, so 1 gives 185 and 27
                // gives 315. Values 29 to 255 send nothing.
                if (temp1 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp1 == 28) {
                    CanbusFactory.sendParam(27, -3);
                } else if (temp1 >= 1 && temp1 <= 27) {
                    CanbusFactory.sendParam(27, 185 + (temp1 - 1) * 5);
                }
                if (temp2 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp2 == 28) {
                    CanbusFactory.sendParam(28, -3);
                } else if (temp2 >= 1 && temp2 <= 27) {
                    CanbusFactory.sendParam(28, 185 + (temp2 - 1) * 5);
                }
                CanbusFactory.sendParam(65, (gac >> 7) & 1);
                CanbusFactory.sendParam(16, (gac >> 6) & 1);
                CanbusFactory.sendParam(52, (gac >> 4) & 1);

                CanbusFactory.sendParam(30, (gvacc >> 7) & 1);
                CanbusFactory.sendParam(29, (gvacc >> 6) & 1);
                break;
            case 34:
                if (!CanBusState.isEnabled()) return;
                mappedIndex = data[offset + 2];
                // mapLevel turns 1 into 7, 4 into 0 and every other value into 15.
                AirControl.setRearLeft(mapLevel(mappedIndex & 255));
                AirControl.setRearLeftCenter(mapLevel(data[offset + 3] & 255));
                AirControl.setRearRightCenter(mapLevel(data[offset + 4] & 255));
                AirControl.setRearRight(mapLevel(data[offset + 5] & 255));
                break;
            case 35:
                if (!CanBusState.isEnabled()) return;
                mappedIndex = data[offset + 2];
                AirControl.setFrontLeft(mapLevel(mappedIndex & 255));
                AirControl.setFrontLeftCenter(mapLevel(data[offset + 3] & 255));
                AirControl.setFrontRightCenter(mapLevel(data[offset + 4] & 255));
                AirControl.setFrontRight(mapLevel(data[offset + 5] & 255));
                break;
            case 36:
                mappedIndex = data[offset + 2];
                // A nonzero reverseFlag swaps which of bits 6 and 7 goes to params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (mappedIndex >> 6) & 1);
                    CanbusFactory.sendParam(2, (mappedIndex >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (mappedIndex >> 7) & 1);
                    CanbusFactory.sendParam(2, (mappedIndex >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (mappedIndex >> 4) & 1);
                CanbusFactory.sendParam(4, (mappedIndex >> 5) & 1);
                CanbusFactory.sendParam(5, (mappedIndex >> 3) & 1);
                CanbusFactory.sendParam(0, (mappedIndex >> 0) & 1);
                break;
            case 96:
                if (!stateFlag) {
                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 2], data[offset + 3], true, 5400);
                }
                break;
            case 125:
                // Byte 2 picks the sub-command; values other than 1, 3 and 8 are ignored.
                int zmcl = data[offset + 2] & 255;
                switch (zmcl) {
                    case 1:
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Bits 3 and 4 of byte 3 are passed, and the property chooses which of
                            // the two CanbusState methods receives them.
                            CanbusState.updateTurnLights((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        } else {
                            CanbusState.updateTurnLightsAlternate((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        }
                        CanProtocol.dispatchUpdate(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                        break;
                    case 3:
                        byte lowByte = data[offset + 3];
                        int value = data[offset + 4];
                        // Byte 4 is the high half and byte 3 the low half of an unsigned 16-bit
                        // value, and integer division then drops the last two digits. Example:
                        // 0x30 and 0x39 give 12345, which becomes 123.
                        value = value << 8 & '\uff00' | lowByte & 255;
                        value /= 100;
                        CanbusFactory.sendParam(1031, value);
                        CanProtocol.dispatchUpdate(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        stateFlag = true;
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public CanResult queryState(int type, int[] params, float[] numbers, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int mask, int source) {
        // The bounds keep the slotValues index within 0 to 97; any other mask sends nothing.
        if (mask >= 0 && mask < 98) {
            CanProtocol.sendValue(buffer, mask, CanBusState.slotValues[mask]);
        }
    }

    public final int mapLevel(int level) {
        switch (level) {
            case 1:
                return 7;
            case 4:
                return 0;
            case 15:
            default:
                return 15;
        }
    }
}
