/*
 * Decodes incoming CAN frames by the byte after the offset. A mode frame reports a driving-mode
 * parameter, a key frame turns a raw key code into a press or release, and a name frame sets the
 * display name. Press and release are paired through the remembered row index, so a release frame
 * only acts after a matching press.
 */
package app.canbus;

import bus.BusBuffer;
import bus.CanResult;
import keys.BusSender;

public class DisplayModeScreen extends BaseModule {
    public static int currentMode;
    public static int lastMode;
    public int idleValue = 255;
    /**
     * 255 means no key is held, and it is the value the release path checks for.
     */
    public int lastIndex = 255;
    public int keyCode;
    /**
     * Column 0 holds the incoming key code and column 1 the key sent out; lookup is linear, first
     * match wins.
     */
    public int[][] primaryCodes = {
        {1, 7},
        {2, 8},
        {3, 12},
        {4, -1},
        {5, 18},
        {6, 26},
        {7, -1},
        {10, 2},
        {11, -1},
        {12, -1},
        {13, 4},
        {14, 3},
    };

    public static void applyMode(int mode) {
        currentMode = mode;
        // Mode 2 gives true, so parameter 1015 is sent as 1 when the previous mode differed.
        boolean newDrivingMode = mode == 1 || mode == 2;
        // only report when the mode actually changed
        if (lastMode != currentMode) {
            if (newDrivingMode) {
                CanbusFactory.sendParam(1015, 1);
            } else {
                CanbusFactory.sendParam(1015, 0);
            }
        }
        // Updated on every call, so repeating the same mode sends nothing.
        lastMode = currentMode;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void sendValues(int index, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
    }

    @Override
    public CanResult queryState(int index, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Case labels are signed byte values because the array holds signed bytes.
        switch (data[offset + 1]) {
            case (byte) -79:
                if (CanBusState.isEnabled()) {
                    applyMode(data[offset + 2] & 255);
                }
                return;
            case (byte) 114:
                if (CanBusState.isEnabled()) {
                    this.keyCode = data[offset + 4] & 255;
                    int i = 0;
                    // For key code 13 the loop stops at i=10, stores it and sends 4 with state 0;
                    // an unmatched code leaves i equal to the length and sends nothing.
                    while (i < this.primaryCodes.length) {
                        if (this.keyCode != this.primaryCodes[i][0]) {
                            i++;
                        } else {
                            if (this.keyCode != 0) {
                                this.lastIndex = i;
                            }
                            break;
                        }
                    }
                    if (this.keyCode != 0) {
                        if (i < this.primaryCodes.length) {
                            BusSender.sendKey(this.primaryCodes[i][1], 0);
                        }
                    } else {
                        // A zero code is a release: the remembered key is sent with state 1, then
                        // cleared so a second release does nothing.
                        if (this.lastIndex < this.primaryCodes.length && this.lastIndex != 255) {
                            BusSender.sendKey(this.primaryCodes[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                    }
                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 7], data[offset + 6], false, 7800);
                    return;
                }
                return;
            case (byte) -16:
                // Text starts two bytes past the offset; a length under 2 makes the String
                // constructor throw.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
    }
}
