/*
 * Bridges a vehicle bus adapter and the head unit. parseFrame switches on a frame's first byte and
 * turns each frame into key events, numbered parameters sent through CanbusFactory.sendParam,
 * radar levels or an outside temperature, while cmd writes fixed two-value commands to the MCU.
 * onInit applies settings chosen by CanBusState.lockState; for lock states 249 and 250 it also
 * subscribes pollTask to GPS angle and altitude events and queues timeSyncTask, and onRelease
 * removes those registrations again. pollTask keeps heading, level and value in fields and writes
 * to the MCU only when the level or value differs from what it last sent. Key frames share code
 * and lastIndex between calls, so a release frame reports the key that an earlier press frame
 * stored.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import module.canbus.DataCanbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.EventUtil;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;

public class AirOutletPanel extends BaseModule {
    /**
     * Last key code read from byte 2 of a key frame (command 1); overwritten on every such frame.
     */
    public int code = 0;
    /**
     * Pairs of incoming key code and the key passed to CanbusKeys.sendKey; lookup is a linear
     * search on the first column, e.g. incoming code 9 is found at index 6 and sends key 18.
     */
    public int[][] codeMap = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 12},
            {7, 2},
            {9, 18},
            {10, 26},
            {11, 13}
    };
    /**
     * Index into codeMap of the key currently held; 255 means none, and it is reset to 255 after
     * each release frame.
     */
    public int lastIndex = 255;

    /**
     * Queued once by onInit for lock states 249 and 250 and removed from the queue in onRelease.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time localTime = new Time(Time.getCurrentTimezone());
            localTime.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // The byte cast and the 0x1F mask keep the hour within five bits, which is enough for
            // 0 to 23; e.g. hour 14 stays 14.
            int hour = (byte) localTime.hour & 0x1F;
            // Bit 7 flags the 12-hour format, the low five bits carry the hour
            ToolkitDev.writeMcu(227, -31, 2, (is24Hour ? 0 : 1) << 7 & 0x80 | hour, (byte) localTime.minute);
        }
    };
    /**
     * Degrees copied from DataMain.sGpsAngle on each pollTask run and then folded into the range 0
     * to 360.
     */
    public float heading = 0;
    /**
     * Reads heading and level code from DataMain on each trigger, maps the heading to a sector
     * level and forwards both when either changed.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Both inputs are copied before the heading is normalized and classified, so one run
            // always works on a single snapshot of the two DataMain fields.
            setHeading(DataMain.sGpsAngle);
            setValue(DataMain.sGpsHB);
            // Headings above 360 are reduced by the remainder, e.g. 370 becomes 10; exactly 360 is
            // left as is and falls into the first sector below.
            if (getHeading() > 360.0f) {
                wrapHeading(360.0f);
            }

            // Java's float remainder keeps the sign of the dividend, so -390 becomes -30 and the
            // next line turns it into 330; -360 becomes -0 and then 360.
            if (getHeading() < 0.0f) {
                wrapHeading(360.0f);
                setHeading(360.0f - Math.abs(getHeading()));
            }

            // Eight 45-degree sectors centred on 0, 45, 90 and so on each map to a fixed level
            // byte; e.g. 30 degrees gives 96 and 100 degrees gives 0. The exact boundary values
            // 22.5 and 67.5 land in the first and third branches because of the inclusive
            // comparisons.
            if ((getHeading() <= 22.5 && getHeading() >= 0.0f) || (getHeading() >= 337.5 && getHeading() <= 360.0f)) {
                setLevel(48);
            } else if (getHeading() > 22.5 && getHeading() < 67.5) {
                setLevel(96);
            } else if (getHeading() >= 67.5 && getHeading() <= 112.5) {
                setLevel(0);
            } else if (getHeading() > 112.5 && getHeading() < 157.5) {
                setLevel(64);
            } else if (getHeading() >= 157.5 && getHeading() <= 202.5) {
                setLevel(16);
            } else if (getHeading() > 202.5 && getHeading() < 247.5) {
                setLevel(80);
            } else if (getHeading() >= 247.5 && getHeading() <= 292.5) {
                setLevel(32);
            } else if (getHeading() > 292.5 && getHeading() < 337.5) {
                setLevel(112);
            } else {
                // Every value left in 0 to 360 after normalization matches a branch above, so this
                // one is reached only for a NaN heading, which an infinite angle also becomes
                // after the remainder.
                setLevel(240);
            }

            // prevLevel starts at 255 and every branch above sets some other level, so the first
            // run always sends.
            if (getValue() != getPrevValue() || getLevel() != getPrevLevel()) {
                // The value is split big-endian into two bytes, e.g. 0x1234 is sent as 0x12 then
                // 0x34.
                ToolkitDev.writeMcu(227, -55, 3, getLevel(), getValue() >> 8 & 0xFF, getValue() & 0xFF);
                CanbusFactory.sendParam(142, getValue());

                // The previous values are stored only after sending, so the next run compares
                // against what the MCU last received.
                setPrevValue(getValue());
                setPrevLevel(getLevel());
            }
        }
    };
    /**
     * Level and value last written to the MCU by pollTask; level and value hold the current run's
     * results.
     */
    public int prevLevel = 255;
    public int level = 255;
    public int prevValue = 0;
    public int value = 0;

    public float getHeading() {
        return heading;
    }

    public float setHeading(float heading) {
        this.heading = heading;
        return heading;
    }

    /**
     * Java's float remainder keeps the sign of the dividend, so a negative heading stays negative;
     * pollTask corrects that afterwards.
     */
    public float wrapHeading(float div) {
        this.heading = this.heading % div;
        return heading;
    }

    public int getValue() {
        return this.value;
    }
    public int setValue(int value) {
        this.value = value;
        return value;
    }

    public int getLevel() {
        return this.level;
    }
    public int setLevel(int level) {
        this.level = level;
        return level;
    }

    /**
     * Raw readings 1 to 14 are scaled by two thirds with integer division, e.g. 1 gives 0, 3 gives
     * 2 and 14 gives 9; 0 and anything above 14 give 15.
     */
    public static int toLevel(int raw) {
        return raw >= 1 && raw <= 14 ? raw * 2 / 3 : 15;
    }

    /**
     * True when count bytes starting at offset lie inside data; comparing offset with data.length
     * - count avoids the int overflow that offset + count could cause. A null array gives false.
     */
    private static boolean inFrame(byte[] data, int offset, int count) {
        return data != null && offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    public int getPrevValue() {
        return prevValue;
    }
    public int setPrevValue(int value) {
        this.prevValue = value;
        return this.prevValue;
    }

    public int getPrevLevel() {
        return prevLevel;
    }
    public int setPrevLevel(int level) {
        this.prevLevel = level;
        return this.prevLevel;
    }

    @Override
    public void onInit() {
        // Registered for every lock state, and removed in onRelease.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // 249 enables without auto start, 250 enables with auto start, hide on start and keep
        // alive, and 169 enables with auto start and hide on start but without GPS polling or time
        // sync; any other lock state leaves the settings untouched.
        switch (CanBusState.lockState) {
            case 249:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.autoStart = 0;
                this.settings.delay = 0;
                this.settings.hideOnStart = 0;
                this.settings.keepAlive = 0;
                // Both events run the same pollTask, because each run reads both the angle and the
                // other GPS field from DataMain.
                EventUtil.NE_GPS_ANGLE.addNotify(this.pollTask, 1);
                EventUtil.NE_GPS_ALTITUDE.addNotify(this.pollTask, 1);
                CanbusFactory.addToQueueJ(this.timeSyncTask);
                break;
            case 250:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.autoStart = 1;
                this.settings.delay = 0;
                this.settings.hideOnStart = 1;
                this.settings.keepAlive = 1;
                EventUtil.NE_GPS_ANGLE.addNotify(this.pollTask, 1);
                EventUtil.NE_GPS_ALTITUDE.addNotify(this.pollTask, 1);
                CanbusFactory.addToQueueJ(this.timeSyncTask);
                break;
            case 169:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.autoStart = 1;
                this.settings.delay = 0;
                this.settings.hideOnStart = 1;
                this.settings.keepAlive = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public void cmd(int id, int[] ints, float[] floats, String[] strings) {
        // Each known id writes ints[0] and ints[1] truncated to bytes under its own command byte;
        // a null or one-element array, or any other id, writes nothing.
        switch (id) {
            case 0:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, -126, 2, (byte) ints[0], (byte) ints[1]);
                    return;
                }
                break;
            case 1:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, -124, 2, (byte) ints[0], (byte) ints[1]);
                    return;
                }
                break;
            case 2:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, -32, 2, (byte) ints[0], (byte) ints[1]);
                    return;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[]  data, int offset, int length) {
        // Null, empty or out-of-range input is dropped before the command byte is read.
        if (!inFrame(data, offset, 1)) {
            return;
        }
        int cmd = data[offset] & 0xFF;
        switch (cmd) {
            case 1: {
                // Each case checks its own minimum length before reading, so a frame that is too
                // short for its command is ignored.
                if (!inFrame(data, offset, 4)) break;
                int keyState = data[offset + 3] & 0xFF;
                this.code = data[offset + 2] & 0xFF;
                int index;
                // When the code is not in codeMap the loop ends with index equal to
                // codeMap.length, which the press branch below checks; lastIndex changes only on a
                // match.
                for (index = 0; index < this.codeMap.length; ++index) {
                    if (this.code != this.codeMap[index][0]) continue;
                    if (this.code != 0) {
                        this.lastIndex = index;
                    }
                    break;
                }
                // Codes 32 and 33 skip codeMap; a press of either notifies the callbacks in
                // DataCanbus.MCLS with id 143 and value 1, and releases do nothing.
                if (this.code == 32 || this.code == 33) {
                    if (keyState == 1) {
                        ModuleCallbackList.update(DataCanbus.MCLS, 143, new int[]{1}, null, null);
                    }
                    break;
                }
                // A press sends the mapped key with 0, and a release sends the key from lastIndex
                // with 1, whatever code the release frame carries; e.g. press code 9 sends key 18
                // with 0 and stores index 6, then release sends key 18 with 1 and resets
                // lastIndex.
                if (keyState == 1) {
                    if (index < this.codeMap.length) {
                        CanbusKeys.sendKey(this.codeMap[index][1], 0);
                    }
                } else if (keyState == 0) {
                    if (this.lastIndex < this.codeMap.length && this.lastIndex != 255) {
                        CanbusKeys.sendKey(this.codeMap[this.lastIndex][1], 1);
                    }
                    this.lastIndex = 255;
                }
                break;
            }
            case 2: {
                if (!inFrame(data, offset, 10)) break;
                // flags is left signed, which does no harm because every shifted value below is
                // masked to a single bit.
                int flags = data[offset + 2];
                int modes = data[offset + 3] & 0xFF;
                int leftTemp = data[offset + 4] & 0xFF;
                int rightTemp = data[offset + 5] & 0xFF;
                CanbusFactory.sendParam(10, flags >> 7 & 0x1);
                CanbusFactory.sendParam(11, flags >> 6 & 0x1);
                CanbusFactory.sendParam(12, flags >> 5 & 0x1);
                CanbusFactory.sendParam(13, flags >> 3 & 0x1);
                CanbusFactory.sendParam(14, flags >> 2 & 0x1);
                CanbusFactory.sendParam(65, flags >> 1 & 0x1);
                CanbusFactory.sendParam(16, flags >> 0 & 0x1);
                // Bits 5 to 7 of modes go out together as an array under 77 and again one by one
                // under 18 to 20.
                CanbusFactory.sendParam(77, new int[]{modes >> 5 & 0x7});
                CanbusFactory.sendParam(18, modes >> 7 & 0x1);
                CanbusFactory.sendParam(19, modes >> 6 & 0x1);
                CanbusFactory.sendParam(20, modes >> 5 & 0x1);
                CanbusFactory.sendParam(21, modes >> 0 & 0x1F);
                // When the system property is true the two temperature bytes are swapped before
                // being mapped.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reverseTemp) {
                    leftTemp = data[offset + 5] & 0xFF;
                    rightTemp = data[offset + 4] & 0xFF;
                }
                // Raw 0 is sent as -2 and raw 32 as -3; any other byte is forwarded unchanged. The
                // same mapping applies to the right and rear values.
                if ((leftTemp & 0xFF) == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((leftTemp & 0xFF) == 32) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTemp & 0xFF);
                }
                if ((rightTemp & 0xFF) == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((rightTemp & 0xFF) == 32) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp & 0xFF);
                }
                CanbusFactory.sendParam(44, new int[]{data[offset + 8] & 0xF});
                CanbusFactory.sendParam(46, data[offset + 8] >> 4 & 0x1);
                CanbusFactory.sendParam(47, data[offset + 8] >> 5 & 0x1);
                CanbusFactory.sendParam(43, data[offset + 8] >> 6 & 0x1);
                CanbusFactory.sendParam(42, data[offset + 8] >> 7 & 0x1);
                int rearTemp = data[offset + 9] & 0xFF;
                if (rearTemp == 0) {
                    CanbusFactory.sendParam(40, -2);
                } else if (rearTemp == 32) {
                    CanbusFactory.sendParam(40, -3);
                } else {
                    CanbusFactory.sendParam(40, rearTemp);
                }
                int tmp = data[(offset + 7)] & 0xFF;
                int[] temp = new int[1];
                // With the high bit set the low seven bits count down from 1000 in steps of 10,
                // e.g. 0x85 gives 950; otherwise the byte counts up from 600, e.g. 20 gives 800.
                if ((tmp & 0x80) == 128) {
                    temp[0] = 1000 - (tmp & 0x7F) * 10;
                    HandlerMain.tempOut(temp[0]);
                } else {
                    temp[0] = tmp * 10 + 600;
                    HandlerMain.tempOut(temp[0]);
                }
                break;
            }
            case 9: {
                if (!inFrame(data, offset, 11)) break;

                // Bytes 3 to 6 are both compared with the levels stored in CommandPackets and
                // forwarded below.
                int frontLeft = data[offset + 3] & 255;
                int frontRight = data[offset + 4] & 255;
                int rearLeft = data[offset + 5] & 255;
                int rearRight = data[offset + 6] & 255;
                // When all four bytes are zero, radar(0) is sent and the countdown is not touched.
                boolean allOff = frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0;
                if (allOff) {
                    HandlerMain.radar(0);
                } else {
                    // Reacts only to a change from the levels stored by the previous frame, and
                    // only while sHostBackcar is 0. It then shows the seat panel and starts a
                    // countdown of 4.
                    boolean changed = CommandPackets.RadarFl != frontLeft || CommandPackets.RadarFml != frontRight || CommandPackets.RadarFmr != rearLeft || CommandPackets.RadarFr != rearRight;
                    if(changed) {
                        if(DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            CommandPackets.radarnum = 4;
                            CanbusKeys.post(CommandPackets.countdownTask);
                        }
                    }
                }

                // Stored after the comparison so the next frame is compared with this one.
                CommandPackets.RadarFl = frontLeft;
                CommandPackets.RadarFml = frontRight;
                CommandPackets.RadarFmr = rearLeft;
                CommandPackets.RadarFr = rearRight;
                // All eight levels are forwarded on every frame through toLevel, whether or not
                // anything changed.
                HandlerMain.radarFl(toLevel(data[offset + 3] & 255));
                HandlerMain.radarFml(toLevel(data[offset + 4] & 255));
                HandlerMain.radarFmr(toLevel(data[offset + 5] & 255));
                HandlerMain.radarFr(toLevel(data[offset + 6] & 255));
                HandlerMain.radarRl(toLevel(data[offset + 7] & 255));
                HandlerMain.radarRml(toLevel(data[offset + 8] & 255));
                HandlerMain.radarRmr(toLevel(data[offset + 9] & 255));
                HandlerMain.radarRr(toLevel(data[offset + 10] & 255));
                break;
            }
            case 16: {
                if (!inFrame(data, offset, 9)) break;
                // Bytes 2 and 3 form a big-endian 16-bit value, e.g. 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(112, data[offset + 2] << 8 & 0xFF00 | data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(113, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(114, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(115, data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(116, data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(117, data[offset + 8] & 0xFF);
                break;
            }
            case 17: {
                if (!inFrame(data, offset, 5)) break;
                CanbusFactory.sendParam(118, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(119, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(120, data[offset + 4] & 0xFF);
                break;
            }
            case 18: {
                if (!inFrame(data, offset, 7)) break;
                CanbusFactory.sendParam(121, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(122, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(123, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(124, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(125, data[offset + 6] & 0xFF);
                break;
            }
            case 19: {
                if (!inFrame(data, offset, 6)) break;
                // Each of bytes 2 to 5 is split into its high nibble, sent as an array, and its
                // low nibble, sent as a single value.
                CanbusFactory.sendParam(126, new int[]{data[offset + 2] >> 4 & 0xF});
                CanbusFactory.sendParam(127, data[offset + 2] >> 0 & 0xF);
                CanbusFactory.sendParam(128, new int[]{data[offset + 3] >> 4 & 0xF});
                CanbusFactory.sendParam(129, data[offset + 3] >> 0 & 0xF);
                CanbusFactory.sendParam(130, new int[]{data[offset + 4] >> 4 & 0xF});
                CanbusFactory.sendParam(131, data[offset + 4] >> 0 & 0xF);
                CanbusFactory.sendParam(132, new int[]{data[offset + 5] >> 4 & 0xF});
                CanbusFactory.sendParam(133, data[offset + 5] >> 0 & 0xF);
                break;
            }
            case 49: {
                if (!inFrame(data, offset, 10)) break;
                CanbusFactory.sendParam(134, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(135, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(136, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(137, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(138, data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(139, data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(140, data[offset + 8] & 0xFF);
                CanbusFactory.sendParam(141, data[offset + 9] & 0xFF);
                break;
            }
            case 3: {
                if (!inFrame(data, offset, 3)) break;
                int flags = data[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 goes to parameter 1 and which to
                // parameter 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, flags >> 7 & 0x1);
                    CanbusFactory.sendParam(1, flags >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(2, flags >> 6 & 0x1);
                    CanbusFactory.sendParam(1, flags >> 7 & 0x1);
                }
                CanbusFactory.sendParam(4, flags >> 5 & 0x1);
                CanbusFactory.sendParam(3, flags >> 4 & 0x1);
                CanbusFactory.sendParam(5, flags >> 3 & 0x1);
                break;
            }
            case 6: {
                if (!inFrame(data, offset, 4)) break;
                // The two raw bytes are passed on unchanged together with the fixed flag and
                // number that sendSteerAngleSigned16 takes.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 5376);
                break;
            }
            case 4: {
                if (!inFrame(data, offset, 8)) break;
                CanbusFactory.sendParam(98, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(99, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(100, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(101, new int[]{data[offset + 5] >> 0 & 0x1});
                CanbusFactory.sendParam(102, data[offset + 5] >> 1 & 0x1);
                CanbusFactory.sendParam(103, new int[]{data[offset + 6] >> 0 & 0x3});
                CanbusFactory.sendParam(104, data[offset + 6] >> 2 & 0x1);
                CanbusFactory.sendParam(105, data[offset + 6] >> 3 & 0x1);
                CanbusFactory.sendParam(106, data[offset + 6] >> 4 & 0x1);
                CanbusFactory.sendParam(107, data[offset + 6] >> 5 & 0x1);
                CanbusFactory.sendParam(108, data[offset + 6] >> 6 & 0x1);
                CanbusFactory.sendParam(109, new int[]{data[offset + 7] >> 0 & 0x1});
                CanbusFactory.sendParam(110, data[offset + 7] >> 1 & 0x1);
                CanbusFactory.sendParam(111, data[offset + 7] >> 2 & 0x1);
                break;
            }
            case 127: {
                // The name is built from byte 2 to the end of the frame, length - 2 bytes in the
                // platform default charset, after checking that the whole frame lies inside the
                // array.
                if (length < 2 || !inFrame(data, offset, length)) break;
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        // Removes every registration made by onInit, plus the one-second tick of
        // CommandPackets.repeatTask.
        EventUtil.NE_GPS_ALTITUDE.removeNotify(this.pollTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.pollTask);
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public void register(IModuleCallback buffer, int id, int mask) {
        // Ids 0 to 143 are answered from CanBusState.slotValues; other ids are ignored.
        if (id >= 0 && id < 144) {
            ModuleCallbackList.update(buffer, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        // Returns null for every id and argument.
        return null;
    }
}
