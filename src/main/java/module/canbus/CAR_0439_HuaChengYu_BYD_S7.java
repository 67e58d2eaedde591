/*
 * Maps this car's CAN frames to parameter slots, radar levels, camera actions and key events, and
 * maps app commands and switch requests to MCU writes. parseFrame dispatches on the frame's first
 * byte. Key frames look up codeTable and pair each release with the row saved in pendingRow, while
 * lastFlag keeps one back-car path to changes only. onInit sets settings and registers the
 * heading, night, clock, camera and ACC repeat tasks, and onRelease removes each of them.
 * onSwitchCommand reads slotValues that parseFrame filled to decide whether a pressKey toggle is
 * needed.
 */
package module.canbus;
import module.bt.DataBt;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;
import android.text.format.Time;
import app.bluetooth.BtState;
import app.canbus2.BusSender;
import app.canbus2.BusState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import base.event.KeyEventManager;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;
import util.EventUtil;
import app.DataApp;
import app.ToolkitApp;

/**
 * Decodes this car's CAN frames into parameters and key events, forwards setting and switch
 * commands, and runs tasks for heading, clock, night mode and the four-camera view.
 */
public class CAR_0439_HuaChengYu_BYD_S7 extends BaseModule {
    /**
     * Key code from the latest command 32 frame, 0 to 255 after masking.
     */
    public int subCode = 0;
    // Pairs of car key code and local key code
    public int[][] codeTable = {
            new int[]{1, 7},
            new int[]{4, 8},
            new int[]{7, 3},
            new int[]{8, 68},
            new int[]{10, 4},
            new int[]{11, 67},
            new int[]{12, 18},
            new int[]{13, 18},
            new int[]{14, 38},
            new int[]{15, 38},
            new int[]{16, 15},
            new int[]{17, 2},
            new int[]{18, 26},
            new int[]{19, 13},
            new int[]{20, 13},
            new int[]{21, 5},
            new int[]{22, 5},
            new int[]{23, 6},
            new int[]{24, 6},
            new int[]{25, 12},
            new int[]{26, 25},
            new int[]{27, 25},
            new int[]{28, -1},
            new int[]{29, 26},
            new int[]{30, 18},
            new int[]{31, 62},
            new int[]{32, 12},
            new int[]{33, -1},
            new int[]{34, -1},
            new int[]{35, -1},
            new int[]{36, -1},
            new int[]{37, -1}
    };
    /**
     * The table row of the last matched key code, used to pair a release with its press.
     */
    public int pendingRow = 255;
    /**
     * The last back-car bit seen in command 21, used to act only on changes.
     */
    public int lastFlag = 0;

    /**
     * Parameter 1029 is sent first, on every call and for every source. Settings other than
     * variant are then set the same way for all sources.
     */
    @Override
    public void onInit() {
        CanbusFactory.sendParam(1029, 1);
        // Only the listed source values set the variant. Any other source leaves it as it was.
        switch (CanBusState.lastSource) {
            case 3735991:
                this.settings.variant = 0;
                break;
            case 6750647:
            case 8061381:
            case 15663558:
            case 12976567:
            case 2556359:
                this.settings.variant = 1;
                break;
        }
        // The package list, the three flags and switchCommands do not depend on the source.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.primaryFlag = 1;
        this.settings.secondaryFlag = 1;
        this.settings.tertiaryFlag = 1;
        // Each task registered here is removed again in onRelease. Keep the two lists in step.
        EventUtil.NE_GPS_ANGLE.addNotify(this.headingTask, 1);
        // nightTask runs on NE_BACKCAR, so each back-car notification rewrites MCU command 9.
        EventMain.NE_BACKCAR.addNotify(this.nightTask, 1);
        // clockTask and cameraTask go into CanbusFactory queues J and H rather than event lists,
        // and onRelease removes them from the same queues.
        CanbusFactory.addToQueueJ(this.clockTask);
        // repeatStartTask belongs to BusState, so this module registers and removes a shared task
        // rather than one of its own.
        EventMain.NE_ACC_ON.addNotify(BusState.repeatStartTask, 1);
        CanbusFactory.addToQueueH(this.cameraTask);
        // Lists the ids that onSwitchCommand handles, plus 68, which falls to its default branch.
        // 40 is not listed.
        this.settings.switchCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
    }

    @Override
    public ModuleObject get(int event, int[] ints, float[] floats, String[] strings) {
        // Always returns null, so this module answers no state queries.
        return null;
    }

