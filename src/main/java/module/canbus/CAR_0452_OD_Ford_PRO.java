/*
 * Turns incoming frames into key presses, vehicle params, radar levels and a display name, and
 * sends a few outbound commands plus the clock to the MCU. parseFrame switches on the first byte
 * of each frame. Only the key frame keeps state between frames, in canbusState, lastValue,
 * currentIndex, lastSubState and flagEnabled, so that a release frame can finish the key its press
 * started. onInit sets the module settings from CanBusState.lastSource, hooks repeatStartTask to
 * ACC-on and adds timeTickRunnable, and onRelease has to take both away again. cmd forwards UI
 * requests to the MCU, and register answers reads of the shared CanBusState.slotValues.
 */
package module.canbus;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import util.ModuleCallbackList;

/**
 * Decodes incoming frames by id into params, key events and air-control values, and sends the
 * clock to the MCU on a task added in onInit.
 */
public class CAR_0452_OD_Ford_PRO extends BaseModule {

    // Last event code received in a key frame (0x20)
    public int canbusState = 0;
    // Event code -> key code
    public int[][] routeTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3},
        {6, 12}, {7, 2}, {8, 54}, {21, 5}
    };
    public int lastSubState = 0;  // last state byte seen with event code 7
    // Set when event code 7 reports state 2, cleared on release.
    public boolean flagEnabled = false;
    /**
     * Last matched nonzero event code; the release branch only checks whether it is 7.
     */
    public int lastValue = 0xFF;
    /**
     * Row of routeTable whose key was last pressed. 0xFF means no release is pending, so a second
     * release frame sends nothing.
     */
    public int currentIndex = 0xFF;

    // Sends the current time and the clock format to the MCU.
    public Runnable timeTickRunnable = new Runnable() {
        // A new Time in the current zone is built on every run, so each tick reads the clock and
        // zone again instead of reusing an earlier value.
        @Override public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // The flag follows the user's 12/24-hour setting as read from the app context on this
            // tick, so a change to the setting goes out on the next run.
            int is24h = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // The third argument equals the number of data bytes after it (3: minute, hour,
            // 24-hour flag); the same holds for every send in this class.
            ToolkitDev.writeMcu(
                    0xE3, 0xC9, 3, t.minute, t.hour, is24h);

            // Only these two sources get the extra 0xEE frame, with 1 or 2 as its last byte; all
            // others send only the time.
            switch (CanBusState.lastSource) {
                case 8389061:
                    ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 1);
                    break;
                case 10617287:
                    ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 2);
                    break;
            }
        }
    };

    /**
     * Writes the settings first and then registers the ACC-on notifier and the clock task. The
     * category is chosen from CanBusState.lastSource only once, here, so a later change of source
     * leaves it as it was until onInit runs again.
     */
    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.active = 1;

        // Sources not listed here leave settings.category unchanged.
        switch (CanBusState.lastSource) {
            case 1769925:
            case 8454596:
            case 9241028:
                settings.category = 0;
                break;
            case 1835461:
            case 8389061:
            case 10617287:
            case 14483910:
                settings.category = 1;
        }

        settings.lockFlag = 0;
        settings.gateFlag = 0;
        settings.outFlag = 0;

        // onRelease undoes this registration and the task added next, so keep the two methods
        // paired.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addTask(timeTickRunnable);
    }

    /**
     * Maps a command number to a single MCU frame; param_f and param_s are never read. The values
     * in param_i are passed exactly as given, with no range check in this method.
     */
    @Override
    public void cmd(int what, int[] param_i, float[] param_f, String[] param_s) {

        // what 0 needs one element in param_i and 1 to 3 need two; any other value sends nothing.
        switch (what) {
            // For example, what 0 with param_i {3} writes 0xE3, 0x90, 1, 3, and what 1 with {4, 9}
            // writes 0xE3, 0xC8, 2, 4, 9.
            case 0:
                ToolkitDev.writeMcu(0xE3, 0x90, 1, param_i[0]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xE3, 0xc8, 2, param_i[0], param_i[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(0xE3, 0x8a, 2, param_i[0], param_i[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(0xE3, 0xca, 2, param_i[0], param_i[1]);
                break;
        }

    }

    /**
     * Each case decodes a fixed layout and passes the values on at once. Only the key frame (id
     * 32) and the front radar frame (id 35) keep anything for the next frame.
     */
    @Override
    public void parseFrame(byte[] payload, int offset, int len) {
        // payload[offset] is the frame id and data starts at offset + 2; the byte at offset + 1 is
        // not read. No case checks len, so a frame must be long enough for the highest offset its
        // case reads. Ids above 0x7F arrive as negative bytes and match no case.
        switch (payload[offset]) {
            // Byte offset + 2 picks a routeTable row and byte offset + 3 is the state: 1 press, 0
            // release, and for code 7 a sub-state.
            case 32: { // key event: event code, state
                int reportedCmd = payload[offset + 2] & 0xFF;
                // rawVal stays a signed byte. Code 7 compares it with 1 and 2 directly, while the
                // generic path masks it first, so a state above 0x7F is negative only in the code
                // 7 branch.
                byte rawVal = payload[offset + 3];
                canbusState = reportedCmd;

                // i is kept outside the loop. After it, i is the matching row, or
                // routeTable.length when the code is not in the table, and the press branch below
                // relies on that to send nothing.
                int i = 0;
                // Example: code 8 stops at row 6, so currentIndex becomes 6 and lastValue becomes
                // 8, and the later release sends key 54 with argument 1.
                for (; i < routeTable.length; i++) {
                    if (canbusState == routeTable[i][0]) {
                        if (canbusState != 0) {
                            // The index is stored while the press frame is handled because the
                            // release frame carries code 0, which has no row and so cannot be
                            // looked up by itself.
                            currentIndex = i;
                            lastValue = canbusState;
                        }
                        break;
                    }
                }

                // For codes other than 7, only state 0 releases the key; any other state with code
                // 0 just resets the fields below.
                if (reportedCmd == 0) {
                    // Release: code 7 sends key 13 unless state 2 was seen before
                    if (lastValue != 7) {
                        if ((rawVal & 0xFF) == 0) {
                            // Both checks keep out the 0xFF marker. currentIndex is only ever set
                            // to a found row or to 0xFF, so a pending index is always 0 to 7.
                            if (currentIndex < routeTable.length && currentIndex != 0xFF) {
                                // Argument 1 releases the same key code that the press sent with
                                // argument 0.
                                CanbusKeys.sendKey(routeTable[currentIndex][1], 1);
                            }
                            currentIndex = 0xFF;
                        }
                    } else if (!flagEnabled) {
                        // Key 13 is sent as an immediate press and release pair, because code 7
                        // sends a key on press only for state 2. When flagEnabled shows that state
                        // 2 was seen, nothing more is sent here.
                        CanbusKeys.sendKey(13, 0);
                        CanbusKeys.sendKey(13, 1);
                    }
                    // currentIndex is cleared after every code 7 release, whatever the state byte,
                    // because code 7 never goes through the generic release below.
                    if (lastValue == 7) {
                        currentIndex = 0xFF;
                    }
                    // flagEnabled only matters between a code 7 press and its release, so every
                    // release frame clears it, whichever branch ran above.
                    flagEnabled = false;
                    lastSubState = 0;
                    // Clearing lastValue keeps a later release from taking the code 7 branch again
                    // without a new code 7 press.
                    lastValue = 0;
                    // Returning here keeps a release frame out of the generic path below, where i
                    // equals routeTable.length because code 0 has no row.
                    return;
                }

                // Code 7 never takes the generic press path. State 2 sends its key at once and
                // sets flagEnabled, so the release can tell whether to send key 13 instead.
                if (reportedCmd == 7) {
                    // Only a change of state acts, so repeated frames with state 2 send the key
                    // once. The release resets lastSubState to 0 so the next press can fire again.
                    if (lastSubState != rawVal) {
                        lastSubState = rawVal;
                        // State 1 clears flagEnabled so that the coming release sends key 13.
                        // States other than 1 and 2 only update lastSubState and send nothing.
                        if (rawVal == 1) {
                            flagEnabled = false;
                        } else if (rawVal == 2) {
                            flagEnabled = true;
                            // Sources 8454596 and 9241028 get key 2. Every other source gets key
                            // 18, including the two listed first, whose case does the same as the
                            // default.
                            switch (CanBusState.lastSource) {
                                case 8389061:
                                case 10617287:
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    break;
                                case 8454596:
                                case 9241028:
                                    CanbusKeys.sendKey(2, 0);
                                    CanbusKeys.sendKey(2, 1);
                                    break;
                                default:
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    break;
                            }
                        }
                    }
                    // Code 7 frames always end here, so state 0 sent together with code 7 never
                    // reaches the generic release.
                    return;
                }

                // Generic keys: state 1 presses the matched key (second argument 0), state 0
                // releases the remembered one (argument 1), and any other state is ignored.
                int reportedVal = rawVal & 0xFF;
                if (reportedVal == 1) {
                    if (i < routeTable.length) {
                        // The press does not set currentIndex itself. The search loop already
                        // stored it, and the release frame depends on that.
                        CanbusKeys.sendKey(routeTable[i][1], 0);
                    }
                } else if (reportedVal == 0) {
                    // The same release as the code 0 branch above, reached here through state 0
                    // with a nonzero code other than 7.
                    if (currentIndex < routeTable.length && currentIndex != 0xFF) {
                        CanbusKeys.sendKey(routeTable[currentIndex][1], 1);
                    }
                    currentIndex = 0xFF;
                }
                return;
            }
            // Example: 0xA8 (1010 1000) with reverseFlag 0 sends 1 to param 2, 0 to param 1, 1 to
            // param 4, 0 to param 3 and 1 to param 5.
            case 40: {
                int bits = payload[offset + 2] & 0xFF;
                // Bits 7 and 6 swap targets when reverseFlag is nonzero; bits 2..0 are not read.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (bits >> 7) & 0x1);
                    CanbusFactory.sendParam(1, (bits >> 6) & 0x1);
                } else {
                    CanbusFactory.sendParam(1, (bits >> 7) & 0x1);
                    CanbusFactory.sendParam(2, (bits >> 6) & 0x1);
                }

                CanbusFactory.sendParam(4, (bits >> 5) & 0x1);
                CanbusFactory.sendParam(3, (bits >> 4) & 0x1);
                CanbusFactory.sendParam(5, (bits >> 3) & 0x1);
                break;
            }
            // Eight bytes are passed through unchanged. Bytes 2 to 5 go to params 102 to 105 and
            // bytes 6 to 9 to params 98 to 101, so the param order does not follow the byte order.
            case 56: {
                byte data2 = payload[offset + 2];
                byte data3 = payload[offset + 3];
                byte data4 = payload[offset + 4];
                byte data5 = payload[offset + 5];
                byte data6 = payload[offset + 6];
                byte data7 = payload[offset + 7];
                byte data8 = payload[offset + 8];
                byte data9 = payload[offset + 9];

                CanbusFactory.sendParam(102, (data2 & 0xFF));
                CanbusFactory.sendParam(103, (data3 & 0xFF));
                CanbusFactory.sendParam(104, (data4 & 0xFF));
                CanbusFactory.sendParam(105, (data5 & 0xFF));
                CanbusFactory.sendParam(98, (data6 & 0xFF));
                CanbusFactory.sendParam(99, (data7 & 0xFF));
                CanbusFactory.sendParam(100, (data8 & 0xFF));
                CanbusFactory.sendParam(101, (data9 & 0xFF));
                break;
            }
            case 41: {
            	// Byte offset + 3 is passed as the first argument and offset + 2 as the second.
            	// The other two arguments are the same for every frame.
            	CanbusFactory.sendSteerAngleSigned16(payload[offset + 3], payload[offset + 2],false,5420);
                break;
            }
            // Id 66 reads up to offset + 14, so its frame needs at least 15 bytes counted from
            // offset.
            case 66: {
                CanbusFactory.sendParam(122, (payload[offset + 2] & 0xFF));
                // Multi-byte values here are little-endian: 0x2C at offset + 3 and 0x01 at offset
                // + 4 give 0x012C = 300.
                CanbusFactory.sendParam(123, ((payload[offset + 4] & 0xFF) << 8)
                        | (payload[offset + 3] & 0xFF));
                CanbusFactory.sendParam(124, (payload[offset + 5] & 0xFF));
                // 24-bit value, lowest byte first: 0x01, 0x02, 0x03 at offset + 6..8 give 0x030201
                // = 197121.
                CanbusFactory.sendParam(125, ((payload[offset + 8] & 0xFF) << 16)
                        |((payload[offset + 7] & 0xFF) << 8)
                        | (payload[offset + 6] & 0xFF));
                // The same low-byte-first order: 0x10 at offset + 9 and 0x27 at offset + 10 give
                // 0x2710 = 10000.
                CanbusFactory.sendParam(126, ((payload[offset + 10] & 0xFF) << 8)
                        | (payload[offset + 9] & 0xFF));
                CanbusFactory.sendParam(127, (payload[offset + 11] & 0xFF));
                CanbusFactory.sendParam(128, (payload[offset + 12] & 0xFF));
                CanbusFactory.sendParam(129, (payload[offset + 13] & 0xFF));
                // One is added to the unsigned byte and the result wraps: 0x05 sends 6, 0xFF sends
                // 0.
                CanbusFactory.sendParam(130, ((payload[offset + 14] + 1) & 0xFF));
                break;
            }
            // Id 36 mixes single-bit flags, a lock state code, a raw byte and two temperature
            // bytes. Byte offset + 7 is never read.
            case 36: {
                int lock1 = payload[offset + 2] & 0xFF;
                int lock2 = payload[offset + 3] & 0xFF;
                int unlock = payload[offset + 4] & 0xFF;

                // Bit 4 of the first byte is not read.
                CanbusFactory.sendParam(10, ((lock1 >> 7) & 0x1));
                CanbusFactory.sendParam(11, ((lock1 >> 6) & 0x1));
                CanbusFactory.sendParam(12, ((lock1 >> 5) & 0x1));
                CanbusFactory.sendParam(13, ((lock1 >> 3) & 0x1));
                CanbusFactory.sendParam(62, ((lock1 >> 2) & 0x1));
                CanbusFactory.sendParam(16, ((lock1 >> 1) & 0x1));
                CanbusFactory.sendParam(65, ((lock1) & 0x1));

                int lockState = lock2 & 0xFF;
                int isLocked = 0;
                int isUnlocked = 0;
                int isReady = 1;

                // 1 sets param 19 and clears 20; 2 sets 19 and 20; 3 sets only 20; 4 sets 18 and
                // 20. Any other value, including 0, sends all three as 0.
                switch (lockState) {
                    case 1:
                        isLocked = 1;
                        isReady = 0;
                        break;
                    case 2:
                        isLocked = 1;
                        break;
                    case 3:
                        break;
                    case 4:
                        isUnlocked = 1;
                        break;
                    default:
                        isReady = 0;
                        break;
                }

                // All three lock params are sent on every frame, so each new state fully replaces
                // the one before it.
                CanbusFactory.sendParam(18, isUnlocked);
                CanbusFactory.sendParam(19, isLocked);
                CanbusFactory.sendParam(20, isReady);

                CanbusFactory.sendParam(21, (unlock & 0xFF));

                // The two temperature bytes can be swapped by a system property
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, (payload[offset + 6] & 0xFF));
                    CanbusFactory.sendParam(28, (payload[offset + 5] & 0xFF));
                } else { 
                    CanbusFactory.sendParam(27, (payload[offset + 5] & 0xFF));
                    CanbusFactory.sendParam(28, (payload[offset + 6] & 0xFF));
                }

                // Only bits 0 and 1 of offset + 8 are read. The & 0x01 drops the sign bits that
                // the shift of a negative byte leaves behind.
                CanbusFactory.sendParam(15, ((payload[offset + 8] >> 0) & 0x01));
                CanbusFactory.sendParam(53, ((payload[offset + 8] >> 1) & 0x01));
                break;
            }
            case 57: {
                // Each byte holds two 4-bit values, low nibble first. The mask drops the sign
                // extension, so 0xF3 gives 3 for param 113 and 15 for param 114.
                CanbusFactory.sendParam(113, ((payload[offset + 2] >> 0) & 0x0F));
                CanbusFactory.sendParam(114, ((payload[offset + 2] >> 4) & 0x0F));
                CanbusFactory.sendParam(115, ((payload[offset + 3] >> 0) & 0x0F));
                CanbusFactory.sendParam(116, ((payload[offset + 3] >> 4) & 0x0F));
                break;
            }
            // Bytes offset + 2 to offset + 13 go through unchanged as params 106 to 112 and 117 to
            // 121. Params 113 to 116 come from id 57 instead.
            case 65: {
                CanbusFactory.sendParam(106, (payload[offset + 2] & 0xFF));
                CanbusFactory.sendParam(107, (payload[offset + 3] & 0xFF));
                CanbusFactory.sendParam(108, (payload[offset + 4] & 0xFF));
                CanbusFactory.sendParam(109, (payload[offset + 5] & 0xFF));
                CanbusFactory.sendParam(110, (payload[offset + 6] & 0xFF));
                CanbusFactory.sendParam(111, (payload[offset + 7] & 0xFF));
                CanbusFactory.sendParam(112, (payload[offset + 8] & 0xFF));
                CanbusFactory.sendParam(117, (payload[offset + 9] & 0xFF));
                CanbusFactory.sendParam(118, (payload[offset + 10] & 0xFF));
                CanbusFactory.sendParam(119, (payload[offset + 11] & 0xFF));
                CanbusFactory.sendParam(120, (payload[offset + 12] & 0xFF));
                CanbusFactory.sendParam(121, (payload[offset + 13] & 0xFF));
                CanbusFactory.sendParam(131, ((payload[offset + 14] >> 7) & 0x01));
                CanbusFactory.sendParam(132, ((payload[offset + 14] >> 6) & 0x01));
                CanbusFactory.sendParam(133, ((payload[offset + 14] >> 5) & 0x01));
                CanbusFactory.sendParam(134, ((payload[offset + 14] >> 4) & 0x01));
                // Params 131 to 134 take bits 7..4 and param 135 the low nibble, so the five
                // values do not overlap.
                CanbusFactory.sendParam(135, ((payload[offset + 14] >> 0) & 0x0F));
                // Offset + 15 is the highest byte this method reads, so an id 65 frame needs 16
                // bytes counted from offset.
                CanbusFactory.sendParam(136, (payload[offset + 15] & 0xFF));
                break;
            }
            // Rear levels are converted with CommandPackets.encodeOscillation and shown with no
            // change check and no popup, unlike the front levels in id 35.
            case 34: {
                HandlerMain.radarRl(CommandPackets.encodeOscillation(payload[offset + 2] & 0xFF));
                HandlerMain.radarRml(CommandPackets.encodeOscillation(payload[offset + 3] & 0xFF));
                HandlerMain.radarRmr(CommandPackets.encodeOscillation(payload[offset + 4] & 0xFF));
                HandlerMain.radarRr(CommandPackets.encodeOscillation(payload[offset + 5] & 0xFF));
                break;
            }
            case 35: {
                // a to d are compared with CommandPackets.RadarFl, RadarFml, RadarFmr and RadarFr,
                // which hold the levels from the previous id 35 frame.
                int a = payload[offset + 2] & 0xFF;
                int b = payload[offset + 3] & 0xFF;
                int c = payload[offset + 4] & 0xFF;
                int d = payload[offset + 5] & 0xFF;

                // All zero hides the popup; a change shows it for a countdown
                if (a == 0 && b == 0 && c == 0 && d == 0) {
                    // radar(0) is called on every all-zero frame, not only when the levels first
                    // drop to zero.
                    HandlerMain.radar(0);
                } else if (CommandPackets.RadarFl != a ||
                            CommandPackets.RadarFml != b ||
                            CommandPackets.RadarFmr != c ||
                            CommandPackets.RadarFr != d) {
                    // The levels are stored below even when this is skipped, so a change that
                    // arrives while sHostBackcar is not 0 never shows the popup later.
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        // Each change that is shown writes 4 to radarnum before countdownTask is
                        // posted.
                        CommandPackets.radarnum = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                }

                // Save new levels
                CommandPackets.RadarFl = a;
                CommandPackets.RadarFml = b;
                CommandPackets.RadarFmr = c;
                CommandPackets.RadarFr = d;

                // The displayed levels are sent on every frame, including all-zero frames and
                // changes that did not open the popup.
                HandlerMain.radarFl(CommandPackets.encodeOscillation(payload[offset + 2] & 0xFF));
                HandlerMain.radarFml(CommandPackets.encodeOscillation(payload[offset + 3] & 0xFF));
                HandlerMain.radarFmr(CommandPackets.encodeOscillation(payload[offset + 4] & 0xFF));
                HandlerMain.radarFr(CommandPackets.encodeOscillation(payload[offset + 5] & 0xFF));
                break;
            }
            case 125: {
                // Only sub-id 0x01 is handled; any other sub-id is ignored.
                switch (payload[offset + 2] & 0xFF) {
                    case 0x01: {
                        // Bits 3 and 4 of offset + 3 are passed as the first two light states, and
                        // the third argument is always 0.
                        CommandPackets.applyLightStates(((payload[offset + 3] >> 3) & 0x01), ((payload[offset + 3] >> 4) & 0x01),  0);
                        // The whole byte is also published to CanBusState.widgetSlots under type
                        // 1049, with 11 as the first array element.
                        ModuleCallbackList.update(CanBusState.widgetSlots,
                            1049, new int[]{11, payload[offset + 3] & 0xFF}, null, null);
                        break;
                    }
                }
                break;
            }
            case 127: {
                // len counts from offset and includes the id byte and the byte after it. The text
                // uses the platform default charset, and len below 2 throws.
                CanbusFactory.setDisplayName(new String(payload, offset + 2, len - 2));
                break;
            }
        }
    }

    /**
     * r gets the stored value at once and param is never read. slotValues must hold at least 137
     * entries for index 136 to be valid.
     */
    @Override
    public void register(IModuleCallback r, int type, int param) {
        // 137 is one past the highest param id this handler sends (136); other types get no reply.
        if (type >= 0 && type < 137) {
            int val = CanBusState.slotValues[type];
            ModuleCallbackList.update(r, type, val);
        }
    }

    /**
     * Always returns null, so this module answers no queries through get.
     */
    @Override
    public ModuleObject get(int type, int[] param_i, float[] param_f, String[] param_s) {
        return null;
    }

    /**
     * Undoes the notifier and task from onInit. It also cancels CommandPackets.repeatTask, which
     * this class never posts directly.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.cancel(CommandPackets.repeatTask);

        CanbusFactory.removeTask(timeTickRunnable);
    }
}
