/*
 * Decodes three frame types, each only while the bus is enabled, and ignores every other command.
 * Frame 1 turns a code into key press and release events through levelMap, with matchedIndex
 * remembering the held key until release. Frame 4 sends four rear levels through CanbusState
 * conversions to AirControl. Frame 17 turns a signed byte into a steering angle around 1000.
 */
package app.canbus;

import appcontext.AirControl;
import bus.BusBuffer;
import bus.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;

/**
 * Byte layout:
 * 0: cmd
 * 2: payload start
 */
public class PanelKeyMapHandler extends BaseModule {
    /**
     * Index into levelMap of the held key; 255 means none. It starts at 0 until the first release.
     */
    public int matchedIndex;
    public int level = 0;
    /**
     * Pairs of {incoming code, key code}. Several codes share a key code, and codes 240 and 241
     * can match because the code byte is masked to 0 to 255.
     */
    public int[][] levelMap = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {14, 34}, {15, 35}, {16, 32}, {17, 33},
            {18, 29}, {19, 12}, {32, 49}, {33, 40}, {34, 41}, {35, 42}, {36, 43}, {37, 44},
            {38, 45}, {39, 46}, {40, 47}, {41, 48}, {42, 50}, {43, 51}, {52, 24}, {53, 22},
            {54, 53}, {55, 9}, {56, 38}, {57, 18}, {61, 56}, {63, 0}, {72, 29}, {73, 32},
            {74, 33}, {75, 34}, {76, 35}, {82, 18}, {83, 26}, {84, 11}, {87, 58}, {89, 2},
            {90, 12}, {91, 58}, {240, 7}, {241, 8}
    };

    @Override
    public void sendValues(int mode, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void onInit() {

    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 1:
                if (!CanBusState.isEnabled()) break;
                this.level = (data[offset + 2] & 255);
                int index = 0;
                while (index < levelMap.length && this.level != levelMap[index][0]) {
                    index++;
                }
                if (index < levelMap.length && level != 0) this.matchedIndex = index;
                // A nonzero byte 3 presses the found key; zero releases the remembered key and
                // clears matchedIndex to 255.
                if ((data[offset + 3] & 255) != 0) {
                    if (index < levelMap.length) {
                        BusSender.sendKey(levelMap[index][1], 0);
                    }
                } else {
                    if (this.matchedIndex < levelMap.length && this.matchedIndex != 255) {
                        BusSender.sendKey(levelMap[this.matchedIndex][1], 1);
                    }

                    this.matchedIndex = 255;
                }
                break;
            case 4:
                if (!CanBusState.isEnabled()) break;
                AirControl.setRearLeft(CanbusState.toCornerLevel(data[offset + 2]) & 255);
                AirControl.setRearLeftCenter(CanbusState.toCenterLevel(data[offset + 3]) & 255);
                AirControl.setRearRightCenter(CanbusState.toCenterLevel(data[offset + 4]) & 255);
                AirControl.setRearRight(CanbusState.toCornerLevel(data[offset + 5]) & 255);
                break;
            case 17:
                if (!CanBusState.isEnabled()) break;
                int i = data[offset + 2];
                // The byte is sign-extended, so bit 7 marks a negative angle.
                int negative = ((i & 128) != 0) ? 1 : 0;
                if (i == 128) i = 0;
                if (negative != 0) {
                    // The negative angle's size is recovered by two's complement, then scaled by
                    // 10 and subtracted from 1000. Example: 0xF6 gives 246, then 10, then 100, so
                    // the angle is 900. A positive 0x0A gives 1100.
                    negative = (~(i & 255) + 1 & 255) * 10;
                    AirControl.setSteeringAngle(1000 - negative);
                } else {
                    AirControl.setSteeringAngle((i & 255) * 10 + 1000);
                }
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

    }
}
