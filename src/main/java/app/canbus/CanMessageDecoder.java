/*
 * Decodes incoming bus frames into numbered value slots, radar readings, key presses and an
 * activity launch, and turns cmd requests into MCU writes. parseFrame picks a handler from the
 * frame's type byte. Each handler checks the frame length, then reads payload bytes starting two
 * bytes after the type byte. The key handler keeps matchIndex and msgId across frames so a release
 * can be paired with the earlier press. CanBusState.reverseFlag changes both the key mapping in
 * cmd and the door bits in frame type 36. register replays a stored slot value to a callback.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.bt.DataBt;
import util.ModuleCallbackList;

public class CanMessageDecoder extends BaseModule {
    /**
     * Table row of the last matched key press, used by the next release. 0xff means no press is
     * pending, and it is reset to that after each release.
     */
    public int matchIndex = 0xff;
    /**
     * Key id from the most recent key frame (type 32). It is overwritten on every such frame,
     * whatever its state byte.
     */
    public int msgId = 0;
    // key id from the bus -> key code sent on press/release
    public int[][] idTable = {
            new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 13}, new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}, new int[]{10, 1}, new int[]{11, 12}, new int[]{12, 58}, new int[]{13, -1},
            new int[]{14, 3}, new int[]{15, 28}, new int[]{16, 66}, new int[]{17, 4}, new int[]{18, 27}, new int[]{19, 65}, new int[]{20, -1}, new int[]{21, 7}, new int[]{22, 8}, new int[]{23, 0}, new int[]{24, 31}, new int[]{25, 30}, new int[]{26, 29}, new int[]{27, 4}, new int[]{28, 3}, new int[]{29, 74}, new int[]{30, 75}, new int[]{31, 22}, new int[]{32, 1}, new int[]{33, 21}, new int[]{34, 22}, new int[]{35, 53},
            new int[]{36, 40}, new int[]{37, 41}, new int[]{38, 42}, new int[]{39, 43}, new int[]{40, 44}, new int[]{41, 45}, new int[]{42, 64}, new int[]{43, 6}, new int[]{44, 5}, new int[]{45, 18}, new int[]{46, 25}, new int[]{47, 58}, new int[]{48, 49}, new int[]{49, 40}, new int[]{50, 41}, new int[]{51, 42}, new int[]{52, 43}, new int[]{53, 44}, new int[]{54, 45}, new int[]{55, 46}, new int[]{56, 47}, new int[]{57, 48}, new int[]{58, 50}, new int[]{59, 51}, new int[]{60, -1}, new int[]{61, 31}, new int[]{62, 30}, new int[]{63, 38}, new int[]{64, 11}, new int[]{65, 56}, new int[]{66, 56}, new int[]{67, 55}, new int[]{68, 34}, new int[]{69, 35}, new int[]{70, 32}, new int[]{71, 33}, new int[]{72, 25}, new int[]{73, 62}, new int[]{74, 1}, new int[]{75, 72}, new int[]{76, 71}, new int[]{77, -1}, new int[]{78, 1}, new int[]{79, 1}, new int[]{80, 1}};
    public int lastState = 0;

    @Override
    public void onInit() {
        // Adds the repeat-start task to the ACC-on event. onRelease removes it again, so the two
        // calls must stay paired.
        EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
        // Only the enabled flag is set to 1. Every mode field is set to 0 here, so these are the
        // values in force until something else changes them.
        settings.packageNames = (new String[]{"com.valdetra.canbus"});
        settings.enabled = 1;
        settings.displayMode = 0;
        settings.panelMode = 0;
        settings.primaryMode = 0;
        settings.secondaryMode = 0;
        settings.auxiliaryMode = 0;
        settings.overlayMode = 0;
        settings.layoutMode = 0;
        settings.extraMode = 0;
    }

    @Override
    public void cmd(int id, int[] intVals, float[] floats, String[] strs) {
        // Each command needs a minimum number of ints. A call with too few, or with null, is
        // ignored and nothing is written. Ids other than 0 to 3 are also ignored.
        switch (id) {
            default:
                break;

            case 0: // '\0'
                if (intVals == null || intVals.length < 3) {
                    break;
                }
                ToolkitDev.writeMcu(0xe3, 0xc6, 3, intVals[0],
                        intVals[1], intVals[2]);
                break;

            case 1: // '\001'
                if (intVals == null || intVals.length < 2) {
                    break;
                }
                // When reverseFlag is 0, the first value is passed through unchanged. Otherwise it
                // is remapped before the write.
                if (CanBusState.reverseFlag == 0) {
                    ToolkitDev.writeMcu(0xe3, 0xc5, 2, intVals[0], intVals[1]);
                    break;
                }
                // The remap swaps 1 with 3 and 2 with 4. For example intVals {2, 5} writes 4, 5.
                // Values outside 1 to 4 pass through as they are.
                switch (intVals[0]) {
                    case 1: // '\001'
                        ToolkitDev.writeMcu(0xe3, 0xc5, 2, 3, intVals[1]);
                        break;

                    case 2: // '\002'
                        ToolkitDev.writeMcu(0xe3, 0xc5, 2, 4, intVals[1]);
                        break;

                    case 3: // '\003'
                        ToolkitDev.writeMcu(0xe3, 0xc5, 2, 1, intVals[1]);
                        break;

                    case 4: // '\004'
                        ToolkitDev.writeMcu(0xe3, 0xc5, 2, 2, intVals[1]);
                        break;

                    default:
                        ToolkitDev.writeMcu(0xe3, 0xc5, 2, intVals[0], intVals[1]);
                        break;
                }
                break;

            case 2: // '\002'
                if (intVals == null || intVals.length < 2) {
                    break;
                }
                // Same shape as command 3: two ints forwarded as they are, under a different
                // second MCU argument.
                ToolkitDev.writeMcu(0xe3, 0x90, 2, intVals[0], intVals[1]);
                break;

            case 3: // '\003'
                if (intVals == null || intVals.length < 2) {
                    break;
                }
                ToolkitDev.writeMcu(0xe3, 0xc9, 2, intVals[0], intVals[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte buf[], int offset, int msgLen) {
        // Rejects a null buffer, a negative offset, an empty message, or a message that would run
        // past the end of buf. Every handler below can therefore index from offset without an
        // extra end-of-array check.
        if (buf == null || offset < 0 || msgLen <= 0 || offset + msgLen > buf.length) {
            return;
        }
        // buf[offset] selects the handler. The byte at offset + 1 is never read, so each payload
        // starts at offset + 2.
        switch (buf[offset]) {
            default:
                break;

            case 51: // '3'
                // The minimum length is one past the last index the handler reads. This case reads
                // offset + 7, so msgLen must be at least 8. The other cases follow the same rule.
                if (msgLen < 8) {
                    break;
                }
                CanbusFactory.updateValue(158, buf[offset + 2] & 0xff);
                // Splits one byte into two nibbles. For 0xA3, slot 159 gets 10 and slot 160 gets
                // 3.
                CanbusFactory.updateValue(159, new int[]{(buf[offset + 3] >> 4) & 0xf});
                CanbusFactory.updateValue(160, (buf[offset + 3] >> 0) & 0xf);
                CanbusFactory.updateValue(161, buf[offset + 4] & 0xff);
                CanbusFactory.updateValue(162, buf[offset + 5] & 0xff);
                // Wrapping a value in a one-element int array selects the other updateValue
                // overload, unlike the plain int calls beside it.
                CanbusFactory.updateValue(163, new int[]{(buf[offset + 6] >> 7) & 0x1});
                CanbusFactory.updateValue(164, (buf[offset + 6] >> 6) & 0x1);
                CanbusFactory.updateValue(165, (buf[offset + 6] >> 4) & 0x3);
                CanbusFactory.updateValue(166, (buf[offset + 6] >> 2) & 0x3);
                CanbusFactory.updateValue(167, (buf[offset + 6] >> 1) & 0x1);
                CanbusFactory.updateValue(168, (buf[offset + 6] >> 0) & 0x1);
                CanbusFactory.updateValue(169, new int[]{(buf[offset + 7] >> 7) & 0x1});
                CanbusFactory.updateValue(170, (buf[offset + 7] >> 6) & 0x1);
                break;

            case 52: // '4'
                if (msgLen < 13) {
                    break;
                }
                CanbusFactory.updateValue(99, buf[offset + 2] & 0xff);
                CanbusFactory.updateValue(100, buf[offset + 3] & 0xff);
                CanbusFactory.updateValue(101, buf[offset + 4] & 0xff);
                CanbusFactory.updateValue(102, buf[offset + 5] & 0xff);
                // Big-endian 16-bit value. Shifting first and then masking with 0xff00 drops the
                // sign bits of the byte. Bytes 0x01, 0x2C give 300, and 0x80, 0x00 give 0x8000,
                // which is 32768 and not negative.
                CanbusFactory.updateValue(103, (buf[offset + 6] << 8 & 0xff00) | (buf[offset + 7] & 0xff));
                CanbusFactory.updateValue(104, buf[offset + 8] & 0xff);
                CanbusFactory.updateValue(105, (buf[offset + 9] << 8 & 0xff00) | (buf[offset + 10] & 0xff));
                CanbusFactory.updateValue(106, buf[offset + 11] & 0xff);
                CanbusFactory.updateValue(107, buf[offset + 12] & 0x7f);
                break;

            case 53: // '5'
                if (msgLen < 13) {
                    break;
                }
                CanbusFactory.updateValue(108, buf[offset + 2] & 0xff);
                CanbusFactory.updateValue(109, buf[offset + 3] & 0xff);
                CanbusFactory.updateValue(110, (buf[offset + 4] << 8 & 0xff00) | (buf[offset + 5] & 0xff));
                CanbusFactory.updateValue(111, (buf[offset + 6] << 8 & 0xff00) | (buf[offset + 7] & 0xff));
                CanbusFactory.updateValue(112, buf[offset + 8] & 0xff);
                // 24-bit big-endian value from three bytes. For example 0x01, 0x00, 0x00 gives
                // 65536.
                CanbusFactory.updateValue(113, new int[]{(buf[offset + 9] << 16 & 0xff0000) | (buf[offset + 10] << 8 & 0xff00) | (buf[offset + 11] & 0xff)});
                CanbusFactory.updateValue(114, buf[offset + 12] & 0xff);
                break;

            case 54: // '6'
                if (msgLen < 7) {
                    break;
                }
                // Each of slots 115 to 118 is a 9-bit value. The low 8 bits come from bytes 2 to
                // 5, and bit 8 comes from bits 3 to 0 of byte 6. With byte 2 = 0x10 and byte 6 =
                // 0x08, slot 115 gets 0x110, which is 272.
                CanbusFactory.updateValue(115, new int[]{(buf[offset + 2] & 0xff) | ((buf[offset + 6] & 8) << 5)});
                CanbusFactory.updateValue(116, (buf[offset + 3] & 0xff) | ((buf[offset + 6] & 4) << 6));
                CanbusFactory.updateValue(117, (buf[offset + 4] & 0xff) | ((buf[offset + 6] & 2) << 7));
                CanbusFactory.updateValue(118, (buf[offset + 5] & 0xff) | ((buf[offset + 6] & 1) << 8));
                // The upper four bits of byte 6 are stored as separate flags, so this one byte
                // feeds eight slots in total.
                CanbusFactory.updateValue(119, (buf[offset + 6] >> 7) & 0x1);
                CanbusFactory.updateValue(120, (buf[offset + 6] >> 6) & 0x1);
                CanbusFactory.updateValue(121, (buf[offset + 6] >> 5) & 0x1);
                CanbusFactory.updateValue(122, (buf[offset + 6] >> 4) & 0x1);
                break;

            case 55: // '7'
                if (msgLen < 11) {
                    break;
                }
                // Here the mask is applied before the shift. The result is the same 0 to 65535
                // range as the shift-then-mask form used elsewhere.
                CanbusFactory.updateValue(139, (buf[offset + 2] & 0xff) << 8 | (buf[offset + 3] & 0xff));
                CanbusFactory.updateValue(140, (buf[offset + 4] & 0xff) << 8 | (buf[offset + 5] & 0xff));
                // 24-bit big-endian value, built the same way as slot 113.
                CanbusFactory.updateValue(141, (buf[offset + 6] << 16 & 0xff0000) | (buf[offset + 7] << 8 & 0xff00) | (buf[offset + 8] & 0xff));
                CanbusFactory.updateValue(142, new int[]{(buf[offset + 9] << 8 & 0xff00) | (buf[offset + 10] & 0xff)});
                break;

            case 56: // '8'
                if (msgLen < 14) {
                    break;
                }
                CanbusFactory.updateValue(125, buf[offset + 2] & 0xff);
                CanbusFactory.updateValue(126, buf[offset + 3] & 0xff);
                CanbusFactory.updateValue(127, buf[offset + 4] & 0xff);
                CanbusFactory.updateValue(128, buf[offset + 5] & 0xff);
                CanbusFactory.updateValue(129, buf[offset + 6] & 0xff);
                CanbusFactory.updateValue(130, buf[offset + 7] & 0xff);
                CanbusFactory.updateValue(131, buf[offset + 8] & 0xff);
                CanbusFactory.updateValue(132, buf[offset + 9] & 0xff);
                CanbusFactory.updateValue(133, buf[offset + 10] & 0xff);
                CanbusFactory.updateValue(134, buf[offset + 11] & 0xff);
                CanbusFactory.updateValue(135, buf[offset + 12] & 0xff);
                CanbusFactory.updateValue(136, new int[]{(buf[offset + 13] >> 7) & 0x1});
                CanbusFactory.updateValue(137, (buf[offset + 13] >> 6) & 0x1);
                break;

            case 57: // '9'
                if (msgLen < 8) {
                    break;
                }
                CanbusFactory.updateValue(171, buf[offset + 2] & 0xff);
                // These four bytes are passed without & 0xff, so Java's signed byte gives a value
                // from -128 to 127. For example 0xF0 arrives as -16.
                CanbusFactory.updateValue(172, buf[offset + 3]);
                CanbusFactory.updateValue(173, buf[offset + 4]);
                CanbusFactory.updateValue(174, buf[offset + 5]);
                CanbusFactory.updateValue(175, buf[offset + 6]);
                CanbusFactory.updateValue(176, new int[]{(buf[offset + 7] >> 4) & 0x1});
                CanbusFactory.updateValue(177, (buf[offset + 7] >> 0) & 0xf);
                break;

            case 64: // '@'
                if (msgLen < 17) {
                    break;
                }
                CanbusFactory.updateValue(143, buf[offset + 2] & 0xff);
                CanbusFactory.updateValue(144, buf[offset + 3] & 0xff);
                CanbusFactory.updateValue(145, buf[offset + 4] & 0xff);
                CanbusFactory.updateValue(146, buf[offset + 5] & 0xff);
                CanbusFactory.updateValue(147, buf[offset + 6] & 0xff);
                CanbusFactory.updateValue(148, buf[offset + 7] & 0xff);
                CanbusFactory.updateValue(149, buf[offset + 8] & 0xff);
                CanbusFactory.updateValue(150, buf[offset + 9] & 0xff);
                CanbusFactory.updateValue(151, buf[offset + 10] & 0xff);
                CanbusFactory.updateValue(152, buf[offset + 11] & 0xff);
                CanbusFactory.updateValue(153, buf[offset + 12] & 0xff);
                CanbusFactory.updateValue(154, buf[offset + 13] & 0xff);
                CanbusFactory.updateValue(155, buf[offset + 14] & 0xff);
                CanbusFactory.updateValue(156, buf[offset + 15] & 0xff);
                CanbusFactory.updateValue(157, buf[offset + 16] & 0xff);
                break;

            case 32: // ' '
                if (msgLen < 4) {
                    break;
                }
                // Payload byte 2 is the key id and byte 3 is the key state. In this handler, state
                // 1 sends a press, state 0 sends a release, and any other state sends nothing.
                msgId = buf[offset + 2] & 0xff;
                int keyState = buf[offset + 3] & 0xff;
                // find the table row for this key id; row ends at idTable.length when not found
                int row = 0;
                // The scan is linear and the first match wins. The ids run upward from 1 with 5
                // absent, so id 3 is row 2 and id 9 is row 7. When no row matches, row ends at
                // idTable.length. The scan runs before the id checks below, so ids 9 and 13 also
                // update matchIndex.
                while (row < idTable.length) {
                    if (msgId == idTable[row][0]) {
                        if (msgId != 0) {
                            matchIndex = row;
                        }
                        break;
                    }
                    row++;
                }
                // Id 9 does not use the table code. On a press it sends a full press-and-release
                // pair whose code depends on the Bluetooth phone state.
                if (msgId == 9) {
                    if (keyState == 1) {
                        int mode = DataBt.sPhoneState;
                        // Phone states 3 and 5 send code 26. Every other state sends code 18.
                        if (mode != 3 && mode != 5) {
                            if (mode == 4) {
                                // In this handler the second sendKey argument is 0 for the press
                                // and 1 for the release. Both are sent at once because the frame's
                                // own release is not used for this key.
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                            } else {
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                            }
                        } else {
                            BusSender.sendKey(26, 0);
                            BusSender.sendKey(26, 1);
                        }
                    }
                } else if (msgId == 13) {
                    try {
                        // Id 13 opens an activity on press, but only if that activity is not
                        // already on top. Any exception from the top-activity lookup or the launch
                        // is printed, and the frame is then dropped.
                        if (keyState == 1 && !CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.lz.nissan.gtr.LuzNissanGTRCarOilInfo")) {
                            Intent intent = new Intent();
                            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.nissan.gtr.LuzNissanGTRCarOilInfo");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK. It is required here
                            // because the start is made from the application context and not from
                            // an activity.
                            intent.setFlags(0x10000000);
                            App.getInstance().startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (keyState == 1) {
                    // A press sends the table code with state 0. For example id 3 finds row 2 and
                    // sends code 4. An id missing from the table sends nothing, and neither does a
                    // row whose code is -1 turned into a send of -1; the value is forwarded as it
                    // stands.
                    if (row < idTable.length) {
                        BusSender.sendKey(idTable[row][1], 0);
                    }
                } else if (keyState == 0) {
                    // The release uses the row remembered at press time, not the id in this frame.
                    // Clearing to 0xff afterwards means a second release sends nothing. matchIndex
                    // starts at 0xff, so a release seen before any matched press sends nothing. Releases
                    // with id 9 or 13 take the branches above and leave matchIndex as it is.
                    if (matchIndex < idTable.length && matchIndex != 0xff) {
                        BusSender.sendKey(idTable[matchIndex][1], 1);
                    }
                    matchIndex = 0xff;
                }
                break;
            case 34: // '"'
                if (msgLen < 6) {
                    break;
                }
                // Rear sensors: each raw byte goes through CarGetRadarDistance15 and is forwarded.
                // Unlike the front sensors (type 35), nothing is stored or compared.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 5] & 0xff));
                break;
            case 35: // '#'
                if (msgLen < 6) {
                    break;
                }
                int level1 = buf[offset + 2] & 0xff;
                int level2 = buf[offset + 3] & 0xff;
                int level3 = buf[offset + 4] & 0xff;
                int level4 = buf[offset + 5] & 0xff;

                // All four front levels at zero hides the radar display. This happens even when
                // the previous levels were also zero.
                if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != level1 || Type1Xp1Data.RadarFml != level2 || Type1Xp1Data.RadarFmr != level3 || Type1Xp1Data.RadarFr != level4) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        BusSender.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }

                // The levels are stored after the check so the next frame can detect a change.
                // They are stored on every frame, including all-zero ones.
                Type1Xp1Data.RadarFl = level1;
                Type1Xp1Data.RadarFml = level2;
                Type1Xp1Data.RadarFmr = level3;
                Type1Xp1Data.RadarFr = level4;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 2] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 3] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 4] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(buf[offset + 5] & 0xff));
                break;
            case 36: // '$'
                if (msgLen < 3) {
                    break;
                }
                int flags = buf[offset + 2] & 0xff;
                // Bit 0 gates the whole byte. If it is clear, none of slots 0 to 5 change.
                if ((flags & 0x1) != 0) {
                    // A nonzero reverseFlag swaps bits 6 and 7 between slots 1 and 2. Bits 2 to 5
                    // go to the same slots in both cases.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.updateValue(1, (flags >> 6) & 0x1);
                        CanbusFactory.updateValue(2, (flags >> 7) & 0x1);
                    } else {
                        CanbusFactory.updateValue(1, (flags >> 7) & 0x1);
                        CanbusFactory.updateValue(2, (flags >> 6) & 0x1);
                    }
                    CanbusFactory.updateValue(3, (flags >> 4) & 0x1);
                    CanbusFactory.updateValue(4, (flags >> 5) & 0x1);
                    CanbusFactory.updateValue(5, (flags >> 3) & 0x1);
                    CanbusFactory.updateValue(0, (flags >> 2) & 0x1);
                }
                break;
            case 41: // ')'
                if (msgLen < 4) {
                    break;
                }
                // Bytes 2 and 3 are handed over raw. Combining them into a signed 16-bit value,
                // and what the extra arguments mean, is left to sendSteerAngleSigned16.
                CanbusFactory.sendSteerAngleSigned16(buf[offset + 2], buf[offset + 3], true, 4600);
                break;
            case 48: // '0'
                if (msgLen < 2) {
                    break;
                }
                // The name is every byte after the type and spare bytes, decoded with the platform
                // default charset. A message of exactly 2 bytes yields a zero-length string.
                CanbusFactory.setDisplayName(new String(buf, offset + 2, msgLen - 2));
                break;
            case 39: // '\''
                if (msgLen < 9) {
                    break;
                }
                int status1 = buf[offset + 2] & 0xff;
                int status2 = buf[offset + 3] & 0xff;
                int leftTemp = buf[offset + 4] & 0xff;
                int rightTemp = buf[offset + 5] & 0xff;
                int status3 = buf[offset + 6] & 0xff;
                // Single flag bits of the first status byte. Bit 4 is not read.
                CanbusFactory.updateValue(10, (status1 >> 7) & 0x1);
                CanbusFactory.updateValue(11, (status1 >> 6) & 0x1);
                CanbusFactory.updateValue(12, (status1 >> 5) & 0x1);
                CanbusFactory.updateValue(13, (status1 >> 3) & 0x1);
                CanbusFactory.updateValue(14, (status1 >> 2) & 0x1);
                CanbusFactory.updateValue(18, (status2 >> 7) & 0x1);
                CanbusFactory.updateValue(19, (status2 >> 6) & 0x1);
                // Slot 20 gets bit 5 alone, wrapped in an array. Slot 77 gets bits 5 to 7 together
                // as 0 to 7, so the same bit is reported in both slots.
                int temp = (status2 >> 5) & 0x1;
                CanbusFactory.updateValue(20, new int[]{temp});
                temp = (status2 >> 5) & 0x7;
                CanbusFactory.updateValue(77, temp);

                // the property swaps which side each temperature byte is reported for
                boolean isReverseTemp2 = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (!isReverseTemp2) {
                    // The raw values 0, 255 and 32 become the markers -2, -1 and -3. Every other
                    // raw value is stored unchanged. So 0x20 stores -3, while 0x21 stores 33.
                    switch (leftTemp) {
                        default:
                            CanbusFactory.updateValue(27, leftTemp);
                            break;

                        case 0: // '\0'
                            CanbusFactory.updateValue(27, -2);
                            break;

                        case 255:
                            CanbusFactory.updateValue(27, -1);
                            break;

                        case 32: // ' '
                            CanbusFactory.updateValue(27, -3);
                            break;
                    }
                    switch (rightTemp) {
                        default:
                            CanbusFactory.updateValue(28, rightTemp);
                            break;

                        case 0: // '\0'
                            CanbusFactory.updateValue(28, -2);
                            break;

                        case 255:
                            CanbusFactory.updateValue(28, -1);
                            break;

                        case 32: // ' '
                            CanbusFactory.updateValue(28, -3);
                            break;
                    }
                } else {
                    // With the property set, the same mapping is applied but the left byte goes to
                    // slot 28 and the right byte to slot 27.
                    switch (leftTemp) {
                        default:
                            CanbusFactory.updateValue(28, leftTemp);
                            break;

                        case 0: // '\0'
                            CanbusFactory.updateValue(28, -2);
                            break;

                        case 255:
                            CanbusFactory.updateValue(28, -1);
                            break;

                        case 32: // ' '
                            CanbusFactory.updateValue(28, -3);
                            break;
                    }
                    switch (rightTemp) {
                        default:
                            CanbusFactory.updateValue(27, rightTemp);
                            break;

                        case 0: // '\0'
                            CanbusFactory.updateValue(27, -2);
                            break;

                        case 255:
                            CanbusFactory.updateValue(27, -1);
                            break;

                        case 32: // ' '
                            CanbusFactory.updateValue(27, -3);
                            break;
                    }
                }

                // Bits 7, 6 and 0 of the third status byte go to slots 65, 16 and 37.
                CanbusFactory.updateValue(65, (status3 >> 7) & 0x1);
                CanbusFactory.updateValue(16, (status3 >> 6) & 0x1);
                CanbusFactory.updateValue(37, (status3 >> 0) & 0x1);
                // Byte 8 is stored whole. Byte 7 is not read, yet the length check still requires
                // byte 8 to be present.
                CanbusFactory.updateValue(21, buf[offset + 8] & 0xff);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit's ACC-on registration. It also cancels the repeating task so it cannot
        // keep running after the module is released.
        EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
        BusSender.cancel(CanbusState.repeatTask);
    }

    @Override
    public void register(IModuleCallback busbuffer, int id, int intVal) {
        // Ids 0 to 177 cover every slot parseFrame writes, from slot 0 up to 177. Any other id is
        // ignored and nothing is sent to the callback.
        if (id >= 0 && id < 178) {
            ModuleCallbackList.update(busbuffer, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public ModuleObject get(int state, int[] ints, float[] floats, String[] strs) {
        // Always returns null, whatever the arguments.
        return null;
    }
}