    /**
     * Every case except 7 first calls hasLength and writes nothing when it returns false. Event 2
     * and unknown events do nothing.
     */
    @Override
    public void cmd(int event, int[] ints, float[] floats, String[] strings) {
        switch (event) {
            case 0:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 1:
                if (hasLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 121, 1, ints[0]);
                    return;
                }
                return;
            case 3:
                if (hasLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 120, 1, ints[0]);
                    return;
                }
                return;
            case 4:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 5:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 117, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 6:
                if (hasLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 116, 1, ints[0]);
                    return;
                }
                return;
            case 7:
                // No length check here, so ints must hold at least one value.
                CanbusFactory.sendParam(175, ints[0]);
                return;
            case 1016:
                if (hasLength(ints, 1)) {
                    // 1 becomes 128 and any other value becomes 0. The same command 9 is also
                    // written by nightTask, with 96 or 0.
                    ToolkitDev.writeMcu(227, 9, 1, ints[0] == 1 ? 128 : 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte is the command. Byte offset+1 is never read, and fields start at
        // offset+2. Frames must be long enough for every field their command reads, because no
        // length is checked except for command 125.
        switch (data[offset]) {
            // Bytes 2 to 5 are always read. Bytes 6, 7 and 9 to 12 are read only when the fan
            // level is nonzero, and byte 8 is never read.
            case 2: {
                int acFlags = data[offset + 2] & 255;
                int acStatus = data[offset + 3] & 255;
                int modeFlags = data[offset + 4] & 255;
                int tempRaw = data[offset + 5] & 255;
                // The fan level is 5 bits here, while command 40 uses only 4 bits.
                int fanLevel = acStatus & 31;
                CanbusFactory.sendParam(21, fanLevel);
                // A fan level of 0 sends only the fan level. Every other parameter keeps its
                // previous value.
                if (fanLevel != 0) {
                    // Bits 5 and 3 of acFlags are not read.
                    CanbusFactory.sendParam(10, (acFlags >> 7) & 1);
                    CanbusFactory.sendParam(11, (acFlags >> 6) & 1);
                    CanbusFactory.sendParam(13, (acFlags >> 4) & 1);
                    CanbusFactory.sendParam(12, (acFlags >> 2) & 1);
                    CanbusFactory.sendParam(16, (acFlags >> 1) & 1);
                    CanbusFactory.sendParam(14, acFlags & 1);
                    // Bit 6 of acStatus is not read. Its low five bits are the fan level sent
                    // above.
                    CanbusFactory.sendParam(55, (acStatus >> 7) & 1);
                    CanbusFactory.sendParam(65, (acStatus >> 5) & 1);
                    // The order is crossed here: bit 5 goes to slot 20 and bit 4 goes to slot 19.
                    CanbusFactory.sendParam(49, (modeFlags >> 7) & 1);
                    CanbusFactory.sendParam(18, (modeFlags >> 6) & 1);
                    CanbusFactory.sendParam(20, (modeFlags >> 5) & 1);
                    CanbusFactory.sendParam(19, (modeFlags >> 4) & 1);
                    int tempUnit = (modeFlags >> 3) & 1;
                    CanbusFactory.sendParam(37, tempUnit);
                    // 0 and 255 are special values. In unit 0 only 18..32 are valid and are scaled
                    // by 10, so 22 becomes 220. In unit 1 any other raw value is scaled without a
                    // range check.
                    switch (tempRaw) {
                        case 0:
                            // Traced: raw 0 sends -2, raw 255 sends -3, raw 40 in unit 0 sends -1,
                            // and raw 40 in unit 1 sends 400.
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            if (tempUnit == 0) {
                                if (tempRaw >= 18 && tempRaw <= 32) {
                                    CanbusFactory.sendParam(27, tempRaw * 10);
                                } else {
                                    CanbusFactory.sendParam(27, -1);
                                }
                            } else {
                                CanbusFactory.sendParam(27, tempRaw * 10);
                            }
                            break;
                    }
                    // This command always sends -1 to slot 28.
                    CanbusFactory.sendParam(28, -1);
                    // Bytes 6 and 7 are cast from signed bytes, so values above 127 arrive
                    // negative.
                    CanbusFactory.sendParam(99, (int) data[offset + 6]);
                    CanbusFactory.sendParam(100, (int) data[offset + 7]);
                    // HandlerMain.tempOut always gets 0 from this command, unlike command 40,
                    // which sends a scaled byte.
                    HandlerMain.tempOut(0);
                    // Byte 9 becomes the high byte and only the low nibble of byte 10 is kept. For
                    // example, bytes 0x12 and 0x3F give 0x120F, or 4623.
                    int primaryValue = (data[offset + 9] & 255) << 8 | data[offset + 10] & 15;
                    CanbusFactory.sendParam(101, primaryValue);
                    CanbusFactory.sendParam(1027, primaryValue);
                    // The high nibble of byte 11 lands in bits 11 to 8 and byte 12 fills bits 7 to
                    // 0. For example, 0xA0 and 0x34 give 0xA34, or 2612.
                    int secondaryValue = (data[offset + 11] & 240) << 4 | (data[offset + 12] & 255);
                    CanbusFactory.sendParam(102, secondaryValue);
                    CanbusFactory.sendParam(1028, secondaryValue);
                    // Byte 12 is used both whole, in the value above, and in pieces for slots 103
                    // and 104.
                    CanbusFactory.sendParam(103, data[offset + 12] & 7);
                    CanbusFactory.sendParam(104, (data[offset + 12] >> 3) & 7);
                }
                return;
            }
            case 6: {
                // Info type 1 reads byte 3, and info type 3 reads bytes 3 and 4. Other info types
                // are ignored.
                int infoType = data[offset + 2] & 255;
                switch (infoType) {
                    case 1:
                        // The persisted property picks which BusState call gets bits 3 and 4. An
                        // absent property counts as 0.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Both calls get bit 3 first, bit 4 second and a constant 0.
                            BusState.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            BusState.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // A 16-bit little-endian value, byte 3 low and byte 4 high, divided by 100
                        // with integer division. For example, 0x10 and 0x27 give 10000, which
                        // becomes 100. The mask on the high byte stops sign extension.
                        int value = (((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, value);
                        // The same value is also pushed to the widget slots as entry 1049, with a
                        // leading 1.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        return;
                    default:
                        return;
                }
            }
            case 7:
                CanbusFactory.sendParam(106, data[offset + 2] & 255);
                return;
            case 20:
                // Byte 2 is sent as a signed byte, unlike the masked fields below. Slots 101 to
                // 104 are also written by command 2, so the latest frame of either command sets
                // them.
                CanbusFactory.sendParam(105, data[offset + 2]);
                // A 12-bit value from byte 3 plus the low nibble of byte 4. The next value is byte
                // 5 shifted left by 4 plus the high nibble of byte 4. For example, bytes 0x34,
                // 0x12 and 0x56 give 0x234 (564) and 0x561 (1377).
                CanbusFactory.sendParam(101, (data[offset + 3] & 255) | ((data[offset + 4] & 15) << 8));
                CanbusFactory.sendParam(102, (((data[offset + 5] & 255) << 4) | ((data[offset + 4] >> 4) & 15)));
                // Byte 6 is split into bits 2 to 0, bits 5 to 3, bit 6 and bit 7, for slots 103,
                // 104, 113 and 114.
                CanbusFactory.sendParam(103, data[offset + 6] & 7);
                CanbusFactory.sendParam(104, (data[offset + 6] >> 3) & 7);
                CanbusFactory.sendParam(113, (data[offset + 6] >> 6) & 1);
                CanbusFactory.sendParam(114, (data[offset + 6] >> 7) & 1);
                CanbusFactory.sendParam(115, data[offset + 7] & 7);
                return;
            case 21: {
                int backCarFlag = (data[offset + 2] >> 7) & 1;
                // Parameter 1013 gets the low nibble of the same byte on every frame, whether or
                // not bit 7 changed.
                CanbusFactory.sendParam(1013, data[offset + 2] & 15);
                // setArmBackCar is called only when bit 7 changes. lastFlag starts at 0, so a
                // first frame with the bit clear makes no call. Command 23 below sets the same
                // output on every frame and does not update lastFlag.
                if (this.lastFlag != backCarFlag) {
                    this.lastFlag = backCarFlag;
                    if (backCarFlag != 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                }
                return;
            }
            case 23: {
                int cameraFlags = data[offset + 2] & 255;
                int cameraOn = (cameraFlags >> 7) & 1;
                // The right camera starts only while sHostBackcar is 0 and only if it is not already on top.
                // It is refreshed only when the bit is clear and the camera is still on top.
                if (DataMain.sHostBackcar == 0) {
                    if (cameraOn != 0) {
                        if (!(JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                // Unlike command 21, this sets the back-car state on every frame, not only on
                // change.
                if (((cameraFlags >> 6) & 1) != 0) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            }
            case 25:
                // Slot 118 takes bits 1 and 0 as 0 to 3. Bits 7 to 4 of byte 2 reach only slot
                // 121.
                CanbusFactory.sendParam(118, data[offset + 2] & 3);
                CanbusFactory.sendParam(119, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(120, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(122, data[offset + 3] & 255);
                // Parameter 121 gets the whole byte 2, while 118 to 120 get fields taken from it.
                CanbusFactory.sendParam(121, data[offset + 2] & 255);
                return;
            case 29: {
                int first = data[offset + 2] & 255;
                int second = data[offset + 3] & 255;
                int third = data[offset + 4] & 255;
                int fourth = data[offset + 5] & 255;
                // All four levels at zero hide the panel. The zeros are still stored and forwarded
                // below.
                if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                    HandlerMain.radar(0);
                } else if ((BusState.RadarFl != first || BusState.RadarFml != second
                        || BusState.RadarFmr != third || BusState.RadarFr != fourth)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    BusState.radarnum = 4;
                    BusSender.post(BusState.countdownTask);
                }
                // The levels are stored after the comparison, so the next frame compares against
                // these values.
                BusState.RadarFl = first;
                BusState.RadarFml = second;
                BusState.RadarFmr = third;
                BusState.RadarFr = fourth;
                HandlerMain.radarFl(BusState.encodeDirection(first & 255));
                HandlerMain.radarFml(BusState.encodeDirection(second & 255));
                HandlerMain.radarFmr(BusState.encodeDirection(third & 255));
                HandlerMain.radarFr(BusState.encodeDirection(fourth & 255));
                return;
            }
            case 30: {
                int first = data[offset + 2] & 255;
                int second = data[offset + 3] & 255;
                int third = data[offset + 4] & 255;
                int fourth = data[offset + 5] & 255;
                // Rear levels are only forwarded. They are not stored and never show or hide the
                // panel.
                HandlerMain.radarRl(BusState.encodeDirection(first & 255));
                HandlerMain.radarRml(BusState.encodeDirection(second & 255));
                HandlerMain.radarRmr(BusState.encodeDirection(third & 255));
                HandlerMain.radarRr(BusState.encodeDirection(fourth & 255));
                return;
            }
            case 32: {
                // Byte 3 is the key state: 1 is a press and 0 a release. Other values are ignored
                // by the default branch.
                int keyState = data[offset + 3] & 255;
                this.subCode = data[offset + 2] & 255;
                // Find the table row of the received key code
                int row = 0;
                // Car codes that appear twice map to the same local key, so the first match is
                // enough. Codes 33 to 37 never reach the default branch below, so their table
                // entries are not used for key events.
                while (row < this.codeTable.length) {
                    if (this.subCode != this.codeTable[row][0]) {
                        row++;
                        continue;
                    }
                    // pendingRow changes only when the received code is in the table, and the
                    // search stops at the first match. A release frame whose code is not in the
                    // table therefore still releases the key from the last matched row.
                    if (this.subCode != 0) {
                        this.pendingRow = row;
                    }
                    break;
                }
                switch (this.subCode) {
                    // Code 12 sends a full press and release at once on state 1 and ignores
                    // releases. It chooses key 26 when DataBt.sPhoneState is 3 or 5, and key 18
                    // otherwise.
                    case 12:
                        if (keyState == 1) {
                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                BusSender.sendKeyEvent(26, 0);
                                BusSender.sendKeyEvent(26, 1);
                                return;
                            }
                            BusSender.sendKeyEvent(18, 0);
                            BusSender.sendKeyEvent(18, 1);
                            return;
                        }
                        return;
                    case 33:
                        // Codes 33 to 37 act only on a press and only while the 360 camera is
                        // enabled. For code 33, the event number depends on whether the
                        // four-camera package is on top.
                        if (CanbusFactory.isCamera360Enabled() && keyState == 1) {
                            if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                KeyEventManager.getInstance().disphandleEvent(614);
                                return;
                            } else {
                                KeyEventManager.getInstance().disphandleEvent(601);
                                return;
                            }
                        }
                        return;
                    case 34:
                        if (CanbusFactory.isCamera360Enabled() && keyState == 1) {
                            KeyEventManager.getInstance().disphandleEvent(591);
                            return;
                        }
                        return;
                    case 35:
                        if (CanbusFactory.isCamera360Enabled() && keyState == 1) {
                            KeyEventManager.getInstance().disphandleEvent(592);
                            return;
                        }
                        return;
                    case 36:
                        if (CanbusFactory.isCamera360Enabled() && keyState == 1) {
                            KeyEventManager.getInstance().disphandleEvent(595);
                            return;
                        }
                        return;
                    case 37:
                        if (CanbusFactory.isCamera360Enabled() && keyState == 1) {
                            KeyEventManager.getInstance().disphandleEvent(596);
                            return;
                        }
                        return;
                    default:
                        if (keyState == 1) {
                            // If the code was not found, row ends equal to codeTable.length, so
                            // unknown codes send no press.
                            if (row < this.codeTable.length) {
                                BusSender.sendKeyEvent(this.codeTable[row][1], 0);
                                return;
                            }
                            return;
                        } else if (keyState == 0) {
                            // The release goes to the key from pendingRow, not the row just
                            // searched. A press and a later release with a different or unknown
                            // code still form a pair.
                            if (this.pendingRow < this.codeTable.length && this.pendingRow != 255) {
                                BusSender.sendKeyEvent(this.codeTable[this.pendingRow][1], 1);
                            }
                            // 255 marks that no key is waiting for release. The next release frame
                            // then sends nothing, because 255 is never a valid row and also fails
                            // the length check.
                            this.pendingRow = 255;
                            return;
                        } else {
                            return;
                        }
                }
            }
            // Every branch of command 32 returns, so control never falls into this case.
            case 36: {
                // doorBits holds the sign-extended byte, and & 1 keeps each result at 0 or 1. Bits
                // 2 to 0 are not read.
                int doorBits = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                }
                // The order is crossed: bit 4 goes to slot 3 and bit 5 goes to slot 4.
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                return;
            }
            case 39:
                // One source value uses a different layout that writes parameters 146 to 168.
                // Every other source writes 124 to 133 and 169 to 174. The frame must reach
                // offset+15 or offset+18 respectively.
                if (CanBusState.lastSource == 8061381) {
                    CanbusFactory.sendParam(146, data[offset + 2] & 255);
                    CanbusFactory.sendParam(147, (data[offset + 3] >> 7) & 1);
                    CanbusFactory.sendParam(148, (data[offset + 3] >> 6) & 1);
                    CanbusFactory.sendParam(149, (data[offset + 4] >> 7) & 1);
                    CanbusFactory.sendParam(150, (data[offset + 4] >> 6) & 1);
                    CanbusFactory.sendParam(151, (data[offset + 4] >> 5) & 1);
                    CanbusFactory.sendParam(152, (data[offset + 4] >> 4) & 1);
                    CanbusFactory.sendParam(153, (data[offset + 4] >> 3) & 1);
                    CanbusFactory.sendParam(154, (data[offset + 4] >> 2) & 1);
                    // Two-bit fields like this one give values from 0 to 3.
                    CanbusFactory.sendParam(155, (data[offset + 5] >> 6) & 3);
                    CanbusFactory.sendParam(156, (data[offset + 5] >> 5) & 1);
                    CanbusFactory.sendParam(157, (data[offset + 5] >> 3) & 3);
                    CanbusFactory.sendParam(158, (data[offset + 5] >> 2) & 1);
                    CanbusFactory.sendParam(159, data[offset + 6] & 255);
                    // Big-endian 16 bits: byte 7 is high and byte 8 is low.
                    CanbusFactory.sendParam(160, ((data[offset + 7] << 8) & 65280) | (data[offset + 8] & 255));
                    CanbusFactory.sendParam(161, data[offset + 9] & 255);
                    CanbusFactory.sendParam(162, data[offset + 10] & 255);
                    CanbusFactory.sendParam(163, data[offset + 11] & 255);
                    CanbusFactory.sendParam(164, data[offset + 12] & 255);
                    CanbusFactory.sendParam(165, data[offset + 13] & 255);
                    CanbusFactory.sendParam(166, (data[offset + 14] >> 7) & 1);
                    CanbusFactory.sendParam(167, (data[offset + 14] >> 5) & 3);
                    CanbusFactory.sendParam(168, (data[offset + 14] >> 3) & 3);
                    return;
                }
                // Bytes map one to one: slots 124 to 133 take bytes 2 to 11, and slots 169 to 174
                // take bytes 12 to 17.
                CanbusFactory.sendParam(124, data[offset + 2] & 255);
                CanbusFactory.sendParam(125, data[offset + 3] & 255);
                CanbusFactory.sendParam(126, data[offset + 4] & 255);
                CanbusFactory.sendParam(127, data[offset + 5] & 255);
                CanbusFactory.sendParam(128, data[offset + 6] & 255);
                CanbusFactory.sendParam(129, data[offset + 7] & 255);
                CanbusFactory.sendParam(130, data[offset + 8] & 255);
                CanbusFactory.sendParam(131, data[offset + 9] & 255);
                CanbusFactory.sendParam(132, data[offset + 10] & 255);
                CanbusFactory.sendParam(133, data[offset + 11] & 255);
                CanbusFactory.sendParam(169, data[offset + 12] & 255);
                CanbusFactory.sendParam(170, data[offset + 13] & 255);
                CanbusFactory.sendParam(171, data[offset + 14] & 255);
                CanbusFactory.sendParam(172, data[offset + 15] & 255);
                CanbusFactory.sendParam(173, data[offset + 16] & 255);
                CanbusFactory.sendParam(174, data[offset + 17] & 255);
                return;
            case 40: {
                // Only the low nibble of acStatus is the fan level here. Its bits 7 to 5 go to
                // slots 18 to 20, and bit 4 is not read.
                int acFlags = data[offset + 2] & 255;
                int acStatus = data[offset + 3] & 255;
                int leftTemp = data[offset + 4] & 255;
                int rightTemp = data[offset + 5] & 255;
                int modeFlags = data[offset + 6] & 255;
                int outsideRaw = data[offset + 7] & 255;
                int rearTemp = data[offset + 8] & 255;
                int rearFlags = data[offset + 9] & 255;
                int fanLevel = acStatus & 15;
                CanbusFactory.sendParam(21, fanLevel);
                // A fan level of 0 leaves every parameter below unsent.
                if (fanLevel != 0) {
                    // All eight bits of acFlags are read, in contrast to command 2, which skips
                    // two of them.
                    CanbusFactory.sendParam(10, (acFlags >> 7) & 1);
                    CanbusFactory.sendParam(11, (acFlags >> 6) & 1);
                    CanbusFactory.sendParam(12, (acFlags >> 5) & 1);
                    CanbusFactory.sendParam(53, (acFlags >> 4) & 1);
                    CanbusFactory.sendParam(13, (acFlags >> 3) & 1);
                    CanbusFactory.sendParam(14, (acFlags >> 2) & 1);
                    CanbusFactory.sendParam(65, (acFlags >> 1) & 1);
                    CanbusFactory.sendParam(16, acFlags & 1);
                    CanbusFactory.sendParam(18, (acStatus >> 7) & 1);
                    CanbusFactory.sendParam(19, (acStatus >> 6) & 1);
                    CanbusFactory.sendParam(20, (acStatus >> 5) & 1);
                    // 0 and 31 are special values, 1..29 are steps of 5 from 180
                    CanbusFactory.sendParam(27, leftTemp != 0 ? (leftTemp != 31 ? (leftTemp >= 1 && leftTemp <= 29 ? ((leftTemp - 1) * 5) + 180 : -1) : -3) : -2);
                    // Same scale as the left side. For example, 1 gives 180, 29 gives 320, 30
                    // gives -1, 0 gives -2 and 31 gives -3.
                    CanbusFactory.sendParam(28, rightTemp != 0 ? (rightTemp != 31 ? (rightTemp >= 1 && rightTemp <= 29 ? ((rightTemp - 1) * 5) + 180 : -1) : -3) : -2);
                    // Only bits 7, 2, 1 and 0 of modeFlags are read.
                    CanbusFactory.sendParam(49, (modeFlags >> 7) & 1);
                    CanbusFactory.sendParam(67, (modeFlags >> 2) & 1);
                    CanbusFactory.sendParam(38, (modeFlags >> 1) & 1);
                    CanbusFactory.sendParam(37, (modeFlags >> 0) & 1);
                    // Each raw step is 5, offset by -400 and then shifted by 1000. Raw 0 gives
                    // 600, raw 80 gives 1000, and raw 255 gives 1875, so the sent value is never
                    // negative.
                    HandlerMain.tempOut((outsideRaw & 255) * 5 - 400 + 1000);
                    // Slot 40 uses the same scale as the front. For example, raw 5 gives (5 - 1) *
                    // 5 + 180 = 200.
                    CanbusFactory.sendParam(40, rearTemp != 0 ? (rearTemp != 31 ? (rearTemp >= 1 && rearTemp <= 29 ? ((rearTemp - 1) * 5) + 180 : -1) : -3) : -2);
                    CanbusFactory.sendParam(42, (rearFlags >> 7) & 1);
                    CanbusFactory.sendParam(46, (rearFlags >> 6) & 1);
                    CanbusFactory.sendParam(47, (rearFlags >> 5) & 1);
                    CanbusFactory.sendParam(43, (rearFlags >> 4) & 1);
                    // Slot 44 takes bits 3 to 0 as 0 to 15, separate from bit 4, which went to
                    // slot 43.
                    CanbusFactory.sendParam(44, rearFlags & 15);
                    // Byte 10 splits into two nibbles. The mask brings the signed shift back to 0
                    // to 15.
                    CanbusFactory.sendParam(29, (data[offset + 10] >> 4) & 15);
                    CanbusFactory.sendParam(30, (data[offset + 10] >> 0) & 15);
                    return;
                }
                return;
            }
            case 41:
                // Bytes 2 and 3 are passed raw. The other two arguments are constants.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 7799);
                return;
            case 48: {
                byte statusBits = data[offset + 2];
                byte extraBits = data[offset + 3];
                // Byte 2 is sent whole to slot 116 and also split into bits 7, 6, 3 and 2. Bits 5,
                // 4, 1 and 0 reach only slot 116.
                CanbusFactory.sendParam(116, data[offset + 2] & 255);
                CanbusFactory.sendParam(107, (statusBits >> 7) & 1);
                CanbusFactory.sendParam(108, (statusBits >> 6) & 1);
                CanbusFactory.sendParam(109, (statusBits >> 3) & 1);
                CanbusFactory.sendParam(110, (statusBits >> 2) & 1);
                CanbusFactory.sendParam(111, (extraBits >> 7) & 1);
                CanbusFactory.sendParam(112, (extraBits >> 6) & 1);
                return;
            }
            case 125:
                // Needs length of at least 2. Bytes are decoded with the platform default charset.
                CanbusFactory.setInfoText(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Only indexes 0 to 175 are served, and the mask is not used. slotValues must hold at
        // least 176 entries.
        if (index >= 0 && index < 176) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Parameter 1029 and the settings from onInit are left as they are.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(BusState.repeatStartTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventMain.NE_BACKCAR.removeNotify(this.nightTask);
        // repeatTask is cancelled here even though onInit never posts it, because other code can
        // post it through the repeat event.
        BusSender.cancel(BusState.repeatTask);
        CanbusFactory.removeFromQueueH(this.cameraTask);
    }

    /**
     * Commands with fewer than two entries are ignored. Every handled id ends in at most one
     * pressKey, so one call blocks for about 100 ms at most.
     */
    @Override
    public void onSwitchCommand(int[] v) {
        if (v != null && v.length >= 2) {
            switch (v[0]) {
                case 33:
                    // v[1] gives the wanted state. A key is pressed only when the slot shows the
                    // opposite state, so a repeated request does not toggle again. For command 33,
                    // turning on uses key 21 and turning off uses key 1. The other commands press
                    // the same key either way.
                    if (v[1] != 0) {
                        // Slot 10 is bit 7 of acFlags, written by commands 2 and 40 while the fan
                        // level is nonzero.
                        if (CanBusState.slotValues[10] == 0) {
                            pressKey(21);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[10] == 1) {
                        pressKey(1);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (v[1] != 0) {
                        // Slot 11 is written by commands 2 and 40, from bit 6 of acFlags in both.
                        if (CanBusState.slotValues[11] == 0) {
                            pressKey(23);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 1) {
                        pressKey(23);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (v[1] != 0) {
                        // Slot 13 comes from bit 4 of acFlags in command 2 and from bit 3 in
                        // command 40.
                        if (CanBusState.slotValues[13] == 0) {
                            pressKey(21);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[13] == 1) {
                        pressKey(21);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (v[1] != 0) {
                        // Slot 65 comes from bit 5 of acStatus in command 2 and from bit 1 of
                        // acFlags in command 40.
                        if (CanBusState.slotValues[65] == 0) {
                            pressKey(19);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[65] == 1) {
                        pressKey(19);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (v[1] != 0) {
                        // Slot 16 comes from bit 1 of acFlags in command 2 and from bit 0 in
                        // command 40.
                        if (CanBusState.slotValues[16] == 0) {
                            pressKey(20);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[16] == 1) {
                        pressKey(20);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (v[1] != 0) {
                        // Slot 12 comes from bit 2 of acFlags in command 2 and from bit 5 in
                        // command 40.
                        if (CanBusState.slotValues[12] == 0) {
                            pressKey(25);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[12] == 1) {
                        pressKey(25);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    int state = CanBusState.slotValues[21];
                    // Only -2 and -1 are acted on. Other values are ignored.
                    switch (v[1]) {
                        case -2:
                            pressKey(9);
                            return;
                        case -1:
                            pressKey(10);
                            return;
                        default:
                            return;
                    }
                case 41:
                    // Commands 41 and 42 do not check state, so each call presses a key.
                    if (v[1] != 0) {
                        pressKey(3);
                        return;
                    } else {
                        pressKey(2);
                        return;
                    }
                case 42:
                    if (v[1] != 0) {
                        pressKey(5);
                        return;
                    } else {
                        pressKey(4);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    // Sends a key press followed by its release
    public final void pressKey(int keyCode) {
        // The caller is blocked for 100 ms between the press write and the release write.
        ToolkitDev.writeMcu(227, -32, 2, keyCode, 1);
        ToolkitApp.threadSleep(100L);
        ToolkitDev.writeMcu(227, -32, 2, keyCode, 0);
    }

    /**
     * Sector from the last MCU write. It is updated only when a write happens.
     */
    public int lastDirection = 255;
    /**
     * Sector 0 to 7 for the current heading, or 15 when no range below matches.
     */
    public int direction = 255;

    /**
     * Runs on NE_GPS_ANGLE and writes only when the sector changes, so the MCU gets the exact
     * heading only at the moment a sector is crossed.
     */
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_HuaChengYu_BYD_S7.this.heading = DataMain.sGpsAngle;
            // The check is strict, so exactly 360 stays 360 and falls in sector 0. 370 becomes 10.
            if (CAR_0439_HuaChengYu_BYD_S7.this.heading > 360.0f) {
                CAR_0439_HuaChengYu_BYD_S7.this.heading = CAR_0439_HuaChengYu_BYD_S7.this.heading % 360.0f;
            }
            // A negative heading is folded into 0..360. For example, -30 % 360 is -30, which
            // becomes 330.
            if (CAR_0439_HuaChengYu_BYD_S7.this.heading < 0.0f) {
                CAR_0439_HuaChengYu_BYD_S7.this.heading = CAR_0439_HuaChengYu_BYD_S7.this.heading % 360.0f;
                CAR_0439_HuaChengYu_BYD_S7.this.heading = 360.0f - Math.abs(CAR_0439_HuaChengYu_BYD_S7.this.heading);
            }
            // Map the heading to one of eight 45-degree sectors
            if ((((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) <= 22.5d && CAR_0439_HuaChengYu_BYD_S7.this.heading >= 0.0f) || (CAR_0439_HuaChengYu_BYD_S7.this.heading >= 337.5f && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) <= 360.0d)) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 0;
            } else if (((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) > 22.5d && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) < 67.5d) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 1;
            } else if (((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) >= 67.5d && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) <= 112.5d) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 2;
            } else if (((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) > 112.5d && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) < 157.5d) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 3;
            } else if (((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) >= 157.5d && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) <= 202.5d) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 4;
            } else if (((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) > 202.5d && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) < 247.5d) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 5;
            } else if (((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) >= 247.5d && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) <= 292.5d) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 6;
            } else if (((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) > 292.5d && ((double) CAR_0439_HuaChengYu_BYD_S7.this.heading) < 337.5d) {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 7;
            } else {
                CAR_0439_HuaChengYu_BYD_S7.this.direction = 15;
            }
            // Sends only when the heading moves into a different sector, so small changes inside a
            // sector are not sent. lastDirection starts at 255, so the first run always sends.
            if (CAR_0439_HuaChengYu_BYD_S7.this.direction != CAR_0439_HuaChengYu_BYD_S7.this.lastDirection) {
                // Sends whole degrees, then the tenths digit. For example, 45.5 sends 45 and 5.
                ToolkitDev.writeMcu(227, 202, 4, (int) CAR_0439_HuaChengYu_BYD_S7.this.heading, (int) ((CAR_0439_HuaChengYu_BYD_S7.this.heading * 10.0f) % 10.0f), 0, 128);
                CAR_0439_HuaChengYu_BYD_S7.this.lastDirection = CAR_0439_HuaChengYu_BYD_S7.this.direction;
            }
        }
    };
    /**
     * Heading in degrees, after headingTask has folded it into 0 to 360. It is rewritten on every
     * run of headingTask.
     */
    public float heading = 0.0f;
    /**
     * Builds a fresh Time on every run, so each write carries the device's current local time in
     * its default time zone.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Time.month is zero-based, hence the +1. The year is sent as an offset from 2000. The
            // weekday goes in the low nibble with 224 in the high bits, so weekday 3 sends 227.
            ToolkitDev.writeMcu(227, 118, 7, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, (byte) t.hour, (byte) t.minute, (byte) t.second, (((byte) t.weekDay) & 15) | 224);
        }
    };
    /**
     * Writes the same MCU command 9 that cmd event 1016 writes, so whichever of the two runs last
     * sets the value.
     */
    public Runnable nightTask = new Runnable() {
        @Override
        public void run() {
            // Sends nothing while the 360 camera is enabled. Otherwise sHostBackcar 1 sends 96 and any
            // other value sends 0.
            if (!CanbusFactory.isCamera360Enabled()) {
                ToolkitDev.writeMcu(227, 9, 1, DataMain.sHostBackcar == 1 ? 96 : 0);
            }
        }
    };
    /**
     * The property is read on every run, so changing it takes effect without a restart.
     */
    public Runnable cameraTask = new Runnable() {
        @Override
        public void run() {
            // Sends on each run while the four-camera package is on top or the persisted flag is
            // set. Neither condition being true sends nothing.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 1, 41);
            }
        }
    };
}
