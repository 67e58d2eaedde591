/*
 * Decodes frames from a CAN bus adapter into head-unit params, radar updates and key events, and
 * turns head-unit state and commands into MCU frames sent with ToolkitDev.writeMcu. parseFrame
 * dispatches on the id byte at data[off], while onSwitchCommand and cmd map request ids to fixed
 * frames. onInit chooses, by CanBusState.lastSource, which Runnables are queued or attached to
 * event notifiers; each Runnable reads shared Data* statics when it fires and writes one frame,
 * and onRelease detaches all of them. Mode settings live in static fields mirrored to a
 * SharedPreferencesHelper keyed by small ints, and setActiveMode has to run before applyModeOne or
 * applyModeTwo for the chosen mode to be sent. Several frame handlers also branch on lastSource
 * each time they run.
 */
package module.canbus;

import module.canbus.analysis.TypeTemperture;

import module.canbus.analysis.TypeRzcData;

import module.sound.DataSound;

import com.valdetra.ipc.ModuleObject;

import module.radio.DataRadio;

import module.bt.EventBt;

import module.bt.DataBt;

import com.valdetra.ipc.IModuleCallback;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;
import app.canbus2.ControlHub;
import util.EventUtil;
import util.JumpPage;
import util.SharedPreferencesHelper;

/**
 * Lifecycle: onInit reads the store and registers tasks, then parseFrame, onSwitchCommand and cmd
 * run for incoming data and requests, and onRelease removes every task that onInit may have added.
 */
public class CAR_0439_RZC_JiangHuai extends BaseModule {
    /**
     * Static, so every instance shares it; after setActiveMode clamps it, it is 1 or 2.
     * applyModeOne returns early while it is 2 and applyModeTwo while it is 1, so this value
     * decides which mode reaches the MCU.
     */
    public static int activeMode = 1;
    /**
     * Zero until setInputMode runs; after that it is always 1 or 2 because of the clamp there.
     */
    public static int inputMode;

