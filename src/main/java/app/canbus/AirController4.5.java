package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.AppConfig;
import app.core.SystemServices;
import app.input.KeyDispatcher2;
import app.radio2.TimeState;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.ByteArrayListener;
import app.util.FileUtil;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;
import util.log.LogType;

/**
 * Decodes one frame at a time. The command byte selects a branch, and each branch sends fields on
 * as numbered params through CanbusFactory, as key events through CanbusKeys, or as int arrays to
 * CanBusState.widgetSlots. The long-lived fields keep key-hold, panel, door and record state from
 * one frame to the next.
 */
public class AirController4 extends BaseModule implements ByteArrayListener {
    /**
     * These three fields are static, so every instance shares them. lightSyncMode gates case 50,
     * lightSwitchValid is rewritten by each case 50 frame that gets through, and headlightState
     * holds the last headlight bit so night mode changes only on an edge.
     */
    public static int lightSwitchValid;
    public static int headlightState;
    public static int lightSyncMode;
    /**
     * keyIndex, buttonKeyIndex, auxKeyIndex and pairIndex record the table row matched at press
     * time. Releases use them, and 255 means no key is held.
     */
    public int keyIndex;
    public int buttonKeyIndex;
    public int auxKeyIndex;
    public int pairIndex;
    /**
     * Slot 0 is a raw byte and slots 1..6 are 16-bit values from the panel history page. The array
     * is reused and dispatched whole.
     */
    public int[] historyValues = new int[7];
    /**
     * One slot per record position, null until the first accepted record. Slots are replaced only
     * when sendParamIfChanged returns true.
     */
    public int[][] shortRecords = new int[5][];
    public int[][] longRecords = new int[15][];
    public int keyCode = 0;
    public int buttonKeyCode = 0;
    /**
     * Pairs of {frame code, key code}. Codes 129, 130, 133 and 134 are handled as knob steps in
     * case 81, so only the rows for 22 and 135 are used for press and release.
     */
    public int[][] buttonKeyTable = {{22, 29}, {129, 7}, {130, 8}, {133, 31}, {134, 30}, {135, 25}};
    public int auxKeyCode = 0;
    public boolean longPressHandled = false;
    public int lastKeyState = 0;
    public int pairCode = 0;
    /**
     * Pairs of {frame code, key code}. Codes 17, 18 and 19 are handled first in case 47, so their
     * rows are never used to send a key.
     */
    public int[][] pairTableD = {{1, 18}, {2, 26}, {17, 75}, {18, 74}, {19, 18}, {20, 54}, {21, 53}, {32, 6}};
    /**
     * This is the last status byte from command 125 / 0xf1, and only a change is acted on.
     */
    public int lastDoorStatus = 0;
    public boolean doorLockPending = false;
    /**
     * The last panel byte from command 98. Panel actions run only when it changes.
     */
    public int currentPanel = 0;
    /**
     * Set by command 125 / 0x08 and never cleared in this class. While false, case 41 reports the
     * steering angle.
     */
    public boolean active = false;
    /**
     * 25 when a long press starts, -1 on press or release. longPressTask is posted and removed
     * together with it.
     */
    public int longPressCountdown;
    public Runnable longPressTask;

