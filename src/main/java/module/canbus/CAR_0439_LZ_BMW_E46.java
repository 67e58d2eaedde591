/*
 * Translates between a car's CAN bus and the head unit. parseFrame splits incoming frames on their
 * first byte and turns them into key events, radar readings, numbered params, strings and a
 * steering angle. The Runnable tasks and cmd build outgoing frames that all start with 227 and go
 * out through ToolkitDev.writeMcu. onInit hooks resetTask to the ACC-on event, posts settingsTask
 * and queues dateTimeTask, and onRelease undoes each of these and also removes countdownTask.
 * resetTask and countdownTask share pendingTicks, and key handling keeps lastCode and tableIndex
 * across frames, so a state-1 frame and a later state-0 frame act as a pair.
 */
package module.canbus;

import app.canbus.*;

import android.text.format.Time;

import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.dvd.DataDvd;
import dev.ToolkitDev;
import module.radio.DataRadio;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;

public class CAR_0439_LZ_BMW_E46 extends BaseModule {
    /**
     * Unsigned key byte, 0 to 255, from the most recent cmd 32 frame. parseFrame searches
     * codeTable with it.
     */
    public int lastCode;
    /**
     * Row of the last listed nonzero key, waiting for a state-0 frame. 255 means no row is
     * pending, and it can never be a real row while the table has 17 rows.
     */
    public int tableIndex = 255;
    /**
     * Rows of {incoming code, outgoing key}. The constructor fills it, so it is set before
     * parseFrame can read it.
     */
    public int[][] codeTable;
    /**
     * Last millis / 10000 value for which the date and time were sent.
     */
    public long lastSyncMinutes;
    /**
     * Count shared by resetTask, which sets it to 5, and countdownTask, which lowers it by one on
     * each run.
     */
    public byte pendingTicks;

