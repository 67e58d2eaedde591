/*
 * Turns vehicle bus frames into numbered parameter slots and relays user commands back to the MCU.
 * `parseFrame` reads a frame type byte, masks the payload bytes into small fields and pushes each
 * one through `CanbusFactory.sendParam`. `cmd` and `onSwitchCommand` translate requests into
 * `ToolkitDev.writeMcu` writes in group 227, and some of these values are also persisted in
 * `settingsStore`. `autoTimeRunnable` later replays the persisted values to the slots and the MCU.
 * `onInit` must run before any frame is handled, because it sets the UI variant and the content
 * resolver that frame handling and the runnables depend on; `onRelease` undoes its registrations.
 * One frame type can also set the system clock through a root shell, and another derives a 16-bit
 * value that drives the handbrake state and the drive-mode broadcasts.
 */
package app.canbus;

import module.canbus.ReceiverAutoTest_Sever;
import module.canbus.HJ_AutoTest;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import app.ToolkitApp;
import util.JumpPage;
import app.util.ByteRangeListener;
import util.HandlerUI;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import module.main.HandlerMain;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class VehicleSettings3 extends BaseModule implements ByteRangeListener {
    /**
     * Keyed by small integers (5, 6, 7, 9 and 15 to 19). `cmd` writes these keys and
     * `autoTimeRunnable` reads 5 and 15 to 19 back, so a key number must match in both places.
     */
    public SharedPreferencesHelper settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public ReceiverAutoTest_Sever actionReceiver;
    public byte cmdParam;
    public byte cmdValue;
    public int[] channelMap = {2, 3, 4, 5, 1, 6, 7, 0};
    public int currentLevel;
    public Runnable clockRunnable;
    public int lastSensorValue;
    public Runnable autoTimeRunnable;
    public long lastMinute;
    public int maxLevel;
    public ContentResolver resolver;
    public int cycleCounter;
    public int blinkState;
    public Runnable tickRunnable;
    public int savedLevel;
    public boolean sensorReady;
    /**
     * Static, so it is shared by every instance. Frame type 29 sets it when bit 0 is 1, and
     * `autoTimeRunnable` clears it after one forced pass, so each set causes exactly one forced
     * pass.
     */
    public static boolean timeSyncEnabled;
    public byte optionF;
    public byte optionG;
    public byte optionH;
    public byte optionI;
    public byte optionJ;
    public byte optionK;
    public byte optionL;
    public byte optionM;
    public byte optionN;
    public byte optionO;
    public byte optionP;
    public byte optionQ;
    public byte optionR;
    public byte optionS;
    /**
     * Starts at 15 so that the first type 29 frame carrying any other state byte counts as a
     * change. Later frames are compared against the last state accepted.
     */
    public byte lastState = 15;
    /**
     * Read from a system property in `onInit`. Variant 6 changes how slot 61 is handled, and
     * variants 4, 5 and 6 switch frame type 24 to a different threshold with debounced broadcasts.
     */
    public int uiVariant;
    /**
     * Uses -1 as a sentinel, like `lastMinute`, so the first `clockRunnable` pass always sees a
     * change, since the real values are 0/1 and a non-negative minute count.
     */
    public int use24HourFormat;
    public boolean timeSetPending = false;
    public int testCounter;
    public int spareCounter;

    {
        // The `commandIds` list is exactly the set of codes `onSwitchCommand` handles (33 to 39,
        // 41, 42, 51, 52, 55, 57, 58). Adding a handler there without adding its id here, or the
        // reverse, breaks that match.
        ModuleConfig settings = this.settings;
        settings.settingsEnabled = 1;
        settings.statusEnabled = 1;
        settings.controlsEnabled = 1;
        settings.syncEnabled = 1;
        settings.commandIds = new int[] {33, 34, 35, 36, 37, 38, 39, 41, 42, 51, 52, 55, 57, 58};
        this.maxLevel = 7;
        this.lastSensorValue = 0;
        this.uiVariant = 0;
        this.sensorReady = true;
        // Posted 500 ms after a type 29 state change. It first replays stored keys 15 and 5. If
        // `timeSyncEnabled` is set, it forces the automatic-time settings and a fixed set of
        // values; otherwise it replays stored keys 19, 17, 16 and 18. It uses `resolver`, so it
        // must not run before `onInit` has assigned it.
        this.autoTimeRunnable = new Runnable() {
            @Override
            public void run() {
                CanbusFactory.sendParam(73, getSettingsStore(VehicleSettings3.this).get(15, 0));
                CanbusFactory.sendParam(93, getSettingsStore(VehicleSettings3.this).get(5, 0));
                ToolkitDev.writeMcu(227, 32, getSettingsStore(VehicleSettings3.this).get(5, 0));
                if (VehicleSettings3.isTimeSyncEnabled()) {
                    // The three automatic-time settings are written only when `gps_auto_time` is
                    // not already 1, which avoids rewriting them on every forced pass.
                    if (!VehicleSettings3.this.isGpsAutoTimeOn()) {
                        Settings.System.putInt(VehicleSettings3.this.resolver, "gps_auto_time", 1);
                        Settings.Global.putInt(VehicleSettings3.this.resolver, Settings.Global.AUTO_TIME, 1);
                        Settings.Global.putInt(VehicleSettings3.this.resolver, "auto_time_zone", 1);
                    }
                    ToolkitDev.writeMcu(227, 48, 1);
                    CanbusFactory.sendParam(74, 1);
                    // Each forced value is also stored, so the non-forced branch later replays the
                    // same values: keys 16, 18 and 19 become 1, and key 17 becomes 0.
                    getSettingsStore(VehicleSettings3.this).put(16, 1);
                    ToolkitDev.writeMcu(227, 49, 1);
                    CanbusFactory.sendParam(66, 1);
                    CanbusFactory.sendParam(105, 0);
                    getSettingsStore(VehicleSettings3.this).put(17, 0);
                    CanbusFactory.sendParam(106, 1);
                    ToolkitDev.writeMcu(227, 96, 1);
                    getSettingsStore(VehicleSettings3.this).put(18, 1);
                    CanbusFactory.sendParam(107, 1);
                    getSettingsStore(VehicleSettings3.this).put(19, 1);
                    // Clearing the flag here makes every later run take the replay branch until
                    // another type 29 frame sets bit 0 again.
                    VehicleSettings3.setTimeSyncEnabled(false);
                    return;
                }
                CanbusFactory.sendParam(107, getSettingsStore(VehicleSettings3.this).get(19, 0));
                CanbusFactory.sendParam(105, getSettingsStore(VehicleSettings3.this).get(17, 0));
                ToolkitDev.writeMcu(227, 48, getSettingsStore(VehicleSettings3.this).get(16, 0));
                CanbusFactory.sendParam(74, getSettingsStore(VehicleSettings3.this).get(16, 0));
                CanbusFactory.sendParam(106, getSettingsStore(VehicleSettings3.this).get(18, 0));
                ToolkitDev.writeMcu(227, 96, getSettingsStore(VehicleSettings3.this).get(18, 0));
            }
        };
        this.blinkState = 0;
        this.cycleCounter = 0;
        this.testCounter = 0;
        this.spareCounter = 0;
        // Reschedules itself on the UI handler every 10 seconds once it has been posted.
        // `cycleCounter` wraps 7 to 0 (range 0 to 7), `blinkState` alternates 0 and 1, and
        // `testCounter` wraps 30 to 1, so after its first tick it stays within 1 to 30.
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                VehicleSettings3 ramStateAudio = VehicleSettings3.this;
                ramStateAudio.cycleCounter++;
                if (ramStateAudio.cycleCounter > 7) {
                    ramStateAudio.cycleCounter = 0;
                }
                if (ramStateAudio.blinkState == 0) {
                    ramStateAudio.blinkState = 1;
                } else {
                    ramStateAudio.blinkState = 0;
                }
                ramStateAudio.testCounter++;
                if (ramStateAudio.testCounter > 30) {
                    ramStateAudio.testCounter = 1;
                }
                Log.i("m1a", "server itest: " + VehicleSettings3.this.testCounter);
                HandlerUI.getInstance().postDelayed(VehicleSettings3.this.tickRunnable, 10000L);
            }
        };
        // Queued through `CanbusFactory` in `onInit`. It acts only when the minute count or the
        // 24-hour setting differs from the last pass. The minute count is epoch milliseconds
        // divided by 60000, so 1,000,000,000,000 ms gives minute 16,666,666.
        this.clockRunnable = new Runnable() {
            public Time time = new Time();

            @Override
            public void run() {
                // A new `Time` is built on every pass, so a timezone change made since the last
                // pass is picked up.
                this.time = new Time(Time.getCurrentTimezone());
                this.time.setToNow();
                long currentMinute = this.time.toMillis(false) / 60000;
                int format24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                // Both values are stored before anything else, so a burst of passes within the
                // same minute and format produces only one change.
                if (getLastMinute(VehicleSettings3.this) != currentMinute || getUse24HourFormat(VehicleSettings3.this) != format24) {
                    setLastMinute(VehicleSettings3.this, currentMinute);
                    setUse24HourFormat(VehicleSettings3.this, format24);
                    int hour = this.time.hour;
                    int minute = this.time.minute;
                    int second = this.time.second;
                }
            }
        };
        // These are the sentinels described on the field: `lastMinute` and `use24HourFormat` both
        // start at -1.
        this.lastMinute = -1;
        this.use24HourFormat = -1;
        this.currentLevel = 0;
        this.savedLevel = 0;
    }

    /**
     * The static accessors give the anonymous runnables access to instance state; each setter
     * returns the value it stored.
     */
    public static SharedPreferencesHelper getSettingsStore(VehicleSettings3 module) {
        return module.settingsStore;
    }

    public static boolean isTimeSyncEnabled() {
        return timeSyncEnabled;
    }

    public static boolean setTimeSyncEnabled(boolean flag) {
        timeSyncEnabled = flag;
        return flag;
    }

    public static long getLastMinute(VehicleSettings3 module) {
        return module.lastMinute;
    }

    public static long setLastMinute(VehicleSettings3 module, long minute) {
        module.lastMinute = minute;
        return minute;
    }

    public static int getUse24HourFormat(VehicleSettings3 module) {
        return module.use24HourFormat;
    }

    public static int setUse24HourFormat(VehicleSettings3 module, int format) {
        module.use24HourFormat = format;
        return format;
    }

    /**
     * Null-safe length check. A null array gives false, and so does an array of length 1 checked
     * against 2.
     */
    public final boolean hasMinArgs(int[] iArr, int i) {
        return iArr != null && iArr.length >= i;
    }

    /**
     * Sub-command 64, the same one `cmd` id 17 sends. Both arguments are narrowed to bytes, which
     * holds for the levels used here, since `onSwitchCommand` keeps them at or below 30 and 7.
     */
    public final void sendLightCommand(int index, int level) {
        ToolkitDev.writeMcu(227, 64, (byte) index, (byte) level);
    }

    /**
     * Sub-command 80, the same one `cmd` id 18 sends; `sendDisplayCommand` below uses 81, like
     * `cmd` id 19.
     */
    public final void sendPowerCommand(int version) {
        ToolkitDev.writeMcu(227, 80, (byte) version);
    }

    public final void sendDisplayCommand(int version) {
        ToolkitDev.writeMcu(227, 81, (byte) version);
    }

    /**
     * Registration order matters. The receiver and the clock job started here are stopped in
     * `onRelease`, and `addTick` is paired with `removeTick` there.
     */
    @Override
    public void onInit() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valdetra.autotest.radio_recv");
        filter.addAction("com.valdetra.autotest.media_recv");
        filter.addAction("com.valdetra.autotest.bt_recv");
        filter.addAction("com.valdetra.autotest.set_recv");
        filter.addAction("net.easyconn.android.mirror.in");
        filter.addAction("net.easyconn.android.mirror.out");
        filter.addAction("net.easyconn.iphone.inner.mirror.in");
        filter.addAction("net.easyconn.iphone.inner.mirror.out");
        filter.addAction("net.easyconn.iphone.mirror.in");
        filter.addAction("net.easyconn.iphone.mirror.out");
        filter.addAction("net.easyconn.drivemode.checkstatus");
        this.actionReceiver = new ReceiverAutoTest_Sever();
        App.getInstance().registerReceiver(this.actionReceiver, filter);
        // Passes 0 as the default, so a missing property leaves the module on the generic
        // thresholds and slot handling.
        this.uiVariant = ToolkitApp.getSystemProperty("ro.fyt.uiid", 0);
        CanbusFactory.addToQueueJ(this.clockRunnable);
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        this.settingsStore.addTick();
        this.resolver = App.getInstance().getContentResolver();
        // With variant 6, slot 61 is fixed to 1 here and frame type 18 never overwrites it.
        if (this.uiVariant == 6) {
            CanbusFactory.sendParam(61, 1);
        }
    }

    /**
     * Undoes `onInit` in reverse. The null check allows a release without a prior init to skip
     * unregistering the receiver.
     */
    @Override
    public void onRelease() {
        this.settingsStore.removeTick();
        if (this.actionReceiver != null) {
            App.getInstance().unregisterReceiver(this.actionReceiver);
        }
        CanbusFactory.removeFromQueueJ(this.clockRunnable);
    }

    /**
     * `data[k]` is the frame type and its payload starts at `k + 1`. The `length` argument is not
     * consulted, so callers must supply every byte a case reads, up to `k + 16` for types 19 and
     * 23. Bytes are signed, and the masks recover the unsigned fields: 0xF3 is -13, and -13 & 15
     * gives 3.
     */
    @Override
    public void parseFrame(byte[] data, int k, int length) {
        switch (data[k]) {
            // -86 is the byte 0xAA read as a signed Java byte. The byte after it is passed as a
            // length to `HJ_AutoTest.onHandle`.
            case -86:
                HJ_AutoTest.onHandle(data, k + 1, data[k + 1]);
                return;
            // Fields go to slots in a different order from the bytes: byte 3 goes to slot 1, byte
            // 5 to slot 0, and byte 7 to slot 3.
            case 16:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                this.optionF = data[k + 3];
                this.optionG = data[k + 4];
                this.optionH = data[k + 5];
                this.optionI = data[k + 6];
                this.optionJ = data[k + 7];
                this.optionK = data[k + 8];
                this.optionL = data[k + 9];
                this.optionM = data[k + 10];
                this.optionN = data[k + 11];
                this.optionO = data[k + 12];
                CanbusFactory.sendParam(30, this.cmdParam & 3);
                CanbusFactory.sendParam(31, this.cmdValue & 15);
                CanbusFactory.sendParam(1, this.optionF & 1);
                CanbusFactory.sendParam(2, this.optionG & 1);
                CanbusFactory.sendParam(0, this.optionH & 1);
                CanbusFactory.sendParam(4, this.optionI & 1);
                CanbusFactory.sendParam(3, this.optionJ & 1);
                CanbusFactory.sendParam(5, this.optionK & 1);
                CanbusFactory.sendParam(13, this.optionL & 1);
                CanbusFactory.sendParam(63, this.optionM & 1);
                CanbusFactory.sendParam(62, this.optionN & 1);
                CanbusFactory.sendParam(77, this.optionO & 7);
                return;
            case 17:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                this.optionF = data[k + 3];
                this.optionG = data[k + 4];
                this.optionH = data[k + 5];
                this.optionI = data[k + 6];
                this.optionJ = data[k + 7];
                this.optionK = data[k + 8];
                this.optionL = data[k + 9];
                this.optionM = data[k + 10];
                this.optionN = data[k + 11];
                CanbusFactory.sendParam(37, this.cmdParam & 7);
                CanbusFactory.sendParam(38, this.cmdValue & 1);
                CanbusFactory.sendParam(39, this.optionF & 7);
                CanbusFactory.sendParam(40, this.optionG & 7);
                CanbusFactory.sendParam(41, this.optionH & 7);
                CanbusFactory.sendParam(42, this.optionI & 3);
                CanbusFactory.sendParam(43, this.optionJ & 255);
                CanbusFactory.sendParam(44, this.optionK & 255);
                CanbusFactory.sendParam(45, this.optionL & 255);
                CanbusFactory.sendParam(46, this.optionM & 255);
                CanbusFactory.sendParam(47, this.optionN & 255);
                return;
            // Slot 78 is always updated. Slot 61 is updated only when the UI variant is not 6,
            // matching the fixed value set in `onInit`.
            case 18:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                CanbusFactory.sendParam(78, this.cmdParam & 7);
                if (this.uiVariant != 6) {
                    CanbusFactory.sendParam(61, this.cmdValue & 1);
                    return;
                }
                return;
            // Bit 0 of `optionJ` goes to slot 108. Whenever that bit is 1, `handleHomeOnOff` runs
            // again on each such frame, not only when the bit first turns on.
            case 19:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                this.optionF = data[k + 3];
                this.optionG = data[k + 4];
                this.optionH = data[k + 5];
                this.optionI = data[k + 6];
                this.optionJ = data[k + 7];
                this.optionK = data[k + 8];
                this.optionL = data[k + 9];
                this.optionM = data[k + 10];
                this.optionN = data[k + 11];
                this.optionO = data[k + 12];
                this.optionP = data[k + 13];
                this.optionQ = data[k + 14];
                this.optionR = data[k + 15];
                this.optionS = data[k + 16];
                CanbusFactory.sendParam(11, this.cmdParam & 1);
                CanbusFactory.sendParam(23, this.cmdValue & 1);
                CanbusFactory.sendParam(22, this.optionF & 1);
                CanbusFactory.sendParam(12, this.optionG & 3);
                CanbusFactory.sendParam(66, this.optionH & 1);
                CanbusFactory.sendParam(24, this.optionI & 1);
                CanbusFactory.sendParam(18, this.optionN & 7);
                CanbusFactory.sendParam(17, this.optionO & 7);
                CanbusFactory.sendParam(19, this.optionP & 255);
                CanbusFactory.sendParam(26, this.optionQ & 255);
                CanbusFactory.sendParam(20, this.optionR & 1);
                CanbusFactory.sendParam(108, this.optionJ & 1);
                if ((this.optionJ & 1) == 1) {
                    handleHomeOnOff();
                    return;
                }
                return;
            // The payload is an hour and a minute. Both are forwarded as unsigned slot values, but
            // the range test uses signed bytes, so 200 (read as -56) and 25 both fail it.
            case 20:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                CanbusFactory.sendParam(94, this.cmdParam & 255);
                CanbusFactory.sendParam(95, this.cmdValue & 255);
                if (this.cmdParam < 0 || this.cmdParam > 23 || this.cmdValue < 0 || this.cmdValue > 59) {
                    this.timeSetPending = false;
                } else {
                    this.timeSetPending = true;
                }
                // 00:00 is treated as "no time", and the clock is left alone when GPS automatic
                // time is on, so only an explicit time that is in range and not 00:00 reaches
                // `setSystemTime`.
                if (this.cmdParam == 0 && this.cmdValue == 0) {
                    this.timeSetPending = false;
                }
                if (isGpsAutoTimeOn()) {
                    this.timeSetPending = false;
                }
                if (this.timeSetPending) {
                    // The flag is reset before the attempt, so a failed attempt is not retried
                    // until another frame arrives. Failures are only printed.
                    this.timeSetPending = false;
                    try {
                        setSystemTime(this.cmdParam, this.cmdValue);
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        return;
                    } catch (InterruptedException iOException2) {
                        iOException2.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
            case 21:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                this.optionF = data[k + 3];
                this.optionG = data[k + 4];
                CanbusFactory.sendParam(51, this.cmdParam & 15);
                CanbusFactory.sendParam(79, this.cmdValue & 255);
                CanbusFactory.sendParam(60, this.optionF & 1);
                CanbusFactory.sendParam(59, this.optionG & 1);
                return;
            case 22:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                CanbusFactory.sendParam(27, this.cmdParam & 3);
                CanbusFactory.sendParam(28, this.cmdValue & 3);
                return;
            // Slot 100 is sent first, from byte 11. Bytes 3 to 16 then map to the other slots with
            // varying widths of 1, 2, 4 and 8 bits.
            case 23:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                this.optionF = data[k + 3];
                this.optionG = data[k + 4];
                this.optionH = data[k + 5];
                this.optionI = data[k + 6];
                this.optionJ = data[k + 7];
                this.optionK = data[k + 8];
                this.optionL = data[k + 9];
                this.optionM = data[k + 10];
                this.optionN = data[k + 11];
                this.optionO = data[k + 12];
                this.optionP = data[k + 13];
                this.optionQ = data[k + 14];
                this.optionR = data[k + 15];
                this.optionS = data[k + 16];
                CanbusFactory.sendParam(100, this.optionN & 3);
                CanbusFactory.sendParam(52, this.cmdParam & 15);
                CanbusFactory.sendParam(82, this.cmdValue & 15);
                CanbusFactory.sendParam(53, this.optionF & 15);
                CanbusFactory.sendParam(80, this.optionG & 15);
                CanbusFactory.sendParam(83, this.optionH & 15);
                CanbusFactory.sendParam(25, this.optionI & 255);
                CanbusFactory.sendParam(49, this.optionJ & 255);
                CanbusFactory.sendParam(81, this.optionK & 255);
                CanbusFactory.sendParam(84, this.optionL & 3);
                CanbusFactory.sendParam(71, this.optionM & 1);
                CanbusFactory.sendParam(68, this.optionO & 1);
                CanbusFactory.sendParam(101, this.optionP & 1);
                CanbusFactory.sendParam(69, this.optionQ & 1);
                CanbusFactory.sendParam(70, this.optionR & 1);
                CanbusFactory.sendParam(72, this.optionS & 1);
                return;
            case 24:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                this.optionF = data[k + 3];
                this.optionG = data[k + 4];
                this.optionH = data[k + 5];
                CanbusFactory.sendParam(85, this.cmdParam & 255);
                CanbusFactory.sendParam(87, this.cmdValue & 255);
                CanbusFactory.sendParam(86, this.optionF & 255);
                CanbusFactory.sendParam(89, this.optionG & 255);
                CanbusFactory.sendParam(88, this.optionH & 255);
                // 16-bit value (high byte first) reported in steps of 1/16
                int scaledValue = (int) ((((this.optionG & 255) << 8) | (this.optionH & 255)) * 0.0625);
                int version = this.uiVariant;
                // Outside variants 4 to 6 there is hysteresis: above 15 gives `handbrake(0)`,
                // below 13 gives `handbrake(1)`, and 13 to 15 leaves it unchanged. A value of 20
                // therefore releases it.
                if (version != 4 && version != 5 && version != 6) {
                    if (scaledValue > 15) {
                        HandlerMain.handbrake(0);
                        return;
                    }
                    if (scaledValue < 13) {
                        HandlerMain.handbrake(1);
                    }
                    return;
                }
                // Variants 4 to 6 use one threshold of 5: a value of 5 or more gives
                // `handbrake(0)` and makes `shouldBeOn` false.
                boolean shouldBeOn = true;
                if (scaledValue >= 5) {
                    HandlerMain.handbrake(0);
                    shouldBeOn = false;
                } else {
                    HandlerMain.handbrake(1);
                }
                // Returns only when the state is unchanged and the 3-second window is still open.
                // A state change always passes, and an unchanged state re-broadcasts once the
                // window has closed.
                if (shouldBeOn == HJ_AutoTest.car_speed && !this.sensorReady) {
                    return;
                }
                // Opens a 3-second window that another handler closes, which limits repeated
                // broadcasts of an unchanged state to roughly one every 3 seconds.
                this.sensorReady = false;
                HandlerRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VehicleSettings3.this.sensorReady = true;
                    }
                }, 3000L);
                this.lastSensorValue = scaledValue;
                HJ_AutoTest.car_speed = shouldBeOn;
                // A false `shouldBeOn` (value 5 or more) sends the "opened" broadcast; otherwise
                // the "closed" broadcast is sent. `HJ_AutoTest.car_speed` is updated first, so the
                // next frame compares against this result.
                if (!shouldBeOn) {
                    App.getInstance().sendBroadcast(new Intent("net.easyconn.drivemode.opened"));
                    return;
                }
                App.getInstance().sendBroadcast(new Intent("net.easyconn.drivemode.closed"));
                return;
            case 25:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                this.optionF = data[k + 3];
                this.optionG = data[k + 4];
                CanbusFactory.sendParam(97, this.cmdParam & 255);
                CanbusFactory.sendParam(96, this.cmdValue & 255);
                CanbusFactory.sendParam(99, this.optionF & 255);
                CanbusFactory.sendParam(98, this.optionG & 255);
                return;
            case 26:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                CanbusFactory.sendParam(103, this.cmdParam & 1);
                CanbusFactory.sendParam(104, this.cmdValue & 1);
                return;
            case 27:
                this.cmdParam = data[k + 1];
                this.cmdValue = data[k + 2];
                CanbusFactory.sendParam(57, this.cmdParam & 127);
                CanbusFactory.sendParam(58, this.cmdValue & 15);
                return;
            case 28:
                this.cmdParam = data[k + 1];
                CanbusFactory.sendParam(102, this.cmdParam & 7);
                return;
            // Acts only when the state byte differs from the last one accepted. Every change posts
            // another `autoTimeRunnable` run after 500 ms, so two changes within that time queue
            // two runs.
            case 29:
                if (this.lastState != data[k + 1]) {
                    byte state = data[k + 1];
                    this.cmdParam = state;
                    this.lastState = state;
                    CanbusFactory.sendParam(90, state & 1);
                    if ((this.cmdParam & 1) == 1) {
                        timeSyncEnabled = true;
                    }
                    HandlerUI.getInstance().postDelayed(this.autoTimeRunnable, 500L);
                    return;
                }
                return;
            // With bit 0 set, slot 91 is pulsed to 1 and back to 0; otherwise it is only set to 0.
            // `handleHomeOnOff` uses the same pulse.
            case 30:
                this.cmdParam = data[k + 1];
                if ((this.cmdParam & 1) == 1) {
                    CanbusFactory.sendParam(91, 1);
                    CanbusFactory.sendParam(91, 0);
                    return;
                }
                CanbusFactory.sendParam(91, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Reads slot 107, the value `cmd` id 28 and `autoTimeRunnable` send. Zero always pauses
     * navigation. A nonzero value pulses slot 91 only when an app with the home prefix is on top,
     * and pauses navigation otherwise.
     */
    public final void handleHomeOnOff() {
        int homeOnOffSetting = CanBusState.slotValues[107];
        Log.i("m1a", "HOME_ONOFF: " + homeOnOffSetting);
        if (homeOnOffSetting == 0) {
            ToolkitApp.pauseNavigation();
        } else if (JumpPage.isAppTopByPrefix("com.valdetra.home")) {
            CanbusFactory.sendParam(91, 1);
            CanbusFactory.sendParam(91, 0);
        } else {
            ToolkitApp.pauseNavigation();
        }
    }

    /**
     * Only ids 0 to 149 are answered, each with the current slot value; any other id is ignored
     * without a reply.
     */
    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        if (id >= 0 && id < 150) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * Entry point for incoming data; the whole frame handling is in `parseFrame`.
     */
    @Override
    public void onData(byte[] data, int offset, int len) {
        parseFrame(data, offset, len);
    }

    /**
     * This module exposes no queryable objects, so callers always receive null here.
     */
    @Override
    public ModuleObject get(int id, int[] params, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Two patterns appear. Plain ids forward their arguments to an MCU sub-command when
     * `hasMinArgs` passes. Persisted ids (5, 6, 8, 15, 16, 25 to 28) also update a slot and a
     * store key. Too few arguments are silently ignored.
     */
    @Override
    public void cmd(int id, int[] intParams, float[] floatParams, String[] stringParams) {
        switch (id) {
            case 0:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 37, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 1:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 38, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 2:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 39, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 3:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 40, intParams[0]);
                    return;
                }
                return;
            case 4:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 42, intParams[0]);
                    return;
                }
                return;
            case 5:
                // Stored under key 6. Keys 6, 7 and 9 (ids 5, 6 and 8) are persisted but not
                // replayed by `autoTimeRunnable`, unlike keys 5 and 15 to 19.
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(64, intParams[0]);
                    this.settingsStore.put(6, intParams[0]);
                    ToolkitDev.writeMcu(227, 43, intParams[0]);
                    return;
                }
                return;
            case 6:
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(65, intParams[0]);
                    this.settingsStore.put(7, intParams[0]);
                    ToolkitDev.writeMcu(227, 44, intParams[0]);
                    return;
                }
                return;
            case 7:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 49, intParams[0]);
                    return;
                }
                return;
            case 8:
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(67, intParams[0]);
                    this.settingsStore.put(9, intParams[0]);
                    ToolkitDev.writeMcu(227, 41, intParams[0]);
                    return;
                }
                return;
            case 9:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 36, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 10:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 51, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 11:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 52, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 12:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 53, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 13:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 54, intParams[0]);
                    return;
                }
                return;
            case 14:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 55, intParams[0]);
                    return;
                }
                return;
            // Ids 15, 26 and 28 write only the slot and the store. Their MCU effect comes from
            // elsewhere: `autoTimeRunnable` replays key 15 to slot 73, and frame handling reads
            // slot 107 for id 28.
            case 15:
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(73, intParams[0]);
                    this.settingsStore.put(15, intParams[0]);
                    return;
                }
                return;
            case 16:
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(74, intParams[0]);
                    this.settingsStore.put(16, intParams[0]);
                    ToolkitDev.writeMcu(227, 48, intParams[0]);
                    return;
                }
                return;
            case 17:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, 64, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 18:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 80, intParams[0]);
                    return;
                }
                return;
            case 19:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 81, intParams[0]);
                    return;
                }
                return;
            // Raw passthrough: the caller chooses the sub-command in `intParams[0]` and its value
            // in `intParams[1]`.
            case 20:
                if (hasMinArgs(intParams, 2)) {
                    ToolkitDev.writeMcu(227, intParams[0], intParams[1]);
                    return;
                }
                return;
            case 24:
                if (hasMinArgs(intParams, 1)) {
                    ToolkitDev.writeMcu(227, 56, intParams[0]);
                    return;
                }
                return;
            case 25:
                // Key 5 is replayed by `autoTimeRunnable` to slot 93 and sub-command 32, the same
                // pair written here.
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(93, intParams[0]);
                    this.settingsStore.put(5, intParams[0]);
                    ToolkitDev.writeMcu(227, 32, intParams[0]);
                    return;
                }
                return;
            case 26:
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(105, intParams[0]);
                    this.settingsStore.put(17, intParams[0]);
                    return;
                }
                return;
            case 27:
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(106, intParams[0]);
                    this.settingsStore.put(18, intParams[0]);
                    ToolkitDev.writeMcu(227, 96, intParams[0]);
                    return;
                }
                return;
            case 28:
                if (intParams != null && intParams.length > 0) {
                    CanbusFactory.sendParam(107, intParams[0]);
                    this.settingsStore.put(19, intParams[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * `super` runs first. Then at least two arguments are needed: `commandArgs[0]` selects the
     * control and `commandArgs[1]` is its value. Most branches load `currentLevel` from the slot
     * that mirrors the control before acting.
     */
    @Override
    public void onSwitchCommand(int[] commandArgs) {
        int commandCode;
        super.onSwitchCommand(commandArgs);
        if (commandArgs != null && commandArgs.length >= 2) {
            commandCode = commandArgs[0];
            int successArg = commandArgs[1];
            // Codes 41 and 42 behave the same. The level from slot 19 is stepped within 0 to 30,
            // with index 8 for up and 9 for down. At 30 an up request sends nothing.
            if (commandCode == 41) {
                this.currentLevel = CanBusState.slotValues[19];
                if (successArg == 1) {
                    if (this.currentLevel < 30) {
                        this.currentLevel++;
                        sendLightCommand(8, this.currentLevel);
                    }
                } else if (this.currentLevel > 0) {
                    this.currentLevel--;
                    sendLightCommand(9, this.currentLevel);
                }
            } else if (commandCode == 42) {
                this.currentLevel = CanBusState.slotValues[19];
                if (successArg == 1) {
                    if (this.currentLevel < 30) {
                        this.currentLevel++;
                        sendLightCommand(8, this.currentLevel);
                    }
                } else if (this.currentLevel > 0) {
                    this.currentLevel--;
                    sendLightCommand(9, this.currentLevel);
                }
            } else if (commandCode == 51) {
                this.currentLevel = CanBusState.slotValues[27];
                if (successArg == 1) {
                    sendPowerCommand(2);
                } else {
                    sendPowerCommand(0);
                }
            } else if (commandCode == 52) {
                this.currentLevel = CanBusState.slotValues[28];
                if (successArg == 1) {
                    sendDisplayCommand(2);
                } else {
                    sendDisplayCommand(0);
                }
            } else if (commandCode == 55) {
                // Converts a raw byte to a level: 0 stays 0, 255 becomes 30, and any other value v
                // becomes 2v − 35. For example, 20 gives 5 and 32 gives 29.
                commandCode = commandArgs[1] & 255;
                commandCode = commandCode == 0 ? 0 : commandCode == 255 ? 30 : (commandCode * 2) - 35;
                sendLightCommand(8, commandCode);
            } else if (commandCode == 57) {
                this.currentLevel = CanBusState.slotValues[22];
                if (successArg == 1) {
                    sendLightCommand(4, 1);
                } else {
                    sendLightCommand(4, 0);
                }
            } else if (commandCode == 58) {
                commandCode = commandArgs[1] & 255;
                // Masking with 255 turns a negative argument into 128 or more, so only 0 to 7
                // reach index 6.
                if (commandCode <= 7) {
                    sendLightCommand(6, commandCode);
                }
            } else if (commandCode == 33) {
                // Inverted compared with the branches below it: a value of 1 sends 0 and any other
                // value sends 1.
                this.currentLevel = CanBusState.slotValues[24];
                if (successArg == 1) {
                    sendLightCommand(12, 0);
                } else {
                    sendLightCommand(12, 1);
                }
            } else if (commandCode == 34) {
                this.currentLevel = CanBusState.slotValues[11];
                if (successArg == 1) {
                    sendLightCommand(3, 1);
                } else {
                    sendLightCommand(3, 0);
                }
            } else if (commandCode == 35) {
                this.currentLevel = CanBusState.slotValues[23];
                if (successArg == 1) {
                    sendLightCommand(5, 1);
                } else {
                    sendLightCommand(5, 0);
                }
            } else if (commandCode == 36) {
                this.currentLevel = CanBusState.slotValues[20];
                if (successArg == 1) {
                    sendLightCommand(0, 1);
                } else {
                    sendLightCommand(0, 0);
                }
            } else if (commandCode == 37) {
                this.currentLevel = CanBusState.slotValues[13];
                if (successArg == 1) {
                    sendLightCommand(2, 1);
                } else {
                    sendLightCommand(2, 0);
                }
            } else if (commandCode == 38) {
                this.currentLevel = CanBusState.slotValues[12];
                if (successArg == 1) {
                    sendLightCommand(1, 1);
                } else {
                    sendLightCommand(1, 0);
                }
            } else if (commandCode == 39) {
                // Only -2 and -1 act; -2 steps down on index 7 and -1 steps up on index 6, clamped
                // to 0 to 7. At 0, a -2 still sends 0.
                this.currentLevel = CanBusState.slotValues[18];
                if (successArg == -2) {
                    if (this.currentLevel > 0) {
                        this.currentLevel--;
                    }
                    sendLightCommand(7, this.currentLevel);
                } else if (successArg == -1) {
                    if (this.currentLevel < 7) {
                        this.currentLevel++;
                    }
                    sendLightCommand(6, this.currentLevel);
                }
            }
        }
    }

    /**
     * Reads through a fresh resolver from `App` rather than the `resolver` field, so it works
     * before `onInit`. A missing setting counts as off.
     */
    public boolean isGpsAutoTimeOn() {
        return Settings.System.getInt(App.getInstance().getContentResolver(), "gps_auto_time", 0) == 1;
    }

    /**
     * Uses the `/system/xbin/ru` binary when it exists and falls back to `su` otherwise.
     */
    public static Process openRootShell() throws IOException {
        File file = new File("/system/xbin/ru");
        return file.exists() ? Runtime.getRuntime().exec(file.getAbsolutePath()) : Runtime.getRuntime().exec("su");
    }

    /**
     * Writes the command followed by `exit $?` so the shell ends with the command's status.
     * Closing the stream ends the input. The process is returned without waiting, so callers call
     * `waitFor` themselves.
     */
    public static Process runRootCommand(String command) throws IOException {
        Process process = openRootShell();
        DataOutputStream stringBuilder = null;
        try {
            stringBuilder = new DataOutputStream(process.getOutputStream());
            stringBuilder.writeBytes(command + "\n");
            stringBuilder.writeBytes("exit $?\n");

            return process;
        }
        finally {
            if (stringBuilder != null) {
                try {
                    stringBuilder.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Opens `/dev/alarm` to read and write for every user, and waits for the command to finish
     * before returning.
     */
    public static void allowAlarmWrites() throws IOException, InterruptedException {
        runRootCommand("chmod 666 /dev/alarm").waitFor();
    }

    /**
     * Keeps today's date and the current milliseconds, replacing only the hour and minute and
     * setting seconds to 0. The permission is widened before the set and narrowed again
     * afterwards.
     */
    public static void setSystemTime(int hour, int minute) throws IOException, InterruptedException {
        allowAlarmWrites();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        long calendarTime = calendar.getTimeInMillis();
        // The clock is set only if the target in seconds fits a signed 32-bit int. Otherwise the
        // clock is left alone and the check below can throw.
        if (calendarTime / 1000 < Integer.MAX_VALUE) {
            SystemClock.setCurrentTimeMillis(calendarTime);
        }
        // Runs whether or not the set happened, so `/dev/alarm` is always narrowed again.
        runRootCommand("chmod o-rw /dev/alarm").waitFor();

        Calendar currentCal = Calendar.getInstance();
        long currentTime = currentCal.getTimeInMillis();
        // Fails only when the clock reads more than 1 s past the target. For a target of 08:30:00,
        // a reading of 08:30:00.4 gives a 400 ms difference and passes. A clock behind the target
        // also passes.
        if (currentTime - calendarTime > 1000) {
            throw new IOException("failed to set Time.");
        }
    }
}