    /**
     * frameData[startIndex] is the command byte, and every field is read at a fixed offset from
     * startIndex. Only case 40 (byte 1 against 11) and case 48 (length - 2) look at the frame
     * size, so the caller must pass frames at least as long as the branch they reach reads. Case
     * 39, for example, reads up to startIndex + 32.
     */
    @Override
    public void parseFrame(byte[] frameData, int startIndex, int length) {
        // Command 40 frames are logged as hex before any decoding, including those that case 40
        // later skips.
        if (frameData[startIndex] == 40) {
            SystemServices.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(frameData, startIndex, length));
        }
        // This block runs in addition to the command dispatch below, not instead of it. For the
        // source value 8781936, case 40 breaks out before decoding anything, so climate params
        // such as 10-16, 21, 27, 28 and 37 come only from this block for that source. Param ids
        // are shared with case 40 but with different bit positions and encodings, so a change to
        // one does not carry over to the other.
        if (frameData[startIndex + 1] == 49 && CanBusState.lastSource == 8781936) {
            CanbusFactory.sendParam(10, frameData[startIndex + 2] >> 6 & 1);
            CanbusFactory.sendParam(53, frameData[startIndex + 2] >> 5 & 1);
            CanbusFactory.sendParam(42, frameData[startIndex + 2] >> 4 & 1);
            CanbusFactory.sendParam(13, frameData[startIndex + 2] >> 3 & 1);
            CanbusFactory.sendParam(92, frameData[startIndex + 2] >> 1 & 1);
            CanbusFactory.sendParam(37, frameData[startIndex + 2] >> 0 & 1);

            CanbusFactory.sendParam(67, frameData[startIndex + 3] >> 7 & 1);
            CanbusFactory.sendParam(11, frameData[startIndex + 3] >> 6 & 1);
            CanbusFactory.sendParam(12, frameData[startIndex + 3] >> 4 & 1);
            CanbusFactory.sendParam(54, frameData[startIndex + 3] >> 3 & 1);
            CanbusFactory.sendParam(14, frameData[startIndex + 3] >> 2 & 1);
            CanbusFactory.sendParam(52, frameData[startIndex + 3] >> 1 & 1);
            CanbusFactory.sendParam(34, frameData[startIndex + 3] >> 0 & 1);

            CanbusFactory.sendParam(43, frameData[startIndex + 4] >> 7 & 1);
            CanbusFactory.sendParam(16, frameData[startIndex + 4] >> 5 & 1);
            CanbusFactory.sendParam(65, frameData[startIndex + 4] >> 4 & 1);
            CanbusFactory.sendParam(30, frameData[startIndex + 4] >> 2 & 3);
            CanbusFactory.sendParam(29, frameData[startIndex + 4] >> 0 & 3);

            CanbusFactory.sendParam(32, frameData[startIndex + 5] >> 6 & 3);
            CanbusFactory.sendParam(31, frameData[startIndex + 5] >> 4 & 3);
            CanbusFactory.sendParam(75, frameData[startIndex + 5] >> 2 & 1);
            CanbusFactory.sendParam(80, frameData[startIndex + 5] >> 1 & 1);

            CanbusFactory.sendParam(77, frameData[startIndex + 6] >> 0 & 15);
            // The low nibble of byte 6 goes out raw as param 77 and is also split into three flags
            // (up, body, foot). 3 gives up only, 5 gives up+body, 6 gives body, 12 gives up+foot,
            // 13 gives body+foot and 14 gives all three. Any other value clears all three.
            int fanMode = frameData[startIndex + 6] >> 0 & 15;
            int upFlow;
            int bodyFlow;
            int footFlow;
            if (fanMode != 3) {
                if (fanMode != 5) {
                    if (fanMode != 6) {
                        switch (fanMode) {
                            case 12:
                                bodyFlow = 0;
                                upFlow = 1;
                                footFlow = 1;
                                break;
                            case 13:
                                upFlow = 0;
                                bodyFlow = 1;
                                footFlow = 1;
                                break;
                            case 14:
                                upFlow = 1;
                                bodyFlow = 1;
                                footFlow = 1;
                                break;
                            default:
                                upFlow = 0;
                                bodyFlow = 0;
                                footFlow = 0;
                                break;
                        }
                    } else {
                        upFlow = 0;
                        footFlow = 0;
                        bodyFlow = 1;
                    }
                } else {
                    footFlow = 0;
                    upFlow = 1;
                    bodyFlow = 1;
                }
            } else {
                bodyFlow = 0;
                footFlow = 0;
                upFlow = 1;
            }
            CanbusFactory.sendParam(20, upFlow);
            CanbusFactory.sendParam(19, bodyFlow);
            CanbusFactory.sendParam(18, footFlow);
            // Param 22 always mirrors the foot flag, and this block has no separate source for it.
            CanbusFactory.sendParam(22, footFlow);

            CanbusFactory.sendParam(21, frameData[startIndex + 7] & 0xf);
            // 254 and 255 mark low and high limits
            int leftTemp = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                    ? frameData[startIndex + 8] : frameData[startIndex + 9]) & 0xff;
            // 254 sends -2 and 255 sends -3. Any other value is scaled by 5, so raw 44 sends 220.
            if (leftTemp == 254) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, leftTemp * 5);
            }
            int rightTemp = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                    ? frameData[startIndex + 9] : frameData[startIndex + 8]) & 0xff;
            if (rightTemp == 254) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, rightTemp * 5);
            }
            int aircondition = frameData[startIndex + 10] & 0xff;
            int acState;
            int acMaxState;
            // Byte 10 sets two flags. 1 gives param 47 only, 2 gives param 46 only, 3 gives both,
            // and anything else gives neither.
            if (aircondition != 1) {
                if (aircondition != 2) {
                    if (aircondition != 3) {
                        acState = 0;
                    } else {
                        acState = 1;
                    }
                    acMaxState = acState;
                } else {
                    acState = 0;
                    acMaxState = 1;
                }
            } else {
                acMaxState = 0;
                acState = 1;
            }
            CanbusFactory.sendParam(47, acState);
            CanbusFactory.sendParam(46, acMaxState);

            CanbusFactory.sendParam(44, frameData[startIndex + 11] & 0xf);
            int rearTemp = frameData[startIndex + 12] & 0xff;
            if (rearTemp == 254) {
                CanbusFactory.sendParam(40, -2);
            } else if (rearTemp == 255) {
                CanbusFactory.sendParam(40, -3);
            } else {
                CanbusFactory.sendParam(40, rearTemp * 5);
            }
        }
        byte command = frameData[startIndex];
        // Bytes are signed in Java, so the command byte 0xF2 reads as -14 and is tested that way.
        // Each else branch further down belongs to the value tested at its nesting level. From the
        // switch outward they handle 98, 97, 125, 102, 88, 74, 65, 26 and finally -14.
        if (command != -14) {
            if (command != 26) {
                if (command != 65) {
                    if (command != 74) {
                        if (command != 88) {
                            if (command != 102) {
                                if (command != 125) {
                                    if (command != 97) {
                                        if (command != 98) {
                                            switch (command) {
                                                case 29:
                                                    if (CanBusState.isActive()) {
                                                        int levelA = frameData[startIndex + 2] & 0xff;
                                                        int levelB = frameData[startIndex + 3] & 0xff;
                                                        int levelC = frameData[startIndex + 4] & 0xff;
                                                        int levelD = frameData[startIndex + 5] & 0xff;
                                                        // The comparison has to run before the four defaults
                                                        // are overwritten below. Otherwise a changed level
                                                        // would never be detected. A change is acted on only
                                                        // while DataState.levelLock is 0, but the stored
                                                        // defaults and the MainControl levels are updated
                                                        // whatever the lock says.
                                                        if ((CommandPackets.defaultLevelG != levelA || CommandPackets.defaultLevelH != levelB
                                                                || CommandPackets.defaultLevelI != levelC
                                                                || CommandPackets.defaultLevelJ != levelD) && DataState.levelLock == 0) {
                                                            // An all-zero level set starts the countdown, and
                                                            // only when autoCountdown is 1. Any nonzero level
                                                            // turns the flag on instead. Both happen only on a
                                                            // change, so a repeated all-zero frame does not send
                                                            // the countdown task again.
                                                            if (levelA == 0 && levelB == 0 && levelC == 0 && levelD == 0) {
                                                                if (DataState.autoCountdown == 1) {
                                                                    CommandPackets.countdownK = 2;
                                                                    CanbusKeys.sendKeyCode(CommandPackets.countdownTask);
                                                                }
                                                            } else {
                                                                MainControl.setFlagOn(1);
                                                            }
                                                        }
                                                        CommandPackets.defaultLevelG = levelA;
                                                        CommandPackets.defaultLevelH = levelB;
                                                        CommandPackets.defaultLevelI = levelC;
                                                        CommandPackets.defaultLevelJ = levelD;
                                                        // The raw bytes are read again rather than taken
                                                        // from levelA..levelD, so both paths must keep using
                                                        // the same offsets 2..5.
                                                        MainControl.setLevelA(CommandPackets.encodeTempRange(frameData[startIndex + 2] & 0xff));
                                                        MainControl.setLevelB(CommandPackets.encodeTempRange(frameData[startIndex + 3] & 0xff));
                                                        MainControl.setLevelC(CommandPackets.encodeTempRange(frameData[startIndex + 4] & 0xff));
                                                        MainControl.setLevelD(CommandPackets.encodeTempRange(frameData[startIndex + 5] & 0xff));
                                                    }
                                                    break;
                                                case 30:
                                                    // Only the rear levels depend on isActive. Params
                                                    // 159-161 below are sent for every command 30 frame.
                                                    if (CanBusState.isActive()) {
                                                        MainControl.setRearLevelA(CommandPackets.encodeTempRange(frameData[startIndex + 2] & 0xff));
                                                        MainControl.setRearLevelB(CommandPackets.encodeTempRange(frameData[startIndex + 3] & 0xff));
                                                        MainControl.setRearLevelC(CommandPackets.encodeTempRange(frameData[startIndex + 4] & 0xff));
                                                        MainControl.setRearLevelD(CommandPackets.encodeTempRange(frameData[startIndex + 5] & 0xff));
                                                    }
                                                    CanbusFactory.sendParam(159, frameData[startIndex + 6] >> 6 & 1);
                                                    CanbusFactory.sendParam(160, frameData[startIndex + 6] >> 7 & 1);
                                                    CanbusFactory.sendParam(161, frameData[startIndex + 6] >> 0 & 7);
                                                    break;
                                                case 31: {
                                                    byte status = frameData[startIndex + 2];
                                                    CanbusFactory.sendParam(164, status >> 0 & 0xf);
                                                    CanbusFactory.sendParam(98, status >> 7 & 1);
                                                    CanbusFactory.sendParam(99, frameData[startIndex + 3] & 0xff);
                                                    // The widget gets byte 2 as the high byte and byte 3
                                                    // as the low byte, so 0x12 and 0x34 give 0x1234. The
                                                    // low nibble and bit 7 of byte 2 also go out
                                                    // separately as params 164 and 98.
                                                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049,
                                                            new int[]{15, frameData[startIndex + 3] & 0xff
                                                                    | frameData[startIndex + 2] << 8 & 0xff00},
                                                            null, null);
                                                    break;
                                                }
                                                case 32:
                                                    if (CanBusState.isActive()) {
                                                        byte code = frameData[startIndex + 2];
                                                        byte state = frameData[startIndex + 3];
                                                        keyCode = code & 0xff;
                                                        int index = 0;
                                                        // When the code is not in keyTable, index ends up
                                                        // equal to keyTable.length. keyIndex is updated only
                                                        // on a nonzero match, so code 0 never becomes the
                                                        // held key.
                                                        for (; index < keyTable.length; index++) {
                                                            if (keyCode == keyTable[index][0]) {
                                                                if (keyCode != 0) {
                                                                    keyIndex = index;
                                                                }
                                                                break;
                                                            }
                                                        }
                                                        // Code 7 does not take the table press/release path.
                                                        // It goes through the long-press logic, or for
                                                        // lockState 9 and 10 it sends one immediate tap of
                                                        // key 2 on press.
                                                        if (keyCode != 7) {
                                                            int pressed = state & 0xff;
                                                            // A (code, 0) call goes out on press and a (code, 1)
                                                            // call on release. Throughout this class a 0
                                                            // followed by a 1 forms one complete tap.
                                                            if (pressed == 1) {
                                                                if (index < keyTable.length) {
                                                                    CanbusKeys.sendKeyEvent(keyTable[index][1], 0);
                                                                }
                                                            } else if (pressed == 0) {
                                                                // A release is sent for the entry remembered at
                                                                // press time, not for the code in the release frame.
                                                                // 255 means nothing is held, so a second release
                                                                // without a press in between sends nothing.
                                                                if (keyIndex < keyTable.length && keyIndex != 255) {
                                                                    CanbusKeys.sendKeyEvent(keyTable[keyIndex][1], 1);
                                                                }
                                                                keyIndex = 255;
                                                            }
                                                        } else {
                                                            int carType = CanBusState.lockState;
                                                            if (carType != 9 && carType != 10) {
                                                                // 1 = press, 2 = long press, 0 = release
                                                                if (lastKeyState != state) {
                                                                    lastKeyState = state;
                                                                    if (state == 1) {
                                                                        longPressHandled = false;
                                                                        longPressCountdown = -1;
                                                                        CanbusKeys.removeTask(longPressTask);
                                                                    } else if (state == 2) {
                                                                        // Entering the long-press state arms the countdown
                                                                        // at 25 and posts longPressTask. Pressing or
                                                                        // releasing again sets the countdown to -1 and
                                                                        // removes the task.
                                                                        longPressCountdown = 25;
                                                                        CanbusKeys.postTask(longPressTask);
                                                                    } else if (state == 0) {
                                                                        // On release a short tap of key 2 goes out only when
                                                                        // longPressHandled is still false. The flag is set
                                                                        // back to false on both paths, so the next press
                                                                        // starts clean.
                                                                        if (!longPressHandled) {
                                                                            CanbusKeys.sendKeyEvent(2, 0);
                                                                            CanbusKeys.sendKeyEvent(2, 1);
                                                                        } else {
                                                                            longPressHandled = false;
                                                                        }
                                                                        longPressCountdown = -1;
                                                                        CanbusKeys.removeTask(longPressTask);
                                                                    }
                                                                }
                                                            } else if (state == 1) {
                                                                CanbusKeys.sendKeyEvent(2, 0);
                                                                CanbusKeys.sendKeyEvent(2, 1);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case 33: {
                                                    // Byte 8 goes into bits 24-31 of params 100 and 102
                                                    // but not of 101. Param 150 repeats bytes 6-7
                                                    // without it. For example, bytes 2,3 = 0x01,0x2C
                                                    // with byte 8 = 1 give 0x0100012C for param 100.
                                                    int high = (frameData[startIndex + 8] & 0xff) << 24;
                                                    CanbusFactory.sendParam(100, (frameData[startIndex + 2] & 0xff) << 8
                                                            | frameData[startIndex + 3] & 0xff | high);
                                                    CanbusFactory.sendParam(101, (frameData[startIndex + 4] & 0xff) << 8
                                                            | frameData[startIndex + 5] & 0xff);
                                                    CanbusFactory.sendParam(102, high | ((frameData[startIndex + 6] & 0xff) << 8
                                                            | frameData[startIndex + 7] & 0xff));
                                                    CanbusFactory.sendParam(150, (frameData[startIndex + 7] & 0xff) << 0
                                                            | (frameData[startIndex + 6] & 0xff) << 8);
                                                    break;
                                                }
                                                case 34: {
                                                    int high = (frameData[startIndex + 2] & 0xff) << 24;
                                                    int value = (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff;
                                                    // 0xFFFF in bytes 3-4 is sent as 0 before byte 2 is
                                                    // placed in the top byte. Byte 2 = 2 with 0xFFFF
                                                    // gives 0x02000000, and with 0x0064 gives
                                                    // 0x02000064.
                                                    CanbusFactory.sendParam(103, high | (value == 65535 ? 0 : value));
                                                    CanbusFactory.sendParam(169, frameData[startIndex + 2] & 0xff);
                                                    break;
                                                }
                                                case 35: {
                                                    int high = (frameData[startIndex + 2] & 0xff) << 24;
                                                    int value = (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff;
                                                    CanbusFactory.sendParam(104, (value == 65535 ? 0 : value) | high);
                                                    for (int i = 0; i < 5; i++) {
                                                        // Record i is the big-endian pair at startIndex+5+2i
                                                        // and startIndex+6+2i, so the pairs run (5,6)
                                                        // through (13,14). Each record is {i, value | high}.
                                                        // The stored copy is replaced only when
                                                        // sendParamIfChanged returns true, so later frames
                                                        // are compared against the last record accepted.
                                                        int offset = startIndex + i * 2;
                                                        int[] record = new int[]{i, frameData[offset + 6] & 0xff
                                                                | (frameData[offset + 5] & 0xff) << 8 | high};
                                                        if (CanbusFactory.sendParamIfChanged(105, record, shortRecords[i])) {
                                                            shortRecords[i] = record;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 36: {
                                                    CanbusFactory.sendParam(230, frameData[startIndex + 3] >> 3 & 1);
                                                    byte doors = frameData[startIndex + 2];
                                                    if (CanBusState.lastSource == 8781936) {
                                                        // For the source value 8781936, bit 3 of byte 3
                                                        // decides whether bit 6 or bit 7 of byte 2 goes to
                                                        // param 1. Every other source uses
                                                        // CanBusState.doorLayout for the same choice. Param
                                                        // 230 carries the bit 3 flag for every source.
                                                        if ((frameData[startIndex + 3] >> 3 & 1) == 0) {
                                                            CanbusFactory.sendParam(1, doors >> 6 & 1);
                                                            CanbusFactory.sendParam(2, doors >> 7 & 1);
                                                        } else {
                                                            CanbusFactory.sendParam(1, doors >> 7 & 1);
                                                            CanbusFactory.sendParam(2, doors >> 6 & 1);
                                                        }
                                                    } else if (CanBusState.doorLayout == 0) {
                                                        CanbusFactory.sendParam(1, doors >> 6 & 1);
                                                        CanbusFactory.sendParam(2, doors >> 7 & 1);
                                                    } else {
                                                        CanbusFactory.sendParam(1, doors >> 7 & 1);
                                                        CanbusFactory.sendParam(2, doors >> 6 & 1);
                                                    }
                                                    CanbusFactory.sendParam(3, doors >> 4 & 1);
                                                    CanbusFactory.sendParam(4, doors >> 5 & 1);
                                                    CanbusFactory.sendParam(5, doors >> 3 & 1);
                                                    CanbusFactory.sendParam(0, frameData[startIndex + 3] >> 7 & 1);
                                                    break;
                                                }
                                                case 37: {
                                                    byte flags = frameData[startIndex + 2];
                                                    CanbusFactory.sendParam(106, (flags & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(107, (flags & 0x40) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(108, (flags & 0x20) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(109, (flags & 4) == 0 ? 0 : 1);
                                                    // The two unit bits are placed twice: at bits 24-25
                                                    // for the params and at bits 12-13 for the widget
                                                    // payload. Unit 2 gives 0x02000000 and 0x2000.
                                                    int unit = flags & 3;
                                                    int unitHigh = unit << 24;
                                                    int unitBits = unit << 12 & 0xf000;
                                                    // 255 means no data
                                                    int value1 = frameData[startIndex + 3] & 0xff;
                                                    if (value1 == 255) {
                                                        value1 = 16777215;
                                                    }
                                                    CanbusFactory.sendParam(110, value1 | unitHigh);
                                                    // The widget payload is the value's low byte, then
                                                    // the slot number 1..4 in bits 8-11, then the unit.
                                                    // Unit 2, value 30, slot 1 gives 0x211E. Masking
                                                    // with 0xff turns the 0xFFFFFF no-data marker back
                                                    // into 0xFF here.
                                                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, value1 & 0xff | (unitBits | 0x100)}, null, null);
                                                    int value2 = frameData[startIndex + 4] & 0xff;
                                                    if (value2 == 255) {
                                                        value2 = 16777215;
                                                    }
                                                    CanbusFactory.sendParam(111, value2 | unitHigh);
                                                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, value2 & 0xff | (unitBits | 0x200)}, null, null);
                                                    int value3 = frameData[startIndex + 5] & 0xff;
                                                    if (value3 == 255) {
                                                        value3 = 16777215;
                                                    }
                                                    CanbusFactory.sendParam(112, value3 | unitHigh);
                                                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, value3 & 0xff | (unitBits | 0x300)}, null, null);
                                                    int value4 = frameData[startIndex + 6] & 0xff;
                                                    if (value4 == 255) {
                                                        value4 = 16777215;
                                                    }
                                                    CanbusFactory.sendParam(113, value4 | unitHigh);
                                                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, unitBits | 0x400 | value4 & 0xff}, null, null);
                                                    int value5 = frameData[startIndex + 7] & 0xff;
                                                    // The fifth value gets the same no-data mapping but
                                                    // goes to param 114 only, with no widget dispatch.
                                                    CanbusFactory.sendParam(114, (value5 == 255 ? 16777215 : value5) | unitHigh);
                                                    break;
                                                }
                                                case 38: {
                                                    byte b2 = frameData[startIndex + 2];
                                                    CanbusFactory.sendParam(115, (b2 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(116, (b2 & 0x70) >> 4);
                                                    CanbusFactory.sendParam(117, (b2 & 0xc) >> 2);
                                                    CanbusFactory.sendParam(118, b2 & 3);
                                                    byte b3 = frameData[startIndex + 3];
                                                    CanbusFactory.sendParam(119, (b3 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(120, (b3 & 0x40) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(121, (b3 & 0x20) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(122, (b3 & 0x10) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(123, b3 & 7);
                                                    byte b4 = frameData[startIndex + 4];
                                                    CanbusFactory.sendParam(124, (b4 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(125, (b4 & 0x40) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(126, (b4 & 0x20) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(127, (b4 & 0x10) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(128, (b4 & 8) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(129, b4 & 7);
                                                    byte b5 = frameData[startIndex + 5];
                                                    CanbusFactory.sendParam(130, (b5 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(131, (b5 & 0x40) == 0 ? 0 : 1);
                                                    int carType = CanBusState.lockState;
                                                    // Params 156 and 157 are sent only for lockState 9,
                                                    // 10 and 11. Params 272 and 273 carry the same two
                                                    // bits for every lockState.
                                                    if (carType == 9 || carType == 10 || carType == 11) {
                                                        CanbusFactory.sendParam(156, (b5 & 0x20) == 0 ? 0 : 1);
                                                        CanbusFactory.sendParam(157, (b5 & 0x10) == 0 ? 0 : 1);
                                                    }
                                                    CanbusFactory.sendParam(272, b5 >> 5 & 1);
                                                    CanbusFactory.sendParam(273, b5 >> 4 & 1);
                                                    CanbusFactory.sendParam(132, b5 >> 2 & 3);
                                                    CanbusFactory.sendParam(206, b5 >> 0 & 3);
                                                    break;
                                                }
                                                case 39: {
                                                    int high = (frameData[startIndex + 2] & 0xff) << 24;
                                                    for (int i = 0; i < 15; i++) {
                                                        // Fifteen big-endian pairs, (3,4) through (31,32),
                                                        // each tagged with its slot number and with byte 2
                                                        // in the top byte. Like shortRecords, the stored
                                                        // copy changes only when sendParamIfChanged returns
                                                        // true.
                                                        int offset = startIndex + i * 2;
                                                        int[] record = new int[]{i, frameData[offset + 4] & 0xff
                                                                | (frameData[offset + 3] & 0xff) << 8 | high};
                                                        if (CanbusFactory.sendParamIfChanged(134, record, longRecords[i])) {
                                                            longRecords[i] = record;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 40: {
                                                    // The top block has already decoded climate for this
                                                    // source, so stopping here keeps the two layouts
                                                    // from overwriting the same params within one frame.
                                                    if (CanBusState.lastSource == 8781936) {
                                                        break;
                                                    }
                                                    // Byte 1 is read as the payload length, and only the
                                                    // optional bytes 12 and 13 below depend on it. All
                                                    // other offsets in this case are read whatever it
                                                    // says.
                                                    byte dataLength = frameData[startIndex + 1];
                                                    byte b3 = frameData[startIndex + 2];
                                                    CanbusFactory.sendParam(10, b3 >> 7 & 1);
                                                    CanbusFactory.sendParam(11, b3 >> 6 & 1);
                                                    CanbusFactory.sendParam(12, b3 >> 5 & 1);
                                                    CanbusFactory.sendParam(13, b3 >> 4 & 1);
                                                    CanbusFactory.sendParam(26, b3 >> 3 & 1);
                                                    CanbusFactory.sendParam(14, b3 >> 2 & 1);
                                                    CanbusFactory.sendParam(15, b3 >> 1 & 1);
                                                    byte b4 = frameData[startIndex + 3];
                                                    int fanLevel = b4 & 0xf;
                                                    // The fan level nibble can hold up to 15 but is
                                                    // capped at 7, so 9 sends 7.
                                                    CanbusFactory.sendParam(21, fanLevel > 7 ? 7 : fanLevel);
                                                    // Byte 6 carries the unit flag in bit 0. The same
                                                    // bit picks the front scale, the rear scale and the
                                                    // outside-temperature formula below.
                                                    int unitIndex = startIndex + 6;
                                                    CanbusFactory.sendParam(37, frameData[unitIndex] >> 0 & 1);
                                                    int leftTemp = frameData[startIndex + 4] & 0xff;
                                                    int rightTemp = frameData[startIndex + 5] & 0xff;
                                                    // When the system property is set, bytes 4 and 5
                                                    // trade places, so param 27 comes from byte 5 and
                                                    // param 28 from byte 4. The top block applies the
                                                    // same swap to bytes 8 and 9.
                                                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                                        leftTemp = frameData[startIndex + 5] & 0xff;
                                                        rightTemp = frameData[startIndex + 4] & 0xff;
                                                    }
                                                    // bit 0 of byte 6 selects the temperature unit
                                                    if ((frameData[unitIndex] >> 0 & 1) == 0) {
                                                        // This is the scale used when byte 6 bit 0 is clear.
                                                        // 0 sends -2 and 31 sends -3. 1..29 maps to
                                                        // raw*5+175, so 1 gives 180 and 29 gives 320. 32..35
                                                        // maps to 160..175 and 36..37 maps to 150..155. The
                                                        // pieces join into one run from 150 to 320 in steps
                                                        // of 5, and any other raw value sends -1.
                                                        if (leftTemp != 0) {
                                                            if (leftTemp != 31) {
                                                                if (leftTemp >= 1 && leftTemp <= 29) {
                                                                    CanbusFactory.sendParam(27, leftTemp * 5 + 175);
                                                                } else if (leftTemp >= 32 && leftTemp <= 35) {
                                                                    CanbusFactory.sendParam(27, (leftTemp - 32) * 5 + 160);
                                                                } else if (leftTemp >= 36 && leftTemp <= 37) {
                                                                    CanbusFactory.sendParam(27, (leftTemp - 36) * 5 + 150);
                                                                } else {
                                                                    CanbusFactory.sendParam(27, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(27, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(27, -2);
                                                        }
                                                        if (rightTemp != 0) {
                                                            if (rightTemp != 31) {
                                                                if (rightTemp >= 1 && rightTemp <= 29) {
                                                                    CanbusFactory.sendParam(28, rightTemp * 5 + 175);
                                                                } else if (rightTemp >= 32 && rightTemp <= 35) {
                                                                    CanbusFactory.sendParam(28, (rightTemp - 32) * 5 + 160);
                                                                } else if (rightTemp >= 36 && rightTemp <= 37) {
                                                                    CanbusFactory.sendParam(28, (rightTemp - 36) * 5 + 150);
                                                                } else {
                                                                    CanbusFactory.sendParam(28, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(28, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(28, -2);
                                                        }
                                                    } else {
                                                        // This is the scale used when byte 6 bit 0 is set:
                                                        // raw*10, so 22 gives 220. 0 sends -2 and 255 sends
                                                        // -3. No -1 case exists on this scale.
                                                        if (leftTemp != 0) {
                                                            if (leftTemp != 255) {
                                                                CanbusFactory.sendParam(27, leftTemp * 10);
                                                            } else {
                                                                CanbusFactory.sendParam(27, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(27, -2);
                                                        }
                                                        if (rightTemp != 0) {
                                                            if (rightTemp != 255) {
                                                                CanbusFactory.sendParam(28, rightTemp * 10);
                                                            } else {
                                                                CanbusFactory.sendParam(28, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(28, -2);
                                                        }
                                                    }
                                                    CanbusFactory.sendParam(16, frameData[unitIndex] >> 6 & 1);
                                                    CanbusFactory.sendParam(65, frameData[unitIndex] >> 7 & 1);
                                                    CanbusFactory.sendParam(54, frameData[unitIndex] >> 5 & 1);
                                                    CanbusFactory.sendParam(52, frameData[unitIndex] >> 4 & 1);
                                                    CanbusFactory.sendParam(53, frameData[unitIndex] >> 3 & 1);
                                                    CanbusFactory.sendParam(67, frameData[unitIndex] >> 2 & 1);
                                                    if ((frameData[unitIndex] >> 0 & 1) == 0) {
                                                        int rearLeftTemp = frameData[startIndex + 8] & 0xff;
                                                        if (rearLeftTemp != 0) {
                                                            if (rearLeftTemp != 31) {
                                                                // The rear scale differs from the front one. 1..29
                                                                // still gives 180..320, but 33..38 maps to 150..175
                                                                // through (raw-33)*5+150, so 33 gives 150 and 38
                                                                // gives 175. 0 sends -2, 31 sends -3 and anything
                                                                // else sends -1.
                                                                if (rearLeftTemp >= 1 && rearLeftTemp <= 29) {
                                                                    CanbusFactory.sendParam(40, rearLeftTemp * 5 + 175);
                                                                } else if (rearLeftTemp >= 33 && rearLeftTemp <= 38) {
                                                                    CanbusFactory.sendParam(40, (rearLeftTemp - 33) * 5 + 150);
                                                                } else {
                                                                    CanbusFactory.sendParam(40, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(40, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(40, -2);
                                                        }
                                                        int rearRightTemp = frameData[startIndex + 10] & 0xff;
                                                        if (rearRightTemp != 0) {
                                                            if (rearRightTemp != 31) {
                                                                if (rearRightTemp >= 1 && rearRightTemp <= 29) {
                                                                    CanbusFactory.sendParam(41, rearRightTemp * 5 + 175);
                                                                } else if (rearRightTemp >= 33 && rearRightTemp <= 38) {
                                                                    CanbusFactory.sendParam(41, (rearRightTemp - 33) * 5 + 150);
                                                                } else {
                                                                    CanbusFactory.sendParam(41, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(41, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(41, -2);
                                                        }
                                                    } else {
                                                        int rearLeftTemp = frameData[startIndex + 8] & 0xff;
                                                        if (rearLeftTemp != 0) {
                                                            if (rearLeftTemp != 255) {
                                                                CanbusFactory.sendParam(40, rearLeftTemp * 10);
                                                            } else {
                                                                CanbusFactory.sendParam(40, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(40, -2);
                                                        }
                                                        int rearRightTemp = frameData[startIndex + 10] & 0xff;
                                                        if (rearRightTemp != 0) {
                                                            if (rearRightTemp != 255) {
                                                                CanbusFactory.sendParam(41, rearRightTemp * 10);
                                                            } else {
                                                                CanbusFactory.sendParam(41, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(41, -2);
                                                        }
                                                    }
                                                    int rearIndex = startIndex + 9;
                                                    CanbusFactory.sendParam(42, frameData[rearIndex] >> 7 & 1);
                                                    CanbusFactory.sendParam(46, frameData[rearIndex] >> 6 & 1);
                                                    CanbusFactory.sendParam(47, frameData[rearIndex] >> 5 & 1);
                                                    CanbusFactory.sendParam(43, frameData[rearIndex] >> 4 & 1);
                                                    CanbusFactory.sendParam(44, frameData[rearIndex] >> 0 & 0xf);
                                                    int carType = CanBusState.lockState;
                                                    // For lockState 90, 91, 76 and 63 the airflow params
                                                    // come from byte 11 and include the rear params
                                                    // 22-24. Every other lockState takes params 18-20
                                                    // and 77 from the top bits of byte 3, and 22-24 are
                                                    // left untouched.
                                                    if (carType != 90 && carType != 91 && carType != 76 && carType != 63) {
                                                        CanbusFactory.sendParam(18, b4 >> 7 & 1);
                                                        CanbusFactory.sendParam(19, b4 >> 6 & 1);
                                                        // b4 is a signed byte, so the shift copies the sign
                                                        // bit into the upper bits. Only the &1 and &7 masks
                                                        // keep the result in range. For example, 0xE0
                                                        // shifted by 5 gives -1, and &7 turns that into 7.
                                                        int modeBits = b4 >> 5;
                                                        CanbusFactory.sendParam(20, modeBits & 1);
                                                        CanbusFactory.sendParam(77, modeBits & 7);
                                                    } else {
                                                        int modeIndex = startIndex + 11;
                                                        int frontHigh;
                                                        // The order matters here. rearHigh, frontAuto and
                                                        // rearAuto copy bit 4 before frontHigh can be raised
                                                        // by the front mode below. Moving the copies after
                                                        // the mode decode would make the auto and rear-high
                                                        // flags follow the front mode as well.
                                                        if ((frameData[modeIndex] >> 4 & 1) == 1) {
                                                            frontHigh = 1;
                                                        } else {
                                                            frontHigh = 0;
                                                        }
                                                        int rearHigh = frontHigh;
                                                        int frontAuto = frontHigh;
                                                        int rearAuto = frontHigh;
                                                        int frontMode = frameData[modeIndex] & 3;
                                                        int frontLow;
                                                        // The front mode in bits 0-1 adds to the bit-4 seed:
                                                        // 1 sets low only, 2 sets low and high, 3 sets high
                                                        // only, and 0 leaves low at 0 with high equal to bit
                                                        // 4.
                                                        if (frontMode != 1) {
                                                            if (frontMode != 2) {
                                                                if (frontMode != 3) {
                                                                    frontLow = 0;
                                                                } else {
                                                                    frontLow = 0;
                                                                    frontHigh = 1;
                                                                }
                                                            } else {
                                                                frontHigh = 1;
                                                                frontLow = 1;
                                                            }
                                                        } else {
                                                            frontLow = 1;
                                                        }
                                                        // The rear mode in bits 2-3 follows the same mapping
                                                        // as the front mode, seeded by rearHigh, which was
                                                        // copied from bit 4 before any front adjustment.
                                                        int rearMode = frameData[modeIndex] >> 2 & 3;
                                                        int rearLow;
                                                        if (rearMode != 1) {
                                                            if (rearMode != 2) {
                                                                if (rearMode != 3) {
                                                                    rearLow = 0;
                                                                } else {
                                                                    rearLow = 0;
                                                                    rearHigh = 1;
                                                                }
                                                            } else {
                                                                rearLow = 1;
                                                                rearHigh = 1;
                                                            }
                                                        } else {
                                                            rearLow = 1;
                                                        }
                                                        CanbusFactory.sendParam(18, frontAuto);
                                                        CanbusFactory.sendParam(19, frontLow);
                                                        CanbusFactory.sendParam(20, frontHigh);
                                                        CanbusFactory.sendParam(22, rearAuto);
                                                        CanbusFactory.sendParam(23, rearLow);
                                                        CanbusFactory.sendParam(24, rearHigh);
                                                    }
                                                    // Bytes 12 and 13 are decoded only when byte 1
                                                    // reports at least 11. Shorter frames leave params
                                                    // 166, 86, 76, 92, 33 and 36 at whatever they held
                                                    // before.
                                                    if (dataLength >= 11) {
                                                        int extraIndex = startIndex + 12;
                                                        CanbusFactory.sendParam(166, frameData[extraIndex] >> 0 & 3);
                                                        CanbusFactory.sendParam(86, frameData[extraIndex] >> 2 & 7);
                                                        CanbusFactory.sendParam(76, frameData[extraIndex] >> 7 & 1);
                                                        CanbusFactory.sendParam(92, frameData[extraIndex] >> 5 & 1);
                                                        int seatIndex = startIndex + 13;
                                                        CanbusFactory.sendParam(33, frameData[seatIndex] >> 7 & 1);
                                                        CanbusFactory.sendParam(36, frameData[seatIndex] >> 6 & 1);
                                                    }
                                                    // Param 155 always receives the raw byte. 0 and 255
                                                    // are treated as having no reading, which leads to
                                                    // setOutsideTempRaw(0) instead of setOutsideTemp.
                                                    int outsideTemp = frameData[startIndex + 7] & 0xff;
                                                    CanbusFactory.sendParam(155, outsideTemp);
                                                    if (outsideTemp != 255 && outsideTemp != 0) {
                                                        // With the unit bit clear and the temperature
                                                        // property not equal to 1, the value is raw*5+600,
                                                        // so raw 100 gives 1100. Otherwise bit 28 is set as
                                                        // a flag over raw*9+600, so raw 100 gives 0x10000000
                                                        // | 1500.
                                                        MainControl.setOutsideTemp((frameData[unitIndex] >> 0 & 1) != 1
                                                                && SystemProperties.getInt("persist.fyt.temperature", 0) != 1
                                                                ? outsideTemp * 5 + 600
                                                                : 0x10000000 | outsideTemp * 9 + 600);
                                                        // This break is what keeps setOutsideTempRaw(0) from
                                                        // running after a valid reading has been set.
                                                        break;
                                                    }
                                                    MainControl.setOutsideTempRaw(0);
                                                    break;
                                                }
                                                case 41:
                                                    // Checking active keeps the two steering sources
                                                    // from alternating once command 125 / 0x08 frames
                                                    // have been seen.
                                                    if (!active) {
                                                        CanbusFactory.sendSteerAngle(frameData[startIndex + 2], frameData[startIndex + 3], false, 500);
                                                    }
                                                    break;
                                                case 42: {
                                                    byte code = frameData[startIndex + 2];
                                                    byte state = frameData[startIndex + 3];
                                                    auxKeyCode = code & 0xff;
                                                    int index = 0;
                                                    for (; index < auxKeyTable.length; index++) {
                                                        if (auxKeyCode == auxKeyTable[index][0]) {
                                                            if (auxKeyCode != 0) {
                                                                auxKeyIndex = index;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // Codes 32, 12 and 34 open panels on press only and
                                                    // never go through the table release path.
                                                    // auxKeyIndex can still be set by the lookup above
                                                    // for these codes and is not reset to 255 here.
                                                    if (auxKeyCode == 32) {
                                                        if ((state & 0xff) == 1) {
                                                            openVehiclePanel();
                                                        }
                                                    } else if (auxKeyCode == 12 || auxKeyCode == 34) {
                                                        if ((state & 0xff) == 1) {
                                                            openTripPanel();
                                                        }
                                                    } else {
                                                        int pressed = state & 0xff;
                                                        if (pressed == 1) {
                                                            if (index < auxKeyTable.length) {
                                                                CanbusKeys.sendKeyEvent(auxKeyTable[index][1], 0);
                                                            }
                                                        } else if (pressed == 0) {
                                                            // As in case 32, the release goes to the entry
                                                            // remembered at press time, and the index is then
                                                            // reset to 255.
                                                            if (auxKeyIndex < auxKeyTable.length && auxKeyIndex != 255) {
                                                                CanbusKeys.sendKeyEvent(auxKeyTable[auxKeyIndex][1], 1);
                                                            }
                                                            auxKeyIndex = 255;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 43:
                                                    CanbusFactory.sendParam(170, frameData[startIndex + 2] & 0xff);
                                                    CanbusFactory.sendParam(171, (frameData[startIndex + 3] & 0xff) << 8
                                                            | frameData[startIndex + 4] & 0xff);
                                                    CanbusFactory.sendParam(172, frameData[startIndex + 6] & 0xff
                                                            | (frameData[startIndex + 5] & 0xff) << 8);
                                                    break;
                                                case 47:
                                                    if (CanBusState.isActive()) {
                                                        byte code = frameData[startIndex + 2];
                                                        byte state = frameData[startIndex + 3];
                                                        pairCode = code & 0xff;
                                                        int index = 0;
                                                        for (; index < pairTableD.length; index++) {
                                                            if (pairCode == pairTableD[index][0]) {
                                                                if (pairCode != 0) {
                                                                    pairIndex = index;
                                                                }
                                                                break;
                                                            }
                                                        }
                                                        switch (pairCode) {
                                                            case 17:
                                                                if (state == 1) {
                                                                    // TimeState.mode minus 65536 equal to 0, 1 or 2
                                                                    // picks a different key. For code 17 with
                                                                    // swapCameraKeys 1, a tap of key 75 goes out only
                                                                    // inside that range. Without the swap, 75 is sent
                                                                    // inside the range and 24 outside it.
                                                                    int source = TimeState.mode;
                                                                    if (DataState.swapCameraKeys == 1) {
                                                                        if (source - 65536 == 0 || 1 == source - 65536
                                                                                || 2 == source - 65536) {
                                                                            CanbusKeys.sendKeyEvent(75, 0);
                                                                            CanbusKeys.sendKeyEvent(75, 1);
                                                                        }
                                                                    } else if (source - 65536 != 0 && 1 != source - 65536
                                                                            && 2 != source - 65536) {
                                                                        CanbusKeys.sendKeyEvent(24, 0);
                                                                        CanbusKeys.sendKeyEvent(24, 1);
                                                                    } else {
                                                                        CanbusKeys.sendKeyEvent(75, 0);
                                                                        CanbusKeys.sendKeyEvent(75, 1);
                                                                    }
                                                                }
                                                                break;
                                                            case 18:
                                                                if (state == 1) {
                                                                    int source = TimeState.mode;
                                                                    // For code 18 with swapCameraKeys 1, a tap of key 74
                                                                    // goes out only outside the range. Without the swap,
                                                                    // 74 is sent outside the range and 24 inside it.
                                                                    if (DataState.swapCameraKeys == 1) {
                                                                        if (source - 65536 != 0 && 1 != source - 65536
                                                                                && 2 != source - 65536) {
                                                                            CanbusKeys.sendKeyEvent(74, 0);
                                                                            CanbusKeys.sendKeyEvent(74, 1);
                                                                        }
                                                                    } else if (source - 65536 != 0 && 1 != source - 65536
                                                                            && 2 != source - 65536) {
                                                                        CanbusKeys.sendKeyEvent(74, 0);
                                                                        CanbusKeys.sendKeyEvent(74, 1);
                                                                    } else {
                                                                        CanbusKeys.sendKeyEvent(24, 0);
                                                                        CanbusKeys.sendKeyEvent(24, 1);
                                                                    }
                                                                }
                                                                break;
                                                            case 19:
                                                                if (state == 1) {
                                                                    // Code 19 brings AppConfig.targetApp to the front
                                                                    // when it is not already on top. When it is on top,
                                                                    // a tap of key 18 goes out instead.
                                                                    if (!AppLauncher.isTop(AppConfig.targetApp)) {
                                                                        AppLauncher.launch(AppConfig.targetApp);
                                                                    } else {
                                                                        CanbusKeys.sendKeyEvent(18, 0);
                                                                        CanbusKeys.sendKeyEvent(18, 1);
                                                                    }
                                                                }
                                                                break;
                                                            default:
                                                                // Unlike 17-19, this path does not read the state
                                                                // byte, so every frame with a nonzero code sends a
                                                                // full tap of the entry at pairIndex.
                                                                if (pairCode != 0 && pairIndex < pairTableD.length) {
                                                                    CanbusKeys.sendKeyEvent(pairTableD[pairIndex][1], 0);
                                                                    CanbusKeys.sendKeyEvent(pairTableD[pairIndex][1], 1);
                                                                }
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                case 48:
                                                    // The version text is every byte after the command
                                                    // and the length byte, decoded with the platform
                                                    // default charset.
                                                    CanbusFactory.setVersion(new String(frameData, startIndex + 2, length - 2));
                                                    break;
                                                case 49:
                                                    CanbusFactory.sendParam(183, frameData[startIndex + 2] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(184, frameData[startIndex + 2] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(185, frameData[startIndex + 3] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(186, frameData[startIndex + 3] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(187, frameData[startIndex + 4] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(188, frameData[startIndex + 4] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(189, frameData[startIndex + 5] >> 0 & 0xff);
                                                    CanbusFactory.sendParam(190, frameData[startIndex + 6] >> 0 & 1);
                                                    break;
                                                case 50: {
                                                    int carType = CanBusState.lockState;
                                                    boolean alwaysSync = carType == 75 || carType == 111 || carType == 122
                                                            || carType == 133 || (carType >= 49 && carType <= 51)
                                                            || (carType >= 56 && carType <= 58);
                                                    // Light frames are acted on for the listed lockState
                                                    // values, including the ranges 49..51 and 56..58.
                                                    // Any other lockState needs a nonzero static
                                                    // lightSyncMode.
                                                    if (!alwaysSync && lightSyncMode == 0) {
                                                        break;
                                                    }
                                                    byte lights = frameData[startIndex + 2];
                                                    // Bit 2 is stored in the static lightSwitchValid on
                                                    // every frame that passes the gate. The headlight
                                                    // bit is used only while it is 1.
                                                    if ((lightSwitchValid = lights >> 2 & 1) == 1) {
                                                        int headlight = lights >> 3 & 1;
                                                        // Night mode changes only on an edge of the
                                                        // headlight bit. headlightState is updated even
                                                        // while the 360 camera is enabled, so switching the
                                                        // camera off later does not replay a missed change.
                                                        if (headlightState != headlight) {
                                                            headlightState = headlight;
                                                            if (!CanbusFactory.isCamera360Enabled()) {
                                                                if (headlightState == 1) {
                                                                    CanbusFactory.setNightMode(1);
                                                                } else {
                                                                    CanbusFactory.setNightMode(0);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Bit 0 set with bit 6 clear sends the serial
                                                    // command on every such frame, not just on a change.
                                                    if ((frameData[startIndex + 2] & 1) == 1 && (frameData[startIndex + 2] >> 6 & 1) == 0) {
                                                        SerialDeviceSetup.sendCommand(227, 132, 2, 8, 1);
                                                    }
                                                    break;
                                                }
                                                case 51: {
                                                    byte key = frameData[startIndex + 2];
                                                    // Key values 1-5 each map to one tap, and any other
                                                    // value is ignored.
                                                    if (key == 1) {
                                                        CanbusKeys.sendKeyEvent(34, 0);
                                                        CanbusKeys.sendKeyEvent(34, 1);
                                                    } else if (key == 2) {
                                                        CanbusKeys.sendKeyEvent(35, 0);
                                                        CanbusKeys.sendKeyEvent(35, 1);
                                                    } else if (key == 3) {
                                                        CanbusKeys.sendKeyEvent(32, 0);
                                                        CanbusKeys.sendKeyEvent(32, 1);
                                                    } else if (key == 4) {
                                                        CanbusKeys.sendKeyEvent(33, 0);
                                                        CanbusKeys.sendKeyEvent(33, 1);
                                                    } else if (key == 5) {
                                                        CanbusKeys.sendKeyEvent(29, 0);
                                                        CanbusKeys.sendKeyEvent(29, 1);
                                                    }
                                                    break;
                                                }
                                                case 80:
                                                    CanbusFactory.sendParam(167, frameData[startIndex + 2] >> 2 & 3);
                                                    CanbusFactory.sendParam(168, 3 & frameData[startIndex + 2] >> 0);
                                                    CanbusFactory.sendParam(165, frameData[startIndex + 3] & 0xff);
                                                    CanbusFactory.sendParam(245, frameData[startIndex + 4] & 0xff);
                                                    CanbusFactory.sendParam(246, frameData[startIndex + 5] & 0xff);
                                                    CanbusFactory.sendParam(271, frameData[startIndex + 6] & 0xff);
                                                    break;
                                                case 81: {
                                                    byte code = frameData[startIndex + 2];
                                                    byte state = frameData[startIndex + 3];
                                                    buttonKeyCode = code & 0xff;
                                                    int index = 0;
                                                    for (; index < buttonKeyTable.length; index++) {
                                                        if (buttonKeyCode == buttonKeyTable[index][0]) {
                                                            if (buttonKeyCode != 0) {
                                                                buttonKeyIndex = index;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // knob codes carry the number of steps in the state byte
                                                    if (buttonKeyCode == 129) {
                                                        // The state byte is a step count from 0 to 255. Each
                                                        // step sends a down event and one up event follows.
                                                        // State 3 gives three downs and an up, and state 0
                                                        // gives only the up.
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(7, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(7, 1);
                                                    } else if (buttonKeyCode == 130) {
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(8, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(8, 1);
                                                    } else if (buttonKeyCode == 133) {
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(31, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(31, 1);
                                                    } else if (buttonKeyCode == 134) {
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(30, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(30, 1);
                                                    } else {
                                                        // Only codes 22 and 135 in buttonKeyTable reach this
                                                        // path. The other table entries are taken by the
                                                        // knob branches above.
                                                        int pressed = state & 0xff;
                                                        if (pressed == 1) {
                                                            if (index < buttonKeyTable.length) {
                                                                CanbusKeys.sendKeyEvent(buttonKeyTable[index][1], 0);
                                                            }
                                                        } else if (pressed == 0) {
                                                            if (buttonKeyIndex < buttonKeyTable.length && buttonKeyIndex != 255) {
                                                                CanbusKeys.sendKeyEvent(buttonKeyTable[buttonKeyIndex][1], 1);
                                                            }
                                                            buttonKeyIndex = 255;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 82: {
                                                    CanbusFactory.sendParam(162, frameData[startIndex + 2] >> 7 & 1);
                                                    CanbusFactory.sendParam(207, frameData[startIndex + 2] >> 4 & 7);
                                                    CanbusFactory.sendParam(182, frameData[startIndex + 4] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(163, frameData[startIndex + 4] >> 0 & 7);
                                                    CanbusFactory.sendParam(196, frameData[startIndex + 3] >> 4 & 7);
                                                    CanbusFactory.sendParam(197, frameData[startIndex + 3] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(198, frameData[startIndex + 5] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(199, frameData[startIndex + 5] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(247, frameData[startIndex + 6] >> 4 & 1);
                                                    CanbusFactory.sendParam(248, frameData[startIndex + 6] >> 2 & 3);
                                                    CanbusFactory.sendParam(249, frameData[startIndex + 6] >> 0 & 3);
                                                    CanbusFactory.sendParam(250, frameData[startIndex + 7] >> 5 & 7);
                                                    CanbusFactory.sendParam(251, frameData[startIndex + 7] >> 2 & 7);
                                                    CanbusFactory.sendParam(252, frameData[startIndex + 8] >> 6 & 3);
                                                    CanbusFactory.sendParam(253, frameData[startIndex + 8] >> 4 & 3);
                                                    CanbusFactory.sendParam(283, frameData[startIndex + 8] >> 3 & 1);
                                                    CanbusFactory.sendParam(284, frameData[startIndex + 8] >> 0 & 7);
                                                    int carType = CanBusState.lockState;
                                                    // Params 162-284 are sent for every lockState.
                                                    // Option 23 is set only for lockState 110, 101 and
                                                    // 103: 0 when the low two bits of byte 2 equal 1,
                                                    // otherwise 1.
                                                    if (carType != 110 && carType != 101 && carType != 103) {
                                                        break;
                                                    }
                                                    if ((frameData[startIndex + 2] >> 0 & 3) == 1) {
                                                        MainControl.setOption(23, 0);
                                                        break;
                                                    }
                                                    MainControl.setOption(23, 1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        } else {
                                            int panel = frameData[startIndex + 2] & 0xff;
                                            int data4 = frameData[startIndex + 4] & 0xff;
                                            int data5 = frameData[startIndex + 5] & 0xff;
                                            int data6 = frameData[startIndex + 6] & 0xff;
                                            int data7 = frameData[startIndex + 7] & 0xff;
                                            int data8 = frameData[startIndex + 8] & 0xff;
                                            int data9 = frameData[startIndex + 9] & 0xff;
                                            // A panel action runs only when the panel byte differs
                                            // from the previous frame. Repeated frames for the
                                            // same panel refresh the params without reopening
                                            // anything.
                                            if (panel != currentPanel) {
                                                if (panel == 1) {
                                                    CanbusKeys.sendKeyEvent(24, 0);
                                                    CanbusKeys.sendKeyEvent(24, 1);
                                                } else if (panel == 129) {
                                                    openPowerPanel();
                                                } else if (panel == 2) {
                                                    openTripPanel();
                                                } else if (panel == 3) {
                                                    CanbusKeys.sendKeyEvent(54, 0);
                                                    CanbusKeys.sendKeyEvent(54, 1);
                                                } else if (panel == 4) {
                                                    openChargePanel();
                                                }
                                                currentPanel = panel;
                                            }
                                            CanbusFactory.sendParam(181, frameData[startIndex + 2] & 0xff);
                                            // For panels 2 and 4 the data bytes are decoded only
                                            // when byte 3 is 0. The panel byte itself always goes
                                            // to param 181.
                                            if (panel == 2) {
                                                if ((frameData[startIndex + 3] & 0xff) == 0) {
                                                    CanbusFactory.sendParam(173, data4 & 0xf);
                                                    CanbusFactory.sendParam(176, data5 >> 4 & 0xf);
                                                    CanbusFactory.sendParam(177, data5 >> 0 & 0xf);
                                                    // data8/data9 and data6/data7 are little-endian
                                                    // pairs. data8 = 0x10 with data9 = 0x02 gives
                                                    // 0x0210, which is 528.
                                                    CanbusFactory.sendParam(174, data9 << 8 & 0xff00 | data8 & 0xff);
                                                    CanbusFactory.sendParam(175, data7 << 8 & 0xff00 | data6 & 0xff);
                                                    CanbusFactory.sendParam(180, FileUtil.bytesToShort(frameData[startIndex + 14], frameData[startIndex + 15]));
                                                }
                                            } else if (panel == 4) {
                                                if ((frameData[startIndex + 3] & 0xff) == 0) {
                                                    CanbusFactory.sendParam(200, data4 & 0xf);
                                                    CanbusFactory.sendParam(201, data5 >> 4 & 0xf);
                                                    CanbusFactory.sendParam(202, data5 >> 0 & 0xf);
                                                    CanbusFactory.sendParam(203, data9 << 8 & 0xff00 | 0xff & data8);
                                                    CanbusFactory.sendParam(204, FileUtil.bytesToShort(frameData[startIndex + 14], frameData[startIndex + 15]));
                                                }
                                            } else if (panel == 1 || panel == 129) {
                                                // Byte 3 selects a page for panels 1 and 129. 0
                                                // holds the current values and 1 the history. Both
                                                // tests use the signed byte directly, which only
                                                // works because both values are below 0x80.
                                                if (frameData[startIndex + 3] == 0) {
                                                    CanbusFactory.sendParam(191, data4);
                                                    CanbusFactory.sendParam(193, data5 & 0xf);
                                                    CanbusFactory.sendParam(192, data7 << 8 & 0xff00 | 0xff & data6);
                                                    CanbusFactory.sendParam(194, 1 & data5 >> 5);
                                                } else if (frameData[startIndex + 3] == 1) {
                                                    // Slot 0 takes byte 4 unmasked, so values of 0x80
                                                    // and above are stored as negative numbers. Slots
                                                    // 1..6 come from the byte pairs (6,5), (8,7) up to
                                                    // (16,15), passed to bytesToShort in that order.
                                                    historyValues[0] = frameData[startIndex + 4];
                                                    for (int i = 1; i < 7; i++) {
                                                        int offset = (i - 1) * 2;
                                                        int value = FileUtil.bytesToShort(frameData[startIndex + 6 + offset],
                                                                frameData[offset + startIndex + 5]);
                                                        if (historyValues[i] != value) {
                                                            historyValues[i] = value;
                                                        }
                                                    }
                                                    // The whole array is dispatched on every history
                                                    // frame, whether or not any slot changed.
                                                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 195, historyValues);
                                                }
                                            }
                                        }
                                    } else {
                                        CanbusFactory.sendParam(208, frameData[startIndex + 2] >> 0 & 1);
                                        CanbusFactory.sendParam(209, frameData[startIndex + 2] >> 1 & 1);
                                        CanbusFactory.sendParam(210, frameData[startIndex + 2] >> 2 & 1);
                                        CanbusFactory.sendParam(211, frameData[startIndex + 2] >> 3 & 1);
                                        CanbusFactory.sendParam(212, frameData[startIndex + 2] >> 4 & 1);
                                        CanbusFactory.sendParam(213, frameData[startIndex + 2] >> 5 & 1);
                                        CanbusFactory.sendParam(214, frameData[startIndex + 5] >> 0 & 1);
                                        CanbusFactory.sendParam(215, frameData[startIndex + 5] >> 1 & 1);
                                        CanbusFactory.sendParam(216, frameData[startIndex + 5] >> 2 & 1);
                                        CanbusFactory.sendParam(217, frameData[startIndex + 5] >> 3 & 1);
                                        CanbusFactory.sendParam(218, frameData[startIndex + 5] >> 4 & 1);
                                        CanbusFactory.sendParam(219, frameData[startIndex + 5] >> 5 & 1);
                                    }
                                } else {
                                    // Byte 2 is masked to 0..255 here, which is why 0xf0 and 0xf1
                                    // can be compared as written.
                                    int i2 = frameData[startIndex + 2] & 0xff;
                                    if (i2 == 1) {
                                        // The turn-light bits 3 and 4 go to one of two update
                                        // calls depending on the system property. Params 140 and
                                        // 141 get the same two bits in either case.
                                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                                            CommandPackets.updateTurnLights(frameData[startIndex + 3] >> 3 & 1,
                                                    frameData[startIndex + 3] >> 4 & 1, 0);
                                        } else {
                                            CommandPackets.updateTurnLightsReversed(frameData[startIndex + 3] >> 3 & 1,
                                                    frameData[startIndex + 3] >> 4 & 1, 0);
                                        }
                                        CanbusFactory.sendParam(135, frameData[startIndex + 3] >> 6 & 1);
                                        CanbusFactory.sendParam(136, frameData[startIndex + 3] >> 5 & 1);
                                        CanbusFactory.sendParam(137, frameData[startIndex + 3] >> 7 & 1);
                                        CanbusFactory.sendParam(140, frameData[startIndex + 3] >> 3 & 1);
                                        CanbusFactory.sendParam(141, frameData[startIndex + 3] >> 4 & 1);
                                        CanbusFactory.sendParam(143, frameData[startIndex + 3] >> 1 & 1);
                                        CanbusFactory.sendParam(144, frameData[startIndex + 3] >> 2 & 1);
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049,
                                                new int[]{11, frameData[startIndex + 3] & 0xff}, null, null);
                                    } else if (i2 == 13) {
                                        int i3 = frameData[startIndex + 3] & 0xff;
                                        CanbusFactory.sendParam(146, (i3 >> 4) & 1);
                                        CanbusFactory.sendParam(147, (i3 >> 5) & 1);
                                        CanbusFactory.sendParam(145, (i3 >> 2) & 3);
                                        CanbusFactory.sendParam(148, (i3 >> 6) & 3);
                                    } else if (i2 == 3) {
                                        // Bytes 3-4 form a little-endian value that is divided by
                                        // 100 with integer division for param 1031 and widget 1,
                                        // while param 153 gets the undivided value. 0x2710 (10000)
                                        // gives 100, and 0x2733 (10035) also gives 100.
                                        int i3 = (((frameData[startIndex + 4] << 8) & 0xff00) | (frameData[startIndex + 3] & 0xff)) / 100;

                                        CanbusFactory.sendParam(1031, (int) i3);
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, i3}, null, null);

                                        CanbusFactory.sendParam(153, ((frameData[startIndex + 4] << 8) & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                        CanbusFactory.sendParam(97, ((frameData[startIndex + 6] << 8) & 0xff00) | (frameData[startIndex + 5] & 0xff));

                                    } else if (i2 == 4) {
                                        // Bytes 6-7 are little-endian and divided by 10 for widget
                                        // 5, so 0x04D2 (1234) gives 123.
                                        int i3 = (((frameData[startIndex + 7] << 8) & 0xff00) | (frameData[startIndex + 6] & 0xff)) / 10;
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{5, i3}, null, null);
                                        // Each of these is a 24-bit little-endian value. Bytes
                                        // 3..5 = 0x40, 0x42, 0x0F give 0x0F4240, which is
                                        // 1,000,000. Params 149, 151 and 152 repeat the three
                                        // widget values.
                                        i3 = (frameData[startIndex + 5] << 16 & 0xff0000 | (frameData[startIndex + 4] << 8 & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{20, i3}, null, null);
                                        i3 = (frameData[startIndex + 10] << 16 & 0xff0000 | (frameData[startIndex + 9] << 8 & 0xff00) | (frameData[startIndex + 8] & 0xff));
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{21, i3}, null, null);
                                        i3 = (frameData[startIndex + 13] << 16 & 0xff0000 | (frameData[startIndex + 12] << 8 & 0xff00) | (frameData[startIndex + 11] & 0xff));
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{22, i3}, null, null);

                                        CanbusFactory.sendParam(149, (frameData[startIndex + 5] << 16 & 0xff0000) | (frameData[startIndex + 4] << 8 & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                        CanbusFactory.sendParam(151, (frameData[startIndex + 10] << 16 & 0xff0000) | (frameData[startIndex + 9] << 8 & 0xff00) | (frameData[startIndex + 8] & 0xff));
                                        CanbusFactory.sendParam(152, (frameData[startIndex + 13] << 16 & 0xff0000) | (frameData[startIndex + 12] << 8 & 0xff00) | (frameData[startIndex + 11] & 0xff));

                                    } else if (i2 == 5) {
                                        int i3 = frameData[startIndex + 3] & 0xff;
                                        // Door bits from this item are ignored for the source
                                        // value 8781936, which takes doors from command 36 only.
                                        if (CanBusState.lastSource != 8781936) {
                                            if (CanBusState.doorLayout == 0) {
                                                CanbusFactory.sendParam(2, i3 >> 7 & 1);
                                                CanbusFactory.sendParam(1, i3 >> 6 & 1);
                                            } else {
                                                CanbusFactory.sendParam(2, i3 >> 6 & 1);
                                                CanbusFactory.sendParam(1, i3 >> 7 & 1);
                                            }
                                            CanbusFactory.sendParam(4, i3 >> 5 & 1);
                                            CanbusFactory.sendParam(3, i3 >> 4 & 1);
                                            CanbusFactory.sendParam(5, i3 >> 3 & 1);
                                            CanbusFactory.sendParam(0, i3 >> 2 & 1);
                                        }
                                    } else if (i2 == 0x06) {

                                        CanbusFactory.sendParam(138, (frameData[startIndex + 3] >> 1) & 1);
                                        CanbusFactory.sendParam(139, (frameData[startIndex + 3] >> 0) & 1);
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{12, (frameData[startIndex + 3] >> 6) & 1}, null, null);
                                        // Widget 3 and param 139 both carry bit 0 of byte 3.
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{3, frameData[startIndex + 3] >> 0 & 1}, null, null);
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{4, (frameData[startIndex + 4] >> 0) & 15}, null, null);
                                    } else if (i2 == 0xf0) {
                                        CanbusFactory.sendParam(0xff, frameData[startIndex + 3] & 0xff);
                                        CanbusFactory.sendParam(0x100, frameData[startIndex + 4] & 0xff);
                                        CanbusFactory.sendParam(0x101, frameData[startIndex + 5] & 0xff);
                                        CanbusFactory.sendParam(0x102, frameData[startIndex + 6] & 0xff);
                                        CanbusFactory.sendParam(0x103, frameData[startIndex + 7] & 0xff);
                                        CanbusFactory.sendParam(0x104, frameData[startIndex + 8] & 0xff);
                                    } else if (i2 == 0xf1) {
                                        int i3 = (int) (frameData[startIndex + 3] & 0xff);
                                        // Only a change of the status byte triggers anything, so a
                                        // repeated 17 does not launch the app again.
                                        if (lastDoorStatus != i3) {
                                            lastDoorStatus = i3;
                                            if (i3 == 17) {
                                                if (!AppLauncher.isSpecialTop()) {
                                                    // The pending flag is set only when the app is
                                                    // launched from here, and nothing in this class
                                                    // clears it.
                                                    doorLockPending = true;
                                                    AppLauncher.launchVApp();
                                                }
                                            } else if (i3 == 1) {
                                                // A tap of key 6 goes out when the status changes to
                                                // 1, but only if a launch from this branch happened
                                                // earlier and the special app is on top now.
                                                if (doorLockPending && AppLauncher.isSpecialTop()) {
                                                    CanbusKeys.sendKeyEvent(6, 0);
                                                    CanbusKeys.sendKeyEvent(6, 1);
                                                }
                                            }
                                        }
                                    } else if (i2 == 0x08) {
                                        CanbusFactory.sendSteerAngleSigned16(frameData[startIndex + 3], frameData[startIndex + 4], true, 540);
                                        // This latch is never cleared in this class. After the
                                        // first command 125 / 0x08 frame, case 41 stops reporting
                                        // the steering angle, and only the signed 16-bit angle
                                        // decoded here (range 540) is reported from then on.
                                        active = true;

                                    } else if (i2 == 0x09) {
                                        // Byte 4 carries an offset of 40, so raw 65 gives 25 and
                                        // raw 0 gives -40.
                                        int i3 = (int) (frameData[startIndex + 4] & 0xff) - 40;
                                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{2, i3}, null, null);

                                    } else if (i2 == 10) {
                                        // Param 154 is little-endian here. Command 65 / sub 3
                                        // sends the same param id big-endian, so the byte order
                                        // depends on which command arrives.
                                        CanbusFactory.sendParam(154, (frameData[startIndex + 4] << 8 & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                    }

                                }

                            } else {
                                // Command 102 uses only bits 7 and 6 of byte 4.
                                CanbusFactory.sendParam(261, frameData[startIndex + 4] >> 7 & 1);
                                CanbusFactory.sendParam(262, frameData[startIndex + 4] >> 6 & 1);
                            }
                        } else {
                            // These nibbles reuse param ids 29-32. The top block and case 40 send
                            // those ids with different widths and bit positions.
                            CanbusFactory.sendParam(29, frameData[startIndex + 2] >> 4 & 0xf);
                            CanbusFactory.sendParam(30, frameData[startIndex + 2] >> 0 & 0xf);
                            CanbusFactory.sendParam(31, frameData[startIndex + 4] >> 4 & 0xf);
                            CanbusFactory.sendParam(32, frameData[startIndex + 4] >> 0 & 0xf);
                            CanbusFactory.sendParam(87, frameData[startIndex + 3] >> 5 & 7);
                            byte seats = frameData[startIndex + 5];
                            CanbusFactory.sendParam(34, seats >> 7 & 1);
                            CanbusFactory.sendParam(35, seats >> 6 & 1);
                            CanbusFactory.sendParam(33, seats >> 5 & 1);
                            CanbusFactory.sendParam(17, seats >> 4 & 1);
                            CanbusFactory.sendParam(92, seats >> 3 & 1);
                            CanbusFactory.sendParam(52, seats >> 2 & 1);
                            CanbusFactory.sendParam(88, frameData[startIndex + 6] >> 6 & 3);
                            CanbusFactory.sendParam(89, frameData[startIndex + 6] >> 4 & 3);
                            CanbusFactory.sendParam(90, frameData[startIndex + 6] >> 2 & 3);
                            CanbusFactory.sendParam(91, frameData[startIndex + 6] >> 0 & 3);
                            CanbusFactory.sendParam(66, frameData[startIndex + 7] >> 0 & 7);
                        }
                    } else {
                        // Command 74 has two sub items. 1 copies bytes 3..9 to params 275-281, 2
                        // sends bits 6-7 of byte 3, and any other value is ignored.
                        byte sub = frameData[startIndex + 2];
                        if (sub != 1) {
                            if (sub == 2) {
                                CanbusFactory.sendParam(282, frameData[startIndex + 3] >> 6 & 3);
                            }
                        } else {
                            CanbusFactory.sendParam(275, frameData[startIndex + 3] & 0xff);
                            CanbusFactory.sendParam(276, frameData[startIndex + 4] & 0xff);
                            CanbusFactory.sendParam(277, frameData[startIndex + 5] & 0xff);
                            CanbusFactory.sendParam(278, frameData[startIndex + 6] & 0xff);
                            CanbusFactory.sendParam(279, frameData[startIndex + 7] & 0xff);
                            CanbusFactory.sendParam(280, frameData[startIndex + 8] & 0xff);
                            CanbusFactory.sendParam(281, frameData[startIndex + 9] & 0xff);
                        }
                    }
                } else {
                    byte sub = frameData[startIndex + 2];
                    if (sub != 1) {
                        if (sub != 2) {
                            if (sub == 3) {
                                // Sub 3 sends the same big-endian value as both param 154 and
                                // param 1032. Param 155 here takes byte 9, while case 40 feeds
                                // param 155 from the outside-temperature byte.
                                int value = (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff;
                                CanbusFactory.sendParam(154, value);
                                CanbusFactory.sendParam(1032, (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff);
                                CanbusFactory.sendParam(155, frameData[startIndex + 9] & 0xff);
                            }
                        } else {
                            // These 24-bit and 16-bit values are big-endian. Command 125 / sub 4
                            // feeds params 149, 151 and 152 little-endian.
                            CanbusFactory.sendParam(149, frameData[startIndex + 3] << 16 & 0xff0000 | frameData[startIndex + 4] << 8 & 0xff00 | frameData[startIndex + 5] & 0xff);
                            CanbusFactory.sendParam(150, frameData[startIndex + 6] << 8 & 0xff00 | frameData[startIndex + 7] & 0xff);
                            CanbusFactory.sendParam(151, frameData[startIndex + 8] << 16 & 0xff0000 | frameData[startIndex + 9] << 8 & 0xff00 | frameData[startIndex + 10] & 0xff);
                            CanbusFactory.sendParam(152, frameData[startIndex + 11] << 16 & 0xff0000 | frameData[startIndex + 12] << 8 & 0xff00 | frameData[startIndex + 13] & 0xff);
                            CanbusFactory.sendParam(153, frameData[startIndex + 14] << 8 & 0xff00 | frameData[startIndex + 15] & 0xff);
                            CanbusFactory.sendParam(97, frameData[startIndex + 17] & 0xff | frameData[startIndex + 16] << 8 & 0xff00);
                        }
                    } else {
                        // Sub 1 reads lights from byte 6 and signals from byte 7. Bytes 3-5 are
                        // not used here.
                        byte lights = frameData[startIndex + 6];
                        byte signals = frameData[startIndex + 7];
                        CanbusFactory.sendParam(135, lights >> 7 & 1);
                        CanbusFactory.sendParam(136, lights >> 6 & 1);
                        CanbusFactory.sendParam(137, lights >> 5 & 1);
                        CanbusFactory.sendParam(138, signals >> 7 & 1);
                        CanbusFactory.sendParam(139, signals >> 6 & 1);
                        CanbusFactory.sendParam(140, signals >> 5 & 1);
                        CanbusFactory.sendParam(141, signals >> 4 & 1);
                        CanbusFactory.sendParam(142, signals >> 3 & 1);
                        CanbusFactory.sendParam(143, signals >> 2 & 1);
                        CanbusFactory.sendParam(144, signals >> 1 & 1);
                        byte gear = frameData[startIndex + 8];
                        byte extra = frameData[startIndex + 9];
                        CanbusFactory.sendParam(145, gear >> 2 & 3);
                        CanbusFactory.sendParam(146, gear >> 1 & 1);
                        CanbusFactory.sendParam(147, gear & 1);
                        CanbusFactory.sendParam(148, extra >> 5 & 3);
                    }
                }
            } else {

                // Command 26 uses only bit 6 of byte 3.
                CanbusFactory.sendParam(133, frameData[startIndex + 3] >> 6 & 1);

            }

        } else {
            // Command -14 (0xF2): byte 2 selects the item. Every value compared below is under
            // 0x80, so the signed byte can be compared directly. A value of 0x80 or above would
            // need masking. Sub 1 maps byte 3 = 1 to a tap of key 72 and 2 to key 71.
            if (frameData[startIndex + 2] == 0x01) {

                if (frameData[startIndex + 3] == 0x01) {

                    CanbusKeys.sendKeyEvent(72, 0);
                    CanbusKeys.sendKeyEvent(72, 1);
                } else if (frameData[startIndex + 3] == 0x02) {

                    CanbusKeys.sendKeyEvent(71, 0);
                    CanbusKeys.sendKeyEvent(71, 1);

                }
            } else if (frameData[startIndex + 2] == 0x02) {
                CanbusFactory.sendParam(220, frameData[startIndex + 3] & 0xff);
            } else if (frameData[startIndex + 2] == 0x03) {
                CanbusFactory.sendParam(221, frameData[startIndex + 3] & 0xff);
                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{9, frameData[startIndex + 3] & 0xff}, null, null);
            } else if (frameData[startIndex + 2] == 0x04) {
                CanbusFactory.sendParam(222, frameData[startIndex + 3] & 0xff);
            } else if (frameData[startIndex + 2] == 0x05) {

                CanbusFactory.sendParam(223, frameData[startIndex + 3] & 0xff);
            } else if (frameData[startIndex + 2] == 0x06) {
                // voice prompts
                switch (frameData[startIndex + 3]) {
                    case 0x01:
                        speakText("\u8bf7\u4e3b\u9a7e\u9a76\u4e58\u5ba2\u7cfb\u597d\u5b89\u5168\u5e26");

                        break;
                    case 0x02:
                        speakText("\u8bf7\u526f\u9a7e\u9a76\u4e58\u5ba2\u7cfb\u597d\u5b89\u5168\u5e26");

                        break;
                    case 0x03:
                        if (frameData[startIndex + 4] == 0x01) {
                            speakText("\u5de6\u524d\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u5de6\u524d\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x04:
                        if (frameData[startIndex + 4] == 0x01) {


                            speakText("\u53f3\u524d\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u53f3\u524d\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x05:
                        if (frameData[startIndex + 4] == 0x01) {

                            speakText("\u5de6\u540e\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u5de6\u540e\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x06:
                        if (frameData[startIndex + 4] == 0x01) {

                            speakText("\u53f3\u540e\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u53f3\u540e\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x07:
                        if (frameData[startIndex + 4] == 0x01) {

                            speakText("\u540e\u5907\u7bb1\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u540e\u5907\u7bb1\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x08:
                        speakText("\u884c\u9a76\u91cc\u7a0b\u5269\u4f59100\u516c\u91cc\u8bf7\u53ca\u65f6\u52a0\u6cb9\u54e6");

                        break;
                    case 0x09:
                        speakText("\u884c\u9a76\u91cc\u7a0b\u5269\u4f5950\u516c\u91cc\u8bf7\u53ca\u65f6\u52a0\u6cb9\u54e6");

                        break;

                    case 0x0a:
                        speakText("\u60a8\u5df2\u8fde\u7eed\u9a7e\u9a76\u8d85\u8fc72\u5c0f\u65f6\uff0c\u8bf7\u52ff\u75b2\u52b3\u9a7e\u9a76\u54e6");

                        break;

                    case 0x0b:
                        speakText("\u60a8\u5df2\u8fde\u7eed\u9a7e\u9a76\u8d85\u8fc73\u5c0f\u65f6\uff0c\u8bf7\u52ff\u75b2\u52b3\u9a7e\u9a76\u54e6");

                        break;
                    case 0x0c:
                        speakText("\u8f66\u901f\u8d85\u8fc7120");

                        break;
                    case 0x0d:
                        speakText("\u8f66\u901f\u8d85\u8fc7130");

                        break;
                    case 0x0e:
                        speakText("\u8f66\u901f\u8d85\u8fc7150\uff0c\u8bf7\u52ff\u6fc0\u70c8\u9a7e\u9a76\u54e6");

                        break;
                    case 0x0f:
                        speakText("\u8f66\u901f\u8d85\u8fc7170\uff0c\u8bf7\u52ff\u5371\u9669\u9a7e\u9a76\u54e6");

                        break;

                }
            } else if (frameData[startIndex + 2] == 0x07) {
                CanbusFactory.sendParam(224, frameData[startIndex + 3] & 0xff);
                CanbusFactory.sendParam(225, frameData[startIndex + 4] & 0xff);
                CanbusFactory.sendParam(226, frameData[startIndex + 5] & 0xff);
                CanbusFactory.sendParam(227, frameData[startIndex + 6] & 0xff);
                CanbusFactory.sendParam(228, frameData[startIndex + 7] & 0xff);
            } else if (frameData[startIndex + 2] == 0x08) {
                CanbusFactory.sendParam(229, frameData[startIndex + 3] & 0xff);
                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{7, frameData[startIndex + 3] & 0xff}, null, null);
            } else if (frameData[startIndex + 2] == 0x09) {
                // Widget 13 receives bytes 3..7 unchanged, each masked to 0..255.
                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{13, frameData[startIndex + 3] & 0xff, frameData[startIndex + 4] & 0xff, frameData[startIndex + 5] & 0xff, frameData[startIndex + 6] & 0xff, frameData[startIndex + 7] & 0xff}, null, null);

            } else if (frameData[startIndex + 2] == 0x10) {
                // These sub items write params 88-91 as whole bytes. Command 88 writes the same
                // ids as 2-bit fields.
                CanbusFactory.sendParam(88, frameData[startIndex + 3] & 0xff);
                CanbusFactory.sendParam(89, frameData[startIndex + 4] & 0xff);
                CanbusFactory.sendParam(90, frameData[startIndex + 5] & 0xff);
                CanbusFactory.sendParam(91, frameData[startIndex + 6] & 0xff);


            } else if (frameData[startIndex + 2] == 0x16) {
                CanbusFactory.sendParam(231, frameData[startIndex + 3] & 0xff);


            } else if (frameData[startIndex + 2] == 0x14) {
                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{10, (frameData[startIndex + 3] >> 0) & 3}, null, null);
            } else if (frameData[startIndex + 2] == 0x15) {


                // Values 0..4 are sent to KeyDispatcher2 only while the 360 camera is enabled.
                // Other values are ignored.
                switch (frameData[startIndex + 3]) {
                    case 0:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyDispatcher2.getInstance().dispatch(614);
                        }
                        break;
                    case 1:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyDispatcher2.getInstance().dispatch(591);
                        }
                        break;
                    case 2:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyDispatcher2.getInstance().dispatch(592);
                        }
                        break;
                    case 3:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyDispatcher2.getInstance().dispatch(595);
                        }
                        break;
                    case 4:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyDispatcher2.getInstance().dispatch(596);
                        }
                        break;

                }
            } else if (frameData[startIndex + 2] == 0x17) {
                CanbusFactory.sendParam(232, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x18) {
                CanbusFactory.sendParam(233, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x19) {
                CanbusFactory.sendParam(234, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1a) {
                CanbusFactory.sendParam(235, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1b) {
                CanbusFactory.sendParam(236, frameData[startIndex + 3] & 0xff);
                CanbusFactory.sendParam(237, frameData[startIndex + 4] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1D) {
                CanbusFactory.sendParam(238, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1E) {
                CanbusFactory.sendParam(240, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1F) {
                CanbusFactory.sendParam(241, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x20) {
                CanbusFactory.sendParam(242, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x21) {
                CanbusFactory.sendParam(243, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x22) {
                CanbusFactory.sendParam(244, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x23) {
                CanbusFactory.sendParam(263, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x24) {
                CanbusFactory.sendParam(264, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x25) {
                CanbusFactory.sendParam(265, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x26) {
                CanbusFactory.sendParam(266, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x27) {
                CanbusFactory.sendParam(267, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x28) {
                CanbusFactory.sendParam(268, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x29) {
                CanbusFactory.sendParam(269, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x2a) {
                CanbusFactory.sendParam(270, frameData[startIndex + 3] & 0xff);
            }
        }

    }


}
