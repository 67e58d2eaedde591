/*
 * Translates climate and body frames from the bus into numbered CarData parameters, and turns
 * three outgoing commands into fixed-form MCU messages through CommandSender. sendValues routes
 * events 65536, 65537 and 65538 to sendMode, sendTriple and sendLevel after hasMinLength confirms
 * there are enough arguments, so null or short arrays are dropped silently. parseFrame dispatches
 * on the frame's second byte and keeps no state between calls. registerCallbackWithMask replays
 * one stored slot value to a buffer.
 */
package app.canbus;

import android.os.SystemProperties;

import ipc.BusBuffer;
import ipc.CanResult;
import mcu.CommandSender;
import protocol.CanProtocol;

public class ClimateProtocol4 extends BaseModule {
    @Override
    public void onInit() {
        ModuleConfig config = settings;
        config.packageNames = null;
        config.mode = 1;
        config.enabled = 1;
        config.flagG = 0;
        config.flagO = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void sendValues(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        switch (event) {
            case 65536:
                if (hasMinLength(intArgs, 2)) {
                    sendMode(intArgs[0], intArgs[1]);
                }
                break;
            case 65537:
                if (hasMinLength(intArgs, 3)) {
                    sendTriple(intArgs[0], intArgs[1], intArgs[2]);
                }
                break;
            case 65538:
                if (hasMinLength(intArgs, 2)) {
                    // For keys 12 and 13 the level is doubled unless it is 254 or 255, so (12, 5)
                    // sends level 10. The doubled value is written back into the caller's intArgs
                    // array.
                    if ((intArgs[0] == 12 || intArgs[0] == 13)
                            && intArgs[1] != 254
                            && intArgs[1] != 255) {
                        intArgs[1] = intArgs[1] * 2;
                    }
                    sendLevel(intArgs[0], intArgs[1]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public CanResult queryState(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
        // Indices 0 to 96 are replayed from CanBusState.slotValues, and all others are ignored.
        if (index >= 0 && index < 97) {
            CanProtocol.sendInts(buffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset + 1]) {
            case 18:
                byte bits = data[offset + 2];
                // With reverseFlag 0, bit 7 goes to parameter 1 and bit 6 to parameter 2; any
                // other value swaps them. Bits 5, 4, 3 and 2 then go to parameters 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CarData.sendParam(1, bits >> 7 & 1);
                    CarData.sendParam(2, bits >> 6 & 1);
                } else{
                    CarData.sendParam(1, bits >> 6 & 1);
                    CarData.sendParam(2, bits >> 7 & 1);
                }
                CarData.sendParam(3, bits >> 5 & 1);
                CarData.sendParam(4, bits >> 4 & 1);
                CarData.sendParam(5, bits >> 3 & 1);
                CarData.sendParam(0, bits >> 2 & 1);
                break;
            case 49:
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                byte third = data[offset + 4];
                byte fourth = data[offset + 5];
                byte mode = data[offset + 6];
                byte level = data[offset + 7];
                byte left = data[offset + 8];
                byte right = data[offset + 9];

                // Single bits are masked with 1 and two-bit fields with 3, which also drops sign
                // extension. For first = 0x49, parameters 10, 13 and 11 get 1 and parameter 62
                // gets 0.
                CarData.sendParam(10, first >> 6 & 1);
                CarData.sendParam(13, first >> 3 & 1);
                CarData.sendParam(62, first >> 2 & 1);
                CarData.sendParam(11, first >> 0 & 3);

                CarData.sendParam(12, second >> 3 & 3);

                CarData.sendParam(65, third >> 6 & 1);
                CarData.sendParam(16, third >> 5 & 1);
                CarData.sendParam(29, third >> 2 & 3);
                CarData.sendParam(30, third >> 0 & 3);

                CarData.sendParam(31, fourth >> 2 & 3);
                CarData.sendParam(32, fourth >> 0 & 3);

                // The mode byte only ever sets parameters to 1, never to 0. For example, 13 sets
                // 18 and 19, and 1 sets 49. Values outside the listed cases send nothing.
                switch (mode) {
                    case 11:
                        CarData.sendParam(18, 1);
                        break;
                    case 13:
                        CarData.sendParam(18, 1);
                        CarData.sendParam(19, 1);
                        break;
                    case 14:
                        CarData.sendParam(18, 1);
                        CarData.sendParam(19, 1);
                        CarData.sendParam(20, 1);
                        break;
                    case 12:
                        CarData.sendParam(18, 1);
                        CarData.sendParam(20, 1);
                        break;
                    case 1:
                        CarData.sendParam(49, 1);
                        break;
                    case 2:
                        CarData.sendParam(18, 1);
                        break;
                    case 3:
                        CarData.sendParam(20, 1);
                        break;
                    case 5:
                        CarData.sendParam(19, 1);
                        CarData.sendParam(20, 1);
                        break;
                    case 6:
                        CarData.sendParam(19, 1);
                        break;
                    default:
                        break;
                }
                // The level byte is sent signed, so raw values above 127 arrive as negative
                // numbers.
                CarData.sendParam(21, level);
                byte leftTemp = left;
                byte rightTemp = right;
                // When this boolean system property is true, the left and right bytes are swapped
                // before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = right;
                    rightTemp = left;
                }
                int temp_left = leftTemp & 255;
                // Raw 0xFE (-2 as a signed byte) sends -2 and raw 0xFF sends -3. Any other byte
                // sends its unsigned value, so 0x48 sends 72.
                if (leftTemp == -2) {
                    CarData.sendParam(27, -2);
                } else if (leftTemp == -1) {
                    CarData.sendParam(27, -3);
                } else {
                    CarData.sendParam(27, temp_left);
                }
                int temp_right = rightTemp & 255;
                if (rightTemp == -2) {
                    CarData.sendParam(28, -2);
                    return;
                } else if (rightTemp == -1) {
                    CarData.sendParam(28, -3);
                    return;
                } else {
                    CarData.sendParam(28, temp_right);
                    return;
                }
            case -16:
                CarData.setDisplayName(new String(data, offset + 2, len - 2));
                return;
            default:
                return;
        }
    }

    public final void sendLevel(int key, int level) {
        // Each argument is cast to byte, so only its low 8 bits are sent, with key first.
        CommandSender.sendMcuData(227, 2, 59, (byte)key, (byte)level);
    }

    public final void sendMode(int value, int flag) {
        // flag is placed before value, the reverse of the parameter order.
        CommandSender.sendMcuData(227, 2, 42, (byte)flag, (byte)value);
    }

    public final void sendTriple(int a, int b, int c) {
        // b and c each go out as 16 bits, high byte first, so b = 300 sends 0x01 then 0x2C. Bits
        // above the low 16 are dropped.
        CommandSender.sendMcuData(227, 5, 44,
                (byte)a,
                (byte)((b >> 8) & 255),
                (byte)(b & 255),
                (byte)((c >> 8) & 255),
                (byte)(c & 255));
    }

    public final boolean hasMinLength(int[] arr, int minLen) {
        return arr != null && arr.length >= minLen;
    }

}
