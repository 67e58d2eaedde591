/*
 * Decodes incoming CAN frames and turns commands into MCU writes. parseFrame switches on byte 1 of
 * each frame: type 18 becomes a key-state pair for a key looked up in codeTable, types 33, 49 and
 * 64 become numbered params through CanbusFactory.sendParam, and types 50 and 51 become rear and
 * front radar distances. onInit chooses settings from CanBusState.lastSource, hooks refreshTask to
 * two sound notifiers and queues keyStateTask and clockTask, and onRelease removes all four
 * registrations. statusCode and tableIndex persist across type-18 frames, lastMinute and
 * timeFormat persist across clock runs, and the CommandPackets radar fields persist across type-51
 * frames.
 */
package module.canbus;

import module.canbus.analysis.TypeRzcData;
import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.HandlerMain;
import module.main.DataMain;
import module.sound.EventSound;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import app.ToolkitApp;

/**
 * Fields are public and unsynchronized. Within this class, statusCode and tableIndex are written
 * only by parseFrame, and lastMinute and timeFormat are written only by clockTask.
 */
public class CAR_0079_RZC1_MZD3_5 extends BaseModule {
    /**
     * Each pair maps a code from frame 18 (first entry) to the key code sent for it (second
     * entry). A code missing from the table sends no key of its own.
     */
    public int[][] codeTable = new int[][]{{1, 1}, {2, 21}, {3, 9}, {4, 64}, {5, 38}, {6, 11}, {7, 0}, {8, 13}, {17, 2}, {18, 4}, {19, 3}, {20, 7}, {21, 8}, {22, 12}, {23, 3}, {24, 4}, {48, 18}, {49, 26}};
    /**
     * Queued through CanbusFactory.addToQueueJ in onInit and removed in onRelease. Each run calls
     * TypeRzcData.CarDisNormal2 first and then writes one four-argument MCU frame, so the two
     * steps always go out in that order.
     */
    public Runnable keyStateTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            TypeRzcData.CarDisNormal2();
            // The final byte is 1 only when lastSource is exactly 786511, and 0 for every other
            // source.
            if (CanBusState.lastSource != 786511) {
                ToolkitDev.writeMcu(227, 4, 226, 0);
            } else {
                ToolkitDev.writeMcu(227, 4, 226, 1);
            }
        }
    };
    /**
     * Both the NE_VOL_SRC and NE_MUTE_SRC registrations in onInit point at this one object, which
     * keeps no state of its own and only calls CarDisVolume2.
     */
    public Runnable refreshTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            TypeRzcData.CarDisVolume2();
        }
    };
    // Sends the clock to the MCU whenever the minute or the 12/24-hour setting changes.
    public Runnable clockTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Built for the current default time zone, so the hour and minute read below are local
            // wall-clock values.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // This is a whole-minute counter, so a resend happens at most once per minute. For
            // example, 125000 ms gives minute 2.
            long currentMinute = time.toMillis(false) / 60000;
            // flagBit is 1 in 12-hour mode and 0 in 24-hour mode.
            int flagBit = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // lastMinute and timeFormat start at -1, so the first run always sends.
            if (CAR_0079_RZC1_MZD3_5.this.lastMinute != currentMinute || CAR_0079_RZC1_MZD3_5.this.timeFormat != flagBit) {
                CAR_0079_RZC1_MZD3_5.this.lastMinute = currentMinute;
                CAR_0079_RZC1_MZD3_5.this.timeFormat = flagBit;
                // time.hour runs from 0 to 23 here, and the 12-hour shift below can only lower it.
                int hourValue = time.hour;
                // Only hours above 12 are shifted, so 13 becomes 1 and 23 becomes 11. Hours 0 and
                // 12 are sent unchanged.
                if (flagBit == 1 && hourValue > 12) {
                    hourValue -= 12;
                }
                // The 12-hour flag goes in bit 7 and the hour in the low 7 bits. For example,
                // 15:30 in 12-hour mode gives hour 3, byte 0x83 (131) and minute 30.
                ToolkitDev.writeMcu(227, 5, 133, (hourValue & 127) | ((flagBit << 7) & 128), time.minute);
            }
        }
    };
    /**
     * Holds the unsigned copy (0..255) of byte 2 from the last type-18 frame that passed the
     * enabled check.
     */
    public int statusCode = 0;
    /**
     * Selects the codeTable row used for the next key send. It starts at 0 and moves only on a
     * match. A non-zero code that is not in the table and arrives before any match therefore still
     * sends key 1 from row {1, 1}; if it arrives later, it repeats the key of the last matched
     * row.
     */
    public int tableIndex = 0;
    /**
     * Together with tempB, holds bytes 2 and 3 of the latest type-50 frame, stored unsigned and
     * passed with each rear distance byte to CarGetRadarDistance.
     */
    public int tempA = 0;
    public int tempB = 0;
    /**
     * -1 is never a real minute count, so the first comparison always differs.
     */
    public long lastMinute = -1;
    /**
     * Holds 1 for 12-hour or 0 for 24-hour as of the last send, or -1 before the first send. A
     * change in this value alone forces a resend within the same minute.
     */
    public int timeFormat = -1;

    /**
     * The source switch runs before anything is registered. Every registration made here has a
     * matching removal in onRelease.
     */
    @Override // app.canbus.BaseModule
    public void onInit() {
        // This is reset before the switch, so only sources 524367 and 655439 end up with
        // requiresMcu set to 1.
        this.settings.requiresMcu = 0;
        // Sources 79, 196687 and 589903 get the same single package name as 524367 and 655439.
        // They differ from those two only in that requiresMcu stays 0.
        switch (CanBusState.lastSource) {
            case 79:
            case 196687:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            case 524367:
            case 655439:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.requiresMcu = 1;
                break;
            case 589903:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            default:
                // Any other source gets no package names.
                this.settings.packageNames = null;
                break;
        }
        // These four values are the same for every source, including the default case.
        this.settings.sortOrder = 0;
        this.settings.autoStart = 1;
        this.settings.repeatable = 1;
        this.settings.resetOnBoot = 0;
        // The same refreshTask object is registered twice. onRelease must unregister this exact
        // instance from both registries.
        EventSound.NE_VOL_SRC.addNotify(this.refreshTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(this.refreshTask, 1);
        CanbusFactory.addToQueueJ(this.keyStateTask);
        CanbusFactory.addToQueueJ(this.clockTask);
    }

    /**
     * Sends the value currently stored in CanBusState.slotValues for this type to buf through
     * ModuleCallbackList.update, so a listener receives the stored state at registration.
     */
    @Override // app.canbus.BaseModule
    public void register(IModuleCallback buf, int type, int mask) {
        // Types outside 0..109 are ignored rather than used to index slotValues.
        if (type >= 0 && type < 110) {
            ModuleCallbackList.update(buf, type, CanBusState.slotValues[type]);
        }
    }

    /**
     * Returns null for every command, so callers of get receive no data from this module.
     */
    @Override // app.canbus.BaseModule
    public ModuleObject get(int command, int[] values, float[] floats, String[] strings) {
        return null;
    }

    /**
     * values must hold at least one entry for commands 0 to 5 and two entries for commands 3 to 5,
     * or the array read throws. Commands 4 and 5 write identical frames, and command 3 differs
     * from them only in its third argument. Command 1003 blocks the calling thread; every other
     * command returns without waiting.
     */
    @Override // app.canbus.BaseModule
    public void cmd(int command, int[] values, float[] floats, String[] strings) {
        // Commands 0, 1 and 2 each send their own value (32, 64 or 128) for 1, and the same 0 for
        // 0. Any other value sends nothing.
        switch (command) {
            case 0:
                if (values[0] == 1) {
                    ToolkitDev.writeMcu(227, 4, 6, 32);
                    return;
                } else {
                    if (values[0] == 0) {
                        ToolkitDev.writeMcu(227, 4, 6, 0);
                        return;
                    }
                    return;
                }
            case 1:
                if (values[0] == 1) {
                    ToolkitDev.writeMcu(227, 4, 6, 64);
                    return;
                } else {
                    if (values[0] == 0) {
                        ToolkitDev.writeMcu(227, 4, 6, 0);
                        return;
                    }
                    return;
                }
            case 2:
                if (values[0] == 1) {
                    ToolkitDev.writeMcu(227, 4, 6, 128);
                    return;
                } else {
                    if (values[0] == 0) {
                        ToolkitDev.writeMcu(227, 4, 6, 0);
                        return;
                    }
                    return;
                }
            case 3:
                ToolkitDev.writeMcu(227, 5, 224, values[0], values[1]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 5, 6, values[0], values[1]);
                return;
            case 5:
                ToolkitDev.writeMcu(227, 5, 6, values[0], values[1]);
                return;
            // This sends 128, waits 200 ms, then sends 0, so each call produces one complete
            // 128-then-0 pair.
            case 1003:
                ToolkitDev.writeMcu(227, 4, 5, 128);
                // Blocks the calling thread between the two writes, so cmd returns only after the
                // 0 has been sent.
                ToolkitApp.threadSleep(200L);
                ToolkitDev.writeMcu(227, 4, 5, 0);
                return;
            default:
                return;
        }
    }

    /**
     * The length argument is never checked. data must reach at least offset + 2 for every frame
     * type and as far as offset + 9 for type 64, or an ArrayIndexOutOfBoundsException is thrown. A
     * type byte of 128 or more is negative as a Java byte, matches no case and is ignored, like
     * any type not listed.
     */
    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // Byte 1 of the frame selects the frame type.
        switch (data[offset + 1]) {
            case 18:
                // Only types 18 and 50 are gated by CanBusState.isEnabled(); all other types are
                // decoded even when it returns false.
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // tableIndex changes only on a match with a non-zero code. An unlisted code leaves
                // the previous match in place.
                this.statusCode = data[offset + 2] & 255;
                // The scan stops at the first row whose first entry equals statusCode. For
                // example, code 23 stops at row 14 and sends key 3, the same key that code 19
                // sends from row 10.
                int i = 0;
                while (true) {
                    if (i >= this.codeTable.length) {
                        break;
                    }
                    if (this.statusCode != this.codeTable[i][0]) {
                        i++;
                    } else {
                        if (this.statusCode != 0) {
                            this.tableIndex = i;
                        }
                        break;
                    }
                }
                // The raw byte is signed, but any non-zero value, including those of 128 and
                // above, passes this test.
                if (data[offset + 2] != 0) {
                    if (this.tableIndex < this.codeTable.length) {
                        // Both states are sent back to back, so every qualifying frame yields a
                        // full 0-then-1 pair for one key.
                        CanbusKeys.setKeyState(this.codeTable[this.tableIndex][1], 0);
                        CanbusKeys.setKeyState(this.codeTable[this.tableIndex][1], 1);
                        return;
                    }
                    return;
                }
                return;
            case 33:
                // Kept as a signed byte. Right-shifting sign-extends, but masking each result with
                // 1 keeps only the wanted bit, so 0x80 gives param 10 = 1 and 0 for the other
                // seven params.
                byte flagByte = data[offset + 2];
                // Bits 7 down to 0 of this byte feed params 10, 11, 12, 53, 13, 14, 16 and 65, in
                // that order.
                CanbusFactory.sendParam(10, (flagByte >> 7) & 1);
                CanbusFactory.sendParam(11, (flagByte >> 6) & 1);
                CanbusFactory.sendParam(12, (flagByte >> 5) & 1);
                CanbusFactory.sendParam(53, (flagByte >> 4) & 1);
                CanbusFactory.sendParam(13, (flagByte >> 3) & 1);
                CanbusFactory.sendParam(14, (flagByte >> 2) & 1);
                CanbusFactory.sendParam(16, (flagByte >> 1) & 1);
                CanbusFactory.sendParam(65, (flagByte >> 0) & 1);
                int firstFlag = 0;
                int secondFlag = 0;
                int thirdFlag = 0;
                // Values 1 to 7 set combinations of the three flags. Any other value leaves all
                // three at 0. For example, 4 sets first and third, and 7 sets all three.
                switch (data[offset + 3]) {
                    case 1:
                        secondFlag = 1;
                        break;
                    case 2:
                        firstFlag = 1;
                        secondFlag = 1;
                        break;
                    case 3:
                        firstFlag = 1;
                        break;
                    case 4:
                        firstFlag = 1;
                        thirdFlag = 1;
                        break;
                    case 5:
                        thirdFlag = 1;
                        break;
                    case 6:
                        secondFlag = 1;
                        thirdFlag = secondFlag;
                        break;
                    case 7:
                        thirdFlag = 1;
                        secondFlag = thirdFlag;
                        firstFlag = secondFlag;
                        break;
                }
                // Params 20, 19 and 18 receive the first, second and third flag. For example,
                // value 2 sends 1, 1 and 0, and value 5 sends 0, 0 and 1.
                CanbusFactory.sendParam(20, firstFlag);
                CanbusFactory.sendParam(19, secondFlag);
                CanbusFactory.sendParam(18, thirdFlag);
                CanbusFactory.sendParam(21, data[offset + 4] & 255);
                // Bit 7 of byte 8 is sent as param 37 and also selects the temperature scale
                // below, so the param and the chosen scale always agree.
                CanbusFactory.sendParam(37, (data[offset + 8] >> 7) & 1);
                // Masked to 0..255 so that the 255 special code and the formulas work on unsigned
                // values; without the mask, 255 would read as -1.
                int temp1 = data[offset + 5] & 255;
                int temp2 = data[offset + 6] & 255;
                // When this property is set, the two temperature bytes swap places.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[offset + 6] & 255;
                    temp2 = data[offset + 5] & 255;
                }
                // Bit 7 of byte 8 chooses the scale. When it is set, the specials are 0 → -2, 30 →
                // -3 and 255 → -1, and other values map to v*10+600 (20 gives 800). When it is
                // clear, the specials are 0, 34 and 255, and other values map to v*5+150 (20 gives
                // 250).
                if (((data[offset + 8] >> 7) & 1) == 1) {
                    // Special codes are tested before the formula, so in this scale 30 sends -3
                    // rather than 900, while 29 sends 29 * 10 + 600 = 890.
                    switch (temp1) {
                        case 0:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 30:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        default:
                            CanbusFactory.sendParam(27, (temp1 * 10) + 600);
                            break;
                    }
                    switch (temp2) {
                        case 0:
                            CanbusFactory.sendParam(28, -2);
                            // These returns keep the bit-clear branch below from also running.
                            return;
                        case 30:
                            CanbusFactory.sendParam(28, -3);
                            return;
                        case 255:
                            CanbusFactory.sendParam(28, -1);
                            return;
                        default:
                            CanbusFactory.sendParam(28, (temp2 * 10) + 600);
                            return;
                    }
                }
                // Reached only when bit 7 is clear. Here 30 is an ordinary value giving 30 * 5 +
                // 150 = 300, and 34 is the special code that sends -3. In both scales 255 sends -1
                // and 0 sends -2.
                switch (temp1) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 34:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    default:
                        CanbusFactory.sendParam(27, (temp1 * 5) + 150);
                        break;
                }
                switch (temp2) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        return;
                    case 34:
                        CanbusFactory.sendParam(28, -3);
                        return;
                    case 255:
                        CanbusFactory.sendParam(28, -1);
                        return;
                    default:
                        CanbusFactory.sendParam(28, (temp2 * 5) + 150);
                        return;
                }
            case 41:
                HandlerCanbus.HandguijNew5(data[offset + 2] & 255, data[offset + 3] & 255, 7744, false, 5680);
                return;
            case 49:
                // Bytes 2 to 6 map one-to-one onto params 103 to 107 as unsigned values from 0 to
                // 255.
                CanbusFactory.sendParam(103, data[offset + 2] & 255);
                CanbusFactory.sendParam(104, data[offset + 3] & 255);
                CanbusFactory.sendParam(105, data[offset + 4] & 255);
                CanbusFactory.sendParam(106, data[offset + 5] & 255);
                CanbusFactory.sendParam(107, data[offset + 6] & 255);
                // Only bits 7 and 6 of byte 7 are read here.
                CanbusFactory.sendParam(108, (data[offset + 7] >> 7) & 1);
                CanbusFactory.sendParam(109, (data[offset + 7] >> 6) & 1);
                return;
            case 50:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                this.tempA = data[offset + 2] & 255;
                this.tempB = data[offset + 3] & 255;
                // Unlike the two range bytes, distance bytes 4 to 7 are passed signed and
                // unmasked. They feed radarRl, radarRml, radarRmr and radarRr in that order.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[offset + 4], this.tempA, this.tempB));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[offset + 5], this.tempA, this.tempB));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[offset + 6], this.tempA, this.tempB));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[offset + 7], this.tempA, this.tempB));
                return;
            case 51:
                // Bytes 2 and 3 control the full-range test below. A scaleMode of 0 compares the
                // four values against scaleLimit, and any other mode compares them against 255.
                int scaleMode = data[offset + 2] & 255;
                int scaleLimit = data[offset + 3] & 255;
                int vA = data[offset + 4] & 255;
                int vB = data[offset + 5] & 255;
                int vC = data[offset + 6] & 255;
                int vD = data[offset + 7] & 255;
                // autoMode first marks a repeated frame and is then reused for the limit test, so
                // it is always false on entry to the block below.
                boolean autoMode = false;
                // If all four values equal the previous frame's values, the frame counts as a
                // repeat. A repeat triggers neither the countdown nor the toggle.
                if (CommandPackets.RadarFl == vA && CommandPackets.RadarFml == vB && CommandPackets.RadarFmr == vC && CommandPackets.RadarFr == vD) {
                    autoMode = true;
                }
                // Nothing is triggered while DataMain.sHostBackcar is non-zero.
                if (!autoMode && DataMain.sHostBackcar == 0) {
                    if (scaleMode == 0) {
                        // In mode 0, all four values must reach scaleLimit. In any other mode, all
                        // four must be exactly 255.
                        if (vA >= scaleLimit && vB >= scaleLimit && vC >= scaleLimit && vD >= scaleLimit) {
                            autoMode = true;
                        }
                    } else if (vA >= 255 && vB >= 255 && vC >= 255 && vD >= 255) {
                        autoMode = true;
                    }
                    if (autoMode) {
                        // Values at the limit start the countdown only when DataMain.sRadar
                        // is 1. Otherwise nothing is sent.
                        if (DataMain.sRadar == 1) {
                            CommandPackets.radarnum = 1;
                            CanbusKeys.schedule(CommandPackets.countdownTask);
                        }
                    } else {
                        // Reached for a new frame that has any value under the limit. For example,
                        // mode 0 with limit 100 and values 100, 100, 99, 100 calls
                        // HandlerMain.radar(1); if the 99 is raised to 100, the countdown path
                        // runs instead.
                        HandlerMain.radar(1);
                    }
                }
                // These must be stored after the comparison above, so the next frame is compared
                // against this one.
                CommandPackets.RadarFl = vA;
                CommandPackets.RadarFml = vB;
                CommandPackets.RadarFmr = vC;
                CommandPackets.RadarFr = vD;
                // t1 and t2 come from the same bytes as scaleMode and scaleLimit. The front
                // distances are sent for every type-51 frame, including repeats and frames that
                // arrive while sHostBackcar is non-zero.
                int t1 = data[offset + 2] & 255;
                int t2 = data[offset + 3] & 255;
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[offset + 4], t1, t2));
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[offset + 5], t1, t2));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[offset + 6], t1, t2));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[offset + 7], t1, t2));
                return;
            case 64:
                // Bits 7 to 2 of this byte feed params 1 to 5 and 0, and bit 0 feeds param 102
                // below.
                int conditionFlags = data[offset + 2] & 255;
                // When reverseFlag is non-zero, bits 7 and 6 swap between params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (conditionFlags >> 7) & 1);
                    CanbusFactory.sendParam(2, (conditionFlags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (conditionFlags >> 7) & 1);
                    CanbusFactory.sendParam(1, (conditionFlags >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (conditionFlags >> 5) & 1);
                CanbusFactory.sendParam(4, (conditionFlags >> 4) & 1);
                CanbusFactory.sendParam(5, (conditionFlags >> 3) & 1);
                CanbusFactory.sendParam(0, (conditionFlags >> 2) & 1);
                // Masking the raw signed byte with 1 gives the same bit 0 that masking
                // conditionFlags would give.
                CanbusFactory.sendParam(102, data[offset + 2] & 1);
                // Byte 3 is sent as a single unsigned value, and then the byte pairs 4 and 5, 6
                // and 7, and 8 and 9 form three 16-bit values for params 99 to 101.
                CanbusFactory.sendParam(98, data[offset + 3] & 255);
                // This is a big-endian 16-bit value; the 65280 mask drops sign extension from the
                // high byte. For example, 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(99, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                // Uses the same big-endian packing as param 99, from bytes 6 and 7. For example,
                // 0xFF and 0xFF give 65535, never a negative number.
                CanbusFactory.sendParam(100, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                CanbusFactory.sendParam(101, ((data[offset + 8] << 8) & 65280) | (data[offset + 9] & 255));
                return;
        }
    }

    /**
     * Passes the same refreshTask, keyStateTask and clockTask objects that onInit registered, and
     * this class never reassigns those fields, so the instances match. lastMinute and timeFormat
     * are not reset here, so after a later onInit the clock is resent only once the minute or the
     * format changes.
     */
    @Override // app.canbus.BaseModule
    public void onRelease() {
        // This undoes every registration made in onInit.
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.refreshTask);
        CanbusFactory.removeFromQueueJ(this.keyStateTask);
    }
}
