package app.canbus;

import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;

/**
 * CAN bus handler for steering wheel keys, rear radar levels and steering angle.
 */
public class CanbusSteeringControl extends BaseModule {

    // Pairs of {CAN key code, system key code}
    public int[][] KeyCanKeyTable = new int[][]{
        {1, 0},
        {2, 9},
        {3, 34},
        {4, 35},
        {7, 29},
        {16, 13},
        {17, 13},
        {18, 39},
        {19, 39},
        {20, 7},
        {21, 8},
        {22, 12},
        {23, 3},
        {24, 4},
        {33, 18},
        {48, 18},
        {49, 26},
        {51, 18},
        {65, 6},
        {66, 11},
        {67, 40},
        {68, 41},
        {69, 42},
        {70, 43},
        {71, 44},
        {72, 45},
        {73, 21},
        {74, 38},
        {76, 1}
    };

    /**
     * Holds the code from the last frame. lastIndex persists across frames so a release can name
     * the key that was pressed.
     */
    public int lastValue = 0;
    public int lastIndex;

    /**
     * This module has no startup configuration.
     */
    @Override
    public void onInit() {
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

            // Rear radar
            case 50:
                if (CanBusState.isEnabled()) {
                    // The raw value is doubled, so 3 becomes 6.
                    HandlerMain.radarRl(scaleValue(data[offset + 2] & 255));
                    HandlerMain.radarRml(scaleValue(data[offset + 3] & 255));
                    HandlerMain.radarRmr(scaleValue(data[offset + 4] & 255));
                    HandlerMain.radarRr(scaleValue(data[offset + 5] & 255));
                }
                return;

            // Steering wheel keys
            case 2:
                if (CanBusState.isEnabled()) {
                    int keyValue = data[offset + 2] & 255;
                    int keyState = data[offset + 3] & 255;

                    lastValue = keyValue;
                    int i = 0;
                    while (i < KeyCanKeyTable.length) {
                        if (lastValue == KeyCanKeyTable[i][0]) {
                            if (lastValue != 0) {
                                lastIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // A nonzero state is a press. Codes missing from the table send nothing.
                    if (keyState != 0) {
                        if (i < KeyCanKeyTable.length) {
                            CanbusKeys.sendKey(KeyCanKeyTable[i][1], 0);
                        }
                        return;
                    }
                    // A release sends key-up for the last recognised code, even when this frame's
                    // code is unknown. Before any match, lastIndex is 0 and the first entry is
                    // used.
                    if (i <= KeyCanKeyTable.length) {
                        CanbusKeys.sendKey(KeyCanKeyTable[lastIndex][1], 1);
                    }
                }
                return;

            // Steering angle
            case 54:
                if (CanBusState.isEnabled() && CanBusState.isEnabled()) {
                    // Bit 7 is the direction and bits 0-6 are the magnitude times 10 around a
                    // centre of 1000. For example, 0x85 gives 950 and 0x05 gives 1050.
                    HandlerMain.tempOut(((data[offset + 2] & 255) & 128) != 0 ? 1000 - (((data[offset + 2] & 255) & 127) * 10) : 1000 + (((data[offset + 2] & 255) & 127) * 10));
                }
                return;
        }
    }

    /**
     * Handles output values to be sent to the vehicle via CANBus.
     */
    @Override
    public void cmd(int protocol, int[] intData, float[] floatData, String[] strData) {
        switch (protocol) {
            default:
                return;
        }
    }

    /**
     * Scales a raw radar value by 10/5.
     */
    public final int scaleValue(int val) {
        // Integer arithmetic, so the result equals val * 2. For example, 7 becomes 14.
        return (val * 10) / 5;
    }

    @Override
    public void register(IModuleCallback callback, int index, int eventMask) {
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
