/*
 * Turns the serial byte stream from a CAN bus adapter into key presses, climate, radar, door,
 * temperature and version updates, and sends status, clock and control frames back. onReceive
 * gathers bytes in a shared buffer, finds frames that start with byte 46, checks their
 * inverted-sum checksum, acknowledges each good one with 0xFF and hands the payload to parseFrame.
 * parseFrame switches on the command byte and forwards decoded values through CanbusFactory,
 * HandlerMain and HandlerCanbus. onInit registers the periodic and ACC-on tasks that write to the
 * MCU, and onRelease removes them again.
 */
package app.canbus;

import module.canbus.HandlerCanbus;
import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ToolkitApp;
import app.ObjApp;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import dev.DataDev;

import util.log.LogType;

public class ObdCanbus extends BaseModule implements IReceiver {

    /**
     * Holds bytes from onReceive across calls until whole frames can be parsed; if an incoming
     * chunk would overflow it, all buffered bytes are dropped.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Count of valid bytes at the front of buffer; bytes before the scan pointer are removed by
     * compaction at the end of each onReceive.
     */
    public int bufferLength = 0;
    /**
     * Index where the next header scan starts; set after a pending frame is resolved and reset to
     * 0 once the buffer is compacted.
     */
    public int scanPos = 0;
    /**
     * Between calls this is nonzero only when a frame was cut off, and then holds the checksum
     * offset from the frame's header, which compaction has moved to index 0; inside the scan loop
     * it briefly holds an absolute index.
     */
    public int expectedFrameLength = 0;
    /**
     * Car key code taken from the most recent key frame (command 2).
     */
    public int commandId = 0;
    /**
     * Row in commandTable of the last pressed mapped key, 255 meaning none; a later release frame
     * uses it to release the same system key.
     */
    public int currentIndex = 255;

    // Key mapping table: car key code -> system key
    public int[][] commandTable = {
            {1, 2}, {2, 34}, {3, 35}, {4, 54}, {5, 18}, {6, 29}, {7, 12}, {8, 13},
            {9, 1}, {10, 7}, {11, 8}, {12, 50}, {33, 29}, {34, 54}, {35, 5}, {36, 18},
            {37, 1}, {38, 58}, {39, 18}, {40, 55}, {42, 34}, {43, 32}, {44, 68}, {45, 35},
            {46, 33}, {47, 6}, {48, 67}, {56, 24}, {88, 0}, {113, 34}, {114, 33}, {115, 33},
            {116, 35}, {117, 35}, {118, 32}, {119, 32}, {120, 34}, {129, 31}, {130, 30},
            {145, 7}, {146, 8}
    };

    /**
     * Model text built from command 87; joined with vehicleText for the version string, so
     * whichever arrives first is shown with the other part still empty.
     */
    public String carModel = "";
    /**
     * Free text from command 127, shown ahead of carModel in the version string.
     */
    public String vehicleText = "";

    /**
     * Posted once in onInit through CanbusKeys and removed in onRelease; each run reports the
     * current source to the MCU.
     */
    public Runnable statusQueryTask = new Runnable() {
        @Override
        public void run() {
            ObdCanbus.sendStatusRequest();
        }
    };
    /**
     * Starts at -1, so the first run of timeSyncTask always sends the hour-format frame, because
     * twelveHour can only be 0 or 1.
     */
    public int lastHourFormat = -1;
    /**
     * Added to CanbusFactory's queue in onInit; each run sends the current local clock to the MCU
     * as one frame.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Uses the device's current time zone, so the car gets local time rather than UTC.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // 1 when the system is set to 12-hour display, 0 when it is set to 24-hour.
            byte twelveHour = (byte) (!DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Year is sent as an offset from 2000 and month is made 1-based, because Time.month
            // runs 0 to 11; the (byte) casts keep only the low 8 bits.
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte day = (byte) time.monthDay;
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            // The format frame goes out only when the setting has changed since the last run,
            // while the date and time frame goes out on every run.
            if (ObdCanbus.this.lastHourFormat != twelveHour) {
                ObdCanbus.this.lastHourFormat = twelveHour;
                ToolkitDev.writeMcu(227, 192, 6, 0, twelveHour, 0, 0, 0, 0);
            }
            ToolkitDev.writeMcu(227, 192, 6, 1, year, month, day, hour, minute);
        }
    };

    /**
     * Remaining runs of keepAliveTask; startTask sets it to 5 and keepAliveTask counts it down.
     */
    public int keepAliveCount = 0;
    /**
     * Registered on the ACC-on event in onInit; it posts keepAliveTask and restarts the countdown.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(ObdCanbus.this.keepAliveTask);
            // With the count at 5, runs two to five of keepAliveTask leave it at 4, 3, 2 and 1 and
            // send frames, and the fifth run reaches 0 and removes the task.
            ObdCanbus.this.keepAliveCount = 5;
        }
    };
    /**
     * On each run with the count still above zero it sends the ACC state and two fixed frames,
     * plus a lock-state frame while ACC is on.
     */
    public Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // Decrement comes first, so a count of 1 already ends the cycle without sending
            // anything.
            ObdCanbus.this.keepAliveCount--;
            if (ObdCanbus.this.keepAliveCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                ToolkitDev.writeMcu(227, 255, 1, 87);
                ToolkitDev.writeMcu(227, 255, 1, 127);
                // The lock-state frame is sent only while ACC is on; the three frames above go out
                // either way.
                if (DataMain.sAccOn != 1) {
                    return;
                }
                // The even codes 226 to 232 send 1 and the odd codes 227 to 233 send 0;
                // sendToggleCommand uses the same grouping, and other values send nothing.
                switch (CanBusState.lockState) {
                    case 226:
                    case 228:
                    case 230:
                    case 232:
                        ToolkitDev.writeMcu(227, 192, 2, 28, 1);
                        return;
                    case 227:
                    case 229:
                    case 231:
                    case 233:
                        ToolkitDev.writeMcu(227, 192, 2, 28, 0);
                        return;
                    default:
                        return;
                }
            }

