/*
 * Converts frames from the vehicle bus into parameter updates and head-unit actions, and turns app
 * commands into MCU writes. parseFrame switches on the command byte at offset and decodes payload
 * bit fields into CanbusFactory.sendParam slots. It maps key codes through codeMap to
 * BusSender.sendCode, and hands phone-number and call-state bytes to decodeDialNumber and
 * handleOnStarState; every frame then also reaches the base class. cmd turns int arguments into
 * ToolkitDev.writeMcu calls, directly or through sendPacket. onInit registers refreshTask for
 * ACC-on events and sends the date fields, onRelease undoes that registration and the tick, and
 * callHandled with savedSource carry call state from one handleOnStarState call to the next.
 */
package app.canbus;
import module.bt.DataBt;
import module.sound.DataSound;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.canbus.analysis.HandlerAnalysis;
import app.canbus2.CanbusState;
import module.sound.HandlerSound;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CanbusModule7 extends BaseModule {
    /**
     * Ticked from onInit to onRelease; sendDateTime stores the packed date in its slot 0 through
     * putDelay.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public String phoneNumber;
    public int pendingState = 0;
    /**
     * Set to 1 when handleOnStarState takes over the screen for a state of 1 to 4, and cleared
     * only by a state 0; while it is 1, further states of 1 to 4 neither switch apps again nor
     * write to the MCU.
     */
    public int callHandled = 0;
    /**
     * App id that was current before handleOnStarState switched to app 12; restored on state 0
     * unless it was already 12.
     */
    public int savedSource;
    public int lastCode = 0;
    /**
     * Row of the most recent codeMap match; it survives between frames, so a zero value byte can
     * send the code of an earlier match. Before any match it is 0, which sends codeMap[0][1], 7.
     */
    public int tableIndex;
    /**
     * Pairs of {received key code, code passed to BusSender.sendCode}, searched linearly from the
     * top. Type 1 frames set bit 7 of the code, so they can only land on the first seven rows; for
     * example raw byte 2 becomes 130 and sends 8. Type 2 frames use the raw code, so raw 2 sends
     * 40.
     */
    public int[][] codeMap = new int[][]{{129, 7}, {130, 8}, {131, 3}, {132, 4}, {133, 2}, {134, 13}, {135, 12}, {1, 2}, {2, 40}, {3, 41}, {4, 42}, {5, 43}, {6, 44}, {7, 45}, {8, 1}, {9, 25}, {10, 2}, {11, 21}, {12, 55}, {13, 12}, {14, 3}, {15, 4}, {17, 6}, {18, 55}, {19, 11}, {20, 11}, {21, 39}, {22, 56}, {23, 16}, {24, 5}, {25, 34}, {26, 35}, {27, 18}, {28, 1}, {32, 65}, {37, 33}, {38, 32}, {39, 5}, {40, 22}, {41, 53}, {42, 3}, {43, 4}, {48, 7}, {49, 8}, {50, 35}, {51, 34}, {52, 35}, {53, 34}};
    /**
     * Run on each ACC-on notification: it always writes 241, then writes 144 with 1 followed by
     * 129 when DataMain.sAccOn is 1, or 144 with 0 otherwise.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 241, 1, 1);
            if (DataMain.sAccOn == 1) {
                ToolkitDev.writeMcu(227, 144, 1, 1);
                ToolkitDev.writeMcu(227, 129, 1, 1);
                return;
            }
            ToolkitDev.writeMcu(227, 144, 1, 0);
        }
    };
    /**
     * Last packed date that sendDateTime saved; starting at 0 means the first nonzero packed value
     * is always saved.
     */
    public int lastPacked = 0;
    /**
     * Starting date fields; cmd 10 restores these same four values before resending them.
     */
    public int year = 2009;
    public int month = 1;
    public int day = 3;
    public int hour = 5;

    /**
     * Big-endian char from array indexes 0 and 1, whatever the frame offset; for example {0x00,
     * 0x41} gives 'A'.
     */
    public static char readChar(byte[] bytes) {
        return (char) ((bytes[0] & 255) << 8 | (bytes[1] & 255));
    }

    @Override
    public void onInit() {
        // Paired with removeTick in onRelease.
        this.mSph.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.autoStart = 1;
        this.settings.keepAlive = 1;
        this.settings.visible = 1;
        this.settings.landscapeEnabled = 1;
        this.settings.cacheEnabled = 1;
        // Paired with removeNotify in onRelease; refreshTask only runs while this registration is
        // in place.
        EventMain.NE_ACC_ON.addNotify(this.refreshTask, 1);
        // An orientation of 1 is Configuration.ORIENTATION_PORTRAIT, so a portrait device clears
        // the landscape flag set just above.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeEnabled = 0;
        }
        // Argument order is year, month, hour, day, matching the sendDateTime signature.
        sendDateTime(this.year, this.month, this.hour, this.day);
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Each guarded case writes only when hasLength accepts the array, and otherwise returns
        // silently; unlisted command codes do nothing.
        switch (cmd) {
            case 1:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 3:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 4:
                if (hasLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 132, 1, ints[0]);
                    return;
                }
                return;
            case 5:
                if (hasLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 133, 1, ints[0]);
                    return;
                }
                return;
            case 6:
                // No count check here: sendPacket throws IllegalArgumentException when more than
                // 10 ints are given and zero-fills when fewer are given.
                sendPacket(134, (byte)10, ints);
                return;
            case 9:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 165, 2, ints[0], ints[1]);
                    return;
                }
                return;
            // The two ints are only counted; the fields go back to their starting values and are
            // sent again.
            case 10:
                if (hasLength(ints, 2)) {
                    this.year = 2009;
                    this.month = 1;
                    this.day = 3;
                    this.hour = 5;
                    sendDateTime(this.year, this.month, this.hour, this.day);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings) {
        // Returns null for every code.
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int dataLen) {
        // The command is at offset and the payload starts at offset + 2; the byte at offset + 1 is not read here.
        // There is no length check, so a short frame throws ArrayIndexOutOfBoundsException.
        byte command = data[offset];
        // Each case reads fixed payload positions starting at offset + 2.
        switch (command) {
            case 1:
                // Key frames are dropped entirely while CanBusState.isEnabled() is false.
                if (CanBusState.isEnabled()) {
                    byte v0 = data[offset + 2];
                    byte v1 = data[offset + 3];
                    // Bit 7 is forced on, so only codes 129 to 255 are looked up.
                    this.lastCode = (v0 | 128) & 255;
                    int row = 0;
                    // Find the table entry for the received key code
                    while (true) {
                        if (row < this.codeMap.length) {
                            if (this.lastCode != this.codeMap[row][0]) {
                                row++;
                            } else {
                                if (this.lastCode != 0) {
                                    this.tableIndex = row;
                                }
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // A nonzero second byte sends the row's code with 0, but only when a row
                    // matched. A zero byte sends the code at tableIndex with 1: the current row on
                    // a match, or the last matched row otherwise.
                    if ((v1 & 255) != 0) {
                        if (row < this.codeMap.length) {
                            BusSender.sendCode(this.codeMap[row][1], 0);
                        }
                    } else if (row <= this.codeMap.length) {
                        // After the loop row is at most codeMap.length, so a zero value byte
                        // always reaches this send.
                        BusSender.sendCode(this.codeMap[this.tableIndex][1], 1);
                    }
                }
                break;
            case 2:
                if (CanBusState.isEnabled()) {
                    byte v02 = data[offset + 2];
                    byte v12 = data[offset + 3];
                    int code = v02 & 255;
                    // Codes 48 and 49 skip the table and pass the second byte straight to the
                    // volume handlers.
                    if (code == 48) {
                        HandlerAnalysis.volPlus(v12 & 255);
                    } else if (code == 49) {
                        HandlerAnalysis.volMinus(v12 & 255);
                    } else {
                        // The raw code is stored without bit 7, so it can match rows 1 through 53
                        // of the table.
                        this.lastCode = code;
                        int row = 0;
                        while (true) {
                            if (row < this.codeMap.length) {
                                if (this.lastCode != this.codeMap[row][0]) {
                                    row++;
                                } else {
                                    if (this.lastCode != 0) {
                                        this.tableIndex = row;
                                    }
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        if ((v12 & 255) != 0) {
                            if (row < this.codeMap.length) {
                                BusSender.sendCode(this.codeMap[row][1], 0);
                            }
                        } else if (row <= this.codeMap.length) {
                            BusSender.sendCode(this.codeMap[this.tableIndex][1], 1);
                        }
                    }
                }
                break;
            case 3:
                byte v03 = data[offset + 2];
                byte v13 = data[offset + 3];
                byte v2 = data[offset + 4];
                byte v3 = data[offset + 5];
                byte v4 = data[offset + 6];
                byte v5 = data[offset + 7];
                // Shifting a signed byte sign-extends it, but each mask keeps only the field's own
                // bits; two-bit fields such as param 12 range from 0 to 3.
                CanbusFactory.sendParam(10, (v03 >> 7) & 1);
                CanbusFactory.sendParam(11, (v03 >> 6) & 1);
                CanbusFactory.sendParam(52, (v03 >> 5) & 1);
                CanbusFactory.sendParam(13, (v03 >> 4) & 1);
                CanbusFactory.sendParam(12, (v03 >> 2) & 3);
                CanbusFactory.sendParam(16, (v03 >> 1) & 1);
                CanbusFactory.sendParam(53, (v03 >> 0) & 1);
                CanbusFactory.sendParam(15, (v13 >> 7) & 1);
                CanbusFactory.sendParam(62, (v13 >> 6) & 1);
                CanbusFactory.sendParam(65, (v13 >> 5) & 1);
                CanbusFactory.sendParam(49, new int[]{(v13 >> 4) & 1});
                // Bit 4 of the second byte selects the source of param 21: when it is set, -1 is
                // sent; when it is clear, the low nibble (0 to 15) is sent.
                if (((v13 >> 4) & 1) == 1) {
                    CanbusFactory.sendParam(21, -1);
                } else if (((v13 >> 4) & 1) == 0) {
                    CanbusFactory.sendParam(21, v13 & 15);
                }
                CanbusFactory.sendParam(49, (v2 >> 7) & 1);
                CanbusFactory.sendParam(18, (v2 >> 6) & 1);
                CanbusFactory.sendParam(20, (v2 >> 5) & 1);
                CanbusFactory.sendParam(19, (v2 >> 4) & 1);
                CanbusFactory.sendParam(31, (v2 >> 2) & 3);
                CanbusFactory.sendParam(32, (v2 >> 0) & 3);
                byte leftTemp = v3;
                byte rightTemp = v4;
                // When the system property is true, the two temperature bytes swap before being
                // mapped to params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = v4;
                    rightTemp = v3;
                }
                // 0 and 63 are passed as-is, 11..44 map to 150 + 5 per step
                switch (leftTemp & 255) {
                    case 0:
                    case 63:
                        CanbusFactory.sendParam(27, leftTemp & 255);
                        break;
                    default:
                        // The signed byte makes 0x80 to 0xFF negative, so they fail this range
                        // test. For example 11 gives 150, 20 gives 195 and 44 gives 315; values 1
                        // to 10 and 45 to 255 other than 63 send nothing.
                        if (leftTemp >= 11 && leftTemp <= 44) {
                            CanbusFactory.sendParam(27, (((leftTemp & 255) - 11) * 5) + 150);
                            break;
                        }
                        break;
                }
                switch (rightTemp & 255) {
                    case 0:
                    case 63:
                        CanbusFactory.sendParam(28, rightTemp & 255);
                        break;
                    default:
                        if (rightTemp >= 11 && rightTemp <= 44) {
                            CanbusFactory.sendParam(28, (((rightTemp & 255) - 11) * 5) + 150);
                            break;
                        }
                        break;
                }
                // Same bit layout as the byte read in case 10 for params 29 and 30.
                CanbusFactory.sendParam(29, (v5 >> 5) & 7);
                CanbusFactory.sendParam(30, (v5 >> 2) & 7);
                CanbusFactory.sendParam(66, (v5 >> 1) & 1);
                if (CanBusState.isEnabled()) {
                    // Raw 100 gives 1000, and each step away moves 5: 104 gives 1020 and 90 gives
                    // 950.
                    int num = data[offset + 8] & 255;
                    int temp = num > 100 ? ((num - 100) * 5) + 1000 : 1000 - ((100 - num) * 5);
                    HandlerMain.tempOut(temp);
                }
                break;
            case 5:
                byte b8 = data[offset + 2];
                byte b9 = data[offset + 3];
                CanbusFactory.sendParam(97, (b8 >> 6) & 3);
                CanbusFactory.sendParam(98, (b8 >> 4) & 3);
                CanbusFactory.sendParam(99, (b8 >> 2) & 3);
                CanbusFactory.sendParam(103, (b8 >> 0) & 3);
                CanbusFactory.sendParam(136, (b9 >> 6) & 1);
                CanbusFactory.sendParam(102, (b9 >> 2) & 3);
                CanbusFactory.sendParam(100, (b9 >> 1) & 1);
                CanbusFactory.sendParam(101, (b9 >> 0) & 1);
                break;
            case 6:
                byte b10 = data[offset + 2];
                byte b11 = data[offset + 3];
                byte b12 = data[offset + 4];
                CanbusFactory.sendParam(104, (b10 >> 7) & 1);
                CanbusFactory.sendParam(105, (b10 >> 5) & 3);
                CanbusFactory.sendParam(106, (b10 >> 4) & 1);
                CanbusFactory.sendParam(107, (b10 >> 3) & 1);
                CanbusFactory.sendParam(108, (b10 >> 1) & 3);
                CanbusFactory.sendParam(109, (b10 >> 0) & 1);
                CanbusFactory.sendParam(110, (b11 >> 7) & 1);
                CanbusFactory.sendParam(111, (b11 >> 5) & 3);
                CanbusFactory.sendParam(112, (b11 >> 4) & 1);
                CanbusFactory.sendParam(114, (b11 >> 3) & 1);
                CanbusFactory.sendParam(115, (b11 >> 2) & 1);
                CanbusFactory.sendParam(113, (b11 >> 1) & 1);
                CanbusFactory.sendParam(133, (b11 >> 0) & 1);
                CanbusFactory.sendParam(137, (b12 >> 7) & 1);
                CanbusFactory.sendParam(132, (b12 >> 6) & 1);
                CanbusFactory.sendParam(117, (b12 >> 4) & 3);
                CanbusFactory.sendParam(116, (b12 >> 2) & 3);
                CanbusFactory.sendParam(134, (b12 >> 1) & 1);
                CanbusFactory.sendParam(135, (b12 >> 0) & 1);
                break;
            case 8:
                // The payload length excludes the two leading bytes at offset and offset + 1.
                decodeDialNumber(data, offset + 2, dataLen - 2);
                break;
            case 9:
                // The byte sign-extends to int, so 0x80 to 0xFF arrive negative and only produce
                // the param 131 update.
                handleOnStarState(data[offset + 2]);
                break;
            case 10: {
                // Only the byte at offset + 6 is read.
                byte b13 = data[offset + 6];
                CanbusFactory.sendParam(29, (b13 >> 5) & 7);
                CanbusFactory.sendParam(30, (b13 >> 2) & 7);
                break;
            }
            case 11:
                // Big-endian 16-bit value; for example 0x01 0x2C gives 300.
                CanbusFactory.sendParam(1031, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                break;
            case 12:
                if (CanBusState.isEnabled()) {
                    // Source bytes are not in slot order: offset + 4 feeds front-left, offset + 2
                    // front-right, offset + 3 rear-left and offset + 5 rear-right.
                    HandlerMain.radarFl(CanbusState.computeLevel(data[offset + 4] & 255));
                    HandlerMain.radarFr(CanbusState.computeLevel(data[offset + 2] & 255));
                    HandlerMain.radarRl(CanbusState.computeLevel(data[offset + 3] & 255));
                    HandlerMain.radarRr(CanbusState.computeLevel(data[offset + 5] & 255));
                }
                break;
            case 13:
                // The bytes at offset + 3 and offset + 2 are passed in that order, before false
                // and 90.
                HandlerCanbus.HandguijNew(data[offset + 3], data[offset + 2], false, 90);
                break;
            case 14:
                if (CanBusState.isEnabled()) {
                    // Uses the same source-byte order as case 12, but for the middle sensors.
                    HandlerMain.radarFml(CanbusState.computeLevel(data[offset + 4] & 255));
                    HandlerMain.radarFmr(CanbusState.computeLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(CanbusState.computeLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(CanbusState.computeLevel(data[offset + 5] & 255));
                }
                break;
            case 15: {
                byte b14 = data[offset + 2];
                byte b15 = data[offset + 3];
                byte b16 = data[offset + 4];
                CanbusFactory.sendParam(118, (b14 >> 1) & 1);
                CanbusFactory.sendParam(119, b14 & 1);
                CanbusFactory.sendParam(120, (b15 >> 7) & 1);
                CanbusFactory.sendParam(121, (b15 >> 6) & 1);
                CanbusFactory.sendParam(122, (b15 >> 5) & 1);
                CanbusFactory.sendParam(123, (b15 >> 4) & 1);
                CanbusFactory.sendParam(124, (b15 >> 3) & 1);
                CanbusFactory.sendParam(125, (b15 >> 1) & 3);
                CanbusFactory.sendParam(126, (b16 >> 7) & 1);
                CanbusFactory.sendParam(127, (b16 >> 6) & 1);
                CanbusFactory.sendParam(128, (b16 >> 5) & 1);
                CanbusFactory.sendParam(138, (b16 >> 4) & 1);
                CanbusFactory.sendParam(139, (b16 >> 2) & 3);
                CanbusFactory.sendParam(129, b16 & 3);
                break;
            }
            case 17: {
                byte bits = data[offset + 2];
                // With the driver on the right, bits 7 and 6 swap between params 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(2, (bits >> 7) & 1);
                    CanbusFactory.sendParam(1, (bits >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (bits >> 6) & 1);
                    CanbusFactory.sendParam(1, (bits >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (bits >> 5) & 1);
                CanbusFactory.sendParam(3, (bits >> 4) & 1);
                CanbusFactory.sendParam(5, (bits >> 3) & 1);
                break;
            }
            case 19:
                CanbusFactory.sendParam(1032, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                break;
            case 21: {
                int d2 = data[offset + 2] & 255;
                int d3 = data[offset + 3] & 255;
                int d4 = data[offset + 4] & 255;
                int d5 = data[offset + 5] & 255;
                int d6 = data[offset + 6] & 255;
                int d7 = data[offset + 7] & 255;
                int d8 = data[offset + 8] & 255;
                int d9 = data[offset + 9] & 255;
                // Four big-endian 16-bit values from consecutive byte pairs; the 65280 mask has no
                // effect because each byte is already 0 to 255.
                CanbusFactory.sendParam(140, ((d2 << 8) & 65280) | (d3 & 255));
                CanbusFactory.sendParam(141, ((d4 << 8) & 65280) | (d5 & 255));
                CanbusFactory.sendParam(142, ((d6 << 8) & 65280) | (d7 & 255));
                CanbusFactory.sendParam(143, ((d8 << 8) & 65280) | (d9 & 255));
                break;
            }
            case 22: {
                int d2 = data[offset + 2] & 255;
                int d3 = data[offset + 3] & 255;
                int d4 = data[offset + 4] & 255;
                int d5 = data[offset + 5] & 255;
                int d6 = data[offset + 6] & 255;
                int d7 = data[offset + 7] & 255;
                // The first byte supplies tens and the second only its last digit: 12 and 7 give
                // 127, and 12 and 17 also give 127.
                CanbusFactory.sendParam(144, (d2 * 10) + (d3 % 10));
                CanbusFactory.sendParam(145, (d4 * 10) + (d5 % 10));
                CanbusFactory.sendParam(146, (d6 << 8) | d7);
                break;
            }
            case 23:
                // Bytes 2 to 5 form a big-endian 32-bit value; for example 00 01 00 02 gives
                // 65538, and a first byte of 0x80 or more makes the int negative.
                CanbusFactory.sendParam(147,
                        (((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255)) << 16
                        | (((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255)));
                break;
            case 24:
                CanbusFactory.sendParam(148, data[offset + 2] & 255);
                break;
            case 34: {
                int code = data[offset + 2] & 255;
                int flags = data[offset + 3] & 255;
                // Same temperature mapping as case 3: 0 and 63 are passed as they are, 11 to 44
                // become 150 + 5 per step, and any other value sends nothing for param 40.
                switch (code) {
                    case 0:
                    case 63:
                        CanbusFactory.sendParam(40, code);
                        break;
                    default:
                        if (code >= 11 && code <= 44) {
                            CanbusFactory.sendParam(40, ((code - 11) * 5) + 150);
                        }
                        break;
                }
                CanbusFactory.sendParam(44, (flags >> 4) & 15);
                CanbusFactory.sendParam(43, (flags >> 3) & 1);
                CanbusFactory.sendParam(48, (flags >> 2) & 1);
                CanbusFactory.sendParam(47, (flags >> 1) & 1);
                CanbusFactory.sendParam(46, (flags >> 0) & 1);
                break;
            }
            case 113:
                // readChar reads data[0] and data[1], not bytes relative to offset.
                CanbusFactory.setDisplayName(String.valueOf(readChar(data)));
                break;
            default:
                break;
        }
        // Runs for every command, including the unhandled ones, after the local decoding above.
        super.parseFrame(data, offset, dataLen);
    }

    @Override
    public void onRelease() {
        // Undoes the tick and the ACC-on registration made in onInit.
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.refreshTask);
    }

    public final void sendDateTime(int year, int month, int hour, int day) {
        // Year's low byte fills bits 0 to 7, month bits 8 to 15, day's low nibble bits 12 to 15,
        // and hour bits 16 to 23. The starting values 2009, 1, 3, 5 give 217 + 256 + 12288 +
        // 327680 = 340441.
        int packed = (year & 255) | ((month & 255) << 8) | ((day & 15) << 12) | ((hour & 255) << 16);
        ToolkitDev.writeMcu(227, 166, 4, year, month, hour, day);
        CanbusFactory.sendParam(149, packed);
        // mSph is written only when the packed value changes, but the command and param 149 are
        // sent on every call.
        if (packed != this.lastPacked) {
            this.lastPacked = packed;
            this.mSph.putDelay(0, packed);
        }
    }

    /**
     * Reads each byte as two nibbles, high first: 0 to 9 become digits, 10 becomes '*', 11 becomes
     * '#', 12 to 14 are skipped and 15 ends the number. For example 0x12 0x3F gives "123".
     */
    public final void decodeDialNumber(byte[] data, int offset, int len) {
        StringBuffer number = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int high = (data[offset + i] & 240) >> 4;
            if ((high & 255) == 15) {
                break;
            }
            if (high > -1 && high < 10) {
                number.append((char) (high + 48));
            } else if (high == 10) {
                number.append('*');
            } else if (high == 11) {
                number.append('#');
            }
            int low = (data[offset + i] & 15) & 255;
            if (low == 15) {
                break;
            }
            if (low > -1 && low < 10) {
                number.append((char) (low + 48));
            } else if (low == 10) {
                number.append('*');
            } else if (low == 11) {
                number.append('#');
            }
        }
        String str = number.toString();
        // phoneNumber starts null and changes only when sendStringParamTrue returns true for the
        // new string against the stored one.
        if (CanbusFactory.sendStringParamTrue(130, str, this.phoneNumber)) {
            this.phoneNumber = str;
        }
    }

    /**
     * Param 131 is sent for every state. States 1 to 4 take over the screen once, 0 restores, and
     * any other value only updates the param.
     */
    public final void handleOnStarState(int state) {
        CanbusFactory.sendParam(131, state);
        if (state != 0) {
            if (state == 1 || state == 2 || state == 3 || state == 4) {
                int active = DataBt.sPhoneWork;
                if (active == 0 && this.callHandled == 0) {
                    this.callHandled = 1;
                    this.savedSource = DataMain.sAppId;
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    // callHandled was just set to 1, so this lowers the source volume only when
                    // app 12 was already current and DataSound.sMuteSrc is nonzero.
                    if (DataMain.sAppId == 12 && this.callHandled != 0 && DataSound.sMuteSrc != 0) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    if (DataMain.sAppId != 12) {
                        DataMain.sCmd.appId(12);
                    }
                    // If the navigation app is on top, an ordered broadcast is sent instead of
                    // starting the activity.
                    if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                        // Only receivers holding the "com.valdetra.canbus" permission get this ordered
                        // broadcast.
                        App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.xfl.chuangku.showpip"), "com.valdetra.canbus");
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xfl.chuangku.XflCkOnStarAct"));
                        intent.putExtra("onstar", "on");
                        // Clears 0x00200000 (FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) and sets
                        // FLAG_ACTIVITY_NEW_TASK, which starting an activity from the application
                        // context requires.
                        intent.setFlags((intent.getFlags() & -2097153) | 268435456);
                        // Any exception from startActivity is swallowed, and callHandled stays 1,
                        // so later states of 1 to 4 do not retry until a state 0 arrives.
                        try {
                            App.getInstance().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                } else if (active != 0 && this.callHandled == 0) {
                    // callHandled stays 0 here, so this write repeats for every such frame while
                    // the phone is active.
                    ToolkitDev.writeMcu(227, 186, 2, 3, 0);
                }
            }
        } else {
            // Restores only if this handler did the switch; a saved id of 12 needs no change.
            if (this.callHandled == 1) {
                int previous = this.savedSource;
                if (previous != 12) {
                    DataMain.sCmd.appId(previous);
                }
            }
            this.callHandled = 0;
            this.pendingState = 0;
        }
    }

    // Frame: header, length, command, params, zero-padded to length
    public final void sendPacket(int command, byte subCommand, int... params) {
        // The unsigned subCommand gives the payload length, which must be at least the number of
        // params.
        int len = subCommand & 255;
        if (len < params.length) {
            throw new IllegalArgumentException("params data length > size!");
        }
        // The buffer holds three header slots, the payload and one trailing zero; for example
        // command 134 with length 10 and three params gives 14 ints: -29, 10, -122, the params,
        // then eight zeros.
        int len2 = len + 4;
        int[] buf = new int[len2];
        // -29 has the same low byte as 227, the prefix used by the ToolkitDev.send calls.
        buf[0] = -29;
        buf[1] = subCommand;
        // The casts to byte make values above 127 negative: command 134 is stored as -122, and a
        // param of 200 as -56.
        buf[2] = (byte) command;
        int length2 = params.length;
        for (int i = 0; i < length2; i++) {
            buf[3 + i] = (byte) (params[i] & 255);
        }
        for (int k = 3 + params.length; k < len2; k++) {
            buf[k] = 0;
        }
        ToolkitDev.writeMcu(buf);
    }

    @Override
    public void register(IModuleCallback bufferType, int index, int mask) {
        // Only indexes 0 to 149 push the current slot value to the callback; any other index is
        // ignored.
        if (index >= 0 && index < 150) {
            ModuleCallbackList.update(bufferType, index, CanBusState.slotValues[index]);
        }
    }
}
