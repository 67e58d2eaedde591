/*
 * Decodes incoming vehicle frames by their first byte into numbered state slots, radar and
 * temperature handlers, steering-key events and a version string, and sends date, ACC and source
 * frames back to the MCU through writeMcu. onInit hooks refreshTask to radio and playback events
 * and syncTask to ACC-on, and queues timeSyncTask; onRelease removes each of these, so the two
 * must be called as a pair. syncTask starts the repeating tickTask, which counts itself down
 * through the shared countdown field. Key frames share matchIndex, so a release frame acts on the
 * row found by the press before it, and onstarState carries the 0x39 state between frames so only
 * a change acts.
 */
package module.canbus;

import app.canbus.*;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;

import java.util.List;
import module.canbus.analysis.HandlerAnalysis;
import module.radio.EventRadio;

/**
 * CAN bus module that parses vehicle frames and opens the OnStar screen on request.
 */
public class CAR_0453_LZ_GM_All extends BaseModule {
    
    // State tracking
    public int state = 0;
    /**
     * Each row maps a key code from a 0x20 frame to the command sent through CanbusKeys.
     */
    public int[][] idTable = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4},
            {5, 2}, {6, 18}, {7, 12}, {33, 40},
            {34, 54}, {35, 1}
    };
    /**
     * Row of idTable found by the last press with a nonzero code, or 255 when no press is
     * outstanding. The release branch of parseFrame reads it and then sets it back to 255.
     */
    public int matchIndex = 255;
    /**
     * Last byte 2 of a 0x39 frame, kept as a signed byte and compared with the next one. It starts
     * at 0, so a first frame that carries 0 does nothing beyond updating slot 120.
     */
    public int onstarState = 0;
    /**
     * Set only when parseFrame itself launched the activity; a later return of the state to 0
     * sends the command 6 press and release only while this is true. This class only ever sets it
     * to true.
     */
    public boolean onstarPending = false;

    // Resends the mode frame when a watched channel changes
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // No arguments are passed, so the frame carries whatever sendModeFrame builds from its
            // own state at the time of the event.
            CommandPackets.sendModeFrame();
        }
    };

    // Remaining runs of tickTask before it cancels itself
    public int countdown = 0;

    // Schedules tickTask and resets the counter.
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // A later ACC-on event sets the counter back to 5 here, so it restarts a repeat that
            // is still running rather than starting a second one.
            CanbusKeys.schedule(tickTask);
            countdown = 5;
        }
    };

    // Sends the ACC state (and the source while ACC is on) until the counter
    // runs out, then cancels itself and resets the counter.
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // syncTask sets the counter to 5, so one sync gives four sends (after the decrements
            // to 4, 3, 2 and 1). The fifth run reaches 0, cancels the task and resets the counter
            // for the next sync.
            if (--countdown > 0) {
                // The 129 frame carries the current ACC state as its only data byte and goes out
                // on every counted run, whether ACC is on or off.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Sources not listed here send only the ACC frame and no source frame.
                    switch (CanBusState.lastSource) {
                        // Each listed lastSource value picks the last byte of the 198/40 frame,
                        // from 0 to 3. The constants are compared exactly as they stand.
                        case 2163141:
                            ToolkitDev.writeMcu(227, 198, 2, 40, 2);
                            break;
                        case 7012806:
                            ToolkitDev.writeMcu(227, 198, 2, 40, 1);
                            break;
                        case 6947270:
                            ToolkitDev.writeMcu(227, 198, 2, 40, 3);
                            break;
                        case 2294213:
                            ToolkitDev.writeMcu(227, 198, 2, 40, 0);
                            break;
                    }
                }
            } else {
                CanbusKeys.cancel(tickTask);
                countdown = 5;
            }
        }
    };

    // Sends the current date, time and 12/24-hour format to the MCU
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // A new Time is built on every run, so each sync sends the current local time in the
            // device's current timezone rather than a value fixed at init.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The format flag is read from the app context on each run, so a change to the system
            // setting shows up in the next sync.
            boolean twelveHour = !DateFormat.is24HourFormat(App.getInstance());
            
            // -58 is the signed-byte form of 0xC6, the same command byte that sendValues uses for
            // type 0. Time.month is zero-based, so January goes out as 1. The year is sent as an
            // offset from 2000, and bit 6 (0x40) marks the 12-hour format.
            ToolkitDev.writeMcu(227, -58, 6,
                    time.year - 2000,
                    time.month + 1,
                    time.monthDay,
                    time.hour,
                    time.minute,
                    twelveHour ? 1 << 6 : 0);
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.type = 1;
        settings.mode = 1;
        settings.orientation = 0;
        settings.priority = 1;
        settings.standby = 1;
        // This final default of 1 overrides the earlier 0. A configuration orientation of 1
        // (portrait) sets it back to 0 below.
        settings.orientation = 1;

        // Configuration orientation 1 is ORIENTATION_PORTRAIT; landscape and undefined keep the
        // value 1 set just above.
        if (App.getInstance().getResources().getConfiguration().orientation
                == 1) {
            settings.orientation = 0;
        }

        // Register event listeners
        EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(refreshTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(refreshTask, 1);
        EventMain.NE_APP_ID.addNotify(refreshTask, 1);
        // ACC-on goes to syncTask rather than refreshTask, so turning the key starts the repeated
        // ACC and source frames instead of sending one mode frame. Every listener added here has a
        // matching removeNotify in onRelease, and a new one needs the same.
        EventMain.NE_ACC_ON.addNotify(syncTask, 1);

        // Schedule time sync
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        // Both types need at least two ints. Any other type sends nothing.
        if (type == 0) {
            // Only intValues[0] and intValues[1] are read, so any further elements are ignored.
            ToolkitDev.writeMcu(
                    227, 0xc6,
                    2,
                    intValues[0],
                    intValues[1]
            );
        } else if (type == 1) {
            // Type 1 differs from type 0 only in its command byte, 0xC8 instead of 0xC6.
            ToolkitDev.writeMcu(
                    227, 0xc8,
                    2,
                    intValues[0],
                    intValues[1]
            );
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Byte 0 is the command, and fields are read from byte 2 on. Each branch checks that its
        // highest index is within the array before reading, and a short frame is dropped with no
        // state change.
        if (!hasBytes(data, offset, 1)) {
            // One readable byte is needed even for the command byte, and a null array also returns
            // here.
            return;
        }
        // The command byte stays signed, but every value compared below is under 0x80, so each
        // comparison matches the raw byte directly.
        byte cmd = data[offset];

        // Each branch asks for one byte past the highest index it reads; this one reads up to byte
        // 7, so it needs 8.
        if (cmd == 0x27) {
            // Climate frame
            if (!hasBytes(data, offset, 8)) {
                return;
            }
            // Byte 2 packs seven single-bit flags for slots 10 to 16; bit 3 is not read.
            CanbusFactory.updateSlot(10, (data[offset + 2] >> 7) & 0x01);
            CanbusFactory.updateSlot(11, (data[offset + 2] >> 6) & 0x01);
            CanbusFactory.updateSlot(12, (data[offset + 2] >> 5) & 0x01);
            CanbusFactory.updateSlot(13, (data[offset + 2] >> 4) & 0x01);
            CanbusFactory.updateSlot(14, (data[offset + 2] >> 2) & 0x01);
            CanbusFactory.updateSlot(15, (data[offset + 2] >> 1) & 0x01);
            CanbusFactory.updateSlot(16, (data[offset + 2] >> 0) & 0x01);
            CanbusFactory.updateSlot(18, (data[offset + 3] >> 7) & 0x01);
            CanbusFactory.updateSlot(19, (data[offset + 3] >> 6) & 0x01);
            CanbusFactory.updateSlot(20, (data[offset + 3] >> 5) & 0x01);
            // Slots 20 and 49 both read bit 5 of byte 3.
            CanbusFactory.updateSlot(49, (data[offset + 3] >> 5) & 0x01);
            // Slot 21 takes the low nibble of byte 3, so it holds 0 to 15, and bit 4 of that byte
            // is not read.
            CanbusFactory.updateSlot(21, (data[offset + 3] >> 0) & 0x0f);

            // Masking with 255 turns the signed byte into 0 to 255, which the switches below rely
            // on; without it a raw 0xFF would be -1 and never match case 255.
            int driverTemp = data[offset + 4] & 255;
            int passengerTemp = data[offset + 5] & 255;
            // The property swaps the driver and passenger bytes before the special values are
            // mapped.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                driverTemp = data[offset + 5] & 255;
                passengerTemp = data[offset + 4] & 255;
            }
            // Raw 0 is stored as -2, 127 as -1 and 255 as -3. Every other value is stored
            // unchanged.
            switch (driverTemp) {
                case 0:
                    CanbusFactory.updateSlot(27, -2);
                    break;
                case 127:
                    CanbusFactory.updateSlot(27, -1);
                    break;
                case 255:
                    CanbusFactory.updateSlot(27, -3);
                    break;
                default:
                    CanbusFactory.updateSlot(27, driverTemp);
                    break;
            }
            switch (passengerTemp) {
                case 0:
                    CanbusFactory.updateSlot(28, -2);
                    break;
                case 127:
                    CanbusFactory.updateSlot(28, -1);
                    break;
                case 255:
                    CanbusFactory.updateSlot(28, -3);
                    break;
                default:
                    CanbusFactory.updateSlot(28, passengerTemp);
                    break;
            }

            // Bits 7 to 3 of byte 6 feed five flag slots whose numbers do not follow bit order;
            // bits 2 to 0 are not read.
            CanbusFactory.updateSlot(54, (data[offset + 6] >> 7) & 0x01);
            CanbusFactory.updateSlot(52, (data[offset + 6] >> 6) & 0x01);
            CanbusFactory.updateSlot(74, (data[offset + 6] >> 5) & 0x01);
            CanbusFactory.updateSlot(33, (data[offset + 6] >> 4) & 0x01);
            CanbusFactory.updateSlot(37, (data[offset + 6] >> 3) & 0x01);
            // Byte 7 is split into two nibbles, so 0x35 stores 3 in slot 29 and 5 in slot 30.
            CanbusFactory.updateSlot(29, (data[offset + 7] >> 4) & 0x0f);
            CanbusFactory.updateSlot(30, (data[offset + 7] >> 0) & 0x0f);

        } else if (cmd == 0x20) {
            if (!hasBytes(data, offset, 4)) {
                return;
            }
            // Byte 2 is the key code and byte 3 the event, 1 for a press and 0 for a release. Any
            // other event value changes only state and, on a match, matchIndex.
            state = data[offset + 2] & 255;

            // Find the table row for this code
            int index = 0;
            // Linear search of the first column that stops at the first match, so if a code
            // appeared twice the earlier row would win.
            while (true) {
                if (index >= idTable.length) {
                    break;
                }
                if (state != idTable[index][0]) {
                    index++;
                } else {
                    if (state != 0) {
                        // Remembers the row pressed last, so the release (event 0) sends that
                        // row's command even if the release frame carries another code.
                        matchIndex = index;
                    }
                    break;
                }
            }

            int eventType = data[offset + 3] & 255;
            if (eventType == 1) {
                if (index < idTable.length) {
                    // Codes that are not in the table leave the index equal to the table length,
                    // so no press is sent. For example, code 33 matches row 7 and sends (40, 0) on
                    // press, then (40, 1) on release.
                    HandlerAnalysis.keyEvent(idTable[index][1], 0);
                }
            } else if (eventType == 0) {
                if (matchIndex < idTable.length && matchIndex != 255) {
                    // The release sends the second column of the remembered row with state 1; for
                    // example code 6 matches row 5 and releases command 18.
                    HandlerAnalysis.keyEvent(idTable[matchIndex][1], 1);
                }
                // 255 marks that no press is outstanding, so a repeated release sends nothing.
                matchIndex = 255;
            }

        } else if (cmd == 0x30) {
            // The length check keeps the string's byte count from going negative. A length of 10
            // yields a name from 8 bytes, decoded with the platform default charset.
            if (length < 2 || !hasBytes(data, offset, length)) {
                return;
            }
            String modelName = new String(data, offset + 2, length - 2);
            // The decoded text is passed on as received, including any trailing padding bytes the
            // frame carries.
            HandlerCanbus.canbusVer(modelName);

        } else if (cmd == 0x22) {
            if (!hasBytes(data, offset, 6)) {
                return;
            }
            // The rear bytes 2 to 5 go through encodeDirection one by one. Unlike the 0x23 frame,
            // no previous values are kept and nothing is scheduled.
            HandlerMain.radarRl(CommandPackets.encodeDirection(data[offset + 2] & 255));
            HandlerMain.radarRml(CommandPackets.encodeDirection(data[offset + 3] & 255));
            HandlerMain.radarRmr(CommandPackets.encodeDirection(data[offset + 4] & 255));
            HandlerMain.radarRr(CommandPackets.encodeDirection(data[offset + 5] & 255));

        } else if (cmd == 0x23) {
            if (!hasBytes(data, offset, 6)) {
                return;
            }
            // The front levels are kept as unsigned ints so they compare directly with the values
            // stored in CommandPackets from the previous frame.
            int radarFl = data[offset + 2] & 255;
            int radarFml = data[offset + 3] & 255;
            int radarFmr = data[offset + 4] & 255;
            int radarFr = data[offset + 5] & 255;

            // The comparison uses the levels stored from the previous frame, so the stores below
            // must stay after it. All four zero turns the link off. Any change turns it on and
            // restarts the countdown at 4, but only while DataMain.sHostBackcar is 0.
            if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                HandlerMain.radar(0);
            } else if (CommandPackets.RadarFl != radarFl || CommandPackets.RadarFml != radarFml
                    || CommandPackets.RadarFmr != radarFmr || CommandPackets.RadarFr != radarFr) {
                if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.schedule(CommandPackets.countdownTask);
                }
            }

            // These values are stored even when busy blocked the activation, so that change is not
            // seen again on the next frame.
            CommandPackets.RadarFl = radarFl;
            CommandPackets.RadarFml = radarFml;
            CommandPackets.RadarFmr = radarFmr;
            CommandPackets.RadarFr = radarFr;
            // The encoded levels re-read the frame bytes rather than the local ints, and both give
            // the same 0 to 255 values.
            HandlerMain.radarFl(CommandPackets.encodeDirection(data[offset + 2] & 255));
            HandlerMain.radarFml(CommandPackets.encodeDirection(data[offset + 3] & 255));
            HandlerMain.radarFmr(CommandPackets.encodeDirection(data[offset + 4] & 255));
            HandlerMain.radarFr(CommandPackets.encodeDirection(data[offset + 5] & 255));

        } else if (cmd == 0x29) {
            if (!hasBytes(data, offset, 4)) {
                return;
            }
            // Bytes 2 and 3 are passed unsigned, 0 to 255, together with the fixed arguments false
            // and 7800.
            HandlerCanbus.HandguijNew(
                    data[offset + 2] & 255,
                    data[offset + 3] & 255,
                    false,
                    7800
            );

        } else if (cmd == 0x35) {
            // This branch reads up to byte 13, so it needs 14 bytes.
            if (!hasBytes(data, offset, 14)) {
                return;
            }
            // The default property value 0 sends bits 5 and 4 of byte 2 to updateLightTimers, and
            // any other value sends the same bits to applyLightStates; the third argument is 0 in
            // both.
            if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                CommandPackets.updateLightTimers((data[offset + 2] >> 5) & 0x01, (data[offset + 2] >> 4) & 0x01, 0);
            } else {
                CommandPackets.applyLightStates((data[offset + 2] >> 5) & 0x01, (data[offset + 2] >> 4) & 0x01, 0);
            }
            // 16-bit big-endian value from bytes 4 and 5. For example, 0x01 0x2C gives 300.
            CanbusFactory.updateSlot(121, ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0xFF));
            // 24-bit big-endian value from bytes 9 to 11.
            CanbusFactory.updateSlot(122, ((data[offset + 9] << 16) & 0xFF0000) | ((data[offset + 10] << 8) & 0xFF00) | (data[offset + 11] & 0xFF));
            // Byte 12 is stored whole as 0 to 255. Bytes 3, 6 and 7 of this frame are not read.
            CanbusFactory.updateSlot(123, data[offset + 12] & 0xFF);
            CanbusFactory.updateSlot(124, (data[offset + 13] >> 7) & 0x01);
            CanbusFactory.updateSlot(125, (data[offset + 13] >> 6) & 0x01);
            int outsideTemp = data[offset + 8] & 0xFF;
            // The unit is read on every frame, so a change takes effect from the next 0x35 frame.
            int tempUnit = SystemProperties.getInt("persist.fyt.temperature", 0);
            // A raw value of 0 means no reading, so the value is marked unavailable rather than
            // converted.
            if (outsideTemp == 0) {
                HandlerMain.tempOut(0);
            } else {
                // Addition binds tighter than the bitwise OR, so the flag is set on the sum. For a
                // raw value of 80, unit 1 gives 80*9+600 = 1320 with bit 0x10000000 set, and any
                // other unit gives 80*5+600 = 1000.
                HandlerMain.tempOut(tempUnit == 1
                        ? (outsideTemp * 9 + 600 | 0x10000000)
                        : outsideTemp * 5 + 600);
            }

        } else if (cmd == 0x36) {
            if (!hasBytes(data, offset, 7)) {
                return;
            }
            // Slot 126 is a 16-bit big-endian value from bytes 2 and 3, so 0x12 0x34 gives 4660.
            CanbusFactory.updateSlot(126, ((data[offset + 2] << 8) & 0xFF00) | (data[offset + 3] & 0xFF));
            // These three slots take the byte as signed, so raw values above 127 arrive as
            // negative numbers.
            CanbusFactory.updateSlot(127, data[offset + 4]);
            CanbusFactory.updateSlot(128, data[offset + 5]);
            CanbusFactory.updateSlot(129, data[offset + 6]);

        } else if (cmd == 0x24) {
            if (!hasBytes(data, offset, 3)) {
                return;
            }
            // Sign extension from >> fills only bits above the one kept by & 0x01, so this signed
            // byte gives the same flags an unsigned one would.
            byte lights = data[offset + 2];
            // A reverseFlag of 1 swaps which of bits 7 and 6 feeds slots 1 and 2.
            if (CanBusState.reverseFlag == 1) {
                CanbusFactory.updateSlot(1, (lights >> 7) & 0x01);
                CanbusFactory.updateSlot(2, (lights >> 6) & 0x01);
            } else {
                CanbusFactory.updateSlot(1, (lights >> 6) & 0x01);
                CanbusFactory.updateSlot(2, (lights >> 7) & 0x01);
            }
            CanbusFactory.updateSlot(4, (lights >> 5) & 0x01);
            CanbusFactory.updateSlot(3, (lights >> 4) & 0x01);
            CanbusFactory.updateSlot(5, (lights >> 3) & 0x01);
            // Bits 1 and 0 of this byte are not read.
            CanbusFactory.updateSlot(0, (lights >> 2) & 0x01);

        } else if (cmd == 0x38) {
            if (!hasBytes(data, offset, 8)) {
                return;
            }
            CanbusFactory.updateSlot(98, (data[offset + 2] >> 0) & 0x01);
            // Fields are 1 or 2 bits wide, as the masks show. Bytes 6 and 7 are taken whole.
            CanbusFactory.updateSlot(99, (data[offset + 2] >> 1) & 0x01);
            CanbusFactory.updateSlot(100, (data[offset + 2] >> 2) & 0x03);
            CanbusFactory.updateSlot(101, (data[offset + 2] >> 4) & 0x03);
            CanbusFactory.updateSlot(102, (data[offset + 2] >> 6) & 0x03);
            CanbusFactory.updateSlot(103, (data[offset + 3] >> 0) & 0x03);
            CanbusFactory.updateSlot(104, (data[offset + 3] >> 3) & 0x01);
            CanbusFactory.updateSlot(105, (data[offset + 4] >> 0) & 0x01);
            CanbusFactory.updateSlot(106, (data[offset + 4] >> 1) & 0x03);
            CanbusFactory.updateSlot(107, (data[offset + 4] >> 3) & 0x01);
            CanbusFactory.updateSlot(108, (data[offset + 4] >> 4) & 0x01);
            CanbusFactory.updateSlot(109, (data[offset + 4] >> 5) & 0x03);
            CanbusFactory.updateSlot(110, (data[offset + 4] >> 7) & 0x01);
            CanbusFactory.updateSlot(111, (data[offset + 5] >> 0) & 0x01);
            CanbusFactory.updateSlot(112, (data[offset + 5] >> 1) & 0x01);
            CanbusFactory.updateSlot(113, (data[offset + 5] >> 2) & 0x01);
            CanbusFactory.updateSlot(114, (data[offset + 5] >> 3) & 0x01);
            CanbusFactory.updateSlot(115, (data[offset + 5] >> 4) & 0x01);
            CanbusFactory.updateSlot(116, 3 & (data[offset + 5] >> 5));
            CanbusFactory.updateSlot(117, (data[offset + 5] >> 7) & 0x01);
            // With a shift of 0, the & 0xFF only turns the signed byte into 0 to 255.
            CanbusFactory.updateSlot(118, (data[offset + 6] >> 0) & 0xFF);
            CanbusFactory.updateSlot(119, (data[offset + 7] >> 0) & 0xFF);

        } else if (cmd == 0x39) {
            // OnStar state: open the OnStar screen when it becomes active
            if (!hasBytes(data, offset, 3)) {
                return;
            }
            // Slot 120 is updated on every frame, even when the state is unchanged and nothing
            // else happens.
            CanbusFactory.updateSlot(120, data[offset + 2] & 0xFF);
            // Only a change of state acts. A nonzero state opens the OnStar screen unless it is
            // already on top. A return to 0 while that screen is on top and was opened here sends
            // command 6 as a press and then a release.
            if (onstarState != data[offset + 2]) {
                // The signed byte is stored here and the comparison above also uses the signed
                // byte, so a value above 127 still compares consistently, though it differs from
                // the masked value in slot 120.
                onstarState = data[offset + 2];
                if (onstarState != 0) {
                    // launchOnstarActivity repeats this top-activity check, so onstarPending is
                    // set whenever this check saw a different activity on top.
                    if (!"com.valdetra.carinfo.rzc.sanlin.LZGmAllOnstar".equals(getTopActivityClass())) {
                        launchOnstarActivity();
                        onstarPending = true;
                    }
                } else if ("com.valdetra.carinfo.rzc.sanlin.LZGmAllOnstar".equals(getTopActivityClass()) && onstarPending) {
                    HandlerAnalysis.keyEvent(6, 0);
                    HandlerAnalysis.keyEvent(6, 1);
                }
            }
        }
    }

    /**
     * Returns false for a null array, a negative offset or count, or a range that runs past the
     * end.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return data != null && offset >= 0 && count >= 0 && offset + count <= data.length;
    }

    @Override
    public void onRelease() {
        // Undoes every registration made in onInit and also stops a tickTask that is still
        // running.
        EventMain.NE_ACC_ON.removeNotify(syncTask);
        CanbusKeys.cancel(tickTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);

        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(refreshTask);
        EventMain.NE_PLAY_TIME.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
    }

    /**
     * Get currently active top activity class name.
     */
    public String getTopActivityClass() {
        ActivityManager am = ObjApp.getActivityManager();
        // Only the first task's top activity is used. The result is null when there are no tasks
        // or the lookup throws, and null never matches the class names compared against it.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
        if (tasks != null && tasks.size() > 0) {
            try {
                // topActivity can be null; getClassName then throws a NullPointerException, which
                // the catch turns into a null result.
                ComponentName cn = tasks.get(0).topActivity;
                return cn.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Launch OnStar activity unless it is already on top.
     */
    public final void launchOnstarActivity() {
        if (!"com.valdetra.carinfo.rzc.sanlin.LZGmAllOnstar".equals(getTopActivityClass())) {
            // The intent names its component explicitly, so only that one activity class in that
            // package can be started.
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus",
                    "com.valdetra.carinfo.rzc.sanlin.LZGmAllOnstar");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed when starting an
            // activity from the application context.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    @Override
    public void register(IModuleCallback request, int key, int param) {
        // Keys outside 0 to 129 get no reply.
        if (key >= 0 && key < 130) {
            // The reply is the slot's current value in CanBusState.slotValues, read at the moment
            // of registration.
            ModuleCallbackList.update(
                    request,
                    key,
                    CanBusState.slotValues[key]
            );
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] args, float[] mat, String[] texts) {
        // Always null; this module answers no state queries.
        return null;
    }
}