            // Reached when the count hits zero; the task removes itself and puts the count back to
            // 5 so the next ACC-on cycle starts fresh.
            CanbusKeys.removeTask(ObdCanbus.this.keepAliveTask);
            ObdCanbus.this.keepAliveCount = 5;
        }
    };
    /**
     * Alternates 0 and 1 on each sendToggleCommand call; starting at -1 makes the first call
     * produce 0.
     */
    public int toggleState = -1;

    /**
     * Builds an 8-value MCU frame whose fourth value encodes the active source from
     * DataMain.sAppId: 1 gives 1 with radio data, 4 gives 2 with play state, 5 gives 7, 8 or 10
     * give 8 with sourceDetail, and anything else gives 12. Values not set stay 0 from array
     * initialisation.
     */
    public static void sendStatusRequest() {
        int[] frame = new int[8];
        frame[0] = 227;
        frame[1] = 193;
        frame[2] = 5;

        // ACC is checked only at the end, so with ACC off the source-specific values are still
        // filled in and only the source code is zeroed.
        int currentAppId = DataMain.sAppId;
        if (currentAppId == 1) {
            frame[3] = 1;
            int countValue = DataRadio.sChannel;
            int modeValue = DataRadio.sBand;
            // Band codes 65536, 65537 and 65538 send 0, 1 and 2, codes 0 or 1 send 16, and any
            // other code leaves the value at 0.
            if (modeValue == 65536) {
                frame[4] = 0;
            } else if (modeValue == 65537) {
                frame[4] = 1;
            } else if (modeValue == 65538) {
                frame[4] = 2;
            } else if (modeValue == 0 || modeValue == 1) {
                frame[4] = 16;
            }
            // Frequency goes out big-endian in two bytes; for example 10170 (0x27BA) becomes 39
            // then 186, and any bits above 16 are lost.
            int sensorValue = DataRadio.sFreq;
            frame[5] = (sensorValue >> 8) & 255;
            frame[6] = sensorValue & 255;
            // Channel is folded into 1 to 6 with 0 kept for 0: 7 gives 1, 6 and 12 give 6, and 0
            // gives 0.
            int maxValue = countValue % 6;
            if (maxValue == 0 && countValue != 0) {
                frame[7] = 6;
            } else {
                frame[7] = maxValue;
            }
        } else if (currentAppId == 4) {
            frame[3] = 2;
            frame[4] = DataDvd.sPlayState & 255;
        } else if (currentAppId != 5) {
            if (currentAppId == 8 || currentAppId == 10) {
                frame[3] = 8;
                frame[4] = DataMain.sourceDetail & 255;
            } else {
                frame[3] = 12;
            }
        } else {
            frame[3] = 7;
        }

        // ACC off overrides the source code with 0 whatever app is active.
        if (DataMain.sAccOn == 0) {
            frame[3] = 0;
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Writes the checksum into the last byte of the given array in place and sends it straight to
     * the CAN bus; arrays of three bytes or fewer, and null, are ignored without sending.
     */
    public static void sendObdFrame(byte[] data) {
        if (data != null && data.length > 2) {
            int lastIndex = data.length - 1;
            byte checksum = 0;
            // Sums from index 1, skipping the header, through the last slot; callers in this class
            // leave that slot 0, so it adds nothing.
            for (int i = 1; i <= lastIndex; i++) {
                checksum = (byte) (checksum + data[i]);
            }
            // Checksum is the inverted low byte of the sum, the same rule onReceive checks; for
            // example bytes 51, 5, 1, 34, 37, 0, 170, 0 sum to 298, whose low byte is 42, giving
            // 213.
            data[lastIndex] = (byte) ((~checksum) & 255);
            ToolkitDev.writeCanbusDirect(data);

            ObjApp.getMsgView().log(LogType.CANBUS,
                    "WR OBD---->: " + Print.hex(data, 0, data.length));
        }
    }

    /**
     * Fills the module settings, then registers the ACC-on task, queues the clock task and posts
     * the status task; onRelease undoes all three.
     */
    @Override
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.channel = 1;
        config.priority = 1;
        config.baudRate = 0;
        config.flags = 0;
        config.mask = 0;
        // Registers startTask on the ACC-on event; the second argument is passed as 1.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        CanbusKeys.postTask(this.statusQueryTask);
    }

    /**
     * Removes everything onInit scheduled, plus keepAliveTask, which startTask may have posted
     * after an ACC-on event.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        CanbusKeys.removeTask(this.keepAliveTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusKeys.removeTask(this.statusQueryTask);
    }

    @Override
    public ModuleObject get(int channel, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Channel 0 forwards two values as a 192-class MCU frame, channel 1 sends the toggle command
     * for ints[0], and channel 2 sends one value as a 255-class frame; other channels do nothing.
     */
    @Override
    public void cmd(int channel, int[] ints, float[] floats, String[] strings) {
        // ints must hold as many values as the chosen channel reads, or the array access throws.
        if (channel == 0) {
            ToolkitDev.writeMcu(227, 192, 2, ints[0], ints[1]);
        } else if (channel == 1) {
            sendToggleCommand(ints[0]);
        } else if (channel == 2) {
            ToolkitDev.writeMcu(227, 255, 1, ints[0]);
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Sends the callback the current value of one state slot; indices outside 0 to 166 are
        // ignored.
        if (index >= 0 && index < 167) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Minimum number of bytes, counted from the command byte, that parseFrame reads for each
     * command; each value is one more than the highest offset that case uses, for example 10 for
     * command 4, which reads offset 9.
     */
    private static int requiredFrameLength(int command) {
        switch (command) {
            case 2:
            case 125:
                return 4;
            case 3:
                return 9;
            case 4:
            case 14:
                return 10;
            case 5:
            case 9:
            case 16:
                return 5;
            case 7:
            case 8:
                return 3;
            case 85:
            case 87:
                return 8;
            case 13:
            case 126:
                return 13;
            case 15:
                return 19;
            case 127:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * data[start] is the command, data[start + 1] the payload length and data[start + 2] onward
     * the payload; onReceive passes a length that covers those three parts but not the header or
     * the checksum.
     */
    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // Rejects null input and ranges outside the array before any byte is read.
        if (data == null || start < 0 || length < 1 || length > data.length - start) {
            return;
        }
        byte command = data[start];
        // A command arrives here as a sign-extended byte, so codes above 127 are negative, need
        // only 1 byte and fall through to the default branch.
        if (length < requiredFrameLength(command)) {
            return;
        }
        switch (command) {
            case 2: {
                // Key event: car key code and press state / repeat count
                byte keyState = data[start + 3];
                // Key code is at offset 2 and the press state or repeat count at offset 3; the
                // search below leaves index equal to the table length when the code is not mapped.
                this.commandId = data[start + 2] & 255;
                int index = 0;
                while (index < this.commandTable.length) {
                    if (this.commandId == this.commandTable[index][0]) {
                        if (this.commandId != 0) {
                            this.currentIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // For ordinary keys 1 means pressed and 0 means released; for the step keys 129,
                // 130, 145 and 146 it is a repeat count.
                int keyValue = keyState & 255;
                // CanbusKeys.sendKey is given 0 on press and 1 on release; codes 36, 39 and 40 act
                // only on a press and choose between two actions depending on whether lockState is
                // 229.
                switch (this.commandId) {
                    case 36:
                        if (keyValue == 1) {
                            if (CanBusState.lockState == 229) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            } else if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                                JumpPage.activityByPackageName("com.valdetra.carlink");
                            }
                        }
                        break;
                    case 39:
                        if (keyValue == 1) {
                            if (CanBusState.lockState == 229) {
                                if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                                    JumpPage.activityByPackageName("com.valdetra.carlink");
                                }
                            } else {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            }
                        }
                        break;
                    case 40:
                        if (keyValue == 1) {
                            if (CanBusState.lockState == 229) {
                                CanbusKeys.sendKey(55, 0);
                                CanbusKeys.sendKey(55, 1);
                            } else {
                                CanbusKeys.sendKey(9, 0);
                                CanbusKeys.sendKey(9, 1);
                            }
                        }
                        break;
                    case 129:
                        // Sends keyValue presses and then one release; for example a count of 3
                        // gives three presses of key 31 and one release, and a count of 0 sends
                        // only the release.
                        for (int j = 0; j < keyValue; j++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    case 130:
                        for (int j = 0; j < keyValue; j++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    case 145:
                        for (int j = 0; j < keyValue; j++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    case 146:
                        for (int j = 0; j < keyValue; j++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    // Mapped keys press on 1 and release on 0; other state values are ignored.
                    default:
                        // Press uses the row found in this frame; an unmapped code sends nothing.
                        if (keyValue == 1) {
                            if (index < this.commandTable.length) {
                                CanbusKeys.sendKey(this.commandTable[index][1], 0);
                            }
                        } else if (keyValue == 0) {
                            int lastIndex = this.currentIndex;
                            if (lastIndex < this.commandTable.length && lastIndex != 255) {
                                CanbusKeys.sendKey(this.commandTable[lastIndex][1], 1);
                            }
                            this.currentIndex = 255;
                        }
                        break;
                }
                break;
            }
            // Climate frame that is skipped when the screen configuration's orientation is 1;
            // command 85 carries climate data for that orientation instead.
            case 3: {
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    break;
                }
                // Flags come from single bits, for example bit 7 of offset 2, while params 77 and
                // 21 take wider fields, bits 5 to 7 and the low nibble of offset 3.
                CanbusFactory.sendParam(10, (data[start + 2] >> 7) & 1);
                int b3 = data[start + 3];
                CanbusFactory.sendParam(18, (b3 >> 7) & 1);
                CanbusFactory.sendParam(19, (b3 >> 6) & 1);
                CanbusFactory.sendParam(20, (b3 >> 5) & 1);
                CanbusFactory.sendParam(77, (b3 >> 5) & 7);
                CanbusFactory.sendParam(21, (b3 >> 0) & 15);
                // When this system property is true, the left and right temperature bytes are
                // swapped before decoding.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                int leftTemp = data[start + 4] & 255;
                int rightTemp = data[start + 5] & 255;
                if (reverseTemp) {
                    leftTemp = data[start + 5] & 255;
                    rightTemp = data[start + 4] & 255;
                }
                // A raw value of 0 sends -2, 31 sends -3, and 1 to 28 is sent as is; 127 and
                // anything else send -1, so 29 also sends -1.
                if (leftTemp != 0) {
                    if (leftTemp != 31) {
                        if (leftTemp == 127) {
                            CanbusFactory.sendParam(27, -1);
                        } else if (leftTemp < 1 || leftTemp > 28) {
                            CanbusFactory.sendParam(27, -1);
                        } else {
                            CanbusFactory.sendParam(27, leftTemp);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                // Right side follows the same rule as the left and goes to param 28.
                if (rightTemp != 0) {
                    if (rightTemp != 31) {
                        if (rightTemp == 127) {
                            CanbusFactory.sendParam(28, -1);
                        } else if (rightTemp < 1 || rightTemp > 28) {
                            CanbusFactory.sendParam(28, -1);
                        } else {
                            CanbusFactory.sendParam(28, rightTemp);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                CanbusFactory.sendParam(37, data[start + 6] & 1);
                int b7 = data[start + 7];
                CanbusFactory.sendParam(29, (b7 >> 4) & 7);
                CanbusFactory.sendParam(30, (b7 >> 0) & 7);
                int b8 = data[start + 8];
                CanbusFactory.sendParam(22, (b8 >> 7) & 1);
                CanbusFactory.sendParam(23, (b8 >> 6) & 1);
                CanbusFactory.sendParam(24, (b8 >> 5) & 1);
                CanbusFactory.sendParam(87, (b8 >> 5) & 7);
                CanbusFactory.sendParam(25, (b8 >> 0) & 15);
                break;
            }
            // Offsets 2 to 5 hold the rear sensor levels and offsets 6 to 9 the front ones, each
            // passed through CommandPackets.decrementLevel before reaching HandlerMain.
            case 4: {
                // Rear levels are forwarded unconditionally and never affect the alert below.
                HandlerMain.radarRl(CommandPackets.decrementLevel(data[start + 2] & 255));
                HandlerMain.radarRml(CommandPackets.decrementLevel(data[start + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.decrementLevel(data[start + 4] & 255));
                HandlerMain.radarRr(CommandPackets.decrementLevel(data[start + 5] & 255));
                int level5 = data[start + 6] & 255;
                int level6 = data[start + 7] & 255;
                int level7 = data[start + 8] & 255;
                int level8 = data[start + 9] & 255;
                // The alert is raised only when some front reading is neither 0 nor 255, at least
                // one of them changed since the last frame, and busyFlag is 0. Unchanged readings
                // leave the alert as it was.
                if ((level5 != 0 && level5 != 255) || (level6 != 0 && level6 != 255)
                        || (level7 != 0 && level7 != 255) || (level8 != 0 && level8 != 255)) {
                    if ((CommandPackets.RadarFl != level5 || CommandPackets.RadarFml != level6
                            || CommandPackets.RadarFmr != level7 || CommandPackets.RadarFr != level8)
                            && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.postTask(CommandPackets.countdownTask);
                    }
                } else {
                    HandlerMain.radar(0);
                }
                // Current front readings are saved so the next frame can tell whether anything
                // changed.
                CommandPackets.RadarFl = level5;
                CommandPackets.RadarFml = level6;
                CommandPackets.RadarFmr = level7;
                CommandPackets.RadarFr = level8;
                // Front levels are forwarded even when the alert was not raised or was cleared.
                HandlerMain.radarFl(CommandPackets.decrementLevel(data[start + 6] & 255));
                HandlerMain.radarFml(CommandPackets.decrementLevel(data[start + 7] & 255));
                HandlerMain.radarFmr(CommandPackets.decrementLevel(data[start + 8] & 255));
                HandlerMain.radarFr(CommandPackets.decrementLevel(data[start + 9] & 255));
                break;
            }
            // Steering angle is sent only when bit 7 of offset 2 is set; offsets 3 and 4 form the
            // signed 16-bit value, and 5360 and true are passed through to CanbusFactory.
            case 5:
                if (((data[start + 2] >> 7) & 1) == 1) {
                    CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 5360);
                }
                break;
            // Bits 1 to 6 of offset 2, giving 0 to 63.
            case 7:
                CanbusFactory.sendParam(153, (data[start + 2] >> 1) & 63);
                break;
            // Door bits are in offset 2; reverseFlag 1 swaps which of bits 6 and 7 go to params 1
            // and 2.
            case 8: {
                int doorBits = data[start + 2];
                // Without the flag, bit 6 goes to param 1 and bit 7 to param 2; the other four
                // params always use bits 5 to 2.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                CanbusFactory.sendParam(0, (doorBits >> 2) & 1);
                break;
            }
            // Offset 3 is the low byte and offset 4 the high byte of the reading.
            case 9: {
                // Signed 16-bit reading; bit 0 of the first byte selects Fahrenheit
                int rawTemp = (data[start + 4] << 8) & 65280 | (data[start + 3] & 255);
                // Fahrenheit adds 1320 after scaling by 9/5 and sets bit 28 as a marker; for
                // example a raw value of 100 gives 180 + 1320 = 1500. Negative readings scale
                // their magnitude and subtract it, with integer division truncating.
                if ((data[start + 2] & 1) == 1) {
                    int fahrenheit = (rawTemp & 0x8000) != 0
                            ? 1320 - (65536 - rawTemp) * 9 / 5
                            : rawTemp * 9 / 5 + 1320;
                    HandlerMain.tempOut(fahrenheit | 0x10000000);
                } else {
                    // Celsius adds 1000, so a raw value of 250 gives 1250 and 0xFFF6, which is
                    // -10, gives 990.
                    HandlerMain.tempOut((rawTemp & 0x8000) != 0 ? 1000 - (65536 - rawTemp) : rawTemp + 1000);
                }
                break;
            }
            // Climate frame used only when the orientation is 1, the counterpart of command 3.
            case 85: {
                // Any other orientation drops the frame even though its length was already
                // checked.
                if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                    break;
                }
                int leftTemp = data[start + 2] & 255;
                int rightTemp = data[start + 3] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[start + 3] & 255;
                    rightTemp = data[start + 2] & 255;
                }
                // On this scale, 16 sends -2 and 80 sends -3, 17 to 79 are sent as is, and other
                // values send -1.
                if (leftTemp != 16) {
                    if (leftTemp != 80) {
                        if (leftTemp > 16 && leftTemp < 80) {
                            CanbusFactory.sendParam(27, leftTemp);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (rightTemp != 16) {
                    if (rightTemp != 80) {
                        if (rightTemp > 16 && rightTemp < 80) {
                            CanbusFactory.sendParam(28, rightTemp);
                        } else {
                            CanbusFactory.sendParam(28, -1);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // The low nibble of offset 4 goes to param 21 and the high nibble is expanded into
                // three flags.
                int b4 = data[start + 4];
                CanbusFactory.sendParam(21, (b4 >> 0) & 15);
                int i18;
                int i19;
                int i20;
                // Nibble to (18, 19, 20): 1 gives 0,1,0; 2 gives 0,1,1; 3 gives 0,0,1; 4 gives
                // 1,0,1; 5 gives 1,1,0; 6 gives 1,0,0; 7 gives 1,1,1; 0 and 8 to 15 give all
                // zeros.
                switch ((b4 >> 4) & 15) {
                    case 1:
                        i18 = 0;
                        i19 = 1;
                        i20 = 0;
                        break;
                    case 2:
                        i18 = 0;
                        i19 = 1;
                        i20 = 1;
                        break;
                    case 3:
                        i18 = 0;
                        i19 = 0;
                        i20 = 1;
                        break;
                    case 4:
                        i18 = 1;
                        i19 = 0;
                        i20 = 1;
                        break;
                    case 5:
                        i18 = 1;
                        i19 = 1;
                        i20 = 0;
                        break;
                    case 6:
                        i18 = 1;
                        i19 = 0;
                        i20 = 0;
                        break;
                    case 7:
                        i18 = 1;
                        i19 = 1;
                        i20 = 1;
                        break;
                    default:
                        i18 = 0;
                        i19 = 0;
                        i20 = 0;
                        break;
                }
                CanbusFactory.sendParam(18, i18);
                CanbusFactory.sendParam(19, i19);
                CanbusFactory.sendParam(20, i20);
                // The high nibble of offset 5 is expanded with the same table into params 22 to
                // 24.
                int b5 = data[start + 5];
                int i21;
                int i22;
                int i23;
                switch ((b5 >> 4) & 15) {
                    case 1:
                        i21 = 0;
                        i22 = 1;
                        i23 = 0;
                        break;
                    case 2:
                        i21 = 0;
                        i22 = 1;
                        i23 = 1;
                        break;
                    case 3:
                        i21 = 0;
                        i22 = 0;
                        i23 = 1;
                        break;
                    case 4:
                        i21 = 1;
                        i22 = 0;
                        i23 = 1;
                        break;
                    case 5:
                        i21 = 1;
                        i22 = 1;
                        i23 = 0;
                        break;
                    case 6:
                        i21 = 1;
                        i22 = 0;
                        i23 = 0;
                        break;
                    case 7:
                        i21 = 1;
                        i22 = 1;
                        i23 = 1;
                        break;
                    default:
                        i21 = 0;
                        i22 = 0;
                        i23 = 0;
                        break;
                }
                CanbusFactory.sendParam(22, i21);
                CanbusFactory.sendParam(23, i22);
                CanbusFactory.sendParam(24, i23);
                // Offset 5 is also read as four 2-bit fields, bits 0-1, 4-5, 2-3 and 6-7, for
                // params 29 to 32.
                CanbusFactory.sendParam(29, b5 & 3);
                CanbusFactory.sendParam(30, (b5 >> 4) & 3);
                CanbusFactory.sendParam(31, (b5 >> 2) & 3);
                CanbusFactory.sendParam(32, (b5 >> 6) & 3);
                // Offset 6 carries single-bit flags in bits 0, 1, 2, 4, 5 and 6; bit 3 is not
                // read.
                CanbusFactory.sendParam(13, data[start + 6] & 1);
                CanbusFactory.sendParam(11, (data[start + 6] >> 1) & 1);
                CanbusFactory.sendParam(62, (data[start + 6] >> 2) & 1);
                CanbusFactory.sendParam(53, (data[start + 6] >> 4) & 1);
                CanbusFactory.sendParam(15, (data[start + 6] >> 5) & 1);
                CanbusFactory.sendParam(16, (data[start + 6] >> 6) & 1);
                // Offset 7 gives two 2-bit fields, bits 0-1 and bits 3-4.
                CanbusFactory.sendParam(12, data[start + 7] & 3);
                CanbusFactory.sendParam(67, (data[start + 7] >> 3) & 3);
                break;
            }
            // Builds the model text from fixed pieces and the bytes at offsets 3 to 7, separated
            // by underscores, then republishes the version string.
            case 87: {
                this.carModel = "Audi_";
                if (data[start + 3] == 16) {
                    this.carModel = this.carModel + "A6L_";
                } else if (data[start + 3] == 17) {
                    this.carModel = this.carModel + "Q7_";
                }
                // Offset 4 gets "20" in front, with an extra "0" below 10, so values from 0 to 99
                // always give four digits.
                if (data[start + 4] >= 10) {
                    this.carModel = this.carModel + "20" + data[start + 4] + "_";
                } else {
                    this.carModel = this.carModel + "200" + data[start + 4] + "_";
                }
                this.carModel = this.carModel + data[start + 5] + "_";
                this.carModel = this.carModel + data[start + 6] + "_";
                this.carModel = this.carModel + "V" + data[start + 7];
                // Same call as command 127, so either frame refreshes the combined version text.
                HandlerCanbus.canbusVer(this.vehicleText + "__ Air : " + this.carModel);
                break;
            }
            // Settings frame spread over offsets 2 to 12; each sendParam takes a bit or a field
            // located by the shift and mask in that line.
            case 13: {
                int b230 = data[start + 2];
                CanbusFactory.sendParam(101, (b230 >> 7) & 1);
                CanbusFactory.sendParam(102, (b230 >> 4) & 7);
                CanbusFactory.sendParam(103, (b230 >> 3) & 1);
                CanbusFactory.sendParam(104, (b230 >> 2) & 1);
                CanbusFactory.sendParam(105, (b230 >> 1) & 1);
                CanbusFactory.sendParam(106, (b230 >> 0) & 1);
                int b231 = data[start + 3];
                CanbusFactory.sendParam(107, (b231 >> 7) & 1);
                CanbusFactory.sendParam(108, (b231 >> 6) & 1);
                CanbusFactory.sendParam(109, (b231 >> 5) & 1);
                CanbusFactory.sendParam(110, (b231 >> 4) & 1);
                CanbusFactory.sendParam(111, (b231 >> 3) & 1);
                CanbusFactory.sendParam(112, (b231 >> 2) & 1);
                CanbusFactory.sendParam(113, (b231 >> 1) & 1);
                CanbusFactory.sendParam(114, (b231 >> 0) & 1);
                CanbusFactory.sendParam(115, (data[start + 4] >> 0) & 255);
                int b232 = data[start + 5];
                CanbusFactory.sendParam(116, (b232 >> 4) & 15);
                CanbusFactory.sendParam(117, (b232 >> 0) & 15);
                int b233 = data[start + 6];
                CanbusFactory.sendParam(118, (b233 >> 4) & 15);
                CanbusFactory.sendParam(119, (b233 >> 0) & 15);
                int b234 = data[start + 7];
                CanbusFactory.sendParam(120, (b234 >> 7) & 1);
                CanbusFactory.sendParam(121, (b234 >> 6) & 1);
                CanbusFactory.sendParam(122, (b234 >> 5) & 1);
                CanbusFactory.sendParam(123, (b234 >> 4) & 1);
                CanbusFactory.sendParam(124, (b234 >> 2) & 3);
                CanbusFactory.sendParam(125, (b234 >> 0) & 3);
                CanbusFactory.sendParam(126, (data[start + 8] >> 0) & 255);
                int b235 = data[start + 9];
                CanbusFactory.sendParam(133, (b235 >> 6) & 3);
                CanbusFactory.sendParam(134, (b235 >> 5) & 1);
                CanbusFactory.sendParam(135, (b235 >> 4) & 1);
                CanbusFactory.sendParam(136, (b235 >> 3) & 1);
                CanbusFactory.sendParam(137, (b235 >> 2) & 1);
                CanbusFactory.sendParam(138, (b235 >> 1) & 1);
                CanbusFactory.sendParam(139, (b235 >> 0) & 1);
                int b236 = data[start + 10];
                CanbusFactory.sendParam(140, (b236 >> 7) & 1);
                CanbusFactory.sendParam(141, (b236 >> 6) & 1);
                CanbusFactory.sendParam(142, (b236 >> 5) & 1);
                CanbusFactory.sendParam(143, (b236 >> 0) & 31);
                int b237 = data[start + 11];
                CanbusFactory.sendParam(144, (b237 >> 7) & 1);
                CanbusFactory.sendParam(145, (b237 >> 6) & 1);
                CanbusFactory.sendParam(146, (b237 >> 5) & 1);
                CanbusFactory.sendParam(147, (b237 >> 4) & 1);
                CanbusFactory.sendParam(148, (b237 >> 3) & 1);
                CanbusFactory.sendParam(149, (b237 >> 2) & 1);
                CanbusFactory.sendParam(150, (b237 >> 1) & 1);
                CanbusFactory.sendParam(151, (b237 >> 0) & 1);
                CanbusFactory.sendParam(152, (data[start + 12] >> 5) & 7);
                break;
            }
            // Four big-endian 16-bit values from offsets 2 to 9; for example 0x01 followed by 0x2C
            // gives 300.
            case 14:
                CanbusFactory.sendParam(127, (data[start + 2] << 8) & 65280 | (data[start + 3] & 255));
                CanbusFactory.sendParam(128, (data[start + 4] << 8) & 65280 | (data[start + 5] & 255));
                CanbusFactory.sendParam(129, (data[start + 6] << 8) & 65280 | (data[start + 7] & 255));
                CanbusFactory.sendParam(130, (data[start + 8] << 8) & 65280 | (data[start + 9] & 255));
                break;
            // Text of exactly 17 bytes from offset 2, decoded with the platform default charset.
            case 15:
                CanbusFactory.sendStringParam(131, new String(data, start + 2, 17));
                break;
            // Flags and small fields from offsets 2 to 4; the low two bits of offset 2 and bits 0
            // to 3 of offset 4 are not read.
            case 16: {
                int b226 = data[start + 2];
                CanbusFactory.sendParam(154, (b226 >> 7) & 1);
                CanbusFactory.sendParam(155, (b226 >> 6) & 1);
                CanbusFactory.sendParam(156, (b226 >> 5) & 1);
                CanbusFactory.sendParam(157, (b226 >> 4) & 1);
                CanbusFactory.sendParam(158, (b226 >> 3) & 1);
                CanbusFactory.sendParam(159, (b226 >> 2) & 1);
                int b227 = data[start + 3];
                CanbusFactory.sendParam(160, (b227 >> 7) & 1);
                CanbusFactory.sendParam(161, (b227 >> 6) & 1);
                CanbusFactory.sendParam(162, (b227 >> 3) & 7);
                CanbusFactory.sendParam(163, (b227 >> 0) & 7);
                int b228 = data[start + 4];
                CanbusFactory.sendParam(164, (b228 >> 7) & 1);
                CanbusFactory.sendParam(165, (b228 >> 6) & 1);
                CanbusFactory.sendParam(166, (b228 >> 4) & 3);
                break;
            }
            // Only offset 3 is used; offset 2 is skipped.
            case 125:
                CanbusFactory.sendParam(98, data[start + 3] & 255);
                break;
            // Param 99 is a 24-bit big-endian value from offsets 5 to 7, so 0x01, 0x00, 0x00 gives
            // 65536; param 100 is 16-bit from offsets 10 and 11.
            case 126:
                CanbusFactory.sendParam(99, ((data[start + 5] << 16) & 16711680) | ((data[start + 6] << 8) & 65280) | (data[start + 7] & 255));
                CanbusFactory.sendParam(100, (data[start + 10] << 8) & 65280 | (data[start + 11] & 255));
                CanbusFactory.sendParam(132, data[start + 12] & 255);
                break;
            // Whole payload after the command and length bytes becomes text; a length of 2 yields
            // an empty string.
            case 127:
                this.vehicleText = new String(data, start + 2, length - 2);
                HandlerCanbus.canbusVer(this.vehicleText + "__ Air : " + this.carModel);
                break;
            default:
                break;
        }
    }

    /**
     * Adds a chunk to the buffer, completes any frame left pending from the last call, scans for
     * new frames and then moves unread bytes to the front.
     */
    @Override
    public void onReceive(byte[] in) {
        if (in != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(in, 0, in.length));
        }
        // Null or empty input only sleeps 100 ms and returns, leaving the buffer and the pending
        // frame untouched.
        if (in == null || in.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        // On overflow everything buffered, including a half-received frame, is thrown away before
        // the new chunk is copied in.
        if (this.bufferLength + in.length > this.buffer.length) {
            this.bufferLength = 0;
            this.scanPos = 0;
            this.expectedFrameLength = 0;
        }
        System.arraycopy(in, 0, this.buffer, this.bufferLength, in.length);
        this.bufferLength += in.length;
        // The pending frame can be checked only once the byte at its checksum offset has arrived,
        // which needs bufferLength to be greater than that offset.
        if (this.expectedFrameLength != 0) {
            // A frame left incomplete by the previous call starts at index 0
            if (this.expectedFrameLength >= this.bufferLength) {
                return;
            }
            // Sum runs from index 1, the command byte, up to just before the checksum, matching
            // sendObdFrame's rule.
            byte sum = this.buffer[1];
            for (int i = 2; i < this.expectedFrameLength; i++) {
                sum += this.buffer[i];
            }
            byte xor = (byte) ((sum ^ -1) & 255);
            int checksumPos = this.expectedFrameLength;
            // On a match the payload starts at index 1 with length offset - 1, covering the
            // command, length byte and payload.
            if (xor == this.buffer[checksumPos]) {
                parseFrame(this.buffer, 1, checksumPos - 1);
                // Acknowledge the frame
                DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                this.scanPos = this.expectedFrameLength + 1;
            } else {
                // A bad checksum skips only the header byte, so a real header inside the rejected
                // bytes can still be found.
                this.scanPos = 1;
            }
            this.expectedFrameLength = 0;
        }
        // Stops two bytes short of the end so the length byte at ptr + 2 is always inside the
        // buffered data.
        int maxScan = this.bufferLength - 2;
        int ptr = this.scanPos;
        while (ptr < maxScan) {
            // 46 is the frame header.
            if (this.buffer[ptr] == 46) {
                int payloadLength = this.buffer[ptr + 2] & 255;
                // Checksum index is the header position plus the header, command and length bytes
                // plus the payload; for example a header at 5 with length 4 puts the checksum at
                // 12, so bufferLength must be at least 13.
                this.expectedFrameLength = ptr + 3 + payloadLength;
                if (this.expectedFrameLength >= this.bufferLength) {
                    // Keep the checksum offset relative to the frame start
                    this.expectedFrameLength -= ptr;
                    break;
                }
                // Same checksum rule as the pending-frame path, counted from the command byte.
                byte sum2 = this.buffer[ptr + 1];
                for (int i = ptr + 2; i < this.expectedFrameLength; i++) {
                    sum2 += this.buffer[i];
                }
                byte xor2 = (byte) ((sum2 ^ -1) & 255);
                int checksumPos = this.expectedFrameLength;
                // A mismatch leaves ptr on the header so the next step moves one byte on and
                // resyncs.
                if (xor2 == this.buffer[checksumPos]) {
                    parseFrame(this.buffer, ptr + 1, (checksumPos - ptr) - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                    // Jumps to the checksum byte, and the ptr++ below moves past it.
                    ptr = this.expectedFrameLength;
                }
                // Cleared after every complete frame so a later call does not treat it as pending.
                this.expectedFrameLength = 0;
            }
            ptr++;
        }
        // Bytes before ptr are consumed; after a break ptr is the incomplete frame's header, which
        // moves to index 0 to match the offset stored above.
        if (ptr != 0) {
            this.bufferLength -= ptr;
            if (this.bufferLength != 0) {
                System.arraycopy(this.buffer, ptr, this.buffer, 0, this.bufferLength);
            }
            this.scanPos = 0;
        }
    }

    /**
     * Flips toggleState, then for the two lock-state groups sends the same command three times to
     * the MCU and three times as checksummed frames; other lock states send nothing, but the
     * toggle still flips.
     */
    public final void sendToggleCommand(int key) {
        // The sequence is 0, 1, 0 and so on; 0 is sent as 34 and 1 as 204.
        int newToggle = (this.toggleState + 1) % 2;
        this.toggleState = newToggle;
        // Even codes 226 to 232 send 1 in the MCU frame and odd codes 227 to 233 send 2; the
        // frames built for sendObdFrame are the same in both groups.
        switch (CanBusState.lockState) {
            case 226:
            case 228:
            case 230:
            case 232:
                ToolkitDev.writeMcu(227, 51, 5, (byte) key, newToggle == 0 ? 34 : 204, 37, 1, 170);
                ToolkitDev.writeMcu(227, 51, 5, (byte) key, this.toggleState == 0 ? 34 : 204, 37, 1, 170);
                ToolkitDev.writeMcu(227, 51, 5, (byte) key, this.toggleState == 0 ? 34 : 204, 37, 1, 170);
                // A new array is built for each call, because sendObdFrame writes the checksum
                // into its last slot.
                sendObdFrame(new byte[]{46, 51, 5, (byte) key, (byte) (this.toggleState == 0 ? 34 : 204), 37, 0, -86, 0});
                sendObdFrame(new byte[]{46, 51, 5, (byte) key, (byte) (this.toggleState == 0 ? 34 : 204), 37, 0, -86, 0});
                sendObdFrame(new byte[]{46, 51, 5, (byte) key, (byte) (this.toggleState == 0 ? 34 : 204), 37, 0, -86, 0});
                return;
            case 227:
            case 229:
            case 231:
            case 233:
                ToolkitDev.writeMcu(227, 51, 5, (byte) key, newToggle == 0 ? 34 : 204, 37, 2, 170);
                ToolkitDev.writeMcu(227, 51, 5, (byte) key, this.toggleState == 0 ? 34 : 204, 37, 2, 170);
                ToolkitDev.writeMcu(227, 51, 5, (byte) key, this.toggleState == 0 ? 34 : 204, 37, 2, 170);
                sendObdFrame(new byte[]{46, 51, 5, (byte) key, (byte) (this.toggleState == 0 ? 34 : 204), 37, 0, -86, 0});
                sendObdFrame(new byte[]{46, 51, 5, (byte) key, (byte) (this.toggleState == 0 ? 34 : 204), 37, 0, -86, 0});
                sendObdFrame(new byte[]{46, 51, 5, (byte) key, (byte) (this.toggleState == 0 ? 34 : 204), 37, 0, -86, 0});
                return;
            // Unlisted lock states send nothing.
            default:
                return;
        }
    }
}
