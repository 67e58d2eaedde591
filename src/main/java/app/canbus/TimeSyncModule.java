/*
 * Links the head-unit clock and a settings panel to the MCU. Outgoing writes all go through
 * ToolkitDev.writeMcu under group 227. Incoming frames arrive at onData and parseFrame decodes
 * them into numbered state slots through CanbusUtil. onInit queues minuteTicker and onRelease must
 * remove the same instance. The ticker, cmd case 1 and frame 25 all share weekIndex and weekMap. A
 * clock frame can set the Android system time through a root shell when gps_auto_time is off.
 */
package app.canbus;

import module.canbus.DataCanbus;
import dev.ToolkitDev;
import android.content.ContentResolver;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.util.ByteRangeListener;
import util.Print;
import util.ModuleCallbackList;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * 同步车机时间并解析车辆设置帧的模块。
 */
public class TimeSyncModule extends BaseModule implements ByteRangeListener {

    /** 车机那侧的编号 (0-7)，作为 weekMap 的下标。 */
    public int weekIndex = 7;
    /** 车机编号 → 对应的设置值。 */
    public int[] weekMap = new int[]{2, 3, 4, 5, 1, 6, 7, 0};

    @Override
    public void onInit() {
        CanbusUtil.addToQueue(this.minuteTicker);
        // Sub-command 39 is the one cmd case 5 sends; here it fires three fixed values in this
        // order before the clock goes out.
        ToolkitDev.writeMcu(227, 39, 16);
        ToolkitDev.writeMcu(227, 39, 23);
        ToolkitDev.writeMcu(227, 39, 25);
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        // Pushes the clock at once instead of waiting for the ticker; hour, minute and second are
        // each cast to byte.
        ToolkitDev.writeMcu(227, 36, (byte) now.hour, (byte) now.minute, (byte) now.second);
    }

    @Override
    public void onRelease() {
        CanbusUtil.removeFromQueue(this.minuteTicker);
    }

    /**
     * Runs from the CanbusUtil queue and resends the time to the MCU only when the wall-clock
     * minute or the 12/24-hour setting has changed since its last write.
     */
    public Runnable minuteTicker = new Runnable() {
        Time time = new Time();

        @Override
        public void run() {
            // A fresh Time is built on every run, so a timezone change since the previous run is
            // picked up.
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            // Whole minutes since the epoch: 1,700,000,030,000 ms gives 28,333,333, so seconds
            // within a minute don't trigger a write.
            long minute = this.time.toMillis(false) / 60000;
            // The format flag is tracked too, so toggling 12/24 hours resends in the same minute,
            // though the bytes sent are the 24-hour fields.
            int hour24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (TimeSyncModule.this.lastMinute != minute
                    || TimeSyncModule.this.lastHour24 != hour24) {
                TimeSyncModule.this.lastMinute = minute;
                TimeSyncModule.this.lastHour24 = hour24;
                ToolkitDev.writeMcu(227, 36, (byte) this.time.hour,
                        (byte) this.time.minute, (byte) this.time.second);
            }
        }
    };
    /**
     * -1 never equals a real minute count or format flag, so the ticker's first run always writes.
     */
    public long lastMinute = -1;
    public int lastHour24 = -1;

