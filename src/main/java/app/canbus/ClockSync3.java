/*
 * Bridges a CAN bus module and the MCU. parseFrame decodes incoming frames by their first byte and
 * republishes the fields as numbered values through CanbusFactory.sendParam. cmd turns numbered
 * commands into ToolkitDev.writeMcu writes, and some commands also store the value and republish
 * it. onInit queues timeUpdater, which pushes the local clock to the MCU whenever the minute or
 * the 12/24-hour format changes, and posts hwPoller once after two seconds; hwPoller replays the
 * stored values, or sends a fixed set when frame 29 has raised the static alarmSet flag. Frame 21
 * can set the system clock through a root shell that opens /dev/alarm to all users and then closes
 * it again.
 */
package app.canbus;

import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import app.util.ByteRangeListener;
import util.Print;
import util.HandlerUI;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class ClockSync3 extends BaseModule implements ByteRangeListener {
    /**
     * Static, so every instance shares it; only frame 29 sets it, and only hwPoller reads and
     * clears it.
     */
    public static boolean alarmSet = false;
    /**
     * Scratch fields that each parsed frame overwrites; each frame type gives them its own
     * meaning, and they are read only inside parseFrame.
     */
    public byte mode;
    public byte flags;
    public byte extra;
    public byte level;
    public byte value;
    public byte param;
    public byte option;
    public byte setting;
    public byte code;

    /**
     * Keeps the values sent by cmd 9 to 13 under keys 1 to 5, and hwPoller reads them back with 0
     * as the default.
     */
    public SharedPreferencesHelper store = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Maps an index to a level: cmd 1 searches it for a level to get the index sent to the MCU,
     * and frame 25 indexes it to turn a received index back into a level. For example, index 3 is
     * level 5 and index 4 is level 1.
     */
    public int[] levelMap = {2, 3, 4, 5, 1, 6, 7, 0};
    /**
     * Last index sent or received; the starting 7 maps to level 0.
     */
    public int index = 7;
    /**
     * Filled only by frame 23: repeat comes from flags bits 2..4, and flagA/B/C come from the
     * three-bit value in bits 5..7.
     */
    public int repeat;
    public int flagA;
    public int flagB;
    public int flagC;

    public Runnable hwPoller = new Runnable() {
        @Override
        public void run() {
            if (isAlarmSet()) {
                // The alarm branch sends fixed values and leaves the store untouched.
                CanbusFactory.sendParam(107, 0);
                CanbusFactory.sendParam(104, 1);
                CanbusFactory.sendParam(112, 1);
                CanbusFactory.sendParam(99, 1);
                CanbusFactory.sendParam(111, 1);
                ToolkitDev.writeMcu(227, 45, 1);
                ToolkitDev.writeMcu(227, 43, 1);
                ToolkitDev.writeMcu(227, 42, 1);
                // Clearing the flag here makes the fixed set run once each time the flag is
                // raised.
                setAlarmSet(false);
            } else {
                // Replays the stored values, 0 for a key never written; store keys 1, 5, 2, 4 and
                // 3 are written by cmd 12, 11, 10, 9 and 13.
                CanbusFactory.sendParam(104, ClockSync3.this.store.get(1, 0));
                CanbusFactory.sendParam(112, ClockSync3.this.store.get(5, 0));
                CanbusFactory.sendParam(99, ClockSync3.this.store.get(2, 0));
                CanbusFactory.sendParam(111, ClockSync3.this.store.get(4, 0));
                ToolkitDev.writeMcu(227, 44, ClockSync3.this.store.get(3, 0));
                ToolkitDev.writeMcu(227, 45, ClockSync3.this.store.get(4, 0));
                ToolkitDev.writeMcu(227, 43, ClockSync3.this.store.get(1, 0));
                ToolkitDev.writeMcu(227, 42, ClockSync3.this.store.get(5, 0));
            }
        }
    };

    public Runnable timeUpdater = new Runnable() {
        public Time time;

        {
            time = new Time();
        }

        @Override
        public void run() {
            // A fresh Time on each run picks up any timezone change since the last run.
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            // Minutes since the epoch, so the value changes once a minute; for example, 90,000 ms
            // gives 1.
            long totalMinutes = this.time.toMillis(false) / 60000;
            int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Only push the clock when the minute or the 12/24h format changed
            if (lastMinute != totalMinutes || lastFormat != is24) {
                lastMinute = totalMinutes;
                lastFormat = is24;
                // Each field is cast to a byte; Time.hour is 0..23 whatever the 12/24h setting,
                // and a format change only triggers a resend.
                ToolkitDev.writeMcu(227, 36, (byte) this.time.hour, (byte) this.time.minute, (byte) this.time.second);
            }
        }
    };

    /**
     * Both start at -1 so the first timeUpdater run always writes; the anonymous Runnable above
     * reads them as instance fields.
     */
    public long lastMinute = -1;
    public int lastFormat = -1;

    @Override
    public void onInit() {
        CanbusFactory.addToQueueJ(timeUpdater);
        ToolkitDev.writeMcu(227, 39, 16);
        ToolkitDev.writeMcu(227, 39, 23);
        ToolkitDev.writeMcu(227, 39, 25);
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        // Pushes the current time at once without updating lastMinute, so the first timeUpdater
        // run sends it again.
        ToolkitDev.writeMcu(227, 36, (byte) t.hour, (byte) t.minute, (byte) t.second);
        // Paired with removeTick in onRelease.
        this.store.addTick();
        // Posted once; hwPoller does not repost itself.
        HandlerUI.getInstance().postDelayed(this.hwPoller, 2000);
    }

    @Override
    public ModuleObject get(int code, int[] ib, float[] fb, String[] sb) {
        // No value is returned here; register serves values from CanBusState.slotValues instead.
        return null;
    }

    @Override
    public void cmd(int type, int[] ib, float[] fb, String[] sb) {
        // Only case 2 uses this.
        boolean enabled = true;
        switch (type) {
            case 1:
                if (hasArgs(ib, 1)) {
                    // Clamps in the caller's array: above 7 becomes 6, and 0 or below becomes 1.
                    // Every value from 1 to 7 occurs in levelMap, so index is always set; for
                    // example, 9 becomes 6, which gives index 5.
                    if (ib[0] > 7) {
                        ib[0] = 6;
                    } else if (ib[0] <= 0) {
                        ib[0] = 1;
                    }
                    for (int i = 0; i < this.levelMap.length; i++) {
                        if (ib[0] == this.levelMap[i]) {
                            this.index = i;
                        }
                    }
                    // Sends the index, not the level.
                    ToolkitDev.writeMcu(227, 32, this.index);
                    return;
                }
                return;
            case 2:
                if (hasArgs(ib, 1)) {
                    if (ib[0] <= 0) {
                        enabled = false;
                    }
                    // Any positive value sends 1; zero or a negative value sends 0.
                    ToolkitDev.writeMcu(227, 35, enabled ? 1 : 0);
                    return;
                }
                return;
            case 3:
                if (hasArgs(ib, 2)) {
                    ToolkitDev.writeMcu(227, 37, ib[0], ib[1]);
                    return;
                }
                return;
            case 4:
                if (hasArgs(ib, 1)) {
                    ToolkitDev.writeMcu(227, 38, ib[0]);
                    return;
                }
                return;
            case 5:
                if (hasArgs(ib, 1)) {
                    ToolkitDev.writeMcu(227, 39, ib[0]);
                    return;
                }
                return;
            case 6:
                if (hasArgs(ib, 1)) {
                    // Shows an on-screen message with the value appended before the write.
                    Print.screenMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + ib[0]);
                    ToolkitDev.writeMcu(227, 40, ib[0]);
                    return;
                }
                return;
            case 7:
                if (hasArgs(ib, 3)) {
                    // Uses the same MCU command as the clock push in timeUpdater, with hour,
                    // minute and second taken from the caller.
                    ToolkitDev.writeMcu(227, 36, ib[0], ib[1], ib[2]);
                    return;
                }
                return;
            case 8:
                if (hasArgs(ib, 1)) {
                    Print.screenMsg("\ufffd\ufffd\u022b\ufffd\ufffd\u02bb\ufffd\ufffd" + ib[0]);
                    ToolkitDev.writeMcu(227, 41, ib[0]);
                    return;
                }
                return;
            case 9:
                // Cases 9 to 13 check their arguments inline, which is the same as hasArgs(ib, 1).
                // Each one publishes the value and stores it so hwPoller can replay it, and all
                // but case 10 also write it to the MCU.
                if (ib != null && ib.length > 0) {
                    CanbusFactory.sendParam(111, ib[0]);
                    this.store.put(4, ib[0]);
                    ToolkitDev.writeMcu(227, 45, ib[0]);
                    return;
                }
                return;
            case 10:
                if (ib != null && ib.length > 0) {
                    CanbusFactory.sendParam(99, ib[0]);
                    // No MCU write here; hwPoller also only republishes key 2.
                    this.store.put(2, ib[0]);
                    return;
                }
                return;
            case 11:
                if (ib != null && ib.length > 0) {
                    CanbusFactory.sendParam(112, ib[0]);
                    this.store.put(5, ib[0]);
                    ToolkitDev.writeMcu(227, 42, ib[0]);
                    return;
                }
                return;
            case 12:
                if (ib != null && ib.length > 0) {
                    CanbusFactory.sendParam(104, ib[0]);
                    this.store.put(1, ib[0]);
                    ToolkitDev.writeMcu(227, 43, ib[0]);
                    return;
                }
                return;
            case 13:
                if (ib != null && ib.length > 0) {
                    CanbusFactory.sendParam(107, ib[0]);
                    this.store.put(3, ib[0]);
                    ToolkitDev.writeMcu(227, 44, ib[0]);
                    return;
                }
                return;
            case 14:
                if (hasArgs(ib, 1)) {
                    ToolkitDev.writeMcu(227, 46, ib[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onData(byte[] buffer, int start, int length) {
        // Passes the range through unchanged, with start as off.
        parseFrame(buffer, start, length);
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        int rawLevel;
        // The first byte selects the frame type and the fields follow from off+1. len is not
        // checked, so the buffer must hold every byte the chosen case reads, up to off+9 for frame
        // 17.
        switch (data[off]) {
            case (byte) 16:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                this.extra = data[off + 3];
                this.level = data[off + 4];
                this.value = data[off + 5];
                this.param = data[off + 6];
                this.option = data[off + 7];
                this.setting = data[off + 8];
                CanbusFactory.sendParam(85, this.mode & 31);
                CanbusFactory.sendParam(30, this.flags & 1);
                CanbusFactory.sendParam(31, (this.flags >> 1) & 1);
                CanbusFactory.sendParam(32, (this.flags >> 2) & 1);
                CanbusFactory.sendParam(33, (this.flags >> 3) & 1);
                CanbusFactory.sendParam(34, (this.flags >> 4) & 1);
                CanbusFactory.sendParam(35, (this.flags >> 5) & 1);
                CanbusFactory.sendParam(36, (this.flags >> 6) & 1);
                CanbusFactory.sendParam(59, (this.flags >> 7) & 1);
                // Masking with 255 undoes byte sign extension, and 65280 keeps only the shifted
                // high byte; for example, extra 0x01 and level 0x02 give 258.
                CanbusFactory.sendParam(7, (this.level & 255) | ((this.extra << 8) & 65280));
                CanbusFactory.sendParam(37, (this.param & 255) | ((this.value << 8) & 65280));
                CanbusFactory.sendParam(38, this.option & 255);
                CanbusFactory.sendParam(86, this.setting & 1);
                return;
            case (byte) 17:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                this.extra = data[off + 3];
                this.level = data[off + 4];
                this.value = data[off + 5];
                this.param = data[off + 6];
                this.option = data[off + 7];
                this.setting = data[off + 8];
                this.code = data[off + 9];
                CanbusFactory.sendParam(39, this.mode & 3);
                CanbusFactory.sendParam(100, this.flags & 3);
                CanbusFactory.sendParam(101, this.extra & 1);
                CanbusFactory.sendParam(92, this.level & 15);
                CanbusFactory.sendParam(93, this.value & 255);
                CanbusFactory.sendParam(102, this.param & 1);
                CanbusFactory.sendParam(114, this.setting & 1);
                return;
            // For example, bytes 0x01 and 0x2C at off+4 and off+5 give 300, which is sent as 150.
            case (byte) 18:
                // 16-bit big-endian value from bytes 4 and 5, halved
                CanbusFactory.sendParam(8, (((data[off + 4] << 8) & 65280) | (data[off + 5] & 255)) >> 1);
                return;
            case (byte) 19:
                this.mode = data[off + 1];
                CanbusFactory.sendParam(40, this.mode & 1);
                CanbusFactory.sendParam(41, (this.mode >> 1) & 1);
                CanbusFactory.sendParam(60, (this.mode >> 2) & 1);
                return;
            case (byte) 20:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                this.extra = data[off + 3];
                this.level = data[off + 4];
                this.value = data[off + 5];
                this.param = data[off + 6];
                this.option = data[off + 7];
                this.setting = data[off + 8];
                // mode is the high byte and flags the low byte.
                CanbusFactory.sendParam(42, ((this.mode << 8) & 65280) | (this.flags & 255));
                CanbusFactory.sendParam(43, this.extra & 1);
                CanbusFactory.sendParam(44, (this.extra >> 1) & 1);
                CanbusFactory.sendParam(45, (this.extra >> 2) & 3);
                CanbusFactory.sendParam(46, (this.extra >> 4) & 3);
                CanbusFactory.sendParam(61, (this.extra >> 6) & 1);
                CanbusFactory.sendParam(47, ((this.level << 8) & 65280) | (this.value & 255));
                CanbusFactory.sendParam(48, ((this.param << 8) & 65280) | (this.option & 255));
                CanbusFactory.sendParam(87, this.setting & 3);
                CanbusFactory.sendParam(88, (this.setting >> 2) & 15);
                return;
            case (byte) 21:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                this.extra = data[off + 3];
                this.level = data[off + 4];
                this.value = data[off + 5];
                // Hours, minutes and seconds from the first three fields; for example, 1, 30 and
                // 15 give 5415.
                int totalSeconds = (this.mode * 3600) + (this.flags * 60) + this.extra;
                // The clock is set and param 49 is sent only when the gps_auto_time setting is
                // off.
                if (!isGpsAutoTime()) {
                    setSystemTime(this.mode, this.flags);
                    CanbusFactory.sendParam(49, totalSeconds);
                }
                // Sends level*5+25, or -1 when level is 0; for example, level 3 gives 40.
                CanbusFactory.sendParam(50, (this.level * 5) + 25 == 25 ? -1 : (this.level * 5) + 25);
                int[] paramValues = new int[1];
                // Values above 10 are capped at 10 and sent as a one-element array.
                if (this.value > 10) {
                    rawLevel = 10;
                } else {
                    rawLevel = this.value;
                }
                paramValues[0] = rawLevel;
                CanbusFactory.sendParamArray(51, paramValues);
                return;
            case (byte) 22:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                this.extra = data[off + 3];
                CanbusFactory.sendParam(52, this.mode & 1);
                CanbusFactory.sendParam(53, (this.mode >> 1) & 1);
                CanbusFactory.sendParam(54, (this.mode >> 2) & 1);
                CanbusFactory.sendParam(94, this.extra & 3);
                return;
            case (byte) 23:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                this.extra = data[off + 3];
                this.level = data[off + 4];
                this.value = data[off + 5];
                this.param = data[off + 6];
                this.option = data[off + 7];
                CanbusFactory.sendParam(11, this.mode & 7);
                CanbusFactory.sendParam(20, (this.mode >> 3) & 1);
                CanbusFactory.sendParam(12, (this.mode >> 7) & 1);
                CanbusFactory.sendParam(13, (this.flags >> 1) & 1);
                // Three bits, so the value is already 0..7; for example, flags 0x14 gives 5.
                this.repeat = (this.flags >> 2) & 7;
                if (this.repeat < 0) {
                    this.repeat = 0;
                } else if (this.repeat > 7) {
                    this.repeat = 7;
                }
                CanbusFactory.sendParam(18, this.repeat);
                this.flagA = 0;
                this.flagB = 0;
                this.flagC = 0;
                // Bits 5..7 pick the flags: 0 sets B, 1 sets B and C, 2 sets C, 3 sets A and C,
                // and 4..7 leave all three at 0.
                switch ((this.flags >> 5) & 7) {
                    case 0:
                        this.flagB = 1;
                        break;
                    case 1:
                        this.flagB = 1;
                        this.flagC = 1;
                        break;
                    case 2:
                        this.flagC = 1;
                        break;
                    case 3:
                        this.flagA = 1;
                        this.flagC = 1;
                        break;
                }
                CanbusFactory.sendParam(17, (this.flags >> 5) & 7);
                CanbusFactory.sendParam(14, this.flagA);
                CanbusFactory.sendParam(15, this.flagB);
                CanbusFactory.sendParam(16, this.flagC);
                // Adds an offset of 36; for example, extra 0 sends 36.
                CanbusFactory.sendParam(19, this.extra + 36);
                CanbusFactory.sendParam(21, this.level);
                CanbusFactory.sendParam(22, this.value & 1);
                CanbusFactory.sendParam(103, this.param & 1);
                CanbusFactory.sendParam(105, this.option & 1);
                return;
            case (byte) 24:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                this.extra = data[off + 3];
                this.level = data[off + 4];
                this.value = data[off + 5];
                this.param = data[off + 6];
                this.option = data[off + 7];
                this.setting = data[off + 8];
                // A nonzero reverseFlag swaps which of params 1 and 2 gets mode bit 7 and which
                // gets flags bit 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (this.mode >> 7) & 1);
                    CanbusFactory.sendParam(2, this.flags & 1);
                } else {
                    CanbusFactory.sendParam(2, (this.mode >> 7) & 1);
                    CanbusFactory.sendParam(1, this.flags & 1);
                }
                CanbusFactory.sendParam(4, (this.flags >> 1) & 1);
                CanbusFactory.sendParam(3, (this.flags >> 2) & 1);
                CanbusFactory.sendParam(5, (this.flags >> 3) & 1);
                CanbusFactory.sendParam(0, (this.flags >> 6) & 1);
                CanbusFactory.sendParam(55, (this.flags >> 7) & 1);
                CanbusFactory.sendParam(56, this.extra & 1);
                CanbusFactory.sendParam(89, this.level & 3);
                CanbusFactory.sendParam(95, this.value & 1);
                CanbusFactory.sendParam(96, this.param & 3);
                CanbusFactory.sendParam(97, this.option & 1);
                CanbusFactory.sendParam(106, this.setting & 1);
                return;
            case (byte) 25:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                // Takes the low nibble and caps it at 7 to stay inside levelMap; for example, 0x0C
                // gives 12, capped to 7, which sends level 0.
                this.index = this.mode & 15;
                if (this.index > 7) {
                    this.index = 7;
                }
                CanbusFactory.sendParam(57, this.levelMap[this.index]);
                CanbusFactory.sendParam(58, this.flags & 1);
                return;
            case (byte) 27:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                CanbusFactory.sendParam(109, this.mode & 127);
                CanbusFactory.sendParam(110, this.flags & 15);
                return;
            case (byte) 28:
                this.mode = data[off + 1];
                this.flags = data[off + 2];
                // flags is the high byte and mode the low byte, the reverse of the order they are
                // read in; for example, mode 0x10 and flags 0x02 give 528.
                CanbusFactory.sendParam(113, ((this.flags & 255) << 8) | (this.mode & 255));
                return;
            case (byte) 29:
                this.mode = data[off + 1];
                CanbusFactory.sendParam(115, this.mode & 1);
                // Only ever raised here; cleared by hwPoller after it applied the defaults
                if ((this.mode & 1) == 1) {
                    alarmSet = true;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Reverses the store tick and the queue entry made in onInit.
        this.store.removeTick();
        CanbusFactory.removeFromQueueJ(this.timeUpdater);
    }

    public final boolean hasArgs(int[] ib, int k) {
        // False for null or for fewer than k values.
        return ib != null && ib.length >= k;
    }

    public boolean isGpsAutoTime() {
        // A missing setting counts as 1, meaning automatic, and then frame 21 leaves the clock
        // alone.
        return Settings.System.getInt(App.getInstance().getContentResolver(), "gps_auto_time", 1) == 1;
    }

    // Sets hour of day and minute of today as the system time; needs write access to /dev/alarm
    public static void setSystemTime(int amPm, int minutes) {
        try {
            // Grants access before the clock write; the finally block revokes it even when a step
            // here throws.
            allowAlarmDevice();
            Calendar c = Calendar.getInstance();
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE; the date, seconds and milliseconds keep
            // their current values.
            c.set(11, amPm);
            c.set(12, minutes);
            long when = c.getTimeInMillis();
            // Only applies a time whose seconds fit in a signed 32-bit int.
            if (when / 1000 < 2147483647L) {
                SystemClock.setCurrentTimeMillis(when);
            }
            // If the clock now reads more than a second past the requested time, the set counts as
            // failed, and the catch below only logs it.
            if (Calendar.getInstance().getTimeInMillis() - when > 1000) {
                throw new IOException("failed to set Date.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Removes read/write access for others, undoing the 666 granted by
                // allowAlarmDevice.
                runRootCommand("chmod o-rw /dev/alarm").waitFor();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isAlarmSet() {
        return alarmSet;
    }

    /**
     * Returns the value just stored.
     */
    public static boolean setAlarmSet(boolean alarmSet) {
        ClockSync3.alarmSet = alarmSet;
        return alarmSet;
    }

    // Uses /system/xbin/ru when present, otherwise falls back to su
    public static Process openSuShell() throws IOException {
        File f = new File("/system/xbin/ru");
        if (f.exists()) {
            return Runtime.getRuntime().exec(f.getAbsolutePath());
        }
        return Runtime.getRuntime().exec("su");
    }

    public static Process runRootCommand(String cmd) throws IOException {
        Process suProcess = openSuShell();
        DataOutputStream os = null;
        try {
            // Writes the command to the shell's stdin, followed by exit $? so the shell ends with
            // the command's exit status.
            os = new DataOutputStream(suProcess.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit $?\n");
        } catch (Throwable th) {
            // On a write failure the stream is closed if it was opened, and the failure is
            // rethrown instead of returning the process.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignored, the original failure is rethrown
                }
            }
            throw th;
        }
        try {
            // Closing stdin ends the script input; the caller gets the process back and can wait
            // on it.
            os.close();
        } catch (IOException e) {
            // ignored
        }
        return suProcess;
    }

    public static void allowAlarmDevice() throws IOException, InterruptedException {
        // waitFor blocks until the shell exits, so the permission change finishes before the
        // caller goes on.
        runRootCommand("chmod 666 /dev/alarm").waitFor();
    }

    @Override
    public void register(IModuleCallback bb, int key, int mode) {
        // Keys outside 0..149 are ignored; for a valid key, the callback and the current
        // slotValues entry are passed to ModuleCallbackList.update.
        if (key >= 0 && key < 150) {
            ModuleCallbackList.update(bb, key, CanBusState.slotValues[key]);
        }
    }
}
