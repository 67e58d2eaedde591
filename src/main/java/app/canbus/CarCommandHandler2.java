/*
 * Translates between a car's CAN frames and the head unit in both directions. onData dispatches
 * each frame on its first byte and decodes bit fields and multi-byte values into numbered
 * parameters through CanbusFactory.sendParam. Some frames also trigger side effects: the handbrake
 * signal, alarm sounds, layout switching and setting the system clock. cmd and onSwitchCommand go
 * the other way and write int packets that start with 227 through ToolkitDev.writeMcu, and several
 * settings are also persisted in mSph so they can be restored later. onInit queues the periodic
 * clock sync, registers a receiver and sends startup packets, and onRelease undoes the tick, the
 * receiver and the queued sync, while delayed work runs as Runnables posted to HandlerUI.
 */
package app.canbus;

import util.ModuleCallbackList;

import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;
import module.sound.ModuleSound;
import app.util.ByteRangeListener;


import com.valdetra.ms.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import util.HandlerRemove;
import util.HandlerUI;
import util.SharedPreferencesHelper;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import util.Print;
import module.canbus.HJ_AutoTest;
import module.canbus.ReceiverAutoTest_Sever;
import app.control2.VehicleController;

/**
 * Module for one car protocol. It turns incoming CAN frames into numbered parameters through
 * CanbusFactory.sendParam, and turns UI and voice requests into MCU packets that start with 227.
 * Chosen settings are kept in mSph under integer keys 1, 2, 3, 5, 7 and 8.
 */
public class CarCommandHandler2 extends BaseModule implements ByteRangeListener {
    /**
     * Set to true when frame 29 arrives with its low bit on, and cleared by mDelayedStateRunnable
     * once it has forced the default settings; it is static, so every instance shares it.
     */
    public static boolean sSpecialModeActive = false;
    /**
     * True while the alternate layout range (start 436, end 385) is in effect. Frame 65 switches
     * it on and off, and while it is true frame 27 is not decoded.
     */
    public static boolean sLayoutAlt = false;

    /**
     * mAirModeA, mAirModeB and mAirModeC are flags decoded from bits 5..7 of byte 2 of frame 23.
     * All three are reset to 0 before each decode, so raw values 4..7 leave every flag at 0.
     */
    public int mAirModeA;
    public int mAirModeB;
    public int mAirModeC;
    /**
     * Read from a system property in onInit, with a default of 2022 when the property is absent.
     */
    public int mCarType;
    /**
     * Read in onInit with a default of 0. A nonzero value selects the 69-prefixed packet forms for
     * the ESC and HAC commands and moves parameters 111 and 117 from frame 17 to frame 113; the
     * value 1 also lowers the handbrake speed limit from 15 to 5.
     */
    public int mCountryCode;
    public int mCounterA;
    public int mCounterB;
    public int mCounterC;
    /**
     * Last payload byte seen in frame 29. Frame 29 is acted on only when its byte differs from
     * this value, and the starting value 15 means the first frame reacts unless it carries exactly
     * 15.
     */
    public byte mLastFlagState = 15;
    /**
     * Registered in onInit and unregistered in onRelease only when it is non-null.
     */
    public ReceiverAutoTest_Sever mReceiver;
    /**
     * Bits 2..4 of byte 2 of frame 23, so after the mask it lies in 0..7; it is published as
     * parameter 18.
     */
    public int mModeLevel;
    /**
     * Maps the raw level index from frame 25 to the value published as parameter 57; for example
     * index 0 gives 2 and index 4 gives 1.
     */
    public int[] mLevelMap;
    /**
     * mPacketByte1..9 are scratch copies of the raw signed bytes of the frame being decoded. Each
     * case overwrites only the bytes it reads, so the others may still hold values from an earlier
     * frame. Because the bytes are signed, the decoders mask them; for example 0xC8 is -56 as a
     * byte, and -56 & 255 gives 200.
     */
    public byte mPacketByte8;
    public byte mPacketByte9;
    /**
     * Overspeed sound threshold taken from frame 21: 0 turns it off, otherwise it is 25 + 5 × byte
     * 4 (byte 4 = 3 gives 40). The check in frame 16 only sounds when the threshold is at least
     * 30.
     */
    public int mSpeedThreshold;
    /**
     * Index into mLevelMap, clamped by frame 25 to the last valid index (6).
     */
    public int mLevelIndex;
    public byte mPacketByte1;
    public byte mPacketByte2;
    public byte mPacketByte3;
    public byte mPacketByte4;
    public byte mPacketByte5;
    public byte mPacketByte6;
    public byte mPacketByte7;
    /**
     * Added to CanbusFactory's J queue in onInit and removed in onRelease; each run resends the
     * clock only when the minute or the 12/24h format has changed.
     */
    public Runnable mTimeSyncRunnable;
    /**
     * Toggled between 0 and 1 by mHandbrakeTestRunnable and passed straight to
     * HandlerMain.handbrake.
     */
    public int mHandbrakeTestState;
    public int mSpareCounter;
    /**
     * Sends the latest left and right values stored by cmd id 18; it is posted with a 500 ms delay
     * so a burst of changes collapses into one packet.
     */
    public Runnable mHacRunnable;
    /**
     * Stops, resets and releases the alarm player, then nulls the field so the next alarm can be
     * created.
     */
    public Runnable mStopAlarmRunnable;
    /**
     * Both alarm paths in onData start a clip only while this is null, so at most one alarm plays
     * at a time until mStopAlarmRunnable clears it 3 s later.
     */
    public MediaPlayer mSpeedAlarmPlayer;
    /**
     * Once started, it reposts itself every 10 s and flips the handbrake signal each time until
     * its callbacks are removed.
     */
    public Runnable mHandbrakeTestRunnable;
    /**
     * Posted 500 ms after frame 29 changes. It either forces a fixed set of settings (special
     * mode) or republishes and resends the stored ones.
     */
    public Runnable mDelayedStateRunnable;
    /**
     * mHacTempLeft and mHacTempRight hold the two arguments of cmd id 18 until mHacRunnable sends
     * them.
     */
    public int mHacTempRight;
    public int mHacTempLeft;
    /**
     * Scratch value that the voice handlers fill from CanBusState.slotValues before they step or
     * send a value.
     */
    public int mLastTempValue;
    /**
     * mLastSyncFormat and mLastSyncMinute both start at -1, so the first run of mTimeSyncRunnable
     * always differs and sends the clock.
     */
    public int mLastSyncFormat;
    public long mLastSyncMinute;
    /**
     * Fires 10 s after speed first reaches the limit while the handbrake signal is 1; it clears
     * the flag and sets the handbrake signal to 0.
     */
    public Runnable mSpeedWarnRunnable;
    /**
     * Keeps the 10 s speed timer from being reposted on every frame while speed stays at or above
     * the limit; it is cleared when speed drops or the timer fires.
     */
    public boolean mSpeedWarnActive;
    /**
     * Persistent store keyed by small integers and created under the class's simple name; setting
     * keys are written by cmd and read back by onInit and mDelayedStateRunnable.
     */
    public SharedPreferencesHelper mSph;
    /**
     * Recomputed for every frame 21 and consumed at once; true only when the car time is valid,
     * not 0:00, and automatic time is off.
     */
    public boolean mAutoTimeSyncPending = false;

