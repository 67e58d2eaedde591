/*
 * Turns incoming CAN frames into canbus parameters, radar distances, steering angles, turn-light
 * states and key events, and writes clock, ACC and lock frames back through ToolkitDev.writeMcu.
 * parseFrame dispatches on the command byte at frame[start]. Key frames use codeMap together with
 * the tableIndex field, so that each release is paired with the press before it. onInit hooks
 * startTask to the ACC-on event and queues timeTask and lockTask. onRelease undoes those hooks and
 * also stops countdownTask, which startTask registers. cmd turns caller values into outgoing
 * frames, and register replies with cached slot values.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.ModuleConfig;
import app.canbus.CanbusFactory;
import app.canbus.CanBusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import app.canbus2.CommandPackets;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

/**
 * Decodes one vehicle's CAN frames into canbus parameters and key events. It also sends clock,
 * lock-state and ACC frames back to the bus.
 */
public class CAR_0453_RZC_Mclaren_All extends BaseModule {

    /**
     * Holds the key code of the most recent key frame. parseFrame overwrites it before every
     * codeMap search, and because it is a field its value stays readable after parseFrame returns.
     */
    public int code = 0;
    // Pairs of incoming key code and key event id
    public int[][] codeMap = {
            {1, 7},{2, 8},{3, 4},{4, 3},{5, 13},{11, 6},
            {12, 55},{22, 62},{48, 54},{50, 1},{52, 24},{55, 9},{57, 18},{90, 12},
            {0x80, 0}
    };

    /**
     * Index into codeMap of the key now held, or 0xFF when none is held. codeMap has 15 rows, so
     * 0xFF can never be a real row.
     */
    public int tableIndex = 0xFF;
    // Set once frame 125/8 has reported the steering angle; frame 41 is then ignored
    public boolean sentOnce = false;

    /**
     * Acts only when the last source is one of two values, and sends the same command with
     * argument 0 or 1 depending on which one.
     */
    public Runnable lockTask = new Runnable() {
        @Override
        public void run() {
            // Read once into a local, so the early return and the branch below test the same
            // value.
            int last = CanBusState.lastSource;
            if (last != 0xB01C7 && last != 0x4B01C5) return;

            if (last == 0xB01C7) {
                ToolkitDev.writeMcu(0xE3, 0xEE, 1, 0);
            } else if (last == 0x4B01C5) {
                ToolkitDev.writeMcu(0xE3, 0xEE, 1, 1);
            }
        }
    };

    /**
     * Shared by startTask and countdownTask: startTask sets it to 5, and countdownTask counts it
     * down and puts it back to 5 when it unregisters itself.
     */
    public int retryCount = 0;