    /**
     * Every query gets null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0..99 get an immediate callback with the current DataCanbus.DATA value; other
        // codes are dropped silently.
        if (updateCode >= 0 && updateCode < 100) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Each case maps a command number to an MCU sub-command under 227 and returns silently
        // when too few ints are given.
        switch (what) {
            case 1:
                if (hasArgs(ints, 1)) {
                    // Input is forced into 1..7: above 7 becomes 6, zero or negative becomes 1. It
                    // is then looked up in weekMap to get the MCU-side index, e.g. 1 matches
                    // weekMap[4], so 4 is sent.
                    if (ints[0] > 7) {
                        ints[0] = 6;
                    } else if (ints[0] <= 0) {
                        ints[0] = 1;
                    }
                    // Every value 1..7 appears exactly once in weekMap, so after the clamp exactly
                    // one index matches.
                    for (int i = 0; i < this.weekMap.length; i++) {
                        if (ints[0] == this.weekMap[i]) {
                            this.weekIndex = i;
                        }
                    }
                    ToolkitDev.writeMcu(227, 32, this.weekIndex);
                }
                return;
            case 2:
                if (hasArgs(ints, 1)) {
                    // Any positive value collapses to 1; zero or negative becomes 0.
                    ToolkitDev.writeMcu(227, 35, ints[0] <= 0 ? 0 : 1);
                    return;
                }
                return;
            case 3:
                if (hasArgs(ints, 1)) {
                    ToolkitDev.writeMcu(227, 37, ints[0]);
                    return;
                }
                return;
            case 4:
                if (hasArgs(ints, 1)) {
                    ToolkitDev.writeMcu(227, 38, ints[0]);
                    return;
                }
                return;
            case 5:
                if (hasArgs(ints, 1)) {
                    ToolkitDev.writeMcu(227, 39, ints[0]);
                    return;
                }
                return;
            case 6:
                if (hasArgs(ints, 1)) {
                    Print.screenMsg("长程续航：" + ints[0]);
                    ToolkitDev.writeMcu(227, 40, ints[0]);
                    return;
                }
                return;
            case 7:
                if (hasArgs(ints, 3)) {
                    // Raw hour, minute and second under the ticker's sub-command 36; the ticker
                    // overwrites it at its next minute change.
                    ToolkitDev.writeMcu(227, 36, ints[0], ints[1], ints[2]);
                    return;
                }
                return;
            case 8:
                if (hasArgs(ints, 2)) {
                    // Two raw values under sub-command 41, unchecked.
                    ToolkitDev.writeMcu(227, 41, ints[0], ints[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // 上次入站帧里的字节，原样保存。
    public byte cmdByte;
    /**
     * Shared across frame types: each case overwrites only the fields it reads, so values from
     * earlier frames linger in the rest.
     */
    public byte payload0;
    public byte payload1;
    public byte payload2;
    public byte payload3;
    public byte payload4;
    public byte payload5;

    // 由 0x17 帧派生的显示参数。
    public int zone;
    public int modeDisplay;
    public int kmhDisplay;
    public int mphDisplay;

