/*
 * Decodes frames from a vehicle bus adapter and forwards the results to the rest of the app.
 * parseFrame branches on the frame type byte and turns bit fields and big-endian byte pairs into
 * numbered values through CanbusUtil.sendParam, key events through CanbusKeys, and radar levels
 * through HandlerMain. Three runnables are registered in onInit and removed in onRelease: a clock
 * sync, a camera check, and an ACC-on task that posts pollTask for a few rounds. Three service
 * reminders keep their switches, limits, odometer baselines and start date in static fields backed
 * by store slots 1 to 11. Frame 16 compares the odometer against these, pollTask compares the
 * date, and cmd edits or resets them.
 */
package app.canbus;
import module.canbus.DataCanbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

public class CanbusModule13 extends BaseModule {
    public final int codeOne = 1;
    public final int codeTwo = 2;
    public final int codeThree = 3;
    public final int codeFour = 4;
    public final int codeFive = 5;
    public final int codeSix = 6;
    public final int codeSeven = 7;
    public final int codeEight = 8;
    public final int codeNine = 9;
    public final int codeTen = 10;
    public final int codeEleven = 11;
    /**
     * Persistent int store named after the class's simple name. Slots 1 to 7 hold the reminder
     * settings and slots 8 to 11 hold the baselines and start date. pollTask reads them back, and
     * the setters and cmd write them only when the stored value differs.
     */
    public SharedPreferencesHelper store = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Last key code from a type 1 frame, masked to 0 to 255 so codes such as 240 do not turn
     * negative.
     */
    public int currentCommand = 0;
    // Protocol key code -> local key id
    public int[][] commandTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {8, 12},
            {9, 13},
            {10, 18},
            {11, 26},
            {32, 54},
            {33, 5},
            {34, 1},
            {35, 21},
            {36, 34},
            {37, 35},
            {38, 32},
            {39, 33},
            {40, 29},
            {41, 0},
            {42, 6},
            {240, 7},
            {241, 8},
            {242, 31},
            {243, 30}
    };
    /**
     * 255 means no press is pending. Otherwise it holds the commandTable row of the last matched
     * nonzero code, so a later release frame can send the key up for that same row and then clear
     * the value back to 255.
     */
    public int matchIndex = 255;
    /**
     * Last seen bit 7 of payload byte 4 in type 2 frames. It starts at -1 so the first frame
     * always counts as a change.
     */
    public int lastFlag = -1;
    /**
     * Queued through addToQueueJ in onInit. Each run sends the 12/24-hour setting and the date and
     * time, but only when either one has changed since the last send.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Dividing the millisecond time by 10000 gives a key that changes once every 10
            // seconds. For example, 1,000,019,999 ms gives 100001. Comparing this key limits how
            // often the writes repeat.
            long minuteStamp = t.toMillis(false) / 10000L;
            byte is24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            if (lastTimeKey != minuteStamp || last24HourFormat != is24Hour) {
                lastTimeKey = minuteStamp;
                last24HourFormat = is24Hour;
                // The year is sent as an offset from 2000 so it fits in a byte: 2031 becomes 31.
                // Time's month is 0-based, so 1 is added to make March equal 3.
                byte year = (byte) (t.year - 2000);
                byte month = (byte) (t.month + 1);
                byte day = (byte) t.monthDay;
                byte hour = (byte) t.hour;
                byte minute = (byte) t.minute;

                // The format write goes first. Its fifth byte is 0 for 24-hour and 1 for 12-hour.
                // The write after it carries year, month, day, hour and minute.
                if (is24Hour == 1) {
                    ToolkitDev.writeMcu(227, 198, 6, 0, 0, 0, 0, 0, 0);
                } else if (is24Hour == 0) {
                    ToolkitDev.writeMcu(227, 198, 6, 0, 1, 0, 0, 0, 0);
                }
                ToolkitDev.writeMcu(227, 198, 6, 1, year, month, day, hour, minute);
            }
        }
    };
    /**
     * Both are -1 at first, so the first run of timeSyncTask always finds a change and sends.
     */
    public long lastTimeKey = -1;
    public byte last24HourFormat = -1;
    /**
     * The reminder state is static, so every instance of the class shares it. The values are
     * changed through the set methods below, which also broadcast and persist them.
     */
    public static int switchOneEnabled = 0;
    /**
     * Number of months added to the stored start date before isPastLimit reports it as passed. It
     * defaults to 1, and cmd's reset for reminder one sets it to 6.
     */
    public static int mode = 1;
    /**
     * Distance added to valueOne before frame 16 raises param 170. It defaults to 1000, and a
     * reset sets it to 10000.
     */
    public static int limitOne = 1000;
    public static int switchTwoEnabled = 0;
    public static int limitTwo = 1000;
    public static int switchThreeEnabled = 0;
    public static int limitThree = 1000;
    /**
     * Start date for reminder one, packed as (year - 2000) << 16 | month << 8 | day.
     */
    public static int dateKey = 0;
    /**
     * Odometer reading captured when reminder one was reset. While it is 0, frame 16 never raises
     * param 170. valueTwo and valueThree play the same role for params 172 and 173.
     */
    public static int valueOne = 0;
    public static int valueTwo = 0;
    public static int valueThree = 0;
    /**
     * Queued through addToQueueH. It writes to the MCU when the host is in reverse, when the named
     * package is on top, or when the system property is true. The property defaults to false if it
     * is missing.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 131, 2, 7, 0);
            }
        }
    };
    /**
     * Registered for ACC-on notifications in onInit. It posts pollTask and arms retryCount with 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(pollTask);
            retryCount = 5;
        }
    };
    /**
     * Countdown for pollTask. Because the decrement happens before the test, a start value of 5
     * gives four sending rounds (4, 3, 2, 1). The round that reaches 0 removes the task.
     */
    public int retryCount = 0;
    /**
     * On each run it decrements the counter. While the counter is above zero it sends the ACC
     * state, and when ACC is on it also restores the reminder settings and recomputes the date
     * alarm.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            retryCount--;
            if (retryCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 131, 2, 16, 0);
                    // Each setter is given the same default that the setter uses for its own store
                    // comparison. This re-broadcasts params 163 to 169 with the persisted values.
                    setSwitchOneEnabled(store.get(1, 0));
                    setMode(store.get(2, 1));
                    setLimitOne(store.get(3, 1000));
                    setSwitchTwoEnabled(store.get(4, 0));
                    setLimitTwo(store.get(5, 1000));
                    setSwitchThreeEnabled(store.get(6, 0));
                    setLimitThree(store.get(7, 1000));
                    // The baselines and start date are assigned directly, with no param broadcast.
                    // Frame 16 and isPastLimit read these fields later.
                    valueOne = store.get(8, 0);
                    dateKey = store.get(9, 0);
                    valueTwo = store.get(10, 0);
                    valueThree = store.get(11, 0);
                    if (switchOneEnabled == 1) {
                        Time t = new Time(Time.getCurrentTimezone());
                        t.setToNow();
                        byte year = (byte) (t.year - 2000);
                        byte month = (byte) (t.month + 1);
                        byte day = (byte) t.monthDay;
                        // This packs the date the same way as dateKey. For example, 2031-03-07
                        // gives 31 << 16 | 3 << 8 | 7 = 0x1F0307.
                        int currentDate = (year << 16 & 0xFF0000) | (month << 8 & 0xFF00) | (day & 0xFF);
                        // Param 171 becomes 1 once today is past the start date plus mode months.
                        // It is 0 otherwise, and also 0 whenever reminder one is switched off.
                        if (
                                isPastLimit(dateKey, currentDate, mode)
                        ) {
                            CanbusUtil.sendParam(171, 1);
                        } else {
                            CanbusUtil.sendParam(171, 0);
                        }
                    } else {
                        CanbusUtil.sendParam(171, 0);
                    }
                }
            } else {
                // When the count runs out, the task is removed and the counter is reset to 5.
                // startTask also sets it to 5 on the next ACC-on.
                CanbusKeys.removeTask(pollTask);
                retryCount = 5;
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.primaryOption = 1;
        this.settings.secondaryOption = 0;
        this.settings.thirdOption = 0;
        this.settings.fourthOption = 0;
        this.settings.fifthOption = 0;
        this.store.addTick();
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        CanbusUtil.addToQueueJ(timeSyncTask);
        CanbusUtil.addToQueueH(cameraCheckTask);
    }

    @Override
    public void onRelease() {
        this.store.removeTick();
        CanbusUtil.removeFromQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.removeTask(pollTask);
        CanbusUtil.removeFromQueueH(cameraCheckTask);
    }

    @Override
    public void parseFrame(byte[] data, int offsetStart, int length) {
        switch (data[offsetStart]) {
            case 1: {
                byte command = data[offsetStart + 2];
                byte state = data[offsetStart + 3];
                this.currentCommand = command & 255;
                int index = 0;
                // Linear search of the code table. If the code is not in the table, index finishes
                // equal to commandTable.length, and the default case uses that to skip the press.
                while (index < this.commandTable.length) {
                    if (this.currentCommand == this.commandTable[index][0]) {
                        if (this.currentCommand != 0) {
                            this.matchIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                switch (this.currentCommand) {
                    case 3:
                        // Only state 1 acts here. When sAppId is 13 the press goes to the MCU.
                        // Otherwise key 4 is sent with 0 and then 1, the same pair the default
                        // case uses for press and release.
                        if ((state & 255) == 1) {
                            if (DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(227, 130, 1, 4);
                            } else {
                                CanbusKeys.sendKey(4, 0);
                                CanbusKeys.sendKey(4, 1);
                            }
                        }
                        break;
                    // This mirrors case 3, with MCU byte 5 and local key 3.
                    case 4:
                        if ((state & 255) == 1) {
                            if (DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(227, 130, 1, 5);
                            } else {
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                            }
                        }
                        break;

                    // For codes 240 to 243 the state byte is a repeat count. For example, state 3
                    // sends key 7 with 0 three times and then once with 1. State 0 sends only the
                    // closing call with 1.
                    case 240:
                        for (int i2 = 0; i2 < (state & 255); i2++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;

                    case 241:
                        for (int i3 = 0; i3 < (state & 255); i3++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;

                    case 242:
                        for (int i4 = 0; i4 < (state & 255); i4++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;

                    case 243:
                        for (int i5 = 0; i5 < (state & 255); i5++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;

                    default:
                        // State 1 sends the key-down for the row just found, if any. State 0 sends
                        // the key-up for the row saved in matchIndex and then clears it. Other
                        // state values are ignored.
                        if ((state & 255) == 1) {
                            if (index < this.commandTable.length) {
                                CanbusKeys.sendKey(this.commandTable[index][1], 0);
                            }
                        } else if ((state & 255) == 0) {
                            if (this.matchIndex < this.commandTable.length && this.matchIndex != 255) {
                                CanbusKeys.sendKey(this.commandTable[this.matchIndex][1], 1);
                            }
                            this.matchIndex = 255;
                        }
                        break;
                }
                break;
            }

            case 2: {
                // Bits 7 to 3 of payload byte 2 are each sent as a 0 or 1 param.
                int status = data[offsetStart + 2] & 255;
                // When DataCanbus.sDriverOnRight is nonzero, bits 7 and 6 trade params 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(2, (status >> 6) & 1);
                    CanbusUtil.sendParam(1, (status >> 7) & 1);
                } else {
                    CanbusUtil.sendParam(2, (status >> 7) & 1);
                    CanbusUtil.sendParam(1, (status >> 6) & 1);
                }
                // Bit 4 goes to param 4, bit 5 to param 3, and bit 3 to param 5.
                CanbusUtil.sendParam(4, (status >> 4) & 1);
                CanbusUtil.sendParam(3, (status >> 5) & 1);
                CanbusUtil.sendParam(5, (status >> 3) & 1);
                // The byte is signed, but shifting right by 7 and masking with 1 still gives its
                // top bit. Only a change of this bit acts, and only a change to 0 sends a zero
                // steering angle.
                if (this.lastFlag != ((data[offsetStart + 4] >> 7) & 1)) {
                    this.lastFlag = ((data[offsetStart + 4] >> 7) & 1);
                    if (this.lastFlag == 0) {
                        CanbusUtil.sendSteerAngleSigned16(0, 0, false, 540);
                        break;
                    } else break;
                } else break;
            }

            case 4: {
                int param1 = data[offsetStart + 2] & 255;
                byte param2 = data[offsetStart + 3];
                byte param3 = data[offsetStart + 4];
                int param4 = data[offsetStart + 5] & 255;
                int param5 = data[offsetStart + 6] & 255;
                // The top two bits of byte 2 go to param 31 and its low nibble to param 32. Bytes
                // 5 and 6 form a big-endian 16-bit value for param 33, so 0x01, 0x2C gives 300.
                CanbusUtil.sendParam(31, (param1 >> 6) & 3);
                CanbusUtil.sendParam(32, (param1 >> 0) & 15);
                CanbusUtil.sendParam(33, ((param4 << 8) & 65280) | (param5 & 255));
                break;
            }

            case 5: {
                int param1 = data[offsetStart + 3] & 255;
                int param2 = data[offsetStart + 4] & 255;
                byte param3 = data[offsetStart + 5];
                byte param4 = data[offsetStart + 6];
                int param5 = data[offsetStart + 7] & 255;
                int param6 = data[offsetStart + 8] & 255;
                int param7 = data[offsetStart + 9] & 255;
                int param8 = data[offsetStart + 10] & 255;
                int param9 = data[offsetStart + 11] & 255;
                int param10 = data[offsetStart + 12] & 255;
                // Byte 3 goes whole to param 34, and byte 4 is split into its high and low
                // nibbles. The byte pairs 7-8, 9-10 and 11-12 go to params 37, 39 and 38, in that
                // order.
                CanbusUtil.sendParam(34, param1);
                CanbusUtil.sendParam(35, (param2 >> 4) & 15);
                CanbusUtil.sendParam(36, (param2 >> 0) & 15);
                CanbusUtil.sendParam(37, ((param5 << 8) & 65280) | (param6 & 255));
                CanbusUtil.sendParam(39, ((param7 << 8) & 65280) | (param8 & 255));
                CanbusUtil.sendParam(38, (param10 & 255) | ((param9 << 8) & 65280));
                break;
            }

            case 6: {
                String text = "";
                // The low nibble of byte 3 must be 1. Its high nibble picks the charset: 0 and 3
                // use the platform default, 1 UTF-16BE, and 2 UTF-16LE. Any other value leaves the
                // text empty.
                if (1 == (data[offsetStart + 3] & 15)) {
                    switch ((data[offsetStart + 3] >> 4) & 15) {
                        case 0:
                            text = new String(data, offsetStart + 4, length - 4);
                            break;
                        case 1:
                            try {
                                // Java requires every platform to support UTF-16BE and UTF-16LE,
                                // so the catch blocks only log.
                                text = new String(data, offsetStart + 4, length - 4, "UTF-16BE");
                                break;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                break;
                            }
                        case 2:
                            try {
                                text = new String(data, offsetStart + 4, length - 4, "UTF-16LE");
                                break;
                            } catch (UnsupportedEncodingException e2) {
                                e2.printStackTrace();
                                break;
                            }
                        case 3:
                            text = new String(data, offsetStart + 4, length - 4);
                            break;
                    }
                    // Byte 2 picks the string param: 0 goes to 40, 2 to 41, and 3 to 42. Any other
                    // value sends no string. Param 43 still receives the raw, signed byte 2.
                    switch (data[offsetStart + 2]) {
                        case 0:
                            CanbusUtil.sendStringParam(40, text);
                            break;
                        case 2:
                            CanbusUtil.sendStringParam(41, text);
                            break;
                        case 3:
                            CanbusUtil.sendStringParam(42, text);
                            break;
                    }
                    CanbusUtil.sendParam(43, data[offsetStart + 2]);
                }
                break;
            }
            case 7:
                // Bytes 2 and 3 are passed as they are, with the signed flag and limit used for
                // this frame type.
                CanbusUtil.sendSteerAngleSigned16(data[offsetStart + 2], data[offsetStart + 3], true, 4600);
                break;

            case 8: {
                int defaultLevelG = data[offsetStart + 2] & 255;
                int defaultLevelH = data[offsetStart + 3] & 255;
                int defaultLevelI = data[offsetStart + 5] & 255;
                int defaultLevelJ = data[offsetStart + 4] & 255;
                // When bytes 2 to 5 are all zero, the radar is turned off. When any of them
                // differs from the previous frame and the host is not in reverse, the radar is
                // shown and CommandPackets' countdown is restarted with radarnum 4.
                if (defaultLevelG == 0 && defaultLevelH == 0 && defaultLevelI == 0 && defaultLevelJ == 0) {
                    HandlerMain.radar(0);
                } else if (!(CommandPackets.RadarFl == defaultLevelG && CommandPackets.RadarFml == defaultLevelH && CommandPackets.RadarFmr == defaultLevelI && CommandPackets.RadarFr == defaultLevelJ)) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.postTask(CommandPackets.countdownTask);
                    }
                }
                // The values are saved so the next type 8 frame can tell whether the readings
                // changed. byte 5 is stored as RadarFmr and byte 4 as RadarFr.
                CommandPackets.RadarFl = defaultLevelG;
                CommandPackets.RadarFml = defaultLevelH;
                CommandPackets.RadarFmr = defaultLevelI;
                CommandPackets.RadarFr = defaultLevelJ;
                // The rear sensors come from bytes 3 to 5, with byte 4 feeding both middle
                // positions. The front sensors come from bytes 6 to 8, with byte 7 feeding both
                // middle positions.
                HandlerMain.radarRl(CommandPackets.encodeDirection(data[offsetStart + 3] & 255));
                HandlerMain.radarRml(CommandPackets.encodeDirection(data[offsetStart + 4] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(data[offsetStart + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeDirection(data[offsetStart + 5] & 255));
                HandlerMain.radarFl(CommandPackets.encodeDirection(data[offsetStart + 6] & 255));
                HandlerMain.radarFml(CommandPackets.encodeDirection(data[offsetStart + 7] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeDirection(data[offsetStart + 7] & 255));
                HandlerMain.radarFr(CommandPackets.encodeDirection(data[offsetStart + 8] & 255));
                break;
            }

            case 9: {
                byte param1 = data[offsetStart + 2];
                byte param2 = data[offsetStart + 3];
                byte param3 = data[offsetStart + 4];
                byte param4 = data[offsetStart + 5];
                byte param5 = data[offsetStart + 6];
                byte param6 = data[offsetStart + 7];
                byte param7 = data[offsetStart + 8];
                byte param8 = data[offsetStart + 9];
                // Eight payload bytes are split into bit fields for params 65 to 92. Params 65,
                // 69, 75, 82 and 88 go through the int[] overload. For a signed byte, shifting and
                // then masking keeps only the wanted bits: 0x80 >> 7 & 1 gives 1.
                CanbusUtil.sendParam(65, new int[]{(param1 >> 7) & 1});
                CanbusUtil.sendParam(66, (param1 >> 4) & 7);
                CanbusUtil.sendParam(67, (param1 >> 2) & 3);
                CanbusUtil.sendParam(68, (param1 >> 0) & 3);
                CanbusUtil.sendParam(69, new int[]{(param2 >> 7) & 1});
                CanbusUtil.sendParam(70, (param2 >> 6) & 1);
                CanbusUtil.sendParam(71, (param2 >> 5) & 1);
                CanbusUtil.sendParam(72, (param2 >> 4) & 1);
                CanbusUtil.sendParam(73, (param2 >> 2) & 3);
                CanbusUtil.sendParam(74, (param2 >> 0) & 3);
                CanbusUtil.sendParam(75, new int[]{(param3 >> 7) & 1});
                CanbusUtil.sendParam(76, (param3 >> 6) & 1);
                CanbusUtil.sendParam(77, (param3 >> 5) & 1);
                CanbusUtil.sendParam(78, (param3 >> 4) & 1);
                CanbusUtil.sendParam(79, (param3 >> 3) & 1);
                CanbusUtil.sendParam(80, (param3 >> 2) & 1);
                CanbusUtil.sendParam(81, (param3 >> 0) & 3);
                CanbusUtil.sendParam(82, new int[]{(param4 >> 6) & 3});
                CanbusUtil.sendParam(83, (param4 >> 3) & 7);
                CanbusUtil.sendParam(84, (param4 >> 0) & 7);
                // Masking with 255 turns the signed bytes 6 to 8 into 0 to 255 for params 85 to
                // 87.
                CanbusUtil.sendParam(85, (param5 >> 0) & 255);
                CanbusUtil.sendParam(86, (param6 >> 0) & 255);
                CanbusUtil.sendParam(87, (param7 >> 0) & 255);
                CanbusUtil.sendParam(88, new int[]{(param8 >> 7) & 1});
                CanbusUtil.sendParam(89, (param8 >> 6) & 1);
                CanbusUtil.sendParam(90, (param8 >> 4) & 3);
                CanbusUtil.sendParam(91, (param8 >> 3) & 1);
                CanbusUtil.sendParam(92, (param8 >> 1) & 3);
                break;
            }

            case 11: {
                int param1 = data[offsetStart + 2] & 255;
                int param2 = data[offsetStart + 3] & 255;
                int param3 = data[offsetStart + 4] & 255;
                int param4 = data[offsetStart + 5] & 255;
                int param5 = data[offsetStart + 6] & 255;
                int param6 = data[offsetStart + 7] & 255;
                int param7 = data[offsetStart + 8] & 255;
                int param8 = data[offsetStart + 9] & 255;
                int param9 = data[offsetStart + 10] & 255;
                int param10 = data[offsetStart + 11] & 255;
                int param11 = data[offsetStart + 12] & 255;
                int param12 = data[offsetStart + 13] & 255;
                int param13 = data[offsetStart + 14] & 255;
                int param14 = data[offsetStart + 15] & 255;
                int param15 = data[offsetStart + 16] & 255;
                int param16 = data[offsetStart + 17] & 255;
                // Sixteen bytes form eight big-endian 16-bit values for params 7 to 14. For
                // example, 0x12, 0x34 gives 4660.
                CanbusUtil.sendParam(7, ((param1 << 8) & 65280) | (param2 & 255));
                CanbusUtil.sendParam(8, ((param3 << 8) & 65280) | (param4 & 255));
                CanbusUtil.sendParam(9, ((param5 << 8) & 65280) | (param6 & 255));
                CanbusUtil.sendParam(10, ((param7 << 8) & 65280) | (param8 & 255));
                CanbusUtil.sendParam(11, ((param9 << 8) & 65280) | (param10 & 255));
                CanbusUtil.sendParam(12, ((param11 << 8) & 65280) | (param12 & 255));
                CanbusUtil.sendParam(13, ((param13 << 8) & 65280) | (param14 & 255));
                CanbusUtil.sendParam(14, ((param15 << 8) & 65280) | (param16 & 255));
                break;
            }

            case 12: {
                int param1 = data[offsetStart + 2] & 255;
                int param2 = data[offsetStart + 3] & 255;
                int param3 = data[offsetStart + 4] & 255;
                int param4 = data[offsetStart + 5] & 255;
                int param5 = data[offsetStart + 6] & 255;
                int param6 = data[offsetStart + 7] & 255;
                int param7 = data[offsetStart + 8] & 255;
                int param8 = data[offsetStart + 9] & 255;
                int param9 = data[offsetStart + 10] & 255;
                int param10 = data[offsetStart + 11] & 255;
                int param11 = data[offsetStart + 12] & 255;
                int param12 = data[offsetStart + 13] & 255;
                int param13 = data[offsetStart + 14] & 255;
                int param14 = data[offsetStart + 15] & 255;
                int param15 = data[offsetStart + 16] & 255;
                int param16 = data[offsetStart + 17] & 255;
                int param17 = data[offsetStart + 18] & 255;
                int param18 = data[offsetStart + 19] & 255;
                int param19 = data[offsetStart + 20] & 255;
                int param20 = data[offsetStart + 21] & 255;
                int param21 = data[offsetStart + 22] & 255;
                int param22 = data[offsetStart + 23] & 255;
                int param23 = data[offsetStart + 24] & 255;
                int param24 = data[offsetStart + 25] & 255;
                int param25 = data[offsetStart + 26] & 255;
                int param26 = data[offsetStart + 27] & 255;
                int param27 = data[offsetStart + 28] & 255;
                int param28 = data[offsetStart + 29] & 255;
                int param29 = data[offsetStart + 30] & 255;
                int param30 = data[offsetStart + 31] & 255;
                // Thirty bytes form fifteen 16-bit values sent in descending param order. The pair
                // at bytes 2 and 3 goes to param 29, and the pair at bytes 30 and 31 goes to param
                // 15.
                CanbusUtil.sendParam(29, ((param1 << 8) & 65280) | (param2 & 255));
                CanbusUtil.sendParam(28, ((param3 << 8) & 65280) | (param4 & 255));
                CanbusUtil.sendParam(27, ((param5 << 8) & 65280) | (param6 & 255));
                CanbusUtil.sendParam(26, ((param7 << 8) & 65280) | (param8 & 255));
                CanbusUtil.sendParam(25, ((param9 << 8) & 65280) | (param10 & 255));
                CanbusUtil.sendParam(24, ((param11 << 8) & 65280) | (param12 & 255));
                CanbusUtil.sendParam(23, ((param13 << 8) & 65280) | (param14 & 255));
                CanbusUtil.sendParam(22, ((param15 << 8) & 65280) | (param16 & 255));
                CanbusUtil.sendParam(21, ((param17 << 8) & 65280) | (param18 & 255));
                CanbusUtil.sendParam(20, ((param19 << 8) & 65280) | (param20 & 255));
                CanbusUtil.sendParam(19, ((param21 << 8) & 65280) | (param22 & 255));
                CanbusUtil.sendParam(18, ((param23 << 8) & 65280) | (param24 & 255));
                CanbusUtil.sendParam(17, ((param25 << 8) & 65280) | (param26 & 255));
                CanbusUtil.sendParam(16, ((param27 << 8) & 65280) | (param28 & 255));
                CanbusUtil.sendParam(15, ((param29 << 8) & 65280) | (param30 & 255));
                break;
            }

            case 13:
                // Bit fields of bytes 2 to 4 go to params 93 to 107. Params 93, 99 and 103 use the
                // int[] overload.
                CanbusUtil.sendParam(93, new int[]{(data[offsetStart + 2] >> 7) & 1});
                CanbusUtil.sendParam(94, (data[offsetStart + 2] >> 6) & 1);
                CanbusUtil.sendParam(95, (data[offsetStart + 2] >> 3) & 7);
                CanbusUtil.sendParam(96, (data[offsetStart + 2] >> 2) & 1);
                CanbusUtil.sendParam(97, (data[offsetStart + 2] >> 1) & 1);
                CanbusUtil.sendParam(98, (data[offsetStart + 2] >> 0) & 1);
                CanbusUtil.sendParam(99, new int[]{(data[offsetStart + 3] >> 6) & 3});
                CanbusUtil.sendParam(100, (data[offsetStart + 3] >> 5) & 1);
                CanbusUtil.sendParam(101, (data[offsetStart + 3] >> 3) & 3);
                CanbusUtil.sendParam(102, (data[offsetStart + 3] >> 1) & 3);
                CanbusUtil.sendParam(103, new int[]{(data[offsetStart + 4] >> 7) & 1});
                CanbusUtil.sendParam(104, (data[offsetStart + 4] >> 5) & 3);
                CanbusUtil.sendParam(105, (data[offsetStart + 4] >> 3) & 3);
                CanbusUtil.sendParam(106, (data[offsetStart + 4] >> 2) & 1);
                CanbusUtil.sendParam(107, (data[offsetStart + 4] >> 1) & 1);
                break;

            case 14:
                // Bit fields of bytes 2 to 4 go to params 108 to 116. Params 108, 111 and 115 use
                // the int[] overload.
                CanbusUtil.sendParam(108, new int[]{(data[offsetStart + 2] >> 6) & 3});
                CanbusUtil.sendParam(109, (data[offsetStart + 2] >> 4) & 3);
                CanbusUtil.sendParam(110, (data[offsetStart + 2] >> 3) & 1);
                CanbusUtil.sendParam(111, new int[]{(data[offsetStart + 3] >> 7) & 1});
                CanbusUtil.sendParam(112, (data[offsetStart + 3] >> 6) & 1);
                CanbusUtil.sendParam(113, (data[offsetStart + 3] >> 5) & 1);
                CanbusUtil.sendParam(114, (data[offsetStart + 3] >> 4) & 1);
                CanbusUtil.sendParam(115, new int[]{(data[offsetStart + 4] >> 6) & 3});
                CanbusUtil.sendParam(116, (data[offsetStart + 4] >> 3) & 7);
                break;

            case 127:
                // The rest of the frame after the two header bytes is decoded with the platform
                // default charset and becomes the display name.
                CanbusUtil.setDisplayName(new String(data, offsetStart + 2, length - 2));
                break;

            case 37: {
                // Bits 7, 6, 5 and 2 and the low two bits go to params 60 to 64. Bytes 3 to 7 go,
                // masked to unsigned, to params 55 to 59.
                int flags = data[offsetStart + 2] & 255;
                CanbusUtil.sendParam(60, (flags >> 7) & 1);
                CanbusUtil.sendParam(61, (flags >> 6) & 1);
                CanbusUtil.sendParam(62, (flags >> 5) & 1);
                CanbusUtil.sendParam(63, (flags >> 2) & 1);
                CanbusUtil.sendParam(64, (flags >> 0) & 3);
                CanbusUtil.sendParam(55, data[offsetStart + 3] & 255);
                CanbusUtil.sendParam(56, data[offsetStart + 4] & 255);
                CanbusUtil.sendParam(57, data[offsetStart + 5] & 255);
                CanbusUtil.sendParam(58, data[offsetStart + 6] & 255);
                CanbusUtil.sendParam(59, data[offsetStart + 7] & 255);
                break;
            }

            case 125:
                // Acts only when byte 2 is 1. Bits 3 and 4 of byte 3 set the light states, and the
                // whole byte is also pushed to the registered callbacks under code 1049 with the
                // leading value 11.
                if ((data[offsetStart + 2] & 255) == 1) {
                    CommandPackets.applyLightStates((data[offsetStart + 3] >> 3) & 1, (data[offsetStart + 3] >> 4) & 1, 0);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, data[offsetStart + 3] & 255}, null, null);
                }
                break;

            case 17:
                CanbusUtil.sendParam(45, data[offsetStart + 2] & 255);
                break;

            case 16: {
                // Bytes 3 to 5 form a big-endian 24-bit odometer reading. For example, 0x01, 0x86,
                // 0xA0 gives 100000. It is sent as an array to param 51 and as a plain int to
                // param 162.
                int odometer = ((data[offsetStart + 3] << 16) & 16711680) | ((data[offsetStart + 4] << 8) & 65280) | (data[offsetStart + 5] & 255);
                CanbusUtil.sendParam(51, new int[]{odometer});
                CanbusUtil.sendParam(162, odometer);
                // Each reminder raises its alarm when it is switched on, its baseline is nonzero,
                // and DATA[162] is strictly above limit plus baseline. With limitOne 10000 and
                // valueOne 50000, a reading of 60001 gives 1 and 60000 gives 0. A switched-off
                // reminder always sends 0.
                if (switchOneEnabled == 1) {
                    if (DataCanbus.DATA[162] > limitOne + valueOne && valueOne != 0) {
                        CanbusUtil.sendParam(170, 1);
                    } else {
                        CanbusUtil.sendParam(170, 0);
                    }
                } else {
                    CanbusUtil.sendParam(170, 0);
                }
                if (switchTwoEnabled == 1) {
                    if (DataCanbus.DATA[162] > limitTwo + valueTwo && valueTwo != 0) {
                        CanbusUtil.sendParam(172, 1);
                    } else {
                        CanbusUtil.sendParam(172, 0);
                    }
                } else {
                    CanbusUtil.sendParam(172, 0);
                }
                if (switchThreeEnabled == 1) {
                    if (DataCanbus.DATA[162] > limitThree + valueThree && valueThree != 0) {
                        CanbusUtil.sendParam(173, 1);
                    } else {
                        CanbusUtil.sendParam(173, 0);
                    }
                } else {
                    CanbusUtil.sendParam(173, 0);
                }
                break;
            }
        }
    }

    @Override
    public void cmd(int updateCode, int[] intValues, float[] floatValues, String[] stringValues) {
        // Codes 0 and 2 forward two ints to the MCU and code 1 forwards one, so the caller's array
        // must be at least that long. Code 8 edits the reminder settings.
        switch (updateCode) {
            case 0:
                ToolkitDev.writeMcu(227, 132, 2, intValues[0], intValues[1]);
                return;

            case 1:
                ToolkitDev.writeMcu(227, 130, 1, intValues[0]);
                return;

            case 2:
                ToolkitDev.writeMcu(227, 131, 2, intValues[0], intValues[1]);
                return;

            case 8:
                // intValues[0] values 1 to 7 pick the setting in the same order as store slots 1
                // to 7, and intValues[1] is the new value.
                switch (intValues[0]) {
                    case 1:
                        setSwitchOneEnabled(intValues[1]);
                        return;
                    case 2:
                        setMode(intValues[1]);
                        return;
                    case 3:
                        setLimitOne(intValues[1]);
                        return;
                    case 4:
                        setSwitchTwoEnabled(intValues[1]);
                        return;
                    case 5:
                        setLimitTwo(intValues[1]);
                        return;
                    case 6:
                        setSwitchThreeEnabled(intValues[1]);
                        return;
                    case 7:
                        setLimitThree(intValues[1]);
                        return;
                    case 255:
                        // Code 255 restarts the reminder named by intValues[1]. Any other number
                        // in intValues[1] falls through and just returns.
                        switch (intValues[1]) {
                            case 1:
                                // Reminder one moves to 6 months and 10000 distance. It then takes
                                // the current odometer as its baseline (slot 8, param 174) and
                                // today's packed date as its start (slot 9, param 175).
                                setMode(6);
                                setLimitOne(10000);
                                valueOne = DataCanbus.DATA[162];
                                // As in the setters, the store is written only when the value has
                                // changed.
                                if (store.get(8, 0) != valueOne) {
                                    store.putDelay(8, valueOne);
                                }
                                CanbusUtil.sendParam(174, valueOne);
                                Time t = new Time(Time.getCurrentTimezone());
                                t.setToNow();
                                byte year = (byte) (t.year - 2000);
                                byte month = (byte) (t.month + 1);
                                byte day = (byte) t.monthDay;
                                dateKey = (year << 16 & 0xFF0000) | (month << 8 & 0xFF00) | (day & 0xFF);
                                if (store.get(9, 0) != dateKey) {
                                    store.putDelay(9, dateKey);
                                }
                                CanbusUtil.sendParam(175, dateKey);
                                return;
                            case 2:
                                // Reminders two and three reset only their distance limit and
                                // baseline: slot 10 and param 176, or slot 11 and param 177.
                                setLimitTwo(10000);
                                valueTwo = DataCanbus.DATA[162];
                                if (store.get(10, 0) != valueTwo) {
                                    store.putDelay(10, valueTwo);
                                }
                                CanbusUtil.sendParam(176, valueTwo);
                                return;
                            case 3:
                                setLimitThree(10000);
                                valueThree = DataCanbus.DATA[162];
                                if (store.get(11, 0) != valueThree) {
                                    store.putDelay(11, valueThree);
                                }
                                CanbusUtil.sendParam(177, valueThree);
                                return;
                            default:
                        }
                    default:
                        return;
                }
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int masked) {
        // A new listener immediately receives the current value for codes 0 to 177. This range
        // covers every param this module sends, up to 177. Codes outside it are ignored.
        if (updateCode >= 0 && updateCode < 178) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int updateCode, int[] intValues, float[] floatValues, String[] stringValues) {
        // No queries are answered; the method always returns null.
        return null;
    }

    /**
     * Each setter follows the same pattern: it updates the shared static field, broadcasts its
     * param, and persists the value when it differs from the stored one. The store default must
     * match the field default, or the first comparison is wrong. This one uses param 167 and slot
     * 1.
     */
    public final void setSwitchOneEnabled(int enabled) {
        switchOneEnabled = enabled;
        CanbusUtil.sendParam(167, switchOneEnabled);
        if (store.get(1, 0) != switchOneEnabled) {
            store.putDelay(1, switchOneEnabled);
        }
    }

    /**
     * Uses param 164 and slot 2, with a default of 1.
     */
    public final void setMode(int val) {
        mode = val;
        CanbusUtil.sendParam(164, mode);
        if (store.get(2, 1) != mode) {
            store.putDelay(2, mode);
        }
    }

    /**
     * Uses param 163 and slot 3, with a default of 1000.
     */
    public final void setLimitOne(int val) {
        limitOne = val;
        CanbusUtil.sendParam(163, limitOne);
        if (store.get(3, 1000) != limitOne) {
            store.putDelay(3, limitOne);
        }
    }

    /**
     * Uses param 168 and slot 4.
     */
    public final void setSwitchTwoEnabled(int enabled) {
        switchTwoEnabled = enabled;
        CanbusUtil.sendParam(168, switchTwoEnabled);
        if (store.get(4, 0) != switchTwoEnabled) {
            store.putDelay(4, switchTwoEnabled);
        }
    }

    /**
     * Uses param 165 and slot 5, with a default of 1000.
     */
    public final void setLimitTwo(int val) {
        limitTwo = val;
        CanbusUtil.sendParam(165, limitTwo);
        if (store.get(5, 1000) != limitTwo) {
            store.putDelay(5, limitTwo);
        }
    }

    /**
     * Uses param 169 and slot 6.
     */
    public final void setSwitchThreeEnabled(int enabled) {
        switchThreeEnabled = enabled;
        CanbusUtil.sendParam(169, switchThreeEnabled);
        if (store.get(6, 0) != switchThreeEnabled) {
            store.putDelay(6, switchThreeEnabled);
        }
    }

    /**
     * Uses param 166 and slot 7, with a default of 1000.
     */
    public final void setLimitThree(int val) {
        limitThree = val;
        CanbusUtil.sendParam(166, limitThree);
        if (store.get(7, 1000) != limitThree) {
            store.putDelay(7, limitThree);
        }
    }

    // Dates are packed as (year << 16) | (month << 8) | day.
    public final boolean isPastLimit(int storedDate, int currentDate, int monthOffset) {
        // Both packed dates are split back into year, month and day using 8-bit fields.
        int storedYear = (storedDate >> 16) & 255;
        int storedMonth = (storedDate >> 8) & 255;
        int storedDay = storedDate & 255;
        int currentYear = (currentDate >> 16) & 255;
        int currentMonth = (currentDate >> 8) & 255;
        int currentDay = currentDate & 255;

        // Across a year boundary, 12 months are added for each year passed before comparing. For
        // example, with stored year 31, month 11, day 15 and an offset of 6, a current date of
        // year 32, month 5 gives 17 equal to 17, so the result is true from day 16. Month 6 gives
        // 18, which is past 17, so it is true on any day.
        if (currentYear > storedYear) {
            if (currentMonth + 12 * (currentYear - storedYear) > monthOffset + storedMonth) return true;
            if (currentMonth + 12 * (currentYear - storedYear) == monthOffset + storedMonth && currentDay > storedDay) {
                return true;
            }
        } else if (currentYear == storedYear) {
            // Within the same year the month offset is compared directly, and on the boundary
            // month the day must be strictly later.
            if (currentMonth > monthOffset + storedMonth) return true;
            if (currentMonth == monthOffset + storedMonth && currentDay > storedDay) {
                return true;
            }
        }
        // A current year earlier than the stored year, or a date not yet past the boundary,
        // returns false.
        return false;
    }
}
