/*
 * Bridges a vehicle CAN adapter and the head unit in both directions. Outbound, onInit queues
 * timeTask and directionTask with CanbusFactory; they write the local clock and a GPS heading
 * sector to the MCU. Three string tasks fire on ID3 title, artist and album events and send each
 * text through sendStringPacket. Inbound, parseFrame switches on the first byte of each frame and
 * turns it into key presses, radar distances, numbered params, steering angles or light calls.
 * onRelease removes every listener and queued task that onInit added, and also cancels
 * CommandPackets.repeatTask, so the two methods must be kept paired.
 */
package app.canbus;

import app.canbus2.CommandPackets;
import android.os.SystemProperties;
import android.text.format.Time;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus2.CanbusKeys;
import module.canbus.DataCanbus;
import module.bt.DataBt;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class LightControlCanbus extends BaseModule {
    public int CanKey = 0;
    /**
     * Rows of {frame code, key code}. parseFrame case 32 looks up byte 2 of the frame in column 0
     * and sends column 1. Codes 3 and 4 have rows, but they are handled and return before the
     * table is used, so only codes 1, 2 and 5 reach it.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 2}, new int[]{5, 18}};
    public int CanKey2 = 0;
    /**
     * Single-row table for case 33, so only frame code 1 produces a key.
     */
    public int[][] KeyCanKeyTable2 = {new int[]{1, 5}};
    /**
     * Set when a case 125 subtype 8 frame arrives. From then on, case 41 steering frames are
     * dropped. Nothing in this class resets it.
     */
    public boolean sendingSuppressed = false;
    /**
     * Row of KeyCanKeyTable for the key currently held, or 255 when none. It is kept between
     * frames so that the release frame, whose code is not used, can still name the key.
     */
    public int activeIndex = 255;
    /**
     * Plays the role of activeIndex for KeyCanKeyTable2 and is set to 255 after each release.
     */
    public int TemCanKey2;
    /**
     * Writes the heading sector 0..7 followed by the raw heading split into its low and high
     * bytes. For example, heading 300 gives sector 7, low byte 44 and high byte 1.
     */
    public Runnable directionTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The heading is read once, so the sector and the raw bytes always come from the same
            // value.
            int heading = DataMain.sGpsAngle;
            double angle = heading;
            // Maps the heading to one of eight 45-degree compass sectors.
            int sign = 0;
            // Sector 0 wraps around north and covers 0..22.5 and 337.5..360. Each later sector is
            // centred on a multiple of 45, so 90 falls in sector 2. A heading below 0 or above 360
            // matches no branch and is sent as sector 0.
            if ((angle <= 22.5d && heading >= 0) || (angle >= 337.5d && heading <= 360)) {
                sign = 0;
            } else if (angle > 22.5d && angle < 67.5d) {
                sign = 1;
            } else if (angle >= 67.5d && angle <= 112.5d) {
                sign = 2;
            } else if (angle > 112.5d && angle < 157.5d) {
                sign = 3;
            } else if (angle >= 157.5d && angle <= 202.5d) {
                sign = 4;
            } else if (angle > 202.5d && angle < 247.5d) {
                sign = 5;
            } else if (angle >= 247.5d && angle <= 292.5d) {
                sign = 6;
            } else if (angle > 292.5d && angle < 337.5d) {
                sign = 7;
            }
            ToolkitDev.writeMcu(227, 167, 3, sign, 255 & heading, (heading >> 8) & 255);
        }
    };
    /**
     * The three string tasks differ only in their code byte (2, 3 or 4) and the ID3 field they
     * read. Each reads its field when the event fires, so the latest value is sent.
     */
    public Runnable stringTask2 = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            LightControlCanbus.this.sendStringPacket((byte) 2, DataMain.sId3Title);
        }
    };
    public Runnable stringTask3 = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            LightControlCanbus.this.sendStringPacket((byte) 3, DataMain.sId3Artist);
        }
    };
    public Runnable stringTask4 = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            LightControlCanbus.this.sendStringPacket((byte) 4, DataMain.sId3Album);
        }
    };
    /**
     * Sends the local time and date. The year is sent as its offset from 2000, and Time's 0-based
     * month is shifted to 1..12, so Time month 2 is sent as 3.
     */
    public Runnable timeTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            byte year = (byte) (now.year - 2000);
            byte month = (byte) (now.month + 1);
            byte day = (byte) now.monthDay;
            // The leading 80 is followed by hour, minute, second, year, month and day. Each value
            // is cast to a byte first.
            ToolkitDev.writeMcu(227, -58, 7, 80, (byte) now.hour, (byte) now.minute, (byte) now.second, year, month, day);
        }
    };

    @Override // canbus.BaseModule
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.primaryFlag = 1;
        this.settings.secondaryFlag = 1;
        this.settings.tertiaryFlag = 1;
        this.settings.optionFlag = 0;
        // The ACC-on event is tied to CommandPackets.repeatStartTask. The repeat task is cancelled
        // separately in onRelease.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueue(this.timeTask);
        CanbusFactory.addToQueue(this.directionTask);
        EventMain.NE_ID3_TITLE.addNotify(this.stringTask2, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.stringTask3, 1);
        EventMain.NE_ID3_ALBUM.addNotify(this.stringTask4, 1);
    }

    @Override // canbus.BaseModule
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusFactory.removeFromQueue(this.timeTask);
        CanbusFactory.removeFromQueue(this.directionTask);
        CanbusKeys.cancelTask(CommandPackets.repeatTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.stringTask2);
        EventMain.NE_ID3_ARTIST.removeNotify(this.stringTask3);
        EventMain.NE_ID3_ALBUM.removeNotify(this.stringTask4);
    }

    /**
     * Command 0 forwards values[0] and values[1] to the MCU, and command 1 forwards values[0]. Any
     * other command, a null array or too few values sends nothing.
     */
    @Override // canbus.BaseModule
    public void cmd(int cmd, int[] values, float[] floatValues, String[] strings) {
        if (cmd != 0) {
            if (cmd == 1 && values != null && values.length > 0) {
                ToolkitDev.writeMcu(227, 0x90, 1, values[0]);
                return;
            }
            return;
        }
        if (values != null && values.length > 1) {
            ToolkitDev.writeMcu(227, 198, 2, values[0], values[1]);
        }
    }

    // Sends up to 32 bytes of text in a fixed 36-value packet.
    public final void sendStringPacket(byte code, String text) {
        // A null text is replaced by a fixed placeholder, so the packet is still sent.
        if (text == null) {
            text = "Unkown";
        }
        byte[] bs = text.getBytes();
        // A 40-byte text fills slots 4..35. A 5-byte text fills slots 4..8 and leaves 9..35 at 0,
        // because the array was zeroed first.
        int length = bs.length <= 32 ? bs.length : 32;
        int[] is = new int[36];
        for (int i = 0; i < 36; i++) {
            is[i] = 0;
        }
        is[0] = 227;
        is[1] = 203;
        is[2] = 33;
        is[3] = code;
        for (int i2 = 0; i2 < length; i2++) {
            // Bytes are copied as signed values, so bytes above 127 arrive in the int array as
            // negatives.
            is[i2 + 4] = bs[i2];
        }
        ToolkitDev.writeMcu(is);
    }

    /**
     * Only masks 0..127 are accepted. The callback at once receives the current CanBusState slot
     * value for that mask. Other masks return without any update.
     */
    @Override // canbus.BaseModule
    public void register(IModuleCallback callback, int mask, int id) {
        if (mask < 0 || mask >= 128) {
            return;
        }
        ModuleCallbackList.update(callback, mask, CanBusState.slotValues[mask]);
    }

    @Override // canbus.BaseModule
    public ModuleObject get(int cmd, int[] values, float[] floatValues, String[] strings) {
        return null;
    }

    /**
     * ms[startIndex] is the frame type, and the payload starts at startIndex + 2. count is read
     * only by the display-name frame.
     */
    @Override // canbus.BaseModule
    public void parseFrame(byte[] ms, int startIndex, int count) {
        switch (ms[startIndex]) {
            case 32: {
                byte modeByte = ms[startIndex + 2];
                byte stateByte = ms[startIndex + 3];
                this.CanKey = modeByte & 255;
                // If no row matches, index ends equal to KeyCanKeyTable.length, and a press then sends
                // no key. activeIndex remembers the last matched row, so a release sends the
                // release for the key that was pressed.
                int index = 0;
                while (index < this.KeyCanKeyTable.length) {
                    if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                        if (this.CanKey != 0) {
                            this.activeIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                int currentMode = this.CanKey;
                // Codes 3 and 4 send a full press and release on a press frame and ignore release
                // frames. The key depends on DataBt.sPhoneState. Code 3 sends key 26 in phone
                // states 3, 4 and 5, and key 4 otherwise. Code 4 sends key 18 in state 4, and key
                // 3 otherwise.
                if (currentMode != 3) {
                    if (currentMode == 4) {
                        if ((stateByte & 255) == 1) {
                            if (DataBt.sPhoneState == 4) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            } else {
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                            }
                        }
                        return;
                    }
                } else {
                    if ((stateByte & 255) == 1) {
                        if (DataBt.sPhoneState != 3 && DataBt.sPhoneState != 4 && DataBt.sPhoneState != 5) {
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                        } else {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                        }
                    }
                    return;
                }
                // Table codes send only the press here, so the host sees the key held until a
                // frame with state 0 arrives.
                if ((stateByte & 255) == 1) {
                    if (index < this.KeyCanKeyTable.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[index][1], 0);
                    }
                    return;
                }
                // The release uses the remembered row, not this frame's code.
                if ((stateByte & 255) == 0) {
                    int previous = this.activeIndex;
                    if (previous < this.KeyCanKeyTable.length && previous != 255) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[previous][1], 1);
                    }
                    this.activeIndex = 255;
                }
                return;
            }
            case 33: {
                byte levelByte = ms[startIndex + 2];
                byte stateByte = ms[startIndex + 3];
                this.CanKey2 = levelByte & 255;
                // Same press and release scheme as the mode frame, using KeyCanKeyTable2 and
                // TemCanKey2.
                int index = 0;
                while (index < this.KeyCanKeyTable2.length) {
                    if (this.CanKey2 == this.KeyCanKeyTable2[index][0]) {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = index;
                        }
                        break;
                    }
                    index++;
                }
                // A state byte other than 0 or 1 sends nothing and leaves TemCanKey2 as it is.
                if ((stateByte & 255) == 1) {
                    if (index < this.KeyCanKeyTable2.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable2[index][1], 0);
                        return;
                    }
                    return;
                } else if ((stateByte & 255) == 0) {
                    int previous = this.TemCanKey2;
                    if (previous >= this.KeyCanKeyTable2.length || previous == 255) {
                        this.TemCanKey2 = 255;
                        return;
                    } else {
                        CanbusKeys.sendKey(this.KeyCanKeyTable2[previous][1], 1);
                        this.TemCanKey2 = 255;
                        return;
                    }
                } else {
                    return;
                }
            }
            // Rear radar. Bytes 2..5 run left, middle-left, middle-right and right. Each byte is
            // converted by Type1Xp1Data.CarGetRadarDistance.
            case 34:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(ms[startIndex + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(ms[startIndex + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(ms[startIndex + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(ms[startIndex + 5] & 0xFF));
                return;
            // Bits 2..7 of byte 2 become params 0..5, and bits 0 and 1 are unused. When
            // CanBusState.reverseFlag is non-zero, bits 6 and 7 swap between params 1 and 2. For
            // example, doorBits 0x40 sets param 1 normally, but sets param 2 when the flag is set.
            case 36: {
                int doorBits = ms[startIndex + 2] & 255;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                CanbusFactory.sendParam(0, (doorBits >> 2) & 1);
                return;
            }
            case 41: {
                int firstValue = ms[startIndex + 2] & 255;
                int secondValue = ms[startIndex + 3] & 255;
                if (!this.sendingSuppressed) {
                    // Bytes 2 and 3 go to the signed 16-bit steering helper with 4608 as the last
                    // argument. Case 125 subtype 8 uses the same helper with 540.
                    CanbusFactory.sendSteerAngleSigned16(firstValue, secondValue, true, 4608);
                    return;
                }
                return;
            }
            case 48:
                // Everything after the two header bytes is the name, decoded with the default
                // charset. count must be at least 2.
                CanbusFactory.setDisplayName(new String(ms, startIndex + 2, count - 2));
                return;
            case 50:
                // Unpacks bit fields from bytes 2..7 into params 107..120. Some are passed as
                // one-element arrays and others as plain ints, so both sendParam forms are used.
                CanbusFactory.sendParam(107, new int[]{(ms[startIndex + 2] >> 7) & 1});
                CanbusFactory.sendParam(108, (ms[startIndex + 2] >> 6) & 1);
                CanbusFactory.sendParam(109, ms[startIndex + 2] & 15);
                CanbusFactory.sendParam(110, new int[]{(ms[startIndex + 3] >> 4) & 15});
                CanbusFactory.sendParam(111, ms[startIndex + 3] & 15);
                CanbusFactory.sendParam(112, new int[]{(ms[startIndex + 4] >> 6) & 3});
                CanbusFactory.sendParam(113, (ms[startIndex + 4] >> 5) & 1);
                CanbusFactory.sendParam(114, (ms[startIndex + 4] >> 4) & 1);
                CanbusFactory.sendParam(115, (ms[startIndex + 4] >> 2) & 3);
                CanbusFactory.sendParam(116, (ms[startIndex + 4] >> 1) & 1);
                CanbusFactory.sendParam(117, (ms[startIndex + 5] >> 0) & 255);
                CanbusFactory.sendParam(118, (ms[startIndex + 6] >> 0) & 255);
                CanbusFactory.sendParam(119, new int[]{(ms[startIndex + 7] >> 7) & 1});
                CanbusFactory.sendParam(120, (ms[startIndex + 7] >> 5) & 3);
                return;
            case 64: {
                // Multi-byte values in this frame are big-endian. Param 121 takes 24 bits from
                // bytes 3..5. For example, bytes 12 and 13 of 0x01 0x2C give param 123 = 300.
                CanbusFactory.sendParam(121, ((ms[startIndex + 3] << 16) & 16711680) | ((ms[startIndex + 4] << 8) & 65280) | (ms[startIndex + 5] & 255));
                CanbusFactory.sendParam(122, ms[startIndex + 11] & 255);
                CanbusFactory.sendParam(123, ((ms[startIndex + 12] << 8) & 65280) | (ms[startIndex + 13] & 255));
                CanbusFactory.sendParam(124, ((ms[startIndex + 14] << 8) & 65280) | (ms[startIndex + 15] & 255));
                // A raw byte of 0 or 255 sends 0. Any other value sends raw*5 + 600, so raw 80
                // gives 1000.
                int rawValue = ms[startIndex + 26] & 255;
                if (rawValue == 0 || rawValue == 255) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut((rawValue * 5) + 600);
                }
                CanbusFactory.sendParam(125, ms[startIndex + 27] & 255);
                CanbusFactory.sendParam(126, ((ms[startIndex + 29] << 8) & 65280) | (ms[startIndex + 30] & 255));
                CanbusFactory.sendParam(127, new int[]{((ms[startIndex + 31] << 8) & 65280) | (ms[startIndex + 32] & 255)});
                return;
            }
            case 125: {
                // Byte 2 selects the subtype. Subtype 1 carries light bits 3 and 4 of byte 3.
                // Subtype 3 is a 16-bit value divided by 100. Subtype 8 is steering. Other
                // subtypes are ignored.
                int subType = ms[startIndex + 2] & 255;
                if (subType != 1) {
                    if (subType != 3) {
                        if (subType == 8) {
                            CanbusFactory.sendSteerAngleSigned16(ms[startIndex + 3], ms[startIndex + 4], true, 540);
                            this.sendingSuppressed = true;
                            return;
                        }
                        return;
                    }
                    // This value is little-endian, unlike case 64. Bytes 0x10 0x27 give 10000, and
                    // integer division gives 100. That result goes both to param 1031 and to
                    // widget slot 1049 as {1, value}.
                    int value = ((ms[startIndex + 3] & 255) | ((ms[startIndex + 4] << 8) & 65280)) / 100;
                    CanbusFactory.sendParam(1031, value);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                    return;
                } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((ms[startIndex + 3] >> 3) & 1, (ms[startIndex + 3] >> 4) & 1, 0);
                    return;
                } else {
                    CommandPackets.applyLightStates((ms[startIndex + 3] >> 3) & 1, (ms[startIndex + 3] >> 4) & 1, 0);
                    return;
                }
            }
            default:
                return;
            // Case labels are signed byte values, so frame types 0xD2 and 0xD1 appear as -46 and
            // -47.
            case -46:
                // Bytes 2..5 go whole to params 98..101. Byte 6 holds four 2-bit fields: bits 4-5,
                // 6-7, 0-1 and 2-3 go to params 102..105 in that order.
                CanbusFactory.sendParam(98, ms[startIndex + 2] & 255);
                CanbusFactory.sendParam(99, ms[startIndex + 3] & 255);
                CanbusFactory.sendParam(100, ms[startIndex + 4] & 255);
                CanbusFactory.sendParam(101, ms[startIndex + 5] & 255);
                CanbusFactory.sendParam(102, new int[]{(ms[startIndex + 6] >> 4) & 3});
                CanbusFactory.sendParam(103, (ms[startIndex + 6] >> 6) & 3);
                CanbusFactory.sendParam(104, ms[startIndex + 6] & 3);
                CanbusFactory.sendParam(105, (ms[startIndex + 6] >> 2) & 3);
                return;
            case -47:
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((ms[startIndex + 3] >> 7) & 1, (ms[startIndex + 3] >> 6) & 1, 0);
                    return;
                } else {
                    CommandPackets.applyLightStates((ms[startIndex + 3] >> 7) & 1, (ms[startIndex + 3] >> 6) & 1, 0);
                    return;
                }
        }
    }
}
