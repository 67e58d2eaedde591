/*
 * Turns incoming bus frames into param updates, radar levels, key codes, a steering angle, the
 * reversing state and a display name, and writes MCU commands for settings, touch input, clock,
 * compass sector, ACC state and text. onInit attaches runnables to event queues, BusSender and the
 * J queue, and onRelease detaches every one of them, so the two lists must change together.
 * parseFrame keeps key state across calls in state, lastSignal, repeatCount and matchedIndex, so
 * frames must arrive in order on one thread of control. An ACC-on event runs resetRunnable, which
 * registers tickRunnable for a counted burst of ACC reports. gpsRunnable shares heading, direction
 * and lastDirection through the static accessors.
 */
package module.canbus;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.ToolkitApp;
import app.ObjApp;
import dev.ToolkitDev;
import util.NotifyEvent;
import module.radio.EventRadio;
import util.ModuleCallbackList;
import ui.DebugView;
import util.EventUtil;

/**
 * Frame decoder and command sender for one bus protocol. parseFrame switches on data[start], while
 * periodic runnables push the clock, compass sector, ACC state and text to the bus.
 */
public class CAR_0439_XP1_SUBURU extends BaseModule {
    /**
     * Key state from the last type-32 frame, read unsigned (0 to 255); it is overwritten before
     * the table lookup on every such frame.
     */
    public int state = 0;
    /**
     * Each row maps a key state (column 0) to the code sent through BusSender.sendCode (column 1).
     * Lookup is linear and the first matching row wins. States 7 and 9 are matched here but take
     * their own branch in parseFrame.
     */
    public int[][] stateTable = {
        new int[]{1, 7},
        new int[]{2, 8},
        new int[]{3, 4},
        new int[]{4, 3},
        new int[]{7, 2},
        new int[]{8, 13},
        new int[]{9, 18},
        new int[]{10, 26},
        new int[]{21, 6},
        new int[]{22, 12}
    };
    /**
     * lastSignal and repeatCount track press, hold and release for keys 7 and 9 across frames.
     */
    public int lastSignal = 0;
    /**
     * Counts consecutive type-32 frames with signal 2 for keys 7 and 9; any signal change sets it
     * back to 0.
     */
    public int repeatCount = 0;
    public int reserved = 0;

    @Override
    public void onInit() {
        // Each ACC-on event reruns resetRunnable, which restarts the ACC report burst from a full
        // count.
        EventMain.NE_ACC_ON.addNotify(this.resetRunnable, 1);
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.foreground = 1;
        this.settings.background = 1;
        this.settings.priority = 0;
        this.settings.bootStart = 0;
        this.settings.keepAlive = 0;
        this.settings.restoreOnWake = 0;
        this.settings.hidden = 0;
        // modeFlag is 2 only when the last recorded source equals this value; any other source
        // leaves it 0.
        if (CanBusState.lastSource != 1638855) {
            this.settings.modeFlag = 0;
        } else {
            this.settings.modeFlag = 2;
        }
        // pollRunnable is registered with BusSender and four event queues, so status is polled on
        // any of those events. onRelease removes it from each one, so keep both lists in step.
        BusSender.register(this.pollRunnable);
        EventRadio.NE_RADIO_FREQ.addNotify(this.pollRunnable, 1);
        EventMain.NE_APP_ID.addNotify(this.pollRunnable, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.pollRunnable, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.pollRunnable, 1);
        // gpsRunnable runs on every GPS angle event, but writes to the MCU only when the compass
        // sector changes.
        EventUtil.NE_GPS_ANGLE.addNotify(this.gpsRunnable, 1);
        // timeRunnable goes on the J queue here and comes off through removeFromQueueJ in
        // onRelease.
        CanbusFactory.addToQueueJ(this.timeRunnable);
    }

    // No file of the tree holds this; written from its callers.
    private static void pollStatus() {
    }

    // No file of the tree holds these; written from their callers.
    private static final NotifyEvent numberQueue = new NotifyEvent();
    /**
     * Static, so every instance of this class reads the same text in sendSongRunnable.
     */
    private static String displayText;

