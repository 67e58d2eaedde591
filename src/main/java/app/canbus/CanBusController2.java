/*
 * Turns incoming CAN frames into key presses, panel settings, radar levels and temperatures, and
 * sends clock, phone, track and touch data back to the MCU through ToolkitDev.writeMcu. onInit
 * sets the view settings and hooks the runnable tasks to ACC, ID3, Bluetooth and queue events, and
 * onRelease detaches those same tasks, so the two must stay paired. parseFrame switches on the
 * frame id in frame[start], with data starting at start+2, and sendValues switches on the outgoing
 * request type. The key fields and retryCount keep state across successive frames and task runs,
 * so their handlers depend on the order in which these arrive.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import module.main.ModuleMain;

import module.main.EventMain;

import module.main.DataMain;

import app.ObjApp;

import dev.ToolkitDev;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.ControlHub;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;

public class CanBusController2 extends BaseModule {

    // --- Key code/state tracking ---
    public int CanKey = 0;
    /**
     * Last press byte read from frame 32. Moving to 1 sends the mapped key with argument 0, and
     * moving to 0 sends the remembered key with argument 1.
     */
    public int state = 0;
    /**
     * Each row maps a key code from frame 32 (left) to the key code passed to sendKey (right); a
     * code missing from the table sends no key.
     */
    public int[][] KeyCanKeyTable = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 2},
        {9, 18}, {10, 26}, {21, 6}, {22, -1}, {23, 1}
    };

    // --- Screen touch passthrough ---
    public int touchEnabled = 0;

    public int pending = 0;
    /**
     * Index into KeyCanKeyTable of the last code seen in frame 32; 255 marks that no key is waiting for
     * its second sendKey call.
     */
    public int matchIndex = 255;

    // --- Clock sync ---
    public long lastTimeSeconds = -1;
    /**
     * clockFormat starts at -1, which never equals the 0 or 1 computed in timeSyncTask, so the
     * first run of that task always writes the clock.
     */
    public int clockFormat = -1;

    // --- Reverse detection ---
    public int toggleState = 0;

    // --- Status polling task ---
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            // Sends the info frame only while both ACC and MCU flags are 1; any other combination
            // skips this run.
            if (DataMain.sAccOn == 1 && DataMain.sMcuOn == 1) {
                ControlHub.CommandPackets.sendInfoFrame();
            }
        }
    };

    // --- Clock sync task ---
    public Runnable timeSyncTask = new Runnable() {
        public Time t;

        @Override
        public void run() {
            // A fresh Time in the current zone is built on each run, so a timezone change is
            // picked up on the next run.
            t = new Time(Time.getCurrentTimezone());
            t.setToNow();

            // Whole seconds since the epoch. A second run within the same second, with the same
            // clock format, writes nothing.
            long j = t.toMillis(false) / 1000L;
            // 1 when the device uses the 12-hour clock
            int i = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

            if (getLastTimeSeconds(CanBusController2.this) != j || getClockFormat(CanBusController2.this) != i) {
                setLastTimeSeconds(CanBusController2.this, j);
                setClockFormat(CanBusController2.this, i);
                // The year is sent as its offset from 2000, cut to a byte. Time.month is 0-based,
                // so January (0) goes out as 1.
                byte year = (byte) (t.year - 2000);
                byte month = (byte) (t.month + 1);
                byte day = (byte) t.monthDay;
                byte hour = (byte) t.hour;
                byte minute = (byte) t.minute;
                byte second = (byte) t.second;

                // Data byte 3 holds the seconds in bits 0-5, the 12-hour flag in bit 6, and bit 7
                // set for hours 12-23. For example 14:05:30 on a 12-hour clock gives 0x80|30|0x40
                // = 222, while the hour byte still carries 14.
                if (hour >= 12) {
                    ToolkitDev.writeMcu(227, -58, 7, 1, hour & 0x7F, minute, 0x80 | (second & 0x3F) | ((i << 6) & 0x40), year, month, day);
                } else {
                    // Since & binds tighter than |, the & 0x7F applies only to the flag term, and
                    // bit 7 stays clear. For example 09:05:30 on a 24-hour clock gives 30.
                    ToolkitDev.writeMcu(227, -58, 7, 1, hour & 0x7F, minute, (second & 0x3F) | ((i << 6) & 0x40) & 0x7F, year, month, day);
                }
            }
        }
    };

    public Runnable sendTitleTask = new Runnable() {
        @Override
        public void run() {
            // The Bluetooth phone number is what gets sent as the title text. Both number and
            // phone state notifiers trigger this.
            relayTitle(CanBusController2.this, BtState.phoneNumber);
        }
    };

    public Runnable sendMetaTask = new Runnable() {
        @Override
        public void run() {
            // Header 0x70 carries the title and 0x71 the artist. Each goes into packet[1] of
            // sendText, and both are resent whenever either notifier fires.
            relayText(CanBusController2.this, (byte) 0x70, DataMain.sId3Title);
            relayText(CanBusController2.this, (byte) 0x71, DataMain.sId3Artist);
        }
    };

    /**
     * Countdown shared by sendAckTask (reset to 5), retryTask (decrement) and frame 48 (set to 0).
     */
    public byte retryCount = 5;

    public Runnable sendAckTask = new Runnable() {
        @Override
        public void run() {
            // With ACC on, retryTask is posted and the counter reset. Otherwise an 11-value packet
            // of zero data is written instead.
            if (DataMain.sAccOn == 1) {
                ControlHub.CanbusKeys.postTask(CanBusController2.getRetryTask(CanBusController2.this));
                retryCount = 5;
            } else {
                ToolkitDev.writeMcu(227, 192, 8, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    };

    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            CanBusController2 canBusController2 = CanBusController2.this;
            // The decrement comes before the test, so starting from 5 the runs that see 4, 3, 2
            // and 1 write the packet, and the run that reaches 0 removes the task and resets the
            // counter to 5. After frame 48 sets it to 0, the next run gets -1 and stops.
            canBusController2.retryCount = (byte) (canBusController2.retryCount - 1);
            if (canBusController2.retryCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            } else {
                ControlHub.CanbusKeys.removeTask(CanBusController2.getRetryTask(CanBusController2.this));
                retryCount = 5;
            }
        }
    };

    /**
     * These static accessors take the controller explicitly, and the anonymous tasks call them
     * with CanBusController2.this.
     */
    public static long getLastTimeSeconds(CanBusController2 controller) {
        return controller.lastTimeSeconds;
    }

    public static long setLastTimeSeconds(CanBusController2 controller, long value) {
        controller.lastTimeSeconds = value;
        return value;
    }

    public static int getClockFormat(CanBusController2 controller) {
        return controller.clockFormat;
    }

    public static int setClockFormat(CanBusController2 controller, int value) {
        controller.clockFormat = value;
        return value;
    }

    public static void relayTitle(CanBusController2 controller, String title) {
        controller.sendTitle(title);
    }

    public static void relayText(CanBusController2 controller, byte header, String text) {
        controller.sendText(header, text);
    }

    public static Runnable getRetryTask(CanBusController2 controller) {
        return controller.retryTask;
    }

    @Override
    public void onInit() {
        this.settings.enabled = 1;
        // A lastSource of 2556356 selects full screen with layout 2. Any other value gives a
        // windowed layout whose package list is set only in portrait (orientation 1).
        if (CanBusState.lastSource == 2556356) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.fullScreen = 1;
            this.settings.layoutType = 2;
        } else {
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            } else {
                this.settings.packageNames = null;
            }
            this.settings.fullScreen = 0;
            this.settings.layoutType = 0;
        }
        this.settings.showTitle = 1;
        this.settings.showTime = 1;
        this.settings.showList = 0;
        this.settings.showIcon = 1;
        this.settings.showMenu = 1;

        // Every notifier, task and queue entry registered here is removed again in onRelease.
        EventMain.NE_ACC_ON.addNotify(this.sendAckTask, 1);
        ControlHub.CanbusKeys.postTask(this.statusTask);

        EventMain.NE_ID3_TITLE.addNotify(this.sendMetaTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendMetaTask, 1);

        CanbusFactory.addToQueue(this.timeSyncTask);

        BtNotifiers.numberNotifier.addNotify(this.sendTitleTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.sendTitleTask, 1);
    }

    @Override
    public void sendValues(int type, int[] params, float[] paramsF, String[] params2) {
        switch (type) {
            case 0:
                // Forwards params[0] and params[1] as the two data bytes.
                ToolkitDev.writeMcu(227, 232, 2, params[0], params[1]);
                break;
            case 1003:
                // Only 0 and 1 are mapped, to data 1 and 2. Any other value, or an empty array,
                // sends nothing.
                if (params != null && params.length > 0) {
                    if (params[0] == 0) {
                        ToolkitDev.writeMcu(227, -58, 2, 2, 1);
                    } else if (params[0] == 1) {
                        ToolkitDev.writeMcu(227, -58, 2, 2, 2);
                    }
                }
                break;
            case 1005:
                // Only the low byte counts, so -2 and 254 both select data 5, and -1 and 255 both
                // select data 6.
                switch (params[0] & 255) {
                    case 254:
                        ToolkitDev.writeMcu(227, -58, 2, 2, 5);
                        break;
                    case 255:
                        ToolkitDev.writeMcu(227, -58, 2, 2, 6);
                        break;
                }
                break;
            case 1029:
                // Touches are passed on only after frame 81 has set touchEnabled to a nonzero
                // value.
                if (touchEnabled != 0) {
                    int x = (params[1] * 800) / 800;
                    int y = (params[2] * 480) / 480;
                    // Without the back-car flag the coordinates pass through unchanged. With it
                    // they are scaled from the app size to 800x480; for example x 512 on a
                    // 1024-wide view gives 400, and y 300 on a 600-high view gives 240.
                    if (DataMain.sHostBackcar == 1) {
                        x = (params[1] * 800) / ObjApp.getWidth();
                        y = (params[2] * 480) / ObjApp.getHeight();
                    }

                    // Each coordinate goes out low byte first, so x 400 becomes 0x90, 0x01. The
                    // same coordinates are written twice, first with sub-byte 1 and then with 0.
                    int[] packet = new int[8];
                    packet[0] = 227;
                    packet[1] = -48;
                    packet[2] = 5;
                    packet[3] = 1;
                    packet[4] = x & 0xFF;
                    packet[5] = (x >> 8) & 0xFF;
                    packet[6] = y & 0xFF;
                    packet[7] = (y >> 8) & 0xFF;
                    ToolkitDev.writeMcu(packet);
                    ToolkitDev.writeMcu(227, -48, 5, 0, x & 0xFF, (x >> 8) & 0xFF, y & 0xFF, (y >> 8) & 0xFF);
                    break;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int start, int length) {
        switch (frame[start]) {
            case 32:
                // Byte start+2 holds the key code and start+3 the press state.
                int modeValue = frame[start + 2];
                int activeState = frame[start + 3];
                CanKey = modeValue & 0xFF;
                int i = 0;
                // When no row matches, i ends at KeyCanKeyTable.length, which the key send below
                // checks.
                for (; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            matchIndex = i;
                        }
                        break;
                    }
                }
                if (state != (activeState & 0xFF)) {
                    state = activeState & 0xFF;
                    // Extra packet only when the state changes to 1 while key code 22 is read.
                    if (state == 1 && CanKey == 22) {
                        ToolkitDev.writeMcu(227, -58, 2, 2, 1);
                    }
                }

                // Press (state 1) sends the row's key with argument 0, and release (state 0) sends
                // the remembered key with argument 1, then clears it. For example code 1 gives
                // sendKey(7, 0) and then sendKey(7, 1). Code 22 maps to -1, which is still passed
                // to sendKey. Other state values send nothing.
                if (state == 1) {
                    if (i < KeyCanKeyTable.length) {
                        ControlHub.CanbusKeys.sendKey(KeyCanKeyTable[i][1], 0);
                    }
                } else if (state == 0) {
                    if (matchIndex < KeyCanKeyTable.length && matchIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(KeyCanKeyTable[matchIndex][1], 1);
                    }
                    matchIndex = 255;
                }
                break;

            case 33:
                int flags1 = frame[start + 2];
                int flags2 = frame[start + 3];
                int rawTemp1 = frame[start + 4];
                int rawTemp2 = frame[start + 5];
                int flags3 = frame[start + 6];
                int rawValue = frame[start + 7];

                // Each setting is a single bit of flags1 or flags2, sent as 0 or 1 under its
                // parameter number.
                CanbusFactory.sendParam(10, (flags1 >> 7) & 1);
                CanbusFactory.sendParam(11, (flags1 >> 6) & 1);
                CanbusFactory.sendParam(12, (flags1 >> 5) & 1);
                CanbusFactory.sendParam(16, (flags1 >> 4) & 1);
                CanbusFactory.sendParam(13, (flags1 >> 3) & 1);
                CanbusFactory.sendParam(14, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(15, (flags1 >> 1) & 1);
                CanbusFactory.sendParam(18, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(19, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(20, (flags2 >> 5) & 1);

                // This reads bits 5-7 of flags2 as one 3-bit value, so bit 5 feeds both parameter
                // 20 and parameter 77.
                CanbusFactory.sendParam(77, (flags2 >> 5) & 7);
                CanbusFactory.sendParam(21, flags2 & 0xF);

                // When this system property is true, the two temperature bytes are read in swapped
                // order.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    rawTemp2 = frame[start + 4];
                    rawTemp1 = frame[start + 5];
                }

                // A raw 0 is sent as -2 and 127 as -3, and any other raw value as is. The bytes
                // are signed, so raw values above 127 arrive negative.
                if (rawTemp1 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (rawTemp1 == 127) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, rawTemp1);
                }

                if (rawTemp2 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rawTemp2 == 127) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rawTemp2);
                }

                CanbusFactory.sendParam(37, (flags3 >> 6) & 1);
                CanbusFactory.sendParam(65, (flags3 >> 4) & 1);
                CanbusFactory.sendParam(53, (flags3 >> 2) & 1);

                // 255 gives 0. Otherwise the high bit marks a value below 1000: raw 246 gives 1000
                // - 10*10 = 900, and raw 20 gives 1200.
                rawValue &= 0xFF;
                if (rawValue == 255) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut((rawValue & 0x80) == 128 ? 1000 - ((256 - rawValue) * 10) : (rawValue * 10) + 1000);
                }
                break;

            case 34:
                // The rear radar levels for left, mid-left, mid-right and right are taken from
                // bytes 2-5 through mapLevelCode.
                HandlerMain.radarRl(mapLevelCode(frame[start + 2] & 0xFF));
                HandlerMain.radarRml(mapLevelCode(frame[start + 3] & 0xFF));
                HandlerMain.radarRmr(mapLevelCode(frame[start + 4] & 0xFF));
                HandlerMain.radarRr(mapLevelCode(frame[start + 5] & 0xFF));
                break;

            case 35:
                int channel1 = frame[start + 2] & 255;
                int channel2 = frame[start + 3] & 255;
                int channel3 = frame[start + 4] & 255;
                int channel4 = frame[start + 5] & 255;

                // Compares against the previous frame's stored values before overwriting them. All
                // four zero turns the radar view off. Any change while the back-car flag is 0
                // turns it on and restarts a countdown of 4.
                if (channel1 == 0 && channel2 == 0 && channel3 == 0 && channel4 == 0) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != channel1 || Type1Xp1Data.RadarFml != channel2 || Type1Xp1Data.RadarFmr != channel3 || Type1Xp1Data.RadarFr != channel4) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        ControlHub.CommandPackets.countdown = 4;
                        ControlHub.CanbusKeys.postTask(ControlHub.CommandPackets.countdownTask);
                    }
                }

                Type1Xp1Data.RadarFl = channel1;
                Type1Xp1Data.RadarFml = channel2;
                Type1Xp1Data.RadarFmr = channel3;
                Type1Xp1Data.RadarFr = channel4;
                HandlerMain.radarFl(mapLevelCode(frame[start + 2] & 0xFF));
                HandlerMain.radarFml(mapLevelCode(frame[start + 3] & 0xFF));
                HandlerMain.radarFmr(mapLevelCode(frame[start + 4] & 0xFF));
                HandlerMain.radarFr(mapLevelCode(frame[start + 5] & 0xFF));
                break;

            case 36:
                int buttonState = frame[start + 2];
                // reverseFlag swaps which of bits 6 and 7 drives parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (buttonState >> 6) & 1);
                    CanbusFactory.sendParam(2, (buttonState >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (buttonState >> 7) & 1);
                    CanbusFactory.sendParam(2, (buttonState >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (buttonState >> 4) & 1);
                CanbusFactory.sendParam(4, (buttonState >> 5) & 1);
                CanbusFactory.sendParam(5, (buttonState >> 3) & 1);
                CanbusFactory.sendParam(0, (buttonState >> 2) & 1);

                if (CanbusFactory.isCamera360Enabled() && !Type1Xp1Data.rec_rightAndLeft_MCU) {
                    // Bits 1 and 0 read as 01 mean left view, 10 right view, 11 both, and 00 none.
                    // Options 4096 and 8192 are switched to match.
                    boolean leftView = ((frame[start + 2] >> 1) & 1) == 0 && ((frame[start + 2] >> 0) & 1) == 1;
                    boolean rightView = ((frame[start + 2] >> 1) & 1) == 1 && ((frame[start + 2] >> 0) & 1) == 0;
                    boolean bothViews = ((frame[start + 2] >> 1) & 1) == 1 && ((frame[start + 2] >> 0) & 1) == 1;
                    ModuleMain.getInstance().turnOptions(4096, leftView);
                    if (leftView) {
                        Type1Xp1Data.Lefttime = 1;
                    } else {
                        Type1Xp1Data.Lefttime = 0;
                    }
                    ModuleMain.getInstance().turnOptions(8192, rightView);
                    if (rightView) {
                        Type1Xp1Data.Righttime = 1;
                    } else {
                        Type1Xp1Data.Righttime = 0;
                    }
                    HandlerMain.update(139, bothViews ? 1 : 0);
                    if (bothViews) {
                        ControlHub.CommandPackets.LeftRighttime = 1;
                        break;
                    } else {
                        ControlHub.CommandPackets.LeftRighttime = 0;
                        break;
                    }
                } else if (CanBusState.lastSource == 2556356 && this.toggleState != ((frame[start + 3] >> 0) & 1)) {
                    this.toggleState = (frame[start + 3] >> 0) & 1;

                    if ((frame[start + 3] >> 0 & 1) == 1) {
                        CanbusFactory.setArmBackCar(1);
                        break;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;

            case 40:
                // Builds a 16-bit little-endian value from bytes 3 (low) and 4 (high); for example
                // 0x34, 0x12 gives 4660.
                CanbusFactory.sendParam(1032, ((frame[start + 4] << 8) & 0xFF00 | (frame[start + 3] & 0xFF)) & 0xFFFF);
                break;

            case 41:
                CanbusFactory.sendSteerAngleSigned16(frame[start + 2], frame[start + 3], true, 540);
                break;

            case 48:
                // Setting retryCount to 0 ends the retry loop on its next run.
                retryCount = 0;
                // The name is decoded from the bytes after the id and the byte at start+1, using
                // the platform default charset.
                CanbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
                break;

            case 80:
                // Four 16-bit little-endian values, low byte first, followed by two single-byte
                // values from bytes 2 and 11.
                CanbusFactory.sendParam(99, (frame[start + 4] << 8) & 0xFF00 | (frame[start + 3] & 0xFF));
                CanbusFactory.sendParam(98, (frame[start + 6] << 8) & 0xFF00 | (frame[start + 5] & 0xFF));
                CanbusFactory.sendParam(101, (frame[start + 8] << 8) & 0xFF00 | (frame[start + 7] & 0xFF));
                CanbusFactory.sendParam(100, (frame[start + 10] << 8) & 0xFF00 | (frame[start + 9] & 0xFF));
                CanbusFactory.sendParam(102, frame[start + 2] & 0xFF);
                CanbusFactory.sendParam(103, frame[start + 11] & 0xFF);
                break;

            case 81:
                // Stores the raw signed byte, and sendValues type 1029 tests it only for nonzero.
                touchEnabled = frame[start + 2];
                break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit, and also removes retryTask, which sendAckTask
        // may have posted.
        EventMain.NE_ACC_ON.removeNotify(this.sendAckTask);
        ControlHub.CanbusKeys.removeTask(this.retryTask);
        ControlHub.CanbusKeys.removeTask(statusTask);
        CanbusFactory.removeFromQueue(this.timeSyncTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendMetaTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendMetaTask);
        BtNotifiers.numberNotifier.removeNotify(this.sendTitleTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.sendTitleTask);
    }

    /**
     * Writes a 24-value packet: id, page, then 21 and 17, followed by up to 10 characters at two
     * bytes each, high byte first. For example "Hi" gives 0x00,0x48,0x00,0x69, and the rest of the
     * packet stays 0.
     */
    public final void sendText(byte page, String text) {
        if (text == null) {
            text = "Unkown";
        }

        int[] packet = new int[24];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = 0;
        }

        packet[0] = 227;
        packet[1] = page;
        packet[2] = 21;
        packet[3] = 17;

        int maxLen = text.length() > 10 ? 10 : text.length();
        for (int i = 0; i < maxLen; i++) {
            // codePointAt works on char indexes, and only the low 16 bits of the result are
            // written.
            int codePoint = text.codePointAt(i);
            packet[(i << 1) + 4] = (codePoint >> 8) & 0xFF;
            packet[(i << 1) + 5] = codePoint & 0xFF;
        }

        ToolkitDev.writeMcu(packet);
    }

    public final void sendTitle(String title) {
        int statusByte;
        // Phone state 2 maps to 2, 3 and 5 map to 3, 4 maps to 1, and any other state maps to 0.
        switch (BtState.phoneState) {
            case 2:
                statusByte = 2;
                break;
            case 3:
            case 5:
                statusByte = 3;
                break;
            case 4:
                statusByte = 1;
                break;
            default:
                statusByte = 0;
                break;
        }

        if (title == null) {
            // A null title sends only the status with data 1.
            ToolkitDev.writeMcu(227, 197, 2, statusByte, 1);
            return;
        }

        byte[] titleBytes = new byte[22];
        // Encoded with the default charset and cut at 22 bytes, so a multi-byte character can be
        // split at the end.
        byte[] sourceBytes = title.getBytes();
        int copyLen = sourceBytes.length > 22 ? 22 : sourceBytes.length;

        for (int i = 0; i < copyLen; i++) {
            titleBytes[i] = sourceBytes[i];
        }
        for (int i = copyLen; i < 22; i++) {
            titleBytes[i] = 0;
        }

        int[] packet = new int[27];
        // Five header values are followed by up to 22 title bytes. -29 and -59 have the same low
        // byte as the 227 and 197 used elsewhere.
        packet[0] = -29;
        packet[1] = -59;
        packet[2] = 24;
        packet[3] = statusByte;
        packet[4] = 1;

        for (int i = 0; i < copyLen; i++) {
            packet[i + 5] = titleBytes[i];
        }

        ToolkitDev.writeMcu(packet);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // The 0-103 check keeps updateCode inside slotValues; any code outside that range sends
        // nothing.
        if (updateCode >= 0 && updateCode < 104) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] params, float[] paramsF, String[] strs) {
        return null;
    }

    /**
     * Raw levels 1-4 map to 9, 6, 3 and 0. Any other value, including 0, maps to 15.
     */
    public final int mapLevelCode(int rawLevel) {
        switch (rawLevel) {
            case 1:
                return 9;
            case 2:
                return 6;
            case 3:
                return 3;
            case 4:
                return 0;
            default:
                return 15;
        }
    }
}
