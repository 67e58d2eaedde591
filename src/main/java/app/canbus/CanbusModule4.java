/*
 * Connects a CAN-bus adapter on the serial MCU link to the head unit. parseFrame reads the command
 * byte at off+1 and turns each frame into CanbusUtil parameters, CanbusKeys key events,
 * MainControl levels and zones, or text. Outgoing packets start with 227 and go through
 * SerialDeviceSetup.sendMcuData. onInit registers field Runnables on ChannelTable and EventBus
 * channels, so events push the status line, date/time/week text and a clock packet; onRelease must
 * remove those same instances. startTask arms the five-step tickTask countdown and resets the knob
 * positions, while the key tables and remembered indexes carry each press over to its release
 * frame.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.dvd.AlarmState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.EventBus;
import app.radio2.TimeState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqState;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

import java.io.UnsupportedEncodingException;

/**
 * Holds per-instance input state: held key indexes, knob positions and the tick countdown. Statics
 * in DataState, TimeState and CommandPackets supply values and receive shared ones.
 */
public class CanbusModule4 extends BaseModule {
    /**
     * Index into gTable of the key last pressed through case 33, used on release; 255 means none
     * held. It is 0 until the first press or release sets it.
     */
    public int gIndex;

    // Builds the 15-byte source/frequency status line and sends it with a 227 header.
    public void sendStatus() {
        // Every slot starts as 32, the ASCII space, so any field the current app doesn't fill goes
        // out blank.
        int[] mcuData = new int[15];
        for (int i = 0; i < 15; i++) {
            mcuData[i] = 32;
        }
        // Slots 0 and 1 are fixed, and slot 2 carries ComputeMode, which is 0 when reporting is
        // disabled.
        mcuData[0] = 13;
        mcuData[1] = -111;
        mcuData[2] = ComputeMode();

        if (DataState.currentAppId == 1) {
            mcuData[3] = 48;
            // Gives a character from '1' to '6' from the low byte of clockValue: 13 % 6 = 1, so 48
            // + 1 + 1 = 50, the character '2'.
            mcuData[4] = 48 + ((TimeState.clockValue & 0xFF) % 6) + 1;
            int tmode = TimeState.timeMode;
            // timeMode values 65536 to 65538 take the dotted five-digit layout; all others take
            // the plain digit layout below.
            if (tmode - 65536 == 0 || 1 == tmode - 65536 || 2 == tmode - 65536) {
                int tval = TimeState.timeValue;
                // Writes timeValue with a dot before the last kept digit and drops the units
                // digit. 10170 gives '1','0','1','.','7' in slots 10–14, and 9850 gives a space,
                // then '9','8','.','5'.
                mcuData[10] = (tval / 10000) == 0 ? 32 : (48 + (tval / 10000));
                mcuData[11] = 48 + ((tval % 10000) / 1000);
                mcuData[12] = 48 + ((tval % 1000) / 100);
                mcuData[13] = 46;
                mcuData[14] = 48 + ((tval % 100) / 10);
            } else {
                int tval = TimeState.timeValue;
                // Four digits are written only when the thousands digit is 1, so 1620 fills slots
                // 11–14 with '1','6','2','0'. Otherwise the last three digits go to slots 12–14:
                // 531 shows as '5','3','1' and slot 11 stays blank.
                if (((tval % 10000) / 1000) == 1) {
                    mcuData[11] = 48 + ((tval % 10000) / 1000);
                    mcuData[12] = 48 + ((tval % 1000) / 100);
                    mcuData[13] = 48 + ((tval % 100) / 10);
                    mcuData[14] = 48 + (tval % 10);
                } else {
                    mcuData[12] = 48 + ((tval % 1000) / 100);
                    mcuData[13] = 48 + ((tval % 100) / 10);
                    mcuData[14] = 48 + (tval % 10);
                }
            }
        }

        int[] finalData = new int[16];
        finalData[0] = 227;
        for (int i2 = 0; i2 < 15; i2++) {
            // The byte cast folds values above 127 into their signed form, so a mode of 133 from
            // ComputeMode is sent as -123.
            finalData[i2 + 1] = (byte) mcuData[i2];
        }
        SerialDeviceSetup.sendMcuData(finalData);
    }

