/*
 * Handles frames whose type is the byte at offset + 1. One frame type presses and releases keys
 * through levelMap and then feeds a level into applyLevel. Another unpacks climate flags and
 * temperatures into numbered parameters via CanbusFactory.sendParam. applyLevel compares each new
 * level with previousLevel and turns any change into a single stepUp or stepDown on the air
 * control. registerCallbackWithMask answers a request with the stored slot value for the given
 * index.
 */
package app.canbus;

import android.os.SystemProperties;

public class ClimateCanHandler extends BaseModule {

    public int level;
    /**
     * Rows map an incoming code to a key code for sendKey; more than one code can map to the same
     * key.
     */
    public int[][] levelMap = {
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 4},
            new int[]{4, 3},
            new int[]{7, 2},
            new int[]{9, 18},
            new int[]{10, 26},
            new int[]{17, 40},
            new int[]{18, 41},
            new int[]{19, 42},
            new int[]{20, 43},
            new int[]{21, 44},
            new int[]{22, 45},
            new int[]{32, 1},
            new int[]{33, 28},
            new int[]{34, 27},
            new int[]{37, 21},
            new int[]{38, 55},
            new int[]{39, 12},
            new int[]{40, 2},
            new int[]{43, 39},
            new int[]{44, 55},
            new int[]{45, 38},
            new int[]{46, 11}
    };
    public int inputValue = 0;
    public int savedIndex;
    /**
     * Last level seen by applyLevel; it starts at 0, so the first nonzero level counts as an
     * upward step.
     */
    public int previousLevel;

    @Override
    public void onInit() {
        // Only fills the inherited settings fields; no bus work is started here.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.launchMode = 0;
        settings.priority = 1;
        settings.flags = 0;
        settings.autoStart = 0;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // The frame type is read from offset + 1, not from offset.
        switch (frame[offset + 1]) {
            case 34: {
                if (CanBusState.isEnabled()) {
                    inputValue = frame[offset + 2] & 0xFF;

                    int index;
                    for (index = 0; index < levelMap.length; ++index) {
                        if (inputValue == levelMap[index][0]) {
                            if (inputValue != 0) {
                                savedIndex = index;
                            }
                            break;
                        }
                    }

                    // A nonzero matched code presses its key (argument 0); a zero code releases
                    // the key remembered in savedIndex (argument 1) and then clears it to 255.
                    if (inputValue != 0) {
                        if (index < levelMap.length) {
                            CanCommands.BusSender.sendKey(levelMap[index][1], 0);
                        }
                    } else {
                        if (savedIndex < levelMap.length && savedIndex != 255) {
                            CanCommands.BusSender.sendKey(levelMap[savedIndex][1], 1);
                        }

                        savedIndex = 255;
                    }

                    // The second data byte goes to applyLevel on every such frame, even when the
                    // key code has no match.
                    int newLevel = frame[offset + 3] & 0xFF;
                    applyLevel(newLevel);
                }
                break;
            }
            // This frame type is decoded whether or not the bus state is enabled.
            case 115: {
                // Handle climate data
                byte byte2 = frame[offset + 2];
                byte byte3 = frame[offset + 3];
                byte byte6 = frame[offset + 6];
                byte byte7 = frame[offset + 7];

                // Extract climate parameters
                CanbusFactory.sendParam(10, (byte2 >> 6) & 0x1);
                CanbusFactory.sendParam(12, (byte2 >> 4) & 0x3);
                CanbusFactory.sendParam(11, (byte3 >> 6) & 0x1);
                CanbusFactory.sendParam(16, (byte3 >> 5) & 0x1);
                CanbusFactory.sendParam(65, (byte3 >> 4) & 0x1);

                // Left and right temperature bytes are swapped when persist.fyt.reversetemp is set
                byte tempLeftByte = frame[offset + 4];
                byte tempRightByte = frame[offset + 5];
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeftByte = frame[offset + 5];
                    tempRightByte = frame[offset + 4];
                }

                // The values 0, 1 and 255 become the markers -1, -2 and -3; other bytes map to 18
                // plus 2 per step above 2, so 5 gives 24.
                int tempLeft = tempLeftByte & 0xFF;
                if (tempLeft == 0) {
                    CanbusFactory.sendParam(27, -1);
                } else if (tempLeft == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempLeft == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, 18 + ((tempLeft - 2) * 2));
                }

                int tempRight = tempRightByte & 0xFF;
                if (tempRight == 0) {
                    CanbusFactory.sendParam(28, -1);
                } else if (tempRight == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else if (tempRight == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, 18 + ((tempRight - 2) * 2));
                }

                // Bits 6, 5 and 4 each become a separate flag and the low nibble a 0-15 value;
                // masking after the shift removes any sign extension from the signed byte.
                CanbusFactory.sendParam(20, (byte6 >> 6) & 0x1);
                CanbusFactory.sendParam(19, (byte6 >> 5) & 0x1);
                CanbusFactory.sendParam(18, (byte6 >> 4) & 0x1);
                CanbusFactory.sendParam(21, byte6 & 0xF);

                CanbusFactory.sendParam(24, (byte7 >> 6) & 0x1);
                CanbusFactory.sendParam(23, (byte7 >> 5) & 0x1);
                CanbusFactory.sendParam(22, (byte7 >> 4) & 0x1);
                CanbusFactory.sendParam(25, byte7 & 0xF);
                break;
            }
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int type, int[] params, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int type, int[] params, float[] values, String[] strings) { }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer request, int arg2, int arg3) {
        // Indices outside 0-97 are rejected before CanBusState.slotValues is read.
        if (arg2 < 0 || arg2 >= 98) {
            return;
        }
        ServiceHub.CanProtocol.sendInts(request, arg2, CanBusState.slotValues[arg2]);
    }

    @Override
    public void onRelease() { }

    /**
     * 1 requests a stepUp, 2 a stepDown and 0 nothing. The initial 0xFF matches neither, so
     * nothing steps until a level change is seen.
     */
    public int pendingAction = 0xFF;

    public void applyLevel(int newLevel) {
        level = newLevel;

        // Derive step direction from the change, treating 0 <-> 255 as wrap-around
        if (previousLevel != level) {
            // One call gives at most one step: a change from 10 to 12 gives a single stepUp. A
            // change from 0 to 255 counts as a step down, and 255 to 0 as a step up.
            if ((previousLevel == 0) && (level == 255)) {
                pendingAction = 2;} else
            if ((previousLevel == 255) && (level == 0)) {
                pendingAction = 1;} else
            if (previousLevel < level) {
                pendingAction = 1;} else
            if (previousLevel > level) {
                pendingAction = 2;}

            previousLevel = level;
        }

        // pendingAction drops to 0 after acting, so a repeated identical level causes no further
        // step.
        if (pendingAction == 1) {
            AppContext.AirControl.stepUp();
            pendingAction = 0;} else

        if (pendingAction == 2) {
            AppContext.AirControl.stepDown();
            pendingAction = 0;
        }
    }

}
