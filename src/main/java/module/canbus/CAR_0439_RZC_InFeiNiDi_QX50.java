/*
 * Decodes frames by command byte and passes the results on as params, radar levels, steering
 * angles, a display name and key events. parseFrame reads payloads from offset + 2 and keeps state
 * across frames. dataIndex and keyIndex pair a key press with its later release, and suppressed
 * lets frame 125 subframe 8 take over the steering angle from frame 48. onInit registers
 * delayedStart for ACC-on and lightUpdater on queue J. Each ACC-on posts tickRunnable, which
 * counts countdown down through four sends and then cancels itself, and onRelease undoes all
 * three.
 */
package module.canbus;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus.CanCommands;
import app.canbus2.CanbusState;
import app.canbus2.BusSender;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;

import android.os.SystemProperties;

/**
 * Decodes frames from the car bus by their command byte and republishes the values through
 * CanbusFactory.sendParam slots. It also turns key frames into system key events and sends
 * periodic state commands back on the bus.
 */
public class CAR_0439_RZC_InFeiNiDi_QX50 extends BaseModule {
    /**
     * Row of modeMap for the last recognised frame 32 press, or 255 when none is held.
     */
    public int dataIndex = 255;
    /**
     * Row of keyMap for the last recognised frame 36 press, or 255 when none is held.
     */
    public int keyIndex = 255;
    /**
     * Unsigned key code of the latest frame 32.
     */
    public int code = 0;
    // Pairs of {bus key code, system key code} for frame 32
    public int[][] modeMap = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {7, 2},
            {9, 18},
            {10, 26},
            {18, 13},
            {21, 6},
            {22, 29}
    };
    /**
     * Unsigned key code of the latest frame 36.
     */
    public int keyCode = 0;
    // Pairs of {bus key code, system key code} for frame 36
    public int[][] keyMap = {
            {1, 0},
            {2, 7},
            {3, 8},
            {4, 1},
            {5, 64},
            {6, 28},
            {7, 27},
            {8, 38},
            {9, 33},
            {10, 32},
            {11, 40},
            {12, 41},
            {13, 42},
            {14, 43},
            {15, 44},
            {16, 45},
            {64, 53},
            {65, 1},
            {66, 64},
            {67, 29},
            {68, 25},
            {69, 1},
            {70, 31},
            {71, 1},
            {72, 30},
            {73, 15},
            {74, 72},
            {75, 58},
            {76, 14},
            {77, 55},
            {78, 71},
            {79, 13},
            {80, 54},
            {81, 11},
            {82, 1},
            {83, 24},
            {84, 53},
            {85, 65},
            {86, 63},
            {87, 18},
            {88, 54},
            {89, 21},
            {90, 12},
            {91, -1},
            {92, 78},
            {93, 15},
            {94, 63},
            {95, 62},
            {96, 34},
            {97, 34},
            {98, 33},
            {99, 33},
            {100, 35},
            {101, 35},
            {102, 32},
            {103, 32},
            {112, 29},
            {113, 6},
            {114, 1},
            {115, 9},
            {116, 31},
            {117, 30}
    };
    // Set once the steering angle arrives in frame 125; frame 48 angles are then ignored
    public boolean suppressed = false;
    /**
     * Runs from queue J after onInit until onRelease removes it. Each run reads lastSource afresh.
     */
    public Runnable lightUpdater = new Runnable() {
        @Override
        public void run() {
            // This chooses the command values for the current source. Sources not listed send only
            // the -18/88 command, with value 0.
            switch (CanBusState.lastSource) {
                // Two of the listed sources also send the -125 command with 47 and a final 0 or 1.
                case 6750662:
                    ToolkitDev.writeMcu(227, -18, 2, 88, 1);
                    ToolkitDev.writeMcu(227, -125, 2, 47, 0);
                    break;
                case 6816198:
                    ToolkitDev.writeMcu(227, -18, 2, 88, 1);
                    ToolkitDev.writeMcu(227, -125, 2, 47, 1);
                    break;
                case 10355142:
                    ToolkitDev.writeMcu(227, -18, 2, 88, 2);
                    break;
                default:
                    ToolkitDev.writeMcu(227, -18, 2, 88, 0);
                    break;
            }
        }
    };

    /**
     * Returns this instance's own tickRunnable, so postTask and cancelTask both receive the same
     * object.
     */
    public static Runnable getTickRunnable(CAR_0439_RZC_InFeiNiDi_QX50 panel) {
        return panel.tickRunnable;
    }

    @Override
    public void onInit() {
        // Every init resets these settings before carVariant is chosen from lastSource.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airMode = 1;
        this.settings.doorMode = 1;
        this.settings.radarMode = 0;
        this.settings.keyMode = 1;
        this.settings.extraMode = 0;
        this.settings.carVariant = 0;
        // Only these sources get carVariant 2, and all others keep 0.
        switch (CanBusState.lastSource) {
            case 8389062:
            case 8782279:
            case 10224070:
            case 10289606:
            case 10355142:
                this.settings.carVariant = 2;
                break;
        }
        // delayedStart runs on each ACC-on notification with argument 1. onRelease removes it.
        EventMain.NE_ACC_ON.addNotify(this.delayedStart, 1);
        CanbusFactory.addToQueueJ(this.lightUpdater);
    }

    /**
     * With a start of 5, the ticks at counts 4, 3, 2 and 1 send commands. The fifth tick cancels
     * the task and restores 5.
     */
    public byte countdown = 5;
    public Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            CanCommands.BusSender.postTask(CAR_0439_RZC_InFeiNiDi_QX50.getTickRunnable(CAR_0439_RZC_InFeiNiDi_QX50.this));
            // Resetting here means each event restarts the full sequence of four sends, even if a
            // run is already under way.
            CAR_0439_RZC_InFeiNiDi_QX50.this.countdown = (byte) 5;
        }
    };
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The decrement uses byte arithmetic and is stored before the test, so 5 becomes 4, 3,
            // 2 and 1, and finally 0, which cancels.
            byte remaining = (byte) (CAR_0439_RZC_InFeiNiDi_QX50.this.countdown - 1);
            CAR_0439_RZC_InFeiNiDi_QX50.this.countdown = remaining;
            // The comparison is signed, so a countdown of 0 when a tick runs gives -1 and also
            // takes the cancel path.
            if (remaining > 0) {
                // This is sent on every counting tick. When ACC is on, command 131 with 0, 1
                // follows.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 131, 2, 0, 1);
                    return;
                }
                return;
            }
            // Cancels through the same object that delayedStart posted, then restores 5 so the
            // next ACC-on starts a full run.
            CanCommands.BusSender.cancelTask(CAR_0439_RZC_InFeiNiDi_QX50.getTickRunnable(CAR_0439_RZC_InFeiNiDi_QX50.this));
            CAR_0439_RZC_InFeiNiDi_QX50.this.countdown = (byte) 5;
        }
    };

    @Override
    public void cmd(int updateCode, int[] ints, float[] floats, String[] strings) {
        // Update codes not listed send nothing.
        switch (updateCode) {
            case 0:
                // Case 0 assumes ints holds at least five values, and cases 1 and 2 need two. Only
                // 1003 checks ints, and it sends a fixed command whatever the values are.
                ToolkitDev.writeMcu(227, 225, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                break;
            case 1003:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, -57, 1, 1);
                    break;
                }
                break;
        }
    }


    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The byte at offset is the command and offset+1 is never read, so most payloads start at
        // offset+2. No frame length is checked before indexing, so a short frame throws
        // ArrayIndexOutOfBoundsException.
        byte cmd = data[offset];
        // Commands not listed below fall out of the switch and do nothing.
        switch (cmd) {
            case -109:
                // -109 is the signed byte 0x93. Params 124 to 127 and 130 are passed without
                // masking, so raw values of 128 or more arrive negative.
                CanbusFactory.sendParam(123, data[2 + offset] & 255);
                CanbusFactory.sendParam(124, data[3 + offset]);
                CanbusFactory.sendParam(125, data[4 + offset]);
                CanbusFactory.sendParam(126, data[5 + offset]);
                CanbusFactory.sendParam(127, data[6 + offset]);
                CanbusFactory.sendParam(128, data[7 + offset] & 255);
                CanbusFactory.sendParam(129, data[8 + offset] & 255);
                CanbusFactory.sendParam(130, data[9 + offset]);
                CanbusFactory.sendParam(131, data[10 + offset] & 255);
                CanbusFactory.sendParam(132, data[11 + offset] & 255);
                CanbusFactory.sendParam(133, data[12 + offset] & 255);
                break;

            case 32: {
                byte pressedCode = data[2 + offset];
                byte keyState = data[3 + offset];
                int index = 0;
                // Stored unsigned, so the search compares values from 0 to 255.
                this.code = pressedCode & 255;
                int[][] table = this.modeMap;
                while (index < table.length) {
                    if (this.code == table[index][0]) {
                        if (this.code != 0) {
                            this.dataIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Example: code 9 with state 1 finds row 5 and presses key 18. A later frame with
                // code 0 and state 0 finds no row, keeps dataIndex at 5 and releases key 18.
                int state = keyState & 255;
                if (state == 1) {
                    // An unknown code leaves index equal to table.length, so the press is dropped.
                    if (index < table.length) {
                        CanCommands.BusSender.sendKey(table[index][1], 0);
                    }
                } else if (state == 0) {
                    // A release uses the index remembered from the last recognised press, not the
                    // code in the release frame. It then stores 255 for none held, so a second
                    // release sends nothing. dataIndex starts at 255, so a release seen before any
                    // press releases nothing. Key states other than 0 and 1 are ignored.
                    int releaseIndex = this.dataIndex;
                    if (releaseIndex < table.length && releaseIndex != 255) {
                        CanCommands.BusSender.sendKey(table[releaseIndex][1], 1);
                    }
                    this.dataIndex = 255;
                }
                break;
            }

            case 125: {
                // Masked to 0 to 255. Subframes other than 1, 3 and 8 do nothing.
                int subCommand = data[offset + 2] & 0xff;
                if (subCommand == 1) {
                    // Bits 3 and 4 of this byte are the first two arguments to whichever sender
                    // the property selects, and the third argument is 0.
                    int lightIndex = offset + 3;
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        Type1Xp1Data.CanbusRightAndLeft360View((data[lightIndex] >> 3) & 1, (data[lightIndex] >> 4) & 1, 0);
                    } else {
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[lightIndex] >> 3) & 1, (data[lightIndex] >> 4) & 1, 0);
                    }
                } else if (subCommand == 3) {
                    // This is a little-endian 16-bit value, and the integer division by 100
                    // truncates. Example: 0x10 at offset+3 and 0x27 at offset+4 give 10000, which
                    // is sent as 100.
                    int rawValue = ((data[offset + 4] << 8) & 0xff00) | (data[offset + 3] & 0xff);
                    CanbusFactory.sendParam(1031, rawValue / 100);
                    // The same scaled value is pushed as {1, value} under code 1049 to the
                    // callbacks in CanBusState.widgetSlots.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, rawValue / 100}, null, null);
                } else if (subCommand == 8) {
                    // Takes byte offset+3 and then offset+4 with true and 540. Frame 48 instead
                    // calls sendSteerAngleMagnitude15 with false and 540.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                    // Once set, frame 48 angles are dropped for the life of this object, because
                    // nothing in this class clears the flag.
                    this.suppressed = true;
                }
                break;
            }
            case 127: {
                // This takes the length - 2 bytes that follow the command and the unread second
                // byte, decoded with the platform default charset. The length must therefore count
                // those two leading bytes.
                String newName = new String(data, 2 + offset, length - 2);
                // For example, length 10 yields an eight-byte name from offset + 2 to offset + 9.
                CanbusFactory.setDisplayName(newName);
                break;
            }

            case 33: {
                byte flags = data[2 + offset];
                byte modes = data[3 + offset];
                byte level = data[4 + offset];
                byte leftTemp = data[5 + offset];
                byte rightTemp = data[6 + offset];
                // For example, flags 0xA5 sends 1 to 72, 0 to 11, 2 to 12 (from bits 5 and 4), 0
                // to 13, 1 to 14, 0 to 16 and 1 to 33.
                CanbusFactory.sendParam(72, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 4) & 3);
                CanbusFactory.sendParam(13, (flags >> 3) & 1);
                CanbusFactory.sendParam(14, (flags >> 2) & 1);
                CanbusFactory.sendParam(16, (flags >> 1) & 1);
                if ((flags & 1) == 1) {
                    CanbusFactory.sendParam(33, 1);
                } else {
                    CanbusFactory.sendParam(33, 0);
                }
                // The low nibble drives the four mode flags and is also sent raw as 77. Values
                // outside 1 to 5 clear all four flags.
                switch (modes & 15) {
                    case 1:
                        CanbusFactory.sendParam(65, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(65, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(65, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 4:
                        CanbusFactory.sendParam(65, 1);
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(65, 1);
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    default:
                        CanbusFactory.sendParam(65, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                }
                // For example, modes 0x23 has low nibble 3, so 65, 18 and 19 get 0, 20 gets 1 and
                // 77 gets 3. The high nibble 2 then sets 23 and 24 to 1, 22 to 0 and 87 to 2.
                CanbusFactory.sendParam(77, modes & 15);
                // The high nibble works the same way for params 22 to 24 and is sent raw as 87.
                switch ((modes >> 4) & 15) {
                    case 1:
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 1);
                        break;
                    case 4:
                        CanbusFactory.sendParam(22, 1);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(22, 1);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 0);
                        break;
                    default:
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 0);
                        break;
                }
                CanbusFactory.sendParam(87, (modes >> 4) & 15);
                // level is masked, so it is sent as 0 to 255.
                CanbusFactory.sendParam(21, level & 255);
                // The swap happens before the range checks, so params 27 and 28 follow the swapped
                // sides.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[6 + offset];
                    rightTemp = data[5 + offset];
                }
                // These are compared as signed bytes, so raw values 128 to 255 are negative and
                // report -2. Values 33 to 63 pass through unchanged, and 64 to 127 report -3.
                if (leftTemp <= 32) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp >= 64) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTemp & 255);
                }
                if (rightTemp <= 32) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp >= 64) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp & 255);
                }
                int[] bitValue = new int[1];
                // Bit 2 of byte offset+7 goes to param 80 through the array form of sendParam.
                bitValue[0] = (data[7 + offset] >> 2) & 1;
                CanbusFactory.sendParam(80, bitValue);
                // This tests bit 1 only.
                if ((data[7 + offset] & 3) >> 1 == 1) {
                    CanbusFactory.sendParam(43, 1);
                } else {
                    CanbusFactory.sendParam(43, 0);
                }
                // Bit 0 of byte offset+7. Bits 3 to 7 of this byte are not read.
                if (((data[offset + 7] & 1) >> 0) == 1) {
                    CanbusFactory.sendParam(67, 1);
                } else {
                    CanbusFactory.sendParam(67, 0);
                }
                // The high nibble selects one of params 46, 47 and 49 or a pair of them. Values
                // outside 1 to 4 clear all three.
                switch ((data[8 + offset] >> 4) & 15) {
                    case 1:
                        CanbusFactory.sendParam(46, 1);
                        CanbusFactory.sendParam(47, 0);
                        CanbusFactory.sendParam(49, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(46, 1);
                        CanbusFactory.sendParam(47, 1);
                        CanbusFactory.sendParam(49, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(47, 1);
                        CanbusFactory.sendParam(49, 0);
                        break;
                    case 4:
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(47, 0);
                        CanbusFactory.sendParam(49, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(47, 0);
                        CanbusFactory.sendParam(49, 0);
                        break;
                }
                // The low nibble of byte offset+8 goes to param 44, whatever the high nibble
                // selected.
                CanbusFactory.sendParam(44, (data[8 + offset] >> 0) & 15);
                // Unlike the two temperatures above, this value is masked first, so raw 128 to 255
                // report -3.
                if ((data[offset + 9] & 255) <= 32) {
                    CanbusFactory.sendParam(40, -2);
                } else if ((data[offset + 9] & 255) >= 64) {
                    CanbusFactory.sendParam(40, -3);
                } else {
                    CanbusFactory.sendParam(40, data[offset + 9] & 255);
                }
                int[] nibbleValue = new int[1];
                // The high nibble of byte offset+10 goes to 29 as an array and the low nibble to
                // 30. Masking after the shift keeps a negative byte in 0 to 15.
                nibbleValue[0] = (data[offset + 10] >> 4) & 15;
                CanbusFactory.sendParam(29, nibbleValue);
                CanbusFactory.sendParam(30, (data[offset + 10] >> 0) & 15);
                break;
            }
            case 34:
                // Bytes offset+2 to offset+5 go unsigned through encodeTurbo to radarRl, radarRml,
                // radarRmr and radarRr in that order.
                HandlerMain.radarRl(CanCommands.CanbusState.encodeTurbo(data[2 + offset] & 0xFF));
                HandlerMain.radarRml(CanCommands.CanbusState.encodeTurbo(data[3 + offset] & 0xFF));
                HandlerMain.radarRmr(CanCommands.CanbusState.encodeTurbo(data[4 + offset] & 0xFF));
                HandlerMain.radarRr(CanCommands.CanbusState.encodeTurbo(data[5 + offset] & 0xFF));
                break;


            case 48: {
                byte lowByte = data[2 + offset];
                byte highByte = data[offset + 3];
                if (!this.suppressed) {
                    // Byte offset+2 is named low and offset+3 high, and they are passed high
                    // first.
                    CanbusFactory.sendSteerAngleMagnitude15(highByte, lowByte, false, 540);
                }
                break;
            }

            case 64:
                // This payload is read from offset+3, and byte offset+2 is skipped.
                CanbusFactory.sendParam(112, data[3 + offset] & 255);
                CanbusFactory.sendParam(113, data[4 + offset] & 255);
                CanbusFactory.sendParam(114, data[5 + offset] & 255);
                CanbusFactory.sendParam(115, data[6 + offset] & 255);
                CanbusFactory.sendParam(116, data[7 + offset] & 255);
                break;


            case 35: {
                int zoneA = data[2 + offset] & 255;
                int zoneB = data[3 + offset] & 255;
                int zoneC = data[4 + offset] & 255;
                int zoneD = data[5 + offset] & 255;
                // An all-zero frame calls radar(0), whatever the stored zones were.
                if (zoneA == 0 && zoneB == 0 && zoneC == 0 && zoneD == 0) {
                    HandlerMain.radar(0);
                } else if ((CanCommands.CanbusState.RadarFl != zoneA || CanCommands.CanbusState.RadarFml != zoneB || CanCommands.CanbusState.RadarFmr != zoneC || CanCommands.CanbusState.RadarFr != zoneD) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CanCommands.CanbusState.radarnum = 4;
                    CanCommands.BusSender.postTask(CanCommands.CanbusState.countdownTask);
                }
                // These are stored on every frame, including all-zero ones, so change detection
                // always compares against the immediately preceding frame.
                CanCommands.CanbusState.RadarFl = zoneA;
                CanCommands.CanbusState.RadarFml = zoneB;
                CanCommands.CanbusState.RadarFmr = zoneC;
                CanCommands.CanbusState.RadarFr = zoneD;
                // The HandlerMain values are computed from the raw bytes again, and these equal
                // zoneA to zoneD.
                HandlerMain.radarFl(CanCommands.CanbusState.encodeTurbo(data[2 + offset] & 0xFF));
                HandlerMain.radarFml(CanCommands.CanbusState.encodeTurbo(data[3 + offset] & 0xFF));
                HandlerMain.radarFmr(CanCommands.CanbusState.encodeTurbo(data[4 + offset] & 0xFF));
                HandlerMain.radarFr(CanCommands.CanbusState.encodeTurbo(data[5 + offset] & 0xFF));
            }
            break;
            case 36: {
                byte pressedCode = data[2 + offset];
                byte keyState = data[3 + offset];
                int index = 0;
                // Stored unsigned, so the search and the switch below compare values from 0 to
                // 255.
                this.keyCode = pressedCode & 255;
                int[][] table = this.keyMap;
                // The first matching bus code wins. Bus codes in keyMap are unique, but several
                // share a system key, and code 91 maps to -1.
                while (index < table.length) {
                    if (this.keyCode == table[index][0]) {
                        if (this.keyCode != 0) {
                            this.keyIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // These codes bypass keyMap. keyIndex is still updated for them but is never reset
                // to 255 on this path.
                switch (this.keyCode) {
                    case 2:
                        // Here keyState is a repeat count: each step sends one press, then a
                        // single release follows. Example: keyState 3 sends three presses and one
                        // release of key 7, and keyState 0 sends only the release.
                        for (int count = 0; count < (keyState & 255); count++) {
                            CanCommands.BusSender.sendKey(7, 0);
                        }
                        CanCommands.BusSender.sendKey(7, 1);
                        break;
                    case 3:
                        for (int count = 0; count < (keyState & 255); count++) {
                            CanCommands.BusSender.sendKey(8, 0);
                        }
                        CanCommands.BusSender.sendKey(8, 1);
                        break;
                    case 9:
                    case 116:
                        for (int count = 0; count < (keyState & 255); count++) {
                            CanCommands.BusSender.sendKey(31, 0);
                        }
                        CanCommands.BusSender.sendKey(31, 1);
                        break;
                    case 10:
                    case 117:
                        for (int count = 0; count < (keyState & 255); count++) {
                            CanCommands.BusSender.sendKey(30, 0);
                        }
                        CanCommands.BusSender.sendKey(30, 1);
                        break;
                    default:
                        // Same press and release pairing as frame 32, but with keyIndex. For
                        // example, code 5 with state 1 finds row 4 and presses key 64, and code 91
                        // with state 1 presses key -1.
                        int state = keyState & 255;
                        if (state == 1) {
                            if (index < table.length) {
                                CanCommands.BusSender.sendKey(table[index][1], 0);
                            }
                        } else if (state == 0) {
                            int releaseIndex = this.keyIndex;
                            if (releaseIndex < table.length && releaseIndex != 255) {
                                CanCommands.BusSender.sendKey(table[releaseIndex][1], 1);
                            }
                            this.keyIndex = 255;
                        }
                        break;
                }
                break;
            }
            case 39: {
                int[] flagValue = new int[1];
                // Bit 1 of byte offset+2 goes to 104 and bit 0 to 105.
                flagValue[0] = (data[2 + offset] >> 1) & 1;
                CanbusFactory.sendParam(104, flagValue);
                CanbusFactory.sendParam(105, (data[2 + offset] >> 0) & 1);
                // This is a 32-bit little-endian value from offset+3 to offset+6. Example: 0x01,
                // 0x02, 0x00, 0x00 gives 513.
                CanbusFactory.sendParam(106, ((data[6 + offset] << 24) & -16777216) | ((data[offset + 5] << 16) & 16711680) | ((data[offset + 4] << 8) & 65280) | (data[3 + offset] & 255));
                int[] counterValue = new int[1];
                // This is a 16-bit little-endian value from offset+7 and offset+8.
                counterValue[0] = ((data[8 + offset] << 8) & 65280) | (data[7 + offset] & 255);
                CanbusFactory.sendParam(107, counterValue);
                break;
            }
            case 40: {
                byte bits = data[2 + offset];
                if (CanBusState.reverseFlag == 0) {
                    // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. The other bits
                    // always go to the same params.
                    CanbusFactory.sendParam(1, (bits >> 6) & 1);
                    CanbusFactory.sendParam(2, (bits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (bits >> 7) & 1);
                    CanbusFactory.sendParam(2, (bits >> 6) & 1);
                }
                // Bit 4 feeds param 3 and bit 5 feeds param 4, a crossed order. Bits 1 and 0 are
                // not read.
                CanbusFactory.sendParam(3, (bits >> 4) & 1);
                CanbusFactory.sendParam(4, (bits >> 5) & 1);
                CanbusFactory.sendParam(5, (bits >> 3) & 1);
                CanbusFactory.sendParam(0, (bits >> 2) & 1);
                break;
            }
            case 41: {
                int[] modeValue = new int[1];
                // Bits 3 and 2 of byte offset+2 go to 108, and bits 1 and 0 go to 109.
                modeValue[0] = (data[2 + offset] >> 2) & 3;
                CanbusFactory.sendParam(108, modeValue);
                CanbusFactory.sendParam(109, (data[2 + offset] >> 0) & 3);
                // Params 110 and 111 are 16-bit little-endian values. For example, 0x2C, 0x01
                // gives 300.
                CanbusFactory.sendParam(110, ((data[4 + offset] << 8) & 65280) | (data[3 + offset] & 255));
                int[] rangeValue = new int[1];
                rangeValue[0] = ((data[6 + offset] << 8) & 65280) | (data[5 + offset] & 255);
                CanbusFactory.sendParam(111, rangeValue);
                break;
            }
            case 113:
                // Bytes offset+2 to offset+4 go unsigned to params 99 to 101.
                CanbusFactory.sendParam(99, data[2 + offset] & 255);
                CanbusFactory.sendParam(100, data[3 + offset] & 255);
                CanbusFactory.sendParam(101, data[4 + offset] & 255);
                break;
            case 114:
                // Bytes offset+2 and offset+3 go unsigned to params 102 and 103.
                CanbusFactory.sendParam(102, data[2 + offset] & 255);
                CanbusFactory.sendParam(103, data[3 + offset] & 255);
                break;
            case 115: {
                CanbusFactory.sendParam(117, data[2 + offset] & 255);
                CanbusFactory.sendParam(118, data[3 + offset] & 255);
                CanbusFactory.sendParam(119, data[4 + offset] & 255);
                int[] value = new int[1];
                // Bits 2, 1 and 0 of byte offset+5 go to 120, 121 and 122.
                value[0] = (data[5 + offset] >> 2) & 1;
                CanbusFactory.sendParam(120, value);
                CanbusFactory.sendParam(121, (data[5 + offset] >> 1) & 1);
                CanbusFactory.sendParam(122, (data[5 + offset] >> 0) & 1);
                break;
            }
            case 116: {
                int[] value = new int[1];
                // Byte offset+2 splits into three two-bit fields, bits 5-4, 3-2 and 1-0, for
                // params 134 to 136. Bits 7 and 6 are not read.
                value[0] = (data[2 + offset] >> 4) & 3;
                CanbusFactory.sendParam(134, value);
                CanbusFactory.sendParam(135, (data[2 + offset] >> 2) & 3);
                CanbusFactory.sendParam(136, (data[2 + offset] >> 0) & 3);
                // Single two-bit fields follow: bits 7-6 of offset+3, bits 4-3 of offset+4 and
                // bits 1-0 of offset+5. Byte offset+6 goes whole to param 140.
                CanbusFactory.sendParam(137, (data[3 + offset] >> 6) & 3);
                CanbusFactory.sendParam(138, (data[4 + offset] >> 3) & 3);
                CanbusFactory.sendParam(139, (data[5 + offset] >> 0) & 3);
                CanbusFactory.sendParam(140, (data[6 + offset] >> 0) & 255);
                break;
            }
        }
    }


    @Override
    public ModuleObject get(int updateCode, int[] ints, float[] floats, String[] strings) {
        // This always returns null.
        return null;
    }


    @Override
    public void onRelease() {
        // This undoes the three registrations from onInit and also stops a tick run in progress.
        EventMain.NE_ACC_ON.removeNotify(this.delayedStart);
        CanCommands.BusSender.cancelTask(this.tickRunnable);
        CanbusFactory.removeFromQueueJ(this.lightUpdater);
    }


    @Override
    public void register(IModuleCallback callback, int slotId, int stateMask) {
        // Slots outside 0 to 140 are ignored, and stateMask is not used.
        if (slotId >= 0 && slotId < 141) {
            // slotValues must hold at least 141 entries for slot 140 to be read.
            ModuleCallbackList.update(callback, slotId, CanBusState.slotValues[slotId]);
        }
    }
}
