/*
 * Decodes climate, seat and fan frames by the sub-command byte at offset+1 into key events via
 * BusSender.sendKey, numbered parameters via CanbusFactory.sendParam, and AirControl setters. Mode
 * keys (0x21) are pressed and later released through the remembered tempIndex. Seat frames (0x22)
 * send as many step presses as the stored and new levels differ. onInit queues a display task and
 * schedules startTask, which posts tickTask with a countdown of 5. While ACC is on, tickTask sends
 * an MCU message chosen by CanConfig.lockState until the countdown runs out, and onRelease removes
 * all three.
 */
package app.canbus;

import android.os.SystemProperties;

import bus.BusSender;
import bus.CanbusState;
import app.canbus2.DisplayCommands;
import data.BusBuffer;
import data.CanResult;
import app.canbus.MessageSender;
import protocol.CanProtocol;
import state.AirControl;
import state.Coordinator;
import state.SourceState;

public class ClimateController3 extends BaseModule {

    /**
     * Last left seat level reached by key steps; compared with each new level to count steps, and
     * reset to 0 by a hi value of 0 and by startTask.
     */
    public int seatLevelLeft = 0;
    public int seatLevelRight = 0;
    public int fanLevel = 0;
    /**
     * Row of the last matched fanTable code; it is kept across frames, so a fan code with no row
     * sends the key of the previous match (row 0 before any match).
     */
    public int fanIndex;
    /**
     * Each row is {fan code from the frame, key to send}; the row for code 7 carries -1, which is
     * passed on unchanged.
     */
    public int[][] fanTable = {
        {1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18},
        {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 2}
    };
    public int modeValue = 0;
    /**
     * Row of the last pressed mode, used for the release; 255 after a release and 0 before any
     * press.
     */
    public int tempIndex;
    /**
     * Each row is {mode code, key}; codes 58, 59 and 68 have no row, and -1 keys are sent as they
     * are.
     */
    public int[][] modeTable = {
        {1, 0}, {2, 3}, {3, 4}, {4, 29}, {5, 38},
        {6, 6}, {7, 21}, {8, 53}, {9, 12}, {10, 40},
        {11, 41}, {12, 42}, {13, 43}, {14, 44}, {15, 45},
        {16, 16}, {17, 11}, {18, 58}, {19, 56}, {20, 2},
        {21, 39}, {22, 29}, {23, 34}, {24, 35}, {25, 32},
        {26, 33}, {27, 34}, {28, 33}, {29, 35}, {30, 32},
        {31, 53}, {32, 1}, {33, -1}, {34, -1}, {35, -1},
        {36, 54}, {37, 65}, {38, 54}, {39, 1}, {40, 18},
        {41, -1}, {42, 29}, {43, 5}, {44, 2}, {45, 54},
        {46, 10}, {47, 5}, {48, 18}, {49, 71}, {50, -1},
        {51, 24}, {52, 18}, {53, 26}, {54, -1}, {55, 55},
        {56, 1}, {57, 25}, {60, 66}, {61, -1}, {62, -1},
        {63, 13}, {64, 25}, {65, -1}, {66, 38}, {67, 64},
        {69, 7}, {70, 8}, {71, 74}, {72, 75}, {73, -1},
        {74, -1}, {75, 21}, {76, 18}, {77, 27}, {78, 28},
        {79, 56}, {80, 56}, {81, 63}, {82, -1}, {83, 12},
        {84, -1}, {85, -1}, {86, 22}, {87, 4}, {88, 3},
        {89, 4}, {90, 3}, {91, 4}, {92, 3}, {93, -1},
        {94, -1}, {95, -1}, {96, -1}, {97, 62}, {98, 15},
        {99, 10}
    };
    /**
     * Run counter for tickTask, set to 5 by startTask and again when tickTask stops.
     */
    public int countdown = 0;