    /**
     * Starts countdownTask repeating and arms it for five ticks.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Runs on every ACC-on notification. Setting retryCount back to 5 restarts the
            // sequence of sends even if an earlier run is still counting.
            HandlerAnalysis.add1STick(countdownTask);
            retryCount = 5;
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the test, so with retryCount at 5 the frame goes out four
            // times (4, 3, 2, 1). The fifth tick cancels the task and re-arms the count for the
            // next start.
            retryCount--;
            if (retryCount > 0) {
                // DataMain.sAccOn is read on every tick, so each frame carries the ACC state at
                // the moment it is sent, not the state at start.
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // This second frame is sent only while ACC reports on.
                    ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0);
                }
            } else {
                // The task unregisters itself from inside its own run. onRelease also calls
                // remove1STick, which stops it if the module is released mid-count.
                HandlerAnalysis.remove1STick(countdownTask);
                retryCount = 5;
            }
        }
    };

    /**
     * Sends the local clock. The year goes as an offset from 1970, truncated to one byte.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Built with the device's current timezone, so the fields below are local wall-clock
            // time rather than UTC.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The offset fits in one byte only up to 255. Beyond that, the (byte) cast below keeps
            // only the low 8 bits.
            int year = time.year - 1970;
            // Time.month counts from 0, but the frame expects 1 to 12.
            int month = time.month + 1;
            int day = time.monthDay;
            int hour = time.hour;
            int minute = time.minute;
            int second = time.second;
            // The 12/24-hour setting is read from the application context on every run, so a
            // settings change shows up in the next frame sent.
            byte flag = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // In the last byte, bit 7 is always set and bit 5 carries the 24-hour setting: 0xA0
            // for 24-hour, 0x80 for 12-hour.
            ToolkitDev.writeMcu(0xE3, 0x82, 7,
                    (byte) year,
                    (byte) month,
                    (byte) day,
                    (byte) hour,
                    (byte) minute,
                    (byte) second,
                    flag << 5 | 0x80
            );
        }
    };

    @Override
    public void onInit() {
        // Every registration made here is undone in onRelease; keep the two lists matched.
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        // The queue is given these exact instances, and onRelease removes the same fields. The
        // fields must therefore still point to the same objects when onRelease runs.
        CanbusFactory.addToQueueJ(timeTask);
        CanbusFactory.addToQueueJ(lockTask);

        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[]{"com.valdetra.canbus"};
        cfg.airInfo = 1; cfg.carInfo = 1;
        cfg.lightInfo = 0; cfg.doorInfo = 0; cfg.radarInfo = 0; cfg.tireInfo = 0; cfg.timeInfo = 0; cfg.cameraInfo = 0; cfg.extraInfo = 0;
    }

    /**
     * Dispatches on the command byte. 32 is keys, 33 is bit fields for params 10 to 85, 34 and 35
     * are rear and front radar, 36 sets params 1 and 2 plus the radar switch, and 41 and 125 are
     * steering angle and lights. 48 is a display name, and 64 and 98 are settings values. Other
     * ids are ignored. Offsets are read relative to start without length checks, so the frame must
     * be long enough for its command, up to start + 8 for command 98.
     */
    @Override
    public void parseFrame(byte[] frame, int start, int length) {
        // Byte 0 is the command and the data starts at byte 2. The command is read signed, but
        // every id tested here is below 128, so the sign never matters.
        int cmdByte = frame[start];

        // The branches are nested inversely: command 32 is handled in the outermost else, and
        // command 48 in the else of the cmdByte != 48 test.
        if (cmdByte != 32) {
            if (cmdByte == 33) {
                // All six bytes are masked to 0..255 first, so the right shifts below never pull
                // in sign bits.
                int d2 = frame[start + 2] & 0xFF;
                int d3 = frame[start + 3] & 0xFF;
                int d4 = frame[start + 4] & 0xFF;
                int d5 = frame[start + 5] & 0xFF;
                int d6 = frame[start + 6] & 0xFF;
                int d7 = frame[start + 7] & 0xFF;
                CanbusFactory.setParam(10, d2 >> 7 & 1);
                CanbusFactory.setParam(11, d2 >> 6 & 1);
                CanbusFactory.setParam(12, d2 >> 5 & 1);
                // This is a two-bit field, unlike its one-bit neighbours.
                CanbusFactory.setParam(13, d2 >> 3 & 3);
                CanbusFactory.setParam(62, d2 >> 2 & 1);
                CanbusFactory.setParam(65, d2 >> 1 & 1);
                CanbusFactory.setParam(16, d2 >> 0 & 1);
                CanbusFactory.setParam(18, d3 >> 7 & 1);
                CanbusFactory.setParam(19, d3 >> 6 & 1);
                CanbusFactory.setParam(20, d3 >> 5 & 1);
                // Low nibble only, so param 21 ranges from 0 to 15. Bit 4 of byte 3 feeds no
                // param.
                CanbusFactory.setParam(21, d3 >> 0 & 0xF);
                // When this property is set, bytes 4 and 5 swap places before they are stored in
                // params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    d4 = frame[start + 5] & 0xFF;
                    d5 = frame[start + 4] & 0xFF;
                }
                // The markers -2 and -3 lie outside 0..255, so they cannot collide with any raw
                // reading.
                int tmp = d4 & 0xFF;
                // A raw 0 is stored as -2 and a raw 127 as -3. Any other value passes through
                // unchanged.
                if (tmp == 0) CanbusFactory.setParam(27, -2);
                else if (tmp == 127) CanbusFactory.setParam(27, -3);
                else CanbusFactory.setParam(27, tmp);

                // Same mapping for param 28: a raw 0x7F is stored as -3, while a raw 0x7E is
                // stored as 126.
                tmp = d5 & 0xFF;
                if (tmp == 0) CanbusFactory.setParam(28, -2);
                else if (tmp == 127) CanbusFactory.setParam(28, -3);
                else CanbusFactory.setParam(28, tmp);

                // Low nibble goes to param 29 and high nibble to param 30. For example, 0x52 gives
                // param 29 the value 2 and param 30 the value 5.
                CanbusFactory.setParam(29, d6 >> 0 & 0xF);
                CanbusFactory.setParam(30, d6 >> 4 & 0xF);
                // Only bits 7 and 6 of byte 7 are read. Its other bits feed nothing.
                CanbusFactory.setParam(85, d7 >> 7 & 1);
                CanbusFactory.setParam(63, d7 >> 6 & 1);
            } else if (cmdByte == 34) {
                // Raw bytes pass through CarGetRadarDistance rather than being stored directly.
                // Bytes 6 and 7 are not read for this command.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(frame[start + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(frame[start + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(frame[start + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(frame[start + 5] & 0xFF));
            } else if (cmdByte == 35) {
                // Same byte layout as command 34, but each value goes to the matching front
                // setter.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(frame[start + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(frame[start + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(frame[start + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(frame[start + 5] & 0xFF));
            } else if (cmdByte != 48) {
                if (cmdByte == 36) {
                    int d2 = frame[start + 2] & 0xFF;
                    // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.setParam(2, d2 >> 7 & 1);
                        CanbusFactory.setParam(1, d2 >> 6 & 1);
                    } else {
                        CanbusFactory.setParam(2, d2 >> 6 & 1);
                        CanbusFactory.setParam(1, d2 >> 7 & 1);
                    }
                    // Only bit 0 of byte 3 is tested, and HandlerMain.radar is called on every
                    // frame 36, so the radar state follows each frame.
                    if ((frame[start + 3] & 1) == 1) HandlerMain.radar(1);
                    else HandlerMain.radar(0);
                } else if (cmdByte == 41) {
                    // Once frame 125/8 has reported, this frame is ignored. sentOnce is never
                    // cleared in this class.
                    if (!sentOnce) {
                        // Bytes are passed high first (3, then 2). Frame 125/8 passes them as 3,
                        // then 4.
                        CanbusFactory.sendSteerAngleSigned16(frame[start + 3], frame[start + 2], true, 540);
                    }
                } else if (cmdByte == 98) {
                    // Bytes 2 to 8 are read, so this frame needs at least start + 9 bytes.
                    int d2 = frame[start + 2] & 0xFF;
                    int d3 = frame[start + 3] & 0xFF;
                    int d4 = frame[start + 4] & 0xFF;
                    int d5 = frame[start + 5] & 0xFF;
                    int d6 = frame[start + 6] & 0xFF;
                    int d7 = frame[start + 7] & 0xFF;
                    int d8 = frame[start + 8] & 0xFF;
                    CanbusFactory.setParam(127, d2);
                    CanbusFactory.setParam(128, d3);
                    CanbusFactory.setParam(129, d4);
                    CanbusFactory.setParam(130, d5);
                    CanbusFactory.setParam(131, d6);
                    // Param 132 gets the high nibble wrapped in a one-element array, and param 133
                    // gets the low nibble as a plain int. For 0xC3 they receive {12} and 3.
                    CanbusFactory.setParam(132, new int[]{d7 >> 4 & 0xF});
                    CanbusFactory.setParam(133, d7 >> 0 & 0xF);
                    CanbusFactory.setParam(134, d8);
                } else if (cmdByte == 125) {
                    // Only sub-ids 3, 8 and 1 are handled. Any other sub-id leaves every param
                    // unchanged.
                    int sub = frame[start + 2] & 0xFF;
                    if (sub == 3) {
                        int d3 = frame[start + 3] & 0xFF;
                        int d4 = frame[start + 4] & 0xFF;
                        // Little-endian 16-bit value in hundredths, truncated by integer division.
                        // For example, 0x10, 0x27 gives 0x2710 = 10000, which becomes 100.
                        int angle = (d3 | (d4 << 8 & 0xFF00)) / 100;
                        // The result ranges from 0 to 655 (0xFFFF / 100) and is never negative.
                        // The same value goes to param 1031 and, as {1, angle}, to slot 1049 of
                        // widgetSlots.
                        CanbusFactory.setParam(1031, angle);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, angle}, null, null);
                    } else if (sub == 8) {
                        CanbusFactory.sendSteerAngleSigned16(frame[start + 3], frame[start + 4], true, 540);
                        // A single 125/8 frame is enough to make this sub-id the only source of
                        // the steering angle.
                        sentOnce = true;
                    } else if (sub == 1) {
                        int d3 = frame[start + 3] & 0xFF;
                        // This property chooses between the two turn-light updaters. Bits 3 and 4
                        // carry the left and right lamps.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Both updaters get the left bit, the right bit and a fixed 0 as the
                            // third value.
                            CommandPackets.updateLightTimers(d3 >> 3 & 1, d3 >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(d3 >> 3 & 1, d3 >> 4 & 1, 0);
                        }
                    }
                } else if (cmdByte == 64) {
                    // Each case copies byte 3 unchanged, in the range 0 to 255. The param numbers
                    // run consecutively from 99 to 126, although the sub-ids skip 5, 13, 17 to 31
                    // and 41 to 47.
                    int sub = frame[start + 2] & 0xFF;
                    // Sub-ids map to params 99 to 126. Sub-ids without a case are ignored.
                    switch (sub) {
                        case 1:
                            CanbusFactory.setParam(99, frame[start + 3] & 0xFF);
                            break;
                        case 2:
                            CanbusFactory.setParam(100, frame[start + 3] & 0xFF);
                            break;
                        case 3:
                            CanbusFactory.setParam(101, frame[start + 3] & 0xFF);
                            break;
                        case 4:
                            CanbusFactory.setParam(102, frame[start + 3] & 0xFF);
                            break;
                        case 6:
                            CanbusFactory.setParam(103, frame[start + 3] & 0xFF);
                            break;
                        case 7:
                            CanbusFactory.setParam(104, frame[start + 3] & 0xFF);
                            break;
                        case 8:
                            CanbusFactory.setParam(105, frame[start + 3] & 0xFF);
                            break;
                        case 9:
                            CanbusFactory.setParam(106, frame[start + 3] & 0xFF);
                            break;
                        case 10:
                            CanbusFactory.setParam(107, frame[start + 3] & 0xFF);
                            break;
                        case 11:
                            CanbusFactory.setParam(108, frame[start + 3] & 0xFF);
                            break;
                        case 12:
                            CanbusFactory.setParam(109, frame[start + 3] & 0xFF);
                            break;
                        case 14:
                            CanbusFactory.setParam(110, frame[start + 3] & 0xFF);
                            break;
                        case 15:
                            CanbusFactory.setParam(111, frame[start + 3] & 0xFF);
                            break;
                        case 16:
                            CanbusFactory.setParam(112, frame[start + 3] & 0xFF);
                            break;
                        case 32:
                            CanbusFactory.setParam(113, frame[start + 3] & 0xFF);
                            break;
                        case 33:
                            CanbusFactory.setParam(114, frame[start + 3] & 0xFF);
                            break;
                        case 34:
                            CanbusFactory.setParam(115, frame[start + 3] & 0xFF);
                            break;
                        case 35:
                            CanbusFactory.setParam(116, frame[start + 3] & 0xFF);
                            break;
                        case 36:
                            CanbusFactory.setParam(117, frame[start + 3] & 0xFF);
                            break;
                        case 37:
                            CanbusFactory.setParam(118, frame[start + 3] & 0xFF);
                            break;
                        case 38:
                            // Case 38 is the only one that also reads byte 4, setting three params
                            // from one frame.
                            CanbusFactory.setParam(119, frame[start + 3] & 0xFF);
                            // Byte 4 is read signed, but the & 0xF masks still give the correct
                            // nibbles: 0xA5 yields 0xA and 0x5.
                            CanbusFactory.setParam(135, new int[]{frame[start + 4] >> 4 & 0xF});
                            CanbusFactory.setParam(136, frame[start + 4] >> 0 & 0xF);
                            break;
                        case 39:
                            CanbusFactory.setParam(120, frame[start + 3] & 0xFF);
                            break;
                        case 40:
                            CanbusFactory.setParam(121, frame[start + 3] & 0xFF);
                            break;
                        case 48:
                            CanbusFactory.setParam(122, frame[start + 3] & 0xFF);
                            break;
                        case 49:
                            CanbusFactory.setParam(123, frame[start + 3] & 0xFF);
                            break;
                        case 50:
                            CanbusFactory.setParam(124, frame[start + 3] & 0xFF);
                            break;
                        case 51:
                            CanbusFactory.setParam(125, frame[start + 3] & 0xFF);
                            break;
                        case 52:
                            CanbusFactory.setParam(126, frame[start + 3] & 0xFF);
                            break;
                    }
                }
            } else {
                // The name is the bytes after the two-byte header, decoded with the default
                // charset. The frame length must be at least 2, or the String constructor throws.
                CanbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
            }
        } else {
            // Key frame: byte 2 is the key code, byte 3 is 1 for press or 0 for release.
            int d2 = frame[start + 2] & 0xFF;
            // A byte 3 value other than 0 or 1 matches neither branch below, so it sends nothing
            // and leaves tableIndex as it is.
            int d3 = frame[start + 3] & 0xFF;
            // The search below compares against this field, not against d2.
            this.code = d2;
            int i = 0;
            // If the code is not found, i ends at codeMap.length, so a press sends nothing.
            while (i < this.codeMap.length && this.code != this.codeMap[i][0]) {
                i++;
            }
            // Remembers the matched entry so the release sends the same key id even when the
            // release frame carries another code.
            if (i < this.codeMap.length && this.code != 0) tableIndex = i;
            // Key 22 bypasses the table's press and release handling. Only its press acts, and a
            // release of 22 leaves tableIndex as the step above set it.
            if (this.code != 22) {
                if (d3 == 1) {
                    if (i < this.codeMap.length) {
                        // For code 3 the search stops at row 2, {3, 4}, so event 4 is sent with
                        // press flag 0. Code 90 stops at row 13 and sends event 12.
                        HandlerAnalysis.keyEvent(this.codeMap[i][1], 0);
                    }
                } else if (d3 == 0) {
                    // 0xFF marks "no key held", so a second release sends nothing.
                    if (tableIndex < this.codeMap.length && tableIndex != 0xFF) {
                        // After a code-3 press, a release frame carrying code 0 finds no row, but
                        // it still sends event 4 with flag 1 through the remembered row.
                        HandlerAnalysis.keyEvent(this.codeMap[tableIndex][1], 1);
                    }
                    tableIndex = 0xFF;
                }
            } else {
                if (d3 == 1) {
                    // Key 22 opens the air screen. If that screen is already on top, it sends key
                    // 6 as a press and release instead.
                    if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
                        // launchAirActivity checks the top activity again, so the launch is
                        // skipped if the air screen came to the top between the two checks.
                        launchAirActivity();
                    } else {
                        // Event 6 is the id codeMap gives code 11, so pressing 22 while the screen
                        // is open acts like a full press and release of that key.
                        HandlerAnalysis.keyEvent(6, 0);
                        HandlerAnalysis.keyEvent(6, 1);
                    }
                }
            }
        }
    }

    /**
     * Turns a command type into one outgoing frame whose data are the first entries of iParam. The
     * first argument 227 is 0xE3, the same value the tasks use. fParam and sParam are never read,
     * and types other than 0 to 3 send nothing.
     */
    @Override
    public void cmd(int type, int[] iParam, float[] fParam, String[] sParam) {
        if (type == 0) {
            // Each check rules out null or shorter arrays. Types 0 and 1 need at least 2 values,
            // type 2 needs 3 and type 3 needs 7.
            if (iParam != null && iParam.length > 1) {
                // As a byte, -58 is 0xC6. Likewise -112 is 0x90, -55 is 0xC9 and -57 is 0xC7.
                ToolkitDev.writeMcu(227, -58, 2, iParam[0], iParam[1]);
            }
        } else if (type == 1) {
            if (iParam != null && iParam.length > 1) {
                // In every writeMcu call in this class, the third argument equals the number of
                // data values that follow it.
                ToolkitDev.writeMcu(227, -112, 2, iParam[0], iParam[1]);
            }
        } else if (type == 2) {
            if (iParam != null && iParam.length > 2) {
                ToolkitDev.writeMcu(227, -55, 3, iParam[0], iParam[1], iParam[2]);
            }
        } else if (type == 3) {
            if (iParam != null && iParam.length > 6) {
                // Only the first seven entries are sent. Any further entries in iParam are
                // ignored.
                ToolkitDev.writeMcu(227, -57, 7,
                        iParam[0], iParam[1], iParam[2], iParam[3], iParam[4], iParam[5], iParam[6]);
            }
        }
    }

    @Override
    public ModuleObject get(int type, int[] iParam, float[] fParam, String[] sParam) {
        // No query type is answered; every call returns null, so callers must cope with a null
        // result.
        return null;
    }

    @Override
    public void register(IModuleCallback buf, int index, int mask) {
        // Slot values exist for indexes 0 to 136; other indexes get no reply.
        if (index >= 0 && index < 137) {
            // Sends the current cached value to buf right away. The mask argument is not read.
            ModuleCallbackList.update(buf, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public void onRelease() {
        // countdownTask is removed even though onInit never adds it. startTask may have registered
        // it, and without this it would keep ticking after release.
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusFactory.removeFromQueueJ(timeTask);
        HandlerAnalysis.remove1STick(countdownTask);
        CanbusFactory.removeFromQueueJ(lockTask);
    }

    /**
     * Does nothing if the air activity is already on top.
     */
    public final void launchAirActivity() {
        // The names are compared with equals, so getTopActivityClassName must not return null, or
        // this line throws NullPointerException. The check in parseFrame has the same requirement.
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
            Intent intent = new Intent();
            // The target is named by package and class, the same package listed in
            // settings.packageNames. startActivity throws ActivityNotFoundException if no such
            // activity is installed.
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.ActivityNewAir");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK. It is needed because the activity is started
            // from the application context.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }
}
