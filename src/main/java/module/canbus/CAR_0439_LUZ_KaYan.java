/*
 * Listeners registered in onInit drive all outgoing traffic, and onRelease must remove the same
 * set. Each Runnable reads global state from DataMain, DataRadio, DataSound and CanBusState and
 * keeps its own last-seen value, so most frames go out only when a value changes. parseFrame
 * dispatches on the byte at offset and fans fields out to params, key codes and radar handlers,
 * while cmd carries settings the other way. The four apply methods both send a setting and save it
 * in prefCache, which pollTask reads back for four runs after an ACC-on event. soundOn is shared
 * by soundTask, the voice notifier and appSwitchTask, and all of them switch output through
 * applySoundState.
 */
package module.canbus;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import module.canbus.analysis.Type1Xp1Data;
import util.EventUtil;
import module.video2.Chip8918;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import com.valdetra.jni.ToolsJni;

import util.log.LogType;
import util.INotify;
import util.JumpPage;
import util.Print;
import util.SharedPreferencesHelper;

/**
 * This CAN bus module turns incoming frames into params, key events and radar values. It sends
 * time, direction, text and settings to the MCU in frames that start with 227, and replays saved
 * settings after a reset event.
 */
public class CAR_0439_LUZ_KaYan extends BaseModule {

    /**
     * These settings are static, so every instance shares them and the last apply call wins; only
     * mode is read from outside, through getMode.
     */
    private static int brightness = 0;
    private static int color = 0;
    private static int displayMode = 0;
    private static int mode = 0;
    private static int lastAppId = 0xff;