    @Override
    public CanResult queryState(int key, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int key, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte subCmd = data[offset+1];
        if (subCmd == 0x21) {
            byte hi = data[offset+2];
            byte lo = data[offset+3];
            this.modeValue = hi & 0xff;
            int i = 0;

            // Find mode index
            for (; i < modeTable.length; i++) {
                if (modeValue == modeTable[i][0]) {
                    if (modeValue != 0) tempIndex = i;
                    break;
                }
            }

            // lo 1 presses the matched row's key, and an unmatched code sends nothing; lo 0
            // releases the remembered row; any other lo is ignored.
            if (lo == 1) {
                if (i < modeTable.length) BusSender.sendKey(modeTable[i][1], 0);
            } else if (lo == 0) {
                // After a release tempIndex is 255, so a second release sends nothing, but before
                // any press tempIndex is 0 and a release sends modeTable[0]'s key 0 with state 1.
                if (tempIndex < modeTable.length) BusSender.sendKey(modeTable[tempIndex][1], 1);
                tempIndex = 255;
            }
        } else if (subCmd == 0x22) {
            byte hi = data[offset+2];
            byte lo = data[offset+3];
            // hi 0 resets both sides, 1 steps the left level, 2 steps the right level, and any
            // other value is ignored.
            switch (hi) {
                case 0:
                    seatLevelLeft = 0;
                    seatLevelRight = 0;
                    break;
                case 1:
                    // Example: stored level 1 and lo 4 send three presses of key 7 and then one
                    // release of key 7; lowering uses key 8 in the same way.
                    if (lo != seatLevelLeft) {
                        if (lo > seatLevelLeft) {
                            for (int i = 0; i < lo - seatLevelLeft; i++) {
                                BusSender.sendKey(7, 0);
                            }
                            BusSender.sendKey(7, 1);
                        } else if (lo < seatLevelLeft) {
                            for (int i = 0; i < seatLevelLeft - lo; i++) {
                                BusSender.sendKey(8, 0);
                            }
                            BusSender.sendKey(8, 1);
                        }
                        seatLevelLeft = lo;
                    }
                    break;
                case 2:
                    // The right side raises with key 31 and lowers with key 30.
                    if (lo != seatLevelRight) {
                        if (lo > seatLevelRight) {
                            for (int i = 0; i < lo - seatLevelRight; i++) {
                                BusSender.sendKey(31, 0);
                            }
                            BusSender.sendKey(31, 1);
                        } else if (lo < seatLevelRight) {
                            for (int i = 0; i < seatLevelRight - lo; i++) {
                                BusSender.sendKey(30, 0);
                            }
                            BusSender.sendKey(30, 1);
                        }
                        seatLevelRight = lo;
                    }
                    break;
            }
        } else if (subCmd == 0x73) {
            // Reads offset+2 through offset+9, so a 0x73 frame must reach that far.
            int fanSpeed = data[offset+2] & 0xff;
            int fanMode = data[offset+3] & 0xff;
            int tempLeft = data[offset+4] & 0xff;
            int tempRight = data[offset+5] & 0xff;
            int acFlags = data[offset+6] & 0xff;
            int defroster = data[offset+7] & 0xff;
            int dualMode = data[offset+8] & 0xff;
            int curveDuration = data[offset+9] & 0xff;

            CanbusFactory.sendParam(10, (fanSpeed >> 6) & 0x1);
            // Bits 5 and 4 form a two-bit field, 0 to 3.
            CanbusFactory.sendParam(12, (fanSpeed >> 4) & 0x3);
            CanbusFactory.sendParam(13, (fanSpeed >> 3) & 0x1);
            CanbusFactory.sendParam(14, (fanSpeed >> 2) & 0x1);
            CanbusFactory.sendParam(15, (fanMode >> 7) & 0x1);
            CanbusFactory.sendParam(11, (fanMode >> 6) & 0x1);
            CanbusFactory.sendParam(16, (fanMode >> 5) & 0x1);
            CanbusFactory.sendParam(65, (fanMode >> 4) & 0x1);
            // Bits 3 and 2 go to parameter 30 and bits 1 and 0 to parameter 29, each 0 to 3.
            CanbusFactory.sendParam(30, (fanMode >> 2) & 0x3);
            CanbusFactory.sendParam(29, fanMode & 0x3);

            // When the property is true, left and right are swapped before both are mapped.
            boolean reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
            if (reversed) {
                int tmp = tempLeft;
                tempLeft = tempRight;
                tempRight = tmp;
            }

            // Temperatures
            if (tempLeft == 0) {
                CanbusFactory.sendParam(27, -1);
            } else if (tempLeft == 1) {
                CanbusFactory.sendParam(27, -2);
            } else if (tempLeft == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, tempLeft);
            }
            if (tempRight == 0) {
                CanbusFactory.sendParam(28, -1);
            } else if (tempRight == 1) {
                CanbusFactory.sendParam(28, -2);
            } else if (tempRight == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, tempRight);
            }