    /**
     * The same instance is passed to all five registrations in onInit, and onRelease must remove
     * this exact object from each.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            pollStatus();
        }
    };

    /**
     * arg 0 to 2 forward path[0] and path[1] and are dropped silently when path holds fewer than
     * two entries.
     */
    @Override
    public void cmd(int arg, int[] path, float[] strs, String[] files) {
        // Codes 0 to 2 are matched first; every other code falls to the inner switch, which
        // handles 1003, 1005 and 1029 and ignores the rest.
        switch (arg) {
            case 0:
                if (CanbusFactory.hasMinLength(path, 2)) {
                    // The array form adds a trailing 0. For example, path {5, 1} sends 227, -58,
                    // 3, 5, 1, 0.
                    ToolkitDev.writeMcu(new int[]{227, -58, 3, path[0], path[1], 0});
                    return;
                }
                return;
            case 1:
                if (CanbusFactory.hasMinLength(path, 2)) {
                    ToolkitDev.writeMcu(227, -124, 2, path[0], path[1]);
                    return;
                }
                return;
            case 2:
                if (CanbusFactory.hasMinLength(path, 2)) {
                    ToolkitDev.writeMcu(227, -112, 2, path[0], path[1]);
                    return;
                }
                return;
            default:
                switch (arg) {
                    case 1003:
                        // Sends the opposite of the current mute state, so the command acts as a
                        // toggle.
                        if (DataMain.sHostBackcar == 0) {
                            ToolkitDev.writeMcu(227, -58, 3, 11, 1, 0);
                        } else {
                            ToolkitDev.writeMcu(227, -58, 3, 11, 0, 0);
                        }
                        // Blocks the calling thread for 50 ms between the two commands.
                        ToolkitApp.threadSleep(50L);
                        // Builds the same frame that arg 2 would build from path {148, 0}.
                        ToolkitDev.writeMcu(227, -112, 2, 148, 0);
                        return;
                    case 1005:
                        // Callers must pass at least one entry in path. Each option sends the
                        // inverse of its current slot value (slot 102 or 101), so it toggles.
                        switch (path[0]) {
                            // The selector byte is not path[0]. Option 0 writes selector 2 and
                            // tests slot 102, and option 1 writes selector 1 and tests slot 101.
                            case 0:
                                if (CanBusState.slotValues[102] == 1) {
                                    ToolkitDev.writeMcu(new int[]{227, -58, 3, 2, 0, 0});
                                    return;
                                } else {
                                    ToolkitDev.writeMcu(new int[]{227, -58, 3, 2, 1, 0});
                                    return;
                                }
                            case 1:
                                if (CanBusState.slotValues[101] == 1) {
                                    ToolkitDev.writeMcu(new int[]{227, -58, 3, 1, 0, 0});
                                    return;
                                } else {
                                    ToolkitDev.writeMcu(new int[]{227, -58, 3, 1, 1, 0});
                                    return;
                                }
                            default:
                                return;
                        }
                    case 1029:
                        if (intsOk(path, 3)) {
                            // Scale the touch point to a 1280x720 screen
                            int x = (path[1] * 1280) / ObjApp.getWidth();
                            // Integer division truncates. On a 1920-wide screen, path[1] = 1000
                            // gives 1280000 / 1920 = 666. On a 1080-high screen, path[2] = 540
                            // gives y = 360.
                            int y = (path[2] * 720) / ObjApp.getHeight();
                            // Orientation 1 is portrait; there y is scaled against a fixed 520
                            // instead of the screen height. Example: path[2] = 260 gives y = 360.
                            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                y = (path[2] * 720) / 520;
                            }
                            // Coordinates go out as high and low bytes; x = 640 becomes 2, 128.
                            // The last byte is 1 for path[0] = 0 and 0 for path[0] = 1; other
                            // values send nothing.
                            if (path[0] == 0) {
                                ToolkitDev.writeMcu(227, 133, 5, (x >> 8) & 255, x & 255, y >> 8, y & 255, 1);
                            } else if (path[0] == 1) {
                                ToolkitDev.writeMcu(227, 133, 5, (x >> 8) & 255, x & 255, y >> 8, y & 255, 0);
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Static bridge that tickRunnable uses to call sendModeOff on the given instance.
     */
    public static void requestModeOff(CAR_0439_XP1_SUBURU parent) {
        parent.sendModeOff();
    }

    /**
     * Starts the ACC report cycle. It sends the flag-0 command at once, then lets tickRunnable run
     * on each BusSender tick.
     */
    public Runnable resetRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            BusSender.register(CAR_0439_XP1_SUBURU.this.tickRunnable);
            // Set back to 11 on every ACC-on event, so each event gets a full burst of 10 reports
            // even if the previous burst left 12.
            CAR_0439_XP1_SUBURU.this.countdown = (byte) 11;
            // This is the same command that tickRunnable sends with a trailing 0, so the flag
            // starts each burst cleared.
            ToolkitDev.writeMcu(227, 132, 2, 1, 0);
        }
    };
    /**
     * Decremented before it is tested, so a start of 11 gives 10 report ticks and the 11th call
     * unregisters. The 12 set on unregister would give 11 ticks.
     */
    public byte countdown = 11;
    // Reports the ACC state on each tick until the countdown runs out
    public Runnable tickRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CAR_0439_XP1_SUBURU parent = CAR_0439_XP1_SUBURU.this;
            parent.countdown = (byte) (parent.countdown - 1);
            if (CAR_0439_XP1_SUBURU.this.countdown > 0) {
                // sAccOn goes out unchanged as the single payload value.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // With ACC on, every tick also requests mode off. The trailing flag turns to 1
                // only on the last three ticks (countdown 3, 2, 1).
                if (DataMain.sAccOn == 1) {
                    CAR_0439_XP1_SUBURU.requestModeOff(CAR_0439_XP1_SUBURU.this);
                    if (CAR_0439_XP1_SUBURU.this.countdown <= 3) {
                        ToolkitDev.writeMcu(227, 132, 2, 1, 1);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 132, 2, 1, 0);
                        return;
                    }
                }
                // With ACC off, a tick sends only the report and the flag-0 command, with no
                // mode-off request.
                ToolkitDev.writeMcu(227, 132, 2, 1, 0);
                return;
            }
            BusSender.unregister(CAR_0439_XP1_SUBURU.this.tickRunnable);
            // resetRunnable writes 11 before it registers this runnable again, so this value is
            // replaced on the next ACC-on event.
            CAR_0439_XP1_SUBURU.this.countdown = (byte) 12;
        }
    };

    /**
     * data[start] selects the frame type and payload starts at start + 2. Bytes are signed, so
     * 0x94 appears as -108. Each case reads fixed offsets from start, and the buffer must hold
     * them.
     */
    @Override
    public void parseFrame(byte[] data, int start, int length) {
        switch (data[start]) {
            case 32:
                // The mask makes a raw 0xFF read as 255, not -1, so the comparison against the
                // table keys works.
                this.state = data[start + 2] & 255;
                // signalByte stays signed and is stored into lastSignal as is; only the default
                // branch masks it.
                byte signalByte = data[start + 3];
                // After the loop, i is the matching row or stateTable.length when nothing matched.
                // matchedIndex changes only on a nonzero match.
                int i = 0;
                while (true) {
                    if (i >= this.stateTable.length) {
                        break;
                    } else if (this.state == this.stateTable[i][0]) {
                        // No table row has key 0, so this test is always true here. For example,
                        // state 8 matches row 5 (code 13) and sets matchedIndex to 5.
                        if (this.state != 0) {
                            this.matchedIndex = i;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        i++;
                    }
                }
                // Keys 7 and 9 send a short-press code on release and a long-press code after five repeats
                switch (this.state) {
                    // Key 7 uses code 2 for a short press and code 16 for a long press. Key 9
                    // below runs the same logic with codes 18 and 13.
                    case 7:
                        if (this.lastSignal != signalByte) {
                            // A release (0) sends the short code when the previous signal was 1,
                            // or 2 with fewer than 5 repeats. Every other change only records the
                            // new signal and clears the count.
                            if ((signalByte != 0 || this.lastSignal != 1) && (signalByte != 0 || this.lastSignal != 2 || this.repeatCount >= 5)) {
                                this.repeatCount = 0;
                                this.lastSignal = signalByte;
                                return;
                            }
                            // Each code is sent as a 0 then 1 pair.
                            BusSender.sendCode(2, 0);
                            BusSender.sendCode(2, 1);
                            this.repeatCount = 0;
                            this.lastSignal = signalByte;
                            return;
                        } else if (signalByte == 2) {
                            // The change to 2 resets the count, so the long code fires on the
                            // sixth consecutive frame with signal 2 and only once. Because
                            // repeatCount is then at least 5, the following release sends no short
                            // code.
                            this.repeatCount++;
                            if (this.repeatCount == 5) {
                                BusSender.sendCode(16, 0);
                                BusSender.sendCode(16, 1);
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    // Mirrors the key-7 branch line for line, so any change to the press and hold
                    // logic must be made in both.
                    case 9:
                        if (this.lastSignal != signalByte) {
                            if ((signalByte != 0 || this.lastSignal != 1) && (signalByte != 0 || this.lastSignal != 2 || this.repeatCount >= 5)) {
                                this.repeatCount = 0;
                                this.lastSignal = signalByte;
                                return;
                            }
                            BusSender.sendCode(18, 0);
                            BusSender.sendCode(18, 1);
                            this.repeatCount = 0;
                            this.lastSignal = signalByte;
                            return;
                        } else if (signalByte == 2) {
                            this.repeatCount++;
                            if (this.repeatCount == 5) {
                                BusSender.sendCode(13, 0);
                                BusSender.sendCode(13, 1);
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    default:
                        // Example: state 8 with signal 1 sends sendCode(13, 0), and a later frame
                        // with signal 0 sends sendCode(13, 1). An unmatched state such as 5 leaves
                        // i at 10, so signal 1 sends nothing, but signal 0 still releases a row
                        // remembered from an earlier match.
                        int key = signalByte & 255;
                        // Key 1 sends the code of the row found in this frame with 0. Key 0 sends
                        // the remembered row with 1, and then 255 marks that no press is pending,
                        // so a second release sends nothing.
                        if (key == 1) {
                            if (i < this.stateTable.length) {
                                BusSender.sendCode(this.stateTable[i][1], 0);
                                return;
                            }
                            return;
                        } else if (key == 0) {
                            if (this.matchedIndex < this.stateTable.length && this.matchedIndex != 255) {
                                BusSender.sendCode(this.stateTable[this.matchedIndex][1], 1);
                            }
                            this.matchedIndex = 255;
                            return;
                        } else {
                            return;
                        }
                }
            // Every path through the type-32 branch returns, so control never falls through into
            // this case.
            case 33:
                // Reads payload bytes 0 to 4 (start + 2 to start + 6), so the buffer must hold at
                // least start + 7 bytes.
                byte bits1 = data[start + 2];
                byte bits2 = data[start + 3];
                byte temp1 = data[start + 4];
                byte temp2 = data[start + 5];
                byte bits3 = data[start + 6];
                // Shifting a signed byte and masking with 1 or 15 gives the right bits even when
                // the byte is negative, because the mask drops the sign-extended bits.
                CanbusFactory.sendParam(10, (bits1 >> 7) & 1);
                CanbusFactory.sendParam(11, (bits1 >> 6) & 1);
                CanbusFactory.sendParam(12, (bits1 >> 5) & 1);
                CanbusFactory.sendParam(13, (bits1 >> 4) & 1);
                CanbusFactory.sendParam(62, (bits1 >> 2) & 1);
                CanbusFactory.sendParam(53, (bits1 >> 1) & 1);
                CanbusFactory.sendParam(18, (bits2 >> 7) & 1);
                CanbusFactory.sendParam(19, (bits2 >> 6) & 1);
                CanbusFactory.sendParam(20, (bits2 >> 5) & 1);
                // The low nibble gives 0 to 15. For example, byte 0x2A gives 10.
                CanbusFactory.sendParam(21, bits2 & 15);
                // When this system property is true, the two temperature bytes are swapped before
                // mapping.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[start + 5];
                    temp2 = data[start + 4];
                }
                // Raw 0 is passed on as -2 and raw 255 as -3; any other value goes through
                // unsigned.
                switch (temp1 & 255) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        // The mask keeps raw values above 127 positive. For example, 0xC8 is sent
                        // as 200, not -56.
                        CanbusFactory.sendParam(27, temp1 & 255);
                        break;
                }
                switch (temp2 & 255) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, temp2 & 255);
                        break;
                }
                CanbusFactory.sendParam(65, (bits3 >> 7) & 1);
                CanbusFactory.sendParam(16, (bits3 >> 6) & 1);
                CanbusFactory.sendParam(37, bits3 & 1);
                return;
            case 34:
                // Payload bytes 0 to 3, each read unsigned, pass through toLevelValue before going
                // to radarRl, radarRml, radarRmr and radarRr, in that order.
                HandlerMain.radarRl(CanbusState.toLevelValue(data[start + 2] & 255));
                HandlerMain.radarRml(CanbusState.toLevelValue(data[start + 3] & 255));
                HandlerMain.radarRmr(CanbusState.toLevelValue(data[start + 4] & 255));
                HandlerMain.radarRr(CanbusState.toLevelValue(data[start + 5] & 255));
                return;
            case 36:
                byte bits4 = data[start + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (bits4 >> 6) & 1);
                    CanbusFactory.sendParam(2, (bits4 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (bits4 >> 7) & 1);
                    CanbusFactory.sendParam(2, (bits4 >> 6) & 1);
                }
                // Params 4 and 3 take bits 5 and 4, in that order, and param 0 takes bit 2; bits 1
                // and 0 are not read.
                CanbusFactory.sendParam(4, (bits4 >> 5) & 1);
                CanbusFactory.sendParam(3, (bits4 >> 4) & 1);
                CanbusFactory.sendParam(5, (bits4 >> 3) & 1);
                CanbusFactory.sendParam(0, (bits4 >> 2) & 1);
                return;
            case 37:
                // Param 99 uses the int-array overload of sendParam, while the others pass a plain
                // int. Params 101 and 102 below carry the same numbers as the slotValues entries
                // that cmd 1005 tests.
                CanbusFactory.sendParam(99, new int[]{(data[start + 2] >> 3) & 1});
                CanbusFactory.sendParam(100, (data[start + 2] >> 2) & 1);
                // The two-bit fields overlap the single-bit params. Example: byte 6 (0110) gives
                // 99=0, 100=1, 1040=1, 1013=2, 101=1, 102=0.
                CanbusFactory.sendParam(1040, (data[start + 2] >> 2) & 3);
                CanbusFactory.sendParam(1013, (data[start + 2] >> 0) & 3);
                CanbusFactory.sendParam(101, (data[start + 2] >> 1) & 1);
                CanbusFactory.sendParam(102, (data[start + 2] >> 0) & 1);
                return;
            case 41:
                // Payload bytes 0 and 1 go unsigned, in frame order, to sendSteerAngleSigned16
                // together with the fixed flag and constant.
                CanbusFactory.sendSteerAngleSigned16(data[start + 2] & 255, data[start + 3] & 255, true, 4864);
                return;
            case 48:
                // The text is the rest of the frame, decoded with the platform default charset. A
                // length below 2 throws.
                CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
                return;
            case 49:
                // Only bit 1 of the first payload byte is read. The reads reach start + 8, so the
                // buffer must hold at least start + 9 bytes.
                CanbusFactory.sendParam(112, (data[start + 2] >> 1) & 1);
                CanbusFactory.sendParam(113, data[start + 3] & 255);
                CanbusFactory.sendParam(114, data[start + 4] & 255);
                CanbusFactory.sendParam(115, data[start + 5] & 255);
                CanbusFactory.sendParam(116, data[start + 6] & 255);
                // Params 117 and 118 take bytes 8 and 7, in that order.
                CanbusFactory.sendParam(117, data[start + 8] & 255);
                CanbusFactory.sendParam(118, data[start + 7] & 255);
                return;
            case 64:
                // Example: byte 0xB5 (1011 0101) gives 103=2, 104=1, 105=1, 106=0 and 107=5. In
                // the second byte, bits 3 to 1 are not read.
                CanbusFactory.sendParam(103, new int[]{(data[start + 2] >> 6) & 3});
                CanbusFactory.sendParam(104, (data[start + 2] >> 5) & 1);
                CanbusFactory.sendParam(105, (data[start + 2] >> 4) & 1);
                CanbusFactory.sendParam(106, (data[start + 2] >> 3) & 1);
                CanbusFactory.sendParam(107, (data[start + 2] >> 0) & 7);
                CanbusFactory.sendParam(108, new int[]{(data[start + 3] >> 6) & 3});
                CanbusFactory.sendParam(109, (data[start + 3] >> 4) & 3);
                CanbusFactory.sendParam(110, (data[start + 3] >> 0) & 1);
                return;
            case -108:
                // Only the lowest bit is read.
                if ((data[start + 2] & 1) == 1) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            // Frame types not listed here are ignored, and no state changes.
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Also unregisters tickRunnable, because resetRunnable may have registered it at any
        // ACC-on event during the session; countdown keeps whatever value it had.
        EventMain.NE_ACC_ON.removeNotify(this.resetRunnable);
        BusSender.unregister(this.tickRunnable);
        BusSender.unregister(this.pollRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.pollRunnable);
        EventMain.NE_APP_ID.removeNotify(this.pollRunnable);
        EventMain.NE_PLAY_TRACK.removeNotify(this.pollRunnable);
        EventMain.NE_PLAY_TIME.removeNotify(this.pollRunnable);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.gpsRunnable);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendTextRunnable);
        numberQueue.removeNotify(this.sendSongRunnable);
        CanbusFactory.removeFromQueueJ(this.timeRunnable);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendNameRunnable);
    }

    @Override
    public ModuleObject get(int slot, int[] timestamps, float[] scores, String[] names) {
        // Always returns null, whatever the slot or arguments.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int arg2) {
        // Only params 0 to 119 are answered from slotValues; others are ignored, so slotValues
        // needs at least 120 entries.
        if (updateCode >= 0 && updateCode < 120) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Last GPS angle after gpsRunnable has folded it into the range 0 to 360.
     */
    public float heading = 0.0f;
    /**
     * Sector code sent to the MCU: 0 to 56 in steps of 8.
     */
    public int direction = 255;
    /**
     * Last sector code written to the MCU; the starting 255 matches no sector, so the first GPS
     * event always sends.
     */
    public int lastDirection = 255;
    /**
     * Row index remembered from the last nonzero table match, released by a signal-0 frame; 255
     * means no press is pending.
     */
    public int matchedIndex = 255;

    /**
     * Used by gpsRunnable to read and write this instance's heading, direction and lastDirection.
     */
    public static float getHeading(CAR_0439_XP1_SUBURU parent) {
        return parent.heading;
    }

    public static float setHeading(CAR_0439_XP1_SUBURU parent, float arg) {
        parent.heading = arg;
        return arg;
    }

    /**
     * Float % keeps the sign of the dividend, so a negative heading stays negative. The caller
     * adds 360 afterwards.
     */
    public static float wrapHeading(CAR_0439_XP1_SUBURU parent, float val) {
        // Writes the remainder back to heading and returns it. For example, 725 becomes 5 and -370
        // becomes -10.
        return parent.heading %= val;
    }

    public static int getDirection(CAR_0439_XP1_SUBURU parent) {
        return parent.direction;
    }

    public static int setDirection(CAR_0439_XP1_SUBURU parent, int val) {
        parent.direction = val;
        return val;
    }

    public static int getLastDirection(CAR_0439_XP1_SUBURU parent) {
        return parent.lastDirection;
    }

    public static int setLastDirection(CAR_0439_XP1_SUBURU parent, int val) {
        parent.lastDirection = val;
        return val;
    }

    public static Runnable getTickRunnable(CAR_0439_XP1_SUBURU parent) {
        return parent.tickRunnable;
    }

    /**
     * Static bridge that sendNameRunnable uses to reach sendTextCommand.
     */
    public static void sendTextFrom(CAR_0439_XP1_SUBURU parent, byte bits, String val) {
        parent.sendTextCommand(bits, val);
    }

    /**
     * The packet is a 35-slot array with a 4-value header and at most 15 characters, and unused
     * slots stay 0. Mode 1 puts one char per slot (values 4 to 18). Mode 2 puts two big-endian
     * bytes per code point (values 4 to 33), so 'A' becomes 0, 65. Any other n sends only the
     * header.
     */
    public void sendTextPacket(int n, String s) {
        int[] values = new int[35];
        int i = 0;
        values[0] = 227;
        values[1] = 203;
        values[2] = 32;
        values[3] = n;
        // The clamp to 15 keeps mode 2 within the array: its highest index is 2 * 14 + 5 = 33,
        // below the 35 slots.
        int numChars = s.length() <= 15 ? s.length() : 15;
        if (n == 1) {
            char[] str = s.toCharArray();
            while (i < numChars) {
                // Mode 1 stores the full UTF-16 char value, so a char above 255 is not cut down to
                // one byte here.
                values[i + 4] = str[i];
                i++;
            }
        } else if (n == 2) {
            while (i < numChars) {
                int point = s.codePointAt(i);
                values[(i << 1) + 4] = (point >> 8) & 255;
                values[(i << 1) + 5] = point & 255;
                i++;
            }
        }
        ToolkitDev.writeMcu(values);
    }

    public Runnable sendSongRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Exceptions are caught and printed, so a failure here does not propagate to the queue
            // that runs this.
            try {
                // TextUtils.isEmpty is true for null as well as for an empty string, so no packet
                // is built without text.
                if (!TextUtils.isEmpty(displayText)) {
                    CAR_0439_XP1_SUBURU.this.sendTextPacket(1, displayText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Runnable sendTextRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            try {
                // In mode 2 each code point goes out as two bytes. For example, the title "Hi"
                // becomes 0, 72, 0, 105 after the header.
                if (!TextUtils.isEmpty(DataMain.sId3Title)) {
                    DataMain.sId3Title.getBytes("unicode");
                    CAR_0439_XP1_SUBURU.this.sendTextPacket(2, DataMain.sId3Title);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    };
    public Runnable gpsRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Example: -370 wraps to -10 and becomes 350, and 725 wraps to 5. Exactly 360 is left
            // as is and falls in the north sector.
            CAR_0439_XP1_SUBURU.setHeading(CAR_0439_XP1_SUBURU.this, DataMain.sGpsAngle);
            // Logs the raw angle before wrapping, so the logged value can lie outside 0 to 360.
            ObjApp.getMsgView().log("GPS: " + DataMain.sGpsAngle);
            if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) > 360.0f) {
                CAR_0439_XP1_SUBURU.wrapHeading(CAR_0439_XP1_SUBURU.this, 360.0f);
            }
            if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) < 0.0f) {
                CAR_0439_XP1_SUBURU.wrapHeading(CAR_0439_XP1_SUBURU.this, 360.0f);
                // After %, the heading lies in (-360, 0], so 360 minus its absolute value gives 0
                // to 360. For example, -360 wraps to -0.0 and then becomes 360, which is north.
                CAR_0439_XP1_SUBURU.setHeading(CAR_0439_XP1_SUBURU.this, 360.0f - Math.abs(CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this)));
            }
            // Map the heading to one of eight 45-degree compass sectors
            if ((((double) CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this)) <= 22.5d && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) >= 0.0f) || (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) >= 337.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) <= 360.0f)) {
                // Sector edges alternate. Sectors 0, 16, 32 and 48 include both of their
                // boundaries and the others exclude them, so 22.5 is north and 67.5 is sector 16.
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 0);
            } else if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) > 22.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) < 67.5f) {
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 8);
            } else if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) >= 67.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) <= 112.5f) {
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 16);
            } else if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) > 112.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) < 157.5f) {
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 24);
            } else if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) >= 157.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) <= 202.5f) {
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 32);
            } else if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) > 202.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) < 247.5f) {
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 40);
            } else if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) >= 247.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) <= 292.5f) {
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 48);
            } else if (CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) > 292.5f && CAR_0439_XP1_SUBURU.getHeading(CAR_0439_XP1_SUBURU.this) < 337.5f) {
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 56);
            } else {
                // Wrapping keeps the heading within 0 to 360, so only a value that fails every
                // comparison, such as NaN, reaches this branch and is sent as north.
                CAR_0439_XP1_SUBURU.setDirection(CAR_0439_XP1_SUBURU.this, 0);
            }
            // A direction is sent only when it changes. lastDirection starts at 255, so the first
            // run always sends.
            if (CAR_0439_XP1_SUBURU.getDirection(CAR_0439_XP1_SUBURU.this) != CAR_0439_XP1_SUBURU.getLastDirection(CAR_0439_XP1_SUBURU.this)) {
                // The sector code is followed by a fixed 0.
                ToolkitDev.writeMcu(227, -55, 2, CAR_0439_XP1_SUBURU.getDirection(CAR_0439_XP1_SUBURU.this), 0);
                CAR_0439_XP1_SUBURU.setLastDirection(CAR_0439_XP1_SUBURU.this, CAR_0439_XP1_SUBURU.getDirection(CAR_0439_XP1_SUBURU.this));
            }
        }
    };
    public Runnable timeRunnable = new Runnable() {
        // Replaced with a new Time on every run, so no value carries over between runs.
        public Time time;

        @Override // java.lang.Runnable
        public void run() {
            // A new Time is built on each run, so a timezone change is picked up.
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            // The hour byte has bit 7 set in 12-hour mode. 14:05 in that mode sends 142 (14 |
            // 128). Month is 0-based in Time, hence the +1.
            int h24 = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            // Time.hour is always 0 to 23; bit 7 alone flags 12-hour display. Each field is cast
            // to byte, and the year is sent as its offset from 2000.
            ToolkitDev.writeMcu(227, -90, 7, (byte) (this.time.year - 2000), (byte) (this.time.month + 1), (byte) this.time.monthDay, ((byte) this.time.hour) | (h24 << 7), (byte) this.time.minute, (byte) this.time.second, 1);
        }
    };
    public Runnable sendNameRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Sends the ID3 title through sendTextCommand with id 112, which has no mode byte,
            // unlike sendTextPacket mode 2.
            CAR_0439_XP1_SUBURU.sendTextFrom(CAR_0439_XP1_SUBURU.this, (byte) 112, DataMain.sId3Title);
        }
    };

    /**
     * Null is sent as an empty string, which gives only the header and zeros. Text starts at index
     * 3 with two bytes per code point for up to 15 characters, filling values 3 to 32.
     */
    public final void sendTextCommand(byte id, String str) {
        if (str == null) {
            str = "";
        }
        int[] values = new int[35];
        values[0] = 227;
        // id takes the slot that holds 203 in sendTextPacket, and there is no mode slot, so the
        // text starts one slot earlier, at index 3.
        values[1] = id;
        values[2] = 32;
        int numChars = str.length() <= 15 ? str.length() : 15;
        for (int i = 0; i < numChars; i++) {
            int point = str.codePointAt(i);
            values[(i << 1) + 3] = (point >> 8) & 255;
            values[(i << 1) + 4] = point & 255;
        }
        ToolkitDev.writeMcu(values);
    }

    /**
     * tickRunnable calls this on every tick while ACC is on.
     */
    public final void sendModeOff() {
        ToolkitDev.writeMcu(227, 144, 2, 49, 0);
    }
}
