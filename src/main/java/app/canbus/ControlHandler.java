/*
 * Translates frames from a vehicle bus into parameter updates, key events, radar distances and a
 * display name, and sends commands and periodic status back through ToolkitDev.writeMcu.
 * parseFrame dispatches on the first byte of each frame and checks with hasFrameBytes that the
 * frame and array hold enough bytes. It then unpacks bit fields and bytes into numbered
 * CanbusFactory parameters or into HandlerMain and CanbusKeys calls. onInit registers the Runnable
 * fields with ACC-on, timer and CanbusFactory queues, adding the timer-driven tasks only when
 * CanBusState.lockState is 10 or 11, and onRelease removes each of those registrations. Key
 * handling keeps state across frames in matchIndex, lastState and active so that a release frame
 * can be paired with an earlier press.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;

import module.main.EventMain;
import module.canbus.HandlerCanbus;
import android.os.SystemProperties;
import android.text.format.Time;

import module.bt.DataBt;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import util.log.LogType;

public class ControlHandler extends BaseModule {
    /**
     * Each row maps an incoming key code (column 0) to the key code handed to CanbusKeys.sendKey
     * (column 1). The lookup in parseFrame scans rows in order and stops at the first match.
     * Several incoming codes share one output; for example 134 and 140 both give 1.
     */
    public int[][] codeTable = {
            {1, 7},
            {2, 8},
            {6, 12},
            {7, 2},
            {9, 18},
            {10, 26},
            {11, 3},
            {12, 4},
            {18, 13},
            {128, 25},
            {129, 5},
            {130, 6},
            {131, 54},
            {132, 21},
            {133, 3},
            {134, 1},
            {135, 12},
            {136, 25},
            {137, 18},
            {138, 4},
            {139, 55},
            {140, 1},
            {141, 63}
    };
    /**
     * Set by state 2 of key 128 and read by its later state 0, which decides whether that 0 sends
     * a key.
     */
    public boolean active = false;
    /**
     * Previous raw signed state byte of key 128; a frame repeating the same state is ignored.
     */
    public int lastState = 0;
    /**
     * Runs of countdownTask left before it sends; at 0 it sends on every run.
     */
    public int countdown = 0;
    /**
     * Decrements countdown toward 0 and sends the time frame whenever it reaches or stays at 0, so
     * once at 0 it sends on each run. After resetTask sets 4, the runs go 3, 2, 1, 0 and only the
     * fourth sends.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                countdown--;
            }

            if (countdown == 0) {
                CommandPackets.sendTimeFrame();
            }
        }
    };
    /**
     * Sends the capped level packet at once and restarts the countdown at 4, which holds back
     * countdownTask's time frame for three more runs.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            countdown = 4;
            CommandPackets.sendCappedLevelB();
        }
    };
    /**
     * Remaining runs of repeatTask; 5 is the resting value it returns to.
     */
    public int retryCount = 0;
    /**
     * Registered for ACC-on in onInit: starts repeatTask and arms it with 5 runs.
     */
    public Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.startTask(repeatTask);
            retryCount = 5;
        }
    };
    /**
     * Starting from 5, the runs that leave counts 4, 3, 2 and 1 write the frames, four times in
     * all. The run that reaches 0 stops the task and restores 5 for the next start.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            retryCount--;
            if (retryCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // The second write follows only while DataMain.sAccOn is 1, the same value the
                    // first write just carried.
                    ToolkitDev.writeMcu(227, 144, 2, 127, 0);
                }
            } else {
                CanbusKeys.stopTask(repeatTask);
                retryCount = 5;
            }
        }
    };
    public Runnable timeSyncTask = new Runnable() {
        public Time time;

        @Override
        public void run() {
            // A fresh Time is built on each run, so the current timezone is read again before
            // setToNow.
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            int year = this.time.year;
            // Packs the time into six bytes. The first is the year's low 8 bits. The next holds
            // year bits 8 to 11 in its low nibble and the month in its high nibble. Then come day,
            // hour, minute and second. Time.month counts from 0, hence the +1, so month index 11
            // goes out as 12.
            ToolkitDev.writeMcu(227, -126, 6, (byte) (year & 255), (byte) ((byte) ((year >> 8) & 15) | (byte) ((this.time.month + 1) << 4)), (byte) this.time.monthDay, (byte) this.time.hour, (byte) this.time.minute, (byte) this.time.second);
        }
    };
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            // Lock states 145 and 10 send a last byte of 0, and 146 and 11 send 1; any other state
            // writes nothing.
            switch (CanBusState.lockState) {
                case 145:
                case 10:
                    ToolkitDev.writeMcu(227, -89, 2, 17, 0);
                    break;
                case 146:
                case 11:
                    ToolkitDev.writeMcu(227, -89, 2, 17, 1);
                    break;
            }
        }
    };
    /**
     * Row of codeTable matched by the last key frame with a nonzero code. A release frame (state
     * 0) uses this row, not the current frame's row.
     */
    public int matchIndex;
    /**
     * Unsigned key code of the most recent key frame.
     */
    public int sourceCode = 0;

    @Override
    public void cmd(int flag, int[] values, float[] floats, String[] strings) {
        switch (flag) {
            case 0:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 167, 2, values[0], values[1]);
                    return;
                }
                return;
            case 1:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 169, 2, values[0], values[1]);
                    return;
                }
                return;
            case 2:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 144, 2, values[0], values[1]);
                    return;
                }
                return;
            case 1029:
                if (values == null || values.length < 3) {
                    return;
                }
                // Scales the touch to a 1024 by 1000 grid, truncating by integer division; for
                // example a touch at x 640 on a 1280-wide screen gives 512.
                int x = (values[1] * 1024) / ObjApp.getWidth();
                int y = (values[2] * 1000) / ObjApp.getHeight();
                ObjApp.getMsgView().log(LogType.CANBUS, "touch_x = " + x + "touch_y ==" + y + "ObjApp.getHeight()" + ObjApp.getHeight());
                if (hasLength(values, 2)) {
                    if (values[0] == 0) {
                        // Each coordinate goes out as high byte then low byte, so 512 becomes 2,
                        // 0. A values[0] of 0 sends a leading 1, values[0] of 1 sends 0, and any
                        // other value sends nothing.
                        ToolkitDev.writeMcu(227, 168, 6, 1, (x >> 8) & 255, x & 255, (y >> 8) & 255, y & 255, 0);
                        return;
                    } else if (values[0] == 1) {
                        ToolkitDev.writeMcu(227, 168, 6, 0, (x >> 8) & 255, x & 255, (y >> 8) & 255, y & 255, 0);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onInit() {
        // sendTask is tied to ACC-on events, while the time and status tasks go on the queue for
        // every lock state.
        EventMain.NE_ACC_ON.addNotify(this.sendTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        CanbusFactory.addToQueueJ(this.statusTask);
        // Only lock states 10 and 11 get the timer-driven resetTask and the countdownTask, and
        // they select control mode 0; all other states use mode 1.
        if (CanBusState.lockState == 10 || CanBusState.lockState == 11) {
            EqChannels.timerD.addNotify(this.resetTask, 1);
            EqChannels.timerE.addNotify(this.resetTask, 1);
            CanbusFactory.addToQueueJ(this.countdownTask);
            this.settings.controlMode = 0;
        } else {
            this.settings.controlMode = 1;
        }
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.firstSwitch = 1;
        this.settings.secondSwitch = 1;
        this.settings.thirdSwitch = 1;
        this.settings.fourthSwitch = 0;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0..147 are answered; 147 is the highest param this handler sets.
        if (updateCode >= 0 && updateCode < 148) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Every branch needs at least the frame's type byte; shorter frames or offsets outside the
        // array are dropped.
        if (!hasFrameBytes(data, offset, length, 1)) {
            return;
        }
        // Dispatch is on the signed first byte; all handled types are below 128, so the signed and
        // unsigned values agree.
        switch (data[offset]) {
            case 17:
                if (!hasFrameBytes(data, offset, length, 10)) {
                    return;
                }
                int hour = data[offset + 2] & 255;
                int minute = data[offset + 3] & 255;
                int second = data[offset + 4] & 255;
                int day = data[offset + 5] & 255;
                int month = data[offset + 6] & 255;
                // The byte held in hour is split into flags: bit 7 goes to param 63, bit 6 to 11,
                // bits 4 and 5 together to 12, bit 3 to 13, bit 2 to 14 and bit 1 to 16.
                CanbusFactory.sendParam(63, (hour >> 7) & 1);
                CanbusFactory.sendParam(11, (hour >> 6) & 1);
                CanbusFactory.sendParam(12, (hour >> 4) & 3);
                CanbusFactory.sendParam(13, (hour >> 3) & 1);
                CanbusFactory.sendParam(14, (hour >> 2) & 1);
                CanbusFactory.sendParam(16, (hour >> 1) & 1);
                int centerVent = 0;
                int leftVent = 0;
                int rightVent = 0;
                // minute selects which of params 18, 19 and 20 are set. A value of 1 gives 19, 2
                // gives 19 and 20, 3 gives 20, 4 gives 18 and 20, and 5 gives 18; anything else
                // clears all three.
                switch (minute & 255) {
                    case 1:
                        centerVent = 1;
                        break;
                    case 2:
                        centerVent = 1;
                        rightVent = 1;
                        break;
                    case 3:
                        rightVent = 1;
                        break;
                    case 4:
                        leftVent = 1;
                        rightVent = 1;
                        break;
                    case 5:
                        leftVent = 1;
                        break;
                }
                CanbusFactory.sendParam(18, leftVent);
                CanbusFactory.sendParam(19, centerVent);
                CanbusFactory.sendParam(20, rightVent);
                // Only the low nibble of second is used.
                CanbusFactory.sendParam(21, second & 15);
                // When the persisted property is true, bytes 5 and 6 trade places, so byte 6 feeds
                // param 27 and byte 5 feeds param 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    day = data[offset + 6] & 255;
                    month = data[offset + 5] & 255;
                }
                // Encoding for params 27 and 28: 0 sends -2, 30 sends -3, 1 to 29 send the value
                // plus 34 (10 gives 44), and 31 to 255 send -1.
                if (day != 0) {
                    switch (day) {
                        case 30:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            if (day <= 0 || day >= 30) {
                                CanbusFactory.sendParam(27, -1);
                                break;
                            } else {
                                CanbusFactory.sendParam(27, (day & 255) + 34);
                                break;
                            }
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (month != 0) {
                    switch (month) {
                        case 30:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            if (month <= 0 || month >= 30) {
                                CanbusFactory.sendParam(28, -1);
                                break;
                            } else {
                                CanbusFactory.sendParam(28, (month & 255) + 34);
                                break;
                            }
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // Bytes 8 and 9 are split into high and low nibbles; the & 15 after the shift
                // discards the sign bits a negative byte would carry.
                CanbusFactory.sendParam(29, new int[]{(data[offset + 8] >> 4) & 15});
                CanbusFactory.sendParam(30, (data[offset + 8] >> 0) & 15);
                CanbusFactory.sendParam(31, new int[]{(data[offset + 9] >> 4) & 15});
                CanbusFactory.sendParam(32, (data[offset + 9] >> 0) & 15);
                TypeTemperture.temperture5(data[offset + 7]);
                return;
            case 33: {
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                // If the code is absent, the loop leaves index at codeTable.length and keeps
                // matchIndex from an earlier frame.
                sourceCode = keyCode & 255;
                // Look up the incoming key code in codeTable
                int index = 0;
                while (index < codeTable.length) {
                    if (sourceCode == codeTable[index][0]) {
                        if (sourceCode != 0) {
                            matchIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Codes 9 and 10 act only on state 1 and send a press and release pair back to
                // back, with the key chosen from DataBt.sPhoneState. Code 9 sends 18 when that
                // state is 4, else 13. Code 10 sends 26 when it is 3, 4 or 5, else 12.
                if (sourceCode == 9) {
                    if ((keyState & 255) == 1) {
                        if (DataBt.sPhoneState != 4) {
                            CanbusKeys.sendKey(13, 0);
                            CanbusKeys.sendKey(13, 1);
                        } else {
                            CanbusKeys.sendKey(18, 0);
                            CanbusKeys.sendKey(18, 1);
                        }
                    }
                } else if (sourceCode == 10) {
                    if ((keyState & 255) == 1) {
                        int phoneState = DataBt.sPhoneState;
                        if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        } else {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                        }
                    }
                } else if (sourceCode == 128) {
                    // This compares the raw signed state with the previous one, so only changes
                    // are acted on. State 1 clears active. State 2 sends key 25 and sets active. A
                    // later 0 sends key 25 or 12, depending on sBlackScreen, only if no 2 came since
                    // the 1; after a 2 the 0 just clears active.
                    if (lastState != keyState) {
                        lastState = keyState;
                        if (keyState == 1) {
                            active = false;
                        } else if (keyState == 2) {
                            active = true;
                            CanbusKeys.sendKey(25, 0);
                            CanbusKeys.sendKey(25, 1);
                        } else if (keyState == 0) {
                            if (!active) {
                                if (DataMain.sBlackScreen == 1) {
                                    CanbusKeys.sendKey(25, 0);
                                    CanbusKeys.sendKey(25, 1);
                                } else {
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                }
                            } else {
                                active = false;
                            }
                        }
                    }
                } else if ((keyState & 255) != 0) {
                    if (index < codeTable.length) {
                        CanbusKeys.sendKey(codeTable[index][1], 0);
                    }
                } else if (index <= codeTable.length) {
                    CanbusKeys.sendKey(codeTable[matchIndex][1], 1);
                }
                return;
            }
            case 34:
                if (!hasFrameBytes(data, offset, length, 6)) {
                    return;
                }
                // Bytes 2 to 5 are four rear distances, each read unsigned and converted by
                // CarGetRadarDistance.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
                return;
            case 35: {
                if (!hasFrameBytes(data, offset, length, 6)) {
                    return;
                }
                int firstValue = data[offset + 2] & 255;
                int secondValue = data[offset + 3] & 255;
                int thirdValue = data[offset + 4] & 255;
                int fourthValue = data[offset + 5] & 255;
                // All four front bytes at 0 turn the radar view off. Otherwise, if any byte
                // differs from the last frame and DataMain.sHostBackcar is 0, the view is raised,
                // radarnum is set to 4 and the alert task is started. Unchanged values leave the
                // view as it is.
                if (firstValue == 0 && secondValue == 0 && thirdValue == 0 && fourthValue == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != firstValue || CommandPackets.RadarFml != secondValue
                        || CommandPackets.RadarFmr != thirdValue || CommandPackets.RadarFr != fourthValue)
                        && DataMain.sHostBackcar == 0) {
                    // Values changed: raise the warning and start the alert task
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.startTask(CommandPackets.countdownTask);
                }
                // The new values are stored only after the comparison, so the next frame is
                // compared against this one.
                CommandPackets.RadarFl = firstValue;
                CommandPackets.RadarFml = secondValue;
                CommandPackets.RadarFmr = thirdValue;
                CommandPackets.RadarFr = fourthValue;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
                return;
            }
            case 40:
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                int sp1 = data[offset + 2] & 255;
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (sp1 >> 6) & 1);
                    CanbusFactory.sendParam(2, (sp1 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (sp1 >> 7) & 1);
                    CanbusFactory.sendParam(2, (sp1 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (sp1 >> 4) & 1);
                CanbusFactory.sendParam(4, (sp1 >> 5) & 1);
                CanbusFactory.sendParam(5, (sp1 >> 3) & 1);
                // Bit 2 of byte 3 turns the radar view on or off.
                if (((data[offset + 3] >> 2) & 1) == 1) {
                    HandlerMain.radar(1);
                    return;
                } else {
                    HandlerMain.radar(0);
                    return;
                }
            case 48:
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                // Byte 3 is passed before byte 2.
                HandlerCanbus.HandguijNew(data[offset + 3], data[offset + 2], false, 12000);
                return;
            case 56:
                if (!hasFrameBytes(data, offset, length, 10)) {
                    return;
                }
                // A byte of 255 leaves its param unchanged. Bytes 2 to 5 feed params 102 to 105,
                // and bytes 6 to 9 feed params 98 to 101.
                if ((data[offset + 2] & 255) != 255) {
                    CanbusFactory.sendParam(102, data[offset + 2] & 255);
                }
                if ((data[offset + 3] & 255) != 255) {
                    CanbusFactory.sendParam(103, data[offset + 3] & 255);
                }
                if ((data[offset + 4] & 255) != 255) {
                    CanbusFactory.sendParam(104, data[offset + 4] & 255);
                }
                if ((data[offset + 5] & 255) != 255) {
                    CanbusFactory.sendParam(105, data[offset + 5] & 255);
                }
                if ((data[offset + 6] & 255) != 255) {
                    CanbusFactory.sendParam(98, data[offset + 6] & 255);
                }
                if ((data[offset + 7] & 255) != 255) {
                    CanbusFactory.sendParam(99, data[offset + 7] & 255);
                }
                if ((data[offset + 8] & 255) != 255) {
                    CanbusFactory.sendParam(100, data[offset + 8] & 255);
                }
                if ((data[offset + 9] & 255) != 255) {
                    CanbusFactory.sendParam(101, data[offset + 9] & 255);
                    return;
                }
                return;
            case 57:
                if (!hasFrameBytes(data, offset, length, 6)) {
                    return;
                }
                CanbusFactory.sendParam(106, data[offset + 2] & 255);
                CanbusFactory.sendParam(107, data[offset + 3] & 255);
                CanbusFactory.sendParam(108, data[offset + 4] & 255);
                CanbusFactory.sendParam(109, data[offset + 5] & 255);
                return;
            case 64:
                if (!hasFrameBytes(data, offset, length, 20)) {
                    return;
                }
                // Bytes 2 to 17 map one-to-one onto params 110 to 125, bits 7 down to 3 of byte 18
                // onto 126 to 130, and byte 19 onto 131; this needs all 20 bytes checked above.
                CanbusFactory.sendParam(110, data[offset + 2] & 255);
                CanbusFactory.sendParam(111, data[offset + 3] & 255);
                CanbusFactory.sendParam(112, data[offset + 4] & 255);
                CanbusFactory.sendParam(113, data[offset + 5] & 255);
                CanbusFactory.sendParam(114, data[offset + 6] & 255);
                CanbusFactory.sendParam(115, data[offset + 7] & 255);
                CanbusFactory.sendParam(116, data[offset + 8] & 255);
                CanbusFactory.sendParam(117, data[offset + 9] & 255);
                CanbusFactory.sendParam(118, data[offset + 10] & 255);
                CanbusFactory.sendParam(119, data[offset + 11] & 255);
                CanbusFactory.sendParam(120, data[offset + 12] & 255);
                CanbusFactory.sendParam(121, data[offset + 13] & 255);
                CanbusFactory.sendParam(122, data[offset + 14] & 255);
                CanbusFactory.sendParam(123, data[offset + 15] & 255);
                CanbusFactory.sendParam(124, data[offset + 16] & 255);
                CanbusFactory.sendParam(125, data[offset + 17] & 255);
                CanbusFactory.sendParam(126, new int[]{(data[offset + 18] >> 7) & 1});
                CanbusFactory.sendParam(127, (data[offset + 18] >> 6) & 1);
                CanbusFactory.sendParam(128, (data[offset + 18] >> 5) & 1);
                CanbusFactory.sendParam(129, (data[offset + 18] >> 4) & 1);
                CanbusFactory.sendParam(130, (data[offset + 18] >> 3) & 1);
                CanbusFactory.sendParam(131, data[offset + 19] & 255);
                return;
            case 66:
                if (!hasFrameBytes(data, offset, length, 17)) {
                    return;
                }
                CanbusFactory.sendParam(132, data[offset + 2] & 255);
                // Params 133 and 143 are 16-bit big-endian values. Masking with 65280 after the
                // shift drops the sign extension of a negative high byte, so bytes 1, 44 give 300
                // and bytes 255, 255 give 65535.
                CanbusFactory.sendParam(133, ((data[offset + 3] << 8) & 65280) | (data[offset + 4] & 255));
                CanbusFactory.sendParam(134, data[offset + 5] & 255);
                CanbusFactory.sendParam(135, data[offset + 6] & 255);
                CanbusFactory.sendParam(136, data[offset + 7] & 255);
                CanbusFactory.sendParam(137, data[offset + 8] & 255);
                CanbusFactory.sendParam(138, data[offset + 9] & 255);
                CanbusFactory.sendParam(139, data[offset + 10] & 255);
                CanbusFactory.sendParam(140, data[offset + 11] & 255);
                CanbusFactory.sendParam(141, data[offset + 12] & 255);
                CanbusFactory.sendParam(142, data[offset + 13] & 255);
                CanbusFactory.sendParam(143, (data[offset + 15] & 255) | ((data[offset + 14] << 8) & 65280));
                CanbusFactory.sendParam(144, new int[]{(data[offset + 16] >> 7) & 1});
                CanbusFactory.sendParam(145, (data[offset + 16] >> 6) & 1);
                CanbusFactory.sendParam(146, (data[offset + 16] >> 5) & 1);
                CanbusFactory.sendParam(147, (data[offset + 16] >> 4) & 1);
                return;
            case 125:
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                int type = data[offset + 2] & 255;
                if (type == 1) {
                    // Only for type 1, bits 3 and 4 of byte 3 become the two light flags. The
                    // whole byte is also published to widgetSlots under code 1049, with 11 as the
                    // payload's first element.
                    int lowFlag = (data[offset + 3] >> 3) & 1;
                    int highFlag = (data[offset + 3] >> 4) & 1;
                    int state = data[offset + 3] & 255;
                    CommandPackets.applyLightStates(lowFlag, highFlag, 0);
                    int[] payload = {11, state};
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, payload, null, null);
                    return;
                }
                return;
            case 127:
                // Passing length as the count checks that the whole frame lies inside the array; a
                // length of 2 yields an empty name.
                if (length < 2 || !hasFrameBytes(data, offset, length, length)) {
                    return;
                }
                // The bytes after the two header bytes are decoded with the platform default
                // charset.
                String name = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(name);
                return;
            default:
                return;
        }
    }

    /**
     * True when count bytes starting at offset fit inside both the frame length and the array; for
     * example, offset 3 with count 10 needs an array of at least 13.
     */
    private static boolean hasFrameBytes(byte[] data, int offset, int length, int count) {
        return count <= length && offset >= 0 && offset + count <= data.length;
    }

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit, including those made only for lock states 10
        // and 11, and stops repeatTask in case it is still running.
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusFactory.removeFromQueueJ(this.statusTask);
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        EqChannels.timerD.removeNotify(this.resetTask);
        EqChannels.timerE.removeNotify(this.resetTask);
        EventMain.NE_ACC_ON.removeNotify(this.sendTask);
        CanbusKeys.stopTask(this.repeatTask);
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
