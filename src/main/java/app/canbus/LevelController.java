/*
 * Turns incoming CAN frames, keyed by their first byte, into parameter updates, key states and
 * climate levels, and keeps one level that is both sent to the MCU and saved in prefs. In
 * parseFrame, each frame type reads fixed byte positions after the type byte and passes the
 * decoded values to CanbusFactory, CanbusKeys or AirControl. The key frames share selectedIndex,
 * so a later zero code ends the key that an earlier code started. Frame 0x7d sub-type 8 sets
 * pending, which from then on blocks frame 0x31.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.context.AirControl;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import protocol.SerialDeviceSetup;

public class LevelController extends BaseModule {

    /**
     * Static, so every instance shares one level. Only setLevel writes it here, and onInit
     * restores it from prefs key 1, which gives 0 when nothing is stored.
     */
    public static int level = 0;
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public final int version = 1;
    public int lastCode = 0;
    /**
     * Each row pairs an incoming key code with the key id passed to CanbusKeys.setKeyState. Frame
     * 0x50 always sets the high bit, so it can only match rows from 129 up, while frame 0x12
     * compares its raw byte against every row. Example: code 23 is row 6 and gives key 29.
     */
    public int[][] levelTable = {
        {17, 2}, {18, 4}, {19, 3}, {20, 7}, {21, 8}, {22, 12}, {23, 29}, {24, 6}, {48, 18}, {49, 26},
        {50, 13}, {129, 25}, {130, 11}, {131, 5}, {132, 2}, {133, 21}, {134, 3}, {135, 4}, {136, 55}, {137, 12},
        {138, 1}, {139, 38}, {140, 6}, {141, 76}, {142, 13}, {161, 40}, {162, 41}, {163, 42}, {164, 43},
        {165, 44}, {166, 45}, {167, 39}, {168, 64}, {169, 18}, {170, 13}
    };
    /**
     * modeType and rangeValue come from bytes 2 and 3 of frames 0x32 and 0x33, and they choose how
     * mapValue scales the four level bytes that follow.
     */
    public int modeType = 0;
    public int rangeValue = 0;
    /**
     * Set once frame 0x7d sub-type 8 sends a signed steering angle. Nothing in this class clears
     * it, so frame 0x31 steering deltas are dropped from then on.
     */
    public boolean pending = false;
    /**
     * Row of the last matched nonzero key code. It starts at 0, so a zero code before any match
     * ends the row 0 key, which is 2.
     */
    public int selectedIndex;

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.type = 0;
        this.settings.priority = 1;
        this.settings.flags = 0;
        this.settings.order = 0;
        this.prefs.register();
        // setLevel also sends the restored value to the MCU, so the device gets the saved level on
        // each init. With no saved value it sends 0.
        setLevel(this.prefs.loadInt(1, 0));
    }

    @Override
    public void sendValues(int cmd, int[] values, float[] fvalues, String[] strings) {
        switch (cmd) {
            case 1003:
                SerialDeviceSetup.sendMcuData(0xE3, -126, 1, 1);
                return;
            case 1005:
                if (values != null && values.length > 0) {
                    // Incoming values are one lower than the stored level, so 0..4 becomes 1..5.
                    // Anything outside is clamped: -3 gives 1 and 9 gives 5. Frame 0x40 makes the
                    // reverse step.
                    int v = values[0] + 1;
                    if (v < 1) {
                        v = 1;
                    } else if (v > 5) {
                        v = 5;
                    }
                    setLevel(v);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The frame type is the first byte and payload fields start at offset + 2. No frame length
        // is checked before these reads.
        switch (data[offset]) {
            case 0x10:
                byte rcmBit = data[offset + 2];
                CanbusFactory.sendParam(56, rcmBit & 255);
                byte optBits = data[offset + 3];
                // Bit 7 is inverted, so a set bit sends 0 and a clear bit sends 1. The other bits
                // go out as read.
                CanbusFactory.sendParam(0xc, (optBits & 0x80) != 0 ? 0 : 1);
                CanbusFactory.sendParam(0x41, (optBits >> 6) & 1);
                CanbusFactory.sendParam(0x10, (optBits >> 5) & 1);
                CanbusFactory.sendParam(0x14, (optBits >> 4) & 1);
                CanbusFactory.sendParam(0x12, (optBits >> 3) & 1);
                CanbusFactory.sendParam(0xb, optBits & 1);
                byte fanCfg = data[offset + 4];
                int fanVal = fanCfg & 0xf;
                // Only the low nibble is used, capped at 7, so 0x0C gives 7.
                if (fanVal > 7) fanVal = 7;
                CanbusFactory.sendParam(0x15, fanVal);
                int seat1 = data[offset + 5] & 255;
                // Raw 1 and 57 are markers sent as -2 and -3. Any other byte goes out unchanged as
                // 0..255.
                if (seat1 == 1) {
                    CanbusFactory.sendParam(0x1b, -2);
                } else if (seat1 == 57) {
                    CanbusFactory.sendParam(0x1b, -3);
                } else {
                    CanbusFactory.sendParam(0x1b, data[offset + 5] & 255);
                }
                int seat2 = data[offset + 6] & 255;
                if (seat2 == 1) {
                    CanbusFactory.sendParam(0x1c, -2);
                    return;
                } else if (seat2 == 57) {
                    CanbusFactory.sendParam(0x1c, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(0x1c, data[offset + 6] & 255);
                    return;
                }
            case 0x12:
                if (CanBusState.isEnabled()) {
                    byte b0 = data[offset + 2];
                    byte b1 = data[offset + 3];
                    // The scan leaves idx at levelTable.length when no row matches. Code 0 always
                    // ends this way, since no row starts with 0.
                    this.lastCode = b0 & 255;
                    int idx = 0;
                    while (idx < this.levelTable.length) {
                        if (this.lastCode == this.levelTable[idx][0]) {
                            if (this.lastCode != 0) {
                                this.selectedIndex = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    int srcAdjusted = CanBusState.lastSource;
                    // on these car types the press state comes in the second byte
                    if (srcAdjusted == 0x103 || srcAdjusted == 0x10018 || srcAdjusted == 0x30028
                            || srcAdjusted == 0x40048 || srcAdjusted == 0x197 || srcAdjusted == 0x101d7) {
                        // For these sources, a zero second byte ends the key: state 1 goes to the
                        // remembered selectedIndex row, not to idx, so the key started by the
                        // earlier code is the one ended. A nonzero byte sends state 0 for the
                        // matched row, or nothing if no row matched.
                        if ((b1 & 255) == 0) {
                            if (idx <= this.levelTable.length) {
                                CanbusKeys.setKeyState(this.levelTable[this.selectedIndex][1], 1);
                                return;
                            }
                            return;
                        } else if (idx < this.levelTable.length) {
                            CanbusKeys.setKeyState(this.levelTable[idx][1], 0);
                            return;
                        } else {
                            return;
                        }
                    } else if (this.lastCode != 0) {
                        if (idx < this.levelTable.length) {
                            CanbusKeys.setKeyState(this.levelTable[idx][1], 0);
                            return;
                        }
                        return;
                    } else if (idx <= this.levelTable.length) {
                        CanbusKeys.setKeyState(this.levelTable[this.selectedIndex][1], 1);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
            case 0x31:
                if (!this.pending) {
                    // Byte 3 is passed before byte 2, and both arrive as signed bytes.
                    CanbusFactory.sendSteerAngleDelta(data[offset + 3], data[offset + 2], 0x1e00, true, 0x1300);
                    return;
                }
                return;
            case 0x32:
                if (CanBusState.isEnabled()) {
                    // modeType and rangeValue must be stored before the mapValue calls below,
                    // because mapValue reads them. The four following bytes become vent levels 1
                    // to 4.
                    this.modeType = data[offset + 2] & 255;
                    this.rangeValue = data[offset + 3] & 255;
                    AirControl.setVentLevel1(mapValue(data[offset + 4] & 255));
                    AirControl.setVentLevel2(mapValue(data[offset + 5] & 255));
                    AirControl.setVentLevel3(mapValue(data[offset + 6] & 255));
                    AirControl.setVentLevel4(mapValue(data[offset + 7] & 255));
                    return;
                }
                return;
            case 0x33:
                if (CanBusState.isEnabled()) {
                    // Same layout as frame 0x32, but the four mapped bytes set seat levels.
                    this.modeType = data[offset + 2] & 255;
                    this.rangeValue = data[offset + 3] & 255;
                    AirControl.setSeatLevel1(mapValue(data[offset + 4] & 255));
                    AirControl.setSeatLevel2(mapValue(data[offset + 5] & 255));
                    AirControl.setSeatLevel3(mapValue(data[offset + 6] & 255));
                    AirControl.setSeatLevel4(mapValue(data[offset + 7] & 255));
                    return;
                }
                return;
            case 0x40: {
                int bitVal = data[offset + 2] & 255;
                // Reverse of command 1005: a received level of 1..5 becomes 0..4, clamped, so 3
                // sends 2 and 0 sends 0.
                int lvl = bitVal - 1;
                if (lvl < 0) {
                    lvl = 0;
                } else if (lvl > 4) {
                    lvl = 4;
                }
                CanbusFactory.sendParam(1013, lvl);
                return;
            }
            case 0x50:
                if (CanBusState.isEnabled()) {
                    byte p1 = data[offset + 2];
                    byte p2 = data[offset + 3];
                    int rawCode = p1 & 255;
                    // key codes of this frame are stored with the high bit set
                    this.lastCode = 0x80 | rawCode;
                    int idx = 0;
                    while (idx < this.levelTable.length) {
                        if (this.lastCode == this.levelTable[idx][0]) {
                            if (this.lastCode != 0) {
                                this.selectedIndex = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    // Codes 16 to 19 skip the table. Codes 0x10 and 0x12 hand byte 3 to
                    // releaseKeyAlt, and 0x11 and 0x13 hand it to releaseKey. All other codes
                    // follow the frame 0x12 rules. Example: raw 5 becomes 133, which is row 15,
                    // key 21.
                    if (rawCode < 16 || rawCode > 19) {
                        int srcAdjusted = CanBusState.lastSource;
                        if (srcAdjusted == 0x103 || srcAdjusted == 0x10018 || srcAdjusted == 0x30028
                                || srcAdjusted == 0x40048 || srcAdjusted == 0x197 || srcAdjusted == 0x101d7) {
                            if ((p2 & 255) == 0) {
                                if (idx <= this.levelTable.length) {
                                    CanbusKeys.setKeyState(this.levelTable[this.selectedIndex][1], 1);
                                    return;
                                }
                                return;
                            } else if (idx < this.levelTable.length) {
                                CanbusKeys.setKeyState(this.levelTable[idx][1], 0);
                                return;
                            } else {
                                return;
                            }
                        } else if (rawCode != 0) {
                            if (idx < this.levelTable.length) {
                                CanbusKeys.setKeyState(this.levelTable[idx][1], 0);
                                return;
                            }
                            return;
                        } else if (idx <= this.levelTable.length) {
                            CanbusKeys.setKeyState(this.levelTable[this.selectedIndex][1], 1);
                            return;
                        } else {
                            return;
                        }
                    } else if (rawCode == 0x10 || rawCode == 0x12) {
                        CanbusKeys.releaseKeyAlt(p2 & 255);
                        return;
                    } else {
                        CanbusKeys.releaseKey(p2 & 255);
                        return;
                    }
                }
                return;
            case 0x55:
                if (CanBusState.isEnabled()) {
                    // Byte 9 gives 1000 at raw 40, and each raw step moves the result by 10, so 62
                    // gives 1220 and 30 gives 900. A byte of 255 sends nothing. Above 200 the
                    // value stays 0 and is still sent.
                    int b9 = data[offset + 9] & 255;
                    int temp = 0;
                    if (b9 != 255) {
                        if (b9 < 40) {
                            temp = (1000 - (40 - b9) * 10);
                        } else if (b9 >= 40 && b9 <= 200) {
                            temp = ((b9 - 40) * 10) + 1000;
                        }
                        AirControl.setTemperatureValue(temp);
                        return;
                    }
                    return;
                }
                return;
            case 0x7d:
                // Byte 2 is the sub-type. Only 1, 3 and 8 act; every other sub-type returns.
                switch (data[offset + 2] & 255) {
                    case 0:
                    case 2:
                    default:
                        return;
                    case 1:
                        // Bits 3 and 4 of byte 3 go to one of two light calls, chosen by this
                        // system property. A value of 0, or no value, selects updateLightTimers.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // Bytes 3 (low) and 4 (high) form a 16-bit value divided by 100, so 0x10
                        // and 0x27 give 10000, sent as 100. The same result goes to param 1031
                        // and, as {1, value}, to the widget slots under code 1049.
                        CanbusFactory.sendParam(1031, (((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)) / 100);
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, (((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)) / 100}, null, null);
                        return;
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 0x21c);
                        this.pending = true;
                        return;
                }
        }
    }

    @Override
    public void onRelease() {
        this.prefs.release();
    }

    /**
     * Scales a raw level by modeType. In mode 0, a rangeValue of 1..10 multiplies by 10 /
     * rangeValue in integer steps (range 4 gives v * 2), a larger range divides by rangeValue / 10
     * (range 30 gives v / 3), and range 0 gives 0. In mode 1 on the six listed sources, 127 and
     * 255 give 10 and any other v gives v / 10 - 2 (50 gives 3). On other sources, 0 and 10 give
     * 10 and anything else gives v - 1. Any other mode gives 0.
     */
    public final int mapValue(int v) {
        int modeT = this.modeType;
        if (modeT == 0) {
            int divisor = this.rangeValue;
            if (divisor <= 10 && divisor > 0) {
                return (10 / this.rangeValue) * v;
            }
            int range = this.rangeValue;
            if (range / 10 != 0) {
                return v / (range / 10);
            }
            return 0;
        } else if (modeT == 1) {
            int srcAdjusted = CanBusState.lastSource;
            // These are the same six source values tested in frames 0x12 and 0x50, and the three
            // lists are kept identical.
            if (srcAdjusted == 0x103 || srcAdjusted == 0x10018 || srcAdjusted == 0x30028
                    || srcAdjusted == 0x40048 || srcAdjusted == 0x197 || srcAdjusted == 0x101d7) {
                if (v == 127 || v == 255) {
                    return 10;
                }
                return (v / 10) - 2;
            } else if (v == 0 || v == 10) {
                return 10;
            } else {
                return v - 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Writes the static level first, then sends it to the MCU as one byte. It stores the level
     * under prefs key 1 only when it differs from the saved value, so repeating a level causes no
     * pref write.
     */
    public final void setLevel(int newLevel) {
        level = newLevel;
        SerialDeviceSetup.sendMcuData(0xE3, -57, 1, (byte) level);
        int saved = this.prefs.loadInt(1, 0);
        if (saved != level) {
            this.prefs.setCachedInt(1, level);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int flag) {
        // Only masks 0..97 get a reply; any other mask returns silently. flag is not read.
        if (mask < 0 || mask >= 98) {
            return;
        }
        ModuleCallbackList.sendInts(request, mask, CanBusState.slotValues[mask]);
    }

    @Override
    public ModuleData queryState(int reqType, int[] params, float[] fparams, String[] strings) {
        // This module serves no state through this query and returns null for every request.
        return null;
    }
}
