/*
 * Bridges a vehicle CAN adapter and the head unit in both directions: parseFrame decodes incoming
 * frames by their type byte into numbered parameters, key events, climate levels and steering
 * angles, while the Runnable tasks and sendValues build outgoing MCU packets for clock, source
 * mode and display text. onInit picks which tasks to queue or register on app and sensor event
 * channels according to CanBusState.lastSource, and onRelease removes all of them, so the two must
 * be kept in step when a source case is added. Key decoding keeps the matched table row between a
 * press frame and its release frame, with 255 meaning no key pending. The clock task caches what
 * it last sent, so repeat runs send nothing until the time bucket or hour format changes.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bus.BusSender;
import bus.CanbusState;
import canlib.BusBuffer;
import canlib.CanResult;
import mcu.CommandSender;
import media.MediaState;
import sensors.SensorData;
import sensors.SensorEvents;
import service.AppUtils;
import service.CanProtocol;
import state.AirControl;
import state.AppEvents;
import state.SourceState;

public class CanbusMessageHandler5 extends BaseModule {
    /**
     * Starts false and becomes true once a type-125 subtype-8 frame arrives; from then on type-38
     * steering frames are ignored, and nothing in this class sets it back.
     */
    public boolean radioActive = false;
    /**
     * Key code looked up by the latest type-32 or type-39 frame; for type 39 it carries bit 7, so
     * a raw code of 5 is stored as 133.
     */
    public int code = 0;
    /**
     * Row of mapping found by the most recent matching key frame; the release branch reads it,
     * then sets 255 so a later release frame with an unmatched code sends nothing. It starts at 0,
     * the Java default.
     */
    public int matchIndex;
    // CAN key code -> system key code
    public int[][] mapping = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 26}, {7, 2}, {8, 13}, {9, 6}, {10, 12}, {11, 5},
            {12, 34}, {13, 35}, {14, 32}, {15, 33}, {16, 5}, {17, 29}, {18, 1}, {129, 3}, {130, 4}, {131, 34},
            {132, 35}, {133, 32}, {134, 33}, {135, 29}, {136, 5}, {137, 6}, {138, 25}, {139, 25}, {144, 34}, {145, 35},
            {146, 32}, {147, 33}, {160, 31}, {161, 30}};
    /**
     * altMapping counterpart of code, filled by type-41 subtype-1 frames.
     */
    public int value = 0;
    /**
     * altMapping counterpart of matchIndex, with the same 255 convention after a release.
     */
    public int lastMatchIndex;
    // alternative CAN key code -> system key code
    public int[][] altMapping = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {7, 1}, {8, 24}, {9, 25}, {10, 12}, {11, -1}, {12, -1},
            {13, 55}, {14, -1}, {15, 54}, {16, 34}, {17, 35}, {18, 32}, {19, 33}, {20, 29}, {21, 6}, {22, 5}};
    /**
     * Last feedback byte seen in a type-64 frame; the reactions there fire only when a new byte
     * differs from this one.
     */
    public int lastState = 0;
    /**
     * Set when a type-64 feedback of 0 made this class launch an app; a later feedback of 1 sends
     * key 6 only if it is set. Nothing in this class clears it.
     */
    public boolean flagSent = false;

    /**
     * Pushes the current source display to the MCU; queued at start for some sources and re-run on
     * volume, speed and temperature events for others.
     */
    public Runnable displayTask = new Runnable() {
        @Override
        public void run() {
            sendDisplayInfo();
        }
    };
    /**
     * The -1 starting values never equal a computed bucket or format flag, so the first run of
     * timeTask always sends.
     */
    public long lastMinutes = -1L;
    public int lastFormat = -1;

    /**
     * Sends date, time and the 12/24-hour flag to the MCU, skipping the send when neither the time
     * bucket nor the format has changed since the last run.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            int hour_24;
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Bucket value compared against lastMinutes below; it is derived from epoch
            // milliseconds divided by 6000.
            long minutes = time.toMillis(false) / 6000L;
            // 24-hour format is sent as 0 and 12-hour format as 1.
            if (DateFormat.is24HourFormat(App.getInstance())) {
                hour_24 = 0;
            } else {
                hour_24 = 1;
            }
            // Goes through the static accessors rather than the fields directly; caching both
            // values before sending makes a second run with the same inputs a no-op.
            if (CanbusMessageHandler5.getLastMinutes(CanbusMessageHandler5.this) != minutes || CanbusMessageHandler5.getLastFormat(CanbusMessageHandler5.this) != hour_24) {
                CanbusMessageHandler5.setLastMinutes(CanbusMessageHandler5.this, minutes);
                CanbusMessageHandler5.setLastFormat(CanbusMessageHandler5.this, hour_24);
                // Year is sent as an offset from 2000 and the month is shifted up by one because
                // android.text.format.Time months run 0 to 11; each field is narrowed to a byte.
                CommandSender.sendMcuData(227, 197, 6, hour_24, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute);
            }
        }
    };
    /**
     * Sends one mode byte in a 227/133 packet chosen by the source id; several ids share a byte,
     * and any id not listed sends nothing.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lastSource) {
                case 6095303:
                case 6160839:
                case 9830854:
                    CommandSender.sendMcuData(227, 133, 1, 7);
                    return;
                case 6226375:
                case 10944966:
                    CommandSender.sendMcuData(227, 133, 1, 9);
                    return;
                case 6291911:
                case 6488519:
                    CommandSender.sendMcuData(227, 133, 1, 11);
                    return;
                case 6881734:
                    CommandSender.sendMcuData(227, 133, 1, 5);
                    return;
                case 7733702:
                    CommandSender.sendMcuData(227, 133, 1, 4);
                    return;
                case 9634246:
                case 9699782:
                    CommandSender.sendMcuData(227, 133, 1, 6);
                    return;
                case 10682822:
                    CommandSender.sendMcuData(227, 133, 1, 8);
                    return;
                case 11010502:
                    CommandSender.sendMcuData(227, 133, 1, 10);
                    return;
                case 11534775:
                case 12190148:
                    CommandSender.sendMcuData(227, 133, 1, 1);
                    return;
                case 12845508:
                    CommandSender.sendMcuData(227, 133, 1, 2);
                    return;
                case 13500868:
                    CommandSender.sendMcuData(227, 133, 1, 3);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * For the listed source ids it sends the packet built by sendModeInfo; every other id falls
     * back to CanbusState.sendModeDetail.
     */
    public Runnable screenTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lastSource) {
                case 6095303:
                case 6160839:
                case 6226375:
                case 7733702:
                case 9634246:
                case 9699782:
                case 9830854:
                case 10682822:
                case 10944966:
                case 11010502:
                case 12190148:
                case 12845508:
                case 13500868:
                    CanbusMessageHandler5.runModeUpdate(CanbusMessageHandler5.this);
                    return;
                default:
                    CanbusState.sendModeDetail();
                    return;
            }
        }
    };
    /**
     * Mirrors the power state into parameter 160: 1 only when powerState is exactly 1, 0 for any
     * other value.
     */
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            if (SourceState.powerState == 1) {
                CanbusFactory.sendParam(160, 1);
            } else {
                CanbusFactory.sendParam(160, 0);
            }
        }
    };

    /**
     * Static accessors used by the anonymous timeTask; each setter returns the value it stored.
     */
    public static long getLastMinutes(CanbusMessageHandler5 handler) {
        return handler.lastMinutes;
    }

    public static long setLastMinutes(CanbusMessageHandler5 handler, long minutes) {
        handler.lastMinutes = minutes;
        return minutes;
    }

    public static int getLastFormat(CanbusMessageHandler5 handler) {
        return handler.lastFormat;
    }

    public static int setLastFormat(CanbusMessageHandler5 handler, int format) {
        handler.lastFormat = format;
        return format;
    }

    /**
     * Static entry point that lets screenTask reach the final sendModeInfo.
     */
    public static void runModeUpdate(CanbusMessageHandler5 handler) {
        handler.sendModeInfo();
    }

    /**
     * Registers the shared repeat-start task on the clock channel, sets the module settings to
     * their defaults, then adds source-specific tasks and listeners; modeTask is queued last for
     * every source.
     */
    @Override
    public void onInit() {
        AppEvents.clockChannel.register(CanbusState.repeatStartTask, 1);
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enableSource = 1;
        this.settings.enableTop = 1;
        this.settings.enableBack = 1;
        this.settings.keepAlive = 0;
        this.settings.clearTop = 0;
        this.settings.enableMode = 0;
        // Each case decides which tasks run once at start (addToQueueJ) and which run again on
        // events (register); settings overrides happen before any task is queued.
        switch (CanBusState.lastSource) {
            case 4456887:
            case 7406022:
            case 7471558:
            case 7602630:
                CanbusFactory.addToQueueJ(this.timeTask);
                CanbusFactory.addToQueueJ(this.screenTask);
                break;
            // These two source ids add nothing here, so only modeTask is queued for them.
            case 4522423:
            case 12059063:
                break;
            case 6095303:
            case 6160839:
            case 6226375:
            case 7733702:
            case 9634246:
            case 9699782:
            case 9830854:
            case 10682822:
            case 10944966:
            case 11010502:
            case 12190148:
            case 12845508:
            case 13500868:
                // For these ids screenTask runs only when the mode channel fires, not once at
                // start.
                AppEvents.modeChannel.register(this.screenTask, 1);
                break;
            case 6291911:
                // The two ids that set keepAlive and enableMode are also the ones handled
                // differently in parseFrame types 6 and 64, and the only ones that register
                // stateTask on the power channel.
                this.settings.keepAlive = 1;
                this.settings.enableMode = 1;
                CanbusFactory.addToQueueJ(this.timeTask);
                CanbusFactory.addToQueueJ(this.screenTask);
                AppEvents.modeChannel.register(this.screenTask, 1);
                AppEvents.volumeChannel.register(this.displayTask, 1);
                SensorEvents.speedEvents.register(this.displayTask, 1);
                SensorEvents.tempEvents.register(this.displayTask, 1);
                AppEvents.powerChannel.register(this.stateTask, 1);
                break;
            case 6488519:
                this.settings.keepAlive = 1;
                // Only this id sets modeType; the rest of its registrations match the case above.
                this.settings.modeType = 2;
                this.settings.enableMode = 1;
                CanbusFactory.addToQueueJ(this.timeTask);
                CanbusFactory.addToQueueJ(this.screenTask);
                AppEvents.modeChannel.register(this.screenTask, 1);
                AppEvents.volumeChannel.register(this.displayTask, 1);
                SensorEvents.speedEvents.register(this.displayTask, 1);
                SensorEvents.tempEvents.register(this.displayTask, 1);
                AppEvents.powerChannel.register(this.stateTask, 1);
                break;
            case 6881734:
                CanbusFactory.addToQueueJ(this.timeTask);
                CanbusFactory.addToQueueJ(this.screenTask);
                AppEvents.volumeChannel.register(this.displayTask, 1);
                SensorEvents.speedEvents.register(this.displayTask, 1);
                SensorEvents.tempEvents.register(this.displayTask, 1);
                break;
            case 7274948:
                CanbusFactory.addToQueueJ(this.displayTask);
                CanbusFactory.addToQueueJ(this.timeTask);
                break;
            case 8257988:
            case 11665847:
            case 11731383:
            case 13566404:
                CanbusFactory.addToQueueJ(this.timeTask);
                CanbusFactory.addToQueueJ(this.displayTask);
                AppEvents.volumeChannel.register(this.displayTask, 1);
                SensorEvents.speedEvents.register(this.displayTask, 1);
                SensorEvents.tempEvents.register(this.displayTask, 1);
                break;
            case 11534775:
            case 11600311:
                CanbusFactory.addToQueueJ(this.timeTask);
                break;
            // Any id not listed gets screenTask queued once, which in turn falls back to
            // CanbusState.sendModeDetail.
            default:
                CanbusFactory.addToQueueJ(this.screenTask);
                break;
        }
        CanbusFactory.addToQueueJ(this.modeTask);
    }

    /**
     * Removes every task and listener that onInit can add for any source id, without checking
     * which ones this source actually used, and unregisters the shared clock task.
     */
    @Override
    public void onRelease() {
        AppEvents.clockChannel.unregister(CanbusState.repeatStartTask);
        // Sends the shared repeat task after the clock registration is removed.
        BusSender.sendRepeat(CanbusState.repeatTask);
        AppEvents.volumeChannel.unregister(this.displayTask);
        SensorEvents.speedEvents.unregister(this.displayTask);
        SensorEvents.tempEvents.unregister(this.displayTask);
        CanbusFactory.removeFromQueueJ(this.displayTask);
        CanbusFactory.removeFromQueueJ(this.screenTask);
        CanbusFactory.removeFromQueueJ(this.modeTask);
        CanbusFactory.removeFromQueueJ(this.timeTask);
        AppEvents.modeChannel.unregister(this.screenTask);
        AppEvents.powerChannel.unregister(this.stateTask);
    }

    /**
     * Maps a command number to one outgoing MCU packet copied from ints; the caller must supply as
     * many ints as the chosen case reads, or the array access throws. Other command numbers send
     * nothing.
     */
    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                CommandSender.sendMcuData(227, 199, 3, ints[0], ints[1], ints[2]);
                break;
            case 1:
                CommandSender.sendMcuData(227, 131, 2, ints[0], ints[1]);
                break;
            case 2:
                CommandSender.sendMcuData(227, 144, 2, ints[0], ints[1]);
                break;
            case 3:
                CommandSender.sendMcuData(227, 168, 2, ints[0], ints[1]);
                break;
            case 4:
                // The two fixed bytes after the length stay constant; only ints[0] varies.
                CommandSender.sendMcuData(227, 239, 3, 125, 75, ints[0]);
                break;
            case 5:
                CommandSender.sendMcuData(227, 200, 2, ints[0], ints[1]);
                break;
            case 6:
                // Five caller values followed by four zero bytes fill the declared length of 11.
                CommandSender.sendMcuData(227, 239, 11, 125, 242, ints[0], ints[1], ints[2], ints[3], ints[4], 0, 0, 0, 0);
                break;
            // Needs a non-null, non-empty ints, but its contents are not read; the last packet
            // byte is 0 when powerState is 1 and 9 otherwise.
            case 1003:
                if (ints != null && ints.length > 0) {
                    if (SourceState.powerState == 1) {
                        CommandSender.sendMcuData(227, 199, 3, 12, 1, 0);
                        return;
                    } else {
                        CommandSender.sendMcuData(227, 199, 3, 12, 1, 9);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * frame[state] is the type byte and payload reading starts at state+2; frame[state+1] is not
     * read here. The switch is on a signed byte, so a type byte above 127 lands in the default
     * branch.
     */
    @Override
    public void parseFrame(byte[] frame, int state, int type) {
        switch (frame[state]) {
            case 6: {
                byte data0 = frame[state + 2];
                byte data1 = frame[state + 3];
                byte data2 = frame[state + 4];
                byte data3 = frame[state + 5];
                // Each flag is one bit shifted down and masked with 1, giving 0 or 1 per
                // parameter.
                CanbusFactory.sendParam(42, (data0 >> 7) & 1);
                int source = CanBusState.lastSource;
                // For the two ids also special-cased in onInit, parameter 43 is read from bit 5
                // instead of bit 3.
                if (source != 6291911 && source != 6488519) {
                    CanbusFactory.sendParam(43, (data0 >> 3) & 1);
                } else {
                    CanbusFactory.sendParam(43, (data0 >> 5) & 1);
                }
                CanbusFactory.sendParam(55, (data0 >> 4) & 1);
                CanbusFactory.sendParam(48, (data0 >> 2) & 1);
                CanbusFactory.sendParam(46, (data0 >> 1) & 1);
                CanbusFactory.sendParam(47, (data0 >> 0) & 1);
                CanbusFactory.sendParam(81, (data1 >> 4) & 1);
                CanbusFactory.sendParam(84, (data1 >> 7) & 1);
                CanbusFactory.sendParam(82, (data1 >> 6) & 1);
                CanbusFactory.sendParam(83, (data1 >> 5) & 1);
                // The low four bits of data1 form a 0 to 15 value.
                CanbusFactory.sendParam(44, (data1 >> 0) & 15);
                // Raw 0 is sent as -2 and 254 as -3; any other value is sent as the signed byte,
                // so raw 200 arrives as -56.
                int temp = data2 & 255;
                if (temp == 0) {
                    CanbusFactory.sendParam(40, -2);
                } else if (temp == 254) {
                    CanbusFactory.sendParam(40, -3);
                } else {
                    CanbusFactory.sendParam(40, data2);
                }
                int temp2 = data3 & 255;
                if (temp2 == 0) {
                    CanbusFactory.sendParam(41, -2);
                } else if (temp2 == 254) {
                    CanbusFactory.sendParam(41, -3);
                } else {
                    CanbusFactory.sendParam(41, data3);
                }
                break;
            }
            // Steering key frame: byte 2 is the key code and byte 3 is nonzero while pressed. A
            // press sends the mapped key with 0; a release sends the remembered row's key with 1.
            case 32: {
                byte keyId = frame[state + 2];
                byte keyFlag = frame[state + 3];
                this.code = keyId & 255;
                int n2 = 0;
                // Linear search that stops at the first row whose first column equals code; when
                // nothing matches, n2 ends equal to mapping.length.
                while (n2 < this.mapping.length) {
                    if (this.code == this.mapping[n2][0]) {
                        // No row of mapping has 0 in its first column, so this guard and the match
                        // condition always agree.
                        if (this.code != 0) {
                            this.matchIndex = n2;
                        }
                        break;
                    }
                    n2++;
                }
                // Press: an unknown code sends nothing, but a matched row has already been stored
                // in matchIndex for the release.
                if ((keyFlag & 255) != 0) {
                    if (n2 < this.mapping.length) {
                        BusSender.sendKeyEvent(this.mapping[n2][1], 0);
                    }
                    break;
                }
                // Release: uses the stored row rather than n2, so a release frame carrying code 0
                // still releases the key. Example: press code 5 stores row 4 and sends key 18 with
                // 0; release code 0 sends key 18 with 1 and resets matchIndex to 255.
                int last = this.matchIndex;
                if (last < this.mapping.length && last != 255) {
                    BusSender.sendKeyEvent(this.mapping[last][1], 1);
                }
                this.matchIndex = 255;
                break;
            }
            // Second status frame: data0, data1 and bytes 7 and 8 are unpacked bit by bit, and
            // bytes 4 and 5 hold two temperatures.
            case 33: {
                byte data0 = frame[state + 2];
                byte data1 = frame[state + 3];
                byte data2 = frame[state + 4];
                byte data3 = frame[state + 5];
                byte data4 = frame[state + 6];
                CanbusFactory.sendParam(10, (data0 >> 7) & 1);
                CanbusFactory.sendParam(11, (data0 >> 6) & 1);
                CanbusFactory.sendParam(12, (data0 >> 5) & 1);
                CanbusFactory.sendParam(13, (data0 >> 4) & 1);
                CanbusFactory.sendParam(53, (data0 >> 3) & 1);
                CanbusFactory.sendParam(14, (data0 >> 2) & 1);
                CanbusFactory.sendParam(15, (data0 >> 1) & 1);
                CanbusFactory.sendParam(38, (data0 >> 0) & 1);
                // Some parameters are sent through the int-array overload instead of a plain int.
                CanbusFactory.sendParam(77, new int[]{(data1 >> 5) & 7});
                CanbusFactory.sendParam(18, (data1 >> 7) & 1);
                CanbusFactory.sendParam(19, (data1 >> 6) & 1);
                CanbusFactory.sendParam(20, (data1 >> 5) & 1);
                CanbusFactory.sendParam(49, new int[]{(frame[state + 7] >> 5) & 1});
                CanbusFactory.sendParam(21, (data1 >> 0) & 15);
                // When this persisted system property is true, the two temperature bytes are
                // swapped before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    data2 = frame[state + 5];
                    data3 = frame[state + 4];
                }
                // Bit 3 of byte 7 is added to both temperatures below and is also sent on its own
                // as parameter 56.
                int offset = (frame[state + 7] >> 3) & 1;
                int temp = data2 & 255;
                if (temp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp == 254) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    // Same 0 and 254 markers as type 6, otherwise signed byte plus offset, so raw
                    // 40 with the bit set sends 41.
                    CanbusFactory.sendParam(27, data2 + offset);
                }
                int temp2 = data3 & 255;
                if (temp2 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp2 == 254) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, data3 + offset);
                }
                // Two 2-bit fields, the low pair and the next pair of data4.
                CanbusFactory.sendParam(29, data4 & 3);
                CanbusFactory.sendParam(30, (data4 >> 2) & 3);
                CanbusFactory.sendParam(26, (frame[state + 7] >> 7) & 1);
                CanbusFactory.sendParam(37, (frame[state + 7] >> 6) & 1);
                CanbusFactory.sendParam(33, (frame[state + 7] >> 4) & 1);
                CanbusFactory.sendParam(56, (frame[state + 7] >> 3) & 1);
                CanbusFactory.sendParam(52, (frame[state + 7] >> 2) & 1);
                // The low two bits of byte 7 form a 0 to 3 value.
                CanbusFactory.sendParam(64, (frame[state + 7] >> 0) & 3);
                CanbusFactory.sendParam(22, new int[]{(frame[state + 8] >> 7) & 1});
                CanbusFactory.sendParam(23, (frame[state + 8] >> 6) & 1);
                CanbusFactory.sendParam(24, (frame[state + 8] >> 5) & 1);
                CanbusFactory.sendParam(50, (frame[state + 8] >> 4) & 1);
                CanbusFactory.sendParam(25, (frame[state + 8] >> 0) & 15);
                break;
            }
            // Four level bytes converted through toLevel into AirControl levels A to D.
            case 34: {
                byte a2 = frame[state + 2];
                byte b2 = frame[state + 3];
                byte c2 = frame[state + 4];
                byte d2 = frame[state + 5];
                AirControl.setLevelA(toLevel((a2 & 255)));
                AirControl.setLevelB(toLevel((b2 & 255)));
                AirControl.setLevelC(toLevel((c2 & 255)));
                AirControl.setLevelD(toLevel((d2 & 255)));
                break;
            }
            // Four level bytes for AirControl levels E to H that also drive the sync flag.
            case 35: {
                byte a3 = frame[state + 2];
                byte b3 = frame[state + 3];
                byte c3 = frame[state + 4];
                byte d3 = frame[state + 5];
                // All four zero clears the sync flag regardless of power state.
                if (a3 == 0 && b3 == 0 && c3 == 0 && d3 == 0) {
                    AirControl.setSyncFlag(0);
                } else if ((CanbusState.savedA != a3 || CanbusState.savedB != b3 || CanbusState.savedC != c3 || CanbusState.savedD != d3) && SourceState.powerState == 0) {
                    AirControl.setSyncFlag(1);
                    CanbusState.delay = 4;
                    BusSender.sendCountdown(CanbusState.countdownTask);
                }
                // Saved after the comparison, so the next frame is compared with this one.
                CanbusState.savedA = a3;
                CanbusState.savedB = b3;
                CanbusState.savedC = c3;
                CanbusState.savedD = d3;
                AirControl.setLevelE(toLevel((a3 & 255)));
                AirControl.setLevelF(toLevel((b3 & 255)));
                AirControl.setLevelG(toLevel((c3 & 255)));
                AirControl.setLevelH(toLevel((d3 & 255)));
                break;
            }
            case 37: {
                byte set = frame[state + 2];
                CanbusFactory.sendParam(99, (set >> 1) & 1);
                CanbusFactory.sendParam(100, (set >> 0) & 1);
                break;
            }
            case 38:
                if (!this.radioActive) {
                    // Steering angle from two bytes with a limit of 540, skipped once radioActive
                    // has been set.
                    CanbusFactory.sendSteerAngleMagnitude15(frame[state + 2], frame[state + 3], false, 540);
                }
                break;
            // Variant key frame whose code gets bit 7 set before lookup, so raw codes reach rows
            // 129 and up.
            case 39: {
                byte keyId = frame[state + 2];
                byte keyFlag = frame[state + 3];
                int keyCode = keyId & 255;
                // Example: raw 1 becomes 129, which mapping turns into key 3.
                this.code = keyCode | 128;
                int n2 = 0;
                while (n2 < this.mapping.length) {
                    if (this.code == this.mapping[n2][0]) {
                        if (this.code != 0) {
                            this.matchIndex = n2;
                        }
                        break;
                    }
                    n2++;
                }
                // Codes 32 and 33 bypass the table: byteFlag counts how many times key 31 or 30 is
                // sent with 0, followed by one send with 1. Their rows 160 and 161 are still
                // stored in matchIndex by the search above.
                if (keyCode == 32) {
                    for (int n3 = 0; n3 < (keyFlag & 255); n3++) {
                        BusSender.sendKeyEvent(31, 0);
                    }
                    BusSender.sendKeyEvent(31, 1);
                } else if (keyCode == 33) {
                    for (int n4 = 0; n4 < (keyFlag & 255); n4++) {
                        BusSender.sendKeyEvent(30, 0);
                    }
                    BusSender.sendKeyEvent(30, 1);
                } else if ((keyFlag & 255) != 0) {
                    if (n2 < this.mapping.length) {
                        BusSender.sendKeyEvent(this.mapping[n2][1], 0);
                    }
                } else {
                    // Same release path as type 32, using the row stored by the earlier press.
                    int last = this.matchIndex;
                    if (last < this.mapping.length && last != 255) {
                        BusSender.sendKeyEvent(this.mapping[last][1], 1);
                    }
                    this.matchIndex = 255;
                }
                break;
            }
            // Byte 2 selects the subtype: 1 is a key press or release decoded through altMapping,
            // 2 is a signed volume step count.
            case 41: {
                int n6 = state + 2;
                if (frame[n6] == 1) {
                    byte keyId = frame[state + 3];
                    byte keyFlag = frame[state + 4];
                    this.value = keyId & 255;
                    int n7 = 0;
                    while (n7 < this.altMapping.length) {
                        if (this.value == this.altMapping[n7][0]) {
                            if (this.value != 0) {
                                this.lastMatchIndex = n7;
                            }
                            break;
                        }
                        n7++;
                    }
                    // Press and release follow the type-32 logic, with value and lastMatchIndex in
                    // place of code and matchIndex; table values are passed to sendKeyEvent as
                    // stored.
                    if ((keyFlag & 255) != 0) {
                        if (n7 < this.altMapping.length) {
                            BusSender.sendKeyEvent(this.altMapping[n7][1], 0);
                        }
                        return;
                    }
                    int last = this.lastMatchIndex;
                    if (last < this.altMapping.length && last != 255) {
                        BusSender.sendKeyEvent(this.altMapping[last][1], 1);
                    }
                    this.lastMatchIndex = 255;
                    return;
                }
                if (frame[n6] == 2) {
                    byte volume = frame[state + 3];
                    // Negative counts send |count| press/release pairs of key 8, positive counts
                    // the same number of pairs of key 7; e.g. -3 sends key 8 three times. A count
                    // of 0 sends nothing.
                    if (volume < 0) {
                        for (int count = 0; count < 0 - volume; count++) {
                            BusSender.sendKeyEvent(8, 0);
                            BusSender.sendKeyEvent(8, 1);
                        }
                    } else if (volume > 0) {
                        for (int count = 0; count < volume; count++) {
                            BusSender.sendKeyEvent(7, 0);
                            BusSender.sendKeyEvent(7, 1);
                        }
                    }
                }
                break;
            }
            case 48:
                // Text runs from state+2 for type minus 2 bytes and is decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, state + 2, type - 2));
                return;
            // Setting report: byte 2 picks a group, byte 3 an item within it, and byte 4 is the
            // unsigned value sent under a parameter id fixed per group and item; unlisted pairs
            // are ignored.
            case 57:
                switch (frame[state + 2]) {
                    case 1:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(101, (frame[state + 4] & 255));
                            return;
                        }
                        return;
                    case 2:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(102, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(103, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 3) {
                            CanbusFactory.sendParam(104, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 4) {
                            CanbusFactory.sendParam(115, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 5) {
                            CanbusFactory.sendParam(116, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 3:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(105, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(106, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 4:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(117, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(118, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 3) {
                            CanbusFactory.sendParam(119, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 4) {
                            CanbusFactory.sendParam(120, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 5) {
                            CanbusFactory.sendParam(121, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 6) {
                            CanbusFactory.sendParam(149, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 7) {
                            CanbusFactory.sendParam(150, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 8) {
                            CanbusFactory.sendParam(151, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 5:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(122, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(123, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 3) {
                            CanbusFactory.sendParam(124, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 6:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(125, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(126, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 7:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(127, (frame[state + 4] & 255));
                            return;
                        }
                        return;
                    case 8:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(128, (frame[state + 4] & 255));
                            return;
                        }
                        return;
                    case 9:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(129, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(130, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 3) {
                            CanbusFactory.sendParam(131, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 4) {
                            CanbusFactory.sendParam(152, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 5) {
                            CanbusFactory.sendParam(153, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 6) {
                            CanbusFactory.sendParam(154, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 7) {
                            CanbusFactory.sendParam(155, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 10:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(132, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(133, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 3) {
                            CanbusFactory.sendParam(134, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 4) {
                            CanbusFactory.sendParam(135, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 11:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(156, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 2) {
                            CanbusFactory.sendParam(157, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 3) {
                            CanbusFactory.sendParam(158, (frame[state + 4] & 255));
                            return;
                        } else if (frame[state + 3] == 4) {
                            CanbusFactory.sendParam(159, (frame[state + 4] & 255));
                            return;
                        } else {
                            return;
                        }
                    case 12:
                        if (frame[state + 3] == 1) {
                            CanbusFactory.sendParam(161, (frame[state + 4] & 255));
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 64: {
                // Kept as a signed int, so a byte above 127 is negative and takes neither the 0
                // nor the 1 branch.
                int feedback = frame[state + 2];
                if (this.lastState != feedback) {
                    this.lastState = feedback;
                    int source = CanBusState.lastSource;
                    // Both branches do the same thing with different page checks: feedback 0
                    // launches an app only when its page is not already on top, and feedback 1
                    // sends key 6 with 0 then 1 only if this class launched it and it is still on
                    // top.
                    if (source != 6291911 && source != 6488519) {
                        if (feedback == 0) {
                            if (!AppUtils.isSpecialTop()) {
                                this.flagSent = true;
                                AppUtils.launchVApp();
                            }
                        } else if (feedback == 1 && this.flagSent && AppUtils.isSpecialTop()) {
                            BusSender.sendKeyEvent(6, 0);
                            BusSender.sendKeyEvent(6, 1);
                        }
                    } else if (feedback == 0) {
                        if (!AppUtils.isCurrentPageTop()) {
                            this.flagSent = true;
                            AppUtils.launchPrimary();
                        }
                    } else if (feedback == 1 && this.flagSent && AppUtils.isCurrentPageTop()) {
                        BusSender.sendKeyEvent(6, 0);
                        BusSender.sendKeyEvent(6, 1);
                    }
                }
                break;
            }
            // Byte 2 is a mode: 1 carries bit flags, 2 a signed value plus a 24-bit total, 3 five
            // 16-bit values and two bytes; 128, 133 and 168 are compared unsigned because they
            // exceed the signed byte range.
            case 65: {
                int state2 = state + 2;
                byte mode = frame[state2];
                byte action = frame[state + 3];
                if (mode == 1) {
                    // A nonzero reverseFlag swaps which bit feeds parameters 1 and 2.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(2, (action >> 1) & 1);
                        CanbusFactory.sendParam(1, (action >> 0) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (action >> 0) & 1);
                        CanbusFactory.sendParam(1, (action >> 1) & 1);
                    }
                    CanbusFactory.sendParam(5, (action >> 4) & 1);
                    CanbusFactory.sendParam(4, (action >> 3) & 1);
                    CanbusFactory.sendParam(3, (action >> 2) & 1);
                } else if (mode == 2) {
                    // Big-endian 16-bit value from bytes 3 and 4.
                    int count = ((frame[state + 3] << 8) & 65280) | (frame[state + 4] & 255);
                    if ((frame[state + 3] & 128) != 0) {
                        // A set top bit marks it as negative in two's complement, and both
                        // branches shift it by 1000: 0xFFF6 (65526) becomes 1000 - 10 = 990, while
                        // 0x000A becomes 1010.
                        count = 1000 - (65536 - count);
                    } else {
                        count += 1000;
                    }
                    AirControl.setRawTemp(count);
                    // 24-bit big-endian total from bytes 5 to 7, sent as a one-element array.
                    int total = ((frame[state + 5] << 16) & 16711680) | ((frame[state + 6] << 8) & 65280) | (frame[state + 7] & 255);
                    CanbusFactory.sendParam(136, new int[]{total});
                } else if (mode == 3) {
                    // Each parameter is a big-endian 16-bit value from a consecutive byte pair.
                    CanbusFactory.sendParam(110, ((frame[state + 3] << 8) & 65280) | (frame[state + 4] & 255));
                    CanbusFactory.sendParam(111, ((frame[state + 5] << 8) & 65280) | (frame[state + 6] & 255));
                    CanbusFactory.sendParam(112, ((frame[state + 7] << 8) & 65280) | (frame[state + 8] & 255));
                    CanbusFactory.sendParam(113, ((frame[state + 9] << 8) & 65280) | (frame[state + 10] & 255));
                    CanbusFactory.sendParam(114, ((frame[state + 11] << 8) & 65280) | (frame[state + 12] & 255));
                    CanbusFactory.sendParam(147, frame[state + 13] & 255);
                    CanbusFactory.sendParam(148, frame[state + 14] & 255);
                } else if ((frame[state2] & 255) == 128) {
                    CanbusFactory.sendParam(107, frame[state + 4] & 255);
                    CanbusFactory.sendParam(108, frame[state + 5] & 255);
                    CanbusFactory.sendParam(109, frame[state + 6] & 255);
                    CanbusFactory.sendParam(138, frame[state + 7] & 255);
                    CanbusFactory.sendParam(139, frame[state + 8] & 255);
                } else if ((frame[state2] & 255) == 133) {
                    CanbusFactory.sendParam(137, frame[state + 3] & 255);
                } else if ((frame[state2] & 255) == 168) {
                    CanbusFactory.sendParam(140, (frame[state + 3] >> 4) & 1);
                    CanbusFactory.sendParam(141, (frame[state + 3] >> 3) & 1);
                    CanbusFactory.sendParam(142, (frame[state + 3] >> 2) & 1);
                    CanbusFactory.sendParam(143, (frame[state + 3] >> 1) & 1);
                    CanbusFactory.sendParam(144, (frame[state + 3] >> 0) & 1);
                    CanbusFactory.sendParam(145, frame[state + 4] & 255);
                    CanbusFactory.sendParam(146, frame[state + 5] & 255);
                }
                break;
            }
            // Byte 2 selects a subtype; other subtypes are ignored.
            case 125: {
                int sub = frame[state + 2] & 255;
                if (sub == 1) {
                    // A persisted system property chooses whether the two light bits go to the
                    // timer-based update or are applied directly.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CanbusState.updateLightTimers((frame[state + 3] >> 3) & 1, (frame[state + 3] >> 4) & 1, 0);
                    } else {
                        CanbusState.applyLightStates((frame[state + 3] >> 3) & 1, (frame[state + 3] >> 4) & 1, 0);
                    }
                } else if (sub == 3) {
                    // Little-endian 16-bit value with the low byte first, divided by 100 with
                    // integer division; bytes 0x10, 0x27 give 10000 / 100 = 100. The result goes
                    // both to parameter 1031 and to every widget slot.
                    int high = (frame[state + 4] << 8) & 65280;
                    int count = ((frame[state + 3] & 255) | high) / 100;
                    CanbusFactory.sendParam(1031, count);
                    CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, count}, null, null);
                } else if (sub == 5) {
                    int light = frame[state + 3] & 255;
                    // Same bit swap on reverseFlag as type-65 mode 1, but taken from bits 7 and 6
                    // of this byte.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(2, (light >> 7) & 1);
                        CanbusFactory.sendParam(1, (light >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (light >> 6) & 1);
                        CanbusFactory.sendParam(1, (light >> 7) & 1);
                    }
                    CanbusFactory.sendParam(4, (light >> 5) & 1);
                    CanbusFactory.sendParam(3, (light >> 4) & 1);
                    CanbusFactory.sendParam(5, (light >> 3) & 1);
                    CanbusFactory.sendParam(0, (light >> 2) & 1);
                } else if (sub == 8) {
                    // Sends a signed 16-bit steering angle and sets radioActive, which turns off
                    // the type-38 path for the rest of this object's life.
                    CanbusFactory.sendSteerAngleSigned16(frame[state + 3], frame[state + 4], true, 540);
                    this.radioActive = true;
                } else if (sub == 10) {
                    // Little-endian 16-bit value sent as a one-element array.
                    int high = (frame[state + 4] << 8) & 65280;
                    CanbusFactory.sendParam(1032, new int[]{(frame[state + 3] & 255) | high});
                }
                break;
            }
            default:
                return;
        }
    }

    /**
     * Maps raw level 1 to 4 onto 0 to 3, then 5 to 5, 6 to 7 and 7 to 8; every other input, 0 and
     * values above 7 included, gives 10.
     */
    public int toLevel(int i) {
        if (i == 1) {
            return 0;
        }
        if (i == 2) {
            return 1;
        }
        if (i == 3) {
            return 2;
        }
        if (i == 4) {
            return 3;
        }
        if (i == 5) {
            return 5;
        }
        if (i == 6) {
            return 7;
        }
        return i == 7 ? 8 : 10;
    }

    /**
     * Builds a 37-int display packet with a 227/196/34 header, a band code at index 3 and ASCII
     * text after it; unused tail entries stay 0.
     */
    public void sendDisplayInfo() {
        int[] p = new int[37];
        boolean sent = false;
        p[0] = 227;
        p[1] = 196;
        p[2] = 34;
        // Source type 1 formats a frequency, type 8 sends the source name as text instead, and any
        // other type sends only band code 12.
        switch (SourceState.sourceType) {
            case 1: {
                int mode = SensorData.mode;
                // Modes outside these five leave p[3] at 0 but still format the value.
                if (mode == 65536) {
                    p[3] = 1;
                } else if (mode == 65537) {
                    p[3] = 2;
                } else if (mode == 65538) {
                    p[3] = 3;
                } else if (mode == 0) {
                    p[3] = 4;
                } else if (mode == 1) {
                    p[3] = 5;
                }
                // Modes 65536 to 65538 use the decimal format below; every other mode, 0 and 1
                // included, gets four digits and the kHz suffix.
                if (mode < 65536 || mode > 65538) {
                    // value followed by "Khz"
                    int current = SensorData.value;
                    // Each digit is the decimal digit plus 48, the ASCII code of '0'; e.g. 1530
                    // gives "1530Khz". Values of 10000 or more lose their leading digit here.
                    p[4] = ((current / 1000) % 10) + 48;
                    p[5] = ((current / 100) % 10) + 48;
                    p[6] = ((current / 10) % 10) + 48;
                    p[7] = (current % 10) + 48;
                    p[8] = 75;
                    p[9] = 104;
                    p[10] = 122;
                    break;
                }
                // value with two decimals followed by "Mhz"
                int current = SensorData.value;
                // Values below 10000 get two digits, a point and two digits, e.g. 9850 becomes
                // "98.50Mhz"; larger values get three before the point, e.g. 10150 becomes
                // "101.50Mhz".
                if (current / 10000 == 0) {
                    p[4] = ((current / 1000) % 10) + 48;
                    p[5] = ((current / 100) % 10) + 48;
                    p[6] = 46;
                    p[7] = ((current / 10) % 10) + 48;
                    p[8] = (current % 10) + 48;
                    p[9] = 77;
                    p[10] = 104;
                    p[11] = 122;
                } else {
                    // Assumes the value stays below 100000; a larger quotient would not be a
                    // single digit.
                    p[4] = (current / 10000) + 48;
                    p[5] = ((current / 1000) % 10) + 48;
                    p[6] = ((current / 100) % 10) + 48;
                    p[7] = 46;
                    p[8] = ((current / 10) % 10) + 48;
                    p[9] = (current % 10) + 48;
                    p[10] = 77;
                    p[11] = 104;
                    p[12] = 122;
                }
                break;
            }
            case 8:
                sendTextInfo(SourceState.sourceName);
                sent = true;
                break;
            default:
                p[3] = 12;
                break;
        }
        // Type 8 already sent its own packet through sendTextInfo, so the frequency packet is
        // skipped.
        if (!sent) {
            CommandSender.sendMcuData(p);
        }
    }

    /**
     * Sends a text packet with the same header as sendDisplayInfo and band code 9; null is sent as
     * an empty string.
     */
    public void sendTextInfo(String text) {
        String safeText = text == null ? "" : text;
        int[] p = new int[37];
        // Uses the platform default charset; bytes above 127 are stored in the int array as
        // negative values.
        byte[] bytes = safeText.getBytes();
        p[0] = 227;
        p[1] = 196;
        p[2] = 34;
        p[3] = 9;
        // at most 33 bytes of text fit behind the header
        int count = 33;
        if (bytes.length <= 33) {
            count = bytes.length;
        }
        // Copies at most 33 bytes, so a longer text is cut off and the rest of the 37 entries stay
        // 0.
        for (int idx = 0; idx < count; idx++) {
            p[idx + 4] = bytes[idx];
        }
        CommandSender.sendMcuData(p);
    }

    /**
     * Picks a pair of codes from the source type and sends a 5-int packet: 227, then 192, 2 and
     * the pair.
     */
    public final void sendModeInfo() {
        int[] modeCodes = new int[4];
        modeCodes[0] = 192;
        modeCodes[1] = 2;
        // Types 5 and 13 share a pair, as do 8 and 10; any unlisted type gets 12 and 48.
        switch (SourceState.sourceType) {
            case 1:
                modeCodes[2] = 1;
                modeCodes[3] = 1;
                break;
            case 2:
                modeCodes[2] = 5;
                modeCodes[3] = 64;
                break;
            case 3:
                modeCodes[2] = 11;
                modeCodes[3] = 16;
                break;
            case 4: {
                // Media types other than 1 to 3 leave both codes at 0.
                int mediaType = MediaState.mediaType;
                if (mediaType == 1) {
                    modeCodes[2] = 2;
                    modeCodes[3] = 33;
                } else if (mediaType == 2) {
                    modeCodes[2] = 9;
                    modeCodes[3] = 33;
                } else if (mediaType == 3) {
                    modeCodes[2] = 8;
                    modeCodes[3] = 33;
                }
                break;
            }
            case 5:
            case 13:
                modeCodes[2] = 7;
                modeCodes[3] = 48;
                break;
            case 6:
                modeCodes[2] = 3;
                modeCodes[3] = 48;
                break;
            case 7:
                modeCodes[2] = 6;
                modeCodes[3] = 18;
                break;
            case 8:
            case 10:
                modeCodes[2] = 8;
                modeCodes[3] = 16;
                break;
            default:
                modeCodes[2] = 12;
                modeCodes[3] = 48;
                break;
        }
        // Copies the four codes behind the 227 prefix.
        int[] packed = new int[5];
        packed[0] = 227;
        for (int idx = 0; idx < 4; idx++) {
            packed[idx + 1] = modeCodes[idx];
        }
        CommandSender.sendMcuData(packed);
    }

    /**
     * Replies with the stored values for slot i; indexes outside 0 to 161 send nothing.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer callback, final int i, int flags) {
        if (i >= 0 && i < 162) {
            CanProtocol.sendInts(callback, i, CanBusState.slotValues[i]);
        }
    }

    /**
     * Has no queryable state and returns null for every command.
     */
    @Override
    public CanResult queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