    /**
     * Last mode-one values that actually went to the MCU. applyModeOne assigns them only after the
     * frame is written, so while mode two is active they lag behind params 126–132.
     */
    public static int modeOneFirst = 1;
    public static int modeOneFourth;
    public static int modeOneSecond;
    public static int modeOneThird;
    /**
     * Same for mode two: assigned only after applyModeTwo has written its frame. modeTwoFirst
     * defaults to 1, like the store read of key 3.
     */
    public static int modeTwoFifth;
    public static int modeTwoFirst = 1;
    public static int modeTwoFourth;
    public static int modeTwoSecond;
    public static int modeTwoThird;
    public final int slotEight = 8;
    public final int slotEleven = 11;
    public final int slotFive = 5;
    public final int slotFour = 4;
    public final int slotNine = 9;
    public final int slotOne = 1;
    public final int slotSeven = 7;
    public final int slotSix = 6;
    public final int slotTen = 10;
    public final int slotThree = 3;
    public final int slotTwo = 2;
    /**
     * Built in the constructor. Every read passes a default, and every write goes through putDelay
     * only when the value differs from what get returns.
     */
    public SharedPreferencesHelper settingsStore;
    /**
     * Row index into KeyCanKeyTable from the most recent matching code in case 33, or 255 when no
     * release is pending. It is set on any match, press or release, and reset to 255 after a
     * release.
     */
    public int TemCanKey = 255;
    /**
     * Unsigned code byte of the latest case 33 frame; codes 9 and 10 are intercepted before the
     * table's key ids are used.
     */
    public int CanKey = 0;
    /**
     * Rows are {incoming code, key id}, searched in order in case 33.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{6, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 4}, new int[]{12, 3}, new int[]{18, 13}, new int[]{128, 0}, new int[]{129, 21}, new int[]{130, 3}, new int[]{131, 4}, new int[]{132, 6}, new int[]{133, 18}, new int[]{134, 1}, new int[]{135, 54}, new int[]{136, 55}, new int[]{137, 18}, new int[]{138, 4}, new int[]{139, 7}, new int[]{140, 8}, new int[]{141, 63}, new int[]{142, 1}};
    /**
     * Row index into KeyCanKeyTable2, handled the same way as TemCanKey but for case 2 frames.
     */
    public int TemCanKey2 = 255;
    /**
     * Unsigned code byte of the latest case 2 frame; codes 1, 2 and 20 are handled without the
     * table's key ids.
     */
    public int CanKey2 = 0;
    /**
     * Rows are {incoming code, key id}, searched in order in case 2. A key id of -1 is passed on
     * as is.
     */
    public int[][] KeyCanKeyTable2 = {new int[]{1, 0}, new int[]{2, 7}, new int[]{3, 8}, new int[]{4, 55}, new int[]{5, 2}, new int[]{6, 12}, new int[]{7, 1}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{11, 24}, new int[]{12, 18}, new int[]{13, 1}, new int[]{14, 54}, new int[]{15, -1}, new int[]{16, 9}, new int[]{17, 63}, new int[]{18, 6}, new int[]{19, 25}, new int[]{20, -1}};
    /**
     * Starts false for each new instance. Case 125 sub 8 sets it, and case 48 reads it.
     */
    public boolean notifyPending = false;
    /**
     * Attached to NE_CAR_BACKCAR only for source 6095301 and detached in onRelease; it reads
     * DataMain.sCarBackcar at the moment it fires.
     */
    public Runnable syncStatusTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (DataMain.sCarBackcar == 1) {
                // Only param 166 is set here; param 167 is not touched on this branch.
                CanbusFactory.sendParam(166, 1);
            } else {
                // When sCarBackcar drops, param 167, which sendValues 99 sets, is also cleared.
                CanbusFactory.sendParam(166, 0);
                CanbusFactory.sendParam(167, 0);
            }
        }
    };
    /**
     * Attached to NE_PHONE_TALK_TIME for sources 6029765 and 6095301. The frame is 227, 121,
     * length 3, then hours, minutes and seconds.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // talkTime is in milliseconds, e.g. 3725000 gives 1 h, 2 min, 5 s. Hours are not
            // capped.
            int totalSeconds = DataBt.sTalkTime / 1000;
            // Integer division drops the sub-second part, e.g. 3725999 ms still gives 3725 s.
            ToolkitDev.writeMcu(227, 121, 3, totalSeconds / 3600, totalSeconds % 3600 / 60, totalSeconds % 60);
        }
    };
    /**
     * Attached to NE_PHONE_STATE for sources 6029765 and 6095301; writes a one-byte frame 119
     * whose value is chosen by sPhoneState.
     */
    public Runnable modeSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Only sent while currentSource is 2. phoneState 1, 6, 7 and unknown values send
            // nothing.
            if (DataMain.sAppId == 2) {
                // The values do not follow phone-state order: 0 gives 0, 2 gives 16, 3 gives 18, 4
                // gives 17 and 5 gives 19.
                switch (DataBt.sPhoneState) {
                    case 0:
                        ToolkitDev.writeMcu(227, 119, 1, 0);
                        return;
                    case 1:
                    case 6:
                    case 7:
                    default:
                        return;
                    case 2:
                        ToolkitDev.writeMcu(227, 119, 1, 16);
                        return;
                    case 3:
                        ToolkitDev.writeMcu(227, 119, 1, 18);
                        return;
                    case 4:
                        ToolkitDev.writeMcu(227, 119, 1, 17);
                        return;
                    case 5:
                        ToolkitDev.writeMcu(227, 119, 1, 19);
                        return;
                }
            }
        }
    };
    /**
     * Attached to NE_PHONE_NAME for sources 6029765 and 6095301. It sends the phone name through
     * the type 3 path of sendString, where a null name becomes an empty text.
     */
    public Runnable sourceSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CAR_0439_RZC_JiangHuai.this.sendString((byte) 3, DataBt.sPhoneName);
        }
    };
    /**
     * Last value read from DataMain.sGpsAngle by directionTask; the static getHeading and
     * setHeading read and write it.
     */
    public float heading = 0.0f;
    /**
     * Sector most recently written to the MCU. It is 255 until the first send, which is outside
     * 0–7, so any computed sector differs from it.
     */
    public int lastDirection = 255;
    /**
     * Sector computed on the latest run; 0–7 once directionTask has run.
     */
    public int currentDirection = 255;
    /**
     * Attached to NE_GPS_ANGLE for sources 6029765 and 6095301. It turns the angle into one of
     * eight sectors and writes frame 196 only when the sector changes.
     */
    public Runnable directionTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The angle is stored in the field before classification, so getHeading returns the
            // angle that the last sector came from.
            CAR_0439_RZC_JiangHuai.this.heading = DataMain.sGpsAngle;
            // Eight 45-degree sectors centred on 0, 45, …, 315. Exact boundaries such as 22.5,
            // 67.5 or 157.5 fall into the even-numbered sector. Negative values, values over 360
            // and NaN reach the final else and map to 0.
            if ((CAR_0439_RZC_JiangHuai.this.heading <= 22.5d && CAR_0439_RZC_JiangHuai.this.heading >= 0.0f) || (CAR_0439_RZC_JiangHuai.this.heading >= 337.5f && CAR_0439_RZC_JiangHuai.this.heading <= 360.0f)) {
                // e.g. 350 and 10 both give 0, and exactly 360 is included.
                CAR_0439_RZC_JiangHuai.this.currentDirection = 0;
            } else if (CAR_0439_RZC_JiangHuai.this.heading > 22.5d && CAR_0439_RZC_JiangHuai.this.heading < 67.5d) {
                // e.g. 45 gives 1, while 100 falls to the next branch and gives 2.
                CAR_0439_RZC_JiangHuai.this.currentDirection = 1;
            } else if (CAR_0439_RZC_JiangHuai.this.heading >= 67.5f && CAR_0439_RZC_JiangHuai.this.heading <= 112.5f) {
                CAR_0439_RZC_JiangHuai.this.currentDirection = 2;
            } else if (CAR_0439_RZC_JiangHuai.this.heading > 112.5f && CAR_0439_RZC_JiangHuai.this.heading < 157.5f) {
                CAR_0439_RZC_JiangHuai.this.currentDirection = 3;
            } else if (CAR_0439_RZC_JiangHuai.this.heading >= 157.5f && CAR_0439_RZC_JiangHuai.this.heading <= 202.5f) {
                CAR_0439_RZC_JiangHuai.this.currentDirection = 4;
            } else if (CAR_0439_RZC_JiangHuai.this.heading > 202.5f && CAR_0439_RZC_JiangHuai.this.heading < 247.5f) {
                CAR_0439_RZC_JiangHuai.this.currentDirection = 5;
            } else if (CAR_0439_RZC_JiangHuai.this.heading >= 247.5f && CAR_0439_RZC_JiangHuai.this.heading <= 292.5f) {
                CAR_0439_RZC_JiangHuai.this.currentDirection = 6;
            } else if (CAR_0439_RZC_JiangHuai.this.heading > 292.5f && CAR_0439_RZC_JiangHuai.this.heading < 337.5f) {
                CAR_0439_RZC_JiangHuai.this.currentDirection = 7;
            } else {
                CAR_0439_RZC_JiangHuai.this.currentDirection = 0;
            }
            // Sends only on change. lastDirection starts at 255, so the first run always sends.
            if (CAR_0439_RZC_JiangHuai.this.currentDirection != CAR_0439_RZC_JiangHuai.this.lastDirection) {
                ToolkitDev.writeMcu(227, 196, 1, CAR_0439_RZC_JiangHuai.this.currentDirection);
                // Updated only after the write, so setLastDirection with 255 forces the next run
                // to send again.
                CAR_0439_RZC_JiangHuai.this.lastDirection = CAR_0439_RZC_JiangHuai.this.currentDirection;
            }
        }
    };
    /**
     * Attached to NE_ID3_TITLE for sources 6029765 and 6095301. The title goes through the
     * non-type-3 path of sendString, which does not put the tag 2 into the frame.
     */
    public Runnable lightSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CAR_0439_RZC_JiangHuai.this.sendString((byte) 2, DataMain.sId3Title);
        }
    };

    /**
     * Queued with addToQueueJ for sources 6029765, 6095301, 11338167 and 11403703, and removed in
     * onRelease. Each run builds one 11-entry frame from the current app id, radio, play time and
     * mute state.
     */
    public Runnable statusSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {

            // Java zero-fills the array, so any byte that a branch below does not set goes out as
            // 0.
            int[] b = new int[11];
            b[0] = 0xE3;
            b[1] = 0x75;
            // The length byte 8 counts b[3]..b[10].
            b[2] = 0x08;
            // With reporting off or blocked, the source byte stays 0 and bytes 4–9 stay zero; the
            // mute byte is still filled in.
            if (DataMain.sAccOn != 1 || DataMain.lockFlag != 0) {
                b[3] = 0x0;
            } else {
                // sAppId values other than 1, 2, 3, 5, 8, 9 and 10 match no case and leave b[3] at
                // 0, the same as the blocked case.
                switch (DataMain.sAppId) {
                    case 1:
                        b[3] = 0x01;
                        // Bands 0–2 (after subtracting 65536) send frequency/10 with type 1. Any
                        // other band sends the raw frequency with type 3.
                        switch (DataRadio.sBand - 65536) {
                            case 0:
                            case 1:
                            case 2:
                                b[4] = 0x01;
                                // Big-endian split, e.g. frequency 9810 gives 981, which goes out
                                // as bytes 0x03, 0xD5.
                                int minutes = DataRadio.sFreq / 10;
                                b[5] = (minutes >> 8) & 0xFF;
                                b[6] = minutes & 0xFF;
                                // sChannel is copied as is into byte 7 in both band branches.
                                b[7] = DataRadio.sChannel;
                                break;
                            default:
                                b[4] = 0x03;
                                // e.g. frequency 1000 goes out as 0x03, 0xE8, with no division.
                                b[5] = (DataRadio.sFreq >> 8) & 0xFF;
                                b[6] = DataRadio.sFreq & 0xFF;
                                b[7] = DataRadio.sChannel;
                                break;
                        }
                        break;
                    case 2:
                        // For app ids 2, 3, 5 and 9 only the source byte is set, so bytes 4–9 stay
                        // 0.
                        b[3] = 0x06;
                        break;
                    case 3:
                        b[3] = 0x04;
                        break;
                    case 5:
                        b[3] = 0x05;
                        break;
                    // App ids 8 and 10 share source byte 0x04 with app id 3, but they also fill
                    // the play-time bytes.
                    case 8:
                    case 10:
                        b[3] = 0x04;
                        // Play time is sent as minutes within the hour and seconds, e.g. 3725 s
                        // gives 2 and 5; hours are dropped.
                        b[8] = (byte) ((DataMain.sPlayTime / 60) % 60);
                        b[9] = (byte) (DataMain.sPlayTime % 60);
                        break;
                    case 9:
                        b[3] = 0x03;
                        break;
                }
            }
            // 0x02 when muted or at volume 0, otherwise 0x01.
            if (DataSound.sMuteSrc != 1 && DataSound.sVolSrc != 0) {
                b[10] = 0x01;
            } else {
                b[10] = 0x02;
            }
            // The whole array is passed, so the frame is always 11 entries long whatever the
            // source.
            ToolkitDev.writeMcu(b);
        }
    };

    /**
     * Static wrapper that forwards to the given instance's sendString; the tag selects the frame
     * layout there.
     */
    public static void sendTextFrame(CAR_0439_RZC_JiangHuai input, byte tag, String data)
    {
        input.sendString(tag, data);
    }

    /**
     * Static accessors for the direction fields of the given instance; each setter returns the
     * value it assigned.
     */
    public static float getHeading(CAR_0439_RZC_JiangHuai controller) {
        return controller.heading;
    }

    public static float setHeading(CAR_0439_RZC_JiangHuai controller, float value) {
        return controller.heading = value;
    }

    public static int getCurrentDirection(CAR_0439_RZC_JiangHuai controller) {
        return controller.currentDirection;
    }

    public static int setCurrentDirection(CAR_0439_RZC_JiangHuai controller, int value) {
        return controller.currentDirection = value;
    }

    public static int getLastDirection(CAR_0439_RZC_JiangHuai controller) {
        return controller.lastDirection;
    }

    /**
     * Setting lastDirection to 255, or to any value other than the next computed sector, makes the
     * next directionTask run send.
     */
    public static int setLastDirection(CAR_0439_RZC_JiangHuai controller, int value) {
        return controller.lastDirection = value;
    }

    /**
     * Queued with addToQueueJ for every source in onInit and removed in onRelease. It sends the
     * date and time, then an extra frame for two sources.
     */
    public Runnable clockSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // A Time built with the current timezone and then setToNow holds local wall-clock
            // time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Only the low 8 bits of the year go out. Its low 4 bits are also packed under the
            // month, e.g. month 3 with year low nibble 0x8 gives 0x38.
            int year = ((byte) time.year) & 255;
            // Time.month counts from 0, so adding 1 gives 1–12. It is shifted into the high nibble
            // below, e.g. month 12 becomes 0xC0 before the year nibble is added.
            byte month = (byte) (time.month + 1);
            // The byte casts keep the values unchanged, since day is 1–31, hour 0–23 and minute
            // 0–59.
            int day = (byte) time.monthDay;
            int hour = (byte) time.hour;
            int minute = (byte) time.minute;
            // -126 is 0x82 as a byte. Payload: year, month/year-nibble, day, hour, minute, 0.
            ToolkitDev.writeMcu(227, -126, 6, year, (month << 4) | (year & 15), day, hour, minute, 0);
            // Only these two sources get the extra 0xEE frame (-18), with 2 and 1 respectively.
            switch (CanBusState.lastSource) {
                case 11338167:
                    ToolkitDev.writeMcu(227, -18, 2, 83, 2);
                    return;
                case 11403703:
                    ToolkitDev.writeMcu(227, -18, 2, 83, 1);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * The preferences name is this class's simple name, so renaming the class would point the
     * store at a different name and lose the saved modes.
     */
    public CAR_0439_RZC_JiangHuai() {
        // The store keys used here are 1 for the input mode, 11 for the active mode, 2/4/6/8 for
        // mode one, and 3/5/7/9/10 for mode two.
        this.settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    /**
     * Reads the stored modes for three sources, fills settings with defaults and source-specific
     * overrides, then registers tasks and listeners by source; onRelease undoes the registrations.
     */
    @Override
    public void onInit() {
        // The store is registered and read only for these sources. Elsewhere the static mode
        // fields keep their declared defaults.
        switch (CanBusState.lastSource) {
            case 2621879:
            case 11338167:
            case 11403703:
                this.settingsStore.addTick();
                // Runs before setActiveMode. It also publishes param 125 and writes frame 133 to
                // the MCU, so both go out at every init for these sources.
                setInputMode(this.settingsStore.get(1, 0));
                // The default of 1 matches the declared value of activeMode.
                setActiveMode(this.settingsStore.get(11, 1));
                // setActiveMode has already run with the stored mode, so only the matching apply
                // call sends and persists. The other one just publishes its params.
                applyModeOne(this.settingsStore.get(2, 1), this.settingsStore.get(4, 0), this.settingsStore.get(6, 0), this.settingsStore.get(8, 0));
                applyModeTwo(this.settingsStore.get(3, 1), this.settingsStore.get(5, 0), this.settingsStore.get(7, 0), this.settingsStore.get(9, 0), this.settingsStore.get(10, 0));
                break;
        }

        // These defaults are set after the store reads and before the source checks below, which
        // overwrite packageNames, mode4 and hideFlag for their sources.
        this.settings.packageNames = new String[] {"com.valdetra.canbus"};
        this.settings.mode1 = 1;
        this.settings.mode2 = 1;
        this.settings.mode3 = 1;
        this.settings.startupMode = 0;
        this.settings.hideFlag = 0;

        // Source 2163143 ends up with no package names.
        if (CanBusState.lastSource == 2163143) {
            this.settings.packageNames = null;
        }

        // Attaches the shared ControlHub start task to the ACC-on notifier for every source.
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
        // The clock frame is queued for every source, unlike the status frame.
        CanbusFactory.addToQueueJ(this.clockSyncTask);

        // Both of these sources get the status frame plus the Bluetooth, text and compass
        // listeners. 6095301 also gets the NE_CAR_BACKCAR listener below.
        switch (CanBusState.lastSource) {
            case 6029765:
            case 6095301:
                CanbusFactory.addToQueueJ(this.statusSyncTask);
                EventMain.NE_ID3_TITLE.addNotify(this.lightSyncTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.modeSyncTask, 1);
                EventBt.NE_PHONE_NAME.addNotify(this.sourceSyncTask, 1);
                EventBt.NE_PHONE_TALK_TIME.addNotify(this.timeSyncTask, 1);
                EventUtil.NE_GPS_ANGLE.addNotify(this.directionTask, 1);
                break;
            case 11338167:
            case 11403703:
                CanbusFactory.addToQueueJ(this.statusSyncTask);
                break;
        }

        // mode4 is assigned only for this source; elsewhere the settings object keeps whatever
        // mode4 it already held.
        if (CanBusState.lastSource == 6095301) {
            this.settings.mode4 = 2;
            EventMain.NE_CAR_BACKCAR.addNotify(this.syncStatusTask, 1);
        }

        // hideFlag is set to 1 for this source only, overriding the default 0 above.
        if (CanBusState.lastSource == 8389063) {
            this.settings.hideFlag = 1;
        }
        // Command ids offered in settings; onSwitchCommand acts only on the ids that have a case
        // there.
        this.settings.commands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    /**
     * param[0] is the command id and param[1] its value. Every handled id writes one 0xEE frame
     * with 125 as the first payload byte, and the next byte selects the item.
     */
    @Override
    public void onSwitchCommand(int[] param) {
        if (param != null) {
            // At least an id and a value are needed; shorter input is ignored.
            if (param.length >= 2) {
                // Ids without a case fall out of the switch and send nothing.
                switch (param[0]) {
                    case 33:
                        if (param[1] != 0) {
                            // -18 is 0xEE as a byte. The length byte 3 counts 125, the sub-id and
                            // the value.
                            ToolkitDev.writeMcu(227, -18, 3, 125, 64, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 64, 0);
                            break;
                        }
                    // Ids 34–37 follow the same on/off pattern as 33, with item bytes 65, 75, 71
                    // and 72: any nonzero value sends 1 and zero sends 0.
                    case 34:
                        if (param[1] != 0) {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 65, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 65, 0);
                            break;
                        }
                    case 35:
                        if (param[1] != 0) {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 75, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 75, 0);
                            break;
                        }
                    case 36:
                        if (param[1] != 0) {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 71, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 71, 0);
                            break;
                        }
                    case 37:
                        if (param[1] != 0) {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 72, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 72,0);
                            break;
                        }
                    case 38:
                        // Inverted: 1 sends 0 and 0 sends 1; any other value sends nothing.
                        if (param[1] == 1) {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 66, 0);
                            break;
                        } else if (param[1] == 0) {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 66, 1);
                            break;
                        }
                        break;
                    case 39:
                        // Only -1 sends 0x80; every other value sends 0x81.
                        if (param[1] == -1) {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 68, 128);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 3, 125, 68, 129);
                            break;
                        }
                    case 41:
                        // Byte 0 or 1 after sub-id 69 selects the target. Nonzero sends 0x80, zero
                        // sends 0x81.
                        if (param[1] != 0) {
                            // e.g. a value of 5 sends 0x80, the same as 1.
                            ToolkitDev.writeMcu(227, -18, 4, 125, 69, 0, 0x80);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 4, 125, 69, 0, 0x81);
                            break;
                        }
                    // Same frame as case 41, with target byte 1.
                    case 42:
                        if (param[1] != 0) {
                            ToolkitDev.writeMcu(227, -18, 4, 125, 69, 1, 0x80);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -18, 4, 125, 69, 1, 0x81);
                            break;
                        }
                    case 55:
                            // Same frame as case 41, but with the value passed through unchanged.
                            ToolkitDev.writeMcu(227, -18, 4, 125, 69, 0, param[1]);
                            break;

                    // Same as case 55, with target byte 1.
                    case 56:
                            ToolkitDev.writeMcu(227, -18, 4, 125, 69, 1, param[1]);
                            break;
                    case 68:
                            // Values 1–12 each map to a fixed frame; other values send nothing.
                            if (param[1] == 1) {
                                // Odd values 1, 3, 5 and 7 send 0x01 and even values 2, 4, 6 and 8
                                // send 0x0b; the byte before them is 2, 0, 3 and 1 for each pair.
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 2, 0x01);
                            } else if (param[1] == 2) {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 2, 0x0b);
                            } else if (param[1] == 3) {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 0, 0x01);
                            } else if (param[1] == 4) {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 0, 0x0b);
                            } else if (param[1] == 5) {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 3, 0x01);
                            } else if (param[1] == 6) {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 3, 0x0b);
                            } else if (param[1] == 7) {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 1, 0x01);
                            } else if (param[1] == 8) {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 1, 0x0b);
                            } else if (param[1] == 0x09)
                            {
                                // Values 9 and 10 switch to a three-byte payload under item 1,
                                // sending 0 and 1.
                                ToolkitDev.writeMcu(227, -18, 3, 125, 1, 0x0);
                            } else if (param[1] == 10)
                            {
                                ToolkitDev.writeMcu(227, -18, 3, 125, 1, 0x1);
                            } else if (param[1] == 0x0B)
                            {
                                // Values 11 and 12 use selector byte 0x10 with the same 0x01 and
                                // 0x0b values.
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 0x10, 0x01);
                            } else if (param[1] == 0x0C)
                            {
                                ToolkitDev.writeMcu(227, -18, 4, 125, 2, 0x10, 0x0b);
                            }
                            break;

                }
            }
        }
    }

    /**
     * Detaches every task and listener that onInit can add, whatever the source, and also removes
     * ControlHub's repeatTask from CanbusKeys.
     */
    @Override
    public void onRelease()
    {
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        CanbusFactory.removeFromQueueJ(this.clockSyncTask);
        CanbusFactory.removeFromQueueJ(this.statusSyncTask);
        ControlHub.CanbusKeys.removeTask(ControlHub.CommandPackets.repeatTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.lightSyncTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionTask);
        EventBt.NE_PHONE_NAME.removeNotify(this.sourceSyncTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.modeSyncTask);
        EventBt.NE_PHONE_TALK_TIME.removeNotify(this.timeSyncTask);
        EventMain.NE_CAR_BACKCAR.removeNotify(this.syncStatusTask);
    }


    /**
     * data[off] is the frame id, and data[off + 1] is read as a length only in case 57; the
     * payload starts at off + 2. Apart from case 127, the cases read fixed offsets and do not
     * consult len.
     */
    @Override
    public void parseFrame(final byte[] data, final int off, final int len) {
        // Frame ids are signed bytes, and every case value is 127 or lower, so ids 128–255 read as
        // negative and land in default.
        switch (data[off]) {
            case 2: {
                // key press/release, looked up in KeyCanKeyTable2
                byte keyCode = data[off + 2];
                byte keyState = data[off + 3];
                // Masked to 0–255 before the table lookup.
                this.CanKey2 = keyCode & 0xFF;
                int index = 0;
                // Linear search for the first row whose first column equals the code. If nothing
                // matches, index ends at KeyCanKeyTable2.length, which the press branch below checks
                // for.
                while (index < this.KeyCanKeyTable2.length) {
                    if (this.CanKey2 == this.KeyCanKeyTable2[index][0]) {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = index;
                        }
                        break;
                    }
                    ++index;
                }

                // Every branch of this switch returns, so control never falls through into case
                // 17.
                switch (this.CanKey2) {
                    // Code 1 sends key 7 directly instead of the table's key id; the lookup above
                    // still records its row in TemCanKey2.
                    case 1:
                        // keyState is a repeat count here. The press is sent that many times, then
                        // one release, e.g. 3 gives three presses and one release; 0 gives only
                        // the release.
                        for (int n = 0; n < (keyState & 0xFF); n++) {
                            ControlHub.CanbusKeys.setKeyState(7, 0);
                        }
                        ControlHub.CanbusKeys.setKeyState(7, 1);
                        return;
                    // Code 2 does the same with key 8.
                    case 2:
                        for (int n = 0; n < (keyState & 0xFF); n++) {
                            ControlHub.CanbusKeys.setKeyState(8, 0);
                        }
                        ControlHub.CanbusKeys.setKeyState(8, 1);
                        return;
                    // Code 20 acts only on a press: it opens the app package named here when that
                    // package is not already on top. The table's -1 for code 20 is never sent.
                    case 20:
                        if ((keyState & 0xFF) == 1 && !JumpPage.isAppTop("com.valdetra.carlink")) {
                            JumpPage.activityByPackageName("com.valdetra.carlink");
                        }
                        return;
                    default:
                        // Codes 3–19 and unmatched codes come here.
                        int state = keyState & 0xFF;
                        // The press sends the mapped key with 0 at once. The release uses
                        // TemCanKey2 rather than the current code, then resets it to 255 so a
                        // second release sends nothing.
                        if (state == 1) {
                            // Unmatched codes leave index at the table length, so a press of an
                            // unknown code sends nothing.
                            if (index < this.KeyCanKeyTable2.length) {
                                ControlHub.CanbusKeys.setKeyState(this.KeyCanKeyTable2[index][1], 0);
                            }
                            return;
                        }
                        if (state == 0) {
                            // e.g. a press of code 12 stores row 11 and sends key 18 with 0; the
                            // matching release sends key 18 with 1 and clears TemCanKey2.
                            if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                                ControlHub.CanbusKeys.setKeyState(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                            }
                            this.TemCanKey2 = 255;
                        }
                        return;
                }
            }
            // Byte 2 holds single-bit flags and one two-bit field, byte 3 the airMode nibble, byte
            // 4 the fan level and bytes 5 and 6 the two temperatures; byte 7 goes to
            // TypeTemperture, and byte 8 is split into nibbles.
            case 17: {
                int flags = data[off + 2] & 0xFF;
                int airMode = data[off + 3] & 0xFF;
                int fanLevel = data[off + 4] & 0xFF;
                int leftTemp = data[off + 5] & 0xFF;
                int rightTemp = data[off + 6] & 0xFF;
                CanbusFactory.sendParam(53, flags >> 7 & 1);
                CanbusFactory.sendParam(11, flags >> 6 & 1);
                // Bits 4–5 form one two-bit value, e.g. flags 0x30 gives 3; bit 0 is not read.
                CanbusFactory.sendParam(12, flags >> 4 & 3);
                CanbusFactory.sendParam(13, flags >> 3 & 1);
                CanbusFactory.sendParam(14, flags >> 2 & 1);
                CanbusFactory.sendParam(16, flags >> 1 & 1);
                int blowMode = airMode & 15;
                int blowFoot;
                int blowBody;
                int blowWindow;
                // Low nibble 1–5 selects a foot/body/window combination. Any other value clears
                // all three, while param 77 still receives the raw nibble.
                switch (blowMode) {
                    // e.g. airMode 0x24 gives nibble 4, so params 20 and 18 get 1, param 19 gets 0
                    // and param 77 gets 4.
                    case 1:
                        blowFoot = 0;
                        blowWindow = 0;
                        blowBody = 1;
                        break;
                    case 2:
                        blowWindow = 0;
                        blowFoot = 1;
                        blowBody = 1;
                        break;
                    case 3:
                        blowBody = 0;
                        blowWindow = 0;
                        blowFoot = 1;
                        break;
                    case 4:
                        blowBody = 0;
                        blowFoot = 1;
                        blowWindow = 1;
                        break;
                    case 5:
                        blowFoot = 0;
                        blowBody = 0;
                        blowWindow = 1;
                        break;
                    default:
                        blowFoot = 0;
                        blowBody = 0;
                        blowWindow = 0;
                        break;
                }
                CanbusFactory.sendParam(20, blowFoot);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(18, blowWindow);
                CanbusFactory.sendParam(77, blowMode);
                // Only the low nibble of byte 4 is sent, e.g. 0x17 gives 7.
                CanbusFactory.sendParam(21, fanLevel & 15);

                //----- TEMP -------
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // When the reverse-temperature property is true, the bytes are read again in
                    // swapped order, so param 27 takes byte 6 and param 28 takes byte 5.
                    leftTemp = data[off + 6] & 255;
                    rightTemp = data[off + 5] & 255;
                }

                // For all other sources: 0 sends -2, 30 sends -3, 1–29 pass through, and anything
                // else sends -1.
                if (CanBusState.lastSource != 10879428 && CanBusState.lastSource != 10944964) {
                    // e.g. 22 sends 22, while 31 or 255 send -1.
                    if (leftTemp != 0) {
                        if (leftTemp != 30) {
                            if (leftTemp > 0 && leftTemp < 30) {
                                CanbusFactory.sendParam(27, leftTemp & 255);
                            } else {
                                CanbusFactory.sendParam(27, -1);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }

                    if (rightTemp != 0) {
                        if (rightTemp != 30) {
                            if (rightTemp > 0 && rightTemp < 30) {
                                CanbusFactory.sendParam(28, rightTemp & 255);
                            } else {
                                CanbusFactory.sendParam(28, -1);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                } else {
                    // For these two sources the range is 128–160: 128 sends -2, 160 sends -3,
                    // 129–159 pass through unrebased, and anything else sends -1.
                    if (leftTemp != 128) {
                        if (leftTemp != 160) {
                            if (leftTemp > 128 && leftTemp < 160) {
                                // e.g. 140 goes out as 140, and 161 goes out as -1.
                                CanbusFactory.sendParam(27, leftTemp & 255);
                            } else {
                                CanbusFactory.sendParam(27, -1);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }

                    if (rightTemp != 128) {
                        if (rightTemp != 160) {
                            if (rightTemp > 128 && rightTemp < 160) {
                                CanbusFactory.sendParam(28, rightTemp & 255);
                            } else {
                                CanbusFactory.sendParam(28, -1);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                }

                // High nibble of byte 8 goes to 29, low nibble to 30. Byte 7 is handed on whole.
                CanbusFactory.sendParamArray(29, new int[]{data[off + 8] >> 4 & 15});
                // Masking after the signed shift still yields the nibble: byte 0xA5 is -91, -91 >>
                // 4 is -6 and -6 & 15 is 10 for param 29, while this line sends 5.
                CanbusFactory.sendParam(30, data[off + 8] >> 0 & 15);
                // The raw signed byte is handed over unmasked.
                TypeTemperture.temperture5(data[off + 7]);
                break;
            }
            // Bits 2–7 of byte 2 each go to one param; bits 0 and 1 are not read.
            case 40: {
                int doorBits = data[off + 2] & 0xFF;
                if (CanBusState.reverseFlag == 0) {
                    // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 0x1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 0x1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 0x1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 0x1);
                }

                // e.g. byte 0x14 sets params 3 and 0 to 1 and sends 0 for params 4 and 5.
                CanbusFactory.sendParam(3, (doorBits >> 4) & 0x1);
                CanbusFactory.sendParam(4, (doorBits >> 5) & 0x1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 0x1);
                CanbusFactory.sendParam(0, (doorBits >> 2) & 0x1);

                int source = CanBusState.lastSource;
                // Only these sources take bit 5 of byte 3 as the car reverse flag (carBackcar).
                if (source == 6029765 || source == 6095301) {
                    // The shift works on the signed byte, but the mask keeps only bit 5, e.g. 0xE0
                    // gives 1.
                    if (((data[off + 3] >> 5 & 0x1) == 1)) {
                        HandlerMain.carBackcar(1);
                    } else {
                        HandlerMain.carBackcar(0);
                    }
                }
                break;
            }
            case 48:
                // A 125/8 frame sets notifyPending, and nothing in this class clears it. After the
                // first such frame, these unsigned steering frames are ignored for the life of
                // this instance.
                if (!this.notifyPending) {
                    // Byte 3 is passed before byte 2, together with false and 12000.
                    CanbusFactory.sendSteerAngleMagnitude15(data[off + 3], data[off + 2], false, 12000);
                }
                break;
            // The top two bits of byte 2 go to param 144, and bits 7, 6 and 5 of byte 3 go to
            // params 145–147; param 145 is sent as a one-element array.
            case 64:
                // e.g. byte 0xC0 is -64; the shift gives -1 and the mask gives 3.
                CanbusFactory.sendParam(144, data[off + 2] >> 6 & 3);
                CanbusFactory.sendParamArray(145, new int[]{data[off + 3] >> 7 & 1});
                CanbusFactory.sendParam(146, data[off + 3] >> 6 & 1);
                CanbusFactory.sendParam(147, data[off + 3] >> 5 & 1);
                break;
            // Bits 6 and 4 of byte 2 go to params 156 and 157, bytes 3–11 go whole to params
            // 158–163 and 168–170, and byte 12 is split into nibbles for params 171 and 180.
            case 96:
                CanbusFactory.sendParamArray(156, new int[]{data[off + 2] >> 6 & 1});
                CanbusFactory.sendParam(157, data[off + 2] >> 4 & 1);
                CanbusFactory.sendParam(158, data[off + 3] & 0xFF);
                CanbusFactory.sendParam(159, data[off + 4] & 0xFF);
                CanbusFactory.sendParam(160, data[off + 5] & 0xFF);
                CanbusFactory.sendParam(161, data[off + 6] & 0xFF);
                CanbusFactory.sendParam(162, data[off + 7] & 0xFF);
                CanbusFactory.sendParam(163, data[off + 8] & 0xFF);
                CanbusFactory.sendParam(168, data[off + 9] & 0xFF);
                CanbusFactory.sendParam(169, data[off + 10] & 0xFF);
                CanbusFactory.sendParam(170, data[off + 11] & 0xFF);
                CanbusFactory.sendParamArray(171, new int[]{data[off + 12] >> 4 & 0xF});
                CanbusFactory.sendParam(180, data[off + 12] >> 0 & 0xF);
                break;
            // Bytes 2–9 go unsigned, one to one, to params 172–179.
            case 100:
                CanbusFactory.sendParam(172, data[off + 2] & 0xFF);
                CanbusFactory.sendParam(173, data[off + 3] & 0xFF);
                CanbusFactory.sendParam(174, data[off + 4] & 0xFF);
                CanbusFactory.sendParam(175, data[off + 5] & 0xFF);
                CanbusFactory.sendParam(176, data[off + 6] & 0xFF);
                CanbusFactory.sendParam(177, data[off + 7] & 0xFF);
                CanbusFactory.sendParam(178, data[off + 8] & 0xFF);
                CanbusFactory.sendParam(179, data[off + 9] & 0xFF);
                break;
            // Same lookup as case 2 but against KeyCanKeyTable, with codes 9 and 10 handled before
            // the generic press and release.
            case 33: {
                // key press/release, looked up in KeyCanKeyTable
                byte keyCode = data[off + 2];
                byte keyState = data[off + 3];
                // Masked to 0–255 so that codes 128–142 in the table can match.
                this.CanKey = keyCode & 0xFF;
                int index = 0;
                while (index < this.KeyCanKeyTable.length) {
                    if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = index;
                        }
                        break;
                    }
                    ++index;
                }

                // Code 9 sends a full press/release pair on press only. Which key it sends depends
                // on phoneState being 4; the release frame is ignored.
                if (this.CanKey == 9) {
                    if ((keyState & 0xFF) == 1) {
                        if (DataBt.sPhoneState != 4) {
                            ControlHub.CanbusKeys.setKeyState(13, 0);
                            ControlHub.CanbusKeys.setKeyState(13, 1);
                        } else {
                            ControlHub.CanbusKeys.setKeyState(18, 0);
                            ControlHub.CanbusKeys.setKeyState(18, 1);
                        }
                    }
                    break;
                }
                // Code 10 likewise sends a full pair on press, choosing key 26 while phoneState is
                // 3, 4 or 5, and key 12 otherwise.
                if (this.CanKey == 10) {
                    if ((keyState & 0xFF) == 1) {
                        // e.g. phoneState 4 sends key 26, and phoneState 0 sends key 12.
                        int phoneState = DataBt.sPhoneState;
                        if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                            ControlHub.CanbusKeys.setKeyState(12, 0);
                            ControlHub.CanbusKeys.setKeyState(12, 1);
                        } else {
                            ControlHub.CanbusKeys.setKeyState(26, 0);
                            ControlHub.CanbusKeys.setKeyState(26, 1);
                        }
                    }
                    break;
                }
                // e.g. a press of code 134 stores row 15 and sends key 1 with 0; its release sends
                // key 1 with 1.
                int state = keyState & 0xFF;
                // Same press/release scheme as the KeyCanKeyTable2 lookup in case 2, using
                // TemCanKey.
                if (state == 1) {
                    if (index < this.KeyCanKeyTable.length) {
                        ControlHub.CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 0);
                    }
                    break;
                }
                if (state == 0) {
                    if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        ControlHub.CanbusKeys.setKeyState(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    }
                    this.TemCanKey = 255;
                }
                break;
            }
            // Bytes 2–5 each go through CarGetRadarDistance2 and then, in order, to radarRl,
            // radarRml, radarRmr and radarRr.
            case 34:
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance2(data[off + 2]));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance2(data[off + 3]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance2(data[off + 4]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance2(data[off + 5]));
                break;
            // Same layout, feeding radarFl, radarFml, radarFmr and radarFr.
            case 35:
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance2(data[off + 2]));
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance2(data[off + 3]));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance2(data[off + 4]));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance2(data[off + 5]));
                break;
            // Bytes 2–5 feed params 102–105 and bytes 6–9 feed params 98–101; a byte of 255 is
            // skipped on its own, so no call is made for it.
            case 56:
                // 255 marks a value that is not present
                if ((data[off + 2] & 0xFF) != 255) {
                    CanbusFactory.sendParam(102, data[off + 2] & 0xFF);
                }
                if ((data[off + 3] & 0xFF) != 255) {
                    CanbusFactory.sendParam(103, data[off + 3] & 0xFF);
                }
                if ((data[off + 4] & 0xFF) != 255) {
                    CanbusFactory.sendParam(104, data[off + 4] & 0xFF);
                }
                if ((data[off + 5] & 0xFF) != 255) {
                    CanbusFactory.sendParam(105, data[off + 5] & 0xFF);
                }
                if ((data[off + 6] & 0xFF) != 255) {
                    CanbusFactory.sendParam(98, data[off + 6] & 0xFF);
                }
                if ((data[off + 7] & 0xFF) != 255) {
                    CanbusFactory.sendParam(99, data[off + 7] & 0xFF);
                }
                if ((data[off + 8] & 0xFF) != 255) {
                    CanbusFactory.sendParam(100, data[off + 8] & 0xFF);
                }
                if ((data[off + 9] & 0xFF) != 255) {
                    CanbusFactory.sendParam(101, data[off + 9] & 0xFF);
                }
                break;
            case 57: {
                int source = CanBusState.lastSource;
                // All other sources read the four values from bytes 2–5.
                if (source != 6029765 && source != 6095301 && source != 8454599) {
                    CanbusFactory.sendParam(106, data[off + 2] & 0xFF);
                    CanbusFactory.sendParam(107, data[off + 3] & 0xFF);
                    CanbusFactory.sendParam(108, data[off + 4] & 0xFF);
                    CanbusFactory.sendParam(109, data[off + 5] & 0xFF);
                    break;
                }
                // These three sources carry the values in bytes 6–9. They are read only when the
                // byte after the id is at least 8; otherwise nothing is sent.
                if (data[off + 1] >= 8) {
                    // data[off + 1] is signed, so values 128–255 read as negative and fail the
                    // check above.
                    CanbusFactory.sendParam(106, data[off + 6] & 0xFF);
                    CanbusFactory.sendParam(107, data[off + 7] & 0xFF);
                    CanbusFactory.sendParam(108, data[off + 8] & 0xFF);
                    CanbusFactory.sendParam(109, data[off + 9] & 0xFF);
                }
                break;
            }
            case 58: {
                // Items 1–18 map to fixed params; any other item is ignored.
                int item = data[off + 2] & 0xFF;
                int value = data[off + 3] & 0xFF;
                switch (item) {
                    case 1:
                        // Items 1 and 2 go to params 110 and 111, items 3–10 to params 136–143 and
                        // items 11–18 to params 148–155; the value byte is sent unsigned.
                        CanbusFactory.sendParam(110, value);
                        break;
                    case 2:
                        CanbusFactory.sendParam(111, value);
                        break;
                    case 3:
                        CanbusFactory.sendParam(136, value);
                        break;
                    case 4:
                        CanbusFactory.sendParam(137, value);
                        break;
                    case 5:
                        CanbusFactory.sendParam(138, value);
                        break;
                    case 6:
                        CanbusFactory.sendParam(139, value);
                        break;
                    case 7:
                        CanbusFactory.sendParam(140, value);
                        break;
                    case 8:
                        CanbusFactory.sendParam(141, value);
                        break;
                    case 9:
                        CanbusFactory.sendParam(142, value);
                        break;
                    case 10:
                        CanbusFactory.sendParam(143, value);
                        break;
                    case 11:
                        CanbusFactory.sendParam(148, value);
                        break;
                    case 12:
                        CanbusFactory.sendParam(149, value);
                        break;
                    case 13:
                        CanbusFactory.sendParam(150, value);
                        break;
                    case 14:
                        CanbusFactory.sendParam(151, value);
                        break;
                    case 15:
                        CanbusFactory.sendParam(152, value);
                        break;
                    case 16:
                        CanbusFactory.sendParam(153, value);
                        break;
                    case 17:
                        CanbusFactory.sendParam(154, value);
                        break;
                    case 18:
                        CanbusFactory.sendParam(155, value);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Byte 2 feeds several outputs: bits 4–5 go raw to param 164 and mapped to param 1013,
            // bits 0–3 go to param 165, and bit 6 goes to setArmBackCar.
            case 59: {
                // e.g. byte 0x5A gives 1 for params 164 and 1013, 10 for param 165 and 1 for
                // setArmBackCar.
                CanbusFactory.sendParamArray(164, new int[]{data[off + 2] >> 4 & 3});
                CanbusFactory.sendParam(165, data[off + 2] >> 0 & 0xF);
                // Bits 4–5 map to param 1013: 1 gives 1, 2 gives 0, and 0 or 3 give 2.
                int level = data[off + 2] >> 4 & 3;
                if (level == 1) {
                    CanbusFactory.sendParam(1013, 1);
                } else if (level == 2) {
                    CanbusFactory.sendParam(1013, 0);
                } else {
                    CanbusFactory.sendParam(1013, 2);
                }
                // backCar is always 0 or 1, so one of the two calls always runs.
                int backCar = (data[off + 2] & 0xFF) >> 6 & 1;
                // Bit 7 is masked off before the shift, so a set bit 7 does not affect the result.
                if (backCar == 1) {
                    CanbusFactory.setArmBackCar(1);
                    break;
                }
                if (backCar == 0) {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            }
            // Bytes 2 and 3 go unsigned to params 112 and 113.
            case 60:
                CanbusFactory.sendParam(112, data[off + 2] & 0xFF);
                CanbusFactory.sendParam(113, data[off + 3] & 0xFF);
                break;
            // Byte 2 goes to param 114; param 115 is sent as a one-element array.
            case 61:
                CanbusFactory.sendParam(114, data[off + 2] & 0xFF);
                // Big-endian from bytes 3 (high) and 4 (low), e.g. 0x01, 0x2C gives 300.
                CanbusFactory.sendParamArray(115, new int[]{((data[off + 4] & 0xFF) | (data[off + 3] << 8 & 0xFF00)) & 0xFFFF});
                break;
            // Bytes 7–13 go unsigned to params 118–124.
            case 62:
                // 24-bit big-endian from bytes 2–4, e.g. 0x01, 0x00, 0x00 gives 65536. Bytes 5–6
                // form a 16-bit value the same way.
                CanbusFactory.sendParam(116,
                        (data[off + 2] << 16 & 0xFF0000 | data[off + 3] << 8 & 0xFF00
                        | data[off + 4] & 0xFF) & 0xFFFFFF);
                // e.g. 0x12, 0x34 gives 4660 for param 117.
                CanbusFactory.sendParam(117, (data[off + 5] << 8 & 0xFF00 | data[off + 6] & 0xFF) & 0xFFFF);
                CanbusFactory.sendParam(118, data[off + 7] & 0xFF);
                CanbusFactory.sendParam(119, data[off + 8] & 0xFF);
                CanbusFactory.sendParam(120, data[off + 9] & 0xFF);
                CanbusFactory.sendParam(121, data[off + 10] & 0xFF);
                CanbusFactory.sendParam(122, data[off + 11] & 0xFF);
                CanbusFactory.sendParam(123, data[off + 12] & 0xFF);
                CanbusFactory.sendParam(124, data[off + 13] & 0xFF);
                break;
            // Byte 2 selects a sub-frame. Subs 1, 3, 6, 8 and 10 are handled, and all others are
            // ignored.
            case 125: {
                int sub = data[off + 2] & 0xFF;
                switch (sub) {
                    case 1:
                        if (CanBusState.lastSource != 2163143) {
                            // persist.fyt.leftrightlighttype picks which of the two handlers
                            // receives bits 3 and 4. Source 2163143 skips this.
                            if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                                // Both handlers receive bit 3 and bit 4 of byte 3, plus a third
                                // argument of 0.
                                ControlHub.CommandPackets.updateLightTimers(((data[off + 3] >> 3) & 0x1), ((data[off + 3] >> 4) & 0x1), 0);
                            } else {
                                ControlHub.CommandPackets.applyLightStates(((data[off + 3] >> 3) & 0x1), ((data[off + 3] >> 4) & 0x1), 0);
                            }
                        }
                        break;
                    case 3: {
                        // Little-endian: byte 3 is the low byte and byte 4 the high byte. The
                        // division by 100 truncates, e.g. 0x10, 0x27 gives 10000, then 100.
                        int m3fS = ((data[off + 3] & 0xFF) | ((data[off + 4] << 8) & 0xFF00));
                        m3fS /= 100;
                        // The same truncated value goes to param 1031 and to the widget slots as
                        // update 1049 with {1, value}.
                        CanbusFactory.sendParam(1031, m3fS);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, m3fS}, null, null);
                        break;
                    }
                    // Only source 2163143 reacts. When isCamera360Enabled is true the value
                    // toggles module option 131072; otherwise it drives setArmBackCar.
                    case 6:
                        if (CanBusState.lastSource == 2163143) {
                            if (CanbusFactory.isCamera360Enabled()) {
                                // The byte is signed and shifted right by one. Only raw values 2
                                // and 3 compare equal to 1, so any higher bit set reads as off.
                                if (data[off + 3] >> 1 == 1) {
                                    ModuleMain.getInstance().turnOptions(131072, true);
                                } else {
                                    ModuleMain.getInstance().turnOptions(131072, false);
                                }
                            } else if (data[off + 3] >> 1 == 1) {
                                CanbusFactory.setArmBackCar(1);
                            } else {
                                CanbusFactory.setArmBackCar(0);
                            }
                        }
                        break;
                    case 8:
                        // Bytes 3 and 4 are passed in that order with true and 540, whereas case
                        // 48 passes byte 3 and then byte 2.
                        CanbusFactory.sendSteerAngleSigned16(data[off + 3], data[off + 4], true, 540);
                        // From now on case 48 stops forwarding steering frames, so only the signed
                        // 16-bit source feeds the steering angle.
                        this.notifyPending = true;
                        break;
                    // e.g. 0x2C, 0x01 gives 300.
                    case 10:
                        // Little-endian like sub 3, but without the division.
                        CanbusFactory.sendParamArray(1032, new int[]{(data[off + 3] & 0xFF) | (data[off + 4] << 8 & 0xFF00)});
                        break;
                    default:
                        break;
                }
                break;
            }
            // Only source 2163143 forwards bits 3 and 4 of byte 2 to handleButtons, with 0 as the
            // third argument.
            case 126:
                if (CanBusState.lastSource == 2163143) {
                    ControlHub.CommandPackets.handleButtons(((data[off + 2] >> 3) & 0x1), ((data[off + 2] >> 4) & 0x1), 0);
                }
                break;
            // With len 2 the string is empty; with len below 2 the String constructor throws,
            // because the count is negative.
            case 127:
                // Text runs from off+2 for len-2 bytes and is decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, off + 2, len - 2));
                break;
            default:
                break;
        }
    }

    /**
     * i selects the request. Each case checks the iArr length before reading and otherwise does
     * nothing; fArr and strArr are not read.
     */
    @Override
    public void cmd(int i, int[] iArr, float[] fArr, String[] strArr) {
        switch (i) {
            case 0:
                if (iArr != null && iArr.length > 1) {
                    // Two values are sent after frame id 131.
                    ToolkitDev.writeMcu(227, 131, 2, iArr[0], iArr[1]);
                    return;
                }
                return;
            case 1:
                if (iArr != null && iArr.length > 0) {
                    // These two sources forward the raw value without clamping or persisting.
                    // Others go through setInputMode.
                    if (CanBusState.lastSource == 10879428 || CanBusState.lastSource == 10944964) {
                        // These two sources also leave param 125, inputMode and the store
                        // untouched.
                        ToolkitDev.writeMcu(227, 133, 1, iArr[0]);
                        return;
                    } else {
                        setInputMode(iArr[0]);
                        return;
                    }
                }
                return;
            case 2:
                // iArr[0] selects the mode, and values other than 1 and 2 send nothing.
                if (iArr != null && iArr.length > 4) {
                    if (iArr[0] == 1) {
                        // setActiveMode must run before applyModeOne/applyModeTwo. Otherwise a
                        // switch from the other mode would hit the activeMode guard in apply and
                        // return before sending or persisting anything.
                        setActiveMode(iArr[0]);
                        applyModeOne(iArr[1], iArr[2], iArr[3], iArr[4]);
                        return;
                    } else if (iArr[0] == 2) {
                        setActiveMode(iArr[0]);
                        applyModeTwo(iArr[1], iArr[2], iArr[3], iArr[4], iArr[5]);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 3:
                // Eleven values go out under frame 162 with length 11.
                if (iArr != null && iArr.length > 10) {
                    ToolkitDev.writeMcu(227, 162, 11, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4], iArr[5], iArr[6], iArr[7], iArr[8], iArr[9], iArr[10]);
                    return;
                }
                return;
            case 4:
                if (iArr != null && iArr.length > 0) {
                    // One value goes out under frame 132.
                    ToolkitDev.writeMcu(227, 132, 1, iArr[0]);
                    return;
                }
                return;
            case 5:
                if (iArr != null && iArr.length > 2) {
                    // Three values go out under frame 138.
                    ToolkitDev.writeMcu(227, 138, 3, iArr[0], iArr[1], iArr[2]);
                    return;
                }
                return;
            case 6:
                if (iArr != null && iArr.length > 7) {
                    // Eight values go out under frame 135.
                    ToolkitDev.writeMcu(227, 135, 8, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4], iArr[5], iArr[6], iArr[7]);
                    return;
                }
                return;
            case 99:
                if (iArr != null && iArr.length > 0) {
                    // Only sets param 167; syncStatusTask sets it to 0 when sCarBackcar is not 1.
                    CanbusFactory.sendParam(167, iArr[0]);
                    return;
                }
                return;
            case 1003:
                if (iArr != null && iArr.length > 0) {
                    // The array contents are not used; only sCarBackcar decides between 0 and 10.
                    // -124 is 0x84 as a byte.
                    if (DataMain.sCarBackcar == 1) {
                        ToolkitDev.writeMcu(227, -124, 1, 0);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -124, 1, 10);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int input, int[] data, float[] data1, String[] data2) {
        // Always returns null.
        return null;
    }

    /**
     * Replays the current CanBusState.slotValues entry for updateCode to the new callback; mask is
     * not read.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int mask) {
        // slotValues is read directly by updateCode, so only keys 0–180 are replayed. Params such as
        // 1013, 1031 and 1032 set above are outside that range.
        if (updateCode >= 0 && updateCode < 181) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }


    /**
     * Builds and writes one text frame. Type 3 gets the header 227, 120 plus a type byte, while
     * other types get 227, 118 without one; both end with a 0 entry.
     */
    public final void sendString(byte type, String filler) {
        if (type == 3) {
            String str = filler == null ? "" : filler;
            byte[] bytes = str.getBytes();
            // Truncation counts bytes, not characters, so a multi-byte character can be cut. The
            // byte comes from the platform default charset.
            int dataLen = bytes.length > 62 ? 62 : bytes.length;
            // Four header entries, up to 62 text bytes and one trailing 0, e.g. a 70-byte name
            // gives 67 entries.
            int[] iArr = new int[dataLen + 5];
            for (int i = 0; i < iArr.length; i++) {
                iArr[i] = 0;
            }
            iArr[0] = 227;
            iArr[1] = 120;
            iArr[2] = dataLen + 1;
            iArr[3] = 3;
            // Bytes are signed, so non-ASCII bytes are stored as negative ints. For example, "AB"
            // gives 227, 120, 3, 3, 'A', 'B', 0: the length counts the type byte, and a trailing 0
            // is not counted.
            for (int i = 0; i < dataLen; i++) {
                iArr[i + 4] = bytes[i];
            }
            ToolkitDev.writeMcu(iArr);
            return;
        }
        // Non-type-3 frames carry no type byte and allow up to 63 bytes. A null text sends
        // "Unkown".
        byte[] bytes2 = (filler == null ? "Unkown" : filler).getBytes();
        int dataLen2 = bytes2.length > 63 ? 63 : bytes2.length;
        // Three header entries, up to 63 text bytes and a trailing 0, e.g. an empty string gives
        // 227, 118, 1, 0.
        int[] iArr2 = new int[dataLen2 + 4];
        for (int i = 0; i < iArr2.length; i++) {
            iArr2[i] = 0;
        }
        iArr2[0] = 227;
        iArr2[1] = 118;
        iArr2[2] = dataLen2 + 1;
        // For example, "AB" gives 227, 118, 3, 'A', 'B', 0; here the length counts the trailing 0.
        for (int i = 0; i < dataLen2; i++) {
            iArr2[i + 3] = bytes2[i];
        }
        ToolkitDev.writeMcu(iArr2);
    }

    /**
     * Sends the local weekday, hour and minute, where Time.weekDay counts from 0 for Sunday.
     * applyModeOne and applyModeTwo call it after each mode frame.
     */
    public final void sendTimeSync() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        // -122 is 0x86 as a byte. Payload: 3, weekday, hour, minute.
        ToolkitDev.writeMcu(227, -122, 4, 3, (byte) time.weekDay, (byte) time.hour, (byte) time.minute);
    }

    /**
     * Publishes params 127–134 for mode two. Unless mode one is active, it then writes frame 134
     * with mode byte 2, sends the time and stores each value that differs from the store.
     */
    public final void applyModeTwo(int flags, int speed, int rpm, int power, int cons) {
        CanbusFactory.sendParam(127, flags);
        CanbusFactory.sendParam(129, speed);
        CanbusFactory.sendParam(131, rpm);
        CanbusFactory.sendParam(133, power);
        CanbusFactory.sendParam(134, cons);

        // Mode two only reaches the MCU and the store when mode one is not active. The params
        // above are published either way, so the display shows the values even when the other mode
        // is active.
        if (activeMode == 1) {
            return;
        }
        // The length 6 covers the mode byte 2 and the five values.
        ToolkitDev.writeMcu(227, 134, 6, 2, flags, speed, rpm, power, cons);
        sendTimeSync();
        // Each value is written to its static field and then compared with the store, so putDelay
        // runs only for values that changed.
        modeTwoFirst = flags;
        if (this.settingsStore.get(3, 1) != modeTwoFirst) {
            this.settingsStore.putDelay(3, modeTwoFirst);
        }

        modeTwoSecond = speed;
        if (this.settingsStore.get(5, 0) != modeTwoSecond) {
            this.settingsStore.putDelay(5, modeTwoSecond);
        }

        modeTwoThird = rpm;
        if (this.settingsStore.get(7, 0) != modeTwoThird) {
            this.settingsStore.putDelay(7, modeTwoThird);
        }

        modeTwoFourth = power;
        if (this.settingsStore.get(9, 0) != modeTwoFourth) {
            this.settingsStore.putDelay(9, modeTwoFourth);
        }

        modeTwoFifth = cons;
        if (this.settingsStore.get(10, 0) != modeTwoFifth) {
            this.settingsStore.putDelay(10, modeTwoFifth);
        }

        // The default here is 0, while the other reads of key 11 default to 1. With nothing
        // stored, the check therefore writes 2.
        int mode = this.settingsStore.get(11, 0);
        activeMode = 2;
        if (mode != activeMode) {
            this.settingsStore.putDelay(11, activeMode);
        }
    }

    /**
     * Mode-one counterpart of applyModeTwo: params 126–132, frame 134 with mode byte 1 and four
     * values, and store keys 2, 4, 6 and 8.
     */
    public final void applyModeOne(int flags, int speed, int rpm, int power) {
        CanbusFactory.sendParam(126, flags);
        CanbusFactory.sendParam(128, speed);
        CanbusFactory.sendParam(130, rpm);
        CanbusFactory.sendParam(132, power);
        // Mirror of the guard in applyModeTwo: mode one is skipped while mode two is active.
        if (activeMode == 2) {
            return;
        }
        // The length 5 covers the mode byte 1 and the four values.
        ToolkitDev.writeMcu(227, 134, 5, 1, flags, speed, rpm, power);
        sendTimeSync();
        modeOneFirst = flags;
        if (this.settingsStore.get(2, 1) != modeOneFirst) {
            this.settingsStore.putDelay(2, modeOneFirst);
        }

        modeOneSecond = speed;
        if (this.settingsStore.get(4, 0) != modeOneSecond) {
            this.settingsStore.putDelay(4, modeOneSecond);
        }

        modeOneThird = rpm;
        if (this.settingsStore.get(6, 0) != modeOneThird) {
            this.settingsStore.putDelay(6, modeOneThird);
        }

        modeOneFourth = power;
        if (this.settingsStore.get(8, 0) != modeOneFourth) {
            this.settingsStore.putDelay(8, modeOneFourth);
        }

        // The default is 1 here, so a store with no key 11 is left alone when mode one is applied.
        int mode = this.settingsStore.get(11, 1);
        activeMode = 1;
        if (mode != activeMode) {
            this.settingsStore.putDelay(11, activeMode);
        }
    }

    /**
     * Publishes param 135 and persists key 11 if it changed. It sends no MCU frame; that comes
     * only from the apply methods.
     */
    public final void setActiveMode(int value) {
        // Clamps to 1..2, e.g. 0 gives 1 and 5 gives 2.
        int mode = value < 1 ? 1 : value > 2 ? 2 : value;
        activeMode = mode;
        CanbusFactory.sendParam(135, mode);
        int stored = this.settingsStore.get(11, 1);
        if (stored != activeMode) {
            this.settingsStore.putDelay(11, activeMode);
        }
    }

    /**
     * Publishes param 125 and writes frame 133 on every call, even when the mode has not changed.
     */
    public final void setInputMode(int value) {
        // Clamps like setActiveMode, so the stored default 0 becomes 1 at init. The store is
        // rewritten only on change.
        int mode = value < 1 ? 1 : value > 2 ? 2 : value;
        inputMode = mode;
        CanbusFactory.sendParam(125, mode);
        ToolkitDev.writeMcu(227, 133, 1, mode);
        int stored = this.settingsStore.get(1, 0);
        if (stored != inputMode) {
            this.settingsStore.putDelay(1, inputMode);
        }
    }
}
