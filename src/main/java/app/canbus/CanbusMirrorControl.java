/*
 * Turns incoming CAN frames into a vehicle display name, status parameters, a wheel angle and
 * steering-wheel key events. CanBusState.lockState decides the settings variant chosen in onInit.
 * For type 33 frames it also decides whether the bytes are read as status fields (lockState 1) or
 * as a key press or release. Key handling carries the pressed table row from a press frame to the
 * following release frame in lastIndex.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import app.util.ModuleCallbackList;

/**
 * CAN bus handler for steering wheel keys, climate status and the vehicle display name.
 */
public class CanbusMirrorControl extends BaseModule {

    // Pairs of {CAN key code, system key code}
    public int[][] valueTable = new int[][]{
        {1, 7},
        {2, 8},
        {7, 2},
        {9, 18},
        {10, 26},
        {11, 3},
        {12, 4},
        {32, 64},
        {33, 21},
        {34, 1},
        {35, 3},
        {36, 4},
        {37, 40},
        {38, 41},
        {39, 42},
        {40, 43},
        {41, 44},
        {42, 45},
        {43, 7},
        {44, 8},
        {45, 25},
        {46, 11},
        {47, 38},
        {48, 55},
        {6, 12},
        {49, 12}
    };

    /**
     * Unsigned key code from the latest key frame.
     */
    public int lastValue = 0;
    /**
     * Row of valueTable remembered from a press, with 255 meaning none. It starts at 0 by Java
     * default, so a release before any listed press sends key-up for row 0.
     */
    public int lastIndex;

    /**
     * Initializes module configuration according to the lock state.
     */
    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.initMode = 0;
        settings.activeFlag = 1;
        settings.variant = 0;
        settings.option = 0;

        // Only variant differs between lock states: it is 1 for lockState 1 and 0 for anything
        // else.
        switch (CanBusState.lockState) {
            case 0:
            default:
                settings.initMode = 0;
                settings.activeFlag = 1;
                settings.variant = 0;
                break;
            case 1:
                settings.initMode = 0;
                settings.activeFlag = 1;
                settings.variant = 1;
                break;
        }
    }

    @Override
    public void onRelease() {
    }

    /**
     * Parses an incoming CAN bus frame.
     *
     * @param data   Raw frame bytes
     * @param offset Start index of this frame
     * @param length Total length of this frame
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int id = data[offset];

        switch (id) {

            // Display name
            case 48:
            case 127:
                // Bytes after the two-byte header become the name, decoded with the platform
                // default charset. The frame needs a length of at least 2.
                String model = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(model);
                return;

            // Climate status or steering wheel keys
            case 33:
                if (CanBusState.lockState == 1) {
                    // Byte 2 is a bit field spread over parameters 10, 13, 11, 12, 65 and 16.
                    // Bytes 3 and 4 are sent unsigned as 21 and 19.
                    byte config = data[offset + 2];
                    byte firstValue = data[offset + 3];
                    byte secondValue = data[offset + 4];
                    byte leftTemp = data[offset + 5];
                    byte rightTemp = data[offset + 6];
                    byte angleByte = data[offset + 7];
                    CanbusFactory.sendParam(10, config >> 7 & 1);
                    CanbusFactory.sendParam(13, config >> 6 & 1);
                    CanbusFactory.sendParam(11, config >> 3 & 1);
                    CanbusFactory.sendParam(12, config >> 2 & 1);
                    CanbusFactory.sendParam(65, config >> 1 & 1);
                    CanbusFactory.sendParam(16, config >> 0 & 1);
                    CanbusFactory.sendParam(21, firstValue & 255);
                    CanbusFactory.sendParam(19, secondValue & 255);
                    // The property swaps which of bytes 5 and 6 feeds parameters 27 and 28.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        CanbusFactory.sendParam(27, rightTemp & 255);
                        CanbusFactory.sendParam(28, leftTemp & 255);
                    } else {
                        CanbusFactory.sendParam(27, leftTemp & 255);
                        CanbusFactory.sendParam(28, rightTemp & 255);
                    }
                    // Sign-magnitude byte: bit 7 set subtracts, clear adds, at ten per step around
                    // 1000. For example, 0x85 gives 950 and 0x05 gives 1050.
                    MainControl.setWheelAngle((angleByte & 128) == 128 ? (1000 - ((angleByte & 127) * 10)) : ((angleByte & 127) * 10 + 1000));
                } else if (CanBusState.isEnabled()) {
                    int payload = data[offset + 2];
                    int flag = data[offset + 3];
                    lastValue = payload & 255;
                    int idx = 0;
                    while (idx < valueTable.length) {
                        if (lastValue == valueTable[idx][0]) {
                            if (lastValue != 0) {
                                lastIndex = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    int mode2 = flag & 255;
                    // State 1 is a press and sends key-down for the matched row. Nothing is sent
                    // if the code is not listed.
                    if (mode2 == 1) {
                        if (idx < valueTable.length) {
                            CanbusKeys.sendKey(valueTable[idx][1], 0);
                        }
                        return;
                    }
                    // State 0 is a release and sends key-up for the remembered row, then clears
                    // lastIndex. Any other state value does nothing.
                    if (mode2 == 0) {
                        if (lastIndex < valueTable.length && lastIndex != 255) {
                            CanbusKeys.sendKey(valueTable[lastIndex][1], 1);
                        }
                        lastIndex = 255;
                    }
                }
                return;

            // Climate status
            case 35:
                // Bits 7, 6, 5 and 1 of byte 2 feed parameters 10, 11, 12 and 16. Bytes 3, 4 and 5
                // are sent unsigned as 19, 21 and 27, whatever the local names suggest.
                byte angleHigh = data[offset + 2];
                byte angleLow = data[offset + 3];
                byte config2 = data[offset + 4];
                byte config3 = data[offset + 5];
                CanbusFactory.sendParam(10, (angleHigh >> 7) & 1);
                CanbusFactory.sendParam(11, (angleHigh >> 6) & 1);
                CanbusFactory.sendParam(12, (angleHigh >> 5) & 1);
                CanbusFactory.sendParam(16, (angleHigh >> 1) & 1);
                CanbusFactory.sendParam(19, angleLow & 255);
                CanbusFactory.sendParam(21, config2 & 255);
                CanbusFactory.sendParam(27, config3 & 255);

                return;

            default:
                return;
        }
    }

    /**
     * Handles output values to be sent to the vehicle via CANBus.
     */
    @Override
    public void sendValues(int protocol, int[] intData, float[] floatData, String[] strData) {
        // No protocol is handled; every call returns at once.
        switch (protocol) {
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request callback, int index, int eventMask) {
        // Indices outside 0..97 are dropped. A valid registration immediately receives the current
        // slot value.
        if (index < 0 || index >= 98) {
            return;
        }
        ModuleCallbackList.sendInts(callback, index, CanBusState.slotValues[index]);
    }

    @Override
    public ModuleData queryState(int b, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }
}