    /**
     * Last reported positions of knob 1 and knob 2, compared with each new position in parseFrame
     * case 34; startTask resets both to 0.
     */
    public int stepA = 0;
    public int stepB = 0;

    // Sends up to 48 UTF-8 bytes of text tagged with the given type.
    public final void sendText(byte type, String text) {
        // A null text is sent as an empty one, so the packet carries only the three header values
        // followed by zeros.
        if (text == null) {
            text = "";
        }
        // Three header slots plus room for 48 payload bytes; unused slots stay 0.
        int[] data = new int[51];
        data[0] = 227;
        data[1] = 48;
        data[2] = type;
        try {
            byte[] bytes = text.getBytes("utf-8");
            // The payload is cut at 48 bytes, not characters, so a text whose UTF-8 form is longer
            // loses its tail.
            int count = bytes.length > 48 ? 48 : bytes.length;
            for (int i = 0; i < count; i++) {
                // Java bytes are signed, so each byte of a non-ASCII character lands here as a
                // negative int.
                data[i + 3] = bytes[i];
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SerialDeviceSetup.sendMcuData(data);
    }

    /**
     * Maps the foreground app (DataState.currentAppId) and its sub-mode to the mode code for
     * sendStatus slot 2. Apps 1 and 4 read their own mode values, and unknown ids or unmatched
     * sub-modes give 9.
     */
    public static int ComputeMode() {
        int result;
        switch (DataState.currentAppId) {
            case 1:
                int mode = TimeState.timeMode;
                // timeMode 65536, 65537 and 65538 give 1 to 3, while a plain 0 or 1 gives 4 or 5.
                if (mode - 65536 == 0) result = 1;
                else if (1 == mode - 65536) result = 2;
                else if (2 == mode - 65536) result = 3;
                else if (mode + 0 == 0) result = 4;
                else if (1 == mode - 0) result = 5;
                else result = 9;
                break;
            case 2: result = 10; break;
            case 3: result = 133; break;
            case 4:
                int mode2 = AlarmState.modeValue;
                // modeValue 1 and 3 both give 13, 2 gives 25, and anything else gives 9.
                if (mode2 == 1) result = 13;
                else if (mode2 == 2) result = 25;
                else result = mode2 == 3 ? 13 : 9;
                break;
            case 5: result = 12; break;
            case 6: result = 8; break;
            case 8: case 9: case 10: result = 13; break;
            default: result = 9; break;
        }
        // The mode is only reported while enabled; the shortcut flag overrides it.
        if (DataState.shortcutFlag == 1) {
            return 16;
        } else if (DataState.modeEnabled != 0) {
            return result;
        }
        // With the shortcut flag clear and modeEnabled 0, every app reports 0; app 2, for example,
        // gives 0 rather than 10.
        return 0;
    }

    @Override
    public void sendValues(int type, int[] ints, float[] floats, String[] strs) {
        // Each type sends one fixed-format packet filled from ints. Type 1 reads ints[0..3], type
        // 0 reads two values, and types 2 and 3 read one; any other type sends nothing, and floats
        // and strs are ignored.
        switch (type) {
            case 0: SerialDeviceSetup.sendMcuData(227, 2, 61, ints[0], ints[1]); break;
            case 1: SerialDeviceSetup.sendMcuData(227, 4, 111, ints[0], ints[1], ints[2], ints[3]); break;
            case 2: SerialDeviceSetup.sendMcuData(227, 3, 106, 5, 1, ints[0]); break;
            case 3: SerialDeviceSetup.sendMcuData(227, 2, -102, 1, ints[0]); break;
        }
    }

    @Override
    public ModuleData queryState(int type, int[] ints, float[] floats, String[] strs) {
        // Always returns null, so this module answers no state queries.
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        int index = 0;
        // Dispatch is on the signed command byte at off+1, so -16 is the byte 0xF0; the byte at
        // off itself is never read here.
        switch (data[off + 1]) {
            case -16:
                // The text runs from off+2 to the end of the frame and is decoded with the
                // platform default charset.
                CanbusUtil.updateText(new String(data, off + 2, len - 2));
                return;
            case 17:
                byte dCode = data[off + 4];
                byte dState = data[off + 5];
                // dKey keeps the raw code even when the code has no table entry.
                dKey = dCode & 255;
                // Find the table entry for the reported key code.
                while (true) {
                    if (index >= dTable.length) {
                        break;
                    } else if (dKey == dTable[index][0]) {
                        if (dKey != 0) {
                            dIndex = index;
                        }
                        break;
                    } else {
                        index++;
                    }
                }
                int dPressed = dState & 255;
                // A press sends the mapped key with 0, and a release sends the key remembered in
                // dIndex with 1. The release therefore matches the press even if the release frame
                // carries another code, and dIndex stays 255 until the next press.
                if (dPressed == 1) {
                    // An unmatched code leaves index at dTable.length, so no key is sent for it.
                    if (index < dTable.length) {
                        CanbusKeys.sendKey(dTable[index][1], 0);
                    }
                } else if (dPressed == 0) {
                    if (dIndex < dTable.length && dIndex != 255) {
                        CanbusKeys.sendKey(dTable[dIndex][1], 1);
                    }
                    dIndex = 255;
                }
                // Byte 6 is stored as parameter 1031 and is also pushed to every CarConfig
                // callback under id 1049.
                int value = data[off + 6] & 255;
                CanbusUtil.setParam(1031, value);
                ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{1, value}, null, null);
                // Bytes 9 and 8 are passed in that order, with true and 540, to
                // CanbusUtil.sendAngle16.
                CanbusUtil.sendAngle16(data[off + 9] & 255, data[off + 8] & 255, true, 540);
                return;
            case 18:
                byte flags = data[off + 4];
                // When CarConfig.reverseFlag is set, bits 7 and 6 swap which of parameters 1 and 2
                // they feed. Bits 5 to 2 always go to parameters 3, 4, 5 and 0.
                if (CarConfig.reverseFlag == 0) {
                    CanbusUtil.setParam(1, (flags >> 7) & 1);
                    CanbusUtil.setParam(2, (flags >> 6) & 1);
                } else {
                    CanbusUtil.setParam(1, (flags >> 6) & 1);
                    CanbusUtil.setParam(2, (flags >> 7) & 1);
                }
                CanbusUtil.setParam(3, (flags >> 5) & 1);
                CanbusUtil.setParam(4, (flags >> 4) & 1);
                CanbusUtil.setParam(5, (flags >> 3) & 1);
                CanbusUtil.setParam(0, (flags >> 2) & 1);
                return;
            case 19:
                // Bytes 4 and 5 form a big-endian 16-bit value, and masking with 65280 drops the
                // sign extension of byte 4. So 0x01, 0x2C gives 300 and 0xFF, 0xFF gives 65535.
                CanbusUtil.setParam(99, new int[]{((data[off + 4] << 8) & 65280) | (data[off + 5] & 255)});
                return;
            case 33:
                int gCode = data[off + 2] & 255;
                int gState = data[off + 3] & 255;
                gKey = gCode;
                // Find the table entry for the reported key code.
                while (true) {
                    if (index >= gTable.length) {
                        break;
                    } else if (gKey == gTable[index][0]) {
                        if (gKey != 0) {
                            gIndex = index;
                        }
                        break;
                    } else {
                        index++;
                    }
                }
                int gPressed = gState & 255;
                // Uses the same press/release pairing as case 17, with gTable and gIndex, the code
                // at off+2 and the state at off+3.
                if (gPressed == 1) {
                    if (index < gTable.length) {
                        CanbusKeys.sendKey(gTable[index][1], 0);
                    }
                } else if (gPressed == 0) {
                    if (gIndex < gTable.length && gIndex != 255) {
                        CanbusKeys.sendKey(gTable[gIndex][1], 1);
                    }
                    gIndex = 255;
                }
                return;
            case 34:
                // Knob positions: emit one key per step moved since the last report.
                byte knob = data[off + 2];
                // Positions are signed bytes, so raw values 0x80 to 0xFF compare as negative
                // numbers.
                byte position = data[off + 3];
                if (knob == 1) {
                    if (position != this.stepA) {
                        if (position > this.stepA) {
                            // Moving up n steps sends n presses of key 7, then one release. stepA
                            // 2 to position 5 gives three sendKey(7, 0) and one sendKey(7, 1);
                            // moving down uses key 8 the same way.
                            for (int i3 = 0; i3 < position - this.stepA; i3++) {
                                CanbusKeys.sendKey(7, 0);
                            }
                            CanbusKeys.sendKey(7, 1);
                        } else if (position < this.stepA) {
                            for (int i4 = 0; i4 < this.stepA - position; i4++) {
                                CanbusKeys.sendKey(8, 0);
                            }
                            CanbusKeys.sendKey(8, 1);
                        }
                        this.stepA = position;
                    }
                    return;
                } else if (knob == 2) {
                    // Knob 2 works the same way with stepB, using key 31 for upward moves and key
                    // 30 for downward ones.
                    if (position != this.stepB) {
                        if (position > this.stepB) {
                            for (int i5 = 0; i5 < position - this.stepB; i5++) {
                                CanbusKeys.sendKey(31, 0);
                            }
                            CanbusKeys.sendKey(31, 1);
                        } else if (position < this.stepB) {
                            for (int i6 = 0; i6 < this.stepB - position; i6++) {
                                CanbusKeys.sendKey(30, 0);
                            }
                            CanbusKeys.sendKey(30, 1);
                        }
                        this.stepB = position;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 49:
                // Flag bits from bytes 2 to 4 go to parameters 10–13, 65 and 16. Some calls pass a
                // one-element array and others a plain int, which selects different
                // CanbusUtil.setParam overloads.
                CanbusUtil.setParam(10, new int[]{(data[off + 2] >> 6) & 1});
                CanbusUtil.setParam(11, (data[off + 2] >> 0) & 1);
                CanbusUtil.setParam(12, new int[]{(data[off + 3] >> 4) & 1});
                CanbusUtil.setParam(13, (data[off + 3] >> 3) & 1);
                CanbusUtil.setParam(65, new int[]{(data[off + 4] >> 4) & 1});
                CanbusUtil.setParam(16, (data[off + 4] >> 5) & 1);
                // Byte 6 selects a pattern for parameters 18, 19 and 20: 1 gives 0,1,0; 2 gives
                // 0,1,1; 3 gives 0,0,1; 4 gives 1,0,1; any other value clears all three.
                switch (data[off + 6]) {
                    case 1:
                        CanbusUtil.setParam(18, 0);
                        CanbusUtil.setParam(19, 1);
                        CanbusUtil.setParam(20, 0);
                        break;
                    case 2:
                        CanbusUtil.setParam(18, 0);
                        CanbusUtil.setParam(19, 1);
                        CanbusUtil.setParam(20, 1);
                        break;
                    case 3:
                        CanbusUtil.setParam(18, 0);
                        CanbusUtil.setParam(19, 0);
                        CanbusUtil.setParam(20, 1);
                        break;
                    case 4:
                        CanbusUtil.setParam(18, 1);
                        CanbusUtil.setParam(19, 0);
                        CanbusUtil.setParam(20, 1);
                        break;
                    default:
                        CanbusUtil.setParam(18, 0);
                        CanbusUtil.setParam(19, 0);
                        CanbusUtil.setParam(20, 0);
                        break;
                }
                CanbusUtil.setParam(21, data[off + 7] & 255);
                // Byte 8 is scaled by 5, so 12 gives 60, except 254 and 255, which become -2 and
                // -3.
                switch (data[off + 8] & 255) {
                    case 254:
                        CanbusUtil.setParam(27, -2);
                        return;
                    case 255:
                        CanbusUtil.setParam(27, -3);
                        return;
                    default:
                        CanbusUtil.setParam(27, (data[off + 8] & 255) * 5);
                        return;
                }
            case 50:
                // Only bytes 11, 12 and 13 of this frame are used, as parameters 100, 101 and 102.
                CanbusUtil.setParam(100, data[off + 11] & 255);
                CanbusUtil.setParam(101, data[off + 12] & 255);
                CanbusUtil.setParam(102, data[off + 13] & 255);
                return;
            case 65:
                // Bytes 2 to 5 pass through CommandPackets.encodeDirection into the four
                // MainControl levels.
                MainControl.setLevelA(CommandPackets.encodeDirection(data[off + 2] & 255));
                MainControl.setLevelB(CommandPackets.encodeDirection(data[off + 3] & 255));
                MainControl.setLevelC(CommandPackets.encodeDirection(data[off + 4] & 255));
                MainControl.setLevelD(CommandPackets.encodeDirection(data[off + 5] & 255));
                int zoneA = data[off + 6] & 255;
                int zoneB = data[off + 7] & 255;
                int zoneC = data[off + 8] & 255;
                int zoneD = data[off + 9] & 255;
                // All 255 means no value; any change otherwise starts the countdown.
                if (zoneA == 255 && zoneB == 255 && zoneC == 255 && zoneD == 255) {
                    MainControl.setStatus(0);
                } else if (!(CommandPackets.defaultLevelG == zoneA && CommandPackets.defaultLevelH == zoneB && CommandPackets.defaultLevelI == zoneC && CommandPackets.defaultLevelJ == zoneD)) {
                    if (DataState.shortcutFlag == 0) {
                        MainControl.setStatus(1);
                        // Sets the countdown to 4 and queues CommandPackets.countdownTask through
                        // CanbusKeys.
                        CommandPackets.countdownK = 4;
                        CanbusKeys.addToQueue(CommandPackets.countdownTask);
                    }
                }
                // The new values are stored on every frame, including an all-255 one, so the first
                // real value after a 255 frame counts as a change.
                CommandPackets.defaultLevelG = zoneA;
                CommandPackets.defaultLevelH = zoneB;
                CommandPackets.defaultLevelI = zoneC;
                CommandPackets.defaultLevelJ = zoneD;
                MainControl.setZoneA(CommandPackets.encodeDirection(data[off + 6] & 255));
                MainControl.setZoneB(CommandPackets.encodeDirection(data[off + 7] & 255));
                MainControl.setZoneC(CommandPackets.encodeDirection(data[off + 8] & 255));
                MainControl.setZoneD(CommandPackets.encodeDirection(data[off + 9] & 255));
                return;
            case 97:
                // Each setParam takes one bit field chosen by shift and mask width: &1 is one bit,
                // &3 two, &7 three and &15 four. For byte 2 = 0x5A this gives 5, 2, 1 and 0 for
                // parameters 103 to 106.
                CanbusUtil.setParam(103, new int[]{(data[off + 2] >> 4) & 7});
                CanbusUtil.setParam(104, (data[off + 2] >> 2) & 3);
                CanbusUtil.setParam(105, (data[off + 2] >> 1) & 1);
                CanbusUtil.setParam(106, (data[off + 2] >> 0) & 1);
                // Byte 3 is passed whole, as a value from 0 to 255.
                CanbusUtil.setParam(107, (data[off + 3] >> 0) & 255);
                CanbusUtil.setParam(108, (data[off + 4] >> 0) & 15);
                CanbusUtil.setParam(109, new int[]{(data[off + 5] >> 4) & 7});
                CanbusUtil.setParam(110, (data[off + 5] >> 3) & 1);
                CanbusUtil.setParam(111, (data[off + 5] >> 2) & 1);
                CanbusUtil.setParam(112, (data[off + 5] >> 0) & 3);
                CanbusUtil.setParam(113, new int[]{(data[off + 6] >> 5) & 1});
                CanbusUtil.setParam(114, (data[off + 6] >> 4) & 1);
                CanbusUtil.setParam(115, (data[off + 6] >> 1) & 7);
                CanbusUtil.setParam(116, (data[off + 6] >> 0) & 1);
                CanbusUtil.setParam(117, new int[]{(data[off + 7] >> 4) & 15});
                CanbusUtil.setParam(118, (data[off + 7] >> 3) & 1);
                CanbusUtil.setParam(119, new int[]{(data[off + 8] >> 7) & 1});
                CanbusUtil.setParam(120, (data[off + 8] >> 6) & 1);
                CanbusUtil.setParam(121, (data[off + 8] >> 5) & 1);
                CanbusUtil.setParam(122, (data[off + 8] >> 4) & 1);
                CanbusUtil.setParam(123, (data[off + 8] >> 3) & 1);
                CanbusUtil.setParam(124, (data[off + 8] >> 2) & 1);
                CanbusUtil.setParam(125, (data[off + 8] >> 1) & 1);
                CanbusUtil.setParam(126, (data[off + 8] >> 0) & 1);
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int mask) {
        // Only indexes 0 to 126 reach CarConfig.valueTable; any other index sends nothing to the
        // request.
        if (index >= 0 && index < 127) {
            ModuleCallbackList.sendInts(request, index, CarConfig.valueTable[index]);
        }
    }

    @Override
    public void onInit() {
        // Sets the fixed settings for this module before any listener is registered.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagO = 1;
        this.settings.flagQ = 0;
        this.settings.flagI = 1;
        this.settings.flagH = 0;
        // Every Runnable registered here is a field, so onRelease can remove the same instances.
        // tickTask is not registered here; startTask queues it later.
        ChannelTable.startEvents.addListener(this.startTask, 1);
        CanbusUtil.queueTask(this.timeTask);
        ChannelTable.frontEvents.addListener(this.frontTask, 1);
        ChannelTable.centerEvents.addListener(this.centerTask, 1);
        ChannelTable.rearEvents.addListener(this.rearTask, 1);
        // statusTask is shared by three channels, so a volume, time or channelA event each resends
        // the full status line.
        EventBus.volumeChannel.addListener(this.statusTask, 1);
        EventBus.timeChannel.addListener(this.statusTask, 1);
        ChannelTable.channelA.addListener(this.statusTask, 1);
    }

    @Override
    public void onRelease() {
        ChannelTable.startEvents.removeListener(this.startTask);
        // tickTask is removed too, because startTask may have queued it and it removes itself only
        // once its countdown reaches 0.
        CanbusKeys.removeFromQueue(this.tickTask);
        CanbusUtil.removeTask(this.timeTask);
        ChannelTable.frontEvents.removeListener(this.frontTask);
        ChannelTable.centerEvents.removeListener(this.centerTask);
        ChannelTable.rearEvents.removeListener(this.rearTask);
        EventBus.volumeChannel.removeListener(this.statusTask);
        EventBus.timeChannel.removeListener(this.statusTask);
        ChannelTable.channelA.removeListener(this.statusTask);
    }

    /**
     * Index into dTable of the key last pressed through case 17, used on release; 255 means none
     * held.
     */
    public int dIndex;

    /**
     * Ticks left for tickTask; startTask sets it to 5, and tickTask resets it to 5 when it
     * finishes.
     */
    public int countdown = 0;

    /**
     * Static helper the text tasks use to send text through a given module.
     */
    public static void sendTextTask(CanbusModule4 module4, byte type, String str) {
        module4.sendText(type, str);
    }

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Queues tickTask, restarts its countdown at 5 and zeroes both knob positions, so the
            // next knob report is measured from 0.
            CanbusKeys.addToQueue(CanbusModule4.this.tickTask);
            CanbusModule4.this.countdown = 5;
            CanbusModule4.this.stepA = 0;
            CanbusModule4.this.stepB = 0;
        }
    };

    /**
     * Last raw code from a case 17 frame; starts at 255.
     */
    public int dKey = 255;

    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule4.this.sendStatus();
        }
    };