    /**
     * Table row of the last pressed key code, kept so the same key can be released later; 255
     * means nothing is pending, and it is always checked together with codeTable.length before
     * indexing.
     */
    private int selectedIndex = 255;
    /**
     * Holds the code of the latest 0x02 frame; it is written and read only inside that case of
     * parseFrame.
     */
    private int code = 0;
    /**
     * Each row is {bus code, key code}. Rows 17 to 20 hold -1 because those codes are handled in
     * the switch before the table's key is used. Codes 23 and 36 both map to 54.
     */
    int[][] codeTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 12}, {7, 76},
            {8, 18}, {9, 26}, {10, 34}, {11, 35}, {12, 9}, {13, 82}, {14, 33}, {15, 32}, {16, 6}, {17, -1},
            {18, -1}, {19, -1}, {20, -1}, {21, 24}, {22, 1}, {23, 54}, {24, 0}, {25, 13}, {26, 58}, {27, 5},
            {29, 38}, {32, 36}, {33, 74}, {34, 75}, {35, 25}, {36, 54}};
    /**
     * Last seen bits 2 and 6 of byte offset + 2 in frame 0x01, both starting at 0; either bit set
     * takes the launch path in parseFrame, and both clear take the restore path.
     */
    private int lastBitA = 0;
    private int lastBitB = 0;
    /**
     * True only after parseFrame itself launched the car UI page, so the restore path never closes
     * a page opened some other way.
     */
    private boolean wasActive = false;
    /**
     * Volume from before the first 0x01 bit lowered it; written back when both bits clear, and 0
     * until the first lowering.
     */
    private int savedVolume = 0;

    //发送当前播放文本
    private Runnable textTask = () -> {
        // Only apps 8, 9 and 10 send the title; any other app id makes the run send nothing. The
        // task is hooked to busQueue and the car audio channel event, and clockTask resends the
        // same text for apps 8 and 10.
        switch (DataMain.sAppId)
        {
            case 8:
            case 10:
            case 9:
                sendText(CAR_0439_LUZ_KaYan.this, (byte) -56, DataMain.sId3Title);
                break;
        }
    };

    /**
     * Builds the radio text digit by digit from sFreq and sends it with the same command byte as
     * the title text, so a band or frequency change replaces whatever title was last sent.
     */
    private Runnable frequencyTask = () -> {
        // Starts empty, and each += of an int appends that digit as its decimal character.
        String suffix = "";
        // Bands 0x10000 to 0x10002 hold the frequency in hundredths of MHz: 8750 gives "87.50Mhz"
        // and 10170 gives "101.70Mhz".
        if (DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002) {
            // Only the leading part differs between the two branches: 8750 / 10000 is 0, so four
            // digits print, while 10170 / 10000 is 1 and is printed whole in front of the same
            // four digits.
            if (DataRadio.sFreq / 10000 == 0) {
                suffix += (DataRadio.sFreq / 1000) % 10;
                suffix += (DataRadio.sFreq / 100) % 10;
                suffix += ".";
                suffix += (DataRadio.sFreq / 10) % 10;
                suffix += DataRadio.sFreq % 10;
                suffix += "M";
                suffix += "h";
                suffix += "z";
            } else {
                suffix += (DataRadio.sFreq / 10000);
                suffix += (DataRadio.sFreq / 1000) % 10;
                suffix += (DataRadio.sFreq / 100) % 10;
                suffix += ".";
                suffix += (DataRadio.sFreq / 10) % 10;
                suffix += DataRadio.sFreq % 10;
                suffix += "M";
                suffix += "h";
                suffix += "z";
            }
        } else {
            // Other bands keep the last four digits, zero-padded: 531 gives "0531Khz".
            suffix += (DataRadio.sFreq / 1000) % 10;
            suffix += (DataRadio.sFreq / 100) % 10;
            suffix += (DataRadio.sFreq / 10) % 10;
            suffix += DataRadio.sFreq % 10;
            suffix += "K";
            suffix += "h";
            suffix += "z";
        }
        // The command is the byte -56, 0xC8 unsigned, and sendTextPacket stores it in the int
        // packet as -56.
        sendText(CAR_0439_LUZ_KaYan.this, (byte) -56, suffix);
    };

    /**
     * Starts at 0, so the first app change never counts as leaving app 13 and sends nothing.
     */
    private int lastAppState = 0;
    private Runnable appChangeTask = new Runnable() {
        @Override
        public void run() {
            // This acts only on a change away from app 13, for the listed sources, while mode is
            // 1. lastAppState follows every change.
            if (DataMain.sAppId != lastAppState) {
                if (lastAppState == 0x0d) {
                    switch (CanBusState.lastSource) {
                        case 1900998:
                        case 6291895:
                        case 6422967:
                        case 9830855:
                        case 9896391:
                        case 9961927:
                        case 10289607:
                        case 12517831:
                        case 12583367:
                            if (CAR_0439_LUZ_KaYan.getMode() == 1) {
                                // The frame goes out once per change, because lastAppState is set
                                // to the new id right after, whatever the source or mode.
                                ToolkitDev.writeMcu(227, 165, 2, 1, 0);
                            }
                            break;
                    }
                }
                lastAppState = DataMain.sAppId;
            }
        }
    };

    /**
     * Output state last set by applySoundState; it starts false, so an off request before any on
     * request returns early there.
     */
    private boolean soundOn = false;
    private boolean pendingFlag = false;
    private int lastQueueLength = 0;

    private Runnable soundTask = () -> {
        lastQueueLength = DataSound.sNaviSoundOn;
        // While app 13 or the launcher page is on top, queue length 0 switches sound off only when
        // gearState is 0. Length 1 switches it on, and other lengths change nothing. Elsewhere
        // sound is switched off if it is on.
        if (DataMain.sAppId == 13 || JumpPage.isCarUiTop()) {
            switch (DataSound.sNaviSoundOn) {
                case 0:
                    // sVaAudioOccupeid must also be 0, so an occupied voice audio channel keeps
                    // the output on even when navigation sound stops.
                    if (DataMain.sVaAudioOccupeid == 0) applySoundState(false);
                    break;
                case 1:
                    applySoundState(true);
                    break;
            }
        } else if (soundOn) {
            // Outside app 13 and the car UI page the output is turned off on every run while
            // soundOn is true; applySoundState drops this while ACC is off.
            applySoundState(false);
        }
    };

    /**
     * Last sVoiceOn value handled by the voice notifier; it starts at 0, so a first event with
     * sVoiceOn 0 does nothing.
     */
    private int lastTempTrack = 0;
    /**
     * Kept so onRelease can remove the very instance that was added; it stays null for sources
     * that never register the voice hook.
     */
    private INotify voiceAudioNotify;
    private boolean standbyFlag = false;
    /**
     * Last bit 7 of byte offset + 3 in frame 0x41; it starts at 0, so a first frame with the bit
     * clear calls nothing.
     */
    private int lastBit7 = 0;

    /**
     * Queued with addToQueueH in onInit and taken off with removeFromQueueH in onRelease; it keeps
     * no state of its own.
     */
    private Runnable fourCameraTask = new Runnable() {
        @Override
        public void run() {
            // The frame is sent on every run while any condition holds, not only on a change.
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 255, 1, 10);
            }
        }
    };

    private final int onValue = 1;
    /**
     * These match the preference keys used literally by the apply methods: 13 for color, 7 for
     * display, 2 for mode.
     */
    private final int colorKey = 13;
    private final int displayModeKey = 7;
    private final int modeKey = 2;

    /**
     * The store name comes from the runtime class's simple name, so a subclass gets its own stored
     * values.
     */
    private SharedPreferencesHelper prefCache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Runs left for pollTask; it stays 0 until the first ACC-on event sets it to 5, and pollTask
     * sets it back to 5 when it stops.
     */
    private int countdown = 0;

    //恢复声音输出并启动状态重发轮询
    private Runnable resetTask = () -> {
        // For these five sources an ACC-on event re-enables video, sends param 151 as 0 and drives
        // the same sound line that applySoundState picks for the platform to off; soundOn itself
        // is left unchanged.
        switch (CanBusState.lastSource) {
            case 9830855:
            case 9896391:
            case 9961927:
            case 10289607:
            case 12583367:
                // The same property and param 151 pair is cleared by parseFrame's restore path and
                // by appSwitchTask, and only parseFrame sets them to true and 1.
                SystemProperties.set("persist.lesc.video.ignore", "false");
                CanbusFactory.sendParam(151, 0);
                String m = SystemProperties.get("ro.fyt.platform", "");
                if ("6521".equals(m)) {
                    ToolsJni.cmd_31_fan_en(0);
                } else if ("6316".equals(m) || "6312".equals(m)) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                } else if ("6315".equals(m) || "6318".equals(m)) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                }
                break;
        }
        // pollTask is scheduled with five runs; countdown is set right after scheduling.
        ControlHub.CanbusKeys.scheduleTask(this.pollTask);
        // Every ACC-on event, for any source, schedules pollTask and sets countdown back to 5.
        countdown = 5;
    };

    //倒计时内重发ACC状态与保存的设置
    private Runnable pollTask = () -> {
        // countdown is decremented first, so runs 4 down to 1 resend and the fifth run removes the
        // task. The fifth run also rearms countdown to 5 for the next reset.
        countdown--;
        if (countdown > 0) {
            // Each resend run sends the current sAccOn with command 129, then re-applies
            // brightness and mode, which sends their params and frames again but writes prefCache
            // only when the stored value differs.
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            // Brightness and mode are read back from keys 1 and 2, which applyBrightnessValue and
            // applyMode write.
            applyBrightnessValue(prefCache.get(1, 0));
            // Both reads default to 0, so before anything has been saved the replay sends
            // brightness 0 and mode 0.
            applyMode(prefCache.get(2, 0));
            // The source-specific frame and the color and display restore are sent only while ACC
            // is on.
            if (DataMain.sAccOn == 1) {
                // Sub-key 19 of command 198 carries 1, 0 or 2 by source group; sources in none of
                // the groups send no sub-key 19 frame.
                switch (CanBusState.lastSource) {
                    case 1900998:
                    case 6291895:
                    case 9896391:
                    case 9961927:
                    case 10289607:
                        ToolkitDev.writeMcu(227, 198, 2, 19, 1);
                        break;
                    case 2556358:
                    case 3408311:
                    case 6226359:
                    case 6422967:
                    case 9830855:
                        ToolkitDev.writeMcu(227, 198, 2, 19, 0);
                        break;
                    case 12517831:
                    case 12583367:
                        ToolkitDev.writeMcu(227, 198, 2, 19, 2);
                        break;
                }
                switch (CanBusState.lastSource) {
                    case 1900998:
                    case 6422967:
                    case 9830855:
                    case 9896391:
                    case 9961927:
                    case 10289607:
                    case 12517831:
                    case 12583367:
                        // Color (key 13) and display (key 7) are restored only when the version
                        // file contains "Ls18" or "Lt18".
                        if (CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("Ls18") || CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("Lt18")) {
                            // Re-applying color and display also sends params 128 and 129 and can
                            // change the video mode through check926.
                            applyColorValue(prefCache.get(13, 0));
                            applyDisplayValue(prefCache.get(7, 0));
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        // Any run that leaves countdown at 0 or below removes the task.
        ControlHub.CanbusKeys.removeTask(this.pollTask);
        countdown = 5;
    };

    /**
     * Number of consecutive clockTask runs while app 8 or 10 is on top; reset to 0 by any other
     * app and after each resend.
     */
    private int tapCount = 0;

    //周期轮询任务
    private Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // A new Time in the current zone is built on each run, so a zone change shows up in
            // the next bucket check.
            Time systemTime = new Time(Time.getCurrentTimezone());
            systemTime.setToNow();
            // Dividing millis by 10000 makes 10-second buckets. Date and time frames therefore go
            // out at most once per 10 seconds, or at once when the 12/24-hour setting flips. Both
            // stamps start at -1, so the first run always sends.
            long newSeconds = systemTime.toMillis(false) / 10000;
            // Recomputed on every run, so a flip of the 12/24-hour setting alone resends both
            // frames before the 10-second bucket ends.
            byte newTimeFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            if (clockStamp != newSeconds || timeFormat != newTimeFormat) {
                clockStamp = newSeconds;
                timeFormat = newTimeFormat;
                // The year is sent as an offset from 2000, and the month is made 1-based from
                // Time's 0-based month.
                byte year = (byte) (systemTime.year - 2000);
                // Any year from 2000 to 2127 fits the signed byte as year minus 2000; month runs 1
                // to 12 and day 1 to 31.
                byte month = (byte) (systemTime.month + 1);
                byte date = (byte) systemTime.monthDay;
                byte hour = (byte) systemTime.hour;
                byte minute = (byte) systemTime.minute;
                // The format frame is sent before the date frame: 24-hour sends 0 and 12-hour
                // sends 1.
                if (newTimeFormat == (byte) 1) {
                    // The format frame has the same length byte 6 as the date frame, padded with
                    // zeros after the format value.
                    ToolkitDev.writeMcu(227, 198, 6, 0, 0, 0, 0, 0, 0);
                } else if (newTimeFormat == (byte) 0) {
                    ToolkitDev.writeMcu(227, 198, 6, 0, 1, 0, 0, 0, 0);
                }
                // Sub-key 1 carries year, month, day, hour and minute in that order; seconds are
                // never sent.
                ToolkitDev.writeMcu(227, 198, 6, 1, year, month, date, hour, minute);
            }
            switch (DataMain.sAppId) {
                case 8:
                case 10:
                    // For apps 8 and 10 the text is resent on every fifth run. Any other app
                    // resets the counter.
                    tapCount++;
                    if (tapCount > 4) {
                        CAR_0439_LUZ_KaYan.sendText(CAR_0439_LUZ_KaYan.this, (byte) -56, DataMain.sId3Title);
                        tapCount = 0;
                        return;
                    }
                    return;
                default:
                    tapCount = 0;
                    return;
            }
        }
    };

    private long clockStamp = -1;
    private byte timeFormat = -1;
    /**
     * Working copy of sGpsAngle; directionTask brings it into 0..360 before picking a sector.
     */
    private float heading = 0.0f;
    private int lastDirection = 255;
    /**
     * Sector 1 to 8, or 0 when the heading fits none; compared with lastDirection so only a change
     * is sent.
     */
    private int direction = 255;

    //根据GPS方位计算八个方向，变化时发送到MCU
    private Runnable directionTask = () -> {
        heading = DataMain.sGpsAngle;
        // Every angle update is printed to the screen message view, whether or not the sector
        // changes.
        Print.screenMsg("GPS: " + DataMain.sGpsAngle);
        // The bearing is brought into 0..360: 400 becomes 40, -30 becomes 330, and 360 is kept.
        if (getHeading() > 360.0f) {
            // The float remainder keeps the fraction: 725.5 becomes 5.5, while exactly 360 is not
            // greater than 360 and stays.
            heading %= 360.0f;
        }
        if (getHeading() < 0.0f) {
            // A negative bearing is first reduced and then subtracted from 360: -390 becomes -30
            // and then 330, and -360 becomes 0 and then 360, which falls in sector 1.
            heading %= 360.0f;
            heading = 360.0f - Math.abs(getHeading());
        }
        // There are eight sectors of 45 degrees, with 1 around 0. Boundary values belong to the
        // odd sectors: 22.5 gives 1, 67.5 gives 3 and 100 gives 3. A bearing that fails every
        // test, such as NaN, gives 0.
        if (getHeading() <= 22.5d && getHeading() >= 0.0f) {
            direction = 1;
        } else if (getHeading() >= 337.5d && getHeading() <= 360.0f) {
            // Sector 1 wraps around 0, so it needs this second range besides 0 to 22.5.
            direction = 1;
        } else if (getHeading() > 22.5d && getHeading() < 67.5d) {
            direction = 2;
        } else if (getHeading() >= 67.5d && getHeading() <= 112.5d) {
            direction = 3;
        } else if (getHeading() > 112.5d && getHeading() < 157.5d) {
            direction = 4;
        } else if (getHeading() >= 157.5d && getHeading() <= 202.5d) {
            direction = 5;
        } else if (getHeading() > 202.5d && getHeading() < 247.5d) {
            direction = 6;
        } else if (getHeading() >= 247.5d && getHeading() <= 292.5d) {
            direction = 7;
        } else if (getHeading() > 292.5d && getHeading() < 337.5d) {
            direction = 8;
        } else {
            direction = 0;
        }
        // lastDirection starts at 255, so the first computed direction is always sent.
        if (getDirection() != getLastDirection()) {
            // -58 is the signed byte form of 198, the command byte the other settings frames use;
            // sub-key 16 carries the sector.
            ToolkitDev.writeMcu(227, -58, 2, 16, getDirection());
            setLastDirection(getDirection());
        }
    };

    private Runnable appSwitchTask = new Runnable() {
        @Override
        public void run() {
            // The mode frame is sent on every run, whatever the source.
            ControlHub.CommandPackets.sendModeFrame();
            // Logs the previous and current app ids on every run, before the source check, so the
            // log also shows runs that change nothing.
            ObjApp.getMsgView().log(LogType.CANBUS, "appId_prev === " + lastAppId + "    DataMain.sAppId === " + DataMain.sAppId);
            switch (CanBusState.lastSource) {
                case 9830855:
                case 9896391:
                case 9961927:
                case 10289607:
                case 12583367:
                    // lastAppId is static, so it is shared by all instances. It starts at 0xff, so
                    // the first run counts as a change. Switching to app 13 only updates
                    // lastAppId.
                    if (lastAppId != DataMain.sAppId) {
                        if (DataMain.sAppId != 13) {
                            // -126 is the signed byte form of 130, the command byte cmd 3 uses,
                            // here with all three values 0. Leaving for any app but 13 also
                            // re-enables video with param 151 as 0 and turns sound output off if
                            // it is on.
                            ToolkitDev.writeMcu(227, -126, 3, 0, 0, 0);
                            SystemProperties.set("persist.lesc.video.ignore", "false");
                            CanbusFactory.sendParam(151, 0);
                            if (soundOn)
                                applySoundState(false);
                        }
                        // lastAppId is updated only for the listed sources; for other sources it
                        // keeps its last value.
                        lastAppId = DataMain.sAppId;
                    }
                    break;
            }
        }
    };

    /**
     * Static entry that forwards to the given instance's sendTextPacket; the tasks pass their own
     * outer instance.
     */
    static void sendText(CAR_0439_LUZ_KaYan controller, byte cmd, String text) {
        controller.sendTextPacket(cmd, text);
    }

    /**
     * Reads the static mode, shared by all instances and last set by applyMode; appChangeTask uses
     * it to gate its frame.
     */
    public static int getMode() {
        return mode;
    }

    private float getHeading() {
        return heading;
    }

    private int getDirection() {
        return direction;
    }

    private int getLastDirection() {
        return lastDirection;
    }

    private void setLastDirection(int value) {
        lastDirection = value;
    }

    /**
     * Sets the fixed settings fields first, then picks needsSync and pipEnabled by source, then
     * registers listeners; pipEnabled starts at 0 and only the two source groups with the
     * resolution check can raise it.
     */
    @Override
    public void onInit() {
        // Paired with prefCache.removeTick in onRelease.
        prefCache.addTick();
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;
        settings.startMode = 0;
        settings.keepAlive = 1;
        settings.audioMode = 0;
        settings.hideStatus = 0;
        settings.fullScreen = 1;
        settings.pipEnabled = 0;
        // needsSync is 1 for every listed source and 0 for all others; only the last group also
        // wires the navigation sound and voice hooks.
        switch (CanBusState.lastSource) {
            case 1900998:
            case 6422967:
            case 12517831:
                settings.needsSync = 1;
                // Picture-in-picture is enabled only at 1920x720 or 1920x860.
                if (ObjApp.getWidth() == 1920 && ObjApp.getHeight() == 720 || ObjApp.getWidth() == 1920 && ObjApp.getHeight() == 860) {
                    settings.pipEnabled = 1;
                }
                break;
            case 6291895:
                settings.needsSync = 1;
                break;
            case 9830855:
            case 9896391:
            case 9961927:
            case 10289607:
            case 12583367:
                settings.needsSync = 1;
                if (ObjApp.getWidth() == 1920 && ObjApp.getHeight() == 720 || ObjApp.getWidth() == 1920 && ObjApp.getHeight() == 860) {
                    settings.pipEnabled = 1;
                }
                // The sound hooks are registered only for these sources.
                EventSound.NE_NAVI_SOUND_ON.addNotify(soundTask, 1);
                EventSound.NE_VOICE_AUDIO.addNotify(voiceAudioNotify = new INotify() {
                    @Override
                    public void onNotify(Object obj) {
                        // A tempTrack change is used up even when phone states 3 to 5 block the
                        // action, so that change is never acted on later.
                        if (lastTempTrack != DataSound.sVoiceOn) {
                            lastTempTrack = DataSound.sVoiceOn;
                            // Phone states 3, 4 and 5 block the action; any other state lets it
                            // run.
                            if (DataBt.sPhoneState != 3 && DataBt.sPhoneState != 4 && DataBt.sPhoneState != 5) {
                                if (DataMain.sAppId == 13 || JumpPage.isCarUiTop()) {
                                    switch (DataSound.sVoiceOn) {
                                        case 0:
                                            // Voice off turns output off only when navigation
                                            // sound is also 0, so either one keeps it on; sVoiceOn
                                            // values other than 0 and 1 do nothing.
                                            if (DataSound.sNaviSoundOn == 0) {
                                                applySoundState(false);
                                                return;
                                            }
                                            return;
                                        case 1:
                                            applySoundState(true);
                                            return;
                                        default:
                                            return;
                                    }
                                } else if (soundOn) {
                                    // Outside app 13 and the car UI page the output is turned off,
                                    // the same way soundTask handles it.
                                    applySoundState(false);
                                }
                            }
                        }
                    }
                });
                break;
            default:
                settings.needsSync = 0;
                break;
        }
        // Each registration below is undone one for one in onRelease; keep both lists in step.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);
        // clockTask runs from the J queue and fourCameraTask from the H queue; onRelease takes
        // both off the same queues.
        CanbusFactory.addToQueueJ(clockTask);
        // appSwitchTask hangs on three events, so one change can run it several times; only the
        // mode frame and the log repeat, because the lastAppId check stops the rest.
        EventRadio.NE_RADIO_FREQ.addNotify(appSwitchTask, 1);
        EventMain.NE_APP_ID.addNotify(appSwitchTask, 1);
        EventMain.busQueue.addNotify(appSwitchTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(directionTask, 1);
        // frequencyTask reacts to both frequency and band events, since the band decides between
        // the MHz and KHz text.
        EventRadio.NE_RADIO_FREQ.addNotify(frequencyTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(frequencyTask, 1);
        EventMain.busQueue.addNotify(textTask, 1);
        EventMain.NE_CAR_AUDIO_CHANNEL.addNotify(textTask, 1);
        EventMain.NE_APP_ID.addNotify(appChangeTask, 1);
        CanbusFactory.addToQueueH(fourCameraTask);
    }

    /**
     * Command 0 uses MCU command 198 unless the sub-key is one of the four apply keys; commands 1,
     * 2, 3 and 1005 use 168, 167, 130 and 201. Unknown commands send nothing.
     */
    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // For cmd 0 the sub-key is the low 8 bits of ints[0]. Keys 18, 248, 250 and 254 go through
        // the apply methods, which also persist the value; other keys are forwarded as a key and
        // value pair. ints must hold what each cmd reads: two values for 0, 1 and 3, five for 2,
        // one for 1005.
        switch (cmd) {
            case 0:
                switch (ints[0] & 0xff) {
                    case 18:
                        applyBrightnessValue(ints[1]);
                        break;
                    case 248:
                        applyMode(ints[1]);
                        break;
                    case 250:
                        applyColorValue(ints[1]);
                        break;
                    case 254:
                        applyDisplayValue(ints[1]);
                        break;
                    default:
                        // The default forwards ints[0] unmasked, while the switch tested only its
                        // low 8 bits; 0x112 would already have been routed to brightness as key
                        // 18.
                        ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                        break;
                }
                break;
            case 1:
                ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 167, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;
            case 3:
                // The third payload value is always 0, so callers supply only the first two.
                ToolkitDev.writeMcu(227, 130, 3, ints[0], ints[1], 0);
                break;
            case 1005:
                // The value is sent one higher than given: 0 goes out as 1.
                ToolkitDev.writeMcu(227, 201, 1, ints[0] + 1);
                break;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Cases are compared with the signed byte at offset; every id here is below 0x80, so the
        // cast and plain int constants match the same values. Frames with other ids are ignored.
        switch (data[offset]) {
            case (byte) 0x01:
                // Frame 0x01 is handled only while sHostbackcarEnable is 0. Bits 2 and 6 of byte offset +
                // 2 are compared with their last values, so a repeated frame with the same bits
                // does nothing.
                if (DataMain.sHostbackcarEnable == 0) {
                    if (lastBitA != ((data[offset + 2] >> 2) & 1) || lastBitB != ((data[offset + 2] >> 6) & 1)) {
                        // Taken from the old bits before they are overwritten, so it is true only
                        // if a bit was already set; the volume is lowered only on a change from
                        // both clear.
                        boolean wasReversing = lastBitA == 1 || lastBitB == 1;
                        lastBitA = (data[offset + 2] >> 2) & 1;
                        lastBitB = (data[offset + 2] >> 6) & 1;
                        if (lastBitA == 1 || lastBitB == 1) {
                            // The page is launched only when it is not already on top. wasActive
                            // records that this controller launched it, so the clear path only
                            // undoes its own launch.
                            if (!JumpPage.isCarUiTop()) {
                                // The calling thread blocks for 400 ms between setting the video
                                // flags and launching the page.
                                CanbusFactory.sendParam(151, 1);
                                SystemProperties.set("persist.lesc.video.ignore", "true");
                                ToolkitApp.threadSleep(400L);
                                wasActive = true;
                                JumpPage.carUI();
                            }
                            // radar(0) runs on every change to a set bit, whether or not the page
                            // was launched here.
                            HandlerMain.radar(0);
                            // With volumeMode 0 the volume is scaled, and adding 0.5 before
                            // truncating rounds non-negative results half up. Any other mode sends
                            // 0. savedVolume keeps the unscaled channelCount so it can be restored
                            // when both bits clear. Only the first bit to set lowers it, so the
                            // second bit does not save the lowered volume.
                            if (!wasReversing) {
                                // With sBackcarMute 0, volume 20, percent 50 and max 100, 20 * 50
                                // / 100 + 0.5 is 10.5 and the cast gives 10; a non-zero
                                // sBackcarMute sends 0.
                                int volume = (int) (DataSound.sBackcarMute == 0 ? DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5f : 0.0f);
                                savedVolume = DataSound.sVolSrc;
                                HandlerSound.volSrc(volume);
                            }
                        } else if (lastBitA == 0 && lastBitB == 0) {
                            // The volume is restored before the page is closed.
                            HandlerSound.volSrc(savedVolume);
                            // Key 6 press and release is sent only when this controller launched
                            // the page and it is still on top. The video ignore flag is cleared
                            // only after the waits.
                            if (wasActive && JumpPage.isCarUiTop()) {
                                // The key presses and property reset run only here; if the page is
                                // no longer on top, param 151 and the video ignore flag keep their
                                // values.
                                ToolkitApp.threadSleep(100L);
                                ControlHub.CanbusKeys.sendKeyCode(6, 0);
                                ControlHub.CanbusKeys.sendKeyCode(6, 1);
                                ToolkitApp.threadSleep(350L);
                                SystemProperties.set("persist.lesc.video.ignore", "false");
                                CanbusFactory.sendParam(151, 0);
                            }
                            // Cleared on every both-clear change, so a page opened elsewhere later
                            // is never closed by this path.
                            wasActive = false;
                        }
                    }
                }
                break;
            case (byte) 0x02: { //通用按键
                // The code is the unsigned byte at offset + 2. The value at offset + 3 is read
                // signed and masked to 0..255 wherever it is used.
                code = data[offset + 2] & 0xff;
                // value keeps the byte's sign; each use masks it, so 0xFF counts as 255 steps for
                // the stepping codes.
                int value = data[offset + 3];
                int index = 0;
                // This is a linear lookup. When the code is missing, index ends at
                // codeTable.length, and the default branch checks bounds before using it.
                while (index < codeTable.length) {
                    // Code 22 stops at row 21; a code such as 30 walks the whole table and leaves
                    // index at its length.
                    if (code != codeTable[index][0]) {
                        index++;
                        continue;
                    }
                    if (code != 0) {
                        // A release frame with code 0, or with any code not in the table, leaves
                        // selectedIndex alone. It then releases the key of the last matched frame.
                        selectedIndex = index;
                    }
                    break;
                }
                switch (code) {
                    case 17:
                        // For these stepping codes the value is a step count: each step is a
                        // press, followed by one release. Value 3 sends three presses of key 7 and
                        // one release. Value 0 sends only the release.
                        for (int i = 0; i < (value & 255); i++) {
                            ControlHub.CanbusKeys.sendKeyCode(7, 0);
                        }
                        ControlHub.CanbusKeys.sendKeyCode(7, 1);
                        break;
                    case 18:
                        for (int i = 0; i < (value & 255); i++) {
                            ControlHub.CanbusKeys.sendKeyCode(8, 0);
                        }
                        ControlHub.CanbusKeys.sendKeyCode(8, 1);
                        break;
                    case 19:
                    // Codes 64 and 65 reuse the keys of 19 and 20 but are not table rows, so they
                    // never change selectedIndex.
                    case 64:
                        for (int i = 0; i < (value & 255); i++) {
                            ControlHub.CanbusKeys.sendKeyCode(81, 0);
                        }
                        ControlHub.CanbusKeys.sendKeyCode(81, 1);
                        break;
                    case 20:
                    case 65:
                        for (int i = 0; i < (value & 255); i++) {
                            ControlHub.CanbusKeys.sendKeyCode(80, 0);
                        }
                        ControlHub.CanbusKeys.sendKeyCode(80, 1);
                        break;
                    default:
                        // Value 1 presses the matched row's key and value 0 releases the last
                        // pressed one; any other value does nothing. Code 22 with value 1 sends
                        // key 1 down, and a later value 0 sends key 1 up.
                        if ((value & 255) == 1) {
                            if (index < codeTable.length) {
                                ControlHub.CanbusKeys.sendKeyCode(codeTable[index][1], 0);
                            }
                        } else if ((value & 255) == 0) {
                            // The release uses the stored row, not the row of this frame, so a
                            // release frame may carry any code.
                            if (selectedIndex < codeTable.length && selectedIndex != 255) {
                                ControlHub.CanbusKeys.sendKeyCode(codeTable[selectedIndex][1], 1);
                            }
                            // 255 marks that no press is pending, so a second release sends
                            // nothing.
                            selectedIndex = 255;
                        }
                        break;
                }
                break;
            }
            case (byte) 0x03: {
                // Byte offset + 2 is unpacked from bit 7 down to bit 0; shifting the signed byte
                // sign-extends, but masking with 1 keeps only the wanted bit.
                CanbusFactory.sendParam(10, data[offset + 2] >> 7 & 0b1);
                CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 0b1);
                CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 0b1);
                CanbusFactory.sendParam(13, data[offset + 2] >> 4 & 0b1);
                CanbusFactory.sendParam(26, data[offset + 2] >> 3 & 0b1);
                CanbusFactory.sendParam(62, data[offset + 2] >> 2 & 0b1);
                CanbusFactory.sendParam(65, data[offset + 2] >> 1 & 0b1);
                CanbusFactory.sendParam(16, data[offset + 2] >> 0 & 0b1);
                CanbusFactory.sendParam(18, data[offset + 3] >> 7 & 0b1);
                CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 0b1);
                CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 0b1);
                CanbusFactory.sendParam(49, data[offset + 3] >> 4 & 0b1);
                // Bits 7 to 4 are single flags and bits 3 to 0 form a 0..15 value for param 21.
                CanbusFactory.sendParam(21, data[offset + 3] >> 0 & 0b1111);
                int temp1FLGx = data[offset + 4] & 0xff;
                int temp1FRGx = data[offset + 5] & 0xff;
                // The property swaps the two temperature bytes before the 0x00 and 0xff checks
                // below.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1FLGx = data[offset + 5] & 0xff;
                    temp1FRGx = data[offset + 4] & 0xff;
                }
                // 0x00 is sent as -2 and 0xff as -3; every other byte is sent raw.
                if (temp1FLGx == 0x00) {
                    // Param 27 therefore ranges over -3, -2 and 1 to 254; param 28 follows the
                    // same rule.
                    CanbusFactory.sendParam(27, -2);
                } else if (temp1FLGx == 0xff) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, temp1FLGx);
                }
                if (temp1FRGx == 0x00) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp1FRGx == 0xff) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, temp1FRGx);
                }
                // Bits 5 to 0 of byte offset + 6 go to six params, and bits 7 and 6 are not sent.
                // Both the int[] and plain int overloads of sendParam are used for single values.
                CanbusFactory.sendParam(98, new int[]{data[offset + 6] >> 5 & 0b1});
                CanbusFactory.sendParam(99, data[offset + 6] >> 4 & 0b1);
                CanbusFactory.sendParam(53, data[offset + 6] >> 3 & 0b1);
                CanbusFactory.sendParam(100, data[offset + 6] >> 2 & 0b1);
                CanbusFactory.sendParam(101, data[offset + 6] >> 1 & 0b1);
                CanbusFactory.sendParam(37, data[offset + 6] >> 0 & 0b1);
                // Byte offset + 7 holds four 2-bit fields, each 0 to 3, that fill params 29 to 32
                // in the order 29, 31, 30, 32.
                CanbusFactory.sendParam(29, new int[]{data[offset + 7] >> 6 & 0b11});
                CanbusFactory.sendParam(31, data[offset + 7] >> 4 & 0b11);
                CanbusFactory.sendParam(30, data[offset + 7] >> 2 & 0b11);
                CanbusFactory.sendParam(32, data[offset + 7] >> 0 & 0b11);
                CanbusFactory.sendParam(22, new int[]{data[offset + 8] >> 7 & 0b1});
                CanbusFactory.sendParam(23, data[offset + 8] >> 6 & 0b1);
                CanbusFactory.sendParam(24, data[offset + 8] >> 5 & 0b1);
                CanbusFactory.sendParam(50, data[offset + 8] >> 4 & 0b1);
                // The low nibble of byte offset + 8 gives param 25 as 0 to 15; bits 7 to 4 are
                // single flags.
                CanbusFactory.sendParam(25, data[offset + 8] & 0xf);
                // All eight bits of byte offset + 9 are single flags for params 102 to 109, bit 7
                // first.
                CanbusFactory.sendParam(102, new int[]{data[offset + 9] >> 7 & 0b1});
                CanbusFactory.sendParam(103, data[offset + 9] >> 6 & 0b1);
                CanbusFactory.sendParam(104, data[offset + 9] >> 5 & 0b1);
                CanbusFactory.sendParam(105, data[offset + 9] >> 4 & 0b1);
                CanbusFactory.sendParam(106, data[offset + 9] >> 3 & 0b1);
                CanbusFactory.sendParam(107, data[offset + 9] >> 2 & 0b1);
                CanbusFactory.sendParam(108, data[offset + 9] >> 1 & 0b1);
                CanbusFactory.sendParam(109, data[offset + 9] >> 0 & 0b1);
                break;
            }
            case (byte) 0x04:
                // Each rear byte is read unsigned, 0 to 255, before CarGetRadarDistance maps it.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
                break;
            case (byte) 0x05: {
                int radar1 = data[offset + 2] & 0xff;
                int radar2 = data[offset + 3] & 0xff;
                int radar3 = data[offset + 4] & 0xff;
                int radar4 = data[offset + 5] & 0xff;
                // All-zero distances clear the status flag. A change shows it only when not
                // reversing, and restarts radarTask with timeout 4. The last values are stored on
                // every frame, so an unchanged repeat does not re-trigger, and a change seen while
                // reversing is used up.
                if (radar1 == 0 && radar2 == 0 && radar3 == 0 && radar4 == 0) {
                    // All-zero distances still fall through to store zeros and push the four front
                    // distances below.
                    HandlerMain.radar(0);
                } else if ((ControlHub.CommandPackets.RadarFl != radar1 || ControlHub.CommandPackets.RadarFml != radar2
                        || ControlHub.CommandPackets.RadarFmr != radar3 || ControlHub.CommandPackets.RadarFr != radar4)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    ControlHub.CommandPackets.radarnum = 4;
                    // radarnum is set before countdownTask is scheduled, so the task starts from
                    // 4.
                    ControlHub.CanbusKeys.scheduleTask(ControlHub.CommandPackets.countdownTask);
                }
                ControlHub.CommandPackets.RadarFl = radar1;
                ControlHub.CommandPackets.RadarFml = radar2;
                ControlHub.CommandPackets.RadarFmr = radar3;
                ControlHub.CommandPackets.RadarFr = radar4;
                // The front distances are pushed on every 0x05 frame, changed or not.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
                break;
            }
            case (byte) 0x06: {
                int flags = data[offset + 2] & 0xff;
                // swapLeftRight only changes which of bits 7 and 6 feeds params 2 and 1. The
                // remaining bits always map the same way.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(2, flags >> 7 & 1);
                    CanbusFactory.sendParam(1, flags >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, flags >> 6 & 1);
                    CanbusFactory.sendParam(1, flags >> 7 & 1);
                }
                // Bits 1 and 0 of this byte are not sent.
                CanbusFactory.sendParam(4, flags >> 5 & 1);
                CanbusFactory.sendParam(3, flags >> 4 & 1);
                CanbusFactory.sendParam(5, flags >> 3 & 1);
                CanbusFactory.sendParam(0, flags >> 2 & 1);
                break;
            }
            // Bytes offset + 3 and offset + 4 are passed on as signed bytes, and the last argument
            // is always 480.
            case (byte) 0x0A:
                // The third argument is 1 when bit 0 of byte offset + 2 is clear and 0 when it is
                // set.
                CanbusFactory.sendSteerAngleRaw(data[offset + 3], data[offset + 4], (data[offset + 2] & (byte) 1) != (byte) 1 ? 1 : 0, 480);
                break;
            case (byte) 0x1F:
                // Bits 3 to 0 form param 131 as 0 to 15, bits 6 and 7 are single flags, and bits 4
                // and 5 are not sent.
                CanbusFactory.sendParam(131, new int[]{data[offset + 2] >> 0 & 0b1111});
                CanbusFactory.sendParam(132, data[offset + 2] >> 6 & 0b1);
                CanbusFactory.sendParam(133, data[offset + 2] >> 7 & 0b1);
                CanbusFactory.sendParam(134, new int[]{data[offset + 3] >> 0 & 0b1});
                CanbusFactory.sendParam(135, data[offset + 3] >> 1 & 0b1);
                CanbusFactory.sendParam(136, data[offset + 3] >> 2 & 0b1);
                CanbusFactory.sendParam(137, data[offset + 3] >> 3 & 0b1);
                CanbusFactory.sendParam(138, data[offset + 3] >> 4 & 0b1);
                CanbusFactory.sendParam(139, data[offset + 3] >> 5 & 0b1);
                // The whole byte at offset + 4 goes to param 140 as 0 to 255.
                CanbusFactory.sendParam(140, data[offset + 4] & 0xff);
                // The value is 16-bit big-endian: 0x01 0x2C gives 300.
                CanbusFactory.sendParam(141, new int[]{((data[offset + 5] << 8) & 0xff00) | (data[offset + 6] & 0xff)});
                break;
            case (byte) 0x34:
                // The sub-type byte selects params 152 to 155 for 0 and 156 to 159 for 1; other
                // values send nothing. Each group is two 24-bit big-endian fields and two 16-bit
                // ones, so 0x01 0x00 0x00 gives 65536.
                if (data[offset + 2] != (byte) 0) {
                    if (data[offset + 2] == (byte) 1) {
                        // Each part is masked after shifting, so a sign-extended high byte cannot
                        // reach the upper bits: 0xFF 0x00 0x01 gives 16711681. The last two fields
                        // are 0 to 65535.
                        CanbusFactory.sendParam(156, (((data[offset + 3] << 16) & 0xff0000) | ((data[offset + 4] << 8) & 0xff00) | (data[offset + 5] & 0xff)));
                        CanbusFactory.sendParam(157, ((((data[offset + 6] << 16) & 0xff0000) | ((data[offset + 7] << 8) & 0xff00)) | (data[offset + 8] & 0xff)));
                        CanbusFactory.sendParam(158, (((data[offset + 9] << 8) & 0xff00) | (data[offset + 10] & 0xff)));
                        CanbusFactory.sendParam(159, new int[]{(((data[offset + 11] << 8) & 0xff00) | (data[offset + 12] & 0xff))});
                    }
                    break;
                }
                // Sub-type 0 lands here and uses the same byte layout as sub-type 1.
                CanbusFactory.sendParam(152, (((data[offset + 3] << 16) & 0xff0000) | ((data[offset + 4] << 8) & 0xff00) | (data[offset + 5] & 0xff)));
                CanbusFactory.sendParam(153, ((((data[offset + 6] << 16) & 0xff0000) | ((data[offset + 7] << 8) & 0xff00)) | (data[offset + 8] & 0xff)));
                CanbusFactory.sendParam(154, (((data[offset + 9] << 8) & 0xff00) | (data[offset + 10] & 0xff)));
                CanbusFactory.sendParam(155, new int[]{(((data[offset + 11] << 8) & 0xff00) | (data[offset + 12] & 0xff))});
                break;
            case 0x35:
                CanbusFactory.sendParam(110, new int[]{(((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xff))});
                // Params 110 and 1032 receive the same 16-bit value from bytes offset + 6 and
                // offset + 7, 0 to 65535.
                CanbusFactory.sendParam(1032, (((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xff)));
                // A zero byte calls setTempMode(0) instead of sending a value.
                if ((data[offset + 8] & 0xff) == 0) {
                    HandlerMain.tempOut(0);
                } else if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    // 268435456 is bit 28, set on top of the scaled value. Raw 40 gives 40 * 9 +
                    // 600 = 960 with bit 28 set.
                    HandlerMain.tempOut((268435456 | ((((data[offset + 8] & 255) * 9) + 600)) & -1));
                } else {
                    // Raw 40 gives 40 * 5 + 600 = 800.
                    HandlerMain.tempOut((((data[offset + 8] & 255) * 5) + 600));
                }
                // The light-type property chooses between updateLightTimers and applyLightStates
                // for bits 5 and 4 of byte offset + 2; the third argument is always 0, and the
                // other bits of that byte are not read here.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    ControlHub.CommandPackets.updateLightTimers(data[offset + 2] >> 5 & 0b1, data[offset + 2] >> 4 & 0b1, 0);
                } else {
                    ControlHub.CommandPackets.applyLightStates(data[offset + 2] >> 5 & 0b1, data[offset + 2] >> 4 & 0b1, 0);
                }
                // The four bytes from offset + 9 are combined big-endian. When byte 9 is 0x80 or
                // above, the int comes out negative.
                CanbusFactory.sendParam(111, new int[]{(((data[offset + 9] << 24) & -16777216) | ((data[offset + 10] << 16) & 0xFF0000) | ((data[offset + 11] << 8) & 0xFF00) | ((data[offset + 12] << 0) & 0xFF))});
                // The same 16-bit value from bytes 4 and 5 goes to param 150 and to the widgets as
                // tag 5.
                CanbusFactory.sendParam(150, new int[]{(((data[offset + 4] << 8) & 0xff00) | (data[offset + 5] & 0xff))});
                // Widget message 1049 with tag 5 goes to every callback in widgetSlots; the float
                // and string arguments are null.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{5, (((data[offset + 4] << 8) & 0xff00) | (data[offset + 5] & 0xff))}, null, null);
                break;
            case 0x36:
                // Bytes offset + 2 to offset + 9 go out unsigned as params 142 to 149, so byte
                // offset + 8, the mode below, is also param 148.
                CanbusFactory.sendParam(142, new int[]{(data[offset + 2] & 0xff)});
                CanbusFactory.sendParam(143, new int[]{(data[offset + 3] & 0xff)});
                CanbusFactory.sendParam(144, new int[]{(data[offset + 4] & 0xff)});
                CanbusFactory.sendParam(145, new int[]{(data[offset + 5] & 0xff)});
                CanbusFactory.sendParam(146, (data[offset + 6] & 0xff));
                CanbusFactory.sendParam(147, (data[offset + 7] & 0xff));
                CanbusFactory.sendParam(148, new int[]{(data[offset + 8] & 0xff)});
                CanbusFactory.sendParam(149, (data[offset + 9] & 0xff));
                // For modes 0 and 1, each of bytes 2 to 5 is sent as tag 8. The word holds the
                // mode's low nibble in bits 12 to 15, a position selector of 256, 512, 768 or
                // 1024, and the raw byte. Mode 1 with byte 2 = 0x30 gives 0x1130. Modes above 2
                // dispatch nothing.
                switch (data[offset + 8] & 0xff) {
                    case 0:
                    case 1:
                        // Mode 0 with byte offset + 2 = 0x30 gives 0x0130: no mode bits, position
                        // 256 and the raw byte. Raw bytes use bits 0 to 7 and never touch the
                        // position bits.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, ((data[offset + 8] & 0xf) << 12 & 0xf000) | 256 | (data[offset + 2] & 0xff)}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (((data[offset + 8] & 0xf) << 12) & 0xf000) | 512 | (data[offset + 3] & 0xff)}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, ((data[offset + 8] & 0xf) << 12 & 0xf000) | 768 | (data[offset + 4] & 0xff)}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, ((data[offset + 8] & 0xf) << 12 & 0xf000) | 1024 | (data[offset + 5] & 0xff)}, null, null);
                        break;
                    // Mode 2 multiplies each byte by four before OR-ing it in. Byte 2 = 10 gives
                    // 0x2100 | 40 = 0x2128.
                    case 2:
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, ((((data[offset + 8] & 0xf) << 12) & 0xf000) | 256) | ((data[offset + 2] & 0xff) * 4)}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, ((((data[offset + 8] & 0xf) << 12) & 0xf000) | 512) | ((data[offset + 3] & 0xff) * 4)}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, ((((data[offset + 8] & 0xf) << 12) & 0xf000) | 768) | ((data[offset + 4] & 0xff) * 4)}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, ((((data[offset + 8] & 0xf) << 12) & 0xf000) | 1024) | ((data[offset + 5] & 0xff) * 4)}, null, null);
                        break;
                }
                break;
            case 0x38:
                // Byte offset + 3 splits into a nibble for param 114 and four single flags; byte
                // offset + 4 mixes single flags with 2-bit fields for params 120 (bits 6 and 5)
                // and 124 (bits 1 and 0).
                CanbusFactory.sendParam(113, (data[offset + 2] & 0xff));
                CanbusFactory.sendParam(114, new int[]{(data[offset + 3] >> 4 & 0xF)});
                CanbusFactory.sendParam(115, (data[offset + 3] >> 3 & 0b1));
                CanbusFactory.sendParam(116, (data[offset + 3] >> 2 & 0b1));
                CanbusFactory.sendParam(117, (data[offset + 3] >> 1 & 0b1));
                CanbusFactory.sendParam(118, (data[offset + 3] >> 0 & 0b1));
                CanbusFactory.sendParam(119, new int[]{(data[offset + 4] >> 7 & 0b1)});
                CanbusFactory.sendParam(120, (data[offset + 4] >> 5 & 0b11));
                CanbusFactory.sendParam(121, (data[offset + 4] >> 4 & 0b1));
                CanbusFactory.sendParam(122, (data[offset + 4] >> 3 & 0b1));
                CanbusFactory.sendParam(123, (data[offset + 4] >> 2 & 0b1));
                CanbusFactory.sendParam(124, (data[offset + 4] >> 0 & 0b11));
                CanbusFactory.sendParam(125, (data[offset + 5] & 0xff));
                break;
            case 0x40: {
                byte event = data[offset + 2];
                byte value = data[offset + 3];
                // Only event 0 with value 6 or 7 sends anything, a press and release of key 3 or
                // key 4; everything else in frame 0x40 is ignored.
                if (event == (byte) 0) {
                    if ((value & 255) == 6) {
                        ControlHub.CanbusKeys.sendKeyCode(3, 0);
                        ControlHub.CanbusKeys.sendKeyCode(3, 1);
                        break;
                    } else if ((value & 255) == 7) {
                        ControlHub.CanbusKeys.sendKeyCode(4, 0);
                        ControlHub.CanbusKeys.sendKeyCode(4, 1);
                        break;
                    }
                }
                break;
            }
            case 0x41: {
                // lastBit7 is left unchanged while one of the skipped sources is active.
                int source = CanBusState.lastSource;
                // The whole frame is skipped for these three sources.
                if (source != 1900998 && source != 2556358 && source != 9896391) {
                    // The switch state follows bit 7 of byte offset + 3 only when it changes.
                    // Param 1013 is sent on every frame.
                    if (lastBit7 != (data[offset + 3] >> 7 & 1)) {
                        lastBit7 = data[offset + 3] >> 7 & 1;
                        if (lastBit7 == 1) {
                            HandlerCanbus.ArmBackCar(1);
                        } else {
                            HandlerCanbus.ArmBackCar(0);
                        }
                    }
                    // Param 1013 gets the whole byte offset + 2 as 0 to 255.
                    CanbusFactory.sendParam(1013, data[offset + 2] & 0xff);
                }
                break;
            }
            case 0x7f:
                // The name is the length - 2 bytes from offset + 2, decoded with the platform
                // default charset. length counts the two leading bytes.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            default:
                return;
        }
    }

    /**
     * Removes everything onInit added, plus pollTask, which resetTask may have scheduled; the two
     * sound notifiers are removed for every source, including those that never added them.
     */
    @Override
    public void onRelease() {
        prefCache.removeTick();
        EventMain.NE_ACC_ON.removeNotify(resetTask);
        ControlHub.CanbusKeys.removeTask(pollTask);
        CanbusFactory.removeFromQueueJ(clockTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(appSwitchTask);
        EventMain.NE_APP_ID.removeNotify(appSwitchTask);
        EventMain.busQueue.removeNotify(appSwitchTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(directionTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(frequencyTask);
        EventRadio.NE_RADIO_BAND.removeNotify(frequencyTask);
        EventMain.busQueue.removeNotify(textTask);
        EventMain.NE_CAR_AUDIO_CHANNEL.removeNotify(textTask);
        EventMain.NE_APP_ID.removeNotify(appChangeTask);
        CanbusFactory.removeFromQueueH(fourCameraTask);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(soundTask);
        EventSound.NE_VOICE_AUDIO.removeNotify(voiceAudioNotify);
    }

    /**
     * With ACC off this returns before soundOn changes, so the request is dropped and soundOn
     * keeps its old state. Otherwise it acts only when the state changes.
     */
    private void applySoundState(boolean z) {
        if (DataMain.sAccOn == 0) {
            return;
        }
        // The request is logged before the same-state check, so repeated requests still appear in
        // the log.
        ObjApp.getMsgView().log(LogType.CANBUS, "flag 1111111=== " + z);
        if (soundOn == z)
            return;

        soundOn = z;
        ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo 222222=== " + soundOn);
        // The platform property picks which hardware call and which line number switch the output.
        String m2 = SystemProperties.get("ro.fyt.platform", "");
        if ("6521".equals(m2)) {
            if (soundOn) {
                ToolsJni.cmd_31_fan_en(1);
            } else {
                ToolsJni.cmd_31_fan_en(0);
            }
        } else if ("6316".equals(m2) || "6312".equals(m2)) {
            if (soundOn) {
                ToolsJni.cmd_251_Normal_Io_Set(13, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(13, 0);
            }
        } else if ("6315".equals(m2) || "6318".equals(m2)) {
            if (soundOn) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            }
        } else {
            if (soundOn) {
                ToolsJni.cmd_251_Normal_Io_Set(5, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int slot, int mask) {
        // Slots outside 0..159 are ignored.
        if (slot >= 0 && slot < 160) {
            // Pushes the slot's current value from CanBusState.slotValues to the new callback at
            // once; slot 160, one past the end, is rejected.
            ModuleCallbackList.update(callback, slot, CanBusState.slotValues[slot]);
        }
    }

    /**
     * Builds the text frame that textTask, frequencyTask and clockTask send through sendText.
     */
    private void sendTextPacket(byte cmd, String text) {
        if (text == null) {
            text = "";
        }
        int length = text.length();
        int limit;
        // Text is cut to at most 9 characters, so the payload never exceeds 19 bytes. Null and
        // empty text both send a 4-int packet with length byte 1.
        if (length <= 9) {
            limit = text.length();
        } else {
            limit = 9;
        }
        // Packet layout is 227, the command, a payload length, the marker 17, then two bytes per
        // character with the low byte first. "Radio" gives limit 5, a 14-int packet and a length
        // byte of 11.
        int[] packet = new int[(limit * 2) + 4];
        packet[0] = 227;
        packet[1] = cmd;
        // "87.50Mhz" has 8 characters, so the packet has 20 ints and a length byte of 17; a
        // 12-character title is cut to 9 characters, giving 22 ints and a length byte of 19.
        packet[2] = (limit * 2) + 1;
        packet[3] = 17;
        for (int index = 0; index < limit; ++index) {
            // The index walks chars, not code points, and only the low 16 bits of each code point
            // are sent.
            int c = text.codePointAt(index);
            // 'R' (82) gives the pair 82, 0, and the character 0x4E2D gives 0x2D then 0x4E.
            packet[(index * 2) + 4] = c & 255;
            packet[(index * 2) + 5] = (c >> 8) & 255;
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * mode is static and is read through getMode by appChangeTask. The preference is written only
     * when it differs.
     */
    private void applyMode(int value) {
        // Each apply method keeps the same order: send the param, update the static, then store
        // the value only if it differs from the saved one, so re-applying the saved value needs no
        // write.
        CanbusFactory.sendParam(130, value);
        mode = value;
        if (prefCache.get(2, 0) != mode) {
            prefCache.putDelay(2, mode);
        }
    }

    /**
     * Param 128 and prefCache key 13; unlike brightness, no 227 frame is written.
     */
    private void applyColorValue(int value) {
        CanbusFactory.sendParam(128, value);
        color = value;
        if (prefCache.get(13, 0) != color) {
            prefCache.putDelay(13, color);
        }
    }

    /**
     * Brightness is sent both as param 127 and as a frame with key 18, the same key sendValues
     * routes here.
     */
    private void applyBrightnessValue(int value) {
        // Key 1 in prefCache; the value goes to both the param and the frame unchanged, with no
        // range check.
        CanbusFactory.sendParam(127, value);
        ToolkitDev.writeMcu(227, 198, 2, 18, value);
        brightness = value;
        if (prefCache.get(1, 0) != brightness) {
            prefCache.putDelay(1, brightness);
        }
    }

    private void applyDisplayValue(int value) {
        // Param 129 is sent before the device lookup, so it goes out even when no matching device
        // exists.
        CanbusFactory.sendParam(129, value);
        displayMode = value;
        // The video mode is set only when the device at index 15 is a Chip8918Driver. Display
        // values outside 0 to 3 are stored but leave the video mode unchanged.
        ImageDevice2 imageDevice = DeviceManager.getManager().findImageDevice2ByType(15);
        if (imageDevice != null && (imageDevice instanceof Chip8918)) {
            switch (displayMode) {
                case 0:
                    ((Chip8918) imageDevice).check926(-1);
                    break;
                case 1:
                    ((Chip8918) imageDevice).check926(222);
                    break;
                case 2:
                    ((Chip8918) imageDevice).check926(218);
                    break;
                case 3:
                    ((Chip8918) imageDevice).check926(219);
                    break;
            }
        }
        //prefCache 如果保存数据与传入数据不一致则写入保存数据
        if (prefCache.get(7, 0) != displayMode) {
            prefCache.putDelay(7, displayMode);
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        // This returns null for every query.
        return null;
    }
}