    /**
     * data[offset] selects the frame type. Each case reads fixed positions after it without
     * consulting length, so callers must pass complete frames.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            // Payload starts at offset+2 here; offset+1 is skipped and cmdByte keeps its previous
            // value.
            case 0x10:
                payload0 = data[offset + 2];
                payload1 = data[offset + 3];
                payload2 = data[offset + 4];
                payload3 = data[offset + 5];
                payload4 = data[offset + 6];
                payload5 = data[offset + 7];
                // The low seven bits of payload0 go to slots 30..36 in order and bit 7 goes to
                // slot 59.
                CanbusUtil.setStateValue(30, payload0 & 0x01);
                CanbusUtil.setStateValue(31, payload0 >> 1 & 0x01);
                CanbusUtil.setStateValue(32, payload0 >> 2 & 0x01);
                CanbusUtil.setStateValue(33, payload0 >> 3 & 0x01);
                CanbusUtil.setStateValue(34, payload0 >> 4 & 0x01);
                CanbusUtil.setStateValue(35, payload0 >> 5 & 0x01);
                CanbusUtil.setStateValue(36, payload0 >> 6 & 0x01);
                CanbusUtil.setStateValue(59, payload0 >> 7 & 0x01);
                // Big-endian 16-bit value: payload1 0x01 and payload2 0x2C give 0x012C = 300. The
                // masks stop negative bytes from sign-extending.
                CanbusUtil.setStateValue(7, payload1 << 8 & 0xFF00 | payload2 & 0xff);
                CanbusUtil.setStateValue(37, payload3 << 8 & 0xFF00 | payload4 & 0xff);
                CanbusUtil.setStateValue(38, payload5 & 0xff);
                return;
            case 17:
                cmdByte = data[offset + 1];
                // Only the low two bits of byte 1 are kept.
                CanbusUtil.setStateValue(39, cmdByte & 0x03);
                return;
            case 18:
                CanbusUtil.setStateValue(8,
                        (data[offset + 4] << 8 & 0xFF00 | data[offset + 5] & 0xff) >> -11999);
                return;
            case 19:
                cmdByte = data[offset + 1];
                CanbusUtil.setStateValue(40, cmdByte & 0x01);
                CanbusUtil.setStateValue(41, cmdByte >> 1 & 0x01);
                CanbusUtil.setStateValue(60, cmdByte >> 2 & 0x01);
                return;
            case 20:
                cmdByte = data[offset + 1];
                payload0 = data[offset + 2];
                payload1 = data[offset + 3];
                payload2 = data[offset + 4];
                payload3 = data[offset + 5];
                payload4 = data[offset + 6];
                payload5 = data[offset + 7];
                // cmdByte is the high byte and payload0 the low byte of slot 42.
                CanbusUtil.setStateValue(42, cmdByte << 8 & 0xFF00 | payload0 & 0xff);
                CanbusUtil.setStateValue(43, payload1 & 0x01);
                CanbusUtil.setStateValue(44, payload1 >> 1 & 0x01);
                // Slots 45 and 46 take two-bit fields (0..3) from bits 2-3 and 4-5; bit 6 goes to
                // slot 61.
                CanbusUtil.setStateValue(45, payload1 >> 2 & 0x03);
                CanbusUtil.setStateValue(46, payload1 >> 4 & 0x03);
                CanbusUtil.setStateValue(61, payload1 >> 6 & 0x01);
                CanbusUtil.setStateValue(47, payload2 << 8 & 0xFF00 | payload3 & 0xff);
                CanbusUtil.setStateValue(48, payload4 << 8 & 0xFF00 | payload5 & 0xff);
                return;
            case 21:
                cmdByte = data[offset + 1];
                payload0 = data[offset + 2];
                payload1 = data[offset + 3];
                payload2 = data[offset + 4];
                payload3 = data[offset + 5];
                // Signed bytes converted to seconds: hour 8, minute 30, payload1 15 give 8*3600 +
                // 30*60 + 15 = 30615.
                int timeSeconds = cmdByte * 3600 + payload0 * 60 + payload1 + 0;
                // Only when gps_auto_time is off does this frame change the system clock and slot
                // 49. Temperature and slot 51 update either way.
                if (!isGpsTimeEnabled()) {
                    // The seconds byte is not passed, so setSystemTime keeps the current second.
                    setSystemTime(cmdByte, payload0);
                    CanbusUtil.setStateValue(49, timeSeconds);
                }
                // payload2 * 5 + 25: a byte of 3 gives 40. A zero byte gives exactly 25, which is
                // reported as -1.
                int tempC = payload2 * 5 + 25;
                CanbusUtil.setStateValue(50, tempC == 25 ? -1 : tempC);
                // Values above 10 are capped at 10 before being stored as a one-element array.
                CanbusUtil.setStateValues(51, new int[]{payload3 > 10 ? 10 : payload3});
                return;
            case 22:
                cmdByte = data[offset + 1];
                CanbusUtil.setStateValue(52, cmdByte & 0x01);
                CanbusUtil.setStateValue(53, cmdByte >> 1 & 0x01);
                CanbusUtil.setStateValue(54, cmdByte >> 2 & 0x01);
                return;
            case 23:
                cmdByte = data[offset + 1];
                payload0 = data[offset + 2];
                payload1 = data[offset + 3];
                payload2 = data[offset + 4];
                payload3 = data[offset + 5];
                // Bits 0-2 go to slot 11, bit 3 to slot 20 and bit 7 to slot 12.
                CanbusUtil.setStateValue(11, cmdByte & 7);
                CanbusUtil.setStateValue(20, cmdByte >> 3 & 0x01);
                CanbusUtil.setStateValue(12, cmdByte >> 7 & 0x01);
                CanbusUtil.setStateValue(13, payload0 >> 1 & 0x01);
                // Bits 2-4 of payload0 give zone, 0..7.
                this.zone = payload0 >> 2 & 7;
                if (this.zone < 0) {
                    this.zone = 0;
                } else if (this.zone > 7) {
                    this.zone = 7;
                }
                CanbusUtil.setStateValue(18, this.zone);
                // All three flags reset on every frame, so modes 4..7, which the switch doesn't
                // list, leave them all 0.
                this.kmhDisplay = 0;
                this.mphDisplay = 0;
                this.modeDisplay = 0;
                // Mode 0 sets mph only, 1 sets mph and mode, 2 sets mode only, 3 sets kmh and
                // mode; slot 17 also gets the raw 3-bit value.
                switch (payload0 >> 5 & 7) {
                    case 0:
                        this.mphDisplay = 1;
                        break;
                    case 1:
                        this.mphDisplay = 1;
                        this.modeDisplay = 1;
                        break;
                    case 2:
                        this.modeDisplay = 1;
                        break;
                    case 3:
                        this.kmhDisplay = 1;
                        this.modeDisplay = 1;
                        break;
                }
                CanbusUtil.setStateValue(17, payload0 >> 5 & 7);
                CanbusUtil.setStateValue(14, this.kmhDisplay);
                CanbusUtil.setStateValue(15, this.mphDisplay);
                CanbusUtil.setStateValue(16, this.modeDisplay);
                // Uses the signed byte, so 0x00 gives 36 and 0xFF gives 35.
                CanbusUtil.setStateValue(19, payload1 + 36);
                CanbusUtil.setStateValue(21, payload2);
                CanbusUtil.setStateValue(22, payload3 & 0x01);
                return;
            case 24:
                cmdByte = data[offset + 1];
                payload0 = data[offset + 2];
                payload1 = data[offset + 3];
                // With the driver on the right, the two bits swap slots: bit 7 of cmdByte feeds
                // slot 2 and bit 0 of payload0 feeds slot 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.setStateValue(1, cmdByte >> 7 & 0x01);
                    CanbusUtil.setStateValue(2, payload0 & 0x01);
                } else {
                    CanbusUtil.setStateValue(2, cmdByte >> 7 & 0x01);
                    CanbusUtil.setStateValue(1, payload0 & 0x01);
                }
                CanbusUtil.setStateValue(4, payload0 >> 1 & 0x01);
                CanbusUtil.setStateValue(3, payload0 >> 2 & 0x01);
                CanbusUtil.setStateValue(5, payload0 >> 3 & 0x01);
                CanbusUtil.setStateValue(0, payload0 >> 6 & 0x01);
                CanbusUtil.setStateValue(55, payload0 >> 7 & 0x01);
                CanbusUtil.setStateValue(56, payload1 & 0x01);
                return;
            case 25:
                cmdByte = data[offset + 1];
                payload0 = data[offset + 2];
                // The low nibble is the MCU-side day index. Values 8..15 are clamped to 7, since
                // they would index past weekMap. E.g. 0x03 gives weekMap[3] = 5 and 0x0A gives
                // weekMap[7] = 0.
                this.weekIndex = cmdByte & 0x0F;
                if (this.weekIndex > 7) {
                    this.weekIndex = 7;
                }
                CanbusUtil.setStateValue(57, this.weekMap[this.weekIndex]);
                CanbusUtil.setStateValue(58, payload0 & 0x01);
                return;
            case 26:
                cmdByte = data[offset + 1];
                payload0 = data[offset + 2];
                payload1 = data[offset + 3];
                payload2 = data[offset + 4];
                payload3 = data[offset + 5];
                payload4 = data[offset + 6];
                // cmdByte fields are read out of order: bits 4-6 go to slot 64, bits 0-1 to slot
                // 62, bits 2-3 to slot 63.
                CanbusUtil.setStateValue(64, cmdByte >> 4 & 7);
                CanbusUtil.setStateValue(62, cmdByte & 3);
                CanbusUtil.setStateValue(63, cmdByte >> 2 & 3);
                CanbusUtil.setStateValue(65, payload0 & 0x01);
                CanbusUtil.setStateValue(66, payload0 >> 1 & 0x01);
                CanbusUtil.setStateValue(67, payload0 >> 2 & 0x01);
                CanbusUtil.setStateValue(68, payload0 >> 3 & 7);
                CanbusUtil.setStateValue(69, payload1 & 7);
                CanbusUtil.setStateValue(70, payload1 >> 3 & 7);
                CanbusUtil.setStateValue(71, payload1 >> 6 & 3);
                CanbusUtil.setStateValue(72, payload2 & 0x01);
                CanbusUtil.setStateValue(73, payload2 >> 1 & 0x01);
                CanbusUtil.setStateValue(74, payload2 >> 2 & 0x01);
                CanbusUtil.setStateValue(75, payload2 >> 3 & 0x01);
                CanbusUtil.setStateValue(76, payload2 >> 4 & 3);
                // Whole byte, unsigned 0..255.
                CanbusUtil.setStateValue(77, payload3 & 0xff);
                CanbusUtil.setStateValue(78, payload4 & 0x01);
                CanbusUtil.setStateValue(79, payload4 >> 1 & 0x01);
                CanbusUtil.setStateValue(80, payload4 >> 2 & 0x01);
                CanbusUtil.setStateValue(81, payload4 >> 3 & 0x01);
                CanbusUtil.setStateValue(82, payload4 >> 4 & 0x01);
                CanbusUtil.setStateValue(83, payload4 >> 5 & 0x01);
                CanbusUtil.setStateValue(84, payload4 >> 6 & 3);
                return;
            default:
                return;
        }
    }

    /**
     * Every incoming buffer goes straight to parseFrame, with no filtering here.
     */
    @Override
    public void onData(byte[] buffer, int offset, int len) {
        parseFrame(buffer, offset, len);
    }