    /**
     * Pairs of {code from a case 17 frame, key passed to CanbusKeys.sendKey}; the search takes the
     * first match.
     */
    public int dTable[][] = {
            {1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18},
            {6, 26}, {8, 3}, {9, 4}, {12, 2}
    };

    /**
     * Last raw code from a case 33 frame; starts at 255.
     */
    public int gKey = 255;

    /**
     * Pairs of {code from a case 33 frame, key passed to CanbusKeys.sendKey}; the search takes the
     * first match.
     */
    public int gTable[][] = {
            {1, 0}, {16, 16}, {43, 5}, {44, 2}, {47, 9},
            {57, 25}
    };

    /**
     * Front, rear and center events send DataState.dateText, timeText and weekText with text types
     * -110, -109 and -108 respectively.
     */
    public Runnable frontTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule4.sendTextTask(CanbusModule4.this, (byte) -110, DataState.dateText);
        }
    };

    public Runnable rearTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule4.sendTextTask(CanbusModule4.this, (byte) -109, DataState.timeText);
        }
    };

    public Runnable centerTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule4.sendTextTask(CanbusModule4.this, (byte) -108, DataState.weekText);
        }
    };

    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Reads the local time in the current zone. hour is always 0–23 from Time, and the
            // 12/24-hour preference goes separately in the is24Hour slot.
            Time localTime = new Time(Time.getCurrentTimezone());
            localTime.setToNow();
            long local = localTime.toMillis(false) / 10000L;
            byte is24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            byte hour = (byte) localTime.hour;
            byte minute = (byte) localTime.minute;
            byte second = (byte) localTime.second;
            // Sends hour, minute and second as bytes, with the 24-hour flag two slots after the
            // second.
            SerialDeviceSetup.sendMcuData(227, 10, -53, 0, hour, minute, second, 0, is24Hour, 0, 0, 0, 0);
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule4 canbusModule4 = CanbusModule4.this;
            // Counts down from 5: the runs that reach 4, 3, 2 and 1 may send packets, and the run
            // that reaches 0 removes the task and resets the count to 5.
            canbusModule4.countdown--;
            if (CanbusModule4.this.countdown > 0) {
                // With ACC not on, the tick still uses up a count but sends nothing.
                if (DataState.accOn != 1) {
                    return;
                }
                // Only the last sending run, at countdown 1, adds the channel count; 7 channels
                // give '0' (48) and '7' (55).
                if (CanbusModule4.this.countdown <= 1) {
                    // Channel count as two ASCII digits.
                    int tens = EqState.channelCount / 10 + 48;
                    int ones = (EqState.channelCount % 10) + 48;
                    SerialDeviceSetup.sendMcuData(227, 13, 145, 32, tens, ones, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                // The extra packet goes out on each sending run, but only when
                // CarConfig.sourceCode equals 4129212.
                if (CarConfig.sourceCode != 4129212) {
                    return;
                }
                SerialDeviceSetup.sendMcuData(227, 2, 36, 1, 83);
                return;
            }
            CanbusKeys.removeFromQueue(CanbusModule4.this.tickTask);
            CanbusModule4.this.countdown = 5;
        }
    };
}
