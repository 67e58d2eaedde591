/*
 * Turns incoming bus frames into app parameters, key events and climate values, and sends control
 * messages back through MessageSender. parseFrame switches on the first byte of each frame to
 * decode key presses, climate and seat bytes, bit flags and multi-byte counters. sendValues works
 * the other way, packing UI control codes into MCU messages. onInit sets flags from
 * CanBusState.lockState and queues resumeTask, plus dayNightListener for lock states 240 to 243.
 * resumeTask starts the countdown-driven pollTask, and onRelease removes all three tasks. setLevel
 * holds a level in the static sharedLevel and persists it in slot 1 of sourceState.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;

public class NissanInfinitiCanbus extends BaseModule {
    public final int mode = 1;
    /**
     * Number of pollTask runs left. resumeTask and pollTask both set it to 5 when they start or
     * finish a polling round.
     */
    public int countdown = 0;
    /**
     * Row in idMap of the last key whose code was found there. A release uses it to send the same
     * mapped code as the press, and 255 means no key is pending.
     */
    public int matchIndex;
    public int lastCommand = 0;
    public static int lastValue = 255;
    public static int sharedLevel;
    /**
     * Each row pairs an incoming key code from a frame of type 32 (column 0) with the key code
     * sent on (column 1). The lookup is a linear scan that takes the first matching row, so where
     * a code appears twice, the earlier row wins. Rows with -1 are still matched and their -1 is
     * passed to sendKeyCode.
     */
    public int[][] idMap = {
            new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 13},
            new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}, new int[]{10, 1}, new int[]{11, 12},
            new int[]{12, 55}, new int[]{13, 63}, new int[]{14, 3}, new int[]{15, 28}, new int[]{16, 66},
            new int[]{17, 4}, new int[]{18, 27}, new int[]{19, 65}, new int[]{20, 63}, new int[]{21, 7},
            new int[]{22, 8}, new int[]{23, 0}, new int[]{24, 31}, new int[]{25, 30}, new int[]{26, 29},
            new int[]{27, -1}, new int[]{28, -1}, new int[]{29, 74}, new int[]{30, 75}, new int[]{31, 54},
            new int[]{32, -1}, new int[]{33, 21}, new int[]{34, -1}, new int[]{35, 53}, new int[]{36, 40},
            new int[]{37, 41}, new int[]{38, 42}, new int[]{39, 43}, new int[]{40, 44}, new int[]{41, 45},
            new int[]{42, 64}, new int[]{43, 6}, new int[]{44, 5}, new int[]{45, 18}, new int[]{46, 25},
            new int[]{47, 58}, new int[]{48, 49}, new int[]{49, 40}, new int[]{50, 41}, new int[]{51, 42},
            new int[]{52, 43}, new int[]{53, 44}, new int[]{54, 45}, new int[]{55, 46}, new int[]{56, 47},
            new int[]{57, 48}, new int[]{58, 50}, new int[]{59, 51}, new int[]{60, -1}, new int[]{61, 31},
            new int[]{62, 30}, new int[]{63, 38}, new int[]{64, 11}, new int[]{65, 56}, new int[]{66, 56},
            new int[]{67, 55}, new int[]{68, 34}, new int[]{69, 35}, new int[]{70, 32}, new int[]{71, 33},
            new int[]{72, 25}, new int[]{73, 62}, new int[]{74, 1}, new int[]{75, 72}, new int[]{76, 71},
            new int[]{77, -1}, new int[]{78, 1}, new int[]{79, 1}, new int[]{80, 1}, new int[]{81, 13},
            new int[]{82, 53}, new int[]{83, 34}, new int[]{84, 33}, new int[]{85, 35}, new int[]{86, 32}
    };

    public Runnable dayNightListener = new Runnable() {
        @Override
        public void run() {
            // lastValue is static and starts at 255, so the first run sends unless activeSource is
            // 255. After that it sends only when the source changes, and the change is seen by
            // every instance.
            if (lastValue != AppContext.SourceState.activeSource) {
                // The fourth data value is 1 only when the source is 13 and 0 for any other
                // source. For example, a change from source 5 to 13 sends 1, and a change back to
                // 5 sends 0.
                if (AppContext.SourceState.activeSource != 13) {
                      MessageSender.CommandSender.sendMcuData(227, 192, 1, 0);
                } else {
                      MessageSender.CommandSender.sendMcuData(227, 192, 1, 1);
                }
                lastValue = AppContext.SourceState.activeSource;
            }
        }
    };

    public Runnable resumeTask;
    public ServiceHub.TraceLog sourceState;
    public Runnable pollTask;
    {
        // sourceState is built in the instance initializer, so it exists before onInit calls reset
        // and before setLevel or pollTask read slot 1 through getSourceState.
        this.sourceState = new ServiceHub.TraceLog(getClass().getSimpleName(), 32);
        this.countdown = 0;
        this.resumeTask = new Runnable() {
            @Override
            public void run() {
                // countdown is set to 5 after the task is posted, so each resume starts a round of
                // at most four sends.
                CanCommands.BusSender.postTask(pollTask);
                countdown = 5;
            }
        };
        // Tac vu Poll
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                // Counts down before the check: runs that see 4, 3, 2 and 1 send data, and the run
                // that reaches 0 falls through to remove the task.
                countdown--;
                if (countdown > 0) {
                    MessageSender.CommandSender.sendMcuData(227, 129, 1, AppContext.SourceState.accState);
                    if (AppContext.SourceState.accState == 1) {
                        // Sends the stored level again without writing it to the MCU. The value
                        // passed equals the stored one, so setLevel does not store it a second
                        // time.
                        setLevel(getSourceState(NissanInfinitiCanbus.this).loadInt(1, 0), false);
                        // Lock states are paired (224/240, 225/241, 226/242) onto the same second
                        // data value 0, 1 or 2. Other states, including 243, send nothing here.
                        switch (CanBusState.lockState) {
                            case 224:
                            case 240:
                                MessageSender.CommandSender.sendMcuData(227, 198, 3, 14, 0, 0);
                                return;
                            case 225:
                            case 241:
                                MessageSender.CommandSender.sendMcuData(227, 198, 3, 14, 1, 0);
                                return;
                            case 226:
                            case 242:
                                MessageSender.CommandSender.sendMcuData(227, 198, 3, 14, 2, 0);
                                return;
                        }
                    }
                    return;
                }

                // End of the round: the task is removed from the bus sender and the counter is
                // reset to 5 for the next resume.
                CanCommands.BusSender.removeTask(NissanInfinitiCanbus.this.pollTask);
                NissanInfinitiCanbus.this.countdown = 5;
            }
        };
    }
        public int pendingCount = 0;
    @Override 
    public void onInit() {
        // Clears the persisted state object before settings are filled in. Any level stored in
        // slot 1 before this point does not survive the reset.
        this.sourceState.reset();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.type = 1;
        this.settings.flagG = 0;
        this.settings.flagH = 0;
        // Lock state values not listed here leave flagI and flagL at whatever the settings object
        // already held.
        switch (CanBusState.lockState) {
            case 225:
            case 241:
                this.settings.flagI = 1;
                this.settings.flagL = 1;
                break;
            case 224:
            case 226:
                this.settings.flagI = 0;
                this.settings.flagL = 0;
                break;
            case 240:
            case 242:
                this.settings.flagI = 1;
                this.settings.flagL = 0;
                break;
            case 243:
                this.settings.flagI = 1;
                this.settings.flagL = 1;
                break;
        }
        // Only lock states 240 to 243 get the source listener. onRelease removes it from
        // primaryQueue whether or not it was added.
        switch (CanBusState.lockState) {
            case 240:
            case 241:
            case 242:
            case 243:
                AppContext.EventBus.primaryQueue.addTask(this.dayNightListener, 1);
                break;
        }
        // An orientation of 1 is Configuration.ORIENTATION_PORTRAIT. The check comes after the
        // lock-state switch, so in portrait it overrides any flagI value set above.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.flagI = 0;
        }
        AppContext.EventBus.secondaryQueue.addTask(this.resumeTask, 1);
    }

    @Override
    public void sendValues(int controlCode, int[] intValues, float[] floatValues, String[] strValues) {
        // Each case reads a fixed number of entries from intValues, up to five for code 6, so
        // callers must supply at least that many. Codes not listed here, such as 4, are ignored.
        switch (controlCode) {
            case 0:
                MessageSender.CommandSender.sendMcuData(227, 144, 2, intValues[0], intValues[1]);
                break;
            case 1:
                // Entry 239 is not forwarded as it stands. It is routed to setLevel with sendToMcu
                // true, which sends item 24 with the level and also stores it.
                if (intValues[0] == 239) {
                    setLevel(intValues[1], true);
                } else {
                    MessageSender.CommandSender.sendMcuData(227, 198, 3, intValues[0], intValues[1], intValues[2]);
                }
                break;
            case 2:
                MessageSender.CommandSender.sendMcuData(227, 197, 2, intValues[0], intValues[1]);
                break;
            case 3:
                MessageSender.CommandSender.sendMcuData(227, 201, 2, intValues[0], intValues[1]);
                break;
            case 5:
                MessageSender.CommandSender.sendMcuData(227, 202, 1, intValues[0]);
                break;
            case 6:
                MessageSender.CommandSender.sendMcuData(227, 199, 5, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4]);
                break;
            case 7:
                MessageSender.CommandSender.sendMcuData(227, 200, 2, intValues[0], intValues[1]);
                break;
        }
    }
    @Override 
    public void parseFrame(byte[] canData, int offset, int length) {
        // Dispatches on the frame type byte at offset. Payload bytes start at offset + 2, and each
        // case assumes the frame is long enough for the highest index it reads.
        switch (canData[offset]) {
            case 22:
                    // Little-endian 16-bit value from bytes 2 and 3, divided by 16. For example,
                    // bytes 0x40 and 0x01 give 0x0140 = 320, and 320 / 16 = 20 is sent as
                    // parameter 1031.
                    int speed = (canData[offset + 3] << 8 & 65280) | (canData[offset + 2] & 255);
                    CanbusHelper.sendParam(1031, speed / 16);
                break;
            case 32:
                int keyCode = canData[offset + 2] & 255;
                int keyState = canData[offset + 3] & 255;
                this.lastCommand = keyCode;
                // If the scan finds nothing, kMapIdx ends equal to idMap.length. The default
                // branch below uses that to skip unknown codes.
                int kMapIdx = 0;
                while (true) {
                    if (kMapIdx >= idMap.length) {
                        break;
                    }
                    if (this.lastCommand != idMap[kMapIdx][0]) {
                        kMapIdx++;
                    } else {
                        // Code 0 never updates matchIndex. Since 0 is not in column 0 of idMap,
                        // this guard only matters if the table changes.
                        if (this.lastCommand != 0) {
                            this.matchIndex = kMapIdx;
                        }
                        break;
                    }
                }
                switch (this.lastCommand) {
                    case 21:
                        // keyState is used as a repeat count here: key 7 is sent as pressed
                        // keyState times, then once as released. For example, keyState 3 gives
                        // three (7, 0) calls and one (7, 1) call.
                        for (int ik3 = 0; ik3 < (keyState & 255); ik3++) {
                            CanCommands.BusSender.sendKeyCode(7, 0);
                        }
                        CanCommands.BusSender.sendKeyCode(7, 1);
                        break;
                    case 22:
                        for (int ik4 = 0; ik4 < (keyState & 255); ik4++) {
                            CanCommands.BusSender.sendKeyCode(8, 0);
                        }
                        CanCommands.BusSender.sendKeyCode(8, 1);
                        break;
                    case 24:
                    case 61:
                        for (int ik5 = 0; ik5 < (keyState & 255); ik5++) {
                            CanCommands.BusSender.sendKeyCode(31, 0);
                        }
                        CanCommands.BusSender.sendKeyCode(31, 1);
                        break;
                    case 25:
                    case 62:
                        for (int ik6 = 0; ik6 < (keyState & 255); ik6++) {
                            CanCommands.BusSender.sendKeyCode(30, 0);
                        }
                        CanCommands.BusSender.sendKeyCode(30, 1);
                        break;
                    case 34:
                        // Only a keyState of 1 opens the screen, and only for lock states 240 to
                        // 243. Any other state for code 34 is dropped.
                        if ((keyState & 255) == 1) {
                            switch (CanBusState.lockState) {
                                case 240:
                                case 241:
                                case 242:
                                case 243:
                                    launchCdActivity();
                                    break;
                            }
                        }
                        break;
                    default:
                        // The press sends the mapped code with 0, and the release sends the code
                        // saved in matchIndex with 1. For example, code 3 pressed sends (4, 0),
                        // and its release sends (4, 1).
                        if ((keyState & 255) == 1) { // KEY PRESSED
                            if (kMapIdx < idMap.length) {
                                CanCommands.BusSender.sendKeyCode(idMap[kMapIdx][1], 0);
                            }
                        } else if ((keyState & 255) == 0) { // KEY RELEASED
                            int prevIdx = this.matchIndex;
                            // The 255 check stops a second release from sending again once
                            // matchIndex has been reset.
                            if (prevIdx < idMap.length && prevIdx != 255) {
                                CanCommands.BusSender.sendKeyCode(idMap[prevIdx][1], 1);
                            }
                            this.matchIndex = 255; // Reset sau khi đã gửi lệnh Released
                        }
                        break;
                }
                break;
            case 34:
                AppContext.AirControl.setFanLevel(CanCommands.CanbusState.encodeValue(canData[offset + 2] & 255));
                AppContext.AirControl.setAirFlow(CanCommands.CanbusState.encodeValue(canData[offset + 3] & 255));
                AppContext.AirControl.setRearLevel(CanCommands.CanbusState.encodeValue(canData[offset + 4] & 255));
                AppContext.AirControl.setTempLevel(CanCommands.CanbusState.encodeValue(canData[offset + 5] & 255));
                break;
            case 35:
                int c0 = canData[offset + 2] & 255;
                int c1 = canData[offset + 3] & 255;
                int c2 = canData[offset + 4] & 255;
                int c3 = canData[offset + 5] & 255;
                // All four bytes at zero clear the radar flag. Any change from the last stored
                // bytes sets the flag and posts timeoutTask with repeatCount 4, but only while
                // SourceState.busy is 0.
                if (c0 == 0 && c1 == 0 && c2 == 0 && c3 == 0) {
                    AppContext.AirControl.setRadarFlag(0);
                } else if (CanCommands.CanbusState.stateA != c0 || CanCommands.CanbusState.stateB != c1 || CanCommands.CanbusState.stateC != c2 || CanCommands.CanbusState.stateD != c3)
                {
                    if (AppContext.SourceState.busy == 0) {
                        AppContext.AirControl.setRadarFlag(1);
                        CanCommands.CanbusState.repeatCount = 4;
                        CanCommands.BusSender.postTask(CanCommands.CanbusState.timeoutTask);
                    }
                }
                // The bytes are stored even when nothing was sent, so the next frame is compared
                // with this one.
                CanCommands.CanbusState.stateA = c0; // luu du lieu va kiem tra lan sau
                CanCommands.CanbusState.stateB = c1;
                CanCommands.CanbusState.stateC = c2;
                CanCommands.CanbusState.stateD = c3;
                AppContext.AirControl.setSeatTempA(CanCommands.CanbusState.encodeValue(canData[offset + 2] & 255));
                AppContext.AirControl.setSeatTempB(CanCommands.CanbusState.encodeValue(canData[offset + 3] & 255));
                AppContext.AirControl.setSeatTempC(CanCommands.CanbusState.encodeValue(canData[offset + 4] & 255));
                AppContext.AirControl.setSeatTempD(CanCommands.CanbusState.encodeValue(canData[offset + 5] & 255));
                break;
            case 36: {
                // The byte is not masked, but each shift is followed by & 1, so a set bit 7 still
                // reads as 1 despite sign extension. reverseFlag swaps which bit goes to
                // parameters 1 and 2.
                int v36 = canData[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusHelper.sendParam(1, (v36 >> 6) & 1);
                    CanbusHelper.sendParam(2, (v36 >> 7) & 1);
                } else {
                    CanbusHelper.sendParam(1, (v36 >> 7) & 1);
                    CanbusHelper.sendParam(2, (v36 >> 6) & 1);
                }
                CanbusHelper.sendParam(3, (v36 >> 4) & 1);
                CanbusHelper.sendParam(4, (v36 >> 5) & 1);
                CanbusHelper.sendParam(5, (v36 >> 3) & 1);
                CanbusHelper.sendParam(0, (v36 >> 2) & 1);
                int byteVal = canData[offset + 3];
                int btnUp = (byteVal >> 5) & 1;
                int btnDown = (byteVal >> 4) & 1;
                // Bits 5 and 4 of byte 3 are passed to handleButtons as the up and down states.
                CanCommands.CanbusState.handleButtons(btnUp, btnDown, 0);
                break;
            }
            case 39: {
                CanbusHelper.sendParam(10, (canData[offset + 2] >> 7) & 1);
                CanbusHelper.sendParam(11, (canData[offset + 2] >> 6) & 1);
                CanbusHelper.sendParam(12, (canData[offset + 2] >> 5) & 1);
                CanbusHelper.sendParam(13, (canData[offset + 2] >> 3) & 1);
                CanbusHelper.sendParam(14, (canData[offset + 2] >> 2) & 1);
                CanbusHelper.sendParam(18, (canData[offset + 3] >> 7) & 1);
                CanbusHelper.sendParam(19, (canData[offset + 3] >> 6) & 1);
                CanbusHelper.sendParam(20, (canData[offset + 3] >> 5) & 1);
                CanbusHelper.sendParam(21, canData[offset + 8] & 255);
                CanbusHelper.sendParam(37, (canData[offset + 6] >> 0) & 1);
                CanbusHelper.sendParam(65, (canData[offset + 6] >> 7) & 1);
                CanbusHelper.sendParam(16, (canData[offset + 6] >> 6) & 1);
                // When this system property is true, bytes 4 and 5 swap roles, so byte 5 feeds
                // parameter 27 and byte 4 feeds parameter 28.
                boolean invertTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                int tempLeft = canData[offset + 4] & 255;
                int tempRight = canData[offset + 5] & 255;
                if (invertTemp) {
                    tempRight = canData[offset + 4] & 255;
                    tempLeft = canData[offset + 5] & 255;
                }
                // 0x00 and 0x20 map to the codes -2 and -3. Otherwise bit 0 of byte 6 (also sent
                // as parameter 37) picks the scale: 1 to 31 becomes value * 10 + 590 (10 gives
                // 690); without that bit, 1 to 29 becomes value * 5 + 175 (10 gives 225) and 48 to
                // 51 becomes (value - 48) * 5 + 160 (49 gives 165). Anything else sends -1.
                if (tempLeft == 0x00) {
                    CanbusHelper.sendParam(27, -2);
                } else if (tempLeft == 0x20) {
                    CanbusHelper.sendParam(27, -3);
                } else if (((canData[offset + 6] >> 0) & 0x01) == 1) {
                    if (tempLeft >= 1 && tempLeft <= 31) {
                        CanbusHelper.sendParam(27, (tempLeft * 10 + 590));
                    } else {
                        CanbusHelper.sendParam(27, -1);
                    }
                } else if (tempLeft >= 1 && tempLeft <= 29) {
                    CanbusHelper.sendParam(27, (tempLeft * 5 + 175));
                } else if (tempLeft >= 48 && tempLeft <= 51) {
                    CanbusHelper.sendParam(27, (tempLeft - 48) * 5 + 160);
                } else {
                    CanbusHelper.sendParam(27, -1);
                }
                // Same decoding as the left value, applied to tempRight and sent as parameter 28.
                if (tempRight == 0x00) {
                    CanbusHelper.sendParam(28, -2);
                } else if (tempRight == 0x20) {
                    CanbusHelper.sendParam(28, -3);
                } else if (((canData[offset + 6] >> 0) & 0x01) == 1) {
                    if (tempRight >= 1 && tempRight <= 31) {
                        CanbusHelper.sendParam(28, (tempRight * 10 + 590));
                    } else {
                        CanbusHelper.sendParam(28, -1);
                    }
                } else if (tempRight >= 1 && tempRight <= 29) {
                    CanbusHelper.sendParam(28, (tempRight * 5 + 175));
                } else if (tempRight >= 48 && tempRight <= 51) {
                    CanbusHelper.sendParam(28, (tempRight - 48) * 5 + 160);
                } else {
                    CanbusHelper.sendParam(28, -1);
                }
                break;
            }
            case 41: {
                int angleHigh = canData[offset + 2] & 255;
                int angleLow = canData[offset + 3] & 255;
                // The raw high and low bytes are handed on unchanged, together with true and
                // 0x1200, and CanbusHelper builds the signed 16-bit angle from them.
                CanbusHelper.sendSteerAngleSigned16(angleHigh, angleLow, true, 0x1200);
                break;
            }
            case 48: {
                // The whole payload after the two header bytes becomes text, decoded with the
                // platform default charset. length must be at least 2.
                String displayText = new String(canData, offset + 2, length - 2);
                CanbusHelper.setDisplayName(displayText);
                break;
            }
            case 53: {
                // Big-endian values: 102 takes bytes 4 and 5, and 103 takes 24 bits from bytes 9
                // to 11. For example, 0x01 0x02 0x03 gives 66051.
                CanbusHelper.sendParam(102,((canData[offset + 4] << 8) & 65280) | (canData[offset + 5] & 255));
                CanbusHelper.sendParam(103,((canData[offset + 9] << 16) & 16711680) | ((canData[offset + 10] << 8) & 65280) | (canData[offset + 11] & 255));
                CanbusHelper.sendParam(104,(canData[offset + 12] >> 6) & 1);
                int bFloat63 = canData[offset + 8] & 255;
                // Byte values 0 and 255 send a time value of 0. Any other value v becomes v * 10 +
                // 600, so 12 gives 720.
                if (bFloat63 == 255 || bFloat63 == 0) {
                    AppContext.AirControl.setTimeValue(0);
                } else {
                    AppContext.AirControl.setTimeValue((bFloat63 * 10) + 600);
                }
                break;
            }
            case 54: {
                int dataByte1 = canData[offset + 6];
                // Each 10-bit value takes bit 9 from one of the high four bits of byte 6, bit 8
                // from the matching low bit, and its low 8 bits from one of bytes 2 to 5. For
                // example, byte 6 = 0x80 and byte 2 = 0x34 give 512 + 52 = 564 for parameter 105.
                int w0H = ((dataByte1 >> 7) & 1) << 9 | ((dataByte1 >> 3) & 1) << 8 | (canData[offset + 2] & 255);
                CanbusHelper.sendParam(105, new int[]{w0H});
                int w1H = ((dataByte1 >> 6) & 1) << 9 | ((dataByte1 >> 2) & 1) << 8 | (canData[offset + 3] & 255);
                CanbusHelper.sendParam(106, new int[]{w1H});
                int w2H = ((dataByte1 >> 5) & 1) << 9 | ((dataByte1 >> 1) & 1) << 8 | (canData[offset + 4] & 255);
                CanbusHelper.sendParam(107, new int[]{w2H});
                int w3H = ((dataByte1 >> 4) & 1) << 9 | ((dataByte1 >> 0) & 1) << 8 | (canData[offset + 5] & 255);
                CanbusHelper.sendParam(108, new int[]{w3H});
                break;
            }
            case 55:
                // Parameters 98 and 99 are 16-bit big-endian, 100 is 24-bit from bytes 6 to 8, and
                // 101 is sent as a one-element int array.
                CanbusHelper.sendParam(98, ((canData[offset + 2] << 8) & 65280) | (canData[offset + 3] & 255));
                CanbusHelper.sendParam(99, ((canData[offset + 4] << 8) & 65280) | (canData[offset + 5] & 255));
                CanbusHelper.sendParam(100, ((canData[offset + 6] << 16) & 16711680) | ((canData[offset + 7] << 8) & 65280) | (canData[offset + 8] & 255));
                CanbusHelper.sendParam(101, new int[]{((canData[offset + 9] << 8) & 65280) | (canData[offset + 10] & 255)});
                break;
            case 56:
                CanbusHelper.sendParam(119, canData[offset + 2] & 255);
                CanbusHelper.sendParam(120, canData[offset + 3] & 255);
                CanbusHelper.sendParam(121, canData[offset + 4] & 255);
                CanbusHelper.sendParam(122, canData[offset + 5] & 255);
                CanbusHelper.sendParam(123, canData[offset + 6] & 255);
                CanbusHelper.sendParam(124, canData[offset + 7] & 255);
                CanbusHelper.sendParam(125, canData[offset + 8] & 255);
                CanbusHelper.sendParam(126, canData[offset + 9] & 255);
                CanbusHelper.sendParam(127, canData[offset + 10] & 255);
                CanbusHelper.sendParam(128, canData[offset + 11] & 255);
                CanbusHelper.sendParam(129, canData[offset + 12] & 255);
                CanbusHelper.sendParam(130, new int[]{(canData[offset + 13] >> 7) & 1});
                CanbusHelper.sendParam(131, (canData[offset + 13] >> 6) & 1);
                CanbusHelper.sendParam(132, (canData[offset + 13] >> 1) & 1);
                break;
            case 57:
                // Parameter 133 is the high nibble of byte 4. Byte 3 is not read by this case.
                CanbusHelper.sendParam(133, (canData[offset + 4] >> 4) & 15);
                CanbusHelper.sendParam(134, canData[offset + 5] & 255);
                CanbusHelper.sendParam(135, canData[offset + 6] & 255);
                CanbusHelper.sendParam(136, canData[offset + 7] & 255);
                CanbusHelper.sendParam(137, canData[offset + 8] & 255);
                break;
            case 59:
                CanbusHelper.sendParam(109, canData[offset + 2] & 255);
                CanbusHelper.sendParam(110, canData[offset + 3] & 255);
                CanbusHelper.sendParam(111, canData[offset + 4] & 255);
                CanbusHelper.sendParam(112, canData[offset + 5] & 255);
                CanbusHelper.sendParam(113, canData[offset + 6] & 255);
                CanbusHelper.sendParam(114, new int[]{(canData[offset + 7] >> 5) & 1});
                CanbusHelper.sendParam(115, (canData[offset + 7] >> 4) & 1);
                // A mask of 15 keeps the low four bits of byte 7. Bits 5 and 4 of the same byte go
                // out separately as parameters 114 and 115.
                CanbusHelper.sendParam(116, (canData[offset + 7] >> 0) & 15);
                CanbusHelper.sendParam(117, canData[offset + 8] & 255);
                break;
        }
    }

    @Override 
    public void onRelease() {
        // Releases the state object and removes every task that onInit or resumeTask may have
        // queued, so no runnable fires after teardown.
        this.sourceState.release();
        AppContext.EventBus.secondaryQueue.removeTask(this.resumeTask);
        CanCommands.BusSender.removeTask(this.pollTask);
        AppContext.EventBus.primaryQueue.removeTask(this.dayNightListener);
    }

    @Override
    public CanbusLib.CanResult queryState(int deviceIdx ,int[] data, float[] fArray, String[] timeArray) {
        // Returns no result for any query.
        return null;
    }

    /**
     * Starts the CD screen only when it is not already on top, so repeated key frames do not stack
     * copies of it. Any exception, including one from the top-activity lookup, is printed and
     * swallowed.
     */
    public final void launchCdActivity() {
        try {
            String topActivity = CanbusHelper.getTopActivityClassName();
            if (!topActivity.equals("com.valdetra.carinfo.rzc.xima.LZ_NissanInfinitiCdAct")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.xima.LZ_NissanInfinitiCdAct");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. It is needed because the start goes
                // through the application context rather than an activity.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Publishes the level as parameter 118, sends it to the MCU as item 24 only when sendToMcu is
     * true, and saves it in the static sharedLevel. Slot 1 is written only when its stored value
     * differs.
     */
    public final void setLevel(int level, boolean sendToMcu) {
        CanbusHelper.sendParam(118, level);
        if (sendToMcu) {
            MessageSender.CommandSender.sendMcuData(227, 198, 3, 24, level, 0);
        }
        sharedLevel = level;
        int saved = getSourceState(this).loadInt(1, 0);
        if (saved != sharedLevel) {
            getSourceState(this).storeInt(1, sharedLevel);
        }
    }
    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer destBuf, int slotIndex, int maskingType) {
        // Only indexes 0 to 137 are answered, which keeps reads of slotValues in range. An index
        // outside that range sends nothing.
        if (slotIndex >= 0 && slotIndex < 138) {
            ServiceHub.CanProtocol.sendIntArray(destBuf, slotIndex, CanBusState.slotValues[slotIndex]);
        }
    }

    /**
     * Static accessor that gives the anonymous runnables and setLevel the same sourceState of a
     * given instance.
     */
    public static ServiceHub.TraceLog getSourceState(NissanInfinitiCanbus nissanInfinitiCanbus) {
        return nissanInfinitiCanbus.sourceState;
    }
}
