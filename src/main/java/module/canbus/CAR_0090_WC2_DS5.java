/*
 * Works as two paths over one MCU link: parseFrame decodes inbound frames, while cmd and three
 * runnables build outbound writes, each a ToolkitDev.writeMcu call starting with 227. onInit
 * registers timeSyncTask with CanbusFactory and registers sourceTask and backlightTask with
 * EventMain, and onRelease removes all three, so the two calls must be paired. Decoded values go
 * to CanbusFactory slots, HandlerMain radar calls, HandlerAnalysis knob keys and CanbusKeys. Key
 * handling keeps state across frames: sendState gates steering presses, lastIndex and pendingIndex
 * hold the pressed rows, and CanBusState.lastSource picks primaryMap or secondaryMap on each
 * lookup.
 */
package module.canbus;

import app.canbus.*;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import module.main.EventMain;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;

/**
 * Handles one CAN settings protocol. It turns incoming frames into slot values, key events and
 * display updates, and turns setting writes into MCU commands. Frames start with the type byte at
 * i+1.
 */
public class CAR_0090_WC2_DS5 extends BaseModule {
    /**
     * Set to the unsigned byte-4 code of every steering-key frame handled while enabled. It is set
     * before the table lookup, so it also holds codes that match no row.
     */
    public int keyCode;
    /**
     * Set from each panel frame with bit 7 forced on, so once a panel frame is handled it is
     * always in 128..255. Before that it holds the default 0.
     */
    public int panelKeyCode;
    /**
     * Runs on every source event and forwards the current DataMain.sAppId through
     * sendSourceCommand.
     */
    public Runnable sourceTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CAR_0090_WC2_DS5.this.sendSourceCommand(DataMain.sAppId);
        }
    };
    /**
     * Each row pairs an incoming key code (column 0) with the key passed to CanbusKeys.sendKey
     * (column 1). Codes 1-21 and 64 arrive in steering-key frames. Codes 129 and up come from
     * panel frames, which set bit 7 before lookup.
     */
    public int[][] primaryMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{5, -1}, new int[]{6, -1}, new int[]{7, -1}, new int[]{8, -1}, new int[]{9, -1}, new int[]{10, -1}, new int[]{11, 2}, new int[]{12, -1}, new int[]{13, -1}, new int[]{14, -1}, new int[]{15, 29}, new int[]{16, -1}, new int[]{17, 3}, new int[]{18, 4}, new int[]{19, 1}, new int[]{20, -1}, new int[]{21, -1}, new int[]{64, 18}, new int[]{129, 25}, new int[]{130, -1}, new int[]{131, -1}, new int[]{132, -1}, new int[]{133, -1}, new int[]{134, 58}, new int[]{135, 67}, new int[]{136, -1}, new int[]{137, 12}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{144, -1}, new int[]{145, 11}, new int[]{146, -1}, new int[]{147, -1}, new int[]{148, -1}, new int[]{149, -1}, new int[]{150, -1}, new int[]{151, -1}, new int[]{152, -1}, new int[]{153, 71}, new int[]{154, 72}, new int[]{170, 25}, new int[]{172, 2}, new int[]{173, 26}, new int[]{174, 21}, new int[]{175, 68}, new int[]{192, 18}};
    /**
     * Keep the same row count and column-0 order as primaryMap. parseFrame finds a row index in
     * one table and may read the key from this one, checking the index against primaryMap.length
     * only. Only column 1 differs; it is used when lastSource is not 65626.
     */
    public int[][] secondaryMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{5, -1}, new int[]{6, -1}, new int[]{7, -1}, new int[]{8, -1}, new int[]{9, -1}, new int[]{10, -1}, new int[]{11, 2}, new int[]{12, -1}, new int[]{13, -1}, new int[]{14, -1}, new int[]{15, 29}, new int[]{16, -1}, new int[]{17, 3}, new int[]{18, 4}, new int[]{19, 1}, new int[]{20, -1}, new int[]{21, -1}, new int[]{64, 18}, new int[]{129, 25}, new int[]{130, -1}, new int[]{131, -1}, new int[]{132, -1}, new int[]{133, -1}, new int[]{134, 6}, new int[]{135, 21}, new int[]{136, -1}, new int[]{137, 12}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{144, -1}, new int[]{145, 11}, new int[]{146, -1}, new int[]{147, -1}, new int[]{148, -1}, new int[]{149, -1}, new int[]{150, -1}, new int[]{151, 3}, new int[]{152, 4}, new int[]{153, 68}, new int[]{154, 67}, new int[]{170, 29}, new int[]{172, 2}, new int[]{173, 22}, new int[]{174, 1}, new int[]{175, 5}, new int[]{192, 18}};
    /**
     * Zero means no steering key press is being reported. While it is nonzero, a new press sends
     * nothing.
     */
    public byte sendState = 0;
    /**
     * Only counts in sendState and sends no key itself. It is posted after a non-65626 steering
     * press, and it is also removed whenever a release is sent.
     */
    public Runnable repeatTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // A press sets the counter to 1, so the fifth run reaches 6, stops the task and clears
            // the gate. Only the non-65626 branch posts this task, so on the 65626 branch the gate
            // clears only on release.
            byte b = (byte) (CAR_0090_WC2_DS5.this.sendState + 1);
            CAR_0090_WC2_DS5.this.sendState = b;
            if (b > 5) {
                CanbusKeys.removeTask(CAR_0090_WC2_DS5.this.repeatTask);
                CAR_0090_WC2_DS5.this.sendState = (byte) 0;
            }
        }
    };
    /**
     * Row of the held steering key. 255 means none is held.
     */
    public int lastIndex = 255;
    /**
     * Row of the held panel key. 255 means none is held.
     */
    public int pendingIndex = 255;
    /**
     * Registered on NE_LAMPLET_ON in onInit only if the bus is enabled at that moment. It writes
     * item 11 of command 123, the same values sendLevelCommand(11, x) builds. So this task and cmd
     * setting 2 both write that item, setting 2 with 0 or 1 and this task with 0 or -128.
     */
    public Runnable backlightTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // -128 is 0x80 as a byte. A lightState of 1 sends that value, and any other state
            // sends 0.
            if (DataMain.sLamplet == 1) {
                ToolkitDev.writeMcu(227, 2, 123, 11, -128);
            } else {
                ToolkitDev.writeMcu(227, 2, 123, 11, 0);
            }
        }
    };
    /**
     * Registered with CanbusFactory in onInit and removed in onRelease. Each run sends command -53
     * followed by ten values: year, month, day, hour, minute, the clock-format flag and four
     * zeros.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            int i;
            // Time.getCurrentTimezone plus setToNow yields local wall-clock fields, so the sent
            // fields are local time, not UTC.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte b = 0;
            // The flag is 1 for a 24-hour system setting and 0 otherwise. The hour field is
            // Time.hour in 0..23 either way, so only the flag changes between the two settings.
            if (DateFormat.is24HourFormat(App.getInstance())) {
                i = 1;
            } else {
                i = 0;
            }
            // The year goes out as an offset from 2000, and the month gets one added because
            // Time.month counts from 0. Each field is cut to one byte, and the last four bytes are
            // always zero.
            ToolkitDev.writeMcu(227, 10, -53, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, (byte) i, b, b, b, b);
        }
    };

    /**
     * Maps a raw radar distance of 0..7 to 0..10 using integer division, and anything above 7 to
     * 15. For example, 3 gives 4, 7 gives 10 and 8 gives 15. Callers mask with 0xFF, so the input
     * is never negative.
     */
    public static int scaleToLevel(int distance) {
        if (distance > 7) {
            return 15;
        }
        return (distance * 10) / 7;
    }

    /**
     * A nonzero source state is sent as 2, and zero is sent as 1.
     */
    public final void sendSourceCommand(int state) {
        byte b;
        // Only zero versus nonzero matters. Every nonzero app id from sourceTask therefore yields
        // the same write of item 1 with value 2.
        if (state != 0) {
            b = 2;
        } else {
            b = 1;
        }
        ToolkitDev.writeMcu(227, 2, -102, 1, b);
    }

    /**
     * Both arguments are cut to their low byte.
     */
    public final void sendLevelCommand(int item, int value) {
        // In every write in this class, the value after 227 equals the count of values after the
        // command byte, here 2 for item and value. cmd settings 0..10 and backlightTask all use
        // this command 123.
        ToolkitDev.writeMcu(227, 2, 123, (byte) item, (byte) value);
    }

    /**
     * Same layout as sendLevelCommand, with command 125 instead of 123. cmd settings 11..15 call
     * it with items 1..5 and a value already forced to 0 or 1.
     */
    public final void sendToggleCommand(int item, int value) {
        ToolkitDev.writeMcu(227, 2, 125, (byte) item, (byte) value);
    }

    /**
     * The volume goes out twice, cut to its low byte, so 300 becomes 44.
     */
    public final void sendVolumeCommand(int volume) {
        // The array holds command 27 followed by four values: the volume twice, then a fixed 1 and
        // -1.
        ToolkitDev.writeMcu(new int[]{227, 4, 27, (byte) volume, (byte) volume, 1, -1});
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Settings are filled in before any registration. onRelease undoes all three
        // registrations, including the backlight one even when this method skipped it.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.autoConnect = 0;
        this.settings.showStatus = 1;
        this.settings.syncMode = 0;
        // Time sync and source events are always registered. The backlight listener is only
        // registered when the bus is enabled at init.
        CanbusFactory.registerTask(this.timeSyncTask);
        EventMain.NE_APP_ID.addNotify(this.sourceTask, 1);
        if (CanBusState.isEnabled()) {
            EventMain.NE_LAMPLET_ON.addNotify(this.backlightTask, 1);
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Removal uses the same runnable instances that onInit registered, so these public fields
        // must not be reassigned in between or the old instances stay registered.
        CanbusFactory.unregisterTask(this.timeSyncTask);
        EventMain.NE_APP_ID.removeNotify(this.sourceTask);
        EventMain.NE_LAMPLET_ON.removeNotify(this.backlightTask);
    }

    @Override // app.canbus.BaseModule
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Dispatches on the setting index: 20 sends a fixed command, 24 the volume, 51 and 53
        // items of command -54, and 0..15 items of commands 123 or 125. Other indices send
        // nothing. Settings 24, 51, 53 and 0..15 also send nothing when ints is null or empty.
        // floats and strings are never read.
        if (what != 20) {
            if (what != 24) {
                if (what != 51) {
                    if (what != 53) {
                        switch (what) {
                            // Settings 0..10 map in order to command-123 items 1, 2, 11, 4, 5, 6,
                            // 8, 9, 10, 12 and 13.
                            case 0:
                                // For on/off settings, any nonzero value becomes 1 and is written
                                // back into the caller's array before sending.
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(1, ints[0]);
                                    return;
                                }
                                return;
                            case 1:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(2, ints[0]);
                                    return;
                                }
                                return;
                            // Item 11 is also written by backlightTask, with 0 or -128 instead of
                            // this 0 or 1.
                            case 2:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(11, ints[0]);
                                    return;
                                }
                                return;
                            case 3:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(4, ints[0]);
                                    return;
                                }
                                return;
                            case 4:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(5, ints[0]);
                                    return;
                                }
                                return;
                            case 5:
                                if (ints != null && ints.length > 0) {
                                    // The value is clamped to 0..3 and written back into the
                                    // caller's array.
                                    if (ints[0] < 0) {
                                        ints[0] = 0;
                                    } else if (ints[0] > 3) {
                                        ints[0] = 3;
                                    }
                                    sendLevelCommand(6, ints[0]);
                                    return;
                                }
                                return;
                            case 6:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(8, ints[0]);
                                    return;
                                }
                                return;
                            case 7:
                                // Same in-place 0..3 clamp as setting 5, here for item 9. For
                                // example 5 becomes 3 and -2 becomes 0.
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] < 0) {
                                        ints[0] = 0;
                                    } else if (ints[0] > 3) {
                                        ints[0] = 3;
                                    }
                                    sendLevelCommand(9, ints[0]);
                                    return;
                                }
                                return;
                            case 8:
                                if (ints != null && ints.length > 0) {
                                    // This sends the raw value, so only its low byte reaches the
                                    // bus.
                                    sendLevelCommand(10, ints[0]);
                                    return;
                                }
                                return;
                            case 9:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(12, ints[0]);
                                    return;
                                }
                                return;
                            case 10:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendLevelCommand(13, ints[0]);
                                    return;
                                }
                                return;
                            // Settings 11..15 send items 1..5 of command 125 after the same 0-or-1
                            // normalization, also written back in place.
                            case 11:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendToggleCommand(1, ints[0]);
                                    return;
                                }
                                return;
                            case 12:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendToggleCommand(2, ints[0]);
                                    return;
                                }
                                return;
                            case 13:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendToggleCommand(3, ints[0]);
                                    return;
                                }
                                return;
                            case 14:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendToggleCommand(4, ints[0]);
                                    return;
                                }
                                return;
                            case 15:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] != 0) {
                                        ints[0] = 1;
                                    }
                                    sendToggleCommand(5, ints[0]);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    } else if (ints != null && ints.length > 0) {
                        // Setting 53 forces the input to 0 or 1 and then adds 1, so item 3 of
                        // command -54 goes out as 1 for zero and 2 for anything else. For example
                        // 0 sends 1 and 7 sends 2. The shifted value stays in ints[0].
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        ints[0] = ints[0] + 1;
                        ToolkitDev.writeMcu(227, 2, -54, 3, (byte) ints[0]);
                        return;
                    }
                    return;
                } else if (ints != null && ints.length > 0) {
                    // Shifts a 0-based input to 1..3 and clamps it. For example, 0 gives 1, 2
                    // gives 3 and 7 gives 3.
                    ints[0] = ints[0] + 1;
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    // Setting 51 uses item 5 of the same command -54 that setting 53 uses for item
                    // 3. The clamped value stays in ints[0].
                    ToolkitDev.writeMcu(227, 2, -54, 5, (byte) ints[0]);
                    return;
                } else {
                    return;
                }
            } else if (ints != null && ints.length > 0) {
                // Setting 24 passes ints[0] without any range check. Only the byte cut in
                // sendVolumeCommand limits it.
                sendVolumeCommand(ints[0]);
                return;
            } else {
                return;
            }
        }
        // Setting 20 sends a fixed command and ignores the arrays.
        ToolkitDev.writeMcu(227, 2, -116, 1, -1);
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slots 0..118 are answered; other indices are ignored.
        if (updateCode >= 0 && updateCode < 119) {
            // Reads the CanBusState.slotValues entry at call time. A callback therefore gets
            // whatever value the slot array holds at that moment, not a cached copy.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Returns null for every request, whatever the arguments.
     */
    @Override // app.canbus.BaseModule
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // There is no length check, so each branch needs the frame to reach the highest byte it
        // reads, up to offset+9.
        byte b = data[offset + 1];
        // Routes on the type byte: 33 panel keys, 34 knobs, 65 radar distances, -16 display name,
        // 17 steering keys with radar switch and steering angle, 18 doors, 19 to 21 16-bit values,
        // -63 slots 117 and 118. Other types are ignored. Only 33, 34, 65 and the part of 17 after
        // widget slot 115 check isEnabled; the rest update slots even when the bus is disabled.
        if (b != 33) {
            if (b != 34) {
                if (b != 65) {
                    if (b != -16) {
                        if (b != 17) {
                            if (b != 18) {
                                switch (b) {
                                    case -63:
                                        // Slot 117 takes bit 5 of byte 2 as bit 7 and bit 5 of
                                        // byte 3 as bit 0, so both set gives 129.
                                        CanbusFactory.sendParam(117, ((data[offset + 2] & 32) << 2) | ((data[offset + 3] & 32) >> 5));
                                        // Slot 118 takes bits 1-2 of byte 3 as 0..3, and bit 3 of
                                        // byte 2 adds 128.
                                        CanbusFactory.sendParam(118, ((data[offset + 3] & 6) >> 1) | ((data[offset + 2] & 8) << 4));
                                        return;
                                    case 19:
                                        // These are big-endian unsigned 16-bit pairs, so 0x01
                                        // followed by 0x2C gives 300. Some slots take an int[]
                                        // wrapper; keep the form each slot uses.
                                        CanbusFactory.sendParam(102, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                                        CanbusFactory.sendParam(103, new int[]{((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255)});
                                        return;
                                    case 20:
                                        // Three pairs from bytes 2..7 go to slots 104, 99 and 100,
                                        // so this frame must reach offset+7. Only the last slot
                                        // gets the int[] form.
                                        CanbusFactory.sendParam(104, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                                        CanbusFactory.sendParam(99, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                                        CanbusFactory.sendParam(100, new int[]{((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255)});
                                        return;
                                    case 21:
                                        // Same layout as type 20, feeding slots 101, 105 and 106.
                                        CanbusFactory.sendParam(101, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                                        CanbusFactory.sendParam(105, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                                        CanbusFactory.sendParam(106, new int[]{((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255)});
                                        return;
                                    default:
                                        return;
                                }
                            } else {
                                // Door bits come from bits 7..3 of byte 4. reverseFlag swaps which
                                // of bits 7 and 6 feeds slots 1 and 2.
                                byte doorBits = data[offset + 4];
                                if (CanBusState.reverseFlag == 0) {
                                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                                } else {
                                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                                }
                                // Slots 3..5 take bits 5..3 directly, whatever reverseFlag is. The
                                // shifts act on the sign-extended byte, and & 1 keeps each result
                                // at 0 or 1. For example 0xA8 with reverseFlag 0 gives slots 1..5
                                // as 1, 0, 1, 0, 1.
                                CanbusFactory.sendParam(3, (doorBits >> 5) & 1);
                                CanbusFactory.sendParam(4, (doorBits >> 4) & 1);
                                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                                return;
                            }
                        } else {
                            // In a steering-key frame, byte 4 is the key code and byte 5 is the
                            // press state.
                            int keyCodeIndex = offset + 4;
                            // key and keyState are unsigned copies used only for the widget check;
                            // the code below reads the same bytes again.
                            int key = data[keyCodeIndex] & 255;
                            int keyState = data[offset + 5] & 255;
                            // Code 20 with state 1 fires widget slot 115 before the enabled check,
                            // so it runs even when the bus is disabled.
                            if (key == 20 && keyState == 1) {
                                // This update goes straight to the widget slot rather than through
                                // CanbusFactory.sendParam. It repeats on every frame carrying code
                                // 20 with state 1. Code 20 itself maps to -1 in both tables.
                                CanBusState.widgetSlots[115].update(115, new int[]{1}, null, null);
                            }
                            if (CanBusState.isEnabled()) {
                                // Bit 5 of byte 2 drives the radar switch.
                                if ((data[offset + 2] & 255 & 32) == 32) {
                                    HandlerMain.radar(1);
                                } else {
                                    HandlerMain.radar(0);
                                }
                                byte rawCode = data[keyCodeIndex];
                                byte pressState = data[offset + 5];
                                int code = rawCode & 255;
                                this.keyCode = code;
                                int row = 0;
                                // lastIndex changes only on a hit with a nonzero code. A miss
                                // leaves row equal to the table length.
                                if (CanBusState.lastSource == 65626) {
                                    // For example code 17 hits row 16 and sends 3 from either
                                    // table. Code 22 misses, which leaves row at 54.
                                    while (row < this.primaryMap.length) {
                                        if (code == this.primaryMap[row][0]) {
                                            if (code != 0) {
                                                this.lastIndex = row;
                                            }
                                            break;
                                        }
                                        row++;
                                    }
                                } else {
                                    while (row < this.secondaryMap.length) {
                                        if (code == this.secondaryMap[row][0]) {
                                            if (code != 0) {
                                                this.lastIndex = row;
                                            }
                                            break;
                                        }
                                        row++;
                                    }
                                }
                                // Everything below, including the steering angle, runs only when
                                // byte 5 is nonzero.
                                if ((pressState & 255) != 0) {
                                    int[][] iArr = this.primaryMap;
                                    // Both tables have 54 rows, so this one bound works for either
                                    // lookup. A row whose column 1 is -1, such as code 4 at row 3,
                                    // still passes -1 to sendKey.
                                    if (row < iArr.length) {
                                        // A hit is a press, and it is sent only while sendState is
                                        // 0, which suppresses repeats.
                                        if (this.sendState == 0) {
                                            this.sendState = (byte) (this.sendState + 1);
                                            if (CanBusState.lastSource == 65626) {
                                                CanbusKeys.sendKey(iArr[row][1], 0);
                                            } else {
                                                CanbusKeys.sendKey(this.secondaryMap[row][1], 0);
                                                // repeatTask is posted only here, once per accepted
                                                // press, after the key has been sent.
                                                CanbusKeys.postTask(this.repeatTask);
                                            }
                                        }
                                    } else {
                                        // A miss, including code 0, ends the held key. It sends a
                                        // release for the lastIndex row, stops the repeat and
                                        // clears the gate. lastIndex returns to 255 either way.
                                        int heldRow = this.lastIndex;
                                        if (heldRow < iArr.length && heldRow != 255) {
                                            if (CanBusState.lastSource == 65626) {
                                                CanbusKeys.sendKey(iArr[heldRow][1], 1);
                                            } else {
                                                CanbusKeys.sendKey(this.secondaryMap[heldRow][1], 1);
                                            }
                                            CanbusKeys.removeTask(this.repeatTask);
                                            this.sendState = (byte) 0;
                                        }
                                        this.lastIndex = 255;
                                    }
                                    // The angle goes out after either the press or the release
                                    // handling. It passes byte 9 before byte 8, together with true
                                    // and 540.
                                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    } else {
                        // The name starts at offset+2. length includes the two header bytes, so length-2 bytes
                        // are decoded with the default charset.
                        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                        return;
                    }
                } else if (!CanBusState.isEnabled()) {
                    return;
                } else {
                    // Bytes 2..5 feed the first radar and bytes 6..9 the second, each scaled to a
                    // level.
                    HandlerMain.radarRl(scaleToLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(scaleToLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(scaleToLevel(data[offset + 4] & 255));
                    HandlerMain.radarRr(scaleToLevel(data[offset + 5] & 255));
                    HandlerMain.radarFl(scaleToLevel(data[offset + 6] & 255));
                    HandlerMain.radarFml(scaleToLevel(data[offset + 7] & 255));
                    HandlerMain.radarFmr(scaleToLevel(data[offset + 8] & 255));
                    HandlerMain.radarFr(scaleToLevel(data[offset + 9] & 255));
                    return;
                }
            } else if (!CanBusState.isEnabled()) {
                return;
            } else {
                int knobIndex = offset + 2;
                // Byte 2 selects the knob: 1 is the first knob, and 2 or 3 is the second. Byte 3
                // is the step, and zero is ignored. Values below 128 (positive as signed) turn up,
                // and 128 or more turn down.
                if (data[knobIndex] == 1 && data[offset + 3] != 0) {
                    if ((data[offset + 3] & 255) < 128) {
                        // Each frame sends one press (0) and then one release (1) of the same key,
                        // so the size of byte 3 only picks the direction. A step of 1 and a step
                        // of 100 both give one key 7, and 0xFF gives one key 8.
                        HandlerAnalysis.keyEvent(7, 0);
                        HandlerAnalysis.keyEvent(7, 1);
                        return;
                    } else {
                        HandlerAnalysis.keyEvent(8, 0);
                        HandlerAnalysis.keyEvent(8, 1);
                        return;
                    }
                } else if ((data[knobIndex] == 2 || data[knobIndex] == 3) && data[offset + 3] != 0) {
                    if ((data[offset + 3] & 255) < 128) {
                        HandlerAnalysis.keyEvent(31, 0);
                        HandlerAnalysis.keyEvent(31, 1);
                        return;
                    } else {
                        HandlerAnalysis.keyEvent(30, 0);
                        HandlerAnalysis.keyEvent(30, 1);
                        return;
                    }
                } else {
                    return;
                }
            }
        } else if (!CanBusState.isEnabled()) {
            return;
        } else {
            // Setting bit 7 moves panel codes onto the 129+ rows, so raw 1 becomes 129.
            this.panelKeyCode = (data[offset + 2] & 255) | 128;
            byte pressState = data[offset + 3];
            int row = 0;
            int[][] iArr2 = this.primaryMap;
            // Only primaryMap is searched, and the row found is then used in secondaryMap too,
            // which relies on their matching column 0. For example raw 6 becomes 134 at row 27 and
            // sends 58 from primaryMap or 6 from secondaryMap. Raw 0 becomes 128, which has no
            // row.
            while (row < iArr2.length) {
                if (this.panelKeyCode == iArr2[row][0]) {
                    if (this.panelKeyCode != 0) {
                        this.pendingIndex = row;
                    }
                    break;
                }
                row++;
            }
            // A nonzero byte 3 is a press and sends a key on every frame, with no repeat gate.
            // Unknown codes send nothing.
            if ((pressState & 255) != 0) {
                if (row < iArr2.length) {
                    if (CanBusState.lastSource == 65626) {
                        CanbusKeys.sendKey(iArr2[row][1], 0);
                        return;
                    } else {
                        CanbusKeys.sendKey(this.secondaryMap[row][1], 0);
                        return;
                    }
                }
                return;
            }
            // A release uses the pendingIndex row, and pendingIndex returns to 255 afterwards
            // either way.
            int pendingRow = this.pendingIndex;
            if (pendingRow <= iArr2.length && pendingRow != 255) {
                if (CanBusState.lastSource == 65626) {
                    CanbusKeys.sendKey(iArr2[pendingRow][1], 1);
                } else {
                    CanbusKeys.sendKey(this.secondaryMap[pendingRow][1], 1);
                }
            }
            // Because of this reset, a second release frame with an unknown code sends nothing.
            this.pendingIndex = 255;
        }
    }
}