    /**
     * Declares the module's capabilities and builds the Runnables that the frame and command
     * handlers post; nothing is sent to the MCU until onInit runs.
     */
    public CarCommandHandler2() {
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.mCarType = 0;
        this.mCountryCode = 0;
        ModuleConfig settings = this.settings;
        settings.hasAirControl = 1;
        settings.hasCarInfo = 1;
        settings.hasCarSettings = 1;
        settings.hasVoiceControl = 1;
        // These are exactly the eleven ids that onSwitchCommand handles; an id added here without
        // a matching case does nothing.
        settings.voiceCommandIds = new int[]{33, 34, 36, 37, 38, 39, 41, 42, 55, 57, 58};
        this.mLevelMap = new int[]{2, 3, 4, 5, 1, 6, 7};
        // Starts one past the last index of mLevelMap; frame 25 clamps the index before it is
        // used.
        this.mLevelIndex = 7;
        this.mSpeedWarnActive = false;
        // Runs only through the postDelayed call in frame 16; removeCallbacks there cancels it
        // when speed drops below the limit first.
        this.mSpeedWarnRunnable = new Runnable() {
            @Override
            public void run() {
                mSpeedWarnActive = false;
                HandlerMain.handbrake(0);
            }
        };
        this.mHandbrakeTestState = 0;
        this.mHacRunnable = new Runnable() {
            @Override
            public void run() {
                // Packet 227, 50, left, right, built from the fields at run time, so the values
                // from the last cmd id 18 win.
                ToolkitDev.writeMcu(new int[]{227, 50, CarCommandHandler2.this.mHacTempLeft, CarCommandHandler2.this.mHacTempRight});
            }
        };
        this.mHacTempLeft = 0;
        this.mHacTempRight = 0;
        this.mLastTempValue = 0;
        this.mStopAlarmRunnable = new Runnable() {
            @Override
            public void run() {
                if (mSpeedAlarmPlayer != null) {
                    mSpeedAlarmPlayer.stop();
                    mSpeedAlarmPlayer.reset();
                    mSpeedAlarmPlayer.release();
                    mSpeedAlarmPlayer = null;
                }
            }
        };
        this.mCounterA = 0;
        this.mCounterB = 0;
        this.mCounterC = 0;
        // Flips mHandbrakeTestState, applies and logs it, then posts itself again after 10 s.
        this.mHandbrakeTestRunnable = new Runnable() {
            @Override
            public void run() {
                if (mHandbrakeTestState == 1) {
                    mHandbrakeTestState = 0;
                } else {
                    mHandbrakeTestState = 1;
                }
                HandlerMain.handbrake(mHandbrakeTestState);
                ObjApp.getMsgView().log(" F005 runTest  handbrake n " + mHandbrakeTestState);
                HandlerUI.getInstance().postDelayed(mHandbrakeTestRunnable, 10000);
            }
        };
        // Parameter 122 is first republished from key 8. In the special-mode branch, keys 1 and 5
        // are forced to 1 with packets 43 and 42, key 2 is set to 1 (parameter 99) and key 7 to 0
        // (parameter 120), and the flag is then cleared. Key 3 and packet 44 are left alone in
        // that branch. Otherwise every stored value is republished and packets 44, 43 and 42 are
        // resent from keys 3, 1 and 5.
        this.mDelayedStateRunnable = new Runnable() {
            @Override
            public void run() {
                CanbusFactory.sendParam(122, CarCommandHandler2.this.mSph.get(8, 0));
                if (isSpecialModeActive()) {
                    // The key, parameter and packet pairs match cmd ids 12 (key 1, 104, 43) and 11
                    // (key 5, 103, 42), so the UI shows the forced values.
                    CarCommandHandler2.this.mSph.put(1, 1);
                    ToolkitDev.writeMcu(new int[]{227, 43, 1});
                    CanbusFactory.sendParam(104, 1);
                    CarCommandHandler2.this.mSph.put(5, 1);
                    ToolkitDev.writeMcu(new int[]{227, 42, 1});
                    CanbusFactory.sendParam(103, 1);
                    CanbusFactory.sendParam(99, 1);
                    CarCommandHandler2.this.mSph.put(2, 1);
                    CanbusFactory.sendParam(120, 0);
                    CarCommandHandler2.this.mSph.put(7, 0);
                    setSpecialMode(false);
                } else {
                    CanbusFactory.sendParam(104, CarCommandHandler2.this.mSph.get(1, 0));
                    CanbusFactory.sendParam(103, CarCommandHandler2.this.mSph.get(5, 0));
                    CanbusFactory.sendParam(99, CarCommandHandler2.this.mSph.get(2, 0));
                    CanbusFactory.sendParam(120, CarCommandHandler2.this.mSph.get(7, 0));
                    ToolkitDev.writeMcu(new int[]{227, 44, CarCommandHandler2.this.mSph.get(3, 0)});
                    ToolkitDev.writeMcu(new int[]{227, 43, CarCommandHandler2.this.mSph.get(1, 0)});
                    ToolkitDev.writeMcu(new int[]{227, 42, CarCommandHandler2.this.mSph.get(5, 0)});
                }
            }
        };
        // A new Time in the current time zone is built on each run, so a change of zone is picked
        // up.
        this.mTimeSyncRunnable = new Runnable() {
            public Time currentTime = new Time();

            @Override
            public void run() {
                currentTime = new Time(Time.getCurrentTimezone());
                currentTime.setToNow();
                // Whole minutes since the epoch; for example 120,000 ms gives 2, so every second
                // within one minute compares equal.
                long minute = currentTime.toMillis(false) / 60000;
                int format24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                // Only resend the clock when the minute or the 12/24h format changed
                if (mLastSyncMinute != minute || mLastSyncFormat != format24) {
                    mLastSyncMinute = minute;
                    mLastSyncFormat = format24;
                    // Packet 227, 36, hour, minute, second; each value is below 60, so the byte
                    // cast leaves it unchanged.
                    ToolkitDev.writeMcu(new int[]{227, 36, (byte) currentTime.hour, (byte) currentTime.minute, (byte) currentTime.second});
                }
            }
        };
        this.mLastSyncMinute = -1;
        this.mLastSyncFormat = -1;
        this.mSpareCounter = 0;
    }

    // Prefers the custom root binary when it is installed
    public static Process openRootShell() throws java.io.IOException {
        // Falls back to running su from the search path when the custom binary is absent.
        File file = new File("/system/xbin/ru");
        if (!file.exists()) {
            return Runtime.getRuntime().exec("su");
        }
        return Runtime.getRuntime().exec(file.getAbsolutePath());
    }