    public Runnable dateTimeTask = new Runnable() {
        @Override
        public void run() {
            long millis;
            // Uses the device's current time zone, so the car receives local date and time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The divisor is 10000, so the clock is sent at most once per 10-second step. The
            // initial -1 makes the first run send.
            if (CAR_0439_LZ_BMW_E46.this.lastSyncMinutes != (millis = time.toMillis(false) / 10000)) {
                CAR_0439_LZ_BMW_E46.this.lastSyncMinutes = millis;
                // The year is sent as an offset from 2000. Time.month is 0-based, hence the + 1.
                byte year = (byte) (time.year - 2000);
                byte month = (byte) (time.month + 1);
                byte day = (byte) time.monthDay;
                byte hour = (byte) time.hour;
                byte minute = (byte) time.minute;
                // Subcommand 0 carries the date and subcommand 1 the time. Both frames have six
                // data bytes, padded with zeros.
                ToolkitDev.writeMcu(227, 198, 6, 0, year, month, day, 0, 0);
                ToolkitDev.writeMcu(227, 198, 6, 1, hour, minute, 0, 0, 0);
            }
        }
    };
    /**
     * Reads the DataMain, DataRadio and DataDvd statics when it runs, so the frame shows the
     * source state at that moment.
     */
    public Runnable settingsTask = new Runnable() {
        @Override
        public void run() {
            int[] frame = new int[7];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = 0;
            }
            // The frame is 192, 5 and five payload bytes. Any field a source does not set goes out
            // as 0.
            frame[0] = 192;
            frame[1] = 5;
            // frame[2] gets a source code chosen from sAppId, and the later bytes depend on that
            // choice.
            switch (DataMain.sAppId) {
                case 1:
                    frame[2] = 1;
                    // modeCode 65536 to 65538 reports 0, and modes 0 and 1 report 16. Any other
                    // mode leaves 0.
                    if (DataRadio.sBand == 65536) {
                        frame[3] = 0;
                    } else if (DataRadio.sBand == 65537) {
                        frame[3] = 0;
                    } else if (DataRadio.sBand == 65538) {
                        frame[3] = 0;
                    } else if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
                        frame[3] = 16;
                    }
                    int value = DataRadio.sFreq;
                    // The frequency is sent big-endian in two bytes, so sFreq 8750 (0x222E) gives
                    // 34 and 46. Bits above 16 are dropped.
                    frame[4] = (value >> 8) & 255;
                    frame[5] = value & 255;
                    int level = DataRadio.sChannel;
                    // A negative level gives a negative remainder, and that value is sent as it
                    // is.
                    int remainder = level % 6;
                    // This maps level into 0 to 6. A level of 0 stays 0, nonzero multiples of 6
                    // give 6, and other levels give level % 6, so 7 gives 1 and 12 gives 6.
                    if (remainder != 0 || level == 0) {
                        frame[6] = remainder;
                        break;
                    } else {
                        frame[6] = 6;
                        break;
                    }
                // Sources 4 and 7 send the same fields, as do sources 8 and 10. Source 5 and every
                // unlisted source send 7.
                case 4:
                    frame[2] = 2;
                    // Only the device type follows the source code here. frame[4] to frame[6] stay
                    // 0.
                    frame[3] = DataDvd.sDeviceType;
                    break;
                case 5:
                    frame[2] = 7;
                    break;
                case 7:
                    frame[2] = 2;
                    frame[3] = DataDvd.sDeviceType;
                    break;
                case 8:
                    frame[2] = 8;
                    // sourceDetail is copied as an int, and writeMcu receives it without range
                    // checks.
                    frame[3] = DataMain.sourceDetail;
                    break;
                case 10:
                    frame[2] = 8;
                    frame[3] = DataMain.sourceDetail;
                    break;
                case 13:
                    frame[2] = 12;
                    break;
                default:
                    frame[2] = 7;
                    break;
            }
            // Putting 227 in front makes an 8-int packet.
            int[] packet = new int[frame.length + 1];
            packet[0] = 227;
            for (int i = 0; i < frame.length; i++) {
                packet[i + 1] = frame[i];
            }
            ToolkitDev.writeMcu(packet);
        }
    };
    /**
     * Runs on the ACC-on notification that onInit registers and onRelease removes.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Each reset event posts the countdown and rearms the counter to 5.
            BusSender.postTask(CAR_0439_LZ_BMW_E46.this.countdownTask);
            // If a countdown is already running, this sets the count back to 5, so a new ACC-on
            // restarts it instead of adding a second count.
            CAR_0439_LZ_BMW_E46.this.pendingTicks = (byte) 5;
        }
    };
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Plain alias for the enclosing instance. The count is read and written through it and
            // through CAR_0439_LZ_BMW_E46.this, and both point to the same object.
            CAR_0439_LZ_BMW_E46 protocol = CAR_0439_LZ_BMW_E46.this;
            // Starting from 5, the runs that see ticks 4 down to 1 send frames. The run that
            // reaches 0 removes the task and sets the count back to 5 for the next reset.
            byte ticks = (byte) (protocol.pendingTicks - 1);
            protocol.pendingTicks = ticks;
            if (ticks > 0) {
                // This frame is sent on every counted run, whatever the ACC state.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Only the listed lastSource values send the 198/12 frame, the first group
                    // with 0 and the second with 1. Other sources send nothing extra.
                    switch (CanBusState.lastSource) {
                        case 262597:
                        case 328133:
                        case 16187831:
                            ToolkitDev.writeMcu(227, 198, 3, 12, 0, 0);
                            break;
                        case 393669:
                        case 459205:
                        case 13828548:
                            ToolkitDev.writeMcu(227, 198, 3, 12, 1, 0);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                BusSender.removeTask(protocol.countdownTask);
                CAR_0439_LZ_BMW_E46.this.pendingTicks = (byte) 5;
            }
        }
    };

    @Override
    public void onInit() {
        // moduleConfig is an alias, so these writes change the module's own settings object.
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.mode = 0;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.priority = 1;
        moduleConfig.flags = 0;
        moduleConfig.retries = 0;
        // resetTask is added here and removed in onRelease, so each onInit must be paired with an
        // onRelease.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        // settingsTask is posted once here. It and dateTimeTask are removed in onRelease.
        BusSender.postTask(this.settingsTask);
        CanbusFactory.addToQueueJ(this.dateTimeTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is the command and data[offset + 1] holds a length byte. The payload starts
        // at offset + 2, and no case checks the array bounds, so a frame shorter than a case reads
        // throws ArrayIndexOutOfBoundsException.
        byte cmd = data[offset];
        // Commands are compared as signed bytes, so -111 is 0x91.
        if (cmd != -111) {
            if (cmd == 32) {
                byte key = data[offset + 2];
                byte keyState = data[offset + 3];
                lastCode = key & 255;
                int index = 0;
                // Linear search where the first match wins. Example: key 33 matches row 10, so
                // tableIndex becomes 10.
                while (index < codeTable.length) {
                    if (lastCode == codeTable[index][0]) {
                        if (lastCode != 0) {
                            tableIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                int state = keyState & 255;
                // State 1 writes 0 for the row just found. An unlisted key leaves index at the
                // table length, so nothing is written. States other than 0 and 1 only update
                // lastCode and tableIndex.
                if (state == 1) {
                    if (index < codeTable.length) {
                        BusSender.sendKey(codeTable[index][1], 0);
                    }
                    return;
                }
                // State 0 writes 1 for tableIndex. That is the row found above when the key is
                // listed and nonzero, and otherwise the last listed key seen. Setting 255
                // afterwards means a later state-0 frame with an unlisted key writes nothing.
                if (state == 0) {
                    // Trace: key 33 with state 1 sends 9 with 0 and leaves tableIndex at 10. A
                    // later key 0 with state 0 finds no row, but tableIndex is still 10, so it
                    // sends 9 with 1 and resets to 255.
                    int pressed = tableIndex;
                    if (pressed < codeTable.length && pressed != 255) {
                        BusSender.sendKey(codeTable[pressed][1], 1);
                    }
                    tableIndex = 255;
                }
                return;
            }
            if (cmd != 41) {
                if (cmd != 48) {
                    if (cmd != 53) {
                        switch (cmd) {
                            case 34:
                                // Cmd 34 carries the four rear readings in order from offset + 2.
                                // Each is read unsigned before scaleValue2.
                                HandlerMain.radarRl(CanbusState.scaleValue2(data[offset + 2] & 255));

                                HandlerMain.radarRml(CanbusState.scaleValue2(data[offset + 3] & 255));

                                HandlerMain.radarRmr(CanbusState.scaleValue2(data[offset + 4] & 255));

                                HandlerMain.radarRr(CanbusState.scaleValue2(data[offset + 5] & 255));

                                return;
                            case 35:
                                int level1 = data[offset + 2] & 255;
                                int level2 = data[offset + 3] & 255;
                                int level3 = data[offset + 4] & 255;
                                int level4 = data[offset + 5] & 255;
                                // When all four bytes are 254 or 255, power mode is set to 0. That
                                // frame's bytes are still stored and forwarded below.
                                if (level1 > 253 && level2 > 253 && level3 > 253 && level4 > 253) {
                                    HandlerMain.radar(0);
                                } else if (CanbusState.RadarFl != level1 || CanbusState.RadarFml != level2 || CanbusState.RadarFmr != level3 || CanbusState.RadarFr != level4) {
                                    if (DataMain.sHostBackcar == 0) {
                                        HandlerMain.radar(1);
                                        CanbusState.radarnum = 4;
                                        BusSender.postTask(CanbusState.countdownTask);
                                    }
                                }
                                // These are stored after the comparison above. Storing them first
                                // would hide every change.
                                CanbusState.RadarFl = level1;
                                CanbusState.RadarFml = level2;
                                CanbusState.RadarFmr = level3;
                                CanbusState.RadarFr = level4;
                                // The raw bytes are read again here. They hold the same values as
                                // level1 to level4.
                                HandlerMain.radarFl(CanbusState.scaleValue2(data[offset + 2] & 255));
                                HandlerMain.radarFml(CanbusState.scaleValue2(data[offset + 3] & 255));
                                HandlerMain.radarFmr(CanbusState.scaleValue2(data[offset + 4] & 255));
                                HandlerMain.radarFr(CanbusState.scaleValue2(data[offset + 5] & 255));
                                return;
                            case 36:
                                // With reverseFlag 0, bit 6 feeds param 1 and bit 7 feeds param 2.
                                // reverseFlag swaps the two.
                                if (CanBusState.reverseFlag == 0) {
                                    CanbusFactory.sendParam(1, (data[offset + 2] >> 6) & 1);
                                    CanbusFactory.sendParam(2, (data[offset + 2] >> 7) & 1);
                                } else {
                                    CanbusFactory.sendParam(1, (data[offset + 2] >> 7) & 1);
                                    CanbusFactory.sendParam(2, (data[offset + 2] >> 6) & 1);
                                }
                                // Bits 5, 4, 3 and 2 go to params 4, 3, 5 and 0. Example: byte
                                // 0x44 with reverseFlag 0 gives param 1 = 1, param 2 = 0 and param
                                // 0 = 1.
                                CanbusFactory.sendParam(4, (data[offset + 2] >> 5) & 1);
                                CanbusFactory.sendParam(3, (data[offset + 2] >> 4) & 1);
                                CanbusFactory.sendParam(5, (data[offset + 2] >> 3) & 1);
                                CanbusFactory.sendParam(0, (data[offset + 2] >> 2) & 1);
                                // handleButtons receives bits 5 and 4 of the second data byte.
                                CanbusState.handleButtons(((int) data[offset + 3] >> 5) & 1, ((int) data[offset + 3] >> 4) & 1, 0);
                                return;
                            default:
                                // Commands not matched by either switch fall to the final default
                                // and are dropped.
                                switch (cmd) {
                                    case 55:
                                        // The mask removes sign extension from the high byte.
                                        // Bytes 0xFF and 0x10 give 65296, not a negative number.
                                        CanbusFactory.sendParam(8, (data[offset + 2] << 8) & 65280 | (data[offset + 3] & 255));
                                        CanbusFactory.sendParam(9, (data[offset + 4] << 8) & 65280 | (data[offset + 5] & 255));
                                        CanbusFactory.sendParam(10, (data[offset + 6] << 8) & 65280 | (data[offset + 7] & 255));
                                        CanbusFactory.sendParam(11, (data[offset + 8] >> 0) & 1);

                                        // Bits 1 and 2 together give a value from 0 to 3. Example:
                                        // byte 0x05 gives param 11 = 1 and param 12 = 2.
                                        CanbusFactory.sendParam(12, (data[offset + 8] >> 1) & 3);
                                        return;
                                    case 56:
                                        CanbusFactory.sendParam(13, (data[offset + 2] << 8) & 65280 | (data[offset + 3] & 255));
                                        // The byte at offset + 4 packs bits 0 and 1 as flags, bits
                                        // 2 and 3 as one value from 0 to 3, and bits 4 to 7 as
                                        // flags.
                                        CanbusFactory.sendParam(14, (data[offset + 4] >> 0) & 1);

                                        CanbusFactory.sendParam(15, (data[offset + 4] >> 1) & 1);
                                        CanbusFactory.sendParam(16, (data[offset + 4] >> 2) & 3);
                                        CanbusFactory.sendParam(17, (data[offset + 4] >> 4) & 1);
                                        CanbusFactory.sendParam(18, (data[offset + 4] >> 5) & 1);
                                        CanbusFactory.sendParam(19, (data[offset + 4] >> 6) & 1);
                                        CanbusFactory.sendParam(20, (data[offset + 4] >> 7) & 1);

                                        CanbusFactory.sendParam(21, (data[offset + 5] << 8) & 65280 | (data[offset + 6] & 255));
                                        CanbusFactory.sendParam(22, (int) data[offset + 7] & 255);

                                        CanbusFactory.sendParam(23, (int) data[offset + 8] & 255);

                                        CanbusFactory.sendParam(24, (int) data[offset + 9] & 255);

                                        // Only bits 1 to 6 of this byte are read. This case reads
                                        // up to offset + 14, so it needs 15 bytes from offset.
                                        CanbusFactory.sendParam(47, (data[offset + 10] >> 1) & 1);
                                        CanbusFactory.sendParam(48, (data[offset + 10] >> 2) & 1);
                                        CanbusFactory.sendParam(49, (data[offset + 10] >> 3) & 1);
                                        CanbusFactory.sendParam(50, (data[offset + 10] >> 4) & 1);
                                        CanbusFactory.sendParam(51, (data[offset + 10] >> 5) & 1);
                                        CanbusFactory.sendParam(52, (data[offset + 10] >> 6) & 1);

                                        CanbusFactory.sendParam(53, (int) data[offset + 11] & 255);

                                        CanbusFactory.sendParam(54, (int) data[offset + 12] & 255);

                                        CanbusFactory.sendParam(55, (int) data[offset + 13] & 255);

                                        CanbusFactory.sendParam(56, (int) data[offset + 14] & 255);
                                        return;
                                    case 57:
                                        // These are the upper and lower nibbles of one byte, so
                                        // 0x35 gives 3 and 5.
                                        CanbusFactory.sendParam(26, (data[offset + 2] >> 4) & 15);

                                        CanbusFactory.sendParam(27, (data[offset + 2] >> 0) & 15);

                                        CanbusFactory.sendParam(28, (int) data[offset + 3] & 255);

                                        CanbusFactory.sendParam(29, (int) data[offset + 4] & 255);

                                        CanbusFactory.sendParam(30, (int) data[offset + 5] & 255);

                                        return;
                                    // Example: a length byte of 6 and selector 1 send the five
                                    // bytes from offset + 3 to string param 32. The default
                                    // charset decodes the bytes.
                                    case 58:
                                        // data[offset + 1] counts the selector byte at offset + 2
                                        // plus the text, hence the - 1. It is read unsigned, and a
                                        // value of 0 gives an empty text.
                                        String text = new String(data, offset + 3, Math.max(0, (data[offset + 1] & 255) - 1));
                                        // Selectors 0 to 2 go to string params 31 to 33. Other
                                        // selectors are dropped.
                                        switch (data[offset + 2] & 255) {
                                            case 0:
                                                CanbusFactory.sendStringParam(31, text);
                                                return;
                                            case 1:
                                                CanbusFactory.sendStringParam(32, text);
                                                return;
                                            case 2:
                                                CanbusFactory.sendStringParam(33, text);
                                                return;
                                            default:
                                                return;
                                        }
                                    case 59:
                                        // The upper nibble goes to param 42, and bits 1 and 0 go
                                        // to params 43 and 44. Example: 0x53 gives 5, 1 and 1.
                                        CanbusFactory.sendParam(42, (data[offset + 2] >> 4) & 15);

                                        CanbusFactory.sendParam(43, (data[offset + 2] >> 1) & 1);

                                        CanbusFactory.sendParam(44, (data[offset + 2] >> 0) & 1);

                                        CanbusFactory.sendParam(45, data[offset + 3] & 255);

                                        CanbusFactory.sendParam(46, data[offset + 4] & 255);
                                        return;
                                    default:
                                        return;
                                }
                        }
                    } else {
                        // Param 34 takes its high byte from offset + 8 and its low byte from
                        // offset + 2. The two bytes are not adjacent.
                        CanbusFactory.sendParam(34, (data[offset + 8] << 8) & 65280 | (data[offset + 2] & 255));

                        CanbusFactory.sendParam(35, (int) data[offset + 3] & 255);

                        CanbusFactory.sendParam(36, (data[offset + 4] << 8) & 65280 | (data[offset + 5] & 255));

                        CanbusFactory.sendParam(37, (data[offset + 6] << 8) & 65280 | (data[offset + 7] & 255));

                        // This is a 24-bit big-endian value, so bytes 1, 2 and 3 give 66051.
                        CanbusFactory.sendParam(39, (data[offset + 9] << 16) & 16711680 | (data[offset + 10] << 8) & 65280 | (data[offset + 11] & 255));

                        CanbusFactory.sendParam(40, (data[offset + 12] >> 7) & 1);
                        CanbusFactory.sendParam(41, (data[offset + 12] >> 6) & 1);
                        CanbusFactory.sendParam(57, (int) data[offset + 13] & 255);

                        CanbusFactory.sendParam(58, (int) data[offset + 14] & 255);
                        // Same big-endian 16-bit form as above. This is the last byte read, so a
                        // cmd 53 frame needs 17 bytes from offset.
                        int value = ((data[offset + 15] << 8) & 65280) | (data[offset + 16] & 255);
                        CanbusFactory.sendParam(59, value);
                        return;
                    }
                } else {
                    // The name starts after the command byte and one more byte, so length - 2
                    // bytes are decoded with the default charset.
                    CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                    return;
                }
            } else {
                // The two raw signed bytes go to sendSteerAngle unchanged, along with the fixed
                // arguments.
                CanbusFactory.sendSteerAngle(data[offset + 2], data[offset + 3], true, 7800);
                return;
            }
        } else {
            // This frame carries a single unsigned byte for param 7.
            CanbusFactory.sendParam(7, data[offset + 2] & 255);
            return;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        // countdownTask is removed as well, so a count started by an ACC-on event stops with the
        // module. pendingTicks keeps its value until resetTask sets it to 5 again.
        BusSender.removeTask(this.countdownTask);
        BusSender.removeTask(this.settingsTask);
        CanbusFactory.removeFromQueueJ(this.dateTimeTask);
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Each case sends 227, a command byte and a data length, followed by the caller's ints
        // without range checks. floats and strings are not read.
        switch (cmd) {
            case 0:
                // cmd 0 needs three ints, and cmds 1 to 3 need two. Shorter arrays throw
                // ArrayIndexOutOfBoundsException. Unknown commands are ignored.
                ToolkitDev.writeMcu(227, 198, 3, ints[0], ints[1], ints[2]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 200, 2, ints[0], ints[1]);
                return;
            case 2:
                // Uses the same 198 command as the date frame, with the two values padded with
                // zeros to six bytes.
                ToolkitDev.writeMcu(227, 198, 6, ints[0], ints[1], 0, 0, 0, 0);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 202, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        // Always returns null, whatever the request.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int slot, int mask) {
        // Slots outside 0 to 59 are ignored.
        if (slot >= 0 && slot < 60) {
            // Passes the stored value for this slot from CanBusState.slotValues at registration
            // time.
            ModuleCallbackList.update(callback, slot, CanBusState.slotValues[slot]);
        }
    }

    public CAR_0439_LZ_BMW_E46() {
        // Each row pairs an incoming key code with the value written to BusSender. Rows are
        // searched in order.
        int[][] table = new int[17][];
        // Example: an incoming code 3 looks up this table and sends 18.
        table[0] = new int[]{1, 7};
        table[1] = new int[]{2, 8};
        table[2] = new int[]{3, 18};
        table[3] = new int[]{4, 12};
        table[4] = new int[]{5, 3};
        table[5] = new int[]{6, 4};
        table[6] = new int[]{7, 2};
        table[7] = new int[]{8, 13};
        table[8] = new int[]{9, 26};
        // Codes jump from 9 to 32. Codes 10 to 31 and codes above 39 have no row, and code 32 maps
        // to 0.
        table[9] = new int[]{32, 0};
        table[10] = new int[]{33, 9};
        table[11] = new int[]{34, 1};
        table[12] = new int[]{35, 21};
        table[13] = new int[]{36, 16};
        table[14] = new int[]{37, 38};
        table[15] = new int[]{38, 67};
        table[16] = new int[]{39, 68};
        this.codeTable = table;
        this.lastCode = 0;
        this.lastSyncMinutes = -1;
        // pendingTicks starts at 5, so the first reset counts down the same way as later ones.
        this.pendingTicks = (byte) 5;
    }
}
