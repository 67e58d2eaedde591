/*
 * Decodes incoming bus frames and turns them into numbered parameters, key events, radar readings,
 * outside temperature and a display name. It also sends a few commands back through
 * ToolkitDev.writeMcu. parseFrame picks a branch from the type byte at offset+1 and reads fixed
 * byte positions from there; it keeps pressedIndex, lastState and stateChanges from one frame to
 * the next. onInit sets the module settings, queues clockTick only when lockState is 21, and hooks
 * resetCountdown to the ACC-on event. resetCountdown queues countdownTick, which sends a
 * lockState-specific command a fixed number of times and then dequeues itself. onRelease removes
 * all three hooks.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class ClimateModule2 extends BaseModule {

    /**
     * Holds the unsigned key byte of the most recent type-17 frame. It starts at 0xff before any
     * frame arrives.
     */
    public int last_key;
    // pairs of {CAN key code, system key code}
    public int[][] keyList;

    /**
     * Both start at -1, which no real hour or minute can equal, so the first clockTick run always
     * writes the time.
     */
    public int hour = -1;
    public int minute = -1;

    public ClimateModule2() {
        super();
        this.last_key = 0xff;
        // Key code 7 maps to -1, and that -1 is still passed to setKeyState. Codes 10 and 11 are
        // absent, so frames carrying them never find a match.
        this.keyList = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {12, 2}, {13, 34}, {14, 35}, {15, 29}, {16, 6}};
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.showFlag = 1;
        this.settings.priority = 1;
        this.settings.activeFlag = 1;
        this.settings.resetFlag = 0;
        this.settings.level = 0;
        // Only 21 starts the clock updates; 23 and 26 clear the package names, 24 turns showFlag
        // off, and any other value keeps the defaults set above.
        switch (CanBusState.lockState) {
            case 21:
                CanbusFactory.addToQueueJ(this.clockTick);
                break;
            case 23:
            case 26:
                this.settings.packageNames = null;
                break;
            case 24:
                this.settings.showFlag = 0;
                break;

        }
        EventMain.NE_ACC_ON.addNotify(this.resetCountdown, 1);
    }

    // sends the current time to the car whenever hour or minute changes
    public Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            // The write happens only when hour or minute has changed since the last write, so
            // repeated runs within one minute send nothing.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            if (hour != t.hour || minute != t.minute) {
                ToolkitDev.writeMcu(227, 10, -53, 0, t.hour, t.minute, 0, 0, 0, 0, 0, 0, 0);
                hour = t.hour;
                minute = t.minute;
            }
        }
    };


    @Override
    public void onRelease() {
        // countdownTick is also dequeued here in case an ACC-on countdown is still running.
        // clockTick is removed even when onInit never queued it.
        EventMain.NE_ACC_ON.removeNotify(this.resetCountdown);
        CanbusKeys.removeFromQueue(countdownTick);
        CanbusFactory.removeFromQueueJ(this.clockTick);
    }


    @Override
    public ModuleObject get(int mode, int[] ints, float[] floats, String[] strings) {
        // Returns null for every mode.
        return null;
    }

    @Override
    public void cmd(int mode, int[] ints, float[] floats, String[] strings) {
        // Only mode 0 does anything; other modes are ignored. ints needs at least three elements,
        // and each is cut to its low byte, so 300 is sent as 44.
        switch (mode) {
            case 0:
                ToolkitDev.writeMcu(227, 3, 106, (byte) ints[0], (byte) ints[1], (byte) ints[2]);
                break;
        }
    }

    @Override
    public void register(IModuleCallback buffer, int slot, int mask) {
        // Slots outside 0 to 122 are ignored without any callback.
        if (slot >= 0 && slot < 123) {
            ModuleCallbackList.update(buffer, slot, CanBusState.slotValues[slot]);
        }

    }

    // index in keyList of the key currently held down, 255 when none
    public int pressedIndex = 255;
    /**
     * lastState is the last signed byte 5 seen in a type-20 frame, and stateChanges counts how
     * often it changed; resetCountdown clears the count on ACC on.
     */
    public int lastState = 0;
    public int stateChanges = 0;

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte is signed, so 0xF0 arrives as -16.
        switch (data[offset + 1]) {
            case 17:
                byte keyByte = data[offset + 4];
                byte stateByte = data[offset + 5];
                last_key = keyByte & 255;
                int n;
                // After the loop, n is the matching index, or keyList.length when nothing matches.
                // A match also moves pressedIndex, so key byte 5 gives n = 4 and pressedIndex = 4.
                for (n = 0; n < keyList.length; ++n) {
                    if (last_key == keyList[n][0]) {
                        if (last_key != 0) {
                            pressedIndex = n;
                            break;
                        }
                        break;
                    }
                }
                // State 1 reports the matched key as 0 straight away. State 0 reports the
                // remembered key as 1 and then clears it, so a release frame whose key byte is not
                // listed still releases the key pressed earlier. Other state values change
                // nothing.
                if ((stateByte & 255) == 1) {
                    if (n < keyList.length) {
                        CanbusKeys.setKeyState(keyList[n][1], 0);
                    }
                } else if ((stateByte & 255) == 0) {
                    if (pressedIndex < keyList.length && pressedIndex != 255) {
                        CanbusKeys.setKeyState(keyList[pressedIndex][1], 1);
                    }
                    pressedIndex = 255;
                }

                // With reverseFlag at 1, bits 6 and 7 of byte 6 swap between params 1 and 2.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(2, data[offset + 6] >> 6 & 1);
                    CanbusFactory.sendParam(1, data[offset + 6] >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, data[offset + 6] >> 6 & 1);
                    CanbusFactory.sendParam(2, data[offset + 6] >> 7 & 1);
                }

                CanbusFactory.sendParam(3, data[offset + 6] >> 4 & 1);
                CanbusFactory.sendParam(4, data[offset + 6] >> 5 & 1);
                CanbusFactory.sendParam(5, data[offset + 6] >> 3 & 1);
                CanbusFactory.sendParam(0, data[offset + 6] >> 2 & 1);
                // Byte 9 is passed first and byte 8 second, both unsigned; sendSteerAngleSigned16
                // decides how they combine.
                int value = data[offset + 9];
                value &= 255;
                int value2 = data[offset + 8];
                value2 &= 255;
                CanbusFactory.sendSteerAngleSigned16(value, value2, true, 540);
                return;
            case 19:
                // Builds a big-endian 16-bit value from bytes 2 and 3. The masks stop sign
                // extension: 0x12, 0xFE gives 0x12FE = 4862, whereas the unmasked byte -2 would
                // set every upper bit.
                value = data[offset + 2] << 8 & '\uff00';
                value2 = data[offset + 3];
                value = (value | value2 & 255) & '\uffff';
                CanbusFactory.sendParam(99, value);
                value = data[offset + 4] << 8 & '\uff00';
                value2 = data[offset + 5];
                value = (value | value2 & 255) & '\uffff';
                CanbusFactory.sendParam(100, value);
                // Builds a 24-bit value from bytes 6, 7 and 8, so 0x01, 0x00, 0x02 gives 65538.
                value = data[offset + 6] << 16 & 16711680;
                value2 = data[offset + 7] << 8 & '\uff00';
                value = (value | value2);
                value2 = data[offset + 8];
                value = (value | value2 & 255) & 16777215;
                CanbusFactory.sendParam(101, value);
                value = data[offset + 9];
                value &= 255;
                CanbusFactory.sendParam(102, value);
                value = data[offset + 10] << 8 & '\uff00';
                value2 = data[offset + 11];
                value = (value | value2 & 255) & '\uffff';
                CanbusFactory.sendParam(103, value);
                value = data[offset + 12] << 8 & '\uff00';
                value2 = data[offset + 13];
                value = (value | value2 & 255) & '\uffff';
                CanbusFactory.sendParam(104, value);
                value = data[offset + 14];
                value &= 255;
                CanbusFactory.sendParam(105, value);
                value = data[offset + 15] << 8 & '\uff00';
                value2 = data[offset + 16];
                value = (value | value2 & 255) & '\uffff';
                CanbusFactory.sendParam(106, value);
                // keyByte is reused here as a temporary. This branch reads up to offset+18 without
                // checking length.
                keyByte = data[offset + 17];
                value = keyByte << 8 & '\uff00';
                value2 = data[offset + 18];
                value = (value | value2 & 255) & '\uffff';
                CanbusFactory.sendParam(107, value);
                return;
            case 20:
                value = data[offset + 2];
                value &= 255;
                CanbusFactory.sendParam(108, value);
                value = data[offset + 3];
                value &= 255;
                CanbusFactory.sendParam(109, value);
                value = data[offset + 4];
                value &= 255;
                CanbusFactory.sendParam(110, value);
                // Byte 5 is sent and compared signed, unlike the bytes before it, so 0xFF is sent
                // as -1.
                value = data[offset + 5];
                CanbusFactory.sendParam(111, value);

                // lastState starts at 0, so the first nonzero byte already counts as a change. The
                // pre-increment sends the new count, for example 1 after the first change.
                if ((lastState) != value) {
                    lastState = value;
                    CanbusFactory.sendParam(112, ++stateChanges);
                }
                return;
            case 49:
                // Single bits from bytes 2 to 4 each go to their own param as 0 or 1.
                value = data[offset + 2] >> 6 & 1;
                CanbusFactory.sendParam(10, value);

                value = data[offset + 2] >> 3 & 1;
                CanbusFactory.sendParam(13, value);

                value = data[offset + 3] >> 6 & 1;
                CanbusFactory.sendParam(11, value);

                value = data[offset + 3] >> 4 & 1;
                CanbusFactory.sendParam(12, value);

                value = data[offset + 4] >> 7 & 1;
                CanbusFactory.sendParam(43, value);

                value = data[offset + 4] >> 6 & 1;
                CanbusFactory.sendParam(33, value);

                value = data[offset + 4] >> 5 & 1;
                CanbusFactory.sendParam(16, value);

                value = data[offset + 4] >> 4 & 1;
                CanbusFactory.sendParam(65, value);

                value = data[offset + 6];
                value &= 255;

                char onoff1 = 0, onoff2 = 0, onoff3 = 0, onoff4 = 0;

                // Byte 6 sets four flags. Values not listed here, such as 2, 4, 7 to 10 or above
                // 14, leave all four at 0, the same as 0. For example, 13 sets params 18 and 19.
                switch (value) {
                    case 0:
                        break;
                    case 1:
                        onoff1 = 1;
                        break;
                    case 3:
                        onoff4 = 1;
                        break;
                    case 5:
                        onoff3 = 1;
                        onoff4 = 1;
                        break;
                    case 6:
                        onoff3 = 1;
                        break;
                    case 11:
                        onoff2 = 1;
                        break;
                    case 12:
                        onoff2 = 1;
                        onoff4 = 1;
                        break;
                    case 13:
                        onoff3 = 1;
                        onoff2 = 1;
                        break;
                    case 14:
                        onoff4 = 1;
                        onoff3 = 1;
                        onoff2 = 1;
                        break;
                }
                CanbusFactory.sendParam(49, onoff1);
                CanbusFactory.sendParam(18, onoff2);
                CanbusFactory.sendParam(19, onoff3);
                CanbusFactory.sendParam(20, onoff4);

                value = data[offset + 7];
                value &= 255;
                CanbusFactory.sendParam(21, value);

                value = data[offset + 8];
                value2 = data[offset + 9];

                // When the system property is true, bytes 8 and 9 trade places between params 27
                // and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value2 = data[offset + 8];
                    value = data[offset + 9];
                }

                value &= 255;
                // 254 and 255 are sent as -2 and -3; 0 to 253 pass through unchanged. The same
                // rule applies to value2 below.
                switch (value) {
                    case 254:
                        value = -2;
                        CanbusFactory.sendParam(27, value);
                        break;
                    case 255:
                        value = -3;
                        CanbusFactory.sendParam(27, value);
                        break;
                    default:
                        CanbusFactory.sendParam(27, value);
                        break;
                }

                value2 &= 255;
                switch (value2) {
                    case 254:
                        value2 = -2;
                        CanbusFactory.sendParam(28, value2);
                        break;
                    case 255:
                        value2 = -3;
                        CanbusFactory.sendParam(28, value2);
                        break;
                    default:
                        CanbusFactory.sendParam(28, value2);
                        break;
                }

                value = data[offset + 13];
                value &= 255;
                // Zero is passed as 0. Otherwise the temperature is value*5+600, so byte 10 gives 650.
                if (value == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(value * 5 + 600);
                }
                return;
            case 65:
                // Bytes 2 to 5 each pass through encodeEcoMode and go, in that order, to the four
                // rear radar handlers.
                HandlerMain.radarRl(CommandPackets.encodeEcoMode(data[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeEcoMode(data[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeEcoMode(data[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeEcoMode(data[offset + 5] & 255));
                return;
            case 72:
                // Bytes 3 and 8 are not read in this branch.
                value = data[offset + 2] >> 7 & 1;
                CanbusFactory.sendParam(113, value);

                value = data[offset + 2] >> 6 & 1;
                CanbusFactory.sendParam(114, value);

                value = data[offset + 4];
                value &= 255;
                CanbusFactory.sendParam(115, value);

                value = data[offset + 5];
                value &= 255;
                CanbusFactory.sendParam(116, value);

                value = data[offset + 6];
                value &= 255;
                CanbusFactory.sendParam(117, value);

                value = data[offset + 7];
                value &= 255;
                CanbusFactory.sendParam(118, value);

                value = data[offset + 9];
                value &= 255;
                CanbusFactory.sendParam(119, value);

                value = data[offset + 10];
                value &= 255;
                CanbusFactory.sendParam(120, value);

                value = data[offset + 11];
                value &= 255;
                CanbusFactory.sendParam(121, value);

                value = data[offset + 12];
                value &= 255;
                CanbusFactory.sendParam(122, value);
                return;
            case -16:
                // Decodes the bytes after the two header bytes with the platform default charset.
                // A length below 2 gives a negative count, and the String constructor throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
        }
    }


    /**
     * Shared by resetCountdown and countdownTick; it sets how many more runs send the command.
     */
    public int countdown = 0;

    public Runnable resetCountdown = new Runnable() {
        @Override
        public void run() {
            // Also clears stateChanges, so the param 112 count starts again after each ACC on.
            CanbusKeys.addToQueue(countdownTick);
            countdown = 7;
            stateChanges = 0;
        }
    };

    public Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // Decrements before testing, so after resetCountdown sets 7 the command is sent on six
            // runs (6 down to 1). The seventh run dequeues the task and sets 7 again. The count
            // drops even while sAccOn is not 1.
            if (--countdown > 0) {
                if (DataMain.sAccOn == 1) {
                    // lockState values outside 21 to 26 send nothing, yet the count still drops.
                    switch (CanBusState.lockState) {
                        case 21:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 48);
                            break;
                        case 22:
                            ToolkitDev.writeMcu(227, 2, 36, 2, 48);
                            break;
                        case 23:
                            ToolkitDev.writeMcu(227, 2, 36, 3, 48);
                            break;
                        case 24:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 49);
                            break;
                        case 25:
                            ToolkitDev.writeMcu(227, 2, 36, 4, 48);
                            break;
                        case 26:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 50);
                            break;
                    }
                }
            } else {
                // The task stops itself here, and the count is set back to 7 for the next ACC on.
                CanbusKeys.removeFromQueue(countdownTick);
                countdown = 7;
            }
        }
    };
}
