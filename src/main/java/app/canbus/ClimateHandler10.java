/*
 * Bridges the MCU and app-side listeners in both directions. cmd turns indexed integer requests
 * into ToolkitDev.writeMcu calls, mostly through sendFrame. parseFrame decodes incoming frames by
 * their first byte and pushes the results out through CanbusFactory or ModuleCallbackList. onInit
 * fills the module settings and sends command 0x23, the same id as the first frame type parseFrame
 * decodes. Frame 0x3a stores a mode that frame 0x3d later reads to pick its scale, so 0x3d is
 * decoded with whatever mode arrived last, or 0 before any. lastValue and temps are overwritten by
 * several frame types and kept between calls.
 */
package app.canbus;

import module.main.DataMain;
import util.ModuleCallbackList;

import dev.ToolkitDev;
import android.os.SystemProperties;
import util.JumpPage;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class ClimateHandler10 extends BaseModule {
    /**
     * Ten-slot buffer that each 0x3d frame refills in place and then hands to widget slot 108,
     * passing this same array object every time.
     */
    public int[] temps = new int[10];
    /**
     * Scratch value written by frames 0x2a, 0x30, 0x31, 0x3a, 0x3b and 0x3d, so it holds whatever
     * the last of these decoded.
     */
    public int lastValue;
    /**
     * Set by each 0x3a frame; 0 or 1 selects the 87500-based scale for 0x3d values, and any other
     * value selects the 522-based scale.
     */
    public int mode = 0;

    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.modeFlag = 0;
        settings.typeFlag = 1;
        settings.stateFlag = 0;
        settings.optionFlag = 0;
        // Requests code 0x23 through sendCommand at startup; parseFrame has a case for frames
        // whose first byte is 0x23.
        sendCommand(0x23);
    }

    @Override
    public void register(IModuleCallback handle, int index, int mask) {
        // Only indices 0 to 123 get a callback with their slot value; any other index is ignored,
        // and mask is never read.
        if (index >= 0 && index < 124) {
            ModuleCallbackList.update(handle, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // No get code is answered, so callers always receive null.
        return null;
    }

    @Override
    public void cmd(int index, int[] values, float[] scaledValues, String[] textValues) {
        // Each index maps to one write. A null or too-short values array makes that index a no-op,
        // unknown indices are ignored, and scaledValues and textValues are never read.
        switch (index) {
            case 0:
                if (hasMinLength(values, 2)) {
                    // sendFrame truncates both values to single bytes.
                    sendFrame(0x82, values[0], values[1]);
                }
                break;
            case 1:
                if (hasMinLength(values, 2)) {
                    sendFrame(0x84, values[0], values[1]);
                }
                break;
            case 2:
                if (hasMinLength(values, 1)) {
                    int val;
                    // Values above 10000 use the 87500-based scale in steps of 50, smaller ones the 522-based scale
                    if (values[0] > 10000) {
                        // The mask keeps the low 20 bits. Example: 98000 gives (98000 - 87500) /
                        // 50 = 210, plus 2278 = 2488; integer division drops any remainder below
                        // 50.
                        val = ((values[0] & 1048575) - 87500) / 50 + 2278;
                    } else {
                        // Example: 1000 gives 478, then 2895; the two steps together add 1895, so
                        // 522 maps to 2417.
                        val = values[0] - 522;
                        val = val + 2417;
                    }
                    // The 16-bit result is sent low byte first, and bits above 16 are dropped,
                    // e.g. 2488 goes out as 184 then 9.
                    sendFrame(0x85, val & 255, (val >> 8) & 255);
                }
                break;
            case 3:
                if (hasMinLength(values, 2)) {
                    sendFrame(0x83, values[0], values[1]);
                }
                break;
            case 4:
                if (hasMinLength(values, 1)) {
                    // The cast keeps only the low 8 bits of values[0].
                    ToolkitDev.writeMcu(0xE3, 0x3C, 0x01, (byte) values[0]);
                }
                break;
            case 5:
                if (hasMinLength(values, 1)) {
                    // Sends the low 16 bits of values[0], low byte first.
                    ToolkitDev.writeMcu(0xE3, -122, 0x02, values[0] & 255, (values[0] >> 8) & 255);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Shared by the loops in cases 0x3d and 0x41; each starts from this 0.
        int index = 0;
        // Byte 0 selects the frame type, payload fields start at offset + 2, and unknown types are
        // dropped. Each case reads its fixed fields without consulting length, so the caller must
        // pass a frame long enough for its type.
        switch (data[offset] & 255) {
            case 0x23:
                // val1, val4, val5 and val6 stay signed bytes, but only low bits are taken from
                // them below, so sign extension does not change the results.
                byte val1 = data[offset + 2];
                int val2 = data[offset + 3] & 255;
                int val3 = data[offset + 4] & 255;
                byte val4 = data[offset + 5];
                byte val5 = data[offset + 6];
                byte val6 = data[offset + 7];
                int acVal = val1 & 15;
                // The low nibble is capped at 7, so 9 goes out as 7.
                CanbusFactory.sendParam(21, acVal > 7 ? 7 : acVal);
                // When persist.fyt.reversetemp is true the two bytes swap, so byte 4 drives params
                // 27 and 37 and byte 3 drives param 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int temp = val2;
                    val2 = val3;
                    val3 = temp;
                }
                // Two accepted ranges, 30–60 and 119–171, flagged as 0 or 1 on param 37. The low
                // end of a range sends -2, the high end -3, and inner values are multiplied by 5,
                // e.g. 45 gives 225. A value outside both ranges sends nothing to 27 or 37.
                if (val2 >= 30 && val2 <= 60) {
                    CanbusFactory.sendParam(37, 0);
                    if (val2 == 30) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (val2 == 60) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, val2 * 5);
                    }
                } else if (val2 >= 119 && val2 <= 171) {
                    CanbusFactory.sendParam(37, 1);
                    if (val2 == 119) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (val2 == 171) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, val2 * 5);
                    }
                }
                // Same mapping for the second value on param 28, without a flag on param 37.
                if (val3 >= 30 && val3 <= 60) {
                    if (val3 == 30) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (val3 == 60) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, val3 * 5);
                    }
                } else if (val3 >= 119 && val3 <= 171) {
                    if (val3 == 119) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (val3 == 171) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, val3 * 5);
                    }
                }
                // Single-bit flags taken from bits 1–3 of byte 5 and bits 1–7 of byte 6.
                CanbusFactory.sendParam(18, (val4 >> 1) & 1);
                CanbusFactory.sendParam(19, (val4 >> 2) & 1);
                CanbusFactory.sendParam(20, (val4 >> 3) & 1);
                CanbusFactory.sendParam(10, (val5 >> 1) & 1);
                CanbusFactory.sendParam(12, (val5 >> 2) & 1);
                CanbusFactory.sendParam(53, (val5 >> 3) & 1);
                CanbusFactory.sendParam(11, (val5 >> 4) & 1);
                CanbusFactory.sendParam(13, (val5 >> 5) & 1);
                CanbusFactory.sendParam(15, (val5 >> 6) & 1);
                CanbusFactory.sendParam(16, (val5 >> 7) & 1);
                // Two-bit fields from bits 0–1 and bits 4–5 of byte 7; e.g. 0x21 gives 1 and 2.
                CanbusFactory.sendParam(29, (val6 >> 0) & 3);
                CanbusFactory.sendParam(30, (val6 >> 4) & 3);
                break;
            case 0x27:
                // Sent as a signed byte, so 0xFF arrives as -1.
                CanbusFactory.sendParam(113, data[offset + 2]);
                break;
            case 0x2a:
                lastValue = data[offset + 2];
                // The byte is signed, so values from 0x80 upward are negative and fail this check;
                // only 0 to 30 is forwarded.
                if (lastValue >= 0 && lastValue <= 30) {
                    CanbusFactory.sendParam(104, lastValue);
                }
                break;
            case 0x30:
                // Both words are little-endian, and slot 98 receives them in reverse order, with
                // the bytes 4–5 word first.
                int val7 = ((data[offset + 3] & 255) << 8) | (data[offset + 2] & 255);
                int val8 = ((data[offset + 5] & 255) << 8) | (data[offset + 4] & 255);
                ModuleCallbackList.update(CanBusState.widgetSlots, 98, new int[]{val8, val7});
                lastValue = ((data[offset + 7] & 255) << 8) | (data[offset + 6] & 255);
                break;
            case 0x31:
                lastValue = ((data[offset + 3] & 255) << 8) | (data[offset + 2] & 255);
                CanbusFactory.sendParam(100, lastValue);
                break;
            case 0x32:
                byte rotG = data[offset + 2];
                // Little-endian 16-bit value from bytes 3 and 4, while rotG stays a signed byte.
                int rotF = (data[offset + 3] & 255) | ((data[offset + 4] & 255) << 8);
                StringBuilder sf = new StringBuilder();
                // Text runs from byte 5 up to, but not including, the last byte, as UTF-16LE
                // pairs. Example: offset 0 and length 10 give endIndex 9, so pairs are read at 5–6
                // and 7–8.
                int endIndex = (offset + (length - 1));
                for (int i = offset + 5; i < endIndex; i += 2) {
                    // The high byte is not masked and may sign-extend, but the char cast keeps
                    // only the low 16 bits, so the character is the same.
                    sf.append((char) ((data[i] & 255) | (data[i + 1] << 8)));
                }
                CanbusFactory.sendIntArrayString(101, new int[]{rotG, rotF}, sf.toString());
                break;
            case 0x33:
                StringBuilder sfG = new StringBuilder();
                int endIndex2 = (offset + (length - 1));
                // Same UTF-16LE decoding as frame 0x32, starting right after the two header bytes.
                for (int i2 = offset + 2; i2 < endIndex2; i2 += 2) {
                    sfG.append((char) ((data[i2] & 255) | (data[i2 + 1] << 8)));
                }
                CanbusFactory.sendStringParamTrue(105, sfG.toString(), "");
                break;
            case 0x34:
                StringBuilder sfG2 = new StringBuilder();
                int endIndex3 = (offset + (length - 1));
                for (int i3 = offset + 2; i3 < endIndex3; i3 += 2) {
                    sfG2.append((char) ((data[i3] & 255) | (data[i3 + 1] << 8)));
                }
                CanbusFactory.sendStringParamTrue(106, sfG2.toString(), "");
                break;
            case 0x26:
                CanbusFactory.sendParam(111, data[offset + 2]);
                break;
            case 0x3a:
                // Little-endian word from bytes 3 and 4; byte 2 carries the mode.
                lastValue = (((data[offset + 4] & 255) << 8) | (data[offset + 3] & 255));
                this.mode = data[offset + 2];
                CanbusFactory.sendParam(102, this.mode);
                int triple1 = lastValue;
                // Modes 0 and 1 use the 87500-based scale in steps of 50, other modes the 522-based scale
                if (mode == 0 || mode == 1) {
                    // Example: mode 0 and word 33208 give (33208 - 32998) * 50 + 87500 = 98000,
                    // while mode 2 and word 33615 give 33615 - 33137 + 522 = 1000.
                    lastValue = ((triple1 - 32998) * 50) + 87500;
                } else {
                    lastValue = (((triple1 - 33137) + 522));
                }
                CanbusFactory.sendParam(103, lastValue);
                break;
            case 0x3b:
                // Only results 0 to 10, i.e. bytes 96 to 106, are forwarded; the byte is signed,
                // so bytes from 0x80 upward go negative and are dropped.
                lastValue = data[offset + 2] - 96;
                int rotF2 = lastValue;
                if (rotF2 >= 0 && rotF2 <= 10) {
                    CanbusFactory.sendParam(107, lastValue);
                    break;
                }
                break;
            case 0x3d:
                // Decodes ten little-endian words from byte 2 onward with the same two scales as
                // frame 0x3a. It uses the stored mode, so it reads up to offset + 21, and slot 108
                // gets the array once, after all ten are filled.
                while (true) {
                    int[] values = temps;
                    if (index >= values.length) {
                        ModuleCallbackList.update(CanBusState.widgetSlots, 108, values);
                        break;
                    } else {
                        int pos = offset + 2 + (index * 2);
                        int tmp1 = ((data[pos + 1] & 255) << 8) | (data[pos] & 255);
                        // This local shadows the mode field, but only reads it.
                        int mode = this.mode;
                        if (mode == 0 || mode == 1) {
                            lastValue = tmp1 - 32998;
                            temps[index] = (lastValue * 50) + 87500;
                        } else {
                            lastValue = tmp1 - 33137;
                            temps[index] = lastValue + 522;
                        }
                        index++;
                    }
                }
                break;
            case 0x41:
                int[] raw = new int[6];
                // Copies six payload bytes as signed values, so 0xFF becomes -1.
                while (index < raw.length) {
                    raw[index] = data[offset + 2 + index];
                    index++;
                }
                ModuleCallbackList.update(CanBusState.widgetSlots, 115, raw);
                break;
            case 0x42:
                ModuleCallbackList[] slots = CanBusState.widgetSlots;
                // The header takes bytes 2, 4 and 5, while the param 121 send below uses bytes 2,
                // 3 and 4.
                int[] header = new int[3];
                header[0] = data[offset + 2] & 255;
                header[1] = data[offset + 4] & 255;
                header[2] = data[offset + 5] & 255;
                ModuleCallbackList.update(slots, 120, header);
                // If decoding throws, the stack trace is printed and the frame ends without the
                // param 121 send; slot 120 has already been updated.
                try {
                    StringBuilder builder = new StringBuilder();
                    int endIndex4 = (offset + (length - 1));
                    // Text starts at byte 6, in the same UTF-16LE pairs as frame 0x32.
                    for (int i4 = offset + 6; i4 < endIndex4; i4 += 2) {
                        builder.append((char) ((data[i4] & 255) | (data[i4 + 1] << 8)));
                    }
                    CanbusFactory.sendIntArrayString(121, new int[]{data[offset + 2] & 255, data[offset + 3] & 255, data[offset + 4] & 255}, builder.toString());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0x43:
                // Little-endian 16-bit value from bytes 2 and 3, as in frame 0x44.
                CanbusFactory.sendParam(122, ((data[offset + 3] & 255) << 8) | (data[offset + 2] & 255));
                break;
            case 0x44:
                CanbusFactory.sendParam(116, ((data[offset + 3] & 255) << 8) | (data[offset + 2] & 255));
                break;
            case 0x45:
                // Param 117 gets byte 2 in a one-element array, and params 118 and 119 get plain
                // signed bytes. Byte 2 also goes to sendTimeSetup, which acts only on 1 or 2.
                int[] state = new int[1];
                state[0] = data[offset + 2];
                CanbusFactory.sendParam(117, state);
                sendTimeSetup(data[offset + 2]);
                CanbusFactory.sendParam(118, data[offset + 3]);
                CanbusFactory.sendParam(119, data[offset + 4]);
                break;
            case 0x29:
                CanbusFactory.sendParam(114, data[offset + 2]);
                break;
            case 0x40:
                CanbusFactory.sendParam(112, data[offset + 2]);
                break;
        }
    }

    public final void sendCommand(int command) {
        // Writes the command as one byte followed by 0, so only its low 8 bits are kept.
        ToolkitDev.writeMcu(0xE3, -112, 0x02, (byte) command, 0);
    }

    public final boolean hasMinLength(int[] array, int minLength) {
        // A null array counts as too short.
        return array != null && array.length >= minLength;
    }

    public final void sendFrame(int commandId, int value1, int value2) {
        // The id and both values are truncated to bytes, so ids above 0x7F pass as negative bytes,
        // e.g. 0x82 as -126.
        ToolkitDev.writeMcu(0xE3, (byte) commandId, 0x02, (byte) value1, (byte) value2);
    }

    /**
     * Nothing to release, since onInit registers no listeners.
     */
    @Override
    public void onRelease() {
    }

    /**
     * Acts only for 1 or 2. It switches to app id 12 only when that app is not already current,
     * and starts the sync activity only when com.valdetra.canbus is not the top package.
     */
    public final void sendTimeSetup(byte source) {
        if (source == 1 || source == 2) {
            if (DataMain.sAppId != 12) {
                DataMain.sCmd.appId(12);
            }
            if (!JumpPage.topApp().equals("com.valdetra.canbus")) {
                JumpPage.activityByIntentName("com.valdetra.canbus.sync");
            }
        }
    }
}