            CanbusFactory.sendParam(18, (acFlags >> 4) & 0x1);
            CanbusFactory.sendParam(19, (acFlags >> 5) & 0x1);
            CanbusFactory.sendParam(20, (acFlags >> 6) & 0x1);
            // Only the low four bits, 0 to 15.
            CanbusFactory.sendParam(21, acFlags & 0xf);

            CanbusFactory.sendParam(22, (defroster >> 4) & 0x1);
            CanbusFactory.sendParam(23, (defroster >> 5) & 0x1);
            CanbusFactory.sendParam(24, (defroster >> 6) & 0x1);
            CanbusFactory.sendParam(25, defroster & 0xf);

            // Auto off delay
            if ((dualMode & 0x80) == 0) {
                AirControl.setAutoOffDelay(0);
            } else {
                AirControl.setAutoOffDelay((dualMode & 0x7f) * 10 + 600);
            }

            // A nonzero reversetempcurve swaps which of bits 7 and 6 feeds parameters 1 and 2.
            if (CanConfig.reversetempcurve == 0) {
                CanbusFactory.sendParam(1, (curveDuration >> 7) & 0x1);
                CanbusFactory.sendParam(2, (curveDuration >> 6) & 0x1);
            } else {
                CanbusFactory.sendParam(1, (curveDuration >> 6) & 0x1);
                CanbusFactory.sendParam(2, (curveDuration >> 7) & 0x1);
            }
            CanbusFactory.sendParam(3, (curveDuration >> 5) & 0x1);
            CanbusFactory.sendParam(4, (curveDuration >> 4) & 0x1);
            CanbusFactory.sendParam(5, (curveDuration >> 3) & 0x1);
        } else if (subCmd == 0x72) {
            // offset+4 holds the fan code and offset+6 and offset+7 the steering pair, and the
            // method reads up to offset+15, so a 0x72 frame must reach that far.
            byte act = data[offset+4];
            byte s1 = data[offset+6];
            byte s2 = data[offset+7];

            CanbusFactory.sendSteerAnglePair(s1 & 0xff, s2 & 0xff, 140);

            this.fanLevel = act & 0xff;
            int i = 0;
            for (; i < fanTable.length; i++) {
                if (fanLevel == fanTable[i][0]) {
                    if (fanLevel != 0) {
                        this.fanIndex = i;
                    }
                    break;
                }
            }
            // Each match sends a press and its release at once; fanLevel 0 sends nothing.
            if (fanLevel != 0 && fanIndex < fanTable.length) {
                BusSender.sendKey(fanTable[fanIndex][1], 0);
                BusSender.sendKey(fanTable[fanIndex][1], 1);
            }

            // Each raw byte 0 to 255 divided by 25 gives 0 to 10, for example 130 becomes 5.
            AirControl.setFanLevel((data[offset+8] & 0xff) / 25);
            AirControl.setAirFlow((data[offset+9] & 0xff) / 25);
            AirControl.setRearLevel((data[offset+10] & 0xff) / 25);
            AirControl.setTemperature((data[offset+11] & 0xff) / 25);

            int l1 = data[offset+12] & 0xff;
            int l2 = data[offset+13] & 0xff;
            int l3 = data[offset+14] & 0xff;
            int l4 = data[offset+15] & 0xff;
            int c1 = l1 / 25;
            int c2 = l2 / 25;
            int c3 = l3 / 25;
            int c4 = l4 / 25;

            // All four bytes at 255 set sync 0; otherwise a change in any quantized zone level
            // since the last frame sets sync 1 and posts the pending task with mode 4, but only
            // when SourceState.mode is 0.
            if (l1 == 255 && l2 == 255 && l3 == 255 && l4 == 255) {
                AirControl.setSyncState(0);
            } else if (CanbusState.prevLevel1 != c1 || CanbusState.prevLevel2 != c2
                    || CanbusState.prevLevel3 != c3 || CanbusState.prevLevel4 != c4) {
                if (SourceState.mode == 0) {
                    AirControl.setSyncState(1);
                    CanbusState.pendingMode = 4;
                    BusSender.post(CanbusState.pendingTask);
                }
            }
            // Stored after the comparison on every frame, including an all-255 frame (each level
            // 10), so the next frame compares against this one.
            CanbusState.prevLevel1 = c1;
            CanbusState.prevLevel2 = c2;
            CanbusState.prevLevel3 = c3;
            CanbusState.prevLevel4 = c4;

            AirControl.setZone1Level(c1);
            AirControl.setZone2Level(c2);
            AirControl.setZone3Level(c3);
            AirControl.setZone4Level(c4);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int key, int mask) {
        // Only keys 0 to 97 get a reply.
        if (key >= 0 && key < 98) {
            CanProtocol.sendInts(buffer, key, CanConfig.slotValues[key]);
        }
    }

    @Override
    public void onInit() {
        settings.pending = null;
        settings.mode = 1;
        settings.enabled = 1;
        settings.visible = 1;
        settings.flags = 0;
        // The display time task, startTask and tickTask registered here are each removed again in
        // onRelease.
        CanbusFactory.addToQueueJ(DisplayCommands.timeTask);
        Coordinator.eventBus.schedule(startTask, 1);
    }

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.post(tickTask);
            countdown = 5;
            // Zeroing the seat levels makes the next seat frame count its steps from level 0.
            seatLevelLeft = 0;
            seatLevelRight = 0;
        }
    };
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            ClimateController3 controller = ClimateController3.this;
            // Pre-decrement: starting at 5, the runs that see 4, 3, 2 and 1 may send, and the run
            // that reaches 0 cancels the task and restores 5.
            if (--controller.countdown > 0) {
                if (SourceState.accOn == 1) {
                    // lockState 14 to 21 maps to the fourth argument 1 to 8 (lockState minus 13);
                    // any other state sends nothing.
                    switch (CanConfig.lockState) {
                        case 14:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 1, 0x15);
                            break;
                        case 15:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 2, 0x15);
                            break;
                        case 16:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 3, 0x15);
                            break;
                        case 17:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 4, 0x15);
                            break;
                        case 18:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 5, 0x15);
                            break;
                        case 19:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 6, 0x15);
                            break;
                        case 20:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 7, 0x15);
                            break;
                        case 21:
                            MessageSender.sendMcuData(0xe3, 2, 0x24, 8, 0x15);
                            break;
                    }                        
                }
            } else {
                BusSender.cancel(controller.tickTask);
                controller.countdown = 5;
            }
        }
    };

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(DisplayCommands.timeTask);
        Coordinator.eventBus.unschedule(startTask);
        BusSender.cancel(tickTask);
    }
}