    /**
     * Starts a root shell, writes the command followed by "exit $?", then closes stdin so the
     * shell exits with the command's status. It does not wait; callers use waitFor on the returned
     * process. If writing fails, the stream is closed and the error is rethrown.
     */
    public static Process runRootCommand(String command) throws java.io.IOException {
        Process process = CarCommandHandler2.openRootShell();
        java.io.DataOutputStream stream = null;
        try {
            stream = new java.io.DataOutputStream(process.getOutputStream());
            stream.writeBytes(command + '\n');
            stream.writeBytes("exit $?" + '\n');
        } catch (Throwable e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                }
            }
            throw e;
        }
        try {
            stream.close();
        } catch (IOException closeError) {
        }
        return process;
    }

    /**
     * Makes /dev/alarm world readable and writable, waiting for the chmod to finish, so that the
     * system clock can be set from this process.
     */
    public static void allowAlarmDevice() throws java.io.IOException, java.lang.InterruptedException {
        CarCommandHandler2.runRootCommand("chmod 666 /dev/alarm").waitFor();
    }

    /**
     * Sets today's date to the given hour and minute with seconds 0. It opens /dev/alarm first and
     * closes its permissions afterwards, and the close runs even when the range guard skips
     * setting the clock. It throws IOException when the clock is more than 1 s past the target
     * afterwards; for example, a target of 10:30:00 while the clock still reads 14:05 throws.
     */
    public static void setSystemTime(int hour, int minute) throws java.io.IOException, java.lang.InterruptedException {
        CarCommandHandler2.allowAlarmDevice();
        Calendar calendar = Calendar.getInstance();
        // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND.
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, 0);
        long timeInMillis = calendar.getTimeInMillis();
        // Only sets times whose seconds fit in a signed 32-bit value (Integer.MAX_VALUE).
        if (timeInMillis / 1000 < 2147483647) {
            SystemClock.setCurrentTimeMillis(timeInMillis);
        }
        CarCommandHandler2.runRootCommand("chmod o-rw /dev/alarm").waitFor();
        if (Calendar.getInstance().getTimeInMillis() - timeInMillis > 1000) {
            throw new java.io.IOException("failed to set Time.");
        }
    }

    public static boolean isSpecialModeActive() {
        return sSpecialModeActive;
    }

    public static boolean setSpecialMode(boolean value) {
        sSpecialModeActive = value;
        return value;
    }

    /**
     * Static accessors expose mSph and the two sync fields from outside the instance; each setter
     * returns the value it stored.
     */
    public static SharedPreferencesHelper getSettingsCache(CarCommandHandler2 carCommandHandler) {
        return carCommandHandler.mSph;
    }

    public static long getLastSyncMinute(CarCommandHandler2 handler) {
        return handler.mLastSyncMinute;
    }

    public static long setLastSyncMinute(CarCommandHandler2 handler, long minute) {
        handler.mLastSyncMinute = minute;
        return handler.mLastSyncMinute;
    }

    public static int getLastSyncFormat(CarCommandHandler2 handler) {
        return handler.mLastSyncFormat;
    }

    public static int setLastSyncFormat(CarCommandHandler2 handler, int format) {
        handler.mLastSyncFormat = format;
        return format;
    }

    /**
     * Builds packet 227, 64, index, value. The byte casts wrap anything outside -128..127 (200
     * becomes -56), so callers pass small indices and levels.
     */
    public final void sendAirCommand(int index, int value) {
        ToolkitDev.writeMcu(new int[]{227, 64, (byte) index, (byte) value});
        Log.d("voll", " MainServer F005 cmdAir 0x40 , " + index + " , " + value);
    }

    /**
     * False for a null array as well as for one that is too short, so the cmd cases can index args
     * without a null check.
     */
    public final boolean hasArgs(int[] args, int minLength) {
        return args != null && args.length >= minLength;
    }

    /**
     * The base class handles the command first. Voice commands need at least an id and a value;
     * shorter or null arrays are ignored, and so are ids without a case. Each case loads the
     * current state from CanBusState.slotValues into mLastTempValue before it sends anything.
     */
    @Override
    public void onSwitchCommand(int[] args) {
        super.onSwitchCommand(args);
        if (args != null && args.length >= 2) {
            int id = args[0];
            int val = args[1];
            switch (id) {
                case 33: {
                    // Toggle cases send 1 when val is 1 and 0 for any other value. Ids map to air
                    // indices as follows: 33 to 12, 34 to 3, 36 to 0, 37 to 2, 38 to 1 and 57 to
                    // 4.
                    this.mLastTempValue = CanBusState.slotValues[23];
                    if (val == 1) {
                        this.sendAirCommand(12, 1);
                    } else {
                        this.sendAirCommand(12, 0);
                    }
                }
                break;
                case 34: {
                    this.mLastTempValue = CanBusState.slotValues[11];
                    if (val == 1) {
                        this.sendAirCommand(3, 1);
                    } else {
                        this.sendAirCommand(3, 0);
                    }
                }
                break;
                case 36: {
                    this.mLastTempValue = CanBusState.slotValues[20];
                    if (val == 1) {
                        this.sendAirCommand(0, 1);
                    } else {
                        this.sendAirCommand(0, 0);
                    }
                }
                break;
                case 37: {
                    this.mLastTempValue = CanBusState.slotValues[13];
                    if (val == 1) {
                        this.sendAirCommand(2, 1);
                    } else {
                        this.sendAirCommand(2, 0);
                    }
                }
                break;
                case 38: {
                    this.mLastTempValue = CanBusState.slotValues[12];
                    if (val == 1) {
                        this.sendAirCommand(1, 1);
                    } else {
                        this.sendAirCommand(1, 0);
                    }
                }
                break;
                // Fan level lies in 0..7. A val of -2 steps down and sends index 7, and -1 steps
                // up and sends index 6; other values send nothing. At a bound the unchanged level
                // is resent, so slot value 7 with val -1 sends 6, 7.
                case 39: {
                    this.mLastTempValue = CanBusState.slotValues[18];
                    if (val == -2) {
                        if (this.mLastTempValue > 0) {
                            int temp = CanBusState.slotValues[18] - 1;
                            this.mLastTempValue = temp;
                        }
                        this.sendAirCommand(7, this.mLastTempValue);
                    } else if (val == -1) {
                        if (this.mLastTempValue < 7) {
                            int temp = CanBusState.slotValues[18] + 1;
                            this.mLastTempValue = temp;
                        }
                        this.sendAirCommand(6, this.mLastTempValue);
                    }
                }
                break;
                case 55: {
                    // Slot 19 holds the raw temperature step plus 36, as published from frame 23,
                    // so subtracting 36 recovers the step.
                    this.mLastTempValue = CanBusState.slotValues[19] - 36;
                    int num = 0;
                    // Below 1000 is an absolute temperature, 1000..2000 a step down, above 2000 a step up
                    if (val < 1000) {
                        // An absolute value in 18..32 maps to 2 × val - 36, so 22 gives 8 and 32
                        // gives 28. Values above 32 give 28, and values below 18 leave num at 0.
                        if (val >= 18 && val <= 32) {
                            num = val * 2 - 36;
                        } else if (val > 32) {
                            num = 28;
                        }
                    } else if (val <= 2000) {
                        // Step down by (val - 1000) × 2, clamped at 0; for example val 1003 with
                        // current step 10 gives 4.
                        num = this.mLastTempValue - (val - 1000) * 2;
                        if (num < 0) {
                            num = 0;
                        }
                    } else {
                        // Step up by (val - 2000) × 2, clamped at 28; for example val 2002 with
                        // current step 26 gives 30, which is clamped to 28.
                        num = this.mLastTempValue + (val - 2000) * 2;
                        if (num > 28) {
                            num = 28;
                        }
                    }
                    this.sendAirCommand(8, num);
                }
                break;
                case 57: {
                    this.mLastTempValue = CanBusState.slotValues[22];
                    if (val == 1) {
                        this.sendAirCommand(4, 1);
                    } else {
                        this.sendAirCommand(4, 0);
                    }
                }
                break;
                case 58: {
                    // Only the low 8 bits of the argument count, and results above 7 are dropped;
                    // 5 sends 6, 5, and 260 masks to 4 and sends 6, 4.
                    int tempInput = args[1] & 255;
                    if (tempInput <= 7) {
                        this.sendAirCommand(6, tempInput);
                    }
                }
                break;
                // Ids 42 and 41 behave the same. A val of 1 raises the step through index 8 while
                // it is below 29, so the largest value sent is 29. Any other val lowers it through
                // index 9 while it is above 0. For example, slot 19 at 50 gives step 14, and val 1
                // then sends 8, 15.
                case 42: {
                    this.mLastTempValue = CanBusState.slotValues[19] - 36;
                    if (val == 1) {
                        if (this.mLastTempValue < 29) {
                            int temp = CanBusState.slotValues[19] - 36 + 1;
                            this.mLastTempValue = temp;
                            this.sendAirCommand(8, temp);
                        }
                    } else if (this.mLastTempValue > 0) {
                        int temp = CanBusState.slotValues[19] - 36 - 1;
                        this.mLastTempValue = temp;
                        this.sendAirCommand(9, temp);
                    }
                }
                break;
                case 41: {
                    this.mLastTempValue = CanBusState.slotValues[19] - 36;
                    Log.d("voll", " MainServer F005 VA_CMD_AIR_TEMP_LEFT codeValue = " + val + " value = " + this.mLastTempValue);
                    if (val == 1) {
                        if (this.mLastTempValue < 29) {
                            int temp = CanBusState.slotValues[19] - 36 + 1;
                            this.mLastTempValue = temp;
                            this.sendAirCommand(8, temp);
                        }
                    } else if (this.mLastTempValue > 0) {
                        int temp = CanBusState.slotValues[19] - 36 - 1;
                        this.mLastTempValue = temp;
                        this.sendAirCommand(9, temp);
                    }
                }
                break;
            }
        }
    }

    /**
     * Startup order: queue the clock sync, send the fixed opening packets, schedule automatic
     * time, set the layout globals, read system properties, register the receiver, send the clock
     * immediately, and restore key 3.
     */
    @Override
    public void onInit() {
        // Removed again in onRelease, so onInit and onRelease must be called in pairs.
        CanbusFactory.addToQueueJ(this.mTimeSyncRunnable);
        ToolkitDev.writeMcu(new int[]{227, 39, 16});
        ToolkitDev.writeMcu(new int[]{227, 39, 23});
        ToolkitDev.writeMcu(new int[]{227, 39, 25});
        // After 30 s this turns on automatic time and time zone. From then on gps_auto_time is 1,
        // so isAutoTimeEnabled returns true and frame 21 neither publishes parameter 49 nor sets
        // the system clock.
        HandlerRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.provider.Settings.System.putInt(App.getInstance().getContentResolver(), "gps_auto_time", 1);
                android.provider.Settings.Global.putInt(App.getInstance().getContentResolver(), "auto_time", 1);
                android.provider.Settings.Global.putInt(App.getInstance().getContentResolver(), "auto_time_zone", 1);
            }
        }, 30000);
        ToolkitDev.writeMcu(new int[]{227, 40, 0});
        CanbusFactory.sendParam(61, 0);
        // Default layout range 257..451; frame 65 restores these same values when it leaves the
        // alternate layout.
        DataMain.sLayoutOverride = true;
        DataMain.sLayoutType = 1;
        DataMain.sLayoutOffset = 0;
        DataMain.sLayoutSize = 768;
        DataMain.sLayoutStart = 257;
        DataMain.sLayoutEnd = 451;
        this.mCarType = ToolkitApp.getSystemProperty("ro.fyt.car_type", 2022);
        this.mCountryCode = ToolkitApp.getSystemProperty("ro.fyt.country", 0);
        // Listens for six mirror in/out broadcast actions; the receiver is unregistered in
        // onRelease.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.easyconn.android.mirror.in");
        intentFilter.addAction("net.easyconn.android.mirror.out");
        intentFilter.addAction("net.easyconn.iphone.inner.mirror.in");
        intentFilter.addAction("net.easyconn.iphone.inner.mirror.out");
        intentFilter.addAction("net.easyconn.iphone.mirror.in");
        intentFilter.addAction("net.easyconn.iphone.mirror.out");
        mReceiver = new ReceiverAutoTest_Sever();
        App.getInstance().registerReceiver(mReceiver, intentFilter);
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        // Sends the clock at once instead of waiting for the queued sync to run.
        ToolkitDev.writeMcu(new int[]{227, 36, (byte) time.hour, (byte) time.minute, (byte) time.second});
        // Paired with removeTick in onRelease.
        this.mSph.addTick();
        // Restores the key 3 setting to the MCU and the UI, using the same packet and parameter as
        // cmd id 13.
        ToolkitDev.writeMcu(new int[]{227, 44, this.mSph.get(3, 0)});
        CanbusFactory.sendParam(107, this.mSph.get(3, 0));
    }

    /**
     * Maps each UI command id to an MCU packet. Every case checks the argument count first and
     * silently does nothing when it is too short; unknown ids are ignored.
     */
    @Override
    public void cmd(int id, int[] args, float[] floatArgs, String[] strArgs) {
        switch (id) {
            case 1: {
                if (this.hasArgs(args, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, 32, args[0]});
                    Log.i("LLL", "C_CMD_BATTERY : 0xE3, 0x20, " + args[0]);
                }
            }
            break;
            case 2: {
                if (this.hasArgs(args, 1)) {
                    // Any positive argument becomes 1, and zero or negative becomes 0.
                    ToolkitDev.writeMcu(new int[]{227, 35, (byte) (args[0] > 0 ? 1 : 0)});
                }
            }
            break;
            case 3: {
                if (this.hasArgs(args, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, 37, args[0], 0});
                }
            }
            break;
            case 4: {
                if (this.hasArgs(args, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, 38, args[0]});
                }
            }
            break;
            case 5: {
                if (this.hasArgs(args, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, 39, args[0]});
                }
            }
            break;
            case 6: {
                if (this.hasArgs(args, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, 40, args[0]});
                }
            }
            break;
            case 8: {
                if (this.hasArgs(args, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, 41, args[0]});
                }
            }
            break;
            case 9: {
                if (args != null && args.length > 0) {
                    // A nonzero country code selects the form 227, 69, 0, x; otherwise 227, 45, x
                    // is sent.
                    if (this.mCountryCode != 0) {
                        ToolkitDev.writeMcu(new int[]{227, 69, 0, args[0]});
                        ObjApp.getMsgView().log(" F005 ESC writeMcu  0x45 , 0x00 , " + args[0]);
                    } else {
                        ToolkitDev.writeMcu(new int[]{227, 45, args[0]});
                        ObjApp.getMsgView().log(" F005 ESC writeMcu  0x2D , " + args[0]);
                    }
                    Log.i("LLL", "C_CMD_DRIVE_NONSLIP : 0xE3, 0x2D, " + args[0]);
                }
            }
            break;
            case 10: {
                // Ids 10, 11, 12, 13, 19 and 20 persist their value in mSph and publish it, so
                // onInit and mDelayedStateRunnable can restore it later. Id 10 stores key 2 and
                // publishes parameter 99 but sends no packet.
                if (args != null && args.length > 0) {
                    CanbusFactory.sendParam(99, args[0]);
                    this.mSph.put(2, args[0]);
                }
            }
            break;
            case 11: {
                if (args != null && args.length > 0) {
                    CanbusFactory.sendParam(103, args[0]);
                    this.mSph.put(5, args[0]);
                    ToolkitDev.writeMcu(new int[]{227, 42, args[0]});
                    Log.i("LLL", "C_CMD_AIR_AUTOClEAN : 0xE3, 0x2A, " + args[0]);
                }
            }
            break;
            case 12: {
                if (args != null && args.length > 0) {
                    CanbusFactory.sendParam(104, args[0]);
                    this.mSph.put(1, args[0]);
                    ToolkitDev.writeMcu(new int[]{227, 43, args[0]});
                    Log.i("LLL", "C_CMD_INCAR_AUTOVENTILATION : 0xE3, 0x2B, " + args[0]);
                }
            }
            break;
            case 13: {
                if (args != null && args.length > 0) {
                    CanbusFactory.sendParam(107, args[0]);
                    this.mSph.put(3, args[0]);
                    ToolkitDev.writeMcu(new int[]{227, 44, args[0]});
                    Log.i("LLL", "C_CMD_INCAR_AUTOLOCK : 0xE3, 0x2C, " + args[0]);
                }
            }
            break;
            case 15: {
                if (this.hasArgs(args, 2)) {
                    Log.i("LLL", "C_CMD_AIRSET : 0xE3, 0x40, " + args[0] + "," + args[1]);
                    ToolkitDev.writeMcu(new int[]{227, 64, args[0], args[1]});
                }
            }
            break;
            case 16: {
                if (this.hasArgs(args, 1)) {
                    Log.i("LLL", "C_CMD_AUTOHOLD : 0xE3, 0x31, " + args[0]);
                    ToolkitDev.writeMcu(new int[]{227, 49, args[0]});
                }
            }
            break;
            case 17: {
                if (this.hasArgs(args, 1)) {
                    Log.i("LLL", "C_CMD_HAC : 0xE3, 0x2E, " + args[0]);
                    if (this.mCountryCode != 0) {
                        ToolkitDev.writeMcu(new int[]{227, 69, 1, args[0]});
                    } else {
                        ToolkitDev.writeMcu(new int[]{227, 46, args[0]});
                    }
                }
            }
            break;
            case 18: {
                if (this.hasArgs(args, 2)) {
                    Log.i("LLL", "C_CMD_HAC : 0xE3, 0x32, " + args[0] + " " + args[1]);
                    // Debounced: any pending send is removed before a new one is posted, so three
                    // calls within 500 ms produce one packet carrying the last pair.
                    this.mHacTempLeft = args[0];
                    this.mHacTempRight = args[1];
                    HandlerUI.getInstance().removeCallbacks(mHacRunnable);
                    HandlerUI.getInstance().postDelayed(this.mHacRunnable, 500);
                }
            }
            break;
            case 19: {
                if (args != null && args.length > 0) {
                    CanbusFactory.sendParam(120, args[0]);
                    this.mSph.put(7, args[0]);
                    Log.i("QQQQ", "ints[0] :" + args[0]);
                }
            }
            break;
            case 20: {
                if (this.hasArgs(args, 2)) {
                    Log.i("LLL", "C_CARINFO_AUTO_PARK : 0xE3, 0x38, " + args[0] + args[1]);
                    // Only the second argument is persisted (key 8 and parameter 122); both
                    // arguments go into packet 227, 56.
                    CanbusFactory.sendParam(122, args[1]);
                    this.mSph.put(8, args[1]);
                    ToolkitDev.writeMcu(new int[]{227, 56, args[0], args[1]});
                }
            }
            break;
            case 21: {
                if (this.hasArgs(args, 2)) {
                    Log.i("driver", "C_CARINFO_SMART_DRIVER : 0xE3, 0x36, " + args[0] + " " + args[1]);
                    ToolkitDev.writeMcu(new int[]{227, 54, args[0], args[1]});
                }
            }
            break;
            case 22: {
                // Selections 1..11 map to a (first, second) pair sent as 227, 66, first, second;
                // for example 4 sends 3, 3 and 7 sends 0, 2. Any other selection leaves both at 0
                // and sends 0, 0.
                if (this.hasArgs(args, 1)) {
                    int second = 0;
                    int first = 0;
                    switch (args[0]) {
                        case 1: {
                            second = 1;
                            first = 2;
                        }
                        break;
                        case 2: {
                            second = 1;
                            first = 3;
                        }
                        break;
                        case 3: {
                            second = 2;
                            first = 3;
                        }
                        break;
                        case 4: {
                            second = 3;
                            first = 3;
                        }
                        break;
                        case 5: {
                            second = 2;
                            first = 1;
                        }
                        break;
                        case 6: {
                            second = 1;
                            first = 1;
                        }
                        break;
                        case 7: {
                            second = 2;
                            first = 0;
                        }
                        break;
                        case 8: {
                            second = 1;
                            first = 4;
                        }
                        break;
                        case 9: {
                            second = 2;
                            first = 4;
                        }
                        break;
                        case 10: {
                            second = 2;
                            first = 5;
                        }
                        break;
                        case 11: {
                            second = 1;
                            first = 5;
                        }
                        break;
                    }
                    ToolkitDev.writeMcu(new int[]{227, 66, first, second});
                }
            }
            break;
            case 23: {
                if (this.hasArgs(args, 1)) {
                    Log.i("gdyy", "MS C_CARINFO_2020_DRIVERMODE : 0xE3, 0x43, " + args[0]);
                    ToolkitDev.writeMcu(new int[]{227, 67, args[0]});
                }
            }
            break;
            case 24: {
                if (this.hasArgs(args, 1)) {
                    Log.i("epb", "C_CMD_HDC : 0xE3, 0x45,0x02, " + args[0]);
                    ToolkitDev.writeMcu(new int[]{227, 69, 2, args[0]});
                }
            }
            break;
            case 25: {
                if (this.hasArgs(args, 1)) {
                    Log.i("epb", "C_CMD_AUTOHOLD_ENABLE : 0xE3, 0x45,0x03, " + args[0]);
                    ToolkitDev.writeMcu(new int[]{227, 69, 3, args[0]});
                }
            }
            break;
            // Requires one argument but sends the fixed packet 227, 68, 0, 1 whatever its value.
            case 26: {
                if (this.hasArgs(args, 1)) {
                    Log.i("epb", "C_CMD_EPB : 0xE3, 0x44, 0,1");
                    ToolkitDev.writeMcu(new int[]{227, 68, 0, 1});
                }
            }
            break;
        }
    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        // No queries are answered; every id returns null.
        return null;
    }

    @Override
    public void onRelease() {
        // Undoes onInit's tick, receiver and queued sync; pending HandlerUI posts are not removed
        // here.
        this.mSph.removeTick();
        if (this.mReceiver != null) {
            App.getInstance().unregisterReceiver(this.mReceiver);
        }
        CanbusFactory.removeFromQueueJ(this.mTimeSyncRunnable);
    }

    @Override
    public void onData(byte[] data, int start, int len) {
        // data[start] selects the frame type and the payload follows at start + 1. Cases read
        // fixed offsets, so a frame must be at least as long as its case reads; len is used only
        // for hex logging.
        switch (data[start]) {
            case 15: {
                Print.logHex(" *** new 0x0f ** ", data, start, len);
                this.mPacketByte1 = data[start + 1];
                // The low two bits of byte 1 select the language code, 0..3.
                this.applySystemLanguage(this.mPacketByte1 & 3);
            }
            break;
            case 16: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                this.mPacketByte6 = data[start + 6];
                this.mPacketByte7 = data[start + 7];
                this.mPacketByte8 = data[start + 8];
                // Byte 1's low five bits go to parameter 85; each bit of byte 2 becomes its own
                // parameter (30..36 and 59).
                CanbusFactory.sendParam(85, this.mPacketByte1 & 31);
                CanbusFactory.sendParam(30, this.mPacketByte2 & 1);
                CanbusFactory.sendParam(31, this.mPacketByte2 >> 1 & 1);
                CanbusFactory.sendParam(32, this.mPacketByte2 >> 2 & 1);
                CanbusFactory.sendParam(33, this.mPacketByte2 >> 3 & 1);
                CanbusFactory.sendParam(34, this.mPacketByte2 >> 4 & 1);
                CanbusFactory.sendParam(35, this.mPacketByte2 >> 5 & 1);
                CanbusFactory.sendParam(36, this.mPacketByte2 >> 6 & 1);
                CanbusFactory.sendParam(59, this.mPacketByte2 >> 7 & 1);
                // Big-endian 16-bit value from bytes 3 and 4, times 0.0625 (divided by 16) and
                // truncated; for example 0x01, 0x40 is 320, which gives 20.
                int speed = (((int) ((this.mPacketByte3 << 8 & 65280 | this.mPacketByte4 & 255) * 0.0625)));
                int speedLimit = 15;
                if (this.mCountryCode == 1) {
                    speedLimit = 5;
                }
                // At or above the limit with the handbrake signal at 1, the 10 s timer starts
                // once. Below the limit, the flag and timer are cleared and a handbrake signal of
                // 0 is set back to 1.
                if (speed >= speedLimit) {
                    if (!this.mSpeedWarnActive && DataMain.sHandbrake == 1) {
                        this.mSpeedWarnActive = true;
                        HandlerUI.getInstance().postDelayed(this.mSpeedWarnRunnable, 10000);
                    }
                } else if (speed < speedLimit) {
                    this.mSpeedWarnActive = false;
                    ObjApp.getMsgView().log(" -- F005 -- 22  onHandle  iSpeed = " + speed + " DataMain.sHandbrake = " + DataMain.sHandbrake);
                    HandlerUI.getInstance().removeCallbacks(this.mSpeedWarnRunnable);
                    if (DataMain.sHandbrake == 0) {
                        HandlerMain.handbrake(1);
                    }
                }
                // The overspeed sound plays only when the threshold is at least 30, speed is above
                // it, and no alarm is already playing; for example threshold 40 and speed 45 plays
                // it. mStopAlarmRunnable stops it after 3 s.
                if (this.mSpeedThreshold >= 30 && speed > this.mSpeedThreshold) {
                    try {
                        if (this.mSpeedAlarmPlayer == null) {
                            if (this.mSpeedAlarmPlayer == null) {
                                this.mSpeedAlarmPlayer = new MediaPlayer();
                            }
                            this.mSpeedAlarmPlayer = MediaPlayer.create(App.getInstance(), R.raw.bjy);
                            ObjApp.getMsgView().log(" *** mSpeedAlarm mReleaseMedia bjy");
                            this.mSpeedAlarmPlayer.start();
                            HandlerUI.getInstance().removeCallbacks(this.mStopAlarmRunnable);
                            HandlerUI.getInstance().postDelayed(this.mStopAlarmRunnable, 3000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Parameter 7 receives the raw 16-bit value, not the value divided by 16 used for
                // the checks above.
                CanbusFactory.sendParam(7, this.mPacketByte3 << 8 & 65280 | this.mPacketByte4 & 255);
                CanbusFactory.sendParam(37, this.mPacketByte5 << 8 & 65280 | this.mPacketByte6 & 255);
                CanbusFactory.sendParam(38, this.mPacketByte7 & 255);
                CanbusFactory.sendParam(86, this.mPacketByte8 & 1);
            }
            break;
            case 17: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                this.mPacketByte6 = data[start + 6];
                this.mPacketByte7 = data[start + 7];
                this.mPacketByte8 = data[start + 8];
                this.mPacketByte9 = data[start + 9];
                CanbusFactory.sendParam(39, this.mPacketByte1 & 3);
                // With country code 0, parameters 111 and 117 come from this frame; otherwise
                // frame 113 supplies them.
                if (this.mCountryCode == 0) {
                    CanbusFactory.sendParam(111, this.mPacketByte2 & 3);
                    CanbusFactory.sendParam(117, this.mPacketByte8 & 1);
                }
                CanbusFactory.sendParam(101, this.mPacketByte3 & 1);
                CanbusFactory.sendParam(92, this.mPacketByte4 & 15);
                CanbusFactory.sendParam(93, this.mPacketByte5 & 255);
                CanbusFactory.sendParam(102, this.mPacketByte6 & 1);
                CanbusFactory.sendParam(116, this.mPacketByte7 & 1);
            }
            break;
            case 18: {
                // Java uses only the low five bits of an int shift distance, and -11999 & 31 is 1,
                // so this halves the 16-bit value; for example bytes 0x02, 0x10 give 528, then
                // 264.
                int high = data[start + 4] << 8 & 65280;
                CanbusFactory.sendParam(8, (data[start + 5] & 255 | high) >> -11999);
            }
            break;
            case 19: {
                this.mPacketByte1 = data[start + 1];
                // Bits 0, 1 and 2 of byte 1 become parameters 40, 41 and 60.
                CanbusFactory.sendParam(40, this.mPacketByte1 & 1);
                CanbusFactory.sendParam(41, this.mPacketByte1 >> 1 & 1);
                CanbusFactory.sendParam(60, this.mPacketByte1 >> 2 & 1);
            }
            break;
            case 20: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                this.mPacketByte6 = data[start + 6];
                this.mPacketByte7 = data[start + 7];
                this.mPacketByte8 = data[start + 8];
                // Three big-endian 16-bit values (bytes 1-2, 4-5 and 6-7) go to parameters 42, 47
                // and 48, with bit fields of bytes 3 and 8 in between.
                CanbusFactory.sendParam(42, this.mPacketByte1 << 8 & 65280 | this.mPacketByte2 & 255);
                CanbusFactory.sendParam(43, this.mPacketByte3 & 1);
                CanbusFactory.sendParam(44, this.mPacketByte3 >> 1 & 1);
                CanbusFactory.sendParam(45, this.mPacketByte3 >> 2 & 3);
                CanbusFactory.sendParam(46, this.mPacketByte3 >> 4 & 3);
                CanbusFactory.sendParam(61, this.mPacketByte3 >> 6 & 1);
                CanbusFactory.sendParam(47, this.mPacketByte4 << 8 & 65280 | this.mPacketByte5 & 255);
                CanbusFactory.sendParam(48, this.mPacketByte6 << 8 & 65280 | this.mPacketByte7 & 255);
                CanbusFactory.sendParam(87, this.mPacketByte8 & 3);
                CanbusFactory.sendParam(88, this.mPacketByte8 >> 2 & 15);
            }
            break;
            case 21: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                this.mPacketByte6 = data[start + 6];
                this.mPacketByte7 = data[start + 7];
                // Hours, minutes and seconds from signed bytes; for example 10, 30, 15 gives
                // 37,815 seconds.
                int timeSeconds = this.mPacketByte1 * 3600 + this.mPacketByte2 * 60 + this.mPacketByte3;
                if (!this.isAutoTimeEnabled()) {
                    CanbusFactory.sendParam(49, timeSeconds);
                }
                // The car clock is applied to the system only when valid and automatic time is off
                if (this.mPacketByte1 < 0 || this.mPacketByte1 > 23 || this.mPacketByte2 < 0 || this.mPacketByte2 > 59) {
                    this.mAutoTimeSyncPending = false;
                } else {
                    this.mAutoTimeSyncPending = true;
                }
                // A time of 0:00 is treated as no time and is never applied.
                if (this.mPacketByte1 == 0 && this.mPacketByte2 == 0) {
                    this.mAutoTimeSyncPending = false;
                }
                if (this.isAutoTimeEnabled()) {
                    this.mAutoTimeSyncPending = false;
                }
                if (this.mAutoTimeSyncPending) {
                    // The flag is cleared before the attempt, and a failure is only printed, so
                    // the next frame 21 tries again.
                    this.mAutoTimeSyncPending = false;
                    try {
                        CarCommandHandler2.setSystemTime(this.mPacketByte1, this.mPacketByte2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                CanbusFactory.sendParam(50, this.mPacketByte4);
                if (this.mPacketByte4 == 0) {
                    this.mSpeedThreshold = 0;
                } else {
                    // For example byte 4 = 1 gives 30, the lowest threshold at which frame 16 will
                    // sound.
                    this.mSpeedThreshold = 25 + this.mPacketByte4 * 5;
                }
                // Clamped to at most 10 and sent as a one-element array; values at or below 10,
                // including negative ones, pass through unchanged.
                int[] wxValue = new int[1];
                if (this.mPacketByte5 > 10) {
                    wxValue[0] = 10;
                } else {
                    wxValue[0] = this.mPacketByte5;
                }
                CanbusFactory.sendParam(51, wxValue);
                CanbusFactory.sendParam(118, this.mPacketByte6 & 1);
                CanbusFactory.sendParam(119, this.mPacketByte7 & 255);
            }
            break;
            case 22: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                CanbusFactory.sendParam(52, this.mPacketByte1 & 1);
                CanbusFactory.sendParam(53, this.mPacketByte1 >> 1 & 1);
                CanbusFactory.sendParam(54, this.mPacketByte1 >> 2 & 1);
                CanbusFactory.sendParam(94, this.mPacketByte3 & 3);
            }
            break;
            case 23: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                this.mPacketByte6 = data[start + 6];
                this.mPacketByte7 = data[start + 7];
                // Byte 1 holds the mode in bits 0..2, with single-bit flags in bits 3, 4 and 7.
                CanbusFactory.sendParam(11, this.mPacketByte1 & 7);
                CanbusFactory.sendParam(20, this.mPacketByte1 >> 3 & 1);
                CanbusFactory.sendParam(12, this.mPacketByte1 >> 7 & 1);
                CanbusFactory.sendParam(23, this.mPacketByte1 >> 4 & 1);
                CanbusFactory.sendParam(13, this.mPacketByte2 >> 1 & 1);
                this.mModeLevel = this.mPacketByte2 >> 2 & 7;
                if (this.mModeLevel < 0) {
                    this.mModeLevel = 0;
                } else if (this.mModeLevel > 7) {
                    this.mModeLevel = 7;
                }
                CanbusFactory.sendParam(18, this.mModeLevel);
                this.mAirModeA = 0;
                this.mAirModeB = 0;
                this.mAirModeC = 0;
                // Bits 5..7 of byte 2 map as follows: 0 sets B, 1 sets B and C, 2 sets C, 3 sets A
                // and C, and 4..7 set none. The raw value is also published as parameter 17.
                switch (this.mPacketByte2 >> 5 & 7) {
                    case 0: {
                        this.mAirModeB = 1;
                    }
                    break;
                    case 1: {
                        this.mAirModeB = 1;
                        this.mAirModeC = 1;
                    }
                    break;
                    case 2: {
                        this.mAirModeC = 1;
                    }
                    break;
                    case 3: {
                        this.mAirModeA = 1;
                        this.mAirModeC = 1;
                    }
                    break;
                }
                CanbusFactory.sendParam(17, this.mPacketByte2 >> 5 & 7);
                CanbusFactory.sendParam(14, this.mAirModeA);
                CanbusFactory.sendParam(15, this.mAirModeB);
                CanbusFactory.sendParam(16, this.mAirModeC);
                // The temperature step is offset by 36 here; the voice handlers subtract 36 to get
                // the step back.
                CanbusFactory.sendParam(19, this.mPacketByte3 + 36);
                CanbusFactory.sendParam(21, this.mPacketByte4);
                CanbusFactory.sendParam(22, this.mPacketByte5 & 1);
                CanbusFactory.sendParam(105, this.mPacketByte7 & 1);
            }
            break;
            case 24: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                this.mPacketByte6 = data[start + 6];
                this.mPacketByte7 = data[start + 7];
                this.mPacketByte8 = data[start + 8];
                // With the driver on the right, parameters 1 and 2 swap sources so each keeps
                // describing the same side from the driver's view.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, this.mPacketByte1 >> 7 & 1);
                    CanbusFactory.sendParam(2, this.mPacketByte2 & 1);
                } else {
                    CanbusFactory.sendParam(2, this.mPacketByte1 >> 7 & 1);
                    CanbusFactory.sendParam(1, this.mPacketByte2 & 1);
                }
                CanbusFactory.sendParam(4, this.mPacketByte2 >> 1 & 1);
                CanbusFactory.sendParam(3, this.mPacketByte2 >> 2 & 1);
                CanbusFactory.sendParam(5, this.mPacketByte2 >> 3 & 1);
                CanbusFactory.sendParam(0, this.mPacketByte2 >> 6 & 1);
                CanbusFactory.sendParam(55, this.mPacketByte2 >> 7 & 1);
                CanbusFactory.sendParam(56, this.mPacketByte3 & 1);
                CanbusFactory.sendParam(89, this.mPacketByte4 & 3);
                CanbusFactory.sendParam(95, this.mPacketByte5 & 1);
                CanbusFactory.sendParam(96, this.mPacketByte6 & 3);
                CanbusFactory.sendParam(97, this.mPacketByte7 & 1);
                CanbusFactory.sendParam(106, this.mPacketByte8 & 1);
            }
            break;
            case 65: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                this.mPacketByte6 = data[start + 6];
                // Bytes 1..5 are published raw as parameters 128..133, skipping 131, which this
                // frame uses for the layout state.
                CanbusFactory.sendParam(128, this.mPacketByte1 & 255);
                CanbusFactory.sendParam(129, this.mPacketByte2 & 255);
                CanbusFactory.sendParam(130, this.mPacketByte3 & 255);
                CanbusFactory.sendParam(132, this.mPacketByte4 & 255);
                CanbusFactory.sendParam(133, this.mPacketByte5 & 255);
                int value = this.mPacketByte3 & 255;
                // The alternate layout starts when byte 3 is in 1..46 or 52..59 and it is not
                // already active; start becomes 436, end 385 and parameter 131 is set to 1. It
                // ends when byte 3 is 0 or 47..51 while active; the default range is restored,
                // lastMode is reset to -1 and a video port request is raised. Values above 59
                // change nothing.
                if ((value <= 0 || value >= 47) && (value <= 51 || value > 59) || CarCommandHandler2.sLayoutAlt) {
                    if ((value == 0 || value >= 47 && value <= 51) && CarCommandHandler2.sLayoutAlt) {
                        CarCommandHandler2.sLayoutAlt = false;
                        DataMain.sLayoutStart = 257;
                        DataMain.sLayoutEnd = 451;
                        CanbusFactory.sendIntArrayString(131, new int[]{0}, "");
                        VehicleController.lastMode = -1;
                        EventMain.NE_VIDEO_PORT_REQUEST.onNotify();
                    }
                } else {
                    CarCommandHandler2.sLayoutAlt = true;
                    DataMain.sLayoutStart = 436;
                    DataMain.sLayoutEnd = 385;
                    CanbusFactory.sendIntArrayString(131, new int[]{1}, "");
                }
                // Values 1 and 2 request a warning sound
                if ((this.mPacketByte6 & 255) == 1 || (this.mPacketByte6 & 255) == 2) {
                    try {
                        // Plays only when no alarm is active; sound command 22 is sent first. A
                        // value of 2 selects the same clip as the overspeed alarm and 1 selects
                        // the other, and the clip stops after 3 s.
                        if (this.mSpeedAlarmPlayer == null) {
                            ModuleSound.getInstance().cmd(22, new int[]{1}, null, null);
                            if (this.mSpeedAlarmPlayer == null) {
                                this.mSpeedAlarmPlayer = new MediaPlayer();
                            }
                            if ((this.mPacketByte6 & 255) == 2) {
                                this.mSpeedAlarmPlayer = MediaPlayer.create(App.getInstance(), R.raw.bjy);
                            } else {
                                this.mSpeedAlarmPlayer = MediaPlayer.create(App.getInstance(), R.raw.tsy);
                            }
                            this.mSpeedAlarmPlayer.start();
                            HandlerUI.getInstance().removeCallbacks(this.mStopAlarmRunnable);
                            HandlerUI.getInstance().postDelayed(this.mStopAlarmRunnable, 3000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case 112: {
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                // Byte 2 equal to 5 publishes 5; otherwise byte 3 is published. Byte 1 is not read
                // for this frame.
                int epb = (this.mPacketByte2 & 255) == 5 ? 5 : this.mPacketByte3 & 255;
                ObjApp.getMsgView().log(" F005 0x70  EPB B1 = " + (this.mPacketByte2 & 255) + " B2 = " + this.mPacketByte3 + " epb = " + epb);
                CanbusFactory.sendParam(137, epb);
            }
            break;
            case 113: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                ObjApp.getMsgView().log(" F005 0x71  ESC = " + (this.mPacketByte4 & 255));
                // With a nonzero country code, parameters 117 and 111 come from here instead of
                // frame 17.
                if (this.mCountryCode != 0) {
                    CanbusFactory.sendParam(117, this.mPacketByte1 & 255);
                    CanbusFactory.sendParam(111, this.mPacketByte4 & 255);
                }
                CanbusFactory.sendParam(135, this.mPacketByte2 & 255);
                CanbusFactory.sendParam(136, this.mPacketByte3 & 255);
            }
            break;
            case 25: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                // The low nibble is clamped to 6; for example 9 becomes 6, which maps to 7, and 4
                // maps to 1.
                this.mLevelIndex = this.mPacketByte1 & 15;
                if (this.mLevelIndex > this.mLevelMap.length - 1) {
                    this.mLevelIndex = this.mLevelMap.length - 1;
                }
                CanbusFactory.sendParam(57, this.mLevelMap[this.mLevelIndex]);
                CanbusFactory.sendParam(58, this.mPacketByte2 & 1);
            }
            break;
            case 26: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                this.mPacketByte3 = data[start + 3];
                this.mPacketByte4 = data[start + 4];
                this.mPacketByte5 = data[start + 5];
                CanbusFactory.sendParam(123, this.mPacketByte1 & 255);
                CanbusFactory.sendParam(124, this.mPacketByte2 & 255);
                CanbusFactory.sendParam(125, this.mPacketByte3 & 255);
                CanbusFactory.sendParam(126, this.mPacketByte4 & 255);
                CanbusFactory.sendParam(127, this.mPacketByte5 & 255);
            }
            break;
            case 27: {
                // Ignored while the alternate layout is active.
                if (!CarCommandHandler2.sLayoutAlt) {
                    this.mPacketByte1 = data[start + 1];
                    this.mPacketByte2 = data[start + 2];
                    CanbusFactory.sendParam(109, this.mPacketByte1 & 127);
                    CanbusFactory.sendParam(110, this.mPacketByte2 & 15);
                }
            }
            break;
            case 28: {
                this.mPacketByte1 = data[start + 1];
                this.mPacketByte2 = data[start + 2];
                // Little-endian: byte 1 is the low byte and byte 2 the high byte, so 0x34, 0x12
                // gives 0x1234 (4660).
                CanbusFactory.sendParam(113, this.mPacketByte1 & 255 | ((this.mPacketByte2 & 255) << 8));
            }
            break;
            case 29: {
                // Acts only when the byte changes. A low bit of 1 sets special mode, which is
                // cleared only by mDelayedStateRunnable, and every change posts that runnable 500
                // ms later.
                if (this.mLastFlagState != data[start + 1]) {
                    this.mPacketByte1 = data[start + 1];
                    this.mLastFlagState = this.mPacketByte1;
                    CanbusFactory.sendParam(115, this.mPacketByte1 & 1);
                    if ((this.mPacketByte1 & 1) == 1) {
                        CarCommandHandler2.sSpecialModeActive = true;
                    }
                    HandlerUI.getInstance().postDelayed(this.mDelayedStateRunnable, 500);
                }
            }
            break;
            case 30: {
                this.mPacketByte1 = data[start + 1];
                // When the bit is set, parameter 121 is pulsed 1 then 0, so listeners see an event
                // and the stored value ends at 0.
                if ((this.mPacketByte1 & 1) == 1) {
                    CanbusFactory.sendParam(121, 1);
                    CanbusFactory.sendParam(121, 0);
                } else {
                    CanbusFactory.sendParam(121, 0);
                }
            }
            break;
            case 31: {
                this.mPacketByte1 = data[start + 1];
                CanbusFactory.sendParam(134, this.mPacketByte1 & 255);
            }
            break;
            case -86: {
                // 0xAA: automatic test frame
                Log.d("auto", "car foo5 0xaa auto test");
                // Passes the offset of the payload together with its first byte.
                HJ_AutoTest.onHandle(data, start + 1, data[start + 1]);
            }
            break;
        }
    }

    public boolean isAutoTimeEnabled() {
        // A missing setting counts as 1, so automatic time is treated as on by default.
        return android.provider.Settings.System.getInt(App.getInstance().getContentResolver(), "gps_auto_time", 1) == 1;
    }

    /**
     * Simplified Chinese is the default locale. Code 1 selects Italian unless DataMain.sLanguage
     * is 4, code 2 selects Brazilian Portuguese unless it is 13, and code 0 selects English unless
     * it is 0. When the matching condition fails, or the code is 3, the Chinese default is passed
     * on.
     */
    public final void applySystemLanguage(int lang) {
        ObjApp.getMsgView().log(" *** setLanguage  lang=  " + lang + " DataMain.sLanguage = " + DataMain.sLanguage);
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        if (lang == 1 && DataMain.sLanguage != 4) {
            locale = Locale.ITALY;
        } else if (lang == 2 && DataMain.sLanguage != 13) {
            locale = new Locale("pt", "BR");
        } else if (lang == 0 && DataMain.sLanguage != 0) {
            locale = Locale.ENGLISH;
        }
        setLocale(locale);
    }

    // No file of the tree holds this; written from its callers.
    private static void setLocale(Locale locale) {
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        // Only ids 0..149 are answered, each with the current slot value; any other id is ignored.
        if (id >= 0 && id < 150) {
            ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        // Frames arriving through parseFrame follow the same dispatch as onData.
        onData(data, start, len);
    }
}