    /** values 非空且元素个数达到 count 时为真。 */
    public final boolean hasArgs(int[] values, int count) {
        return values != null && values.length >= count;
    }

    /**
     * 查询系统设置 gps_auto_time，缺省视为开启。
     */
    public boolean isGpsTimeEnabled() {
        // Falls back to 1 when the setting is absent, so by default the car's clock frame leaves
        // the system time alone.
        ContentResolver resolver = App.getInstance().getContentResolver();
        return Settings.System.getInt(resolver, "gps_auto_time", 1) == 1;
    }

    /**
     * 设置系统时间（小时和分钟）到给定的值，年月日 seconds 毫秒继续
     * 保持系统原值。
     *
     * @param hour_of_day 小时
     * @param minute 分钟
     */
    public static void setSystemTime(final int hour_of_day, final int minute) {

        try {

            allowAlarmAccess();



            // Calendar is lenient by default, so an hour outside 0..23 rolls into another day,
            // e.g. 25 becomes 01:00 the next day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour_of_day);
            cal.set(Calendar.MINUTE, minute);
            long when = cal.getTimeInMillis();

            // The clock is written only when the target in seconds fits a signed 32-bit int;
            // otherwise the write is skipped and control goes on to the check.
            if (when / 1000 < Integer.MAX_VALUE) {
                SystemClock.setCurrentTimeMillis(when);
            }

            // The check trips only when the clock reads more than a second past the target. Asking
            // for 08:30 at 09:00 with no effect gives about 1,800,000 ms; a target ahead of the
            // clock never trips it.
            long now = Calendar.getInstance().getTimeInMillis();

            if (now - when > 1000)
                throw new IOException("failed to set Date.");

        } catch (Exception e) {
            // Any failure, including the check's IOException, is only printed; callers never see
            // it.
            e.printStackTrace();
        } finally {
            // Runs whether or not setting succeeded, so the permission opened by allowAlarmAccess
            // is narrowed again.
            revokeAlarmAccess();
        }
    }

