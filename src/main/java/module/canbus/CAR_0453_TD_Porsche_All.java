/*
 * Bridges a serial vehicle-bus link and the head unit in both directions. Incoming bytes reach
 * onReceive, which buffers them, finds frames by header and checksum, and passes each valid frame
 * to parseFrame. parseFrame dispatches on the command byte to key events, radar levels, parameter
 * updates, the steering angle and the display name. Outgoing traffic comes from Runnables that
 * onInit ties to events or queues and that write MCU frames: clock and date, compass heading, the
 * mode frame and equaliser bands. Band values live in static fields and in preferences that
 * applyBands keeps in step, and onRelease must undo exactly what onInit registered.
 */
package module.canbus;
import module.radio.EventRadio;
import module.radio.DataRadio;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import dev.DataDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import dev.ToolkitDev;
import util.log.LogType;

/**
 * Keeps receive-buffer state between onReceive calls, plus the last values sent, which suppress
 * repeated MCU writes.
 */
public class CAR_0453_TD_Porsche_All extends BaseModule implements IReceiver {
    /**
     * Static, so every instance shares these ten bands. Only applyBands assigns them, and it
     * always assigns all ten together.
     */
    public static int eqBand1 = 6;
    public static int eqBand2 = 6;
    public static int eqBand3 = 6;
    public static int eqBand4 = 6;
    public static int eqBand5 = 6;
    public static int eqBand6 = 10;
    public static int eqBand7;
    public static int eqBand8;
    public static int eqBand9;
    public static int eqBand10;
    /**
     * Created in the instance initializer and registered in onInit, so these references must stay
     * the same objects for onRelease to remove them.
     */
    public Runnable clockUpdater;
    public Runnable gpsUpdater;
    public Runnable bandUpdater;
    /**
     * codeId1 to codeId10 are the preference keys for bands 1 to 10. They are declared out of
     * order, but each is used only with its matching band.
     */
    public final int codeId2 = 2;
    public final int codeId3 = 3;
    public Runnable startTask;
    public Runnable pollTask;
    public int lastTimeFormat = -1;
    public long lastMinutes = -1;
    public float heading = 0;
    /**
     * Holds the sector 0 to 8 last computed by gpsUpdater. 0xFF is only its initial value.
     */
    public int direction = 0xFF;
    /**
     * The unsigned code of the last command-53 frame, written before the table lookup.
     */
    public int keyCode = 0;
    public SharedPreferencesHelper mSph;
    public final int codeId1 = 1;
    public final int codeId4 = 4;
    public final int codeId5 = 5;
    public final int codeId6 = 6;
    public final int codeId7 = 7;
    public final int codeId8 = 8;
    public final int codeId9 = 9;
    public final int codeId10 = 10;
    /**
     * Each row pairs an incoming code, first, with the key passed to CanbusKeys.sendKey, second.
     * The lookup is linear and stops at the first match, so a code missing from the table sends no
     * press.
     */
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 3}, new int[]{6, 4}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 6}, new int[]{12, 29}, new int[]{13, 0}, new int[]{14, 34}, new int[]{15, 35}, new int[]{16, 32}, new int[]{17, 33}, new int[]{18, 16}, new int[]{19, 36}, new int[]{20, 37}, new int[]{21, 12}, new int[]{32, 54}, new int[]{33, 5}, new int[]{34, 9}, new int[]{35, 1}, new int[]{36, 2}, new int[]{240, -1}, new int[]{241, -1}, new int[]{242, -1}, new int[]{243, -1}};
    /**
     * Row index of the last matched nonzero code from keyMap. 0xFF marks no pending release, and
     * because it is larger than the table's 30 rows it can never be a valid index.
     */
    public int lastKeyIndex = 0xFF;
    public int lastCode = 0;
    /**
     * Same role as lastKeyIndex, but for rows of codeMap, which has six entries.
     */
    public int savedCodeIndex = 0xFF;
    /**
     * Rows pair codes 10 to 15 from command 32 with the key sent for them. Codes outside this
     * range press nothing.
     */
    public int[][] codeMap = {new int[]{10, 7}, new int[]{11, 8}, new int[]{12, 3}, new int[]{13, 4}, new int[]{14, 12}, new int[]{15, 29}};
    /**
     * Shared by startTask and pollTask. startTask sets it to 5, and each run of pollTask counts it
     * down.
     */
    public int repeatCount = 0;
    /**
     * Bytes from rxStart up to, but not including, rxEnd in rxBuffer are received but not yet
     * consumed.
     */
    public int rxEnd;
    public int rxStart;
    /**
     * The 1024-byte size must match the limit checked in onReceive, which resets the buffer before
     * a copy would overflow it.
     */
    public final byte[] rxBuffer = new byte[1024];
    /**
     * Nonzero only between calls, when a frame header sits at index 0 and its tail has not
     * arrived. The value is then the index of that frame's checksum byte.
     */
    public int frameEnd = 0;
    /**
     * Last seen value of bit 7 in command 66, used to detect a change.
     */
    public int lastFlag = 0;
    public int lastSentDirection = 0xFF;

    {
        // An instance initializer runs as part of every constructor, right after the superclass
        // constructor. That means the tasks and mSph exist before onInit can use them.
        this.rxEnd = 0;
        this.rxStart = 0;
        // On every accessory-on event this queues pollTask and restarts its counter. pollTask
        // dequeues itself once the counter runs out.
        this.startTask = new Runnable() {
            @Override
            public void run() {
                CanbusKeys.addToQueue(pollTask);
                repeatCount = 5;
            }
        };
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                // The counter is predecremented. Starting from 5, a round sends four times, and
                // the fifth run dequeues the task and resets the counter for the next start.
                if (--repeatCount > 0) {
                    // Each run sends the current accessory state as a one-byte payload, before the
                    // bands are reapplied.
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    // These defaults match the field initialisers, so bands never stored load as
                    // 6, 6, 6, 6, 6, 10, 0, 0, 0, 0.
                    applyBands(mSph.get(codeId1, 6), mSph.get(codeId2, 6), mSph.get(codeId3, 6), mSph.get(codeId4, 6), mSph.get(codeId5, 6), mSph.get(codeId6, 10), mSph.get(codeId7, 0), mSph.get(codeId8, 0), mSph.get(codeId9, 0), mSph.get(codeId10, 0));
                    // The source-dependent frame below depends on the value CanBusState.lastSource
                    // holds at the moment of each run, so a source change during a round is picked
                    // up by later runs.
                    if (DataMain.sAccOn == 1) {
                        // This is sent only with accessory power on. Each pair of source codes
                        // selects one value, and any other source sends nothing.
                        switch (CanBusState.lastSource) {
                            case 11076038:
                            case 16581061:
                                ToolkitDev.writeMcu(227, 132, 2, 11, 2);
                                break;
                            case 11141574:
                            case 16646597:
                                ToolkitDev.writeMcu(227, 132, 2, 11, 3);
                                break;
                            case 11207110:
                            case 16449989:
                                ToolkitDev.writeMcu(227, 132, 2, 11, 0);
                                break;
                            case 11272646:
                            case 16515525:
                                ToolkitDev.writeMcu(227, 132, 2, 11, 1);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    CanbusKeys.removeFromQueue(pollTask);
                    repeatCount = 5;
                }
            }
        };
        // Queued once in onInit and never tied to an event. Each run compares against the last
        // values sent and writes only what has changed.
        this.clockUpdater = new Runnable() {
            @Override
            public void run() {
                // A new Time is built on every run with the current zone, so a time-zone change
                // takes effect on the next run.
                Time mTime = new Time(Time.getCurrentTimezone());
                mTime.setToNow();
                // Dividing milliseconds by 6000 gives a value that changes every 6 seconds, so the
                // date frame is sent at most once per 6-second step.
                long now = mTime.toMillis(false) / 6000L;
                // 0 means 24-hour and 1 means 12-hour. lastTimeFormat starts at -1, so the first
                // run always sends it.
                byte timeFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 0x1);
                if (lastTimeFormat != timeFormat) {
                    lastTimeFormat = timeFormat;
                    // The length byte 2 covers the selector 0 and the format byte.
                    ToolkitDev.writeMcu(227, 198, 2, 0, timeFormat);
                }
                // Selector 1 is followed by year, month, day, hour and minute, six bytes in all,
                // which matches the length byte 6.
                if (lastMinutes != now) {
                    lastMinutes = now;
                    // Time.month is 0-based, hence + 1. The year is sent as an offset from 2000,
                    // so 2024 goes out as 24.
                    ToolkitDev.writeMcu(227, 198, 6, 1, mTime.year - 2000, mTime.month + 1, mTime.monthDay, mTime.hour, mTime.minute);
                }
            }
        };
        // Runs on each GPS angle event. The heading frame is sent every time, while the direction
        // frame is sent only when the sector changes.
        this.gpsUpdater = new Runnable() {
            @Override
            public void run() {
                heading = DataMain.sGpsAngle;
                Print.screenMsg("GPS: " + DataMain.sGpsAngle);

                // Bring the heading into the 0..360 range
                if (heading > 360) {
                    // Example: 450 % 360 gives 90. Exactly 360 is not greater than 360, so it is
                    // left as is and later counts as north.
                    heading %= 360;
                }
                // Example: -90 % 360 stays -90, which becomes 270. -360 becomes 360, which is kept
                // as 360 and falls in sector 1.
                if (heading < 0) {
                    heading %= 360;
                    heading = 360 - Math.abs(heading);
                }
                // The cast truncates toward zero, so 359.9 is sent as 359.
                final int headingInt = (int) heading;
                // The heading is sent as a 16-bit little-endian whole number. 270 gives 0x0E,
                // 0x01.
                ToolkitDev.writeMcu(227, -96, 3, 15, (byte) (headingInt & 0xff), (byte) ((headingInt >> 8) & 0xff));

                // One of eight 45-degree compass sectors, 1 being north
                if (heading <= 22.5 && heading >= 0 || (heading >= 337.5 && heading <= 360)) {
                    direction = 1;
                } else if (heading > 22.5 && heading < 67.5) {
                    // The even sectors use strict bounds on both sides and the odd sectors use
                    // inclusive bounds, so a boundary such as 67.5 or 112.5 belongs to the odd
                    // sector.
                    direction = 2;
                } else if (heading >= 67.5 && heading <= 112.5) {
                    direction = 3;
                } else if (heading > 112.5 && heading < 157.5) {
                    direction = 4;
                } else if (heading >= 157.5 && heading <= 202.5) {
                    direction = 5;
                } else if (heading > 202.5 && heading < 247.5) {
                    direction = 6;
                } else if (heading >= 247.5 && heading <= 292.5) {
                    direction = 7;
                } else if (heading > 292.5 && heading < 337.5) {
                    direction = 8;
                } else {
                    // After normalisation every number lies between 0 and 360 and lands in a
                    // sector, so this branch is reached only by a value that fails every
                    // comparison, such as NaN.
                    direction = 0;
                }
                // lastSentDirection starts at 0xFF, which no sector produces, so the first run
                // always sends.
                if (direction != lastSentDirection) {
                    ToolkitDev.writeMcu(227, -96, 2, 14, direction);
                    lastSentDirection = direction;
                }
            }
        };
        // Shared by the frequency, band, app-id and track events, so any one of them resends the
        // mode frame through CommandPackets.sendModeFrame.
        this.bandUpdater = new Runnable() {
            @Override
            public void run() {
                ObjApp.getMsgView().log(LogType.CANBUS, "DataRadio.sBand  == " + DataRadio.sBand);
                CommandPackets.sendModeFrame();
            }
        };
        // Built in the initializer rather than in onInit, so pollTask and applyBands can read it
        // as soon as the object exists.
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    /**
     * Registers each task with its event or queue. onRelease must remove every one of these same
     * objects, or a released module keeps receiving callbacks.
     */
    @Override
    public void onInit() {
        // Paired with removeTick in onRelease.
        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(gpsUpdater, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(bandUpdater, 1);
        EventRadio.NE_RADIO_BAND.addNotify(bandUpdater, 1);
        EventMain.NE_APP_ID.addNotify(bandUpdater, 1);
        EventMain.NE_PLAY_TRACK.addNotify(bandUpdater, 1);
        // clockUpdater goes on the J queue rather than on an event, so it runs on that queue's
        // schedule and not on a notification.
        CanbusFactory.addToQueueJ(clockUpdater);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.mode = 1;
        settings.flagF = 0;
        settings.flagG = 0;
        settings.flagI = 0;
        settings.flagJ = 0;
        settings.flagO = 0;
        settings.flagL = 0;
    }

    /**
     * Mirrors onInit one registration at a time. The settings written in onInit are not reset
     * here.
     */
    @Override
    public void onRelease() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(startTask);
        // pollTask is removed in case a round is still queued when the module is released.
        CanbusKeys.removeFromQueue(pollTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(gpsUpdater);
        EventRadio.NE_RADIO_FREQ.removeNotify(bandUpdater);
        EventRadio.NE_RADIO_BAND.removeNotify(bandUpdater);
        EventMain.NE_APP_ID.removeNotify(bandUpdater);
        EventMain.NE_PLAY_TRACK.removeNotify(bandUpdater);
        CanbusFactory.removeFromQueueJ(clockUpdater);
    }

    /**
     * Forwards external commands. The caller must supply at least two ints for what 0 and 1, ten
     * for what 2 and one for 1005, because the array is indexed directly.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 0:
                // The two ints are sent as they are, as a two-byte payload.
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 160, 2, ints[0], ints[1]);
                break;
            case 2:
                // Goes through applyBands, so the new values are also stored and reported as
                // params 117 to 126.
                applyBands(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7], ints[8], ints[9]);
                break;
            case 1005:
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE ====  " + ints[0]);
                // The camera mode goes out one higher than received, so 0 is sent as 1. Falling
                // through into the empty default has no effect.
                ToolkitDev.writeMcu(227, 201, 1, ints[0] + 1);
            default:
        }
    }

    /**
     * offset points at the command byte, and length counts the command, the length byte and the
     * payload, so the payload is length - 2 bytes long. The guard drops any slice that would fall
     * outside data.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 1 || offset + length > data.length) {
            return;
        }
        // Offset points at the command byte and offset + 1 at the length byte. The payload starts
        // at offset + 2, and each case checks length before reading.
        switch (data[offset]) {
            case 48:
                if (length < 2) {
                    break;
                }
                // The payload bytes are decoded with the platform default charset. A length of
                // exactly 2 yields an empty name.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            // Needs the code byte and the status byte, which is a length of at least 4.
            case 32: {
                if (length < 4) {
                    break;
                }
                byte code = data[offset + 2];
                byte status = data[offset + 3];
                // Masked to 0 to 255 so that codes with the top bit set compare correctly with the
                // table.
                lastCode = code & 0xFF;
                int index = 0;
                // If no entry matches, index ends equal to codeMap.length, and no key is sent for
                // a press.
                while (index < codeMap.length) {
                    if (lastCode == codeMap[index][0]) {
                        if (lastCode != 0) {
                            savedCodeIndex = index;
                        }
                        break;
                    }
                    ++index;
                }
                // Status 1 is a press. Status 0 releases the key saved at the last matched press,
                // whatever code the release frame carries, and then marks the saved index unused
                // with 0xFF.
                switch (status & 0xFF) {
                    case 1:
                        // This guard skips the press when the loop found no row, leaving index at
                        // codeMap.length.
                        if (index < codeMap.length) {
                            CanbusKeys.sendKey(codeMap[index][1], 0);
                        }
                        break;
                    case 0:
                        if (savedCodeIndex < codeMap.length && savedCodeIndex != 0xFF) {
                            CanbusKeys.sendKey(codeMap[savedCodeIndex][1], 1);
                        }
                        savedCodeIndex = 0xFF;
                        break;
                }
                break;
            }
            // The first payload byte, at offset + 2, is not read. The flag bytes are at offset + 3
            // and offset + 4, so a length of 5 is needed.
            case 54: {
                if (length < 5) {
                    break;
                }
                byte flags1 = data[offset + 3];
                // reverseFlag swaps which of bits 4 and 5 go to params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, flags1 >> 5 & 0x1);
                    CanbusFactory.sendParam(1, flags1 >> 4 & 0x1);
                } else {
                    CanbusFactory.sendParam(2, flags1 >> 4 & 0x1);
                    CanbusFactory.sendParam(1, flags1 >> 5 & 0x1);
                }
                // Bits 7, 6, 2 and 3 go to params 4, 3, 5 and 0. Bits 0 and 1 of this byte are not
                // read.
                CanbusFactory.sendParam(4, flags1 >> 7 & 0x1);
                CanbusFactory.sendParam(3, flags1 >> 6 & 0x1);
                CanbusFactory.sendParam(5, flags1 >> 2 & 0x1);
                CanbusFactory.sendParam(0, flags1 >> 3 & 0x1);
                // The light-type property decides which handler receives bits 0 and 1 of the
                // second payload byte.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers(data[offset + 4] >> 0 & 0x1, data[offset + 4] >> 1 & 0x1, 0);
                } else {
                    CommandPackets.applyLightStates(data[offset + 4] >> 0 & 0x1, data[offset + 4] >> 1 & 0x1, 0);
                }
                break;
            }
            // The code is at offset + 2 and the repeat/state byte at offset + 3.
            case 53: {
                if (length < 4) {
                    break;
                }
                // Kept signed here. Every use masks it with 0xFF, so 0x80 to 0xFF count as 128 to
                // 255, and a repeat byte of 0xFF sends 255 presses.
                int repeatFlag = data[offset + 3];
                keyCode = data[offset + 2] & 0xFF;
                int index = 0;
                while (index < keyMap.length) {
                    if (keyCode == keyMap[index][0]) {
                        if (keyCode != 0) {
                            lastKeyIndex = index;
                        }
                        break;
                    }
                    ++index;
                }
                // Codes 240 to 243 send as many presses as the unsigned repeat byte says, followed
                // by one release. With a repeat byte of 3, that is three sendKey(7, 0) calls and
                // then sendKey(7, 1). Their -1 entries in keyMap are never sent, but they still
                // update lastKeyIndex.
                switch (keyCode) {
                    case 240: {
                        int i = 0;
                        while (i < (repeatFlag & 0xFF)) {
                            CanbusKeys.sendKey(7, 0);
                            ++i;
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    }
                    case 241: {
                        int i = 0;
                        while (i < (repeatFlag & 0xFF)) {
                            CanbusKeys.sendKey(8, 0);
                            ++i;
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    }
                    case 242: {
                        int i = 0;
                        while (i < (repeatFlag & 0xFF)) {
                            CanbusKeys.sendKey(31, 0);
                            ++i;
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }
                    case 243: {
                        int i = 0;
                        while (i < (repeatFlag & 0xFF)) {
                            CanbusKeys.sendKey(30, 0);
                            ++i;
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }
                    default:
                        // For other codes the repeat byte acts as a state: 1 presses the mapped
                        // key, 0 releases the key saved at the last matched code, and any other
                        // value is ignored.
                        switch (repeatFlag & 0xFF) {
                            case 1:
                                if (index < keyMap.length) {
                                    CanbusKeys.sendKey(keyMap[index][1], 0);
                                }
                                break;
                            case 0:
                                if (lastKeyIndex < keyMap.length && lastKeyIndex != 0xFF) {
                                    CanbusKeys.sendKey(keyMap[lastKeyIndex][1], 1);
                                }
                                lastKeyIndex = 0xFF;
                                break;
                            default:
                                break;
                        }
                        break;
                }

                break;
            }

            // Front levels are in offset + 2 and offset + 3, and rear levels in offset + 4 and
            // offset + 5, with the low nibble first, so a length of at least 6 is needed.
            case 55: {
                if (length < 6) {
                    break;
                }
                // Rear levels are forwarded on every frame, with no change detection and no effect
                // on the radar mode.
                HandlerMain.radarRl(CommandPackets.encodeDirection(data[offset + 4] >> 0 & 0xF));
                HandlerMain.radarRml(CommandPackets.encodeDirection(data[offset + 4] >> 4 & 0xF));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(data[offset + 5] >> 0 & 0xF));
                HandlerMain.radarRr(CommandPackets.encodeDirection(data[offset + 5] >> 4 & 0xF));
                int g = data[offset + 2] >> 0 & 0xF;
                int h = data[offset + 2] >> 4 & 0xF;
                int i = data[offset + 3] >> 0 & 0xF;
                int j = data[offset + 3] >> 4 & 0xF;
                // The comparison must run before the stored levels are overwritten below, because
                // it detects a change from the previous frame. All four levels at zero force sync
                // mode 0. Otherwise a change starts a countdown of 4, but only while busyFlag is
                // 0.
                if (g == 0 && h == 0 && i == 0 && j == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != g
                        || CommandPackets.RadarFml != h
                        || CommandPackets.RadarFmr != i
                        || CommandPackets.RadarFr != j) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.addToQueue(CommandPackets.countdownTask);
                }
                CommandPackets.RadarFl = g;
                CommandPackets.RadarFml = h;
                CommandPackets.RadarFmr = i;
                CommandPackets.RadarFr = j;
                // The front levels are forwarded after being stored, so the display always gets
                // this frame's values, even when the mode did not change.
                HandlerMain.radarFl(CommandPackets.encodeDirection(g));
                HandlerMain.radarFml(CommandPackets.encodeDirection(h));
                HandlerMain.radarFmr(CommandPackets.encodeDirection(i));
                HandlerMain.radarFr(CommandPackets.encodeDirection(j));
                break;
            }
            // The bit 7 check needs offset + 3, which is a length of at least 4.
            case 66:
                if (length < 4) {
                    break;
                }
                // The arm callback fires only when bit 7 changes. lastFlag starts at 0, so an
                // initial frame with the bit clear sends nothing.
                if(lastFlag != (data[offset + 3] >> 7 & 0x1)){
                    lastFlag = (data[offset + 3] >> 7 & 0x1);
                    if(lastFlag == 1 ){
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }

                // Param 0x3f5 gets the unsigned byte at offset + 2 on every frame, whether or not
                // bit 7 changed.
                CanbusFactory.sendParam(0x3f5, data[offset + 2] & 0xFF);
                break;

            // A length of 6 covers the last byte read, at offset + 5.
            case 64:
                if (length < 6) {
                    break;
                }
                // The first three payload bytes are split into bit fields of widths 4, 1, 1, 1, 1
                // / 1, 2, 2, 1, 1 / 5, 1. The fourth byte is sent whole.
                CanbusFactory.sendParam(99, new int[]{data[offset + 2] >> 0 & 0xF});
                CanbusFactory.sendParam(100, data[offset + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(101, data[offset + 2] >> 5 & 0x1);
                CanbusFactory.sendParam(102, data[offset + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(103, data[offset + 2] >> 7 & 0x1);
                CanbusFactory.sendParam(104, new int[]{data[offset + 3] >> 0 & 0x1});
                CanbusFactory.sendParam(105, data[offset + 3] >> 1 & 0x3);
                CanbusFactory.sendParam(106, data[offset + 3] >> 3 & 0x3);
                CanbusFactory.sendParam(107, data[offset + 3] >> 5 & 0x1);
                CanbusFactory.sendParam(108, data[offset + 3] >> 6 & 0x1);
                CanbusFactory.sendParam(109, new int[]{data[offset + 4] >> 0 & 0x1F});
                CanbusFactory.sendParam(110, data[offset + 4] >> 5 & 0x1);
                CanbusFactory.sendParam(111, data[offset + 5] >> 0 & 0xFF);
                break;
            // Only the byte at offset + 5 is read. The bytes from offset + 2 to offset + 4 are
            // ignored.
            case 58:
                if (length < 6) {
                    break;
                }
                // The high byte passed is 0xFF when bit 7 is set and 0x00 otherwise, which
                // sign-extends the byte. For example, 0xF6 becomes 0xFFF6, or -10.
                if ((data[offset + 5] & 0x80) != 0) {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 5] & 0xFF, 0xFF, true, 100);
                } else {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 5] & 0xFF, 0x00, true, 100);
                }
                break;
            // The bytes from offset + 2 to offset + 5 are not read. A length of 16 is needed to
            // reach offset + 15.
            case 65:
                if (length < 16) {
                    break;
                }
                // Multi-byte fields are little-endian. 0x34 at offset + 6 and 0x12 at offset + 7
                // give 0x1234. Param 116 is a 24-bit value built from offsets 13 to 15.
                CanbusFactory.sendParam(112, (data[offset + 7] << 8) & 0xFF00 | data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(113, (data[offset + 9] << 8) & 0xFF00 | data[offset + 8] & 0xFF);
                // A single unsigned byte, unlike its two-byte neighbours.
                CanbusFactory.sendParam(114, data[offset + 10] & 0xFF);
                CanbusFactory.sendParam(115, (data[offset + 12] << 8) & 0xFF00 | data[offset + 11] & 0xFF);
                CanbusFactory.sendParam(116, new int[]{(data[offset + 15] << 16) & 0xFF0000 | (data[offset + 14] << 8) & 0xFF00 | data[offset + 13] & 0xFF});
                break;
        }
    }

    /**
     * Collects incoming bytes and parses frames of the form
     * 0x2E, command, length, payload..., checksum, where the checksum is the
     * inverted byte sum of command, length and payload.
     */
    @Override
    public void onReceive(byte[] bytes) {
        // The log runs before the empty check, so an empty chunk is still logged.
        if (bytes != null)
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(bytes, 0, bytes.length));
        // A null or empty read waits 100 ms before returning, and nothing is buffered.
        if (bytes == null || bytes.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;

        }
        // A chunk that would run past the 1024-byte buffer discards everything buffered, including
        // a frame still waiting for its tail.
        if (rxEnd + bytes.length > 1024) {
            rxStart = rxEnd = frameEnd = 0;
        }
        // After the overflow reset, the chunk is copied to index 0.
        System.arraycopy(bytes, 0, rxBuffer, rxEnd, bytes.length);
        rxEnd += bytes.length;
        // A frame left incomplete by the previous call starts at index 0
        if (frameEnd != 0) {
            // A carried frame has its header at index 0, so frameEnd is the index of its checksum
            // byte; until that byte has arrived, nothing else is scanned.
            if (frameEnd >= rxEnd) {
                // rxEnd has already moved forward, so the next call appends after these bytes and
                // checks again.
                return;
            }
            // The sum covers the command byte at index 1 up to the byte before the checksum, and
            // wraps at 8 bits.
            byte sum = rxBuffer[1];
            for (int i = 2; i < frameEnd; i++) {
                sum += rxBuffer[i];
            }
            byte expected = (byte) (sum ^ 0xFF);
            if (expected == rxBuffer[frameEnd]) {
                // The slice runs from the command byte at index 1 up to, but not including, the
                // checksum at frameEnd, which is frameEnd - 1 bytes.
                parseFrame(rxBuffer, 1, frameEnd - 1);
                // One 0xFF byte is queued for every frame that passes the checksum, here and in
                // the scan loop below.
                DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                // Scanning then continues from just after the checksum.
                rxStart = frameEnd + 1;
            } else {
                // On a checksum mismatch the carried header is dropped and scanning restarts from
                // the byte after it.
                rxStart = 1;
            }
            // Zero means no frame is pending. A pending frame's checksum index is always at least
            // 3, so zero cannot be confused with it.
            frameEnd = 0;
        }
        // Stopping two bytes short means the length byte at rxStart + 2 has always been received
        // before it is read.
        int end = rxEnd - 2;
        // Any byte left unscanned at the end stays in the buffer for the next call.
        while (rxStart < end) {
            if (rxBuffer[rxStart] == 0x2E) {
                // The length byte is unsigned, so a frame can claim up to 255 payload bytes.
                frameEnd = rxBuffer[rxStart + 2] & 0xFF;
                // The checksum index is the length plus 3 past the header. For example, a header
                // at 10 with length 2 gives 0x2E, command, 2, two payload bytes, and the checksum
                // at 15.
                frameEnd = frameEnd + rxStart + 3;
                if (frameEnd >= rxEnd) {
                    // Keep the end relative to the frame start, which is moved to index 0 below
                    frameEnd = frameEnd - rxStart;
                    break;
                }
                // Example: command 0x20, length 0x02 and payload 0x0A 0x01 sum to 0x2D, so the
                // expected checksum is 0x2D ^ 0xFF = 0xD2.
                byte sum = rxBuffer[rxStart + 1];
                for (int j = rxStart + 2; j < frameEnd; j++) {
                    sum += rxBuffer[j];
                }
                byte expected = (byte) (sum ^ 0xFF);
                if (expected == rxBuffer[frameEnd]) {
                    // The parser receives the command, the length byte and the payload, but
                    // neither the header nor the checksum. That is len + 2 bytes.
                    parseFrame(rxBuffer, rxStart + 1, frameEnd - rxStart - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                    // Together with the increment at the bottom of the loop, this resumes scanning
                    // just past the checksum byte.
                    rxStart = frameEnd;
                }
                // After a mismatch, scanning resumes one byte past the bad header, so a 0x2E
                // inside a rejected frame can still start a new frame.
                frameEnd = 0;
            }
            rxStart++;
        }
        // Unconsumed bytes, including any partial frame, are moved to index 0. A carried frameEnd
        // depends on this.
        if (rxStart != 0) {
            // Example: rxEnd 20 and rxStart 17 leave 3 bytes, which are moved to indexes 0 to 2,
            // and rxEnd becomes 3.
            rxEnd -= rxStart;
            if (rxEnd != 0) {
                System.arraycopy(rxBuffer, rxStart, rxBuffer, 0, rxEnd);
            }
            rxStart = 0;
        }
    }

    /**
     * Updates the shared statics, sends one packed MCU frame and reports bands 1 to 10 as params
     * 117 to 126. It then stores any band that differs from its stored value. Both pollTask and
     * cmd reach this.
     */
    public final void applyBands(int band1, int band2, int band3, int band4, int band5, int band6, int band7, int band8, int band9, int band10) {
        // The statics are assigned first, because the params and the stored-value comparisons
        // below read these fields rather than the arguments.
        eqBand1 = band1;
        eqBand2 = band2;
        eqBand3 = band3;
        eqBand4 = band4;
        eqBand5 = band5;
        eqBand6 = band6;
        eqBand7 = band7;
        eqBand8 = band8;
        eqBand9 = band9;
        eqBand10 = band10;
        // Bands 1 to 5 are packed as 4-bit nibbles, so higher bits are lost. Bands 1 = 6 and 2 = 6
        // give 0x66. Band 4 fills the high nibble of its byte alone, band 6 is sent as a whole
        // byte, and bands 7 to 10 keep only bit 0 each, packed into bits 0 to 3.
        ToolkitDev.writeMcu(227, 161, 5, band1 << 4 & 0xF0 | band2 & 0xF, band3 << 4 & 0xF0 | band5 & 0xF, band4 << 4 & 0xF0, band6, band7 & 0x1 | band8 << 1 & 0x2 | band9 << 2 & 0x4 | band10 << 3 & 0x8);
        // Band 2 is reported before band 1. All other bands go in ascending order.
        CanbusFactory.sendParam(118, eqBand2);
        // A band is stored only when it differs from the stored value, read with the same default.
        if (mSph.get(codeId2, 6) != eqBand2)
            mSph.putDelay(codeId2, eqBand2);

        CanbusFactory.sendParam(117, eqBand1);
        if (mSph.get(codeId1, 6) != eqBand1)
            mSph.putDelay(codeId1, eqBand1);

        CanbusFactory.sendParam(119, eqBand3);
        if (mSph.get(codeId3, 6) != eqBand3)
            mSph.putDelay(codeId3, eqBand3);

        CanbusFactory.sendParam(120, eqBand4);
        if (mSph.get(codeId4, 6) != eqBand4)
            mSph.putDelay(codeId4, eqBand4);

        CanbusFactory.sendParam(121, eqBand5);
        if (mSph.get(codeId5, 6) != eqBand5)
            mSph.putDelay(codeId5, eqBand5);

        CanbusFactory.sendParam(122, eqBand6);
        // Band 6 has a default of 10 here, which matches its field initialiser, so a stored 10 and
        // a missing value both read as 10.
        if (mSph.get(codeId6, 10) != eqBand6)
            mSph.putDelay(codeId6, eqBand6);

        CanbusFactory.sendParam(123, eqBand7);
        // Bands 7 to 10 default to 0, so only nonzero values are ever written when nothing is
        // stored.
        if (mSph.get(codeId7, 0) != eqBand7)
            mSph.putDelay(codeId7, eqBand7);

        CanbusFactory.sendParam(124, eqBand8);
        if (mSph.get(codeId8, 0) != eqBand8)
            mSph.putDelay(codeId8, eqBand8);

        CanbusFactory.sendParam(125, eqBand9);
        if (mSph.get(codeId9, 0) != eqBand9)
            mSph.putDelay(codeId9, eqBand9);

        CanbusFactory.sendParam(126, eqBand10);
        if (mSph.get(codeId10, 0) != eqBand10)
            mSph.putDelay(codeId10, eqBand10);

    }

    /**
     * Reports the current slot value for a code to the given callback. arg is not read.
     */
    @Override
    public void register(IModuleCallback request, int code, int arg) {
        // Codes 0 to 126 index slotValues directly, and any other code is ignored.
        if (code >= 0 && code < 127) {
            ModuleCallbackList.update(request, code, CanBusState.slotValues[code]);
        }
    }

    /**
     * This module answers no queries, so every code returns null.
     */
    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

}
