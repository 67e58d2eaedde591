/*
 * Connects the app side and a vehicle bus controller in both directions. cmd turns numbered
 * requests into short MCU frames. parseFrame reads the type byte of each incoming frame and turns
 * the frame into numbered parameters, key presses and releases, radar distances or volume steps.
 * The static setting fields are shared state: cmd changes one field and resends its whole settings
 * or flags frame, and type -126 frames overwrite the flags group with values from the bus. onInit
 * queues the time and display sync tasks and adds the language and route-key listeners, and
 * onRelease takes each of them off again, so the two calls belong together.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.sound.EqState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import dev.EventReceiver;
import dev.ToolkitDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import module.canbus.analysis.TypeWC2_Data;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.canbus.analysis.HandlerAnalysis;

public class CanbusSyncModule extends BaseModule {

    // Mode byte reported for the current source; forced to 5 while the default flag is set.
    public static byte getCanbusMode() {
        byte result;
        // Worked cases: app id 4 gives 2, id 12 gives -2 (0xFE on the wire), and ids 9, 11 or
        // anything unlisted fall to the default 0. The flag check after the switch can still
        // replace any of these.
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10: {
                result = (byte)5;
                break;
            }
            case 1: {
                int band = DataRadio.sBand;
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    int plainBand = band - 0;
                }
                result = (byte)1;
                break;
            }
            case 4: {
                int playState = DataDvd.sPlayState;
                result = (byte)2;
                break;
            }
            case 12: {
                result = (byte)-2;
                break;
            }
            case 13: {
                result = (byte)-1;
                break;
            }
            default: {
                result = (byte)0;
            }
        }

        // This check comes after the switch, so the flag overrides every source, including radio
        // and disc.
        if (DataMain.defaultModeFlag == 1) {
            result = 5;
        }

        return result;
    }

    /**
     * Every source gets the mode status first. Only app id 1 then adds the radio frame and only id
     * 4 adds the track/time frame; other ids send just the status.
     */
    public static void syncDisplay() {
        sendModeStatus();
        switch (DataMain.sAppId) {
            case 1: {
                sendWheelState();
                break;
            }
            case 4: {
                sendClockFrame();
            }
        }

    }

    public static void sendWheelState() {
        int band = DataRadio.sBand;
        // 65536 -> 1, 65537/65538 -> 2, 0/1 -> 4, anything else -> 0
        int bandCode = band - 65536 == 0 ? 1 : (1 != band - 65536 && 2 != band - 65536 ? (band + 0 != 0 && 1 != band + 0 ? 0 : 4) : 2);
        int frequency;
        if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
            frequency = DataRadio.sFreq;
        } else {
            frequency = DataRadio.sFreq;
        }
        // The frequency is split little-endian into two bytes. For example 8750 (0x222E) gives low
        // 0x2E and high 0x22. Anything above 16 bits is dropped.
        int low = frequency & 0xff;
        int high = frequency >> 8 & 0xff;
        int channel = DataRadio.sChannel;
        // Channels fold into 0..5, but nonzero multiples of 6 map to 6. For example 6 -> 6, 7 ->
        // 1, 12 -> 6 and 0 -> 0. In every frame this class builds, the second value equals the
        // number of bytes after the command byte (here 6), so adding a byte means raising it.
        ToolkitDev.writeMcu(227, 6, -94, (byte)bandCode, (byte)low, (byte)high, (byte)(channel % 6 == 0 && channel != 0 ? 6 : (channel & 0xff) % 6), 0, 0);
    }

    public static int getPowerFlagBit() {
        // Any nonzero power flag sets only the top bit (0x80), which leaves the low bits free for
        // the caller to OR in.
        return DataMain.powerFlag != 0 ? 128 : 0;
    }

    // The level sent with the mode status is capped at 30.
    public static void sendModeStatus() {
        // Worked numbers: a level of 42 is sent as 30 and 12 as 12. The first data byte is 0x20
        // plus the power bit, so it is 0xA0 when power is on.
        if (EqState.filteredValue >= 30) {
            ToolkitDev.writeMcu(227, 3, -95, getPowerFlagBit() | 32, getCanbusMode(), 30);
        } else {
            ToolkitDev.writeMcu(227, 3, -95, getPowerFlagBit() | 32, getCanbusMode(), EqState.filteredValue);
        }
    }

    public static void sendClockFrame() {
        // The frame is built as ints and handed to writeMcu whole. Slot 1 holds 11, the count of
        // slots 3..13.
        int[] frame = new int[14];

        for(int index = 0; index < 14; ++index) {
            frame[index] = 0;
        }

        frame[0] = 227;
        frame[1] = 11;
        frame[2] = 164;
        frame[3] = 15;
        frame[4] = 1;
        frame[5] = 64;
        // Only the low byte of the track number is sent, so track 300 goes out as 44. The total
        // track count in slot 12 is masked the same way.
        frame[6] = DataDvd.sPlayTrack & 0xff;
        frame[7] = 0;
        // The play time in seconds is split into minutes modulo 60 and seconds. For example 3725 s
        // gives 2 and 5, so whole hours are not carried.
        int seconds = DataDvd.sPlayTime;
        frame[8] = seconds / 60 % 60;
        frame[9] = seconds % 60;
        frame[10] = 32;
        frame[11] = 32;
        frame[12] = DataDvd.sTotalTrack & 0xff;
        frame[13] = 0;
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Each static int below feeds exactly one frame. lampMode through wiperMode, plus ignitionFlag
     * and engineFlag, fill the flags frame. mainLight through gearDisplay fill the settings frame.
     * Because a full frame is always resent, a change to one field also resends the last stored
     * value of every other field in that frame.
     */
    public static int lampMode;
    public static int doorLock;
    public static int climateMode;
    public static int rearViewFlag;
    public static int fanSpeed;
    public static int ambientFlag;
    public static int tempUnit;
    public static int mirrorFold;
    public static int steerAssist;
    public static int parkAssist;
    public static int wiperMode;
    public static int mainLight;
    public static int dayLight;
    public static int fuelLevel;
    public static int seatWarm;
    public static int volume;
    public static int chimeFlag;
    public static int speedLimit;
    public static int frontWiper;
    public static int rearWiper;
    public static int hazardLamp;
    public static int brightness;
    public static int fogLamp;
    public static int gearDisplay;
    public static int ignitionFlag;
    public static int engineFlag;

    // Pairs of {key code from the frame, key sent on}.
    public int[][] codeTable;
    /**
     * codeTable index of the key last pressed in a type 17 frame, or 255 while no key is held. The
     * release branch reads it to know which key to let go.
     */
    public int dataA;
    /**
     * Unsigned key code taken from byte 4 of the last type 17 frame.
     */
    public int dataB;
    /**
     * Key code from a type 33 frame with 0x80 forced on, so it always lies in 128..255.
     */
    public int lastCode;
    /**
     * Despite its name, this holds the codeTable index of the key pressed through type 33 frames,
     * or 255 when none is held.
     */
    public int radarState;
    /**
     * Last value passed to setRadarState. It is compared with lastRadarLevel to detect a change.
     */
    public int radarLevel;
    /**
     * Starts at 255, so the first setRadarState call from parseFrame, which passes 0 or 1, always
     * counts as a change and sends.
     */
    public int lastRadarLevel;
    public Runnable timeSyncTask;
    /**
     * Static and shared by all instances. It is queued only when the bus is enabled at init, and
     * it runs syncDisplay.
     */
    public static Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            CanbusSyncModule.syncDisplay();
        }
    };
    public Runnable fieldSyncTask;
    public Runnable resetTask;

    public CanbusSyncModule() {
        // Lookup stops at the first matching code. Codes 4 and 20 send key -1, and codes 5 and 64
        // both send 18. Type 33 frames OR 0x80 into the code, so from them only 129 and 145 can
        // ever match. Type 17 frames compare the raw code, so any entry can match there.
        this.codeTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, -1}, {5, 18}, {6, 26}, {8, 4}, {9, 3}, {10, 5}, {11, 2}, {15, 29}, {16, 6}, {17, 27}, {18, 28}, {19, 1}, {20, -1}, {64, 18}, {129, 0}, {145, 11}};
        // 255 marks "no key held" for radarState and dataA, and "nothing seen yet" for the radar
        // level pair.
        this.radarState = 255;
        this.radarLevel = 255;
        this.lastRadarLevel = 255;
        this.dataA = 255;
        this.timeSyncTask = new Runnable() {
            @Override
            public void run() {
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // Month in android.text.format.Time is zero-based, hence the +1. The year goes out
                // as its offset from 2000, and the 24-hour preference as 1 or 0.
                int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                ToolkitDev.writeMcu(227, 10, -53, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, is24Hour, 0, 0, 0, 0);
            }
        };
        this.fieldSyncTask = new Runnable() {
            @Override
            public void run() {
                // Runs on each language-change notice and passes the language value to
                // sendDisplayMode, so 0 sends 1 and any other value sends 2.
                applyStatus(CanbusSyncModule.this, DataMain.sLanguage);
            }
        };
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                // Acts only when the pending flag equals 1 and then clears it. Further route-key
                // notices therefore do not push slot 166 again until something sets the flag once
                // more.
                if (1 == DataMain.pendingReset) {
                    ModuleCallbackList.update(CanBusState.widgetSlots, 166, 1);
                    DataMain.pendingReset = 0;
                }

            }
        };
    }

    /**
     * Static bridge so the anonymous task can reach the instance method through an explicit
     * instance.
     */
    public static void applyStatus(CanbusSyncModule canbusSyncModule, int state) {
        canbusSyncModule.sendDisplayMode(state);
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.startType = 1;
        this.settings.launchMode = 1;
        this.settings.keepAlive = 1;
        this.settings.showOnBoot = 1;
        this.settings.delayMs = 0;
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        EventMain.NE_LANGUAGE.addNotify(this.fieldSyncTask, 1);
        EventReceiver.routeKey.addNotify(this.resetTask, 1);
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(syncTask);
        }

    }

    @Override
    public void onRelease() {
        // Undoes each registration that onInit made, including the shared display sync task.
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        EventMain.NE_LANGUAGE.removeNotify(this.fieldSyncTask);
        EventReceiver.routeKey.removeNotify(this.resetTask);
        CanbusFactory.removeFromQueueJ(syncTask);
    }

    public void setRadarState(int radarState) {
        // Only a value of exactly 1 counts as active. Parameter 1015 is sent only when the value
        // differs from the previous call. For example the sequence 1, 1, 0 sends 1, then nothing,
        // then 0.
        this.radarLevel = radarState;
        boolean active = this.radarLevel == 1;
        if (this.lastRadarLevel != this.radarLevel) {
            if (active) {
                CanbusFactory.sendParam(1015, 1);
            } else {
                CanbusFactory.sendParam(1015, 0);
            }
        }

        this.lastRadarLevel = this.radarLevel;
    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        // Entries with a null or empty int array are ignored, and unlisted types (21..23, 47..50,
        // 52, 54..255 and above 269) do nothing. Many cases rewrite intValues[0] in place, such as
        // any nonzero turning into 1, so the caller's array is changed too.
        switch (type) {
            // Types 0..4, 6, 9 and 10 each send one 0/1 setting through sendSetting. Their codes
            // are 1, 2, 11, 4, 5, 8, 12 and 13 in that order.
            case 0: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(1, intValues[0]);
                }
                return;
            }
            case 1: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(2, intValues[0]);
                }
                return;
            }
            case 2: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(11, intValues[0]);
                }
                return;
            }
            case 3: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(4, intValues[0]);
                }
                return;
            }
            case 4: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(5, intValues[0]);
                }
                return;
            }
            case 5: {
                // The value is clamped to 0..3, so -2 sends 0 and 7 sends 3. Type 7 below does the
                // same for setting 9.
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] < 0) {
                        intValues[0] = 0;
                    } else if (intValues[0] > 3) {
                        intValues[0] = 3;
                    }

                    this.sendSetting(6, intValues[0]);
                }
                return;
            }
            case 6: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(8, intValues[0]);
                }
                return;
            }
            case 7: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] < 0) {
                        intValues[0] = 0;
                    } else if (intValues[0] > 3) {
                        intValues[0] = 3;
                    }

                    this.sendSetting(9, intValues[0]);
                }
                return;
            }
            case 8: {
                // Sent without clamping, so only the low byte reaches the frame. For example 260
                // arrives as 4.
                if (intValues != null && intValues.length > 0) {
                    this.sendSetting(10, intValues[0]);
                }
                return;
            }
            case 9: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(12, intValues[0]);
                }
                return;
            }
            case 10: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendSetting(13, intValues[0]);
                }
                return;
            }
            case 11: {
                // Types 11..15 send a 0/1 value through sendOption at positions 1..5.
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendOption(1, intValues[0]);
                }
                return;
            }
            case 12: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendOption(2, intValues[0]);
                }

                return;
            }
            case 13: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendOption(3, intValues[0]);
                }
                return;
            }
            case 14: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendOption(4, intValues[0]);
                }
                return;
            }
            case 15: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendOption(5, intValues[0]);
                }
                return;
            }
            case 16: {
                // Types 16, 17, 25..35 store into a settings-frame field and resend the whole
                // frame. Flag fields are normalized to 0/1 first because the frame packs them as
                // single bits.
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    mainLight = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 17: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    dayLight = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 18: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    ignitionFlag = intValues[0];
                    // Types 18, 19 and 36..46 do the same for the flags frame. The fields that
                    // become single bits are normalized first, and the others are stored raw.
                    this.sendFlagsFrame();
                }
                return;
            }
            case 19: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    engineFlag = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 20: {
                // Fixed frame that ignores every argument.
                ToolkitDev.writeMcu(227, 2, -116, 1, -1);
                return;
            }
            case 24: {
                if (intValues != null && intValues.length > 0) {
                    this.sendSpecial(intValues[0]);
                }
                return;
            }
            case 25: {
                if (intValues != null && intValues.length > 0) {
                    fuelLevel = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 26: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    seatWarm = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 27: {
                if (intValues != null && intValues.length > 0) {
                    volume = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 28: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    chimeFlag = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 29: {
                if (intValues != null && intValues.length > 0) {
                    speedLimit = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 30: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    frontWiper = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 31: {
                if (intValues != null && intValues.length > 0) {
                    rearWiper = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 32: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    hazardLamp = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 33: {
                if (intValues != null && intValues.length > 0) {
                    brightness = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 34: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    fogLamp = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 35: {
                if (intValues != null && intValues.length > 0) {
                    gearDisplay = intValues[0];
                    this.sendSettingsFrame();
                }
                return;
            }
            case 36: {
                if (intValues != null && intValues.length > 0) {
                    lampMode = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 37: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    doorLock = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 38: {
                if (intValues != null && intValues.length > 0) {
                    climateMode = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 39: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    rearViewFlag = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 40: {
                if (intValues != null && intValues.length > 0) {
                    fanSpeed = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 41: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    ambientFlag = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 42: {
                if (intValues != null && intValues.length > 0) {
                    tempUnit = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 43: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    mirrorFold = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 44: {
                if (intValues != null && intValues.length > 0) {
                    steerAssist = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 45: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    parkAssist = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 46: {
                if (intValues != null && intValues.length > 0) {
                    wiperMode = intValues[0];
                    this.sendFlagsFrame();
                }
                return;
            }
            case 51: {
                if (intValues != null && intValues.length > 0) {
                    // The value is shifted up by one and then clamped to 1..3. For example 0 -> 1,
                    // 2 -> 3, 5 -> 3 and -4 -> 1.
                    ++intValues[0];
                    if (intValues[0] < 1) {
                        intValues[0] = 1;
                    } else if (intValues[0] > 3) {
                        intValues[0] = 3;
                    }

                    ToolkitDev.writeMcu(227, 2, -54, 5, (byte)intValues[0]);
                }
                return;
            }
            case 53: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    // After normalizing, the +1 means only 1 (off) or 2 (on) is sent.
                    ++intValues[0];
                    ToolkitDev.writeMcu(227, 2, -54, 3, (byte)intValues[0]);
                }

                return;
            }
            case 256: {
                // Types 256..269 send through sendLevel with param = type - 254, so 256 -> 2 and
                // 269 -> 15.
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(2, intValues[0]);
                }
                return;
            }
            case 257: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(3, intValues[0]);
                }
                return;
            }
            case 258: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(4, intValues[0]);
                }
                return;
            }
            case 259: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(5, intValues[0]);
                }
                return;
            }
            case 260: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(6, intValues[0]);
                }
                return;
            }
            case 261: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(7, intValues[0]);
                }
                return;
            }
            case 262: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(8, intValues[0]);
                }
                return;
            }
            case 263: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(9, intValues[0]);
                }

                return;
            }
            case 264: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(10, intValues[0]);
                }
                return;
            }
            case 265: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    // Types 265..267 send 1 or 2 instead of 0 or 1 because of this increment.
                    ++intValues[0];
                    this.sendLevel(11, intValues[0]);
                }
                return;
            }
            case 266: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    ++intValues[0];
                    this.sendLevel(12, intValues[0]);
                }
                return;
            }
            case 267: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    ++intValues[0];
                    this.sendLevel(13, intValues[0]);
                }
                return;
            }
            case 268: {
                if (intValues != null && intValues.length > 0) {
                    // Clamped to 0..2 before sending, so 5 sends 2 and -1 sends 0.
                    if (intValues[0] < 0) {
                        intValues[0] = 0;
                    }

                    if (intValues[0] > 2) {
                        intValues[0] = 2;
                    }

                    this.sendLevel(14, intValues[0]);
                }
                return;
            }
            case 269: {
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }

                    this.sendLevel(15, intValues[0]);
                }
                return;
            }
            default: {
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The byte at offset + 1 is the frame type and the payload starts at offset + 2. Each case
        // reads fixed positions, so the frame must be at least that long.
        byte b = data[offset + 1];
        switch (b) {
            case -123: {
                // Bit 7 of byte 2 stays in place and bit 7 of byte 3 moves to bit 0. For example
                // 0x80 and 0x80 give 0x81 = 129.
                int high = data[offset + 2] & 0x80;
                CanbusFactory.sendParam(151, (data[offset + 3] & 0x80) >> 7 | high);
                break;
            }
            case -63: {
                int[] first = new int[1];
                // Bit 5 of byte 2 moves to bit 7 and bit 5 of byte 3 moves to bit 0 for parameter
                // 130. The second pair does the same with bit 3 for parameter 131. For example
                // byte 2 = 0x20 and byte 3 = 0x20 give 0x81.
                int firstHigh = (data[offset + 2] & 0x20) << 2;
                first[0] = (0x20 & data[offset + 3]) >> 5 | firstHigh;
                CanbusFactory.sendParam(130, first);
                int[] second = new int[1];
                int secondHigh = (data[offset + 2] & 8) << 4;
                second[0] = (data[offset + 3] & 8) >> 3 | secondHigh;
                CanbusFactory.sendParam(131, second);
                break;
            }
            case -16: {
                // Here length counts from offset, so the two header bytes are skipped. The text is
                // decoded with the platform default charset.
                CanbusFactory.sendText(new String(data, offset + 2, length - 2));
                break;
            }
            case 49: {
                byte flags = data[offset + 2];
                // Each call sends one bit of byte 2 shifted down to 0/1. Bits 4 and 1 of this byte
                // are not read.
                CanbusFactory.sendParam(53, flags >> 5 & 1);
                CanbusFactory.sendParam(13, flags >> 3 & 1);
                CanbusFactory.sendParam(55, flags >> 2 & 1);
                CanbusFactory.sendParam(11, flags >> 0 & 1);
                CanbusFactory.sendParam(12, (data[offset + 3] & 0x10) == 0 ? 0 : 1);
                byte extraFlags = data[offset + 4];
                CanbusFactory.sendParam(16, extraFlags >> 5 & 1);
                CanbusFactory.sendParam(65, extraFlags >> 4 & 1);
                int level = data[offset + 5] & 3;
                // The two-bit level is capped at 2, so a raw 3 is reported as 2.
                CanbusFactory.sendParam(52, level <= 2 ? level : 2);
                byte mode = data[offset + 6];
                int first;
                int second;
                int third;
                // Mode bytes map to three 0/1 parameters (18, 19, 20). Any mode not listed clears
                // all three.
                switch (mode) {
                    case 3:
                        first = 0;
                        second = 0;
                        third = 1;
                        break;
                    case 5:
                        first = 0;
                        second = 1;
                        third = 1;
                        break;
                    case 6:
                        first = 0;
                        second = 1;
                        third = 0;
                        break;
                    case 11:
                        first = 1;
                        second = 0;
                        third = 0;
                        break;
                    case 12:
                        first = 1;
                        second = 0;
                        third = 1;
                        break;
                    case 13:
                        first = 1;
                        second = 1;
                        third = 0;
                        break;
                    case 14:
                        first = 1;
                        second = 1;
                        third = 1;
                        break;
                    default:
                        first = 0;
                        second = 0;
                        third = 0;
                        break;
                }
                CanbusFactory.sendParam(18, first);
                CanbusFactory.sendParam(19, second);
                CanbusFactory.sendParam(20, third);
                int speed = data[offset + 7] & 0xff;
                // Speed is read unsigned and capped at 8, so 200 is sent as 8.
                CanbusFactory.sendParam(21, speed <= 8 ? speed : 8);
                int leftIndex = offset + 8;
                byte left = data[leftIndex];
                int rightIndex = offset + 9;
                byte right = data[rightIndex];
                // When this system property is true, the left and right temperature bytes swap
                // before they are decoded.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    left = data[rightIndex];
                    right = data[leftIndex];
                }
                // -2 and -1 are special markers, other values are scaled by 5
                if (left != -2) {
                    if (left != -1) {
                        int temperature = (left & 0xff) * 5;
                        // Worked numbers: raw 43 gives 215 and is kept because it lies inside
                        // 200..260. Raw 37 gives 185, which is rounded down to 180. Raw 53 gives
                        // 265, which becomes 260. The byte -2 sends -2 and -1 sends -3.
                        CanbusFactory.sendParam(27, temperature < 200 || temperature > 260 ? temperature / 10 * 10 : temperature);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (right != -2) {
                    if (right != -1) {
                        int temperature = (right & 0xff) * 5;
                        CanbusFactory.sendParam(28, temperature < 200 || temperature > 260 ? temperature / 10 * 10 : temperature);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // Only byte 13 depends on the enabled state. All parameters above are sent
                // regardless.
                if (CanBusState.isEnabled()) {
                    TypeWC2_Data.CarTemperature(data[offset + 13] & 0xff);
                }
                break;
            }
            case 118: {
                byte flags = data[offset + 2];
                // Single bits go to 109, 117 and 118. Bits 5..4 form the two-bit value for 110,
                // and bits 2..0 the three-bit value for 119. Parameter 117 is also sent by type
                // -126 frames.
                CanbusFactory.sendParam(109, flags >> 7 & 1);
                CanbusFactory.sendParam(117, flags >> 6 & 1);
                CanbusFactory.sendParam(110, (flags & 0x30) >> 4 & 0xff);
                CanbusFactory.sendParam(118, flags >> 3 & 1);
                CanbusFactory.sendParam(119, flags & 7 & 0xff);
                byte extraFlags = data[offset + 3];
                CanbusFactory.sendParam(107, extraFlags >> 7 & 1);
                CanbusFactory.sendParam(108, extraFlags >> 6 & 1);
                CanbusFactory.sendParam(111, extraFlags >> 3 & 1);
                CanbusFactory.sendParam(112, extraFlags >> 2 & 1);
                // The low two bits of byte 3 form one value from 0 to 3. Bits 5 and 4 are not
                // read.
                CanbusFactory.sendParam(113, extraFlags >> 0 & 3);
                break;
            }
            case 121: {
                byte flags = data[offset + 2];
                // The top four bits of byte 2 become parameters 126..129. The lower bits are
                // ignored.
                CanbusFactory.sendParam(126, flags >> 7 & 1);
                CanbusFactory.sendParam(127, flags >> 6 & 1);
                CanbusFactory.sendParam(128, flags >> 5 & 1);
                CanbusFactory.sendParam(129, flags >> 4 & 1);
                break;
            }
            case 33: {
                if (CanBusState.isEnabled()) {
                    // ORing 0x80 maps a zero byte to 128, which is the release code tested below.
                    // Byte 1 becomes 129, which sends key 0.
                    this.lastCode = data[offset + 2] & 0xff | 0x80;
                    int index = 0;
                    while (index < this.codeTable.length) {
                        if (this.lastCode == this.codeTable[index][0]) {
                            if (this.lastCode != 0) {
                                this.radarState = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // 128 means the key was released
                    if (this.lastCode != 128) {
                        // A press sends the mapped key with state 0. An unknown code leaves index
                        // at the table length, so nothing is sent and the held index stays as it
                        // was.
                        if (index < this.codeTable.length) {
                            HandlerAnalysis.keyEvent(this.codeTable[index][1], 0);
                        }
                    } else {
                        // A release sends the held key with state 1 and then forgets it. A release
                        // with nothing held sends nothing.
                        int pressed = this.radarState;
                        if (pressed < this.codeTable.length && pressed != 255) {
                            HandlerAnalysis.keyEvent(this.codeTable[pressed][1], 1);
                        }
                        this.radarState = 255;
                    }
                }
                break;
            }
            case 34: {
                // Acts only when byte 2 is 1. Byte 3 from 1 to 127 steps up, from 128 to 255 steps
                // down, and 0 does nothing. Each frame gives at most one step, whatever the
                // magnitude.
                if (CanBusState.isEnabled() && data[offset + 2] == 1) {
                    int stepIndex = offset + 3;
                    if (data[stepIndex] != 0) {
                        if ((data[stepIndex] & 0xff) < 128) {
                            HandlerMain.mcuKeyVolUp();
                        } else {
                            HandlerMain.mcuKeyVolDown();
                        }
                    }
                }
                break;
            }
            case 65: {
                if (CanBusState.isEnabled()) {
                    // Each raw distance is scaled by 10/7 with integer division, then 1 is
                    // subtracted. For example 7 gives 9, 3 gives 3 and 0 gives -1. Rear sensors
                    // pass -1 on, while front sensors replace a zero byte with 15.
                    HandlerMain.radarRl((data[offset + 2] & 0xff) * 10 / 7 - 1);
                    HandlerMain.radarRml((data[offset + 3] & 0xff) * 10 / 7 - 1);
                    HandlerMain.radarRmr((data[offset + 4] & 0xff) * 10 / 7 - 1);
                    HandlerMain.radarRr((data[offset + 5] & 0xff) * 10 / 7 - 1);
                    // a zero byte is reported as 15
                    int fifthIndex = offset + 6;
                    if ((data[fifthIndex] & 0xff) == 0) {
                        HandlerMain.radarFl(15);
                    } else {
                        HandlerMain.radarFl((data[fifthIndex] & 0xff) * 10 / 7 - 1);
                    }
                    int sixthIndex = offset + 7;
                    if ((data[sixthIndex] & 0xff) == 0) {
                        HandlerMain.radarFml(15);
                    } else {
                        HandlerMain.radarFml((data[sixthIndex] & 0xff) * 10 / 7 - 1);
                    }
                    int seventhIndex = offset + 8;
                    if ((data[seventhIndex] & 0xff) == 0) {
                        HandlerMain.radarFmr(15);
                    } else {
                        HandlerMain.radarFmr((data[seventhIndex] & 0xff) * 10 / 7 - 1);
                    }
                    int eighthIndex = offset + 9;
                    if ((data[eighthIndex] & 0xff) == 0) {
                        HandlerMain.radarFr(15);
                    } else {
                        HandlerMain.radarFr((data[eighthIndex] & 0xff) * 10 / 7 - 1);
                    }
                }
                break;
            }
            case 66: {
                // Big-endian 16-bit value with byte 2 high and byte 3 low. For example 0x01, 0x2C
                // gives 300.
                int high = data[offset + 2] << 8 & 0xff00;
                CanbusFactory.sendParam(114, data[offset + 3] & 0xff | high);
                break;
            }
            case -127: {
                byte flags = data[offset + 2];
                // Bits 7..1 of byte 2 go to parameters 132..138, and bit 0 is not read. Bytes 3..8
                // are sent unsigned as 120..125.
                CanbusFactory.sendParam(132, flags >> 7 & 1);
                CanbusFactory.sendParam(133, flags >> 6 & 1);
                CanbusFactory.sendParam(134, flags >> 5 & 1);
                CanbusFactory.sendParam(135, flags >> 4 & 1);
                CanbusFactory.sendParam(136, flags >> 3 & 1);
                CanbusFactory.sendParam(137, flags >> 2 & 1);
                CanbusFactory.sendParam(138, flags >> 1 & 1);
                CanbusFactory.sendParam(120, data[offset + 3] & 0xff);
                CanbusFactory.sendParam(121, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(122, data[offset + 5] & 0xff);
                CanbusFactory.sendParam(123, data[offset + 6] & 0xff);
                CanbusFactory.sendParam(124, data[offset + 7] & 0xff);
                CanbusFactory.sendParam(125, data[offset + 8] & 0xff);
                break;
            }
            case -126: {
                byte flags = data[offset + 2];
                // Each value is stored into the static flags-frame fields as well as sent. A later
                // cmd of type 18, 19 or 36..46 therefore resends what the bus last reported, with
                // only the requested field changed.
                ignitionFlag = (flags & 0x80) == 0 ? 0 : 1;
                CanbusFactory.sendParam(139, ignitionFlag);
                engineFlag = (flags & 0x40) == 0 ? 0 : 1;
                CanbusFactory.sendParam(140, engineFlag);
                doorLock = (flags & 0x20) == 0 ? 0 : 1;
                CanbusFactory.sendParam(141, doorLock);
                rearViewFlag = (flags & 0x10) == 0 ? 0 : 1;
                CanbusFactory.sendParam(142, rearViewFlag);
                ambientFlag = (flags & 8) == 0 ? 0 : 1;
                CanbusFactory.sendParam(143, ambientFlag);
                mirrorFold = (flags & 4) == 0 ? 0 : 1;
                CanbusFactory.sendParam(144, mirrorFold);
                parkAssist = (flags & 2) == 0 ? 0 : 1;
                CanbusFactory.sendParam(145, parkAssist);
                CanbusFactory.sendParam(146, lampMode = data[offset + 3] & 0xff);
                CanbusFactory.sendParam(147, climateMode = data[offset + 4] & 0xff);
                CanbusFactory.sendParam(148, fanSpeed = data[offset + 5] & 0xff);
                CanbusFactory.sendParam(149, tempUnit = data[offset + 6] & 0xff);
                CanbusFactory.sendParam(150, steerAssist = data[offset + 7] & 0xff);
                // Same parameter number as the bit-6 value of type 118 frames, so whichever frame
                // arrives last sets it.
                CanbusFactory.sendParam(117, wiperMode = data[offset + 8] & 0xff);
                break;
            }
            case -125: {
                if (CanBusState.isEnabled()) {
                    // Only bit 0 of byte 2 is passed, so the value is always 0 or 1.
                    setRadarState(data[offset + 2] & 0xff & 1);
                }
                break;
            }
            case 17: {
                int keyIndex = offset + 4;
                int keyCode = data[keyIndex] & 0xff;
                int stateIndex = offset + 5;
                int keyState = data[stateIndex] & 0xff;
                // This runs even when the bus is disabled. Key 20 with state 1 pushes a 1 into
                // widget slot 115.
                if (keyCode == 20 && keyState == 1) {
                    CanBusState.widgetSlots[115].update(115, new int[]{1}, null, null);
                }
                if (CanBusState.isEnabled()) {
                    // Bit 5 of byte 2 turns the radar on (1) or off (0).
                    if ((data[offset + 2] & 0xff & 0x20) == 32) {
                        HandlerMain.radar(1);
                    } else {
                        HandlerMain.radar(0);
                    }
                    byte code = data[keyIndex];
                    byte state = data[stateIndex];
                    // Same press/release scheme as type 33, but the raw code is compared, so every
                    // table entry can match. A nonzero state sends press state 0, and a zero state
                    // sends the held key with state 1.
                    this.dataB = code & 0xff;
                    int index = 0;
                    while (index < this.codeTable.length) {
                        if (this.dataB == this.codeTable[index][0]) {
                            if (this.dataB != 0) {
                                this.dataA = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // a zero state releases the key pressed last
                    if ((state & 0xff) != 0) {
                        if (index < this.codeTable.length) {
                            HandlerAnalysis.keyEvent(this.codeTable[index][1], 0);
                        }
                    } else {
                        int pressed = this.dataA;
                        if (pressed < this.codeTable.length && pressed != 255) {
                            HandlerAnalysis.keyEvent(this.codeTable[pressed][1], 1);
                        }
                        this.dataA = 255;
                    }
                    // Byte 9 is passed before byte 8 to the signed 16-bit steering helper, with
                    // true and 540 as its last two arguments.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                }
                break;
            }
            case 18: {
                byte flags = data[offset + 4];
                // A nonzero reverse flag swaps bits 7 and 6 between parameters 1 and 2. Bits 5..3
                // always go to 3..5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, flags >> 7 & 1);
                    CanbusFactory.sendParam(2, flags >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, flags >> 6 & 1);
                    CanbusFactory.sendParam(2, flags >> 7 & 1);
                }
                CanbusFactory.sendParam(3, flags >> 5 & 1);
                CanbusFactory.sendParam(4, flags >> 4 & 1);
                CanbusFactory.sendParam(5, flags >> 3 & 1);
                break;
            }
            case 19: {
                // Each value is a big-endian pair of unsigned bytes. For example 0x12, 0x34 gives
                // 4660. Parameter 103 is sent as a one-element array rather than a plain int.
                CanbusFactory.sendParam(102, (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
                int[] values = new int[1];
                int high = (data[offset + 4] & 0xff) << 8;
                values[0] = data[offset + 5] & 0xff | high;
                CanbusFactory.sendParam(103, values);
                break;
            }
            case 20: {
                // Three big-endian values from bytes 2..7. The last is sent as a one-element
                // array, as in type 19.
                CanbusFactory.sendParam(104, (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
                CanbusFactory.sendParam(99, (data[offset + 4] & 0xff) << 8 | data[offset + 5] & 0xff);
                int[] values = new int[1];
                int high = (data[offset + 6] & 0xff) << 8;
                values[0] = data[offset + 7] & 0xff | high;
                CanbusFactory.sendParam(100, values);
                break;
            }
            case 21: {
                // Same layout as type 20, with parameters 101, 105 and 106.
                CanbusFactory.sendParam(101, (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
                CanbusFactory.sendParam(105, (data[offset + 4] & 0xff) << 8 | data[offset + 5] & 0xff);
                int[] values = new int[1];
                int high = (data[offset + 6] & 0xff) << 8;
                values[0] = data[offset + 7] & 0xff | high;
                CanbusFactory.sendParam(106, values);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void register(IModuleCallback request, int index, int mask) {
        // Sends the caller the current value of the requested slot straight away. Indexes outside
        // 0..166 are ignored and the mask is not used.
        if (index >= 0 && index < 167) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }

    }

    @Override
    public ModuleObject get(int eventType, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    public final void sendDisplayMode(int state) {
        // State 0 sends 1 and any other value sends 2.
        ToolkitDev.writeMcu(227, 2, -102, 1, state != 0 ? 2 : 1);
    }

    public final void sendLevel(int param, int value) {
        // Both arguments are cut to their low byte, so 258 arrives as 2.
        ToolkitDev.writeMcu(227, 2, 59, (byte) param, (byte) value);
    }

    public final void sendSetting(int type, int value) {
        // Type and value go out as single bytes behind command 123.
        ToolkitDev.writeMcu(227, 2, 123, (byte) type, (byte) value);
    }

    public final void sendOption(int position, int result) {
        // Same frame as sendSetting, but with command byte 125.
        ToolkitDev.writeMcu(227, 2, 125, (byte) position, (byte) result);
    }

    public final void sendSpecial(int flag) {
        int[] data = new int[7];
        data[0] = 227;
        data[1] = 4;
        data[2] = 27;
        // The flag is cut to a signed byte and sent twice. For example 300 gives 44 and 200 gives
        // -56.
        int value = (byte) flag;
        data[3] = value;
        data[4] = value;
        data[5] = 1;
        data[6] = -1;
        ToolkitDev.writeMcu(data);
    }

    public final void sendSettingsFrame() {
        // Flags fill bits 7..1 and bit 0 stays 0. For example mainLight = 1 and fogLamp = 1 give
        // 0x82. A flag other than 0 or 1 would spill into the neighbouring bits. The six values
        // after the bits are sent as one byte each, followed by three zero bytes.
        ToolkitDev.writeMcu(227, 10, -118, (byte) (mainLight << 7 | dayLight << 6 | seatWarm << 5 | chimeFlag << 4 | frontWiper << 3 | hazardLamp << 2 | fogLamp << 1),
                (byte) fuelLevel, (byte) volume, (byte) speedLimit, (byte) rearWiper, (byte) brightness, (byte) gearDisplay, 0, 0, 0);
    }

    public final void sendFlagsFrame() {
        // Same layout as the settings frame: seven 0/1 flags in bits 7..1, then six single-byte
        // values and three zero bytes. Any value above 255 keeps only its low byte.
        ToolkitDev.writeMcu(227, 10, -117, (byte) (ignitionFlag << 7 | engineFlag << 6 | doorLock << 5 | rearViewFlag << 4 | ambientFlag << 3 | mirrorFold << 2 | parkAssist << 1),
                (byte) lampMode, (byte) climateMode, (byte) fanSpeed, (byte) tempUnit, (byte) steerAssist, (byte) wiperMode, 0, 0, 0);
    }

}