    /**
     * 设置完成后收回其他用户对 /dev/alarm 的读写权限。
     */
    private static void revokeAlarmAccess() {
        try {
            // Waits for the shell to exit. Errors are printed and swallowed, so the finally block
            // in setSystemTime can't throw.
            runShellCommand("chmod o-rw /dev/alarm").waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 通过 root shell 放开 /dev/alarm 的权限，以便修改系统时间。
     */
    public static void allowAlarmAccess() throws IOException, InterruptedException {
        // Waits so the permission change is done before SystemClock.setCurrentTimeMillis. Any
        // exception skips the time change because setSystemTime catches it.
        Process process = runShellCommand("chmod 666 /dev/alarm");
        process.waitFor();
    }

    /**
     * Run a command in a root shell.
     */
    public static Process runShellCommand(final String commandString) throws IOException
    {
        // Writes the command to the shell's stdin, then closes the stream. The process is returned
        // still running, so callers must waitFor it.
        final Process process = openShell();

        DataOutputStream os = null;
        try {
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(commandString + "\n");
            // Makes the shell's exit status the command's status.
            os.writeBytes("exit $?\n");
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch(IOException ignore) {}
            }
        }

        return process;
    }

    /**
     * 打开 root shell 进程，优先使用 /system/xbin/ru。
     */
    public static Process openShell() throws IOException
    {
        // /system/xbin/ru is executed when that file exists; otherwise plain su is executed.
        final File srhellyFile = new File("/system/xbin/ru");
        if (srhellyFile.exists()) {
            return Runtime.getRuntime().exec(srhellyFile.getAbsolutePath());
        }
        Process process = Runtime.getRuntime().exec("su");
        return process;
    }
}
